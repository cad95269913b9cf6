/*
 * Shows a single database row, read-only, in a resizable dialog whose widgets are built from an
 * XWT description. The caller first stores the four key values with setValLoadData. It then calls
 * loadData after the contents exist. loadData runs dbToVideoExchange, which renders the SELECT
 * from buildReadQuery, appends a where clause made from those keys, and copies the first row into
 * an unmodifiable valueMap. loadData then pushes each map entry into the widget that loadWidgets
 * looked up. A nested resize listener keeps the scrolled content fitted to the visible width, with
 * a floor of 250 pixels.
 */
package it.smi.adex.views.mod770;

import it.smi.adex.utils.StringUtils;
import it.smi.adex.utils.UIUtils;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.e4.xwt.XWT;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.jface.window.Window;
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

public class Mod770BFormDialog extends TrayDialog {
	
	/**
	 * Each constant serves three roles: the XWT element name in loadWidgets, the result-set column
	 * in dbToVideoExchange, and the key into valueMap, so renaming one affects all three.
	 */
	protected final String CDFIBB = "CDFIBB";
	protected final String DICOBB = "DICOBB";
	protected final String DIINBB = "DIINBB";
	protected final String COGNBB = "COGNBB";
	protected final String NOMEBB = "NOMEBB";
	protected final String DENOBB = "DENOBB";
	protected final String EMAIBB = "EMAIBB";
	protected final String TELRBB = "TELRBB";
	protected final String CDFRBB = "CDFRBB";
	protected final String CDCRBB = "CDCRBB";
	protected final String COGRBB = "COGRBB";
	protected final String NOMRBB = "NOMRBB";
	protected final String CDDIBB = "CDDIBB";
		    
    protected Text CDFIBBText;
    /**
     * DICOBB and DIINBB are buttons, not text fields; loadData sets their selection from a numeric
     * column.
     */
    protected Button DICOBBText;
    protected Button DIINBBText;
    protected Text COGNBBText;
    protected Text NOMEBBText;
    protected Text DENOBBText;
    protected Text EMAIBBText;
    protected Text TELRBBText;
    protected Text CDFRBBText;
    protected Text CDCRBBText;
    protected Text COGRBBText;
    protected Text NOMRBBText;
    protected Text CDDIBBText;
    /**
     * Used only to render SELECT text in the DB2 dialect; the query itself runs through plain JDBC
     * in dbToVideoExchange.
     */
    protected Factory f = new Factory(SQLDialect.DB2);
    /**
     * Stays null until dbToVideoExchange runs; loadData reads it only after that call succeeds.
     */
    private Map<String, Object> valueMap;
    
    /**
     * Key values for the where clause; they default to zero and empty strings until setValLoadData
     * replaces them.
     */
    protected BigDecimal valANFOBB = new BigDecimal(0);
    protected String valORSEBB = "";
    protected String valTPINBB = "";
    protected BigDecimal valNUFOBB = new BigDecimal(0);
	
	static class DefaultFormControlAdapter extends ControlAdapter {
		private final int minWidth;
		DefaultFormControlAdapter(int minWidth) {
			super();
			this.minWidth = minWidth;
		}
		
		/**
		 * Sizes the content to the scrolled area's current width and lets its height follow from
		 * that width, so long forms scroll vertically instead of horizontally.
		 */
		public void controlResized(ControlEvent e) {
			// Area sizes
			final ScrolledComposite sc = (ScrolledComposite)e.widget;
			Composite content = (Composite)sc.getContent();
	        Point scSize = sc.getSize();
	        Point initial = content.computeSize(SWT.DEFAULT, SWT.DEFAULT);

	        // When the natural height exceeds the visible height, a vertical bar will take space,
	        // so its width is subtracted. For example, width 400, bar 17 and border 1 give 400 -
	        // 17 - 2 = 381 pixels for the content.
	        if (initial.y > scSize.y) {
	        	initial = content.computeSize(scSize.x - sc.getVerticalBar().getSize().x - sc.getBorderWidth()*2, SWT.DEFAULT);
	        } else {
	        	initial = content.computeSize(scSize.x - sc.getBorderWidth()*2, SWT.DEFAULT);
	        }

	        // Below the minimum width the content stops shrinking and the scrolled area scrolls
	        // horizontally instead.
	        if (initial.x < minWidth) {
	    		initial.x = minWidth;
	    	}

	        content.setSize(initial);
	        content.layout();
		}	
	}

    public Mod770BFormDialog(Shell parentShell) {
        // Mandatory
    	super(parentShell);
        // RESIZE is added to the inherited style so the user can resize the shell, which fires the
        // resize listener.
        setShellStyle(getShellStyle() | SWT.RESIZE);
    }
    
