/*
 * Holds one row of table C770D16F in fields, reads it by a five-column key, and writes it back
 * with INSERT or UPDATE. The key constructor sets the key fields and looks the row up through
 * getFromDB, which fills every field via setData(ResultSet) and decides isNew. Callers then change
 * fields with setters, and saveIt, the base-class hook, picks INSERT or UPDATE from isNew. The
 * static delete methods remove rows either by the full key or by every key column except the row
 * number. All SQL text is built once as static strings, and each statement's parameter bindings
 * must follow the column order of its string.
 */
package it.smi.adex.entity;

import it.smi.adex.utils.mod770.Mod770Utils;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * Extends FiscalityEntity and overrides its saveIt, isNew and getTable hooks; ifNull and getToday,
 * used in saveIt, are inherited, since this class does not declare them.
 */
public class M770RecordD extends FiscalityEntity {

	/**
	 * Used only on the error paths of getFromDB and of both delete methods; saveIt logs nothing.
	 */
	private static final Logger log = Logger.getLogger(M770RecordD.class);
	
	//costanti per tabella C770D16F
	private static final String TABLE = "C770D16F";
	/**
	 * The five key columns are ORSEDD, ANFODD, NUFODD, PRRIDD and TPINDD. whereInstruction lists
	 * them in that order, so every statement using it binds parameters orse, anno, progressivo
	 * invio, progressivo riga, tipo invio in that sequence.
	 */
	private static final String TIREDD = "TIREDD", CDFIDD = "CDFIDD", PRMODD = "PRMODD";
	private static final String SPUTDD = "SPUTDD", SPU2DD = "SPU2DD", PRSWDD = "PRSWDD", CFSODD = "CFSODD", EVECDD = "EVECDD", PERIDD = "PERIDD", RIOPDD = "RIOPDD", CRECDD = "CRECDD";
	private static final String RNV1DD = "RNV1DD", VECCDD = "VECCDD", RNV3DD = "RNV3DD", IVERDD = "IVERDD", INTEDD = "INTEDD", RAVVDD = "RAVVDD", NOTEDD = "NOTEDD", CTRIDD = "CTRIDD";
	private static final String TESODD = "TESODD", DTVEDD = "DTVEDD", ORSEDD = "ORSEDD", STATDD = "STATDD", ANFODD = "ANFODD", NUFODD = "NUFODD";
	private static final String PRRIDD = "PRRIDD", DTESDD = "DTESDD", TPINDD = "TPINDD";
	private static final String UTENDD = "UTENDD", DATADD = "DATADD", MANUDD = "MANUDD", PRSTDD = "PRSTDD";
	
	/**
	 * Qualified table name, resolved once when the class is loaded and shared by every statement
	 * built here; getFileLibary and getTable return it.
	 */
	static final String fileLibrary = SqlLibrary.getInstance().getFileLibraryName(TABLE);
	
	/**
	 * WHERE fisse
	 */
	static final String whereInstruction = " WHERE ".concat(ORSEDD).concat(" = ? AND ").concat(ANFODD).concat(" = ? AND ")
			.concat(NUFODD).concat(" = ? AND ").concat(PRRIDD).concat(" = ? AND ").concat(TPINDD).concat(" = ?");
	
	/**
	 * Full-key delete used by the five-argument delete; its five parameters follow
	 * whereInstruction's order.
	 */
	private static final String deleteInstruction = "DELETE FROM ".concat(fileLibrary).concat(whereInstruction);
	
