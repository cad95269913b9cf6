package it.smi.adex.utils.communicationInvoiceData;

import it.smi.adex.data.SimpleRecord;
import it.smi.adex.installation.galileoversions.AbstractInstaller;
import it.smi.palmax.connection.ConnectionFactory;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;

import org.apache.log4j.Logger;
import org.eclipse.nebula.widgets.formattedtext.DateFormatter;

public class InvoicesDataExtractor {

	/**
	 * Numeric yyyyMMdd value compared with DTRGCC. It is concatenated into the SQL text as
	 * 20190101, so only documents registered on or after that day are suspended.
	 */
	private static final BigDecimal DATE_2019 = new BigDecimal(20190101);
	private static AbstractInstaller.SmiVersion galileoVersion = null;
	private static Object[] datiAzienda = null;
	/**
	 * Built when the class is first loaded, using the locale of the current iSeries connection
	 * profile. A connection must already exist before this class is first used.
	 */
	private static DateFormatter dateFormatter = new DateFormatter("yyyyMMdd",
			ConnectionFactory.getInstance().getCurrentISeriesConnection().getProfile().getLocale());
	/**
	 * Captured once at class load, not at each call, so every extraction in the same run sees the
	 * same instant.
	 */
	private static Date date = Calendar.getInstance().getTime();
	private static String tpgiPosition = "";
	private static String aaprPosition = "";
	private static String nonpPosition = "";
	private static String sql = "";
	private static PreparedStatement ps = null;
	private static ResultSet rs = null;
	private static PreparedStatement psCgmovC = null;
	private static ResultSet rsCgmovC = null;
	private static PreparedStatement psCgmov1NRDOC = null;
	private static ResultSet rsCgmov1NRDOC = null;
	private static PreparedStatement psCgmov1DTDOC = null;
	private static ResultSet rsCgmov1DTDOC = null;
	private static PreparedStatement psCgmov1CDFOR = null;
	private static ResultSet rsCgmov1CDFOR = null;
	private static PreparedStatement psInsUpdC = null;
	private static PreparedStatement psInsUpdB = null;
	private static PreparedStatement psInsD = null;
	private static PreparedStatement psUpdD = null;
	private static PreparedStatement psCgmovB = null;
	private static ResultSet rsCgmovB = null;
	private static PreparedStatement psCgleg = null;
	private static ResultSet rsCgleg = null;
	private static PreparedStatement psCglegData = null;
	private static ResultSet rsCglegData = null;
	private static PreparedStatement psCglegConto = null;
	private static ResultSet rsCglegConto = null;
	private static PreparedStatement psBolla = null;
	private static ResultSet rsBolla = null;
	private static PreparedStatement psBollaConto = null;
	private static ResultSet rsBollaConto = null;
	private static PreparedStatement psAbfmt = null;
	private static ResultSet rsAbfmt = null;
	private static PreparedStatement psInsB = null;
	private static PreparedStatement psDeleteCgdtd00f = null;
	private static PreparedStatement psDeleteCgdtc00f = null;
	private static PreparedStatement psDeleteCgdtb00f = null;
	private static PreparedStatement psDeleteCgdta00f = null;
	private static PreparedStatement psInsUpdA = null;
	private static PreparedStatement psAutoInvoiceSupplier = null;
	private static PreparedStatement psUpdateCgdtc00f = null;
	private static PreparedStatement psUpdateAcquistoIntracomunitario = null;
	private static ResultSet rsAutoInvoiceSupplier = null;
	private static boolean extractionFound = false;
	private static String selectCgdtc00fB = "";
	private static String selectCgdtc00fDB = "";
	private static String selectCgmov00fC = "";
	private static String selectCgmpi00fC = "";
	private static String insertCgdtb00f = "";
	private static String insertUpdateCgdtc00f = "";
	private static String insertUpdateCgdtb00f = "";
	private static String insertCgdtd00f = "";
	private static String updateCgdtd00f = "";
	private static String updateAcquistoIntracomunitario = "";
	private static String selectCgmov01fNRDOC = "";
	private static String selectAutoInvoiceSupplier = "";
	private static String selectCgmov01fDTDOC = "";
	private static String selectCgmov01fCDFOR = "";
	private static String selectCgleg00fC = "";
	private static String selectCgleg00fContoC = "";
	private static String selectCgleg00fDataC = "";
	private static String selectAbfmt00f = "";
	private static String selectCgmov00fBolla = "";
	private static String selectCgmov00fBollaConto = "";
	private static String deleteCgdtc00f = "";
	private static String deleteCgdtd00f = "";
	private static String insertCgdta00f = "";
	private static String clearCgdtd = "";
	private static String clearCgdtc = "";
	private static String clearCgdtb = "";
	private static String clearCgdta = "";
	private static String updateCgdtc00f = "";
	private static String updateCgdtb00ftd12 = "";
	private static PreparedStatement psUpdC = null;
	private static BigDecimal newProgressive = null;
	private static String autoInvoiceSupplier = "";
	private static boolean dtaaraExtraCee = false;
	private static boolean reperimentoNumeroDocumentoBreve = false;
	private static boolean reperimentoTipoDocumento = false;
	private static boolean hasCgdtcWrite = false;
	private static boolean isTotalZero = false;
	private static final Logger log = Logger.getLogger(InvoicesDataExtractor.class);
	
