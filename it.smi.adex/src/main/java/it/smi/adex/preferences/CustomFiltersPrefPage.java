/*
 * Edits and serves filter settings kept in two places: the date mode, fixed date, month count and
 * analysis kind sit in the plugin's preference store, while the B2B start date, sync month count,
 * foreign-invoice flag and its start date sit in a row of the FTPSET55F table. loadWidget must run
 * before loadData, since it binds the widgets that loadData fills from the store and from the map
 * getPreference reads from the database. setPreference turns the widgets into a map of yyyyMMdd
 * numbers, month count and flag, and saveData writes the store keys and then that map with an
 * UPDATE or INSERT. performOk calls the superclass save only once preSaveChecks passes, and fires
 * a change event on success. The static getFilterDate and getDataAnalysisTime let other code read
 * the stored choices, each first registering the defaults.
 */
package it.smi.adex.preferences;

import it.smi.adex.Images;
import it.smi.adex.Messages;
import it.smi.adex.app.Activator;
import it.smi.adex.utils.Annotations;
import it.smi.adex.utils.FTESynchronization;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.palmax.connection.ConnectionFactory;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;
import it.smi.palmax.widgets.basic.DateChooserCombo;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.text.SimpleDateFormat;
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
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.ui.IWorkbench;

/**
 *
 * Preference page with custom filter settings
 *
 */
public class CustomFiltersPrefPage extends AdexPreferencePage {

    /**
     * Fixed-date chooser; its value is saved as epoch milliseconds under CUSTOM_FILTER_DATE only
     * while the fixed mode is selected.
     */
    private DateChooserCombo dateTime;

    /**
     * Kinds of data to analyse, mapped from the stored codes by getDataAnalysisTime.
     */
    public enum AnalysisTime {
        ATTUALI, STORICHE, ENTRAMBE
    }

    /**
     * Fired by performOk after a successful save, carrying a ChangeDateEvent with the ChangeDate
     * annotation as its qualifier.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private final Event<Annotations.ChangeDateEvent> evento = new Event(new Class[] { Annotations.ChangeDate.class });

    /**
     * Analysis-kind radios by index: 0 stores A, 1 stores S, 2 stores E; loadData and saveData
     * both rely on this order.
     */
    private Button[] dataAnalysis;

    /**
     * Radio for the fixed-date mode, stored as F.
     */
    private Button fixFilterDate;

    /**
     * Radio for the last-months mode, stored as D, which is also the registered default.
     */
    private Button dynamicFilterDate;

    /**
     * Months to go back in the dynamic mode, read later by getFilterDate through
     * CUSTOM_FILTER_MONTH.
     */
    private Spinner monthFilter;

    /**
     * Synchronisation month count saved in the NRMESIL column, bounded 1 to 99 by loadWidget.
     */
    private Spinner monthSync;

    /**
     * B2B start date chooser, saved as DATAINB2B.
     */
    private DateChooserCombo dateTimeAvvioB2B;
    private Composite contents;

    /**
     * Evaluated when the class is first loaded, so it takes the connection profile's locale at
     * that moment; loadWidget replaces it. setPreference reads its edit string to get yyyyMMdd
     * digits.
     */
    static DateFormatter isoDateFormatter = new DateFormatter("yyyyMMdd", //$NON-NLS-1$
            ConnectionFactory.getInstance().getCurrentISeriesConnection().getProfile().getLocale());
    /**
     * Shared parser for eight-digit date strings; callers parse and then read getCalendar, since
     * parse leaves the parsed day in the formatter's calendar.
     */
    static SimpleDateFormat iso8DateFormat = new SimpleDateFormat("yyyyMMdd"); //$NON-NLS-1$

    /**
     * When ticked, enables dateForeignInvoices and turns on the date-order check in preSaveChecks;
     * saved as S or an empty string in FLGESTFTE.
     */
    private Button checkForeignInvoices;

    private DateChooserCombo dateForeignInvoices;

    /**
     * Binds the page to the plugin's preference store, the same store the static getters read.
     */
    @Override
    public void init(final IWorkbench workbench) {
        setPreferenceStore(Activator.getDefault().getPreferenceStore());
    }

