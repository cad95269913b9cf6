/*
 * Builds a read-only dialog listing of balance items from the CRDIB00F table for one analysis and
 * one crisis index type, then reshapes it into a worked calculation. getProviderQuery first calls
 * setFilter, which picks the item codes for the index type and loads the dividend amount. It then
 * restricts rows to the analysis number, those codes and a zero IMPORETT. fetchPageRecords reads
 * every page into data1 and fetches the precomputed index figures. It then rebuilds data by
 * placing fetched rows at fixed positions and inserting summary rows from newRows for numerator,
 * denominator, dividends and the index.
 */
package it.smi.adex.contentproviders.enterprisecrisis;

import it.smi.adex.Messages;
import it.smi.adex.data.ColumnMetadata;
import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.enums.EnterpriseCrisisIndexEnum;
import it.smi.adex.utils.enterprisecrisis.EnterpriseCrisisUtils;
import it.smi.adex.views.mapping.AbstractExtensionProvider;
import it.smi.palmax.sqlutility.SqlLibrary;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.jooq.Record;
import org.jooq.SelectOrderByStep;
import org.jooq.SelectSelectStep;
import org.jooq.Table;
import org.jooq.impl.Factory;

public class EnterpriseCrisisInfoIndexDialogProvider extends AbstractExtensionProvider {

	private final String CRDITableName = "CRDIB00F";
	private final Table<Record> CRDI;
	/**
	 * Analysis number, used both as a query filter and as the key for the EnterpriseCrisisUtils
	 * lookups.
	 */
	private BigDecimal progAnl;
	private EnterpriseCrisisIndexEnum indexType;
	private String filterCod;
	/**
	 * Dividend amount of the analysis, refreshed by setFilter on each query; zero until then or
	 * when no analysis info is found.
	 */
	private BigDecimal DIVESRZ = BigDecimal.ZERO;
	/**
	 * All rows read by the last fetchPageRecords call, across every page it pulled.
	 */
	private ArrayList<SimpleRecord> data1 = new ArrayList(); 


	/**
	 * Only stores the analysis and index type; the code filter is built later, per query, by
	 * setFilter.
	 */
	public EnterpriseCrisisInfoIndexDialogProvider(Metadata md, BigDecimal progAnl, EnterpriseCrisisIndexEnum indexType) {
		super(md);
		SqlLibrary lib = SqlLibrary.getInstance();
		this.progAnl = progAnl;
		this.indexType = indexType;


		// The table is resolved in the library that SqlLibrary returns and aliased to its own
		// name, so the "CRDIB00F.xxx" field names used later match.
		CRDI = Factory.table(lib.getFileLibraryName(CRDITableName)).as(CRDITableName);
		tables.put(CRDITableName, CRDI);

		calculated = new HashMap<>();
		// description: TITRIF when present, otherwise DESCVOCE
		calculated.put("DESCR_VOCE", Factory.decode()
				.when(F(CRDI, "TITRIF", String.class).eq(""), F(CRDI, "DESCVOCE", String.class).trim())
				.otherwise(F(CRDI, "TITRIF", String.class).trim()));

		// Ascending code order matters to fetchPageRecords: for PT, every lower code must already
		// be summed when 2360 is reached.
		defaultOrder = new String[]{CRDITableName + ".CODVOCE"};
		setDistinct(false);

	}


	@Override
	protected SelectOrderByStep getProviderQuery(SelectSelectStep select) {
		// Must run before the where clause, since it sets the filterCod read there.
		setFilter();
		// filterCod is joined as a raw SQL fragment, and only items with a zero IMPORETT are
		// listed.
		select.from(CRDI).where(F(CRDI, "PROGANL", BigDecimal.class).eq(progAnl).and(filterCod).and(F(CRDI, "IMPORETT", BigDecimal.class).eq(BigDecimal.ZERO)));

		return select;
	}

	/**
	 * Returns false for every record, so no row is ever reported as already present.
	 */
	@Override
	protected boolean alreadyExists(SimpleRecord mr) {
		return false;
	}

