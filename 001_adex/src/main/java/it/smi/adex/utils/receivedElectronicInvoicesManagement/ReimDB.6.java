package it.smi.adex.utils.receivedElectronicInvoicesManagement;

import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

public class ReimDB {
    private static final Logger log = Logger.getLogger(ReimDB.class);

    private static final String C_FTXCI00F = SqlLibrary.getInstance().getFileLibraryName("FTXCI00F");
    private static final String C_FTXCF00F = SqlLibrary.getInstance().getFileLibraryName("FTXCF00F");
    private static final String C_CXXCI00F = SqlLibrary.getInstance().getFileLibraryName("CXXCI00F");
    private static final String C_CXXCF00F = SqlLibrary.getInstance().getFileLibraryName("CXXCF00F");

    private static BigDecimal getAmountFromPercentage(BigDecimal progid, BigDecimal progfatt,
            BigDecimal percentage, BigDecimal docTotal, BigDecimal amount) {
        BigDecimal amountResult = BigDecimal.ZERO;
        if (percentage.compareTo(BigDecimal.ZERO) == 0) {
            amountResult = BigDecimal.ZERO;
        } else {
            amountResult = (docTotal.add(amount)).multiply(percentage.abs()).divide(new BigDecimal(100));
        }
        return amountResult;
    }

    /**
     * Trascodifica dei dati del file CXXCF00F
     *
     * effettuata una join con un file esistente nella libreria in cui vengono mappati tutti i conti della ditta in uso e viene applicato il codice del giornale a cui appartiene il conto
     */
    public static void transcodingJgalileoData(String whereProgIdSupplier) {

        String whereTranscoding = whereProgIdSupplier;
        String updateFile = "UPDATE " + SqlLibrary.getInstance().getFileLibraryName("CXXCF00F") + " CX " +
                "SET CX.TPGICX = COALESCE((SELECT CI.TPGIMG FROM " + SqlLibrary.getInstance().getFileLibraryName("CXMGI00F") + " CI " +
                "LEFT JOIN " + SqlLibrary.getInstance().getFileLibraryName("FTXCI00F") + " FI ON FI.PROGID = CX.PROGID WHERE FI.CONTO = CI.CONTMG AND FI.CONTO <> ''), '') " +
                "WHERE CX.NPROFF = 0 AND ";

        if (whereProgIdSupplier.equals("R"))
            updateFile += "CX.TPGICX = ''";
        else
            updateFile += (whereTranscoding);

        try (Statement statement = StatementFactory.newStatement()) {

            statement.executeUpdate(updateFile);

        } catch (SQLException ex) {
            log.error("Errore in trascodifica giornale IVA dal file di memoria CXMGI00F: " + ex);
        }

        /**
         * Trascodifica del dato del file CXXCF00F per tutti quelli non trovati per conto sopra
         *
         * effettuata una join con il file CGANA00F in cui vengono mappati tutti i conti della ditta in uso e viene applicato il codice del giornale a cui appartiene il conto
         */
        updateFile = "UPDATE " + SqlLibrary.getInstance().getFileLibraryName("CXXCF00F") + " CX " +
                "SET CX.TPGICX = COALESCE((SELECT TPGICA FROM " + SqlLibrary.getInstance().getFileLibraryName("CGANA00F") + " CI " +
                "LEFT JOIN " + SqlLibrary.getInstance().getFileLibraryName("FTXCI00F") + " FI ON FI.PROGID = CX.PROGID WHERE FI.CONTO = CONTCA AND FI.CONTO <> ''), '') " +
                "WHERE CX.NPROFF = 0 AND ";

        if (whereProgIdSupplier.equals("R"))
            updateFile += "CX.TPGICX = ''";
        else
            updateFile += (" CX.TPGICX = '' AND " + whereTranscoding);

        try (Statement statement = StatementFactory.newStatement()) {

            statement.executeUpdate(updateFile);

        } catch (SQLException ex) {
            log.error("Errore in trascodifica giornale IVA dal file CGANA00F per tutti quelli non trovati: " + ex);
        }

        /**
         * Trascodifica del codice pagamento del file CXXCF00F
         *
         * Viene recuperato il codice del metodo di pagamento dal file CGANA00F in cui c'è il raccordo tra il conto associato alla fattura ed il metodo di pagamento ad esso collegato
         */
        if (whereProgIdSupplier.equals("R")) {
            whereTranscoding = " CX.CDPFCX = ''";
        }

        updateFile = "UPDATE " + SqlLibrary.getInstance().getFileLibraryName("CXXCF00F") + " CX " +
                "SET CX.CDPFCX = COALESCE((SELECT CDPGCA FROM " + SqlLibrary.getInstance().getFileLibraryName("CGANA00F") + " CI " +
                "LEFT JOIN " + SqlLibrary.getInstance().getFileLibraryName("FTXCI00F") + " FI ON FI.PROGID = CX.PROGID " +
                "WHERE FI.CONTO = CONTCA AND FI.CONTO <> ''), '') " +
                "WHERE CX.NPROFF = 0 AND " + whereTranscoding;

        try (Statement statement = StatementFactory.newStatement()) {

            statement.executeUpdate(updateFile);

        } catch (SQLException ex) {
            log.error("Errore in trascodifica codice pagamento dal file CGANA00F: " + ex);
        }

        /**
         * Reperimento della divisione dal file CSTAB: carattere in posizione 113 del campo F00002 della riga di chiave 01DGF
         */
        if (whereProgIdSupplier.equals("R"))
            whereTranscoding = " CX.DIVICX = ''";

        String division = "";
        try (Statement statement = StatementFactory.newStatement()) {

            String dataRetrieval = "SELECT SUBSTR(F00002, 113, 1) AS DIVISIONE FROM " + SqlLibrary.getInstance().getFileLibraryName("CSTAB") + " WHERE K00001 = '01DGF'";

            try (ResultSet rs = statement.executeQuery(dataRetrieval)) {
                if (rs.next())
                    division = rs.getString("DIVISIONE");
            }

        } catch (Exception ex) {
            log.error("Errore in reperimento numero fatture contabilizzate: " + ex);
        }
        division = (division.trim().isEmpty() ? "0" : division.trim());

        updateFile = "UPDATE " + SqlLibrary.getInstance().getFileLibraryName("CXXCF00F") + " CX " +
                "SET CX.DIVICX = '" + division.trim() + "' " +
                "WHERE CX.NPROFF = 0 AND " + whereTranscoding;

        try (Statement statement = StatementFactory.newStatement()) {

            statement.executeUpdate(updateFile);

        } catch (Exception ex) {
            log.error("Errore in trascodifica divisione: " + ex);
        }
    }