    /**
     * Lets the superclass build the page but returns the parent composite rather than the
     * superclass result.
     */
    @Override
    protected Control createContents(Composite parent) {
        super.createContents(parent);
        return parent;
    }

    /**
     * It just assign the default value. It uses mainly the IPreferenceStore obtaining from the Activator Application
     */
    private static void defaultData() {
        // setDefault only changes default values, so repeated calls leave values the user stored
        // untouched.
        IPreferenceStore store = Activator.getDefault().getPreferenceStore();
        try {
            // The default fixed date is the electronic-invoicing start date from SettingsUtils; a
            // parse failure is only printed and the calendar is read as it stands.
            iso8DateFormat.parse(SettingsUtils.getDataAvvioFE());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        Calendar cal = iso8DateFormat.getCalendar();

        // Stored as epoch milliseconds, the unit loadData and getFilterDate turn back into a Date.
        store.setDefault("CUSTOM_FILTER_DATE", cal.getTime().getTime()); //$NON-NLS-1$

        store.setDefault("CUSTOM_DATA_ANALYSIS", "A"); //$NON-NLS-1$ //$NON-NLS-2$

        store.setDefault("CUSTOM_FILTER_TYPE", "D"); //$NON-NLS-1$ //$NON-NLS-2$

        // With mode D and two months, getFilterDate returns the first day of the month two months
        // back until the user changes them.
        store.setDefault("CUSTOM_FILTER_MONTH", 2); //$NON-NLS-1$

    }

    /**
     * Fills every widget: store values first, then the database values from getPreference, with a
     * SettingsUtils fallback for each database key that is absent.
     */
    @Override
    protected void loadData(Map<String, Object> originalMap) {
        IPreferenceStore store = getPreferenceStore();

        long storedValue = 0;

        // A stored 0 counts as no date, so the registered default, the electronic-invoicing start
        // date, is shown instead.
        if (store.getLong("CUSTOM_FILTER_DATE") == 0) { //$NON-NLS-1$
            storedValue = store.getDefaultLong("CUSTOM_FILTER_DATE"); //$NON-NLS-1$
        } else {
            storedValue = store.getLong("CUSTOM_FILTER_DATE"); //$NON-NLS-1$
        }
        dateTime.setValue(new Date(storedValue));

        String ft = store.getString("CUSTOM_FILTER_TYPE"); //$NON-NLS-1$

        // Any type other than D, including F, selects the fixed-date radio.
        if (ft.equals("D")) { //$NON-NLS-1$
            dynamicFilterDate.setSelection(true);
        } else {
            fixFilterDate.setSelection(true);
        }

        int month = store.getInt("CUSTOM_FILTER_MONTH"); //$NON-NLS-1$
        monthFilter.setSelection(month);

        // A selects the actual radio, E the both radio, and any other code the historical radio.
        if (store.getString("CUSTOM_DATA_ANALYSIS").equals("A")) { //$NON-NLS-1$ //$NON-NLS-2$
            dataAnalysis[0].setSelection(true);
        } else if (store.getString("CUSTOM_DATA_ANALYSIS").equals("E")) { //$NON-NLS-1$ //$NON-NLS-2$
            dataAnalysis[2].setSelection(true);
        } else {
            dataAnalysis[1].setSelection(true);
        }
        // Reads the firm's settings row into originalMap; with no row or a failed query the keys
        // stay absent and the fallbacks below apply.
        getPreference(originalMap);
        if (originalMap.containsKey("DATAINB2B")) //$NON-NLS-1$
        {
            try {
                // The value is a BigDecimal of yyyyMMdd digits, so its string form parses with the
                // eight-digit format.
                iso8DateFormat.parse(originalMap.get("DATAINB2B").toString()); //$NON-NLS-1$
            } catch (final ParseException e) {
                e.printStackTrace();
            }
            dateTimeAvvioB2B.setValue(iso8DateFormat.getCalendar().getTime());
        } else {
            try {
                iso8DateFormat.parse(SettingsUtils.getDataAvvioB2BUfficiale());
            } catch (final ParseException e) {
                e.printStackTrace();
            }
            Calendar cali = iso8DateFormat.getCalendar();

            dateTimeAvvioB2B.setValue(cali.getTime());
        }
        if (originalMap.containsKey("NRMESIL")) //$NON-NLS-1$
        {
            // getPreference stores this key as an Integer, so the cast unboxes it.
            monthSync.setSelection((Integer) originalMap.get("NRMESIL")); //$NON-NLS-1$
        } else {
            monthSync.setSelection(SettingsUtils.getInstance().getMesiDiSincronizzazioneFattureAttive());
        }
        // Without this key the checkbox keeps its current state.
        if (originalMap.containsKey("FLGESTFTE")) //$NON-NLS-1$
        {
            checkForeignInvoices.setSelection((Boolean) originalMap.get("FLGESTFTE")); //$NON-NLS-1$
        }

        if (originalMap.containsKey("DTESTFTE")) //$NON-NLS-1$
        {
            try {
                iso8DateFormat.parse(originalMap.get("DTESTFTE").toString()); //$NON-NLS-1$
            } catch (final ParseException e) {
                e.printStackTrace();
            }
            dateForeignInvoices.setValue(iso8DateFormat.getCalendar().getTime());
        } else {
            try {
                iso8DateFormat.parse(SettingsUtils.getOfficialStartDateForeignInvoices());
            } catch (final ParseException e) {
                e.printStackTrace();
            }
            Calendar cal = iso8DateFormat.getCalendar();
            dateForeignInvoices.setValue(cal.getTime());

        }
        // Enabling follows the radios and checkbox just restored.
        setWidEnable();
    }

    /**
     * Enables only the inputs of the chosen options: the month spinner in dynamic mode, the date
     * chooser in fixed mode, the foreign-invoice date while its checkbox is ticked. Called at the
     * end of loadData and from each radio and checkbox listener.
     */
    private void setWidEnable() {
        monthFilter.setEnabled(dynamicFilterDate.getSelection());
        dateTime.setEnabled(fixFilterDate.getSelection());
        dateForeignInvoices.setEnabled(checkForeignInvoices.getSelection());
    }

    /**
     * When the date-order check fails, the superclass save is skipped and false is returned, which
     * keeps the preference dialog open; the event fires only when the superclass reports success.
     */
    @Override
    public boolean performOk() {
        boolean esito = false;
        final boolean areChecksOk = preSaveChecks();
        if (areChecksOk) {

            esito = super.performOk();

            if (esito) {
                final Annotations.ChangeDateEvent change = new Annotations.ChangeDateEvent();
                evento.fire(change);
            }
        }
        return esito;
    }

    /**
     * Returns the chooser's date, or, when the chooser is empty, the fallback yyyyMMdd string
     * parsed through the shared formatter.
     */
    private static Date valueOrDefault(final Date value, final String fallback) {
        if (value != null) {
            return value;
        }
        try {
            iso8DateFormat.parse(fallback);
        } catch (final ParseException e) {
            e.printStackTrace();
        }
        return iso8DateFormat.getCalendar().getTime();
    }

    /**
     * Only with foreign invoices ticked, rejects a foreign-invoice start earlier than the B2B
     * start, after replacing empty choosers with the fallbacks setPreference also uses. Only
     * compareTo < 0 fails, so equal dates pass; with both choosers empty the foreign start falls
     * three years after the B2B start and passes.
     */
    private boolean preSaveChecks() {
        if (checkForeignInvoices.getSelection()) {
            if (valueOrDefault(dateForeignInvoices.getValue(), "20220101") //$NON-NLS-1$
                    .compareTo(valueOrDefault(dateTimeAvvioB2B.getValue(), "20190101")) < 0) { //$NON-NLS-1$

                //The start date for electronic invoicing cannot be < than the B2B start date
                MessageDialog.openError(getShell(), getTitle(),
                        Messages.messaggiosalvataggiofiltripersonalizzatifatturazioneelettronica);
                return false;
            }
        }
        return true;

    }

    /**
     * Writes the store keys from the widgets, then the database columns from updateMap, which must
     * already hold the four keys setPreference puts, casting each to its expected type.
     */
    @Override
    protected void saveData(Map<String, Object> updateMap) {
        IPreferenceStore store = getPreferenceStore();

        // Same index order as loadData: 0 gives A, 2 gives E, anything else S.
        if (dataAnalysis[0].getSelection()) {
            store.setValue("CUSTOM_DATA_ANALYSIS", "A");
        } else if (dataAnalysis[2].getSelection()) {
            store.setValue("CUSTOM_DATA_ANALYSIS", "E");
        } else {
            store.setValue("CUSTOM_DATA_ANALYSIS", "S");
        }

        // Fixed mode stores the chosen date, or the electronic-invoicing start date when the
        // chooser is empty, and leaves the month count unchanged; dynamic mode stores only the
        // month count and keeps any previous fixed date.
        if (fixFilterDate.getSelection()) {
            store.setValue("CUSTOM_FILTER_TYPE", "F"); //$NON-NLS-1$ //$NON-NLS-2$
            if (dateTime.getValue() == null) {
                try {
                    iso8DateFormat.parse(SettingsUtils.getDataAvvioFE());
                } catch (final ParseException e) {
                    e.printStackTrace();
                }
                Calendar cal = iso8DateFormat.getCalendar();

                store.setValue("CUSTOM_FILTER_DATE", cal.getTime().getTime());
            } else {
                store.setValue("CUSTOM_FILTER_DATE", dateTime.getValue().getTime());
            }
        } else {
            store.setValue("CUSTOM_FILTER_TYPE", "D"); //$NON-NLS-1$ //$NON-NLS-2$
            store.setValue("CUSTOM_FILTER_MONTH", monthFilter.getSelection());
        }
        PreparedStatement st = null;
        ResultSet rs = null;
        // The firm code goes into the insert as a literal, while the update limits its rows with
        // the firm clause from SettingsUtils.
        final String insertQuery = new StringBuilder("INSERT INTO ").append(SqlLibrary.getInstance().getFileLibraryName("FTPSET55F")).append("(").append("DATAINB2B").append(",") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                .append("NRMESIL").append(",") //$NON-NLS-1$ //$NON-NLS-2$
                .append("FLGESTFTE").append(",") //$NON-NLS-1$ //$NON-NLS-2$
                .append("DTESTFTE").append(",") //$NON-NLS-1$ //$NON-NLS-2$
                .append("CDDITTA") //$NON-NLS-1$
                .append(") VALUES(?,?,?,?, '").append(SettingsUtils.getSelectedFirm()).append("')").toString(); //$NON-NLS-1$ //$NON-NLS-2$

        final String updateQuery = new StringBuilder("UPDATE ").append(SqlLibrary.getInstance().getFileLibraryName("FTPSET55F")).append(" SET ").append("DATAINB2B").append(" = ?, ").append("NRMESIL").append(" = ?, ") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
                .append("FLGESTFTE").append(" = ?, ").append("DTESTFTE").append(" = ? ") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
                .append(SettingsUtils.getFirmClause()).toString();
        try {
            // Updates when justHaveRecord reports an existing row, otherwise inserts one.
            if (justHaveRecord()) {
                st = StatementFactory.newPreparedStatement(updateQuery);
            } else {
                st = StatementFactory.newPreparedStatement(insertQuery);
            }

            // Parameter order matches the column order of both statements: B2B date, months, flag,
            // foreign-invoice date.
            st.setBigDecimal(1, (BigDecimal) updateMap.get("DATAINB2B")); //$NON-NLS-1$
            st.setInt(2, (Integer) updateMap.get("NRMESIL")); //$NON-NLS-1$
            // True becomes S and false an empty string, the form getPreference turns back into a
            // Boolean by comparing with S.
            st.setString(3, ((Boolean) updateMap.get("FLGESTFTE")) ? "S" : ""); //$NON-NLS-1$ //$NON-NLS-2$
            st.setBigDecimal(4, (BigDecimal) updateMap.get("DTESTFTE")); //$NON-NLS-1$
            st.execute();
        } catch (final SQLException e) {
            // The preference-store values above are already set and refreshStartDate below
            // still runs.
            e.printStackTrace();
            MessageDialog.openError(getShell(), getTitle(), Messages.erroreduranteilsalvataggiodeidati);
        } finally {
            StatementFactory.close(rs, st);
        }
        // The month count comes from updateMap, not from what the database holds.
        FTESynchronization.refreshStartDate((Integer) updateMap.get("NRMESIL")); //$NON-NLS-1$
    }

    /**
     *
     * @return the filter date according to store data
     */
    public static long getFilterDate() {
        defaultData(); // force data to exist at least with default value

        IPreferenceStore store = Activator.getDefault().getPreferenceStore();

        long storedValue = 0;
        String ft = store.getString("CUSTOM_FILTER_TYPE"); //$NON-NLS-1$

        // Dynamic mode goes back the stored number of months, then moves to day 1; because the day
        // is set after the add, clamping a 31st into a shorter month makes no difference. With 2
        // on any day of a month the result is the first day of the month two months earlier,
        // crossing the year when needed, and the time of day is kept rather than reset to
        // midnight.
        if (ft.equals("D")) { //$NON-NLS-1$
            int month = store.getInt("CUSTOM_FILTER_MONTH"); //$NON-NLS-1$
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.MONTH, -month);
            cal.set(Calendar.DATE, 1);

            storedValue = cal.getTime().getTime();
        } else {
            // Fixed mode reads the milliseconds and, like loadData, treats 0 as no date.
            if (store.getLong("CUSTOM_FILTER_DATE") == 0) { //$NON-NLS-1$
                storedValue = store.getDefaultLong("CUSTOM_FILTER_DATE"); //$NON-NLS-1$
            } else {
                storedValue = store.getLong("CUSTOM_FILTER_DATE"); //$NON-NLS-1$
            }
        }
        return storedValue;

    }

