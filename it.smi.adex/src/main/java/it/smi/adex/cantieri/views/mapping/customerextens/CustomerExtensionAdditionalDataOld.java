/*
 * Shows and edits one customer's extension row, two groups of text fields, in a workbench view,
 * and writes changes back with an UPDATE. setInput takes a customer code, offers to save pending
 * edits, enables or disables the form, then calls loadData. loadData reads the row through
 * buildReadQuery into originalValueMap, fills the widgets and copies their text into
 * updatedValueMap. Modify listeners keep updatedValueMap in step with typing, and isDirty compares
 * the two maps. The Save action runs checkData, then persist binds updatedValueMap's values into
 * the UPDATE.
 */
package it.smi.adex.cantieri.views.mapping.customerextens;

import it.smi.adex.Images;
import it.smi.adex.cantieri.utils.YardEnvironment;
import it.smi.adex.utils.UIUtils;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.e4.xwt.XWT;
import org.eclipse.jface.action.Action;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.ISaveablePart2;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;
import org.jooq.Record;
import org.jooq.SQLDialect;
import org.jooq.Select;
import org.jooq.Table;
import org.jooq.impl.Factory;

/**
 * Being an ISaveablePart2 as well as a view, the workbench consults isDirty and
 * promptToSaveOnClose for it when the view is closed.
 */
public class CustomerExtensionAdditionalDataOld extends ViewPart implements ISaveablePart2 {

	public static final String ID = "it.smi.adex.v.CustomerExtensionAdditionalDataOld";

	/**
	 * Form body found by name in the XWT tree; it becomes the scrolled composite's content and is
	 * the root walked by recursiveSetEnabled.
	 */
	private Composite cmp;

	/**
	 * Each of these names is at once a table column, a key in both value maps and, except CODCLI,
	 * the name of a Text widget in the XWT layout, so renaming one changes all three uses.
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
	 * Customer code of the row on screen; null until the first setInput, inlined into the read
	 * query and bound as the last UPDATE parameter.
	 */
	private String codcli;

	/**
	 * True only while setInput runs promptToSaveOnClose, so that dialog offers Yes and No without
	 * Cancel.
	 */
	private boolean cambiataSelezione = false;

	/**
	 * Reset to false on each persist call and set to true when the UPDATE throws; salva reads it
	 * right after doSave returns.
	 */
	private boolean saveFailed = false;

	/**
	 * jOOQ factory for the DB2 dialect, used here only to render the read query's SQL text.
	 */
	protected Factory f = new Factory(SQLDialect.DB2);

	/**
	 * Unmodifiable snapshot of the trimmed column values last read; null when no row was found,
	 * which makes isDirty return false.
	 */
	private Map<String, Object> originalValueMap;

	/**
	 * Trimmed current text of each field keyed by column name; filled in full by videoToDbExchange
	 * after each load, then updated per key by the modify listeners.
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

	private Action reload;

	private Action save;

	/**
	 * Resize listener for a ScrolledComposite that stretches its content to the visible width and
	 * lets it scroll vertically, but never lays it out narrower than minWidth.
	 */
	static class DefaultFormControlAdapter extends ControlAdapter {

		private final int minWidth;

		DefaultFormControlAdapter(final int minWidth) {
			this.minWidth = minWidth;
		}

		@Override
		public void controlResized(final ControlEvent e) {
			// Expects to be registered on a ScrolledComposite whose content is a Composite; any
			// other widget fails these casts.
			final ScrolledComposite sc = (ScrolledComposite) e.widget;
			final Composite content = (Composite) sc.getContent();
			final Point scSize = sc.getSize();
			Point initial = content.computeSize(SWT.DEFAULT, SWT.DEFAULT);
			// The natural height decides whether a vertical bar will show; if so, its width is
			// taken off as well. Example: viewport 400 wide, border 1, bar 17 gives 400 - 17 - 2 =
			// 381, without the bar 398.
			if (initial.y > scSize.y) {
				initial = content.computeSize(scSize.x - sc.getVerticalBar().getSize().x - sc.getBorderWidth() * 2,
						SWT.DEFAULT);
			} else {
				initial = content.computeSize(scSize.x - sc.getBorderWidth() * 2, SWT.DEFAULT);
			}
			// Example: with minWidth 250, a view only 200 pixels wide still lays its content out
			// 250 pixels wide.
			if (initial.x < minWidth) {
				initial.x = minWidth;
			}
			content.setSize(initial);
			content.layout();
		}
	}

