/*
 * One letter row from the CGI15B0F table, chosen through setValLoadData, is shown in an XWT-built
 * Eclipse view, and the fields its state allows can be edited and written back. dbToVideoExchange
 * reads the row into the unmodifiable originalValueMap, loadData copies that map into the widgets,
 * and abilField enables fields according to the letter's state. videoToDbExchange copies the
 * widgets into updatedValueMap. isDirty compares the two maps, and persist picks one of three
 * UPDATE statements from the stored state and from whether the amounts changed. The toolbar offers
 * reload, save and a delete that resets the row's NUFOBB and part-2 fields, and save and delete
 * both make the list view reload.
 */
package it.smi.adex.views;

import static org.jooq.impl.Factory.field;
import static org.jooq.impl.Factory.table;

import it.smi.adex.Images;
import it.smi.adex.enums.StateLettersIntent;
import it.smi.adex.utils.UIUtils;
import it.smi.palmax.connection.ConnectionFactory;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;
import it.smi.palmax.widgets.basic.DateChooserCombo;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.e4.xwt.XWT;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.nebula.widgets.formattedtext.DateFormatter;
import org.eclipse.nebula.widgets.formattedtext.FormattedText;
import org.eclipse.nebula.widgets.formattedtext.NumberFormatter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.ISaveablePart2;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;
import org.jooq.Record;
import org.jooq.SQLDialect;
import org.jooq.Select;
import org.jooq.Table;
import org.jooq.impl.Factory;

/**
 * As an ISaveablePart2 the view takes part in the workbench's save-on-close handling through
 * isDirty, promptToSaveOnClose and doSave. doSave runs the same persist step as the toolbar's save
 * action, but without the checkData validation. State lives in the widget fields, the two value
 * maps and the key pair valLTRTBB and valNPROBB.
 */
public class DeclarationIntentLettersSendReceiveFormView extends ViewPart implements ISaveablePart2 {
    /**
     * Id given to the delete action so that abilField can find it again in the view toolbar with
     * find(DELETE) and switch it on or off.
     */
    public static final String DELETE = "DELETE";

    private static final boolean circolare38EAttiva = true;

    public static String ID = "it.smi.adex.v.DeclarationIntentLettersSendReceiveForm"; //$NON-NLS-1$

    /**
     * All StateLettersIntent constants. EnumSet iterates in declaration order, so the combo items
     * that setComboValue adds follow the enum's order.
     */
    private final EnumSet < StateLettersIntent > stateLetter = EnumSet.allOf(StateLettersIntent.class);

    /**
     * Each of these strings has three uses: the name of an element in the XWT layout looked up by
     * loadWidgets, a column name in buildReadQuery and the result set, and the key in both value
     * maps. Renaming one must keep the layout, the table and every map access in step. FLDOBB has
     * no widget and is only read.
     */
    protected final String LTRTBB = "LTRTBB";
    protected final String NPROBB = "NPROBB";
    protected final String DIINBB = "DIINBB";
    protected final String PRT1BB = "PRT1BB";
    protected final String PRT2BB = "PRT2BB";
    protected final String IM01BB = "IM01BB";
    protected final String IMFIBB = "IMFIBB";
    protected final String CADIBB = "CADIBB";
    protected final String ESPOBB = "ESPOBB";
    protected final String CEINBB = "CEINBB";
    protected final String CESMBB = "CESMBB";
    protected final String OPASBB = "OPASBB";
    protected final String OPSTBB = "OPSTBB";
    protected final String INTEBB = "INTEBB";
    protected final String DTIMBB = "DTIMBB";
    protected final String NUFOBB = "NUFOBB";
    protected final String NUP1BB = "NUP1BB";
    protected final String NUP2BB = "NUP2BB";
    protected final String DSARBB = "DSARBB";
    protected final String CDFIBB = "CDFIBB";
    protected final String COGNBB = "COGNBB";
    protected final String NOMEBB = "NOMEBB";
    protected final String DENOBB = "DENOBB";
    protected final String PIVABB = "PIVABB";
    protected final String COMNBB = "COMNBB";
    protected final String PRONBB = "PRONBB";
    /**
     * Radio pairs beside the date choosers. When NO is selected, videoToDbExchange stores the date
     * as "0" whatever the chooser shows. Otherwise it stores the chooser's date.
     */
    protected   Button DTNABB_NO;
    protected   Button DTNABB_SI;
    protected final String DTNABB = "DTNABB";
    protected final String SESSBB = "SESSBB";
    protected final String CDFRBB = "CDFRBB";
    protected final String CDFDBB = "CDFDBB";
    protected final String CDCRBB = "CDCRBB";
    protected final String COGRBB = "COGRBB";
    protected final String NOMRBB = "NOMRBB";
    protected final String SESRBB = "SESRBB";
    protected   Button DTNRBB_NO;
    protected   Button DTNRBB_SI;
    protected final String DTNRBB = "DTNRBB";
    protected final String CONRBB = "CONRBB";
    protected final String PRNRBB = "PRNRBB";
    protected final String TELRBB = "TELRBB";
    protected final String EMAIBB = "EMAIBB";
    protected final String ANNRBB = "ANNRBB";
    protected final String DTINBB = "DTINBB";
    protected final String DTFIBB = "DTFIBB";
    protected final String STATBB = "STATBB";
    protected final String FLDOBB = "FLDOBB";

    /**
     * jOOQ factory for the DB2 dialect. It is used only to render the SELECT text in
     * buildReadQuery, and all statements run through StatementFactory.
     */
    protected Factory f = new Factory(SQLDialect.DB2);

    /**
     * The row as last read by dbToVideoExchange. It is null until the first read that finds a row.
     * A later read that finds none or fails leaves the previous map in place. Strings are trimmed,
     * date columns are kept as read, FLDOBB is an Integer and the other numbers are BigDecimal.
     */
    private Map < String, Object > originalValueMap;
    /**
     * Widget values collected by isDirty and at save time; the map is cleared after each save.
     */
    private Map < String, Object > updatedValueMap = new HashMap < String, Object > ();

    /**
     * Fields filled by loadWidgets. A name ending in Text does not mean a Text control: check
     * boxes are Buttons, numeric fields are FormattedText wrappers whose getValue returns the
     * parsed value, and date fields are DateChooserCombo controls that replaced the layout's
     * placeholders.
     */
    protected Text LTRTBBText;
    protected Text NPROBBText;
    protected Button DIINBBText;
    protected FormattedText PRT1BBText;
    protected FormattedText PRT2BBText;
    protected FormattedText IM01BBText;
    protected FormattedText IMFIBBText;
    protected Button CADIBBText;
    protected Button ESPOBBText;
    protected Button CEINBBText;
    protected Button CESMBBText;
    protected Button OPASBBText;
    protected Button OPSTBBText;
    protected Text INTEBBText;
    protected Button DTIMBB_NO;
    protected Button DTIMBB_SI;
    protected DateChooserCombo DTIMBBText;
    protected FormattedText NUFOBBText;
    protected Label NUFOBBLabel;
    protected FormattedText NUP1BBText;
    protected FormattedText NUP2BBText;
    protected Text DSARBBText;
    protected Text CDFIBBText;
    protected Text COGNBBText;
    protected Text NOMEBBText;
    protected Text DENOBBText;
    protected Text PIVABBText;
    protected Text COMNBBText;
    protected Text PRONBBText;
    protected DateChooserCombo DTNABBText;
    protected Text SESSBBText;
    protected Text CDFRBBText;
    protected Text CDFDBBText;
    protected FormattedText CDCRBBText;
    protected Text COGRBBText;
    protected Text NOMRBBText;
    protected Text SESRBBText;
    protected DateChooserCombo DTNRBBText;
    protected Text CONRBBText;
    protected Text PRNRBBText;
    protected Text TELRBBText;
    protected Text EMAIBBText;
    protected FormattedText ANNRBBText;
    protected Combo STATBBCombo;
    protected   Button DTINBB_NO;
    protected   Button DTINBB_SI;
    protected   Button DTFIBB_NO;
    protected   Button DTFIBB_SI;
    protected DateChooserCombo DTINBBText;
    protected DateChooserCombo DTFIBBText;

    /**
     * Key of the row to load, set through setValLoadData and bound to the WHERE clause in
     * dbToVideoExchange.
     */
    protected String valLTRTBB = "";
    protected BigDecimal valNPROBB = new BigDecimal(0);
    
    /**
     * Compared with the FLDOBB map entry through equals. This works because dbToVideoExchange
     * reads that column with getInt, so the entry is a boxed Integer. A BigDecimal stored there
     * would never equal it.
     */
    protected final Integer DOGANA = 1;

    /**
     * Resize listener for a ScrolledComposite whose content should match the viewport width and
     * scroll vertically. It lays the content out at the viewport width, minus the vertical bar
     * when the content's natural height overflows, and lets the height follow. minWidth sets a
     * floor for that width.
     */
    static class DefaultFormControlAdapter extends ControlAdapter {
        private final int minWidth;
        DefaultFormControlAdapter(int minWidth) {
            this.minWidth = minWidth;
        }
        public void controlResized(final ControlEvent e) {
            ScrolledComposite sc = (ScrolledComposite)e.widget;
            Composite content = (Composite)sc.getContent();
            Point scSize = sc.getSize();
            Point initial = content.computeSize(SWT.DEFAULT, SWT.DEFAULT);
            // Example: a viewport 600 by 400 with border 1 and content 800 high takes the first
            // branch. With a vertical bar 17 wide the content is laid out 600 - 17 - 2 = 581 wide.
            // Content 300 high takes the second branch and gets 598.
            if (initial.y > scSize.y) {
                initial = content.computeSize(scSize.x
                                              - sc.getVerticalBar().getSize().x
                                              - sc.getBorderWidth() * 2, SWT.DEFAULT);
            } else {
                initial = content.computeSize(scSize.x
                                              - sc.getBorderWidth() * 2, SWT.DEFAULT);
            }
            // With the 250 set in createPartControl, a viewport narrower than 250 still lays the
            // content out 250 wide.
            if (initial.x < minWidth) {
                initial.x = minWidth;
            }
            // setSize alone changes the bounds without rearranging the children, so layout follows
            // it.
            content.setSize(initial);
            content.layout();
        }
    }

