/*
 * Shows the lines of either BBANA00F or ANANA00F, chosen by the analytic setting, for one
 * reclassification type, skipping lines whose CNRCBA is zero. setFilter has to run before
 * fetching. It sets the TPRCBA value the query filters on and builds the computed TIPORIGA and
 * STATORIGA columns from lists it loads through EnterpriseCrisisUtils. The view is read-only apart
 * from FLSEL, which adds the ticked lines to a set shared with the caller. persist writes nothing.
 */
package it.smi.adex.contentproviders.enterprisecrisis;

import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.enums.EnterpriseCrisisRowStatusEnum;
import it.smi.adex.enums.EnterpriseCrisisRowTypeEnum;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.adex.utils.enterprisecrisis.EnterpriseCrisisUtils;
import it.smi.adex.views.mapping.AbstractExtensionProvider;
import it.smi.palmax.sqlutility.SqlLibrary;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.apache.log4j.Logger;
import org.jooq.Comparator;
import org.jooq.Record;
import org.jooq.SelectOrderByStep;
import org.jooq.SelectSelectStep;
import org.jooq.Table;
import org.jooq.impl.Factory;

public class ReclassifiedOfGalileoProvider extends AbstractExtensionProvider {
	
	private static final Logger log = Logger.getLogger(ReclassifiedOfGalileoProvider.class);

	private final Table<Record> BBANA;
	
	private final Table<Record> ANANA;
	
	private final String BBANA00F = "BBANA00F";
	
	private final String ANANA00F = "ANANA00F";
	
	private final String CONTO_ECONOMICO = "CE";
	
	private final String STATO_PATRIMONIALE = "SP";
	
	/**
	 * Stays null until setFilter assigns it from the settings, and the query compares TPRCBA with
	 * it.
	 */
	private String reclType;
	
	private HashSet<SimpleRecord> galileoReclSelectedElementsSet = new HashSet<SimpleRecord>();
	
	private ArrayList<SimpleRecord> allRecordsList = new ArrayList<SimpleRecord>();
	
	public ReclassifiedOfGalileoProvider(HashSet<SimpleRecord> galileoReclSelectedElementsSet) {
		super(new Metadata());

		SqlLibrary lib = SqlLibrary.getInstance();
		
		this.galileoReclSelectedElementsSet = galileoReclSelectedElementsSet;
		
		BBANA = Factory.table(lib.getFileLibraryName(BBANA00F)).as(BBANA00F);
		
		ANANA = Factory.table(lib.getFileLibraryName(ANANA00F)).as(ANANA00F);
		
		// The table is picked here, at construction. getProviderQuery asks getTable again on each
		// call, so the query follows the current analytic setting.
		tables.put(EnterpriseCrisisUtils.getFileNameFromPreferencesPage(), getTable());
		
		//
		// FIELDS DEFINITIONS
		//
		calculated = new HashMap<>();
	
		defaultOrder = new String[] { "CNRCBA" };
	}
	
	@Override
	protected SelectOrderByStep getProviderQuery(SelectSelectStep select) {
		// Lines with CNRCBA equal to zero are left out whatever their type.
		return select.from(getTable())
				   	 .where(F(getTable(), "CNRCBA", BigDecimal.class).compare(Comparator.NOT_EQUALS, BigDecimal.ZERO))
				   	 .and(F(getTable(), "TPRCBA", String.class).eq(reclType));
	}
	
	@Override
	protected boolean alreadyExists(SimpleRecord me) {
		return false;
	}
	
	@Override
	public void persist() {}
	
