/*
 * Shows the records of one Mod770 key (year, model, type, progressive) in an editable Nebula grid
 * and lets the user check rows, delete, suspend, restore, add and validate them. createPartControl
 * builds the grid from XWT, declares the columns in a Metadata, and wires the popup menu, the
 * space-bar toggle and the toolbar actions. filterByKey stores the key in the actual* fields and
 * reloads, and every later operation reads that key. elementSelect is shared state: it holds the
 * checked rows, is read by the content provider, GridCellCheckProvider and ValidateAction, and is
 * emptied on every ricarica. Each operation that changes data calls ricarica and then
 * ricaricaGridA, so the extraction view is refreshed after this grid.
 */
package it.smi.adex.views.mod770;

import it.smi.adex.Images;
import it.smi.adex.contentproviders.generics.GenericsContentProvider;
import it.smi.adex.contentproviders.mod770.Mod770YContentProvider;
import it.smi.adex.data.ColumnMetadata;
import it.smi.adex.data.DataType;
import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.utils.UIUtils;
import it.smi.adex.utils.mod770.Mod770Delete;
import it.smi.adex.utils.mod770.Mod770Utils;
import it.smi.adex.widgets.GridCellLabelProvider;
import it.smi.adex.widgets.GridWrapper;
import it.smi.adex.widgets.QueryColumnTrackerManager;
import it.smi.palmax.event.EventManager;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.e4.xwt.XWT;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.window.Window;
import org.eclipse.nebula.jface.gridviewer.CheckEditingSupport;
import org.eclipse.nebula.jface.gridviewer.GridTableViewer;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

public class Mod770YView extends ViewPart {
	public static final String ID = "it.smi.adex.v.Mod770Y";

	/**
	 * These three column keys match no record field: GridCellCheckProvider paints their checkboxes
	 * from elementSelect and from the STATO field.
	 */
	public static final String SELEZIONE = "SELEZIONE";
	public static final String ANOMALIA = "ANOMALY";
	public static final String DA_VALIDARE = "DA_VALIDARE";

	/**
	 * Full field names, used both as Metadata column keys and as keys for SimpleRecord.get.
	 */
	public static final String CF_EVEN_ECCEZ = "C770Y16F.CFSIYY";
	public static final String EVEN_ECCEZ = "C770Y16F.EVECYY";
	public static final String STATO = "C770Y16F.STATYY";
	public static final String MANUTEN = "C770Y16F.MANUYY";
	public static final String SOSPESO = "C770Y16F.SOSPYY";
	public static final String PROGRESSIVO = "C770Y16F.PRRIYY";
	public static final String CF_ESTERO = "C770Y16F.CDESYY";
	public static final String COGNOME_PERCIPIENTE = "C770Y16F.CGDNYY";
	public static final String NOME_PERCIPIENTE = "C770Y16F.NOMPYY";
	public static final String CAUSALE = "C770Y16F.CAUSYY";
	public static final String AMMONTARE = "C770Y16F.TOACYY";
	public static final String SOMME = "C770Y16F.NNSGYY";
	public static final String ALTRE_SOMME = "C770Y16F.ASNSYY";
	public static final String IMPONIBILE = "C770Y16F.IMPOYY";
	public static final String RITENUTE_IMPOSTA = "C770Y16F.RTIMYY";
	public static final String RITENUTE_SOSPESE = "C770Y16F.RTSOYY";

	/**
	 * Rows the user has checked. It is a HashSet, so membership depends on SimpleRecord's equals
	 * and hashCode. It is passed to the provider at construction and cleared at the end of every
	 * ricarica.
	 */
	private final HashSet<SimpleRecord> elementSelect = new HashSet<SimpleRecord>();
	private Mod770YContentProvider provider;
	private GridTableViewer viewer;
	private RefreshAction refAction;
	private ShowSuspendedAction showSuspendedAction;
	private NewAction newAction;
	private ValidateAction validateAction;
	/**
	 * The current key, which stays null until filterByKey runs. It is passed unchanged to the
	 * delete, suspend, validate and new-record helpers and to the form view.
	 */
	private BigDecimal actualYear;
	private String actualModel;
	private String actualType;
	private BigDecimal actualProg;

