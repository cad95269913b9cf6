/*
 * Maps one row of the C770I16F table, keyed by the ANNOII year and the ORSEII code, onto plain
 * fields, and writes those fields back. The two-argument constructor reads the row through
 * getFromDB, which hands it to setData(ResultSet); that method unpacks every column into the
 * positional setData, and the constructor then records in isNew whether a row existed. saveIt
 * later runs an INSERT when no row existed and an UPDATE otherwise. create builds an instance from
 * a ResultSet the caller has already positioned, and such an instance always takes the UPDATE
 * path. The SQL text is built once, when the class is initialized, from the library-qualified
 * table name that SqlLibrary resolves.
 */
package it.smi.adex.entity;

import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * Overrides isNew, saveIt and getTable from FiscalityEntity. All persisted state is in the
 * instance fields below, and the private isNew flag chooses between INSERT and UPDATE.
 */
public class M770Settings extends FiscalityEntity {
	
	/**
	 * Used only when getFromDB fails, to log the error together with the exception.
	 */
	private static final Logger log = Logger.getLogger(M770Settings.class);
	
	/**
	 * Bare table name. It is passed to SqlLibrary to obtain fileLibrary, which is what the SQL
	 * actually uses, and it also appears in the error messages.
	 */
	private static final String	TABLE	= "C770I16F";
	/**
	 * These column-name constants are used only by setData(ResultSet). The INSERT and UPDATE
	 * strings spell the same names literally, so a column rename has to be made in both places.
	 */
	private static final String	ANNOII	= "ANNOII";
	private static final String	INTEII	= "INTEII";
	private static final String	DTIMII	= "DTIMII";
	private static final String	ITTCII	= "ITTCII";
	private static final String	FIINII	= "FIINII";

	/**
	 * The second key column. Together with ANNOII it forms the WHERE clause of both the SELECT and
	 * the UPDATE.
	 */
	private static final String	ORSEII	= "ORSEII";
	/**
	 * Five groups of three columns (CFCn, SOGn, FIRn for n from 1 to 5), read in that order into
	 * codicefiscale01 through firma05.
	 */
	private static final String	CFC1II	= "CFC1II";
	private static final String	SOG1II	= "SOG1II";
	private static final String	FIR1II	= "FIR1II";
	private static final String	CFC2II	= "CFC2II";
	private static final String	SOG2II	= "SOG2II";
	private static final String	FIR2II	= "FIR2II";
	private static final String	CFC3II	= "CFC3II";
	private static final String	SOG3II	= "SOG3II";
	private static final String	FIR3II	= "FIR3II";
	private static final String	CFC4II	= "CFC4II";
	private static final String	SOG4II	= "SOG4II";
	private static final String	FIR4II	= "FIR4II";
	private static final String	CFC5II	= "CFC5II";
	private static final String	SOG5II	= "SOG5II";
	private static final String	FIR5II	= "FIR5II";
	private static final String	EVECII	= "EVECII";
	private static final String	CFPRII	= "CFPRII";
	private static final String	CATTII	= "CATTII";
	private static final String	NCLAII	= "NCLAII";
	private static final String	CFPEII	= "CFPEII";
	private static final String	NIFEII	= "NIFEII";
	private static final String	TPMSII	= "TPMSII";
	private static final String	FIDIII	= "FIDIII";
	private static final String	NRIAII	= "NRIAII";
	private static final String	INAVII	= "INAVII";
	private static final String	RIAVII	= "RIAVII";
	private static final String	TPSOII	= "TPSOII";
	private static final String	CQDPII	= "CQDPII";
	private static final String	CQAUII	= "CQAUII";
	private static final String	CQARII	= "CQARII";
	private static final String	NNTRII	= "NNTRII";
	/**
	 * PRDIII, PRTEII and TIPIII are read into idInvio, progressivoServizioTelematico and
	 * tipologiaInvio, but neither the INSERT nor the UPDATE lists them.
	 */
	private static final String	PRDIII	= "PRDIII";
	private static final String	PRTEII	= "PRTEII";
	private static final String	TIPIII	= "TIPIII";
	/**
	 * This block down to GSR2II is loaded into capitali, locazioniBrevi and the two
	 * AltroIncaricato groups only. None of these columns appear in the SQL that saveIt runs.
	 */
	private static final String CQCAII    = "CQCAII"; 
	private static final String CQLBII    = "CQLBII"; 
	private static final String CFAIII    = "CFAIII"; 
	private static final String GSDIII    = "GSDIII"; 
	private static final String GSAUII    = "GSAUII"; 
	private static final String GSCAII    = "GSCAII"; 
	private static final String GSLBII    = "GSLBII"; 
	private static final String GSARII    = "GSARII"; 
	private static final String CFA2II    = "CFA2II"; 
	private static final String GSD2II    = "GSD2II"; 
	private static final String GSA2II    = "GSA2II"; 
	private static final String GSC2II    = "GSC2II"; 
	private static final String GSL2II    = "GSL2II"; 
	private static final String GSR2II    = "GSR2II"; 
	/**
	 * SGS1II, SGS2II, SGS3II and ERPIII are both read and written. They are the last four columns
	 * of the INSERT list and of the UPDATE SET list.
	 */
	private static final String SGS1II    = "SGS1II"; 
	private static final String SGS2II    = "SGS2II"; 
	private static final String SGS3II    = "SGS3II"; 
	private static final String ERPIII    = "ERPIII";  
	
	/**
	 * The first key value. It is bound first in the INSERT and last but one in the UPDATE, where
	 * it sits in the WHERE clause and not in the SET list.
	 */
	private BigDecimal annopresentazione770 = null;
	private String codfiscaleintermediario = null;
	private BigDecimal dataimpegno = null;
	private BigDecimal impegnoatrasmettereinviatelematica = null;
	private BigDecimal firmaintermediario = null;
	
