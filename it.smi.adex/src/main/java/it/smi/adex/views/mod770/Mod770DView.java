/*
 * Shows the detail rows of one 770 record in a Nebula grid and lets the user delete, suspend,
 * restore and add rows for it. filterByKey stores the record key (year, model, type, progressive)
 * and filters the content provider; every later action (delete, suspend/restore, new, detail
 * loading) reuses that stored key. Each action that changes data is followed by ricarica, which
 * reloads this grid and pushes the first row to the form view, and by ricaricaGridA, which reloads
 * the extraction view. Rows whose STATO is "C" are treated as confirmed and are shielded from
 * changes both in the popup menu and inside the action code.
 */
package it.smi.adex.views.mod770;

import it.smi.adex.Images;
import it.smi.adex.contentproviders.generics.GenericsContentProvider;
import it.smi.adex.contentproviders.mod770.Mod770DContentProvider;
import it.smi.adex.data.ColumnMetadata;
import it.smi.adex.data.DataType;
import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.enums.TipoManutenzione;
import it.smi.adex.utils.UIUtils;
import it.smi.adex.utils.mod770.Mod770Delete;
import it.smi.adex.utils.mod770.Mod770Utils;
import it.smi.adex.widgets.GridCellLabelProvider;
import it.smi.adex.widgets.GridWrapper;
import it.smi.adex.widgets.QueryColumnTracker;
import it.smi.adex.widgets.QueryColumnTrackerManager;
import it.smi.palmax.event.EventManager;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;

import org.eclipse.e4.xwt.XWT;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.window.Window;
import org.eclipse.nebula.jface.gridviewer.CheckEditingSupport;
import org.eclipse.nebula.jface.gridviewer.GridTableViewer;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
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

/**
 * Eclipse view part; the grid, its columns and the toolbar are all built in createPartControl, so
 * the other methods assume it has already run.
 */
public class Mod770DView extends ViewPart {
	// Fields
	public static final String ID = "it.smi.adex.v.Mod770STI";
	/**
	 * Not a stored column: GridCellCheckProvider derives its check from STATO being "A" and its
	 * icon from MANUTEN.
	 */
	public static final String ANOMALIA = "ANOMALY";
	public static final String STATO = "C770D16F.STATDD";
	public static final String MANUTEN = "C770D16F.MANUDD";
	public static final String PROGRESSIVO = "C770D16F.PRRIDD";
	public static final String CF_EVEN_ECCEZ = "C770D16F.CFSODD";
	public static final String EVEN_ECCEZ = "C770D16F.EVECDD";
	public static final String PERIOD_RIFER = "C770D16F.PERIDD";
	public static final String RITEN_OPER = "C770D16F.RIOPDD";
	public static final String CRED_RECUP = "C770D16F.CRECDD";
	public static final String IMPOR_SCOMP = "C770D16F.RNV1DD";
	public static final String VERS_ECCES = "C770D16F.VECCDD";
	public static final String CRED_SCOMP = "C770D16F.RNV3DD";
	public static final String IMPOR_VERS = "C770D16F.IVERDD";
	public static final String INTERESSI = "C770D16F.INTEDD";
	public static final String RAVVEDIMENTO = "C770D16F.RAVVDD";
	public static final String NOTE = "C770D16F.NOTEDD";
	public static final String TRIBUTO = "C770D16F.CTRIDD";
	public static final String TESORERIA = "C770D16F.TESODD";
	public static final String DATA_VERS = "C770D16F.DTVEDD";
	public static final String NOTA_COVID = "C770D16F.SPCNDD";
	public static final String IMPORTO_SOS_COVID = "C770D16F.SPCIDD";

	/**
	 * Shared with the content provider created in createPartControl, which receives this same set
	 * instance.
	 */
	private final HashSet<SimpleRecord> elementSelect = new HashSet<SimpleRecord>();
	private Mod770DContentProvider provider;
	private GridTableViewer viewer;
	private RefreshAction refAction;
	private ShowSuspendedAction showSuspendedAction;
	private NewAction newAction;
	/**
	 * The four actual* fields hold the key last passed to filterByKey; they stay null until it is
	 * called, and delete, suspend, new and detail loading all send them to the utility classes.
	 */
	private BigDecimal actualYear;
	private String actualModel;
	private String actualType;
	private BigDecimal actualProg;

