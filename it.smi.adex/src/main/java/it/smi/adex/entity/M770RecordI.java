/*
 * Maps one row of table C770Y16F, with record type I, to an object and writes it back. The five
 * columns ORSEYY, ANFOYY, NUFOYY, PRRIYY and TPINYY form the key. The full-key constructor reads
 * the matching row and sets isNew from whether one was found. saveIt then either INSERTs all 33
 * columns or UPDATEs the 28 non-key columns of the row matching the current key. The static delete
 * methods remove rows by key without an instance, and all SQL text is built once when the class
 * loads.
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
 * Holds one C770Y16F row; every constructor starts tiporecord at I, and the class overrides
 * saveIt, isNew and getTable from FiscalityEntity.
 */
public class M770RecordI extends FiscalityEntity {
	/**
	 * Used by getFromDB and both delete methods; saveIt does not log its own failures.
	 */
	private static final Logger log = Logger.getLogger(M770RecordI.class);
	/**
	 * Bare table name. The SQL uses fileLibrary instead, so TABLE appears only in log text and as
	 * the argument passed to SqlLibrary.
	 */
	private static final String TABLE = "C770Y16F";

	/**
	 * Column names, used both to build the SQL text and to read values by name in
	 * setData(ResultSet), so changing one affects reading and writing alike.
	 */
	private static final String TIREYY = "TIREYY"; // TIp Record
	private static final String CDFIYY = "CDFIYY"; // Codice fiscale Dichiarante
	private static final String PRMOYY = "PRMOYY"; // PRogressivo Modulo
	private static final String SPUTYY = "SPUTYY"; // SPazio Utente
	private static final String SPU2YY = "SPU2YY"; // SPazio Utente BIs
	private static final String PRSWYY = "PRSWYY"; // ProdSW
	private static final String CGDNYY = "CGDNYY"; // Cognome Denominazione
	private static final String NOMPYY = "NOMPYY"; // NOMne
	private static final String SESSYY = "SESSYY"; // SESSO
	private static final String DTNAYY = "DTNAYY"; // Data Nascita o costituzione
	private static final String CDESYY = "CDESYY"; // codice fiscale estero
	private static final String LOCEYY = "LOCEYY"; // Localita estero
	private static final String INDEYY = "INDEYY"; // indirizzo estero
	private static final String CDSEYY = "CDSEYY"; // codice stato estero
	private static final String CAUSYY = "CAUSYY"; // causale
	private static final String TOACYY = "TOACYY"; // importo
	private static final String NNSGYY = "NNSGYY"; // Sommane non soggette reg convenzionale
	private static final String ASNSYY = "ASNSYY"; // Altre somme non soggette a ritenuta
	private static final String IMPOYY = "IMPOYY"; // Imponibile
	private static final String RTIMYY = "RTIMYY"; // Ritenute a titolo di imposta
	private static final String RTSOYY = "RTSOYY"; // Ritenute sospese
	private static final String SOSPYY = "SOSPYY"; // Sospeso
	private static final String ORSEYY = "ORSEYY"; // Ordinario/semplificato
	private static final String STATYY = "STATYY"; // Stato
	private static final String ANFOYY = "ANFOYY"; // Anno fornitura
	private static final String NUFOYY = "NUFOYY"; // Numero fornitura
	private static final String PRRIYY = "PRRIYY"; // Progressivo riga fornitura
	private static final String PRSYYY = "PRSYYY"; // Progressivo riga modulo
	private static final String DTESYY = "DTESYY"; // Data estrazione
	private static final String TPINYY = "TPINYY"; // TIpo invio
	private static final String UTENYY = "UTENYY"; // UTENtemanu
	private static final String DATAYY = "DATAYY"; // Data MAnuZIone
	private static final String MANUYY = "MANUYY"; // MANUtenzionato

	/**
	 * Resolved once when the class loads; every statement here and getTable use this name rather
	 * than TABLE.
	 */
	private static final String fileLibrary= SqlLibrary.getInstance().getFileLibraryName(TABLE);
	/**
	 * Key filter with five placeholders bound in this order: ORSEYY as String, ANFOYY, NUFOYY and
	 * PRRIYY as BigDecimal, then TPINYY as String. getFromDB, the five-key delete and the tail of
	 * the update all follow it.
	 */
	private static final String whereInstruction =
			" WHERE "+
					ORSEYY +" = ? AND "+
					ANFOYY +" = ? AND "+
					NUFOYY +" = ? AND "+
					PRRIYY +" = ? AND "+
					TPINYY +" = ?";

