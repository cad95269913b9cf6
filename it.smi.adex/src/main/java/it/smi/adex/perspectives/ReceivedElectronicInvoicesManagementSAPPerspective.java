/*
 * Builds the SAP variant of the received-invoice perspective, a fixed layout with no editor area.
 * It first rejects the configuration when both the SAP and the standard FPE modules are enabled.
 * It then refreshes the PDF path files through updateXC and pushes them through PdfUtils when the
 * CXXCP00F library is configured. The static fields hold the workspace folder, the percorsi.txt
 * path and the last updateXC error message, and the public static updateXC shares them.
 */
package it.smi.adex.perspectives;

import it.smi.adex.Messages;
import it.smi.adex.utils.StringUtils;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.adex.utils.receivedElectronicInvoicesManagement.PdfUtils;
import it.smi.adex.utils.receivedElectronicInvoicesManagement.ReceivedElectronicInvoicesUtils;
import it.smi.connection.http.HttpSettings;
import it.smi.connection.http.HttpSettingsUtils;
import it.smi.palmax.sqlutility.SqlLibrary;

import java.io.File;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IPerspectiveFactory;
import org.eclipse.ui.PlatformUI;

public class ReceivedElectronicInvoicesManagementSAPPerspective implements
		IPerspectiveFactory {
	
	public static final String ID = "it.smi.adex.p.ReceivedElectronicInvoicesManagementSAP";
	
	private static final Logger log = Logger.getLogger(ReceivedElectronicInvoicesManagementSAPPerspective.class);
	
	private static final String FTXCTE0F = SqlLibrary.getInstance().getFileLibraryName("FTXCTE0F");
	private static final String FTXCI00F = SqlLibrary.getInstance().getFileLibraryName("FTXCI00F");
	
	private static String wrkspcPath = ReceivedElectronicInvoicesUtils.wrkSpace();
	private static String erroreXc = "";
	/**
	 * Joined onto the workspace path with no separator added; whether this file exists steers both
	 * updateXC and updatePDFToCx.
	 */
	private static File pathPercorsi = new File(wrkspcPath + "percorsi.txt");
	
	public ReceivedElectronicInvoicesManagementSAPPerspective() {
		super();
	}

	@Override
	public void createInitialLayout(IPageLayout layout) {
		layout.setEditorAreaVisible(false);
		layout.setFixed(true);
		
		// With both modules enabled, the user sees an error and the perspective is only scheduled
		// to close, so the PDF steps below still run in this call.
		if (SettingsUtils.getInstance().isFatElePassSAPEnabled() && SettingsUtils.getInstance().isFatElePassEnabled()) {
			MessageDialog.openError(Display.getCurrent().getActiveShell(),
					Messages.fatturazioneelettronicapassiva,
					"Attenzione! Sono stati abilitati contemporaneamente i moduli FPE per cantieri SAP e FPE.");
			closePerspective();
		}
		
		boolean isUpdate = false;
		// controllo su versione pdf di xc
		try {
			// When pdfEqualsXc is true but updatePdf returns false, the right operand calls
			// updatePdf again and also requires a non-empty CXXCP00F library name.
			if ((PdfUtils.pdfEqualsXc() && PdfUtils.updatePdf(pathPercorsi))
					|| (PdfUtils.updatePdf(pathPercorsi) && StringUtils.isNotEmpty(SqlLibrary.getInstance().getLibrary("CXXCP00F")))) {
				isUpdate = true;
				updateXC();
			}
			
		} catch (Exception e) {
			log.error("Errore in reperimento versione del PDF da XC" + e);
		}
		
		try {
			if ((StringUtils.isNotEmpty(SqlLibrary.getInstance().getLibrary("CXXCP00F")))
					&& (!PdfUtils.exsitsRecordFile("CXXCP00F") || isUpdate)) {
				updatePDFToCx();
			}
		} catch (Exception e) {
			log.error("Errore in aggiornamento file di CX per il PDF" + e);
		}
	}
	
	private void closePerspective() {
		// asyncExec defers the close until the current UI work, including this layout, has
		// returned; the active page's perspective is then closed with saveParts true and the page
		// kept open.
		PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
			@Override
			public void run() {
				IPerspectiveDescriptor pd = PlatformUI.getWorkbench()
						.getActiveWorkbenchWindow().getActivePage()
						.getPerspective();
				PlatformUI.getWorkbench().getActiveWorkbenchWindow()
						.getActivePage().closePerspective(pd, true, false);
			}
		});
	}
	
	private void updatePDFToCx() throws Exception {
		// A missing percorsi.txt triggers updateXC first; it handles its own step failures, so the
		// path list is read either way, and exceptions here reach the catch in
		// createInitialLayout.
		if (!pathPercorsi.exists()) {
			updateXC();
		}
		List<String> listFilePath = PdfUtils.fileNameToCx(pathPercorsi);
		PdfUtils.sendPdfToCx(listFilePath);
	}

	/**
	 * Aggiorna i file degli xml dei percorsi dal centro ricerche
	 */
	public static void updateXC(){
		//controllo se il file dei percorsi esiste
		
		if(pathPercorsi.exists()){
			// Old path files are read and moved before any download; a failure stops the refresh
			// with the old files left in place.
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
		// Proxy settings go onto the PdfUtils instance before checkHttp; anything but OK skips all
		// downloads and reports through the else branch.
		HttpSettingsUtils.initHttpProxySettings(ivm);
		log.info("Controllo connessione http");
		if (ivm.checkHttp() == HttpSettings.CHECK_RESULT.OK) {
			log.info("Connessione avvenuta con successo");
			//unzip del file da centro ricerche
			try {
				// Each step below stores its message in erroreXc, logs it, hands it to
				// PdfUtils.error with percorsi.txt and returns, so a failure stops every later
				// step.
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
					// Old files are deleted only once readFile accepts the new file.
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
