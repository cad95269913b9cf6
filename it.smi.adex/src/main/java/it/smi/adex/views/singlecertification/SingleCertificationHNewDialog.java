/*
 * Collects a year, an advance flag, a code and an "other sums" amount from an XWT-built form, then
 * inserts one new row into the CGU15H0F table under the five-part key given to the constructor.
 * createDialogArea builds the form, wraps its text fields in formatters and attaches a resize
 * adapter to the scrolled area. okPressed validates the fields and reads the highest row counter
 * and header values for the key. It then inserts the row with the next counter and updates related
 * record states before closing. Both SQL strings are static, so the table's library name is
 * resolved once, when the class is loaded.
 */
package it.smi.adex.views.singlecertification;

import it.smi.adex.utils.UIUtils;
import it.smi.adex.utils.singleCertification.SingleCertificationUtils;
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
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class SingleCertificationHNewDialog extends Dialog {

	private BigDecimal year;
	private String type;
	private BigDecimal prog;
	private String codFisc;
	private BigDecimal progCert;
	private FormattedText anno;
	private Button anticipazione;
	private FormattedText codice;
	private FormattedText altresomme;

	/**
	 * Fourteen placeholders, bound in okPressed in this same column order; C770HH is always bound
	 * to an empty string.
	 */
	private static String insertQuery = String.format(
			"insert into %1$s (ANFOHH, TPINHH, NUFOHH, CFPCHH, PRCEHH, C770HH, ANNOHH, ANTIHH, CODNHH, SONSHH, PRMOHH, TIREHH, CDFIHH, FI06HH) "
					+ "values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", SqlLibrary.getInstance().getFileLibraryName("CGU15H0F"));
	
	/**
	 * The MAX of each column over the rows sharing the key gives the last row counter plus the
	 * values copied into the new row.
	 */
	private static String progQuery = new StringBuilder()
			.append("SELECT MAX(PRMOHH), MAX(TIREHH), MAX(CDFIHH), MAX(C770HH) FROM ")
			.append(SqlLibrary.getInstance().getFileLibraryName("CGU15H0F"))
			.append(" WHERE ANFOHH = ? AND TPINHH = ? AND NUFOHH = ? AND CFPCHH = ? AND PRCEHH = ?").toString();
	
	/**
	 * The five key values are kept unchanged and bound, in this order, into both the read query
	 * and the insert.
	 */
	public SingleCertificationHNewDialog(Shell parentShell, BigDecimal anno, String tipoinvio, BigDecimal progressivo, String codFiscale, BigDecimal progCert) {
		super(parentShell);
		setShellStyle(getShellStyle() | SWT.RESIZE);
		this.year=anno;
		this.type=tipoinvio;
		this.prog=progressivo;
		this.codFisc=codFiscale;
		this.progCert=progCert;
	}
	
	@Override
	protected Point getInitialSize() {
		Point initialSize = super.getInitialSize();
		// Adds 70 pixels of width and 10 of height to the preferred size computed by Dialog.
		return new Point(initialSize.x+70, initialSize.y+10);
	}

	/**
	 * Sizes the scrolled content to the visible width, so only vertical scrolling is needed, but
	 * never narrower than minWidth.
	 */
	static class DefaultFormControlAdapter extends ControlAdapter {
		private final int minWidth;
		DefaultFormControlAdapter(int minWidth) {
			this.minWidth=minWidth;
		}
		public void controlResized(ControlEvent e) {
			ScrolledComposite sc = (ScrolledComposite) e.widget;
			Composite   content = (Composite) sc.getContent();
			Point scSize = sc.getSize();
			Point initial = content.computeSize(SWT.DEFAULT, SWT.DEFAULT);
			// When the content is taller than the viewport, the vertical bar takes width; e.g. a
			// 400-wide viewport, a 17-wide bar and a 1-pixel border lay the content out at 381.
			if (initial.y>scSize.y) {
				initial = content.computeSize(scSize.x-sc.getVerticalBar().getSize().x-sc.getBorderWidth()*2, SWT.DEFAULT);
			} else {
				initial = content.computeSize(scSize.x-sc.getBorderWidth()*2, SWT.DEFAULT);
			}
			// With minWidth 250 and a viewport only 200 wide, the content still gets width 250.
			if (initial.x<minWidth)
				initial.x=minWidth;
			content.setSize(initial);
			content.layout();
		}
	}
	
	/**
	 * Finds the fields by their XWT names; the year takes up to four digits, the code is an
	 * integer, and the sum allows two decimals.
	 */
	private void loadWidgets(Control viewControl) {
		anno =new FormattedText((Text) XWT.findElementByName(viewControl,"ANNOHH"));
		anticipazione = (Button) XWT.findElementByName(viewControl, "ANTIHH");
		codice =new FormattedText((Text) XWT.findElementByName(viewControl,"CODNHH"));
		altresomme =new FormattedText((Text) XWT.findElementByName(viewControl,"SONSHH"));
		anno.setFormatter(new BigDecimalFormatter("####"));
		codice.setFormatter(new BigDecimalFormatter("#0"));
		altresomme.setFormatter(new BigDecimalFormatter("##########0.##"));
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		
		Control viewCtrl = UIUtils.createWidgetFromXWT(parent, SingleCertificationHNewDialog.class);
		GridData gridDataLayout= new GridData(SWT.FILL, SWT.FILL, true, true);
		viewCtrl.setLayoutData(gridDataLayout);
		loadWidgets(viewCtrl);
		ControlListener defFormCtrlAdap = new DefaultFormControlAdapter(250);
		Composite cmp = (Composite) XWT.findElementByName(viewCtrl, "layoutComposite");
		ScrolledComposite scmp = (ScrolledComposite) XWT.findElementByName(viewCtrl, "scrLayoutComposite");
		scmp.setContent(cmp);
		// The minimum size is the content's natural size at creation.
		scmp.setMinSize(cmp.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		scmp.addControlListener(defFormCtrlAdap);
		return viewCtrl;
	}
	
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Somme erogate - nuovo");
	}

	@Override
	protected void okPressed() {
		MessageBox mb = new MessageBox(Display.getCurrent().getActiveShell(), SWT.ICON_ERROR | SWT.OK);
		mb.setText(Display.getCurrent().getActiveShell().getText());
		// Rejects a row where all four inputs are empty or zero; a null year counts as zero here.
		if ((anno.getValue()==null || 
				BigDecimal.ZERO.compareTo(new BigDecimal(anno.getValue().toString()))==0) 
				&& !anticipazione.getSelection() 
				&& BigDecimal.ZERO.compareTo(UIUtils.toBigDecimal(codice.getValue()))==0
				&& BigDecimal.ZERO.compareTo(UIUtils.toBigDecimal(altresomme.getValue()))==0) {
			mb.setMessage("Inserire almeno un campo");
			mb.open();
			 return;
		 }
		 // An advance needs a non-zero year.
		 if ((anno.getValue()==null ||
				 BigDecimal.ZERO.compareTo(new BigDecimal(anno.getValue().toString()))==0) 
				 && anticipazione.getSelection()) {
			 mb.setMessage("E' necessario impostare l'anno in caso di anticipo.");
			 mb.open();
			 return;
		 }
		 
		 // The code is read from the raw text, trimmed, while the sum comes from the formatter's
		 // value, with null treated as zero.
		 String code = codice.getControl().getText().trim();
		 BigDecimal otherSum = altresomme.getValue()==null?BigDecimal.ZERO:new BigDecimal(altresomme.getValue().toString());
		 if (!SingleCertificationUtils.isValidCode(false, mb, code, otherSum)) return;		 
		PreparedStatement ps=null;
		PreparedStatement progStatement=null;
		ResultSet rs = null;
		// If the MAX query returns null, for example because no row matches the key, the counter
		// stays 0.
		BigDecimal progRiga = BigDecimal.ZERO;
		String tiporec="";
		String codrec="";
		String causale="";
		try {
			progStatement = StatementFactory.newReadOnlyPreparedStatement(progQuery);
			int i=1;
			progStatement.setBigDecimal(i++, year);
			progStatement.setString(i++, type);
			progStatement.setBigDecimal(i++, prog);
			progStatement.setString(i++, codFisc);
			progStatement.setBigDecimal(i++, progCert);
			rs = progStatement.executeQuery();
			// An aggregate query without GROUP BY yields one row; e.g. a stored maximum of 7 gives
			// a new counter of 8.
			if (rs.next()) {
				BigDecimal oldProgressivo = rs.getBigDecimal(1);
				if (oldProgressivo!=null)
					progRiga = oldProgressivo.add(BigDecimal.ONE);
				tiporec = rs.getString(2);
				codrec = rs.getString(3);
				causale = rs.getString(4);
			}
			// the row counter cannot exceed 8 digits
			if (progRiga.compareTo(new BigDecimal(99999999))==1) {
				MessageBox errorBox = new MessageBox(Display.getCurrent().getActiveShell(), SWT.ICON_ERROR | SWT.OK);
				errorBox.setText("Errore");
				errorBox.setMessage("Raggiunto progressivo di riga massimo.");
				errorBox.open();
				return;
			}

		} catch (Exception e) {
			e.printStackTrace();
			mb.setMessage("Errore durante la lettura del progressivo di riga.");
			mb.open();
			return;
		} finally {
			// Runs on every exit, including the early returns above, so the read statement and
			// result set are released.
			StatementFactory.close(rs, progStatement);
		}
		try {
			// Unlike the read, this statement is not read-only; each bind below follows the
			// insertQuery column order.
			ps = StatementFactory.newPreparedStatement(insertQuery);
			int i=1;
			ps.setBigDecimal(i++, year);
			ps.setString(i++, type);
			ps.setBigDecimal(i++, prog);
			ps.setString(i++, codFisc);
			ps.setBigDecimal(i++, progCert);
			ps.setString(i++, "");
			// Empty fields are stored as zero rather than null.
			BigDecimal annoinsert = (anno!=null && anno.getValue()!=null)?new BigDecimal(anno.getValue().toString()):BigDecimal.ZERO;
			ps.setBigDecimal(i++, annoinsert);
			BigDecimal anticpazioneinsert = (anticipazione.getSelection())?BigDecimal.ONE:BigDecimal.ZERO;
			ps.setBigDecimal(i++, anticpazioneinsert);
			BigDecimal codiceinsert = (codice!=null && codice.getValue()!=null)?new BigDecimal(codice.getValue().toString()):BigDecimal.ZERO;
			ps.setBigDecimal(i++, codiceinsert);
			BigDecimal altresommeinsert = (altresomme!=null && altresomme.getValue()!=null)?new BigDecimal(altresomme.getValue().toString()):BigDecimal.ZERO;
			ps.setBigDecimal(i++, altresommeinsert);
			ps.setBigDecimal(i++, progRiga);
			ps.setString(i++, tiporec);
			ps.setString(i++, codrec);
			// FI06HH is always written as "A".
			ps.setString(i++, "A");
			ps.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
			mb.setMessage("Errore durante l'inserimento della riga.");
			mb.open();
			return;
		} finally {
			StatementFactory.close(ps);
		}
		try {
			// Runs only after a successful insert. Blanks STATDD values equal to 'A', then refreshes
			// the state of record A.
			SingleCertificationUtils.updateManuFlagRecDAndH(", STATDD = CASE WHEN STATDD='A' THEN ' ' ELSE STATDD END", "", year, type, prog, codFisc,causale);
			SingleCertificationUtils.AggiornaStatoRecordA(year, type, prog);
		} catch (SQLException e) {
			e.printStackTrace();
			// The row is already inserted, so the dialog still closes.
			mb.setMessage("Errore durante l'aggiornamento dello stato della riga.");
			mb.open();
		}
		// Closes the dialog with the OK return code; it is reached only after the insert has
		// succeeded.
		super.okPressed();
	}
}
