package it.smi.adex.preferences;

import it.smi.adex.Messages;
import it.smi.adex.installation.galileoversions.AbstractInstaller;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.e4.xwt.XWT;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.MessageBox;

/**
 * Settings for comunication filename. Specifically where to get the information.
 */
public class CommunicationDataExtractionSettingsPrefPage extends AdexPreferencePage {
	private static final Logger log = Logger.getLogger(CommunicationDataExtractionSettingsPrefPage.class);
	private Composite contents;
	private Button checkReperimentoNumeroDocumento;
	private Button checkReperimentoTipoDocumento;
	private Button checkReperimentoNumeroDocumentoEsteso;
	private Button checkComunicazioneSemplificata;
	/**
	 * Static, so it is shared by all instances. If the lookup fails it keeps its earlier value, or
	 * null on first use.
	 */
	private static AbstractInstaller.SmiVersion galileoVersion = null;
	private int countMessage;

	@Override
	protected Control createContents(Composite parent) {

		// The parent builds the widgets and loads the data first, so the buttons exist before they
		// are enabled here.
		super.createContents(parent);

		// set painting on/off for locked controls
		retrievingGalileoVersion();

		// The SmiVersion names are compared as strings; none is longer than "V900000", so this
		// keeps their order. An unknown version leaves the checkbox enabled.
		if (galileoVersion != null && galileoVersion.toString().compareTo("V900000") >= 0) {
			checkReperimentoNumeroDocumento.setEnabled(false);
		} else {
			checkReperimentoNumeroDocumento.setEnabled(true);
		}

		checkReperimentoTipoDocumento.setEnabled(true);
		checkReperimentoNumeroDocumentoEsteso.setEnabled(true);
		return parent;
	}

	@Override
	protected <K> Class<K> getPreferencePageXtwName() {
		return (Class<K>) CommunicationDataExtractionSettingsPrefPage.class;
	}

	@Override
	protected void loadWidget(Control prefPageControl) {
		// These names must match the elements in the XWT definition, or the fields stay unset.
		contents = (Composite) XWT.findElementByName(prefPageControl, "prefPageComp");
		checkReperimentoNumeroDocumento = (Button) XWT.findElementByName(prefPageControl,
				"checkReperimentoNumeroDocumento");
		checkReperimentoTipoDocumento = (Button) XWT.findElementByName(prefPageControl,
				"checkReperimentoTipoDocumento");
		checkReperimentoNumeroDocumentoEsteso = (Button) XWT.findElementByName(prefPageControl,
				"checkReperimentoNumeroDocumentoEsteso");
		checkComunicazioneSemplificata = (Button) XWT.findElementByName(prefPageControl,
				"checkComunicazioneSemplificata");
	}

	@Override
	protected Composite getWidgetComposite() {
		return contents;
	}

	@Override
	protected void loadData(Map<String, Object> originalMap) {
		// getPreference stores Booleans. Each one is rewritten as "S" or "" because isDirty uses
		// equals against the strings from setPreference, and a Boolean would never match them.
		getPreference(originalMap);
		/*
		 * Ogni checkbox viene spuntato secondo il valore letto; nella mappa resta poi
		 * "S" se spuntato, "" altrimenti, per il confronto con i valori aggiornati.
		 */
		if (originalMap.containsKey("CHKNUMDOC")) {
			checkReperimentoNumeroDocumento.setSelection(((Boolean) originalMap.get("CHKNUMDOC")).booleanValue());
			originalMap.put("CHKNUMDOC",
					(checkReperimentoNumeroDocumento.getSelection() ? "S" : ""));
		}

		if (originalMap.containsKey("CHKTIPDOC")) {
			checkReperimentoTipoDocumento.setSelection(((Boolean) originalMap.get("CHKTIPDOC")).booleanValue());
			originalMap.put("CHKTIPDOC",
					(checkReperimentoTipoDocumento.getSelection() ? "S" : ""));
		}

		if (originalMap.containsKey("CHKNUMDOCEST")) {
			checkReperimentoNumeroDocumentoEsteso
					.setSelection(((Boolean) originalMap.get("CHKNUMDOCEST")).booleanValue());
			originalMap.put("CHKNUMDOCEST",
					(checkReperimentoNumeroDocumentoEsteso.getSelection() ? "S" : ""));
		}

		if (originalMap.containsKey("CHKCOMSEM")) {
			checkComunicazioneSemplificata.setSelection(((Boolean) originalMap.get("CHKCOMSEM")).booleanValue());
			originalMap.put("CHKCOMSEM",
					(checkComunicazioneSemplificata.getSelection() ? "S" : ""));
		}

	}

