/*
 * Builds a read-only detail list of CRDITM0F rows for one PROGANL value and adds two extra rows
 * around the rows of one CODVOCE: an opening row read from CRDIT00F and a closing row of column
 * sums. The constructor registers the table, calculated columns and default ordering;
 * getProviderQuery filters on progId only. fetchPageRecords first loads the base page through the
 * superclass, then runs two plain JDBC queries bound to progId and codVoce. It replaces the page
 * with the rows that match the summed CODVOCE, framed by the opening and total rows. The data1
 * list carries records between these steps and is emptied again at the end.
 */
package it.smi.adex.contentproviders.enterprisecrisis;

import it.smi.adex.Messages;
import it.smi.adex.data.ColumnMetadata;
import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.views.mapping.AbstractExtensionProvider;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;
import org.jooq.Condition;
import org.jooq.Record;
import org.jooq.SelectOrderByStep;
import org.jooq.SelectSelectStep;
import org.jooq.Table;
import org.jooq.TableLike;
import org.jooq.impl.Factory;

public class EnterpriseCrisisDSCRDetailProvider extends AbstractExtensionProvider {
	/**
	 * Table handle resolved through SqlLibrary and aliased as CRDITM0F, so that column names like
	 * "CRDITM0F.CODVOCE" used below resolve against it.
	 */
	private final Table<Record> CRDITM;
	/**
	 * Working list that gathers fetched rows before they are filtered and copied back into data.
	 */
	private ArrayList<SimpleRecord> data1 = new ArrayList<>();

	private static final Logger log = Logger.getLogger(EnterpriseCrisisDSCRDetailProvider.class);
	
	private BigDecimal progId;
	/**
	 * Used only by the two SQL queries in fetchPageRecords; the provider query does not filter on
	 * it.
	 */
	private BigDecimal codVoce;

	public EnterpriseCrisisDSCRDetailProvider(Metadata metadata, BigDecimal progId, BigDecimal codVoce) {
		super(metadata);
		SqlLibrary lib = SqlLibrary.getInstance();

		this.progId = progId;
		this.codVoce = codVoce;
		
		CRDITM = Factory.table(lib.getFileLibraryName("CRDITM0F")).as("CRDITM0F");
		tables.put("CRDITM0F", CRDITM);

		calculated = new HashMap<>();
		
		calculated.put("VOCE", Factory.val(""));
		// Yields 0 when RETTPRE is null or equals the empty literal, otherwise 1, so the column
		// becomes a flag instead of the raw text.
		calculated.put("CRDITM0F.RETTPRE",
				Factory.decode()
						.when(F(CRDITM, "RETTPRE", String.class).isNull().or(F(CRDITM, "RETTPRE", String.class).eq("")),
								Factory.val(0))
						.otherwise(Factory.val(1)));
		
		// Sorting by CODVOCE first keeps the rows of each CODVOCE together.
		defaultOrder = new String[] {"CRDITM0F.CODVOCE", "CRDITM0F.PROGRICL", "CRDITM0F.DTTMM"};
		setDistinct(false);
	}

	@Override
	protected SelectOrderByStep getProviderQuery(SelectSelectStep select) {
		return select
				.from(CRDITM)
				.where(F(CRDITM, "PROGANL", BigDecimal.class).eq(progId));
	}
	
	@Override
	protected boolean alreadyExists(SimpleRecord me) {
		// Reports every record as already existing.
		return true;
	}

	
	@Override
	public void persist() {
		
	}
	
