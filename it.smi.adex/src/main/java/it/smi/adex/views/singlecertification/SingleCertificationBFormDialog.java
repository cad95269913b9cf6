/*
 * A read-only form dialog that shows one record of CGU15B0F, picked by the key ANFOBB, TPINBB,
 * NUFOBB. createContents builds the widget tree from XWT. loadWidgets then finds each named
 * control and disables it, and a scrolled composite is wired to a resize adapter that keeps the
 * content width. Callers set the key with setValLoadData and then call loadData. loadData runs
 * dbToVideoExchange to fill valueMap from the first matching row, then copies each value into its
 * widget. The column-name constants, the widget fields, the key fields and valueMap are shared by
 * these steps. createContents must run before loadData, because loadData writes into the widgets
 * that loadWidgets looked up.
 */
package it.smi.adex.views.singlecertification;

import it.smi.adex.utils.StringUtils;
import it.smi.adex.utils.UIUtils;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.e4.xwt.XWT;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.jooq.Record;
import org.jooq.SQLDialect;
import org.jooq.Select;
import org.jooq.Table;
import org.jooq.impl.Factory;

public class SingleCertificationBFormDialog extends TrayDialog {
    /**
     * Each constant is used three ways: as the XWT element name in loadWidgets, as the result set
     * column label in dbToVideoExchange, and as the valueMap key in loadData. Its value must
     * therefore match both the XWT element and the table column.
     */
    protected final String CDFIBB = "CDFIBB";
    protected final String FANNBB = "FANNBB";
    protected final String FSOSBB = "FSOSBB";
    protected final String COGNBB = "COGNBB";
    protected final String NOMEBB = "NOMEBB";
    protected final String DENOBB = "DENOBB";
    protected final String EMAIBB = "EMAIBB";
    protected final String TELRBB = "TELRBB";
    protected final String CDFRBB = "CDFRBB";
    protected final String CDCRBB = "CDCRBB";
    protected final String COGRBB = "COGRBB";
    protected final String NOMRBB = "NOMRBB";
    protected final String CDFDBB = "CDFDBB";
    protected final String EECCBB = "EECCBB";
    protected final String CSCPBB = "CSCPBB";

    protected Text CDFIBBText;
    protected Button FANNBBText;
    protected Button FSOSBBText;
    protected Text COGNBBText;
    protected Text NOMEBBText;
    protected Text DENOBBText;
    protected Text EMAIBBText;
    protected Text TELRBBText;
    protected Text CDFRBBText;
    protected Text CDCRBBText;
    protected Text COGRBBText;
    protected Text NOMRBBText;
    protected Text CDFDBBText;
    protected Text EECCBBText;
    protected Button CSCPBBButton;
    
    //Query builder
    protected Factory f = new Factory(SQLDialect.DB2);
    
    //Insieme di valori
    private Map<String, Object> valueMap;
    
    /**
     * These default key values are what dbToVideoExchange binds if setValLoadData was never
     * called.
     */
    protected BigDecimal valANFOBB = new BigDecimal(0);
    protected String valTPINBB = "";
    protected BigDecimal valNUFOBB = new BigDecimal(0);
    
    /**
     * Resizes the content of a ScrolledComposite to its viewport width, but never below minWidth.
     * Below that width the content keeps minWidth and the composite has to scroll horizontally.
     */
    static class DefaultFormControlAdapter extends ControlAdapter {
        private final int minWidth;

        DefaultFormControlAdapter(final int minWidth) {
            this.minWidth = minWidth;
        }