    /**
     * @return the kind of data to analyse according to store data
     */
    public static AnalysisTime getDataAnalysisTime() {
        defaultData(); // force data to exist at least with default value

        IPreferenceStore store = Activator.getDefault().getPreferenceStore();

        // Only A and S are matched; E and every other value map to ENTRAMBE.
        switch (store.getString("CUSTOM_DATA_ANALYSIS")) { //$NON-NLS-1$
        case "A": //$NON-NLS-1$
            return AnalysisTime.ATTUALI;

        case "S": //$NON-NLS-1$
            return AnalysisTime.STORICHE;

        default:
            return AnalysisTime.ENTRAMBE;

        }

    }

    /**
     * Reads the first row of the settings query from SettingsUtils into originalMap, putting the
     * keys one at a time, so a failing column leaves the keys after it absent; an SQL error is
     * only printed.
     */
    @Override
    protected void getPreference(Map<String, Object> originalMap) {
        Statement readSt = null;
        ResultSet rs = null;
        try {
            readSt = StatementFactory.newReadOnlyStatement();
            rs = readSt.executeQuery(SettingsUtils.getSettingsFile());
            if (rs.next()) {
                originalMap.put("DATAINB2B", rs.getBigDecimal("DATAINB2B")); //$NON-NLS-1$ //$NON-NLS-2$
                originalMap.put("NRMESIL", rs.getInt("NRMESIL")); //$NON-NLS-1$  //$NON-NLS-2$
                // The flag is true only when the column holds S.
                originalMap.put("FLGESTFTE", rs.getString("FLGESTFTE").equals("S")); //$NON-NLS-1$  //$NON-NLS-2$
                originalMap.put("DTESTFTE", rs.getBigDecimal("DTESTFTE"));
            }
        } catch (final SQLException e) {
            e.printStackTrace();
            return;
        } finally {
            StatementFactory.close(rs, readSt);
        }

    }

