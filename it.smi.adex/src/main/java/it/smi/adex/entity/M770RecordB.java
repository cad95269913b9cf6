/*
 * Holds one C770B16F row as a map from column name to value and persists it through the saveIt
 * override. Column names are split into text (CHARS) and numeric (NUMS) lists; their union drives
 * the INSERT, and the same union minus the four key columns drives the UPDATE, so adding a column
 * to a list changes every statement at once. The key constructor loads an existing row and so
 * decides whether saveIt inserts or updates; setters only store values, and nothing reaches the
 * database until saveIt runs.
 */
package it.smi.adex.entity;

import it.smi.adex.utils.mod770.Mod770Utils;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Record B (frontispiece) of a Mod. 770 supply: one row of C770B16F with the same key as M770RecordA.
 * Values are kept by column name; columns never set are written blank or zero.
 */
public class M770RecordB extends FiscalityEntity {

	private static final Logger log = Logger.getLogger(M770RecordB.class);

	private static final String TABLE = "C770B16F";

	/** Key columns, in the bind order of whereInstruction. */
	private static final List<String> KEYS = Arrays.asList("ORSEBB", "ANFOBB", "NUFOBB", "TPINBB");
	/**
	 * Bound with setString in saveIt, so any value stored under these names must be a String or
	 * the cast there fails; 37 columns, including ORSEBB and TPINBB of the key.
	 */
	private static final List<String> CHARS = Arrays.asList("TIREBB", "ORSEBB", "TPINBB", "STATBB",
		"CDFIBB", "PRSWBB", "COGNBB", "NOMEBB", "DENOBB", "CSNABB", "SAPNBB", "SESSBB", "ATTIBB", "EMAIBB",
		"TELSBB", "NIFEBB", "CDFRBB", "COGRBB", "NOMRBB", "SESRBB", "CONRBB", "PRNRBB", "SFRPBB", "LOPRBB",
		"IERPBB", "TELRBB", "CFAIBB", "CFA2BB", "CFC1BB", "CFC2BB", "CFC3BB", "CFC4BB", "CFC5BB", "CFITBB",
		"CFDCBB", "CDFPBB", "CFPRBB");
	/**
	 * Bound with setBigDecimal, so values stored under these names must be BigDecimal; 67 columns,
	 * including ANFOBB and NUFOBB of the key.
	 */
	private static final List<String> NUMS = Arrays.asList("ANFOBB", "NUFOBB", "DTESBB",
		"DICOBB", "DIINBB", "PRMOBB", "DTNABB", "EVECBB", "ERPIBB", "CFPEBB", "STPGBB", "NAPGBB", "SIPGBB",
		"CFPGBB", "CDCRBB", "DTCRBB", "DTNRBB", "SERPBB", "DTAFBB", "CDDIBB", "TPSOBB", "NCLABB", "TPMSBB",
		"CQSTBB", "CQSYBB", "TIPIBB", "PRDIBB", "PRTEBB", "CQDPBB", "CQAUBB", "CQCABB", "CQLBBB", "CQARBB",
		"SGS1BB", "GSDIBB", "GSAUBB", "GSCABB", "GSLBBB", "GSARBB", "SGS2BB", "GSD2BB", "GSA2BB", "GSC2BB",
		"GSL2BB", "GSR2BB", "SGS3BB", "NNTRBB", "FIDIBB", "SOG1BB", "FIR1BB", "SOG2BB", "FIR2BB", "SOG3BB",
		"FIR3BB", "SOG4BB", "FIR4BB", "SOG5BB", "FIR5BB", "CATTBB", "INAVBB", "RIAVBB", "NRIABB", "ITTCBB",
		"DTPRBB", "FIINBB", "CDFCBB", "FLFQBB");
	/**
	 * CHARS followed by NUMS, 104 names; fixes the placeholder order of the INSERT and of saveIt's
	 * binding for new records.
	 */
	private static final List<String> COLUMNS = new ArrayList<>(CHARS);
	/**
	 * COLUMNS without the keys, 100 names, in the same order.
	 */
	private static final List<String> SETS = new ArrayList<>();
	static {
		// Static initializers run in textual order, so this block must stay above
		// insertInstruction and updateInstruction; below them, the INSERT would list only CHARS
		// and the UPDATE would have an empty SET.
		COLUMNS.addAll(NUMS);
		SETS.addAll(COLUMNS);
		SETS.removeAll(KEYS);
	}

