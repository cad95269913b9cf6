/*
 * Lets the user edit four paths for the VAT declaration (Windows, Linux and OS X directories plus
 * a batch path) and stores them in the FTPSET55F row of the selected firm. getPreference reads the
 * settings row into a map, and loadData copies that map into the text fields. setPreference copies
 * the fields back into a map, and saveData writes it with an UPDATE or an INSERT. Each of the four
 * buttons opens a directory dialog for its own field. After a write the page warns about bad paths
 * and shows its success message from saveData or from performApply, depending on countMessagePref.
 */
package it.smi.adex.preferences;

import it.smi.adex.Messages;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.adex.utils.vatDeclaration.VatDeclarationGbUtils;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.e4.xwt.XWT;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;

public class VatDeclarationGbSettingsPrefPage extends AdexPreferencePage {
	private Composite contents;

	private Text windowsPathTxt;
	private Text linuxPathTxt;
	private Text osxPathTxt;
	private Text batPathTxt;

	private Button winDirectoryPath;
	private Button linuxDirectoryPath;
	private Button osxDirectoryPath;
	private Button batDirectoryPath;

	/**
	 * Holds the last visualizzaMessPref(1) result. A value of 1 makes saveData show the success
	 * dialog, a value above 1 makes performApply show it, and the 0 set by a failed save shows
	 * none.
	 */
	private int countMessagePref;

	private static final Logger log = Logger.getLogger(VatDeclarationGbSettingsPrefPage.class);

	@Override
	protected Control createContents(final Composite parent) {
		// The base call must leave all eight widget fields set, or each setEnabled below throws
		// NullPointerException.
		super.createContents(parent);

		windowsPathTxt.setEnabled(true);
		linuxPathTxt.setEnabled(true);
		osxPathTxt.setEnabled(true);
		batPathTxt.setEnabled(true);
		winDirectoryPath.setEnabled(true);
		linuxDirectoryPath.setEnabled(true);
		osxDirectoryPath.setEnabled(true);
		batDirectoryPath.setEnabled(true);

		return parent;
	}

	@Override
	protected void addListener() {
		addButtonListener();
	}

