/*
 * Prepares the reclassified-schema configuration perspective. When the types list read from the
 * configured file is not empty, it repeats an error message and the preferences page until both CE
 * and SP reclassified types are set and are in that list. It then checks linked entries and only
 * informs the user if some are missing. It reloads CRDIR00F from a bundled spreadsheet when the
 * table is empty or at version zero, runs the versioned update, and adds two side-by-side views
 * only if no exception occurs.
 */
package it.smi.adex.perspectives;

import it.smi.adex.Messages;
import it.smi.adex.ixconfiguration.ReadResources;
import it.smi.adex.jobs.ExcelUtils;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.adex.utils.enterprisecrisis.EnterpriseCrisisUtils;
import it.smi.adex.utils.enterprisecrisis.ReclassifiedUpdate;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;
import org.eclipse.ui.dialogs.PreferencesUtil;

public class ConfigurationOfReclassificatedPerspective implements IPerspectiveFactory {

	public static final String ID = "it.smi.adex.p.ConfigurationOfReclassificated"; //$NON-NLS-1$
	private final static Logger log = Logger.getLogger(ConfigurationOfReclassificatedPerspective.class);
	/**
	 * Page id given to PreferencesUtil so the dialog opens on that page; a null dialog is skipped.
	 */
	private final String PREFERENCE_ID = "EnterpriseCrisisSettingsPageID"; //$NON-NLS-1$

