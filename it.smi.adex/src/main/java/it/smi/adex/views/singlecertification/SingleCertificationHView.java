/*
 * Lists the rows of table CGU15H0F for one five-part key (year, type, prog, codFisc, progCert) in
 * a Nebula grid and keeps the form view SingleCertificationHFormView in step with the selected
 * row. filterByKey stores the key, hands it to the content provider and reloads. Each reload
 * selects the first row, pushes it into the form view and syncs the toolbar actions with the row
 * count. The popup menu deletes selected rows whose PRMOHH is not 1, and the toolbar's new-row
 * dialog adds rows; after either, the grid reloads and a SingleCertificationRefresh event is
 * fired. The stored key is read by the enabling query, the delete statement and the dialog, so
 * filterByKey must run before any of them is useful.
 */
package it.smi.adex.views.singlecertification;

import it.smi.adex.Images;
import it.smi.adex.contentproviders.generics.GenericsContentProvider;
import it.smi.adex.contentproviders.singlecertification.SingleCertificationHContentProvider;
import it.smi.adex.data.ColumnMetadata;
import it.smi.adex.data.DataType;
import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.utils.Annotations;
import it.smi.adex.utils.UIUtils;
import it.smi.adex.utils.singleCertification.SingleCertificationUtils;
import it.smi.adex.widgets.GridWrapper;
import it.smi.adex.widgets.QueryColumnTracker;
import it.smi.adex.widgets.QueryColumnTrackerManager;
import it.smi.palmax.event.EventManager;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.event.Event;

import org.eclipse.e4.xwt.XWT;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.nebula.jface.gridviewer.CheckEditingSupport;
import org.eclipse.nebula.jface.gridviewer.GridTableViewer;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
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

public class SingleCertificationHView extends ViewPart {
	public static final String ID = "it.smi.adex.v.SingleCertificationProvidedTotal";

	/**
	 * Fired with a fresh SingleCertificationRefreshEvent after the popup delete and after the
	 * new-row dialog closes with OK.
	 */
	private final Event<Annotations.SingleCertificationRefreshEvent> eventSingleCertRefresh = new Event<Annotations.SingleCertificationRefreshEvent>(
			Annotations.SingleCertificationRefresh.class);

	/**
	 * Column names of CGU15H0F, used as record keys, metadata field names and SQL column names
	 * alike; ANOMALIA appears in no statement here, and its cell is derived from STATHH, CODNHH,
	 * SONSHH, C770HH and ANNOHH.
	 */
	public static final String CGU15H0F_ANFOHH = "ANFOHH";
	public static final String CGU15H0F_TPINHH = "TPINHH";
	public static final String CGU15H0F_NUFOHH = "NUFOHH";
	public static final String CGU15H0F_CFPCHH = "CFPCHH";
	public static final String CGU15H0F_PRCEHH = "PRCEHH";
	public static final String STATE_FIELD = "STATHH";
	public static final String ANOMALIA = "ANOMALIA";
	public static final String CGU15H0F_C770HH = "C770HH";
	public static final String CGU15H0F_ANNOHH = "ANNOHH";
	public static final String CGU15H0F_ANTIHH = "ANTIHH";
	public static final String CGU15H0F_TOACHH = "TOACHH";
	public static final String CGU15H0F_SONCHH = "SONCHH";
	public static final String CGU15H0F_CODNHH = "CODNHH";
	public static final String CGU15H0F_SONSHH = "SONSHH";
	public static final String CGU15H0F_IMPOHH = "IMPOHH";
	public static final String CGU15H0F_IMRUHH = "IMRUHH";
	public static final String CGU15H0F_IMRIHH = "IMRIHH";
	public static final String CGU15H0F_IMRSHH = "IMRSHH";
	public static final String CGU15H0F_ADROHH = "ADROHH";
	public static final String CGU15H0F_ADRIHH = "ADRIHH";
	public static final String CGU15H0F_ADRSHH = "ADRSHH";
	public static final String CGU15H0F_ADCOHH = "ADCOHH";
	public static final String CGU15H0F_ADCIHH = "ADCIHH";
	public static final String CGU15H0F_ADCSHH = "ADCSHH";
	public static final String CGU15H0F_IMPPHH = "IMPPHH";
	public static final String CGU15H0F_IMRPHH = "IMRPHH";
	public static final String CGU15H0F_CPDAHH = "CPDAHH";
	public static final String CGU15H0F_CPLAHH = "CPLAHH";
	public static final String CGU15H0F_SPRIHH = "SPRIHH";
	public static final String CGU15H0F_RIRIHH = "RIRIHH";
	public static final String CGU15H0F_MANUHH = "MANUHH";
	public static final String CGU15H0F_PROTHH = "PROTHH";
	public static final String CGU15H0F_PRMOHH = "PRMOHH";