	@Override
	protected void getPreference(Map<String, Object> originalMap) {
		Statement readSt = null;
		ResultSet rs = null;
		try {
			readSt = StatementFactory.newReadOnlyStatement();
			rs = readSt.executeQuery(SettingsUtils.getSettingsFile());

			// Only the first row is read. Each stored column holds two checkboxes. CHKNUMDOC: ""
			// none, "S" number only, "X" extended only, "E" both. CHKTIPDOC: "" none, "S" type
			// only, "P" simplified only, "E" both. Any other value sets neither key, so that
			// checkbox keeps its state and is not compared.
			if (rs.next()) {
				/*
				 * Si mette false, ossia non spunta il checkbox, se l'oggeto CHKNUMDOC
				 * possiede "" ed "X", true ossia spunta il checkbox se l'oggetto
				 * CHKNUMDOC possiede "S" ed "E".
				 */
				if (rs.getString("CHKNUMDOC").trim().equals("") || rs.getString("CHKNUMDOC").trim().equals("X")) {
					originalMap.put("CHKNUMDOC", Boolean.valueOf(false));
				}

				if (rs.getString("CHKNUMDOC").trim().equals("S") || rs.getString("CHKNUMDOC").trim().equals("E")) {
					originalMap.put("CHKNUMDOC", Boolean.valueOf(true));
				}

				/*
				 * Si mette false ossia non spunta il checkbox, se l'oggeto CHKNUMDOC
				 * possiede "" ed "S" , true ossia spunta il checkbox se l'oggetto CHKNUMDOC
				 * possiede "X" ed "E" .
				 */

				if (rs.getString("CHKNUMDOC").trim().equals("") || rs.getString("CHKNUMDOC").trim().equals("S")) {
					originalMap.put("CHKNUMDOCEST", Boolean.valueOf(false));
				}

				if (rs.getString("CHKNUMDOC").trim().equals("X") || rs.getString("CHKNUMDOC").trim().equals("E")) {
					originalMap.put("CHKNUMDOCEST", Boolean.valueOf(true));
				}

				/*
				 * Si mette false se l'oggeto CHKTIPDOC possiede "" ed "P" mentre
				 * invece true se l'oggeto CHKTIPDOC possiede "S" ed "E"
				 */

				if (rs.getString("CHKTIPDOC").trim().equals("") || rs.getString("CHKTIPDOC").trim().equals("P")) {
					originalMap.put("CHKTIPDOC", Boolean.valueOf(false));
				}

				if (rs.getString("CHKTIPDOC").trim().equals("S") || rs.getString("CHKTIPDOC").trim().equals("E")) {
					originalMap.put("CHKTIPDOC", Boolean.valueOf(true));
				}

				/*
				 * Si mette false se l'oggeto CHKTIPDOC possiede "" ed "S" mentre
				 * invece true se l'oggeto CHKTIPDOC possiede "P" ed "E".
				 */

				if (rs.getString("CHKTIPDOC").trim().equals("") || rs.getString("CHKTIPDOC").trim().equals("S")) {
					originalMap.put("CHKCOMSEM", Boolean.valueOf(false));
				}

				if (rs.getString("CHKTIPDOC").trim().equals("P") || rs.getString("CHKTIPDOC").trim().equals("E")) {
					originalMap.put("CHKCOMSEM", Boolean.valueOf(true));
				}

			} else {
				// With no record for the firm, every box starts unchecked.
				originalMap.put("CHKNUMDOC", Boolean.valueOf(false));
				originalMap.put("CHKNUMDOCEST", Boolean.valueOf(false));
				originalMap.put("CHKTIPDOC", Boolean.valueOf(false));
				originalMap.put("CHKCOMSEM", Boolean.valueOf(false));
			}

		} catch (SQLException e) {
			// On error the map is left unchanged, so loadData touches no checkbox.
			log.error("Errore in lettura file FTPSET55F:" + e);
			return;
		} finally {
			StatementFactory.close(rs, readSt);
		}

	}

	@Override
	protected void setPreference(Map<String, Object> updateMap) {
		updateMap.put("CHKNUMDOC", (checkReperimentoNumeroDocumento.getSelection() ? "S" : ""));
		updateMap.put("CHKTIPDOC", (checkReperimentoTipoDocumento.getSelection() ? "S" : ""));
		updateMap.put("CHKNUMDOCEST",
				(checkReperimentoNumeroDocumentoEsteso.getSelection() ? "S" : ""));
		updateMap.put("CHKCOMSEM", (checkComunicazioneSemplificata.getSelection() ? "S" : ""));
	}

