/*
 * Shows a resizable form built from an XWT description and, on OK, adds one row to a table whose
 * library comes from SqlLibrary. The four values given to the constructor are the row's key, and
 * both queries use them. createDialogArea finds the widgets, sets the defaults, and wires up the
 * scrolling and the on/off buttons for the payment date. okPressed first reads the highest row
 * counter stored for the key, then inserts the form values with that counter plus one. The dialog
 * closes only when both steps succeed; any error box leaves it open.
 */
package it.smi.adex.views.mod770;

import it.smi.adex.Images;
import it.smi.adex.utils.UIUtils;
import it.smi.palmax.connection.ConnectionFactory;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;
import it.smi.palmax.widgets.basic.DateChooserCombo;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Date;
import java.util.Locale;

import org.eclipse.e4.xwt.XWT;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.nebula.widgets.formattedtext.BigDecimalFormatter;
import org.eclipse.nebula.widgets.formattedtext.DateFormatter;
import org.eclipse.nebula.widgets.formattedtext.DateTimeFormatter;
import org.eclipse.nebula.widgets.formattedtext.FormattedText;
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
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class Mod770DNewDialog extends Dialog {

	/**
	 * Key columns bound, in this order, to the last four placeholders of progQuery and the four
	 * key columns of insertQuery.
	 */
	private BigDecimal anno;
	private String modello;
	private String tipo;
	private BigDecimal prog;
	private FormattedText periodRiferWidget;
	private FormattedText imporVersWidget;
	private Text tributoWidget;
	private DateChooserCombo dataVersWidget;
	private Button dataOffWidget;
	private Button dataOnWidget;

	/**
	 * Has fourteen placeholders. okPressed binds them strictly in this column order, so any change
	 * to the list must change the binding sequence too.
	 */
	private static String insertQuery = String.format(
			"insert into %1$s (TIREDD, PERIDD, IVERDD, CTRIDD, DTVEDD, RIOPDD, MANUDD, UTENDD, DATADD, ANFODD, ORSEDD, TPINDD, NUFODD, PRRIDD) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
			SqlLibrary.getInstance().getFileLibraryName("C770D16F"));
	
	/**
	 * MAX over an empty match returns one row holding SQL null, which okPressed treats as no
	 * previous counter.
	 */
	private static String progQuery = new StringBuilder("SELECT MAX(PRRIDD) FROM ")
	.append(SqlLibrary.getInstance().getFileLibraryName("C770D16F"))
	.append(" WHERE ANFODD = ? AND ORSEDD = ? AND TPINDD = ? AND NUFODD = ?")
	.toString();

	public Mod770DNewDialog(Shell parentShell, BigDecimal anno, String modello, String tipo, BigDecimal prog) {
		super(parentShell);

		// RESIZE lets the user resize the shell, which fires DefaultFormControlAdapter on the
		// scrolled area.
		setShellStyle(getShellStyle() |  SWT.RESIZE);

		this.anno = anno;
		this.modello = modello;
		this.tipo = tipo;
		this.prog = prog;
	}

	@Override
	protected Point getInitialSize() {
		Point initialSize = super.getInitialSize();

		// Pads the computed size, so a 400x300 default opens at 470x310.
		return new Point(initialSize.x + 70, initialSize.y + 10);
	}

	/**
	 * Sizes the scrolled content to the viewport width so only vertical scrolling is normally
	 * needed. It must be attached to a ScrolledComposite, because the event widget is cast to one.
	 */
	static class DefaultFormControlAdapter extends ControlAdapter {

		private final int minWidth;

		DefaultFormControlAdapter(int minWidth) {
			super();
			this.minWidth = minWidth;
		}

		@Override
		public void controlResized(ControlEvent e) {
			ScrolledComposite sc = (ScrolledComposite) e.widget;
			Composite content = (Composite) sc.getContent();

			Point scSize = sc.getSize();

			Point initial = content.computeSize(SWT.DEFAULT, SWT.DEFAULT);

			if (initial.y > scSize.y) {
				// La dimensione e' superiore al viewport(ScrolledComposite), scrollbar verticale
				// sempre visibile
				initial = content.computeSize(
						scSize.x - sc.getVerticalBar().getSize().x - (sc.getBorderWidth() * 2),
						SWT.DEFAULT);
			} else {
				// No scrollbar is needed here, so only the two borders are taken from the viewport
				// width.
				initial = content.computeSize(
						scSize.x - (sc.getBorderWidth() * 2),
						SWT.DEFAULT);
			}

			// With minWidth 250, a viewport that leaves 200 pixels still gets 250-wide content and
			// scrolls horizontally.
			if (initial.x < minWidth) {
				initial.x = minWidth;
			}

			content.setSize(initial);
			// setSize alone does not move children. layout places them again for the new width.
			content.layout();
		}
	}

	/**
	 * Fetches widgets by their XWT element names, so these strings must match the names in the
	 * form description.
	 */
	private void loadWidgets(Control viewControl) {
		periodRiferWidget = new FormattedText((Text) XWT.findElementByName(viewControl, "PERIOD_RIFER"));
		imporVersWidget = new FormattedText((Text) XWT.findElementByName(viewControl, "IMPOR_VERS"));
		tributoWidget = (Text) XWT.findElementByName(viewControl, "TRIBUTO");

		Control oldDateTime = (Control) XWT.findElementByName(viewControl, "DATA_VERS");
		if (oldDateTime != null) {
			// Parent and layout data are read before dispose, so the replacement combo can use the
			// same layout data.
			Composite parent = oldDateTime.getParent();
			Object layoutData = oldDateTime.getLayoutData();

			oldDateTime.dispose();

			// per ora DateChooserCombo e' non-resizable nell'editor XWT
			// quindi lo si aggiunge al parent in questo modo

			dataVersWidget = new DateChooserCombo(parent, 34816, Locale.ITALIAN) {
				@Override
				protected Image getImage() {
					return Images.get(Images.CALENDAR);
				}
			};

			if (layoutData != null) {
				dataVersWidget.setLayoutData(layoutData);
			}

			// Lays out the parent and its descendants so the new combo gets a size and position.
			parent.layout(true, true);
		}

		dataOffWidget = (Button) XWT.findElementByName(viewControl, "DATA_VERS_OFF");
		dataOnWidget = (Button) XWT.findElementByName(viewControl, "DATA_VERS_ON");

		// Formatters
		periodRiferWidget.setFormatter(new DateTimeFormatter("MM/yyyy"));
		// Allows up to eleven integer digits and two decimals.
		imporVersWidget.setFormatter(new BigDecimalFormatter("###########.##"));

		// The payment date is shown and parsed in the date format and locale of the current
		// connection's profile.
		DateFormatter dateFormatter = new DateFormatter(
				ConnectionFactory.getInstance().getCurrentISeriesConnection().getProfile().getDateFormat(),
				ConnectionFactory.getInstance().getCurrentISeriesConnection().getProfile().getLocale());

		dateFormatter.set2DigitYearStart(UIUtils.getTwoDigitStartDate());
		dataVersWidget.setFormatter(dateFormatter);
	}

	@Override
    protected Control createDialogArea(Composite parent) {
        Control viewCtrl = UIUtils.createWidgetFromXWT(parent, Mod770DNewDialog.class);
        GridData gridDataLayout = new GridData(SWT.FILL, SWT.FILL, true, true);
        viewCtrl.setLayoutData(gridDataLayout);

		// loadWidgets must run first, because loadDefault uses the button and date fields it
		// fills.
		loadWidgets(viewCtrl);
		loadDefault();

        ControlListener defFormCtrlAdap = new DefaultFormControlAdapter(250);

		// trovare la composite che contiene tutti gli altri widget
		Composite cmp = (Composite) XWT.findElementByName(viewCtrl, "layoutComposite");
		ScrolledComposite scmp = (ScrolledComposite) XWT.findElementByName(viewCtrl, "scrLayoutComposite");

		// The content must be set before the listener is added, because the adapter reads it
		// through getContent.
		scmp.setContent(cmp);

		// Calcolare la dimensione minima per il ScrolledComposite
		scmp.setMinSize(cmp.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		scmp.addControlListener(defFormCtrlAdap);

		// Data versamento
		// se off: il widget dateTime non e' modificabile
		dataOffWidget.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent event) {
				// Only disables the widget. okPressed checks the button itself and stores zero
				// when it is off.
				dataVersWidget.setEnabled(false);
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent event) {
			}
		});

		// se on: il widget dateTime e' modificabile
		dataOnWidget.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent event) {
				dataVersWidget.setEnabled(true);
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent event) {
			}
		});

		return viewCtrl;
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);

		newShell.setText("Prospetto ST sezione I - nuovo");
	}

	/**
	 * A new row starts with the payment date switched on and editable.
	 */
	private void loadDefault() {
		// data versamento

		dataOnWidget.setSelection(true);
		dataOffWidget.setSelection(false);
		dataVersWidget.setEnabled(true);

	}

	@Override
	protected void okPressed() {

		Date periodRiferDate = (Date) periodRiferWidget.getValue();
		PreparedStatement progStatement = null;
		ResultSet rs = null;
		// Stays zero when the key has no rows, so the first row gets counter 0 and the next one
		// gets 0 + 1 = 1.
		BigDecimal progRiga = BigDecimal.ZERO;
		
		//determina il prossimo progressivo di riga
		try {
			progStatement = StatementFactory.newReadOnlyPreparedStatement(progQuery);
			int i = 1;
			progStatement.setBigDecimal(i++, this.anno);
			progStatement.setString(i++, this.modello);
			progStatement.setString(i++, this.tipo);
			progStatement.setBigDecimal(i++, this.prog);

			rs = progStatement.executeQuery();
			if(rs.next()){
				BigDecimal oldProgressivo = rs.getBigDecimal(1);
				if(oldProgressivo != null){
					progRiga = oldProgressivo.add(BigDecimal.ONE);
				}
			}
			// compareTo returning 1 means greater than. A stored maximum of 999999999 gives
			// 1000000000, which is refused and leaves the dialog open.
			if(progRiga.compareTo(new BigDecimal(999999999))==1){
				MessageBox errorBox = new MessageBox(Display.getCurrent().getActiveShell(),
						SWT.ICON_ERROR | SWT.OK);
				errorBox.setText("Errore");
				errorBox.setMessage("Raggiunto progressivo di riga massimo.");

				errorBox.open();
				return;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			MessageBox errorBox = new MessageBox(getShell(), SWT.ICON_ERROR | SWT.OK);
			errorBox.setText("Errore");
			errorBox.setMessage("Errore nella determinazione del progressivo di riga.");
			errorBox.open();
			return;
		} finally {
			// Runs on every path, including the return after the limit message.
			StatementFactory.close(rs, progStatement);
		}

		PreparedStatement ps = null;
		
		try {
			ps = StatementFactory.newPreparedStatement(insertQuery);

			int i = 1;
			// Fixed value for the first column, TIREDD.
			ps.setString(i++, "D");

			
			//periodo di riferimento (anno + mese)
			BigDecimal periodRifer;
			// Stored as a number made of a four-digit year and a two-digit month. Month 3 adds
			// "03", and %04d pads a shorter year with leading zeros. An empty field stores 0.
			if(periodRiferDate != null)
			{
				// java.sql.Date gives the LocalDate in the default time zone.
				LocalDate periodRiferLocalDate = new java.sql.Date(periodRiferDate.getTime()).toLocalDate();
				int mesePeriodRifer = periodRiferLocalDate.getMonthValue();
				int annoPeriodRifer = periodRiferLocalDate.getYear();

				//Anno
				String periodRiferString = String.format("%04d", annoPeriodRifer) ;
				
				//MEse
				periodRiferString = periodRiferString + String.format("%02d", mesePeriodRifer);
				
				periodRifer = new BigDecimal(periodRiferString);

			}
			else { periodRifer = BigDecimal.ZERO; }
			
			// periodo di riferimento
			ps.setBigDecimal(i++, periodRifer);
		
			//importo
			BigDecimal imporVers =(BigDecimal) imporVersWidget.getValue();	
			// An empty amount is stored as zero. The same value goes into IVERDD and again into
			// RIOPDD.
			if(imporVers == null)imporVers = BigDecimal.ZERO;
			ps.setBigDecimal(i++, imporVers);
		
			//codice tributo
			String tributo = tributoWidget.getText().trim();
			// Trimmed only, so an empty code is inserted as an empty string.
			ps.setString(i++, tributo);
						
			//data versamento
			BigDecimal dataVers = BigDecimal.ZERO;
			// The date is stored only when the on button is selected and a value is present.
			// yyyyMMdd makes an eight-digit number, and every other case stores 0.
			if(dataOnWidget.getSelection() && dataVersWidget.getValue() != null){				
				SimpleDateFormat sdf =new SimpleDateFormat("yyyyMMdd");	
				String dataVersString =sdf.format(dataVersWidget.getValue());	
				dataVers = new BigDecimal(dataVersString);	
			}			
			ps.setBigDecimal(i++, dataVers);
			
			//importo 2
			ps.setBigDecimal(i++, imporVers);
			
			//flag S/N
			ps.setString(i++, "S");
			
			//user e data ins
			ps.setString(i++, ConnectionFactory.getInstance().getCurrentISeriesConnection().getCurrentUser());
			ps.setBigDecimal(i++,  UIUtils.fromDateToBigDecimal(null));

			// chiavi
			ps.setBigDecimal(i++, this.anno);
			ps.setString(i++, this.modello);
			ps.setString(i++, this.tipo);
			ps.setBigDecimal(i++, this.prog);

			//progressivo riga
			ps.setBigDecimal(i++, progRiga);
			
			ps.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
			MessageBox errorBox = new MessageBox(getShell(), SWT.ICON_ERROR | SWT.OK);
			errorBox.setText("Errore");
			errorBox.setMessage("Errore durante l'inserimento della riga.");
			errorBox.open();
			return;
		} finally {
			StatementFactory.close(ps);
		}

		// Closes the dialog only after the row has been inserted.
		super.okPressed();
	}

}
