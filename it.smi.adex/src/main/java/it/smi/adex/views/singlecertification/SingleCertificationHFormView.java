/*
 * Shows one row of a DB2 table, whose name SqlLibrary resolves from "CGU15H0F", in an XWT form,
 * and writes the user's edits back with an UPDATE. The key values must be stored with
 * setValLoadData before loadData runs, because the read binds them. loadData reads the row into
 * the immutable originalValueMap and fills the widgets, or resets them when no row matches. Saving
 * runs two checks and copies the widgets into updatedValueMap. persist then updates the row only
 * when isDirty finds a difference and the row is not protected. Editability depends on the stored
 * state, maintenance type, protection flag, the ANFOHH year and the PRMOHH number.
 */
package it.smi.adex.views.singlecertification;

import it.smi.adex.Images;
import it.smi.adex.enums.TipoManutenzione;
import it.smi.adex.utils.Annotations;
import it.smi.adex.utils.UIUtils;
import it.smi.adex.utils.singleCertification.SingleCertificationUtils;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.event.Event;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.e4.xwt.XWT;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.nebula.widgets.formattedtext.FormattedText;
import org.eclipse.nebula.widgets.formattedtext.NumberFormatter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.ISaveablePart2;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;
import org.jooq.Record;
import org.jooq.SQLDialect;
import org.jooq.Select;
import org.jooq.Table;
import org.jooq.impl.Factory;

/**
 * As an ISaveablePart2 the view takes part in the workbench save protocol. On close the workbench
 * asks isDirty, isSaveOnCloseNeeded and promptToSaveOnClose, and calls doSave when the user
 * answers yes. The toolbar save action reaches the same persist method, so both routes share its
 * dirty test and protection test.
 */
public class SingleCertificationHFormView extends ViewPart implements ISaveablePart2 {
    /**
     * Public and not final, so other code can reassign it. Its text differs from the id that
     * SaveAction looks up for the sibling list view, which has no "FormView" ending.
     */
    public static String ID = "it.smi.adex.v.SingleCertificationProvidedTotalFormView";

    // nome dei record della videata
    protected final String ANFOHH = "ANFOHH";
    /**
     * These constants serve three purposes at once. They are keys of originalValueMap and
     * updatedValueMap, labels for the ResultSet getters, and column names in the WHERE clause of
     * the read. Each string must stay equal to its database column, or reads fail and the two maps
     * stop lining up key for key.
     */
    protected final String TPINHH = "TPINHH";
    protected final String NUFOHH = "NUFOHH";
    protected final String CFPCHH = "CFPCHH";
    protected final String PRCEHH = "PRCEHH";
    protected final String C770HH = "C770HH";
    protected final String ANTIHH = "ANTIHH";
    protected final String SONCHH = "SONCHH";
    protected final String IMRIHH = "IMRIHH";
    protected final String IMRSHH = "IMRSHH";
    protected final String ADROHH = "ADROHH";
    protected final String ADRIHH = "ADRIHH";
    protected final String ADRSHH = "ADRSHH";
    protected final String ADCOHH = "ADCOHH";
    protected final String ADCIHH = "ADCIHH";
    protected final String ADCSHH = "ADCSHH";
    protected final String IMPPHH = "IMPPHH";
    protected final String IMRPHH = "IMRPHH";
    protected final String SPRIHH = "SPRIHH";
    protected final String RIRIHH = "RIRIHH";
    protected final String SMRSHH = "SMRSHH";
    protected final String SNPGHH = "SNPGHH";
    protected final String SNPEHH = "SNPEHH";
    protected final String ANNOHH = "ANNOHH";
    protected final String TOACHH = "TOACHH";
    protected final String CODNHH = "CODNHH";
    protected final String SONSHH = "SONSHH";
    protected final String IMPOHH = "IMPOHH";
    protected final String IMRUHH = "IMRUHH";
    protected final String CPDAHH = "CPDAHH";
    protected final String CPLAHH = "CPLAHH";
    protected final String CFEPHH = "CFEPHH";
    protected final String DNEPHH = "DNEPHH";
    protected final String CDEPHH = "CDEPHH";
    protected final String CAEPHH = "CAEPHH";
    protected final String CTEPHH = "CTEPHH";
    protected final String ACEPHH = "ACEPHH";
    protected final String IAEPHH = "IAEPHH";
    protected final String DVEPHH = "DVEPHH";
    protected final String VREPHH = "VREPHH";
    protected final String SDFAHH = "SDFAHH";
    protected final String SCFAHH = "SCFAHH";
    protected final String CFASHH = "CFASHH";
    protected final String IMASHH = "IMASHH";
    protected final String RAASHH = "RAASHH";
    protected final String RIASHH = "RIASHH";
    protected final String RSASHH = "RSASHH";
    protected final String ARASHH = "ARASHH";
    protected final String IRASHH = "IRASHH";
    protected final String SRASHH = "SRASHH";
    protected final String ACASHH = "ACASHH";
    protected final String ICASHH = "ICASHH";
    protected final String SCASHH = "SCASHH";
    protected final String LAOSHH = "LAOSHH";
    protected final String PGOSHH = "PGOSHH";
    protected final String ESOSHH = "ESOSHH";
    protected final String CFPGHH = "CFPGHH";
    protected final String SEPGHH = "SEPGHH";
    protected final String ROPGHH = "ROPGHH";
    protected final String RNPGHH = "RNPGHH";
    protected final String CDPGHH = "CDPGHH";
    protected final String SOPGHH = "SOPGHH";
    protected final String RIPGHH = "RIPGHH";
    protected final String NNPGHH = "NNPGHH";
    protected final String S1ESHH = "S1ESHH";
    protected final String R1ESHH = "R1ESHH";
    protected final String S2ESHH = "S2ESHH";
    protected final String R2ESHH = "R2ESHH";
    protected final String S3ESHH = "S3ESHH";
    protected final String R3ESHH = "R3ESHH";
    protected final String S4ESHH = "S4ESHH";
    protected final String R4ESHH = "R4ESHH";
    protected final String TPRPHH = "TPRPHH";
    protected final String IFUTHH = "IFUTHH";

    /**
     * Used only by buildReadQuery to render the SELECT text in DB2 syntax. The query never runs
     * through jOOQ; it only becomes the SQL string of a JDBC PreparedStatement.
     */
    protected Factory f = new Factory(SQLDialect.DB2);

    /**
     * Baseline of the row as last read. It stays null until the first successful read, and each
     * later successful read replaces it with a new unmodifiable map. A failed or empty read leaves
     * the previous map in place. isDirty compares against it, and loadData stops filling widgets
     * at the first key whose value here is null.
     */
    private Map<String, Object> originalValueMap;
    /**
     * Form values copied from the widgets by isDirty and by a save, cleared after a save.
     */
    private Map<String, Object> updatedValueMap = new HashMap<String, Object>();

    // Record fields
    protected Text C770HHText;
    /**
     * Numeric widgets are FormattedText wrappers that loadWidgets builds around the Text controls
     * named in the XWT layout. All of these fields are null until createPartControl has run, so
     * the load, default and enable methods must not be called earlier.
     */
    protected FormattedText ANNOHHText;
    protected Button ANTIHHButton;
    protected FormattedText SONCHHText;
    protected FormattedText IMRIHHText;
    protected FormattedText IMRSHHText;
    protected FormattedText ADROHHText;
    protected FormattedText ADRIHHText;
    protected FormattedText ADRSHHText;
    protected FormattedText ADCOHHText;
    protected FormattedText ADCIHHText;
    protected FormattedText ADCSHHText;
    protected FormattedText IMPPHHText;
    protected FormattedText IMRPHHText;
    protected FormattedText SPRIHHText;
    protected FormattedText RIRIHHText;
    protected FormattedText SMRSHHText;
    protected FormattedText SNPGHHText;
    protected FormattedText SNPEHHText;
    protected FormattedText TOACHHText;
    protected FormattedText SONSHHText;
    protected FormattedText IMPOHHText;
    protected FormattedText IMRUHHText;
    protected FormattedText CPDAHHText;
    protected FormattedText CPLAHHText;
    protected FormattedText CODNHHText;
    protected Text CFEPHHText;
    protected Text DNEPHHText;
    protected Text CAEPHHText;
    protected Text CFASHHText;
    protected Text LAOSHHText;
    protected Text PGOSHHText;
    protected Text ESOSHHText;
    protected Text CFPGHHText;
    protected Text CDPGHHText;
    protected Button ACEPHHButton;
    protected Button RNPGHHButton;
    protected Button NNPGHHButton;
    protected Combo CDEPHHCombo;
    protected Combo CTEPHHCombo;
    protected FormattedText IAEPHHText;
    protected FormattedText DVEPHHText;
    protected FormattedText VREPHHText;
    protected FormattedText SDFAHHText;
    protected FormattedText SCFAHHText;
    protected FormattedText IMASHHText;
    protected FormattedText RAASHHText;
    protected FormattedText RIASHHText;
    protected FormattedText RSASHHText;
    protected FormattedText ARASHHText;
    protected FormattedText IRASHHText;
    protected FormattedText SRASHHText;
    protected FormattedText ACASHHText;
    protected FormattedText ICASHHText;
    protected FormattedText SCASHHText;
    protected FormattedText SEPGHHText;
    protected FormattedText ROPGHHText;
    protected FormattedText SOPGHHText;
    protected FormattedText RIPGHHText;
    protected FormattedText S1ESHHText;
    protected FormattedText R1ESHHText;
    protected FormattedText S2ESHHText;
    protected FormattedText R2ESHHText;
    protected FormattedText S3ESHHText;
    protected FormattedText R3ESHHText;
    protected FormattedText S4ESHHText;
    protected FormattedText R4ESHHText;
    protected Text TPRPHHText;
    protected FormattedText IFUTHHText;

    // record value
    protected BigDecimal valANFOHH = new BigDecimal(0);
    /**
     * Key of the row shown, assigned by setValLoadData. Three queries bind these values: the read
     * in dbToVideoExchange, the check query in checkDataRow1 and the WHERE of the UPDATE in
     * persist. They must therefore be set before loadData runs.
     */
    protected String valTPINHH = "";
    protected BigDecimal valNUFOHH = new BigDecimal(0);
    protected String valCFPCHH = "";
    protected BigDecimal valPRCEHH = new BigDecimal(0);
    protected String valC770HH = "";
    /**
     * Bound by the read and by the UPDATE, and tested in setFieldsEnabled, where any value above 1
     * locks a group of fields. checkDataRow1 does not use it and always searches for PRMOHH = 1
     * instead.
     */
    protected BigDecimal valPRMOHH = new BigDecimal(0);

