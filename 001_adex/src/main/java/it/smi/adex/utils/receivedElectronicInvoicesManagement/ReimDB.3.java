package it.smi.adex.utils.receivedElectronicInvoicesManagement;
import it.smi.palmax.connection.ConnectionFactory;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.LocalDateTime;

import org.apache.log4j.Logger;

/**
 * Classe di utilità che permette la gestione operazioni di modifica nel DB a supporto del module di gestione RE-IM.
 */
public class ReimDB {

    private static final Logger log = Logger.getLogger(ReimDB.class);

    // riferimenti librerie applicative
    private static final String C_FTXCI00F = SqlLibrary.getInstance().getFileLibraryName("FTXCI00F");
    private static final String C_FTXCF00F = SqlLibrary.getInstance().getFileLibraryName("FTXCF00F");
    private static final String C_CXXCF00F = SqlLibrary.getInstance().getFileLibraryName("CXXCF00F");

    /**
     * Metodo che restituisce la data minima (DATARICE) dei documenti scaricati, con conto valorizzato e non ancora
     * protocollati.
     *
     * @return la data minima trovata, 0 se non presente o in caso di errore.
     */
    public static int retrieveMinimumDate() {
        int minimumDate = 0;
        String selectRetrieveInvoices = "SELECT MIN(FI.DATARICE) AS DATARICE " +
                "FROM " + C_FTXCF00F + " FF LEFT JOIN " + C_FTXCI00F + " FI " +
                "ON FF.PROGID = FI.PROGID " +
                " WHERE FI.DOWNLOAD = 'S' AND FI.CONTO <> '' AND FF.NPROFF = 0";
        try (Statement psRetrieveInvoices = StatementFactory.newStatement();
             ResultSet rsRetrieveInvoices = psRetrieveInvoices.executeQuery(selectRetrieveInvoices)) {
            if (rsRetrieveInvoices.next()) {
                minimumDate = rsRetrieveInvoices.getInt("DATARICE");
            }
            return minimumDate;
        } catch (Exception e) {
            log.error("Errore in reperimento data minima per aggancio movimenti contabili: " + e);
        }
        return 0;
    }

    /**
     * Metodo che azzera gli estremi di protocollazione e del movimento contabile dei documenti, resettando stato ed
     * errori.
     *
     * @param condition condizione SQL dei documenti da aggiornare.
     */
    public static void deleteProtocol(String condition) {

        String protocolDelete = "UPDATE " + C_FTXCF00F +
                " SET AAPRFF = '', TPGIFF = '', NONPFF = 0, DTRGFF = 0, NPROFF = 0, STATOF = '', ERRORI='', STORFM =''" +
                " WHERE " + condition;
        try (Statement deleteProtocolStatement = StatementFactory.newStatement()) {
            deleteProtocolStatement.executeUpdate(protocolDelete);
        } catch (Exception e) {
            log.error("Errore in pulizia estremi movimento contabile: " + e);
        }
    }

    /**
     * Metodo che conferma di non conservare le autofatture selezionate (attributo ATTRIDOC in AN), registrando utente
     * e data-ora, e resetta il campo errori. Con la contabilizzazione automatica attiva aggiorna anche CX.
     *
     * @param condition condizione SQL dei documenti da aggiornare.
     */
    public static void confirmDontKeepA(String condition) {

        String currentUser = ConnectionFactory.getInstance().getDefaultConnection().getCurrentUser().toUpperCase();

        String year = new BigDecimal(LocalDateTime.now().getYear()).toString();
        String month = new BigDecimal(LocalDateTime.now().getMonthValue()).toString();
        month = month.length() == 1 ? "0" + month : month;
        String day = new BigDecimal(LocalDateTime.now().getDayOfMonth()).toString();
        day = day.length() == 1 ? "0" + day : day;
        String hour = new BigDecimal(LocalDateTime.now().getHour()).toString();
        hour = hour.length() == 1 ? "0" + hour : hour;
        String minute = new BigDecimal(LocalDateTime.now().getMinute()).toString();
        minute = minute.length() == 1 ? "0" + minute : minute;
        String second = new BigDecimal(LocalDateTime.now().getSecond()).toString();
        second = second.length() == 1 ? "0" + second : second;
        String datateTimeStamp = year + month + day + hour + minute + second;

        String confirmUpdate = "UPDATE " + C_FTXCF00F +
                " SET ATTRIDOC = 'AN' , " +
                "ERRORI = '', " +
                "UTENATTRI = '" + currentUser + "' , " +
                "DATORATTRI = " + datateTimeStamp + "  " +
                "WHERE " + condition;
        try (Statement confirmDontKeepStatement = StatementFactory.newStatement()) {
            confirmDontKeepStatement.executeUpdate(confirmUpdate);
        } catch (Exception e) {
            log.error("Errore in conferma di non conservare autofatture selezionate: " + e);
        }

        if (ReceivedElectronicInvoicesUtils.isAutomaticAccountingActive()) {
            confirmUpdate = "UPDATE " + C_CXXCF00F +
                    " SET NONPFF = 9999999  " +
                    "WHERE NONPFF = 0 AND (" + condition + ")";
            try (Statement confirmDontKeepStatement = StatementFactory.newStatement()) {
                confirmDontKeepStatement.executeUpdate(confirmUpdate);
            } catch (Exception e) {
                log.error("Errore in conferma di non conservare autofatture selezionate in CX: " + e);
            }
        }
    }

