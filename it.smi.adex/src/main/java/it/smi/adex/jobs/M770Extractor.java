package it.smi.adex.jobs;

import it.smi.adex.entity.CompanyFiscalData;
import it.smi.adex.entity.M770RecordA;
import it.smi.adex.entity.M770RecordB;
import it.smi.adex.entity.M770RecordD;
import it.smi.adex.entity.M770RecordI;
import it.smi.adex.entity.M770RecordZ;
import it.smi.adex.entity.M770Settings;
import it.smi.adex.installation.galileoversions.AbstractInstaller;
import it.smi.adex.utils.FiscalityEnvironment;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.adex.utils.mod770.Mod770Utils;
import it.smi.adex.utils.mod770.Mod770Utils.StatoFornitura;
import it.smi.adex.utils.mod770.Mod770Utils.TipoInvio;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * Holds no instance state; every operation is a static method, and each record is looked up by key
 * through its record class's constructor and written with save().
 */
public class M770Extractor {

	private static final Logger log = org.apache.log4j.Logger
			.getLogger(M770Extractor.class);

	/**
	 * Table names are resolved to their library-qualified form once, when the class loads, and are
	 * spliced into the SQL text rather than bound as parameters.
	 */
	private static String fileCGMOR = SqlLibrary.getInstance().getFileLibraryName("CGMOR00F");
	private static String fileCGANR = SqlLibrary.getInstance().getFileLibraryName("CGANR00F");
	private static String fileCGU15A = SqlLibrary.getInstance().getFileLibraryName("CGU15A0F");
	private static String fileCGU15D = SqlLibrary.getInstance().getFileLibraryName("CGU15D0F");
	private static String fileCGU15H = SqlLibrary.getInstance().getFileLibraryName("CGU15H0F");
	
	/**
	 * Runs a full extraction for one supply. Order matters: CGMOR codes are filled before record D
	 * reads them, the supply number is fixed before any new key is built, and the old supply is
	 * deleted before new records are written. The numeroFornitura argument is used only to load
	 * the first record A and is then replaced.
	 */
	public static void extract(
			BigDecimal annoFornitura,
			BigDecimal numeroFornitura,
			String os,
			TipoInvio ti,
			BigDecimal p_idInvio,
			BigDecimal p_progInvio
	) throws Exception {
		// Inserimento makes getSettings choose the supply number.
		TipoElab tpel = TipoElab.Inserimento;
		
		M770Extractor.updateCGMOR(annoFornitura);
		
		M770RecordA rA = new M770RecordA(annoFornitura, os, numeroFornitura, ti.getValue());
		// getSettings writes the chosen number into rA instead of returning it, so it is read back
		// on the next line: 1 for a first send, otherwise the next free number from
		// M770RecordA.getNewNuFo.
		M770Settings rSetting = getSettings(annoFornitura, os, tpel, ti, numeroFornitura, rA);
		numeroFornitura = rA.getProgressivoInvio();
		
		// For a first send this refuses a record A that exists and is confirmed; other send types
		// need the first send, number 1, to exist.
		M770Extractor.checkFornitura(annoFornitura, os, numeroFornitura, ti, rA);
		
		// deleteFornitura refuses a confirmed supply and otherwise cascades the delete from record
		// A; the J records are removed separately.
		deleteFornitura(rA);
		Mod770Utils.deleteRecord_J(annoFornitura, os, ti.getValue(), numeroFornitura);
		
		
		createRecord_D(annoFornitura, os, numeroFornitura, ti);
		// rA is reassigned because createRecord_A swaps in a fresh object when the loaded one
		// already exists.
		rA = createRecord_A(annoFornitura, os, numeroFornitura, ti, rSetting, rA);
		
		// The send id and progressive reach record B only when it is saved as a new record, as
		// setDatiGeneraliB checks isNew.
		createRecord_B(annoFornitura, os, numeroFornitura, ti, rSetting, p_idInvio, p_progInvio);
		createRecord_I(annoFornitura, os, numeroFornitura, ti);
		createRecord_Z(annoFornitura, os, numeroFornitura, ti);
		
		Mod770Utils.AggiornaStatoRecordA(annoFornitura, os, ti.getValue(), numeroFornitura);
	}
	
	public static void create_Setting(
			BigDecimal annoFornitura,
			BigDecimal numeroFornitura,
			String os,
			TipoInvio ti
	) throws Exception {
		createRecord_I(annoFornitura, os, numeroFornitura, ti);
	}

	/**
	 * Clones every record of an origin supply into a new supply whose number comes from getNewNuFo
	 * for the target year, os and send type; the numeroFornitura argument is overwritten before
	 * use. Record A is copied first because it validates the origin: a missing origin or one in
	 * state Anomala throws before anything else is written.
	 */
	public static void Copy(BigDecimal annoFornitura, BigDecimal numeroFornitura, String os,
			TipoInvio ti, BigDecimal idInvio, BigDecimal progInvio, BigDecimal annoFornituraOr, BigDecimal numeroFornituraOr,
			String osOr, TipoInvio tiOr) throws Exception {
		
		numeroFornitura = M770RecordA.getNewNuFo(annoFornitura, os, ti.getValue());
		
		copyRecordA(annoFornitura, numeroFornitura, os, ti, annoFornituraOr, numeroFornituraOr, osOr, tiOr);
		copyRecordB(annoFornitura, numeroFornitura, os, ti, idInvio, progInvio, annoFornituraOr, numeroFornituraOr, osOr, tiOr);
		copyRecordD(annoFornitura, numeroFornitura, os, ti, annoFornituraOr, numeroFornituraOr, osOr, tiOr);
		copyRecordI(annoFornitura, numeroFornitura, os, ti, annoFornituraOr, numeroFornituraOr, osOr, tiOr);
		copyRecordZ(annoFornitura, numeroFornitura, os, ti, annoFornituraOr, numeroFornituraOr, osOr, tiOr);
	}
	
	/**
	 * Loads the origin record A, overwrites its key fields in memory with the target ones, sets
	 * state Estratta and today's extraction date, and saves it flagged as new, so the other loaded
	 * fields go into the new supply unchanged.
	 */
	private static void copyRecordA(BigDecimal annoFornitura, BigDecimal numeroFornitura, String os,
									TipoInvio ti, BigDecimal annoFornituraOr, BigDecimal numeroFornituraOr, 
									String osOr, TipoInvio tiOr) throws SQLException, Exception {
		
		M770RecordA rAOr = new M770RecordA(annoFornituraOr, osOr, numeroFornituraOr, tiOr.getValue());
		
		if(rAOr.isNew()) {
			throw new Exception("Non è stata trovata la fornitura di origine");
		}
		
		if(rAOr.getStatoRecord().equals(StatoFornitura.Anomala.getValue())) {
			throw new Exception("Impossibile la copia, nella fornitura di origine sono presenti errori");
		}
		rAOr.setAnnoInvio(annoFornitura);
		rAOr.setOrdinarioSemplificato(os);
		rAOr.setProgressivoInvio(numeroFornitura);
		rAOr.setTipoInvio(ti.getValue());
		rAOr.setStatoRecord(StatoFornitura.Estratta.getValue());
		rAOr.setDataEstrazione(M770RecordA.getToday());
		rAOr.setNew(true);
		rAOr.save();
		
	}
	