    /**
     * These three values drive getEnableState. The starting values are a null state, a null type
     * and protection on. With them no field is editable and persist returns without writing, so a
     * view whose keys were never set cannot update a row.
     */
    private String valState = null;
    private TipoManutenzione valTipoManutenzione = null;
    private boolean valProtetto = true;

    /**
     * Both actions are created in createPartControl. loadData, loadDefault and setFieldsEnabled
     * call setEnabled on them, so those methods throw if they run earlier.
     */
    private Action reload;
    private Action save;
    /**
     * SaveAction fires this event after a save, but only while the sibling list view is open. The
     * event is tied to the Annotations.SingleCertificationRefresh qualifier.
     */
    private final Event<Annotations.SingleCertificationRefreshEvent> eventSingleCertRefresh = new Event<Annotations.SingleCertificationRefreshEvent>(
            Annotations.SingleCertificationRefresh.class);

    /**
     * Keeps the content of a ScrolledComposite as wide as its visible area, so the form reflows to
     * the view width and scrolls only vertically. Below minWidth the content stops shrinking and a
     * horizontal scroll bar takes over. One instance can serve both scrolled panes because its
     * only state is the fixed width.
     */
    static class DefaultFormControlAdapter extends ControlAdapter {
        private final int minWidth;

        DefaultFormControlAdapter(int minWidth) {
            this.minWidth = minWidth;
        }

        @Override
        public void controlResized(ControlEvent e) {
            // The casts assume the listener is attached only to a ScrolledComposite whose content
            // is a Composite, which is how createPartControl attaches it.
            ScrolledComposite sc = (ScrolledComposite) e.widget;
            Composite content = (Composite) sc.getContent();
            Point scSize = sc.getSize();
            // The natural size is computed first only to learn whether the content fits
            // vertically. That answer alone decides whether the vertical bar's width must be
            // reserved.
            Point initial = content.computeSize(SWT.DEFAULT, SWT.DEFAULT);
            // Example: a 600 by 400 viewport with a 1-pixel border holds content that wants 800
            // pixels of height. The content is taller, so with a 17-pixel vertical bar it is laid
            // out 600 - 17 - 2 = 581 wide. A 200-pixel viewport whose content fits would give 198,
            // which is then raised to 250.
            if (initial.y > scSize.y) {
                initial = content.computeSize(
                        scSize.x - sc.getVerticalBar().getSize().x - sc.getBorderWidth() * 2,
                        SWT.DEFAULT);
            } else {
                initial = content.computeSize(scSize.x - sc.getBorderWidth() * 2, SWT.DEFAULT);
            }
            if (initial.x < minWidth) {
                initial.x = minWidth;
            }
            // Setting the size and calling layout makes the children wrap to the new width. The
            // ScrolledComposite then scrolls over whatever height results.
            content.setSize(initial);
            content.layout();
        }
    }

    /**
     * Create contents of the view part.
     */
    @Override
    public void createPartControl(Composite parent) {
        // FillLayout lets the single root built from the XWT description fill the whole view.
        parent.setLayout(new FillLayout());
        // Every widget, composite and tab folder fetched below is looked up by its XWT name under
        // this returned control.
        Control viewCtrl = UIUtils.createWidgetFromXWT(parent, SingleCertificationHFormView.class);

        // toolbar icons
        reload = new ReloadAction();
        getViewSite().getActionBars().getToolBarManager().add(reload);
        reload.setEnabled(false);
        save = new SaveAction();
        getViewSite().getActionBars().getToolBarManager().add(save);
        save.setEnabled(false);

        // Must come before the formatter calls below, because it creates the FormattedText fields
        // that those calls use.
        loadWidgets(viewCtrl);

        // One adapter with a 250-pixel floor serves both scrolled panes.
        ControlListener defFormCtrlAdap = new DefaultFormControlAdapter(250);
        Composite cmp = (Composite) XWT.findElementByName(viewCtrl, "layoutComposite"); //$NON-NLS-1$
        ScrolledComposite scmp = (ScrolledComposite) XWT.findElementByName(viewCtrl, "scrLayoutComposite"); //$NON-NLS-1$
        scmp.setContent(cmp);
        // The minimum size is the content's natural size at this moment. The resize listener added
        // next recomputes the content size on every resize.
        scmp.setMinSize(cmp.computeSize(SWT.DEFAULT, SWT.DEFAULT));
        scmp.addControlListener(defFormCtrlAdap);

        Composite cmp_1 = (Composite) XWT.findElementByName(viewCtrl, "layoutComposite_1"); //$NON-NLS-1$
        ScrolledComposite scmp_1 = (ScrolledComposite) XWT.findElementByName(viewCtrl, "scrLayoutComposite_1"); //$NON-NLS-1$
        scmp_1.setContent(cmp_1);
        scmp_1.setMinSize(cmp_1.computeSize(SWT.DEFAULT, SWT.DEFAULT));
        scmp_1.addControlListener(defFormCtrlAdap);

        // formatted text fields
        ANNOHHText.setFormatter(new NumberFormatter("####"));
        SONCHHText.setFormatter(new NumberFormatter("###########.##"));
        IMRIHHText.setFormatter(new NumberFormatter("###########.##"));
        IMRSHHText.setFormatter(new NumberFormatter("###########.##"));
        ADROHHText.setFormatter(new NumberFormatter("###########.##"));
        ADRIHHText.setFormatter(new NumberFormatter("###########.##"));
        ADRSHHText.setFormatter(new NumberFormatter("###########.##"));
        ADCOHHText.setFormatter(new NumberFormatter("###########.##"));
        ADCIHHText.setFormatter(new NumberFormatter("###########.##"));
        ADCSHHText.setFormatter(new NumberFormatter("###########.##"));
        IMPPHHText.setFormatter(new NumberFormatter("###########.##"));
        IMRPHHText.setFormatter(new NumberFormatter("###########.##"));
        SPRIHHText.setFormatter(new NumberFormatter("###########.##"));
        RIRIHHText.setFormatter(new NumberFormatter("###########.##"));
        SMRSHHText.setFormatter(new NumberFormatter("###########.##"));
        SNPGHHText.setFormatter(new NumberFormatter("###########.##"));
        SNPEHHText.setFormatter(new NumberFormatter("###########.##"));
        TOACHHText.setFormatter(new NumberFormatter("###########.##"));
        SONSHHText.setFormatter(new NumberFormatter("###########.##"));
        IMPOHHText.setFormatter(new NumberFormatter("###########.##"));
        IMRUHHText.setFormatter(new NumberFormatter("###########.##"));
        CPDAHHText.setFormatter(new NumberFormatter("-###########.##"));
        CPLAHHText.setFormatter(new NumberFormatter("-###########.##"));
        IAEPHHText.setFormatter(new NumberFormatter("-###########.##"));
        DVEPHHText.setFormatter(new NumberFormatter("-###########.##"));
        VREPHHText.setFormatter(new NumberFormatter("-###########.##"));
        SDFAHHText.setFormatter(new NumberFormatter("###########.##"));
        SCFAHHText.setFormatter(new NumberFormatter("###########.##"));
        IMASHHText.setFormatter(new NumberFormatter("###########.##"));
        RAASHHText.setFormatter(new NumberFormatter("###########.##"));
        RIASHHText.setFormatter(new NumberFormatter("###########.##"));
        RSASHHText.setFormatter(new NumberFormatter("###########.##"));
        ARASHHText.setFormatter(new NumberFormatter("###########.##"));
        IRASHHText.setFormatter(new NumberFormatter("###########.##"));
        SRASHHText.setFormatter(new NumberFormatter("###########.##"));
        ACASHHText.setFormatter(new NumberFormatter("###########.##"));
        ICASHHText.setFormatter(new NumberFormatter("###########.##"));
        SCASHHText.setFormatter(new NumberFormatter("###########.##"));
        SEPGHHText.setFormatter(new NumberFormatter("###########.##"));
        ROPGHHText.setFormatter(new NumberFormatter("###########.##"));
        SOPGHHText.setFormatter(new NumberFormatter("###########.##"));
        RIPGHHText.setFormatter(new NumberFormatter("###########.##"));
        S1ESHHText.setFormatter(new NumberFormatter("###########.##"));
        R1ESHHText.setFormatter(new NumberFormatter("###########.##"));
        S2ESHHText.setFormatter(new NumberFormatter("###########.##"));
        R2ESHHText.setFormatter(new NumberFormatter("###########.##"));
        S3ESHHText.setFormatter(new NumberFormatter("###########.##"));
        R3ESHHText.setFormatter(new NumberFormatter("###########.##"));
        S4ESHHText.setFormatter(new NumberFormatter("###########.##"));
        R4ESHHText.setFormatter(new NumberFormatter("###########.##"));
        IFUTHHText.setFormatter(new NumberFormatter("-###########.##"));

        // Opens the form on the first tab of the tab folder named headClient.
        CTabFolder table = (CTabFolder) XWT.findElementByName(viewCtrl, "headClient");
        table.setSelection(0);
    }

