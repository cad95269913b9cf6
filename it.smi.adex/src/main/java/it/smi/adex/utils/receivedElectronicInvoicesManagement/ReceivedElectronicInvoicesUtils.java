/*
 * Matches the suppliers of received electronic invoices to accounts, or files coding requests for
 * them. It also links invoices to accounting registrations and gathers XML and attachment files
 * for PDF archiving, all through tables reached with StatementFactory. retrieveSuppliers works
 * down through lookInMemoryOrReadCGANA, selectCGANA and the request or memory writers, and each
 * step is reached only when the lookup before it found nothing usable. retrieveInvoices assigns
 * registrations and calls createPdf for each one, which fills the shared barcodePath array that is
 * read straight after to build the key of the map passed to a PDF report job. Static fields cache
 * several answers at first use: whether the automatic accounting table exists, the database level,
 * and the document-server connection test, which only clearToDocumental resets.
 */
package it.smi.adex.utils.receivedElectronicInvoicesManagement;

import com.ibm.as400.access.CharacterDataArea;
import com.ibm.as400.access.QSYSObjectPathName;
import com.lowagie.text.pdf.PdfReader;

import it.smi.adex.Messages;
import it.smi.adex.enums.ElectronicInvoiceType;
import it.smi.adex.enums.OverwriteDocumentsType;
import it.smi.adex.installation.galileoversions.AbstractInstaller;
import it.smi.adex.jobs.CreateReceivedElectronicInvoicesReportPdfJob;
import it.smi.adex.smb2util.Smb2Util;
import it.smi.adex.utils.FiscalityEnvironment;
import it.smi.adex.utils.LoginDocumentManagement;
import it.smi.adex.utils.StringUtils;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.adex.utils.reverseinvoicesintegration.ReverseInvoicesIntegrationUtils;
import it.smi.palmax.connection.ConnectionFactory;
import it.smi.palmax.remoting.iseries.connection.IConnectionISeries;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.PreferencesUtil;

public class ReceivedElectronicInvoicesUtils
{
	/**
	 * These suffixes are compared against upper-cased names, so attachment names ending in
	 * lower-case ".pdf" or ".zip" also match.
	 */
	private static final String	PDF					= ".PDF";
	private static final String	ZIP					= ".ZIP";

	/**
	 * Entries are read by position: index 0 for FTXCI00F, 1 for FTXCF00F and 11 for FTXCQ00F.
	 * Reordering the array changes which tables the constants below resolve to.
	 */
	private static final String[]	files				= new String[] { 
                                                                                "FTXCI00F",
                                                                                "FTXCF00F",
                                                                                "FTXCA00F",
                                                                                "FTXCB00F",
                                                                                "FTXCD00F",
                                                                                "FTXCG00F",
                                                                                "FTXCJ00F",
                                                                                "FTXCK00F",
                                                                                "FTXCL00F",
                                                                                "FTXCM00F",
                                                                                "FTXCO00F",
                                                                                "FTXCQ00F",
                                                                                "FTXCR00F",
                                                                                "FTXCS00F",
                                                                                "FTXCT00F",
                                                                                "FTXCV00F",
                                                                                "FTXCZ00F"
                                                                            };

	/**
	 * Each C_ constant is resolved once through SqlLibrary when the class loads and is then
	 * concatenated into SQL text, so a library change after loading is not picked up.
	 */
	private static final String	C_FTXCI00F			= SqlLibrary.getInstance().getFileLibraryName(files[0]);
	private static final String	C_FTXCF00F			= SqlLibrary.getInstance().getFileLibraryName(files[1]);
	private static final String	C_FTXCQ00F			= SqlLibrary.getInstance().getFileLibraryName(files[11]);
	private static final String	C_CXXCI00F			= SqlLibrary.getInstance().getFileLibraryName("CXXCI00F");       
	private static final String	C_CXXCF00F			= SqlLibrary.getInstance().getFileLibraryName("CXXCF00F");
	private static final String	C_CGMOV00F			= SqlLibrary.getInstance().getFileLibraryName("CGMOV00F");
	private static final String	C_CGLEG00F			= SqlLibrary.getInstance().getFileLibraryName("CGLEG00F");
	private static final String	C_CGMOV01F			= SqlLibrary.getInstance().getFileLibraryName("CGMOV01F");
    private static final String C_SMTAB00F          = SqlLibrary.getInstance().getFileLibraryName("SMTAB00F");
    private static final String  C_FTXCTE0F          = SqlLibrary.getInstance().getFileLibraryName("FTXCTE0F");
    
    private static final String C_CGANA01J          = SqlLibrary.getInstance().getFileLibraryName("CGANA01J"); 
    private static final String C_ABDOC01J          = SqlLibrary.getInstance().getFileLibraryName("ABDOC01J");
    private static final String C_CGANA07F          = SqlLibrary.getInstance().getFileLibraryName("CGANA07F");
    private static final String C_CGANA03F          = SqlLibrary.getInstance().getFileLibraryName("CGANA03F");
    
    private static final String C_CXLVL00F          = SqlLibrary.getInstance().getFileLibraryName("CXLVL00F");
    private static final String C_CGANP00F          = SqlLibrary.getInstance().getFileLibraryName("CGANP00F"); 
    
    /**
     * The library is kept apart from the bare table name below so that checkIfAreNewFilesChanges
     * can look the table up in the system catalog by schema and name.
     */
    private static final String CXLVL00F_LIB          = SqlLibrary.getInstance().getLibrary("CXLVL00F");
    private static final String CXLVL00F          = "CXLVL00F";
	
	/**
	 * Two-element result of getBarcodePathPdf: element 0 holds BARCD1 and element 1 holds PATDDO,
	 * and both are empty when no document row matched. retrieveInvoices reads element 0 right
	 * after createPdf, so the value always belongs to the last invoice looked up.
	 */
	public static String[] barcodePath  = {"",""};                         
	
	/**
	 * Gives one row per VAT number among ledger entries with CLFOCP 'F' and an empty GESTCP.
	 * FORNITORE is the lowest account and NUMERO is the number of accounts, which selectCGANA uses
	 * to tell a single match from several.
	 */
	private static String selectCgana               = "SELECT PIVACA, MIN(CONTCA) AS FORNITORE, COUNT(CONTCA) AS NUMERO "
	    										+ "FROM "+C_CGANA01J
	    										+ " WHERE PIVACA = ? AND CLFOCP = 'F' AND GESTCP='' GROUP BY PIVACA";

	/**
	 * Stays null until the first successful catalog lookup in isAutomaticAccountingActive. A
	 * failed lookup leaves it null, so the next call queries again.
	 */
	private static Boolean isAutomaticAccountingActive = null;
	/**
	 * Filled by checkIfAreNewFilesChanges; once it is set, later calls skip the catalog and level
	 * queries.
	 */
	private static Integer dbLvlCX = null;
	
	/**
	 * Computed at class load: the Eclipse workspace when the platform runs, else the working
	 * directory.
	 */
	private static String wrkSpace = (org.eclipse.core.runtime.Platform.isRunning() ? ResourcesPlugin.getWorkspace().getRoot().getLocation().toString() : System.getProperty("user.dir"))+File.separator;
	
	/**
	 * Caches the outcome of testConnection, failures included. Null means not yet tested, and
	 * clearToDocumental sets it back to null.
	 */
	private static Boolean serverConnectionOk; 
	
	/**
	 * Set by the static block. It decides whether the union query in retrieveInvoices joins
	 * CGANA07F and tests COOPC7, or relies on CGANA03F alone.
	 */
	private static boolean existsCoopc7;
	
    private static final Logger log = Logger.getLogger(ReceivedElectronicInvoicesUtils.class);
    
    /**
     * Set to true when an attachment PDF, whether loose or inside a zip, turns out to be
     * encrypted; nothing in this class resets it to false.
     */
    public static boolean attachmentCrypt = false;
	
    private static BigDecimal aspUsed =  BigDecimal.ZERO;
    
	static {

        	existsCoopc7 = true;
        	
        	// The query only probes for the COOPC7 column. Opening the result set is enough and no
        	// row is read; any SQLException, such as an unknown column or table, sets the flag to
        	// false.
        	final String selectCGANA07 = "SELECT COOPC7 FROM " + C_CGANA07F;
            
            try (Statement ps = StatementFactory.newReadOnlyStatement())
            {
                try (ResultSet rs = ps.executeQuery(selectCGANA07))
                {
                    existsCoopc7 = true;
                }
            }
            catch (SQLException e)
            {
                log.debug("Errore in reperimento tipologia soggetto conferimento olio " + selectCGANA07 + " ,causata da " + e);
                existsCoopc7 = false;
            }
	}
	
	/**
	 * True only for a non-empty path that names an existing file or directory. Null or empty gives
	 * false without touching the file system.
	 */
	public static boolean checkPathExistence(final String path)
	{
		if (StringUtils.isNotEmpty(path) && new File(path).exists()) {
			return true;
		}
		
		return false;
	}
	//RECUPERO PRESENZA FILE contabilizzazione automatica
	public static boolean isAutomaticAccountingActive() {
		// Answers from the cache once it is set. Otherwise it asks the system catalog whether a
		// table named CXXCF00F exists in the library SqlLibrary assigns to it, and any row means
		// yes. On an SQLException it logs and returns false without caching.
		if (isAutomaticAccountingActive != null) {
			return isAutomaticAccountingActive.booleanValue();
		}
		
		final String selectCheck = "SELECT * "+
									" FROM "+ SqlLibrary.getInstance().getSysTables() +
									" WHERE TABLE_SCHEMA = '"+SqlLibrary.getInstance().getLibrary("CXXCF00F")+ "' AND TABLE_NAME = 'CXXCF00F'";
				
		try (final PreparedStatement psAutomaticAccountingActive = StatementFactory.newPreparedStatement(selectCheck)) {
			try (final ResultSet rsAutomaticAccountingActive = psAutomaticAccountingActive.executeQuery()) {
				if (rsAutomaticAccountingActive.next()) {
					isAutomaticAccountingActive = true;
				} else {
					isAutomaticAccountingActive = false;
				}
				
				return isAutomaticAccountingActive;
				
			}
		}
		catch (SQLException e)
		{
			log.error("Errore in reperimento presenza file contabilizzazione automatica: " + e);
		}
		return false;
	}

