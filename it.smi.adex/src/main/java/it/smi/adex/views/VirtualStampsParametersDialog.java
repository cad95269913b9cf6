/*
 * Asks for a date range and an "include" checkbox before virtual stamps are listed. The range
 * defaults to the whole previous calendar quarter. The date formatters take their pattern and
 * locale from the current connection profile. Pressing Ok checks the range and copies the widget
 * values into plain fields, so the getters still work once the dialog is closed. The same copy is
 * made right after the widgets are built, so the defaults are returned when the dialog is closed
 * without Ok.
 */
package it.smi.adex.views;

import it.smi.adex.Images;
import it.smi.adex.Messages;
import it.smi.adex.utils.UIUtils;
import it.smi.palmax.connection.ConnectionFactory;
import it.smi.palmax.widgets.basic.DateChooserCombo;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.nebula.widgets.formattedtext.DateFormatter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class VirtualStampsParametersDialog extends TrayDialog {

  private static final Logger log = Logger.getLogger(VirtualStampsParametersDialog.class);
  private FormToolkit formToolkit = new FormToolkit(Display.getDefault());
  private static final String DIALOGUE_HEADER = Messages.bollivirtualidivendita;

  /**
   * Static and shared by every instance. It turns a date into the eight-digit year-month-day form
   * for `getDate`.
   */
  private static SimpleDateFormat iso8DateFormat = new SimpleDateFormat("yyyyMMdd");
  private DateChooserCombo fromDate;
  private DateChooserCombo toDate;

  private Button includeInExaminationButton = null;
  private Date selectedFromDate;
  private Date selectedToDate;
  private boolean includeInExamination;

  public VirtualStampsParametersDialog ( Shell parentShell ) {
    super(parentShell);
    // Adds resizing to the inherited shell style instead of replacing it.
    setShellStyle(getShellStyle() | SWT.RESIZE);
  }

  @Override
  protected Control createDialogArea (   Composite parent ) {
    Composite container = (Composite) super.createDialogArea(parent);
    container.addDisposeListener(e -> formToolkit.dispose());
    formToolkit.adapt(container);

    container.setLayout(new GridLayout(2, true));
    getShell().setText(DIALOGUE_HEADER);
    // Each combo gets its own formatter instance, built from the same profile date format and
    // locale. Each also gets the same two-digit-year pivot, so short years typed in both fields
    // resolve the same way.
    DateFormatter fromDateFormatterAD = new DateFormatter(ConnectionFactory
        .getInstance().getCurrentISeriesConnection().getProfile().getDateFormat(), ConnectionFactory
            .getInstance().getCurrentISeriesConnection().getProfile().getLocale());
    fromDateFormatterAD.set2DigitYearStart(UIUtils.getTwoDigitStartDate());

    DateFormatter toDateFormatterAD = new DateFormatter(ConnectionFactory.getInstance()
        .getCurrentISeriesConnection().getProfile().getDateFormat(), ConnectionFactory
            .getInstance().getCurrentISeriesConnection().getProfile().getLocale());
    toDateFormatterAD.set2DigitYearStart(UIUtils.getTwoDigitStartDate());

    Label labelFromDate = formToolkit.createLabel(container, "Da data: ");
    labelFromDate.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));

    // The anonymous subclass only swaps the button icon for the calendar image.
    fromDate = new DateChooserCombo(container, SWT.BORDER | SWT.SHORT,
        Locale.ITALIAN) {

      @Override
      protected Image getImage (    ) {
        return Images.get("icons/calendar.png");
      }
    };
    fromDate.setFormatter(fromDateFormatterAD);

    Label labelToDate = formToolkit.createLabel(container, "A data: ");
    labelToDate.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));

    toDate = new DateChooserCombo(container, SWT.BORDER | SWT.SHORT, Locale.ITALIAN) {

      @Override
      protected Image getImage (    ) {
        return Images.get("icons/calendar.png");
      }
    };
    toDate.setFormatter(toDateFormatterAD);

    Calendar startDate = Calendar.getInstance(ConnectionFactory.getInstance()
        .getCurrentISeriesConnection().getProfile().getLocale());
    // Moves back to the last month of the previous quarter, then `setActualMaximum` jumps to that
    // month's final day. For a day in May (month 4), `getStartMonth` gives -2, so the to-date
    // becomes March 31.
    startDate.add(Calendar.MONTH, getStartMonth(startDate.get(Calendar.MONTH)));
    startDate.set(Calendar.DAY_OF_MONTH, startDate.getActualMaximum(Calendar.DAY_OF_MONTH));
    toDate.setValue(startDate.getTime());
    // The day is set to 1 before going back two months, so the from-date lands on the first day of
    // the quarter. For the May case this gives January 1.
    startDate.set(Calendar.DAY_OF_MONTH, 1);
    startDate.add(Calendar.MONTH, -2);
    fromDate.setValue(startDate.getTime());

    Label labelIncludeInExamination = formToolkit.createLabel(container, Messages.includifattureinesamesdi);
    labelIncludeInExamination.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
    includeInExaminationButton = formToolkit.createButton(container, "", SWT.CHECK);
    formToolkit.adapt(includeInExaminationButton, true, true);
    // Starts ticked, so the default stored below is true.
    includeInExaminationButton.setSelection(true);

    // Seeds the stored selections with the defaults, so the getters give these values if the
    // dialog closes without Ok.
    setSelectedFromDate(fromDate.getValue());
    setSelectedToDate(toDate.getValue());
    setIncludeInExamination(includeInExaminationButton.getSelection());

    return container;
  }

  /**
   * Takes a zero-based Calendar month and returns how many months to subtract to reach the last
   * month of the previous quarter. January gives -1 (December of the prior year), March gives -3,
   * April gives -1 (March), and December gives -3 (September).
   */
  private int getStartMonth (      int month  ) {
    if (month < Calendar.APRIL) {
      return -(month + 1);
    } else if (month < Calendar.JULY) {
      return -(month - 2);
    } else if (month < Calendar.OCTOBER) {
      return -(month - 5);
    } else {
      return -(month - 8);
    }
  }

  @Override
  protected void createButtonsForButtonBar (   Composite parent ) {
    createButton(parent, IDialogConstants.OK_ID, "Ok", true);
  }

  @Override
  protected void okPressed () {
    // On a failed check the method returns before `super.okPressed()`, so the dialog stays open
    // for correction.
    if (fromDate.getValue() == null || toDate.getValue() == null) {
      MessageDialog.openError(getShell(), getShell().getText(), "Inserire l'intervallo di date.");
      return;
    }
    // Equal from and to dates pass, so a single-day range is allowed.
    if (fromDate.getValue().after(toDate.getValue())) {
      MessageDialog.openError(getShell(), getShell().getText(), "Data errata.");
      return;
    }
    setSelectedFromDate(fromDate.getValue());
    setSelectedToDate(toDate.getValue());
    setIncludeInExamination(includeInExaminationButton.getSelection());

    super.okPressed();
  }

  @Override
  protected Point getInitialSize (    ) {
    return new Point(350, 300);
  }

  /**
   * Formats whichever combo is passed in as yyyyMMdd, using the shared static formatter.
   */
  public String getDate (      DateChooserCombo date  ) {
    return iso8DateFormat.format(date.getValue());
  }

  /**
   * Reads the live checkbox rather than the stored `includeInExamination` copy.
   */
  public boolean includeAlreadyPrinted (    ) {
    return includeInExaminationButton.getSelection();
  }

  public Date getSelectedFromDate (    ) {
    return selectedFromDate;
  }

  private void setSelectedFromDate (    Date date  ) {
    this.selectedFromDate = date;
  }

  public Date getSelectedToDate (    ) {
    return selectedToDate;
  }

  private void setSelectedToDate (    Date date  ) {
    this.selectedToDate = date;
  }

  public boolean isIncludeInExamination (    ) {
    return includeInExamination;
  }

  private void setIncludeInExamination (      boolean includeInExamination  ) {
    this.includeInExamination = includeInExamination;
  }

}
