/*
 * Lets the user pick a month and year (MM/yyyy) as the limit for archiving communication invoice
 * data, then validates it before accepting it. Pressing OK first snaps the entered period back to
 * the latest period found in table CGDTA00F that is not later than it. It then runs checkData,
 * which compares the period with the stored last archive limit, counts unconfirmed supplies, and
 * asks ArchivingCommunicationInvoicesUtils for a file space check. Only when all checks pass is
 * the period saved to SettingsUtils as MMyyyy and status 0 recorded. Callers should set the
 * connection and library before opening, then read the status and date after open returns.
 */
package it.smi.adex.views.communicationinvoicedata;

import com.ibm.as400.access.AS400;

import it.smi.adex.Images;
import it.smi.adex.Messages;
import it.smi.adex.preferences.CommunicationDataSettingsPrefPage;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Date;

import org.apache.log4j.Logger;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.window.ApplicationWindow;
import org.eclipse.nebula.widgets.formattedtext.DateTimeFormatter;
import org.eclipse.nebula.widgets.formattedtext.FormattedText;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Dialog used for choosing the limit period when archiving communication invoices storage data.
 */

public class ArchivingCommunicationInvoicesDataLimitDateParameterDialog extends ApplicationWindow {

	private static final Logger	log					= Logger.getLogger(ArchivingCommunicationInvoicesDataLimitDateParameterDialog.class);

	private Shell				shell;
	private Button				okButton;
	private Button				cancelButton;
	private Label				messages;
	/**
	 * Starts at 1, so closing the window without pressing OK reports the same status as Cancel;
	 * only a successful OK sets 0.
	 */
	private int					returnedLimitDateStatus	= 1;
	private AS400				conn;
	private String				library;
	/**
	 * Static, so its value is shared by every instance of the dialog and stays set after the
	 * dialog closes.
	 */
	private static String		returnedLimitDate		= "";
	private FormattedText		limitPeriod;
	/**
	 * The MMyyyy text loses its leading zero once turned into a BigDecimal, e.g. "042024" becomes
	 * 42024; getStringToBigDecimalDate pads it back.
	 */
	static final SimpleDateFormat		isoDateFormatDB			= new SimpleDateFormat("MMyyyy");
	static final DateTimeFormatter		isoDateFormatText		= new DateTimeFormatter("MM/yyyy");
	static final SimpleDateFormat		isoDateFormat			= new SimpleDateFormat("yyyyMM");

	public ArchivingCommunicationInvoicesDataLimitDateParameterDialog(Shell parent) {
		super(parent);
	}

	@Override
	public void create() {
		super.create();
		// Blocking means open() returns only after close(), so the caller can read
		// getReturnedLimitDateStatus right after it.
		setBlockOnOpen(true);

	}

	@Override
	protected int getShellStyle() {
		return SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL;
	}