	// insert qualificata
	static final String insertInstruction = "INSERT INTO ".concat(fileLibrary).concat("(") 
			.concat(TIREDD).concat(", ").concat(CDFIDD).concat(", ").concat(PRMODD).concat(", ")
			.concat(SPUTDD).concat(", ").concat(SPU2DD).concat(", ").concat(PRSWDD).concat(", ").concat(CFSODD).concat(", ").concat(EVECDD).concat(", ").concat(PERIDD).concat(", ").concat(RIOPDD).concat(", ").concat(CRECDD).concat(", ")
			.concat(RNV1DD).concat(", ").concat(VECCDD).concat(", ").concat(RNV3DD).concat(", ").concat(IVERDD).concat(", ").concat(INTEDD).concat(", ").concat(RAVVDD).concat(", ").concat(NOTEDD).concat(", ").concat(CTRIDD).concat(", ")
			.concat(TESODD).concat(", ").concat(DTVEDD).concat(", ").concat(ORSEDD).concat(", ").concat(STATDD).concat(", ").concat(ANFODD).concat(", ").concat(NUFODD).concat(", ")
			.concat(PRRIDD).concat(", ").concat(DTESDD).concat(", ").concat(TPINDD).concat(", ")
			.concat(UTENDD).concat(", ").concat(DATADD).concat(", ").concat(MANUDD).concat(", ")
			.concat(PRSTDD)
			.concat(") VALUES(")
			.concat("?, ?, ?, ")
			.concat("?, ?, ?, ?, ?, ?, ?, ?, ")
			.concat("?, ?, ?, ?, ?, ?, ?, ?, ")
			.concat("?, ?, ?, ?, ?, ?, ")
			.concat("?, ?, ?, ")
			.concat("?, ?, ?, ?")
			.concat(")");
	
	// update qualificata
	static final String updateInstruction = "UPDATE ".concat(fileLibrary).concat(" SET ")
			.concat(TIREDD).concat(" = ? ,").concat(CDFIDD).concat(" = ? ").concat(", ").concat(PRMODD).concat(" = ? ,")
			.concat(SPUTDD).concat(" = ? ,").concat(SPU2DD).concat(" = ? ,").concat(PRSWDD).concat(" = ? ,").concat(CFSODD).concat(" = ? ,").concat(EVECDD).concat(" = ? ")
					.concat(", ").concat(PERIDD).concat(" = ? ,").concat(RIOPDD).concat(" = ? ,").concat(CRECDD).concat(" = ? ,")
				.concat(RNV1DD).concat(" = ? ,").concat(VECCDD).concat(" = ? ,").concat(RNV3DD).concat(" = ? ")
					.concat(", ").concat(IVERDD).concat(" = ? ,").concat(INTEDD).concat(" = ? ,").concat(RAVVDD).concat(" = ? ,").concat(NOTEDD).concat(" = ? ,").concat(CTRIDD).concat(" = ? ")
					.concat(", ").concat(TESODD).concat(" = ? ,").concat(DTVEDD).concat(" = ? ")
					.concat(", ").concat(STATDD).concat(" = ? ,").concat(DTESDD).concat(" = ? ")
				.concat(", ").concat(UTENDD).concat(" = ? ,").concat(DATADD).concat(" = ? ,").concat(MANUDD).concat(" = ? ")
					.concat(", ").concat(PRSTDD).concat(" = ? ")
				.concat(whereInstruction);
	
			
	/**
	 * Fields map one to one onto the 32 table columns. setData(ResultSet) shows which column feeds
	 * which field, e.g. RNV1DD into importiutilizzatiascomputo, VECCDD into versamentiineccesso
	 * and RNV3DD into creditidimpostautilascomputo.
	 */
	private String tiporecord = null;
	private String codicefiscaledelfornitore = null;
	private BigDecimal progressivomodulo = null;
	private String spazioutente = null, spazioutente2 = null;
	private String iddelprodsoftware = null;
	private String cfsostimpostaeventieccez = null;
	private BigDecimal eventieccezionali = null, periododiriferimento = null, ritenuteoperate = null, creditorecuperato = null;
	private BigDecimal importiutilizzatiascomputo = null, versamentiineccesso = null,  creditidimpostautilascomputo = null, importoversato = null;
	private BigDecimal interessi = null, ravvedimento = null;
	private String note = null, codicetributo = null;
	private BigDecimal tesoreria = null, dataversamento = null;
	private String ordinariosemplificato = null, statorecord = null;
	/**
	 * annoinvio, progressivoinvio and progressivoriga, together with ordinariosemplificato and
	 * tipoinvio, form the row key. The UPDATE's WHERE binds their current values, so changing one
	 * on a loaded record makes the next save target a different row.
	 */
	private BigDecimal annoinvio = null, progressivoinvio = null, progressivoriga = null,dataestrazione = null;
	private String tipoinvio = null;
	private String utentemanutenzione = null;
	/**
	 * INSERT writes this field into DATADD, but UPDATE writes getToday() instead, so a value set
	 * here only reaches the table on insert.
	 */
	private BigDecimal datamanutenzione = null;
	private String recordmanutenzionato = null;
	