		/**
		 * Walks each distinct supplier of downloaded invoices that still has no account (empty
		 * CONTO) and a non-empty VAT. Each one is left-joined to the FTXCTE0F memory on VAT,
		 * denomination, first name and last name. A non-null FORNITORE means the memory already
		 * holds the account, so it is written straight away; otherwise the VAT goes through
		 * lookInMemoryOrReadCGANA. The monitor advances one unit per row.
		 */
		public static void retrieveSuppliers(final int totalSupplier, IProgressMonitor monitor)
		{
			//INCLUDE ANCHE COGNOME E NOME CEDENTE PRESTATORE
			final String select = 	"SELECT IDCODCED, FORNITORE, DENOM, NOME, COGNOME, "+
										   	"DENOMCED, COGNOCED, NOMECED, "+
										   	"INDICED, CIVICED, COMUCED"+
			                        "	, IDPAECED"+   
			                        "	, CAPCED"+    
			                        "	, PROVCED"+   
			                        "	, CODFICED"+
								   	" , NAZICED "+
									" FROM "+ 
																			" (SELECT DISTINCT IDCODCED, DENOMCED, NOMECED, COGNOCED, INDICED, CIVICED, COMUCED"+
																			"	, IDPAECED"+   
																			"	, CAPCED"+    
																			"	, PROVCED"+   
																			"	, CODFICED"+
																			" , NAZICED "+	
																			" FROM "+ C_FTXCI00F +
																			" WHERE CONTO = '' AND DOWNLOAD = 'S' AND IDCODCED <> '') AS TABELLA"+
										   	" LEFT JOIN " + C_FTXCTE0F +" ON" +
										   	" IDCODCED = PARTITAIVA AND DENOMCED = DENOM AND NOMECED= NOME AND COGNOCED = COGNOME";

			final String selectPIVA = "SELECT * FROM " + C_FTXCTE0F + " WHERE  PARTITAIVA = ?";
			
			try (final PreparedStatement ps = StatementFactory.newPreparedStatement(select)) {
	            try (final ResultSet rs = ps.executeQuery()) {
	            	while (rs.next())
					{
						final String vatNumber = rs.getString("IDCODCED").trim();
						final String denomXml = rs.getString("DENOMCED");
						final String nomeXml = rs.getString("NOMECED");
						final String cognomeXml = rs.getString("COGNOCED");
						final String indirizzoXml = rs.getString("INDICED");
						final String civicoXml = rs.getString("CIVICED");
						final String comuneXml = rs.getString("COMUCED");
						final String idPaeseXml = rs.getString("IDPAECED");
						final String capXml = rs.getString("CAPCED");
						final String provinciaXml = rs.getString("PROVCED");
						final String codFiscaleXml = rs.getString("CODFICED");
						final String nazioneXml= rs.getString("NAZICED");
						
						if (rs.getString("FORNITORE") != null)
						{
							String supplier = rs.getString("FORNITORE").trim();
				            ReimDB.writeSupplier(vatNumber, supplier, denomXml, nomeXml, cognomeXml);
				            //RECUPERO PRESENZA FILE contabilizzazione automatica
				            if (isAutomaticAccountingActive()) {
				            	ReimDB.writeSupplierCX(vatNumber, supplier, denomXml, nomeXml, cognomeXml);
				            }
						} else {
							lookInMemoryOrReadCGANA(selectPIVA, vatNumber, denomXml, nomeXml, cognomeXml, indirizzoXml, civicoXml,
													comuneXml, idPaeseXml, capXml, provinciaXml, codFiscaleXml, nazioneXml);
						}
						monitor.worked(1);
					}

					// ReimDB.countSupplier runs once, after the loop, and only when the automatic
					// accounting table exists.
					if (isAutomaticAccountingActive()) {
						ReimDB.countSupplier();
					}
	            }
	        }
	        catch (SQLException e)
	        {
	            log.error("Errore in reperimento fornitori: " + e + "causata da " + select);
	        }
		}
		
		/**
		 * Second memory check, this time on the VAT alone. If FTXCTE0F has any row for this VAT,
		 * even under different names from the ones the outer join needed, nothing more is done for
		 * this supplier. Only a VAT absent from the memory goes on to the ledger lookup in
		 * selectCGANA.
		 */
		private static void lookInMemoryOrReadCGANA(final String selectPIVA, final String vatNumber, final String denomXml, final String nomeXml, 
													final String cognomeXml, final String indirizzoXml, final String civicoXml, 
													final String comuneXml, final String idPaeseXml, final String capXml, 
													final String provinciaXml, final String codFiscaleXml, final String nazioneXml)
		{
			try (final PreparedStatement psPIVA = StatementFactory.newPreparedStatement(selectPIVA)) {
				psPIVA.setString(1, vatNumber);
	            try (final ResultSet rsPIVA = psPIVA.executeQuery()) {
	            	if (!rsPIVA.next()) {
	            		selectCGANA(vatNumber, denomXml, nomeXml, cognomeXml, indirizzoXml, civicoXml,
	            					comuneXml, idPaeseXml, capXml, provinciaXml, codFiscaleXml, nazioneXml);
	            	} 
	            }
	        }
	        catch (SQLException e)
	        {
	            log.error("Errore reperimento partita IVA per esistenza: " + e + "causata da " + selectPIVA);
	        }
		}
		
		/**
		 * Looks the VAT up in the ledger view through selectCgana. Exactly one account: the pair
		 * is memorised and written. Several accounts: the 'R' mark that the request methods set on
		 * FLFORGAL is put back to blank for this VAT. No account: a coding request may be filed,
		 * but only when the getRichCodFor setting is on.
		 */
		private static void selectCGANA(final String vatNumber, final String denomXml, final String nomeXml, final String cognomeXml, 
										final String indirizzoXml, final String civicoXml, final String comuneXml, 
										final String idPaeseXml, final String capXml, final String provinciaXml, 
										final String codFiscaleXml, final String nazioneXml)
		{
			try (final PreparedStatement psSupplier = StatementFactory.newPreparedStatement(selectCgana)) {
				psSupplier.setString(1, vatNumber.trim());
		        try (final ResultSet rsSupplier = psSupplier.executeQuery()) {
		        	if (rsSupplier.next())
		        	{
		        		final String supplier = rsSupplier.getString("FORNITORE").trim();
		        		final int supplierNumber = rsSupplier.getInt("NUMERO");
		        		if (supplierNumber == 1) {
		        			readMemoryFlagAndWriteMemoryFile(vatNumber, supplier, denomXml, nomeXml, cognomeXml);
		        		} else {
		        			final String sqlUpdate = "UPDATE " + C_FTXCI00F + 
		        					" SET FLFORGAL = ' ' WHERE IDCODCED = ? AND FLFORGAL = 'R'" ;
		        			
		        			try (final PreparedStatement psUpdate = StatementFactory.newPreparedStatement(sqlUpdate)) {
		        				psUpdate.setString(1, vatNumber);
		        				psUpdate.executeUpdate();
		        			} catch (SQLException e) {
		        				log.error("Errore in aggiornamento del file FTXCI00F" 
		        						+ " per il campo FLFORGAL per richiesta di codifica eseguita: " 
		        						+ e + "causata da " + sqlUpdate);
		        			}
		        		}
		        	} else {
		        		if (SettingsUtils.getInstance().getRichCodFor()) {
		        			checkRequestFileCganp(vatNumber, denomXml, nomeXml, cognomeXml, indirizzoXml, civicoXml,
		        					comuneXml, idPaeseXml, capXml, provinciaXml, codFiscaleXml, nazioneXml);
		        		}
		        	}
		        }
		        catch (SQLException e)
		        {
		            log.error("Errore reperimento conto da cgana: " + e + "causata da " + selectCgana);
		        }
			}
			catch (SQLException e)
			{
				log.error("Errore reperimento conto da cgana: " + e + "causata da " + selectCgana);
			}
		}
		
		/**
		 * Prevents a second request for the same VAT. When CGANP00F already holds a row for it,
		 * nothing is inserted; only invoices of that VAT whose FLFORGAL is still blank are marked
		 * 'R', so they carry the same mark as the request already on file.
		 */
		private static void checkRequestFileCganp(final String vatNumber, final String denomXml, final String nomeXml,
												  final String cognomeXml, final String indirizzoXml, 
												  final String civicoXml, final String comuneXml, 
												  final String idPaeseXml, final String capXml,
												  final String provinciaXml, final String codFiscaleXml, 
												  final String nazioneXml)
		{
			final String selectReq = "SELECT CDDTAP FROM " + C_CGANP00F + " WHERE PIVAAP = ?";
			try (final PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(selectReq)) {
				ps.setString(1, vatNumber);
				try (ResultSet rs = ps.executeQuery()) {
					if (!rs.next()) {
						writeRequestFileCganp(vatNumber, denomXml, nomeXml, cognomeXml, indirizzoXml, civicoXml,
								comuneXml, idPaeseXml, capXml, provinciaXml, codFiscaleXml, nazioneXml);
					} else {
						final String sqlUpdate = "UPDATE " + C_FTXCI00F + 
								" SET FLFORGAL = 'R' WHERE FLFORGAL = ' ' AND IDCODCED = ?" ;
						
						try (final PreparedStatement psUpdate = StatementFactory.newPreparedStatement(sqlUpdate)) {
							psUpdate.setString(1, vatNumber);
							psUpdate.executeUpdate();
						} catch (SQLException e) {
							log.error("Errore in aggiornamento del file FTXCI00F" 
									+ " per il campo FLFORGAL per richiesta di codifica già eseguita: "
									+ e + "causata da " + sqlUpdate);
						}
					}
				}
			} catch (SQLException e) {
				log.error("Errore verifica se presente record in CGANP00F "
						+ e + "causato da " + selectReq);
			}
		}
		
		/**
		 * Builds one CGANP00F request row from the supplier data read from the invoice XML
		 * columns, then marks every invoice of the VAT with FLFORGAL 'R'. The mark is written only
		 * if the insert succeeded, because an insert failure returns early. Every text parameter
		 * is dereferenced, so none of them may be null.
		 */
		private static void writeRequestFileCganp(final String vatNumber, final String denomXml, final String nomeXml, 
												  final String cognomeXml, final String indirizzoXml, final String civicoXml, 
												  final String comuneXml, String idPaeseXml, String capXml, 
												  String provinciaXml, String codFiscaleXml,
												  final String nazioneXml)
		{
			String currentUser = "";
			BigDecimal dateCurrent = BigDecimal.ZERO;
			final String indirizzoCivicoXml = indirizzoXml.trim() + " " + civicoXml.trim();
			
			String nazioneCganp = "";
			String ragioneSocialeCganp = "";
			String ultRagioneSocialeCganp = "";
			String nomeCognomeCganp = "";
			String indirizzoCganp = "";
			String comuneCganp = "";
			String nomeCganp = "";
			String cognomeCganp = "";

			// Only suppliers outside IT get a nation code. The upper-cased country from the XML is
			// matched against characters 29–30 of XDATTB in the '01NZ' rows, and XCODTB becomes
			// the code. No match or a query error leaves the code empty, and the insert still goes
			// ahead.
			if (!nazioneXml.toUpperCase().trim().equals("IT"))
			{
				final String selectNazi = "SELECT XCODTB FROM " + C_SMTAB00F + 
						" WHERE XTIPTB = '01NZ' AND SUBSTR(XDATTB, 29, 2)=  ? ";
				
				try (final PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(selectNazi)) {
					ps.setString(1, nazioneXml.toUpperCase().trim());
					try (final ResultSet rs = ps.executeQuery()) {
						if (rs.next()) {
							nazioneCganp = rs.getString("XCODTB").trim();
						}
					} catch (SQLException e) {
						log.error("Errore reperimento Nazione da tabella contabile NZ " 
								  + e + "causato da " + selectNazi );
					}
				} catch (SQLException e) {
					log.error("Errore reperimento Nazione da tabella contabile NZ " 
							  + e + "causato da " + selectNazi );
				}
			}
			
			// The requester is written as "FPE - " plus the upper-cased user of the default
			// connection. The receipt date is today as an eight-digit yyyymmdd number, made by
			// dropping the dashes from the ISO form of LocalDate.
			currentUser = "FPE - "+ConnectionFactory.getInstance().getDefaultConnection().getCurrentUser().toUpperCase();
			dateCurrent = new BigDecimal(LocalDate.now().toString().replace("-",""));
			
			// With no denomination, first and last name joined by a space stand in for it. The
			// name is split over two columns: characters 1–40 go to DSCOAP, 41–70 go to DSULAP,
			// and anything past 70 is dropped. For example, a 75-character name puts 40 characters
			// in DSCOAP and 30 in DSULAP, and the last 5 are lost.
			if (StringUtils.isEmpty(denomXml)) {
				nomeCognomeCganp = nomeXml.trim() + " " + cognomeXml.trim();
				ragioneSocialeCganp = nomeCognomeCganp.length() > 40 ? nomeCognomeCganp.substring(0,40).trim() : nomeCognomeCganp.trim();
				if (nomeCognomeCganp.length() > 40) {
					ultRagioneSocialeCganp = nomeCognomeCganp.length() > 70 ? nomeCognomeCganp.substring(40,70).trim() : nomeCognomeCganp.substring(40).trim();
				}
			} else {
				ragioneSocialeCganp = denomXml.length() > 40 ? denomXml.substring(0,40).trim() : denomXml.trim();
				if (denomXml.length() > 40) {
					ultRagioneSocialeCganp = denomXml.length() > 70 ? denomXml.substring(40,70).trim() : denomXml.substring(40).trim();
				}
			}
			
			// Fixed widths for the remaining fields: address plus street number 60, municipality
			// 30, first name and last name 40 each. Province, postcode, country and tax code are
			// passed uncut.
			indirizzoCganp = indirizzoCivicoXml.length() > 60 ? indirizzoCivicoXml.substring(0,60).trim() : indirizzoCivicoXml.trim();
			
			comuneCganp = comuneXml.length() > 30 ? comuneXml.substring(0,30).trim() : comuneXml.trim();
			
			nomeCganp = nomeXml.length() > 40 ? nomeXml.substring(0,40).trim() : nomeXml.trim();
			
			cognomeCganp = cognomeXml.length() > 40 ? cognomeXml.substring(0,40).trim() : cognomeXml.trim();
			
			int i = 0;
			final String sqlInsert =  "INSERT INTO " + C_CGANP00F + 
					" (CDDTAP, DTRCAP, RICHAP, DSCOAP, DSULAP, INDIAP, CLFOAP, LOCAAP, PROVAP, CAPOAP, NAZIAP, CISOAP, PIVAAP, CDFIAP, " +
					"NOMSAP, COGSAP) " + 
					" VALUES ( ? , ? , ? , ? , ? , ? , ? , ? , ? , ? , ? , ? , ? , ? , ? , ? )";
			
			try (final PreparedStatement psInsert = StatementFactory.newPreparedStatement(sqlInsert)) {
				// When isConvMaiuscRichCodFor is on, the descriptive fields and codes are
				// upper-cased before binding; the VAT number is bound as it is.
				if (SettingsUtils.getInstance().isConvMaiuscRichCodFor()) {
					ragioneSocialeCganp = ragioneSocialeCganp.toUpperCase();
					ultRagioneSocialeCganp = ultRagioneSocialeCganp.toUpperCase();
					indirizzoCganp = indirizzoCganp.toUpperCase();
					comuneCganp = comuneCganp.toUpperCase();
					provinciaXml = provinciaXml.toUpperCase();
					capXml = capXml.toUpperCase();
					nazioneCganp = nazioneCganp.toUpperCase();
					idPaeseXml = idPaeseXml.toUpperCase();
					codFiscaleXml = codFiscaleXml.toUpperCase();
					nomeCganp = nomeCganp.toUpperCase();
					cognomeCganp = cognomeCganp.toUpperCase();
				}
				
				// The binding order must match the column list of sqlInsert one to one, because i
				// is incremented before each bind. Adding or removing a column means editing both
				// lists together. The record type "01" and the flag "F" are fixed values.
				i++;psInsert.setString(i, "01"); //TIPO DEL DATO
				i++;psInsert.setBigDecimal(i, dateCurrent); //DATA RICEZIONE
				i++;psInsert.setString(i, currentUser.trim()); //RICHIEDENTE
				i++;psInsert.setString(i, ragioneSocialeCganp.trim()); //RAGIONE SOCIALE (primi 40)
				i++;psInsert.setString(i, ultRagioneSocialeCganp.trim()); //RAGIONE SOCIALE (da 41 a 70)
				i++;psInsert.setString(i, indirizzoCganp.trim()); //INDIRIZZO/CIVICO
				i++;psInsert.setString(i, "F"); //FORNITORE DI DEFAULT
				i++;psInsert.setString(i, comuneCganp.trim()); //COMUNE
				i++;psInsert.setString(i, provinciaXml.trim()); //PROVINCIA
				i++;psInsert.setString(i, capXml.trim()); //CAP
				i++;psInsert.setString(i, nazioneCganp.trim()); //SIGLA NAZIONE
				i++;psInsert.setString(i, idPaeseXml.trim()); //SIGLA STATO PAESE
				i++;psInsert.setString(i, vatNumber.trim()); //PIVA
				i++;psInsert.setString(i, codFiscaleXml.trim()); //COD FISCALE
				i++;psInsert.setString(i, nomeCganp.trim()); //NOME
				i++;psInsert.setString(i, cognomeCganp.trim()); //COGNOME
				
				psInsert.executeUpdate();
			} catch (SQLException e) {
				log.error("Errore in scrittura file CGANP00F per richiesta codifica: "
						  + e + "causata da " + sqlInsert);
				return;
			}
			
			// Unlike the update in checkRequestFileCganp, this one does not test FLFORGAL, so
			// every invoice of the VAT is marked 'R' after a new request.
			final String sqlUpdate = "UPDATE " + C_FTXCI00F + 
									   " SET FLFORGAL = 'R' WHERE IDCODCED = ?" ;
			
			try (final PreparedStatement psUpdate = StatementFactory.newPreparedStatement(sqlUpdate)) {
				psUpdate.setString(1, vatNumber);
				psUpdate.executeUpdate();
			} catch (SQLException e) {
				log.error("Errore in aggiornamento del file FTXCI00F" + 
							" per il campo FLFORGAL per richiesta di codifica eseguita: " 
						  + e + "causata da " + sqlUpdate);
			}
		}
		
