/*
 * Provides an Eclipse view for editing one row of extra account data in the FTPAE55F table, plus a
 * long VAT identifier kept as a separate record in CGDTB00F. setInput picks the account code, then
 * loadData reads the row through dbToVideoExchange into the read-only originalValueMap, fills the
 * widgets, and takes a snapshot of them into updatedValueMap. Modify listeners keep
 * updatedValueMap in step with later edits, and isDirty compares the two maps. Saving runs
 * checkData and then persist, which updates or inserts the FTPAE55F row and rewrites the CGDTB00F
 * record. createPartControl must run before setInput, because setInput uses the actions and
 * composite that it builds.
 */
package it.smi.adex.views.communicationinvoicedata;

import com.ibm.as400.access.CharacterDataArea;
import com.ibm.as400.access.QSYSObjectPathName;

import it.smi.adex.Images;
import it.smi.adex.installation.galileoversions.AbstractInstaller;
import it.smi.adex.utils.UIUtils;
import it.smi.palmax.connection.ConnectionFactory;
import it.smi.palmax.remoting.iseries.connection.IConnectionISeries;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.e4.xwt.XWT;
import org.eclipse.jface.action.Action;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.ISaveablePart2;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;
import org.jooq.Record;
import org.jooq.SQLDialect;
import org.jooq.Select;
import org.jooq.Table;
import org.jooq.impl.Factory;

/**
 * Implements ISaveablePart2 so that the workbench calls isDirty and promptToSaveOnClose before
 * closing the view.
 */
public class CustomerSupplierExtensionAdditionalData extends ViewPart implements ISaveablePart2{

    public static final String ID = "it.smi.adex.v.CustomerSupplierExtensionAdditionalData";

    private static final Logger log = Logger.getLogger(CustomerSupplierExtensionView.class);

    /**
     * Shared by every instance of the view and set again by retrievingGalileoVersion before each
     * use. If the lookup throws, it keeps its earlier value, which is null at first.
     */
    private static AbstractInstaller.SmiVersion galileoVersion = null;

    /**
     * Shared by every instance and filled by retrievingDataArea with ten trimmed characters from a
     * data area. The empty string makes checkData skip its supplier-match rule.
     */
    private static String autoInvoiceSupplier = "";

    private Composite cmp;

    /**
     * These constants serve three purposes: FTPAE55F column names in SQL, XWT element names in
     * loadWidgets, and keys of both value maps, so renaming one affects all three.
     */
    protected final String CODCLI = "CODCLI";
    protected final String INDISTAO = "INDISTAO";
    protected final String CIVISTAO = "CIVISTAO";
    protected final String CAPSTAO = "CAPSTAO";
    protected final String COMUSTAO = "COMUSTAO";
    protected final String PROVSTAO = "PROVSTAO";
    protected final String NAZISTAO = "NAZISTAO";
    protected final String IDFISRAF = "IDFISRAF";
    protected final String IDCODRAF = "IDCODRAF";
    protected final String DENOMRAF = "DENOMRAF";
    protected final String NOMERAF = "NOMERAF";
    protected final String COGNRAF = "COGNRAF";
    protected final String FORNAUTEC = "FORNAUTEC";
    protected final String PIVATOP20 = "PIVATOP20";

    /**
     * Account code of the record being shown. It is null until the first setInput call and is the
     * parameter in every query.
     */
    private String codcli;

    /**
     * loadData calls equals on this value, so setInput must set it before data is loaded. Only "F"
     * can make the checkbox visible.
     */
    private String tipoConto;

    private String flag;

    /**
     * Holds the first other account code that fetchPageRecords found with the mark, and checkData
     * shows it in its error message. It is empty after a query error.
     */
    String cod = "";

    /**
     * True only while setInput is asking about unsaved changes, which removes the Cancel button
     * from that dialog.
     */
    private boolean cambiataSelezione = false;

    /**
     * jOOQ factory with the DB2 dialect, used only by buildReadQuery to render SQL.
     */
    protected Factory f = new Factory(SQLDialect.DB2);

    /**
     * Twelve keys read from the database, FORNAUTEC included and PIVATOP20 not. It is null when
     * the current account has no row, and then isDirty always reports false.
     */
    private Map<String, Object> originalValueMap;

    /**
     * Current widget values, trimmed, keyed by column name. persist reads every parameter from
     * here, so videoToDbExchange must have filled it at least once before a save.
     */
    private final Map<String, Object> updatedValueMap = new HashMap<String, Object>();

    private Text addressText;

    private Text houseNumberText;

    private Text postalCodeText;

    private Text placeText;

    private Text provinceText;

    private Text nationText;

    private Text nationCodeText;

    private Text fiscalIdentificationText;

    private Text denominationText;

    private Text firstNameText;

    private Text lastNameText;

    /**
     * A button rather than a text field; its selection is stored under FORNAUTEC as "S" when
     * checked and "" when not.
     */
    private Button fornautText;

    private Text pivatop20Text;

    private Action reload;

    private Action save;