	/**
	 * SETs the 28 non-key columns as parameters 1 to 28 and leaves the five key columns to the
	 * WHERE clause as parameters 29 to 33. Because the key is matched but never set, an update
	 * can't move a stored row to a new key.
	 */
	private static final String updateInstruction =
			"UPDATE "+fileLibrary+
					" SET "+
					TIREYY +" = ?, "+
					CDFIYY +" = ? "	+
					", "+PRMOYY +" = ?, "+
					SPUTYY +" = ?, "+
					SPU2YY +" = ?, "+
					PRSWYY +" = ?, "	+
					CGDNYY +" = ?, "	+
					NOMPYY +" = ? "	+
					", "+SESSYY +" = ?, "+
					DTNAYY +" = ?, "+
					CDESYY +" = ?, "+
					LOCEYY +" = ?, "+
					INDEYY +" = ?, "	+
					CDSEYY +" = ? "+
					", "+CAUSYY +" = ?, "+
					TOACYY +" = ?, "+
					NNSGYY +" = ?, "	+
					ASNSYY +" = ?, "+
					IMPOYY +" = ?, "+
					RTIMYY +" = ? "+
					", "+RTSOYY +" = ?, "+
					SOSPYY +" = ?, "	+
					STATYY +" = ?, "+
					PRSYYY +" = ?, "	+
					DTESYY +" = ?, "	+
					UTENYY +" = ?, "	+
					DATAYY +" = ?, "	+
					MANUYY +" = ?"+
					whereInstruction;

	/**
	 * Lists all 33 columns, key ones included, in the same order as setData's parameters and the
	 * insert bindings in saveIt. The key columns ORSEYY, ANFOYY, NUFOYY, PRRIYY and TPINYY sit at
	 * positions 23, 25, 26, 27 and 30.
	 */
	private static final String	insertInstruction =
			"INSERT INTO "+fileLibrary+
					"("+
					TIREYY +", "+
					CDFIYY +", "+
					PRMOYY +", "+
					SPUTYY +", "+
					SPU2YY +", "+
					PRSWYY +", "+
					CGDNYY +", "+
					NOMPYY +", "+
					SESSYY +", "+
					DTNAYY +", "+
					CDESYY +", "+
					LOCEYY +", "+
					INDEYY +", "+
					CDSEYY +", "+
					CAUSYY +", "+
					TOACYY +", "+
					NNSGYY +", "+
					ASNSYY +", "+
					IMPOYY +", "+
					RTIMYY +", "+
					RTSOYY +", "+
					SOSPYY +", "+
					ORSEYY +", "+
					STATYY +", "+
					ANFOYY +", "+
					NUFOYY +", "+
					PRRIYY +", "+
					PRSYYY +", "+
					DTESYY +", "+
					TPINYY +", "+
					UTENYY +", "+
					DATAYY +", "+
					MANUYY +")"+

					" VALUES("
					+ "?, "+//1
					"?, "+//2
					"?, "+//3
					"?, "+//4
					"?, "+//5
					"?, "+//6
					"?, "+//7
					"?, "+//8
					"?, "+//9
					"?, "+//10
					"?, "+//11
					"?, "+//12
					"?, "+//13
					"?, "+//14
					"?, "+//15
					"?, "+//16
					"?, "+//17
					"?, "+//18
					"?, "+//19
					"?, "+//20
					"?, "+//21
					"?, "+//22
					"?, "+//23
					"?, "+//24
					"?, "+//25
					"?, "+//26
					"?, "+//27
					"?, "+//28
					"?, "+//29
					"?, "+//30
					"?, "+//31
					"?, "+//32
					"?"+//33
					")";

