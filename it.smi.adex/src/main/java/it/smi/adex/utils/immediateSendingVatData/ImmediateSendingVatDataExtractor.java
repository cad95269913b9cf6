/*
 * Builds the monthly VAT transmission data. It reads the VAT movements of one year and month from
 * CGMOV00F and then from CGMPI00F. It writes one send header into CGETA00F and one row per
 * accounting operation into CGETB00F, then fills each row's rate, exempt, not-subject and
 * deductible amounts. extract is the only public entry point and fixes the call order: version,
 * auto-invoice supplier, SQL text, company data, header write, optional delete, movement reading,
 * optional correction marking, and removal of headers left without rows. All working state,
 * statements and accumulators are static fields that each step leaves for the later ones; database
 * errors are logged and the run continues.
 */
package it.smi.adex.utils.immediateSendingVatData;

import com.ibm.as400.access.CharacterDataArea;
import com.ibm.as400.access.QSYSObjectPathName;

import it.smi.adex.data.SimpleRecord;
import it.smi.adex.enums.IssuedInvoiceType;
import it.smi.adex.enums.ReceivedInvoiceType;
import it.smi.adex.installation.galileoversions.AbstractInstaller;
import it.smi.palmax.connection.ConnectionFactory;
import it.smi.palmax.remoting.iseries.connection.IConnectionISeries;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.eclipse.nebula.widgets.formattedtext.DateFormatter;

/*
 * Classe per l'estrazione dati iva per invio telematico
 * Estrae dai dati iva galileo i dati e li inserisce su CGETA00F e CGETB00F
 */
public class ImmediateSendingVatDataExtractor {

	private static final Logger log = Logger.getLogger(ImmediateSendingVatDataExtractor.class);

	/**
	 * Set by retrievingGalileoVersion at the start of each extract. Its toString is compared as
	 * text with V900000 throughout to pick columns, queries and statements, and compared with
	 * V80J412 and V50 for narrower cases.
	 */
	private static AbstractInstaller.SmiVersion galileoVersion = null;

	/**
	 * Three-element array filled by retrievingCompanyData: index 0 is the display name, 1 the
	 * trimmed CDFRFI code, 2 the trimmed CDFIFI code. The header writers and writeCgetb00f take
	 * the first nine characters of indexes 1 and 2.
	 */
	private static Object[] datiAzienda = null;

	/**
	 * Built once when the class is loaded, from the locale of the current iSeries connection
	 * profile, so a connection must already exist at that moment. Each user sets its value to date
	 * and reads getEditString to get a yyyyMMdd string, which is then turned into a number.
	 */
	private static DateFormatter dateFormatter = new DateFormatter("yyyyMMdd", ConnectionFactory.getInstance()
			.getCurrentISeriesConnection().getProfile().getLocale());

	/**
	 * Extraction timestamp, refreshed at the start of every extract so every header and row of one
	 * run carries the same date.
	 */
	private static Date date = Calendar.getInstance().getTime();

	/**
	 * These are the 1-based start positions of the *G, *A and *NONP>> markers in the DSUP format.
	 * They are kept as text because they are spliced into the SUBSTR calls of the bolla queries. A
	 * marker that is absent gives indexOf -1, so its position becomes "0".
	 */
	private static String tpgiPosition = "";
	private static String aaprPosition = "";
	private static String nonpPosition = "";

	/**
	 * sql, ps and rs serve several one-shot queries in turn; each method that uses them closes and
	 * nulls them in its finally block before the next method assigns them again.
	 */
	private static String sql = "";
	private static PreparedStatement ps = null;
	private static ResultSet rs = null;

	/**
	 * Account lookup used only by setAccount.
	 */
	private static PreparedStatement psCgana = null;
	private static ResultSet rsCgana = null;
	/**
	 * Main cursor over the movement query. Both passes of readInvoicesData reuse these two fields,
	 * and writeCgetb00f, prepareCgetb00f and the amount setters all read the current row from
	 * rsCgmovC.
	 */
	private static PreparedStatement psCgmovC = null;
	private static ResultSet rsCgmovC = null;

	/**
	 * CGMOV01F note lookups, prepared only when the version text does not sort above V900000. They
	 * supply the extended document number, the auto-invoice document date and the linked account.
	 */
	private static PreparedStatement psCgmov1NRDOC = null;
	private static ResultSet rsCgmov1NRDOC = null;
	private static PreparedStatement psCgmov1DTDOC = null;
	private static ResultSet rsCgmov1DTDOC = null;
	private static PreparedStatement psCgmov1CDFOR = null;
	private static ResultSet rsCgmov1CDFOR = null;

	/**
	 * Insert statement for the CGETB00F row. writeCgetb00f binds its 46 parameters, and setAccount
	 * may overwrite some of them for the same row before the insert runs. updateForCorrection
	 * reuses this field for its own UPDATE.
	 */
	private static PreparedStatement psInsB = null;
	/**
	 * Update that writes the collected amounts onto the previous row; only updateCgetb00f binds
	 * it.
	 */
	private static PreparedStatement psUpdB = null;

	/**
	 * CGLEG00F lookups used above V900000 for the bolla and auto-invoice branches. They give the
	 * count of linked accounts, the single linked account, and the linked document date.
	 */
	private static PreparedStatement psCgleg = null;
	private static ResultSet rsCgleg = null;
	private static PreparedStatement psCglegData = null;
	private static ResultSet rsCglegData = null;
	private static PreparedStatement psCglegConto = null;
	private static ResultSet rsCglegConto = null;

	/**
	 * DSUPCM-based bolla lookups used in place of the CGLEG00F ones when the version text does not
	 * sort above V900000.
	 */
	private static PreparedStatement psBolla = null;
	private static ResultSet rsBolla = null;
	private static PreparedStatement psBollaConto = null;
	private static ResultSet rsBollaConto = null;

	/**
	 * Reads the DSUPCM format description; used only by retrievingDescriptionStructure.
	 */
	private static PreparedStatement psAbfmt = null;
	private static ResultSet rsAbfmt = null;

	/**
	 * Cursor over the 01DR table read by retrievingDrTable.
	 */
	private static PreparedStatement psDr = null;
	private static ResultSet rsDr = null;

	private static PreparedStatement psDeleteCgetb00f = null;
	/**
	 * Insert or update statement for the CGETA00F header, opened and closed within one method
	 * call.
	 */
	private static PreparedStatement psInsUpdA = null;
	private static PreparedStatement psAutoInvoiceSupplier = null;
	private static ResultSet rsAutoInvoiceSupplier = null;
	private static PreparedStatement psDeleteCgeta00f = null;

	/**
	 * Set by checkExtraction. It is true when an A0 header with progressive 1 already exists for
	 * the year and month. It turns the CGETA00F write into an update and enables
	 * deleteForReextraction.
	 */
	private static boolean extractionFound = false;

	/**
	 * The SQL texts below are rebuilt by prepareSqlString on every extract, because they embed
	 * library names, version-dependent columns and, in correction mode, the selected-record
	 * filters.
	 */
	private static String sqlCgana = "";
	/**
	 * Movement queries for CGMOV00F and CGMPI00F. An empty string makes readInvoicesData skip that
	 * pass.
	 */
	private static String selectCgmov00fC = "";
	private static String selectCgmpi00fC = "";
	// Valori dei filtri sui record selezionati per CGMOV00F / CGMPI00F
	private static ArrayList<Object> selectionFilterValues = new ArrayList<Object>();
	/**
	 * insertCgetb00f has 46 placeholders, bound by writeCgetb00f. updateCgetb00f has 126 SET
	 * placeholders plus 8 in its WHERE clause, in exactly the order updateCgetb00f binds them.
	 * updateForCorrection later replaces the text of updateCgetb00f with its own UPDATE; that
	 * happens after readInvoicesData has prepared the original.
	 */
	private static String insertCgetb00f = "";
	private static String updateCgetb00f = "";

	/**
	 * Each CGMOV01F query returns the text that follows a six-character prefix in DSAGCC on row 1
	 * of the operation.
	 */
	private static String selectCgmov01fNRDOC = "";
	private static String selectAutoInvoiceSupplier = "";
	private static String selectCgmov01fDTDOC = "";
	private static String selectCgmov01fCDFOR = "";
	/**
	 * The three CGLEG00F texts stay empty unless the version text sorts above V900000.
	 */
	private static String selectCgleg00fC = "";
	private static String selectCgleg00fContoC = "";
	private static String selectCgleg00fDataC = "";
	private static String selectAbfmt00f = "";
	private static String selectCgmov00fBolla = "";
	private static String selectCgmov00fBollaConto = "";

	private static String deleteCgetb00f = "";

	private static String insertCgeta00f = "";

	private static String selectDrTable = "";

	private static String clearCgeta = "";

	/**
	 * Reads the liquidation-period flag for getPeriodoLiquidazione.
	 */
	private static String selectTableDv = "";
	private static PreparedStatement psTableDv = null;
	private static ResultSet rsTableDv = null;

	// Valore progressivo invio estrazione
	private static BigDecimal newProgressive = null;
	// Fornitore delle autofatture extra-cee (da dtaara DSIEXCEE o da FTPAE55F)
	private static String autoInvoiceSupplier = "";
	// Valorizzata in funzione della esistenza della dtaara DSIEXCEE
	private static boolean dtaaraExtraCee = false;

	// Schiera importi iva
	private static BigDecimal[][] datiIva = null;
	// Schiera flag bene di investimento
	private static String[][] datiIvaBeniInv = null;
	// Schiera importi iva suddivisi per tipo operazione (beni / servizi)
	private static BigDecimal[][] datiIvaTO = null;
	// Quota deducibile
	private static BigDecimal quotaDeducibile = null;
	// Metodo di calcolo per il caso di reverse
	private static String reverseDatiIva = "";

	// Importo non soggetto (NONSCL = 'N')
	private static BigDecimal importoNonSoggetto1 = null;
	// Importo non soggetto (NONSCL = 'M')
	private static BigDecimal importoNonSoggetto2 = null;
	// Metodo di calcolo per il caso di reverse
	private static String reverseDatiIvaTO = "";

	// Importo non soggetto (NONSCL = 'N') per tipo operazione
	private static BigDecimal importoNonSoggetto1TO = null;
	// Importo non soggetto (NONSCL = 'M') per tipo operazione
	private static BigDecimal importoNonSoggetto2TO = null;
	// Flag di suddivisione importi per tipo operazione
	private static boolean desgloseTipoOperacion = false;

	// Ulteriori dati per la gestione dei reverse
	private static ArrayList<String> data = null;
	/**
	 * data, iva and ivaRecargo are parallel lists rebuilt by retrievingDrTable: entry k of each
	 * comes from the same 01DR row and the same column number.
	 */
	private static ArrayList<String> iva = null;
	private static ArrayList<String> ivaRecargo = null;

	// Dati testata relativi alla precedente riga elaborata
	private static BigDecimal oldYear;
	private static BigDecimal oldMonth;
	private static String oldSendType;
	private static BigDecimal oldProgressive;
	/**
	 * Register, year and operation number of the last row written. readInvoicesData compares them
	 * with each movement row to detect a new operation. updateCgetb00f uses all seven old values
	 * as the key of the row it updates.
	 */
	private static String oldVatRegister = "";
	private static String oldOperationYear = "";
	private static BigDecimal oldOperationNumber = new BigDecimal(0);

	// Gestione scrittura se si tratta della prima riga di una testata o di una
	// riga a seguire
	private static boolean nuovaTestata = true;
	// Flag vendite
	private static boolean vendita = false;
	// Flag utilizzo di un conto sostitutivo
	private static boolean contoSostitutivo = false;

	// Gestione memorizzazione importi esenti
	// (key = codice esenzione ESENCL, value = sommatoria imponibile)
	private static HashMap<String, BigDecimal> importoEsenteMap = null;
	// Gestione memorizzazione importi esenti per tipo operazione
	// (key = codice esenzione ESENCL, value = sommatoria imponibile)
	private static HashMap<String, BigDecimal> importoEsenteTOMap = null;

	/*
	 * Funzione principale
	 */
	public static boolean extract(String year, String month, String sendType, BigDecimal progressive, boolean overwriteChangedData,
			boolean overwriteSuspendedInvoicesData, boolean correction, HashSet<SimpleRecord> elementSelect) {

		// Refreshing date here gives every header and row of this run the same extraction date.
		date = Calendar.getInstance().getTime();

		// Reperisco la versione di Galileo e il fornitore delle autofatture extra-cee
		retrievingGalileoVersion();
		// Must follow retrievingGalileoVersion, because it compares galileoVersion with V80J412.
		retrievingAutoInvoiceSupplier();

		// Preparo le stringhe SQL per estrazione file intermedio
		prepareSqlString(correction, elementSelect);

		// Reperisco i dati dell'azienda da ABFIS00F
		retrievingCompanyData();

		// Controllo se sono già presenti informazioni di testata
		if (!correction) {
			// In correction mode this check is skipped, and extractionFound is not used.
			checkExtraction(year, month);
		}

		/*
		 * Se non è presente un'estrazione la scrittura su CGETA00F è una insert,
		 * altrimenti se è già stata effettuata una precedente estrazione è una
		 * update
		 */
		// Scrivo / aggiorno il file CGETA00F (testata invio telematico)
		if (!correction) {
			// In normal mode the header is always A0 with progressive 1. The returned value is
			// stored in the newProgressive field, which writeCgetb00f binds into every row of this
			// run.
			newProgressive = writeUpdateExtractionFileA(year, month, extractionFound);
		} else {
			// Correction mode always opens a new A1 header. Its progressive is one more than the
			// highest existing A1 progressive for the same year and month, computed from the table
			// rather than taken from the progressive argument.
			newProgressive = writeForAnnulmentOrCorrectionA(year, month, "A1", progressive);
		}

		/*
		 * Dati da riestrarre, eseguo una delete su CGETB00F per i record
		 * riportanti i parametri passati alla funzione da utente (rieseguo
		 * l'estrazione)
		 */
		if (!correction && extractionFound) {
			deleteForReextraction(year, month, overwriteChangedData, overwriteSuspendedInvoicesData);
		}

		// Estraggo i dati relativi alle fatture
		if (correction) {
			// Correction rows are written under A1 and the new progressive; prepareSqlString has
			// already narrowed the movement queries to the selected operations.
			readInvoicesData(year, month, "A1", overwriteChangedData, overwriteSuspendedInvoicesData, correction, elementSelect);
		} else {
			readInvoicesData(year, month, "A0", overwriteChangedData, overwriteSuspendedInvoicesData, correction, elementSelect);
		}

		if (correction) {
			// Runs after the new A1 rows exist. It marks the selected rows of the earlier send,
			// identified by the sendType and progressive passed in, with RETTBB = 'S'.
			updateForCorrection(year, month, sendType, progressive, elementSelect);
		}

		if (correction) {
			// Removes the header just written if no CGETB00F row was created under it, for example
			// when no movement matched.
			clearFiles(year, month, "A1", newProgressive);
		} else {
			clearFiles(year, month, "A0", newProgressive);
		}

		return true;

	}

	/*
	 * Private Function clearFiles
	 * Ritorno tipo void
	 * Input: anno, mese, tipo invio, progressivo
	 * Scope: rimuovere le testate di CGETA00F che non hanno righe su CGETB00F
	 */
	private static void clearFiles(String year, String month, String sendType, BigDecimal progressive) {
		// NOT EXISTS looks for any CGETB00F row with the same year, month, send type and
		// progressive, so only a header without rows is deleted.
		clearCgeta = "DELETE FROM " + SqlLibrary.getInstance().getFileLibraryName("CGETA00F") + 
					" WHERE ANNOAA = ? AND MESEAA = ? AND TPIVAA = ? AND PROGAA = ? AND NOT EXISTS" +
					"(SELECT * FROM " + SqlLibrary.getInstance().getFileLibraryName("CGETB00F") + " WHERE ANNOBB = ANNOAA AND MESEBB = MESEAA AND TPIVBB = TPIVAA AND PROGBB = PROGAA)";
		try{
			psDeleteCgeta00f = StatementFactory.newPreparedStatement(clearCgeta);
			psDeleteCgeta00f.setString(1, year);
			psDeleteCgeta00f.setString(2, month);
			psDeleteCgeta00f.setString(3, sendType);
			psDeleteCgeta00f.setBigDecimal(4, progressive);
			psDeleteCgeta00f.execute();
		}catch (SQLException e){
			log.error("Errore in pulizia record obsoleti senza figli file CGETA00F: " + e);
		}finally{
			try {
				psDeleteCgeta00f.close();
				psDeleteCgeta00f = null;
			} catch (SQLException e) {
				log.error("Errore in chiusura cursori - pulizia record obsoleti senza figli file CGETA00F: " + e);
			}
		}
	}

	/*
	 * Private Function retrievingDrTable
	 * Ritorno tipo void
	 * Input: void
	 * Scope: ottenere tabella di corrispondenze tra data e codice iva
	 */
	private static void retrievingDrTable() {
		
		// The three lists are rebuilt on every call. prepareCgetb00f calls this once per body row,
		// so each call queries SMTAB00F again.
		data = new ArrayList<String>();
		iva = new ArrayList<String>();
		ivaRecargo = new ArrayList<String>();

		// Query per ottenere la lista dei possibili codici iva
		selectDrTable = 
			"SELECT XCODTB, " + 
				"SUBSTR(XDATTB, 9, 2) AS CDIV1, " + 
				"SUBSTR(XDATTB, 11, 2) AS CDIV2, " +
				"SUBSTR(XDATTB, 13, 2) AS CDIV3, " +
				"SUBSTR(XDATTB, 15, 2) AS CDIV4, " +
				"SUBSTR(XDATTB, 17, 2) AS CDIV5, " +
				"SUBSTR(XDATTB, 19, 2) AS CDIV6, " +
				"SUBSTR(XDATTB, 21, 2) AS CDIV7, " +
				"SUBSTR(XDATTB, 23, 2) AS CDIV8, " +
				"SUBSTR(XDATTB, 25, 2) AS CDIV9, " + 
				"SUBSTR(XDATTB, 27, 2) AS CDIV10, " +
			    "SUBSTR(XDATTB, 29, 2) AS CDRE1, " + 
				"SUBSTR(XDATTB, 31, 2) AS CDRE2, " +
				"SUBSTR(XDATTB, 33, 2) AS CDRE3, " +
				"SUBSTR(XDATTB, 35, 2) AS CDRE4, " +
				"SUBSTR(XDATTB, 37, 2) AS CDRE5, " +
				"SUBSTR(XDATTB, 39, 2) AS CDRE6, " +
				"SUBSTR(XDATTB, 41, 2) AS CDRE7, " +
				"SUBSTR(XDATTB, 43, 2) AS CDRE8, " +
				"SUBSTR(XDATTB, 45, 2) AS CDRE9, " + 
				"SUBSTR(XDATTB, 47, 2) AS CDRE10 " + 
			"FROM " + SqlLibrary.getInstance().getFileLibraryName("SMTAB00F") + " " + 
			"WHERE XTIPTB = '01DR' " + 
			"ORDER BY XCODTB DESC";
		
		try {
			psDr = StatementFactory.newPreparedStatement(selectDrTable);
			rsDr = psDr.executeQuery();
			
			while (rsDr.next()) {
				
				// Only the first six code pairs of each row are read, CDIV1-CDIV6 with
				// CDRE1-CDRE6. A pair is kept when its CDIV value is not blank, even if its CDRE
				// value is blank. new BigDecimal(i) merely turns the index into the digits of the
				// column name.
				for (int i = 1; i <= 6; i++) {
					
					if (!rsDr.getString("CDIV" + new BigDecimal(i)).trim().isEmpty()) {
						
						data.add(rsDr.getString("XCODTB").trim());
						iva.add(rsDr.getString("CDIV" + new BigDecimal(i)).trim());
						ivaRecargo.add(rsDr.getString("CDRE" + new BigDecimal(i)).trim());
						
					}
					
				}

			}
			
		} catch (SQLException e) {
			log.error("Errore in: " + e);
		} finally {
			StatementFactory.close(new Statement[] { psDr });
		}
		
	}
	
