/*
 * Serves the rows of CRDIRT0F, ordered by CODVOCE, to a mapping view and writes one edited column
 * back per row. A row's STATORIGA status is computed in SQL, not stored. Ticking FLSEL picks a
 * single reference record into a set shared with the caller. Editing any other column queues the
 * row in modified. persist first empties that selection set, then sends either TNUMDEN or VOCECOLL
 * by PROGRIGA, depending on the DSCR schema, and fires a refresh event once all updates succeed.
 */
package it.smi.adex.contentproviders.enterprisecrisis;

import it.smi.adex.Messages;
import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.enums.DscrSchemaEnum;
import it.smi.adex.enums.EnterpriseCrisisRowStatusEnum;
import it.smi.adex.enums.EnterpriseCrisisRowTypeEnum;
import it.smi.adex.utils.Annotations;
import it.smi.adex.utils.adexutils.SettingsUtils;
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

public class FinancialReclassifiedOfReferenceProvider extends AbstractExtensionProvider {
	
	private static final Logger log = Logger.getLogger(FinancialReclassifiedOfReferenceProvider.class);

	private final Table<Record> CRDIRT;
	
	/**
	 * The constructor replaces this with the caller's set, so adding, removing and clearing here
	 * change that same object, and the caller sees the selection.
	 */
	private HashSet<SimpleRecord> refReclSelectedElementsSet = new HashSet<SimpleRecord>();
	
	private ArrayList<SimpleRecord> allRecordsList = new ArrayList<SimpleRecord>();
	
	private final Event<Annotations.EnterpriseCrisisGalileoReclFinancialRefreshEvent> event = new Event<>(Annotations.EnterpriseCrisisGalileoReclFinancialRefresh.class);
	
	/**
	 * Read once, when the instance is built. A later change to the setting has no effect on
	 * persist until a new provider is created.
	 */
	private DscrSchemaEnum dscrSchema = DscrSchemaEnum.fromCode(SettingsUtils.getInstance().getSchemaCalcoloDscr());
	
	public FinancialReclassifiedOfReferenceProvider(HashSet<SimpleRecord> refReclSelectedElementsSet) {
		
		super(new Metadata());

		SqlLibrary lib = SqlLibrary.getInstance();
		
		this.refReclSelectedElementsSet = refReclSelectedElementsSet;
		
		CRDIRT = Factory.table(lib.getFileLibraryName("CRDIRT0F")).as("CRDIRT0F");
		
		tables.put("CRDIRT0F", CRDIRT);
		
		//
		// FIELDS DEFINITIONS
		//
		calculated = new HashMap<>();
		// The first matching branch wins. A non-empty VOCECOLL gives CL even when TPRIGA is UL. An
		// empty VOCECOLL with TPRIGA equal to UL gives NM. Any other row gets BLANK.
		calculated.put("STATORIGA", Factory.decode().when(F(CRDIRT, "VOCECOLL", String.class).notEqual("") ,  EnterpriseCrisisRowStatusEnum.CL.getValue())
																		    .when(F(CRDIRT, "TPRIGA", String.class).equal(EnterpriseCrisisRowTypeEnum.UL.getValue()) , EnterpriseCrisisRowStatusEnum.NM.getValue())
																		    .otherwise(EnterpriseCrisisRowStatusEnum.BLANK.getValue()));			
		
		defaultOrder = new String[] { "CRDIRT0F"+"."+"CODVOCE" };
	}
	
	@Override
	protected SelectOrderByStep getProviderQuery(SelectSelectStep select) {
		return select.
						from(CRDIRT);
	}
	