	/**
	 * The second key value, matched against ORSEII. It is not in the SET list, so changing it
	 * before saveIt makes the UPDATE target a different row.
	 */
	private String ordinarioSemplificato = null;
	/**
	 * Five triplets of tax code, subject and signature, mapped to the CFCn, SOGn and FIRn columns
	 * in this order.
	 */
	private String codicefiscale01 = null;
	private BigDecimal soggetto01 = null;
	private BigDecimal firma01 = null;
	private String codicefiscale02 = null;
	private BigDecimal soggetto02 = null;
	private BigDecimal firma02 = null;
	private String codicefiscale03 = null;
	private BigDecimal soggetto03 = null;
	private BigDecimal firma03 = null;
	private String codicefiscale04 = null;
	private BigDecimal soggetto04 = null;
	private BigDecimal firma04 = null;
	private String codicefiscale05 = null;
	private BigDecimal soggetto05 = null;
	private BigDecimal firma05 = null;
	private BigDecimal eventiEccezionali = null;
	private String cfchepresparterestantedich = null;
	private BigDecimal casellaattestazione = null;
	private BigDecimal certificatoLavoroAutonomoeProv = null;
	private String ordinariopaeseestero = null;
	private String ordinarionumeroidfiscaleestero = null;
	private BigDecimal ordinariotrasdeiprospsemplificato = null;
	private BigDecimal firmadeldichiarante = null;
	private BigDecimal numerodiiscrallalbodelcaf = null;
	private BigDecimal invioavvisotelemallintermed = null;
	private BigDecimal ricezavvisotelemallintermed = null;
	private String tipologiasostituto = null;
	/**
	 * Mapped to CQDPII, CQAUII and CQARII; the next field goes to NNTRII.
	 */
	private BigDecimal dipendente = null;
	private BigDecimal autonomo = null;
	private BigDecimal altreritenute = null;
	private BigDecimal casidinontrasmissionedeiquadristsvesx = null;
	/**
	 * Every field from here through altreRitenuteAltroIncaricato2 is filled from the row and has a
	 * getter and a setter, but saveIt binds none of them. Values set here stay in memory only.
	 */
	private BigDecimal idInvio = null;
	private BigDecimal progressivoServizioTelematico = null;
	private BigDecimal tipologiaInvio = null;
	private BigDecimal capitali = null;
	private BigDecimal locazioniBrevi = null;
	private String codiceFiscaleAltroIncaricato1 = null;
	private BigDecimal dipendenteAltroIncaricato1 = null;
	private BigDecimal autonomoAltroIncaricato1 = null;
	private BigDecimal capitaliAltroIncaricato1 = null;
	private BigDecimal locazioniBreviAltroIncaricato1 = null;
	private BigDecimal altreRitenuteAltroIncaricato1 = null;
	private String codiceFiscaleAltroIncaricato2 = null;
	private BigDecimal dipendenteAltroIncaricato2 = null;
	private BigDecimal autonomoAltroIncaricato2 = null;
	private BigDecimal capitaliAltroIncaricato2 = null;
	private BigDecimal locazioniBreviAltroIncaricato2 = null;
	private BigDecimal altreRitenuteAltroIncaricato2 = null;
	/**
	 * These four are stored in SGS1II, SGS2II, SGS3II and ERPIII, in this order, on both insert
	 * and update.
	 */
	private BigDecimal sostitutoGestioneSeparata1 = null;
	private BigDecimal sostitutoGestioneSeparata2 = null;
	private BigDecimal incaricatoGestioneSeparata = null;
	private BigDecimal esistenzaRappresentantePresenzaItalia = null;
	
	/**
	 * Set only by the two-argument constructor. saveIt never changes it, so repeated saveIt calls
	 * on one object always take the same branch.
	 */
	private boolean isNew = false; 

	/**
	 * Leaves every field null and isNew false, so a later saveIt would run the UPDATE. create uses
	 * it and then fills the fields from a result row.
	 */
	public M770Settings() {
		
	}

