/*
 * A modal window asks for the limit date used to archive sent invoices and saves it only if it
 * passes validation. The caller must call setConn and setLibrary before OK is pressed, because
 * checkData passes both to the space check. checkData turns the chosen date into a yyyyMMdd
 * number. That number must be later than the stored archive limit and earlier than twelve months
 * ago, and the space check must return BLANK. On success the OK handler saves the date in
 * SettingsUtils, keeps it for getReturnedLimitDate, sets the status to 0 and closes.
 */
package it.smi.adex.views;

import com.ibm.as400.access.AS400;

import it.smi.adex.Images;
import it.smi.adex.Messages;
import it.smi.adex.preferences.ServiceProcedurePrefPage;
import it.smi.adex.utils.ArchivingInvoicesUtils;
import it.smi.adex.utils.UIUtils;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.palmax.connection.ConnectionFactory;
import it.smi.palmax.widgets.basic.DateChooserCombo;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.util.Date;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.window.ApplicationWindow;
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

public class ArchivingSendInvoicesLimitDateParameterDialog extends ApplicationWindow {
	private final static Logger log = Logger.getLogger(ArchivingSendInvoicesLimitDateParameterDialog.class);
	private Shell shell;
	private Button okButton;
	private Button cancelButton;
	private Label messages;
	private int returnedLimitDateStatus;
	private AS400 conn;
	private String library;
	/**
	 * Stays zero unless OK succeeds.
	 */
	private BigDecimal returnedLimitDate = BigDecimal.ZERO;
	private DateChooserCombo limitDate;
	/**
	 * A static formatter shared by all instances, used only to turn a Date into a yyyyMMdd edit
	 * string. checkData sets its value, and the OK handler reads that same value back.
	 */
	static DateFormatter isoDateFormatter = new DateFormatter("yyyyMMdd", ConnectionFactory.getInstance().getCurrentISeriesConnection().getProfile().getLocale());

	public ArchivingSendInvoicesLimitDateParameterDialog(final Shell shell) {
		super(shell);
		// 1 means not confirmed; only a successful OK sets it to 0.
		returnedLimitDateStatus = 1;
	}

	@Override
	public void create() {
		super.create();
		setBlockOnOpen(true);
	}

	@Override
	protected int getShellStyle() {
		return SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL;
	}