	private static void copyRecordB(BigDecimal annoFornitura, BigDecimal numeroFornitura, String os,
									TipoInvio ti, BigDecimal idInvio, BigDecimal progInvio, 
									BigDecimal annoFornituraOr, BigDecimal numeroFornituraOr, String osOr, TipoInvio tiOr) throws Exception {
		
		M770RecordB rBOr = new M770RecordB(annoFornituraOr, osOr, numeroFornituraOr, tiOr.getValue());
		rBOr.setAnnoInvio(annoFornitura);
		rBOr.setOrdinarioSemplificato(os);
		rBOr.setProgressivoInvio(numeroFornitura);
		rBOr.setTipoInvio(ti.getValue());

		if((!rBOr.getStatoRecord().equals(StatoFornitura.Anomala)) && (!rBOr.getStatoRecord().equals(StatoFornitura.DaVerificare))) {
			rBOr.setStatoRecord(StatoFornitura.Estratta);
		}

		rBOr.setDataEstrazione(M770RecordA.getToday());
		// The integrative and corrective flags are set from the target send type, not copied: one
		// of them is 1 for Integrativo or Correttivo, both are 0 for any other type.
		if(ti.equals(TipoInvio.Integrativo)) {
			rBOr.setDichiarazioneIntegrativa(BigDecimal.ONE);
			rBOr.setDichiarazioneCorrettiva(BigDecimal.ZERO);
		}
		else if(ti.equals(TipoInvio.Correttivo)) {
			rBOr.setDichiarazioneCorrettiva(BigDecimal.ONE);
			rBOr.setDichiarazioneIntegrativa(BigDecimal.ZERO);
		}
		else {
			rBOr.setDichiarazioneCorrettiva(BigDecimal.ZERO);
			rBOr.setDichiarazioneIntegrativa(BigDecimal.ZERO);
		}
		// Unlike extraction, the copy always writes the supplied send id and progressive, since
		// the record is saved as new.
		rBOr.setIdInvio(idInvio);
		rBOr.setProgressivoServizioTelematico(progInvio);
		rBOr.setNew(true);
		rBOr.save();
		
		
	}
	
	/**
	 * Reads the line numbers of the origin's D rows, reloads each row as a record by origin key
	 * plus that number, re-keys it to the target and saves it as new, so the line numbering stays
	 * as in the origin. Any failure is logged with its message and rethrown as an exception with a
	 * fixed text.
	 */
	private static void copyRecordD(BigDecimal annoFornitura, BigDecimal numeroFornitura, String os, 
			TipoInvio ti, BigDecimal annoFornituraOr, BigDecimal numeroFornituraOr, String osOr, TipoInvio tiOr) throws Exception {
		
		String sql = null;

		sql = new StringBuilder()
		.append("SELECT D.* FROM ")
		.append(M770RecordD.getFileLibary())
		.append(" D ")
		.append("WHERE D.ANFODD = ? and ")
		.append("D.ORSEDD = ? and ")
		.append("D.TPINDD = ? and ")
		.append("D.NUFODD = ?")
		.toString();

		try (PreparedStatement ps = StatementFactory.newPreparedStatement(sql)) {
			
			BigDecimal anfoor = annoFornituraOr;
			String orseor = osOr;
			String tpinor = tiOr.getValue();
			BigDecimal nufoor = numeroFornituraOr;
			
			ps.setBigDecimal(1, anfoor);
			ps.setString(2, orseor);
			ps.setString(3, tpinor);
			ps.setBigDecimal(4, nufoor);

			ResultSet rs = ps.executeQuery();
			
		while(rs.next()){
			 // Only PRRIDD is taken from the result set; every other value comes from the record
			 // reloaded by key.
			 M770RecordD rD = new M770RecordD(annoFornituraOr, osOr, numeroFornituraOr, tiOr.getValue(), rs.getBigDecimal("PRRIDD"));
			 rD.setAnnoInvio(annoFornitura);
			 rD.setProgressivoInvio(numeroFornitura);
			 rD.setTipoInvio(ti);
			 rD.setOrdinarioSemplificato(os);
			 
				if((!rD.getStatoRecord().equals(StatoFornitura.Anomala.getValue())) && (!rD.getStatoRecord().equals(StatoFornitura.DaVerificare.getValue()))){
					rD.setStatoRecord(StatoFornitura.Estratta);
				}
			 
			 rD.setDataEstrazione(M770RecordD.getToday());
			 rD.setNew(true);
			 rD.save();
		}
		} catch (Exception e) {
			String error = String.valueOf(e.getMessage());
			if(e instanceof SQLException){
				error = error.concat(String.valueOf(e.getLocalizedMessage()));
			}
			log.error("Errore in scrittura RecordI (C770D16F)".concat(error));
			throw new Exception("Errore in scrittura RecordD (C770D16F)");
		}
	}

	private static void copyRecordI(BigDecimal annoFornitura, BigDecimal numeroFornitura, String os,
			TipoInvio ti, BigDecimal annoFornituraOr, BigDecimal numeroFornituraOr, String osOr, TipoInvio tiOr) throws Exception {
		
		String sqlI = null;

		sqlI = new StringBuilder()
		.append("SELECT I.* FROM ")
		.append(M770RecordI.getFileLibary())
		.append(" I ")
		.append("WHERE I.ANFOYY = ? and ")
		.append("I.ORSEYY = ? and ")
		.append("I.TPINYY = ? and ")
		.append("I.NUFOYY = ?")
		.toString();

		try (PreparedStatement ps = StatementFactory.newPreparedStatement(sqlI)) {
			
			BigDecimal anfoor = annoFornituraOr;
			String orseor = osOr;
			String tpinor = tiOr.getValue();
			BigDecimal nufoor = numeroFornituraOr;
			
			ps.setBigDecimal(1, anfoor);
			ps.setString(2, orseor);
			ps.setString(3, tpinor);
			ps.setBigDecimal(4, nufoor);

			ResultSet rs = ps.executeQuery();
			
		while(rs.next()){
			 M770RecordI rI = new M770RecordI(annoFornituraOr, osOr, numeroFornituraOr, tiOr.getValue(), rs.getBigDecimal("PRRIYY"));
			 rI.setAnnoInvio(annoFornitura);
			 rI.setProgressivoInvio(numeroFornitura);
			 rI.setTipoInvio(ti);
			 rI.setOrdinarioSemplificato(os);
			 
			if((!rI.getStatoRecord().equals(StatoFornitura.Anomala.getValue())) && (!rI.getStatoRecord().equals(StatoFornitura.DaVerificare.getValue()))){
				rI.setStatoRecord(StatoFornitura.Estratta);
			}
				 
			 rI.setDataestrazione(M770RecordI.getToday());
			 rI.setNew(true);
			 rI.save();
		}
		} catch (Exception e) {
			String error = String.valueOf(e.getMessage());
			if(e instanceof SQLException){
				error = error.concat(String.valueOf(e.getLocalizedMessage()));
			}
			log.error("Errore in scrittura RecordI (C770Y16F)".concat(error),e);
			throw new Exception("Errore in scrittura RecordI (C770Y16F)".concat(error));
		}
		
	}
	
