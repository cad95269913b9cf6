package it.smi.adex.preferences;

import it.smi.adex.Images;
import it.smi.adex.Messages;
import it.smi.adex.app.Activator;
import it.smi.adex.enums.ReverseInvoicesIntegrationColumnFilterEnum;
import it.smi.adex.enums.TaxRegime;
import it.smi.adex.utils.Annotations;
import it.smi.adex.utils.StringUtils;
import it.smi.adex.utils.UIUtils;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.adex.utils.reverseinvoicesintegration.ReverseInvoicesIntegrationUtils;
import it.smi.adex.views.itVatDeclaration.ItVatDeclarationSelfBillCustomerSupplierDialog;
import it.smi.palmax.connection.ConnectionFactory;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;
import it.smi.palmax.widgets.basic.DateChooserCombo;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;

import javax.event.Event;

import org.apache.log4j.Logger;
import org.eclipse.e4.xwt.XWT;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.nebula.widgets.formattedtext.DateFormatter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;

public class ReverseInvoicesIntegrationSettingsPrefPage extends AdexPreferencePage {

	/* costanti con nomi widget */
	private final String CONTENTS = "prefPageComp"; // widget tipo: Composite
	private final String HEAD_CLIENT = "headClient"; // widget tipo: CTabFolder
	private final String LAYOUT_COMPOSITE_CUSTOMS_FILTERS = "layoutCustomsFiltersComposite"; // widget tipo: Composite
	private final String SCR_LAYOUT_COMPOSITE_CUSTOMS_FILTERS = "scrLayoutCustomsFiltersComposite"; // widget tipo:
																									// ScrolledComposite
	private final String LAYOUT_COMPOSITE_EXTRACTION_SETTINGS = "layoutExtractionSettingsComposite"; // widget tipo:
																										// Composite
	private final String SCR_LAYOUT_COMPOSITE_EXTRACTION_SETTINGS = "scrLayoutExtractionSettingsComposite"; // widget
																											// tipo:
																											// ScrolledComposite
	private final String BUTTON_LAST_MONTHS = "lastMonthsButton"; // widget tipo: Button
	private final String SPINNER_LAST_MONTH = "lastMonthSpinner"; // widget tipo: Spinner
	private final String BUTTON_FROM_DATE = "fromDateButton"; // widget tipo: Button
	private final String COMPOSITE_FROM_DATE = "fromDateComposite"; // widget tipo: Composite
	private final String LABEL_ACTIVATION_DATE_COLUMN_REFERENCE = "activationDateColumnReferenceLbl"; // widget tipo:
																										// Label
	private final String COMPOSITE_MODULE_ACTIVATION_DATE = "moduleActivationDateComposite"; // widget tipo: Composite
	private final String MODULE_ACTIVATION_DATE = "DTATINFAT"; // widget tipo: DateChooserCombo
	private final String DEFAULT_MODULE_ACTIVATION_DATE = "0"; // valore di data di attivazione non impostata
	private final String COMBO_COLUMN_TO_FILTER = "CLMFLTINF"; // widget tipo: Combo
	private final String TEXT_OFFICE_CHANNEL_CODE = "CDCANINFAT"; // widget tipo: Text
	private final String TEXT_PEC = "CDPECINFAT"; // widget tipo: Text
	private final String TEXT_REA_CARD_CODE = "SCNOTREASB"; // widget tipo: Text
	private final String TEXT_REA_OFFICE_CARD_ROW = "RSCNOTREAU"; // widget tipo: Text
	private final String TEXT_REA_NUMBER_CARD_ROW = "RSCNOTREAN"; // widget tipo: Text
	private final String TEXT_REA_SHARE_CAPITAL_CARD_ROW = "RSCNOTREAC"; // widget tipo: Text
	private final String TEXT_REA_SOLE_SHAREHOLDER_CARD_ROW = "RSCNOTREAS"; // widget tipo: Text
	private final String TEXT_REA_LIQUIDATION_STATUS_CARD_ROW = "RSCNOTREAL"; // widget tipo: Text
	private final String CHECK_RICH_CONF_INVIO = "RICCONFI"; // widget tipo: Check di conferma invio
																// fattura
	private final String GROUP_SELF_INVOICE = "groupSelfInvoice"; // widget tipo: Group
	private final String TEXT_SELF_INVOICE_SUPPLIER = "FORAUTOIT"; // widget tipo: Text
	private final String BUTTON_SELF_INVOICE_SUPPLIER = "buttonSelfInvoiceSupplier"; // widget tipo: Button
	private final String BUTTON_CONFIRM_SEND_INVOICE = "buttonConfirmSendInvoice"; // widget tipo: Button
	private final String SUPPLIER = "F";
	private final String COMBO_TAX_REGIME = "RFINFAT"; // widget tipo: Combo
	private final String TEXT_TAX_REGIME_CARD_CODE = "SCNOTREGF"; // widget tipo: Text
	private final String TEXT_TAX_REGIME_CARD_ROW = "RSCNOTREGF"; // widget tipo: Text

	private static final String CGFIS00F = "CGFIS00F";
	private static final String CGIGA00F = "CGIGA00F";
	private static final String FTPAI55F = "FTPAI55F";
	private static final String FTPSET55F = "FTPSET55F";

	/**
	 * EnumSet iterates in declaration order, so combo positions follow the enum declaration order,
	 * and getIndex and fromIndex must agree with it.
	 */
	private final EnumSet<ReverseInvoicesIntegrationColumnFilterEnum> columnToFilterKeys = EnumSet
			.allOf(ReverseInvoicesIntegrationColumnFilterEnum.class);

	private final EnumSet<TaxRegime> taxRegimeKeys = EnumSet.allOf(TaxRegime.class);

	/* altre costanti */

	private final Event<Annotations.ChangeDateReverseInvoicesIntegrationEvent> changeDateEvent = new Event<Annotations.ChangeDateReverseInvoicesIntegrationEvent>(
			Annotations.ChangeDateReverseInvoicesIntegration.class);

	/* dichiarazione variabili tipo widget */
	private Composite contents; // composite di base
	private Combo columnToFilterCombo;
	private Button dynamicFilterDate;
	private Spinner monthFilter;
	private Button fixFilterDate;
	private DateChooserCombo fixDate;

	private Label lblActivationDateColumnReference;
	private DateChooserCombo moduleActivationDate;
	private Button realignmentInvoices;
	private Text officeChannelText;
	private Text pecText;

	private Text reaCardCodeText;
	private Text reaOfficeCardRowText;
	private Text reaNumberCardRowText;
	private Text reaShareCapitalCardRowText;
	private Text reaSoleShareholderCardRowText;
	private Text reaLiquidationStatusCardRowText;

	private Combo taxRegimeCombo;
	private Text taxRegimeCardCodeText;
	private Text taxRegimeCardRowText;