	/**
	 * Built from the column metadata in createPartControl; the same instance is captured by every
	 * label provider.
	 */
	private SingleCertificationHContentProvider provider;
	private GridTableViewer viewer;
	private RefreshAction refAction;
	private NewAction newAction;
	/**
	 * Key of the listed rows, null until filterByKey runs; read by getEnabledNew,
	 * delRecHGreaterThanOne and NewAction.
	 */
	private BigDecimal year;
	private String type;
	private BigDecimal prog;
	private String codFisc;
	private BigDecimal progCert;

	public void createPartControl(Composite parent) {
		EventManager.registerObserver(this);

		// The grid is found by its XWT name "table", so the XWT description bound to this class
		// must define an element with that name.
		Control context = UIUtils.createWidgetFromXWT(parent, getClass());

		Grid table = (Grid) XWT.findElementByName(context, "table");
		viewer = new GridTableViewer(table);
		// Hash lookup lets viewer.update(element, null) in the check editor find the row item for
		// a record without scanning all items.
		viewer.setUseHashlookup(true);

		Menu menuPopup = new Menu(viewer.getControl());
		viewer.getControl().setMenu(menuPopup);
		// Needed so the grid shows the text from GridCellCheckProvider.getToolTipText.
		ColumnViewerToolTipSupport.enableFor(viewer);

		MenuItem popupDelete = new MenuItem(menuPopup, SWT.NONE);
		popupDelete.setText("Elimina righe aggiuntive");
		popupDelete.setImage(Images.get("icons/cross.png"));
		popupDelete.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The delete handler works on the current selection, which may hold several rows.
				IStructuredSelection ss = (IStructuredSelection) viewer.getSelection();
				Object[] objs = ss.toArray();
				MessageBox infoMb = new MessageBox(Display.getCurrent().getActiveShell(), SWT.ICON_INFORMATION | SWT.OK);
				List<BigDecimal> modProgrList = new ArrayList<>();
				BigDecimal anfo = BigDecimal.ZERO;
				String tpin = "";
				BigDecimal nufo = BigDecimal.ZERO;
				String cfpc = "";
				BigDecimal prce = BigDecimal.ZERO;
				// A row with PRMOHH 1 is never deleted and only shows the notice, once per such
				// row; every other row adds its PRMOHH to the list and overwrites anfo..prce, so
				// after the loop they hold the key of the last such row. Example: selecting rows
				// with PRMOHH 1, 2 and 3 shows the notice once and collects [2, 3].
				for (Object o : objs) {
					if (o instanceof SimpleRecord) {
						SimpleRecord rec = (SimpleRecord) o;
						// The value goes through String.valueOf, so a null PRMOHH becomes the text
						// "null" and the BigDecimal constructor throws NumberFormatException.
						BigDecimal modProgr = new BigDecimal(String.valueOf(rec.get(SingleCertificationHView.CGU15H0F_PRMOHH)));
						// compareTo ignores scale, so both 1 and 1.00 count as the first module
						// here.
						if (modProgr.compareTo(BigDecimal.ONE) == 0) {
							infoMb.setText(getTitle());
							infoMb.setMessage("Verranno eliminate solamente le righe superiori alla prima.");
							infoMb.open();
						} else {
							anfo = new BigDecimal(String.valueOf(rec.get(SingleCertificationHView.CGU15H0F_ANFOHH)));
							tpin = String.valueOf(rec.get(SingleCertificationHView.CGU15H0F_TPINHH));
							nufo = new BigDecimal(String.valueOf(rec.get(SingleCertificationHView.CGU15H0F_NUFOHH)));
							cfpc = String.valueOf(rec.get(SingleCertificationHView.CGU15H0F_CFPCHH)).trim();
							prce = new BigDecimal(String.valueOf(rec.get(SingleCertificationHView.CGU15H0F_PRCEHH)));
							modProgrList.add(modProgr);
						}
					}
				}
				// Only when at least one row was collected are the rows deleted and the cause
				// recomputed from the remaining rows' key and passed on to updateManuFlagRecDAndH;
				// an SQLException there is printed and the handler goes on.
				if (!modProgrList.isEmpty()) {
					delRecHGreaterThanOne(modProgrList);
					try {
						String causale = SingleCertificationUtils.getCausRecordFromUpdate(anfo, tpin, nufo, cfpc, prce);
						SingleCertificationUtils.updateManuFlagRecDAndH("", "", anfo, tpin, nufo, cfpc, causale);
					} catch (SQLException x) {
						x.printStackTrace();
					}
				}
				// Runs whether or not anything was deleted; with nothing collected it receives the
				// initial ZERO and empty-string values.
				SingleCertificationUtils.AggiornaStatoRecordA(anfo, tpin, nufo);
				// Reload before firing, so this grid already shows the new state when observers
				// react to the event.
				ricarica();
				Annotations.SingleCertificationRefreshEvent refreshCert = new Annotations.SingleCertificationRefreshEvent();
				eventSingleCertRefresh.fire(refreshCert);
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

		menuPopup.addMenuListener(new MenuListener() {
			@Override
			public void menuHidden(MenuEvent e) {
			}

			@Override
			public void menuShown(MenuEvent e) {
				// Disabled with no selection, or with exactly one selected row whose PRMOHH text
				// equals "1"; otherwise getEnabledNew queries the database each time the menu
				// opens. This check compares text, unlike the compareTo test in the delete
				// handler.
				IStructuredSelection ss = (IStructuredSelection) viewer.getSelection();
				Object[] objs = ss.toArray();
				if (objs.length == 0) {
					popupDelete.setEnabled(false);
				} else {
					if (objs.length == 1 && ((SimpleRecord) objs[0]).get("PRMOHH").toString().equals("1")) {
						popupDelete.setEnabled(false);
					} else {
						popupDelete.setEnabled(getEnabledNew());
					}
				}
			}
		});

		// Each label provider is built with M.getMetadataIndex(field) and reads the record by that
		// index, so the records from the provider must follow the layout defined by M.
		Metadata M = new Metadata();
		final GridWrapper gw = new GridWrapper(viewer, M);

		M.add(new ColumnMetadata("Anomalia", ANOMALIA, DataType.BOOL, false, true, false, false, false, 100));

		M.add(new ColumnMetadata("Anno invio", CGU15H0F_ANFOHH, DataType.DECIMAL, true, true, null, false, true, 100));
		M.add(new ColumnMetadata("Tipo invio", CGU15H0F_TPINHH, DataType.STRING, true, true, null, false, true, 100));
		M.add(new ColumnMetadata("Prog invio", CGU15H0F_NUFOHH, DataType.DECIMAL, true, true, null, false, true, 100));
		M.add(new ColumnMetadata("Stato", STATE_FIELD, DataType.STRING, true, true, null, false, true, 100));
		M.add(new ColumnMetadata("Codice perc", CGU15H0F_CFPCHH, DataType.STRING, true, true, null, false, true, 100));
		M.add(new ColumnMetadata("Progressivo cert", CGU15H0F_PRCEHH, DataType.DECIMAL, true, true, null, false, true, 100));
		M.add(new ColumnMetadata("Mod manuale", CGU15H0F_MANUHH, DataType.STRING, true, true, null, false, true, 100));

		M.add(new ColumnMetadata("Causale", CGU15H0F_C770HH, DataType.STRING, true, true, null, false, false, 100));
		M.add(new ColumnMetadata("Anno", CGU15H0F_ANNOHH, DataType.DECIMAL, true, true, null, false, false, 100));
		M.add(new ColumnMetadata("Anticipo", CGU15H0F_ANTIHH, DataType.DECIMAL, true, true, null, false, false, 100));
		M.add(new ColumnMetadata("Ammontare lordo corrisposto", CGU15H0F_TOACHH, DataType.DECIMAL, true, true, null, false, false, 100));
		M.add(new ColumnMetadata("Somma non soggetta a ritenuta", CGU15H0F_SONCHH, DataType.DECIMAL, true, true, null, false, false, 100));
		M.add(new ColumnMetadata("Codice", CGU15H0F_CODNHH, DataType.DECIMAL, true, true, null, false, false, 100));
		M.add(new ColumnMetadata("Altra somma non soggetta a ritenuta", CGU15H0F_SONSHH, DataType.DECIMAL, true, true, null, false, false, 100));
		M.add(new ColumnMetadata("Imponibile", CGU15H0F_IMPOHH, DataType.DECIMAL, true, true, null, false, false, 100));
		M.add(new ColumnMetadata("Ritenuta acconto", CGU15H0F_IMRUHH, DataType.DECIMAL, true, true, null, false, false, 100));
		M.add(new ColumnMetadata("Ritenuta imposta", CGU15H0F_IMRIHH, DataType.DECIMAL, true, true, null, false, false, 100));
		M.add(new ColumnMetadata("Ritenuta sospesa", CGU15H0F_IMRSHH, DataType.DECIMAL, true, true, null, false, false, 100));
		M.add(new ColumnMetadata("Add.regionale acconto", CGU15H0F_ADROHH, DataType.DECIMAL, true, true, null, false, false, 100));
		M.add(new ColumnMetadata("Add.regionale imposta", CGU15H0F_ADRIHH, DataType.DECIMAL, true, true, null, false, false, 100));
		M.add(new ColumnMetadata("Add.regionale sospesa", CGU15H0F_ADRSHH, DataType.DECIMAL, true, true, null, false, false, 100));
		M.add(new ColumnMetadata("Add.comunale acconto", CGU15H0F_ADCOHH, DataType.DECIMAL, true, true, null, false, false, 100));
		M.add(new ColumnMetadata("Add.comunale imposta", CGU15H0F_ADCIHH, DataType.DECIMAL, true, true, null, false, false, 100));
		M.add(new ColumnMetadata("Add.comunale sospesa", CGU15H0F_ADCSHH, DataType.DECIMAL, true, true, null, false, false, 100));
		M.add(new ColumnMetadata("Imponibile anni precedenti", CGU15H0F_IMPPHH, DataType.DECIMAL, true, true, null, false, false, 100));
		M.add(new ColumnMetadata("Ritenute operate anni precedenti", CGU15H0F_IMRPHH, DataType.DECIMAL, true, true, null, false, false, 100));
		M.add(new ColumnMetadata("Contributi previdenziali - erogante", CGU15H0F_CPDAHH, DataType.DECIMAL, true, true, null, false, false, 100));
		M.add(new ColumnMetadata("Contributi previdenziali - percipiente", CGU15H0F_CPLAHH, DataType.DECIMAL, true, true, null, false, false, 100));
		M.add(new ColumnMetadata("Spese rimborsate", CGU15H0F_SPRIHH, DataType.DECIMAL, true, true, null, false, false, 100));
		M.add(new ColumnMetadata("Ritenute rimborsate", CGU15H0F_RIRIHH, DataType.DECIMAL, true, true, null, false, false, 100));
		// Unlike the others, PROTHH and PRMOHH get 0 as last argument and no setLabelProvider call
		// below; the records still carry them, as loadDetailView and the delete handler read them.
		M.add(new ColumnMetadata("Protezione", CGU15H0F_PROTHH, DataType.STRING, true, true, null, false, true, 0));
		M.add(new ColumnMetadata("Progressivo modulo", CGU15H0F_PRMOHH, DataType.DECIMAL, true, true, null, false, true, 0));

		// Must be created before the setLabelProvider calls, since each label provider captures
		// the provider field at construction and calls isFakeRecord on it.
		provider = new SingleCertificationHContentProvider(M);
		setLabelProvider(M, gw, CGU15H0F_ANFOHH, false);
		setLabelProvider(M, gw, CGU15H0F_TPINHH, false);
		setLabelProvider(M, gw, CGU15H0F_NUFOHH, false);
		setLabelProvider(M, gw, CGU15H0F_CFPCHH, false);
		setLabelProvider(M, gw, CGU15H0F_PRCEHH, false);
		setLabelProvider(M, gw, STATE_FIELD, false);
		setLabelProvider(M, gw, CGU15H0F_MANUHH, false);
		setLabelProvider(M, gw, CGU15H0F_C770HH, false);
		setLabelProvider(M, gw, CGU15H0F_ANNOHH, false);
		setLabelProvider(M, gw, CGU15H0F_ANTIHH, false);
		setLabelProvider(M, gw, CGU15H0F_TOACHH, false);
		setLabelProvider(M, gw, CGU15H0F_SONCHH, false);
		setLabelProvider(M, gw, CGU15H0F_CODNHH, false);
		setLabelProvider(M, gw, CGU15H0F_SONSHH, false);
		setLabelProvider(M, gw, CGU15H0F_IMPOHH, false);
		setLabelProvider(M, gw, CGU15H0F_IMRUHH, false);
		setLabelProvider(M, gw, CGU15H0F_IMRIHH, false);
		setLabelProvider(M, gw, CGU15H0F_IMRSHH, false);
		setLabelProvider(M, gw, CGU15H0F_ADROHH, false);
		setLabelProvider(M, gw, CGU15H0F_ADRIHH, false);
		setLabelProvider(M, gw, CGU15H0F_ADRSHH, false);
		setLabelProvider(M, gw, CGU15H0F_ADCOHH, false);
		setLabelProvider(M, gw, CGU15H0F_ADCIHH, false);
		setLabelProvider(M, gw, CGU15H0F_ADCSHH, false);
		setLabelProvider(M, gw, CGU15H0F_IMPPHH, false);
		setLabelProvider(M, gw, CGU15H0F_IMRPHH, false);
		setLabelProvider(M, gw, CGU15H0F_CPDAHH, false);
		setLabelProvider(M, gw, CGU15H0F_CPLAHH, false);
		setLabelProvider(M, gw, CGU15H0F_SPRIHH, false);
		setLabelProvider(M, gw, CGU15H0F_RIRIHH, false);

		// The editor's setValue discards the clicked value and only redraws the row, so the tick
		// always follows STATHH as drawn by GridCellCheckProvider.
		setLabelProvider(M, gw, ANOMALIA, true);
		gw.setEditor(ANOMALIA, new CheckEditingSupport(viewer) {
			@Override
			public void setValue(Object element, Object value) {
				SingleCertificationHView.this.viewer.update(element, null);
			}
		});

		viewer.setContentProvider(provider);

		IToolBarManager tbm = getViewSite().getActionBars().getToolBarManager();

		refAction = new RefreshAction();
		tbm.add(refAction);

		tbm.add(new Separator());
		newAction = new NewAction();
		tbm.add(newAction);

		// The same "D" is passed as appl to every GridCellLabelProvider.
		gw.apply("D");
		QueryColumnTrackerManager tm = GridWrapper.get(viewer).getTrackerManager();
		tm.setOpen(true);

		// Every selection change pushes the first selected row into the form view.
		viewer.getGrid().addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				loadDetailView();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
		// Both actions compute isEnabled from the row count; setEnabled stores that value and
		// notifies the toolbar. At this point the grid holds no rows yet, so both start disabled
		// until a reload brings rows.
		refAction.setEnabled(refAction.isEnabled());
		newAction.setEnabled(newAction.isEnabled());
	}

