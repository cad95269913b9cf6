/*
 * Validates the invoice data of one period held in the CGDTA00F, CGDTB00F, CGDTC00F and CGDTD00F
 * tables, and reports whether flagged rows remain afterwards. check first clears the 'A' status
 * marks left by an earlier run. It then runs a fixed sequence of SQL rules, each of which sets a
 * status column to 'A' and appends a code such as 'M001;' to an error column. After the rules it
 * checks VAT numbers and fiscal codes row by row through CheckPartitaIva and CheckCodiceFiscale. A
 * supplier code read from a data area, or from FTPAE55F as a fallback, marks that contact's rows
 * too. Every SQLException is logged and the run goes on, and the working state lives in static
 * fields shared between calls.
 */
package it.smi.adex.utils.communicationInvoiceData;

import com.ibm.as400.access.CharacterDataArea;
import com.ibm.as400.access.QSYSObjectPathName;

import it.smi.adex.installation.galileoversions.AbstractInstaller;
import it.smi.palmax.connection.ConnectionFactory;
import it.smi.palmax.remoting.iseries.connection.IConnectionISeries;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * Has only static members, so the values left in the static fields by one call to check are
 * visible to the next call and to any caller reading autoInvoiceSupplier.
 */
public class CheckInvoicesData {

	private static final Logger log = Logger.getLogger(CheckInvoicesData.class);
	/**
	 * Text of the statement currently being built or run; the catch blocks append it to the log
	 * message so a failure can be tied to its statement.
	 */
	private static String sql = null;
	/**
	 * Result of check: reset to false at the start of each call and raised to true when either
	 * final count query finds a nonzero count.
	 */
	private static Boolean xmlCanNotGenerated = false;
	/**
	 * Supplier contact code used by the autoinvoice rule in check. It is filled from characters 12
	 * to 21 of the data area, or from the first FTPAE55F row with FORNAUTEC = 'S', and it keeps
	 * the last value found.
	 */
	public static String autoInvoiceSupplier = "";
	/**
	 * Query text for the FTPAE55F lookup, kept in a field so both catch blocks in autoInvoice can
	 * log it.
	 */
	private static String selectAutoInvoiceSupplier = "";
	
	/**
	 * Set true when the supplier code was taken from the data area path, and false when the
	 * FTPAE55F lookup ran instead.
	 */
	private static boolean dtaaraExtraCee = false;
	/**
	 * Version object returned by AbstractInstaller.getSmiVersion(). It is compared with
	 * SmiVersion.V80J412 to decide whether a blank data-area code falls back to the table lookup.
	 */
	private static Object galileoVersion;
	/**
	 * Texts of the per-row update statements used by the duplicate and formal checks, kept so
	 * their catch blocks can log the exact statement that failed.
	 */
	private static String updateCgdtc00f, updateCgdtb00f;

	/**
	 * Fills autoInvoiceSupplier, preferring the DSIEXCEE data area found through the library list.
	 * When the version is V80J412 and the code in the area is blank, or when any exception occurs
	 * while reading it, autoInvoice queries the table instead. Must run after
	 * retrievingGalileoVersion, since it compares against galileoVersion.
	 */
	private static void retrievingAutoInvoiceSupplier() {
	
			try {
	
				// The data area is read over the current IBM i connection taken from
				// ConnectionFactory.
				IConnectionISeries connection = (IConnectionISeries) ConnectionFactory
						.getInstance().getCurrentISeriesConnection();
				
				// *LIBL makes the system search the job's library list for the DSIEXCEE data area
				// rather than a fixed library.
				QSYSObjectPathName path = new QSYSObjectPathName("*LIBL",
						"DSIEXCEE", "DTAARA");
	
				CharacterDataArea dataArea = new CharacterDataArea(
						connection.getConnection(), path.getPath());
	
				// read() returns the whole character content of the data area as one String.
				String data = dataArea.read();
				// substring(12, 22) takes the ten characters at offsets 12 to 21; for example,
				// 'F001      ' in that span becomes 'F001' after trim. An area shorter than 22
				// characters throws StringIndexOutOfBoundsException, which the catch below turns
				// into the table lookup.
				autoInvoiceSupplier = data.substring(12, 22).trim();
	
				
				// Only the V80J412 version with a blank code falls back to the table; any other
				// version keeps the data-area value, whatever it is.
				if(galileoVersion.equals(AbstractInstaller.SmiVersion.V80J412) && autoInvoiceSupplier.equals("")){					
					dtaaraExtraCee = false;
					autoInvoice();
				}
				else {
					dtaaraExtraCee = true;
				}
				
			} catch (Exception exc) {
				// Any exception in the block, including a missing data area or a too-short value,
				// leads to the table lookup.
				autoInvoice();
				dtaaraExtraCee = false;
			}
	

	}
	
	/**
	 * Queries FTPAE55F for rows flagged FORNAUTEC = 'S' and stores the CODCLI of the first row
	 * returned in autoInvoiceSupplier, also returning it. The field is cleared only after
	 * executeQuery succeeds, so a failure to prepare or run the query keeps the previous value; a
	 * query with no rows leaves the field cleared.
	 */
	private static String autoInvoice() {

		// The library holding FTPAE55F is resolved at runtime through SqlLibrary, as for every
		// table named in this class.
		selectAutoInvoiceSupplier = "SELECT CODCLI FROM "
									+ SqlLibrary.getInstance().getFileLibraryName(
									"FTPAE55F") + " WHERE FORNAUTEC = 'S'";
			
		// Both the statement and its result set are closed by try-with-resources. A failure while
		// preparing or while executing is logged together with the query text.
		try(PreparedStatement psAutoInvoiceSupplier = StatementFactory.newPreparedStatement(selectAutoInvoiceSupplier)){		
			try (ResultSet rsAutoInvoiceSupplier = psAutoInvoiceSupplier.executeQuery()) {
					autoInvoiceSupplier = "";
					
					// With several flagged rows only the first row returned is used; no ORDER BY
					// is given, so which row comes first is left to the database.
					if (rsAutoInvoiceSupplier.next()) {
						autoInvoiceSupplier = rsAutoInvoiceSupplier.getString("CODCLI");
					}
	
			} catch (SQLException e) {
				log.error("Errore in reperimento fornitore autofattura extra-cee: "+e+
						"causata da"+ selectAutoInvoiceSupplier);
			}
	
		
		} catch (SQLException e) {
			log.error("Errore in reperimento fornitore autofattura extra-cee: "+e+
					"causata da"+ selectAutoInvoiceSupplier);
		}
		
		return autoInvoiceSupplier;
		
	}
	
	
	/**
	 * Stores the version from AbstractInstaller.getSmiVersion() in galileoVersion. On failure it
	 * only logs, leaving whatever value the field already held.
	 */
	private static void retrievingGalileoVersion() {

		try {
			galileoVersion=	AbstractInstaller.getSmiVersion();
		} catch (Exception e) {
			log.error("Errore in reperimento versione di Galileo: "+e);
		}
			
	}
	