	/**
	 * Assigns every field positionally. The argument order must match the call in
	 * setData(ResultSet) exactly: with 58 parameters that are mostly BigDecimal or String,
	 * swapping two of the same type still compiles and silently stores values in the wrong fields.
	 */
	private void setData(
			BigDecimal annopresentazione770
			, String codfiscaleintermediario
			, BigDecimal dataimpegno
			, BigDecimal impegnoatrasmettereinviatelematica
			, BigDecimal firmaintermediario
			, String ordinariosemplificato 
			, String codicefiscale01
			, BigDecimal soggetto01
			, BigDecimal firma01
			, String codicefiscale02
			, BigDecimal soggetto02
			, BigDecimal firma02
			, String codicefiscale03
			, BigDecimal soggetto03
			, BigDecimal firma03
			, String codicefiscale04
			, BigDecimal soggetto04
			, BigDecimal firma04
			, String codicefiscale05
			, BigDecimal soggetto05
			, BigDecimal firma05
			, BigDecimal eventieccezionali
			, String cfchepresparterestantedich
			, BigDecimal casellaattestazione
			, BigDecimal semplificatocertlavoroautonomoeprov
			, String ordinariopaeseestero
			, String ordinarionumeroidfiscaleestero
			, BigDecimal ordinariotrasdeiprospsemplificato
			, BigDecimal firmadeldichiarante
			, BigDecimal numerodiiscrallalbodelcaf
			, BigDecimal invioavvisotelemallintermed
			, BigDecimal ricezavvisotelemallintermed
			, String tipologiasostituto
			, BigDecimal dipendente
			, BigDecimal autonomo
			, BigDecimal altreritenute
			, BigDecimal casidinontrasmissionedeiquadristsvesx
			, BigDecimal idInvio
			, BigDecimal progressivoServizioTelematico
			, BigDecimal tipologiaInvio
			, BigDecimal capitali
			, BigDecimal locazioniBrevi
			, String codiceFiscaleAltroIncaricato1
			, BigDecimal dipendenteAltroIncaricato1
			, BigDecimal autonomoAltroIncaricato1
			, BigDecimal capitaliAltroIncaricato1
			, BigDecimal locazioniBreviAltroIncaricato1
			, BigDecimal altreRitenuteAltroIncaricato1
			, String codiceFiscaleAltroIncaricato2
			, BigDecimal dipendenteAltroIncaricato2
			, BigDecimal autonomoAltroIncaricato2
			, BigDecimal capitaliAltroIncaricato2
			, BigDecimal locazioniBreviAltroIncaricato2
			, BigDecimal altreRitenuteAltroIncaricato2
			, BigDecimal sostitutoGestioneSeparata1
			, BigDecimal sostitutoGestioneSeparata2
			, BigDecimal incaricatoGestioneSeparata
			, BigDecimal esistenzaRappresentantePresenzaItalia
	) {
		this.annopresentazione770 = annopresentazione770;
		this.codfiscaleintermediario = codfiscaleintermediario;
		this.dataimpegno = dataimpegno;
		this.impegnoatrasmettereinviatelematica = impegnoatrasmettereinviatelematica;
		this.firmaintermediario = firmaintermediario;
		this.ordinarioSemplificato = ordinariosemplificato;
		this.codicefiscale01 = codicefiscale01;
		this.soggetto01 = soggetto01;
		this.firma01 = firma01;
		this.codicefiscale02 = codicefiscale02;
		this.soggetto02 = soggetto02;
		this.firma02 = firma02;
		this.codicefiscale03 = codicefiscale03;
		this.soggetto03 = soggetto03;
		this.firma03 = firma03;
		this.codicefiscale04 = codicefiscale04;
		this.soggetto04 = soggetto04;
		this.firma04 = firma04;
		this.codicefiscale05 = codicefiscale05;
		this.soggetto05 = soggetto05;
		this.firma05 = firma05;
		this.eventiEccezionali = eventieccezionali;
		this.cfchepresparterestantedich = cfchepresparterestantedich;
		this.casellaattestazione = casellaattestazione;
		// The parameter name differs from the field it fills. This slot carries the NCLAII value.
		this.certificatoLavoroAutonomoeProv = semplificatocertlavoroautonomoeprov;
		this.ordinariopaeseestero = ordinariopaeseestero;
		this.ordinarionumeroidfiscaleestero = ordinarionumeroidfiscaleestero;
		this.ordinariotrasdeiprospsemplificato = ordinariotrasdeiprospsemplificato;
		this.firmadeldichiarante = firmadeldichiarante;
		this.numerodiiscrallalbodelcaf = numerodiiscrallalbodelcaf;
		this.invioavvisotelemallintermed = invioavvisotelemallintermed;
		this.ricezavvisotelemallintermed = ricezavvisotelemallintermed;
		this.tipologiasostituto = tipologiasostituto;
		this.dipendente = dipendente;
		this.autonomo = autonomo;
		this.altreritenute = altreritenute;
		this.casidinontrasmissionedeiquadristsvesx = casidinontrasmissionedeiquadristsvesx;
		this.idInvio = idInvio;
		this.progressivoServizioTelematico = progressivoServizioTelematico;
		this.tipologiaInvio = tipologiaInvio;
		this.capitali = capitali;
		this.locazioniBrevi = locazioniBrevi;
		this.codiceFiscaleAltroIncaricato1 = codiceFiscaleAltroIncaricato1;
		this.dipendenteAltroIncaricato1 = dipendenteAltroIncaricato1;
		this.autonomoAltroIncaricato1 = autonomoAltroIncaricato1;
		this.capitaliAltroIncaricato1 = capitaliAltroIncaricato1;
		this.locazioniBreviAltroIncaricato1 = locazioniBreviAltroIncaricato1;
		this.altreRitenuteAltroIncaricato1 = altreRitenuteAltroIncaricato1;
		this.codiceFiscaleAltroIncaricato2 = codiceFiscaleAltroIncaricato2;
		this.dipendenteAltroIncaricato2 = dipendenteAltroIncaricato2;
		this.autonomoAltroIncaricato2 = autonomoAltroIncaricato2;
		this.capitaliAltroIncaricato2 = capitaliAltroIncaricato2;
		this.locazioniBreviAltroIncaricato2 = locazioniBreviAltroIncaricato2;
		this.altreRitenuteAltroIncaricato2 = altreRitenuteAltroIncaricato2;
		this.sostitutoGestioneSeparata1 = sostitutoGestioneSeparata1;
		this.sostitutoGestioneSeparata2 = sostitutoGestioneSeparata2;
		this.incaricatoGestioneSeparata = incaricatoGestioneSeparata;
		this.esistenzaRappresentantePresenzaItalia = esistenzaRappresentantePresenzaItalia;
	}
	
	/**
	 * isNew is decided once, here. It is true only when no row matches, and a later saveIt then
	 * issues an INSERT. When the read fails, an SQLException is thrown instead.
	 * When a row is found, every field, including the two key fields, is replaced by the stored
	 * values.
	 */
	public M770Settings(BigDecimal anno770, String ordSemp) throws SQLException {
		// The keys are stored before the read so that getFromDB can bind them. If no row is found,
		// they stay as the key values the later INSERT will write.
		annopresentazione770 = anno770;
		ordinarioSemplificato = ordSemp;
		
		// A null result means the read failed, as opposed to finding no row. Only the null case
		// turns into an exception here.
		Boolean trovato = getFromDB(annopresentazione770, ordinarioSemplificato);
		if (trovato == null) {
			throw new SQLException("Errore in reperimento dati da ".concat(TABLE));
		}
		isNew = !trovato;
	}

	@Override
	public boolean isNew() {
		return isNew;
	}
	
	/**
	 * Returns true only when a row matches both the year and the ORSEII value, and only the first
	 * row is read. Any exception is logged and not rethrown, so the result is then null.
	 */
	private  Boolean getFromDB(BigDecimal annoPres, String ordSemp) {
		// A local result flag, returned boxed. The catch block returns null instead, which keeps a
		// failed read apart from a read that found nothing.
		boolean trovato = false;
		
		try {
			// Obtained as a read-only statement and closed by try-with-resources. The resulting
			// SQL is "SELECT * FROM " plus fileLibrary plus " WHERE ANNOII = ? AND ORSEII = ?".
			try(
					PreparedStatement readSt = StatementFactory.newReadOnlyPreparedStatement(
							"SELECT *"
							+ " FROM " + fileLibrary.concat(whereInstruction)
							)
					) {
				
				// Parameter indexes follow whereInstruction: 1 is the ANNOII year and 2 is the
				// ORSEII code.
				readSt.setBigDecimal(1, annoPres);
				readSt.setString(2, ordSemp);

				ResultSet rs = readSt.executeQuery();
				// If several rows share the same key, only the first returned is used, and any
				// others are ignored.
				if (rs.next()) {
					trovato = true;
					// This overwrites all fields, the two keys included, with the stored row.
					setData(rs);
				}
				
				// If setData throws, this close is skipped. Under JDBC, closing the statement at
				// the end of the try-with-resources also closes its current result set.
				rs.close();
			}
		} catch (Exception e) {
			// Builds the log text. A null message becomes an empty string. For an SQLException the
			// localized message is appended with no separator, and by default it equals
			// getMessage, so a message "X" is logged as "XX" right after the table name.
			String error = e.getMessage() == null ? "" : e.getMessage();
			if (e instanceof SQLException) {
				error = error.concat(String.valueOf(((SQLException)e).getLocalizedMessage()));
			}
			log.error("Errore in reperimento dati da ".concat(TABLE).concat(error), e);
			e.printStackTrace();
			// Reports failure to the constructor, which turns it into an SQLException. Callers of
			// getFromDB never see the original exception.
			return null;
		}
		
		return trovato;
	}
	