	@Override
	public void createPartControl(final Composite parent) {
		parent.setLayout(new FillLayout());
		// Builds the widget tree from the XWT resource tied to this class; every later lookup by
		// name searches this tree.
		final Control viewCtrl = UIUtils.createWidgetFromXWT(parent,
				CustomerExtensionAdditionalDataOld.class);

		reload = new ReloadAction();
		getViewSite().getActionBars().getToolBarManager().add(reload);

		save = new SaveAction();
		getViewSite().getActionBars().getToolBarManager().add(save);

		// Must run before addListener and before any loadData, since both dereference the Text
		// fields it assigns.
		loadWidgets(viewCtrl);

		final ControlListener defFormCtrlAdap = new DefaultFormControlAdapter(250);

		cmp = (Composite) XWT.findElementByName(viewCtrl, "layoutComposite");

		final ScrolledComposite scmp = (ScrolledComposite) XWT.findElementByName(viewCtrl, "scrLayoutComposite");

		scmp.setContent(cmp);
		// The minimum size is the natural size at creation; the adapter recomputes the content
		// size on each resize.
		scmp.setMinSize(cmp.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		scmp.addControlListener(defFormCtrlAdap);

		// Added after the widgets are found; loadData's setText calls also fire these listeners,
		// so updatedValueMap follows reloads too.
		addListener();
	}

	/**
	 * Each listener stores the trimmed text under its column key, so isDirty sees an edit as soon
	 * as it is typed.
	 */
	private void addListener() {
		addressText.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(final ModifyEvent event) {
				updatedValueMap.put(INDISTAO, addressText.getText().trim());
			}
		});

