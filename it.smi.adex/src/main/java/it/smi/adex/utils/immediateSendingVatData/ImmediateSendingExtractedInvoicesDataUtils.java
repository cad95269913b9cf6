/*
 * Keeps invoice rows prepared for immediate VAT sending up to date: detail rows in CGETB00F, keyed
 * by year, month, VAT type, prog, tpGi, aaPr, nonp and annulment, and header rows in CGETA00F,
 * keyed by the first four. Single-row methods suspend or restore a detail row, confirm its customs
 * account, or clear its sending status. AggiornaStatoRecordA rolls the details of one header up
 * into STATAA. confermaDoganaEstratta writes the customs flag and account, then calls okPressed,
 * which rewrites the same row with registry data for that account.
 */
package it.smi.adex.utils.immediateSendingVatData;

import it.smi.adex.Messages;
import it.smi.adex.enums.TipoManutenzione;
import it.smi.adex.utils.FiscalityEnvironment;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Objects;

import org.apache.log4j.Logger;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

@SuppressWarnings("rawtypes")
public class ImmediateSendingExtractedInvoicesDataUtils {

	private final static Logger log = Logger.getLogger(ImmediateSendingExtractedInvoicesDataUtils.class);

	/**
	 * Table names get their library prefix from SqlLibrary on each call. They are public and
	 * non-final, but AggiornaStatoRecordA and okPressed pass literal names, so reassigning a field
	 * does not reach those queries.
	 */
	public static String CGETB00F = "CGETB00F";

	public static String CGETA00F = "CGETA00F";

	public static String CGANA00F = "CGANA00F";

	public static String fornitoreSel = "";

	public static String descrFornitoreSel = "";



	/**
	 * Reads the row's MANUBB flag and then writes the mapped flag back with a second statement.
	 * Suspending turns Manutenzionato into ManutenzionatoSospeso and any other unsuspended flag
	 * into Sospeso. Restoring turns ManutenzionatoSospeso into Manutenzionato and any other
	 * suspended flag into NonManutenzionato. A request that would not change the state throws a
	 * plain Exception to the caller, while SQL errors are logged and give false.
	 */
	public static boolean sospendiRipristinaDocumento(boolean sospendi, BigDecimal year, BigDecimal month, String type, BigDecimal prog, String tpGi, String aaPr, BigDecimal nonp, BigDecimal annulment) throws Exception{
		PreparedStatement ps = null;
		try{
			String sql;
			//Prende il flag manutenzionato corrente
			sql = new StringBuilder().append(
					"select MANUBB from ")
					.append(SqlLibrary.getInstance().getFileLibraryName(
							CGETB00F))
							.append(" where ANNOBB = ? and MESEBB = ? and TPIVBB = ? AND PROGBB = ? AND TPGIBB = ? AND ")
							.append("AAPRBB = ? AND NONPBB = ?  AND ANNUBB = ?")
							.toString();
			ps = StatementFactory
					.newPreparedStatement(sql);
			ps.setBigDecimal(1, year);
			ps.setBigDecimal(2, month);
			ps.setString(3, type);
			ps.setBigDecimal(4, prog);
			ps.setString(5, tpGi);
			ps.setString(6, aaPr);
			ps.setBigDecimal(7, nonp);
			ps.setBigDecimal(8, annulment);
			ResultSet rs = ps.executeQuery();
			rs.next();
			String manu = rs.getString(1);
			rs.close();
			// Closed and nulled so that the finally block does not act on a statement that is
			// already released, since ps is then reused for the update.
			ps.close();
			rs = null;
			ps = null;
			String newManu = null;
			if(sospendi){
				//Sospende
				if(TipoManutenzione.fromString(manu).isSospeso())
					throw new Exception("Non è possibile Sospendere il documento perchè è già Sospeso");
				// Example: a Manutenzionato row becomes ManutenzionatoSospeso, so restoring it
				// later gives back Manutenzionato rather than NonManutenzionato.
				if(manu.equals(TipoManutenzione.Manutenzionato.getFlag()))
					newManu = TipoManutenzione.ManutenzionatoSospeso.getFlag();
				else
					newManu = TipoManutenzione.Sospeso.getFlag();
			} else {
				//Ripristina
				if(!TipoManutenzione.fromString(manu).isSospeso())
					throw new Exception("Non è possibile Ripristinare il documento perchè NON è Sospeso");
				if(manu.equals(TipoManutenzione.ManutenzionatoSospeso.getFlag()))
					newManu = TipoManutenzione.Manutenzionato.getFlag();
				else
					newManu = TipoManutenzione.NonManutenzionato.getFlag();
			}

			sql = new StringBuilder().
					append("update ")
					.append(SqlLibrary.getInstance().getFileLibraryName(CGETB00F))
					.append(" SET MANUBB = ? ")
					.append(" where ANNOBB = ? AND MESEBB = ? and TPIVBB = ? and PROGBB = ? AND ")
					.append("TPGIBB = ? AND AAPRBB = ? AND NONPBB = ? AND ANNUBB = ?")
					.toString();
			ps = StatementFactory.newPreparedStatement(sql);
			ps.setString(1, newManu);
			ps.setBigDecimal(2, year);
			ps.setBigDecimal(3, month);
			ps.setString(4, type);
			ps.setBigDecimal(5, prog);
			ps.setString(6, tpGi);
			ps.setString(7, aaPr);
			ps.setBigDecimal(8, nonp);
			ps.setBigDecimal(9, annulment);
			ps.execute();
			ps.close();
			ps = null;
		} catch (SQLException e) {
			log.error("Errore in sospendi/ripristina documento: " + e);
			return false;
		} finally {
			StatementFactory.close(ps);
		}
		return true;
	}

