/*
 * Static data-access helpers for the e-invoice and PEPPOL DDT tables. Table names are resolved
 * through SqlLibrary, and the methods read and move invoice transmission status, replace
 * per-record error rows, record the article 62 certain date, rebuild invoice version flags, and
 * book and resolve DDT status notifications. Most methods share the single static Connection in
 * dbConnection, which is opened lazily from StatementFactory. Some methods take a caller's
 * Connection instead, and some ask StatementFactory for their own statements. Several status
 * updates to "V" also delete the record's stored errors, and both error writers delete before
 * inserting, so a record keeps only its latest error list. Failures are mostly rethrown as
 * AggiornaDBException or as a plain Exception naming the record number, while the lookup, restore
 * and recheck helpers log and return a default.
 */
package it.smi.adex.utils.ixutils;

import it.smi.adex.exception.AggiornaDBException;
import it.smi.adex.utils.FEInvoiceData;
import it.smi.adex.utils.FEInvoiceDataToIntegration;
import it.smi.adex.utils.StringUtils;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.apache.log4j.Logger;

/**
 * Holds only static members, so every caller shares the same connection field. The two nested
 * interfaces are the callbacks that the recheck methods drive while they walk the candidate
 * invoices.
 */
public class DB {
	/**
	 * Written into the TIPO column of the PEPPOL error archive and used as a filter when those
	 * rows are deleted or looked up. This keeps the DDT error rows apart from any other row type
	 * stored in the same table.
	 */
	public static final String PEPPOL_DDT_TYPE = "D";

	private static final Logger log = Logger.getLogger(DB.class);

	/**
	 * Tabella di valutazione (entità legate alla fattura)
	 */
	public static final String CSTAB = "CSTAB";
	/**
	 * Tabella di valutazione (entità legate alla fattura)
	 */
	public static final String K00001 = "K00001";

	/**
	 * Tabella di valutazione (entità legate ai beni e servizi/addebiti)
	 */
	public static final String F00002 = "F00002";

	/**
	 * gestione dati azienda
	 */
	public static final String ABFIS = "ABFIS00F";

	/**
	 * File di legame Fattura / azienda /causale
	 */
	public static final String LINK_FILE = "CGIGA00F";

	public static final String RIFERIMENTO_AVANZAMENTO_FASE = "FTPAA55F";

	/**
	 * 	Dettaglio riferimenti DDT/Bolla (DatiDDT/Bolla)
	 */
	public static final String DATI_DDT_BOLLA = "FTPAB55F";
	/**
	 * Dati ricezione
	 */
	public static final String DATI_RICEZIONE = "FTPAD55F";
	/**
	 * Corpo fattura
	 */
	public static final String CORPO_FATTURA = "FTPAF55F";

	/**
	 * Dati fatture collegate
	 */
	public static final String DATI_FATTURE_COLLEGATE = "FTPAG55F";

	/**
	 * Mappa help errori
	 */
	public static final String MAPPA_HELP_ERRORI = "FTPAH55F";

	/**
	 * Testa fattura
	 */
	public static final String INTESTAZIONE = "FTPAI55F";

	/**
	 * dettaglio linea/articolo
	 */
	public static final String DETTAGLIO_LINEA_ARTICOLO = "FTPAL55F";
	/**
	 * Dettaglio pagamenti
	 */
	public static final String DETTAGLIO_PAGAMENTI = "FTPAM55F";

	/**
	 * Estensione natura
	 */
	public static final String ESTENSIONE_NATURA = "FTPAN55F";

	/**
	 * Riferimenti ordine (d'acquisto)
	 */
	public static final String RIFERIMENTO_ORDINE = "FTPAO55F";

	/**
	 * riepilogo IVA
	 */
	public static final String RIEPILOGO_IVA = "FTPAQ55F";

	/**
	 * Sconti/maggiorazioni
	 */
	public static final String SCONTO_MAGGIORAZIONE_TESTATA = "FTPAS55F";

	/**
	 * Dati contratto
	 */
	public static final String DATI_CONTRATTO = "FTPAT55F";

	/**
	 * allegati
	 */
	public static final String ALLEGATI = "FTPAU55F";

	/**
	 * dati cassa previdenziale
	 */
	public static final String DATI_CASSA_PREVIDENZIALE = "FTPAV55F";

	/**
	 * archivio errori
	 */
	public static final String ARCHIVIO_ERRORI = "FTPAX55F";

	/**
	 * dati convenzione
	 */
	public static final String DATI_CONVENZIONE = "FTPAZ55F";

	/**
	 * causale
	 */
	public static final String CAUSALE = "FTPAK55F";

	/**
	 * altri dati gestionali
	 */
	public static final String ALTRI_DATI_GESTIONALI = "FTPAJ55F";

	/**
	 * articoli
	 */
	public static final String ARTICOLO = "FTPA155F";

	/**
	 * dati ritenuta
	 */
	public static final String DATI_RITENUTA = "FTPA355F";

	/**
	 * Stato invio DDT peppol
	 */
	public static final String PEPPOL_DDT_STATO_INVIO = "FTPEI55F";

	/**
	 * corpo DDT Pepppol
	 */
	public static final String PEPPOL_DDT_TESTATA = "FTPEF55F";

	/**
	 * Riferimenti ordini
	 */
	public static final String PEPPOL_DDT_ORDINI = "FTPEO55F";

	/**
	 * Mittente, contraente (locatario), ric planimetrico
	 */
	public static final String PEPPOL_DDT_SPED_DEST = "FTPEP55F";

	/**
	 * Righe delle quantità
	 */
	public static final String PEPPOL_DDT_RIGHE = "FTPEL55F";

	/**
	 * Riferimenti documento info dei Beni
	 */
	public static final String PEPPOL_DDT_DOC = "FTPED55F";

	/**
	 * Articoli pericolosi
	 */
	public static final String PEPPOL_DDT_ARTICOLI_PERICOLOSI = "FTPER55F";

	/**
	 * Dettaglio Articoli
	 */
	public static final String PEPPOL_DDT_DETTAGLIO_ARTICOLI = "FTPES55F";

	/**
	 * Unita di imballo
	 */
	public static final String PEPPOL_DDT_UNITA_IMBALLO = "FTPEU55F";

	/**
	 * Dimensioni unita di imballo
	 */
	public static final String PEPPOL_DDT_DIM_UNITA_IMBALLO = "FTPEV55F";

	/**
	 * Altre informazioni (nodi)
	 */
	public static final String PEPPOL_DDT_INFO = "FTPEA55F";

	/**
	 * Articoli sensibili
	 */
	public static final String PEPPOL_DDT_TEMPERATURE_ARTICOLI = "FTPET55F";

	/**
	 * Peppol archivio errori
	 */
	public static final String PEPPOL_ARCHIVIO_ERRORI = "FTPEE55F";

	/**
	 * Note
	 */
	public static final String PEPPOL_DDT_NOTE = "FTPEC55F";

	/**
	 * PEPPOL Proprieta/Annotazioni addizionali
	 */
	public static final String PEPPOL_DDT_RIGHE_PROPRIETA_ADDIZIONALI ="FTPEJ55F";

	/**
	 * PEPPOL Notifiche stato DDT
	 */
	public static final String PEPPOL_DDT_NOTIFICHE_DELLO_STATO = "FTPEFN55F";
	
	/**
	 * The pattern gives fixed-width stamps of 17 digits, from year down to milliseconds, so
	 * comparing two stamps as text orders them by time. bookDDTNotification uses it to build
	 * notification IDs, and retrievePendingDDTNotification uses it to build its cutoff key.
	 */
	static final SimpleDateFormat isoDateTimeFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");

	/**
	 * Certain-date table that only aggiornaDataCertaFattura reads and writes, keyed by library,
	 * invoice date, invoice number and VAT register.
	 */
	public static final String ARTICOLO_62 = "ABA6200F";

	/**
	 * Header table for received invoices, read only by getReceivedInvoiceData under a library
	 * chosen by the caller.
	 */
	private static final String INTESTAZIONE_FATTURA_RICEVUTA = "FTXCI00F";

	/**
	 * Initialised when the class loads, through getDbConnection. If StatementFactory throws there,
	 * the stack trace is printed and the field stays null. Methods that read the field directly,
	 * rather than calling getDbConnection, then fail inside their own try blocks until
	 * setDbConnection supplies a connection.
	 */
	private static Connection dbConnection = getDbConnection();

	/**
	 * Replaces the shared connection for every later call in this class. Passing null makes the
	 * next getDbConnection call open a fresh one, but methods that read the field directly do not
	 * trigger that reopen.
	 */
	public static void setDbConnection(Connection c) {
		dbConnection = c;
	}

