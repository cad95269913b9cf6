/*
 * A resizable JFace dialog collects one detail row and writes it to the CGLQD00F table: a VAT
 * register, a VAT code, a company activity code and an amount. It can first write a reversal row.
 * createDialogArea builds the widgets from an XWT layout, wraps four text fields in FormattedText
 * and fills them from the values given to the constructor. On OK, okPressed runs checkPreSave,
 * which checks the required fields and looks each code up in SMTAB00F through
 * checkCoherenceWithGalileo. It then calls insertDetail once, or twice when reversal is set.
 * maxProgDetail is advanced after the reversal row, so the two inserts get consecutive PROGID
 * values.
 */
package it.smi.adex.views.itVatDeclaration;

import it.smi.adex.Messages;
import it.smi.adex.utils.UIUtils;
import it.smi.palmax.connection.ConnectionFactory;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.apache.log4j.Logger;
import org.eclipse.e4.xwt.XWT;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.nebula.widgets.formattedtext.FormattedText;
import org.eclipse.nebula.widgets.formattedtext.NumberFormatter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Dialog per memorizzare una nuova riga di dettaglio.
 *
 */
public class ItVatDeclarationDetailNewDialog extends TrayDialog {
	private static final Logger log = Logger.getLogger(ItVatDeclarationDetailNewDialog.class);
	protected Control context;
	/**
	 * PROGID used for the next inserted row; okPressed increments it by one after writing a
	 * reversal row.
	 */
	private BigDecimal maxProgDetail;
	private BigDecimal progTst;
	private String refVpTst;
	/**
	 * When true the three code fields are disabled, a zero amount is accepted, and okPressed
	 * writes a negated reversal row before the entered amount.
	 */
	private boolean reversal;
	/**
	 * Starting amount shown in the amount field; checkPreSave rejects an entered amount equal to
	 * it, and in reversal mode its negation is inserted as the first row.
	 */
	private BigDecimal reversalAmount;
	private String vatRegister;
	private String vatCode;
	private String companyActivity;
	private FormattedText vatRegisterTxt;
	private FormattedText vatCodeTxt;
	private FormattedText companyActivityCodeTxt;
	private FormattedText detailAmountTxt;


	/**
	 * Only stores the arguments; no widget exists until createDialogArea runs, so checkPreSave and
	 * okPressed depend on the dialog having been opened.
	 */
	public ItVatDeclarationDetailNewDialog(Shell parentShell, BigDecimal maxProgDetail, BigDecimal progTst, String refVpTst, boolean reversal, BigDecimal reversalAmount
			, String vatRegister, String vatCode, String companyActivity) {
		super(parentShell);
		// Adds SWT.RESIZE to the inherited shell style so the user can resize the dialog.
		setShellStyle(getShellStyle() | SWT.RESIZE);
		this.maxProgDetail = maxProgDetail;
		this.progTst = progTst;
		this.refVpTst = refVpTst;
		this.reversal = reversal;
		this.reversalAmount = reversalAmount;
		this.vatRegister = vatRegister;
		this.vatCode = vatCode;
		this.companyActivity = companyActivity;
	}

