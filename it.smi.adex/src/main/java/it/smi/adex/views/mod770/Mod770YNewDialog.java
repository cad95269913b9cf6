/*
 * Dialog that collects a new row (surname, a numeric state code, a causale text and an amount) for
 * the header key given to the constructor and inserts it into the library-qualified C770Y16F
 * table. The layout comes from XWT markup. loadWidgets wraps two of its text fields in BigDecimal
 * formatters, and createDialogArea wires a scrolled composite to DefaultFormControlAdapter. On OK,
 * okPressed checks the four fields in order, reads the highest existing row number for the key,
 * adds one and inserts the row. A failure at any step shows a message and leaves the dialog open.
 */
package it.smi.adex.views.mod770;

import it.smi.adex.utils.UIUtils;
import it.smi.palmax.connection.ConnectionFactory;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.eclipse.e4.xwt.XWT;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.nebula.widgets.formattedtext.BigDecimalFormatter;
import org.eclipse.nebula.widgets.formattedtext.FormattedText;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class Mod770YNewDialog extends Dialog {
	/**
	 * Header key (anno, modello, tipo, prog), bound unchanged both as the filter of progQuery and
	 * as the last four key columns of the insert.
	 */
	private BigDecimal anno;
	private String modello;
	private String tipo;
	private BigDecimal prog;
	
	private Text cognomePercipienteWidget;
	private FormattedText statoWidget;
	private Text causaleWidget;
	private FormattedText ammontareWidget;
	
	/**
	 * Thirteen placeholders, bound in okPressed in exactly the column order listed here; a new
	 * column needs a placeholder and a setter in the same position.
	 */
	private static String insertQuery = String.format("insert into %1$s (TIREYY, CGDNYY, CDSEYY, CAUSYY, TOACYY, MANUYY, UTENYY, DATAYY, ANFOYY, ORSEYY, TPINYY, NUFOYY, PRRIYY) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", SqlLibrary.getInstance().getFileLibraryName("C770Y16F")); //$NON-NLS-1$
	/**
	 * MAX returns one row even when nothing matches, with a null value, which okPressed treats as
	 * starting from zero.
	 */
	private static String progQuery = new StringBuilder("SELECT MAX(PRRIYY) FROM ").append(SqlLibrary.getInstance().getFileLibraryName("C770Y16F")).append(" WHERE ANFOYY = ? AND ORSEYY = ? AND TPINYY = ? AND NUFOYY = ?").toString(); //$NON-NLS-1$
	
	public Mod770YNewDialog(Shell parentShell, BigDecimal anno, String modello, String tipo, BigDecimal prog) {
		super(parentShell);
		// Adds resizing to the default dialog style so the scrolled form can be enlarged.
		setShellStyle(getShellStyle() | SWT.RESIZE);
		this.anno = anno;
		this.modello = modello;
		this.tipo = tipo;
		this.prog = prog;
	}
	
	@Override
	protected Point getInitialSize() {
		// Pads the size computed by the superclass by 70 pixels in width and 10 in height.
		Point initialSize = super.getInitialSize();
		return new Point(
				initialSize.x + 70,
				initialSize.y + 10
		);
	}
	
	/**
	 * Sizes the content of a ScrolledComposite to the viewport width, so the content follows the
	 * window width and its height is computed for that width.
	 */
	static class DefaultFormControlAdapter extends ControlAdapter
	{
		private final int minWidth;

		DefaultFormControlAdapter(int minWidth)
		{
			this.minWidth = minWidth;
		}

		@Override
		public void controlResized(ControlEvent e)
		{
			// The casts mean this listener may only be added to a ScrolledComposite whose content
			// is a Composite.
			ScrolledComposite sc = (ScrolledComposite) e.widget;
			Composite content = (Composite) sc.getContent();
			Point scSize = sc.getSize();
			Point initial = content.computeSize(SWT.DEFAULT, SWT.DEFAULT);
			// When the natural height overflows, a vertical bar is expected, so its width comes
			// off the width hint; e.g. viewport 400 wide, bar 17, border 1 gives 400 - 17 - 2 =
			// 381.
			if (initial.y > scSize.y) {
				initial = content.computeSize(scSize.x
						- sc.getVerticalBar().getSize().x
						- sc.getBorderWidth() * 2, SWT.DEFAULT);
			} else {
				initial = content.computeSize(scSize.x - sc.getBorderWidth()
						* 2, SWT.DEFAULT);
			}
			// Floors the width at minWidth, so the content never gets narrower than that even when
			// the viewport does.
			if (initial.x < minWidth) {
				initial.x = minWidth;
			}
			content.setSize(initial);
			content.layout();
		}
	}
	
	private void loadWidgets(Control viewControl) {
		// These names must match the element names in the XWT markup loaded for this class.
		cognomePercipienteWidget = (Text) XWT.findElementByName(viewControl, "CGDNYY"); //$NON-NLS-1$
		statoWidget = new FormattedText((Text) XWT.findElementByName(viewControl, "CDSEYY")); //$NON-NLS-1$
		causaleWidget = (Text) XWT.findElementByName(viewControl, "CAUSYY"); //$NON-NLS-1$
		ammontareWidget = new FormattedText((Text) XWT.findElementByName(viewControl, "TOACYY")); //$NON-NLS-1$
		
		// Only these two fields use formatters, so okPressed reads them with getValue as
		// BigDecimal, while the other two are read as plain text.
		ammontareWidget.setFormatter(new BigDecimalFormatter("###########.##")); //$NON-NLS-1$
		statoWidget.setFormatter(new BigDecimalFormatter("###")); //$NON-NLS-1$
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		// Builds the controls from the XWT markup tied to this class, and must run before
		// loadWidgets looks them up.
		Control viewCtrl = UIUtils.createWidgetFromXWT(parent, Mod770YNewDialog.class);
		GridData gridDataLayout = new GridData(SWT.FILL, SWT.FILL, true, true);
		viewCtrl.setLayoutData(gridDataLayout);
		
		loadWidgets(viewCtrl);
		
		ControlListener defFormCtrlAdap = new DefaultFormControlAdapter(250);
		Composite cmp = (Composite )XWT.findElementByName(viewCtrl, "layoutComposite"); //$NON-NLS-1$ 
		ScrolledComposite scmp = (ScrolledComposite )XWT.findElementByName(viewCtrl, "scrLayoutComposite"); //$NON-NLS-1$
		// The minimum size is the content's natural size at creation; later resizes go through the
		// adapter with its 250-pixel floor.
		scmp.setContent(cmp);
		scmp.setMinSize(cmp.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		scmp.addControlListener(defFormCtrlAdap);
		
		return viewCtrl;
	}
	
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Percipienti esteri privi di codice fiscale - nuovo");
	}
	
	@Override
	protected void okPressed() {
		// Each check stops at the first failing field, focuses it and shows the same message,
		// without closing the dialog.
		String cognomePercipiente = cognomePercipienteWidget.getText();
		if(cognomePercipiente.trim().isEmpty()) {
			cognomePercipienteWidget.setFocus();
			MessageBox mb = new MessageBox(Display.getCurrent().getActiveShell(), SWT.OK);
			mb.setText("Errore");
			mb.setMessage("Campo obbligatorio");
	        mb.open();
	        return;
		}
		
		BigDecimal stato = (BigDecimal) statoWidget.getValue();
		// Zero counts as missing, so a state code of 0 is rejected just like an empty field; the
		// amount below follows the same rule.
		if(stato == null || stato.compareTo(BigDecimal.ZERO) == 0) {
			statoWidget.getControl().setFocus();
			MessageBox mb = new MessageBox(Display.getCurrent().getActiveShell(), SWT.OK);
			mb.setText("Errore");
			mb.setMessage("Campo obbligatorio");
	        mb.open();
	        return;
		}
		
		String causale = causaleWidget.getText();
		if(causale.trim().isEmpty()) {
			causaleWidget.setFocus();
			MessageBox mb = new MessageBox(Display.getCurrent().getActiveShell(), SWT.OK);
			mb.setText("Errore");
			mb.setMessage("Campo obbligatorio");
	        mb.open();
	        return;
		}
		
		BigDecimal ammontare = (BigDecimal) ammontareWidget.getValue();
		if(ammontare == null || ammontare.compareTo(BigDecimal.ZERO) == 0) {
			ammontareWidget.getControl().setFocus();
			MessageBox mb = new MessageBox(Display.getCurrent().getActiveShell(), SWT.OK);
			mb.setText("Errore");
			mb.setMessage("Campo obbligatorio");
	        mb.open();
	        return;
		}
		
		PreparedStatement progStatement = null;
		ResultSet rs = null;
		// Stays zero when the table has no row for the key (MAX gives null), so the first row gets
		// number 0; otherwise it is the current maximum plus one, e.g. 41 becomes 42.
		BigDecimal progRiga = BigDecimal.ZERO;
		try {
			progStatement = StatementFactory.newReadOnlyPreparedStatement(progQuery);

			int i = 1;
			progStatement.setBigDecimal(i++, anno);
			progStatement.setString(i++, modello);
			progStatement.setString(i++, tipo);
			progStatement.setBigDecimal(i++, prog);

			rs = progStatement.executeQuery();
			if (rs.next()) {
				BigDecimal oldProgressivo = rs.getBigDecimal(1);
				if (oldProgressivo != null) {
					progRiga = oldProgressivo.add(BigDecimal.ONE);
				}
			}
		
			// compareTo returns 1 only when progRiga is greater, so 999999999 itself is still
			// accepted; a stored maximum of 999999999 gives 1000000000 and stops here.
			if (progRiga.compareTo(new BigDecimal(999999999)) == 1) {
				MessageBox errorBox = new MessageBox(Display.getCurrent().getActiveShell(), SWT.ICON_ERROR | SWT.OK);
				errorBox.setText("Errore");
				errorBox.setMessage("Raggiunto progressivo di riga massimo.");
				errorBox.open();
				return;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			MessageBox errorBox = new MessageBox(Display.getCurrent().getActiveShell(), SWT.ICON_ERROR | SWT.OK);
			errorBox.setText("Errore");
			errorBox.setMessage("Errore nel calcolo del progressivo di riga.");
			errorBox.open();
			return;
		} finally {
			StatementFactory.close(rs, progStatement);
		}
		
		PreparedStatement ps = null;
		try {
			ps = StatementFactory.newPreparedStatement(insertQuery);
			int i = 1;
			ps.setString(i++, "I");
			
			// Values are read again from the widgets, and the text fields are stored trimmed.
			String cognomePercipienteValue = cognomePercipienteWidget.getText().trim();
			ps.setString(i++, cognomePercipienteValue);
			BigDecimal statoValue = (BigDecimal)statoWidget.getValue(); 
			if (statoValue == null) statoValue = BigDecimal.ZERO;
			ps.setBigDecimal(i++, statoValue);
			String causaleValue = causaleWidget.getText().trim();
			ps.setString(i++, causaleValue);
			BigDecimal ammontareValue = (BigDecimal)ammontareWidget.getValue();
			if (ammontareValue == null) ammontareValue = BigDecimal.ZERO;
			ps.setBigDecimal(i++, ammontareValue);
			ps.setString(i++, "S");
			// Records the user of the current iSeries connection as the author of the row.
			ps.setString(i++, ConnectionFactory.getInstance().getCurrentISeriesConnection().getCurrentUser());
			BigDecimal data = UIUtils.fromDateToBigDecimal(null);
			ps.setBigDecimal(i++, data);
			// The same key that filtered the MAX query, followed by the computed row number, fills
			// the last five placeholders.
			ps.setBigDecimal(i++, anno);
			ps.setString(i++, modello);
			ps.setString(i++, tipo);
			ps.setBigDecimal(i++, prog);
			ps.setBigDecimal(i++, progRiga);
			ps.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
			MessageBox errorBox = new MessageBox(Display.getCurrent().getActiveShell(), SWT.ICON_ERROR | SWT.OK);
			errorBox.setText("Errore");
			errorBox.setMessage("Errore durante il salvataggio.");
			errorBox.open();
			return;
		}
		finally { StatementFactory.close(ps); }
		
		// The dialog closes only after the insert has succeeded.
		super.okPressed();
	}
}