	/**
	 * Qualified table name, resolved once when the class loads.
	 */
	private static final String fileLibrary = SqlLibrary.getInstance().getFileLibraryName(TABLE);

	private static final String whereInstruction = " WHERE ORSEBB = ? AND ANFOBB = ? AND NUFOBB = ? AND TPINBB = ?";

	/**
	 * One placeholder per column, 104 in all, matched by saveIt binding COLUMNS in the same order.
	 */
	private static final String insertInstruction = "INSERT INTO " + fileLibrary + "(" + String.join(", ", COLUMNS)
			+ ") VALUES(" + String.join(", ", Collections.nCopies(COLUMNS.size(), "?")) + ")";

	/** The key columns are not in SET: they follow, bound in whereInstruction order. */
	private static final String updateInstruction = "UPDATE " + fileLibrary + " SET "
			+ String.join(" = ?, ", SETS) + " = ?" + whereInstruction;

	/**
	 * Same key binding order as the read in getFromDB.
	 */
	private static final String deleteInstruction = "DELETE FROM " + fileLibrary + whereInstruction;

	/**
	 * A column never set or loaded is absent from the map, so saveIt binds it from a null value.
	 */
	private final Map<String, Object> values = new HashMap<>();

	/**
	 * true makes saveIt run the INSERT, false the UPDATE.
	 */
	private boolean isNew;

	/**
	 * costruisce un nuovo record B Modello 770
	 */
	public M770RecordB() {
		super();
		// Every record starts with TIREBB "B"; a row loaded later overwrites it with the stored
		// value.
		values.put("TIREBB", "B");
		isNew = true;
	}

	/**
	 * costruisce un record B Modello 770 esistente; isNew is true when no row matched, a failed lookup raises an error
	 */
	public M770RecordB(BigDecimal anno770, String ordSemp, BigDecimal numeroFornitura, String tipoInvio) throws SQLException {
		this();
		setAnnoInvio(anno770);
		setOrdinarioSemplificato(ordSemp);
		setProgressivoInvio(numeroFornitura);
		setTipoInvio(tipoInvio);
		// A match overwrites all values, keys included, from the row; with no match the record
		// keeps only TIREBB and the four keys, and saveIt will insert it.
		isNew = !getFromDB(anno770, ordSemp, numeroFornitura, tipoInvio);
	}

	/**
	 * Binds the key in whereInstruction order (ORSEBB, ANFOBB, NUFOBB, TPINBB), loads the first
	 * matching row into values and reports whether one existed. Any failure is logged and rethrown
	 * as the unchecked IllegalStateException.
	 */
	private boolean getFromDB(BigDecimal anno, String ordSemp, BigDecimal numeroFornitura, String tipoInvio) {
		boolean trovato = false;
		try (PreparedStatement readSt = StatementFactory.newReadOnlyPreparedStatement("SELECT * FROM " + fileLibrary + whereInstruction)) {
			readSt.setString(1, ordSemp);
			readSt.setBigDecimal(2, anno);
			readSt.setBigDecimal(3, numeroFornitura);
			readSt.setString(4, tipoInvio);
			ResultSet rs = readSt.executeQuery();
			if (rs.next()) {
				trovato = true;
				setData(rs);
			}
			rs.close();
		} catch (Exception e) {
			log.error("Errore in reperimento dati da ".concat(TABLE).concat(String.valueOf(e.getMessage())), e);
			e.printStackTrace();
			throw new IllegalStateException("Errore in reperimento dati da ".concat(TABLE), e);
		}
		return trovato;
	}