	@Override
	public void createPartControl(Composite parent) {
		EventManager.registerObserver(this);

		Control context = UIUtils.createWidgetFromXWT(parent, getClass());
		Grid table = (Grid) XWT.findElementByName(context, "table");

		viewer = new GridTableViewer(table);
		// Hash lookup lets the many viewer.update(element, null) calls below find a row's item
		// without scanning the whole grid.
		viewer.setUseHashlookup(true);

		// definisco il menu popup
		Menu menuPopup = new Menu(viewer.getControl());
		// The menu is attached to the grid control, so it acts on the grid's current selection at
		// the moment an item is clicked.
		viewer.getControl().setMenu(menuPopup);

		MenuItem popupSel = new MenuItem(menuPopup, SWT.NONE);
		popupSel.setText("Seleziona");
		popupSel.setImage(Images.get(Images.VISIBLE));
		popupSel.addSelectionListener(new SelectionListener() {

			// Adds the selected rows to the check set, then updates only those rows so their
			// checkbox cells are repainted from elementSelect.
			public void widgetSelected(SelectionEvent e) {
				// Seleziona
				IStructuredSelection ss = (IStructuredSelection) viewer.getSelection();
				for (Object o : ss.toArray()) {
					elementSelect.add((SimpleRecord) o);
				}

				viewer.update(ss.toArray(), null);
			}

			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

		MenuItem popupDes = new MenuItem(menuPopup, SWT.NONE);
		popupDes.setText("Deseleziona");
		popupDes.setImage(Images.get(Images.INVISIBLE));
		popupDes.addSelectionListener(new SelectionListener() {

			public void widgetSelected(SelectionEvent e) {
				// Deseleziona
				IStructuredSelection ss = (IStructuredSelection) viewer.getSelection();
				for (Object o : ss.toArray()) {
					// Removing a row that was never checked is a no-op, so a mixed selection can
					// be unchecked in one go.
					elementSelect.remove(o);
				}

				viewer.update(ss.toArray(), null);
			}

			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

		MenuItem popupDelete = new MenuItem(menuPopup, SWT.NONE);
		popupDelete.setText("Elimina riga");
		popupDelete.setImage(Images.get(Images.DELETE));
		popupDelete.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Elimina Riga
				IStructuredSelection ss = (IStructuredSelection) viewer.getSelection();
				// Each selected row is handled on its own: rows with STATO "C" get a refusal
				// message and every other row is deleted by its progressive. A failure shows one
				// message per row and does not stop the loop.
				for (Object object : ss.toArray()) {
					if (object instanceof SimpleRecord) {
						SimpleRecord record = (SimpleRecord) object;
						// The progressive goes through its string form, so it is accepted whatever
						// numeric type the record holds.
						BigDecimal prog2 = new BigDecimal(String.valueOf(record.get(PROGRESSIVO)));
						if (record.get(STATO).equals("C")) {
							MessageBox mb = new MessageBox(Display.getCurrent().getActiveShell(), SWT.OK);
							mb.setText(getTitle());
							mb.setMessage("La riga non può essere cancellato perchè fa parte di una fornitura già confermata");
							mb.open();
						} else {
							boolean isOk = Mod770Delete.deleteDataY(actualYear, actualModel, actualType, actualProg, prog2);
							if (!isOk) {
								MessageBox mb = new MessageBox(Display.getCurrent().getActiveShell(), SWT.OK);
								mb.setText(getTitle());
								mb.setMessage("Errore durante l'operazione di cancellazione");
								mb.open();
							}
						}
					}
				}
				// The reload runs even when every row was refused or failed. The extraction view
				// is refreshed after this grid.
				ricarica();
				ricaricaGridA();

			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

		MenuItem popupSospendi = new MenuItem(menuPopup, SWT.NONE);
		popupSospendi.setText("Sospendi");
		popupSospendi.setImage(Images.get(Images.SOSPENDI));
		popupSospendi.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				sospendiRipristinaPercipiente(true);
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

		MenuItem popupRipristina = new MenuItem(menuPopup, SWT.NONE);
		popupRipristina.setText("Ripristina");
		popupRipristina.setImage(Images.get(Images.RIPRISTINA));
		popupRipristina.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				sospendiRipristinaPercipiente(false);
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

		menuPopup.addMenuListener(new MenuListener() {

			@Override
			public void menuShown(MenuEvent e) {

				// Enables the menu items from the selection. Example: one suspended and one
				// unsuspended row gives hasSuspended and hasNotSuspended both true, so Delete,
				// Sospendi and Ripristina are all disabled. An empty selection leaves every flag
				// false, which enables Delete and Sospendi and disables Ripristina.
				IStructuredSelection ss = (IStructuredSelection) viewer.getSelection();
				boolean hasConfirmed = false;
				boolean hasSuspended = false;
				boolean hasNotSuspended = false;
				for (Object obj : ss.toArray()) {
					SimpleRecord sr = (SimpleRecord) obj;
					if (sr.get(STATO).equals("C")) {
						hasConfirmed = true;
					}

					if (sr.get(SOSPESO).equals("S")) {
						hasSuspended = true;
					} else {
						hasNotSuspended = true;
					}
				}

				// Any row with STATO "C" disables all three items. Otherwise Ripristina needs
				// every selected row to be suspended.
				if (hasConfirmed) {
					popupDelete.setEnabled(false);
					popupSospendi.setEnabled(false);
					popupRipristina.setEnabled(false);
				} else {
					popupDelete.setEnabled(!hasSuspended);
					popupSospendi.setEnabled(!hasSuspended);
					popupRipristina.setEnabled(hasSuspended && !hasNotSuspended);
				}
			}

			@Override
			public void menuHidden(MenuEvent e) {
			}
		});

		// Column order is the order of the M.add calls. The provider and the wrapper get M before
		// any column is added.
		Metadata M = new Metadata();
		provider = new Mod770YContentProvider(M, elementSelect);
		final GridWrapper gw = new GridWrapper(viewer, M);

		M.add(new ColumnMetadata("Selezione", SELEZIONE, DataType.BOOL, true, false, Boolean.FALSE, false, false, 75));
		M.add(new ColumnMetadata("Anomalia", ANOMALIA, DataType.BOOL, false, true, Boolean.FALSE, false, false, 70));
		M.add(new ColumnMetadata("Da validare", DA_VALIDARE, DataType.BOOL, false, true, Boolean.FALSE, false, false, 80));
		M.add(new ColumnMetadata("Cod. fiscale sostituto\rd'imposta operazioni straordinarie", CF_EVEN_ECCEZ, DataType.STRING, false, true, null, false, false, 200));
		M.add(new ColumnMetadata("Eventi\reccezionali", EVEN_ECCEZ, DataType.DECIMAL, false, true, null, false, false, 80));
		// Maps the numeric codes to cell text, with zero shown blank. BigDecimal.equals compares
		// scale, so a stored 2.00 matches no key, and YCellLabelProvider then shows it blank.
		final Map<Object, String> evenEccezValues = new HashMap<Object, String>();
		evenEccezValues.put(BigDecimal.ZERO, "");
		evenEccezValues.put(BigDecimal.ONE, "1");
		evenEccezValues.put(new BigDecimal(2), "2");
		evenEccezValues.put(new BigDecimal(3), "3");
		evenEccezValues.put(new BigDecimal(4), "4");
		evenEccezValues.put(new BigDecimal(5), "5");
		evenEccezValues.put(new BigDecimal(6), "6");
		evenEccezValues.put(new BigDecimal(8), "8");
		evenEccezValues.put(new BigDecimal(15), "15");
		evenEccezValues.put(new BigDecimal(30), "30");
		evenEccezValues.put(new BigDecimal(99), "99");
		// This runs after the column is added, because getMetadataIndex needs the column to exist.
		// EVEN_ECCEZ is left out of the setLabelProvider calls below, so this mapped provider
		// stays in place.
		gw.setLabelProvider(EVEN_ECCEZ, new YCellLabelProvider(M.getMetadataIndex(EVEN_ECCEZ), provider, M.getMetadata(EVEN_ECCEZ), true, evenEccezValues));
		M.add(new ColumnMetadata("Stato", STATO, DataType.STRING, false, true, null, false, true, 80));
		M.add(new ColumnMetadata("Manutenzionato", MANUTEN, DataType.STRING, false, true, null, false, true, 80));
		M.add(new ColumnMetadata("Sospeso", SOSPESO, DataType.STRING, false, true, null, false, true, 80));
		M.add(new ColumnMetadata("Progressivo", PROGRESSIVO, DataType.DECIMAL, false, true, null, false, true, 100));
		M.add(new ColumnMetadata("Codice fiscale\restero", CF_ESTERO, DataType.STRING, false, true, null, false, false, 120));
		M.add(new ColumnMetadata("Cognome/denominazione\rpercipiente", COGNOME_PERCIPIENTE, DataType.STRING, false, true, null, false, false, 170));
		M.add(new ColumnMetadata("Nome\rpercipiente", NOME_PERCIPIENTE, DataType.STRING, false, true, null, false, false, 110));
		M.add(new ColumnMetadata("Causale", CAUSALE, DataType.STRING, false, true, null, false, false, 90));
		M.add(new ColumnMetadata("Ammontare lordo\rcorrisposto", AMMONTARE, DataType.DECIMAL, false, true, null, false, false, 130));
		M.add(new ColumnMetadata("Somme non soggette a ritenuta\rper regime convenzionale", SOMME, DataType.DECIMAL, false, true, null, false, false, 180));
		M.add(new ColumnMetadata("Altre somme non\rsoggette a ritenuta", ALTRE_SOMME, DataType.DECIMAL, false, true, null, false, false, 130));
		M.add(new ColumnMetadata("Imponibile", IMPONIBILE, DataType.DECIMAL, false, true, null, false, false, 90));
		M.add(new ColumnMetadata("Ritenute a\rtitolo d'imposta", RITENUTE_IMPOSTA, DataType.DECIMAL, false, true, null, false, false, 110));
		M.add(new ColumnMetadata("Ritenute\rsospese", RITENUTE_SOSPESE, DataType.DECIMAL, false, true, null, false, false, 90));

		// Ticking Selezione only changes membership in elementSelect, and the check provider then
		// paints from that set.
		gw.setEditor(SELEZIONE, new CheckEditingSupport(viewer) {

			public void setValue(Object element, Object value) {
				SimpleRecord elem = (SimpleRecord) element;
				if ((Boolean) value) {
					elementSelect.add(elem);
				} else {
					elementSelect.remove(elem);
				}
			}
		});
		// These editors ignore the clicked value and only refresh the row, so the checkbox falls
		// back to the state derived from STATO.
		gw.setEditor(ANOMALIA, new CheckEditingSupport(viewer) {

			public void setValue(Object element, Object value) {
				viewer.update(element, null);
			}
		});
		gw.setEditor(DA_VALIDARE, new CheckEditingSupport(viewer) {

			public void setValue(Object element, Object value) {
				viewer.update(element, null);
			}
		});

		// Columns flagged true get the check-painting provider, the rest get the plain label
		// provider.
		setLabelProvider(M, gw, SELEZIONE, true);
		setLabelProvider(M, gw, ANOMALIA, true);
		setLabelProvider(M, gw, DA_VALIDARE, true);
		setLabelProvider(M, gw, CF_EVEN_ECCEZ, false);
		setLabelProvider(M, gw, STATO, false);
		setLabelProvider(M, gw, MANUTEN, false);
		setLabelProvider(M, gw, SOSPESO, false);
		setLabelProvider(M, gw, PROGRESSIVO, false);
		setLabelProvider(M, gw, CF_ESTERO, false);
		setLabelProvider(M, gw, COGNOME_PERCIPIENTE, false);
		setLabelProvider(M, gw, NOME_PERCIPIENTE, false);
		setLabelProvider(M, gw, CAUSALE, false);
		setLabelProvider(M, gw, AMMONTARE, false);
		setLabelProvider(M, gw, SOMME, false);
		setLabelProvider(M, gw, ALTRE_SOMME, false);
		setLabelProvider(M, gw, IMPONIBILE, false);
		setLabelProvider(M, gw, RITENUTE_IMPOSTA, false);
		setLabelProvider(M, gw, RITENUTE_SOSPESE, false);

		// The content provider is set only after every column, editor and label provider is in
		// place.
		viewer.setContentProvider(provider);

		table.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// Space toggles the check on all selected rows, in a direction set by the first
				// one. Example: with A checked listed first and B unchecked, check is false, so
				// both end up unchecked.
				if (e.keyCode == SWT.SPACE) {
					IStructuredSelection ss = (IStructuredSelection) viewer.getSelection();
					boolean check = !elementSelect.contains(ss.getFirstElement());
					for (Object o : ss.toArray()) {
						if (check) {
							elementSelect.add((SimpleRecord) o);
						} else {
							elementSelect.remove(o);
						}
					}
					viewer.update(ss.toArray(), null);
				}
			}

		});

		// Actions appear on the toolbar in the order they are added.
		IToolBarManager tbm = getViewSite().getActionBars().getToolBarManager();
		refAction = new RefreshAction();
		tbm.add(refAction);
		newAction = new NewAction();
		tbm.add(newAction);
		showSuspendedAction = new ShowSuspendedAction();
		tbm.add(showSuspendedAction);
		validateAction = new ValidateAction();
		tbm.add(validateAction);

		gw.apply("E");

		QueryColumnTrackerManager tm;
		tm = GridWrapper.get(viewer).getTrackerManager();
		tm.setOpen(true);

		// Each change of grid selection pushes the first selected row to the form view.
		viewer.getGrid().addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				loadDetailView();
			}

			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

		// This is called last because refreshActionState dereferences newAction and
		// validateAction, which only exist once the toolbar is built.
		refreshActionState();
	}

