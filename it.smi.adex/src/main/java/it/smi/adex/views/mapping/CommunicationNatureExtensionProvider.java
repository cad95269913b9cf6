/*
 * Supplies and saves rows that link SMTAB00F entries of type "01CI" to their optional CGDTI00F
 * counterparts, joined on XCODTB = TABGACI. Its own inserted, modified and deleted sets are filled
 * by setValue or the add methods. persist replays them as DELETE, UPDATE and INSERT statements on
 * CGDTI00F keyed by XCODTB. The statement texts are built once in the constructor, and each new
 * viewer input reloads the rows and discards all pending changes.
 */
package it.smi.adex.views.mapping;

import it.smi.adex.contentproviders.generics.GenericsContentProvider;
import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.palmax.org.jooq.datasources.TMatrix;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.sql.PreparedStatement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.jooq.Field;
import org.jooq.SelectOrderByStep;
import org.jooq.SelectSelectStep;
import org.jooq.Table;
import org.jooq.impl.Factory;

public class CommunicationNatureExtensionProvider extends GenericsContentProvider implements IStructuredContentProvider {

	/**
	 * Pending changes awaiting persist; isDirty is true while any of the three is non-empty.
	 */
	private final HashSet<SimpleRecord> inserted = new HashSet<>();
	private final HashSet<SimpleRecord> deleted = new HashSet<>();
	private final HashSet<SimpleRecord> modified = new HashSet<>();

	private final String ditta = "";
	private final String cliente = "";
	
	private final Table<?> SMTAB;
	private final Table<?> CGDTI;

	private final TMatrix matrix = new TMatrix();
	private final String[] defaultOrder;
	private final Map<String, Field<?>> calculated;
	
	private final HashMap<String, Table<?>> tables = new HashMap<String, Table<?>>();

	private String insertQuery = null;
	private String deleteQuery = null;
	private String updateQuery = null;	

	public CommunicationNatureExtensionProvider() {
		
		super(new Metadata());

		SqlLibrary lib = SqlLibrary.getInstance();
		
		/*
		 * inizializzo le tabelle
		 */
		this.SMTAB = Factory.table((lib.getFileLibraryName("SMTAB00F"))).as("SMTAB00F");
		this.CGDTI = Factory.table((lib.getFileLibraryName("CGDTI00F"))).as("CGDTI00F");
		
		/*
		 * imposto l'elenco delle tabelle e la matrice di congiunzione
		 */
		this.tables.put("SMTAB00F", SMTAB);
		this.tables.put("CGDTI00F", CGDTI);
		
		// Registers the join condition SMTAB00F.XCODTB = CGDTI00F.TABGACI, which getProviderQuery
		// fetches back through matrix.get.
		this.matrix.addEqual(SMTAB, "XCODTB", CGDTI, "TABGACI");
		
		/*
		 * ordinamento 
		 */
		this.defaultOrder = new String[]{"SMTAB00F.XCODTB"};
		
		/*
		 * campi calcolati
		 */
				
		this.calculated = new HashMap<String, Field<?>>();
		this.calculated.put("FOUND", Factory.decode().when(F("CGDTI00F", "TABGACI").isNull(), Factory.val(0)).otherwise(Factory.val(1)));
		// XDATTB has a fixed layout: characters 9 to 28 hold the description, and character 109
		// holds the included flag, where '*' yields 1.
		this.calculated.put("DESC_GAL", Factory.substring(F("SMTAB00F", "XDATTB", String.class), 9, 20));
		this.calculated.put("INCLUSO", Factory.decode().when(F("SMTAB00F", "XDATTB", String.class).substring(109, 1).equal("*"),
				Factory.val(1)).otherwise(Factory.val(0))); // flag voce inclusa ( '*' = checked )
		// The rate is taken from characters 29 to 32 of XDATTB, read as a 4-digit decimal and
		// divided by 100 into DECIMAL(4,2); for example "2200" gives 22.00.
		this.calculated.put("ALIQU", Factory.field("DECIMAL("
				+ "DECIMAL(SUBSTR(XDATTB, 29, 4), 4)"
				+ "/ 100, 4, 2)")); // %aliquota da anagrafica
		
		buildPersistenceQuery();
	}
	