	/**
	 * Columns are read by name, so rs must contain every column this class writes.
	 */
	public void setData(ResultSet rs) throws SQLException {
		// Text is stored as returned, untrimmed; a SQL NULL becomes a null value.
		for (String c : CHARS) {
			values.put(c, rs.getString(c));
		}
		for (String c : NUMS) {
			values.put(c, rs.getBigDecimal(c));
		}
	}

	@Override
	void saveIt() throws Exception {
		// An insert binds every column in COLUMNS order; an update binds a copy of SETS with the
		// keys appended, matching the SET list and then the WHERE placeholders. The copy matters:
		// appending to SETS itself would grow the shared list on every save.
		List<String> cols = isNew ? COLUMNS : new ArrayList<>(SETS);
		if (!isNew) {
			cols.addAll(KEYS);
		}
		try (PreparedStatement ps = StatementFactory.newPreparedStatement(isNew ? insertInstruction : updateInstruction)) {
			int i = 0;
			for (String c : cols) {
				// The bind type follows list membership, not the stored value, so e.g. TPSOBB must
				// hold a BigDecimal, which setTipologiaSostituto ensures.
				if (CHARS.contains(c)) {
					ps.setString(++i, ifNull((String) values.get(c)));
				} else {
					ps.setBigDecimal(++i, ifNull((BigDecimal) values.get(c)));
				}
			}
			ps.execute();
		}
	}