	/**
	 * Suspends (true) or restores (false) each selected row that does not have STATO "C". An
	 * exception is caught and its message, or an empty string when it has none, is appended to the
	 * per-row error box. The grid and the extraction view are reloaded afterwards, whatever the
	 * outcome.
	 */
	protected void sospendiRipristinaPercipiente(boolean sospendi) {
		IStructuredSelection ss = (IStructuredSelection) viewer.getSelection();
		for (Object object : ss.toArray()) {
			if (object instanceof SimpleRecord) {
				SimpleRecord record = (SimpleRecord) object;
				BigDecimal prog2 = new BigDecimal(String.valueOf(record.get(PROGRESSIVO)));
				if (record.get(STATO).equals("C")) {
					MessageBox mb = new MessageBox(Display.getCurrent().getActiveShell(), SWT.OK);
					mb.setText(getTitle());
					mb.setMessage("La riga non può essere sospesa perchè fa parte di una fornitura già confermata");
					mb.open();
				} else {
					boolean isOk = false;
					String dettaglioErrore = "";
					try {
						isOk = Mod770Utils.sospendiRipristinaY(sospendi, actualYear, actualModel, actualType, actualProg, prog2);
					} catch (Exception e1) {
						e1.printStackTrace();
						dettaglioErrore = e1.getMessage();
						if (dettaglioErrore == null) {
							dettaglioErrore = "";
						}
					}
					if (!isOk) {
						MessageBox mb = new MessageBox(Display.getCurrent().getActiveShell(), SWT.OK);
						mb.setText(getTitle());
						mb.setMessage("Errore durante l'operazione di sospensione/ripristina\n" + dettaglioErrore);
						mb.open();
					}
				}
			}
		}
		ricarica();
		ricaricaGridA();
	}

