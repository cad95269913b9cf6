/*
 * Assigns supplier account codes to received-invoice rows in FTXCI00F by matching the supplier VAT
 * ID against the supplier master GOFFE00F, then copies the assigned accounts into CXXCI00F.
 * initReadingSuppliers counts how many distinct VAT IDs still need an account.
 * lookInMemoryOrReadGOFFE searches by company, country, VAT ID and fiscal code, and otherwise
 * hands off to selectGOFFENoFiscalCode. That method searches without the fiscal code and either
 * writes the account through writeSupplier or sets a FLFORGAL flag through setFlagCodingRequest.
 * countSupplier later propagates accounts to CX rows that share an EXTID, and every method logs
 * its SQL errors instead of rethrowing them.
 */
package it.smi.adex.utils.receivedElectronicInvoicesManagement;

import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

public class ReceivedElectronicInvoicesSAPReimDB {

    private static final Logger log = Logger.getLogger(ReceivedElectronicInvoicesSAPReimDB.class);

    /**
     * Each table name is resolved once, at class load, through SqlLibrary, and the qualified name
     * is concatenated directly into the SQL strings below.
     */
    private static final String C_FTXCI00F = SqlLibrary.getInstance().getFileLibraryName("FTXCI00F");

    private static final String C_FTXCF00F = SqlLibrary.getInstance().getFileLibraryName("FTXCF00F");

    private static final String C_CXXCI00F = SqlLibrary.getInstance().getFileLibraryName("CXXCI00F");

    private static final String GOFFE00F = SqlLibrary.getInstance().getFileLibraryName("GOFFE00F");

    /**
     * Counts distinct non-blank VAT IDs on downloaded rows whose CONTO is still blank, and returns
     * 0 if the query fails.
     */
    public static int initReadingSuppliers() {
        int suppliers = 0;
        /*
        Controllo il numero di fornitori da reperire:
        verifico il numero di partite IVA distinte nei tracciati da codificare
         */
        String sql = "SELECT COUNT(DISTINCT IDCODCED) AS NUMERO FROM " +
                C_FTXCI00F + " WHERE CONTO = '' AND DOWNLOAD = 'S' " +
                "AND IDCODCED <> ''";
        try (Statement sta = StatementFactory.newStatement();
             ResultSet rs = sta.executeQuery(sql)) {
            // COUNT without GROUP BY yields exactly one row, so the loop returns on its first pass
            // and the final return 0 is reached only after an exception.
            while (rs.next()) {
                suppliers = rs.getInt("NUMERO");
                return suppliers;
            }
        }
        catch (Exception ex) {
            log.error("Errore in reperimento numero di fornitori da reperire: " + ex);
        }
        return 0;
    }

    /**
     * The update matches on the VAT ID, every name field and the company, and touches only
     * downloaded rows with a blank CONTO, so a row whose names differ stays unassigned; it also
     * resets FLFORGAL to a space. The update count is ignored, so matching zero rows passes
     * silently, and errors are only logged.
     */
    public static void writeSupplier(String idCodCed, String conto, String denominazione,
                                      String nome, String cognome, String ditta) {
        //Scrivo il conto fornitore in FT
        String sqlFT = "UPDATE " + C_FTXCI00F + " SET CONTO = ? , FLFORGAL = ' ' " +
                "WHERE IDCODCED = ? AND DOWNLOAD = 'S' AND CONTO = '' " +
                "AND DENOMCED = ? AND NOMECED= ? AND COGNOCED = ? " +
                "AND CDDITTA = ?";
        try (PreparedStatement psFT = StatementFactory.newPreparedStatement(sqlFT)){
            psFT.setString(1,conto);
            psFT.setString(2,idCodCed);
            psFT.setString(3,denominazione);
            psFT.setString(4,nome);
            psFT.setString(5,cognome);
            psFT.setString(6,ditta);
            psFT.executeUpdate();
        }
        catch(Exception ex) {
                log.error("Errore in scrittura fornitore nel file FTXCI00F: " + ex + "causata da" + sqlFT);
        }
    }