	private void addButtonListener() {

		// The four listeners differ only in their field. The dialog opens at the field's current
		// text, and a null from open(), which a cancelled dialog returns, leaves the field as it
		// was.
		winDirectoryPath.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {

				DirectoryDialog dlg = new DirectoryDialog(Display.getCurrent().getActiveShell());

				dlg.setFilterPath(windowsPathTxt.getText());
				dlg.setText(Messages.selezionadirectory);

				String dir = dlg.open();
				if (dir != null)
					windowsPathTxt.setText(dir);
			}
		});

		linuxDirectoryPath.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {

				DirectoryDialog dlg = new DirectoryDialog(Display.getCurrent().getActiveShell());

				dlg.setFilterPath(linuxPathTxt.getText());
				dlg.setText(Messages.selezionadirectory);

				String dir = dlg.open();
				if (dir != null)
					linuxPathTxt.setText(dir);
			}
		});

		osxDirectoryPath.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {

				DirectoryDialog dlg = new DirectoryDialog(Display.getCurrent().getActiveShell());

				dlg.setFilterPath(osxPathTxt.getText());
				dlg.setText(Messages.selezionadirectory);

				String dir = dlg.open();
				if (dir != null)
					osxPathTxt.setText(dir);
			}
		});

		batDirectoryPath.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {

				DirectoryDialog dlg = new DirectoryDialog(Display.getCurrent().getActiveShell());

				dlg.setFilterPath(batPathTxt.getText());
				dlg.setText(Messages.selezionadirectory);

				String dir = dlg.open();
				if (dir != null)
					batPathTxt.setText(dir);
			}
		});
	}

	@Override
	protected <K> Class<K> getPreferencePageXtwName() {
		// Unchecked cast: the base page receives this page's own class, typed as whatever K the
		// caller asks for.
		return (Class<K>) VatDeclarationGbSettingsPrefPage.class;
	}

	@Override
	protected void loadWidget(final Control prefPageControl) {
		// Each widget is found by its XWT layout name, and an element of another type makes its
		// cast throw ClassCastException.
		contents = (Composite) XWT.findElementByName(prefPageControl, "prefPageComp");
		windowsPathTxt = (Text) XWT.findElementByName(prefPageControl, "windowsPath");
		linuxPathTxt = (Text) XWT.findElementByName(prefPageControl, "linuxPath");
		osxPathTxt = (Text) XWT.findElementByName(prefPageControl, "osxPath");
		batPathTxt = (Text) XWT.findElementByName(prefPageControl, "batPath");
		winDirectoryPath = (Button) XWT.findElementByName(prefPageControl, "winButton");
		linuxDirectoryPath = (Button) XWT.findElementByName(prefPageControl, "linuxButton");
		osxDirectoryPath = (Button) XWT.findElementByName(prefPageControl, "osxButton");
		batDirectoryPath = (Button) XWT.findElementByName(prefPageControl, "batButton");
	}

	@Override
	protected Composite getWidgetComposite() {
		return contents;
	}

	@Override
	protected void loadData(final Map<String, Object> originalMap) {
		// The containsKey guards matter because getPreference puts nothing when the query throws
		// SQLException, so the fields then keep their layout defaults.
		getPreference(originalMap);
		if (originalMap.containsKey("WINPATHUK"))
			this.windowsPathTxt.setText(originalMap.get("WINPATHUK").toString());
		if (originalMap.containsKey("LINPATHUK"))
			this.linuxPathTxt.setText(originalMap.get("LINPATHUK").toString());
		if (originalMap.containsKey("OSXPATHUK"))
			this.osxPathTxt.setText(originalMap.get("OSXPATHUK").toString());
		if (originalMap.containsKey("BATPATHUK"))
			this.batPathTxt.setText(originalMap.get("BATPATHUK").toString());
	}

	@Override
	protected void getPreference(final Map<String, Object> originalMap) {
		// Only the first row is read. Values are trimmed, so padding stored in the columns never
		// reaches the fields.
		try (PreparedStatement readPs = StatementFactory
				.newReadOnlyPreparedStatement(SettingsUtils.getSettingsFile());
				ResultSet rs = readPs.executeQuery();) {

			if (rs.next()) {
				originalMap.put("WINPATHUK", rs.getString("WINPATHUK").trim());
				originalMap.put("LINPATHUK", rs.getString("LINPATHUK").trim());
				originalMap.put("OSXPATHUK", rs.getString("OSXPATHUK").trim());
				originalMap.put("BATPATHUK", rs.getString("BATPATHUK").trim());
			} else {
				// With no row yet, each key gets an empty string, so all four fields show blank.
				originalMap.put("WINPATHUK", "");
				originalMap.put("LINPATHUK", "");
				originalMap.put("OSXPATHUK", "");
				originalMap.put("BATPATHUK", "");
			}
		} catch (SQLException e) {
			log.error("Errore nel reperimento delle informazioni dal file: " + e);
		}
	}

	@Override
	protected void setPreference(final Map<String, Object> updateMap) {
		// saveData calls toString() on these four keys, so they must be in the map when it runs.
		updateMap.put("WINPATHUK", windowsPathTxt.getText().trim());
		updateMap.put("LINPATHUK", linuxPathTxt.getText().trim());
		updateMap.put("OSXPATHUK", osxPathTxt.getText().trim());
		updateMap.put("BATPATHUK", batPathTxt.getText().trim());
	}

	@Override
	protected void saveData(final Map<String, Object> updateMap) {
		int paramIndex = 0;
		// Both statements list the four path columns in the same order, so the setString calls
		// below fit either one. The insert writes the firm code as a literal CDDITTA value, and
		// the update is limited by the appended firm clause.
		String insRecord = new StringBuilder("INSERT INTO ").append(SqlLibrary.getInstance().getFileLibraryName("FTPSET55F")).append("(")
				.append("WINPATHUK").append(",").append("LINPATHUK").append(",")
				.append("OSXPATHUK").append(",").append("BATPATHUK").append(",")
				.append("CDDITTA").append(") VALUES(?,?,?,?, '")
				.append(SettingsUtils.getSelectedFirm()).append("')")
				.toString();

		String updateQuery = new StringBuilder("UPDATE ").append(SqlLibrary.getInstance().getFileLibraryName("FTPSET55F")).append(" SET ")
				.append("WINPATHUK").append(" = ?, ").append("LINPATHUK").append(" = ?, ")
				.append("OSXPATHUK").append(" = ?, ").append("BATPATHUK").append(" = ?")
				.append(SettingsUtils.getFirmClause()).toString();

		// Nothing is written unless isDirty() is true. UPDATE is used when justHaveRecord()
		// returns true, and INSERT otherwise.
		if (isDirty()) {
			try (PreparedStatement ps = StatementFactory
					.newPreparedStatement(justHaveRecord() ? updateQuery.toString() : insRecord)) {

				ps.setString(++paramIndex, updateMap.get("WINPATHUK").toString());
				ps.setString(++paramIndex, updateMap.get("LINPATHUK").toString());
				ps.setString(++paramIndex, updateMap.get("OSXPATHUK").toString());
				ps.setString(++paramIndex, updateMap.get("BATPATHUK").toString());
				ps.execute();
				// This runs after execute and before the path checks, so those checks see
				// refreshed settings.
				SettingsUtils.getInstance().refreshSettings();
			
				// This is only a warning: the statement has already executed, and nothing here
				// rolls it back.
				if (!VatDeclarationGbUtils.checkExistPath()) {
					MessageDialog.open(MessageDialog.INFORMATION, Display.getCurrent().getActiveShell(), getTitle(), Messages.gbpercorsoperilsistemaoperativononvalido, MessageDialog.OK);
				}
				
				// Warns when a batch path is set but either lacks the .bat ending or getBatPath()
				// names no existing file. For example, C:\run\go.cmd fails the suffix test, while
				// an empty value skips both tests.
				if (!updateMap.get("BATPATHUK").toString().isEmpty() && (!updateMap.get("BATPATHUK").toString().endsWith(".bat")
					|| !new File(SettingsUtils.getInstance().getBatPath()).exists())) {
					MessageDialog.open(MessageDialog.INFORMATION, Display.getCurrent().getActiveShell(), getTitle(), Messages.gbmsgpercorsobat, MessageDialog.OK);
				}
				
				// Only a count of exactly 1 shows the dialog here; larger counts leave it to
				// performApply.
				countMessagePref = visualizzaMessPref(1);

				if (countMessagePref == 1)
					MessageDialog.open(MessageDialog.INFORMATION, Display.getCurrent().getActiveShell(), getTitle(), Messages.salvataggioimpprefeffettuato, MessageDialog.OK);

			} catch (SQLException e) {
				log.error("Errore durante il salvataggio dei dati: " + e);
				// Resetting the count to 0 stops performApply from reporting success after a
				// failed write.
				countMessagePref = 0;
				MessageDialog.openError(getShell(), getTitle(), Messages.erroreduranteilsalvataggiodeidati);
			}
		}
	}

	@Override
	protected void performApply() {
		// The count is tested after the base apply returns, so it reflects any save that apply
		// triggered.
		super.performApply();
		if (countMessagePref > 1)
			MessageDialog.open(MessageDialog.INFORMATION, Display.getCurrent().getActiveShell(), getTitle(), Messages.salvataggioimpprefeffettuato, MessageDialog.OK);
	}
}