	/**
	 * Looks up the extraction view in the active page and does nothing when it is not open. The
	 * cast requires that view id to belong to Mod770AView.
	 */
	protected void ricaricaGridA() {
		// refresh della vista di estrazione
		IViewPart view = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
				.findView("it.smi.adex.v.Mod770Extraction");
		if (view != null) {
			Mod770AView provTotView = (Mod770AView) view;
			provTotView.ricarica(provTotView.getViewer());
		}

	}

	/**
	 * The filter goes to the provider before the reload, and the key is kept for every later
	 * action and dialog.
	 */
	public void filterByKey(BigDecimal year, String model, String type, BigDecimal prog) {
		provider.setFilter(year, model, type, prog);
		actualYear = year;
		actualModel = model;
		actualType = type;
		actualProg = prog;
		ricarica();
	}

	private void loadDetailView() {
		// The form view is looked up again on each call, so a reopened form is the one loaded.
		IViewPart detailView = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
				.findView(Mod770YFormView.ID);
		// Does nothing when the form view is not open. An empty selection loads the form with a
		// zero and blank key. Otherwise only the first selected row is sent, together with its
		// STATO and SOSPESO so the form can lock fields.
		if (detailView != null) {
			Mod770YFormView detPer = (Mod770YFormView) detailView;
			IStructuredSelection ss = (IStructuredSelection) viewer.getSelection();
			Object[] objs = ss.toArray();
			if (objs.length == 0) {
				detPer.setValLoadData(BigDecimal.ZERO, "", "", BigDecimal.ZERO, BigDecimal.ZERO);
				detPer.loadData();
				return;
			}
			SimpleRecord record = (SimpleRecord) objs[0];
			if (record != null) {
				detPer.setValLoadData(actualYear, actualModel, actualType, actualProg, new BigDecimal(String.valueOf(record.get(PROGRESSIVO))));
				detPer.loadData();
				detPer.disableConfirmedField(String.valueOf(record.get(STATO)), (String) record.get(SOSPESO));
			}

		}
	}