    /**
     * Builds the form in a fixed order. Widgets are looked up first because the formatters and
     * listeners need them. The combo is filled before loadData because loadData selects its item
     * by description. Listeners come last. abilField is not called here, so after opening every
     * field stays disabled until the reload action runs, apart from the date radios that loadData
     * turns on.
     */
    public void createPartControl(Composite parent) {
        parent.setLayout(new FillLayout());
        // The control tree comes from the XWT layout for this class, and every later
        // findElementByName call searches that tree.
        Control viewCtrl = UIUtils.createWidgetFromXWT(parent, DeclarationIntentLettersSendReceiveFormView.class);
        // The toolbar buttons appear in the order they are added: reload, save, delete.
        Action reload = new ReloadAction();
        getViewSite().getActionBars().getToolBarManager().add(reload);
        Action save = new SaveAction();
        getViewSite().getActionBars().getToolBarManager().add(save);
        Action delete = new DeleteAction();
        getViewSite().getActionBars().getToolBarManager().add(delete);

        loadWidgets(viewCtrl);

        // Each date chooser gets its own DateFormatter, built from the current connection
        // profile's date format and locale. set2DigitYearStart decides which century a typed
        // two-digit year falls in.
        DateFormatter dateFormatter1 = new DateFormatter(ConnectionFactory.getInstance().getCurrentISeriesConnection().getProfile().getDateFormat(), ConnectionFactory.getInstance().getCurrentISeriesConnection().getProfile().getLocale());
        dateFormatter1.set2DigitYearStart(UIUtils.getTwoDigitStartDate());
        DTIMBBText.setFormatter(dateFormatter1);

        DateFormatter dateFormatter2 = new DateFormatter(ConnectionFactory.getInstance().getCurrentISeriesConnection().getProfile().getDateFormat(), ConnectionFactory.getInstance().getCurrentISeriesConnection().getProfile().getLocale());
        dateFormatter2.set2DigitYearStart(UIUtils.getTwoDigitStartDate());
        DTNABBText.setFormatter(dateFormatter2);

        DateFormatter dateFormatter3 = new DateFormatter(ConnectionFactory.getInstance().getCurrentISeriesConnection().getProfile().getDateFormat(), ConnectionFactory.getInstance().getCurrentISeriesConnection().getProfile().getLocale());
        dateFormatter3.set2DigitYearStart(UIUtils.getTwoDigitStartDate());
        DTNRBBText.setFormatter(dateFormatter3);

        DateFormatter dateFormatter4 = new DateFormatter(ConnectionFactory.getInstance().getCurrentISeriesConnection().getProfile().getDateFormat(), ConnectionFactory.getInstance().getCurrentISeriesConnection().getProfile().getLocale());
        dateFormatter4.set2DigitYearStart(UIUtils.getTwoDigitStartDate());
        DTINBBText.setFormatter(dateFormatter4);

        DateFormatter dateFormatter5 = new DateFormatter(ConnectionFactory.getInstance().getCurrentISeriesConnection().getProfile().getDateFormat(), ConnectionFactory.getInstance().getCurrentISeriesConnection().getProfile().getLocale());
        dateFormatter5.set2DigitYearStart(UIUtils.getTwoDigitStartDate());
        DTFIBBText.setFormatter(dateFormatter5);

        // One listener instance serves both scrolled composites. It keeps no per-widget state and
        // reads the composite from the event.
        ControlListener defFormCtrlAdap = new DefaultFormControlAdapter(250);

        Composite cmp1 = (Composite) XWT.findElementByName(viewCtrl, "layoutComposite");
        ScrolledComposite scmp1 = (ScrolledComposite) XWT.findElementByName(viewCtrl, "scrLayoutComposite");
        // The listener reads the content back through getContent, so setContent must run before
        // the first resize.
        scmp1.setContent(cmp1);
        scmp1.setMinSize(cmp1.computeSize(SWT.DEFAULT, SWT.DEFAULT));
        scmp1.addControlListener(defFormCtrlAdap);

        Composite cmp2 = (Composite) XWT.findElementByName(viewCtrl, "layoutComposite_1");
        ScrolledComposite scmp2 = (ScrolledComposite) XWT.findElementByName(viewCtrl, "scrLayoutComposite_1");
        scmp2.setContent(cmp2);
	    scmp2.setMinSize(cmp2.computeSize(SWT.DEFAULT, SWT.DEFAULT));
        scmp2.addControlListener(defFormCtrlAdap);

        CTabFolder headClient = (CTabFolder) XWT.findElementByName(viewCtrl, "headClient");
        // Opens the form on the first tab.
        headClient.setSelection(0);

        // Edit patterns: 17 and 6 digit places for PRT1BB, PRT2BB, NUP1BB and NUP2BB; grouped
        // values with two decimals for IM01BB and IMFIBB; 2 digits for CDCRBB; and 4 for ANNRBB.
        PRT1BBText.setFormatter(new NumberFormatter("#################"));
        PRT2BBText.setFormatter(new NumberFormatter("######"));
        IM01BBText.setFormatter(new NumberFormatter("#,###,###,###,##0.00"));
        IMFIBBText.setFormatter(new NumberFormatter("#,###,###,###,##0.00"));
        CDCRBBText.setFormatter(new NumberFormatter("##"));
        ANNRBBText.setFormatter(new NumberFormatter("####"));
        NUP1BBText.setFormatter(new NumberFormatter("#################"));
        NUP2BBText.setFormatter(new NumberFormatter("######"));


        // impostare la combo
        setComboValue();

        // The result is not checked. If no row matches, the widgets stay as loadWidgets left them.
        loadData();

        // Unchecking the box locks PRT1BB and PRT2BB and resets both to 0, so the zeros reach
        // updatedValueMap and the next save. Checking it only unlocks them. setSelection called
        // from code does not fire this listener, which is why abilField applies the same rule from
        // the box's state.
        DIINBBText.addSelectionListener(new SelectionListener() {

            public void widgetSelected(SelectionEvent event) {
                if (DIINBBText.getSelection()) {
                    PRT1BBText.getControl().setEditable(true);
                    PRT1BBText.getControl().setEnabled(true);

                    PRT2BBText.getControl().setEditable(true);
                    PRT2BBText.getControl().setEnabled(true);
                } else {
                    PRT1BBText.getControl().setEditable(false);
                    PRT1BBText.getControl().setEnabled(false);

                    PRT2BBText.getControl().setEditable(false);
                    PRT2BBText.getControl().setEnabled(false);

                    PRT1BBText.setValue(new BigDecimal(0));
                    PRT2BBText.setValue(new BigDecimal(0));
                }
            }

            public void widgetDefaultSelected(SelectionEvent event) {}

        });

        // SWT sends a selection event to the radio being cleared as well as to the one being set,
        // so each handler acts only when its own button ends up selected. SI enables the chooser.
        // NO disables it without clearing its date.
        DTINBB_SI.addSelectionListener(new SelectionListener() {
            public void widgetSelected(SelectionEvent event) {
                if (DTINBB_SI.getSelection()) {
                    DTINBBText.setEnabled(true);
                }
            }

            public void widgetDefaultSelected(SelectionEvent event) {

            }

        });

        DTINBB_NO.addSelectionListener(new SelectionListener() {
            public void widgetSelected(SelectionEvent event) {
                if (DTINBB_NO.getSelection()) {
                    DTINBBText.setEnabled(false);
                }
            }

            public void widgetDefaultSelected(SelectionEvent event) {

            }

        });

        // The same pattern for the DTFIBB pair.
        DTFIBB_SI.addSelectionListener(new SelectionListener() {
            public void widgetSelected(SelectionEvent event) {
     	   if (DTFIBB_SI.getSelection()) {
     			  DTFIBBText.setEnabled(true);     			  
     		   } 
            }

            public void widgetDefaultSelected(SelectionEvent event) {

            }

        });

        DTFIBB_NO.addSelectionListener(new SelectionListener() {
            public void widgetSelected(SelectionEvent event) {
     		   if (DTFIBB_NO.getSelection()) {
     			  DTFIBBText.setEnabled(false);
     		   }
            }

            public void widgetDefaultSelected(SelectionEvent event) {

            }

        });
    }

    /**
     * Adds one item per StateLettersIntent description. Nothing clears the combo first, so a
     * second call would add every item again.
     */
    private void setComboValue() {
        if (STATBBCombo != null) {
            for (StateLettersIntent item: stateLetter) {
                STATBBCombo.add(item.getDescription());
            }
        } else {
            return;
        }
    }

    /**
     * Copies the layout hints the replacement chooser needs. GridData fields not listed here, such
     * as exclude, keep their defaults in the copy.
     */
    private GridData copyGridData(GridData source) {
        GridData newGd = new GridData(source.horizontalAlignment, source.verticalAlignment, source.grabExcessHorizontalSpace, source.grabExcessVerticalSpace);

        newGd.widthHint = source.widthHint;
        newGd.heightHint = source.heightHint;

        newGd.horizontalSpan = source.horizontalSpan;
        newGd.verticalSpan = source.verticalSpan;

        newGd.horizontalIndent = source.horizontalIndent;
        newGd.verticalIndent = source.verticalIndent;

        newGd.minimumWidth = source.minimumWidth;
        newGd.minimumHeight = source.minimumHeight;

        return newGd;
    }

    // Replaces the widget with a date chooser placed at the same position in its parent
    private   DateChooserCombo  replaceDateTimeWithChooser(Control oldWidget)
    {
        if (oldWidget == null)   return  null;

        Composite parent = oldWidget.getParent();
        Object  layoutData = oldWidget.getLayoutData();

        // The index is taken before dispose, because dispose removes the old control from the
        // parent's children.
        Control children[] = parent.getChildren();
        int  index = -1;

        for (int  i = 0;  i < children.length;  i++)
             if (children[i] == oldWidget)
               { index = i;
                 break; }

        oldWidget.dispose();

        // 34816 is passed as is as the chooser's style, and getImage is overridden to show the
        // calendar icon from Images.
        DateChooserCombo
        newWidget = new  DateChooserCombo(parent, 34816, Locale.ITALIAN) {
                              protected Image  getImage()
                                {  return Images.get("icons/calendar.png"); }
                          };

         // Only GridData is carried over. Any other layout data is dropped and the chooser gets
         // none.
         if (layoutData instanceof GridData )
             newWidget.setLayoutData(copyGridData((GridData)layoutData));

        // The chooser is created as the last child and moved in front of the sibling that followed
        // the old control. Example: children A, old, B give index 1. After dispose and creation
        // the list is A, B, new, so children[1] is B, and the result is A, new, B.
        newWidget.moveAbove(parent.getChildren()[index]);

        // layout(true, true) recomputes sizes down the tree, so the new control gets bounds of its
        // own.
        parent.layout(true, true);

        return newWidget;
    }