    protected Control createContents(Composite parent) {
    	Composite c = parent;

    	// Mandatory
        c.setLayout(new FillLayout());        
    	// Builds the widget tree from the XWT resource tied to this class; loadWidgets and the
    	// name lookups below depend on it.
    	Control viewCtrl = UIUtils.createWidgetFromXWT(c, Mod770BFormDialog.class);
        loadWidgets(viewCtrl);
        
    	final ControlListener defFormCtrlAdap = new DefaultFormControlAdapter(250);

    	// Area card principale
    	Composite cmp = (Composite)XWT.findElementByName(viewCtrl, "layoutComposite");
        // Area Scroll
        ScrolledComposite scmp = (ScrolledComposite)XWT.findElementByName(viewCtrl, "scrLayoutComposite");
        scmp.setContent(cmp);
        // The minimum size is the content's natural size, so scrolling starts once the area is
        // smaller than that.
        scmp.setMinSize(cmp.computeSize(SWT.DEFAULT, SWT.DEFAULT));
        scmp.addControlListener(defFormCtrlAdap);
        
    	return parent;
    }
	
    /**
     * Finds each widget by its XWT name and casts it. A name absent from the XWT yields null, and
     * the matching setEnabled call then throws. All widgets are disabled, so the dialog only
     * displays data.
     */
    private void loadWidgets(Control viewControl) {
        CDFIBBText = (Text)XWT.findElementByName(viewControl, CDFIBB);
        DICOBBText = (Button)XWT.findElementByName(viewControl, DICOBB);
        DIINBBText = (Button)XWT.findElementByName(viewControl, DIINBB);
        COGNBBText = (Text)XWT.findElementByName(viewControl, COGNBB);
        NOMEBBText = (Text)XWT.findElementByName(viewControl, NOMEBB);
        DENOBBText = (Text)XWT.findElementByName(viewControl, DENOBB);
        EMAIBBText = (Text)XWT.findElementByName(viewControl, EMAIBB);
        TELRBBText = (Text)XWT.findElementByName(viewControl, TELRBB);
        CDFRBBText = (Text)XWT.findElementByName(viewControl, CDFRBB);
        CDCRBBText = (Text)XWT.findElementByName(viewControl, CDCRBB);
        COGRBBText = (Text)XWT.findElementByName(viewControl, COGRBB);
        NOMRBBText = (Text)XWT.findElementByName(viewControl, NOMRBB);
        CDDIBBText = (Text)XWT.findElementByName(viewControl, CDDIBB);
        
        CDFIBBText.setEnabled(false);
    	DICOBBText.setEnabled(false);
    	DIINBBText.setEnabled(false);
    	COGNBBText.setEnabled(false);
    	NOMEBBText.setEnabled(false);
    	DENOBBText.setEnabled(false);
    	EMAIBBText.setEnabled(false);
    	TELRBBText.setEnabled(false);
    	CDFRBBText.setEnabled(false);
    	CDCRBBText.setEnabled(false);
    	COGRBBText.setEnabled(false);
    	NOMRBBText.setEnabled(false);
    	CDDIBBText.setEnabled(false);
    }
    
    /**
     * Returns false when no row matches or at the first null column. Widgets filled before that
     * column keep their new text, so a false result can leave the form partly filled.
     */
    protected boolean loadData() {
    		boolean haveRecord = dbToVideoExchange();
    		if (!haveRecord)
    			return false;
    			
    		if (valueMap.get(CDFIBB) == null) return false;
    		CDFIBBText.setText((String)valueMap.get(CDFIBB));
    		if (valueMap.get(DICOBB) == null) return false;
    		// Only an integer part of exactly 1 selects the button. For example, 1 or 1.00 selects
    		// it, while 0 or 2 clears it.
    		DICOBBText.setSelection(((BigDecimal)valueMap.get(DICOBB)).intValue()==1);
    		if (valueMap.get(DIINBB) == null) return false;
    		DIINBBText.setSelection(((BigDecimal)valueMap.get(DIINBB)).intValue()==1);
    		if (valueMap.get(COGNBB) == null) return false;
    		COGNBBText.setText((String)valueMap.get(COGNBB));
    		if (valueMap.get(NOMEBB) == null) return false;
    		NOMEBBText.setText((String)valueMap.get(NOMEBB));
    		if (valueMap.get(DENOBB) == null) return false;
    		DENOBBText.setText((String)valueMap.get(DENOBB));
    		if (valueMap.get(EMAIBB) == null) return false;
    		EMAIBBText.setText((String)valueMap.get(EMAIBB));
    		if (valueMap.get(TELRBB) == null) return false;
    		TELRBBText.setText((String)valueMap.get(TELRBB));
    		if (valueMap.get(CDFRBB) == null) return false;
    		CDFRBBText.setText((String)valueMap.get(CDFRBB));
    		if (valueMap.get(CDCRBB) == null) return false;
    		CDCRBBText.setText((String)valueMap.get(CDCRBB));
    		if (valueMap.get(COGRBB) == null) return false;
    		COGRBBText.setText((String)valueMap.get(COGRBB));
    		if (valueMap.get(NOMRBB) == null) return false;
    		NOMRBBText.setText((String)valueMap.get(NOMRBB));
    		if (valueMap.get(CDDIBB) == null) return false;
    		CDDIBBText.setText((String)valueMap.get(CDDIBB));
			
	        return true;
	    }
    