	/*
	 * Private Function retrievingAutoInvoiceSupplier
	 * Ritorno tipo void
	 * Input: void
	 * Scope: reperire il fornitore principale sotto il quale inserire le autofatture extra-cee
	 */
	private static void retrievingAutoInvoiceSupplier() {

		// Reperisco il fornitore dalla dtaara DSIEXCEE
		try {
			// The data area is looked up through the job's library list (*LIBL).
			IConnectionISeries connection = (IConnectionISeries) ConnectionFactory.getInstance()
					.getCurrentISeriesConnection();
			QSYSObjectPathName path = new QSYSObjectPathName("*LIBL", "DSIEXCEE", "DTAARA");
			CharacterDataArea dataArea = new CharacterDataArea(connection.getConnection(), path.getPath());
			// Characters at indexes 13 to 20 of the data area give the account. If the content is
			// shorter than 21 characters, substring throws and control goes to the fallback in the
			// catch, as it does when the data area is missing.
			autoInvoiceSupplier = dataArea.read().substring(13, 21).trim();
			
			// dtaaraExtraCee ends false only for V80J412 with a blank account, and true after any
			// other successful read. When true, and the version is above V900000, writeCgetb00f
			// takes auto-invoice data from CGLEG00F.
			if (galileoVersion.equals(AbstractInstaller.SmiVersion.V80J412) && autoInvoiceSupplier.equals("")) {
				dtaaraExtraCee = false;
			} else {
				dtaaraExtraCee = true;
			}
		} catch (Exception e) {
			// Reperisco il fornitore da FTPAE55F
			try {
				
				// Fallback when any exception is thrown while reading or checking the data area.
				// The first CODCLI flagged FORNAUTEC = 'S' becomes the account, or an empty string
				// when none is flagged. dtaaraExtraCee is false on this path, so auto-invoices use
				// the CGMOV01F notes.
				selectAutoInvoiceSupplier = 
						"SELECT CODCLI " + 
						"FROM " + SqlLibrary.getInstance().getFileLibraryName("FTPAE55F") + 
						" WHERE FORNAUTEC = 'S'";
				psAutoInvoiceSupplier = StatementFactory.newPreparedStatement(selectAutoInvoiceSupplier);
				rsAutoInvoiceSupplier = psAutoInvoiceSupplier.executeQuery();
				
				autoInvoiceSupplier = "";
				
				if (rsAutoInvoiceSupplier.next()) {
					autoInvoiceSupplier = rsAutoInvoiceSupplier.getString("CODCLI");
				}
				
				dtaaraExtraCee = false;
				
			} catch (SQLException e1) {
				log.error("Errore in lettura fornitore autofattura extra-cee: " + e1);
			} finally {
				StatementFactory.close(new Statement[] { psAutoInvoiceSupplier });
			}
		}
		
	}

	/*
	 * Private Function updateForCorrection
	 * Ritorno tipo void
	 * Input: anno, mese, tipo invio, progressivo, record selezionati
	 * Scope: contrassegnare come rettificati, i record aventi tipo di registro, anno primo
	 * 		  registazione e numero providia delle operazioni del file CGETB00F
	 */
	private static void updateForCorrection(String year, String month, String sendType, 
			BigDecimal progressive, HashSet<SimpleRecord> elementSelect) {
		
		// Each selected record adds one parenthesised group and seven bound values. Two records
		// give "(group) OR (group)" with 14 values bound in record order.
		String filters = null;
		Boolean firstFilter = true;
		ArrayList<Object> filterValues = new ArrayList<Object>();
		
		for (SimpleRecord record : elementSelect) {
			if (firstFilter) {
				filters = 
						" WHERE (ANNOBB = ?" + 
								" AND MESEBB = ?" + 
								" AND TPIVBB = ?" +
								" AND PROGBB = ?" +
								" AND STATBB = 'I'" +
								" AND TPGIBB = ?" +
								" AND AAPRBB = ?" + 
								" AND NONPBB = ?" +
								" AND RETTBB = '')";
			} else {
				filters = filters.trim() +
						" OR (ANNOBB = ?" + 
								" AND MESEBB = ?" + 
								" AND TPIVBB = ?" +
								" AND PROGBB = ?" +
								" AND STATBB = 'I'" +
								" AND TPGIBB = ?" +
								" AND AAPRBB = ?" + 
								" AND NONPBB = ?" +
								" AND RETTBB = '')";
			}
			filterValues.add(year);
			filterValues.add(month);
			filterValues.add(sendType);
			filterValues.add(progressive);
			filterValues.add(String.valueOf(record.get("TPGIBB")));
			filterValues.add(String.valueOf(record.get("AAPRBB")));
			// NONPBB is rebuilt as a BigDecimal from its trimmed text so that it binds as a
			// number, while TPGIBB and AAPRBB bind as strings.
			filterValues.add(new BigDecimal(String.valueOf(record.get("NONPBB")).trim()));
			firstFilter = false;
		}
		
		updateCgetb00f =
			"UPDATE " + SqlLibrary.getInstance().getFileLibraryName("CGETB00F") + 
				" SET RETTBB = 'S'";
		
		// An empty selection leaves filters null, so no UPDATE is run.
		if (filters == null) {
			return;
		}
		updateCgetb00f = updateCgetb00f.trim() + " " + filters;
		
		try {
			// Reuses the psInsB field after readInvoicesData has finished its inserts.
			psInsB = StatementFactory.newPreparedStatement(updateCgetb00f);
			bindParameters(psInsB, 1, filterValues);
			psInsB.executeUpdate();
		} catch (SQLException e) {
			log.error("Errore in contrassegno i record precedenti come rettificati: "
					+ e);
		} finally {
			try {
				if (!psInsB.isClosed()) {
					psInsB.close();
				}
			} catch (SQLException e) {
				log.error(
						"Errore in chisura cursori - contrassegno i record precedenti come rettificati: "
								+ e);
			}
			psInsB = null;
		}
		
	}

	/*
	 * Private Function deleteForReextraction
	 * Ritorno tipo void
	 * Input: anno, mese, flag sovrascrittura dati modificati e fatture sospese
	 * Scope: effetuare la cancellazione delle culle relative all'anno e al mese passato
	 */
	private static void deleteForReextraction(String year, String month, boolean overwriteChangedData, boolean overwriteSuspendedInvoicesData) {

		try {

			// Targets only the A0 header with progressive 1 for the given year and month, and
			// never rows with status I.
			deleteCgetb00f = "DELETE FROM " + SqlLibrary.getInstance().getFileLibraryName("CGETB00F")
					+ " WHERE ANNOBB = ? AND MESEBB = ? AND TPIVBB = 'A0' AND PROGBB = 1 AND STATBB <> 'I'";

			// The flags combine like this: with neither flag, only rows with blank MANUBB go; with
			// changed data only, MANUBB ' ' or 'S' go; with suspended invoices only, every MANUBB
			// except 'S' goes. With both flags no MANUBB condition is added, so every non-I row of
			// the header is deleted.
			if (!overwriteChangedData && !overwriteSuspendedInvoicesData) {
				deleteCgetb00f = deleteCgetb00f.trim() + 
						" AND MANUBB = ''";
			}
			
			if (overwriteChangedData && !overwriteSuspendedInvoicesData) {
				deleteCgetb00f = deleteCgetb00f.trim() + 
						" AND (MANUBB = ' '" +
						" OR MANUBB = 'S')";
			}

			if (!overwriteChangedData && overwriteSuspendedInvoicesData) {
				deleteCgetb00f = deleteCgetb00f.trim() +
						" AND MANUBB <> 'S'";
			}
			
			psDeleteCgetb00f = StatementFactory.newPreparedStatement(deleteCgetb00f);
			psDeleteCgetb00f.setString(1, year);
			psDeleteCgetb00f.setString(2, month);
			psDeleteCgetb00f.execute();

		} catch (SQLException e) {
			log.error("Errore in cancellazione record per riestrazione: " + e);
		} finally {

			StatementFactory.close(new Statement[] { psDeleteCgetb00f });

		}

	}

	/*
	 * Private Function writeForAnnulmentOrCorrectionA Ritorno tipo BigDecimal
	 * (nuovo progressivo) Input: anno, mese, tipo invio, progressivo Scope:
	 * scrivere il file relativo alla testata di A1 sulla tabella CGETA00F
	 */
	private static BigDecimal writeForAnnulmentOrCorrectionA(String year, String month, String sendType, BigDecimal progressive) {

		BigDecimal newProgressive = null;
		
		// MAX over no rows still returns one row holding NULL, so rs.next() succeeds and the NULL
		// branch below starts numbering at 1.
		sql = "SELECT MAX(PROGAA) AS PROGAA " + 
				"FROM " + SqlLibrary.getInstance().getFileLibraryName("CGETA00F") + 
				" WHERE ANNOAA = ?" +
				" AND MESEAA = ?" +
				" AND TPIVAA = ?";

		try {

			ps = StatementFactory.newPreparedStatement(sql);
			ps.setString(1, year);
			ps.setString(2, month);
			ps.setString(3, sendType);
			rs = ps.executeQuery();

			rs.next();
			
			if (rs.getBigDecimal("PROGAA") != null) {
				// For example, an existing maximum of 3 gives a new progressive of 4; intValue
				// drops any fraction.
				newProgressive = new BigDecimal(String.valueOf(rs.getBigDecimal("PROGAA").intValue() + 1));
			} else {
				newProgressive = new BigDecimal(String.valueOf(1));
			}

			insertCgeta00f = "INSERT INTO "
					+ SqlLibrary.getInstance().getFileLibraryName("CGETA00F")
					+ " (ANNOAA, MESEAA, TPIVAA, PROGAA, DTESAA, DXMLAA, STATAA, DENOAA, NIRLAA, PIVAAA, LIQUAA)"
					+ " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

			psInsUpdA = StatementFactory.newPreparedStatement(insertCgeta00f);

			psInsUpdA.setString(1, year);
			psInsUpdA.setString(2, month);
			psInsUpdA.setString(3, sendType);
			psInsUpdA.setBigDecimal(4, newProgressive);
			// DTESAA is the run date as a yyyyMMdd number, DXMLAA starts at 0 and STATAA is blank.
			dateFormatter.setValue(date);
			psInsUpdA.setBigDecimal(5, new BigDecimal(dateFormatter.getEditString()));
			psInsUpdA.setBigDecimal(6, new BigDecimal(0));
			psInsUpdA.setString(7, "");
			psInsUpdA.setString(8, datiAzienda[0].toString());
			// NIRLAA takes the first nine characters of CDFRFI, or blank when that code is empty.
			// PIVAAA always takes the first nine characters of CDFIFI, so a stored code is
			// expected to be at least nine characters long.
			if (!datiAzienda[1].equals("")) {
				psInsUpdA.setString(9, datiAzienda[1].toString().substring(0, 9));
			} else {
				psInsUpdA.setString(9, "");
			}
			psInsUpdA.setString(10, datiAzienda[2].toString().substring(0, 9));
			// LIQUAA receives the period label derived from the month: the month itself, a quarter
			// label such as 2T, or blank.
			psInsUpdA.setString(11, getPeriodoLiquidazione(month));

			psInsUpdA.executeUpdate();
			
		} catch (SQLException e) {
			log.error("Errore in scrittura file CGETA00F per riestrazione: " + e);
		} finally {
			try {
				ps.close();
				rs.close();
				ps = null;
				rs = null;
				if (!psInsUpdA.isClosed()) {
					psInsUpdA.close();
				}
			} catch (SQLException e) {
				log.error("Errore in chiusura cursori - scrittura file CGETA00F per riestrazione: " + e);
			}
		}
		
		// Stays null if an exception is thrown before the progressive is computed.
		return newProgressive;

	}

	/*
	 * private static void retrievingDescriptionStructure()
	 * Ritorno tipo void Input: void Scopi: ottenere le posizioni di TPGI, AAPR e
	 * NONP nel campo DSUP
	 */
	private static void retrievingDescriptionStructure() {

		try {

			// selectAbfmt00f must already be set; prepareSqlString assigns it just before calling
			// this method.
			psAbfmt = StatementFactory.newPreparedStatement(selectAbfmt00f);
			rsAbfmt = psAbfmt.executeQuery();

			rsAbfmt.next();

			if (rsAbfmt.getString("DESCAF") != null) {
				String description = rsAbfmt.getString("DESCAF").trim();
				// indexOf is 0-based and SQL SUBSTR is 1-based, hence the +1: a marker found at
				// index 10 gives position 11.
				tpgiPosition = String.valueOf(description.indexOf("*G") + 1);
				aaprPosition = String.valueOf(description.indexOf("*A") + 1);
				nonpPosition = String.valueOf(description.indexOf("*NONP>>") + 1);
			}

		} catch (SQLException e) {
			log.error("Errore in reperimento struttura descrizione per movimento dogana da ABFMT00F: " + e);
		} finally {
			try {
				psAbfmt.close();
				rsAbfmt.close();
				psAbfmt = null;
				rsAbfmt = null;
			} catch (SQLException e) {
				log.error("Errore in chiusura cursori - reperimento struttura descrizione per movimento dogana da ABFMT00F: " + e);
			}
		}

	}

	/*
	 * private static void setAccount(String fornitoreSel) Ritorno
	 * tipo void Input: conto fornitore Scopi: ottenere informazioni conto per
	 * valorizzare identificativi e denominazione della controparte
	 */
	private static void setAccount(String fornitoreSel) {

		// Joins the account with CGANA01F and CGPCO00F on the account code; only the first row is
		// read.
		sqlCgana = "select * from " + SqlLibrary.getInstance().getFileLibraryName("CGANA00F")
				+ " LEFT JOIN " + SqlLibrary.getInstance().getFileLibraryName("CGANA01F") + " ON CONTCA = CONTCB"
				+ " LEFT JOIN " + SqlLibrary.getInstance().getFileLibraryName("CGPCO00F") + " ON CONTCA = CONTCP"
				+ " WHERE CONTCA = ?";

		try {

			psCgana = StatementFactory.newPreparedStatement(sqlCgana);
			psCgana.setString(1, fornitoreSel);
			rsCgana = psCgana.executeQuery();

			rsCgana.next();

			// Parameters 9-12 (NIEMBB, CIEMBB, TPEMBB, IDEMBB) and 29-32 (NICOBB, CICOBB, TPCOBB,
			// IDCOBB) get the same values, so issuer and counterpart both describe this account.
			// This overwrites what writeCgetb00f bound earlier for the row.
			if (rsCgana.getString("CISOCA").equals("ES")) {

				psInsB.setString(9, rsCgana.getString("PIVACA").substring(0, 9));
				psInsB.setString(10, "");
				psInsB.setString(11, "");
				psInsB.setString(12, "");

				psInsB.setString(29, rsCgana.getString("PIVACA").substring(0, 9));
				psInsB.setString(30, "");
				psInsB.setString(31, "");
				psInsB.setString(32, "");

			} else {
				psInsB.setString(9, "");
				psInsB.setString(29, "");

				String idType = "";

				// The identity type is the first two characters of the trimmed RIN4CA. For type 02
				// the identifier is CISOCA followed by PIVACA (XX and 123 give XX123) and
				// CIEMBB/CICOBB stay blank. For other types the code and the number go to separate
				// fields.
				if (rsCgana.getString("RIN4CA").trim().length() > 2) {
					idType = rsCgana.getString("RIN4CA").trim().substring(0, 2);
				} else {
					idType = rsCgana.getString("RIN4CA").trim();
				}

				psInsB.setString(11, idType);
				psInsB.setString(31, idType);

				if (idType.equals("02")) {
					psInsB.setString(10, "");
					psInsB.setString(30, "");
					psInsB.setString(12, rsCgana.getString("PIVACA").trim().isEmpty() ? ""
							: rsCgana.getString("CISOCA").trim().concat(rsCgana.getString("PIVACA").trim()));

					psInsB.setString(32, rsCgana.getString("PIVACA").trim().isEmpty() ? ""
							: rsCgana.getString("CISOCA").trim().concat(rsCgana.getString("PIVACA").trim()));

				} else {

					psInsB.setString(10, rsCgana.getString("CISOCA").trim());
					psInsB.setString(30, rsCgana.getString("CISOCA").trim());
					psInsB.setString(12, rsCgana.getString("PIVACA").trim());
					psInsB.setString(32, rsCgana.getString("PIVACA").trim());
				}
			}

			// DENCBB (parameter 27) is the first name, a space and the surname when PEFSCA is X,
			// otherwise the DSCOCP description. Objects.toString turns NULLs from the LEFT JOINs
			// into empty strings.
			if (rsCgana.getString("PEFSCA").equals("X")) {
				psInsB.setString(27,
						new StringBuilder(String.valueOf(Objects.toString(rsCgana.getString("NOMSCB"), "").trim())).append(" ")
								.append(Objects.toString(rsCgana.getString("COGSCB"), "").trim()).toString());
			} else {
				psInsB.setString(27, Objects.toString(rsCgana.getString("DSCOCP"), "").trim());
			}

		} catch (SQLException e) {
			log.error("Errore in aggiornamento informazioni conto per bolla doganale: " + e);
		} finally {
			// Under JDBC, closing the statement also closes the result set it produced.
			StatementFactory.close(new Statement[] { psCgana });
		}

	}