	/**
	 * Reads each column by name from the current row, so the caller must already have moved the
	 * cursor onto a row. Columns with a tax code are read as String and all others as BigDecimal.
	 * A column missing from the result raises an SQLException that propagates to the caller.
	 */
	private void setData(ResultSet rs) throws SQLException {
		setData(
		rs.getBigDecimal(ANNOII)
		, rs.getString(INTEII)
		, rs.getBigDecimal(DTIMII)
		, rs.getBigDecimal(ITTCII)
		, rs.getBigDecimal(FIINII)
		, rs.getString(ORSEII)
		, rs.getString(CFC1II)
		, rs.getBigDecimal(SOG1II)
		, rs.getBigDecimal(FIR1II)
		, rs.getString(CFC2II)
		, rs.getBigDecimal(SOG2II)
		, rs.getBigDecimal(FIR2II)
		, rs.getString(CFC3II)
		, rs.getBigDecimal(SOG3II)
		, rs.getBigDecimal(FIR3II)
		, rs.getString(CFC4II)
		, rs.getBigDecimal(SOG4II)
		, rs.getBigDecimal(FIR4II)
		, rs.getString(CFC5II)
		, rs.getBigDecimal(SOG5II)
		, rs.getBigDecimal(FIR5II)
		, rs.getBigDecimal(EVECII)
		, rs.getString(CFPRII)
		, rs.getBigDecimal(CATTII)
		, rs.getBigDecimal(NCLAII)
		, rs.getString(CFPEII)
		, rs.getString(NIFEII)
		, rs.getBigDecimal(TPMSII)
		, rs.getBigDecimal(FIDIII)
		, rs.getBigDecimal(NRIAII)
		, rs.getBigDecimal(INAVII)
		, rs.getBigDecimal(RIAVII)
		, rs.getString(TPSOII)
		, rs.getBigDecimal(CQDPII)
		, rs.getBigDecimal(CQAUII)
		, rs.getBigDecimal(CQARII)
		, rs.getBigDecimal(NNTRII)
		, rs.getBigDecimal(PRDIII)
		, rs.getBigDecimal(PRTEII)
		, rs.getBigDecimal(TIPIII)
		
		, rs.getBigDecimal(CQCAII)
		, rs.getBigDecimal(CQLBII)
		, rs.getString(CFAIII)
		, rs.getBigDecimal(GSDIII)
		, rs.getBigDecimal(GSAUII)
		, rs.getBigDecimal(GSCAII)
		, rs.getBigDecimal(GSLBII)
		, rs.getBigDecimal(GSARII)
		, rs.getString(CFA2II)
		, rs.getBigDecimal(GSD2II)
		, rs.getBigDecimal(GSA2II)
		, rs.getBigDecimal(GSC2II)
		, rs.getBigDecimal(GSL2II)
		, rs.getBigDecimal(GSR2II)
		, rs.getBigDecimal(SGS1II)
		, rs.getBigDecimal(SGS2II)
		, rs.getBigDecimal(SGS3II)
		, rs.getBigDecimal(ERPIII)
		);
	}

	/**
	 * Returns the key year. After a successful load it holds the stored ANNOII value, not
	 * necessarily the object the constructor received.
	 */
	public BigDecimal getAnnoPresentazione770() {
		return annopresentazione770;
	}
	/**
	 * Changes the year key. The INSERT writes this value, and the UPDATE uses it in its WHERE
	 * clause to find the row.
	 */
	public void setAnnoPresentazione770(BigDecimal annopresentazione770) {
		this.annopresentazione770 = annopresentazione770;
	}
	
	public String getCodiceFiscaleIntermediario() {
		return codfiscaleintermediario;
	}
	/**
	 * Stored in INTEII. On insert this value is trimmed before binding; on update it is bound as
	 * is.
	 */
	public void setCodiceFiscaleIntermediario(String codfiscaleintermediari) {
		this.codfiscaleintermediario = codfiscaleintermediari;
	}
	
	public BigDecimal getDataImpegno() {
		return dataimpegno;
	}
	public void setDataImpegno(BigDecimal dataimpegno) {
		this.dataimpegno = dataimpegno;
	}
	
	public BigDecimal getImpegnoATrasmettereInViaTelematica() {
		return impegnoatrasmettereinviatelematica;
	}
	public void setImpegnoATrasmettereInViaTelematica(BigDecimal impegnoatrasmettereinviatelematica) {
		this.impegnoatrasmettereinviatelematica = impegnoatrasmettereinviatelematica;
	}
	
	public BigDecimal getFirmaIntermediario() {
		return firmaintermediario;
	}
	public void setFirmaIntermediario(BigDecimal firmaintermediario) {
		this.firmaintermediario = firmaintermediario;
	}

	public String getOrdinarioSemplificato() {
		return ordinarioSemplificato;
	}
	/**
	 * Changes the ORSEII key used in the WHERE clause of the UPDATE and written by the INSERT.
	 */
	public void setOrdinarioSemplificato(String ordinarioSemplificato) {
		this.ordinarioSemplificato = ordinarioSemplificato;
	}
	
	public String getCodiceFiscale01() {
		return codicefiscale01;
	}
	public void setCodiceFiscale01(String codicefiscale01) {
		this.codicefiscale01 = codicefiscale01;
	}
	
	public BigDecimal getSoggetto01() {
		return soggetto01;
	}
	public void setSoggetto01(BigDecimal soggetto01) {
		this.soggetto01 = soggetto01;
	}
	
	public BigDecimal getFirma01() {
		return firma01;
	}
	public void setFirma01(BigDecimal firma01) {
		this.firma01 = firma01;
	}
	
