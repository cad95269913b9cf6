/*
 * Reads, inserts, updates and deletes the Z record (the closing totals record) of a 770 supply,
 * stored as one row of table C770Z16F that is keyed by four columns: ordinary/simplified flag,
 * send year, send progressive and send type. The keyed constructor looks the row up and sets isNew
 * from whether it was found. saveIt then runs either the INSERT or the UPDATE built once at class
 * load. Rows read through create(ResultSet) and objects made with the no-argument constructor
 * start as new, and the static delete removes a row by the same key without loading it.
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
 * Quadro Z della fornitura 770 (tabella C770Z16F).
 */
public class M770RecordZ extends FiscalityEntity {

	private static final Logger log = Logger.getLogger(M770RecordZ.class);

    private static final String TABLE = "C770Z16F";

    private static final String TIREZZ = "TIREZZ";
    private static final String RCTBZZ = "RCTBZZ";
    private static final String RCTDZZ = "RCTDZZ";
    private static final String RCTIZZ = "RCTIZZ";
    private static final String ORSEZZ = "ORSEZZ";
    private static final String STATZZ = "STATZZ";
    private static final String ANFOZZ = "ANFOZZ";
    private static final String NUFOZZ = "NUFOZZ";
    private static final String TPINZZ = "TPINZZ";

    /**
     * Resolved once when the class is initialised, so every statement below targets the same
     * library-qualified table name; a failure here makes the whole class unusable.
     */
    private static final String fileLibrary = SqlLibrary.getInstance().getFileLibraryName( TABLE );
    private static final String insertInstruction = "INSERT INTO " + fileLibrary + 
      "(" + TIREZZ +", " + RCTBZZ +", " + RCTDZZ +", " + RCTIZZ +", " + ORSEZZ +", " + STATZZ +", " + ANFOZZ +", " + NUFOZZ +", " + TPINZZ +") " + 
      "VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?)";
    /**
     * Key clause bound in the order ORSEZZ, ANFOZZ, NUFOZZ, TPINZZ. getFromDB reuses it, while the
     * update and delete statements repeat the same condition inline.
     */
    private static final String whereInstruction = 
      " WHERE " + ORSEZZ+" = ? AND "+ANFOZZ+" = ? AND "+NUFOZZ+" = ? AND "+TPINZZ+" = ?";
    
    /**
     * Only the five non-key columns are set, so changing a key field and then saving updates the
     * row matching the new key rather than renaming the old one.
     */
    private static final String updateInstruction = "UPDATE " + fileLibrary + 
    	" SET " + TIREZZ+" = ? " + 
               ", " + RCTBZZ+" = ? " + 
               ", " + RCTDZZ+" = ? " + 
               ", " + RCTIZZ+" = ? " + 
               ", " + STATZZ+" = ? " + 
    	" WHERE " + ORSEZZ+" = ? AND "+ANFOZZ+" = ? AND "+NUFOZZ+" = ? AND "+TPINZZ+" = ?";

    private static final String deleteInstruction =
        "DELETE FROM " + fileLibrary +
        " WHERE " + ORSEZZ+" = ? AND "+ANFOZZ+" = ? AND "+NUFOZZ+" = ? AND "+TPINZZ+" = ?";


	private String tiporecord = null;// Tipo del record (valore "Z").
	private BigDecimal numerorecordditipob = null;// Numero totale di record di Tipo B contenuti nella fornitura.
	private BigDecimal numerorecordditipod = null;// Numero totale di record di Tipo D contenuti nella fornitura.
	private BigDecimal numerorecordditipoi = null;// Numero totale di record di Tipo I contenuti nella fornitura.
	private String ordinariosemplificato = null;// Ordinario / Semplificato
	private String statorecord = null;// Stato del record
	private BigDecimal annoinvio = null;// Anno di invio
	private BigDecimal progressivoinvio = null;// Progressivo invio
	private String tipoinvio = null;// Tipo invio

	/**
	 * Chooses INSERT (true) or UPDATE (false) in saveIt.
	 */
	private boolean isNew;

    /**
     * The arguments come in the order year, flag, progressive, type, but getFromDB takes them in
     * WHERE-clause order. When the row exists, every field, including the key, is overwritten with
     * the stored values.
     */
    public M770RecordZ(BigDecimal annoinvio, String ordinariosemplificato, BigDecimal progressivoinvio, String tipoinvio) throws Exception {
        super();
        this.ordinariosemplificato = ordinariosemplificato;
		this.annoinvio = annoinvio;
		this.progressivoinvio = progressivoinvio;
		this.tipoinvio = tipoinvio;
		tiporecord="Z";
		isNew = !getFromDB(ordinariosemplificato, annoinvio, progressivoinvio, tipoinvio);
    }

