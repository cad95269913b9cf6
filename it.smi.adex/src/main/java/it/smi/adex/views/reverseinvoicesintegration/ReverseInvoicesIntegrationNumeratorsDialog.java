/*
 * Shows a resizable dialog for adding one numerator row (year, document type, prefix, starting
 * number and a prefix-after-number flag) to the CGIGN00F table. createDialogArea builds the form
 * from XWT and fills the widget fields, which checkPreSave and insertNumerator later read, so
 * those run only after the dialog area exists. On OK, okPressed runs checkPreSave, which validates
 * the fields and then queries the table for a clash; only if every check passes does
 * insertNumerator write the row and the dialog close.
 */
package it.smi.adex.views.reverseinvoicesintegration;

import it.smi.adex.Messages;
import it.smi.adex.enums.DocumentTypeReverseChargeEnum;
import it.smi.adex.utils.StringUtils;
import it.smi.adex.utils.UIUtils;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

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
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class ReverseInvoicesIntegrationNumeratorsDialog extends TrayDialog  {

	private static final Logger log = Logger.getLogger(ReverseInvoicesIntegrationNumeratorsDialog.class);
	protected Control context;

	/**
	 * Each constant is both an XWT widget name and a column name in the SQL below; a field's label
	 * widget uses the same name plus LABEL, so the year label is found as "ANNOL".
	 */
	private final String ANNO= "ANNO";
	private final String TIPO_DOCUMENTO= "TIPODOCU";
	private final String PREFISSO= "PREF";
	private final String NUMERO_PARTENZA= "NRPAR";
	private final String POSIZIONE_PREFISSO_DOPO_NUMERO= "POSPRE";
	private final String LABEL= "L";

	private FormattedText yearText;
	private Combo documentTypeCombo;
	private Text prefixText;
	private Text startingNumberText;
	private Button locationPrefixButton;

	// Labels
	private Label yearLabel;
	private Label documentTypeLabel;
	private Label prefixLabel;
	private Label startingNumberLabel;
	private Label locationPrefixLabel;

	public ReverseInvoicesIntegrationNumeratorsDialog(Shell parentShell) {
		super(parentShell);
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}

	@Override
	protected Point getInitialSize() {
		return new Point(750, 300);
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(Messages.numeratori);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		context = UIUtils.createWidgetFromXWT(parent, ReverseInvoicesIntegrationNumeratorsDialog.class);
		context.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// The listener keeps the scrolled form at least 500 pixels wide.
		ControlListener defFormCtrlAdap = new DefaultFormControlAdapter(500);
		ScrolledComposite scmp = (ScrolledComposite) XWT.findElementByName(context, "scrLayoutComposite");
		Composite cmp = (Composite) XWT.findElementByName(context, "layoutComposite");

		// The content must be set before the resize listener runs, because the listener reads it
		// back through getContent.
		scmp.setContent(cmp);
		scmp.addControlListener(defFormCtrlAdap);

		yearLabel = (Label) XWT.findElementByName(context, ANNO + LABEL);
		yearLabel.setText(Messages.anno);
		yearText = new FormattedText((Text) XWT.findElementByName(context, ANNO));
		// With the "###0" pattern the value is a plain integer, so checkPreSave can test its text
		// length: 2024 passes, 999 fails.
		yearText.setFormatter(new NumberFormatter("###0"));

		documentTypeLabel = (Label) XWT.findElementByName(context, TIPO_DOCUMENTO+LABEL);
		documentTypeLabel.setText(Messages.tipodocumento);
		documentTypeCombo = (Combo) XWT.findElementByName(context, TIPO_DOCUMENTO);

		prefixLabel = (Label) XWT.findElementByName(context, PREFISSO+LABEL);
		prefixLabel.setText(Messages.prefisso);
		prefixText = (Text) XWT.findElementByName(context, PREFISSO);

		startingNumberLabel = (Label) XWT.findElementByName(context, NUMERO_PARTENZA+LABEL);
		startingNumberLabel.setText(Messages.numerodipartenza);
		startingNumberText = (Text) XWT.findElementByName(context, NUMERO_PARTENZA);
		startingNumberText.addVerifyListener(new LimitDigitsOnly());


		locationPrefixLabel = (Label) XWT.findElementByName(context, POSIZIONE_PREFISSO_DOPO_NUMERO+LABEL);
		locationPrefixLabel.setText(Messages.posizioneprefissodopoilnumero);
		locationPrefixButton = (Button) XWT.findElementByName(context, POSIZIONE_PREFISSO_DOPO_NUMERO);

		// The combo is filled before select(0); if the enum yields no values nothing is selected
		// and checkPreSave reports the missing document type.
		setComboValue();
		documentTypeCombo.select(0);
		return context;
	}

	private void setComboValue() {
		for (DocumentTypeReverseChargeEnum item : DocumentTypeReverseChargeEnum.getValidValuesWithoutNotSendValues()) {
			// Each entry reads "value - description", and the queries and the insert turn the
			// selected text back into the enum with fromValueAndDescription, so this format has to
			// match that lookup.
			documentTypeCombo.add(item.getValue() + " - " + item.getDescription());
		}
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, Messages.ok, true);
		createButton(parent, IDialogConstants.CANCEL_ID, Messages.annulla, false);
	}

	/**
	 * Runs the checks in order and stops at the first failure, showing its message and returning
	 * false. A database error is only logged and also returns false, so the user sees no message
	 * for it.
	 */
	public boolean checkPreSave() {

		// The year must be exactly four characters after trimming, so a cleared field and a
		// three-digit year are both rejected.
		if ( yearText.getValue() == null || yearText.getValue().toString().trim().length() != 4) {
			MessageDialog.openError(getShell(), getShell().getText(), Messages.gbannoerrato);
			return false;
		}
		if ( documentTypeCombo.getSelectionIndex() < 0) {
			MessageDialog.openError(getShell(), getShell().getText(), Messages.msgerroretipodocumento);
			return false;
		}
		if ( StringUtils.isEmpty(prefixText.getText()) ) {
			MessageDialog.openError(getShell(), getShell().getText(), Messages.msgprefissoobbligatorio);
			return false;
		}
		if ( StringUtils.isEmpty(startingNumberText.getText()) ) {
			MessageDialog.openError(getShell(), getShell().getText(), Messages.msgnumerodipartenzaobbligatorio);
			return false;
		}
		try {
			if (existsNumerator()) {
				MessageDialog.openError(getShell(), getShell().getText(), Messages.msgnumeratorepresente);
				return false;
			}

			if (isSamePrefixForTheSameYear()) {
				MessageDialog.openError(getShell(), getShell().getText(), Messages.msgprefissogiaesistenteperlannorichiesto);
				return false;
			}
		} catch (Exception e) {
			log.error(e.getMessage(),e);
			return false;
		}

		return true;
	}

	/**
	 * Counts the rows that already have the entered year and the selected document type code; any
	 * count above zero means the numerator exists.
	 */
	private boolean existsNumerator() throws SQLException {
		String selectNumerator = "SELECT COUNT(*) AS COUNT FROM " + SqlLibrary.getInstance().getFileLibraryName("CGIGN00F") + " WHERE " + ANNO + " = ? AND "+ TIPO_DOCUMENTO +" = ?";

		try (PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(selectNumerator)){
			int i = 0;

			ps.setBigDecimal(++i, new BigDecimal(yearText.getValue().toString()));
			ps.setString(++i, DocumentTypeReverseChargeEnum.fromValueAndDescription(documentTypeCombo.getText()).getValue());

			try(ResultSet rs = ps.executeQuery()){
				if (rs.next() && rs.getInt("COUNT") != 0) {
					return true;
				}
			}
		} catch (SQLException sqlException) {
			// The new exception carries the query text and the original message, but the original
			// exception is not attached as its cause.
			throw new SQLException("Errore in verifica controllo esistenza record " + selectNumerator + ", causato da: "+sqlException.getMessage());
		}
		return false;
	}

	/**
	 * Loads every prefix stored for the entered year, trimmed and upper-cased, and looks for the
	 * typed prefix normalised the same way. The match ignores case and outer spaces: a stored "
	 * ab" matches a typed "AB ".
	 */
	private boolean isSamePrefixForTheSameYear() throws SQLException{
		String selectSamePrefix =  "SELECT " + PREFISSO + " FROM " + SqlLibrary.getInstance().getFileLibraryName("CGIGN00F") + " WHERE " + ANNO + " = ?";
		Set<String> listPrefixesForYear = new HashSet<>();
		boolean isSamePrefix = false;

		try(PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(selectSamePrefix)){
			int i = 0;
			ps.setBigDecimal(++i, new BigDecimal(yearText.getValue().toString()));

			try(ResultSet rs = ps.executeQuery()){
				while (rs.next()) {
					listPrefixesForYear.add(rs.getString(PREFISSO).trim().toUpperCase());
				}
				if(!listPrefixesForYear.isEmpty() && listPrefixesForYear.contains(prefixText.getText().trim().toUpperCase())) {
					isSamePrefix = true;
				}
			}
		} catch (SQLException sqlException) {
			throw new SQLException("Errore in verifica medesimo prefisso per stesso anno, causato da "+sqlException.getMessage());
		}
		return isSamePrefix;
	}


	@Override
	protected void okPressed() {
		if (!checkPreSave())
			return;

		// The progress dialog stays open only while the insert runs; the finally block closes it
		// on both success and failure.
		ProgressMonitorDialog monitor = new ProgressMonitorDialog(getShell());

		monitor.open();
		try {
			insertNumerator();
		} catch (SQLException e) {
			// Only the message is logged here. The user gets a generic save-error dialog and the
			// form stays open.
			log.error(e.getMessage());
			MessageDialog.openError(getShell(), getShell().getText(), Messages.erroreduranteilsalvataggiodeidati);
			return;
		} finally {
			monitor.close();
		}

		// The dialog closes only when the insert succeeded; on failure it stays open with the
		// entered data.
		super.okPressed();
	}

	private void insertNumerator() throws SQLException{
		String insert = "INSERT INTO " + SqlLibrary.getInstance().getFileLibraryName("CGIGN00F") + "(ANNO, TIPODOCU, PREF, NRPAR, POSPRE)" +
				" VALUES(?, ?, ?, ?, ?)";

		// This statement writes, so it uses newPreparedStatement, unlike the read-only statements
		// in the checks.
		try(PreparedStatement ps = StatementFactory.newPreparedStatement(insert)){
			int i = 0;

			ps.setBigDecimal(++i, new BigDecimal(yearText.getValue().toString()));
			ps.setString(++i, DocumentTypeReverseChargeEnum.fromValueAndDescription(documentTypeCombo.getText()).getValue());
			// The prefix and starting number are stored trimmed. This matches the trimmed
			// comparison in isSamePrefixForTheSameYear.
			ps.setString(++i, prefixText.getText().trim());
			ps.setString(++i, startingNumberText.getText().trim());
			// The checkbox is stored as "S" when checked and as an empty string otherwise.
			ps.setString(++i, locationPrefixButton.getSelection() ? "S" : "");
			ps.executeUpdate();
		} catch (SQLException sqlException) {
			throw new SQLException("Errore in inserimento record numeratori: "+sqlException + ", causato da " + insert);
		}

	}

	/**
	 * Rejects a whole edit if any inserted character falls outside '0' to '9'. Pasting "12a"
	 * inserts nothing. Deletions carry empty text, so the loop does not run and they are always
	 * allowed.
	 */
	class LimitDigitsOnly implements VerifyListener {

		@Override
		public void verifyText(VerifyEvent e) {
			// Get the source text:
			String input = e.text;
			// split the text into characters:
			char[] chars = new char[input.length()];
			input.getChars(0, input.length(), chars, 0);
			// compare the text to see if it contains any non-digits and do not permit input if it does

			for (int i = 0; i < input.length(); i++) {
				if (chars[i] < '0' || chars[i] > '9') {
					e.doit = false;
					return;
				}
			}
		}
	}

	/**
	 * Sizes the scrolled form's content to the viewport width, so it wraps instead of growing
	 * sideways. It never goes below the given minimum width.
	 */
	class DefaultFormControlAdapter extends ControlAdapter {
		private final int minWidth;

		DefaultFormControlAdapter(int minWidth){
			super();
			this.minWidth = minWidth;
		}

		public void controlResized(ControlEvent e) {
			ScrolledComposite sc = (ScrolledComposite) e.widget;
			Composite content = (Composite) sc.getContent();

			Point scSize = sc.getSize();
			Point initial = content.computeSize(SWT.DEFAULT, SWT.DEFAULT);
			// If the content's natural height exceeds the viewport, a vertical bar is showing, so
			// its width is taken off too. Example: viewport 600 wide, bar 17, border 1 gives a
			// width of 600 - 17 - 2 = 581.
			if (initial.y > scSize.y) {
				initial = content.computeSize(scSize.x - (sc.getVerticalBar().getSize().x) - (sc.getBorderWidth() * 2), SWT.DEFAULT);
			} else {
				initial = content.computeSize(scSize.x - (sc.getBorderWidth() * 2), SWT.DEFAULT);
			}

			// A width below the minimum is raised to it, so a 400-pixel viewport still lays the
			// form out at 500 and the scrolled composite clips the rest.
			if (initial.x < minWidth) {
				initial.x = minWidth;
			}

			content.setSize(initial);
			content.layout();
		}
	}

}