	public String getCodiceFiscale02() {
		return codicefiscale02;
	}
	public void setCodiceFiscale02(String codicefiscale02) {
		this.codicefiscale02 = codicefiscale02;
	}
	
	public BigDecimal getSoggetto02() {
		return soggetto02;
	}
	public void setSoggetto02(BigDecimal soggetto02) {
		this.soggetto02 = soggetto02;
	}
	
	public BigDecimal getFirma02() {
		return firma02;
	}
	public void setFirma02(BigDecimal firma02) {
		this.firma02 = firma02;
	}
	
	public String getCodiceFiscale03() {
		return codicefiscale03;
	}
	public void setCodiceFiscale03(String codicefiscale03) {
		this.codicefiscale03 = codicefiscale03;
	}
	
	public BigDecimal getSoggetto03() {
		return soggetto03;
	}
	public void setSoggetto03(BigDecimal soggetto03) {
		this.soggetto03 = soggetto03;
	}
	
	public BigDecimal getFirma03() {
		return firma03;
	}
	public void setFirma03(BigDecimal firma03) {
		this.firma03 = firma03;
	}
	
	public String getCodiceFiscale04() {
		return codicefiscale04;
	}
	public void setCodiceFiscale04(String codicefiscale04) {
		this.codicefiscale04 = codicefiscale04;
	}
	
	public BigDecimal getSoggetto04() {
		return soggetto04;
	}
	public void setSoggetto04(BigDecimal soggetto04) {
		this.soggetto04 = soggetto04;
	}
	
	public BigDecimal getFirma04() {
		return firma04;
	}
	public void setFirma04(BigDecimal firma04) {
		this.firma04 = firma04;
	}
	
	public String getCodiceFiscale05() {
		return codicefiscale05;
	}
	public void setCodiceFiscale05(String codicefiscale05) {
		this.codicefiscale05 = codicefiscale05;
	}
	
	public BigDecimal getSoggetto05() {
		return soggetto05;
	}
	public void setSoggetto05(BigDecimal soggetto05) {
		this.soggetto05 = soggetto05;
	}
	
	public BigDecimal getFirma05() {
		return firma05;
	}
	public void setFirma05(BigDecimal firma05) {
		this.firma05 = firma05;
	}
	
	public BigDecimal getEventiEccezionali() {
		return eventiEccezionali;
	}
	public void setEventiEccezionali(BigDecimal eventieccezionali) {
		this.eventiEccezionali = eventieccezionali;
	}
	
	public String getCFSoggettoChePresentaParteRestanteDellaDichiarazione() {
		return cfchepresparterestantedich;
	}
	public void setCFSoggettoChePresentaParteRestanteDellaDichiarazione(String cfchepresparterestantedic) {
		this.cfchepresparterestantedich = cfchepresparterestantedic;
	}
	
	public BigDecimal getCasellaAttestazione() {
		return casellaattestazione;
	}
	public void setCasellaAttestazione(BigDecimal casellaattestazione) {
		this.casellaattestazione = casellaattestazione;
	}
	
	/**
	 * Backed by the NCLAII column.
	 */
	public BigDecimal getCertificazioneLavoroeAutonomoProvvigioni() {
		return certificatoLavoroAutonomoeProv;
	}
	/**
	 * Sets the value written to NCLAII at position 25 of the INSERT and 23 of the UPDATE.
	 */
	public void setCertificazioneLavoroaAtonomoeProvvigioni(BigDecimal certlavoroautonomoeprov) {
		this.certificatoLavoroAutonomoeProv = certlavoroautonomoeprov;
	}
	
	/**
	 * Backed by CFPEII; the next pair uses NIFEII.
	 */
	public String getPaeseEstero() {
		return ordinariopaeseestero;
	}
	public void setPaeseEstero(String paeseestero) {
		this.ordinariopaeseestero = paeseestero;
	}
	
	public String getNumeroIdFiscaleEstero() {
		return ordinarionumeroidfiscaleestero;
	}
	public void setNumeroIdFiscaleEstero(String numeroidfiscaleestero) {
		this.ordinarionumeroidfiscaleestero = numeroidfiscaleestero;
	}
	
	public BigDecimal getTrasmissioneProspettoSemplificato() {
		return ordinariotrasdeiprospsemplificato;
	}
	public void setTrasmissioneProspettoSemplificato(BigDecimal trasdeiprospsemplificato) {
		this.ordinariotrasdeiprospsemplificato = trasdeiprospsemplificato;
	}
	
	public BigDecimal getFirmaDelDichiarante() {
		return firmadeldichiarante;
	}
	public void setFirmaDelDichiarante(BigDecimal firmadeldichiarante) {
		this.firmadeldichiarante = firmadeldichiarante;
	}

	/**
	 * Backed by NRIAII. INAVII and RIAVII hold the two values after it.
	 */
	public BigDecimal getNumeroDiIscrizioneAllAlboDelCAF() {
		return numerodiiscrallalbodelcaf;
	}
	public void setNumeroDiIscrizioneAllAlboDelCAF(BigDecimal numerodiiscrallalbodelcaf) {
		this.numerodiiscrallalbodelcaf = numerodiiscrallalbodelcaf;
	}
	
	public BigDecimal getInvioAvvisoTelematicoAllIntermediario() {
		return invioavvisotelemallintermed;
	}
	public void setInvioAvvisoTelematicoAllIntermediario(BigDecimal invioavvisotelemallintermed) {
		this.invioavvisotelemallintermed = invioavvisotelemallintermed;
	}
	
	public BigDecimal getRicezioneAvvisoTelematicoAllIntermediario() {
		return ricezavvisotelemallintermed;
	}
	public void setRicezioneAvvisoTelematicoAllIntermediario(BigDecimal ricezavvisotelemallintermed) {
		this.ricezavvisotelemallintermed = ricezavvisotelemallintermed;
	}
	
	/**
	 * Backed by TPSOII, the only String among the columns from TPSOII to ERPIII.
	 */
	public String getTipologiaSostituto() {
		return tipologiasostituto;
	}
	public void setTipologiaSostituto(String tipologiasostituto) {
		this.tipologiasostituto = tipologiasostituto;
	}
	
	public BigDecimal getDipendente() {
		return dipendente;
	}
	public void setDipendente(BigDecimal dipendente) {
		this.dipendente = dipendente;
	}
	
