// Stand-in for the maker's widgets library: a date field (Nebula FormattedText with a DateFormatter) and a button opening an SWT calendar.
package it.smi.palmax.widgets.basic;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.eclipse.nebula.widgets.formattedtext.DateFormatter;
import org.eclipse.nebula.widgets.formattedtext.FormattedText;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TypedListener;

public class DateChooserCombo extends Composite {

	private final FormattedText text;
	private final Button button;

	public DateChooserCombo(Composite parent, int style, Locale locale) {
		super(parent, style & SWT.BORDER);
		GridLayout layout = new GridLayout(2, false);
		layout.marginWidth = layout.marginHeight = 0;
		layout.horizontalSpacing = 1;
		setLayout(layout);
		text = new FormattedText(this, SWT.NONE);
		text.getControl().setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		String pattern = ((SimpleDateFormat) DateFormat.getDateInstance(DateFormat.SHORT, locale)).toPattern();
		text.setFormatter(new DateFormatter(pattern.replaceAll("y+", "yyyy"), locale));
		button = new Button(this, SWT.PUSH);
		Image image = getImage();
		if (image != null)
			button.setImage(image);
		else
			button.setText("...");
		button.addListener(SWT.Selection, e -> openCalendar());
	}

	/** The image of the calendar button; none by default. */
	protected Image getImage() {
		return null;
	}

	public void setFormatter(DateFormatter formatter) {
		Date value = getValue();
		text.setFormatter(formatter);
		text.setValue(value);
	}

	public Date getValue() {
		Object v = text.getValue();
		return v instanceof Date ? (Date) v : null;
	}

	public void setValue(Date value) {
		text.setValue(value);
	}

	public String getText() {
		return text.getText();
	}

	/** Told when a date is picked from the calendar. */
	public void addSelectionListener(SelectionListener listener) {
		addListener(SWT.Selection, new TypedListener(listener));
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		text.getControl().setEnabled(enabled);
		button.setEnabled(enabled);
	}

	private void openCalendar() {
		Shell popup = new Shell(getShell(), SWT.NO_TRIM | SWT.ON_TOP);
		popup.setLayout(new FillLayout());
		DateTime calendar = new DateTime(popup, SWT.CALENDAR);
		Calendar c = Calendar.getInstance();
		if (getValue() != null)
			c.setTime(getValue());
		calendar.setDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		calendar.addListener(SWT.Selection, e -> {
			Calendar picked = Calendar.getInstance();
			picked.clear();
			picked.set(calendar.getYear(), calendar.getMonth(), calendar.getDay());
			setValue(picked.getTime());
			popup.dispose();
			notifyListeners(SWT.Selection, new org.eclipse.swt.widgets.Event());
		});
		popup.addListener(SWT.Deactivate, e -> popup.dispose());
		popup.pack();
		Point p = toDisplay(0, getSize().y);
		popup.setLocation(p);
		popup.open();
	}
}