    /**
     * Metodo che conferma di non conservare i documenti selezionati (attributo ATTRIDOC in DN), registrando utente e
     * data-ora, e resetta il campo errori. Con la contabilizzazione automatica attiva aggiorna anche CX.
     *
     * @param condition condizione SQL dei documenti da aggiornare.
     */
    public static void confirmDontKeepD(String condition) {

        String currentUser = ConnectionFactory.getInstance().getDefaultConnection().getCurrentUser().toUpperCase();

        String year = new BigDecimal(LocalDateTime.now().getYear()).toString();
        String month = new BigDecimal(LocalDateTime.now().getMonthValue()).toString();
        month = month.length() == 1 ? "0" + month : month;
        String day = new BigDecimal(LocalDateTime.now().getDayOfMonth()).toString();
        day = day.length() == 1 ? "0" + day : day;
        String hour = new BigDecimal(LocalDateTime.now().getHour()).toString();
        hour = hour.length() == 1 ? "0" + hour : hour;
        String minute = new BigDecimal(LocalDateTime.now().getMinute()).toString();
        minute = minute.length() == 1 ? "0" + minute : minute;
        String second = new BigDecimal(LocalDateTime.now().getSecond()).toString();
        second = second.length() == 1 ? "0" + second : second;
        String datateTimeStamp = year + month + day + hour + minute + second;

        String confirmUpdate = "UPDATE " + C_FTXCF00F +
                " SET ATTRIDOC = 'DN', " +
                "ERRORI = '', " +
                "UTENATTRI = '" + currentUser + "' , " +
                "DATORATTRI = " + datateTimeStamp + " " +
                "WHERE " + condition;
        try (Statement confirmDontKeepStatement = StatementFactory.newStatement()) {
            confirmDontKeepStatement.executeUpdate(confirmUpdate);
        } catch (Exception e) {
            log.error("Errore in conferma di non conservare i documenti selezionati: " + e);
        }

        if (ReceivedElectronicInvoicesUtils.isAutomaticAccountingActive()) {
            confirmUpdate = "UPDATE " + C_CXXCF00F +
                    " SET NONPFF = 9999999  " +
                    "WHERE NONPFF = 0 AND (" + condition + ")";
            try (Statement confirmDontKeepStatement = StatementFactory.newStatement()) {
                confirmDontKeepStatement.executeUpdate(confirmUpdate);
            } catch (Exception e) {
                log.error("Errore in conferma di non conservare i documenti selezionati in CX: " + e);
            }
        }
    }