    /**
     * Restituisce EXTID, CONTO e DATARICE del file FTXCI00F separati da ";" oppure una stringa vuota se non trovati
     */
    public static String dataRetrieval(String progressivoId) {
        BigDecimal progID = new BigDecimal(progressivoId);
        String dataRetrieval = "SELECT EXTID, CONTO, DATARICE FROM " + C_FTXCI00F + " WHERE PROGID = " + progID;

        try (Statement read = StatementFactory.newStatement()) {

            try (ResultSet rsRead = read.executeQuery(dataRetrieval)) {
                if (rsRead.next())
                    return rsRead.getString("EXTID").trim().concat(";").concat(rsRead.getString("CONTO").trim()).concat(";").concat(rsRead.getString("DATARICE").trim());
            }

        } catch (Exception ex) {
            log.error("Errore in reperimento dati dal file dei dati di intestazione: " + ex);
        }
        return "";
    }

    /**
     * Comunicazione di avvenuta contabilizzazione del documento fiscale etichettato dal progid e dal progfatt
     * restituendo vero se la fattura è stata contabilizzata e falso altrimenti
     *
     * @param progressivoId
     * @param progressivoFatt
     * @return boolean
     */
    public static boolean ifLinkCX(String progressivoId, String progressivoFatt) {
        boolean link = false;
        BigDecimal progId = new BigDecimal(progressivoId);
        BigDecimal progFatt = new BigDecimal(progressivoFatt);

        if (ReceivedElectronicInvoicesUtils.isAutomaticAccountingActive()) {
            String dataRetrieval = "SELECT NONPFF FROM " + C_CXXCF00F + " WHERE PROGID = " + progId + " AND PROGFATT = " + progFatt;
            try (Statement read = StatementFactory.newStatement()) {

                try (ResultSet rsRead = read.executeQuery(dataRetrieval)) {
                    if (rsRead.next())
                        if (rsRead.getBigDecimal("NONPFF").compareTo(BigDecimal.ZERO) != 0)
                            link = true;
                }

            } catch (Exception ex) {
                log.error("Errore in reperimento dati dal file CXXCF00F per sapere se documento contabilizzato: " + ex);
            }
        }
        return link;
    }