        /**
         * Computes the content height for the available width, so text can wrap and the vertical
         * scroll range follows the window size.
         */
        public void controlResized(ControlEvent e) {
            ScrolledComposite sc = (ScrolledComposite) e.widget;
            Composite content = (Composite) sc.getContent();
            Point scSize = sc.getSize();
            Point initial = content.computeSize(SWT.DEFAULT, SWT.DEFAULT);
            // If the natural height is taller than the viewport, a vertical bar is showing and its
            // width is taken off. For example, with a viewport 350 wide, a 17-pixel bar and a
            // 1-pixel border, the width hint is 350 - 17 - 2 = 331.
            if (initial.y > scSize.y) {
                initial = content.computeSize(scSize.x - sc.getVerticalBar().getSize().x - sc.getBorderWidth() * 2, SWT.DEFAULT);
            } else {
                initial = content.computeSize(scSize.x - sc.getBorderWidth() * 2, SWT.DEFAULT);
            }
            if (initial.x < minWidth) {
                // If the width falls below the minimum, it is raised to the minimum. With minWidth
                // 250, a computed width of 200 becomes 250.
                initial.x = minWidth;
            }
            content.setSize(initial);
            // The content is laid out again after setSize, so its children move to fit the new
            // bounds.
            content.layout();
        }
    }

    public SingleCertificationBFormDialog(Shell parentShell) {
        super(parentShell);
    }
    
    protected Control createContents(Composite parent) {

        // Creo la composite principale con la xwt
        parent.setLayout(new FillLayout());
        // The whole dialog content comes from the XWT definition tied to this class, and the
        // controls are later found in it by element name.
        Control viewCtrl = UIUtils.createWidgetFromXWT(parent, SingleCertificationBFormDialog.class);
        // The widget fields are filled here, so loadData can only run after createContents.
        loadWidgets(viewCtrl);
        
        // 250 pixels is the narrowest the form content is allowed to become before horizontal
        // scrolling takes over.
        ControlListener defFormCtrlAdap = new DefaultFormControlAdapter( 250);
        
        Composite cmp = (Composite) XWT.findElementByName(viewCtrl, "layoutComposite");
        ScrolledComposite scmp = (ScrolledComposite) XWT.findElementByName(viewCtrl, "scrLayoutComposite");
        scmp.setContent(cmp);
        // The minimum size is the content's preferred size, so scrollbars appear when the window
        // is smaller than that.
        scmp.setMinSize(cmp.computeSize(SWT.DEFAULT, SWT.DEFAULT));
        scmp.addControlListener(defFormCtrlAdap);
        return parent;
    }
    
    /**
     * Each lookup is cast to the widget type the field declares. FANNBB, FSOSBB and CSCPBB are
     * buttons, and every other name is a text field, so the XWT definition must use those widget
     * types.
     */
    private void loadWidgets(Control viewControl) {
        CDFIBBText = (Text) XWT.findElementByName(viewControl, CDFIBB);
        FANNBBText = (Button) XWT.findElementByName(viewControl, FANNBB);
        
        FSOSBBText = (Button) XWT.findElementByName(viewControl, FSOSBB);
        COGNBBText = (Text) XWT.findElementByName(viewControl, COGNBB);
        NOMEBBText = (Text) XWT.findElementByName(viewControl, NOMEBB);
        
        
        DENOBBText = (Text) XWT.findElementByName(viewControl, DENOBB);
        EMAIBBText = (Text) XWT.findElementByName(viewControl, EMAIBB);
        TELRBBText = (Text) XWT.findElementByName(viewControl, TELRBB);
        
        CDFRBBText = (Text) XWT.findElementByName(viewControl, CDFRBB);
        
        CDCRBBText = (Text) XWT.findElementByName(viewControl, CDCRBB);
        COGRBBText = (Text) XWT.findElementByName(viewControl, COGRBB);
        
        NOMRBBText = (Text) XWT.findElementByName(viewControl, NOMRBB);
        CSCPBBButton = (Button) XWT.findElementByName(viewControl, CSCPBB);
        
        CDFDBBText = (Text) XWT.findElementByName(viewControl, CDFDBB);
        EECCBBText = (Text) XWT.findElementByName(viewControl, EECCBB);
        
        // Every control is disabled, so the form only displays data and the user cannot edit it.
        CDFIBBText.setEnabled(false);
        FANNBBText.setEnabled(false);
        FSOSBBText.setEnabled(false);
        
        COGNBBText.setEnabled(false);
        NOMEBBText.setEnabled(false);
        DENOBBText.setEnabled(false);
        EMAIBBText.setEnabled(false);
        TELRBBText.setEnabled(false);
        CDFRBBText.setEnabled(false);
        CDCRBBText.setEnabled(false);
        COGRBBText.setEnabled(false);
        NOMRBBText.setEnabled(false);
        
        CSCPBBButton.setEnabled(false);
        
        CDFDBBText.setEnabled(false);
        EECCBBText.setEnabled(false);
    }
    