		/**
		 * Stores the supplier–VAT pair in FTXCTE0F unless ReimDB.getMemoryFlag returns "S" for
		 * this supplier. It then writes the supplier through ReimDB in every case, plus the CX
		 * variant when the automatic accounting table exists. getMemoryFlag must not return null,
		 * since equals is called on its result.
		 */
		private static void readMemoryFlagAndWriteMemoryFile(final String vatNumber, final String supplier, 
															 final String denomXml, final String nomeXml, 
															 final String cognomeXml)
		{
			//MEMORIA PER CHIAVE FORNITORE-PARTITA IVA
			//inserisco se l'azienda ha sempre un solo conto si popola file di memoria
			String sqlInsert =  "INSERT INTO " + C_FTXCTE0F +" (FORNITORE, PARTITAIVA, DENOM, NOME,COGNOME) " + 
								 "VALUES (?, ?,?,?,?)";
			//LETTURA flag per memoria
			if (!ReimDB.getMemoryFlag(supplier).equals("S")) {
				try (PreparedStatement pInsert = StatementFactory.newPreparedStatement(sqlInsert)) {
					int i = 0;
					pInsert.setString(++i, supplier);
					pInsert.setString(++i,vatNumber);
					pInsert.setString(++i,denomXml);
					pInsert.setString(++i,nomeXml);
					pInsert.setString(++i, cognomeXml);
					pInsert.execute();
				} catch (SQLException e) {
					log.error("Errore in scrittura file FTXCTE0F: " 
							  + e + "causata da " + sqlInsert);
				}
			}
			
			ReimDB.writeSupplier(vatNumber, supplier, denomXml, nomeXml, cognomeXml);
	        //RECUPERO PRESENZA FILE contabilizzazione automatica
	        if (isAutomaticAccountingActive()) {
	        	ReimDB.writeSupplierCX(vatNumber, supplier, denomXml, nomeXml, cognomeXml);
	        }
		}
	    
	    /**
	     * Reads the data area DSIEXCEE, found through the library list on the current iSeries
	     * connection, and returns its characters at zero-based positions 12 to 21, trimmed. Any
	     * failure returns an empty string: a missing data area, a connection that is not iSeries,
	     * or a shorter value. retrieveInvoices skips its San Marino pass when the result is empty.
	     */
	    public static String retrievingSelfInvoiceSupplier()
	    {
	    	String autoInvoiceSupplier = "";
	    	
	    	try
	    	{
	    		final IConnectionISeries connection = (IConnectionISeries)ConnectionFactory.getInstance().getCurrentISeriesConnection();
		
        		final QSYSObjectPathName path = new QSYSObjectPathName("*LIBL", "DSIEXCEE", "DTAARA");
        		final CharacterDataArea dataArea = new CharacterDataArea(connection.getConnection(), path.getPath());
        		autoInvoiceSupplier = dataArea.read().substring(12, 22).trim();
    		} 
    		catch (Exception e)
    		{
    			autoInvoiceSupplier = "";
    		} 
	    	
	    	return autoInvoiceSupplier;
	    }

