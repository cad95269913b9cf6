/*
 * Modal window that asks for a limit receipt date for archiving received invoices and returns it
 * as a yyyyMMdd number. The OK handler calls checkData, which accepts the date only if it is later
 * than the last archiving limit from SettingsUtils, no invoices up to it are still to be
 * transferred (checkIfSendInvoice) and the file-space check passes. Each rejection writes a red
 * message and keeps the window open. On success the date and an OK status are stored and the
 * window closes. Callers set the connection and library beforehand and read the results through
 * the getters after open returns.
 */
package it.smi.adex.views.receivedElectronicInvoicesManagement;

import com.ibm.as400.access.AS400;

import it.smi.adex.Images;
import it.smi.adex.Messages;
import it.smi.adex.preferences.ReceivedElectronicInvoicesManagementSettingsPrefPage;
import it.smi.adex.utils.ArchivingInvoicesUtils;
import it.smi.adex.utils.UIUtils;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.palmax.connection.ConnectionFactory;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;
import it.smi.palmax.widgets.basic.DateChooserCombo;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.window.ApplicationWindow;
import org.eclipse.jface.window.Window;
import org.eclipse.nebula.widgets.formattedtext.DateFormatter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Finestra di dialogo per scegliere data limite
 */
public class ArchivingReceivedInvoicesLimitDateParameterDialog extends ApplicationWindow {
	private static final Logger log = Logger.getLogger(ArchivingReceivedInvoicesLimitDateParameterDialog.class);
	
	/**
	 * Cached in createContents and used by the listeners and checkData to lay the window out again
	 * after the message label changes.
	 */
	private Shell shell;
	// widgets
	private Button okButton;
	private Button cancelButton;
	private Label messages;

	// parametri restituiti
	private int returnedLimitDateStatus;

	/**
	 * Passed unchanged to the file-space check in checkData; both stay null unless the caller sets
	 * them before OK is pressed.
	 */
	private AS400 conn;
	private String library;
	//dati ritornati
	private BigDecimal returnedLimitDate = BigDecimal.ZERO;
	// controlli
	private DateChooserCombo limitDate;
	
	// uso data del formato ISO
	static DateFormatter isoDateFormatter = new DateFormatter("yyyyMMdd",
			ConnectionFactory.getInstance().getCurrentISeriesConnection().getProfile().getLocale());

	public ArchivingReceivedInvoicesLimitDateParameterDialog(Shell shell) {
		super(shell);
		// Starts as CANCEL, so closing the window any way other than a successful OK leaves the
		// caller with CANCEL and a returned date of zero.
		returnedLimitDateStatus = Window.CANCEL;
	}

	@Override
	public void create() {
		super.create();
		// With blocking on, open waits until the window closes, so the caller can read the
		// returned values right after open.
		setBlockOnOpen(true);
	}

	@Override
	protected int getShellStyle() {
		// Modal and without SWT.RESIZE, so the user cannot resize the window.
		return SWT.APPLICATION_MODAL | SWT.TITLE  | SWT.DIALOG_TRIM;
	}