	protected void setFilter () {

		filterCod = "";
		Map<String, String> infoAnl = EnterpriseCrisisUtils.getInfoAnalisys(progAnl);
		// When the map is present it must carry a DIVESRZ entry whose text parses as a BigDecimal.
		DIVESRZ = (infoAnl != null) ? new BigDecimal(infoAnl.get("DIVESRZ").toString()) : BigDecimal.ZERO;

		// Each index type lists the item codes that make up its numerator and denominator; for any
		// other type filterCod stays empty.
		switch (indexType) {
		case PT:
			filterCod = "CODVOCE IN(2110, 2120, 2130, 2140, 2150, 2300, 2320, 2330, 2340, 2350, 2360, 990)";
			break;
		case SO:
			filterCod = "CODVOCE IN(670, 30, 50)";
			break;
		case AD:
			filterCod = "CODVOCE IN(2360, 990, 3050, 3060)";
			break;
		case EQ:
			filterCod = "CODVOCE IN(2060, 1630, 1670, 1710, 1750, 1790, 1830, 1880, 2070, 3050, 2470, 2510, 2550, 2590, 2630, 2670, 2710, 2750, 2790, 2830, 2870, 2910, 2950, 2990, 3030, 3060 )";
			break;
		case LQ:
			// LQ takes code 2080 plus every item flagged as cash flow.
			filterCod = "CODVOCE IN(2080) OR CASHFLOW ='S'";
			break;
		case IN:
			filterCod = "CODVOCE IN(2960, 3000, 2080)";
			break;

		}


	}