	@Override
	protected Point getInitialSize() {
		return new Point(400, 300);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		parent.getShell().setText(Messages.gbparametriinserimento);
		context = UIUtils.createWidgetFromXWT(parent, ItVatDeclarationDetailNewDialog.class);
		context.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// Sets the inner composite as the scrolled content and attaches a
		// DefaultFormControlAdapter built with 300 as a control listener on the scrolled
		// composite.
		ControlListener defFormCtrlAdap = new ItVatDeclarationVpReferenceFormView.DefaultFormControlAdapter(300);
		ScrolledComposite scmp = (ScrolledComposite)XWT.findElementByName(context, "scrLayoutComposite");
		Composite cmp = (Composite)XWT.findElementByName(context, "layoutComposite");
		scmp.setContent(cmp);
		scmp.addControlListener(defFormCtrlAdap);
		vatRegisterTxt = new FormattedText((Text)XWT.findElementByName(context, "vatRegisterTxt"));
		vatRegisterTxt.setValue(vatRegister);
		vatCodeTxt = new FormattedText((Text)XWT.findElementByName(context, "vatCodeTxt"));
		vatCodeTxt.setValue(vatCode);
		companyActivityCodeTxt = new FormattedText((Text)XWT.findElementByName(context, "companyActivityCodeTxt"));
		companyActivityCodeTxt.setValue(companyActivity);
		detailAmountTxt = new FormattedText((Text)XWT.findElementByName(context, "detailAmountTxt"));
		// Display pattern with two fixed decimals and a leading minus for negatives; the field
		// starts from reversalAmount.
		detailAmountTxt.setFormatter(new NumberFormatter("-#,###,###,###,##0.00"));
		detailAmountTxt.setValue(reversalAmount);

		// The same enable state is applied to register, VAT code and activity code, while the
		// amount field stays editable in both modes.
		if (reversal) { // elaborazione storno in corso
			vatRegisterTxt.getControl().setEnabled(false);
			vatCodeTxt.getControl().setEnabled(false);
			companyActivityCodeTxt.getControl().setEnabled(false);
		} else {
			vatRegisterTxt.getControl().setEnabled(true);
			vatCodeTxt.getControl().setEnabled(true);
			companyActivityCodeTxt.getControl().setEnabled(true);
		}

		vatRegisterTxt.getControl().addFocusListener(new FocusListener() {
			public void focusLost(FocusEvent event) {
				// Upper-cases whatever is displayed when the field loses focus, so the value later
				// checked against SMTAB00F is upper case.
				vatRegisterTxt.setValue(vatRegisterTxt.getFormatter().getDisplayString().toUpperCase());
			}

			public void focusGained(FocusEvent event) {
			}
		});
		vatRegisterTxt.getControl().addMouseListener(new MouseListener() {
			@Override
			public void mouseUp(MouseEvent event) {
				// Selects from 0 to the length of the current value's string form, so a click or
				// double-click selects the entry for overtyping.
				vatRegisterTxt.getControl().setSelection(0, vatRegisterTxt.getValue().toString().length());
			}

			@Override
			public void mouseDown(MouseEvent event) {
			}

			@Override
			public void mouseDoubleClick(MouseEvent event) {
				vatRegisterTxt.getControl().setSelection(0, vatRegisterTxt.getValue().toString().length());
			}
		});

		vatCodeTxt.getControl().addFocusListener(new FocusListener() {
			public void focusLost(FocusEvent event) {
				vatCodeTxt.setValue(vatCodeTxt.getFormatter().getDisplayString().toUpperCase());
			}

			public void focusGained(FocusEvent event) {
			}
		});
		vatCodeTxt.getControl().addMouseListener(new MouseListener() {
			@Override
			public void mouseUp(MouseEvent event) {
				vatCodeTxt.getControl().setSelection(0, vatCodeTxt.getValue().toString().length());
			}

			@Override
			public void mouseDown(MouseEvent event) {
			}

			@Override
			public void mouseDoubleClick(MouseEvent event) {
				vatCodeTxt.getControl().setSelection(0, vatCodeTxt.getValue().toString().length());
			}
		});

		companyActivityCodeTxt.getControl().addFocusListener(new FocusListener() {
			public void focusLost(FocusEvent event) {
				// A blank activity code becomes DFT on focus loss; checkPreSave skips the table
				// check for DFT. A null value is left as it is.
				if (companyActivityCodeTxt.getValue() != null && ((String)companyActivityCodeTxt.getValue()).trim().equals("")) {
					companyActivityCodeTxt.setValue("DFT");
				}
				companyActivityCodeTxt.setValue(companyActivityCodeTxt.getFormatter().getDisplayString().toUpperCase());
			}

			public void focusGained(FocusEvent event) {
			}
		});
		companyActivityCodeTxt.getControl().addMouseListener(new MouseListener() {
			@Override
			public void mouseUp(MouseEvent event) {
				companyActivityCodeTxt.getControl().setSelection(0, companyActivityCodeTxt.getValue().toString().length());
			}

			@Override
			public void mouseDown(MouseEvent event) {
			}

			@Override
			public void mouseDoubleClick(MouseEvent event) {
				companyActivityCodeTxt.getControl().setSelection(0, companyActivityCodeTxt.getValue().toString().length());
			}
		});

		detailAmountTxt.getControl().addMouseListener(new MouseListener() {
			@Override
			public void mouseUp(MouseEvent event) {
				detailAmountTxt.getControl().setSelection(0, detailAmountTxt.getValue().toString().length());
			}

			@Override
			public void mouseDown(MouseEvent event) {
			}

			@Override
			public void mouseDoubleClick(MouseEvent event) {
				detailAmountTxt.getControl().setSelection(0, detailAmountTxt.getValue().toString().length());
			}
		});

		return context;
	}

