/*
 * Lists the financial reclassification rows of RBANR00F for the reclassification type named by the
 * current schema and tracks which of them are selected. setFilter must run before the query, since
 * it sets reclType and adds the TIPORIGA and STATORIGA columns computed from lists loaded through
 * DscrReclassifiedUtils. Selections made through setValue on FLSEL are mirrored into a set shared
 * with the caller, which the getter returns. Nothing is written back to the database.
 */
package it.smi.adex.contentproviders.enterprisecrisis;

import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.enums.EnterpriseCrisisRowStatusEnum;
import it.smi.adex.enums.EnterpriseCrisisRowTypeEnum;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.adex.utils.enterprisecrisis.DscrReclassifiedUtils;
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

public class FinancialReclassifiedOfGalileoProvider extends AbstractExtensionProvider {

	private static final Logger log = Logger.getLogger(FinancialReclassifiedOfGalileoProvider.class);

	private final Table<Record> RBANR;
	private String reclType;
	private HashSet<SimpleRecord> galileoReclFinancialSelectedElementsSet = new HashSet<SimpleRecord>();


	private ArrayList<SimpleRecord> allRecordsList = new ArrayList<SimpleRecord>();


	public FinancialReclassifiedOfGalileoProvider(HashSet<SimpleRecord> galileoReclFinancialSelectedElementsSet) {
		super(new Metadata());

		final SqlLibrary lib = SqlLibrary.getInstance();
		// The caller's set is kept by reference, so the caller sees every selection change made
		// here.
		this.galileoReclFinancialSelectedElementsSet = galileoReclFinancialSelectedElementsSet;

		RBANR = Factory.table(lib.getFileLibraryName("RBANR00F")).as("RBANR00F");
		tables.put("RBANR00F", RBANR);
		calculated = new HashMap<>();
		defaultOrder = new String[] { "RBANR00F" + ".CNRCRA" };
	}


	@Override
	protected SelectOrderByStep getProviderQuery(SelectSelectStep selectSelectStep) {
		// Rows with CNRCRA zero are excluded; rows are ordered by CNRCRA through defaultOrder.
		return selectSelectStep.from(RBANR)
				.where(F(RBANR, "CNRCRA", BigDecimal.class).compare(Comparator.NOT_EQUALS, BigDecimal.ZERO))
				.and(F(RBANR, "CDRCRA", String.class).eq(reclType));
	}

	/**
	 * Loads the total, connected and not-mapped lists, then builds the row type and status columns
	 * from them; a SQLException there is logged and rethrown as an IllegalStateException.
	 */
	public void setFilter() {

		reclType = SettingsUtils.getInstance().getNomeSchema();

		DscrReclassifiedUtils.getInfoTotalRowsGalileoReclFinancial(reclType);

		try {
			DscrReclassifiedUtils.getInformationReclFinancialOfRef();
		} catch (SQLException e) {
			log.error(e.getMessage(), e);
			throw new IllegalStateException(e);
		}
		// The first matching branch wins: a row with FLTTRA "C" is TI even when its CNRCRA is in
		// the total list, and every other row gets DT.
		calculated.put("TIPORIGA",
				Factory.decode()
				.when(F(RBANR, "FLTTRA", String.class).equal("C") , EnterpriseCrisisRowTypeEnum.TI.getValue())
				.when(F(RBANR, "CNRCRA", BigDecimal.class).in( DscrReclassifiedUtils.getTotalRowsFinancialList() ), EnterpriseCrisisRowTypeEnum.TO.getValue()) //to ->total
				.otherwise(EnterpriseCrisisRowTypeEnum.DT.getValue()));

		// A CNRCRA found in both lists is marked CL, since the connected list is tested first.
		calculated.put("STATORIGA",
				Factory.decode()
				.when(F(RBANR, "CNRCRA", BigDecimal.class).in( DscrReclassifiedUtils.getConnectedFinancialEntriesList()), EnterpriseCrisisRowStatusEnum.CL.getValue())
				.when(F(RBANR, "CNRCRA", BigDecimal.class).in( DscrReclassifiedUtils.getNotMappingFinancialEntriesList()), EnterpriseCrisisRowStatusEnum.NM.getValue())
				.otherwise(EnterpriseCrisisRowStatusEnum.BLANK.getValue())); 
	}


	@Override
	protected boolean alreadyExists(SimpleRecord me) {
		return false;
	}


	@Override
	public void persist() {
	}


	@Override
	public void setValue(int val, SimpleRecord me, Object newValue) {

		// Only the FLSEL column is handled, and only when the provider's metadata marks it
		// editable; changes to any other column are ignored.
		if (val == me.getMetadata().getMetadataIndex("FLSEL")) {
			if (getMetadata().get(val).isEditable()) {
				// true adds the record to the selected set; false, null or a non-Boolean value
				// removes it, and the value is stored either way.
				if (newValue instanceof Boolean && (Boolean)newValue) {
					me.set(val, newValue);
					this.galileoReclFinancialSelectedElementsSet.add(me);
				}
				else {
					me.set(val, newValue);
					this.galileoReclFinancialSelectedElementsSet.remove(me);
				} 
			} 
		}
	}

	/**
	 * Salvo il caso di una pagina parziale (più di un record e meno di pageSize),
	 * legge tutti i record restanti e li espone insieme in data.
	 */
	@Override
	public boolean fetchPageRecords() {
		boolean ret= super.fetchPageRecords();
		
		// A page that is empty, holds one record or fills pageSize, or a false result, goes to the
		// fetch loop; a partial page such as 20 of 50 is only copied.
		if(data.size()<=1 || data.size()>=pageSize || !ret) {
			allRecordsList.addAll(data);
			while(!isEof()) {
				fetch();
			}
		}else {
			allRecordsList.addAll(data);	
		}
		// data is replaced by the list of this instance; removeAll then empties it.
		data.clear();
		data.addAll(allRecordsList);
		allRecordsList.removeAll(data);
		return ret;
	}


	public HashSet<SimpleRecord> getGalileoReclFinancialSelectedElementsSet() {
		return galileoReclFinancialSelectedElementsSet;
	}

}