	/**
	 * Removes the rows matching all five key columns, bound in the whereInstruction order.
	 */
	private static final String	deleteInstruction = "DELETE FROM " + fileLibrary + whereInstruction;
    //attributi
	private String	tiporecord; // TIREYY
	private String	codicefiscaledelsoggettodichiarante; // CDFIYY
	private BigDecimal	progressivomodulo; // PRMOYY
	private String	spazioperutente; // SPUTYY
	private String	spazioperutentexiddichiarante; // SPU2YY
	private String	iddelprodsoftware; // PRSWYY
	private String	sy016001cognomedenominazione; // CGDNYY
	private String	sy016002nome; // NOMPYY
	private String	sy016003sesso; // SESSYY
	/**
	 * Dates here and in dataestrazione and datamanutenzione are held as BigDecimal, matching how
	 * setData(ResultSet) reads those columns.
	 */
	private BigDecimal	sy016004datadinascita; // DTNAYY
	private String	sy016005codicediidentiffiscaleestero; // CDESYY
	private String	sy016006localitadiresidenzaestera; // LOCEYY
	private String	sy016007viaenumerocivico; // INDEYY
	private BigDecimal	sy016008codicestatoestero; // CDSEYY
	private String	sy016009causale; // CAUSYY
	private BigDecimal	sy016010ammontarelordocorrisposto; // TOACYY
	private BigDecimal	sy016011sommenonsoggaritperregimeconv; // NNSGYY
	private BigDecimal	sy016012altresommenonsoggettearitenuta; // ASNSYY
	private BigDecimal	sy016013imponibile; // IMPOYY
	private BigDecimal	sy016014ritenuteatitolodimposta; // RTIMYY
	private BigDecimal	sy016015ritenutesospese; // RTSOYY
	private String	recordsospeso; // SOSPYY
	/**
	 * Key field; together with annoinvio, progressivoinvio, progressivorigafornitura and tipoinvio
	 * it supplies the WHERE values for getFromDB and the update.
	 */
	private String	ordinariosemplificato; // ORSEYY
	private String	statorec; // STATYY
	private BigDecimal	annoinvio; // ANFOYY
	private BigDecimal	progressivoinvio; // NUFOYY
	/**
	 * Key field that only the five-argument constructor, setData or its setter assign; the
	 * four-argument constructor leaves it null.
	 */
	private BigDecimal	progressivorigafornitura; // PRRIYY
	private BigDecimal	progressivorigadelmodulo; // PRSYYY
	private BigDecimal	dataestrazione; // DTESYY
	/**
	 * Last key column, bound as parameter 5 in reads and deletes, 30 in the insert and 33 in the
	 * update.
	 */
	private String	tipoinvio; // TPINYY
	private String	utentemanutenzione; // UTENYY
	private BigDecimal	datamanutenzione; // DATAYY
	private String	recordmanutenzionato; // MANUYY
	/**
	 * Chooses INSERT (true) or UPDATE (false) in saveIt. Only the full-key constructor sets it
	 * from the database; the other constructors and create leave it true, and setNew can change
	 * it.
	 */
	private boolean isNew;
	//Costruttore
	public  M770RecordI(BigDecimal annoinvio, String ordinariosemplificato, BigDecimal progressivoinvio, String tipoinvio, BigDecimal progressivorigafornitura){
		// Full-key constructor: stores the five key values, then looks the row up, so the object
		// either mirrors the stored row or starts as a new record ready to insert.
		this.ordinariosemplificato=ordinariosemplificato;
		this.annoinvio = annoinvio;
		this.progressivoinvio = progressivoinvio;
		this.progressivorigafornitura = progressivorigafornitura;
		this.tipoinvio = tipoinvio;
		// Default record type for a record not found in the table; a found row replaces it with
		// its stored TIREYY.
		tiporecord = "I";
		// A read error is logged inside getFromDB and then thrown, so a failed read never leaves
		// this object marked new. Once a row is found, every field, the key ones included, is
		// overwritten with the stored values.
		isNew = !getFromDB(ordinariosemplificato,annoinvio,progressivoinvio,progressivorigafornitura, tipoinvio);
	}

	/**
	 * Builds a new record without reading the table. progressivorigafornitura stays null until
	 * set, although saveIt writes it as part of the key.
	 */
	public  M770RecordI(BigDecimal annoinvio, String ordinariosemplificato, BigDecimal progressivoinvio, String tipoinvio){
		this.ordinariosemplificato=ordinariosemplificato;
		this.annoinvio = annoinvio;
		this.progressivoinvio = progressivoinvio;
		this.tipoinvio = tipoinvio;
		tiporecord = "I";
		isNew = true;
	}
	/**
	 * Empty record marked new; create uses it before filling the fields from a ResultSet.
	 */
	public  M770RecordI(){
		isNew  = true;
		tiporecord = "I";
	}

