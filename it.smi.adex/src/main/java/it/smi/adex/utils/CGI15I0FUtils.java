/*
 * Makes sure the CGI15I0F table holds a row. When a count finds it empty, checkCGI15I0F copies
 * CFITF1 and DTPRF1 from a row of ABFIS15V into INTEII and DTIMII, falling back to "" and 0 when
 * ABFIS15V is empty. Errors are printed and swallowed.
 */
package it.smi.adex.utils;

import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class CGI15I0FUtils {

  /**
   * existsCGI15I0F also returns false when its query fails, so a failed count still leads to an
   * insert attempt.
   */
  public static void checkCGI15I0F() {
    PreparedStatement st = null;
    ResultSet rs = null;
    String sql = null;
    String cfitf1 = null;
    BigDecimal dtprf1 = null;

    if (!existsCGI15I0F()) {

      try {
        // i valori da inserire in CGI15I0F vengono ricavati
        // dai valori di CFITF1 e di DTPRF1 presenti
        // in ABFIS15V
        sql =
            new StringBuilder(
                "SELECT CFITF1, DTPRF1 FROM ").append(
                    SqlLibrary.getInstance().getFileLibraryName("ABFIS15V")).toString();
        st = StatementFactory.newPreparedStatement(sql);
        rs = st.executeQuery();

        // The SELECT has no ORDER BY. With several rows in ABFIS15V, the one used is whichever the
        // database returns first.
        if (rs.next()) {
          cfitf1 = rs.getString("CFITF1");
          dtprf1 = rs.getBigDecimal("DTPRF1");

        } else {
          cfitf1 = "";
          dtprf1 = new BigDecimal(0);
        }

        // Closes the read before rs and st are reassigned for the insert; otherwise the first
        // statement would stay open.
        StatementFactory.close(rs, st);

        // e ora valorizzo la tabella
        sql =
            new StringBuilder("INSERT INTO ").append(
                SqlLibrary.getInstance().getFileLibraryName("CGI15I0F")).append(
                    "(INTEII, DTIMII) VALUES(?, ?) ").toString();
        st = StatementFactory.newPreparedStatement(sql);

        st.setString(1, cfitf1.trim());
        st.setBigDecimal(2, dtprf1);

        st.execute();

      } catch (Exception e) {
        e.printStackTrace();

      } finally {
        StatementFactory.close(rs, st);
      }

    }
  }

  public static boolean existsCGI15I0F() {
    PreparedStatement ps = null;
    ResultSet rs = null;
    String sql = null;
    boolean exist = false;

    try {
      sql = String.format("select count(*) from %1$s", SqlLibrary.getInstance().getFileLibraryName(
          "CGI15I0F"));

      ps = StatementFactory.newReadOnlyPreparedStatement(sql);
      rs = ps.executeQuery();
      // count(*) yields exactly one row, so the loop body runs once.
      while (rs.next()) {
        exist = ((rs.getInt(1) != 0) ? true : false);
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      StatementFactory.close(rs, ps);
    }

    return exist;
  }

}