	/**
	 * Runs every rule for one period and returns true when, after the rules, some C/D or B rows in
	 * the period still carry status 'A'. year, fromMonth, toMonth and progressive are pasted
	 * unquoted into SQL and later parsed with new BigDecimal, so they must be numeric text;
	 * sendType is placed inside quotes. whereAggiuntiva is a ready SQL fragment appended after
	 * conditions, so it must not be null and must start with its own connector such as ' AND'.
	 * isExtractorCalling enables the customs-flag steps on DOGACC.
	 */
	public static boolean check(String year, String fromMonth,  String toMonth, String sendType, String progressive, String whereAggiuntiva, boolean isExtractorCalling) {

		// The version must be read first, because retrievingAutoInvoiceSupplier compares against
		// it.
		retrievingGalileoVersion();
				
		// Cleared on each call so that a true from a previous run does not carry over into this
		// one.
		xmlCanNotGenerated = false;
		// Turns a filter written for D columns into the same filter on C columns by replacing
		// every 'DD' with 'CC'; for example ' AND TPGIDD = 1' becomes ' AND TPGICC = 1'. Any other
		// 'DD' inside the fragment is replaced as well.
		String whereAggiuntivaC = whereAggiuntiva.replace("DD", "CC");
		//Inizio BONIFICA DELLA TABELLA CGDTA00F
		retrievingAutoInvoiceSupplier();
		
		// Cleanup: rows left at status 'A' by an earlier run get a blank status so this run starts
		// over, and rows in any other state are untouched. The month bounds are inclusive, so
		// fromMonth 1 and toMonth 3 cover months 1, 2 and 3.
		sql = "UPDATE " +
				SqlLibrary.getInstance().getFileLibraryName("CGDTA00F") +
				" SET STATAA = '' WHERE ANNOAA = " + year +
				" AND MESEAA >= " + fromMonth +
				" AND MESEAA <= " + toMonth +
				" AND TPIVAA = '" + sendType + "' AND PROGAA = " + progressive + " AND STATAA = 'A'";
		
		// Each statement is opened and closed in its own try-with-resources. A SQLException is
		// logged and the next step still runs, so one failing rule does not stop the rest.
		try (PreparedStatement ps = StatementFactory.newPreparedStatement(sql)){
	
			ps.executeUpdate();

		} catch (SQLException e) {
			log.error("Errore inizializzazione stato del file A: "+e+
						"causata da"+ sql);
		}


	
		//Fine BONIFICA DELLA TABELLA CGDTA00F
		
		//Inizio BONIFICA DELLA TABELLA CGDTB00F
		sql = "UPDATE " +
				SqlLibrary.getInstance().getFileLibraryName("CGDTB00F") +
				" SET STATBB = '', ERROBB = '' WHERE ANNOBB = " + year +
				" AND MESEBB >= " + fromMonth +
				" AND MESEBB <= " + toMonth +
				" AND TPIVBB = '" + sendType + "' AND PROGBB = " + progressive + " AND STATBB = 'A'";
		
		// Both the status and the error text of B rows are blanked, so the codes appended by the
		// rules below start from an empty ERROBB instead of piling up across runs.
		try (PreparedStatement ps = StatementFactory.newPreparedStatement(sql)) {
			ps.executeUpdate();
		} catch (SQLException e) {
			log.error("Errore inizializzazione campi stato ed errore del file B: "+e+
					"causata da"+ sql);
		}

		
		//Fine BONIFICA DELLA TABELLA CGDTB00F
		
		//Inizio BONIFICA DELLA TABELLA CGDTC00F
		sql = "UPDATE " +
				SqlLibrary.getInstance().getFileLibraryName("CGDTC00F") +
				" SET STATCC = '', ERROCC = '' WHERE ANNOCC = " + year +
				" AND MESECC >= " + fromMonth +
				" AND MESECC <= " + toMonth +
				" AND TPIVCC = '" + sendType + "' AND PROGCC = " + progressive + " AND STATCC = 'A'" + whereAggiuntivaC;
		
		// The C cleanup also carries whereAggiuntivaC, so with an extra filter only the matching C
		// rows are reset, while the B cleanup above is not narrowed.
		try (PreparedStatement ps = StatementFactory.newPreparedStatement(sql)) {
			ps.executeUpdate();	
		} catch (SQLException e) {
			log.error("Errore chiusura cursore - inizializzazione campi stato ed errore del file C: "+e+
					"causata da"+ sql);
		}
		
		// Only when the extractor calls: customs flags left at 'A' go back to 'S' for rows whose
		// MANUCC is blank or 'X', so the customs check further down can mark them again.
		if(isExtractorCalling) {
			//Inizio sbiancamento campo dogana
			sql = "UPDATE " +
					SqlLibrary.getInstance().getFileLibraryName("CGDTC00F") +
					" SET DOGACC = 'S' WHERE ANNOCC = " + year +
					" AND MESECC >= " + fromMonth +
					" AND MESECC <= " + toMonth +
					" AND TPIVCC = '" + sendType + "' AND PROGCC = " + progressive +
					" AND DOGACC = 'A' AND (MANUCC = '' OR MANUCC = 'X')";
			try (PreparedStatement ps = StatementFactory.newPreparedStatement(sql)) {
				ps.executeUpdate();
			} catch (SQLException e) {
				log.error("Errore inizializzazione campo documento dogana del file C: "+e+
						"causata da"+ sql);
			}
	
			//Fine sbiancamento campo dogana
		}
		
		//Fine BONIFICA DELLA TABELLA CGDTC00F
		
		//Inizio BONIFICA DELLA TABELLA CGDTD00F
		sql = "UPDATE " +
				SqlLibrary.getInstance().getFileLibraryName("CGDTD00F") +
				" SET STATDD = '', ERRODD = '' WHERE ANNODD = " + year +
				" AND MESEDD >= " + fromMonth +
				" AND MESEDD <= " + toMonth +
				" AND TPIVDD = '" + sendType + "' AND PROGDD = " + progressive + " AND STATDD = 'A'";
		// The D cleanup appends the raw filter only when it is non-blank. The C statements always
		// append whereAggiuntivaC, which adds nothing when that string is empty.
		if (!whereAggiuntiva.trim().equals(""))
			sql += whereAggiuntiva;
		
		try (PreparedStatement ps = StatementFactory.newPreparedStatement(sql)) {
			ps.executeUpdate();
		} catch (SQLException e) {
			log.error("Errore chiusura cursore - inizializzazione campi stato ed errore del file D: "+e+
					"causata da"+ sql);
		}

		
		//Fine BONIFICA DELLA TABELLA CGDTD00F
		
		//Inizio aggiornamento scarti sul file B (CGDTB00F)
		//M001 - controllo PIVA diversa da blank e ISO = blank e viceversa
		sql = "UPDATE " +
				SqlLibrary.getInstance().getFileLibraryName("CGDTB00F") +
				" SET STATBB = 'A', ERROBB = CONCAT(TRIM(ERROBB),'M001;') " +
				"WHERE ANNOBB = " + year +
				" AND MESEBB >= " + fromMonth +
				" AND MESEBB <= " + toMonth +
				" AND TPIVBB = '" + sendType + "' AND PROGBB = " + progressive +
				" AND (CIS1BB = ' ' AND PIV1BB <> ' '" +
				" OR CIS2BB = ' ' AND PIV2BB <> ' '" +
				" OR CIS1BB <> ' ' AND PIV1BB = ' '" +
				" OR CIS2BB <> ' ' AND PIV2BB = ' ')";
		// From here each rule sets status 'A' and appends its code through
		// CONCAT(TRIM(ERROBB),'M001;'), so a row failing several rules collects them in order,
		// e.g. 'M001;M004;'. For M001, slot 1 with CIS1BB blank and PIV1BB filled fails, as does
		// the reverse; both blank or both filled pass, and slot 2 is tested the same way.
		try (PreparedStatement ps = StatementFactory.newPreparedStatement(sql);) {
			ps.executeUpdate();
		} catch (SQLException e) {
			log.error("Errore controllo PIVA diversa da blank e ISO = blank e viceversa: "+e+
					"causata da"+ sql);
		}

		
		//M002 - controllo Nome <> blank e cognome = blank e viceversa
		sql = "UPDATE " +
				SqlLibrary.getInstance().getFileLibraryName("CGDTB00F") +
				" SET STATBB = 'A', ERROBB = CONCAT(TRIM(ERROBB),'M002;') " +
				"WHERE ANNOBB = " + year +
				" AND MESEBB >= " + fromMonth +
				" AND MESEBB <= " + toMonth +
				" AND TPIVBB = '" + sendType + "' AND PROGBB = " + progressive +
				" AND (NOM1BB = ' ' AND COG1BB <> ' '" +
				" OR NOM2BB = ' ' AND COG2BB <> ' '" +
				" OR NOM1BB <> ' ' AND COG1BB = ' '" +
				" OR NOM2BB <> ' ' AND COG2BB = ' ')";
		// The blank tests compare against ' '. Fixed-length character columns are blank-padded in
		// comparisons, so a fully blank field matches. A name without a surname, or the reverse,
		// in either slot fails.
		try (PreparedStatement ps = StatementFactory.newPreparedStatement(sql);) {
			ps.executeUpdate();

		} catch (SQLException e) {
			log.error("Errore controllo Nome <> blank e cognome = blank e viceversa: "+e+
					"causata da"+ sql);
		}

		

		//M003 - PIVA in bianco e codice fiscale in bianco con tipo documento diverso da TD12
		sql = "UPDATE " +
				SqlLibrary.getInstance().getFileLibraryName("CGDTC00F") +
				" SET STATCC = 'A', ERROCC = CONCAT(TRIM(ERROCC),'M003;') " +	
				" WHERE ANNOCC = " + year +
				" AND MESECC >= " + fromMonth +
				" AND MESECC <= " + toMonth +
				" AND TPIVCC = '" + sendType + "' AND PROGCC = " + progressive +
				" AND (STATCC NOT IN('I','C'))" +
				" AND TPDCCC<>'TD12'" +
				" AND EXISTS(SELECT * FROM " + SqlLibrary.getInstance().getFileLibraryName("CGDTB00F") +
				" WHERE  ANNOCC = ANNOBB AND MESECC = MESEBB AND TPIVCC = TPIVBB AND PROGCC = PROGBB" +
				" AND CONTCC = CONTBB AND ((PIV1BB = ' ' AND CLFOBB = 'F')" +
				" OR (PIV2BB = ' ' AND CDF2BB = ' ' AND CLFOBB='C')))";
		
		// Only C rows not in state 'I' or 'C' and with a document type other than TD12 are
		// checked. The EXISTS links each C row to its B row by period, send type, progressive and
		// contact (CONTCC = CONTBB). For CLFOBB 'F' a blank slot-1 VAT is enough to fail; for 'C'
		// both the slot-2 VAT and the slot-2 fiscal code must be blank.
		try (PreparedStatement ps = StatementFactory.newPreparedStatement(sql)) {
			ps.executeUpdate();	
		} catch (SQLException e) {
			log.error("Errore controllo PIVA in bianco e CodFiscale in bianco e tipo documento diverso da TD12: "+e+
					"causata da"+ sql);
		}
		
		//M030 - tipo documento TD12 con partita IVA o codice fiscale valorizzati
		sql = "UPDATE " +
				SqlLibrary.getInstance().getFileLibraryName("CGDTC00F") +
				" SET STATCC = 'A', ERROCC = CONCAT(TRIM(ERROCC),'M030;') " +	
				" WHERE ANNOCC = " + year +
				" AND MESECC >= " + fromMonth +
				" AND MESECC <= " + toMonth +
				" AND TPIVCC = '" + sendType + "' AND PROGCC = " + progressive +
				" AND (STATCC NOT IN('I','C'))" +
				" AND (TPDCCC='TD12'" +
				" AND EXISTS(SELECT * FROM " + SqlLibrary.getInstance().getFileLibraryName("CGDTB00F") +
				" WHERE ANNOCC = ANNOBB AND MESECC = MESEBB AND TPIVCC = TPIVBB AND PROGCC = PROGBB" +
				" AND CONTCC = CONTBB AND (((PIV1BB <> ' ' OR CDF1BB <> ' ') AND CLFOBB='F' )OR" +
				" ((PIV2BB <> ' ' OR CDF2BB <> ' ') AND CLFOBB='C' ))))";
		// Mirror of M003 for TD12 documents: the C row fails when its linked B row has a VAT
		// number or a fiscal code in the slot chosen by CLFOBB.
		try (PreparedStatement ps = StatementFactory.newPreparedStatement(sql)) {
			ps.executeUpdate();	
		} catch (SQLException e) {
			log.error("Errore controllo PIVA non coerente con Partita IVA e codice fiscale: "+e+
					"causata da"+ sql);
		}
		

		//M004 - Se nazione italia devono essere presenti indirizzo, comune e provincia - ***PRINCIPALE***
		sql = "UPDATE " +
				SqlLibrary.getInstance().getFileLibraryName("CGDTB00F") +
				" SET STATBB = 'A', ERROBB = CONCAT(TRIM(ERROBB),'M004;') " +
				"WHERE ANNOBB = " + year +
				" AND MESEBB >= " + fromMonth +
				" AND MESEBB <= " + toMonth +
				" AND TPIVBB = '" + sendType + "' AND PROGBB = " + progressive +
				" AND (NAZ1BB = 'IT' AND (IND1BB = ' ' OR COM1BB = ' ' OR PRO1BB = ' ')" +
				" OR NAZ2BB = 'IT' AND (IND2BB = ' ' OR COM2BB = ' ' OR PRO2BB = ' '))";

		// Slots 1 and 2 are tested independently; a row fails if either slot has nation 'IT' with
		// a blank address, town or province.
		try (PreparedStatement ps = StatementFactory.newPreparedStatement(sql)) {
			ps.executeUpdate();
		} catch (SQLException e) {
			log.error("Errore controllo Se nazione italia devono essere presenti indirizzo, comune e provincia: "+e+
					"causata da"+ sql);
		}


		//M004 - Se nazione <> italia e <> '  ' devono essere presenti indirizzo e comune - ***PRINCIPALE***
		sql = "UPDATE " +
				SqlLibrary.getInstance().getFileLibraryName("CGDTB00F") +
				" SET STATBB = 'A', ERROBB = CONCAT(TRIM(ERROBB),'M004;') " +
				"WHERE ANNOBB = " + year +
				" AND MESEBB >= " + fromMonth +
				" AND MESEBB <= " + toMonth +
				" AND TPIVBB = '" + sendType + "' AND PROGBB = " + progressive +
				" AND (NAZ1BB <> 'IT' AND NAZ1BB <> '  ' AND (IND1BB = ' ' OR COM1BB = ' ')" +
				" OR NAZ2BB <> 'IT' AND NAZ2BB <> '  ' AND (IND2BB = ' ' OR COM2BB = ' '))";

		// A nation of two blanks counts as absent and is left to M023. Any other non-IT nation
		// needs only address and town, not province.
		try (PreparedStatement ps = StatementFactory.newPreparedStatement(sql)) {
			ps.executeUpdate();
		} catch (SQLException e) {
			log.error("Errore controllo Se nazione <> italia e <> '  ' devono essere presenti indirizzo, comune: "+e+
					"causata da"+ sql);
		}


		//M023 - Se nazione = '  ' devono essere a blank tutti i campi indirizzo - ***PRINCIPALE***
		sql = "UPDATE " +
				SqlLibrary.getInstance().getFileLibraryName("CGDTB00F") +
				" SET STATBB = 'A', ERROBB = CONCAT(TRIM(ERROBB),'M023;') " +
				"WHERE ANNOBB = " + year +
				" AND MESEBB >= " + fromMonth +
				" AND MESEBB <= " + toMonth +
				" AND TPIVBB = '" + sendType + "' AND PROGBB = " + progressive +
				" AND (NAZ1BB = '  ' AND (IND1BB <> ' ' OR NUM1BB <> ' ' OR CAP1BB <> ' ' OR COM1BB <> ' ' OR PRO1BB <> ' ')" +
				" OR NAZ2BB = '  ' AND (IND2BB <> ' ' OR NUM2BB <> ' ' OR CAP2BB <> ' ' OR COM2BB <> ' ' OR PRO2BB <> ' '))";

		// The complement of the two M004 checks: with no nation, every address part, including
		// number and postal code, must be blank.
		try (PreparedStatement ps = StatementFactory.newPreparedStatement(sql)) {
			ps.executeUpdate();
		} catch (SQLException e) {
			log.error("Errore controllo Se nazione = ' ' devono essere a blank tutti i campi indirizzo: "+e+
					"causata da"+ sql);
		}

		//M025 - Se nazione italia la provincia deve essere lunga 2 con lettere maiuscole - ***PRINCIPALE***
		sql = "UPDATE " +
				SqlLibrary.getInstance().getFileLibraryName("CGDTB00F") +
				" SET STATBB = 'A', ERROBB = CONCAT(TRIM(ERROBB),'M025;') " +
				"WHERE ANNOBB = " + year +
				" AND MESEBB >= " + fromMonth +
				" AND MESEBB <= " + toMonth +
				" AND TPIVBB = '" + sendType + "' AND PROGBB = " + progressive +
				" AND (NAZ1BB = 'IT' AND (substr(PRO1BB, 1, 1) < 'A' OR substr(PRO1BB, 1, 1) > 'Z' OR substr(PRO1BB, 2, 1) < 'A' OR substr(PRO1BB, 2, 1) > 'Z')" +
				" OR NAZ2BB = 'IT' AND (substr(PRO2BB, 1, 1) < 'A' OR substr(PRO2BB, 1, 1) > 'Z' OR substr(PRO2BB, 2, 1) < 'A' OR substr(PRO2BB, 2, 1) > 'Z'))";

		// substr(PRO1BB, 1, 1) and substr(PRO1BB, 2, 1) are the first two characters, and each
		// must fall within 'A'..'Z'. So 'MI' passes, while 'mi', '1A' or 'M ' fail because a
		// character lies outside that range.
		try (PreparedStatement ps = StatementFactory.newPreparedStatement(sql)) {
			ps.executeUpdate();
		} catch (SQLException e) {
			log.error("Errore controllo Se nazione italia la provincia deve essere lunga 2 con lettere maiuscole ***PRINCIPALE***: "+e+
					"causata da"+ sql);
		}

		
		//M005 - Se nazione italia devono essere presenti indirizzo, cap, comune e provincia - ***STABILI ORGANIZZAZIONI***
		sql = "UPDATE " +
				SqlLibrary.getInstance().getFileLibraryName("CGDTB00F") +
				" SET STATBB = 'A', ERROBB = CONCAT(TRIM(ERROBB),'M005;') " +
				"WHERE ANNOBB = " + year +
				" AND MESEBB >= " + fromMonth +
				" AND MESEBB <= " + toMonth +
				" AND TPIVBB = '" + sendType + "' AND PROGBB = " + progressive +
				" AND (STZ1BB = 'IT' AND (STI1BB = ' ' OR STO1BB = ' ' OR STP1BB = ' ' OR STC1BB = ' ')" +
				" OR STZ2BB = 'IT' AND (STI2BB = ' ' OR STO2BB = ' ' OR STP2BB = ' ' OR STC2BB = ' '))";

		// Same pattern as M004 applied to the ST* columns of slots 1 and 2. For Italy, STI, STO,
		// STP and STC must all be filled.
		try (PreparedStatement ps = StatementFactory.newPreparedStatement(sql)) {
			ps.executeUpdate();
		} catch (SQLException e) {
			log.error("Errore controllo Se nazione italia devono essere presenti indirizzo, cap, comune e provincia - stabile organizzazione: "+e+
					"causata da"+ sql);
		}
		

		//M005 - Se nazione <> italia e <> ' ' devono essere presenti indirizzo, cap, comune - ***STABILI ORGANIZZAZIONI***
		sql = "UPDATE " +
				SqlLibrary.getInstance().getFileLibraryName("CGDTB00F") +
				" SET STATBB = 'A', ERROBB = CONCAT(TRIM(ERROBB),'M005;') " +
				"WHERE ANNOBB = " + year +
				" AND MESEBB >= " + fromMonth +
				" AND MESEBB <= " + toMonth +
				" AND TPIVBB = '" + sendType + "' AND PROGBB = " + progressive +
				" AND (STZ1BB <> 'IT' AND STZ1BB <> '  ' AND (STI1BB = ' ' OR STO1BB = ' ')" +
				" OR STZ2BB <> 'IT' AND STZ2BB <> '  ' AND (STI2BB = ' ' OR STO2BB = ' '))";

		// For a nation that is neither 'IT' nor blank, only STI and STO are required.
		try (PreparedStatement ps = StatementFactory.newPreparedStatement(sql)) {
			ps.executeUpdate();
		} catch (SQLException e) {
			log.error("Errore controllo Se nazione <> italia e <> ' ' devono essere presenti indirizzo, cap, comune - stabile organizzazione: "+e+
					"causata da"+ sql);
		}


		//M023 - Se nazione = '  ' devono essere a blank tutti i campi indirizzo - ***STABILI ORGANIZZAZIONI***
		sql = "UPDATE " +
				SqlLibrary.getInstance().getFileLibraryName("CGDTB00F") +
				" SET STATBB = 'A', ERROBB = CONCAT(TRIM(ERROBB),'M023;') " +
				"WHERE ANNOBB = " + year +
				" AND MESEBB >= " + fromMonth +
				" AND MESEBB <= " + toMonth +
				" AND TPIVBB = '" + sendType + "' AND PROGBB = " + progressive +
				" AND (STZ1BB = '  ' AND (STI1BB <> ' ' OR STN1BB <> ' ' OR STC1BB <> ' ' OR STO1BB <> ' ' OR STP1BB <> ' ')" +
				" OR STZ2BB = '  ' AND (STI2BB <> ' ' OR STN2BB <> ' ' OR STC2BB <> ' ' OR STO2BB <> ' ' OR STP2BB <> ' '))";

		// With STZ blank, all five ST* address fields (STI, STN, STC, STO, STP) must be blank.
		try (PreparedStatement ps = StatementFactory.newPreparedStatement(sql)) {
			ps.executeUpdate();
		} catch (SQLException e) {
			log.error("Errore controllo Se nazione = ' ' devono essere a blank tutti i campi indirizzo - stabile organizzazione: "+e+
					"causata da"+ sql);
		}


		//M025 - Se nazione italia la provincia deve essere lunga 2 con lettere maiuscole - ***STABILI ORGANIZZAZIONI***
		sql = "UPDATE " +
				SqlLibrary.getInstance().getFileLibraryName("CGDTB00F") +
				" SET STATBB = 'A', ERROBB = CONCAT(TRIM(ERROBB),'M025;') " +
				"WHERE ANNOBB = " + year +
				" AND MESEBB >= " + fromMonth +
				" AND MESEBB <= " + toMonth +
				" AND TPIVBB = '" + sendType + "' AND PROGBB = " + progressive +
				" AND (STZ1BB = 'IT' AND (substr(STP1BB, 1, 1) < 'A' OR substr(STP1BB, 1, 1) > 'Z' OR substr(STP1BB, 2, 1) < 'A' OR substr(STP1BB, 2, 1) > 'Z')" +
				" OR STZ2BB = 'IT' AND (substr(STP2BB, 1, 1) < 'A' OR substr(STP2BB, 1, 1) > 'Z' OR substr(STP2BB, 2, 1) < 'A' OR substr(STP2BB, 2, 1) > 'Z'))";

		// Same two-letter range test as the earlier M025 rule, applied here to STP1BB and STP2BB.
		try (PreparedStatement ps = StatementFactory.newPreparedStatement(sql)) {
			ps.executeUpdate();
		} catch (SQLException e) {
			log.error("Errore controllo Se nazione italia la provincia deve essere lunga 2 con lettere maiuscole - stabile organizzazione: "+e+
					"causata da"+ sql);
		}


		//M006 - controllo PIVA diversa da blank e ISO = blank e viceversa - ***RAPPR FISCALE***
		sql = "UPDATE " +
				SqlLibrary.getInstance().getFileLibraryName("CGDTB00F") +
				" SET STATBB = 'A', ERROBB = CONCAT(TRIM(ERROBB),'M006;') " +
				"WHERE ANNOBB = " + year +
				" AND MESEBB >= " + fromMonth +
				" AND MESEBB <= " + toMonth +
				" AND TPIVBB = '" + sendType + "' AND PROGBB = " + progressive +
				" AND (RFI1BB = ' ' AND RFC1BB <> ' '" +
				" OR RFI2BB = ' ' AND RFC2BB <> ' '" +
				" OR RFI1BB <> ' ' AND RFC1BB = ' '" +
				" OR RFI2BB <> ' ' AND RFC2BB = ' ')";
		// Applies the M001 pairing to RFI and RFC: exactly one of the two filled, in either slot,
		// fails.
		try (PreparedStatement ps = StatementFactory.newPreparedStatement(sql)) {
			ps.executeUpdate();
		} catch (SQLException e) {
			log.error("Errore controllo PIVA diversa da blank e ISO = blank e viceversa ***RAPPR FISCALE***: "+e+
					"causata da"+ sql);
		}

		//M007 - controllo Nome <> blank e cognome = blank e viceversa - ***RAPPR FISCALE***
		sql = "UPDATE " +
				SqlLibrary.getInstance().getFileLibraryName("CGDTB00F") +
				" SET STATBB = 'A', ERROBB = CONCAT(TRIM(ERROBB),'M007;') " +
				"WHERE ANNOBB = " + year +
				" AND MESEBB >= " + fromMonth +
				" AND MESEBB <= " + toMonth +
				" AND TPIVBB = '" + sendType + "' AND PROGBB = " + progressive +
				" AND (RFN1BB = ' ' AND RFG1BB <> ' '" +
				" OR RFN2BB = ' ' AND RFG2BB <> ' '" +
				" OR RFN1BB <> ' ' AND RFG1BB = ' '" +
				" OR RFN2BB <> ' ' AND RFG2BB = ' ')";
		// Applies the M002 pairing to RFN and RFG.
		try (PreparedStatement ps = StatementFactory.newPreparedStatement(sql);) {
			ps.executeUpdate();

		} catch (SQLException e) {
			log.error("Errore controllo Nome <> blank e cognome = blank e viceversa ***RAPPR FISCALE***: "+e+
					"causata da"+ sql);
		}
		
		//M020 - Se PIVA <> ' '  e  ISO <> ' ' deve esservi o il nome o la denominazione - ***RAPPR FISCALE***
		sql = "UPDATE " +
				SqlLibrary.getInstance().getFileLibraryName("CGDTB00F") +
				" SET STATBB = 'A', ERROBB = CONCAT(TRIM(ERROBB),'M020;') " +
				"WHERE ANNOBB = " + year +
				" AND MESEBB >= " + fromMonth +
				" AND MESEBB <= " + toMonth +
				" AND TPIVBB = '" + sendType + "' AND PROGBB = " + progressive +
				" AND ((RFI1BB <> ' ' OR RFC1BB <> ' ') AND RFD1BB = ' ' AND RFN1BB = ' '" +
				" OR (RFI2BB <> ' ' OR RFC2BB <> ' ') AND RFD2BB = ' ' AND RFN2BB = ' ')";
		// A slot fails when RFI or RFC is filled but RFD and RFN are both blank. With RFD or RFN
		// present, or with RFI and RFC both blank, the slot passes.
		try (PreparedStatement ps = StatementFactory.newPreparedStatement(sql)) {
			ps.executeUpdate();
		} catch (SQLException e) {
			log.error("Errore controllo se PIVA <> ' ' e ISO <> ' ' deve esservi o il nome o la denominazione ***RAPPR FISCALE***: "+e+
					"causata da"+ sql);
		}
		
		//M009 - devono essere presenti partita IVA e cap dell'azienda
		sql = "UPDATE " +
				SqlLibrary.getInstance().getFileLibraryName("CGDTB00F") +
				" SET STATBB = 'A', ERROBB = CONCAT(TRIM(ERROBB),'M009;') " +
				"WHERE ANNOBB = " + year +
				" AND MESEBB >= " + fromMonth +
				" AND MESEBB <= " + toMonth +
				" AND TPIVBB = '" + sendType + "' AND PROGBB = " + progressive +
				" AND ((CLFOBB = 'F' AND (PIV2BB = ' ' OR CAP2BB = ' '))" +
				" OR (CLFOBB='C' AND (PIV1BB =' ' OR CAP1BB = ' ')))";
		// The slot checked depends on CLFOBB: slot 2 for 'F', slot 1 for 'C'. A blank VAT or
		// postal code there fails, and rows with any other CLFOBB are not checked.
		try (PreparedStatement ps = StatementFactory.newPreparedStatement(sql)) {
			ps.executeUpdate();
		} catch (SQLException e) {
			log.error("Errore controllo se presenza della partita Iva o del CAP dell'azienda: "+e+
					"causata da"+ sql);
		}
		
		//M012 - controllo se nazione cliente diverso da IT
		sql = "UPDATE " +
				SqlLibrary.getInstance().getFileLibraryName("CGDTB00F") +
				" SET STATBB = 'A', ERROBB = CONCAT(TRIM(ERROBB),'M012;') " +
				"WHERE ANNOBB = " + year +
				" AND MESEBB >= " + fromMonth +
				" AND MESEBB <= " + toMonth +
				" AND TPIVBB = '" + sendType + "' AND PROGBB = " + progressive +
				" AND CLFOBB = 'C' AND NAZ1BB <> 'IT'";
		// Every row with CLFOBB 'C' whose slot-1 nation is not 'IT' fails, and that includes a
		// blank nation.
		try (PreparedStatement ps = StatementFactory.newPreparedStatement(sql);){
			ps.executeUpdate();
				
		} catch (SQLException e) {
			log.error("Errore controllo se nazione diversa da IT delle fatture emesse: "+e+
					"causata da"+ sql);
		}


		//M013 - controllo se tipo documento bianco o data doc bianco o nr doc bianco - ***EMESSE***
		sql = "UPDATE " +
				SqlLibrary.getInstance().getFileLibraryName("CGDTC00F") +
				" SET STATCC = 'A', ERROCC = CONCAT(TRIM(ERROCC),'M013;') " +
				"WHERE ANNOCC = " + year +
				" AND MESECC >= " + fromMonth +
				" AND MESECC <= " + toMonth +
				" AND TPIVCC = '" + sendType + "' AND PROGCC = " + progressive +
				" AND EMRCCC = 'DTE' AND (STATCC NOT IN('I','C')) AND (TPDCCC = ' ' OR DTDCCC = 0 OR NDOCCC = '0' OR NDOCCC = ' ')" +
				whereAggiuntivaC;
		// For DTE rows, a blank type, a zero date, or a document number of '0' or blank fails.
		// Rows in state 'I' or 'C' are skipped, and whereAggiuntivaC narrows the set.
		try (PreparedStatement ps = StatementFactory.newPreparedStatement(sql);){
			ps.executeUpdate();
		} catch (SQLException e) {
			log.error("Errore controllo se tipo documento in bianco o data doc in bianco o nr doc in bianco ***EMESSE***: "+e+
					"causata da"+ sql);
		}


		//M013 - controllo se tipo documento bianco o data doc bianco o nr doc bianco - ***RICEVUTE***
		sql = "UPDATE " +
				SqlLibrary.getInstance().getFileLibraryName("CGDTC00F") +
				" SET STATCC = 'A', ERROCC = CONCAT(TRIM(ERROCC),'M013;') " +
				"WHERE ANNOCC = " + year +
				" AND MESECC >= " + fromMonth +
				" AND MESECC <= " + toMonth +
				" AND TPIVCC = '" + sendType + "' AND PROGCC = " + progressive +
				" AND EMRCCC = 'DTR' AND (STATCC NOT IN('I','C')) AND (TPDCCC = ' ' OR DTDCCC = 0 OR NDOCCC = ' ' OR DTRGCC = 0)" +
				whereAggiuntivaC;
		// For DTR rows a zero registration date (DTRGCC = 0) also fails, while a number of '0' is
		// not tested here.
		try (PreparedStatement ps = StatementFactory.newPreparedStatement(sql);){
			ps.executeUpdate();
		} catch (SQLException e) {
			log.error("Errore controllo se tipo documento in bianco o data doc in bianco o nr doc in bianco o data reg. in bianco ***RICEVUTE***: "+e);
		}

		//M014 - se c'è almeno un record con aliquota o imposta a 0 deve essere presente un tipo natura diverso da N6 - ***RICEVUTE***
		sql = "UPDATE " +
				SqlLibrary.getInstance().getFileLibraryName("CGDTD00F") +
				" SET STATDD = 'A', ERRODD = CONCAT(TRIM(ERRODD),'M014;') " +
				"WHERE ANNODD = " + year +
				" AND MESEDD >= " + fromMonth +
				" AND MESEDD <= " + toMonth +
				" AND TPIVDD = '" + sendType + "' AND PROGDD = " + progressive +
				" AND EXISTS (SELECT CONTCC FROM " +
				SqlLibrary.getInstance().getFileLibraryName("CGDTC00F") +
				" WHERE ANNOCC = ANNODD AND MESECC = MESEDD AND TPIVCC = TPIVDD AND PROGCC = PROGDD" +
				" AND TPGICC = TPGIDD AND AAPRCC = AAPRDD AND NONPCC = NONPDD AND ANNUCC = ANNUDD AND EMRCCC = 'DTR' AND (STATCC NOT IN('I','C')))" +
				" AND ALIQDD = 0 AND (NATUDD = 'N6' OR NATUDD = '  ') AND (STATDD NOT IN('I','C'))";
		if (!whereAggiuntiva.trim().equals(""))
			sql += whereAggiuntiva;
		// D rows are tied to their C row through TPGI, AAPR, NONP and ANNU plus the period keys.
		// The EXISTS limits the rule to D rows whose C row is DTR and not in 'I' or 'C'. A D row
		// with zero rate fails when its nature is N6 or blank; ALIQDD = 0 with NATUDD = 'N1'
		// passes.
		try (PreparedStatement ps = StatementFactory.newPreparedStatement(sql);){
		ps.executeUpdate();
		} catch (SQLException e) {
			log.error("Errore controllo Se aliquota o imposta a zero deve essere presente un tipo natura diverso da N6 ***DTR***: "+e+
					"causata da"+ sql);
		}

	
		
		//M014 - se c'è almeno un record con aliquota o imposta a 0 deve essere presente un tipo natura diverso da blank - ***EMESSE***
		sql = "UPDATE " +
				SqlLibrary.getInstance().getFileLibraryName("CGDTD00F") +
				" SET STATDD = 'A', ERRODD = CONCAT(TRIM(ERRODD),'M014;') " +
				"WHERE ANNODD = " + year +
				" AND MESEDD >= " + fromMonth +
				" AND MESEDD <= " + toMonth +
				" AND TPIVDD = '" + sendType + "' AND PROGDD = " + progressive +
				" AND EXISTS (SELECT CONTCC FROM " +
				SqlLibrary.getInstance().getFileLibraryName("CGDTC00F") +
				" WHERE ANNOCC = ANNODD AND MESECC = MESEDD AND TPIVCC = TPIVDD AND PROGCC = PROGDD" +
				" AND TPGICC = TPGIDD AND AAPRCC = AAPRDD AND NONPCC = NONPDD AND ANNUCC = ANNUDD AND EMRCCC = 'DTE' AND (STATCC NOT IN('I','C')))" +
				" AND ALIQDD = 0 AND NATUDD = '  ' AND (STATDD NOT IN('I','C'))";
		if (!whereAggiuntiva.trim().equals(""))
			sql += whereAggiuntiva;
		// For DTE documents with zero rate only a blank nature fails, so N6 is accepted here.
		try (PreparedStatement ps = StatementFactory.newPreparedStatement(sql);){
		ps.executeUpdate();
		} catch (SQLException e) {
			log.error("Errore controllo Se aliquota o imposta a zero deve essere presente un tipo natura diverso da blank ***DTE***: "+e+
					"causata da"+ sql);
		}
		
		
		//M015 - se c'è almeno un record con aliquota o imposta diversi da 0 non deve essere presente un tipo natura diverso da N6 e da bianco - ***RICEVUTE***
		sql = "UPDATE " +
				SqlLibrary.getInstance().getFileLibraryName("CGDTD00F") +
				" SET STATDD = 'A', ERRODD = CONCAT(TRIM(ERRODD),'M015;') " +
				"WHERE ANNODD = " + year +
				" AND MESEDD >= " + fromMonth +
				" AND MESEDD <= " + toMonth +
				" AND TPIVDD = '" + sendType + "' AND PROGDD = " + progressive +
				" AND EXISTS (SELECT CONTCC FROM " +
				SqlLibrary.getInstance().getFileLibraryName("CGDTC00F") +
				" WHERE ANNOCC = ANNODD AND MESECC = MESEDD AND TPIVCC = TPIVDD AND PROGCC = PROGDD" +
				" AND TPGICC = TPGIDD AND AAPRCC = AAPRDD AND NONPCC = NONPDD AND ANNUCC = ANNUDD AND EMRCCC = 'DTR' AND (STATCC NOT IN('I','C')))" +
				" AND ALIQDD <> 0 AND NATUDD <> 'N6' AND NATUDD <> '  ' AND (STATDD NOT IN('I','C'))";
		if (!whereAggiuntiva.trim().equals(""))
			sql += whereAggiuntiva;
		// For DTR, a nonzero rate must come with nature N6 or blank: ALIQDD = 22 with NATUDD =
		// 'N2' fails, while with 'N6' it passes.
		try (PreparedStatement ps = StatementFactory.newPreparedStatement(sql);){
			ps.executeUpdate();
		} catch (SQLException e) {
			log.error("Errore controllo Se aliquota o imposta diverse da zero non deve essere presente tipo natura diverso da N6 e da bianco ***DTR***: "+e+
					"causata da"+ sql);
		}

		//M031 - se c'è almeno un record con aliquota o imposta diversi da 0 deve essere presente un tipo natura = blank - ***EMESSE***
		sql = "UPDATE " +
				SqlLibrary.getInstance().getFileLibraryName("CGDTD00F") +
				" SET STATDD = 'A', ERRODD = CONCAT(TRIM(ERRODD),'M031;') " +
				"WHERE ANNODD = " + year +
				" AND MESEDD >= " + fromMonth +
				" AND MESEDD <= " + toMonth +
				" AND TPIVDD = '" + sendType + "' AND PROGDD = " + progressive +
				" AND EXISTS (SELECT CONTCC FROM " +
				SqlLibrary.getInstance().getFileLibraryName("CGDTC00F") +
				" WHERE ANNOCC = ANNODD AND MESECC = MESEDD AND TPIVCC = TPIVDD AND PROGCC = PROGDD" +
				" AND TPGICC = TPGIDD AND AAPRCC = AAPRDD AND NONPCC = NONPDD AND ANNUCC = ANNUDD AND EMRCCC = 'DTE' AND (STATCC NOT IN('I','C')))" +
				" AND ALIQDD <> 0 AND NATUDD <> '  ' AND (STATDD NOT IN('I','C'))";
		if (!whereAggiuntiva.trim().equals(""))
			sql += whereAggiuntiva;
		try (PreparedStatement ps = StatementFactory.newPreparedStatement(sql);){
			// For DTE, a nonzero rate must come with a blank nature, and any nature code fails.
			ps.executeUpdate();
		} catch (SQLException e) {
			log.error("Errore controllo Se aliquota o imposta diverse da zero deve essere presente un tipo natura = a blank ***DTE***: "+e+
					"causata da"+ sql);
		}

		
		//M016 - aliquota diversa da zero e minore di 1
		sql = "UPDATE " +
				SqlLibrary.getInstance().getFileLibraryName("CGDTD00F") +
				" SET STATDD = 'A', ERRODD = CONCAT(TRIM(ERRODD),'M016;') " +
				"WHERE ANNODD = " + year +
				" AND MESEDD >= " + fromMonth +
				" AND MESEDD <= " + toMonth +
				" AND TPIVDD = '" + sendType + "' AND PROGDD = " + progressive +
				" AND ALIQDD <> 0 AND ALIQDD < 1 AND (STATDD NOT IN('I','C'))";
		if (!whereAggiuntiva.trim().equals(""))
			sql += whereAggiuntiva;
		// Matches 0 < ALIQDD < 1 as well as negative rates. A rate written as a fraction, e.g.
		// 0.22, fails, while 22 passes.
		try (PreparedStatement ps = StatementFactory.newPreparedStatement(sql);){
			ps.executeUpdate();
		} catch (SQLException e) {
			log.error("Errore controllo se aliquota in percentuale non minore di 1: "+e);
		}



		//controllo della coerenza tra imposta ed aliquota - ***EMESSE E RICEVUTE***
		sql = "UPDATE " +
				SqlLibrary.getInstance().getFileLibraryName("CGDTD00F") +
				" SET STATDD = 'A', ERRODD = CONCAT(TRIM(ERRODD),'M017;') " +
				"WHERE ANNODD = " + year +
				" AND MESEDD >= " + fromMonth +
				" AND MESEDD <= " + toMonth +
				" AND TPIVDD = '" + sendType + "' AND PROGDD = " + progressive +
				" AND ((ALIQDD <> 0 AND IMPODD = 0 AND ROUND(((ALIQDD * IMIPDD) / 100), 2) > 0) OR (ALIQDD = 0 AND IMPODD <> 0)) AND (STATDD NOT IN('I','C'))";
		if (!whereAggiuntiva.trim().equals(""))
			sql += whereAggiuntiva;
		// Two cases fail. In the first, a rate is set but the tax is zero while the rate applied
		// to the taxable amount rounds above zero: ALIQDD 22, IMIPDD 100, IMPODD 0 gives ROUND(22
		// * 100 / 100, 2) = 22 > 0, so the row fails, while IMIPDD 0.02 gives ROUND(0.0044, 2) = 0
		// and passes. In the second, a zero rate with a nonzero tax, e.g. IMPODD 5, fails.
		try (PreparedStatement ps = StatementFactory.newPreparedStatement(sql)){
			ps.executeUpdate();
		} catch (SQLException e) {
			log.error("Errore controllo coerenza imposta ed aliquota: "+e+
					"causata da"+ sql);
		}

		//M018 - controllo se data registrazione < data doc - ***RICEVUTE***
		sql = "UPDATE " +
				SqlLibrary.getInstance().getFileLibraryName("CGDTC00F") +
				" SET STATCC = 'A', ERROCC = CONCAT(TRIM(ERROCC),'M018;') " +
				"WHERE ANNOCC = " + year +
				" AND MESECC >= " + fromMonth +
				" AND MESECC <= " + toMonth +
				" AND TPIVCC = '" + sendType + "' AND PROGCC = " + progressive +
				" AND EMRCCC = 'DTR' AND DTRGCC < DTDCCC AND (STATCC NOT IN('I','C'))" +
				whereAggiuntivaC;
		// The two stored dates are compared directly, so a DTR row whose registration value is
		// lower than its document date fails.
		try (PreparedStatement ps = StatementFactory.newPreparedStatement(sql);) {
			ps.executeUpdate();
		} catch (SQLException e) {
			log.error("Errore controllo se data registrazione < data doc ***RICEVUTE***: "+e+
					"causata da"+ sql);
		}


		//M019 - controllo tipi documento acquisti intracomunitari ***RICEVUTE***
		sql = "UPDATE " +
				SqlLibrary.getInstance().getFileLibraryName("CGDTC00F") +
				" SET STATCC = 'A', ERROCC = CONCAT(TRIM(ERROCC),'M019;') " +
				"WHERE ANNOCC = " + year +
				" AND MESECC >= " + fromMonth +
				" AND MESECC <= " + toMonth +
				" AND TPIVCC = '" + sendType + "' AND PROGCC = " + progressive +
				" AND EXISTS (SELECT CONTBB FROM " +
				SqlLibrary.getInstance().getFileLibraryName("CGDTB00F") +
				" WHERE ANNOCC = ANNOBB AND MESECC = MESEBB AND TPIVCC = TPIVBB AND PROGCC = PROGBB" +
				" AND CONTCC = CONTBB AND CIS1BB IN ('AT', 'BE', 'BG', 'CY', 'HR', 'DK', 'EE', 'FI', 'FR', 'DE', 'XI', 'EL', 'IE', " +
				" 'LV', 'LT', 'LU', 'MT', 'NL', 'PL', 'PT', 'CZ', 'RO', 'SK', 'SI', 'ES', 'SE', 'HU'))" +
				" AND EMRCCC = 'DTR' AND TPDCCC <> 'TD10' AND TPDCCC <> 'TD11' AND TPDCCC <> 'TD04' AND TPDCCC <> 'TD05' AND (STATCC NOT IN('I','C')) AND TPDCCC <> 'TDXX'" +
				whereAggiuntivaC;
		// For DTR rows whose linked B row has a slot-1 ISO code in the listed set, any document
		// type other than TD10, TD11, TD04 or TD05 fails. TDXX is excluded here because M024
		// handles it.
		try (PreparedStatement ps = StatementFactory.newPreparedStatement(sql);){
			ps.executeUpdate();
		} catch (SQLException e) {
			log.error("Errore controllo tipi documento acquisti intracomunitari = a blank ***DTR***: "+e+
					"causata da"+ sql);
		}

		//M019 - tipi documento TD10/TD11 con fornitore italiano ***RICEVUTE***
		sql = "UPDATE " +
				SqlLibrary.getInstance().getFileLibraryName("CGDTC00F") +
				" SET STATCC = 'A', ERROCC = CONCAT(TRIM(ERROCC),'M019;') " +
				"WHERE ANNOCC = " + year +
				" AND MESECC >= " + fromMonth +
				" AND MESECC <= " + toMonth +
				" AND TPIVCC = '" + sendType + "' AND PROGCC = " + progressive +
				" AND EXISTS (SELECT CONTBB FROM " +
				SqlLibrary.getInstance().getFileLibraryName("CGDTB00F") +
				" WHERE ANNOCC = ANNOBB AND MESECC = MESEBB AND TPIVCC = TPIVBB AND PROGCC = PROGBB" +
				" AND CONTCC = CONTBB AND CIS1BB = 'IT')" +
				" AND EMRCCC = 'DTR' AND (TPDCCC = 'TD10' OR TPDCCC = 'TD11') AND (STATCC NOT IN('I','C')) AND TPDCCC <> 'TDXX'" +
				whereAggiuntivaC;
		// The reverse case: TD10 or TD11 on a DTR row whose linked slot-1 ISO is 'IT' fails with
		// the same code M019.
		try (PreparedStatement ps = StatementFactory.newPreparedStatement(sql);){
			ps.executeUpdate();
		} catch (SQLException e) {
			log.error("Errore controllo tipi documento acquisti intracomunitari = a blank ***DTR*** ITALIA: "+e+
					"causata da"+ sql);
		}

		//M019 - tipi documento TD10/TD11 non ammessi ***EMESSE***
		sql = "UPDATE " +
				SqlLibrary.getInstance().getFileLibraryName("CGDTC00F") +
				" SET STATCC = 'A', ERROCC = CONCAT(TRIM(ERROCC),'M019;') " +
				"WHERE ANNOCC = " + year +
				" AND MESECC >= " + fromMonth +
				" AND MESECC <= " + toMonth +
				" AND TPIVCC = '" + sendType + "' AND PROGCC = " + progressive +
				" AND EMRCCC = 'DTE' AND (TPDCCC = 'TD10' OR TPDCCC = 'TD11') AND (STATCC NOT IN('I','C'))"+
				whereAggiuntivaC;
		// On DTE rows, TD10 and TD11 fail regardless of the counterpart.
		try (PreparedStatement ps = StatementFactory.newPreparedStatement(sql);){
			ps.executeUpdate();
		} catch (SQLException e) {
			log.error("Errore controllo tipi documento acquisti intracomunitari = a blank ***DTE***: "+e+
					"causata da"+ sql);
		}

		// Only when the extractor calls: rows with customs flag 'S' whose FRFOCC equals their own
		// CONTCC get DOGACC = 'A'. No error code is appended, but the final count treats DOGACC =
		// 'A' as a flagged row.
		if(isExtractorCalling) {
			//Bolla doganale: scarto se il fornitore della fattura coincide con il contatto
			sql = "UPDATE " +
					SqlLibrary.getInstance().getFileLibraryName("CGDTC00F") +
					" SET DOGACC = 'A' " +
					"WHERE ANNOCC = " + year +
					" AND MESECC >= " + fromMonth +
					" AND MESECC <= " + toMonth +
					" AND TPIVCC = '" + sendType + "' AND PROGCC = " + progressive +
					" AND DOGACC = 'S' AND (MANUCC = '' OR MANUCC = 'X')" +
					" AND FRFOCC = CONTCC AND (STATCC NOT IN('I','C'))";
			try (PreparedStatement ps = StatementFactory.newPreparedStatement(sql);){
				ps.executeUpdate();
			} catch (SQLException e) {
				log.error("Errore controllo Bolla doganale e relativo fornitore: "+e+
						"causata da"+ sql);
			}
	
	
		}
		
		//Controllo sul fornitore di autofatture
		sql = "UPDATE " +
				SqlLibrary.getInstance().getFileLibraryName("CGDTC00F") +
				" SET STATCC = 'A' " +
				"WHERE ANNOCC = " + year +
				" AND MESECC >= " + fromMonth +
				" AND MESECC <= " + toMonth +
				" AND TPIVCC = '" + sendType + "' AND PROGCC = " + progressive +
				" AND CONTCC = '" + autoInvoiceSupplier + "'" +
				" AND (STATCC NOT IN('I','C'))" + whereAggiuntivaC;
		// Rows whose contact equals autoInvoiceSupplier get status 'A' without an error code. The
		// value found by retrievingAutoInvoiceSupplier is placed inside quotes as it stands.
		try (PreparedStatement ps = StatementFactory.newPreparedStatement(sql);){
			ps.executeUpdate();										
		} catch (SQLException e) {
			log.error("Errore controllo fornitore autofattura: "+e+
					"causata da"+ sql);
		}

		
		//M022 - Se nel file C (CGDTC00F) c'è lo stesso nr documento, stessa data documento e stesso fornitore (PROGCC - CONTCC - DTDCCC - NDOCCC)
		//si scartano entrambi
		sql = "SELECT ANNOCC, MESECC, TPIVCC, PROGCC, CONTCC, DTDCCC, NDOCCC FROM  "+ SqlLibrary.getInstance().getFileLibraryName("CGDTC00F") + 
				" WHERE ANNOCC = " + year + 
				" AND MESECC >= " + fromMonth +
				" AND MESECC <= " + toMonth +
				" AND TPIVCC = '"  + sendType + "' AND PROGCC = " + progressive + 
				" AND (MANUCC = '' OR MANUCC = 'S') AND (STATCC NOT IN('I','C')) AND NDOCCC <> '0' AND ANNUCC = 0" +
				" GROUP BY ANNOCC, MESECC, TPIVCC, PROGCC, CONTCC, DTDCCC, NDOCCC " +
				" HAVING COUNT(CONTCC) > 1 ";

		// The SELECT groups C rows by period, send type, progressive, contact, document date and
		// number, and keeps groups of more than one row; the loop then marks every row of each
		// group. For example, two rows for contact 100 with the same date and number 'A12' form
		// one group of 2, and both get M022. Rows with MANUCC other than blank or 'S', ANNUCC not
		// 0, or number '0' are not grouped.
		try (PreparedStatement ps = StatementFactory.newPreparedStatement(sql)){
			try (ResultSet rsA = ps.executeQuery()) {

				////////Scartare le emesse e scartare le ricevute
				updateCgdtc00f = "UPDATE " +
						SqlLibrary.getInstance().getFileLibraryName("CGDTC00F") +
										" SET STATCC = 'A', ERROCC = CONCAT(TRIM(ERROCC),'M022;') " +
										"WHERE ANNOCC = ? AND MESECC = ? AND TPIVCC = ? AND PROGCC = ? AND CONTCC = ? AND DTDCCC = ? AND NDOCCC = ? AND ANNUCC = 0 AND (STATCC NOT IN('I','C'))";
				
				// One prepared update serves all groups: its seven parameters are rebound from
				// each result row before executeUpdate, while the ResultSet stays open.
				try (PreparedStatement psUpdate = StatementFactory.newPreparedStatement(updateCgdtc00f);) {
					while (rsA.next()) {
	
						/////////////Scartiamo
						psUpdate.setBigDecimal(1, rsA.getBigDecimal("ANNOCC"));
						psUpdate.setBigDecimal(2, rsA.getBigDecimal("MESECC"));
						psUpdate.setString(3, rsA.getString("TPIVCC"));
						psUpdate.setBigDecimal(4, rsA.getBigDecimal("PROGCC"));
						psUpdate.setString(5,rsA.getString("CONTCC"));
						psUpdate.setBigDecimal(6, rsA.getBigDecimal("DTDCCC"));
						psUpdate.setString(7,rsA.getString("NDOCCC"));
						
						psUpdate.executeUpdate();
					}
	
				} catch (SQLException e) {
					log.error("Errore Controllo se presente stesso nr documento, stessa data e stesso fornitore: "+e+
							"causata da "+ updateCgdtc00f);
				}
	
			} catch (SQLException e) {
				log.error("Errore Controllo se presente stesso nr documento, stessa data e stesso fornitore: "+e+
						"causata da "+ sql);
	
			}
	
		} catch (SQLException e) {
			log.error("Errore Controllo se presente stesso nr documento, stessa data e stesso fornitore: "+e+
					"causata da "+ sql);
		}

		
		//M024 - controllo tipi documento acquisti intracomunitari = TDXX ***RICEVUTE***
		sql = "UPDATE " +
				SqlLibrary.getInstance().getFileLibraryName("CGDTC00F") +
				" SET STATCC = 'A', ERROCC = CONCAT(TRIM(ERROCC),'M024;') " +
				"WHERE ANNOCC = " + year +
				" AND MESECC >= " + fromMonth +
				" AND MESECC <= " + toMonth +
				" AND TPIVCC = '" + sendType + "' AND PROGCC = " + progressive +
				" AND EMRCCC = 'DTR' AND TPDCCC = 'TDXX'" +
				whereAggiuntivaC;
		// DTR rows with type TDXX fail; this is the case kept out of the two DTR M019 rules.
		try (PreparedStatement ps = StatementFactory.newPreparedStatement(sql);){
			ps.executeUpdate();
		} catch (SQLException e) {
			log.error("Errore controllo tipi documento acquisti intracomunitari = a blank ***DTR*** ITALIA: "+e+
					"causata da "+ sql);
		}
		
		//Controllo formale sulla partita IVA (M026 - M027)
		String error = "";
		// For each B row, takes the VAT and ISO from slot 1 when CLFOBB is 'F' and from slot 2
		// otherwise, and left-joins the SMTAB00F row with XTIPTB '01IO' keyed by that ISO. LUNGBB
		// reads the two characters at position 151 of XDATTB as a number and bounds foreign VAT
		// lengths in CheckPartitaIva. Only 'IT' counterparts, or foreign ones whose table row has
		// 'S' at position 153, are selected, and contacts with any C row in state 'I' or 'C' are
		// skipped.
		sql = "SELECT DISTINCT " +
				"CASE WHEN CLFOBB = 'F' THEN PIV1BB ELSE PIV2BB END AS PIVABB, " +
				"CASE WHEN CLFOBB = 'F' THEN CIS1BB ELSE CIS2BB END AS CISOBB, " +
				"DECIMAL(DECIMAL(SUBSTR(XDATTB, 151, 2), 2)/ 1, 2, 0) AS LUNGBB, CONTBB FROM " +
				SqlLibrary.getInstance().getFileLibraryName("CGDTB00F") +
				" LEFT JOIN " + 
				SqlLibrary.getInstance().getFileLibraryName("SMTAB00F") +
				" ON XTIPTB = '01IO' AND XCODTB = CASE WHEN CLFOBB = 'F' THEN CIS1BB ELSE CIS2BB END" +
				" WHERE ANNOBB = " + year +
				" AND MESEBB >= " + fromMonth +
				" AND MESEBB <= " + toMonth +
				" AND TPIVBB = '" + sendType + "' AND PROGBB = " + progressive +
				" AND ((SUBSTR(XDATTB, 153, 1) = 'S' AND CASE WHEN CLFOBB = 'F' THEN CIS1BB ELSE CIS2BB END <> 'IT')" +
				" OR CASE WHEN CLFOBB = 'F' THEN CIS1BB ELSE CIS2BB END = 'IT') AND" +
				" NOT EXISTS(" +
				"SELECT * FROM " + SqlLibrary.getInstance().getFileLibraryName("CGDTC00F") +
				" WHERE ANNOCC = ANNOBB AND MESECC = MESEBB AND TPIVCC = TPIVBB AND PROGCC = PROGBB AND" +
				" CONTCC = CONTBB AND (STATCC = 'I' OR STATCC='C'))";

		try (PreparedStatement ps = StatementFactory.newPreparedStatement(sql)) {
			try (ResultSet rsB = ps.executeQuery()) {
	
				///////Scartiamo
				while (rsB.next()) {
					// The ISO and VAT are trimmed before the check. The length is only used for
					// non-IT codes, which reach this query only through a joined table row.
					error = CheckPartitaIva(rsB.getString("CISOBB").trim(), rsB.getString("PIVABB").trim(), rsB.getInt("LUNGBB"), false);
					if( !error.trim().isEmpty()){
	
						// The code returned by CheckPartitaIva (M026 or M027) is written into the
						// statement text itself, so a new prepared statement is built for each
						// failing row, while the keys are bound as parameters.
						updateCgdtb00f = "UPDATE " +
								SqlLibrary.getInstance().getFileLibraryName("CGDTB00F") +
									" SET STATBB = 'A', ERROBB = CONCAT(TRIM(ERROBB),'"
									+ error + ";')"
									+ " WHERE ANNOBB = ? AND MESEBB >= ? AND MESEBB <= ? AND TPIVBB = ? AND PROGBB = ? AND CONTBB = ?";
						
						try (PreparedStatement psUpdate = StatementFactory.newPreparedStatement(updateCgdtb00f);) {
							
							// The month bounds are the call's fromMonth and toMonth, so every B
							// row of that contact across the whole range is marked, not only the
							// row just read.
							psUpdate.setBigDecimal(1, new BigDecimal(year));
							psUpdate.setBigDecimal(2, new BigDecimal(fromMonth));
							psUpdate.setBigDecimal(3, new BigDecimal(toMonth));
							psUpdate.setString(4, sendType);
							psUpdate.setBigDecimal(5, new BigDecimal(progressive));
							psUpdate.setString(6, rsB.getString("CONTBB"));
	
							psUpdate.executeUpdate();
						} 
						catch (SQLException e) {
							log.error("Errore controllo formale partita IVA : "+e+
										"causata da "+ updateCgdtb00f);
						}
					}			
				}
			}  
			catch (SQLException e) {
				log.error("Errore controllo formale partita IVA : "+e+
							"causata da "+ sql);
			}
		} catch (SQLException e) {
			log.error("Errore controllo formale partita IVA : "+e+
					"causata da "+ sql);
		}			


		//M028 - Controllo formale sul codice fiscale
		error = "";
		// Takes the fiscal code from slot 1 for CLFOBB 'F' and from slot 2 otherwise. There is no
		// SMTAB00F join, so codes of every country are checked; the same 'I'/'C' exclusion
		// applies.
		sql = "SELECT DISTINCT " +
				"CASE WHEN CLFOBB = 'F' THEN CDF1BB ELSE CDF2BB END AS CFISBB, CONTBB " +
				"FROM " + SqlLibrary.getInstance().getFileLibraryName("CGDTB00F") +
				" WHERE ANNOBB = " + year +
				" AND MESEBB >= " + fromMonth +
				" AND MESEBB <= " + toMonth +
				" AND TPIVBB = '" + sendType + "' AND PROGBB = " + progressive +
				" AND NOT EXISTS(" +
				"SELECT * FROM " + SqlLibrary.getInstance().getFileLibraryName("CGDTC00F") +
				" WHERE ANNOCC = ANNOBB AND MESECC = MESEBB AND TPIVCC = TPIVBB AND PROGCC = PROGBB AND" +
				" CONTCC = CONTBB AND (STATCC = 'I' OR STATCC='C'))";

		try (PreparedStatement ps = StatementFactory.newPreparedStatement(sql)) {
			try (ResultSet rsB = ps.executeQuery()) {
	
				///////Scartiamo
				while (rsB.next()) {
					// All-digit codes come back empty from CheckCodiceFiscale and are checked as
					// VAT numbers by the next query.
					error = CheckCodiceFiscale(rsB.getString("CFISBB").trim());
					if( !error.trim().isEmpty()){
	
						// Only M028 can come back here, and it is appended the same way as the VAT
						// codes.
						updateCgdtb00f = "UPDATE " +
								SqlLibrary.getInstance().getFileLibraryName("CGDTB00F") +
									" SET STATBB = 'A', ERROBB = CONCAT(TRIM(ERROBB),'"
									+ error + ";')"
									+ " WHERE ANNOBB = ? AND MESEBB >= ? AND MESEBB <= ? AND TPIVBB = ? AND PROGBB = ? AND CONTBB = ?";
						
						try (PreparedStatement psUpdate = StatementFactory.newPreparedStatement(updateCgdtb00f);) {
							psUpdate.setBigDecimal(1, new BigDecimal(year));
							psUpdate.setBigDecimal(2, new BigDecimal(fromMonth));
							psUpdate.setBigDecimal(3, new BigDecimal(toMonth));
							psUpdate.setString(4, sendType);
							psUpdate.setBigDecimal(5, new BigDecimal(progressive));
							psUpdate.setString(6, rsB.getString("CONTBB"));
							
							psUpdate.executeUpdate();
						} 
						catch (SQLException e) {
							log.error("Errore controllo formale codice fiscale : "+e+
										"causata da "+ updateCgdtb00f);
						}
				
					}
				}
			}
			catch (SQLException e) {
				log.error("Errore controllo formale codice fiscale : "+e+
						"causata da "+ sql);
			}
		}
		catch (SQLException e) {
			log.error("Errore controllo formale codice fiscale : "+e+
						"causata da "+ sql);
		}
		

		//Controllo formale del codice fiscale trattato come partita IVA (M026 - M027)
		error = "";
		// Repeats the VAT query but reads the fiscal code (CDF1BB/CDF2BB) into PIVABB, so a fiscal
		// code can go through the VAT rules with isCodiceFiscale = true.
		sql = "SELECT DISTINCT " +
				"CASE WHEN CLFOBB = 'F' THEN CDF1BB ELSE CDF2BB END AS PIVABB, " +
				"CASE WHEN CLFOBB = 'F' THEN CIS1BB ELSE CIS2BB END AS CISOBB, " +
				"DECIMAL(DECIMAL(SUBSTR(XDATTB, 151, 2), 2)/ 1, 2, 0) AS LUNGBB, CONTBB FROM " +
				SqlLibrary.getInstance().getFileLibraryName("CGDTB00F") +
				" LEFT JOIN " + 
				SqlLibrary.getInstance().getFileLibraryName("SMTAB00F") +
				" ON XTIPTB = '01IO' AND XCODTB = CASE WHEN CLFOBB = 'F' THEN CIS1BB ELSE CIS2BB END" +
				" WHERE ANNOBB = " + year +
				" AND MESEBB >= " + fromMonth +
				" AND MESEBB <= " + toMonth +
				" AND TPIVBB = '" + sendType + "' AND PROGBB = " + progressive +
				" AND ((SUBSTR(XDATTB, 153, 1) = 'S' AND CASE WHEN CLFOBB = 'F' THEN CIS1BB ELSE CIS2BB END <> 'IT')" +
				" OR CASE WHEN CLFOBB = 'F' THEN CIS1BB ELSE CIS2BB END = 'IT') AND" +
				" NOT EXISTS(" +
				"SELECT * FROM " + SqlLibrary.getInstance().getFileLibraryName("CGDTC00F") +
				" WHERE ANNOCC = ANNOBB AND MESECC = MESEBB AND TPIVCC = TPIVBB AND PROGCC = PROGBB AND" +
				" CONTCC = CONTBB AND (STATCC = 'I' OR STATCC ='C'))";

		try (PreparedStatement ps = StatementFactory.newPreparedStatement(sql)) {
			try (ResultSet rsB = ps.executeQuery()) {
	
				///////Scartiamo
				while (rsB.next()) {
					// With isCodiceFiscale true, an Italian code that is not all digits returns
					// empty at once. A 16-character alphanumeric code therefore passes here and is
					// judged only by M028.
					error = CheckPartitaIva(rsB.getString("CISOBB").trim(), rsB.getString("PIVABB").trim(), rsB.getInt("LUNGBB"), true);
					if( !error.trim().isEmpty()){
	
						updateCgdtb00f = "UPDATE " +
								SqlLibrary.getInstance().getFileLibraryName("CGDTB00F") +
									" SET STATBB = 'A', ERROBB = CONCAT(TRIM(ERROBB),'"
									+ error + ";')"
									+ " WHERE ANNOBB = ? AND MESEBB >= ? AND MESEBB <= ? AND TPIVBB = ? AND PROGBB = ? AND CONTBB = ?";
						
						try (PreparedStatement psUpdate = StatementFactory.newPreparedStatement(updateCgdtb00f);) {					
							psUpdate.setBigDecimal(1, new BigDecimal(year));
							psUpdate.setBigDecimal(2, new BigDecimal(fromMonth));
							psUpdate.setBigDecimal(3, new BigDecimal(toMonth));
							psUpdate.setString(4, sendType);
							psUpdate.setBigDecimal(5, new BigDecimal(progressive));
							psUpdate.setString(6, rsB.getString("CONTBB"));
							
							psUpdate.executeUpdate();
						}
						catch (SQLException e) {
							log.error("Errore controllo formale partita IVA : "+e+
										"causata da "+ updateCgdtb00f);
						}
					}
				}			
			} 
			catch (SQLException e) {
				log.error("Errore controllo formale partita IVA : "+e+
							"causata da "+ sql);
			}
		} 
		catch (SQLException e) {
			log.error("Errore controllo formale partita IVA : "+e+
						"causata da "+ sql);
		}
		
		// Called only after all rules have marked B, C and D rows; it receives year, fromMonth,
		// sendType and progressive, converted to BigDecimal where needed.
		ExtractedInvoicesDataUtils.AggiornaStatoRecordA(new BigDecimal(String.valueOf(year)),
				new BigDecimal(String.valueOf(fromMonth)), sendType,
				new BigDecimal(String.valueOf(progressive)));

			//Verifica sul flag stato del record A relativamente ai C e D
			sql = "SELECT COUNT(*) AS CONTA FROM " +
					SqlLibrary.getInstance().getFileLibraryName("CGDTC00F") +
					" LEFT JOIN " + SqlLibrary.getInstance().getFileLibraryName("CGDTD00F") +
					" ON ANNODD = ANNOCC AND MESEDD = MESECC AND TPIVDD = TPIVCC AND PROGDD = PROGCC AND" +
					" TPGIDD = TPGICC AND AAPRDD = AAPRCC AND NONPDD = NONPCC AND ANNUDD = ANNUCC" +
					" WHERE ((STATCC = 'A' OR DOGACC = 'A') AND MANUCC <> 'X' AND MANUCC <> 'Y' AND ANNOCC = " + year +
					" AND MESECC >= " + fromMonth +
					" AND MESECC <= " + toMonth +
					" AND TPIVCC = '" + sendType + "' AND PROGCC = " + progressive + ")" +
					" OR (STATDD = 'A' AND MANUDD <> 'X' AND MANUDD <> 'Y' AND ANNOCC = " + year +
					" AND MESECC >= " + fromMonth +
					" AND MESECC <= " + toMonth +
					" AND TPIVCC = '" + sendType + "' AND PROGCC = " + progressive + ")";
			
			// First count: rows of C left-joined to D in the period where C is flagged (STATCC or
			// DOGACC 'A') or D is flagged (STATDD 'A'), ignoring rows whose manual flag is 'X' or
			// 'Y'.
			try (PreparedStatement ps = StatementFactory.newPreparedStatement(sql);) {
				
				try (ResultSet rsC = ps.executeQuery()) {
					
					// An empty result or a count of zero leaves the flag unchanged.
					if (rsC.next() && rsC.getInt("CONTA") != 0) {
						xmlCanNotGenerated = true;
					}
		
					//Verifica sul flag stato del record A relativamente ai C e D e B
					sql = 
					"SELECT COUNT(*) AS CONTA FROM (" +
					"SELECT * FROM " +
					SqlLibrary.getInstance().getFileLibraryName("CGDTC00F") +
					" LEFT JOIN " + SqlLibrary.getInstance().getFileLibraryName("CGDTD00F") +
					" ON ANNODD = ANNOCC AND MESEDD = MESECC AND TPIVDD = TPIVCC AND PROGDD = PROGCC AND" +
					" TPGIDD = TPGICC AND AAPRDD = AAPRCC AND NONPDD = NONPCC AND ANNUDD = ANNUCC" +
					" WHERE ANNOCC = " + year +
					" AND MESECC >= " + fromMonth +
					" AND MESECC <= " + toMonth +
					" AND TPIVCC = '" + sendType + "' AND PROGCC = " + progressive + " AND" +
					" STATCC <> 'A' AND DOGACC <> 'A' AND (MANUCC = ' ' OR MANUCC = 'S') OR" +
					" STATDD <> 'A' AND (MANUDD = ' ' OR MANUDD = 'S')) " +
					"LEFT JOIN " + SqlLibrary.getInstance().getFileLibraryName("CGDTB00F") +
					" ON ANNOCC = ANNOBB AND MESECC = MESEBB AND TPIVCC = TPIVBB AND PROGCC = PROGBB AND CONTCC = CONTBB" +
					" WHERE STATBB = 'A' AND MANUDD <> 'X' AND MANUDD <> 'Y' AND ANNOCC = " + year +
					" AND MESECC >= " + fromMonth +
					" AND MESECC <= " + toMonth +
					" AND TPIVCC = '" + sendType + "' AND PROGCC = " + progressive;
					
					// Second count, nested inside the first query's try, so it runs only when that
					// query succeeded. It joins C/D rows of the period to their B row by contact
					// and counts those whose B row has STATBB = 'A'; a nonzero count also sets the
					// result true.
					try (PreparedStatement ps2 = StatementFactory.newPreparedStatement(sql);) {

						try (ResultSet rsD = ps2.executeQuery()) {
							
							if (rsD.next() && rsD.getInt("CONTA") != 0) {
								xmlCanNotGenerated = true;
							}
	
						} //Fine try (ResultSet rsD = ps2.executeQuery()) 
						catch (SQLException e) {
							log.error("Errore controllo generazione xml : "+e+
									"causata da "+ sql);
						}
						
					} //Fine try (PreparedStatement ps2 = StatementFactory.newPreparedStatement(sql))
					catch (SQLException e) {
						log.error("Errore controllo generazione xml : "+e+
								"causata da"+ sql);
					}

				} 
				catch (SQLException e) {
					log.error("Errore controllo generazione xml : "+e+
							"causata da "+ sql);
				}
			}
			catch (SQLException e) {
				log.error("Errore controllo generazione xml : "+e+
						"causata da "+ sql);
			}

		// True when either count found flagged rows. A failing count query is only logged, and the
		// value reached so far is returned.
		return xmlCanNotGenerated;
	}