	/**
	 * Overwrites every column field by position, including the five key fields and the record
	 * type, and leaves isNew alone. Many neighbouring parameters share a type, so swapped
	 * arguments still compile and land in the wrong column.
	 */
	public void setData(String tiporecord,String codicefiscaledelsoggettodichiarante,BigDecimal progressivomodulo,String spazioperutente,String spazioperutentexiddichiarante,String iddelprodsoftware,String sy016001cognomedenominazione,String sy016002nome,String sy016003sesso,BigDecimal sy016004datadinascita,String sy016005codicediidentiffiscaleestero,String sy016006localitadiresidenzaestera,String sy016007viaenumerocivico,BigDecimal sy016008codicestatoestero,String sy016009causale,BigDecimal sy016010ammontarelordocorrisposto,BigDecimal sy016011sommenonsoggaritperregimeconv,BigDecimal sy016012altresommenonsoggettearitenuta,BigDecimal sy016013imponibile,BigDecimal sy016014ritenuteatitolodimposta,BigDecimal sy016015ritenutesospese,String recordsospeso,String ordinariosemplificato,String statorec,BigDecimal annoinvio,BigDecimal progressivoinvio,BigDecimal progressivorigafornitura,BigDecimal progressivorigadelmodulo,BigDecimal dataestrazione,String tipoinvio,String utentemanutenzione,BigDecimal datamanutenzione,String recordmanutenzionato){
		this.tiporecord =tiporecord;
		this.codicefiscaledelsoggettodichiarante =codicefiscaledelsoggettodichiarante;
		this.progressivomodulo =progressivomodulo;
		this.spazioperutente =spazioperutente;
		this.spazioperutentexiddichiarante =spazioperutentexiddichiarante;
		this.iddelprodsoftware =iddelprodsoftware;
		this.sy016001cognomedenominazione =sy016001cognomedenominazione;
		this.sy016002nome =sy016002nome;
		this.sy016003sesso =sy016003sesso;
		this.sy016004datadinascita =sy016004datadinascita;
		this.sy016005codicediidentiffiscaleestero =sy016005codicediidentiffiscaleestero;
		this.sy016006localitadiresidenzaestera =sy016006localitadiresidenzaestera;
		this.sy016007viaenumerocivico =sy016007viaenumerocivico;
		this.sy016008codicestatoestero =sy016008codicestatoestero;
		this.sy016009causale =sy016009causale;
		this.sy016010ammontarelordocorrisposto =sy016010ammontarelordocorrisposto;
		this.sy016011sommenonsoggaritperregimeconv =sy016011sommenonsoggaritperregimeconv;
		this.sy016012altresommenonsoggettearitenuta =sy016012altresommenonsoggettearitenuta;
		this.sy016013imponibile =sy016013imponibile;
		this.sy016014ritenuteatitolodimposta =sy016014ritenuteatitolodimposta;
		this.sy016015ritenutesospese =sy016015ritenutesospese;
		this.recordsospeso =recordsospeso;
		this.ordinariosemplificato =ordinariosemplificato;
		this.statorec =statorec;
		this.annoinvio =annoinvio;
		this.progressivoinvio =progressivoinvio;
		this.progressivorigafornitura =progressivorigafornitura;
		this.progressivorigadelmodulo =progressivorigadelmodulo;
		this.dataestrazione =dataestrazione;
		this.tipoinvio =tipoinvio;
		this.utentemanutenzione =utentemanutenzione;
		this.datamanutenzione =datamanutenzione;
		this.recordmanutenzionato =recordmanutenzionato;
	}
	/**
	 * Reads the row with the given key into this object and returns whether one was found. Only
	 * the first row of the result is used. Exceptions are logged and then passed on as an
	 * unchecked exception.
	 */
	private boolean getFromDB(String ordSemp,BigDecimal anno,BigDecimal nufo, BigDecimal progrRiga, String tipIn) {
		// Stays false when the query returns no row, which the full-key constructor turns into
		// isNew true.
		boolean trovato = false;
		// Opened read-only through StatementFactory; try-with-resources closes the statement on
		// every path, the rethrow included.
		try(PreparedStatement readSt = StatementFactory.newReadOnlyPreparedStatement( "SELECT * FROM " + fileLibrary.concat(whereInstruction))) {
			readSt.setString(1, ordSemp);
			readSt.setBigDecimal(2, anno);
			readSt.setBigDecimal(3, nufo);
			readSt.setBigDecimal(4, progrRiga);
			readSt.setString(5, tipIn);
			ResultSet rs = readSt.executeQuery();
			if(rs.next()) {
				trovato = true;
				setData(rs);
			}
			// Closed here on the normal path; on an exception the statement's close also closes
			// its result sets, as JDBC specifies.
			rs.close();
		} catch (Exception e) {
			// String.valueOf turns a null message into the text "null". For an SQLException the
			// localized message is appended, and with Throwable's default getLocalizedMessage that
			// repeats the text, so a message x becomes xx.
			String error = String.valueOf(e.getMessage());
			if (e instanceof SQLException) error = error.concat(String.valueOf(((SQLException) e).getLocalizedMessage()));
			// TABLE is joined to the error text with no separator, so a message x is logged ending
			// in C770Y16Fx.
			log.error("Errore in reperimento dati da ".concat(TABLE).concat(error), e);
			e.printStackTrace();
			// Wrapping in RuntimeException lets the full-key constructor pass the failure on
			// without declaring a checked exception.
			throw new RuntimeException(e);
		}
		return trovato;
	}
	//Fabbrica
	public static M770RecordI create (ResultSet rs) throws SQLException {
		// Builds a record from the ResultSet's current row, which the caller must already have
		// positioned with next(). The result keeps isNew true, so saving it runs the INSERT unless
		// setNew(false) is called first.
		M770RecordI ri = new M770RecordI();
		ri.setData(rs);
		return ri;
	}