    /**
     * Binds each field to the widget with the same name in the XWT layout, so every name used here
     * must exist there. Numeric fields are wrapped in FormattedText so their values can be set and
     * read as numbers. C770HHText is disabled here and no later code enables it, so that key value
     * is shown but never edited.
     */
    private void loadWidgets(Control viewControl) {
        C770HHText = (Text) XWT.findElementByName(viewControl, "C770HH");
        ANNOHHText = new FormattedText((Text) XWT.findElementByName(viewControl, "ANNOHH"));
        ANTIHHButton = (Button) XWT.findElementByName(viewControl, "ANTIHH");
        SONCHHText = new FormattedText((Text) XWT.findElementByName(viewControl, "SONCHH"));
        IMRIHHText = new FormattedText((Text) XWT.findElementByName(viewControl, "IMRIHH"));
        IMRSHHText = new FormattedText((Text) XWT.findElementByName(viewControl, "IMRSHH"));
        ADROHHText = new FormattedText((Text) XWT.findElementByName(viewControl, "ADROHH"));
        ADRIHHText = new FormattedText((Text) XWT.findElementByName(viewControl, "ADRIHH"));
        ADRSHHText = new FormattedText((Text) XWT.findElementByName(viewControl, "ADRSHH"));
        ADCOHHText = new FormattedText((Text) XWT.findElementByName(viewControl, "ADCOHH"));
        ADCIHHText = new FormattedText((Text) XWT.findElementByName(viewControl, "ADCIHH"));
        ADCSHHText = new FormattedText((Text) XWT.findElementByName(viewControl, "ADCSHH"));
        IMPPHHText = new FormattedText((Text) XWT.findElementByName(viewControl, "IMPPHH"));
        IMRPHHText = new FormattedText((Text) XWT.findElementByName(viewControl, "IMRPHH"));
        SPRIHHText = new FormattedText((Text) XWT.findElementByName(viewControl, "SPRIHH"));
        RIRIHHText = new FormattedText((Text) XWT.findElementByName(viewControl, "RIRIHH"));
        SMRSHHText = new FormattedText((Text) XWT.findElementByName(viewControl, "SMRSHH"));
        SNPGHHText = new FormattedText((Text) XWT.findElementByName(viewControl, "SNPGHH"));
        SNPEHHText = new FormattedText((Text) XWT.findElementByName(viewControl, "SNPEHH"));
        TOACHHText = new FormattedText((Text) XWT.findElementByName(viewControl, "TOACHH"));
        CODNHHText = new FormattedText((Text) XWT.findElementByName(viewControl, "CODNHH"));
        SONSHHText = new FormattedText((Text) XWT.findElementByName(viewControl, "SONSHH"));
        IMPOHHText = new FormattedText((Text) XWT.findElementByName(viewControl, "IMPOHH"));
        IMRUHHText = new FormattedText((Text) XWT.findElementByName(viewControl, "IMRUHH"));
        CPDAHHText = new FormattedText((Text) XWT.findElementByName(viewControl, "CPDAHH"));
        CPLAHHText = new FormattedText((Text) XWT.findElementByName(viewControl, "CPLAHH"));
        CFEPHHText = (Text) XWT.findElementByName(viewControl, "CFEPHH");
        DNEPHHText = (Text) XWT.findElementByName(viewControl, "DNEPHH");
        CAEPHHText = (Text) XWT.findElementByName(viewControl, "CAEPHH");
        CFASHHText = (Text) XWT.findElementByName(viewControl, "CFASHH");
        LAOSHHText = (Text) XWT.findElementByName(viewControl, "LAOSHH");
        PGOSHHText = (Text) XWT.findElementByName(viewControl, "PGOSHH");
        ESOSHHText = (Text) XWT.findElementByName(viewControl, "ESOSHH");
        CFPGHHText = (Text) XWT.findElementByName(viewControl, "CFPGHH");
        CDPGHHText = (Text) XWT.findElementByName(viewControl, "CDPGHH");
        ACEPHHButton = (Button) XWT.findElementByName(viewControl, "ACEPHH");
        RNPGHHButton = (Button) XWT.findElementByName(viewControl, "RNPGHH");
        NNPGHHButton = (Button) XWT.findElementByName(viewControl, "NNPGHH");
        CDEPHHCombo = (Combo) XWT.findElementByName(viewControl, "CDEPHH");
        CTEPHHCombo = (Combo) XWT.findElementByName(viewControl, "CTEPHH");
        IAEPHHText = new FormattedText((Text) XWT.findElementByName(viewControl, "IAEPHH"));
        DVEPHHText = new FormattedText((Text) XWT.findElementByName(viewControl, "DVEPHH"));
        VREPHHText = new FormattedText((Text) XWT.findElementByName(viewControl, "VREPHH"));
        SDFAHHText = new FormattedText((Text) XWT.findElementByName(viewControl, "SDFAHH"));
        SCFAHHText = new FormattedText((Text) XWT.findElementByName(viewControl, "SCFAHH"));
        IMASHHText = new FormattedText((Text) XWT.findElementByName(viewControl, "IMASHH"));
        RAASHHText = new FormattedText((Text) XWT.findElementByName(viewControl, "RAASHH"));
        RIASHHText = new FormattedText((Text) XWT.findElementByName(viewControl, "RIASHH"));
        RSASHHText = new FormattedText((Text) XWT.findElementByName(viewControl, "RSASHH"));
        ARASHHText = new FormattedText((Text) XWT.findElementByName(viewControl, "ARASHH"));
        IRASHHText = new FormattedText((Text) XWT.findElementByName(viewControl, "IRASHH"));
        SRASHHText = new FormattedText((Text) XWT.findElementByName(viewControl, "SRASHH"));
        ACASHHText = new FormattedText((Text) XWT.findElementByName(viewControl, "ACASHH"));
        ICASHHText = new FormattedText((Text) XWT.findElementByName(viewControl, "ICASHH"));
        SCASHHText = new FormattedText((Text) XWT.findElementByName(viewControl, "SCASHH"));
        SEPGHHText = new FormattedText((Text) XWT.findElementByName(viewControl, "SEPGHH"));
        ROPGHHText = new FormattedText((Text) XWT.findElementByName(viewControl, "ROPGHH"));
        SOPGHHText = new FormattedText((Text) XWT.findElementByName(viewControl, "SOPGHH"));
        RIPGHHText = new FormattedText((Text) XWT.findElementByName(viewControl, "RIPGHH"));
        S1ESHHText = new FormattedText((Text) XWT.findElementByName(viewControl, "S1ESHH"));
        R1ESHHText = new FormattedText((Text) XWT.findElementByName(viewControl, "R1ESHH"));
        S2ESHHText = new FormattedText((Text) XWT.findElementByName(viewControl, "S2ESHH"));
        R2ESHHText = new FormattedText((Text) XWT.findElementByName(viewControl, "R2ESHH"));
        S3ESHHText = new FormattedText((Text) XWT.findElementByName(viewControl, "S3ESHH"));
        R3ESHHText = new FormattedText((Text) XWT.findElementByName(viewControl, "R3ESHH"));
        S4ESHHText = new FormattedText((Text) XWT.findElementByName(viewControl, "S4ESHH"));
        R4ESHHText = new FormattedText((Text) XWT.findElementByName(viewControl, "R4ESHH"));
        TPRPHHText = (Text) XWT.findElementByName(viewControl, "TPRPHH");
        IFUTHHText = new FormattedText((Text) XWT.findElementByName(viewControl, "IFUTHH"));
        C770HHText.setEnabled(false);
    }

    private class SaveAction extends Action {
        public SaveAction() {
            setText("Salva");
            setToolTipText("Salva");
            setImageDescriptor(PlatformUI.getWorkbench().getSharedImages()
                    .getImageDescriptor("IMG_ETOOL_SAVE_EDIT"));
        }

        /**
         * The order of these steps matters. Both checks must pass first. Then the widget values
         * are copied into updatedValueMap and persisted against originalValueMap. The map is then
         * cleared. Only after that is the row reloaded, which
         * replaces originalValueMap. Reloading before persist would compare the form against
         * freshly read values.
         */
        @Override
        public void run() {
            // One error box serves both checks. checkData and checkDataRow1 set its message and
            // open it themselves, and isValidCode receives the same box. run therefore shows no
            // error of its own.
            MessageBox mb = new MessageBox(Display.getCurrent().getActiveShell(), SWT.OK | SWT.ICON_ERROR);
            mb.setText(getTitle());
            // The && short-circuits, so the database query in checkDataRow1 runs only after the
            // form check passes. When either check fails nothing is written, and the form keeps
            // the user's edits.
            if (checkData(mb) && checkDataRow1(mb)) {
                videoToDbExchange();
                // persist writes nothing when isDirty finds no change or the row is protected. The
                // steps after this line run anyway, so the row is reloaded and the list view
                // refreshed even then.
                doSave(null);
                updatedValueMap.clear();
                loadData();
                // The sibling list view is looked up by id on the active page. When it is not
                // open, both the record-state update and the refresh event are skipped. The cast
                // assumes the part under that id is a SingleCertificationHView.
                IViewPart view = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
                        .findView("it.smi.adex.v.SingleCertificationProvidedTotal");
                if (view != null) {
                    SingleCertificationHView provTotView = (SingleCertificationHView) view;
                    // Only the first three key values are passed to this update.
                    SingleCertificationUtils.AggiornaStatoRecordA(valANFOHH, valTPINHH, valNUFOHH);
                    provTotView.ricarica();
                    Annotations.SingleCertificationRefreshEvent refreshCert = new Annotations.SingleCertificationRefreshEvent();
                    eventSingleCertRefresh.fire(refreshCert);
                }
            }
        }
    }

    private class ReloadAction extends Action {
        public ReloadAction() {
            setText("Ricarica");
            setToolTipText("Ricarica");
            setImageDescriptor(Images.getDescriptor("icons/arrow_refresh.png"));
        }

        @Override
        public void run() {
            // Re-reads the row and overwrites every widget, discarding unsaved edits without
            // asking. updatedValueMap keeps its old entries until the next isDirty or save copies
            // the widgets again.
            loadData();
        }
    }