	/**
	 * NewAction and ValidateAction override isEnabled to compute the state, so feeding that value
	 * back into setEnabled pushes the current state to the toolbar items.
	 */
	public void refreshActionState() {
		newAction.setEnabled(newAction.isEnabled());
		validateAction.setEnabled(validateAction.isEnabled());

	}

	public void setFocus() {
		viewer.getGrid().setFocus();
	}

	/**
	 * When the provider has unsaved changes the user is asked first, and on cancel the grid is not
	 * reloaded. The tracker refresh and the clearing of the check set still run in both cases.
	 */
	public void ricarica() {
		if (!provider.isDirty() || UIUtils.showReloadMessageBox(viewer.getGrid().getShell()) == SWT.OK) {
			GridWrapper.get(viewer).reload();
			// After a reload the first row is selected and pushed to the form view, so the form
			// always matches the grid.
			viewer.getGrid().setSelection(0);
			loadDetailView();
			refreshActionState();
		}
		GridWrapper.get(viewer).getTrackerManager().refreshTracker();
		elementSelect.clear();
	}

	/**
	 * Reloads the grid on demand, still going through the unsaved-changes prompt in ricarica.
	 */
	class RefreshAction extends Action {
		public RefreshAction() {
			setId("refresh");
			setImageDescriptor(Images.getDescriptor("icons/arrow_refresh.png"));
			setToolTipText("Ricarica");
		}