	/**
	 * Opens a connection only while the field is null, so repeated calls reuse the same one. If
	 * opening fails, the error is printed and null is returned rather than thrown.
	 */
	public static Connection getDbConnection() {
		if(dbConnection == null) {
			try  {
				dbConnection = StatementFactory.getConnection();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return dbConnection;
	}

	/**
	 * Convenience overload that runs the status update on the shared connection.
	 */
	public static void updateStatus(String colore, Integer ID) throws AggiornaDBException {
		Connection jdbcConn = DB.getDbConnection();

		updateStatus(jdbcConn, colore, ID);
	}

	/**
	 * Aggiornamento del database
	 * 
	 * @param colore
	 * @param ID
	 * @throws AggiornaDBException
	 */
	public static void updateStatus(Connection jdbcConn, String colore, Integer ID) throws AggiornaDBException {

		// Sets STATOTRAS unconditionally for the PROGID, whatever the current status is, with both
		// values concatenated into the SQL text. colore lands inside single quotes, and ID is
		// written as plain text.
		String QUERY_UPDATE_INT = "UPDATE " + SqlLibrary.getInstance().getFileLibraryName(INTESTAZIONE)
		+ " SET STATOTRAS = '" + colore + "' WHERE PROGID = " + ID;

		log.debug("Query aggiorna stato DB dopo tramissione " + ID + QUERY_UPDATE_INT);
		Statement st = null;
		try {
			st = jdbcConn.createStatement();
			st.executeUpdate(QUERY_UPDATE_INT);
			st.close();

			// The error rows are deleted on the shared connection, not on jdbcConn. If that delete
			// fails, its AggiornaDBException is caught below and reported as a status update
			// error, even though the status has already been written. A null colore fails here
			// after the update.
			if(colore.equals("V")) {
				deleteError(ID);
			}
		}
		catch (Exception e) {
			// Reached when the failure happened before the first close. The statement is closed
			// again here, and any error from that close is ignored so the original cause is the
			// one reported.
			if(st!=null) {
				try{
					st.close();
				}catch(SQLException ex) {};
			}

			throw new AggiornaDBException(
					"Errore nell'aggiornamento dati su database.\nControllare log."
					, "Errore query aggiornamento stato: "
					+ e.getLocalizedMessage());
		}
	}

	/**
	 * Aggiornamento stato fattura condizionato allo stato attuale
	 * 
	 * @param newStatus nuovo stato
	 * @param ID progressivo fattura
	 * @param actualStatus stato di partenza
	 * @throws AggiornaDBException
	 */
	public static boolean setInvoiceStatus(String newStatus, int ID, String actualStatus) throws AggiornaDBException {

		// Compare-and-set on the status. The row changes only while STATOTRAS still equals
		// actualStatus, so a false return means either that there is no such PROGID or that
		// another step has already moved the status.
		String QUERY_UPDATE_STATUO_FATTURA = "UPDATE " + SqlLibrary.getInstance().getFileLibraryName(INTESTAZIONE) 
		+ " SET STATOTRAS = ?"
		+ " WHERE PROGID = ?"
		+ " AND STATOTRAS = ?";

		log.debug("Query aggiorna stato fattura attiva" + QUERY_UPDATE_STATUO_FATTURA);
		try(PreparedStatement st = dbConnection.prepareStatement(QUERY_UPDATE_STATUO_FATTURA)){
			st.setString(1, newStatus);
			st.setInt(2, ID);
			st.setString(3, actualStatus);

			return st.executeUpdate() > 0;
		}catch(Exception e) {
			throw new AggiornaDBException(
					"Errore nell'aggiornamento dati su database.\nControllare log."
					, "Errore query aggiornamento stato: "
					+ e.getLocalizedMessage());		
		}
	}

	/**
	 * Any failure is rethrown with the same "fattura non trovata" message, including an empty
	 * result, a SQL error and a null status column. writeError calls this method only as an
	 * existence check.
	 */
	public static String getInvoiceStatus(int ID) throws Exception {		
		String QUERY_RECUPERO_STATO_FATTURA = "SELECT STATOTRAS FROM " + SqlLibrary.getInstance().getFileLibraryName(INTESTAZIONE)
		+ " WHERE PROGID = ?";

		log.debug("Query di reperimento Stato fattura: "+ID+QUERY_RECUPERO_STATO_FATTURA);
		try(PreparedStatement st = dbConnection.prepareStatement(QUERY_RECUPERO_STATO_FATTURA)){
			st.setInt(1, ID);
			ResultSet rs = st.executeQuery();

			if(!rs.next()) {
				log.debug("fattura non trovata per progr: " + ID);
				throw new Exception("stato non trovato per progr: " + ID);
			}

			// Only the first matching row is read. If STATOTRAS is null, trim throws, and the
			// catch below reports that as a missing invoice.
			String status = rs.getString(1).trim();
			rs.close();
			return status;
		}catch(Exception e) {
			throw new Exception("fattura non trovata per progr: " + ID);		
		}
	}

	/**
	 * Same guarded update as setInvoiceStatus, but it also stores the external ID. The ++i counter
	 * must follow the order of the placeholders: new status, EXTID, PROGID, then the expected
	 * current status.
	 */
	public static boolean setInvoiceStatusAndExtId(String newStatus, int ID, String actualStatus, String externalID) throws AggiornaDBException {

		String QUERY_UPDATE_STATUO_FATTURA = "UPDATE " + SqlLibrary.getInstance().getFileLibraryName(INTESTAZIONE) 
		+ " SET STATOTRAS = ?, EXTID = ?"
		+ " WHERE PROGID = ?"
		+ " AND STATOTRAS = ?";

		log.debug("Query aggiorna stato e Id esterno della fattura attiva" + QUERY_UPDATE_STATUO_FATTURA);
		try(PreparedStatement st = dbConnection.prepareStatement(QUERY_UPDATE_STATUO_FATTURA)){
			int i=0;
			st.setString(++i, newStatus);
			st.setString(++i, externalID);
			st.setInt(++i, ID);
			st.setString(++i, actualStatus);

			return st.executeUpdate() > 0;
		}catch(Exception e) {
			throw new AggiornaDBException(
					"Errore nell'aggiornamento dati su database.\nControllare log."
					, "Errore query aggiornamento stato e id esterno: "
					+ e.getLocalizedMessage());
		}
	}

	/*
	 * Aggiornamento del database
	 */
	public static void updateDataCons(Date dataCons, Integer ID) throws AggiornaDBException, ParseException {
		// Convenience overload that runs the update on the shared connection.
		Connection jdbcConn = DB.getDbConnection();

		updateDataCons(jdbcConn, dataCons, ID);
	}

	/*
	 * Aggiornamento del database
	 */
	public static void updateDataCons(Connection jdbcConn, Date dataCons, Integer ID) throws AggiornaDBException, ParseException {

		// If the date cannot be converted, the ParseException propagates before anything is
		// written. The converted integer is used both for the certain date and for DATACONS.
		int dataConsInt = Utils.DateToInteger(dataCons);

		// Runs first and on the shared connection, and it swallows its own errors. The article 62
		// row can therefore be written even when the DATACONS update below then fails.
		aggiornaDataCertaFattura(dataConsInt, ID);

		String QUERY_UPDATE_INT = "UPDATE " + SqlLibrary.getInstance().getFileLibraryName(INTESTAZIONE) 
		+ " SET DATACONS = "+dataConsInt 
		+ " WHERE PROGID = " + ID;

		log.debug("Query aggiorna data scadenza DB; "+QUERY_UPDATE_INT);
		Statement st = null;
		try {
			st = jdbcConn.createStatement();
			st.executeUpdate(QUERY_UPDATE_INT);
			st.close();
		}
		catch (Exception e) {
			if(st!=null) {
				try{
					st.close();
				}catch(SQLException ex) {};
			}

			throw new AggiornaDBException(
					"Errore nell'aggiornamento dati su database.\nControllare log."
					, "Errore query aggiornamento data scadenza: "
					+ e.getLocalizedMessage());
		}
	}

	/*
	 * cancellazione errori
	 */
	public static void deleteError(Integer ID) throws AggiornaDBException {

		// Removes every error row of the invoice in a single statement. Finding no rows is not
		// treated as an error.
		String QUERY_DELETE_ERROR = "DELETE FROM " + SqlLibrary.getInstance().getFileLibraryName(ARCHIVIO_ERRORI)
		+ " WHERE PROGID = " + ID;

		log.debug("Query di cancellazione errori: "+QUERY_DELETE_ERROR);
		Statement st = null;
		try {
			st = dbConnection.createStatement();
			st.executeUpdate(QUERY_DELETE_ERROR);
			st.close();
		}
		catch (Exception e) {
			if(st!=null) {
				try{
					st.close();
				}catch(SQLException ex) {};
			}
			throw new AggiornaDBException(
					"Errore nell'aggiornamento dati su database.\nControllare log."
					, "Errore query cancellazione errori "
					+ e.getLocalizedMessage());
		}
	}	

	/**
	 * scrittura degli errori relativi a una transazione, in sostituzione di quelli presenti
	 * @param ID
	 * @param errors
	 * @throws AggiornaDBException
	 */
	public static void writeError(Integer ID, List<String> errors) throws AggiornaDBException {
		// The old rows are removed first, so the list passed in replaces them rather than adding
		// to them.
		deleteError(ID);

		// Used as an existence check. If the header row is missing or its status cannot be read,
		// the method returns after the delete with no rows written and no exception, so the
		// invoice is left with no errors at all.
		try {
			getInvoiceStatus(ID);
		}catch(Exception e2) {
			e2.printStackTrace();
			return;
		}

		String QUERY_INSERT_ERROR = "INSERT INTO " + SqlLibrary.getInstance().getFileLibraryName(ARCHIVIO_ERRORI) 
		+ "  (PROGID, PROGRIGA, TESTO) values (?,?,?)";

		log.debug("Query di scrittura errori: "+QUERY_INSERT_ERROR);
		PreparedStatement pstmt = null;
		try {
			pstmt = dbConnection.prepareStatement(QUERY_INSERT_ERROR);

			// PROGRIGA is the list index, starting at 0, so three messages are stored as rows 0, 1
			// and 2. A null element fails on length(); rows already inserted stay, and the failure
			// is reported as AggiornaDBException.
			for(int i = 0; i < errors.size(); i++) {
				pstmt.setInt(1, ID);
				pstmt.setInt(2, i);
				String errore = errors.get(i);
				// TESTO keeps at most the first 1000 characters, so a message of 1500 characters
				// is stored as its first 1000.
				if(errore.length()>1000) {
					errore = errore.substring(0, 1000);
				}
				pstmt.setString(3, errore);

				pstmt.executeUpdate();
			}
			pstmt.close();

		}
		catch (Exception e) {
			if(pstmt!=null) {
				try{pstmt.close();}catch(SQLException ex) {}
			}

			throw new AggiornaDBException(
					"Errore nell'aggiornamento dati su database.\nControllare log."
					, "Errore query scrittura errori: "
					+ e.getLocalizedMessage());
		}		
	}


	/*
	 * lettura tabella di help
	 */

	public static Map<String, String> readHelpMap() throws AggiornaDBException {	

		// Reads the whole table into a map from trimmed TAG to trimmed HELP. A duplicate TAG keeps
		// the last row returned. A null in either column makes the whole read fail.
		String QUERY_HELP_MAP = "SELECT * FROM " + SqlLibrary.getInstance().getFileLibraryName(MAPPA_HELP_ERRORI);

		log.debug("Query di reperimento mappa help: "+QUERY_HELP_MAP);
		Statement st = null;
		ResultSet rs = null;
		Map<String, String> helpMap = new HashMap<>();

		try {
			st = dbConnection.createStatement();
			rs = st.executeQuery(QUERY_HELP_MAP);

			while(rs.next()) {
				helpMap.put(rs.getString("TAG").trim(), rs.getString("HELP").trim());
			}
			rs.close();
			st.close();
		}
		catch (Exception e) {
			if(rs!=null) try{rs.close();} catch(SQLException ex){};
			if(st!=null) try{st.close();}catch(SQLException ex) {};

			throw new AggiornaDBException(
					"Errore nell'aggiornamento dati su database.\nControllare log."
					, "Errore query cancellazione errori "
					+ e.getLocalizedMessage());
		}
		return helpMap;		
	}	

	/*
	 * lettura sezionale IVA
	 */
	public static String getSezionaleIVA(Integer ID) throws Exception {
		// Only the first row of the invoice body is used. A missing row and any SQL or null-value
		// failure are both reported with the same "Sezionale iva non trovato" message.
		String QUERY_RECUPERO_GIVAFM ="SELECT GIVAFM FROM " + SqlLibrary.getInstance().getFileLibraryName(CORPO_FATTURA) 
		+ " WHERE PROGID = "+ID;

		log.debug("Query di reperimento sezionale iva: "+QUERY_RECUPERO_GIVAFM);
		Statement st = null;
		ResultSet rs = null;
		String sezionaleIVA = new String();
		try {
			st = dbConnection.createStatement();
			rs = st.executeQuery(QUERY_RECUPERO_GIVAFM);

			if(!rs.next()) {
				log.debug("Sezionale iva non trovato per progr: " + ID.toString());
				throw new Exception("Sezionale iva non trovato per progr: " + ID.toString());	
			}

			sezionaleIVA = rs.getString("GIVAFM").trim();
			rs.close();
			st.close();
		}
		catch (Exception e) {
			if(rs!=null) try{rs.close();} catch(SQLException ex){};
			if(st!=null) try{st.close();}catch(SQLException ex) {};
			throw new Exception("Sezionale iva non trovato per progr: " + ID.toString());	
		}
		return sezionaleIVA;
	}

	/*
	 * lettura dell'Area (Acquisto/Vendita/altro)
	 */
	public static String getArea(Integer ID) throws Exception {
		// Same pattern as getSezionaleIVA, but with try-with-resources closing the statement and
		// result set. Every failure, including the not-found case, ends in the "Area non trovata"
		// exception.
		String QUERY_RECUPERO_AREA ="SELECT VENDACQU FROM " + SqlLibrary.getInstance().getFileLibraryName(CORPO_FATTURA) 
		+ " WHERE PROGID = "+ID;

		log.debug("Query di reperimento Area: "+QUERY_RECUPERO_AREA);
		try(Statement st = dbConnection.createStatement();
				ResultSet rs = st.executeQuery(QUERY_RECUPERO_AREA);){

			String area;
			if(rs.next()) {
				area = rs.getString("VENDACQU").trim();

				return area;
			}else {
				log.debug("area non trovata per progr: " + ID.toString());
				throw new Exception("area non trovato per progr: " + ID.toString());
			}

		}catch(Exception e) {
			throw new Exception("Area non trovata per progr: " + ID.toString());
		}
	}
	/**
	 * Recupero dei campi della fattura per integrazione ERP
	 * 
	 * 
	 * @param transactionId Progressivo transazione
	 * @return Campi della fattura
	 * @throws Exception
	 */		
	public static Optional<FEInvoiceDataToIntegration> getInvoiceDataToIntegration(int transactionId) throws Exception{

		// Inner join of body, header and link file on PROGID and PROGFTE. An invoice missing from
		// any of the three tables gives an empty Optional, and when several link rows match only
		// the first row is read. A null in any column that is trimmed causes an Exception that
		// wraps the cause.
		String selectQuery ="SELECT * FROM " + SqlLibrary.getInstance().getFileLibraryName(CORPO_FATTURA)+ " AS F JOIN "
				+ SqlLibrary.getInstance().getFileLibraryName(INTESTAZIONE) + " AS I ON F.PROGID = I.PROGID"
				+ " JOIN "+SqlLibrary.getInstance().getFileLibraryName(LINK_FILE) +" AS A ON F.PROGID = A.PROGFTE"
				+" WHERE F.PROGID = ?";

		log.debug("Query di reperimento Dati fattura: "+selectQuery);
		FEInvoiceDataToIntegration ft = null;
		try(PreparedStatement st = dbConnection.prepareStatement(selectQuery)){
			st.setInt(1, transactionId);
			try(ResultSet rs = st.executeQuery()) {
				if(rs.next()) {
					ft  = new FEInvoiceDataToIntegration();
					ft.setFirm(rs.getString("CDDTFM").trim());
					ft.setArea(rs.getString("VENDACQU").trim());
					ft.setExternalID(rs.getString("EXTID").trim());
					ft.setTransactionID(transactionId);
					ft.setInvoiceStatus(rs.getString("STATOTRAS").trim());
					ft.setVatRegister(rs.getString("TPGI").trim());
					ft.setAccountingAccount(rs.getString("CONT").trim());
					ft.setReplacementAccount(rs.getString("CONS").trim());
					ft.setDocumentData(rs.getInt("DTDO"));
					ft.setNumericDocumentNumber(rs.getInt("NRDO"));
					// NDOC is kept untrimmed. restoreInvoiceVersionToIntegration and
					// recheckDiscardedInvoicesStateToIntegration bind it as it is against G.NDOC.
					ft.setDocumentNumber(rs.getString("NDOC"));
					ft.setAccountingCausal(rs.getString("CAUS").trim());
					ft.setNumerator(rs.getString("NUMEFATT").trim());
					ft.setFileName(rs.getString("NOMEXML").trim());
					ft.setDeliveryData(rs.getInt("DATACONS"));
					ft.setWebservice(rs.getString("SERVTRA").trim());
					ft.setDatafattura(rs.getBigDecimal("DATAFATT"));
					ft.setPartitaIVAFornitore(rs.getString("IDCODCES").trim());
					ft.setCodiceFiscalFornitore(rs.getString("CODFICES").trim());
				}
				return Optional.ofNullable(ft);
			} catch(Exception e) {
				throw e;
			}
		}catch(Exception e) {
			log.error(e);
			throw new Exception("Errore in reperimento dati Fattura per progr: "+transactionId, e);
		}
	}

	/**
	 * Recupero dei campi della fattura alla produzione di condizioni di errore
	 * 
	 * @param ID Progressivo transazione
	 * @return Campi della fattura
	 * @throws Exception
	 */		
	public static Optional<FEInvoiceData> getInvoiceData(int ID) throws Exception{

		// Two-table join with explicit columns. STATOTRAS, SERVTRA and TIPODOCU are passed on
		// untrimmed, unlike the other text fields. No matching row gives an empty Optional, and
		// any failure is logged and rethrown with the progressive number.
		String QUERY_RECUPERO_DATA_FATTURA ="SELECT I.IDPAECED, I.IDCODCES, I.CODFICES, I.STATOTRAS, I.EXTID, F.GIVAFM, F.VENDACQU, F.CDCFFM, F.NRFTFM, F.DTFTFM, F.NUMEFATT, I.NOMEXML, I.DATACONS, I.PAOPRIV, I.SERVTRA, F.TIPODOCU, F.CDDTFM, F.NFATFM FROM " + SqlLibrary.getInstance().getFileLibraryName(CORPO_FATTURA) + " AS F"
				+" JOIN "+SqlLibrary.getInstance().getFileLibraryName(INTESTAZIONE)+" AS I ON F.PROGID = I.PROGID WHERE F.PROGID = ?";

		log.debug("Query di reperimento Dati fattura: "+QUERY_RECUPERO_DATA_FATTURA);
		FEInvoiceData ft = null;
		try(PreparedStatement st = dbConnection.prepareStatement(QUERY_RECUPERO_DATA_FATTURA)){
			st.setInt(1, ID);
			try(ResultSet rs = st.executeQuery()) {
				if(rs.next()) {
					ft  = new FEInvoiceData();
					ft.setDitta(rs.getString("CDDTFM").trim());
					ft.setArea(rs.getString("VENDACQU").trim());
					ft.setSezionaleIVA(rs.getString("GIVAFM").trim());
					ft.setPartitaIVAFornitore(rs.getString("IDCODCES").trim());
					ft.setCodiceFiscalFornitore(rs.getString("CODFICES").trim());
					ft.setContoFornitore(rs.getString("CDCFFM").trim());
					ft.setNumero(rs.getInt("NRFTFM"));
					ft.setNumeroDocumento(rs.getString("NUMEFATT").trim());
					ft.setNumeratore(rs.getString("NFATFM").trim());
					ft.setData(rs.getInt("DTFTFM"));
					ft.setStatoFattura(rs.getString("STATOTRAS"));
					ft.setExternalID(rs.getString("EXTID").trim());
					ft.setNomeXML(rs.getString("NOMEXML").trim());
					ft.setID(ID);
					ft.setDataConsegna(rs.getInt("DATACONS"));
					// isPA receives true when PAOPRIV is blank after trimming. getPrivato instead
					// treats only an exact "R" as private.
					ft.isPA(rs.getString("PAOPRIV").trim().isEmpty());
					ft.setProvider(rs.getString("SERVTRA"));
					ft.setTipoDocumento(rs.getString("TIPODOCU"));
				}
				return Optional.ofNullable(ft);
			} catch(Exception e) {
				throw e;
			}
		}catch(Exception e) {
			log.error(e);
			throw new Exception("Errore in reperimento dati Fattura per progr: "+ID, e);
		}
	}	

	public static void updateDDTID(String extID, int rowID) throws AggiornaDBException {
		// If the conversion fails, now stays 0, and DATAINVIO is then written as 0.
		int now = 0;
		try {

			now = Utils.DateToInteger(new Date());
		} catch (ParseException e2) {
			// can not be because date is new
			e2.printStackTrace();
		}
		// Stamps the DDT send row with today's integer date and with the PEPPOL provider from the
		// settings, both concatenated into the SQL. Only EXTID is bound as a parameter. This is
		// the one method here that calls getDbConnection, so it reopens the shared connection if
		// the field is null.
		String QUERY_UPDATE_STATUS_DDT = "UPDATE " + SqlLibrary.getInstance().getFileLibraryName(PEPPOL_DDT_STATO_INVIO) 
		+ " SET EXTID = ? , DATAINVIO = " + now
		+ ", SERVTRA = '" + SettingsUtils.getInstance().getServiceProviderPEPPOL().getValue() + "' WHERE PROGID = " + rowID;

		log.debug("Query aggiorna stato Invio DDT dopo tramissione: "+QUERY_UPDATE_STATUS_DDT);
		PreparedStatement st = null;
		try {
			st = getDbConnection().prepareStatement(QUERY_UPDATE_STATUS_DDT);
			// A null extID is stored as the text "null", because String.valueOf turns null into
			// that text.
			st.setString(1, String.valueOf(extID));
			st.executeUpdate();
			st.close();
		}
		catch (Exception e) {
			if(st!=null) {
				try{
					st.close();
				}catch(SQLException ex) {};
			}

			throw new AggiornaDBException(
					"Errore nell'aggiornamento dati su database.\nControllare log."
					, "Errore query  aggiornamento stato DDT: "
					+ e.getLocalizedMessage());
		}			
	}

	/**
	 * aggiorna lo stato della trasmissione per DDT
	 * 
	 * @param colore stato
	 * @param ID progressivo DDT
	 * @param fileName nome file, aggiornato solo se presente
	 * @throws AggiornaDBException
	 */
	public static void updateDDTStatus(String colore, int ID, String fileName) throws AggiornaDBException {

		// The NOMEXML assignment is added only for a non-null fileName, which shifts the PROGID
		// placeholder from position 2 to position 3. The ++i counter below follows the same
		// condition so the bindings stay aligned.
		String QUERY_UPDATE_STATUS = "UPDATE " + SqlLibrary.getInstance().getFileLibraryName(PEPPOL_DDT_STATO_INVIO) 
		+ " SET STATOTEI = ?" + (fileName != null ? ", NOMEXML =?" : "") 
		+ " WHERE PROGID = ?";

		log.debug("Query aggiorna stato Invio DDT dopo tramissione; "+QUERY_UPDATE_STATUS);

		try(PreparedStatement st = dbConnection.prepareStatement(QUERY_UPDATE_STATUS)){
			int i = 0;
			st.setString(++i, colore);
			if(fileName != null) {
				st.setString(++i, fileName);
			}
			st.setInt(++i, ID);
			st.executeUpdate();

			// DDT errors are cleared whenever the requested status is "V", even if no row matched
			// the PROGID, because the update count is not checked.
			if(colore.equals("V")) { 
				deleteDDTError(ID);
			}
		}catch(Exception e) {
			throw new AggiornaDBException(
					"Errore nell'aggiornamento dati su database.\nControllare log."
					, "Errore query aggiornamento stato: "
					+ e.getLocalizedMessage());
		}
	}

	/*
	 * lettura servizi di trasmissione per DDT
	 */

	public static List<SettingsUtils.FatturaServiceProviderType> getTransissionServiceProvider() throws SQLException{
		// Lists each SERVTRA value that appears on DDT rows with STATOTEI "A". A provider is kept
		// only when its credentials are configured: FORNITORE_ESTERNO needs the PEPPOL user and
		// DISCOVERY_XChange needs the Xc user, and any other type is dropped. SQL errors propagate
		// to the caller unwrapped.
		String selectServiceProvider = "SELECT SERVTRA FROM "+ SqlLibrary.getInstance().getFileLibraryName(PEPPOL_DDT_STATO_INVIO) +" WHERE STATOTEI = ? GROUP BY SERVTRA";

		List<SettingsUtils.FatturaServiceProviderType> listTransService  = new ArrayList<>();
		int i = 0;
		try(PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(selectServiceProvider)){
			ps.setString(++i, "A");
			try(ResultSet rs = ps.executeQuery()){
				while(rs.next()) {
					SettingsUtils.FatturaServiceProviderType serviceTrasm = SettingsUtils.FatturaServiceProviderType.fromValue(rs.getString("SERVTRA").trim());
					if((serviceTrasm.equals(SettingsUtils.FatturaServiceProviderType.FORNITORE_ESTERNO) && StringUtils.isNotEmpty(SettingsUtils.getInstance().getUserIXPEPPOL()))
							||
							(serviceTrasm.equals(SettingsUtils.FatturaServiceProviderType.DISCOVERY_XChange) && StringUtils.isNotEmpty(SettingsUtils.getInstance().getUserXc()))
						) {
						listTransService.add(serviceTrasm);
					}
				}	
			}
		}
		return listTransService;
	}	

	/**
	 * scrittura degli errori relativi a un DDT, in sostituzione di quelli presenti
	 * @param progID
	 * @param errors
	 * @throws AggiornaDBException
	 */
	public static void writeDDTError(Integer progID, List<String> errors) throws AggiornaDBException {
		// Unlike writeError, there is no existence check, so the rows are written even when the
		// DDT is absent.
		deleteDDTError(progID);

		String QUERY_INSERT_ERROR = "INSERT INTO " + SqlLibrary.getInstance().getFileLibraryName(PEPPOL_ARCHIVIO_ERRORI) 
		+ "  (TIPO, PROGID, PROGRIGA, TESTO) values (?,?,?,?)";

		log.debug("Query di scrittura errori: "+QUERY_INSERT_ERROR);
		PreparedStatement pstmt = null;
		try {
			pstmt = dbConnection.prepareStatement(QUERY_INSERT_ERROR);
			int idxE = 0;
			// Null messages are skipped and PROGRIGA counts only the rows actually written,
			// starting at 1. For example, the list a, null, b is stored as rows 1 and 2.
			for(int i = 0; i < errors.size(); i++) {				
				if(errors.get(i) != null) {
					pstmt.setString(1, PEPPOL_DDT_TYPE);
					pstmt.setInt(2, progID);
					pstmt.setInt(3, ++idxE );
					String errore = errors.get(i);
					if(errore.length() > 1000) {
						errore = errore.substring(0, 1000);
					}
					pstmt.setString(4, errore);
					pstmt.executeUpdate();
				}
			}
			pstmt.close();

		}
		catch (Exception e) {
			if(pstmt!=null) {
				try{pstmt.close();}catch(SQLException ex) {}
			}

			throw new AggiornaDBException(
					"Errore nell'aggiornamento dati su database.\nControllare log."
					, "Errore query scrittura errori: "
					+ e.getLocalizedMessage());
		}		
	}


	/**
	 * The TIPO filter limits the delete to DDT rows, so other row types for the same PROGID
	 * survive.
	 */
	private static void deleteDDTError(Integer progID) throws AggiornaDBException {
		String QUERY_DELETE_ERROR = "DELETE FROM " + SqlLibrary.getInstance().getFileLibraryName(PEPPOL_ARCHIVIO_ERRORI)
		+ " WHERE TIPO = '" + PEPPOL_DDT_TYPE + "'"
		+ " AND PROGID = " + progID;

		log.debug("Query di cancellazione errori: "+QUERY_DELETE_ERROR);
		Statement st = null;
		try {
			st = dbConnection.createStatement();
			st.executeUpdate(QUERY_DELETE_ERROR);
			st.close();
		}
		catch (Exception e) {
			if(st!=null) {
				try{
					st.close();
				}catch(SQLException ex) {};
			}
			throw new AggiornaDBException(
					"Errore nell'aggiornamento dati su database.\nControllare log."
					, "Errore query cancellazione errori "
					+ e.getLocalizedMessage());
		}
	}

	/*
	 * lettura dati per DDT
	 */

	public static DatiDDT getDatiDDT(int progID) throws Exception{
		// Looks the DDT up by progressive number only.
		return getDatiDDT(progID, null);
	}

	public static DatiDDT getDatiDDT(String fileName) throws Exception{
		// Passes 0 so that the lookup goes through the file name.
		return getDatiDDT(0, fileName);
	}	

	/**
	 * A progID of 0 with an empty fileName returns null with no query. Otherwise the number is
	 * parsed from the text between the last underscore and ".xml". The prefix underscore sits at
	 * index 12, so a name needs a later underscore to be parsed: "SMIDDTPeppol_A_45.xml" gives 45.
	 * "SMIDDTPeppol_45.xml" leaves progID at 0, and then NOMEXML is searched for the whole name;
	 * so does a parse failure.
	 */
	public static DatiDDT getDatiDDT(int progID, String fileName) throws Exception{
		if(progID == 0) {
			if(StringUtils.isEmpty(fileName)){
				return null;
			}else {
				// il progressivo è ricavato dal nome file, se nel formato atteso
				if(fileName.startsWith("SMIDDTPeppol_") && fileName.trim().endsWith(".xml")) {
					int start = fileName.lastIndexOf("_");
					if(start > 12) {
						try {
							progID = Integer.parseInt(fileName.substring(start + 1, fileName.indexOf(".xml")));
						}catch(Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		}

		// The WHERE clause either binds the file name or concatenates the number. SPEDESEP 'S' and
		// PRORIGEP 1 narrow it to a single row of the sender/recipient table per DDT. Only the
		// first result is read either way.
		String QUERY_RECUPERO_DATI_DDT = "SELECT U.IDSPDEEP, I.EXTID, I.DATAINVIO,I.PROGID, I.NOMEXML FROM " 
				+ SqlLibrary.getInstance().getFileLibraryName(PEPPOL_DDT_SPED_DEST) + " AS U"
				+" JOIN "+SqlLibrary.getInstance().getFileLibraryName(PEPPOL_DDT_STATO_INVIO)+" AS I ON U.PROGID = I.PROGID"
				+" WHERE " + ( progID == 0  ? "I.NOMEXML = ?" : "U.PROGID = " + progID )
				+" AND U.SPEDESEP = 'S'"
				+ " AND U.PRORIGEP = 1";

		log.debug("Query di reperimento dati DDT (idFiscale, extID): "+QUERY_RECUPERO_DATI_DDT);
		PreparedStatement st = null;
		ResultSet rs = null;
		DatiDDT datiDDT = new DatiDDT();

		try {
			st = dbConnection.prepareStatement(QUERY_RECUPERO_DATI_DDT);
			// Only the file-name branch has a placeholder, so binding in the other branch would
			// fail.
			if(progID == 0) {
				st.setString(1, fileName);
			}
			rs = st.executeQuery();

			if(!rs.next()) {
				String message = ( progID == 0  ? "ID Fiscale non trovato per file: " + fileName : "ID Fiscale non trovato per progr: " + String.valueOf(progID) );
				log.debug(message);
				throw new Exception(message);	
			}

			datiDDT.setIdFiscale(rs.getString("IDSPDEEP").trim());
			datiDDT.setExtID(rs.getString("EXTID").trim());
			datiDDT.setDataInvio(rs.getBigDecimal("DATAINVIO"));
			datiDDT.setID(rs.getInt("PROGID"));
			datiDDT.setFileName(rs.getString("NOMEXML"));

			rs.close();

			st.close();
		}
		catch (Exception e) {
			// Every failure is reported as "ID Fiscale non trovato per progr". In a file-name
			// lookup the number shown is the parsed one, or 0 if none was parsed. The finally
			// block closes the statement again; closing an already-closed JDBC object has no
			// effect.
			throw new Exception("ID Fiscale non trovato per progr: " + String.valueOf(progID));	
		}
		finally {
			if(rs!=null) {
				try{rs.close();} catch(SQLException ex){};
			}
			if(st!=null) {
				try{st.close();}catch(SQLException ex) {};
			}
		}
		return datiDDT;
	}	

	/*
	 * reperimento errori per fattura
	 */
	public static String getFtError(int prog) {
		// Joins every TESTO for the invoice, one per line with the platform separator, in the
		// order the database returns them because there is no ORDER BY. No rows give an empty
		// string. An error is printed, and whatever text was collected before it is returned.
		final String sql = String.format("select TESTO from %1$s WHERE %2$s = ? ", SqlLibrary.getInstance().getFileLibraryName(ARCHIVIO_ERRORI), "PROGID");
		StringBuilder sb = new StringBuilder();
		ResultSet rs = null;
		try(PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(sql)){				
			ps.setInt(1, prog);
			rs = ps.executeQuery();

			while(rs.next()) {
				// The regex strips only trailing whitespace; leading spaces in the stored text are
				// kept.
				sb.append(rs.getString("TESTO").replaceAll("\\s+$", "")).append(System.lineSeparator());
			}
		}catch(Exception e) {
			e.printStackTrace();
		}finally {
			StatementFactory.close(rs);
		}
		return sb.toString();
	}


	/**
	 * True when at least one DDT-type error row exists for the progressive number. Any error is
	 * printed and reported as false.
	 */
	public static boolean existsDDTError(BigDecimal prog) {
		PreparedStatement ps = null;
		ResultSet rs = null;
		boolean found = false;
		try{				
			final String sql = String.format("select PROGID from %1$s WHERE TIPO = ? AND PROGID = ? ", SqlLibrary.getInstance().getFileLibraryName(PEPPOL_ARCHIVIO_ERRORI));
			ps = StatementFactory.newReadOnlyPreparedStatement(sql);	
			ps.setString(1, PEPPOL_DDT_TYPE);
			ps.setBigDecimal(2, prog);

			rs = ps.executeQuery();

			found = rs.next();

		}catch(Exception e) {
			e.printStackTrace();
		}finally {
			StatementFactory.close(rs, ps);
		}
		return found;
	}

	/*
	 * aggiornamento Stato
	 */
	public static boolean updateStatus(String nuovoStato, int ID, String nomeXML, String progInvio, String ExtID, String servizioInvio, String azzurro) throws AggiornaDBException 
	{
		// Passing a null sendDate leaves DATAINVIO and ORAINVIO out of the update.
		return updateStatus(nuovoStato, ID, nomeXML, progInvio, ExtID, servizioInvio, azzurro, null);
	}
	/** 
	 * 
	 * @param nuovoStato
	 * @param ID
	 * @param nomeXML
	 * @param progInvio
	 * @param ExtID
	 * @param servizioInvio
	 * @param azzurro stato attuale richiesto per l'aggiornamento
	 * @param sendDate data di invio se presente
	 * @return true se la fattura è stata aggiornata
	 * @throws AggiornaDBException
	 */
	public static boolean updateStatus(String nuovoStato, int ID, String nomeXML, String progInvio, String ExtID, String servizioInvio, String azzurro, Date sendDate) throws AggiornaDBException 
	{
		// Guarded update like setInvoiceStatus, with azzurro as the status the row must still
		// have. With a sendDate there are 9 placeholders and without one there are 7, so the
		// binding below adds the two date values only under the same condition.
		String QUERY_UPDATE_STATO = "UPDATE "+ SqlLibrary.getInstance().getFileLibraryName(INTESTAZIONE)
		+ " SET STATOTRAS = ?, NOMEXML = ? , PROGINVIO = ?, EXTID = ?, SERVTRA = ? "
		+ (sendDate == null ? "" : ", DATAINVIO = ?, ORAINVIO = ? ")
		+ "WHERE PROGID = ?"
		+ " AND STATOTRAS = ?";
		try {
			// A failure while formatting the log text is caught and printed so that it can never
			// prevent the update.
			log.debug(String.format("Query aggiorna stato DB dopo tramissione con nome XML; " + QUERY_UPDATE_STATO + " nuovo stato : %s, xml : %s, prog: %s, extid : %s", 
					nuovoStato, nomeXML, ID, ExtID));

		} catch (Exception e1) {
			e1.printStackTrace();
		}
		try(PreparedStatement st = dbConnection.prepareStatement(QUERY_UPDATE_STATO)){
			int i = 0;
			st.setString(++i, nuovoStato);
			st.setString(++i, nomeXML);
			// A null progInvio is stored as an empty string. The other text values are bound as
			// they are, so a null becomes SQL NULL.
			st.setString(++i, Objects.toString(progInvio,""));
			st.setString(++i, ExtID);
			st.setString(++i, servizioInvio);
			if(sendDate!=null) {
				// Utils.TimeStampUtil splits sendDate into separate integer date and time values
				// for the two columns.
				Utils.TimeStampUtil sd = Utils.getTimeStampUtil(sendDate);
				st.setInt(++i, sd.getDate());
				st.setInt(++i, sd.getTime());
			}
			st.setInt(++i, ID);
			st.setString(++i, azzurro);

			// Errors are deleted only when a row actually changed and the new status is "V". A
			// failure in that delete is reported as AggiornaDBException after the status has
			// already been written.
			if(st.executeUpdate() > 0) {
				if(nuovoStato.equals("V")) {
					deleteError(ID);
				}
				return true;
			}else {
				return false;
			}
		}
		catch (Exception e) {
			throw new AggiornaDBException(
					"Errore nell'aggiornamento dati su database.\nControllare log."
					, "Errore query aggiornamento stato: "
					+ e.getLocalizedMessage());
		}
	}

	/*
	 * Flag privato/Pubblico
	 */
	public static boolean getPrivato(Integer ID) throws Exception {
		// Concatenates the ID into the SQL. A missing row and SQL errors become the "Flag privato
		// non trovato" exception.
		String QUERY_RECUPERO_PAOPRIV ="SELECT PAOPRIV FROM " + SqlLibrary.getInstance().getFileLibraryName(INTESTAZIONE) 
		+ " WHERE PROGID = "+ID;

		log.debug("Query di reperimento sezionale iva: "+QUERY_RECUPERO_PAOPRIV);
		Statement st = null;
		ResultSet rs = null;
		String pubblicoPrivato = new String();
		try {
			st = dbConnection.createStatement();
			rs = st.executeQuery(QUERY_RECUPERO_PAOPRIV);

			if(!rs.next()) {
				log.debug("PAOPRIV non trovato per progr: " + ID.toString());
				throw new Exception("PAOPRIV non trovato per progr: " + ID.toString());	
			}

			pubblicoPrivato = rs.getString("PAOPRIV");
			rs.close();
			st.close();
		}
		catch (Exception e) {
			if(rs!=null) try{rs.close();} catch(SQLException ex){};
			if(st!=null) try{st.close();}catch(SQLException ex) {};
			throw new Exception("Flag privato non trovato per progr: " + ID.toString());	
		}
		// True only when PAOPRIV is exactly "R", with no trimming. A null PAOPRIV reaches equals
		// outside the try and throws a NullPointerException.
		return pubblicoPrivato.equals("R");
	}
	/**
	 * Scrittura o aggiornamento della data certa della fattura (articolo 62)
	 * 
	 * @param nuovaDataCerta
	 * @param ID
	 */
	public static void aggiornaDataCertaFattura(int nuovaDataCerta, Integer ID) {		
		// Creates or completes the article 62 row for an invoice. First it reads the invoice
		// number, date and VAT register; then it looks up the existing row by current library,
		// date, number and register; then it inserts, updates or leaves that row alone. Every
		// error is logged at debug level and swallowed, so callers never see a failure from this
		// method.
		int dataFattura = 0;
		int numeroFattura = 0;
		String giornaleIva = null;
		String elaborato = null;

		String query = "SELECT NRFTFM, DTFTFM ,GIVAFM FROM " 
				+ SqlLibrary.getInstance().getFileLibraryName(CORPO_FATTURA) 
				+ "  WHERE PROGID = ?";

		log.debug("Query di lettura dati articolo 62: "+query);

		ResultSet rs = null;
		try(PreparedStatement pstmt = dbConnection.prepareStatement(query);){

			pstmt.setInt(1, ID);

			rs = pstmt.executeQuery();
			if(rs.next()) {
				numeroFattura = rs.getInt(1);
				dataFattura = rs.getInt(2);
				giornaleIva = rs.getString(3).trim();
			}
			rs.close();
			// giornaleIva stays null only when no body row exists, which ends the method quietly.
			// A null GIVAFM column instead fails on trim and takes the catch path.
			if(giornaleIva==null) {
				log.debug("Nessuna fattura trovata per articolo 62 con progressivo: "+ID);
				return;
			}				
		}
		catch (Exception e) {

			if(rs!=null) {
				try {
					rs.close();
				} catch (SQLException e1) {
					e1.printStackTrace();
				}
			}

			log.debug("Errore lettura dati fattura per articolo 62: " 
					+ e.getLocalizedMessage());
			return;
		}

		// The database user ID becomes PROF62, the profile that is written on insert and on
		// update.
		String profilo = StatementFactory.getAS400().getUserId();

		int now = 0;
		try {

			now = Utils.DateToInteger(new Date());
		} catch (ParseException e2) {
			// can not be because date is new
			e2.printStackTrace();
		}

		// The current library is part of the row key, so the same invoice is tracked separately in
		// each library.
		String libreria = SettingsUtils.getLibreriaCorrente();

		query = "SELECT DTCE62, FLEL62 FROM " 
				+ SqlLibrary.getInstance().getFileLibraryName(ARTICOLO_62) 
				+ "  WHERE LIBR62 = ? AND DTFT62 = ? AND NRFT62 = ? AND TPGI62 = ?";

		log.debug("Query di lettura dati articolo 62: "+query);
		BigDecimal attualeDataCerta = null;
		rs = null;
		try(PreparedStatement pstmt = dbConnection.prepareStatement(query);){
			pstmt.setString(1, libreria);
			pstmt.setInt(2, dataFattura);
			pstmt.setInt(3, numeroFattura);
			pstmt.setString(4, giornaleIva);

			rs = pstmt.executeQuery();
			if(rs.next()) {
				attualeDataCerta = rs.getBigDecimal(1);
				elaborato = rs.getString(2);
			}
			rs.close();
		}
		catch (Exception e) {

			if(rs!=null) {
				try {
					rs.close();
				} catch (SQLException e1) {
					e1.printStackTrace();
				}
			}

			log.debug("Errore lettura data certa: " 
					+ e.getLocalizedMessage());
			return;
		}
		// No existing row: a new one is inserted with type "FT", today's date in DT0162, and the
		// new certain date.
		if(attualeDataCerta==null) {

			query = "INSERT INTO " 
					+ SqlLibrary.getInstance().getFileLibraryName(ARTICOLO_62) 
					+ "  (PROF62, DT0162, LIBR62, NRFT62, DTFT62, TPGI62, TIPO62, DTCE62) values (?,?,?,?,?,?,?,?)";

			log.debug("Query di scrittura data certa articolo 62: "+query);
			try(PreparedStatement pstmt = dbConnection.prepareStatement(query);){

				int i = 0;
				pstmt.setString(++i, profilo);
				pstmt.setInt(++i, now);
				pstmt.setString(++i, libreria);
				pstmt.setInt(++i, numeroFattura);
				pstmt.setInt(++i, dataFattura);
				pstmt.setString(++i, giornaleIva);
				pstmt.setString(++i,"FT");
				pstmt.setInt(++i, nuovaDataCerta);

				pstmt.executeUpdate();
			}
			catch (Exception e) {

				log.debug("Errore nell'aggiornamento dati su database.\nControllare log." 
						+"Errore query scrittura data certa articolo 62: "
						+ e.getLocalizedMessage());
			}
			return;

		}

		else if(attualeDataCerta.compareTo(BigDecimal.ZERO)<=0 && (elaborato == null || elaborato.trim().isEmpty())) {

			// Reached only when the row exists, DTCE62 is zero or negative, and FLEL62 is null or
			// blank. A positive certain date or a non-blank FLEL62 leaves the row untouched.
			query = "UPDATE " 
					+ SqlLibrary.getInstance().getFileLibraryName(ARTICOLO_62) 
					+ "  SET DTCE62 = ?, DTMN62 = ?, PROF62 = ? "
					+ "WHERE LIBR62 = ? AND NRFT62 = ? AND DTFT62 = ? AND TPGI62 = ?"
					;

			log.debug("Query di scrittura data certa articolo 62: "+query);
			try(PreparedStatement pstmt = dbConnection.prepareStatement(query);){

				int i = 0;
				pstmt.setInt(++i, nuovaDataCerta);
				pstmt.setInt(++i, now);
				pstmt.setString(++i, profilo);

				pstmt.setString(++i, libreria);
				pstmt.setInt(++i, numeroFattura);
				pstmt.setInt(++i, dataFattura);
				pstmt.setString(++i,giornaleIva);

				pstmt.executeUpdate();
			}
			catch (Exception e) {
				log.debug("Errore nell'aggiornamento dati su database.\nControllare log."
						+"Errore query aggiornaento data certa articolo 62: "
						+ e.getLocalizedMessage());
			}
			return;
		}	
	}

	public static String restoreBlueStatus(int progID) throws Exception {
		// attesa prima della rilettura dei dati della fattura
		Thread.sleep(2000);

		// A missing invoice is an error here, not a silent return.
		Optional<FEInvoiceData> id = DB.getInvoiceData(progID);
		if(!id.isPresent()) {
			throw new Exception("Fattura da ripristinare a stato da inviare non trovata con proggressivo: " + progID);
		}
		String extID = id.get().getExternalID();

		// Only an empty, blank or "PENDING" external ID triggers the restore. Any other ID is
		// returned and the status is left alone.
		if(extID == null || extID.trim().isEmpty() || extID.trim().equals("PENDING")) {
			log.debug("Ripristino stato fattura da PENDING a da inviare");
			// Moves the invoice from "A" back to "T" and blanks NOMEXML, PROGINVIO, EXTID and
			// SERVTRA. This reverses setPendingStatus. The boolean result is ignored, so if the
			// status has already left "A" nothing changes and null is still returned.
			DB.updateStatus("T", progID, "", "", "", "", "A");
		}else {
			return extID;
		}		
		return null;		
	}

	/**
	 * Latest DTFTFM among invoices whose status is outside "T", "X" and "B", or zero when none
	 * match.
	 */
	public static BigDecimal getLastSentInvoiceDate(String lib) throws Exception {
		return getSentInvoiceData(lib,"MAX(F.DTFTFM)");
	}

	/**
	 * Number of invoices whose status is outside "T", "X" and "B" in the given library.
	 */
	public static BigDecimal getCountSentInvoices(String lib) throws Exception {
		return getSentInvoiceData(lib,"COUNT(*)");
	}

	/**
	 * func is pasted into the SELECT list and is only ever one of the two fixed aggregates above.
	 * Tables are qualified with the library passed by the caller instead of the default one.
	 */
	private static BigDecimal getSentInvoiceData(String lib, String func) throws Exception {
		final String query = "SELECT " + func
				+" FROM " 
				+ SqlLibrary.getInstance().getFullFileName(lib, CORPO_FATTURA) +" AS F"
				+" JOIN "+ SqlLibrary.getInstance().getFullFileName(lib, INTESTAZIONE)+" AS I"
				+" ON F.PROGID = I.PROGID"
				+" WHERE I.STATOTRAS NOT IN (? , ? , ?)";

		log.debug("Query di reperimento Data fattura inviata: "+query);
		try(PreparedStatement st = dbConnection.prepareStatement(query)){
			int i = 0;
			st.setString(++i, "T");
			st.setString(++i, "X");
			st.setString(++i, "B");
			try(ResultSet rs = st.executeQuery();) {
				BigDecimal data = null;
				if(rs.next()) {
					data = rs.getBigDecimal(1);
				}
				// MAX over no rows yields SQL NULL, which is returned as zero, so both callers get
				// a number even for an empty table.
				return data == null ? BigDecimal.ZERO : data;
			} catch(Exception e) {
				throw e;
			}
		}catch(Exception e) {
			log.error(e);
			throw e;
		}	
	}

	public static BigDecimal getLastReceivedInvoiceDate(String lib) throws Exception {
		return getReceivedInvoiceData(lib, "MAX(DATARICE)");
	}

	public static BigDecimal getCountReceivedInvoices(String lib) throws Exception {
		return getReceivedInvoiceData(lib, "COUNT(*)");
	}

	/**
	 * Same shape as getSentInvoiceData, but it reads the received-invoice header with no status
	 * filter.
	 */
	private static BigDecimal getReceivedInvoiceData(String lib, String func) throws Exception {
		final String query = "SELECT " + func
				+" FROM " 
				+ SqlLibrary.getInstance().getFullFileName(lib, INTESTAZIONE_FATTURA_RICEVUTA);
		log.debug("Query di reperimento Data fattura ricevuta: "+query);
		try(PreparedStatement st = dbConnection.prepareStatement(query)){
			try(ResultSet rs = st.executeQuery();) {
				BigDecimal data = null;
				if(rs.next()) {
					data = rs.getBigDecimal(1);
				}
				return data == null ? BigDecimal.ZERO : data;
			} catch(Exception e) {
				throw e;
			}
		}catch(Exception e) {
			log.error(e);
			throw e;
		}	
	}

	/**
	 * Stores the SDI identifier together with only the date part of dataSDI; its time part is not
	 * written. Returns false when no row has this PROGID.
	 */
	public static boolean updateSDIInfo(String idSDI, Date dataSDI, int progID) throws AggiornaDBException {

		String QUERY_UPDATE_STATO = "UPDATE "+ SqlLibrary.getInstance().getFileLibraryName(INTESTAZIONE)
		+ " SET IDSDI = ?, DATASDI = ? WHERE PROGID = ?"
		;
		try {
			log.debug(String.format("Query aggiorna rif. SDI; " + QUERY_UPDATE_STATO + "id: %s, data : %s, prog: %s", 
					idSDI, dataSDI, progID));

		} catch (Exception e1) {
			e1.printStackTrace();
		}
		try(PreparedStatement st = dbConnection.prepareStatement(QUERY_UPDATE_STATO)){
			int i = 0;
			Utils.TimeStampUtil data = Utils.getTimeStampUtil(dataSDI);
			st.setString(++i, idSDI);
			st.setInt(++i, data.getDate());
			st.setInt(++i, progID);

			return st.executeUpdate() > 0;
		}
		catch (Exception e) {
			throw new AggiornaDBException(
					"Errore nell'aggiornamento dati su database.\nControllare log."
					, "Errore query aggiornamento rif. SDI: "
					+ e.getLocalizedMessage());
		}
	}
	/**
	 * Moves the invoice from "T" to "A" and stamps the current date and time as the send time. It
	 * succeeds only while the status is still "T". restoreBlueStatus undoes it.
	 */
	public static boolean setPendingStatus(int ID, String nomeXML,  String progInvio, String ExtID, String servizioInvio) throws AggiornaDBException {
		return updateStatus("A", ID, nomeXML, progInvio, ExtID, servizioInvio, "T", Utils.now().getTime());

	}

	public static boolean setInvoiceDocumentType(String newDocumentType, int ID, String actualStatus) throws AggiornaDBException {

		// The status guard sits in the header table while TIPODOCU sits in the body table, so the
		// EXISTS subquery ties the two together. The ID is bound twice, once for each table.
		String QUERY_UPDATE_INVOICE_DOCUMENTTYPE = "UPDATE " + SqlLibrary.getInstance().getFileLibraryName(CORPO_FATTURA)
		+ " SET TIPODOCU = ? "
		+ " WHERE PROGID = ? "
		+ "AND EXISTS"
		+ " (SELECT 1 FROM "
		+ SqlLibrary.getInstance().getFileLibraryName(INTESTAZIONE)  + " WHERE PROGID = ? AND STATOTRAS = ?)";


		log.debug("Query aggiorna tipo documentp della fattura attiva" + QUERY_UPDATE_INVOICE_DOCUMENTTYPE + " " + newDocumentType + "," + ID);
		try(PreparedStatement st = dbConnection.prepareStatement(QUERY_UPDATE_INVOICE_DOCUMENTTYPE)){
			int i = 0;
			st.setString(++i, newDocumentType);
			st.setInt(++i, ID);
			st.setInt(++i, ID);
			st.setString(++i, actualStatus);

			return st.executeUpdate() > 0;
		}catch(Exception e) {
			throw new AggiornaDBException(
					"Errore nell'aggiornamento dati su database.\nControllare log."
					, "Errore query aggiornamento tipo documento: "
					+ e.getLocalizedMessage());		
		}
	}

	public static boolean isThereAnyOutdatedDocumentType(Object[] invalidNatures) {

		// Builds one placeholder per nature: three natures give "IN (?,?,?)". The query reports
		// whether any row in the nature extension table, joined to SMTAB00F on XTIPTB '01CI' and
		// TABGACI, has a TABPACI in the list.
		String QUERY_ALL_INVALID_NATURE_SELECT = "SELECT 1 FROM " 
				+ SqlLibrary.getInstance().getFileLibraryName(ESTENSIONE_NATURA)
				+ " JOIN " + SqlLibrary.getInstance().getFileLibraryName("SMTAB00F") 
				+ " ON XTIPTB = '01CI' AND XCODTB = TABGACI" 
				+ " WHERE TABPACI IN (?"
				+ StringUtils.repeat(",?", (invalidNatures.length -1)) + ")";

		log.debug("Query di reperimento Nature obsolete: " + QUERY_ALL_INVALID_NATURE_SELECT + " :"+ Arrays.toString(invalidNatures));
		try(PreparedStatement st = dbConnection.prepareStatement(QUERY_ALL_INVALID_NATURE_SELECT)){
			int i = 0;
			for(Object nat:invalidNatures) {
				// Each element is cast to String, so an element of any other type fails here and
				// the method returns false. Any SQL error also returns false after logging.
				st.setString(++i, (String) nat);
			}
			try(ResultSet rs = st.executeQuery();) {
				return rs.next();  
			} catch(Exception e) {
				e.printStackTrace();
				log.error(e);
			}

		}catch(Exception e) {
			e.printStackTrace();
			log.error(e);
		}
		return false;	
	}	
	/**
	 * Restore invoice version to historicizing state
	 * @param transactionID current transaction ID
	 * @param invoiceDataToIntegration invoice data
	 */
	public static void restoreInvoiceVersionToIntegration(int transactionID, FEInvoiceDataToIntegration invoiceDataToIntegration) {

		// Marks every link-file row that shares the document key of TPGI, CONT, CONS, DTDO, NRDO,
		// NDOC and CAUS. The row whose PROGFTE is transactionID gets a blank STOR and all the
		// others get 'S'. For example, with versions 10, 11 and 12 and a transactionID of 11, rows
		// 10 and 12 become 'S' and row 11 becomes blank.
		String historicizationUpdateCGIGA 
		= "UPDATE " +SqlLibrary.getInstance().getFileLibraryName(LINK_FILE) + " AS G"
				+ " SET G.STOR = CASE WHEN G.PROGFTE = ? THEN ' ' ELSE 'S' END"
				+ " WHERE G.TPGI = ?"
				+ " AND G.CONT = ?"
				+ " AND G.CONS = ?"
				+ " AND G.DTDO = ?"
				+ " AND G.NRDO = ?"
				+ " AND G.NDOC = ?"
				+ " AND G.CAUS = ?"
				;

		// Copies the new G.STOR into F.STORFM for each body row linked to one of those link rows.
		// Without the EXISTS clause, body rows with no match would receive NULL from the subquery.
		String historicizationUpdateFTPAF 
		= "UPDATE " +SqlLibrary.getInstance().getFileLibraryName(CORPO_FATTURA) + " AS F"
				+ " SET F.STORFM = (SELECT G.STOR FROM " +SqlLibrary.getInstance().getFileLibraryName(LINK_FILE) + " AS G WHERE G.TPGI = ?"
				+ " AND G.CONT = ?"
				+ " AND G.CONS = ?"
				+ " AND G.DTDO = ?"
				+ " AND G.NRDO = ?"
				+ " AND G.NDOC = ?"
				+ " AND G.CAUS = ?"
				+ " AND F.PROGID = G.PROGFTE)"
				+ " WHERE "
				+ " EXISTS (SELECT 1 FROM " +SqlLibrary.getInstance().getFileLibraryName(LINK_FILE) + " AS G WHERE G.TPGI = ?"
						+ " AND G.CONT = ?"
						+ " AND G.CONS = ?"
						+ " AND G.DTDO = ?"
						+ " AND G.NRDO = ?"
						+ " AND G.NDOC = ?"
						+ " AND G.CAUS = ?"
						+ " AND F.PROGID = G.PROGFTE)"
						;
		// Both statements come from StatementFactory rather than the shared connection. Any error
		// is only logged, so a failure between the two updates can leave the link file changed
		// while the body table is not.
		try(PreparedStatement stCGIGA = StatementFactory.newPreparedStatement(historicizationUpdateCGIGA)){
			try(PreparedStatement stFTPAF = StatementFactory.newPreparedStatement(historicizationUpdateFTPAF)){
				int i = 0;
				stCGIGA.setInt(++i, transactionID);
				stCGIGA.setString(++i, invoiceDataToIntegration.getVatRegister());
				stCGIGA.setString(++i, invoiceDataToIntegration.getAccountingAccount());
				stCGIGA.setString(++i, invoiceDataToIntegration.getReplacementAccount());
				stCGIGA.setInt(++i, invoiceDataToIntegration.getDocumentData());
				stCGIGA.setInt(++i, invoiceDataToIntegration.getNumericDocumentNumber());
				stCGIGA.setString(++i, invoiceDataToIntegration.getDocumentNumber());
				stCGIGA.setString(++i, invoiceDataToIntegration.getAccountingCausal());
				// The counter restarts for the second statement, which binds the same 7 key values
				// twice, 14 in all: once for the subquery and once for EXISTS.
				i = 0;
				stFTPAF.setString(++i, invoiceDataToIntegration.getVatRegister());
				stFTPAF.setString(++i, invoiceDataToIntegration.getAccountingAccount());
				stFTPAF.setString(++i, invoiceDataToIntegration.getReplacementAccount());
				stFTPAF.setInt(++i, invoiceDataToIntegration.getDocumentData());
				stFTPAF.setInt(++i, invoiceDataToIntegration.getNumericDocumentNumber());
				stFTPAF.setString(++i, invoiceDataToIntegration.getDocumentNumber());
				stFTPAF.setString(++i, invoiceDataToIntegration.getAccountingCausal());
				stFTPAF.setString(++i, invoiceDataToIntegration.getVatRegister());
				stFTPAF.setString(++i, invoiceDataToIntegration.getAccountingAccount());
				stFTPAF.setString(++i, invoiceDataToIntegration.getReplacementAccount());
				stFTPAF.setInt(++i, invoiceDataToIntegration.getDocumentData());
				stFTPAF.setInt(++i, invoiceDataToIntegration.getNumericDocumentNumber());
				stFTPAF.setString(++i, invoiceDataToIntegration.getDocumentNumber());
				stFTPAF.setString(++i, invoiceDataToIntegration.getAccountingCausal());

				// The order matters: the body update reads the STOR values that the link-file
				// update has just written.
				stCGIGA.execute();
				stFTPAF.execute();
			} 

		}catch(Exception e) {
			log.error(new StringBuilder("Errore in ripristino versione fattura : ")
					.append(e.getMessage()).toString());
		}
	}

	/**
	 * Restore invoice version to historicizing state
	 * @param progId
	 * @param firm
	 * @param date
	 * @param number
	 * @param giornale
	 * @param area
	 * @param actor
	 * @param numeration
	 */
	public static void restoreInvoiceVersion(int progId, String firm, int date, int number, String giornale,
			String area, String actor, String numeration) {
		// Same version marking as restoreInvoiceVersionToIntegration, applied directly to the body
		// table and keyed on firm, date, number, register, CDCFFM, NFATFM and VENDACQU. The
		// invoice progId gets a blank STORFM and the other versions get 'S'. Errors are only
		// logged.
		String query ="UPDATE " +SqlLibrary.getInstance().getFileLibraryName(CORPO_FATTURA) + " AS F "
				+" SET F.STORFM = CASE WHEN F.PROGID = ? THEN ' ' ELSE 'S' END"
				+" WHERE F.CDDTFM = ?"
				+" AND F.DTFTFM = ?"
				+" AND F.NRFTFM = ?"
				+" AND F.GIVAFM = ?"
				+" AND F.CDCFFM = ?"
				+" AND F.NFATFM = ?"
				+" AND F.VENDACQU = ?"
				;

		log.debug("Query di ripristino versione fattura: " + query);
		try(PreparedStatement st = StatementFactory.newPreparedStatement(query)){
			int i = 0;
			st.setInt(++i, progId);
			st.setString(++i, firm);
			st.setInt(++i, date);
			st.setInt(++i, number);
			st.setString(++i, giornale);
			// The binding follows the SQL order, not the parameter order: actor goes to CDCFFM,
			// numeration to NFATFM, and area to VENDACQU.
			st.setString(++i, actor);
			st.setString(++i, numeration);
			st.setString(++i, area);

			st.execute();
		}catch(Exception e) {
			log.error(new StringBuilder("Errore in ripristino versione fattura :")
					.append(e.getMessage()).toString());
		}

	}


	/**
	 * Ricerca nella storicizzazone dell'interazione ed effettua il controllo sullo stato delle fatture scartate
	 * 
	 * @param invoiceDataToIntegration dati della fattura
	 * @param webservice servizio di trasmissione
	 * @param invoiceConsumer gestore del consumo delle fatture
	 */
	public static Optional<Integer> recheckDiscardedInvoicesStateToIntegration(FEInvoiceDataToIntegration invoiceDataToIntegration, String webservice, InvoiceConsumerToIntegration invoiceConsumer) {

		// Collects the invoices with the same firm, link-file document key, area and provider
		// whose status is 'R', newest PROGID first. The consumer decides for each one whether its
		// status has changed.
		String selectQuery = 
				"SELECT I.PROGID, I.NOMEXML,I.EXTID,F.NUMEFATT "
						+"FROM " +SqlLibrary.getInstance().getFileLibraryName(CORPO_FATTURA) + " AS F JOIN "
						+SqlLibrary.getInstance().getFileLibraryName(INTESTAZIONE) + " AS I ON F.PROGID = I.PROGID"
						+" JOIN " +SqlLibrary.getInstance().getFileLibraryName(LINK_FILE)+ " AS G ON F.PROGID = G.PROGFTE"
								+" WHERE F.CDDTFM = ?"
								+" AND G.TPGI = ?"
								+" AND G.CONT = ?"
								+" AND G.CONS = ?"
								+" AND G.DTDO = ?"
								+" AND G.NRDO = ?"
								+" AND G.NDOC = ?"
								+" AND G.CAUS = ?"
								+" AND F.VENDACQU = ?"
								+" AND I.SERVTRA = ?"
								+" AND I.STATOTRAS = 'R'"
								+" ORDER BY PROGID DESC";

		log.debug("Query di reperimento Dati fatture per controllo stato fatture scartate: " + selectQuery);
		try {
			try(PreparedStatement st = StatementFactory.newReadOnlyPreparedStatement(selectQuery)){
				int i = 0;
				st.setString(++i, invoiceDataToIntegration.getFirm());
				st.setString(++i, invoiceDataToIntegration.getVatRegister());
				st.setString(++i, invoiceDataToIntegration.getAccountingAccount());
				st.setString(++i, invoiceDataToIntegration.getReplacementAccount());
				st.setInt(++i, invoiceDataToIntegration.getDocumentData());
				st.setInt(++i, invoiceDataToIntegration.getNumericDocumentNumber());
				st.setString(++i, invoiceDataToIntegration.getDocumentNumber());
				st.setString(++i, invoiceDataToIntegration.getAccountingCausal());
				st.setString(++i, invoiceDataToIntegration.getArea());
				st.setString(++i, webservice);

				// open is called only after every value is bound. The outer finally calls close
				// even when an error stopped execution before open was reached.
				invoiceConsumer.open();

				try(ResultSet rs = st.executeQuery()) {
					int transactionID;
					String fileName;
					String extID;
					String numerator;
					while(rs.next()) {
						transactionID = rs.getInt(1);
						fileName = rs.getString(2).trim();
						extID = rs.getString(3).trim();
						numerator = rs.getString(4).trim();

						// The first invoice reported as changed ends the scan and its ID is
						// returned, so older candidates are not checked. A null in any of the four
						// columns makes the trim fail, which is logged and gives an empty result.
						if(invoiceConsumer.isStatusChanged(transactionID, fileName, extID, numerator, invoiceDataToIntegration)) {
							return Optional.of(transactionID);
						}

					}
				}
			}catch(Exception e) {
				log.error(new StringBuilder("Errore in verifica stato fatture scartate: ")
						.append(e.getMessage()).toString());
			}
		} finally{
			invoiceConsumer.close();
		}
		return Optional.empty();
	}

	/**
	 * Ricerca nella storicizzazone dell'interazione ed effettua il controllo approfondito sullo stato della singola fattura scartata
	 * 
	 * @param firm dita
	 * @param date data
	 * @param number numero 
	 * @param giornale giornale IVA
	 * @param numeration numeratore
	 * @param area area
	 * @param actor soggetto
	 * @param serviceProvider  Provider trasmissione
	 * @param invoiceConsumer gestore del consumo delle fatture
	 */
	public static Optional<Integer> recheckDiscardedInvoiceState(String firm, int date, int number, String giornale, String numeration, String area, String actor, String serviceProvider,
			InvoiceConsumer invoiceConsumer) {
		try {
			// Body-table counterpart of the integration recheck, with the same binding order as
			// restoreInvoiceVersion: actor to CDCFFM, numeration to NFATFM, area to VENDACQU.
			// Every error at any level is logged and gives an empty Optional.
			String query = "SELECT I.PROGID, I.NOMEXML,I.EXTID,F.NUMEFATT "
					+"FROM " +SqlLibrary.getInstance().getFileLibraryName(CORPO_FATTURA) + " AS F JOIN "
					+SqlLibrary.getInstance().getFileLibraryName(INTESTAZIONE) + " AS I ON F.PROGID = I.PROGID"
					+" WHERE F.CDDTFM = ?"
					+" AND F.DTFTFM = ?"
					+" AND F.NRFTFM = ?"
					+" AND F.GIVAFM = ?"
					+" AND F.CDCFFM = ?"
					+" AND F.NFATFM = ?"
					+" AND F.VENDACQU = ?"
					+" AND I.SERVTRA = ?"
					+" AND I.STATOTRAS = 'R' "
					+" ORDER BY PROGID DESC"
					;

			log.debug("Query di reperimento Dati fattura: " + query);
			try(PreparedStatement st = StatementFactory.newPreparedStatement(query)){
				int i = 0;
				st.setString(++i, firm);
				st.setInt(++i, date);
				st.setInt(++i, number);
				st.setString(++i, giornale);
				st.setString(++i, actor);
				st.setString(++i, numeration);
				st.setString(++i, area);
				st.setString(++i, serviceProvider);

				try {
					// Here close sits in the finally that belongs to open, so close is called only
					// after open has been attempted.
					invoiceConsumer.open();
					try(ResultSet rs = st.executeQuery()) {
						int id;
						String nomeXml;
						String extID;
						String numerazione;

						while(rs.next()) {
							id = rs.getInt(1);
							nomeXml = rs.getString(2).trim();
							extID = rs.getString(3).trim();
							numerazione = rs.getString(4).trim();

							// The newest 'R' invoice the consumer reports as changed wins. Its ID
							// is returned before the remaining rows are examined.
							if(invoiceConsumer.isStatusChanged(id, firm, date, number, giornale, area, actor, nomeXml, extID, numerazione, numeration)) {
								return Optional.of(id);
							}

						}
					}
				}catch(Exception e) {
					log.error(new StringBuilder("Errore in verifica approfondita stato fattura scartata :")
							.append(e.getMessage()).toString());
				}
				finally {
					invoiceConsumer.close();
				}
			}catch(Exception e) {
				log.error(new StringBuilder("Errore in verifica approfondita stato fattura scartata :")
						.append(e.getMessage()).toString());
			}
		} catch (Exception e) {
			log.error(new StringBuilder("Errore in verifica approfondita stato fattura scartata :")
					.append(e.getMessage()).toString());
		}
		return Optional.empty();
	}

	/**
	 * 
	 * @param serviceTrasm service provider
	 * @return ID della richiesta di notifica prenotata
	 * @throws AggiornaDBException in caso di errori
	 */
	public static String bookDDTNotification(String serviceTrasm) throws AggiornaDBException {

		// Books a notification request with a timestamp ID and the provider, and returns the ID.
		// updateDDTNotification, deleteDDTNotification and retrievePendingDDTNotification act only
		// on rows whose FILENAME is still blank, so this ID is the handle for completing or
		// cancelling the booking.
		String query = "INSERT INTO " 
				+ SqlLibrary.getInstance().getFileLibraryName(PEPPOL_DDT_NOTIFICHE_DELLO_STATO) 
				+ "  (ID, SERVTRA) values (?, ?)";

		log.debug("Query di prenotazione richiesta notifica " + query);
		final String id = isoDateTimeFormat.format(new Date());
		
		try(PreparedStatement pstmt = dbConnection.prepareStatement(query);){

			pstmt.setString(1, id);
			pstmt.setString(2, serviceTrasm);

			pstmt.executeUpdate();
			return id;
		}catch(Exception e) {
			throw new AggiornaDBException(
					"Errore nell'aggiornamento dati su database.\nControllare log."
					, "Errore query scrittura errori: "
					+ e.getLocalizedMessage());
			}	
	}

	/**
	 * 
	 * @param id ID transazione
	 * @param progid  ID peppol locale
	 * @param status stato
	 * @param fileName nome file
	 * @param sysFileName nome file di sistema
	 * @param addInfo informazioni aggiuntive
	 * @param dateTime data
	 * @return esito dell'aggiornamento
	 * @throws AggiornaDBException in caso di errori
	 */
	public static boolean updateDDTNotification(String id, int progid, String status, String fileName, String sysFileName, String addInfo, String dateTime) throws AggiornaDBException {
		System.out.println("");
		// Completes a booking only while its FILENAME is still blank. Once a file name is stored,
		// a second call with the same ID matches nothing and returns false.
		String query = "UPDATE " 
				+ SqlLibrary.getInstance().getFileLibraryName(PEPPOL_DDT_NOTIFICHE_DELLO_STATO) 
				+ " SET PROGID = ?"
				+ ", STATUS = ?"
				+ ", FILENAME = ?"
				+ ", SYFILENAME = ?"
				+ ", ADDINFO = ?"
				+ ", DATETIME = ?"
				+ " WHERE FILENAME = '' AND ID = ?";

		log.debug("Aggiornamento noritifca: " + query);
		try(PreparedStatement st = dbConnection.prepareStatement(query)){
			int i = 0;
			st.setInt(++i, progid);
			// Each text passes through StringUtils.left, with a limit of 500 for addInfo and 50
			// for the others. A null sysFileName or addInfo is first replaced by an empty string.
			st.setString(++i, StringUtils.left(status, 50));
			st.setString(++i, StringUtils.left(fileName, 50));
			st.setString(++i, StringUtils.left(Objects.toString(sysFileName,""), 50));
			st.setString(++i, StringUtils.left(Objects.toString(addInfo,""), 500));
			st.setString(++i, StringUtils.left(dateTime, 50));
			st.setString(++i, id);

			return st.executeUpdate() > 0;
		}catch(Exception e) {
			throw new AggiornaDBException(
					"Errore nell'aggiornamento dati su database.\nControllare log."
					, "Errore query aggiornamento stato: "
					+ e.getLocalizedMessage());		
		}
	}

	/**
	 * Elimina una richiesta di notifica ancora in attesa
	 * @param id ID della richiesta
	 * @return esito dell'eliminazione
	 * @throws AggiornaDBException
	 */
	public static boolean deleteDDTNotification(String id) throws AggiornaDBException {

		// Cancels a booking only while it is still pending. It returns false when the ID is
		// unknown or the booking has already been completed.
		String query ="DELETE FROM "
				+ SqlLibrary.getInstance().getFileLibraryName(PEPPOL_DDT_NOTIFICHE_DELLO_STATO)
				+ " WHERE FILENAME = '' AND ID = ?";

		log.debug("Elimina noritifca: " + query);
		try(PreparedStatement st = dbConnection.prepareStatement(query)){
			int i = 0;
			st.setString(++i, id);
			return st.executeUpdate() > 0;
		}
		catch (Exception e) {
			throw new AggiornaDBException(
					"Errore nell'aggiornamento dati su database.\nControllare log."
					, "Errore query di eliminazione notifica: "
					+ e.getLocalizedMessage());
		}

	}

	public static Optional<String> retrievePendingDDTNotification(String serviceTrasm) {
		try {
			// Matches only pending bookings for this provider whose ID is later than five seconds
			// before now, so older unfinished bookings are not returned. Any error is logged and
			// gives an empty Optional.
			String query = "SELECT ID FROM "
					+ SqlLibrary.getInstance().getFileLibraryName(PEPPOL_DDT_NOTIFICHE_DELLO_STATO)
					+ " WHERE FILENAME = '' AND ID > ? AND SERVTRA = ?";

			log.debug("Query di reperimento richieste di notifica in attesa : " + query);
			try(PreparedStatement st = StatementFactory.newPreparedStatement(query)){
				// The key has the IDs' own form, so comparing it with them as text follows time. Only the first row
				// the database returns is used, since the query has no ORDER BY.
				final String key = isoDateTimeFormat.format(Date.from(Instant.now().minusSeconds(5)));

				st.setString(1, key);
				st.setString(2, serviceTrasm);
				try(ResultSet rs = st.executeQuery()) {
					if(rs.next()) {
						final String id = rs.getString(1);
						return Optional.of(id);
					}
				}catch(Exception e) {
					log.error(new StringBuilder("Errore in reperimento notifiche in attesa :")
							.append(e.getMessage()).toString());
					throw e;
				}	
			}
		} catch (Exception e) {
			log.error(new StringBuilder("Errore in reperimento notifiche in attesa :")
					.append(e.getMessage()).toString());
		}
		return Optional.empty();
	}

	/**
	 * Aggiorna stato e informazioni aggiuntive del DDT dall'ultima notifica ricevuta
	 * @param datiDDT
	 */
	public static void getUpdatedDDTStatus(DatiDDT datiDDT) {
		try {
			// FINALE is '0' for the listed STATUS values and '1' otherwise. Ordering by FINALE and
			// then ID DESC puts the newest row with a listed status first, ahead of all other
			// rows, and only that first row is used.
			String query = "SELECT STATUS, ADDINFO, ID, CASE WHEN STATUS IN ('HUB_SE','HUB_PD','HUB_XM','HUB_DR','HUB_CH','PEP_ID','PEP_IU') THEN '0' ELSE '1' END FINALE FROM "
					+ SqlLibrary.getInstance().getFileLibraryName(PEPPOL_DDT_NOTIFICHE_DELLO_STATO)
					+ " WHERE FILENAME = ? ORDER BY FINALE, ID DESC";

			log.debug("Query di reperimento status DDT aggiornato : " + query);
			try(PreparedStatement st = StatementFactory.newPreparedStatement(query)){
				st.setString(1, datiDDT.getFileName());
				try(ResultSet rs = st.executeQuery()) {
					if(rs.next()) {
						// With no matching row, datiDDT is left unchanged. If ADDINFO is null, the
						// status has already been set when the trim fails, and the error is only
						// logged.
						datiDDT.setSystemStatus(rs.getString(1).trim());
						datiDDT.setAdditionalInfo(rs.getString(2).trim());
					}
				}catch(Exception e) {
					log.error(new StringBuilder("Errore in reperimento status DDT :")
							.append(e.getMessage()).toString());
					throw e;
				}	
			}
		} catch (Exception e) {
			log.error(new StringBuilder("Errore in reperimento status DDT :")
					.append(e.getMessage()).toString());
		}
	}


	/**
	 * Recupero del cod. fiscale partita IVA (ABFIS00F)
	 * 
	 * @return Id Fiscale/Cod fiscale/partita IVA
	 */
	public static String getVatNumberABFIS() {		
		// Reads the first row of the company table. An empty table or an SQLException yields an
		// empty string, while a null PIVAFI is not caught here.
		final String vatNumberSelect ="SELECT PIVAFI FROM " + SqlLibrary.getInstance().getFileLibraryName(DB.ABFIS);
		String supplierVatNumber ="";
		try(PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(vatNumberSelect);
				ResultSet rs = ps.executeQuery()) {

			if(rs.next()) {
				supplierVatNumber = rs.getString("PIVAFI").trim();
				// Values shorter than 11 characters are left-padded with zeros: "1234567" becomes
				// "00001234567". Longer values are kept as they are.
				if (supplierVatNumber.length() < 11)
					supplierVatNumber = ("00000000000".substring(0,11 - supplierVatNumber.length())) + supplierVatNumber;
			}
		} catch (SQLException e) {
			log.error(new StringBuilder("Errore in reperimento codice partita IVA da ABFIS: ")
					.append(e.getMessage()).toString(), e);
			supplierVatNumber="";
		}
		return supplierVatNumber;
	}
	
	/**
	 * Interfaccia per gestione del consumo dei cambi di stato delle fatture, qualora gestito
	 */
	public interface InvoiceConsumer {

		/**
		 * @param id ID fattura
		 * @param firm dita
		 * @param date data
		 * @param number numero
		 * @param giornale giornale IVA
		 * @param area area
		 * @param actor soggetto
		 * @param nomePA nome file su PA
		 * @param extID ID esterno
		 * @param docNumber numero documento
		 * @param numeration numeratore
		 * @return esito
		 */
		boolean isStatusChanged(int id, String firm, int date, int number, String giornale, String area, String actor, String nomePA, String extID, String docNumber, String numeration);

		/**
		 * Apertura della connessione, qualora gestita
		 */
		void open();

		/**
		 * Chiusura della connessione, qualora gestita
		 */
		void close();
	}

	/**
	 * Interfaccia per gestione del consumo dei cambi di stato delle fatture, qualora gestito, dell'integrazione
	 */
	public interface InvoiceConsumerToIntegration {

		/**
		 * 
		 * @param transactionID
		 * @param fileName
		 * @param extID
		 * @param numerazione
		 * @param invoiceDataToIntegration
		 * @return esito
		 */
		boolean isStatusChanged(int transactionID, String fileName, String extID, String numerazione, FEInvoiceDataToIntegration invoiceDataToIntegration);
		/**
		 * Apertura della connessione, qualora gestita
		 */
		void open();

		/**
		 * Chiusura della connessione, qualora gestita
		 */
		void close();
	}

}
