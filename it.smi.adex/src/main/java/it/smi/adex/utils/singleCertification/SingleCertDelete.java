/*
 * Deletes single-certification data keyed by year, type and progressive number across the tables
 * the code resolves by name (A, B, D, H, Z). With allData true, all five tables are cleared in the
 * order A, B, D, H, Z, each step only if the previous one succeeded. With allData false, only D
 * and H rows matching the extra tax code and second progressive are removed, and the A record's
 * status is then refreshed. Each helper turns an SQLException into false and always closes its
 * statement.
 */
package it.smi.adex.utils.singleCertification;

import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class SingleCertDelete {

    /**
     * Returns true only when every step that ran succeeded. Trace for allData false: isOk starts
     * true, A and B are skipped, D and H run with five parameters, Z is skipped, then the status
     * update decides the final value.
     */
    public static boolean deleteData(boolean allData, BigDecimal year, String type, BigDecimal prog, String codFisc, BigDecimal prog2) {

        boolean isOk = false;
        try {
            // In the partial case isOk starts true so that the D step, which is guarded by isOk,
            // still runs.
            if (!allData) {
                isOk = true;
            }
            if (allData) {
                // B is deleted only when the A delete raised no SQLException.
                isOk = deleteRecordA(year, type, prog);
                if (isOk) {
                    isOk = deleteRecordB(year, type, prog);
                }
            }
            if (isOk) {
                // D and H run in both modes; allData decides inside each helper whether the
                // tax-code filter is added.
                isOk = deleteRecordD(allData, year, type, prog, codFisc, prog2);
            }
            if (isOk) {
                isOk = deleteRecordH(allData, year, type, prog, codFisc, prog2);
            }
            if (allData) {
                if (isOk) {
                    // Z is deleted last and only in the full case.
                    isOk = deleteRecordZ(year, type, prog);
                }
            }
            // In the partial case the returned value is the result of this status update, combined
            // with the value left by the D and H deletes.
            if (!allData) {
                // The status call sits on the left of &&, so it runs even when the D or H delete
                // failed.
                isOk = SingleCertificationUtils.AggiornaStatoRecordA(year, type, prog) && isOk;
            }

        } catch (Throwable e) {
            // Any Throwable, including unchecked errors from the library calls, ends as false.
            // Deletes that already ran are not undone by this method.
            isOk = false;
        }
        return isOk;
    }

    /**
     * Returns false only on SQLException. A delete that matches no rows still returns true,
     * because the result of execute is ignored.
     */
    private static boolean deleteRecordA(BigDecimal year, String type, BigDecimal prog) {
        PreparedStatement ps = null;
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("delete from ");
            sb.append(SqlLibrary.getInstance().getFileLibraryName("cgu15a0f"));
            sb.append(" where anfoaa = ? and tpinaa = ? and NUFOaa = ?");
            ps = StatementFactory.newPreparedStatement(sb.toString());
            ps.setBigDecimal(1, year);
            ps.setString(2, type);
            ps.setBigDecimal(3, prog);
            ps.execute();
        } catch (SQLException ex) {
            return false;
        } finally {
            // Runs on both the success and failure paths; ps is still null if newPreparedStatement
            // threw.
            StatementFactory.close(ps);
        }
        return true;

    }

    private static boolean deleteRecordB(BigDecimal year, String type, BigDecimal prog) {
        PreparedStatement ps = null;
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("delete from ");
            sb.append(SqlLibrary.getInstance().getFileLibraryName("cgu15b0f"));
            sb.append(" where anfobb = ? and tpinbb = ? and NUFObb = ?");
            ps = StatementFactory.newPreparedStatement(sb.toString());
            ps.setBigDecimal(1, year);
            ps.setString(2, type);
            ps.setBigDecimal(3, prog);
            ps.execute();
        } catch (SQLException ex) {
            return false;
        } finally {
            StatementFactory.close(ps);
        }
        return true;
    }

    /**
     * With allData true, this removes every D row for the year, type and number. With allData
     * false, it removes only those that also match codFisc and prog2.
     */
    private static boolean deleteRecordD(boolean allData, BigDecimal year, String type, BigDecimal prog, String codFisc, BigDecimal prog2) {
        PreparedStatement ps = null;
        StringBuilder sb = null;
        String sql = "";
        try {
            sb = new StringBuilder();
            sql = sb.append("delete from ").append(SqlLibrary.getInstance().getFileLibraryName("cgu15d0f")).append(" where anfodd = ? and tpindd = ? and NUFOdd = ?").toString();
            if (!allData) {
                // The two extra placeholders become parameters 4 and 5. This block and the binding
                // block below must stay in step, or the statement has unbound or surplus
                // parameters.
                sql = sql + " AND CFPCDD = ? and PRCEDD = ? ";
            }

            ps = StatementFactory.newPreparedStatement(sql);
            ps.setBigDecimal(1, year);
            ps.setString(2, type);
            ps.setBigDecimal(3, prog);
            if (!allData) {
                ps.setString(4, codFisc);
                ps.setBigDecimal(5, prog2);
            }
            ps.execute();
        } catch (SQLException ex) {
            return false;
        } finally {
            StatementFactory.close(ps);
        }
        return true;
    }

    /**
     * Same shape as the D delete, applied to the H table and its column names.
     */
    private static boolean deleteRecordH(boolean allData, BigDecimal year, String type, BigDecimal prog, String codFisc, BigDecimal prog2) {
        PreparedStatement ps = null;
        StringBuilder sb = null;
        String sql = "";
        try {
            sb = new StringBuilder();
            sql = sb.append("delete from ").append(SqlLibrary.getInstance().getFileLibraryName("cgu15h0f")).append(" where anfohh = ? and tpinhh = ? and NUFOhh = ?").toString();
            if (!allData) {
                sql = sql + " AND CFPChh = ? and PRCEhh = ? ";
            }
            ps = StatementFactory.newPreparedStatement(sql);
            ps.setBigDecimal(1, year);
            ps.setString(2, type);
            ps.setBigDecimal(3, prog);
            if (!allData) {
                ps.setString(4, codFisc);
                ps.setBigDecimal(5, prog2);
            }
            ps.execute();
        } catch (SQLException ex) {
            return false;
        } finally {
            StatementFactory.close(ps);
        }
        return true;
    }

    /**
     * Same three-key delete as A and B, on the Z table.
     */
    private static boolean deleteRecordZ(BigDecimal year, String type, BigDecimal prog) {
        PreparedStatement ps = null;
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("delete from ");
            sb.append(SqlLibrary.getInstance().getFileLibraryName("cgu15z0f"));
            sb.append(" where anfozz = ? and tpinzz = ? and NUFOzz = ?");
            ps = StatementFactory.newPreparedStatement(sb.toString());
            ps.setBigDecimal(1, year);
            ps.setString(2, type);
            ps.setBigDecimal(3, prog);
            ps.execute();
        } catch (SQLException ex) {
            return false;
        } finally {
            StatementFactory.close(ps);
        }
        return true;
    }

}
