/*
 * Collects the parameters for a reverse-invoice export: a VAT register code and a registration
 * date range, laid out from an XWT definition. createDialogArea builds the view, then loadWidgets
 * binds the named widgets, wires up the scrolled container and presets the range to the previous
 * calendar month. On OK, check rejects missing or inverted dates. Only when it passes is a
 * ReverseInvoicesIntegrationExportDialog opened with the three values, after which this dialog
 * closes. The date formatters read their pattern and locale from the current iSeries connection
 * profile, so that connection must exist before the dialog area is created.
 */
package it.smi.adex.views.reverseinvoicesintegration;

import it.smi.adex.Images;
import it.smi.adex.Messages;
import it.smi.adex.utils.UIUtils;
import it.smi.palmax.connection.ConnectionFactory;
import it.smi.palmax.widgets.basic.DateChooserCombo;

import java.sql.Date;
import java.time.LocalDate;
import java.util.Locale;
import java.util.Objects;

import org.eclipse.e4.xwt.XWT;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.nebula.widgets.formattedtext.DateFormatter;
import org.eclipse.nebula.widgets.formattedtext.FormattedText;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class ReverseInvoicesIntegrationExportParametersDialog extends Dialog {

	private DateChooserCombo dateStartTxt;

	private Label labelDateStart;

	private DateChooserCombo dateFinishTxt;

	private Label labelDateFinish;

	private FormattedText vatRegisterTxt;

	private Label labelVatRegister;

	/**
	 * Resize listener for a ScrolledComposite whose content should wrap to the visible width. It
	 * recomputes the content height for the available width and never lets the content become
	 * narrower than minWidth.
	 */
	static class DefaultFormControlAdapter extends ControlAdapter {
		private final int minWidth;

		DefaultFormControlAdapter(int minWidth) {
			this.minWidth = minWidth;
		}

		@Override
		public void controlResized(ControlEvent e) {
			// The casts assume the listener is attached only to a ScrolledComposite whose content
			// is a Composite.
			ScrolledComposite sc = (ScrolledComposite) e.widget;
			Composite content = (Composite) sc.getContent();
			Point scSize = sc.getSize();
			Point initial = content.computeSize(SWT.DEFAULT,
					SWT.DEFAULT);
			// When the natural height exceeds the viewport, a vertical scrollbar will appear, so
			// its width is subtracted along with both borders; for example, a viewport 400 wide
			// with a 17-wide bar and a border of 1 gives a wrap width of 381.
			if (initial.y > scSize.y) {
				initial = content.computeSize(scSize.x - sc.getVerticalBar().getSize().x - sc.getBorderWidth() * 2,
						SWT.DEFAULT);
			} else {
				initial = content.computeSize(scSize.x - sc.getBorderWidth() * 2,
						SWT.DEFAULT);
			}
			// Clamps narrow viewports so the content keeps at least minWidth and scrolls
			// horizontally instead of squeezing.
			if (initial.x < minWidth) {
				initial.x = minWidth;
			}
			content.setSize(initial);
			content.layout();
		}
	}

	public ReverseInvoicesIntegrationExportParametersDialog(Shell parentShell) {
		super(parentShell);
		// SWT.RESIZE lets the user resize the shell, which in turn drives
		// DefaultFormControlAdapter.
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}

	/**
	 * Every name passed to XWT.findElementByName must exist in the XWT layout loaded by
	 * createDialogArea, and each result is cast to the widget type expected for it.
	 */
	private void loadWidgets(Control viewControl) {
		ControlListener defFormCtrlAdap = new DefaultFormControlAdapter(250);
		Composite cmp = (Composite) XWT.findElementByName(viewControl,
				"layoutComposite");
		ScrolledComposite scmp = (ScrolledComposite) XWT.findElementByName(
				viewControl, "scrLayoutComposite");
		scmp.setContent(cmp);
		// The natural size becomes the minimum size, so scrollbars appear once the shell is
		// smaller than the form.
		scmp.setMinSize(cmp.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		scmp.addControlListener(defFormCtrlAdap);

		labelVatRegister = (Label) XWT.findElementByName(viewControl,
				"labelVatRegister");
		labelVatRegister.setText(Messages.registroiva);

		vatRegisterTxt = new FormattedText(
				(Text) XWT.findElementByName(viewControl, "vatRegisterTxt"));
		vatRegisterTxt.setValue("");
		vatRegisterTxt.getControl().addFocusListener(new FocusListener() {

			@Override
			public void focusLost(FocusEvent e) {
				// The register code is normalised to upper case when the field loses focus.
				if (vatRegisterTxt.getValue() != null)
					vatRegisterTxt.setValue(vatRegisterTxt.getFormatter()
							.getDisplayString().toUpperCase());

			}

			@Override
			public void focusGained(FocusEvent e) {
			}

		});
		vatRegisterTxt.getControl().addMouseListener(new MouseListener() {
			@Override
			public void mouseUp(MouseEvent e) {
				// Selecting the whole value on click or double-click lets typing replace it
				// outright.
				vatRegisterTxt.getControl().setSelection(0,
						vatRegisterTxt.getValue().toString().length());
			}

			@Override
			public void mouseDown(MouseEvent e) {
			}

			@Override
			public void mouseDoubleClick(MouseEvent e) {
				vatRegisterTxt.getControl().setSelection(0,
						vatRegisterTxt.getValue().toString().length());
			}
		});

		// first day of the previous month
		Date dateStart = Date.valueOf(Date.valueOf(LocalDate.now()).toLocalDate().minusMonths(1).withDayOfMonth(1));
		labelDateStart = (Label) XWT.findElementByName(viewControl,
				"labelDateStart");
		labelDateStart.setText(Messages.dadataregistrazione);
		// Each date field gets its own formatter, and set2DigitYearStart fixes the century applied
		// when a two-digit year is typed.
		DateFormatter dateStartFormatter = new DateFormatter(
				ConnectionFactory.getInstance().getCurrentISeriesConnection()
						.getProfile().getDateFormat(),
				ConnectionFactory.getInstance().getCurrentISeriesConnection()
						.getProfile().getLocale());
		Composite dateStartComp = (Composite) XWT.findElementByName(viewControl,
				"dateStartComp");
		dateStartTxt = new DateChooserCombo(dateStartComp,
				34816, Locale.ITALIAN) {

			@Override
			protected Image getImage() {
				return Images.get("icons/calendar.png");
			}
		};
		dateStartFormatter.set2DigitYearStart(UIUtils.getTwoDigitStartDate());
		dateStartTxt.setFormatter(dateStartFormatter);
		// The finish date below takes this date's month length; if the current month is March in a
		// leap year, the preset range runs from 1 to 29 February.
		dateStartTxt.setValue(dateStart);

		// last day of the previous month
		Date datefinish = Date.valueOf(Date.valueOf(LocalDate.now()).toLocalDate()
				.minusMonths(1).withDayOfMonth(dateStart.toLocalDate()
						.lengthOfMonth()));

		labelDateFinish = (Label) XWT.findElementByName(viewControl,
				"labelDateFinish");
		labelDateFinish.setText(Messages.adataregistrazione);
		DateFormatter dateFinishFormatter = new DateFormatter(
				ConnectionFactory.getInstance().getCurrentISeriesConnection()
						.getProfile().getDateFormat(),
				ConnectionFactory.getInstance().getCurrentISeriesConnection()
						.getProfile().getLocale());

		Composite dateFinishComp = (Composite) XWT.findElementByName(viewControl, "dateFinishComp");
		dateFinishTxt = new DateChooserCombo(
				dateFinishComp, 34816, Locale.ITALIAN) {
			@Override
			protected Image getImage() {
				return Images.get("icons/calendar.png");
			}
		};
		dateFinishFormatter.set2DigitYearStart(UIUtils.getTwoDigitStartDate());
		dateFinishTxt.setFormatter(dateFinishFormatter);
		dateFinishTxt.setValue(datefinish);
	}

	@Override
	protected Control createDialogArea(Composite parent) {

		Control viewCtrl = UIUtils.createWidgetFromXWT(parent,
				ReverseInvoicesIntegrationExportParametersDialog.class,
				Messages.class);
		viewCtrl.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		loadWidgets(viewCtrl);

		return viewCtrl;
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(Messages.parametriesportazionedati);
	}

	/**
	 * Shows an error and returns false when either date is empty or the start is after the finish,
	 * so equal dates pass.
	 */
	private boolean check() {

		if (Objects.isNull(dateStartTxt.getValue())
				|| Objects.isNull(dateFinishTxt.getValue())) {
			MessageDialog.openError(getShell(), getShell().getText(),
					Messages.dateobbligatorie);
			return false;
		}

		if (dateStartTxt.getValue().after(
				dateFinishTxt.getValue())) {
			MessageDialog.openError(getShell(), getShell().getText(),
					Messages.dateincoerenti);
			return false;
		}

		return true;
	}

	@Override
	protected void okPressed() {

		// Returning before super.okPressed keeps the dialog open so the user can correct the
		// dates.
		if (!check())
			return;

		ReverseInvoicesIntegrationExportDialog open = new ReverseInvoicesIntegrationExportDialog(
				getShell(), vatRegisterTxt.getValue().toString(),
				dateStartTxt.getValue(),
				dateFinishTxt.getValue());

		// The export dialog is opened before super.okPressed, so this dialog closes only after
		// that call returns.
		open.open();
		super.okPressed();
	}

	@Override
	protected Point getInitialSize() {
		Point initialSize = super.getInitialSize();
		// Widens the computed default size by 70 and heightens it by 10.
		return new Point(initialSize.x + 70, initialSize.y + 10);
	}
}