	@Override
	protected SelectOrderByStep getProviderQuery(final SelectSelectStep select) {
		return select.from(SMTAB)
			.leftOuterJoin(CGDTI)
			.on(this.matrix.get(SMTAB, CGDTI))
			.where(F("SMTAB00F", "XTIPTB", String.class).eq("01CI"));
	}
	
	/*
	 * metodi per la persistenza dei dati
	 */
	private void buildPersistenceQuery() {
		// Parameter order matters: the insert binds code, TABPACI and rifnorm in that order, while
		// the update binds TABPACI and rifnorm and then the code as its key.
		this.insertQuery = String.format("insert into %1$s (tabgaci, TABPACI, rifnorm) values (?, ?, ?)",
				SqlLibrary.getInstance().getFileLibraryName("CGDTI00F"));
		this.deleteQuery = String.format("delete from %1$s where tabgaci = ?",
				SqlLibrary.getInstance().getFileLibraryName("CGDTI00F"));
		this.updateQuery = String.format("update %1$s set TABPACI  = ?, rifnorm = ? where tabgaci = ?",
				SqlLibrary.getInstance().getFileLibraryName("CGDTI00F"));
	}
	
	public void dispose() {
	}

	public void inputChanged(final Viewer viewer, Object oldInput, Object newInput) {
		if (newInput == null)
			return;

		// The sets are cleared after the reload, so any unsaved edit is lost when the input
		// changes.
		reload();
		this.inserted.clear();
		this.modified.clear();
		this.deleted.clear();
	}

	@Override
	protected String getAlias(String tableName) {
		return this.tables.get(tableName).toString();
	}
	
	@Override
	protected String[] getDefaultOrder() {
		return this.defaultOrder;
	}

	@Override
	protected Map<String, Field<?>> getCalculatedFields() {
		return this.calculated;
	}
	
	@Override
	public Object[] getElements(Object input) {
		return getRecords().toArray();
	}
	
	@Override
	public boolean isDirty() {
		return !inserted.isEmpty() || !deleted.isEmpty() || !modified.isEmpty();
	}

	/**
	 * Salva i dati su database
	 */
	public void persist() {

		if (!this.isDirty())
			return;

		PreparedStatement ps = null;

		// The order is delete, update, insert. Each record leaves its set as soon as its
		// statement succeeds. Exceptions are printed and rethrown; failed changes stay pending.
		try {
			/*
			 * elimino
			 */
			if (!deleted.isEmpty()) {
				ps = StatementFactory.newPreparedStatement(deleteQuery);
				for (Iterator<SimpleRecord> it = deleted.iterator(); it.hasNext();) {
					SimpleRecord item = it.next();
					// The key is bound exactly as loaded from SMTAB00F.XCODTB, without trimming.
					ps.setString(1, (String) item.get("SMTAB00F.XCODTB"));
					ps.executeUpdate();
					it.remove();
				}
				// Each statement is closed once its set is done; the finally block also closes the
				// last one when a failure interrupts a loop.
				StatementFactory.close(ps);
			}

			/*
			 * modifico
			 */
			if (!modified.isEmpty()) {
				ps = StatementFactory.newPreparedStatement(updateQuery);
				for (Iterator<SimpleRecord> it = modified.iterator(); it.hasNext();) {
					SimpleRecord item = it.next();
					ps.setString(1, (String) item.get("CGDTI00F.TABPACI"));
					ps.setString(2, (String) item.get("CGDTI00F.RIFNORM"));
					ps.setString(3, (String) item.get("SMTAB00F.XCODTB"));
					ps.executeUpdate();
					it.remove();
				}
				StatementFactory.close(ps);
			}

			/*
			 * inserisco
			 */
			if (!inserted.isEmpty()) {
				ps = StatementFactory.newPreparedStatement(insertQuery);
				for (Iterator<SimpleRecord> it = inserted.iterator(); it.hasNext();) {
					SimpleRecord item = it.next();
					ps.setString(1, (String) item.get("SMTAB00F.XCODTB"));
					ps.setString(2, (String) item.get("CGDTI00F.TABPACI"));
					ps.setString(3, (String) item.get("CGDTI00F.RIFNORM"));
					ps.executeUpdate();
					it.remove();
				}
				StatementFactory.close(ps);
			}

		} catch (Exception x) {
			x.printStackTrace();
			throw new RuntimeException(x);
		} finally {
			StatementFactory.close(ps);
		}
	}
		