	/**
	 * Re-keys the origin record Z to the target, sets state Estratta and saves it as new, keeping
	 * its other loaded fields.
	 */
	private static void copyRecordZ(BigDecimal annoFornitura, BigDecimal numeroFornitura, String os, TipoInvio ti,
			BigDecimal annoFornituraOr, BigDecimal numeroFornituraOr, String osOr, TipoInvio tiOr) throws Exception {
		M770RecordZ rZOr = new M770RecordZ(annoFornituraOr, osOr, numeroFornituraOr, tiOr.getValue());
		rZOr.setAnnoInvio(annoFornitura);
		rZOr.setOrdinarioSemplificato(os);
		rZOr.setProgressivoInvio(numeroFornitura);
		rZOr.setTipoInvio(ti.getValue());
		rZOr.setStatoRecord(StatoFornitura.Estratta.getValue());
		rZOr.setNew(true);
		rZOr.save();
	}

	/**
	 * Runs the same deletion step as extract: a confirmed supply is refused, then record A is
	 * deleted with its cascade and the J records are removed.
	 */
	public static void delete(
			BigDecimal annoFornitura,
			BigDecimal numeroFornitura,
			String os,
			TipoInvio ti
	) throws Exception {
		M770RecordA rA = new M770RecordA(annoFornitura, os, numeroFornitura, ti.getValue());
		deleteFornitura(rA);
		Mod770Utils.deleteRecord_J(annoFornitura, os, ti.getValue(), numeroFornitura);
	}
	
	public static void prepare(
			BigDecimal annoFornitura,
			BigDecimal numeroFornitura,
			String os,
			TipoInvio ti,
			BigDecimal p_idInvio,
			BigDecimal p_progInvio
	) throws Exception {
		
		TipoElab tpel = TipoElab.Preparazione;
		M770Settings rSetting = getSettings(annoFornitura, os, tpel, ti, numeroFornitura, null);
		updateRecord_A(annoFornitura, os, numeroFornitura, ti, rSetting);
		boolean trovatoI = updateRecord_I(annoFornitura, os, numeroFornitura, ti, rSetting);
		M770RecordB rB = updateRecord_B(annoFornitura, os, numeroFornitura, ti, rSetting, trovatoI, p_idInvio, p_progInvio);
		updateRecord_D(annoFornitura, os, numeroFornitura, ti, rB);
	}
	
	
	private static boolean updateRecord_I(BigDecimal annoFornitura, String os,
			BigDecimal numeroFornitura, TipoInvio ti, M770Settings rSetting) throws Exception {
		
	String sql = null;
			
	sql = new StringBuilder()
	.append("UPDATE ")
	.append(M770RecordI.getFileLibary())
	.append(" AS Y ")
	.append("SET Y.CDFIYY = ? , Y.PRSWYY = ?")
	.append("WHERE Y.ANFOYY = ? and ")
	.append("Y.ORSEYY = ? and ")
	.append("Y.TPINYY = ? and ")
	.append("Y.NUFOYY = ? AND SOSPYY = ''").toString();
		
		try (PreparedStatement ps = StatementFactory.newPreparedStatement(sql)) {
			
			String cfFor;
			if(!CompanyFiscalData.getCodiceFiscaleFornitore().trim().isEmpty()) {
				cfFor = CompanyFiscalData.getCodiceFiscaleFornitore();
			}
			else {
				cfFor = CompanyFiscalData.getPartitaIvaFornitore();
			}
			
			ps.setString(1, cfFor);
			ps.setString(2, SettingsUtils.getPartitaIVASMI());
			
			ps.setBigDecimal(3, annoFornitura);
			ps.setString(4, os);
			ps.setString(5, ti.getValue());
			ps.setBigDecimal(6, numeroFornitura);

			int row = ps.executeUpdate();
			
			if(row > 0) {
				return true;
			}
			else {
				return false;
			}
		
		} catch (Exception e) {
			String error = String.valueOf(e.getMessage());
			if(e instanceof SQLException){
				error = error.concat(String.valueOf(e.getLocalizedMessage()));
			}
			log.error("Errore in aggiornamento stato RecordI (C770Y16F) ".concat(error));
			throw e;
		}
}
	
	/**
	 * Sets the same two columns on every D row of the supply, taking the tax code from the saved
	 * record B rather than from CompanyFiscalData, so rB must be the record updateRecord_B
	 * returned.
	 */
	private static void updateRecord_D(BigDecimal annoFornitura, String os,
			BigDecimal numeroFornitura, TipoInvio ti, M770RecordB rB) throws Exception {
		String sql = null;
		
		sql = new StringBuilder()
		.append("UPDATE ")
		.append(M770RecordD.getFileLibary())
		.append(" AS D ")
		.append("SET D.CDFIDD = ? , D.PRSWDD = ?")
		.append("WHERE D.ANFODD = ? and ")
		.append("D.ORSEDD = ? and ")
		.append("D.TPINDD = ? and ")
		.append("D.NUFODD = ?").toString();

		try (PreparedStatement ps = StatementFactory.newPreparedStatement(sql)) {

			ps.setString(1, rB.getCodiceFiscaleFornitore());
			ps.setString(2, SettingsUtils.getPartitaIVASMI());
			
			ps.setBigDecimal(3, annoFornitura);
			ps.setString(4, os);
			ps.setString(5, ti.getValue());
			ps.setBigDecimal(6, numeroFornitura);

			ps.execute();
		} catch (Exception e) {
			String error = String.valueOf(e.getMessage());
			if(e instanceof SQLException){
				error = error.concat(String.valueOf(e.getLocalizedMessage()));
			}
			log.error("Errore in aggiornamento stato RecordD ".concat(error));
			throw e;
		}
	}

	/**
	 * Loads the existing record B, throwing when it is absent, and rewrites the settings-derived
	 * fields. Since the loaded record is not new, setDatiGeneraliB leaves its send id and
	 * progressive as they are, so p_idInvio and p_progInvio do not change them here.
	 */
	private static M770RecordB updateRecord_B(
			BigDecimal annoFornitura, 
			String os,
			BigDecimal numeroFornitura,
			TipoInvio ti, 
			M770Settings rSetting,
			boolean trovatoI,
			BigDecimal p_idInvio,
			BigDecimal p_progInvio
	) throws Exception {
		
		M770RecordB rB = new M770RecordB(annoFornitura, os, numeroFornitura, ti.getValue());
		
		if(rB.isNew()){
			throw new Exception("Impossibile trovare il record B per la fornitura selezionata");
		}
		
		setDatiGeneraliB(rB, rSetting, trovatoI, p_idInvio, p_progInvio);
		rB.save();
	
		return rB;
	}