	private Group groupSelfInvoice;
	private Text selfInvoiceSupplierText;
	private Button selfInvoiceSupplierButton;
	private Button confirmSendInvoiceButton;
	private int countMessagePref;
	

	/* altri dichiarazioni */
	
	int realignedRecords = 0;

	private static final Logger log = Logger.getLogger(ReverseInvoicesIntegrationSettingsPrefPage.class);
	private static SimpleDateFormat iso8DateFormat = new SimpleDateFormat("yyyyMMdd");
	/**
	 * Fixed yyyyMMdd formatter used only to turn the activation date into its stored numeric form.
	 * The display formatters use the profile's date format instead.
	 */
	private DateFormatter isoDateFormatter = new DateFormatter("yyyyMMdd",
			ConnectionFactory.getInstance().getCurrentISeriesConnection().getProfile().getLocale());

	@Override
	public void init(final IWorkbench workbench) {
		// Settings of this page use the plug-in's preference store.
		setPreferenceStore(Activator.getDefault().getPreferenceStore());
	}

	@Override
	protected Control createContents(final Composite parent) {
		super.createContents(parent);

		// blocco il campo di testo del fornitore autofattura
		selfInvoiceSupplierText.setEnabled(false);

		return parent;
	}

	private static final String INFAT_CUSTOM_FILTER_MONTH = "INFAT_CUSTOM_FILTER_MONTH";
	private static final String INFAT_CUSTOM_FILTER_TYPE = "INFAT_CUSTOM_FILTER_TYPE";
	private static final String INFAT_CUSTOM_FILTER_DATE = "INFAT_CUSTOM_FILTER_DATE";
	private static final String DYNAMIC_DATE_PARAMETER = "D";
	private final String FIX_DATE_PARAMETER = "F";

	private static void setDefaultCustomsFilters() {

		IPreferenceStore store = Activator.getDefault().getPreferenceStore();

		try {
			// parse sets the fields of the format's own calendar, which is read back below. The
			// format is static and shared by every use in this class. If parsing fails, the
			// calendar keeps whatever a previous parse left.
			iso8DateFormat.parse(SettingsUtils.getStartFixedDateReverseInvoicesIntegration());
		} catch (ParseException e) {
			log.error("Errore in formattazione data fissa: " + e);
		}

		Calendar cal = iso8DateFormat.getCalendar();

		// Stored as epoch milliseconds. The default filter type is dynamic ("D") with a 2-month
		// window.
		store.setDefault(INFAT_CUSTOM_FILTER_DATE, cal.getTime().getTime());
		store.setDefault(INFAT_CUSTOM_FILTER_TYPE, "D");
		store.setDefault(INFAT_CUSTOM_FILTER_MONTH, 2);

	}

	public static long getFilterDate() {
		// Defaults are registered first, so getDefaultLong below returns the configured start date
		// even if the page was never opened.
		ReverseInvoicesIntegrationSettingsPrefPage.setDefaultCustomsFilters();
		IPreferenceStore store = Activator.getDefault().getPreferenceStore();

		long storedValue = 0;

		String ft = store.getString(INFAT_CUSTOM_FILTER_TYPE);
		if (ft.equals(DYNAMIC_DATE_PARAMETER)) {
			int month = store.getInt(INFAT_CUSTOM_FILTER_MONTH);
			Calendar cal = Calendar.getInstance();
			// Goes back the given months, then to day 1, keeping the current time of day. With 2,
			// any day in March gives 1 January.
			cal.add(Calendar.MONTH, -month);
			cal.set(Calendar.DAY_OF_MONTH, 1);
			storedValue = cal.getTime().getTime();
		} else {
			// A stored 0 means no fixed date was saved, so the configured start date is used.
			if (store.getLong(INFAT_CUSTOM_FILTER_DATE) == 0) {
				storedValue = store.getDefaultLong(INFAT_CUSTOM_FILTER_DATE);
			} else {
				storedValue = store.getLong(INFAT_CUSTOM_FILTER_DATE);
			}
		}
		return storedValue;

	}

	@Override
	protected void addListener() {
		addButtonListener();
	}

	/**
	 * Rende editabili i campi data nel momento in cui vengono selezionati i bottoni
	 * "ultimi mesi" e "data fissa'"
	 */

	private void addButtonListener() {
		dynamicFilterDate.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Re-evaluates which filter control is editable on each radio change.
				setEnableCustomsFilters();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

		fixFilterDate.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				setEnableCustomsFilters();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

		/*
		 * Costruisco una etichetta che riferisco alla colonna filtrata dalle date
		 */

		columnToFilterCombo.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				// Index 0 is taken as DATA_DOCUMENTO. Any other index is treated as
				// DATA_REGISTRAZIONE.
				if (columnToFilterCombo.getSelectionIndex() == 0) {
					lblActivationDateColumnReference
							.setText(Messages.riferitaa + " "
									+ ReverseInvoicesIntegrationColumnFilterEnum.DATA_DOCUMENTO.getDescription()
											.toLowerCase());
				} else {
					lblActivationDateColumnReference.setText(
							Messages.riferitaa + " " + ReverseInvoicesIntegrationColumnFilterEnum.DATA_REGISTRAZIONE
									.getDescription().toLowerCase());
				}
			}