	@Override
	public boolean fetchPageRecords() {
		String codVoce = "";
		int rowIndex = 0;
		Map<String, BigDecimal> infoIndex = new HashMap();
		ArrayList<SimpleRecord> data2 = new ArrayList();
		data1 = new ArrayList();
		boolean b = super.fetchPageRecords();
		// When the page is full, holds at most one row, or the base fetch reports false, fetching
		// goes on until isEof; data1 takes the rows of the first page and of every page the loop reads.
		if (data.size() <=1 || data.size()>= pageSize || !b) {
			data1.addAll(data);
			// read the remaining records
			while(!isEof()) {	
				super.fetchPageRecords();
				data1.addAll(data);
			}							
		}else {
			data1.addAll(data);
		}

		// Holds the precomputed figures, keyed by the enum's getNumeratore, getDenominatore and
		// getValue strings.
		infoIndex = EnterpriseCrisisUtils.infoIndexAnalisy(progAnl);
		// data2 is rebuilt with the fetched rows plus the computed summary rows
		data2.addAll(data1);
		// Next slot for PT rows that are neither 2360 nor 990.
		int outIndex = 0;
		// Running sum of IMPOBLN over those rows, written into the slot that 2360 would take.
		BigDecimal impoBln = BigDecimal.ZERO;
		for (rowIndex = 0; rowIndex<data1.size();rowIndex++) {			
			SimpleRecord record = data1.get(rowIndex);
			// Codes are compared as text, so the case labels must match the column's string form.
			codVoce = record.get("CRDIB00F.CODVOCE").toString();
			// PT with all 12 codes fetched: 2110 to 2350 fill slots 0 to 9, and slot 10 gets the
			// summed patrimonionetto row instead of the 2360 record. 990 goes to slot 11, then the
			// dividend and index rows are inserted at 12 and 13, giving 14 rows.
			if (indexType.equals(EnterpriseCrisisIndexEnum.PT)) {
				switch (codVoce) {
				case "2360":
					data2.set(10,newRows(impoBln,Messages.patrimonionetto,""));		
					break;
				case "990":
					data2.set(11,record);	
					data2.add(12,newRows(DIVESRZ,Messages.dividendi,""));		
					// The dividend row gets a null PROGANL, while other summary rows keep that
					// column's getIfNull value.
					data2.get(12).set("CRDIB00F.PROGANL", null);
					data2.add(13,newRows(infoIndex.get(EnterpriseCrisisIndexEnum.PT.getValue()),Messages.indice,Messages.patrimonionetto + " - 990 - " + Messages.dividendi));
					break;
				default:
					data2.set(outIndex,record);
					impoBln = impoBln.add(record.getBigDecimal("CRDIB00F.IMPOBLN"));
					outIndex++;
					break;	
				}
			}

			// SO, read in the order 30, 50, 670, turns 3 rows into 6: 670, numerator, 30, 50,
			// denominator, index. Slot 1 is overwritten by the numerator after the inserts.
			if (indexType.equals(EnterpriseCrisisIndexEnum.SO)) {
				switch (codVoce) {
				case "670":
					data2.set(0,record);
					data2.set(1,newRows(infoIndex.get(EnterpriseCrisisIndexEnum.SO.getNumeratore()),Messages.numeratore,""));					
					break;				
				case "30":
					data2.set(2,record);
					break;
				case "50":
					data2.add(3,record);
					data2.add(4,newRows(infoIndex.get(EnterpriseCrisisIndexEnum.SO.getDenominatore()),Messages.denominatore,"30 + 50"));
					// A zero denominator gives an index row with a null amount instead of the
					// precomputed value; the same check recurs for AD, EQ, LQ and IN.
					if (infoIndex.get(EnterpriseCrisisIndexEnum.SO.getDenominatore()).compareTo(BigDecimal.ZERO)!=0)						
						data2.add(5,newRows(infoIndex.get(EnterpriseCrisisIndexEnum.SO.getValue()),Messages.indice,"("+  Messages.numeratore + "/" +  Messages.denominatore + ")" + " *100"));
					else
						data2.add(5,newRows(null,Messages.indice,"("+  Messages.numeratore + "/" +  Messages.denominatore + ")" + " *100"));
					
					break;
				default:
					break;

				}
			}

			// AD, read in the order 990, 2360, 3050, 3060, becomes 8 rows: 2360, dividends, 990,
			// numerator, 3050, 3060, denominator, index.
			if (indexType.equals(EnterpriseCrisisIndexEnum.AD)) {
				switch (codVoce) {
				case "2360":
					data2.set(0,record);					
					data2.set(1,newRows(DIVESRZ,Messages.dividendi,""));
					data2.get(1).set("CRDIB00F.PROGANL", null);
					break;				
				case "990":
					data2.set(2,record);
					data2.set(3,newRows(infoIndex.get(EnterpriseCrisisIndexEnum.AD.getNumeratore()),Messages.numeratore,"2360 - " + Messages.dividendi + " - 990"));
					break;
				case "3050":
					data2.add(4,record);
					break;
				case "3060":
					data2.add(5,record);
					data2.add(6,newRows(infoIndex.get(EnterpriseCrisisIndexEnum.AD.getDenominatore()),Messages.denominatore,"3050 + 3060"));
					if (infoIndex.get(EnterpriseCrisisIndexEnum.AD.getDenominatore()).compareTo(BigDecimal.ZERO)!=0)
						data2.add(7,newRows(infoIndex.get(EnterpriseCrisisIndexEnum.AD.getValue()),Messages.indice,"("+  Messages.numeratore + "/" +  Messages.denominatore + ")" + " *100"));
					else
						data2.add(7,newRows(null,Messages.indice,"("+  Messages.numeratore + "/" +  Messages.denominatore + ")" + " *100"));
					break;
				default:
					break;

				}
			}	

			// EQ: the 25 codes other than 3060, plus the numerator row at slot 9, take slots 0 to
			// 25 by set. Then 3060, denominator and index are inserted at 26 to 28, for 29 rows,
			// which needs all 26 codes fetched.
			if (indexType.equals(EnterpriseCrisisIndexEnum.EQ)) {
				switch (codVoce) {
				case "2060":
					data2.set(0,record);
					break;	
				case "1630":
					data2.set(1,record);
					break;
				case "1670":
					data2.set(2,record);
					break;
				case "1710":
					data2.set(3,record);
					break;
				case "1750":
					data2.set(4,record);
					break;
				case "1790":
					data2.set(5,record);
					break;
				case "1830":
					data2.set(6,record);
					break;
				case "1880":
					data2.set(7,record);
					break;
				case "2070":					
					data2.set(8,record);
					data2.set(9,newRows(infoIndex.get(EnterpriseCrisisIndexEnum.EQ.getNumeratore()),Messages.numeratore,"2060 -(1630 + 1670 + 1710 + 1750 + 1790 + 1830 + 1880) + 2070"));
					break;

				case "3050":
					data2.set(10,record);
					break;
				case "2470":
					data2.set(11,record);
					break;
				case "2510":
					data2.set(12,record);
					break;
				case "2550":
					data2.set(13,record);
					break;
				case "2590":
					data2.set(14,record);
					break;
				case "2630":
					data2.set(15,record);
					break;
				case "2670":
					data2.set(16,record);
					break;
				case "2710":
					data2.set(17,record);
					break;
				case "2750":
					data2.set(18,record);
					break;
				case "2790":
					data2.set(19,record);
					break;
				case "2830":
					data2.set(20,record);
					break;
				case "2870":
					data2.set(21,record);
					break;
				case "2910":
					data2.set(22,record);
					break;
				case "2950":
					data2.set(23,record);
					break;
				case "2990":
					data2.set(24,record);
					break;
				case "3030":
					data2.set(25,record);
					break;
				case "3060":
					data2.add(26,record);
					data2.add(27,newRows(infoIndex.get(EnterpriseCrisisIndexEnum.EQ.getDenominatore()),Messages.denominatore,"3050 -(2470 + 2510 + 2550 + 2590 + 2630 + 2670 + 2710 + 2750 + 2790 + 2830 + 2870 + 2910 + 2950 + 2990 + 3030) + 3060"));
					if (infoIndex.get(EnterpriseCrisisIndexEnum.EQ.getDenominatore()).compareTo(BigDecimal.ZERO)!=0)						
						data2.add(28,newRows(infoIndex.get(EnterpriseCrisisIndexEnum.EQ.getValue()),Messages.indice,"("+  Messages.numeratore + "/" +  Messages.denominatore + ")" + " *100"));
					else
						data2.add(28,newRows(null,Messages.indice,"("+  Messages.numeratore + "/" +  Messages.denominatore + ")" + " *100"));
					break;
				default:
					break;
				}
			}	

			// LQ: other rows keep their place, while 2080 with its denominator and index rows is
			// appended after the fetched rows. Example A, B, 2080 becomes A, B, numerator, 2080,
			// denominator, index.
			if (indexType.equals(EnterpriseCrisisIndexEnum.LQ)) {
				switch (codVoce) {
				case "2080":				
					data2.add(data1.size(),record);
					data2.add(data1.size()+1,newRows(infoIndex.get(EnterpriseCrisisIndexEnum.LQ.getDenominatore()),Messages.denominatore,""));
					if (infoIndex.get(EnterpriseCrisisIndexEnum.LQ.getDenominatore()).compareTo(BigDecimal.ZERO)!=0)
						data2.add(data1.size()+2,newRows(infoIndex.get(EnterpriseCrisisIndexEnum.LQ.getValue()),Messages.indice,"("+  Messages.numeratore + "/" +  Messages.denominatore + ")" + " *100"));
					else
						data2.add(data1.size()+2,newRows(null,Messages.indice,"("+  Messages.numeratore + "/" +  Messages.denominatore + ")" + " *100"));
					break;	
				default:
					data2.set(rowIndex,record);
					break;
				}
				// Runs on the last pass, after any 2080 rows were appended, so it replaces only
				// the original last slot.
				if (rowIndex == data1.size()-1)
					data2.set(rowIndex,newRows(infoIndex.get(EnterpriseCrisisIndexEnum.LQ.getNumeratore()),Messages.numeratore,""));

			}

			// IN, read in the order 2080, 2960, 3000, becomes 2960, 3000, numerator, 2080,
			// denominator, index. 2080 must come first so its inserts land at 3 to 5 while the
			// list still has 3 rows.
			if (indexType.equals(EnterpriseCrisisIndexEnum.IN)) {
				switch (codVoce) {
				case "2960":
					data2.set(0,record);					
					break;	
				case "3000":
					data2.set(1,record);
					data2.set(2,newRows(infoIndex.get(EnterpriseCrisisIndexEnum.IN.getNumeratore()),Messages.numeratore,"2960 + 3000"));
					
					break;
				case "2080":				
					data2.add(3,record);
					data2.add(4,newRows(infoIndex.get(EnterpriseCrisisIndexEnum.IN.getDenominatore()),Messages.denominatore,""));
					if (infoIndex.get(EnterpriseCrisisIndexEnum.IN.getDenominatore()).compareTo(BigDecimal.ZERO)!=0)
						data2.add(5,newRows(infoIndex.get(EnterpriseCrisisIndexEnum.IN.getValue()),Messages.indice,"("+  Messages.numeratore + "/" +  Messages.denominatore + ")" + " *100"));
					else
						data2.add(5,newRows(null,Messages.indice,"("+  Messages.numeratore + "/" +  Messages.denominatore + ")" + " *100"));
					break;	
				default:
					break;
				}
				
			}
		
			

		}

		// The page buffer now holds the reshaped rows; true is returned whatever the base fetch
		// reported.
		data.clear();
		data.addAll(data2);

		return true;
	}

	/**
	 * Builds a summary row: the amount goes in IMPOBLN, the label in the CODVOCE column, the
	 * formula text in DESCR_VOCE, and every other column gets its getIfNull value.
	 */
	private SimpleRecord newRows(BigDecimal impoNewRow,String den, String formula) {
		Metadata md = getMetadata();
		SimpleRecord sr = new SimpleRecord(md);
		for (int i = 0; i < md.getColumnsCount(); i++) {
			ColumnMetadata cm = md.get(i);
			switch (cm.getFullFieldName().toString()) {
			case "CRDIB00F.IMPOBLN":
				sr.set(i, impoNewRow);
				break;
			case "DESCR_VOCE":
				sr.set(i, formula);
				break;
			case "CRDIB00F.CODVOCE":
				sr.set(i, den);
				break;

			default:
				sr.set(i, cm.getIfNull());
				break;
			}
		}
		return sr;
	}


	/**
	 * Left empty, so the dialog writes nothing back.
	 */
	@Override
	public void persist() {
	}

}