		public void run() {
			ricarica();
		}

		@Override
		public boolean isEnabled() {
			return true;
		}
	}

	/**
	 * Opens the new-record dialog with the current key. The reloads run only when it closes with
	 * OK.
	 */
	class NewAction extends Action {
		public NewAction() {
			setId("new");
			setImageDescriptor(Images.getDescriptor("icons/newfile_wiz.gif"));
			setToolTipText("Nuovo");
		}

		public void run() {
			Mod770YNewDialog newDialog = new Mod770YNewDialog(Display.getCurrent().getActiveShell(), actualYear, actualModel, actualType, actualProg);
			newDialog.create();
			int returnCode = newDialog.open();
			// Record A is updated before the reloads so they show its new
			// state.
			if (returnCode == Window.OK) {
				Mod770Utils.AggiornaStatoRecordA(actualYear, actualModel, actualType, actualProg);

				// aggiorno il percipiente appena inserito
				ricarica();
				// refresh della GridA
				ricaricaGridA();
			}

		}

		/**
		 * Adding is blocked once Mod770Utils reports record A as confirmed for the current key.
		 */
		@Override
		public boolean isEnabled() {
			return !Mod770Utils.isRecordAConfirmed(actualYear, actualModel, actualType, actualProg);
		}
	}

	/**
	 * Check-box action: by the time run executes, isChecked already holds the new state, which
	 * becomes the provider's suspended filter before the reload.
	 */
	class ShowSuspendedAction extends Action {
		public ShowSuspendedAction() {
			super("Visualizza sospesi", IAction.AS_CHECK_BOX);
			setId("showSuspended");
			setImageDescriptor(Images.getDescriptor("icons/show_suspended.gif"));
			setToolTipText("Visualizza sospesi");
		}

