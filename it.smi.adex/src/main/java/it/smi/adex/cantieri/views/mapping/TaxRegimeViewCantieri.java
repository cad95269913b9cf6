/*
 * Extends the tax regime view with behaviour that depends on the current firm type. For SAP firms,
 * loadData first inserts a tax regime row for the current company, copied from company '01', and
 * only then runs the inherited load. buildReadQuery supplies the query that load is assumed to
 * use. For SAP firms it reads one company's record. For other firms it reads every company that
 * has a matching tax regime row.
 */
package it.smi.adex.cantieri.views.mapping;

import it.smi.adex.cantieri.utils.YardEnvironment;
import it.smi.adex.entity.Firm;
import it.smi.adex.views.mapping.TaxRegimeView;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.eclipse.ui.ISaveablePart2;
import org.jooq.Condition;
import org.jooq.Record;
import org.jooq.Select;
import org.jooq.Table;
import org.jooq.impl.Factory;

public class TaxRegimeViewCantieri extends TaxRegimeView implements ISaveablePart2 {

	/**
	 * Company-code column of the company-data table, used as the left side of both join
	 * conditions.
	 */
	protected final String CDDTFI = "CDDTFI";

	@Override
	protected boolean loadData() {
		// The insert copies only REGFISAR and runs only for SAP firms, so other firm types never
		// seed rows.
		if (YardEnvironment.getTipoAzienda().equals(Firm.FirmType.SAP)) {
			PreparedStatement st = null;
			// Copies the tax regime of company '01' to the current company when it has none yet
			String sql = new StringBuilder("INSERT INTO ").append(SqlLibrary.getInstance().getFileLibraryName("FTPAR55F"))
					.append(" (").append("CDDTAR").append(",  ").append("REGFISAR").append(") ")
					.append("SELECT '").append(YardEnvironment.getAzienda()).append("',").append("REGFISAR").append(" ")
					.append(" FROM ").append(SqlLibrary.getInstance().getFileLibraryName("FTPAR55F")).append(" ").append("WHERE ").append("CDDTAR").append("='01' ")
					.append("AND NOT EXISTS( ")
					.append("SELECT ").append("CDDTAR").append(" FROM ").append(SqlLibrary.getInstance().getFileLibraryName("FTPAR55F")).append(" ")
					.append("WHERE ").append("CDDTAR").append(" = '").append(YardEnvironment.getAzienda()).append("')").toString();

			// An SQLException is printed and swallowed, so super.loadData still runs even if the
			// seeding insert failed.
			try {
				st = StatementFactory.newPreparedStatement(sql);
				st.execute();
			} catch (SQLException e) {
				e.printStackTrace();
			} finally {
				StatementFactory.close(st);
			}
		}
		// Runs after the insert, so for a new SAP company the read can already see the copied row.
		return super.loadData();
	}

	@Override
	protected Select<Record> buildReadQuery() {
		Select<Record> query = null;
		// The left outer join from BAFIS00F keeps the company row even when FTPAR55F has no match,
		// leaving the tax columns null. The where clause narrows the result to the current
		// company.
		if (YardEnvironment.getTipoAzienda().equals(Firm.FirmType.SAP)) {
			Table<Record> taxRegime = Factory.table(SqlLibrary.getInstance().getFileLibraryName("FTPAR55F"));
			Table<Record> companyData = Factory.table(SqlLibrary.getInstance().getFileLibraryName("BAFIS00F"));
			Condition joinCondition = Factory.condition(new StringBuilder(CDDTFI).append(" = ").append("CDDTAR").toString());
			Condition whereCondition = Factory.condition(new StringBuilder("CDDTAR").append(" = '").append(YardEnvironment.getAzienda())
					.append("'").toString());
			query = f.select(Factory.field("CDDTAR"),
					Factory.field("REGFISAR"),
					Factory.field("SOGNRESAR"),
					Factory.field("UFFREAAR"),
					Factory.field("NUMREAAR"),
					Factory.field("CAPSOCAR"),
					Factory.field("SOCUNIAR"),
					Factory.field("STALIQAR"),
					Factory.field("INDRIZAR"),
					Factory.field("CAPAR"),
					Factory.field("COMUNEAR"),
					Factory.field("PROVINAR"),
					Factory.field("NAZIONAR")).from(companyData).leftOuterJoin(taxRegime).on(joinCondition).where(whereCondition);
		} else {
			// This branch uses ABFIS00F with an inner join and no filter. A company without an
			// FTPAR55F row is dropped, and every matching company is returned.
			Table<Record> taxRegime = Factory.table(SqlLibrary.getInstance().getFileLibraryName("FTPAR55F"));
			Table<Record> companyData = Factory.table(SqlLibrary.getInstance().getFileLibraryName("ABFIS00F"));
			Condition joinCondition = Factory.condition(new StringBuilder(CDDTFI).append(" = ").append("CDDTAR").toString());
			query = f.select(Factory.field("CDDTAR"),
					Factory.field("REGFISAR"),
					Factory.field("SOGNRESAR"),
					Factory.field("UFFREAAR"),
					Factory.field("NUMREAAR"),
					Factory.field("CAPSOCAR"),
					Factory.field("SOCUNIAR"),
					Factory.field("STALIQAR"),
					Factory.field("INDRIZAR"),
					Factory.field("CAPAR"),
					Factory.field("COMUNEAR"),
					Factory.field("PROVINAR"),
					Factory.field("NAZIONAR"))
					.from(companyData)
					.join(taxRegime)
					.on(joinCondition);
		}
		return query;
	}

}