	//Valorizzazione da ResultSet
	public void setData( ResultSet rs) throws SQLException {
		// Reads each column by name, so the ResultSet must contain all 33 columns, as SELECT *
		// does in getFromDB; SQL NULL comes back as null from getString and getBigDecimal.
		setData(rs.getString(TIREYY),rs.getString(CDFIYY),rs.getBigDecimal(PRMOYY),rs.getString(SPUTYY),rs.getString(SPU2YY),rs.getString(PRSWYY),rs.getString(CGDNYY),rs.getString(NOMPYY),rs.getString(SESSYY),rs.getBigDecimal(DTNAYY),rs.getString(CDESYY),rs.getString(LOCEYY),rs.getString(INDEYY),rs.getBigDecimal(CDSEYY),rs.getString(CAUSYY),rs.getBigDecimal(TOACYY),rs.getBigDecimal(NNSGYY),rs.getBigDecimal(ASNSYY),rs.getBigDecimal(IMPOYY),rs.getBigDecimal(RTIMYY),rs.getBigDecimal(RTSOYY),rs.getString(SOSPYY),rs.getString(ORSEYY),rs.getString(STATYY),rs.getBigDecimal(ANFOYY),rs.getBigDecimal(NUFOYY),rs.getBigDecimal(PRRIYY),rs.getBigDecimal(PRSYYY),rs.getBigDecimal(DTESYY),rs.getString(TPINYY),rs.getString(UTENYY),rs.getBigDecimal(DATAYY),rs.getString(MANUYY));
	}
	//Ottenimento e inpostazione attributi

	public String getTipoRecord() {	return tiporecord;}
	public void setTipoRecord(String tiporecord) {this.tiporecord =tiporecord;}

	public String getCodiceFiscaleDelSoggettoDichiarante() {	return codicefiscaledelsoggettodichiarante;}
	public void setCodiceFiscaleDelSoggettoDichiarante(String codicefiscaledelsoggettodichiarante) {this.codicefiscaledelsoggettodichiarante =codicefiscaledelsoggettodichiarante;}

	public BigDecimal getProgressivoModulo() {	return progressivomodulo;}
	public void setProgressivoModulo(BigDecimal progressivomodulo) {this.progressivomodulo =progressivomodulo;}

	public String getSpazioUtente() {	return spazioperutente;}
	public void setSpazioUtente(String spazioperutente) {this.spazioperutente =spazioperutente;}

	public String getSpazioUtentexIdDichiarante() {	return spazioperutentexiddichiarante;}
	public void setSpazioUtentexIdDichiarante(String spazioperutentexiddichiarante) {this.spazioperutentexiddichiarante =spazioperutentexiddichiarante;}

	public String getIDProduttoreSoftware() {	return iddelprodsoftware;}
	public void setIDProduttoreSoftware(String iddelprodsoftware) {this.iddelprodsoftware =iddelprodsoftware;}

	public String getCognomeDenominazione() {	return sy016001cognomedenominazione;}
	public void setCognomeDenominazione(String sy016001cognomedenominazione) {this.sy016001cognomedenominazione =sy016001cognomedenominazione;}

	public String getNome() {	return sy016002nome;}
	public void setNome(String sy016002nome) {this.sy016002nome =sy016002nome;}

	public String getSesso() {	return sy016003sesso;}
	public void setSesso(String sy016003sesso) {this.sy016003sesso =sy016003sesso;}

	public BigDecimal getDataDiNascita() {	return sy016004datadinascita;}
	public void setDataDiNascita(BigDecimal sy016004datadinascita) {this.sy016004datadinascita =sy016004datadinascita;}

	public String getCodiceDiIdentificazioneFiscaleEstero() {	return sy016005codicediidentiffiscaleestero;}
	public void setCodiceDiIdentificazioneFiscaleEstero(String sy016005codicediidentiffiscaleestero) {this.sy016005codicediidentiffiscaleestero =sy016005codicediidentiffiscaleestero;}

	public String getLocalitaDiResidenzaEstera() {	return sy016006localitadiresidenzaestera;}
	public void setLocalitaDiResidenzaEstera(String sy016006localitadiresidenzaestera) {this.sy016006localitadiresidenzaestera =sy016006localitadiresidenzaestera;}

	public String getViaENumeroCivico() {	return sy016007viaenumerocivico;}
	public void setViaENumeroCivico(String sy016007viaenumerocivico) {this.sy016007viaenumerocivico =sy016007viaenumerocivico;}

	public BigDecimal getCodiceStatoEstero() {	return sy016008codicestatoestero;}
	public void setCodiceStatoEstero(BigDecimal sy016008codicestatoestero) {this.sy016008codicestatoestero =sy016008codicestatoestero;}

	public String getCausale() {	return sy016009causale;}
	public void setCausale(String sy016009causale) {this.sy016009causale =sy016009causale;}