	/*
	 * Private Function retrievingGalileoVersion Ritorno tipo void
	 * Input: void Scopi: ottenere il codice versione Galileo
	 */
	private static void retrievingGalileoVersion() {

		try {
			galileoVersion = AbstractInstaller.getSmiVersion();
		} catch (Exception e) {
			log.error("Errore in reperimento versione di Galileo: " + e);
		}

	}

	/*
	 * Private Function retrievingCompanyData Ritorno tipo void
	 * Input: void Scopi: ottenere i dati dell'azienda da ABFIS00F
	 */
	private static void retrievingCompanyData() {

		datiAzienda = new Object[3];

		// Only the first row of ABFIS00F is read.
		sql = "SELECT * FROM " + SqlLibrary.getInstance().getFileLibraryName("ABFIS00F") + " FETCH FIRST 1 ROWS ONLY";

		try {

			ps = StatementFactory.newPreparedStatement(sql);
			rs = ps.executeQuery();

			rs.next();

			// With PEFIFI = S the name is NOMEFI, a space and COGNFI; otherwise it is DENOFI.
			if (rs.getString("PEFIFI").equals("S")) {
				datiAzienda[0] = new String(
						new StringBuilder(String.valueOf(rs.getString("NOMEFI").trim())).append(" ").append(rs.getString("COGNFI").trim()).toString());
			} else {
				datiAzienda[0] = new String(rs.getString("DENOFI").trim());
			}

			datiAzienda[1] = new String(rs.getString("CDFRFI").trim());
			datiAzienda[2] = new String(rs.getString("CDFIFI").trim());

		} catch (SQLException e) {
			log.error("Errore in lettura ABFIS00F (Dati azienza): " + e);
		} finally {

			try {
				rs.close();
				ps.close();
				rs = null;
				ps = null;
			} catch (SQLException e) {
				log.error("Errore in chiusura cursori - lettura ABFIS00F (Dati azienza): " + e);
			}

		}

	}

	/*
	 * Private Function prepareSqlString Ritorno tipo void Input: flag rettifica,
	 * record selezionati Scopi: preparare le stringhe SQL per l'estrazione
	 */
	private static void prepareSqlString(Boolean correction, HashSet<SimpleRecord> elementSelect) {

		String filtersCgmov = null;
		String filtersCgmpi = null;
		Boolean firstFilter = true;
		// Recreated on every call, so values from an earlier correction run are never bound again.
		selectionFilterValues = new ArrayList<Object>();

		if (correction) {
			for (SimpleRecord record : elementSelect) {
				if (!(Boolean) record.get("RETTBB") && record.get("STATBB").equals("I")) {
					if (firstFilter) {
						// The first group begins with " AND " so that trim().substring(4) can
						// later strip the leading "AND ". " AND (a) OR (b)" becomes "(a) OR (b)",
						// which is then appended as " AND ((a) OR (b))".
						filtersCgmov = " AND (TPGICM = ?" + " AND AAPRCM = ?" + " AND NONPCM = ?" + ")";
						filtersCgmpi = " AND (TPGIPI = ?" + " AND AAPRPI = ?" + " AND NONPPI = ?" + ")";
					} else {
						filtersCgmov = filtersCgmov.trim() + " OR (TPGICM = ?"
								+ " AND AAPRCM = ?" + " AND NONPCM = ?" + ")";
						filtersCgmpi = filtersCgmpi.trim() + " OR (TPGIPI = ?"
								+ " AND AAPRPI = ?" + " AND NONPPI = ?" + ")";
					}
					// Three values per selected record, in placeholder order. readInvoicesData
					// binds them from index 3, after the two date bounds.
					selectionFilterValues.add(String.valueOf(record.get("TPGIBB")));
					selectionFilterValues.add(String.valueOf(record.get("AAPRBB")));
					selectionFilterValues.add(new BigDecimal(String.valueOf(record.get("NONPBB")).trim()));
					firstFilter = false;
				}
			}
		}

		// Compongo la stringa SQL di accesso alla CGMOV00F
		selectCgmov00fC = 
			"SELECT DISTINCT " + 
				"COALESCE(FLESGI, '') AS FLESCL, " +
				"COALESCE(SUBSTR(t0.XDATTB, 109, 1), '') AS INCLCL, " + 
				"COALESCE(PIVACA, '') AS PIVACL, " + 
				"COALESCE(CISOCA, '') AS CISOCL, " + 
				"COALESCE(DSCOCP, '') AS DSCOCL, " +
				"COALESCE(NOMSCB, '') AS NOMSCL, " + 
				"COALESCE(COGSCB, '') AS COGSCL, " + 
				"COALESCE(PEFSCA, '') AS PEFSCA, " +
				"COALESCE(RIN3CA, '') AS RIN3CL, " +
				"COALESCE(RIN4CA, '') AS RIN4CL, " + 
				"COALESCE(TDFRCA, '') AS TDFRCL, " + 
				"COALESCE(TDFECA, '') AS TDFECL, " + 
				"COALESCE(TPRTCA, '') AS TPRTCL, " + 
				"COALESCE(OFR1CA, '') AS OFR1CL, " +
				"COALESCE(OFR2CA, '') AS OFR2CL, " + 
				"COALESCE(OFR3CA, '') AS OFR3CL, " +
				"COALESCE(OFE1CA, '') AS OFE1CL, " + 
				"COALESCE(OFE2CA, '') AS OFE2CL, " +
				"COALESCE(OFE3CA, '') AS OFE3CL, " + 
				"COALESCE(FLALCA, '') AS FLALCL, " +
				"CASE WHEN CONSCL <> '' AND SUBSTR(t1.XDATTB, 57, 1) = 'A' THEN CONSCL ELSE CONTCL END AS CONTCL, " + 
				"CASE WHEN CONSCL <> '' THEN 'S' ELSE '' END AS SOSTCL, " +
				"COALESCE(DECIMAL(DECIMAL(SUBSTR(t0.XDATTB, 29, 4), 4)/ 100, 4, 2), 0) AS ALIQCL,  " + 
				"SUBSTR(t1.XDATTB, 120, 1) AS RECARGO, " + 
				"COALESCE(ESENCI, '') AS ESENCL, " + 
				"COALESCE(NONSCI, '') AS NONSCL, " + 
				"COALESCE(ASSOCI, '') AS ASSOCL, " +
				"COALESCE(TPCECI, '') AS TPCECL, " + 
				"COALESCE(BNIVCI, 'N') AS BNIVCL, " + 
				"COALESCE(SUBSTR(t0.XDATTB, 111, 2), '') AS TPASCL, " +
				"CASE WHEN SUBSTR(t1.XDATTB, 57, 1) <> 'A' THEN '' ELSE 'A' END AS TGIOCL, " +
				"DTDOCL, NRDOCL, ";
				
				// compareTo on the version text is lexicographic, not numeric. NDOCCL and NPROCL
				// are added only when the text sorts after V900000, and the outer list and the
				// inner select must add them under the same test or the column names would not
				// resolve.
				if (galileoVersion.toString().compareTo("V900000") > 0) {
					selectCgmov00fC += "NDOCCL, ";
				}
				
				// In the outer list, CONTCL is the substitute account CONSCL when CONSCL is not
				// blank and position 57 of the register's 01GI entry is A; otherwise it is the
				// movement account. SOSTCL is S whenever CONSCL is not blank, and TGIOCL is A
				// exactly when that position 57 is A.
				selectCgmov00fC +=
				"DTRGCL, TPGICL, AAPRCL, NONPCL, ";
				
				if (galileoVersion.toString().compareTo("V900000") > 0) {
					selectCgmov00fC += "NPROCL, ";
				}
				
				// ALIQCL reads four characters at position 29 of the 01CI entry as a number,
				// divides it by 100 and keeps two decimals, so 2200 gives 22.00. A tax code with
				// no table entry gives 0.
				selectCgmov00fC +=
				"NRRGCL, DTIVCL, CONTCL, " +
				" IMPOCL, IMPSCL, DEDUCL, CDIVCL, DSUPCL, CONSCL, CAUSCL " +
			"FROM " +
				"(SELECT " +
					"DTDOCM AS DTDOCL, " +
					"NRDOCM AS NRDOCL, ";
		
					if (galileoVersion.toString().compareTo("V900000") > 0) {
						selectCgmov00fC += "NDOCCM AS NDOCCL, ";
					}
		
					selectCgmov00fC +=
					"DTRGCM AS DTRGCL, " +
					"TPGICM AS TPGICL, " +
					"AAPRCM AS AAPRCL, " +
					"NONPCM AS NONPCL, ";
		
					if (galileoVersion.toString().compareTo("V900000") > 0) {
						selectCgmov00fC += "NPROCM AS NPROCL, ";
					}
		
					// DEDUCL is IMPSCM minus INDECM percent of it; a tax of 100 with INDECM 40
					// gives 60.
					selectCgmov00fC +=
					"NRRGCM AS NRRGCL, " +
					"DTIVCM AS DTIVCL, " +
					"CONTCM AS CONTCL, " +
					"CAUSCM AS CAUSCL, " +
					"IMPOCM AS IMPOCL, " +
					"IMPSCM AS IMPSCL, " +
					"IMPSCM - (IMPSCM * INDECM / 100) AS DEDUCL, " +
					"CDIVCM AS CDIVCL, " +
					"DSUPCM AS DSUPCL, " +
					"CONSCM AS CONSCL " +
				"FROM " + SqlLibrary.getInstance().getFileLibraryName("CGMOV00F") + " " +
				"WHERE " +
					"TPMVCM = 'I' AND " +
					"DTRGCM <> 0 AND DTRGCM >= ? AND DTRGCM <= ?";
		
		// In correction mode the selected operations narrow the inner select, and the two date
		// bounds remain parameters 1 and 2.
		if (filtersCgmov != null) {
			selectCgmov00fC = selectCgmov00fC.trim() + " AND (" + filtersCgmov.trim().substring(4) + ")";
		}
					
		// The account joins repeat the CONTCL CASE, so counterpart data come from whichever
		// account CONTCL resolves to. The ORDER BY places rows with the same date, year, register
		// and operation next to each other in row-number order, and the header detection in
		// readInvoicesData relies on that.
		selectCgmov00fC +=
				") AS CGMOVX " +
					"LEFT JOIN " + SqlLibrary.getInstance().getFileLibraryName("SMTAB00F") + " t0 ON t0.XTIPTB = '01CI' AND t0.XCODTB = CDIVCL " +
					"LEFT JOIN " + SqlLibrary.getInstance().getFileLibraryName("CGETN00F") + " ON CDGACI = CDIVCL " +
					"LEFT JOIN " + SqlLibrary.getInstance().getFileLibraryName("CGDTG00F") + " ON CDGAGI = TPGICL " + 
					"LEFT JOIN " + SqlLibrary.getInstance().getFileLibraryName("SMTAB00F") + " t1 ON t1.XTIPTB = '01GI' AND t1.XCODTB = TPGICL " + 
					"LEFT JOIN " + SqlLibrary.getInstance().getFileLibraryName("CGETO00F") + " ON CDGACA = CAUSCL " +
					"LEFT JOIN " + SqlLibrary.getInstance().getFileLibraryName("CGANA00F") + " ON CONTCA = CASE WHEN CONSCL <> '' AND SUBSTR(t1.XDATTB, 57, 1) = 'A' THEN CONSCL ELSE CONTCL END " +
					"LEFT JOIN " + SqlLibrary.getInstance().getFileLibraryName("CGPCO00F") + " ON CONTCP = CASE WHEN CONSCL <> '' AND SUBSTR(t1.XDATTB, 57, 1) = 'A' THEN CONSCL ELSE CONTCL END " +
					"LEFT JOIN " + SqlLibrary.getInstance().getFileLibraryName("CGANA01F") + " ON CONTCB = CASE WHEN CONSCL <> '' AND SUBSTR(t1.XDATTB, 57, 1) = 'A' THEN CONSCL ELSE CONTCL END " +
					"ORDER BY DTRGCL, AAPRCL, TPGICL, NONPCL, NRRGCL";
		
		// In correction mode with no qualifying selection the query is blanked, and
		// readInvoicesData skips the CGMOV00F pass.
		if (filtersCgmov == null && correction) {
			selectCgmov00fC = "";
		}
		
		// Compongo la stringa SQL di accesso alla CGMPI00F
		selectCgmpi00fC = 
				"SELECT DISTINCT " + 
					"COALESCE(FLESGI, '') AS FLESCL, " +
					"COALESCE(SUBSTR(t0.XDATTB, 109, 1), '') AS INCLCL, " + 
					"COALESCE(PIVACA, '') AS PIVACL, " + 
					"COALESCE(CISOCA, '') AS CISOCL, " + 
					"COALESCE(DSCOCP, '') AS DSCOCL, " +
					"COALESCE(NOMSCB, '') AS NOMSCL, " + 
					"COALESCE(COGSCB, '') AS COGSCL, " + 
					"COALESCE(PEFSCA, '') AS PEFSCA, " +
					"COALESCE(RIN3CA, '') AS RIN3CL, " +
					"COALESCE(RIN4CA, '') AS RIN4CL, " + 
					"COALESCE(TDFRCA, '') AS TDFRCL, " + 
					"COALESCE(TDFECA, '') AS TDFECL, " + 
					"COALESCE(TPRTCA, '') AS TPRTCL, " + 
					"COALESCE(OFR1CA, '') AS OFR1CL, " +
					"COALESCE(OFR2CA, '') AS OFR2CL, " + 
					"COALESCE(OFR3CA, '') AS OFR3CL, " +
					"COALESCE(OFE1CA, '') AS OFE1CL, " + 
					"COALESCE(OFE2CA, '') AS OFE2CL, " +
					"COALESCE(OFE3CA, '') AS OFE3CL, " + 
					"COALESCE(FLALCA, '') AS FLALCL, " +
					"CONTCL, " + 
					"COALESCE(DECIMAL(DECIMAL(SUBSTR(t0.XDATTB, 29, 4), 4)/ 100, 4, 2), 0) AS ALIQCL,  " + 
					"SUBSTR(t1.XDATTB, 120, 1) AS RECARGO, " + 
					"'' AS SOSTCL, " + 
					"COALESCE(ESENCI, '') AS ESENCL, " + 
					"COALESCE(NONSCI, '') AS NONSCL, " + 
					"COALESCE(ASSOCI, '') AS ASSOCL, " +
					"COALESCE(TPCECI, '') AS TPCECL, " + 
					"COALESCE(BNIVCI, 'N') AS BNIVCL, " + 
					"COALESCE(SUBSTR(t0.XDATTB, 111, 2), '') AS TPASCL, " +
					"CASE WHEN SUBSTR(t1.XDATTB, 57, 1) <> 'A' THEN '' ELSE 'A' END AS TGIOCL, " +
					"DTDOCL, NRDOCL, ";
					
					// Mirrors the CGMOV00F query for CGMPI00F but without a substitute account:
					// SOSTCL is always blank, CONSCL is not selected, and the account joins use
					// CONTCL directly.
					if (galileoVersion.toString().compareTo("V900000") > 0) {
						selectCgmpi00fC += "NDOCCL, ";
					}
					
					selectCgmpi00fC +=
					"DTRGCL, TPGICL, AAPRCL, NONPCL, ";
					
					if (galileoVersion.toString().compareTo("V900000") > 0) {
						selectCgmpi00fC += "NPROCL, ";
					}
					
					selectCgmpi00fC +=
					"NRRGCL, DTIVCL, CONTCL, " +
					" IMPOCL, IMPSCL, DEDUCL, CDIVCL, DSUPCL, CAUSCL " +
				"FROM " +
					"(SELECT " +
						"DTDOPI AS DTDOCL, " +
						"NRDOPI AS NRDOCL, ";
			
						if (galileoVersion.toString().compareTo("V900000") > 0) {
							selectCgmpi00fC += "NDOCPI AS NDOCCL, ";
						}
			
						selectCgmpi00fC +=
						"DTRGPI AS DTRGCL, " +
						"TPGIPI AS TPGICL, " +
						"AAPRPI AS AAPRCL, " +
						"NONPPI AS NONPCL, ";
			
						if (galileoVersion.toString().compareTo("V900000") > 0) {
							selectCgmpi00fC += "NPROPI AS NPROCL, ";
						}
			
						selectCgmpi00fC +=
						"NRRGPI AS NRRGCL, " +
						"DTIVPI AS DTIVCL, " +
						"CONTPI AS CONTCL, " +
						"CAUSPI AS CAUSCL, " +
						"IMPOPI AS IMPOCL, " +
						"IMPSPI AS IMPSCL, " +
						"IMPSPI - (IMPSPI * INDEPI / 100) AS DEDUCL, " +
						"CDIVPI AS CDIVCL, " +
						"DSUPPI AS DSUPCL " +
					"FROM " + SqlLibrary.getInstance().getFileLibraryName("CGMPI00F") + " " +
					"WHERE " +
						"TPMVPI = 'I' AND " +
						"DTRGPI <> 0 AND DTRGPI >= ? AND DTRGPI <= ?";
			
			if (filtersCgmpi != null) {
				// Same filter-stripping trick as for CGMOV00F, with the PI column names.
				selectCgmpi00fC = selectCgmpi00fC.trim() + " AND (" + filtersCgmpi.trim().substring(4) + ")";
			}
						
			selectCgmpi00fC +=
					") AS CGMOVX " +
						"LEFT JOIN " + SqlLibrary.getInstance().getFileLibraryName("SMTAB00F") + " t0 ON t0.XTIPTB = '01CI' AND t0.XCODTB = CDIVCL " +
						"LEFT JOIN " + SqlLibrary.getInstance().getFileLibraryName("CGETN00F") + " ON CDGACI = CDIVCL " +
						"LEFT JOIN " + SqlLibrary.getInstance().getFileLibraryName("CGDTG00F") + " ON CDGAGI = TPGICL " + 
						"LEFT JOIN " + SqlLibrary.getInstance().getFileLibraryName("SMTAB00F") + " t1 ON t1.XTIPTB = '01GI' AND t1.XCODTB = TPGICL " + 
						"LEFT JOIN " + SqlLibrary.getInstance().getFileLibraryName("CGETO00F") + " ON CDGACA = CAUSCL " +
						"LEFT JOIN " + SqlLibrary.getInstance().getFileLibraryName("CGPCO00F") + " ON CONTCP = CONTCL " +
						"LEFT JOIN " + SqlLibrary.getInstance().getFileLibraryName("CGANA00F") + " ON CONTCA = CONTCL " +
						"LEFT JOIN " + SqlLibrary.getInstance().getFileLibraryName("CGANA01F") + " ON CONTCB = CONTCL " +
						"ORDER BY DTRGCL, AAPRCL, TPGICL, NONPCL, NRRGCL";
		
		// As for CGMOV00F, an empty correction selection blanks the query so its pass is skipped.
		if (filtersCgmpi == null && correction) {
			selectCgmpi00fC = "";
		}
		
		// Compongo la stringa SQL di accesso alla CGETB00F
		insertCgetb00f = "INSERT INTO " + SqlLibrary.getInstance().getFileLibraryName("CGETB00F")
				+ " (ANNOBB, MESEBB, TPIVBB, PROGBB, EMRCBB, TPGIBB, AAPRBB, NONPBB, NIEMBB, CIEMBB, TPEMBB, IDEMBB,"
				+ " SERIBB, DTFTBB, TPFTBB, DSTFBB, TPRTBB, DTOPBB, TPO1BB, TPO2BB, TPO3BB, IMPOBB, DSUPBB, EMTRBB,"
				+ " DDESBB, CUPOBB, DENCBB, NIRLBB, NICOBB, CICOBB, TPCOBB, IDCOBB, TPESBB, CLSOBB, DTRGBB, DOGABB,"
				+ " CONTBB, DT01BB, DTMNBB, UTENBB, CDOGBB, FASIBB, DIINBB, MACRBB, FATEBB, SEIDBB) "
				+ " VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,"
				+ " ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

		// For each rate row 01-06, the AL/IM/IS/AR/IR/BE columns take rate, taxable, tax, recargo
		// rate, recargo tax and investment flag. AJ..BJ hold the same six for the substitute
		// account, and AS..SS hold rate, taxable and tax for services. The WHERE matches the
		// previous row's key with ANNUBB bound to 0.
		updateCgetb00f = "UPDATE " + SqlLibrary.getInstance().getFileLibraryName("CGETB00F") + " SET"
				+ " AL01BB = ?, IM01BB = ?, IS01BB = ?, AR01BB = ?, IR01BB = ?, BE01BB = ?,"
				+ " AL02BB = ?, IM02BB = ?, IS02BB = ?, AR02BB = ?, IR02BB = ?, BE02BB = ?,"
				+ " AL03BB = ?, IM03BB = ?, IS03BB = ?, AR03BB = ?, IR03BB = ?, BE03BB = ?,"
				+ " AL04BB = ?, IM04BB = ?, IS04BB = ?, AR04BB = ?, IR04BB = ?, BE04BB = ?,"
				+ " AL05BB = ?, IM05BB = ?, IS05BB = ?, AR05BB = ?, IR05BB = ?, BE05BB = ?,"
				+ " AL06BB = ?, IM06BB = ?, IS06BB = ?, AR06BB = ?, IR06BB = ?, BE06BB = ?,"
				+ " AJ01BB = ?, IJ01BB = ?, SJ01BB = ?, RJ01BB = ?, EJ01BB = ?, BJ01BB = ?,"
				+ " AJ02BB = ?, IJ02BB = ?, SJ02BB = ?, RJ02BB = ?, EJ02BB = ?, BJ02BB = ?,"
				+ " AJ03BB = ?, IJ03BB = ?, SJ03BB = ?, RJ03BB = ?, EJ03BB = ?, BJ03BB = ?,"
				+ " AJ04BB = ?, IJ04BB = ?, SJ04BB = ?, RJ04BB = ?, EJ04BB = ?, BJ04BB = ?,"
				+ " AJ05BB = ?, IJ05BB = ?, SJ05BB = ?, RJ05BB = ?, EJ05BB = ?, BJ05BB = ?,"
				+ " AJ06BB = ?, IJ06BB = ?, SJ06BB = ?, RJ06BB = ?, EJ06BB = ?, BJ06BB = ?,"
				+ " AS21BB = ?, IS21BB = ?, SS21BB = ?," + " AS22BB = ?, IS22BB = ?, SS22BB = ?,"
				+ " AS23BB = ?, IS23BB = ?, SS23BB = ?," + " AS24BB = ?, IS24BB = ?, SS24BB = ?,"
				+ " AS25BB = ?, IS25BB = ?, SS25BB = ?," + " AS26BB = ?, IS26BB = ?, SS26BB = ?,"
				+ " IVDTBB = ?," + " IMESBB = ?," + " IMES2BB = ?," + " IMES3BB = ?," + " IMES4BB = ?,"
				+ " IMES5BB = ?," + " IMES6BB = ?," + " IMES7BB = ?," + " INS1BB = ?, INS2BB = ?,"
				+ " TPESBB = ?," + " TPES2BB = ?," + " TPES3BB = ?," + " TPES4BB = ?," + " TPES5BB = ?,"
				+ " TPES6BB = ?," + " TPES7BB = ?," + " CLSOBB = ?," + " IME2BB = ?," + " IME22BB = ?,"
				+ " IME23BB = ?," + " IME24BB = ?," + " IME25BB = ?," + " IME26BB = ?," + " IME27BB = ?,"
				+ " SNS1BB = ?, SNS2BB = ?," + " TPE2BB = ?," + " TPE22BB = ?," + " TPE23BB = ?,"
				+ " TPE24BB = ?," + " TPE25BB = ?," + " TPE26BB = ?," + " TPE27BB = ?,"
				+ " CLS2BB = ?, DESGBB = ? WHERE" + " ANNOBB = ? AND MESEBB = ? AND TPIVBB = ? AND PROGBB = ? AND TPGIBB = ?"
				+ " AND AAPRBB = ? AND NONPBB = ? AND ANNUBB = ?";

		// Used below V900000. Each returns at most one note text, taken from row 1 of the
		// operation after its prefix.
		selectCgmov01fNRDOC =
				"SELECT TRIM(SUBSTR(DSAGCC, 7)) AS DSAGCC " +
						"FROM " + SqlLibrary.getInstance().getFileLibraryName("CGMOV01F") + " " +
						"WHERE AAPRCC = ? AND TPGICC = ? AND NONPCC = ? AND NRRGCC = 1 AND SUBSTR(DSAGCC, 1, 6) = 'NRDOC:' " +
						"FETCH FIRST 1 ROWS ONLY";

		selectCgmov01fDTDOC =
				"SELECT TRIM(SUBSTR(DSAGCC, 7)) AS DSAGCC " +
						"FROM " + SqlLibrary.getInstance().getFileLibraryName("CGMOV01F") + " " +
						"WHERE AAPRCC = ? AND TPGICC = ? AND NONPCC = ? AND NRRGCC = 1 AND SUBSTR(DSAGCC, 1, 6) = 'DTDOC:' " +
						"FETCH FIRST 1 ROWS ONLY";

		selectCgmov01fCDFOR =
				"SELECT TRIM(SUBSTR(DSAGCC, 7)) AS DSAGCC " +
						"FROM " + SqlLibrary.getInstance().getFileLibraryName("CGMOV01F") + " " +
						"WHERE AAPRCC = ? AND TPGICC = ? AND NONPCC = ? AND NRRGCC = 1 AND SUBSTR(DSAGCC, 1, 6) = 'CDFOR:' " +
						"FETCH FIRST 1 ROWS ONLY";

		// Query per ottenere il numero di conti delle bolle associate alla fattura che si sta
		// analizzando
		if (galileoVersion.toString().compareTo("V900000") > 0) {
			// Above V900000 the links come from CGLEG00F. The invoice is matched on
			// AAP200/TPG200/NON200, only links with blank TPG100 count, and row 1 of each linked
			// movement in CGMOV00F supplies its account.
			selectCgleg00fC = "SELECT COUNT(DISTINCT CONTCM) AS NUM " +
							"FROM " + SqlLibrary.getInstance().getFileLibraryName("CGLEG00F") + " " +
							"LEFT JOIN " + SqlLibrary.getInstance().getFileLibraryName("CGMOV00F") + " ON " +
							"DTRGCM = DTO100 " +
							"AND NONPCM = NON100 " +
							"AND NRRGCM = 1 " +
							"WHERE AAP200 = ? AND TPG200 = ? AND NON200 = ? AND TPG100 = ''";
		}

		// Query per ottenere il conto relativo alla bolla associata alla fattura
		// che si sta analizzando
		if (galileoVersion.toString().compareTo("V900000") > 0) {
			selectCgleg00fContoC = "SELECT DISTINCT CONTCM AS CONTCM " +
						"FROM " + SqlLibrary.getInstance().getFileLibraryName("CGLEG00F") + " " +
						"LEFT JOIN " + SqlLibrary.getInstance().getFileLibraryName("CGMOV00F") + " ON " +
						"DTRGCM = DTO100 " +
						"AND NONPCM = NON100 " +
						"AND NRRGCM = 1 " +
						"WHERE AAP200 = ? AND TPG200 = ? AND NON200 = ? AND TPG100 = ''";
		}

		if (galileoVersion.toString().compareTo("V900000") > 0) {
			selectCgleg00fDataC =
					"SELECT DTDOCM, NDOCCM " +
							"FROM " + SqlLibrary.getInstance().getFileLibraryName("CGLEG00F") + " " +
							"LEFT JOIN " + SqlLibrary.getInstance().getFileLibraryName("CGMOV00F") + " ON " +
							"DTRGCM = DTO100 " +
							"AND NONPCM = NON100 " +
							"AND NRRGCM = 1 " +
							"WHERE AAP200 = ? AND TPG200 = ? AND NON200 = ? AND TPG100 = ''";
		} else {
			selectAbfmt00f = "SELECT DESCAF " + "FROM "
					+ SqlLibrary.getInstance().getFileLibraryName("ABFMT00F")
					+ " WHERE NFILAF = 'CGMOV00F' AND NFLDAF = 'DSUPCM' AND NPGMAF = 'CGED' AND NRRIAF = 1";

			// The marker positions must be known before the two bolla queries below are built,
			// since they are spliced into the SQL text rather than bound.
			if (galileoVersion.toString().compareTo("V900000") < 0) {
				// Ottengo le posizioni di TPGI, AAPR e NONP nel campo DSUP
				retrievingDescriptionStructure();
			}

			// Counts the distinct accounts with CLFOCP = F among movements with a blank register
			// whose DSUPCM holds the invoice's register, year and seven-character operation number
			// at the marker positions.
			selectCgmov00fBolla = "SELECT COUNT(DISTINCT CONTCM) AS NUM " + "FROM "
					+ SqlLibrary.getInstance().getFileLibraryName("CGMOV00F") + " " + "LEFT JOIN "
					+ SqlLibrary.getInstance().getFileLibraryName("CGPCO00F") + " ON CONTCM = CONTCP"
					+ " WHERE CLFOCP = 'F' AND TPGICM = '' AND " + "SUBSTR(DSUPCM, " + tpgiPosition + ", 1) = ? AND "
					+ "SUBSTR(DSUPCM, " + aaprPosition + ", 1) = ? AND " + "SUBSTR(DSUPCM, " + nonpPosition
					+ ", 7) = ?";

			selectCgmov00fBollaConto = "SELECT DISTINCT CONTCM AS CONTCM " + "FROM "
					+ SqlLibrary.getInstance().getFileLibraryName("CGMOV00F") + " " + "LEFT JOIN "
					+ SqlLibrary.getInstance().getFileLibraryName("CGPCO00F") + " ON CONTCM = CONTCP"
					+ " WHERE CLFOCP = 'F' AND TPGICM = '' AND " + "SUBSTR(DSUPCM, " + tpgiPosition + ", 1) = ? AND "
					+ "SUBSTR(DSUPCM, " + aaprPosition + ", 1) = ? AND " + "SUBSTR(DSUPCM, " + nonpPosition
					+ ", 7) = ?";

		}

	}