    /**
     * Binds each field to the XWT element of the same name. Numeric Text elements are wrapped in
     * FormattedText and date placeholders are swapped for choosers. Every field is then disabled
     * and NUFOBB is hidden together with its label, leaving enabling to loadData and abilField.
     * The casts require the element types the layout declares.
     */
    private void loadWidgets(Control viewControl) {
        LTRTBBText = (Text) XWT.findElementByName(viewControl, LTRTBB);
        NPROBBText = (Text) XWT.findElementByName(viewControl, NPROBB);
        DIINBBText = (Button) XWT.findElementByName(viewControl, DIINBB);
        PRT1BBText = new FormattedText((Text) XWT.findElementByName(viewControl, PRT1BB));
        PRT2BBText = new FormattedText((Text) XWT.findElementByName(viewControl, PRT2BB));
        IM01BBText = new FormattedText((Text) XWT.findElementByName(viewControl, IM01BB));
        IMFIBBText = new FormattedText((Text) XWT.findElementByName(viewControl, IMFIBB));
        CADIBBText = (Button) XWT.findElementByName(viewControl, CADIBB);
        ESPOBBText = (Button) XWT.findElementByName(viewControl, ESPOBB);
        CEINBBText = (Button) XWT.findElementByName(viewControl, CEINBB);
        CESMBBText = (Button) XWT.findElementByName(viewControl, CESMBB);
        OPASBBText = (Button) XWT.findElementByName(viewControl, OPASBB);
        OPSTBBText = (Button) XWT.findElementByName(viewControl, OPSTBB);
        INTEBBText = (Text) XWT.findElementByName(viewControl, INTEBB);
        DTIMBB_NO = (Button) XWT.findElementByName(viewControl, "DTIMBB_NO");
        DTIMBB_SI = (Button) XWT.findElementByName(viewControl, "DTIMBB_SI");
        DTIMBBText = replaceDateTimeWithChooser((Control)XWT.findElementByName(viewControl, DTIMBB));
        // The label is looked up under the first four characters of the column name.
        NUFOBBLabel = (Label) XWT.findElementByName(viewControl, NUFOBB.substring(0, 4));
        NUFOBBText = new FormattedText((Text) XWT.findElementByName(viewControl, NUFOBB));
        NUP1BBText = new FormattedText((Text) XWT.findElementByName(viewControl, NUP1BB));
        NUP2BBText = new FormattedText((Text) XWT.findElementByName(viewControl, NUP2BB));
        DSARBBText = (Text) XWT.findElementByName(viewControl, DSARBB);
        
        ((GridData)DSARBBText.getLayoutData()).heightHint = DSARBBText.getLineHeight()*5;
		DSARBBText.pack();
        
        CDFIBBText = (Text) XWT.findElementByName(viewControl, CDFIBB);
        COGNBBText = (Text) XWT.findElementByName(viewControl, COGNBB);
        NOMEBBText = (Text) XWT.findElementByName(viewControl, NOMEBB);
        DENOBBText = (Text) XWT.findElementByName(viewControl, DENOBB);
        PIVABBText = (Text) XWT.findElementByName(viewControl, PIVABB);
        COMNBBText = (Text) XWT.findElementByName(viewControl, COMNBB);
        PRONBBText = (Text) XWT.findElementByName(viewControl, PRONBB);
        DTNABB_NO = (Button) XWT.findElementByName(viewControl, "DTNABB_NO");
        DTNABB_SI = (Button) XWT.findElementByName(viewControl, "DTNABB_SI");
        DTNABBText = replaceDateTimeWithChooser((Control)XWT.findElementByName(viewControl, DTNABB));
        SESSBBText = (Text) XWT.findElementByName(viewControl, SESSBB);
        CDFRBBText = (Text) XWT.findElementByName(viewControl, CDFRBB);
        CDFDBBText = (Text) XWT.findElementByName(viewControl, CDFDBB);
        CDCRBBText = new FormattedText((Text) XWT.findElementByName(viewControl, CDCRBB));
        COGRBBText = (Text) XWT.findElementByName(viewControl, COGRBB);
        NOMRBBText = (Text) XWT.findElementByName(viewControl, NOMRBB);
        SESRBBText = (Text) XWT.findElementByName(viewControl, SESRBB);
        DTNRBB_NO = (Button) XWT.findElementByName(viewControl, "DTNRBB_NO");
        DTNRBB_SI = (Button) XWT.findElementByName(viewControl, "DTNRBB_SI");
        DTNRBBText = replaceDateTimeWithChooser((Control)XWT.findElementByName(viewControl, DTNRBB));
        CONRBBText = (Text) XWT.findElementByName(viewControl, CONRBB);
        PRNRBBText = (Text) XWT.findElementByName(viewControl, PRNRBB);
        TELRBBText = (Text) XWT.findElementByName(viewControl, TELRBB);
        EMAIBBText = (Text) XWT.findElementByName(viewControl, EMAIBB);
        ANNRBBText = new FormattedText((Text) XWT.findElementByName(viewControl, ANNRBB));
        STATBBCombo = (Combo) XWT.findElementByName(viewControl, STATBB);
        DTINBB_NO = (Button) XWT.findElementByName(viewControl, "DTINBB_NO");
        DTINBB_SI = (Button) XWT.findElementByName(viewControl, "DTINBB_SI");
        DTFIBB_NO = (Button) XWT.findElementByName(viewControl, "DTFIBB_NO");
        DTFIBB_SI = (Button) XWT.findElementByName(viewControl, "DTFIBB_SI");
        DTINBBText = replaceDateTimeWithChooser((Control)XWT.findElementByName(viewControl, DTINBB));
        DTFIBBText = replaceDateTimeWithChooser((Control)XWT.findElementByName(viewControl, DTFIBB));

        LTRTBBText.setEnabled(false);
        NPROBBText.setEnabled(false);
        DIINBBText.setEnabled(false);
        PRT1BBText.getControl().setEnabled(false);
        PRT2BBText.getControl().setEnabled(false);
        IM01BBText.getControl().setEnabled(false);
        IMFIBBText.getControl().setEnabled(false);
        CADIBBText.setEnabled(false);
        ESPOBBText.setEnabled(false);
        CEINBBText.setEnabled(false);
        CESMBBText.setEnabled(false);
        OPASBBText.setEnabled(false);
        OPSTBBText.setEnabled(false);
        INTEBBText.setEnabled(false);
        DTIMBB_SI.setEnabled(false);
        DTIMBB_NO.setEnabled(false);
        DTIMBBText.setEnabled(false);
        NUP1BBText.getControl().setEnabled(false);
        NUP2BBText.getControl().setEnabled(false);
        DSARBBText.setEnabled(false);
        CDFIBBText.setEnabled(false);
        COGNBBText.setEnabled(false);
        NOMEBBText.setEnabled(false);
        DENOBBText.setEnabled(false);
        PIVABBText.setEnabled(false);
        COMNBBText.setEnabled(false);
        PRONBBText.setEnabled(false);
        DTNABB_NO.setEnabled(false);
        DTNABB_SI.setEnabled(false);
        DTNABBText.setEnabled(false);
        SESSBBText.setEnabled(false);
        CDFRBBText.setEnabled(false);
        CDFDBBText.setEnabled(false);
        CDCRBBText.getControl().setEnabled(false);
        COGRBBText.setEnabled(false);
        NOMRBBText.setEnabled(false);
        SESRBBText.setEnabled(false);
        DTNRBB_SI.setEnabled(false);
        DTNRBB_NO.setEnabled(false);
        DTNRBBText.setEnabled(false);
        CONRBBText.setEnabled(false);
        PRNRBBText.setEnabled(false);
        TELRBBText.setEnabled(false);
        EMAIBBText.setEnabled(false);
        ANNRBBText.getControl().setEnabled(false);
        STATBBCombo.setEnabled(false);
        
        // NUFOBB stays hidden but is still loaded and read, because existsNr2 puts its value in
        // the duplicate check.
        NUFOBBText.getControl().setVisible(false);
        NUFOBBLabel.setVisible(false);

        DTINBB_NO.setEnabled(false);
        DTINBB_SI.setEnabled(false);
        DTFIBB_NO.setEnabled(false);
        DTFIBB_SI.setEnabled(false);
        DTINBBText.setEnabled(false);
        DTFIBBText.setEnabled(false);
        
    }