	/**
	 * Only OK and Cancel are created, with OK as the default button.
	 */
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, Messages.ok, true);
		createButton(parent, IDialogConstants.CANCEL_ID, Messages.annulla, false);
	}

	/**
	 * Runs the checks in order and stops at the first failure, showing one error dialog and
	 * returning false: missing register, missing VAT code, then each code's existence in SMTAB00F.
	 */
	public boolean checkPreSave() {
		if (vatRegisterTxt.getValue() == null || ((String)vatRegisterTxt.getValue()).trim().equals("")) {
			MessageDialog.openError(getShell(), Messages.gbparametriinserimento, Messages.gbmsgregistromancante);
			return false;
		}
		if (vatCodeTxt.getValue() == null || ((String)vatCodeTxt.getValue()).trim().equals("")) {
			MessageDialog.openError(getShell(), Messages.gbparametriinserimento, Messages.gbmsgcodicemancante);
			return false;
		}
		// Register and VAT code are looked up under table types 01GI and 01CI; any count above
		// zero passes.
		if (!checkCoherenceWithGalileo( ((String)vatRegisterTxt.getValue()).trim(), "01GI")) {
			MessageDialog.openError(getShell(), Messages.gbparametriinserimento, Messages.msgcoerenzaregistroiva);
			return false;
		}
		if(!checkCoherenceWithGalileo( ((String)vatCodeTxt.getValue()).trim(),"01CI")) {
			MessageDialog.openError(getShell(), Messages.gbparametriinserimento, Messages.msgcoerenzacodiceiva);
			return false;
		}
		// The activity code is looked up under 01AA only when it is not DFT.
		if (!((String)companyActivityCodeTxt.getValue()).trim().equals("DFT")) {
			if(!checkCoherenceWithGalileo(((String)companyActivityCodeTxt.getValue()).trim(),"01AA")) {
				MessageDialog.openError(getShell(), Messages.gbparametriinserimento, Messages.msgcoerenzacodiceattivitaaziendale);
				return false;
			}
		}
		// A null or zero amount is rejected only outside reversal mode; with reversal, zero passes
		// on to the next check.
		if ((detailAmountTxt.getValue() == null || new BigDecimal(detailAmountTxt.getValue().toString()).compareTo(BigDecimal.ZERO) == 0) && !reversal) {
			MessageDialog.openError(getShell(), Messages.gbparametriinserimento, Messages.gbmsgimportomancante);
			return false;
		}
		// A null amount is replaced by zero so the comparison below and the later inserts have a
		// number to parse. With reversalAmount 100, entering 100 is rejected, while 80 passes.
		if (detailAmountTxt.getValue() == null) {
			detailAmountTxt.setValue(BigDecimal.ZERO);
		}
		// l'importo non può essere uguale all'importo di partenza di storno
		if ((reversalAmount.compareTo(new BigDecimal(detailAmountTxt.getValue().toString())) == 0)) {
			MessageDialog.openError(getShell(), Messages.gbparametriinserimento, Messages.gbmsgimportouguale);
			return false;
		}
		return true;
	}

	/**
	 * When checkPreSave fails the dialog stays open; otherwise the progress dialog is shown while
	 * rows are inserted, and it is closed on every exit path.
	 */
	@Override
	protected void okPressed() {

		if (!checkPreSave()) {
			return;
		}

		ProgressMonitorDialog monitor = new ProgressMonitorDialog(getShell());
		monitor.open();

		//reversal row
		if(reversal == true) {
			try {
				// Shows the difference between the new and the starting amount before writing;
				// with starting amount 100 and entered 80 the message ends in -20.
				MessageDialog.openInformation(getShell(), Messages.gbparametriinserimento,
						Messages.gbmsgstorno + new BigDecimal( detailAmountTxt.getValue().toString()).subtract( reversalAmount));
				// Writes the negated starting amount, -100 in that example, at PROGID
				// maxProgDetail. A failure here returns before the entered amount is written.
				insertDetail(maxProgDetail, progTst, refVpTst, vatRegisterTxt.getValue().toString(), vatCodeTxt.getValue().toString(), companyActivityCodeTxt.getValue().toString(), reversalAmount.negate());
				// The entered-amount row then uses maxProgDetail + 1, so the two rows do not share
				// a PROGID.
				maxProgDetail = maxProgDetail.add(BigDecimal.ONE);

			} catch (SQLException e) {
				log.error("Riga di storno " + e.getMessage());
				monitor.close();
				MessageDialog.openError(getShell(), Messages.gbparametriinserimento, e.getMessage());
				return;
			}
		}

		// Writes the entered amount, 80 in the example, as its own row at the current
		// maxProgDetail.
		try {
			insertDetail(maxProgDetail, progTst, refVpTst, vatRegisterTxt.getValue().toString(), vatCodeTxt.getValue().toString(), companyActivityCodeTxt.getValue().toString(), new BigDecimal( detailAmountTxt.getValue().toString() ));
		} catch (SQLException e) {
			log.error(e.getMessage());
			monitor.close();
			MessageDialog.openError(getShell(), Messages.gbparametriinserimento, e.getMessage());
			// With the reversal row already written the dialog closes, so that the detail shows it.
			if (!reversal)
				return;
		}

		// Reached after a successful insert, or after a failed second insert in reversal mode;
		// super.okPressed sets the OK return code and closes the dialog.
		monitor.close();
		super.okPressed();
	}


	/**
	 * Inserisco il dettaglio aggiunto/stornato nel DB.
	 *
	 * @param maxProgDetail
	 * @param progTst
	 * @param refVpTst
	 * @param vatRegister
	 * @param vatCode
	 * @param companyActivity
	 * @param detailAmount
	 * @throws SQLException
	 */
	public void insertDetail (BigDecimal maxProgDetail, BigDecimal progTst, String refVpTst, String vatRegister, String vatCode, String companyActivity, BigDecimal detailAmount) throws SQLException {

		// Recupero l'utente corrente
		String currentUser = ConnectionFactory.getInstance().getDefaultConnection().getCurrentUser().toUpperCase();

		// Timestamp pattern that yields 14 digits, year through seconds, stored as a number in
		// DATAORA.
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
		// The table name comes from SqlLibrary's library lookup; the ten columns match the ten
		// placeholders bound below in the same order.
		String insertDetail = "INSERT INTO " + SqlLibrary.getInstance().getFileLibraryName("CGLQD00F") +
				"(PROGID, PROGTST, RIFVP, MANUDETT, REGIVA, CODIVA, ATTAZN, IMPODETT, UTENTE, DATAORA)" +
				" VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

		// The timestamp is taken once, before the statement is prepared, so it is the time of this
		// call.
		String date = formatter.format(LocalDateTime.now());

		int i = 0;
		// The parameter index is incremented before each bind, so binding starts at 1; inserting
		// or moving a bind means keeping this order in step with the column list.
		try( PreparedStatement ps = StatementFactory.newPreparedStatement( insertDetail ) ) {
			i++;
			ps.setBigDecimal(i, maxProgDetail);
			i++;
			ps.setBigDecimal(i, progTst);
			i++;
			ps.setString(i, refVpTst);
			i++;
			// MANUDETT is always written as 1 by this dialog, for reversal and normal rows alike.
			ps.setBigDecimal(i, BigDecimal.ONE); // MANUDETT
			i++;
			ps.setString(i, vatRegister);
			i++;
			ps.setString(i, vatCode);
			i++;
			ps.setString(i, companyActivity);
			i++;
			ps.setBigDecimal(i, detailAmount);
			i++;
			ps.setString(i, currentUser);
			i++;
			// The 14-digit timestamp string is parsed into a BigDecimal for a numeric column.
			ps.setBigDecimal(i, new BigDecimal(date));
			ps.executeUpdate();
		} catch( SQLException e ) {
			// Rethrows with the original exception text and the SQL, which okPressed shows to the
			// user.
			throw new SQLException( "Errore in inserimento record dettaglio: " + e + ", causato da " + insertDetail );
		}

	}

	/**
	 * Controllo nella tabella SMTAB00F che gli oggetti registro e codice siano presenti.
	 * Se non sono presenti l'utente non può proseguire con l'inserimento del dettaglio.
	 *
	 * @param tableCode
	 * @param tableType
	 * @return esiste o no l'oggetto SMTAB00F identificato da tableCode e tableType
	 */

	private boolean checkCoherenceWithGalileo(String tableCode, String tableType) {
		// Counts SMTAB00F rows whose XTIPTB equals the table type and XCODTB equals the code;
		// callers pass trimmed, upper-cased codes.
		String retrieveFromSMTAB = "SELECT COUNT(*) FROM " + SqlLibrary.getInstance().getFileLibraryName("SMTAB00F") +
				" WHERE XTIPTB = ? AND XCODTB = ?";

		boolean exist = false;
		int i = 0;

		// Binds the type first and then the code, matching the order of the WHERE clause.
		try( PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement( retrieveFromSMTAB ) ) {
			i++;
			ps.setString( i, tableType );
			i++;
			ps.setString( i, tableCode );

			try( ResultSet rs = ps.executeQuery() ) {
				// COUNT(*) returns a single row; exist becomes true for any non-zero count.
				if( rs.next() ) {
					exist = rs.getInt( 1 ) != 0;
				}
			}
		} catch( SQLException e ) {
			// A query failure is logged and reported as not existing, so checkPreSave shows the
			// coherence error instead of the SQL error.
			log.error("Problema nel verificare se esiste un record in SMTAB " + e + ", tipo tabella " + tableType + " e codice tabella " + tableCode );
			exist = false;
		}

		return exist;
	}
}
