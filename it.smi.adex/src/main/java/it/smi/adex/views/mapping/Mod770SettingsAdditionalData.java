/*
 * Edits one database row, picked by a year and an empty TIPO_INVIO value, through two identical
 * groups of widgets: a code text field and six checkboxes each. setInput stores the year, may ask
 * to save pending edits, switches editing on or off, then calls loadData. loadData reads the row
 * into the read-only originalValueMap, shows it in the widgets, and then copies the widgets into
 * updatedValueMap. The widget listeners keep updatedValueMap current, and isDirty compares the two
 * maps. Saving runs checkData and then persist, which updates the row only if it still exists.
 */
package it.smi.adex.views.mapping;

import static org.jooq.impl.Factory.field;
import static org.jooq.impl.Factory.inline;
import static org.jooq.impl.Factory.table;

import it.smi.adex.Images;
import it.smi.adex.utils.UIUtils;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.math.BigDecimal;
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
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.ISaveablePart2;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;
import org.jooq.Field;
import org.jooq.Record;
import org.jooq.SQLDialect;
import org.jooq.Select;
import org.jooq.Table;
import org.jooq.impl.Factory;

public class Mod770SettingsAdditionalData extends ViewPart implements ISaveablePart2 {

	public static final String ID = "it.smi.adex.v.Mod770SettingsAdditionalData";

	/**
	 * Form control listener
	 *
	 */
	static class DefaultFormControlAdapter extends ControlAdapter {
		/**
		 * Smallest width, in pixels, that the scrolled content is ever given, however narrow the
		 * viewport gets.
		 */
		private final int minWidth;

		DefaultFormControlAdapter(int minWidth) {
			this.minWidth = minWidth;
		}

		/**
		 * Sizes the content to the viewport width so its layout wraps to fit, instead of keeping
		 * its own preferred width.
		 */
		public void controlResized(ControlEvent e) {
			ScrolledComposite sc = (ScrolledComposite) e.widget;
			Composite content = (Composite) sc.getContent();

			Point scSize = sc.getSize();

			Point initial;

			// SWT.DEFAULT asks for the preferred size with no width limit.
			initial = content.computeSize(SWT.DEFAULT, SWT.DEFAULT);

			// When the content's preferred height exceeds the viewport, a vertical scrollbar takes
			// space, so its width is subtracted too. Example: viewport 400x300, preferred height
			// 500, scrollbar 17, border 1 gives a width hint of 400 - 17 - 2 = 381.
			if (initial.y > scSize.y) {
				initial = content.computeSize(scSize.x - sc.getVerticalBar()
						.getSize().x - sc.getBorderWidth() * 2, SWT.DEFAULT);
			} else {
				initial = content.computeSize(scSize.x - sc.getBorderWidth()
						* 2, SWT.DEFAULT);
			}

			// Avoid controls dimension less then specified size
			if (initial.x < minWidth) {
				// Example: a computed width of 200 is raised to 250 when minWidth is 250.
				initial.x = minWidth;
			}

			content.setSize(initial);
			// Lays the children out again for the new size; setSize alone does not move them.
			content.layout();

		}

	}

	private Composite cmp;

	/**
	 * Each of these names serves three roles: the XWT widget name looked up in loadWidgets, the
	 * key in both value maps, and the SQL column name in the read query and the UPDATE. Renaming
	 * one affects all three places.
	 */
	protected final String ANNO = "ANNOII";
	protected final String TIPO_INVIO = "ORSEII";
	protected final String CODICE_FISCALE_ALTRO_INCARICATO_1 = "CFAIII";
	protected final String SOSTITUTO_1 = "SGS1II";
	protected final String DIPENDENTE_ALTRO_INCARICATO_1 = "GSDIII";
	protected final String AUTONOMO_ALTRO_INCARICATO_1 = "GSAUII";
	protected final String CAPITALI_ALTRO_INCARICATO_1 = "GSCAII";
	protected final String LOCAZIONI_BREVI_ALTRO_INCARICATO_1 = "GSLBII";
	protected final String ALTRE_RITENUTE_ALTRO_INCARICATO_1 = "GSARII";
	protected final String CODICE_FISCALE_ALTRO_INCARICATO_2 = "CFA2II";
	protected final String SOSTITUTO_2 = "SGS2II";
	protected final String DIPENDENTE_ALTRO_INCARICATO_2 = "GSD2II";
	protected final String AUTONOMO_ALTRO_INCARICATO_2 = "GSA2II";
	protected final String CAPITALI_ALTRO_INCARICATO_2 = "GSC2II";
	protected final String LOCAZIONI_BREVI_ALTRO_INCARICATO_2 = "GSL2II";
	protected final String ALTRE_RITENUTE_ALTRO_INCARICATO_2 = "GSR2II";

	/**
	 * Year of the row being edited. It is set only by setInput and inlined into the read query,
	 * and it is the last UPDATE parameter.
	 */
	private BigDecimal anno;
	// true mentre setInput chiede se salvare prima di cambiare input
	private boolean cambiataSelezione = false;

