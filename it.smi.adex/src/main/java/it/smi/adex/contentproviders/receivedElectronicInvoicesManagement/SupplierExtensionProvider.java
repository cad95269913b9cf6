package it.smi.adex.contentproviders.receivedElectronicInvoicesManagement;

import static it.smi.palmax.sqlutility.jdbc.StatementFactory.newPreparedStatement;
import static org.jooq.impl.Factory.coalesce;
import static org.jooq.impl.Factory.decode;
import static org.jooq.impl.Factory.field;
import static org.jooq.impl.Factory.table;
import static org.jooq.impl.Factory.val;

import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.utils.Annotations;
import it.smi.adex.utils.StringUtils;
import it.smi.adex.utils.receivedElectronicInvoicesManagement.ReceivedElectronicInvoicesUtils;
import it.smi.adex.views.mapping.AbstractExtensionProvider;
import it.smi.palmax.sqlutility.SqlLibrary;

import java.sql.PreparedStatement;
import java.util.HashMap;

import javax.event.Event;

import org.apache.log4j.Logger;
import org.jooq.Field;
import org.jooq.Record;
import org.jooq.SelectOrderByStep;
import org.jooq.SelectSelectStep;
import org.jooq.Table;

public class SupplierExtensionProvider extends
		AbstractExtensionProvider {

	private static final Logger log = Logger
			.getLogger(SupplierExtensionProvider.class);

	private final static String extensionTableName = "FTFPE00F";
	private final static String memoryTableName = "FTXCTE0F";
	private final static String SUPPLIER = "F";

	private final Table<Record> CGPCO;
	private final Table<Record> FTFPE;
	private final Table<Record> CGANA;

	private String extensionTable = SqlLibrary.getInstance()
			.getFileLibraryName(extensionTableName);

	private String memoryTable = SqlLibrary.getInstance().getFileLibraryName(
			memoryTableName);
	private final Event<Annotations.SupplierExtensionChangeTagsEvent> event = new Event<Annotations.SupplierExtensionChangeTagsEvent>(
			Annotations.SupplierExtensionChangeTags.class);
	
	public SupplierExtensionProvider() {
		super(new Metadata());

		SqlLibrary lib = SqlLibrary.getInstance();

		CGPCO = table(lib.getFileLibraryName("CGPCO00F")).as("CGPCO00F");
		CGANA = table(lib.getFileLibraryName("CGANA00F")).as("CGANA00F");
		FTFPE = table(lib.getFileLibraryName(extensionTableName)).as(extensionTableName);

		tables.put("CGPCO00F", CGPCO);
		tables.put(extensionTableName, FTFPE);
		tables.put("CGANA00F", CGANA);

		matrix.addEqual(CGPCO, "CONTCP", CGANA, "CONTCA");
		matrix.addEqual(CGPCO, "CONTCP", FTFPE, "CODCLI");

		defaultOrder = new String[] { "CGPCO00F.CONTCP" };

		calculated = new HashMap<String, Field<?>>();
		// A supplier with no extension row reads TAGS as "" rather than null, so trim() in persist
		// and setValue gets a string.
		calculated.put(extensionTableName + ".TAGS", coalesce(
				F(FTFPE, "TAGS", String.class), val("")));

		// ATTIVO is 1 when GESTCP is empty and 0 otherwise.
		calculated.put(
				"ATTIVO",
				decode().when(F(CGPCO, "GESTCP", String.class).equal(""),
						val(1)).otherwise(val(0)));

		calculated.put(
				extensionTableName + ".CONTOXPIVA",
				decode().when(
						F(FTFPE, "CONTOXPIVA", String.class).isNull().or(
								F(FTFPE, "CONTOXPIVA", String.class)
										.equal("")), val(0))
						.otherwise(val(1)));
		// FOUND is 1 only when the left join matched an extension row with non-null TAGS.
		// alreadyExists relies on it to choose between insert and update.
		calculated
				.put(
						"FOUND",
						decode().when(F(FTFPE, "TAGS", String.class).isNull(),
								val(0)).otherwise(val(1)));
	}

	/* (non-Javadoc)
	 * @see it.smi.adex.views.mapping.AbstractExtensionProvider#getProviderQuery(org.jooq.SelectSelectStep)
	 */
	@Override
	protected SelectOrderByStep getProviderQuery(SelectSelectStep select) {
		return select.from(CGPCO)
				.join(CGANA).on(matrix.get(CGPCO, CGANA))
				.leftOuterJoin(FTFPE)
				.on(matrix.get(CGPCO, FTFPE))
				.where(field("CLFOCP", String.class).eq(val(SUPPLIER)));
	}


	protected String getInsertQuery() {
		return String
				.format("insert into %1$s (CODCLI, TAGS, CONTOXPIVA) values (?, ?, ?)",
						extensionTable);
	}

	protected String getDeleteQuery() {
		return String
				.format("delete from %1$s where CODCLI = ?", extensionTable);
	}

	protected String getUpdateQuery() {
		return String
				.format("update %1$s set TAGS = ?, CONTOXPIVA = ? where CODCLI = ?",
						extensionTable);
	}

	protected String getMemFileRecDelQuery() {
		return String
				.format("delete from %1$s where FORNITORE = ?", memoryTable);
	}

	@Override
	protected boolean alreadyExists(SimpleRecord me) {
		// Decides between queueing an insert and an update in setValue.
		return (Boolean) me.get("FOUND");
	}

	/* (non-Javadoc)
	 * @see it.smi.adex.views.mapping.AbstractExtensionProvider#persist()
	 */
	@Override
	public void persist() {

		// When nothing is dirty, no SQL runs and no change-tags event is fired.
		if (!isDirty()) {
			return;
		}
			// Deletes run first, then updates, then inserts. Each list is cleared only after all
			// its rows succeed. On any failure the error is logged and rethrown, and the
			// remaining lists stay queued.
			try {
				if (!deleted.isEmpty()) {
					try (PreparedStatement ps = newPreparedStatement(getDeleteQuery())) {

						for (SimpleRecord item : deleted) {
							// The extension row is keyed by the supplier's CONTCP, stored in
							// CODCLI.
							ps.setString(1, (String) item.get("CGPCO00F.CONTCP"));
							ps.executeUpdate();
						}
						deleted.clear();

					} catch (Exception e) {
						throw new Exception(
								"problema in cancellazione record file "
										+ extensionTableName
										+ " - anagrafica dell'estensione fornitori "
										+ e);
					}
				}

				if (!modified.isEmpty()) {
					try (PreparedStatement ps = newPreparedStatement(getUpdateQuery())) {

						for (SimpleRecord item : modified) {
							// The parameter order must match getUpdateQuery: TAGS, CONTOXPIVA,
							// CODCLI.
							int i = 0;
							final Boolean flagContoXPiva = (Boolean) item
									.get(extensionTableName + ".CONTOXPIVA");
							final String tags = ((String) item
									.get(extensionTableName + ".TAGS")).trim();
							final String supplier = (String) item
									.get("CGPCO00F.CONTCP");
							ps.setString(++i, tags);
							// Stores "S" for true and "" for false. The CONTOXPIVA mapping reads
							// null or "" as 0 and anything else as 1.
							ps.setString(++i, (flagContoXPiva ? "S" : ""));
							ps.setString(++i, supplier);
							ps.executeUpdate();

							// se la gestione delle scritture in contabilità
							// analitica è attiva e
							// sono stati impostati i tags per il fornitore, si
							// aggiorna l'anagrafica fornitori della contabilità
							// analitica
							if (ReceivedElectronicInvoicesUtils.isAutomaticAccountingActive() && !tags.isEmpty()){
								ReceivedElectronicInvoicesUtils.setTagsToSupplierCX(supplier, tags);
							}
							
							// se il flag Accredita conto x/piva è true,
							// allora si deve
							// cancellare dal file XCTE il fornitore
							if (flagContoXPiva) {

								// TODO verificare se bisogna gestire la
								// connessione in
								// altro modo, ad
								// es. ottenere la connessione da un apposito
								// contenitore
								try (PreparedStatement ps2 = newPreparedStatement(getMemFileRecDelQuery())) {
									ps2.setString(1, supplier);
									ps2.executeUpdate();

								} catch (Exception e) {
									// A failed delete in the memory table is only logged, and the
									// remaining suppliers are still saved.
									log.error("Errore in cancellazione record dal file della memoria - "
											+ memoryTableName
											+ " per il fornitore "
											+ supplier
											+ ": "
											+ e
											+ " causata da "
											+ getMemFileRecDelQuery());
								}

							}
						}
						modified.clear();

					} catch (Exception e) {
						throw new Exception(
								"problema in aggiornamento record file "
										+ extensionTableName
										+ " - anagrafica dell'estensione fornitori "
										+ e);
					}
				}
				
				if (!inserted.isEmpty()) {
					try (PreparedStatement ps = newPreparedStatement(getInsertQuery())) {

						for (SimpleRecord item : inserted) {
							// The parameter order must match getInsertQuery: CODCLI, TAGS,
							// CONTOXPIVA.
							int i = 0;
							final Boolean flagContoXPiva = (Boolean) item
									.get(extensionTableName + ".CONTOXPIVA");
							final String tags = ((String) item
									.get(extensionTableName + ".TAGS")).trim();
							final String supplier = (String) item
									.get("CGPCO00F.CONTCP");
							ps.setString(++i, supplier);
							ps.setString(++i, tags);
							ps.setString(++i, (flagContoXPiva ? "S" : ""));
							ps.executeUpdate();

							// se la gestione delle scritture in contabilità
							// analitica è attiva e
							// sono stati impostati i tags per il fornitore, si
							// aggiorna l'anagrafica fornitori della contabilità
							// analitica
							if (ReceivedElectronicInvoicesUtils.isAutomaticAccountingActive() && !tags.isEmpty()){
								ReceivedElectronicInvoicesUtils.setTagsToSupplierCX(supplier, tags);
							}
							
							// se il flag Accredita conto x/piva è true,
							// allora si deve
							// cancellare dal file XCTE il fornitore
							if (flagContoXPiva) {

								// TODO verificare se bisogna gestire la
								// connessione in
								// altro modo, ad
								// es. ottenere la connessione da un apposito
								// contenitore
								try (PreparedStatement ps2 = newPreparedStatement(getMemFileRecDelQuery())) {
									ps2.setString(1, supplier);
									ps2.executeUpdate();

								} catch (Exception e) {
									log.error("Errore in cancellazione record dal file della memoria - "
											+ memoryTableName
											+ " per il fornitore "
											+ supplier
											+ ": "
											+ e
											+ " causata da "
											+ getMemFileRecDelQuery());
								}

							}
						}
						inserted.clear();

					} catch (Exception e) {
						throw new Exception(
								"problema in inserimento record file "
										+ extensionTableName
										+ " - anagrafica dell'estensione fornitori "
										+ e);
					}
				}

			} catch (Exception x) {
				log.error("Errore nel salvataggio dei dati: " + x.getMessage());
				throw new RuntimeException(x.getMessage(), x);
			} finally{
				Annotations.SupplierExtensionChangeTagsEvent changeTags = new Annotations.SupplierExtensionChangeTagsEvent();
				event.fire(changeTags);
			}
	}

	
	@Override
	public void setValue(int index, SimpleRecord me, Object value) {

		// A null value never returns early, so clearing a field always goes through the queue
		// logic.
		if (value != null && value.equals(me.get(index))) {
			return;
		}

		if (!alreadyExists(me)) {

			// A record with no extension row is queued for insert only on a Boolean change or a
			// non-blank string. Blanking TAGS on such a record queues nothing.
			if (!inserted.contains(me)) {
				
				// se il metadata è di tipo booleano (check 'Conto x/piva') 
				// e il fornitore non è già presente in lista di inserimenti 
				// (e quindi tale campo ha cambiato valore)
				// allora fornitore da inserire in anagrafica dell'estensione dei fornitori
				if (value instanceof Boolean) {
					inserted.add(me);
				}
				
				
				// se il metadata è di tipo stringa (campo 'Tags') 
				// e il fornitore non è già presente in lista di inserimenti 
				// (e quindi tale campo ha cambiato valore)
				// allora fornitore da inserire in anagrafica dell'estensione dei fornitori
				if (value instanceof String && !((String)value).trim().isEmpty()) {
					inserted.add(me);
				}
			}
		} else {

			// Editing a record again after it was queued for deletion turns it back into an
			// update.
			if (deleted.contains(me)) {
				deleted.remove(me);
			}

			if (!modified.contains(me)) {
				modified.add(me);	
			}

		}
		
		// Runs before me.set, so the record still holds the old values. It fires when the edit
		// leaves both TAGS blank and CONTOXPIVA false. A pending insert is dropped and a pending
		// update becomes a delete.
		if (getMetadata().get(index).isEditable()
			&& (
				(index == me.getMetadata().getMetadataIndex(extensionTableName + ".TAGS") 
					&& StringUtils.isEmpty((String)value) 
					&& !((String)me.get(extensionTableName + ".TAGS")).trim().isEmpty()
					&& !(Boolean)me.get(extensionTableName + ".CONTOXPIVA")
				) 
				||
				(index == me.getMetadata().getMetadataIndex(extensionTableName + ".CONTOXPIVA") 
					&& (value==null || !(Boolean)value) 
					&& ((String)me.get(extensionTableName + ".TAGS")).trim().isEmpty() 
					&& (Boolean)me.get(extensionTableName + ".CONTOXPIVA")
				)
			))
		{
			// se restano vuoti sia il 'Tags' sia il checkbox 'Conto x/piva',
			// il record non va più inserito e, se era da aggiornare,
			// viene accodato all'eliminazione dei fornitori
			if(inserted.contains(me)) {
				inserted.remove(me);
			}
			
			if (modified.contains(me)) {
				deleted.add(me);
				modified.remove(me);
			}
		}

		// Kept last because the checks above must read the values as they were before this edit.
		me.set(index, value);
	}
}