	@Override
	protected Control createContents(final Composite parent) {
		// apply layout & constraints to parent: only one column
		shell = getShell();
		shell.setImage(Images.get("icons/file_change.gif"));
		GridLayout gl = new GridLayout(1, true);
		gl.horizontalSpacing = 0;
		gl.verticalSpacing = 0;
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		parent.setLayout(gl);

		// set some shell props
		shell.setText("Archiviazione");

		// add some information & inputs
		// set layout dinamico
		Composite contents = new Composite(parent, SWT.NONE);
		contents.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		contents.setLayout(new GridLayout(2, false));
		Label info = new Label(contents, SWT.NONE);
		info.setText(Messages.labelprearchiviazione);
		GridDataFactory.fillDefaults().span(2, 2).grab(true, false).applyTo(info);
		Label separator = new Label(contents, SWT.SEPARATOR | SWT.HORIZONTAL);
		GridDataFactory.fillDefaults().span(2, 2).grab(true, false).applyTo(separator);

		Label labelLimitDate = new Label(contents, SWT.NONE);
		labelLimitDate.setText(Messages.datafatturalimite);

		limitDate = new DateChooserCombo(contents, 34816, Locale.ITALIAN) {
			@Override
			protected Image getImage() {
				return Images.get("icons/calendar.png");
			}
		};

		// The date is shown in the current profile's date format, with the two-digit year pivot
		// taken from UIUtils.
		DateFormatter dateFormatterAD = new DateFormatter(ConnectionFactory.getInstance().getCurrentISeriesConnection().getProfile().getDateFormat(),
				ConnectionFactory.getInstance().getCurrentISeriesConnection().getProfile().getLocale());
		dateFormatterAD.set2DigitYearStart(UIUtils.getTwoDigitStartDate());

		limitDate.setFormatter(dateFormatterAD);

		messages = new Label(contents, SWT.WRAP);
		messages.setForeground(getShell().getDisplay().getSystemColor(SWT.COLOR_RED));
		GridDataFactory.fillDefaults().grab(true, false).span(2, 8).applyTo(messages);
		messages.setText("");

		Composite buttons = new Composite(contents, SWT.NONE);
		GridData butGD = new GridData(SWT.END, SWT.BEGINNING, true, false);
		butGD.horizontalSpan = 2;
		buttons.setLayoutData(butGD);
		GridLayoutFactory.fillDefaults().numColumns(2).equalWidth(false).applyTo(buttons);

		okButton = new Button(buttons, SWT.PUSH);
		okButton.setText("OK");
		okButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				messages.setText("");
				shell.layout();
				if (checkData()) {
					limitDate.setEnabled(false);
					okButton.setEnabled(false);
					// Reads the formatter value that checkData set just before, so this is exactly
					// the date that was validated.
					returnedLimitDate = new BigDecimal(isoDateFormatter.getEditString());
					// Saving it raises the lower bound, so later runs reject any date up to and
					// including this one.
					SettingsUtils.getInstance().setArchDateLimitSendInvoices(returnedLimitDate);
					returnedLimitDateStatus = 0;
					close();
				}
			}
		});

		cancelButton = new Button(buttons, SWT.PUSH);
		cancelButton.setText("Cancel");
		cancelButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				returnedLimitDateStatus = 1;
				close();
			}
		});

		contents.getShell().setDefaultButton(okButton);

		return parent;
	}

	private boolean checkData() {
		// Rejects both an empty field and text that does not parse into a date.
		if (limitDate.getText().isEmpty() || limitDate.getValue() == null) {
			messages.setText("Data errata");
			shell.layout();
			return false;
		} else {
			Date date = limitDate.getValue();

			isoDateFormatter.setValue(date);
			// The yyyyMMdd form makes numeric order match calendar order, so BigDecimal comparison
			// orders the dates correctly.
			BigDecimal dateUserInsert = new BigDecimal(isoDateFormatter.getEditString());
			// A date equal to the stored limit is rejected too, because the test is less than or
			// equal.
			if (dateUserInsert.compareTo(SettingsUtils.getInstance().getArchDateLimitSendInvoices()) <= 0) {
				messages.setText("Data inferiore alla data limite ultima archiviazione.");
				shell.layout();
				return false;
			}

			// LocalDate.toString gives yyyy-MM-dd, so removing the dashes yields the same yyyyMMdd
			// number. Any date on or after the day twelve months ago is rejected.
			LocalDate dateSubYear = LocalDate.now().plusMonths(-12);
			if (dateUserInsert.compareTo(new BigDecimal(dateSubYear.toString().replace("-", ""))) >= 0) {
				messages.setText("Gli ultimi dodici mesi non sono archiviabili, scegliere una data precedente");
				shell.layout();
				return false;
			}

			// Controllo spazio
			try {
				// Passes the connection and library that the caller set, with the FTE program
				// kind; an exception here lands in the catch below.
				ArchivingInvoicesUtils.continueEnum checkFileSpaceTotalRecord = ArchivingInvoicesUtils.checkFileSpaceTotalRecord(getConn(), new BigDecimal(isoDateFormatter.getEditString()),
						getLibrary(), null, ServiceProcedurePrefPage.files, ArchivingInvoicesUtils.progNameEnum.FTE);
				// When the space check returns ASFULL, the message adds the usage percentage from
				// ArchivingInvoicesUtils, rounded to two decimals half-up.
				if (checkFileSpaceTotalRecord.getValue().equals(ArchivingInvoicesUtils.continueEnum.ASFULL.getValue())) {
					messages.setText(checkFileSpaceTotalRecord.getDescription() + ", percentuale utilizzata: "
							+ ArchivingInvoicesUtils.getAs400().setScale(2, RoundingMode.HALF_UP));
					shell.layout();
					return false;
				}
				// Only BLANK lets validation continue; any other result shows that result's
				// description and blocks OK.
				if (checkFileSpaceTotalRecord.getValue().equals(ArchivingInvoicesUtils.continueEnum.BLANK.getValue())) {
				} else {
					messages.setText(checkFileSpaceTotalRecord.getDescription());
					shell.layout();
					return false;
				}
			} catch (Exception e) {
				// Errors are both logged and shown, and the date is not accepted.
				log.error("Errore in verifica spazio disponibile" + e.getMessage());
				messages.setText("Errore in verifica spazio disponibile" + e.getMessage());
				shell.layout();
				return false;
			}
		}

		return true;
	}

	/**
	 * Must be called before OK is pressed; checkData passes this connection to the space check.
	 */
	public void setConn(AS400 conn) {
		this.conn = conn;
	}

	public AS400 getConn() {
		return conn;
	}

	/**
	 * Also read by checkData for the space check, so it must be set before OK is pressed.
	 */
	public void setLibrary(String library) {
		this.library = library;
	}

	public String getLibrary() {
		return library;
	}

	// getters

	public int getReturnedLimitDateStatus() {
		return returnedLimitDateStatus;
	}

	public BigDecimal getReturnedLimitDate() {
		return returnedLimitDate;
	}
}