	/**
	 * DB2 dialect used only to render buildReadQuery into SQL text.
	 */
	protected Factory f = new Factory(SQLDialect.DB2);

	/**
	 * Row as last read from the database: trimmed Strings in an unmodifiable map. It is null when
	 * no row was found, and isDirty then always reports clean.
	 */
	private Map<String, Object> originalValueMap;
	/**
	 * Current widget state: trimmed Strings for the two code fields, and BigDecimal 1 or 0 for
	 * each checkbox. persist casts the values to exactly these types.
	 */
	private final Map<String, Object> updatedValueMap = new HashMap<String, Object>();

	private Text codiceFiscaleText;
	private Button sostitutoButton;
	private Button dipendenteButton;
	private Button autonomoButton;
	private Button capitaliButton;
	private Button locazioniBreviButton;
	private Button altreRitenuteButton;
	private Text codiceFiscale2Text;
	private Button sostituto2Button;
	private Button dipendente2Button;
	private Button autonomo2Button;
	private Button capitali2Button;
	private Button locazioniBrevi2Button;
	private Button altreRitenute2Button;

	// Actions

	private Action reload;
	private Action save;

	/**
	 * Order matters here. Widgets must be looked up before addListener attaches to them, and the
	 * scrolled composite needs its content before the resize adapter runs.
	 */
	public void createPartControl(Composite parent) {

		parent.setLayout(new FillLayout());

		Control viewCtrl = UIUtils.createWidgetFromXWT(parent, Mod770SettingsAdditionalData.class);

		reload = new ReloadAction();
		getViewSite().getActionBars().getToolBarManager().add(reload);
		save = new SaveAction();
		getViewSite().getActionBars().getToolBarManager().add(save);

		// Fills the widget fields. addListener below dereferences them.
		loadWidgets(viewCtrl);

		ControlListener defFormCtrlAdap = new DefaultFormControlAdapter(250);

		cmp = (Composite) XWT.findElementByName(viewCtrl, "layoutComposite");
		ScrolledComposite scmp = (ScrolledComposite) XWT.findElementByName(viewCtrl, "scrLayoutComposite");
		scmp.setContent(cmp);
		// The minimum size is computed once from the initial layout. It is not recomputed when
		// content changes.
		scmp.setMinSize(cmp.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		scmp.addControlListener(defFormCtrlAdap);

		addListener();
	}

	/**
	 * Each listener writes its widget's current value into updatedValueMap as soon as it changes,
	 * so isDirty and persist never read the widgets directly. The same pattern repeats for group 2
	 * with the *_2 keys.
	 */
	private void addListener() {
		// 1
		codiceFiscaleText.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {

				// Trimmed so that added blanks do not count as a change against the trimmed
				// database value.
				updatedValueMap.put(CODICE_FISCALE_ALTRO_INCARICATO_1,
						codiceFiscaleText.getText().trim());

			}
		});