	/**
	 * Column PRSTDD; it is the last parameter of both the insert and the update SET list.
	 */
	private BigDecimal progressivorigast = null;
	
	/**
	 * True only when the key constructor finds no row or setNew(true) is called. A boolean field
	 * defaults to false, so objects from the no-arg constructor or from create are saved with
	 * UPDATE.
	 */
	private boolean isNew;

	/**
	 * Sets only the record type. Key fields stay null and isNew stays false; create uses this and
	 * then fills every field from a result row.
	 */
	public M770RecordD() {
		tiporecord = "D";
	}
	
	public M770RecordD(BigDecimal annoInvio, String ordinarioSemplificato, BigDecimal progressivoInvio,
			String tipoinvio, BigDecimal progressivoRiga) {
		// The key fields are assigned before the lookup, so a record that is not found already
		// carries its key for the INSERT in saveIt. If the row is found, setData overwrites all
		// fields, including tiporecord, with the stored values.
		ordinariosemplificato = ordinarioSemplificato;
		annoinvio = annoInvio;
		progressivoinvio = progressivoInvio;
		progressivoriga = progressivoRiga;
		this.tipoinvio = tipoinvio;
		tiporecord = "D";
		// A read failure surfaces here as the IllegalStateException thrown by getFromDB, so no
		// object is built and isNew is never set.
		isNew = !getFromDB(ordinarioSemplificato, annoInvio, progressivoInvio, progressivoRiga, tipoinvio);
	}
	
	/**
	 * Reads the row with this key into the fields and returns whether it exists. Any exception is
	 * logged and rethrown unchecked, so a read failure is never taken for a missing row.
	 */
	private boolean getFromDB(String orse, BigDecimal anno, BigDecimal porgInvio, BigDecimal progRiga, String tpin) {
			// Stays false when the query returns no row, which makes the constructor set isNew to
			// true.
			boolean	trovato = false;
	try{	
	  	// Only the statement is a resource here; the result set is closed by hand further down. If
	  	// executeQuery or setData throws, that close is skipped, but closing the statement also
	  	// closes its open result set under JDBC rules.
	  	try (
	  			PreparedStatement readSt = StatementFactory.newReadOnlyPreparedStatement("SELECT * FROM ".concat(fileLibrary).concat(whereInstruction));
	  			){
	  		readSt.setString(1, orse);
	  		readSt.setBigDecimal(2, anno);
	  		readSt.setBigDecimal(3, porgInvio);
	  		readSt.setBigDecimal(4, progRiga);
	  		readSt.setString(5, tpin);
	  		ResultSet rs = readSt.executeQuery();
			// Only the first matching row is read; any further rows with the same key are ignored.
			if(rs.next()){
				trovato = true;
				setData(rs);
			}
			rs.close();
		}
	} catch(Exception ex) {
		// The message is built for the log entry and for the exception passed to the caller.
		String msg = String.valueOf(ex.getMessage());
		// For an SQLException the localized message is appended to the plain one, so the same text
		// can appear twice. A null message becomes the word "null" through String.valueOf.
		if(ex instanceof SQLException) msg = msg.concat(String.valueOf(((SQLException)ex).getLocalizedMessage()));
		String errore = "Errore in reperimento dati da ".concat(TABLE).concat(msg);
		log.error(errore, ex);
		ex.printStackTrace();
		throw new IllegalStateException(errore, ex);
	}
	return trovato;
	}
			
