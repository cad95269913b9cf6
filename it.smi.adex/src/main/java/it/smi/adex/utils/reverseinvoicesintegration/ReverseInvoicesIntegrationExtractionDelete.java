/*
 * Deletes one reverse-invoice document, keyed by the progressive ID, from all its tables as soon
 * as the object is built. The status column STATOTRAS in FTPAI55F is read first, then set to X
 * only when the current status allows it, and deletion goes ahead only if the row reads X
 * afterwards. Deletion runs a pre-delete hook, removes the zero-key CGIGA00F link row, empties
 * twenty tables for the ID, reopens the last discarded document with a post-delete hook and
 * records a D entry in CGFIS00F. The suspension check, the link delete and the table deletes write
 * the original status back before throwing.
 */
package it.smi.adex.utils.reverseinvoicesintegration;

import it.smi.adex.Messages;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.installation.galileoversions.AbstractInstaller;
import it.smi.adex.utils.UIUtils;
import it.smi.adex.views.reverseinvoicesintegration.ReverseInvoicesIntegrationView;
import it.smi.adex.wrapper.PersonalizedProgramReverseInvoicesIntegrationWrapper;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Each instance serves one document: progressiveID is set once in the constructor and keys every
 * query below.
 */
public class ReverseInvoicesIntegrationExtractionDelete {

	// Logger
	private final Logger log = Logger.getLogger(ReverseInvoicesIntegrationExtractionDelete.class);

	// Tables
	private final String FTPAI55F = "FTPAI55F";
	private final String CGIGA00F = "CGIGA00F";
	private final String FTPA355F = "FTPA355F";
	private final String FTPA155F = "FTPA155F";
	private final String FTPAJ55F = "FTPAJ55F";
	private final String FTPAK55F = "FTPAK55F";
	private final String FTPAZ55F = "FTPAZ55F";
	private final String FTPAX55F = "FTPAX55F";
	private final String FTPAV55F = "FTPAV55F";
	private final String FTPAT55F = "FTPAT55F";
	private final String FTPAS55F = "FTPAS55F";
	private final String FTPAQ55F = "FTPAQ55F";
	private final String FTPAO55F = "FTPAO55F";
	private final String FTPAM55F = "FTPAM55F";
	private final String FTPAL55F = "FTPAL55F";
	private final String FTPAG55F = "FTPAG55F";
	private final String FTPAF55F = "FTPAF55F";
	private final String FTPAD55F = "FTPAD55F";
	private final String FTPAB55F = "FTPAB55F";
	private final String FTPAA55F = "FTPAA55F";

	// Document being deleted
	private BigDecimal progressiveID;

	public ReverseInvoicesIntegrationExtractionDelete(SimpleRecord recordOfGrid, BigDecimal progressiveID) throws Exception {

		this.progressiveID = progressiveID;

		// All the work runs inside the constructor, so any failure surfaces as an exception from
		// new. A second call to execute would fail in getOriginalStatus, because the FTPAI55F row
		// has been deleted by then.
		execute(recordOfGrid);

	}