	/**
	 * Sets DOGABB to S and stores dogana in CONTBB for one detail row, then hands over to
	 * okPressed for the registry fields. With an empty errobb, STATBB is also blanked and DENCBB
	 * takes descdogana; with an error code present, both columns keep their values. conferma and
	 * conto are only forwarded.
	 */
	public static boolean confermaDoganaEstratta (Boolean conferma, BigDecimal year, BigDecimal month, String type, BigDecimal prog, String tpGi, String aaPr, BigDecimal nonp, String conto, BigDecimal annulment, String errobb, String manu, String dogana, String descdogana) throws Exception {

		PreparedStatement ps = null;

		try {

			String sql ;
			String newManu="";
			if(errobb.equals("")){
				sql = new StringBuilder().append("update ")
						.append(SqlLibrary.getInstance().getFileLibraryName(CGETB00F))
						.append(" SET DOGABB = ?, STATBB = ?, MANUBB = ?, CONTBB = ?, DENCBB = ? ")
						.append(" where ANNOBB = ? AND MESEBB = ? and TPIVBB = ? and PROGBB = ? AND")
						.append(" TPGIBB = ? AND AAPRBB = ? AND NONPBB = ? AND ANNUBB = ?")
						.toString();
				ps = StatementFactory
						.newPreparedStatement(sql);
				//dogana a S
				if(manu.equals(TipoManutenzione.NonManutenzionato.getFlag()))
					newManu = TipoManutenzione.Manutenzionato.getFlag();
				// The MANUBB mapping, repeated in the other branch and in okPressed, sends both
				// unsuspended flags to Manutenzionato and both suspended flags to
				// ManutenzionatoSospeso. Any other flag leaves newManu empty, and that empty value
				// is what gets written.
				if(manu.equals(TipoManutenzione.Manutenzionato.getFlag()))
					newManu = TipoManutenzione.Manutenzionato.getFlag();
				if(manu.equals(TipoManutenzione.Sospeso.getFlag()))
					newManu = TipoManutenzione.ManutenzionatoSospeso.getFlag();
				if(manu.equals(TipoManutenzione.ManutenzionatoSospeso.getFlag()))
					newManu = TipoManutenzione.ManutenzionatoSospeso.getFlag();

				ps.setString(1, "S");
				ps.setString(2,"");
				ps.setString(3, newManu);
				ps.setString(4,dogana);
				ps.setString(5,descdogana);
				ps.setBigDecimal(6, year);
				ps.setBigDecimal(7, month);
				ps.setString(8, type);
				ps.setBigDecimal(9, prog);
				ps.setString(10, tpGi);
				ps.setString(11, aaPr);
				ps.setBigDecimal(12, nonp);
				ps.setBigDecimal(13, annulment);

			} else {
				sql = new StringBuilder().append("update ")
						.append(SqlLibrary.getInstance().getFileLibraryName(CGETB00F))
						.append(" SET DOGABB = ?, MANUBB = ?, CONTBB = ?")
						.append(" where ANNOBB = ? AND MESEBB = ? and TPIVBB = ? and PROGBB = ? AND ")
						.append("TPGIBB = ? AND AAPRBB = ? AND NONPBB = ? AND ANNUBB = ? ")
						.toString();

				ps = StatementFactory.newPreparedStatement(sql);
				if(manu.equals(TipoManutenzione.NonManutenzionato.getFlag()))
					newManu = TipoManutenzione.Manutenzionato.getFlag();
				if(manu.equals(TipoManutenzione.Manutenzionato.getFlag()))
					newManu = TipoManutenzione.Manutenzionato.getFlag();
				if(manu.equals(TipoManutenzione.Sospeso.getFlag()))
					newManu = TipoManutenzione.ManutenzionatoSospeso.getFlag();
				if(manu.equals(TipoManutenzione.ManutenzionatoSospeso.getFlag()))
					newManu = TipoManutenzione.ManutenzionatoSospeso.getFlag();
				ps.setString(1, "S");
				ps.setString(2, newManu);
				ps.setString(3, dogana);
				ps.setBigDecimal(4, year);
				ps.setBigDecimal(5, month);
				ps.setString(6, type);
				ps.setBigDecimal(7, prog);
				ps.setString(8, tpGi);
				ps.setString(9, aaPr);
				ps.setBigDecimal(10, nonp);
				ps.setBigDecimal(11, annulment);	
			}


			ps.execute();
			ps.close();
			ps = null;

		} catch (SQLException e) {
			log.error("Errore in conferma dogana estratta " + e);
			return false;
		} finally {
			StatementFactory.close(ps);        
		}

		//Cosa fare quando premo il bottone Ok 

		okPressed(conferma, year, month, type, prog, tpGi, aaPr, nonp, conto, annulment, errobb, manu, dogana, descdogana);

		// A failed update returns false before okPressed runs, and an SQL failure inside okPressed
		// surfaces as a RuntimeException, so true means both writes succeeded.
		return true;
	}