    /**
     * Turns the widgets into the form saveData expects: each date as a BigDecimal of its yyyyMMdd
     * digits, the month count as an Integer and the flag as a Boolean. Empty B2B and
     * foreign-invoice choosers fall back to the same literals preSaveChecks passes to
     * valueOrDefault.
     */
    @Override
    protected void setPreference(Map<String, Object> updateMap) {
        Date date;
        if (dateTimeAvvioB2B.getValue() == null) {

            try {
                iso8DateFormat.parse("20190101");
            } catch (final ParseException e) {
                e.printStackTrace();
            }
            date = iso8DateFormat.getCalendar().getTime();
        } else {
            date = dateTimeAvvioB2B.getValue();
        }
        isoDateFormatter.setValue(date);
        // With the yyyyMMdd pattern the edit string is the eight digits of the day, so the column
        // receives that eight-digit number.
        updateMap.put("DATAINB2B", new BigDecimal(isoDateFormatter.getEditString())); //$NON-NLS-1$
        updateMap.put("NRMESIL", monthSync.getSelection()); //$NON-NLS-1$
        updateMap.put("FLGESTFTE", checkForeignInvoices.getSelection()); //$NON-NLS-1$

        if (dateForeignInvoices.getValue() == null) {

            try {
                iso8DateFormat.parse("20220101");
            } catch (final ParseException e) {
                e.printStackTrace();
            }
            date = iso8DateFormat.getCalendar().getTime();
        } else {
            date = dateForeignInvoices.getValue();
        }
        // The same formatter is reused; setValue replaces the B2B date before the second read.
        isoDateFormatter.setValue(date);

        updateMap.put("DTESTFTE", new BigDecimal(isoDateFormatter.getEditString())); //$NON-NLS-1$

    }

