package it.smi.adex.utils.receivedElectronicInvoicesManagement;

import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;
import java.sql.Statement;

import org.apache.log4j.Logger;

public class ReimDB{
	
    private static final Logger log = Logger.getLogger(ReimDB.class);
	
    //SQL Library
	private static final String C_FTXCF00F = SqlLibrary.getInstance().getFileLibraryName("FTXCF00F");
	private static final String C_CXXCF00F = SqlLibrary.getInstance().getFileLibraryName("CXXCF00F");
	
    public static void restConfirmDontKeepD(String condPhase1) {
        try {
            String sOpe = "UPDATE "+C_FTXCF00F+" SET ATTRIDOC = '', STATOF='', ERRORI = '' WHERE "+condPhase1;
            try {
                try (Statement st = StatementFactory.newStatement()) {
                    st.executeUpdate(sOpe);
                }
            } catch (Exception e) {
                log.error("Errore in ripristino conferma di non conservare i documenti selezionati: " + e);
            }
            if (ReceivedElectronicInvoicesUtils.isAutomaticAccountingActive()) {
                sOpe = "UPDATE "+C_CXXCF00F+" SET NONPFF = 0  WHERE NONPFF = 9999999 AND (" + condPhase1 + ")";;
                try {
                    try (Statement st = StatementFactory.newStatement()) {
                        st.executeUpdate(sOpe);
                    }
                } catch (Exception e) {
                    log.error("Errore in ripristino conferma di non conservare i documenti selezionati in CX: " + e);
                }
            }
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }
    
    public static void restConfirmManualProtXC(String condPhase1) {
        try {
            String sOpe = "UPDATE "+C_FTXCF00F+" SET ATTRIDOC = '', STATOF='', ERRORI = '' WHERE "+condPhase1;
            try {
                try (Statement st = StatementFactory.newStatement()) {
                    st.executeUpdate(sOpe);
                }
            } catch (Exception e) {
                log.error("Errore in ripristino protocollazione manuale in XC dei documenti selezionati: " + e);
            }
            if (ReceivedElectronicInvoicesUtils.isAutomaticAccountingActive()) {
                sOpe = "UPDATE "+C_CXXCF00F+" SET NONPFF = 0  WHERE NONPFF = 9999999 AND (" + condPhase1 + ")";;
                try {
                    try (Statement st = StatementFactory.newStatement()) {
                        st.executeUpdate(sOpe);
                    }
                } catch (Exception e) {
                    log.error("Errore in ripristino protocollazione manuale in XC dei documenti selezionati in CX: " + e);
                }
            }
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }
    
    public static void restConfirmManualProtXCSelfInvoice(String condPhase1) {
        try {
            String sOpe = "UPDATE "+C_FTXCF00F+" SET ATTRIDOC = 'A', STATOF='', ERRORI = '' WHERE "+condPhase1;
            try {
                try (Statement st = StatementFactory.newStatement()) {
                    st.executeUpdate(sOpe);
                }
            } catch (Exception e) {
                log.error("Errore in ripristino protocollazione manuale in XC dei documenti selezionati con attributo autofattura: " + e);
            }
            if (ReceivedElectronicInvoicesUtils.isAutomaticAccountingActive()) {
                sOpe = "UPDATE "+C_CXXCF00F+" SET NONPFF = 0  WHERE NONPFF = 9999999 AND (" + condPhase1 + ")";;
                try {
                    try (Statement st = StatementFactory.newStatement()) {
                        st.executeUpdate(sOpe);
                    }
                } catch (Exception e) {
                    log.error("Errore in ripristino protocollazione manuale in XC dei documenti selezionati con attributo autofattura in CX: " + e);
                }
            }
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }
    
    public static void restConfirmManualProtXCDocIssuedForThirdParties(String condPhase1) {
        try {
            String sOpe = "UPDATE "+C_FTXCF00F+" SET ATTRIDOC = 'CC', STATOF='', ERRORI = '' WHERE "+condPhase1;
            try {
                try (Statement st = StatementFactory.newStatement()) {
                    st.executeUpdate(sOpe);
                }
            } catch (Exception e) {
                log.error("Errore in ripristino protocollazione manuale in XC dei documenti selezionati con attributo emesso per conto terzi: " + e);
            }
            if (ReceivedElectronicInvoicesUtils.isAutomaticAccountingActive()) {
                sOpe = "UPDATE "+C_CXXCF00F+" SET NONPFF = 0  WHERE NONPFF = 9999999 AND (" + condPhase1 + ")";;
                try {
                    try (Statement st = StatementFactory.newStatement()) {
                        st.executeUpdate(sOpe);
                    }
                } catch (Exception e) {
                    log.error("Errore in ripristino protocollazione manuale in XC dei documenti selezionati con attributo emesso per conto terzi in CX: " + e);
                }
            }
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }
    
}