    public static void lookInMemoryOrReadGOFFE(String idCodCed, String denomCed,
                                               String nomeCed, String cognomeCed, String indirizzoCed, String civicoCed,
                                               String comuneCed, String statoCed, String capCed, String provinciaCed,
                                               String codFisCed, String nazioneCed, String ditta) {
        String fornitore;
        // OFPIV is fixed in the WHERE clause, so GROUP BY OFPIV yields at most one row: MIN(OFCOD)
        // picks the lowest supplier code and COUNT shows how many codes share these keys.
        String selPIVA = "SELECT OFPIV, MIN(OFCOD) AS FORNITORE, COUNT(OFCOD) AS NUMERO FROM " +
                GOFFE00F + " WHERE OFTIP = 'F' AND OFAZI = ? AND OFISO = ? AND OFPIV = ? AND OFCFI = ? GROUP BY OFPIV";
        try (PreparedStatement ps3 = StatementFactory.newPreparedStatement(selPIVA)){
            //se la partita iva è stata trovata singola in GOFFE
            //si scrive sul file di input e relativa transcodifica del fornitore
            ps3.setString(1,ditta);
            ps3.setString(2,statoCed);
            ps3.setString(3,idCodCed);
            ps3.setString(4,codFisCed);
            try (ResultSet rs3 = ps3.executeQuery()){
                if (rs3.next()){
                    fornitore = rs3.getString("FORNITORE");
                    int numero = rs3.getInt("NUMERO");
                    if (numero == 1){
                        // substring(2,12) keeps the ten characters at indexes 2 to 11, so
                        // FORNITORE must be at least 12 characters long. The resulting
                        // StringIndexOutOfBoundsException is not a SQLException, so the catch
                        // below would not handle it.
                        writeSupplier(idCodCed,fornitore.substring(2,12),denomCed,nomeCed,cognomeCed,ditta);
                    }
                    else {
                        // Two or more codes share the same VAT ID and fiscal code, so the search
                        // is retried on the VAT ID alone.
                        selectGOFFENoFiscalCode(idCodCed, denomCed, nomeCed, cognomeCed, indirizzoCed, civicoCed,
                                comuneCed, statoCed, capCed, provinciaCed, codFisCed, nazioneCed, ditta);
                    }
                }
                else {
                    // No supplier matches with the fiscal code included, so the same fallback is
                    // used.
                    selectGOFFENoFiscalCode(idCodCed, denomCed, nomeCed, cognomeCed, indirizzoCed, civicoCed,
                            comuneCed, statoCed, capCed, provinciaCed, codFisCed, nazioneCed, ditta);
                }
            }
        }
        catch(SQLException ex) {
            log.error("Errore in conto fornitore: " + ex);
        }
    }

    /**
     * Runs the lookup without the fiscal code and resolves each VAT ID in one of three ways: write
     * the account for a single match, flag "R" to request coding when nothing is found, or clear
     * the flag when several codes match.
     */
    public static void selectGOFFENoFiscalCode(String idCodCed, String denomCed,
                                               String nomeCed, String cognomeCed, String indirizzoCed, String civicoCed,
                                               String comuneCed, String statoCed, String capCed, String provinciaCed,
                                               String codFisCed, String nazioneCed, String ditta){
        String fornitore;
        String selPIVA = "SELECT OFPIV, MIN(OFCOD) AS FORNITORE, COUNT(OFCOD) AS NUMERO FROM " +
                GOFFE00F + " WHERE OFTIP = 'F' AND OFAZI = ? AND OFISO = ? AND OFPIV = ? GROUP BY OFPIV";
        try (PreparedStatement ps3 = StatementFactory.newPreparedStatement(selPIVA)){
            //se la partita iva è stata trovata singola in GOFFE
            //si scrive sul file di input e relativa transcodifica del fornitore
            ps3.setString(1,ditta);
            ps3.setString(2,statoCed);
            ps3.setString(3,idCodCed);
            try (ResultSet rs3 = ps3.executeQuery()){
                if (rs3.next()){
                    fornitore = rs3.getString("FORNITORE");
                    int numero = rs3.getInt("NUMERO");
                    switch (numero){
                        case 0: //NON recuperato in GOFFE -> da scrivere in input con FLFORGAL = R
                            //fase di richiesta transcodifica
                            setFlagCodingRequest("R", idCodCed, ditta);
                            break;
                        case 1: //recuperato in un solo caso in GOFFE
                            //fase di popolamento tracciati di input
                            writeSupplier(idCodCed,fornitore.substring(2,12),denomCed,nomeCed,cognomeCed,ditta);
                            break;
                        // A count of 2 or more lands here, so the rows keep a blank CONTO and a
                        // blank FLFORGAL.
                        default:  //recuperato in diversi casi in GOFFE -> da scrivere in input con FLFORGAL vuoto
                            setFlagCodingRequest("", idCodCed, ditta);
                            break;
                    }
                }
                else {
                    //NON recuperato in GOFFE -> richiesta transcodifica
                    setFlagCodingRequest("R", idCodCed, ditta);
                }
            }
        }
        catch(SQLException ex) {
            log.error("Errore in conto fornitore: " + ex);
        }
    }