	/**
	 * Assigns all 32 fields with no checks, in the column order of the insert statement. It
	 * overwrites tiporecord and the key fields, and it leaves isNew unchanged.
	 */
	public void setData(String tiporecord, String codicefiscaledelfornitore, BigDecimal progressivomodulo,
			String spazioutente, String spazioutente2, String iddelprodsoftware, String cfsostimpostaeventieccez,
			BigDecimal eventieccezionali, BigDecimal periododiriferimento, BigDecimal ritenuteoperate,
			BigDecimal creditorecuperato, BigDecimal importiutilizzatiascomputo, BigDecimal versamentiineccesso,
			BigDecimal creditidimpostautilascomputo, BigDecimal importoversato, BigDecimal interessi,
			BigDecimal ravvedimento, String note, String codicetributo, BigDecimal tesoreria, BigDecimal dataversamento,
			String ordinariosemplificato, String statorecord, BigDecimal annoinvio, BigDecimal progressivoinvio,
			BigDecimal progressivoriga, BigDecimal dataestrazione, String tipoinvio, String utentemanutenzione,
			BigDecimal datamanutenzione, String recordmanutenzionato, BigDecimal progressivorigast) {
		this.tiporecord = tiporecord;
		this.codicefiscaledelfornitore = codicefiscaledelfornitore;
		this.progressivomodulo = progressivomodulo;
		this.spazioutente = spazioutente;
		this.spazioutente2 = spazioutente2;
		this.iddelprodsoftware = iddelprodsoftware;
		this.cfsostimpostaeventieccez = cfsostimpostaeventieccez;
		this.eventieccezionali = eventieccezionali;
		this.periododiriferimento = periododiriferimento;
		this.ritenuteoperate = ritenuteoperate;
		this.creditorecuperato = creditorecuperato;
		this.importiutilizzatiascomputo = importiutilizzatiascomputo;
		this.versamentiineccesso = versamentiineccesso;
		this.creditidimpostautilascomputo = creditidimpostautilascomputo;
		this.importoversato = importoversato;
		this.interessi = interessi;
		this.ravvedimento = ravvedimento;
		this.note = note;
		this.codicetributo = codicetributo;
		this.tesoreria = tesoreria;
		this.dataversamento = dataversamento;
		this.ordinariosemplificato = ordinariosemplificato;
		this.statorecord = statorecord;
		this.annoinvio = annoinvio;
		this.progressivoinvio = progressivoinvio;
		this.progressivoriga = progressivoriga;
		this.dataestrazione = dataestrazione;
		this.tipoinvio = tipoinvio;
		this.utentemanutenzione = utentemanutenzione;
		this.datamanutenzione = datamanutenzione;
		this.recordmanutenzionato = recordmanutenzionato;
		this.progressivorigast = progressivorigast;
	}
	
