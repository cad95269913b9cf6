/*
 * Preference page that reads three exemption settings from the settings table, shows them in three
 * two-character text fields and writes them back with one INSERT or UPDATE. loadWidget binds the
 * fields by their XWT names and must run before loadData, which calls getPreference to fill
 * originalMap and then copies each present key into its field. setPreference turns the field texts
 * into updateMap, and saveData writes that map only when the page is dirty. performOk runs
 * preSaveChecks first, which accepts the three values only when all are set or all are absent.
 * countMessagePref, set by saveData, decides whether saveData or performApply shows the success
 * dialog.
 */
package it.smi.adex.preferences;

import it.smi.adex.Messages;
import it.smi.adex.utils.StringUtils;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.e4.xwt.XWT;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;

public class SingleCertificationSettingsPrefPage extends AdexPreferencePage {

    private final Logger log = Logger.getLogger(SingleCertificationSettingsPrefPage.class);
    private final String CONTENTS = "prefPageComp";
    private final String LAYOUT_COMPOSITE = "layoutComposite";
    private final String SCR_LAYOUT_COMPOSITE = "scrLayoutComposite";
    private final String NAME_TEXT_NOTICE_CODE = "textNoticeCode";
    private final String NAME_TEXT_NOTICE_ROW = "textNoticeRow";
    private final String NAME_TEXT_NOTICE_ROW_PARTICULAR_CASES = "textParticularCases";

    /**
     * Column names in the settings table, also used as keys of originalMap and updateMap, so
     * reading, filling the fields and the SQL statements all refer to the same three values.
     */
    private final String TEXT_NOTICE_CODE_TO_EXEMPTION_CODE = "SCNOTCDESE";
    private final String TEXT_NOTICE_ROW_TO_EXEMPTION_CODE = "RGNOTCDESE";
    private final String TEXT_NOTICE_ROW_PARTICULAR_CASES = "RGNOTCSPRT";

    /**
     * Result of visualizzaMessPref(1) after a successful write: 1 makes saveData show the success
     * dialog, more than 1 leaves it to performApply, and an SQL failure resets it to 0 so neither
     * shows it.
     */
    private int countMessagePref;

    private Composite contents;
	private Text txtNoticeCodeToExemptionCode;
	private Text txtNoticeRowToExemptionCode;
	private Text txtNoticeRowParticularCases;