	@Override
	protected Control createContents(Composite parent) {
		shell = this.getShell();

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

		Label info = new Label(contents, SWT.NONE);
		info.setText(Messages.labelprearchiviazione);
		GridDataFactory.fillDefaults().span(2, 2).grab(true, false).applyTo(info);
		Label separator = new Label(contents, SWT.HORIZONTAL | SWT.SEPARATOR);
		GridDataFactory.fillDefaults().span(2, 2).grab(true, false).applyTo(separator);

		Label labelLimitPeriod = new Label(contents, SWT.NONE);
		labelLimitPeriod.setText(Messages.periodolimite);

		limitPeriod = new FormattedText(new Text(contents, SWT.NONE));
		limitPeriod.setFormatter(new DateTimeFormatter("MM/yyyy"));

		messages = new Label(contents, SWT.WRAP);
		messages.setForeground(this.getShell().getDisplay().getSystemColor(SWT.COLOR_RED));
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
			public void widgetSelected(SelectionEvent e) {
				messages.setText("");
				ArchivingCommunicationInvoicesDataLimitDateParameterDialog.this.shell.layout();
				// The field is overwritten before validation, so the user sees the adjusted
				// period; a null value passes through unchanged and is reported by checkData.
				limitPeriod.setValue(checkIfGreaterDate((Date) limitPeriod.getValue()));
				if (checkData()) {
					limitPeriod.getControl().setEnabled(false);
					okButton.setEnabled(false);

					// Only reached after checkData returns true; the field and OK button are
					// disabled first so a second press cannot save again.
					returnedLimitDate = isoDateFormatDB.format((Date) limitPeriod.getValue()).toString();
					SettingsUtils.getInstance().setArchDateLimitCommunicationInvoices(new BigDecimal(returnedLimitDate));
					returnedLimitDateStatus = 0;
					close();// Closing communications fornitures archiviation
							// dialog
				}
			}
		});
		cancelButton = new Button(buttons, SWT.PUSH);
		cancelButton.setText("Cancel");
		cancelButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				returnedLimitDateStatus = 1;
				close();
			}
		});

		contents.getShell().setDefaultButton(okButton);

		return parent;
	}
	/**
	 * True only when the period is later than the last archived one, no supply up to it is
	 * unconfirmed, and the space check answers BLANK. Every other path shows a message; an
	 * exception in the space check is also logged.
	 */
	private boolean checkData() {
		if (!limitPeriod.isEmpty() && limitPeriod.getValue() != null) {
		// The same date is built in two orders: yyyyMM (e.g. 202404) sorts by time for
		// comparisons, while MMyyyy (42024 after losing its leading zero) is the form passed to
		// the queries and the space check.
		BigDecimal dateCompareDB = new BigDecimal(isoDateFormat.format((Date) limitPeriod.getValue()));
		BigDecimal date = new BigDecimal(isoDateFormatDB.format((Date) limitPeriod.getValue()));
		// Expects the stored limit as six MMyyyy characters and reorders it to yyyyMM, e.g.
		// "122023" becomes 202312, so that a period of 202404 passes the check below.
		BigDecimal periodArchivied = new BigDecimal(SettingsUtils.getInstance().getArchDateLimitCommunicationInvoices().substring(2, 6).concat(SettingsUtils.getInstance().getArchDateLimitCommunicationInvoices().substring(0, 2)));
		if (dateCompareDB.compareTo(periodArchivied)<=0) {
			messages.setText("Periodo inferiore al periodo limite ultima archiviazione.");
			this.shell.layout();
			return false;
		} else if (checkIfConfirm(date.toString()) != 0) {
			messages.setText("Sono presenti forniture non ancora confermate.");
			this.shell.layout();
			return false;
		} else {
		ArchivingCommunicationInvoicesUtils.continueEnum checkFileSpaceTotalRecord = null;
		try {
			// Pads the MMyyyy number back to six digits, e.g. 42024 becomes "042024".
			String dateString = getStringToBigDecimalDate(date);
			checkFileSpaceTotalRecord = ArchivingCommunicationInvoicesUtils
					.checkFileSpaceTotalRecord(getConn(),
							dateString,getLibrary(), null, CommunicationDataSettingsPrefPage.files);
			if (checkFileSpaceTotalRecord.getValue().equals(ArchivingCommunicationInvoicesUtils.continueEnum.ASFULL.getValue())) {
				messages.setText(checkFileSpaceTotalRecord.getDescription() + ", percentuale utilizzata: "
						+ ArchivingCommunicationInvoicesUtils.getAs400().setScale(2, RoundingMode.HALF_UP));
				this.shell.layout();
				return false;
			} else if (checkFileSpaceTotalRecord.getValue().equals(ArchivingCommunicationInvoicesUtils.continueEnum.BLANK.getValue())) {
				return true;
			} else {
				messages.setText(checkFileSpaceTotalRecord.getDescription());
				this.shell.layout();
				return false;
			}
		} catch (Exception e) {
			// Falls through to return false after showing a message.
			log.error("Errore in verifica spazio disponibile" + e.getMessage());
			messages.setText("Errore in verifica spazio disponibile");
			this.shell.layout();
		}
			} } else {
				messages.setText("Periodo errato");
				 shell.layout();
				 return false;
				} 
		// Reached only after the exception handler above has shown its message.
		return false;
		}
	
	public void setConn(AS400 conn) {
		this.conn = conn;
	}

	public AS400 getConn() {
		return this.conn;
	}
	public void setLibrary(String library) {
		this.library = library;
	}

	public String getLibrary() {
		return this.library;
	}
	public int getReturnedLimitDateStatus() {
		return returnedLimitDateStatus;
	}

	public String getReturnedLimitDate() {
		return getStringToBigDecimalDate(returnedLimitDate);
	}
	/**
	 * Left-pads the text of any object with zeros up to six characters; text of six or more
	 * characters is returned unchanged.
	 */
	public static String getStringToBigDecimalDate(Object date) {
		String dateString = date.toString();
		// aggiunta 0 in testa per formato mmyyyy
		if (dateString.toString().length()<6) {
			 // For "42024" (length 5) this prepends "000000".substring(0, 1), giving "042024".
			 dateString = ("000000".substring(0, 6-dateString.toString().length())) + dateString.toString();
		}
		return dateString;
	}
		/**
		 * Counts rows in CGDTA00F up to and including the given MMyyyy period whose STATAA is not
		 * 'C'. Returns that count, 0 if no row comes back, or -1 if preparing or running the query
		 * throws.
		 */
		public static int checkIfConfirm(String limitPeriod) {
		int i = 0;
		limitPeriod=getStringToBigDecimalDate(limitPeriod);
		String selectIfConfirm = "SELECT COUNT(*) AS CONT " + " FROM "
				 + SqlLibrary.getInstance().getFileLibraryName("CGDTA00F")
				 + " WHERE ((ANNOAA < ?) OR (MESEAA <= ? AND ANNOAA = ?))"
				 + " AND STATAA <> 'C'";


		try (PreparedStatement psSelect = StatementFactory
					.newReadOnlyPreparedStatement(selectIfConfirm)){

			// The period is split into year (characters 2 to 6) and month (0 to 2). The filter
			// matches earlier years, or the same year with a month up to the given one, e.g.
			// "042024" matches everything up to April 2024.
			psSelect.setBigDecimal(++i, new BigDecimal(limitPeriod.substring(2, 6)));
			psSelect.setBigDecimal(++i, new BigDecimal(limitPeriod.substring(0, 2)));
			psSelect.setBigDecimal(++i, new BigDecimal(limitPeriod.substring(2, 6)));

			try (ResultSet rsSelect = psSelect.executeQuery()) { 
				// COUNT(*) yields a single row, so the loop returns on its first pass.
				while (rsSelect.next()) {
					return rsSelect.getInt("CONT");
				}
				return 0;
			} catch (Exception e2) {
				log.error("Errore in conteggio se presenti forniture non confermate fino a periodo limite " + e2
						+ " causata da " + selectIfConfirm);
			}
		} catch (Exception e) {
			log.error("Errore in conteggio se presenti forniture non confermate fino a periodo limite " + e
					+ " causata da " + selectIfConfirm);
		}
		return -1;
	}

	/**
	 * Returns the first day of the latest CGDTA00F period that is earlier than the given month,
	 * ignoring month 13. It returns the input unchanged when no row matches, when the latest row
	 * is the same month, or when the query fails.
	 */
	public static Date checkIfGreaterDate(Date limitDate) {
		// an empty field yields no date; checkData reports it afterwards
		if (limitDate == null) {
			return limitDate;
		}
		// yyyyMM form, e.g. May 2024 becomes 202405, split below into year 2024 and month 05.
		BigDecimal valuePeriod = new BigDecimal(isoDateFormat.format(limitDate).toString());
		int i = 0;
		String selectIfConfirm = "SELECT ANNOAA, MESEAA FROM "
				+ SqlLibrary.getInstance().getFileLibraryName("CGDTA00F")
				+ " WHERE ((ANNOAA < ?) OR (MESEAA <= ? AND ANNOAA = ?))"
				+ " AND MESEAA <> 13"
				+ " ORDER BY  ANNOAA desc, MESEAA desc FETCH FIRST 1 ROW ONLY";


		try (PreparedStatement psSelect = StatementFactory
					.newReadOnlyPreparedStatement(selectIfConfirm)){

			psSelect.setBigDecimal(++i, new BigDecimal(valuePeriod.toString().substring(0, 4)));
			psSelect.setBigDecimal(++i, new BigDecimal(valuePeriod.toString().substring(4, 6)));
			psSelect.setBigDecimal(++i, new BigDecimal(valuePeriod.toString().substring(0, 4)));

			try (ResultSet rsSelect = psSelect.executeQuery()) { 
			String DBvalue = "0";
				while (rsSelect.next()) {
					// MESEAA 3 and ANNOAA 2024 concatenate to "32024", which is padded to "032024"
					// and reordered to 202403. Since that is below 202405, the method returns
					// 2024-03-01.
					DBvalue = getStringToBigDecimalDate(rsSelect.getBigDecimal("MESEAA").toString().concat(rsSelect.getBigDecimal("ANNOAA").toString()));
					BigDecimal valueMax = new BigDecimal(DBvalue.substring(2, 6).concat(DBvalue.substring(0, 2)));
					if (valueMax.compareTo(valuePeriod) < 0) {
						return java.sql.Date.valueOf(
								LocalDate.of(Integer.parseInt(DBvalue.substring(2, 6)), Integer.parseInt(DBvalue.substring(0, 2)), 1));
					}
				}
				// Also reached when the query returns no row, which leaves the entered date as it
				// is.
				return limitDate;
			} catch (Exception e2) {
				log.error("Errore in conteggio se presenti forniture non confermate fino a periodo limite " + e2
						+ " causata da " + selectIfConfirm);
			}
		} catch (Exception e) {
			log.error("Errore in reperimento periodo pi\u00f9 recente estratto " + e
					+ " causata da " + selectIfConfirm);
		}
		return limitDate;
	}

}