	    /**
	     * Links downloaded invoices without a protocol (NPROFF 0) to accounting registrations, and
	     * returns how many candidate rows its two queries produced. A general query, whose form
	     * depends on the installed version, is followed by a pass limited to suppliers whose
	     * country is 'SM'. Candidates already used by an invoice are skipped. The rest are stored
	     * through ReimDB and, outside the preference page, queued for PDF creation. The returned
	     * count includes the skipped rows.
	     */
	    public static int retrieveInvoices(final int minimumDate, final IProgressMonitor monitor, final Boolean prefPage)
		{
	    	final Map<String, String> invoicesMap = new HashMap<String, String>();
	    	
	    	String selectRetrieveInvoices = "";
	    	
	     	int invoicesNumber = 0, invoicesNumberGlobal = 0;
	    	boolean isSmiVersionGreaterThanV901504 = false;
	    	boolean isSmiVersionV91519 = false;
	    	// From the preference page both version flags stay false. The older query form without
	    	// NDOCCM is used, no version is read for these flags, and the monitor and PDF creation
	    	// are left alone further down.
	    	if (prefPage) {
	    		isSmiVersionGreaterThanV901504 = false;
	    	} else {
	    		try {
	    			// Versions are compared through the text of their enum constants, so the order
	    			// is that of String.compareTo. A failure to read the version leaves the flag
	    			// false.
	    			isSmiVersionGreaterThanV901504 = AbstractInstaller.getSmiVersion().toString().compareTo(AbstractInstaller.SmiVersion.V901504.toString()) >= 0;
			    }
	    		catch (final Exception e1) {
	    			log.error("Errore in reperimento versione di Galileo per sql di reperimento protocolli di contabilizzazione: " + e1);
			    }
		    	try  {
		    		isSmiVersionV91519 = AbstractInstaller.getSmiVersion().toString().compareTo(AbstractInstaller.SmiVersion.V901519.toString()) >= 0;
		    	} catch (final Exception e) {
		    		//SE ERRORE PROSEGUO, SE TROVA ERRORE, NON APPLICO MODIFICHE PER PARTITE IVA CONFERENTI
		    		log.error("Errore in reperimento versione di Galileo per sql di reperimento protocolli di contabilizzazione per conferenti");
		    	}
	    	}
	    	
	    	// In the newer form, the inner query groups candidate registrations by account,
	    	// registration date and number, keeping those matched by at most one invoice row; the
	    	// outer query then keeps invoices matched by at most one registration. A candidate's
	    	// first row (NRRGCM 1) must carry the invoice's account, or CONSCM when it is set. It
	    	// must also have the same document date, an NDOCCM equal to the invoice number
	    	// ignoring case and blanks, and a register whose '01GI' entry has 'A' at XDATTB
	    	// position 57.
	    	if (isSmiVersionGreaterThanV901504) {
				selectRetrieveInvoices = "SELECT MIN(CONTO) AS CONTO, MIN(DATAREG) AS DATAREG, MIN(NUMERO) AS NUMERO, MIN(PROTOC) AS PROTOC, MIN(NDOCCM) AS NDOCCM, PROGID, PROGFATT, MIN(ANNO) AS ANNO, MIN(REGISTRO) AS REGISTRO, MIN(NOMEXML) AS NOMEXML,  MIN(DATARICE) AS DATARICE FROM "+
						 "(SELECT DISTINCT FI.CONTO, DTRGCM AS DATAREG, NONPCM AS NUMERO, MIN(NPROCM) AS PROTOC, MIN(NDOCCM) AS NDOCCM, MIN(FF.PROGID) AS PROGID, MIN(FF.PROGFATT) AS PROGFATT, MIN(AAPRCM) AS ANNO, MIN(TPGICM) AS REGISTRO, MIN(NOMEXML) AS NOMEXML, MIN(DATARICE) AS DATARICE FROM "+ C_FTXCF00F +" FF"+ 	
										" LEFT JOIN " + C_FTXCI00F + 
										" FI ON FF.PROGID = FI.PROGID"+ 
												" LEFT JOIN ("+
												" SELECT AAPRCM, NONPCM, DTRGCM, NRDOCM, CAUSCM, DTDOCM, (CASE WHEN CONSCM <> '' THEN CONSCM ELSE CONTCM END) AS CONTCM, TPGICM, NPROCM, NDOCCM FROM " + 
												C_CGMOV00F +
												" WHERE " +
												" TPGICM <> '' AND CONTCM <> '' AND NRRGCM = 1" +
												") AS CGMOV00F"+
												" ON CONTCM = FI.CONTO AND DTDOCM = FF.DATAFATT" +
												
												//SE NON AUTOFATTURA LA REGISTRAZIONE NON PUO' ESSERE ANTERIORE ALLA DATA DI RICEZIONE
												" AND (FF.ATTRIDOC ='A' OR FF.ATTRIDOC = 'CC' OR( FF.ATTRIDOC NOT IN ('A', 'CC') AND DTRGCM >= FI.DATARICE))" +
												
												" INNER JOIN " + C_SMTAB00F + " ON TPGICM = XCODTB AND XTIPTB = '01GI' AND SUBSTR(XDATTB, 57, 1) = 'A'" +
												" WHERE FF.ATTRIDOC NOT IN('AN', 'DN', 'PM') AND FF.NPROFF = 0 AND CONTO <> '' AND DOWNLOAD = 'S' AND" +
												" TRIM(UPPER(NDOCCM)) = TRIM(UPPER(NUMEFATT))" + 
												" AND DTDOCM = DATAFATT" + 
												" GROUP BY FI.CONTO, DTRGCM, NONPCM HAVING COUNT(FI.CONTO) <= 1 ";
				
				// From V901519, a second select is unioned in for ATTRIDOC 'A ' invoices. It drops
				// the account match and instead requires the registration's account to have COOPC7
				// or COOPAD equal to 'D' or 'G'. COOPC7 is tested only when the static probe found
				// that column.
				if (isSmiVersionV91519) {
					selectRetrieveInvoices = selectRetrieveInvoices.trim()+ 
											" UNION "+ 
											" SELECT DISTINCT FI.CONTO, DTRGCM AS DATAREG, NONPCM AS NUMERO, MIN( NPROCM ) AS PROTOC,	"+ 
											"MIN( NDOCCM ) AS NDOCCM, MIN( FF.PROGID ) AS PROGID, MIN( FF.PROGFATT ) AS PROGFATT, MIN( AAPRCM ) AS ANNO, "+ 
											"MIN( TPGICM ) AS REGISTRO, MIN( NOMEXML ) AS NOMEXML, MIN(DATARICE) AS DATARICE FROM "+ 
											C_FTXCF00F + " FF LEFT JOIN " + C_FTXCI00F + " FI ON FF.PROGID =	FI.PROGID "+ 
											"LEFT JOIN(SELECT	AAPRCM, NONPCM, DTRGCM, NRDOCM, CAUSCM, DTDOCM, (CASE WHEN CONSCM <> '' THEN CONSCM	ELSE CONTCM	END) AS CONTCM,	TPGICM,	NPROCM,	NDOCCM FROM "+ 
											C_CGMOV00F +" WHERE TPGICM <> '' AND CONTCM <> '' AND NRRGCM = 1) AS CGMOV00F ON DTDOCM = FF.DATAFATT"+ 
											" AND (FF.ATTRIDOC ='A' OR FF.ATTRIDOC = 'CC' OR( FF.ATTRIDOC NOT IN ('A', 'CC') AND DTRGCM >= FI.DATARICE)) " +
											"INNER JOIN " + C_SMTAB00F + 
											" ON TPGICM = XCODTB	AND XTIPTB = '01GI'	AND SUBSTR( XDATTB, 57, 1 )= 'A' ";
					
					if (existsCoopc7) {
						selectRetrieveInvoices = selectRetrieveInvoices.trim() + " LEFT JOIN " + C_CGANA07F +
								" ON CONTCM = CONTC7 LEFT JOIN " + C_CGANA03F + 
								" ON CONTCM = CONTAD WHERE FF.ATTRIDOC = 'A ' AND	FF.NPROFF = 0 AND CONTO <> '' AND DOWNLOAD = 'S' AND TRIM(UPPER(NDOCCM))= TRIM(UPPER(NUMEFATT))"+ 
								" AND (COOPC7 IN ('D', 'G') OR COOPAD IN ('D', 'G'))"+ 
								" AND DTDOCM = DATAFATT GROUP BY FI.CONTO, DTRGCM, NONPCM HAVING	COUNT( FI.CONTO ) <= 1";
					} else {
						selectRetrieveInvoices = selectRetrieveInvoices.trim() + " LEFT JOIN " + C_CGANA03F +
								" ON CONTCM = CONTAD WHERE FF.ATTRIDOC = 'A ' AND	FF.NPROFF = 0 AND CONTO <> '' AND DOWNLOAD = 'S' AND TRIM(UPPER(NDOCCM))= TRIM(UPPER(NUMEFATT))"+ 
								" AND COOPAD IN ('D', 'G')"+ 
								" AND DTDOCM = DATAFATT GROUP BY FI.CONTO, DTRGCM, NONPCM HAVING	COUNT( FI.CONTO ) <= 1";
					}
				}
						
		    	// The closing parenthesis and the outer GROUP BY are appended after the optional
		    	// union, so both inner selects feed the same per-invoice filter.
		    	selectRetrieveInvoices = selectRetrieveInvoices.trim()+	") AS RESULT_TABLE";
	       		selectRetrieveInvoices = selectRetrieveInvoices + " GROUP BY PROGID, PROGFATT HAVING COUNT(PROGID) <= 1 ORDER BY PROGID DESC, PROGFATT";
	    	} else {
	    		// In the older form, without NDOCCM, the invoice number is compared with the text
	    		// after the six-character "NRDOC:" prefix of a CGMOV01F note, when such a note
	    		// exists and ATTRIDOC is not 'A'. Otherwise two numbers match when the digits of
	    		// one appear inside the other, so 123 matches 12345. ESTR_CORR joins date, number,
	    		// year, register, '_' and the note for parsing below. Invoices with several
	    		// registrations survive when a note is present.
	    		selectRetrieveInvoices = "SELECT MIN(CONTO) AS CONTO, MIN(DATAREG) AS DATAREG, MIN(NUMERO) AS NUMERO, MIN(PROTOC) AS PROTOC, PROGID, PROGFATT, MIN(ANNO) AS ANNO, MIN(REGISTRO) AS REGISTRO, MIN(NOMEXML) AS NOMEXML, MIN(NRDOCOMM) AS NRDOCOMM, MIN(DATARICE) AS DATARICE, MIN(DIGITS(DATAREG) CONCAT DIGITS(NUMERO) CONCAT ANNO CONCAT REGISTRO CONCAT '_' CONCAT NRDOCOMM) AS ESTR_CORR FROM "+
							 "(SELECT DISTINCT FI.CONTO, DTRGCM AS DATAREG, NONPCM AS NUMERO, MIN(NONPCM) AS PROTOC, MIN(FF.PROGID) AS PROGID, MIN(FF.PROGFATT) AS PROGFATT, MIN(AAPRCM) AS ANNO, MIN(TPGICM) AS REGISTRO, MIN(NOMEXML) AS NOMEXML, MIN(DSAGCC) AS NRDOCOMM, MIN(DATARICE) AS DATARICE FROM "+ C_FTXCF00F +" FF"+
									" LEFT JOIN " + C_FTXCI00F + 
									" FI ON FF.PROGID = FI.PROGID"+
											" LEFT JOIN ("+
											" SELECT AAPRCM, NONPCM, DTRGCM, NRDOCM, CAUSCM, DTDOCM, (CASE WHEN CONSCM <> '' THEN CONSCM ELSE CONTCM END) AS CONTCM, TPGICM FROM " + 
											C_CGMOV00F +
											" WHERE " +
											" TPGICM <> '' AND CONTCM <> '' AND NRRGCM = 1" +
											") AS CGMOV00F"+
											" ON CONTCM = FI.CONTO AND DTDOCM = FF.DATAFATT" +
											//SE NON AUTOFATTURA LA REGISTRAZIONE NON PUO' ESSERE ANTERIORE ALLA DATA DI RICEZIONE
											" AND (FF.ATTRIDOC ='A' OR FF.ATTRIDOC = 'CC' OR( FF.ATTRIDOC NOT IN ('A', 'CC') AND DTRGCM >= FI.DATARICE))" +
											" LEFT JOIN ( SELECT NRRGCC, AAPRCC, TPGICC, NONPCC, MIN(TRIM(SUBSTR(DSAGCC, 7))) AS DSAGCC FROM " + C_CGMOV01F + " WHERE NRRGCC = 1 AND SUBSTR(DSAGCC, 1, 6) = 'NRDOC:'" +
											" GROUP BY NRRGCC, AAPRCC, TPGICC, NONPCC) AS CGMOV01F"+
											" ON AAPRCC = AAPRCM AND TPGICC = TPGICM AND NONPCC = NONPCM" +
											" INNER JOIN " + C_SMTAB00F + " ON TPGICM = XCODTB AND XTIPTB = '01GI' AND SUBSTR(XDATTB, 57, 1) = 'A'" +
											" WHERE FF.ATTRIDOC NOT IN('AN', 'DN', 'PM') AND FF.NPROFF = 0 AND CONTO <> '' AND DOWNLOAD = 'S' AND" + 
											" CASE WHEN(DSAGCC IS NOT NULL AND DSAGCC <> '' AND FF.ATTRIDOC<>'A')" + 
										  	" THEN CASE WHEN TRIM(UPPER(DSAGCC)) = TRIM(UPPER(NUMEFATT)) THEN '1' ELSE '0' END" + 
										  	" ELSE CASE WHEN('''%' CONCAT TRIM(CHAR(NUMFATNUM)) CONCAT '%''' LIKE '''%' CONCAT TRIM( CHAR( NRDOCM )) CONCAT '%'''" + 
										  	" OR '''%' CONCAT TRIM( CHAR( NRDOCM )) CONCAT '%''' LIKE '''%' CONCAT TRIM(CHAR(NUMFATNUM)) CONCAT '%''') THEN '1' ELSE '0' END" +
										  	" END = '1'" +
										  	" AND DTDOCM = DATAFATT" + 
										  	" GROUP BY FI.CONTO, DTRGCM, NONPCM HAVING COUNT(FI.CONTO) <= 1) AS RESULT_TABLE" +
										  	" GROUP BY PROGID, PROGFATT HAVING (COUNT(PROGID) <= 1 OR MAX(NRDOCOMM) IS NOT NULL)" +
										  	" ORDER BY PROGID DESC, PROGFATT";
	    	}
	    	
	    	// The rows are counted with last() and getRow() and then the cursor is rewound with
	    	// beforeFirst(), so the result set must be scrollable. The count sizes the monitor
	    	// task and is added to the return value.
	    	try (final Statement readStatement = StatementFactory.newReadOnlyStatement()) {
	    	try (final ResultSet rsRetrieveInvoices = readStatement.executeQuery(selectRetrieveInvoices)) {
	    		rsRetrieveInvoices.last();
				invoicesNumber = rsRetrieveInvoices.getRow();
				rsRetrieveInvoices.beforeFirst();
				
				if (!prefPage) {
					monitor.beginTask("Assegnazione estremi contabili...", invoicesNumber);
		            monitor.setTaskName("Assegnazione estremi contabili...");
				}
				
	    	
				if (invoicesNumber != 0)
				{
					invoicesMap.clear();
					while (rsRetrieveInvoices.next())
					{
						BigDecimal registrationDate, operationNumber, documentNumber;
						String operationYear, vatRegistry, correctAccountingDetails;
						
						final BigDecimal progressiveId = rsRetrieveInvoices.getBigDecimal("PROGID");
						final BigDecimal invoiceId = rsRetrieveInvoices.getBigDecimal("PROGFATT");
						final String xmlName = rsRetrieveInvoices.getString("NOMEXML").trim();
						final BigDecimal receivingDate = rsRetrieveInvoices.getBigDecimal("DATARICE");
						
						if (isSmiVersionGreaterThanV901504) {
							registrationDate = rsRetrieveInvoices.getBigDecimal("DATAREG");
							operationNumber = rsRetrieveInvoices.getBigDecimal("NUMERO");
							documentNumber = rsRetrieveInvoices.getBigDecimal("PROTOC");
							operationYear = rsRetrieveInvoices.getString("ANNO").trim();
							vatRegistry = rsRetrieveInvoices.getString("REGISTRO").trim();
						}
						//CASO DI VERSIONE SMI < V901504
						else {
							// When ESTR_CORR is filled, its fixed positions override the grouped
							// columns. Characters 0–7 give the registration date, 8–14 the
							// operation number (also used as document number), 15 the year and 16
							// the register. This holds only if DIGITS yields exactly 8 and 7
							// digits for those two columns.
							correctAccountingDetails = rsRetrieveInvoices.getString("ESTR_CORR");
							
							if (StringUtils.isEmpty(correctAccountingDetails)) {
								registrationDate = rsRetrieveInvoices.getBigDecimal("DATAREG");
								operationNumber = rsRetrieveInvoices.getBigDecimal("NUMERO");
								documentNumber = rsRetrieveInvoices.getBigDecimal("PROTOC");
								operationYear = rsRetrieveInvoices.getString("ANNO").trim();
								vatRegistry = rsRetrieveInvoices.getString("REGISTRO").trim();
							} else {
								registrationDate = new BigDecimal(correctAccountingDetails.trim().substring(0, 8));
								operationNumber = new BigDecimal(correctAccountingDetails.trim().substring(8, 15));
								documentNumber = new BigDecimal(correctAccountingDetails.trim().substring(8, 15));
								operationYear = correctAccountingDetails.trim().substring(15, 16);
								vatRegistry = correctAccountingDetails.trim().substring(16, 17);
							}
						}
						
						final String selectFTXCF = "SELECT COUNT(*) AS CONT "
						.concat("FROM ")
						.concat(C_FTXCF00F)
						.concat(" WHERE AAPRFF = ? AND TPGIFF = ? AND NONPFF = ?"); 
						
						//SALTO LA REGISTRAZIONE SE GIA' ASSEGNATA AD UNA FATTURA O SE IL CONTROLLO FALLISCE
						try (final PreparedStatement psSelect = StatementFactory.newPreparedStatement(selectFTXCF))
						{
							int i = 0;
							psSelect.setString(++i, operationYear);
							psSelect.setString(++i, vatRegistry);
							psSelect.setBigDecimal(++i, operationNumber);
							
							try (ResultSet rsSelect = psSelect.executeQuery())
							{
								// COUNT(*) without GROUP BY returns exactly one row, so CONT
								// decides. Any FTXCF00F row that already holds this year, register
								// and number means the registration is taken.
								if (rsSelect.next() && rsSelect.getInt("CONT") != 0)
								{
									continue;
								}
							}
						}
						catch (Exception e1)
						{
							log.error("Errore in controllo che la registrazione non sia già stata assegnata ad una fattura " + e1 + " causata da " + selectFTXCF);
							continue;
						}
						
						// The protocol is stored before the PDF decision. createPdf then refreshes
						// barcodePath for this invoice, and the map key is built from that fresh
						// value, so the two calls must stay in this order. For example,
						// progressive id 15, invoice id 2 and barcode B give the key "15;2;B",
						// mapped to the XML name.
						ReimDB.protocolUpdate(progressiveId, invoiceId, operationYear, vatRegistry, operationNumber, registrationDate, documentNumber);
						if (!prefPage && createPdf(registrationDate, progressiveId.toString(), invoiceId.toString())) {
							invoicesMap.put(progressiveId.toString().concat(";").concat(invoiceId.toString()).concat(";").concat(barcodePath[0]),
									   		 xmlName);
						}
						
						log.debug("Reperimento mappa per creazione PDF - assegna estremi " + invoicesMap.size());
						
						if (!prefPage) {
							monitor.worked(1);
						}
						
						// This extraction check runs even when no PDF is queued and from the
						// preference page, using the DATARICE of the same row.
						if (ReverseInvoicesIntegrationUtils.isCallExtractFromFpe(progressiveId, invoiceId, receivingDate)) {
							ReverseInvoicesIntegrationUtils.exctractCallFromFpe(operationYear, vatRegistry, operationNumber, BigDecimal.ZERO, 
									 						   				    registrationDate, receivingDate, "", 
									 						   				    progressiveId, invoiceId);
						}
					}
				}
	    	}
	    	}
	    	catch (Exception e)
			{
				log.error("Errore in reperimento protocolli di contabilizzazione: " + e + "causata da " + selectRetrieveInvoices);
    		}
		    
		    // The first pass's row count is saved before invoicesNumber is reused for the San
		    // Marino pass. A failure in the first query leaves whatever count had been read,
		    // possibly 0.
		    invoicesNumberGlobal = invoicesNumber;
		    invoicesNumber = 0;
		    
		    //Parte relativa alle autofatture elettroniche di San Marino (versione minima SMI V80J412)
		    try {
			    // The San Marino pass needs version V80J412 or later and a non-empty value from
			    // retrievingSelfInvoiceSupplier. Any exception here, including one from the
			    // version read, skips the pass.
			    if ((AbstractInstaller.getSmiVersion().toString().compareTo(AbstractInstaller.SmiVersion.V80J412.toString()) >= 0) 
			    		 && (!retrievingSelfInvoiceSupplier().isEmpty())) {
			    	// Starts from registrations with an empty register (TPGICM '') on the
			    	// invoice's account, dated on or after receipt. From each, it follows CGLEG00F
			    	// to a linked registration CF whose first row has a register marked 'A' in
			    	// '01GI', and takes date, number, year and register from CF. PROTOC falls back
			    	// to the operation number when the lowest NPROCM is 0. Only invoices with an
			    	// FTXCQ00F row whose NATURATOT is non-empty are considered.
			    	selectRetrieveInvoices = "SELECT  DISTINCT FI.CONTO, CF.DTRGCM AS DATAREG, CF.NONPCM AS NUMERO,"
			    						   + "CASE WHEN MIN(CF.NPROCM) = 0 THEN CF.NONPCM ELSE MIN(CF.NPROCM) END AS PROTOC, " + (isSmiVersionGreaterThanV901504 ? "MIN(CGMOV.NDOCCM)" : "''") + " AS NDOCCM, MIN(FF.PROGID) AS PROGID, "
			    						   + "MIN(FF.PROGFATT) AS PROGFATT, MIN(Cf.AAPRCM) AS ANNO, MIN(CF.TPGICM) AS REGISTRO, MIN(NOMEXML) AS NOMEXML, "
			    						   + "MIN(DATARICE) AS DATARICE FROM " + C_FTXCF00F+ " FF LEFT JOIN " + C_FTXCI00F + " FI ON FF.PROGID = FI.PROGID"
			    						   + " INNER JOIN " + C_FTXCQ00F+" AS FQ"	
			    						   + " ON FQ.PROGID = FF.PROGID AND FQ.PROGFATT = FF.PROGFATT AND NATURATOT <> ''"
						                   + " LEFT JOIN"+
			    						   " (SELECT DTOPCM, NONPCM, TPGICM, AAPRCM, CONTCM, DTRGCM, NRRGCM, " + (isSmiVersionGreaterThanV901504 ? "NDOCCM, " : "") + "NRDOCM, DTDOCM"
			    						   + " FROM "+C_CGMOV00F+" WHERE " 
			    				           + " TPGICM = '' AND CONTCM <> '')"+
			    						   " AS CGMOV ON CGMOV.CONTCM = FI.CONTO AND CGMOV.DTRGCM >= FI.DATARICE"
			    						   + " LEFT JOIN "+C_CGLEG00F+
			    						   " ON CGMOV.DTOPCM = DTO100 AND CGMOV.NONPCM = NON100 AND CGMOV.TPGICM = TPG100"
			    						   + " AND CGMOV.AAPRCM = AAP100 LEFT JOIN "+C_CGMOV00F+ " AS CF ON AAP200 = CF.AAPRCM" 
			    						   + " AND TPG200 = CF.TPGICM AND NON200 = CF.NONPCM AND CF.NRRGCM = 1"  
			    						   + " INNER JOIN " + C_SMTAB00F + " ON CF.TPGIcm = XCODTB AND XTIPTB = '01GI' AND SUBSTR(XDATTB, 57, 1) = 'A'";
					    	
			    	// Without NDOCCM, the "NRDOC:" notes of CF are joined too. The WHERE clause
			    	// below then accepts either a direct document number match or the note and
			    	// digit-containment test of the older general query.
			    	if (!isSmiVersionGreaterThanV901504) {
			    		selectRetrieveInvoices = selectRetrieveInvoices+" LEFT JOIN ( SELECT NRRGCC, AAPRCC, TPGICC, NONPCC, MIN(TRIM(SUBSTR(DSAGCC, 7))) AS DSAGCC FROM " + C_CGMOV01F + " WHERE NRRGCC = 1 AND SUBSTR(DSAGCC, 1, 6) = 'NRDOC:'" +
												" GROUP BY NRRGCC, AAPRCC, TPGICC, NONPCC) AS CGMOV01F" +
												" ON AAPRCC = CF.AAPRCM AND TPGICC = CF.TPGICM AND NONPCC = CF.NONPCM";
			    	}
	
			    								
			    	selectRetrieveInvoices = selectRetrieveInvoices+" WHERE CGMOV.DTDOCM = FF.DATAFATT AND CGMOV.DTRGCM >= FI.DATARICE"+
			    							" AND FF.ATTRIDOC NOT IN('AN', 'DN', 'PM') AND FF.NPROFF = 0"+
			    							" AND CONTO <> '' AND DOWNLOAD = 'S'"+
			    							" AND (TRIM(UPPER(" + (isSmiVersionGreaterThanV901504 ? "CGMOV.NDOCCM" : "CHAR(CGMOV.NRDOCM)") + ")) = TRIM(UPPER(NUMEFATT))";
					if (!isSmiVersionGreaterThanV901504) {
						selectRetrieveInvoices = selectRetrieveInvoices + " OR CASE WHEN(DSAGCC IS NOT NULL AND DSAGCC <> '' AND FF.ATTRIDOC<>'A')" + 
						  			      " THEN CASE WHEN TRIM(UPPER(DSAGCC)) = TRIM(UPPER(NUMEFATT)) THEN '1' ELSE '0' END" + 
						  			      " ELSE CASE WHEN('''%' CONCAT TRIM(CHAR(NUMFATNUM)) CONCAT '%''' LIKE '''%' CONCAT TRIM( CHAR( CGMOV.NRDOCM )) CONCAT '%'''" + 
						  			      " OR '''%' CONCAT TRIM( CHAR( CGMOV.NRDOCM )) CONCAT '%''' LIKE '''%' CONCAT TRIM(CHAR(NUMFATNUM)) CONCAT '%''') THEN '1' ELSE '0' END" +
						  			      " END = '1')";
					} else {
						// Both branches close the parenthesis opened in the WHERE clause, so the
						// version-specific test stays grouped before the following AND.
						selectRetrieveInvoices = selectRetrieveInvoices + ") ";
					}
						  			  
			    	// Limits the pass to suppliers whose IDPAECED is 'SM' and, as in the general
			    	// query, keeps registrations matched by at most one invoice.
			    	selectRetrieveInvoices = selectRetrieveInvoices+" AND CGMOV.DTDOCM = DATAFATT"+
			    							" AND FI.IDPAECED = 'SM'"+
			    							" GROUP BY FI.CONTO, CF.DTRGCM, CF.NONPCM HAVING COUNT(FI.CONTO) <= 1 ";
			    	
			    	try (final Statement readStatement = StatementFactory.newReadOnlyStatement()) {
			    		try (final ResultSet rsRetrieveInvoices = readStatement.executeQuery(selectRetrieveInvoices)) {
			    			rsRetrieveInvoices.last();
				    		invoicesNumber = rsRetrieveInvoices.getRow();
				    		rsRetrieveInvoices.beforeFirst();
				    		if (invoicesNumber != 0)
				    		{
				    			while (rsRetrieveInvoices.next())
				    			{
				    				final BigDecimal progressiveId = rsRetrieveInvoices.getBigDecimal("PROGID");
				    				final BigDecimal invoiceId = rsRetrieveInvoices.getBigDecimal("PROGFATT");
				    				final String xmlName = rsRetrieveInvoices.getString("NOMEXML").trim();
				    				final BigDecimal receivingDate = rsRetrieveInvoices.getBigDecimal("DATARICE");
				    				final BigDecimal registrationDate = rsRetrieveInvoices.getBigDecimal("DATAREG");
				    				final BigDecimal operationNumber = rsRetrieveInvoices.getBigDecimal("NUMERO");
				    				final BigDecimal documentNumber = rsRetrieveInvoices.getBigDecimal("PROTOC");
				    				final String operationYear = rsRetrieveInvoices.getString("ANNO").trim();
									final String vatRegistry = rsRetrieveInvoices.getString("REGISTRO").trim();
									
									final String selectFTXCF = "SELECT COUNT(*) AS CONT "
									.concat("FROM ")
									.concat(C_FTXCF00F)
									.concat(" WHERE AAPRFF = ? AND TPGIFF = ? AND NONPFF = ?"); 
									
									//SALTO LA REGISTRAZIONE SE GIA' ASSEGNATA AD UNA FATTURA O SE IL CONTROLLO FALLISCE
									try (final PreparedStatement psSelect = StatementFactory.newPreparedStatement(selectFTXCF))
									{
										int i = 0;
										psSelect.setString(++i, operationYear);
										psSelect.setString(++i, vatRegistry);
										psSelect.setBigDecimal(++i, operationNumber);
										
										try (ResultSet rsSelect = psSelect.executeQuery())
										{
											if (rsSelect.next() && rsSelect.getInt("CONT") != 0)
											{
												continue;
											}
										}
									}
									catch (Exception e1)
									{
										log.error("Errore in controllo che la registrazione non sia già stata assegnata ad una fattura " + e1 + " causata da " + selectFTXCF);
										continue;
									}
									
									// Same flow as the general pass, except that rows are stored
									// through ReimDB.updateForSanMarino with the fixed value "M".
									ReimDB.updateForSanMarino(progressiveId, invoiceId, operationYear, vatRegistry,
											   				  operationNumber, registrationDate, documentNumber, "M");
									if (!prefPage && createPdf(registrationDate, progressiveId.toString(), invoiceId.toString())) {
										invoicesMap.put(progressiveId.toString().concat(";").concat(invoiceId.toString()).concat(";").concat(barcodePath[0]),
												   		xmlName);
									}
									
									log.debug("Reperimento mappa per creazione PDF - assegna estremi " + invoicesMap.size());
									
									if (!prefPage) {
										monitor.worked(1);
									}
									
									if (ReverseInvoicesIntegrationUtils.isCallExtractFromFpe(progressiveId, invoiceId, receivingDate)) {
										ReverseInvoicesIntegrationUtils.exctractCallFromFpe(operationYear, vatRegistry, operationNumber, BigDecimal.ZERO, 
												 						   				    registrationDate, receivingDate, "", 
												 						   				    progressiveId, invoiceId);
									}
				    			}
				    		}
			    		}
			    	}
			    	catch (Exception e)
					{
						log.error("Errore in reperimento protocolli di contabilizzazione per autofatture San Marino: " + e + "causata da " + selectRetrieveInvoices);
		    		}
			    }
		    }
		    catch (Exception e)
			{
				log.error("Errore in reperimento protocolli di contabilizzazione San Marino: " + e + "causata da " + selectRetrieveInvoices);
    		}
		    
		    // A single job covers both passes. It is scheduled only when at least one invoice
		    // qualified for a PDF; from the preference page the map stays empty.
		    if (!invoicesMap.isEmpty()) {
			    (new CreateReceivedElectronicInvoicesReportPdfJob("Creazione documenti pdf per gestione documentale...", invoicesMap, true, false, false)).schedule();
		    }
		    
		    
		    invoicesNumberGlobal = (invoicesNumberGlobal + invoicesNumber); 
		    return invoicesNumberGlobal;
		}
		