	/**
	 * Makes an empty new object with no database read, so saveIt will insert unless setNew(false)
	 * is called first.
	 */
	public M770RecordZ() {
        super();
		tiporecord="Z";
		isNew=true;
	}

	public void setData(String tiporecord, BigDecimal numerorecordditipob, BigDecimal numerorecordditipod, BigDecimal numerorecordditipoi, String ordinariosemplificato, String statorecord, BigDecimal annoinvio, BigDecimal progressivoinvio, String tipoinvio){
		this.tiporecord=tiporecord;
		this.numerorecordditipob=numerorecordditipob;
		this.numerorecordditipod=numerorecordditipod;
		this.numerorecordditipoi=numerorecordditipoi;
		this.ordinariosemplificato=ordinariosemplificato;
		this.statorecord=statorecord;
		this.annoinvio=annoinvio;
		this.progressivoinvio=progressivoinvio;
		this.tipoinvio=tipoinvio;
	}

	/**
	 * The result keeps isNew true even though its data came from an existing row, so it needs
	 * setNew(false) before saving as an update.
	 */
	public static M770RecordZ create(ResultSet rs) throws SQLException{
		M770RecordZ rz=new M770RecordZ();
		rz.setData(rs);
		return rz;
	}

	/**
	 * Reads columns by name, so the ResultSet must include all nine columns, as the SELECT * in
	 * getFromDB does.
	 */
	public void setData(ResultSet rs) throws SQLException{

		setData(   rs.getString(TIREZZ)
				,  rs.getBigDecimal(RCTBZZ)
				,  rs.getBigDecimal(RCTDZZ)
				,  rs.getBigDecimal(RCTIZZ)
				,  rs.getString(ORSEZZ)
				,  rs.getString(STATZZ)
				,  rs.getBigDecimal(ANFOZZ)
				,  rs.getBigDecimal(NUFOZZ)
				,  rs.getString(TPINZZ));

	}
	
	/**
	 * Returns true only if a matching row exists. Only the first row is copied into the fields,
	 * and when nothing matches the fields keep the values set before the call.
	 */
	private boolean getFromDB(String ordinariosemplificato, BigDecimal annoinvio, BigDecimal progressivoinvio, String tipoinvio) throws Exception{
		boolean trovato = false;
		
		try {
			ResultSet rs;
			String query = "SELECT * " +
					"FROM " + fileLibrary.concat(whereInstruction);
			
			try (PreparedStatement instr = StatementFactory.newReadOnlyPreparedStatement(query)) {
				instr.setString(1, ordinariosemplificato);
				instr.setBigDecimal(2, annoinvio);
				instr.setBigDecimal(3, progressivoinvio);
				instr.setString(4, tipoinvio);
				rs = instr.executeQuery();
				if (rs.next()){
					trovato = true;
					setData(rs);
				}
				rs.close();
			} catch (Exception e) {
				// String.valueOf turns a null message into the text "null", so the concatenation
				// below cannot throw.
				String errorMessage = String.valueOf(e.getMessage());
				if(e instanceof SQLException){
					SQLException sqle = (SQLException)e;
					errorMessage = errorMessage.concat(String.valueOf(sqle.getLocalizedMessage()));
				}
				log.error( "Errore in reperimento dati da ".concat(TABLE).concat(errorMessage), e);
				e.printStackTrace();
				// The error is logged and then rethrown, so the caller of the constructor still
				// sees the failure.
				throw e;
			}
		}catch (Exception e){
			throw e;
		}
		return trovato;
	}
	
