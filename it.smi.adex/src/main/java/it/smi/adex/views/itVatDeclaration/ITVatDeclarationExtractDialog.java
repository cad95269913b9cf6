/*
 * Shows a dialog that collects a year and either a month range or a quarter, checks them, and runs
 * the data extraction through ITVatDeclarationDataExtractor. The constructor reads the monthly or
 * quarterly mode once, and that flag decides which widgets createDialogArea builds, how getMonth
 * fills the shared monthFromBD and monthToBD, and which branch okPressed takes. Pressing OK runs
 * checkPreExtract, which fills the month bounds, then checks the form, the auto-invoice settings
 * and the state of the last extraction. Only if every check passes does okPressed extract, once
 * per month in monthly mode or once for the whole quarter, and then close the dialog.
 */
package it.smi.adex.views.itVatDeclaration;

import it.smi.adex.Messages;
import it.smi.adex.enums.ItExtractStatusType;
import it.smi.adex.enums.ItPeriodQuarterType;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.adex.utils.itVatDeclaration.ITVatDeclarationDataExtractor;
import it.smi.adex.utils.itVatDeclaration.ITVatDeclarationUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.nebula.widgets.formattedtext.FormattedText;
import org.eclipse.nebula.widgets.formattedtext.NumberFormatter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class ITVatDeclarationExtractDialog extends TrayDialog {

	/**
	 * Created with the dialog and disposed by the container's dispose listener, so its resources
	 * last as long as the dialog area.
	 */
	private FormToolkit formToolkit = new FormToolkit(Display.getDefault());
	private FormattedText year = null;
	private FormattedText monthFrom = null;
	private FormattedText monthTo = null;
	private Combo comboTrimestre;
	private Label labelComboTrimestre;
	/**
	 * The month bounds start at zero and are set by getMonth on each OK press; the checks and
	 * okPressed read these fields, not the widgets.
	 */
	private BigDecimal monthFromBD = BigDecimal.ZERO;
	private BigDecimal monthToBD = BigDecimal.ZERO;
	private BigDecimal yearBD = BigDecimal.ZERO;
	private static final Logger log = Logger.getLogger(ITVatDeclarationExtractDialog.class);
	/**
	 * Holds the ItPeriodQuarterType descriptions in enum order and is filled only in quarterly
	 * mode.
	 */
	private String[] valComboTrimestre;
	/**
	 * Stays null until getQuarter runs; createDialogArea and the other methods unbox it, so it
	 * must be set before the dialog area is built.
	 */
	private Boolean trimestrale = null;

	/**
	 * getQuarter runs here so the mode is known before open() calls createDialogArea.
	 */
	public ITVatDeclarationExtractDialog(Shell parentShell) {
		super(parentShell);
		setShellStyle(getShellStyle() | SWT.RESIZE); // finestra ridimensionabile
		getQuarter(); // reperimento tipo estrazione
	}

	@Override
	protected Control createDialogArea(final Composite parent) {

		// Container principale del dialogo
		final Composite container = (Composite) super.createDialogArea(parent);
		formToolkit.adapt(container);
		container.addDisposeListener(e -> formToolkit.dispose());

		// Two equal columns hold a label on the left and its input on the right, one row per
		// field.
		container.setLayout(new GridLayout(2, true));

		getShell().setText(Messages.gbparametriestrazione);

		// caso estrazione mensile
		if (!trimestrale) {
			final Label labelYear = formToolkit.createLabel(container, Messages.anno + ": ");
			labelYear.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
			year = new FormattedText(formToolkit.createText(container, "", SWT.BORDER));
			year.setFormatter(new NumberFormatter("###0"));
			year.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
			// default val
			year.setValue(Calendar.getInstance().get(Calendar.YEAR));

			final Label labelMonthFrom = formToolkit.createLabel(container, Messages.damese + ":");
			labelMonthFrom.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
			monthFrom = new FormattedText(formToolkit.createText(container, "", SWT.BORDER));
			monthFrom.setFormatter(new NumberFormatter("#0"));
			monthFrom.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
			// default val
			monthFrom.setValue(Calendar.getInstance().get(Calendar.MONTH)); // cosi0 senza aggiunta di +1
			// getValue returns an Object, so the zero test compares its string form.
			if (monthFrom.getValue().toString().equals("0"))
				monthFrom.setValue(1);

			final Label labelMonthToo = formToolkit.createLabel(container, Messages.amese + ":");
			labelMonthToo.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
			monthTo = new FormattedText(formToolkit.createText(container, "", SWT.BORDER));
			monthTo.setFormatter(new NumberFormatter("#0"));
			monthTo.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
			// default val
			monthTo.setValue(Calendar.getInstance().get(Calendar.MONTH)); // cosi0 senza aggiunta di +1
			if (monthTo.getValue().toString().equals("0"))
				monthTo.setValue(1);

		}
		// per un estrazione trimestrale, combo con selezione trimestre annuale
		if (trimestrale) {
			final Label labelYear = formToolkit.createLabel(container, Messages.anno + ": ");
			labelYear.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
			year = new FormattedText(formToolkit.createText(container, "", SWT.BORDER));
			year.setFormatter(new NumberFormatter("###0"));
			year.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
			// default val
			year.setValue(Calendar.getInstance().get(Calendar.YEAR));

			labelComboTrimestre = formToolkit.createLabel(container, Messages.ittrimestre);
			labelComboTrimestre.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));

			comboTrimestre = new Combo(container, SWT.READ_ONLY);
			comboTrimestre.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));

			// The combo shows enum descriptions; getMonth and okPressed map the selected text back
			// through ItPeriodQuarterType.fromName.
			valComboTrimestre = Arrays.stream(ItPeriodQuarterType.values()).map(ItPeriodQuarterType::getDescription)
					.toArray(String[]::new);

			comboTrimestre.setItems(valComboTrimestre);
			// Selecting the first quarter means the combo text is never empty when OK is pressed.
			comboTrimestre.select(0);

		}

		return container;
	}

	protected void createButtonsForButtonBar(Composite parent) {
		// OK is the default button, so Enter triggers okPressed.
		createButton(parent, IDialogConstants.OK_ID, Messages.ok, true);
		createButton(parent, IDialogConstants.CANCEL_ID, Messages.annulla, false);
	}

	/**
	 * Controlli di preesecuzione
	 * 
	 * @return true se i controlli sono superati
	 */
	private boolean checkPreExtract() {

		// popolamento campi mesi
		getMonth();

		// getMonth is called first because the month checks below read monthFromBD and monthToBD.
		// One error box serves every check; each sets its message and the first failure returns
		// false.
		MessageBox mb = new MessageBox(Display.getCurrent().getActiveShell(), SWT.ICON_ERROR);

		mb.setText(Messages.errore);
		// controllo rispetto vincoli su campi form
		// controlli sull'anno
		if (year.getValue() == null || year.getValue().equals("")) {
			mb.setMessage(Messages.itannomancante);
			mb.open();
			return false;
		} else {
			String anno = year.getValue().toString();
			if (anno.length() != 4) {
				mb.setMessage(Messages.itannoerrato);
				mb.open();
				return false;
			}
		}

		// controlli sul mese
		if (((monthToBD == null || monthFromBD == null) || (monthToBD.compareTo(BigDecimal.ZERO) == 0
				|| monthFromBD.compareTo(BigDecimal.ZERO) == 0)) && !trimestrale) {
			mb.setMessage(Messages.itmesemancante);
			mb.open();
			return false;
		} else if (monthToBD.compareTo(new BigDecimal(12)) > 0 || monthFromBD.compareTo(new BigDecimal(12)) > 0) {
			mb.setMessage(Messages.meseerrato);
			mb.open();
			return false;
		} else if (monthFromBD.compareTo(monthToBD) > 0) {
			mb.setMessage(Messages.itmesiincoerenti);
			mb.open();
			return false;
		}

		// controllo settings autofattura
		if (!ITVatDeclarationUtils.retrievingAutoInvoiceDataArea()) {
			// The two auto-invoice settings are required only when retrievingAutoInvoiceDataArea
			// returns false; a setting made only of spaces counts as missing.
			if (SettingsUtils.getInstance().getCliAutoITVatDeclaration().trim().isEmpty()
					|| SettingsUtils.getInstance().getForAutoITVatDeclaration().trim().isEmpty()) {
				mb.setMessage(Messages.itmsgmancaautofattura);
				mb.open();
				return false;
			}
		} 

		// controllo stato ultima estrazione come ultima verifica
		return stateExtract();

	}
	/**
	 * Valutazione stato ultima estrazione che non deve risultare Bianca, Anomala o Confermata
	 * @return true se si può procedere con l'estrazione
	 */
	private boolean stateExtract() {

		// In monthly mode no combo exists, so an empty quarter text is passed to the state lookup.
		String trimestre = comboTrimestre != null ? comboTrimestre.getText() : "";
		List<String> state = new ArrayList<String>();

		try {
			// recupero stato estrazione
			state = ITVatDeclarationUtils.stateExtractProgMax(trimestrale, new BigDecimal(year.getValue().toString()),
					trimestre, monthFromBD, monthToBD);

			if (!state.isEmpty()) {

				// gestione stati
				while (!state.isEmpty()) {
					// States are read from the front of the list: the first B, A or C stops with
					// its own error, while any other state is removed and the next one is read. An
					// empty list, or one with none of these three, returns true.
					switch ((ItExtractStatusType.fromValue((state.get(0))))) {
					case B:
						MessageDialog.openError(Display.getCurrent().getActiveShell(), Messages.itliquidazioneiva,
								Messages.gbestrazionebianca);
						return false;

					case A:
						MessageDialog.openError(Display.getCurrent().getActiveShell(), Messages.itliquidazioneiva,
								Messages.gbestrazioneanomalia);
						return false;

					case C:
						MessageDialog.openError(Display.getCurrent().getActiveShell(), Messages.itliquidazioneiva,
								Messages.gbestrazioneconfermata);
						return false;

					default:
						// se non è nessuno dei 3 passo allo stato successivo
						state.remove(0);
						continue;
					}

				}
			}
			return true;
		} catch (Exception e) {
			// A failure while reading the state is only logged and blocks the extraction, with no
			// message shown to the user.
			log.error("Errore in reperimento stato "
					+ "se presenti estrazioni" + e.getMessage());
			return false;
		}

	}

	@Override
	protected void okPressed() {

		// controlli pre estrazione
		if (!checkPreExtract()) {
			return;
		}

		// Costruisco il progress monitor e lo apro
		ProgressMonitorDialog monitor = new ProgressMonitorDialog(getShell());
		// The progress dialog is opened before any extraction and closed once all of them have
		// ended.
		monitor.open();

		String dateFromExtraxt = "";
		String dateToExtraxt = "";
		boolean estrazioneFallita = false;

		// Estrazione in caso di estrazione mensile
		if (!trimestrale) {

			yearBD = new BigDecimal(year.getValue().toString());
			// ciclo mesi
			for (int month = monthFromBD.intValue(); month <= monthToBD.intValue(); month++) {

				try {
					// The range strings are the year, the two-digit month and a day, so month 3
					// gives the year followed by "0301" and "0331".
					dateFromExtraxt = yearBD.toString().concat(monthString(BigDecimal.valueOf(month)))
							.concat("01");
					dateToExtraxt = yearBD.toString().concat(monthString(BigDecimal.valueOf(month)))
							.concat("31");

					// reperimento progressivo ultima estrazione per il mese
					// considerato, e nuovo progressivo
					BigDecimal prgest = ITVatDeclarationUtils.progExtract(trimestrale, yearBD,
							/* per mensile assegno mese per annuale assegno 0 come mese */
							BigDecimal.valueOf(month), BigDecimal.valueOf(month), BigDecimal.ZERO);

					// progExtract received the month as both bounds and zero as quarter, so each
					// month gets its own progressive number.
					log.debug("Inizio estrazione per mese: " + month);
					ITVatDeclarationDataExtractor.extract(false, dateFromExtraxt, dateToExtraxt, yearBD,
							BigDecimal.valueOf(month), BigDecimal.ZERO, trimestrale, prgest);
					log.debug("Fine estrazione per mese: " + month);

				} catch (Exception e) {
					estrazioneFallita = true;
					log.error("Errore in chiamata estrattore" + " mensile per mese: " + month + ", causata da: "
							+ e.getMessage());
				}
			}
		} else {
			// One extraction covers the whole quarter, from the first day of its first month to
			// day 31 of its last month, with zero as month and the enum value as quarter.
			yearBD = new BigDecimal(year.getValue().toString());

			// dal mese iniziale al mese finale del quarter scelto
			try {
				dateFromExtraxt = yearBD.toString().concat(monthString(monthFromBD).concat("01"));
				dateToExtraxt = yearBD.toString().concat(monthString(monthToBD).concat("31"));

				// recupero trimestre da dettaglio
				BigDecimal trimestre = new BigDecimal(ItPeriodQuarterType.fromName(comboTrimestre.getText()).getValue());

				// reperimento progressivo ultima estrazione per il mese
				// considerato, e nuovo progressivo
				// per trimestrale controllo su intero trimestre
				BigDecimal prgest = ITVatDeclarationUtils.progExtract(trimestrale, yearBD, BigDecimal.ZERO,
						BigDecimal.ZERO,
						new BigDecimal(ItPeriodQuarterType.fromName(comboTrimestre.getText()).getValue()));

				log.debug("Inizio estrazione da mese: " + monthFromBD + " a mese: " + monthToBD);
				ITVatDeclarationDataExtractor.extract(false, dateFromExtraxt, dateToExtraxt, yearBD, BigDecimal.ZERO,
						trimestre, trimestrale, prgest);
				log.debug("Fine estrazione da mese: " + monthFromBD + " a mese: " + monthToBD);
			} catch (Exception e) {
				estrazioneFallita = true;
				log.error("Errore in chiamata estrattore" + " trimestrale da mese: " + monthFromBD + " a mese: " + monthToBD + ", causata da: "
						+ e.getMessage());
			}

		}

		// The monitor and the dialog are closed even when an extraction failed, so the list shows
		// what was extracted; a failure is reported first.
		monitor.close();
		// The error is shown after the progress dialog has closed and before the dialog itself
		// closes.
		if (estrazioneFallita) {
			MessageDialog.openError(getShell(), Messages.itliquidazioneiva, Messages.msgerroreestrazione);
		}
		super.okPressed();
	}

	/**
	 * Formattazione stringa numero mese nel formato 01, 02, ..., 10, 11, 12
	 * 
	 * @param month
	 * @return mese su due cifre
	 */
	private String monthString(BigDecimal month) {
		// The comparison is numeric, so 3 becomes "03" and 10 or 12 keep two digits unchanged.
		if (month.compareTo(BigDecimal.TEN) < 0)
			return "0".concat(String.valueOf(month));
		else
			return String.valueOf(month);
	}

	@Override
	protected Point getInitialSize() {
		// The dialog opens at a fixed size of 425 by 300 pixels.
		return new Point(425, 300);
	}

	/**
	 * These getters read the widgets directly; the month widgets exist only in monthly mode.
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

	private void getMonth() {
		// Each quarter maps to three months, so T2 gives 4 to 6; the default case leaves the
		// previous bounds, which start at zero.
		if (trimestrale) {
			switch (ItPeriodQuarterType.fromName(comboTrimestre.getText())) {
			case T1:
				monthFromBD = BigDecimal.ONE;
				monthToBD = new BigDecimal(3);
				break;
			case T2:
				monthFromBD = new BigDecimal(4);
				monthToBD = new BigDecimal(6);
				break;
			case T3:
				monthFromBD = new BigDecimal(7);
				monthToBD = new BigDecimal(9);
				break;
			case T4:
				monthFromBD = new BigDecimal(10);
				monthToBD = new BigDecimal(12);
				break;
			default:
				break;
			}
		} else {
			// An empty month field gives a null bound, which checkPreExtract reports as a missing
			// month.
			monthFromBD = monthFrom.getValue() != null ? new BigDecimal(monthFrom.getValue().toString()) : null;
			monthToBD = monthTo.getValue() != null ? new BigDecimal(monthTo.getValue().toString()) : null;
		}
	}

	private void getQuarter() {

		try {
			// If reading the mode fails, an error is logged and shown, and the dialog falls back
			// to monthly mode so that it can still be built.
			trimestrale = ITVatDeclarationUtils.isQuarterDV();

		} catch (Exception e) {
			log.error("Errore in reperimento tipo liquidazione " + "dalla tabella DV: " + e.getMessage());
			MessageDialog.openError(Display.getCurrent().getActiveShell(), Messages.itliquidazioneiva,
					Messages.iterroredv);
			trimestrale = false;
		}
	}

}