	/**
	 * The provider's filter decides which rows reload fetches; the fields keep the same key for
	 * the SQL statements and the new-row dialog.
	 */
	public void filterByKey(BigDecimal year, String type, BigDecimal prog, String codFisc, BigDecimal progCert) {

		provider.setFilter(year, type, prog, codFisc, progCert);
		this.year = year;
		this.type = type;
		this.prog = prog;
		this.codFisc = codFisc;
		this.progCert = progCert;

		ricarica();
	}

	/**
	 * The form view is looked up on every call, so a form closed in the meantime is not kept.
	 */
	private void loadDetailView() {
		// When the form view is not open, nothing is loaded.
		IViewPart detailView = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView(SingleCertificationHFormView.ID);

		if (detailView != null) {
			SingleCertificationHFormView detPer = (SingleCertificationHFormView) detailView;
			IStructuredSelection ss = (IStructuredSelection) viewer.getSelection();
			Object[] objs = ss.toArray();
			// An empty selection clears the form through the no-argument setValLoadData before
			// loading.
			if (objs.length == 0) {
				detPer.setValLoadData();
				detPer.loadData();
				return;
			}
			// Only the first selected row reaches the form, even with several rows selected.
			SimpleRecord rec = (SimpleRecord) objs[0];

			if (rec != null) {
				// String fields pass through String.valueOf, so a null value reaches the form as
				// the text "null"; the numeric fields are parsed and throw on null.
				detPer.setValLoadData(new BigDecimal(String.valueOf(rec.get(SingleCertificationHView.CGU15H0F_ANFOHH))),
						String.valueOf(rec.get(SingleCertificationHView.CGU15H0F_TPINHH)),
						new BigDecimal(String.valueOf(rec.get(SingleCertificationHView.CGU15H0F_NUFOHH))),
						String.valueOf(rec.get(SingleCertificationHView.CGU15H0F_CFPCHH)),
						new BigDecimal(String.valueOf(rec.get(SingleCertificationHView.CGU15H0F_PRCEHH))),
						String.valueOf(rec.get(SingleCertificationHView.CGU15H0F_C770HH)),
						String.valueOf(rec.get(SingleCertificationHView.STATE_FIELD)),
						String.valueOf(rec.get(SingleCertificationHView.CGU15H0F_MANUHH)),
						String.valueOf(rec.get(SingleCertificationHView.CGU15H0F_PROTHH)),
						new BigDecimal(String.valueOf(rec.get(SingleCertificationHView.CGU15H0F_PRMOHH))));

				detPer.loadData();
			}
		}
	}

