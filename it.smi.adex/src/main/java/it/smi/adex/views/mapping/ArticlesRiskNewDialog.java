/*
 * Lets the user add one row for a single article code to the table that SqlLibrary resolves for
 * "FTPEY55F". createDialogArea builds the controls from an XWT definition and binds the text
 * fields by name through loadWidgets. It also sets up a scrolled area whose content width follows
 * the dialog through DefaultFormControlAdapter. okPressed checks the required fields and reads the
 * article's highest PRORIGA to pick the next row number. It then inserts the row and closes only
 * when every step succeeds. Each failure shows a message box and returns, which keeps the dialog
 * open with its values.
 */
package it.smi.adex.views.mapping;

import it.smi.adex.utils.UIUtils;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.eclipse.e4.xwt.XWT;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class ArticlesRiskNewDialog extends Dialog {

    /**
     * The article code every inserted row is written under and shown in the header label. The
     * constructor sets it once.
     */
    private String articolo;

	protected Label testatina;
    /**
     * Bound by loadWidgets using the element names in the constants below. These fields stay null
     * until createDialogArea has run.
     */
    protected Text IDTIPOText;
    protected Text SCHUNDGText;
    protected Text CDUNDGText;
    protected Text DENTECHText;
    protected Text CATEGORText;
    protected Text IDCLASSEText;               
    

    /**
     * Names the XWT elements looked up in loadWidgets. The insert statement lists its columns
     * separately.
     */
    protected final String IDTIPO  = "IDTIPO";
    protected final String SCHUNDG = "SCHUNDG";    
    protected final String CDUNDG  = "CDUNDG";
    protected final String DENTECH = "DENTECH";    
    protected final String CATEGOR = "CATEGOR";
    protected final String IDCLASSE = "IDCLASSE";


	/**
	 * Built once when the class is initialised, so SqlLibrary must already resolve "FTPEY55F" at
	 * that point. The column order here fixes the parameter indexes bound in okPressed.
	 */
	private static String insertQuery = String.format("insert into %1$s (CDARTIC, PRORIGA, IDTIPO, SCHUNDG, CDUNDG, DENTECH, CATEGOR, IDCLASSE) " +
			  "values (?, ?, ?, ?, ?, ?, ?, ?)",
            SqlLibrary.getInstance().getFileLibraryName("FTPEY55F"));
	
	/**
	 * MAX yields one row with a null value when the article has no rows yet, and okPressed turns
	 * that into row number 0.
	 */
	private static String progQuery = new StringBuilder("SELECT MAX(PRORIGA) FROM ").append(SqlLibrary.getInstance().getFileLibraryName("FTPEY55F"))
	.append(" WHERE CDARTIC = ?").toString();
	
	   
	
    public ArticlesRiskNewDialog(Shell parentShell, String articolo) {

        super(parentShell);
        setShellStyle(getShellStyle() | SWT.RESIZE);
        this.articolo = articolo;
    }

    @Override
    protected Point getInitialSize() {
        Point initialSize = super.getInitialSize();
        // Enlarges the default size by 70 pixels in width and 10 in height, so 400x300 becomes
        // 470x310.
        return new Point(initialSize.x + 70, initialSize.y + 10);
    }

    /**
     * Resize listener that makes the scrolled content as wide as the visible area, so it wraps
     * instead of scrolling sideways. It never lets the content get narrower than minWidth.
     */
    static class DefaultFormControlAdapter extends ControlAdapter {

        private final int minWidth;

        DefaultFormControlAdapter(int minWidth) {

            super();
            this.minWidth = minWidth;
        }

        public void controlResized(ControlEvent e) {

            ScrolledComposite sc = (ScrolledComposite) e.widget;
            Composite content = (Composite) sc.getContent();
            Point scSize = sc.getSize();
            Point initial = content.computeSize(SWT.DEFAULT, SWT.DEFAULT);

            // If the content's natural height overflows the viewport, the vertical bar takes up
            // width, so its width and both borders are subtracted. With width 400, bar 17 and
            // border 1 this gives 381; when the content fits, only the borders count, giving 398.
            if (initial.y > scSize.y) {
                initial = content.computeSize((scSize.x - sc.getVerticalBar().getSize().x - (sc.getBorderWidth() * 2)), SWT.DEFAULT);
            }
            else {
                initial = content.computeSize((scSize.x - (sc.getBorderWidth() * 2)), SWT.DEFAULT);
            }

            // A narrower result is raised to minWidth, so 200 becomes 250 with the adapter built
            // in createDialogArea, and horizontal scrolling covers the rest.
            if (initial.x < minWidth) {
                initial.x = minWidth;
            }

            content.setSize(initial);
            content.layout();
        }
    }
    
    private void loadWidgets(Control viewControl) {

        testatina = (Label)XWT.findElementByName(viewControl, "testatina");
        testatina.setText("Articolo: " + articolo);        
        IDTIPOText = (Text)XWT.findElementByName(viewControl, IDTIPO);
        SCHUNDGText = (Text)XWT.findElementByName(viewControl, SCHUNDG);
        CDUNDGText = (Text)XWT.findElementByName(viewControl, CDUNDG);
        DENTECHText = (Text)XWT.findElementByName(viewControl, DENTECH);
        CATEGORText = (Text)XWT.findElementByName(viewControl, CATEGOR);
        IDCLASSEText = (Text)XWT.findElementByName(viewControl, IDCLASSE);
    }

    @Override
    protected Control createDialogArea(Composite parent) {

    	// Creates the controls from the XWT definition tied to this class. loadWidgets must run
    	// after this call so its lookups find them.
    	Control viewCtrl = UIUtils.createWidgetFromXWT(parent, ArticlesRiskNewDialog.class);
        GridData gridDataLayout = new GridData(GridData.FILL, GridData.FILL, true, true);
        viewCtrl.setLayoutData(gridDataLayout);
        loadWidgets(viewCtrl);
        
        ControlListener defFormCtrlAdap = new DefaultFormControlAdapter(250);                    
        Composite cmp = (Composite) XWT.findElementByName(viewCtrl, "layoutComposite");
        ScrolledComposite scmp = (ScrolledComposite) XWT.findElementByName(viewCtrl, "scrLayoutComposite");
        scmp.setContent(cmp);
        // The minimum size is the content's natural size at creation, so scroll bars appear once
        // the dialog is shrunk below it.
        scmp.setMinSize(cmp.computeSize(SWT.DEFAULT, SWT.DEFAULT));
        scmp.addControlListener(defFormCtrlAdap);

        return viewCtrl;
    }

    @Override
    protected void configureShell(Shell newShell) {

        super.configureShell(newShell);
        newShell.setText("Rischio articoli - nuovo");
    }

    @Override
    protected void okPressed() {

        
        // Only these three fields are required. The checks use trimmed text, but the untrimmed
        // text is what gets inserted. Each failure focuses the field and returns before any
        // database access.
        if (SCHUNDGText.getText().trim().isEmpty() ) {
			SCHUNDGText.setFocus();
			final MessageBox errorBox = new MessageBox(Display.getCurrent().getActiveShell(), SWT.ICON_ERROR | SWT.OK);
			errorBox.setText("Errore");
			errorBox.setMessage("Campo obbligatorio");
			errorBox.open();
			return;

		}        
        if (CDUNDGText.getText().trim().isEmpty() ) {
			CDUNDGText.setFocus();
			final MessageBox errorBox = new MessageBox(Display.getCurrent().getActiveShell(), SWT.ICON_ERROR | SWT.OK);
			errorBox.setText("Errore");
			errorBox.setMessage("Campo obbligatorio");
			errorBox.open();
			return;

		}
        if (IDCLASSEText.getText().trim().isEmpty() ) {
			IDCLASSEText.setFocus();
			final MessageBox errorBox = new MessageBox(Display.getCurrent().getActiveShell(), SWT.ICON_ERROR | SWT.OK);
			errorBox.setText("Errore");
			errorBox.setMessage("Campo obbligatorio");
			errorBox.open();
			return;

		}
      
        PreparedStatement ps = null;
        PreparedStatement progStatement = null;
    	ResultSet rs = null ;
        BigDecimal progRiga = BigDecimal.ZERO; 

        try {        

           // The next row number is one above the article's current maximum, so a maximum of 41
           // gives 42 and no rows leaves 0.
           progStatement = StatementFactory.newReadOnlyPreparedStatement(progQuery);
           progStatement.setString(1, articolo);
           rs = progStatement.executeQuery();
	       if (rs.next()) {
	    	   	BigDecimal oldProgressivo = rs.getBigDecimal(1);
	    	   	if(oldProgressivo != null)
	    	   		progRiga = oldProgressivo.add(BigDecimal.ONE);
	       }
	       // the row number must not exceed 99999
	       if(progRiga.compareTo(new BigDecimal(99999)) == 1) {
           	// Leaves the dialog open without inserting.
           	final MessageBox errorBox = new MessageBox(Display.getCurrent().getActiveShell(), SWT.ICON_ERROR | SWT.OK);
           	errorBox.setText("Errore");
           	errorBox.setMessage("Superato il progressivo massimo di riga");
           	errorBox.open();
           	return;
	       }			
       } catch (Exception e) {
    	   // A failed read stops before the insert. The finally block still closes the result set
    	   // and statement, including on the early return above.
    	   e.printStackTrace();
    	   final MessageBox errorBox = new MessageBox(Display.getCurrent().getActiveShell(), SWT.ICON_ERROR | SWT.OK);
    	   errorBox.setText("Errore");
    	   errorBox.setMessage("Errore durante la lettura: " + e.getMessage());
    	   errorBox.open();
    	   return;
       } finally {
			StatementFactory.close(rs, progStatement);
       }           
       
       
       try {
	            
	            // Reached only after validation and the row number check pass. IDTIPO, DENTECH and
	            // CATEGOR are not checked and go in as typed, even when empty.
	            ps = StatementFactory.newPreparedStatement(insertQuery);
	            
               	ps.setString(1, articolo ); 
	            ps.setBigDecimal(2, progRiga);
	            ps.setString(3, IDTIPOText.getText());        
	            ps.setString(4, SCHUNDGText.getText());
	            ps.setString(5, CDUNDGText.getText());
	            ps.setString(6, DENTECHText.getText());
	            ps.setString(7, CATEGORText.getText());
	            ps.setString(8, IDCLASSEText.getText());
	            
	            ps.executeUpdate();
        	}
        	catch (SQLException e) {

            // The dialog stays open with the entered values, so OK can be pressed again.
            e.printStackTrace();
            final MessageBox errorBox = new MessageBox(Display.getCurrent().getActiveShell(), SWT.ICON_ERROR | SWT.OK);
            errorBox.setText("Errore");
            errorBox.setMessage("Errore durante il salvataggio: " + e.getMessage());
            errorBox.open();
            return;
        	}
        	finally {

            StatementFactory.close(ps);
        	}

        // Reached only when the insert succeeded; closes with OK.
        super.okPressed();
    }
}