	/**
	 * Reads each column by name, so column order in the result set does not matter, but all 32
	 * columns must be present; getFromDB ensures this with SELECT *. Every argument is a String or
	 * BigDecimal passed by position, so swapping two of the same type would still compile.
	 */
	public void setData(ResultSet rs) throws SQLException {
		this.setData(rs.getString(TIREDD),
				rs.getString(CDFIDD),
				rs.getBigDecimal(PRMODD),
				rs.getString(SPUTDD),
				rs.getString(SPU2DD),
				rs.getString(PRSWDD),
				rs.getString(CFSODD),
				rs.getBigDecimal(EVECDD),
				rs.getBigDecimal(PERIDD),
				rs.getBigDecimal(RIOPDD),
				rs.getBigDecimal(CRECDD),
				rs.getBigDecimal(RNV1DD),
				rs.getBigDecimal(VECCDD),
				rs.getBigDecimal(RNV3DD),
				rs.getBigDecimal(IVERDD),
				rs.getBigDecimal(INTEDD),
				rs.getBigDecimal(RAVVDD),
				rs.getString(NOTEDD),
				rs.getString(CTRIDD),
				rs.getBigDecimal(TESODD),
				rs.getBigDecimal(DTVEDD),
				rs.getString(ORSEDD),
				rs.getString(STATDD),
				rs.getBigDecimal(ANFODD),
				rs.getBigDecimal(NUFODD),
				rs.getBigDecimal(PRRIDD),
				rs.getBigDecimal(DTESDD),
				rs.getString(TPINDD),
				rs.getString(UTENDD),
				rs.getBigDecimal(DATADD),
				rs.getString(MANUDD),
				rs.getBigDecimal(PRSTDD)
				);
	}
			
	
	public String getTipoRecord() {
		return tiporecord;
	}
	public void setTipoRecord(String tiporecord) {
		this.tiporecord = tiporecord;
	}
	public String getCodiceFiscaleFornitore() {
		return codicefiscaledelfornitore;
	}
	public void setCodiceFiscaleFornitore(String codicefiscaledelfornitore) {
		this.codicefiscaledelfornitore = codicefiscaledelfornitore;
	}
	public BigDecimal getProgressivoModulo() {
		return progressivomodulo;
	}
	public void setProgressivoModulo(BigDecimal progressivomodulo) {
		this.progressivomodulo = progressivomodulo;
	}
	public String getSpazioUtente() {
		return spazioutente;
	}
	public void setSpazioUtente(String spazioutente) {
		this.spazioutente = spazioutente;
	}
	public String getSpazioUtente2() {
		return spazioutente2;
	}
	public void setSpazioUtente2(String spazioutente) {
		this.spazioutente2 = spazioutente;
	}
	public String getIDProduttoreSoftware() {
		return iddelprodsoftware;
	}
	public void setIDProduttoreSoftware(String iddelprodsoftware) {
		this.iddelprodsoftware = iddelprodsoftware;
	}
	public String getCFSostitutoDImpostaEventiEccezionali() {
		return cfsostimpostaeventieccez;
	}
	public void setCFSostitutoDImpostaEventiEccezionali(String cfsostimpostaeventieccez) {
		this.cfsostimpostaeventieccez = cfsostimpostaeventieccez;
	}
	public BigDecimal getEventiEccezionali() {
		return eventieccezionali;
	}
	public void setEventiEccezionali(BigDecimal eventieccezionali) {
		this.eventieccezionali = eventieccezionali;
	}
	public BigDecimal getPeriodoDiRiferimento() {
		return periododiriferimento;
	}
	public void setPeriodoDiRiferimento(BigDecimal periododiriferimento) {
		this.periododiriferimento = periododiriferimento;
	}
	public BigDecimal getRitenuteOperate() {
		return ritenuteoperate;
	}
	public void setRitenuteOperate(BigDecimal ritenuteoperate) {
		this.ritenuteoperate = ritenuteoperate;
	}
	public BigDecimal getCreditoRecuperato() {
		return creditorecuperato;
	}
	public void setCreditoRecuperato(BigDecimal creditorecuperato) {
		this.creditorecuperato = creditorecuperato;
	}
	public BigDecimal getImportiUtilizzatiAScomputo() {
		return importiutilizzatiascomputo;
	}
	public void setImportiUtilizzatiAScomputo(BigDecimal importiutilizzatiascomputo) {
		this.importiutilizzatiascomputo = importiutilizzatiascomputo;
	}
	public BigDecimal getVersamentiInEccesso() {
		return versamentiineccesso;
	}
	public void setVersamentiInEccesso(BigDecimal versamentiineccesso) {
		this.versamentiineccesso = versamentiineccesso;
	}
	public BigDecimal getCreditiDImpostaUtilzzatiAScomputo() {
		return creditidimpostautilascomputo;
	}
	public void setCreditiDImpostaUtilzzatiAScomputo(BigDecimal creditidimpostautilascomputo) {
		this.creditidimpostautilascomputo = creditidimpostautilascomputo;
	}
	public BigDecimal getImportoVersato() {
		return importoversato;
	}
	public void setImportoVersato(BigDecimal importoversato) {
		this.importoversato = importoversato;
	}
	public BigDecimal getInteressi() {
		return interessi;
	}
	public void setInteressi(BigDecimal interessi) {
		this.interessi = interessi;
	}
	public BigDecimal getRavvedimento() {
		return ravvedimento;
	}
	public void setRavvedimento(BigDecimal ravvedimento) {
		this.ravvedimento = ravvedimento;
	}
	public String getNote() {
		return note;
	}
	public void setNote(String note) {
		this.note = note;
	}
	public String getCodiceTributo() {
		return codicetributo;
	}
	public void setCodiceTributo(String codicetributo) {
		this.codicetributo = codicetributo;
	}
	public BigDecimal getTesoreria() {
		return tesoreria;
	}
	public void setTesoreria(BigDecimal tesoreria) {
		this.tesoreria = tesoreria;
	}
	public BigDecimal getDataVersamento() {
		return dataversamento;
	}
	public void setDataVersamento(BigDecimal dataversamento) {
		this.dataversamento = dataversamento;
	}
	public String getOrdinarioSemplificato() {
		return ordinariosemplificato;
	}
	public void setOrdinarioSemplificato(String ordinariosemplificato) {
		this.ordinariosemplificato = ordinariosemplificato;
	}
	public String getStatoRecord() {
		return statorecord;
	}
	public void setStatoRecord(String statorecord) {
		this.statorecord = statorecord;
	}
	public BigDecimal getAnnoInvio() {
		return annoinvio;
	}
	public void setAnnoInvio(BigDecimal annoinvio) {
		this.annoinvio = annoinvio;
	}
	public BigDecimal getProgressivoInvio() {
		return progressivoinvio;
	}
	public void setProgressivoInvio(BigDecimal progressivoinvio) {
		this.progressivoinvio = progressivoinvio;
	}
	public BigDecimal getProgressivoRiga() {
		return progressivoriga;
	}
	public void setProgressivoRiga(BigDecimal progressivoriga) {
		this.progressivoriga = progressivoriga;
	}
	public BigDecimal getDataEstrazione() {
		return dataestrazione;
	}
	public void setDataEstrazione(BigDecimal dataestrazione) {
		this.dataestrazione = dataestrazione;
	}
	public String getTipoinvio() {
		return tipoinvio;
	}
	/**
	 * Stores the enum's string value, while the getter and the key constructor work with the raw
	 * String; passing null here throws a NullPointerException on getValue.
	 */
	public void setTipoInvio(Mod770Utils.TipoInvio tipoinvio) {
		this.tipoinvio = tipoinvio.getValue();
	}
	public String getUtenteManutenzione() {
		return utentemanutenzione;
	}
	public void setUtenteManutenzione(String utentemanutenzione) {
		this.utentemanutenzione = utentemanutenzione;
	}
	public BigDecimal getDataManutenzione() {
		return datamanutenzione;
	}
	public void setDataManutenzione(BigDecimal datamanutenzione) {
		this.datamanutenzione = datamanutenzione;
	}
	public String getRecordManutenzionato() {
		return recordmanutenzionato;
	}
	public void setRecordManutenzionato(String recordmanutenzionato) {
		this.recordmanutenzionato = recordmanutenzionato;
	}
	public BigDecimal getProgressivoRigaST() {
		return progressivorigast;
	}
	public void setProgressivoRigaST(BigDecimal progressivorigast) {
		this.progressivorigast = progressivorigast;
	}
	// Aggiornamento query-object
	@Override
	void saveIt() throws Exception {
		
		// isNew alone picks the branch, and saveIt never changes it. After a successful insert, a
		// further save on the same object inserts again unless setNew(false) is called first.
		if(isNew){
			try {
					// Binds 32 parameters in insertInstruction's column order, whose placeholder
					// groups add up to 3+8+8+6+3+4 = 32. The key columns fall at positions 22
					// (ORSEDD), 24 (ANFODD), 25 (NUFODD), 26 (PRRIDD) and 28 (TPINDD), between the
					// data columns.
					try (PreparedStatement ps = StatementFactory.newPreparedStatement(insertInstruction);) {
						ps.setString(1,ifNull(tiporecord));
						ps.setString(2,ifNull(codicefiscaledelfornitore));
						ps.setBigDecimal(3,ifNull(progressivomodulo));
						ps.setString(4,ifNull(spazioutente));
						ps.setString(5,ifNull(spazioutente2));
						ps.setString(6,ifNull(iddelprodsoftware));
						ps.setString(7,ifNull(cfsostimpostaeventieccez));
						ps.setBigDecimal(8,ifNull(eventieccezionali));
						ps.setBigDecimal(9,ifNull(periododiriferimento));
						ps.setBigDecimal(10,ifNull(ritenuteoperate));
						ps.setBigDecimal(11,ifNull(creditorecuperato));
						ps.setBigDecimal(12,ifNull(importiutilizzatiascomputo));
						ps.setBigDecimal(13,ifNull(versamentiineccesso));
						ps.setBigDecimal(14,ifNull(creditidimpostautilascomputo));
						ps.setBigDecimal(15,ifNull(importoversato));
						ps.setBigDecimal(16,ifNull(interessi));
						ps.setBigDecimal(17,ifNull(ravvedimento));
						ps.setString(18,ifNull(note));
						ps.setString(19,ifNull(codicetributo));
						ps.setBigDecimal(20,ifNull(tesoreria));
						ps.setBigDecimal(21,ifNull(dataversamento));
						ps.setString(22,ifNull(ordinariosemplificato));
						ps.setString(23,ifNull(statorecord));
						ps.setBigDecimal(24,ifNull(annoinvio));
						ps.setBigDecimal(25,ifNull(progressivoinvio));
						ps.setBigDecimal(26,ifNull(progressivoriga));
						ps.setBigDecimal(27,ifNull(dataestrazione));
						ps.setString(28,ifNull(tipoinvio));
						ps.setString(29,ifNull(utentemanutenzione));
						ps.setBigDecimal(30,ifNull(datamanutenzione));
						ps.setString(31,ifNull(recordmanutenzionato));
						ps.setBigDecimal(32,ifNull(progressivorigast));
						
						ps.execute();
					}
				} catch (Exception ex) {
					// The exception is rethrown unchanged, with no logging, unlike the read and
					// delete paths.
					throw (ex);
				}
		} else {
			// Binds 27 SET parameters, then 5 WHERE parameters, so i ends at 32. The key columns
			// are absent from the SET list, so an update can never change the key. The order
			// differs from the insert: statorecord is parameter 22 here but 23 in the insert.
			try (PreparedStatement ps = StatementFactory.newPreparedStatement(updateInstruction);) {
				int i = 0;
				ps.setString(++i,ifNull(tiporecord));
				ps.setString(++i,ifNull(codicefiscaledelfornitore));
				ps.setBigDecimal(++i,ifNull(progressivomodulo));
				ps.setString(++i,ifNull(spazioutente));
				ps.setString(++i,ifNull(spazioutente2));
				ps.setString(++i,ifNull(iddelprodsoftware));
				ps.setString(++i,ifNull(cfsostimpostaeventieccez));
				ps.setBigDecimal(++i,ifNull(eventieccezionali));
				ps.setBigDecimal(++i,ifNull(periododiriferimento));
				ps.setBigDecimal(++i,ifNull(ritenuteoperate));
				ps.setBigDecimal(++i,ifNull(creditorecuperato));
				ps.setBigDecimal(++i,ifNull(importiutilizzatiascomputo));
				ps.setBigDecimal(++i,ifNull(versamentiineccesso));
				ps.setBigDecimal(++i,ifNull(creditidimpostautilascomputo));
				ps.setBigDecimal(++i,ifNull(importoversato));
				ps.setBigDecimal(++i,ifNull(interessi));
				ps.setBigDecimal(++i,ifNull(ravvedimento));
				ps.setString(++i,ifNull(note));
				ps.setString(++i,ifNull(codicetributo));
				ps.setBigDecimal(++i,ifNull(tesoreria));
				ps.setBigDecimal(++i,ifNull(dataversamento));
				ps.setString(++i,ifNull(statorecord)); 
				ps.setBigDecimal(++i,ifNull(dataestrazione)); 
				ps.setString(++i,ifNull(utentemanutenzione));
				// DATADD is set from getToday() on every update, not from datamanutenzione.
				ps.setBigDecimal(++i,getToday()); //oggi
				ps.setString(++i,ifNull(recordmanutenzionato));
				ps.setBigDecimal(++i,ifNull(progressivorigast));
				// clausola where
					ps.setString(++i,ifNull(ordinariosemplificato));
					ps.setBigDecimal(++i,ifNull(annoinvio));
					ps.setBigDecimal(++i,ifNull(progressivoinvio));
					ps.setBigDecimal(++i,ifNull(progressivoriga));
					ps.setString(++i,ifNull(tipoinvio));
					
							// The update count is not read, so a key that matches no row writes
							// nothing and raises no error.
							ps.execute();
				} catch (Exception ex) {
							throw (ex);
				}
		}
	}
	