		houseNumberText.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(final ModifyEvent event) {
				updatedValueMap.put(CIVISTAO, houseNumberText.getText().trim());
			}
		});

		postalCodeText.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(final ModifyEvent event) {
				updatedValueMap.put(CAPSTAO, postalCodeText.getText().trim());
			}
		});

		placeText.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(final ModifyEvent event) {
				updatedValueMap.put(COMUSTAO, placeText.getText().trim());
			}
		});

		provinceText.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(final ModifyEvent event) {
				updatedValueMap.put(PROVSTAO, provinceText.getText().trim());
			}
		});

		nationText.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(final ModifyEvent event) {
				updatedValueMap.put(NAZISTAO, nationText.getText().trim());
			}
		});

		// nationCodeText pairs with IDFISRAF and fiscalIdentificationText with IDCODRAF, the same
		// pairing used in loadWidgets, loadData and videoToDbExchange.
		nationCodeText.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(final ModifyEvent event) {
				updatedValueMap.put(IDFISRAF, nationCodeText.getText().trim());
			}
		});

		fiscalIdentificationText.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(final ModifyEvent event) {
				updatedValueMap.put(IDCODRAF, fiscalIdentificationText.getText().trim());
			}
		});

		denominationText.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(final ModifyEvent event) {
				updatedValueMap.put(DENOMRAF, denominationText.getText().trim());
			}
		});

		firstNameText.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(final ModifyEvent event) {
				updatedValueMap.put(NOMERAF, firstNameText.getText().trim());
			}
		});

		lastNameText.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(final ModifyEvent event) {
				updatedValueMap.put(COGNRAF, lastNameText.getText().trim());
			}
		});

		// postal code accepts digits only
		postalCodeText.addVerifyListener(new VerifyListener() {

			@Override
			public void verifyText(final VerifyEvent e) {
				// e.text is the text being inserted or pasted and is empty on deletion, which the
				// loop lets through. Example: pasting "20A" stops at 'A' and cancels the whole
				// insert, while "201" passes.
				final String input = e.text;
				final char[] chars = new char[input.length()];
				input.getChars(0, input.length(), chars, 0);
				for (int i = 0; i < input.length(); i++) {
					if (chars[i] < '0' || chars[i] > '9') {
						e.doit = false;
						return;
					}
				}
			}
		});
	}

	/**
	 * The XWT layout must name each Text with its column constant; a name not found leaves the
	 * field null and later listener or setText calls fail.
	 */
	private void loadWidgets(final Control viewControl) {
		addressText = (Text) XWT.findElementByName(viewControl, INDISTAO);
		houseNumberText = (Text) XWT.findElementByName(viewControl, CIVISTAO);
		postalCodeText = (Text) XWT.findElementByName(viewControl, CAPSTAO);
		placeText = (Text) XWT.findElementByName(viewControl, COMUSTAO);
		provinceText = (Text) XWT.findElementByName(viewControl, PROVSTAO);
		nationText = (Text) XWT.findElementByName(viewControl, NAZISTAO);
		nationCodeText = (Text) XWT.findElementByName(viewControl, IDFISRAF);
		fiscalIdentificationText = (Text) XWT.findElementByName(viewControl, IDCODRAF);
		denominationText = (Text) XWT.findElementByName(viewControl, DENOMRAF);
		firstNameText = (Text) XWT.findElementByName(viewControl, NOMERAF);
		lastNameText = (Text) XWT.findElementByName(viewControl, COGNRAF);
	}

	/**
	 * Toolbar save: only when validation and the UPDATE both succeed does it clear the edit map
	 * and re-read, so a failed save keeps the user's text on screen.
	 */
	private class SaveAction extends Action {

		public SaveAction() {
			this.setText("Salva");
			this.setToolTipText("Salva");
			this.setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor("IMG_ETOOL_SAVE_EDIT"));
		}

		@Override
		public void run() {
			final boolean salvato = salva();
			if (salvato) {
				// Cleared before loadData, which refills every key from the freshly loaded
				// widgets.
				updatedValueMap.clear();
				loadData();
			}
		}
	}

	/**
	 * Re-reads the row and overwrites unsaved edits without asking.
	 */
	private class ReloadAction extends Action {

		public ReloadAction() {
			this.setText("Ricarica");
			this.setToolTipText("Ricarica");
			this.setImageDescriptor(Images.getDescriptor("icons/arrow_refresh.png"));
		}

		@Override
		public void run() {
			loadData();
		}
	}

	/**
	 * Returns whether a row exists for codcli. Either way the widgets end up matching
	 * originalValueMap or blank, and videoToDbExchange then makes updatedValueMap equal to it, so
	 * isDirty is false right after a load.
	 */
	protected boolean loadData() {
		boolean haveRecord = dbToVideoExchange();

		if (haveRecord == false) {
			addressText.setText("");
			houseNumberText.setText("");
			postalCodeText.setText("");
			placeText.setText("");
			provinceText.setText("");
			nationText.setText("");
			nationCodeText.setText("");
			fiscalIdentificationText.setText("");
			denominationText.setText("");
			firstNameText.setText("");
			lastNameText.setText("");
			// With the snapshot null, isDirty returns false for this customer, so persist skips
			// the UPDATE until a row has been read.
			originalValueMap = null;
			videoToDbExchange();
			return false;
		}

		// Values were trimmed when read, so widget text and map agree exactly after these calls.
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

		videoToDbExchange();
		return true;
	}

	@Override
	public void setFocus() {
	}

	/**
	 * Checks rules in a fixed order and stops at the first failure, showing an error and focusing
	 * the offending field; returns true only when every rule passes.
	 */
	private boolean checkData() {
		MessageBox mb = new MessageBox(Display.getCurrent().getActiveShell(), SWT.ICON_ERROR | SWT.OK);

		// Address group: optional as a whole, but once any of its six fields has text, address,
		// postal code, place and nation become required, while house number and province are not
		// checked here.
		if (!addressText.getText().trim().isEmpty() || !houseNumberText.getText().trim().isEmpty()
				|| !postalCodeText.getText().trim().isEmpty() || !placeText.getText().trim().isEmpty()
				|| !provinceText.getText().trim().isEmpty() || !nationText.getText().trim().isEmpty()) {

			if (addressText.getText().trim().isEmpty()) {

				mb.setText(getTitle());
				mb.setMessage("Campo obbligatorio");
				mb.open();

				addressText.setFocus();
				return false;

			} else if (postalCodeText.getText().trim().isEmpty()) {

				mb.setText(getTitle());
				mb.setMessage("Campo obbligatorio");
				mb.open();

				postalCodeText.setFocus();
				return false;

			} else if (placeText.getText().trim().isEmpty()) {

				mb.setText(getTitle());
				mb.setMessage("Campo obbligatorio");
				mb.open();

				placeText.setFocus();
				return false;

			} else if (nationText.getText().trim().isEmpty()) {

				mb.setText(getTitle());
				mb.setMessage("Campo obbligatorio");
				mb.open();

				nationText.setFocus();
				return false;

			}
		}

		// Province is required whenever nation is exactly "IT" after trimming, even with the rest
		// of the address group empty; lower-case "it" does not trigger it.
		if (nationText.getText().trim().equals("IT") && provinceText.getText().trim().isEmpty()) {
			mb.setText(getTitle());
			mb.setMessage("Campo obbligatorio per nazione IT");
			mb.open();

			provinceText.setFocus();
			return false;
		}

		// Second group: if any of its five fields has text, both code fields are required, and
		// then exactly one of denomination or the full first and last name pair must be given.
		if (!nationCodeText.getText().trim().isEmpty() || !fiscalIdentificationText.getText().trim().isEmpty()
				|| !denominationText.getText().trim().isEmpty() || !firstNameText.getText().trim().isEmpty()
				|| !lastNameText.getText().trim().isEmpty()) {

			if (nationCodeText.getText().trim().isEmpty()) {

				mb.setText(getTitle());
				mb.setMessage("Campo obbligatorio");
				mb.open();

				nationCodeText.setFocus();
				return false;

			} else if (fiscalIdentificationText.getText().trim().isEmpty()) {

				mb.setText(getTitle());
				mb.setMessage("Campo obbligatorio");
				mb.open();

				fiscalIdentificationText.setFocus();
				return false;

			} else if (fiscalIdentificationText.getText().trim().isEmpty()) {

				mb.setText(getTitle());
				mb.setMessage("Campo obbligatorio");
				mb.open();

				fiscalIdentificationText.setFocus();
				return false;

			} else if (denominationText.getText().trim().isEmpty() && firstNameText.getText().trim().isEmpty()
					&& lastNameText.getText().trim().isEmpty()) {

				mb.setText(getTitle());
				mb.setMessage("Denominazione o nome/cognome obbligatori");
				mb.open();

				denominationText.setFocus();
				return false;

			} else if (!denominationText.getText().trim().isEmpty()
					&& (!firstNameText.getText().trim().isEmpty() || !lastNameText.getText().trim().isEmpty())) {

				// Example: denomination "X" with first name "Y" fails here; first name "Y" alone
				// passes this branch and is caught below.
				mb.setText(getTitle());
				mb.setMessage("Valorizzare denominazione o nome/cognome, non entrambi");
				mb.open();

				denominationText.setFocus();
				return false;

			} else if (denominationText.getText().trim().isEmpty() && !firstNameText.getText().trim().isEmpty()
					&& lastNameText.getText().trim().isEmpty()) {

				// The name pair must be complete: a first name without last name focuses the last
				// name field, and the next branch handles the reverse.
				mb.setText(getTitle());
				mb.setMessage("Campo obbligatorio");
				mb.open();

				lastNameText.setFocus();
				return false;

			} else if (denominationText.getText().trim().isEmpty() && firstNameText.getText().trim().isEmpty()
					&& !lastNameText.getText().trim().isEmpty()) {

				mb.setText(getTitle());
				mb.setMessage("Campo obbligatorio");
				mb.open();

				firstNameText.setFocus();
				return false;
			}
		}
		return true;
	}

	/**
	 * Writes every field in one UPDATE; when isDirty is false it returns without touching the
	 * database and saveFailed stays false.
	 */
	private void persist() {
		PreparedStatement st = null;
		// Reset first so a failure from an earlier save does not carry over to this one.
		saveFailed = false;

		if (isDirty() == false) {
			return;
		}

		try {
			// The WHERE clause targets the same row as buildReadQuery: this customer, the current
			// company, empty CDCOMME and CDCANT. The company code goes into the text, the eleven
			// field values and the customer code are bound as parameters.
			String sql = new StringBuilder("UPDATE ").append(SqlLibrary.getInstance().getFileLibraryName("FTPAE55F"))
					.append(" SET ").append(INDISTAO).append(" = ? ,").append(CIVISTAO).append(" = ? ,")
					.append(CAPSTAO).append(" = ? ,").append(COMUSTAO).append(" = ? ,").append(PROVSTAO)
					.append(" = ? ,").append(NAZISTAO).append(" = ? ,").append(IDFISRAF).append(" = ?,")
					.append(IDCODRAF).append(" = ?,").append(DENOMRAF).append("= ? ,").append(NOMERAF)
					.append("= ?, ").append(COGNRAF).append("= ? WHERE ").append(CODCLI).append("= ? AND CDDITTA = '")
					.append(YardEnvironment.getAzienda()).append("' and CDCOMME = '' and CDCANT = ''").toString();

			st = StatementFactory.newPreparedStatement(sql);

			// Parameter order must follow the SET list above; index 12 is the customer code in the
			// WHERE clause.
			st.setString(1, (String) updatedValueMap.get(INDISTAO));
			st.setString(2, (String) updatedValueMap.get(CIVISTAO));
			st.setString(3, (String) updatedValueMap.get(CAPSTAO));
			st.setString(4, (String) updatedValueMap.get(COMUSTAO));
			st.setString(5, (String) updatedValueMap.get(PROVSTAO));
			st.setString(6, (String) updatedValueMap.get(NAZISTAO));
			st.setString(7, (String) updatedValueMap.get(IDFISRAF));
			st.setString(8, (String) updatedValueMap.get(IDCODRAF));
			st.setString(9, (String) updatedValueMap.get(DENOMRAF));
			st.setString(10, (String) updatedValueMap.get(NOMERAF));
			st.setString(11, (String) updatedValueMap.get(COGNRAF));
			st.setString(12, codcli);

			st.execute();

		} catch (SQLException e) {
			// The user is told, the flag makes salva report failure, and the finally block still
			// closes the statement.
			MessageBox mb = new MessageBox(Display.getCurrent().getActiveShell(), SWT.OK);
			mb.setText(this.getTitle());
			mb.setMessage("Errore durante il salvataggio dei dati");
			mb.open();
			e.printStackTrace();
			saveFailed = true;
			return;
		} finally {
			StatementFactory.close(st);
		}
	}

	/**
	 * Reached from salva and from the workbench when it saves the part; the monitor is ignored,
	 * and on this path no checkData runs before persist.
	 */
	@Override
	public void doSave(final IProgressMonitor monitor) {
		this.persist();
	}

	@Override
	public void doSaveAs() {

	}

	/**
	 * Dirty when any key of the loaded snapshot has a different value in updatedValueMap. Example:
	 * loaded CAPSTAO "20100", user types "20121" gives dirty; typing "20100" back makes it clean
	 * again.
	 */
	@Override
	public boolean isDirty() {
		boolean isDirty = false;

		if (originalValueMap == null) {
			return false;
		}

		for (Map.Entry<String, Object> dataValue : originalValueMap.entrySet()) {

			String key = dataValue.getKey();

			if (updatedValueMap != null && updatedValueMap.containsKey(key)
					&& !dataValue.getValue().equals(updatedValueMap.get(key))) {
				isDirty = true;
				break;
			}
		}
		return isDirty;
	}

	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}

	@Override
	public boolean isSaveOnCloseNeeded() {
		// Always true, so the workbench calls promptToSaveOnClose when the view closes.
		return true;
	}

	/**
	 * Asks only when dirty, otherwise DEFAULT is returned. When setInput calls it, the dialog has
	 * no Cancel, so the user can only save or discard.
	 */
	@Override
	public int promptToSaveOnClose() {
		if (isDirty()) {
			int style;
			if (cambiataSelezione) {
				style = SWT.YES | SWT.NO;
			} else {
				style = SWT.YES | SWT.NO | SWT.CANCEL;
			}
			MessageBox mb = new MessageBox(Display.getCurrent().getActiveShell(), style);
			mb.setText(this.getTitle());
			mb.setMessage("Il contenuto \u00e8 stato modificato. Salvare?");

			int result = mb.open();
			// Maps SWT button ids to ISaveablePart2 answers; any other result falls through to
			// DEFAULT.
			switch (result) {
			case SWT.YES:
				return ISaveablePart2.YES;
			case SWT.NO:
				return ISaveablePart2.NO;
			case SWT.CANCEL:
				return ISaveablePart2.CANCEL;
			}
		}

		return ISaveablePart2.DEFAULT;
	}

	@SuppressWarnings({ "unchecked", "deprecation" })
	private boolean dbToVideoExchange() {
		Map<String, Object> tempMap = new HashMap<String, Object>();

		Statement st = null;
		ResultSet rs = null;

		try {
			st = StatementFactory.newReadOnlyStatement();
			rs = st.executeQuery(buildReadQuery().getSQL());

			// Only the first row is used if the query matches several.
			if (rs.next() == false) {
				return false;
			}

			// Trimming means trailing blanks returned by a column never make isDirty see a
			// difference against the trimmed widget text.
			tempMap.put(INDISTAO, rs.getString(INDISTAO).trim());
			tempMap.put(CIVISTAO, rs.getString(CIVISTAO).trim());
			tempMap.put(CAPSTAO, rs.getString(CAPSTAO).trim());
			tempMap.put(COMUSTAO, rs.getString(COMUSTAO).trim());
			tempMap.put(PROVSTAO, rs.getString(PROVSTAO).trim());
			tempMap.put(NAZISTAO, rs.getString(NAZISTAO).trim());
			tempMap.put(IDFISRAF, rs.getString(IDFISRAF).trim());
			tempMap.put(IDCODRAF, rs.getString(IDCODRAF).trim());
			tempMap.put(DENOMRAF, rs.getString(DENOMRAF).trim());
			tempMap.put(NOMERAF, rs.getString(NOMERAF).trim());
			tempMap.put(COGNRAF, rs.getString(COGNRAF).trim());

		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		} finally {
			StatementFactory.close(rs, st);
		}

		// Built in a local map and published only after all eleven reads succeed, so a failure
		// part-way never leaves a partial snapshot.
		originalValueMap = Collections.unmodifiableMap(tempMap);
		return true;
	}

	/**
	 * Copies each widget's trimmed text into updatedValueMap, so persist has all eleven parameters
	 * even for fields never edited.
	 */
	private void videoToDbExchange() {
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
	}

	@SuppressWarnings({ "unchecked", "deprecation" })
	protected Select<Record> buildReadQuery() {
		final Table<Record> customerExtension = Factory.table(SqlLibrary.getInstance().getFileLibraryName("FTPAE55F"));

		Select<Record> s = f.select(Factory.field(INDISTAO), Factory.field(CIVISTAO), Factory.field(CAPSTAO),
				Factory.field(COMUSTAO), Factory.field(PROVSTAO), Factory.field(NAZISTAO), Factory.field(IDFISRAF),
				Factory.field(IDCODRAF), Factory.field(DENOMRAF), Factory.field(NOMERAF), Factory.field(COGNRAF))
				.from(customerExtension).where(Factory.field(CODCLI).equal((Object) Factory.inline(codcli)))
				.and(Factory.field("CDDITTA", String.class).eq(Factory.inline(YardEnvironment.getAzienda())))
				.and(Factory.field("CDCOMME", String.class).eq(Factory.inline("")))
				.and(Factory.field("CDCANT", String.class).eq(Factory.inline("")));

		return s;

	}

	private boolean salva() {
		// When isDirty is false, persist does nothing and this still returns true, so SaveAction
		// clears and reloads.
		if (checkData()) {
			// The monitor is not used by doSave, so null is passed. true means the checks passed
			// and the UPDATE did not fail.
			doSave(null);
			return !saveFailed;
		} else {
			return false;
		}
	}

	/**
	 * Switches the view to another customer; the same code as the current one is ignored. Pending
	 * edits are offered for saving before codcli changes, because persist binds codcli.
	 */
	public void setInput(final String codcli, final boolean solaVisualizzazione) {
		if (this.codcli != null && this.codcli.equals(codcli)) {
			return;
		}

		cambiataSelezione = true;

		final int azione = this.promptToSaveOnClose();

		cambiataSelezione = false;

		if (azione == ISaveablePart2.YES) {
			// Saved under the old codcli; if checkData fails, the edits are lost when loadData
			// runs below.
			salva();
		}

		this.codcli = codcli;

		// solaVisualizzazione true disables both actions and every control in the form; false
		// enables them again.
		reload.setEnabled(!solaVisualizzazione);
		save.setEnabled(!solaVisualizzazione);
		recursiveSetEnabled(cmp, !solaVisualizzazione);

		loadData();
	}

	/**
	 * Sets the flag on a Composite and on each descendant, so child controls show as disabled
	 * themselves rather than only being blocked through their parent.
	 */
	private static void recursiveSetEnabled(final Control ctrl, final boolean enabled) {
		if (ctrl instanceof Composite) {
			final Composite comp = (Composite) ctrl;
			comp.setEnabled(enabled);
			for (final Control c : comp.getChildren()) {
				recursiveSetEnabled(c, enabled);
			}
		} else {
			ctrl.setEnabled(enabled);
		}
	}

}