	/**
	 * Every step reads or writes the static fields above, so the order of calls matters. For
	 * example, the progressive written by the A-record step is what the custom programs,
	 * clearFiles and the check receive. In correction mode the document type is "R" and the
	 * caller's progressive is used.
	 */
	public static boolean extract(String year, String month, String sendType, BigDecimal progressive, boolean overwriteChangedData, boolean overwriteSuspendedInvoicesData, boolean correction, HashSet<SimpleRecord> elementSelect) {
		
		retrievingGalileoVersion();
		
		retrievingAutoInvoiceSupplier();		
		
		prepareSqlString(correction, elementSelect);
		
		retrievingCompanyData();
		
		// In correction mode extractionFound is not re-evaluated here and keeps its current static
		// value.
		if (!correction) {
			checkExtraction(year, month);
		}

		if (!correction) {
			newProgressive = writeUpdateExtractionFileA(year, month, extractionFound);
		} else {
			newProgressive = writeForAnnulmentOrCorrectionA(year, month, "R", progressive);
		}

		if (correction) {
			personalizedProgramPreExtraction(new BigDecimal(year), new BigDecimal(month), "R", newProgressive);
		} else {
			personalizedProgramPreExtraction(new BigDecimal(year), new BigDecimal(month), "", newProgressive);
		}


		// Old rows of a previous extraction are removed before the new read, so reading does not
		// meet them.
		if (extractionFound) {
			deleteForReextraction(year, month, overwriteChangedData, overwriteSuspendedInvoicesData);			
		}
		
		if (!correction) {
			readInvoicesData(year, month, "", overwriteChangedData, overwriteSuspendedInvoicesData, correction, elementSelect);
		} else {
			readInvoicesData(year, month, "R", overwriteChangedData, overwriteSuspendedInvoicesData, correction, elementSelect);
		}

		if (correction) {
			updateForCorrection(year, month, sendType, progressive, elementSelect);
		}
		
		if (correction) {
			clearFiles(year, month, "R", newProgressive);	
		} else {
			clearFiles(year, month, "", newProgressive);
		}
		
		if (reperimentoTipoDocumento ) {
			retrievingDocumentType(year, month, sendType, progressive, overwriteChangedData, overwriteSuspendedInvoicesData);
		}
		
		// Suspension runs only on normal extractions. It runs after reading and clearing, so it
		// sees the final CGDTC00F rows.
		if (!correction) {			
			suspendInvoiceSent(year, month);
			suspendInvoiceIt(year, month);
		}
		
		if (correction) {
			personalizedProgramPostExtraction(new BigDecimal(year), new BigDecimal(month), "R", newProgressive);
		} else {
			personalizedProgramPostExtraction(new BigDecimal(year), new BigDecimal(month), "", newProgressive);
		}

		if (correction) {
			// newProgressive must be non-null at this point, because toString is called on it.
			CheckInvoicesData.check(year.toString(), month, month, "R", newProgressive.toString(), "", true);
		} else {
			CheckInvoicesData.check(year.toString(), month, month, "", newProgressive.toString(), "", true);	
		}

		// Always true. Failures in the suspend steps are only logged and never reach the caller.
		return true;
	}