    /**
     * Returns this page's own class as the type the superclass asks for.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected <K> Class<K> getPreferencePageXtwName() {
        return (Class<K>) CustomFiltersPrefPage.class;
    }

    /**
     * Binds the XWT widgets by name, builds the three date choosers in their named composites,
     * each with a calendar icon and a formatter from the connection profile's date format and
     * locale, then registers the defaults so loadData can read getDefaultLong.
     */
    @Override
    protected void loadWidget(Control prefPageControl) {
        contents = (Composite) XWT.findElementByName(prefPageControl, "prefPageComp"); //$NON-NLS-1$

        dynamicFilterDate = (Button) XWT.findElementByName(prefPageControl, "lastMonthsButton"); //$NON-NLS-1$
        dynamicFilterDate.setText(Messages.ultimimesi);
        // Each radio or checkbox selection re-evaluates which inputs are enabled.
        dynamicFilterDate.addSelectionListener(new SelectionListener() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                setWidEnable();

            }

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
            }
        });

        monthFilter = (Spinner) XWT.findElementByName(prefPageControl, "lastMonthSpinner"); //$NON-NLS-1$

        fixFilterDate = (Button) XWT.findElementByName(prefPageControl, "fromDateButton"); //$NON-NLS-1$
        fixFilterDate.setText(Messages.datafissa);
        fixFilterDate.addSelectionListener(new SelectionListener() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                setWidEnable();

            }

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
            }
        });

        Composite fdComp = (Composite) XWT.findElementByName(prefPageControl, "fromDateComposite"); //$NON-NLS-1$
        dateTime = new DateChooserCombo(fdComp, 34816, Locale.ITALIAN) {

            @Override
            protected Image getImage() {
                return Images.get("icons/calendar.png"); //$NON-NLS-1$
            }

        };

        // Rebuilt with the current connection's locale, replacing the instance made at class load.
        isoDateFormatter = new DateFormatter("yyyyMMdd", //$NON-NLS-1$
                ConnectionFactory.getInstance().getCurrentISeriesConnection().getProfile().getLocale());
        // Input format follows the connection profile, not the eight-digit storage format.
        DateFormatter dateFormatter = new DateFormatter(ConnectionFactory.getInstance()
                .getCurrentISeriesConnection().getProfile().getDateFormat(),
                ConnectionFactory.getInstance().getCurrentISeriesConnection().getProfile().getLocale());
        Calendar twoDigitYearStart = Calendar.getInstance(
                ConnectionFactory.getInstance().getCurrentISeriesConnection().getProfile().getLocale());
        // The two-digit-year window starts eighty years back, so a two-digit year is read as
        // falling within the eighty years before and twenty years after now.
        twoDigitYearStart.add(Calendar.YEAR, -80);
        dateFormatter.set2DigitYearStart(twoDigitYearStart.getTime());

        dateTime.setFormatter(dateFormatter);

        dataAnalysis = new Button[3];
        dataAnalysis[0] = (Button) XWT.findElementByName(prefPageControl, "actualButton"); //$NON-NLS-1$
        dataAnalysis[1] = (Button) XWT.findElementByName(prefPageControl, "historiansButton"); //$NON-NLS-1$
        dataAnalysis[2] = (Button) XWT.findElementByName(prefPageControl, "bothButton"); //$NON-NLS-1$

        monthSync = (Spinner) XWT.findElementByName(prefPageControl, "bothMonthsSpinner"); //$NON-NLS-1$

        // Keeps the sync month count within 1 to 99.
        monthSync.setMinimum(1);
        monthSync.setMaximum(99);

        Composite cB2B = (Composite) XWT.findElementByName(prefPageControl, "b2bStartDateComposite"); //$NON-NLS-1$

        dateTimeAvvioB2B = new DateChooserCombo(cB2B, 34816, Locale.ITALIAN) {

            @Override
            protected Image getImage() {
                return Images.get("icons/calendar.png"); //$NON-NLS-1$
            }

        };

        // Each chooser gets its own formatter with the same pattern, locale and eighty-year
        // window.
        DateFormatter dateFormatterB2B = new DateFormatter(ConnectionFactory.getInstance()
                .getCurrentISeriesConnection().getProfile().getDateFormat(),
                ConnectionFactory.getInstance().getCurrentISeriesConnection().getProfile().getLocale());
        Calendar twoDigitYearStartB2B = Calendar.getInstance(
                ConnectionFactory.getInstance().getCurrentISeriesConnection().getProfile().getLocale());
        twoDigitYearStartB2B.add(Calendar.YEAR, -80);
        dateFormatterB2B.set2DigitYearStart(twoDigitYearStartB2B.getTime());

        dateTimeAvvioB2B.setFormatter(dateFormatterB2B);

        checkForeignInvoices = (Button) XWT.findElementByName(prefPageControl, "checkForeignInvoices"); //$NON-NLS-1$

        checkForeignInvoices.addSelectionListener(new SelectionListener() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                setWidEnable();

            }

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
            }
        });

        Composite cmpDateForeignInvoices = (Composite) XWT.findElementByName(prefPageControl,
                "cmpDateForeignInvoices"); //$NON-NLS-1$
        dateForeignInvoices = new DateChooserCombo(cmpDateForeignInvoices, 34816, Locale.ITALIAN) {

            @Override
            protected Image getImage() {
                return Images.get("icons/calendar.png"); //$NON-NLS-1$
            }

        };
        DateFormatter dateFormatterForeignInvoices = new DateFormatter(
                ConnectionFactory.getInstance().getCurrentISeriesConnection().getProfile().getDateFormat(),
                ConnectionFactory.getInstance().getCurrentISeriesConnection().getProfile().getLocale());
        Calendar twoDigitYearStartForeignInvoices = Calendar.getInstance(
                ConnectionFactory.getInstance().getCurrentISeriesConnection().getProfile().getLocale());
        twoDigitYearStartForeignInvoices.add(Calendar.YEAR, -80);
        dateFormatterForeignInvoices.set2DigitYearStart(twoDigitYearStartForeignInvoices.getTime());

        dateForeignInvoices.setFormatter(dateFormatterForeignInvoices);
        // Registers the defaults before loadData reads them.
        defaultData();
        // Makes the page control fill and grab the space its parent grid gives it.
        GridDataFactory.fillDefaults().grab(true, true).applyTo(prefPageControl);
    }

    /**
     * Returns the prefPageComp composite bound in loadWidget.
     */
    @Override
    protected Composite getWidgetComposite() {
        return contents;
    }

}
