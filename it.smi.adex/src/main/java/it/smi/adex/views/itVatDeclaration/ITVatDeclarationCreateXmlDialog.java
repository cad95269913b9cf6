/*
 * A dialog that collects a year and either a month range or a quarter, validates them against the
 * subject settings and the extraction states, and then generates declaration XML files through
 * CreateXmlVatDeclarationIT. The constructor calls getQuarter to set trimestraleDV, and
 * createDialogArea reads that flag to build either a layout with month fields and a quarter
 * checkbox or a layout with only a quarter combo. okPressed formats the optional commitment date
 * and runs checkPrecreateXml, which chains checkSubject, getMonth and stateExtract. It then opens
 * the frontispiece dialog and a confirmation, creates the XML one month at a time or as one period
 * call, and passes each result to adeFileControl. The period fields and subjectDeclaration are
 * instance state shared by these steps, and they are filled in that order.
 */
package it.smi.adex.views.itVatDeclaration;

import it.smi.adex.Images;
import it.smi.adex.Messages;
import it.smi.adex.enums.ItExtractStatusType;
import it.smi.adex.enums.ItPeriodQuarterType;
import it.smi.adex.itvatdeclaration.xml.CreateXmlVatDeclarationIT;
import it.smi.adex.itvatdeclaration.xml.ReadingArchivesVatDeclarationIT;
import it.smi.adex.utils.ADEControlProceduresUtil;
import it.smi.adex.utils.UIUtils;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.adex.utils.itVatDeclaration.ITVatDeclarationUtils;
import it.smi.connection.http.HttpSettingsUtils;
import it.smi.palmax.connection.ConnectionFactory;
import it.smi.palmax.widgets.basic.DateChooserCombo;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.nebula.widgets.formattedtext.DateFormatter;
import org.eclipse.nebula.widgets.formattedtext.FormattedText;
import org.eclipse.nebula.widgets.formattedtext.NumberFormatter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class ITVatDeclarationCreateXmlDialog extends TrayDialog {
	/**
	 * Bound to the default Display, and disposed by the container's dispose listener, so the
	 * toolkit lives exactly as long as the dialog area.
	 */
	private FormToolkit formToolkit = new FormToolkit(Display.getDefault());
	private FormattedText year = null;
	private FormattedText monthFrom = null;
	private FormattedText monthTo = null;

	private Combo comboTrimestre;
	private DateChooserCombo commitmentDate;
	private Label labelComboTrimestre;
	/**
	 * The period values start at zero and are overwritten by getMonth on every validation; in
	 * monthly mode an empty month field turns them into null.
	 */
	private BigDecimal monthFromBD = BigDecimal.ZERO;
	private BigDecimal monthToBD = BigDecimal.ZERO;
	/**
	 * Quarter number 1 to 4, set only when quarter mode is on; it stays zero otherwise and reaches
	 * createXml only in the forced-quarter branch.
	 */
	private BigDecimal trimestreDB = BigDecimal.ZERO;
	private BigDecimal yearBD = BigDecimal.ZERO;

	/**
	 * Static and built when the class loads, using the current connection profile's locale, so
	 * every dialog instance shares it; okPressed uses it to turn the commitment date into
	 * eight-digit day-month-year text.
	 */
	static DateFormatter isoDateFormatter = new DateFormatter("ddMMyyyy", ConnectionFactory.getInstance()
			.getCurrentISeriesConnection().getProfile().getLocale());

	private static final Logger log = Logger.getLogger(ITVatDeclarationCreateXmlDialog.class);
	private String[] valComboTrimestre;
	private Button trimestrale;
	/**
	 * Stays null until getQuarter runs; createDialogArea unboxes it, so the constructor must set
	 * it before the dialog area is built.
	 */
	private Boolean trimestraleDV = null;
	/**
	 * Starts as an empty map, so if loading the subject fails every key lookup below yields null
	 * instead of throwing.
	 */
	private Map<String, String> subjectDeclaration = new HashMap<>();

	public ITVatDeclarationCreateXmlDialog(Shell parentShell) {
		super(parentShell);
		setShellStyle(getShellStyle() | SWT.RESIZE);
		// Must run before open(), because createDialogArea branches on trimestraleDV.
		getQuarter();
	}

	/**
	 * Builds a two-column grid of label and field pairs inside a one-column container, with the
	 * info label under the grid.
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		container.setLayout(new GridLayout(1, true));
		this.formToolkit.adapt(container);
		container.addDisposeListener(e -> formToolkit.dispose());

		Composite containerChild = new Composite(container, SWT.NULL);
		containerChild.setLayout(new GridLayout(2, true));
		GridData gc = new GridData();
		gc.grabExcessHorizontalSpace = true;
		gc.horizontalAlignment = GridData.FILL;
		containerChild.setLayoutData(gc);
		containerChild.setBackground(container.getBackground());

		this.getShell().setText(Messages.gbparametricreazionexml);

		// recupero informazioni soggetto
		try {
			// On failure the map stays empty; the commitment-date widgets are then not created,
			// and checkSubject passes because IMPPRE is missing.
			subjectDeclaration = ITVatDeclarationUtils.getSubjectDeclaration();
		} catch (Exception e) {
			log.error("errore in reperimento informazioni del soggetto in fase di creazione xml "
					+ e.getMessage());
		}

		// data per impegno
		if (subjectDeclaration.get("RICHDTIMP") != null
				&& subjectDeclaration.get("RICHDTIMP").toString().equals("1")) {
			// The date row appears only when RICHDTIMP equals "1"; otherwise commitmentDate stays
			// null and okPressed passes a null commitment date on.
			Label labelDate = formToolkit.createLabel(containerChild, "Data dell'impegno: ");
			labelDate.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));

			commitmentDate = new DateChooserCombo(containerChild, SWT.BORDER | SWT.HIDE_SELECTION, Locale.ITALIAN) {
				@Override
				protected Image getImage() {
					return Images.get(Images.CALENDAR);
				}
			};
			commitmentDate.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));
			// The display format and two-digit-year pivot come from the connection profile, so the
			// date text matches the rest of the application.
			final DateFormatter datePdfFormatterAD = new DateFormatter(ConnectionFactory.getInstance()
					.getCurrentISeriesConnection().getProfile().getDateFormat(), ConnectionFactory
					.getInstance().getCurrentISeriesConnection().getProfile().getLocale());
			datePdfFormatterAD.set2DigitYearStart(UIUtils.getTwoDigitStartDate());
			commitmentDate.setFormatter(datePdfFormatterAD);
			commitmentDate.setValue(new Date());
		}
		// trimestrale
		if (!trimestraleDV) {
			// Layout used when quarters are not forced: year, month range, and a checkbox that
			// switches to the quarter combo, which starts disabled.
			Label labelYear = formToolkit.createLabel(containerChild, Messages.gbanno + ": ");
			labelYear.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
			year = new FormattedText(formToolkit.createText(containerChild, "", SWT.BORDER));
			year.setFormatter(new NumberFormatter("###0"));
			year.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
			year.setValue(Calendar.getInstance().get(Calendar.YEAR));

			Label labelMonthFrom = formToolkit.createLabel(containerChild, Messages.gbdamese + ":");
			labelMonthFrom.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
			monthFrom = new FormattedText(formToolkit.createText(containerChild, "", SWT.BORDER));
			monthFrom.setFormatter(new NumberFormatter("#0"));
			monthFrom.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
			// Calendar.MONTH is zero-based, so the field shows the previous month's number: in
			// March (index 2) it shows 2; in January (index 0) the check below turns 0 into 1.
			monthFrom.setValue(Calendar.getInstance().get(Calendar.MONTH));
			if (monthFrom.getValue().toString().equals("0")) {
				monthFrom.setValue(1);
			}
			Label labelMonthToo = formToolkit.createLabel(containerChild, Messages.gbamese + ":");
			labelMonthToo.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
			monthTo = new FormattedText(formToolkit.createText(containerChild, "", SWT.BORDER));
			monthTo.setFormatter(new NumberFormatter("#0"));
			monthTo.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
			monthTo.setValue(Calendar.getInstance().get(Calendar.MONTH));
			if (monthTo.getValue().toString().equals("0")) {
				monthTo.setValue(1);
			}

			labelComboTrimestre = formToolkit.createLabel(containerChild, Messages.gbtrimestre);
			labelComboTrimestre.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
			trimestrale = formToolkit.createButton(containerChild, "", SWT.CHECK);
			formToolkit.adapt(trimestrale, true, true);
			trimestrale.setSelection(false);
			comboTrimestre = new Combo(containerChild, SWT.READ_ONLY);
			comboTrimestre.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));
			comboTrimestre.setEnabled(false);
			// Combo items are the enum descriptions in declaration order; getMonth maps the chosen
			// text back with fromName, so the two must match.
			valComboTrimestre = Arrays.stream(ItPeriodQuarterType.values())
					.map(ItPeriodQuarterType::getDescription)
					.toArray(String[]::new);
			comboTrimestre.setItems(valComboTrimestre);
			comboTrimestre.select(0);
			trimestrale.addSelectionListener(new SelectionListener() {
				@Override
				public void widgetSelected(SelectionEvent event) {
					// Each toggle swaps which inputs are editable and resets both months to 1 and
					// the combo to its first entry, so values from the other mode never carry
					// over.
					comboTrimestre.setEnabled(trimestrale.getSelection());
					monthFrom.getControl().setEnabled(!trimestrale.getSelection());
					monthTo.getControl().setEnabled(!trimestrale.getSelection());
					monthFrom.setValue(1);
					monthTo.setValue(1);
					comboTrimestre.select(0);
				}

				@Override
				public void widgetDefaultSelected(SelectionEvent event) {

				}
			});
		}

		// trimestrale DV
		if (trimestraleDV) {
			// Forced quarterly layout: no month fields are created, so monthFrom and monthTo stay
			// null here.
			Label labelYear = formToolkit.createLabel(containerChild, Messages.gbanno + ": ");
			labelYear.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
			year = new FormattedText(formToolkit.createText(containerChild, "", SWT.BORDER));
			year.setFormatter(new NumberFormatter("###0"));
			year.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
			year.setValue(Calendar.getInstance().get(Calendar.YEAR));

			labelComboTrimestre = formToolkit.createLabel(containerChild, Messages.gbtrimestre);
			labelComboTrimestre.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
			comboTrimestre = new Combo(containerChild, SWT.READ_ONLY);
			comboTrimestre.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));
			valComboTrimestre = Arrays.stream(ItPeriodQuarterType.values())
					.map(ItPeriodQuarterType::getDescription)
					.toArray(String[]::new);
			comboTrimestre.setItems(valComboTrimestre);
			comboTrimestre.select(0);
			trimestrale = formToolkit.createButton(containerChild, "", SWT.CHECK);
			formToolkit.adapt(trimestrale, true, true);
			// The hidden checkbox is selected so that getMonth and the later checks, which read
			// trimestrale.getSelection(), all follow the quarter path.
			trimestrale.setVisible(false);
			trimestrale.setSelection(true);
		}

		if (subjectDeclaration.get("RICHDTIMP") != null
				&& subjectDeclaration.get("RICHDTIMP").toString().equals("1")) {
			// Puts today's date back when the user leaves the field empty, so the value formatted
			// in okPressed is normally present.
			commitmentDate.addFocusListener(new FocusListener() {

				@Override
				public void focusLost(FocusEvent event) {
					if (commitmentDate.getValue() == null) {
						commitmentDate.setValue(new Date());
					}
				}

				@Override
				public void focusGained(FocusEvent event) {
				}
			});
		}

		Label labelInfo = new Label(container, SWT.WRAP);
		labelInfo.setLayoutData(new GridData(SWT.LEFT, SWT.BEGINNING, true, false));
		labelInfo.setText(Messages.ifilegeneratinonsarannoautomaticamenteinviati);
		labelInfo.setBackground(container.getBackground());

		return container;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// OK is the default button, so pressing Enter triggers okPressed.
		createButton(parent, IDialogConstants.OK_ID, Messages.ok, true);
		createButton(parent, IDialogConstants.CANCEL_ID, Messages.annulla, false);
	}

	/**
	 * Runs the subject checks first, then getMonth to refresh the period fields, then field
	 * checks, and queries extraction states last; any failure shows a message and keeps the dialog
	 * open.
	 */
	private boolean checkPrecreateXml() {

		if (!checkSubject()) {
			return false;
		}

		getMonth();
		MessageBox mb = new MessageBox(Display.getCurrent().getActiveShell(), SWT.ICON_ERROR);
		mb.setText(Messages.errore);

		String anno;
		if (year.getValue() == null) {
			mb.setMessage(Messages.itannomancante);
			mb.open();
			return false;
		} else {
			anno = year.getValue().toString();
			// The year must have exactly four digits; a value such as 24 is rejected here.
			if (anno.length() != 4) {
				mb.setMessage(Messages.itannoerrato);
				mb.open();
				return false;
			}
		}
		// A missing or zero month is an error only in monthly mode; in quarter mode getMonth has
		// already set months between 1 and 12.
		if (monthToBD == null || monthFromBD == null || monthToBD.compareTo(BigDecimal.ZERO) == 0
				|| monthFromBD.compareTo(BigDecimal.ZERO) == 0) {
			if (!trimestrale.getSelection()) {
				mb.setMessage(Messages.itmesemancante);
				mb.open();
				return false;
			}
		}
		// Months above 12 are rejected; in quarter mode monthTo is at most 12, so this can only
		// trip in monthly mode.
		if (monthToBD.compareTo(new BigDecimal(12)) > 0
				|| (monthFromBD.compareTo(new BigDecimal(12)) > 0 && !trimestrale.getSelection())) {
			mb.setMessage(Messages.itmesiincoerenti);
			mb.open();
			return false;
		}
		// A reversed range such as 5 to 3 is rejected in monthly mode.
		if (monthFromBD.compareTo(monthToBD) > 0 && !trimestrale.getSelection()) {
			mb.setMessage(Messages.itmesiincoerenti);
			mb.open();
			return false;
		}
		if (!stateExtract()) {
			return false;
		}
		return true;
	}

	/**
	 * Passes at once when IMPPRE is missing or "0". Otherwise it requires a non-empty CFINTE,
	 * DTIMP and RICHDTIMP not both missing or both "0", and FORFIR present and not "0"; when
	 * RICHDTIMP is "1" it also requires a commitment date, which exists because the same condition
	 * created the widget.
	 */
	private boolean checkSubject() {
		if (subjectDeclaration.get("IMPPRE") != null
				&& subjectDeclaration.get("IMPPRE").toString().equals("0")
				|| subjectDeclaration.get("IMPPRE") == null) {
			return true;
		}
		if (subjectDeclaration.get("CFINTE") == null
				|| subjectDeclaration.get("CFINTE").toString().isEmpty()) {
			MessageDialog.openError(Display.getCurrent().getActiveShell(), Messages.gbparametricreazionexml,
					Messages.msgerrorsubject);
			return false;
		}

		if ((subjectDeclaration.get("DTIMP") == null && subjectDeclaration.get("RICHDTIMP") == null)
				|| ("0".equals(subjectDeclaration.get("DTIMP")) && "0".equals(subjectDeclaration.get(
						"RICHDTIMP")))) {
			MessageDialog.openError(Display.getCurrent().getActiveShell(), Messages.gbparametricreazionexml,
					Messages.msgerrorsubject);
			return false;
		}

		if (subjectDeclaration.get("FORFIR") == null
				|| subjectDeclaration.get("FORFIR").toString().equals("0")) {
			MessageDialog.openError(Display.getCurrent().getActiveShell(), Messages.gbparametricreazionexml,
					Messages.msgerrorsubject);
			return false;
		}

		if (subjectDeclaration.get("RICHDTIMP") != null
				&& subjectDeclaration.get("RICHDTIMP").toString().equals("1")
				&& commitmentDate.getValue().toString().isEmpty()) {
			MessageDialog.openError(Display.getCurrent().getActiveShell(), Messages.gbparametricreazionexml,
					Messages.msgdataobbligatoria);
			return false;
		}
		return true;
	}

	@Override
	protected void okPressed() {
		// The date is formatted before validation, so the same text goes to the frontispiece
		// dialog and to every createXml call.
		List<String> progid = new ArrayList<>();
		String dataimpegno = null;

		if (commitmentDate != null) {
			Date date = commitmentDate.getValue();
			isoDateFormatter.setValue(date);
			dataimpegno = isoDateFormatter.getEditString();
		}

		// Returning without calling super.okPressed leaves the dialog open, so the user can
		// correct the input.
		if (checkPrecreateXml()) {
			ItVatDeclarationFrontespizioDialog dialog = new ItVatDeclarationFrontespizioDialog(getShell(),
					new BigDecimal(year.getValue().toString()), dataimpegno);
			int ok = dialog.open();
			// Cancelling the frontispiece dialog leaves this dialog
			// open.
			if (ok == Window.CANCEL) {
				return;
			}

			// Declining the confirmation also leaves this dialog open after the frontispiece
			// dialog has already closed with OK.
			if (!MessageDialog.openQuestion(Display.getCurrent().getActiveShell(),
					Messages.gbparametricreazionexml, Messages.gbmsgconfermainvio)) {
				return;
			}

			// The progress dialog is opened without a runnable and closed just before this dialog
			// closes, so it only shows that work is going on.
			final ProgressMonitorDialog monitor = new ProgressMonitorDialog(getShell());
			monitor.open();

			// Empty means success and "E" means failure; a successful createXml returns text of
			// the form prog;path instead, which is reset to empty once the file passes the check.
			String errori = "";
			if (!trimestraleDV && !trimestrale.getSelection()) {
				// creazione xml mensilemente
				yearBD = new BigDecimal(year.getValue().toString());

				// Monthly mode produces one XML per month, with the quarter set to zero. For
				// example, months 3 to 5 give three calls, with the ranges (3,3), (4,4) and (5,5).
				// A month that throws or fails is remembered, so its failure is reported once after
				// the loop even when a later month succeeds.
				boolean monthFailed = false;
				for (int month = monthFromBD.intValue(); month <= monthToBD.intValue(); month++) {
					try {
						progid = ITVatDeclarationUtils.progCreaXml(BigDecimal.valueOf(month),
								BigDecimal.valueOf(month), BigDecimal.ZERO, yearBD);
						errori = CreateXmlVatDeclarationIT.createXml(progid, BigDecimal.valueOf(month),
								BigDecimal.valueOf(month), BigDecimal.ZERO, yearBD, dataimpegno);
						// The text is split on ";" into the progressive id and the XML path, which
						// adeFileControl checks.
						if (!errori.equals("E")) {
							String[] parti = errori.split(";");
							errori = "";
							if (!adeFileControl(parti[0], parti[1])) {
								errori = "E";
							}
						}
						if (errori.equals("E")) {
							monthFailed = true;
						}
					} catch (Exception e) {
						log.error("Errore in chiamata creazione xml mensile per mese: " + month
								+ ", causata da: " + e.getMessage());
						monthFailed = true;
					}
				}
				if (monthFailed) {
					errori = "E";
				}
			} else {
				// creazione xml trimestralmente
				yearBD = new BigDecimal(year.getValue().toString());
				try {
					// Checkbox quarter mode sends the month range from getMonth with quarter zero,
					// so T2 becomes one call for months 4 to 6; forced mode sends zero months and
					// the quarter number.
					if (!trimestraleDV) {
						progid = ITVatDeclarationUtils.progCreaXml(monthFromBD, monthToBD,
								BigDecimal.ZERO, yearBD);
						errori = CreateXmlVatDeclarationIT.createXml(progid, monthFromBD, monthToBD,
								BigDecimal.ZERO, yearBD, dataimpegno);
					} else {
						progid = ITVatDeclarationUtils.progCreaXml(BigDecimal.ZERO, BigDecimal.ZERO,
								trimestreDB, yearBD);
						errori = CreateXmlVatDeclarationIT.createXml(progid, BigDecimal.ZERO,
								BigDecimal.ZERO, trimestreDB, yearBD, dataimpegno);
					}
					if (!errori.equals("E")) {
						String[] parti = errori.split(";");
						errori = "";
						if (!adeFileControl(parti[0], parti[1])) {
							errori = "E";
						}
					}
				} catch (Exception e) {
					log.error("Errore in chiamata creazione xml trimestrale da mese: " + monthFromBD
							+ " a mese: " + monthToBD + ", causata da: " + e.getMessage());
					errori = "E";
					// After a failure the collected ids are joined, for example " PROGID IN (7,
					// 8)", and passed to setNModulo with null.
					String progId = " PROGID IN ("
							+ progid.stream().collect(Collectors.joining(", ")) + ")";
					try {
						ReadingArchivesVatDeclarationIT.setNModulo(progId, null);
					} catch (SQLException e1) {
						log.error("Errore in aggiornaneto file di testata per errore : "
								+ e.getMessage());
					}
				}
			}

			// The configured batch file runs only when the last creation produced no error, no
			// month threw or failed, and a path is set.
			if (!errori.isEmpty()) {
				MessageDialog.openError(getShell(), Messages.gbparametricreazionexml,
						Messages.gberrorecreazionexml);
			} else {
				// The batch step runs only when a path is configured; its failure is logged and
				// shown but does not stop the dialog from closing.
				if (!SettingsUtils.getInstance().getBatPathITVatDeclaration().isEmpty()) {
					try {
						ITVatDeclarationUtils.batXmlExecute();
					} catch (Exception e) {
						log.error("Errore in esecuzione bat dopo creazione xml" + e.getMessage());
						MessageDialog.openError(getShell(), Messages.ittrasmissioneliquidazioneiva,
								Messages.gbmsgbat);
					}
				}
			}
			monitor.close();
			// Reached after both success and creation errors, so the dialog closes with OK once
			// generation has been attempted.
			super.okPressed();
		}
	}

	@Override
	protected Point getInitialSize() {
		// Fixed starting size; the RESIZE style set in the constructor still lets the user enlarge
		// it.
		return new Point(525, 350);
	}

	/**
	 * Returns the year field's value as text, as shown in the dialog.
	 */
	public String getYear() {
		return year.getValue().toString();
	}

	public String getMonthFrom() {
		return monthFrom.getValue().toString();
	}

	public String getMonthTo() {
		return monthTo.getValue().toString();
	}

	/**
	 * Refreshes the shared period fields: in quarter mode from the combo, for example T3 gives
	 * months 7 to 9 and quarter 3; in monthly mode from the two fields. An unmatched quarter
	 * leaves the previous values untouched.
	 */
	private void getMonth() {
		if (trimestrale.getSelection()) {
			switch (ItPeriodQuarterType.fromName(comboTrimestre.getText())) {
			case T1:
				monthFromBD = BigDecimal.ONE;
				monthToBD = new BigDecimal(3);
				trimestreDB = BigDecimal.ONE;
				break;
			case T2:
				monthFromBD = new BigDecimal(4);
				monthToBD = new BigDecimal(6);
				trimestreDB = new BigDecimal(2);
				break;
			case T3:
				monthFromBD = new BigDecimal(7);
				monthToBD = new BigDecimal(9);
				trimestreDB = new BigDecimal(3);
				break;
			case T4:
				monthFromBD = new BigDecimal(10);
				monthToBD = new BigDecimal(12);
				trimestreDB = new BigDecimal(4);
				break;
			default:
				break;
			}
		} else {
			// An empty field gives null, which checkPrecreateXml then reports as a missing month.
			monthFromBD = monthFrom.getValue() == null ? null : new BigDecimal(monthFrom.getValue().toString());
			monthToBD = monthTo.getValue() == null ? null : new BigDecimal(monthTo.getValue().toString());
		}
	}

	private boolean stateExtract() {
		String trimestre = comboTrimestre != null ? comboTrimestre.getText() : "";
		List<String> state = new ArrayList<>();
		try {
			// Receives the forced flag, the year, the combo's text and the months set by getMonth,
			// so getMonth must run first.
			state = ITVatDeclarationUtils.stateExtractProgMax(trimestraleDV, new BigDecimal(year
					.getValue().toString()), trimestre, monthFromBD, monthToBD);
			if (!state.isEmpty()) {
				while (!state.isEmpty()) {
					switch (ItExtractStatusType.fromValue(state.get(0))) {
					case B:
					case A:
					case I:
						MessageDialog.openError(Display.getCurrent().getActiveShell(),
								Messages.itliquidazioneiva, Messages.gbestrazionenonconfermata);
						return false;
					case C:
						state.remove(0);
						break;
					default:
						MessageDialog.openError(Display.getCurrent().getActiveShell(),
								Messages.itliquidazioneiva, Messages.gbestrazionenonconfermata);
						return false;
					}
				}
			} else {
				MessageDialog.openError(Display.getCurrent().getActiveShell(),
						Messages.itliquidazioneiva, Messages.gbestrazionenonconfermata);
				return false;
			}
		} catch (Exception e) {
			// A failed lookup only logs and returns false, so validation stops without any message
			// to the user.
			log.error("Errore in reperimento stato se presenti estrazioni" + e.getMessage());
			return false;
		}
		return true;
	}

	/**
	 * Sets trimestraleDV from the stored settings; on failure it shows an error and falls back to
	 * false, which selects the monthly layout.
	 */
	private void getQuarter() {
		try {
			trimestraleDV = ITVatDeclarationUtils.isQuarterDV();
		} catch (Exception e) {
			log.error("Errore in reperimento tipo liquidazione dalla tabella DV: " + e.getMessage());
			MessageDialog.openError(Display.getCurrent().getActiveShell(), Messages.itliquidazioneiva,
					Messages.iterroredv);
			trimestraleDV = false;
		}
	}

	/**
	 * Runs the control procedure "IVP18" on the XML file and counts it as passed only when a .dcm
	 * file with the same base name appears, so /out/a.xml needs /out/a.dcm. On success it records
	 * the XML file against prog. The finally block opens the .wri and .xml files whatever the
	 * outcome, including the early return of false.
	 */
	public boolean adeFileControl(String prog, String nomeFileXmlDefinitivo) {
		// Rileva il sistema operativo per utilizzare il metodo appropriato
        String osName = System.getProperty("os.name").toLowerCase();
        // The Linux check is a case-insensitive substring match on the os.name property.
        boolean isLinux = osName.contains("linux");
        
		try {
			// controllo ade
			ADEControlProceduresUtil ivm = new ADEControlProceduresUtil();
			HttpSettingsUtils.initHttpProxySettings(ivm);
			ivm.build("IVP18", nomeFileXmlDefinitivo);
			// Controllo esito
			File fileDcm = new File(nomeFileXmlDefinitivo.substring(0,
					nomeFileXmlDefinitivo.lastIndexOf("."))
					+ ".dcm");
			if (!fileDcm.exists()) {
				return false;
			} else {
				ReadingArchivesVatDeclarationIT.setXmlFile(prog, Paths.get(nomeFileXmlDefinitivo)
						.toFile());
			}
		} catch (Exception e) {
			log.error("Errore in aggiornamento file CGLQT00F dopo controlli AdE: " + e.getMessage());
			return false;
		} finally {
			// apro file
			if (isLinux) {
                // Su Linux utilizziamo xdg-open
                try {
                    log.info("Using Linux file opening method");
                    
                    // Apri il file .wri
                    File fileWri = new File(nomeFileXmlDefinitivo.substring(0,
                            nomeFileXmlDefinitivo.lastIndexOf("."))
                            + ".wri");
                    // On Linux each file is opened only if it exists, with a 500 ms pause between
                    // the .wri and the .xml file; errors are logged and the check result is kept.
                    if (fileWri.exists()) {
                        log.info("Opening .wri file: " + fileWri.getAbsolutePath());
                        DockerFileOpener.openFileWithXdgOpen(fileWri.getAbsolutePath());
                    }
                    
                    // Apri il file .xml
                    File fileXml = new File(nomeFileXmlDefinitivo);
                    if (fileXml.exists()) {
                        log.info("Opening .xml file: " + fileXml.getAbsolutePath());
                        // Aspetta un po' prima di aprire il secondo file
                        Thread.sleep(500);
                        DockerFileOpener.openFileWithXdgOpen(fileXml.getAbsolutePath());
                    }
                    
                } catch (Exception e) {
                    log.error("Errore in apertura file con xdg-open: " + e.getMessage());
                }
            } else {
                // Su Windows/Mac continuiamo a usare Program.launch
                log.info("Using Windows/Mac file opening method");
                
                // On other systems both paths go to Program.launch without an existence check.
                File fileWri = new File(nomeFileXmlDefinitivo.substring(0,
                        nomeFileXmlDefinitivo.lastIndexOf("."))
                        + ".wri");
                Program.launch(fileWri.toString());
                
                Program.launch(nomeFileXmlDefinitivo);
            }
		}
		return true;
	}
}