    /**
     * Only stores the keys; nothing is queried until loadData runs.
     */
    protected void setValLoadData(BigDecimal anfobb, String orsebb, String tpinbb, BigDecimal nufobb)
    {
    	valANFOBB = anfobb;
    	valORSEBB = orsebb;
    	valTPINBB = tpinbb;
    	valNUFOBB = nufobb;
	}

    // Doubles single quotes so the value stays inside its SQL string literal
    private static String escapeSql(String value) {
    	return value == null ? null : value.replace("'", "''");
    }
        
    private boolean dbToVideoExchange(){
		Map<String, Object> tempMap = new HashMap<String, Object>();
	    Statement st = null;
	    ResultSet rs = null;
	    
	    try {
	    	st = StatementFactory.newReadOnlyStatement();
	    	// Numbers are appended through BigDecimal.toString and strings are quoted after
	    	// escaping. For example, 2016, "O", "I" and 1 give " where ANFOBB = 2016 and ORSEBB =
	    	// 'O' and TPINBB = 'I' and NUFOBB = 1".
	    	String where = new StringBuilder(" where ")
			.append("ANFOBB = ").append(valANFOBB).append(" and ")
			.append("ORSEBB = '").append(escapeSql(valORSEBB)).append("' and ")
            .append("TPINBB = '").append(escapeSql(valTPINBB)).append("' and ")
            .append("NUFOBB = ").append(valNUFOBB).toString();
	    	rs = st.executeQuery(buildReadQuery().getSQL().concat(where));

	    	// Only the first matching row is read; any further rows are ignored.
	    	if (!rs.next()) return false;

	    	// Text columns are trimmed through StringUtils.trim, while the two flag columns stay
	    	// BigDecimal for the equals-1 test in loadData.
	    	tempMap.put(CDFIBB, StringUtils.trim(rs.getString(CDFIBB)));
	    	tempMap.put(DICOBB, rs.getBigDecimal(DICOBB));
	    	tempMap.put(DIINBB, rs.getBigDecimal(DIINBB));
	    	tempMap.put(COGNBB, StringUtils.trim(rs.getString(COGNBB)));
	    	tempMap.put(NOMEBB, StringUtils.trim(rs.getString(NOMEBB)));
	    	tempMap.put(DENOBB, StringUtils.trim(rs.getString(DENOBB)));
	    	tempMap.put(EMAIBB, StringUtils.trim(rs.getString(EMAIBB)));
	    	tempMap.put(TELRBB, StringUtils.trim(rs.getString(TELRBB)));
	    	tempMap.put(CDFRBB, StringUtils.trim(rs.getString(CDFRBB)));
            tempMap.put(CDCRBB, StringUtils.trim(rs.getString(CDCRBB)));
            tempMap.put(COGRBB, StringUtils.trim(rs.getString(COGRBB)));
            tempMap.put(NOMRBB, StringUtils.trim(rs.getString(NOMRBB)));
            tempMap.put(CDDIBB, StringUtils.trim(rs.getString(CDDIBB)));
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
        	// Closes the result set and statement on every path, including the early return when
        	// no row exists.
        	StatementFactory.close(rs, st);
        }
        // Wrapping the map prevents later code from changing the loaded values.
        valueMap = Collections.unmodifiableMap(tempMap);

        return true;
	}
    
    @Override
    protected Control createDialogArea(Composite parent) {
        // Returns the parent without adding anything; all widgets come from the XWT tree in
        // createContents.
        return parent;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, Window.OK, "Ok", true);
    }

    @Override
    protected void okPressed() {
    super.okPressed();
    }
    
    @Override
    protected Point getInitialSize() {
		// Fixed initial size of 400 by 450 pixels; the shell stays resizable.
		return new Point(400, 450);
    }
	
    protected Select<Record> buildReadQuery() {
		// The table name comes from SqlLibrary for the file code shown, and the query selects
		// every column of that table.
		final Table<Record> table = Factory.table(SqlLibrary.getInstance().getFileLibraryName("C770B16F"));
    	return f.selectFrom(table);
    }
}