		public void run() {
			provider.setFilterSuspended(isChecked());
			ricarica();
		}

		@Override
		public boolean isEnabled() {
			return true;
		}
	}

	/**
	 * Validates the checked rows, not the highlighted ones. At least one row must be checked.
	 */
	class ValidateAction extends Action {
		public ValidateAction() {
			setId("validate");
			setImageDescriptor(Images.getDescriptor("icons/tick_green_big.gif"));
			setToolTipText("Valida");
		}

		public void run() {
			boolean esitoPositivo = true;
			if (elementSelect.size() == 0) {
				UIUtils.confirmMessage("Nessuna selezione", "Selezionare con il check almeno un record.");
				return;
			}
			// Only rows whose trimmed STATO is "V" are sent, and other checked rows are skipped
			// without a message. Any failure turns the result negative, and the user gets one
			// summary error.
			for (Iterator iterator = elementSelect.iterator(); iterator.hasNext();) {
				SimpleRecord record = (SimpleRecord) iterator.next();
				String stato = (String) record.get(STATO);
				if (stato.trim().equals("V")) {
					// Here the progressive is cast directly, so this path needs it to be a
					// BigDecimal.
					BigDecimal prog2 = (BigDecimal) record.get(PROGRESSIVO);
					if (!Mod770Utils.validateRecordY(actualYear, actualModel, actualType, actualProg, prog2)) {
						esitoPositivo = false;
					}
				}
			}
			if (!esitoPositivo) {
				MessageBox mb = new MessageBox(Display.getCurrent().getActiveShell(), SWT.OK);
				mb.setText("Errore");
				mb.setMessage("Si sono verificati degli errori durante la validazione");
				mb.open();
			}
			// The reload clears elementSelect, so the checks are gone after validation.
			ricarica();
			ricaricaGridA();
		}

		@Override
		public boolean isEnabled() {
			return !Mod770Utils.isRecordAConfirmed(actualYear, actualModel, actualType, actualProg);
		}
	}

