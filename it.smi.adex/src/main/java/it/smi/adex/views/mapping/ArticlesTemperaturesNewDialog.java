/*
 * Modal dialog that adds one temperature row for a fixed article directly to the database. The
 * form comes from XWT; loadWidgets binds the fields and createDialogArea wires up the scrolling
 * and the decimal formatter. okPressed first requires attribute and unit. It then reads the
 * article's highest row number, adds one and inserts a single row. The dialog closes only when the
 * insert succeeds; every failure shows an error box and keeps it open.
 */
package it.smi.adex.views.mapping;

import it.smi.adex.utils.UIUtils;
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
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class ArticlesTemperaturesNewDialog extends Dialog {

	private String articolo;
	
	protected Label testatina;
	protected Text ATTRIBUTText;
	protected Text UMTEMPERText;
	protected Combo TPTEMPERCombo;
	protected FormattedText TEMPERATText;	
	protected final String ATTRIBUT = "ATTRIBUT";
	protected final String UMTEMPER = "UMTEMPER";
	protected final String TPTEMPER = "TPTEMPER";
	protected final String TEMPERAT = "TEMPERAT";

	private static final String TEMP_FORMATTER = "-########0.####";
	
	/**
	 * The library name is resolved once, when the class loads. The placeholder order must match
	 * the setX calls in okPressed.
	 */
	private static String insertQuery = String.format(
    		"insert into %1$s (CDARTIC, PRORIGA, ATTRIBUT, UMTEMPER, TPTEMPER, TEMPERAT) values (?, ?, ?, ?, ?, ?)",
        SqlLibrary.getInstance().getFileLibraryName("FTPEX55F"));
	
	/**
	 * MAX yields one row with NULL when the article has no rows yet, which okPressed turns into
	 * row number 0.
	 */
	private static String progQuery = new StringBuilder()
            .append("SELECT MAX(PRORIGA) FROM ")
            .append(SqlLibrary.getInstance().getFileLibraryName("FTPEX55F"))
            .append(" WHERE CDARTIC = ?")
            .toString();
	
	public ArticlesTemperaturesNewDialog(Shell parentShell, String articolo) {
		super(parentShell);
		setShellStyle(getShellStyle() | SWT.RESIZE);
		this.articolo = articolo;
	}

	/**
	 * Sizes the scrolled content to the viewport width, leaving room for the vertical bar when the
	 * content is taller than the viewport. For example, a 400-pixel viewport with a 17-pixel bar
	 * and a 1-pixel border asks for 381. The width is never less than minWidth.
	 */
	static class DefaultFormControlAdapter extends ControlAdapter {
		private final int minWidth;

		DefaultFormControlAdapter(int minWidth) {
			this.minWidth = minWidth;
		}

		@Override
		public void controlResized(ControlEvent e) {
			ScrolledComposite sc = (ScrolledComposite) e.widget;

			Composite content = (Composite) sc.getContent();
			Point scSize = sc.getSize();
			Point initial = null;

			if (content.computeSize(SWT.DEFAULT, SWT.DEFAULT).y > scSize.y) {
				initial = content.computeSize(scSize.x - sc.getVerticalBar().getSize().x - sc.getBorderWidth() * 2, SWT.DEFAULT);
			} else {
				initial = content.computeSize(scSize.x - sc.getBorderWidth() * 2, SWT.DEFAULT);
			}
			if (initial.x < minWidth) {
				initial.x = minWidth;
			}
			content.setSize(initial);
			content.layout();
		}
	}

	private void loadWidgets(Control viewControl) {
		
		testatina = (Label) XWT.findElementByName(viewControl, "testatina");
		testatina.setText("Articolo: " + this.articolo);
		ATTRIBUTText = (Text) XWT.findElementByName(viewControl, ATTRIBUT);
		UMTEMPERText = (Text) XWT.findElementByName(viewControl, UMTEMPER);
		TPTEMPERCombo = (Combo) XWT.findElementByName(viewControl, TPTEMPER);
		// The plain Text is wrapped so the BigDecimal formatter set in createDialogArea controls
		// input and getValue.
		TEMPERATText = new FormattedText((Text) XWT.findElementByName(viewControl, TEMPERAT));
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		Control viewCtrl = UIUtils.createWidgetFromXWT(parent, ArticlesTemperaturesNewDialog.class);
		GridData gridDataLayout = new GridData(SWT.FILL, SWT.FILL, true, true);
		viewCtrl.setLayoutData(gridDataLayout);

		loadWidgets(viewCtrl);

		// The form content is never made narrower than 250 pixels.
		ControlListener defFormCtrlAdap = new DefaultFormControlAdapter(250);

		Composite cmp = (Composite) XWT.findElementByName(viewCtrl, "layoutComposite");
		ScrolledComposite scmp = (ScrolledComposite) XWT.findElementByName(viewCtrl, "scrLayoutComposite");
		scmp.setContent(cmp);
		// The minimum scroll size is the form's preferred size at creation time.
		scmp.setMinSize(cmp.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		scmp.addControlListener(defFormCtrlAdap);

		TEMPERATText.setFormatter(new BigDecimalFormatter(TEMP_FORMATTER));
		
		// Defaults to the first type, which okPressed stores as code "1".
		TPTEMPERCombo.select(0);
		
		return viewCtrl;
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Temperature articoli - nuovo");
	}

	@Override
	protected void okPressed() {
		
		// Only attribute and unit are required; type always has a selection and temperature is not
		// checked.
		if (ATTRIBUTText.getText().trim().isEmpty()) {
			ATTRIBUTText.setFocus();
			MessageBox errorBox = new MessageBox(Display.getCurrent().getActiveShell(), SWT.ICON_ERROR | SWT.OK);
			errorBox.setText("Errore");
			errorBox.setMessage("Campo obbligatorio");
			errorBox.open();
			return;
		}
		
		if (UMTEMPERText.getText().trim().isEmpty()) {
			UMTEMPERText.setFocus();
			MessageBox errorBox = new MessageBox(Display.getCurrent().getActiveShell(), SWT.ICON_ERROR | SWT.OK);
			errorBox.setText("Errore");
			errorBox.setMessage("Campo obbligatorio");
			errorBox.open();
			return;
		}	

		//progressivo
		PreparedStatement progStatement = null;
		ResultSet rs = null;
		// Example: a highest stored row of 41 gives 42; no rows gives 0.
		BigDecimal progRiga = BigDecimal.ZERO;
		try {
			// carica il max del progressivo di riga
			progStatement = StatementFactory.newReadOnlyPreparedStatement(progQuery);
			progStatement.setString(1, this.articolo);
			rs = progStatement.executeQuery();

			if (rs.next()) {
				BigDecimal oldProgressivo = rs.getBigDecimal(1);
				if (oldProgressivo != null)
					progRiga = oldProgressivo.add(BigDecimal.ONE);
			}

			// superato progressivo max con 99999
			if (progRiga.compareTo(new BigDecimal(99999)) == 1) {
				MessageBox errorBox = new MessageBox(Display.getCurrent().getActiveShell(), SWT.ICON_ERROR | SWT.OK);
				errorBox.setText("Errore");
				errorBox.setMessage("Superato il progressivo massimo di riga");
				errorBox.open();
				return;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			MessageBox errorBox = new MessageBox(Display.getCurrent().getActiveShell(), SWT.ICON_ERROR | SWT.OK);
			errorBox.setText("Errore");
			errorBox.setMessage("Errore nel calcolo del progressivo di riga: " + e.getMessage());
			errorBox.open();
			return;
		}finally {
			StatementFactory.close(rs, progStatement);
		}
		
		PreparedStatement ps = null;
		try {
			ps = StatementFactory.newPreparedStatement(insertQuery);
			
			ps.setString(1, this.articolo);
			ps.setBigDecimal(2, progRiga);
			ps.setString(3, ATTRIBUTText.getText());
			ps.setString(4, UMTEMPERText.getText());
			// Combo index plus one gives the 1-based code that the view's map column decodes.
			int indiceTipo = TPTEMPERCombo.getSelectionIndex() + 1;
			String tipo = String.valueOf(indiceTipo );
			ps.setString(5, tipo);
			// The temperature field's formatter returns a BigDecimal, which is written directly to
			// the sixth placeholder.
			ps.setBigDecimal(6, (BigDecimal) TEMPERATText.getValue());
			
			ps.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
			MessageBox errorBox = new MessageBox(Display.getCurrent().getActiveShell(), SWT.ICON_ERROR | SWT.OK);
			errorBox.setText("Errore");
			errorBox.setMessage("Errore durante il salvataggio: " + e.getMessage());
			errorBox.open();
			return;
		} finally {
			StatementFactory.close(ps);
		}		

		// Runs only when the insert succeeded, so the view reloads with the new row.
		super.okPressed();
	}

}