	/**
	 * Derives the header status from the detail rows whose MANUBB is neither X nor Y. Any customs
	 * anomaly (DOGABB = A) or any STATBB = A gives A. Otherwise the smallest STATBB string,
	 * trimmed, is used, and with no such details the status is empty. Example: details with STATBB
	 * B, C and D give B. Details are matched on year, month, type and prog only, so every tpGi,
	 * aaPr, nonp and annulment variant counts.
	 */
	public static boolean AggiornaStatoRecordA(BigDecimal year, BigDecimal month, String type, BigDecimal prog){

		PreparedStatement ps = null;
		ResultSet rs=null;
		Statement st = null;
		String sql = "";
		String sql2 = "";
		String sql3 = "";
		String stateA = "";
		int anomDoga=0;
		int countAnomalia=0;
		// apici raddoppiati per usare il tipo dentro il letterale SQL
		String safeType = String.valueOf(type).replace("'", "''");

		// year, month and prog go into the SQL text through BigDecimal.toString. A null type
		// becomes the text null through String.valueOf, so the selects then look for TPIVBB =
		// 'null', while the final update binds a real null.
		try{
			// Calcola lo stato del record A dai record B associati (esclusi i manutenzionati X, Y)

			// Cerco se ci sono almeno 1 dogana = A (almeno 1 anomalia di dogana):
			sql = new StringBuilder()
					.append("select count(DOGABB) as DOGABB from ")
					.append(SqlLibrary.getInstance().getFileLibraryName("CGETB00F"))  
					.append(" where DOGABB = 'A' AND MANUBB NOT IN ('X', 'Y') AND ANNOBB = ")
					.append(year)
					.append(" and MESEBB = ")
					.append(month)
					.append(" ")
					.append(" and TPIVBB = '")
					.append(safeType)
					.append("' ")
					.append(" AND PROGBB = ")
					.append(prog)
					.toString();

			st = StatementFactory.newReadOnlyStatement();
			rs = st.executeQuery(sql);
			if (rs.next()) {
				anomDoga=rs.getInt("DOGABB");
				if(anomDoga > 0){
					stateA = "A";
				}
			}
			// A positive anomaly count already fixes stateA to A, so both later queries are
			// skipped.
			if(anomDoga == 0){
				// Se non ci sono anomalie di dogana cerco i record B con stato A, altrimenti prendo lo stato minimo
				sql2 = new StringBuilder()
						.append("select COUNT(STATBB) as STATBB from ")
						.append(SqlLibrary.getInstance().getFileLibraryName("CGETB00F"))
						.append(" where ANNOBB = ")
						.append(year)
						.append(" and MESEBB = ")
						.append(month)
						.append(" ")
						.append(" and TPIVBB = '")
						.append(safeType)
						.append("' ")
						.append(" AND PROGBB = ")
						.append(prog)
						.append(" AND MANUBB NOT IN ('X' , 'Y')")
						.append(" AND STATBB = 'A'")
						.toString();

				// Each earlier cursor and statement is closed before the next query, leaving only
				// the last pair for the finally block.
				rs.close();
				st.close();
				st = StatementFactory.newReadOnlyStatement();
				rs = st.executeQuery(sql2);  
				if (rs.next()) {
					countAnomalia=rs.getInt("STATBB");
					if(countAnomalia > 0){
						stateA = "A";
					}else{
						sql3 = new StringBuilder()
								.append("select min(STATBB) as STATBB from ")
								.append(SqlLibrary.getInstance().getFileLibraryName("CGETB00F"))
								.append(" where ANNOBB = ")
								.append(year)
								.append(" and MESEBB = ")
								.append(month)
								.append(" ")
								.append(" and TPIVBB = '")
								.append(safeType)
								.append("' ")
								.append(" AND PROGBB = ")
								.append(prog)
								.append(" AND MANUBB NOT IN ('X' , 'Y')")
								.toString();

						rs.close();
						st.close();
						st = StatementFactory.newReadOnlyStatement();
						rs = st.executeQuery(sql3);  
						if (rs.next()) {
							// MIN over no rows returns one NULL row, which leaves stateA empty.
							// trim turns a blank status into an empty string as well.
							if(rs.getString("STATBB") != null){
								stateA = rs.getString("STATBB").trim();  
							}
						}
					}
				}


			}
		}
		catch (SQLException e) {
			return false;
		} finally {
			StatementFactory.close(ps);        
			StatementFactory.close(rs, st);
		}


		// The write runs in its own try, after every read has succeeded. An empty stateA still
		// overwrites STATAA.
		try { 
			ps = StatementFactory
					.newPreparedStatement(
							new StringBuilder().append(
									"update ").append(
											SqlLibrary.getInstance().getFileLibraryName(CGETA00F)).append(
													" set STATAA = ? ")
													.append(
															" where ANNOAA = ? and MESEAA = ? and TPIVAA = ? and PROGAA = ?")
															.toString());
			ps.setString(1,stateA);
			ps.setBigDecimal(2, year);
			ps.setBigDecimal(3, month);
			ps.setString(4, type);
			ps.setBigDecimal(5, prog);
			ps.execute();
		} catch (SQLException e) {
			log.error("Errore in aggiornamento stato record A: " + e);
			return false;
		} finally {
			try{
				if (ps != null && !ps.isClosed())
					ps.close();
			}catch(SQLException e){
				log.error("Errore in chiusura cursore statement - aggiornamento stato record A: " + e);
			}
		}

		return true;
	}