		/**
		 * Returns the directory computed at class load, which ends with the file separator.
		 */
		public static String wrkSpace() {
			return wrkSpace;
		}
		
		/**
		 * Reads the CX database level once. If the catalog lists objName in libName, the highest
		 * LIVELV in CXLVL00F is cached; an empty table gives 0, because MAX returns NULL and
		 * getInt maps NULL to 0. A missing table caches 0. SQLExceptions propagate and leave the
		 * cache null, so a later call retries.
		 */
		public static void checkIfAreNewFilesChanges(final String libName, final String objName) throws SQLException {
			if (dbLvlCX == null) {
				final String checkIfLevelFileIsPresent = "SELECT * FROM "+SqlLibrary.getInstance().getSysTables()+
						  " WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ?";
				int i = 0;
				
				try (final PreparedStatement psFilePresent = StatementFactory.newReadOnlyPreparedStatement(checkIfLevelFileIsPresent)) {
					i++;
					psFilePresent.setString(i, libName);
					i++;
					psFilePresent.setString(i, objName);
					
					try (final ResultSet rsFilePresent = psFilePresent.executeQuery()) {
						if (rsFilePresent.next()) {
							final String lvlPresent = "SELECT MAX(LIVELV) AS MAXLIVELLO FROM " + C_CXLVL00F;
							
							try (final PreparedStatement psLvlPresent = StatementFactory.newReadOnlyPreparedStatement(lvlPresent)) {
								try (final ResultSet rsLvlPresent = psLvlPresent.executeQuery()) {
									if (rsLvlPresent.next()) {
										dbLvlCX = rsLvlPresent.getInt("MAXLIVELLO");
									}
								}
							}
						} else {
							dbLvlCX = 0;
						}
					}
				}
			}
		}
		