	/*
	 * Private Function checkExtraction Ritorno tipo void Input:
	 * anno e mese Scopi: controllare se esiste già un'estrazione relativa all'anno e al
	 * mese passato come parametro
	 */
	private static void checkExtraction(String year, String month) {

		sql = "SELECT * " + "FROM " + SqlLibrary.getInstance().getFileLibraryName("CGETA00F") + " " + "WHERE ANNOAA = ?"
				+ " AND MESEAA = ?" + " AND TPIVAA = 'A0' AND PROGAA = 1";

		try {

			ps = StatementFactory.newPreparedStatement(sql);
			ps.setString(1, year);
			ps.setString(2, month);
			rs = ps.executeQuery();

			// If the query fails, extractionFound keeps its value from the previous run.
			if (rs.next()) {
				extractionFound = true;
			} else {
				extractionFound = false;
			}

		} catch (SQLException e) {
			log.error("Errore in controllo se presente estrazione (CGETA00F): " + e);
		} finally {

			try {
				rs.close();
				ps.close();
				rs = null;
				ps = null;
			} catch (SQLException e) {
				log.error("Errore in chiusura cursori - controllo se presente estrazione (CGETA00F): " + e);
			}

		}

	}

	/*
	 * Private Function writeUpdateExtractionFileA Ritorno tipo BigDecimal
	 * (progressivo) Input: anno, mese, estrazione presente Scopi: scrivere /
	 * aggiornare il file relativo alla testata di A0 sulla tabella CGETA00F
	 */
	private static BigDecimal writeUpdateExtractionFileA(String year, String month, Boolean extractionFound) {
		
		if (extractionFound) {
			// An existing header only gets a new extraction date, a blank status and the
			// recomputed period; the name and identifiers written at insert time are kept.
			insertCgeta00f = "UPDATE " + SqlLibrary.getInstance().getFileLibraryName("CGETA00F")
					+ " SET DTESAA = ?, STATAA = ?, LIQUAA = ? " + " WHERE ANNOAA = ? AND MESEAA = ? AND TPIVAA = ? AND PROGAA = ?";
		} else {
			insertCgeta00f = "INSERT INTO "
					+ SqlLibrary.getInstance().getFileLibraryName("CGETA00F")
					+ " (ANNOAA, MESEAA, TPIVAA, PROGAA, DTESAA, DXMLAA, STATAA, DENOAA, NIRLAA, PIVAAA, LIQUAA)"
					+ " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		}

		try {

			psInsUpdA = StatementFactory.newPreparedStatement(insertCgeta00f);

			if (extractionFound) {
				dateFormatter.setValue(date);

				psInsUpdA.setBigDecimal(1, new BigDecimal(dateFormatter.getEditString()));
				psInsUpdA.setString(2, "");
				psInsUpdA.setString(3, getPeriodoLiquidazione(month));
				psInsUpdA.setBigDecimal(4, new BigDecimal(year));
				psInsUpdA.setBigDecimal(5, new BigDecimal(month));
				psInsUpdA.setString(6, "A0");
				psInsUpdA.setBigDecimal(7, new BigDecimal(1));
			} else {
				psInsUpdA.setBigDecimal(1, new BigDecimal(year));
				psInsUpdA.setBigDecimal(2, new BigDecimal(month));
				psInsUpdA.setString(3, "A0");
				psInsUpdA.setBigDecimal(4, new BigDecimal(1));
				dateFormatter.setValue(date);
				psInsUpdA.setBigDecimal(5, new BigDecimal(dateFormatter.getEditString()));
				psInsUpdA.setBigDecimal(6, new BigDecimal(0));
				psInsUpdA.setString(7, "");
				psInsUpdA.setString(8, datiAzienda[0].toString());
				if (!datiAzienda[1].equals("")) {
					psInsUpdA.setString(9, datiAzienda[1].toString().substring(0, 9));
				} else {
					psInsUpdA.setString(9, "");
				}
				psInsUpdA.setString(10, datiAzienda[2].toString().substring(0, 9));
				psInsUpdA.setString(11, getPeriodoLiquidazione(month));
			}

			psInsUpdA.executeUpdate();

		} catch (SQLException e) {
			log.error("Errore in scrittura/aggiornamento file CGETA00F: " + e);
		} finally {

			try {
				psInsUpdA.close();
				psInsUpdA = null;
			} catch (SQLException e) {
				log.error("Errore in chiusura cursori - scrittura/aggiornamento file CGETA00F: " + e);
			}

		}
		
		// The A0 header always uses progressive 1, whatever the outcome of the statement above.
		return new BigDecimal(1);

	}

	/*
	 * Private Function getPeriodoLiquidazione Ritorno tipo String input: String
	 * month rappresentante il mese da cui estrarre i dati Scopi: ottenere il
	 * periodo di liquidazione
	 */
	private static String getPeriodoLiquidazione(String month) {

		try {

			// Reads the single character at position 32 of the 01DV table entry D.
			selectTableDv = "SELECT SUBSTR(XDATTB, 32, 1) AS LIQU " + "FROM "
					+ SqlLibrary.getInstance().getFileLibraryName("SMTAB00F") + " "
					+ "WHERE XTIPTB = '01DV' AND XCODTB = 'D'";

			psTableDv = StatementFactory.newPreparedStatement(selectTableDv);
			rsTableDv = psTableDv.executeQuery();

			// When no row exists, next() returns false and the getString below throws, so the
			// catch returns an empty period.
			rsTableDv.next();

			if (rsTableDv.getString("LIQU") == null) {
				return "";
			}

			return getDbValueForPeriod(rsTableDv.getString("LIQU").trim(), month);

		} catch (SQLException e) {
			log.error("Errore in lettura tabella contabile DV (periodo liquidazione): " + e);
			return "";
		} finally {
			StatementFactory.close(new Statement[] { psTableDv });
		}

	}

	/*
	 * Private Function getDbValueForPeriod Ritorno tipo String
	 * Input: String frequenza dei periodi e String mese selezionato Scopi:
	 * restituire il valore del periodo di liquidazione
	 */
	private static String getDbValueForPeriod(String periodoLiquidazione, String month) {

		// month must be numeric text, since it is parsed to find the quarter.
		int intMonth = new BigDecimal(month).intValue();

		// M returns the month text unchanged, for example "05". T maps months to quarters: 5 falls
		// in 4..6 and gives 2T. Any other code, or a T month outside 1..12, gives an empty string.
		switch (periodoLiquidazione) {
		case "M":
			return month;
		case "T":
			if (intMonth >= 1 && intMonth <= 3) {
				return "1T";
			}
			if (intMonth >= 4 && intMonth <= 6) {
				return "2T";
			}
			if (intMonth >= 7 && intMonth <= 9) {
				return "3T";
			}
			if (intMonth >= 10 && intMonth <= 12) {
				return "4T";
			}
			break;
		}

		return "";

	}

	/*
	 * Private Function readInvoicesData Ritorno tipo void Input:
	 * anno, mese, tipo invio, flag di estrazione, record selezionati Scopi:
	 * leggere i movimenti iva e scrivere / aggiornare le righe su CGETB00F
	 */
	private static void readInvoicesData(String year, String month, String sendType,
			boolean overwriteChangedData, boolean overwriteSuspendedInvoicesData,
			boolean correction, HashSet<SimpleRecord> elementSelect) {

		// Both bounds are yyyyMMdd numbers built by concatenation, so month must already have two
		// digits. Year y with month 04 gives y0401 and y0431, and since the comparison is numeric,
		// day 31 covers every day of any month.
		BigDecimal dateFrom = new BigDecimal(new StringBuilder(String.valueOf(year)).append(month).append("01")
				.toString());
		BigDecimal dateTo = new BigDecimal(new StringBuilder(String.valueOf(year)).append(month).append("31")
				.toString());

		// La schiera dati iva ha 6 righe (una per aliquota) e le colonne:
		// 0-2 aliquota, imponibile e imposta
		// 3-4 aliquota e imposta recargo
		// 5-7 aliquota, imponibile e imposta in caso di conto sostitutivo

		datiIva = null;
		datiIvaBeniInv = null;
		datiIvaTO = null;
		reverseDatiIva = "";
		reverseDatiIvaTO = "";
		nuovaTestata = true;

		// Each pass prepares its own statements through preparedSqlStatement and closes them
		// afterwards, so the two passes never share open cursors.
		if (!selectCgmov00fC.equals("")) {
			// Creo ed eseguo query per ottenere i dati relativi al file CGMOV00F
			try {
				psCgmovC = StatementFactory.newPreparedStatement(selectCgmov00fC);
				psCgmovC.setBigDecimal(1, dateFrom);
				psCgmovC.setBigDecimal(2, dateTo);
				bindParameters(psCgmovC, 3, selectionFilterValues);
				rsCgmovC = psCgmovC.executeQuery();
			} catch (SQLException e) {
				log.error("Errore in preparazione statement per lettura CGMOV00F: " + e);
			}

			preparedSqlStatement();

			int i = 0;
			reverseDatiIva = "";
			reverseDatiIvaTO = "";

			// These arrays are non-null on the first row, so the new-header branch clears them
			// again; no flush happens while the previous key is still empty.
			datiIva = new BigDecimal[6][10];
			datiIvaBeniInv = new String[6][2];
			datiIvaTO = new BigDecimal[6][8];
			importoEsenteMap = new HashMap<String, BigDecimal>();
			importoEsenteTOMap = new HashMap<String, BigDecimal>();

			// Ciclo su tutti i movimenti di galileo relativi al periodo voluto
			// dall'utente
			try {
				while (rsCgmovC.next()) {

					// A row is used only when FLESCL is blank and three tests pass. Row 1 needs
					// FLALCL other than 1. The register must be of type A, or the row must have no
					// CONSCL. Any row after the first needs INCLCL = *, so a row 2 with a blank
					// INCLCL is skipped and its amounts are not collected.
					if (rsCgmovC.getString("FLESCL").equals("") &&
							((!rsCgmovC.getString("FLALCL").trim().equals("1") && rsCgmovC.getBigDecimal("NRRGCL").intValue() == 1) ||
							(rsCgmovC.getBigDecimal("NRRGCL").intValue() > 1)) &&
							(!rsCgmovC.getString("TGIOCL").trim().equals("") ||
							(rsCgmovC.getString("TGIOCL").trim().equals("") && rsCgmovC.getString("CONSCL").trim().equals(""))) &&
							(rsCgmovC.getBigDecimal("NRRGCL").intValue() == 1 ||
						    ((rsCgmovC.getString("INCLCL").trim().equals("*") && rsCgmovC.getBigDecimal("NRRGCL").intValue() > 1)))
					) {

						// Nuovo giro di testata
						if (!oldVatRegister.equals(rsCgmovC.getString("TPGICL"))
								|| !oldOperationYear.equals(rsCgmovC.getString("AAPRCL"))
								|| oldOperationNumber.intValue() != rsCgmovC.getBigDecimal("NONPCL").intValue()) {

							// When register, year or operation number changes, the amounts
							// collected so far are flushed onto the previous row. The flush
							// happens only if the old key is set and a row was written for it
							// (nuovaTestata false). nuovaTestata then returns to true until the
							// next row 1 is inserted.
							if ((datiIva != null || datiIvaBeniInv != null || datiIvaTO != null)) {
								if (!oldVatRegister.equals("") && !oldOperationYear.equals("")
										&& oldOperationNumber.intValue() != 0) {
									if (!nuovaTestata) {
										updateCgetb00f(year, month, i, sendType);
									}

									nuovaTestata = true;
								}

								// The accumulators restart for the new operation; quotaDeducibile
								// and the not-subject totals are set to zero because
								// prepareCgetb00f adds to them.
								datiIva = null;
								datiIvaBeniInv = null;
								datiIvaTO = null;
								reverseDatiIva = "";
								reverseDatiIvaTO = "";
								quotaDeducibile = new BigDecimal(0);
								importoNonSoggetto1 = new BigDecimal(0);
								importoNonSoggetto2 = new BigDecimal(0);
								importoNonSoggetto1TO = new BigDecimal(0);
								importoNonSoggetto2TO = new BigDecimal(0);
								desgloseTipoOperacion = false;
								datiIva = new BigDecimal[6][10];
								datiIvaBeniInv = new String[6][2];
								datiIvaTO = new BigDecimal[6][8];
								importoEsenteMap = new HashMap<String, BigDecimal>();
								importoEsenteTOMap = new HashMap<String, BigDecimal>();
							}
						}

						// Se si tratta della prima riga della testata
						if (rsCgmovC.getBigDecimal("NRRGCL").intValue() == 1) {
							// writeCgetb00f also stores this row's key in the old* fields, so the
							// next key change flushes the amounts onto this row.
							writeCgetb00f(year, month, sendType);
							nuovaTestata = false;
						} else {
							// Riga di corpo della testata
							if (!rsCgmovC.getString("CDIVCL").trim().isEmpty() && !nuovaTestata) {
								// Body rows with a tax code feed the arrays only after the
								// operation's row 1 was written in this pass. If row 1 was
								// filtered out, nuovaTestata stays true and the operation's body
								// rows are ignored.
								prepareCgetb00f(year, month, i, sendType);
							}
						}
					}
				}
			} catch (SQLException e) {
				log.error("Errore in ciclo di lettura CGMOV00F: " + e);
			}

			// Flushes the last operation of the pass, which no later key change would reach.
			updateCgetb00f(year, month, i, sendType);

			// Chiudo i cursori
			closeCursAfterCgmov();

		}
		
		if (!selectCgmpi00fC.equals("")) {
			// Creo ed eseguo query per ottenere i dati relativi al file CGMPI00F
			try {
				// Second pass over CGMPI00F, with the same date bounds and selection values.
				psCgmovC = StatementFactory.newPreparedStatement(selectCgmpi00fC);
				psCgmovC.setBigDecimal(1, dateFrom);
				psCgmovC.setBigDecimal(2, dateTo);
				bindParameters(psCgmovC, 3, selectionFilterValues);
				rsCgmovC = psCgmovC.executeQuery();
			} catch (SQLException e) {
				log.error("Errore in preparazione statement per lettura CGMPI00F: " + e);
			}

			preparedSqlStatement();

			// Previous-key fields and accumulators are reset, so the first CGMPI00F row always
			// starts a new operation instead of continuing the last CGMOV00F one.
			int i = 1;
			oldYear = new BigDecimal(0);
			oldMonth = new BigDecimal(0);
			oldSendType = "";
			oldProgressive = new BigDecimal(0);
			oldVatRegister = "";
			oldOperationYear = "";
			oldOperationNumber = new BigDecimal(0);
			reverseDatiIva = "";
			reverseDatiIvaTO = "";
			quotaDeducibile = new BigDecimal(0);
			importoNonSoggetto1 = new BigDecimal(0);
			importoNonSoggetto2 = new BigDecimal(0);
			importoNonSoggetto1TO = new BigDecimal(0);
			importoNonSoggetto2TO = new BigDecimal(0);
			desgloseTipoOperacion = false;
			datiIva = new BigDecimal[6][10];
			datiIvaBeniInv = new String[6][2];
			datiIvaTO = new BigDecimal[6][8];
			importoEsenteMap = new HashMap<String, BigDecimal>();
			importoEsenteTOMap = new HashMap<String, BigDecimal>();

			// Ciclo su tutti i movimenti di galileo relativi al periodo voluto
			// dall'utente
			try {
				while (rsCgmovC.next()) {
					// Same filter as the CGMOV00F pass but without the CONSCL test, since this
					// query does not select CONSCL.
					if (rsCgmovC.getString("FLESCL").equals("")
							&& ((!rsCgmovC.getString("FLALCL").trim().equals("1")
									&& rsCgmovC.getBigDecimal("NRRGCL").intValue() == 1)
									|| (rsCgmovC.getBigDecimal("NRRGCL").intValue() > 1))
							&& ((rsCgmovC.getBigDecimal("NRRGCL").intValue() == 1)
									|| ((rsCgmovC.getString("INCLCL").trim().equals("*")
											&& rsCgmovC.getBigDecimal("NRRGCL").intValue() > 1)))) {

						// Nuovo giro di testata
						if (!oldVatRegister.equals(rsCgmovC.getString("TPGICL"))
								|| !oldOperationYear.equals(rsCgmovC.getString("AAPRCL"))
								|| oldOperationNumber.intValue() != rsCgmovC.getBigDecimal("NONPCL").intValue()) {

							if ((datiIva != null || datiIvaBeniInv != null || datiIvaTO != null)) {
								if (!oldVatRegister.equals("") && !oldOperationYear.equals("")
										&& oldOperationNumber.intValue() != 0) {
									if (!nuovaTestata) {
										// Aggiorno gli importi della testata precedente
										updateCgetb00f(year, month, i, sendType);
									}

									nuovaTestata = true;
								}

								datiIva = null;
								datiIvaBeniInv = null;
								reverseDatiIva = "";
								reverseDatiIvaTO = "";
								quotaDeducibile = new BigDecimal(0);
								importoNonSoggetto1 = new BigDecimal(0);
								importoNonSoggetto2 = new BigDecimal(0);
								importoNonSoggetto1TO = new BigDecimal(0);
								importoNonSoggetto2TO = new BigDecimal(0);
								desgloseTipoOperacion = false;
								datiIva = new BigDecimal[6][10];
								datiIvaBeniInv = new String[6][2];
								datiIvaTO = new BigDecimal[6][8];
								importoEsenteMap = new HashMap<String, BigDecimal>();
								importoEsenteTOMap = new HashMap<String, BigDecimal>();
							}
						}

						// Se si tratta della prima riga della testata
						if (rsCgmovC.getBigDecimal("NRRGCL").intValue() == 1) {
							writeCgetb00f(year, month, sendType);

							nuovaTestata = false;
						} else {
							if (!rsCgmovC.getString("CDIVCL").trim().isEmpty() && !nuovaTestata) {
								prepareCgetb00f(year, month, i, sendType);
							}
						}

						i++;
					}
				}
			} catch (SQLException e) {
				log.error("Errore in ciclo di lettura CGMPI00F: " + e);
			}

			// Final flush for the last CGMPI00F operation.
			updateCgetb00f(year, month, i, sendType);

			// Chiudo i cursori
			closeCursAfterCgmpi();
		}

	}

	/*
	 * Private Function bindParameters Ritorno tipo void
	 * Input: statement, indice iniziale, valori Scopi: valorizzare i parametri dei filtri
	 */
	private static void bindParameters(PreparedStatement statement, int start, ArrayList<Object> values) throws SQLException {
		// Binds the values at consecutive indexes from start: BigDecimal values as decimals,
		// anything else as its String.valueOf text. With start 3 and six values, indexes 3 to 8
		// are set.
		int index = start;
		for (Object value : values) {
			if (value instanceof BigDecimal) {
				statement.setBigDecimal(index++, (BigDecimal) value);
			} else {
				statement.setString(index++, String.valueOf(value));
			}
		}
	}

	/*
	 * Private Function closeCursAfterCgmpi() Ritorno tipo void
	 * Input: void Scopi: chiudere i cursori post estrazione da CGMPI00F
	 */
	private static void closeCursAfterCgmpi() {
		// Closes the main cursor and the auxiliary statements of the pass, nulling each field so
		// the next pass or run prepares fresh ones. The auxiliary fields are null-checked because
		// preparedSqlStatement prepares only one version's set.
		try {
			if (!rsCgmovC.isClosed()) {
				rsCgmovC.close();
			}
			if (!psCgmovC.isClosed()) {
				psCgmovC.close();
			}
			rsCgmovC = null;
			psCgmovC = null;
			if (rsCgmov1NRDOC != null) {
				if (!rsCgmov1NRDOC.isClosed()) {
					rsCgmov1NRDOC.close();
				}
			}
			if (psCgmov1NRDOC != null) {
				if (!psCgmov1NRDOC.isClosed()) {
					psCgmov1NRDOC.close();
				}
			}
			rsCgmov1NRDOC = null;
			psCgmov1NRDOC = null;
			if (rsCgmov1DTDOC != null) {
				if (!rsCgmov1DTDOC.isClosed()) {
					rsCgmov1DTDOC.close();
				}
			}
			if (psCgmov1DTDOC != null) {
				if (!psCgmov1DTDOC.isClosed()) {
					psCgmov1DTDOC.close();
				}
			}
			rsCgmov1DTDOC = null;
			psCgmov1DTDOC = null;
			if (rsCgmov1CDFOR != null) {
				if (!rsCgmov1CDFOR.isClosed()) {
					rsCgmov1CDFOR.close();
				}
			}
			if (psCgmov1CDFOR != null) {
				if (!psCgmov1CDFOR.isClosed()) {
					psCgmov1CDFOR.close();
				}
			}
			rsCgmov1CDFOR = null;
			psCgmov1CDFOR = null;
			if (psInsB != null) {
				if (!psInsB.isClosed()) {
					psInsB.close();
				}
			}
			psInsB = null;
			if (psUpdB != null) {
				if (!psUpdB.isClosed()) {
					psUpdB.close();
				}
			}
			psUpdB = null;
			// Closes the CGLEG00F group above V900000 and the bolla group otherwise, matching the
			// choice made in preparedSqlStatement.
			if (galileoVersion.toString().compareTo("V900000") > 0) {
				if (rsCgleg != null) {
					if (!rsCgleg.isClosed()) {
						rsCgleg.close();
					}
				}
				if (psCgleg != null) {
					if (!psCgleg.isClosed()) {
						psCgleg.close();
					}
				}
				rsCgleg = null;
				psCgleg = null;
				if (rsCglegConto != null) {
					if (!rsCglegConto.isClosed()) {
						rsCglegConto.close();
					}
				}
				if (psCglegConto != null) {
					if (!psCglegConto.isClosed()) {
						psCglegConto.close();
					}
				}
				rsCglegConto = null;
				psCglegConto = null;
				if (rsCglegData != null) {
					if (!rsCglegData.isClosed()) {
						rsCglegData.close();
					}
				}
				if (psCglegData != null) {
					if (!psCglegData.isClosed()) {
						psCglegData.close();
					}
				}
				rsCglegData = null;
				psCglegData = null;
			} else {
				if (rsBolla != null) {
					if (!rsBolla.isClosed()) {
						rsBolla.close();
					}
				}
				if (psBolla != null) {
					if (!psBolla.isClosed()) {
						psBolla.close();
					}
				}
				rsBolla = null;
				psBolla = null;
				if (rsBollaConto != null) {
					if (!rsBollaConto.isClosed()) {
						rsBollaConto.close();
					}
				}
				if (psBollaConto != null) {
					if (!psBollaConto.isClosed()) {
						psBollaConto.close();
					}
				}
				rsBollaConto = null;
				psBollaConto = null;
			}

		} catch (SQLException e) {
			log.error("Errore in chiusura cursori post estrazione CGMPI00F: " + e);
		}
		
	}

	/*
	 * Private Function closeCursAfterCgmov() Ritorno tipo void
	 * Input: void Scopi: chiudere i cursori post estrazione
	 */
	private static void closeCursAfterCgmov() {
		try {
			if (!rsCgmovC.isClosed()) {
				rsCgmovC.close();
			}
			if (!psCgmovC.isClosed()) {
				psCgmovC.close();
			}
			rsCgmovC = null;
			psCgmovC = null;
			// Here the CGMOV01F statements are closed only when the version text sorts below
			// V900000; closeCursAfterCgmpi closes them whenever they are non-null.
			if (galileoVersion.toString().compareTo("V900000") < 0) {
				if (rsCgmov1NRDOC != null) {
					if (!rsCgmov1NRDOC.isClosed()) {
						rsCgmov1NRDOC.close();
					}
				}
				if (psCgmov1NRDOC != null) {
					if (!psCgmov1NRDOC.isClosed()) {
						psCgmov1NRDOC.close();
					}
				}
				rsCgmov1NRDOC = null;
				psCgmov1NRDOC = null;
				if (rsCgmov1DTDOC != null) {
					if (!rsCgmov1DTDOC.isClosed()) {
						rsCgmov1DTDOC.close();
					}
				}
				if (psCgmov1DTDOC != null) {
					if (!psCgmov1DTDOC.isClosed()) {
						psCgmov1DTDOC.close();
					}
				}
				rsCgmov1DTDOC = null;
				psCgmov1DTDOC = null;
				if (rsCgmov1CDFOR != null) {
					if (!rsCgmov1CDFOR.isClosed()) {
						rsCgmov1CDFOR.close();
					}
				}
				if (psCgmov1CDFOR != null) {
					if (!psCgmov1CDFOR.isClosed()) {
						psCgmov1CDFOR.close();
					}
				}
				rsCgmov1CDFOR = null;
				psCgmov1CDFOR = null;
			}
			if (!psInsB.isClosed()) {
				psInsB.close();
			}
			psInsB = null;
			if (psUpdB != null) {
				if (!psUpdB.isClosed()) {
					psUpdB.close();
				}
			}
			psUpdB = null;
			if (galileoVersion.toString().compareTo("V900000") > 0) {
				if (rsCgleg != null) {
					if (!rsCgleg.isClosed()) {
						rsCgleg.close();
					}
				}
				if (psCgleg != null) {
					if (!psCgleg.isClosed()) {
						psCgleg.close();
					}
				}
				rsCgleg = null;
				psCgleg = null;
				if (rsCglegConto != null) {
					if (!rsCglegConto.isClosed()) {
						rsCglegConto.close();
					}
				}
				if (psCglegConto != null) {
					if (!psCglegConto.isClosed()) {
						psCglegConto.close();
					}
				}
				rsCglegConto = null;
				psCglegConto = null;
				if (rsCglegData != null) {
					if (!rsCglegData.isClosed()) {
						rsCglegData.close();
					}
				}
				if (psCglegData != null) {
					if (!psCglegData.isClosed()) {
						psCglegData.close();
					}
				}
				rsCglegData = null;
				psCglegData = null;
			} else {
				if (rsBolla != null) {
					if (!rsBolla.isClosed()) {
						rsBolla.close();
					}
				}
				if (psBolla != null) {
					if (!psBolla.isClosed()) {
						psBolla.close();
					}
				}
				rsBolla = null;
				psBolla = null;
				if (rsBollaConto != null) {
					if (!rsBollaConto.isClosed()) {
						rsBollaConto.close();
					}
				}
				if (psBollaConto != null) {
					if (!psBollaConto.isClosed()) {
						psBollaConto.close();
					}
				}
				rsBollaConto = null;
				psBollaConto = null;
			}

		} catch (SQLException e) {
			log.error("Errore in chiusura cursori post estrazione CGMOV00F: " + e);
		}
		
	}

	/*
	 * Private Function preparedSqlStatement() Ritorno tipo void
	 * input: void scopi: preparare gli statement di scrittura / aggiornamento di
	 * CGETB00F e di lettura dei dati collegati
	 */
	private static void preparedSqlStatement() {

		try {
			// Each statement is prepared in its own try, so one logged failure does not stop the
			// others; a field whose preparation fails is left unassigned.
			psInsB = StatementFactory.newPreparedStatement(insertCgetb00f);
		} catch (SQLException e) {
			log.error("Errore in preparazione statement per scrittura CGDTE00F: " + e);
		}

		try {
			psUpdB = StatementFactory.newPreparedStatement(updateCgetb00f);
		} catch (SQLException e) {
			log.error("Errore in preparazione statement per aggiornamento CGDTE00F: " + e);
		}

		// Above V900000 the CGLEG00F lookups are prepared; otherwise the CGMOV01F notes and the
		// DSUPCM bolla queries.
		if (galileoVersion.toString().compareTo("V900000") > 0) {

			try {
				psCgleg = StatementFactory.newPreparedStatement(selectCgleg00fC);
			} catch (SQLException e) {
				log.error(
						"Errore in preparazione statement per lettura CGLEG00F (conta record): " + e);
			}

			try {
				psCglegConto = StatementFactory
						.newPreparedStatement(selectCgleg00fContoC);
			} catch (SQLException e) {
				log.error(
						"Errore in preparazione statement per lettura CGLEG00F (reperimento conto per bolla doganale): "
								+ e);
			}

			try {
				psCglegData = StatementFactory
						.newPreparedStatement(selectCgleg00fDataC);
			} catch (Exception e) {
				log.error(
						"Errore in preparazione statement per lettura CGLEG00F (reperimento data e numero documento per autofattura): "
								+ e);
			}

		} else {

			try {
				psCgmov1NRDOC = StatementFactory.newPreparedStatement(selectCgmov01fNRDOC);
			} catch (SQLException e) {
				log.error(
						"Errore in preparazione statement per lettura CGMOV01F (reperimento numero documento esteso): "
								+ e);
			}

			try {
				psCgmov1DTDOC = StatementFactory.newPreparedStatement(selectCgmov01fDTDOC);
			} catch (SQLException e) {
				log.error(
						"Errore in preparazione statement per lettura CGMOV01F (reperimento data documento per autofattura): "
								+ e);
			}

			try {
				psCgmov1CDFOR = StatementFactory.newPreparedStatement(selectCgmov01fCDFOR);
			} catch (SQLException e) {
				log.error(
						"Errore in preparazione statement per lettura CGMOV01F (reperimento fornitore per autofattura): "
								+ e);
			}

			try {
				psBolla = StatementFactory.newPreparedStatement(selectCgmov00fBolla);
			} catch (SQLException e) {
				log.error(
						"Errore in preparazione statement per lettura CGMOV00F (reperimento numero fornitori per bolla doganale): "
								+ e);
			}

			try {
				psBollaConto = StatementFactory.newPreparedStatement(selectCgmov00fBollaConto);
			} catch (SQLException e) {
				log.error(
						"Errore in preparazione statement per lettura CGMOV00F (reperimento fornitore per bolla doganale): "
								+ e);
			}

		}

	}

	/*
	 * Private Function writeCgetb00f Ritorno tipo void input: anno, mese, tipo
	 * invio scopi: scrivere la testata della fattura sulla tabella CGETB00F
	 */
	private static void writeCgetb00f(String year, String month, String sendType) {

		try {

			// Parameters 1-4 (ANNOBB, MESEBB, TPIVBB, PROGBB) form the send key shared by all rows
			// of this run.
			psInsB.setBigDecimal(1, new BigDecimal(year));
			psInsB.setBigDecimal(2, new BigDecimal(month));
			psInsB.setString(3, sendType);
			psInsB.setBigDecimal(4, newProgressive);

			// TGIOCL A gives EMRCBB DTR and vendita false; any other value gives DTE and vendita
			// true. updateCgetb00f reads vendita when the amounts are flushed.
			if (rsCgmovC.getString("TGIOCL").equals("A")) {
				psInsB.setString(5, "DTR"); // Descrizione tipo registrazione
				vendita = false;
			} else {
				psInsB.setString(5, "DTE"); // Descrizione tipo registrazione
				vendita = true;
			}

			// Registro Providia
			psInsB.setString(6, rsCgmovC.getString("TPGICL"));
			psInsB.setString(7, rsCgmovC.getString("AAPRCL"));
			// Numero progressivo Providia
			psInsB.setBigDecimal(8, rsCgmovC.getBigDecimal("NONPCL"));

			// desgloseTipoOperacion is true whenever CISOCL is not ES. It decides where
			// prepareCgetb00f stores sale amounts and which array updateCgetb00f reads.
			desgloseTipoOperacion = (!rsCgmovC.getString("CISOCL").equals("ES") ? true : false);
			if (rsCgmovC.getString("SOSTCL").equals("S")) {
				contoSostitutivo = true;
			} else {
				contoSostitutivo = false;
			}

			// Emittente: se registro vendite uso i dati della ditta,
			// se registro acquisti quelli del fornitore
			if (!rsCgmovC.getString("TGIOCL").equals("A")) {

				// For rows not of type A, the issuer (parameters 9-12) is the company, using the
				// first nine CDFIFI characters. For type A the issuer is built from the movement's
				// account, as below.
				psInsB.setString(9, datiAzienda[2].toString().substring(0, 9));
				psInsB.setString(10, "");
				psInsB.setString(11, "");
				psInsB.setString(12, "");

			} else {

				if (rsCgmovC.getString("CISOCL").equals("ES")) {

					psInsB.setString(9, rsCgmovC.getString("PIVACL").substring(0, 9));
					psInsB.setString(10, "");
					psInsB.setString(11, "");
					psInsB.setString(12, "");

				} else {
					psInsB.setString(9, "");

					String idType = "";

					// The identity type is the first two characters of the trimmed RIN4CL. Type 02
					// puts CISOCL and PIVACL together in IDEMBB; other types split them between
					// CIEMBB and IDEMBB.
					if (rsCgmovC.getString("RIN4CL").trim().length() > 2) {
						idType = rsCgmovC.getString("RIN4CL").trim().substring(0, 2);
					} else {
						idType = rsCgmovC.getString("RIN4CL").trim();
					}

					psInsB.setString(11, idType);

					if (idType.equals("02")) {
						psInsB.setString(10, "");
						psInsB.setString(12, rsCgmovC.getString("PIVACL").trim().isEmpty() ? ""
								: rsCgmovC.getString("CISOCL").trim().concat(rsCgmovC.getString("PIVACL").trim()));
					} else {

						psInsB.setString(10, rsCgmovC.getString("CISOCL").trim());
						psInsB.setString(12, rsCgmovC.getString("PIVACL").trim());
					}
				}
			}

			// Numero documento
			// Se la versione di Galileo è maggiore della V900000
			String numeroDocumento = "";
			// Above V900000 purchases take the extended number NDOCCL and sales NRDOCL. Below it,
			// purchases prefer the extended number noted in CGMOV01F and fall back to NRDOCL.
			if (galileoVersion.toString().compareTo("V900000") > 0) {
				numeroDocumento = rsCgmovC.getString("TGIOCL").equals("A") ? rsCgmovC.getString("NDOCCL") : rsCgmovC.getBigDecimal("NRDOCL").toString();
			}
			// Altrimenti, ovvero se la versione è inferiore o uguale alla V900000
			else {
				// Se tipo di registro acquisti (A) cerco il numero documento esteso
				if (rsCgmovC.getString("TGIOCL").equals("A")) {

					psCgmov1NRDOC.setString(1, rsCgmovC.getString("AAPRCL"));
					psCgmov1NRDOC.setString(2, rsCgmovC.getString("TPGICL"));
					psCgmov1NRDOC.setBigDecimal(3, rsCgmovC.getBigDecimal("NONPCL"));

					rsCgmov1NRDOC = psCgmov1NRDOC.executeQuery();

					// Se esiste un riferimento alla riga 1
					if (rsCgmov1NRDOC.next()) {
						try {
							// Se esiste il campo, uso il numero documento esteso
							if (rsCgmov1NRDOC.getString("DSAGCC") != null) {
								numeroDocumento = rsCgmov1NRDOC.getString("DSAGCC");
							}
							// Altrimenti scrivo NRDOC
							else {
								numeroDocumento = rsCgmovC.getBigDecimal("NRDOCL").toString();
							}
						}
						// In caso di errore scrivo NRDOC
						catch (Exception e) {
							numeroDocumento = rsCgmovC.getBigDecimal("NRDOCL").toString();
						}
					}
					// Nel caso di non esistenza di questo riferimento scrivo
					// NRDOC
					else {
						numeroDocumento = rsCgmovC.getBigDecimal("NRDOCL").toString();
					}

				} else {
					numeroDocumento = rsCgmovC.getBigDecimal("NRDOCL").toString();
				}
			}

			// Per le vendite il numero documento è preceduto dal registro
			if (rsCgmovC.getString("TGIOCL").equals("A")) {
				// SERIBB (13) is the bare number for type A. Otherwise it is the register, a slash
				// and the number: register R with number 15 gives R/15.
				psInsB.setString(13, numeroDocumento);
			} else {
				psInsB.setString(13,
						new StringBuilder(String.valueOf(rsCgmovC.getString("TPGICL"))).append("/")
								.append(numeroDocumento).toString());
			}

			// Data documento
			psInsB.setBigDecimal(14, rsCgmovC.getBigDecimal("DTDOCL"));

			// Tipo documento
			if (rsCgmovC.getString("TGIOCL").equals("A")) {
				psInsB.setString(15, rsCgmovC.getString("TDFRCL"));
				if (!rsCgmovC.getString("TDFRCL").trim().equals("")) {
					// TPFTBB gets the raw code and DSTFBB the text of the enum constant with that
					// name. An unknown code makes valueOf throw, and the outer catch logs it and
					// skips this row's insert.
					psInsB.setString(16, String.valueOf(ReceivedInvoiceType.valueOf(rsCgmovC.getString("TDFRCL"))));
				} else {
					psInsB.setString(16, "");
				}
			} else {
				psInsB.setString(15, rsCgmovC.getString("TDFECL"));
				if (!rsCgmovC.getString("TDFECL").trim().equals("")) {
					psInsB.setString(16, String.valueOf(IssuedInvoiceType.valueOf(rsCgmovC.getString("TDFECL"))));
				} else {
					psInsB.setString(16, "");
				}
			}

			psInsB.setString(17, rsCgmovC.getString("TPRTCL")); // Tipo
			psInsB.setBigDecimal(18, rsCgmovC.getBigDecimal("DTIVCL"));

			if (rsCgmovC.getString("TGIOCL").equals("A")) {
				psInsB.setString(19, rsCgmovC.getString("OFR1CL"));
				psInsB.setString(20, rsCgmovC.getString("OFR2CL"));
				psInsB.setString(21, rsCgmovC.getString("OFR3CL"));
			} else {
				psInsB.setString(19, rsCgmovC.getString("OFE1CL"));
				psInsB.setString(20, rsCgmovC.getString("OFE2CL"));
				psInsB.setString(21, rsCgmovC.getString("OFE3CL"));
			}

			// Importo totale documento
			if (rsCgmovC.getString("TGIOCL").equals("A")) {
				// IMPOBB (22): type A rows store IMPOCL negated, so -500 becomes 500; other rows
				// bind IMPOCL unchanged, as text.
				psInsB.setBigDecimal(22, rsCgmovC.getBigDecimal("IMPOCL").multiply(new BigDecimal(-1)));
			} else {
				psInsB.setString(22, rsCgmovC.getString("IMPOCL"));
			}
			psInsB.setString(23, rsCgmovC.getString("DSUPCL"));

			// Flag EMTRBB, DDESBB e CUPOBB
			psInsB.setString(24, "N");
			psInsB.setString(25, "N");
			psInsB.setString(26, "N");

			if (rsCgmovC.getString("PEFSCA").equals("X")) {
				psInsB.setString(27, new StringBuilder(String.valueOf(rsCgmovC.getString("NOMSCL").trim())).append(" ")
						.append(rsCgmovC.getString("COGSCL").trim()).toString());
			} else {
				psInsB.setString(27, rsCgmovC.getString("DSCOCL").trim());
			}

			// NIRLBB (28) takes at most nine characters of the trimmed RIN3CL.
			if (rsCgmovC.getString("RIN3CL").trim().length() > 9) {
				psInsB.setString(28, rsCgmovC.getString("RIN3CL").trim().substring(0, 9));
			} else {
				psInsB.setString(28, rsCgmovC.getString("RIN3CL").trim());
			}

			// Colonna 29
			if (rsCgmovC.getString("CISOCL").equals("ES")) {

				// Parameters 29-32 (NICOBB, CICOBB, TPCOBB, IDCOBB) follow the same identity rules
				// as the issuer block, but always come from the movement's account.
				psInsB.setString(29, rsCgmovC.getString("PIVACL").substring(0, 9));
				psInsB.setString(30, "");
				psInsB.setString(31, "");
				psInsB.setString(32, "");

			} else {
				psInsB.setString(29, "");

				String idType = "";

				if (rsCgmovC.getString("RIN4CL").trim().length() > 2) {
					idType = rsCgmovC.getString("RIN4CL").trim().substring(0, 2);
				} else {
					idType = rsCgmovC.getString("RIN4CL").trim();
				}

				psInsB.setString(31, idType);

				if (idType.equals("02")) {
					psInsB.setString(30, "");
					psInsB.setString(32, rsCgmovC.getString("PIVACL").trim().isEmpty() ? ""
							: rsCgmovC.getString("CISOCL").trim().concat(rsCgmovC.getString("PIVACL").trim()));
				} else {

					psInsB.setString(30, rsCgmovC.getString("CISOCL").trim());
					psInsB.setString(32, rsCgmovC.getString("PIVACL").trim());
				}
			}

			// TPESBB starts blank and CLSOBB starts as ASSOCL; updateCgetb00f later replaces both
			// with the exemption codes and the reverse code.
			psInsB.setString(33, "");
			psInsB.setString(34, rsCgmovC.getString("ASSOCL"));

			psInsB.setBigDecimal(35, rsCgmovC.getBigDecimal("DTRGCL"));

			//Se esiste un riferimento alla bolla doganale
			if (rsCgmovC.getString("FLALCL").equals("2")) {

				// FLALCL 2 marks a linked bolla and sets DOGABB (36) to S. With exactly one linked
				// account, CONTBB (37) gets that account, CDOGBB (41) the movement account, and
				// setAccount rewrites the identity fields. With zero or several linked accounts,
				// both take the movement account.
				psInsB.setString(36, "S");
				
				// Se la versione di Galileo è maggiore della V900000
				if (galileoVersion.toString().compareTo("V900000") > 0) {
					
					// Conto i conti delle bolle attribuite alla fattura
					psCgleg.setString(1, rsCgmovC.getString("AAPRCL"));
					psCgleg.setString(2, rsCgmovC.getString("TPGICL"));
					psCgleg.setBigDecimal(3, rsCgmovC.getBigDecimal("NONPCL"));
					
					rsCgleg = psCgleg.executeQuery();
					
					// A COUNT without GROUP BY always returns one row, so next() is not checked.
					rsCgleg.next();
					
					if (rsCgleg.getBigDecimal("NUM") != null) {
						
						// Se il conto non è univoco uso il conto del movimento
						if (rsCgleg.getBigDecimal("NUM").intValue() != 1) {
							psInsB.setString(37, rsCgmovC.getString("CONTCL"));
							psInsB.setString(41, rsCgmovC.getString("CONTCL"));
						} else {

							// Query per ottenere il conto associato
							psCglegConto.setString(1, rsCgmovC.getString("AAPRCL"));
							psCglegConto.setString(2, rsCgmovC.getString("TPGICL"));
							psCglegConto.setBigDecimal(3, rsCgmovC.getBigDecimal("NONPCL"));
							
							rsCglegConto = psCglegConto.executeQuery();

							rsCglegConto.next();
							
							// Se il conto esiste valorizzo conto e conto della bolla
							if (rsCglegConto.getString("CONTCM") != null) {
								psInsB.setString(37, rsCglegConto.getString("CONTCM"));
								psInsB.setString(41, rsCgmovC.getString("CONTCL"));
								setAccount(rsCglegConto.getString("CONTCM"));
							}

						}

					} else {
						psInsB.setString(37, rsCgmovC.getString("CONTCL"));
					}

				} else {
					// Se la versione di Galileo è diversa da V50
					if (!galileoVersion.toString().equals("V50")) {
						// Parametri: registro, anno e numero operazione riportati in DSUPCM
						psBolla.setString(1, rsCgmovC.getString("TPGICL"));
						psBolla.setString(2, rsCgmovC.getString("AAPRCL"));
						// Builds the seven-character operation number held in DSUPCM. The loop
						// adds seven minus the length in spaces, then the spaces become zeros, so
						// 123 becomes 0000123.
						String nonp = rsCgmovC.getBigDecimal("NONPCL").toString();
						// Allungo la stringa con gli zeri fino a 7 caratteri
						for (int j = 1 + rsCgmovC.getBigDecimal("NONPCL").toString().length(); j <= 7; j++)
						{
							nonp = " " + nonp;
						}
						nonp = nonp.replace(" ", "0");
						psBolla.setString(3, nonp);
						// Eseguo la query
						rsBollaConto = psBolla.executeQuery();
						rsBollaConto.next();
						if (rsBollaConto.getBigDecimal("NUM") != null)
						{
							// Se il conto non è univoco uso il conto del movimento
							if (rsBollaConto.getBigDecimal("NUM").intValue() != 1)
							{
								psInsB.setString(37, rsCgmovC.getString("CONTCL"));
								psInsB.setString(41, rsCgmovC.getString("CONTCL"));
							}
							// Altrimenti recupero il conto del fornitore collegato
							else
							{
								psBollaConto.setString(1, rsCgmovC.getString("TPGICL"));
								psBollaConto.setString(2, rsCgmovC.getString("AAPRCL"));
								psBollaConto.setString(3, nonp);
								// Eseguo la query
								rsBollaConto = psBollaConto.executeQuery();

								rsBollaConto.next();
								// Se il conto esiste valorizzo conto e conto della bolla
								if (rsBollaConto.getString("CONTCM") != null)
								{
									psInsB.setString(37, rsBollaConto.getString("CONTCM"));
									psInsB.setString(41, rsCgmovC.getString("CONTCL"));
									setAccount(rsBollaConto.getString("CONTCM"));
								}
							}

						} else {
							psInsB.setString(37, rsCgmovC.getString("CONTCL"));
						}
					}
					// Se la versione è V50
					else {
						// For V50 no lookup is made, and both account fields take the movement
						// account.
						psInsB.setString(37, rsCgmovC.getString("CONTCL"));
						psInsB.setString(41, rsCgmovC.getString("CONTCL"));
					}
				}

			} else {
				psInsB.setString(36, "");
				psInsB.setString(37, rsCgmovC.getString("CONTCL"));
				// Without a bolla, CDOGBB is blank and CONTBB is the movement account.
				psInsB.setString(41, "");
			}

			// Gestione autofattura extra-cee
			if (!rsCgmovC.getString("FLALCL").equals("2")) {

				// Rows whose account differs from the auto-invoice account keep the movement date
				// and account. For rows on that account, the document date and the account come
				// from the linked data instead.
				if (!autoInvoiceSupplier.equals(rsCgmovC.getString("CONTCL"))) {
					psInsB.setBigDecimal(14, rsCgmovC.getBigDecimal("DTDOCL"));
					psInsB.setString(37, rsCgmovC.getString("CONTCL"));
				} else {

					// With the data area on versions above V900000, date and account come from
					// CGLEG00F. Otherwise they come from the DTDOC and CDFOR notes in CGMOV01F.
					if (dtaaraExtraCee && galileoVersion.toString().compareTo("V900000") > 0) {

						psCglegData.setString(1, rsCgmovC.getString("AAPRCL"));
						psCglegData.setString(2, rsCgmovC.getString("TPGICL"));
						psCglegData.setBigDecimal(3, rsCgmovC.getBigDecimal("NONPCL"));
						
						rsCglegData = psCglegData.executeQuery();

						// If there is no row, or its date is NULL, the movement's DTDOCL stays.
						if (rsCglegData.next()) {
							if (rsCglegData.getBigDecimal("DTDOCM") != null) {
								psInsB.setBigDecimal(14, rsCglegData.getBigDecimal("DTDOCM"));
							} else {
								psInsB.setBigDecimal(14, rsCgmovC.getBigDecimal("DTDOCL"));
							}
						} else {
							psInsB.setBigDecimal(14, rsCgmovC.getBigDecimal("DTDOCL"));
						}
						
						// Query per ottenere il conto associato
						psCglegConto.setString(1, rsCgmovC.getString("AAPRCL"));
						psCglegConto.setString(2, rsCgmovC.getString("TPGICL"));
						psCglegConto.setBigDecimal(3, rsCgmovC.getBigDecimal("NONPCL"));

						rsCglegConto = psCglegConto.executeQuery();

						if (rsCglegConto.next()) {
							if (rsCglegConto.getString("CONTCM") != null) {
								psInsB.setString(37, rsCglegConto.getString("CONTCM"));
								setAccount(rsCglegConto.getString("CONTCM"));
							} else {
								psInsB.setString(37, rsCgmovC.getString("CONTCL"));
							}
						} else {
							psInsB.setString(37, rsCgmovC.getString("CONTCL"));
						}
					} else {

						// Data documento
						psCgmov1DTDOC.setString(1, rsCgmovC.getString("AAPRCL"));
						psCgmov1DTDOC.setString(2, rsCgmovC.getString("TPGICL"));
						psCgmov1DTDOC.setBigDecimal(3, rsCgmovC.getBigDecimal("NONPCL"));

						rsCgmov1DTDOC = psCgmov1DTDOC.executeQuery();

						rsCgmov1DTDOC.next();

						try {
							// Se esiste il campo, converto la data da DD/MM/YYYY a YYYYMMDD
							if (rsCgmov1DTDOC.getString("DSAGCC") != null) {
								String originalDate = rsCgmov1DTDOC.getString("DSAGCC");
								// The note holds the date as DD/MM/YYYY text, and substrings 6-10,
								// 3-5 and 0-2 reorder it: 05/03/yyyy becomes yyyy0305. A missing
								// row, NULL or text too short ends in the catch, which keeps
								// DTDOCL.
								psInsB.setBigDecimal(14, new BigDecimal(new StringBuilder(String.valueOf(originalDate.substring(6, 10)))
										.append(originalDate.substring(3, 5)).append(originalDate.substring(0, 2)).toString()));
							}
							// Altrimenti scrivo la data riportata nella tabella
							else {
								psInsB.setBigDecimal(14, rsCgmovC.getBigDecimal("DTDOCL"));
							}
						}
						// In caso di errore scrivo la data riportata nella tabella
						catch (Exception e) {
							psInsB.setBigDecimal(14, rsCgmovC.getBigDecimal("DTDOCL"));
						}

						// Fornitore associato
						psCgmov1CDFOR.setString(1, rsCgmovC.getString("AAPRCL"));
						psCgmov1CDFOR.setString(2, rsCgmovC.getString("TPGICL"));
						psCgmov1CDFOR.setBigDecimal(3, rsCgmovC.getBigDecimal("NONPCL"));

						rsCgmov1CDFOR = psCgmov1CDFOR.executeQuery();

						rsCgmov1CDFOR.next();

						try {
							// Se esiste il campo, scrivo il fornitore sulla CGETB00F
							if (rsCgmov1CDFOR.getString("DSAGCC") != null) {

								// The note's account becomes CONTBB and setAccount refreshes the
								// identity fields from it; any failure keeps the movement account.
								psInsB.setString(37, rsCgmov1CDFOR.getString("DSAGCC"));
								// C.FIS e P.IVA
								setAccount(rsCgmov1CDFOR.getString("DSAGCC"));
							}
							// Altrimenti scrivo il conto riportato nella tabella
							else {
								psInsB.setString(37, rsCgmovC.getString("CONTCL"));
							}
						}
						// In caso di errore scrivo il conto riportato nella tabella
						catch (Exception e) {
							psInsB.setString(37, rsCgmovC.getString("CONTCL"));
						}
					}

				}
			}

			// Data di estrazione
			dateFormatter.setValue(date);
			// DT01BB (38) is the run's extraction date, DTMNBB (39) starts at 0, and UTENBB (40)
			// is the connection's login.
			psInsB.setBigDecimal(38, new BigDecimal(dateFormatter.getEditString()));

			psInsB.setBigDecimal(39, new BigDecimal(0));

			// User login
			psInsB.setString(40, ConnectionFactory.getInstance().getCurrentISeriesConnection().getUserLogin());

			// Parameters 42-46 (FASIBB, DIINBB, MACRBB, FATEBB, SEIDBB) all start as N.
			psInsB.setString(42, "N");
			psInsB.setString(43, "N");
			psInsB.setString(44, "N");
			psInsB.setString(45, "N");
			psInsB.setString(46, "N");

			// The key is stored before executeUpdate, so the next flush in readInvoicesData
			// targets this key even if the insert throws.
			oldYear = new BigDecimal(year);
			oldMonth = new BigDecimal(month);
			oldSendType = sendType;
			oldProgressive = newProgressive;
			oldVatRegister = rsCgmovC.getString("TPGICL");
			oldOperationYear = rsCgmovC.getString("AAPRCL");
			oldOperationNumber = rsCgmovC.getBigDecimal("NONPCL");

			psInsB.executeUpdate();

		} catch (Exception e) {
			log.error("Errore in scrittura testata CGETB00F: " + e);
		}

	}

	/*
	 * Private Function prepareCgetb00f Ritorno tipo void input: anno, mese,
	 * contatore, tipo invio Scopi: riempire la schiera per poi aggiornare la
	 * tabella CGETB00F
	 */
	private static void prepareCgetb00f(String year, String month, int i, String sendType)
			throws SQLException {

		// Runs once per body row of the current operation and only changes the static accumulators
		// that updateCgetb00f later writes.
		String vatCodeRecord = rsCgmovC.getString("CDIVCL").toString();
		int x;

		// Preparo la tabella dei codici iva e dei codici recargo
		retrievingDrTable();

		// Conto quante volte il codice iva ricorre tra i codici recargo
		Long conta = ivaRecargo.stream().filter(x1 -> x1.equals(vatCodeRecord)).collect(Collectors.counting());

		// Se ricorre almeno una volta
		if (conta != 0) {

			// Memorizzo aliquota e importo recargo nelle colonne 3 e 4
			for (x = 0; x < 6; x++) {
				// A tax code found among the recargo codes is recargo. Its absolute rate and tax
				// go to columns 3-4 of the first row whose recargo rate is empty or zero, or are
				// added to the row with the same rate: two rows at 5.20 with tax 10 and 4 leave
				// 5.20 and 14. This branch returns before quotaDeducibile is updated.
				if (datiIva[x][3] == null) {
					// Memorizzo percentuale
					datiIva[x][3] = rsCgmovC.getBigDecimal("ALIQCL").abs();
					// Memorizzo l'importo
					datiIva[x][4] = rsCgmovC.getBigDecimal("IMPSCL").abs();
					return;
				}

				if (datiIva[x][3].equals(BigDecimal.ZERO)) {
					// Memorizzo percentuale
					datiIva[x][3] = rsCgmovC.getBigDecimal("ALIQCL").abs();
					// Memorizzo l'importo
					datiIva[x][4] = rsCgmovC.getBigDecimal("IMPSCL").abs();
					return;
				}

				if (datiIva[x][3].equals(rsCgmovC.getBigDecimal("ALIQCL").abs())) {
					// Aggiungo l'importo
					datiIva[x][4] = datiIva[x][4].add(rsCgmovC.getBigDecimal("IMPSCL").abs());
					return;
				}

			}

		} else {

			BigDecimal aliqIVA = BigDecimal.ZERO;

			try {

				// Purchases (TGIOCL A) and sales with a blank TPASCL go through the rate table.
				// Sales with a TPASCL code go to the exempt and not-subject totals instead.
				if (((rsCgmovC.getString("TPASCL").trim().equals("") && !rsCgmovC.getString("TGIOCL").equals("A"))
						|| rsCgmovC.getString("TGIOCL").equals("A"))) {

					for (x = 0; x < 6; x++) {

						// A substitute account counts only when none of OFR1-OFR3 is "09". Its
						// rates are kept in columns 5-7. A foreign sale's are in datiIvaTO, goods in
						// column 0 and services in column 3.
						if (contoSostitutivo && (!rsCgmovC.getString("OFR1CL").trim().equals("09") && !rsCgmovC.getString("OFR2CL").trim().equals("09") && !rsCgmovC.getString("OFR3CL").trim().equals("09"))) {
							aliqIVA = datiIva[x][5];
						} else if (desgloseTipoOperacion && !rsCgmovC.getString("TGIOCL").equals("A")) {
							aliqIVA = datiIvaTO[x][rsCgmovC.getString("TPCECL").equals("S") ? 3 : 0];
						} else {
							aliqIVA = datiIva[x][0];
						}

						// An empty or zero slot starts a new rate row (add false), and a matching
						// rate adds to its row. Purchases also need the same investment flag,
						// otherwise the search moves to the next row. Once all six rows hold other
						// rates, a further rate is not stored.
						if (aliqIVA == null) {
							if (!rsCgmovC.getString("TGIOCL").equals("A")) {
								setImportiVendite(x, false);
							} else {
								setImportiAcquisti(x, false);
							}
							break;
						}

						if (aliqIVA.equals(BigDecimal.ZERO)) {
							if (!rsCgmovC.getString("TGIOCL").equals("A")) {
								setImportiVendite(x, false);
							} else {
								setImportiAcquisti(x, false);
							}
							break;
						}

						if (aliqIVA.equals(rsCgmovC.getBigDecimal("ALIQCL"))) {
							if (!rsCgmovC.getString("TGIOCL").equals("A")) {
								setImportiVendite(x, true);
								break;
							} else {
								String beneInvest = "";

								if (contoSostitutivo && (!rsCgmovC.getString("OFR1CL").trim().equals("09") && !rsCgmovC.getString("OFR2CL").trim().equals("09") && !rsCgmovC.getString("OFR3CL").trim().equals("09"))) {
									beneInvest = datiIvaBeniInv[x][1];
								} else {
									beneInvest = datiIvaBeniInv[x][0];
								}

								// Con flag bene di investimento diverso proseguo sulla riga successiva
								if (beneInvest.equals(rsCgmovC.getString("BNIVCL").trim())) {
									setImportiAcquisti(x, true);
									break;
								}
							}
						}

					}

				} else {

					// In base al TPASC
					if (rsCgmovC.getString("TPASCL").equals("NI") || rsCgmovC.getString("TPASCL").equals("ES")) {
						if (!(desgloseTipoOperacion) || (desgloseTipoOperacion && rsCgmovC.getString("TPCECL").equals("B"))) {
							if (importoEsenteMap.get(rsCgmovC.getString("ESENCL")) != null) {
								importoEsenteMap.put(rsCgmovC.getString("ESENCL"), importoEsenteMap.get(rsCgmovC.getString("ESENCL")).add(rsCgmovC.getBigDecimal("IMPOCL").multiply(new BigDecimal(-1))));
							} else {
								importoEsenteMap.put(rsCgmovC.getString("ESENCL"), rsCgmovC.getBigDecimal("IMPOCL").multiply(new BigDecimal(-1)));
							}
						} else if (desgloseTipoOperacion && rsCgmovC.getString("TPCECL").equals("S")) {
							if (importoEsenteTOMap.get(rsCgmovC.getString("ESENCL")) != null) {
								importoEsenteTOMap.put(rsCgmovC.getString("ESENCL"), importoEsenteTOMap.get(rsCgmovC.getString("ESENCL")).add(rsCgmovC.getBigDecimal("IMPOCL").multiply(new BigDecimal(-1))));
							} else {
								importoEsenteTOMap.put(rsCgmovC.getString("ESENCL"), rsCgmovC.getBigDecimal("IMPOCL").multiply(new BigDecimal(-1)));
							}
						}

					} else if (rsCgmovC.getString("TPASCL").equals("NS")) {
						// NS rows subtract IMPOCL from the N or M total: IMPOCL -80 raises the
						// total from 0 to 80. Goods rows, or rows when there is no split, go to
						// the plain totals; services rows go to the TO totals.
						if (rsCgmovC.getString("NONSCL").equals("N")) {
							if (!(desgloseTipoOperacion) || (desgloseTipoOperacion && rsCgmovC.getString("TPCECL").equals("B"))) {
								importoNonSoggetto1 = importoNonSoggetto1.subtract(rsCgmovC.getBigDecimal("IMPOCL"));
							} else if (desgloseTipoOperacion && rsCgmovC.getString("TPCECL").equals("S")) {
								importoNonSoggetto1TO = importoNonSoggetto1TO.subtract(rsCgmovC.getBigDecimal("IMPOCL"));
							}
						}
						if (rsCgmovC.getString("NONSCL").equals("M")) {
							if (!(desgloseTipoOperacion) || (desgloseTipoOperacion && rsCgmovC.getString("TPCECL").equals("B"))) {
								importoNonSoggetto2 = importoNonSoggetto2.subtract(rsCgmovC.getBigDecimal("IMPOCL"));
							} else if (desgloseTipoOperacion && rsCgmovC.getString("TPCECL").equals("S")) {
								importoNonSoggetto2TO = importoNonSoggetto2TO.subtract(rsCgmovC.getBigDecimal("IMPOCL"));
							}
						}
					}
				}

				// Purchases add DEDUCL as it is; sales add it negated.
				if (rsCgmovC.getString("TGIOCL").equals("A")) {
					quotaDeducibile = quotaDeducibile.add(rsCgmovC.getBigDecimal("DEDUCL"));
				} else {
					quotaDeducibile = quotaDeducibile.add(rsCgmovC.getBigDecimal("DEDUCL").multiply(new BigDecimal(-1)));
				}

			} catch (Exception e) {
				log.error("Errore in preparazione schiere importi per aggiornamento CGETB00F: " + e);
			}

		}

	}

	/*
	 * Private Function setImportiVendite Ritorno tipo void Input: int i riga
	 * della schiera, boolean add somma agli importi già presenti Scopi: riempire
	 * la schiera degli importi vendite
	 */
	private static void setImportiVendite(int i, boolean add) {

		try {
			// add true sums into the row already holding the same rate; add false overwrites the
			// row found empty or zero.
			if (add) {
				if (desgloseTipoOperacion) {
					if (rsCgmovC.getString("TPCECL").equals("B")) {
						// The reverse code keeps the first ASSOCL seen. As soon as a different one
						// appears it becomes S3 and stays S3 for the rest of the operation: X, X,
						// Y gives S3.
						if (!reverseDatiIva.equals("S3")) {
							if (reverseDatiIva.equals("")) {
								reverseDatiIva = rsCgmovC.getString("ASSOCL");
							} else {
								if (!reverseDatiIva.equals(rsCgmovC.getString("ASSOCL"))) {
									reverseDatiIva = "S3";
								}
							}
						}
						// With the split, goods go to datiIvaTO columns 0-2 and copy the same
						// row's recargo from datiIva columns 3-4, with the amount negated.
						// Services go to columns 3-5 with their own reverse code. A row whose
						// TPCECL is neither B nor S changes nothing.
						datiIvaTO[i][0] = rsCgmovC.getBigDecimal("ALIQCL");
						datiIvaTO[i][1] = datiIvaTO[i][1].add(rsCgmovC.getBigDecimal("IMPOCL").multiply(new BigDecimal(-1)));
						datiIvaTO[i][2] = datiIvaTO[i][2].add(rsCgmovC.getBigDecimal("IMPSCL").multiply(new BigDecimal(-1)));
						datiIvaTO[i][6] = datiIva[i][3];
						datiIvaTO[i][7] = (datiIva[i][4] == null) ? null : datiIva[i][4].multiply(new BigDecimal(-1));
					}
					if (rsCgmovC.getString("TPCECL").equals("S")) {
						if (!reverseDatiIvaTO.equals("S3")) {
							if (reverseDatiIvaTO.equals("")) {
								reverseDatiIvaTO = rsCgmovC.getString("ASSOCL");
							} else {
								if (!reverseDatiIvaTO.equals(rsCgmovC.getString("ASSOCL"))) {
									reverseDatiIvaTO = "S3";
								}
							}
						}
						datiIvaTO[i][3] = rsCgmovC.getBigDecimal("ALIQCL");
						datiIvaTO[i][4] = datiIvaTO[i][4].add(rsCgmovC.getBigDecimal("IMPOCL").multiply(new BigDecimal(-1)));
						datiIvaTO[i][5] = datiIvaTO[i][5].add(rsCgmovC.getBigDecimal("IMPSCL").multiply(new BigDecimal(-1)));
					}
				} else {
					if (!reverseDatiIva.equals("S3")) {
						if (reverseDatiIva.equals("")) {
							reverseDatiIva = rsCgmovC.getString("ASSOCL");
						} else {
							if (!reverseDatiIva.equals(rsCgmovC.getString("ASSOCL"))) {
								reverseDatiIva = "S3";
							}
						}
					}
					datiIva[i][0] = rsCgmovC.getBigDecimal("ALIQCL");
					// Sale amounts are negated, so IMPOCL -200 adds 200.
					datiIva[i][1] = datiIva[i][1].add(rsCgmovC.getBigDecimal("IMPOCL").multiply(new BigDecimal(-1)));
					datiIva[i][2] = datiIva[i][2].add(rsCgmovC.getBigDecimal("IMPSCL").multiply(new BigDecimal(-1)));
				}
			} else {
				if (desgloseTipoOperacion) {
					if (rsCgmovC.getString("TPCECL").equals("B")) {
						if (!reverseDatiIva.equals("S3")) {
							if (reverseDatiIva.equals("")) {
								reverseDatiIva = rsCgmovC.getString("ASSOCL");
							} else {
								if (!reverseDatiIva.equals(rsCgmovC.getString("ASSOCL"))) {
									reverseDatiIva = "S3";
								}
							}
						}
						datiIvaTO[i][0] = rsCgmovC.getBigDecimal("ALIQCL");
						datiIvaTO[i][1] = rsCgmovC.getBigDecimal("IMPOCL").multiply(new BigDecimal(-1));
						datiIvaTO[i][2] = rsCgmovC.getBigDecimal("IMPSCL").multiply(new BigDecimal(-1));
						datiIvaTO[i][6] = datiIva[i][3];
						datiIvaTO[i][7] = (datiIva[i][4] == null) ? null : datiIva[i][4].multiply(new BigDecimal(-1));
					}
					if (rsCgmovC.getString("TPCECL").equals("S")) {
						if (!reverseDatiIvaTO.equals("S3")) {
							if (reverseDatiIvaTO.equals("")) {
								reverseDatiIvaTO = rsCgmovC.getString("ASSOCL");
							} else {
								if (!reverseDatiIvaTO.equals(rsCgmovC.getString("ASSOCL"))) {
									reverseDatiIvaTO = "S3";
								}
							}
						}
						datiIvaTO[i][3] = rsCgmovC.getBigDecimal("ALIQCL");
						datiIvaTO[i][4] = rsCgmovC.getBigDecimal("IMPOCL").multiply(new BigDecimal(-1));
						datiIvaTO[i][5] = rsCgmovC.getBigDecimal("IMPSCL").multiply(new BigDecimal(-1));
					}
				} else {
					if (!reverseDatiIva.equals("S3")) {
						if (reverseDatiIva.equals("")) {
							reverseDatiIva = rsCgmovC.getString("ASSOCL");
						} else {
							if (!reverseDatiIva.equals(rsCgmovC.getString("ASSOCL"))) {
								reverseDatiIva = "S3";
							}
						}
					}
					datiIva[i][0] = rsCgmovC.getBigDecimal("ALIQCL");
					datiIva[i][1] = rsCgmovC.getBigDecimal("IMPOCL").multiply(new BigDecimal(-1));
					datiIva[i][2] = rsCgmovC.getBigDecimal("IMPSCL").multiply(new BigDecimal(-1));
				}

			}
		} catch (Exception e) {
			log.error("Errore in preparazione schiere importi vendite per aggiornamento CGETB00F: " + e);
		}
		
	}

	/*
	 * Private Function setImportiAcquisti Ritorno tipo void Input: int i riga
	 * della schiera, boolean add somma agli importi già presenti Scopi: riempire
	 * la schiera degli importi acquisti
	 */
	private static void setImportiAcquisti(int i, boolean add) {
		try {

			if (add) {

				// Purchases keep IMPOCL and IMPSCL with their sign. A substitute-account row where
				// no OFR code is 09 fills columns 5-7 and flag index 1; any other row fills
				// columns 0-2 and flag index 0.
				if (contoSostitutivo && (!rsCgmovC.getString("OFR1CL").trim().equals("09") && !rsCgmovC.getString("OFR2CL").trim().equals("09") && !rsCgmovC.getString("OFR3CL").trim().equals("09"))) { // Possibile sostitutivo
					datiIva[i][5] = rsCgmovC.getBigDecimal("ALIQCL");
					datiIva[i][6] = datiIva[i][6].add(rsCgmovC.getBigDecimal("IMPOCL"));
					datiIva[i][7] = datiIva[i][7].add(rsCgmovC.getBigDecimal("IMPSCL"));
					datiIvaBeniInv[i][1] = rsCgmovC.getString("BNIVCL").trim();
				} else {
					datiIva[i][0] = rsCgmovC.getBigDecimal("ALIQCL");
					datiIva[i][1] = datiIva[i][1].add(rsCgmovC.getBigDecimal("IMPOCL"));
					datiIva[i][2] = datiIva[i][2].add(rsCgmovC.getBigDecimal("IMPSCL"));
					datiIvaBeniInv[i][0] = rsCgmovC.getString("BNIVCL").trim();
				}

			} else {

				if (contoSostitutivo && (!rsCgmovC.getString("OFR1CL").trim().equals("09") && !rsCgmovC.getString("OFR2CL").trim().equals("09") && !rsCgmovC.getString("OFR3CL").trim().equals("09"))) {
					// Assegno la riga vuota su [i]
					datiIva[i][5] = rsCgmovC.getBigDecimal("ALIQCL");
					datiIva[i][6] = rsCgmovC.getBigDecimal("IMPOCL");
					datiIva[i][7] = rsCgmovC.getBigDecimal("IMPSCL");
					datiIvaBeniInv[i][1] = rsCgmovC.getString("BNIVCL").trim();
				} else {
					datiIva[i][0] = rsCgmovC.getBigDecimal("ALIQCL");
					datiIva[i][1] = rsCgmovC.getBigDecimal("IMPOCL");
					datiIva[i][2] = rsCgmovC.getBigDecimal("IMPSCL");
					datiIvaBeniInv[i][0] = rsCgmovC.getString("BNIVCL").trim();
				}

			}

		} catch (Exception e) {
			log.error("Errore in preparazione schiere importi acquisti per aggiornamento CGETB00F: " + e);
		}
		
	}

	/*
	 * Private Function updateCgetb00f Ritorno tipo void input: anno, mese,
	 * contatore, tipo invio Scopi: scrivere gli importi raccolti sulla riga
	 * della testata precedente in CGETB00F
	 */
	private static void updateCgetb00f(String year, String month, int i, String sendType) {

		int x, n; // Contatori per i cicli e per i parametri

		try {
			// n counts placeholders and must end at 134, matching the 126 SET and 8 WHERE markers.
			// Every block binds a fixed count, zero-filling rows that have no data.
			n = 0;

			// Parametri da AL01BB a BE06BB
			for (x = 0; x < 6; x++) {
				// vendita and desgloseTipoOperacion here still belong to the operation being
				// flushed, because the caller runs this before writeCgetb00f of the next header.
				// Sales with split by operation type take AL..IS from datiIvaTO columns 0-2 and the
				// recargo AR..IR from columns 6-7 (columns 3-5 hold the services).
				// Everything else takes them from datiIva, and BE gets "N" for sales or the
				// investment flag for purchases.
				if (desgloseTipoOperacion && vendita) {
					if (datiIvaTO[x][0] != null) {
						n++;
						psUpdB.setBigDecimal(n, datiIvaTO[x][0]);
						n++;
						psUpdB.setBigDecimal(n, datiIvaTO[x][1]);
						n++;
						psUpdB.setBigDecimal(n, datiIvaTO[x][2]);
						n++;
						psUpdB.setBigDecimal(n, (datiIvaTO[x][6] == null) ? BigDecimal.ZERO : datiIvaTO[x][6]);
						n++;
						psUpdB.setBigDecimal(n, (datiIvaTO[x][7] == null) ? BigDecimal.ZERO : datiIvaTO[x][7]);
						n++;
						psUpdB.setString(n, "N");
					} else {
						n++;
						psUpdB.setBigDecimal(n, new BigDecimal(0));
						n++;
						psUpdB.setBigDecimal(n, new BigDecimal(0));
						n++;
						psUpdB.setBigDecimal(n, new BigDecimal(0));
						n++;
						psUpdB.setBigDecimal(n, new BigDecimal(0));
						n++;
						psUpdB.setBigDecimal(n, new BigDecimal(0));
						n++;
						psUpdB.setString(n, "N");
					}

				} else {
					if (datiIva[x][0] != null) {

						n++;
						psUpdB.setBigDecimal(n, datiIva[x][0]);

						n++;
						psUpdB.setBigDecimal(n, datiIva[x][1]);

						n++;
						psUpdB.setBigDecimal(n, datiIva[x][2]);

						// Aliquota e importo recargo
						n++;
						psUpdB.setBigDecimal(n, (datiIva[x][3] == null) ? BigDecimal.ZERO : datiIva[x][3]);
						n++;
						psUpdB.setBigDecimal(n, (datiIva[x][4] == null) ? BigDecimal.ZERO : datiIva[x][4]);

						n++;
						if (vendita) {
							psUpdB.setString(n, "N");
						} else {
							psUpdB.setString(n, datiIvaBeniInv[x][0]);
						}

					} else {
						n++;
						psUpdB.setBigDecimal(n, new BigDecimal(0));
						n++;
						psUpdB.setBigDecimal(n, new BigDecimal(0));
						n++;
						psUpdB.setBigDecimal(n, new BigDecimal(0));
						n++;
						psUpdB.setBigDecimal(n, new BigDecimal(0));
						n++;
						psUpdB.setBigDecimal(n, new BigDecimal(0));
						n++;
						psUpdB.setString(n, "N");
					}
				}

			}

			// Parametri da AJ01BB a BJ06BB (conto sostitutivo)
			for (x = 0; x < 6; x++) {
				// AJ..BJ come from the substitute-account columns 5-7, with zero recargo and flag
				// index 1.
				if (datiIva[x][5] != null) {
					n++;
					psUpdB.setBigDecimal(n, datiIva[x][5]);

					n++;
					psUpdB.setBigDecimal(n, datiIva[x][6]);

					n++;
					psUpdB.setBigDecimal(n, datiIva[x][7]);

					n++;
					psUpdB.setBigDecimal(n, new BigDecimal(0));
					n++;
					psUpdB.setBigDecimal(n, new BigDecimal(0));

					n++;
					psUpdB.setString(n, datiIvaBeniInv[x][1]);

				} else {
					n++;
					psUpdB.setBigDecimal(n, new BigDecimal(0));
					n++;
					psUpdB.setBigDecimal(n, new BigDecimal(0));
					n++;
					psUpdB.setBigDecimal(n, new BigDecimal(0));
					n++;
					psUpdB.setBigDecimal(n, new BigDecimal(0));
					n++;
					psUpdB.setBigDecimal(n, new BigDecimal(0));
					n++;
					psUpdB.setString(n, "N");
				}
			}

			// Parametri da AS21BB a SS26BB
			for (x = 0; x < 6; x++) {
				// Services amounts (AS..SS) are written only with the split; otherwise all 18 are
				// zero.
				if (desgloseTipoOperacion) {
					if (datiIvaTO[x][3] != null) {
						n++;
						psUpdB.setBigDecimal(n, datiIvaTO[x][3]);
						n++;
						psUpdB.setBigDecimal(n, datiIvaTO[x][4]);
						n++;
						psUpdB.setBigDecimal(n, datiIvaTO[x][5]);
					} else {
						n++;
						psUpdB.setBigDecimal(n, new BigDecimal(0));
						n++;
						psUpdB.setBigDecimal(n, new BigDecimal(0));
						n++;
						psUpdB.setBigDecimal(n, new BigDecimal(0));
					}
				} else {
					n++;
					psUpdB.setBigDecimal(n, new BigDecimal(0));
					n++;
					psUpdB.setBigDecimal(n, new BigDecimal(0));
					n++;
					psUpdB.setBigDecimal(n, new BigDecimal(0));
				}
			}

			// Quota deducibile (IVDTBB)
			n++;
			psUpdB.setBigDecimal(n, quotaDeducibile);

			// Importi esenti (da IMESBB a IMES7BB)
			Iterator it1 = importoEsenteMap.entrySet().iterator();
			// Both walks use the same unchanged HashMap, so the k-th amount in IMESBB.. pairs with
			// the k-th code in TPESBB.. even though the order itself is the HashMap's. Each block
			// has seven slots, and the padding loops fill those beyond the map's size.
			int conta = 0;
			while (it1.hasNext()) {
				Map.Entry pair = (Map.Entry) it1.next();
				conta++;
				n++;
				psUpdB.setBigDecimal(n, (BigDecimal) pair.getValue());
			}

			// Le colonne rimanenti vengono valorizzate a zero
			for (x = conta; x < 7; x++) {
				n++;
				psUpdB.setBigDecimal(n, new BigDecimal(0));
			}

			// INS1BB
			n++;
			psUpdB.setBigDecimal(n, importoNonSoggetto1);
			// INS2BB
			n++;
			psUpdB.setBigDecimal(n, importoNonSoggetto2);

			// Codici esenzione (da TPESBB a TPES7BB)
			it1 = importoEsenteMap.entrySet().iterator();
			conta = 0;
			while (it1.hasNext()) {
				Map.Entry pair = (Map.Entry) it1.next();
				conta++;
				n++;
				psUpdB.setString(n, pair.getKey().toString());
			}

			// Le colonne rimanenti vengono valorizzate a stringa vuota
			for (x = conta; x < 7; x++) {
				n++;
				psUpdB.setString(n, "");
			}

			// Reverse
			n++;
			// CLSOBB receives the reverse code, replacing the ASSOCL written at insert.
			psUpdB.setString(n, reverseDatiIva);

			// Importi esenti per tipo operazione (da IME2BB a IME27BB)
			it1 = importoEsenteTOMap.entrySet().iterator();
			conta = 0;
			while (it1.hasNext()) {
				Map.Entry pair = (Map.Entry) it1.next();
				conta++;
				n++;
				psUpdB.setBigDecimal(n, (BigDecimal) pair.getValue());
			}

			// Le colonne rimanenti vengono valorizzate a zero
			for (x = conta; x < 7; x++) {
				n++;
				psUpdB.setBigDecimal(n, new BigDecimal(0));
			}

			// SNS1BB
			n++;
			psUpdB.setBigDecimal(n, importoNonSoggetto1TO);
			// SNS2BB
			n++;
			psUpdB.setBigDecimal(n, importoNonSoggetto2TO);

			// Codici esenzione per tipo operazione (da TPE2BB a TPE27BB)
			it1 = importoEsenteTOMap.entrySet().iterator();
			conta = 0;
			while (it1.hasNext()) {
				Map.Entry pair = (Map.Entry) it1.next();
				conta++;
				n++;
				psUpdB.setString(n, pair.getKey().toString());
			}

			// Le colonne rimanenti vengono valorizzate a stringa vuota
			for (x = conta; x < 7; x++) {
				n++;
				psUpdB.setString(n, "");
			}

			// Reverse
			n++;
			psUpdB.setString(n, reverseDatiIvaTO);

			n++;
			// DESGBB is DO when the operation was split by type, DF otherwise.
			psUpdB.setString(n, desgloseTipoOperacion ? "DO" : "DF"); // DESGBB
			
			n++;
			// The WHERE uses the old* values of the last row written, not the current cursor row,
			// with ANNUBB bound to 0.
			psUpdB.setBigDecimal(n, oldYear);
			n++;
			psUpdB.setBigDecimal(n, oldMonth);
			n++;
			psUpdB.setString(n, oldSendType);
			n++;
			psUpdB.setBigDecimal(n, oldProgressive);
			n++;
			psUpdB.setString(n, oldVatRegister);
			n++;
			psUpdB.setString(n, oldOperationYear);
			n++;
			psUpdB.setBigDecimal(n, oldOperationNumber);
			n++;
			psUpdB.setBigDecimal(n, new BigDecimal(0));

			// If no row matches the key, the update changes nothing; errors are logged and the
			// extraction goes on.
			psUpdB.executeUpdate();

		} catch (Exception e) {
			log.error("Errore in aggiornamento CGETB00F: " + e);
		}

	}

}