    /**
     * Returns false if no row matches the key, or at the first column whose value is null. In the
     * null case, the widgets filled before that column keep their new values and the later ones
     * are left unchanged. Returns true only when all fifteen values were shown.
     */
    protected boolean loadData() {
        final boolean haveRecord = dbToVideoExchange();
        if (!haveRecord) {
            return false;
        }
        //Dati anagrafici
        if (valueMap.get(CDFIBB) == null) {
            return false;
        }
        CDFIBBText.setText((String) valueMap.get(CDFIBB));
        if (valueMap.get(FANNBB) == null) {
            return false;
        }
        // Flags are stored as numbers: intValue() == 1 checks the box. For example, 1 is checked,
        // while 0 and 2 are unchecked, and 1.7 truncates to 1 and is checked.
        FANNBBText.setSelection(((BigDecimal) valueMap.get(FANNBB)).intValue() == 1);
        
        if (valueMap.get(FSOSBB) == null) {
            return false;
        }
        FSOSBBText.setSelection(((BigDecimal) valueMap.get(FSOSBB)).intValue() == 1);
        
        if (valueMap.get(COGNBB) == null) {
            return false;
        }
        COGNBBText.setText((String) valueMap.get(COGNBB));
        
        if (valueMap.get(NOMEBB) == null) {
            return false;
        }
        NOMEBBText.setText((String) valueMap.get(NOMEBB));
        
        if (valueMap.get(DENOBB) == null) {
            return false;
        }
        DENOBBText.setText((String) valueMap.get(DENOBB));
        
        if (valueMap.get(EMAIBB) == null) {
            return false;
        }
        EMAIBBText.setText((String) valueMap.get(EMAIBB));
        
        if (valueMap.get(TELRBB) == null) {
            return false;
        }
        TELRBBText.setText((String) valueMap.get(TELRBB));
        
        //Dati rappresentante legale
        if (valueMap.get(CDFRBB) == null) {
            return false;
        }
        CDFRBBText.setText((String) valueMap.get(CDFRBB));
        
        if (valueMap.get(CDCRBB) == null) {
            return false;
        }
        CDCRBBText.setText((String) valueMap.get(CDCRBB));
        
        if (valueMap.get(COGRBB) == null) {
            return false;
        }
        COGRBBText.setText((String) valueMap.get(COGRBB));
        
        if (valueMap.get(NOMRBB) == null) {
            return false;
        }
        NOMRBBText.setText((String) valueMap.get(NOMRBB));
        
        if (valueMap.get(CSCPBB) == null) {
            return false;
        }
        CSCPBBButton.setSelection(((BigDecimal) valueMap.get(CSCPBB)).intValue() == 1);
        
        //Dati CAA
        if (valueMap.get(CDFDBB) == null) {
            return false;
        }
        CDFDBBText.setText((String) valueMap.get(CDFDBB));
        
        if (valueMap.get(EECCBB) == null) {
            return false;
        }
        EECCBBText.setText((String) valueMap.get(EECCBB));
        
        return true;
    }
    
    /**
     * Sets the key that the next loadData call reads. It must be called before loadData for any
     * record other than the default key.
     */
    protected void setValLoadData(BigDecimal anfobb, String tpinbb, BigDecimal nufobb) {
        valANFOBB = anfobb;
        valTPINBB = tpinbb;
        valNUFOBB = nufobb;
    }
    