		/**
		 * Makes sure the CX level is known, then passes the file and the level to
		 * ReimDB.sendDataToJgalileo; a failed level check sets the level to 0 instead of stopping.
		 * When the transfer fails, an 'ER' row with the timestamp and file name is written to
		 * CXTRA00F. The method returns false whether or not that row could be written.
		 */
		public static boolean sendDataToJgalileo(final String file) {
			boolean transferOk = true;
			
			boolean result = true;
			
			// The milliseconds are followed by three zeros, so 123 ms is written as 123000.
			final DateFormat df = new SimpleDateFormat("yyyy-MM-dd-HH.mm.ss.SSS'000'");
	    	final String timestamp = df.format(new Date());
			
			try {
				checkIfAreNewFilesChanges(CXLVL00F_LIB,CXLVL00F);
			} catch (SQLException e) {
				log.error("Errore nel verificare se esiste il file CXLVL00F e il suo livello - Livello Database Modulo SMIFCX " + e);
				dbLvlCX = 0;
			}
			
			transferOk = ReimDB.sendDataToJgalileo(file, dbLvlCX);
			
			if (!transferOk) {
				result = false;
				String insertError = "INSERT INTO " + SqlLibrary.getInstance().getFileLibraryName("CXTRA00F") +
		            			   " (TIESTR, STATTR, LABETR)" +
                            	   " VALUES(?, 'ER', ?)";
				try (final PreparedStatement writeStatement = StatementFactory.newPreparedStatement(insertError)) {
					writeStatement.setString(1, timestamp);
					writeStatement.setString(2, "Errore durante la scrittura del file: " + file);
					writeStatement.executeUpdate(); 
				} catch (SQLException e1) {
					log.debug("Errore in scrittura errore nel file CXTRA00F: " + e1);
				}
			}
			
			return result;
		}
		
		/**
		 * Order matters here: transcoding runs before the invoices are marked as transferred.
		 */
		public static void	transcodingJgalileoData(String whereProgIdSupplier) {
			
			ReimDB.transcodingJgalileoData(whereProgIdSupplier);
			
			ReimDB.setTransferredInvoiceToGalileo();
		}
		
		/**
		 * Tests the document-server share once and caches the answer, failures included, until
		 * clearToDocumental. A null SMB-version setting counts as a failure. When the setting is
		 * false, the method connects with jcifs and NTLM credentials to the configured directory;
		 * otherwise Smb2Util.connect decides. Any exception ends in false.
		 */
		public static boolean testConnection() {
			if (serverConnectionOk == null) {
				try {
		    		final LoginDocumentManagement loginDocumentManagement = SettingsUtils.getLoginDocumentManagement();
			    	if (loginDocumentManagement.isSmbVersionGreaterThanOne() != null) {
			    		final String path = loginDocumentManagement.getDirectory();
						log.debug("Documentale directory: "+loginDocumentManagement.getDirectorySetted());
						log.debug("Documentale utente: "+loginDocumentManagement.getUser());
						log.debug("documentale system: "+loginDocumentManagement.getSystem());
						log.debug("Protocollo samba, versione superiore alla 1: "+loginDocumentManagement.isSmbVersionGreaterThanOne());
						if (!loginDocumentManagement.isSmbVersionGreaterThanOne()) {
							try {
						    	final NtlmPasswordAuthentication auth = new NtlmPasswordAuthentication(loginDocumentManagement.getSystem(),loginDocumentManagement.getUser(),loginDocumentManagement.getPassword());
						    	log.debug("Documentale authentication: "+auth);
						    	final SmbFile smbFile;
			
								smbFile = new SmbFile(loginDocumentManagement.getDirectorySetted(), auth);
								smbFile.connect();
								serverConnectionOk = true;
							} catch (Exception e) {
								serverConnectionOk = false;
								log.error("Errore in test connessione server documentale: "+e);
							} 
						} else if (Smb2Util.getInstance().connect(path)) {
							serverConnectionOk = true;
				    	} else {
				    		serverConnectionOk = false;
				    	}
				    } else {
				    	serverConnectionOk = false; 
				    }
				} catch (Exception e) {
					serverConnectionOk = false;
		    	}
			}
			
			return serverConnectionOk;
		}
		
		/**
		 * Resets barcodePath first, so a miss or an error leaves two empty strings rather than the
		 * previous invoice's values. The ids are written straight into the SQL text, so they must
		 * be numeric literals. Only the first row joined to ABDOC01J with CDITDO '82' is read.
		 */
		public static void	getBarcodePathPdf(final String progressivoId, final String invoiceId) {
			
			barcodePath = new String[] {"", ""};
			final String selectId="SELECT BARCD1,PATDDO FROM "+C_FTXCF00F+
				                  " INNER JOIN "+C_ABDOC01J+
				                  " ON DTRGD1 = DTRGFF AND GIVAD1 = TPGIFF AND NONPD1 = NONPFF AND CDITDO = '82'"+
				                  " WHERE PROGID = "+ progressivoId + " AND PROGFATT = "+ invoiceId;
			
			try (final PreparedStatement ps = StatementFactory.newPreparedStatement(selectId))
			{
				try (final ResultSet rs = ps.executeQuery()) {
					if (rs.next())
					{
						barcodePath[0] = rs.getString("BARCD1").trim();
						barcodePath[1] = rs.getString("PATDDO").trim();
					}
				}
			} catch (SQLException e) {
				barcodePath = new String[] {"", ""};
		        log.error("Errore in reperimento barcode per archiviazione documentale: " + e);
		    }

		}
		
		/**
		 * Refreshes barcodePath for this invoice, even when the answer turns out false. It answers
		 * yes only when isDocumentale82Active holds, the server test passes, PDF archiving is on,
		 * the registration date is not before the activation date and a barcode was found. On top
		 * of that, either the overwrite setting must equal SS or no archived path may exist yet.
		 */
		public static boolean createPdf(final BigDecimal dataregistrazione, final String progId, final String progFatt) {
			
			getBarcodePathPdf(progId, progFatt);
			
			if (SettingsUtils.isDocumentale82Active() && testConnection() 
					 && SettingsUtils.getInstance().isPdfDocumentale()
					 && dataregistrazione.compareTo(SettingsUtils.getActivationPdfDateFatElePass()) >= 0
					 && !barcodePath[0].equals("")) {
				
				if (SettingsUtils.getInstance().getOverwriteDocument().equals(OverwriteDocumentsType.SS.getValue())) {
					return true;
				} else if (barcodePath[1].equals("")){
					return true;
		     	} 
			}
			
			return false;
		}
		

		/**
		 * Returns the BLOBXML of the FTXCI00F row with this PROGID as an in-memory stream. It
		 * returns null when there is no row, the column is null or a query fails. The whole BLOB
		 * is read into one byte array, with its length cast to int.
		 */
		public static InputStream getXmlFromBlob(String progressiveId) {
			Blob blob = null;
			byte[] fileBlob;
			InputStream is = null;
			
			String sqlGetBlob = "Select BLOBXML from "+C_FTXCI00F+" where PROGID = "+progressiveId;

			try (final PreparedStatement ps = StatementFactory.newPreparedStatement(sqlGetBlob)) {
				try (final ResultSet rs = ps.executeQuery()) {
					if (rs.next()) {
						blob = rs.getBlob(1); //  colonna 1 corrisponde a BLOBXML
					}
					
					if(blob!=null){
						fileBlob = blob.getBytes(1, (int)blob.length());
						is = new ByteArrayInputStream(fileBlob);
					}
				}
				catch (Exception e)
				{
				   log.error("Errore in reperimento BLOB file xml " + e);
				}
			} catch (Exception e)
			{
			   log.error("Errore in reperimento BLOB file xml " + e);
			}
			
			return is;
		}
		