	public BigDecimal getAutonomo() {
		return autonomo;
	}
	public void setAutonomo(BigDecimal autonomo) {
		this.autonomo = autonomo;
	}
	
	public BigDecimal getAltreRitenute() {
		return altreritenute;
	}
	public void setAltreRitenute(BigDecimal altreritenute) {
		this.altreritenute = altreritenute;
	}
	
	/**
	 * Backed by NNTRII, the last column before the four SGS and ERPIII columns in both statements.
	 */
	public BigDecimal getCasiDiNonTrasmissioneQuadriSTSVSX() {
		return casidinontrasmissionedeiquadristsvesx;
	}
	public void setCasiDiNonTrasmissioneQuadriSTSVSX(BigDecimal casidinontrasmissionedeiquadristsvesx) {
		this.casidinontrasmissionedeiquadristsvesx = casidinontrasmissionedeiquadristsvesx;
	}
	
	/**
	 * Loaded from PRDIII. saveIt never writes it back, and the same holds for the getters down to
	 * getAltreRitenuteAltroIncaricato2.
	 */
	public BigDecimal getIdInvio() {
		return idInvio;
	}

	public BigDecimal getProgressivoServizioTelematico() {
		return progressivoServizioTelematico;
	}

	public BigDecimal getTipologiaInvio() {
		return tipologiaInvio;
	}

	public BigDecimal getCapitali() {
		return capitali;
	}

	public BigDecimal getLocazioniBrevi() {
		return locazioniBrevi;
	}

	public String getCodiceFiscaleAltroIncaricato1() {
		return codiceFiscaleAltroIncaricato1;
	}

	public BigDecimal getDipendenteAltroIncaricato1() {
		return dipendenteAltroIncaricato1;
	}

	public BigDecimal getAutonomoAltroIncaricato1() {
		return autonomoAltroIncaricato1;
	}

	public BigDecimal getCapitaliAltroIncaricato1() {
		return capitaliAltroIncaricato1;
	}

	public BigDecimal getLocazioniBreviAltroIncaricato1() {
		return locazioniBreviAltroIncaricato1;
	}

	public BigDecimal getAltreRitenuteAltroIncaricato1() {
		return altreRitenuteAltroIncaricato1;
	}

	public String getCodiceFiscaleAltroIncaricato2() {
		return codiceFiscaleAltroIncaricato2;
	}
	
	public BigDecimal getDipendenteAltroIncaricato2() {
		return dipendenteAltroIncaricato2;
	}
	public BigDecimal getAutonomoAltroIncaricato2() {
		return autonomoAltroIncaricato2;
	}
	public BigDecimal getCapitaliAltroIncaricato2() {
		return capitaliAltroIncaricato2;
	}
	public BigDecimal getLocazioniBreviAltroIncaricato2() {
		return locazioniBreviAltroIncaricato2;
	}
	public BigDecimal getAltreRitenuteAltroIncaricato2() {
		return altreRitenuteAltroIncaricato2;
	}

	/**
	 * Stored in SGS1II.
	 */
	public BigDecimal getSostitutoGestioneSeparata1() {
		return sostitutoGestioneSeparata1;
	}

	public void setSostitutoGestioneSeparata1(BigDecimal sostitutoGestioneSeparata1) {
		this.sostitutoGestioneSeparata1 = sostitutoGestioneSeparata1;
	}

	public BigDecimal getSostitutoGestioneSeparata2() {
		return sostitutoGestioneSeparata2;
	}

	public void setSostitutoGestioneSeparata2(BigDecimal sostitutoGestioneSeparata2) {
		this.sostitutoGestioneSeparata2 = sostitutoGestioneSeparata2;
	}

	/**
	 * Stored in SGS3II, even though the name differs from the two sostituto fields before it.
	 */
	public BigDecimal getIncaricatoGestioneSeparata() {
		return incaricatoGestioneSeparata;
	}

	public void setIncaricatoGestioneSeparata(BigDecimal incaricatoGestioneSeparata) {
		this.incaricatoGestioneSeparata = incaricatoGestioneSeparata;
	}

	/**
	 * Stored in ERPIII, the last column in the INSERT list and the last SET column of the UPDATE.
	 */
	public BigDecimal getEsistenzaRappresentantePresenzaItalia() {
		return esistenzaRappresentantePresenzaItalia;
	}

	public void setEsistenzaRappresentantePresenzaItalia(BigDecimal esistenzaRappresentantePresenzaItalia) {
		this.esistenzaRappresentantePresenzaItalia = esistenzaRappresentantePresenzaItalia;
	}

	/**
	 * Changes only the in-memory value. PRDIII is not part of the statements saveIt runs, so the
	 * change is not persisted.
	 */
	public void setIdInvio(BigDecimal idInvio) {
		this.idInvio = idInvio;
	}

	public void setProgressivoServizioTelematico(BigDecimal progressivoServizioTelematico) {
		this.progressivoServizioTelematico = progressivoServizioTelematico;
	}

	public void setTipologiaInvio(BigDecimal tipologiaInvio) {
		this.tipologiaInvio = tipologiaInvio;
	}

	/**
	 * Like the setters after it through setAltreRitenuteAltroIncaricato2, this one affects memory
	 * only: CQCAII, CQLBII and the AltroIncaricato columns are not written by saveIt.
	 */
	public void setCapitali(BigDecimal capitali) {
		this.capitali = capitali;
	}

	public void setLocazioniBrevi(BigDecimal locazioniBrevi) {
		this.locazioniBrevi = locazioniBrevi;
	}

	public void setCodiceFiscaleAltroIncaricato1(String codiceFiscaleAltroIncaricato1) {
		this.codiceFiscaleAltroIncaricato1 = codiceFiscaleAltroIncaricato1;
	}

	public void setDipendenteAltroIncaricato1(BigDecimal dipendenteAltroIncaricato1) {
		this.dipendenteAltroIncaricato1 = dipendenteAltroIncaricato1;
	}

	public void setAutonomoAltroIncaricato1(BigDecimal autonomoAltroIncaricato1) {
		this.autonomoAltroIncaricato1 = autonomoAltroIncaricato1;
	}

	public void setCapitaliAltroIncaricato1(BigDecimal capitaliAltroIncaricato1) {
		this.capitaliAltroIncaricato1 = capitaliAltroIncaricato1;
	}

