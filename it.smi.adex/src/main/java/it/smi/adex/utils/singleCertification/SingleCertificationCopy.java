/*
 * Duplicates an existing certification under a new number and target type across several related
 * tables. The certification is identified by the year, number and type of the first selected
 * record. copy() first computes the new number from the highest one already recorded for that year
 * and target type. It then copies H rows (only for targets S and R), D rows with a wrapper call
 * per record, and the Z row, each through insertFrom, which builds an INSERT ... SELECT on the
 * same table. The new number lives in the nufo field, so getCertification must run before any
 * write method, and a failed step triggers deletion of the data written under the new number.
 */
package it.smi.adex.utils.singleCertification;

import it.smi.adex.data.SimpleRecord;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.adex.wrapper.CGCEU15Wrapper;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

public class SingleCertificationCopy {
    /**
     * Target certification type written into the copies; it is also the type searched when
     * computing the new number.
     */
    private String type;
    /**
     * New certification number, set by getCertification and read by every write method; it stays
     * null until getCertification has run.
     */
    private BigDecimal nufo;
    /**
     * Selected source rows as SimpleRecord objects. Year, number and source type are read from the
     * first one only, while each record supplies its own CFPCDD and PRCEDD keys.
     */
    private Object[] elements;
    private IProgressMonitor monitor;

    /**
     * Comma-separated D table column list passed to insertFrom. Columns also present in the values
     * map are dropped here and replaced by those values; names are trimmed before matching, so
     * uneven spacing around commas does not matter.
     */
    public static String listaCampiD = "TIREDD, CDFIDD,PRMODD, CFPCDD, PRCEDD, PRT1DD, PRT2DD, SPUTDD, ANSODD, FI01DD,FCCODD, CDFI2DD, COGSDD, NOMEDD, COMRDD, PRORDD, CAPRDD, INDRDD,TELRDD, EMAIDD, ATTIDD, DIVIDD, CFPC2DD, COGPDD, NOMPDD, SESPDD, DTNPDD, COMPDD, PROPDD, CTPRDD, EECCDD, ESPCDD, COR1DD, PRO1DD,CDC1DD, COR2DD, PRO2DD, CDC2DD, CDFRDD, CDFEDD, LOCEDD, INDEDD, CDSEDD, DTESDD, FIRMDD, FI02DD, STATDD, ANFODD, NUFODD, TPINDD, UTENDD, DATADD, MANUDD, NRSHDD, CDCFDD ,MOSODD, PROTDD, NZREDD, CFSSDD, LUATDD, FRONDD";
    public static String listaCampiH = "TIREHH, CDFIHH, PRMOHH, CFPCHH, PRCEHH, FI01HH, SPUTHH, FI02HH, FI03HH, FI04HH, FI05HH, C770HH, ANNOHH, ANTIHH, TOACHH, SONCHH, CODNHH, SONSHH, IMPOHH, IMRUHH, IMRIHH, IMRSHH, ADROHH, ADRIHH, ADRSHH, ADCOHH, ADCIHH, ADCSHH, IMPPHH, IMRPHH, CPDAHH, CPLAHH, SPRIHH, RIRIHH, FI06HH, STATHH, ANFOHH, NUFOHH, TPINHH, UTENHH, DATAHH, MANUHH, DTESHH, CFEPHH, DNEPHH, CDEPHH, CAEPHH, CTEPHH, ACEPHH, IAEPHH, DVEPHH, VREPHH, SDFAHH, SCFAHH, CFASHH, IMASHH, RAASHH, RIASHH, RSASHH, ARASHH, IRASHH, SRASHH, ACASHH, ICASHH, SCASHH, LAOSHH, PGOSHH, ESOSHH, CFPGHH, SEPGHH, ROPGHH, RNPGHH, CDPGHH, SOPGHH, RIPGHH, NNPGHH, S1ESHH, R1ESHH, S2ESHH, R2ESHH, S3ESHH, R3ESHH, S4ESHH, R4ESHH, SNPGHH, SNPEHH, MOSOHH, PROTHH, SMRSHH, TPRPHH, IFUTHH";

