/*
 * Copies selected D rows of a single certification to a new progressive id, together with their H
 * rows, stamping user, date and a manual flag. For each record it reads the key, computes the next
 * id as the maximum existing PRCEDD plus one, inserts the D copy, then the H copy carrying the new
 * cause. It then blanks the cause on copied H rows after the first and updates the D/H flags and
 * the A record status. A failure inside writeD or writeH is printed and rethrown as SQLException,
 * which stops the remaining records.
 */
package it.smi.adex.utils.singleCertification;

import it.smi.adex.data.SimpleRecord;
import it.smi.adex.utils.UIUtils;
import it.smi.palmax.connection.ConnectionFactory;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

/**
 * Holds the rows chosen for copying and the cause to give them; copy() does all the work.
 */
public class SingleCertPercCopy {

    /**
     * Each element is cast to SimpleRecord and must carry the keys ANFODD, TPINDD, NUFODD, CFPCDD
     * and PRCEDD.
     */
    private Object[] elements;
    /**
     * Written to C770HH of the new H rows and passed to updateManuFlagRecDAndH.
     */
    private String newCaus;

    public SingleCertPercCopy(Object[] elements, String newCaus) {
        this.elements = elements;
        this.newCaus = newCaus;
    }

    public void copy() throws SQLException {
        SimpleRecord simpleRecord;
        BigDecimal annodd;
        String tipodd;
        BigDecimal nufodd;
        String cfpcdd;
        BigDecimal prcedd;

        // An empty array does nothing.
        if (elements.length != 0) {
            for (Object object : elements) {
                simpleRecord = (SimpleRecord) object;
                annodd = null;
                tipodd = null;
                nufodd = null;
                cfpcdd = null;
                prcedd = null;

                // String.valueOf turns a missing value into "null", which the BigDecimal
                // constructor rejects with an unchecked NumberFormatException that escapes copy().
                annodd = new BigDecimal(String.valueOf(simpleRecord.get("ANFODD")));
                tipodd = String.valueOf(simpleRecord.get("TPINDD"));
                nufodd = new BigDecimal(String.valueOf(simpleRecord.get("NUFODD")));
                cfpcdd = String.valueOf(simpleRecord.get("CFPCDD"));
                prcedd = new BigDecimal(String.valueOf(simpleRecord.get("PRCEDD")));

                // writeD must run first because writeH and the update below use the id it returns.
                // On an internal failure it throws, which ends the loop.
                int newId = writeD(annodd, tipodd, nufodd, cfpcdd, prcedd);

                writeH(annodd, tipodd, nufodd, cfpcdd, prcedd, newId);

                // Clears C770HH on the new H rows whose PRMOHH is above 1, so only rows with
                // PRMOHH up to 1 keep newCaus. Binding newId to PRCEHH limits the change to the
                // rows just inserted.
                try (PreparedStatement ps2 = StatementFactory.newPreparedStatement(String.format("UPDATE %1$s SET C770HH = '' WHERE ANFOHH = ? AND TPINHH = ? AND NUFOHH = ? AND CFPCHH = ? AND PRCEHH = ? AND PRMOHH > 1",
                        SqlLibrary.getInstance().getFileLibraryName("CGU15H0F")))) {
                    int paramIndex = 0;
                    ps2.setBigDecimal(++paramIndex, annodd);
                    ps2.setString(++paramIndex, tipodd);
                    ps2.setBigDecimal(++paramIndex, nufodd);
                    ps2.setString(++paramIndex, cfpcdd);
                    ps2.setInt(++paramIndex, newId);
                    ps2.executeUpdate();
                }

                // The results of these two calls are ignored, so a false return from either does
                // not stop the loop.
                SingleCertificationUtils.updateManuFlagRecDAndH("", "", annodd, tipodd, nufodd, cfpcdd, newCaus);
                SingleCertificationUtils.AggiornaStatoRecordA(annodd, tipodd, nufodd);

            }
        }

    }