	/**
	 * Removes the rows that match the full five-column key, bound in whereInstruction's order.
	 * Matching no row is not an error.
	 */
	public static void delete(String orse, BigDecimal anno, BigDecimal porgInvio, BigDecimal progRiga, String tpin) throws Exception {
		try {
			try(PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(deleteInstruction)){
				ps.setString(1, orse);
				ps.setBigDecimal(2, anno);
		  		ps.setBigDecimal(3, porgInvio);
		  		ps.setBigDecimal(4, progRiga);
		  		ps.setString(5, tpin);
		  		ps.execute();
			}
	}catch (Exception ex) {
				// Builds the message the same way as getFromDB, but rethrows the original
				// exception instead of wrapping it, so callers see the SQLException type itself.
				String msg = String.valueOf(ex.getMessage());
				if (ex instanceof SQLException) msg = msg.concat(String.valueOf(((SQLException) ex).getLocalizedMessage()));
				String errore = "Errore in cancellazione ".concat(TABLE).concat(msg);
				log.error(errore, ex);
				ex.printStackTrace();
				throw (ex);
			}
	}
	
	/**
	 * Takes anno before orse, unlike the WHERE order; the bindings below put orse first. PRRIDD is
	 * left out, so every progressivo riga of the given submission is deleted. The local
	 * deleteInstruction hides the static field of the same name.
	 */
	public static void delete(BigDecimal anno, String orse, BigDecimal porgInvio, String tpin) throws Exception {
		String deleteInstruction = "DELETE FROM ".concat(fileLibrary).concat(" WHERE ").concat(ORSEDD).concat(" = ? AND ")
				.concat(ANFODD).concat(" = ? AND ").concat(NUFODD).concat(" = ? AND ")
				.concat(TPINDD).concat(" = ?");
		try{
			try(PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(deleteInstruction)){
				ps.setString(1, orse);
				ps.setBigDecimal(2, anno);
		  		ps.setBigDecimal(3, porgInvio);
		  		ps.setString(4, tpin);
		  		ps.execute();
			}
		}catch (Exception ex) {
			String msg = String.valueOf(ex.getMessage());
			if (ex instanceof SQLException) msg = msg.concat(String.valueOf(((SQLException)ex).getLocalizedMessage()));
			String errore = "Errore in cancellazione fornitura da ".concat(TABLE).concat(msg);
			log.error(errore, ex);
			ex.printStackTrace();
			throw (ex);
		}
	}
	