	/**
	 * check picks the checkbox renderer, used only for ANOMALIA; every other column gets text
	 * rendering with appl "D".
	 */
	private void setLabelProvider(Metadata M, GridWrapper gw, String fullfieldName, boolean check) {
		gw.setLabelProvider(fullfieldName,
				check ? new GridCellCheckProvider(M.getMetadataIndex(fullfieldName), provider, M.getMetadata(fullfieldName))
						: new GridCellLabelProvider(M.getMetadataIndex(fullfieldName), provider, M.getMetadata(fullfieldName), "D"));
	}

	/**
	 * Renders one column by reading the record value at position; DATE columns use
	 * localeDateFormat8, other types use toString, and null shows as empty text.
	 */
	public class GridCellLabelProvider extends CellLabelProvider {
		protected int position;
		protected GenericsContentProvider provider;
		protected ColumnMetadata metadata;
		protected String appl;

		public GridCellLabelProvider(int position, GenericsContentProvider provider, ColumnMetadata metadata, String appl) {
			this.position = position;
			this.provider = provider;
			this.metadata = metadata;
			this.appl = appl;
		}

		@Override
		public void update(ViewerCell cell) {
			if (cell.getElement() instanceof SimpleRecord) {
				// Records the provider marks as fake get no text or image at all.
				if (provider.isFakeRecord((SimpleRecord) cell.getElement()))
					return;

				Object elem = ((SimpleRecord) cell.getElement()).get(position);
				if (metadata.getDataType() == DataType.DATE) {
					cell.setText(elem != null ? QueryColumnTracker.localeDateFormat8.format(elem) : "");
				} else {
					cell.setText(elem != null ? elem.toString() : "");
				}

				// Only the C770HH cell carries the icon: the user icon when MANUHH is "S", none
				// otherwise. The cast to String and the equals call throw if MANUHH is null.
				if (metadata.getFullFieldName().equals(CGU15H0F_C770HH)) {
					if (((String) ((SimpleRecord) cell.getElement()).get(CGU15H0F_MANUHH)).equals("S"))
						cell.setImage(Images.get("icons/user.gif"));
					else
						cell.setImage(null);
				}
			}
		}
	}