    public SingleCertificationCopy(final String type, final Object[] elements, final IProgressMonitor monitor) {
        this.type = type;
        this.elements = elements;
        this.monitor = monitor;
    }

    /**
     * Returns true when a step failed, and false otherwise, including when there are no elements
     * or the copy is skipped.
     */
    public boolean copy() {
        BigDecimal annodd = null;
        String tipodd = null;
        BigDecimal nufodd = null;
        boolean isProcedureError = false;

        if (this.elements.length != 0) {
            final SimpleRecord simpleRecord = (SimpleRecord)this.elements[0];

            annodd = new BigDecimal(String.valueOf(simpleRecord.get("ANFODD")));
            tipodd = String.valueOf(simpleRecord.get("TPINDD"));
            nufodd = new BigDecimal(String.valueOf(simpleRecord.get("NUFODD")));
            if (!this.type.equals("R") || tipodd.equals("I")) {
                try {
                    // Must come first because it sets nufo, which every later write uses as the
                    // new number.
                    this.getCertification(annodd, tipodd, nufodd);
                    if (this.type.equals("S") || this.type.equals("R")) {
                        this.writeH(annodd, tipodd, nufodd);
                        this.monitor.worked(1);
                    }
                    this.writeDAB(annodd, tipodd, nufodd);
                    this.monitor.worked(1);
                    this.writeZ(annodd, tipodd, nufodd);
                    this.monitor.worked(1);
                }
                catch (SQLException e) {
                    // Any failing step ends here, including a false result from the wrapper in
                    // writeDAB. Rows already inserted are removed through deleteData using the
                    // target type and the new number.
                    e.printStackTrace();
                    isProcedureError = true;
                    SingleCertDelete.deleteData(true, annodd, this.type, this.nufo, "", BigDecimal.ZERO);
                }
            }
        }
        return isProcedureError;
    }