	public void setFilter(ArrayList<String> filterAdvanced) {
		
		// Only a one-element list changes the type: "CE" picks the CE type from the settings, any
		// other value the SP type. Other list sizes keep the type that was set before.
		if(!filterAdvanced.isEmpty() && filterAdvanced.size() == 1) {
			reclType = (filterAdvanced.get(0).equals(CONTO_ECONOMICO) ? SettingsUtils.getInstance().getTipoRiclassificatoCe() : SettingsUtils.getInstance().getTipoRiclassificatoSp());
		}
		
		//preparazione lista voci totali da escludere dall'insermento ed altri calcoli
		 EnterpriseCrisisUtils.getInfoTotalRowsGalileoRecl(EnterpriseCrisisUtils.getFileNameFromPreferencesPage(), reclType);
		 
		 String schemaTypeFilter = "";
		 
		 // When the CE and SP types in the settings are the same, both schemas are read. Otherwise
		 // the first filter element is used with its quotes doubled, so an empty list throws here.
		 if(SettingsUtils.getInstance().getTipoRiclassificatoCe().equals(SettingsUtils.getInstance().getTipoRiclassificatoSp())) {
			 schemaTypeFilter = " WHERE TPSCHEMA = 'CE' OR TPSCHEMA = 'SP'";
		 } else {
			 schemaTypeFilter = " WHERE TPSCHEMA = '"+filterAdvanced.get(0).replace("'", "''")+"'";
		 }
		 
		 // A failure here is only logged. setFilter goes on and builds the computed columns from
		 // whatever lists EnterpriseCrisisUtils returns next.
		 try {
			EnterpriseCrisisUtils.getInformationReclOfRef(schemaTypeFilter);
		} catch (SQLException e) {
			log.error(e.getMessage());
		}
		
		calculated.put("CNRCBA", F(getTable(), "CNRCBA", BigDecimal.class));
		calculated.put("DSRCBA", F(getTable(), "DSRCBA", String.class));
		 
		// FLINBA equal to "S" wins, giving TI. Otherwise a CNRCBA found in the total-row list
		// gives TO, and any other line gives DT.
		calculated.put("TIPORIGA", Factory.decode().when(F(getTable(), "FLINBA", String.class).equal("S") ,  EnterpriseCrisisRowTypeEnum.TI.getValue() )
		 				   .when(F(getTable(), "CNRCBA", BigDecimal.class).in(EnterpriseCrisisUtils.getTotalRowsList()) , EnterpriseCrisisRowTypeEnum.TO.getValue() )
						   .otherwise(EnterpriseCrisisRowTypeEnum.DT.getValue()));
				
		 // The lists are read when setFilter runs, so a line that is both connected and not mapped
		 // is marked CL, the first branch.
		 calculated.put("STATORIGA", Factory.decode().when(F(getTable(), "CNRCBA", BigDecimal.class).in(EnterpriseCrisisUtils.getConnectedEntriesList()) ,  EnterpriseCrisisRowStatusEnum.CL.getValue() )
				   .when(F(getTable(), "CNRCBA", BigDecimal.class).in(EnterpriseCrisisUtils.getNotMappingEntriesList()) , EnterpriseCrisisRowStatusEnum.NM.getValue() )
				   .otherwise(EnterpriseCrisisRowStatusEnum.BLANK.getValue()));
		 
		 // Fixed values: every line shows 0 and an empty title for these two columns.
		 calculated.put("VOCERICLRIF", Factory.val(0));

		 calculated.put("TITOLODIRIF", Factory.val(""));
			
	}
	
	@Override
	public void setValue(int val, SimpleRecord me, Object newValue) {
		
		// Only FLSEL changes are applied. Edits to any other column are dropped without changing
		// the record.
		if (val == me.getMetadata().getMetadataIndex("FLSEL")) {
			if (getMetadata().get(val).isEditable()) {
			
				// Unlike a single-choice selection, any number of lines can be ticked into the
				// shared set.
				if(newValue instanceof Boolean && ((Boolean) newValue )){
					me.set(val, newValue);
					galileoReclSelectedElementsSet.add(me);
				} else {
					me.set(val, newValue);
					galileoReclSelectedElementsSet.remove(me);
				}
			}
			return;
		}
	}
	
	@Override
	public boolean fetchPageRecords() {
		boolean result = super.fetchPageRecords();
		
		// Pages holding between two and pageSize minus one rows are kept as they are. Otherwise
		// fetching goes on until isEof. The staging list is emptied again after its contents are
		// copied back into data.
		if(data.size() > 1 && data.size() < pageSize && result) { // condizione dettata dal fatto che bisogna gestire il caso in cui 
			allRecordsList.addAll(data);								// c'è solo un record ed quindi ho perso anche tutta l'info legata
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

	public HashSet<SimpleRecord> getGalileoReclSelectedElementsSet() {
		return galileoReclSelectedElementsSet;
	}
	
	private Table<Record> getTable(){
		// Checked on each call: with the analytic setting off the table is BBANA00F, with it on
		// ANANA00F.
		return (!SettingsUtils.getInstance().isAnalyticActived() ? BBANA : ANANA);
	}

}
