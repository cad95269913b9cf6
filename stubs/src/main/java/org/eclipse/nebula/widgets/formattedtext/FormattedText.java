// Stand-in for Nebula FormattedText: an SWT Text whose value a formatter parses and formats (edit form while focused, display form otherwise).
package org.eclipse.nebula.widgets.formattedtext;

import java.math.BigDecimal;
import java.util.Date;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

public class FormattedText {
	protected final Text text;
	protected ITextFormatter formatter;
	private boolean updating;

	public FormattedText(Composite parent) {
		this(parent, SWT.BORDER);
	}

	public FormattedText(Composite parent, int style) {
		this(new Text(parent, style));
	}

	public FormattedText(Text t) {
		text = t;
		Listener l = new Listener() {
			public void handleEvent(Event e) {
				if (updating || formatter == null)
					return;
				switch (e.type) {
				case SWT.Verify:
					String s = text.getText();
					s = s.substring(0, e.start) + e.text + s.substring(e.end);
					e.doit = formatter.accepts(s);
					break;
				case SWT.Modify:
					formatter.parseText(text.getText());
					break;
				case SWT.FocusIn:
					show(true);
					break;
				case SWT.FocusOut:
					show(false);
					break;
				}
			}
		};
		for (int type : new int[] { SWT.Verify, SWT.Modify, SWT.FocusIn, SWT.FocusOut })
			text.addListener(type, l);
		text.setData(FormattedText.class.getName(), this);
	}

	protected void show(boolean edit) {
		if (formatter == null || text.isDisposed() || !formatter.isValid())
			return;
		String s = edit ? formatter.getEditString() : formatter.getDisplayString();
		if (s.equals(text.getText()))
			return;
		updating = true;
		try {
			text.setText(s);
		} finally {
			updating = false;
		}
	}

	public Text getControl() {
		return text;
	}

	public ITextFormatter getFormatter() {
		return formatter;
	}

	public void setFormatter(ITextFormatter f) {
		formatter = f;
		if (f != null) {
			f.parseText(text.getText());
			show(text.isFocusControl());
		}
	}

	public void setValue(Object value) {
		if (formatter == null)
			setFormatter(value instanceof Date ? new DateFormatter() : value instanceof BigDecimal ? new BigDecimalFormatter()
					: value instanceof Number ? new NumberFormatter() : new StringFormatter());
		formatter.setValue(value);
		show(text.isFocusControl());
	}

	public Object getValue() {
		if (formatter == null)
			return text.getText();
		return formatter.getValue();
	}

	public boolean isValid() {
		return formatter == null || formatter.isValid();
	}

	public boolean isEmpty() {
		return formatter == null ? text.getText().isEmpty() : formatter.isEmpty();
	}

	public String getText() {
		return text.getText();
	}

	public void setText(String s) {
		text.setText(s == null ? "" : s);
	}
}
