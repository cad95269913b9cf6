/*
 * Shows and edits the VAT deposit figures for one year, read from table CGLQC00F using the year
 * held in the static record that setValLoadData stores before the view is built. createPartControl
 * binds the XWT widgets, installs the number formatters and toolbar actions, then calls loadData.
 * loadData reads the row into originalValueMap, fills the historical fields, lets VatDepositUtils
 * fill the forecasting and actual fields, and selects one method radio. isDirty rebuilds
 * updatedValueMap from the widgets and compares it with originalValueMap. persist writes
 * updatedValueMap back with an UPDATE by year. Save, reload, the close prompt and the
 * change-record event all reuse these steps, and a successful save fires a refresh event.
 */
package it.smi.adex.views.itVatDeclaration;

import it.smi.adex.Images;
import it.smi.adex.Messages;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.enums.VatDepositStatusTypeEnum;
import it.smi.adex.utils.Annotations;
import it.smi.adex.utils.UIUtils;
import it.smi.adex.utils.itVatDeclaration.VatDepositUtils;
import it.smi.palmax.connection.ConnectionFactory;
import it.smi.palmax.event.EventManager;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import javax.event.Event;
import javax.event.Observes;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.e4.xwt.XWT;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.nebula.widgets.formattedtext.BigDecimalFormatter;
import org.eclipse.nebula.widgets.formattedtext.FormattedText;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.ISaveablePart2;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.WorkbenchException;
import org.eclipse.ui.part.ViewPart;

/**
 * Visualizza i conteggi degli importi relativi al Deposito IVA per un anno
 * specifico
 */
public class VatDepositFormView extends ViewPart implements ISaveablePart2 {

	public static final String ID = "it.smi.adex.v.VatDepositFormView";
	/**
	 * Fired only by SaveAction after a successful persist, so observers of the refresh qualifier
	 * can reload their own data.
	 */
	private final Event<Annotations.VatDepositRefreshEvent> event = new Event<>(Annotations.VatDepositRefresh.class);

	/**
	 * Baseline values keyed by column name, as last read from the database or as defaults when no
	 * row or record exists. isDirty compares against it, and persist uses it to decide whether the
	 * manual-change flag must be set.
	 */
	private Map<String, Object> originalValueMap = new HashMap<>();
	/**
	 * Snapshot of the widgets keyed like originalValueMap. It is rebuilt by videoToDbExchange on
	 * every isDirty call, and persist reads it without rebuilding, so it must be filled first
	 * (isDirty or selectMethodWithDepositLower do that).
	 */
	private Map<String, Object> updatedValueMap = new HashMap<>();
	private Image userImg = Images.get(Images.USER);
	private Image detailImg = Images.get(Images.INFO);

	private final Logger log = Logger.getLogger(VatDepositFormView.class);
	/**
	 * Produces a 14-digit number, year first and seconds last, which persist stores in DTORAMOD. A
	 * later moment therefore always gives a larger value.
	 */
	private final SimpleDateFormat isoDateTimeFormat = new SimpleDateFormat("yyyyMMddHHmmss");

	/**
	 * Table name passed to SqlLibrary, and also the prefix of the record keys, as in CGLQC00F +
	 * ".ANNO".
	 */
	private final String CGLQC00F = "CGLQC00F";
	/**
	 * Besides 1, 2 and 3 described below, 0 is stored when no radio is selected and is the default
	 * when no row exists. Any value outside 1 to 3 makes loadData pick the method with the lowest
	 * deposit.
	 */
	private final String MTDACC = "MTDACC";
//	Metodo calcolo deposito IVA scelto (Historical = BigDecimal.ONE), (Forecasting = 2), (Actual = 3)

	private final String MANUMTSTOR = "MANUMTSTOR";
//	Indica se il dato di tipo Storico è stato modificato manualmente ( 1= SI, 0= NO)

	private final String BSMTSTOR = "BSMTSTOR";
//	Base di calcolo per deposito IVA Storico

	private final String PERCMTSTOR = "PERCMTSTOR";
//	% per deposito IVA Storico

	private final String ACCMTSTOR = "ACCMTSTOR";
//	Deposito IVA Storico (Base di calcolo).

	private Button historicalMethodRadio;
	private FormattedText baseOfCalculationHistorical;
	private FormattedText percentageVatDepositHistorical;
	private FormattedText vatDepositHistorical;
	private Label userBaseOfCalcHistorical;
	private Button detailVatDepositHistorical;

	private Label lblMethodForecasting;
	private Button forecastingMethodRadio;
	private FormattedText baseOfCalculationForecasting;
	private FormattedText percentageVatDepositForecasting;
	private FormattedText vatDepositForecasting;
	private Label userBaseOfCalcForecasting;
	private Button detailVatDepositForecasting;

	private Label lblMethodActual;
	private Button actualMethodRadio;
	private FormattedText vatDepositActual;
	private Label userVatDepositActual;
	private Button detailVatDepositActual;

	private Action reload;
	private Action save;

