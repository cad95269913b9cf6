/*
 * Builds a fixed perspective with no editor area for received electronic invoices. While it is
 * laid out, it runs maintenance in sequence: a realignment check the user may retry, a fill of
 * blank supplier names in FTXCTE0F from FTXCI00F, a refresh of the PDF path files through
 * updateXC, and a push of those paths through PdfUtils when the CXXCP00F library is configured.
 * The static fields hold the workspace folder, the percorsi.txt path and the last updateXC error
 * message, and the public static updateXC shares them.
 */
package it.smi.adex.perspectives;

import it.smi.adex.utils.StringUtils;
import it.smi.adex.utils.receivedElectronicInvoicesManagement.PdfUtils;
import it.smi.adex.utils.receivedElectronicInvoicesManagement.ReceivedElectronicInvoicesUtils;
import it.smi.connection.http.HttpSettings;
import it.smi.connection.http.HttpSettingsUtils;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

public class ReceivedElectronicInvoicesManagementPerspective implements
		IPerspectiveFactory {
	
	public static final String ID = "it.smi.adex.p.ReceivedElectronicInvoicesManagement";
	
	private static final Logger log = Logger.getLogger(ReceivedElectronicInvoicesManagementPerspective.class);
	
	/**
	 * Both table names are resolved once, when the class loads, through SqlLibrary.
	 */
	private static final String FTXCTE0F = SqlLibrary.getInstance().getFileLibraryName("FTXCTE0F");
	private static final String FTXCI00F = SqlLibrary.getInstance().getFileLibraryName("FTXCI00F");
	private static String wrkspcPath = ReceivedElectronicInvoicesUtils.wrkSpace();
	/**
	 * Holds the message of the last failed updateXC step; success does not clear it, so it keeps
	 * the most recent failure.
	 */
	private static String erroreXc = "";
	/**
	 * percorsi.txt is joined straight onto the workspace path with no separator added; whether it
	 * exists decides if updateXC first archives old files and if updatePDFToCx must fetch paths
	 * first.
	 */
	private static File pathPercorsi = new File(wrkspcPath + "percorsi.txt");
	
	public ReceivedElectronicInvoicesManagementPerspective() {
		super();
	}

	@Override
	public void createInitialLayout(IPageLayout layout) {
		layout.setEditorAreaVisible(false);
		layout.setFixed(true);
		//ripete il controllo di realign finché non va a buon fine
		boolean oKRealign = false;
		// Layout creation waits here until checkRealign returns true. After each failed check the
		// user chooses whether to retry or to go on without realignment.
		while (!oKRealign) {
			oKRealign = ReceivedElectronicInvoicesUtils.checkRealign();
			if (!oKRealign && !MessageDialog.openQuestion(null, "Riallineamento",
					"Controllo di riallineamento non riuscito. Riprovare?")) {
				// Only the give-up path is logged; a failure the user chooses to retry is not.
				log.error("Controllo di riallineamento non riuscito");
				break;
			}
		}
		
		//aggiornamento di denominazione, nome e cognome mancanti in FTXCTE0F
		updateMemoryFile();

		boolean isUpdate = false;
		// controllo su versione pdf di xc
		try {
			// The left operand needs pdfEqualsXc and then updatePdf; if it is false, the right
			// operand calls updatePdf again and also needs a non-empty CXXCP00F library name, so
			// updatePdf can run twice here.
			if ((PdfUtils.pdfEqualsXc() && PdfUtils.updatePdf(pathPercorsi))
					|| (PdfUtils.updatePdf(pathPercorsi) && StringUtils.isNotEmpty(SqlLibrary.getInstance().getLibrary("CXXCP00F")))) {
				// isUpdate records that the path files were just refreshed, which forces the CX
				// push below even if CXXCP00F already has records.
				isUpdate = true;
				updateXC();
			}
			
		} catch (Exception e) {
			log.error("Errore in reperimento versione del PDF da XC" + e);
		}
		
		try {
			// The CX push needs a configured CXXCP00F library and then runs when exsitsRecordFile
			// finds no record or after a refresh above; an exception ends only this step and is
			// logged.
			if ((StringUtils.isNotEmpty(SqlLibrary.getInstance().getLibrary("CXXCP00F")))
					&& (!PdfUtils.exsitsRecordFile("CXXCP00F") || isUpdate)) {
				updatePDFToCx();
			}
		} catch (Exception e) {
			log.error("Errore in aggiornamento file di CX per il PDF" + e);
		}
	}
	
	private void updatePDFToCx() throws Exception {
		// When percorsi.txt is missing, updateXC runs first to produce it; updateXC handles its
		// own step failures, so fileNameToCx runs whether or not the file now exists.
		if (!pathPercorsi.exists()) {
			updateXC();
		}
		// Exceptions from reading or sending the path list propagate to the catch in
		// createInitialLayout.
		List<String> listFilePath = PdfUtils.fileNameToCx(pathPercorsi);
		PdfUtils.sendPdfToCx(listFilePath);
	}
	
	/**
	 * Each FTXCTE0F row with DENOM, NOME and COGNOME all blank is looked up in FTXCI00F by
	 * IDCODCED equal to its trimmed PARTITAIVA and CONTO equal to its trimmed FORNITORE, and the
	 * found DENOMCED, NOMECED and COGNOCED are written back.
	 */
	private void updateMemoryFile() {

		String partitaiva = "";
		String conto = "";
		String denom = "";
		String nome = "";
		String cognome = "";
		String selectFTXCTE0F = "SELECT PARTITAIVA, FORNITORE FROM "+SqlLibrary.getInstance().getFileLibraryName("FTXCTE0F")
								+" WHERE DENOM = '' AND NOME = '' AND COGNOME = '' ";
		// ORDER BY DATARICE DESC with FETCH FIRST ROW ONLY keeps just the most recently received
		// row, so the newest name wins when a supplier has several.
		String selectFT = "SELECT DENOMCED, NOMECED, COGNOCED, DATARICE FROM "+FTXCI00F+" WHERE IDCODCED = ? AND CONTO = ? ORDER BY DATARICE DESC FETCH FIRST ROW ONLY";
		String updateFTXCTE0F = " UPDATE " + FTXCTE0F
				+ " SET DENOM = ?, NOME = ? , COGNOME = ? " + " WHERE PARTITAIVA = ?"
				+ " AND FORNITORE = ?";

		try (Statement readStatement = StatementFactory.newStatement();
				ResultSet rsRead = readStatement.executeQuery(selectFTXCTE0F)) {

			while (rsRead.next()) {
				partitaiva = rsRead.getString("PARTITAIVA");
				conto = rsRead.getString("FORNITORE");
				// Reset for each row, so a supplier with no FTXCI00F match or a failed lookup gets
				// blanks instead of the previous row's names.
				denom = "";
				nome = "";
				cognome = "";
				
				try (PreparedStatement selectFTStatement = StatementFactory
						.newPreparedStatement(selectFT)) {
					// A null PARTITAIVA or FORNITORE makes trim throw; the catch below logs it and
					// the update still runs with blank names.
					selectFTStatement.setString(1, partitaiva.trim());
					selectFTStatement.setString(2, conto.trim());
					try (ResultSet rsSelect = selectFTStatement.executeQuery()) {
						if (rsSelect.next()) { 
							denom = rsSelect.getString("DENOMCED"); 
							nome = rsSelect.getString("NOMECED");
							cognome = rsSelect.getString("COGNOCED");
						}
					} catch (Exception e) {
						log.error("Errore reperimento denominazione o nome e cognome dal file FTXCI00F" + e);;
					}
				} catch (Exception e) {
					log.error("Errore reperimento denominazione o nome e cognome dal file FTXCI00F" + e);
				}

				// The update runs for every row read, even with blanks, so an unmatched row stays
				// blank and is selected again next time; its WHERE uses the untrimmed keys to
				// match the row as stored.
				try (PreparedStatement updateStatement = StatementFactory
						.newPreparedStatement(updateFTXCTE0F)) {
					updateStatement.setString(1, denom);
					updateStatement.setString(2, nome);
					updateStatement.setString(3, cognome);
					updateStatement.setString(4, partitaiva);
					updateStatement.setString(5, conto);

					updateStatement.executeUpdate();
				} catch (Exception e) {
					log.error("Errore aggiornamento denominazione o nome e cognome " + e);
				}

			}
		} catch (Exception e) {
			// A failure on the outer query stops all remaining rows, while a per-row failure only
			// skips that row's lookup or update.
			log.error("Errore in selezione della denominazione/nome/cognome file FTXCTE0F: " + e);
		}
	}

	/**
	 * Aggiorna i file degli xml dei percorsi dal centro ricerche
	 */
	public static void updateXC(){
		//controllo se il file dei percorsi esiste
		
		if(pathPercorsi.exists()){
			// Old files are read and moved before anything is downloaded; if that fails, the
			// refresh stops and the existing path files stay in place.
			try {
				//lettura e spostamento dei file old
				PdfUtils.readOld(pathPercorsi);
			} catch (Exception e2) {
				erroreXc = "Errore in lettura file esistenti";
				log.debug("Errore in aggiornamento PDF - lettura e spostamento file old "+e2);
				PdfUtils.error(erroreXc, pathPercorsi, null);
				return;
			}
		}
		//se si connette recupero da centro ricerche il file zip contenete il db che me dice dove abbiamo i pdf
		PdfUtils ivm = new PdfUtils();
		log.info("Controllo proxy settings");
		// The PdfUtils instance gets proxy settings before checkHttp tests the connection; any
		// result but OK skips every download step and reports through the else branch.
		HttpSettingsUtils.initHttpProxySettings(ivm);
		log.info("Controllo connessione http");
		if (ivm.checkHttp() == HttpSettings.CHECK_RESULT.OK) {
			log.info("Connessione avvenuta con successo");
			//unzip del file da centro ricerche
			try {
				// Steps run in order: node-server.zip unzip, downloadPdfXc, then config.zip unzip.
				// Each failure stores its message in erroreXc, logs it, passes it to
				// PdfUtils.error with percorsi.txt and returns, so later steps never run.
				PdfUtils.unzip(new StringBuilder(String.valueOf(wrkspcPath)).append("node-server.zip").toString(), wrkspcPath, true);
			} catch (Exception e) {
				erroreXc = "Errore in unzip del file scaricato dal centro ricerche";
				log.debug("Errore in aggiornamento PDF - per unzip file dal centro ricerche salvato in: "+wrkspcPath);
				PdfUtils.error(erroreXc, pathPercorsi, null);
				return;
			}
			
			//scaricare file zip contenente gli uid e i percorsi dei pdf
			try {
				PdfUtils.downloadPdfXc(wrkspcPath);
			} catch (Exception e) {
				erroreXc = "Errore in download file da Discovery XC";
				log.debug("Errore in aggiornamento PDF - per download file zip da XC salvato in: "+wrkspcPath);
				PdfUtils.error(erroreXc, pathPercorsi, null);
				return;
			}
			
			//effettuo l'unzip di config.zip salvato in precedenza e sostituisco il file dei percorsi
			try {
				PdfUtils.unzip(new StringBuilder(String.valueOf(wrkspcPath)).append("config.zip").toString(), wrkspcPath, false);
			} catch (Exception e) {
				erroreXc = "Errore in unzip del file scaricato da Discovery XC";
				log.debug("Errore in aggiornamento PDF -  unzip file di XC salvato in: "+wrkspcPath);
				PdfUtils.error(erroreXc, pathPercorsi, null);
				return;
			}
			
			//controllo presenza del file sostituito
			if (pathPercorsi.exists()) {
				try {
					// deleteFileOld runs only when readFile accepts the new percorsi.txt; a false
					// result or an exception reports an error instead and leaves the old files.
					if (PdfUtils.readFile(pathPercorsi)) {
						PdfUtils.deleteFileOld();
					} else {
						erroreXc = "Errore in lettura file aggiornati";
						log.debug("Errore in aggiornamento PDF -  lettura file percorsi: "+pathPercorsi);
						PdfUtils.error(erroreXc, pathPercorsi, null);
						return;
					}
				} catch (Exception e) {
					erroreXc = "Errore in letture file aggiornati";
					log.debug("Errore in aggiornamento PDF -  lettura file percorsi per cancellazione file old: "+pathPercorsi);
					PdfUtils.error(erroreXc, pathPercorsi, null);
					return;
				}
			}
		} else {
			erroreXc = "Errore in reperimento file dal centro ricerche";
			log.debug("Errore in aggiornamento PDF - reperimento informazioni dal centro ricerche salvato in: "+wrkspcPath);
			PdfUtils.error(erroreXc, pathPercorsi, null);
			return;
		}

	}

}
