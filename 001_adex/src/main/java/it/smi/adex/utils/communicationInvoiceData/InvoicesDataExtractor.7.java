package it.smi.adex.utils.communicationInvoiceData;

import it.smi.adex.data.SimpleRecord;
import it.smi.adex.installation.galileoversions.AbstractInstaller;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;

import org.apache.log4j.Logger;

/**
 * All state is held in static fields shared by every method, so calls must not run concurrently.
 */
public class InvoicesDataExtractor {
	
	private static AbstractInstaller.SmiVersion galileoVersion = null;
	private static Object[] datiAzienda = null;
	private static String tpgiPosition = ""; //Posizione (base 1) del marcatore "*G" nella descrizione della tabella ABFMT00F (per bolle doganali)
	private static String aaprPosition = ""; //Posizione (base 1) del marcatore "*A" nella descrizione della tabella ABFMT00F (per bolle doganali)
	private static String nonpPosition = ""; //Posizione (base 1) del marcatore "*NONP>>" nella descrizione della tabella ABFMT00F (per bolle doganali)
	private static String sql = "";
	private static PreparedStatement ps = null;
	private static ResultSet rs = null;
	private static PreparedStatement psInsUpdB = null;
	private static PreparedStatement psAbfmt = null;
	private static ResultSet rsAbfmt = null;
	private static String insertUpdateCgdtb00f = "";
	private static String selectAbfmt00f = "";
	private static boolean reperimentoNumeroDocumentoBreve = false; //true se va utilizzato il numero documento breve, false altrimenti
	private static boolean reperimentoTipoDocumento = false; //true se va utilizzato il tipo documento
	private static final Logger log = Logger.getLogger(InvoicesDataExtractor.class);
	
	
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
		// Copies each CGDTB00F row of the given year, month, send type and progressive into a new
		// row with send type 'A', progressive nuovoProgressivo and a blank STATBB. Only accounts
		// that already have an annulment row ('A', nuovoProgressivo) in CGDTC00F are copied, so
		// those detail rows must be written first.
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
			// Errors are only logged. The caller gets no signal that the copy failed.
			log.error(new StringBuilder("Errore in scrittura file CGDTB00F per annullamento: ").append(exc).toString());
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
			// Cleared so the next call never touches a closed statement held in the shared static
			// field.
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
		// The lookup always targets send type '' and progressive 1, whatever tipoInvio and
		// progressivo are passed.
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
		// Also false when the query fails, so a lookup error reads as "supplier not present".
		return aggiunto;
	}
	
	
	/**
	 * Carica le posizioni degli elementi dei dati lavorativi contenuti nella stringa di descrizione del record della tabella ABFMT00F
	 * relativo alla bolla doganale - versione delle procedure precedente alla V9.
	 * 
	 */
	private static void retrievingDescriptionStructure(){
		// Reset first so positions from an earlier call never survive a failed or empty read.
		tpgiPosition = "";
		aaprPosition = "";
		nonpPosition = "";
		
		
		// V50 skips the table read and uses the fixed positions below. This needs galileoVersion
		// to be set, so retrievingGalileoVersion must run first.
		if(!galileoVersion.toString().equals("V50")){
			try{
				// Uses the query held in selectAbfmt00f, which must be built before this call.
				psAbfmt = StatementFactory.newPreparedStatement(selectAbfmt00f);
				rsAbfmt = psAbfmt.executeQuery();
				if(rsAbfmt != null){
					if(rsAbfmt.next()){
						if(rsAbfmt.getString("DESCAF") != null){
							String descrizioneUp = rsAbfmt.getString("DESCAF").trim();
							// Positions are 1-based, and a missing marker gives "0" because
							// indexOf returns -1. For example, "*G" found at index 14 gives "15".
							tpgiPosition = String.valueOf(descrizioneUp.indexOf("*G") + 1);
							aaprPosition = String.valueOf(descrizioneUp.indexOf("*A") + 1);
							nonpPosition = String.valueOf(descrizioneUp.indexOf("*NONP>>") + 1);
						}
					}
					else{//Nessun record trovato - per la V60 si ricorre a valori di default
						// Only V60 falls back to default positions when no row exists. Other
						// versions keep empty strings.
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
		// Slots: 0 and 11 country ISO code, 1 VAT number, 2 fiscal code, 3 company name, 4 first
		// name, 5 surname, 6 address, 7 always empty, 8 postal code, 9 town, 10 province, 12
		// IDFISSOS, 13 CDCACDF. Slots 3 or 4-5 stay null depending on the person type, and any
		// slot stays null if its query fails.
		datiAzienda = new Object[14];
		
		// Takes the two characters starting at position 225 of DATIPA in record 3. If that record
		// is missing, "IT" is used.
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
			// A stored "0" means no VAT number and becomes an empty string.
			datiAzienda[1] = new String(rs.getString("PIVAFI").trim().equals("0") ? "" : rs.getString("PIVAFI").trim());
			// The length is taken before padding because the loop makes the value longer on each
			// pass.
			int length = datiAzienda[1].toString().length();
			// Left-pads a non-empty VAT number to 11 digits, for example "1234567" becomes
			// "00001234567".
			if(!datiAzienda[1].toString().equals("") && datiAzienda[1].toString().length() < 11){
				for(int count = 1; count <= 11 - length; count++){
					datiAzienda[1] = new StringBuilder("0").append(datiAzienda[1].toString().trim()).toString();
				}
			}
			datiAzienda[2] = new String(rs.getString("CDFIFI").trim());
			// "S" marks a natural person: name, surname and residence address are used. Any other
			// value uses the company name and legal address.
			if(rs.getString("PEFIFI").equals("S")){ //Persona fisica
				datiAzienda[4] = new String(rs.getString("NOMEFI").trim());
				datiAzienda[5] = new String(rs.getString("COGNFI").trim());
				datiAzienda[6] = new String(rs.getString("INDRFI").trim());
				datiAzienda[7] = new String("");
				// A postal code of "0" becomes empty. Otherwise it is left-padded to 5 digits, for
				// example "123" becomes "00123".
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
	
}