	/**
	 * Paints the three checkbox columns. Fake records are left untouched, and no tooltip is shown.
	 */
	private class GridCellCheckProvider extends GridCellLabelProvider {

		public GridCellCheckProvider(int i, GenericsContentProvider provider2, ColumnMetadata metadata2) {
			super(i, provider2, metadata2, "E");
		}

		public void update(ViewerCell cell) {
			if (cell.getElement() instanceof SimpleRecord) {

				if (provider.isFakeRecord((SimpleRecord) cell.getElement())) {
					return;
				}
				SimpleRecord elem = (SimpleRecord) cell.getElement();
				// The item-level check mirrors membership in elementSelect, and then each column
				// can set its own check at its position.
				Boolean b = elementSelect.contains(elem);
				((GridItem) cell.getItem()).setChecked(b);

				// The Anomalia cell is checked when STATO is "A". Its icon shows SOSPESO "S"
				// first, then MANUTEN "S", and otherwise no image.
				if (metadata.getFullFieldName().equals(ANOMALIA)) {
					String stato = (String) elem.get(STATO);
					((GridItem) cell.getItem()).setChecked(position, stato.equals("A"));

					String manuten = (String) elem.get(MANUTEN);
					String sospeso = (String) elem.get(SOSPESO);
					if (sospeso.equals("S")) {
						cell.setImage(Images.get("icons/sospendi.gif"));
					} else if (manuten.equals("S")) {
						cell.setImage(Images.get("icons/user.gif"));
					} else {
						cell.setImage(null);
					}
				}

				// The Da validare cell is checked when STATO is "V", the same state that
				// ValidateAction processes.
				if (metadata.getFullFieldName().equals(DA_VALIDARE)) {
					String stato = (String) elem.get(STATO);
					((GridItem) cell.getItem()).setChecked(position, stato.equals("V"));
				}

			}
		}

		@Override
		public String getToolTipText(Object element) {
			return "";
		}

	}

	/**
	 * Chooses the check painter or the plain label provider for a column, looking up its index and
	 * metadata by full field name.
	 */
	private void setLabelProvider(Metadata M, final GridWrapper gw, String fullfieldName, boolean check) {
		gw.setLabelProvider(fullfieldName, check ? new Mod770YView.GridCellCheckProvider(M.getMetadataIndex(fullfieldName), provider, M.getMetadata(fullfieldName)) : new GridCellLabelProvider(M.getMetadataIndex(fullfieldName), provider, M.getMetadata(fullfieldName), "E"));
	}

	/**
	 * Label provider that writes text only when isMap is true: the record's value at this column
	 * position is looked up in mapValues, and a missing key gives an empty cell. Built with the
	 * three-argument constructor, it sets no text at all.
	 */
	private static class YCellLabelProvider extends GridCellLabelProvider {

		protected final boolean isMap;
		protected final Map<Object, String> mapValues;

		public YCellLabelProvider(int position, GenericsContentProvider provider, ColumnMetadata metadata) {
			this(position, provider, metadata, false, null);
		}

		public YCellLabelProvider(int position, GenericsContentProvider provider, ColumnMetadata metadata, boolean isMap, Map<Object, String> mapValues) {
			super(position, provider, metadata, "E");
			this.isMap = isMap;
			this.mapValues = mapValues;
		}

		public void update(ViewerCell cell) {
			if (cell.getElement() instanceof SimpleRecord) {

				// Fake records from the provider are skipped, so their cells keep whatever they
				// had.
				if (provider.isFakeRecord((SimpleRecord) cell.getElement())) {
					return;
				}

				SimpleRecord record = (SimpleRecord) cell.getElement();
				// The value is read by column index, so position must match the index the column
				// has in the Metadata.
				Object elem = record.get(position);

				if (isMap) {
					String value = mapValues.get(elem);
					if (value != null) {
						cell.setText(value);
					} else {
						cell.setText("");
					}
				}
			}
		}
	}

}