		/**
		 * Marks the invoice self-billed ('A') when the supplier VAT, stripped of quotes, equals
		 * the company VAT. The company VAT is taken from the first ABFIS00F row and left-padded
		 * with zeros to 11 characters, so 123456789 becomes 00123456789. Map values are quoted SQL
		 * literals, hence the quote stripping and the quoted "'A'". IDCODCED must be in the map,
		 * and query errors propagate.
		 */
		public static void checkIfSelfBill(final Map<String, String> mapFTXCI00F, final Map<String, String> mapFTXCF00F) throws SQLException {
	        final String selectVatNumberAbfis = "SELECT PIVAFI FROM " + SqlLibrary.getInstance().getFileLibraryName("ABFIS00F");
	        String vatNumberAbfis = "";
	        String vatNumber = "";
	        
	        try (final PreparedStatement st = StatementFactory.newReadOnlyPreparedStatement(selectVatNumberAbfis)) {
	            try (final ResultSet rs = st.executeQuery()) {
	            	if (rs.next()) {
	            		vatNumberAbfis = rs.getString("PIVAFI").trim();
	            		
	            	}
	            	
	            	if (vatNumberAbfis.length() < 11) {
	            		vatNumberAbfis = ("00000000000".substring(0, (11-vatNumberAbfis.length())))+vatNumberAbfis;
	            	}
	            	
	            	vatNumber = mapFTXCI00F.get("IDCODCED").trim();
	            	
	            	if (vatNumber.replace("'", "").equals(vatNumberAbfis)) {
	            		mapFTXCF00F.put("ATTRIDOC", "'A'");
	            	}
	            }
	        }
		}
		
		/**
		 * Sets ATTRIDOC to 'CC' only when all five keys are present, IDPAETER equals IDPAECES,
		 * IDCODTER equals IDCODCES, and SOGGEMIT without quotes is CC. Otherwise the map is left
		 * unchanged.
		 */
		public static void checkIfDocumentIssuedForThirdParties(final Map<String, String> mapFTXCI00F, final Map<String, String> mapFTXCF00F) {

        	if (mapFTXCI00F.get("IDPAETER") != null && mapFTXCI00F.get("IDCODTER") != null && mapFTXCI00F.get("IDPAECES") != null
        			&& mapFTXCI00F.get("IDCODCES") != null && mapFTXCI00F.get("SOGGEMIT") != null && mapFTXCI00F.get("IDPAETER").equals(mapFTXCI00F.get("IDPAECES"))
        			&& mapFTXCI00F.get("IDCODTER").equals(mapFTXCI00F.get("IDCODCES")) && mapFTXCI00F.get("SOGGEMIT").replace("'", "").equals("CC")) {
        		mapFTXCF00F.put("ATTRIDOC", "'CC'");
        	}
		}
		
		/**
		 * For the five listed document types, ATTRIDOC becomes AN when it already holds A, and DN
		 * otherwise, including when it is missing. Values are compared in their quoted literal
		 * form. The queries in retrieveInvoices exclude AN and DN, so these invoices are not given
		 * a registration there.
		 */
		public static void checkDefaultNonConservare(final Map<String, String> mapFTXCF00F) {
			/*
			TD16	Integrazione da reverse charge interno
			TD17	Integrazione/autofattura per acquisto servizi dall'estero
			TD18	Integrazione per acquisto di beni intracomunitari
			TD19	Integrazione/autofattura per acquisto di beni ex art.17 comma 2 DPR 633/72
			TD28	Acquisti da San Marino con IVA (fattura cartacea)
			*/
			if (mapFTXCF00F.get("TIPODOCU") != null && (mapFTXCF00F.get("TIPODOCU").equals("'TD16'")
				|| mapFTXCF00F.get("TIPODOCU").equals("'TD17'") || mapFTXCF00F.get("TIPODOCU").equals("'TD18'")
				|| mapFTXCF00F.get("TIPODOCU").equals("'TD19'") || mapFTXCF00F.get("TIPODOCU").equals("'TD28'"))) {
				
				if (mapFTXCF00F.get("ATTRIDOC") != null && mapFTXCF00F.get("ATTRIDOC").equals("'"+ElectronicInvoiceType.A.getValue()+"'")) {
					mapFTXCF00F.put("ATTRIDOC", "'"+ElectronicInvoiceType.AN.getValue()+"'");
				} else {
					mapFTXCF00F.put("ATTRIDOC", "'"+ElectronicInvoiceType.DN.getValue()+"'");
				}
			}
		}
		
		/**
		 * Writes the BLOBXML of the row whose EXTID equals idSdi to a file in java.io.tmpdir named
		 * after NOMEXML, and returns that File. A name ending in .p7m, in any case, loses that
		 * suffix, so a.xml.p7m is written as a.xml with its bytes unchanged. No matching row gives
		 * null, while a write error still returns the File.
		 */
		public static File showFileXML(String idSdi) {
			File cf = null;
			
			String sql = String.format("SELECT NOMEXML, BLOBXML FROM "+C_FTXCI00F+" WHERE EXTID = ? ");
			
			try (PreparedStatement ps = StatementFactory.newPreparedStatement(sql)) {
				ps.setString(1, idSdi);
				try (final ResultSet rs = ps.executeQuery()) {
					if (rs.next()) {
						String name = rs.getString(1).trim();
						Blob blob = rs.getBlob(2);
						byte[] fileBlob = blob.getBytes(1, (int)blob.length());
						int index = name.lastIndexOf(".");
						String fileTemp = System.getProperty("java.io.tmpdir")+System.getProperty("file.separator")+(name.substring(index).toLowerCase().equals(".p7m")?name.substring(0, index):name);
						cf = new File(fileTemp);
						
						try (OutputStream out = new FileOutputStream(fileTemp)) {
							out.write(fileBlob);
						} catch (Exception esc) { 
							log.error("problema in fase di creazione file nella cartella temp: " + esc);
						}
					}
				} catch (SQLException e1) {
					log.error("problema in fase di reperimento file xml da blob file FTXCI00F: " + e1);
				}
			} catch (SQLException e1) {
				log.error("problema in fase di reperimento file xml da blob file FTXCI00F: " + e1);
			}
			return cf;
		}
		
		
		/**
		 * Maps the listed codes to user messages; any other code gives an empty string.
		 */
		public static String getErrorMessage(String errorCode) {
			switch (errorCode) {
		    case "E_010":
		    	return "Verificare utente e password nelle preferenze.";
		    case "E_011":
		    	return "Verificare utente e password nelle preferenze.";
		    case "E_012":
		    	return "Partita IVA errata o non abilitata in Discovery XChange.";
		    case "E_013":
		    	return "Partita IVA errata o non abilitata in Discovery XChange.";
		    case "E_023":
		    	return "Partita IVA errata o non abilitata in Discovery XChange.";
		    default:
		        break;
			}
			return "";
		}
		
		/**
		 * Maps codes to the settings page id; checkPreDownload and checkRealign use E_CAR. Unknown
		 * codes give an empty string.
		 */
		public static String getErrorPage(String errorCode) {
				switch (errorCode) {
			    case "E_010":
			    	return "receivedElectronicInvoicesManagementSettingsPageID";
			    case "E_011":
			    	return "receivedElectronicInvoicesManagementSettingsPageID";
			    case "E_CAR":
			    	return "receivedElectronicInvoicesManagementSettingsPageID";
			    default:
			        break;
			}
			return "";
		}
		
		/**
		 * Must run on the SWT UI thread, since it takes the shell from Display.getCurrent(). An
		 * activation date of zero shows an error, opens the settings page and returns false.
		 */
		public static boolean checkPreDownload() {
			boolean isOk = true;
			if (SettingsUtils.getActivationDateFatElePass().compareTo(BigDecimal.ZERO) == 0 && isOk) {
				MessageDialog.openError(Display.getCurrent().getActiveShell(), "Download",
						"Data attivazione mancante, non è possibile procedere.");
				isOk = false;
			}
			
			if (!isOk) {
				PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(Display.getCurrent().getActiveShell(),
		                getErrorPage("E_CAR"), null, null);
		        if (dialog != null) {
		            dialog.open();
		        }
			}
			return isOk;
		}
		
		/**
		 * Blocks work when any downloaded invoice lacks its XML BLOB. When the automatic
		 * accounting table exists, it also blocks if downloaded invoices exist, none has a
		 * CXXCI00F row, and at least one eligible invoice is waiting. An eligible invoice is not
		 * AN, PM or DN, is not one of the five integration types, and has no protocol. Query
		 * failures are only logged and leave the check passing. A block shows an error and opens
		 * the settings page.
		 */
		public static boolean checkRealign() {
			boolean isOk = true;
			String sqlGetBlob = "Select BLOBXML from "+C_FTXCI00F+" where BLOBXML is null AND DOWNLOAD ='S'";

			try (final PreparedStatement ps = StatementFactory.newPreparedStatement(sqlGetBlob)) {
				try (final ResultSet rs = ps.executeQuery()) {
					if (rs.next()) {
						MessageDialog.openError(Display.getCurrent().getActiveShell(), "Riallineamento",
								"Eseguire la procedura di riallineamento archivi per procedere.");
						isOk = false;
					} else {
						//CONTROLLO CHE SE PRESENTE ATTIVAZIONE CX FIRST NON DEVO AVERE FATTURE CON MENO RECORD
						//RISPETTO A TABELLA ELETTRONICA
						if (isAutomaticAccountingActive()) {
							String sqlCountFtCx = "Select COUNT(FT.EXTID) AS COUNTFT, COUNT(CX.EXTID) AS COUNTCX from "+C_FTXCI00F+" FT"+
												  " LEFT JOIN "+ C_CXXCI00F +" CX ON FT.EXTID = CX.EXTID WHERE FT.DOWNLOAD = 'S'";
							
							try (final PreparedStatement ps1 = StatementFactory.newPreparedStatement(sqlCountFtCx)) {
								try (final ResultSet rs1 = ps1.executeQuery()) {
									if (rs1.next()) {
										String countFT = rs1.getString("COUNTFT");
										String countCX = rs1.getString("COUNTCX");
										
										if (!countFT.equals("0") && countCX.equals("0")) {
											String sqlCountFtNoCont = "Select COUNT(FTF.PROGID) AS FTNOCONT from "+C_FTXCF00F+" FTF"+
											  " LEFT JOIN "+ C_FTXCI00F +" FTI ON FTF.PROGID = FTI.PROGID WHERE FTI.DOWNLOAD = 'S' "+
											  " AND FTF.ATTRIDOC NOT IN ('AN','PM','DN') AND FTF.TIPODOCU NOT IN ('TD16', 'TD17', 'TD18', 'TD19', 'TD28') AND FTF.NPROFF = 0";

											try (final PreparedStatement ps2 = StatementFactory.newPreparedStatement(sqlCountFtNoCont)) {
												try (final ResultSet rs2 = ps2.executeQuery()) {
													if (rs2.next()) {
														String countFTNOCONT = rs2.getString("FTNOCONT");
														
														if (!countFTNOCONT.equals("0")) {
															MessageDialog.openError(Display.getCurrent().getActiveShell(), "Riallineamento",
																	"Eseguire la procedura di riallineamento archivi per procedere.");
															isOk = false;
														}
													}
												} catch (Exception e3) {
													log.error("Errore in SELECT controllo CX per riallineamento  " + e3);
												}
											} catch (Exception e) {
												log.error("Errore in SELECT controllo CX per riallineamento  " + e);
											}
										}
									}
								} catch (Exception e2) {
									log.error("Errore in SELECT controllo CX per riallineamento  " + e2);
								}
							} catch (Exception e1) {
								log.error("Errore in SELECT controllo CX per riallineamento  " + e1);
							}
						}
					}
				}
				catch (Exception e)
				{
					log.error("Errore in reperimento se presente BLOB per riallineamento " + e);
				}
				
			} catch (Exception e)
			{
				log.error("Errore in reperimento se presente BLOB per riallineamento " + e);
			}
			
			if (!isOk) {
				PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(Display.getCurrent().getActiveShell(),
		                getErrorPage("E_CAR"), null, null);
		        if (dialog != null) {
		            dialog.open();
		        }
			}
			return isOk;
		}
		