    /**
     * Metodo che segna i documenti selezionati come protocollati manualmente in XC (attributo ATTRIDOC in PM),
     * registrando utente e data-ora, e resetta il campo errori. Con la contabilizzazione automatica attiva aggiorna
     * anche CX.
     *
     * @param condition condizione SQL dei documenti da aggiornare.
     */
    public static void confirmManualProtXC(String condition) {

        String currentUser = ConnectionFactory.getInstance().getDefaultConnection().getCurrentUser().toUpperCase();

        String year = new BigDecimal(LocalDateTime.now().getYear()).toString();
        String month = new BigDecimal(LocalDateTime.now().getMonthValue()).toString();
        month = month.length() == 1 ? "0" + month : month;
        String day = new BigDecimal(LocalDateTime.now().getDayOfMonth()).toString();
        day = day.length() == 1 ? "0" + day : day;
        String hour = new BigDecimal(LocalDateTime.now().getHour()).toString();
        hour = hour.length() == 1 ? "0" + hour : hour;
        String minute = new BigDecimal(LocalDateTime.now().getMinute()).toString();
        minute = minute.length() == 1 ? "0" + minute : minute;
        String second = new BigDecimal(LocalDateTime.now().getSecond()).toString();
        second = second.length() == 1 ? "0" + second : second;
        String datateTimeStamp = year + month + day + hour + minute + second;

        String confirmUpdate = "UPDATE " + C_FTXCF00F +
                " SET ATTRIDOC = 'PM', " +
                "ERRORI = '', " +
                "UTENATTRI = '" + currentUser + "' , " +
                "DATORATTRI = " + datateTimeStamp + " " +
                "WHERE " + condition;
        try (Statement confirmManualProtXCStatement = StatementFactory.newStatement()) {
            confirmManualProtXCStatement.executeUpdate(confirmUpdate);
        } catch (Exception e) {
            log.error("Errore in protocollazione manuale in XC dei documenti selezionati: " + e);
        }
        if (ReceivedElectronicInvoicesUtils.isAutomaticAccountingActive()) {
            confirmUpdate = "UPDATE " + C_CXXCF00F +
                    " SET NONPFF = 9999999  " +
                    "WHERE NONPFF = 0 AND (" + condition + ")";
            try (Statement confirmManualProtXCStatement = StatementFactory.newStatement()) {
                confirmManualProtXCStatement.executeUpdate(confirmUpdate);
            } catch (Exception e) {
                log.error("Errore in protocollazione manuale in XC dei documenti selezionati in CX: " + e);
            }
        }
    }

    /**
     * Metodo che annulla la conferma di non conservare i documenti emessi per conto terzi (attributo ATTRIDOC in CC),
     * e resetta stato ed errori. Con la contabilizzazione automatica attiva riporta NONPFF a 0 in CX.
     *
     * @param condition condizione SQL dei documenti da aggiornare.
     */
    public static void restConfirmDontKeepDCC(String condition) {

        String confirmUpdate = "UPDATE " + C_FTXCF00F +
                " SET ATTRIDOC = 'CC', STATOF='', ERRORI = '' " +
                "WHERE " + condition;
        try (Statement confirmDontKeepStatement = StatementFactory.newStatement()) {
            confirmDontKeepStatement.executeUpdate(confirmUpdate);
        } catch (Exception e) {
            log.error("Errore in ripristino conferma di non conservare documenti selezionati emessi per conto terzi: " + e);
        }
        if (ReceivedElectronicInvoicesUtils.isAutomaticAccountingActive()) {
            confirmUpdate = "UPDATE " + C_CXXCF00F +
                    " SET NONPFF = 0  " +
                    "WHERE NONPFF = 9999999 AND (" + condition + ")";
            try (Statement confirmDontKeepStatement = StatementFactory.newStatement()) {
                confirmDontKeepStatement.executeUpdate(confirmUpdate);
            } catch (Exception e) {
                log.error("Errore in ripristino conferma di non conservare documenti selezionati emessi per conto terzi in CX: " + e);
            }
        }
    }

    /**
     * Metodo che annulla la conferma di non conservare le autofatture (attributo ATTRIDOC in 'A '), e resetta stato ed
     * errori. Con la contabilizzazione automatica attiva riporta NONPFF a 0 in CX.
     *
     * @param condition condizione SQL dei documenti da aggiornare.
     */
    public static void restConfirmDontKeepA(String condition) {

        String confirmUpdate = "UPDATE " + C_FTXCF00F +
                " SET ATTRIDOC = 'A ', STATOF='', ERRORI = '' " +
                "WHERE " + condition;
        try (Statement confirmDontKeepStatement = StatementFactory.newStatement()) {
            confirmDontKeepStatement.executeUpdate(confirmUpdate);
        } catch (Exception e) {
            log.error("Errore in ripristino conferma di non conservare autofatture selezionate: " + e);
        }
        if (ReceivedElectronicInvoicesUtils.isAutomaticAccountingActive()) {
            confirmUpdate = "UPDATE " + C_CXXCF00F +
                    " SET NONPFF = 0  " +
                    "WHERE NONPFF = 9999999 AND (" + condition + ")";
            try (Statement confirmDontKeepStatement = StatementFactory.newStatement()) {
                confirmDontKeepStatement.executeUpdate(confirmUpdate);
            } catch (Exception e) {
                log.error("Errore in ripristino conferma di non conservare autofatture selezionate in CX: " + e);
            }
        }
    }

}
