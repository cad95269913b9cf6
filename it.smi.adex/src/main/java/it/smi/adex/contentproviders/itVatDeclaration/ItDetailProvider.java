/*
 * Shows a read-only summary of CGLQD00F rows for one PROGTST and RIFVP pair, one line per REGIVA,
 * CODIVA and ATTAZN group, with IMPODETT summed, the highest MANUDETT and descriptions taken from
 * SMTAB00F. The filter values are copied from static fields of ItDetailView each time
 * getProviderQuery builds the query, so the view must set them beforehand. Nothing is ever written
 * back.
 */
package it.smi.adex.contentproviders.itVatDeclaration;

import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.views.itVatDeclaration.ItDetailView;
import it.smi.adex.views.mapping.AbstractExtensionProvider;
import it.smi.palmax.sqlutility.SqlLibrary;

import java.math.BigDecimal;
import java.util.HashMap;

import org.jooq.Field;
import org.jooq.Record;
import org.jooq.SelectOrderByStep;
import org.jooq.SelectSelectStep;
import org.jooq.Table;
import org.jooq.impl.Factory;

public class ItDetailProvider extends AbstractExtensionProvider {
	private final String DEFAULT_DESCRIPTION = "DEFAULT";
	private final String TABLE_TYPE_AA = "01AA";
	private final String TABLE_TYPE_GI = "01GI";
	private final String TABLE_TYPE_CI = "01CI";

	// Tabelle
	private final Table<Record> CGLQD;
	
	private final Table<Record> SMTABAA;
	private final Table<Record> SMTABGI;
	private final Table<Record> SMTABCI;
	
	/**
	 * These are static, so every instance shares the filter most recently copied by setFilter.
	 */
	private static String progId;
	private static String refVP;
	
	public ItDetailProvider(){
		super(new Metadata());
		
		SqlLibrary sqlLibrary = SqlLibrary.getInstance();
		CGLQD = Factory.table(sqlLibrary.getFileLibraryName("CGLQD00F")).as("CGLQD00F");
		
		// SMTAB00F is joined three times under separate aliases, one per code column, and
		// getProviderQuery restricts each alias to its own table type.
		SMTABAA = Factory.table(sqlLibrary.getFileLibraryName("SMTAB00F")).as("SMTABAA");
		SMTABGI = Factory.table(sqlLibrary.getFileLibraryName("SMTAB00F")).as("SMTABGI");
		SMTABCI = Factory.table(sqlLibrary.getFileLibraryName("SMTAB00F")).as("SMTABCI");
		
		tables.put("CGLQD00F", CGLQD);
		
		// joins
		tables.put("SMTABAA", SMTABAA);
		tables.put("SMTABGI", SMTABGI);
		tables.put("SMTABCI", SMTABCI);
		
		matrix.addEqual(SMTABAA, "XCODTB", CGLQD, "ATTAZN");
		matrix.addEqual(SMTABGI, "XCODTB", CGLQD, "REGIVA");
		matrix.addEqual(SMTABCI, "XCODTB", CGLQD, "CODIVA");
		
		defaultOrder = new String[] { 
				"CGLQD00F.REGIVA", 
				"CGLQD00F.CODIVA", 
				"CGLQD00F.UTENTE", 
				"CGLQD00F.DATAORA"
			};
	
		calculated = new HashMap<String, Field<?>>();
		calculated.put("IMPOSUM", Factory.sum(F(CGLQD, "IMPODETT", BigDecimal.class)));
		
		calculated.put("MANUMAX", Factory.max(F(CGLQD, "MANUDETT", BigDecimal.class)));
		
		// Each description is wrapped in max because it is not a grouping column. The activity
		// text starts at position 9 with "DEFAULT" as fallback; the other two take 20 characters
		// from position 9 with an empty fallback.
		calculated.put("DESC_ATT_AZN", Factory.max(Factory.coalesce(Factory.substring(F(SMTABAA, "XDATTB", String.class), 9), Factory.val(DEFAULT_DESCRIPTION))));
		calculated.put("DESC_REG_IVA", Factory.max(Factory.coalesce(Factory.substring(F(SMTABGI, "XDATTB", String.class), 9, 20), Factory.val(""))));
		calculated.put("DESC_COD_IVA", Factory.max(Factory.coalesce(Factory.substring(F(SMTABCI, "XDATTB", String.class), 9, 20), Factory.val(""))));
		
	}
	
	@Override
	protected SelectOrderByStep getProviderQuery(SelectSelectStep select) {		
		// Refreshes the filter before the query is built. progId must be a numeric string, because
		// new BigDecimal throws NumberFormatException on other text and NullPointerException on
		// null.
		setFilter();
       	
		return select.from(CGLQD)
				.leftOuterJoin(SMTABAA).on(
						matrix.get(SMTABAA, CGLQD)
						.and(F(SMTABAA.getName(), "XTIPTB", String.class).eq(TABLE_TYPE_AA)))
				.leftOuterJoin(SMTABGI).on(
						matrix.get(SMTABGI, CGLQD)
						.and(F(SMTABGI.getName(), "XTIPTB", String.class).eq(TABLE_TYPE_GI)))
				.leftOuterJoin(SMTABCI).on(
						matrix.get(SMTABCI, CGLQD)
						.and(F(SMTABCI.getName(), "XTIPTB", String.class).eq(TABLE_TYPE_CI)))
				.where(F(CGLQD.getName(), "PROGTST", BigDecimal.class).eq(new BigDecimal(progId)).and(F(CGLQD.getName(), "RIFVP", String.class).eq(refVP)))
				.groupBy(F(CGLQD.getName(), "REGIVA", String.class), 
						F(CGLQD.getName(), "CODIVA", String.class), 
						F(CGLQD.getName(), "ATTAZN", String.class));
	}
	
	public void setFilter(){
		progId = ItDetailView.progIdT;
		refVP = ItDetailView.refVpT;		
	}
	
	@Override
	protected boolean alreadyExists(SimpleRecord me) {
		// Always false, and persist does nothing, so this provider never writes.
		return false;
	}
	
	@Override
	public void persist() {
	}
}