	/**
	 * Draws the ANOMALIA cell as a checkbox plus an icon, and explains that icon in its tooltip.
	 */
	private class GridCellCheckProvider extends GridCellLabelProvider {
		public GridCellCheckProvider(int position, GenericsContentProvider provider, ColumnMetadata metadata) {
			super(position, provider, metadata, "D");
		}

		@Override
		public void update(ViewerCell cell) {
			if (cell.getElement() instanceof SimpleRecord && provider.isFakeRecord((SimpleRecord) cell.getElement()))
				return;
			// Cells of any other column are left untouched.
			if (metadata.getFullFieldName().equals(ANOMALIA)) {
				String state = (String) ((SimpleRecord) cell.getElement()).get(SingleCertificationHView.STATE_FIELD);
				// The box is ticked exactly when STATHH is "A"; the column index comes from the
				// provider's metadata, not from position.
				int i = provider.getMetadata().getMetadataIndex(ANOMALIA);
				((GridItem) cell.getItem()).setChecked(i, state.equals("A") ? true : false);
				BigDecimal code = (BigDecimal) ((SimpleRecord) cell.getElement()).get(SingleCertificationHView.CGU15H0F_CODNHH);
				BigDecimal otherSum = (BigDecimal) ((SimpleRecord) cell.getElement()).get(SingleCertificationHView.CGU15H0F_SONSHH);
				// First test: the icon shows when isValidCode rejects CODNHH together with SONSHH,
				// and is cleared otherwise.
				if (!SingleCertificationUtils.isValidCode(true, code.toString(), otherSum))
					cell.setImage(Images.get("icons/ihigh_obj.gif"));
				else
					cell.setImage(null);

				// Second test can only add the icon, never clear it. Example: a valid code with
				// C770HH "H" and ANNOHH 0 still shows the icon; an invalid code shows it whatever
				// C770HH holds.
				if (((SimpleRecord) cell.getElement()).get(SingleCertificationHView.CGU15H0F_C770HH).equals("H") && ((SimpleRecord) cell.getElement()).getBigDecimal(SingleCertificationHView.CGU15H0F_ANNOHH).compareTo(BigDecimal.ZERO) == 0)
					cell.setImage(Images.get("icons/ihigh_obj.gif"));
			}
		}