	public String getTipoRecord() {
		return tiporecord;
	}
	public void setTipoRecord(String tiporecord) {
		this.tiporecord = tiporecord;
	}
	public BigDecimal getNumeroRecordDiTipoB() {
		return numerorecordditipob;
	}
	public void setNumeroRecordDiTipoB(BigDecimal numerorecordditipob) {
		this.numerorecordditipob = numerorecordditipob;
	}
	public BigDecimal getNumeroRecordDiTipoD() {
		return numerorecordditipod;
	}
	public void setNumeroRecordDiTipoD(BigDecimal numerorecordditipod) {
		this.numerorecordditipod = numerorecordditipod;
	}
	public BigDecimal getNumeroRecordDiTipoI() {
		return numerorecordditipoi;
	}
	public void setNumeroRecordDiTipoI(BigDecimal numerorecordditipoi) {
		this.numerorecordditipoi = numerorecordditipoi;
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

	/**
	 * Converts the stored status code through Mod770Utils.StatoFornitura.fromString, so its result
	 * depends only on the current string value.
	 */
	public Mod770Utils.StatoFornitura getStatoRecordEnum() {
		return Mod770Utils.StatoFornitura.fromString(statorecord);
	}
	public void setStatoRecord(String statorecord) {
		this.statorecord = statorecord;
	}

	/**
	 * Stores the enum's code string. Passing null throws NullPointerException.
	 */
	public void setStatoRecord(Mod770Utils.StatoFornitura statorecord) {
		this.statorecord = statorecord.getValue();
	}

	public BigDecimal getAnnoinvio() {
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

	public Mod770Utils.TipoInvio getTipoInvioEnum() {
		return Mod770Utils.TipoInvio.fromString(tipoinvio);
	}
	public String getTipoInvio() {
		return tipoinvio;
	}
	public void setTipoInvio(String tipoinvio) {
		this.tipoinvio = tipoinvio;
	}

	/**
	 * Like the status setter, this stores the enum's code and throws NullPointerException on null.
	 */
	public void setTipoInvio(Mod770Utils.TipoInvio tipoinvio) {
		this.tipoinvio = tipoinvio.getValue();
	}

	@Override
	void saveIt() throws Exception {

		// Every value passes through ifNull before binding. Parameters 1 to 9 follow the INSERT
		// column list exactly.
		if(isNew)
			try (PreparedStatement instr = StatementFactory.newPreparedStatement(insertInstruction)) {
				instr.setString(1, ifNull(tiporecord));
				instr.setBigDecimal(2, ifNull(numerorecordditipob));
				instr.setBigDecimal(3, ifNull(numerorecordditipod));
				instr.setBigDecimal(4, ifNull(numerorecordditipoi));
				instr.setString(5, ifNull(ordinariosemplificato));
				instr.setString(6, ifNull(statorecord));
				instr.setBigDecimal(7, ifNull(annoinvio));
				instr.setBigDecimal(8, ifNull(progressivoinvio));
				instr.setString(9, ifNull(tipoinvio));
				instr.execute();
			}catch(Exception e){
				throw e;
			}
		else
			try (PreparedStatement instr = StatementFactory.newPreparedStatement(updateInstruction)) {
				int i = 0;
				// The pre-increment counter binds positions 1 to 9. Status comes fifth because it
				// is the last SET column, and the four key values follow in the WHERE order, e.g.
				// ordinariosemplificato at 6 and tipoinvio at 9.
				instr.setString(++i, ifNull(tiporecord));
				instr.setBigDecimal(++i, ifNull(numerorecordditipob));
				instr.setBigDecimal(++i, ifNull(numerorecordditipod));
				instr.setBigDecimal(++i, ifNull(numerorecordditipoi));
				instr.setString(++i, ifNull(statorecord));
				instr.setString(++i, ifNull(ordinariosemplificato));
				instr.setBigDecimal(++i, ifNull(annoinvio));
				instr.setBigDecimal(++i, ifNull(progressivoinvio));
				instr.setString(++i, ifNull(tipoinvio));
				instr.execute();
			}catch(Exception e){
				throw e;
			}
	}
	
	/**
	 * The signature takes year first, but binding follows the WHERE order: flag at 1, year at 2,
	 * progressive at 3, type at 4. Rows that match nothing are not reported.
	 */
	public static void delete(BigDecimal annoFornitura, String ordinariosemplificato, BigDecimal progressivoInvio, String tipoInvio) throws Exception{
		try (PreparedStatement instr = StatementFactory.newPreparedStatement(deleteInstruction)) {
			int i = 1;
			
			// The post-increment counter starts at 1, so each call binds the current slot and then
			// advances, ending at 5 after four parameters.
			instr.setString(i++, ordinariosemplificato);
			instr.setBigDecimal(i++, annoFornitura);
			instr.setBigDecimal(i++, progressivoInvio);
			instr.setString(i++, tipoInvio);

			instr.execute();
		}catch (Exception e) {
			String errorMessage = String.valueOf(e.getMessage());
			if(e instanceof SQLException){
				SQLException sqle = (SQLException)e;
				errorMessage = errorMessage.concat(String.valueOf(sqle.getLocalizedMessage()));
			}
			log.error("Errore in cancellazione ".concat(TABLE).concat(errorMessage), e);
			e.printStackTrace();
			throw e;
		}
	}

	@Override
	public boolean isNew() {
		return isNew;
	}
	/**
	 * The only way to switch an object between the insert and update paths after it has been
	 * built.
	 */
	public void setNew(boolean isNew) {
		this.isNew = isNew;
	}

	@Override
	String getTable(){
        // Returns the same library-qualified name used in every statement of this class.
        return getFileLibary();
    }
    
    public static String getFileLibary() {
        return fileLibrary;
    }



}