	public void setLocazioniBreviAltroIncaricato1(BigDecimal locazioniBreviAltroIncaricato1) {
		this.locazioniBreviAltroIncaricato1 = locazioniBreviAltroIncaricato1;
	}

	public void setAltreRitenuteAltroIncaricato1(BigDecimal altreRitenuteAltroIncaricato1) {
		this.altreRitenuteAltroIncaricato1 = altreRitenuteAltroIncaricato1;
	}

	public void setCodiceFiscaleAltroIncaricato2(String codiceFiscaleAltroIncaricato2) {
		this.codiceFiscaleAltroIncaricato2 = codiceFiscaleAltroIncaricato2;
	}

	public void setDipendenteAltroIncaricato2(BigDecimal dipendenteAltroIncaricato2) {
		this.dipendenteAltroIncaricato2 = dipendenteAltroIncaricato2;
	}

	public void setAutonomoAltroIncaricato2(BigDecimal autonomoAltroIncaricato2) {
		this.autonomoAltroIncaricato2 = autonomoAltroIncaricato2;
	}

	public void setCapitaliAltroIncaricato2(BigDecimal capitaliAltroIncaricato2) {
		this.capitaliAltroIncaricato2 = capitaliAltroIncaricato2;
	}

	public void setLocazioniBreviAltroIncaricato2(BigDecimal locazioniBreviAltroIncaricato2) {
		this.locazioniBreviAltroIncaricato2 = locazioniBreviAltroIncaricato2;
	}

	public void setAltreRitenuteAltroIncaricato2(BigDecimal altreRitenuteAltroIncaricato2) {
		this.altreRitenuteAltroIncaricato2 = altreRitenuteAltroIncaricato2;
	}

	@Override
	void saveIt() throws Exception {
		// The branch is fixed by the flag the constructor recorded. An instance from create or
		// from the no-argument constructor always updates.
		if (isNew) { // INSERT INTO
			try(PreparedStatement ps = StatementFactory.newPreparedStatement(insertInstruction)) {
				// Positions 1 to 41 follow the insert column list. For example, position 6 is
				// ORSEII and position 22 is EVECII.
				ps.setBigDecimal(1, ifNull(annopresentazione770));
				// Only this value is trimmed, and only in the insert branch.
				ps.setString(2, ifNull(codfiscaleintermediario).trim());
				ps.setBigDecimal(3, ifNull(dataimpegno));
				ps.setBigDecimal(4, ifNull(impegnoatrasmettereinviatelematica));
				ps.setBigDecimal(5, ifNull(firmaintermediario));
				ps.setString(6, ifNull(ordinarioSemplificato));
				ps.setString(7, ifNull(codicefiscale01));
				ps.setBigDecimal(8, ifNull(soggetto01));
				ps.setBigDecimal(9, ifNull(firma01));
				ps.setString(10, ifNull(codicefiscale02));
				ps.setBigDecimal(11, ifNull(soggetto02));
				ps.setBigDecimal(12, ifNull(firma02));
				ps.setString(13, ifNull(codicefiscale03));
				ps.setBigDecimal(14, ifNull(soggetto03));
				ps.setBigDecimal(15, ifNull(firma03));
				ps.setString(16, ifNull(codicefiscale04));
				ps.setBigDecimal(17, ifNull(soggetto04));
				// Positions 34 to 37 fill CQDPII, CQAUII, CQARII and NNTRII.
				ps.setBigDecimal(18, ifNull(firma04));
				ps.setString(19, ifNull(codicefiscale05));
				ps.setBigDecimal(20, ifNull(soggetto05));
				ps.setBigDecimal(21, ifNull(firma05));
				ps.setBigDecimal(22, ifNull(eventiEccezionali));
				ps.setString(23, ifNull(cfchepresparterestantedich));
				ps.setBigDecimal(24, ifNull(casellaattestazione));
				ps.setBigDecimal(25, ifNull(certificatoLavoroAutonomoeProv));
				ps.setString(26, ifNull(ordinariopaeseestero));
				ps.setString(27, ifNull(ordinarionumeroidfiscaleestero));
				ps.setBigDecimal(28, ifNull(ordinariotrasdeiprospsemplificato));
				ps.setBigDecimal(29, ifNull(firmadeldichiarante));
				ps.setBigDecimal(30, ifNull(numerodiiscrallalbodelcaf));
				ps.setBigDecimal(31, ifNull(invioavvisotelemallintermed));
				ps.setBigDecimal(32, ifNull(ricezavvisotelemallintermed));
				ps.setString(33, ifNull(tipologiasostituto));
				ps.setBigDecimal(34, ifNull(dipendente));
				ps.setBigDecimal(35, ifNull(autonomo));
				ps.setBigDecimal(36, ifNull(altreritenute));
				ps.setBigDecimal(37, ifNull(casidinontrasmissionedeiquadristsvesx));
				// Positions 38 to 41 fill SGS1II, SGS2II, SGS3II and ERPIII, matching what
				// setData(ResultSet) reads from those columns.
				ps.setBigDecimal(38, ifNull(sostitutoGestioneSeparata1));
				ps.setBigDecimal(39, ifNull(sostitutoGestioneSeparata2));
				ps.setBigDecimal(40, ifNull(incaricatoGestioneSeparata));
				ps.setBigDecimal(41, ifNull(esistenzaRappresentantePresenzaItalia));
				
				// The boolean result of execute is not checked. A failure surfaces only as an
				// exception, which is rethrown to the caller.
				ps.execute();
			} catch (Exception e) {
				throw e;
			}
			
		} else { // UPDATE SET
			try(PreparedStatement ps = StatementFactory.newPreparedStatement(updateInstruction)) {
				// The index is pre-incremented, so the first bind uses 1. After the 39 SET values,
				// i equals 39.
				int i = 0;
				// The order follows the SET list of updateInstruction. The two key fields are left
				// out of it and are bound after it.
				ps.setString(++i, ifNull(codfiscaleintermediario));
				ps.setBigDecimal(++i, ifNull(dataimpegno));
				ps.setBigDecimal(++i, ifNull(impegnoatrasmettereinviatelematica));
				ps.setBigDecimal(++i, ifNull(firmaintermediario));
				ps.setString(++i, ifNull(codicefiscale01));
				ps.setBigDecimal(++i, ifNull(soggetto01));
				ps.setBigDecimal(++i, ifNull(firma01));
				ps.setString(++i, ifNull(codicefiscale02));
				ps.setBigDecimal(++i, ifNull(soggetto02));
				ps.setBigDecimal(++i, ifNull(firma02));
				ps.setString(++i, ifNull(codicefiscale03));
				ps.setBigDecimal(++i, ifNull(soggetto03));
				ps.setBigDecimal(++i, ifNull(firma03));
				ps.setString(++i, ifNull(codicefiscale04));
				ps.setBigDecimal(++i, ifNull(soggetto04));
				ps.setBigDecimal(++i, ifNull(firma04));
				ps.setString(++i, ifNull(codicefiscale05));
				ps.setBigDecimal(++i, ifNull(soggetto05));
				ps.setBigDecimal(++i, ifNull(firma05));
				ps.setBigDecimal(++i, ifNull(eventiEccezionali));
				ps.setString(++i, ifNull(cfchepresparterestantedich));
				ps.setBigDecimal(++i, ifNull(casellaattestazione));
				ps.setBigDecimal(++i, ifNull(certificatoLavoroAutonomoeProv));
				ps.setString(++i, ifNull(ordinariopaeseestero));
				ps.setString(++i, ifNull(ordinarionumeroidfiscaleestero));
				ps.setBigDecimal(++i, ifNull(ordinariotrasdeiprospsemplificato));
				ps.setBigDecimal(++i, ifNull(firmadeldichiarante));
				ps.setBigDecimal(++i, ifNull(numerodiiscrallalbodelcaf));
				ps.setBigDecimal(++i, ifNull(invioavvisotelemallintermed));
				ps.setBigDecimal(++i, ifNull(ricezavvisotelemallintermed));
				ps.setString(++i, ifNull(tipologiasostituto));
				ps.setBigDecimal(++i, ifNull(dipendente));
				ps.setBigDecimal(++i, ifNull(autonomo));
				ps.setBigDecimal(++i, ifNull(altreritenute));
				ps.setBigDecimal(++i, ifNull(casidinontrasmissionedeiquadristsvesx));
				ps.setBigDecimal(++i, ifNull(sostitutoGestioneSeparata1));
				ps.setBigDecimal(++i, ifNull(sostitutoGestioneSeparata2));
				ps.setBigDecimal(++i, ifNull(incaricatoGestioneSeparata));
				// The 39th and last SET value, for ERPIII.
				ps.setBigDecimal(++i, ifNull(esistenzaRappresentantePresenzaItalia));
				
				// Indexes 40 and 41 fill the two placeholders of whereInstruction, so the row is
				// found by the current key fields.
				ps.setBigDecimal(++i, ifNull(annopresentazione770));
				ps.setString(++i, ifNull(ordinarioSemplificato));
				
				// If no row has this key, the UPDATE changes nothing and no error is raised,
				// because the update count is not examined.
				ps.execute();
			} catch (Exception e) {
				throw e;
			}
		}
	}