	/**
	 * Aggiorna il record B con i dati anagrafici della dogana indicata e imposta la dogana a S.
	 */

	protected static void okPressed(Boolean conferma, BigDecimal year, BigDecimal month, String type, BigDecimal prog, String tpGi, String aaPr, BigDecimal nonp, String conto, BigDecimal annulment, String errobb, String manu, String dogana, String descdogana) {

		final BigDecimal year1 = year;
		final BigDecimal month1 = month;
		final String type1 = type;
		final BigDecimal prog1 = prog;
		final String tpGi1 = tpGi;
		final String aaPr1 = aaPr;
		final BigDecimal nonp1 = nonp;
		final BigDecimal annulment1 = annulment;
		final String manu1 = manu;
		final String dogana1 = dogana;


		PreparedStatement ps = null;
		PreparedStatement psCgmovC=null;
		ResultSet rs = null;
		PreparedStatement ps2 = null;
		try {


			String sql = "";
			String sql1 = "";

			// Parameters 4 to 7 fill the NICOBB, CICOBB, TPCOBB and IDCOBB group, and 8 to 11 fill
			// the NIEMBB, CIEMBB, TPEMBB and IDEMBB group. Both groups receive the same values
			// below, and 12 to 19 are the row key.
			sql = new StringBuilder().append("update  ")
					.append(SqlLibrary.getInstance().getFileLibraryName(CGETB00F))
					.append(" SET CONTBB = ?, DENCBB = ?, MANUBB = ?, DOGABB = 'S', NICOBB = ?, CICOBB = ?, TPCOBB = ?, IDCOBB = ?,")
					.append(" NIEMBB = ?, CIEMBB = ?, TPEMBB = ?, IDEMBB = ?")
					.append(" where ANNOBB = ? AND MESEBB = ? and TPIVBB = ? and PROGBB = ? ")
					.append("AND TPGIBB = ? AND AAPRBB = ? AND NONPBB = ? AND ANNUBB = ?")
					.toString();


			// Looks up dogana as CONTCA. The LEFT JOINs keep the row when CGANA01F or CGPCO00F has
			// no match, leaving their columns null, and the Objects.toString defaults below turn
			// those nulls into empty text.
			sql1 = new StringBuilder()
					.append("select * from ")
					.append(SqlLibrary.getInstance().getFileLibraryName("CGANA00F"))
					.append(" LEFT JOIN ")
					.append(SqlLibrary.getInstance().getFileLibraryName("CGANA01F"))
					.append(" ON CONTCA = CONTCB")
					.append(" LEFT JOIN ")
					.append(SqlLibrary.getInstance().getFileLibraryName("CGPCO00F"))                                                  
					.append(" ON CONTCA = CONTCP")
					.append(" WHERE CONTCA = ?")
					.toString();

			ps = StatementFactory.newPreparedStatement(sql);

			psCgmovC =  StatementFactory.newPreparedStatement(sql1);
			psCgmovC.setString(1, dogana);

			rs= psCgmovC.executeQuery();

			// Computed from the same manu value that confermaDoganaEstratta mapped, so MANUBB is
			// written again with the value that update just stored.
			String newManu="";
			if(manu1.equals(TipoManutenzione.NonManutenzionato.getFlag()))
				newManu = TipoManutenzione.Manutenzionato.getFlag();
			if(manu1.equals(TipoManutenzione.Manutenzionato.getFlag()))
				newManu = TipoManutenzione.Manutenzionato.getFlag();
			if(manu1.equals(TipoManutenzione.Sospeso.getFlag()))
				newManu = TipoManutenzione.ManutenzionatoSospeso.getFlag();
			if(manu1.equals(TipoManutenzione.ManutenzionatoSospeso.getFlag()))
				newManu = TipoManutenzione.ManutenzionatoSospeso.getFlag();

			rs.next();

			String cisoca = rs.getString("CISOCA");
			String pivaca = rs.getString("PIVACA");
			String rin4ca = rs.getString("RIN4CA");
			String denominazione="";

			// When PEFSCA is X, the name is first name plus surname from CGANA01F, each trimmed
			// and null taken as empty; otherwise the CGPCO00F description is used. Example: a
			// padded first name and a null surname give the trimmed first name followed by one
			// space.
			if(rs.getString("PEFSCA").equals("X")){  	
				denominazione=Objects.toString(rs.getString("NOMSCB"), "").trim()+ " " + Objects.toString(rs.getString("COGSCB"), "").trim();
			}																										    
			else {
				denominazione=Objects.toString(rs.getString("DSCOCP"), "").trim();                   	
			}

			// This DENCBB value replaces the descdogana written just before by
			// confermaDoganaEstratta.
			ps.setString(1,dogana1);
			ps.setString(2,denominazione);
			ps.setString(3,newManu);
			ps.setBigDecimal(12, year1);
			ps.setBigDecimal(13, month1);
			ps.setString(14, type1);
			ps.setBigDecimal(15, prog1);
			ps.setString(16, tpGi1);
			ps.setString(17, aaPr1);
			ps.setBigDecimal(18, nonp1);
			ps.setBigDecimal(19, annulment1);

			// For country ES, only the first nine characters of PIVACA go into both NI columns and
			// the other six columns get a single blank. PIVACA must then hold at least nine
			// characters, or substring throws StringIndexOutOfBoundsException out of this method.
			// Otherwise, NI is blank and CI, TP and ID take the country, the trimmed RIN4CA and
			// the full PIVACA.
			if(cisoca.equals("ES")){
				ps.setString(4, pivaca.substring(0, 9));
				ps.setString(8, pivaca.substring(0, 9));
				ps.setString(5, " ");
				ps.setString(9, " ");
				ps.setString(6, " ");
				ps.setString(10, " ");
				ps.setString(7, " ");
				ps.setString(11, " ");					
			}
			else {
				ps.setString(4,  " ");
				ps.setString(8,  " ");
				ps.setString(5, cisoca);	 
				ps.setString(9, cisoca);
				ps.setString(6, rin4ca.trim());
				ps.setString(10, rin4ca.trim());	 
				ps.setString(7, pivaca);
				ps.setString(11, pivaca);

			}

			ps.execute();
			ps.close();
			ps = null;
			psCgmovC.close();
			psCgmovC = null;


		}
		catch (SQLException e) {
			// The SQLException is logged and rethrown, so the caller does not return true.
			log.error("Errore in aggiornamento dati dogana: " + e);
			throw new RuntimeException(e);
		} finally {
			StatementFactory.close(ps);
			StatementFactory.close(rs);
			StatementFactory.close(psCgmovC);
			StatementFactory.close(ps2);
		}

	}

	
	/**
	 * Writes a single blank into STATBB and NMFLBB of one detail row matched on the full
	 * eight-column key. The header status in CGETA00F is not recomputed here.
	 */
	public static boolean annullaInvio(BigDecimal year, BigDecimal month, String type, BigDecimal prog, String tpGi, String aaPr, BigDecimal nonp, BigDecimal annulment) {
		PreparedStatement ps = null;
		try {
			String sql = "";
			sql = new StringBuilder()
					.append("update  ")
					.append(SqlLibrary.getInstance().getFileLibraryName(CGETB00F))
					.append(" SET STATBB = ' ', NMFLBB = ' ' ")										
					.append(" where ANNOBB = ? and MESEBB = ? and TPIVBB = ? AND PROGBB = ? AND TPGIBB = ? AND ")
					.append("AAPRBB = ? AND NONPBB = ?  AND ANNUBB = ?")
					.toString();
			ps = StatementFactory.newPreparedStatement(sql);
			ps.setBigDecimal(1, year);
			ps.setBigDecimal(2, month);
			ps.setString(3, type);
			ps.setBigDecimal(4, prog);
			ps.setString(5, tpGi);
			ps.setString(6, aaPr);
			ps.setBigDecimal(7, nonp);
			ps.setBigDecimal(8, annulment);
			ps.execute();
			ps.close();
			ps = null;
		} catch (SQLException e) {
			log.error("Errore in annulla invio: " + e);
			return false;
		} finally {
			StatementFactory.close(ps);
		}
		return true;
	}

	/**
	 * Both licence checks run before the test. If either module has expired, an information dialog
	 * titled with suggestedText opens on shell and true is returned; otherwise false is returned
	 * and no dialog opens.
	 */
	public static boolean isSendFunctionDisabled(String suggestedText, Shell shell) {
		boolean disabled = false;
		boolean baseModuleExpired = FiscalityEnvironment.isBaseModuleExpired();
		boolean spainModuleExpired = FiscalityEnvironment.isSpainModuleExpired();
		if(baseModuleExpired || spainModuleExpired) {
			MessageDialog.openInformation(shell, suggestedText, Messages.licenzascadutafunzionenoneeseguibilecontrollarelepreferenze);
			disabled = true;
		}
		return disabled;
	}
	
}