			@Override
			public void widgetDefaultSelected(final SelectionEvent e) {
			}

		});

		/*
		 * apro la selezione del fornitore per l'autofattura e ne riporto il conto
		 */

		selfInvoiceSupplierButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				ItVatDeclarationSelfBillCustomerSupplierDialog selfBillSupplierDialog = new ItVatDeclarationSelfBillCustomerSupplierDialog(
						Display.getCurrent().getActiveShell(), SUPPLIER);
				int ok = selfBillSupplierDialog.open();

				// The account is copied only on OK; cancelling leaves the field as it was.
				if (ok == Dialog.OK) {
					selfInvoiceSupplierText
							.setText(ItVatDeclarationSelfBillCustomerSupplierDialog.getAccount());

				}

			}
		});
		
		/*
		 * serve per riallineare i dati
		 */
		
		realignmentInvoices.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				try {
					realigner();
				} catch (SQLException sqlEx) {
					log.error("Errore nel reallineamento dei dati" + sqlEx.getMessage(), sqlEx);
				}
			}
		});
	}

	@Override
	protected <K extends Object> Class<K> getPreferencePageXtwName() {
		return (Class<K>) ReverseInvoicesIntegrationSettingsPrefPage.class;
	}

	@Override
	protected void loadWidget(final Control prefPageControl) {
		// trovo il Composite che contiene tutto e connetto con la variabile oggetto
		contents = (Composite) XWT.findElementByName(prefPageControl, CONTENTS);

		// trovo la Combo che permette di scegliere la colonna ove ricercare le fatture
		columnToFilterCombo = (Combo) XWT.findElementByName(prefPageControl, COMBO_COLUMN_TO_FILTER);

		// trovo il Button o Radiobutton di Dynamic
		dynamicFilterDate = (Button) XWT.findElementByName(prefPageControl, BUTTON_LAST_MONTHS);
		dynamicFilterDate.setText(Messages.ultimimesi);
		// trovo lo Spinner che mostra i mesi di delta dal presente a cui filtrare i
		// dati
		monthFilter = (Spinner) XWT.findElementByName(prefPageControl, SPINNER_LAST_MONTH);

		// trovo il Button o Radiobutton di Fixed
		fixFilterDate = (Button) XWT.findElementByName(prefPageControl, BUTTON_FROM_DATE);
		fixFilterDate.setText(Messages.datafissa);
		// istanzio il formatter delle date
		DateFormatter dateFormatter = new DateFormatter(
				ConnectionFactory.getInstance().getCurrentISeriesConnection().getProfile().getDateFormat(),
				ConnectionFactory.getInstance().getCurrentISeriesConnection().getProfile().getLocale());

		// trovo il Composite che contiene il DateChooserCombo con la data del Fixed
		Composite fdComp = (Composite) XWT.findElementByName(prefPageControl, COMPOSITE_FROM_DATE);
		// creo un nuovo DateChooserCombo e lo aggiungo al composite
		fixDate = new DateChooserCombo(fdComp, 34816, Locale.ITALIAN) {
			@Override
			protected Image getImage() {
				return Images.get("icons/calendar.png");
			}
		};
		// configuro il format e lo colego al fixDate
		dateFormatter.set2DigitYearStart(UIUtils.getTwoDigitStartDate());
		fixDate.setFormatter(dateFormatter);

		// trovo la label che riferisce alla colonna filtrata dalle date
		lblActivationDateColumnReference = (Label) XWT.findElementByName(prefPageControl,
				LABEL_ACTIVATION_DATE_COLUMN_REFERENCE);

		// istanzio il formatter delle date
		dateFormatter = new DateFormatter(
				ConnectionFactory.getInstance().getCurrentISeriesConnection().getProfile().getDateFormat(),
				ConnectionFactory.getInstance().getCurrentISeriesConnection().getProfile().getLocale());

		// trovo il Composite che contiene il DateChooserCombo con la data di attivazione modulo
		Composite adComp = (Composite) XWT.findElementByName(prefPageControl, COMPOSITE_MODULE_ACTIVATION_DATE);
		// creo un nuovo DateChooserCombo e lo aggiungo al composite
		moduleActivationDate = new DateChooserCombo(adComp, 34816, Locale.ITALIAN) {
			@Override
			protected Image getImage() {
				return Images.get("icons/calendar.png");
			}
		};
		// configuro il format e lo colego al moduleActivationDate
		dateFormatter.set2DigitYearStart(UIUtils.getTwoDigitStartDate());
		moduleActivationDate.setFormatter(dateFormatter);

		// trovo il campo di testo di codice di canale ufficio
		officeChannelText = (Text) XWT.findElementByName(prefPageControl, TEXT_OFFICE_CHANNEL_CODE);

		// trovo il campo di testo PEC
		pecText = (Text) XWT.findElementByName(prefPageControl, TEXT_PEC);

		// trovo il campo di testo REA codice cartella
		reaCardCodeText = (Text) XWT.findElementByName(prefPageControl, TEXT_REA_CARD_CODE);

		// trovo i campi di testo riga cartella REA
		reaOfficeCardRowText = (Text) XWT.findElementByName(prefPageControl, TEXT_REA_OFFICE_CARD_ROW);
		reaNumberCardRowText = (Text) XWT.findElementByName(prefPageControl, TEXT_REA_NUMBER_CARD_ROW);
		reaShareCapitalCardRowText = (Text) XWT.findElementByName(prefPageControl, TEXT_REA_SHARE_CAPITAL_CARD_ROW);
		reaSoleShareholderCardRowText = (Text) XWT.findElementByName(prefPageControl, TEXT_REA_SOLE_SHAREHOLDER_CARD_ROW);
		reaLiquidationStatusCardRowText = (Text) XWT.findElementByName(prefPageControl, TEXT_REA_LIQUIDATION_STATUS_CARD_ROW);

		// trovo il comboBox regime fiscale
		taxRegimeCombo = (Combo) XWT.findElementByName(prefPageControl, COMBO_TAX_REGIME);
		// trovo il campo di testo regime fiscale cartella
		taxRegimeCardCodeText = (Text) XWT.findElementByName(prefPageControl, TEXT_TAX_REGIME_CARD_CODE);
		// trovo il campo di testo regime fiscale riga
		taxRegimeCardRowText = (Text) XWT.findElementByName(prefPageControl, TEXT_TAX_REGIME_CARD_ROW);

		// trovo il group autofattura e lo visualizzo solo se l'area dati autofattura non viene recuperata
		groupSelfInvoice = (Group) XWT.findElementByName(prefPageControl, GROUP_SELF_INVOICE);
		// The self-invoice group is hidden when the data area is retrieved by
		// ReverseInvoicesIntegrationUtils.
		groupSelfInvoice.setVisible(!ReverseInvoicesIntegrationUtils.retrievingAutoInvoiceDataArea());

		// trovo il campo di testo autofattura fornitore
		selfInvoiceSupplierText = (Text) XWT.findElementByName(prefPageControl, TEXT_SELF_INVOICE_SUPPLIER);

		// trovo il bottone self bill supplier
		selfInvoiceSupplierButton = (Button) XWT.findElementByName(prefPageControl, BUTTON_SELF_INVOICE_SUPPLIER);
		
		// trovo il check di conferma invio fattura
		confirmSendInvoiceButton = (Button) XWT.findElementByName(prefPageControl, BUTTON_CONFIRM_SEND_INVOICE);


		// trovo il bottone di reallineamento
		realignmentInvoices = (Button) XWT.findElementByName(prefPageControl, "realiInvoice");

		// imposto la massima lunghezza del campo di testo codice di canale ufficio
		officeChannelText.setTextLimit(7);

		// valorizzo la massima lunghezza del codice REA

		reaCardCodeText.setTextLimit(2);
		// Typed text is upper-cased before it reaches the field.
		reaCardCodeText.addVerifyListener(e -> e.text = e.text.toUpperCase());

		reaOfficeCardRowText.setTextLimit(2);
		reaOfficeCardRowText.addVerifyListener(new LimitDigitsOnly());

		reaNumberCardRowText.setTextLimit(2);
		reaNumberCardRowText.addVerifyListener(new LimitDigitsOnly());

		reaShareCapitalCardRowText.setTextLimit(2);
		reaShareCapitalCardRowText.addVerifyListener(new LimitDigitsOnly());

		reaSoleShareholderCardRowText.setTextLimit(2);
		reaSoleShareholderCardRowText.addVerifyListener(new LimitDigitsOnly());

		reaLiquidationStatusCardRowText.setTextLimit(2);
		reaLiquidationStatusCardRowText.addVerifyListener(new LimitDigitsOnly());

		taxRegimeCardCodeText.setTextLimit(2);
		taxRegimeCardCodeText.addVerifyListener(e -> e.text = e.text.toUpperCase());

		taxRegimeCardRowText.setTextLimit(2);
		taxRegimeCardRowText.addVerifyListener(new LimitDigitsOnly());
		
		

		// popolo la combo delle colonne da filtrare
		setColumnToFilterCombo();

		// popolo la combo del regime fiscale
		setTaxRegimeCombo();

		// Registers the store defaults, so loadData can fall back to them when nothing is stored.
		setDefaultCustomsFilters();

		GridDataFactory.fillDefaults().grab(true, true).applyTo(prefPageControl);
		final ControlListener defFormCtrlAdap = new DefaultFormControlAdapter(250);

		// PREPARO I COMPONENTI SCROLLABILI
		// FORM PRINCIPALE
		Composite cmp = null;
		ScrolledComposite scmp = null;

		cmp = (Composite) XWT.findElementByName(prefPageControl, LAYOUT_COMPOSITE_CUSTOMS_FILTERS);
		scmp = (ScrolledComposite) XWT.findElementByName(prefPageControl, SCR_LAYOUT_COMPOSITE_CUSTOMS_FILTERS);
		scmp.setContent(cmp);
		// The minimum size is the content's preferred size.
		scmp.setMinSize(cmp.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		scmp.addControlListener(defFormCtrlAdap);

		cmp = (Composite) XWT.findElementByName(prefPageControl, LAYOUT_COMPOSITE_EXTRACTION_SETTINGS);
		scmp = (ScrolledComposite) XWT.findElementByName(prefPageControl, SCR_LAYOUT_COMPOSITE_EXTRACTION_SETTINGS);
		scmp.setContent(cmp);
		scmp.setMinSize(cmp.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		scmp.addControlListener(defFormCtrlAdap);

		CTabFolder table = (CTabFolder) XWT.findElementByName(prefPageControl, HEAD_CLIENT);
		// Opens on the first tab.
		table.setSelection(0);

		// TAB
		cmp = (Composite) XWT.findElementByName(prefPageControl, "layoutComposite_3");
		scmp = (ScrolledComposite) XWT.findElementByName(prefPageControl, "scrLayoutComposite_3");
		scmp.setContent(cmp);
		// Only this tab's scrolled area expands to fill the viewport; the two above rely on
		// minSize and the resize adapter.
		scmp.setExpandHorizontal(true);
		scmp.setExpandVertical(true);
		scmp.setMinSize(cmp.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		scmp.addControlListener(defFormCtrlAdap);

	}

	/*
	 * popolo la combo con le descrizioni di 'columnToFilterKeys'
	 */

	private void setColumnToFilterCombo() {
		// Fills the combo only when the widget was found.
		if (this.columnToFilterCombo != null) {
			for (ReverseInvoicesIntegrationColumnFilterEnum item : columnToFilterKeys) {
				columnToFilterCombo.add(item.getDescription());
			}
		}
	}

	/*
	 * popolo la combo con valore e descrizione di 'taxRegimeKeys'
	 */

	private void setTaxRegimeCombo() {
		// Fills the combo only when the widget was found.
		if (this.taxRegimeCombo != null) {
			for (TaxRegime item : taxRegimeKeys) {
				taxRegimeCombo.add(item.getValueAndDescription(item.name()));
			}
		}
	}

	@Override
	protected Composite getWidgetComposite() {
		return contents;
	}

	@Override
	protected void loadData(final Map<String, Object> originalMap) {

		// carico i parametri dal file di preferenze per quanto riguarda il filtro delle
		// fatture

		IPreferenceStore store = getPreferenceStore();

		long storedValue = 0;

		if (store.getLong(INFAT_CUSTOM_FILTER_DATE) == 0) {
			storedValue = store.getDefaultLong(INFAT_CUSTOM_FILTER_DATE);
		} else {
			storedValue = store.getLong(INFAT_CUSTOM_FILTER_DATE);
		}

		// setto la data tramite date leggendo dalle preferences
		fixDate.setValue(new Date(storedValue));

		String ft = store.getString(INFAT_CUSTOM_FILTER_TYPE);
		if (ft.equals(DYNAMIC_DATE_PARAMETER)) {
			dynamicFilterDate.setSelection(true);
		} else {
			fixFilterDate.setSelection(true);
		}

		int month = store.getInt(INFAT_CUSTOM_FILTER_MONTH);
		monthFilter.setSelection(month);

		// The file values are read into originalMap before any widget below is filled from it.
		getPreference(originalMap);

		// valorizzo l'indice del combo box che rappresenta le colonne da usare per il
		// filtraggio

		if (originalMap.containsKey(COMBO_COLUMN_TO_FILTER)) {
			String columnToFilterValue = (String) originalMap.get(COMBO_COLUMN_TO_FILTER);
			// The stored code is mapped to the enum's index, which must equal the combo position
			// set by setColumnToFilterCombo.
			int columnToFilterIndex = ReverseInvoicesIntegrationColumnFilterEnum.fromValue(columnToFilterValue)
					.getIndex();
			columnToFilterCombo.select(columnToFilterIndex);
			lblActivationDateColumnReference
					.setText(columnToFilterCombo.getSelectionIndex() == 0
							? Messages.riferitaa + " " + ReverseInvoicesIntegrationColumnFilterEnum.DATA_DOCUMENTO
									.getDescription().toLowerCase()
							: Messages.riferitaa + " " + ReverseInvoicesIntegrationColumnFilterEnum.DATA_REGISTRAZIONE
									.getDescription().toLowerCase());
		}

		// valorizzo, se presente nel db, la data di attivazione modulo
		setDateChooserOriginalValue(MODULE_ACTIVATION_DATE, moduleActivationDate, originalMap);

		// valorizzo, se presente nel db, il campo di testo per il codice di canale
		// ufficio
		setOriginalValue(TEXT_OFFICE_CHANNEL_CODE, officeChannelText, originalMap);

		// valorizzo, se presente nel db, il campo di testo per la PEC
		setOriginalValue(TEXT_PEC, pecText, originalMap);

		// valorizzo, se presente nel db, quelli del numero REA
		setOriginalValue(TEXT_REA_CARD_CODE, reaCardCodeText, originalMap);
		setIntOriginalValue(TEXT_REA_OFFICE_CARD_ROW, reaOfficeCardRowText, originalMap);
		setIntOriginalValue(TEXT_REA_NUMBER_CARD_ROW, reaNumberCardRowText, originalMap);
		setIntOriginalValue(TEXT_REA_SHARE_CAPITAL_CARD_ROW, reaShareCapitalCardRowText, originalMap);
		setIntOriginalValue(TEXT_REA_SOLE_SHAREHOLDER_CARD_ROW, reaSoleShareholderCardRowText, originalMap);
		setIntOriginalValue(TEXT_REA_LIQUIDATION_STATUS_CARD_ROW, reaLiquidationStatusCardRowText, originalMap);

		// valorizzo la combo del regime fiscale, se impostato
		if (originalMap.containsKey(COMBO_TAX_REGIME)
				&& !((String) originalMap.get(COMBO_TAX_REGIME)).isEmpty()) {
			String taxRegimeValue = (String) originalMap.get(COMBO_TAX_REGIME);
			taxRegimeCombo
					.select(taxRegimeCombo.indexOf(TaxRegime.valueOf(taxRegimeValue).getValueAndDescription(taxRegimeValue)));
		}
		// valorizzo, se presente nel db, il campo di testo del regime fiscale cartella
		setOriginalValue(TEXT_TAX_REGIME_CARD_CODE, taxRegimeCardCodeText, originalMap);
		setIntOriginalValue(TEXT_TAX_REGIME_CARD_ROW, taxRegimeCardRowText, originalMap);

		// valorizzo, se presente nel db, il campo di testo per il fornitore self bill
		setOriginalValue(TEXT_SELF_INVOICE_SUPPLIER, selfInvoiceSupplierText, originalMap);

		// setto a seconda del valore il check per procedere con la conferma
		this.setOriginalValue(CHECK_RICH_CONF_INVIO, confirmSendInvoiceButton, originalMap);

		// Run last, so enablement matches the radio button chosen above.
		setEnableCustomsFilters();

	}

	@Override
	protected void getPreference(final Map<String, Object> originalMap) {

		/*
		 * leggo i dati contenuti sul file di preferenze del modulo
		 */

		try {
			try (PreparedStatement readPs = StatementFactory
					.newReadOnlyPreparedStatement(SettingsUtils.getSettingsFile());
					ResultSet rs = readPs.executeQuery();) {

				if (rs.next()) {

					// Strings are trimmed, so the widgets and the comparisons in loadData see
					// values without surrounding blanks.
					originalMap.put(COMBO_COLUMN_TO_FILTER, rs.getString(COMBO_COLUMN_TO_FILTER).trim());
					originalMap.put(MODULE_ACTIVATION_DATE, rs.getBigDecimal(MODULE_ACTIVATION_DATE));
					originalMap.put(TEXT_OFFICE_CHANNEL_CODE, rs.getString(TEXT_OFFICE_CHANNEL_CODE).trim());
					originalMap.put(TEXT_PEC, rs.getString(TEXT_PEC).trim());
					originalMap.put(TEXT_REA_CARD_CODE, rs.getString(TEXT_REA_CARD_CODE).trim());
					originalMap.put(TEXT_REA_OFFICE_CARD_ROW, rs.getInt(TEXT_REA_OFFICE_CARD_ROW));
					originalMap.put(TEXT_REA_NUMBER_CARD_ROW, rs.getInt(TEXT_REA_NUMBER_CARD_ROW));
					originalMap.put(TEXT_REA_SHARE_CAPITAL_CARD_ROW, rs.getInt(TEXT_REA_SHARE_CAPITAL_CARD_ROW));
					originalMap.put(TEXT_REA_SOLE_SHAREHOLDER_CARD_ROW, rs.getInt(TEXT_REA_SOLE_SHAREHOLDER_CARD_ROW));
					originalMap.put(TEXT_REA_LIQUIDATION_STATUS_CARD_ROW, rs.getInt(TEXT_REA_LIQUIDATION_STATUS_CARD_ROW));
					originalMap.put(COMBO_TAX_REGIME, rs.getString(COMBO_TAX_REGIME).trim());
					originalMap.put(TEXT_TAX_REGIME_CARD_CODE, rs.getString(TEXT_TAX_REGIME_CARD_CODE).trim());
					originalMap.put(TEXT_TAX_REGIME_CARD_ROW, rs.getInt(TEXT_TAX_REGIME_CARD_ROW));
					originalMap.put(TEXT_SELF_INVOICE_SUPPLIER, rs.getString(TEXT_SELF_INVOICE_SUPPLIER).trim());
					// Any value other than "1", including a blank, loads as unchecked.
					originalMap.put(CHECK_RICH_CONF_INVIO, rs.getString(CHECK_RICH_CONF_INVIO).equals("1"));

				} else {

					// With no row for the firm, every key still gets a value of the type loadData
					// and the casts expect.
					originalMap.put(COMBO_COLUMN_TO_FILTER,
							ReverseInvoicesIntegrationColumnFilterEnum.DATA_DOCUMENTO.getValue());
					originalMap.put(MODULE_ACTIVATION_DATE, BigDecimal.ZERO);
					originalMap.put(TEXT_OFFICE_CHANNEL_CODE, "");
					originalMap.put(TEXT_PEC, "");
					originalMap.put(TEXT_REA_CARD_CODE, "");
					originalMap.put(TEXT_REA_OFFICE_CARD_ROW, 0);
					originalMap.put(TEXT_REA_NUMBER_CARD_ROW, 0);
					originalMap.put(TEXT_REA_SHARE_CAPITAL_CARD_ROW, 0);
					originalMap.put(TEXT_REA_SOLE_SHAREHOLDER_CARD_ROW, 0);
					originalMap.put(TEXT_REA_LIQUIDATION_STATUS_CARD_ROW, 0);
					originalMap.put(COMBO_TAX_REGIME, "");
					originalMap.put(TEXT_TAX_REGIME_CARD_CODE, "");
					originalMap.put(TEXT_TAX_REGIME_CARD_ROW, 0);
					originalMap.put(TEXT_SELF_INVOICE_SUPPLIER, "");
					originalMap.put(CHECK_RICH_CONF_INVIO, false);

				}

			}
		} catch (SQLException e) {
			log.error("Errore nel reperimento delle informazioni dal file " + FTPSET55F + ": " + e);
		}

	}

	@Override
	protected void setPreference(final Map<String, Object> updateMap) {

		// salvo la selezione del combo per le colonne ove filtrare le fatture
		updateMap.put(COMBO_COLUMN_TO_FILTER, ReverseInvoicesIntegrationColumnFilterEnum
				.fromIndex(columnToFilterCombo.getSelectionIndex()).getValue());

		// salvo la data di attivazione modulo
		if (moduleActivationDate.getValue() != null) {
			isoDateFormatter.setValue(moduleActivationDate.getValue());
			// The date is stored as its yyyyMMdd digits read as a number, and no date is stored as
			// 0. The loader reverses this in setDateChooserOriginalValue.
			updateMap.put(MODULE_ACTIVATION_DATE, new BigDecimal(isoDateFormatter.getEditString()));
		} else {
			updateMap.put(MODULE_ACTIVATION_DATE, BigDecimal.ZERO);
		}

		// salvo il codice del canale ufficio
		updateMap.put(TEXT_OFFICE_CHANNEL_CODE, officeChannelText.getText());

		// salvo la PEC
		updateMap.put(TEXT_PEC, pecText.getText());

		// salvo le informazioni della sezione REA
		updateMap.put(TEXT_REA_CARD_CODE, reaCardCodeText.getText());
		// The text is parsed as int, an empty field giving 0. The field accepts typed digits only
		// via LimitDigitsOnly, and getPreference fills it from an int column.
		updateMap.put(TEXT_REA_OFFICE_CARD_ROW, parseRow(reaOfficeCardRowText.getText()));
		updateMap.put(TEXT_REA_NUMBER_CARD_ROW, parseRow(reaNumberCardRowText.getText()));
		updateMap.put(TEXT_REA_SHARE_CAPITAL_CARD_ROW, parseRow(reaShareCapitalCardRowText.getText()));
		updateMap.put(TEXT_REA_SOLE_SHAREHOLDER_CARD_ROW, parseRow(reaSoleShareholderCardRowText.getText()));
		updateMap.put(TEXT_REA_LIQUIDATION_STATUS_CARD_ROW, parseRow(reaLiquidationStatusCardRowText.getText()));

		// salvo il campo del regime fiscale
		updateMap.put(COMBO_TAX_REGIME, taxRegimeCombo.getSelectionIndex() < 0 ? ""
				: TaxRegime.fromValueAndDescription(taxRegimeCombo.getItem(taxRegimeCombo.getSelectionIndex())).name());
		updateMap.put(TEXT_TAX_REGIME_CARD_CODE, taxRegimeCardCodeText.getText());
		updateMap.put(TEXT_TAX_REGIME_CARD_ROW, parseRow(taxRegimeCardRowText.getText()));

		// salvo il campo di testo per il fornitore self bill
		updateMap.put(TEXT_SELF_INVOICE_SUPPLIER, selfInvoiceSupplierText.getText());
		
		// salvo il check per la conferma di iniziare l'invio fatture
		updateMap.put(CHECK_RICH_CONF_INVIO, confirmSendInvoiceButton.getSelection());
	}

	private int parseRow(final String text) {
		return text.isEmpty() ? 0 : Integer.parseInt(text);
	}

	/**
	 * Salva il filtro delle fatture nelle preferenze e, se modificate, le
	 * impostazioni sul file FTPSET55F.
	 * 
	 * @param updateMap
	 */
	@Override
	protected void saveData(final Map<String, Object> updateMap) {

		// formalizzo il salvataggio dei dati relativi al filtro delle fatture

		IPreferenceStore store = getPreferenceStore();
		// With the fixed filter only the type and date are saved, with the dynamic filter only the
		// type and month count. The other stored value is kept as it was.
		if (fixFilterDate.getSelection()) {
			store.setValue(INFAT_CUSTOM_FILTER_TYPE, FIX_DATE_PARAMETER);
			// An empty fixed date falls back to the configured start date, parsed through the
			// shared format as in setDefaultCustomsFilters.
			if (fixDate.getValue() == null) {
				try {
					iso8DateFormat.parse(SettingsUtils.getStartFixedDateReverseInvoicesIntegration());
				} catch (ParseException e) {
					log.error("Errore in formattazione data fissa: " + e);
				}

				Calendar cal = iso8DateFormat.getCalendar();

				store.setValue(INFAT_CUSTOM_FILTER_DATE, cal.getTime().getTime());
			} else {
				store.setValue(INFAT_CUSTOM_FILTER_DATE, fixDate.getValue().getTime());
			}
		} else {
			store.setValue(INFAT_CUSTOM_FILTER_TYPE, DYNAMIC_DATE_PARAMETER);
			store.setValue(INFAT_CUSTOM_FILTER_MONTH, monthFilter.getSelection());
		}

		// Column order must match the bind order in the block below: 14 placeholders, with CDDITTA
		// filled from the selected firm, not bound.
		final String insertQuery = "INSERT INTO " + SqlLibrary.getInstance().getFileLibraryName(FTPSET55F) + "("
				+ COMBO_COLUMN_TO_FILTER + ","
				+ MODULE_ACTIVATION_DATE + ","
				+ TEXT_OFFICE_CHANNEL_CODE + "," + TEXT_PEC + "," + TEXT_REA_CARD_CODE + "," + TEXT_REA_OFFICE_CARD_ROW + ","
				+ TEXT_REA_NUMBER_CARD_ROW + "," + TEXT_REA_SHARE_CAPITAL_CARD_ROW + "," + TEXT_REA_SOLE_SHAREHOLDER_CARD_ROW + ","
				+ TEXT_REA_LIQUIDATION_STATUS_CARD_ROW + ","	+ COMBO_TAX_REGIME + ","
				+ TEXT_TAX_REGIME_CARD_CODE + "," + TEXT_TAX_REGIME_CARD_ROW + ","
				+ TEXT_SELF_INVOICE_SUPPLIER + ","+ CHECK_RICH_CONF_INVIO + ",CDDITTA"
				+ ") VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?, '" + SettingsUtils.getSelectedFirm() + "')";

		final String updateQuery = "UPDATE " + SqlLibrary.getInstance().getFileLibraryName(FTPSET55F) + " SET "
				+ COMBO_COLUMN_TO_FILTER + " = ?,"
				+ MODULE_ACTIVATION_DATE + " = ?,"
				+ TEXT_OFFICE_CHANNEL_CODE + " = ?,"
				+ TEXT_PEC + " = ?,"
				+ TEXT_REA_CARD_CODE + " = ?,"
				+ TEXT_REA_OFFICE_CARD_ROW + " = ?,"
				+ TEXT_REA_NUMBER_CARD_ROW + " = ?,"
				+ TEXT_REA_SHARE_CAPITAL_CARD_ROW + " = ?,"
				+ TEXT_REA_SOLE_SHAREHOLDER_CARD_ROW + " = ?, "
				+ TEXT_REA_LIQUIDATION_STATUS_CARD_ROW + " = ?,"
				+ COMBO_TAX_REGIME + " = ?,"
				+ TEXT_TAX_REGIME_CARD_CODE + " = ?,"
				+ TEXT_TAX_REGIME_CARD_ROW + " = ?,"
				+ TEXT_SELF_INVOICE_SUPPLIER + " = ?,"
				+ CHECK_RICH_CONF_INVIO + " = ? "+ SettingsUtils.getFirmClause();

		// Shared parameter counter; ++i makes the first bind use index 1.
		int i = 0;

		// Only written when the page is dirty. justHaveRecord picks UPDATE for an existing row,
		// INSERT otherwise; both take the same 14 parameters in the same order.
		if (isDirty()) {
			try (PreparedStatement ps = StatementFactory
					.newPreparedStatement(justHaveRecord() ? updateQuery : insertQuery);) {
				ps.setString(++i, (String) updateMap.get(COMBO_COLUMN_TO_FILTER));
				ps.setBigDecimal(++i, (BigDecimal) updateMap.get(MODULE_ACTIVATION_DATE));
				ps.setString(++i, (String) updateMap.get(TEXT_OFFICE_CHANNEL_CODE));
				ps.setString(++i, (String) updateMap.get(TEXT_PEC));
				ps.setString(++i, (String) updateMap.get(TEXT_REA_CARD_CODE));
				ps.setInt(++i, (int) updateMap.get(TEXT_REA_OFFICE_CARD_ROW));
				ps.setInt(++i, (int) updateMap.get(TEXT_REA_NUMBER_CARD_ROW));
				ps.setInt(++i, (int) updateMap.get(TEXT_REA_SHARE_CAPITAL_CARD_ROW));
				ps.setInt(++i, (int) updateMap.get(TEXT_REA_SOLE_SHAREHOLDER_CARD_ROW));
				ps.setInt(++i, (int) updateMap.get(TEXT_REA_LIQUIDATION_STATUS_CARD_ROW));
				ps.setString(++i, (String) updateMap.get(COMBO_TAX_REGIME));
				ps.setString(++i, (String) updateMap.get(TEXT_TAX_REGIME_CARD_CODE));
				ps.setInt(++i, (int) updateMap.get(TEXT_TAX_REGIME_CARD_ROW));
				ps.setString(++i, (String) updateMap.get(TEXT_SELF_INVOICE_SUPPLIER));
				// True is written as "1", false as a single blank; getPreference reads only "1" as
				// true.
				ps.setString(++i, (boolean) updateMap.get(CHECK_RICH_CONF_INVIO) ? "1" : " ");
				ps.execute();
				// A result of 1 shows the saved message here. Higher values are shown in
				// performApply instead.
				countMessagePref = visualizzaMessPref(1);
	    		if(countMessagePref==1) {
					MessageDialog.open(MessageDialog.INFORMATION, Display.getCurrent().getActiveShell(), this.getTitle(), Messages.salvataggioimpprefeffettuato, MessageDialog.OK);
				}
			} catch (final SQLException e) {
				final String msg = "Errore in scrittura/aggiornamento file " + FTPSET55F + ": " + e;
				log.error(msg);
				countMessagePref = 0;
				MessageDialog.openError(getShell(), getTitle(), Messages.erroreduranteilsalvataggiodeidati);
			}
		}

	}

	/**
	 * method that sets the value on the text widgets
	 * 
	 * @param id
	 * @param text
	 * @param originalMap
	 */
	private void setOriginalValue(String id, Text text, Map<String, Object> originalMap) {
		if (originalMap.containsKey(id)) {
			text.setText((String) originalMap.get(id));
		}
	}

	/**
	 * method that sets the value on the confirm invoice button
	 * 
	 * @param id
	 * @param button
	 * @param originalMap
	 */
	private void setOriginalValue(String id, Button button, Map<String, Object> originalMap) {
		// Expects a Boolean under id, as getPreference puts it.
		if (originalMap.containsKey(id)) {
			button.setSelection((boolean) originalMap.get(id));
		}
	}

	/**
	 * Method that sets the integer value on the text widgets.
	 * 
	 * @param id
	 * @param text
	 * @param originalMap
	 */
	private void setIntOriginalValue(String id, Text text, Map<String, Object> originalMap) {
		if (originalMap.containsKey(id)) {
			text.setText(String.valueOf(originalMap.get(id)));
		}
	}

	/**
	 * method that sets the date from original value to date widget
	 * 
	 * @param id
	 * @param dateWidget
	 * @param originalMap
	 */
	private void setDateChooserOriginalValue(String id, DateChooserCombo dateWidget, Map<String, Object> originalMap) {
		if (originalMap.containsKey(id)) {
			try {
				// BigDecimal.ZERO prints as "0", the value used for an unset date, and leaves the
				// widget empty. Any other value must be an 8-digit yyyyMMdd number.
				if (!originalMap.get(id).toString().equals(DEFAULT_MODULE_ACTIVATION_DATE)) {
					iso8DateFormat.parse(originalMap.get(id).toString());
					dateWidget.setValue(iso8DateFormat.getCalendar().getTime());
				}
			} catch (ParseException e) {
				log.error("Errore in formattazione data: " + e);
			}
		}
	}
	
	/**
	 * Procedura di riallineamento dati
	 * 
	 * @throws SQLException
	 */

	private void realigner() throws SQLException {

		// controllo l'esistenza della libreria, se non esiste non posso eseguire la
		// query

		if (StringUtils.isNotEmpty(SqlLibrary.getInstance().getLibrary(CGFIS00F).trim())) {
			boolean msg = MessageDialog.openQuestion(getShell(), getTitle(),
					Messages.laproceduradiriallineamentoimpiegadiversiminuti);

			if (msg) {

				log.info("Inizio procedura di riallineamento...");
				
				ProgressMonitorDialog monitor = new ProgressMonitorDialog(getShell());
				
				monitor.open();
				
				final String currentUser = ConnectionFactory.getInstance().getDefaultConnection().getCurrentUser()
						.toUpperCase();
				
				String CGFIS00FFile = SqlLibrary.getInstance().getFileLibraryName(CGFIS00F);
				String CGIGA00FFile = SqlLibrary.getInstance().getFileLibraryName(CGIGA00F);
				String FTPAI55FFile = SqlLibrary.getInstance().getFileLibraryName(FTPAI55F);

				String existCGFIS = "SELECT TPGIEX," + "CONTEX," + "CONSEX," + "DTDOEX," + "NRDOEX," + "NDOCEX," + "CAUSEX FROM " + CGFIS00FFile;

				String insertCGFIS = "INSERT INTO " + CGFIS00FFile + " "
						+ "(TPGIEX," + "CONTEX," + "CONSEX," + "DTDOEX,"
						+ "NRDOEX," + "NDOCEX," + "CAUSEX," + "DTHHEX," + "UTENEX," + "STATEX," + "EDITEX)" + " VALUES "
						+ "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

				String existCGIGA = "SELECT TPGI, CONT, CONS, DTDO, NRDO, NDOC, CAUS, DATAORA, UTENTE, STATOTRAS "
						+ "FROM " + CGIGA00FFile + " " + "INNER JOIN " + FTPAI55FFile + " " + "ON PROGFTE = PROGID "
						+ "WHERE STOR = '' ORDER BY PROGFTE DESC";

				HashSet<String> keyInsert = new HashSet<>();
				realignedRecords = 0;

				try (
						PreparedStatement selectCGIGA = StatementFactory.newReadOnlyPreparedStatement(existCGIGA);
						PreparedStatement selectCGFIS = StatementFactory.newReadOnlyPreparedStatement(existCGFIS);
						PreparedStatement psInsertCGFIS = StatementFactory.newPreparedStatement(insertCGFIS)
					 	) {

					ResultSet rs = selectCGFIS.executeQuery();

					while (rs.next()) {

						// The key is seven fields joined with ";". It must be built exactly as at
						// the CGIGA00F side, with the same trims (NDOC only right-trimmed), or
						// existing rows will not match and get inserted again.
						keyInsert.add(
								rs.getString("TPGIEX").trim() + ";" 
						    						+ rs.getString("CONTEX").trim() + ";"
								                    + rs.getString("CONSEX").trim() + ";"
								                    + rs.getBigDecimal("DTDOEX") + ";" 
								                    + rs.getBigDecimal("NRDOEX") + ";"
								                    + StringUtils.rightTrim(rs.getString("NDOCEX")) + ";"
								                    + rs.getString("CAUSEX").trim()
						);

					}
					
					
					ResultSet rsInvoice = selectCGIGA.executeQuery();

					while (rsInvoice.next()) {

						String TPGI = rsInvoice.getString("TPGI").trim();
						String CONT = rsInvoice.getString("CONT").trim();
						String CONS = rsInvoice.getString("CONS").trim();
						BigDecimal DTDO = rsInvoice.getBigDecimal("DTDO");
						BigDecimal NRDO = rsInvoice.getBigDecimal("NRDO");
						String NDOC = StringUtils.rightTrim(rsInvoice.getString("NDOC"));
						String CAUS = rsInvoice.getString("CAUS").trim();
						BigDecimal DATAORA = rsInvoice.getBigDecimal("DATAORA");
						String STATOTRAS = rsInvoice.getString("STATOTRAS").trim();

						// add returns false for a key already taken from CGFIS00F or from an
						// earlier CGIGA00F row, so each key is inserted at most once per run.
						if (keyInsert.add(TPGI + ";" + CONT + ";" + CONS + ";" + DTDO + ";" + NRDO + ";" + NDOC + ";"
								+ CAUS)) {

							// This is a field, not a local; it is reset at the start of each run.
							realignedRecords++;

							int i = 0;

							psInsertCGFIS.setString(++i, TPGI);
							psInsertCGFIS.setString(++i, CONT);
							psInsertCGFIS.setString(++i, CONS);
							psInsertCGFIS.setBigDecimal(++i, DTDO);
							psInsertCGFIS.setBigDecimal(++i, NRDO);
							psInsertCGFIS.setString(++i, NDOC);
							psInsertCGFIS.setString(++i, CAUS);
							psInsertCGFIS.setBigDecimal(++i, DATAORA);
							// The user is recorded only when DATAORA is non-zero; a zero timestamp
							// gets an empty user.
							psInsertCGFIS.setString(++i, (DATAORA.compareTo(BigDecimal.ZERO) != 0 ? currentUser : ""));
							psInsertCGFIS.setString(++i, STATOTRAS);

							// EDITEX is derived from STATOTRAS: "R" gives "S", any other status
							// gives "N".
							if (STATOTRAS.equals("R")) {
								psInsertCGFIS.setString(++i, "S");
							} else {
								psInsertCGFIS.setString(++i, "N");
							}

							psInsertCGFIS.addBatch();

						}

					}

					log.info("Numero di record riallineati: " + realignedRecords);

					// Rows are only sent here, in one batch after the whole scan; an exception
					// before this point writes nothing.
					psInsertCGFIS.executeBatch();
					
					MessageDialog.openInformation(getShell(), getTitle(), Messages.riallineamentoconcluso);

				} catch (SQLException e) {

					MessageDialog.openError(getShell(), getTitle(), Messages.msgprocedurariallineamentoerrata);

					// The error dialog is shown here, then the exception is wrapped and rethrown
					// so the button listener logs it.
					throw new SQLException("Errore nel riallineamento dei dati: " + e.getMessage(), e);

				} finally {
					// The progress dialog is closed in finally, so it also closes when the insert
					// batch fails.
					monitor.close();
					log.info("Termine procedura di riallineamento.");
				}

			}

		} else {

			MessageDialog.openError(getShell(), getTitle(), Messages.cgfis00fmancante);

		}
	}

	/**
	 * Verify listener that lets through only text made entirely of the characters 0 to 9.
	 */
	class LimitDigitsOnly implements VerifyListener {
		@Override
		public void verifyText(final VerifyEvent e) {
			final String input = e.text;
			final char[] chars = new char[input.length()];
			input.getChars(0, input.length(), chars, 0);
			for (int i = 0; i < input.length(); i++) {
				// Any non-digit rejects the whole insertion, including pasted text. Deletions
				// carry empty text and always pass.
				if (chars[i] < '0' || chars[i] > '9') {
					e.doit = false;
					return;
				}
			}
		}
	}

	// ADATTATORI DEI COMPONENTI
	static class DefaultFormControlAdapter extends ControlAdapter {
		private final int minWidth;

		DefaultFormControlAdapter(final int minWidth) {
			this.minWidth = minWidth;
		}

		@Override
		public void controlResized(final ControlEvent e) {
			final ScrolledComposite sc = (ScrolledComposite) e.widget;
			final Composite content = (Composite) sc.getContent();
			final Point scSize = sc.getSize();
			Point initial = content.computeSize(SWT.DEFAULT, SWT.DEFAULT);
			// When the content is taller than the viewport, the vertical scroll bar width is
			// subtracted so wrapped content fits beside it.
			if (initial.y > scSize.y) {
				initial = content.computeSize(scSize.x - sc.getVerticalBar().getSize().x - sc.getBorderWidth() * 2,
						SWT.DEFAULT);
			} else {
				initial = content.computeSize(scSize.x - sc.getBorderWidth() * 2, SWT.DEFAULT);
			}
			// Width never drops below minWidth (250 for this page); narrower viewports scroll
			// horizontally.
			if (initial.x < minWidth) {
				initial.x = minWidth;
			}
			content.setSize(initial);
			content.layout();
		}
	}

	@Override
	public boolean performOk() {
		boolean esito = super.performOk();
		/* scateno l'evento se il salvataggio delle preferenze va a buon fine */
		if (esito) {
			Annotations.ChangeDateReverseInvoicesIntegrationEvent change = new Annotations.ChangeDateReverseInvoicesIntegrationEvent();
			changeDateEvent.fire(change);
		}
		return esito;
	}

	@Override
	protected void performApply() {
		super.performApply();
		// Apply fires the event without checking the save outcome.
		Annotations.ChangeDateReverseInvoicesIntegrationEvent change = new Annotations.ChangeDateReverseInvoicesIntegrationEvent();
		changeDateEvent.fire(change);
		// The saved message for counts above 1 is shown here after apply; a count of 1 was already
		// shown by saveData.
		if(countMessagePref>1) {
			MessageDialog.open(MessageDialog.INFORMATION, Display.getCurrent().getActiveShell(), this.getTitle(), Messages.salvataggioimpprefeffettuato, MessageDialog.OK);
		}
	}

	private void setEnableCustomsFilters() {
		// Only the control of the selected mode is editable: the month spinner for dynamic, the
		// date for fixed.
		monthFilter.setEnabled(dynamicFilterDate.getSelection());
		fixDate.setEnabled(fixFilterDate.getSelection());
	}

}