	private static void createRecord_I(BigDecimal annoFornitura, String os, BigDecimal numeroFornitura, TipoInvio ti) throws Exception {
		
		String sql = null;
		int riga = 0;

		sql = new StringBuilder()
				.append("SELECT D.*, H.* FROM ")
				.append(M770Extractor.fileCGU15A).append(" A")
				.append(" JOIN ")
				.append(M770Extractor.fileCGU15D).append(" D ON D.ANFODD = A.ANFOAA and ")
				.append("D.TPINDD = A.TPINAA AND ")
				.append("D.NUFODD = A.NUFOAA ")
				.append(" JOIN ")
				.append(M770Extractor.fileCGU15H).append(" H ON H.ANFOHH = D.ANFODD and ")
				.append("H.TPINHH = D.TPINDD And ")
				.append("H.NUFOHH = D.NUFODD And ")
				.append("H.CFPCHH = D.CFPCDD And ")
				.append("H.PRCEHH = D.PRCEDD ")
				.append("WHERE A.ANFOAA = ? AND ")
				.append("STATAA IN ('C' , 'I') AND ")
				.append("D.MOSODD = '7' AND ")
				.append("D.MANUDD IN ('X' , 'Y') ")
				.append("ORDER BY D.CFPC2DD, H.PRCEHH, H.PRMOHH")
				.toString();

		try (PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(sql)) {
			ps.setBigDecimal(1, annoFornitura);

			ResultSet rs = ps.executeQuery();
			
			String taxCodeOfTheWorker = "";
			BigDecimal progOfCert = BigDecimal.ZERO;

			while(rs.next()){
				
				if(!taxCodeOfTheWorker.equals(rs.getString("CFPC2DD").trim()) || progOfCert.compareTo(rs.getBigDecimal("PRCEHH")) != 0){
					riga++;
					taxCodeOfTheWorker = rs.getString("CFPC2DD").trim();
					progOfCert = rs.getBigDecimal("PRCEHH");
				}

				// The first row of a pair finds no record for its line and fills every field;
				// later rows of the same pair find the record saved by the previous row and only
				// add their SONSHH to it.
				M770RecordI rI = new M770RecordI(annoFornitura, os, numeroFornitura, ti.getValue(), new BigDecimal(riga));
				
				if(rI.isNew()){
					
					// The declarant code is the company's tax code, or its VAT number when the tax
					// code is blank; records A, B and D use the same fallback.
					if(!CompanyFiscalData.getCodiceFiscaleFornitore().trim().isEmpty()) {
						rI.setCodiceFiscaleDelSoggettoDichiarante(CompanyFiscalData.getCodiceFiscaleFornitore());
					}
					else {
						rI.setCodiceFiscaleDelSoggettoDichiarante(CompanyFiscalData.getPartitaIvaFornitore());
					}
					
					rI.setIDProduttoreSoftware(SettingsUtils.getPartitaIVASMI());
					rI.setCognomeDenominazione(rs.getString("COGPDD"));
					rI.setNome(rs.getString("NOMPDD"));
					rI.setSesso(rs.getString("SESPDD"));
					rI.setDataDiNascita(rs.getBigDecimal("DTNPDD"));
					rI.setCodiceDiIdentificazioneFiscaleEstero(rs.getString("CDFEDD"));
					rI.setLocalitaDiResidenzaEstera(rs.getString("LOCEDD"));
					rI.setViaENumeroCivico(rs.getString("INDEDD"));
					rI.setCodiceStatoEstero(rs.getBigDecimal("CDSEDD"));
					rI.setCausale(rs.getString("C770HH"));
					rI.setAmmontareLordoCorrisposto(rs.getBigDecimal("TOACHH"));
					rI.setSommeNonSoggetteARitenutaPerRegimeConvenzionale(rs.getBigDecimal("SONCHH"));
					rI.setAltreSommeNonSoggetteARitenuta(rs.getBigDecimal("SONSHH"));
					rI.setImponibile(rs.getBigDecimal("IMPOHH"));
					// When IMRIHH is zero, IMRUHH becomes the withheld amount and the record's
					// state is set to DaVerificare.
					if(rs.getBigDecimal("IMRIHH").compareTo(BigDecimal.ZERO) == 0) {
						rI.setRitenuteATitolodImposta(rs.getBigDecimal("IMRUHH"));
						rI.setStatoFornitura(StatoFornitura.DaVerificare.getValue());
					}
					else {
						rI.setRitenuteATitolodImposta(rs.getBigDecimal("IMRIHH"));
					}
					rI.setRitenuteSospese(rs.getBigDecimal("IMRSHH"));
				}
				else{
					rI.setAltreSommeNonSoggetteARitenuta(rI.getAltreSommeNonSoggetteARitenuta().add(rs.getBigDecimal("SONSHH")));
				}

				// Saved after every row, so the next row of the same pair reloads the running
				// total.
				rI.save();
			}
		} catch (Exception e) {
			String error = String.valueOf(e.getMessage());
			if(e instanceof SQLException){
				error = error.concat(String.valueOf(e.getLocalizedMessage()));
			}
			log.error("Errore in scrittura RecordI (C770I16F)".concat(error));
			throw new Exception("Errore in scrittura RecordI (C770I16F)");
		}
	}

	/**
	 * Writes record Z counting one B record. When a Z row already exists for the key, its loaded
	 * values are dropped: a fresh object carrying only the key, flagged not new, is filled and
	 * saved instead.
	 */
	private static void createRecord_Z(BigDecimal annoFornitura, String os, BigDecimal numeroFornitura, TipoInvio ti) throws Exception {
		M770RecordZ rZ = new M770RecordZ(annoFornitura, os, numeroFornitura, ti.getValue());
		
		if(!rZ.isNew()){
			rZ = new M770RecordZ();
			rZ.setAnnoInvio(annoFornitura);
			rZ.setProgressivoInvio(numeroFornitura);
			rZ.setTipoInvio(ti.getValue());
			rZ.setOrdinarioSemplificato(os);
			rZ.setNew(false);
		}
		rZ.setNumeroRecordDiTipoB(BigDecimal.ONE);
		rZ.save();
	}