	// Invoice delete
	public void execute(SimpleRecord recordOfGrid) throws Exception {

		log.debug("Recupero stato del documento con " + Messages.idtransazione + " " + progressiveID);
		// The status is captured before suspension so that later failures can write this exact
		// value back.
		String originalStatus = getOriginalStatus();

		// Suspend document
		log.debug("Sospensione del documento con " + Messages.idtransazione + " " + progressiveID);
		// An update that matches no row is not an error here; the check that follows decides
		// whether to continue.
		setDocumentSuspend();
		log.debug("Verifica se il documento con " + Messages.idtransazione + " " + progressiveID + " a DB è sospeso.");

		BigDecimal progid = recordOfGrid.getBigDecimal("PROGID");
		String tabellaIVA = recordOfGrid.getString("TPGI").trim();
		String contoIVA = recordOfGrid.getString("CONT").trim();
		String sottoContoIVA = recordOfGrid.getString("CONS").trim();
		BigDecimal dataReg = UIUtils.fromNotNullDateToBigDecimal((Date) recordOfGrid.get("DTDOC"));
		// NRDOC is read with toString, so any non-null value type works here and in
		// deleteLinkFileWithGalileo.
		String numReg = recordOfGrid.get(ReverseInvoicesIntegrationView.NRDOC).toString();
		String causaleIVA = recordOfGrid.getString("CAUS").trim();

		// The delete runs only if the row now reads X. Otherwise everything, the CGFIS00F call
		// included, is skipped.
		if (checkIfDocumentSuspended(originalStatus)) {
			// Personalized program pre delete
			personalizedProgramPreDelete(progid);

			// Delete record on CGIGA00F link file with keys to 0
			log.debug("Cancellazione record nel file di collegamento CGIGA00F con chiavi a 0.");
			deleteLinkFileWithGalileo(recordOfGrid, originalStatus);

			// Delete files
			log.debug("Cancellazione di tutti i file per " + Messages.idtransazione + " " + progressiveID);
			deleteFiles(originalStatus);

			// Reopen last document in error
			log.debug("Recupero dell'ultimo documento in errore.");
			// A result of zero means there is no document to reopen; compareTo is used instead of
			// equals, so 0.00 also counts as zero.
			BigDecimal progIDLastDocInError = ReverseInvoicesIntegrationUtils.getLastDocumentDiscarded(recordOfGrid);
			if (progIDLastDocInError.compareTo(BigDecimal.ZERO) != 0) {

				try {
					log.debug("Riapertura dell'ultimo documento in errore con " + Messages.idtransazione + " " + progIDLastDocInError);
					// An empty value is passed to updateStorFields for the reopened document, not
					// for the one just deleted.
					ReverseInvoicesIntegrationUtils.updateStorFields(progIDLastDocInError, "");

					// Personalized program post delete
					personalizedProgramPostDelete(progIDLastDocInError);
				} catch (Exception e) {
					// Failures from both the update and the post-delete hook end up here, and the
					// current document's status is not restored, since its rows are already gone.
					throw new Exception("Problema in riapertura dell'ultimo documento in errore con " + Messages.idtransazione + " " + progIDLastDocInError);
				}
			}

			// This runs with "D" only once the document has been suspended and deleted above.
			ReverseInvoicesIntegrationUtils.insertOrUpdateCGFIS00F(tabellaIVA, contoIVA, sottoContoIVA, dataReg, numReg, causaleIVA, "D");
		}

	}

	// Retrieve original document status record
	private String getOriginalStatus() throws Exception {

		// Only STATOTRAS is read from the result, and it is trimmed before being returned.
		String sql = "SELECT * FROM " + SqlLibrary.getInstance().getFileLibraryName(FTPAI55F) + " WHERE " + "PROGID = ?";
		String originalStatus = "";
		boolean notFound = false;

		int k;

		try {
			try (PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(sql)) {

				k = 0;
				ps.setBigDecimal(++k, progressiveID);

				try (ResultSet rs = ps.executeQuery()) {
					if (rs.next()) {
						originalStatus = rs.getString("STATOTRAS").trim();
					} else {
						notFound = true;
					}
				}
			}
		} catch (Exception e) {
			// Nothing has been changed yet at this point, so the status is not restored before
			// throwing.
			throw new Exception("Problema nel recuperare il documento " + progressiveID + " per ottenere lo stato.");
		}

		if (notFound) {
			// The missing-row error is thrown outside the try, so it keeps its own message instead
			// of the one from the catch above.
			throw new Exception("Non trovato il documento "+ progressiveID + " per reperire lo stato.");
		}

		return originalStatus;

	}

	// Suspend document
	private void setDocumentSuspend() throws Exception {

		// For example, a row in status T becomes X; a row in status V becomes X only if EXTID is
		// empty; a row in V with a non-empty EXTID, or in any other status, is left unchanged, so
		// the later check fails and nothing is deleted.
		String sql = "UPDATE " + SqlLibrary.getInstance().getFileLibraryName(FTPAI55F) + " SET " + "STATOTRAS = ?"
				+ " WHERE " + "PROGID = ? AND (STATOTRAS = ? OR (STATOTRAS = ? AND EXTID = ''))";

		int k;

		try {
			try (PreparedStatement ps = StatementFactory.newPreparedStatement(sql)) {

				k = 0;
				ps.setString(++k, "X");
				ps.setBigDecimal(++k, progressiveID);
				ps.setString(++k, "T");
				ps.setString(++k, "V");

				ps.executeUpdate();
			}
		} catch (Exception e) {
			throw new Exception("Problema in sospensione del documento " + progressiveID);
		}

	}