	// Suspends the extracted sales invoices (registered from 2019) already sent through the electronic invoicing flow
	private static void suspendInvoiceSent(String year, String month) {
		
		// year and month are pasted into the SQL text and must be plain numbers. The WHERE on
		// PAI.STATOTRAS drops rows without a matching FTPAI55F record, even though that join is a
		// LEFT JOIN.
		String selectSql = "SELECT " +
						    "DTC.ANNOCC, DTC.MESECC, DTC.TPIVCC, DTC.PROGCC, DTC.TPGICC, DTC.AAPRCC, DTC.NONPCC, DTC.ANNUCC "  +
						    "FROM " +
						    SqlLibrary.getInstance().getFileLibraryName("CGDTC00F") + " DTC "  +
						    "INNER JOIN " + SqlLibrary.getInstance().getFileLibraryName("FTPAF55F") + " PAF "  +
						    "ON " +
						    "DTC.TPGICC = PAF.GIVAFM AND DTC.NRDCCC = PAF.NRFTFM AND DTC.DTDCCC = PAF.DTFTFM AND DTC.CONTCC = PAF.CDCFFM " +
						    "LEFT JOIN " + SqlLibrary.getInstance().getFileLibraryName("SMTAB00F") + " TAB "  +
						    "ON " +
						    "TAB.XTIPTB = '01GI' AND TAB.XCODTB = DTC.TPGICC AND SUBSTR(TAB.XDATTB, 57, 1) = ' ' " +
						    "LEFT JOIN " + SqlLibrary.getInstance().getFileLibraryName("FTPAI55F") + " PAI "  +
						    "ON " +
						    "PAF.PROGID = PAI.PROGID " +
						    "WHERE " + 
						    "DTC.ANNOCC = " + year + " AND DTC.MESECC = " + month + " AND DTC.EMRCCC = 'DTE' AND DTC.DTRGCC >= " + DATE_2019 + " " +
						    "AND DTC.MANUCC <> 'X' AND " +
						    "PAI.STATOTRAS IN ('V', 'M', 'G', 'Z', 'C') AND " +
						    "DTC.TPIVCC = ' ' AND DTC.STATCC <> 'I' " ;

		try (PreparedStatement selectStatement = StatementFactory.newPreparedStatement(selectSql);
				
				ResultSet rsSelect = selectStatement.executeQuery()) {

			// Each row is identified by year, month, VAT type, progressive, GI type, protocol
			// year, protocol number and annuality.
			while (rsSelect.next()) {
				BigDecimal annoCC = rsSelect.getBigDecimal(1);
				BigDecimal meseCC = rsSelect.getBigDecimal(2);
				String tipoIVACC = rsSelect.getString(3);
				BigDecimal progCC = rsSelect.getBigDecimal(4);
				String tipoGICC = rsSelect.getString(5);
				String annoProtCC = rsSelect.getString(6);
				BigDecimal nprotCC = rsSelect.getBigDecimal(7);
				BigDecimal annualitaCC = rsSelect.getBigDecimal(8);
				
				// A per-row catch lets one failing document leave the others still processed.
				try {
					ExtractedInvoicesDataUtils.sospendiRipristinaDocumento(true, annoCC, meseCC, tipoIVACC, progCC, tipoGICC, annoProtCC, nprotCC, annualitaCC);
				}catch(Exception ex) {
					log.error("Errore in aggiornamento stato sospeso record CGDTC00F/CGDTD00F fatture di vendita con data registrazione >= 010119: " + ex);																		
				}
			}
		} catch (SQLException e) {
			log.error("Errore in aggiornamento stato sospeso record CGDTC00F/CGDTD00F fatture di vendita con data registrazione >= 010119: " + e);												
		}
				
	}
	

