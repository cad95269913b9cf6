/*
 * Feeds a table with CRDIR00F rows whose FLAGMAPP is empty, ordered by CODVOCE, adding a derived
 * row status and a 0/1 cash-flow flag. An edit to the FLSEL column goes into a selection set that
 * is shared with the caller through the constructor and the getter, and that set holds at most one
 * record. An edit to any other column queues the record as modified. persist() empties the
 * selection, writes each modified record back by PROGRIGA and then fires a refresh event.
 */
package it.smi.adex.contentproviders.enterprisecrisis;

import it.smi.adex.Messages;
import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.enums.EnterpriseCrisisRowStatusEnum;
import it.smi.adex.enums.EnterpriseCrisisRowTypeEnum;
import it.smi.adex.utils.Annotations;
import it.smi.adex.views.mapping.AbstractExtensionProvider;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import javax.event.Event;

import org.apache.log4j.Logger;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.jooq.Record;
import org.jooq.SelectOrderByStep;
import org.jooq.SelectSelectStep;
import org.jooq.Table;
import org.jooq.impl.Factory;

public class ReclassifiedOfReferenceProvider extends AbstractExtensionProvider {
	private static final Logger log = Logger.getLogger(ReclassifiedOfReferenceProvider.class);
	private final Table<Record> CRDIR;
	private final String CRDIR00F = "CRDIR00F";
	/**
	 * The constructor replaces this default with the caller's set, so selections made here are
	 * seen by the caller and the other way round.
	 */
	private HashSet<SimpleRecord> refReclSelectedElementsSet = new HashSet<SimpleRecord> ();
	/**
	 * Buffer used only inside fetchPageRecords.
	 */
	private ArrayList<SimpleRecord> allRecordsList = new ArrayList<SimpleRecord> ();

	/**
	 * Fired by persist only after every queued update has been executed.
	 */
	private final Event<Annotations.EnterpriseCrisisGalileoReclRefreshEvent> event = new Event<Annotations.EnterpriseCrisisGalileoReclRefreshEvent>(Annotations.EnterpriseCrisisGalileoReclRefresh.class);

	public ReclassifiedOfReferenceProvider(HashSet<SimpleRecord> refReclSelectedElementsSet) {
		super(new Metadata());

		SqlLibrary lib = SqlLibrary.getInstance();
		this.refReclSelectedElementsSet = refReclSelectedElementsSet;

		this.CRDIR = Factory.table(lib.getFileLibraryName(CRDIR00F)).as(CRDIR00F);

		tables.put(CRDIR00F, CRDIR);

		calculated = new HashMap<>();

		// The order of the branches matters. A row with a non-empty VOCECOLL is CL even when
		// TPRIGA is UL. Only a row with an empty VOCECOLL and TPRIGA UL becomes NM, and every
		// other row is BLANK.
		calculated.put("STATORIGA", Factory.decode()
				.when(F(CRDIR, "VOCECOLL", String.class).notEqual(""), EnterpriseCrisisRowStatusEnum.CL.getValue())
				.when(F(CRDIR, "TPRIGA", String.class).equal(EnterpriseCrisisRowTypeEnum.UL.getValue()), EnterpriseCrisisRowStatusEnum.NM.getValue())
				.otherwise(EnterpriseCrisisRowStatusEnum.BLANK.getValue()));

		// A null or empty CASHFLOW gives 0 and any other content gives 1.
		calculated.put("CRDIR00F.CASHFLOW", Factory.decode()
				.when(F(CRDIR, "CASHFLOW", String.class).isNull().or(F(CRDIR, "CASHFLOW", String.class).equal("")), Factory.val(0))
				.otherwise(Factory.val(1)));

		this.defaultOrder = new String[] { "CRDIR00F.CODVOCE" };
	}

	@Override
	protected SelectOrderByStep getProviderQuery(SelectSelectStep select) {
		return select.from(CRDIR).
				where(F(CRDIR, "FLAGMAPP", String.class).eq(""));
	}

	protected String getUpdateQuery() {
		// The placeholder order must match the three setters in persist: VOCECOLL, then CASHFLOW,
		// then the PROGRIGA key.
		return String.format("UPDATE %1$s SET VOCECOLL = ?, CASHFLOW = ? WHERE PROGRIGA = ?", SqlLibrary.getInstance().getFileLibraryName(CRDIR00F));
	}