	protected String getUpdateT2Query() {
		return String.format("UPDATE %1$s SET VOCECOLL = ? "+
				"WHERE PROGRIGA = ?", SqlLibrary.getInstance().getFileLibraryName("CRDIRT0F"));
	}
	
	
	protected String getUpdateT1Query() {
		return String.format("UPDATE %1$s SET TNUMDEN = ? "+
				"WHERE PROGRIGA = ?", SqlLibrary.getInstance().getFileLibraryName("CRDIRT0F"));
	}
	
	
	@Override
	public void persist() {
		
		// The selection is emptied on every save, even when nothing is dirty and the method
		// returns next.
		if(!refReclSelectedElementsSet.isEmpty()) {
			refReclSelectedElementsSet.clear();
		}
		
		if (!isDirty()){
			return;
		}

		try{
			
			if (!modified.isEmpty()){

				// The parameter order in the loop must match the chosen UPDATE. T1 binds TNUMDEN,
				// PROGRIGA; T2 binds VOCECOLL, PROGRIGA.
				try (PreparedStatement ps = dscrSchema == DscrSchemaEnum.T1 ? StatementFactory.newPreparedStatement(getUpdateT1Query()) : StatementFactory.newPreparedStatement(getUpdateT2Query())){
	
					for (SimpleRecord item : modified){
						int i = 0;
						
						if(dscrSchema == DscrSchemaEnum.T2){
							// A null field is stored as an empty string.
							String connectedEntries = item.get("CRDIRT0F.VOCECOLL") == null ? "" : String.valueOf(item.get("CRDIRT0F.VOCECOLL"));
							ps.setString(++i, connectedEntries);
						} else if(dscrSchema == DscrSchemaEnum.T1){
							String tnumden = item.get("CRDIRT0F.TNUMDEN") == null ? "" : String.valueOf(item.get("CRDIRT0F.TNUMDEN"));
							ps.setString(++i, tnumden);
						}
						
						// PROGRIGA is cast to BigDecimal, so the record must carry it as a
						// BigDecimal, or the cast throws and the save fails.
						BigDecimal rowProg = (BigDecimal) item.get("CRDIRT0F.PROGRIGA");
						ps.setBigDecimal(++i, rowProg);

						ps.executeUpdate();
					}
					
					// Reached only when every row has been updated. A failure part way leaves
					// modified intact and fires no refresh.
					modified.clear();					
					Annotations.EnterpriseCrisisGalileoReclFinancialRefreshEvent refreshEvent = new Annotations.EnterpriseCrisisGalileoReclFinancialRefreshEvent();
					event.fire(refreshEvent);					
				}catch (Exception e) {
					// The error is wrapped and handed to the outer catch, which logs it and passes
					// it to the caller.
					throw new Exception("problema in aggiornamento record file CRDIRT0F - configurazione riclassificati di tesoreria "+e);
				}
			}

		}catch (Exception x) {
			log.error("Errore nel salvataggio dei dati: "+x.getMessage());
			throw new RuntimeException(x.getMessage(), x);
		}
			
	}
	
	@Override
	public void setValue(int val, SimpleRecord me, Object newValue) {
		
		// FLSEL is handled apart from the other columns. It never marks the row as modified, so
		// ticking or unticking it is never written to the table.
		if (val == me.getMetadata().getMetadataIndex("FLSEL")) {
			// When FLSEL is not editable, nothing changes, and the early return below still skips
			// the normal edit path.
			if (getMetadata().get(val).isEditable()) {
			
				if(newValue instanceof Boolean && ((Boolean) newValue )){
					// One selection at a time: a second tick while the set holds a record only
					// shows an error, and the checkbox value is not set.
					if(refReclSelectedElementsSet.size() == 0){
						me.set(val, newValue);
						refReclSelectedElementsSet.add(me);
					} else {
						MessageDialog.openError(Display.getCurrent().getActiveShell(), Messages.riclassificatodiriferimento, Messages.selezionareunsolorecord);
					}
										
				}else {
					// Any value other than Boolean true, false or null included, clears the flag
					// and drops the record from the selection.
					me.set(val, newValue);
					refReclSelectedElementsSet.remove(me);
				}
			}
			return;
		}
		// A null new value always goes on, even if the cell is already null, so the row is still
		// queued in modified.
		if (newValue != null && newValue.equals(me.get(val))) {
			return;
		}
		// Because alreadyExists always returns true, every changed row is queued for UPDATE, and
		// the contains check keeps it to one entry.
		if (alreadyExists(me) && !modified.contains(me)){
			modified.add(me);
		}
		me.set(val, newValue);
	}

	public HashSet<SimpleRecord> getRefReclSelectedElementsSet() {
		return refReclSelectedElementsSet;
	}

	@Override
	protected boolean alreadyExists(SimpleRecord me) {
		// Every record counts as an existing table row, so edits only ever lead to UPDATE
		// statements, never to inserts.
		return true;
	}
	
	@Override
	public boolean fetchPageRecords() {
		boolean result = super.fetchPageRecords();
		
		// If the page holds more than one but fewer than pageSize rows, it is kept as is.
		// Otherwise fetching continues until isEof(). The instance list is only a staging buffer and
		// is emptied again after the copy into data.
		if(data.size() > 1 && data.size() < pageSize && result) { // condizione dettata dal fatto che bisogna gestire il caso in cui 
			allRecordsList.addAll(data);							  // c'è solo un record ed quindi ho perso anche tutta l'info legata
		} else {
			allRecordsList.addAll(data);
			while (!isEof()) {
 				fetch();
 			}
		}
		data.clear();
		data.addAll(allRecordsList);
		allRecordsList.removeAll(data);
		return result;
	}

}