	@Override
	protected Control createContents(Composite parent) {
		shell = getShell();
		shell.setImage(Images.get("icons/file_change.gif"));
		GridLayout gl = new GridLayout(1, true);
		gl.horizontalSpacing = 0;
		gl.verticalSpacing = 0;
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		parent.setLayout(gl);
		shell.setText("Archiviazione");

		Composite contents = new Composite(parent, SWT.NONE);
		contents.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		contents.setLayout(new GridLayout(2, false));

		// messaggio esplicativo
		Label info = new Label(contents, SWT.NONE);
		info.setText(Messages.labelprearchiviazione);
		GridDataFactory.fillDefaults().span(2, 2).grab(true, false).applyTo(info);

		// divider
		Label separator = new Label(contents, SWT.SEPARATOR | SWT.HORIZONTAL);
		GridDataFactory.fillDefaults().span(2, 2).grab(true, false).applyTo(separator);
		
		//Data limite
		Label labelLimitDate = new Label(contents, SWT.NONE);
		labelLimitDate.setText(Messages.dataricezionelimite);

		// dateChooser limite
		limitDate = new DateChooserCombo(contents, 34816, Locale.ITALIAN) {  
	        @Override
	        protected Image getImage() {  
	            return Images.get("icons/calendar.png");
	        }  
	    };		
		// Display and parsing follow the date format and locale of the connection profile, and the
		// two-digit year start decides the century of years typed with two digits.
		DateFormatter dateFormatterAD = new DateFormatter(
				ConnectionFactory.getInstance().getCurrentISeriesConnection().getProfile().getDateFormat(),
				ConnectionFactory.getInstance().getCurrentISeriesConnection().getProfile().getLocale());
		dateFormatterAD.set2DigitYearStart(UIUtils.getTwoDigitStartDate());
		limitDate.setFormatter(dateFormatterAD);
				
		// messaggi errori
		messages = new Label(contents, SWT.WRAP);
		messages.setForeground(getShell().getDisplay().getSystemColor(SWT.COLOR_RED));
		GridDataFactory.fillDefaults().grab(true, false).span(2, 8).applyTo(messages);
		messages.setText("");

		// pulsanti
		{
			Composite buttons = new Composite(contents, SWT.NONE);
			GridData butGD = new GridData(SWT.END, SWT.BEGINNING, true, false);
			butGD.horizontalSpan = 2;
			buttons.setLayoutData(butGD);
			GridLayoutFactory.fillDefaults().numColumns(2).equalWidth(false).applyTo(buttons);
			// OK
			okButton = new Button(buttons, SWT.PUSH);
			okButton.setText("OK");
			okButton.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					// Clears any earlier message first, so an old rejection does not stay visible
					// after a retry.
					messages.setText("");
					shell.layout();
					// checkData leaves the chosen date in the shared isoDateFormatter, so the edit
					// string read below is that date as yyyyMMdd digits.
					if (checkData()) {
						limitDate.setEnabled(false);
						okButton.setEnabled(false);
						returnedLimitDate = new BigDecimal(isoDateFormatter.getEditString());
						returnedLimitDateStatus = Window.OK;
						ArchivingReceivedInvoicesLimitDateParameterDialog.this.close();
					}
				}
			});
			// Cancel
			cancelButton = new Button(buttons, SWT.PUSH);
			cancelButton.setText("Cancel");
			cancelButton.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					returnedLimitDateStatus = Window.CANCEL;
					ArchivingReceivedInvoicesLimitDateParameterDialog.this.close();
				}
			});
		}

		// Pressing Enter in the window triggers OK and runs the same checks.
		contents.getShell().setDefaultButton(okButton);
		return parent;
	}

	private boolean checkData() {

		// Empty text and an unparsable value both give the same wrong-date message.
		if (limitDate.getText().isEmpty() || limitDate.getValue() == null) {
			messages.setText("Data errata");
			shell.layout();
			return false;
		} 
		else {
			Date date = limitDate.getValue();
			// isoDateFormatter is static and shared by every instance of this window; it now holds
			// this date for the comparisons below and for the OK handler.
			isoDateFormatter.setValue(date);
			
			// As yyyyMMdd numbers, dates compare in calendar order; a date equal to the stored
			// limit is also rejected.
			if (new BigDecimal(isoDateFormatter.getEditString()).compareTo(SettingsUtils.getInstance().getArchDateLimitReceivedInvoices()) <= 0) {
				messages.setText("Data inferiore alla data limite ultima archiviazione.");
				shell.layout();
				return false;
			}
			
			// Any nonzero result fails, including the -1 that checkIfSendInvoice returns after a
			// query error, which then shows the same pending-invoices message.
			if (checkIfSendInvoice(new BigDecimal(isoDateFormatter.getEditString())) != 0) {
				messages.setText("Sono presenti fatture ancora da trasferire."); 
				shell.layout();
				return false;
			}
			
			try {
				// Runs only after the two earlier checks pass, and receives the caller's
				// connection and library, the file list from the preferences page and the FPE
				// program name.
				ArchivingInvoicesUtils.continueEnum fileSpaceResult = ArchivingInvoicesUtils.checkFileSpaceTotalRecord(getConn(), new BigDecimal(isoDateFormatter.getEditString()),
						getLibrary(), null, ReceivedElectronicInvoicesManagementSettingsPrefPage.files, ArchivingInvoicesUtils.progNameEnum.FPE);
						
				// Only BLANK lets the date through; ASFULL adds the percentage from
				// ArchivingInvoicesUtils.getAs400, rounded half up to two decimals, and any other
				// result shows only its description.
				if (fileSpaceResult.getValue().equals(ArchivingInvoicesUtils.continueEnum.ASFULL.getValue())) {
					messages.setText(fileSpaceResult.getDescription() + ", percentuale utilizzata: " + ArchivingInvoicesUtils.getAs400().setScale(2, RoundingMode.HALF_UP));
					shell.layout();
					return false;
				}
				else if (fileSpaceResult.getValue().equals(ArchivingInvoicesUtils.continueEnum.BLANK.getValue())) return true;
				else {
					messages.setText(fileSpaceResult.getDescription());
					shell.layout();
					return false;
				}
			}
			catch (Exception e) {
				// The exception goes to the log and the red label, and the check fails.
				log.error(new StringBuilder("Errore in verifica spazio disponibile").append(e.getMessage()).toString());
				messages.setText("Errore in verifica spazio disponibile");
				shell.layout();
				return false;
			}
			
		}
	}

	public void setConn(AS400 conn) {
		this.conn = conn;
	}

	public AS400 getConn() {
		return conn;
	}

	public void setLibrary(String library) {
		this.library = library;
	}

	public String getLibrary() {
		return library;
	}

	/**
	 * Read after open returns; it is OK only when checkData passed and the date was stored.
	 */
	public int getReturnedLimitDateStatus() {
		return returnedLimitDateStatus;
	}

	public BigDecimal getReturnedLimitDate() {
		return returnedLimitDate;
	}
	
	/**
	 * Verifica se ci sono fatture ancora da trasferire fino alla data limite;
	 * restituisce il numero di fatture trovate, -1 in caso di errore
	 */
	public static int checkIfSendInvoice(BigDecimal limitDate) {
		int ctrSend = 0;
		
		// Counts FTXCF00F rows whose joined FTXCI00F row has DATARICE up to the given limit and
		// whose STATOF is not 'F'.
		String selectIfSendFTXC = new StringBuilder("SELECT COUNT(*) AS CONT ") 
						  .append("FROM ").append(SqlLibrary.getInstance().getFileLibraryName("FTXCF00F")).append(" AS F ")
						  .append("LEFT JOIN ").append(SqlLibrary.getInstance().getFileLibraryName("FTXCI00F")).append(" AS I ON F.PROGID = I.PROGID ") 
						  .append("WHERE I.DATARICE <= ? AND F.STATOF <> 'F'").toString();
		
		// Try-with-resources closes the statement, and the nested one the result set, on every
		// path.
		try (PreparedStatement psSelect = StatementFactory.newReadOnlyPreparedStatement(selectIfSendFTXC)) {
				
			int i = 0;
			psSelect.setBigDecimal(++i, limitDate);
			
			// Both catch blocks only log the exception with the query text and then fall through
			// to the final return.
			try (ResultSet rsSelect = psSelect.executeQuery()) {
				if (rsSelect.next()) {
					ctrSend = rsSelect.getInt("CONT");
					return ctrSend;
				}
				else return ctrSend;
			}
			catch (Exception e) { 
				log.error(new StringBuilder("Errore in conteggio se presenti fatture non trasferite fino a data limite ").append(e).append(" causata da ").append(selectIfSendFTXC).toString()); }
		}
		catch (Exception e) { 
			log.error(new StringBuilder("Errore in conteggio se presenti fatture non trasferite fino a data limite ").append(e).append(" causata da ").append(selectIfSendFTXC).toString()); }
		// Reached only after a logged exception, so -1 marks a failure rather than a count.
		return -1;
	}
	
}