	/**
	 * These return the live sets rather than copies, so a caller that changes them changes what
	 * persist will write.
	 */
	public HashSet<SimpleRecord> getInserted() {
		return this.inserted;
	}

	public HashSet<SimpleRecord> getModified() {
		return this.modified;
	}

	public HashSet<SimpleRecord> getDeleted() {
		return this.deleted;
	}
	
	/**
	 * A pending delete does not count as touched; only pending inserts and updates do.
	 */
	public boolean isTouched(SimpleRecord me) {
		if (this.inserted.contains(me) || this.modified.contains(me))
			return true;
		return false;
	}
	
	public boolean isDeleted(SimpleRecord me) {
		return this.deleted.contains(me);
	}

	/**
	 * Dropping the record from inserted first means a row deleted before saving is not inserted,
	 * though its DELETE is still issued.
	 */
	public void addDeleted(SimpleRecord record) {
		this.inserted.remove(record);
		this.deleted.add(record);
	}

	public void addInsert(SimpleRecord record) {
		this.inserted.add(record);
	}

	public void addModify(SimpleRecord record) {
		this.modified.add(record);
	}

	/**
	 * A row without a CGDTI00F match is queued for insert on any change of value, and FOUND is
	 * read under the same "FOUND" key that this class's calculated field uses.
	 */
	public void setValue(int index, SimpleRecord me, Object newValue) {
		if (null != newValue && newValue.equals(me.get(index)))
			return;

		if (!(boolean) me.get(BarcodeTypeExtensionView.FOUND)) {
			if (!this.inserted.contains(me))
				this.inserted.add(me);
		} else {
			if (this.deleted.contains(me))
				this.deleted.remove(me);

			if (!this.modified.contains(me))
				this.modified.add(me);
		}

		// After an edit to TABPACI or RIFNORM, both values are taken as they will be after the
		// change. If both end up blank, a pending insert is dropped and a pending update turns
		// into a delete. Example: clearing TABPACI "N1" on a matched row with no RIFNORM moves it
		// from modified to deleted.
		if (getMetadata().get(index).getFullFieldName().equals("CGDTI00F.TABPACI")
				|| getMetadata().get(index).getFullFieldName().equals("CGDTI00F.RIFNORM")) {
			String codPA = (String) me.get(getMetadata().getMetadataIndex("CGDTI00F.TABPACI"));
			String rifNorm = (String) me.get(getMetadata().getMetadataIndex("CGDTI00F.RIFNORM"));

			if (getMetadata().get(index).getFullFieldName().equals("CGDTI00F.TABPACI"))
				codPA = (String) newValue;
			else
				rifNorm = (String) newValue;

			if ((codPA == null || codPA.trim().isEmpty()) && (rifNorm == null || rifNorm.trim().isEmpty())) {
				if (this.inserted.contains(me)) {
					this.inserted.remove(me);
				}
				if (this.modified.contains(me)) {
					this.deleted.add(me);
					this.modified.remove(me);
				}
			}
		}

		// The record changes last, so the checks above still read the old value from me.
		me.set(index, newValue);
	}
}