	/**
	 * Checks one VAT number and returns '' when it passes, or a code: M026 for a wrong length,
	 * M027 for non-digits or a wrong check digit. For 'IT' the length must be exactly 11 and the
	 * check digit is verified. For other countries only the length is bounded by lunghezza: with
	 * lunghezza 12, a 13-character value gives M026 and a 9-character one passes. Empty input
	 * passes at once.
	 */
	static String CheckPartitaIva(String iso, String partitaIVA, int lunghezza, boolean isCodiceFiscale) {

		// PIVA uguale a blanks
		if ( partitaIVA.length() == 0 )
			return "";

		//codice fiscale italiano non numerico: non è una partita IVA, nessun controllo
		if (isCodiceFiscale && iso.equals("IT")) {
				// For fiscal codes treated as VAT numbers, an Italian code that does not parse as
				// a long, such as one containing letters, is skipped. A numeric one goes on to the
				// 11-digit rule, so a 10-digit numeric code gives M026.
				try {
				Long.parseLong(partitaIVA);
				} catch (NumberFormatException e) {
					return "";
			}
		}

		// Partita IVA diversa da 11 caratteri e nazione IT
		if ( iso.equals("IT") ) {
			// Length is tested before the digits, so '1234' gives M026, while an 11-letter value
			// passes this test and then gives M027 in the digit loop.
			if ( partitaIVA.length() != 11 )
				return "M026";
		}else {
			//nazione non IT: la PIVA non deve superare la lunghezza prevista per la nazione
			if (partitaIVA.length() > lunghezza)
				return "M026";
		}

		
		// PIVA uguale a 11 (caratteri numerici e nazione IT) caratteri controllo anche la validità matematica
		if ( iso.equals("IT") ) {
			// The loop reads indexes 0 to 10, which exist because the length was forced to 11
			// above.
			for ( int i = 0; i < 11; i++ ) {
				if (partitaIVA.charAt(i) < '0' || partitaIVA.charAt(i) > '9') 
					return "M027";
			}

			int s = 0;

			// Digits at even indexes 0, 2, 4, 6 and 8 are added unchanged.
			for ( int i = 0; i <= 9; i += 2 )
				s += partitaIVA.charAt(i) - '0';

			int c;
			// Digits at odd indexes 1 to 9 are doubled, and a result above 9 has 9 taken off; for
			// example 8 becomes 16, then 7.
			for ( int i = 1; i <= 9; i += 2 ) {
				c = 2 * (partitaIVA.charAt(i) - '0');
				if ( c > 9 )
					c -= 9;
				s += c;
			}

			// The last digit must equal (10 - s % 10) % 10. For 12345678903, the even digits give
			// 1+3+5+7+9 = 25 and the odd digits 2,4,6,8,0 give 4+8+3+7+0 = 22, so s = 47 and (10 -
			// 7) % 10 = 3, which matches the final 3. The outer % 10 turns a sum ending in 0 into
			// check digit 0 instead of 10.
			if ( (10 - s % 10) % 10 != partitaIVA.charAt(10) - '0' )
				return "M027";

			return "";
		}
		
		// Non-Italian values within the length bound pass without any checksum.
		return "";
		
	}