	@Override
	public boolean fetchPageRecords() {
		boolean result = super.fetchPageRecords();
		// When the page holds between 2 and pageSize - 1 records and the superclass fetch
		// succeeded, that page is kept as is. Otherwise the page is copied and fetch() is called
		// until isEof() is true.
		if (data.size() > 1 && data.size() < pageSize && result == true) 
			data1.addAll(data);
		else {
			data1.addAll(data);
			while(!isEof())
				fetch();
		}
		
		ArrayList<SimpleRecord> impoTot = new ArrayList<>();
		
		//query di recupero initVal
		String sqlInit = new StringBuilder("SELECT -1 AS CODVOCE, IMPO1, IMPO2, IMPO3, IMPO4, IMPO5, IMPO6, IMPO7, IMPO8, IMPO9, "
				+ "IMP10, IMP11, IMP12 FROM ")
				.append(SqlLibrary.getInstance().getFileLibraryName("CRDIT00F"))
				.append(" WHERE PROGANL = ? AND CODVOCE = ?")
				.toString();
	
		// Parameters are bound in query order: PROGANL first, then CODVOCE.
		int paramIndex = 0;
		Metadata metadata = getMetadata();
		// If the query returns no row, init stays a blank record built from the metadata.
		SimpleRecord init = new SimpleRecord(metadata);
		
		try (PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(sqlInit)){
			paramIndex++;
			ps.setBigDecimal(paramIndex, progId);
			paramIndex++;
			ps.setBigDecimal(paramIndex, codVoce);
			
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					// Each returned row replaces init, so with several rows only the last one is
					// kept.
					init = new SimpleRecord(metadata);
					for (int j = 0; j < metadata.getColumnsCount(); j++) {
						ColumnMetadata cm = metadata.get(j);
						// Query columns are mapped onto the CRDITM0F column names of the metadata.
						// CODVOCE comes back as -1, NOTARETT gets a message text, and any other
						// column gets its ifNull default.
						switch (cm.getFullFieldName().toString()) {
						case "CRDITM0F.CODVOCE":
							init.set(j, rs.getBigDecimal("CODVOCE"));
							break;
						case "CRDITM0F.IMPO1":
							init.set(j, rs.getBigDecimal("IMPO1"));
							break;
						case "CRDITM0F.IMPO2":
							init.set(j, rs.getBigDecimal("IMPO2"));
							break;
						case "CRDITM0F.IMPO3":
							init.set(j, rs.getBigDecimal("IMPO3"));
							break;
						case "CRDITM0F.IMPO4":
							init.set(j, rs.getBigDecimal("IMPO4"));
							break;
						case "CRDITM0F.IMPO5":
							init.set(j, rs.getBigDecimal("IMPO5"));
							break;
						case "CRDITM0F.IMPO6":
							init.set(j, rs.getBigDecimal("IMPO6"));
							break;
						case "CRDITM0F.IMPO7":
							init.set(j, rs.getBigDecimal("IMPO7"));
							break;
						case "CRDITM0F.IMPO8":
							init.set(j, rs.getBigDecimal("IMPO8"));
							break;
						case "CRDITM0F.IMPO9":
							init.set(j, rs.getBigDecimal("IMPO9"));
							break;
						case "CRDITM0F.IMP10":
							init.set(j, rs.getBigDecimal("IMP10"));
							break;
						case "CRDITM0F.IMP11":
							init.set(j, rs.getBigDecimal("IMP11"));
							break;
						case "CRDITM0F.IMP12":
							init.set(j, rs.getBigDecimal("IMP12"));
							break;
						case "CRDITM0F.NOTARETT":
							init.set(j, Messages.importoorigine);
							break;
						default:
							init.set(j, cm.getIfNull());
						}
					}
				}
			}
		} catch (SQLException e) {
			log.error("Errore in fase di calcolo delle righe di totale delle modifiche", e);
			// Both lists are cleared so no partial page is shown.
			data.clear();
			data1.clear();
			return false;
		}
		//end - query di recupero initVal
		
		String rowsSelect = new StringBuilder("SELECT 99999 AS NCODVOCE, CODVOCE, SUM(IMPO1) AS IMPO1, SUM(IMPO2) AS IMPO2, "
						+ "SUM(IMPO3) AS IMPO3, SUM(IMPO4) AS IMPO4, SUM(IMPO5) AS IMPO5, SUM(IMPO6) AS IMPO6, SUM(IMPO7) AS IMPO7, "
						+ "SUM(IMPO8) AS IMPO8, SUM(IMPO9) AS IMPO9, SUM(IMP10) AS IMP10, SUM(IMP11) AS IMP11, "
						+ "SUM(IMP12) AS IMP12 FROM ")
				.append(SqlLibrary.getInstance().getFileLibraryName("CRDITM0F"))
				.append(" WHERE PROGANL = ? AND CODVOCE = ? GROUP BY CODVOCE ORDER BY CODVOCE")
				.toString();

		paramIndex = 0;
		// Stays a blank record, and nothing is added to the page, when the grouped query returns
		// no row.
		SimpleRecord tot = new SimpleRecord(metadata);
		try (PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(rowsSelect)) {
			paramIndex++;
			ps.setBigDecimal(paramIndex, progId);
			paramIndex++;
			ps.setBigDecimal(paramIndex, codVoce);
			
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					tot = new SimpleRecord(metadata);
					BigDecimal codiceVoce = rs.getBigDecimal("CODVOCE");

					for (int j = 0; j < metadata.getColumnsCount(); j++) {
						ColumnMetadata cm = metadata.get(j);
						switch (cm.getFullFieldName().toString()) {
						case "CRDITM0F.CODVOCE":
							// CODVOCE of the total row is the constant 99999 from NCODVOCE, while
							// codiceVoce keeps the real code used for matching.
							tot.set(j, rs.getBigDecimal("NCODVOCE"));
							break;
						case "CRDITM0F.IMPO1":
							tot.set(j, rs.getBigDecimal("IMPO1"));
							// Turns the opening value into the remainder after the summed values.
							// Example: IMPO1 of 1000 in CRDIT00F and rows summing to 300 give an
							// opening row of 700 and a total row of 300.
							init.set(j, init.getBigDecimal(j).subtract(tot.getBigDecimal(j)));
							break;
						case "CRDITM0F.IMPO2":
							tot.set(j, rs.getBigDecimal("IMPO2"));
							init.set(j, init.getBigDecimal(j).subtract(tot.getBigDecimal(j)));
							break;
						case "CRDITM0F.IMPO3":
							tot.set(j, rs.getBigDecimal("IMPO3"));
							init.set(j, init.getBigDecimal(j).subtract(tot.getBigDecimal(j)));
							break;
						case "CRDITM0F.IMPO4":
							tot.set(j, rs.getBigDecimal("IMPO4"));
							init.set(j, init.getBigDecimal(j).subtract(tot.getBigDecimal(j)));
							break;
						case "CRDITM0F.IMPO5":
							tot.set(j, rs.getBigDecimal("IMPO5"));
							init.set(j, init.getBigDecimal(j).subtract(tot.getBigDecimal(j)));
							break;
						case "CRDITM0F.IMPO6":
							tot.set(j, rs.getBigDecimal("IMPO6"));
							init.set(j, init.getBigDecimal(j).subtract(tot.getBigDecimal(j)));
							break;
						case "CRDITM0F.IMPO7":
							tot.set(j, rs.getBigDecimal("IMPO7"));
							init.set(j, init.getBigDecimal(j).subtract(tot.getBigDecimal(j)));
							break;
						case "CRDITM0F.IMPO8":
							tot.set(j, rs.getBigDecimal("IMPO8"));
							init.set(j, init.getBigDecimal(j).subtract(tot.getBigDecimal(j)));
							break;
						case "CRDITM0F.IMPO9":
							tot.set(j, rs.getBigDecimal("IMPO9"));
							init.set(j, init.getBigDecimal(j).subtract(tot.getBigDecimal(j)));
							break;
						case "CRDITM0F.IMP10":
							tot.set(j, rs.getBigDecimal("IMP10"));
							init.set(j, init.getBigDecimal(j).subtract(tot.getBigDecimal(j)));
							break;
						case "CRDITM0F.IMP11":
							tot.set(j, rs.getBigDecimal("IMP11"));
							init.set(j, init.getBigDecimal(j).subtract(tot.getBigDecimal(j)));
							break;
						case "CRDITM0F.IMP12":
							tot.set(j, rs.getBigDecimal("IMP12"));
							init.set(j, init.getBigDecimal(j).subtract(tot.getBigDecimal(j)));
							break;
						case "CRDITM0F.NOTARETT":
							tot.set(j, Messages.totalerettifiche);
							break;
						default:
							tot.set(j, cm.getIfNull());
						}
					}
					
					
					// Collects the fetched rows whose CODVOCE equals the grouped code; compareTo
					// is used so that 5 and 5.00 count as equal.
					for (SimpleRecord record : data1){
						if(record.getBigDecimal("CRDITM0F.CODVOCE").compareTo(codiceVoce) == 0)
							impoTot.add(record);
					}
					// The framing rows are added only when at least one row matched and the last
					// matched row has the requested codVoce. The result is init first, then the
					// detail rows, then tot.
					if(!(impoTot.size() == 0 ) && impoTot.get(impoTot.size()-1).getBigDecimal("CRDITM0F.CODVOCE")
							.compareTo(codVoce) == 0){
						impoTot.add(tot);
						impoTot.add(0, init);
					}
					
				}
			}
		} catch (SQLException e) {
			// The error is logged, the page is left empty and the call reports failure.
			log.error("Errore in fase di calcolo delle righe di totale delle modifiche", e);
			data.clear();
			data1.clear();
			return false;
		}
		
		// The page is replaced by impoTot. If the grouped query returned no row, impoTot is empty
		// and the page ends up empty.
		data1.clear();		
		data1.addAll(impoTot);
		impoTot.clear();
		data.clear();
		data.addAll(data1);		
		// Removes from data1 every record now held in data, leaving the working list without the
		// page rows.
		data1.removeAll(data);
		// Reports success once both queries have completed.
		return true;
	}
}