	/**
	 * Returns the name resolved at class load; getTable delegates here.
	 */
	public static String getFileLibary() {
		return fileLibrary;
	}

	/**
	 * Stores the enum's string value. getStatoRecordEnum turns the stored string back through
	 * StatoFornitura.fromString, and what it returns for a string matching no constant depends on
	 * fromString.
	 */
	public void setStatoRecord(Mod770Utils.StatoFornitura stato) {
		setStatoRecord(stato.getValue());
		
	}
	public Mod770Utils.StatoFornitura getStatoRecordEnum(){
		return Mod770Utils.StatoFornitura.fromString(statorecord);
	}
	
	/**
	 * Lets callers override the lookup result, e.g. to force an INSERT for an object built by
	 * create or by the no-arg constructor.
	 */
	public void setNew(boolean isNew) {
		this.isNew = isNew;
	}

	@Override
	public boolean isNew() {
		return isNew;
	}

	@Override
	String getTable() {
		return getFileLibary();
	}

	/**
	 * Reads the current row only, so the caller must already have moved the cursor with next().
	 * The result has isNew false and is saved by UPDATE.
	 */
	public static M770RecordD create(ResultSet vs) throws SQLException {
		M770RecordD record = new M770RecordD();
		record.setData(vs);
		return record;
	}

}