	public void createInitialLayout(IPageLayout layout) {
		layout.setEditorAreaVisible(false);
		layout.setFixed(true);

		List<String> reclTypesList = EnterpriseCrisisUtils.getReclTypesList(EnterpriseCrisisUtils.getFileNameFromPreferencesPage());
		// With an empty list the validation loop is skipped and the stored types are used as they
		// are.
		if (!reclTypesList.isEmpty()) {
			// Controllo se sono stati inseriti i valori nelle ProjectSettings
			while (SettingsUtils.getInstance().getTipoRiclassificatoCe().trim().isEmpty() || SettingsUtils.getInstance().getTipoRiclassificatoSp().trim().isEmpty()
					|| !reclTypesList.contains(SettingsUtils.getInstance().getTipoRiclassificatoCe().trim()) || !reclTypesList.contains(SettingsUtils.getInstance().getTipoRiclassificatoSp().trim())) {
				MessageDialog.openError(Display.getCurrent().getActiveShell(), Messages.configurazionericlassificati, Messages.messaggiotipiriclassificatomancatioerrati);
				// On the UI thread syncExec runs the runnable at once, so the preferences dialog
				// is shown before the list is reloaded.
				Display.getCurrent().syncExec(
						new Runnable() {
							@Override
							public void run() {
								PreferenceDialog propertyDialog = PreferencesUtil.createPreferenceDialogOn(Display.getCurrent().getActiveShell(), PREFERENCE_ID, null, null);
								if (propertyDialog != null) {
									propertyDialog.open();
								}
							}

						});
				// Reloaded because the file name may have changed in preferences; the stored types
				// are read again at each loop test.
				reclTypesList = EnterpriseCrisisUtils.getReclTypesList(EnterpriseCrisisUtils.getFileNameFromPreferencesPage());
			}
		}

		// Different CE and SP types are each checked with their own TPSCHEMA filter; equal types
		// need only one check covering both.
		if (!((SettingsUtils.getInstance().getTipoRiclassificatoCe().trim()).equals(SettingsUtils.getInstance().getTipoRiclassificatoSp().trim()))) {
			// Controllo presenza id voci riclassificati in Galileo3.0 load id voci di CE e SP
			boolean esitoCe = EnterpriseCrisisUtils.checkExistConnEntries(SettingsUtils.getInstance().getTipoRiclassificatoCe().trim(), SCHEMA_TYPE_CE_FILTER);
			boolean esitoSp = EnterpriseCrisisUtils.checkExistConnEntries(SettingsUtils.getInstance().getTipoRiclassificatoSp().trim(), SCHEMA_TYPE_SP_FILTER);

			if (!esitoCe || !esitoSp) {
				MessageDialog.openInformation(Display.getCurrent().getActiveShell(), Messages.configurazionericlassificati, Messages.messaggiovocicollegatemancantiinGalileo);
			}
		} else {
			// Controllo presenza id voci riclassificati in Galileo3.0
			boolean esito = EnterpriseCrisisUtils.checkExistConnEntries(SettingsUtils.getInstance().getTipoRiclassificatoCe().trim(), SCHEMA_TYPE_FILTER);

			if (!esito) {
				MessageDialog.openInformation(Display.getCurrent().getActiveShell(), Messages.configurazionericlassificati, Messages.messaggiovocicollegatemancantiinGalileo);
			}
		}

		try {
			BigDecimal actualVersion = ReclassifiedUpdate.getInstance().selectVersionRefRecl();
			// The empty filter asks whether CRDIR00F holds any record. Example: at version 0 the
			// table is wiped, the bundled file for version 0 is imported, and version 1 is stored
			// and passed to execReclUpdate.
			if (!EnterpriseCrisisUtils.checkIfRecordPresent(CRDIR00F, "") || (actualVersion.compareTo(BigDecimal.ZERO) == 0)) { //$NON-NLS-1$
				// Clearing first makes the imported rows replace the existing ones instead of
				// adding to them.
				this.deleteRecRefRicl();
				// FileLocator.resolve turns the bundle resource URL into one whose path the
				// spreadsheet reader can open.
				String sorgPath = FileLocator.resolve(ReadResources.getPrecaricatedEnterpriseCrisis(actualVersion)).getPath();
				List<List<Object>> listEntriesFromInsert = ExcelUtils.importFile(sorgPath, true).getAllRows();
				ReclassifiedUpdate.getInstance().writeDB(listEntriesFromInsert, null, null, true);
				actualVersion = actualVersion.add(BigDecimal.ONE); // aggiorno versione
				ReclassifiedUpdate.getInstance().updateVersionRefRecl(actualVersion);
			}
			ReclassifiedUpdate.getInstance().execReclUpdate(Messages.configurazionericlassificati, actualVersion);

			// With the editor area hidden, this folder fills the page; the 0.5 split below then
			// halves it between the two views.
			IFolderLayout topLeftFolder = layout.createFolder("sxFolder", IPageLayout.RIGHT, 0.99f, layout.getEditorArea()); //$NON-NLS-1$
			topLeftFolder.addView("it.smi.adex.v.ReclassifiedOfReference"); //$NON-NLS-1$

			IFolderLayout topRightFolder = layout.createFolder("dxFolder", IPageLayout.RIGHT, (float) 0.5, "sxFolder"); //$NON-NLS-1$ //$NON-NLS-2$
			topRightFolder.addView("it.smi.adex.v.ReclassifiedOfGalileo"); //$NON-NLS-1$

		} catch (SQLException e) {
			// All three failures log and show the same error, and no views are added.
			log.error("Configurazione riclassificati: " + e.getMessage()); //$NON-NLS-1$
			MessageDialog.openError(Display.getCurrent().getActiveShell(), Messages.configurazionericlassificati,
					Messages.messerrinimportazioneaggiornamentoriclassificatodiriferimento);
		} catch (FileNotFoundException e) {
			log.error("Configurazione riclassificati: " + e.getMessage()); //$NON-NLS-1$
			MessageDialog.openError(Display.getCurrent().getActiveShell(), Messages.configurazionericlassificati,
					Messages.messerrinimportazioneaggiornamentoriclassificatodiriferimento);
		} catch (IOException e) {
			log.error("Configurazione riclassificati: " + e.getMessage()); //$NON-NLS-1$
			MessageDialog.openError(Display.getCurrent().getActiveShell(), Messages.configurazionericlassificati,
					Messages.messerrinimportazioneaggiornamentoriclassificatodiriferimento);
		}

	}

	/**
	 * Removes every row of the library-qualified CRDIR00F table. A failure becomes a new
	 * SQLException carrying the table, the original error text and the statement, and is caught in
	 * createInitialLayout.
	 */
	private void deleteRecRefRicl() throws SQLException {
		String sql = "DELETE FROM " + SqlLibrary.getInstance().getFileLibraryName(CRDIR00F); //$NON-NLS-1$
		try (PreparedStatement st = StatementFactory.newPreparedStatement(sql)) {
			st.executeUpdate();
		}
		catch(SQLException e) {
			throw new SQLException("Problema eliminazione record dal file " +CRDIR00F + ", " + e + ", causato da " + sql);
		}
	}

	private final String CRDIR00F = "CRDIR00F"; //$NON-NLS-1$
	/**
	 * WHERE clause texts with a leading space, selecting the CE schema type, the SP schema type,
	 * or both.
	 */
	private final String SCHEMA_TYPE_CE_FILTER = " WHERE TPSCHEMA = 'CE'"; //$NON-NLS-1$
	private final String SCHEMA_TYPE_SP_FILTER = " WHERE TPSCHEMA = 'SP'"; //$NON-NLS-1$
	private final String SCHEMA_TYPE_FILTER = " WHERE TPSCHEMA IN ('CE', 'SP')"; //$NON-NLS-1$

}
