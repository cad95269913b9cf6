package it.smi.adex.views.reverseinvoicesintegration;

import it.smi.adex.Colors;
import it.smi.adex.Images;
import it.smi.adex.Messages;
import it.smi.adex.contentproviders.generics.GenericsContentProvider;
import it.smi.adex.contentproviders.reverseinvoicesintegration.ReverseInvoicesIntegrationProvider;
import it.smi.adex.data.DataType;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.enums.DocumentTypeReverseChargeEnum;
import it.smi.adex.enums.ReverseInvoicesIntegrationColumnFilterEnum;
import it.smi.adex.enums.ReverseInvoicesIntegrationErrorMsgEnum;
import it.smi.adex.enums.WithDescription;
import it.smi.adex.exception.AggiornaDBException;
import it.smi.adex.installation.galileoversions.AbstractInstaller;
import it.smi.adex.jobs.ReverseInvoicesIntegrationConfirmJob;
import it.smi.adex.jobs.ReverseInvoicesIntegrationCreateZipJob;
import it.smi.adex.jobs.ReverseInvoicesIntegrationExtractJob;
import it.smi.adex.jobs.ReverseInvoicesIntegrationSendJob;
import it.smi.adex.jobs.ReverseInvoicesIntegrationStatusCheckJob;
import it.smi.adex.jobs.WSCSelector;
import it.smi.adex.preferences.ReverseInvoicesIntegrationSettingsPrefPage;
import it.smi.adex.utils.Annotations;
import it.smi.adex.utils.GestoreWS;
import it.smi.adex.utils.NotifierManager;
import it.smi.adex.utils.PerspectiveNameEnum;
import it.smi.adex.utils.UIUtils;
import it.smi.adex.utils.WebSuiteConnector;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.adex.utils.ixutils.DB;
import it.smi.adex.utils.ixutils.Utils;
import it.smi.adex.utils.reverseinvoicesintegration.ReverseInvoicesIntegrationCustomTooltip;
import it.smi.adex.utils.reverseinvoicesintegration.ReverseInvoicesIntegrationUtils;
import it.smi.adex.views.mapping.AbstractExtensionProvider;
import it.smi.adex.views.mapping.AbstractExtensionView;
import it.smi.adex.widgets.GridWrapper;
import it.smi.adex.widgets.grid.export.GridExportDialog;
import it.smi.adex.xcuploader.XCSuiteConnector;
import it.smi.palmax.connection.ConnectionFactory;
import it.smi.palmax.enums.FilterOperator;
import it.smi.palmax.event.EventManager;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;
import it.smi.palmax.widgets.basic.CCheckBox;

import java.io.File;
import java.math.BigDecimal;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

import javax.event.Event;
import javax.event.Observes;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;
import org.eclipse.e4.xwt.XWT;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.nebula.jface.gridviewer.GridTableViewer;
import org.eclipse.nebula.widgets.formattedtext.DateFormatter;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IPerspectiveListener;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.WorkbenchException;

/**
 * Grid view of reverse-charge invoices. Each row is a SimpleRecord whose STATO code drives its
 * colour, its icons, whether it can be marked, and which actions accept it.
 */
@SuppressWarnings("restriction")
public class ReverseInvoicesIntegrationView extends AbstractExtensionView {

	/**
	 * The movement type the grid is limited to in Galileo mode. getFilterTime derives it from the
	 * two radio buttons, and it is passed to the provider and to the extract and delete jobs.
	 */
	public enum TypeMoviments {
		ACCOUNTINGMOVIMENTS, VATMOVIMENTS
	}

	/**
	 * Workbench identifier of this view.
	 */
	public static final String ID = "it.smi.adex.v.ReverseInvoicesIntegration";
	private static final Logger log = Logger.getLogger(ReverseInvoicesIntegrationView.class);
	/**
	 * Fired after ReverseInvoicesIntegrationFormView.setValLoadData has been given a record, so
	 * the form view reloads from it.
	 */
	private final Event<Annotations.ReverseInvoicesIntegrationFormViewRefreshEvent> event = new Event<Annotations.ReverseInvoicesIntegrationFormViewRefreshEvent>(
			Annotations.ReverseInvoicesIntegrationFormViewRefresh.class);
	/**
	 * Radio buttons looked up by XWT name in createPartControl. They stay null until then, and
	 * getFilterTime treats null as accounting movements.
	 */
	Button accountingMoviments;
	Button vatMoviment;
	/**
	 * Status code that the discard menu item writes to the database. ExtractAction accepts it
	 * alongside "B".
	 */
	private final String R = "R";

	/**
	 * Rows the user has marked in the check column, distinct from the highlighted grid selection.
	 * Only selectRow adds to it, and updateCellAttribute draws each row's check from membership
	 * here. Reloads, filter changes and every action run clear it.
	 */
	private HashSet<SimpleRecord> elementsSelected = new HashSet<SimpleRecord>();
	/**
	 * Scratch set filled by one action run with the rows that pass its checks. It is cloned before
	 * a job is scheduled and then cleared, so the next run starts empty.
	 */
	private final HashSet<SimpleRecord> elementExtract = new HashSet<SimpleRecord>();
	/**
	 * Keys from getKeyElement already taken in the current action run. Only the first record with
	 * a given key reaches elementExtract, and the set is cleared right after the sorting loop.
	 */
	private final HashSet<String> elementFakeKey = new HashSet<String>();
	/**
	 * Rows an action run refused. When it is non-empty the user must confirm before the run goes
	 * on with the accepted rows only.
	 */
	private final HashSet<SimpleRecord> elementError = new HashSet<SimpleRecord>();

	/**
	 * Shared images created once for the class. warningImage loads error.png and errorImage loads
	 * ihigh_obj.gif; the icon drawn for a row depends on which of these updateCellAttribute sets
	 * last.
	 */
	private static final org.eclipse.swt.graphics.Image warningImage = Images.getDescriptor("icons/error.png").createImage();
	private static final org.eclipse.swt.graphics.Image errorImage = Images.getDescriptor("icons/ihigh_obj.gif").createImage();
	private static final org.eclipse.swt.graphics.Image moneyImage = Images.getDescriptor("icons/money_euro.png").createImage();
	private static final org.eclipse.swt.graphics.Image userImage = Images.getDescriptor("icons/user.gif").createImage();

	/**
	 * Field keys used both as grid column identifiers in defineMetadata and as lookup keys on
	 * SimpleRecord.
	 */
	public static final String FLSEL = "FLSEL";
	public static final String DTDOC = "DTDOC";
	/**
	 * Not final and empty until createPartControl assigns NDOCCM or NRDOCM. defineMetadata and
	 * getKeyElement read it, so a key built before that point contains the value stored under "".
	 */
	public static String NRDOC = "";
	public static final String CONTIVA = "CONTIVA";
	public static final String DSCOCP_CONTIVA = "DSCOCP_CONTIVA";
	public static final String TIPODOC = "TIPODOC";
	public static final String DATAFATT = "DATAFATT";
	public static final String TPGI = "TPGI";
	public static final String DESC_TPGI = "DESC_TPGI";
	public static final String DTRG = "DTRG";
	public static final String AAPR = "AAPR";
	public static final String PROGID = "PROGID";
	public static final String NOMEXML = "NOMEXML";
	public static final String STATO = "STATO";
	public static final String CONTO_CONTABILE = "CONT";
	public static final String CONTO_SOSTITUTIVO = "CONS";
	public static final String CAUSALE = "CAUS";
	public static final String DESC_CAUS = "DESC_CAUS";
	public static final String NUMERO_OPERAZIONE = "NONP";

	public static final String FPE_PROGID = "PROGFPE";
	public static final String FPE_PROGFATT = "PROFATFPE";
	public static final String FTX_PROGID = "FTX_PROGID";

	public static final String ID_ESTERNO = "EXTID";
	public static final String PRIVATO = "PAOPRIV";
	public static final String SERVIZIO_TRASMISSIONE = "SERVTRA";
	public static final String NUMERO_FATTURA = "NUMEFATT";
	public static final String ERRORI = "ERRORI";
	public static final String GENERIC_ERROR = "GENERIC_ERROR_EXTRACTOR";
	public static final String DATA_FATTURA_COLLEGATA = "DATACOLL";
	public static final String NUMERO_FATTURA_COLLEGATA = "IDDOCOLL";
	public static final String IDSDI_FATTURA_COLLEGATA = "ITEMCOLL";
	public static final String TESTO = "TESTO";

	private Action openXCAction;
	private Action openExportAction;

	/**
	 * Logical file name. haveCgignRecord resolves it to a qualified table name through SqlLibrary.
	 */
	private static final String CGIGN00F = "CGIGN00F";

	/**
	 * One checkbox per entry of orderedValues, at the same index. Entry 0 stays null outside
	 * Galileo mode, so every loop over it checks for null or skips index 0.
	 */
	private CCheckBox[] checks;
	private Button applyFilterButton;
	private Button applyAndSelectButton;

	/**
	 * Status codes in checkbox order: checkbox i is named chxState(i+1) and filters on
	 * orderedValues[i]. For example, index 5 is "G" and index 8 is "Z".
	 */
	private final String[] orderedValues = new String[] { "B", "T", "R", "A", "V", "G", "M", "C", "Z", "E" };

	/**
	 * Created in createPartControl and cast to ReverseInvoicesIntegrationProvider wherever its
	 * filter or counting methods are needed.
	 */
	private AbstractExtensionProvider provider;
	/**
	 * Selects the Galileo layout: extra DTRG and AAPR columns, the movement radio buttons, the
	 * extract, not-in-Galileo, send and export toolbar actions, and the first status checkbox.
	 */
	private boolean inGalileo;
	private IWorkbenchWindow perspectiveWindow;
	private IPerspectiveListener perspectiveListener;

	/**
	 * The no-argument form opens the view in Galileo mode.
	 */
	public ReverseInvoicesIntegrationView() {
		this(true);
	}

	public ReverseInvoicesIntegrationView(boolean inGalileo) {
		this.inGalileo = inGalileo;
	}