		@Override
		public String getToolTipText(Object element) {
			// Same two tests in the same order as update, so the tooltip gives the first reason
			// that applies; null means no tooltip.
			SimpleRecord elem = (SimpleRecord) element;
			BigDecimal code = (BigDecimal) elem.get(SingleCertificationHView.CGU15H0F_CODNHH);
			BigDecimal otherSum = (BigDecimal) elem.get(SingleCertificationHView.CGU15H0F_SONSHH);
			if (!SingleCertificationUtils.isValidCode(true, code.toString(), otherSum))
				return "Il codice non è un valore ammesso";
			if (elem.get(SingleCertificationHView.CGU15H0F_C770HH).equals("H") && elem.getBigDecimal(SingleCertificationHView.CGU15H0F_ANNOHH).compareTo(BigDecimal.ZERO) == 0)
				return "Indicare l'anno";
			return null;
		}
	}

	@Override
	public void setFocus() {
		viewer.getGrid().setFocus();
	}

	public void ricarica() {
		// Selecting index 0 before loadDetailView makes the form show the first row after every
		// reload.
		GridWrapper.get(viewer).reload();
		viewer.getGrid().setSelection(0);
		loadDetailView();
		// Re-syncs the stored enabled flags with the new row count, then refreshes the column
		// tracker.
		refAction.setEnabled(refAction.isEnabled());
		newAction.setEnabled(newAction.isEnabled());
		GridWrapper.get(viewer).getTrackerManager().refreshTracker();
	}