    /**
     * Returns true only when a row was read and every expected value in it is non-null. Values are
     * applied in a fixed order, and the method stops at the first null. Widgets after that point
     * keep what they showed before, and the method returns false even though a row exists.
     * Enabling happens before any value is applied, so a stop halfway still leaves the edit state
     * set from the row's status.
     */
    protected boolean loadData() {
        boolean haveRecord = dbToVideoExchange();

        // No matching row: the widgets go to defaults and are disabled. setFieldsEnabled(false)
        // also disables save, and loadDefault disables reload.
        if (!haveRecord) {
            loadDefault();
            setFieldsEnabled(false);
            return false;
        }

        // save follows the same rule as the fields, while reload is enabled for any row that was
        // found.
        setFieldsEnabled(getEnableState());
        save.setEnabled(getEnableState());
        reload.setEnabled(true);

        // Each test below catches a value the read stored as null. getBigDecimal returns null for
        // an SQL NULL, so numeric columns can produce one.
        if (originalValueMap.get(C770HH) == null)
            return false;
        C770HHText.setText(((String) (originalValueMap.get(C770HH))));

        if (originalValueMap.get(ANNOHH) == null)
            return false;
        ANNOHHText.setValue((originalValueMap.get(ANNOHH)));
        if (originalValueMap.get(ANTIHH) == null)
            return false;
        // Check boxes are stored as numbers. A value whose intValue is 1 selects the box; any
        // other value, such as 0 or 2, clears it. intValue truncates, so 1.9 also counts as 1.
        ANTIHHButton.setSelection((((BigDecimal) originalValueMap.get(ANTIHH)).intValue() == 1));

        if (originalValueMap.get(SONCHH) == null)
            return false;
        SONCHHText.setValue(originalValueMap.get(SONCHH));
        if (originalValueMap.get(IMRIHH) == null)
            return false;
        IMRIHHText.setValue(originalValueMap.get(IMRIHH));
        if (originalValueMap.get(IMRSHH) == null)
            return false;
        IMRSHHText.setValue(originalValueMap.get(IMRSHH));
        if (originalValueMap.get(ADROHH) == null)
            return false;
        ADROHHText.setValue(originalValueMap.get(ADROHH));
        if (originalValueMap.get(ADRIHH) == null)
            return false;
        ADRIHHText.setValue(originalValueMap.get(ADRIHH));
        if (originalValueMap.get(ADRSHH) == null)
            return false;
        ADRSHHText.setValue(originalValueMap.get(ADRSHH));
        if (originalValueMap.get(ADCOHH) == null)
            return false;
        ADCOHHText.setValue(originalValueMap.get(ADCOHH));
        if (originalValueMap.get(ADCIHH) == null)
            return false;
        ADCIHHText.setValue(originalValueMap.get(ADCIHH));
        if (originalValueMap.get(ADCSHH) == null)
            return false;
        ADCSHHText.setValue(originalValueMap.get(ADCSHH));
        if (originalValueMap.get(IMPPHH) == null)
            return false;
        IMPPHHText.setValue(originalValueMap.get(IMPPHH));
        if (originalValueMap.get(IMRPHH) == null)
            return false;
        IMRPHHText.setValue(originalValueMap.get(IMRPHH));
        if (originalValueMap.get(SPRIHH) == null)
            return false;
        SPRIHHText.setValue(originalValueMap.get(SPRIHH));
        if (originalValueMap.get(RIRIHH) == null)
            return false;
        RIRIHHText.setValue(originalValueMap.get(RIRIHH));
        if (originalValueMap.get(SMRSHH) == null)
            return false;
        SMRSHHText.setValue(originalValueMap.get(SMRSHH));
        if (originalValueMap.get(TOACHH) == null)
            return false;
        TOACHHText.setValue(originalValueMap.get(TOACHH));
        if (originalValueMap.get(CODNHH) == null)
            return false;
        CODNHHText.setValue(originalValueMap.get(CODNHH));
        if (originalValueMap.get(SONSHH) == null)
            return false;
        SONSHHText.setValue(originalValueMap.get(SONSHH));
        if (originalValueMap.get(IMPOHH) == null)
            return false;
        IMPOHHText.setValue(originalValueMap.get(IMPOHH));
        if (originalValueMap.get(IMRUHH) == null)
            return false;
        IMRUHHText.setValue(originalValueMap.get(IMRUHH));
        if (originalValueMap.get(CPDAHH) == null)
            return false;
        CPDAHHText.setValue(originalValueMap.get(CPDAHH));
        if (originalValueMap.get(CPLAHH) == null)
            return false;
        CPLAHHText.setValue(originalValueMap.get(CPLAHH));

        if (originalValueMap.get(CFEPHH) == null)
            return false;
        // Text widgets receive the trimmed strings from the read, which is the same form
        // videoToDbExchange copies back. An untouched text field therefore compares equal in
        // isDirty.
        CFEPHHText.setText(((String) (originalValueMap.get(CFEPHH))));
        if (originalValueMap.get(DNEPHH) == null)
            return false;
        DNEPHHText.setText(((String) (originalValueMap.get(DNEPHH))));
        if (originalValueMap.get(CAEPHH) == null)
            return false;
        CAEPHHText.setText(((String) (originalValueMap.get(CAEPHH))));
        if (originalValueMap.get(CFASHH) == null)
            return false;
        CFASHHText.setText(((String) (originalValueMap.get(CFASHH))));
        if (originalValueMap.get(LAOSHH) == null)
            return false;
        LAOSHHText.setText(((String) (originalValueMap.get(LAOSHH))));
        if (originalValueMap.get(PGOSHH) == null)
            return false;
        PGOSHHText.setText(((String) (originalValueMap.get(PGOSHH))));
        if (originalValueMap.get(ESOSHH) == null)
            return false;
        ESOSHHText.setText(((String) (originalValueMap.get(ESOSHH))));
        if (originalValueMap.get(CFPGHH) == null)
            return false;
        CFPGHHText.setText(((String) (originalValueMap.get(CFPGHH))));
        if (originalValueMap.get(CDPGHH) == null)
            return false;
        CDPGHHText.setText(((String) (originalValueMap.get(CDPGHH))));
        if (originalValueMap.get(ACEPHH) == null)
            return false;
        ACEPHHButton.setSelection((((BigDecimal) originalValueMap.get(ACEPHH)).intValue() == 1));
        if (originalValueMap.get(RNPGHH) == null)
            return false;
        RNPGHHButton.setSelection((((BigDecimal) originalValueMap.get(RNPGHH)).intValue() == 1));
        if (originalValueMap.get(NNPGHH) == null)
            return false;
        NNPGHHButton.setSelection((((BigDecimal) originalValueMap.get(NNPGHH)).intValue() == 1));
        if (originalValueMap.get(CDEPHH) == null)
            return false;
        // Combo.select ignores an index out of range. A stored code not among the combo's items
        // gives indexOf -1, so the combo keeps whatever it selected before, possibly nothing.
        CDEPHHCombo.select(CDEPHHCombo.indexOf(((String) (originalValueMap.get(CDEPHH)))));
        if (originalValueMap.get(CTEPHH) == null)
            return false;
        CTEPHHCombo.select(CTEPHHCombo.indexOf(((String) (originalValueMap.get(CTEPHH)))));
        if (originalValueMap.get(IAEPHH) == null)
            return false;
        IAEPHHText.setValue(originalValueMap.get(IAEPHH));
        if (originalValueMap.get(DVEPHH) == null)
            return false;
        DVEPHHText.setValue(originalValueMap.get(DVEPHH));
        if (originalValueMap.get(VREPHH) == null)
            return false;
        VREPHHText.setValue(originalValueMap.get(VREPHH));
        if (originalValueMap.get(SDFAHH) == null)
            return false;
        SDFAHHText.setValue(originalValueMap.get(SDFAHH));
        if (originalValueMap.get(SCFAHH) == null)
            return false;
        SCFAHHText.setValue(originalValueMap.get(SCFAHH));
        if (originalValueMap.get(IMASHH) == null)
            return false;
        IMASHHText.setValue(originalValueMap.get(IMASHH));
        if (originalValueMap.get(RAASHH) == null)
            return false;
        RAASHHText.setValue(originalValueMap.get(RAASHH));
        if (originalValueMap.get(RIASHH) == null)
            return false;
        RIASHHText.setValue(originalValueMap.get(RIASHH));
        if (originalValueMap.get(RSASHH) == null)
            return false;
        RSASHHText.setValue(originalValueMap.get(RSASHH));
        if (originalValueMap.get(ARASHH) == null)
            return false;
        ARASHHText.setValue(originalValueMap.get(ARASHH));
        if (originalValueMap.get(IRASHH) == null)
            return false;
        IRASHHText.setValue(originalValueMap.get(IRASHH));
        if (originalValueMap.get(SRASHH) == null)
            return false;
        SRASHHText.setValue(originalValueMap.get(SRASHH));
        if (originalValueMap.get(ACASHH) == null)
            return false;
        ACASHHText.setValue(originalValueMap.get(ACASHH));
        if (originalValueMap.get(ICASHH) == null)
            return false;
        ICASHHText.setValue(originalValueMap.get(ICASHH));
        if (originalValueMap.get(SCASHH) == null)
            return false;
        SCASHHText.setValue(originalValueMap.get(SCASHH));
        if (originalValueMap.get(SEPGHH) == null)
            return false;
        SEPGHHText.setValue(originalValueMap.get(SEPGHH));
        if (originalValueMap.get(ROPGHH) == null)
            return false;
        ROPGHHText.setValue(originalValueMap.get(ROPGHH));
        if (originalValueMap.get(SOPGHH) == null)
            return false;
        SOPGHHText.setValue(originalValueMap.get(SOPGHH));
        if (originalValueMap.get(RIPGHH) == null)
            return false;
        RIPGHHText.setValue(originalValueMap.get(RIPGHH));
        if (originalValueMap.get(S1ESHH) == null)
            return false;
        S1ESHHText.setValue(originalValueMap.get(S1ESHH));
        if (originalValueMap.get(R1ESHH) == null)
            return false;
        R1ESHHText.setValue(originalValueMap.get(R1ESHH));
        if (originalValueMap.get(S2ESHH) == null)
            return false;
        S2ESHHText.setValue(originalValueMap.get(S2ESHH));
        if (originalValueMap.get(R2ESHH) == null)
            return false;
        R2ESHHText.setValue(originalValueMap.get(R2ESHH));
        if (originalValueMap.get(S3ESHH) == null)
            return false;
        S3ESHHText.setValue(originalValueMap.get(S3ESHH));
        if (originalValueMap.get(R3ESHH) == null)
            return false;
        R3ESHHText.setValue(originalValueMap.get(R3ESHH));
        if (originalValueMap.get(S4ESHH) == null)
            return false;
        S4ESHHText.setValue(originalValueMap.get(S4ESHH));
        if (originalValueMap.get(R4ESHH) == null)
            return false;
        R4ESHHText.setValue(originalValueMap.get(R4ESHH));
        if (originalValueMap.get(SNPGHH) == null)
            return false;
        SNPGHHText.setValue(originalValueMap.get(SNPGHH));
        if (originalValueMap.get(SNPEHH) == null)
            return false;
        SNPEHHText.setValue(originalValueMap.get(SNPEHH));
        if (originalValueMap.get(TPRPHH) == null)
            return false;
        TPRPHHText.setText((String) originalValueMap.get(TPRPHH));
        if (originalValueMap.get(IFUTHH) == null)
            return false;
        IFUTHHText.setValue(originalValueMap.get(IFUTHH));

        return true;
    }

    /**
     * Resets every widget to zero, blank, unchecked or the first combo item, and disables both
     * actions. originalValueMap is not touched, so it still holds the previously read row, if any,
     * while the widgets show the defaults.
     */
    private void loadDefault() {
        save.setEnabled(false);
        reload.setEnabled(false);

        // abbiamo cercato inutilmente il record
        // carica default
        C770HHText.setText("");
        ANNOHHText.setValue(0);
        ANTIHHButton.setSelection(false);
        CODNHHText.setValue(0);

        SONCHHText.setValue(0);
        IMRIHHText.setValue(0);
        IMRSHHText.setValue(0);
        ADROHHText.setValue(0);
        ADRIHHText.setValue(0);
        ADRSHHText.setValue(0);
        ADCOHHText.setValue(0);
        ADCIHHText.setValue(0);
        ADCSHHText.setValue(0);
        IMPPHHText.setValue(0);
        IMRPHHText.setValue(0);
        SPRIHHText.setValue(0);
        RIRIHHText.setValue(0);
        SMRSHHText.setValue(0);
        TOACHHText.setValue(0);
        SONSHHText.setValue(0);
        IMPOHHText.setValue(0);
        IMRUHHText.setValue(0);
        CPDAHHText.setValue(0);
        CPLAHHText.setValue(0);
        SNPGHHText.setValue(0);
        SNPEHHText.setValue(0);

        CFEPHHText.setText("");
        DNEPHHText.setText("");
        CAEPHHText.setText("");
        CFASHHText.setText("");
        LAOSHHText.setText("");
        PGOSHHText.setText("");
        ESOSHHText.setText("");
        CFPGHHText.setText("");
        CDPGHHText.setText("");
        ACEPHHButton.setSelection(false);
        RNPGHHButton.setSelection(false);
        NNPGHHButton.setSelection(false);
        CDEPHHCombo.select(0);
        CTEPHHCombo.select(0);
        IAEPHHText.setValue(0);
        DVEPHHText.setValue(0);
        VREPHHText.setValue(0);
        SDFAHHText.setValue(0);
        SCFAHHText.setValue(0);
        IMASHHText.setValue(0);
        RAASHHText.setValue(0);
        RIASHHText.setValue(0);
        RSASHHText.setValue(0);
        ARASHHText.setValue(0);
        IRASHHText.setValue(0);
        SRASHHText.setValue(0);
        ACASHHText.setValue(0);
        ICASHHText.setValue(0);
        SCASHHText.setValue(0);
        SEPGHHText.setValue(0);
        ROPGHHText.setValue(0);
        SOPGHHText.setValue(0);
        RIPGHHText.setValue(0);
        S1ESHHText.setValue(0);
        R1ESHHText.setValue(0);
        S2ESHHText.setValue(0);
        R2ESHHText.setValue(0);
        S3ESHHText.setValue(0);
        R3ESHHText.setValue(0);
        S4ESHHText.setValue(0);
        R4ESHHText.setValue(0);
        TPRPHHText.setText("");
        IFUTHHText.setValue(0);

    }

