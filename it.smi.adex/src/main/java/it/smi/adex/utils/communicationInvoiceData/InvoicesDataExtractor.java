/*
 * Builds the monthly invoice-data communication tables CGDTA00F, CGDTB00F, CGDTC00F and CGDTD00F
 * from the ledger movements in CGMOV00F and CGMPI00F, and makes annulment, global annulment and
 * correction copies of records already sent. extract drives a full run: it reads galileoVersion,
 * the self-invoice account and the company data, builds SQL text into static fields, writes the
 * CGDTA00F header, turns movements into CGDTC00F headers and CGDTD00F details and their accounts
 * into CGDTB00F rows, then prunes orphans and calls the custom programs and
 * CheckInvoicesData.check. The methods pass data through static fields: SQL strings, open
 * statements, the current result-set rows, datiAzienda and newProgressive. prepareSqlString and
 * retrievingCompanyData must therefore run before the reading and writing methods, and
 * preparedSqlStatement must run before writeCgdtc00f and writeCgdtd00f. Most SQL failures are
 * logged and the run goes on.
 */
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
import java.util.ArrayList;
import com.ibm.as400.access.CharacterDataArea;
import org.eclipse.swt.widgets.Display;
import it.smi.palmax.remoting.iseries.connection.IConnectionISeries;
import java.util.Iterator;
import java.util.List;
import org.eclipse.swt.widgets.MessageBox;
import it.smi.adex.wrapper.ProgramPersonalizedCommunicationInvoiceDataWrapper;
import com.ibm.as400.access.QSYSObjectPathName;
import org.eclipse.swt.SWT;
import it.smi.adex.utils.adexutils.SettingsUtils;
import java.sql.Statement;

/**
 * Holds no instance state: every method is static and works through the static fields below. A run
 * leaves its SQL text, statements and flags behind for the next call, and two runs at the same
 * time would overwrite each other's statements and cursors.
 */
public class InvoicesDataExtractor {

	/**
	 * A yyyyMMdd number compared with DTRGCC, DTRGCM and DTRGPI. The suspend queries take only
	 * registrations on or after it. The movement selects accept a first line (NRRGCM 1) from this
	 * date without requiring FLLICM '*'.
	 */
	private static final BigDecimal DATE_2019 = new BigDecimal(20190101);
	/**
	 * Filled by retrievingGalileoVersion, which keeps the previous value (null at first) when the
	 * lookup fails. Almost every SQL builder calls toString or name on it, so it must be set
	 * first. Versions are compared as strings: compareTo("V900000") > 0 selects the CGLEG00F
	 * paths, < 0 the CGMOV01F and DSUPCM paths, and "V50" drops the DTIVCM and DTIVPI columns.
	 */
	private static AbstractInstaller.SmiVersion galileoVersion = null;
	/**
	 * Fourteen slots filled by retrievingCompanyData. Slots 0 and 11 hold the ISO code, 1 the
	 * zero-padded PIVAFI, 2 CDFIFI, 3 DENOFI, 4 and 5 NOMEFI and COGNFI, 6 the address and 7 an
	 * empty string. Slot 8 holds the padded CAP column, 9 and 10 the COM and PRO columns, 12
	 * IDFISSOS and 13 CDCACDF. writeCgdtb00f reads slots 0 to 11 for the company side;
	 * writeCgdtc00f reads slots 12 and 13.
	 */
	private static Object[] datiAzienda = null;
	/**
	 * setValue(date) followed by getEditString yields a yyyyMMdd string. It is parsed into a
	 * BigDecimal such as 20240315 for DTESAA, DT01CC and DT01DD. The locale comes from the current
	 * connection profile, read once when the class loads.
	 */
	private static DateFormatter dateFormatter = new DateFormatter("yyyyMMdd",
			ConnectionFactory.getInstance().getCurrentISeriesConnection().getProfile().getLocale());
	/**
	 * Taken again at each extraction, so the date written is the day of that extraction.
	 */
	private static Date date = Calendar.getInstance().getTime();
	/**
	 * The 1-based positions inside DSUPCM of the markers found by retrievingDescriptionStructure,
	 * kept as strings so they can be concatenated into SUBSTR calls. An empty tpgiPosition means
	 * that no customs-bill query is built or prepared.
	 */
	private static String tpgiPosition = "";
	private static String aaprPosition = "";
	private static String nonpPosition = "";
	/**
	 * Scratch SQL text, statement and result set shared by checkExtraction, checkSupplier,
	 * retrievingCompanyData and writeForAnnulmentOrCorrectionA. Each of these methods closes and
	 * nulls ps and rs in its finally block, so none of them can run while another still holds the
	 * cursor.
	 */
	private static String sql = "";
	private static PreparedStatement ps = null;
	private static ResultSet rs = null;
	/**
	 * Used first for the CGMOV00F pass and then for the CGMPI00F pass. writeCgdtc00f,
	 * writeCgdtd00f, retrCommDTDOC and retrCommCDFOR read the current row of rsCgmovC directly, so
	 * they only work while readInvoicesData keeps it positioned on a row.
	 */
	private static PreparedStatement psCgmovC = null;
	private static ResultSet rsCgmovC = null;
	private static PreparedStatement psCgmov1NRDOC = null;
	private static ResultSet rsCgmov1NRDOC = null;
	private static PreparedStatement psCgmov1DTDOC = null;
	private static ResultSet rsCgmov1DTDOC = null;
	private static PreparedStatement psCgmov1CDFOR = null;
	private static ResultSet rsCgmov1CDFOR = null;
	/**
	 * Reused for several statements. It holds the CGDTC00F row insert while movements are read,
	 * the correction mark update in updateForCorrection, and the copy and renumber statements of
	 * writeForAnnulmentC. Each user prepares it anew and closes it.
	 */
	private static PreparedStatement psInsUpdC = null;
	private static PreparedStatement psInsUpdB = null;
	private static PreparedStatement psInsD = null;
	private static PreparedStatement psUpdD = null;
	/**
	 * The current account row for writeCgdtb00f. readInvoicesData or writeSupplier positions it
	 * before each call, and its columns must match the COALESCE list of selectCgdtc00fB.
	 */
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
	/**
	 * Set by checkExtraction when CGDTA00F already has the row for the year and month with TPIVAA
	 * '' and PROGAA 1. It decides between UPDATE and INSERT in writeUpdateExtractionFileA and
	 * whether deleteForReextraction runs.
	 */
	private static boolean extractionFound = false;
	/**
	 * SQL text built by prepareSqlString, prepareSupplierSqlString or the writing methods and kept
	 * between calls. Several strings are overwritten later. For example, insertUpdateCgdtc00f
	 * holds the CGDTC00F insert after prepareSqlString, but an UPDATE once updateForCorrection or
	 * writeForAnnulmentC has run.
	 */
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
	/**
	 * Progressive of the current run. It is 1 for a normal extraction, the next free PROGAA for
	 * annulment or correction, and the caller's value in writeSupplier. Every CGDTB00F, CGDTC00F
	 * and CGDTD00F row written from the movements is bound to it.
	 */
	private static BigDecimal newProgressive = null;
	/**
	 * Account code that writeCgdtc00f compares with CONTCL to recognise self-invoices;
	 * suspendInvoiceIt excludes it. It is read from the DSIEXCEE data area, or from FTPAE55F when
	 * that fails.
	 */
	private static String autoInvoiceSupplier = "";
	/**
	 * True when autoInvoiceSupplier came from the data area. writeCgdtc00f then takes the
	 * self-invoice date, number and account from the CGLEG00F links; otherwise it uses the DTDOC:
	 * and CDFOR: notes of CGMOV01F.
	 */
	private static boolean dtaaraExtraCee = false;
	/**
	 * True when FTPSET55F has CHKNUMDOC 'S' or 'E'. A missing document number then falls back to
	 * NRDOCL or NRDOCM instead of "0".
	 */
	private static boolean reperimentoNumeroDocumentoBreve = false;
	/**
	 * Read from SettingsUtils in retrievingCompanyData; when true, extract runs
	 * retrievingDocumentType after the orphan cleanup.
	 */
	private static boolean reperimentoTipoDocumento = false;
	/**
	 * True only after writeCgdtc00f has executed its insert without error. readInvoicesData writes
	 * detail lines only while it is true, so the lines of a rejected header are dropped rather
	 * than attached to the previous document.
	 */
	private static boolean hasCgdtcWrite = false;
	/**
	 * Set for each header from IMPOCL and read by writeCgdtd00f for the detail lines of that
	 * header. A zero total switches NATEDD from NATUCL to a running counter.
	 */
	private static boolean isTotalZero = false;
	private static final Logger log = Logger.getLogger(InvoicesDataExtractor.class);
	
	public static boolean extract(String year, String month, String sendType, BigDecimal progressive, boolean overwriteChangedData, boolean overwriteSuspendedInvoicesData, boolean correction, HashSet<SimpleRecord> elementSelect) {
		
		// Every date column written in this run (DTESAA, DT01CC, DT01DD) uses this one instant.
		date = Calendar.getInstance().getTime();
		
		// galileoVersion must be known before the next calls: retrievingAutoInvoiceSupplier tests
		// it for V80J412 and prepareSqlString chooses columns by it.
		retrievingGalileoVersion();
		
		retrievingAutoInvoiceSupplier();		
		
		// Builds every SQL string used below. With correction set, only the movements of the
		// qualifying elementSelect records are selected; if none qualify, both movement selects
		// are blank and nothing is read.
		prepareSqlString(correction, elementSelect);
		
		retrievingCompanyData();
		
		// In correction mode extractionFound is not re-evaluated here and is not used.
		if (!correction) {
			checkExtraction(year, month);
		}

		if (!correction) {
			// writeUpdateExtractionFileA returns 1 whether it updated or inserted, so a normal
			// extraction always writes under progressive 1 with send type ''.
			newProgressive = writeUpdateExtractionFileA(year, month, extractionFound);
		} else {
			// Creates a new 'R' header whose progressive is MAX(PROGAA)+1 for that year and month.
			// For example, it is 3 when 1 and 2 already exist. All rows of the correction are
			// written under it.
			newProgressive = writeForAnnulmentOrCorrectionA(year, month, "R", progressive);
		}

		if (correction) {
			// The custom program receives the new progressive before any row is read, with "R" for
			// a correction and "" otherwise.
			personalizedProgramPreExtraction(new BigDecimal(year), new BigDecimal(month), "R", newProgressive);
		} else {
			personalizedProgramPreExtraction(new BigDecimal(year), new BigDecimal(month), "", newProgressive);
		}


		if (!correction && extractionFound) {
			// Only a repeated normal extraction clears the earlier rows of progressive 1, keeping
			// those already sent (STATCC 'I') and applying the MANUCC filters chosen by the two
			// overwrite flags.
			deleteForReextraction(year, month, overwriteChangedData, overwriteSuspendedInvoicesData);			
		}
		
		if (!correction) {
			// Reads the movements into CGDTC00F and CGDTD00F and, in its CGMPI00F branch, writes
			// the CGDTB00F accounts; the send type matches the one used for the header.
			readInvoicesData(year, month, "", overwriteChangedData, overwriteSuspendedInvoicesData, correction, elementSelect);
		} else {
			readInvoicesData(year, month, "R", overwriteChangedData, overwriteSuspendedInvoicesData, correction, elementSelect);
		}

		if (correction) {
			// Runs after the read so the new 'R' rows exist when their IDFOCC and POSOCC are set
			// from the selected records.
			updateForCorrection(year, month, sendType, progressive, elementSelect);
		}
		
		if (correction) {
			// Prunes in a parent-child chain: headers without details, details without headers,
			// accounts without headers, and finally the CGDTA00F header if it has no accounts
			// left.
			clearFiles(year, month, "R", newProgressive);	
		} else {
			clearFiles(year, month, "", newProgressive);
		}
		
		if (reperimentoTipoDocumento ) {
			// This call binds the caller's sendType and progressive, and it runs after clearFiles,
			// so only surviving CGDTC00F rows can be retyped.
			retrievingDocumentType(year, month, sendType, progressive, overwriteChangedData, overwriteSuspendedInvoicesData);
		}
		
		if (!correction) {			
			// Both suspension passes run only for a normal extraction and after the cleanup, so
			// they only touch rows that survived it.
			suspendInvoiceSent(year, month);
			suspendInvoiceIt(year, month);
		}
		
		if (correction) {
			personalizedProgramPostExtraction(new BigDecimal(year), new BigDecimal(month), "R", newProgressive);
		} else {
			personalizedProgramPostExtraction(new BigDecimal(year), new BigDecimal(month), "", newProgressive);
		}

		if (correction) {
			// Year and month go in as strings, the month both as the start and the end of the
			// range, and newProgressive as text.
			CheckInvoicesData.check(year.toString(), month, month, "R", newProgressive.toString(), "", true);
		} else {
			CheckInvoicesData.check(year.toString(), month, month, "", newProgressive.toString(), "", true);	
		}

		// The result is true on every path; errors in the steps above are only logged.
		return true;
	}


