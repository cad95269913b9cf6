package it.smi.adex.sdiuploader;

import it.smi.adex.entity.CompanyFiscalData;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.adex.utils.receivedElectronicInvoicesManagement.ReceivedElectronicInvoicesUtils;
import it.smi.adex.xcuploader.XCSuiteConnector;
import it.smi.palmax.connection.ConnectionFactory;
import it.smi.palmax.remoting.iseries.connection.IConnectionISeries;

import org.apache.log4j.Logger;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

/**
 * Verifica della connessione a Discovery XChange con le credenziali delle impostazioni.
 */
public class CheckConnectionXC {

	private static final Logger log = Logger.getLogger(CheckConnectionXC.class);
	private static final String TITLE = "Connessione Discovery XChange";

	/**
	 * Restituisce true se il servizio accetta le credenziali; in caso contrario mostra l'errore.
	 * Con showSuccess mostra anche l'esito positivo.
	 */
	public static boolean checkConnectionXC(boolean showSuccess) {
		String code;
		try {
			XCSuiteConnector xc = new XCSuiteConnector(SettingsUtils.getInstance().getUserXc(), SettingsUtils.getInstance().getPasswordXc(),
					((IConnectionISeries) ConnectionFactory.getInstance().getCurrentISeriesConnection()).getJDBCConnection(),
					ConnectionFactory.getInstance().getCurrentISeriesConnection().getCurrentUser(),
					CompanyFiscalData.getPartitaIvaFornitore(), CompanyFiscalData.getCodiceFiscaleFornitore());
			code = xc.testConnectionWithError(SettingsUtils.getInstance().getUserXc(), SettingsUtils.getInstance().getPasswordXc());
		} catch (Exception e) {
			log.error("Test connessione Discovery XChange: " + e);
			code = null;
		}
		boolean ok = code != null && (code.isEmpty() || code.equals("E_000"));
		String msg = ok ? "Connessione riuscita." : "Impossibile stabilire una connessione con il servizio Discovery XChange.\r"
				+ (code == null ? "" : ReceivedElectronicInvoicesUtils.getErrorMessage(code));
		if (!ok || showSuccess) {
			Display display = Display.getCurrent() != null ? Display.getCurrent() : Display.getDefault();
			display.syncExec(() -> {
				if (ok)
					MessageDialog.openInformation(display.getActiveShell(), TITLE, msg);
				else
					MessageDialog.openError(display.getActiveShell(), TITLE, msg);
			});
		}
		return ok;
	}
}