    /**
     * Builds the SQL from buildReadQuery plus a where clause on the three key columns and reads
     * only the first row. Text columns are passed through StringUtils.trim, and the flag columns
     * are kept as BigDecimal.
     */
    private boolean dbToVideoExchange() {
       final Map<String, Object> tempMap =  new HashMap<String, Object>(); 
        
        PreparedStatement st = null;
        ResultSet rs = null;
        
        try {
            //condizione
            final String where = " where ANFOBB = ? and TPINBB = ? and NUFOBB = ?";
            // The jOOQ query is only rendered to SQL text here. The where clause is appended as a
            // string so that the three key values can be bound as JDBC parameters.
            st = StatementFactory.newPreparedStatement(buildReadQuery().getSQL().concat(where));
            st.setBigDecimal(1, valANFOBB);
            st.setString(2, valTPINBB);
            st.setBigDecimal(3, valNUFOBB);
            rs = st.executeQuery();
            // With no matching row, the method returns false and valueMap keeps its earlier value.
            if (!rs.next()) {
                return false;
            }
            //Cose da mettere sui campi.
            //Dati anagrafici
            tempMap.put(CDFIBB, StringUtils.trim(rs.getString(CDFIBB)));
            // Flag columns are stored without conversion, and loadData later casts them to
            // BigDecimal and compares intValue with 1.
            tempMap.put(FANNBB, rs.getBigDecimal(FANNBB));
            tempMap.put(FSOSBB, rs.getBigDecimal(FSOSBB));
            tempMap.put(COGNBB, StringUtils.trim(rs.getString(COGNBB)));
            tempMap.put(NOMEBB, StringUtils.trim(rs.getString(NOMEBB)));
            tempMap.put(DENOBB, StringUtils.trim(rs.getString(DENOBB)));
            tempMap.put(EMAIBB, StringUtils.trim(rs.getString(EMAIBB)));
            tempMap.put(TELRBB, StringUtils.trim(rs.getString(TELRBB)));
            
            //Dati rappresentante legale
            tempMap.put(CDFRBB, StringUtils.trim(rs.getString(CDFRBB)));
            tempMap.put(CDCRBB, StringUtils.trim(rs.getString(CDCRBB)));
            tempMap.put(COGRBB, StringUtils.trim(rs.getString(COGRBB)));
            tempMap.put(NOMRBB, StringUtils.trim(rs.getString(NOMRBB)));
            tempMap.put(CSCPBB, rs.getBigDecimal(CSCPBB));
            
            //Dati CAA
            tempMap.put(CDFDBB, StringUtils.trim(rs.getString(CDFDBB)));
            tempMap.put(EECCBB, StringUtils.trim(rs.getString(EECCBB)));
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            // Runs on every path, so the result set and statement are released whether a row was
            // found or not.
            StatementFactory.close(rs, st);
        }
        // Each call that gets here replaces the whole map with a read-only view, so loadData
        // always reads one consistent snapshot.
        valueMap = Collections.unmodifiableMap(tempMap);
        return true;
    }

    protected Control createDialogArea(Composite parent) {
        return parent;
    }

    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, "Ok", true);
    }

    protected void okPressed() {
        super.okPressed();
    }
    
    protected Point getInitialSize() {
        // A fixed starting size of 350 by 480. At that width the content stays above the 250
        // minimum, even after the scroll bar is taken off.
        return new Point(350, 480);
    }
    
    /**
     * Selects every column of CGU15B0F, qualified by the library name that SqlLibrary resolves. f
     * renders the query in the DB2 dialect, and subclasses can override this method to read from
     * another source.
     */
    protected Select<Record> buildReadQuery() {
        final Table<Record> table = Factory.table(SqlLibrary.getInstance().getFileLibraryName("CGU15B0F"));
        return f.selectFrom(table);
    }
}
