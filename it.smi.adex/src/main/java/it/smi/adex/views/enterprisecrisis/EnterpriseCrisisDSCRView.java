/*
 * Shows one DSCR analysis as a grid of items over twelve period amount columns, and lets the user
 * correct amounts, import data, inherit corrections from an earlier analysis, delete corrections
 * and close the analysis. The static setValLoadData must run before the view is built: it stores
 * the analysis number, version and period dates that the constructor, the column titles and every
 * database helper read. Edits build up in the provider's static pending sets (dirtyRec,
 * CRDITMSet). checkData, doSave, promptToSaveOnClose and ricarica either write those sets or clear
 * them. After each change that reaches the database, the code rereads the map of corrected items,
 * rebuilds the CRDII00F index through DscrUtils and reloads the grid.
 */
package it.smi.adex.views.enterprisecrisis;

import it.smi.adex.Colors;
import it.smi.adex.Images;
import it.smi.adex.Messages;
import it.smi.adex.contentproviders.enterprisecrisis.EnterpriseCrisisDSCRProvider;
import it.smi.adex.data.ColumnMetadata;
import it.smi.adex.data.DataType;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.enums.DscrSchemaEnum;
import it.smi.adex.enums.EnterpriseCrisisNumDemEnum;
import it.smi.adex.enums.EnterpriseCrisisRowTypeEnum;
import it.smi.adex.enums.WithDescription;
import it.smi.adex.installation.galileoversions.AbstractInstaller;
import it.smi.adex.perspectives.ConfigurationOfFinancialReclassificatedPerspective;
import it.smi.adex.utils.Annotations;
import it.smi.adex.utils.UIUtils;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.adex.utils.enterprisecrisis.CRDITRecToRectPreviousAnalysis;
import it.smi.adex.utils.enterprisecrisis.DscrUtils;
import it.smi.adex.utils.enterprisecrisis.EnterpriseCrisisUtils;
import it.smi.adex.views.mapping.AbstractExtensionProvider;
import it.smi.adex.views.mapping.AbstractExtensionView;
import it.smi.adex.widgets.GridWrapper;
import it.smi.adex.widgets.grid.export.GridExportDialog;
import it.smi.palmax.event.EventManager;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.event.Event;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.nebula.jface.gridviewer.GridTableViewer;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.ISaveablePart2;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;

/**
 * Vista che visualizza l'analisi DSCR e permette di eseguire importazione e
 * rettifiche; lo schema di calcolo (T1 o T2) viene letto dalla configurazione
 *
 */
public class EnterpriseCrisisDSCRView extends AbstractExtensionView {
	/**
	 * Identifier of this view. LockAction passes it to findView so it can hide the view after
	 * closing the analysis.
	 */
	public static final String ID = "it.smi.adex.v.EnterpriseCrisisDSCR";

	private final static Logger log = Logger.getLogger(EnterpriseCrisisDSCRView.class);

	/**
	 * Created once when the class loads and shared by every instance. Used as the icon of the
	 * correction-detail popup item.
	 */
	private static Image detailImage = Images.getDescriptor("icons/details_view.gif").createImage();

	private static Image edit = Images.getDescriptor("icons/pencil.png").createImage();

	/**
	 * Checklist refresh event. LockAction and ImportDataAction fire it once their work is done.
	 */
	private final Event<Annotations.EnterpriseCrisisCheckListRefreshEvent> event = new Event<Annotations.EnterpriseCrisisCheckListRefreshEvent>(
			Annotations.EnterpriseCrisisCheckListRefresh.class);

	/**
	 * Progressive number of the analysis on display. It is static, so setValLoadData must set it
	 * before the constructor passes it to the provider and to every DscrUtils call.
	 */
	private static BigDecimal analisysProg;

	/**
	 * Analysis date as a number, parsed from the string given to setValLoadData. The index
	 * rebuilds and the inheritance of earlier corrections read it.
	 */
	private static BigDecimal dateAnalisy;

	/**
	 * Version that createPartControl checks to choose the toolbar layout. It is set by
	 * setValLoadData and must be set before the part is created.
	 */
	private static AbstractInstaller.SmiVersion galileoVersion;

	/**
	 * Column titles of the twelve amount columns, in dd/MM/yyyy format, filled slot by slot by
	 * setValLoadData. The detail and variation dialogs also receive it.
	 */
	private static String[] analisysDate = new String[12];

	/**
	 * The same period dates as analisysDate, each held as a yyyyMMdd number. setValLoadData clears
	 * and refills it, and the import job and the inheritance of earlier corrections read it.
	 */
	private static ArrayList<BigDecimal> date = new ArrayList<>();

	/**
	 * Calculation schema read from the settings when the instance is built. It picks the toolbar
	 * buttons, the import filter and the schema passed to each index rebuild.
	 */
	private DscrSchemaEnum schemaDscr = DscrSchemaEnum.fromCode(SettingsUtils.getInstance().getSchemaCalcoloDscr());

	private String analisiDscr = SettingsUtils.getInstance().getAnalisiDscr();

	private String nomeSchema = SettingsUtils.getInstance().getNomeSchema();

	Image allertImg = Images.get("icons/NO.png");

	Image okImg = Images.get("icons/OK.png");

	/**
	 * Key of the column that shows the item code. It is marked not loadable, and
	 * updateCellAttribute writes its text from CODVOCE.
	 */
	public static final String VOCE_STRING = "VOCE";
	public static final String CODVOCE = "CRDIT00F.CODVOCE";
	public static final String DESCVOCE = "CRDIT00F.DESCVOCE";
	public static final String TNUMDEN = "CRDIT00F.TNUMDEN";
	public static final String PROGRICL = "CRDIT00F.PROGRICL";
	public static final String IMPO1 = "CRDIT00F.IMPO1";
	public static final String IMPO2 = "CRDIT00F.IMPO2";
	public static final String IMPO3 = "CRDIT00F.IMPO3";
	public static final String IMPO4 = "CRDIT00F.IMPO4";
	public static final String IMPO5 = "CRDIT00F.IMPO5";
	public static final String IMPO6 = "CRDIT00F.IMPO6";
	public static final String IMPO7 = "CRDIT00F.IMPO7";
	public static final String IMPO8 = "CRDIT00F.IMPO8";
	public static final String IMPO9 = "CRDIT00F.IMPO9";
	public static final String IMP10 = "CRDIT00F.IMP10";
	public static final String IMP11 = "CRDIT00F.IMP11";
	public static final String IMP12 = "CRDIT00F.IMP12";

	/**
	 * Row type. Only "DT" rows can be edited or offer the correction popup items. TI rows have
	 * their amount texts blanked.
	 */
	public static final String TPRIGA = "CRDIT00F.TPRIGA";
	public static final String TPSCHEMA = "CRDIT00F.TPSCHEMA";
	public static final String RCSCHEMA = "CRDIT00F.RCDSCR";
	public static final String ANLSCHEMA = "CRDIT00F.ANLDSCR";
	public static final String NOTARETT = "NOTARETT";
	public static final String USERICON = "USERICON";

	/**
	 * Static, so it keeps the LockAction of the most recently created view.
	 */
	private static LockAction lockAction;

	/**
	 * Maps an item code to a flag read from CRDITM0F. When the flag is true, updateCellAttribute
	 * puts the user icon on the description cell. It is reread after each change that writes
	 * corrections.
	 */
	private HashMap<BigDecimal, Boolean> modifyAmount = new HashMap<>();

	/**
	 * Content provider built once per instance for the current analysisProg. getProvider returns
	 * it, and the plus/minus popup writes through it directly.
	 */
	private final AbstractExtensionProvider provider;

	/**
	 * Denominator amounts of the twelve periods, copied from the TOTDEN_IDX row while it is drawn.
	 * The DSCR row reads them to decide whether to show "-". Until that row is drawn they stay at
	 * zero.
	 */
	BigDecimal denImpo1 = BigDecimal.ZERO;
	BigDecimal denImpo2 = BigDecimal.ZERO;
	BigDecimal denImpo3 = BigDecimal.ZERO;
	BigDecimal denImpo4 = BigDecimal.ZERO;
	BigDecimal denImpo5 = BigDecimal.ZERO;
	BigDecimal denImpo6 = BigDecimal.ZERO;
	BigDecimal denImpo7 = BigDecimal.ZERO;
	BigDecimal denImpo8 = BigDecimal.ZERO;
	BigDecimal denImpo9 = BigDecimal.ZERO;
	BigDecimal denImpo10 = BigDecimal.ZERO;
	BigDecimal denImpo11 = BigDecimal.ZERO;
	BigDecimal denImpo12 = BigDecimal.ZERO;