	// Suspends the extracted national (Italian) invoices registered from 2019
	private static void suspendInvoiceIt(String year, String month) {
		
		// XDATTB comes from the NAZ join. When ANA.NAZICA is empty, no nation row matches and
		// XDATTB is null, so the OR on NAZICA keeps customers that have no nation. Customers that
		// have an FTPAE55F row with ESTRAICDF set are excluded, as is the auto-invoice supplier
		// account.
		String selectSql = "SELECT " +
							"DTC.ANNOCC, DTC.MESECC, DTC.TPIVCC, DTC.PROGCC, DTC.TPGICC, DTC.AAPRCC, DTC.NONPCC, DTC.ANNUCC "  +
							"FROM " +
							SqlLibrary.getInstance().getFileLibraryName("CGDTC00F") + " DTC "  +
							"LEFT JOIN " + SqlLibrary.getInstance().getFileLibraryName("CGANA00F") + " ANA "  +
							" ON" +
							" DTC.CONTCC = ANA.CONTCA left join "+
							SqlLibrary.getInstance().getFileLibraryName("SMTAB00F") + " NAZ" +
							" ON NAZ.XTIPTB = '01NZ' AND TRIM(ANA.NAZICA) = TRIM(NAZ.XCODTB)"+
							" WHERE " + 
							"DTC.ANNOCC = " + year + " AND DTC.MESECC = " + month + " " +
							"AND DTC.DTRGCC >= " + DATE_2019 + " " +
							"AND DTC.MANUCC <> 'X' " +
							"AND ANA.CISOCA = 'IT' AND (SUBSTR(XDATTB, 29,2) ='IT' OR ANA.NAZICA ='') " +
							"AND DTC.TPIVCC = ' ' AND DTC.STATCC <> 'I' AND DTC.DOGACC = ' ' " +
							"AND DTC.CONTCC <> ?"+
							" AND NOT EXISTS ( SELECT * FROM "+
							SqlLibrary.getInstance().getFileLibraryName("FTPAE55F") +
							" FT WHERE "+
							"DTC.CONTCC= FT.CODCLI " +
							" and FT.ESTRAICDF<>'')  " ;
		
		try (PreparedStatement selectStatement = StatementFactory.newPreparedStatement(selectSql)) {

			// The single parameter is the account to exclude. If autoInvoiceSupplier were null,
			// String.valueOf would bind the text "null" instead of the empty string.
			selectStatement.setString(1, String.valueOf(autoInvoiceSupplier));

			try (ResultSet rsSelect = selectStatement.executeQuery()) {

				while (rsSelect.next()) {
					BigDecimal annoCC = rsSelect.getBigDecimal(1);
					BigDecimal meseCC = rsSelect.getBigDecimal(2);
					String tipoIVACC = rsSelect.getString(3);
					BigDecimal progCC = rsSelect.getBigDecimal(4);
					String tipoGICC = rsSelect.getString(5);
					String annoProtCC = rsSelect.getString(6);
					BigDecimal nprotCC = rsSelect.getBigDecimal(7);
					BigDecimal annualitaCC = rsSelect.getBigDecimal(8);
					
					try {
						ExtractedInvoicesDataUtils.sospendiRipristinaDocumento(true, annoCC, meseCC, tipoIVACC, progCC, tipoGICC, annoProtCC, nprotCC, annualitaCC);
					}catch(Exception ex) {
						log.error("Errore in aggiornamento stato sospeso record CGDTC00F/CGDTD00F fatture nazionali con data registrazione >= 010119: " + ex);																		
					}
				}
			}
		} catch (SQLException e) {
			log.error("Errore in aggiornamento stato sospeso record CGDTC00F/CGDTD00F fatture nazionali con data registrazione >= 010119: " + e);												
		}
		
	}
	
}
