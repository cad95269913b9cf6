/*
 * Collects a VAT register letter, a two-character VAT code and an amount in a modal dialog, then
 * writes the amount as a new detail row through insertDetail. The caller passes the row keys
 * (progId, progTst, rifBox) and the prefill values. In reversal mode (storno) the register and
 * code are locked, and okPressed first writes the prefilled amount negated under progId, then the
 * new amount under progId plus one. checkPreSave must pass before any insert, and the two inserts
 * run as separate statements.
 */
package it.smi.adex.views.vatDeclarationGb;

import it.smi.adex.Messages;
import it.smi.palmax.connection.ConnectionFactory;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.nebula.widgets.formattedtext.FormattedText;
import org.eclipse.nebula.widgets.formattedtext.NumberFormatter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class VatDetailGbNewDialog extends Dialog {
	/**
	 * Created with the dialog and disposed together with the dialog area's container (see
	 * createDialogArea).
	 */
	private FormToolkit formToolkit = new FormToolkit(Display.getDefault());
	private final static Logger log = Logger.getLogger(VatDetailGbNewDialog.class);
  
	private BigDecimal progId;
	private BigDecimal progTst;
	private String rifBox;
	/**
	 * When true, importoStorno is the amount being reversed and the register and code fields are
	 * read-only.
	 */
	private boolean storno;
	/**
	 * Prefilled into the amount field; in reversal mode it is also written negated, and the new
	 * amount must differ from it.
	 */
	private BigDecimal importoStorno;
	private String regIva;
	private String codIva;
	
	private FormattedText registroIVA;
	private FormattedText codiceIVA;
	private FormattedText importo;
	
	public VatDetailGbNewDialog(Shell parentShell, BigDecimal progId, BigDecimal progTst, String rifBox, boolean storno, BigDecimal importoS, String regIva, String codIva) {
		super(parentShell);
		// Adds SWT.RESIZE to the default shell style so the user can resize the dialog.
		this.setShellStyle(this.getShellStyle() | SWT.RESIZE);
		this.progId = progId;
		this.progTst = progTst;
		this.rifBox = rifBox;
		this.storno = storno;
		this.importoStorno = importoS;
		this.regIva = regIva;
		this.codIva = codIva;
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		// Frees the toolkit's resources once the container is disposed, so each dialog instance
		// releases its own toolkit.
		container.addDisposeListener(e -> formToolkit.dispose());
		formToolkit.adapt(container);
		// Two equal-width columns, so each label sits on the same row as its input field.
		container.setLayout(new GridLayout(2, true));
		this.getShell().setText(Messages.gbparametriinserimento);
		
		Label labelregIva = formToolkit.createLabel(container, Messages.gbregistroiva+": ");
		labelregIva.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		this.registroIVA = new FormattedText(formToolkit.createText(container, "", SWT.BORDER));
		// The text limits of 1 and 2 characters match the length checks in checkPreSave.
		this.registroIVA.getControl().setTextLimit(1);
		this.registroIVA.setValue(regIva);
		
		Label labelcodIva = formToolkit.createLabel(container, Messages.gbcodiceiva+": ");
		labelcodIva.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		this.codiceIVA = new FormattedText(formToolkit.createText(container, "", SWT.BORDER));
		this.codiceIVA.getControl().setTextLimit(2);
		this.codiceIVA.setValue(codIva);
		
		Label labelimporto = formToolkit.createLabel(container, Messages.gbimportodettaglio+": ");
		labelimporto.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		this.importo = new FormattedText(formToolkit.createText(container, "", SWT.BORDER));
		// The pattern keeps at most two decimals and up to 13 integer digits.
		this.importo.setFormatter(new NumberFormatter("-############0.##"));
		this.importo.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		this.importo.setValue(importoStorno);
		
		// In reversal mode the register and code belong to the row being reversed, so they stay
		// locked to the values passed in.
		if (this.storno == true) {
			this.registroIVA.getControl().setEnabled(false);
			this.codiceIVA.getControl().setEnabled(false);
		}
		else {
			this.registroIVA.getControl().setEnabled(true);
			this.codiceIVA.getControl().setEnabled(true);
		}
		this.codiceIVA.getControl().addFocusListener(new FocusListener() {			
			@Override
			public void focusLost(FocusEvent e) {
				// On focus loss the typed text is stored back in upper case, so 'a1' becomes 'A1';
				// okPressed upper-cases it again before inserting.
				VatDetailGbNewDialog.this.codiceIVA.setValue((VatDetailGbNewDialog.this.codiceIVA.getFormatter().getDisplayString()).toUpperCase());				
			}			
			@Override
			public void focusGained(FocusEvent e) {				
			}
		});
		
		this.registroIVA.getControl().addFocusListener(new FocusListener() {			
			@Override
			public void focusLost(FocusEvent e) {
				VatDetailGbNewDialog.this.registroIVA.setValue((VatDetailGbNewDialog.this.registroIVA.getFormatter().getDisplayString()).toUpperCase());				
			}			
			@Override
			public void focusGained(FocusEvent e) {				
			}
		});
		
		return container;
	}
	
	/**
	 * Replaces the default buttons with OK, which is the default button, and Cancel, both labelled
	 * from Messages.
	 */
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, Messages.ok, true);
		createButton(parent, IDialogConstants.CANCEL_ID,   Messages.annulla, false);
	}
	
	/**
	 * Checks run in order, and the first failure shows its message and returns false: register and
	 * code must be non-empty, then a zero or empty amount is refused unless in reversal mode, then
	 * the lengths are checked, then the amount must differ from importoStorno. For a reversal of
	 * 100, entering 100 is refused while 80 is accepted.
	 */
	public boolean checkPreSave() {
		if (this.registroIVA.getValue() == null || this.registroIVA.getValue().equals("")) {
			MessageDialog.openError(getShell(),Messages.gbparametriinserimento, Messages.gbmsgregistromancante);
			return false;
		}
		if (this.codiceIVA.getValue() == null || this.codiceIVA.getValue().equals("")) {
			MessageDialog.openError(getShell(),Messages.gbparametriinserimento, Messages.gbmsgcodicemancante);
			return false;
		}
		// Comparing with compareTo goes by value, so 0.00 also counts as zero here.
		if ((this.importo.getValue() == null || BigDecimal.ZERO.compareTo(new BigDecimal(this.importo.getValue().toString()))== 0) && this.storno == false) {
			MessageDialog.openError(getShell(),Messages.gbparametriinserimento, Messages.gbmsgimportomancante);
			return false;
		}
		if (this.registroIVA.getValue().toString().length() > 1) {
			MessageDialog.openError(getShell(),Messages.gbparametriinserimento, Messages.gbmsgregistroerrato);
			return false;
		}
		if (this.codiceIVA.getValue().toString().length() > 2) {
			MessageDialog.openError(getShell(),Messages.gbparametriinserimento, Messages.gbmsgcodiceerrato);
			return false;
		}
		// Only reachable in reversal mode, where an empty amount passed the earlier check; it
		// becomes zero so that the comparison below and the insert have a number.
		if (this.importo.getValue() == null) {
			this.importo.setValue(BigDecimal.ZERO);
		}
		if (this.importoStorno.compareTo(new BigDecimal(this.importo.getValue().toString())) == 0) {
			MessageDialog.openError(getShell(),Messages.gbparametriinserimento, Messages.gbmsgimportouguale);
			return false;
		}
		return true;
	}
	
	@Override
	protected void okPressed() {
		//Riga di controllo
		if (!checkPreSave())
			return;
		// The reversal row cancels the original: with importoStorno 100 it inserts -100 under
		// progId, then progId is advanced so the new row below gets the next id.
		if (storno == true) {
			try {
				insertDetail(this.progId, this.progTst, this.rifBox, this.registroIVA.getValue().toString().toUpperCase(), this.codiceIVA.getValue().toString().toUpperCase(), importoStorno.negate());
				this.progId = this.progId.add(BigDecimal.ONE);
			} catch (SQLException e) {
				log.error("Errore in inserimento riga di storno nel dettaglio "+e.getMessage());
				MessageDialog.openError(getShell(),Messages.gbparametriinserimento, e.getMessage());
				// Returning here keeps the dialog open with nothing written.
				return;
			}
		}
		// The progress dialog stays open only around the main insert and is closed on failure and
		// before super.okPressed.
		ProgressMonitorDialog monitor = new ProgressMonitorDialog(getShell());
		monitor.open();
		try
		{
			insertDetail(this.progId, this.progTst, this.rifBox, this.registroIVA.getValue().toString().toUpperCase(), this.codiceIVA.getValue().toString().toUpperCase(), new BigDecimal(this.importo.getValue().toString()));
		} 
		catch (SQLException e)
		{
			log.error("Errore in inserimento riga di dettaglio "+e.getMessage());
			monitor.close();
			MessageDialog.openError(getShell(),Messages.gbparametriinserimento, e.getMessage());
			// With the reversal row already written the dialog closes, so that the detail shows it.
			if (!storno)
				return;
		}
		if (storno == true) {
			// Shows the net change, the entered amount minus the reversed one: entering 80 against
			// 100 reports -20.
			MessageDialog.openInformation(getShell(),Messages.gbparametriinserimento, Messages.gbmsgstorno+new BigDecimal(this.importo.getValue().toString()).subtract(importoStorno));
		}
		monitor.close();
		super.okPressed();
	}
	
	/**
	 * Inserts one row with MANUDETT fixed at 1, the connection's current user in upper case and
	 * the current time as a yyyyMMddHHmmss number. Any SQLException is rethrown with the SQL text
	 * appended.
	 */
	public void insertDetail( BigDecimal progId, BigDecimal progTst, String rifBox, String regIva, String codIva, BigDecimal importo) throws SQLException {
	    
		String insertDetail = "INSERT INTO " + SqlLibrary.getInstance().getFileLibraryName("CGUKD00F") + " (PROGID, PROGTST, RIFIMPO, MANUDETT, REGIVA, CODIVA, IMPODETT, UTENTE, DATAORA) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
		String currentUser = ConnectionFactory.getInstance().getDefaultConnection().getCurrentUser().toUpperCase();
		
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
		SimpleDateFormat df= new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSSSS");
	
		// If the round trip through df throws ParseException, DATAORA is written as 0.
		String date = "0";
		try {
			// The result is 14 digits in year, month, day, hour, minute, second order, which is
			// then bound as a BigDecimal.
			date=formatter.format(df.parse(df.format(new Date())));
		}catch (ParseException e)  {
			log.error("Errore in reperimento data modifica per inserimento dettaglio: " + e);
		}
		
		try (PreparedStatement statement = StatementFactory.newPreparedStatement(insertDetail)) {
			// Because i is pre-incremented, binding starts at parameter 1 and follows the column
			// list order.
			int i = 0;
			statement.setBigDecimal(++i, progId); //progid
			statement.setBigDecimal(++i, progTst);//progtst
			statement.setString(++i, rifBox); //box
			statement.setBigDecimal(++i, BigDecimal.ONE); //dettaglio 
			statement.setString(++i, regIva); //registro
			statement.setString(++i, codIva); //iva
			statement.setBigDecimal(++i, importo); //importo+-
			statement.setString(++i, currentUser);//utente
			statement.setBigDecimal(++i, new BigDecimal(date));//data e ora
			statement.executeUpdate();
		} catch (SQLException e) {
			// The new exception carries the original's text and the statement, but not the
			// original as its cause.
			throw new SQLException("Errore in inserimento record dettaglio: " + e + ", causata da " + insertDetail);
		}
	}
}