    @Override
    public void createPartControl(final Composite parent) {
        parent.setLayout(new FillLayout());
        final Control viewCtrl = UIUtils.createWidgetFromXWT(parent, CustomerSupplierExtensionAdditionalData.class);

        this.reload = new ReloadAction();
        getViewSite().getActionBars().getToolBarManager().add(this.reload);

        this.save = new SaveAction();
        getViewSite().getActionBars().getToolBarManager().add(this.save);

        // Must run before addListener, which dereferences every widget field this call assigns.
        loadWidgets(viewCtrl);

        // 250 is the minimum content width in pixels. Below that, the scrolled composite shows a
        // horizontal scroll bar instead of shrinking the form.
        ControlListener defFormCtrlAdap = new DefaultFormControlAdapter(250);
        this.cmp =  (Composite)XWT.findElementByName(viewCtrl, "layoutComposite");
        final ScrolledComposite scmp = (ScrolledComposite)XWT.findElementByName(viewCtrl, "scrLayoutComposite");
        scmp.setContent(this.cmp);
        // The minimum size is computed once from the initial layout, so the form is scrollable to
        // its full natural size.
        scmp.setMinSize(cmp.computeSize(SWT.DEFAULT, SWT.DEFAULT));
        scmp.addControlListener(defFormCtrlAdap);

        addListener();
    }

