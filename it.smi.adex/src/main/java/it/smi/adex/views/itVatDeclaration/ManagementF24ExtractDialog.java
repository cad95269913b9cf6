/*
 * Dialog that collects the parameters for an F24 extraction and hands them to
 * ManagementF24ExtractJob. Its controls come from an XWT definition and are bound to fields by
 * name. The user ticks up to three sections (VAT deposit, VAT declaration, withholdings), and each
 * checkbox enables or clears its own year, month or quarter fields. createDialogArea must call
 * loadWidgets before setFieldsVisibilityAndEnability and addListener, because both read the bound
 * fields. okPressed runs checkPreExtraction and builds the job only when every check passes.
 */
package it.smi.adex.views.itVatDeclaration;

import it.smi.adex.Images;
import it.smi.adex.Messages;
import it.smi.adex.enums.ItPeriodQuarterType;
import it.smi.adex.jobs.ManagementF24ExtractJob;
import it.smi.adex.utils.UIUtils;
import it.smi.adex.utils.itVatDeclaration.ManagementF24Utils;
import it.smi.palmax.connection.ConnectionFactory;
import it.smi.palmax.widgets.basic.DateChooserCombo;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;

import org.apache.log4j.Logger;
import org.eclipse.e4.xwt.XWT;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.nebula.jface.gridviewer.GridTableViewer;
import org.eclipse.nebula.widgets.formattedtext.DateFormatter;
import org.eclipse.nebula.widgets.formattedtext.FormattedText;
import org.eclipse.nebula.widgets.formattedtext.NumberFormatter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class ManagementF24ExtractDialog extends Dialog {

	private static final Logger log = Logger.getLogger(ManagementF24ExtractDialog.class);

	private DateChooserCombo paymentDateWidget;
	private Group extractionVatDepositGroup;
	private Button vatDepositExtractWidget;
	private FormattedText vatDepositYearWidget;
	private Button vatDeclarationExtractWidget;
	private FormattedText vatDeclarationYearWidget;
	private Label labelMonthVatDeclarationWidget;
	private Label labelQuarterVatDeclarationWidget;
	private FormattedText vatDeclarationMonthWidget;
	private Combo vatDeclarationQuarterWidget;
	private Button withholdingsExtractWidget;
	private FormattedText withholdingsYearWidget;
	private FormattedText withholdingsMonthWidget;
	/**
	 * Chooses the VAT declaration period input: true shows the quarter combo, false shows the
	 * month text field.
	 */
	private boolean isQuarter;

	/**
	 * SWT.RESIZE is added to the default shell style so the dialog can be resized;
	 * DefaultFormControlAdapter then refits the scrolled content to the new size.
	 */
	public ManagementF24ExtractDialog(Shell parentShell, boolean isQuarter) {
		super(parentShell);
		this.isQuarter = isQuarter;
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}

	/**
	 * Looks up each named control in the XWT tree and wraps the plain Text controls in
	 * FormattedText with numeric formatters. A name missing from the XWT definition leaves a null
	 * that fails on the first cast or method call.
	 */
	private void loadWidgets(Control viewControl) {

		// The date pattern and locale come from the profile of the current iSeries connection, so
		// the payment date follows that profile's format.
		DateFormatter dateFormatter = new DateFormatter(ConnectionFactory.getInstance().getCurrentISeriesConnection().getProfile().getDateFormat(), ConnectionFactory.getInstance().getCurrentISeriesConnection().getProfile()
		        .getLocale());

		Composite adComp = (Composite) XWT.findElementByName(viewControl, "paymentDateComposite");
		// The anonymous subclass overrides getImage so the combo shows the shared calendar icon.
		paymentDateWidget = new DateChooserCombo(adComp, 34816, Locale.ITALIAN) {
			protected Image getImage() {
				return Images.get(Images.CALENDAR);
			}
		};
		// Sets the pivot used to expand two-digit years typed into the payment date.
		dateFormatter.set2DigitYearStart(UIUtils.getTwoDigitStartDate());
		paymentDateWidget.setFormatter(dateFormatter);

		vatDeclarationExtractWidget = (Button) XWT.findElementByName(viewControl, "buttonVatDeclarationCheck");
		vatDeclarationYearWidget = new FormattedText((Text) XWT.findElementByName(viewControl, "textVatDeclarationYear"));
		// Year fields use a four-digit pattern; checkFieldNumericLength separately requires
		// exactly four characters, so a value such as 202 is rejected at OK time.
		vatDeclarationYearWidget.setFormatter(new NumberFormatter("####"));
		labelQuarterVatDeclarationWidget = (Label) XWT.findElementByName(viewControl, "labelVatDeclarationQuarter");
		vatDeclarationQuarterWidget = (Combo) XWT.findElementByName(viewControl, "comboVatDeclarationQuarter");
		// Combo items are the enum descriptions in declaration order, so a selection index is the
		// position of that constant in ItPeriodQuarterType.values().
		String[] valuesComboQuarter = Arrays.stream(ItPeriodQuarterType.values()).map(ItPeriodQuarterType::getDescription).toArray(String[]::new);
		vatDeclarationQuarterWidget.setItems(valuesComboQuarter);
		labelMonthVatDeclarationWidget = (Label) XWT.findElementByName(viewControl, "labelVatDeclarationMonth");
		vatDeclarationMonthWidget = new FormattedText((Text) XWT.findElementByName(viewControl, "textVatDeclarationMonth"));
		vatDeclarationMonthWidget.setFormatter(new NumberFormatter("##"));

		withholdingsExtractWidget = (Button) XWT.findElementByName(viewControl, "buttonWithholdingsCheck");
		withholdingsYearWidget = new FormattedText((Text) XWT.findElementByName(viewControl, "textWithholdingsYear"));
		withholdingsYearWidget.setFormatter(new NumberFormatter("####"));
		withholdingsMonthWidget = new FormattedText((Text) XWT.findElementByName(viewControl, "textWithholdingsMonth"));
		withholdingsMonthWidget.setFormatter(new NumberFormatter("##"));

		vatDepositExtractWidget = (Button) XWT.findElementByName(viewControl, "buttonVatDepositCheck");
		extractionVatDepositGroup = (Group) XWT.findElementByName(viewControl, "extractionVatDepositGroup");
		vatDepositYearWidget = new FormattedText((Text) XWT.findElementByName(viewControl, "textVatDepositYear"));
		vatDepositYearWidget.setFormatter(new NumberFormatter("####"));

		// Keeps the scrolled content at least 250 pixels wide whenever the viewport is resized.
		ControlListener defFormCtrlAdap = new ManagementF24ExtractDialog.DefaultFormControlAdapter(250);
		Composite cmp = (Composite) XWT.findElementByName(viewControl, "layoutComposite");
		ScrolledComposite scmp = (ScrolledComposite) XWT.findElementByName(viewControl, "scrLayoutComposite");
		scmp.setContent(cmp);
		// The minimum size is the content's natural size, so scrollbars appear once the dialog is
		// shrunk below it.
		scmp.setMinSize(cmp.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		scmp.addControlListener(defFormCtrlAdap);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		// Builds the view from the XWT resource tied to this class, with Messages supplying the
		// labels.
		Control viewCtrl = UIUtils.createWidgetFromXWT(parent, ManagementF24ExtractDialog.class, Messages.class);
		viewCtrl.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));

		loadWidgets(viewCtrl);
		// Applies the initial state before listeners exist, so sections start disabled and empty
		// unless their checkbox is already ticked.
		setFieldsVisibilityAndEnability();
		addListener();

		return viewCtrl;
	}

	/**
	 * Each section checkbox re-runs setFieldsVisibilityAndEnability on selection, so unticking a
	 * section immediately clears and disables its fields.
	 */
	private void addListener() {

		vatDepositExtractWidget.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				setFieldsVisibilityAndEnability();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

		vatDeclarationExtractWidget.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				setFieldsVisibilityAndEnability();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

		withholdingsExtractWidget.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				setFieldsVisibilityAndEnability();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(Messages.estrai);
	}

	/**
	 * Checks the input in a fixed order: payment date, VAT declaration, withholdings, VAT deposit.
	 * The first failure shows an error, focuses the offending control and returns false. Within
	 * each section the empty check runs before the length and range checks, because those later
	 * checks call toString on the value and would fail on null.
	 */
	private boolean checkPreExtraction() {

		if (Objects.isNull(paymentDateWidget.getValue())) {
			MessageDialog.openError(getShell(), getShell().getText(), Messages.dataversamento + " " + Messages.mancante + ".");
			paymentDateWidget.setFocus();
			return false;
		}

		if (!checkFieldNumericNotEmpty(vatDeclarationExtractWidget, vatDeclarationYearWidget, Messages.itannomancante)) {
			return false;
		}

		if (!checkFieldNumericLength(vatDeclarationExtractWidget, vatDeclarationYearWidget, 4, Messages.itannoerrato)) {
			return false;
		}

		// Period checks for the declaration run only when that section is ticked, which is why the
		// month helpers below receive a null checkbox.
		if (vatDeclarationExtractWidget.getSelection()) {

			if (isQuarter) {

				// An index of -1 means no quarter is selected, which is also the state left by
				// deselectAll when the section was unticked.
				if (vatDeclarationQuarterWidget.getSelectionIndex() == -1) {
					MessageDialog.openError(getShell(), getShell().getText(), Messages.ittrimestre + " " + Messages.mancante + ".");
					vatDeclarationQuarterWidget.setFocus();
					return false;
				}

			} else {
				if (!checkFieldNumericNotEmpty(null, vatDeclarationMonthWidget, Messages.itmesemancante)) {
					return false;
				}

				// Only an upper bound is checked: a month of 13 compares greater than 12 and is
				// rejected, while 12 passes.
				if (!checkFieldNumericCoherence(null, vatDeclarationMonthWidget, 12, Messages.meseerrato)) {
					return false;
				}
			}
		}

		if (!checkFieldNumericNotEmpty(withholdingsExtractWidget, withholdingsYearWidget, Messages.itannomancante)) {
			return false;
		}

		if (!checkFieldNumericLength(withholdingsExtractWidget, withholdingsYearWidget, 4, Messages.itannoerrato)) {
			return false;
		}

		if (!checkFieldNumericNotEmpty(withholdingsExtractWidget, withholdingsMonthWidget, Messages.itmesemancante)) {
			return false;
		}

		if (!checkFieldNumericCoherence(withholdingsExtractWidget, withholdingsMonthWidget, 12, Messages.meseerrato)) {
			return false;
		}

		if (!checkFieldNumericNotEmpty(vatDepositExtractWidget, vatDepositYearWidget, Messages.itannomancante)) {
			return false;
		}

		if (!checkFieldNumericLength(vatDepositExtractWidget, vatDepositYearWidget, 4, Messages.itannoerrato)) {
			return false;
		}

		return true;
	}

	/**
	 * With a null checkbox the field is always required; otherwise it is required only while the
	 * checkbox is ticked.
	 */
	private boolean checkFieldNumericNotEmpty(Button checkWidget, FormattedText textWidget, String messageText) {

		boolean condition = false;

		if (checkWidget == null) {
			condition = Objects.isNull(textWidget.getValue());
		} else {
			condition = checkWidget.getSelection() && Objects.isNull(textWidget.getValue());
		}

		if (condition) {
			MessageDialog.openError(getShell(), getShell().getText(), messageText);
			textWidget.getControl().setFocus();
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Compares the length of the value's string form with the expected length. When a checkbox is
	 * given, the && short-circuit skips toString for an unticked section, whose value
	 * setFieldsVisibilityAndEnability has set to null.
	 */
	private boolean checkFieldNumericLength(Button checkWidget, FormattedText textWidget, int length, String messageText) {

		boolean condition = false;

		if (checkWidget == null) {
			condition = textWidget.getValue().toString().length() != length;
		} else {
			condition = (checkWidget.getSelection() && textWidget.getValue().toString().length() != length);
		}

		if (condition) {
			MessageDialog.openError(getShell(), getShell().getText(), messageText);
			textWidget.getControl().setFocus();
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Parses the value's string form as a BigDecimal and rejects it when it is greater than the
	 * given limit, e.g. "13" against 12.
	 */
	private boolean checkFieldNumericCoherence(Button checkWidget, FormattedText textWidget, int value, String messageText) {
		boolean condition = false;

		if (checkWidget == null) {
			condition = new BigDecimal(textWidget.getValue().toString()).compareTo(new BigDecimal(value)) > 0;
		} else {
			condition = checkWidget.getSelection() && new BigDecimal(textWidget.getValue().toString()).compareTo(new BigDecimal(value)) > 0;
		}

		if (condition) {
			MessageDialog.openError(getShell(), getShell().getText(), messageText);
			textWidget.getControl().setFocus();
			return false;
		} else {
			return true;
		}
	}

	/**
	 * On a failed check the method returns before super.okPressed, so the dialog stays open for
	 * correction. Widget values are read while the dialog is still open, because JFace's okPressed
	 * closes the dialog and disposes its controls.
	 */
	@Override
	protected void okPressed() {

		if (!checkPreExtraction()) {
			return;
		}

		// The quarter is passed as the Combo itself, while the other fields are passed as values;
		// a new GridTableViewer is created on this dialog's shell.
		new ManagementF24ExtractJob(new GridTableViewer(getShell()), isQuarter, paymentDateWidget.getValue(), vatDepositExtractWidget.getSelection(), vatDepositYearWidget.getValue(),
		        vatDeclarationExtractWidget.getSelection(), vatDeclarationYearWidget.getValue(), vatDeclarationQuarterWidget, vatDeclarationMonthWidget.getValue(), withholdingsExtractWidget.getSelection(),
		        withholdingsYearWidget.getValue(), withholdingsMonthWidget.getValue());

		super.okPressed();
	}

	/**
	 * For each section, ticked keeps the current value by setting it back unchanged, and unticked
	 * disables the field and sets its value to null. Excluded controls get GridData.exclude so
	 * they take no layout space.
	 */
	private void setFieldsVisibilityAndEnability() {

		// When ManagementF24Utils.isModaOrCantieriActived() returns true, the deposit group is
		// excluded from the layout and its fields are left untouched.
		if (ManagementF24Utils.isModaOrCantieriActived()) {
			((GridData) extractionVatDepositGroup.getLayoutData()).exclude = true;
		} else {
			vatDepositYearWidget.getControl().setEnabled(vatDepositExtractWidget.getSelection());
			vatDepositYearWidget.setValue(vatDepositExtractWidget.getSelection() ? vatDepositYearWidget.getValue() : null);
		}

		vatDeclarationYearWidget.getControl().setEnabled(vatDeclarationExtractWidget.getSelection());
		vatDeclarationYearWidget.setValue(vatDeclarationExtractWidget.getSelection() ? vatDeclarationYearWidget.getValue() : null);

		// Quarter mode shows the combo and hides and excludes the month label and field. Month
		// mode does the reverse.
		if (isQuarter) {
			labelQuarterVatDeclarationWidget.setVisible(true);
			vatDeclarationQuarterWidget.setVisible(true);
			labelMonthVatDeclarationWidget.setVisible(false);
			((GridData) labelMonthVatDeclarationWidget.getLayoutData()).exclude = true;
			vatDeclarationMonthWidget.getControl().setVisible(false);
			((GridData) vatDeclarationMonthWidget.getControl().getLayoutData()).exclude = true;
			vatDeclarationQuarterWidget.setEnabled(vatDeclarationExtractWidget.getSelection());

			if (vatDeclarationExtractWidget.getSelection()) {
				// Selecting the current index keeps whatever quarter the user had chosen;
				// deselectAll on untick leaves the index at -1.
				vatDeclarationQuarterWidget.select(vatDeclarationQuarterWidget.getSelectionIndex());
				vatDeclarationQuarterWidget.setEnabled(true);
			} else {
				vatDeclarationQuarterWidget.deselectAll();
				vatDeclarationQuarterWidget.setEnabled(false);
			}
		} else {
			labelQuarterVatDeclarationWidget.setVisible(false);
			((GridData) labelQuarterVatDeclarationWidget.getLayoutData()).exclude = true;
			vatDeclarationQuarterWidget.setVisible(false);
			((GridData) vatDeclarationQuarterWidget.getLayoutData()).exclude = true;
			labelMonthVatDeclarationWidget.setVisible(true);
			vatDeclarationMonthWidget.getControl().setVisible(true);
			vatDeclarationMonthWidget.getControl().setEnabled(vatDeclarationExtractWidget.getSelection());
			vatDeclarationMonthWidget.setValue(vatDeclarationExtractWidget.getSelection() ? vatDeclarationMonthWidget.getValue() : null);
		}

		// Year and month of withholdings both follow the single withholdings checkbox.
		withholdingsYearWidget.getControl().setEnabled(withholdingsExtractWidget.getSelection());
		withholdingsYearWidget.setValue(withholdingsExtractWidget.getSelection() ? withholdingsYearWidget.getValue() : null);

		withholdingsMonthWidget.getControl().setEnabled(withholdingsExtractWidget.getSelection());
		withholdingsMonthWidget.setValue(withholdingsExtractWidget.getSelection() ? withholdingsMonthWidget.getValue() : null);
	}

	/**
	 * Adds 70 pixels of width and 10 of height to the computed size: a computed 400x300 opens as
	 * 470x310.
	 */
	@Override
	protected Point getInitialSize() {
		Point initialSize = super.getInitialSize();
		return new Point(initialSize.x + 70, initialSize.y + 10);
	}

	/**
	 * Resize listener for a ScrolledComposite. It sizes the content to the viewport width, so the
	 * content wraps horizontally and scrolls only vertically.
	 */
	static class DefaultFormControlAdapter extends ControlAdapter {
		private final int minWidth;

		DefaultFormControlAdapter(int minWidth) {
			this.minWidth = minWidth;
		}

		public void controlResized(ControlEvent e) {
			ScrolledComposite sc = (ScrolledComposite) e.widget;
			Composite content = (Composite) sc.getContent();
			Point scSize = sc.getSize();
			Point initial = content.computeSize(SWT.DEFAULT, SWT.DEFAULT);
			// If the content's natural height exceeds the viewport, the vertical bar's width is
			// also subtracted. Example: a 300x200 viewport with 350-pixel-tall content and no
			// border gives 300 minus the bar width; any result below minWidth is raised to it.
			if (initial.y > scSize.y) {
				initial = content.computeSize(scSize.x - sc.getVerticalBar().getSize().x - sc.getBorderWidth() * 2, SWT.DEFAULT);
			} else {
				initial = content.computeSize(scSize.x - sc.getBorderWidth() * 2, SWT.DEFAULT);
			}
			if (initial.x < this.minWidth) {
				initial.x = this.minWidth;
			}
			content.setSize(initial);
			// Lays the children out again for the new size, since setSize alone does not
			// reposition them.
			content.layout();
		}
	}

}
