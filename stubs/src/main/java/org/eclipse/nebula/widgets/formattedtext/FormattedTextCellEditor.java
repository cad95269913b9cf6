// Stand-in for Nebula FormattedText: a JFace cell editor over a FormattedText.
package org.eclipse.nebula.widgets.formattedtext;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

public class FormattedTextCellEditor extends CellEditor {
	protected FormattedText formattedText;
	private ITextFormatter pending;

	public FormattedTextCellEditor(Composite parent) {
		super(parent);
	}

	public FormattedTextCellEditor(Composite parent, int style) {
		super(parent, style);
	}

	protected Control createControl(Composite parent) {
		formattedText = new FormattedText(new Text(parent, getStyle() | SWT.SINGLE));
		Text t = formattedText.getControl();
		t.addListener(SWT.DefaultSelection, e -> {
			if (formattedText.isValid()) {
				markDirty();
				fireApplyEditorValue();
				deactivate();
			}
		});
		t.addListener(SWT.Traverse, e -> {
			if (e.detail == SWT.TRAVERSE_ESCAPE || e.detail == SWT.TRAVERSE_RETURN)
				e.doit = false;
		});
		t.addListener(SWT.KeyDown, e -> {
			if (e.character == SWT.ESC)
				fireCancelEditor();
		});
		t.addListener(SWT.Modify, e -> {
			markDirty();
			valueChanged(true, formattedText.isValid());
		});
		t.addListener(SWT.FocusOut, e -> focusLost());
		if (pending != null)
			formattedText.setFormatter(pending);
		return t;
	}

	public void setFormatter(ITextFormatter f) {
		pending = f;
		if (formattedText != null)
			formattedText.setFormatter(f);
	}

	public FormattedText getFormattedText() {
		return formattedText;
	}

	protected Object doGetValue() {
		return formattedText.getValue();
	}

	protected void doSetValue(Object value) {
		formattedText.setValue(value);
	}

	protected void doSetFocus() {
		Text t = formattedText.getControl();
		t.setFocus();
		t.selectAll();
	}
}