	// Suspends the extracted sales invoices (registered from 2019) already sent through the electronic invoicing flow
	private static void suspendInvoiceSent(String year, String month) {
		
		// Year and month are concatenated into the SQL rather than bound, so they must be numeric
		// strings. A row qualifies through its FTPAF55F match on TPGICC, NRDCCC, DTDCCC and
		// CONTCC, an FTPAI55F state of V, M, G, Z or C, EMRCCC 'DTE', a registration from
		// DATE_2019, MANUCC not 'X', blank TPIVCC and STATCC not 'I'.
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

		// try-with-resources closes the result set first and the statement after it, even when the
		// loop throws.
		try (PreparedStatement selectStatement = StatementFactory.newPreparedStatement(selectSql);
				
				ResultSet rsSelect = selectStatement.executeQuery()) {

			// Each row is suspended on its own, so an error on one document is logged and the loop
			// moves on to the next.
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
					// The first argument true asks for suspension; the eight values are the key
					// columns selected above, in the same order.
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
		
		// Selects documents from DATE_2019 of accounts with CISOCA 'IT' whose 01NZ entry has 'IT'
		// at positions 29-30 or whose NAZICA is empty. It excludes manual 'X' rows, rows with
		// DOGACC set, sent rows, the self-invoice account bound as the single parameter, and
		// accounts marked in FTPAE55F with a non-empty ESTRAICDF.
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

			selectStatement.setString(1, String.valueOf(autoInvoiceSupplier));

			// The result set has its own try so it is closed before the statement; an SQLException
			// from either lands in the outer catch.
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
						// Each document is suspended on its own, so one failure does not stop the
						// others.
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

	// Builds and runs the SQL updates that reassign the document type (TD10, TDXX, TD11) of the
	// intra-community purchase records, then clears the temporary STATCC = 'X' marker.
	private static void retrievingDocumentType(String annoIVA, String meseIVA, String tipoInvio, BigDecimal progressivoInvio, boolean considerateModifiedData, boolean considerateSuspendedData) {
		// ---------- TD10 -------------------
		updateAcquistoIntracomunitario =
			"UPDATE " + SqlLibrary.getInstance().getFileLibraryName("CGDTC00F") + " t3 " +
			"SET t3.TPDCCC = 'TD10', t3.STATCC = 'X' " +
			"WHERE EXISTS( SELECT * FROM ( SELECT * FROM " + SqlLibrary.getInstance().getFileLibraryName("CGDTC00F") + " t4 " +
				"WHERE t4.ANNOCC = ? AND t4.MESECC = ? AND t4.TPIVCC = ? AND t4.PROGCC = ?";
		// The two flags add a MANUCC filter: neither set means only MANUCC '', modified only adds
		// 'S', suspended only excludes 'S', and both set add no filter. The same three tests
		// repeat for each of the following updates.
		if(!considerateModifiedData && !considerateSuspendedData)
			updateAcquistoIntracomunitario += " AND t4.MANUCC = ''";
		if(considerateModifiedData && !considerateSuspendedData)
			updateAcquistoIntracomunitario += " AND (t4.MANUCC = '' OR t4.MANUCC = 'S')";
		if(!considerateModifiedData && considerateSuspendedData)
			updateAcquistoIntracomunitario += " AND t4.MANUCC <> 'S'";
		updateAcquistoIntracomunitario += " AND t4.EMRCCC = 'DTR' AND t4.STATCC <> 'I' AND (t4.TPDCCC = 'TD10' OR t4.TPDCCC = 'TD11')) AS t6 "+
			"LEFT JOIN "+ SqlLibrary.getInstance().getFileLibraryName("CGMOV00F") +" t0 "+
				"ON t6.TPGICC = t0.TPGICM AND t6.AAPRCC = t0.AAPRCM AND t6.NONPCC = t0.NONPCM AND t0.NRRGCM = 1 "+
			"LEFT JOIN "+ SqlLibrary.getInstance().getFileLibraryName("CGMOV00F") +" t1 "+
				"ON CASE WHEN t0.CONSCM <> '' THEN t0.CONSCM ELSE t0.CONTCM END = t1.CONTCM AND "+
				"t1.DTDOCM = t0.DTDOCM AND t1.NRDOCM = t0.NRDOCM AND "+
				"t1.CONTCM <> '' "+
			"LEFT JOIN "+ SqlLibrary.getInstance().getFileLibraryName("CGMOV00F") +" t5 "+
				"ON t5.TPMVCM = '' AND t5.DTOPCM = t1.DTOPCM AND t5.NONPCM = t1.NONPCM " +
			"LEFT JOIN " + SqlLibrary.getInstance().getFileLibraryName("CGPCO00F") + " ON t5.CONTCM = CONTCP " +
			"LEFT JOIN " + SqlLibrary.getInstance().getFileLibraryName("SMTAB00F") + " t7 ON t5.CAUSCM = t7.xcodtb " +
			"WHERE t7.XTIPTB= '01CA' AND SUBSTRING(t7.XDATTB, 29 ,2) IN ('F', 'A', 'I') " +
			"AND NOT EXISTS( SELECT CONTCS FROM "+ SqlLibrary.getInstance().getFileLibraryName("CGCSE00F") +" WHERE t5.CONTCM = CONTCS AND FL01CS = '') " +
			"AND t6.ANNOCC = t3.ANNOCC AND t6.MESECC = t3.MESECC AND t6.TPIVCC = t3.TPIVCC AND t6.PROGCC = t3.PROGCC AND t6.TPGICC = t3.TPGICC AND " +
				"t6.AAPRCC = t3.AAPRCC AND t6.NONPCC = t3.NONPCC AND t6.ANNUCC = t3.ANNUCC AND CLFOCP = '')";
		try{
			// Each update gets its own statement, closed in its finally. A failing step is logged
			// and the next step still runs on whatever the previous ones left.
			psUpdateAcquistoIntracomunitario = StatementFactory.newPreparedStatement(updateAcquistoIntracomunitario);
			psUpdateAcquistoIntracomunitario.setString(1, annoIVA);
			psUpdateAcquistoIntracomunitario.setString(2, meseIVA);
			psUpdateAcquistoIntracomunitario.setString(3, tipoInvio);
			psUpdateAcquistoIntracomunitario.setBigDecimal(4, progressivoInvio);
			psUpdateAcquistoIntracomunitario.executeUpdate();
		} catch(SQLException e) {
			log.error("Errore in aggiornamento record non conformi per beni: "+e);
		} finally {
			StatementFactory.close(psUpdateAcquistoIntracomunitario);
		}
		// ---------- TDXX -------------------
		updateAcquistoIntracomunitario =
				"UPDATE " + SqlLibrary.getInstance().getFileLibraryName("CGDTC00F") + " t3 " +
				"SET t3.TPDCCC = 'TDXX' " +
				"WHERE EXISTS( SELECT * FROM ( SELECT * FROM " + SqlLibrary.getInstance().getFileLibraryName("CGDTC00F") + " t4 " +
					"WHERE t4.ANNOCC = ? AND t4.MESECC = ? AND t4.TPIVCC = ? AND t4.PROGCC = ?";
		if(!considerateModifiedData && !considerateSuspendedData)
			updateAcquistoIntracomunitario += " AND t4.MANUCC = ''";
		if(considerateModifiedData && !considerateSuspendedData)
			updateAcquistoIntracomunitario += " AND (t4.MANUCC = '' OR t4.MANUCC = 'S')";
		if(!considerateModifiedData && considerateSuspendedData)
			updateAcquistoIntracomunitario += " AND t4.MANUCC <> 'S'";
		// Only rows marked 'X' by the TD10 step are candidates here. They become TDXX when some
		// counterpart account is in CGCSE00F with empty FL01CS. The marker stays, so the TD11 step
		// still skips them.
		updateAcquistoIntracomunitario += " AND t4.EMRCCC = 'DTR' AND t4.STATCC = 'X' AND (t4.TPDCCC = 'TD10' OR t4.TPDCCC = 'TD11')) AS t6 "+
			"LEFT JOIN "+ SqlLibrary.getInstance().getFileLibraryName("CGMOV00F") +" t0 "+
			"ON t6.TPGICC = t0.TPGICM AND t6.AAPRCC = t0.AAPRCM AND t6.NONPCC = t0.NONPCM AND t0.NRRGCM = 1 "+
			"LEFT JOIN "+ SqlLibrary.getInstance().getFileLibraryName("CGMOV00F") +" t1 "+
			"ON CASE WHEN t0.CONSCM <> '' THEN t0.CONSCM ELSE t0.CONTCM END = t1.CONTCM AND "+
			"t1.DTDOCM = t0.DTDOCM AND t1.NRDOCM = t0.NRDOCM AND "+
			"t1.CONTCM <> '' "+
			"LEFT JOIN "+ SqlLibrary.getInstance().getFileLibraryName("CGMOV00F") +" t5 "+
			"ON t5.TPGICM = '' AND t5.DTOPCM = t1.DTOPCM AND t5.NONPCM = t1.NONPCM " +
			"LEFT JOIN " + SqlLibrary.getInstance().getFileLibraryName("CGPCO00F") + " ON t5.CONTCM = CONTCP " +
			"LEFT JOIN " + SqlLibrary.getInstance().getFileLibraryName("SMTAB00F") + " t7 ON t5.CAUSCM = t7.xcodtb " +
			"WHERE t7.XTIPTB= '01CA' AND SUBSTRING(t7.XDATTB, 29 ,2) IN ('F', 'A', 'I') " +
			"AND " +
			" EXISTS( SELECT CONTCS FROM "+ SqlLibrary.getInstance().getFileLibraryName("CGCSE00F") +" WHERE t5.CONTCM = CONTCS AND FL01CS = '') " +
			"AND t6.ANNOCC = t3.ANNOCC AND t6.MESECC = t3.MESECC AND t6.TPIVCC = t3.TPIVCC AND t6.PROGCC = t3.PROGCC AND t6.TPGICC = t3.TPGICC AND " +
			"t6.AAPRCC = t3.AAPRCC AND t6.NONPCC = t3.NONPCC AND t6.ANNUCC = t3.ANNUCC AND CLFOCP = '')";
		try{
			psUpdateAcquistoIntracomunitario = StatementFactory.newPreparedStatement(updateAcquistoIntracomunitario);
			psUpdateAcquistoIntracomunitario.setString(1, annoIVA);
			psUpdateAcquistoIntracomunitario.setString(2, meseIVA);
			psUpdateAcquistoIntracomunitario.setString(3, tipoInvio);
			psUpdateAcquistoIntracomunitario.setBigDecimal(4, progressivoInvio);
			psUpdateAcquistoIntracomunitario.executeUpdate();
		} catch(SQLException e) {
			log.error("Errore in aggiornamento record non conformi per beni: "+e);
		} finally {
			StatementFactory.close(psUpdateAcquistoIntracomunitario);
		}
		// ---------- TD11 -------------------
		updateAcquistoIntracomunitario =
				"UPDATE " + SqlLibrary.getInstance().getFileLibraryName("CGDTC00F") + " t3 " +
						"SET t3.TPDCCC = 'TD11' " +
						"WHERE EXISTS( SELECT * FROM ( SELECT * FROM " + SqlLibrary.getInstance().getFileLibraryName("CGDTC00F") + " t4 " +
						"WHERE t4.ANNOCC = ? AND t4.MESECC = ? AND t4.TPIVCC = ? AND t4.PROGCC = ?";
		if(!considerateModifiedData && !considerateSuspendedData)
			updateAcquistoIntracomunitario += " AND t4.MANUCC = ''";
		if(considerateModifiedData && !considerateSuspendedData)
			updateAcquistoIntracomunitario += " AND (t4.MANUCC = '' OR t4.MANUCC = 'S')";
		if(!considerateModifiedData && considerateSuspendedData)
			updateAcquistoIntracomunitario += " AND t4.MANUCC <> 'S'";
		// The rows excluded here (STATCC 'X') were chosen by the TD10 step; every other unsent
		// TD10 or TD11 'DTR' row with a CGCSE00F counterpart becomes TD11.
		updateAcquistoIntracomunitario += " AND t4.EMRCCC = 'DTR' AND t4.STATCC <> 'I' AND t4.STATCC <> 'X' AND (t4.TPDCCC = 'TD10' OR t4.TPDCCC = 'TD11')) AS t6 "+
				"LEFT JOIN "+ SqlLibrary.getInstance().getFileLibraryName("CGMOV00F") +" t0 "+
				"ON t6.TPGICC = t0.TPGICM AND t6.AAPRCC = t0.AAPRCM AND t6.NONPCC = t0.NONPCM AND t0.NRRGCM = 1 "+
				"LEFT JOIN "+ SqlLibrary.getInstance().getFileLibraryName("CGMOV00F") +" t1 "+
				"ON CASE WHEN t0.CONSCM <> '' THEN t0.CONSCM ELSE t0.CONTCM END = t1.CONTCM AND "+
				"t1.DTDOCM = t0.DTDOCM AND t1.NRDOCM = t0.NRDOCM AND "+
				"t1.CONTCM <> '' "+
				"LEFT JOIN "+ SqlLibrary.getInstance().getFileLibraryName("CGMOV00F") +" t5 "+
				"ON t5.TPGICM = '' AND t5.DTOPCM = t1.DTOPCM AND t5.NONPCM = t1.NONPCM " +
				"LEFT JOIN " + SqlLibrary.getInstance().getFileLibraryName("CGPCO00F") + " ON t5.CONTCM = CONTCP " +
				"LEFT JOIN " + SqlLibrary.getInstance().getFileLibraryName("SMTAB00F") + " t7 ON t5.CAUSCM = t7.xcodtb " +
				"WHERE t7.XTIPTB= '01CA' AND SUBSTRING(t7.XDATTB, 29 ,2) IN ('F', 'A', 'I') AND " +
				" EXISTS( SELECT CONTCS FROM "+ SqlLibrary.getInstance().getFileLibraryName("CGCSE00F") +" WHERE t5.CONTCM = CONTCS AND FL01CS = '') " +
				"AND t6.ANNOCC = t3.ANNOCC AND t6.MESECC = t3.MESECC AND t6.TPIVCC = t3.TPIVCC AND t6.PROGCC = t3.PROGCC AND t6.TPGICC = t3.TPGICC AND " +
				"t6.AAPRCC = t3.AAPRCC AND t6.NONPCC = t3.NONPCC AND t6.ANNUCC = t3.ANNUCC AND CLFOCP = '')";
		try{
			psUpdateAcquistoIntracomunitario = StatementFactory.newPreparedStatement(updateAcquistoIntracomunitario);
			psUpdateAcquistoIntracomunitario.setString(1, annoIVA);
			psUpdateAcquistoIntracomunitario.setString(2, meseIVA);
			psUpdateAcquistoIntracomunitario.setString(3, tipoInvio);
			psUpdateAcquistoIntracomunitario.setBigDecimal(4, progressivoInvio);
			psUpdateAcquistoIntracomunitario.executeUpdate();
		} catch(SQLException e) {
			log.error("Errore in aggiornamento record non conformi per beni: "+e);
		} finally {
			StatementFactory.close(psUpdateAcquistoIntracomunitario);
		}
		// Clears the STATCC = 'X' marker set by the TD10 update
		String updateCGDTC00F =
			"UPDATE "+ SqlLibrary.getInstance().getFileLibraryName("CGDTC00F") +" " +
			"SET STATCC = '' WHERE STATCC='X' AND ANNOCC = ? AND MESECC = ? AND TPIVCC = ? " +
			"AND PROGCC = ? AND EMRCCC = 'DTR'";
		try{
			// Runs last because the TD10 and TD11 steps depend on the 'X' marker; once cleared,
			// later queries that compare STATCC with 'I' see these rows as unsent again.
			psUpdateAcquistoIntracomunitario = StatementFactory.newPreparedStatement(updateCGDTC00F);
			psUpdateAcquistoIntracomunitario.setString(1, annoIVA);
			psUpdateAcquistoIntracomunitario.setString(2, meseIVA);
			psUpdateAcquistoIntracomunitario.setString(3, tipoInvio);
			psUpdateAcquistoIntracomunitario.setBigDecimal(4, progressivoInvio);
			psUpdateAcquistoIntracomunitario.executeUpdate();
		} catch(SQLException e) {
			log.error("Errore in aggiornamento record non conformi per beni: "+e);
		} finally {
			StatementFactory.close(psUpdateAcquistoIntracomunitario);
		}

	}
	
	//	Cancella i record obsoleti (senza figli o senza padri) per anno, mese, tipo invio e progressivo
	private static void clearFiles(String anno, String mese, String tracciato, BigDecimal progComunicazione) {
		// All four deletes share the year, month, send type and progressive parameters. The order
		// matters: a header removed here for having no details frees its account for the CGDTB00F
		// delete, and that in turn can leave the CGDTA00F header empty for the last delete.
		clearCgdtc = "DELETE FROM " + SqlLibrary.getInstance().getFileLibraryName("CGDTC00F") + " "
				   + "WHERE ANNOCC = ? AND MESECC = ? AND TPIVCC = ? AND PROGCC = ? AND "
				   + "NOT EXISTS"
				   + "("
				   + "SELECT * FROM " + SqlLibrary.getInstance().getFileLibraryName("CGDTD00F") + " "
				   + "WHERE ANNODD = ANNOCC AND MESEDD = MESECC AND TPIVDD = TPIVCC AND PROGDD = PROGCC AND TPGIDD = TPGICC AND AAPRDD = AAPRCC AND NONPDD = NONPCC AND ANNUDD = ANNUCC"
				   + ")";
		try {
			psDeleteCgdtc00f = StatementFactory.newPreparedStatement(clearCgdtc);
			psDeleteCgdtc00f.setString(1, anno);
			psDeleteCgdtc00f.setString(2, mese);
			psDeleteCgdtc00f.setString(3, tracciato);
			psDeleteCgdtc00f.setBigDecimal(4, progComunicazione);
			psDeleteCgdtc00f.execute();
		} catch (SQLException e) {
			log.error("Errore in pulizia record obsoleti senza figli file CGDTC00F: " + e);
		} finally {
			try {
				psDeleteCgdtc00f.close();
				psDeleteCgdtc00f = null;
			} catch (SQLException e) {
				log.error("Errore in chiusura cursori - pulizia record obsoleti senza figli file CGDTC00F: " + e);
			}
		}
		// The reverse check removes details whose header has the same full key (TPGI, AAPR, NONP,
		// ANNU) missing from CGDTC00F.
		clearCgdtd = "DELETE FROM " + SqlLibrary.getInstance().getFileLibraryName("CGDTD00F") + " "
				   + "WHERE ANNODD = ? AND MESEDD = ? AND TPIVDD = ? AND PROGDD = ? AND "
				   + "NOT EXISTS"
				   + "("
				   + "SELECT * FROM " + SqlLibrary.getInstance().getFileLibraryName("CGDTC00F") + " "
				   + "WHERE ANNODD = ANNOCC AND MESEDD = MESECC AND TPIVDD = TPIVCC AND PROGDD = PROGCC AND TPGIDD = TPGICC AND AAPRDD = AAPRCC AND NONPDD = NONPCC AND ANNUDD = ANNUCC"
				   + ")";
		try {
			psDeleteCgdtd00f = StatementFactory.newPreparedStatement(clearCgdtd);
			psDeleteCgdtd00f.setString(1, anno);
			psDeleteCgdtd00f.setString(2, mese);
			psDeleteCgdtd00f.setString(3, tracciato);
			psDeleteCgdtd00f.setBigDecimal(4, progComunicazione);
			psDeleteCgdtd00f.execute();
		} catch (SQLException e) {
			log.error("Errore in pulizia record obsoleti senza padri file CGDTD00F: " + e);
		} finally {
			try {
				psDeleteCgdtd00f.close();
				psDeleteCgdtd00f = null;
			} catch (SQLException e) {
				log.error("Errore in chiusura cursori - pulizia record obsoleti senza senza file CGDTD00F: " + e);
			}
		}
		// An account row survives only while some header of the same send still carries it in
		// CONTCC.
		clearCgdtb = "DELETE FROM " + SqlLibrary.getInstance().getFileLibraryName("CGDTB00F") + " "
		   		   + "WHERE ANNOBB = ? AND MESEBB = ? AND TPIVBB = ? AND PROGBB = ? AND "
		   		   + "NOT EXISTS"
		   		   + "("
		   		   + "SELECT * FROM " + SqlLibrary.getInstance().getFileLibraryName("CGDTC00F") + " "
		   		   + "WHERE ANNOBB = ANNOCC AND MESEBB = MESECC AND TPIVBB = TPIVCC AND PROGBB = PROGCC AND CONTBB = CONTCC"
		   		   + ")";
		try {
			psDeleteCgdtb00f = StatementFactory.newPreparedStatement(clearCgdtb);
			psDeleteCgdtb00f.setString(1, anno);
			psDeleteCgdtb00f.setString(2, mese);
			psDeleteCgdtb00f.setString(3, tracciato);
			psDeleteCgdtb00f.setBigDecimal(4, progComunicazione);
			psDeleteCgdtb00f.execute();
		} catch (SQLException e) {
			log.error("Errore in pulizia record obsoleti senza figli file CGDTB00F: " + e);
		} finally {
			try {
				psDeleteCgdtb00f.close();
				psDeleteCgdtb00f = null;
			} catch (SQLException e) {
				log.error("Errore in chiusura cursori - pulizia record obsoleti senza figli file CGDTB00F: " + e);
			}
		}
		// The header row is matched to CGDTB00F only on year, month, send type and progressive, so
		// one remaining account keeps it.
		clearCgdta = "DELETE FROM " + SqlLibrary.getInstance().getFileLibraryName("CGDTA00F") + " "
		   		   + "WHERE ANNOAA = ? AND MESEAA = ? AND TPIVAA = ? AND PROGAA = ? AND "
		   		   + "NOT EXISTS"
		   		   + "("
		   		   + "SELECT * FROM " + SqlLibrary.getInstance().getFileLibraryName("CGDTB00F") + " "
		   		   + "WHERE ANNOBB = ANNOAA AND MESEBB = MESEAA AND TPIVBB = TPIVAA AND PROGBB = PROGAA"
		   		   + ")";
		try {
			psDeleteCgdta00f = StatementFactory.newPreparedStatement(clearCgdta);
			psDeleteCgdta00f.setString(1, anno);
			psDeleteCgdta00f.setString(2, mese);
			psDeleteCgdta00f.setString(3, tracciato);
			psDeleteCgdta00f.setBigDecimal(4, progComunicazione);
			psDeleteCgdta00f.execute();
		} catch (SQLException e) {
			log.error("Errore in pulizia record obsoleti senza figli file CGDTA00F: " + e);
		} finally {
			try {
				psDeleteCgdta00f.close();
				psDeleteCgdta00f = null;
			} catch (SQLException e) {
				log.error("Errore in chiusura cursori - pulizia record obsoleti senza figli file CGDTA00F: " + e);
			}
		}
	}
	
	//	Recupero fornitore autofattura...
	private static void retrievingAutoInvoiceSupplier() {
		// Any exception, including a missing data area or a value shorter than 22 characters, ends
		// in the catch, which falls back to FTPAE55F.
		try {
			IConnectionISeries conn = (IConnectionISeries) ConnectionFactory.getInstance().getCurrentISeriesConnection();
			// *LIBL makes the data area resolve through the job's library list rather than a fixed
			// library.
			QSYSObjectPathName nomeObj = new QSYSObjectPathName("*LIBL", "DSIEXCEE", "DTAARA");
			CharacterDataArea dtaaraExtracee = new CharacterDataArea(conn.getConnection(), nomeObj.getPath());
			String dataExtraCee = dtaaraExtracee.read();
			//	Recupero il codice fornitore dalle posizioni 12-22 della dtaara
			int codanacor_from_string_from = 12;
			int codanacor_from_string_to = 22;
			// substring(12, 22) takes ten characters, the 13th to the 22nd of the data area, and
			// the next line trims them.
			autoInvoiceSupplier = dataExtraCee.substring(codanacor_from_string_from, codanacor_from_string_to);
			autoInvoiceSupplier = autoInvoiceSupplier.trim();
			//	Se il campo recuperato contiene solo spazi (versione V80J412) uso FTPAE55F
			if (galileoVersion.name().equals("V80J412")) {
				if(autoInvoiceSupplier.equals("")) {
					dtaaraExtraCee = false;
					autoInvoice();
				} else {
					dtaaraExtraCee = true;
				}
			} else {
				dtaaraExtraCee = true;
			}
		} catch (Exception e) {
			//	In assenza della dtaara DSIEXCEE recupero il codice fornitore da FTPAE55F
			autoInvoice();
			// Runs after autoInvoice, so dtaaraExtraCee is false whenever the code did not come
			// from the data area.
			dtaaraExtraCee = false;
		}
	}
	
	/**
	 * Returns and stores in autoInvoiceSupplier the CODCLI of the first FTPAE55F row with
	 * FORNAUTEC 'S', or "" when there is none. With no ORDER BY, the database picks which row
	 * comes first. If the query fails before the reset below, the field keeps its previous value.
	 */
	private static String autoInvoice(){
		try {
			selectAutoInvoiceSupplier = "SELECT CODCLI FROM " + SqlLibrary.getInstance().getFileLibraryName("FTPAE55F")
									+ " WHERE FORNAUTEC = 'S'";
			psAutoInvoiceSupplier = StatementFactory.newPreparedStatement(selectAutoInvoiceSupplier);
			rsAutoInvoiceSupplier = psAutoInvoiceSupplier.executeQuery();
			autoInvoiceSupplier = "";
			if (rsAutoInvoiceSupplier.next()) {
				autoInvoiceSupplier = rsAutoInvoiceSupplier.getString("CODCLI");
			}
		} catch (SQLException e1) {
			log.error("Errore in reperimento fornitore autofattura extra-cee: " + e1);
		} finally {
			StatementFactory.close(rsAutoInvoiceSupplier, psAutoInvoiceSupplier);
		}
		return autoInvoiceSupplier;
	}
	
	// Imposta i parametri della query nell'ordine in cui compaiono
	private static void bindParameters(PreparedStatement statement, List<Object> parameters) throws SQLException {
		// Binds element j to parameter j + 1 with setObject, so the driver chooses the SQL type
		// from the Java type. The list must follow the order of the ? marks in the text; for
		// example, seven values per record in updateForCorrection.
		for (int j = 0; j < parameters.size(); j++) {
			statement.setObject(j + 1, parameters.get(j));
		}
	}
	
	//	Rettifica
	private static void updateForCorrection(String anno, String mese, String tracciato, BigDecimal progComunicazione, HashSet<SimpleRecord> elementsSelectCorrection) {
		
		//	AGGIORNO CGDTC00F - rettificando le vecchie fatture ancora da aggiornare...
		String querySplit = null;
		// Three passes over the selected records. The first marks the original records of the sent
		// progressive as corrected (RETTCC 'S'). The second copies their send id and position onto
		// the new 'R' records. The third marks the matching original CGDTD00F rows as corrected
		// (RETTDD 'S').
		Boolean firstQuerySplit = true;
		List<Object> params = new ArrayList<Object>();
		// Each record adds one OR group and seven parameters in placeholder order, so two records
		// give a WHERE with two groups and fourteen values.
		for (SimpleRecord r:elementsSelectCorrection) {
			if (firstQuerySplit) {
				querySplit = " WHERE (ANNOCC = ? AND MESECC = ? AND TPIVCC = ? AND PROGCC = ?"
						   + " AND STATCC = 'I' AND IDFICC <> ''"
						   + " AND TPGICC = ? AND AAPRCC = ? AND NONPCC = ?"
						   + " AND RETTCC = '')";
			} else {
				querySplit = querySplit.trim() 
						   + " OR (ANNOCC = ? AND MESECC = ? AND TPIVCC = ? AND PROGCC = ?"
						   + " AND STATCC = 'I' "
						   + " AND IDFICC <> '' AND TPGICC = ? AND AAPRCC = ? AND NONPCC = ?"
						   + " AND RETTCC = '')";
			}
			params.add(anno);
			params.add(mese);
			params.add(tracciato);
			params.add(progComunicazione);
			params.add(r.get("TPGICC"));
			params.add(r.get("AAPRCC"));
			params.add(r.get("NONPCC"));
			firstQuerySplit = false;
		}
		insertUpdateCgdtc00f = "UPDATE " + SqlLibrary.getInstance().getFileLibraryName("CGDTC00F") + " SET RETTCC = 'S'";
		// With an empty selection querySplit stays null and no UPDATE runs at all, instead of one
		// without a WHERE.
		if (querySplit != null) {
			insertUpdateCgdtc00f = insertUpdateCgdtc00f.trim() + " " + querySplit;
			try {
				psInsUpdC = StatementFactory.newPreparedStatement(insertUpdateCgdtc00f);
				bindParameters(psInsUpdC, params);
				psInsUpdC.executeUpdate();
			} catch (SQLException e) {
				log.error("Errore in contrassegno record precedenti come rettificati CGDTC00F: " + e);
			} finally {
				try {
					if (psInsUpdC != null) {
						psInsUpdC.close();
					}
				} catch (SQLException e) {
					log.error("Errore in chiusura cursori - contrassegno record precedenti come rettificati CGDTC00F: " + e);
				}
				psInsUpdC = null;
			}
		}
		
		//	AGGIORNO CGDTC00F - codice invio e posizione sui record della nuova estrazione di rettifica...
		querySplit = null;
		firstQuerySplit = true;
		try {
			// One UPDATE per record on the rows written in this run (TPIVCC 'R', PROGCC
			// newProgressive). A record with blank TPIVCC passes IDFICC and POSICC; any other
			// passes its own IDFOCC and POSOCC. Either way they land in IDFOCC and POSOCC of the
			// new row.
			for (SimpleRecord r:elementsSelectCorrection) {
				List<Object> updateParams = new ArrayList<Object>();
				querySplit = " WHERE (ANNOCC = ? AND MESECC = ? AND TPIVCC = 'R' AND PROGCC = ?"
						   + " AND TPGICC = ? AND AAPRCC = ? AND NONPCC = ?)";
				if (r.get("TPIVCC").equals("")) {
					updateCgdtc00f = "UPDATE " + SqlLibrary.getInstance().getFileLibraryName("CGDTC00F")
								   + " SET IDFOCC = ?, POSOCC = ? " + querySplit;
					updateParams.add(r.get("IDFICC"));
					updateParams.add(r.get("POSICC"));
				} else {
					updateCgdtc00f = "UPDATE " + SqlLibrary.getInstance().getFileLibraryName("CGDTC00F")
							   	   + " SET IDFOCC = ?, POSOCC = ? " + querySplit;
					updateParams.add(r.get("IDFOCC"));
					updateParams.add(r.get("POSOCC"));
				}
				updateParams.add(anno);
				updateParams.add(mese);
				updateParams.add(newProgressive);
				updateParams.add(r.get("TPGICC"));
				updateParams.add(r.get("AAPRCC"));
				updateParams.add(r.get("NONPCC"));
				psUpdateCgdtc00f = StatementFactory.newPreparedStatement(updateCgdtc00f);
				bindParameters(psUpdateCgdtc00f, updateParams);
				psUpdateCgdtc00f.executeUpdate();
				// Closed for each record inside the loop; the finally handles the statement left
				// open when an exception leaves the loop early.
				psUpdateCgdtc00f.close();
			}
		} catch (SQLException e) {
			log.error("Errore aggiornamento record nuova estrazione di rettifica (codice invio, posizione) nel file CGDTC00F: " + e);
		} finally {
			StatementFactory.close(psUpdateCgdtc00f);
		}
		
		//	AGGIORNO CGDTD00F - rettifico i record precedenti...
		firstQuerySplit = true;
		querySplit = null;
		List<Object> paramsD = new ArrayList<Object>();
		for (SimpleRecord r:elementsSelectCorrection) {
			// Only records with a non-empty IDFICC take part, matching the IDFICC <> '' condition
			// of the first pass.
			if (!r.get("IDFICC").equals("")) {
				if (firstQuerySplit) {
					querySplit = " WHERE (ANNODD = ? AND MESEDD = ? AND TPIVDD = ? AND PROGDD = ?"
						   + " AND STATDD = 'I'"
						   + " AND TPGIDD = ? AND AAPRDD = ? AND NONPDD = ?"
						   + " AND RETTDD = '')";
				} else {
					querySplit = querySplit.trim()
						   + " OR (ANNODD = ? AND MESEDD = ? AND TPIVDD = ? AND PROGDD = ?"
						   + " AND STATDD = 'I'"
						   + " AND TPGIDD = ? AND AAPRDD = ? AND NONPDD = ?"
						   + " AND RETTDD = '')";
				}
				paramsD.add(anno);
				paramsD.add(mese);
				paramsD.add(tracciato);
				paramsD.add(progComunicazione);
				paramsD.add(r.get("TPGICC"));
				paramsD.add(r.get("AAPRCC"));
				paramsD.add(r.get("NONPCC"));
				firstQuerySplit = false;
			}
		}
		insertCgdtd00f = "UPDATE " + SqlLibrary.getInstance().getFileLibraryName("CGDTD00F")+ " SET RETTDD = 'S'";
		// The empty test covers a selection in which no record had an IDFICC, so no unfiltered
		// UPDATE is run.
		if (querySplit != null && !querySplit.equals("")) {
			insertCgdtd00f = insertCgdtd00f.trim() + " " + querySplit;
			try {
				psUpdD = StatementFactory.newPreparedStatement(insertCgdtd00f);
				bindParameters(psUpdD, paramsD);
				psUpdD.executeUpdate();
			} catch (SQLException e) {
				log.error("Errore in contrassegno record precedenti come rettificati CGDTD00F: " + e);
			} finally {
				try {
					if (psUpdD != null) {
						psUpdD.close();
					}
				} catch (SQLException e) {
					log.error("Errore in chiusura cursori - contrassegno record precedenti come rettificati CGDTD00F: " + e);
				}
				psUpdD = null;
			}
		}
	}

	/**
	 * Clears the earlier normal extraction (TPIVCC '', progressive 1) of the year and month before
	 * it is rebuilt. Rows already sent (STATCC 'I') stay; details and accounts are removed only
	 * when they lose all their headers.
	 */
	private static void deleteForReextraction(
			String year,
			String month,
			boolean overwriteChangedData,
			boolean overwriteSuspendedInvoicesData) {
		try {
			deleteCgdtc00f =
			    "DELETE FROM "+SqlLibrary.getInstance().getFileLibraryName("CGDTC00F")+" WHERE ANNOCC = ? AND MESECC = ? AND TPIVCC = '' AND PROGCC = 1 AND STATCC <> 'I'";
			// Both flags false keep only MANUCC '' rows for deletion, modified only adds 'S',
			// suspended only deletes everything but 'S', and both true apply no MANUCC filter.
			if((!overwriteChangedData)
			    && !overwriteSuspendedInvoicesData)
				deleteCgdtc00f = deleteCgdtc00f.trim()+" AND MANUCC = ''";
			if(overwriteChangedData
			    && !overwriteSuspendedInvoicesData)
				deleteCgdtc00f = deleteCgdtc00f.trim()+" AND (MANUCC = ' ' OR MANUCC = 'S')";
			if((!overwriteChangedData)
			    && overwriteSuspendedInvoicesData)
				deleteCgdtc00f = deleteCgdtc00f.trim()+" AND MANUCC <> 'S'";
			psDeleteCgdtc00f = StatementFactory.newPreparedStatement(deleteCgdtc00f);
			psDeleteCgdtc00f.setString(1, year);
			psDeleteCgdtc00f.setString(2, month);
			psDeleteCgdtc00f.execute();
			// Removes details whose header no longer exists; the inner query needs year and month
			// again, so they are bound a second time as parameters 3 and 4.
			deleteCgdtd00f = "DELETE FROM "+SqlLibrary.getInstance().getFileLibraryName("CGDTD00F")+" WHERE ANNODD = ? AND MESEDD = ? AND TPIVDD = '' AND PROGDD = 1 AND NOT EXISTS(SELECT ANNOCC FROM "+SqlLibrary.getInstance().getFileLibraryName(
			    "CGDTC00F")+" WHERE ANNOCC = ? AND MESECC = ? AND TPIVCC = '' AND PROGCC = 1 "
			    + "AND TPGICC = TPGIDD AND AAPRCC = AAPRDD AND NONPCC = NONPDD AND ANNUCC = ANNUDD)";
			psDeleteCgdtd00f = StatementFactory.newPreparedStatement(deleteCgdtd00f);
			psDeleteCgdtd00f.setString(1, year);
			psDeleteCgdtd00f.setString(2, month);
			psDeleteCgdtd00f.setString(3, year);
			psDeleteCgdtd00f.setString(4, month);
			psDeleteCgdtd00f.execute();
			// The first account pass removes accounts that have no sent header in this send.
			clearCgdtb = "DELETE FROM "+SqlLibrary.getInstance().getFileLibraryName("CGDTB00F")+" WHERE ANNOBB = ? AND MESEBB = ? AND TPIVBB = ? AND PROGBB = ? "
			    + "AND NOT EXISTS(SELECT * FROM "+SqlLibrary.getInstance().getFileLibraryName(
			        "CGDTC00F")+" WHERE ANNOBB = ANNOCC AND MESEBB = MESECC AND "
			    + "TPIVBB = TPIVCC AND PROGBB = PROGCC AND "
			    + "CONTBB = CONTCC AND STATCC = 'I')";
			psDeleteCgdtb00f = StatementFactory.newPreparedStatement(clearCgdtb);
			psDeleteCgdtb00f.setString(1, year);
			psDeleteCgdtb00f.setString(2, month);
			psDeleteCgdtb00f.setString(3, "");
			psDeleteCgdtb00f.setBigDecimal(4, new BigDecimal(
			    1));
			psDeleteCgdtb00f.execute();
			// The second pass removes an account if one of its sent headers has ANNUCC other than
			// 0 and no sent header with the same key has ANNUCC 0.
			clearCgdtb = "DELETE FROM "+SqlLibrary.getInstance().getFileLibraryName("CGDTB00F")+" WHERE ANNOBB = ? AND MESEBB = ? AND TPIVBB = ? AND PROGBB = ? "
			    + "AND EXISTS(SELECT * FROM "+SqlLibrary.getInstance().getFileLibraryName(
			        "CGDTC00F")+" t0 WHERE ANNOBB = t0.ANNOCC AND MESEBB = t0.MESECC AND "
			    + "TPIVBB = t0.TPIVCC AND PROGBB = t0.PROGCC AND "
			    + "CONTBB = t0.CONTCC AND t0.STATCC = 'I' AND t0.ANNUCC <> 0 "
			    + "AND NOT EXISTS(SELECT * FROM "+SqlLibrary.getInstance().getFileLibraryName(
			        "CGDTC00F")+" t1 WHERE t0.ANNOCC = t1.ANNOCC AND t0.MESECC = t1.MESECC AND "
			    + "t0.TPIVCC = t1.TPIVCC AND "
			    + "t0.PROGCC = t1.PROGCC AND "
			    + "t0.AAPRCC = t1.AAPRCC AND "
			    + "t0.TPGICC = t1.TPGICC AND "
			    + "t0.NONPCC = t1.NONPCC AND "
			    + "t1.STATCC = 'I' AND "
			    + "t1.ANNUCC = 0))";
			// The first CGDTB00F statement is closed before the field is reused, so the finally
			// only has to close the second one.
			StatementFactory.close(psDeleteCgdtb00f);
			psDeleteCgdtb00f = StatementFactory.newPreparedStatement(clearCgdtb);
			psDeleteCgdtb00f.setString(1, year);
			psDeleteCgdtb00f.setString(2, month);
			psDeleteCgdtb00f.setString(3, "");
			psDeleteCgdtb00f.setBigDecimal(4, new BigDecimal(
			    1));
			psDeleteCgdtb00f.execute();
		} catch (SQLException e) {
			log.error("Errore cancellazione file per ri-estrazione: "+e);
		} finally {
			StatementFactory.close(psDeleteCgdtc00f);
			StatementFactory.close(psDeleteCgdtd00f);
			StatementFactory.close(psDeleteCgdtb00f);
		}
	}

	/**
	 * Adds one account to CGDTB00F for an existing send, under the caller's progressive and send
	 * type. Nothing is written when checkSupplier finds the account in the year and month with
	 * TPIVBB '' and PROGBB 1. The method returns true in every case.
	 */
	public static boolean writeSupplier(
			String year, String month, String sendType, BigDecimal progressive, String supplier) {
		newProgressive = progressive;
		// galileoVersion is needed by the cleanup below, and datiAzienda is needed by
		// writeCgdtb00f for the company side of the row.
		retrievingGalileoVersion();
		prepareSupplierSqlString();
		retrievingCompanyData();
		if(checkSupplier(year, month, sendType, progressive, supplier)) {
			return true;
		}
		try {
			// selectCgdtc00fDB returns the same COALESCE column list as selectCgdtc00fB, so
			// writeCgdtb00f can read this single row the same way.
			psCgmovB = StatementFactory.newPreparedStatement(selectCgdtc00fDB);
			psCgmovB.setString(1, supplier);
			rsCgmovB = psCgmovB.executeQuery();
			rsCgmovB.next();
			psInsB = StatementFactory.newPreparedStatement(insertCgdtb00f);
			writeCgdtb00f(year, month, sendType);
		} catch (SQLException e) {
			log.error("Errore in scrittura dati fornitore per modifica dello stesso (seleziona "
			    + "fornitore bolla doganale, autofattura): "+e);
		} finally {
			try {
				if(rsCgmov1NRDOC != null)
					rsCgmov1NRDOC.close();
				if(psCgmov1NRDOC != null)
					psCgmov1NRDOC.close();
				rsCgmov1NRDOC = null;
				psCgmov1NRDOC = null;
				if(rsCgmovB != null)
					rsCgmovB.close();
				if(psCgmovB != null)
					psCgmovB.close();
				rsCgmovB = null;
				psCgmovB = null;
				if(psInsB != null)
					psInsB.close();
				psInsB = null;
				// The version picks which shared statements are closed, the same split that
				// preparedSqlStatement uses to open them.
				if(galileoVersion.toString().compareTo("V900000") > 0) {
					if(rsCgleg != null)
						rsCgleg.close();
					if(psCgleg != null)
						psCgleg.close();
					rsCgleg = null;
					psCgleg = null;
					if(rsCglegConto != null)
						rsCglegConto.close();
					if(psCglegConto != null)
						psCglegConto.close();
					rsCglegConto = null;
					psCglegConto = null;
				} else {
					if(rsBolla != null)
						rsBolla.close();
					if(psBolla != null)
						psBolla.close();
					rsBolla = null;
					psBolla = null;
					if(rsBollaConto != null)
						rsBollaConto.close();
					if(psBollaConto != null)
						psBollaConto.close();
					rsBollaConto = null;
					psBollaConto = null;
				}
			} catch (SQLException e) {
				log.error("Errore in chiusura cursori - scrittura dati fornitore per modifica"
				    + " dello stesso (seleziona fornitore bolla doganale, autofattura): "+e);
			}
		}
		return true;
	}

	/**
	 * Global annulment by send id. It first writes a new CGDTA00F header under the caller's send
	 * type and progressive. It then copies every sent CGDTC00F record with ANNUCC 0 whose IDFICC
	 * equals idSdi, and its details and accounts. The D and B copies run only after the C copy
	 * succeeded, and their results are not checked.
	 */
	public static void copyForGlobalAnnulment(
			String year,
			String month,
			String sendType,
			BigDecimal progressive,
			String idSdi) {
		if(writeForGlobalAnnulmentA(year, month, sendType, progressive)) {
			if(writeForGlobalAnnulmentC(year, month, sendType, progressive, idSdi)) {
				writeForGlobalAnnulmentD(year, month, sendType, progressive, idSdi);
				writeForGlobalAnnulmentB(year, month, sendType, progressive, idSdi);
			}
		} else {
			// removes the header record when it has no detail rows
			String clear = "DELETE FROM "+SqlLibrary.getInstance().getFileLibraryName("CGDTA00F")+" WHERE ANNOAA = ? AND MESEAA = ? AND TPIVAA = ? AND PROGAA = ? "
			    + "AND NOT EXISTS(SELECT * FROM "+SqlLibrary.getInstance().getFileLibraryName(
			        "CGDTB00F")+" WHERE ANNOBB = ANNOAA AND MESEBB = MESEAA AND TPIVBB = TPIVAA AND PROGBB = PROGAA)";
			try (PreparedStatement psDelete = StatementFactory.newPreparedStatement(clear)) {
				psDelete.setString(1, year);
				psDelete.setString(2, month);
				psDelete.setString(3, sendType);
				psDelete.setBigDecimal(4, progressive);
				try {
					psDelete.execute();
				} catch (SQLException e) {
					log.error("Errore in pulizia record obsoleti senza figli file CGDTA00F per "
					    + "annullamento globale: "+e);
				}
			} catch (SQLException e) {
				log.error("Errore in chiusura cursori - pulizia record obsoleti senza figli file "
				    + "CGDTA00F per annullamento globale: "+e);
			}
		}
	}

	public static void copyForAnnulment(
			String year, String month, String sendType, BigDecimal progressive, HashSet<SimpleRecord> elementSelect) {
		retrievingGalileoVersion();
		retrievingAutoInvoiceSupplier();
		prepareSqlString(false, elementSelect);
		retrievingCompanyData();
		// A new header with send type 'A' and the next progressive for the year and month; the
		// copies below are written under it.
		newProgressive = writeForAnnulmentOrCorrectionA(year, month, "A", progressive);
		// writeForAnnulmentC returns false only when its check query finds an earlier annulment of
		// one of the documents still pending; the user has then been shown an error.
		boolean flag = writeForAnnulmentC(year, month, sendType, progressive, newProgressive, elementSelect);
		if(flag) {
			writeForAnnulmentD(year, month, sendType, progressive, newProgressive,
			    elementSelect);
			writeForAnnulmentB(year, month, sendType, progressive, newProgressive,
			    elementSelect);
		} else {
			// Deletes the 'A' header just written, as long as no CGDTB00F row refers to it.
			clearCgdta = "DELETE FROM "+SqlLibrary.getInstance().getFileLibraryName("CGDTA00F")+" WHERE ANNOAA = ? AND MESEAA = ? AND TPIVAA = ? AND PROGAA = ? "
			    + "AND NOT EXISTS(SELECT * FROM "+SqlLibrary.getInstance().getFileLibraryName(
			        "CGDTB00F")+" WHERE ANNOBB = ANNOAA AND MESEBB = MESEAA AND TPIVBB = TPIVAA AND PROGBB = PROGAA)";
			try {
				psDeleteCgdta00f = StatementFactory.newPreparedStatement(clearCgdta);
				psDeleteCgdta00f.setString(1, year);
				psDeleteCgdta00f.setString(2, month);
				psDeleteCgdta00f.setString(3, "A");
				psDeleteCgdta00f.setBigDecimal(4, newProgressive);
				psDeleteCgdta00f.execute();
			} catch (SQLException e) {
				log.error("Errore in pulizia record obsoleti senza figli "
				    + "file CGDTA00F: "+e);
			} finally {
				try {
					psDeleteCgdta00f.close();
					psDeleteCgdta00f = null;
				} catch (SQLException e) {
					log.error("Errore in chiusura cursori - pulizia record obsoleti senza figli "
					    + "file CGDTA00F: "+e);
				}
			}
		}
	}

	/**
	 * Inserts the header with the run date in DTESAA, 0 in DXMLAA and an empty STATAA. It returns
	 * false when preparing or executing the insert raises an SQLException.
	 */
	private static boolean writeForGlobalAnnulmentA(
			String year, String month, String sendType, BigDecimal progressive) {
		boolean errorFlag = false;
		String insertCgdta = "INSERT INTO "+SqlLibrary.getInstance().getFileLibraryName(
		    "CGDTA00F")+" (ANNOAA, MESEAA, TPIVAA, PROGAA, DTESAA, DXMLAA, STATAA) VALUES (?, ?, ?, ?, "
		    + "?, "
		    + "?, ?)";
		// This local psInsUpdA shadows the static field of the same name; try-with-resources
		// closes it.
		try (PreparedStatement psInsUpdA = StatementFactory.newPreparedStatement(insertCgdta)) {
			psInsUpdA.setString(1, year);
			psInsUpdA.setString(2, month);
			psInsUpdA.setString(3, sendType);
			psInsUpdA.setBigDecimal(4, progressive);
			dateFormatter.setValue(date);
			psInsUpdA.setBigDecimal(5, new BigDecimal(dateFormatter.getEditString()));
			psInsUpdA.setBigDecimal(6, new BigDecimal(0));
			psInsUpdA.setString(7, "");
			try {
				psInsUpdA.executeUpdate();
			} catch (SQLException e) {
				log.error("Errore in scrittura"+insertCgdta+" per annullamento globale "
				    + "causato da : "+e);
				errorFlag = true;
			}
		} catch (SQLException e) {
			log.error("Errore in preparedstatment scrittura : "+insertCgdta
			    + " per annullamento globale causato da :"+e);
			errorFlag = true;
		}
		return !errorFlag;
	}

	private static boolean writeForGlobalAnnulmentC(String year, String month,	String sendType, BigDecimal progressive,String IdSdi){
	  try {
		// Copies the sent live records (STATCC 'I', ANNUCC 0) of IdSdi into the new send. STATCC,
		// NMFLCC, RETTCC, IDFICC, CDFRCC and TPINCC are emptied, ANNUCC and POSICC become 0, and
		// the original IDFICC and POSICC move into IDFOCC and POSOCC.
		String insertCgdtc00f = "INSERT INTO "+SqlLibrary.getInstance().getFileLibraryName("CGDTC00F")+
				" (ANNOCC, MESECC, TPIVCC, PROGCC, EMRCCC, TPDCCC, DTDCCC, NRDCCC, NDOCCC, DTRGCC, TPGICC, AAPRCC, NONPCC, "
				+ "NPROCC, DTCICC, TOTACC, STATCC, NMFLCC, RETTCC, ANNUCC, IDFICC, POSICC, IDFOCC, POSOCC, DOGACC, CONTCC, "+
			    "FRFOCC, CDFRCC, TPINCC, MANUCC, ERROCC, DT01CC, DTMNCC, UTENCC, CAUSCC, IDTRCC, CDCACC, ESIGCC) "
			    +" SELECT ?, ?, ?, ?, EMRCCC, TPDCCC, DTDCCC, NRDCCC, NDOCCC, DTRGCC, TPGICC, AAPRCC, NONPCC, "+
			    "NPROCC, DTCICC, TOTACC, '', '', '', 0, '', 0, IDFICC, POSICC, DOGACC, CONTCC, "+
			    "FRFOCC, '', '', MANUCC, ERROCC, DT01CC, DTMNCC, UTENCC, CAUSCC, IDTRCC, CDCACC, ESIGCC FROM "+
			    SqlLibrary.getInstance().getFileLibraryName("CGDTC00F")+" WHERE IDFICC = ? AND STATCC = 'I' AND ANNUCC=0";

		try (PreparedStatement ps = StatementFactory.newPreparedStatement(insertCgdtc00f)) {

          ps.setString(1, year);
          ps.setString(2, month);
          ps.setString(3, sendType);
          ps.setBigDecimal(4, progressive);
          ps.setString(5, IdSdi);
          try {
            ps.executeUpdate();
          } catch(SQLException s) {
			log.error("Errore in scrittura file "+insertCgdtc00f+" per annullamento globale causato da : "+s);
			return false;
          }

		} catch(SQLException s) {

			log.error("Errore in scrittura file "+insertCgdtc00f+" per annullamento globale: "+s);
			return false;
		}


		// Each of the three steps returns false on its first SQL error, and the steps already done
		// are not undone.
		int nextAnnulment =0;

		// MAX(ANNUCC) over the whole year plus one: 2 when the highest is 1. With no rows MAX is
		// NULL, getInt returns 0 and the counter starts at 1.
		String selectCGDTC00f = "SELECT MAX(ANNUCC) AS ANNUCC FROM "+SqlLibrary.getInstance().getFileLibraryName("CGDTC00F")+
		                           " WHERE ANNOCC = ? ";
        try (PreparedStatement ps = StatementFactory.newPreparedStatement(selectCGDTC00f)) {

          ps.setString(1, year);

          try (ResultSet rs = ps.executeQuery()) {
            if (rs.next())
              nextAnnulment = rs.getInt("ANNUCC") + 1; }
          catch (Exception e) {
          	log.error("Errore in reperimento massimo annullato esecuzione: "+selectCGDTC00f+" per annullamento globale causato da "+e);
          	return false;
		        }

		} catch (Exception e) {
			log.error("Errore in select massimo annullato : "+selectCGDTC00f+" per annullamento globale causato da "+e);
			return false;

		}

		// The copies have IDFICC '', so this update on IdSdi and ANNUCC 0 reaches only the
		// originals, which then carry the new annulment number.
		String insertUpdateCgdtc00f = "UPDATE "+SqlLibrary.getInstance().getFileLibraryName("CGDTC00F")+ " SET ANNUCC = ? WHERE IDFICC = ? AND ANNUCC=0";
	 try (PreparedStatement ps = StatementFactory.newPreparedStatement(insertUpdateCgdtc00f)) {
	    ps.setInt(1, nextAnnulment);
	    ps.setString(2, IdSdi);

	    try {
	      ps.executeUpdate();
	    }
	    catch(SQLException s) {
	    	log.error("Errore in esecuzione aggiornamento record per annullamento globale: "
		    +insertUpdateCgdtc00f +" causato da "+s);
	      return false;
	    }
	    }
	    catch(SQLException s) {
	    	log.error("Errore in aggiornamento record per annullamento globale: "
		    +insertUpdateCgdtc00f +" causato da "+s);
	      return false;
		  }
		return true;
	  } catch (Throwable undeclared) {
		// rethrows any checked exception without declaring it
		throw rethrow$(undeclared);
	  }
	}

	private static boolean writeForGlobalAnnulmentD(String year, String month,	String sendType, BigDecimal progressive,String IdSdi){
	  try {
		// Copies the details whose sent header has IdSdi and whose own ANNUDD is 0, with STATDD ''
		// and ANNUDD 0; the header's ANNUCC was already renumbered by the C step, so only ANNUDD
		// is tested.
		String insertCgdtd00f = "INSERT INTO "+SqlLibrary.getInstance().getFileLibraryName("CGDTD00F")+
				" (ANNODD, MESEDD, TPIVDD, PROGDD, TPGIDD, AAPRDD, NONPDD, IDRGDD, IMIPDD, IMPODD, ALIQDD, NATEDD, "
				+" NATUDD, DETRDD, DEDUDD, STATDD, MANUDD, ERRODD, DT01DD, DTMNDD, UTENDD, RETTDD, ANNUDD) "
			    +" SELECT ?, ?, ?, ?, TPGIDD, AAPRDD, NONPDD, IDRGDD, IMIPDD, IMPODD, ALIQDD, NATEDD, NATUDD, DETRDD, "+
			    "DEDUDD, '', MANUDD, ERRODD, DT01DD, DTMNDD, UTENDD, RETTDD, 0 FROM "+
			   	SqlLibrary.getInstance().getFileLibraryName("CGDTD00F")+" WHERE EXISTS "+
			   	"(SELECT * FROM "+SqlLibrary.getInstance().getFileLibraryName("CGDTC00F")+" WHERE IDFICC= ?"+
			   	" AND STATCC = 'I' AND ANNOCC= ANNODD AND MESECC= MESEDD AND TPIVCC=TPIVDD AND PROGCC=PROGDD AND TPGICC =TPGIDD AND AAPRCC=AAPRDD"+
			   	" AND NONPCC= NONPDD AND ANNUDD=0)";

		try (PreparedStatement ps = StatementFactory.newPreparedStatement(insertCgdtd00f)) {

          ps.setString(1, year);
          ps.setString(2, month);
          ps.setString(3, sendType);
          ps.setBigDecimal(4, progressive);
          ps.setString(5, IdSdi);
          try {
            ps.executeUpdate();
          } catch(SQLException s) {
			log.error("Errore in scrittura file "+insertCgdtd00f+" per annullamento globale causato da : "+s);
			return false;
          }

		} catch(SQLException s) {

			log.error("Errore in scrittura file "+insertCgdtd00f+" per annullamento globale: "+s);
			return false;
		}

		int nextAnnulment =0;

		// The highest ANNUDD among details of sent headers of the year, plus one; with no rows
		// getInt reads NULL as 0 and the first number is 1.
		String selectCGDTD00f = "SELECT MAX(ANNUDD) AS ANNUDD FROM "+SqlLibrary.getInstance().getFileLibraryName("CGDTD00F")+
		                          " WHERE EXISTS "+
		                          "(SELECT * FROM "+SqlLibrary.getInstance().getFileLibraryName("CGDTC00F")+" WHERE ANNOCC= ?"+
		                          " AND STATCC = 'I' AND ANNOCC= ANNODD AND MESECC= MESEDD AND TPIVCC=TPIVDD AND PROGCC=PROGDD AND TPGICC =TPGIDD AND AAPRCC=AAPRDD"+
		                          " AND NONPCC= NONPDD)";
        try (PreparedStatement ps = StatementFactory.newPreparedStatement(selectCGDTD00f)) {

          ps.setString(1, year);

          try (ResultSet rs = ps.executeQuery()) {
            if (rs.next())
              nextAnnulment = rs.getInt("ANNUDD") + 1; }
          catch (Exception e) {
          	log.error("Errore in reperimento massimo annullato esecuzione: "+selectCGDTD00f+"  per annullamento globale causato da "+e);
          	return false;
		        }
        } catch (Exception e) {
			log.error("Errore in select massimo annullato : "+selectCGDTD00f+" per annullamento globale causato da "+e);
			return false;
		}
		// nextAnnulment is concatenated as an int; only IdSdi is bound. The copied details point
		// to headers with IDFICC '', so they are not renumbered.
		String insertUpdateCgdtd00f = "UPDATE "+SqlLibrary.getInstance().getFileLibraryName("CGDTD00F")+ " SET ANNUDD = "+nextAnnulment+" WHERE EXISTS "+
	   	"(SELECT * FROM "+SqlLibrary.getInstance().getFileLibraryName("CGDTC00F")+" WHERE IDFICC= ?"+
	   	" AND STATCC = 'I' AND ANNOCC= ANNODD AND MESECC= MESEDD AND TPIVCC=TPIVDD AND PROGCC=PROGDD AND TPGICC =TPGIDD AND AAPRCC=AAPRDD"+
	   	" AND NONPCC= NONPDD AND ANNUDD=0)";
	try (PreparedStatement ps = StatementFactory.newPreparedStatement(insertUpdateCgdtd00f)) {
	    ps.setString(1, IdSdi);

	    try {
	      ps.executeUpdate();
	    }
	    catch(SQLException s) {
	    	log.error("Errore in esecuzione aggiornamento record per annullamento globale: "
		    +insertUpdateCgdtd00f +" causato da "+s);
	      return false;
	    }
	    }
	    catch(SQLException s) {
	    	log.error("Errore in aggiornamento record per annullamento globale: "
		    +insertUpdateCgdtd00f +" causato da "+s);
	      return false;
		}
		return true;
	  } catch (Throwable undeclared) {
		// rethrows any checked exception without declaring it
		throw rethrow$(undeclared);
	  }
	}

	private static void writeForGlobalAnnulmentB(String year, String month,	String sendType, BigDecimal progressive,String IdSdi){
	  try {
		// Copies the accounts of the sent headers of IdSdi into the new send with STATBB emptied.
		// DISTINCT applies to the whole selected row, so an account appears once for each distinct
		// set of its values.
		String insertUpdateCgdtb00f = "INSERT INTO "+SqlLibrary.getInstance().getFileLibraryName("CGDTB00F")+
				" (CONTBB, ANNOBB, MESEBB, TPIVBB, PROGBB, CLFOBB, CIS1BB, PIV1BB,  CDF1BB, DEN1BB, NOM1BB, "
				+" COG1BB, IND1BB, NUM1BB, CAP1BB, COM1BB, PRO1BB, NAZ1BB, STI1BB, STN1BB, STC1BB, STO1BB, STP1BB, "+
			    " STZ1BB, RFI1BB, RFC1BB, RFD1BB, RFN1BB,  RFG1BB, CIS2BB, PIV2BB, CDF2BB, DEN2BB, NOM2BB,COG2BB, "+
			    " IND2BB, NUM2BB, CAP2BB, COM2BB, PRO2BB, NAZ2BB, STI2BB, STN2BB, STC2BB, STO2BB, STP2BB, STZ2BB, RFI2BB, "+
			    " RFC2BB, RFD2BB, RFN2BB, RFG2BB, DOGABB, STATBB, ERROBB)"+
			    " SELECT  DISTINCT( CONTBB), ?, ?, ?, ?, CLFOBB, CIS1BB, PIV1BB,  CDF1BB, DEN1BB, NOM1BB, "
				+" COG1BB, IND1BB, NUM1BB, CAP1BB, COM1BB, PRO1BB, NAZ1BB, STI1BB, STN1BB, STC1BB, STO1BB, STP1BB, "+
			    " STZ1BB, RFI1BB, RFC1BB, RFD1BB, RFN1BB,  RFG1BB, CIS2BB, PIV2BB, CDF2BB, DEN2BB, NOM2BB,COG2BB, "+
			    " IND2BB, NUM2BB, CAP2BB, COM2BB, PRO2BB, NAZ2BB, STI2BB, STN2BB, STC2BB, STO2BB, STP2BB, STZ2BB, RFI2BB, "+
			    " RFC2BB, RFD2BB, RFN2BB, RFG2BB, DOGABB, '', ERROBB FROM "+
			    SqlLibrary.getInstance().getFileLibraryName("CGDTC00F")+" INNER JOIN "+SqlLibrary.getInstance().getFileLibraryName("CGDTB00F")+
			    " ON ANNOCC= ANNOBB AND MESECC= MESEBB AND TPIVCC=TPIVBB AND PROGCC=PROGBB AND CONTBB=CONTCC"+
			    " WHERE STATCC = 'I' AND IDFICC = ? ";
	// Errors are only logged and nothing is returned; copyForGlobalAnnulment does not learn
	// whether the accounts were written.
	try (PreparedStatement ps = StatementFactory.newPreparedStatement(insertUpdateCgdtb00f)) {
	    ps.setString(1, year);
	    ps.setString(2, month);
	    ps.setString(3, sendType);
	    ps.setBigDecimal(4, progressive);
	    ps.setString(5, IdSdi);

	    try {
	      ps.executeUpdate();
	    }
	    catch(SQLException s) {
	    	log.error("Errore in scrittura file "+insertUpdateCgdtb00f +" per annullamento globale : "+s);

		}
	    }
	    catch(SQLException s) {
	    	log.error("Errore in chiusura cursori - scrittura file "+insertUpdateCgdtb00f +" per annullamento globale : "+s);
		}
	  } catch (Throwable undeclared) {
		// rethrows any checked exception without declaring it
		throw rethrow$(undeclared);
	  }
	}
	
	// Scrive in CGDTA00F una testata con il progressivo successivo e lo restituisce
	private static BigDecimal writeForAnnulmentOrCorrectionA(String year, String month, String sendType, BigDecimal progressive) {
		
		BigDecimal newProgressive = null;
		
		// The maximum is taken for year, month and send type, so 'A' and 'R' progressives are
		// counted separately.
		sql = "SELECT MAX(PROGAA) AS PROGAA FROM " + SqlLibrary.getInstance().getFileLibraryName("CGDTA00F") + " WHERE ANNOAA = ? AND MESEAA = ? AND TPIVAA = ?";
		
		try{
			
			// Query per recuperare l'ultimo progressivo
			ps = StatementFactory.newPreparedStatement(sql);
			ps.setString(1, year);
			ps.setString(2, month);
			ps.setString(3, sendType);
			rs = ps.executeQuery();
			// MAX over no rows still returns one row holding NULL, so next() always lands on a row
			// and the null test starts numbering at 1.
			rs.next();
			
			if(rs.getBigDecimal("PROGAA") != null){			
				// With PROGAA 2 this gives 3; the value passes through intValue and a String to
				// make a whole-number BigDecimal.
				newProgressive = new BigDecimal(String.valueOf(rs.getBigDecimal("PROGAA").intValue()+1));				
			}
			else
				newProgressive = new BigDecimal(String.valueOf(1));
			
			// Same header layout as a normal extraction: run date in DTESAA, 0 in DXMLAA, empty
			// STATAA.
			insertCgdta00f = "INSERT INTO " + SqlLibrary.getInstance().getFileLibraryName("CGDTA00F") + " (ANNOAA, MESEAA, TPIVAA, PROGAA, DTESAA, DXMLAA, STATAA) " + 
					 "VALUES (?, ?, ?, ?, ?, ?, ?)";
			
			psInsUpdA = StatementFactory.newPreparedStatement(insertCgdta00f);
			psInsUpdA.setString(1, year);
			psInsUpdA.setString(2, month);
			psInsUpdA.setString(3, sendType);
			psInsUpdA.setBigDecimal(4, newProgressive);
			dateFormatter.setValue(date);
			psInsUpdA.setBigDecimal(5, new BigDecimal(dateFormatter.getEditString()));
			psInsUpdA.setBigDecimal(6, new BigDecimal(0));
			psInsUpdA.setString(7, "");
			psInsUpdA.executeUpdate();			
			
		}
		catch(SQLException e){
			log.error("Errore in scrittura file CGDTA00F per rettifica o annullamento: " + e);
		}
		finally{
			try{
				if(ps != null) ps.close();
				if(rs != null) rs.close();
				ps=null; rs=null;
				if(psInsUpdA != null) psInsUpdA.close();
			}
			catch(SQLException e){
				log.error("Errore in chiusura cursori - scrittura file CGDTA00F per rettifica o annullamento: " + e);
			}
		}
		
		// Returns null when the query fails before the value is set; otherwise the progressive
		// written into CGDTA00F.
		return newProgressive;
	}
	
	// Duplica in CGDTC00F i documenti selezionati come annullamento e contrassegna i record precedenti come annullati
	private static boolean writeForAnnulmentC(String year, String month, String sendType, BigDecimal progressive, BigDecimal newProgressive, HashSet<SimpleRecord> elementSelect) {
		
		String filters = null;
		Boolean firstFilter = true;
		PreparedStatement psCheck = null; ResultSet rsCheck = null;
		// The check query looks for an earlier 'A' copy of one of the selected documents that is
		// unsent, lacks CDFRCC or lacks IDFICC. Its key must match the selected TPGICC, AAPRCC and
		// NONPCC.
		String sql = "SELECT * FROM " + SqlLibrary.getInstance().getFileLibraryName("CGDTC00F") + " t0";
		List<Object> checkParameters = new ArrayList<Object>();
		List<Object> filterParameters = new ArrayList<Object>();
		
		Iterator iterator = elementSelect.iterator();
		while (iterator.hasNext()) {
			
			SimpleRecord record = (SimpleRecord) iterator.next();

			if(firstFilter)
				sql = sql.trim() + " WHERE ((t0.TPGICC = ? AND t0.AAPRCC = ? AND t0.NONPCC = ?)";
			else
				sql = sql.trim() + " OR (t0.TPGICC = ? AND t0.AAPRCC = ? AND t0.NONPCC = ?)";
			
			checkParameters.add(record.get("TPGICC"));
			checkParameters.add(record.get("AAPRCC"));
			checkParameters.add(record.get("NONPCC"));
				
			firstFilter = false;
		}
		
		sql = sql.trim() + ") AND t0.TPIVCC = 'A' AND EXISTS (SELECT * FROM " + SqlLibrary.getInstance().getFileLibraryName("CGDTC00F") + 
				" t1 WHERE t1.TPIVCC = t0.TPIVCC AND (t1.STATCC <> 'I' OR t1.CDFRCC = '' OR T1.IDFICC = '')" +
				" AND t0.TPGICC = t1.TPGICC AND t0.AAPRCC = t1.AAPRCC AND t0.NONPCC = t1.NONPCC AND t0.ANNUCC = t1.ANNUCC)";
		
		try{
			// Verifica la presenza di annullamenti precedenti non ancora inviati o privi di codice SDI
			psCheck = StatementFactory.newPreparedStatement(sql);
			bindParameters(psCheck, checkParameters);
			rsCheck = psCheck.executeQuery();
			
			// Display.getCurrent() returns a display only on the SWT user-interface thread, so
			// this branch expects to run there; the dialog blocks until closed and nothing is
			// copied.
			if(rsCheck.next()) {
				
				MessageBox mb = new MessageBox (Display.getCurrent().getActiveShell(), SWT.ICON_ERROR);
				mb.setMessage("Non è possibile effettuare un reinvio per annullamento di documenti precedentemente annullati, non ancora inviati e privi di un codice di invio SDI.");
				mb.open();
				return false;					
			}
		}
		catch(SQLException e){
			e.printStackTrace();
		}
		finally{
			StatementFactory.close(rsCheck, psCheck);
		}
				
		firstFilter = true;
		
		// With a blank sendType the originals come from a normal send: their IDFICC and POSICC
		// become the copy's IDFOCC and POSOCC, and RETTCC is emptied. Otherwise the originals'
		// IDFOCC, POSOCC and RETTCC are carried over as they are.
		if(sendType.equals("")) {
			
			insertUpdateCgdtc00f = "INSERT INTO " + SqlLibrary.getInstance().getFileLibraryName("CGDTC00F") + " (ANNOCC, MESECC, TPIVCC, PROGCC, EMRCCC, TPDCCC, DTDCCC, NRDCCC, NDOCCC, DTRGCC, TPGICC, AAPRCC, NONPCC, " +
					"NPROCC, DTCICC, TOTACC, STATCC, NMFLCC, RETTCC, ANNUCC, IDFICC, POSICC, IDFOCC, POSOCC, DOGACC, CONTCC, " +
					"FRFOCC, CDFRCC, TPINCC, MANUCC, ERROCC, DT01CC, DTMNCC, UTENCC, CAUSCC, IDTRCC, CDCACC, ESIGCC) " +
					" SELECT ANNOCC, MESECC, 'A', " + newProgressive +
					", EMRCCC, TPDCCC, DTDCCC, NRDCCC, NDOCCC, DTRGCC, TPGICC, AAPRCC, NONPCC, " +
					"NPROCC, DTCICC, TOTACC, '', '', '', 0, '', 0, IDFICC, POSICC, DOGACC, CONTCC, " +
					"FRFOCC, '', '', MANUCC, ERROCC, DT01CC, DTMNCC, UTENCC, CAUSCC, IDTRCC, CDCACC, ESIGCC FROM " + SqlLibrary.getInstance().getFileLibraryName("CGDTC00F");
		}
		else {
			
			insertUpdateCgdtc00f = "INSERT INTO " + SqlLibrary.getInstance().getFileLibraryName("CGDTC00F") + " (ANNOCC, MESECC, TPIVCC, PROGCC, EMRCCC, TPDCCC, DTDCCC, NRDCCC, NDOCCC, DTRGCC, TPGICC, AAPRCC, NONPCC, " +
					"NPROCC, DTCICC, TOTACC, STATCC, NMFLCC, RETTCC, ANNUCC, IDFICC, POSICC, IDFOCC, POSOCC, DOGACC, CONTCC, " +
					"FRFOCC, CDFRCC, TPINCC, MANUCC, ERROCC, DT01CC, DTMNCC, UTENCC, CAUSCC, IDTRCC, CDCACC, ESIGCC) " +
					" SELECT ANNOCC, MESECC, 'A', " + newProgressive +
					", EMRCCC, TPDCCC, DTDCCC, NRDCCC, NDOCCC, DTRGCC, TPGICC, AAPRCC, NONPCC, " +
					"NPROCC, DTCICC, TOTACC, '', '', RETTCC, 0, '', 0, IDFOCC, POSOCC, DOGACC, CONTCC, " +
					"FRFOCC, '', '', MANUCC, ERROCC, DT01CC, DTMNCC, UTENCC, CAUSCC, IDTRCC, CDCACC, ESIGCC FROM " + SqlLibrary.getInstance().getFileLibraryName("CGDTC00F");
		}
		
		
		iterator = elementSelect.iterator();
		while (iterator.hasNext()) {
			
			SimpleRecord record = (SimpleRecord) iterator.next();

			// Each record adds a group of eight parameters. Only sent rows (STATCC 'I') with an
			// IDFICC are matched, and ANNUCC_NUM chooses which annulment generation of the
			// document is copied.
			if(firstFilter)
				filters = " WHERE (ANNOCC = ? AND MESECC = ? AND TPIVCC = ? AND PROGCC = ? AND STATCC = 'I' " +
						" AND IDFICC <> ''" + " AND TPGICC = ? AND AAPRCC = ? AND NONPCC = ? AND ANNUCC = ?)";
			else
				filters = filters.trim() + " OR (ANNOCC = ? AND MESECC = ? AND TPIVCC = ? AND PROGCC = ? AND STATCC = 'I'" +
						" AND IDFICC <> ''" + " AND TPGICC = ? AND AAPRCC = ? AND NONPCC = ? AND ANNUCC = ?)";
			
			filterParameters.add(year);
			filterParameters.add(month);
			filterParameters.add(sendType);
			filterParameters.add(progressive);
			filterParameters.add(record.get("TPGICC"));
			filterParameters.add(record.get("AAPRCC"));
			filterParameters.add(record.get("NONPCC"));
			// ANNUCC_NUM is bound as its string form, and the database converts it for the
			// comparison with ANNUCC.
			filterParameters.add(record.get("ANNUCC_NUM").toString());
			
			firstFilter = false;
		}
		
		
		if(filters != null) insertUpdateCgdtc00f = insertUpdateCgdtc00f.trim() + " " + filters;		
		
		try{
			psInsUpdC = StatementFactory.newPreparedStatement(insertUpdateCgdtc00f);
			bindParameters(psInsUpdC, filterParameters);
			psInsUpdC.executeUpdate();			
		}
		catch(SQLException e){
			log.error("Errore in scrittura file CGDTC00F per annullamento: " + e);
		}
		finally{
			try{
				if(psInsUpdC != null) psInsUpdC.close();
			}
			catch(SQLException e){
				log.error("Errore in chiusura cursori - scrittura file CGDTC00F per annullamento: " + e);
			}
			psInsUpdC = null;
		}
		
		// Update delle righe invece: si prova con valori crescenti di ANNUCC finché l'update riesce
		int i = 1;
		
		// The loop leaves through break, after an UPDATE succeeds or fails for a reason other than
		// a constraint violation; a constraint violation retries with the next ANNUCC value,
		// starting from 1.
		while(i != 0){
			
			// The counter i is concatenated into the text. The filters and parameters are those of
			// the INSERT, so the originals just copied get the new ANNUCC. The copies have another
			// send type, progressive and STATCC, so they are not touched.
			insertUpdateCgdtc00f = "UPDATE " + SqlLibrary.getInstance().getFileLibraryName("CGDTC00F") + " SET ANNUCC = " + i;
			
			if(filters != null) insertUpdateCgdtc00f = insertUpdateCgdtc00f.trim() + " " + filters;
			
			try{
				psInsUpdC = StatementFactory.newPreparedStatement(insertUpdateCgdtc00f);
				bindParameters(psInsUpdC, filterParameters);
				psInsUpdC.executeUpdate();
				break;
			}
			catch(SQLException e){
				String state = e.getSQLState();
				// SQLSTATE class 23 is an integrity-constraint violation: the value i clashes with
				// an existing row, so the next value is tried. With 1 and 2 taken, the update
				// succeeds with 3.
				if(state == null || !state.startsWith("23")){
					log.error("Errore in contrassegno record precedenti (CGDTC00F) come annullati: " + e);
					break;
				}
				i++;
			}
			finally{
				try{
					if(psInsUpdC != null) psInsUpdC.close();
				}
				catch(SQLException e){
					log.error("Errore in chiusura cursori - contrassegno record precedenti (CGDTC00F) come annullati: " + e);
				}
				psInsUpdC = null;
			}
		}
		
		// Returns true also when the copy or the update failed; those errors are only logged.
		return true;
	}
	
	
	// Duplica in CGDTD00F i dettagli dei documenti selezionati come annullamento e contrassegna i record precedenti come annullati
	private static void writeForAnnulmentD(String year, String month, String sendType, BigDecimal progressive, BigDecimal newProgressive, HashSet<SimpleRecord> elementSelect) {
		
		String filters = null;
		Boolean firstFilter = true;
		List<Object> filterParameters = new ArrayList<Object>();
		
		// The copies get TPIVDD 'A', PROGDD newProgressive, an empty STATDD and ANNUDD 0, with the
		// amounts and rates copied unchanged.
		insertCgdtd00f = "INSERT INTO " + SqlLibrary.getInstance().getFileLibraryName("CGDTD00F") + " (ANNODD, MESEDD, TPIVDD, PROGDD, TPGIDD, AAPRDD, NONPDD, IDRGDD, IMIPDD, IMPODD, ALIQDD, NATEDD, " + 
				" NATUDD, DETRDD, DEDUDD, STATDD, MANUDD, ERRODD, DT01DD, DTMNDD, UTENDD, RETTDD, ANNUDD) " + 					
				" SELECT ANNODD, MESEDD, 'A', " + newProgressive + 
				", TPGIDD, AAPRDD, NONPDD, IDRGDD, IMIPDD, IMPODD, ALIQDD, NATEDD, NATUDD, DETRDD, " + 
				"DEDUDD, '', MANUDD, ERRODD, DT01DD, DTMNDD, UTENDD, RETTDD, 0 FROM " + SqlLibrary.getInstance().getFileLibraryName("CGDTD00F");
		
		
		Iterator iterator = elementSelect.iterator();
		while (iterator.hasNext()) {
			
			SimpleRecord record = (SimpleRecord) iterator.next();
			
			// Records without IDFICC were never sent, so they add no filter; if none has one,
			// neither the copy nor the update runs.
			if(!record.get("IDFICC").equals("")) {

				if(firstFilter)
					filters = " WHERE (ANNODD = ? AND MESEDD = ? AND TPIVDD = ? AND PROGDD = ? AND STATDD = 'I' AND ANNUDD = 0" + 
						" AND TPGIDD = ? AND AAPRDD = ? AND NONPDD = ? AND ANNUDD = ?)";
				else
					filters = filters.trim() + " OR (ANNODD = ? AND MESEDD = ? AND TPIVDD = ? AND PROGDD = ?" + 
							" AND STATDD = 'I' AND ANNUDD = 0 AND TPGIDD = ? AND AAPRDD = ? AND NONPDD = ?" + 
							" AND ANNUDD = ?)";
				
				filterParameters.add(year);
				filterParameters.add(month);
				filterParameters.add(sendType);
				filterParameters.add(progressive);
				filterParameters.add(record.get("TPGICC"));
				filterParameters.add(record.get("AAPRCC"));
				filterParameters.add(record.get("NONPCC"));
				filterParameters.add(record.get("ANNUCC_NUM").toString());

				firstFilter = false;
			}
		}
		
		// uscendo dal ciclo devo andare a modificare il filtro e il marker ANNUDD
		if(filters != null && !filters.equals("")) {
			
			insertCgdtd00f = insertCgdtd00f.trim() + " " + filters;
			
		try{
				psInsD = StatementFactory.newPreparedStatement(insertCgdtd00f);
				bindParameters(psInsD, filterParameters);
				psInsD.executeUpdate();
			}
			catch(SQLException e){
				log.error("Errore in scrittura file CGDTD00F per annullamento: " + e);
			}
			finally{
				try{
					if(psInsD != null) psInsD.close();
				}
				catch(SQLException e){
					log.error("Errore in chiusura cursori - scrittura file CGDTC00F per annullamento: " + e);
				}
				psInsD = null;
			}
		}				
		
		// eseguo anche un'update
		if(filters != null && !filters.equals("")) {
			
			// Update delle righe invece: si prova con valori crescenti di ANNUDD finché l'update riesce
			int i = 1;
				
			// Any SQLException moves to the next ANNUDD value, and the loop ends only when an
			// UPDATE succeeds.
			while(i != 0){
				
				insertCgdtd00f = "UPDATE " + SqlLibrary.getInstance().getFileLibraryName("CGDTD00F") + " SET ANNUDD = " + i;
					
				insertCgdtd00f = insertCgdtd00f.trim() + " " + filters;
				
				try{
					psUpdD = StatementFactory.newPreparedStatement(insertCgdtd00f);
					bindParameters(psUpdD, filterParameters);
					psUpdD.executeUpdate();
					break;
				}
				catch(SQLException e){
					i++;
				}
				finally{
					try{
						if(psUpdD != null) psUpdD.close();
					}
					catch(SQLException e){
						log.error("Errore in chiusura cursori - contrassegno record precedenti (CGDTD00F) come annullati: " + e);
					}
					psUpdD = null;
				}
			}
		}
	}
	
	
	/**
	 * Scrive nel file delle testate (CGDTB00F) i record di sottosezione B per annullamento, copiandoli dal progressivo indicato
	 * con tipo invio 'A' e il nuovo progressivo.
	 * 
	 * @param String anno
	 * @param String mese
	 * @param String tipoInvio
	 * @param BigDecimal progressivo
	 * @param BigDecimal nuovoProgressivo
	 * @param HashSet<SimpleRecord> listaFornitoriPartitari
	 * 
	 */
	private static void writeForAnnulmentB(	String anno,
											String mese,
											String tipoInvio,
											BigDecimal progressivo,
											BigDecimal nuovoProgressivo,
											HashSet<SimpleRecord> listaFornitoriPartitari){
		// progressivo and nuovoProgressivo are concatenated; anno, mese and tipoInvio are bound.
		// An account is copied only if an 'A' header with the new progressive in the same year and
		// month carries it, so this must run after writeForAnnulmentC.
		insertUpdateCgdtb00f = new StringBuilder("INSERT INTO ")
				.append(SqlLibrary.getInstance().getFileLibraryName("CGDTB00F"))
				.append(" (ANNOBB, MESEBB, TPIVBB, PROGBB, CONTBB, CLFOBB, CIS1BB, PIV1BB, ")
				.append(" CDF1BB, DEN1BB, NOM1BB, ")
				.append(" COG1BB, IND1BB, NUM1BB, CAP1BB, COM1BB, PRO1BB, NAZ1BB, STI1BB, STN1BB, STC1BB, STO1BB, STP1BB, ")
				.append(" STZ1BB, RFI1BB, RFC1BB, RFD1BB, RFN1BB,  ")
				.append(" RFG1BB, CIS2BB, PIV2BB, ")
				.append(" CDF2BB, DEN2BB, NOM2BB, ")
				.append(" COG2BB, IND2BB, NUM2BB, CAP2BB, COM2BB, PRO2BB, NAZ2BB, STI2BB, STN2BB, STC2BB, STO2BB, STP2BB, STZ2BB, RFI2BB, ")
				.append(" RFC2BB, RFD2BB, RFN2BB, ")
				.append(" RFG2BB, DOGABB, STATBB, ERROBB)")
				.append(" SELECT ANNOBB, MESEBB, 'A', ").append(nuovoProgressivo)
				.append(", CONTBB, CLFOBB, CIS1BB, PIV1BB, ")
				.append(" CDF1BB, DEN1BB, NOM1BB, ")
				.append(" COG1BB, IND1BB, NUM1BB, CAP1BB, COM1BB, PRO1BB, NAZ1BB, STI1BB, STN1BB, STC1BB, STO1BB, STP1BB, ")
				.append(" STZ1BB, RFI1BB, RFC1BB, RFD1BB, RFN1BB,  ")
				.append(" RFG1BB, CIS2BB, PIV2BB, ")
				.append(" CDF2BB, DEN2BB, NOM2BB, ")
				.append(" COG2BB, IND2BB, NUM2BB, CAP2BB, COM2BB, PRO2BB, NAZ2BB, STI2BB, STN2BB, STC2BB, STO2BB, STP2BB, STZ2BB, RFI2BB, ")
				.append(" RFC2BB, RFD2BB, RFN2BB, ")
				.append(" RFG2BB, DOGABB, '', ERROBB FROM ")
				.append(SqlLibrary.getInstance().getFileLibraryName("CGDTB00F"))
				.append(" WHERE ANNOBB = ?")
				.append(" AND MESEBB = ?")
				.append(" AND TPIVBB = ?")
				.append(" AND PROGBB = ").append(progressivo)
				.append(" AND EXISTS (").append("SELECT DISTINCT CONTCC FROM ").append(SqlLibrary.getInstance().getFileLibraryName("CGDTC00F"))
				.append(" WHERE ANNOBB = ANNOCC")
				.append(" AND MESEBB = MESECC")
				.append(" AND PROGCC=").append(nuovoProgressivo)
				.append(" AND CONTBB=CONTCC AND TPIVCC='A') ").toString();
		try{
			psInsUpdB = StatementFactory.newPreparedStatement(insertUpdateCgdtb00f);
			psInsUpdB.setString(1, anno);
			psInsUpdB.setString(2, mese);
			psInsUpdB.setString(3, tipoInvio);
			psInsUpdB.executeUpdate();
		}
		catch(SQLException exc){
			log.error(new StringBuilder("Errore in scrittura file CGDTB00F per annullamento: ").append(exc).toString());
			// The return inside the catch still runs the finally block, so the statement is closed
			// and the field nulled.
			return;
		}
		finally{
			try{
				if(psInsUpdB != null)
					psInsUpdB.close();
			}
			catch(SQLException exc3){
				log.error(new StringBuilder("Errore in chiusura cursori - scrittura file CGDTB00F per annullamento: ").append(exc3).toString());
			}
			psInsUpdB = null;
		}
	}
	
	
	/**
	 * Verifica se il fornitore specificato e' gia' presente nel file delle testate (CGDTB00F).
	 * 
	 * @param String anno
	 * @param String mese
	 * @param String tipoInvio
	 * @param BigDecimal progressivo
	 * @param String conto
	 * @return boolean
	 * 
	 */
	private static boolean checkSupplier(	String anno,
											String mese,
											String tipoInvio,
											BigDecimal progressivo,
											String conto){
		boolean aggiunto = false;
		// The lookup always uses TPIVBB '' and PROGBB 1 for the year and month, with the account
		// bound as the third parameter.
		sql = new StringBuilder("SELECT CONTBB")
				.append(" FROM ").append(SqlLibrary.getInstance().getFileLibraryName("CGDTB00F"))
				.append(" WHERE ANNOBB = ?")
				.append(" AND MESEBB = ?")
				.append(" AND TPIVBB = ''")
				.append(" AND PROGBB = 1")
				.append(" AND CONTBB = ?").toString();
		try{
			ps = StatementFactory.newPreparedStatement(sql);
			ps.setString(1, anno);
			ps.setString(2, mese);
			ps.setString(3, conto);
			rs = ps.executeQuery();
			// Returns false also when the query fails, since aggiunto starts false.
			if(rs.next())
				aggiunto = true;
			else
				aggiunto = false;
		}
		catch(SQLException exc){
			log.error(new StringBuilder("Errore in verifica se presente fornitore in CGDTB00F: ").append(exc).toString());
		}
		finally{
			try{
				rs.close();
				ps.close();
				rs = null;
				ps = null;
			}
			catch(SQLException exc2){
				log.error(new StringBuilder("Errore in chiusura cursori - verifica se presente fornitore in CGDTB00F: ").append(exc2).toString());
			}
		}
		return aggiunto;
	}
	
	
	/**
	 * Carica le posizioni degli elementi dei dati lavorativi contenuti nella stringa di descrizione del record della tabella ABFMT00F
	 * relativo alla bolla doganale - versione delle procedure precedente alla V9.
	 * 
	 */
	private static void retrievingDescriptionStructure(){
		// The positions are reset first, so a failed or empty lookup never reuses the values of an
		// earlier run.
		tpgiPosition = "";
		aaprPosition = "";
		nonpPosition = "";
		
		
		// V50 skips the query: selectAbfmt00f is built only for versions other than V50, and V50
		// uses the fixed positions below.
		if(!galileoVersion.toString().equals("V50")){
			try{
				psAbfmt = StatementFactory.newPreparedStatement(selectAbfmt00f);
				rsAbfmt = psAbfmt.executeQuery();
				if(rsAbfmt != null){
					if(rsAbfmt.next()){
						if(rsAbfmt.getString("DESCAF") != null){
							String descrizioneUp = rsAbfmt.getString("DESCAF").trim();
							// indexOf gives a zero-based index, or -1 when the marker is missing.
							// Adding 1 gives the 1-based start that SUBSTR expects: "*G" at index
							// 14 becomes "15", and a missing marker becomes "0".
							tpgiPosition = String.valueOf(descrizioneUp.indexOf("*G") + 1);
							aaprPosition = String.valueOf(descrizioneUp.indexOf("*A") + 1);
							nonpPosition = String.valueOf(descrizioneUp.indexOf("*NONP>>") + 1);
						}
					}
					else{//Nessun record trovato - per la V60 si ricorre a valori di default
						// When ABFMT00F has no record, only V60 gets fixed positions; other
						// versions keep empty strings and no customs-bill query is built.
						if(galileoVersion.name().equals("V60")){
							tpgiPosition = "15";
							aaprPosition = "17";
							nonpPosition = "19";
						}
					}
				}
			}
			catch(SQLException exc2){
				log.error(new StringBuilder("Errore in reperimento struttura descrizione (ABFMT00F) per bolla doganale (<V9): ").append(exc2).toString());
			}
			finally{
				try{
					if(psAbfmt != null){
						psAbfmt.close();
						psAbfmt = null;
					}
					if(rsAbfmt != null){
						rsAbfmt.close();
						rsAbfmt = null;
					}
				}
				catch(SQLException exc3){
					log.error(new StringBuilder("Errore in chiusura cursori - reperimento struttura descrizione (ABFMT00F) per bolla doganale (<V9): ").append(exc3).toString());
				}
			}
		}
		else{
			tpgiPosition = "15";
			aaprPosition = "17";
			nonpPosition = "19";
		}
	}
	
	
	/**
	 * Reperisce la versione della procedura Galileo.
	 * 
	 */
	private static void retrievingGalileoVersion(){
		// On failure the previous galileoVersion stays, which is null on the first call.
		try{
			galileoVersion = AbstractInstaller.getSmiVersion();
		}
		catch(Exception exc){
			log.error(new StringBuilder("Errore in reperimento versione di Galileo: ").append(exc).toString());
		}
	}
	
	
	/**
	 * Reperisce dall'anagrafica azienda tutti i dati necessari di cui all'XMLSchema.
	 * 
	 */
	private static void retrievingCompanyData(){
		// Three single-row reads, each closing its own statement. ABAZI00F record 3 gives the ISO
		// code, ABFIS00F the tax data and FTPSET55F the codes for CGDTC00F and the number method.
		// A failed read leaves its slots null, which writeCgdtb00f writes as "".
		datiAzienda = new Object[14];
		
		// Characters 225 and 226 of DATIPA are taken as the ISO code and stored in both slot 0 and
		// slot 11.
		sql = new StringBuilder("SELECT SUBSTR(DATIPA, 225, 2) AS ISO FROM ")
				.append(SqlLibrary.getInstance().getFileLibraryName("ABAZI00F"))
				.append(" WHERE NRRGPA = 3 FETCH FIRST 1 ROWS ONLY").toString();
		try{
			ps = StatementFactory.newPreparedStatement(sql);
			rs = ps.executeQuery();
			if(rs.next()){
				datiAzienda[0] = new String(rs.getString("ISO").trim());
				datiAzienda[11] = new String(rs.getString("ISO").trim());
			}
			else{//Valore di default nel caso non sia stata trovata l'anagrafica della propria azienda
				datiAzienda[0] = new String("IT");
				datiAzienda[11] = new String("IT");
			}
		}
		catch(SQLException exc){
			log.error(new StringBuilder("Errore in reperimento dati azienda (ABAZI00F): ").append(exc).toString());
		}
		finally{
			try{
				rs.close();
				ps.close();
				rs = null;
				ps = null;
			}
			catch(SQLException exc2){
				log.error(new StringBuilder("Errore in chiusura cursori - reperimento dati azienda (ABAZI00F): ").append(exc2).toString());
			}
		}
		
		sql = new StringBuilder("SELECT * FROM ").append(SqlLibrary.getInstance().getFileLibraryName("ABFIS00F"))
				.append(" FETCH FIRST 1 ROWS ONLY").toString();
		try{
			ps = StatementFactory.newPreparedStatement(sql);
			rs = ps.executeQuery();
			rs.next();
			// A PIVAFI of "0" counts as empty. Any other value shorter than 11 characters gets
			// leading zeros: "1234567" gets four and becomes "00001234567".
			datiAzienda[1] = new String(rs.getString("PIVAFI").trim().equals("0") ? "" : rs.getString("PIVAFI").trim());
			int length = datiAzienda[1].toString().length();
			if(!datiAzienda[1].toString().equals("") && datiAzienda[1].toString().length() < 11){
				for(int count = 1; count <= 11 - length; count++){
					datiAzienda[1] = new StringBuilder("0").append(datiAzienda[1].toString().trim()).toString();
				}
			}
			datiAzienda[2] = new String(rs.getString("CDFIFI").trim());
			// PEFIFI 'S' fills slots 4 and 5 and the R address columns; anything else fills slot 3
			// with DENOFI and uses the L address columns. The slots of the other case stay null.
			if(rs.getString("PEFIFI").equals("S")){ //Persona fisica
				datiAzienda[4] = new String(rs.getString("NOMEFI").trim());
				datiAzienda[5] = new String(rs.getString("COGNFI").trim());
				datiAzienda[6] = new String(rs.getString("INDRFI").trim());
				datiAzienda[7] = new String("");
				// A CAP column of "0" counts as empty, and a shorter value is padded to five
				// digits: "123" becomes "00123".
				datiAzienda[8] = new String(rs.getString("CAPRFI").toString().equals("0") ? "" : rs.getString("CAPRFI").toString());
				length = datiAzienda[8].toString().length();
				if(!datiAzienda[8].toString().equals("") && datiAzienda[8].toString().length() < 5){
					for(int count = 1; count <= 5 - length; count++){
						datiAzienda[8] = new StringBuilder("0").append(datiAzienda[8].toString().trim()).toString();
					}
				}
				datiAzienda[9] = new String(rs.getString("COMNFI").trim());
				datiAzienda[10] = new String(rs.getString("PRORFI").trim());
			}
			else{//Persona giuridica
				datiAzienda[3] = new String(rs.getString("DENOFI").trim());
				datiAzienda[6] = new String(rs.getString("INDLFI").trim());
				datiAzienda[7] = new String("");
				datiAzienda[8] = new String(rs.getString("CAPLFI").toString().equals("0") ? "" : rs.getString("CAPLFI").toString());
				length = datiAzienda[8].toString().length();
				if(!datiAzienda[8].toString().equals("") && datiAzienda[8].toString().length() < 5){
					for(int count = 1; count <= 5 - length; count++){
						datiAzienda[8] = new StringBuilder("0").append(datiAzienda[8].toString().trim()).toString();
					}
				}
				datiAzienda[9] = new String(rs.getString("COMLFI").trim());
				datiAzienda[10] = new String(rs.getString("PROLFI").trim());
			}
		}
		catch(SQLException exc2){
			log.error(new StringBuilder("Errore in reperimento dati azienda (ABFIS00F): ").append(exc2).toString());
		}
		finally{
			try{
				rs.close();
				ps.close();
				rs = null;
				ps = null;
			}
			catch(SQLException exc3){
				log.error(new StringBuilder("Errore in chiusura cursori - reperimento dati azienda (ABFIS00F): ").append(exc3).toString());
			}
		}
		
		sql = new StringBuilder("SELECT IDFISSOS, CDCACDF, CHKNUMDOC, CHKTIPDOC FROM ").append(SqlLibrary.getInstance().getFileLibraryName("FTPSET55F"))
				.append(" FETCH FIRST 1 ROWS ONLY").toString();
		try{
			ps = StatementFactory.newPreparedStatement(sql);
			rs = ps.executeQuery();
			rs.next();
			datiAzienda[12] = new String(rs.getString("IDFISSOS").trim());
			// The decimal goes through its string form; writeCgdtc00f writes slots 12 and 13 into
			// IDTRCC and CDCACC of every header.
			datiAzienda[13] = new BigDecimal(rs.getBigDecimal("CDCACDF").toString());
			//Reperimento metodologia numero documento (breve o esteso)
			reperimentoNumeroDocumentoBreve = rs.getString("CHKNUMDOC").equals("S") || rs.getString("CHKNUMDOC").equals("E") ? true : false;
		}
		catch(SQLException exc2){
			log.error(new StringBuilder("Errore in reperimento codice trasmissione, codice carica, check acquisti (FTPSET55F): ").append(exc2).toString());
		}
		finally{
			try{
				rs.close();
				ps.close();
				rs = null;
				ps = null;
			}
			catch(SQLException exc3){
				log.error(new StringBuilder("Errore in chiusura cursori - reperimento codice trasmissione e codice carica (FTPSET55F): ").append(exc3).toString());
			}
		}
		//Reperimento metodologia tipo documento
		reperimentoTipoDocumento = SettingsUtils.getInstance().isRetrievingIntracommunityDocumentType();
	}

	private static void prepareSqlString(Boolean correction, HashSet<SimpleRecord> elementSelect) {
		String filtersCgmov = null;
		String filtersCgmpi = null;

		Boolean firstFilter = true;

		// In correction mode each selected record that is not yet corrected (RETTCC false), sent
		// (STATCC 'I') and has an IDFICC adds a filter on its key. Its values are concatenated as
		// literals: TPGICC and AAPRCC quoted, NONPCC not quoted.
		if (correction) {
			for(SimpleRecord record : elementSelect) {
				if (!(boolean) record.get("RETTCC") && record.get("STATCC").equals("I") && !record.get("IDFICC").equals("")) {
					if (firstFilter) {
						// Every group starts with " AND " or " OR ". The first keyword is cut off
						// later by trim().substring(4): " AND (TPGICM = ..." trims to "AND (TPGICM
						// = ..." and substring(4) leaves "(TPGICM = ...".
						filtersCgmov = " AND (TPGICM = '" + record.get("TPGICC") + "' AND AAPRCM = '" + record.get("AAPRCC")
							+ "' AND NONPCM = " + record.get("NONPCC") + ")";
						filtersCgmpi = " AND (TPGIPI = '" + record.get("TPGICC") + "' AND AAPRPI = '" + record.get("AAPRCC")
							+ "' AND NONPPI = " + record.get("NONPCC") + ")";
					} else {
						filtersCgmov = filtersCgmov.trim();
						filtersCgmov += " OR (TPGICM = '" + record.get("TPGICC") + "' AND AAPRCM = '" + record.get("AAPRCC")
							+ "' AND NONPCM = " + record.get("NONPCC") + ")";
						filtersCgmpi = filtersCgmpi.trim();
						filtersCgmpi += " OR (TPGIPI = '" + record.get("TPGICC") + "' AND AAPRPI = '" + record.get("AAPRCC")
							+ "' AND NONPPI = " + record.get("NONPCC") + ")";
					}
					firstFilter = false;
				}
			}
		}
		// The outer select renames movement columns to ...CL aliases and derives flags. FLVZCL is
		// 'S' when FLESGI is 'P', 'D' when the movement's FLVZCL is 'E', else ''. CONTCL switches
		// to CONSCL when CONSCL is set and the 01GI entry has 'A' at position 57. ALIQCL is
		// positions 29-32 of the 01CI entry divided by 100: "2200" gives 22.00.
		selectCgmov00fC =
			"SELECT DISTINCT CASE WHEN FLESGI = 'P' THEN 'S' ELSE (CASE WHEN FLVZCL = 'E' THEN 'D' ELSE '' END) END AS FLVZCL, " +
				"COALESCE(FLESGI, '') AS FLESCL, " +
				"COALESCE(SUBSTR(t0.XDATTB, 109, 1), '') AS INCLCL, " +
				"COALESCE(TABPACA, '') AS TPDOCL, " +
				"COALESCE(FLALCA, '') AS FLALCL, " +
				"CASE WHEN CONSCL <> '' AND SUBSTR(t1.XDATTB, 57, 1) = 'A' THEN CONSCL ELSE CONTCL END AS CONTCL, " +
				"COALESCE(DECIMAL(DECIMAL(SUBSTR(t0.XDATTB, 29, 4), 4)/ 100, 4, 2), 0) AS ALIQCL, " +
				"COALESCE(TABPACI, '') AS NATUCL, " +
				"CASE WHEN SUBSTR(t1.XDATTB, 57, 1) <> 'A' THEN '' ELSE 'A' END AS TGIOCL, " +
				"DTDOCL, NRDOCL, FLVZCL,";
		// Versions above V900000
		if (galileoVersion.toString().compareTo("V900000") > 0) {
			// Versions are compared lexically as strings; above V900000 the selects also return
			// NDOCCL and NPROCL, which writeCgdtc00f reads only for those versions.
			selectCgmov00fC = selectCgmov00fC.trim();
			selectCgmov00fC += " NDOCCL,";
		}
		selectCgmov00fC = selectCgmov00fC.trim();
		selectCgmov00fC +=
				" DTRGCL, TPGICL, AAPRCL, NONPCL,";
		// Versions above V900000
		if (galileoVersion.toString().compareTo("V900000") > 0) {
			selectCgmov00fC = selectCgmov00fC.trim();
			selectCgmov00fC += " NPROCL,";
		}
		selectCgmov00fC = selectCgmov00fC.trim();
		selectCgmov00fC +=
				" NRRGCL, ";
		// V50 has no DTIVCM column; writeCgdtc00f then writes DTRGCL into DTCICC instead.
		if (!galileoVersion.toString().equals("V50")) {
			selectCgmov00fC = selectCgmov00fC.trim();
			selectCgmov00fC += " DTIVCL, ";
		}
		selectCgmov00fC = selectCgmov00fC.trim();
		selectCgmov00fC +=
				" IMPOCL, IMPSCL, CDIVCL, DSUPCL, CONSCL, CAUSCL " +
				"FROM (SELECT " +
				"DTDOCM AS DTDOCL, " +
				"NRDOCM AS NRDOCL,";
		// Versions above V900000
		if (galileoVersion.toString().compareTo("V900000") > 0) {
			selectCgmov00fC = selectCgmov00fC.trim();
			selectCgmov00fC += " NDOCCM AS NDOCCL,";
		}
		selectCgmov00fC = selectCgmov00fC.trim();
		selectCgmov00fC += " DTRGCM AS DTRGCL, " +
				"TPGICM AS TPGICL, " +
				"AAPRCM AS AAPRCL, " +
				"NONPCM AS NONPCL,";
		// Versions above V900000
		if (galileoVersion.toString().compareTo("V900000") > 0) {
			selectCgmov00fC = selectCgmov00fC.trim();
			selectCgmov00fC += " NPROCM AS NPROCL,";
		}
		selectCgmov00fC = selectCgmov00fC.trim();
		selectCgmov00fC += " NRRGCM AS NRRGCL, ";
		if (!galileoVersion.toString().equals("V50")) {
			selectCgmov00fC = selectCgmov00fC.trim();
			selectCgmov00fC += " DTIVCM AS DTIVCL,";
		}
		selectCgmov00fC = selectCgmov00fC.trim();
		selectCgmov00fC +=
				" CONTCM AS CONTCL, FLVZCM AS FLVZCL, " +
				"CAUSCM AS CAUSCL, " +
				"IMPOCM AS IMPOCL, " +
				"IMPSCM AS IMPSCL, " +
				"CDIVCM AS CDIVCL, " +
				"DSUPCM AS DSUPCL, " +
				"CONSCM AS CONSCL FROM " + SqlLibrary.getInstance().getFileLibraryName("CGMOV00F") + " WHERE " +
				"TPMVCM = 'I' AND " +
				"DTRGCM <> 0 AND DTRGCM >= ? AND DTRGCM <= ? AND";
		// The two ? marks bound by readInvoicesData are the first and last registration dates of
		// the month.
		if (galileoVersion.toString().equals("V50")) {
			selectCgmov00fC = selectCgmov00fC.trim();
			selectCgmov00fC += " FSBICM = '*'";
		} else {
			selectCgmov00fC = selectCgmov00fC.trim();
			// FSBICM must be '*'. A first line (NRRGCM 1) registered before DATE_2019 also needs
			// FLLICM '*'; later lines, and first lines from DATE_2019 on, do not.
			selectCgmov00fC += " (FSBICM = '*' AND ((FLLICM = '*' AND NRRGCM=1 AND DTRGCM < " + DATE_2019 + ") " +
					"OR (NRRGCM > 1) OR (NRRGCM=1 AND DTRGCM >= " + DATE_2019 + "))) ";
		}
		if (filtersCgmov != null) {
			selectCgmov00fC = selectCgmov00fC.trim();
			// The correction filters are wrapped in AND ( ... ) after their leading keyword is
			// removed, so the OR groups stay grouped apart from the date conditions.
			selectCgmov00fC += " AND (" + filtersCgmov.trim().substring(4) + ")";
		}
		selectCgmov00fC = selectCgmov00fC.trim();
		// The ORDER BY puts each registration's first line before its other lines.
		// readInvoicesData relies on this to write the header before the details that follow.
		selectCgmov00fC += ") AS CGMOVX " +
				"LEFT JOIN " + SqlLibrary.getInstance().getFileLibraryName("SMTAB00F") + " t0 ON t0.XTIPTB = '01CI' AND t0.XCODTB = CDIVCL " +
				"LEFT JOIN " + SqlLibrary.getInstance().getFileLibraryName("CGDTI00F") + " ON TABGACI = CDIVCL " +
				"LEFT JOIN " + SqlLibrary.getInstance().getFileLibraryName("CGDTG00F") + " ON CDGAGI = TPGICL " +
				"LEFT JOIN " + SqlLibrary.getInstance().getFileLibraryName("SMTAB00F") + " t1 ON t1.XTIPTB = '01GI' AND t1.XCODTB = TPGICL " +
				"LEFT JOIN " + SqlLibrary.getInstance().getFileLibraryName("CGANA00F") + " ON CONTCA = CASE WHEN CONSCL <> '' AND SUBSTR(t1.XDATTB, 57, 1) = 'A' THEN CONSCL ELSE CONTCL END " +
				"LEFT JOIN " + SqlLibrary.getInstance().getFileLibraryName("CGDTU00F") + " ON TABGACA = CAUSCL" +
		        " ORDER BY DTRGCL ASC, TPGICL ASC, NONPCL ASC, NRRGCL ASC";

		// In correction mode with no qualifying record, the select is blanked and readInvoicesData
		// skips CGMOV00F entirely.
		if (filtersCgmov == null && correction) {
			selectCgmov00fC = "";
		}

		// The same query on CGMPI00F, except that CONTCL is taken as is, with no CONSCL switch,
		// and no CONSCL column is returned.
		selectCgmpi00fC =
			"SELECT DISTINCT CASE WHEN FLESGI = 'P' THEN 'S' ELSE (CASE WHEN FLVZCL = 'E' THEN 'D' ELSE '' END) END AS FLVZCL, " +
				"COALESCE(FLESGI, '') AS FLESCL, " +
				"COALESCE(SUBSTR(t0.XDATTB, 109, 1), '') AS INCLCL, " +
				"COALESCE(TABPACA, '') AS TPDOCL, " +
				"COALESCE(FLALCA, '') AS FLALCL, " +
				"CONTCL, " +
				"COALESCE(DECIMAL(DECIMAL(SUBSTR(t0.XDATTB, 29, 4), 4)/ 100, 4, 2), 0) AS ALIQCL, " +
				"COALESCE(TABPACI, '') AS NATUCL, " +
				"CASE WHEN SUBSTR(t1.XDATTB, 57, 1) <> 'A' THEN '' ELSE 'A' END AS TGIOCL, " +
				"DTDOCL, NRDOCL, FLVZCL,";
		// Versions above V900000
		if (galileoVersion.toString().compareTo("V900000") > 0) {
			selectCgmpi00fC = selectCgmpi00fC.trim();
			selectCgmpi00fC += " NDOCCL,";
		}
		selectCgmpi00fC = selectCgmpi00fC.trim();
		selectCgmpi00fC +=
				" DTRGCL, TPGICL, AAPRCL, NONPCL,";
		// Versions above V900000
		if (galileoVersion.toString().compareTo("V900000") > 0) {
			selectCgmpi00fC = selectCgmpi00fC.trim();
			selectCgmpi00fC += " NPROCL,";
		}
		selectCgmpi00fC = selectCgmpi00fC.trim();
		selectCgmpi00fC +=
				" NRRGCL, ";
		if (!galileoVersion.toString().equals("V50")) {
			selectCgmpi00fC = selectCgmpi00fC.trim();
			selectCgmpi00fC += " DTIVCL, ";
		}
		selectCgmpi00fC = selectCgmpi00fC.trim();
		selectCgmpi00fC +=
				" IMPOCL, IMPSCL, CDIVCL, DSUPCL, CAUSCL " +
				"FROM (SELECT " +
				"DTDOPI AS DTDOCL, " +
				"NRDOPI AS NRDOCL,";
		// Versions above V900000
		if (galileoVersion.toString().compareTo("V900000") > 0) {
			selectCgmpi00fC = selectCgmpi00fC.trim();
			selectCgmpi00fC += " NDOCPI AS NDOCCL,";
		}
		selectCgmpi00fC = selectCgmpi00fC.trim();
		selectCgmpi00fC += " DTRGPI AS DTRGCL, " +
				"TPGIPI AS TPGICL, " +
				"AAPRPI AS AAPRCL, " +
				"NONPPI AS NONPCL,";
		// Versions above V900000
		if (galileoVersion.toString().compareTo("V900000") > 0) {
			selectCgmpi00fC = selectCgmpi00fC.trim();
			selectCgmpi00fC += " NPROPI AS NPROCL,";
		}
		selectCgmpi00fC = selectCgmpi00fC.trim();
		selectCgmpi00fC += " NRRGPI AS NRRGCL, ";
		if (!galileoVersion.toString().equals("V50")) {
			selectCgmpi00fC = selectCgmpi00fC.trim();
			selectCgmpi00fC += " DTIVPI AS DTIVCL,";
		}
		selectCgmpi00fC = selectCgmpi00fC.trim();
		selectCgmpi00fC +=
				" CONTPI AS CONTCL, FLVZPI AS FLVZCL, " +
				"CAUSPI AS CAUSCL, " +
				"IMPOPI AS IMPOCL, " +
				"IMPSPI AS IMPSCL, " +
				"CDIVPI AS CDIVCL, " +
				"DSUPPI AS DSUPCL FROM " + SqlLibrary.getInstance().getFileLibraryName("CGMPI00F") + " WHERE " +
				"TPMVPI = 'I' AND " +
				"DTRGPI <> 0 AND DTRGPI >= ? AND DTRGPI <= ? AND";
		if (galileoVersion.toString().equals("V50")) {
			selectCgmpi00fC = selectCgmpi00fC.trim();
			selectCgmpi00fC += " FSBIPI = '*'";
		} else {
			selectCgmpi00fC = selectCgmpi00fC.trim();
			selectCgmpi00fC += " (FSBIPI = '*' AND ((FLLIPI = '*' AND NRRGPI=1 AND DTRGPI < " + DATE_2019 +
					") OR (NRRGPI > 1) OR (NRRGPI =1 AND DTRGPI>= " + DATE_2019 + "))) ";
		}
		if (filtersCgmpi != null) {
			selectCgmpi00fC = selectCgmpi00fC.trim();
			selectCgmpi00fC += " AND (" + filtersCgmpi.trim().substring(4) + ")";
		}
		selectCgmpi00fC = selectCgmpi00fC.trim();
		selectCgmpi00fC += ") AS CGMOVX " +
				"LEFT JOIN " + SqlLibrary.getInstance().getFileLibraryName("SMTAB00F") + " t0 ON t0.XTIPTB = '01CI' AND t0.XCODTB = CDIVCL " +
				"LEFT JOIN " + SqlLibrary.getInstance().getFileLibraryName("CGDTI00F") + " ON TABGACI = CDIVCL " +
				"LEFT JOIN " + SqlLibrary.getInstance().getFileLibraryName("CGDTG00F") + " ON CDGAGI = TPGICL " +
				"LEFT JOIN " + SqlLibrary.getInstance().getFileLibraryName("CGANA00F") + " ON CONTCA = CONTCL " +
				"LEFT JOIN " + SqlLibrary.getInstance().getFileLibraryName("SMTAB00F") + " t1 ON t1.XTIPTB = '01GI' AND t1.XCODTB = TPGICL " +
				"LEFT JOIN " + SqlLibrary.getInstance().getFileLibraryName("CGDTU00F") + " ON TABGACA = CAUSCL" +
				" ORDER BY DTRGCL ASC, TPGICL ASC, NONPCL ASC, NRRGCL ASC";

		// As for CGMOV00F, a correction with no qualifying record blanks the select. This also
		// skips the CGDTB00F step, which lives in the CGMPI00F branch.
		if (filtersCgmpi == null && correction) {
			selectCgmpi00fC = "";
		}

		// Fifty-five placeholders in column order. writeCgdtb00f binds 7-29 to side 1 (CIS1BB to
		// RFG1BB), 30-52 to side 2, and 53-55 to DOGABB, STATBB and ERROBB.
		insertCgdtb00f = "INSERT INTO " + SqlLibrary.getInstance().getFileLibraryName("CGDTB00F") + " (" +
				"ANNOBB, MESEBB, TPIVBB, PROGBB, CONTBB, CLFOBB, CIS1BB, PIV1BB, CDF1BB, DEN1BB, NOM1BB, " +
				"COG1BB, IND1BB, NUM1BB, CAP1BB, COM1BB, PRO1BB, NAZ1BB, STI1BB, STN1BB, STC1BB, STO1BB, " +
				"STP1BB, STZ1BB, RFI1BB, RFC1BB, RFD1BB, RFN1BB, RFG1BB, CIS2BB, PIV2BB, CDF2BB, DEN2BB, " +
				"NOM2BB, COG2BB, IND2BB, NUM2BB, CAP2BB, COM2BB, PRO2BB, NAZ2BB, STI2BB, STN2BB, STC2BB, " +
				"STO2BB, STP2BB, STZ2BB, RFI2BB, RFC2BB, RFD2BB ,RFN2BB, RFG2BB, DOGABB, STATBB, ERROBB) " +
				" VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, " +
				"?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		// Thirty-eight placeholders in column order; writeCgdtc00f binds them by index, for
		// example 7 DTDCCC, 9 NDOCCC, 16 TOTACC, 25 DOGACC, 26 CONTCC and 27 FRFOCC.
		insertUpdateCgdtc00f = "INSERT INTO " + SqlLibrary.getInstance().getFileLibraryName("CGDTC00F") + " (" +
				"ANNOCC, MESECC, TPIVCC, PROGCC, EMRCCC, TPDCCC, DTDCCC, NRDCCC, NDOCCC, DTRGCC, TPGICC, " +
				"AAPRCC, NONPCC, NPROCC, DTCICC, TOTACC, STATCC, NMFLCC, RETTCC, ANNUCC, IDFICC, POSICC, " +
				"IDFOCC, POSOCC, DOGACC, CONTCC, FRFOCC, CDFRCC, TPINCC, MANUCC, ERROCC, DT01CC, DTMNCC, " +
				"UTENCC, CAUSCC, IDTRCC, CDCACC, ESIGCC) " +
				" VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		// NATEDD is the last column here (parameter 23), not next to NATUDD as in the annulment
		// copies.
		insertCgdtd00f = "INSERT INTO " + SqlLibrary.getInstance().getFileLibraryName("CGDTD00F") + " (" +
				"ANNODD, MESEDD, TPIVDD, PROGDD, TPGIDD, AAPRDD, NONPDD, IDRGDD, IMIPDD, IMPODD, ALIQDD, " +
				"NATUDD, DETRDD, DEDUDD, STATDD, MANUDD, ERRODD, DT01DD, DTMNDD, UTENDD, RETTDD, ANNUDD, NATEDD) " +
				"VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		// The fallback for writeCgdtd00f: it adds the new amounts to a live detail row (ANNUDD 0)
		// with the same key, ALIQDD and NATEDD.
		updateCgdtd00f = "UPDATE " + SqlLibrary.getInstance().getFileLibraryName("CGDTD00F") + " SET IMIPDD = ? + IMIPDD, IMPODD = ? + IMPODD " +
				"WHERE ANNODD = ? AND MESEDD = ? AND TPIVDD = ? AND PROGDD = ? AND TPGIDD = ? AND AAPRDD = ? AND NONPDD = ? AND " +
				"ALIQDD = ? AND NATEDD = ? AND ANNUDD = 0";
		// Each reads the text after the six-character prefix of DSAGCC on the registration's first
		// line; "NRDOC:123/A" gives "123/A".
		selectCgmov01fNRDOC = "SELECT TRIM(SUBSTR(DSAGCC, 7)) AS DSAGCC FROM " + SqlLibrary.getInstance().getFileLibraryName("CGMOV01F") +
				" WHERE AAPRCC = ? AND TPGICC = ? AND NONPCC = ? AND NRRGCC = 1 AND SUBSTR(DSAGCC, 1, 6) = 'NRDOC:' FETCH FIRST 1 ROWS ONLY";
		selectCgmov01fDTDOC = "SELECT TRIM(SUBSTR(DSAGCC, 7)) AS DSAGCC FROM " + SqlLibrary.getInstance().getFileLibraryName("CGMOV01F") +
				" WHERE AAPRCC = ? AND TPGICC = ? AND NONPCC = ? AND NRRGCC = 1 AND SUBSTR(DSAGCC, 1, 6) = 'DTDOC:' FETCH FIRST 1 ROWS ONLY";
		selectCgmov01fCDFOR = "SELECT TRIM(SUBSTR(DSAGCC, 7)) AS DSAGCC FROM " + SqlLibrary.getInstance().getFileLibraryName("CGMOV01F") +
				" WHERE AAPRCC = ? AND TPGICC = ? AND NONPCC = ? AND NRRGCC = 1 AND SUBSTR(DSAGCC, 1, 6) = 'CDFOR:' FETCH FIRST 1 ROWS ONLY";

		if (galileoVersion.toString().compareTo("V900000") > 0) {
			// Above V900000 the CGLEG00F links give the number of distinct linked accounts, that
			// account, and the linked document date and numbers. All three bind AAP200, TPG200 and
			// NON200 from the invoice.
			selectCgleg00fC = "SELECT COUNT(DISTINCT CONTCM) AS NUM FROM " + SqlLibrary.getInstance().getFileLibraryName("CGLEG00F")
					+ " LEFT JOIN " + SqlLibrary.getInstance().getFileLibraryName("CGMOV00F") +
					" ON DTOPCM = DTO100 AND NONPCM = NON100 AND TPGICM = TPG100 AND AAPRCM = AAP100 AND NRR100 = NRRGCM " +
					"WHERE AAP200 = ? AND TPG200 = ? AND NON200 = ?";
			selectCgleg00fContoC = "SELECT DISTINCT CONTCM AS CONTCM FROM " + SqlLibrary.getInstance().getFileLibraryName("CGLEG00F")
					+ " LEFT JOIN " + SqlLibrary.getInstance().getFileLibraryName("CGMOV00F") +
					" ON DTOPCM = DTO100 AND NONPCM = NON100 AND TPGICM = TPG100 AND AAPRCM = AAP100 AND NRR100 = NRRGCM " +
					"WHERE AAP200 = ? AND TPG200 = ? AND NON200 = ?";
			selectCgleg00fDataC = "SELECT DTDOCM, NDOCCM, NRDOCM FROM " + SqlLibrary.getInstance().getFileLibraryName("CGLEG00F")
					+ " LEFT JOIN " + SqlLibrary.getInstance().getFileLibraryName("CGMOV00F") +
					" ON DTOPCM = DTO100 AND NONPCM = NON100 AND TPGICM = TPG100 AND AAPRCM = AAP100 AND NRR100 = NRRGCM " +
					"WHERE AAP200 = ? AND TPG200 = ? AND NON200 = ?";
		} else {
			if (!galileoVersion.toString().equals("V50")) {
				selectAbfmt00f = "SELECT DESCAF FROM " + SqlLibrary.getInstance().getFileLibraryName("ABFMT00F") +
						" WHERE NFILAF = 'CGMOV00F' AND NFLDAF = 'DSUPCM' AND NPGMAF = 'CGED' AND NRRIAF = 1";
			}
			// Needs selectAbfmt00f from just above, so it runs only below V900000.
			if (galileoVersion.toString().compareTo("V900000") < 0) {
				retrievingDescriptionStructure();
			}

			if(!tpgiPosition.equals("")) {
				// The positions are concatenated into SUBSTR: one character at each of the first
				// two and seven at the NONP position. Only 'F' accounts with a registration
				// between the two bound dates count.
				selectCgmov00fBolla = "SELECT COUNT(DISTINCT CONTCM) AS NUM FROM " + SqlLibrary.getInstance().getFileLibraryName("CGMOV00F")
						+ " LEFT JOIN " + SqlLibrary.getInstance().getFileLibraryName("CGPCO00F") + " ON CONTCM = CONTCP " +
						"WHERE " +
						"SUBSTR(DSUPCM, " + tpgiPosition + ", 1) = ? AND " +
						"SUBSTR(DSUPCM, " + aaprPosition + ", 1) = ? AND " +
						"SUBSTR(DSUPCM, " + nonpPosition + ", 7) = ? AND " +
						"CLFOCP = 'F' AND DTRGCM BETWEEN ? AND ?";
				selectCgmov00fBollaConto = "SELECT DISTINCT CONTCM AS CONTCM FROM " + SqlLibrary.getInstance().getFileLibraryName("CGMOV00F")
						+ " LEFT JOIN " + SqlLibrary.getInstance().getFileLibraryName("CGPCO00F") + " ON CONTCM = CONTCP " +
						"WHERE " +
						"SUBSTR(DSUPCM, " + tpgiPosition + ", 1) = ? AND " +
						"SUBSTR(DSUPCM, " + aaprPosition + ", 1) = ? AND " +
						"SUBSTR(DSUPCM, " + nonpPosition + ", 7) = ? AND " +
						"CLFOCP = 'F' AND DTRGCM BETWEEN ? AND ?";
			}
		}

		// V80J412 also gets the CGLEG00F strings, so preparedSqlStatement can open the account and
		// date lookups that its self-invoice branch uses.
		if (galileoVersion.name().equals("V80J412")) {
			selectCgleg00fC = "SELECT COUNT(DISTINCT CONTCM) AS NUM FROM " + SqlLibrary.getInstance().getFileLibraryName("CGLEG00F")
				+ " LEFT JOIN " + SqlLibrary.getInstance().getFileLibraryName("CGMOV00F") +
				" ON DTOPCM = DTO100 AND NONPCM = NON100 AND TPGICM = TPG100 AND AAPRCM = AAP100 AND NRR100 = NRRGCM " +
				"WHERE AAP200 = ? AND TPG200 = ? AND NON200 = ?";
			selectCgleg00fContoC = "SELECT DISTINCT CONTCM AS CONTCM FROM " + SqlLibrary.getInstance().getFileLibraryName("CGLEG00F")
				+ " LEFT JOIN " + SqlLibrary.getInstance().getFileLibraryName("CGMOV00F") +
				" ON DTOPCM = DTO100 AND NONPCM = NON100 AND TPGICM = TPG100 AND AAPRCM = AAP100 AND NRR100 = NRRGCM " +
				"WHERE AAP200 = ? AND TPG200 = ? AND NON200 = ?";
			selectCgleg00fDataC = "SELECT DTDOCM, NDOCCM, NRDOCM FROM " + SqlLibrary.getInstance().getFileLibraryName("CGLEG00F")
				+ " LEFT JOIN " + SqlLibrary.getInstance().getFileLibraryName("CGMOV00F") +
				" ON DTOPCM = DTO100 AND NONPCM = NON100 AND TPGICM = TPG100 AND AAPRCM = AAP100 AND NRR100 = NRRGCM " +
				"WHERE AAP200 = ? AND TPG200 = ? AND NON200 = ?";
		}
	}
	
	private static void prepareSupplierSqlString() {
		// COALESCE turns missing joined values into '', so writeCgdtb00f can call trim() on every
		// column without a null check, except where it tests for null itself.
		selectCgdtc00fDB = new StringBuilder()
				.append("SELECT COALESCE(CONTCP, '') AS CONTCP, COALESCE(CLFOCP, '') AS CLFOCP, COALESCE(CISOCA, '') AS CISOCA, COALESCE(PIVACA, '') AS PIVACA, COALESCE(CDFICA, '') AS CDFICA, COALESCE(CAPOCA, '') AS CAPOCA, COALESCE(NAZICA, '') AS NAZICA, COALESCE(DSCOCP, '') AS DSCOCP, COALESCE(NOMSCB, '') AS NOMSCB, COALESCE(COGSCB, '') AS COGSCB, COALESCE(INDICA, '') AS INDICA, COALESCE(LOCACA, '') AS LOCACA, COALESCE(PROVCA, '') AS PROVCA, COALESCE(PEFSCA, '') AS PEFSCA, COALESCE(FLALCA, '') AS FLALCA, COALESCE(INDISTAO, '') AS INDISTAO, COALESCE(CIVISTAO, '') AS CIVISTAO, COALESCE(CAPSTAO, '') AS CAPSTAO, COALESCE(COMUSTAO, '') AS COMUSTAO, COALESCE(PROVSTAO, '') AS PROVSTAO, COALESCE(NAZISTAO, '') AS NAZISTAO, COALESCE(IDFISRAF, '') AS IDFISRAF, COALESCE(IDCODRAF, '') AS IDCODRAF, COALESCE(DENOMRAF, '') AS DENOMRAF, COALESCE(NOMERAF, '') AS NOMERAF, COALESCE(COGNRAF, '') AS COGNRAF, COALESCE(XDATTB, '') AS XDATTB FROM ")
				.append(SqlLibrary.getInstance().getFileLibraryName( "CGPCO00F"))
				.append(" LEFT JOIN ")
				.append(SqlLibrary.getInstance().getFileLibraryName( "CGANA00F"))
				.append(" ON CONTCP = CONTCA ")
				.append(" LEFT JOIN ")
				.append(SqlLibrary.getInstance().getFileLibraryName( "CGANA01F"))
				.append(" ON CONTCP = CONTCB ")
				.append(" LEFT JOIN ")
				.append(SqlLibrary.getInstance().getFileLibraryName( "FTPAE55F"))
				.append(" ON CODCLI = CONTCP ")
				.append(" LEFT JOIN ")
				.append(SqlLibrary.getInstance().getFileLibraryName( "SMTAB00F"))
				.append(" ON XTIPTB = '01NZ' AND NAZICA = XCODTB ")
				.append("WHERE CONTCP = ?")
				.toString();
		insertCgdtb00f = new StringBuilder()
				.append("INSERT INTO ")
				.append(SqlLibrary.getInstance().getFileLibraryName( "CGDTB00F"))
				.append(" (ANNOBB, MESEBB, TPIVBB, PROGBB, CONTBB, CLFOBB, CIS1BB, PIV1BB, CDF1BB, DEN1BB, NOM1BB, COG1BB, ")
				.append("IND1BB, NUM1BB, CAP1BB, COM1BB, PRO1BB, NAZ1BB, STI1BB, STN1BB, STC1BB, STO1BB, STP1BB, STZ1BB, RFI1BB, ")
				.append("RFC1BB, RFD1BB, RFN1BB, RFG1BB, CIS2BB, PIV2BB, CDF2BB, DEN2BB, NOM2BB, COG2BB, IND2BB, NUM2BB, CAP2BB, ")
				.append("COM2BB, PRO2BB, NAZ2BB, STI2BB, STN2BB, STC2BB, STO2BB, STP2BB, STZ2BB, RFI2BB, RFC2BB, RFD2BB ,RFN2BB, ")
				.append("RFG2BB, DOGABB, STATBB, ERROBB) ")
				.append(" VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ")
				.append("?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")
				.toString();
	}
	
	private static void checkExtraction(String year, String month) {
		// Only the normal send (TPIVAA '', PROGAA 1) counts. On an SQL error extractionFound keeps
		// the value of the previous run.
		sql = new StringBuilder()
			.append("SELECT * FROM ")
			.append(SqlLibrary.getInstance().getFileLibraryName( "CGDTA00F"))
			.append(" WHERE ANNOAA = ?")
			.append(" AND MESEAA = ?")
			.append(" AND TPIVAA = '' AND PROGAA = 1")
			.toString();
		
		try {
			ps = StatementFactory.newPreparedStatement(sql); 
			ps.setString(1, year);
			ps.setString(2, month);
			rs = ps.executeQuery();
			if (rs.next()) {
				extractionFound=true;
			}
			else {
				extractionFound=false;
			}
		}
		catch (SQLException e) {
			log.error("Errore in controllo se presente estrazione (CGDTA00F): "+e);
		}
		finally {
			try {
				rs.close();
				ps.close();
				rs=null;
				ps=null;
			} catch (SQLException e) {
				log.error("Errore in chiusura cursori - controllo se presente estrazione (CGDTA00F): "+e);
			}
		}
	}
	
	private static BigDecimal writeUpdateExtractionFileA(String year, String month, Boolean extractionFound) {
		// The parameter shadows the static field of the same name. Year and month are bound as
		// BigDecimal, so they must be numeric strings.
		if (extractionFound) {
			insertCgdta00f = new StringBuilder()
					.append("UPDATE ")
					.append(SqlLibrary.getInstance().getFileLibraryName( "CGDTA00F"))
					.append(" SET DTESAA = ?, STATAA = ? ")
					.append(" WHERE ANNOAA = ? AND MESEAA = ? AND TPIVAA = ? AND PROGAA = ?")
					.toString();
		}
		else {
			insertCgdta00f = new StringBuilder()
					.append("INSERT INTO ")
					.append(SqlLibrary.getInstance().getFileLibraryName( "CGDTA00F"))
					.append(" (ANNOAA, MESEAA, TPIVAA, PROGAA, DTESAA, DXMLAA, STATAA) VALUES (?, ?, ?, ?, ?, ?, ?)")
					.toString();
		}
		try {
			psInsUpdA = StatementFactory.newPreparedStatement(insertCgdta00f); 
			// The update refreshes DTESAA and empties STATAA of the existing header; the insert
			// adds a new one with DXMLAA 0.
			if (extractionFound) {
				dateFormatter.setValue(date);
				psInsUpdA.setBigDecimal(1,new BigDecimal(dateFormatter.getEditString()));
				psInsUpdA.setString(2, "");
				psInsUpdA.setBigDecimal(3, new BigDecimal(year));
				psInsUpdA.setBigDecimal(4, new BigDecimal(month));
				psInsUpdA.setString(5, "");
				psInsUpdA.setBigDecimal(6, new BigDecimal(1));
			}
			else {
				psInsUpdA.setBigDecimal(1, new BigDecimal(year));
				psInsUpdA.setBigDecimal(2, new BigDecimal(month));
				psInsUpdA.setString(3, "");
				psInsUpdA.setBigDecimal(4, new BigDecimal(1));
				dateFormatter.setValue(date);
				psInsUpdA.setBigDecimal(5, new BigDecimal(dateFormatter.getEditString()));
				psInsUpdA.setBigDecimal(6, new BigDecimal(0));
				psInsUpdA.setString(7, "");
			}
			psInsUpdA.executeUpdate();
		}
		catch (SQLException e) {
			log.error("Errore in scrittura/aggiornamento file CGDTA00F: "+e);
		}
		finally {
			try {
				psInsUpdA.close();
				psInsUpdA=null;
			} catch (SQLException e) {
				log.error("Errore in chiusura cursori - scrittura/aggiornamento file CGDTA00F: "+e);
			}
		}
		// The normal extraction always uses progressive 1, even when the statement failed.
		return new BigDecimal(1);
	}
	
	private static void readInvoicesData(String year, String month, String sendType, boolean overwriteChangedData, boolean overwriteSuspendedInvoicesData, boolean correction, HashSet<SimpleRecord> elementSelect) {

		// Both bounds are built as yyyyMMdd numbers: year "2024" and month "02" give 20240201 and
		// 20240231. The upper bound is only compared numerically, so day 31 covers every month.
		// This needs a two-digit month.
		BigDecimal dateFrom = new BigDecimal(new StringBuilder()
				.append(year)
				.append(month)
				.append("01")
				.toString());

		BigDecimal dateTo = new BigDecimal(new StringBuilder()
				.append(year)
				.append(month)
				.append("31")
				.toString());

		if (!selectCgmov00fC.equals("")) {
			
			
			try {
				psCgmovC = StatementFactory.newPreparedStatement(selectCgmov00fC); 
				psCgmovC.setBigDecimal(1,dateFrom);
				psCgmovC.setBigDecimal(2,dateTo);
				rsCgmovC = psCgmovC.executeQuery();
			}
			catch (SQLException e) {
				log.error("Errore in preparazione statement per lettura CGMOV00F: "+e);
			}
			
			// Opens the insert, update and lookup statements from the strings prepared earlier;
			// writeCgdtc00f and writeCgdtd00f use them for every row.
			preparedSqlStatement();

			// i counts every row that is not skipped, headers included, and writeCgdtd00f stores
			// it as IDRGDD. A header at 1 gives its details 2, 3 and so on.
			int i = 1;
			BigDecimal rowNumber = new BigDecimal("0");
			
			try {
				// A row is skipped when FLESCL is 'S', when it is a first line (NRRGCL 1) with
				// FLALCL '1', or when TGIOCL is blank but CONSCL is set. It is also skipped when
				// it is a later line whose INCLCL is not '*'. Line numbers below 1 are always
				// skipped.
				while (rsCgmovC.next()) {

					// Skip the rows that are not to be written
					if(rsCgmovC.getString("FLESCL").equals("S")
							|| ((rsCgmovC.getString("FLALCL").trim().equals("1") || rsCgmovC.getBigDecimal("NRRGCL").intValue()!=1) && rsCgmovC.getBigDecimal("NRRGCL").intValue()<=1)
							|| !(!(rsCgmovC.getString("TGIOCL").trim().equals("")) ||  (rsCgmovC.getString("TGIOCL").trim().equals("") && rsCgmovC.getString("CONSCL").trim().equals(""))) 
							|| (rsCgmovC.getBigDecimal("NRRGCL").intValue()!=1 && (rsCgmovC.getString("INCLCL").trim().equals("*")==false || rsCgmovC.getBigDecimal("NRRGCL").intValue()<=1))
							)
					continue;
					
					// A first line starts a new document: rowNumber restarts at 0 for the
					// zero-total counter and a header is written.
					if (rsCgmovC.getBigDecimal("NRRGCL").intValue()==1) {
						rowNumber = new BigDecimal("0");
						writeCgdtc00f(year, month, i, sendType);
					}
					else {
						// A detail needs a VAT code in CDIVCL and a header whose insert succeeded;
						// otherwise it is dropped.
						if (!rsCgmovC.getString("CDIVCL").trim().isEmpty() && hasCgdtcWrite) {
							rowNumber = writeCgdtd00f(year, month, i, sendType, rowNumber);
						}
					}
					
					i++;
				}
			}
			catch (SQLException e) {
				log.error("Errore in ciclo di lettura CGMOV00F: "+e);
			}
			
			// Closes the CGMOV00F cursor and the write statements before the CGMPI00F pass
			// prepares its own.
			closeCursAfterCgmov();

		}

		if (!selectCgmpi00fC.equals("")) {
			try {
				psCgmovC = StatementFactory.newPreparedStatement(selectCgmpi00fC); 
				psCgmovC.setBigDecimal(1,dateFrom);
				psCgmovC.setBigDecimal(2,dateTo);
				rsCgmovC = psCgmovC.executeQuery();
			}
			catch (SQLException e) {
				log.error("Errore in preparazione statement per lettura CGMPI00F: "+e);
			}
	
			preparedSqlStatement();
			int i = 1;
			BigDecimal rowNumber = new BigDecimal("0");
			try {
				// Same skip rules as the CGMOV00F loop except the TGIOCL and CONSCL test, since
				// this select returns no CONSCL.
				while (rsCgmovC.next()) {
					
					// Skip the rows that are not to be written
					if(rsCgmovC.getString("FLESCL").equals("S")
							|| ((rsCgmovC.getString("FLALCL").trim().equals("1") || rsCgmovC.getBigDecimal("NRRGCL").intValue()!=1) && rsCgmovC.getBigDecimal("NRRGCL").intValue()<=1)
							|| (rsCgmovC.getBigDecimal("NRRGCL").intValue()!=1 && (rsCgmovC.getString("INCLCL").trim().equals("*")==false || rsCgmovC.getBigDecimal("NRRGCL").intValue()<=1))
							)
					continue;

					if (rsCgmovC.getBigDecimal("NRRGCL").intValue()==1) {
						rowNumber = new BigDecimal("0");
						writeCgdtc00f(year, month, i, sendType);		
					}
					else {
						if (!rsCgmovC.getString("CDIVCL").trim().isEmpty() && hasCgdtcWrite) {
							rowNumber = writeCgdtd00f(year, month, i, sendType, rowNumber);
						}
					}
					
					i++;
				}
			}catch (SQLException e) {
				log.error("Errore in ciclo di lettura CGMPI00F: "+e);
			}
			
			//query to write CGDTB00F
			selectCgdtc00fB = new StringBuilder()
					.append("SELECT COALESCE(CONTCP, '') AS CONTCP, COALESCE(CLFOCP, '') AS CLFOCP, COALESCE(CISOCA, '') AS CISOCA, COALESCE(PIVACA, '') AS PIVACA, COALESCE(CDFICA, '') AS CDFICA, COALESCE(CAPOCA, '') AS CAPOCA, COALESCE(NAZICA, '') AS NAZICA, COALESCE(DSCOCP, '') AS DSCOCP, COALESCE(NOMSCB, '') AS NOMSCB, COALESCE(COGSCB, '') AS COGSCB, COALESCE(INDICA, '') AS INDICA, COALESCE(LOCACA, '') AS LOCACA, COALESCE(PROVCA, '') AS PROVCA, COALESCE(PEFSCA, '') AS PEFSCA, COALESCE(FLALCA, '') AS FLALCA, COALESCE(INDISTAO, '') AS INDISTAO, COALESCE(CIVISTAO, '') AS CIVISTAO, COALESCE(CAPSTAO, '') AS CAPSTAO, COALESCE(COMUSTAO, '') AS COMUSTAO, COALESCE(PROVSTAO, '') AS PROVSTAO, COALESCE(NAZISTAO, '') AS NAZISTAO, COALESCE(IDFISRAF, '') AS IDFISRAF, COALESCE(IDCODRAF, '') AS IDCODRAF, COALESCE(DENOMRAF, '') AS DENOMRAF, COALESCE(NOMERAF, '') AS NOMERAF, COALESCE(COGNRAF, '') AS COGNRAF, COALESCE(XDATTB, '') AS XDATTB FROM ")
					.append("( SELECT DISTINCT CONTCC FROM ")
					.append(SqlLibrary.getInstance().getFileLibraryName( "CGDTC00F"))
					.append(" WHERE ANNOCC = ? AND MESECC = ? AND TPIVCC = ? AND PROGCC = ?)")
					.append(" LEFT JOIN ")
					.append(SqlLibrary.getInstance().getFileLibraryName( "CGPCO00F"))
					.append(" ON CONTCC = CONTCP ")
					.append(" LEFT JOIN ")
					.append(SqlLibrary.getInstance().getFileLibraryName( "CGANA00F"))
					.append(" ON CONTCC = CONTCA ")
					.append(" LEFT JOIN ")
					.append(SqlLibrary.getInstance().getFileLibraryName( "CGANA01F"))
					.append(" ON CONTCC = CONTCB ")
					.append(" LEFT JOIN ")
					.append(SqlLibrary.getInstance().getFileLibraryName( "FTPAE55F"))
					.append(" ON CODCLI = CONTCC ")
					.append(" LEFT JOIN ")
					.append(SqlLibrary.getInstance().getFileLibraryName( "SMTAB00F"))
					.append(" ON XTIPTB = '01NZ' AND NAZICA = XCODTB")
					.toString();
			
			// Reads the distinct accounts of the headers written under this year, month, send type
			// and newProgressive, joined with their master data; writeCgdtb00f writes one row for
			// each.
			try {
				psCgmovB = StatementFactory.newPreparedStatement(selectCgdtc00fB); 
				psCgmovB.setBigDecimal(1, new BigDecimal(year));
				psCgmovB.setBigDecimal(2, new BigDecimal(month));
				psCgmovB.setString(3, sendType);
				psCgmovB.setBigDecimal(4, newProgressive);
				rsCgmovB = psCgmovB.executeQuery();
			}
			catch (SQLException e) {
				log.error("Errore in preparazione statement per lettura CGDTC00F, propedeutico alla scrittura dei conti: "+e);
			}
			
			try {
				psInsB = StatementFactory.newPreparedStatement(insertCgdtb00f); 
			}
			catch (SQLException e) {
				log.error("Errore in preparazione statement per scrittura conti in CGDTB00F: "+e);
			}
			
			try {
				// writeCgdtb00f swallows insert errors, so an account that cannot be inserted does
				// not stop the others.
				while (rsCgmovB.next()) {
					writeCgdtb00f(year, month, sendType);
				}
				
				// Empties side 1 of supplier ('F') rows and side 2 of customer ('C') rows for
				// accounts with an unsent TD12 header; setPivaTop20 then copies ISO and VAT data
				// from the year-0 rows.
				aggiornamentofileb("1", "F", year, month, sendType);
				aggiornamentofileb("2", "C", year, month, sendType);
				setPivaTop20(year, month, sendType);
			}catch (SQLException e) {
				log.error("Errore in ciclo di lettura CGDTC00F: "+e);
			}
			closeCursAfterCgmpi();

		}
	
	}

   
  //Aggiorna codice ISO e partita IVA in CGDTB00F per i conti registrati con anno/mese a zero
  public static String setPivaTop20(String year, String month, String sendType){
    // For every CGDTB00F row with ANNOBB, MESEBB and PROGBB 0 and blank TPIVBB, takes its PIV1BB.
    // The ISO code is CISOCA, or positions 29-30 of the account's 01NZ entry when CISOCA is blank.
    // Both are written to side 1 of 'F' rows and side 2 of 'C' rows of progressive 1 in the given
    // month, unless the account has a sent header. The result is "" in every case.
    String updateSql="";

    Statement stCgdtb = null;
    ResultSet rsCgdtb = null;

    Statement stIso = null;
    ResultSet rsIso = null;

    PreparedStatement updatePivaCgdtb = null;

    String conto = "";
    String iso ="";
    String partitaIva = "";

    try {
      stCgdtb = StatementFactory.newReadOnlyStatement();
      rsCgdtb = stCgdtb.executeQuery(
          "SELECT " +
              "CONTBB, " +
              "PIV1BB " +
              "FROM " + SqlLibrary.getInstance().getFileLibraryName("CGDTB00F") +
              " WHERE " +
              "ANNOBB = 0 " +
              "AND MESEBB = 0 " +
              "AND TPIVBB = '' " +
              "AND PROGBB = 0");

      while (rsCgdtb.next()){
        conto = rsCgdtb.getString("CONTBB").trim();
        partitaIva = rsCgdtb.getString("PIV1BB").trim();

        stIso = StatementFactory.newReadOnlyStatement();
        // The account is quoted into the text through escapeSqlLiteral; a second statement is
        // opened for each account and closed after reading.
        rsIso = stIso.executeQuery(
            "SELECT " +
                "CISOCA, " +
                "SUBSTR(XDATTB, 29,2) AS CISONZ " +
                "FROM " + SqlLibrary.getInstance().getFileLibraryName("CGANA00F") +
                " LEFT JOIN " + SqlLibrary.getInstance().getFileLibraryName("SMTAB00F") +
                " ON XTIPTB = '01NZ' AND TRIM(NAZICA) = TRIM(XCODTB) " +
                " WHERE CONTCA = '" + escapeSqlLiteral(conto) + "'");
        // Reset for each account, so an account missing from CGANA00F writes an empty ISO code
        // instead of the previous one.
        iso = "";
        if (rsIso.next()){
          iso = rsIso.getString("CISOCA");
          if (iso.trim().isEmpty()){
            iso = rsIso.getString("CISONZ");
          }
        }
        StatementFactory.close(rsIso, stIso);

        // ISO, VAT, send type and account are quoted into the text; only year and month are bound.
        updateSql =
            "UPDATE " + SqlLibrary.getInstance().getFileLibraryName("CGDTB00F") +
                " SET" +
                " CIS1BB = " +
                "CASE WHEN CLFOBB = 'F' THEN '" + escapeSqlLiteral(iso) + "' ELSE CIS1BB END," +
                " CIS2BB = " +
                "CASE WHEN CLFOBB = 'C' THEN '" + escapeSqlLiteral(iso) + "' ELSE CIS2BB END," +
                " PIV1BB = " +
                "CASE WHEN CLFOBB = 'F' THEN '" + escapeSqlLiteral(partitaIva) + "' ELSE PIV1BB END," +
                " PIV2BB = " +
                "CASE WHEN CLFOBB = 'C' THEN '" + escapeSqlLiteral(partitaIva) + "' ELSE PIV2BB END" +
                " WHERE" +
                " ANNOBB = ?" +
                " AND MESEBB = ?" +
                " AND TPIVBB = '" + escapeSqlLiteral(sendType) + "'" +
                " AND PROGBB = 1" +
                " AND CONTBB = '" + escapeSqlLiteral(conto) +"'" +
                " AND NOT EXISTS(" +
                " SELECT * FROM " + SqlLibrary.getInstance().getFileLibraryName("CGDTC00F") +
                " WHERE " +
                "ANNOBB = ANNOCC" +
                " AND MESEBB = MESECC" +
                " AND TPIVBB = TPIVCC AND" +
                " PROGBB = PROGCC AND" +
                " CONTBB = CONTCC AND" +
                " STATCC = 'I'" +
                ")";

        updatePivaCgdtb = StatementFactory.newPreparedStatement(updateSql);
        updatePivaCgdtb.setString(1, year);
        updatePivaCgdtb.setString(2, month);

        updatePivaCgdtb.executeUpdate();
        updatePivaCgdtb.close();
      }
      return "";
    } catch (SQLException e) {
      // An SQLException stops the loop, so the accounts after the failing one are not updated.
      e.printStackTrace();
      return "";
    } finally {
      // Chiudi i cursori aperti
      StatementFactory.close(rsCgdtb, stCgdtb);
    }
  }

  //Raddoppia gli apici per l'uso del valore in un letterale SQL
  private static String escapeSqlLiteral(String value){
    if(value == null){
      return null;
    }
    // Doubles every single quote: O'NEIL becomes O''NEIL. A null value returns null, which string
    // concatenation writes as the text null.
    return value.replace("'", "''");
  }

  //Chiude gli statement e i resultset aperti dopo l'estrazione da CGMPI00F
  private static void closeCursAfterCgmpi(){
    // Unlike closeCursAfterCgmov it also closes the CGDTB00F cursors (rsCgmovB, psCgmovB, psInsB),
    // and it closes the CGMOV01F lookups for every version. Each field is nulled after closing.
    try{
      if(rsCgmovC!=null){
        rsCgmovC.close();
      }
      if(psCgmovC!=null){
        psCgmovC.close();
      }
      rsCgmovC = null;
      psCgmovC = null;
      if(rsCgmov1NRDOC!=null){
        rsCgmov1NRDOC.close();
      }
      if(psCgmov1NRDOC!=null){
        psCgmov1NRDOC.close();
      }
      rsCgmov1NRDOC = null;
      psCgmov1NRDOC = null;
      if(rsCgmov1DTDOC!=null){
        rsCgmov1DTDOC.close();
      }
      if(psCgmov1DTDOC!=null){
        psCgmov1DTDOC.close();
      }
      rsCgmov1DTDOC = null;
      psCgmov1DTDOC = null;
      if(rsCgmov1CDFOR!=null){
        rsCgmov1CDFOR.close();
      }
      if(psCgmov1CDFOR!=null){
        psCgmov1CDFOR.close();
      }
      rsCgmov1CDFOR = null;
      psCgmov1CDFOR = null;

      if(psInsUpdC!=null){
        psInsUpdC.close();
      }
      psInsUpdC= null;

      if(psInsD!=null){
        psInsD.close();
      }
      psInsD = null;

      if(psUpdD!=null){
        psUpdD.close();
      }
      psUpdD = null;

      if(rsCgmovB!=null){
        rsCgmovB.close();
      }
      if(psCgmovB!=null){
        psCgmovB.close();
      }
      rsCgmovB = null;
      psCgmovB = null;

      if(psInsB!=null){
        psInsB.close();
      }
      psInsB = null;

      // Mirrors the split in preparedSqlStatement; the else branch also closes the CGLEG00F
      // account and date lookups, which V80J412 opens as well.
      if (galileoVersion.toString().compareTo("V900000")>0){
        if(rsCgleg!=null){
          rsCgleg.close();
        }
        if(psCgleg!=null){
          psCgleg.close();
        }
        rsCgleg = null;
        psCgleg = null;

        if(rsCglegConto!=null){
          rsCglegConto.close();
        }
        if(psCglegConto!=null){
          psCglegConto.close();
        }
        rsCglegConto = null;
        psCglegConto = null;

        if(rsCglegData!=null){
          rsCglegData.close();
        }
        if(psCglegData!=null){
          psCglegData.close();
        }
        rsCglegData = null;
        psCglegData = null;
      }else {
        if(rsBolla!=null){
          rsBolla.close();
        }
        if(psBolla!=null){
          psBolla.close();
        }
        rsBolla = null;
        psBolla = null;

        if(rsBollaConto!=null){
          rsBollaConto.close();
        }
        if(psBollaConto!=null){
          psBollaConto.close();
        }
        rsBollaConto = null;
        psBollaConto = null;

        if(rsCglegConto!=null){
          rsCglegConto.close();
        }
        if(psCglegConto!=null){
          psCglegConto.close();
        }
        rsCglegConto = null;
        psCglegConto = null;

        if(rsCglegData!=null){
          rsCglegData.close();
        }
        if(psCglegData!=null){
          psCglegData.close();
        }
        rsCglegData = null;
        psCglegData = null;
      }
    }catch(SQLException e){
      log.error("Errore in chiusura cursori post estrazione CGMPI00F: "+e);
    }
  }

  //Chiude gli statement e i resultset aperti dopo l'estrazione da CGMOV00F
  private static void closeCursAfterCgmov(){
    try{
      if(rsCgmovC!=null){
        rsCgmovC.close();
      }
      if(psCgmovC!=null){
        psCgmovC.close();
      }
      rsCgmovC = null;
      psCgmovC = null;

      // The CGMOV01F lookups are closed only below V900000; the statements for CGDTB00F stay open
      // because that step runs after the CGMPI00F pass.
      if(galileoVersion.toString().compareTo("V900000")<0){
        if(rsCgmov1NRDOC!=null){
          rsCgmov1NRDOC.close();
        }
        if(psCgmov1NRDOC!=null){
          psCgmov1NRDOC.close();
        }
        rsCgmov1NRDOC = null;
        psCgmov1NRDOC = null;
        if(rsCgmov1DTDOC!=null){
          rsCgmov1DTDOC.close();
        }
        if(psCgmov1DTDOC!=null){
          psCgmov1DTDOC.close();
        }
        rsCgmov1DTDOC = null;
        psCgmov1DTDOC = null;
        if(rsCgmov1CDFOR!=null){
          rsCgmov1CDFOR.close();
        }
        if(psCgmov1CDFOR!=null){
          psCgmov1CDFOR.close();
        }
        rsCgmov1CDFOR = null;
        psCgmov1CDFOR = null;
      }

      if(psInsUpdC!=null){
        psInsUpdC.close();
      }
      psInsUpdC= null;

      if(psInsD!=null){
        psInsD.close();
      }
      psInsD = null;

      if(psUpdD!=null){
        psUpdD.close();
      }
      psUpdD = null;

      if (galileoVersion.toString().compareTo("V900000")>0){
        if(rsCgleg!=null){
          rsCgleg.close();
        }
        if(psCgleg!=null){
          psCgleg.close();
        }
        rsCgleg = null;
        psCgleg = null;

        if(rsCglegConto!=null){
          rsCglegConto.close();
        }
        if(psCglegConto!=null){
          psCglegConto.close();
        }
        rsCglegConto = null;
        psCglegConto = null;

        if(rsCglegData!=null){
          rsCglegData.close();
        }
        if(psCglegData!=null){
          psCglegData.close();
        }
        rsCglegData = null;
        psCglegData = null;
      } else {
        if (rsBolla != null) {
          rsBolla.close();
        }
        if (psBolla != null) {
          psBolla.close();
        }
        rsBolla = null;
        psBolla = null;

        if (rsBollaConto != null) {
          rsBollaConto.close();
        }
        if (psBollaConto != null) {
          psBollaConto.close();
        }
        rsBollaConto = null;
        psBollaConto = null;

        if(rsCglegConto!=null){
          rsCglegConto.close();
        }
        if(psCglegConto!=null){
          psCglegConto.close();
        }
        rsCglegConto = null;
        psCglegConto = null;

        if(rsCglegData!=null){
          rsCglegData.close();
        }
        if(psCglegData!=null){
          psCglegData.close();
        }
        rsCglegData = null;
        psCglegData = null;
      }
    }catch(SQLException e){
      log.error("Errore in chiusura cursori post estrazione CGMOV00F: "+e);
    }
  }

  //Preparazione degli statement SQL (update e select)
  private static void preparedSqlStatement(){

    // Each prepare has its own try, so one failure leaves the others usable, and a failed prepare
    // leaves its field unassigned. Below V900000 the customs-bill lookups are opened only when
    // retrievingDescriptionStructure found positions.
    try{
      psInsUpdC = StatementFactory.newPreparedStatement(insertUpdateCgdtc00f);
    } catch (SQLException e){
      log.error(
          "Errore in preparazione statement per scrittura CGDTC00F: "+e);
    }

    try{
      psInsD = StatementFactory.newPreparedStatement(insertCgdtd00f);
      psUpdD = StatementFactory.newPreparedStatement(updateCgdtd00f);
    } catch (SQLException e){
      log.error(
          "Errore in preparazione statement per scrittura/aggiornamento CGDTD00F: "+e);
    }

    if (galileoVersion.toString().compareTo("V900000")>0){
      try{
        psCgleg = StatementFactory.newPreparedStatement(selectCgleg00fC);
      } catch (SQLException e){
        log.error(
            "Errore in preparazione statement per lettura CGLEG00F (conta record): "+e);
      }
      try{
        psCglegConto = StatementFactory.newPreparedStatement(selectCgleg00fContoC);
      } catch (SQLException e){
        log.error(
            "Errore in preparazione statement per lettura CGLEG00F (reperimento conto per bolla doganale): "+e);
      }
      try{
        psCglegData = StatementFactory.newPreparedStatement(selectCgleg00fDataC);
      } catch (Exception e){
        log.error(
            "Errore in preparazione statement per lettura CGLEG00F (reperimento conto per autofattura): "+e);
      }
    } else {
      try{
        psCgmov1NRDOC = StatementFactory.newPreparedStatement(selectCgmov01fNRDOC);
      } catch (SQLException e){
        log.error(
            "Errore in preparazione statement per lettura CGMOV01F (reperimento numero documento esteso): "+e);
      }
      try{
        psCgmov1DTDOC = StatementFactory.newPreparedStatement(selectCgmov01fDTDOC);
      } catch (SQLException e){
        log.error(
            "Errore in preparazione statement per lettura CGMOV01F (reperimento data documento per autofattura): "+e);
      }
      try{
        psCgmov1CDFOR = StatementFactory.newPreparedStatement(selectCgmov01fCDFOR);
      } catch (SQLException e){
        log.error(
            "Errore in preparazione statement per lettura CGMOV01F (reperimento fornitore per autofattura): "+e);
      }
      if(!tpgiPosition.equals("")){
        try{
          psBolla = StatementFactory.newPreparedStatement(selectCgmov00fBolla);
        } catch (SQLException e){
          log.error(
              "Errore in preparazione statement per lettura CGMOV00F (reperimento numero fornitori per bolla doganale): "+e);
        }
        try{
          psBollaConto = StatementFactory.newPreparedStatement(selectCgmov00fBollaConto);
        } catch (SQLException e){
          log.error(
              "Errore in preparazione statement per lettura CGMOV00F (reperimento fornitore per bolla doganale): "+e);
        }
      }
    }

    // V80J412 also gets the CGLEG00F account and date lookups, prepared again here even if the
    // branch above already did so.
    if(galileoVersion.name().equals("V80J412")){
      try{
        psCglegConto = StatementFactory.newPreparedStatement(selectCgleg00fContoC);
      } catch (SQLException e){
        log.error(
            "Errore in preparazione statement per lettura CGLEG00F (reperimento conto per bolla doganale/autofattura extracee): "+e);
      }
      try{
        psCglegData = StatementFactory.newPreparedStatement(selectCgleg00fDataC);
      } catch (Exception e){
        log.error(
            "Errore in preparazione statement per lettura CGLEG00F (reperimento conto per autofattura): "+e);
      }
    }
  }
	
	private static void writeCgdtb00f(String pAnno, String pPeriodo, String pModo)
	{
		// Builds one CGDTB00F row from the current rsCgmovB row. CLFOCP 'C' puts the company from
		// datiAzienda on side 1 and the account on side 2; 'F' puts the account on side 1 and the
		// company on side 2; any other value puts the account on both sides. Only binding errors
		// are logged.
		try
		{
			psInsB.setBigDecimal(1, new BigDecimal(pAnno));
			psInsB.setBigDecimal(2, new BigDecimal(pPeriodo));
			psInsB.setString(3, pModo);
			psInsB.setBigDecimal(4, newProgressive);
			psInsB.setString(5, rsCgmovB.getString("CONTCP"));
			psInsB.setString(6, rsCgmovB.getString("CLFOCP"));
			
			if(rsCgmovB.getString("CLFOCP").equals("C"))
			{
				//	Per il cliente i dati del cedente sono quelli dell'azienda
				if(datiAzienda[0] != null)
					psInsB.setString(7, datiAzienda[0].toString());
				else
					psInsB.setString(7, "");
				
				if(datiAzienda[1] != null)
					psInsB.setString(8, datiAzienda[1].toString());
				else
					psInsB.setString(8, "");
				
				if(datiAzienda[2] != null)
					psInsB.setString(9, datiAzienda[2].toString());
				else
					psInsB.setString(9, "");
				
				if(datiAzienda[3] != null)
					psInsB.setString(10, datiAzienda[3].toString());
				else
					psInsB.setString(10, "");
		
				if(datiAzienda[4] != null)
					psInsB.setString(11, datiAzienda[4].toString());
				else
					psInsB.setString(11, "");
				
				if(datiAzienda[5] != null)
					psInsB.setString(12, datiAzienda[5].toString());
				else
					psInsB.setString(12, "");
				
				if(datiAzienda[6] != null)
					psInsB.setString(13, datiAzienda[6].toString());
				else
					psInsB.setString(13, "");
				
				if(datiAzienda[7] != null)
					psInsB.setString(14, datiAzienda[7].toString());
				else
					psInsB.setString(14, "");
	
				if(datiAzienda[8] != null)
					psInsB.setString(15, (String)datiAzienda[8]);
				else
					psInsB.setString(15, "");
				
				if(datiAzienda[9] != null)
					psInsB.setString(16, datiAzienda[9].toString());
				else
					psInsB.setString(16, "");
				
				// The province is written only when the company nation is "IT". Slot 0 is a second
				// source for the nation, used when slot 11 is empty.
				if(datiAzienda[11] != null)
				{	
					psInsB.setString(18, datiAzienda[11].toString());
					
					if(datiAzienda[11].toString().equals("IT"))
					{
						if(datiAzienda[10] != null)
							psInsB.setString(17, datiAzienda[10].toString());
						else
							psInsB.setString(17, "");
					}
					else
					{
						//	Provincia solo per nazione IT
						psInsB.setString(17, "");
					}
				}
				else
				{
					//	Se la nazione non è specificata, uso il primo dato azienda
					if(datiAzienda[0] != null)
						psInsB.setString(18, datiAzienda[0].toString());
					else
						psInsB.setString(18, "");

					psInsB.setString(17, "");
				}
				//	Campi vuoti
				psInsB.setString(19, "");
				psInsB.setString(20, "");
				psInsB.setString(21, "");
				psInsB.setString(22, "");
				psInsB.setString(23, "");
				psInsB.setString(24, "");
				psInsB.setString(25, "");
				psInsB.setString(26, "");
				psInsB.setString(27, "");
				psInsB.setString(28, "");
				psInsB.setString(29, "");
			}
			else
			{
				//	Gestisco il contenuto di piva facendo in modo di riconoscere se
				//	valorizzato o meno con spaces. In tal caso il valore sarà ""
				if(!rsCgmovB.getString("PIVACA").trim().equals(""))
				{	
					// The VAT number is kept only together with a country code, from CISOCA or
					// else from positions 29-30 of XDATTB. With neither, both columns become "".
					psInsB.setString(8, rsCgmovB.getString("PIVACA").trim());
					
					if(!rsCgmovB.getString("CISOCA").trim().equals(""))
						psInsB.setString(7, rsCgmovB.getString("CISOCA").trim());
					else
					{
						if(!rsCgmovB.getString("XDATTB").isEmpty())
						{
							if(!rsCgmovB.getString("XDATTB").substring(28,30).trim().isEmpty())
								psInsB.setString(7, rsCgmovB.getString("XDATTB").substring(28,30));
							else
							{
								psInsB.setString(7, "");
								psInsB.setString(8, "");
							}
						}
						else
						{
							psInsB.setString(7, "");
							psInsB.setString(8, "");
						}
					}
				}
				else
				{
					psInsB.setString(8, "");
					psInsB.setString(7, "");
				}
				
				// For a CISOCA other than "IT", an account with no VAT but a CDFICA puts the
				// CDFICA into the VAT column. The same country-code rule applies, and the try
				// catches an XDATTB too short for substring(28, 30).
				if(!rsCgmovB.getString("CISOCA").trim().equals("IT"))
				{
					if(rsCgmovB.getString("PIVACA").trim().equals("") && !rsCgmovB.getString("CDFICA").trim().equals(""))
					{	
						psInsB.setString(8, rsCgmovB.getString("CDFICA").trim());
						
						if(!rsCgmovB.getString("CISOCA").trim().equals(""))
							psInsB.setString(7, rsCgmovB.getString("CISOCA").trim());
						else
						{
							try
							{
								if(!rsCgmovB.getString("XDATTB").isEmpty())
								{
									if(!rsCgmovB.getString("XDATTB").substring(28,30).trim().isEmpty())
										psInsB.setString(7, rsCgmovB.getString("XDATTB").substring(28,30));
									else
									{
										psInsB.setString(7, "");
										psInsB.setString(8, "");
									}
								}
								else
								{
									psInsB.setString(7, "");
									psInsB.setString(8, "");
								}
							}
							catch(Exception ex)
							{
								psInsB.setString(7, "");
								psInsB.setString(8, "");
							}
						}
					}
				}
				
				// CDF1BB is filled only for "IT" accounts and cut to 16 characters.
				if(rsCgmovB.getString("CISOCA").trim().equals("IT"))
				{
					//	Nel caso di codice fiscale inspiegabilmente superiore ai 16 caratteri
					if(rsCgmovB.getString("CDFICA").trim().length() > 16)
						psInsB.setString(9, rsCgmovB.getString("CDFICA").trim().substring(0, 16));
					else
						psInsB.setString(9, rsCgmovB.getString("CDFICA").trim());
				}
				else 
				{
					//	Mettere una X?
					psInsB.setString(9, "");	
				}
				// PEFSCA 'X' or '2' fills the name and surname columns and leaves the denomination
				// empty; any other value uses DSCOCP as the denomination.
				if(rsCgmovB.getString("PEFSCA").equals("X") || rsCgmovB.getString("PEFSCA").equals("2"))
				{
					//	Se è una persona fisica
					psInsB.setString(10, "");
					if(rsCgmovB.getString("NOMSCB") != null)
						psInsB.setString(11, rsCgmovB.getString("NOMSCB").trim());
					else
						psInsB.setString(11, "");
					if(rsCgmovB.getString("COGSCB") != null)
						psInsB.setString(12, rsCgmovB.getString("COGSCB").trim());
					else 
						psInsB.setString(12, "");
				}
				else
				{
					//	Se è una persona giuridica
					psInsB.setString(10, rsCgmovB.getString("DSCOCP").trim());
					psInsB.setString(11, "");
					psInsB.setString(12, "");
				}
				psInsB.setString(13, rsCgmovB.getString("INDICA").trim());
				psInsB.setString(14, "");
				//	Consideriamo solo CAP nella forma 99999
				try
				{
					// A CAPOCA counts only with exactly five characters that BigDecimal can parse:
					// "00144" is kept, while "1234" and "12A45" become "".
					if(rsCgmovB.getString("CAPOCA").trim().length() == 5)
					{
						try
						{
							new BigDecimal(rsCgmovB.getString("CAPOCA").trim());
							psInsB.setString(15, rsCgmovB.getString("CAPOCA").trim());	
						}
						catch(Exception ex)
						{
							//	Non è un CAP semplice ma è del tipo 8-0 ad esempio!
							psInsB.setString(15, "");
						}
					}
					else
					{
						//	Se il CAP è fuori standard non lo considero
						psInsB.setString(15, "");
					}
				}
				catch(Exception ex)
				{
					//	Se il CAP è fuori standard non lo considero
					psInsB.setString(15, "");
				}
				
				// With NAZICA set, the nation is positions 29-30 of XDATTB, and the province is
				// the first two characters of PROVCA when that nation is "IT". With an empty
				// XDATTB both are "". With NAZICA blank, "IT" and the province are used only when
				// CISOCA is "IT".
				psInsB.setString(16, rsCgmovB.getString("LOCACA").trim());
				//	Se l'utente riporta una nazionalità specificata
				//	non possiamo ignorarla.(-)
				if(!rsCgmovB.getString("NAZICA").trim().equals(""))
				{
					if(!rsCgmovB.getString("XDATTB").equals(""))
					{
						psInsB.setString(18, rsCgmovB.getString("XDATTB").substring(28, 30));
						if(!rsCgmovB.getString("XDATTB").equals(""))
						{
							if(rsCgmovB.getString("XDATTB").substring(28, 30).equals("IT"))
								psInsB.setString(17, rsCgmovB.getString("PROVCA").substring(0, 2).trim());
							else
								psInsB.setString(17, "");
						}
						else
							psInsB.setString(17, "");
					}
					else
					{
						psInsB.setString(18, "");
						if(!rsCgmovB.getString("XDATTB").equals(""))
						{
							if(rsCgmovB.getString("XDATTB").substring(28, 30).equals("IT"))
								psInsB.setString(17, rsCgmovB.getString("PROVCA").substring(0, 2).trim());
							else
								psInsB.setString(17, "");
						}
						else
							psInsB.setString(17, "");
					}
						
				}
				else
				{
					//	In mancanza di specifica nazione si mette "IT" se il codice ISO è IT
					if(rsCgmovB.getString("CISOCA").trim().equals("IT"))
					{
						psInsB.setString(18, "IT");
						psInsB.setString(17, rsCgmovB.getString("PROVCA").substring(0, 2).trim());
					}
					else
					{
						psInsB.setString(17, "");
						psInsB.setString(18, "");
					}
				}
				
				psInsB.setString(19, rsCgmovB.getString("INDISTAO").trim());
				psInsB.setString(20, rsCgmovB.getString("CIVISTAO").trim());
				
				//	Consideriamo solo CAP nella forma 99999
				if(rsCgmovB.getString("CAPSTAO").trim().length() == 5)
				{
					// The same five-character numeric rule applies to CAPSTAO.
					try
					{
						new BigDecimal(rsCgmovB.getString("CAPSTAO").trim());
						psInsB.setString(21, rsCgmovB.getString("CAPSTAO").trim());	
					}
					catch(Exception ex)
					{
						//	Non è un CAP semplice ma è del tipo 8-0 ad esempio!
						psInsB.setString(21, "");
					}
				}
				else
				{
					//	Se il CAP è fuori standard non lo considero
					psInsB.setString(21, "");
				}
				
				psInsB.setString(22, rsCgmovB.getString("COMUSTAO").trim());
				psInsB.setString(23, rsCgmovB.getString("PROVSTAO").trim());
				psInsB.setString(24, rsCgmovB.getString("NAZISTAO").trim());
				// An IDCODRAF longer than 11 characters is written on side 1 as eleven 'A'
				// characters.
				psInsB.setString(25, rsCgmovB.getString("IDFISRAF").trim());
				
				//	Gestione per codice identificativo superiore agli 11 caratteri
				if(rsCgmovB.getString("IDCODRAF").trim().length() > 11)
					psInsB.setString(26, "AAAAAAAAAAA");
				else
					psInsB.setString(26, rsCgmovB.getString("IDCODRAF").trim());
				
				psInsB.setString(27, rsCgmovB.getString("DENOMRAF").trim());
				psInsB.setString(28, rsCgmovB.getString("NOMERAF").trim());
				psInsB.setString(29, rsCgmovB.getString("COGNRAF").trim());
			}
			
			// The supplier branch and its else mirror the customer code with every index shifted
			// by 23: CIS 7 becomes 30, PIV 8 becomes 31, CAP 15 becomes 38 and the province 17
			// becomes 40.
			if(rsCgmovB.getString("CLFOCP").equals("F"))
			{
				//	Per il fornitore i dati del cessionario sono quelli dell'azienda
				if(datiAzienda[0] != null)
					psInsB.setString(30, datiAzienda[0].toString());
				else
					psInsB.setString(30, "");
				
				if(datiAzienda[1] != null)
					psInsB.setString(31, datiAzienda[1].toString());
				else
					psInsB.setString(31, "");
				
				if(datiAzienda[2] != null)
					psInsB.setString(32, datiAzienda[2].toString());
				else
					psInsB.setString(32, "");
				
				if(datiAzienda[3] != null)
					psInsB.setString(33, datiAzienda[3].toString());
				else
					psInsB.setString(33, "");
		
				if(datiAzienda[4] != null)
					psInsB.setString(34, datiAzienda[4].toString());
				else
					psInsB.setString(34, "");
				
				if(datiAzienda[5] != null)
					psInsB.setString(35, datiAzienda[5].toString());
				else
					psInsB.setString(35, "");
				
				if(datiAzienda[6] != null)
					psInsB.setString(36, datiAzienda[6].toString());
				else
					psInsB.setString(36, "");
				
				if(datiAzienda[7] != null)
					psInsB.setString(37, datiAzienda[7].toString());
				else
					psInsB.setString(37, "");
	
				if(datiAzienda[8] != null)
					psInsB.setString(38, (String)datiAzienda[8]);
				else
					psInsB.setString(38, "");
					
				if(datiAzienda[9] != null)
					psInsB.setString(39, datiAzienda[9].toString());
				else
					psInsB.setString(39, "");
				
				if(datiAzienda[11] != null)
				{	
					psInsB.setString(41, datiAzienda[11].toString());
					
					if(datiAzienda[11].toString().equals("IT"))
					{
						if(datiAzienda[10] != null)
							psInsB.setString(40, datiAzienda[10].toString());
						else
							psInsB.setString(40, "");
					}
					else
					{
						//	Provincia solo per nazione IT
						psInsB.setString(40, "");
					}
				}
				else
				{
					//	Se la nazione non è specificata, uso il primo dato azienda
					if(datiAzienda[0] != null)
						psInsB.setString(41, datiAzienda[0].toString());
					else
						psInsB.setString(41, "");

					psInsB.setString(40, "");
				}
				//	Campi vuoti
				psInsB.setString(42, "");
				psInsB.setString(43, "");
				psInsB.setString(44, "");
				psInsB.setString(45, "");
				psInsB.setString(46, "");
				psInsB.setString(47, "");
				psInsB.setString(48, "");
				psInsB.setString(49, "");
				psInsB.setString(50, "");
				psInsB.setString(51, "");
				psInsB.setString(52, "");
			}
			else
			{
				//	Gestisco il contenuto di piva facendo in modo di riconoscere se
				//	valorizzato o meno con spaces. In tal caso il valore sarà ""
				if(!rsCgmovB.getString("PIVACA").trim().equals(""))
				{	
					psInsB.setString(31, rsCgmovB.getString("PIVACA").trim());
					
					if(!rsCgmovB.getString("CISOCA").trim().equals(""))
						psInsB.setString(30, rsCgmovB.getString("CISOCA").trim());
					else
					{
						if(!rsCgmovB.getString("XDATTB").isEmpty())
						{
							if(!rsCgmovB.getString("XDATTB").substring(28,30).trim().isEmpty())
								psInsB.setString(30, rsCgmovB.getString("XDATTB").substring(28,30));
							else
							{
								psInsB.setString(30, "");
								psInsB.setString(31, "");
							}
						}
						else
						{
							psInsB.setString(30, "");
							psInsB.setString(31, "");
						}
					}
				}
				else
				{
					psInsB.setString(31, "");
					psInsB.setString(30, "");
				}
				
				if(!rsCgmovB.getString("CISOCA").trim().equals("IT"))
				{
					if(rsCgmovB.getString("PIVACA").trim().equals("") && !rsCgmovB.getString("CDFICA").trim().equals(""))
					{	
						psInsB.setString(31, rsCgmovB.getString("CDFICA").trim());
						
						if(!rsCgmovB.getString("CISOCA").trim().equals(""))
							psInsB.setString(30, rsCgmovB.getString("CISOCA").trim());
						else
						{
							try
							{
								if(!rsCgmovB.getString("XDATTB").isEmpty())
								{
									if(!rsCgmovB.getString("XDATTB").substring(28,30).trim().isEmpty())
										psInsB.setString(30, rsCgmovB.getString("XDATTB").substring(28,30));
									else
									{
										psInsB.setString(30, "");
										psInsB.setString(31, "");
									}
								}
								else
								{
									psInsB.setString(30, "");
									psInsB.setString(31, "");
								}
							}
							catch(Exception ex)
							{
								psInsB.setString(30, "");
								psInsB.setString(31, "");
							}
						}
					}
				}
				
				if(rsCgmovB.getString("CISOCA").trim().equals("IT"))
				{
					//	Nel caso di codice fiscale inspiegabilmente superiore ai 16 caratteri
					if(rsCgmovB.getString("CDFICA").trim().length() > 16)
						psInsB.setString(32, rsCgmovB.getString("CDFICA").trim().substring(0, 16));
					else
						psInsB.setString(32, rsCgmovB.getString("CDFICA").trim());
				}
				else 
				{
					//	Mettere una X?
					psInsB.setString(32, "");	
				}
				if(rsCgmovB.getString("PEFSCA").equals("X") || rsCgmovB.getString("PEFSCA").equals("2"))
				{
					//	Se è una persona fisica
					psInsB.setString(33, "");
					if(rsCgmovB.getString("NOMSCB") != null)
						psInsB.setString(34, rsCgmovB.getString("NOMSCB").trim());
					else
						psInsB.setString(34, "");
					if(rsCgmovB.getString("COGSCB") != null)
						psInsB.setString(35, rsCgmovB.getString("COGSCB").trim());
					else 
						psInsB.setString(35, "");
				}
				else
				{
					//	Se è una persona giuridica
					psInsB.setString(33, rsCgmovB.getString("DSCOCP").trim());
					psInsB.setString(34, "");
					psInsB.setString(35, "");
				}
				psInsB.setString(36, rsCgmovB.getString("INDICA").trim());
				psInsB.setString(37, "");
				//	Consideriamo solo CAP nella forma 99999
				try
				{
					if(rsCgmovB.getString("CAPOCA").trim().length() == 5)
					{
						try
						{
							new BigDecimal(rsCgmovB.getString("CAPOCA").trim());
							psInsB.setString(38, rsCgmovB.getString("CAPOCA").trim());	
						}
						catch(Exception ex)
						{
							//	Non è un CAP semplice ma è del tipo 8-0 ad esempio!
							psInsB.setString(38, "");
						}
					}
					else
					{
						//	Se il CAP è fuori standard non lo considero
						psInsB.setString(38, "");
					}
				}
				catch(Exception ex)
				{
					//	Se il CAP è fuori standard non lo considero
					psInsB.setString(38, "");
				}
				
				psInsB.setString(39, rsCgmovB.getString("LOCACA").trim());
				//	Se l'utente riporta una nazionalità specificata
				//	non possiamo ignorarla.(-)
				if(!rsCgmovB.getString("NAZICA").trim().equals(""))
				{
					if(!rsCgmovB.getString("XDATTB").equals(""))
					{
						psInsB.setString(41, rsCgmovB.getString("XDATTB").substring(28, 30));
						if(!rsCgmovB.getString("XDATTB").equals(""))
						{
							if(rsCgmovB.getString("XDATTB").substring(28, 30).equals("IT"))
								psInsB.setString(40, rsCgmovB.getString("PROVCA").substring(0, 2).trim());
							else
							{
								//	Mettere una X?
								psInsB.setString(40, "");
							}
						}
						else
						{
							//	Mettere una X?
							psInsB.setString(40, "");
						}
					}
					else
					{
						psInsB.setString(41, "");
						if(!rsCgmovB.getString("XDATTB").equals(""))
						{
							if(rsCgmovB.getString("XDATTB").substring(28, 30).equals("IT"))
								psInsB.setString(40, rsCgmovB.getString("PROVCA").substring(0, 2).trim());
							else
							{
								//	Mettere una X?
								psInsB.setString(40, "");
							}
						}
						else
						{
							//	Mettere una X?
							psInsB.setString(40, "");
						}
					}
						
				}
				else
				{
					//	In mancanza di specifica nazione si mette "IT" se il codice ISO è IT
					if(rsCgmovB.getString("CISOCA").trim().equals("IT"))
					{
						psInsB.setString(41, "IT");
						psInsB.setString(40, rsCgmovB.getString("PROVCA").substring(0, 2).trim());
					}
					else
					{
						//	Mettere una X?
						psInsB.setString(40, "");
						psInsB.setString(41, "");
					}
				}
				
				psInsB.setString(42, rsCgmovB.getString("INDISTAO").trim());
				psInsB.setString(43, rsCgmovB.getString("CIVISTAO").trim());
				
				//	Consideriamo solo CAP nella forma 99999
				if(rsCgmovB.getString("CAPSTAO").trim().length() == 5)
				{
					try
					{
						new BigDecimal(rsCgmovB.getString("CAPSTAO").trim());
						psInsB.setString(44, rsCgmovB.getString("CAPSTAO").trim());	
					}
					catch(Exception ex)
					{
						//	Non è un CAP semplice ma è del tipo 8-0 ad esempio!
						psInsB.setString(44, "");
					}
				}
				else
				{
					//	Se il CAP è fuori standard non lo considero
					psInsB.setString(44, "");
				}

				psInsB.setString(45, rsCgmovB.getString("COMUSTAO").trim());
				psInsB.setString(46, rsCgmovB.getString("PROVSTAO").trim());
				psInsB.setString(47, rsCgmovB.getString("NAZISTAO").trim());
				psInsB.setString(48, rsCgmovB.getString("IDFISRAF").trim());
				psInsB.setString(49, rsCgmovB.getString("IDCODRAF").trim());
				psInsB.setString(50, rsCgmovB.getString("DENOMRAF").trim());
				psInsB.setString(51, rsCgmovB.getString("NOMERAF").trim());
				psInsB.setString(52, rsCgmovB.getString("COGNRAF").trim());
			}
						
			// DOGABB gets 'S' for FLALCA "2", the same flag that makes writeCgdtc00f write DOGACC
			// 'S'.
			if(rsCgmovB.getString("FLALCA").trim().equals("2"))
				psInsB.setString(53, "S");
			else
				psInsB.setString(53, "");

			psInsB.setString(54, "");
			
			psInsB.setString(55, "");
			
			try
			{
				// Insert errors are swallowed without logging.
				psInsB.executeUpdate();
			}
			catch(Exception ex)
			{
				//	Errori di scrittura ignorati
			}
		}
		catch(SQLException ex)
		{
			log.error("Errore in assegnazione valori a statement per scrittura conti in CGDTB00F: " + ex.toString());
		}
	}
	
	// riempie dati testata documenti
	private static void writeCgdtc00f(String year, String month, int i, String sendType) {
		// Reset before binding, so any failure before the insert completes leaves it false and
		// readInvoicesData drops this document's details.
		hasCgdtcWrite = false;
		try {
			
			psInsUpdC.setBigDecimal(1,new BigDecimal(year));
			psInsUpdC.setBigDecimal(2,new BigDecimal(month));
			
			psInsUpdC.setString(3,sendType);
			psInsUpdC.setBigDecimal(4,newProgressive);		
			
			// TGIOCL 'A' gives EMRCCC 'DTR' and a negated TOTACC below; any other value gives
			// 'DTE'.
			if (rsCgmovC.getString("TGIOCL").equals("A")) {
				psInsUpdC.setString(5,"DTR");			
			}
			else {
				psInsUpdC.setString(5,"DTE");
			}
			
			psInsUpdC.setString(6,rsCgmovC.getString("TPDOCL"));
			// Parameters are bound out of order; DTDCCC (7) and CONTCC (26) may be set again by
			// the self-invoice branches further down.
			psInsUpdC.setBigDecimal(8,rsCgmovC.getBigDecimal("NRDOCL"));	

			// NDOCCC above V900000 is NDOCCL, extended for 'DTE' documents when the setting is on:
			// "125" and "V" give "125/V". Below V900000, 'A' documents read the NRDOC: note and
			// fall back to NRDOCL or "0" according to reperimentoNumeroDocumentoBreve.
			if (galileoVersion.toString().compareTo("V900000") > 0) {
				if (rsCgmovC.getString("TGIOCL").equals("A")) {
					psInsUpdC.setString(9,rsCgmovC.getString("NDOCCL"));
				}
				else {
					if (SettingsUtils.getInstance().isRetrievingExtendedDocumentNumber()) {
						psInsUpdC.setString(9,rsCgmovC.getString("NDOCCL").trim() + "/" + rsCgmovC.getString("TPGICL"));
					}
					else {
						psInsUpdC.setString(9,rsCgmovC.getString("NDOCCL"));
					}
				}				
			}
			else {
				// cogli il numero della fattura a partire dal promemoria
				if (rsCgmovC.getString("TGIOCL").equals("A")) {

					psCgmov1NRDOC.setString(1,rsCgmovC.getString("AAPRCL"));
					psCgmov1NRDOC.setString(2,rsCgmovC.getString("TPGICL"));
					psCgmov1NRDOC.setBigDecimal(3,rsCgmovC.getBigDecimal("NONPCL"));

					rsCgmov1NRDOC = psCgmov1NRDOC.executeQuery();

					// A note row whose value is null, or an error while reading it, uses the same
					// fallback as no note at all.
					if (rsCgmov1NRDOC.next()) {
						try {
							if (rsCgmov1NRDOC.getString("DSAGCC") != null) {
								psInsUpdC.setString(9,rsCgmov1NRDOC.getString("DSAGCC"));
							}
							else if(reperimentoNumeroDocumentoBreve) {
								psInsUpdC.setString(9, rsCgmovC.getBigDecimal("NRDOCL").toString());
							}
							else {
								psInsUpdC.setString(9, "0");
							}
						}
						catch(Exception e) {
							
							if(reperimentoNumeroDocumentoBreve) {
								psInsUpdC.setString(9, rsCgmovC.getBigDecimal("NRDOCL").toString());
							}
							else {
								psInsUpdC.setString(9, "0");
							}
						}
					}
					else {
						if(reperimentoNumeroDocumentoBreve) {
							psInsUpdC.setString(9, rsCgmovC.getBigDecimal("NRDOCL").toString());
						}
						else {
							psInsUpdC.setString(9, "0");
						}
					}					
				}
				else {
					if (SettingsUtils.getInstance().isRetrievingExtendedDocumentNumber()) {
						psInsUpdC.setString(9,rsCgmovC.getBigDecimal("NRDOCL").toString() + "/" + rsCgmovC.getString("TPGICL"));
					}
					else {
						psInsUpdC.setString(9,rsCgmovC.getBigDecimal("NRDOCL").toString());
					}					
				}				
			}

			
			psInsUpdC.setBigDecimal(7,rsCgmovC.getBigDecimal("DTDOCL"));
			psInsUpdC.setBigDecimal(10,rsCgmovC.getBigDecimal("DTRGCL"));
			
			psInsUpdC.setString(11,rsCgmovC.getString("TPGICL"));
			psInsUpdC.setString(12,rsCgmovC.getString("AAPRCL"));
			psInsUpdC.setBigDecimal(13,rsCgmovC.getBigDecimal("NONPCL"));
			
			// la colonna 14 (nprotocollo) viene letta solo per versioni di Galileo successive a V900000
			if (galileoVersion.toString().compareTo("V900000") > 0) {
				psInsUpdC.setBigDecimal(14,rsCgmovC.getBigDecimal("NPROCL"));
			}
			else {
				psInsUpdC.setBigDecimal(14, new BigDecimal(0));
			}
			
			
			// V50 has no DTIVCL, so DTCICC takes the registration date.
			if(!galileoVersion.toString().equals("V50")) {
				psInsUpdC.setBigDecimal(15,rsCgmovC.getBigDecimal("DTIVCL"));
			}
			else {
				psInsUpdC.setBigDecimal(15,rsCgmovC.getBigDecimal("DTRGCL"));			
			}
						
			// intValue drops the fraction, so a total of 0.40 also counts as zero for the detail
			// counter.
			if(rsCgmovC.getBigDecimal("IMPOCL").intValue()==0) {
				isTotalZero = true;
			}
			else {
				isTotalZero = false;				
			}
			
			// per TGIOCL = "A" l'importo viene scritto con segno negativo
			if(rsCgmovC.getString("TGIOCL").equals("A")) {
					psInsUpdC.setBigDecimal(16,rsCgmovC.getBigDecimal("IMPOCL").multiply(new BigDecimal(-1)));
			}
			else {
				psInsUpdC.setBigDecimal(16,rsCgmovC.getBigDecimal("IMPOCL"));
			}
			
			psInsUpdC.setString(17,"");
			psInsUpdC.setString(18,"");
			psInsUpdC.setString(19,"");
	
			psInsUpdC.setBigDecimal(20,new BigDecimal(0));
			psInsUpdC.setString(21,"");
			psInsUpdC.setBigDecimal(22,new BigDecimal(0));

			psInsUpdC.setString(23,"");
			psInsUpdC.setBigDecimal(24,new BigDecimal(0));
			
			if(rsCgmovC.getString("FLALCL").equals("2")) {
				psInsUpdC.setString(25,"S");
			}
			else {
				psInsUpdC.setString(25,"");				
			}

			// For FLALCL "2" the code resolves CONTCC and FRFOCC. When exactly one linked account
			// is found it becomes CONTCC and CONTCL goes to FRFOCC; when none or several are
			// found, both get CONTCL. Above V900000 the links come from CGLEG00F, below it from
			// the DSUPCM lookup, and with no positions known both get CONTCL.
			if(rsCgmovC.getString("FLALCL").equals("2")) {
				if (galileoVersion.toString().compareTo("V900000") > 0) {
					psCgleg.setString(1,rsCgmovC.getString("AAPRCL"));
					psCgleg.setString(2,rsCgmovC.getString("TPGICL"));
					psCgleg.setBigDecimal(3,rsCgmovC.getBigDecimal("NONPCL"));
							
					rsCgleg = psCgleg.executeQuery();
					rsCgleg.next();
					// utenze multiple stabilite nella registrazione di acquisto
					if (rsCgleg.getBigDecimal("NUM") != null) {
						if (rsCgleg.getBigDecimal("NUM").intValue() != 1) {
							psInsUpdC.setString(26,rsCgmovC.getString("CONTCL"));
							psInsUpdC.setString(27,rsCgmovC.getString("CONTCL"));
						}
						else {
							// utenza singola di riferimento
							psCglegConto.setString(1,rsCgmovC.getString("AAPRCL"));
							psCglegConto.setString(2,rsCgmovC.getString("TPGICL"));
							psCglegConto.setBigDecimal(3,rsCgmovC.getBigDecimal("NONPCL"));
							
							rsCglegConto = psCglegConto.executeQuery();
							rsCglegConto.next();
							
							if (rsCglegConto.getString("CONTCM") != null) {
								psInsUpdC.setString(26,rsCglegConto.getString("CONTCM"));
								psInsUpdC.setString(27,rsCgmovC.getString("CONTCL"));
							}
						}		
					}			
					else {
						psInsUpdC.setString(26,rsCgmovC.getString("CONTCL"));
						psInsUpdC.setString(27,rsCgmovC.getString("CONTCL"));			
					}	
				} 
				else if (!tpgiPosition.equals("")) {
					// ricerca della bolla corrispondente alla fattura
					psBolla.setString(1,rsCgmovC.getString("TPGICL"));
					psBolla.setString(2,rsCgmovC.getString("AAPRCL"));
					
					// The NONPCL is zero-padded to the seven characters read from DSUPCM: 1234
					// becomes "0001234".
					String nonpStr = "";
				    // conversione dato numerico a stringa, con aggiunta degli zeri iniziali fino a 7 cifre
				    for (int j = 0; j < 7 - rsCgmovC.getBigDecimal("NONPCL").toString().trim().length(); j++) {
				    	nonpStr += "0";
				    }
					nonpStr += rsCgmovC.getBigDecimal("NONPCL").toString().trim();
				    psBolla.setString(3,nonpStr);
				    
				    String dateBolla = rsCgmovC.getBigDecimal("DTRGCL").toString();
				    // The search window runs from 1 January of the year before the registration to
				    // 31 December of its year: DTRGCL 20240315 gives 20230101 to 20241231.
				    String date = new BigDecimal(dateBolla.substring(0,4)).subtract(BigDecimal.ONE).toString();
				    psBolla.setBigDecimal(4,new BigDecimal(date + "0101"));
				    date = dateBolla.substring(0,4);
				    psBolla.setBigDecimal(5,new BigDecimal(date + "1231"));
				    
					try {
						// The count is read through rsBollaConto; any error in this lookup falls
						// back to CONTCL for both columns.
						rsBollaConto = psBolla.executeQuery();
						rsBollaConto.next();
						
						// utenze multiple stabilite nella registrazione di acquisto
						if (rsBollaConto.getBigDecimal("NUM") != null) {
							if (rsBollaConto.getBigDecimal("NUM").intValue() != 1) {
								psInsUpdC.setString(26,rsCgmovC.getString("CONTCL"));
								psInsUpdC.setString(27,rsCgmovC.getString("CONTCL"));
							}
							else {
								// utenza singola di riferimento
								psBollaConto.setString(1,rsCgmovC.getString("TPGICL"));
								psBollaConto.setString(2,rsCgmovC.getString("AAPRCL"));
								psBollaConto.setString(3,nonpStr);
																	
								date = new BigDecimal(dateBolla.substring(0,4)).subtract(BigDecimal.ONE).toString();
							    psBollaConto.setBigDecimal(4,new BigDecimal(date + "0101"));
							    date = dateBolla.substring(0,4);
							    psBollaConto.setBigDecimal(5,new BigDecimal(date + "1231"));
								
								rsBollaConto = psBollaConto.executeQuery();
								rsBollaConto.next();
								
								if (rsBollaConto.getString("CONTCM") != null) {
									psInsUpdC.setString(26,rsBollaConto.getString("CONTCM"));
									psInsUpdC.setString(27,rsCgmovC.getString("CONTCL"));
								}
							}							
						}			
						else {
							psInsUpdC.setString(26,rsCgmovC.getString("CONTCL"));
							psInsUpdC.setString(27,rsCgmovC.getString("CONTCL"));			
						}
					}
					catch (Exception e) {
						psInsUpdC.setString(26,rsCgmovC.getString("CONTCL"));
						psInsUpdC.setString(27,rsCgmovC.getString("CONTCL"));			
					}
				}
				else {
					psInsUpdC.setString(26,rsCgmovC.getString("CONTCL"));
					psInsUpdC.setString(27,rsCgmovC.getString("CONTCL"));			
				}				
			}			
			else {
				// Documents not flagged "2" carry no FRFOCC.
				psInsUpdC.setString(26,rsCgmovC.getString("CONTCL"));	
				psInsUpdC.setString(27,"");					
			}					

			// For other documents the registration's date and account are used, unless CONTCL is
			// the self-invoice account. In that case the date, number and account come from the
			// CGLEG00F links when the account came from the data area, and from the DTDOC: and
			// CDFOR: notes otherwise.
			if (!rsCgmovC.getString("FLALCL").equals("2")) {
				// se il conto non è quello del fornitore autofattura valgono data e conto della registrazione
				if (!autoInvoiceSupplier.equals(rsCgmovC.getString("CONTCL"))) {
					psInsUpdC.setBigDecimal(7,rsCgmovC.getBigDecimal("DTDOCL"));
					psInsUpdC.setString(26,rsCgmovC.getString("CONTCL"));					
				}
				// riempie l'autofattura con informazioni di legame
				else {
					if (dtaaraExtraCee) {
						psCglegData.setString(1,rsCgmovC.getString("AAPRCL"));
						psCglegData.setString(2,rsCgmovC.getString("TPGICL"));
						psCglegData.setBigDecimal(3,rsCgmovC.getBigDecimal("NONPCL"));
						
						rsCglegData = psCglegData.executeQuery();
						
						if (rsCglegData.next()) {
							// se esiste una registrazione di legame e tale registrazione ha data documento o numero
							// valorizzati i vecchi valori verranno sostituiti con questi ultimi
							if (rsCglegData.getBigDecimal("DTDOCM") != null) {
								psInsUpdC.setBigDecimal(7,rsCglegData.getBigDecimal("DTDOCM"));
							}
							else {
								psInsUpdC.setBigDecimal(7,rsCgmovC.getBigDecimal("DTDOCL"));
							}
							
							// NDOCCC comes from the link: NDOCCM on every version except V80J412,
							// which uses NRDOCM when reperimentoNumeroDocumentoBreve is true and
							// "0" otherwise.
							if (!galileoVersion.name().equals("V80J412")) {
								if (rsCglegData.getString("NDOCCM") != null) {
									psInsUpdC.setString(9,rsCglegData.getString("NDOCCM"));
								}
								else {
									psInsUpdC.setString(9, "0");
								}
								
							}
							else {
								if(reperimentoNumeroDocumentoBreve) {
									psInsUpdC.setString(9, rsCglegData.getBigDecimal("NRDOCM").toString());
								}
								else {
									psInsUpdC.setString(9, "0");
								}
							}
						}
						else {
							// Only V80J412 falls back to the DTDOC: note when there is no link;
							// other versions keep the date bound earlier.
							if(galileoVersion.name().equals("V80J412")) {
								retrCommDTDOC();
							}
							
						}
						// conto fornitore estero viene considerato il contropartita
						// della reg contabile di acq relativa alla fatt
						psCglegConto.setString(1,rsCgmovC.getString("AAPRCL"));
						psCglegConto.setString(2,rsCgmovC.getString("TPGICL"));
						psCglegConto.setBigDecimal(3,rsCgmovC.getBigDecimal("NONPCL"));
						
						rsCglegConto = psCglegConto.executeQuery();
						
						// With no link row, V80J412 falls back to the CDFOR: note; other versions
						// keep the account bound earlier.
						if (rsCglegConto.next()) {
							if (rsCglegConto.getString("CONTCM") != null) {
								psInsUpdC.setString(26,rsCglegConto.getString("CONTCM"));
							}
							else {
								psInsUpdC.setString(26,rsCgmovC.getString("CONTCL"));											
							}
						}
						else {
							if(galileoVersion.name().equals("V80J412")) {
								retrCommCDFOR();
							}
						}
					} 
					else {
						
						retrCommDTDOC();
						retrCommCDFOR();
									
					}				
				}			
			}

			psInsUpdC.setString(28,"");
			psInsUpdC.setString(29,"");
			psInsUpdC.setString(30,"");
			psInsUpdC.setString(31,"");
			
			// DT01CC gets the run date as yyyyMMdd, DTMNCC 0 and UTENCC the login of the current
			// connection.
			dateFormatter.setValue(date);
			psInsUpdC.setBigDecimal(32,new BigDecimal(dateFormatter.getEditString()));
			
			psInsUpdC.setBigDecimal(33, new BigDecimal(0));
			psInsUpdC.setString(34,ConnectionFactory.getInstance().getCurrentISeriesConnection().getUserLogin());
			psInsUpdC.setString(35,rsCgmovC.getString("CAUSCL"));
			// IDTRCC and CDCACC take slots 12 and 13 read from FTPSET55F; ESIGCC takes the derived
			// FLVZCL.
			psInsUpdC.setString(36,datiAzienda[12].toString());
			psInsUpdC.setBigDecimal(37,new BigDecimal(datiAzienda[13].toString()));
			psInsUpdC.setString(38,rsCgmovC.getString("FLVZCL"));

			
			// An insert failure leaves hasCgdtcWrite false without logging, so the detail lines of
			// this document are skipped.
			try {
				psInsUpdC.executeUpdate();					
				hasCgdtcWrite = true;				
			}
			catch (Exception e) { 
				hasCgdtcWrite = false;
			}
			
		}
		catch (SQLException e) {
			log.error("Errore in assegnazione valori a statement per scrittura conti in CGDTC00F: " + e);
		}			
	}
	
	// data documento dal promemoria (dd/MM/yyyy convertita in yyyyMMdd), altrimenti quella della registrazione
	private static void retrCommDTDOC() {
		
		try {
			
			// Keyed on the current rsCgmovC row; the result goes into DTDCCC of the pending
			// psInsUpdC insert.
			psCgmov1DTDOC.setString(1,rsCgmovC.getString("AAPRCL"));
			psCgmov1DTDOC.setString(2,rsCgmovC.getString("TPGICL"));
			psCgmov1DTDOC.setBigDecimal(3,rsCgmovC.getBigDecimal("NONPCL"));

			rsCgmov1DTDOC = psCgmov1DTDOC.executeQuery();

			rsCgmov1DTDOC.next();
			
			try {
				if (rsCgmov1DTDOC.getString("DSAGCC") != null) {
							
					String originalDate = rsCgmov1DTDOC.getString("DSAGCC");
						
					// Takes characters 7-10, 4-5 and 1-2 of the note: "15/03/2024" becomes
					// 20240315. A short or non-numeric note throws, and the catch uses DTDOCL.
					psInsUpdC.setBigDecimal(7,new BigDecimal(originalDate.substring(6,10) + originalDate.substring(3,5) + originalDate.substring(0,2)));
					
				}
				else {
					psInsUpdC.setBigDecimal(7,rsCgmovC.getBigDecimal("DTDOCL"));
				}
			}
			catch(Exception e) {						
				psInsUpdC.setBigDecimal(7,rsCgmovC.getBigDecimal("DTDOCL"));
			}				
		}
		catch (SQLException e) {
			log.error("Errore in assegnazione valori a statement per scrittura conti in CGDTC00F: " + e);
		}	
	}
	
	// conto fornitore dal promemoria se lungo 10 caratteri, altrimenti quello della registrazione
	private static void retrCommCDFOR() {
		
		try {
			
			psCgmov1CDFOR.setString(1,rsCgmovC.getString("AAPRCL"));
			psCgmov1CDFOR.setString(2,rsCgmovC.getString("TPGICL"));
			psCgmov1CDFOR.setBigDecimal(3,rsCgmovC.getBigDecimal("NONPCL"));

			rsCgmov1CDFOR = psCgmov1CDFOR.executeQuery();

			rsCgmov1CDFOR.next();
			
			try {
				// Only a note of exactly ten characters is taken as the account: "0100012345" is
				// used, "12345" is not, and CONTCL is kept.
				if (rsCgmov1CDFOR.getString("DSAGCC") != null && rsCgmov1CDFOR.getString("DSAGCC").length() == 10) {
						
					psInsUpdC.setString(26,rsCgmov1CDFOR.getString("DSAGCC"));
					
				}
				else {
					psInsUpdC.setString(26,rsCgmovC.getString("CONTCL"));
				}
			}
			catch(Exception e) {						
				psInsUpdC.setString(26,rsCgmovC.getString("CONTCL"));
			}					
		}
		catch (SQLException e) {
			log.error("Errore in assegnazione valori a statement per scrittura conti in CGDTC00F: " + e);
		}	
	}


	/**
	 * Writes the account rows; if the insert fails, the existing row is updated instead
	 * 
	 * @param year
	 * @param month
	 * @param i
	 * @param sendType
	 * @param rowNumber
	 * @return the row number, incremented when the document total is zero
	 */
	private static BigDecimal writeCgdtd00f(String year, String month, int i, String sendType, BigDecimal rowNumber){
		// The outer catch takes every Throwable without logging, so any failure returns rowNumber
		// as it stood and the reading loop continues.
		try {
			try {
				// Details take the opposite sign rule from the header: amounts are negated unless
				// TGIOCL is 'A'. An IMPOCL of 100 on a 'DTE' document is stored as -100.
				psInsD.setBigDecimal(1, new BigDecimal(year));
				psInsD.setBigDecimal(2, new BigDecimal(month));
				psInsD.setString(3, sendType);
				psInsD.setBigDecimal(4, newProgressive);
				psInsD.setString(5, rsCgmovC.getString("TPGICL"));
				psInsD.setString(6, rsCgmovC.getString("AAPRCL"));
				psInsD.setBigDecimal(7, rsCgmovC.getBigDecimal("NONPCL"));
				psInsD.setBigDecimal(8, new BigDecimal(i));
				if (!rsCgmovC.getString("TGIOCL").equals("A")) {
					psInsD.setBigDecimal(9, (rsCgmovC.getBigDecimal("IMPOCL")).multiply(new BigDecimal(-1)));
				}
				else {
					psInsD.setBigDecimal(9, (rsCgmovC.getBigDecimal("IMPOCL")));
				}
				if (!rsCgmovC.getString("TGIOCL").equals("A")) {
					psInsD.setBigDecimal(10, (rsCgmovC.getBigDecimal("IMPSCL")).multiply(new BigDecimal(-1)));
				}
				else {
					psInsD.setBigDecimal(10, (rsCgmovC.getBigDecimal("IMPSCL")));
				}
				psInsD.setBigDecimal(11, rsCgmovC.getBigDecimal("ALIQCL"));
				psInsD.setString(12, rsCgmovC.getString("NATUCL"));
				// With a zero header total, NATEDD gets "0", "1", "2" for the details of that
				// document, so details with the same rate are not merged by the fallback update.
				// Otherwise NATEDD repeats NATUCL.
				if (isTotalZero) {
					psInsD.setString(23, rowNumber.toString());
					rowNumber = new BigDecimal(rowNumber.intValue() + 1);
				}
				else {
					psInsD.setString(23, rsCgmovC.getString("NATUCL"));
				}

				psInsD.setBigDecimal(13, new BigDecimal(0));
				psInsD.setString(14, "");
				psInsD.setString(15, "");
				psInsD.setString(16, "");
				psInsD.setString(17, "");
				dateFormatter.setValue(date);
				psInsD.setBigDecimal(18, new BigDecimal(dateFormatter.getEditString()));
				psInsD.setBigDecimal(19, new BigDecimal(0));
				psInsD.setString(20, ConnectionFactory.getInstance().getCurrentISeriesConnection().getUserLogin());
				psInsD.setString(21, "");
				psInsD.setBigDecimal(22, new BigDecimal(0));
				try {
					psInsD.executeUpdate();	
				}
				catch(Exception e) {
					// Any insert failure is taken to mean the detail already exists, so its
					// amounts are added with the same sign rule through psUpdD. rowNumber has
					// already moved on.
					if (!rsCgmovC.getString("TGIOCL").equals("A")) {
						psUpdD.setBigDecimal(1, (rsCgmovC.getBigDecimal("IMPOCL")).multiply(new BigDecimal(-1)));
					}
					else {
						psUpdD.setBigDecimal(1, (rsCgmovC.getBigDecimal("IMPOCL")));
					}
					if (!rsCgmovC.getString("TGIOCL").equals("A")) {
						psUpdD.setBigDecimal(2, (rsCgmovC.getBigDecimal("IMPSCL")).multiply(new BigDecimal(-1)));
					}
					else {
						psUpdD.setBigDecimal(2, (rsCgmovC.getBigDecimal("IMPSCL")));
					}
					psUpdD.setBigDecimal(3, new BigDecimal(year));
					psUpdD.setBigDecimal(4, new BigDecimal(month));
					psUpdD.setString(5, sendType);
					psUpdD.setBigDecimal(6, newProgressive);
					psUpdD.setString(7, rsCgmovC.getString("TPGICL"));
					psUpdD.setString(8, rsCgmovC.getString("AAPRCL"));
					psUpdD.setBigDecimal(9, rsCgmovC.getBigDecimal("NONPCL"));
					psUpdD.setBigDecimal(10, rsCgmovC.getBigDecimal("ALIQCL"));
					psUpdD.setString(11, rsCgmovC.getString("NATUCL"));
					psUpdD.executeUpdate();
				}
			}
			catch (SQLException e) {
				log.error("Errore in assegnazione valori a statement per scrittura conti in CGDTD00F: " //$NON-NLS-1$ 
						+ e);
			}
		}
		catch (Throwable e) {
		}
		// Returned so readInvoicesData can pass the running counter to the next detail of the same
		// document.
		return rowNumber;
	}


	/**
	 * Clears the subject fields of the CGDTB00F records linked to TD12 documents
	 * 
	 * @param numero
	 * @param tipoconto
	 * @param anno
	 * @param mese
	 * @param sendtype
	 */
	public static void aggiornamentofileb(String numero, String tipoconto, String anno, String mese, String sendtype){
		try {
			// numero becomes part of the column names, so only letters and digits are accepted;
			// "1" gives CIS1BB through RFG1BB. tipoconto is bound against CLFOBB.
			if (!isColumnNamePart(numero)) {
				throw new SQLException("Numero colonna non valido: " + numero); //$NON-NLS-1$
			}
			// Empties every subject column of the chosen side for accounts with an unsent TD12
			// header in the same send. Year, month, send type and CLFOBB are bound, and PROGBB is
			// matched only through the header.
			updateCgdtb00ftd12 = "UPDATE " + SqlLibrary.getInstance().getFileLibraryName("CGDTB00F") +  //$NON-NLS-1$ //$NON-NLS-2$
			" set CIS" + numero + "BB = '', PIV" + numero + "BB = '', CDF" + numero + "BB = '', DEN" + numero + "BB = '', NOM" + numero + "BB = '', "+ //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
			" COG" + numero + "BB = '', IND" + numero + "BB = '', NUM" + numero + "BB = '', CAP" + numero + "BB = '', COM" + numero + "BB = '', "+ //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ 
			" PRO" + numero + "BB = '', NAZ" + numero + "BB = '', STI" + numero + "BB = '', STN" + numero + "BB = '', STC" + numero + "BB = '', " + //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ 
			" STO" + numero + "BB = '', STP" + numero + "BB = '', STZ" + numero + "BB = '', RFI" + numero + "BB = '', RFC" + numero + "BB = '', "+ //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			" RFD" + numero + "BB = '', RFN" + numero + "BB = '', RFG" + numero + "BB = '' WHERE EXISTS( SELECT DISTINCT(CONTCC) FROM " + SqlLibrary.getInstance().getFileLibraryName("CGDTC00F") +  //$NON-NLS-1$ //$NON-NLS-2$
			" WHERE ANNOBB=ANNOCC AND MESEBB=MESECC AND TPIVBB=TPIVCC AND PROGBB=PROGCC AND CONTBB=CONTCC " +  //$NON-NLS-1$
			" AND TPDCCC='TD12' AND STATCC<>'I') AND ANNOBB=? AND MESEBB=? AND TPIVBB=? AND CLFOBB = ?"; //$NON-NLS-1$
			psUpdC = StatementFactory.newPreparedStatement(updateCgdtb00ftd12); 
			psUpdC.setBigDecimal(1, new BigDecimal(anno.trim()));
			psUpdC.setBigDecimal(2, new BigDecimal(mese.trim()));
			psUpdC.setString(3, sendtype);
			psUpdC.setString(4, tipoconto);
			psUpdC.executeUpdate();
		}
		catch (SQLException e) {
			log.error("Errore in aggiornamento file CGDTB00F per TD12: " //$NON-NLS-1$ 
					+ e);
		}
		finally {
			try {
				// chiusura cursore
				if (psUpdC != null) psUpdC.close();
				psUpdC = null;
			}
			catch (SQLException e) {
				log.error("Errore in chiusura cursori - in aggiornamento file CGDTB00F per TD12: " //$NON-NLS-1$
						+ e);
			} 
		}
	}


	/**
	 * Checks that the value only contains characters allowed in a column name
	 * 
	 * @param value
	 * @return true if the value is not empty and made of letters and digits only
	 */
	private static boolean isColumnNamePart(String value){
		if (value == null || value.length() == 0) {
			return false;
		}
		// Character.isLetterOrDigit also accepts non-ASCII letters and digits.
		for (int k = 0; k < value.length(); k++) {
			if (!Character.isLetterOrDigit(value.charAt(k))) {
				return false;
			}
		}
		return true;
	}




	/**
	 * Calls the personalized program (pre extraction)
	 * 
	 * @param year
	 * @param month
	 * @param sendType
	 * @param progressive
	 */
	private static void personalizedProgramPreExtraction(BigDecimal year, BigDecimal month, String sendType, BigDecimal progressive){
		ProgramPersonalizedCommunicationInvoiceDataWrapper pgmPreExtraction = 
			new ProgramPersonalizedCommunicationInvoiceDataWrapper();

		// "PR" selects the pre-extraction call; the post-extraction method passes "PO" to the same
		// wrapper.
		pgmPreExtraction.invoke("PR", year, month, sendType, progressive);
	}


	/**
	 * Calls the personalized program (post extraction)
	 * 
	 * @param year
	 * @param month
	 * @param sendType
	 * @param progressive
	 */
	private static void personalizedProgramPostExtraction(BigDecimal year, BigDecimal month, String sendType, BigDecimal progressive){
		ProgramPersonalizedCommunicationInvoiceDataWrapper pgmPostExtraction = 
			new ProgramPersonalizedCommunicationInvoiceDataWrapper();

		pgmPostExtraction.invoke("PO", year, month, sendType, progressive);
	}
	
	/**
	 * The cast to T is unchecked because of erasure, and at each call site T is inferred as
	 * RuntimeException. The original throwable, checked or not, is thrown unchanged, and the
	 * RuntimeException return type lets callers write throw rethrow$(t).
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow$(Throwable t) throws T {
		throw (T) t;
	}
}
