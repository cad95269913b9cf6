/*
 * A modal dialog that asks for the year to extract and an overwrite flag for records that were
 * changed. On OK it stores both inputs, then checks the year against the database. If a matching
 * row is found in CGU15A0F, or the text is not a number, it shows an error and the dialog stays
 * open. Otherwise it closes, and callers read getYear and overwriteData. The two getters return
 * whatever okPressed last stored, so their values count only after the dialog returned OK.
 */
package it.smi.adex.views.singlecertification;

import it.smi.adex.Messages;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class SingleCertParameterDialog extends TrayDialog {
    private FormToolkit formToolkit = new FormToolkit(Display.getDefault());
    
    private Text year = null;
    
    private Button overwriteDataButton = null;
    
    private String selectedYear = "";
    
    private boolean overwriteData = false;

    public SingleCertParameterDialog(Shell parentShell) {
        super(parentShell);
    }

    protected Control createDialogArea(Composite parent) {
        Composite container = (Composite) super.createDialogArea(parent);
        // The toolkit is created with the dialog object and released when the dialog area is
        // disposed.
        container.addDisposeListener(e -> formToolkit.dispose());
        formToolkit.adapt(container);
        container.setLayout(new GridLayout(2,true));
        getShell().setText("Richiesta parametri per estrazione");
        Label labelYear = formToolkit.createLabel(container, "Anno d'esercizio:");
        labelYear.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
        // The default is one less than the current calendar year, taken from Calendar at the time
        // the dialog area is built.
        year = formToolkit.createText(container, String.valueOf(Calendar.getInstance().get(Calendar.YEAR)-1));
        // Four characters hold a year, and selecting all lets the first keystroke replace the
        // proposed value.
        year.setTextLimit(4);
        year.selectAll();
        formToolkit.adapt(year, true, true);
        
        // Sovrascrivere i record qualora siano stati modificati?
        Label labelOwData = formToolkit.createLabel(container, "Sovrascrivi dati modificati:");
        labelOwData.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
        // The check box has no text of its own, because the label in the left column describes it.
        overwriteDataButton = formToolkit.createButton(container, "", SWT.CHECK);
        formToolkit.adapt(overwriteDataButton, true, true);
        return container;
    }

    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, "Ok", true);
        createButton(parent, IDialogConstants.CANCEL_ID, "Annulla", false);
    }

    protected void okPressed() {
        // Both values are stored before validation because isYearCertificationValid reads selectedYear; a
        // rejected year keeps what the user entered.
        selectedYear = year.getText();
        overwriteData = overwriteDataButton.getSelection();
        if (!isYearCertificationValid()) {
            MessageDialog.openError(Display.getCurrent().getActiveShell(), Messages.errore, Messages.annoimmessononvalido);
            // Returning without calling super.okPressed keeps the dialog open, so the user can
            // correct the year or cancel.
            return;
        }
        super.okPressed();
    }

    protected Point getInitialSize() {
        return new Point(300, 150);
    }

    /**
     * Holds the empty string until OK has been pressed at least once.
     */
    public String getYear() {
        return selectedYear;
    }
    
    public boolean overwriteData() {
        return overwriteData;
    }
    
    /**
     * Returns false when CGU15A0F has a row with ANFOAA equal to the entered year, TPINAA "I" and
     * STATAA "C", and true when no such row exists. For example, if the text is "20a1", new
     * BigDecimal throws NumberFormatException before the query runs, so the result is false.
     */
    private boolean isYearCertificationValid() {
        // Wrapping the filter in "select 1 from ... where exists (...)" gives either exactly one
        // row or none, so the caller never has to scan the whole table.
        final String BASE_QUERY = new StringBuilder("select 1 from ")
                                        .append(SqlLibrary.getInstance().getSysDummy())  //retrieve the proper table from SqlLibrary
                                        .append(" where exists (").toString();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            StringBuffer sql = new StringBuffer(BASE_QUERY)
                    .append(new StringBuilder(" select * from ")
                                        .append(SqlLibrary.getInstance().getFileLibraryName("CGU15A0F")).toString()) //retrieve table name and library name
                                        .append(" where ANFOAA = ? and TPINAA = ? and STATAA = ? )");
            
            //Create the prepared statement, then set its parameters
            ps = StatementFactory.newPreparedStatement(sql.toString());
            
            //Use setBigDecimal for numeric values
            ps.setBigDecimal(1, new BigDecimal(selectedYear));
            // The constants and the year are bound to the three placeholders in the order they
            // appear in the where clause.
            ps.setString(2, "I");
            ps.setString(3, "C");
            
            //Execute the query, retrieve the result set
            rs = ps.executeQuery();
            
            //If a record is not found the year is valid, otherwise obtain the boolean result of the filter query
            if (!rs.next()) {
                return true;
            } else {
                // The single column is the literal 1, which getBoolean reads as true, so a row
                // that is found always makes the year invalid.
                return (!rs.getBoolean(1));
            }           
        } catch (SQLException e) {  //if something goes wrong I authorize the passage
                e.printStackTrace();
                return true;
        } catch (NumberFormatException e) {
                return false;
        } finally {
            // Runs on every path, including the early returns and both catch blocks, so the
            // statement and result set are always closed.
            StatementFactory.close(rs, ps);
        }
    }
}