	/**
	 * Static, so it is shared by every instance of this view. A null record means no year:
	 * defaults are shown, reload does nothing and the lowest-deposit choice only clears the
	 * radios.
	 */
	private static SimpleRecord record;
	/**
	 * Passed with record to VatDepositUtils.isViewEnabled to decide whether fields and the save
	 * action are enabled. It is also forwarded to the transmission view by the detail buttons.
	 */
	private static boolean isReadOnlyCondition;

	public VatDepositFormView() {
		super();
	}

	/**
	 * Metodo che imposta i valori su cui effettuare la prima visualizzazione del
	 * record
	 *
	 * @param rec
	 * @param isReadOnly
	 */
	public static void setValLoadData(SimpleRecord rec, boolean isReadOnly) {
		// Only stores the values. They take effect at the next createPartControl, reload or
		// change-record event, each of which calls loadData.
		record = rec;
		isReadOnlyCondition = isReadOnly;
	}

	@Override
	public void createPartControl(Composite parent) {
		// Order matters here. The actions must exist before loadData, because loadData ends in
		// setActionsEnabled, which dereferences reload and save. loadWidgets must run before the
		// formatters are set and before loadData writes into the fields.
		Control viewCtrl = UIUtils.createWidgetFromXWT(parent, VatDepositFormView.class, Messages.class);

		// Registers observerEvents for change-record events; dispose removes the registration.
		EventManager.registerObserver(this);

		reload = new ReloadAction();
		getViewSite().getActionBars().getToolBarManager().add(reload);

		save = new SaveAction();
		getViewSite().getActionBars().getToolBarManager().add(save);

		loadWidgets(viewCtrl);

		// Amount patterns group thousands and keep two decimals, so 1234567.5 displays as
		// 1,234,567.50. Percentages use the shorter pattern, also with two decimals.
		baseOfCalculationHistorical.setFormatter(new BigDecimalFormatter("#,###,###,###,##0.00"));
		percentageVatDepositHistorical.setFormatter(new BigDecimalFormatter("#,##0.00"));
		vatDepositHistorical.setFormatter(new BigDecimalFormatter("#,###,###,###,##0.00"));

		baseOfCalculationForecasting.setFormatter(new BigDecimalFormatter("#,###,###,###,##0.00"));
		percentageVatDepositForecasting.setFormatter(new BigDecimalFormatter("#,##0.00"));
		vatDepositForecasting.setFormatter(new BigDecimalFormatter("#,###,###,###,##0.00"));

		vatDepositActual.setFormatter(new BigDecimalFormatter("#,###,###,###,##0.00"));

		// A read failure is only logged, so the widgets keep whatever values they held before.
		try {
			loadData();
		} catch (SQLException e) {
			log.error(e.getMessage(), e);
		}
	}