	public BigDecimal getAmmontareLordoCorrisposto() {	return sy016010ammontarelordocorrisposto;}
	public void setAmmontareLordoCorrisposto(BigDecimal sy016010ammontarelordocorrisposto) {this.sy016010ammontarelordocorrisposto =sy016010ammontarelordocorrisposto;}

	public BigDecimal getSommeNonSoggetteARitenutaPerRegimeConvenzionale() {	return sy016011sommenonsoggaritperregimeconv;}
	public void setSommeNonSoggetteARitenutaPerRegimeConvenzionale(BigDecimal sy016011sommenonsoggaritperregimeconv) {this.sy016011sommenonsoggaritperregimeconv =sy016011sommenonsoggaritperregimeconv;}

	public BigDecimal getAltreSommeNonSoggetteARitenuta() {	return sy016012altresommenonsoggettearitenuta;}
	public void setAltreSommeNonSoggetteARitenuta(BigDecimal sy016012altresommenonsoggettearitenuta) {this.sy016012altresommenonsoggettearitenuta =sy016012altresommenonsoggettearitenuta;}

	public BigDecimal getImponibile() {	return sy016013imponibile;}
	public void setImponibile(BigDecimal sy016013imponibile) {this.sy016013imponibile =sy016013imponibile;}

	public BigDecimal getRitenuteATitolodImposta() {	return sy016014ritenuteatitolodimposta;}
	public void setRitenuteATitolodImposta(BigDecimal sy016014ritenuteatitolodimposta) {this.sy016014ritenuteatitolodimposta =sy016014ritenuteatitolodimposta;}

	public BigDecimal getRitenuteSospese() {	return sy016015ritenutesospese;}
	public void setRitenuteSospese(BigDecimal sy016015ritenutesospese) {this.sy016015ritenutesospese =sy016015ritenutesospese;}

	public String getRecordSospeso() {	return recordsospeso;}
	public void setRecordSospeso(String recordsospeso) {this.recordsospeso =recordsospeso;}

	/**
	 * Changing a key field changes which row the next UPDATE targets, since the WHERE binds the
	 * current field values; the stored row itself keeps its old key.
	 */
	public String getOrdinarioSemplificato() {	return ordinariosemplificato;}
	public void setOrdinarioSemplificato(String ordinariosemplificato) {this.ordinariosemplificato =ordinariosemplificato;}

	/**
	 * getStatoRecord and setStatoFornitura read and write the same field, statorec; setStatoRecord
	 * further down reaches it through the enum.
	 */
	public String getStatoRecord() {	return statorec;}
	public void setStatoFornitura(String statorec) {this.statorec =statorec;}

	public BigDecimal getAnnoInvio() {	return annoinvio;}
	public void setAnnoInvio(BigDecimal annoinvio) {this.annoinvio =annoinvio;}

	public BigDecimal getProgressivoInvio() {	return progressivoinvio;}
	public void setProgressivoInvio(BigDecimal progressivoinvio) {this.progressivoinvio =progressivoinvio;}

	/**
	 * Key field setter; on an existing record the UPDATE then matches rows by the new PRRIYY
	 * value.
	 */
	public BigDecimal getProgressivoRigaFornitura() {	return progressivorigafornitura;}
	public void setProgressivoRigaFornitura(BigDecimal progressivorigafornitura) {this.progressivorigafornitura =progressivorigafornitura;}

	public BigDecimal getProgressivoRigaModulo() {	return progressivorigadelmodulo;}
	public void setProgressivoRigaModulo(BigDecimal progressivorigadelmodulo) {this.progressivorigadelmodulo =progressivorigadelmodulo;}

	public BigDecimal getDataestrazione() {	return dataestrazione;}
	public void setDataestrazione(BigDecimal dataestrazione) {this.dataestrazione =dataestrazione;}

	public String getTipoInvio() {	return tipoinvio;}
	public void setTipoInvio(String tipoinvio) {this.tipoinvio =tipoinvio;}

	public String getUtenteManutenzione() {	return utentemanutenzione;}
	public void setUtenteManutenzione(String utentemanutenzione) {this.utentemanutenzione =utentemanutenzione;}

	public BigDecimal getDataManutenzione() {	return datamanutenzione;}
	public void setDataManutenzione(BigDecimal datamanutenzione) {this.datamanutenzione =datamanutenzione;}

	public String getRecordManutenzionato() {	return recordmanutenzionato;}
	public void setRecordManutenzionato(String recordmanutenzionato) {this.recordmanutenzionato =recordmanutenzionato;}

