/*
 * Preference page for two kinds of settings: a filter date and a choice between current and
 * historical data, both held in the plug-in preference store, and the EXCBOLP text held in the
 * FTPSET55F table. loadWidget builds the date picker and the radio pair in code beside the XWT
 * text field, and loadData fills them from the store and from the settings query. saveData writes
 * the store values, updates the table row only when one exists, and then fires a change-date
 * event. The static getters let other code read the date and the data choice without opening the
 * page.
 */
package it.smi.adex.preferences;

import it.smi.adex.Images;
import it.smi.adex.Messages;
import it.smi.adex.app.Activator;
import it.smi.adex.utils.Annotations;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.palmax.connection.ConnectionFactory;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;
import it.smi.palmax.widgets.basic.DateChooserCombo;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import javax.event.Event;

import org.eclipse.e4.xwt.XWT;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.nebula.widgets.formattedtext.DateFormatter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;

public class PEPPOLCustomFiltersPrefPage extends AdexPreferencePage {

	private DateChooserCombo dateTime;
	/**
	 * Fired at the end of every saveData, so code listening for ChangeDate-qualified
	 * PEPPOLChangeDateEvent learns that the settings were saved.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private final Event<Annotations.PEPPOLChangeDateEvent> evento = new Event(
			new Class[] { Annotations.ChangeDate.class });
	/**
	 * Index 0 is the Attuali radio, stored as A; index 1 is Storici, stored as S.
	 */
	private Button[] dataAnalysis;
	private Composite contents;

	private Text excBollTxt;

	@Override
	@SuppressWarnings("unchecked")
	protected <K> Class<K> getPreferencePageXtwName() {
		return (Class<K>) PEPPOLCustomFiltersPrefPage.class;
	}

	@Override
	public void init(IWorkbench workbench) {
		setPreferenceStore(Activator.getDefault().getPreferenceStore());
	}

	@Override
	protected void loadWidget(Control prefPageControl) {
		contents = (Composite) XWT.findElementByName(prefPageControl, "dataComposite");
		dateTime = new DateChooserCombo(contents, 34816, Locale.ITALIAN) {
			@Override
			protected Image getImage() {
				return Images.get("icons/calendar.png"); //$NON-NLS-1$
			}
		};
		// The date pattern and locale come from the current connection's profile, so dates are
		// typed and shown in that profile's format.
		DateFormatter dateFormatter = new DateFormatter(ConnectionFactory.getInstance().getCurrentISeriesConnection()
				.getProfile().getDateFormat(), ConnectionFactory.getInstance().getCurrentISeriesConnection()
				.getProfile().getLocale());
		Calendar twoDigitYearStart = Calendar.getInstance(ConnectionFactory.getInstance().getCurrentISeriesConnection()
				.getProfile().getLocale());
		// The two-digit year window starts eighty years back.
		twoDigitYearStart.add(Calendar.YEAR, -80);
		dateFormatter.set2DigitYearStart(twoDigitYearStart.getTime());
		dateTime.setFormatter(dateFormatter);

		/*
		 * radio per scelta date
		 */
		Label lradio = new Label(contents, SWT.NONE);
		lradio.setText("Dati DDT");
		GridData lradioLayoutData = new GridData();
		lradioLayoutData.horizontalAlignment = SWT.RIGHT;
		lradio.setLayoutData(lradioLayoutData);

		Composite c = new Composite(contents, SWT.NONE);
		GridData cLayoutData = new GridData();
		cLayoutData.horizontalAlignment = SWT.LEFT;
		cLayoutData.verticalAlignment = SWT.TOP;
		c.setLayoutData(cLayoutData);
		c.setLayout(new GridLayout(2, true));
		dataAnalysis = new Button[2];

		Button dataAnalysis1 = new Button(c, SWT.RADIO);
		dataAnalysis1.setText("Attuali");
		dataAnalysis1.setLayoutData(new GridData());
		dataAnalysis[0] = dataAnalysis1;

		Button dataAnalysis2 = new Button(c, SWT.RADIO);
		dataAnalysis2.setText("Storici");
		dataAnalysis2.setLayoutData(new GridData());
		dataAnalysis[1] = dataAnalysis2;

		excBollTxt = (Text) XWT.findElementByName(prefPageControl, "excBoll");
		// Registers the store defaults before loadData reads them, so an unset date falls back to
		// the default value.
		defaultData();
		contents.pack();
		GridDataFactory.fillDefaults().grab(true, true).applyTo(prefPageControl);

	}

	@Override
	protected Composite getWidgetComposite() {
		return contents;
	}

	/**
	 * Registers defaults in the shared store. Calendar months start at zero, so month 5 is June
	 * and the default date is 1 June 2016, kept in milliseconds with the current time of day
	 * because set does not clear the time fields. The data choice defaults to A. Calling this
	 * again only sets the same defaults.
	 */
	private static void defaultData() {
		IPreferenceStore store = Activator.getDefault().getPreferenceStore();
		Calendar cal = Calendar.getInstance();
		cal.set(2016, 5, 1);
		store.setDefault("CUSTOM_FILTER_DATE_PEPPOL", cal.getTime().getTime()); //$NON-NLS-1$
		store.setDefault("CUSTOM_DATA_ANALYSIS_PEPPOL", "A"); //$NON-NLS-1$
	}