	@Override
	String getTable() {
		// Returns the library-qualified name resolved by SqlLibrary, not the bare TABLE value.
		return getFileLibary();
	}
	
	/**
	 * Resolved once, when the class is initialized. It must stay declared above insertInstruction
	 * and updateInstruction, because Java forbids forward references to it in their initializers.
	 */
	static final String fileLibrary = SqlLibrary.getInstance().getFileLibraryName(TABLE);
	

	/**
	 * Lists 41 columns and has 41 placeholders. The bindings in saveIt follow this order one for
	 * one, so a column added here needs its own bind at the same position.
	 */
	static final String insertInstruction = "INSERT INTO ".concat(fileLibrary)
			.concat(" (ANNOII, INTEII, DTIMII, ITTCII, FIINII, ORSEII, CFC1II, SOG1II, FIR1II, CFC2II, SOG2II, FIR2II")
			.concat(", CFC3II, SOG3II, FIR3II, CFC4II, SOG4II, FIR4II, CFC5II, SOG5II, FIR5II")
			.concat(", EVECII, CFPRII, CATTII, NCLAII, CFPEII, NIFEII, TPMSII, FIDIII, NRIAII, INAVII, RIAVII, TPSOII")
			.concat(", CQDPII, CQAUII, CQARII, NNTRII, SGS1II, SGS2II, SGS3II, ERPIII) ")
			.concat("VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");

	/**
	 * Shared by the SELECT and the UPDATE. Its two placeholders are indexes 1 and 2 in getFromDB
	 * and 40 and 41 in saveIt.
	 */
	static final String whereInstruction = " WHERE ANNOII = ? AND ORSEII = ?";

	/**
	 * Sets 39 columns and leaves out ANNOII and ORSEII, which appear only in the appended WHERE
	 * clause.
	 */
	static final String updateInstruction = "UPDATE ".concat(fileLibrary)
			.concat(" SET INTEII = ? , DTIMII = ? , ITTCII = ? , FIINII = ?")
			.concat(" , CFC1II = ? , SOG1II = ? , FIR1II = ? , CFC2II = ? , SOG2II = ? , FIR2II = ?")
			.concat(" , CFC3II = ? , SOG3II = ? , FIR3II = ? , CFC4II = ? , SOG4II = ? , FIR4II = ?")
			.concat(" , CFC5II = ? , SOG5II = ? , FIR5II = ?")
			
			.concat(" , EVECII = ? , CFPRII = ? , CATTII = ? , NCLAII = ? , CFPEII = ?")
			.concat(" , NIFEII = ? , TPMSII = ? , FIDIII = ? , NRIAII = ? , INAVII = ? , RIAVII = ?  , TPSOII = ?")
			.concat(" , CQDPII = ? , CQAUII = ? , CQARII = ? , NNTRII = ? , SGS1II = ? , SGS2II = ? , SGS3II = ? , ERPIII = ?")
			
			.concat(whereInstruction);
	
	/**
	 * Public static access to the qualified table name.
	 */
	public static String getFileLibary() {
		return fileLibrary;
	}

	/**
	 * Builds an entity from the row the cursor currently points at, without running a query. isNew
	 * stays false, so saveIt will run the UPDATE. Unlike getFromDB, any SQLException from setData
	 * reaches the caller.
	 */
	public static M770Settings create(ResultSet rs) throws SQLException{
		M770Settings entity = new M770Settings();
		entity.setData(rs);
		
		return entity;
	}
}