	@Override
	protected Control createContents(Composite parent) {
		super.createContents(parent);

		return parent;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected <K> Class<K> getPreferencePageXtwName() {

		return (Class<K>) SingleCertificationSettingsPrefPage.class;
	}

	@Override
	protected void loadWidget(Control prefPageControl) {

        // These names must match the elements of the page's XWT layout, or the casts and the calls
        // below fail.
        contents = (Composite) XWT.findElementByName(prefPageControl, CONTENTS);
        txtNoticeCodeToExemptionCode = (Text) XWT.findElementByName(prefPageControl, NAME_TEXT_NOTICE_CODE);
        txtNoticeRowToExemptionCode = (Text) XWT.findElementByName(prefPageControl, NAME_TEXT_NOTICE_ROW);
        txtNoticeRowParticularCases = (Text) XWT.findElementByName(prefPageControl, NAME_TEXT_NOTICE_ROW_PARTICULAR_CASES);

        // Two characters at most; the listener upper-cases typed or pasted text, so "ab" is stored
        // as "AB".
        txtNoticeCodeToExemptionCode.setTextLimit(2);
        txtNoticeCodeToExemptionCode.addVerifyListener(e -> e.text = e.text.toUpperCase());

        txtNoticeRowToExemptionCode.setTextLimit(2);
        // Two digits at most, so the row values stay in 0..99 and Integer.parseInt in
        // setPreference never sees a non-digit.
        txtNoticeRowToExemptionCode.addVerifyListener(new LimitDigitsOnly());

        txtNoticeRowParticularCases.setTextLimit(2);
        txtNoticeRowParticularCases.addVerifyListener(new LimitDigitsOnly());

        // gestione resize pagina
        ControlListener defFormCtrlAdap =  new DefaultFormControlAdapter(250);
        final org.eclipse.swt.widgets.Composite cmp = (org.eclipse.swt.widgets.Composite) XWT.findElementByName(prefPageControl,LAYOUT_COMPOSITE);
        final ScrolledComposite scmp = (ScrolledComposite) XWT.findElementByName(prefPageControl,SCR_LAYOUT_COMPOSITE);

        // The minimum size is the content's natural size, so scrollbars appear once the viewport
        // gets smaller; DefaultFormControlAdapter then resizes the content on each resize.
        scmp.setContent(cmp);
        scmp.setMinSize(cmp.computeSize(SWT.DEFAULT,SWT.DEFAULT));

        scmp.addControlListener(defFormCtrlAdap);

	}

	@Override
	protected org.eclipse.swt.widgets.Composite getWidgetComposite() {

		return contents;
	}

    /**
     *
     * carica i dati dal data handler e li attribuisce ai rispettivi campi definiti nel widget
     *
     * @param originalMap
     */
    @Override
    protected void loadData(Map<String, Object> originalMap) {

        // After an SQLException the map has no keys, and both setters skip absent keys, so the
        // fields keep their current text.
        getPreference(originalMap);

        setOriginalValue(TEXT_NOTICE_CODE_TO_EXEMPTION_CODE, txtNoticeCodeToExemptionCode, originalMap);
        // The row values are stored as Integers and shown through String.valueOf, so a stored 0
        // appears as "0".
        setIntOriginalValue(TEXT_NOTICE_ROW_TO_EXEMPTION_CODE, txtNoticeRowToExemptionCode, originalMap);
        setIntOriginalValue(TEXT_NOTICE_ROW_PARTICULAR_CASES, txtNoticeRowParticularCases, originalMap);
    }

    /**
     * ottiene le preferenze (settings) salvate all'interno del database (se esistono) altrimenti setta tutto a
     * vuoto impostando a 0 solo i campi relativi e numerici
     *
     * @param originalMap una mappa (strutturata come una hash table) che contiene le informazioni inserite
     */
    @Override
    protected void getPreference(Map<String, Object> originalMap) {

        // Try-with-resources closes the result set and the statement on both paths; only the first
        // row of the settings query is used.
        try (
                PreparedStatement readPs = StatementFactory.newReadOnlyPreparedStatement(SettingsUtils.getSettingsFile());
                ResultSet rs = readPs.executeQuery();
        ) {

            if (rs.next()) {

                String noticeCode = rs.getString(TEXT_NOTICE_CODE_TO_EXEMPTION_CODE);
                // A null code becomes "" and any other code is trimmed, so the field and
                // preSaveChecks see only the code itself.
                originalMap.put(TEXT_NOTICE_CODE_TO_EXEMPTION_CODE, noticeCode == null ? "" : noticeCode.trim());
                // JDBC getInt yields 0 for an SQL NULL, so a null row value shows as "0" and
                // counts as absent in preSaveChecks.
                originalMap.put(TEXT_NOTICE_ROW_TO_EXEMPTION_CODE, rs.getInt(TEXT_NOTICE_ROW_TO_EXEMPTION_CODE));
                originalMap.put(TEXT_NOTICE_ROW_PARTICULAR_CASES, rs.getInt(TEXT_NOTICE_ROW_PARTICULAR_CASES));
            } else {

                // With no row the defaults are "", 0 and 0, which preSaveChecks accepts as the
                // all-absent case.
                originalMap.put(TEXT_NOTICE_CODE_TO_EXEMPTION_CODE, "");
                originalMap.put(TEXT_NOTICE_ROW_TO_EXEMPTION_CODE, 0);
                originalMap.put(TEXT_NOTICE_ROW_PARTICULAR_CASES, 0);
            }
        } catch (SQLException e) {

            log.error("Errore nel reperimento delle informazioni dal file FTPSET55F: " + e.getMessage(), e);
        }
    }

    /**
     * pone nel data handler i settings attuali
     *
     * @param updateMap una mappa (strutturata come una hash table) che contiene le informazioni inserite
     */
    @Override
    protected void setPreference(Map<String, Object> updateMap) {

        // The code goes into the map as typed, without the trim the two row values get.
        updateMap.put(TEXT_NOTICE_CODE_TO_EXEMPTION_CODE, txtNoticeCodeToExemptionCode.getText());

        String noticeRow = txtNoticeRowToExemptionCode.getText().trim();
        // An empty field becomes "0" before parsing; for example " 7" trims to "7" and is stored
        // as 7, while "" is stored as 0.
        updateMap.put(TEXT_NOTICE_ROW_TO_EXEMPTION_CODE, (Integer.parseInt(StringUtils.isNotEmpty(noticeRow) ? noticeRow : "0")));

        String noticeRowParticularCases = txtNoticeRowParticularCases.getText().trim();
        updateMap.put(TEXT_NOTICE_ROW_PARTICULAR_CASES, (Integer.parseInt(StringUtils.isNotEmpty(noticeRowParticularCases) ? noticeRowParticularCases : "0")));
    }

    /**
     *
     * salva i settings all'interno del database (se non esistono vengono creati, altrimenti vengono aggiornati)
     *
     * @param updateMap una mappa (strutturata come una hash table) che contiene le informazioni inserite
     */
    @Override
    protected void saveData(Map<String, Object> updateMap) {

        // The firm code is joined into the SQL as a literal, so only the three setting values are
        // bound, in the order code, row, particular cases.
        String insertQuery = new StringBuilder("INSERT INTO ")
                .append(SqlLibrary.getInstance().getFileLibraryName("FTPSET55F")).append("(")
                .append(TEXT_NOTICE_CODE_TO_EXEMPTION_CODE).append(", ")
                .append(TEXT_NOTICE_ROW_TO_EXEMPTION_CODE).append(", ")
                .append(TEXT_NOTICE_ROW_PARTICULAR_CASES).append(", ")
                .append("CDDITTA").append(") VALUES(?,?,?, '")
                .append(it.smi.adex.utils.adexutils.SettingsUtils.getSelectedFirm()).append("')")
                .toString();

        // The UPDATE binds the same three values in the same order as the INSERT, which lets one
        // binding sequence serve both; the firm clause from SettingsUtils follows the SET list.
        String updateQuery = new StringBuilder("UPDATE ")
                .append(SqlLibrary.getInstance().getFileLibraryName("FTPSET55F")).append(" SET ")
                .append(TEXT_NOTICE_CODE_TO_EXEMPTION_CODE).append(" = ?, ")
                .append(TEXT_NOTICE_ROW_TO_EXEMPTION_CODE).append(" = ?, ")
                .append(TEXT_NOTICE_ROW_PARTICULAR_CASES).append(" = ? ")
                .append(SettingsUtils.getFirmClause()).toString();

        // Parameter index, pre-incremented so the bindings use 1, 2 and 3.
        int i = 0;

        // A page that is not dirty writes nothing and leaves countMessagePref unchanged.
        if (this.isDirty()) {

            /*
             * open the proper table (insert or update)
             */
            try (
                    PreparedStatement ps = StatementFactory.newPreparedStatement((this.justHaveRecord() ? updateQuery : insertQuery));
            ) {

                /*
                 * set the values to handle
                 */
                ps.setString(++i, (String) updateMap.get(TEXT_NOTICE_CODE_TO_EXEMPTION_CODE));
                // The int casts unbox the Integers put by setPreference under these keys.
                ps.setInt(++i, (int) updateMap.get(TEXT_NOTICE_ROW_TO_EXEMPTION_CODE));
                ps.setInt(++i, (int) updateMap.get(TEXT_NOTICE_ROW_PARTICULAR_CASES));

                ps.execute();

                countMessagePref = visualizzaMessPref(1);

                // Only a count of exactly 1 shows the dialog here; larger counts are handled in
                // performApply.
                if (countMessagePref == 1) {
                    MessageDialog.open(MessageDialog.INFORMATION, Display.getCurrent().getActiveShell(), this.getTitle(),
                            Messages.salvataggioimpprefeffettuato, SWT.NONE);
                }
            } catch (SQLException e) {

                log.error("Errore in scrittura/aggiornamento file FTPSET55F: " + e.getMessage(), e);
                // Resetting the count keeps performApply from showing the success dialog after a
                // failed write, and saveFailed records the failure for the inherited code.
                countMessagePref = 0;
                saveFailed = true;
                MessageDialog.openError(getShell(), getTitle(), Messages.erroreduranteilsalvataggiodeidati);
            }
        }
    }

    /**
     * Leaves the field unchanged when the key is absent; the value must be a String.
     */
    private void setOriginalValue(String id, Text text, Map<String, Object> originalMap) {

        if (originalMap.containsKey(id))
            text.setText((String) originalMap.get(id));
    }

    /**
     * Accepts any value type, since it is shown through String.valueOf.
     */
    private void setIntOriginalValue(String id, Text text, Map<String, Object> originalMap) {

        if (originalMap.containsKey(id))
            text.setText(String.valueOf(originalMap.get(id)));
    }

    /**
     *
     * listener che, verificando il contenuto dei campi, permette l'input solo se è
     * di tipo numerico
     *
     */
    class LimitDigitsOnly implements VerifyListener {

        /* (non-Javadoc)
         * @see org.eclipse.swt.events.VerifyListener#verifyText(org.eclipse.swt.events.VerifyEvent)
         */
        public void verifyText(VerifyEvent e) {

            String input = e.text;
            // A deletion arrives as empty text; replacing it with "0" lets it pass the digit
            // check.
            if ( StringUtils.isEmpty(input) ) input = "0";

            // Here, input is ready to be checked.

            // First get an array containing the individual characters.
            char[] chars = new char[input.length()];

            input.getChars(0, input.length(), chars, 0);

            // Then check each character. If we find a non-digit,
            // set the doit flag of the VerifyEvent to false.
            // Remember: the VerifyEvent is reused!  Some other listener
            // may have set it to false!  Don't set it to true!

            for (int i = 0; i < input.length(); i++) {
                // One non-digit rejects the whole insertion, so pasting "1a" inserts nothing.
                if (chars[i] < '0' || chars[i] > '9') {
                    // Only ever set to false, so a rejection made by another listener is kept.
                    e.doit = false;
                    return;
                }
            }
        }

    }

    /**
     * Classe per la gestione del resize della preferece page. Per consentire la gesio delle scrollbar viene usato
     * uno ScrolledComposite come composite centrale, e si usa questa classe per aggiornare
     * controlli al resize.
     */
    static class DefaultFormControlAdapter extends ControlAdapter{
        /**
         * Lower bound for the content width; loadWidget passes 250.
         */
        private final int minWidth;

        DefaultFormControlAdapter(int minWidth) {
            this.minWidth=minWidth;
        }

        public void controlResized(ControlEvent e) {
            // Assumes the listener is added only to a ScrolledComposite whose content is a
            // Composite.
            ScrolledComposite sc=(ScrolledComposite)e.widget;
            Composite content=(Composite) sc.getContent();
            Point scSize=sc.getSize();
            Point initial=content.computeSize(SWT.DEFAULT, SWT.DEFAULT);
            // When the natural height exceeds the viewport a vertical bar is shown, so its width
            // is also subtracted: a 400-pixel viewport with a 17-pixel bar and a 1-pixel border
            // lays the content out at 381.
            if(initial.y > scSize.y){
                initial=content.computeSize(scSize.x-sc.getVerticalBar().getSize().x-sc.getBorderWidth()*2, SWT.DEFAULT);
            }else{
                initial=content.computeSize(scSize.x-sc.getBorderWidth()*2, SWT.DEFAULT);
            }
            // A computed width of 200 is raised to 250, which lets the horizontal scrollbar take
            // over.
            if(initial.x < minWidth){
                initial.x=minWidth;
            }
            content.setSize(initial);
            // Lays out the children again at the new size.
            content.layout();

        }
    }

    @Override
    public boolean performOk() {

        // The save runs only when the checks pass. Otherwise, or when the save fails, false is
        // returned and the page stays open.
        boolean areChecksOk = preSaveChecks();
        boolean esito = false;

        if (areChecksOk)
            esito = super.performOk();

        return esito;
    }

    private boolean preSaveChecks() {

        boolean noticeCodePresent = StringUtils.isNotEmpty(txtNoticeCodeToExemptionCode.getText());
        // A row field holding "0" counts as absent, the same as an empty one.
        boolean noticeRowPresent = StringUtils.isNotEmpty(txtNoticeRowToExemptionCode.getText().trim()) && !txtNoticeRowToExemptionCode.getText().trim().equals("0");
        boolean noticeRowParticularCasesPresent = StringUtils.isNotEmpty(txtNoticeRowParticularCases.getText()) && !txtNoticeRowParticularCases.getText().trim().equals("0");

        // The three values must be all present or all absent: code "AB" with row "3" and an empty
        // particular-cases field is rejected, while "", "0", "0" passes.
        if ((noticeCodePresent && (!noticeRowPresent || !noticeRowParticularCasesPresent)) ||
                (!noticeCodePresent && (noticeRowPresent || noticeRowParticularCasesPresent))) {

            MessageDialog.openError(getShell(), getTitle(), Messages.campoobbligatorio);

            // Focus goes to the first empty field; a field holding "0" is not empty, so it gets no
            // focus.
            if (StringUtils.isEmpty(txtNoticeCodeToExemptionCode.getText())) txtNoticeCodeToExemptionCode.setFocus();
            else if (StringUtils.isEmpty(txtNoticeRowToExemptionCode.getText())) txtNoticeRowToExemptionCode.setFocus();
            else if (StringUtils.isEmpty(txtNoticeRowParticularCases.getText())) txtNoticeRowParticularCases.setFocus();

            return false;
        }

        return true;
    }

    @Override
    protected void performApply() {

        super.performApply();

        // Shows the success dialog when the count left by saveData is above 1, the case saveData
        // leaves to this method.
        if (countMessagePref > 1){
            MessageDialog.open(MessageDialog.INFORMATION, Display.getCurrent().getActiveShell(), this.getTitle(),
                    Messages.salvataggioimpprefeffettuato, SWT.NONE);
        }
    }
}