    @Override
    public void setFocus() {
    }

    /**
     * Form-level check run before saving. && binds tighter than ||, so the first branch is taken
     * when ANNOHH is set. It is also taken when ANTIHH is clear and causale is blank or is no
     * substring of "G/H/I". Only that branch validates the code; every other case shows one of two
     * messages. Example: ANNOHH 0 with ANTIHH checked gives the first message, and ANNOHH 0 with
     * ANTIHH clear and causale "H" gives the second. ANNOHH 0 with ANTIHH clear and causale "A"
     * goes on to the code check.
     */
    private boolean checkData(MessageBox mb) {
        String causale = C770HHText.getText();
        boolean causaleVuota = causale.trim().isEmpty();

        // equals compares both type and scale. Only a BigDecimal zero of scale 0 counts as an
        // unset ANNOHH; a zero of another Number type, or 0.00, counts as set.
        if (ANNOHHText.getValue() != null && !ANNOHHText.getValue().equals(BigDecimal.ZERO)
                || !ANTIHHButton.getSelection() && (causaleVuota || !"G/H/I".contains(causale))) {
            // The code is taken from the raw control text, trimmed, rather than from getValue.
            // SONSHH goes through its text, so any Number type becomes a BigDecimal, and an empty
            // SONSHH counts as zero.
            String code = CODNHHText.getControl().getText().trim();
            BigDecimal otherSum = SONSHHText.getValue() == null ? BigDecimal.ZERO
                    : new BigDecimal(SONSHHText.getValue().toString());

            // isValidCode receives the error box, so on failure this method returns false without
            // opening a message itself.
            if (!SingleCertificationUtils.isValidCode(false, mb, code, otherSum)) {
                return false;
            }

            return true;
        }

        if (ANTIHHButton.getSelection()) {
            mb.setMessage("E' necessario impostare l'anno in caso di anticipo.");
        } else {
            mb.setMessage("Con questa causale è " + "necessario impostare l'anno.");
        }
        mb.open();
        return false;
    }