	private void loadWidgets(Control viewControl) {

		// Each lookup uses the element name from the XWT layout, so renaming an element there
		// needs the same change here.
		historicalMethodRadio = (Button) XWT.findElementByName(viewControl, "historicalMethodRadio");
		// The FormattedText wraps the Text found in the layout, so the formatter set later governs
		// what that Text shows and what getValue returns.
		baseOfCalculationHistorical = new FormattedText(
				(Text) XWT.findElementByName(viewControl, "baseOfCalculationHistorical"));
		percentageVatDepositHistorical = new FormattedText(
				(Text) XWT.findElementByName(viewControl, "percentageVatDepositHistorical"));
		vatDepositHistorical = new FormattedText((Text) XWT.findElementByName(viewControl, "vatDepositHistorical"));
		userBaseOfCalcHistorical = (Label) XWT.findElementByName(viewControl, "userBaseOfCalcHistorical");
		detailVatDepositHistorical = (Button) XWT.findElementByName(viewControl, "detailVatDepositHistorical");

		lblMethodForecasting = (Label) XWT.findElementByName(viewControl, "lblMethodForecasting");
		forecastingMethodRadio = (Button) XWT.findElementByName(viewControl, "forecastingMethodRadio");
		baseOfCalculationForecasting = new FormattedText(
				(Text) XWT.findElementByName(viewControl, "baseOfCalculationForecasting"));
		percentageVatDepositForecasting = new FormattedText(
				(Text) XWT.findElementByName(viewControl, "percentageVatDepositForecasting"));
		vatDepositForecasting = new FormattedText(
				(Text) XWT.findElementByName(viewControl, "vatDepositForecasting"));
		userBaseOfCalcForecasting = (Label) XWT.findElementByName(viewControl, "userBaseOfCalcForecasting");
		detailVatDepositForecasting = (Button) XWT.findElementByName(viewControl, "detailVatDepositForecasting");

		lblMethodActual = (Label) XWT.findElementByName(viewControl, "lblMethodActual");
		actualMethodRadio = (Button) XWT.findElementByName(viewControl, "actualMethodRadio");
		vatDepositActual = new FormattedText((Text) XWT.findElementByName(viewControl, "vatDepositActual"));
		userVatDepositActual = (Label) XWT.findElementByName(viewControl, "userVatDepositActual");
		detailVatDepositActual = (Button) XWT.findElementByName(viewControl, "detailVatDepositActual");

		// Keeps the form at least 458 pixels wide when the scrolled area shrinks; see
		// DefaultFormControlAdapter.
		ControlListener defFormCtrlAdap = new DefaultFormControlAdapter(458);
		Composite cmp = (Composite) XWT.findElementByName(viewControl, "layoutComposite");
		ScrolledComposite scmp = (ScrolledComposite) XWT.findElementByName(viewControl, "scrLayoutComposite");
		scmp.setContent(cmp);
		// The minimum scroll size is computed once from the initial content, so later layout
		// growth does not change it.
		scmp.setMinSize(cmp.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		scmp.addControlListener(defFormCtrlAdap);

		// The three radios are kept exclusive by hand: each listener clears the other two. Only
		// the historical choice unlocks its base and percentage inputs. A selection change becomes
		// a pending edit only when isDirty compares MTDACC.
		historicalMethodRadio.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				forecastingMethodRadio.setSelection(false);
				actualMethodRadio.setSelection(false);
				baseOfCalculationHistorical.getControl().setEnabled(true);
				percentageVatDepositHistorical.getControl().setEnabled(true);
			}
		});

		forecastingMethodRadio.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				historicalMethodRadio.setSelection(false);
				actualMethodRadio.setSelection(false);
				baseOfCalculationHistorical.getControl().setEnabled(false);
				percentageVatDepositHistorical.getControl().setEnabled(false);
			}
		});

		actualMethodRadio.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				historicalMethodRadio.setSelection(false);
				forecastingMethodRadio.setSelection(false);
				baseOfCalculationHistorical.getControl().setEnabled(false);
				percentageVatDepositHistorical.getControl().setEnabled(false);
			}
		});

		// Clicking or double-clicking selects text from the start across as many characters as the
		// value's string form, so that typing replaces the amount.
		baseOfCalculationHistorical.getControl().addMouseListener(new MouseListener() {
			@Override
			public void mouseUp(MouseEvent e) {
				baseOfCalculationHistorical.getControl().setSelection(0,
						baseOfCalculationHistorical.getValue().toString().length());
			}

			@Override
			public void mouseDown(MouseEvent e) {
				// Do nothing
			}

			@Override
			public void mouseDoubleClick(MouseEvent e) {
				baseOfCalculationHistorical.getControl().setSelection(0,
						baseOfCalculationHistorical.getValue().toString().length());
			}
		});

		// Same select-on-click handling as the base field, applied to the percentage.
		percentageVatDepositHistorical.getControl().addMouseListener(new MouseListener() {
			@Override
			public void mouseUp(MouseEvent e) {
				percentageVatDepositHistorical.getControl().setSelection(0,
						percentageVatDepositHistorical.getValue().toString().length());
			}

			@Override
			public void mouseDown(MouseEvent e) {
				// Do nothing
			}

			@Override
			public void mouseDoubleClick(MouseEvent e) {
				percentageVatDepositHistorical.getControl().setSelection(0,
						percentageVatDepositHistorical.getValue().toString().length());
			}
		});

		// Shows the transmission perspective, then passes the read-only flag, the record's year
		// and method code 2 to that view. If the view is not found on the active page, the
		// perspective still opens but no filters are sent.
		detailVatDepositForecasting.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent selectionEvent) {
				IWorkbenchWindow workbenchWindow = getViewSite().getWorkbenchWindow();
				try {
					final String perspectiveId = "it.smi.adex.p.ITVatDeclarationFromVatDeposit";
					workbenchWindow.getWorkbench().showPerspective(perspectiveId, workbenchWindow);
					ItVatDeclarationTransmissionFromVatDepositView view = (ItVatDeclarationTransmissionFromVatDepositView) PlatformUI
							.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView(
									"it.smi.adex.v.ITVatDeclarationTransmissionFromVatDeposit");
					if (view != null) {
						view.sendFiltersToProvider(isReadOnlyCondition,
								record.getBigDecimal(CGLQC00F + ".ANNO"), new BigDecimal(2));
					}
				} catch (WorkbenchException e) {
					// Only WorkbenchException is caught and logged; the view stays as it was.
					log.error(
							"Errore in apertura prospettiva Liquidazione periodica IVA con ID: "
									+ "it.smi.adex.p.ITVatDeclarationFromVatDeposit, " + e.getMessage(),
							e);
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				// Do nothing
			}
		});

		// Same flow as the forecasting detail button but with method code 3. The historical detail
		// button gets no listener and is hidden by setVisibilityLabelAndButton.
		detailVatDepositActual.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent selectionEvent) {
				IWorkbenchWindow workbenchWindow = getViewSite().getWorkbenchWindow();
				try {
					final String perspectiveId = "it.smi.adex.p.ITVatDeclarationFromVatDeposit";
					workbenchWindow.getWorkbench().showPerspective(perspectiveId, workbenchWindow);
					ItVatDeclarationTransmissionFromVatDepositView view = (ItVatDeclarationTransmissionFromVatDepositView) PlatformUI
							.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView(
									"it.smi.adex.v.ITVatDeclarationTransmissionFromVatDeposit");
					if (view != null) {
						view.sendFiltersToProvider(isReadOnlyCondition,
								record.getBigDecimal(CGLQC00F + ".ANNO"), new BigDecimal(3));
					}
				} catch (WorkbenchException e) {
					log.error(
							"Errore in apertura prospettiva Liquidazione periodica IVA con ID: "
									+ "it.smi.adex.p.ITVatDeclarationFromVatDeposit, " + e.getMessage(),
							e);
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				// Do nothing
			}
		});

	}

	private class SaveAction extends Action {

		public SaveAction() {
			super();
			setText(Messages.salva);
			setToolTipText(Messages.salva);
			setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor("IMG_ETOOL_SAVE_EDIT"));
		}

		@Override
		public void run() {
			// isDirty also refreshes updatedValueMap from the widgets, which persist relies on a
			// few lines below.
			if (!VatDepositFormView.this.isDirty()) {
				return;
			}
			// When checkData fails it shows its own warning, and nothing is saved or reloaded.
			if (VatDepositFormView.this.checkData()) {
				if (!VatDepositFormView.this.persist()) {
					// Returning here on a failed write keeps the user's edits on screen; persist
					// has already shown the error.
					return;
				}
				// After the snapshot is cleared, loadData replaces the baseline with the stored
				// row. The next isDirty then compares fresh database values with the widgets.
				VatDepositFormView.this.updatedValueMap.clear();
				try {
					VatDepositFormView.this.loadData();
				} catch (SQLException e) {
					VatDepositFormView.this.log.error(e.getMessage(), e);
				}
				// Fires after the write succeeded, even if the reload that precedes it threw and
				// was only logged.
				Annotations.VatDepositRefreshEvent refresh = new Annotations.VatDepositRefreshEvent();
				VatDepositFormView.this.event.fire(refresh);
			}
		}

		@Override
		public boolean isEnabled() {
			// The enabled state is recomputed from the static record and read-only flag.
			// setActionsEnabled pushes it to the toolbar after each load.
			return VatDepositUtils.isViewEnabled(VatDepositFormView.record, isReadOnlyCondition);
		}
	}

	private class ReloadAction extends Action {

		public ReloadAction() {
			super();
			setText(Messages.ricarica);
			setToolTipText(Messages.ricarica);
			setImageDescriptor(Images.getDescriptor("icons/arrow_refresh.png"));
		}

		@Override
		public void run() {
			if (VatDepositFormView.record != null) {
				// Short-circuit order: the confirm dialog appears only when there are edits, and
				// checkData runs only after the user confirms. If the user declines or checkData
				// fails, saving is skipped and loadData overwrites the edits.
				if (isDirty()
						&& MessageDialog.openConfirm(Display.getCurrent().getActiveShell(), getTitle(),
								Messages.ilcontenutoestatomodificatoricarica)
						&& checkData()) {
					// A failed write returns before loadData, so edits are not lost.
					if (!persist()) {
						return;
					}
					updatedValueMap.clear();
				}
				try {
					loadData();
				} catch (SQLException e) {
					log.error(e.getMessage(), e);
				}
			}
		}

		@Override
		public boolean isEnabled() {
			return true;
		}
	}

	/**
	 * Effettua caricamento/ricaricamento dati.
	 *
	 * @throws SQLException
	 */
	private void loadData() throws SQLException {
		// dbToVideoExchange puts all five keys in every branch that returns normally, so the
		// containsKey checks below hold after it. The historical fields come from the map, while
		// the forecasting and actual fields were already set inside dbToVideoExchange.
		dbToVideoExchange();
		if (originalValueMap.containsKey(BSMTSTOR)) {
			baseOfCalculationHistorical.setValue(originalValueMap.get(BSMTSTOR));
		}
		if (originalValueMap.containsKey(PERCMTSTOR)) {
			percentageVatDepositHistorical.setValue(originalValueMap.get(PERCMTSTOR));
		}
		if (originalValueMap.containsKey(ACCMTSTOR)) {
			vatDepositHistorical.setValue(originalValueMap.get(ACCMTSTOR));
		}

		// Example: a year with no stored row gets MTDACC 0. That reaches the default branch, which
		// picks the lowest deposit and saves it immediately.
		if (originalValueMap.containsKey(MTDACC)) {
			switch (((BigDecimal) originalValueMap.get(MTDACC)).intValue()) {
			case 1:
				historicalMethodRadio.setSelection(true);
				forecastingMethodRadio.setSelection(false);
				actualMethodRadio.setSelection(false);
				break;
			case 2:
				historicalMethodRadio.setSelection(false);
				forecastingMethodRadio.setSelection(true);
				actualMethodRadio.setSelection(false);
				break;
			case 3:
				historicalMethodRadio.setSelection(false);
				forecastingMethodRadio.setSelection(false);
				actualMethodRadio.setSelection(true);
				break;
			default:
				selectMethodWithDepositLower();
				break;
			}
		}
		// setFieldsEnabled reads the radio selection just made, so it must come after the switch.
		setVisibilityLabelAndButton();
		setFieldsEnabled();
		setActionsEnabled();
	}

	/**
	 * Effettua il reperimento del metodo con il deposito minore tra Storico,
	 * Previsionale e Consuntivo.
	 */
	private void selectMethodWithDepositLower() {
		// The comparisons read the three deposit fields as BigDecimal, so they must already hold
		// values (loadData sets them first). Ties favour historical, then forecasting. For
		// example, historical 400.00, forecasting 400.00, actual 500.00 picks historical.
		// Historical 500.00, forecasting 400.00, actual 400.00 picks forecasting.
		if (record != null) {
			if (new BigDecimal(vatDepositHistorical.getValue().toString())
					.compareTo(new BigDecimal(vatDepositForecasting.getValue().toString())) <= 0
					&& new BigDecimal(vatDepositHistorical.getValue().toString())
							.compareTo(new BigDecimal(vatDepositActual.getValue().toString())) <= 0) {
				historicalMethodRadio.setSelection(true);
				forecastingMethodRadio.setSelection(false);
				actualMethodRadio.setSelection(false);
				// The chosen code goes into the baseline before saving, so isDirty does not report
				// the automatic choice as a user edit. doSave then writes it through persist.
				originalValueMap.put(MTDACC, BigDecimal.ONE);
				videoToDbExchange();
				doSave(null);

			} else if (new BigDecimal(vatDepositForecasting.getValue().toString())
					.compareTo(new BigDecimal(vatDepositHistorical.getValue().toString())) < 0
					&& new BigDecimal(vatDepositForecasting.getValue().toString())
							.compareTo(new BigDecimal(vatDepositActual.getValue().toString())) <= 0) {
				historicalMethodRadio.setSelection(false);
				forecastingMethodRadio.setSelection(true);
				actualMethodRadio.setSelection(false);
				originalValueMap.put(MTDACC, new BigDecimal(2));
				videoToDbExchange();
				doSave(null);

			} else {
				historicalMethodRadio.setSelection(false);
				forecastingMethodRadio.setSelection(false);
				actualMethodRadio.setSelection(true);
				originalValueMap.put(MTDACC, new BigDecimal(3));
				videoToDbExchange();
				doSave(null);
			}
		} else {
			// With no record nothing is compared or saved; all radios are cleared.
			historicalMethodRadio.setSelection(false);
			forecastingMethodRadio.setSelection(false);
			actualMethodRadio.setSelection(false);
		}
	}

	/**
	 * Imposta l'abilitazione dei campi.
	 */
	private void setFieldsEnabled() {
		// When the view is not editable, every input and radio is disabled. The detail buttons
		// stay usable only if a record exists and its STATO differs from status A. When editable,
		// base and percentage are unlocked only with the historical radio selected. The deposit
		// amounts and all forecasting and actual fields always stay read-only.
		boolean enable = VatDepositUtils.isViewEnabled(record, isReadOnlyCondition);
		if (!enable) {
			historicalMethodRadio.setEnabled(false);

			baseOfCalculationHistorical.getControl().setEnabled(false);
			percentageVatDepositHistorical.getControl().setEnabled(false);
			vatDepositHistorical.getControl().setEnabled(false);

			forecastingMethodRadio.setEnabled(false);
			baseOfCalculationForecasting.getControl().setEnabled(false);
			percentageVatDepositForecasting.getControl().setEnabled(false);
			vatDepositForecasting.getControl().setEnabled(false);

			actualMethodRadio.setEnabled(false);
			vatDepositActual.getControl().setEnabled(false);
			if (record != null
					&& !record.getString(CGLQC00F + ".STATO").trim().equals(VatDepositStatusTypeEnum.A.getValue())) {
//				Per abilitare i pulsanti di riepilogativa solo se lo stato del record è differente da "A"
				detailVatDepositForecasting.setEnabled(true);
				detailVatDepositActual.setEnabled(true);
			} else {
				detailVatDepositForecasting.setEnabled(false);
				detailVatDepositActual.setEnabled(false);
			}
		} else {
			historicalMethodRadio.setEnabled(true);
			if (historicalMethodRadio.getSelection()) {
				baseOfCalculationHistorical.getControl().setEnabled(true);
				percentageVatDepositHistorical.getControl().setEnabled(true);
			} else {
				baseOfCalculationHistorical.getControl().setEnabled(false);
				percentageVatDepositHistorical.getControl().setEnabled(false);
			}
			vatDepositHistorical.getControl().setEnabled(false);

			forecastingMethodRadio.setEnabled(true);
			baseOfCalculationForecasting.getControl().setEnabled(false);
			percentageVatDepositForecasting.getControl().setEnabled(false);
			vatDepositForecasting.getControl().setEnabled(false);

			actualMethodRadio.setEnabled(true);
			vatDepositActual.getControl().setEnabled(false);

			detailVatDepositForecasting.setEnabled(true);
			detailVatDepositActual.setEnabled(true);
		}
	}

	/**
	 * Imposta l'abilitazione delle azioni.
	 */
	private void setActionsEnabled() {
		// Each action's isEnabled override is read and stored through setEnabled, so the toolbar
		// state follows the current record and read-only flag after each load.
		reload.setEnabled(reload.isEnabled());
		save.setEnabled(save.isEnabled());
	}

	/**
	 * Imposta la visibilità di label
	 **/
	private void setVisibilityLabelAndButton() {
		userBaseOfCalcHistorical.setToolTipText(Messages.itdettagliomodificatodopoestrazione);
		userBaseOfCalcHistorical.setImage(userImg);
		// The user icon shows only when MANUMTSTOR is present and equals 1. compareTo ignores
		// scale, so 1.00 also matches.
		userBaseOfCalcHistorical.setVisible(originalValueMap.containsKey(MANUMTSTOR)
				&& ((BigDecimal) originalValueMap.get(MANUMTSTOR)).compareTo(BigDecimal.ONE) == 0);

		detailVatDepositHistorical.setToolTipText(Messages.itapridettaglio);
		detailVatDepositHistorical.setImage(detailImg);
		// The historical detail button and both method labels are always hidden; the forecasting
		// and actual detail buttons keep their visibility.
		detailVatDepositHistorical.setVisible(false);

		lblMethodForecasting.setVisible(false);

		userBaseOfCalcForecasting.setToolTipText(Messages.itdettagliomodificatodopoestrazione);
		userBaseOfCalcForecasting.setImage(userImg);
		userBaseOfCalcForecasting.setVisible(false);

		detailVatDepositForecasting.setToolTipText(Messages.itapridettaglio);
		detailVatDepositForecasting.setImage(detailImg);

		lblMethodActual.setVisible(false);

		userVatDepositActual.setToolTipText(Messages.itdettagliomodificatodopoestrazione);
		userVatDepositActual.setImage(userImg);
		userVatDepositActual.setVisible(false);

		detailVatDepositActual.setToolTipText(Messages.itapridettaglio);
		detailVatDepositActual.setImage(detailImg);
	}

	@Override
	public void setFocus() {
	}

	/**
	 * Effettua l'operazione di lettura dal DB e scrittura sulle varie strutture dei
	 * dati, di Manutenzione della Percentuale di Deposito IVA e conteggi degli
	 * importi relativi al Deposito IVA
	 *
	 * @throws SQLException
	 */
	@SuppressWarnings({ "resource" })
	private void dbToVideoExchange() throws SQLException {

		if (record != null) {

			// The table name is qualified through SqlLibrary, and only the first row for the year
			// is used. With no row, the defaults are method 0, no manual flag, amounts 0.00 and
			// percentage 88.00.
			String selectSql = "SELECT * FROM " + SqlLibrary.getInstance().getFileLibraryName(CGLQC00F)
					+ " WHERE ANNO = ?";
			int i = 0;
			try (PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(selectSql);) {
				ps.setBigDecimal(++i, record.getBigDecimal(CGLQC00F + ".ANNO"));
				try (ResultSet rs = ps.executeQuery();) {
					if (rs.next()) {
						originalValueMap.put(MTDACC, rs.getBigDecimal(MTDACC));
						originalValueMap.put(MANUMTSTOR, rs.getBigDecimal(MANUMTSTOR));
						originalValueMap.put(BSMTSTOR, rs.getBigDecimal(BSMTSTOR));
						originalValueMap.put(PERCMTSTOR, rs.getBigDecimal(PERCMTSTOR));
						originalValueMap.put(ACCMTSTOR, rs.getBigDecimal(ACCMTSTOR));
					} else {
						originalValueMap.put(MTDACC, BigDecimal.ZERO);
						originalValueMap.put(MANUMTSTOR, BigDecimal.ZERO);
						originalValueMap.put(BSMTSTOR, BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP));
						originalValueMap.put(PERCMTSTOR, new BigDecimal(88).setScale(2, RoundingMode.HALF_UP));
						originalValueMap.put(ACCMTSTOR, BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP));
					}
				}
			} catch (SQLException e) {
				// The new exception's message joins the table name, the driver message and the SQL
				// text; callers only log it.
				throw new SQLException(
						"Problema in reperimento record dal file " + CGLQC00F + ": " + e.getMessage() + ", causato da "
								+ selectSql);
			}

			// The forecasting and actual amounts come from VatDepositUtils in two rounds:
			// PROGMTPREV with code 98, then PROGMTEFF with code 99. Both calls receive the same
			// four widgets, and which ones each call fills is decided inside VatDepositUtils.
			Map<String, BigDecimal> mapInfoVatDeposit = VatDepositUtils.getInfoForecastingAndActualMethod(
					record.getBigDecimal(CGLQC00F + ".PROGMTPREV"), new BigDecimal(98));
			VatDepositUtils.setValuesMethodForecastingAndActual(false, baseOfCalculationForecasting,
					percentageVatDepositForecasting, vatDepositForecasting, vatDepositActual, mapInfoVatDeposit,
					new BigDecimal(98));
			mapInfoVatDeposit.clear();

			mapInfoVatDeposit = VatDepositUtils.getInfoForecastingAndActualMethod(
					record.getBigDecimal(CGLQC00F + ".PROGMTEFF"), new BigDecimal(99));
			VatDepositUtils.setValuesMethodForecastingAndActual(false, baseOfCalculationForecasting,
					percentageVatDepositForecasting, vatDepositForecasting, vatDepositActual, mapInfoVatDeposit,
					new BigDecimal(99));

		} else {
			// Without a record, the same defaults as the no-row case go into the baseline, and the
			// forecasting and actual widgets are zeroed directly, since VatDepositUtils is not
			// called.
			originalValueMap.put(MTDACC, BigDecimal.ZERO);
			originalValueMap.put(MANUMTSTOR, BigDecimal.ZERO);
			originalValueMap.put(BSMTSTOR, BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP));
			originalValueMap.put(PERCMTSTOR, new BigDecimal(88).setScale(2, RoundingMode.HALF_UP));
			originalValueMap.put(ACCMTSTOR, BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP));

			baseOfCalculationForecasting.setValue(BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP));
			percentageVatDepositForecasting.setValue(new BigDecimal(88).setScale(2, RoundingMode.HALF_UP));
			vatDepositForecasting.setValue(BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP));

			vatDepositActual.setValue(BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP));
		}

	}

	/**
	 * Copia i valori della videata nella mappa dei valori aggiornati
	 */
	private void videoToDbExchange() {
		// The method code is taken from whichever radio is selected, or 0 when none is. MANUMTSTOR
		// is copied unchanged, because persist sets that flag in SQL on its own.
		BigDecimal method = null;
		if (historicalMethodRadio.getSelection()) {
			method = BigDecimal.ONE;
		} else if (forecastingMethodRadio.getSelection()) {
			method = new BigDecimal(2);
		} else if (actualMethodRadio.getSelection()) {
			method = new BigDecimal(3);
		} else {
			method = BigDecimal.ZERO;
		}
		updatedValueMap.put(MTDACC, method);
		updatedValueMap.put(MANUMTSTOR, originalValueMap.get(MANUMTSTOR));

		updatedValueMap.put(BSMTSTOR, baseOfCalculationHistorical.getValue());
		updatedValueMap.put(PERCMTSTOR, percentageVatDepositHistorical.getValue());
		// With either input empty, the deposit is stored as null and the computation is skipped.
		// checkData keeps save paths that call it from writing this state.
		if (baseOfCalculationHistorical.getValue() == null || percentageVatDepositHistorical.getValue() == null) {
			updatedValueMap.put(ACCMTSTOR, null);
			return;
		}
		BigDecimal baseOfCalculation = new BigDecimal(baseOfCalculationHistorical.getValue().toString());
		// Deposit is base times percentage divided by 100, rounded HALF_UP to two decimals.
		// Dividing by 100 always terminates, so divide cannot throw here. Example: 1234.57 × 12.50
		// = 15432.1250, / 100 = 154.321250, which rounds to 154.32.
		BigDecimal vatDepositHistoricalMethod = baseOfCalculation
				.multiply(new BigDecimal(percentageVatDepositHistorical.getValue().toString())).divide(new BigDecimal(100))
				.setScale(2, RoundingMode.HALF_UP);
		// A zero base yields 0.00 whatever the percentage.
		updatedValueMap.put(ACCMTSTOR, baseOfCalculation.compareTo(BigDecimal.ZERO) == 0
				? BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP)
				: vatDepositHistoricalMethod);
	}

	/**
	 * Scrittura sul DB.
	 *
	 * @return true when the update ran, false when it failed (already logged and shown)
	 */
	@SuppressWarnings("resource")
	private boolean persist() {
		String addFieldModify = "";
		// The manual-change flag is written only when base or percentage differ from the baseline
		// by compareTo, which ignores scale (88 equals 88.00). Otherwise MANUMTSTOR is left as
		// stored.
		if (((BigDecimal) updatedValueMap.get(BSMTSTOR)).compareTo((BigDecimal) originalValueMap.get(BSMTSTOR)) != 0
				|| ((BigDecimal) updatedValueMap.get(PERCMTSTOR))
						.compareTo((BigDecimal) originalValueMap.get(PERCMTSTOR)) != 0) {
			addFieldModify = MANUMTSTOR + " = ?,";
		}

		String sqlUpdate = "UPDATE " + SqlLibrary.getInstance().getFileLibraryName(CGLQC00F) + " SET "
				+ addFieldModify + " "
				+ MTDACC + " = ?, "
				+ BSMTSTOR + " = ?, "
				+ PERCMTSTOR + " = ?, "
				+ ACCMTSTOR + " = ?,"
				+ " UTENMOD = ?, DTORAMOD = ?"
				+ " WHERE ANNO = ?";

		// Placeholders are numbered with ++i, so the optional first parameter shifts the rest.
		// With the flag, MANUMTSTOR is 1 and ANNO is 8; without it, MTDACC is 1 and ANNO is 7. The
		// set calls must follow the SQL column order.
		int i = 0;
		try (PreparedStatement ps = StatementFactory.newPreparedStatement(sqlUpdate);) {
			if (!addFieldModify.isEmpty()) {
				ps.setBigDecimal(++i, BigDecimal.ONE);
			}

			ps.setBigDecimal(++i, (BigDecimal) updatedValueMap.get(MTDACC));
			ps.setBigDecimal(++i, (BigDecimal) updatedValueMap.get(BSMTSTOR));
			ps.setBigDecimal(++i, (BigDecimal) updatedValueMap.get(PERCMTSTOR));

			ps.setBigDecimal(++i, (BigDecimal) updatedValueMap.get(ACCMTSTOR));

			// The modifying user is stored upper-case, and the timestamp as the 14-digit number
			// from isoDateTimeFormat.
			ps.setString(++i, ConnectionFactory.getInstance().getDefaultConnection().getCurrentUser().toUpperCase());
			ps.setBigDecimal(++i, new BigDecimal(isoDateTimeFormat.format(Calendar.getInstance().getTime())));
			ps.setBigDecimal(++i, record.getBigDecimal(CGLQC00F + ".ANNO"));

			ps.executeUpdate();
			return true;
		} catch (SQLException e) {
			// The error is both logged and shown, and false tells the callers to keep the current
			// edits.
			this.log.error("Errore durante il salvataggio dei dati: " + e.getMessage(), e);
			MessageDialog.openError(Display.getCurrent().getActiveShell(), getTitle(),
					Messages.erroreduranteilsalvataggiodeidati);
			return false;
		}
	}

	/**
	 * Controllo validità dati.
	 *
	 * @return
	 */
	private boolean checkData() {
		// Only the two historical inputs are required; the other fields are read-only and filled
		// by the code.
		if (baseOfCalculationHistorical.getValue() == null || percentageVatDepositHistorical.getValue() == null) {
			MessageDialog.openWarning(Display.getCurrent().getActiveShell(), getTitle(), Messages.campoobbligatorio);
			return false;
		}
		return true;
	}

	@Override
	public void doSave(IProgressMonitor monitor) {
		// Writes without checkData and ignores persist's result. Its only caller here is
		// selectMethodWithDepositLower.
		persist();
	}

	@Override
	public void doSaveAs() {
	}

	@Override
	public boolean isDirty() {
		// Calling isDirty has a side effect: it rebuilds updatedValueMap. The comparison uses
		// equals, which for BigDecimal counts scale, so 88 and 88.00 compare as different here
		// although persist treats them as equal.
		videoToDbExchange();
		boolean isDirty = false;
		if (originalValueMap != null && updatedValueMap != null) {
			// Empty maps count as clean. Only keys present in both maps are compared.
			if (!originalValueMap.isEmpty() && !updatedValueMap.isEmpty()) {
				for (Map.Entry<String, Object> dataValue : originalValueMap.entrySet()) {
					String key = dataValue.getKey();
					if (updatedValueMap.containsKey(key) && !dataValue.getValue().equals(updatedValueMap.get(key))) {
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
		return true;
	}

	@Override
	public int promptToSaveOnClose() {
		// When there are no edits, no box is shown and -1 is returned.
		if (isDirty()) {
			MessageBox mb = new MessageBox(Display.getCurrent().getActiveShell(),
					SWT.YES | SWT.NO | SWT.CANCEL);
			mb.setText(getTitle());
			mb.setMessage(Messages.ilcontenutoestatomodificato);
			// If the user chooses YES, the data is saved here when checkData passes, and NO is
			// returned so the workbench does not save a second time; a failed save cancels the close.
			switch (mb.open()) {
			case SWT.YES:
				if (!checkData()) {
					return ISaveablePart2.CANCEL;
				}
				return persist() ? ISaveablePart2.NO : ISaveablePart2.CANCEL;
			case SWT.NO:
				return ISaveablePart2.NO;
			case SWT.CANCEL:
				return ISaveablePart2.CANCEL;
			}
		}
		return -1;
	}

	/**
	 * On each resize, the content width is fitted to the viewport. The vertical scrollbar width is
	 * subtracted when the content is taller, and the border is subtracted on both sides. The width
	 * never goes below minWidth, so a horizontal scroll appears under it. Example: viewport 600
	 * wide, taller content, bar 17, border 1 gives a width hint of 600 − 17 − 2 = 581.
	 */
	class DefaultFormControlAdapter extends ControlAdapter {
		private final int minWidth;

		DefaultFormControlAdapter(int minWidth) {
			this.minWidth = minWidth;
		}

		@Override
		public void controlResized(ControlEvent e) {
			ScrolledComposite sc = (ScrolledComposite) e.widget;
			Composite content = (Composite) sc.getContent();
			Point scSize = sc.getSize();
			Point initial = content.computeSize(SWT.DEFAULT, SWT.DEFAULT);
			if (initial.y > scSize.y) {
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

	/**
	 * Gestione eventi
	 *
	 * @param event
	 */
	public void observerEvents(
			@Observes @Annotations.VatDepositChangeRecord Annotations.VatDepositChangeRecordEvent event) {
		// Any edits are discarded: the user is only informed, then loadData reloads from the
		// database. With no record the event is ignored.
		if (record != null) {
			if (isDirty()) {
				MessageDialog.openInformation(Display.getCurrent().getActiveShell(), getTitle(),
						Messages.ilcontenutoestatomodificatolemodificheperseericaricatiidati);
			}
			try {
				loadData();
			} catch (SQLException e) {
				log.error(e.getMessage(), e);
			}
		}
	}

	@Override
	public void dispose() {
		// Unregisters the observer so that change-record events stop reaching a disposed view.
		EventManager.removeObserver(this);
		super.dispose();
	}
}