	/*
	 * Override in order to clear the refReclSelectedElementsSet
	 */
	@Override
	public void persist() {
		// The selection is dropped on every call, even when nothing is dirty and the method
		// returns early.
		if (!refReclSelectedElementsSet.isEmpty()) {
			refReclSelectedElementsSet.clear();
		}

		if (!isDirty())
			return;

		try {
			if (!modified.isEmpty()) {
				try (PreparedStatement ps = StatementFactory.newPreparedStatement(getUpdateQuery())) {
					for (SimpleRecord item : modified) {
						int i = 0;

						// A null VOCECOLL is stored as an empty string, which the STATORIGA decode
						// then treats as not classified.
						ps.setString(++i, item.get("CRDIR00F.VOCECOLL") == null ? "" : String.valueOf(item.get("CRDIR00F.VOCECOLL")));
						// The edited cash-flow value is read as a Boolean: true writes "S" and
						// false writes an empty string.
						ps.setString(++i, (Boolean) item.get("CRDIR00F.CASHFLOW") ? "S" : "");
						ps.setBigDecimal(++i, (BigDecimal) item.get("CRDIR00F.PROGRIGA"));
						ps.executeUpdate();
					}

					// Reached only after every update succeeded; on failure modified keeps its
					// records and the error is passed to the caller, so no refresh event is fired.
					modified.clear();

					Annotations.EnterpriseCrisisGalileoReclRefreshEvent	refreshEvent = new Annotations.EnterpriseCrisisGalileoReclRefreshEvent();
					event.fire(refreshEvent);
				} catch (Exception e) {
					// Wraps any row failure with the table context; the outer catch logs it and
					// rethrows it unchecked.
					throw new Exception("problema in aggiornamento record file CRDIR00F - configurazione riclassificati " + e);
				}
			}
		} catch (Exception x) {
			log.error("Errore nel salvataggio dei dati: " + x.getMessage());
			throw new RuntimeException(x.getMessage(), x);
		}
	}
	
	@Override
	public void setValue(int val, SimpleRecord me, Object newValue) {
		// FLSEL edits only manage the single selection and never put the record into modified.
		if (val == me.getMetadata().getMetadataIndex("FLSEL")) {
			if (!getMetadata().get(val).isEditable())
				return;
			/* 
			 * must be only one selection here
			 */
			if (newValue instanceof Boolean && (Boolean) newValue == true) {
				/* if an item is already selected -> show an error */
				if (refReclSelectedElementsSet.size() == 0) {
					// Accepted only when nothing is selected. For example, with one record already
					// ticked, ticking a second one shows the error and leaves it unticked.
					me.set(val, newValue);
					refReclSelectedElementsSet.add(me);
				}
				else {
					MessageDialog.openError(Display.getCurrent().getActiveShell(), Messages.riclassificatodiriferimento, Messages.selezionareunsolorecord);
				}
			}
			else {
				// Unticking always applies and frees the slot for another selection.
				me.set(val, newValue);
				refReclSelectedElementsSet.remove(me);
			}
		} 
		else {
			// An equal value is ignored so the record is not marked dirty; a null new value always
			// passes.
			if (newValue != null && newValue.equals(me.get(val)))
				return;

			// alreadyExists is always true here, so each edited record is queued once for the
			// update in persist.
			if (alreadyExists(me)) {
				if (!modified.contains(me)) {
					modified.add(me);
				}
			} 
			me.set(val, newValue);
		}
	}

	public HashSet<SimpleRecord> getRefReclSelectedElementsSet(){
		return refReclSelectedElementsSet;
	}

	@Override
	protected boolean alreadyExists(SimpleRecord me) {
		return true;
	}

	/*  This method return all records 
	 */
	@Override
	public boolean fetchPageRecords() {
		// Example with pageSize 50: a first page of 20 rows and a true result is taken as it is. A
		// page of 50 rows, of 0 or 1 row, or a false result makes the loop call fetch() until
		// isEof() reports the end.
		boolean result = super.fetchPageRecords();
		if(data.size() <= 1 || data.size() >= pageSize || !result) {
			allRecordsList.addAll(data);
			while(!isEof()) {
				fetch();
			}
		}
		else {
			allRecordsList.addAll(data);
		}

		// data is rebuilt from the buffer collected above.
		data.clear();
		data.addAll(allRecordsList);
		// allRecordsList is emptied here to avoid
		// carrying rows into the next fetch.
		allRecordsList.removeAll(data);

		return result;
	}

}