	@Override
	public void createPartControl(Composite parent) {
		// Registers this view with the event manager before any widget is created.
		EventManager.registerObserver(this);
		Control xwtControl = UIUtils.createWidgetFromXWT(parent, this
				.getClass());

		// The grid comes from the XWT layout by its name "table"; the viewer and every column
		// below are attached to it.
		Grid table = (Grid) XWT.findElementByName(xwtControl, "table");

		this.viewer = new GridTableViewer(table);
		// Hash lookup lets update(element, ...) find a row's item from the record object, which
		// the check editors below depend on.
		this.viewer.setUseHashlookup(true);

		Menu menuPopup = new Menu(this.viewer.getControl());
		this.viewer.getControl().setMenu(menuPopup);
		MenuItem popupDelete = new MenuItem(menuPopup, SWT.NONE);
		popupDelete.setText("Elimina riga");
		popupDelete.setImage(Images.get(Images.DELETE));
		popupDelete.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Deletes every selected record one by one, showing a separate message per row
				// that is confirmed or fails, then reloads both views once after the loop.
				IStructuredSelection ss = (IStructuredSelection) viewer
						.getSelection();
				Object[] objs = ss.toArray();
				for (Object object : objs) {
					if (object instanceof SimpleRecord) {
						SimpleRecord record = (SimpleRecord) object;

						// PROGRESSIVO must hold a number; String.valueOf turns null into "null",
						// which the BigDecimal constructor rejects with an exception.
						BigDecimal prog2 = new BigDecimal(String.valueOf(record
								.get(PROGRESSIVO)));

						// se lo stato è "confermato" allora non si può fare
						// l'operazione
						if (record.get(STATO).equals("C")) {
							MessageBox mb = new MessageBox(Display.getCurrent()
									.getActiveShell(), SWT.OK);
							mb.setText(getTitle());
							mb.setMessage("La riga non può essere cancellato perchè fa parte di una fornitura già confermata");
							mb.open();
						} else {
							// The row is identified by the stored record key plus this row's
							// progressive; a false result means the delete did not succeed.
							boolean isOk = Mod770Delete.deleteData(actualYear,
									actualModel, actualType, actualProg, prog2);

							if (!isOk) {
								MessageBox mb = new MessageBox(Display
										.getCurrent().getActiveShell(),
										SWT.OK);
								mb.setText(getTitle());
								mb.setMessage("Errore durante l'operazione di cancellazione");
								mb.open();
							}
						}
					}
				}
				// Runs even when every row was refused, so the grid and the extraction view are
				// always reloaded after the menu item is chosen.
				ricarica();
				ricaricaGridA();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {

			}
		});

		final MenuItem popupSospendi = new MenuItem(menuPopup, SWT.NONE);
		popupSospendi.setText("Sospendi");
		popupSospendi.setImage(Images.get(Images.SOSPENDI));
		popupSospendi.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(org.eclipse.swt.events.SelectionEvent e) {
				sospendiRipristinaPercipiente(true);
			}

			@Override
			public void widgetDefaultSelected(
					org.eclipse.swt.events.SelectionEvent e) {

			}
		});

		final MenuItem popupRipristina = new MenuItem(menuPopup, SWT.NONE);
		popupRipristina.setText("Ripristina");
		popupRipristina.setImage(Images.get(Images.RIPRISTINA));
		popupRipristina.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(org.eclipse.swt.events.SelectionEvent e) {
				sospendiRipristinaPercipiente(false);
			}

			@Override
			public void widgetDefaultSelected(
					org.eclipse.swt.events.SelectionEvent e) {

			}
		});

		menuPopup.addMenuListener(new MenuListener() {
			@Override
			public void menuHidden(org.eclipse.swt.events.MenuEvent e) {

			}

			@Override
			public void menuShown(org.eclipse.swt.events.MenuEvent e) {
				// Recomputes which items are enabled each time the menu opens, from the current
				// selection.
				IStructuredSelection ss = (IStructuredSelection) viewer
						.getSelection();
				Object[] objs = ss.toArray();
				boolean hasConfirmed = false, hasSuspended = false, hasNotSuspended = false;

				for (Object obj : objs) {
					// The cast assumes every selected element is a SimpleRecord, and STATO and
					// MANUTEN must be non-null.
					SimpleRecord sr = (SimpleRecord) obj;
					if (sr.get(STATO).equals("C")) {
						hasConfirmed = true;
					}
					if (TipoManutenzione
							.fromString((String) sr.get(MANUTEN)).isSospeso()) {
						hasSuspended = true;
					} else {
						hasNotSuspended = true;
					}
				}

				// Example: one suspended and one active row selected gives hasSuspended and
				// hasNotSuspended both true, so all three items are disabled; only suspended rows
				// selected enables just Ripristina; an empty selection leaves Elimina and Sospendi
				// enabled and Ripristina disabled.
				if (hasConfirmed) {
					popupDelete.setEnabled(false);
					popupSospendi.setEnabled(false);
					popupRipristina.setEnabled(false);
				} else {
					popupDelete.setEnabled(!hasSuspended);
					popupSospendi.setEnabled(!hasSuspended);
					popupRipristina.setEnabled(hasSuspended
							&& !hasNotSuspended);
				}
			}
		});

		// Column metadata is filled in the order the columns appear; the same instance is shared
		// by the provider and the wrapper, and label providers look columns up by field name.
		Metadata M = new Metadata();

		provider = new Mod770DContentProvider(M, elementSelect);
		GridWrapper gw = new GridWrapper(viewer, M);

		// colonna 1: ANOMALY:boolean
		M.add(new ColumnMetadata("Anomalia", ANOMALIA, DataType.BOOL, false,
				true, Boolean.FALSE, false, false, 70));
		// colonna 2: "C770D16F.STATDD);// STATUS: String
		M.add(new ColumnMetadata("Stato", STATO, DataType.STRING, false, true,
				null, false, true, 80));
		// colonna 3: "C770D16F.MANUDD");// manutenzionato: String
		M.add(new ColumnMetadata("Manutenzionato", MANUTEN, DataType.STRING,
				false, true, null, false, true, 80));
		// colonna 4: "C770D16F.PRRIDD"); // PROGRESSIVO RIGA: Decimal
		M.add(new ColumnMetadata("Progressivo", PROGRESSIVO, DataType.DECIMAL,
				false, true, null, false, true, 100));
		// colonna 5: "C770D16F.CFSODD");// Codice fiscale: String
		M.add(new ColumnMetadata("Cod. fiscale sostituto\rd'imposta operazioni straordinarie",
				CF_EVEN_ECCEZ, DataType.STRING, false, true, null, false, false,
				200));
		// colonna 6: "C770D16F.EVECDD"), // EVENTI ECCEZIONALI: Decimal
		M.add(new ColumnMetadata("Eventi\reccezionali", EVEN_ECCEZ,
				DataType.DECIMAL, false, true, null,
				false, false, 80));
		// Only the listed codes get a label; zero is shown as an empty cell, and any other code
		// (for example 7) also shows empty because the lookup returns null.
		Map<Object, String> evenEccezValues = new HashMap<Object, String>();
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
		// Of all the columns, only EVEN_ECCEZ and PERIOD_RIFER are drawn by DCellLabelProvider;
		// the setLabelProvider calls further down assign the standard providers to the other
		// columns.
		gw.setLabelProvider(
				EVEN_ECCEZ,
				new DCellLabelProvider(M.getMetadataIndex(EVEN_ECCEZ), provider,
						M.getMetadata(EVEN_ECCEZ), true, evenEccezValues));

		// colonna 7: "C770D16F.PERIDD"),// periodo di riferimento: Decimal
		M.add(new ColumnMetadata("Periodo di\rriferimento", PERIOD_RIFER,
				DataType.DECIMAL, false, true, null, false,
				false, 80));
		
		gw.setLabelProvider(
				PERIOD_RIFER,
				new DCellLabelProvider(M.getMetadataIndex(PERIOD_RIFER),
						provider, M.getMetadata(PERIOD_RIFER)));

		// colonna 8: "C770D16F.RIOPDD"), // Ritenute operate: Decimal
		M.add(new ColumnMetadata("Ritenute\roperate", RITEN_OPER,
				DataType.DECIMAL, false, true, null, false,
				false, 90));
		
		// colonna 9: "C770D16F.CRECDD"), // Credito recuperato : Decimal
		M.add(new ColumnMetadata("Credito\rrecuperato", CRED_RECUP,
				DataType.DECIMAL, false, true, null, false,
				false, 90));
	
		// colonna 10: "C770D16F.RNV1DD"), // Importi a scomputo: Decimal
		M.add(new ColumnMetadata("Importi utilizzati\ra scomputo", IMPOR_SCOMP,
				DataType.DECIMAL, false, true, null, false,
				false, 100));
				
		// colonna 11: "C770D16F.VECCDD"), // Versamenti eccc: Decimal
		M.add(new ColumnMetadata("Versamenti\rin eccesso", VERS_ECCES,
				DataType.DECIMAL, false, true, null, false,
				false, 90));
				
		// colonna 12: "C770D16F.RNV3DD"), // Crediti d'imposta a scomputo : Decimal
		M.add(new ColumnMetadata("Crediti d'imposta\rutilizzati a scomputo", CRED_SCOMP,
				DataType.DECIMAL, false, true, null, false,
				false, 130));
		
		// colonna 13: "C770D16F.IVERDD"), // importo versato: Decimal
		M.add(new ColumnMetadata("Importo\rversato", IMPOR_VERS,
				DataType.DECIMAL, false, true, null, false,
				false, 90));
						
		// colonna 14: "C770D16F.INTEDD"), // interessi: Decimal
		M.add(new ColumnMetadata("Interessi", INTERESSI,
				DataType.DECIMAL, false, true, null, false,
				false, 90));
						
		// colonna 15: "C770D16F.RAVVDD"), // ravvedimento: Boolean
		M.add(new ColumnMetadata("Ravvedimento", RAVVEDIMENTO,
				DataType.BOOL, false, true, Boolean.FALSE, false,
				false, 90));
				
		// colonna 16: "C770D16F.NOTEDD"), // note: String
		M.add(new ColumnMetadata("Note", NOTE,
				DataType.STRING, false, true, null, false,
				false, 130));
				
		// colonna 17: "C770D16F.CTRIDD"), //cod tributo          : String
		M.add(new ColumnMetadata("Codice\rtributo", TRIBUTO,
				DataType.STRING, false, true, null, false,
				false, 70));
				
		// colonna 18: "C770D16F.TESODD"), // tesoreria: Boolean
		M.add(new ColumnMetadata("Tesoreria", TESORERIA,
				DataType.BOOL, false, true, Boolean.FALSE, false,
				false, 60));
				
		// colonna 19: "C770D16F.DTVEDD"), //data versamento       : Date
		M.add(new ColumnMetadata("Data\rversamento", DATA_VERS,
				DataType.DATE, false, true, null, false,
				false, 90));
				
		// colonna 20: "C770D16F.SPCNDD"), //     : String
		M.add(new ColumnMetadata("Sospensione\rNota", NOTA_COVID,
				DataType.STRING, false, true, null, false,
				false, 120));
		
		// colonna 21: "C770D16F.SPCIDD"), //     : Decimal
		M.add(new ColumnMetadata("Sospensione\rImporto sospeso", IMPORTO_SOS_COVID,
				DataType.DECIMAL, false, true, null, false,
				false, 150));		
		
		// The edited value is discarded: setValue only refreshes the row, and the check provider
		// redraws the box from the record data, so a click does not change what is stored.
		gw.setEditor(ANOMALIA, new CheckEditingSupport(viewer) {
			@Override
			public void setValue(Object element, Object value) {
				viewer.update(element, null);
			}
		});
		gw.setEditor(RAVVEDIMENTO, new CheckEditingSupport(viewer) {
			@Override
			public void setValue(Object element, Object value) {
				viewer.update(element, null);
			}
		});
		gw.setEditor(TESORERIA, new CheckEditingSupport(viewer) {
			@Override
			public void setValue(Object element, Object value) {
				viewer.update(element, null);
			}
		});

		// Passing true picks GridCellCheckProvider for the three boolean columns; the rest get the
		// standard label provider with mode "E".
		setLabelProvider(M, gw, ANOMALIA, true);
		setLabelProvider(M, gw, STATO, false);
		setLabelProvider(M, gw, MANUTEN, false);
		setLabelProvider(M, gw, PROGRESSIVO, false);
		setLabelProvider(M, gw, CF_EVEN_ECCEZ, false);
		setLabelProvider(M, gw, RITEN_OPER, false);
		setLabelProvider(M, gw, CRED_RECUP, false);
		setLabelProvider(M, gw, IMPOR_SCOMP, false);
		setLabelProvider(M, gw, VERS_ECCES, false);
		setLabelProvider(M, gw, CRED_SCOMP, false);
		setLabelProvider(M, gw, IMPOR_VERS, false);
		setLabelProvider(M, gw, INTERESSI, false);
		setLabelProvider(M, gw, RAVVEDIMENTO, true);
		setLabelProvider(M, gw, NOTE, false);
		setLabelProvider(M, gw, TRIBUTO, false);
		setLabelProvider(M, gw, TESORERIA, true);
		setLabelProvider(M, gw, DATA_VERS, false);
		
		// Sort iniziali
		GenericsContentProvider.ColumnSort cs = new GenericsContentProvider.ColumnSort(
				DATA_VERS, true, false);
		// Initial sort keys are added in this order: payment date, then tax code, then reference
		// period, each with the same flags.
		provider.addSorter(cs);
		GenericsContentProvider.ColumnSort cs1 = new GenericsContentProvider.ColumnSort(
				TRIBUTO, true, false);
		provider.addSorter(cs1);
		GenericsContentProvider.ColumnSort cs2 = new GenericsContentProvider.ColumnSort(
				PERIOD_RIFER, true, false);
		provider.addSorter(cs2);
				
		// The content provider is set only after the sorters are added, so the first load is
		// already sorted.
		this.viewer.setContentProvider(provider);

		// Attach toolbar buttons

		IToolBarManager tbm = getViewSite().getActionBars().getToolBarManager();
		refAction = new RefreshAction();
		tbm.add(refAction);
		newAction = new NewAction();
		tbm.add(newAction);
		showSuspendedAction = new ShowSuspendedAction();
		tbm.add(showSuspendedAction);

		// Applied after all metadata, editors and label providers are registered, so the wrapper
		// sees the complete column setup.
		gw.apply("E");
		// hook tracking filters and sorters
		QueryColumnTrackerManager tm = GridWrapper.get(viewer)
				.getTrackerManager();
		// The tracker manager is fetched through the static lookup on the viewer, which apply has
		// just configured.
		tm.setOpen(true);

		this.viewer.getGrid().addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(org.eclipse.swt.events.SelectionEvent e) {
				// Each change of grid selection pushes the selected row into the form view.
				loadDetailView();
			}

			@Override
			public void widgetDefaultSelected(
					org.eclipse.swt.events.SelectionEvent e) {

			}
		});

		// Sets the New button's initial state; with the key still null at this point, the result
		// depends on how the utility treats a null key.
		this.refreshActionState();
	}

	/**
	 * Shared by the Sospendi (true) and Ripristina (false) menu items; same per-row flow as
	 * delete, with confirmed rows refused one by one.
	 */
	protected void sospendiRipristinaPercipiente(boolean sospendi) {
		IStructuredSelection ss = (IStructuredSelection) viewer
				.getSelection();
		Object[] objs = ss.toArray();
		for (Object object : objs) {
			if (object instanceof SimpleRecord) {
				SimpleRecord record = (SimpleRecord) object;

				BigDecimal prog2 = new BigDecimal(String.valueOf(record
						.get(PROGRESSIVO)));

				// se lo stato è "confermato" allora non si può fare
				// l'operazione
				if (record.get(STATO).equals("C")) {
					MessageBox mb = new MessageBox(Display.getCurrent()
							.getActiveShell(), SWT.OK);
					mb.setText(getTitle());
					mb.setMessage("La riga non può essere sospesa perchè fa parte di una fornitura già confermata");
					mb.open();
				} else {
					boolean isOk = false;					
					String dettaglioErrore = "";
					// An exception counts as failure: isOk stays false and its message, or an
					// empty string when the message is null, is appended to the error box.
					try {
						isOk = Mod770Utils
								.sospendiRipristinaPercipiente(sospendi,
										actualYear, actualModel, actualType,
										actualProg, prog2);
					} catch (Exception e1) {
						e1.printStackTrace();
						dettaglioErrore = e1.getMessage();
						if (dettaglioErrore==null) { dettaglioErrore=""; }
					}

					if (!isOk) {
						MessageBox mb = new MessageBox(Display.getCurrent()
								.getActiveShell(), SWT.OK);
						mb.setText(getTitle());
						mb.setMessage("Errore durante l'operazione di sospensione/ripristina\n" + dettaglioErrore);
						mb.open();
					}
				}
			}
		}
		// Both views are reloaded once after the whole selection has been processed, whatever the
		// outcome.
		ricarica();
		ricaricaGridA();
	}

	protected void ricaricaGridA() {
		// Looks up the extraction view by id in the active page; nothing is reloaded if that view
		// is not open, and the cast assumes the id belongs to Mod770AView.
		IViewPart view = PlatformUI.getWorkbench()
				.getActiveWorkbenchWindow().getActivePage()
				.findView("it.smi.adex.v.Mod770Extraction");

		if (view != null) {
			Mod770AView provTotView = (Mod770AView) view;
			provTotView.ricarica(provTotView.getViewer());
		}
	}

	public void filterByKey(BigDecimal year, String model, String type,
			BigDecimal prog) {
		// The filter is set before the key fields and the reload, so ricarica already loads the
		// rows for the new key.
		this.provider.setFilter(year, model, type, prog);

		this.actualYear = year;
		this.actualModel = model;
		this.actualType = type;
		this.actualProg = prog;

		ricarica();
	}

	/**
	 * The form view is looked up on every call, so a reopened form is the one loaded.
	 */
	private void loadDetailView() {
		IViewPart detailView = PlatformUI.getWorkbench()
				.getActiveWorkbenchWindow().getActivePage()
				.findView(Mod770DFormView.ID);

		if (detailView != null) {
			Mod770DFormView detPer = (Mod770DFormView) detailView;

			IStructuredSelection ss = (IStructuredSelection) viewer
					.getSelection();
			Object[] objs = ss.toArray();

			// With no selection the form receives a zero key and empty strings and is still
			// loaded.
			if (objs.length == 0) {
				detPer.setValLoadData(BigDecimal.ZERO, "", "", BigDecimal.ZERO,
						BigDecimal.ZERO);
				detPer.loadData();
				return;
			}

			// Only the first selected row is shown, even when several are selected.
			SimpleRecord record = (SimpleRecord) objs[0];

			if (record != null) {
				detPer.setValLoadData(this.actualYear, this.actualModel,
						this.actualType, this.actualProg, new BigDecimal(String
								.valueOf(record.get(PROGRESSIVO))));
				detPer.loadData();
				// Passes the row's STATO and parsed MANUTEN so the form can lock fields for
				// confirmed or suspended rows; it runs after loadData.
				detPer.disableConfirmedField(
						String.valueOf(record.get(STATO)),
						TipoManutenzione.fromString(String.valueOf(record
								.get(MANUTEN))));
			}
		}
	}

	public void refreshActionState() {
		// isEnabled is overridden in NewAction to query the utility, so this stores the freshly
		// computed value through setEnabled, which notifies listeners when it differs from the
		// stored flag.
		this.newAction.setEnabled(this.newAction.isEnabled());
	}

	/**
	 * Picks the check provider when check is true and otherwise the generic label provider, both
	 * bound to the column's index and metadata.
	 */
	private void setLabelProvider(Metadata M, GridWrapper gw,
			String fullfieldName, boolean check) {
		gw.setLabelProvider(fullfieldName, check ? new GridCellCheckProvider(
				M.getMetadataIndex(fullfieldName), provider,
				M.getMetadata(fullfieldName)) : new GridCellLabelProvider(
				M.getMetadataIndex(fullfieldName), provider,
				M.getMetadata(fullfieldName), "E"));
	}

	@Override
	public void setFocus() {
		this.viewer.getGrid().setFocus();

	}

	public void ricarica() {
		// A dirty provider asks the user first; if the reload is declined nothing is reloaded, but
		// the column tracker is still refreshed below.
		if (!this.provider.isDirty()
				|| UIUtils
						.showReloadMessageBox(this.viewer.getGrid().getShell()) == SWT.OK) {
			GridWrapper.get(viewer).reload();
			// After a reload the first row is selected and sent to the form, and the New button
			// state is recomputed because the key's confirmation state may have changed.
			this.viewer.getGrid().setSelection(0);
			this.loadDetailView();
			this.refreshActionState();
		}
		GridWrapper.get(this.viewer).getTrackerManager().refreshTracker();
	}

	/**
	 * Draws the boolean columns as grid checkboxes instead of text; rows the provider reports as
	 * fake are left untouched.
	 */
	private class GridCellCheckProvider extends GridCellLabelProvider {
		public GridCellCheckProvider(int i, GenericsContentProvider provider,
				ColumnMetadata metadata) {
			super(i, provider, metadata, "E");
		}

		@Override
		public void update(ViewerCell cell) {
			if (cell.getElement() instanceof SimpleRecord) {
				if (provider.isFakeRecord((SimpleRecord) cell.getElement()))
					return;
				SimpleRecord elem = (SimpleRecord) cell.getElement();
				if (metadata.getFullFieldName().equals(ANOMALIA)) {
					// The anomaly box is checked when STATO is exactly "A"; STATO must be non-null
					// or equals throws.
					String stato = (String) elem.get(STATO);
					((GridItem) cell.getItem()).setChecked(position, stato
							.equals("A"));
					String manuten = (String) elem.get(MANUTEN);
					// Switching on a null MANUTEN throws; "S" shows the user icon, "X" and "Y"
					// show the suspend icon, and any other code clears the image.
					switch (manuten) {
					case "S":
						cell.setImage(Images.get("icons/user.gif"));
						break;
					case "X":
						cell.setImage(Images.get("icons/sospendi.gif"));
						break;
					case "Y":
						cell.setImage(Images.get("icons/sospendi.gif"));
						break;
					default:
						cell.setImage(null);
						break;
					}
				} else {
					// For RAVVEDIMENTO and TESORERIA the value is read by metadata position and
					// must be a non-null Boolean for the unboxing in setChecked.
					Object value = elem.get(position);
					((GridItem) cell.getItem()).setChecked(
							cell.getColumnIndex(), (Boolean) value);
				}
			}
		}

		@Override
		public String getToolTipText(Object element) {
			return "";
		}
	}

	/**
	 * Toolbar button that just calls ricarica; it is always enabled.
	 */
	class RefreshAction extends Action {
		public RefreshAction() {
			super();
			this.setId("refresh");
			this.setImageDescriptor(Images
					.getDescriptor("icons/arrow_refresh.png"));
			this.setToolTipText("Ricarica");
		}

		@Override
		public void run() {
			ricarica();
		}

		public boolean isEnabled() {
			return true;
		}
	}

	class NewAction extends Action {
		public NewAction() {
			super();
			this.setId("new");
			this.setImageDescriptor(Images
					.getDescriptor("icons/newfile_wiz.gif"));
			this.setToolTipText("Nuovo");
		}

		@Override
		public void run() {
			// The dialog receives the current key so the new row is created under the record shown
			// here.
			Mod770DNewDialog newDialog = new Mod770DNewDialog(Display
					.getCurrent().getActiveShell(), actualYear, actualModel,
					actualType, actualProg);
			newDialog.create();

			int returnCode = newDialog.open();
			// Only a confirmed dialog updates the record A state and reloads both views;
			// cancelling changes nothing.
			if (returnCode == Window.OK) {
				Mod770Utils.AggiornaStatoRecordA(actualYear, actualModel,
						actualType, actualProg);
				ricarica();
				ricaricaGridA();
			}
		}

		@Override
		public boolean isEnabled() {
			// Enabled only while the record A for the current key is not confirmed; the result is
			// recomputed on every call, and refreshActionState pushes it to the toolbar.
			return !Mod770Utils.isRecordAConfirmed(actualYear, actualModel,
					actualType, actualProg);
		}
	}

	/**
	 * Check-box toolbar action: its checked state is passed to the provider as the suspended-rows
	 * filter, then the grid is reloaded.
	 */
	class ShowSuspendedAction extends Action {
		public ShowSuspendedAction() {
			super("Visualizza sospesi", Action.AS_CHECK_BOX);
			this.setId("showSuspended");
			this.setImageDescriptor(Images
					.getDescriptor("icons/show_suspended.gif"));
			this.setToolTipText("Visualizza sospesi");
		}

		@Override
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
	 * Label provider for columns needing special text: the reference period, codes mapped through
	 * a lookup table, dates and decimals.
	 */
	private static class DCellLabelProvider extends GridCellLabelProvider {
		/**
		 * When true, the cell text comes from mapValues and the data-type formatting is skipped.
		 */
		protected final boolean isMap;
		protected final Map<Object, String> mapValues;

		public DCellLabelProvider(int position,
				GenericsContentProvider provider, ColumnMetadata metadata) {
			this(position, provider, metadata, false, null);
		}

		public DCellLabelProvider(int position,
				GenericsContentProvider provider, ColumnMetadata metadata,
				boolean isMap, Map<Object, String> mapValues) {
			super(position, provider, metadata, "E");
			this.isMap = isMap;
			this.mapValues = mapValues;
		}

		@Override
		public void update(ViewerCell cell) {
			if (cell.getElement() instanceof SimpleRecord) {
				if (provider.isFakeRecord((SimpleRecord) cell.getElement()))
					return;
				SimpleRecord record = (SimpleRecord) cell.getElement();
				Object elem = record.get(position);
				// The period is the first check, so it wins over the map and type branches; a null
				// or zero value shows as an empty cell.
				if (this.metadata.getFullFieldName().equals(PERIOD_RIFER)) {
					if (elem == null || ((BigDecimal) elem).compareTo(BigDecimal.ZERO)==0) {
						cell.setText("");
					} else {
						// Example: 202103 gives "202103", parsed as yyyyMM and shown as "03/2021";
						// a text that fails to parse leaves period null and the cell empty.
						String _period = elem.toString();
						SimpleDateFormat format = new SimpleDateFormat("yyyyMM");
						Date period = null;
						try {
							period = format.parse(_period);
						} catch (ParseException e) {
							e.printStackTrace();
						}
						cell.setText(period != null ? new SimpleDateFormat(
								"MM/yyyy").format(period) : "");
					}
				} else if (this.isMap) {
					// HashMap lookup uses BigDecimal.equals, which compares scale too, so only
					// values with the same scale as the keys (such as 1, not 1.00) are found;
					// anything else shows empty.
					String value = this.mapValues.get(elem);
					if (value != null)
						cell.setText(value);
					else
						cell.setText("");
				} else if (this.metadata.getDataType() == DataType.DATE) {
					// Date values that arrive as strings are shown as they are; any other non-null
					// value is formatted with the tracker's shared date format.
					if (elem != null && elem instanceof String && elem != "") {
						cell.setText(elem.toString());
					} else {
						cell.setText(elem != null ? QueryColumnTracker.localeDateFormat8
								.format(elem) : "");
					}
				} else if (this.metadata.getDataType() == DataType.DECIMAL) {
					DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(
							Locale.getDefault());
					otherSymbols.setGroupingSeparator('.');
					otherSymbols.setDecimalSeparator(',');
					// At most four decimals with a comma separator and no grouping in the pattern;
					// for example 1234.56789 is shown as "1234,5679" and -0.5 as "-0,5".
					DecimalFormat df = new DecimalFormat(
							"########0.####;-########0.####", otherSymbols);
					cell.setText(elem != null ? df.format(elem) : "");
				} else {
					// Any other type falls back to toString, with null shown as an empty cell.
					cell.setText(elem != null ? elem.toString() : "");
				}
			}
		}
	}
}