	// Check if record has been suspended
	private boolean checkIfDocumentSuspended(String originalStatus) throws Exception {

		String sql = "SELECT * FROM " + SqlLibrary.getInstance().getFileLibraryName(FTPAI55F) + " WHERE " + "PROGID = ?";

		int k = 0;

		boolean isDocumentSuspended = false;
		boolean notFound = false;
		try {
			try (PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(sql)) {

				k = 0;
				ps.setBigDecimal(++k, progressiveID);

				try (ResultSet rs = ps.executeQuery()) {
					if (rs.next()) {
						// A row that was already X before the suspend step also passes this check.
						isDocumentSuspended = rs.getString("STATOTRAS").trim().equals("X");
					} else {
						notFound = true;
					}
				}
			}
		} catch (Exception e) {

			log.error("Problema nel recuperare il documento " + progressiveID + " per verificare se è sospeso.");
			// The status is restored because setDocumentSuspend may already have set it to X.
			setOriginalStatus(originalStatus);
			throw new Exception("Controllo sospensione documento terminata con errori, " + e);
		}

		if (notFound) {

			log.error("Non trovato il documento " + progressiveID + " per verificare se è sospeso.");
			setOriginalStatus(originalStatus);
			throw new Exception("Controllo sospensione documento terminata con errori.");
		}

		return isDocumentSuspended;

	}

	// set original status
	private void setOriginalStatus(String originalStatus) throws Exception {

		// The update is unconditional, so it writes back whatever getOriginalStatus read, even X.
		String sql = "UPDATE " + SqlLibrary.getInstance().getFileLibraryName(FTPAI55F) + " SET " + "STATOTRAS = ?" + " WHERE " + "PROGID = ?";

		int k;

		try {
			try (PreparedStatement ps = StatementFactory.newPreparedStatement(sql)) {

				k = 0;
				ps.setString(++k, originalStatus);
				ps.setBigDecimal(++k, progressiveID);

				ps.executeUpdate();

				log.debug("Ripristino dello stato del documento " + progressiveID + " eseguito.");
			}
		} catch (Exception e) {
			throw new Exception("Problema nel ripristino dello stato del documento " + progressiveID);
		}

	}

	// Delete record on CGIGA00F link file with keys to 0
	private void deleteLinkFileWithGalileo(SimpleRecord recordOfGrid, String originalStatus) throws Exception {

		// This matches only the link row whose PROGFTE and PROFATFTE are both zero and whose STOR
		// is empty. The rows linked to this document by ID are removed later in deleteFiles.
		String sql = "DELETE FROM " + SqlLibrary.getInstance().getFileLibraryName(CGIGA00F) + " WHERE " + "STOR = " + "'' AND " + "PROGFTE = ? AND " + "PROFATFTE = ?" + " AND " + "TPGI = ? AND " + "CONT = ? AND " + "CONS = ? AND " + "DTDO = ? AND " + "NRDO = ? AND " + "NDOC = ? AND " + "CAUS = ?";

		int k;

		try {
			try (PreparedStatement ps = StatementFactory.newPreparedStatement(sql)) {

				k = 0;
				ps.setBigDecimal(++k, BigDecimal.ZERO);
				ps.setBigDecimal(++k, BigDecimal.ZERO);
				ps.setString(++k, recordOfGrid.getString("TPGI").trim());
				ps.setString(++k, recordOfGrid.getString("CONT").trim());
				ps.setString(++k, recordOfGrid.getString("CONS").trim());
				ps.setBigDecimal(++k, UIUtils.fromNotNullDateToBigDecimal((Date) recordOfGrid.get("DTDOC")));

				// From version V901504 the document number is stored as text in NDOC
				if (ReverseInvoicesIntegrationUtils.retrievingGalileoVersion().toString()
						.compareTo(AbstractInstaller.SmiVersion.V901504.toString()) >= 0) {
					ps.setBigDecimal(++k, BigDecimal.ZERO);
					ps.setString(++k, recordOfGrid.get(ReverseInvoicesIntegrationView.NRDOC).toString());
				} else {
					// A NRDOC that is not numeric makes the BigDecimal constructor throw; the
					// catch below restores the status and wraps that error.
					ps.setBigDecimal(++k, new BigDecimal(recordOfGrid.get(ReverseInvoicesIntegrationView.NRDOC).toString()));
					ps.setString(++k, "");
				}

				ps.setString(++k, recordOfGrid.getString("CAUS").trim());

				ps.executeUpdate();
			}
		} catch (Exception e) {
			setOriginalStatus(originalStatus);
			throw new Exception(
					"Problema in cancellazione del file di collegamento con Galileo: " + CGIGA00F
							+ ", per record con chiavi a 0, " + e);
		}

	}