    /**
     * Each text listener copies the trimmed text into updatedValueMap under its column key, so
     * isDirty and persist always see what is on screen. SWT also fires modify events when loadData
     * calls setText, so loading the widgets updates the map as well. nationCodeText feeds IDFISRAF
     * and fiscalIdentificationText feeds IDCODRAF, matching the pairing in loadWidgets.
     */
    private void addListener() {
        this.addressText.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent event) {
                updatedValueMap.put(INDISTAO, addressText.getText().trim());
            }
        });
        this.houseNumberText.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent event) {
                updatedValueMap.put(CIVISTAO, houseNumberText.getText().trim());
            }
        });
        this.postalCodeText.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent event) {
                updatedValueMap.put(CAPSTAO, postalCodeText.getText().trim());
            }
        });
        this.placeText.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent event) {
                updatedValueMap.put(COMUSTAO, placeText.getText().trim());
            }
        });
        this.provinceText.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent event) {
                updatedValueMap.put(PROVSTAO, provinceText.getText().trim());
            }
        });
        this.nationText.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent event) {
                updatedValueMap.put(NAZISTAO, nationText.getText().trim());
            }
        });
        this.nationCodeText.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent event) {
                updatedValueMap.put(IDFISRAF, nationCodeText.getText().trim());
            }
        });
        this.fiscalIdentificationText.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent event) {
                updatedValueMap.put(IDCODRAF, fiscalIdentificationText.getText().trim());
            }
        });
        this.denominationText.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent event) {
                updatedValueMap.put(DENOMRAF, denominationText.getText().trim());
            }
        });
        this.firstNameText.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent event) {
                updatedValueMap.put(NOMERAF, firstNameText.getText().trim());
            }
        });
        this.lastNameText.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent event) {
                updatedValueMap.put(COGNRAF, lastNameText.getText().trim());
            }
        });
        // Selection events, not modify events, report checkbox changes. The mark is stored as "S"
        // or the empty string, never as a boolean.
        this.fornautText.addSelectionListener(new SelectionListener()
        {
            @Override
            public void widgetSelected(SelectionEvent event)
            {
                if(fornautText.getSelection())
                {
                    updatedValueMap.put(FORNAUTEC, "S");
                }
                else
                {
                    updatedValueMap.put(FORNAUTEC, "");
                }
            }

            // Double-click or Enter on the checkbox needs no handling, because widgetSelected
            // already records the state.
            @Override
            public void widgetDefaultSelected(SelectionEvent event)
            {
            }
        });
        this.pivatop20Text.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent event) {
                updatedValueMap.put(PIVATOP20, pivatop20Text.getText().trim());
            }
        });
        // the postal code accepts digits only
        this.postalCodeText.addVerifyListener(new VerifyListener() {
            @Override
            public void verifyText(VerifyEvent event) {
                // event.text holds only the characters being inserted. A paste of "12a" is
                // rejected whole, while a deletion has empty text, so the loop never runs and the
                // change goes through.
                final String input = event.text;
                final char[] chars = new char[input.length()];
                input.getChars(0, input.length(), chars, 0);
                for (int i = 0; i < input.length(); i++)
                    if (chars[i] < '0' || chars[i] > '9') {
                        event.doit = false;
                        return;
                    }
            }
        });

    }

    /**
     * Widget names in the XWT description must equal the column constants. A missing element
     * leaves the field null, and an element of another widget type fails the cast here.
     */
    private void loadWidgets(Control xwtCustomerDataViewControl) {
        this.addressText = (Text) XWT.findElementByName(xwtCustomerDataViewControl, INDISTAO);
        this.houseNumberText = (Text) XWT.findElementByName(xwtCustomerDataViewControl, CIVISTAO);
        this.postalCodeText = (Text) XWT.findElementByName(xwtCustomerDataViewControl, CAPSTAO);
        this.placeText = (Text) XWT.findElementByName(xwtCustomerDataViewControl, COMUSTAO);
        this.provinceText = (Text) XWT.findElementByName(xwtCustomerDataViewControl, PROVSTAO);
        this.nationText = (Text) XWT.findElementByName(xwtCustomerDataViewControl, NAZISTAO);
        this.nationCodeText = (Text) XWT.findElementByName(xwtCustomerDataViewControl, IDFISRAF);
        this.fiscalIdentificationText = (Text) XWT.findElementByName(xwtCustomerDataViewControl, IDCODRAF);
        this.denominationText = (Text) XWT.findElementByName(xwtCustomerDataViewControl, DENOMRAF);
        this.firstNameText = (Text) XWT.findElementByName(xwtCustomerDataViewControl, NOMERAF);
        this.lastNameText = (Text) XWT.findElementByName(xwtCustomerDataViewControl, COGNRAF);
        this.fornautText = (Button) XWT.findElementByName(xwtCustomerDataViewControl, FORNAUTEC);
        this.pivatop20Text = (Text) XWT.findElementByName(xwtCustomerDataViewControl, PIVATOP20);
    }

    /**
     * Toolbar action that validates and saves. After a successful save, it reloads so that both
     * maps match the database again.
     */
    private class SaveAction extends Action {

        public SaveAction() {
            setText("Salva");
            setToolTipText("Salva");
            setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_ETOOL_SAVE_EDIT));
        }

        @Override
        public void run() {
            final boolean salvato = salva();
            if (salvato) {
                // Clearing first removes stale entries. loadData then refills every key through
                // videoToDbExchange, and persist depends on those keys being present.
                updatedValueMap.clear();
                loadData();
            }
        }
    }

    /**
     * Toolbar action that discards edits by reading the row again, asking for confirmation only
     * when isDirty reports changes.
     */
    private class ReloadAction extends Action {

        public ReloadAction() {
            setText("Ricarica");
            setToolTipText("Ricarica");
            setImageDescriptor(Images.getDescriptor("icons/arrow_refresh.png"));
        }

        @Override
        public void run() {
            // The dialog opens only if isDirty is true, thanks to short-circuit evaluation, and
            // the reload proceeds only when the user answers OK.
            if (!isDirty() || UIUtils.showReloadMessageBox(cmp.getShell()) == SWT.OK) {
                loadData();
            }
        }
    }

    /**
     * Returns whether an FTPAE55F row exists for codcli. With no row, it blanks the widgets and
     * leaves originalValueMap null, so the view never reports dirty. With a row, it shows the
     * stored values. Both paths end by taking a snapshot of the widgets into updatedValueMap.
     */
    protected boolean loadData() {
        final boolean haveRecord = dbToVideoExchange();

        if (!haveRecord) {

            this.addressText.setText("");
            this.houseNumberText.setText("");
            this.postalCodeText.setText("");
            this.placeText.setText("");
            this.provinceText.setText("");
            this.nationText.setText("");
            this.nationCodeText.setText("");
            this.fiscalIdentificationText.setText("");
            this.denominationText.setText("");
            this.firstNameText.setText("");
            this.lastNameText.setText("");

            // Accounts whose type is not "F" never see the checkbox.
            if (!tipoConto.equals("F"))
            {
                fornautText.setVisible(false);
            }
            else
            {
                retrievingGalileoVersion();
                retrievingDataArea();
                // This is a plain string comparison. For "V80J412", 'V' equals 'V' and then '8' is
                // less than '9', so the result is negative and the checkbox stays visible. Any
                // version string greater than "V900000" hides it.
                if (galileoVersion != null && galileoVersion.toString().compareTo("V900000") > 0)
                {
                    fornautText.setVisible(false);
                }
                else
                {
                    fornautText.setVisible(true);
                    fornautText.setSelection(false);
                }
            }

            // The long VAT identifier lives in CGDTB00F, so it is read separately and loaded the
            // same way on both paths.
            pivatop20Text.setText(getPivaTop20());

            // Setting the map to null marks the account as having no row. persist checks the
            // database again anyway before choosing between insert and update.
            originalValueMap = null;
            videoToDbExchange();
            return false;
        }
        else
        {
            // Every key is present here because dbToVideoExchange stores all twelve columns before
            // publishing the map.
            this.addressText.setText((String)originalValueMap.get(INDISTAO));
            this.houseNumberText.setText((String)originalValueMap.get(CIVISTAO));
            this.postalCodeText.setText((String)originalValueMap.get(CAPSTAO));
            this.placeText.setText((String)originalValueMap.get(COMUSTAO));
            this.provinceText.setText((String)originalValueMap.get(PROVSTAO));
            this.nationText.setText((String)originalValueMap.get(NAZISTAO));
            this.nationCodeText.setText((String)originalValueMap.get(IDFISRAF));
            this.fiscalIdentificationText.setText((String)originalValueMap.get(IDCODRAF));
            this.denominationText.setText((String)originalValueMap.get(DENOMRAF));
            this.firstNameText.setText((String)originalValueMap.get(NOMERAF));
            this.lastNameText.setText((String)originalValueMap.get(COGNRAF));
            if (!tipoConto.equals("F"))
            {
                fornautText.setVisible(false);
            }
            else
            {
                retrievingGalileoVersion();
                retrievingDataArea();
                if (galileoVersion != null && galileoVersion.toString().compareTo("V900000") > 0)
                {
                    fornautText.setVisible(false);
                }
                else
                {
                    fornautText.setVisible(true);
                    fornautText.setSelection(false);
                }
            }

            // The stored mark overrides the setSelection(false) above, and it is applied even when
            // the checkbox is hidden.
            if(originalValueMap.get(FORNAUTEC).equals("S"))
            {
                fornautText.setSelection(true);
            }
            else
            {
                fornautText.setSelection(false);
            }

            pivatop20Text.setText(getPivaTop20());

            // The snapshot makes updatedValueMap equal the loaded values, so isDirty is false
            // right after loading.
            videoToDbExchange();

            return true;
        }
    }

    /**
     * Reads PIV1BB from the CGDTB00F record whose year, month, progressive and type keys are zero
     * or blank and whose CONTBB is codcli. It returns the first match trimmed, and returns "" when
     * there is no match or a query fails, after logging the error.
     */
    public String getPivaTop20() {
            final StringBuilder queryBuilder = new StringBuilder("SELECT PIV1BB FROM ")
                .append(SqlLibrary.getInstance().getFileLibraryName("CGDTB00F"))
                .append(" WHERE ANNOBB = 0 AND MESEBB = 0 AND TPIVBB = '' AND PROGBB = 0 AND CONTBB = ?");
               final String query = queryBuilder.toString();
               String pivatop20 = "";
               try (PreparedStatement stCgdtb = StatementFactory.newPreparedStatement(query)) {
                   stCgdtb.setString(1, this.codcli);
                   try (ResultSet rsCgdtb = stCgdtb.executeQuery()) {
                       // Because the loop returns on its first pass, it acts as an if: only the
                       // first row is ever used.
                       while (rsCgdtb.next()) {
                           pivatop20 = rsCgdtb.getString("PIV1BB").trim();
                           return pivatop20;
                       }
                   } catch (final SQLException ex) {
                       CustomerSupplierExtensionAdditionalData.log.error("errore nel reperimento della partita iva da CGDTB00F: " + ex + " causata da " + query);
                   }
               } catch (final SQLException ex2) {
                   CustomerSupplierExtensionAdditionalData.log.error("errore nel reperimento della partita iva da CGDTB00F: " + ex2 + " causata da " + query);
               }
            return pivatop20;
        }

    @Override
    public void setFocus() {
    }

    /**
     * Looks for any other account already holding FORNAUTEC = 'S'. It stores the first one in cod
     * and returns true; it returns false when none exists. The current account is excluded, so
     * saving the supplier that already has the mark passes this check.
     */
    public boolean fetchPageRecords()
    {
        final StringBuilder queryBuilder = new StringBuilder("SELECT CODCLI FROM ")
                .append(SqlLibrary.getInstance().getFileLibraryName("FTPAE55F"))
                .append(" where FORNAUTEC = 'S' AND CODCLI <> ?");
        final String query = queryBuilder.toString();

        try (PreparedStatement ps = StatementFactory.newPreparedStatement(query))
        {
            ps.setString(1, this.codcli);
            try(ResultSet rs = ps.executeQuery())
            {
                while(rs.next())
                {
                    cod = rs.getString(1);
                    return true;
                }
            }
            catch (SQLException ex)
            {
                CustomerSupplierExtensionAdditionalData.log.error("errore nel reperimento codice cliente da FTPAE55F: " + ex + " causata da " + query);
                // Without the check the save is refused, as if another supplier held the mark.
                cod = "";
                return true;
            }
        }
        catch (SQLException ex)
        {
            CustomerSupplierExtensionAdditionalData.log.error("errore nel reperimento codice cliente da FTPAE55F: " + ex + " causata da " + query);
            // The outer handler, for a failure to prepare the statement, ends the same way as the
            // inner one.
            cod = "";
            return true;
        }

        return false;
    }

    /**
     * Validates the form in a fixed order and stops at the first failure: it shows an error box,
     * moves focus to the offending field and returns false. One MessageBox is reused for every
     * message.
     */
    private boolean checkData() {

        MessageBox mb = new MessageBox
                (Display.getCurrent().getActiveShell(),
                        SWT.ICON_ERROR | SWT.OK);

        // Reloads the shared version and data-area values so that the checkbox rule below uses
        // current values.
        retrievingGalileoVersion();
        retrievingDataArea();

        // The uniqueness and supplier-match rules apply only when the checkbox is ticked.
        // Unticking it always passes this part.
        if (fornautText.getSelection())
        {
           if (fetchPageRecords())
           {

               mb.setText(getTitle());
               mb.setMessage("Un solo fornitore può essere identificato come fornitore autofattura extra-cee.\r"
                       + "Flag già impostato per il fornitore: "
                       +cod);
               mb.open();
               return false;
           }
           else
           {
               // Applies only when the version name is exactly "V80J412" and the data area gave a
               // non-empty code. In that case a ticked account must equal that code. When the data
               // area is empty, the rule is skipped.
               if (galileoVersion != null && galileoVersion.name().equals("V80J412") && !autoInvoiceSupplier.equals("") && !codcli.equals(autoInvoiceSupplier))
               {
                   mb.setText(getTitle());
                   mb.setMessage("Il fornitore deve corrispondere a quello indicato nei dati di base servizi extra-CEE");
                   mb.open();
                   return false;
               }
           }
        }

        // If any of the six address fields is filled, address, postal code, place and nation
        // become required. House number and province are not required by this group.
        if(!addressText.getText().trim().isEmpty() || !houseNumberText.getText().trim().isEmpty()  || !postalCodeText.getText().trim().isEmpty()  || !placeText.getText().trim().isEmpty()
                || !provinceText.getText().trim().isEmpty() || !nationText.getText().trim().isEmpty()) {

            if(addressText.getText().trim().isEmpty()) {
                mb.setText(getTitle());
                mb.setMessage("Campo obbligatorio");
                mb.open();
                addressText.setFocus();
                return false;
            }
            if(postalCodeText.getText().trim().isEmpty()) {
                mb.setText(getTitle());
                mb.setMessage("Campo obbligatorio");
                mb.open();
                postalCodeText.setFocus();
                return false;
            }
            if(placeText.getText().trim().isEmpty()) {
                mb.setText(getTitle());
                mb.setMessage("Campo obbligatorio");
                mb.open();
                placeText.setFocus();
                return false;
            }
            if(nationText.getText().trim().isEmpty()) {
                mb.setText(getTitle());
                mb.setMessage("Campo obbligatorio");
                mb.open();
                nationText.setFocus();
                return false;
            }
        }

        // Applies even when the address group is otherwise empty. Nation "IT" always requires a
        // province, checked on the trimmed text.
        if(nationText.getText().trim().equals("IT") && provinceText.getText().trim().isEmpty())
        {
            mb.setText(getTitle());
            mb.setMessage("Campo obbligatorio per nazione IT");
            mb.open();
            provinceText.setFocus();
            return false;
        }

        // If any of the five identity fields is filled, both the fields bound to IDFISRAF and
        // IDCODRAF are required. A name must then be given either as denomination or as first plus
        // last name.
        if(!nationCodeText.getText().trim().isEmpty() || !fiscalIdentificationText.getText().trim().isEmpty() || !denominationText.getText().trim().isEmpty()
                || !firstNameText.getText().trim().isEmpty() || !lastNameText.getText().trim().isEmpty()) {
            if(nationCodeText.getText().trim().isEmpty()) {
                mb.setText(getTitle());
                mb.setMessage("Campo obbligatorio");
                mb.open();
                nationCodeText.setFocus();
                return false;
            }

            if(fiscalIdentificationText.getText().trim().isEmpty()) {
                mb.setText(getTitle());
                mb.setMessage("Campo obbligatorio");
                mb.open();
                fiscalIdentificationText.setFocus();
                return false;
            }
            if(fiscalIdentificationText.getText().trim().isEmpty()) {
                mb.setText(getTitle());
                mb.setMessage("Campo obbligatorio");
                mb.open();
                fiscalIdentificationText.setFocus();
                return false;
            }
            // With all three name fields blank, the denomination field receives focus.
            if(denominationText.getText().trim().isEmpty() &&
                    firstNameText.getText().trim().isEmpty() && lastNameText.getText().trim().isEmpty()) {
                mb.setText(getTitle());
                mb.setMessage("Denominazione o nome/cognome obbligatori");
                mb.open();
                denominationText.setFocus();
                return false;
            }
            // Denomination together with either part of the personal name is refused.
            if(!denominationText.getText().trim().isEmpty() &&
                    (!firstNameText.getText().trim().isEmpty() || !lastNameText.getText().trim().isEmpty())) {
                mb.setText(getTitle());
                mb.setMessage("Valorizzare denominazione o nome/cognome, non entrambi");
                mb.open();
                denominationText.setFocus();
                return false;
            }
            // First name without last name moves focus to the last name, and the next check covers
            // the reverse case.
            if(denominationText.getText().trim().isEmpty() &&
                    !firstNameText.getText().trim().isEmpty() && lastNameText.getText().trim().isEmpty()) {
                mb.setText(getTitle());
                mb.setMessage("Campo obbligatorio");
                mb.open();
                lastNameText.setFocus();
                return false;
            }
            if(denominationText.getText().trim().isEmpty() &&
                    firstNameText.getText().trim().isEmpty() && !lastNameText.getText().trim().isEmpty()) {
                mb.setText(getTitle());
                mb.setMessage("Campo obbligatorio");
                mb.open();
                firstNameText.setFocus();
                return false;
            }
        }

        // The identifier must be empty or longer than 16 characters after trimming. A 16-character
        // value is refused, a 17-character value passes, and an empty value passes.
        if (pivatop20Text.getText().trim().length() > 0 && pivatop20Text.getText().trim().length() <= 16)
        {
               mb.setText(getTitle());
               mb.setMessage("Inserire un identificativo fiscale (partita IVA) superiore a 16.");
               mb.open();
               pivatop20Text.setFocus();
               return false;
        }

        return true;
    }

    /**
     * Checks the database again to choose between INSERT and UPDATE on FTPAE55F, then deletes the
     * CGDTB00F record and rewrites it if the identifier is non-empty. The steps run one after
     * another even if an earlier one failed. saved becomes false on any SQL error, and only the
     * first two failures show a dialog. This re-read also replaces originalValueMap when a row
     * exists.
     */
    private boolean persist() {
        final boolean haveRecord = dbToVideoExchange();
        boolean saved = true;

        if(!haveRecord)
        {
            // Parameters 1 to 11 follow the column list in order, then CODCLI at 12 and FORNAUTEC
            // at 13. The UPDATE below uses a different order.
            String query = new StringBuilder("INSERT INTO ")
                    .append(SqlLibrary.getInstance().getFileLibraryName("FTPAE55F"))
                    .append("(INDISTAO, CIVISTAO, CAPSTAO, COMUSTAO, PROVSTAO, NAZISTAO, IDFISRAF, IDCODRAF, DENOMRAF, NOMERAF, COGNRAF, CODCLI, FORNAUTEC)")
                    .append(" Values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)").toString();

            try (PreparedStatement st1 = StatementFactory.newPreparedStatement(query))
            {
                st1.setString(1, (String)updatedValueMap.get(INDISTAO));
                st1.setString(2, (String)updatedValueMap.get(CIVISTAO));
                st1.setString(3, (String)updatedValueMap.get(CAPSTAO));
                st1.setString(4, (String)updatedValueMap.get(COMUSTAO));
                st1.setString(5, (String)updatedValueMap.get(PROVSTAO));
                st1.setString(6, (String)updatedValueMap.get(NAZISTAO));
                st1.setString(7, (String)updatedValueMap.get(IDFISRAF));
                st1.setString(8, (String)updatedValueMap.get(IDCODRAF));
                st1.setString(9, (String)updatedValueMap.get(DENOMRAF));
                st1.setString(10, (String)updatedValueMap.get(NOMERAF));
                st1.setString(11, (String)updatedValueMap.get(COGNRAF));
                st1.setString(12, codcli);
                st1.setString(13, (String)updatedValueMap.get(FORNAUTEC));
                st1.execute();
            }
            catch (SQLException ex)
            {
                MessageBox mb = new MessageBox(Display.getCurrent().getActiveShell(),
                        SWT.OK);
                mb.setText(getTitle());
                mb.setMessage("Errore durante il salvataggio dei dati");
                mb.open();
                log.error("errore durante l'aggiornamento dei dati: " + ex + " causata da " + query);
                saved = false;
            }
        }
        else
        {
            // The WHERE clause uses the same blank CDDITTA, CDCOMME and CDCANT filter as
            // buildReadQuery, so it updates exactly the row that was read. FORNAUTEC is parameter
            // 12 and CODCLI is parameter 13.
            String query = new StringBuilder("UPDATE ")
                    .append(SqlLibrary.getInstance().getFileLibraryName("FTPAE55F"))
                    .append(" SET ").append(INDISTAO).append(" = ? ,").append(CIVISTAO).append(" = ? ,")
                    .append(CAPSTAO).append(" = ? ,").append(COMUSTAO).append(" = ? ,").append(PROVSTAO).append(" = ? ,")
                    .append(NAZISTAO).append(" = ? ,").append(IDFISRAF).append(" = ?,").append(IDCODRAF).append(" = ?,")
                    .append(DENOMRAF).append("= ? ,").append(NOMERAF).append("= ?, ").append(COGNRAF).append("= ? ,")
                    .append(FORNAUTEC).append("= ? ")
                    .append("WHERE ").append(CODCLI).append("= ? ")
                    .append(" AND CDDITTA = '' and CDCOMME = '' and CDCANT = ''")
                    .toString();

            try (PreparedStatement st = StatementFactory.newPreparedStatement(query))
            {
                st.setString(1, (String)updatedValueMap.get(INDISTAO));
                st.setString(2, (String)updatedValueMap.get(CIVISTAO));
                st.setString(3, (String)updatedValueMap.get(CAPSTAO));
                st.setString(4, (String)updatedValueMap.get(COMUSTAO));
                st.setString(5, (String)updatedValueMap.get(PROVSTAO));
                st.setString(6, (String)updatedValueMap.get(NAZISTAO));
                st.setString(7, (String)updatedValueMap.get(IDFISRAF));
                st.setString(8, (String)updatedValueMap.get(IDCODRAF));
                st.setString(9, (String)updatedValueMap.get(DENOMRAF));
                st.setString(10, (String)updatedValueMap.get(NOMERAF));
                st.setString(11, (String)updatedValueMap.get(COGNRAF));
                st.setString(12, (String)updatedValueMap.get(FORNAUTEC));
                st.setString(13, codcli);
                st.execute();
            }
            catch (SQLException ex)
            {
                MessageBox mb = new MessageBox(Display.getCurrent().getActiveShell(),
                        SWT.OK);
                mb.setText(getTitle());
                mb.setMessage("Errore durante il salvataggio dei dati");
                mb.open();
                log.error("errore durante il salvataggio dei dati: " + ex + " causata da " + query);
                saved = false;
            }
        }
            // the long VAT number is stored apart in CGDTB00F: remove the old one, then write the new one if present
            String query = new StringBuilder("DELETE FROM ")
                .append(SqlLibrary.getInstance().getFileLibraryName("CGDTB00F"))
                .append(" WHERE ANNOBB = 0 AND MESEBB = 0 AND TPIVBB = '' AND PROGBB = 0 AND CONTBB = ?")
                .toString();
            try (PreparedStatement psDeleteCgdtb00f = StatementFactory.newPreparedStatement(query)) {

            // The DELETE runs whether or not the identifier is empty, so clearing the field
            // removes the stored record.
            psDeleteCgdtb00f.setString(1, this.codcli);
            psDeleteCgdtb00f.execute();

            } catch (final SQLException ex) {
            CustomerSupplierExtensionAdditionalData.log.error("Errore in reperimento partita iva più lunga di 20 dal file CGDTB00F: " + ex + " causata da " + query);
            saved = false;
            }

            // The PIVATOP20 key must exist. videoToDbExchange always sets it, which is why a save
            // needs loadData to have run first.
            if (!((String)updatedValueMap.get(PIVATOP20)).trim().isEmpty()) {

                // The fixed zero and blank key values match the ones used by getPivaTop20 and the
                // DELETE above, so the new record is the one read back later.
                query = new StringBuilder("INSERT INTO ")
                        .append(SqlLibrary.getInstance().getFileLibraryName("CGDTB00F"))
                        .append(" (ANNOBB, MESEBB, TPIVBB, PROGBB, CONTBB, PIV1BB) ")
                        .append(" VALUES(0, 0, '', 0, ?, ?)")
                        .toString();
                try (PreparedStatement insertCgdtb00f = StatementFactory.newPreparedStatement(query))
                {
                    insertCgdtb00f.setString(1, this.codcli);
                    insertCgdtb00f.setString(2, ((String) this.updatedValueMap.get(PIVATOP20)).trim());
                    insertCgdtb00f.executeUpdate();

                } catch (final SQLException ex) {
                      CustomerSupplierExtensionAdditionalData.log.error("Errore in scrittura partita iva più lunga di 20 dal file CGDTB00F: " + ex + " causata da " + query);
                      saved = false;
                }
            }
            return saved;
    }

    /**
     * Saves through persist without validating again. On close, promptToSaveOnClose has already
     * run checkData and returns CANCEL when it fails.
     */
    @Override
    public void doSave(IProgressMonitor monitor) {
        // The monitor is ignored.
        persist();
    }

    @Override
    public void doSaveAs() {
    }

    /**
     * Compares only keys found in originalValueMap, and only when updatedValueMap also holds them.
     * For example, original INDISTAO "A" against updated "B" makes the view dirty. PIVATOP20 is
     * not among the original keys, so edits to it alone do not count.
     */
    @Override
    public boolean isDirty() {
        boolean isDirty = false;

        if(originalValueMap == null)
        {
            return false;
        }

        for (Map.Entry<String, Object> dataValue : originalValueMap.entrySet()) {
            final String key = dataValue.getKey();
            if(updatedValueMap != null && updatedValueMap.containsKey(key))
            {
                if (!dataValue.getValue().equals(updatedValueMap.get(key))) {
                    isDirty = true;
                    break;
                }
            }
        }
        return isDirty;
    }

    @Override
    public boolean isSaveAsAllowed() {
        return false;
    }

    @Override
    public boolean isSaveOnCloseNeeded() {
        return true;
    }

    /**
     * Returns DEFAULT without asking when nothing changed. Otherwise it asks whether to save, and
     * a Yes answer becomes YES only if checkData passes, otherwise CANCEL. When setInput is
     * calling, the Cancel button is left out, because switching account cannot be aborted.
     */
    @Override
    public int promptToSaveOnClose() {
        if (isDirty()) {
            final int style;
            if(cambiataSelezione){
                style = SWT.YES | SWT.NO;
            } else {
                style = SWT.YES | SWT.NO | SWT.CANCEL;
            }
            MessageBox mb = new MessageBox(Display.getCurrent().getActiveShell(), style);
            mb.setText(getTitle());
            mb.setMessage("Il contenuto è stato modificato. Salvare?");
            // Any dialog result other than the three handled cases falls through to the DEFAULT
            // return below.
            switch (mb.open()) {
            case SWT.YES:
                if (checkData()) {
                    return ISaveablePart2.YES;
                } else {
                    return ISaveablePart2.CANCEL;
                }
            case SWT.NO:
                return ISaveablePart2.NO;
            case SWT.CANCEL:
                return ISaveablePart2.CANCEL;
            }
        }
        return ISaveablePart2.DEFAULT;
    }

    /**
     * Reads the first row of buildReadQuery and trims all twelve columns into a temporary map. It
     * publishes that map only after the whole row is read, as an unmodifiable view, so a failure
     * partway through never leaves a half-filled originalValueMap. On no row or an error, the
     * previous map is left in place.
     */
    private boolean dbToVideoExchange() {
        final Map<String, Object> tempMap = new HashMap<String, Object>();

        try (Statement st = StatementFactory.newReadOnlyStatement()) {
            // The read query carries its values inline, so a plain read-only Statement is enough
            // and no parameters are bound.
            try (ResultSet rs = st.executeQuery(this.buildReadQuery().getSQL())) {
                if (rs.next()) {
                    tempMap.put(INDISTAO, rs.getString(INDISTAO).trim());
                    tempMap.put(CIVISTAO, rs.getString(CIVISTAO).trim());
                    tempMap.put(CAPSTAO, rs.getString(CAPSTAO).trim());
                    tempMap.put(COMUSTAO, rs.getString(COMUSTAO).trim());
                    tempMap.put(PROVSTAO, rs.getString(PROVSTAO).trim());
                    tempMap.put(NAZISTAO, rs.getString(NAZISTAO).trim());
                    tempMap.put(IDFISRAF, rs.getString(IDFISRAF).trim());
                    tempMap.put(IDCODRAF, rs.getString(IDCODRAF).trim());
                    tempMap.put(DENOMRAF, rs.getString(DENOMRAF).trim());
                    tempMap.put(NOMERAF, rs.getString(NOMERAF).trim());
                    tempMap.put(COGNRAF, rs.getString(COGNRAF).trim());
                    tempMap.put(FORNAUTEC, rs.getString(FORNAUTEC).trim());
                } else {
                    return false;
                }
            }
            catch (SQLException ex) {
                log.error("Errore durante l'inserimento dei valori reperiti da db nella mappa dei valori originali: " + ex + " causata da " + this.buildReadQuery().getSQL());
                return false;
            }

        } catch (SQLException ex) {
            log.error("Errore durante l'inserimento dei valori reperiti da db nella mappa dei valori originali: " + ex + " causata da " + this.buildReadQuery().getSQL());
            return false;
        }
        // Returns false when the query gives no row or throws.
        originalValueMap = Collections.unmodifiableMap(tempMap);
        return true;
    }

    /**
     * Takes a snapshot of all thirteen widget values into updatedValueMap, including the checkbox
     * as "S" or "" and the long VAT identifier. This puts every key persist reads into the map,
     * even for fields the user never touched.
     */
    private void videoToDbExchange() {
        updatedValueMap.put(INDISTAO, this.addressText.getText().trim());
        updatedValueMap.put(CIVISTAO, this.houseNumberText.getText().trim());
        updatedValueMap.put(CAPSTAO, this.postalCodeText.getText().trim());
        updatedValueMap.put(COMUSTAO, this.placeText.getText().trim());
        updatedValueMap.put(PROVSTAO, this.provinceText.getText().trim());
        updatedValueMap.put(NAZISTAO, this.nationText.getText().trim());
        updatedValueMap.put(IDFISRAF, this.nationCodeText.getText().trim());
        updatedValueMap.put(IDCODRAF, this.fiscalIdentificationText.getText().trim());
        updatedValueMap.put(DENOMRAF, this.denominationText.getText().trim());
        updatedValueMap.put(NOMERAF, this.firstNameText.getText().trim());
        updatedValueMap.put(COGNRAF, this.lastNameText.getText().trim());
        updatedValueMap.put(FORNAUTEC, fornautText.getSelection()? "S" : "");
        updatedValueMap.put(PIVATOP20, pivatop20Text.getText().trim());
    }

    /**
     * Renders a select of the twelve FTPAE55F columns for codcli, where CDDITTA, CDCOMME and
     * CDCANT are blank. Values are inlined as literals rather than bind markers. It is rendered
     * again on each call, including in the error log messages.
     */
    protected Select<Record> buildReadQuery() {
        final Table<Record> customerExtension = Factory.table(SqlLibrary.getInstance().getFileLibraryName("FTPAE55F"));
        final Select<Record> s = f.select(Factory.field(INDISTAO), Factory.field(CIVISTAO), Factory.field(CAPSTAO), Factory.field(COMUSTAO), Factory.field(PROVSTAO),
                Factory.field(NAZISTAO), Factory.field(IDFISRAF), Factory.field(IDCODRAF), Factory.field(DENOMRAF), Factory.field(NOMERAF), Factory.field(COGNRAF), Factory.field(FORNAUTEC))
                .from(customerExtension)
                .where(Factory.field(CODCLI).equal((Object) Factory.inline(codcli)))
                .and(Factory.field("CDDITTA", String.class).eq(Factory.inline("")).and(Factory.field("CDCOMME", String.class).eq(Factory.inline("")))
                .and(Factory.field("CDCANT", String.class).eq(Factory.inline(""))));
        return s;
    }

    /**
     * Writes to the database only after every checkData rule passes, and returns persist's success
     * flag.
     */
    private boolean salva() {
        if (checkData()) {
            return persist();
        } else {
            return false;
        }
    }

    /**
     * Switches the view to another account. Selecting the same code again does nothing. While
     * codcli still holds the previous code, it offers to save pending edits, and salva writes them
     * to that previous account. Only then does it switch codcli, apply the read-only flag to the
     * actions and every widget, and load the new record.
     */
    public void setInput(String codcli,  boolean solaVisualizzazione, String tipoConto, String flag) {
        // On the first call codcli is null, so the method always proceeds.
        if(this.codcli != null && this.codcli.equals(codcli)) {
            return;
        }

        this.tipoConto = tipoConto;
        this.flag = flag;
        this.cambiataSelezione = true;
        // On the first call originalValueMap is null, so isDirty is false, no dialog opens and the
        // result is DEFAULT.
        int azione = promptToSaveOnClose();
        this.cambiataSelezione = false;
        if(azione == ISaveablePart2.YES){
            this.salva();
        }
        this.codcli = codcli;
        this.reload.setEnabled(!solaVisualizzazione);
        this.save.setEnabled(!solaVisualizzazione);
        recursiveSetEnabled(cmp, !solaVisualizzazione);
        loadData();
    }

    /**
     * Composites are enabled or disabled along with every descendant, depth first, and other
     * controls are set directly.
     */
    private static void recursiveSetEnabled(final Control ctrl, boolean enabled) {
        if (ctrl instanceof Composite) {
            final Composite comp = (Composite) ctrl;
            comp.setEnabled(enabled);
            for (final Control c : comp.getChildren()) {
                recursiveSetEnabled(c, enabled);
            }
        } else {
            ctrl.setEnabled(enabled);
        }
    }
    /**
     * Any exception is printed and the previous static value is kept, so callers must allow for
     * null.
     */
    private static void retrievingGalileoVersion()
    {

        try
        {
            galileoVersion = AbstractInstaller.getSmiVersion();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Reads the DSIEXCEE character data area found through the library list on the current
     * connection. It keeps characters at indexes 12 to 21 (ten characters), trimmed. A value
     * shorter than 22 characters makes substring throw, and the error is logged with the old value
     * kept.
     */
    private static void retrievingDataArea()
    {
        try
        {
            final IConnectionISeries connection = ((IConnectionISeries)ConnectionFactory.getInstance().getCurrentISeriesConnection());
            final QSYSObjectPathName path = new QSYSObjectPathName("*LIBL", "DSIEXCEE", "DTAARA");
            final CharacterDataArea dataArea = new CharacterDataArea(connection.getConnection(), path.getPath());
            CustomerSupplierExtensionAdditionalData.autoInvoiceSupplier = dataArea.read().substring(12, 22).trim();
        }
        catch (Exception ex)
        {
            CustomerSupplierExtensionAdditionalData.log.error("Errore reperimento data area: " + ex);
        }
    }

    /**
     * Resizes the scrolled content to fit the visible width so that only vertical scrolling is
     * normally needed, while never letting the content become narrower than minWidth.
     */
    static class DefaultFormControlAdapter extends ControlAdapter {
        private final int minWidth;

        DefaultFormControlAdapter(final int minWidth) {
            this.minWidth = minWidth;
        }

        @Override
        public void controlResized(final ControlEvent e) {
            final ScrolledComposite sc = (ScrolledComposite) e.widget;
            final Composite content = (Composite) sc.getContent();
            final Point scSize = sc.getSize();
            Point initial = content.computeSize(SWT.DEFAULT, SWT.DEFAULT);
            // When the content is taller than the viewport, the vertical bar takes space. For
            // example, a 600 pixel viewport with a 1 pixel border and a 17 pixel bar gives a width
            // hint of 600 - 17 - 2 = 581.
            if (initial.y > scSize.y) {
                initial = content.computeSize(scSize.x - sc.getVerticalBar().getSize().x - sc.getBorderWidth() * 2, SWT.DEFAULT);
            } else {
                initial = content.computeSize(scSize.x - sc.getBorderWidth() * 2, SWT.DEFAULT);
            }
            // Raising the width to the minimum makes the scrolled composite show a horizontal bar
            // instead of squeezing the form.
            if (initial.x < this.minWidth) {
                initial.x = this.minWidth;
            }
            content.setSize(initial);
            content.layout();
        }
    }

}