	/**
	 * cancella il record B di una fornitura; a key that matches no row raises no error
	 */
	public static void delete(BigDecimal annoFornitura, String os, BigDecimal numeroFornitura, String tpin) throws Exception {
		// Binds in whereInstruction order; failures are logged and rethrown unchanged.
		try (PreparedStatement ps = StatementFactory.newPreparedStatement(deleteInstruction)) {
			ps.setString(1, os);
			ps.setBigDecimal(2, annoFornitura);
			ps.setBigDecimal(3, numeroFornitura);
			ps.setString(4, tpin);
			ps.execute();
		} catch (Exception e) {
			log.error("Errore in cancellazione ".concat(TABLE).concat(String.valueOf(e.getMessage())), e);
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * The qualified name computed at class load; getTable returns the same value.
	 */
	public static String getFileLibary() {
		return fileLibrary;
	}

	@Override
	String getTable() {
		return getFileLibary();
	}

	@Override
	public boolean isNew() {
		return isNew;
	}

	/**
	 * Overrides the choice made by the constructors for the next saveIt.
	 */
	public void setNew(boolean isNew) {
		this.isNew = isNew;
	}

	public String getCodiceFiscaleFornitore() {
		return (String) values.get("CDFIBB");
	}

	public String getStatoRecord() {
		return (String) values.get("STATBB");
	}

	/**
	 * STATBB is a text column, so saveIt reads whatever getValue() stored here as a String.
	 */
	public void setStatoRecord(Mod770Utils.StatoFornitura statoRecord) {
		values.put("STATBB", statoRecord.getValue());
	}

	/**
	 * Key column: changing it after loading makes the next UPDATE target the row with the new key.
	 */
	public void setAnnoInvio(BigDecimal v) {
		values.put("ANFOBB", v);
	}

	public void setOrdinarioSemplificato(String v) {
		values.put("ORSEBB", v);
	}

	public void setProgressivoInvio(BigDecimal v) {
		values.put("NUFOBB", v);
	}

	public void setTipoInvio(String v) {
		values.put("TPINBB", v);
	}

	public void setDataEstrazione(BigDecimal v) {
		values.put("DTESBB", v);
	}

	public void setCodiceFiscaleFornitore(String v) {
		values.put("CDFIBB", v);
	}

	public void setDichiarazioneCorrettiva(BigDecimal v) {
		values.put("DICOBB", v);
	}

	public void setDichiarazioneIntegrativa(BigDecimal v) {
		values.put("DIINBB", v);
	}

	public void setIDProduttoreSoftware(String v) {
		values.put("PRSWBB", v);
	}

	public void setProgressivoModulo(BigDecimal v) {
		values.put("PRMOBB", v);
	}

	public void setCognomeSostitutodImposta(String v) {
		values.put("COGNBB", v);
	}

	public void setNomeSostitutodImposta(String v) {
		values.put("NOMEBB", v);
	}

	public void setDenominazioneSostitutodImposta(String v) {
		values.put("DENOBB", v);
	}

	public void setComuneDiNascitaSostitutodImposta(String v) {
		values.put("CSNABB", v);
	}

	public void setProvinciaDiNascitaSostitutodImposta(String v) {
		values.put("SAPNBB", v);
	}

	public void setDataDiNascitaSostitutodImposta(BigDecimal v) {
		values.put("DTNABB", v);
	}

	public void setSessoDelSostitutodImposta(String v) {
		values.put("SESSBB", v);
	}

	public void setEventiEccezionali(BigDecimal v) {
		values.put("EVECBB", v);
	}

	public void setEsistenzaRappresentantePresenzaItaliana(BigDecimal v) {
		values.put("ERPIBB", v);
	}

	public void setCodiceAttivitaSostitutodImposta(String v) {
		values.put("ATTIBB", v);
	}

	public void setEmailSostitutodImposta(String v) {
		values.put("EMAIBB", v);
	}

	public void setTelefonoSostitutodImposta(String v) {
		values.put("TELSBB", v);
	}

	/**
	 * CFPEBB is numeric, so blank or null text becomes zero and anything else is parsed; e.g. " 12
	 * " stores 12, and non-numeric text throws NumberFormatException.
	 */
	public void setPaeseEstero(String v) {
		values.put("CFPEBB", v == null || v.trim().isEmpty() ? BigDecimal.ZERO : new BigDecimal(v.trim()));
	}

	public void setNumeroIDFiscaleEstero(String v) {
		values.put("NIFEBB", v);
	}

	public void setStatoSoggettoPersonaFisica(BigDecimal v) {
		values.put("STPGBB", v);
	}

	public void setNaturaGiuridica(BigDecimal v) {
		values.put("NAPGBB", v);
	}

	public void setSituazione(BigDecimal v) {
		values.put("SIPGBB", v);
	}

	public void setCodiceFiscalEsteroDiAppartenenza(BigDecimal v) {
		values.put("CFPGBB", v);
	}

	public void setCodiceFiscaleRappresentante(String v) {
		values.put("CDFRBB", v);
	}

	public void setCaricaRappresentante(BigDecimal v) {
		values.put("CDCRBB", v);
	}

	public void setDataCaricaRappresentante(BigDecimal v) {
		values.put("DTCRBB", v);
	}

	public void setCognomeRappresentante(String v) {
		values.put("COGRBB", v);
	}

	public void setNomeRappresentante(String v) {
		values.put("NOMRBB", v);
	}

	public void setSessoDelRappresentante(String v) {
		values.put("SESRBB", v);
	}

	public void setDataDiNascitaDelRappresentante(BigDecimal v) {
		values.put("DTNRBB", v);
	}

	public void setComuneDiNascitaDelRappresentante(String v) {
		values.put("CONRBB", v);
	}

	public void setProvinciaDiNascitaDelRappresentante(String v) {
		values.put("PRNRBB", v);
	}

	public void setCodiceStatoEsteroDelRappresentante(BigDecimal v) {
		values.put("SERPBB", v);
	}

	public void setStatoFederatoDelRappresentante(String v) {
		values.put("SFRPBB", v);
	}

	public void setLocalitaDelRappresentante(String v) {
		values.put("LOPRBB", v);
	}

	public void setIndirizzoDelRappresentante(String v) {
		values.put("IERPBB", v);
	}

	public void setTelefonoDelRappresentante(String v) {
		values.put("TELRBB", v);
	}

	public void setDataAperturaDelFallimento(BigDecimal v) {
		values.put("DTAFBB", v);
	}

	/**
	 * Takes a BigDecimal because CDDIBB is in NUMS; the same holds for CFPGBB and CDFCBB below.
	 */
	public void setCFSocietaOEnteDelDichiarante(BigDecimal v) {
		values.put("CDDIBB", v);
	}

	/**
	 * Same conversion as setPaeseEstero, for the numeric TPSOBB column.
	 */
	public void setTipologiaSostituto(String v) {
		values.put("TPSOBB", v == null || v.trim().isEmpty() ? BigDecimal.ZERO : new BigDecimal(v.trim()));
	}

	public void setCertificazioneLavoroAutonomoeProvvigioni(BigDecimal v) {
		values.put("NCLABB", v);
	}

	public void setCFSoggettoChePresentaParteRestanteDellaDichiarazione(String v) {
		values.put("CFPRBB", v);
	}

	public void setTrasmissioneDeiProspettiSemplificato(BigDecimal v) {
		values.put("TPMSBB", v);
	}

	public void setCasellaProspettoST(BigDecimal v) {
		values.put("CQSTBB", v);
	}

	public void setCasellaProspettoSY(BigDecimal v) {
		values.put("CQSYBB", v);
	}

	public void setTipologiaInvio(BigDecimal v) {
		values.put("TIPIBB", v);
	}

	public void setIdInvio(BigDecimal v) {
		values.put("PRDIBB", v);
	}

	public void setProgressivoServizioTelematico(BigDecimal v) {
		values.put("PRTEBB", v);
	}

	public void setDipendente(BigDecimal v) {
		values.put("CQDPBB", v);
	}

	public void setAutonomo(BigDecimal v) {
		values.put("CQAUBB", v);
	}

	public void setCapitali(BigDecimal v) {
		values.put("CQCABB", v);
	}

	public void setLocazioniBrevi(BigDecimal v) {
		values.put("CQLBBB", v);
	}

	public void setAltreRitenute(BigDecimal v) {
		values.put("CQARBB", v);
	}

	/**
	 * The first other person uses CFAIBB for its fiscal code with SGS1BB and the GS..BB flags; the
	 * second uses CFA2BB with SGS2BB and the GS.2BB flags.
	 */
	public void setCodiceFiscaleAltroIncaricato1(String v) {
		values.put("CFAIBB", v);
	}

	public void setSostitutoGestioneSeparata1(BigDecimal v) {
		values.put("SGS1BB", v);
	}

	public void setDipendenteAltroIncaricato1(BigDecimal v) {
		values.put("GSDIBB", v);
	}

	public void setAutonomoAltroIncaricato1(BigDecimal v) {
		values.put("GSAUBB", v);
	}

	public void setCapitaliAltroIncaricato1(BigDecimal v) {
		values.put("GSCABB", v);
	}

	public void setLocazioniBreviAltroIncaricato1(BigDecimal v) {
		values.put("GSLBBB", v);
	}

	public void setAltreRitenuteAltroIncaricato1(BigDecimal v) {
		values.put("GSARBB", v);
	}

	public void setCodiceFiscaleAltroIncaricato2(String v) {
		values.put("CFA2BB", v);
	}

	public void setSostitutoGestioneSeparata2(BigDecimal v) {
		values.put("SGS2BB", v);
	}

	public void setDipendenteAltroIncaricato2(BigDecimal v) {
		values.put("GSD2BB", v);
	}

	public void setAutonomoAltroIncaricato2(BigDecimal v) {
		values.put("GSA2BB", v);
	}

	public void setCapitaliAltroIncaricato2(BigDecimal v) {
		values.put("GSC2BB", v);
	}

	public void setLocazioniBreviAltroIncaricato2(BigDecimal v) {
		values.put("GSL2BB", v);
	}

	public void setAltreRitenuteAltroIncaricato2(BigDecimal v) {
		values.put("GSR2BB", v);
	}

	public void setIncaricatoGestioneSeparata(BigDecimal v) {
		values.put("SGS3BB", v);
	}

	public void setCasiDiNonTrasmissioneQuadriSTSVSX(BigDecimal v) {
		values.put("NNTRBB", v);
	}

	public void setFirmaDelDichiarante(BigDecimal v) {
		values.put("FIDIBB", v);
	}

	/**
	 * The five CodiceFiscale/Soggetto/Firma triples 01 to 05 write the text columns CFC1BB to
	 * CFC5BB and the numeric pairs SOG1BB/FIR1BB to SOG5BB/FIR5BB.
	 */
	public void setCodiceFiscale01(String v) {
		values.put("CFC1BB", v);
	}

	public void setSoggetto01(BigDecimal v) {
		values.put("SOG1BB", v);
	}

	public void setFirma01(BigDecimal v) {
		values.put("FIR1BB", v);
	}

	public void setCodiceFiscale02(String v) {
		values.put("CFC2BB", v);
	}

	public void setSoggetto02(BigDecimal v) {
		values.put("SOG2BB", v);
	}

	public void setFirma02(BigDecimal v) {
		values.put("FIR2BB", v);
	}

	public void setCodiceFiscale03(String v) {
		values.put("CFC3BB", v);
	}

	public void setSoggetto03(BigDecimal v) {
		values.put("SOG3BB", v);
	}

	public void setFirma03(BigDecimal v) {
		values.put("FIR3BB", v);
	}

	public void setCodiceFiscale04(String v) {
		values.put("CFC4BB", v);
	}

	public void setSoggetto04(BigDecimal v) {
		values.put("SOG4BB", v);
	}

	public void setFirma04(BigDecimal v) {
		values.put("FIR4BB", v);
	}

	public void setCodiceFiscale05(String v) {
		values.put("CFC5BB", v);
	}

	public void setSoggetto05(BigDecimal v) {
		values.put("SOG5BB", v);
	}

	public void setFirma05(BigDecimal v) {
		values.put("FIR5BB", v);
	}

	public void setCasellaAttestazione(BigDecimal v) {
		values.put("CATTBB", v);
	}

	public void setInvioAvvisoTelematicoAllIntermediario(BigDecimal v) {
		values.put("INAVBB", v);
	}

	public void setRicezioneAvvisoTelematicoAllIntermediario(BigDecimal v) {
		values.put("RIAVBB", v);
	}

	public void setCodiceFiscaleDellIncaricato(String v) {
		values.put("CFITBB", v);
	}

	public void setNumeroDiIscrizioneAllAlboDelCAF(BigDecimal v) {
		values.put("NRIABB", v);
	}

	public void setImpegnoATrasmetereInViaTelematica(BigDecimal v) {
		values.put("ITTCBB", v);
	}

	public void setDataDellImpegno(BigDecimal v) {
		values.put("DTPRBB", v);
	}

	public void setFirmaDellIncaricato(BigDecimal v) {
		values.put("FIINBB", v);
	}

	public void setCFDelResponsabileDelCAF(String v) {
		values.put("CFDCBB", v);
	}

	/**
	 * Numeric CDFCBB, unlike the text CFDCBB set by setCFDelResponsabileDelCAF.
	 */
	public void setCodiceFiscaleDelCAF(BigDecimal v) {
		values.put("CDFCBB", v);
	}

	public void setCodiceFiscaleDelProfessionista(String v) {
		values.put("CDFPBB", v);
	}

	public void setFirma(BigDecimal v) {
		values.put("FLFQBB", v);
	}
}