	/**
	 * Costruttore
	 */
	public EnterpriseCrisisDSCRView() {
		// analisysProg must already be set by setValLoadData, because the provider is bound to it
		// here.
		provider = new EnterpriseCrisisDSCRProvider(analisysProg);
		try {
			// When the query fails, the error is logged and modifyAmount stays an empty map, so no
			// description cell gets the user icon.
			modifyAmount = DscrUtils.existMapCRDITM0F(analisysProg);
		} catch (SQLException e) {
			log.error("Errore in fase di controllo esistenza importi modificati", e);
		}
	}

	/**
	 * Creazione della parte grafica prevede la definizione del toolbar e dei
	 * comportamenti dei bottoni presenti
	 */
	@Override
	public void createPartControl(Composite parent) {

		super.createPartControl(parent);

		// Matched by removeObserver in dispose.
		EventManager.registerObserver(this);

		IToolBarManager tbm = getViewSite().getActionBars().getToolBarManager();

		tbm.add(new Separator());
		// This button is added in every version and schema.
		tbm.add(new RectifiesPreviousAnalysisAction());

		// For versions other than V50, importing and the buttons depend on the schema and on the
		// two settings. V50 always runs the first-import check and always gets the delete button.
		if (!galileoVersion.equals(AbstractInstaller.SmiVersion.V50)) {
			// These conditions read the settings again at this point, while the checks at the next
			// two ifs use the copies taken at construction.
			if (schemaDscr == DscrSchemaEnum.T2 && SettingsUtils.getInstance().getAnalisiDscr().trim().isEmpty()
					&& SettingsUtils.getInstance().getNomeSchema().trim().isEmpty()) {
				try {
					// Checks whether CRDIT00F already holds rows for this analysis. Only when it
					// holds none is the T2 configuration written and an import run.
					boolean presenza = EnterpriseCrisisUtils.checkIfRecordPresent("CRDIT00F",
							new StringBuilder(" WHERE PROGANL = ").append(analisysProg).toString());
					if (!presenza) {
						ConfigurationOfFinancialReclassificatedPerspective.writeConfigurationT2();
						DSCRImportJob dscrImportJob = new DSCRImportJob(Messages.importdatidscr,
								EnterpriseCrisisUtils.retrievingGalileoVersion(), analisysProg, date);
						dscrImportJob.schedule();
						try {
							// join blocks until the job ends, so the following ricarica reads the
							// imported rows and not an empty table.
							dscrImportJob.join();
							ricarica();
						} catch (InterruptedException e2) {
							log.error(
									"Errore in fase di ricarica grid con attesa termine job di importazione dati per dscr");
						}
					}
				} catch (SQLException e1) {
					log.error("Errore in importazione file excel per calcolo dscr", e1);
				}
			}
			// The import button appears only when the analysis setting is non-blank.
			if (analisiDscr != null && !analisiDscr.trim().isEmpty()) {
				tbm.add(new ImportDataAction());
			}
			// Delete is offered for T2 only when both settings are non-null and blank.
			if (schemaDscr == DscrSchemaEnum.T2 && !(analisiDscr == null) && analisiDscr.trim().isEmpty()
					&& !(nomeSchema == null) && nomeSchema.trim().isEmpty()) {
				tbm.add(new DeleteAction());
			}
		} else {

			// Same first-import sequence as above, here with no condition on the schema or the
			// settings.
			try {
				boolean presenza = EnterpriseCrisisUtils.checkIfRecordPresent("CRDIT00F",
						new StringBuilder(" WHERE PROGANL = ").append(analisysProg).toString());
				if (!presenza) {
					ConfigurationOfFinancialReclassificatedPerspective.writeConfigurationT2();
					DSCRImportJob dscrImportJob = new DSCRImportJob(Messages.importdatidscr,
							EnterpriseCrisisUtils.retrievingGalileoVersion(), analisysProg, date);
					dscrImportJob.schedule();
					try {
						dscrImportJob.join();
						ricarica();
					} catch (InterruptedException e2) {
						log.error("Errore in fase di ricarica grid con attesa termine job di importazione dati per dscr");
					}
				}
			} catch (SQLException e1) {
				log.error("Errore in importazione file excel per calcolo dscr", e1);
			}

			tbm.add(new DeleteAction());
		}

		// Kept in the static field after it is added to the toolbar. Its isEnabled follows
		// readOnly and the number of grid rows.
		lockAction = new LockAction();
		tbm.add(lockAction);

		tbm.add(new Separator());

		// The context menu has three items: correction details, period amount variation and
		// export. menuShown enables the first two according to the selection.
		Menu menuPopup = new Menu(getViewViewer().getControl());
		getViewViewer().getControl().setMenu(menuPopup);
		MenuItem popupPlusMinus = new MenuItem(menuPopup, SWT.NONE);
		popupPlusMinus.setText(Messages.variazioneimportiperperiodo);
		popupPlusMinus.setImage(edit);
		MenuItem popupHistory = new MenuItem(menuPopup, SWT.NONE);
		popupHistory.setText(Messages.dettagliorettifiche);
		popupHistory.setImage(detailImage);
		MenuItem popupExport = new MenuItem(menuPopup, SWT.NONE);
		popupExport.setText(Messages.esportadati);
		popupExport.setImage(Images.get("icons/export.gif"));

		// popup dettaglio rettifiche
		popupHistory.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent selectionEvent) {
				IStructuredSelection ss = ((IStructuredSelection) getViewViewer().getSelection());
				// Takes the first selected element. menuShown enables this item only when exactly
				// one "DT" record is selected.
				Object obj = ss.toArray()[0];
				if (obj instanceof SimpleRecord) {
					SimpleRecord record = (SimpleRecord) obj;
					// Opens the correction history of the item identified by its CODVOCE. When the
					// dialog returns OK, the grid is reloaded to show any changes made there.
					EnterpriseCrisisDSCRDetailDialog historyDialog = new EnterpriseCrisisDSCRDetailDialog(
							Display.getCurrent().getActiveShell(), analisysProg,
							record.getBigDecimal(EnterpriseCrisisDSCRView.CODVOCE), analisysDate);
					int ok = historyDialog.open();
					if (ok == org.eclipse.jface.window.Window.OK) {
						ricarica();
					}
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent selectionEvent) {
			}

		});

		// popup variazione importi per periodo
		popupPlusMinus.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent selectionEvent) {
				IStructuredSelection ss = ((IStructuredSelection) getViewViewer().getSelection());
				Object obj = ss.toArray()[0];

				if (obj instanceof SimpleRecord) {
					SimpleRecord record = (SimpleRecord) obj;

					// The dialog receives the record and the period titles. On OK it returns
					// twelve deltas and a note.
					EnterpriseCrisisDSCRPlusMinusDialog plusMinusDialog = new EnterpriseCrisisDSCRPlusMinusDialog(
							Display.getCurrent().getActiveShell(), analisysProg, record, analisysDate);

					int ok = plusMinusDialog.open();
					if (ok == org.eclipse.jface.window.Window.OK) {
						// The list must hold one delta per period, indices 0 to 11.
						ArrayList<BigDecimal> impo = plusMinusDialog.getImpo();
						String note = plusMinusDialog.getNote();
						// Each period receives its current amount plus the delta. For example,
						// IMPO1 at 1000.00 with a delta of -150.00 becomes 850.00. Provider
						// indices 2 to 13 are IMPO1 to IMP12, and 14 is NOTARETT, in the order
						// defineMetadata adds the columns.
						provider.setValue(2, record, record.getBigDecimal(IMPO1).add(impo.get(0)));
						provider.setValue(3, record, record.getBigDecimal(IMPO2).add(impo.get(1)));
						provider.setValue(4, record, record.getBigDecimal(IMPO3).add(impo.get(2)));
						provider.setValue(5, record, record.getBigDecimal(IMPO4).add(impo.get(3)));
						provider.setValue(6, record, record.getBigDecimal(IMPO5).add(impo.get(4)));
						provider.setValue(7, record, record.getBigDecimal(IMPO6).add(impo.get(5)));
						provider.setValue(8, record, record.getBigDecimal(IMPO7).add(impo.get(6)));
						provider.setValue(9, record, record.getBigDecimal(IMPO8).add(impo.get(7)));
						provider.setValue(10, record, record.getBigDecimal(IMPO9).add(impo.get(8)));
						provider.setValue(11, record, record.getBigDecimal(IMP10).add(impo.get(9)));
						provider.setValue(12, record, record.getBigDecimal(IMP11).add(impo.get(10)));
						provider.setValue(13, record, record.getBigDecimal(IMP12).add(impo.get(11)));
						provider.setValue(14, record, note);
						// Saves right away instead of waiting for doSave, so that the map and
						// index that follow are rebuilt from the stored values.
						provider.persist();

						try {
							modifyAmount = DscrUtils.existMapCRDITM0F(analisysProg);
						} catch (SQLException e) {
							log.error("Errore in fase di controllo esistenza importi modificati", e);
						}
						try {
							// Rebuilds the index with the last flag false, as doSave and import
							// do. Only DeleteAction passes true.
							DscrUtils.addIndexCRDII00F(analisysProg, dateAnalisy, schemaDscr, false);
						} catch (SQLException e) {
							log.error(new StringBuilder("Errore in aggiornamento file indici ").append(e.getMessage())
									.toString());
						}
						ricarica();
					}
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent selectionEvent) {

			}

		});

		// popup esportazione dati
		popupExport.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Exports the grid as it is now displayed. This item is never disabled by
				// menuShown.
				GridExportDialog ed = new GridExportDialog(GridWrapper.get(getViewViewer()), false);
				ed.open();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

		menuPopup.addMenuListener(new MenuListener() {

			@Override
			public void menuShown(MenuEvent menuEvent) {
				IStructuredSelection ss = ((IStructuredSelection) getViewViewer().getSelection());
				Object[] objs = ss.toArray();

				// With no selection or more than one row, both per-record items are disabled.
				if (objs.length == 0 || objs.length > 1) {
					popupHistory.setEnabled(false);
					popupPlusMinus.setEnabled(false);
				} else {
					// The cast assumes that every grid element is a SimpleRecord.
					SimpleRecord record = (SimpleRecord) objs[0];
					// On a "DT" row, history is always available and the plus/minus item only when
					// not read-only. Any other row type disables both.
					if (record.getString(TPRIGA).equals("DT") && !readOnly()) {
						popupHistory.setEnabled(true);
						popupPlusMinus.setEnabled(true);
					} else if (record.getString(TPRIGA).equals("DT") && readOnly()) {
						popupHistory.setEnabled(true);
						popupPlusMinus.setEnabled(false);
					} else {
						popupHistory.setEnabled(false);
						popupPlusMinus.setEnabled(false);
					}
				}
			}

			@Override
			public void menuHidden(MenuEvent menuEvent) {

			}
		});

		this.isReadOnly();
	}

	/**
	 * Definizione del metadato che definisce i campi (colonne) della maschera
	 */
	@Override
	protected void defineMetadata() {

		{
			// Column position 0. The column order below sets the metadata indices that
			// updateCellAttribute's position switch and the plus/minus popup rely on: IMPO1 to
			// IMP12 at 2 to 13, NOTARETT at 14.
			new ColumnBuilder(VOCE_STRING).withTitle(Messages.voce).withDataType(DataType.STRING).withDefaulObjcet("")
					.withColumnWidth(100).isNotLoadable().add();
		}

		{
			new ColumnBuilder(DESCVOCE).withTitle(Messages.descrizionevoce).withDataType(DataType.STRING)
					.withDefaulObjcet("").withColumnWidth(350).add();
		}
		{
			// The title is taken from the matching analisysDate slot, so setValLoadData must have
			// filled slots 0 to 11 before this runs.
			new ColumnBuilder(IMPO1).withTitle(!analisysDate[0].equals("") ? analisysDate[0] : "")
					.withDataType(DataType.DECIMAL).withDefaulObjcet(BigDecimal.ZERO).withColumnWidth(150)
					.withCharLimitOf(15).setAmount().isEditable().add();
			// Numeric editor limited to 15 characters. It turns typed text into a two-decimal
			// BigDecimal, and canEdit limits editing to "DT" rows that are not read-only.
			GridWrapper.get(getViewViewer()).setEditor(IMPO1,
					new NumberEditingSupport(getViewViewer(),
							getProvider().getMetadata().getMetadataIndex(IMPO1), 15, getProvider(), true));
		}

		{
			new ColumnBuilder(IMPO2).withTitle(!analisysDate[1].equals("") ? analisysDate[1] : "")
					.withDataType(DataType.DECIMAL).withCharLimitOf(15).withDefaulObjcet(BigDecimal.ZERO)
					.withColumnWidth(150).setAmount().isEditable().add();
			GridWrapper.get(getViewViewer()).setEditor(IMPO2,
					new NumberEditingSupport(getViewViewer(),
							getProvider().getMetadata().getMetadataIndex(IMPO2), 15, getProvider(), true));
		}

		{
			new ColumnBuilder(IMPO3).withTitle(!analisysDate[2].equals("") ? analisysDate[2] : "")
					.withDataType(DataType.DECIMAL).withCharLimitOf(15).withDefaulObjcet(BigDecimal.ZERO)
					.withColumnWidth(150).setAmount().isEditable().add();
			GridWrapper.get(getViewViewer()).setEditor(IMPO3,
					new NumberEditingSupport(getViewViewer(),
							getProvider().getMetadata().getMetadataIndex(IMPO3), 15, getProvider(), true));
		}

		{
			new ColumnBuilder(IMPO4).withTitle(!analisysDate[3].equals("") ? analisysDate[3] : "")
					.withDataType(DataType.DECIMAL).withCharLimitOf(15).withDefaulObjcet(BigDecimal.ZERO)
					.withColumnWidth(150).setAmount().isEditable().add();
			GridWrapper.get(getViewViewer()).setEditor(IMPO4,
					new NumberEditingSupport(getViewViewer(),
							getProvider().getMetadata().getMetadataIndex(IMPO4), 15, getProvider(), true));
		}

		{
			new ColumnBuilder(IMPO5).withTitle(!analisysDate[4].equals("") ? analisysDate[4] : "")
					.withDataType(DataType.DECIMAL).withCharLimitOf(15).withDefaulObjcet(BigDecimal.ZERO)
					.withColumnWidth(150).setAmount().isEditable().add();
			GridWrapper.get(getViewViewer()).setEditor(IMPO5,
					new NumberEditingSupport(getViewViewer(),
							getProvider().getMetadata().getMetadataIndex(IMPO5), 15, getProvider(), true));
		}

		{
			new ColumnBuilder(IMPO6).withTitle(!analisysDate[5].equals("") ? analisysDate[5] : "")
					.withDataType(DataType.DECIMAL).withCharLimitOf(15).withDefaulObjcet(BigDecimal.ZERO)
					.withColumnWidth(150).setAmount().isEditable().add();
			GridWrapper.get(getViewViewer()).setEditor(IMPO6,
					new NumberEditingSupport(getViewViewer(),
							getProvider().getMetadata().getMetadataIndex(IMPO6), 15, getProvider(), true));
		}

		{
			new ColumnBuilder(IMPO7).withTitle(!analisysDate[6].equals("") ? analisysDate[6] : "")
					.withDataType(DataType.DECIMAL).withCharLimitOf(15).withDefaulObjcet(BigDecimal.ZERO)
					.withColumnWidth(150).setAmount().isEditable().add();
			GridWrapper.get(getViewViewer()).setEditor(IMPO7,
					new NumberEditingSupport(getViewViewer(),
							getProvider().getMetadata().getMetadataIndex(IMPO7), 15, getProvider(), true));
		}

		{
			new ColumnBuilder(IMPO8).withTitle(!analisysDate[7].equals("") ? analisysDate[7] : "")
					.withDataType(DataType.DECIMAL).withCharLimitOf(15).withDefaulObjcet(BigDecimal.ZERO)
					.withColumnWidth(150).setAmount().isEditable().add();
			GridWrapper.get(getViewViewer()).setEditor(IMPO8,
					new NumberEditingSupport(getViewViewer(),
							getProvider().getMetadata().getMetadataIndex(IMPO8), 15, getProvider(), true));
		}

		{
			new ColumnBuilder(IMPO9).withTitle(!analisysDate[8].equals("") ? analisysDate[8] : "")
					.withDataType(DataType.DECIMAL).withCharLimitOf(15).withDefaulObjcet(BigDecimal.ZERO)
					.withColumnWidth(150).setAmount().isEditable().add();
			GridWrapper.get(getViewViewer()).setEditor(IMPO9,
					new NumberEditingSupport(getViewViewer(),
							getProvider().getMetadata().getMetadataIndex(IMPO9), 15, getProvider(), true));
		}

		{
			new ColumnBuilder(IMP10).withTitle(!analisysDate[9].equals("") ? analisysDate[9] : "")
					.withDataType(DataType.DECIMAL).withCharLimitOf(15).withDefaulObjcet(BigDecimal.ZERO)
					.withColumnWidth(150).setAmount().isEditable().add();
			GridWrapper.get(getViewViewer()).setEditor(IMP10, new NumberEditingSupport(getViewViewer(),
					getProvider().getMetadata().getMetadataIndex(IMP10), 15, getProvider(), true));
		}

		{
			new ColumnBuilder(IMP11).withTitle(!analisysDate[10].equals("") ? analisysDate[10] : "")
					.withDataType(DataType.DECIMAL).withCharLimitOf(15).withDefaulObjcet(BigDecimal.ZERO)
					.withColumnWidth(150)
					.setAmount().isEditable().add();
			GridWrapper.get(getViewViewer()).setEditor(IMP11, new NumberEditingSupport(getViewViewer(),
					getProvider().getMetadata().getMetadataIndex(IMP11), 15, getProvider(), true));
		}

		{
			new ColumnBuilder(IMP12).withTitle(!analisysDate[11].equals("") ? analisysDate[11] : "")
					.withDataType(DataType.DECIMAL).withCharLimitOf(15).withDefaulObjcet(BigDecimal.ZERO)
					.withColumnWidth(150)
					.setAmount().isEditable().add();
			GridWrapper.get(getViewViewer()).setEditor(IMP12, new NumberEditingSupport(getViewViewer(),
					getProvider().getMetadata().getMetadataIndex(IMP12), 15, getProvider(), true));
		}

		{
			// Free-text note of up to 500 characters. It is not loaded with the row, and the
			// plus/minus dialog or the cell editor fills it.
			new ColumnBuilder(NOTARETT).withTitle(Messages.note).withDataType(DataType.STRING).withDefaulObjcet("")
					.withColumnWidth(200).isEditable().withCharLimitOf(500)
					.isNotLoadable().add();
			// Uses the same editing class with isNumeric false, so the text is stored without any
			// numeric conversion.
			GridWrapper.get(getViewViewer()).setEditor(NOTARETT,
					new NumberEditingSupport(getViewViewer(),
							getProvider().getMetadata().getMetadataIndex(NOTARETT), 500, getProvider(), false));
		}

		{
			new ColumnBuilder(TNUMDEN).withTitle(Messages.numeratoredenominatore).withDataType(DataType.STRING)
					.withDefaulObjcet("").withColumnWidth(200).add();
		}

		{
			// Zero-width column. updateCellAttribute casts its value to int and shows the user
			// icon on the note cell when it is positive.
			new ColumnBuilder(USERICON).withTitle("").withDataType(DataType.DECIMAL).withDefaulObjcet("")
					.withColumnWidth(0).isWorkfield().add();
		}

		{
			// Numeric item code. Cell rendering, the history dialog, the pending-record lookup and
			// checkData all use it to identify an item.
			new ColumnBuilder(CODVOCE).withTitle(Messages.voce).withDataType(DataType.DECIMAL)
					.withDefaulObjcet(BigDecimal.ZERO).withColumnWidth(100).isWorkfield().add();
		}

		{
			new ColumnBuilder(PROGRICL).withTitle(Messages.progressivo).withDataType(DataType.DECIMAL)
					.withDefaulObjcet("").withColumnWidth(100).isWorkfield().add();
		}

		{
			new ColumnBuilder(TPRIGA).withTitle(Messages.tiporiga).withDataType(DataType.STRING).withDefaulObjcet("")
					.withColumnWidth(100).isWorkfield().add();
		}

		{
			new ColumnBuilder(TPSCHEMA).withTitle(Messages.tiposchema).withDataType(DataType.STRING)
					.withDefaulObjcet("").withColumnWidth(100).isWorkfield().add();
		}

		{
			new ColumnBuilder(RCSCHEMA).withTitle(Messages.tiposchema).withDataType(DataType.STRING)
					.withDefaulObjcet("").withColumnWidth(100).isWorkfield().add();
		}

		{
			new ColumnBuilder(ANLSCHEMA).withTitle(Messages.tiposchema).withDataType(DataType.STRING)
					.withDefaulObjcet("").withColumnWidth(100).isWorkfield().add();
		}

	}

	/**
	 * Colori di sfondo per tipo riga, icone di rettifica e di soglia DSCR,
	 * tooltip e testi delle celle calcolate
	 */
	@Override
	public void updateCellAttribute(SimpleRecord element, int position, ViewerCell cell)

	{

		// Runs after the base rendering, so the colours and texts set here override it.
		super.updateCellAttribute(element, position, cell);

		switch (EnterpriseCrisisRowTypeEnum.fromValue(element.get(TPRIGA).toString())) {

		case TI:
			cell.setBackground(Colors.get("BFCFFF"));
			cell.setImage(null);
			break;
		case TO:
			cell.setBackground(Colors.get("DCFFE1"));
			cell.setImage(null);
			break;
		case SI:
			cell.setBackground(Colors.get("C2FF91"));
			cell.setImage(null);
			break;
		case SF:
			cell.setBackground(Colors.get("C2FF91"));
			cell.setImage(null);
			break;
		case I:
			cell.setBackground(Colors.get("D3D3D3"));
			break;
		default:
			cell.setBackground(null);
			break;

		}

		// The loop body depends on the column only in the TNUMDEN check. Every pass re-applies the
		// same row-level texts and images for this cell's row.
		for (ColumnMetadata column : element.getMetadata().getColumns()) {

			// Clears this cell's image first. The DSCR branch below may set it again.
			cell.getViewerRow().setImage(position, null);

			if (column.getFullFieldName().equals(TNUMDEN)) {
				String rowStatus = element.get(TNUMDEN).toString();

				// Turns the numerator/denominator code into "value - description" through
				// EnterpriseCrisisNumDemEnum. A blank code gives empty text.
				cell.getViewerRow().setText(element.getMetadata().getMetadataIndex(TNUMDEN),
						!rowStatus.trim().isEmpty() ? new StringBuilder(
								String.valueOf(EnterpriseCrisisNumDemEnum.fromValue(rowStatus).getValue())).append(" - ")
								.append(EnterpriseCrisisNumDemEnum.fromValue(rowStatus).getDescription()).toString()
								: "");

			}

			BigDecimal codVoce = element.getBigDecimal("CRDIT00F.CODVOCE");
			DscrSchemaEnum tipoRev = DscrSchemaEnum.fromCode(element.getString("CRDIT00F.TPSCHEMA"));
			// The item code is written into the VOCE column for every item except the six computed
			// ones: DSCR, expired, final and opening balance, and the numerator and denominator
			// totals.
			if (element.getBigDecimal(CODVOCE).compareTo(DscrUtils.DSCR) != 0 && element.getBigDecimal(CODVOCE)
					.compareTo(DscrUtils.EXPIRED) != 0 && element.getBigDecimal(CODVOCE).compareTo(DscrUtils.FINAL_BALANCE) != 0
					&& element.getBigDecimal(CODVOCE).compareTo(DscrUtils.OPENING_BALANCE) != 0
					&& element.getBigDecimal(CODVOCE).compareTo(DscrUtils.TOTNUM_IDX) != 0
					&& element.getBigDecimal(CODVOCE).compareTo(DscrUtils.TOTDEN_IDX) != 0)
				cell.getViewerRow().setText(element.getMetadata().getMetadataIndex(VOCE_STRING),
						String.valueOf(element.getBigDecimal(CODVOCE)));
			// Computed rows get tooltips. The DSCR row shows its description followed by the
			// numerator/denominator formula.
			if (element.getBigDecimal(CODVOCE).compareTo(DscrUtils.DSCR) == 0) {
				((GridItem) cell.getItem()).setToolTipText(position, element.getString(DESCVOCE)
						.concat(new StringBuilder(" = (").append(Messages.numeratoreindiceDSCR).append(" / ").append(Messages.denominatoreindiceDSCR).append(")").toString()));
			}
			if (element.getBigDecimal(CODVOCE).compareTo(DscrUtils.TOTNUM_IDX) == 0) {
				((GridItem) cell.getItem()).setToolTipText(position, Messages.tooltipnumeratore);
			}
			if (element.getBigDecimal(CODVOCE).compareTo(DscrUtils.TOTDEN_IDX) == 0) {
				((GridItem) cell.getItem()).setToolTipText(position, Messages.tooltipdenominatore);
			}

			// An item with a true flag gets the user icon on its description. An item missing from
			// the map has it cleared. An item whose flag is false keeps whatever image its
			// description cell already had.
			if (!modifyAmount.isEmpty() && modifyAmount.containsKey(codVoce)) {
				if (modifyAmount.get(codVoce)) {
					cell.getViewerRow().setImage(element.getMetadata().getMetadataIndex(EnterpriseCrisisDSCRView.DESCVOCE), Images.get("icons/user.gif"));
				}
			} else {
				cell.getViewerRow().setImage(element.getMetadata().getMetadataIndex(EnterpriseCrisisDSCRView.DESCVOCE), null);
			}

			if ((int) element.get(USERICON) > 0) {
				cell.getViewerRow().setImage(element.getMetadata().getMetadataIndex(EnterpriseCrisisDSCRView.NOTARETT), Images.get("icons/user.gif"));
			} else {
				cell.getViewerRow().setImage(element.getMetadata().getMetadataIndex(EnterpriseCrisisDSCRView.NOTARETT), null);
			}

			// Stores this period's denominator total so the DSCR row can check it. This works only
			// when the TOTDEN_IDX row is drawn before the DSCR row. Otherwise the DSCR row uses
			// the last stored value, zero at first.
			if (codVoce.equals(DscrUtils.TOTDEN_IDX)) {

				switch (position) {
				case 2:
					denImpo1 = ((SimpleRecord) cell.getElement()).getBigDecimal(IMPO1);
					break;
				case 3:
					denImpo2 = ((SimpleRecord) cell.getElement()).getBigDecimal(IMPO2);
					break;
				case 4:
					denImpo3 = ((SimpleRecord) cell.getElement()).getBigDecimal(IMPO3);
					break;
				case 5:
					denImpo4 = ((SimpleRecord) cell.getElement()).getBigDecimal(IMPO4);
					break;
				case 6:
					denImpo5 = ((SimpleRecord) cell.getElement()).getBigDecimal(IMPO5);
					break;
				case 7:
					denImpo6 = ((SimpleRecord) cell.getElement()).getBigDecimal(IMPO6);
					break;
				case 8:
					denImpo7 = ((SimpleRecord) cell.getElement()).getBigDecimal(IMPO7);
					break;
				case 9:
					denImpo8 = ((SimpleRecord) cell.getElement()).getBigDecimal(IMPO8);
					break;
				case 10:
					denImpo9 = ((SimpleRecord) cell.getElement()).getBigDecimal(IMPO9);
					break;
				case 11:
					denImpo10 = ((SimpleRecord) cell.getElement()).getBigDecimal(IMP10);
					break;
				case 12:
					denImpo11 = ((SimpleRecord) cell.getElement()).getBigDecimal(IMP11);
					break;
				case 13:
					denImpo12 = ((SimpleRecord) cell.getElement()).getBigDecimal(IMP12);
					break;
				}

			}

			// For each period column, the DSCR cell shows "-" with no icon when the stored
			// denominator is zero. Otherwise its value is compared with SOGLIA_DSCR.
			if (codVoce.equals(DscrUtils.DSCR)) {
				switch (position) {
				case 2:
					// Example: if denImpo1 is 0, the cell reads "-". If denImpo1 is nonzero and
					// IMPO1 is below SOGLIA_DSCR, it shows allertImg, and at or above the
					// threshold okImg.
					if (denImpo1 != null && denImpo1.compareTo(new BigDecimal(0)) == 0) {
						cell.getViewerRow().setText(position, "-");
						cell.getViewerRow().setImage(position, null);
					} else {
						if (((SimpleRecord) cell.getElement()).getBigDecimal(IMPO1).compareTo(DscrUtils.SOGLIA_DSCR) == -1)
							cell.getViewerRow().setImage(position, allertImg);
						else
							cell.getViewerRow().setImage(position, okImg);
					}
					break;
				case 3:
					if (denImpo2 != null && denImpo2.compareTo(new BigDecimal(0)) == 0) {
						cell.getViewerRow().setText(position, "-");
						cell.getViewerRow().setImage(position, null);
					} else {
						if (((SimpleRecord) cell.getElement()).getBigDecimal(IMPO2).compareTo(DscrUtils.SOGLIA_DSCR) == -1)
							cell.getViewerRow().setImage(position, allertImg);
						else
							cell.getViewerRow().setImage(position, okImg);
					}
					break;
				case 4:
					if (denImpo3 != null && denImpo3.compareTo(new BigDecimal(0)) == 0) {
						cell.getViewerRow().setText(position, "-");
						cell.getViewerRow().setImage(position, null);
					} else {
						if (((SimpleRecord) cell.getElement()).getBigDecimal(IMPO3).compareTo(DscrUtils.SOGLIA_DSCR) == -1)
							cell.getViewerRow().setImage(position, allertImg);
						else
							cell.getViewerRow().setImage(position, okImg);
					}
					break;
				case 5:
					if (denImpo4 != null && denImpo4.compareTo(new BigDecimal(0)) == 0) {
						cell.getViewerRow().setText(position, "-");
						cell.getViewerRow().setImage(position, null);
					} else {
						if (((SimpleRecord) cell.getElement()).getBigDecimal(IMPO4).compareTo(DscrUtils.SOGLIA_DSCR) == -1)
							cell.getViewerRow().setImage(position, allertImg);
						else
							cell.getViewerRow().setImage(position, okImg);

					}
					break;
				case 6:
					if (denImpo5 != null && denImpo5.compareTo(new BigDecimal(0)) == 0) {
						cell.getViewerRow().setText(position, "-");
						cell.getViewerRow().setImage(position, null);
					} else {
						if (((SimpleRecord) cell.getElement()).getBigDecimal(IMPO5).compareTo(DscrUtils.SOGLIA_DSCR) == -1)
							cell.getViewerRow().setImage(position, allertImg);
						else
							cell.getViewerRow().setImage(position, okImg);
					}
					break;
				case 7:
					if (denImpo6 != null && denImpo6.compareTo(new BigDecimal(0)) == 0) {
						cell.getViewerRow().setText(position, "-");
						cell.getViewerRow().setImage(position, null);
					} else {
						if (((SimpleRecord) cell.getElement()).getBigDecimal(IMPO6).compareTo(DscrUtils.SOGLIA_DSCR) == -1)
							cell.getViewerRow().setImage(position, allertImg);
						else
							cell.getViewerRow().setImage(position, okImg);
					}

					break;
				case 8:
					if (denImpo7 != null && denImpo7.compareTo(new BigDecimal(0)) == 0) {
						cell.getViewerRow().setText(position, "-");
						cell.getViewerRow().setImage(position, null);
					} else {
						if (((SimpleRecord) cell.getElement()).getBigDecimal(IMPO7).compareTo(DscrUtils.SOGLIA_DSCR) == -1)
							cell.getViewerRow().setImage(position, allertImg);
						else
							cell.getViewerRow().setImage(position, okImg);

					}
					break;
				case 9:
					if (denImpo8 != null && denImpo8.compareTo(new BigDecimal(0)) == 0) {
						cell.getViewerRow().setText(position, "-");
						cell.getViewerRow().setImage(position, null);
					} else {
						if (((SimpleRecord) cell.getElement()).getBigDecimal(IMPO8).compareTo(DscrUtils.SOGLIA_DSCR) == -1)
							cell.getViewerRow().setImage(position, allertImg);
						else
							cell.getViewerRow().setImage(position, okImg);
					}
					break;
				case 10:
					if (denImpo9 != null && denImpo9.compareTo(new BigDecimal(0)) == 0) {
						cell.getViewerRow().setText(position, "-");
						cell.getViewerRow().setImage(position, null);
					} else {
						if (((SimpleRecord) cell.getElement()).getBigDecimal(IMPO9).compareTo(DscrUtils.SOGLIA_DSCR) == -1)
							cell.getViewerRow().setImage(position, allertImg);
						else
							cell.getViewerRow().setImage(position, okImg);
					}
					break;
				case 11:
					if (denImpo10 != null && denImpo10.compareTo(new BigDecimal(0)) == 0) {
						cell.getViewerRow().setText(position, "-");
						cell.getViewerRow().setImage(position, null);
					} else {
						if (((SimpleRecord) cell.getElement()).getBigDecimal(IMP10).compareTo(DscrUtils.SOGLIA_DSCR) == -1)
							cell.getViewerRow().setImage(position, allertImg);
						else
							cell.getViewerRow().setImage(position, okImg);
					}
					break;
				case 12:
					if (denImpo11 != null && denImpo11.compareTo(new BigDecimal(0)) == 0) {
						cell.getViewerRow().setText(position, "-");
						cell.getViewerRow().setImage(position, null);
					} else {
						if (((SimpleRecord) cell.getElement()).getBigDecimal(IMP11).compareTo(DscrUtils.SOGLIA_DSCR) == -1)
							cell.getViewerRow().setImage(position, allertImg);
						else
							cell.getViewerRow().setImage(position, okImg);
					}
					break;
				case 13:
					if (denImpo12 != null && denImpo12.compareTo(new BigDecimal(0)) == 0) {
						cell.getViewerRow().setText(position, "-");
						cell.getViewerRow().setImage(position, null);
					} else {
						if (((SimpleRecord) cell.getElement()).getBigDecimal(IMP12).compareTo(DscrUtils.SOGLIA_DSCR) == -1)
							cell.getViewerRow().setImage(position, allertImg);
						else
							cell.getViewerRow().setImage(position, okImg);
					}
					break;
				}
			}
			
			// Title rows keep their amount columns empty whatever values they hold.
			if (EnterpriseCrisisRowTypeEnum.fromValue(element.getString(TPRIGA)) == EnterpriseCrisisRowTypeEnum.TI) {

				cell.getViewerRow().setText(element.getMetadata().getMetadataIndex(IMPO1), "");
				cell.getViewerRow().setText(element.getMetadata().getMetadataIndex(IMPO2), "");
				cell.getViewerRow().setText(element.getMetadata().getMetadataIndex(IMPO3), "");
				cell.getViewerRow().setText(element.getMetadata().getMetadataIndex(IMPO4), "");
				cell.getViewerRow().setText(element.getMetadata().getMetadataIndex(IMPO5), "");
				cell.getViewerRow().setText(element.getMetadata().getMetadataIndex(IMPO6), "");
				cell.getViewerRow().setText(element.getMetadata().getMetadataIndex(IMPO7), "");
				cell.getViewerRow().setText(element.getMetadata().getMetadataIndex(IMPO8), "");
				cell.getViewerRow().setText(element.getMetadata().getMetadataIndex(IMPO9), "");
				cell.getViewerRow().setText(element.getMetadata().getMetadataIndex(IMP10), "");
				cell.getViewerRow().setText(element.getMetadata().getMetadataIndex(IMP11), "");
				cell.getViewerRow().setText(element.getMetadata().getMetadataIndex(IMP12), "");

			}

		}

	}

	/**
	 * Reperimento del provider associato
	 */
	@Override
	public AbstractExtensionProvider getProvider() {
		return provider;
	}

	@Override
	public void dispose() {
		// Undoes the registration made in createPartControl.
		EventManager.removeObserver(this);
		super.dispose();
	}

	@Override
	protected EditingSupport getMapEditingSupport(GridTableViewer viewer, int idxCol,
			AbstractExtensionProvider abstractExtensionProvider) {

		return null;
	}

	@Override
	protected WithDescription getMappingDescription(String val) {
		return null;
	}

	@Override
	protected void ricarica() {
		// When pending edits exist, the reload discards them only if the user agrees. On any other
		// answer, the grid and the pending sets are left untouched.
		if (EnterpriseCrisisDSCRProvider.setDirty()) {
			int result = UIUtils.showReloadMessageBox(getViewViewer().getGrid().getShell());
			if (result == SWT.OK) {
				// Both pending sets are cleared before the reload, so the reloaded rows are not
				// mixed with edits that were never saved.
				EnterpriseCrisisDSCRProvider.dirtyRec.clear();
				EnterpriseCrisisDSCRProvider.CRDITMSet.clear();
				GridWrapper.get(getViewViewer()).reload();
				// After each reload, the selection returns to the first row.
				getViewViewer().getGrid().setSelection(0);
			}
		} else {
			GridWrapper.get(getViewViewer()).reload();
			getViewViewer().getGrid().setSelection(0);
		}

	}

	/**
	 * applicazione filtro
	 */
	protected void filterApply() {
		// Assigns the provider again so that the trackers are re-applied to fresh content. Then
		// scrolls to the top.
		getViewViewer().setContentProvider(provider);
		GridWrapper.get(getViewViewer()).getTrackerManager().applyTrackers();
		this.getViewViewer().getGrid().setTopIndex(0);
	}

	/**
	 * Controllo e validazione dei dati prima della persistenza
	 *
	 * @return il seguente booleano:
	 * 		<li>false : validazione non superata</li>
	 * 		<li>true : validazione superata</li>
	 */
	@Override
	protected boolean checkData() {
		// Checks only the records edited since the last save.
		HashSet<SimpleRecord> recordsModify = EnterpriseCrisisDSCRProvider.dirtyRec;
		for (SimpleRecord record : recordsModify) {
			try {

				// A record with a non-empty note fails when checkDifferentImpoCRDIT returns false
				// for its twelve amounts. The first such record shows an error and stops the save.
				if (record.get(NOTARETT) != null && !record.get(NOTARETT).toString().equals("")
						&& !DscrUtils.checkDifferentImpoCRDIT(analisysProg,
							record.getBigDecimal(CODVOCE), record.getBigDecimal(IMPO1),
							record.getBigDecimal(IMPO2), record.getBigDecimal(IMPO3), record.getBigDecimal(IMPO4),
							record.getBigDecimal(IMPO5), record.getBigDecimal(IMPO6), record.getBigDecimal(IMPO7),
							record.getBigDecimal(IMPO8), record.getBigDecimal(IMPO9), record.getBigDecimal(IMP10),
							record.getBigDecimal(IMP11), record.getBigDecimal(IMP12))) {
					MessageDialog.openError(getViewViewer().getControl().getShell(), this.getTitle(),
							Messages.msginserimentonotaconimportovuoto);
					return false;
				}
			} catch (SQLException e) {
				// If the query fails, only the message is logged and the record counts as valid.
				log.error(e.getMessage());
			}
		}
		return true;
	}

	/**
	 * Metodo che indica se e' permessa l'eliminazione dalla vista
	 * 
	 * @return
	 * 		<li>return false : se non si puo' eseguire l'eliminazione</li>
	 * 		<li>return true : se si puo' eseguire l'eliminazione</li>
	 */
	@Override
	protected boolean isDeletable() {
		return false;
	}

	/**
	 * Imposta progressivo, versione e data dell'analisi e calcola le date dei
	 * periodi mostrati nelle colonne degli importi
	 */
	public static void setValLoadData(BigDecimal anlProg, AbstractInstaller.SmiVersion galVersion, String anlDate) {
		// Fills the static state shared by every instance. Call it before creating the view.
		analisysProg = anlProg;
		galileoVersion = galVersion;
		dateAnalisy = new BigDecimal(anlDate);
		// Period dates derived from the analysis date. Each one fills the next slot of
		// analisysDate and is added to date, in the same order.
		List<LocalDate> l = DscrUtils.getNextDates(anlDate);
		int i = 0;
		// Only date is cleared. analisysDate slots are overwritten from index 0, so slots past the
		// new count keep their earlier values.
		date.clear();
		for (LocalDate localDate : l) {
			analisysDate[i] = localDate.format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
			date.add(new BigDecimal(localDate.format(DateTimeFormatter.ofPattern("yyyyMMdd"))));
			i++;
		}
	}

	/**
	 * Metodo che consente di definire se una cella della grid sia editabile o
	 * meno
	 * 
	 * @param columnMetadata
	 *            metadati single column bean
	 * @param sr
	 *            bean che rappresenta il record singolo
	 * @return
	 * 		<li> true : se il record e' editabile </li>
	 * 		<li>false : se il record non e' editabile</li>
	 */
	public static boolean editable(@SuppressWarnings("unused") ColumnMetadata columnMetadata, SimpleRecord sr) {
		// Grants editing by row type and read-only state alone. The column is ignored, so every
		// column that has an editor is editable on a "DT" row.
		if (sr.get(TPRIGA).equals("DT") && !readOnly())
			return true;
		else
			return false;
	}

	@Override
	protected boolean isReadOnly() {
		if (readOnly())
			return true;
		else
			return false;
	}

	private static boolean readOnly() {

		// Read-only when the function is disabled or the analysis info has DSCRCHIU equal to "S".
		// The info is read again on every call, including each menu display and each edit check.
		if (EnterpriseCrisisUtils.isFunctionDisabled() || EnterpriseCrisisUtils.getInfoAnalisys(analisysProg)
				.get("DSCRCHIU").toString().equals("S"))
			return true;
		else
			return false;

	}

	/**
	 * Salvataggio rettifiche importi
	 * 
	 * @param monitor
	 *            monitor di avanzamento rettifiche
	 * 		<li>utilizzo della classe DscrUtils per la creazione degli indici
	 *      preposta</li>
	 */
	@Override
	public void doSave(IProgressMonitor monitor) {
		// The base save runs only when records are pending. The map, index and reload that follow
		// run every time.
		if (!EnterpriseCrisisDSCRProvider.dirtyRec.isEmpty())
			super.doSave(monitor);
		GridWrapper.get(getViewViewer()).getTrackerManager().refreshTracker();
		try {
			// Reread after the save so the user icons reflect the corrections just stored.
			modifyAmount = DscrUtils.existMapCRDITM0F(analisysProg);
		} catch (SQLException e) {
			log.error("Errore in fase di controllo esistenza importi modificati", e);
		}
		try {
			// Errors are logged and the method still continues to the reload.
			DscrUtils.addIndexCRDII00F(analisysProg, dateAnalisy, schemaDscr, false);
		} catch (SQLException e) {
			log.error(new StringBuilder("Errore in aggiornamento file indici ").append(e.getMessage()).toString());
		}
		ricarica();

	}

	/**
	 *
	 *Verifica se andare in salvataggio o meno della modifica selezionata
	 *e svuota i set delle modifiche pendenti se non si salva
	 *
	 * @return la scelta per il workbench
	 * 		<li> NO: NEGAZIONE del salvataggio della modifica </li>
	 * 		<li> YES: AFFERMAZIONE del salvataggio della modifica (doSave usa i set pendenti) </li>
	 * 		<li> CANCEL: dati non validi, la view resta aperta</li>
	 */
	@Override
	public int promptToSaveOnClose() {
		// Converts the SWT answer from save into workbench constants. YES leaves the pending sets
		// in place for doSave.
		int msg = save();
		if (msg == SWT.YES)
			return ISaveablePart2.YES;
		if (msg == SWT.NO) {
			// The user chose not to keep the edits, so the pending sets are dropped before
			// closing.
			EnterpriseCrisisDSCRProvider.dirtyRec.clear();
			EnterpriseCrisisDSCRProvider.CRDITMSet.clear();
			return ISaveablePart2.NO;
		}
		// Also returned when save gives -1, either because nothing is dirty or because checkData
		// failed.
		return ISaveablePart2.CANCEL;
	}

	/**
	 * Salvataggio importo rettifica
	 *
	 * @return il messaggio utilizzato
	 * 		<li>128: NEGAZIONE del salvataggio della modifica</li>
	 * 		<li>64: AFFERMAZIONE del salvataggio della modifica</li>
	 * 		<li>-1: DIALOGO non mostrato o dati non validi</li>
	 */
	private int save() {
		AbstractExtensionProvider cp = (AbstractExtensionProvider) getViewViewer().getContentProvider();

		// Asks only when the provider has unsaved changes.
		if (cp.isDirty()) {
			// Refusing the confirmation returns NO, so the edits are discarded. Confirming returns
			// YES only when checkData passes.
			if (!MessageDialog.openConfirm(Display.getCurrent().getActiveShell(), this.getTitle(),
					Messages.ilcontenutoestatomodificatoricarica)) {
				return SWT.NO;
			} else if (checkData())
				return SWT.YES;
		}
		// Reached when nothing is dirty or when validation failed.
		return -1;
	}

	/**
	 * Classe LockAction estende le capacita' della classe Action col fine di
	 * definire le proprieta' del bottone di chiusura analisi.
	 */
	class LockAction extends Action {

		public LockAction() {
			this.setId("lock");
			this.setImageDescriptor(Images.getDescriptor("icons/lock_closed.png"));
			this.setToolTipText(Messages.chiusuradscr);
		}

		/**
		 * Esecuzione chiusura analisi DSCR; gli errori vengono registrati nel log
		 */
		@Override
		public void run() {
			// Pending edits must be discarded, after the user agrees, before closing. If the user
			// refuses, the action stops. Only dirtyRec is cleared here, while ricarica also clears
			// CRDITMSet.
			if (EnterpriseCrisisDSCRProvider.setDirty()) {
				int result = UIUtils.showReloadMessageBox(getViewViewer().getGrid().getShell());
				if (result == SWT.OK) {
					EnterpriseCrisisDSCRProvider.dirtyRec.clear();
					GridWrapper.get(getViewViewer()).reload();
					getViewViewer().getGrid().setSelection(0);
				} else
					return;
			}
			try {
				// Nothing is written unless the user confirms the close.
				if (MessageDialog.openQuestion(getViewViewer().getControl().getShell(), getTitle(),
						Messages.msgchiusuradscr)) {
					try {
						// A failure here is only logged, and the index rebuild, event and hiding
						// still go ahead.
						DscrUtils.updateCRDIA00F(analisysProg, null, "S");
					} catch (SQLException e) {
						log.error(e.getMessage());
					}
					DscrUtils.addIndexCRDII00F(analisysProg, dateAnalisy, schemaDscr, false);
					Annotations.EnterpriseCrisisCheckListRefreshEvent refreshEvent = new Annotations.EnterpriseCrisisCheckListRefreshEvent();
					// Tells checklist observers to refresh after the close.
					event.fire(refreshEvent);
					// Hides this view, found by its ID, in the active page. Any exception in this
					// block is logged and ends the action.
					IWorkbenchPage wp = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
					IViewPart view = wp.findView(ID);
					wp.hideView(view);
				}

			} catch (Exception e) {
				log.error(e.getMessage());
			}
		}

		@Override
		public boolean isEnabled() {
			// Enabled only when the view is writable and has at least one row.
			if (!readOnly() && getViewViewer().getGrid().getItemCount() > 0)
				return true;
			else
				return false;
		}

	}

	/**
	 * Classe DeleteAction estende le capacita' della classe Action col fine di
	 * definire le proprieta' del bottone per la cancellazione rettifiche.
	 */
	class DeleteAction extends Action {

		public DeleteAction() {
			this.setId("delete");
			this.setImageDescriptor(Images.getDescriptor("icons/trash.gif"));
			this.setToolTipText(Messages.elimina);
		}

		/**
		 * Esecuzione eliminazione rettifiche analisi DSCR; gli errori in fase
		 * di cancellazione vengono registrati nel log
		 */
		@Override
		public void run() {
			try {
				// Acts only when corrections exist in CRDITM0F and the user confirms the bulk
				// deletion.
				if (DscrUtils.existCRDITM0F(analisysProg, "") == true
						&& MessageDialog.openQuestion(Display.getCurrent().getActiveShell(),
								Messages.dscr, Messages.msgimpbilanciocancellazionerettificheinmodomassivo)) {

					// Deletes the correction rows, then clears the corrected values held in
					// CRDIT00F, in that order.
					DscrUtils.deleteCRDITM0F(analisysProg, "");
					DscrUtils.clearRectifiesCRDIT00F(analisysProg);
					try {
						modifyAmount = DscrUtils.existMapCRDITM0F(analisysProg);
					} catch (SQLException e) {
						log.error("Errore in fase di controllo esistenza importi modificati", e);
					}
					// The only index rebuild in this view that passes true.
					DscrUtils.addIndexCRDII00F(analisysProg, dateAnalisy, schemaDscr, true);
					ricarica();
				}
			} catch (SQLException e1) {
				log.error("Errore in fase di cancellazione rettifiche", e1);
			}

		}

		@Override
		public boolean isEnabled() {
			// Disabled once the analysis is read-only.
			return !readOnly();
		}

	}

	class ImportDataAction extends Action {

		public ImportDataAction() {
			this.setId("importData");
			this.setImageDescriptor(Images.getDescriptor("icons/import_arrow.png"));
			this.setToolTipText(Messages.importazionedati);
		}

		/**
		 * Importazione dati analisi DSCR; gli errori vengono registrati nel log
		 */
		@Override
		public void run() {

			// Checks the preferences for the current schema before anything is read.
			ConfigurationOfFinancialReclassificatedPerspective.checkPref(schemaDscr, nomeSchema, analisiDscr);

			try {
				String where = "";
				// T1 needs mapping rows with a non-blank TNUMDEN. T2 also needs VOCECOLL when both
				// settings are non-blank. In any other case, where stays an empty string.
				switch (schemaDscr) {
				case T1:
					where = " WHERE TNUMDEN <> '' ";
					break;
				case T2:
					if (!nomeSchema.trim().isEmpty() && !analisiDscr.trim().isEmpty())
						where = " WHERE TNUMDEN <> '' AND VOCECOLL <> ''";
					break;
				default:
					break;

				}
				// Without matching rows in CRDIT0F, the import shows an error and stops without
				// firing the event. A query failure also stops it.
				boolean presenza = EnterpriseCrisisUtils.checkIfRecordPresent("CRDIRT0F", where);

				if (!presenza) {

					MessageDialog.openError(Display.getCurrent().getActiveShell(), Messages.riclassificatiditesoreria,
							Messages.msgriclassificatotesorerianonmappato);
					return;
				}
			} catch (SQLException e) {
				log.error("Errore controllando la presenza della mappatura della tabella CRDIRT0F", e);
				return;
			}

			// When checkPreImport returns false, the import is skipped but the refresh event is
			// still fired.
			if (DscrUtils.checkPreImport(EnterpriseCrisisUtils.retrievingGalileoVersion(), analisysProg, date)) {
				try {
					// Existing corrections are deleted only when the user agrees. If the user
					// declines, the import still runs. A deletion error ends the action.
					if (DscrUtils.existCRDITM0F(analisysProg, "") == true
							&& MessageDialog.openQuestion(Display.getCurrent().getActiveShell(),
									Messages.dscr, Messages.msgimpbilanciocancellazionerettificheinmodomassivo)) {
						DscrUtils.deleteCRDITM0F(analisysProg, "");
					}
				} catch (SQLException e1) {
					log.error("Errore in cancellazione rettifiche", e1);
					return;
				}

				// Scheduled and then joined, so the map, the index and the reload all run after
				// the import has finished.
				DSCRImportJob dscrImportJob = new DSCRImportJob(Messages.importdatidscr,
						EnterpriseCrisisUtils.retrievingGalileoVersion(),
						analisysProg, date);
				dscrImportJob.schedule();
				try {
					dscrImportJob.join();
					modifyAmount = DscrUtils.existMapCRDITM0F(analisysProg);
					DscrUtils.addIndexCRDII00F(analisysProg, dateAnalisy, schemaDscr, false);
					ricarica();
				} catch (InterruptedException e) {
					log.error("Errore in fase di ricarica grid con attesa termine job di importazione dati per dscr");
				} catch (SQLException e) {
					log.error("Errore in fase di controllo esistenza importi modificati", e);
				}

			}
			// Fired once the mapping check has passed, whether or not data was imported.
			Annotations.EnterpriseCrisisCheckListRefreshEvent refreshEvent = new Annotations.EnterpriseCrisisCheckListRefreshEvent();
			event.fire(refreshEvent);
		}

		@Override
		public boolean isEnabled() {
			// Disabled once the analysis is read-only.
			return !readOnly();
		}

	}

	/**
	 * Classe privata che estende alcune proprieta' di EditingSupport al fine di
	 * definire le base della classe interna.
	 */
	private static class NumberEditingSupport extends EditingSupport {
		/**
		 * indice della colonna editata
		 */
		private int idxCol;
		/**
		 * lunghezza massima del testo
		 */
		private int textLimit;
		/**
		 * provider della tabella
		 */
		private AbstractExtensionProvider provider;
		/**
		 * editor per la tabella
		 */
		TextCellEditor tce;
		/**
		 * true se il valore e' numerico
		 */
		private boolean isNumeric;

		/**
		 * Costruttore di classe col fine di permette l'immissione dei valori
		 * editabili.
		 * 
		 * @param viewer
		 * @param idxCol
		 * @param textLimit
		 * @param abstractExtensionProvider
		 * @param isNumeric
		 * 			<li>true : se il valore del record risulta essere numerico</li>
		 * 			<li>false : se il valore del record risulta non essere numerico</li>
		 */
		public NumberEditingSupport(GridTableViewer viewer, int idxCol, int textLimit,
				AbstractExtensionProvider abstractExtensionProvider, boolean isNumeric) {
			super(viewer);
			this.idxCol = idxCol;
			this.textLimit = textLimit;
			this.provider = abstractExtensionProvider;
			this.isNumeric = isNumeric;
			// One text editor is shared by every cell of the column. getCellEditor sets its
			// character limit each time it is used.
			this.tce = new TextCellEditor(viewer.getGrid(), SWT.NONE);

		}

		/**
		 * Imposta il valore nel record, convertendolo in importo se la colonna
		 * e' numerica
		 */
		@Override
		protected void setValue(Object element, Object value) {
			// The element must be a SimpleRecord and the value a String. Otherwise Assert throws.
			Assert.isTrue(element instanceof SimpleRecord && value instanceof String);

			if (isNumeric) {
				// A comma is read as the decimal point. For example, "1234,567" becomes 1234.567
				// and is then rounded HALF_UP to 1234.57. "1.234,56" turns into "1.234.56", which
				// fails to parse, so the error is logged and the value is left as it was.
				value = value.toString().replace(",", ".");
				// Empty input stores zero with scale 2.
				if (((String) value).isEmpty()) {
					provider.setValue(idxCol, (SimpleRecord) element, BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP));
				} else {
					try {
						BigDecimal val = new BigDecimal((String) value);
						// Only nonzero values are rescaled, so typing "0" stores a zero with its
						// own scale.
						if (val.compareTo(BigDecimal.ZERO) != 0) {
							val = val.setScale(2, RoundingMode.HALF_UP);
						}
						provider.setValue(idxCol, (SimpleRecord) element, val);
					} catch (Exception e) {
						log.error("Errore in set value", e);
					}
				}

			} else
				provider.setValue(idxCol, (SimpleRecord) element, value);

			// Refreshes the row so the new text and icons appear right away.
			getViewer().update(element, null);
		}

		/**
		 * Restituisce del valore associato al record indicato
		 */
		@Override
		protected Object getValue(Object element) {
			Assert.isTrue(element instanceof SimpleRecord);
			SimpleRecord record = ((SimpleRecord) element);
			// When the record has a pending edited copy with the same CODVOCE, that copy's value
			// is shown. If there are several copies, the last one found in the set wins.
			for (SimpleRecord item : EnterpriseCrisisDSCRProvider.dirtyRec) {
				if (item.get(EnterpriseCrisisDSCRView.CODVOCE).equals(record.get(EnterpriseCrisisDSCRView.CODVOCE)))
					record = item;
			}
			// The value is read by column index and returned as text for the editor.
			return record.get(idxCol).toString();

		}

		/**
		 * Restituisce l'editor di testo con il limite di caratteri impostato
		 */
		@Override
		protected CellEditor getCellEditor(Object element) {
			((Text) tce.getControl()).setTextLimit(textLimit);
			// The limit is 15 for amounts and 500 for the note.
			return tce;
		}

		/**
		 * Restituisce i permessi di accesibilita' in editing per l'elemento
		 * proposto 
		 */
		@Override
		protected boolean canEdit(Object element) {
			SimpleRecord sr = (SimpleRecord) element;
			// Editing is limited to "DT" rows while the analysis is not read-only.
			return editable(sr.getMetadata().get(idxCol), sr);
		}
	}

	/**
	 * Tasto per il reperimento delle rettifiche dall'analisi precedente
	 */
	class RectifiesPreviousAnalysisAction extends Action {

		/**
		 * SQL fragment appended to the CRDITM0F queries. It limits them to rows inherited from the
		 * earlier analysis.
		 */
		private static final String RETTPRE = " AND RETTPRE = 'S'";

		public RectifiesPreviousAnalysisAction() {

			this.setId("rectifiesPreviousAnalysis");
			this.setImageDescriptor(Images.getDescriptor("icons/accept_action.gif"));
			this.setToolTipText(Messages.ereditarettificheanalisiprecedente);
		}

		@Override
		public void run() {

			// Nothing runs unless the user confirms.
			if (UIUtils.getConfirmQuestionMessage(Messages.dscr, Messages.msgreperimentorettificheanalisiprecedente)) {

				// The dialog stays open for the whole database sequence and is closed at the end.
				// No progress is reported to it.
				ProgressMonitorDialog monitor = new ProgressMonitorDialog(
						getViewViewer().getGrid().getShell());
				monitor.open();
				try {

					// Both the record list and the analysis info must be non-empty, or nothing is
					// changed.
					List<CRDITRecToRectPreviousAnalysis> crditRecordsList = DscrUtils
							.prepareCRDITRecordsList(analisysProg);
					Map<String, Object> infoDSCRAnlSelectedMap = DscrUtils.getInfoDSCRAnalysisSelected(analisysProg);

					if (!crditRecordsList.isEmpty() && !infoDSCRAnlSelectedMap.isEmpty()) {

						boolean allQueryExecuted = false;

						// Inherited corrections already present are first undone in CRDIT00F with
						// the false flag. Their CRDITM0F rows are deleted only when every update
						// succeeded.
						if (DscrUtils.existCRDITM0F(analisysProg, RETTPRE)) {
							allQueryExecuted = DscrUtils.executeAllUpdateCRDIT(analisysProg, crditRecordsList,
									false, RETTPRE);

							if (allQueryExecuted) {
								DscrUtils.deleteCRDITM0F(analisysProg, RETTPRE);
							}
						}

						// Reads the earlier analysis's corrections for these dates. The new ones
						// are applied only when it reports that the earlier analysis exists.
						boolean previousAnalysisIsPresent = DscrUtils.getRectifiesPreviousAnalysis(analisysProg,
								dateAnalisy, date, infoDSCRAnlSelectedMap);

						if (previousAnalysisIsPresent) {
							allQueryExecuted = DscrUtils.executeAllUpdateCRDIT(analisysProg, crditRecordsList, true,
									RETTPRE);
							if (allQueryExecuted) {
								// Total rows are recomputed with the schema stored in the analysis
								// info (TPSCHEMA), not with the configured schemaDscr. Then the
								// map, index and grid are refreshed.
								DscrUtils.updateTotalRowCRDIT00F(analisysProg,
										DscrSchemaEnum.fromCode(String.valueOf(infoDSCRAnlSelectedMap.get("TPSCHEMA"))));
								modifyAmount = DscrUtils.existMapCRDITM0F(analisysProg);
								DscrUtils.addIndexCRDII00F(analisysProg, dateAnalisy, schemaDscr, false);
								ricarica();
							}
						}

					}

				} catch (SQLException e) {
					log.error(e.getMessage());
				}

				// Also reached after an SQLException, which is logged with its message only.
				monitor.close();
			}

		}

		@Override
		public boolean isEnabled() {
			// Same rule as the lock button: writable and at least one row.
			if (!readOnly() && getViewViewer().getGrid().getItemCount() > 0)
				return true;
			else
				return false;
		}
	}
}
