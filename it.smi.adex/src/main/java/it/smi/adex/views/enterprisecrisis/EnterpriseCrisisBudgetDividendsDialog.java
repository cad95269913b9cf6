/*
 * A resizable dialog that shows and edits a single dividends amount for the analysis row whose id
 * is passed to the constructor. The dialog area builds a label and a right-aligned formatted
 * number field, then fills the field from the DIVESRZ entry of the analysis info map, rounded to
 * two decimals. On OK, checkPreSave requires a value, then insertDividends writes it back with an
 * UPDATE keyed on PROGRIGA while a progress dialog is open. The dialog closes only when the update
 * succeeds; otherwise the error is logged and shown.
 */
package it.smi.adex.views.enterprisecrisis;

import it.smi.adex.Messages;
import it.smi.adex.utils.enterprisecrisis.EnterpriseCrisisUtils;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.nebula.widgets.formattedtext.BigDecimalFormatter;
import org.eclipse.nebula.widgets.formattedtext.FormattedText;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class EnterpriseCrisisBudgetDividendsDialog extends Dialog {

	private FormToolkit formToolkit = new FormToolkit(Display.getDefault());
	
	// logger
	private static final Logger log = Logger.getLogger(EnterpriseCrisisBudgetDividendsDialog.class);
	
	// sql
	private static final String CRDIA = SqlLibrary.getInstance().getFileLibraryName("CRDIA00F");

	// widgets
	private static FormattedText dividends;

	private BigDecimal progId;
	
	//costruttore
	public EnterpriseCrisisBudgetDividendsDialog(Shell parentShell, BigDecimal progAnl) {
		super(parentShell);
		// Adds resizing on top of the default shell style, so the user can widen the dialog beyond
		// its initial size.
		setShellStyle(getShellStyle() | SWT.RESIZE);		
		
		// Used both to load the current dividends and as the PROGRIGA key of the UPDATE.
		this.progId = progAnl;
	}

	@Override
	protected Point getInitialSize() {
		return new Point(1000, 250);
		
	}
	
	@Override
	protected Control createDialogArea(Composite parent){

		Composite container = (Composite) super.createDialogArea(parent);
		// The toolkit is created per dialog instance, so it is disposed together with the dialog
		// area.
		container.addDisposeListener(e -> formToolkit.dispose());
		
		formToolkit.adapt(container);
		container.setLayout(new GridLayout(1, true));
		
		getShell().setText(Messages.crisidimpresa);
		
		formToolkit.createLabel(container, Messages.dividendi);
		dividends = new FormattedText(formToolkit.createText(container, "", SWT.RIGHT | SWT.BORDER));
		// With this grouping pattern a value such as 1234567.5 is displayed as 1,234,567.50.
		dividends.setFormatter(new BigDecimalFormatter("##,###,###,###,###,###,##0.00"));
		dividends.getControl().setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false));

		infoAnalysis();

		return container;
	}
	
	/**
	 *  tutte le info necessarie per l'analisi
	 */
	private void infoAnalysis() {
		// info analisi
		Map<String, String> infoAnalysis = EnterpriseCrisisUtils.getInfoAnalisys(progId);
		
		// A missing or non-numeric DIVESRZ entry makes the BigDecimal constructor throw while the
		// dialog is being built. Rounding is HALF_UP, so 1234.565 becomes 1234.57.
		dividends.setValue(new BigDecimal(infoAnalysis.get("DIVESRZ")).setScale(2, RoundingMode.HALF_UP));
	}
	
	protected void createButtonsForButtonBar(final Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, Messages.ok, true);
		createButton(parent, IDialogConstants.CANCEL_ID, Messages.annulla, false);

	}

	public boolean checkPreSave(){
	
		// The formatted field yields null when it is left empty, which blocks saving.
		if (dividends.getValue() == null) {
			MessageDialog.openError(this.getShell(), Messages.crisidimpresa, Messages.campoobbligatorio);
			return false;
		}

		return true;
	}

	@Override
	protected void okPressed() {
		if (!checkPreSave())
			return;
		ProgressMonitorDialog monitor = new ProgressMonitorDialog(getShell());
		// The monitor is closed on both the failure and the success path, before the error dialog
		// or the dialog close.
		monitor.open();
		// Any failure is logged and shown to the user; the monitor closes and the dialog stays open.
		try{
			insertDividends();
		} catch(Exception e){
			log.error("Errore in inserimento dividendi dell'esercizio " + e.getMessage());
			monitor.close();
			MessageDialog.openError(getShell(), Messages.crisidimpresa, e.getMessage());
			return;
		}
		monitor.close();
		super.okPressed();
	}
  
	private void  insertDividends() throws Exception{

		//AGGIORNO DIVIDENDI ANALISI
		String analysisUpdate = 
			"UPDATE " + SqlLibrary.getInstance().getFileLibraryName("CRDIA00F") +
			" SET DIVESRZ = ?" +
			" WHERE PROGRIGA = ?";
		try {
			try ( PreparedStatement statement = StatementFactory.newPreparedStatement(analysisUpdate) ){
				// Going through toString turns whatever number type the formatter returns into a
				// BigDecimal.
				statement.setBigDecimal(1, new BigDecimal(dividends.getValue().toString()));
				statement.setBigDecimal(2, progId);
				statement.executeUpdate();
			}
		} catch (SQLException e) {
			// The statement text is added to the message, and okPressed shows that message to the
			// user.
			throw new SQLException("Errore in aggiornamento file CRDIA00F : " +e+ ", causata da " + analysisUpdate );
		}
		
	}
   
}
