package it.smi.adex.entity;

import it.smi.adex.utils.mod770.Mod770Utils;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class M770RecordA extends FiscalityEntity {

	private static final Logger log = Logger.getLogger(M770RecordA.class);

	private static final String TABLE = "C770A16F";
	private static final String TIREAA = "TIREAA";
	private static final String CDFOAA = "CDFOAA";
	private static final String TPFOAA = "TPFOAA";
	private static final String CDFIAA = "CDFIAA";
	private static final String PVVFAA = "PVVFAA";
	private static final String NTVFAA = "NTVFAA";
	private static final String SPUTAA = "SPUTAA";
	private static final String ORSEAA = "ORSEAA";
	private static final String STATAA = "STATAA";
	private static final String ANFOAA = "ANFOAA";
	private static final String NUFOAA = "NUFOAA";
	private static final String DTESAA = "DTESAA";
	private static final String TPINAA = "TPINAA";
	private static final String UTENAA = "UTENAA";
	private static final String DATAAA = "DATAAA";
	private static final String MANUAA = "MANUAA";
	

	/**
	 * Resolved once at class load; every SQL string below is built from it, so the library stays
	 * fixed for the life of the class.
	 */
	private static final String fileLibrary = SqlLibrary.getInstance().getFileLibraryName(TABLE);

	/**
	 * Sixteen columns in table order, each with one placeholder; saveIt binds them positionally in
	 * exactly this order.
	 */
	private static final String insertInstruction = new StringBuilder()
		.append("INSERT INTO ").append(fileLibrary)
		.append("(").append(TIREAA)
		.append(", " + CDFOAA)
		.append(", " + TPFOAA)
		.append(", " + CDFIAA)
		.append(", " + PVVFAA)
		.append(", " + NTVFAA)
		.append(", " + SPUTAA)
		.append(", " + ORSEAA)
		.append(", " + STATAA)
		.append(", " + ANFOAA)
		.append(", " + NUFOAA)
		.append(", " + DTESAA)
		.append(", " + TPINAA)
		.append(", " + UTENAA)
		.append(", " + DATAAA)
		.append(", " + MANUAA)
		.append(")")
		.append(" VALUES(")
		.append("?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)").toString();
		
	/**
	 * Shared key filter; its parameter order (ORSEAA, ANFOAA, NUFOAA, TPINAA) differs from the
	 * constructor's argument order, so callers bind ordinarioSemplificato first and the year
	 * second.
	 */
	private static final String whereInstruction  = " WHERE "
		+ ORSEAA + " = ? AND "
		+ ANFOAA + " = ? AND "
		+ NUFOAA + " = ? AND "
		+ TPINAA + " = ?";	

	/**
	 * The four key columns are left out of SET and come last through the WHERE clause, so 12 SET
	 * parameters precede 4 key parameters and an update never rewrites a record's key.
	 */
	private static final String updateInstruction = new StringBuilder()
		.append("UPDATE ").append(fileLibrary)
		.append(" SET " + TIREAA + " = ? ")
		.append(", " + CDFOAA + " = ? ")
		.append(", " + TPFOAA + " = ? ")
		.append(", " + CDFIAA + " = ? ")
		.append(", " + PVVFAA + " = ? ")
		.append(", " + NTVFAA + " = ? ")
		.append(", " + SPUTAA + " = ?")
		.append(", " + STATAA + " = ?")
		.append(", " + DTESAA + " = ?")
		.append(", " + UTENAA + " = ?")
		.append(", " + DATAAA + " = ? ")
		.append(", " + MANUAA + " = ?")
		.append(whereInstruction).toString();
	
	/**
	 * Removes every row matching the key filter.
	 */
	private static final String deleteInstruction = new StringBuilder()
		.append("DELETE FROM ").append(fileLibrary)
		.append(whereInstruction).toString();

	/**
	 * Takes the highest NUFOAA among rows sharing ORSEAA, ANFOAA and TPINAA; used by getNewNuFo.
	 */
	private static final String newNufoInstruction = new StringBuilder()
		.append("SELECT MAX(").append(NUFOAA).append(")")
		.append(" FROM ").append(fileLibrary)
		.append(" WHERE ").append(ORSEAA).append(" = ? ")
		.append("AND ").append(ANFOAA).append(" = ? ")		
		.append("AND ").append(TPINAA).append(" = ?").toString();	

	
	private String tipoRecord = null;
	private String codiceFornitura = null;
	private BigDecimal tipoFornitore = null;
	private String codiceFiscaleFornitore = null;
	private BigDecimal progressivoInvioTelematico = null;
	private BigDecimal numeroTotaleInvii = null;
	private String spazioRiservatoUtente = null;
	private String ordinarioSemplificato = null;
	private String statoRecord = null;
	private BigDecimal annoInvio = null;
	private BigDecimal progressivoInvio = null;
	private BigDecimal dataEstrazione = null;
	private String tipoInvio = null;
	private String utenteManutenzione = null;
	private BigDecimal dataManutenzione = null;
	private String manutenzionato = null;
	
	/**
	 * True makes the next saveIt insert, false makes it update the row matched by the four key
	 * fields; saveIt does not change it, so after an insert setNew(false) is needed before saving
	 * again as an update.
	 */
	private boolean isNew;
	
	/**
	 * costruisce una nuova Testata Modello 770
	 */
	public M770RecordA(){
		super();
		// Only the record type is fixed here; all other fields stay null until set, and saveIt
		// writes those nulls as empty strings or zero through ifNull.
		tipoRecord = "A";
		isNew = true;
	}
	
	/**
	 * costruisce una testata Modello 770 esistente
	 * @param anno770
	 * @param ordSemp
	 * @param numeroFornitura
	 * @param tipoInvio
	 * @throws SQLException
	 */
	public M770RecordA(
			BigDecimal anno770, 
			String ordSemp, 
			BigDecimal numeroFornitura, 
			String tipoInvio) throws SQLException {
		super();
		this.annoInvio = anno770;
		this.ordinarioSemplificato = ordSemp;
		this.progressivoInvio = numeroFornitura;
		this.tipoInvio = tipoInvio;
		tipoRecord = "A";
		// isNew is true when no row matched, so the next save inserts. A failed lookup raises
		// an unchecked exception from getFromDB.
		isNew = !getFromDB(annoInvio, ordinarioSemplificato, progressivoInvio, tipoInvio);
	}
	
	
	/**
	 * Overwrites every field, key fields included, in the table's column order; isNew is not
	 * touched, so loading data does not by itself switch the record to update mode.
	 */
	public void setData(
			String tiporecord, 
			String codicefornitura, 
			BigDecimal tipofornitore, 
			String codicefiscaledelfornitore, 
			BigDecimal progressivoinviotelematico, 
			BigDecimal numerototaleinvii, 
			String spazioriservatoutente, 
			String ordinariosemplificato, 
			String statorecord, 
			BigDecimal annoinvio, 
			BigDecimal progressivoinvio,
			BigDecimal dataestrazione,
			String tipoinvio,
			String utentemanutenzione,
			BigDecimal datamanutenzione,
			String recordmanutenzionato
			) {
		this.tipoRecord = tiporecord; 
		this.codiceFornitura = codicefornitura; 
		this.tipoFornitore = tipofornitore; 
		this.codiceFiscaleFornitore = codicefiscaledelfornitore; 
		this.progressivoInvioTelematico = progressivoinviotelematico; 
		this.numeroTotaleInvii = numerototaleinvii; 
		this.spazioRiservatoUtente = spazioriservatoutente; 
		this.ordinarioSemplificato = ordinariosemplificato; 
		this.statoRecord = statorecord; 
		this.annoInvio = annoinvio; 
		this.progressivoInvio = progressivoinvio;
		this.dataEstrazione = dataestrazione;
		this.tipoInvio = tipoinvio;
		this.utenteManutenzione = utentemanutenzione;
		this.dataManutenzione = datamanutenzione;
		this.manutenzionato = recordmanutenzionato;
	}
	

	public String getTipoRecord() {
		return tipoRecord;
	}

	public void setTipoRecord(String tipoRecord) {
		this.tipoRecord = tipoRecord;
	}
	public String getCodiceFornitura() {
		return codiceFornitura;
	}
	public void setCodiceFornitura(String codiceFornitura) {
		this.codiceFornitura = codiceFornitura;
	}
	public BigDecimal getTipoFornitore() {
		return tipoFornitore;
	}
	public void setTipoFornitore(BigDecimal tipofornitore) {
		this.tipoFornitore = tipofornitore;
	}
	public String getCodiceFiscaleFornitore() {
		return codiceFiscaleFornitore;
	}
	public void setCodiceFiscaleFornitore(String codicefiscaledelfornitore) {
		this.codiceFiscaleFornitore = codicefiscaledelfornitore;
	}
	public BigDecimal getProgressivoInvioTelematico() {
		return progressivoInvioTelematico;
	}
	public void setProgressivoInvioTelematico(
			BigDecimal progressivoInvioTelematico) {
		this.progressivoInvioTelematico = progressivoInvioTelematico;
	}
	public BigDecimal getNumeroTotaleInvii() {
		return numeroTotaleInvii;
	}
	public void setNumeroTotaleInvii(BigDecimal numeroTotaleInvii) {
		this.numeroTotaleInvii = numeroTotaleInvii;
	}
	public String getSpazioRiservatoUtente() {
		return spazioRiservatoUtente;
	}
	public void setSpazioRiservatoUtente(String spazioRiservatoUtente) {
		this.spazioRiservatoUtente = spazioRiservatoUtente;
	}
	public String getOrdinarioSemplificato() {
		return ordinarioSemplificato;
	}
	public void setOrdinarioSemplificato(String ordinarioSemplificato) {
		this.ordinarioSemplificato = ordinarioSemplificato;
	}
	public String getStatoRecord() {
		return statoRecord;
	}
	public void setStatoRecord(String statoRecord) {
		this.statoRecord = statoRecord;
	}
	
	/**
	 * Converts the stored code through Mod770Utils.StatoFornitura.fromString; the string setter
	 * and the enum setter write the same field.
	 */
	public Mod770Utils.StatoFornitura getStatoRecordEnum() {
		return Mod770Utils.StatoFornitura.fromString(statoRecord);
	}
	
	public void setStatoRecord(Mod770Utils.StatoFornitura statoRecord) {
		this.statoRecord = statoRecord.getValue();
	}
	public BigDecimal getAnnoInvio() {
		return annoInvio;
	}
	public void setAnnoInvio(BigDecimal annoInvio) {
		this.annoInvio = annoInvio;
	}
	public BigDecimal getProgressivoInvio() {
		return progressivoInvio;
	}
	public void setProgressivoInvio(BigDecimal progressivoInvio) {
		this.progressivoInvio = progressivoInvio;
	}

	public BigDecimal getDataEstrazione() {
		return dataEstrazione;
	}

	public void setDataEstrazione(BigDecimal dataEstrazione) {
		this.dataEstrazione = dataEstrazione;
	}

	public String getTipoInvio() {
		return tipoInvio;
	}
	
	public Mod770Utils.TipoInvio getTipoInvioEnum() {
		return Mod770Utils.TipoInvio.fromString(tipoInvio);
	}

	public void setTipoInvio(String tipoInvio) {
		this.tipoInvio = tipoInvio;
	}

	public void setTipoInvio(Mod770Utils.TipoInvio tipoInvio) {
		this.tipoInvio = tipoInvio.getValue();
	}

	public String getUtenteManutenzione() {
		return utenteManutenzione;
	}

	public void setUtenteManutenzione(String utenteManutenzione) {
		this.utenteManutenzione = utenteManutenzione;
	}

	public BigDecimal getDataManutenzione() {
		return dataManutenzione;
	}

	public void setDataManutenzione(BigDecimal dataManutenzione) {
		this.dataManutenzione = dataManutenzione;
	}

	public String getManutenzionato() {
		return manutenzionato;
	}

	public void setManutenzionato(String manutenzionato) {
		this.manutenzionato = manutenzionato;
	}




	/**
	 * Runs SELECT * with the key filter and copies the first matching row into the fields; when
	 * nothing matches it returns false and leaves the fields as they were. Errors are logged with
	 * the table name before being wrapped.
	 */
	private boolean getFromDB(BigDecimal anno, String ordSemp, BigDecimal numeroFornitura, String tipoInvio) {
		boolean trovato = false;
		try {
			try (PreparedStatement readSt = StatementFactory.newReadOnlyPreparedStatement("SELECT * FROM " + fileLibrary + whereInstruction)) {
				// Bound in whereInstruction order: ORSEAA, ANFOAA, NUFOAA, TPINAA.
				readSt.setString(1, ordSemp);
				readSt.setBigDecimal(2, anno);
				readSt.setBigDecimal(3, numeroFornitura);
				readSt.setString(4, tipoInvio);
				ResultSet rs = readSt.executeQuery();
				// Only the first row is read; any further matches are ignored.
				if (rs.next()) {
					trovato = true;
					setData(rs);
				} 
				rs.close();
				
			}
		} catch (Exception e) {
			// The SQL message is appended to the generic one; String.valueOf turns a null message
			// into the text null instead of failing.
			String msg = String.valueOf(e.getMessage());
			if (e instanceof SQLException) {
				msg = msg.concat(String.valueOf(((SQLException) e).getLocalizedMessage()));
			}
			log.error("Errore in reperimento dati da ".concat(TABLE).concat(msg), e);
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		return trovato;
	}

	/**
	 * Reads by column name from the row the ResultSet currently points at, so the caller must
	 * already have called next(); isNew is left unchanged.
	 */
	public void setData(ResultSet rs) throws SQLException {
		this.setData(
				rs.getString(TIREAA),  
				rs.getString(CDFOAA),  
				rs.getBigDecimal(TPFOAA),  
				rs.getString(CDFIAA),  
				rs.getBigDecimal(PVVFAA),  
				rs.getBigDecimal(NTVFAA),  
				rs.getString(SPUTAA),  
				rs.getString(ORSEAA),  
				rs.getString(STATAA),  
				rs.getBigDecimal(ANFOAA),  
				rs.getBigDecimal(NUFOAA),  
				rs.getBigDecimal(DTESAA),  
				rs.getString(TPINAA),  
				rs.getString(UTENAA),  
				rs.getBigDecimal(DATAAA),  
				rs.getString(MANUAA)
				);
	}

	@Override
	void saveIt() throws Exception {
		if (isNew) {
			try (PreparedStatement ps = StatementFactory.newPreparedStatement(insertInstruction)) {
				int i = 0;				
				ps.setString(++i, ifNull(tipoRecord));	//TIREAA
				// When no supply code was set, it is derived from the year and stays in the field.
				// Before 2016 (compareTo returns -1) it is 77016 for O and 77S16 otherwise; from
				// 2016 on it is 770 plus the last two digits of year + 1. For example, 2017 gives
				// 2018, then 18, then 77018. annoInvio, and before 2016 ordinarioSemplificato,
				// must be non-null here.
				if (codiceFornitura == null) {
					if (annoInvio.compareTo(new BigDecimal(2016)) == -1) {
						if (ordinarioSemplificato.equals("O")) {
							codiceFornitura = "77016";
						} else {
							codiceFornitura = "77S16";
						}						
					} else {
						codiceFornitura = "770".concat(annoInvio.add(BigDecimal.ONE).toString().substring(2));
					}
				}				
				ps.setString(++i, ifNull(codiceFornitura));				//CDFOAA
				ps.setBigDecimal(++i, ifNull(tipoFornitore));			//TPFOAA
				ps.setString(++i, ifNull(codiceFiscaleFornitore));		//CDFIAA
				ps.setBigDecimal(++i, ifNull(progressivoInvioTelematico));	//PVVFAA
				ps.setBigDecimal(++i, ifNull(numeroTotaleInvii));		//NTVFAA
				ps.setString(++i, ifNull(spazioRiservatoUtente));		//SPUTAA
				ps.setString(++i, ifNull(ordinarioSemplificato));		//ORSEAA
				ps.setString(++i, ifNull(statoRecord));					//STATAA
				ps.setBigDecimal(++i, ifNull(annoInvio));				//ANFOAA
				ps.setBigDecimal(++i, ifNull(progressivoInvio));				//NUFOAA
				ps.setBigDecimal(++i, ifNull(dataEstrazione));			//DTESAA
				ps.setString(++i, ifNull(tipoInvio));					//TPINAA
				ps.setString(++i, ifNull(utenteManutenzione));			//UTENAA
				ps.setBigDecimal(++i, ifNull(dataManutenzione));		//DATAAA
				ps.setString(++i, ifNull(manutenzionato));				//MANUAA
				ps.execute();	
			} catch (Exception e) {
				throw e;
			}	
		} else {
			// Binds the 12 SET values first, then the key in WHERE order, so the key fields select
			// the row and are never rewritten.
			try (PreparedStatement ps = StatementFactory.newPreparedStatement(updateInstruction)) {
				int i = 0;				
				ps.setString(++i, ifNull(tipoRecord));						//TIREAA
				ps.setString(++i, ifNull(codiceFornitura));					//CDFOAA
				ps.setBigDecimal(++i, ifNull(tipoFornitore));				//TPFOAA
				ps.setString(++i, ifNull(codiceFiscaleFornitore));			//CDFIAA
				ps.setBigDecimal(++i, ifNull(progressivoInvioTelematico));	//PVVFAA
				ps.setBigDecimal(++i, ifNull(numeroTotaleInvii));			//NTVFAA
				ps.setString(++i, ifNull(spazioRiservatoUtente));			//SPUTAA
				ps.setString(++i, ifNull(statoRecord));						//STATAA
				ps.setBigDecimal(++i, ifNull(dataEstrazione));				//DTESAA
				
				// The maintenance user is replaced with the connection's AS400 user id before
				// binding and keeps that value afterwards; the insert path stores whatever the
				// caller set.
				utenteManutenzione = StatementFactory.getAS400().getUserId();
				ps.setString(++i, ifNull(utenteManutenzione));			//UTENAA
				ps.setBigDecimal(++i, ifNull(dataManutenzione));			//DATAAA manutenzione 
				
				ps.setString(++i, ifNull(manutenzionato));					//MANUAA
				// Key parameters must follow the SET list in this exact order to match
				// whereInstruction.
				ps.setString(++i, ifNull(ordinarioSemplificato));			//ORSEAA
				ps.setBigDecimal(++i, ifNull(annoInvio));					//ANFOAA
				ps.setBigDecimal(++i, ifNull(progressivoInvio));			//NUFOAA
				ps.setString(++i, ifNull(tipoInvio));						//TPINAA
				ps.execute();	
			} catch (Exception e) {
				throw e;
			}					
		}
	}

	
	/**
	 * restituisce il prossimo "numero fornitura" da attribuire, sottoforma di BigDecimal
	 * @param annoFornitura
	 * @param os
	 * @return BigDecimal
	 */
	public static BigDecimal getNewNuFo(BigDecimal annoFornitura, String os, String tpin) {
		// The next number is MAX(NUFOAA) + 1 among rows with the same ordinarioSemplificato, year
		// and tipo. For example, a maximum of 3 gives 4. It returns 1 when MAX is null (no rows);
		// a failed query raises an unchecked exception.
		BigDecimal nuOve = null;
		
		try (PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(newNufoInstruction)) {
			ps.setString(1, os);
			ps.setBigDecimal(2, annoFornitura);
			ps.setString(3, tpin);
			ResultSet rs = ps.executeQuery();
			// SELECT MAX without GROUP BY returns a single row, so the branch depends on whether
			// that value is null.
			if (rs.next() && rs.getBigDecimal(1) == null) {
				nuOve = BigDecimal.ONE;
			} else {
				nuOve = rs.getBigDecimal(1).add(BigDecimal.ONE);
			}
		} catch (Exception e) {
			String msg = String.valueOf(e.getMessage());
			if (e instanceof SQLException) {
				msg = msg.concat(String.valueOf(((SQLException)e).getLocalizedMessage()));
			}
			log.error("Errore in reperimento nuovo numero fornitura".concat(msg), e);
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		return nuOve;
	}
	
	/* (non-Javadoc)
	 * @see it.smi.adex.entity.FiscalityEntity#isNew()
	 */
	@Override
	public boolean isNew() {
		return isNew;
	}

	/**
	 * esegue la cancellazione di un record in cascata 
	 * (cancella anche record B e D, ed eventualmente I e Z se presenti)
	 * @param os
	 * @throws Exception
	 */
	public static void deleteCascade(BigDecimal annoFornitura,	String os, BigDecimal numeroFornitura, String tpin) throws Exception {
		StringBuilder errors = new StringBuilder();
		try {
			delete(annoFornitura, os, numeroFornitura, tpin);
		} catch (Exception e) {
			e.printStackTrace();
			log.error(e.getMessage(), e);
			errors.append(e.getMessage());
		}
		try {
			M770RecordB.delete(annoFornitura, os, numeroFornitura, tpin);
		} catch (Exception e) {
			e.printStackTrace();
			log.error(e.getMessage(), e);
			errors.append(e.getMessage());
		}
		try {
			M770RecordD.delete(annoFornitura, os, numeroFornitura, tpin);
		} catch (Exception e) {
			e.printStackTrace();
			log.error(e.getMessage(), e);
			errors.append(e.getMessage());
		}
		
		try {
			M770RecordI.delete(annoFornitura, os, numeroFornitura, tpin);
		} catch (Exception e) {
			e.printStackTrace();
			log.error(e.getMessage(), e);
			errors.append(e.getMessage());
		}		
		try {
			M770RecordZ.delete(annoFornitura, os, numeroFornitura, tpin);
		} catch (Exception e) {
			e.printStackTrace();
			log.error(e.getMessage(), e);
			errors.append(e.getMessage());
		}
		if (errors.length() > 0)	throw new Exception(errors.toString());
	}
	
	/**
	 * cancella un record in base all'Ordinario Semplificato e al suo numero assoluto
	 * @param os
	 * @throws Exception
	 */
	public static void delete(BigDecimal annoFornitura,	String os, BigDecimal numeroFornitura, String tpin) throws Exception {
		// Binds os first to match whereInstruction, then year, number and tipo; a key with no rows
		// deletes nothing without error. Failures are logged and rethrown unchanged.
		try (PreparedStatement ps = StatementFactory.newPreparedStatement(deleteInstruction)) {
			int i = 1;
			ps.setString(i, os);
			ps.setBigDecimal(++i, annoFornitura);
			ps.setBigDecimal(++i, numeroFornitura);
			ps.setString(++i, tpin);
			ps.execute();	
		} catch (Exception e) {
			String msg = String.valueOf(e.getMessage());
			if (e instanceof SQLException) {
				msg = msg.concat(String.valueOf(((SQLException)e).getLocalizedMessage()));
			}
			log.error("Errore in cancellazione ".concat(TABLE).concat(msg), e);			
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * @param isNew the isNew to set
	 */
	public void setNew(boolean isNew) {
		this.isNew = isNew;
	}

	/**
	 * Uses this record's own key fields, so they must be set, by loading or setData, before the
	 * call.
	 */
	public void deleteCascade() throws Exception {
		deleteCascade(this.annoInvio, this.ordinarioSemplificato, this.progressivoInvio, this.tipoInvio);
		
	}

	/**
	 * @return the fileLibrary
	 */
	public static String getFileLibary() {
		return fileLibrary;
	}

	/**
	 * Allestisce un record M770RecordA utilizzando un recordset
	 * @param rs
	 * @return
	 * @throws SQLException
	 */
	public static M770RecordA create(ResultSet rs) throws SQLException {
		// Built through the no-argument constructor, so the result has isNew true even though its
		// data came from the database; call setNew(false) before saving it as an update. rs must
		// already be positioned on a row.
		M770RecordA ra = new M770RecordA();
		ra.setData(rs);
		return ra;
	}

	@Override
	String getTable() {
		// Returns the library-qualified name, which FiscalityEntity.save puts into its error
		// message.
		return getFileLibary();
	}

}