	/**
	 * Builds record B from CompanyFiscalData and the settings row. As with record Z, an existing
	 * row is replaced by a fresh key-only object flagged not new before it is filled.
	 */
	private static void createRecord_B(
			BigDecimal annoFornitura, 
			String os,
			BigDecimal numeroFornitura,
			TipoInvio ti, 
			M770Settings rSetting,
			BigDecimal p_idInvio,
			BigDecimal p_progInvio) throws Exception  {
		
		M770RecordB rB = new M770RecordB(annoFornitura, os, numeroFornitura, ti.getValue());
		
		if(!rB.isNew()){
			rB = new M770RecordB();
			rB.setAnnoInvio(annoFornitura);
			rB.setProgressivoInvio(numeroFornitura);
			rB.setTipoInvio(ti.getValue());
			rB.setOrdinarioSemplificato(os);
			rB.setNew(false);
		}

		if(!CompanyFiscalData.getCodiceFiscaleFornitore().trim().isEmpty()) {
			rB.setCodiceFiscaleFornitore(CompanyFiscalData.getCodiceFiscaleFornitore());
		}
		else {
			rB.setCodiceFiscaleFornitore(CompanyFiscalData.getPartitaIvaFornitore());
		}
		
		
		// Correttivo and Integrativo each set their own flag to 1; other send types leave both
		// flags as the object was created.
		if(ti.equals(TipoInvio.Correttivo)) {
			rB.setDichiarazioneCorrettiva(BigDecimal.ONE);
		}
		if(ti.equals(TipoInvio.Integrativo)) {
			rB.setDichiarazioneIntegrativa(BigDecimal.ONE);
		}
		
		rB.setIDProduttoreSoftware(SettingsUtils.getPartitaIVASMI());
		// The module progressive is always 1, and record Z likewise counts one B record.
		rB.setProgressivoModulo(BigDecimal.ONE);
		
		// Personal fields are filled when getPersonaFisica is "S", the denomination otherwise;
		// each path leaves the other path's fields as created.
		if(CompanyFiscalData.getPersonaFisica().equals("S")) {
			rB.setCognomeSostitutodImposta(CompanyFiscalData.getCognome());
			rB.setNomeSostitutodImposta(CompanyFiscalData.getNome());
			rB.setComuneDiNascitaSostitutodImposta(CompanyFiscalData.getComuneStatoEsteroDiNascita());
			rB.setProvinciaDiNascitaSostitutodImposta(CompanyFiscalData.getSiglaProvinciaNascita());
			rB.setDataDiNascitaSostitutodImposta(CompanyFiscalData.getDataDiNascita());
			rB.setSessoDelSostitutodImposta(CompanyFiscalData.getSesso());
		}
		else {
			rB.setDenominazioneSostitutodImposta(CompanyFiscalData.getDenominazione());
		}
		
		
		rB.setCodiceAttivitaSostitutodImposta(CompanyFiscalData.getCodiceAttivita());
		rB.setEmailSostitutodImposta(CompanyFiscalData.getIndirizzoDiPostaElettronica());
		rB.setTelefonoSostitutodImposta(CompanyFiscalData.getTelefonoDichiarante());
		rB.setStatoSoggettoPersonaFisica(CompanyFiscalData.getStato());
		rB.setNaturaGiuridica(CompanyFiscalData.getNaturaGiuridica());
		rB.setSituazione(CompanyFiscalData.getSituazione());
		rB.setCodiceFiscalEsteroDiAppartenenza(CompanyFiscalData.getCodiceFiscaleDicastero());
		rB.setCodiceFiscaleRappresentante(CompanyFiscalData.getCodiceFiscaleRappresentante());
		rB.setCaricaRappresentante(CompanyFiscalData.getCaricaRappresentante());
		rB.setDataCaricaRappresentante(CompanyFiscalData.getDataCaricaRappresentante());
		rB.setCognomeRappresentante(CompanyFiscalData.getCognomeRappresentante());
		rB.setNomeRappresentante(CompanyFiscalData.getNomeRappresentante());
		rB.setSessoDelRappresentante(CompanyFiscalData.getSessoRappresentante());
		rB.setDataDiNascitaDelRappresentante(CompanyFiscalData.getDataDiNascitaDelRappresentante());
		rB.setComuneDiNascitaDelRappresentante(CompanyFiscalData.getComuneDiNascitaDelRappresentante());
		rB.setProvinciaDiNascitaDelRappresentante(CompanyFiscalData.getProvinciaDiNascitaDelRappresentante());
		rB.setCodiceStatoEsteroDelRappresentante(CompanyFiscalData.getCodiceStatoEstero());
		rB.setStatoFederatoDelRappresentante(CompanyFiscalData.getStatoFederatoContea());
		rB.setLocalitaDelRappresentante(CompanyFiscalData.getLocalitaEstera());
		rB.setIndirizzoDelRappresentante(CompanyFiscalData.getIndirizzoEstero());
		rB.setTelefonoDelRappresentante(CompanyFiscalData.getTelefonoDelRappresentante());
		rB.setDataAperturaDelFallimento(CompanyFiscalData.getDataAperturaFallimento());
		// These two fields are numeric; a value that does not parse as a number is printed and the
		// field is left unset, without stopping the extraction.
		try {
			rB.setCFSocietaOEnteDelDichiarante(new BigDecimal(CompanyFiscalData.getCFSocietaoEnteDichiarante().trim()));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		rB.setCasellaProspettoST(BigDecimal.ONE);
		rB.setCFDelResponsabileDelCAF(CompanyFiscalData.getCFResponsabileCAF());
		try {
			rB.setCodiceFiscaleDelCAF(new BigDecimal(CompanyFiscalData.getCFCAF().trim()));	
		} catch (Exception e) {
			e.printStackTrace();
		}
		rB.setCodiceFiscaleDelProfessionista(CompanyFiscalData.getCFProfessionista());
		
		
		rB.setFirma(CompanyFiscalData.getFirmaRiquadro());
		
		// trovatoI is passed as false, so the SY box is 0 at extraction; prepare later sets it
		// from the result of updateRecord_I.
		setDatiGeneraliB(rB, rSetting, false, p_idInvio, p_progInvio);

		rB.setDataEstrazione(M770RecordB.getToday());
		rB.save();
	}

	/**
	 * Copies the settings fields shared by extraction and preparation onto record B.
	 */
	private static void setDatiGeneraliB(M770RecordB rB,
										 M770Settings rSetting, 
										 boolean trovatoI, 
										 BigDecimal p_idInvio, 
										 BigDecimal p_progInvio) {
		rB.setEventiEccezionali(rSetting.getEventiEccezionali());
		rB.setCertificazioneLavoroAutonomoeProvvigioni(rSetting.getCertificazioneLavoroeAutonomoProvvigioni());
		rB.setCFSoggettoChePresentaParteRestanteDellaDichiarazione(rSetting.getCFSoggettoChePresentaParteRestanteDellaDichiarazione());
		
		// Intermediary data is used only when the intermediary tax code is non-blank and the
		// commitment date is not BigDecimal.ZERO; otherwise the six intermediary fields are
		// written as zero or empty. BigDecimal.equals also compares scale, so a zero held with a
		// scale such as 0.00 passes this test.
		if(!rSetting.getCodiceFiscaleIntermediario().trim().isEmpty() && !rSetting.getDataImpegno().equals(BigDecimal.ZERO)) {
			rB.setDataDellImpegno(rSetting.getDataImpegno());
			rB.setCodiceFiscaleDellIncaricato(rSetting.getCodiceFiscaleIntermediario());
			rB.setFirmaDellIncaricato(rSetting.getFirmaIntermediario());
			rB.setInvioAvvisoTelematicoAllIntermediario(rSetting.getInvioAvvisoTelematicoAllIntermediario());
			rB.setNumeroDiIscrizioneAllAlboDelCAF(rSetting.getNumeroDiIscrizioneAllAlboDelCAF());
			rB.setImpegnoATrasmetereInViaTelematica(rSetting.getImpegnoATrasmettereInViaTelematica());
		}
		else {
			rB.setDataDellImpegno(BigDecimal.ZERO);
			rB.setCodiceFiscaleDellIncaricato("");
			rB.setFirmaDellIncaricato(BigDecimal.ZERO);
			rB.setInvioAvvisoTelematicoAllIntermediario(BigDecimal.ZERO);
			rB.setNumeroDiIscrizioneAllAlboDelCAF(BigDecimal.ZERO);
			rB.setImpegnoATrasmetereInViaTelematica(BigDecimal.ZERO);
		}
		
		rB.setFirmaDelDichiarante(rSetting.getFirmaDelDichiarante());
		rB.setRicezioneAvvisoTelematicoAllIntermediario(rSetting.getRicezioneAvvisoTelematicoAllIntermediario());
		
		rB.setCodiceFiscale01(rSetting.getCodiceFiscale01());
		rB.setSoggetto01(rSetting.getSoggetto01());
		rB.setFirma01(rSetting.getFirma01());
		rB.setCodiceFiscale02(rSetting.getCodiceFiscale02());
		rB.setSoggetto02(rSetting.getSoggetto02());
		rB.setFirma02(rSetting.getFirma02());
		rB.setCodiceFiscale03(rSetting.getCodiceFiscale03());
		rB.setSoggetto03(rSetting.getSoggetto03());
		rB.setFirma03(rSetting.getFirma03());
		rB.setCodiceFiscale04(rSetting.getCodiceFiscale04());
		rB.setSoggetto04(rSetting.getSoggetto04());
		rB.setFirma04(rSetting.getFirma04());
		rB.setCodiceFiscale05(rSetting.getCodiceFiscale05());
		rB.setSoggetto05(rSetting.getSoggetto05());
		rB.setFirma05(rSetting.getFirma05());
		rB.setCasellaAttestazione(rSetting.getCasellaAttestazione());
		rB.setPaeseEstero(rSetting.getPaeseEstero());
		rB.setNumeroIDFiscaleEstero(rSetting.getNumeroIdFiscaleEstero());
		rB.setTrasmissioneDeiProspettiSemplificato(rSetting.getTrasmissioneProspettoSemplificato());
		rB.setTipologiaSostituto(rSetting.getTipologiaSostituto());
		rB.setDipendente(rSetting.getDipendente());
		rB.setAutonomo(rSetting.getAutonomo());
		rB.setAltreRitenute(rSetting.getAltreRitenute());
		rB.setCasiDiNonTrasmissioneQuadriSTSVSX(rSetting.getCasiDiNonTrasmissioneQuadriSTSVSX());
		rB.setCasellaProspettoSY(trovatoI? BigDecimal.ONE : BigDecimal.ZERO);
		
		// Written only while the record is flagged new, so these two values never change on an
		// existing B row.
		if(rB.isNew()) {
			rB.setIdInvio(p_idInvio);
		}
		
		if(rB.isNew()) {
			rB.setProgressivoServizioTelematico(p_progInvio);
		}
		
		rB.setTipologiaInvio(rSetting.getTipologiaInvio());
		rB.setCapitali(rSetting.getCapitali());
		rB.setLocazioniBrevi(rSetting.getLocazioniBrevi());
		rB.setCodiceFiscaleAltroIncaricato1(rSetting.getCodiceFiscaleAltroIncaricato1());
		rB.setDipendenteAltroIncaricato1(rSetting.getDipendenteAltroIncaricato1());
		rB.setAutonomoAltroIncaricato1(rSetting.getAutonomoAltroIncaricato1());
		rB.setCapitaliAltroIncaricato1(rSetting.getCapitaliAltroIncaricato1());
		rB.setLocazioniBreviAltroIncaricato1(rSetting.getLocazioniBreviAltroIncaricato1());
		rB.setAltreRitenuteAltroIncaricato1(rSetting.getAltreRitenuteAltroIncaricato1());
		rB.setCodiceFiscaleAltroIncaricato2(rSetting.getCodiceFiscaleAltroIncaricato2());
		rB.setDipendenteAltroIncaricato2(rSetting.getDipendenteAltroIncaricato2());
		rB.setAutonomoAltroIncaricato2(rSetting.getAutonomoAltroIncaricato2());
		rB.setCapitaliAltroIncaricato2(rSetting.getCapitaliAltroIncaricato2());
		rB.setLocazioniBreviAltroIncaricato2(rSetting.getLocazioniBreviAltroIncaricato2());
		rB.setAltreRitenuteAltroIncaricato2(rSetting.getAltreRitenuteAltroIncaricato2());
		rB.setSostitutoGestioneSeparata1(rSetting.getSostitutoGestioneSeparata1());
		rB.setSostitutoGestioneSeparata2(rSetting.getSostitutoGestioneSeparata2());
		rB.setIncaricatoGestioneSeparata(rSetting.getIncaricatoGestioneSeparata());
		rB.setEsistenzaRappresentantePresenzaItaliana(rSetting.getEsistenzaRappresentantePresenzaItalia());
	}

	/**
	 * Writes record A for the supply. If ra was found in the database it is replaced by a fresh
	 * object carrying only the key, flagged not new; otherwise ra, already carrying the number set
	 * by getSettings, is filled and saved.
	 */
	private static M770RecordA createRecord_A(
			BigDecimal annoFornitura, 
			String os,
			BigDecimal numeroFornitura,
			TipoInvio ti, 
			M770Settings rSetting,
			M770RecordA ra
	) throws Exception {
		
		if(!ra.isNew()){
			ra = new M770RecordA();
			ra.setAnnoInvio(annoFornitura);
			ra.setProgressivoInvio(numeroFornitura);
			ra.setTipoInvio(ti.getValue());
			ra.setOrdinarioSemplificato(os);
			ra.setNew(false);
		}
		ra.setDataEstrazione(M770RecordA.getToday());
		
		setDatiGeneraliRecordA(rSetting, ra);

		ra.save();
	
		return ra;
	}
	
	private static M770RecordA updateRecord_A(
			BigDecimal annoFornitura, 
			String os,
			BigDecimal numeroFornitura,
			TipoInvio ti,
			M770Settings rSetting 
	) throws Exception {
		
		M770RecordA ra = new M770RecordA(annoFornitura, os, numeroFornitura, ti.getValue());
		
		if(ra.isNew()){
			throw new Exception("Impossibile trovare il record A per la fornitura selezionata");
		}
		
		setDatiGeneraliRecordA(rSetting, ra);
		
		ra.save();
	
		return ra;
	}

	/**
	 * With an intermediary, meaning a non-blank tax code and a commitment date not equal to
	 * BigDecimal.ZERO, the supplier type is 10 and the intermediary's code is used. Otherwise the
	 * type is 01, which new BigDecimal holds as the value 1, and the company's tax code or VAT
	 * number is used.
	 */
	private static void setDatiGeneraliRecordA(M770Settings rSetting, M770RecordA ra) {
		if(!rSetting.getCodiceFiscaleIntermediario().trim().isEmpty() && !rSetting.getDataImpegno().equals(BigDecimal.ZERO)) {
			ra.setTipoFornitore(new BigDecimal("10"));
			ra.setCodiceFiscaleFornitore(rSetting.getCodiceFiscaleIntermediario());
		}
		else {
			ra.setTipoFornitore(new BigDecimal("01"));
			if(!CompanyFiscalData.getCodiceFiscaleFornitore().trim().isEmpty()) {
				ra.setCodiceFiscaleFornitore(CompanyFiscalData.getCodiceFiscaleFornitore());
			}
			else {
				ra.setCodiceFiscaleFornitore(CompanyFiscalData.getPartitaIvaFornitore());
			}
		}
	}

	/**
	 * Writes one record D per group of CGMOR rows in the year that have a non-blank 770 code, a
	 * non-zero DAVE column and a non-zero amount, with the amounts summed per group. Returns the
	 * number of records written and throws when that number is zero.
	 */
	private static int createRecord_D(
			BigDecimal annoFornitura, 
			String os,
			BigDecimal numeroFornitura,
			TipoInvio ti
	) throws Exception {
		String sql = null;
		
		int riga = 0;
		
		// Installations other than V50, V60 and V18 use the column names ending in OR; those three
		// use the other set. The aliases give both queries the same result column names.
		if (!FiscalityEnvironment.getSmiVersion().equals(AbstractInstaller.SmiVersion.V50) && !FiscalityEnvironment.getSmiVersion().equals(AbstractInstaller.SmiVersion.V60) && !FiscalityEnvironment.getSmiVersion().equals(AbstractInstaller.SmiVersion.V18) ){
			// INT(DAPGOR/100) drops the last two digits of the period, e.g. 12345678 becomes
			// 123456, so rows are grouped by DAVE, CDVE, NUVE and that shortened period.
			sql = new StringBuilder()
					.append("Select CDVEOR CDVE, DAVEOR DAVE, NUVEOR NUVE, INT(DAPGOR/100) DAPG, ")
					.append("SUM(IMRAOR) IMPO FROM ")
					.append(M770Extractor.fileCGMOR)
					.append(" Where DAPGOR between ? and ? and  M770OR <> ' ' and DAVEOR <> 0 ")
					.append("and IMRAOR <> 0 ")
					.append(" Group By DAVEOR, CDVEOR, NUVEOR, INT(DAPGOR/100) ")
					.append(" Order By DAVE, CDVE, NUVE, DAPG ")
					.toString();
		}
		else{
			sql = new StringBuilder()
					.append("Select CDVER CDVE, DAVER DAVE, NUVER NUVE, INT(DAPAG/100) DAPG, SUM(IMPRA) IMPO From ")
					.append(M770Extractor.fileCGMOR)
					.append(" Where DAPAG between ? AND ? and  M770R <> ' ' and  DAVER <> 0 ")
					.append("and IMPRA <> 0 ")
					.append(" Group By DAVER, CDVER, NUVER, INT(DAPAG/100) ")
					.append(" Order By DAVE, CDVE, NUVE, DAPG").toString();
		}
			
		try (PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(sql)) {
			
			// inizio anno
			BigDecimal dataIniziale = new BigDecimal(annoFornitura.toString().concat("0000"));
			// fine anno
			BigDecimal dataFinale = new BigDecimal(annoFornitura.toString().concat("9999"));
			
			ps.setBigDecimal(1, dataIniziale);
			ps.setBigDecimal(2, dataFinale);

			ResultSet rs = ps.executeQuery();
			
			while(rs.next()){
				// Line numbers start at 1 and follow the ORDER BY, so extracting the same data
				// again yields the same numbering.
				riga++;
				M770RecordD rd = new M770RecordD(annoFornitura, os, numeroFornitura, ti.getValue(), new BigDecimal(riga));
				
				if(!CompanyFiscalData.getCodiceFiscaleFornitore().trim().isEmpty()) {
					rd.setCodiceFiscaleFornitore(CompanyFiscalData.getCodiceFiscaleFornitore());
				}
				else {
					rd.setCodiceFiscaleFornitore(CompanyFiscalData.getPartitaIvaFornitore());
				}
				
				
				rd.setIDProduttoreSoftware(SettingsUtils.getPartitaIVASMI());
				rd.setPeriodoDiRiferimento(rs.getBigDecimal("DAPG"));
				// The withheld amount and the paid amount are both set to the grouped sum IMPO.
				rd.setRitenuteOperate(rs.getBigDecimal("IMPO"));
				rd.setImportoVersato(rs.getBigDecimal("IMPO"));
				rd.setCodiceTributo(rs.getString("CDVE"));
				rd.setDataVersamento(rs.getBigDecimal("DAVE"));
				rd.setDataEstrazione(M770RecordD.getToday());
				rd.save();
			}
		} catch (Exception e) {
			String error = String.valueOf(e.getMessage());
			if(e instanceof SQLException){
				error = error.concat(String.valueOf(e.getLocalizedMessage()));
			}
			log.error("Errore in aggiornamento RecordD ".concat(error),e);
			throw e;
		}
		// Checked after the try, so the statement is already closed; when riga is 0 no record D
		// has been saved.
		if(riga == 0) {
			throw new Exception(String.format("Non sono stati estratti dati per l'anno %s", annoFornitura));
		}
		return riga;

	}

	/**
	 * A supply that exists and is confirmed is refused; any other record A, including one not
	 * found, goes through the cascading delete.
	 */
	private static void deleteFornitura(M770RecordA rA) throws Exception {
		if(!rA.isNew() && rA.getStatoRecord().equals(StatoFornitura.Confermata.getValue())) {
			throw new Exception("Non è possibile cancellare la fornitura in quanto già confermata");
		}
		rA.deleteCascade();
	}

	/**
	 * For a first send, refuses an existing confirmed supply. For any other send type, requires
	 * the first send of the same year and os, number 1 with type PrimoInvio, to exist;
	 * numeroFornitura is not read.
	 */
	private static void checkFornitura(BigDecimal annoFornitura, String os, BigDecimal numeroFornitura, TipoInvio ti, M770RecordA rA) throws Exception {
			if(ti.equals(TipoInvio.PrimoInvio)) {
				if(!rA.isNew() && rA.getStatoRecord().equals(StatoFornitura.Confermata.getValue())) {
					throw new Exception("Fornitura per l'anno selezionato già estratta e confermata");
				}
			}
			else {
				M770RecordA rAPI = new M770RecordA(annoFornitura, os, BigDecimal.ONE, Mod770Utils.TipoInvio.PrimoInvio.getValue());
				if(rAPI.isNew()) {
					throw new Exception("Non è stata eseguita l'estrazione principale per l'anno selezionato");
				}
			}
	}

	/**
	 * Loads the M770Settings row for the year and os and throws when it is missing. For
	 * Inserimento and Copia it also picks the supply number, 1 for PrimoInvio or the next one from
	 * getNewNuFo, and stores it in rA when rA is given; reassigning the parameter does not reach
	 * the caller, so rA is the only way the number leaves.
	 */
	private static M770Settings getSettings(BigDecimal annoFornitura, String os, TipoElab tpel, TipoInvio ti, BigDecimal numeroFornitura, M770RecordA rA) throws Exception  {
		M770Settings rSetting = new M770Settings(annoFornitura, os);
		if(rSetting.isNew()){
			throw new Exception("Errore nel reperimento dei dati aggiuntivi; "
					+ "\nInserire i dati per l'anno di estrazione nell'anagrafica 770.");
		}
		
		if(tpel.equals(TipoElab.Inserimento) || (tpel.equals(TipoElab.Copia))) {
			if(ti.equals(TipoInvio.PrimoInvio)) {
				numeroFornitura = new BigDecimal(1);
			}
			else {
					numeroFornitura = M770RecordA.getNewNuFo(annoFornitura, os, ti.getValue());
			}

			if(rA != null){
				rA.setProgressivoInvio(numeroFornitura);
			}
			
		}
		
		return rSetting;
	}
	
	/**
	 * Operation codes accepted by invoke, each mapped to a one-letter value.
	 */
	public enum TipoElab {
	      Inserimento("I"), Copia("C"), Preparazione("P"), Cancellazione("D"), CreazioneRecordI("F"); 
	      private String value;

	      private TipoElab(String value) {
	         this.value = value;
	      }

	      public String getValue() {
	         return value;
	      }
	      
		/**
		 * Matches after trimming and ignoring case, e.g. " p " gives Preparazione; null or an
		 * unknown code gives null.
		 */
		public static TipoElab fromString(String code) {
			if(code != null){
				for (TipoElab b : TipoElab.values()) {
					if (code.trim().equalsIgnoreCase(b.getValue())) {
						return b;
					}
				}
			}
			return null;
		}
	};
	
	/**
	 * Fills the 770 code and description of the CGMOR rows of the year whose code is still blank,
	 * copying them from the CGANR row that matches on the GRCON and CDSRA columns or their
	 * suffixed forms. V50 skips this step; V60 and V18 use the unsuffixed columns, all other
	 * installations the suffixed ones.
	 */
	private static void updateCGMOR(BigDecimal annoFornitura) throws Exception {
		
		String sql = null;
		
		if (FiscalityEnvironment.getSmiVersion().equals(AbstractInstaller.SmiVersion.V50)){
			return;
		}
		
		if(FiscalityEnvironment.getSmiVersion().equals(AbstractInstaller.SmiVersion.V60) || FiscalityEnvironment.getSmiVersion().equals(AbstractInstaller.SmiVersion.V18)) {
			// The EXISTS clause limits the update to rows that have a match; without it the scalar
			// subquery would set both columns to NULL on rows that have none.
			sql = new StringBuilder("UPDATE ")
			.append(M770Extractor.fileCGMOR)
			.append(" AS A ")
			.append("SET ( A.C770R, A.DCOMP) = ")
			.append("( SELECT B.C770R, B.DCOMP FROM ")
			.append(M770Extractor.fileCGANR)
			.append(" AS B ")
			.append(" WHERE A.GRCON = B.GRCON AND A.CDSRA = B.CDSRA) ")
			.append(" WHERE A.C770R = ' ' AND A.DAPAG BETWEEN ? AND ?")
			.append(" AND EXISTS(SELECT * FROM ")
			.append(M770Extractor.fileCGANR)
			.append(" AS C WHERE A.GRCON = C.GRCON AND  A.CDSRA = C.CDSRA)")
			.toString();
			
		}else{
			sql = new StringBuilder()
					.append("UPDATE ")
					.append(M770Extractor.fileCGMOR)
					.append(" AS A ")
					.append("SET ( A.C770OR, A.DCOMOR) = ")
					.append("( SELECT B.C770AR, B.DSCOAR FROM ")
					.append(M770Extractor.fileCGANR)
					.append(" AS B ")
					.append("WHERE A.GRCOOR = B.GRCOAR AND A.CDSROR = B.CDSRAR) ")
					.append("WHERE A.C770OR = ' ' AND A.DAPGOR BETWEEN ? AND ? ")
					.append("AND EXISTS( SELECT * FROM ")
					.append(M770Extractor.fileCGANR)
					.append(" AS C ")
					.append("WHERE A.GRCOOR = C.GRCOAR AND A.CDSROR = C.CDSRAR)")
					.toString();
		}
	
		try (PreparedStatement ps = StatementFactory.newPreparedStatement(sql)) {
			// inizio anno
			BigDecimal b10000 = new BigDecimal(10000);
			// Same range as in createRecord_D, but by arithmetic: year times 10000 up to that plus
			// 9999, e.g. 1234 gives 12340000 to 12349999.
			BigDecimal dataIniziale = annoFornitura.multiply(b10000);
			// fine anno
			BigDecimal dataFinale = annoFornitura.multiply(b10000).add(new BigDecimal(9999));
			
			ps.setBigDecimal(1, dataIniziale);
			ps.setBigDecimal(2, dataFinale);

			ps.execute();
		} catch (Exception e) {
			String error = String.valueOf(e.getMessage());
			if(e instanceof SQLException){
				error = error.concat(String.valueOf(e.getLocalizedMessage()));
			}
			log.error("Errore in aggiornamento causale CGMOR00F ".concat(error),e);
			throw e;
		}
	}
	
	/**
	 * Entry point taking raw codes. update gates only the Preparazione branch, and the origin
	 * parameters are read only by Copia.
	 */
	public static void invoke(		
			String p_tpel,
			BigDecimal p_anfo, 
			String p_orse, 
			String p_tpin, 
			BigDecimal p_idInvio, 
			BigDecimal p_progInvio,
			BigDecimal p_nufo, 
			BigDecimal p_anfoor, 
			String p_orseor, 
			String p_tpinor, 
			BigDecimal p_nufoor,
			boolean update
	) throws Exception {
		
		// An unknown p_tpel makes fromString return null, and the switch on null throws
		// NullPointerException; an unknown p_tpin fails only once a branch calls a method on it.
		TipoInvio tpin = TipoInvio.fromString(p_tpin);
		
		TipoElab tpEl = TipoElab.fromString(p_tpel);
		
		// Refreshed once before dispatch; the branches then read CompanyFiscalData through its
		// static getters.
		CompanyFiscalData.refresh();
		
		switch (tpEl) {
			case Inserimento:
				extract(p_anfo, p_nufo, p_orse, tpin, p_idInvio, p_progInvio);
				break;
			case Copia:
				Copy(p_anfo, p_nufo, p_orse, tpin, p_idInvio, p_progInvio, p_anfoor, p_nufoor, p_orseor, TipoInvio.fromString(p_tpinor));
				break;
			case Preparazione:
				if(update) {
					prepare(p_anfo, p_nufo, p_orse, tpin, p_idInvio, p_progInvio);
				}
				break;
			case Cancellazione:
				delete(p_anfo, p_nufo, p_orse, tpin);
				break;
			case CreazioneRecordI:
				createSetting(p_anfo, p_orse);
				
				break;
	
			default:
				break;
		}
		
	}
	
	/**
	 * Creates the M770Settings row for the year and os from CompanyFiscalData, refusing when one
	 * exists. The message names the model as Ordinario when os is "O", as Semplificato for any
	 * other non-empty os, and omits the model for an empty os.
	 */
	private static void createSetting(BigDecimal annoFornitura, String os) throws Exception {
		M770Settings rSetting = new M770Settings(annoFornitura, os);
		
		if(!rSetting.isNew()) {
			if(!os.isEmpty()) {
				
				throw new Exception(String.format("Dati aggiuntivi già presenti per l'anno %s del modello %s.", annoFornitura, (os.equals("O") ? "Ordinario" : "Semplificato")));
			}
			else {
				throw new Exception(String.format("Dati aggiuntivi già presenti per l'anno %s.", annoFornitura));
			}
		}
		else {
			rSetting.setAnnoPresentazione770(annoFornitura);
			rSetting.setOrdinarioSemplificato(os);
			rSetting.setCodiceFiscaleIntermediario(CompanyFiscalData.getCFIntermediario());
			rSetting.setDataImpegno(CompanyFiscalData.getDataImpegno());
			rSetting.setImpegnoATrasmettereInViaTelematica(CompanyFiscalData.getImpegnoTrasmissioneTelematica());
			rSetting.setFirmaIntermediario(CompanyFiscalData.getFirmaIntermediario());
			rSetting.setFirmaDelDichiarante(CompanyFiscalData.getFirmaDichiarante());
			rSetting.setInvioAvvisoTelematicoAllIntermediario(CompanyFiscalData.getInvioAvvisoTelematicoIntermediario());
			rSetting.setNumeroDiIscrizioneAllAlboDelCAF(CompanyFiscalData.getNrIscrizioneAlboCAF());
			rSetting.save();
		}
	}
	
}