    /**
     * Restituisce vero se almeno una fattura non ha il file xml nel campo BLOBXML del file FTXCI00F
     */
    public static boolean checkXmlExist(Map<String, String> invoicesMap) {
        Set<String> progressiveIdSet = new HashSet<>();

        for (Map.Entry<String, String> entry : invoicesMap.entrySet()) {
            String progid = entry.getKey().split(";")[0];
            if (ReceivedElectronicInvoicesUtils.getXmlFromBlob(progid) == null) {
                progressiveIdSet.add(new StringBuilder().append(progid).append(", ").toString());
                log.debug("Errore gestito per mancanza file xml nel campo BLOBXML del file FTXCI00F " + entry.getValue().toString());
            }
        }
        return (!progressiveIdSet.isEmpty());
    }


    /**
     * Si imposta lo stato 'A' nel file FTXCF00F per i progid indicati, ognuno terminato da ", "
     */
    public static void updateAnomaliedInvoice(Set<String> progressiveIdSet) {
        String result = progressiveIdSet.stream().collect(Collectors.joining());
        String invoiceStatusUpdate = "UPDATE " + C_FTXCF00F + " SET STATOF = 'A'" +
                " WHERE PROGID IN (" + result.substring(0, result.length() - 2) + ")";

        try (Statement updateStatement = StatementFactory.newStatement()) {

            updateStatement.executeUpdate(invoiceStatusUpdate);

        } catch (Exception ex) {
            log.error("Errore in aggiornamento stato fattura: " + ex);
        }
    }


    /**
     * Si segnala il pdf generato tramite aggiornamento della flag PDF nel file FTXCF00F
     */
    public static void pdfUpdate(String progressiveId, int invoiceId) {
        try (Statement statement = StatementFactory.newStatement()) {

            String pdfUpdate = "UPDATE " + C_FTXCF00F + " SET PDF = 'S'" +
                    " WHERE PROGID = " + new BigDecimal(progressiveId.trim()) +
                    " AND PROGFATT = " + invoiceId;
            statement.executeUpdate(pdfUpdate);

        } catch (Exception ex) {
            log.error("Errore in aggiornamento aggiornamento flag pdf generato: " + ex);
        }
    }

    /**
     * Si scrive il messaggio di errore nel campo ERRORI del file FTXCI00F per la fattura con l'EXTID indicato.
     */
    public static void setErrorInvoice(String idSdi, String errore) {
        try (Statement statement = StatementFactory.newStatement()) {

            String errorUpdate = "UPDATE " + C_FTXCI00F + " SET ERRORI = '" + errore.trim().replace("'", "''").concat(";") + "'" +
                    " WHERE EXTID = " + new BigDecimal(idSdi.trim());
            statement.executeUpdate(errorUpdate);

        } catch (Exception ex) {
            log.error("Errore in aggiornamento aggiornamento file FTXCI00F per errore download file xml: " + ex);
        }
    }

    /**
     * Si imposta lo stato 'F' (fattura trasferita) nel file FTXCF00F per la fattura indicata
     */
    public static void setTransferredInvoice(String progid, String progFatt) {
        try (Statement statement = StatementFactory.newStatement()) {

            String errorUpdate = "UPDATE " + C_FTXCF00F + " SET STATOF = 'F'" +
                    " WHERE PROGID = " + new BigDecimal(progid.trim()) +
                    " AND PROGFATT = " + new BigDecimal(progFatt.trim());
            statement.executeUpdate(errorUpdate);

        } catch (Exception ex) {
            log.error("Errore in aggiornamento aggiornamento flag fattura trasferita ad xc: " + ex);
        }
    }

    /**
     * Si segnano come scaricate le fatture con conto nel file CXXCI00F e come trasferite a Galileo quelle nel file FTXCI00F
     */
    public static void setTransferredInvoiceToGalileo() {

        String errorUpdate = "UPDATE " + C_CXXCI00F + " SET DOWNLOAD = 'S'" +
                " WHERE CONTO <> ''";

        try (Statement statement = StatementFactory.newStatement()) {

            statement.executeUpdate(errorUpdate);

        } catch (Exception ex) {
            log.error("Errore in aggiornamento aggiornamento flag fattura trasferita ad Galileo: " + ex);
        }

        errorUpdate = "UPDATE " + C_FTXCI00F + " SET TRASFTOGAL = 'S'" +
                " WHERE DOWNLOAD = 'S' AND CONTO <> '' AND TRASFTOGAL = ''";

        try (Statement statement = StatementFactory.newStatement()) {

            statement.executeUpdate(errorUpdate);

        } catch (Exception ex) {
            log.error("Errore in aggiornamento aggiornamento flag fattura trasferita ad Galileo: " + ex);
        }
    }
}