	/**
	 * Reloads the grid, highlights the first row and clears all marks, then pushes that first row
	 * into the form view. The form is not updated when the reload leaves the grid empty.
	 */
	@Override
	protected void ricarica() {
		super.ricarica();
		this.getViewViewer().getGrid().setSelection(0);
		elementsSelected.clear();

		IStructuredSelection ss = (IStructuredSelection) getViewViewer().getSelection();
		if (!ss.isEmpty()) {
			Object[] objs = ss.toArray();
			Object obj = objs[0];
			if (obj instanceof SimpleRecord) {
				SimpleRecord record = (SimpleRecord) obj;
				// The second argument tells the form whether the provider counts more than one
				// equal record, meaning the invoice is duplicated.
				ReverseInvoicesIntegrationFormView.setValLoadData(record, checkIfDuplicatedRecords(record) > 1,inGalileo);
				// update form
				Annotations.ReverseInvoicesIntegrationFormViewRefreshEvent refreshReverseInvoicesIntegrationFormView = new Annotations.ReverseInvoicesIntegrationFormViewRefreshEvent();
				event.fire(refreshReverseInvoicesIntegrationFormView);
			}
		}
	}

	@Override
	public void createPartControl(Composite parent) {
		// Compares the version's string form with V901504 lexicographically. At or after it,
		// documents are numbered in NDOCCM, which defineMetadata types as a string; before it,
		// NRDOCM is typed as a decimal.
		if ((ReverseInvoicesIntegrationUtils.retrievingGalileoVersion().toString()).compareTo(AbstractInstaller.SmiVersion.V901504.toString()) >= 0) {
			NRDOC = "NDOCCM";
		} else {
			NRDOC = "NRDOCM";
		}

		// The provider must exist before changeFilterDate, which casts it and adds or removes the
		// date filter on it.
		provider = new ReverseInvoicesIntegrationProvider(inGalileo);
		// Impostazione data di defaul nei filtri
		changeFilterDate();

		// Toolbar order: notification button, the Discovery XChange link, then the actions added
		// after the popup menu is built.
		IToolBarManager tbm = getViewSite().getActionBars().getToolBarManager();

		// Aggiunta tasto notifiche
		NotifierManager.addNotifyAction(getViewSite());

		tbm.add(new Separator());
		openXCAction = new OpenXCAction();
		tbm.add(openXCAction);
		tbm.add(new Separator());

		// Builds the grid and the XWT context. Every getViewViewer and XWT.findElementByName call
		// below depends on it having run.
		super.createPartControl(parent);

		// Registers the observerEvents methods. dispose removes the registration.
		EventManager.registerObserver(this);
		// May open error dialogs when the transmission service or the extraction folder cannot be
		// reached.
		checkConnection();

		accountingMoviments = (Button) XWT.findElementByName(super.getContext(), "movimenticontabili");
		vatMoviment = (Button) XWT.findElementByName(super.getContext(), "movimentipuraiva");

		// Switching between the movement radio buttons drops all marks and reapplies every filter
		// with the new movement type.
		SelectionListener rdbTimeListener = new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				elementsSelected.clear();
				filterApply();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent event) {

			}
		};

		// Only Galileo mode wires the radio buttons. When the VAT button is not already selected,
		// accounting is selected so that exactly one is chosen.
		if (inGalileo) {
			accountingMoviments.addSelectionListener(rdbTimeListener);
			vatMoviment.addSelectionListener(rdbTimeListener);

			if (!vatMoviment.getSelection())
				accountingMoviments.setSelection(true);
			else
				accountingMoviments.setSelection(false);
		}

		// Holds the perspective's id, not the view's. The listener below compares it with each
		// activated perspective so that only a return to this perspective reloads the form.
		final String thisViewId = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getPerspective().getId();
		perspectiveWindow = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		// When the user comes back to this perspective, the form view is given the currently
		// highlighted row again, because another perspective may have changed what it shows.
		perspectiveListener = new IPerspectiveListener() {
			@Override
			public void perspectiveChanged(IWorkbenchPage page, IPerspectiveDescriptor perspective, String changeId) {
			}

			@Override
			public void perspectiveActivated(IWorkbenchPage page, IPerspectiveDescriptor perspective) {
				IStructuredSelection ss = (IStructuredSelection) getViewViewer().getSelection();
				if (!ss.isEmpty() && thisViewId.equals(perspective.getId())) {
					Object[] objs = ss.toArray();
					Object obj = objs[0];
					if (obj instanceof SimpleRecord) {
						SimpleRecord record = (SimpleRecord) obj;
						ReverseInvoicesIntegrationFormView.setValLoadData(record, checkIfDuplicatedRecords(record) > 1,inGalileo);
						// update form
						Annotations.ReverseInvoicesIntegrationFormViewRefreshEvent refreshReverseInvoicesIntegrationFormView = new Annotations.ReverseInvoicesIntegrationFormViewRefreshEvent();
						event.fire(refreshReverseInvoicesIntegrationFormView);
					}
				}
			}
		};
		// dispose removes this listener from the same window.
		perspectiveWindow.addPerspectiveListener(perspectiveListener);

		// Permetto di poter visualizzare i dati del primo record
		this.getViewViewer().getGrid().setSelection(0);
		// Loads the first row into the form right away, so the form is not empty when the view
		// opens.
		IStructuredSelection ss = (IStructuredSelection) getViewViewer().getSelection();
		if (!ss.isEmpty()) {
			Object[] objs = ss.toArray();
			Object obj = objs[0];
			if (obj instanceof SimpleRecord) {
				SimpleRecord record = (SimpleRecord) obj;
				ReverseInvoicesIntegrationFormView.setValLoadData(record, checkIfDuplicatedRecords(record) > 1,inGalileo);
				// update form
				Annotations.ReverseInvoicesIntegrationFormViewRefreshEvent refreshReverseInvoicesIntegrationFormView = new Annotations.ReverseInvoicesIntegrationFormViewRefreshEvent();
				event.fire(refreshReverseInvoicesIntegrationFormView);
			}
		}

		// Context menu for highlighted rows. The menuShown listener further down recomputes which
		// of its items are enabled each time it opens.
		Menu menuPopup = new Menu(getViewViewer().getControl());
		getViewViewer().getControl().setMenu(menuPopup);

		final MenuItem popupSel = new MenuItem(menuPopup, SWT.NONE);
		popupSel.setText(Messages.seleziona);
		popupSel.setImage(Images.get("icons/visible.gif"));
		popupSel.addSelectionListener(new SelectionListener() {

			public void widgetSelected(SelectionEvent e) {
				IStructuredSelection ss = (IStructuredSelection) getViewViewer().getSelection();
				Object[] objs = ss.toArray();
				for (Object obj : objs) {
					SimpleRecord rec = (SimpleRecord) obj;
					// selectRow silently skips rows that cannot be marked because of their status
					// or a duplicate. The update call then repaints the check column for the whole
					// highlighted set.
					selectRow(rec, true);
				}
				getViewViewer().update(objs, null);
			}

			public void widgetDefaultSelected(SelectionEvent e) {

			}
		});

		final MenuItem popupDes = new MenuItem(menuPopup, SWT.NONE);
		popupDes.setText(Messages.deseleziona);
		popupDes.setImage(Images.get("icons/invisible.gif"));
		popupDes.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				IStructuredSelection ss = (IStructuredSelection) getViewViewer().getSelection();
				Object[] objs = ss.toArray();
				for (Object obj : objs) {
					// Unmarking only removes the row from elementsSelected. The repaint then
					// clears its check, because updateCellAttribute draws checks from that set.
					elementsSelected.remove(obj);
				}
				getViewViewer().update(objs, null);
			}

			public void widgetDefaultSelected(SelectionEvent e) {

			}
		});

		final MenuItem popupZip = new MenuItem(menuPopup, SWT.NONE);
		popupZip.setText(Messages.confermafatturaperinviomanuale);
		popupZip.setImage(Images.get("icons/file_change.gif"));
		popupZip.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				// After the warning is accepted, only highlighted rows in status "Z" go to the zip
				// job, and any other highlighted rows are dropped. The menu enables this item only
				// when the first highlighted row is "Z".
				MessageBox mb = new MessageBox(getViewViewer().getGrid().getShell(), SWT.ICON_WARNING | SWT.OK | SWT.CANCEL);
				mb.setText(getTitle());
				mb.setMessage(Messages.messaggioperconfermafatturaperinviomanuale);
				int resultDialog = mb.open();
				if (resultDialog == SWT.OK) {
					String msg = Messages.confermafatturaperinviomanuale;

					IStructuredSelection sel = (IStructuredSelection) getViewViewer().getSelection();

					ArrayList<SimpleRecord> list = new ArrayList<SimpleRecord>();
					for (Object elem : sel.toList()) {
						SimpleRecord sr = (SimpleRecord) elem;
						if (sr.get(ReverseInvoicesIntegrationView.STATO).equals("Z")) {
							list.add(sr);
						}
					}

					new ReverseInvoicesIntegrationCreateZipJob(msg + "...", getViewViewer(), list).schedule();
				}
			}

			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

		final MenuItem popupCheckYellow = new MenuItem(menuPopup, SWT.NONE);
		popupCheckYellow.setText(Messages.confermamanualefatture);
		popupCheckYellow.setImage(userImage);
		popupCheckYellow.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Only highlighted rows in status "G" go to the manual-confirmation job. No dialog
				// is shown before it is scheduled.
				IStructuredSelection sel = (IStructuredSelection) getViewViewer().getSelection();

				ArrayList<SimpleRecord> list = new ArrayList<SimpleRecord>();
				for (Object elem : sel.toList()) {
					SimpleRecord sr = (SimpleRecord) elem;
					if (sr.get(ReverseInvoicesIntegrationView.STATO).equals("G"))
						list.add(sr);
				}

				new ReverseInvoicesIntegrationConfirmJob(Messages.confermamanualefatture + "...", getViewViewer(), list).schedule();

			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {

			}
		});

		final MenuItem popupDiscard = new MenuItem(menuPopup, SWT.NONE);
		popupDiscard.setText(Messages.rifiutomanualefattura);
		popupDiscard.setImage(Images.get("icons/docerror.png"));
		popupDiscard.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// After confirmation, each highlighted row is set to status R by its PROGID. A
				// failed update is logged and the loop continues with the next row, and the grid
				// is reloaded once at the end. The menu enables this item only for a single "V"
				// row with an empty external id.
				if (UIUtils.getConfirmQuestionMessage(getTitle(), Messages.confermarifiutofattura)) {
					IStructuredSelection ss = (IStructuredSelection) getViewViewer().getSelection();
					Object[] objs = ss.toArray();
					for (Object obj : objs) {
						SimpleRecord rec = (SimpleRecord) obj;
						try {
							DB.updateStatus(R, rec.getBigDecimal(PROGID).intValue());
						} catch (AggiornaDBException x) {
							log.error("Errore in aggiornamento stato a rifiutata:" + x.getMessage(), x);
						}
					}
					ricarica();
				}

			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

		final MenuItem popupCheckPendingInvoiceStatus = new MenuItem(menuPopup, SWT.NONE);
		popupCheckPendingInvoiceStatus.setText(Messages.verificastatofatturainpending);
		popupCheckPendingInvoiceStatus.setImage(Images.get("icons/gear_replace.png"));
		popupCheckPendingInvoiceStatus.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Works on the first highlighted row only. The menu enables it only when a single
				// pending row is highlighted.
				IStructuredSelection ss = (IStructuredSelection) getViewViewer().getSelection();
				Object[] objs = ss.toArray();

				SimpleRecord record = (SimpleRecord) objs[0];
				Boolean isOk;
				String dettaglio = "";
				try {

					// The connector is chosen by the row's transmission-service value and tested
					// before use. On failure, a dialog shows the exception message (or nothing
					// when the test simply returned false) followed by the standard text, and no
					// status check is made.
					WebSuiteConnector wsc = WSCSelector.getWSC((String) record.get(SERVIZIO_TRASMISSIONE));

					try {
						isOk = wsc.testConnection();
					} catch (Exception e1) {
						isOk = false;
						e1.printStackTrace();
						dettaglio = e1.getMessage();
					}

					if (!isOk) {
						MessageDialog.openError(getViewViewer().getGrid().getShell(), Messages.testconnettivita, dettaglio
								+ Messages.impossibilecontattareilservizioditrasmissione);
						return;
					}
					// PROGID goes through its string form to an int: a BigDecimal 42 becomes "42"
					// and then 42. A value with a fraction would throw, and the outer catch logs
					// it.
					int id = Integer.valueOf(String.valueOf(record.get(PROGID)));
					wsc.checkStatusInvoiceToIntegration(id, (String) record.get(NOMEXML), (String) record.get(ID_ESTERNO),
							(String) record.get(NUMERO_FATTURA), false);
					ricarica();
				} catch (Exception e1) {
					log.error("Errore in verifica stato Pending: " + e1);
				}

			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

		final MenuItem popupExportError = new MenuItem(menuPopup, SWT.NONE);
		popupExportError.setText(Messages.esportadettaglioerrorixml);
		popupExportError.setImage(Images.get("icons/export.gif"));
		popupExportError.addSelectionListener(new SelectionListener() {

			public void widgetSelected(SelectionEvent e) {

				// Exports the error detail of the first highlighted row. TDXX documents are
				// refused with a dialog, and only rows in status "E" produce an export.
				IStructuredSelection ss = (IStructuredSelection) getViewViewer().getSelection();
				Object[] objs = ss.toArray();
				SimpleRecord elem = (SimpleRecord) objs[0];

				if (elem.getString(TIPODOC).trim().equals(DocumentTypeReverseChargeEnum.TDXX.getValue())) {
					MessageDialog.openError(getViewViewer().getGrid().getShell(), getTitle(), Messages.msgfunzionenoneseguibile + ": "
							+ Messages.msgerroretipodocumento);
					return;
				}

				// PRIVATO equal to "R" selects the private web-service handler. zippa then
				// receives the row's PROGID as an int.
				boolean isPrivate = elem.get(PRIVATO).equals("R");
				String status = (String) elem.get(STATO);
				if (status.equals("E")) {
					try {
						GestoreWS ges = WSCSelector.getWS(isPrivate);
						ges.zippa(((BigDecimal) elem.get(PROGID)).intValue(), true);
					} catch (Exception x) {
						log.error(Messages.esportadettaglioerrorixml + ": " + x);
						x.printStackTrace();
					}
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

		final MenuItem popupExportData = new MenuItem(menuPopup, SWT.NONE);
		popupExportData.setText(Messages.esportadati);
		popupExportData.setImage(Images.get("icons/export.gif"));
		popupExportData.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Opens the generic grid-export dialog over the rows currently in the viewer.
				GridExportDialog exportDialog = new GridExportDialog(GridWrapper.get(getViewViewer()), false);
				exportDialog.open();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {

			}
		});

		// Remaining toolbar order: extract (Galileo only), preview, the not-in-Galileo perspective
		// and real send (both Galileo only), delete, status check, and export (Galileo only). Ids
		// set in each action's constructor let later code find them.
		tbm.add(new Separator());
		if (inGalileo) {
			tbm.add(new ExtractAction());
			tbm.add(new Separator());
		}
		tbm.add(new SendAction(true));
		tbm.add(new Separator());
		if (inGalileo) {
			tbm.add(new OpenNotInGalileoDocumentsAction());
			tbm.add(new Separator());
			tbm.add(new SendAction(false));
			tbm.add(new Separator());
		}
		tbm.add(new DeleteAction());
		tbm.add(new Separator());

		tbm.add(new CheckStatusAction());
		tbm.add(new Separator());

		if (inGalileo) {
			openExportAction = new OpenExportAction();
			tbm.add(openExportAction);
		}
		tbm.add(new Separator());

		// The status-check button is shown only when the private service is in use. refreshLegenda
		// applies the same rule again whenever settings change.
		tbm.find("checkStatus")
				.setVisible(ReverseInvoicesIntegrationUtils.isPrivate() && SettingsUtils.getInstance().useFatturaServicePrivati());

		menuPopup.addMenuListener(new MenuListener() {

			@Override
			public void menuShown(MenuEvent e) {
				// With nothing highlighted the menu is hidden. With several rows highlighted, mark
				// and unmark stay enabled and the three single-row items are disabled. With one
				// row, each item follows that row's status.
				IStructuredSelection ss = (IStructuredSelection) getViewViewer().getSelection();
				Object[] objs = ss.toArray();

				if (objs.length == 0) {
					menuPopup.setVisible(false);
				} else {
					SimpleRecord sr = (SimpleRecord) objs[0];
					if (objs.length > 1) {
						popupSel.setEnabled(true);
						popupDes.setEnabled(true);
						popupExportError.setEnabled(false);
						popupCheckPendingInvoiceStatus.setEnabled(false);
						popupDiscard.setEnabled(false);
					} else {
						// Disabilitare selezione record con errori di duplicati
						if (isCheckNotSelected(sr, sr.getString(STATO).trim())) {
							popupSel.setEnabled(false);
							popupDes.setEnabled(false);
						} else {
							popupSel.setEnabled(true);
							popupDes.setEnabled(true);
						}

						popupCheckPendingInvoiceStatus.setEnabled(isPending(sr));
						// Error export is offered only for status "E" rows whose error is not
						// flagged as generic. The flag is read as a Boolean.
						popupExportError.setEnabled(String.valueOf(sr.get(STATO)).trim().equals("E") && !((Boolean) sr.get(GENERIC_ERROR)));
						popupDiscard.setEnabled(String.valueOf(sr.get(STATO)).trim().equals("V")
								&& sr.get(ID_ESTERNO).toString().trim().equals(""));

					}

					// These two items follow the status of the first highlighted row even when
					// several are highlighted. Their handlers filter each row again.
					popupCheckYellow.setEnabled(sr.get(STATO).equals("G"));
					popupZip.setEnabled(sr.get(STATO).equals("Z"));
				}

			}

			@Override
			public void menuHidden(MenuEvent e) {
			}

		});

		// Each change of the highlighted row reloads the form view with that row and its duplicate
		// flag.
		this.getViewViewer().getGrid().addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent event) {
				IStructuredSelection ss = (IStructuredSelection) getViewViewer().getSelection();
				if (!ss.isEmpty()) {
					Object obj = ss.toArray()[0];
					if (obj instanceof SimpleRecord) {
						SimpleRecord record = (SimpleRecord) obj;
						ReverseInvoicesIntegrationFormView.setValLoadData(record, checkIfDuplicatedRecords(record) > 1,inGalileo);
						// update form
						Annotations.ReverseInvoicesIntegrationFormViewRefreshEvent refreshReverseInvoicesIntegrationFormView = new Annotations.ReverseInvoicesIntegrationFormViewRefreshEvent();
						ReverseInvoicesIntegrationView.this.event.fire(refreshReverseInvoicesIntegrationFormView);
					}
				}

			}

			@Override
			public void widgetDefaultSelected(SelectionEvent event) {

			}
		});

		// Installs row tooltips. Their content depends on the Galileo mode.
		ReverseInvoicesIntegrationCustomTooltip.enableFor(getViewViewer(),inGalileo);

		// Apply button. Clicking it drops all marks and refilters. setFilterApplied disables it
		// after a filter is applied, and any status checkbox change enables it again.
		applyFilterButton = (Button) XWT.findElementByName(super.getContext(), "applyFilterButton");
		applyFilterButton.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent event) {
				elementsSelected.clear();
				filterApply();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent event) {

			}
		});

		// Applies the filters and then marks every row that can be marked. It fetches all pages
		// until the provider reports end of data, so rows beyond the first page are included, and
		// refreshes before it reads the table items.
		applyAndSelectButton = (Button) XWT.findElementByName(super.getContext(), "applyAndSelectButton");
		applyAndSelectButton.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				elementsSelected.clear();
				filterApply();

				while (!provider.isEof()) {
					provider.fetch();
				}
				getViewViewer().refresh();
				for (int i = 0; i < getViewViewer().getTable().getItems().length; i++) {
					SimpleRecord sr = (SimpleRecord) getViewViewer().getTable().getItem(i).getData();
					selectRow(sr, true);
				}
				getViewViewer().getGrid().setTopIndex(0);
				getViewViewer().refresh();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent event) {

			}
		});

		// Shared handler for the status checkboxes. Ctrl-click selects all visible boxes, and
		// Shift-click clears all of them and selects only this one. A box with CHK_POS data copies
		// its own state onto the box at that index.
		SelectionAdapter stateSelectionAdapter = new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				CCheckBox chx = (CCheckBox) e.widget;
				if ((e.stateMask & SWT.CTRL) != 0)
					selectAllCheck();
				else if ((e.stateMask & SWT.SHIFT) != 0) {
					deselectAllCheck();
					chx.setSelection(true);
				}
				setFilterApplied(false);
				Integer pos = (Integer) chx.getData("CHK_POS");
				if (pos != null)
					checks[pos].setSelection(chx.getSelection());
			}
		};

		// Finds the index of "Z", which is 8. The == test works here because both sides are string
		// literals, which Java interns to one object.
		int zPos = 0;
		for (int i = 0; i < orderedValues.length; i++) {
			if (orderedValues[i] == "Z") {
				zPos = i;
				break;
			}
		}

		// Builds the checkbox array from the XWT widgets chxState1..chxState10. In non-Galileo
		// mode index 0 is skipped and stays null.
		checks = new CCheckBox[orderedValues.length];
		for (int i = 0; i < orderedValues.length; i++) {
			if (inGalileo || i != 0) {
				final CCheckBox chx = ((CCheckBox) XWT.findElementByName(super.getContext(), "chxState" + (i + 1)));
				// The "G" box (index 5) gets CHK_POS 8, so toggling it sets the "Z" box to the
				// same state. Filtering on "G" therefore also includes "Z".
				if (orderedValues[i] == "G") {
					chx.setData("CHK_POS", zPos);
				}
				chx.addSelectionListener(stateSelectionAdapter);
				chx.setToolTipText(Messages.ittooltipcheck);
				checks[i] = chx;
				Label lbl = ((Label) XWT.findElementByName(super.getContext(), "lblState" + (i + 1)));
				lbl.setToolTipText(Messages.ittooltipcheck);
				// Clicking a status label behaves like clicking its box. A plain click toggles it,
				// and Ctrl and Shift work as in the checkbox handler.
				lbl.addMouseListener(new MouseAdapter() {
					@Override
					public void mouseDown(MouseEvent e) {

						if ((e.stateMask & SWT.CTRL) != 0)
							selectAllCheck();
						else if ((e.stateMask & SWT.SHIFT) != 0) {
							deselectAllCheck();
							chx.setSelection(true);
						} else
							chx.setSelection(!chx.getSelection());
						setFilterApplied(false);
						Integer pos = (Integer) chx.getData("CHK_POS");
						if (pos != null)
							checks[pos].setSelection(chx.getSelection());
					}
				});
			}
		}
		// Order matters: refreshLegenda sets which boxes are visible and selected,
		// recalcStateFilter turns them into the STATO filter, and only then does setting the
		// content provider load the rows.
		refreshLegenda();
		recalcStateFilter();
		this.getViewViewer().setContentProvider(provider);
	}

	@Override
	protected void defineMetadata() {
		// Check column. It is the only editable column, and its default is false.
		new ColumnBuilder(FLSEL).withTitle(Messages.selezione).withDataType(	DataType.BOOL).withDefaulObjcet(false).isEditable().isNotLoadable().withColumnWidth(80).add();
		new ColumnBuilder(DTDOC).withTitle(Messages.datadocumento).withDataType(DataType.DATE).withDefaulObjcet(null).isIdentity().withColumnWidth(140).add();
		// The document-number column follows the same version test as createPartControl. At or
		// after V901504 it is a string with an empty default; before that it is a decimal
		// defaulting to zero.
		ColumnBuilder documentNumber= new ColumnBuilder(NRDOC).withTitle(Messages.numerodocumento).isIdentity().withColumnWidth(160);
		if ((ReverseInvoicesIntegrationUtils.retrievingGalileoVersion().toString()).compareTo(AbstractInstaller.SmiVersion.V901504.toString()) >= 0) {
			documentNumber.withDataType(DataType.STRING).withDefaulObjcet("").add();
		} else {
			documentNumber.withDataType(DataType.DECIMAL).withDefaulObjcet(BigDecimal.ZERO).add();
		}
		// Registration date and operation year columns exist only in Galileo mode.
		if (inGalileo)
			new ColumnBuilder(DTRG).withTitle(Messages.dataregistrazione).withDataType(DataType.DATE).withDefaulObjcet(null).withColumnWidth(140).add();
		new ColumnBuilder(CONTIVA).withTitle(Messages.conto).withDataType(DataType.STRING).withDefaulObjcet("").withColumnWidth(100).add();
		new ColumnBuilder(DSCOCP_CONTIVA).withTitle(Messages.descrizioneconto).withDataType(DataType.STRING).withDefaulObjcet("").withColumnWidth(250).add();
		new ColumnBuilder(TIPODOC).withTitle(Messages.tipodocumento).withDataType(DataType.STRING).withDefaulObjcet("").withColumnWidth(140).add();
		new ColumnBuilder(TPGI).withTitle(Messages.registroiva).withDataType(DataType.STRING).withDefaulObjcet("").withColumnWidth(100).isIdentity().add();
		new ColumnBuilder(DESC_TPGI).withTitle(Messages.descrizioneregistroiva).withDataType(DataType.STRING).withDefaulObjcet("").withColumnWidth(200).add();
		if (inGalileo)
			new ColumnBuilder(AAPR).withTitle(Messages.annooperazione).withDataType(DataType.STRING).withDefaulObjcet("").withColumnWidth(140).add();
		new ColumnBuilder(CAUSALE).withTitle(Messages.causale).withDataType(DataType.STRING).withDefaulObjcet("").withColumnWidth(100).isIdentity().add();
		new ColumnBuilder(DESC_CAUS).withTitle(Messages.descrizionecausale).withDataType(DataType.STRING).withDefaulObjcet("").withColumnWidth(200).add();

		new ColumnBuilder(PROGID).withTitle(Messages.idtransazione).withDataType(DataType.DECIMAL).withDefaulObjcet(BigDecimal.ZERO).withColumnWidth(120).add();
		new ColumnBuilder(NOMEXML).withTitle(Messages.nomefile).withDataType(DataType.STRING).withDefaulObjcet("").withColumnWidth(200).add();
		// Status code column read by nearly every method of the view. Its width of 50 is fixed
		// here like the other work fields.
		new ColumnBuilder(STATO).withTitle(Messages.stato).withDataType(DataType.STRING).withDefaulObjcet("").withColumnWidth(50).isWorkfield().add();
		new ColumnBuilder(CONTO_CONTABILE).withTitle(Messages.conto).withDataType(DataType.STRING).withDefaulObjcet("").withColumnWidth(50).isWorkfield().isIdentity().add();
		new ColumnBuilder(CONTO_SOSTITUTIVO).withTitle(Messages.conto).withDataType(DataType.STRING).withDefaulObjcet("").withColumnWidth(50).isWorkfield().isIdentity().add();
		new ColumnBuilder(NUMERO_OPERAZIONE).withTitle(Messages.numerooperazione).withDataType(DataType.DECIMAL).withDefaulObjcet(BigDecimal.ZERO).withColumnWidth(50).isWorkfield().add();
		new ColumnBuilder(ID_ESTERNO).withTitle(Messages.idesterno).withDataType(DataType.STRING).withDefaulObjcet("").withColumnWidth(160).isWorkfield().add();
		new ColumnBuilder(FPE_PROGID).withTitle(Messages.progressivo).withDataType(DataType.DECIMAL).withDefaulObjcet(BigDecimal.ZERO).withColumnWidth(50).isWorkfield().add();
		new ColumnBuilder(FPE_PROGFATT).withTitle(Messages.progressivofattura).withDataType(DataType.DECIMAL).withDefaulObjcet(BigDecimal.ZERO).withColumnWidth(50).isWorkfield().add();
		new ColumnBuilder(PRIVATO).withTitle(Messages.privato).withDataType(DataType.STRING).withDefaulObjcet("").withColumnWidth(100).isWorkfield().add();
		new ColumnBuilder(SERVIZIO_TRASMISSIONE).withTitle(Messages.servizioditrasmissione).withDataType(DataType.STRING).withDefaulObjcet("").withColumnWidth(100).isWorkfield().add();
		new ColumnBuilder(NUMERO_FATTURA).withTitle(Messages.numerofattura).withDataType(DataType.STRING).withDefaulObjcet("").withColumnWidth(100).isWorkfield().add();
		// Invoice date held as a decimal. SendAction takes the first four characters of its string
		// form as the year for haveCgignRecord.
		new ColumnBuilder(DATAFATT).withTitle(Messages.datafattura).withDataType(DataType.DECIMAL).withDefaulObjcet(BigDecimal.ZERO).withColumnWidth(120).isWorkfield().add();
		new ColumnBuilder(ERRORI).withTitle(Messages.errore).withDataType(DataType.BOOL).withDefaulObjcet(false).withColumnWidth(120).isWorkfield().add();
		new ColumnBuilder(GENERIC_ERROR).withTitle(Messages.errore).withDataType(DataType.BOOL).withDefaulObjcet(false).withColumnWidth(120).isWorkfield().add();
		// Zero-width column holding the message text. SendAction compares it with known error
		// descriptions to refuse rows.
		new ColumnBuilder(TESTO).withTitle("").withDataType(DataType.STRING).withDefaulObjcet("").withColumnWidth(0).isWorkfield().add();
		new ColumnBuilder(DATA_FATTURA_COLLEGATA).withTitle(Messages.datafattura).withDataType(DataType.DATE).withDefaulObjcet(false).withColumnWidth(120).isWorkfield().add();
		new ColumnBuilder(NUMERO_FATTURA_COLLEGATA).withTitle(Messages.numerofattura).withDataType(DataType.STRING).withDefaulObjcet("").withColumnWidth(120).isWorkfield().add();
		new ColumnBuilder(IDSDI_FATTURA_COLLEGATA).withTitle(Messages.idsdi).withDataType(DataType.STRING).withDefaulObjcet("").withColumnWidth(120).isWorkfield().add();
		
	}

	/**
	 * Asks the base view to select the first record after loading.
	 */
	@Override
	public boolean isSelectFirstRecordActive() {
		return true;
	}

	/**
	 * Paints the check column of a row from its status. The background colour, icon, checked state
	 * and grayed state are all set on the FLSEL column index. The TIPODOC cell gets an error icon
	 * for TD99 documents.
	 */
	@Override
	public void updateCellAttribute(SimpleRecord element, int position, ViewerCell cell) {
		super.updateCellAttribute(element, position, cell);
		Color color = null;
		Image image = null;
		Boolean grayed = false;

		if (element.getMetadata().getMetadata(FLSEL).getFullFieldName().equals(FLSEL)) {

			// Status-to-look mapping: T light blue; A orange and grayed; E light blue with
			// warning; R red, with warning when ERRORI is set; V green, with money icon when
			// ERRORI is set and grayed once sent; C green with money, grayed; M green, grayed,
			// with user icon when ERRORI is set; G gold with warning, grayed; Z gold, grayed. Any
			// other code gets no colour or icon.
			switch (element.getString(STATO)) {
			case "T":
				color = Colors.get("ADD8E6");
				break;

			case "A":
				color = Colors.get("FF7F00");
				grayed = true;
				break;

			case "E":
				color = Colors.get("ADD8E6");
				image = warningImage;
				break;
			case "R":
				color = Colors.get("FF0000");
				if ((Boolean) element.get(ERRORI))
					image = warningImage;
				break;
			case "V":
				color = Colors.get("32CD32");
				if ((Boolean) element.get(ERRORI))
					image = moneyImage;
				if (isSent(element.get(ID_ESTERNO)))
					grayed = true;
				break;
			case "C":
				color = Colors.get("32CD32");
				image = moneyImage;
				grayed = true;
				break;
			case "M":
				if ((Boolean) element.get(ERRORI))
					image = userImage;
				color = Colors.get("32CD32");
				grayed = true;
				break;
			case "G":
				image = warningImage;
				color = Colors.get("FFD700");
				grayed = true;
				break;
			case "Z":
				color = Colors.get("FFD700");
				grayed = true;
				break;
			default:
				break;
			}

			// Each later setImage replaces the icon set before it. So a pending row shows
			// errorImage, a duplicated row also shows errorImage, and a row with a job message
			// ends with warningImage over all of these.
			cell.getViewerRow().setBackground(element.getMetadata().getMetadataIndex(FLSEL), color);
			cell.getViewerRow().setImage(element.getMetadata().getMetadataIndex(FLSEL), image);
			if (isPending(element)) {
				cell.getViewerRow().setImage(element.getMetadata().getMetadataIndex(FLSEL), errorImage);
			}

			((GridItem) cell.getItem()).setChecked(element.getMetadata().getMetadataIndex(FLSEL), elementsSelected.contains(element));

			// The provider counts records equal to this one. A count above 1 marks a duplicate,
			// which also makes the row grayed below.
			if (checkIfDuplicatedRecords(element) > 1) {
				cell.getViewerRow().setImage(element.getMetadata().getMetadataIndex(FLSEL), errorImage);
			}

			// Static maps filled by the jobs. The extract and status-check maps are keyed by
			// getKeyElement strings, while the send map is keyed by the record itself.
			HashMap<String, String> messagesExtractionDelete = ReverseInvoicesIntegrationExtractJob.getMessages();
			HashMap<SimpleRecord, String> errorsSend = ReverseInvoicesIntegrationSendJob.getErrors();
			HashMap<String, String> errorsStatusCheck = ReverseInvoicesIntegrationStatusCheckJob.getErrors();

			if (messagesExtractionDelete.containsKey(getKeyElement(element)) || errorsSend.containsKey(element)
					|| errorsStatusCheck.containsKey(getKeyElement(element))) {
				cell.getViewerRow().setImage(element.getMetadata().getMetadataIndex(FLSEL), warningImage);
			}

			if (!grayed) {
				grayed = checkIfDuplicatedRecords(element) > 1;
			}

			((GridItem) cell.getItem()).setGrayed(grayed);

		}
		
		// Shows the error icon on the document-type cell only for TD99. Otherwise it clears the
		// icon, so reused grid rows do not keep a stale one.
		if (element.getMetadata().getMetadata(TIPODOC).getFullFieldName().equals(TIPODOC)) {
			Object valueTypeDoc=element.get(TIPODOC);
			if (valueTypeDoc!=null && valueTypeDoc.toString().trim().equals(DocumentTypeReverseChargeEnum.TD99.getValue())) {
				cell.getViewerRow().setImage(element.getMetadata().getMetadataIndex(TIPODOC), errorImage);
			}else{
				cell.getViewerRow().setImage(element.getMetadata().getMetadataIndex(TIPODOC), null);
			}
		}
	}

	/**
	 * A row is pending when its status is "A" and its external id is null, "PENDING" or blank. For
	 * example, "A" with id "  " is pending, while "A" with id "X1" is not.
	 */
	private boolean isPending(SimpleRecord elem) {
		String extID = (String) elem.get(ID_ESTERNO);
		if (elem.get(STATO).equals("A") && (extID == null || extID.equals("PENDING") || extID.trim().isEmpty())) {
			return true;
		}
		return false;
	}

	/**
	 * Number of provider records equal to this one. 1 means unique, and more than 1 means
	 * duplicated.
	 */
	public int checkIfDuplicatedRecords(SimpleRecord element) {
		return ((ReverseInvoicesIntegrationProvider) provider).countEqualRecord(element);
	}

	/**
	 * The view is read-only, so no cell editor or mapping description is supplied.
	 */
	@Override
	protected EditingSupport getMapEditingSupport(GridTableViewer viewer, int idxCol, AbstractExtensionProvider abstractExtensionProvider) {
		return null;
	}

	@Override
	protected WithDescription getMappingDescription(String val) {
		return null;
	}

	@Override
	public AbstractExtensionProvider getProvider() {
		return provider;
	}

	@Override
	protected boolean isDeletable() {
		return false;
	}

	/**
	 * perspectiveListener is null only when createPartControl did not get far enough to add it. In
	 * that case there is nothing to remove from the window.
	 */
	@Override
	public void dispose() {
		// Matches registerObserver and addPerspectiveListener in createPartControl.
		EventManager.removeObserver(this);
		if (perspectiveListener != null)
			perspectiveWindow.removePerspectiveListener(perspectiveListener);
		super.dispose();
	}

	@Override
	protected boolean checkData() {
		return false;
	}

	@Override
	protected boolean isReadOnly() {
		return true;
	}

	/**
	 * Opens the Discovery XChange portal in an external browser. It is enabled only when the
	 * private service is in use and a non-blank XC user is configured. The CheckXml event
	 * re-evaluates this.
	 */
	class OpenXCAction extends Action {
		public OpenXCAction() {
			setId("Discovery-XChange");
			setImageDescriptor(Images.getDescriptor("icons/discoveryXC.png"));
			setToolTipText(Messages.portalediscoveryxchange);
		}

		public void run() {
			openDiscoveryXC();
		}

		@Override
		public boolean isEnabled() {
			boolean enabled = ReverseInvoicesIntegrationUtils.isPrivate() && SettingsUtils.getInstance().useFatturaServicePrivati();
			String userXC = SettingsUtils.getInstance().getUserXc();

			if (enabled && userXC != null && (!userXC.trim().isEmpty())) {
				return true;
			}

			return false;
		}

	}

	/**
	 * Opens the export-parameters dialog. It is always enabled, and it is added to the toolbar
	 * only in Galileo mode.
	 */
	class OpenExportAction extends Action {
		public OpenExportAction() {
			setId("Discovery-XChange");
			setImageDescriptor(Images.getDescriptor("icons/export.gif"));
			setToolTipText(Messages.esporta);
		}

		public void run() {
			ReverseInvoicesIntegrationExportParametersDialog openDialog = new ReverseInvoicesIntegrationExportParametersDialog(getViewSite().getShell());
			openDialog.open();
		}

		@Override
		public boolean isEnabled() {
			return true;
		}

	}

	/**
	 * Extracts the marked invoices. An expired module license blocks it with a message. Only
	 * marked rows in status "B" or R are accepted, and nothing happens when no row is marked.
	 */
	class ExtractAction extends Action {
		public ExtractAction() {
			setId("extract");
			setImageDescriptor(Images.getDescriptor("icons/arrow_join.png"));
			setToolTipText(Messages.estraifatture);
		}

		public void run() {

			if (ReverseInvoicesIntegrationUtils.isModuleExpired()) {
				MessageDialog.openInformation(getViewViewer().getGrid().getShell(), getTitle(),
						Messages.licenzascadutafunzionenoneeseguibilecontrollarelepreferenze);
				return;
			}

			if (!elementsSelected.isEmpty()) {

				for (SimpleRecord record : elementsSelected) {
					// Example: marked rows with keys K1 in status B, K1 in status R, and K2 in
					// status V. The first row is accepted, the second is skipped as a duplicate
					// key, and the third goes to elementError and triggers the confirmation.
					if (record.get(STATO).equals("B") || (record.get(STATO).equals(R))) {
						String key = getKeyElement(record);
						if (!elementFakeKey.contains(key)) {
							elementFakeKey.add(key);
							elementExtract.add(record);
						}
					} else {
						elementError.add(record);
					}
				}
				elementFakeKey.clear();
				// With no refused rows the extraction starts at once. Otherwise the user decides
				// whether to go on with the accepted rows; declining clears both scratch sets and
				// keeps the marks.
				if ((elementError.size() == 0) || UIUtils.getConfirmQuestionMessage(getTitle(), Messages.sonostatesceltedellerighechenonsipossonoestrarre)) {
					Object[] objs = elementsSelected.toArray();
					elementsSelected.clear();
					getViewViewer().update(objs, null);

					// The shared set is cleared right after this and reused by the next action,
					// while the job runs later. The job therefore gets its own copy.
					@SuppressWarnings("unchecked")
					HashSet<SimpleRecord> cp = (HashSet<SimpleRecord>) elementExtract.clone();
					elementExtract.clear();
					elementError.clear();

					// true selects extraction mode; DeleteAction schedules the same job with
					// false. The movement type limits what the job works on.
					new ReverseInvoicesIntegrationExtractJob("Estrazione fatture...", getViewViewer(), cp, true, getFilterTime()).schedule();
				} else {
					elementError.clear();
					elementExtract.clear();
				}
			}
		}
	}

	/**
	 * Deletes the extracted data of the marked invoices through the extract job in delete mode. A
	 * row with an assigned invoice number is accepted only when a previously discarded document
	 * can be found for it. getLastDocumentDiscarded failing leaves lastDiscarded at zero, so such
	 * a row is refused.
	 */
	class DeleteAction extends Action {
		public DeleteAction() {
			setId("delete");
			setImageDescriptor(Images.getDescriptor("icons/cross.png"));
			setToolTipText(Messages.elimina);
		}

		public void run() {
			if (!elementsSelected.isEmpty()) {

				for (SimpleRecord record : elementsSelected) {
					BigDecimal lastDiscarded=BigDecimal.ZERO;

					try {
						lastDiscarded= ReverseInvoicesIntegrationUtils.getLastDocumentDiscarded(record);
					} catch (Exception e) {
						log.error("Errore in recupero nuovo progid per documento da ripristinare.");
					}
					
					// Example: invoice number "15" with no discarded document (zero) is refused.
					// The same number with a non-zero discarded id continues to the status checks
					// below.
					if(!record.get(ReverseInvoicesIntegrationView.NUMERO_FATTURA).equals(Messages.nonattribuito) && lastDiscarded.compareTo(BigDecimal.ZERO)==0) {
						elementError.add(record);
					}
					else 
					if (record.get(STATO).equals("T") || record.get(STATO).equals("E")) {
						String key = getKeyElement(record);
						if (!elementFakeKey.contains(key)) {
							elementFakeKey.add(key);
							elementExtract.add(record);
						}
					} else {
						if (isSent(record.get(ID_ESTERNO)))
							elementError.add(record);
						else if (record.get(STATO).equals("V"))
							elementExtract.add(record);
						else
							elementError.add(record);

					}
				}
				elementFakeKey.clear();

				if ((elementError.size() == 0) || UIUtils.getConfirmQuestionMessage(getTitle(), Messages.sonostatesceltedellefatturechenonsipossonoeliminare)) {
					Object[] objs = elementsSelected.toArray();
					elementsSelected.clear();
					getViewViewer().update(objs, null);

					@SuppressWarnings("unchecked")
					HashSet<SimpleRecord> cp = (HashSet<SimpleRecord>) elementExtract.clone();
					elementExtract.clear();
					elementError.clear();

					new ReverseInvoicesIntegrationExtractJob("Cancellazione fatture estratte...", getViewViewer(), cp, false, getFilterTime()).schedule();
				} else {
					elementError.clear();
					elementExtract.clear();
				}

			}
		}
	}

	/**
	 * Builds the duplicate key TPGI|CONT|CONS|DTDOC|document number|CAUS from each value's string
	 * form. For example, registry "V", account "C1", empty substitute account, date d, number 15
	 * and cause "FR" give "V|C1||d|15|FR". A missing value appears as "null".
	 */
	public static String getKeyElement(SimpleRecord elem) {
		return elem.get(TPGI) + "|" + elem.get(CONTO_CONTABILE) + "|" + elem.get(CONTO_SOSTITUTIVO) + "|" + elem.get(DTDOC) + "|" + elem.get(NRDOC) + "|" + elem.get(CAUSALE);
	}

	private void changeFilterDate() {
		// Reads which date column the settings choose and removes the filter on the other one, so
		// only one date filter remains.
		boolean isColumnRegistrationDate = SettingsUtils.getInstance().getColumnToFilterReverseInvoicesIntegration().equals(ReverseInvoicesIntegrationColumnFilterEnum.DATA_REGISTRAZIONE.getValue());
		((ReverseInvoicesIntegrationProvider) provider).removeFilter(isColumnRegistrationDate ? DTDOC : DTRG);
		// The registration date DTRG is used only in Galileo mode when the settings choose it.
		// Outside Galileo the document date is always used.
		String columnToFilter= (!inGalileo || !isColumnRegistrationDate) ? DTDOC : DTRG;

		long dateLong = ReverseInvoicesIntegrationSettingsPrefPage.getFilterDate();

		// A stored preference of 0 means no date limit, and the filter is removed. Otherwise the
		// date is formatted as yyyyMMdd in the connection's locale and added as an eight-digit
		// number with a greater-or-equal filter.
		if (dateLong != 0) {

			DateFormatter dateFormatter = new DateFormatter("yyyyMMdd", ConnectionFactory.getInstance().getCurrentISeriesConnection().getProfile().getLocale());
			dateFormatter.setValue(new Date(dateLong));

			((ReverseInvoicesIntegrationProvider) provider).addFilter(new GenericsContentProvider.ColumnFilter(columnToFilter, FilterOperator.GreaterOrEqualTo, new Object[] { new BigDecimal(
					dateFormatter.getEditString()) }));
		} else {
			((ReverseInvoicesIntegrationProvider) provider).removeFilter(columnToFilter);
		}

	}

	/**
	 * Opens the portal URL in the system's external browser. A malformed URL or a browser failure
	 * is only logged.
	 */
	private void openDiscoveryXC() {
		try {
			PlatformUI.getWorkbench().getBrowserSupport().getExternalBrowser().openURL(new URL(XCSuiteConnector.getServerURL()));
		} catch (Exception x) {
			log.error("Errore in apertura pagina web Discovery XChange: " + x);
		}
	}

	/**
	 * An invoice counts as sent when its external id is a non-blank string. Null or blank means it
	 * has not been sent.
	 */
	private boolean isSent(Object extID) {
		if (extID == null) {
			return false;
		}
		return !((String) extID).trim().isEmpty();
	}

	/**
	 * Builds and sends the XML for the marked invoices, or with preview true only builds a
	 * preview. The two instances have the ids "preview" and "send".
	 */
	class SendAction extends Action {
		private boolean soloAnteprima = false;

		public SendAction(boolean preview) {
			soloAnteprima = preview;
			if (soloAnteprima) {
				setId("preview");
				setImageDescriptor(Images.getDescriptor("icons/showPreview.gif"));
				setToolTipText("Anteprima fattura");
			} else {
				setId("send");
				setImageDescriptor(Images.getDescriptor("icons/book_go.png"));
				setToolTipText("Estrai xml e invia a cessionario");
			}
		}

		@Override
		public void setEnabled(boolean enabled) {
			super.setEnabled(enabled);
		}

		public void run() {
			// Preview never asks. Real send asks for confirmation only when the send-confirmation
			// setting is on, and the license check comes after that answer.
			if (soloAnteprima || (!SettingsUtils.getInstance().isSendConfirmCheckEnabled())
					|| UIUtils.getConfirmQuestionMessage(Messages.confermainviofatture, Messages.msgconfermainviofatture)) {

				if (ReverseInvoicesIntegrationUtils.isModuleExpired()) {
					MessageDialog.openInformation(getViewViewer().getGrid().getShell(), getTitle(),
							Messages.licenzascadutafunzionenoneeseguibilecontrollarelepreferenze);
					return;
				}

				for (SimpleRecord elem : elementsSelected) {
					String textFTPAX = elem.getString(ReverseInvoicesIntegrationView.TESTO).trim();

					// Rows are refused outright for document types TDXX and TD99, for status E
					// with the document-type error text, or for the nature-code or extraction
					// error texts. A TD99 row also gets an error record written under its PROGID.
					if (elem.getString(ReverseInvoicesIntegrationView.TIPODOC).trim().equals(DocumentTypeReverseChargeEnum.TDXX.getValue())
							|| elem.getString(ReverseInvoicesIntegrationView.TIPODOC).trim().equals(DocumentTypeReverseChargeEnum.TD99.getValue())
							|| (String.valueOf(elem.get(ReverseInvoicesIntegrationView.STATO)).trim().equals("E") && textFTPAX
									.equals(ReverseInvoicesIntegrationErrorMsgEnum.MSG_DOCUMENTTYPE.getDescription()))
							|| textFTPAX.equals(ReverseInvoicesIntegrationErrorMsgEnum.MSG_NATURECODE.getDescription())
							|| textFTPAX.equals(ReverseInvoicesIntegrationErrorMsgEnum.MSG_EXTRACTION.getDescription())) {
						if (elem.getString(ReverseInvoicesIntegrationView.TIPODOC).trim().equals(DocumentTypeReverseChargeEnum.TD99.getValue())) {
							try {
								DB.writeError(elem.getBigDecimal(ReverseInvoicesIntegrationView.PROGID).intValue(),Arrays.asList(DocumentTypeReverseChargeEnum.TD99.getValue()));
							} catch (AggiornaDBException e) {
								log.error("Errore in scrittura archivio errori FTPAX55F, per documento con tipo documento TD99, "+e.getMessage(),e);
							}
						}
						elementError.add(elem);
						continue;
					}

					// A row is accepted when it is in status T or E. For a real send it must also
					// have a document date before now and a numerator record for its type and
					// year, taken from the first four characters of DATAFATT. Evaluation stops at
					// the first false test, so haveCgignRecord, which writes an error record when
					// none is found, runs only for rows that passed the earlier tests.
					if (isSendable(elem) && (soloAnteprima || isOnTime(elem.get(DTDOC))) && (soloAnteprima || haveCgignRecord(elem.getString(ReverseInvoicesIntegrationView.TIPODOC), elem.get(DATAFATT).toString().subSequence(0, 4).toString(),
									elem.getBigDecimal(ReverseInvoicesIntegrationView.PROGID)))) {
						String key = getKeyElement(elem);
						if (!elementFakeKey.contains(key)) {
							elementFakeKey.add(key);
							elementExtract.add(elem);
						}
					} else {
						elementError.add(elem);
					}
				}
				elementFakeKey.clear();

				String textMsg;
				if (soloAnteprima)
					textMsg = Messages.msganteprimafatture;
				else
					textMsg = Messages.msginviofatture;

				// If every accepted row turns out to be a duplicate or none was accepted, the
				// marks are cleared and the grid is reloaded without scheduling a job.
				if ((elementError.size() == 0) || UIUtils.getConfirmQuestionMessage(getTitle(), textMsg)) {
					Object[] objs = elementsSelected.toArray();
					elementsSelected.clear();
					getViewViewer().update(objs, null);
					if (elementExtract.isEmpty()) {
						elementError.clear();
						ricarica();
						return;
					}
					@SuppressWarnings("unchecked")
					HashSet<SimpleRecord> cp = (HashSet<SimpleRecord>) elementExtract.clone();
					elementExtract.clear();
					elementError.clear();

					String testoAzione;
					if (soloAnteprima)
						testoAzione = "Anteprima fattura";
					else if (ReverseInvoicesIntegrationUtils.isPrivate() && SettingsUtils.getInstance().useFatturaServicePrivati()) {
						testoAzione = "Estrazione xml e invio al cessionario";
					} else {
						testoAzione = "Estrazione xml";
					}
					// The action disables itself while its job runs. The
					// EnabledSendReverseInvoiceIntegration observer enables it again.
					setEnabled(false);
					scheduleNewSendJob(testoAzione, getViewViewer(), cp, soloAnteprima);
				}
				// Reached whether the user confirmed or declined, so the scratch sets are always
				// empty when the run ends.
				elementError.clear();
				elementExtract.clear();
			}

		}
	}

	/**
	 * Button with a drop-down arrow. A click on the button checks the highlighted rows, and the
	 * arrow offers a check of every listed invoice.
	 */
	class CheckStatusAction extends Action {

		Menu menu;

		public CheckStatusAction() {
			super("", AS_DROP_DOWN_MENU);
			setId("checkStatus");
			setImageDescriptor(Images.getDescriptor("icons/rainbow.png"));
			setToolTipText("Controlla stato fatture selezionate");
		}

		@Override
		public void runWithEvent(org.eclipse.swt.widgets.Event event) {
			// A detail of SWT.ARROW means the drop-down arrow was clicked. It opens the
			// menu. A click on the button itself checks the current selection.
			if (event.detail == SWT.ARROW) {
				ToolItem ti = (ToolItem) event.widget;
				// The menu is built once, on the first arrow click. It is disposed together with
				// the tool item, which sets the field back to null.
				if (menu == null) {
					ti.addDisposeListener(new DisposeListener() {
						@Override
						public void widgetDisposed(DisposeEvent e) {
							if (menu != null) {
								menu.dispose();
								menu = null;
								((ToolItem) e.widget).removeDisposeListener(this);
							}
						}
					});

					menu = new Menu(ti.getParent().getShell(), SWT.POP_UP);
					MenuItem mi = new MenuItem(menu, SWT.CASCADE);
					mi.setText("Controlla tutte le fatture elencate");
					mi.addSelectionListener(new SelectionAdapter() {
						@Override
						public void widgetSelected(SelectionEvent e) {
							// Loads every page before selecting. A row is highlighted when it is
							// sent and in status A or R, or when it is in status V whether sent or
							// not, since && binds before ||.
							while (!provider.isEof()) {
								provider.fetch();
							}
							getViewViewer().refresh();
							getViewViewer().getTable().deselectAll();

							for (int i = 0; i < getViewViewer().getTable().getItems().length; i++) {
								SimpleRecord sr = (SimpleRecord) getViewViewer().getTable().getItem(i).getData();
								if (isSent(sr.get(ReverseInvoicesIntegrationView.ID_ESTERNO))
										&& (sr.get(ReverseInvoicesIntegrationView.STATO).equals("A") || sr.get(ReverseInvoicesIntegrationView.STATO).equals("R"))
										|| sr.get(ReverseInvoicesIntegrationView.STATO).equals("V")) {
									getViewViewer().getTable().select(i);
								}
							}
							esegui();
							getViewViewer().getTable().deselectAll();
						}
					});
				}

				// Places the menu right under the tool item, converting the point from toolbar
				// coordinates to display coordinates.
				Rectangle rect = ti.getBounds();
				Point pt = new Point(rect.x, rect.y + rect.height);
				pt = ti.getParent().toDisplay(pt);
				menu.setLocation(pt.x, pt.y);
				menu.setVisible(true);
			} else {
				esegui();
			}
			super.runWithEvent(event);
		}

		/**
		 * Checks the status of the highlighted rows. An empty selection, and each row in status M
		 * or not yet sent, asks whether to go on, so several refused rows mean several questions.
		 * Only sent rows not in status M reach the job, which may receive an empty list.
		 */
		public void esegui() {
			IStructuredSelection sel = (IStructuredSelection) getViewViewer().getSelection();

			if (sel.toArray().length == 0
					&& !UIUtils.getConfirmQuestionMessage(Messages.errori, Messages.msgfatturechenonsipossonoverificare)) {
				return;
			} else {
				String msg = "";
				for (Object item : sel.toArray()) {
					SimpleRecord elem = (SimpleRecord) item;
					if (elem.get(STATO).equals("M") || !isSent(elem.get(ReverseInvoicesIntegrationView.ID_ESTERNO))) {
						msg = Messages.msgfatturechenonsipossonoverificare;
						if (!UIUtils.getConfirmQuestionMessage(Messages.errori, msg))
							return;
					}
				}
			}
			ArrayList<SimpleRecord> list = new ArrayList<SimpleRecord>();
			for (Object iter : sel.toArray()) {
				SimpleRecord sr = (SimpleRecord) iter;
				if (isSent(sr.get(ReverseInvoicesIntegrationView.ID_ESTERNO)) && !sr.get(STATO).equals("M")) {
					list.add(sr);
				}

			}

			new ReverseInvoicesIntegrationStatusCheckJob("Controllo stato fatture...", getViewViewer(), list).schedule();
		}

	}

	/**
	 * Looks for one numerator record in CGIGN00F for the document type and year. It returns true
	 * when a record is found; otherwise it writes an error record for the invoice's PROGID and
	 * returns false. SQL, number-format and database-write errors are logged and also give false.
	 */
	@SneakyThrows
	public static Boolean haveCgignRecord(String tipodocu, String dataFatt, BigDecimal progid) {
		String cgign00fFile = SqlLibrary.getInstance().getFileLibraryName(CGIGN00F);
		try (PreparedStatement selectCg = StatementFactory
				.newReadOnlyPreparedStatement("SELECT * FROM " + cgign00fFile + " WHERE TIPODOCU=? AND ANNO=? FETCH FIRST 1 ROWS ONLY")) {

			selectCg.setString(1, tipodocu);
			selectCg.setString(2, dataFatt);

			ResultSet rsCg = selectCg.executeQuery();
			if (rsCg.next()) {
				return true;
			} else {
				DB.writeError(progid.intValue(), Arrays.asList("Numeratore nell'anagrafica mancante per anno e tipo documento."));
				return false;
			}

		} catch (SQLException | NumberFormatException | AggiornaDBException e) {
			log.error("Errore in fase di controllo se presente record per numero fattura: " + e.getMessage(), e);
			return false;
		}
	}

	/**
	 * Only status T or E can be sent. getInvoiceState is the single place where the status is
	 * read, so a subclass can override it.
	 */
	protected boolean isSendable(SimpleRecord elem) {
		String invoiceState = getInvoiceState(elem);
		if (!invoiceState.equals("T") && !invoiceState.equals("E")) {
			return false;
		}
		return true;
	}

	protected String getInvoiceState(SimpleRecord elem) {
		return (String) elem.get(STATO);
	}

	/**
	 * True only when the current time is later than the given Date. A null or non-Date argument
	 * throws inside the try, which prints the exception and returns false.
	 */
	public static boolean isOnTime(Object date) { // Controllo data attuale > di data fattura
		boolean isOnTime = false;
		try {
			if (Utils.now().getTime().compareTo((Date) date) > 0) {
				isOnTime = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isOnTime;
	}

	/**
	 * Hook for subclasses. The column keys passed to the job tell it which record fields to read.
	 */
	protected void scheduleNewSendJob(String testoAzione, GridTableViewer viewer, HashSet<SimpleRecord> cp, boolean soloAnteprima) {
		new ReverseInvoicesIntegrationSendJob(testoAzione, viewer, cp, soloAnteprima, PRIVATO, STATO, PROGID, TIPODOC, DATAFATT).schedule();
	}

	/**
	 * Clears every visible box and mirrors each one's state onto its CHK_POS partner. Hidden boxes
	 * keep their state, for example the "Z" box that hideFiltersZ leaves selected.
	 */
	private void deselectAllCheck() {
		for (CCheckBox check : checks)
			if (check != null && check.getVisible()) {
				check.setSelection(false);
				Integer pos = (Integer) check.getData("CHK_POS");
				if (pos != null)
					checks[pos].setSelection(check.getSelection());
			}
	}

	private void selectAllCheck() {
		for (CCheckBox check : checks)
			if (check != null && check.getVisible()) {
				check.setSelection(true);
				Integer pos = (Integer) check.getData("CHK_POS");
				if (pos != null)
					checks[pos].setSelection(check.getSelection());
			}
	}

	/**
	 * Order matters: the movement type and the date and status filters are set on the provider
	 * before setContentProvider reloads the rows. The grid's trackers are then reapplied, the
	 * Apply button is disabled, and the grid scrolls to the top.
	 */
	private void filterApply() {
		if (inGalileo) {
			((ReverseInvoicesIntegrationProvider) provider).setTypeMoviments(getFilterTime());
		}
		changeFilterDate();
		recalcStateFilter();
		this.getViewViewer().setContentProvider(provider);
		GridWrapper.get(getViewViewer()).getTrackerManager().applyTrackers();
		setFilterApplied(true);
		getViewViewer().getGrid().setTopIndex(0);
	}

	/**
	 * The Apply button is enabled only while checkbox changes are waiting to be applied.
	 */
	private void setFilterApplied(boolean applied) {
		applyFilterButton.setEnabled(!applied);
	}

	/**
	 * Switches the status legend between the private-service mode and plain XML mode: it sets
	 * label texts, shows or hides status boxes, sets the send tooltip and the status-check button,
	 * and re-lays out the panel.
	 */
	private void refreshLegenda() {
		Integer notInGalileoFilter = 0;
		if (inGalileo) {
			notInGalileoFilter++;
		}

		((Label) (XWT.findElementByName(getViewViewer().getControl(), "imgState10"))).setImage(Images.get("icons/error.png"));
		// Private service: boxes 3, 5, 6 and 7 (A, G, M, C) are shown. Box 8 (Z) is hidden but
		// left selected, so "Z" rows stay in the filter.
		if (ReverseInvoicesIntegrationUtils.isPrivate() && SettingsUtils.getInstance().useFatturaServicePrivati()) {
			// abilita i check su modalità e aggiorno i testi delle label
			RowData rd = null;
			((Label) (XWT.findElementByName(getViewViewer().getControl(), "imgState7"))).setImage(Images.get("icons/user.gif"));
			((Label) (XWT.findElementByName(getViewViewer().getControl(), "imgState8"))).setImage(Images.get("icons/money_euro.png"));
			((Label) (XWT.findElementByName(getViewViewer().getControl(), "lblState3"))).setText(Messages.rifiutatadalcessionariosdi);
			showFilters(3, rd);
			((Label) (XWT.findElementByName(getViewViewer().getControl(), "lblState5"))).setText(Messages.inesamecessionario);
			showFilters(5, rd);
			showFilters(6, rd);
			showFilters(7, rd);
			hideFiltersZ(8, rd);

			if (getViewSite().getActionBars().getToolBarManager().find("checkStatus") != null) {
				getViewSite().getActionBars().getToolBarManager().find("checkStatus").setVisible(true);
			}

			if (getViewSite().getActionBars().getToolBarManager().find("send") != null)
				((ActionContributionItem) getViewSite().getActionBars().getToolBarManager().find("send")).getAction().setToolTipText(Messages.creaxmleinvia);

			getViewSite().getActionBars().getToolBarManager().update(true);

			// Laying out from three levels above the checkbox lets rows excluded from the
			// RowLayout collapse instead of leaving gaps.
			checks[1].getParent().getParent().getParent().layout(true, true);
		} else {
			// disabilita i check su modalità e aggiorno i testi delle label
			RowData rd = null;
			((Label) (XWT.findElementByName(getViewViewer().getControl(), "lblState3"))).setText(Messages.rifiutatadallosdi);
			// Plain XML mode: boxes 3, 5, 6, 7 and 8 are hidden and cleared, so rows in status A,
			// G, M, C or Z are filtered out.
			hideFilters(3, rd);
			((Label) (XWT.findElementByName(getViewViewer().getControl(), "lblState5"))).setText(Messages.xmlcreato);
			hideFilters(5, rd);
			hideFilters(6, rd);
			hideFilters(7, rd);
			hideFilters(8, rd);

			if (getViewSite().getActionBars().getToolBarManager().find("checkStatus") != null) {
				getViewSite().getActionBars().getToolBarManager().find("checkStatus").setVisible(false);
			}
			if (getViewSite().getActionBars().getToolBarManager().find("send") != null)
				((ActionContributionItem) getViewSite().getActionBars().getToolBarManager().find("send")).getAction().setToolTipText(Messages.creaxml);

			getViewSite().getActionBars().getToolBarManager().update(true);

			checks[1].getParent().getParent().getParent().layout(true, true);
		}
	}

	/**
	 * Hides and clears one status box and its label, and excludes its row from the layout. The rd
	 * argument is overwritten before use.
	 */
	private void hideFilters(int pos, RowData rd) {
		checks[pos].setVisible(false);
		checks[pos].setSelection(false);
		((Label) (XWT.findElementByName(getViewViewer().getControl(), "lblState" + (pos + 1)))).setVisible(false);
		rd = (RowData) checks[pos].getParent().getLayoutData();
		rd.exclude = true;
	}

	/**
	 * Same as hideFilters, except the box is left selected, so its status stays in the filter
	 * while hidden.
	 */
	private void hideFiltersZ(int pos, RowData rd) {
		checks[pos].setVisible(false);
		checks[pos].setSelection(true);
		((Label) (XWT.findElementByName(getViewViewer().getControl(), "lblState" + (pos + 1)))).setVisible(false);
		rd = (RowData) checks[pos].getParent().getLayoutData();
		rd.exclude = true;
	}

	/**
	 * Shows a box and its label again without changing whether it is selected.
	 */
	private void showFilters(int pos, RowData rd) {
		checks[pos].setVisible(true);
		((Label) (XWT.findElementByName(getViewViewer().getControl(), "lblState" + (pos + 1)))).setVisible(true);
		rd = (RowData) checks[pos].getParent().getLayoutData();
		rd.exclude = false;
	}

	/**
	 * Collects the codes of the selected boxes. One code gives an EqualTo filter, several give
	 * InSet, and none or all ten remove the status filter. Example: B, T and R selected gives
	 * InSet [B, T, R]. Outside Galileo at most nine codes are possible, so only an empty set
	 * removes the filter.
	 */
	private void recalcStateFilter() {
		ArrayList<String> strs = new ArrayList<String>();
		for (int i = 0; i < checks.length; i++)
			if (inGalileo || i != 0)
				if (checks[i].getSelection())
					strs.add(orderedValues[i]);
		if (strs.size() != checks.length && strs.size() != 0) {
			if (strs.size() == 1)
				provider.addFilter(new GenericsContentProvider.ColumnFilter(STATO, FilterOperator.EqualTo, strs.toArray()));
			else
				provider.addFilter(new GenericsContentProvider.ColumnFilter(STATO, FilterOperator.InSet, strs.toArray()));
		} else
			provider.removeFilter(STATO);
	}

	/**
	 * The configured filter date changed, so the date filter is rebuilt and the grid reloaded.
	 */
	public void observerEvents(
			@Observes @Annotations.ChangeDateReverseInvoicesIntegration Annotations.ChangeDateReverseInvoicesIntegrationEvent event) {
		changeFilterDate();
		ricarica();
	}

	public void observerEvents(
			@Observes @Annotations.ReverseInvoicesIntegrationViewRefresh Annotations.ReverseInvoicesIntegrationViewRefreshEvent event) {
		ricarica();
	}

	/**
	 * Shows a login error message supplied by whoever fired the event.
	 */
	public void observerEvents(@Observes @Annotations.ReverseInvoicesIntegrationErrorLogin Annotations.ReverseInvoicesIntegrationErrorLoginEvent event) {
		MessageDialog.openError(getViewViewer().getGrid().getShell(), getTitle(), event.getErrorMessage());
	}

	/**
	 * Settings for the XML or service mode changed: the legend and status filter are rebuilt, the
	 * grid is reloaded, and the portal action's enabled state is re-evaluated.
	 */
	public void observerEvents(@Observes @Annotations.CheckXml Annotations.CheckXmlEvent event) {
		refreshLegenda();
		recalcStateFilter();
		getViewViewer().setContentProvider(provider);
		openXCAction.setEnabled(openXCAction.isEnabled());
	}

	/**
	 * Enables again the send and preview actions that SendAction disabled while its job was
	 * running, when those actions exist on the toolbar.
	 */
	public void observerEvents(@Observes @Annotations.EnabledSendReverseInvoiceIntegration Annotations.EnabledSendReverseInvoiceIntegrationEvent event) {
		if (getViewSite().getActionBars().getToolBarManager().find("send") != null) {
			enabledSend().setEnabled(true);
		}
		if (getViewSite().getActionBars().getToolBarManager().find("preview") != null) {
			enabledPreview().setEnabled(true);
		}

	}

	/**
	 * Looks up an action by its toolbar id. Callers check first that the id is present.
	 */
	public IAction enabledSend() {
		return ((ActionContributionItem) getViewSite().getActionBars().getToolBarManager().find("send")).getAction();
	}

	public IAction enabledPreview() {
		return ((ActionContributionItem) getViewSite().getActionBars().getToolBarManager().find("preview")).getAction();
	}

	/**
	 * Runs at startup. It tests the transmission service when it is configured, and in private
	 * mode without the private service it checks that the XML folder is set and writable.
	 */
	private void checkConnection() {

		// Testo connessione con servizio di trasmissione
		if (SettingsUtils.getInstance().useFatturaService(true))
			testConnectionManager(true);

		if ((ReverseInvoicesIntegrationUtils.isPrivate() && !SettingsUtils.getInstance().useFatturaServicePrivati())) {
			if (SettingsUtils.getInstance().getNoIxServiceDirectoryPath(PerspectiveNameEnum.INFAT).trim().isEmpty())
				MessageDialog.openError(getViewViewer().getGrid().getShell(), Messages.testpercorsoestrazionexml,
						Messages.percorsoxmlintegrazionemancante);
			else {
				StringBuilder path = new StringBuilder();
				path.append(SettingsUtils.getInstance().getNoIxServiceDirectoryPath(PerspectiveNameEnum.INFAT));
				path.append(File.separator);
				path.append("smi_temp.txt");
				isWritable(path.toString());
			}
		}

	}

	/**
	 * Logs out first so the test opens a fresh connector. Any failure shows a single error dialog.
	 */
	private void testConnectionManager(boolean privato) {
		boolean isOk = true;
		String dettaglio = null;

		try {
			WSCSelector.logout();
			WebSuiteConnector wsc = WSCSelector.getWSC(privato);
			isOk = wsc.testConnection();
		} catch (Exception e) {
			isOk = false;
			e.printStackTrace();
			dettaglio = e.getMessage();
		}

		if (!isOk)
			MessageDialog.openError(getViewViewer().getGrid().getShell(), Messages.testconnettivita,
					dettaglio + Messages.impossibilecontattareilservizioditrasmissione);

	}

	/**
	 * Creates a scratch file in the folder to prove it is reachable and writable, and reports
	 * either failure in a dialog. The file is deleted in finally whatever the outcome.
	 */
	private void isWritable(String tempStrPath) {

		Path tempPath = Paths.get(tempStrPath);
		File f = new File(tempPath.toString());

		try {
			f.createNewFile();
			if (!f.canWrite()) {
				MessageDialog.openError(getViewViewer().getGrid().getShell(), Messages.testpercorsoestrazionexml, Messages.impossibiletrovareilpercorsocondiviso);
			}

		} catch (Exception e) {
			MessageDialog.openError(getViewViewer().getGrid().getShell(), Messages.testpercorsoestrazionexml,
					Messages.percorso + tempStrPath.trim() + " \n" + e.getMessage());
			e.printStackTrace();
		} finally {
			f.delete();
		}

	}

	// true se non è permesso selezionare la fattura a causa dello stato o di campi duplicati
	private boolean isCheckNotSelected(SimpleRecord elem, String status) {
		// The double negation reduces to the condition itself. It is true for a duplicated row,
		// for status A, G, Z, M or C, or for a V row that has already been sent. Example: V with
		// an empty external id gives false, so the row can be marked.
		return !(checkIfDuplicatedRecords(elem) > 1 || "A".equals(status) || "G".equals(status) || "Z".equals(status) || "M".equals(status) || "C".equals(status) || ("V".equals(status) && isSent(elem
				.get(ReverseInvoicesIntegrationView.ID_ESTERNO)))) ? false : true;
	}

	/**
	 * Sets the record's FLSEL field and its membership in elementsSelected together. A row refused
	 * by isCheckNotSelected is left unchanged whether it is being marked or unmarked.
	 */
	public void selectRow(SimpleRecord elem, boolean select) {
		String status = (String) elem.get(STATO);
		if (isCheckNotSelected(elem, status)) {
			return;
		}

		if (select) {
			elem.set(elem.getMetadata().getMetadataIndex(FLSEL), select);
			elementsSelected.add(elem);
		} else {
			elem.set(elem.getMetadata().getMetadataIndex(FLSEL), select);
			elementsSelected.remove(elem);
		}

	}

	/**
	 * Switches the workbench to the perspective listing extracted documents that are not present
	 * in Galileo. A failure is only printed.
	 */
	class OpenNotInGalileoDocumentsAction extends Action {

		public OpenNotInGalileoDocumentsAction() {
			setId("notInGalileo");
			setImageDescriptor(Images.getDescriptor("icons/details_view.gif"));
			setToolTipText(Messages.elencodocumentiestrattinonpresentiingalileo);
		}

		@Override
		public void run() {
			final IWorkbenchWindow workbenchWindow = getViewSite().getWorkbenchWindow();
			try {
				workbenchWindow.getWorkbench().showPerspective("it.smi.adex.p.ReverseInvoicesIntegrationExtrDocNotInGalileo", workbenchWindow);
			} catch (WorkbenchException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Changes only the flag. Columns, actions and checkboxes already built by createPartControl
	 * stay as they are.
	 */
	public void setInGalileo(boolean inGalileo) {
		this.inGalileo = inGalileo;
	}

	/**
	 * Accounting movements unless the accounting radio button exists and is not selected. Outside
	 * Galileo the buttons are not wired, and the result depends on their state.
	 */
	protected TypeMoviments getFilterTime() {
		TypeMoviments typeMoviment;
		if (accountingMoviments != null && !accountingMoviments.getSelection()) {
			typeMoviment = TypeMoviments.VATMOVIMENTS;
		} else {
			typeMoviment = TypeMoviments.ACCOUNTINGMOVIMENTS;
		}
		return typeMoviment;
	}

}