		sostitutoButton.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {

				// Stored as BigDecimal so persist can bind it with setBigDecimal. Its toString
				// form, "1" or "0", matches the database strings that isDirty compares against.
				if (sostitutoButton.getSelection()) {
					updatedValueMap.put(SOSTITUTO_1, new BigDecimal(1));
				} else {
					updatedValueMap.put(SOSTITUTO_1, new BigDecimal(0));
				}
				// il sostituto non puo' avere un codcie fiscale
				codiceFiscaleText.setText("");
				// setText fires this field's modify listener, so the map entry for the code
				// becomes "" before the field is disabled. The field is cleared on uncheck as well
				// as on check.
				codiceFiscaleText.setEnabled(!sostitutoButton.getSelection());
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {

			}
		});

		dipendenteButton.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				if (dipendenteButton.getSelection()) {
					updatedValueMap.put(DIPENDENTE_ALTRO_INCARICATO_1,
							new BigDecimal(1));
				} else {
					updatedValueMap.put(DIPENDENTE_ALTRO_INCARICATO_1,
							new BigDecimal(0));
				}

			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {

			}
		});

		autonomoButton.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				if (autonomoButton.getSelection()) {
					updatedValueMap.put(AUTONOMO_ALTRO_INCARICATO_1, new BigDecimal(1));
				} else {
					updatedValueMap.put(AUTONOMO_ALTRO_INCARICATO_1, new BigDecimal(0));
				}

			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {

			}
		});

		capitaliButton.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				if (capitaliButton.getSelection()) {
					updatedValueMap.put(CAPITALI_ALTRO_INCARICATO_1, new BigDecimal(1));
				} else {
					updatedValueMap.put(CAPITALI_ALTRO_INCARICATO_1, new BigDecimal(0));
				}

			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {

			}
		});

		locazioniBreviButton.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				if (locazioniBreviButton.getSelection()) {
					updatedValueMap.put(LOCAZIONI_BREVI_ALTRO_INCARICATO_1, new BigDecimal(1));
				} else {
					updatedValueMap.put(LOCAZIONI_BREVI_ALTRO_INCARICATO_1, new BigDecimal(0));
				}

			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {

			}
		});

		altreRitenuteButton.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				if (altreRitenuteButton.getSelection()) {
					updatedValueMap.put(ALTRE_RITENUTE_ALTRO_INCARICATO_1,
							new BigDecimal(1));
				} else {
					updatedValueMap.put(ALTRE_RITENUTE_ALTRO_INCARICATO_1,
							new BigDecimal(0));
				}

			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {

			}
		});

		// 2
		codiceFiscale2Text.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {

				updatedValueMap.put(CODICE_FISCALE_ALTRO_INCARICATO_2,
						codiceFiscale2Text.getText().trim());

			}
		});

		// Same rule as group 1: checking or unchecking clears code field 2 and enables it only
		// when the box is unchecked.
		sostituto2Button.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				if (sostituto2Button.getSelection()) {
					updatedValueMap.put(SOSTITUTO_2, new BigDecimal(1));
				} else {
					updatedValueMap.put(SOSTITUTO_2, new BigDecimal(0));
				}
				// il sostituto non puo' avere un codice fiscale
				codiceFiscale2Text.setText("");
				codiceFiscale2Text.setEnabled(!sostituto2Button.getSelection());

			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {

			}
		});

		dipendente2Button.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				if (dipendente2Button.getSelection()) {
					updatedValueMap.put(DIPENDENTE_ALTRO_INCARICATO_2,
							new BigDecimal(1));
				} else {
					updatedValueMap.put(DIPENDENTE_ALTRO_INCARICATO_2,
							new BigDecimal(0));
				}

			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {

			}
		});

		autonomo2Button.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				if (autonomo2Button.getSelection()) {
					updatedValueMap.put(AUTONOMO_ALTRO_INCARICATO_2, new BigDecimal(1));
				} else {
					updatedValueMap.put(AUTONOMO_ALTRO_INCARICATO_2, new BigDecimal(0));
				}

			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {

			}
		});

		capitali2Button.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				if (capitali2Button.getSelection()) {
					updatedValueMap.put(CAPITALI_ALTRO_INCARICATO_2, new BigDecimal(1));
				} else {
					updatedValueMap.put(CAPITALI_ALTRO_INCARICATO_2, new BigDecimal(0));
				}

			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {

			}
		});

		locazioniBrevi2Button.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				if (locazioniBrevi2Button.getSelection()) {
					updatedValueMap.put(LOCAZIONI_BREVI_ALTRO_INCARICATO_2, new BigDecimal(1));
				} else {
					updatedValueMap.put(LOCAZIONI_BREVI_ALTRO_INCARICATO_2, new BigDecimal(0));
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {

			}
		});

		altreRitenute2Button.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				if (altreRitenute2Button.getSelection()) {
					updatedValueMap.put(ALTRE_RITENUTE_ALTRO_INCARICATO_2, new BigDecimal(1));
				} else {
					updatedValueMap.put(ALTRE_RITENUTE_ALTRO_INCARICATO_2, new BigDecimal(0));
				}

			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {

			}
		});
	}

	/**
	 * Looks each widget up by the name that is also its column constant. The casts require the XWT
	 * element with that name to be a Text or a Button respectively.
	 */
	private void loadWidgets(Control viewControl) {

		codiceFiscaleText = (Text) XWT.findElementByName(viewControl, CODICE_FISCALE_ALTRO_INCARICATO_1);
		sostitutoButton = (Button) XWT.findElementByName(viewControl, SOSTITUTO_1);
		dipendenteButton = (Button) XWT.findElementByName(viewControl, DIPENDENTE_ALTRO_INCARICATO_1);
		autonomoButton = (Button) XWT.findElementByName(viewControl, AUTONOMO_ALTRO_INCARICATO_1);
		capitaliButton = (Button) XWT.findElementByName(viewControl, CAPITALI_ALTRO_INCARICATO_1);
		locazioniBreviButton = (Button) XWT.findElementByName(viewControl, LOCAZIONI_BREVI_ALTRO_INCARICATO_1);
		altreRitenuteButton = (Button) XWT.findElementByName(viewControl, ALTRE_RITENUTE_ALTRO_INCARICATO_1);
		codiceFiscale2Text = (Text) XWT.findElementByName(viewControl, CODICE_FISCALE_ALTRO_INCARICATO_2);
		sostituto2Button = (Button) XWT.findElementByName(viewControl, SOSTITUTO_2);
		dipendente2Button = (Button) XWT.findElementByName(viewControl, DIPENDENTE_ALTRO_INCARICATO_2);
		autonomo2Button = (Button) XWT.findElementByName(viewControl, AUTONOMO_ALTRO_INCARICATO_2);
		capitali2Button = (Button) XWT.findElementByName(viewControl, CAPITALI_ALTRO_INCARICATO_2);
		locazioniBrevi2Button = (Button) XWT.findElementByName(viewControl, LOCAZIONI_BREVI_ALTRO_INCARICATO_2);
		altreRitenute2Button = (Button) XWT.findElementByName(viewControl, ALTRE_RITENUTE_ALTRO_INCARICATO_2);

		return;
	}

	/**
	 * Toolbar save: validate and persist, then reload from the database.
	 */
	private class SaveAction extends Action {
		public SaveAction() {

			setText("Salva");
			setToolTipText("Salva");
			setImageDescriptor(PlatformUI.getWorkbench().getSharedImages()
					.getImageDescriptor("IMG_ETOOL_SAVE_EDIT"));
		}

		public void run() {

			boolean salvato = salva();

			// Only after a successful save are the pending edits dropped and the row read again,
			// so both maps match the stored data. On failure updatedValueMap is kept and the view
			// stays dirty.
			if (salvato) {
				updatedValueMap.clear();
				loadData();
			}

		}

	}

	/**
	 * Toolbar reload: discards pending edits and reads the row again.
	 */
	private class ReloadAction extends Action {

		public ReloadAction() {
			setText("Ricarica");
			setToolTipText("Ricarica");
			setImageDescriptor(Images.getDescriptor("icons/arrow_refresh.png"));
		}

		public void run() {

			// Confirmation is asked only when there are unsaved differences. Any answer other than
			// SWT.OK leaves the edits in place.
			if (isDirty()) {

				if (UIUtils.showReloadMessageBox(cmp
						.getShell()) != SWT.OK) {
					return;
				}
			}

			loadData();
		}

	}

	@Override
	public void setFocus() {

	}

	/**
	 * Returns true when a row was found and shown. In both branches it ends with
	 * videoToDbExchange, so updatedValueMap matches the widgets and isDirty reports clean right
	 * after loading.
	 */
	protected boolean loadData() {

		// carico dati dal db
		boolean trovato = dbToVideoExchange();
		if (trovato) {
			codiceFiscaleText.setText(	(String) originalValueMap.get(CODICE_FISCALE_ALTRO_INCARICATO_1));

			// originalValueMap holds Strings, so checkbox state is decided by comparing against
			// "1". Any other stored value, such as "0", leaves the box unchecked.
			if (originalValueMap.get(SOSTITUTO_1).equals("1")) {

				sostitutoButton.setSelection(true);
			} else
				sostitutoButton.setSelection(false);
			// The code field stays disabled when the checkbox itself is disabled, because setInput
			// disables every control before calling loadData in view-only mode.
			codiceFiscaleText.setEnabled(!sostitutoButton.getSelection() && sostitutoButton.isEnabled());

			if (originalValueMap.get(DIPENDENTE_ALTRO_INCARICATO_1).equals("1"))
				dipendenteButton.setSelection(true);
			else
				dipendenteButton.setSelection(false);

			if (originalValueMap.get(AUTONOMO_ALTRO_INCARICATO_1).equals("1"))
				autonomoButton.setSelection(true);
			else
				autonomoButton.setSelection(false);

			if (originalValueMap.get(CAPITALI_ALTRO_INCARICATO_1).equals("1"))
				capitaliButton.setSelection(true);
			else
				capitaliButton.setSelection(false);

			if (originalValueMap.get(LOCAZIONI_BREVI_ALTRO_INCARICATO_1)
					.equals("1"))

				locazioniBreviButton.setSelection(true);
			else
				locazioniBreviButton.setSelection(false);

			if (originalValueMap.get(ALTRE_RITENUTE_ALTRO_INCARICATO_1).equals(
					"1"))
				altreRitenuteButton.setSelection(true);
			else
				altreRitenuteButton.setSelection(false);

			codiceFiscale2Text.setText(	(String) originalValueMap.get(CODICE_FISCALE_ALTRO_INCARICATO_2));

			if (originalValueMap.get(SOSTITUTO_2).equals("1"))

				sostituto2Button.setSelection(true);
			else
				sostituto2Button.setSelection(false);
			codiceFiscale2Text.setEnabled(!sostituto2Button.getSelection() && sostituto2Button.isEnabled());

			if (originalValueMap.get(DIPENDENTE_ALTRO_INCARICATO_2).equals("1"))
				dipendente2Button.setSelection(true);
			else
				dipendente2Button.setSelection(false);

			if (originalValueMap.get(AUTONOMO_ALTRO_INCARICATO_2).equals("1"))

				autonomo2Button.setSelection(true);
			else
				autonomo2Button.setSelection(false);

			if (originalValueMap.get(CAPITALI_ALTRO_INCARICATO_2).equals("1"))
				capitali2Button.setSelection(true);
			else
				capitali2Button.setSelection(false);

			if (originalValueMap.get(LOCAZIONI_BREVI_ALTRO_INCARICATO_2)
					.equals("1"))

				locazioniBrevi2Button.setSelection(true);
			else
				locazioniBrevi2Button.setSelection(false);

			if (originalValueMap.get(ALTRE_RITENUTE_ALTRO_INCARICATO_2).equals(
					"1"))

				altreRitenute2Button.setSelection(true);
			else
				altreRitenute2Button.setSelection(false);

			// trasferisco i dati dall'interfaccia
			// sulla copia cache
			videoToDbExchange();

		} else {// creo
			// No row for this year: all widgets are reset to empty and unchecked.
			codiceFiscaleText.setText("");
			sostitutoButton.setSelection(false);
			dipendenteButton.setSelection(false);
			autonomoButton.setSelection(false);
			capitaliButton.setSelection(false);
			locazioniBreviButton.setSelection(false);
			altreRitenuteButton.setSelection(false);
			codiceFiscale2Text.setText("");
			sostituto2Button.setSelection(false);
			dipendente2Button.setSelection(false);
			autonomo2Button.setSelection(false);
			capitali2Button.setSelection(false);
			locazioniBrevi2Button.setSelection(false);
			altreRitenute2Button.setSelection(false);
			codiceFiscaleText.setEnabled(sostitutoButton.isEnabled());
			// Enabled state follows the checkbox, which reflects the edit or view-only mode set by
			// setInput.
			codiceFiscale2Text.setEnabled(sostituto2Button.isEnabled());

			// mappa cache
			// mappa dei valori ORIGINALI questa mappa viene caricata SOLO
			// all'inizio ed e' una mappa IMMUTABILE
			originalValueMap = null;

			// PRELEVO I DATI DALL'INTERFACCIA (a questo punto dovrebbero
			// essere vuoti)

			videoToDbExchange();
			return false;
		}
		return true;

	}

	String cod = null;

	/**
	 * Applies four rules in order, shows the first one that fails in an error box, and returns
	 * false. Rule 1: a checked substitute with non-blank code in either group. Rule 2: both groups
	 * have no substitute and a blank code. Rules 3 and 4: a group in use (substitute checked or
	 * code given) needs at least one of its five other boxes checked. Example: group 1 has a code
	 * and no boxes, group 2 is empty; rules 1 and 2 pass, rule 3 fails. An entirely empty group 2
	 * passes rule 4.
	 */
	private boolean checkData() {

		// One message box is built up front and reused by whichever rule fails.
		MessageBox mb = new MessageBox(Display.getCurrent().getActiveShell(),
				SWT.ICON_ERROR | SWT.OK);
		if ((sostitutoButton.getSelection() && !codiceFiscaleText.getText().trim().isEmpty())
				|| (sostituto2Button.getSelection() && !codiceFiscale2Text
				.getText().trim().isEmpty())) {
			mb.setText(getTitle());
			mb.setMessage("Un sostituto non può avere un codice fiscale.");
			mb.open();
			codiceFiscaleText.setFocus();
			return false;
		}

		if ((!sostitutoButton.getSelection() && codiceFiscaleText.getText()
				.trim().isEmpty())
				&& (!sostituto2Button.getSelection() && codiceFiscale2Text
				.getText().trim().isEmpty())) {
			mb.setText(getTitle());
			mb.setMessage("Inserire almeno un codice fiscale o selezionare un sostituto.");
			mb.open();
			codiceFiscaleText.setFocus();
			return false;
		}

		if ((sostitutoButton.getSelection() || !codiceFiscaleText.getText()
				.trim().isEmpty())
				&& !(dipendenteButton.getSelection()
				|| autonomoButton.getSelection()
				|| capitaliButton.getSelection()
				|| locazioniBreviButton.getSelection() || altreRitenuteButton
				.getSelection()
				)) {
			mb.setText(getTitle());
			mb.setMessage("Inserire almeno una tipologia di ritenute.");
			mb.open();
			dipendenteButton.setFocus();
			return false;
		}

		if ((sostituto2Button.getSelection() || !codiceFiscale2Text.getText()
				.trim().isEmpty())
				&& !(dipendente2Button.getSelection()
				|| autonomo2Button.getSelection()
				|| capitali2Button.getSelection()
				|| locazioniBrevi2Button.getSelection() || altreRitenute2Button
				.getSelection()
				)) {
			mb.setText(getTitle());
			mb.setMessage("Inserire almeno una tipologia di ritenute.");
			mb.open();
			dipendente2Button.setFocus();
			return false;
		}

		return true;

	}

	/**
	 * Re-reads the row first, which also refreshes originalValueMap. The UPDATE runs only if the
	 * row exists; when none matches, nothing is written and true is still returned.
	 */
	private boolean persist() {

		boolean trovato = dbToVideoExchange();
		if (trovato) {// aggiorno
			PreparedStatement st = null;
			String sql = null;
			try {
				// The WHERE clause uses the same filter as buildReadQuery, the year plus
				// TIPO_INVIO equal to the empty string, so the update targets the row that was
				// read.
				sql = new StringBuilder("UPDATE ")
						.append(SqlLibrary.getInstance().getFileLibraryName("C770I16F")).append(" SET ")
						.append(CODICE_FISCALE_ALTRO_INCARICATO_1).append(" = ? ,")
						.append(SOSTITUTO_1).append(" = ? ,")
						.append(DIPENDENTE_ALTRO_INCARICATO_1).append(" = ? ,")
						.append(AUTONOMO_ALTRO_INCARICATO_1).append(" = ? ,")
						.append(CAPITALI_ALTRO_INCARICATO_1).append(" = ? ,")
						.append(LOCAZIONI_BREVI_ALTRO_INCARICATO_1).append(" = ? ,")
						.append(ALTRE_RITENUTE_ALTRO_INCARICATO_1).append(" = ? ,")
						.append(CODICE_FISCALE_ALTRO_INCARICATO_2).append(" = ? ,")
						.append(SOSTITUTO_2).append(" = ? ,")
						.append(DIPENDENTE_ALTRO_INCARICATO_2).append(" = ?, ")
						.append(AUTONOMO_ALTRO_INCARICATO_2).append(" = ? ,")
						.append(CAPITALI_ALTRO_INCARICATO_2).append(" = ? ,")
						.append(LOCAZIONI_BREVI_ALTRO_INCARICATO_2).append(" = ? ,")
						.append(ALTRE_RITENUTE_ALTRO_INCARICATO_2).append(" = ? ")
						.append("WHERE ").append(ANNO).append(" = ? ").append(" AND ").append(TIPO_INVIO).append("= ''")
						.toString();
				st = StatementFactory.newPreparedStatement(sql);
				// Parameter indexes 1 to 14 follow the SET order exactly, and 15 is the year.
				// Adding a column means shifting both the SQL and these indexes.
				st.setString(1, (String) updatedValueMap.get(CODICE_FISCALE_ALTRO_INCARICATO_1));
				st.setBigDecimal(2, (BigDecimal) updatedValueMap.get(SOSTITUTO_1));
				st.setBigDecimal(3, (BigDecimal) updatedValueMap.get(DIPENDENTE_ALTRO_INCARICATO_1));
				st.setBigDecimal(4, (BigDecimal) updatedValueMap.get(AUTONOMO_ALTRO_INCARICATO_1));
				st.setBigDecimal(5, (BigDecimal) updatedValueMap.get(CAPITALI_ALTRO_INCARICATO_1));
				st.setBigDecimal(6, (BigDecimal) updatedValueMap.get(LOCAZIONI_BREVI_ALTRO_INCARICATO_1));
				st.setBigDecimal(7, (BigDecimal) updatedValueMap.get(ALTRE_RITENUTE_ALTRO_INCARICATO_1));
				st.setString(8, (String) updatedValueMap.get(CODICE_FISCALE_ALTRO_INCARICATO_2));
				st.setBigDecimal(9, (BigDecimal) updatedValueMap.get(SOSTITUTO_2));
				st.setBigDecimal(10, (BigDecimal) updatedValueMap.get(DIPENDENTE_ALTRO_INCARICATO_2));
				st.setBigDecimal(11, (BigDecimal) updatedValueMap.get(AUTONOMO_ALTRO_INCARICATO_2));
				st.setBigDecimal(12, (BigDecimal) updatedValueMap.get(CAPITALI_ALTRO_INCARICATO_2));
				st.setBigDecimal(13, (BigDecimal) updatedValueMap.get(LOCAZIONI_BREVI_ALTRO_INCARICATO_2));
				st.setBigDecimal(14, (BigDecimal) updatedValueMap.get(ALTRE_RITENUTE_ALTRO_INCARICATO_2));

				st.setBigDecimal(15, anno);
				st.execute();
			} catch (SQLException e) {
				MessageBox mb = new MessageBox(Display.getCurrent().getActiveShell(), SWT.OK
						);
				mb.setText(getTitle());
				mb.setMessage("Errore durante il salvataggio dei dati");
				mb.open();
				e.printStackTrace();
				return false;
			} finally {
				// The statement is closed whether the update succeeded or threw.
				StatementFactory.close(st);
			}
		}

		return true;

	}

	@Override
	public void doSave(IProgressMonitor monitor) {
		persist();
	}

	@Override
	public void doSaveAs() {

	}

	/**
	 * Compares only keys present in both maps, using toString on each side. Example: database
	 * SGS1II "0", the user checks the box, BigDecimal 1 gives "1", which differs, so the view is
	 * dirty. Unchecking again gives "0", and the view is clean.
	 */
	@Override
	public boolean isDirty() {
		boolean isDirty = false;

		if (originalValueMap == null) {
			return false;
		}

		for (Map.Entry<String, Object> dataValue : originalValueMap.entrySet()) {
			String key = dataValue.getKey();

			if (updatedValueMap != null
					&& updatedValueMap.containsKey(key)
					&& (!dataValue.getValue().toString().equals(updatedValueMap
					.get(key).toString()))) {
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
		// Always true, so the workbench consults promptToSaveOnClose on close.
		return true;
	}

	/**
	 * if the view is dirty, prompts the user if they wish to save the form's
	 * changes
	 **/
	@Override
	public int promptToSaveOnClose() {

		if (isDirty()) {
			int style;
			// When called from setInput the input change cannot be stopped, so Cancel is not
			// offered.
			if (cambiataSelezione) {
				style = SWT.YES | SWT.NO;
			} else {
				style = SWT.YES | SWT.NO | SWT.CANCEL;
			}
			MessageBox mb = new MessageBox(Display.getCurrent().getActiveShell(), style);
			mb.setText(getTitle());
			mb.setMessage("Il contenuto è stato modificato. Salvare?");

			switch (mb.open()) {

			case SWT.YES:

				// Answering Yes returns YES only if checkData passes. Otherwise it returns CANCEL,
				// and the box checkData opened explains why.
				if (checkData()) {
					return ISaveablePart2.YES;
				} else {
					return ISaveablePart2.CANCEL;
				}
			case SWT.NO:
				return ISaveablePart2.NO;
			case SWT.CANCEL:
				return ISaveablePart2.CANCEL;
			}
		}
		// Reached when nothing changed, and also when the dialog returns a value no case handles.
		return ISaveablePart2.DEFAULT;
	}

	/**
	 * Resp. caricamento valori interfaccia
	 */
	private boolean dbToVideoExchange() {

		Map<String, Object> tempMap = new HashMap<String, Object>();
		Statement st = null;
		ResultSet rs = null;

		try {
			st = StatementFactory.newReadOnlyStatement();
			rs = st.executeQuery(buildReadQuery().getSQL());
			if (rs.next()) {

				// Each value is trimmed so it compares equal to the trimmed widget text in
				// isDirty.
				tempMap.put(CODICE_FISCALE_ALTRO_INCARICATO_1, rs.getString(CODICE_FISCALE_ALTRO_INCARICATO_1).trim());
				tempMap.put(SOSTITUTO_1, rs.getString(SOSTITUTO_1).trim());
				tempMap.put(DIPENDENTE_ALTRO_INCARICATO_1, rs.getString(DIPENDENTE_ALTRO_INCARICATO_1).trim());
				tempMap.put(AUTONOMO_ALTRO_INCARICATO_1, rs.getString(AUTONOMO_ALTRO_INCARICATO_1).trim());
				tempMap.put(CAPITALI_ALTRO_INCARICATO_1, rs.getString(CAPITALI_ALTRO_INCARICATO_1).trim());
				tempMap.put(LOCAZIONI_BREVI_ALTRO_INCARICATO_1, rs.getString(LOCAZIONI_BREVI_ALTRO_INCARICATO_1).trim());
				tempMap.put(ALTRE_RITENUTE_ALTRO_INCARICATO_1, rs.getString(ALTRE_RITENUTE_ALTRO_INCARICATO_1).trim());
				tempMap.put(CODICE_FISCALE_ALTRO_INCARICATO_2, rs.getString(CODICE_FISCALE_ALTRO_INCARICATO_2).trim());
				tempMap.put(SOSTITUTO_2, rs.getString(SOSTITUTO_2).trim());
				tempMap.put(DIPENDENTE_ALTRO_INCARICATO_2, rs.getString(DIPENDENTE_ALTRO_INCARICATO_2).trim());
				tempMap.put(AUTONOMO_ALTRO_INCARICATO_2, rs.getString(AUTONOMO_ALTRO_INCARICATO_2).trim());
				tempMap.put(CAPITALI_ALTRO_INCARICATO_2, rs.getString(CAPITALI_ALTRO_INCARICATO_2).trim());
				tempMap.put(LOCAZIONI_BREVI_ALTRO_INCARICATO_2, rs.getString(LOCAZIONI_BREVI_ALTRO_INCARICATO_2).trim());
				tempMap.put(ALTRE_RITENUTE_ALTRO_INCARICATO_2, rs.getString(ALTRE_RITENUTE_ALTRO_INCARICATO_2).trim());

			} else {
				return false;
			}
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		} finally {
			// Closes the result set and the statement on every path, including the early return
			// when no row is found.
			StatementFactory.close(rs, st);
		}

		// Wrapped read-only so that only a new read replaces the original values.
		originalValueMap = Collections.unmodifiableMap(tempMap);
		return true;
	}

	/**
	 * Resp. salvataggio su macchina per un successivo trasferimento su db
	 */
	private void videoToDbExchange() {

		updatedValueMap.put(CODICE_FISCALE_ALTRO_INCARICATO_1,
				codiceFiscaleText.getText().trim());
		updatedValueMap.put(SOSTITUTO_1,
				(sostitutoButton.getSelection() ? new BigDecimal(1)
						: new BigDecimal(0)));

		updatedValueMap.put(
				DIPENDENTE_ALTRO_INCARICATO_1,
				(dipendenteButton.getSelection() ? new BigDecimal(1)
						: new BigDecimal(0)));
		updatedValueMap.put(
				AUTONOMO_ALTRO_INCARICATO_1,
				(autonomoButton.getSelection() ? new BigDecimal(1)
						: new BigDecimal(0)));
		updatedValueMap.put(
				CAPITALI_ALTRO_INCARICATO_1,
				(capitaliButton.getSelection() ? new BigDecimal(1)
						: new BigDecimal(0)));
		updatedValueMap.put(
				LOCAZIONI_BREVI_ALTRO_INCARICATO_1,
				(locazioniBreviButton.getSelection() ? new BigDecimal(1)
						: new BigDecimal(0)));
		updatedValueMap.put(
				ALTRE_RITENUTE_ALTRO_INCARICATO_1,
				(altreRitenuteButton.getSelection() ? new BigDecimal(1)
						: new BigDecimal(0)));

		updatedValueMap.put(CODICE_FISCALE_ALTRO_INCARICATO_2,
				codiceFiscale2Text.getText().trim());
		updatedValueMap.put(SOSTITUTO_2,
				(sostituto2Button.getSelection() ? new BigDecimal(1)
						: new BigDecimal(0)));
		updatedValueMap.put(
				DIPENDENTE_ALTRO_INCARICATO_2,
				(dipendente2Button.getSelection() ? new BigDecimal(1)
						: new BigDecimal(0)));
		updatedValueMap.put(
				AUTONOMO_ALTRO_INCARICATO_2,
				(autonomo2Button.getSelection() ? new BigDecimal(1)
						: new BigDecimal(0)));
		updatedValueMap.put(
				CAPITALI_ALTRO_INCARICATO_2,
				(capitali2Button.getSelection() ? new BigDecimal(1)
						: new BigDecimal(0)));
		updatedValueMap.put(
				LOCAZIONI_BREVI_ALTRO_INCARICATO_2,
				(locazioniBrevi2Button.getSelection() ? new BigDecimal(1)
						: new BigDecimal(0)));
		updatedValueMap.put(
				ALTRE_RITENUTE_ALTRO_INCARICATO_2,
				(altreRitenute2Button.getSelection() ? new BigDecimal(1)
						: new BigDecimal(0)));

	}

	/**
	 * The year is inlined as a literal rather than bound, and the raw Field cast lets it compare
	 * regardless of the column's type. The TIPO_INVIO equals '' filter matches persist's UPDATE.
	 */
	protected Select<Record> buildReadQuery() {
		Table<Record> C770I16F = table(SqlLibrary.getInstance().getFileLibraryName("C770I16F"));

		Select<Record> s = f.select(
				field(CODICE_FISCALE_ALTRO_INCARICATO_1),
				field(SOSTITUTO_1),
				field(DIPENDENTE_ALTRO_INCARICATO_1),
				field(AUTONOMO_ALTRO_INCARICATO_1),
				field(CAPITALI_ALTRO_INCARICATO_1),
				field(LOCAZIONI_BREVI_ALTRO_INCARICATO_1),
				field(ALTRE_RITENUTE_ALTRO_INCARICATO_1),
				field(CODICE_FISCALE_ALTRO_INCARICATO_2),
				field(SOSTITUTO_2),
				field(DIPENDENTE_ALTRO_INCARICATO_2),
				field(AUTONOMO_ALTRO_INCARICATO_2),
				field(CAPITALI_ALTRO_INCARICATO_2),
				field(LOCAZIONI_BREVI_ALTRO_INCARICATO_2),
				field(ALTRE_RITENUTE_ALTRO_INCARICATO_2))
				.from(C770I16F)
				.where(field(ANNO).equal((Field) inline(anno)))
				.and(field(TIPO_INVIO, String.class).eq(inline("")));
		return s;
	}

	private boolean salva() {
		if (checkData()) {
			// persist is reached only after checkData succeeds. The caller then reloads only when
			// this returns true.
			return persist();
		}
		return false;
	}

	/**
	 * Order matters. The save prompt runs while the old year and widgets are still in place. The
	 * flag removes Cancel only for this prompt. Enabling or disabling happens before loadData,
	 * whose enabled checks depend on it. The input changes even if the save fails.
	 */
	public void setInput(BigDecimal anno, boolean solaVisualizzazione) {

		cambiataSelezione = true;
		int azione = promptToSaveOnClose();
		cambiataSelezione = false;
		if (azione == ISaveablePart2.YES) {
			// checkData runs again inside salva; it already passed in the prompt when YES was
			// returned.
			salva();
		}

		this.anno = anno;
		reload.setEnabled(!solaVisualizzazione);
		save.setEnabled(!solaVisualizzazione);

		recursiveSetEnabled(cmp, !solaVisualizzazione);

		loadData();
	}

	/**
	 * Sets the state on the composite and on every descendant, not just the top, so each
	 * checkbox's own isEnabled reflects the mode that loadData reads.
	 */
	private static void recursiveSetEnabled(Control ctrl, boolean enabled) {
		if (ctrl instanceof Composite) {
			Composite comp = (Composite) ctrl;
			comp.setEnabled(enabled);
			for (Control c : comp.getChildren()) {
				recursiveSetEnabled(c, enabled);
			}
		} else {
			ctrl.setEnabled(enabled);
		}
	}
}