    private class SaveAction extends Action {
        public SaveAction() {
            setText("Salva");
            setToolTipText("Salva");
            setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_ETOOL_SAVE_EDIT));
        }

        /**
         * The order matters. Widget values go into updatedValueMap before doSave so persist can
         * see the edits. The map is then cleared, and the form and list view are reloaded from the
         * database, so isDirty reports false until the next edit. When checkData fails, it shows
         * its own message and nothing changes.
         */
        public void run() {
            if (checkData()) {
                videoToDbExchange();
                doSave(null);
                updatedValueMap.clear();

                loadData();
                IViewPart view = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView(DeclarationIntentLettersSendReceiveView.ID);

                // The list view is refreshed only if it is open in the active page; otherwise
                // findView returns null.
                if (view != null) {
                    DeclarationIntentLettersSendReceiveView letInt = (DeclarationIntentLettersSendReceiveView) view;
                    letInt.ricarica();
                }
            }
        }
    }

    private class ReloadAction extends Action {
        public ReloadAction() {
            setText("Ricarica");
            setToolTipText("Ricarica");
            setImageDescriptor(Images.getDescriptor("icons/arrow_refresh.png"));  //$NON-NLS-1$
        }

        /**
         * Reloads the row and, once any row has been read, reapplies the state-based enablement.
         * If this read finds nothing, abilField still runs against the previous map.
         */
        public void run() {
            loadData();
            if (originalValueMap != null) {
                abilField();
            }
        }
    }

    private class DeleteAction extends Action {
        public DeleteAction() {
            setText("Elimina lettera scartata");
            setToolTipText("Elimina lettera scartata");
            setImageDescriptor(Images.getDescriptor("icons/cross.png"));  //$NON-NLS-1$
            setEnabled(false);
            setId(DELETE);
        }

        /**
         * Runs the reset with no confirmation and refreshes only the list view. This form keeps
         * its old values until it is reloaded.
         */
        public void run() {
            deleteLIWaste();

            // Aggiorno la tabella
            IViewPart view = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView(DeclarationIntentLettersSendReceiveView.ID);

            if (view != null) {
                DeclarationIntentLettersSendReceiveView letInt = (DeclarationIntentLettersSendReceiveView) view;
                letInt.ricarica();
            }
        }
    }

    /**
     * Load data from DB
     */
    protected boolean loadData() {
        // Each field below is checked before use. A null entry stops the load with false and
        // leaves that widget and every later one unchanged. Only DTIMBB, DTNABB and DTNRBB treat a
        // null entry as "no date" instead of stopping.
        boolean haveRecord = dbToVideoExchange();
        if (!haveRecord) {
            return false;
        }

        // Ltrtbb
        if (originalValueMap.get(LTRTBB) == null) {
            return false;
        }

        LTRTBBText.setText((String) originalValueMap.get(LTRTBB));

        // Nprobb
        if (originalValueMap.get(NPROBB) == null) {
            return false;
        }

        NPROBBText.setText((String) originalValueMap.get(NPROBB));

        // Diinbb
        if (originalValueMap.get(DIINBB) == null) {
            return false;
        }

        // BigDecimal.equals also compares scale, so the box is checked only for 1 at scale 0. Any
        // other value, including 0, clears it.
        if (((BigDecimal) originalValueMap.get(DIINBB)).equals(new BigDecimal(1))) {
            DIINBBText.setSelection(true);
        } else {
            DIINBBText.setSelection(false);
        }

        // Prt1bb
        if (originalValueMap.get(PRT1BB) == null) {
            return false;
        }

        PRT1BBText.setValue(originalValueMap.get(PRT1BB));

        // Prt2bb
        if (originalValueMap.get(PRT2BB) == null) {
            return false;
        }

        PRT2BBText.setValue(originalValueMap.get(PRT2BB));

        // Im01bb
        if (originalValueMap.get(IM01BB) == null) {
            return false;
        }

        IM01BBText.setValue(originalValueMap.get(IM01BB));

        // Imfibb
        if (originalValueMap.get(IMFIBB) == null) {
            return false;
        }

        IMFIBBText.setValue(originalValueMap.get(IMFIBB));

        // Cadibb
        if (originalValueMap.get(CADIBB) == null) {
            return false;
        }

        if (((BigDecimal) originalValueMap.get(CADIBB)).equals(new BigDecimal(1))) {
            CADIBBText.setSelection(true);
        } else {
            CADIBBText.setSelection(false);
        }

        // Espobb
        if (originalValueMap.get(ESPOBB) == null) {
            return false;
        }

        if (((BigDecimal) originalValueMap.get(ESPOBB)).equals(new BigDecimal(1))) {
            ESPOBBText.setSelection(true);
        } else {
            ESPOBBText.setSelection(false);
        }

        // Ceinbb
        if (originalValueMap.get(CEINBB) == null) {
            return false;
        }

        if (((BigDecimal) originalValueMap.get(CEINBB)).equals(new BigDecimal(1))) {
            CEINBBText.setSelection(true);
        } else {
            CEINBBText.setSelection(false);
        }

        // Cesmbb
        if (originalValueMap.get(CESMBB) == null) {
            return false;
        }

        if (((BigDecimal) originalValueMap.get(CESMBB)).equals(new BigDecimal(1))) {
            CESMBBText.setSelection(true);
        } else {
            CESMBBText.setSelection(false);
        }

        // Opasbb
        if (originalValueMap.get(OPASBB) == null) {
            return false;
        }

        if (((BigDecimal) originalValueMap.get(OPASBB)).equals(new BigDecimal(1))) {
            OPASBBText.setSelection(true);
        } else {
            OPASBBText.setSelection(false);
        }

        // OPSTBB
        if (originalValueMap.get(OPSTBB) == null) {
            return false;
        }

        if (((BigDecimal) originalValueMap.get(OPSTBB)).equals(new BigDecimal(1))) {
            OPSTBBText.setSelection(true);
        } else {
            OPSTBBText.setSelection(false);
        }

        // INTEBB
        if (originalValueMap.get(INTEBB) == null) {
            return false;
        }

        INTEBBText.setText((String) originalValueMap.get(INTEBB));

        // DTIMBB
        if (originalValueMap.get(DTIMBB) != null)
        {
                // A stored "0" means no date: NO is selected and the chooser keeps whatever it
                // showed. Any other value is split by UIUtils.fromObjectDateToBigDecimalDate into
                // three numbers for Calendar.set, which reads the second as a zero-based month.
                // The time of day stays the current one, because set(year, month, day) does not
                // change it.
                String date = String.valueOf(originalValueMap.get(DTIMBB));
                Integer[] dtimbb = UIUtils.fromObjectDateToBigDecimalDate(originalValueMap.get(DTIMBB));
                if (date.equals("0")) {
                    DTIMBB_NO.setSelection(true);
                    DTIMBB_SI.setSelection(false);
                } else {
                    DTIMBB_SI.setSelection(true);
                    DTIMBB_NO.setSelection(false);
                    Calendar cal = Calendar.getInstance(ConnectionFactory.getInstance().getCurrentISeriesConnection().getProfile().getLocale());
                    cal.set(dtimbb[0], dtimbb[1], dtimbb[2]);
                    DTIMBBText.setValue(cal.getTime());
                }
        } else {
        	// A null DTIMBB also counts as no date and, unlike the "0" case, disables the chooser
        	// explicitly.
        	DTIMBB_NO.setSelection(true);
            DTIMBB_SI.setSelection(false);
            DTIMBBText.setEnabled(false);
        }

        // NUP1BB
        if (originalValueMap.get(NUP1BB) == null) {
            return false;
        }

        NUP1BBText.setValue(originalValueMap.get(NUP1BB));

        // NUFOBB
        if (originalValueMap.get(NUFOBB) == null) {
            return false;
        }

        NUFOBBText.setValue(originalValueMap.get(NUFOBB));

        // NUP2BB
        if (originalValueMap.get(NUP2BB) == null) {
            return false;
        }

        NUP2BBText.setValue(originalValueMap.get(NUP2BB));

        // DSARBB
        if (originalValueMap.get(DSARBB) == null) {
            return false;
        }

        DSARBBText.setText((String) originalValueMap.get(DSARBB));

        // CDFIBB
        if (originalValueMap.get(CDFIBB) == null) {
            return false;
        }

        CDFIBBText.setText((String) originalValueMap.get(CDFIBB));

        // COGNBB
        if (originalValueMap.get(COGNBB) == null) {
            return false;
        }

        COGNBBText.setText((String) originalValueMap.get(COGNBB));

        // NOMEBB
        if (originalValueMap.get(NOMEBB) == null) {
            return false;
        }

        NOMEBBText.setText((String) originalValueMap.get(NOMEBB));

        // DENOBB
        if (originalValueMap.get(DENOBB) == null) {
            return false;
        }

        DENOBBText.setText((String) originalValueMap.get(DENOBB));

        // PIVABB
        if (originalValueMap.get(PIVABB) == null) {
            return false;
        }

        PIVABBText.setText((String) originalValueMap.get(PIVABB));

        // COMNBB
        if (originalValueMap.get(COMNBB) == null) {
            return false;
        }

        COMNBBText.setText((String) originalValueMap.get(COMNBB));

        // PRONBB
        if (originalValueMap.get(PRONBB) == null) {
            return false;
        }

        PRONBBText.setText((String) originalValueMap.get(PRONBB));

        // DTNABB
        if (originalValueMap.get(DTNABB) != null)
        {
                String date = String.valueOf(originalValueMap.get(DTNABB));
                Integer[] dtnabb = UIUtils.fromObjectDateToBigDecimalDate(originalValueMap.get(DTNABB));
                if
                      (date.equals("0")) {
                    DTNABB_NO.setSelection(true);
                    DTNABB_SI.setSelection(false);
                } else {
                    DTNABB_SI.setSelection(true);
                    DTNABB_NO.setSelection(false);
                    Calendar cal = Calendar.getInstance(ConnectionFactory.getInstance().getCurrentISeriesConnection().getProfile().getLocale());
                    cal.set(dtnabb[0], dtnabb[1], dtnabb[2]);
                    DTNABBText.setValue(cal.getTime());
                }

        } else {
            DTNABB_NO.setSelection(true);
            DTNABB_SI.setSelection(false);
            DTNABBText.setEnabled(false);
        }

        // SESSBB
        if (originalValueMap.get(SESSBB) == null) {
            return false;
        }

        SESSBBText.setText((String) originalValueMap.get(SESSBB));

        // CDFRBB
        if (originalValueMap.get(CDFRBB) == null) {
            return false;
        }

        CDFRBBText.setText((String) originalValueMap.get(CDFRBB));

        // CDFDBB
        if (originalValueMap.get(CDFDBB) == null) {
            return false;
        }

        CDFDBBText.setText((String) originalValueMap.get(CDFDBB));

        // CDCRBB
        if (originalValueMap.get(CDCRBB) == null) {
            return false;
        }

        CDCRBBText.setValue(originalValueMap.get(CDCRBB));

        // COGRBB
        if (originalValueMap.get(COGRBB) == null) {
            return false;
        }

        COGRBBText.setText((String) originalValueMap.get(COGRBB));

        // NOMRBB
        if (originalValueMap.get(NOMRBB) == null) {
            return false;
        }

        NOMRBBText.setText((String) originalValueMap.get(NOMRBB));

        // SESRBB
        if (originalValueMap.get(SESRBB) == null) {
            return false;
        }

        SESRBBText.setText((String) originalValueMap.get(SESRBB));

        // DTNRBB
        if (originalValueMap.get(DTNRBB) != null)
        {
                String date = String.valueOf(originalValueMap.get(DTNRBB));
                Integer[] dtnrbb = UIUtils.fromObjectDateToBigDecimalDate(originalValueMap.get(DTNRBB));
                if (date.equals("0")) {
                    DTNRBB_NO.setSelection(true);
                    DTNRBB_SI.setSelection(false);
                } else {
                    DTNRBB_SI.setSelection(true);
                    DTNRBB_NO.setSelection(false);
                    Calendar cal = Calendar.getInstance(ConnectionFactory.getInstance().getCurrentISeriesConnection().getProfile().getLocale());
                    cal.set(dtnrbb[0], dtnrbb[1], dtnrbb[2]);
                    DTNRBBText.setValue(cal.getTime());
                }

        } else {
            DTNRBB_NO.setSelection(true);
            DTNRBB_SI.setSelection(false);
            DTNRBBText.setEnabled(false);
        }

        // CONRBB
        if (originalValueMap.get(CONRBB) == null) {
            return false;
        }

        CONRBBText.setText((String) originalValueMap.get(CONRBB));

        // PRNRBB
        if (originalValueMap.get(PRNRBB) == null) {
            return false;
        }

        PRNRBBText.setText((String) originalValueMap.get(PRNRBB));

        // TELRBB
        if (originalValueMap.get(TELRBB) == null) {
            return false;
        }

        TELRBBText.setText((String) originalValueMap.get(TELRBB));

        // EMAIBB
        if (originalValueMap.get(EMAIBB) == null) {
            return false;
        }

        EMAIBBText.setText((String) originalValueMap.get(EMAIBB));

        // ANNRBB
        if (originalValueMap.get(ANNRBB) == null) {
            return false;
        }

        ANNRBBText.setValue(originalValueMap.get(ANNRBB));

        // STATBB
        if (originalValueMap.get(STATBB) == null) {
            return false;
        }

        // Enum.valueOf needs the stored code to be exactly a constant name, and an unknown code
        // throws IllegalArgumentException. The combo item is then found by description. If none
        // matches, indexOf gives -1 and select leaves the combo unchanged.
        StateLettersIntent selectedDesc = StateLettersIntent.valueOf((String) originalValueMap.get(STATBB));

        STATBBCombo.select(STATBBCombo.indexOf(selectedDesc.getDescription()));
        // DTINBB
        if (originalValueMap.get(DTINBB) == null) {
            return false;
        }

            // For DTINBB and DTFIBB a null entry ends the load, unlike the other dates. The radios
            // become usable only when LTRTBB is "I". For any other value all six DTINBB and DTFIBB
            // controls are disabled while the radio still shows whether a date is stored. Example:
            // LTRTBB "I" with DTINBB "0" enables both radios, selects NO and leaves the chooser
            // disabled until SI is clicked.
            String date = String.valueOf(originalValueMap.get(DTINBB));
            Integer[] dtinbb = UIUtils.fromObjectDateToBigDecimalDate(originalValueMap.get(DTINBB));
            if
                  (date.equals("0")) {
                if (originalValueMap.get(LTRTBB).equals("I")) {
                    DTINBB_NO.setEnabled(true);
                    DTINBB_SI.setEnabled(true);
                    DTINBB_NO.setSelection(true);
                    DTINBB_SI.setSelection(false);                   
                    DTINBBText.setEnabled(false);
                }
                else {                	
                DTINBB_NO.setEnabled(false);
                DTINBB_SI.setEnabled(false);
                DTFIBB_NO.setEnabled(false);
                DTFIBB_SI.setEnabled(false);
                DTINBBText.setEnabled(false);
                DTFIBBText.setEnabled(false);
                DTINBB_NO.setSelection(true);
                DTINBB_SI.setSelection(false);
                }

            } else {
                if (originalValueMap.get(LTRTBB).equals("I")) {
                DTINBB_SI.setEnabled(true);
                DTINBB_NO.setEnabled(true);
                DTINBB_SI.setSelection(true);
                DTINBB_NO.setSelection(false);
                DTINBBText.setEnabled(true);
                Calendar cal = Calendar.getInstance(ConnectionFactory.getInstance().getCurrentISeriesConnection().getProfile().getLocale());
                cal.set(dtinbb[0], dtinbb[1], dtinbb[2]);
                DTINBBText.setValue(cal.getTime());
                }
                else {
                DTINBB_NO.setEnabled(false);
                DTINBB_SI.setEnabled(false);
                DTFIBB_NO.setEnabled(false);
                DTFIBB_SI.setEnabled(false);
                DTINBBText.setEnabled(false);
                DTFIBBText.setEnabled(false);   
                DTINBB_SI.setSelection(true);
                DTINBB_NO.setSelection(false);
                Calendar cal = Calendar.getInstance(ConnectionFactory.getInstance().getCurrentISeriesConnection().getProfile().getLocale());
                cal.set(dtinbb[0], dtinbb[1], dtinbb[2]);
                DTINBBText.setValue(cal.getTime());
				}

            }
        // DTFIBB
        if (originalValueMap.get(DTFIBB) == null) {
            return false;
        }

        	// Mirrors the DTINBB block. Its branches for LTRTBB other than "I" disable the DTINBB
        	// controls again, so those six controls end up disabled whichever block ran last.
        	String datef = String.valueOf(originalValueMap.get(DTFIBB));
            Integer[] dtfibb = UIUtils.fromObjectDateToBigDecimalDate(originalValueMap.get(DTFIBB));
            if
                  (datef.equals("0")) {
                if (originalValueMap.get(LTRTBB).equals("I")) {
                DTFIBB_NO.setEnabled(true);
                DTFIBB_SI.setEnabled(true);
                DTFIBB_NO.setSelection(true);
                DTFIBB_SI.setSelection(false);
                DTFIBBText.setEnabled(false);
                }
                else {
                DTINBB_NO.setEnabled(false);
                DTINBB_SI.setEnabled(false);
                DTFIBB_NO.setEnabled(false);
                DTFIBB_SI.setEnabled(false);
                DTINBBText.setEnabled(false);
                DTFIBBText.setEnabled(false);  
                DTFIBB_NO.setSelection(true);
                DTFIBB_SI.setSelection(false);
                }

            } else {
                if (originalValueMap.get(LTRTBB).equals("I")) {
                DTFIBB_SI.setEnabled(true);
                DTFIBB_NO.setEnabled(true);
                DTFIBB_SI.setSelection(true);
                DTFIBB_NO.setSelection(false);
                DTFIBBText.setEnabled(true);
                Calendar cal = Calendar.getInstance(ConnectionFactory.getInstance().getCurrentISeriesConnection().getProfile().getLocale());
                cal.set(dtfibb[0], dtfibb[1], dtfibb[2]);
                DTFIBBText.setValue(cal.getTime());
                }
                else {
                DTINBB_NO.setEnabled(false);
                DTINBB_SI.setEnabled(false);
                DTFIBB_NO.setEnabled(false);
                DTFIBB_SI.setEnabled(false);
                DTINBBText.setEnabled(false);
                DTFIBBText.setEnabled(false);  
                DTFIBB_SI.setSelection(true);
                DTFIBB_NO.setSelection(false);
                Calendar cal = Calendar.getInstance(ConnectionFactory.getInstance().getCurrentISeriesConnection().getProfile().getLocale());
                cal.set(dtfibb[0], dtfibb[1], dtfibb[2]);
                DTFIBBText.setValue(cal.getTime());
				}

            }
        

        return true;
    }

    //
    // Abilita campi in modifica/consultazione
    //
    protected void abilField() {
        // The state comes from the combo's text, not from originalValueMap. fromString maps the
        // description back to the constant. The combo is disabled, so its text is the item that
        // loadData selected.
        StateLettersIntent stateLetters = StateLettersIntent.fromString(STATBBCombo.getText());

        String state = stateLetters.name();

        if (state.equals("E") || state.equals("A")) {
            if (state.equals("A")) {           	
                // IM01BB is editable when FLDOBB differs from DOGANA or when both stored amounts
                // are zero, since && binds tighter than ||. IMFIBB also needs FLDOBB equal to
                // DOGANA. Examples: FLDOBB 1 with both amounts 0 opens both; FLDOBB 1 with IM01BB
                // 500 opens neither; FLDOBB 2 opens IM01BB only.
                boolean abilitaImpOpp = !originalValueMap.get(FLDOBB).equals(DOGANA) || ((BigDecimal)originalValueMap.get(IM01BB)).compareTo(BigDecimal.ZERO)==0 && ((BigDecimal)originalValueMap.get(IMFIBB)).compareTo(BigDecimal.ZERO)==0;
                IM01BBText.getControl().setEditable(abilitaImpOpp);
                IM01BBText.getControl().setEnabled(abilitaImpOpp);
                boolean abilitaImpOcc = originalValueMap.get(FLDOBB).equals(DOGANA) && abilitaImpOpp;
                IMFIBBText.getControl().setEditable(abilitaImpOcc);
                IMFIBBText.getControl().setEnabled(abilitaImpOcc);
            }
            
            else {
            	// In state E the amounts are editable only when LTRTBB is "I". The DTINBB and
            	// DTFIBB radios keep the enablement that loadData gave them.
            	if (originalValueMap.get("LTRTBB").equals("I")) {
                IMFIBBText.getControl().setEditable(true);
                IMFIBBText.getControl().setEnabled(true);
                IM01BBText.getControl().setEditable(true);
                IM01BBText.getControl().setEnabled(true);
            	}
            	else {
            	IMFIBBText.getControl().setEditable(false);
                IMFIBBText.getControl().setEnabled(false);
                IM01BBText.getControl().setEditable(false);
                IM01BBText.getControl().setEnabled(false);	
            	}
            }

            DIINBBText.setEnabled(true);
            NUP1BBText.getControl().setEnabled(false);
            NUP1BBText.getControl().setEditable(false);
            NUP2BBText.getControl().setEnabled(false);
            NUP2BBText.getControl().setEditable(false);
            DSARBBText.setEnabled(true);
            DSARBBText.setEditable(true);
            // PRT1BB and PRT2BB follow the DIINBB box, as its listener does.
            if (DIINBBText.getSelection()) {
                PRT1BBText.getControl().setEditable(true);
                PRT1BBText.getControl().setEnabled(true);

                PRT2BBText.getControl().setEditable(true);
                PRT2BBText.getControl().setEnabled(true);
            } else {
                PRT1BBText.getControl().setEditable(false);
                PRT1BBText.getControl().setEnabled(false);

                PRT2BBText.getControl().setEditable(false);
                PRT2BBText.getControl().setEnabled(false);
            }
        } else if (state.equals("I") || state.equals("C")) {
            IM01BBText.getControl().setEditable(false);
            IM01BBText.getControl().setEnabled(false);
            IMFIBBText.getControl().setEditable(false);
            IMFIBBText.getControl().setEnabled(false);
            DIINBBText.setEnabled(false);
            PRT1BBText.getControl().setEditable(false);
            PRT1BBText.getControl().setEnabled(false);
            PRT2BBText.getControl().setEditable(false);
            PRT2BBText.getControl().setEnabled(false);
            NUP1BBText.getControl().setEnabled(true);
            NUP1BBText.getControl().setEditable(true);
            NUP2BBText.getControl().setEnabled(true);
            NUP2BBText.getControl().setEditable(true);
            DSARBBText.setEnabled(false);
            DSARBBText.setEditable(false);         
            DTINBB_NO.setEnabled(false);
            DTINBB_SI.setEnabled(false);
            DTFIBB_NO.setEnabled(false);
            DTFIBB_SI.setEnabled(false);
            DTINBBText.setEnabled(false);
            DTFIBBText.setEnabled(false);
        } else {
            IM01BBText.getControl().setEditable(false);
            IM01BBText.getControl().setEnabled(false);
            IMFIBBText.getControl().setEditable(false);
            IMFIBBText.getControl().setEnabled(false);
            DIINBBText.setEnabled(false);
            PRT1BBText.getControl().setEditable(false);
            PRT1BBText.getControl().setEnabled(false);
            PRT2BBText.getControl().setEditable(false);
            PRT2BBText.getControl().setEnabled(false);
            NUP1BBText.getControl().setEnabled(false);
            NUP1BBText.getControl().setEditable(false);
            NUP2BBText.getControl().setEnabled(false);
            NUP2BBText.getControl().setEditable(false);
            DSARBBText.setEnabled(false);
            DSARBBText.setEditable(false);
            DTINBB_NO.setEnabled(false);
            DTINBB_SI.setEnabled(false);
            DTFIBB_NO.setEnabled(false);
            DTFIBB_SI.setEnabled(false);
            DTINBBText.setEnabled(false);
            DTFIBBText.setEnabled(false);
        }

        // The delete action is enabled only for state C or I, and only while NUP2BB is null or
        // equals new BigDecimal(0), a comparison that includes scale. Both branches come down to
        // that rule.
        if (originalValueMap.get(STATBB).equals("C")) {
            ((ActionContributionItem) getViewSite().getActionBars().getToolBarManager().find(DELETE)).getAction().setEnabled(originalValueMap.get(STATBB).equals("C") && (originalValueMap.get(NUP2BB) == null || originalValueMap.get(NUP2BB).equals(new BigDecimal(0))));
        } else {
            ((ActionContributionItem) getViewSite().getActionBars().getToolBarManager().find(DELETE)).getAction().setEnabled(originalValueMap.get(STATBB).equals("I") && (originalValueMap.get(NUP2BB) == null || originalValueMap.get(NUP2BB).equals(new BigDecimal(0))));
        }
    }

    public void setFocus() {

    }

    private boolean checkData() {
        MessageBox mb = new MessageBox(Display.getCurrent().getActiveShell(), SWT.ICON_ERROR | SWT.OK);

        if (((originalValueMap.get(STATBB).equals("I") || originalValueMap.get(STATBB).equals("C")) && existsNr2())) {
            mb.setText(this.getTitle());
            mb.setMessage("Utilizzare un altro numero di parte 2");
            mb.open();
            return false;
        }
        
        else if (originalValueMap.get(STATBB).equals("A") && originalValueMap.get(FLDOBB).equals(DOGANA)) {
        	// compareTo ignores scale, so 0 and 0.00 both count as zero here.
        	BigDecimal importoOperazione = UIUtils.toBigDecimal(IM01BBText.getValue());
            BigDecimal importoOccorrenza = UIUtils.toBigDecimal(IMFIBBText.getValue());
            if (importoOperazione.compareTo(BigDecimal.ZERO)!=0 && importoOccorrenza.compareTo(BigDecimal.ZERO)!=0) {
            	mb.setText(this.getTitle());
                mb.setMessage("Inserire o l'importo operazione o l'importo fino a occorrenza");
                mb.open();
                return false;            	
            }
        }

        return true;
    }

    //
    // Salvataggio
    //
    private void persist() {
        PreparedStatement st = null;

        // There is nothing to write unless a widget, copied by isDirty, differs from the loaded
        // row.
        if (!isDirty()) {
            return;
        }

        try {
            String sql = null;
            if ((originalValueMap.get(IM01BB).equals(updatedValueMap.get(IM01BB)) && originalValueMap.get(IMFIBB).equals(updatedValueMap.get(IMFIBB))) || !originalValueMap.get(STATBB).equals("A")) {
                // State E writes DIINBB, PRT1BB, PRT2BB, both DTIN and DTFI dates, both amounts
                // and the description, plus UTENBB, DATABB and MANUBB "S". STATBB is not changed.
                if (originalValueMap.get(STATBB).equals("E")) {
                    // Solo Letture Emitte
                    sql = new StringBuilder("UPDATE ").append(SqlLibrary.getInstance().getFileLibraryName("CGI15B0F")).append(" set DIINBB = ?, PRT1BB = ?, PRT2BB = ?, UTENBB = ?, DATABB = ?, MANUBB = ?, DTINBB = ?, DTFIBB = ?, IM01BB = ?, IMFIBB = ?, DSARBB = ? WHERE LTRTBB = ? and NPROBB = ?").toString();

                    // PRT and amount values that are null are written as 0. DIINBB, the dates and
                    // NPROBB always have entries because videoToDbExchange sets them.
                    st = StatementFactory.newPreparedStatement(sql);

                    //Diinbb
                    st.setBigDecimal(1, new BigDecimal(String.valueOf(updatedValueMap.get(DIINBB))));

                    //Prt1bb
                    if (updatedValueMap.get(PRT1BB) == null) {
                        st.setBigDecimal(2, new BigDecimal(0));
                    } else {
                        st.setBigDecimal(2, new BigDecimal(String.valueOf(updatedValueMap.get(PRT1BB))));
                    }

                    //Prt2bb
                    if (updatedValueMap.get(PRT2BB) == null) {
                        st.setBigDecimal(3, new BigDecimal(0));
                    } else {
                        st.setBigDecimal(3, new BigDecimal(String.valueOf(updatedValueMap.get(PRT2BB))));
                    }

                    // Utenbb
                    st.setString(4, ConnectionFactory.getInstance().getCurrentISeriesConnection().getCurrentUser());

                    // Databb
                    st.setBigDecimal(5, UIUtils.fromDateToBigDecimal(null));

                    // Manubb
                    st.setString(6, "S");
                    
                    //dtinbb
                    st.setBigDecimal(7, new BigDecimal(String.valueOf(updatedValueMap.get(DTINBB))));
                    
                    //dtfibb
                    st.setBigDecimal(8, new BigDecimal(String.valueOf(updatedValueMap.get(DTFIBB))));

                    //Im01bb
                    if (updatedValueMap.get(IM01BB) == null) {
                        st.setBigDecimal(9, new BigDecimal(0));
                    } else {
                        st.setBigDecimal(9, new BigDecimal(String.valueOf(updatedValueMap.get(IM01BB))));
                    }
                    
                    //Imfibb
                    if (updatedValueMap.get(IMFIBB) == null) {
                        st.setBigDecimal(10, new BigDecimal(0));
                    } else {
                        st.setBigDecimal(10, new BigDecimal(String.valueOf(updatedValueMap.get(IMFIBB))));
                    }
                    
                    //Dsarbb
                    st.setString(11, (String) updatedValueMap.get(DSARBB));

                    //Ltrtbb
                    st.setString(12, (String) updatedValueMap.get(LTRTBB));

                    //Nprobb
                    st.setBigDecimal(13, new BigDecimal(String.valueOf(updatedValueMap.get(NPROBB))));

                } else if (originalValueMap.get(STATBB).equals("I") || originalValueMap.get(STATBB).equals("C")) {

                    sql = new StringBuilder("UPDATE ").append(SqlLibrary.getInstance().getFileLibraryName("CGI15B0F")).append(" set STATBB =  ?, NUP1BB = ?, NUP2BB = ?, UTENBB = ?, DATABB = ?, MANUBB = ? WHERE LTRTBB = ? and NPROBB = ?").toString();

                    st = StatementFactory.newPreparedStatement(sql);


                    if ((updatedValueMap.get(NUP1BB) != null) && (updatedValueMap.get(NUP2BB) != null) && (!(updatedValueMap.get(NUP1BB).toString().equals("")) || !(updatedValueMap.get(NUP2BB).toString().equals(""))) && (!(updatedValueMap.get(NUP1BB).toString().equals("0")) || !(updatedValueMap.get(NUP2BB).toString().equals("0")))) {
                        //Statbb
                        st.setString(1, "C");

                        //Nup1bb
                        if (updatedValueMap.get(NUP1BB) == null) {
                            st.setBigDecimal(2, new BigDecimal(0));
                        } else {
                            st.setBigDecimal(2, new BigDecimal(updatedValueMap.get(NUP1BB).toString()));
                        }

                        //Nup2bb
                        if (updatedValueMap.get(NUP2BB) == null) {
                            st.setBigDecimal(3, new BigDecimal(0));
                        } else {
                            st.setBigDecimal(3, new BigDecimal(updatedValueMap.get(NUP2BB).toString()));
                        }

                    } else if (((updatedValueMap.get(NUP1BB) == null || updatedValueMap.get(NUP1BB).toString().equals("0")) && (updatedValueMap.get(NUP2BB) == null || updatedValueMap.get(NUP2BB).toString().equals("0")))) {
                        //Statbb
                        st.setString(1, "I");

                        //Nup1bb
                        if (updatedValueMap.get(NUP1BB) == null) {
                            st.setBigDecimal(2, new BigDecimal(0));
                        } else {
                            st.setBigDecimal(2, new BigDecimal(updatedValueMap.get(NUP1BB).toString()));
                        }

                        //Nup2bb
                        if (updatedValueMap.get(NUP2BB) == null) {
                            st.setBigDecimal(3, new BigDecimal(0));
                        } else {
                            st.setBigDecimal(3, new BigDecimal(updatedValueMap.get(NUP2BB).toString()));
                        }

                    } else if (((updatedValueMap.get(NUP1BB) != null && !updatedValueMap.get(NUP1BB).toString().equals("0")) || (updatedValueMap.get(NUP2BB) != null && !updatedValueMap.get(NUP2BB).toString().equals("0")))) {
                        //Statbb
                        st.setString(1, "C");

                        //Nup1bb
                        if (updatedValueMap.get(NUP1BB) == null) {
                            st.setBigDecimal(2, new BigDecimal(0));
                        } else {
                            st.setBigDecimal(2, new BigDecimal(updatedValueMap.get(NUP1BB).toString()));
                        }

                        //Nup2bb
                        if (updatedValueMap.get(NUP2BB) == null) {
                            st.setBigDecimal(3, new BigDecimal(0));
                        } else {
                            st.setBigDecimal(3, new BigDecimal(updatedValueMap.get(NUP2BB).toString()));
                        }
                    }

                    // Utenbb
                    st.setString(4, ConnectionFactory.getInstance().getCurrentISeriesConnection().getCurrentUser());

                    // Databb
                    st.setBigDecimal(5, UIUtils.fromDateToBigDecimal(null));

                    // Manubb
                    st.setString(6, "S");

                    //Ltrtbb
                    st.setString(7, (String) updatedValueMap.get(LTRTBB));

                    //Nprobb
                    st.setBigDecimal(8, new BigDecimal(String.valueOf(updatedValueMap.get(NPROBB))));

                }
            } else {
                // A changed amount in state A writes both amounts, the description and the two
                // dates, sets STATBB to E and adds the same three stamps.
                sql = new StringBuilder("UPDATE ").append(SqlLibrary.getInstance().getFileLibraryName("CGI15B0F")).append(" set IM01BB = ?, IMFIBB = ?, DSARBB = ?, STATBB = ?, UTENBB = ?, DATABB = ?, MANUBB = ?, DTINBB = ?, DTFIBB = ? WHERE LTRTBB = ? and NPROBB = ?").toString();

                st = StatementFactory.newPreparedStatement(sql);

                // Im01bb
                st.setBigDecimal(1, updatedValueMap.get(IM01BB) == null ? new BigDecimal(0) : new BigDecimal(String.valueOf(updatedValueMap.get(IM01BB))));

                // Imfibb
                st.setBigDecimal(2, updatedValueMap.get(IMFIBB) == null ? new BigDecimal(0) : new BigDecimal(String.valueOf(updatedValueMap.get(IMFIBB))));

                // Dsarbb
                st.setString(3, (String) updatedValueMap.get(DSARBB));

                // Statbb
                st.setString(4, "E");

                // Utenbb
                st.setString(5, ConnectionFactory.getInstance().getCurrentISeriesConnection().getCurrentUser());

                // Databb
                Calendar.getInstance().getTime();
                st.setBigDecimal(6, UIUtils.fromDateToBigDecimal(null));

                // Manubb
                st.setString(7, "S");
                
                //dtinbb
                st.setBigDecimal(8, new BigDecimal(String.valueOf(updatedValueMap.get(DTINBB))));
                
                //dtfibb
                st.setBigDecimal(9, new BigDecimal(String.valueOf(updatedValueMap.get(DTFIBB))));
                
                // Ltrtbb
                st.setString(10, (String) updatedValueMap.get(LTRTBB));

                // Nprobb
                st.setBigDecimal(11, new BigDecimal(String.valueOf(updatedValueMap.get(NPROBB))));
            }

            if (st != null) {
                st.execute();
            }

        } catch (SQLException e) {
            // persist returns normally after this message, so SaveAction still clears
            // updatedValueMap and reloads, and the form shows the stored row again.
            MessageBox mb = new MessageBox(Display.getCurrent().getActiveShell(), SWT.OK);
            mb.setText(this.getTitle());
            mb.setMessage("Errore durante il salvataggio dei dati");
            mb.open();
            e.printStackTrace();
        } finally {
            StatementFactory.close(st);
        }
    }

    /**
     * The monitor is not used, and SaveAction passes null.
     */
    public void doSave(IProgressMonitor monitor) {
        persist();
    }

    public void doSaveAs() {
    }

    /**
     * Every call refreshes updatedValueMap from the widgets, so each time the workbench asks for
     * the dirty state that map is rewritten. Before any row has been read it returns false without
     * touching the widgets.
     */
    public boolean isDirty() {
        boolean isDirty = false;

        if (originalValueMap == null) {
            return false;
        }
        videoToDbExchange();

        // Only keys present in both maps count. The widgets were just copied into updatedValueMap,
        // so edits not yet saved make the view dirty. Objects.equals needs equal types as well as
        // equal values.
        for (Map.Entry < String, Object > dataValue: originalValueMap.entrySet()) {
            String key = dataValue.getKey();

            if (updatedValueMap != null && updatedValueMap.containsKey(key)) {
                if (!Objects.equals(dataValue.getValue(), updatedValueMap.get(key))) {
                    isDirty = true;
                    break;
                }
            }
        }

        return isDirty;
    }

    public boolean isSaveAsAllowed() {
        return false;
    }

    /**
     * Always true, so the workbench asks promptToSaveOnClose when the view closes.
     */
    public boolean isSaveOnCloseNeeded() {
        return true;
    }

    /**
     * Asks only when isDirty finds a change, and maps the SWT button to the matching
     * ISaveablePart2 code. A clean view returns DEFAULT. On YES the workbench calls doSave, which
     * does not run checkData.
     */
    public int promptToSaveOnClose() {
        if (isDirty()) {
            MessageBox mb = new MessageBox(Display.getCurrent().getActiveShell(), SWT.YES | SWT.NO | SWT.CANCEL);

            mb.setText(this.getTitle());
            mb.setMessage("Il contenuto è stato modificato. Salvare?");

            switch (mb.open()) {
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
     * Sets the key for the next loadData and reads nothing itself.
     */
    protected void setValLoadData(String ltrtbb, BigDecimal nprobb) {
        valLTRTBB = ltrtbb;
        valNPROBB = nprobb;
    }

    /**
     * Reads the row for valLTRTBB and valNPROBB into a local HashMap, so originalValueMap is
     * replaced only after every column has been read. No row, or a SQLException, returns false and
     * keeps the old map. Only the first matching row is used.
     */
    private boolean dbToVideoExchange() {
        Map < String, Object > tempMap = new HashMap < String, Object > ();
        PreparedStatement st = null;
        ResultSet rs = null;
        try {
            String where = " where LTRTBB = ? and NPROBB = ?";

            // The jOOQ SELECT is rendered as plain text, and a WHERE clause with two JDBC
            // placeholders is appended and bound below.
            st = StatementFactory.newPreparedStatement(buildReadQuery().getSQL().concat(where));
            st.setString(1, valLTRTBB);
            st.setBigDecimal(2, valNPROBB);

            rs = st.executeQuery();

            // Text columns are trimmed so that fixed-width padding matches the trimmed widget text
            // that videoToDbExchange produces. Date columns are stored untrimmed.
            if (rs.next()) {
                //Ltrtbb
                tempMap.put(LTRTBB, rs.getString(LTRTBB).trim());

                //Nprobb
                tempMap.put(NPROBB, rs.getString(NPROBB).trim());

                //Diinbb
                tempMap.put(DIINBB, rs.getBigDecimal(DIINBB));

                //Prt1b
                tempMap.put(PRT1BB, rs.getBigDecimal(PRT1BB));

                //Prt2bb
                tempMap.put(PRT2BB, rs.getBigDecimal(PRT2BB));

                //Im01bb
                tempMap.put(IM01BB, rs.getBigDecimal(IM01BB));

                //Imfibb
                tempMap.put(IMFIBB, rs.getBigDecimal(IMFIBB));

                //Cadibb
                tempMap.put(CADIBB, rs.getBigDecimal(CADIBB));

                //Espobb
                tempMap.put(ESPOBB, rs.getBigDecimal(ESPOBB));

                //Ceinbb
                tempMap.put(CEINBB, rs.getBigDecimal(CEINBB));

                //Cesmbb
                tempMap.put(CESMBB, rs.getBigDecimal(CESMBB));

                //Opasbb
                tempMap.put(OPASBB, rs.getBigDecimal(OPASBB));

                //Opstbb
                tempMap.put(OPSTBB, rs.getBigDecimal(OPSTBB));

                //Intebb
                tempMap.put(INTEBB, rs.getString(INTEBB).trim());

                //Dtimbb
                tempMap.put(DTIMBB, rs.getString(DTIMBB));

                //Nufobb
                tempMap.put(NUFOBB, rs.getBigDecimal(NUFOBB));

                //Nup1bb
                tempMap.put(NUP1BB, rs.getBigDecimal(NUP1BB));

                //Nup2bb
                tempMap.put(NUP2BB, rs.getBigDecimal(NUP2BB));

                //Dsarbb
                tempMap.put(DSARBB, rs.getString(DSARBB).trim());

                //Cdfibb
                tempMap.put(CDFIBB, rs.getString(CDFIBB).trim());

                //Cognbb
                tempMap.put(COGNBB, rs.getString(COGNBB).trim());

                //Nomebb
                tempMap.put(NOMEBB, rs.getString(NOMEBB).trim());

                //Denobb
                tempMap.put(DENOBB, rs.getString(DENOBB).trim());

                //Pivabb
                tempMap.put(PIVABB, rs.getString(PIVABB).trim());

                //Comnbb
                tempMap.put(COMNBB, rs.getString(COMNBB).trim());

                //Pronbb
                tempMap.put(PRONBB, rs.getString(PRONBB).trim());

                //Dtnabb
                tempMap.put(DTNABB, rs.getString(DTNABB));

                //Sessbb
                tempMap.put(SESSBB, rs.getString(SESSBB).trim());

                //Cdfrbb
                tempMap.put(CDFRBB, rs.getString(CDFRBB).trim());

                //Cdfdbb
                tempMap.put(CDFDBB, rs.getString(CDFDBB).trim());

                //Cdcrbb
                tempMap.put(CDCRBB, rs.getBigDecimal(CDCRBB));

                //Cogrbb
                tempMap.put(COGRBB, rs.getString(COGRBB).trim());

                //Nomrbb
                tempMap.put(NOMRBB, rs.getString(NOMRBB).trim());

                //Sesrbb
                tempMap.put(SESRBB, rs.getString(SESRBB).trim());

                //Dtnrbb
                tempMap.put(DTNRBB, rs.getString(DTNRBB));

                //Conrbb
                tempMap.put(CONRBB, rs.getString(CONRBB).trim());

                //Prnrbb
                tempMap.put(PRNRBB, rs.getString(PRNRBB).trim());

                //Telrbb
                tempMap.put(TELRBB, rs.getString(TELRBB).trim());

                //Emaibb
                tempMap.put(EMAIBB, rs.getString(EMAIBB).trim());

                //Annrbb
                tempMap.put(ANNRBB, rs.getBigDecimal(ANNRBB));

                //Statbb
                tempMap.put(STATBB, rs.getString(STATBB).trim());
                
                //dtinbb
                tempMap.put(DTINBB, rs.getString(DTINBB));
                
                //dtfibb
                tempMap.put(DTFIBB, rs.getString(DTFIBB));
                
                //fldobb
                tempMap.put(FLDOBB, rs.getInt(FLDOBB));
            } else {
                return false;
            }

        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        } finally {
            StatementFactory.close(rs, st);
        }

        // Wrapped unmodifiable so that readers of the map cannot change the loaded row.
        originalValueMap = Collections.unmodifiableMap(tempMap);

        return true;
    }

    /**
     * Copies every widget into updatedValueMap under the same keys as the loaded row, replacing
     * earlier entries. The map object is never replaced, only cleared by SaveAction. Text is
     * trimmed like the values read, numbers are the formatters' values, and dates become "0" or
     * yyyyMMdd text.
     */
    private void videoToDbExchange() {
    	// A new SimpleDateFormat on each call. Its yyyyMMdd pattern gives eight digits that
    	// persist turns into a number with new BigDecimal.
    	SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        //Ltrtbb
        updatedValueMap.put(LTRTBB, LTRTBBText.getText().trim());

        //Nprobb
        updatedValueMap.put(NPROBB, NPROBBText.getText().trim());

        //Diinbb
        if (DIINBBText.getSelection()) {
            // Checkboxes are stored as BigDecimal 1 or 0, as read from the row, so an unchanged box
            // compares equal in isDirty. persist converts them through String.valueOf.
            updatedValueMap.put(DIINBB, BigDecimal.ONE);
        } else {
            updatedValueMap.put(DIINBB, BigDecimal.ZERO);
        }

        //Prt1bb
        updatedValueMap.put(PRT1BB, PRT1BBText.getValue());

        //Prt2bb
        updatedValueMap.put(PRT2BB, PRT2BBText.getValue());

        //Im01bb
        updatedValueMap.put(IM01BB, IM01BBText.getValue());

        //Imfibb
        updatedValueMap.put(IMFIBB, IMFIBBText.getValue());

        //Cadibb
        if (CADIBBText.getSelection()) {
            updatedValueMap.put(CADIBB, BigDecimal.ONE);
        } else {
            updatedValueMap.put(CADIBB, BigDecimal.ZERO);
        }

        //Espobb
        if (ESPOBBText.getSelection()) {
            updatedValueMap.put(ESPOBB, BigDecimal.ONE);
        } else {
            updatedValueMap.put(ESPOBB, BigDecimal.ZERO);
        }

        //Ceinbb
        if (CEINBBText.getSelection()) {
            updatedValueMap.put(CEINBB, BigDecimal.ONE);
        } else {
            updatedValueMap.put(CEINBB, BigDecimal.ZERO);
        }

        //Cesmbb
        if (CESMBBText.getSelection()) {
            updatedValueMap.put(CESMBB, BigDecimal.ONE);
        } else {
            updatedValueMap.put(CESMBB, BigDecimal.ZERO);
        }

        //Opasbb
        if (OPASBBText.getSelection()) {
            updatedValueMap.put(OPASBB, BigDecimal.ONE);
        } else {
            updatedValueMap.put(OPASBB, BigDecimal.ZERO);
        }

        //Opstbb
        if (OPSTBBText.getSelection()) {
            updatedValueMap.put(OPSTBB, BigDecimal.ONE);
        } else {
            updatedValueMap.put(OPSTBB, BigDecimal.ZERO);
        }

        //Intebb
        updatedValueMap.put(INTEBB, INTEBBText.getText().trim());

        //Dtimbb
        if (DTIMBB_NO.getSelection()) {
            // A date is stored as "0" both when NO is chosen and when SI is chosen with an empty
            // chooser.
            updatedValueMap.put(DTIMBB, "0");
        } else if (DTIMBBText.getValue() != null) {
            updatedValueMap.put(DTIMBB, sdf.format(DTIMBBText.getValue()));
        } else {
            updatedValueMap.put(DTIMBB, "0");
        }

        //Nufobb
        updatedValueMap.put(NUFOBB, NUFOBBText.getValue());

        //Nup1bb
        updatedValueMap.put(NUP1BB, NUP1BBText.getValue());

        //Nup2bb
        updatedValueMap.put(NUP2BB, NUP2BBText.getValue());

        //Dsarbb
        updatedValueMap.put(DSARBB, DSARBBText.getText().trim());

        //Cdfibb
        updatedValueMap.put(CDFIBB, CDFIBBText.getText().trim());

        //Cognbb
        updatedValueMap.put(COGNBB, COGNBBText.getText().trim());

        //Nomebb
        updatedValueMap.put(NOMEBB, NOMEBBText.getText().trim());

        //Denobb
        updatedValueMap.put(DENOBB, DENOBBText.getText().trim());

        //Pivabb
        updatedValueMap.put(PIVABB, PIVABBText.getText().trim());

        //Comnbb
        updatedValueMap.put(COMNBB, COMNBBText.getText().trim());

        //Pronbb
        updatedValueMap.put(PRONBB, PRONBBText.getText().trim());

        //Dtnabb
        if (DTNABB_NO.getSelection()) {
            updatedValueMap.put(DTNABB, "0");
        } else if (DTNABBText.getValue() != null) {
            updatedValueMap.put(DTNABB, sdf.format(DTNABBText.getValue()));
        } else {
            updatedValueMap.put(DTNABB, "0");
        }

        //Sessbb
        updatedValueMap.put(SESSBB, SESSBBText.getText().trim());

        //Cdfrbb
        updatedValueMap.put(CDFRBB, CDFRBBText.getText().trim());

        //Cdfdbb
        updatedValueMap.put(CDFDBB, CDFDBBText.getText().trim());

        //Cdcrbb
        updatedValueMap.put(CDCRBB, CDCRBBText.getValue());

        //Cogrbb
        updatedValueMap.put(COGRBB, COGRBBText.getText().trim());

        //Nomrbb
        updatedValueMap.put(NOMRBB, NOMRBBText.getText().trim());

        //Sesrbb
        updatedValueMap.put(SESRBB, SESRBBText.getText().trim());

        //Dtnrbb
        if (DTNRBB_NO.getSelection()) {
            updatedValueMap.put(DTNRBB, "0");
        } else if (DTNRBBText.getValue() != null) {
            updatedValueMap.put(DTNRBB, sdf.format(DTNRBBText.getValue()));
        } else {
            updatedValueMap.put(DTNRBB, "0");
        }

        //Conrbb
        updatedValueMap.put(CONRBB, CONRBBText.getText().trim());

        //Prnrbb
        updatedValueMap.put(PRNRBB, PRNRBBText.getText().trim());

        //Telrbb
        updatedValueMap.put(TELRBB, TELRBBText.getText().trim());

        //Emaibb
        updatedValueMap.put(EMAIBB, EMAIBBText.getText().trim());

        //Annrbb
        updatedValueMap.put(ANNRBB, ANNRBBText.getValue());

        //Statbb
        // The combo shows the description; its code is kept, as read from the row.
        StateLettersIntent state = StateLettersIntent.fromString(STATBBCombo.getText().trim());
        updatedValueMap.put(STATBB, state == null ? "" : state.name());
        
        //Dtinbb
        if (DTINBB_NO.getSelection()) {
            updatedValueMap.put(DTINBB, "0");
        } else if (DTINBBText.getValue() != null) {
            updatedValueMap.put(DTINBB, sdf.format(DTINBBText.getValue()));
        } else {
            updatedValueMap.put(DTINBB, "0");
        }
        
        //Dtfibb
        if (DTFIBB_NO.getSelection()) {
            updatedValueMap.put(DTFIBB, "0");
        } else if (DTFIBBText.getValue() != null) {
            updatedValueMap.put(DTFIBB, sdf.format(DTFIBBText.getValue()));
        } else {
            updatedValueMap.put(DTFIBB, "0");
        }
    }

    /**
     * Selects the 44 columns the form uses from the table name that SqlLibrary gives for CGI15B0F.
     * dbToVideoExchange reads them by name, so their order here does not matter.
     */
    protected Select < Record > buildReadQuery() {
        Table < Record > companyData = table(SqlLibrary.getInstance().getFileLibraryName("CGI15B0F"));

        Select < Record > s = f.select(field(LTRTBB), field(NPROBB), field(DIINBB), field(PRT1BB), field(PRT2BB), field(IM01BB), field(IMFIBB), field(CADIBB), field(ESPOBB), field(CEINBB), field(CESMBB), field(OPASBB), field(OPSTBB), field(INTEBB), field(DTIMBB), field(NUFOBB), field(NUP1BB), field(NUP2BB), field(CDFIBB), field(COGNBB), field(NOMEBB), field(DENOBB), field(PIVABB), field(COMNBB), field(PRONBB), field(DTNABB), field(SESSBB), field(CDFRBB), field(CDFDBB), field(CDCRBB), field(COGRBB), field(NOMRBB), field(SESRBB), field(DTNRBB), field(CONRBB), field(PRNRBB), field(TELRBB), field(EMAIBB), field(ANNRBB), field(STATBB), field(DTINBB), field(DTFIBB), field(DSARBB), field(FLDOBB)).from(companyData);

        return s;
    }

    //METODO CONTROLLO ESISTENZA NUMERO 2
    private boolean existsNr2() {
        String sql = null;
        PreparedStatement st = null;
        ResultSet rs = null;

        boolean exist = false;

        if (NUP1BBText.getValue() != null && NUP2BBText.getValue() != null && (!(NUP1BBText.getValue().toString().equals("")) || !(NUP2BBText.getValue().toString().equals(""))) && (!(NUP1BBText.getValue().toString().equals("0")) || !(NUP2BBText.getValue().toString().equals("0")))) {
            try {
                sql = new StringBuilder("SELECT COUNT(*) FROM ").append(SqlLibrary.getInstance().getFileLibraryName("CGI15B0F")).append(" WHERE NUFOBB = ? AND NUP1BB = ? AND NUP2BB = ?").toString();

                st = StatementFactory.newPreparedStatement(sql);

                //NUFOBB
                st.setBigDecimal(1, new BigDecimal(NUFOBBText.getValue().toString()));
                
                //NUP1BB
                st.setBigDecimal(2, new BigDecimal(NUP1BBText.getValue().toString()));

                //NUP2BB
                st.setBigDecimal(3, new BigDecimal(NUP2BBText.getValue().toString()));

                rs = st.executeQuery();

                // COUNT(*) yields one row, and the loop keeps its result.
                while (rs.next()) {
                    exist = rs.getInt(1) != 0;
                }

                return exist;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                StatementFactory.close(rs, st);
            }
        } else {
            return false;
        }

        return exist;
    }

    private void deleteLIWaste() {
        String sql = null;
        PreparedStatement st = null;

        try {
            // This resets the discarded letter to state E and zeroes NUFOBB, DTESBB and both
            // part-2 numbers. The row is keyed by the values shown in the form. Errors, including
            // a non-numeric NPROBB text, are shown and printed.
            sql = new StringBuilder("UPDATE ").append(SqlLibrary.getInstance().getFileLibraryName("CGI15B0F")).append(" SET NUFOBB = ?, DTESBB = ?, NUP1BB = ?, NUP2BB = ?, STATBB = ?  WHERE LTRTBB = ? AND NPROBB = ? ").toString();

            st = StatementFactory.newPreparedStatement(sql);

            //Nufobb
            st.setBigDecimal(1, new BigDecimal(0));

            //Dtesbb
            st.setBigDecimal(2, new BigDecimal(0));

            //Nup1bb
            st.setBigDecimal(3, new BigDecimal(0));

            //Nup2bb
            st.setBigDecimal(4, new BigDecimal(0));

            //Statbb
            st.setString(5, "E");

            //Ltrtbb
            st.setString(6, LTRTBBText.getText());

            //Nprobb
            st.setBigDecimal(7, new BigDecimal(NPROBBText.getText()));

            st.executeUpdate();
        } catch (Exception e) {
            MessageBox mb = new MessageBox(Display.getCurrent().getActiveShell(), SWT.OK);
            mb.setText(this.getTitle());
            mb.setMessage("Errore durante l'eliminazione della lettera");
            mb.open();
            e.printStackTrace();
        } finally {
            StatementFactory.close(st);
        }
    }
}
