package it.smi.adex.utils.mod347;

import it.smi.adex.Messages;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.enums.Mod347ProgressStatusEnum;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

/**
 * Classe che contiene il metodo che verifica se sono
 * presenti tutti i requisiti per la creazione del file
 *
 */
public class Mod347CheckPreFileCreation {
	private static final Logger log = Logger.getLogger(Mod347CheckPreFileCreation.class);
	/**
	 * Same table for both checks: the status-I lookup by name, and the confirmation count with its
	 * library prefix from SqlLibrary.
	 */
	private static final String cg347s0f = "CG347S0F";

	/**
	 * Metodo che verifica se sono presenti tutti i requisiti per la creazione del file
	 * @param recHeader
	 * 		record dell'header che contiene le informazioni sulla lista che è stata ricercata
	 * @return
	 * true tutto ok, file di creazione pronto
	 * false non tutti i requisiti sono soddisfatti
	 * @throws SQLException
	 */
	public static boolean checkPreFileCreation(SimpleRecord recHeader) throws SQLException {
		// verifico la presenza della licenza e mi assicuro che non sia scaduta
		if(Mod347Utils.isModuleExpired()) {
			// se scaduta mostro un messaggio di errore
			MessageDialog.openError(
					Display.getCurrent().getActiveShell(),
					Messages.creazionefile347,
					Messages.licenzascadutafunzionenoneeseguibilecontrollarelepreferenze
					);
			// Every dialog here uses Display.getCurrent(), which is null off the SWT UI thread, so
			// this method must run on the UI thread.
			return false;
		}

		// verifico se esiste gia un record in sequenza attività
		String addWhere = " WHERE PROGTST = " + recHeader.getBigDecimal("CG347T0F.PROGID")
			+ " AND TPOPER = '" + Mod347ProgressStatusEnum.I.getValue() + "'";
		boolean isRecOfConfirmPresent = Mod347Utils.checkIfRecordPresent(cg347s0f, addWhere);

		if(isRecOfConfirmPresent) {
			// presente un record in sequenza attività, impossibile generare file
			MessageDialog.openInformation(
					Display.getCurrent().getActiveShell(),
					Messages.creazionefile347,
					Messages.msgcreazionefilesequenzaattivita347
					);
			return false;
		}
		
		// verifico se sono state confermate tutte le attività
		if(!checkAllConfirms(recHeader)) {
			// attività non confermate
			MessageDialog.openError(
					Display.getCurrent().getActiveShell(),
					Messages.creazionefile347,
					Messages.msgtutteleattivitadevonoessereconfermate347
					);
			return false;
		}
		
		// verifico se il percorso delle preferenze 347 è presente
		File file = new File(SettingsUtils.getInstance().getDirectoryPathMod347());
		// Only existence is tested here, not whether the path is a directory. This is the last
		// check, reached only when the licence, sequence and confirmation checks all passed.
		if(!file.exists()) {
			// percorso destinato alla creazione del file 347 errato
			MessageDialog.openError(
					Display.getCurrent().getActiveShell(),
					Messages.creazionefile347,
					Messages.msgilpercorsodellepreferenzeeerrato347
					);
			return false;
		}
		
		return true;
	}

	/**
	 * Metodo che verifica se sono state confermate tutte le attività
	 * necessarie per la creazione del file
	 * @param recHeader
	 * 		record dell'header che contiene le informazioni sulla lista che è stata ricercata
	 * @return
	 * true tutte le attività sono presenti
	 * false non tutte le attività sono presenti
	 * @throws SQLException
	 */
	private static boolean checkAllConfirms(SimpleRecord recHeader) throws SQLException {
		// The three statuses are counted together. The result is true only when exactly 3 matching
		// rows exist, so fewer rows, or more than 3, give false.
		String sql =
			"SELECT COUNT(*) AS COUNT" +
				" FROM " + SqlLibrary.getInstance().getFileLibraryName(cg347s0f) +
				" WHERE PROGTST = ? AND TPOPER IN (?, ?, ?)";

		// Stays false unless a count of exactly 3 is read.
		boolean ret = false;

		try {
			// The index is incremented before each bind because JDBC parameters start at 1. The
			// bind order must match the placeholders: PROGTST, then CD, CO and CI.
			int i = 0;
			
			try (
				PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(sql);
			){
				i++;		
				ps.setBigDecimal(i, recHeader.getBigDecimal("CG347T0F.PROGID"));
				i++;		
				ps.setString(i, Mod347ProgressStatusEnum.CD.getValue());
				i++;		
				ps.setString(i, Mod347ProgressStatusEnum.CO.getValue());
				i++;		
				ps.setString(i, Mod347ProgressStatusEnum.CI.getValue());
				
				try (
					ResultSet rs = ps.executeQuery();
				) {
					// COUNT(*) returns one row even when nothing matches. In that case the count
					// is 0 and ret stays false.
					if (rs.next()) {
						// confronto per verificare se sono tutte state inserite
						if(rs.getInt("COUNT") == 3) {
							// sono stati trovati tutti e 3 i record
							ret = true;
						}
					}
				}
			}
		} catch(SQLException e) {
			// The new exception carries the original only as text in its message, together with
			// the SQL string.
			throw new SQLException("Problema nel verificare se le attività necessarie per la creazione del file sono tutte confermate"
					+ ", " + e
					+ ", causato da " + sql
					);
		}
		return ret;
	}
}