    /**
     * Checks the database for a row with the same first five key values, a filled C770HH and
     * PRMOHH = 1, which need not be the row on screen. The test applies only when the form's
     * C770HH text is empty. Then the stored row's ANNOHH must be non-zero if its causale lies in
     * "G/H/I", and its own code and SONSHH must pass isValidCode. No matching row, or a filled
     * form C770HH, passes. An SQLException is printed and blocks the save without any message.
     */
    private boolean checkDataRow1(MessageBox mb) {
        int i = 0;
        try (PreparedStatement stmt = StatementFactory.newReadOnlyPreparedStatement(String.format(
                "SELECT * FROM %1$s WHERE ANFOHH = ? AND TPINHH = ? AND NUFOHH = ? "
                        + "AND CFPCHH = ? AND PRCEHH = ? AND C770HH <> '' AND PRMOHH = 1",
                SqlLibrary.getInstance().getFileLibraryName("CGU15H0F")))) {
            // Parameters are numbered from 1 by the pre-increment and must follow the five
            // placeholders in order.
            stmt.setBigDecimal(++i, valANFOHH);
            stmt.setString(++i, valTPINHH);
            stmt.setBigDecimal(++i, valNUFOHH);
            stmt.setString(++i, valCFPCHH);
            stmt.setBigDecimal(++i, valPRCEHH);
            // try-with-resources closes the result set and the statement on every path, including
            // the early returns.
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    // Only the first matching row is examined. compareTo treats 0 and 0.00 alike,
                    // unlike the equals test in checkData.
                    String causale = rs.getString(C770HH).trim();
                    BigDecimal anno = rs.getBigDecimal(ANNOHH);
                    String codice = rs.getString(CODNHH);
                    BigDecimal altreSomme = rs.getBigDecimal(SONSHH);

                    if (C770HHText.getText().equals("")) {
                        if (anno.compareTo(BigDecimal.ZERO) == 0 && "G/H/I".contains(causale)) {
                            mb.setMessage("Con la causale " + causale + " è " + "necessario impostare l'anno.");
                            mb.open();
                            return false;
                        }
                        if (!SingleCertificationUtils.isValidCode(false, mb, codice, altreSomme)) {
                            return false;
                        }
                    }
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Writes updatedValueMap into the row identified by all seven key values. It returns without
     * writing when the row is protected, or when isDirty finds no change; that call also refreshes
     * updatedValueMap from the widgets. The 68 SET placeholders are bound in exactly the order of
     * the column list, then the 7 WHERE keys. A new column must go into the SQL and get its setter
     * at the same position.
     */
    private void persist() {
        PreparedStatement st = null;
        if (!isDirty())
            return;
        if (valProtetto)
            return;

        try {
            String sql = "UPDATE "
                    + SqlLibrary.getInstance().getFileLibraryName("CGU15H0F") + " "
                    + "set ANTIHH = ?, SONCHH = ?, IMRIHH= ?, IMRSHH = ?, ADROHH = ?, ADRIHH = ?, ADRSHH = ? , ADCOHH = ?, ADCIHH = ? "
                    + ", ADCSHH = ?, IMPPHH = ?, IMRPHH = ?, SPRIHH = ?, RIRIHH = ? , TOACHH = ? , SONSHH = ? , IMPOHH = ? , IMRUHH = ? , CPDAHH = ? , CPLAHH = ? "
                    + ", CFEPHH = ?, DNEPHH = ?, CAEPHH = ?, CFASHH = ?, LAOSHH = ?, PGOSHH = ?, ESOSHH = ?, CFPGHH = ?, CDPGHH = ? "
                    + ", ACEPHH = ?, RNPGHH = ?, NNPGHH = ?, CDEPHH = ?, CTEPHH = ?, IAEPHH = ?, DVEPHH = ?, VREPHH = ?, SDFAHH = ? "
                    + ", SCFAHH = ?, IMASHH = ?, RAASHH = ?, RIASHH = ?, RSASHH = ?, ARASHH = ?, IRASHH = ?, SRASHH = ?, ACASHH = ? "
                    + ", ICASHH = ?, SCASHH = ?, SEPGHH = ?, ROPGHH = ?, SOPGHH = ?, RIPGHH = ?, S1ESHH = ?, R1ESHH = ?, S2ESHH = ? "
                    + ", R2ESHH = ?, S3ESHH = ?, R3ESHH = ?, S4ESHH = ?, R4ESHH = ?, SNPGHH = ?, SNPEHH = ? "
                    + ", CODNHH = ? , ANNOHH = ?, SMRSHH = ?, TPRPHH = ?, IFUTHH = ? "
                    + "WHERE ANFOHH = ? and TPINHH = ?" +
                    " and NUFOHH = ? and CFPCHH = ? and PRCEHH = ? and C770HH = ? and PRMOHH = ?";
            st = StatementFactory.newPreparedStatement(sql);
            int i = 1;

            // Each value passes through String.valueOf and the BigDecimal string constructor,
            // which converts whatever Number type a widget returned. For example, a Long 1250
            // becomes 1250 and a Double 12.5 becomes 12.5.
            st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get(ANTIHH))));
            st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get(SONCHH))));
            st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get(IMRIHH))));
            st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get(IMRSHH))));
            st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get(ADROHH))));
            st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get(ADRIHH))));
            st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get(ADRSHH))));
            st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get(ADCOHH))));
            st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get(ADCIHH))));
            st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get(ADCSHH))));
            st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get(IMPPHH))));
            st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get(IMRPHH))));
            st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get(SPRIHH))));
            st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get(RIRIHH))));
            st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get(TOACHH))));
            st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get(SONSHH))));
            st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get(IMPOHH))));
            st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get(IMRUHH))));
            st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get(CPDAHH))));
            st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get(CPLAHH))));
            // Text columns are bound as the trimmed text copied from the widgets, and the two
            // combos supply their selected item.
            st.setString(i++, String.valueOf(updatedValueMap.get(CFEPHH)));
            st.setString(i++, String.valueOf(updatedValueMap.get(DNEPHH)));
            st.setString(i++, String.valueOf(updatedValueMap.get(CAEPHH)));
            st.setString(i++, String.valueOf(updatedValueMap.get(CFASHH)));
            st.setString(i++, String.valueOf(updatedValueMap.get(LAOSHH)));
            st.setString(i++, String.valueOf(updatedValueMap.get(PGOSHH)));
            st.setString(i++, String.valueOf(updatedValueMap.get(ESOSHH)));
            st.setString(i++, String.valueOf(updatedValueMap.get(CFPGHH)));
            st.setString(i++, String.valueOf(updatedValueMap.get(CDPGHH)));
            st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get(ACEPHH))));
            st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get(RNPGHH))));
            st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get(NNPGHH))));
            st.setString(i++, String.valueOf(updatedValueMap.get(CDEPHH)));
            st.setString(i++, String.valueOf(updatedValueMap.get(CTEPHH)));
            st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get(IAEPHH))));
            st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get(DVEPHH))));
            st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get(VREPHH))));
            st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get(SDFAHH))));
            st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get(SCFAHH))));
            st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get(IMASHH))));
            st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get(RAASHH))));
            st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get(RIASHH))));
            st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get(RSASHH))));
            st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get(ARASHH))));
            st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get(IRASHH))));
            st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get(SRASHH))));
            st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get(ACASHH))));
            st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get(ICASHH))));
            st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get(SCASHH))));
            st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get(SEPGHH))));
            st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get(ROPGHH))));
            st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get(SOPGHH))));
            st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get(RIPGHH))));
            st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get(S1ESHH))));
            st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get(R1ESHH))));
            st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get(S2ESHH))));
            st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get(R2ESHH))));
            st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get(S3ESHH))));
            st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get(R3ESHH))));
            st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get(S4ESHH))));
            st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get(R4ESHH))));
            st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get(SNPGHH))));
            st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get(SNPEHH))));
            st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get(CODNHH))));
            st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get(ANNOHH))));
            st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get(SMRSHH))));
            st.setString(i++, String.valueOf(updatedValueMap.get(TPRPHH)));
            st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get(IFUTHH))));
            // The WHERE keys come from the val fields, not from the maps, so the updated row is
            // the one setValLoadData selected.
            st.setBigDecimal(i++, valANFOHH);
            st.setString(i++, valTPINHH);
            st.setBigDecimal(i++, valNUFOHH);
            st.setString(i++, valCFPCHH);
            st.setBigDecimal(i++, valPRCEHH);
            st.setString(i++, valC770HH);
            st.setBigDecimal(i++, valPRMOHH);
            st.execute();

            // Runs only when the UPDATE did not throw. The helper gets two SQL fragments that set
            // STATDD and STATHH to a blank when they hold 'A' and leave other values alone. It
            // also gets the key values, except PRCEHH and PRMOHH.
            SingleCertificationUtils.updateManuFlagRecDAndH(
                    ", STATDD = CASE WHEN STATDD='A' THEN ' ' ELSE STATDD END",
                    ", STATHH = CASE WHEN STATHH='A' THEN ' ' ELSE STATHH END",
                    valANFOHH, valTPINHH, valNUFOHH, valCFPCHH, valC770HH);
        } catch (SQLException e) {
            // A failed statement shows a generic message and prints the trace. persist returns
            // normally, so SaveAction goes on to reload and refresh.
            MessageBox mb = new MessageBox(Display.getCurrent().getActiveShell(), SWT.OK);
            mb.setText(getTitle());
            mb.setMessage("Errore durante il salvataggio dei dati");
            mb.open();
            e.printStackTrace();
        } finally {
            StatementFactory.close(st);
        }
    }

    // This method is called by eclipse in the instance of
    // saving the contents on the instance where the part
    // might be closed.
    @Override
    public void doSave(IProgressMonitor monitor) {
        // Save the contents of this part
        persist();
    }

    /**
     * Left empty, since isSaveAsAllowed returns false.
     */
    @Override
    public void doSaveAs() {
    }

    /**
     * returns whether the contents of this part have changed since last save.
     * <p/>
     * A typical implementation will compare the contents with the relevant model
     * object, and returns whether it is different.
     * <p/>
     * The value returned will be used primarily to set an editor's dirty state.
     * </p>
     *
     * @return <code>true</code> if the contents have been modified, and need to
     *         be saved, and <code>false</code> if they have not changed since
     *         the last save
     */
    @Override
    public boolean isDirty() {
        boolean isDirty = false;
        // The widgets are copied into updatedValueMap first, so typing in a widget makes the part
        // dirty. A combo left without a selection by a stored code not among its items cannot be
        // copied; the widgets are then not copied. A null originalValueMap means no row has been
        // read yet, which also counts as not dirty.
        if (originalValueMap == null)
            return isDirty;
        if (CDEPHHCombo.getSelectionIndex() >= 0 && CTEPHHCombo.getSelectionIndex() >= 0)
            videoToDbExchange();
        // Only keys present in both maps are compared, and the first difference ends the loop. The
        // comparison uses equals, so a change of type or scale counts as a change. A BigDecimal
        // 1.0 against 1.00 differs.
        for (Map.Entry<String, Object> dataValue : originalValueMap.entrySet()) {
            String key = dataValue.getKey();
            if (updatedValueMap != null && updatedValueMap.containsKey(key)
                    && !dataValue.getValue().equals(updatedValueMap.get(key))) {
                isDirty = true;
                break;
            }
        }

        return isDirty;
    }

    /**
     * returns whether the "save as" operation is supported by this part.
     *
     * @return <code>true</code> if "save as" is supported, and
     *         <code>false</code> if not
     * @see ISaveablePart#doSaveAs
     */
    @Override
    public boolean isSaveAsAllowed() {
        return false;
    }

    /**
     * Returns a boolean indicating whether the contents of this part should be
     * saved when the part is closed. This method is only called when
     * {@link #isDirty isDirty} returns <code>true</code>.
     * <p/>
     * Most parts should always return <code>true</code>; however, if it makes
     * sense for the user to throw away changes that have been made, return
     * <code>false</code>.
     * </p>
     *
     * @return <code>true</code> if the contents should be saved when the part is
     *         closed (modulo the save being allowed by the part and the user not
     *         specifically asking to discard all their changes), or
     *         <code>false</code> if the changes should be thrown away when the
     *         part is closed
     * @see #isDirty
     */
    @Override
    public boolean isSaveOnCloseNeeded() {
        return true;
    }

    /**
     * Prompts the user to save the changes, if appropriate.
     *
     * @return {@link ISaveablePart2#YES} - if it is ok to close the part
     *         {@link ISaveablePart2#NO} - if it is ok to close the part without
     *         saving {@link ISaveablePart2#CANCEL} - if it is not ok to close
     *         {@link ISaveablePart2#DEFAULT} - if the contents are unchanged
     */
    @Override
    public int promptToSaveOnClose() {
        // If the editor is dirty
        if (isDirty()) {
            // Prompt the user for saving the contents
            MessageBox mb = new MessageBox(Display.getCurrent().getActiveShell(), SWT.YES | SWT.NO | SWT.CANCEL);
            mb.setText(getTitle());
            mb.setMessage("Il contenuto è stato modificato. Salvare?");
            int result = mb.open();
            // Each SWT answer maps to the matching ISaveablePart2 constant. Any other return value
            // falls through to DEFAULT, as an unchanged part does.
            switch (result) {
                case SWT.YES:
                    return ISaveablePart2.YES;
                case SWT.NO:
                    return ISaveablePart2.NO;
                case SWT.CANCEL:
                    return ISaveablePart2.CANCEL;
            }
        }
        return ISaveablePart2.DEFAULT;
    }

    /**
     * Resets the keys to zero and empty text, with a null state, type and protection flag.
     * setValLoadData maps a null flag to protected, so the view becomes read-only and persist will
     * not write.
     */
    public void setValLoadData() {
        setValLoadData(BigDecimal.ZERO, "", BigDecimal.ZERO, "", BigDecimal.ZERO, "", null, null, null, BigDecimal.ZERO);
    }

    /**
     * Stores the key and status values only; loadData must be called afterwards to read the row.
     * Protection is on for a null flag or "S" and off for any other value. For example, "N" makes
     * the row editable if the other conditions allow.
     */
    protected void setValLoadData(BigDecimal anfohh, String tpinhh, BigDecimal nufohh, String cfpchh,
            BigDecimal prcehh, String c770hh, String state, String tipoManutenzione, String protetto,
            BigDecimal progModulo) {
        valANFOHH = anfohh;
        valTPINHH = tpinhh;
        valNUFOHH = nufohh;
        valCFPCHH = cfpchh;
        valPRCEHH = prcehh;
        valC770HH = c770hh;
        valState = state;
        valPRMOHH = progModulo;

        // A null type string stays null, which getEnableState treats as not editable. A non-null
        // string is converted by TipoManutenzione.fromString.
        valTipoManutenzione = tipoManutenzione == null ? null
                : TipoManutenzione.fromString(tipoManutenzione);
        valProtetto = protetto == null ? true : protetto.equals("S");
    }

    /**
     * Reads the row selected by all seven key values into a fresh map, and publishes it as
     * originalValueMap only if a row was found without error. Text columns are trimmed so they
     * match the trimmed widget text that videoToDbExchange copies; values padded with spaces would
     * never compare equal. With no row it returns false quietly. An SQLException shows its message
     * in an error dialog and returns false, leaving the old map in place.
     */
    private boolean dbToVideoExchange() {
        Map<String, Object> tempMap = new HashMap<String, Object>();
        PreparedStatement st = null;
        ResultSet rs = null;
        try {
            String where = " where "
                    + ANFOHH + " = ?"
                    + " and " + TPINHH + " = ?"
                    + " and " + NUFOHH + " = ?"
                    + " and " + CFPCHH + " = ?"
                    + " and " + PRCEHH + " = ?"
                    + " and " + C770HH + " = ?"
                    + " and " + "PRMOHH" + " = ?";
            // The WHERE text is appended to the SQL that jOOQ renders, so buildReadQuery must not
            // add a WHERE of its own. PRMOHH is written as a literal name because no constant
            // exists for it.
            st = StatementFactory.newReadOnlyPreparedStatement(buildReadQuery().getSQL().concat(where));
            int i = 0;
            st.setBigDecimal(++i, valANFOHH);
            st.setString(++i, valTPINHH);
            st.setBigDecimal(++i, valNUFOHH);
            st.setString(++i, valCFPCHH);
            st.setBigDecimal(++i, valPRCEHH);
            st.setString(++i, valC770HH);
            st.setBigDecimal(++i, valPRMOHH);
            rs = st.executeQuery();
            // Only the first row is used; further rows with the same keys are ignored.
            if (rs.next()) {
                tempMap.put(ANNOHH, rs.getBigDecimal(ANNOHH));
                tempMap.put(C770HH, rs.getString(C770HH).trim());
                tempMap.put(ANTIHH, rs.getBigDecimal(ANTIHH));
                tempMap.put(SONCHH, rs.getBigDecimal(SONCHH));
                tempMap.put(IMRIHH, rs.getBigDecimal(IMRIHH));
                tempMap.put(IMRSHH, rs.getBigDecimal(IMRSHH));
                tempMap.put(ADROHH, rs.getBigDecimal(ADROHH));
                tempMap.put(ADRIHH, rs.getBigDecimal(ADRIHH));
                tempMap.put(ADRSHH, rs.getBigDecimal(ADRSHH));
                tempMap.put(ADCOHH, rs.getBigDecimal(ADCOHH));
                tempMap.put(ADCIHH, rs.getBigDecimal(ADCIHH));
                tempMap.put(ADCSHH, rs.getBigDecimal(ADCSHH));
                tempMap.put(IMPPHH, rs.getBigDecimal(IMPPHH));
                tempMap.put(IMRPHH, rs.getBigDecimal(IMRPHH));
                tempMap.put(SPRIHH, rs.getBigDecimal(SPRIHH));
                tempMap.put(RIRIHH, rs.getBigDecimal(RIRIHH));
                tempMap.put(SMRSHH, rs.getBigDecimal(SMRSHH));
                tempMap.put(TOACHH, rs.getBigDecimal(TOACHH));
                tempMap.put(CODNHH, rs.getBigDecimal(CODNHH));
                tempMap.put(SONSHH, rs.getBigDecimal(SONSHH));
                tempMap.put(IMPOHH, rs.getBigDecimal(IMPOHH));
                tempMap.put(IMRUHH, rs.getBigDecimal(IMRUHH));
                tempMap.put(CPDAHH, rs.getBigDecimal(CPDAHH));
                tempMap.put(CPLAHH, rs.getBigDecimal(CPLAHH));
                tempMap.put(SNPGHH, rs.getBigDecimal(SNPGHH));
                tempMap.put(SNPEHH, rs.getBigDecimal(SNPEHH));
                tempMap.put(CFEPHH, rs.getString(CFEPHH).trim());
                tempMap.put(DNEPHH, rs.getString(DNEPHH).trim());
                tempMap.put(CAEPHH, rs.getString(CAEPHH).trim());
                tempMap.put(CFASHH, rs.getString(CFASHH).trim());
                tempMap.put(LAOSHH, rs.getString(LAOSHH).trim());
                tempMap.put(PGOSHH, rs.getString(PGOSHH).trim());
                tempMap.put(ESOSHH, rs.getString(ESOSHH).trim());
                tempMap.put(CFPGHH, rs.getString(CFPGHH).trim());
                tempMap.put(CDPGHH, rs.getString(CDPGHH).trim());
                tempMap.put(ACEPHH, rs.getBigDecimal(ACEPHH));
                tempMap.put(RNPGHH, rs.getBigDecimal(RNPGHH));
                tempMap.put(NNPGHH, rs.getBigDecimal(NNPGHH));
                tempMap.put(CDEPHH, rs.getString(CDEPHH).trim());
                tempMap.put(CTEPHH, rs.getString(CTEPHH).trim());
                tempMap.put(IAEPHH, rs.getBigDecimal(IAEPHH));
                tempMap.put(DVEPHH, rs.getBigDecimal(DVEPHH));
                tempMap.put(VREPHH, rs.getBigDecimal(VREPHH));
                tempMap.put(SDFAHH, rs.getBigDecimal(SDFAHH));
                tempMap.put(SCFAHH, rs.getBigDecimal(SCFAHH));
                tempMap.put(IMASHH, rs.getBigDecimal(IMASHH));
                tempMap.put(RAASHH, rs.getBigDecimal(RAASHH));
                tempMap.put(RIASHH, rs.getBigDecimal(RIASHH));
                tempMap.put(RSASHH, rs.getBigDecimal(RSASHH));
                tempMap.put(ARASHH, rs.getBigDecimal(ARASHH));
                tempMap.put(IRASHH, rs.getBigDecimal(IRASHH));
                tempMap.put(SRASHH, rs.getBigDecimal(SRASHH));
                tempMap.put(ACASHH, rs.getBigDecimal(ACASHH));
                tempMap.put(ICASHH, rs.getBigDecimal(ICASHH));
                tempMap.put(SCASHH, rs.getBigDecimal(SCASHH));
                tempMap.put(SEPGHH, rs.getBigDecimal(SEPGHH));
                tempMap.put(ROPGHH, rs.getBigDecimal(ROPGHH));
                tempMap.put(SOPGHH, rs.getBigDecimal(SOPGHH));
                tempMap.put(RIPGHH, rs.getBigDecimal(RIPGHH));
                tempMap.put(S1ESHH, rs.getBigDecimal(S1ESHH));
                tempMap.put(R1ESHH, rs.getBigDecimal(R1ESHH));
                tempMap.put(S2ESHH, rs.getBigDecimal(S2ESHH));
                tempMap.put(R2ESHH, rs.getBigDecimal(R2ESHH));
                tempMap.put(S3ESHH, rs.getBigDecimal(S3ESHH));
                tempMap.put(R3ESHH, rs.getBigDecimal(R3ESHH));
                tempMap.put(S4ESHH, rs.getBigDecimal(S4ESHH));
                tempMap.put(R4ESHH, rs.getBigDecimal(R4ESHH));
                tempMap.put(TPRPHH, rs.getString(TPRPHH).trim());
                tempMap.put(IFUTHH, rs.getBigDecimal(IFUTHH));
            } else {
                return false;
            }
        } catch (SQLException e) {
            e.printStackTrace();
            MessageDialog.openError(Display.getCurrent().getActiveShell(), getTitle(), e.getMessage());
            return false;
        } finally {
            // Closes the result set and the statement on every path, including the early return
            // when no row matches.
            StatementFactory.close(rs, st);
        }

        // Wrapping makes the baseline read-only for isDirty and loadData, and each successful read
        // replaces it with a new map.
        originalValueMap = Collections.unmodifiableMap(tempMap);
        return true;
    }

    /**
     * Copies the form into updatedValueMap under the same keys as originalValueMap. Empty numeric
     * fields become BigDecimal.ZERO, and check boxes become BigDecimal 1 or 0, as read from the
     * row. C770HH and the other key columns are not copied.
     */
    private void videoToDbExchange() {
        updatedValueMap.put(ANTIHH, ANTIHHButton.getSelection() ? BigDecimal.ONE : BigDecimal.ZERO);
        // The FormattedText value is stored as returned, without conversion to BigDecimal. Its
        // runtime type therefore decides whether isDirty finds it equal to the stored BigDecimal.
        updatedValueMap.put(SONCHH, SONCHHText.getValue() == null ? BigDecimal.ZERO : SONCHHText.getValue());
        updatedValueMap.put(IMRIHH, IMRIHHText.getValue() == null ? BigDecimal.ZERO : IMRIHHText.getValue());
        updatedValueMap.put(IMRSHH, IMRSHHText.getValue() == null ? BigDecimal.ZERO : IMRSHHText.getValue());
        updatedValueMap.put(ADROHH, ADROHHText.getValue() == null ? BigDecimal.ZERO : ADROHHText.getValue());
        updatedValueMap.put(ADRIHH, ADRIHHText.getValue() == null ? BigDecimal.ZERO : ADRIHHText.getValue());
        updatedValueMap.put(ADRSHH, ADRSHHText.getValue() == null ? BigDecimal.ZERO : ADRSHHText.getValue());
        updatedValueMap.put(ADCOHH, ADCOHHText.getValue() == null ? BigDecimal.ZERO : ADCOHHText.getValue());
        updatedValueMap.put(ADCIHH, ADCIHHText.getValue() == null ? BigDecimal.ZERO : ADCIHHText.getValue());
        updatedValueMap.put(ADCSHH, ADCSHHText.getValue() == null ? BigDecimal.ZERO : ADCSHHText.getValue());
        updatedValueMap.put(IMPPHH, IMPPHHText.getValue() == null ? BigDecimal.ZERO : IMPPHHText.getValue());
        updatedValueMap.put(IMRPHH, IMRPHHText.getValue() == null ? BigDecimal.ZERO : IMRPHHText.getValue());
        updatedValueMap.put(SPRIHH, SPRIHHText.getValue() == null ? BigDecimal.ZERO : SPRIHHText.getValue());
        updatedValueMap.put(RIRIHH, RIRIHHText.getValue() == null ? BigDecimal.ZERO : RIRIHHText.getValue());
        updatedValueMap.put(SMRSHH, SMRSHHText.getValue() == null ? BigDecimal.ZERO : SMRSHHText.getValue());
        updatedValueMap.put(SNPGHH, SNPGHHText.getValue() == null ? BigDecimal.ZERO : SNPGHHText.getValue());
        updatedValueMap.put(SNPEHH, SNPEHHText.getValue() == null ? BigDecimal.ZERO : SNPEHHText.getValue());
        updatedValueMap.put(TOACHH, TOACHHText.getValue() == null ? BigDecimal.ZERO : TOACHHText.getValue());
        updatedValueMap.put(SONSHH, SONSHHText.getValue() == null ? BigDecimal.ZERO : SONSHHText.getValue());
        updatedValueMap.put(IMPOHH, IMPOHHText.getValue() == null ? BigDecimal.ZERO : IMPOHHText.getValue());
        updatedValueMap.put(IMRUHH, IMRUHHText.getValue() == null ? BigDecimal.ZERO : IMRUHHText.getValue());
        updatedValueMap.put(CPDAHH, CPDAHHText.getValue() == null ? BigDecimal.ZERO : CPDAHHText.getValue());
        updatedValueMap.put(CPLAHH, CPLAHHText.getValue() == null ? BigDecimal.ZERO : CPLAHHText.getValue());

        updatedValueMap.put(ANNOHH, ANNOHHText.getValue() == null ? BigDecimal.ZERO : ANNOHHText.getValue());
        updatedValueMap.put(CODNHH, CODNHHText.getValue() == null ? BigDecimal.ZERO : CODNHHText.getValue());

        updatedValueMap.put(CFEPHH, CFEPHHText.getText().trim());
        updatedValueMap.put(DNEPHH, DNEPHHText.getText().trim());
        updatedValueMap.put(CAEPHH, CAEPHHText.getText().trim());
        updatedValueMap.put(CFASHH, CFASHHText.getText().trim());
        updatedValueMap.put(LAOSHH, LAOSHHText.getText().trim());
        updatedValueMap.put(PGOSHH, PGOSHHText.getText().trim());
        updatedValueMap.put(ESOSHH, ESOSHHText.getText().trim());
        updatedValueMap.put(CFPGHH, CFPGHHText.getText().trim());
        updatedValueMap.put(CDPGHH, CDPGHHText.getText().trim());
        updatedValueMap.put(ACEPHH, ACEPHHButton.getSelection() ? BigDecimal.ONE : BigDecimal.ZERO);
        updatedValueMap.put(RNPGHH, RNPGHHButton.getSelection() ? BigDecimal.ONE : BigDecimal.ZERO);
        updatedValueMap.put(NNPGHH, NNPGHHButton.getSelection() ? BigDecimal.ONE : BigDecimal.ZERO);
        // getItem throws for index -1, which is why isDirty copies nothing unless both combos have
        // a selection.
        updatedValueMap.put(CDEPHH, CDEPHHCombo.getItem(CDEPHHCombo.getSelectionIndex()));
        updatedValueMap.put(CTEPHH, CTEPHHCombo.getItem(CTEPHHCombo.getSelectionIndex()));
        updatedValueMap.put(IAEPHH, IAEPHHText.getValue() == null ? BigDecimal.ZERO : IAEPHHText.getValue());
        updatedValueMap.put(DVEPHH, DVEPHHText.getValue() == null ? BigDecimal.ZERO : DVEPHHText.getValue());
        updatedValueMap.put(VREPHH, VREPHHText.getValue() == null ? BigDecimal.ZERO : VREPHHText.getValue());
        updatedValueMap.put(SDFAHH, SDFAHHText.getValue() == null ? BigDecimal.ZERO : SDFAHHText.getValue());
        updatedValueMap.put(SCFAHH, SCFAHHText.getValue() == null ? BigDecimal.ZERO : SCFAHHText.getValue());
        updatedValueMap.put(IMASHH, IMASHHText.getValue() == null ? BigDecimal.ZERO : IMASHHText.getValue());
        updatedValueMap.put(RAASHH, RAASHHText.getValue() == null ? BigDecimal.ZERO : RAASHHText.getValue());
        updatedValueMap.put(RIASHH, RIASHHText.getValue() == null ? BigDecimal.ZERO : RIASHHText.getValue());
        updatedValueMap.put(RSASHH, RSASHHText.getValue() == null ? BigDecimal.ZERO : RSASHHText.getValue());
        updatedValueMap.put(ARASHH, ARASHHText.getValue() == null ? BigDecimal.ZERO : ARASHHText.getValue());

        updatedValueMap.put(IRASHH, IRASHHText.getValue() == null ? BigDecimal.ZERO : IRASHHText.getValue());
        updatedValueMap.put(SRASHH, SRASHHText.getValue() == null ? BigDecimal.ZERO : SRASHHText.getValue());
        updatedValueMap.put(ACASHH, ACASHHText.getValue() == null ? BigDecimal.ZERO : ACASHHText.getValue());
        updatedValueMap.put(ICASHH, ICASHHText.getValue() == null ? BigDecimal.ZERO : ICASHHText.getValue());
        updatedValueMap.put(SCASHH, SCASHHText.getValue() == null ? BigDecimal.ZERO : SCASHHText.getValue());
        updatedValueMap.put(SEPGHH, SEPGHHText.getValue() == null ? BigDecimal.ZERO : SEPGHHText.getValue());
        updatedValueMap.put(ROPGHH, ROPGHHText.getValue() == null ? BigDecimal.ZERO : ROPGHHText.getValue());
        updatedValueMap.put(SOPGHH, SOPGHHText.getValue() == null ? BigDecimal.ZERO : SOPGHHText.getValue());
        updatedValueMap.put(RIPGHH, RIPGHHText.getValue() == null ? BigDecimal.ZERO : RIPGHHText.getValue());
        updatedValueMap.put(S1ESHH, S1ESHHText.getValue() == null ? BigDecimal.ZERO : S1ESHHText.getValue());
        updatedValueMap.put(R1ESHH, R1ESHHText.getValue() == null ? BigDecimal.ZERO : R1ESHHText.getValue());
        updatedValueMap.put(S2ESHH, S2ESHHText.getValue() == null ? BigDecimal.ZERO : S2ESHHText.getValue());
        updatedValueMap.put(R2ESHH, R2ESHHText.getValue() == null ? BigDecimal.ZERO : R2ESHHText.getValue());
        updatedValueMap.put(S3ESHH, S3ESHHText.getValue() == null ? BigDecimal.ZERO : S3ESHHText.getValue());
        updatedValueMap.put(R3ESHH, R3ESHHText.getValue() == null ? BigDecimal.ZERO : R3ESHHText.getValue());
        updatedValueMap.put(S4ESHH, S4ESHHText.getValue() == null ? BigDecimal.ZERO : S4ESHHText.getValue());
        updatedValueMap.put(R4ESHH, R4ESHHText.getValue() == null ? BigDecimal.ZERO : R4ESHHText.getValue());
        updatedValueMap.put(TPRPHH, TPRPHHText.getText().trim());
        updatedValueMap.put(IFUTHH, IFUTHHText.getValue() == null ? BigDecimal.ZERO : IFUTHHText.getValue());

    }

    /**
     * Editable only when the state and maintenance type are both known, the type is not suspended,
     * the state is not "C" and the row is not protected. Example: state "A" with a type that is
     * not suspended and protection off returns true. The same with state "C", a suspended type or
     * protection on returns false.
     */
    protected boolean getEnableState() {
        if (valState != null && valTipoManutenzione != null) {
            if (!valTipoManutenzione.isSospeso()
                    && !valState.equals("C") && !valProtetto)
                return true;
            return false;
        }
        return false;
    }

    /**
     * Applies the flag to every field, then overrides it by two rules. The ANFOHH year picks which
     * of two field groups may be edited, and a PRMOHH above 1 disables a further group whatever
     * the flag. When the flag is false it also disables save; when it is true, save is left to the
     * caller, and loadData sets it.
     */
    protected void setFieldsEnabled(boolean enabled) {
        ANTIHHButton.setEnabled(enabled);
        SONCHHText.getControl().setEnabled(enabled);
        IMRIHHText.getControl().setEnabled(enabled);
        IMRSHHText.getControl().setEnabled(enabled);
        ADROHHText.getControl().setEnabled(enabled);
        ADRIHHText.getControl().setEnabled(enabled);
        ADRSHHText.getControl().setEnabled(enabled);
        ADCOHHText.getControl().setEnabled(enabled);
        ADCIHHText.getControl().setEnabled(enabled);
        ADCSHHText.getControl().setEnabled(enabled);
        IMPPHHText.getControl().setEnabled(enabled);
        IMRPHHText.getControl().setEnabled(enabled);
        SPRIHHText.getControl().setEnabled(enabled);
        RIRIHHText.getControl().setEnabled(enabled);
        SMRSHHText.getControl().setEnabled(enabled);
        TOACHHText.getControl().setEnabled(enabled);
        SONSHHText.getControl().setEnabled(enabled);
        IMPOHHText.getControl().setEnabled(enabled);
        IMRUHHText.getControl().setEnabled(enabled);
        CPDAHHText.getControl().setEnabled(enabled);
        CPLAHHText.getControl().setEnabled(enabled);

        ANNOHHText.getControl().setEnabled(enabled);
        CODNHHText.getControl().setEnabled(enabled);
        CFEPHHText.setEnabled(enabled);
        DNEPHHText.setEnabled(enabled);
        CAEPHHText.setEnabled(enabled);
        CFASHHText.setEnabled(enabled);
        LAOSHHText.setEnabled(enabled);
        PGOSHHText.setEnabled(enabled);
        ESOSHHText.setEnabled(enabled);
        CFPGHHText.setEnabled(enabled);
        CDPGHHText.setEnabled(enabled);
        ACEPHHButton.setEnabled(enabled);
        // intValue truncates, so the switch lies between 2015 and 2016. With 2016, CDEPHH, RNPGHH
        // and NNPGHH are always disabled, while SNPGHH and SNPEHH follow the flag. With 2015 or
        // earlier it is the reverse.
        if (valANFOHH.intValue() > 2015) {
            CDEPHHCombo.setEnabled(false);
            RNPGHHButton.setEnabled(false);
            NNPGHHButton.setEnabled(false);
            SNPGHHText.getControl().setEnabled(enabled);
            SNPEHHText.getControl().setEnabled(enabled);
        } else {
            CDEPHHCombo.setEnabled(enabled);
            RNPGHHButton.setEnabled(enabled);
            NNPGHHButton.setEnabled(enabled);
            SNPGHHText.getControl().setEnabled(false);
            SNPEHHText.getControl().setEnabled(false);
        }
        CTEPHHCombo.setEnabled(enabled);
        IAEPHHText.getControl().setEnabled(enabled);
        DVEPHHText.getControl().setEnabled(enabled);
        VREPHHText.getControl().setEnabled(enabled);
        SDFAHHText.getControl().setEnabled(enabled);
        SCFAHHText.getControl().setEnabled(enabled);
        IMASHHText.getControl().setEnabled(enabled);
        RAASHHText.getControl().setEnabled(enabled);
        RIASHHText.getControl().setEnabled(enabled);
        RSASHHText.getControl().setEnabled(enabled);
        ARASHHText.getControl().setEnabled(enabled);
        IRASHHText.getControl().setEnabled(enabled);
        SRASHHText.getControl().setEnabled(enabled);
        ACASHHText.getControl().setEnabled(enabled);
        ICASHHText.getControl().setEnabled(enabled);
        SCASHHText.getControl().setEnabled(enabled);
        SEPGHHText.getControl().setEnabled(enabled);
        ROPGHHText.getControl().setEnabled(enabled);
        SOPGHHText.getControl().setEnabled(enabled);
        RIPGHHText.getControl().setEnabled(enabled);
        S1ESHHText.getControl().setEnabled(enabled);
        R1ESHHText.getControl().setEnabled(enabled);
        S2ESHHText.getControl().setEnabled(enabled);
        R2ESHHText.getControl().setEnabled(enabled);
        S3ESHHText.getControl().setEnabled(enabled);
        R3ESHHText.getControl().setEnabled(enabled);
        S4ESHHText.getControl().setEnabled(enabled);
        R4ESHHText.getControl().setEnabled(enabled);
        TPRPHHText.setEnabled(enabled);
        IFUTHHText.getControl().setEnabled(enabled);

        // compareTo ignores scale, so 1 and 1.00 both leave these fields alone, while 2 disables
        // them, C770HH included.
        if (valPRMOHH.compareTo(BigDecimal.ONE) > 0) {
            C770HHText.setEnabled(false);
            TOACHHText.getControl().setEnabled(false);
            SONCHHText.getControl().setEnabled(false);
            IMPOHHText.getControl().setEnabled(false);
            IMRUHHText.getControl().setEnabled(false);
            IMRIHHText.getControl().setEnabled(false);
            IMRSHHText.getControl().setEnabled(false);
            ADROHHText.getControl().setEnabled(false);
            ADRIHHText.getControl().setEnabled(false);
            ADRSHHText.getControl().setEnabled(false);
            ADCOHHText.getControl().setEnabled(false);
            ADCIHHText.getControl().setEnabled(false);
            ADCSHHText.getControl().setEnabled(false);
            SPRIHHText.getControl().setEnabled(false);
            RIRIHHText.getControl().setEnabled(false);
            SMRSHHText.getControl().setEnabled(false);
            SDFAHHText.getControl().setEnabled(false);
            SCFAHHText.getControl().setEnabled(false);
            LAOSHHText.setEnabled(false);
            PGOSHHText.setEnabled(false);
            ESOSHHText.setEnabled(false);
        }

        if (!enabled)
            save.setEnabled(false);
    }

    /**
     * Selects from the table whose name SqlLibrary resolves for "CGU15H0F". The readers pick
     * columns by name, so the order of columns in the rendered SQL does not matter.
     */
    protected Select<Record> buildReadQuery() {
        Table<Record> percipientData = Factory.table(
                SqlLibrary.getInstance().getFileLibraryName("CGU15H0F"));
        return f.selectFrom(percipientData);
    }
}