    /**
     * Inserts a copy of the D row keyed by prcedd. PRCEDD is set to the new id, along with the
     * current user, the date from fromDateToBigDecimal(null) and MANUDD "S". Errors are printed
     * and rethrown.
     */
    private int writeD(BigDecimal annodd, String tipodd,
            BigDecimal nufodd, String cfpcdd, BigDecimal prcedd)
            throws SQLException {
        int newId = 0;

        try {
            newId = getNewPercId(annodd, tipodd, nufodd);
            HashMap<String, Object> mappaValori = new HashMap<>();
            mappaValori.put("PRCEDD", newId);
            mappaValori.put("UTENDD", ConnectionFactory.getInstance().getCurrentISeriesConnection().getCurrentUser());
            mappaValori.put("DATADD", UIUtils.fromDateToBigDecimal(null));
            mappaValori.put("MANUDD", "S");

            HashMap<String, Object> mappaChiavi = new HashMap<>();
            mappaChiavi.put("ANFODD", annodd);
            mappaChiavi.put("NUFODD", nufodd);
            mappaChiavi.put("TPINDD", tipodd);
            mappaChiavi.put("CFPCDD", cfpcdd);
            mappaChiavi.put("PRCEDD", prcedd);
            SingleCertificationCopy.insertFrom("CGU15D0F", SingleCertificationCopy.listaCampiD, mappaValori, mappaChiavi);
        } catch (Throwable e) {
            e.printStackTrace();
            throw e instanceof SQLException ? (SQLException) e : new SQLException(e);
        }
        return newId;
    }

    /**
     * Passes the source H key (old prcedd) to insertFrom, overriding the progressive with newId
     * and setting user, date, MANUHH "S" and newCaus.
     */
    private void writeH(BigDecimal annodd, String tipodd,
            BigDecimal nufodd, String cfpcdd, BigDecimal prcedd, int newId) throws SQLException {
        try {

            HashMap<String, Object> mappaValori = new HashMap<>();
            mappaValori.put("PRCEHH", newId);
            mappaValori.put("UTENHH", ConnectionFactory.getInstance().getCurrentISeriesConnection().getCurrentUser());
            mappaValori.put("DATAHH", UIUtils.fromDateToBigDecimal(null));
            mappaValori.put("MANUHH", "S");
            mappaValori.put("C770HH", newCaus);

            HashMap<String, Object> mappaChiavi = new HashMap<>();
            mappaChiavi.put("ANFOHH", annodd);
            mappaChiavi.put("NUFOHH", nufodd);
            mappaChiavi.put("TPINHH", tipodd);
            mappaChiavi.put("CFPCHH", cfpcdd);
            mappaChiavi.put("PRCEHH", prcedd);

            SingleCertificationCopy.insertFrom("CGU15H0F", SingleCertificationCopy.listaCampiH, mappaValori, mappaChiavi);
        } catch (Throwable e) {
            e.printStackTrace();
            throw e instanceof SQLException ? (SQLException) e : new SQLException(e);
        }

    }

    /**
     * Next id is MAX(PRCEDD) over year, type and number, not per tax code, plus one. Example:
     * existing PRCEDD values 1, 2 and 5 give 6.
     */
    private int getNewPercId(BigDecimal annodd, String tipodd,
            BigDecimal nufodd) throws SQLException {
        int newId = 0;
        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            StringBuilder sb = new StringBuilder();
            sb.append("Select max(PRCEDD) from ");
            sb.append(SqlLibrary.getInstance().getFileLibraryName("CGU15D0F"));
            sb.append(" where ANFODD = ? and TPINDD = ? and NUFODD = ? ");
            ps = StatementFactory.newPreparedStatement(sb.toString());
            ps.setBigDecimal(1, annodd);
            ps.setString(2, tipodd);
            ps.setBigDecimal(3, nufodd);
            rs = ps.executeQuery();
            if (rs.next()) {
                // With no matching rows MAX yields SQL NULL, getInt returns 0 for it, and the id
                // becomes 1.
                newId = rs.getInt(1) + 1;
            }
        } finally {
            // Closes both result set and statement even when the query throws.
            StatementFactory.close(rs, ps);
        }
        return newId;
    }

}