		/**
		 * Sets TAGS only on CXXCF00F rows that are still untagged and have no protocol, and whose
		 * CXXCI00F invoice has CONTO equal to the supplier; existing tags are kept.
		 */
		public static void setTagsToSupplierCX(final String supplier, final String newTags) {
			final String updateTags = "UPDATE " + C_CXXCF00F + " F SET TAGS = ?" + 
										" WHERE TAGS = '' AND NONPFF = 0 AND F.PROGID IN " +
										"(SELECT I.PROGID FROM " + C_CXXCI00F + " I WHERE CONTO = ?)"; 
			int i = 0;
			try (final PreparedStatement updatePs = StatementFactory.newPreparedStatement(updateTags)) {
				i++; updatePs.setString(i, newTags);
				i++; updatePs.setString(i, supplier);
				updatePs.executeUpdate();
			} catch (Exception e) {
				log.error("Errore in aggiornamento del tags fornitore nel file CXXCF00F "
							+ "per il fornitore " + supplier + ": "
							+ e + " causata da " + updateTags);
			}
		}
		
		/**
		 * Writes each FTXCU00F attachment of the invoice, in PROGRIGA order, to a temp file. It
		 * returns references to the readable PDFs among them, zip contents included. Slashes in
		 * names become underscores. The suffix comes from the name when it ends in .zip or .pdf,
		 * otherwise from COMPALL, otherwise from EXTALL; rows with none of these are skipped.
		 * Encrypted PDFs mark the invoice through setAllegatoProtected and are left out.
		 */
		public static List<InvoiceReferences> prepareAttatchmentFile (String progid, int progfatt) {
			String name;
			String ext, comp, extension = "";
			byte[] fileBlob;
			File tempOut = null;
			List<InvoiceReferences> listPdfCreate = new ArrayList<InvoiceReferences>();
		    
		    
		    final String sql = String.format("SELECT NOMEALL, EXTALL, COMPALL, BLOBALL, PROGRIGA FROM " + SqlLibrary.getInstance().getFileLibraryName("FTXCU00F")  + " WHERE PROGID = ? AND PROGFATT = ? ORDER BY PROGRIGA");

		    try (PreparedStatement ps = StatementFactory.newPreparedStatement(sql)) {
		    	ps.setBigDecimal(1, new BigDecimal(progid));
		    	ps.setBigDecimal(2, new BigDecimal(progfatt));
		    	
		    	try (final ResultSet rs = ps.executeQuery()) {
		    		while (rs.next()) {
		    			name = rs.getString(1).trim();
		    			ext = rs.getString(2).trim();
		    			comp = rs.getString(3).trim();
		    			Blob blob = rs.getBlob(4);
		    			fileBlob = blob.getBytes(1, (int)blob.length());
		    			name = name.replaceAll("/", "_");
		    			
		    			// For "doc.pdf", the extension is ".pdf" and the temp file gets the prefix
		    			// "doc_", a generated middle part and the suffix ".pdf", keeping the
		    			// original case of the suffix.
		    			if (name.toUpperCase().endsWith(ZIP)) {
		    				extension = name.substring((name.length()-4));
		    				name = name.replace(extension, "");
		    				tempOut = File.createTempFile(name+"_",extension);
		    			} else if (name.toUpperCase().endsWith(PDF)) {
		    				extension = name.substring((name.length()-4));
		    				name = name.replace(extension, "");
		    				tempOut = File.createTempFile(name+"_",extension);
		    			} else if (StringUtils.isNotEmpty(comp)) {
		    				tempOut = File.createTempFile(name+"_","."+comp);
		    			} else if (StringUtils.isNotEmpty(ext)) {
		    				tempOut = File.createTempFile(name+"_","."+ext);
		    			} else {
		    				continue;
		    			}

						try (OutputStream out = new FileOutputStream(tempOut)) {
							out.write(fileBlob);
						}
		    			
		    			// The decision uses the temp file's name, so an attachment whose COMPALL
		    			// or EXTALL is zip or pdf is opened just like one named that way.
		    			if (tempOut.getName().toUpperCase().endsWith(ZIP)) {
		    				listPdfCreate.addAll(unzipPdf(tempOut.getPath(), tempOut.getParent(), progid, progfatt));
		    			} else if (tempOut.getName().toUpperCase().endsWith(PDF)) {
		    				PdfReader reader = new PdfReader(tempOut.toString());
		    				boolean encrypted = reader.isEncrypted();
		    				reader.close();
		    				// An encrypted PDF is not returned; deleteOnExit is set before
		    				// continue because the common call below is skipped. Temp files are
		    				// removed only when the JVM exits, so the returned paths stay readable
		    				// until then.
		    				if (encrypted) {
		    					//MARCA LA FATTURA CON ALLEGATO PROTETTO
		    					setAllegatoProtected(progid, progfatt);
		    					attachmentCrypt = true;
		    					tempOut.deleteOnExit();
		    					continue;
		    				}
		    				listPdfCreate.add(new InvoiceReferences(progid, String.valueOf(progfatt), tempOut.toString()));
		    			}
		    			
		    			tempOut.deleteOnExit();
		    		}
		    	}
		    	catch (Exception e)
				{
					// An exception on one row, such as one raised while unzipping, ends the loop,
					// but the references gathered so far are still returned.
					log.error("Errore in fase di reperimento allegati per stampa pdf: " + e);
	    		}
		    } catch (Exception e)
			{
				log.error("Errore in fase di reperimento allegati per stampa pdf: " + e);
    		}
		    
		    return listPdfCreate;
		} 
		
		
		/**
		 * Extracts every entry of the zip into destDir and returns references to the unencrypted
		 * PDFs among them. Other entries are written but not listed, and encrypted PDFs mark the
		 * invoice as protected. Exceptions go to the caller.
		 */
		public static List<InvoiceReferences> unzipPdf(String zipFilePath, String destDir, String progid, int progfatt) throws Exception {
		    File dir = new File(destDir);
		    List<InvoiceReferences> lista = new ArrayList<InvoiceReferences>();
		    
		    if (!dir.exists()) dir.mkdirs();

		    byte[] buffer = new byte[1024];
		    try (FileInputStream fis = new FileInputStream(zipFilePath);
		         ZipInputStream zis = new ZipInputStream(fis)) {
		    ZipEntry ze = zis.getNextEntry();

		    while (ze != null) {
		        String fileName = ze.getName();
		        
		        // Entry names may contain ".." or absolute parts, so isInsideDirectory checks the
		        // resolved path before anything is created or written.
		        File newFile = new File(destDir + File.separator + fileName);
		        if (!isInsideDirectory(dir, newFile)) {
		        	log.error("Voce zip ignorata, percorso esterno alla cartella di destinazione: " + fileName);
		        	zis.closeEntry();
		        	ze = zis.getNextEntry();
		        	continue;
		        }
		        // Parent directories of nested entries such as "a/b.pdf" are created first.
		        new File(newFile.getParent()).mkdirs();

		        try (FileOutputStream fos = new FileOutputStream(newFile)) {
		        int len;
		        while ((len = zis.read(buffer)) > 0) {
		            fos.write(buffer, 0, len);
		        }

		        // PDF detection goes by the entry name, ignoring case and trailing blanks.
		        if (fileName.toUpperCase().trim().endsWith(PDF)) {
		        	PdfReader reader = new PdfReader(new File(newFile.toString()).toString());
		        	if (reader.isEncrypted()) {
			    		setAllegatoProtected(progid, progfatt);
			    		attachmentCrypt = true;
		        	} else {
		        		lista.add(new InvoiceReferences(progid, String.valueOf(progfatt), newFile.toString()));
		        	}
		        	reader.close();
		        }
		        fos.close();
		        }
		        zis.closeEntry();
		        ze = zis.getNextEntry();
		    }

		    zis.closeEntry();
		    zis.close();
		    fis.close();
		    }

		    return lista;
		}
		
		/**
		 * Both paths are made canonical, which resolves ".." and symbolic links. Path.startsWith
		 * compares whole name elements, so "/tmp/out2" does not count as inside "/tmp/out".
		 * Canonicalization may throw IOException.
		 */
		private static boolean isInsideDirectory(final File dir, final File file) throws IOException {
			return file.getCanonicalFile().toPath().startsWith(dir.getCanonicalFile().toPath());
		}
		
		
		/**
		 * Clears the cached result so the next testConnection probes the server again.
		 */
		public static void clearToDocumental() {
			serverConnectionOk = null;
		}
		
		/**
		 * Tells the user and returns true when the base module or the FPE module licence has
		 * expired; otherwise returns false silently.
		 */
		public static boolean isSendFunctionDisabled(String text, Shell shell) {
			boolean baseModuleExpired = FiscalityEnvironment.isBaseModuleExpired();
			boolean fpeModuleExpired = FiscalityEnvironment.isFPEModuleExpired();
			if (baseModuleExpired || fpeModuleExpired) {
				MessageDialog.openInformation(shell, text, 
						Messages.licenzascadutafunzionenoneeseguibilecontrollarelepreferenze);
				return true;
			}
			return false;
		}
		
		/**
		 * Works like isSendFunctionDisabled, but checks the received-invoices-without-XC module
		 * instead of FPE.
		 */
		public static boolean isReceivedInvoicesWithoutXCModuleExpired(String text, Shell shell) {
			boolean baseModuleExpired = FiscalityEnvironment.isBaseModuleExpired();
			boolean recInvWithoutXCModuleExpired = FiscalityEnvironment.isReceivedInvoicesWithoutXCModuleExpired();
			if (baseModuleExpired || recInvWithoutXCModuleExpired) {
				MessageDialog.openInformation(shell, text, 
						Messages.licenzascadutafunzionenoneeseguibilecontrollarelepreferenze);
				
				return true;
			}
			return false;
		}
		
		
		/**
		 * Sets ALLPRT to 'S' on the FTXCF00F row of this invoice. Both keys are bound as strings,
		 * with progfatt converted by String.valueOf, and errors are only logged.
		 */
		public static void setAllegatoProtected(String progId, int progfatt) {
			final String updateTags = "UPDATE " + C_FTXCF00F + " F SET ALLPRT = 'S'" + 
										" WHERE PROGID = ? AND PROGFATT = ?";
			
			int i = 0;
			try (final PreparedStatement updatePs = StatementFactory.newPreparedStatement(updateTags)) {
				i++; updatePs.setString(i, progId);
				i++; updatePs.setString(i, String.valueOf(progfatt));
				updatePs.executeUpdate();
			} catch (Exception e) {
				log.error("Errore in aggiornamento file FTXCF00F per aggiornamento campo allegati protetti per progId: "
						+ progId + " e progfattura " + String.valueOf(progfatt) + "- "
						+ e + " causata da " + updateTags);
			}
		}
		
		
		/**
		 * True when the invoice has at least one FTXCQ00F row with a non-empty NATURATOT, the same
		 * condition the San Marino pass in retrieveInvoices uses in its inner join. No rows or a
		 * query error gives false.
		 */
		public static boolean isInvoiceSanMarino(BigDecimal progId, BigDecimal progFatt) {
			boolean isInvoiceSanMarino = false;
	    	String selectInvoice = "SELECT COUNT(*) AS RECORD FROM "+C_FTXCQ00F+
                    			   " WHERE PROGID = ? AND PROGFATT = ? AND NATURATOT <> '' ";
	    	 
	        try (final PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(selectInvoice)) {
	            ps.setBigDecimal(1, progId);
	            ps.setBigDecimal(2, progFatt);
	            
	            try (final ResultSet rs = ps.executeQuery()) {
	            	if (rs.next()) {
	            		isInvoiceSanMarino = (rs.getInt("RECORD") != 0);
	            	}
	            }
	        }
	        catch (SQLException e) {
	            log.error("Errore reperimento righe con tipo natura per SM " + e + "causato da " + selectInvoice);
	            isInvoiceSanMarino = false;
	        }
	        return isInvoiceSanMarino;
		}
}