	/**
	 * Validates a 16-character code and returns '' on success or 'M028'. Empty or all-digit input
	 * returns '' without further checks, leaving numeric codes to CheckPartitaIva. Otherwise the
	 * length must be 16, each character must be a digit or a letter after upper-casing, and the
	 * last character must equal the check letter computed from the first 15.
	 */
	static String CheckCodiceFiscale(String codiceFiscale) {

		// Lookup for characters at even positions 0 to 14, indexed by offset from 'A'; digits are
		// first shifted to letters, so '0' uses index 0 and '2' uses index 2.
		int[] setdisp = new int[26];

		setdisp[0] = 1;     // A
		setdisp[2] = 5;     // C
		setdisp[3] = 7;     // D
		setdisp[4] = 9;     // E
		setdisp[5] = 13;    // F
		setdisp[6] = 15;    // G
		setdisp[7] = 17;    // H
		setdisp[8] = 19;    // I
		setdisp[9] = 21;    // J
		setdisp[10] = 2;    // K
		setdisp[11] = 4;    // L
		setdisp[12] = 18;   // M
		setdisp[13] = 20;   // N
		setdisp[14] = 11;   // O
		setdisp[15] = 3;    // P
		setdisp[16] = 6;    // Q
		setdisp[17] = 8;    // R
		setdisp[18] = 12;   // S
		setdisp[19] = 14;   // T
		setdisp[20] = 16;   // U
		setdisp[21] = 10;   // V
		setdisp[22] = 22;   // W
		setdisp[23] = 25;   // X
		setdisp[24] = 24;   // Y
		setdisp[25] = 23;   // Z
		// Controllo che il CF sia composto da 16 caratteri
		// Controllo se è un codice fiscale e non una partita IVA
		// Controllo che sia composto solo da numeri o caratteri maiuscoli
		if (codiceFiscale.length() == 0)
			return "";

		try {
			// A code that parses as a long counts as numeric and is skipped here.
			Long.parseLong(codiceFiscale);
			return "";
		}
		catch (NumberFormatException e) {
		}

		// Any length other than 16 fails; for example, a 15-character code gives M028.
		if (codiceFiscale.length() != 16) {
			return "M028";
		}

		// Upper-casing means lower-case letters pass the character test and enter the checksum as
		// their capitals.
		String cf2 = codiceFiscale.toUpperCase();
		for (int i = 0; i < 16; i++) {
			int c=cf2.charAt(i);
			if((c<'0' || c>'9') && (c<'A' || c>'Z') ){
				return "M028";
			}
		}

		// Verifico il carattere di controllo (somma modulo 26)
		int s = 0;
		// Odd positions 1 to 13 (seven characters) add a plain value: a digit adds its number and
		// a letter its offset from 'A', so '5' adds 5 and 'C' adds 2.
		for (int i = 1; i <= 13; i += 2) {
			int c=cf2.charAt(i);
			if (c >= '0' && c <= '9') {
				s += c - '0';
			}
			else {
				s += c - 'A';
			}
		}
		// Even positions 0 to 14 (eight characters) add a value from setdisp, so '0' adds
		// setdisp[0] = 1, and 'C' or '2' adds setdisp[2] = 5.
		for (int i = 0; i <= 14; i += 2) {
			int c=cf2.charAt(i);
			if (c >= '0' && c <= '9') {
				// Shifting a digit d to the letter 'A' + d lets one table serve both digits and
				// letters.
				c=c - '0' + 'A';    
			}
			s += setdisp[c - 'A'];
		}

		// The check letter is 'A' plus s modulo 26: s = 52 gives 'A' and s = 53 gives 'B'. It is
		// compared with the upper-cased character at index 15.
		if (s % 26 + 'A' != cf2.charAt(15)) {
			return "M028";
		}

		return "";
	}
}