    /**
     * Computes the next number as the highest NUFOAA in CGU15A0F for the year and the target type
     * held in this.type, plus one. For example, a highest value of 7 gives 8. With no matching
     * rows MAX yields null, which becomes 0 and so gives 1.
     */
    private void getCertification(final BigDecimal annodd, final String tipodd, final BigDecimal nufodd) throws SQLException {
        final String sql = String.format("SELECT MAX(%1$s) FROM %2$s WHERE %3$s = ? AND %4$s = ?",
                "NUFOAA", SqlLibrary.getInstance().getFileLibraryName("CGU15A0F"), "ANFOAA", "TPINAA");
        try (final PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(sql)) {
            ps.setBigDecimal(1, annodd);
            ps.setString(2, this.type);
            try (final ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    this.nufo = rs.getBigDecimal(1);
                }
            }
            if (this.nufo == null) {
                this.nufo = new BigDecimal(0);
            }
            this.nufo = this.nufo.add(new BigDecimal(1));
        }
        catch (SQLException e) {
            throw new SQLException("Errore in recupero certificazione: " + e.getMessage());
        }
    }

    /**
     * For each source record, copies its D rows, then calls the wrapper with "L", the target type,
     * the new number, the record keys and three values from SettingsUtils. A false result is
     * turned into an SQLException so that copy deletes the partial data.
     */
    private void writeDAB(final BigDecimal annodd, final String tipodd, final BigDecimal nufodd) throws SQLException {
        final Object[] elements;
        final int length = (elements = this.elements).length;
        int i = 0;
        while (i < length) {
            final Object element = elements[i];
            final SimpleRecord simpleRecord = (SimpleRecord)element;
            final String cfpcdd = String.valueOf(simpleRecord.get("CFPCDD"));
            final BigDecimal prcedd = new BigDecimal(String.valueOf(simpleRecord.get("PRCEDD")));

            // Values that replace source columns in the copy. ANSODD is left blank for target R
            // and set to the target type otherwise.
            final HashMap<String, Object> mappaValori = new HashMap<>();
            if (this.type.equals("R")) {
                mappaValori.put("ANSODD", "");
            }
            else {
                mappaValori.put("ANSODD", this.type);
            }
            mappaValori.put("STATDD", " ");
            mappaValori.put("NUFODD", this.nufo);
            mappaValori.put("TPINDD", this.type);

            // Keys that select the source rows: the original year, number and type, plus this
            // record's CFPCDD and PRCEDD.
            final HashMap<String, Object> mappaChiavi = new HashMap<>();
            mappaChiavi.put("ANFODD", annodd);
            mappaChiavi.put("NUFODD", nufodd);
            mappaChiavi.put("TPINDD", tipodd);
            mappaChiavi.put("CFPCDD", cfpcdd);
            mappaChiavi.put("PRCEDD", prcedd);

            insertFrom("CGU15D0F", SingleCertificationCopy.listaCampiD, mappaValori, mappaChiavi);
            final CGCEU15Wrapper cgi15 = new CGCEU15Wrapper();

            final boolean isOk = cgi15.invoke("L", this.type, annodd, "", this.nufo, cfpcdd, prcedd,
                    SettingsUtils.getInstance().getNoticeCodeToExemptionCode(),
                    new BigDecimal(SettingsUtils.getInstance().getNoticeRowToExemptionCode()),
                    new BigDecimal(SettingsUtils.getInstance().getNoticeRowParticularCases()));
            if (!isOk) {
                throw new SQLException("Errore nella funzione di copia, inserimento o aggiornamento record D, A e B.");
            }
            ++i;
        }
    }

    /**
     * Performs the same per-record copy for the H table, without a wrapper call. copy runs it only
     * for target S or R, before the D rows.
     */
    private void writeH(final BigDecimal annodd, final String tipodd, final BigDecimal nufodd) throws SQLException {
        final Object[] elements;
        final int length = (elements = this.elements).length;
        int i = 0;
        while (i < length) {
            final Object element = elements[i];
            final SimpleRecord simpleRecord = (SimpleRecord)element;
            final String cfpcdd = String.valueOf(simpleRecord.get("CFPCDD"));
            final BigDecimal prcedd = new BigDecimal(String.valueOf(simpleRecord.get("PRCEDD")));

            final HashMap<String, Object> mappaValori = new HashMap<>();
            mappaValori.put("STATHH", " ");
            mappaValori.put("NUFOHH", this.nufo);
            mappaValori.put("TPINHH", this.type);

            final HashMap<String, Object> mappaChiavi = new HashMap<>();
            mappaChiavi.put("ANFOHH", annodd);
            mappaChiavi.put("NUFOHH", nufodd);
            mappaChiavi.put("TPINHH", tipodd);
            mappaChiavi.put("CFPCHH", cfpcdd);
            mappaChiavi.put("PRCEHH", prcedd);

            insertFrom("CGU15H0F", SingleCertificationCopy.listaCampiH, mappaValori, mappaChiavi);
            ++i;
        }
    }

    /**
     * Copies the Z rows for the source year, number and type. The copies get the new number and
     * target type, and the five NRM columns are set to zero.
     */
    private void writeZ(final BigDecimal annodd, final String tipodd, final BigDecimal nufodd) throws SQLException {
        final String listaCampi = "TIREZZ, FI01ZZ, NRMBZZ, NRMCZZ, NRMDZZ, NRMGZZ, NRMHZZ, FI02ZZ, FI03ZZ, FI04ZZ, FI05ZZ, FI06ZZ, FI07ZZ, ANFOZZ, NUFOZZ, DTESZZ, TPINZZ";
        final BigDecimal bd0 = new BigDecimal(0);
        final HashMap<String, Object> mappaValori = new HashMap<>();
        mappaValori.put("NUFOZZ", this.nufo);
        mappaValori.put("TPINZZ", this.type);
        mappaValori.put("NRMBZZ", bd0);
        mappaValori.put("NRMCZZ", bd0);
        mappaValori.put("NRMDZZ", bd0);
        mappaValori.put("NRMGZZ", bd0);
        mappaValori.put("NRMHZZ", bd0);

        final HashMap<String, Object> mappaChiavi = new HashMap<>();
        mappaChiavi.put("ANFOZZ", annodd);
        mappaChiavi.put("NUFOZZ", nufodd);
        mappaChiavi.put("TPINZZ", tipodd);
        insertFrom("CGU15Z0F", listaCampi, mappaValori, mappaChiavi);
    }

    /**
     * Copies the rows matching the key fields into the same file, replacing the given fields with new values.
     */
    public static void insertFrom(final String file, final String campiDaAggiornare,
            final HashMap<String, Object> listaCampiValori, final HashMap<String, Object> listaCampiChiave)
            throws SQLException {
        final StringBuilder sql = new StringBuilder();
        final String[] listaCampi = campiDaAggiornare.split(",");
        final StringBuilder elencoCampi = new StringBuilder();
        boolean firstC = true;
        // Columns not being replaced keep the given order and are copied unchanged from the source
        // row. With a null values map, every listed column is kept.
        for (int i = 0; i < listaCampi.length; ++i) {
            if (listaCampiValori == null || !listaCampiValori.containsKey(listaCampi[i].trim())) {
                if (firstC) {
                    firstC = false;
                }
                else {
                    elencoCampi.append(",");
                }
                elencoCampi.append(listaCampi[i]);
            }
        }
        final String libFile = SqlLibrary.getInstance().getFileLibraryName(file);
        // The inserted column list is the kept columns followed by the value-map keys, and the
        // SELECT list below mirrors it in the same iteration order, so each literal lands in the
        // column of its own name. For writeZ this gives INSERT INTO ... (TIREZZ, FI01ZZ, ...,
        // ANFOZZ, DTESZZ, value keys) SELECT TIREZZ, ..., DTESZZ, values FROM the same table.
        sql.append("INSERT INTO ").append(libFile).append(" (").append(elencoCampi);

        if (listaCampiValori != null) {
            for (final Map.Entry<String, Object> keyval : listaCampiValori.entrySet()) {
                sql.append(",").append(keyval.getKey());
            }
        }
        sql.append(") SELECT ").append(elencoCampi);
        if (listaCampiValori != null) {
            for (final Map.Entry<String, Object> keyval : listaCampiValori.entrySet()) {
                final Object valoreC = keyval.getValue();
                // Strings are embedded between single quotes, and other values are embedded
                // through their string form. For example, a BigDecimal 8 becomes 8 and the string
                // S becomes 'S'.
                if (valoreC instanceof String) {
                    sql.append(", '").append(valoreC).append("'");
                }
                else {
                    sql.append(", ").append(valoreC);
                }
            }
        }
        sql.append(" FROM ").append(libFile);
        // With a null or empty key map there is no WHERE clause, and every row of the table is
        // copied.
        if (listaCampiChiave != null && listaCampiChiave.size() > 0) {
            boolean first = true;
            sql.append(" WHERE ");
            for (final Map.Entry<String, Object> keyval2 : listaCampiChiave.entrySet()) {
                if (first) {
                    first = false;
                }
                else {
                    sql.append(" AND ");
                }
                sql.append(keyval2.getKey()).append("=?");
            }
        }
        try (final PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(sql.toString())) {
            int i = 0;
            if (listaCampiChiave != null) {
                // Placeholders are bound by iterating values() of the same unmodified map whose
                // entrySet built the WHERE clause. Both follow the same order, so each value meets
                // its own column.
                for (final Object valore : listaCampiChiave.values()) {
                    ++i;
                    if (valore instanceof BigDecimal) {
                        ps.setBigDecimal(i, (BigDecimal)valore);
                    }
                    else if (valore instanceof String) {
                        ps.setString(i, (String)valore);
                    }
                    else if (valore instanceof Integer) {
                        ps.setInt(i, (Integer)valore);
                    }
                    else {
                        ps.setObject(i, valore);
                    }
                }
            }
            ps.executeUpdate();
        }
        catch (SQLException e) {
            // The new message carries the driver's message together with the generated SQL text.
            throw new SQLException("Errore in inserimento record: " + e.getMessage() + ", causato da " + sql.toString());
        }
    }
}