    /**
     * Unlike writeSupplier, this update ignores DOWNLOAD and the name fields, so it flags every
     * account-less row with this VAT ID in the company.
     */
    private static void setFlagCodingRequest(String valCod, String idCodCed, String ditta) {
        // Only rows of this company that still have no account are updated.
        String sqlUpdateR =  "UPDATE " + C_FTXCI00F + " SET FLFORGAL = ? " +
                "WHERE IDCODCED = ? AND CONTO = '' AND CDDITTA = ?";
        try (PreparedStatement psUpdateR = StatementFactory.newPreparedStatement(sqlUpdateR)){
            psUpdateR.setString(1, valCod);
            psUpdateR.setString(2, idCodCed);
            psUpdateR.setString(3, ditta);
            psUpdateR.executeUpdate();
        }
        catch (SQLException ex) {
            log.error("Errore in aggiornamento del file FTXCI00F per il campo FLFORGAL " +
                    "per richiesta di codifica: " + ex + "causata da " + sqlUpdateR);
        }
    }

    /**
     * Finds FT rows that already have an account while their CX counterpart on the same EXTID
     * still has a blank CONTO. When any exist, it runs one bulk update over CXXCI00F.
     */
    public static void countSupplier(){
        // The count serves only as a non-zero test. The FTF join can multiply rows but cannot
        // change whether the count is zero, and the CX.CONTO = '' condition keeps only rows that
        // have a CX match.
        String queryFT = "SELECT COUNT(CX.CONTO) AS COUNTCX FROM " + C_FTXCI00F +
                " FT LEFT JOIN " + C_FTXCF00F + " FTF ON FT.EXTID = FTF.EXTID " +
                " LEFT JOIN " + C_CXXCI00F + " CX ON FT.EXTID = CX.EXTID " +
                " WHERE FT.CONTO <>'' AND CX.CONTO=''" ;
        try (PreparedStatement ps = StatementFactory.newPreparedStatement(queryFT);
             ResultSet rs = ps.executeQuery()){
            while(rs.next()){
                int count = rs.getInt("COUNTCX");
                if (count != 0){
                    // Each CX row with a blank CONTO takes the CONTO of the FT row with the same
                    // EXTID. For example, a CX row with EXTID 7 and a blank CONTO copies the
                    // account of FT row 7, while a row with no assigned FT match stays '' through
                    // COALESCE. The scalar subquery must return at most one FT row per EXTID, or
                    // the statement fails and the failure is logged below.
                    String queryCX = "UPDATE " + C_CXXCI00F + " AS CX SET CX.CONTO = COALESCE((SELECT FT.CONTO FROM " + C_FTXCI00F +
                            " AS FT WHERE FT.EXTID = CX.EXTID AND FT.CONTO <> '' AND CX.CONTO=''),'') WHERE CX.CONTO=''";
                    try (PreparedStatement psCX = StatementFactory.newPreparedStatement(queryCX)){
                        psCX.executeUpdate();
                    }
                    catch (Exception ex){
                        log.error("Errore in scrittura conto per fatture con fornitore non allienato: " + ex
                                + " errore causato da: " + queryCX);
                    }
                }
            }
        }
        catch (Exception ex){
            // Failures of the checking query land here and leave CXXCI00F unchanged.
            log.error("Errore in verifica conto fornitore non allienato in CX: " + ex);
        }

    }
}