	/**
	 * Writes this record with one statement chosen by isNew. The update count is not checked, so
	 * an UPDATE that matches no row ends without an error here.
	 */
	@Override
	void saveIt() throws Exception {
		if (isNew) {
			// Binds all 33 parameters by fixed index in the column order of insertInstruction,
			// passing each value through the inherited ifNull helper.
			try (PreparedStatement ps = StatementFactory.newPreparedStatement( insertInstruction)){
				ps.setString(1, ifNull(tiporecord));
				ps.setString(2, ifNull(codicefiscaledelsoggettodichiarante));
				ps.setBigDecimal(3, ifNull(progressivomodulo));
				ps.setString(4, ifNull(spazioperutente));
				ps.setString(5, ifNull(spazioperutentexiddichiarante));
				ps.setString(6, ifNull(iddelprodsoftware));
				ps.setString(7, ifNull(sy016001cognomedenominazione));
				ps.setString(8, ifNull(sy016002nome));
				ps.setString(9, ifNull(sy016003sesso));
				ps.setBigDecimal(10, ifNull(sy016004datadinascita));
				ps.setString(11, ifNull(sy016005codicediidentiffiscaleestero));
				ps.setString(12, ifNull(sy016006localitadiresidenzaestera));
				ps.setString(13, ifNull(sy016007viaenumerocivico));
				ps.setBigDecimal(14, ifNull(sy016008codicestatoestero));
				ps.setString(15, ifNull(sy016009causale));
				ps.setBigDecimal(16, ifNull(sy016010ammontarelordocorrisposto));
				ps.setBigDecimal(17, ifNull(sy016011sommenonsoggaritperregimeconv));
				ps.setBigDecimal(18, ifNull(sy016012altresommenonsoggettearitenuta));
				ps.setBigDecimal(19, ifNull(sy016013imponibile));
				ps.setBigDecimal(20, ifNull(sy016014ritenuteatitolodimposta));
				ps.setBigDecimal(21, ifNull(sy016015ritenutesospese));
				ps.setString(22, ifNull(recordsospeso));
				// Position 23 is ORSEYY, the first key column, placed between SOSPYY and STATYY as
				// in the column list.
				ps.setString(23, ifNull(ordinariosemplificato));
				ps.setString(24, ifNull(statorec));
				ps.setBigDecimal(25, ifNull(annoinvio));
				ps.setBigDecimal(26, ifNull(progressivoinvio));
				ps.setBigDecimal(27, ifNull(progressivorigafornitura));
				ps.setBigDecimal(28, ifNull(progressivorigadelmodulo));
				ps.setBigDecimal(29, ifNull(dataestrazione));
				ps.setString(30, ifNull(tipoinvio));
				ps.setString(31, ifNull(utentemanutenzione));
				ps.setBigDecimal(32, ifNull(datamanutenzione));
				ps.setString(33, ifNull(recordmanutenzionato));
				ps.execute();
			}catch(Exception e){
				throw e;
			}
		}else{
			try (PreparedStatement ps = StatementFactory.newPreparedStatement(updateInstruction)) {
				// The counter is incremented before each bind, so the first value goes to index 1
				// and the last, tipoinvio, to index 33.
				int i = 0;
				i++;  ps.setString(i, ifNull(tiporecord));
				i++;  ps.setString(i, ifNull(codicefiscaledelsoggettodichiarante));
				i++;  ps.setBigDecimal(i, ifNull(progressivomodulo));
				i++;  ps.setString(i, ifNull(spazioperutente));
				i++;  ps.setString(i, ifNull(spazioperutentexiddichiarante));
				i++;  ps.setString(i, ifNull(iddelprodsoftware));
				i++;  ps.setString(i, ifNull(sy016001cognomedenominazione));
				i++;  ps.setString(i, ifNull(sy016002nome));
				i++;  ps.setString(i, ifNull(sy016003sesso));
				i++;  ps.setBigDecimal(i, ifNull(sy016004datadinascita));
				i++;  ps.setString(i, ifNull(sy016005codicediidentiffiscaleestero));
				i++;  ps.setString(i, ifNull(sy016006localitadiresidenzaestera));
				i++;  ps.setString(i, ifNull(sy016007viaenumerocivico));
				i++;  ps.setBigDecimal(i, ifNull(sy016008codicestatoestero));
				i++;  ps.setString(i, ifNull(sy016009causale));
				i++;  ps.setBigDecimal(i, ifNull(sy016010ammontarelordocorrisposto));
				i++;  ps.setBigDecimal(i, ifNull(sy016011sommenonsoggaritperregimeconv));
				i++;  ps.setBigDecimal(i, ifNull(sy016012altresommenonsoggettearitenuta));
				i++;  ps.setBigDecimal(i, ifNull(sy016013imponibile));
				i++;  ps.setBigDecimal(i, ifNull(sy016014ritenuteatitolodimposta));
				i++;  ps.setBigDecimal(i, ifNull(sy016015ritenutesospese));
				i++;  ps.setString(i, ifNull(recordsospeso));
				i++;  ps.setString(i, ifNull(statorec));
				i++;  ps.setBigDecimal(i, ifNull(progressivorigadelmodulo));
				i++;  ps.setBigDecimal(i, ifNull(dataestrazione));
				i++;  ps.setString(i, ifNull(utentemanutenzione));
				i++;  ps.setBigDecimal(i, ifNull(datamanutenzione));
				i++;  ps.setString(i, ifNull(recordmanutenzionato));

				// Parameters 29 to 33 fill the WHERE clause and must follow its column order:
				// ORSEYY, ANFOYY, NUFOYY, PRRIYY, TPINYY.
				i++;  ps.setString(i, ifNull(ordinariosemplificato));
				i++;  ps.setBigDecimal(i, ifNull(annoinvio));
				i++;  ps.setBigDecimal(i, ifNull(progressivoinvio));
				i++;  ps.setBigDecimal(i, ifNull(progressivorigafornitura));
				i++;  ps.setString(i, ifNull(tipoinvio));
				ps.execute();
			}catch(Exception e){
				throw e;
			}
		}
	}//saveIt
	/**
	 * Deletes by the full key in whereInstruction order. The arguments come as ordSemp then anno,
	 * the reverse of the four-argument overload; the two overloads differ only in their parameter
	 * types.
	 */
	public static void delete(String ordSemp, BigDecimal anno,BigDecimal numeroFornitura, BigDecimal progrRiga,String tipIn) throws Exception {
		try (PreparedStatement  ps = StatementFactory.newPreparedStatement( deleteInstruction)) {
			int i=1;
			ps.setString(i, ordSemp);
			i++; ps.setBigDecimal(i, anno);
			i++; ps.setBigDecimal(i, numeroFornitura);
			i++; ps.setBigDecimal(i, progrRiga);
			i++; ps.setString(i, tipIn);
			ps.execute();
		} catch (Exception e) {
			// The error is logged and then rethrown, so the caller always
			// sees a failed delete.
			String error = String.valueOf(e.getMessage());
			if (e instanceof SQLException) error = error.concat(String.valueOf(((SQLException) e).getLocalizedMessage()));
			log.error("Errore in cancellazione ".concat(TABLE).concat(error), e);
			e.printStackTrace();
			throw e;
		}
	}
	/**
	 * Deletes every row with the given ORSEYY, ANFOYY, NUFOYY and TPINYY, whatever its PRRIYY, so
	 * all row numbers under that NUFOYY go at once.
	 */
	public static void delete(BigDecimal anno, String ordSemp, BigDecimal numeroFornitura,String tipIn) throws Exception {
		// Local filter without PRRIYY, so only four parameters are bound below; it hides the
		// static deleteInstruction inside this method.
		String deleteInstruction = "DELETE FROM " + fileLibrary + " WHERE "+ORSEYY+" = ? AND "+ANFOYY+" = ? AND "+NUFOYY+" = ? AND "+TPINYY+" = ?";
		try (PreparedStatement  ps = StatementFactory.newPreparedStatement( deleteInstruction)) {
			int i=1;
			ps.setString(i, ordSemp);
			i++; ps.setBigDecimal(i, anno);
			i++; ps.setBigDecimal(i, numeroFornitura);
			i++; ps.setString(i, tipIn);
			ps.execute();
		} catch (Exception e) {
			// Same message building, logging and rethrow as the five-key delete, so a failure
			// always reaches the caller.
			String error = String.valueOf(e.getMessage());
			if (e instanceof SQLException) error = error.concat(String.valueOf(((SQLException) e).getLocalizedMessage()));
			log.error("Errore in cancellazione ".concat(TABLE).concat(error), e);
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Stores the enum's getValue() text in statorec through setStatoFornitura.
	 */
	public void setStatoRecord(Mod770Utils.StatoFornitura stato) {
		setStatoFornitura(stato.getValue());
	}
	

	/**
	 * Lets a caller pick INSERT or UPDATE for the next saveIt, for example after create has filled
	 * the record from a row already stored.
	 */
	public void setNew(boolean isNew) {
		this.isNew = isNew;
	}

	/**
	 * Enum overload that stores ti.getValue() as the TPINYY key text through the String setter.
	 */
	public void setTipoInvio(Mod770Utils.TipoInvio ti) {
		setTipoInvio(ti.getValue());
	}

	/**
	 * Reports the flag saveIt uses to choose between INSERT and UPDATE.
	 */
	@Override
	public boolean isNew() {
		return isNew;
	}

	/**
	 * Static access to the name resolved by SqlLibrary at class load, the one all statements here
	 * use.
	 */
	public static String getFileLibary() {
		return fileLibrary;
	}

	/**
	 * Supplies the resolved name from getFileLibary rather than the bare TABLE.
	 */
	@Override
	String getTable() {
		return getFileLibary();
	}

}