	@Override
	protected void saveData(Map<String, Object> updateMap) {
		PreparedStatement st = null;
		ResultSet rs = null;
		// The firm code is written into the INSERT text, while the UPDATE takes its condition from
		// getFirmClause. Both have parameter 1 for CHKNUMDOC and parameter 2 for CHKTIPDOC.
		String insertQuery = new StringBuilder("INSERT INTO ")
				.append(SqlLibrary.getInstance().getFileLibraryName("FTPSET55F")).append("(").append("CHKNUMDOC")
				.append(",").append("CHKTIPDOC").append(", ").append("CDDITTA")

				.append(") VALUES(?, ?, '").append(SettingsUtils.getSelectedFirm()).append("')").toString();
		String updateQuery = new StringBuilder("UPDATE ")
				.append(SqlLibrary.getInstance().getFileLibraryName("FTPSET55F")).append(" SET ").append("CHKNUMDOC")
				.append(" = ?, ").append("CHKTIPDOC").append(" = ?")
				.append(SettingsUtils.getFirmClause()).toString();
		try {
			// An existing row is updated, otherwise one is inserted.
			if (justHaveRecord()) {
				st = StatementFactory.newPreparedStatement(updateQuery.toString());
			} else {
				st = StatementFactory.newPreparedStatement(insertQuery);
			}
			/*
			 * Si memorizza "E" nel campo CHKNUMDOC di FTPSET55F se CHKNUMDOC è
			 * uguale a "S" ed CHKNUMDOCEST è uguale a "S"
			 */
			if ((updateMap.get("CHKNUMDOC").toString()).equals("S")
					&& (updateMap.get("CHKNUMDOCEST").toString()).equals("S")) {
				// This encoding is the reverse of getPreference. For example, number off with
				// extended on is stored as "X". Since setPreference writes only "S" or "", exactly
				// one branch sets each parameter.
				st.setString(1, "E");
			}
			/*
			 * Si memorizza "X" nel campo CHKNUMDOC di FTPSET55F se CHKNUMDOC è
			 * uguale a "" ed CHKNUMDOCEST è uguale a "S"
			 */
			if ((updateMap.get("CHKNUMDOC").toString()).equals("")
					&& (updateMap.get("CHKNUMDOCEST").toString()).equals("S")) {
				st.setString(1, "X");
			}
			/*
			 * Si memorizza "S" nel campo CHKNUMDOC di FTPSET55F se CHKNUMDOC è
			 * uguale a "S" ed CHKNUMDOCEST è uguale a ""
			 */
			if ((updateMap.get("CHKNUMDOC").toString()).equals("S")
					&& (updateMap.get("CHKNUMDOCEST").toString()).equals("")) {
				st.setString(1, "S");
			}
			/*
			 * Si memorizza "" nel campo CHKNUMDOC di FTPSET55F se CHKNUMDOC è
			 * uguale a "" ed CHKNUMDOCEST è uguale a ""
			 */
			if ((updateMap.get("CHKNUMDOC").toString()).equals("")
					&& (updateMap.get("CHKNUMDOCEST").toString()).equals("")) {
				st.setString(1, "");
			}

			/*
			 * Si memorizza "E" nel campo CHKTIPDOC di FTPSET55F se CHKTIPDOC è
			 * uguale a "S" ed CHKCOMSEM è uguale a "S"
			 */
			if ((updateMap.get("CHKTIPDOC").toString()).equals("S")
					&& (updateMap.get("CHKCOMSEM").toString()).equals("S")) {
				st.setString(2, "E");
			}
			/*
			 * Si memorizza "P" nel campo CHKTIPDOC di FTPSET55F se CHKTIPDOC è
			 * uguale a "" ed CHKCOMSEM è uguale a "S"
			 */
			if ((updateMap.get("CHKTIPDOC").toString()).equals("") && (updateMap.get("CHKCOMSEM").toString()).equals("S")) {
				st.setString(2, "P");
			}

			/*
			 * Si memorizza "S" nel campo CHKTIPDOC di FTPSET55F se CHKTIPDOC è
			 * uguale a "S" ed CHKCOMSEM è uguale a ""
			 */
			if ((updateMap.get("CHKTIPDOC").toString()).equals("S") && (updateMap.get("CHKCOMSEM").toString()).equals("")) {
				st.setString(2, "S");
			}
			/*
			 * Si memorizza "" nel campo CHKTIPDOC di FTPSET55F se CHKTIPDOC è
			 * uguale a "" ed CHKCOMSEM è uguale a ""
			 */
			if ((updateMap.get("CHKTIPDOC").toString()).equals("") && (updateMap.get("CHKCOMSEM").toString()).equals("")) {
				st.setString(2, "");
			}

			// Nothing is written unless some compared value differs from what was loaded.
			if (isDirty()) {
				st.execute();
				// Because the counter is shared, only the first save after createContents shows
				// the dialog here.
				countMessage = visualizzaMessPref(1);
				if (this.countMessage == 1) {
					MessageBox mb = new MessageBox(getShell(), SWT.ICON_INFORMATION | SWT.OK);
					mb.setText("Impostazioni aziendali");
					mb.setMessage(Messages.salvataggioimpprefeffettuato);
					mb.open();
				}
			}

		} catch (SQLException e) {
			log.error("Errore in scrittura/aggiornamento file FTPSET55F:" + e);
			countMessage = 0;
			MessageDialog.openError(getShell(), getTitle(), Messages.erroreduranteilsalvataggiodeidati);
			return;
		} finally {
			StatementFactory.close(rs, st);
		}
	}

	@Override
	protected void performApply() {
		// The inherited performApply runs performOk. A dialog is shown here when the shared count
		// has gone past 1, a case saveData does not report.
		super.performApply();
		if (countMessage > 1) {
			MessageBox mb = new MessageBox(getShell(), SWT.ICON_INFORMATION | SWT.OK);
			mb.setText("Impostazioni aziendali");
			mb.setMessage(Messages.salvataggioimpprefeffettuato);
			mb.open();
		}
	}

	/**
	 * Retrieve the galileo version
	 */
	private static void retrievingGalileoVersion() {
		try {
			galileoVersion = AbstractInstaller.getSmiVersion();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
