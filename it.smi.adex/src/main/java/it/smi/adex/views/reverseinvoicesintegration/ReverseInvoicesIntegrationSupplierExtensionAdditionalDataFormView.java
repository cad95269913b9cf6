/*
 * Shows and edits, for one customer key, an address block and a representative block stored in
 * FTPAE55F, plus a long VAT number kept in a separate CGDTB00F row. setInput sets the key and
 * calls loadData, which reads the database into originalValueMap and copies it into the Text
 * widgets bound by XWT name. isDirty copies the widgets into updatedValueMap and compares the two
 * maps. The toolbar actions and the close prompt first validate with checkData, then call save,
 * which runs persist to update or insert FTPAE55F and replace the CGDTB00F row. After a successful
 * save they reload and fire a refresh event carrying the key.
 */
package it.smi.adex.views.reverseinvoicesintegration;

import it.smi.adex.Images;
import it.smi.adex.Messages;
import it.smi.adex.utils.Annotations;
import it.smi.adex.utils.UIUtils;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.event.Event;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.e4.xwt.XWT;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.ISaveablePart2;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;
import org.jooq.Record;
import org.jooq.SQLDialect;
import org.jooq.Select;
import org.jooq.Table;
import org.jooq.impl.Factory;

public class ReverseInvoicesIntegrationSupplierExtensionAdditionalDataFormView extends
		ViewPart implements ISaveablePart2 {

	/**
	 * Resolved through SqlLibrary.getFileLibraryName to build the table reference used by the read
	 * query, the UPDATE and the INSERT.
	 */
	private static final String FTPAE55F = "FTPAE55F";

	/**
	 * Nation value, compared after trimming and case-sensitively, that makes the province
	 * mandatory in checkData.
	 */
	private static final String IT = "IT";

	/**
	 * Stored for every FTPAE55F key when no row exists, so the form then shows blank fields.
	 */
	private static final String EMPTY = "";
	private static final Logger log = Logger
			.getLogger(ReverseInvoicesIntegrationSupplierExtensionAdditionalDataFormView.class);
	/**
	 * Column names of FTPAE55F; the address and representative ones also serve as the XWT element
	 * names looked up in loadWidgets and as keys of both value maps.
	 */
	protected final String CODCLI = "CODCLI";
	protected final String INDISTAO = "INDISTAO";
	protected final String CIVISTAO = "CIVISTAO";
	protected final String CAPSTAO = "CAPSTAO";
	protected final String COMUSTAO = "COMUSTAO";
	protected final String PROVSTAO = "PROVSTAO";
	protected final String NAZISTAO = "NAZISTAO";
	protected final String IDFISRAF = "IDFISRAF";
	protected final String IDCODRAF = "IDCODRAF";
	protected final String DENOMRAF = "DENOMRAF";
	protected final String NOMERAF = "NOMERAF";
	protected final String COGNRAF = "COGNRAF";
	/**
	 * These six columns are written only by the INSERT in persist, with values from
	 * getDefaultValueFtpae55f.
	 */
	protected final String CODIPA = "CODIPA";
	protected final String DTIPA = "DTIPA";
	protected final String NOSPPA = "NOSPPA";
	protected final String COMTAG = "COMTAG";
	protected final String COMTPDATO = "COMTPDATO";
	protected final String PAOPRIV = "PAOPRIV";
	/**
	 * Not an FTPAE55F column: it is only the widget name and the map key for the value kept in
	 * CGDTB00F.
	 */
	protected final String PIVATOP20 = "PIVATOP20";
	public static final String ID = "it.smi.adex.v.ReverseInvoicesIntegrationSupplierExtensionAdditionalDataFormView";
	/**
	 * Customer key bound into every query; it stays null until the first setInput call.
	 */
	private String codcli;
	
	/**
	 * Used only to build the select in buildReadQuery; the SQL text it produces is then run
	 * through StatementFactory.
	 */
	protected Factory factory = new Factory(SQLDialect.DB2);
	/**
	 * Values last read from the database by dbToVideoExchange; isDirty uses them as the baseline.
	 */
	private Map<String, Object> originalValueMap = new HashMap<String, Object>();
	/**
	 * Trimmed widget values, refilled by videoToDbExchange on each isDirty call; persist writes
	 * from this map, so the action and close paths call isDirty before saving.
	 */
	private final Map<String, Object> updatedValueMap = new HashMap<String, Object>();

	private Text addressText;
	private Text houseNumberText;
	private Text postalCodeText;
	private Text placeText;
	private Text provinceText;
	private Text nationText;
	private Text nationCodeText;
	private Text fiscalIdentificationText;
	private Text denominationText;
	private Text firstNameText;
	private Text lastNameText;
	private Text pivatop20Text;
	
	private Composite cmp;

	private Action reload;
	private Action save;

	/**
	 * Fired with codcli only after a successful save, for listeners of the suppliers-extension
	 * refresh qualifier.
	 */
	private final Event<Annotations.ReverseInvoicesIntegrationSuppliersExtensionRefreshEvent> event 
	= new Event<Annotations.ReverseInvoicesIntegrationSuppliersExtensionRefreshEvent> 
	(Annotations.ReverseInvoicesIntegrationSuppliersExtensionRefresh.class);

	/**
	 * On resize, sizes the scrolled content to the visible width so that it grows downward, and
	 * never lets it get narrower than minWidth.
	 */
	static class DefaultFormControlAdapter extends ControlAdapter {
		
		/**
		 * Lower bound for the content width; below it the content keeps this width and the
		 * scrolled area scrolls horizontally.
		 */
		private final int minWidth;

		/**
		 * Costruttore con la larghezza minima del contenuto.
		 */
		DefaultFormControlAdapter(final int minWidth) {
			this.minWidth = minWidth;
		}

		@Override
		public void controlResized(final ControlEvent e) {
			// Assumes it is registered on a ScrolledComposite whose content is a Composite, as
			// createPartControl does.
			final ScrolledComposite sc = (ScrolledComposite) e.widget;
			final Composite content = (Composite) sc.getContent();
			final Point scSize = sc.getSize();
			// The natural size is measured first only to know whether a vertical scrollbar will
			// appear.
			Point initial = content.computeSize(SWT.DEFAULT, SWT.DEFAULT);
			// Example: area 400x300 and natural height 500, so the width hint is 400 minus the
			// scrollbar width minus twice the border.
			if (initial.y > scSize.y) {
				initial = content.computeSize(scSize.x
						- sc.getVerticalBar().getSize().x
						- sc.getBorderWidth() * 2, SWT.DEFAULT);
			} else {
				initial = content.computeSize(scSize.x - sc.getBorderWidth()
						* 2, SWT.DEFAULT);
			}

			// Example with minWidth 250: at a width hint of 180 the content is still set 250 wide.
			if (initial.x < minWidth) {
				initial.x = minWidth;
			}
			content.setSize(initial);
			// Layout runs after setSize so that the children are placed within the new bounds.
			content.layout();
		}
	}

	@Override
	public void createPartControl(Composite parent) {
		// Builds the widgets, toolbar and scrolling only; no data appears until setInput supplies
		// a key.
		parent.setLayout(new FillLayout());
		Control viewCtrl = UIUtils.createWidgetFromXWT(
				parent, ReverseInvoicesIntegrationSupplierExtensionAdditionalDataFormView.class);

		// crea i bottoni nella toolbar della view
		this.reload = new ReloadAction();
		getViewSite().getActionBars().getToolBarManager().add(this.reload);

		this.save = new SaveAction();
		getViewSite().getActionBars().getToolBarManager().add(this.save);

		// Must run before the verify listener is added below, because postalCodeText is assigned
		// here.
		loadWidgets(viewCtrl);
		ControlListener defFormCtrlAdap = new ReverseInvoicesIntegrationSupplierExtensionAdditionalDataFormView.DefaultFormControlAdapter(
				250);

		this.cmp = ((Composite) XWT.findElementByName(viewCtrl,
				"layoutComposite"));
		ScrolledComposite scmp = (ScrolledComposite) XWT.findElementByName(
				viewCtrl, "scrLayoutComposite");

		scmp.setContent(this.cmp);
		// The minimum size is the content's natural size at creation time.
		scmp.setMinSize(this.cmp.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		scmp.addControlListener(defFormCtrlAdap);

		// Rejects the whole inserted text if any character is not a digit; for example pasting "20
		// 100" is refused because of the space, while deletions carry empty text and pass.
		postalCodeText.addVerifyListener(new VerifyListener() {
			public void verifyText(VerifyEvent e) {
				String input = e.text;
				char[] chars = new char[input.length()];
				input.getChars(0, chars.length, chars, 0);
				for (int i = 0; i < input.length(); i++) {
					if (chars[i] < '0' || chars[i] > '9') {
						e.doit = false;
						break;
					}
				}
			}
		});
	}

	/**
	 * Registra le variabili per la text box.
	 * 
	 * @param viewControl
	 */
	private void loadWidgets(Control viewControl) {

		// Each cast assumes the XWT element with that name is a Text; a missing name leaves the
		// field null.
		this.addressText = (Text) XWT.findElementByName(
				viewControl, INDISTAO);
		this.houseNumberText = (Text) XWT.findElementByName(
				viewControl, CIVISTAO);
		this.postalCodeText = (Text) XWT
				.findElementByName(viewControl, CAPSTAO);
		this.placeText = (Text) XWT.findElementByName(viewControl,
				COMUSTAO);
		this.provinceText = (Text) XWT.findElementByName(
				viewControl, PROVSTAO);
		this.nationText = (Text) XWT.findElementByName(viewControl,
				NAZISTAO);
		// nationCodeText is bound to IDFISRAF and fiscalIdentificationText to IDCODRAF, and the
		// maps use the same pairing.
		this.nationCodeText = (Text) XWT.findElementByName(
				viewControl, IDFISRAF);
		this.fiscalIdentificationText = (Text) XWT
				.findElementByName(viewControl, IDCODRAF);
		this.denominationText = (Text) XWT.findElementByName(
				viewControl, DENOMRAF);
		this.firstNameText = (Text) XWT.findElementByName(
				viewControl, NOMERAF);
		this.lastNameText = (Text) XWT.findElementByName(
				viewControl, COGNRAF);
		this.pivatop20Text = (Text) XWT.findElementByName(
				viewControl, PIVATOP20);
		
	}

	/**
	 * Action per il salvataggio dei dati.
	 */
	private class SaveAction extends Action {

		/**
		 * Uses the workbench's shared save icon.
		 */
		public SaveAction() {
			this.setText(Messages.salva);
			this.setToolTipText(Messages.salva);
			this.setImageDescriptor(PlatformUI.getWorkbench()
					.getSharedImages()
					.getImageDescriptor(ISharedImages.IMG_ETOOL_SAVE_EDIT));
		}

		@Override
		public void run() {
			// Besides returning the result, isDirty refreshes updatedValueMap, which save then
			// writes; with no change nothing is written and no event fires.
			if (!ReverseInvoicesIntegrationSupplierExtensionAdditionalDataFormView.this.isDirty())
				return;

			if (checkData()) {
				// A failed write keeps the edits: no clear, reload or refresh event. Clearing forces
				// the next isDirty to rebuild the map from the form.
				if (!save())
					return;
				updatedValueMap.clear();

				try {
					// Reloading rebuilds originalValueMap, so the next isDirty compares against
					// what was just stored.
					loadData();
				} catch (SQLException e) {
					log.error(e.getMessage());
				}
				Annotations.ReverseInvoicesIntegrationSuppliersExtensionRefreshEvent refreshCheckList = new 
				Annotations.ReverseInvoicesIntegrationSuppliersExtensionRefreshEvent
				(codcli);
				event.fire(refreshCheckList);
			} 
		}
	}

	/**
	 * Action per il reload dei dati.
	 */
	private class ReloadAction extends Action {

		public ReloadAction() {
			this.setText(Messages.ricarica);
			this.setToolTipText(Messages.ricarica);
			this.setImageDescriptor(Images
					.getDescriptor("icons/arrow_refresh.png"));
		}

		@Override
		public void run() {

			// Stays false unless the user confirms the dialog, and the refresh event below is
			// fired only in that case.
			Boolean okPressed = false;
			if (isDirty()) {
				okPressed = MessageDialog
						.openConfirm(
								Display.getCurrent().getActiveShell(),
								ReverseInvoicesIntegrationSupplierExtensionAdditionalDataFormView.this.getTitle(),
								Messages.ilcontenutoestatomodificatoricarica);
				if (okPressed) {
					// Declining the dialog skips any save, and loadData below then replaces the
					// edits with stored values.
					if (checkData()) {
						// Returning before loadData leaves the user's edits on screen when the
						// write fails.
						if (!save())
							return;
						updatedValueMap.clear();
					}
				}
			}
			// A reload with no pending changes simply refreshes the form from the database.
			try {
				loadData();
			} catch (SQLException e) {
				log.error(e.getMessage());
			}
			if (okPressed){
				Annotations.ReverseInvoicesIntegrationSuppliersExtensionRefreshEvent refreshCheckList = new 
				Annotations.ReverseInvoicesIntegrationSuppliersExtensionRefreshEvent
				(codcli);
				event.fire(refreshCheckList);
			}
		}
	}


	/**
	 * Effettua la get dei dati memorizzati sul database e la set dei dati
	 * sulla form per la visualizzazione.
	 */
	protected void loadData() throws SQLException {

		// dbToVideoExchange stores a trimmed string or EMPTY for each of the twelve keys read
		// below, so every lookup finds a value; updatedValueMap is not touched here.
		dbToVideoExchange();

		addressText.setText((String) originalValueMap.get(INDISTAO));
		houseNumberText.setText((String) originalValueMap.get(CIVISTAO));
		postalCodeText.setText((String) originalValueMap.get(CAPSTAO));
		placeText.setText((String) originalValueMap.get(COMUSTAO));
		provinceText.setText((String) originalValueMap.get(PROVSTAO));
		nationText.setText((String) originalValueMap.get(NAZISTAO));
		nationCodeText.setText((String) originalValueMap.get(IDFISRAF));
		fiscalIdentificationText.setText((String) originalValueMap.get(IDCODRAF));
		denominationText.setText((String) originalValueMap.get(DENOMRAF));
		firstNameText.setText((String) originalValueMap.get(NOMERAF));
		lastNameText.setText((String) originalValueMap.get(COGNRAF));
		pivatop20Text.setText((String) originalValueMap.get(PIVATOP20));	
	}

	/**
	 * Metodo che restituisce la partita iva più lunga di 20 caratteri
	 * dalla tabella CGDTB00F.
	 * @return la partita iva più lunga, o stringa vuota se assente
	 * @throws SQLException
	 */
	public String getPivaTop20() throws SQLException {
		// Reads the row keyed by CONTBB = codcli with zero or blank period, type and sequence
		// columns, the same key that persist deletes and inserts.
		String sql = "SELECT PIV1BB FROM " 
				+ SqlLibrary.getInstance().getFileLibraryName("CGDTB00F")
				+ " WHERE ANNOBB = 0 AND MESEBB = 0 AND TPIVBB = '' AND PROGBB = 0 AND CONTBB = ?";

		try (PreparedStatement stCgdtb = StatementFactory
				.newReadOnlyPreparedStatement(sql);) {
			stCgdtb.setString(1, this.codcli);
			ResultSet rsCgdtb = stCgdtb.executeQuery();
			// Only the first matching row is used, and its value is returned trimmed.
			if (rsCgdtb.next()) {
				// Ritorna la piva più lunga
				return rsCgdtb.getString("PIV1BB").trim();
			}
		} catch (SQLException e) {
			// Errore nel reperimento della piva più lunga
			log.error("errore nel reperimento della partita iva da CGDTB00F: "
					+ e
					+ " causata da "
					+ sql);
			// The error is logged here and rethrown, so dbToVideoExchange and loadData fail as
			// well.
			throw e;
		}
		// Returned when the customer has no such row.
		return "";
	}	

	@Override
	public void setFocus() {
	}

	/**
	 * Effettua i controlli sui campi della view.
	 */
	private boolean checkData() {
		// Checks stop at the first failure, which shows an error dialog, focuses the field and
		// returns false; every field is compared after trimming.
		Shell shell = Display.getCurrent().getActiveShell();
		String title = this.getTitle();
		// If any of the six address fields has text, address, postal code, place and nation become
		// required; house number and province are not required by this group.
		if (!addressText.getText().trim().isEmpty()
				|| !houseNumberText.getText().trim().isEmpty()
				|| !postalCodeText.getText().trim().isEmpty()
				|| !placeText.getText().trim().isEmpty()
				|| !provinceText.getText().trim().isEmpty()
				|| !nationText.getText().trim().isEmpty()) {
			if (addressText.getText().trim().isEmpty()) {
				MessageDialog.openError(shell, title,
						Messages.campoobbligatorio);
				addressText.setFocus();
				return false;
			}
			if (postalCodeText.getText().trim().isEmpty()) {
				MessageDialog.openError(shell, title,
						Messages.campoobbligatorio);
				postalCodeText.setFocus();
				return false;
			}
			if (placeText.getText().trim().isEmpty()) {
				MessageDialog.openError(shell, title,
						Messages.campoobbligatorio);
				placeText.setFocus();
				return false;
			}
			if (nationText.getText().trim().isEmpty()) {
				MessageDialog.openError(shell, title,
						Messages.campoobbligatorio);
				nationText.setFocus();
				return false;
			}
		}
		// Example: nation "IT" with an empty province fails, while "it" does not trigger the rule.
		if (nationText.getText().trim().equals(IT)) {
			if (provinceText.getText().trim().isEmpty()) {
				MessageDialog.openError(shell, title,
						Messages.msgcampoobbligatoriosenazioneit);
				provinceText.setFocus();
				return false;
			}
		}

		// If any representative field has text, nation code and fiscal identification are
		// required, and either the denomination or both first and last name must be given, never
		// both.
		if (!nationCodeText.getText().trim().isEmpty()
				|| !fiscalIdentificationText.getText().trim().isEmpty()
				|| !denominationText.getText().trim().isEmpty()
				|| !firstNameText.getText().trim().isEmpty()
				|| !lastNameText.getText().trim().isEmpty()) {
			if (nationCodeText.getText().trim().isEmpty()) {
				MessageDialog.openError(shell, title,
						Messages.campoobbligatorio);
				nationCodeText.setFocus();
				return false;
			}
			if (fiscalIdentificationText.getText().trim().isEmpty()) {
				MessageDialog.openError(shell, title,
						Messages.campoobbligatorio);
				fiscalIdentificationText.setFocus();
				return false;
			}
			// Fails when neither a denomination nor any name is given.
			if (denominationText.getText().trim().isEmpty()
					&& firstNameText.getText().trim().isEmpty()
					&& lastNameText.getText().trim().isEmpty()) {
				MessageDialog.openError(shell, title,
						Messages.msgdenominazioneonomecognomeobbligatori);
				denominationText.setFocus();
				return false;
			}
			// Fails when a denomination is given together with a first or last name.
			if (!denominationText.getText().trim().isEmpty()
					&& (!firstNameText.getText().trim().isEmpty() || !lastNameText
							.getText().trim().isEmpty())) {
				MessageDialog.openError(shell, title,
						Messages.msgvalorizzaredenominazioneonomecognome);
				denominationText.setFocus();
				return false;
			}
			// Example: first name filled and last name empty fails with the focus on the last
			// name.
			if (denominationText.getText().trim().isEmpty()
					&& !firstNameText.getText().trim().isEmpty()
					&& lastNameText.getText().trim().isEmpty()) {
				MessageDialog.openError(shell, title,
						Messages.campoobbligatorio);
				lastNameText.setFocus();
				return false;
			}
			// Last name filled and first name empty fails with the focus on the first name.
			if (denominationText.getText().trim().isEmpty()
					&& firstNameText.getText().trim().isEmpty()
					&& !lastNameText.getText().trim().isEmpty()) {

				MessageDialog.openError(shell, title,
						Messages.campoobbligatorio);
				firstNameText.setFocus();
				return false;
			}
		}
		return true;
	}

	/**
	 * Effettua il salvataggio dei dati.
	 */
	private void persist() throws SQLException {
		String sql = "";
		// Re-reading the row decides between UPDATE and INSERT, and it also refreshes
		// originalValueMap.
		Boolean haveRecord = dbToVideoExchange();
		if (haveRecord) {
			// The WHERE clause matches codcli with CDDITTA, CDCOMME and CDCANT blank, the same row
			// that buildReadQuery reads.
			sql = "UPDATE "
					+ SqlLibrary.getInstance().getFileLibraryName(
							FTPAE55F)
					+ " SET " + INDISTAO + " = ? ," + CIVISTAO + " = ? ,"
					+ CAPSTAO + " = ? ," + COMUSTAO + " = ? ," + PROVSTAO
					+ " = ? ," + NAZISTAO + " = ? ," + IDFISRAF + " = ?,"
					+ IDCODRAF + " = ?," + DENOMRAF + "= ? ," + NOMERAF
					+ "= ?, " + COGNRAF + "= ? " + "WHERE " + CODCLI
					+ "= ? " + " AND CDDITTA = '' and CDCOMME = '' and CDCANT = ''";
		} else {
			// The first twelve columns follow the UPDATE's placeholder order, so parameters 1 to
			// 12 are shared; the remaining six take the defaults.
			sql = "INSERT INTO "
					+ SqlLibrary.getInstance().getFileLibraryName(
							FTPAE55F)
					+ "("
					+ INDISTAO
					+ ", "
					+ CIVISTAO
					+ ", "
					+ CAPSTAO
					+ ", "
					+ COMUSTAO
					+ ", "
					+ PROVSTAO
					+ ", "
					+ NAZISTAO
					+ ", "
					+ IDFISRAF
					+ ", "
					+ IDCODRAF
					+ ", "
					+ DENOMRAF
					+ ", "
					+ NOMERAF
					+ ", "
					+ COGNRAF
					+ ", "
					+ CODCLI
					+ ", "
					+ CODIPA
					+ ", "
					+ DTIPA
					+ ", "
					+ NOSPPA
					+ ", "
					+ COMTAG
					+ ", "
					+ COMTPDATO
					+ ", "
					+ PAOPRIV + ") "
					+ "Values("
					+ "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, "
					+ "?, ?, ?, ?, ?, ?, ?, ?" + ")";
		}
		try (PreparedStatement ps = StatementFactory.newPreparedStatement(sql);) {

			// Values come from updatedValueMap as filled by the latest isDirty call.
			ps.setString(1, (String) updatedValueMap.get(INDISTAO));
			ps.setString(2, (String) updatedValueMap.get(CIVISTAO));
			ps.setString(3, (String) updatedValueMap.get(CAPSTAO));
			ps.setString(4, (String) updatedValueMap.get(COMUSTAO));
			ps.setString(5, (String) updatedValueMap.get(PROVSTAO));
			ps.setString(6, (String) updatedValueMap.get(NAZISTAO));
			ps.setString(7, (String) updatedValueMap.get(IDFISRAF));
			ps.setString(8, (String) updatedValueMap.get(IDCODRAF));
			ps.setString(9, (String) updatedValueMap.get(DENOMRAF));
			ps.setString(10, (String) updatedValueMap.get(NOMERAF));
			ps.setString(11, (String) updatedValueMap.get(COGNRAF));
			// Parameter 12 is the WHERE key in the UPDATE and the CODCLI column in the INSERT.
			ps.setString(12, this.codcli);

			if (!haveRecord) {

				// Defaults are bound only for new rows; an existing row keeps its values in these
				// columns.
				ftpae55fDefault defaultValues = getDefaultValueFtpae55f(true);

				ps.setString(13, defaultValues.getCodipa());
				ps.setBigDecimal(14, defaultValues.getDtipa());
				ps.setString(15, defaultValues.getNosppa());
				ps.setString(16, defaultValues.getComtag());
				ps.setString(17, defaultValues.getComtpdato());
				ps.setString(18, defaultValues.getPaopriv());
			}

			ps.execute();
		} catch (SQLException e) {
			// The user sees the error here; the exception is rethrown and save turns it into
			// false.
			MessageDialog.openError(Display.getCurrent().getActiveShell(),
					this.getTitle(), Messages.erroreduranteilsalvataggiodeidati);
			log.error("errore durante l'aggiornamento dei dati: " + e
					+ " causata da " + sql);
			throw e;
		}
		/*
		 * Controllo se l'utente ha inserito una partita iva più lunga per
		 * inserirla nella tabella CGDTB00F
		 */

		// Cancello prima per evitare di inserire una seconda riga per la stessa
		// partita iva
		
			sql = "DELETE FROM "
					+ SqlLibrary.getInstance().getFileLibraryName("CGDTB00F")
					+ " WHERE ANNOBB = 0 AND MESEBB = 0 AND TPIVBB = '' AND PROGBB = 0 AND CONTBB = ?";
		
		
		// The delete runs on every save, so clearing the long VAT field removes the stored row.
		try (PreparedStatement psDeleteCgdtb00f = StatementFactory
				.newPreparedStatement(sql);) {
			psDeleteCgdtb00f.setString(1, codcli);
			psDeleteCgdtb00f.execute();
		} catch (SQLException e) {
			MessageDialog.openError(Display.getCurrent().getActiveShell(),
					this.getTitle(), Messages.erroreduranteilsalvataggiodeidati);
			log.error("Errore in reperimento partita iva più lunga di 20 dal file CGDTB00F: "
					+ e
					+ " causata da "
					+ sql);
			throw e;
		}
		
		// A new row is written only when the trimmed field is not empty.
		if (!((String) updatedValueMap.get(PIVATOP20)).trim().isEmpty()) {
			
			sql = "INSERT INTO "
					+ SqlLibrary.getInstance().getFileLibraryName("CGDTB00F")
					+ " (ANNOBB, MESEBB, TPIVBB, PROGBB, CONTBB, PIV1BB) " 
					+ " VALUES(0, 0, '', 0, ?, ?)";

			
			try (PreparedStatement insertCgdtb00f = StatementFactory
					.newPreparedStatement(sql);) {
				insertCgdtb00f.setString(1, codcli);
				insertCgdtb00f.setString(2, ((String) updatedValueMap.get(PIVATOP20)).trim());
				insertCgdtb00f.executeUpdate();
			} catch (SQLException e) {
				MessageDialog.openError(Display.getCurrent().getActiveShell(),
						this.getTitle(), Messages.erroreduranteilsalvataggiodeidati);
				log.error("Errore in scrittura partita iva più lunga di 20 dal file CGDTB00F: "
												+ e 
												+ " causata da "
												+ sql);
				throw e;
			}
		
		}
	}

	@Override
	public void doSave(IProgressMonitor monitor) {
		// The result is not used here; failures have already been shown and logged.
		save();
	}

	/**
	 * Turns an SQLException into false after logging; callers use false to keep the edits on
	 * screen and to skip the reload and the event.
	 */
	private boolean save() {
		try {
			persist();
			return true;
		} catch (SQLException e) {
			log.error(e.getMessage());
			return false;
		}
	}

	@Override
	public void doSaveAs() {
	}

	/**
	 * Indica se il contenuto della video è stato modificato.
	 */
	@Override
	public boolean isDirty() {
		// Each call also copies the widgets into updatedValueMap, which is why callers use it
		// before saving.
		videoToDbExchange();
		boolean isDirty = false;
		// An empty originalValueMap, as before the first loadData, makes the form report no
		// changes.
		if (originalValueMap != null && updatedValueMap != null
				&& !originalValueMap.isEmpty() && !updatedValueMap.isEmpty()) {

			Iterator<Map.Entry<String, Object>> iterator = originalValueMap
					.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<String, Object> dataValue = iterator.next();
				String key = dataValue.getKey();
				// Only keys present in both maps are compared; values are trimmed strings, so
				// adding spaces at either end does not count as a change.
				if (updatedValueMap.containsKey(key)) {
					if (!dataValue.getValue().equals(updatedValueMap.get(key))) {
						isDirty = true;
						break;
					}
				}
			}
		}
		return isDirty;
	}

	@Override
	public boolean isSaveAsAllowed() {
		return true;
	}

	@Override
	public boolean isSaveOnCloseNeeded() {

		// Always true, so the workbench calls promptToSaveOnClose when the view closes.
		return true;
	}

	@Override
	public int promptToSaveOnClose() {
		// This saves here, so that a failed save can keep the view open: NO after a successful save (the
		// workbench must not save again), CANCEL when the check or the save fails, NO when the user
		// declines, and -1 when nothing changed.
		if (this.isDirty()) {
			if (MessageDialog.openConfirm(Display.getCurrent()
					.getActiveShell(), this.getTitle(),
					Messages.ilcontenutoestatomodificatoricarica)) {
				if (checkData()) {
					return save() ? ISaveablePart2.NO : ISaveablePart2.CANCEL;
				} else {
					return ISaveablePart2.CANCEL;
				}
			} else {
				return ISaveablePart2.NO;
			}
		} else {
			return -1;
		}
	}

	/**
	 * Inserisce i valori reperiti dal db nella mappa utilizzata come memoria dei
	 * valori originali
	 */
	private boolean dbToVideoExchange() throws SQLException {
		// Only the first row is read; when there is none, every FTPAE55F key gets EMPTY, and the
		// returned flag tells persist whether to update or insert.
		Boolean fttipa54fRecordExists = false;
		String sql = buildReadQuery().getSQL();
		try (PreparedStatement st = StatementFactory
				.newReadOnlyPreparedStatement(sql);) {
			// The query has codcli inlined by buildReadQuery, so no parameters are bound.
			ResultSet rs = st.executeQuery();
			if (rs.next()) {
				fttipa54fRecordExists = true;
			}
			originalValueMap.put(INDISTAO,
					(fttipa54fRecordExists) ? rs.getString(INDISTAO).trim() : EMPTY);
			originalValueMap.put(CIVISTAO,
					(fttipa54fRecordExists) ? rs.getString(CIVISTAO).trim() : EMPTY);
			originalValueMap.put(CAPSTAO,
					(fttipa54fRecordExists) ? rs.getString(CAPSTAO).trim() : EMPTY);
			originalValueMap.put(COMUSTAO,
					(fttipa54fRecordExists) ? rs.getString(COMUSTAO).trim()
							: EMPTY);
			originalValueMap.put(PROVSTAO,
					(fttipa54fRecordExists) ? rs.getString(PROVSTAO).trim()
							: EMPTY);
			originalValueMap.put(NAZISTAO,
					(fttipa54fRecordExists) ? rs.getString(NAZISTAO).trim()
							: EMPTY);
			originalValueMap.put(IDFISRAF,
					(fttipa54fRecordExists) ? rs.getString(IDFISRAF).trim()
							: EMPTY);
			originalValueMap.put(IDCODRAF,
					(fttipa54fRecordExists) ? rs.getString(IDCODRAF).trim()
							: EMPTY);
			originalValueMap.put(DENOMRAF,
					(fttipa54fRecordExists) ? rs.getString(DENOMRAF).trim()
							: EMPTY);
			originalValueMap.put(NOMERAF,
					(fttipa54fRecordExists) ? rs.getString(NOMERAF).trim() : EMPTY);
			originalValueMap.put(COGNRAF,
					(fttipa54fRecordExists) ? rs.getString(COGNRAF).trim() : EMPTY);
		} catch (SQLException e) {
			log.error("Errore durante l'inserimento dei valori reperiti da db nella mappa dei valori originali: "
					+ e
					+ " causata da "
					+ buildReadQuery().getSQL());
			throw e;
		}
		// This is read outside the try block. getPivaTop20 logs and rethrows its own SQL errors.
		originalValueMap.put(PIVATOP20, getPivaTop20());
		return fttipa54fRecordExists;
	}

	/**
	 * Reperisce i dati dalla form e li scrive nella map che funge da modello dei
	 * dati.
	 */
	private void videoToDbExchange() {
		// Fills the same twelve keys as dbToVideoExchange, so isDirty compares every field.
		updatedValueMap.put(INDISTAO, addressText.getText().trim());
		updatedValueMap.put(CIVISTAO, houseNumberText.getText().trim());
		updatedValueMap.put(CAPSTAO, postalCodeText.getText().trim());
		updatedValueMap.put(COMUSTAO, placeText.getText().trim());
		updatedValueMap.put(PROVSTAO, provinceText.getText().trim());
		updatedValueMap.put(NAZISTAO, nationText.getText().trim());
		updatedValueMap.put(IDFISRAF, nationCodeText.getText().trim());
		updatedValueMap.put(IDCODRAF, fiscalIdentificationText.getText().trim());
		updatedValueMap.put(DENOMRAF, denominationText.getText().trim());
		updatedValueMap.put(NOMERAF, firstNameText.getText().trim());
		updatedValueMap.put(COGNRAF, lastNameText.getText().trim());
		updatedValueMap.put(PIVATOP20, pivatop20Text.getText().trim());
	}

	/**
	 * Costruisce la query per la get dei dati dalla tabella FTPAE55F.
	 */
	protected Select<Record> buildReadQuery() {
		// Selects the eleven address and representative columns; the long VAT number is read
		// separately by getPivaTop20.
		Table<Record> customerExtension= Factory.table(SqlLibrary.getInstance()
				.getFileLibraryName(FTPAE55F));

		// codcli is inlined as a literal, and the three blank key columns match those in the
		// UPDATE's WHERE clause.
		Select<Record> select = factory
				.select(Factory.field(INDISTAO), 
						Factory.field(CIVISTAO),
						Factory.field(CAPSTAO), 
						Factory.field(COMUSTAO),
						Factory.field(PROVSTAO), 
						Factory.field(NAZISTAO),
						Factory.field(IDFISRAF), 
						Factory.field(IDCODRAF),
						Factory.field(DENOMRAF), 
						Factory.field(NOMERAF),
						Factory.field(COGNRAF))
				.from(customerExtension)
				.where(Factory.field(CODCLI).equal(Factory.inline(this.codcli)))
				.and(Factory.field("CDDITTA", String.class).eq(Factory.inline(""))
						.and(Factory.field("CDCOMME", String.class)
								.eq(Factory.inline("")).and(Factory.field("CDCANT", String.class)
										.eq(Factory.inline("")))));  
		return select;
	}

	public void setInput(String codcli) {

		// The same key again does nothing, so pending edits are kept.
		if (this.codcli != null && this.codcli.equals(codcli)) {
			return;
		}

		// Offers to save the edits for the previous key; its result is not used, so the new key is
		// loaded whatever the user chose, and on the first call nothing is loaded yet so no prompt
		// appears.
		this.promptToSaveOnClose();
		this.codcli = codcli;
		try {
			loadData();
		} catch (SQLException e) {
			log.error(e.getMessage());
		}
	}

	/**
	 * Restituisce l'oggetto con i valori di default.
	 * 
	 * @param priv
	 */
	private ftpae55fDefault getDefaultValueFtpae55f(Boolean priv) {

		// With priv true it fills fixed defaults and takes the date from SettingsUtils; with false
		// it returns the field initial values; persist always passes true.
		ftpae55fDefault rec = new ftpae55fDefault();

		if (priv) {
			rec.setCodipa("0000000");
			rec.setDtipa(SettingsUtils.getInstance().getDataAvvioB2B());
			rec.setNosppa("Y");
			rec.setComtag("S");
			rec.setComtpdato("Commenti");
			rec.setPaopriv("R");
		}

		return rec;
	}

	/**
	 * Oggetto con i valori di default di FTPAE55F.
	 */
	private class ftpae55fDefault {
		/**
		 * Initial values returned when priv is false: empty strings and a zero date.
		 */
		private String codipa = "";
		private BigDecimal dtipa = BigDecimal.ZERO;
		private String nosppa = "";
		private String comtag = "";
		private String comtpdato = "";
		private String paopriv = "";

		private String getCodipa() {
			return codipa;
		}

		private void setCodipa(String codipa) {
			this.codipa = codipa;
		}

		private BigDecimal getDtipa() {
			return dtipa;
		}

		private void setDtipa(BigDecimal dtipa) {
			this.dtipa = dtipa;
		}

		private String getNosppa() {
			return nosppa;
		}

		private void setNosppa(String nosppa) {
			this.nosppa = nosppa;
		}

		private String getComtag() {
			return comtag;
		}

		private void setComtag(String comtag) {
			this.comtag = comtag;
		}

		private String getComtpdato() {
			return comtpdato;
		}

		private void setComtpdato(String comtpdato) {
			this.comtpdato = comtpdato;
		}

		private String getPaopriv() {
			return paopriv;
		}

		private void setPaopriv(String paopriv) {
			this.paopriv = paopriv;
		}
	}
}