	/**
	 * Enabled only while the grid has rows, so after a filter that returns nothing the toolbar
	 * reload stays disabled until another reload path fills the grid.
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
			if (viewer.getGrid().getItemCount() > 0)
				return true;
			return false;
		}
	}

	class NewAction extends Action {
		public NewAction() {
			setId("new");
			setImageDescriptor(Images.getDescriptor("icons/newfile_wiz.gif"));
			setToolTipText("Nuovo");
		}

		/**
		 * The dialog gets the key stored by filterByKey; only OK reloads and fires the refresh
		 * event, while cancel changes nothing.
		 */
		public void run() {
			SingleCertificationHNewDialog newDialog = new SingleCertificationHNewDialog(Display.getCurrent().getActiveShell(), year,
					type, prog, codFisc, progCert);
			newDialog.create();
			int returnCode = newDialog.open();
			if (returnCode == Dialog.OK) {
				ricarica();
				Annotations.SingleCertificationRefreshEvent refreshCert = new Annotations.SingleCertificationRefreshEvent();
				eventSingleCertRefresh.fire(refreshCert);
			}
		}

		/**
		 * Same rule as RefreshAction: enabled only while the grid has rows.
		 */
		@Override
		public boolean isEnabled() {
			if (viewer.getGrid().getItemCount() > 0)
				return true;
			return false;
		}
	}

	// False when the first module is protected, closed or manually modified
	private boolean getEnabledNew() {
		int ix = 0;

		// Looks for the PRMOHH 1 row of the stored key with PROTHH 'S', STATHH 'C' or MANUHH 'X'
		// or 'Y'; placeholders %7$s to %10$s map to PROTHH, STATHH, MANUHH and PRMOHH, and the
		// table name is resolved through SqlLibrary.
		try (PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(
				String.format("SELECT * FROM %1$s WHERE %2$s = ? AND %3$s = ? AND %4$s = ? AND %5$s = ? AND %6$s = ? AND " + "(%7$s = 'S' OR %8$s = 'C' OR %9$s IN ('X', 'Y')) AND %10$s = 1",
						SqlLibrary.getInstance().getFileLibraryName("CGU15H0F"), SingleCertificationHView.CGU15H0F_ANFOHH,
						SingleCertificationHView.CGU15H0F_TPINHH, SingleCertificationHView.CGU15H0F_NUFOHH,
						SingleCertificationHView.CGU15H0F_CFPCHH, SingleCertificationHView.CGU15H0F_PRCEHH,
						SingleCertificationHView.CGU15H0F_PROTHH, SingleCertificationHView.STATE_FIELD,
						SingleCertificationHView.CGU15H0F_MANUHH, SingleCertificationHView.CGU15H0F_PRMOHH));) {
			// Parameters are bound in the order of the five key conditions in the WHERE clause.
			ps.setBigDecimal(++ix, year);
			ps.setString(++ix, type);
			ps.setBigDecimal(++ix, prog);
			ps.setString(++ix, codFisc);
			ps.setBigDecimal(++ix, progCert);

			try (ResultSet rs = ps.executeQuery()) {
				// Any matching row returns false at once; an empty result returns true.
				while (rs.next()) {
					return false;
				}
				return true;
			}
		} catch (SQLException x) {
			// A failed query also returns false, so the delete menu item stays disabled.
			x.printStackTrace();
			return false;
		}
	}

	/**
	 * Deletes the rows of the stored key whose PRMOHH is in the list; the key comes from the
	 * fields set by filterByKey, not from the selected records.
	 */
	private void delRecHGreaterThanOne(List<BigDecimal> modProgrList) {
		// The IN list joins the BigDecimal strings with ", ", so [2, 3] gives "PRMOHH IN (2, 3)";
		// the caller only calls this with a non-empty list.
		String ssql = new StringBuilder().append("DELETE FROM ").append(SqlLibrary.getInstance().getFileLibraryName("CGU15H0F")).append(" WHERE ").append(CGU15H0F_ANFOHH).append(" = ? AND ").append(CGU15H0F_TPINHH).append(" = ? AND ").append(CGU15H0F_NUFOHH).append(" = ? AND ").append(CGU15H0F_CFPCHH).append(" = ? AND ")
				.append(CGU15H0F_PRCEHH).append(" = ? AND ").append(CGU15H0F_PRMOHH).append(" IN (").append(modProgrList.stream().map(e -> e.toString()).collect(Collectors.joining(", "))).append(")").toString();
		int ix = 0;
		try (PreparedStatement ps = StatementFactory.newPreparedStatement(ssql);) {
			ps.setBigDecimal(++ix, year);
			ps.setString(++ix, type);
			ps.setBigDecimal(++ix, prog);
			ps.setString(++ix, codFisc);
			ps.setBigDecimal(++ix, progCert);

			// An SQLException is printed and swallowed, so the caller goes on to recompute the
			// cause and reload either way.
			ps.executeUpdate();
		} catch (SQLException x) {
			x.printStackTrace();
		}
	}
}