	@Override
	protected void loadData(Map<String, Object> originalMap) {
		getPreference(originalMap);
		if (originalMap.containsKey("EXCBOLP")) {
			excBollTxt.setText(originalMap.get("EXCBOLP").toString());
		}

		IPreferenceStore store = this.getPreferenceStore();
		long storedValue = 0;
		// A stored zero counts as unset and is replaced by the registered default.
		if (store.getLong("CUSTOM_FILTER_DATE_PEPPOL") == 0) {
			storedValue = store.getDefaultLong("CUSTOM_FILTER_DATE_PEPPOL");
		} else {
			storedValue = store.getLong("CUSTOM_FILTER_DATE_PEPPOL"); //$NON-NLS-1$
		}

		dateTime.setValue(new Date(storedValue));
		// Only A selects Attuali; any other value, such as S, selects Storici.
		if (store.getString("CUSTOM_DATA_ANALYSIS_PEPPOL").equals("A")) { //$NON-NLS-1$
			dataAnalysis[0].setSelection(true);
		} else {
			dataAnalysis[1].setSelection(true);
		}

	}

	@Override
	protected void getPreference(Map<String, Object> originalMap) {
		Statement readSt = null;
		ResultSet rs = null;
		try {
			readSt = StatementFactory.newReadOnlyStatement();
			rs = readSt.executeQuery(SettingsUtils.getSettingsFile());
			// Only the first row is read. If there is no row, the map gets no EXCBOLP key and
			// loadData leaves the text field unchanged. Errors here are printed only and never
			// shown to the user.
			if (rs.next()) {
				originalMap.put("EXCBOLP", rs.getString("EXCBOLP").trim());
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			StatementFactory.close(rs, readSt);
		}

	}

	@Override
	protected void setPreference(Map<String, Object> updateMap) {
		updateMap.put("EXCBOLP", excBollTxt.getText().trim());

	}

	@Override
	protected void saveData(Map<String, Object> updateMap) {
		IPreferenceStore store = this.getPreferenceStore();
		// An empty date picker stores the same 1 June 2016 value as the default, again at the
		// current time of day.
		if (dateTime.getValue() == null) {
			Calendar cal = Calendar.getInstance();
			cal.set(2016, 5, 1);
			store.setValue("CUSTOM_FILTER_DATE_PEPPOL", cal.getTime().getTime()); //$NON-NLS-1$

		} else {
			store.setValue("CUSTOM_FILTER_DATE_PEPPOL", dateTime.getValue().getTime()); //$NON-NLS-1$
		}
		if (dataAnalysis[0].getSelection()) {
			store.setValue("CUSTOM_DATA_ANALYSIS_PEPPOL", "A"); //$NON-NLS-1$
		} else {
			store.setValue("CUSTOM_DATA_ANALYSIS_PEPPOL", "S"); //$NON-NLS-1$
		}

		/*
		 * gestisce l'aggiornamento dei parametri personalizzati dei filtri che vanno
		 * dopo sul DB
		 */

		PreparedStatement st = null;
		ResultSet rs = null;

		// Only EXCBOLP is written, in the row picked by the clause from getFirmClause.
		String updateQuery = new StringBuilder().append("UPDATE ")
				.append(SqlLibrary.getInstance().getFileLibraryName("FTPSET55F")).append(" SET ")
				.append("EXCBOLP").append(" = ?")
				.append(SettingsUtils.getFirmClause()).toString();
		try {

			// With no existing row, nothing is written to the table and no message appears; the
			// store values above are already saved by then.
			if (justHaveRecord()) {
				st = StatementFactory.newPreparedStatement(updateQuery.toString());
				st.setString(1, updateMap.get("EXCBOLP").toString());
				st.execute();

			}
		} catch (SQLException e) {
			e.printStackTrace();
			MessageDialog.openError(getShell(), getTitle(), Messages.erroreduranteilsalvataggiodeidati);
		} finally {
			StatementFactory.close(rs, st);
		}

		// Fired after both the store step and the table step, even when the table update was
		// skipped or failed.
		Annotations.PEPPOLChangeDateEvent change = new Annotations.PEPPOLChangeDateEvent();
		evento.fire(change);
	}

	/**
	 * Calls defaultData first so the default exists even if the page was never opened. Returns
	 * milliseconds since the epoch and treats a stored zero as unset.
	 */
	public static long getFilterDate() {
		defaultData();
		IPreferenceStore store = Activator.getDefault().getPreferenceStore();
		long storedValue = 0;
		if (store.getLong("CUSTOM_FILTER_DATE_PEPPOL") == 0) {
			storedValue = store.getDefaultLong("CUSTOM_FILTER_DATE_PEPPOL");
		} else {
			storedValue = store.getLong("CUSTOM_FILTER_DATE_PEPPOL"); //$NON-NLS-1$
		}
		return storedValue;
	}

	/**
	 * Registers the defaults first, so this returns true when nothing is stored, because the
	 * default is A.
	 */
	public static boolean showActualDataAnalysis() {
		defaultData();
		IPreferenceStore store = Activator.getDefault().getPreferenceStore();
		return store.getString("CUSTOM_DATA_ANALYSIS_PEPPOL").equals("A"); //$NON-NLS-1$ $NON-NLS-2$

	}

}