	// Delete files
	private void deleteFiles(String originalStatus) throws Exception {

		// FTPAI55F is deleted last, so its status row still exists when an earlier failure calls
		// setOriginalStatus; deleted first, the restore would update nothing.
		deleteFile(FTPAA55F, originalStatus);
		deleteFile(FTPAB55F, originalStatus);
		deleteFile(FTPAD55F, originalStatus);
		deleteFile(FTPAG55F, originalStatus);
		deleteFile(FTPAL55F, originalStatus);
		deleteFile(FTPAM55F, originalStatus);
		deleteFile(FTPAO55F, originalStatus);
		deleteFile(FTPAQ55F, originalStatus);
		deleteFile(FTPAS55F, originalStatus);
		deleteFile(FTPAT55F, originalStatus);
		deleteFile(FTPAV55F, originalStatus);
		deleteFile(FTPAZ55F, originalStatus);
		deleteFile(FTPAK55F, originalStatus);
		deleteFile(FTPAJ55F, originalStatus);
		deleteFile(FTPA155F, originalStatus);
		deleteFile(FTPA355F, originalStatus);
		deleteFile(FTPAX55F, originalStatus);
		deleteFile(CGIGA00F, originalStatus);
		deleteFile(FTPAF55F, originalStatus);
		deleteFile(FTPAI55F, originalStatus);

	}

	// Delete record in a table
	private void deleteFile(String tableName, String originalStatus) throws Exception {

		String sql = "DELETE FROM " + SqlLibrary.getInstance().getFileLibraryName(tableName);

		// The number of placeholders depends on the table: CGIGA00F matches PROGFTE to the ID and
		// PROFATFTE to one; FTPAI55F and FTPAX55F match on PROGID alone; every other table matches
		// PROGID and PROGFATT equal to one.
		switch (tableName) {
		case CGIGA00F:
			sql += " WHERE " + "PROGFTE = ? AND " + "PROFATFTE = ?";
			break;
		case FTPAI55F:
		case FTPAX55F:
			sql += " WHERE " + "PROGID = ?";
			break;
		default:
			sql += " WHERE " + "PROGID = ? AND " + "PROGFATT = ?";
			break;
		}

		int k;

		try {
			try (PreparedStatement ps = StatementFactory.newPreparedStatement(sql)) {

				k = 0;
				ps.setBigDecimal(++k, progressiveID);

				// This condition must agree with the switch above: only the two single-key tables
				// skip the second parameter.
				if (!tableName.equals(FTPAX55F) && !tableName.equals(FTPAI55F)) {
					ps.setBigDecimal(++k, BigDecimal.ONE);
				}

				ps.executeUpdate();
			}
		} catch (Exception e) {
			// Tables already emptied stay empty; only the status row is written back.
			setOriginalStatus(originalStatus);
			throw new Exception("Problema in cancellazione del file: " + tableName + ", per il documento " + progressiveID);
		}

	}

	// Personalized program pre-delete
	private void personalizedProgramPreDelete(BigDecimal progid) {

		PersonalizedProgramReverseInvoicesIntegrationWrapper personalizedProgram = new PersonalizedProgramReverseInvoicesIntegrationWrapper();
		// A new wrapper is built for each call, and it receives the PROGID taken from the grid
		// record, not the progressiveID field.
		personalizedProgram.invoke("P3", progid);

	}

	// Personalized program post-delete
	private void personalizedProgramPostDelete(BigDecimal progid) {

		PersonalizedProgramReverseInvoicesIntegrationWrapper personalizedProgram = new PersonalizedProgramReverseInvoicesIntegrationWrapper();
		// Here the wrapper receives the ID of the reopened discarded document, not the ID of the
		// deleted one.
		personalizedProgram.invoke("P4", progid);

	}

}
