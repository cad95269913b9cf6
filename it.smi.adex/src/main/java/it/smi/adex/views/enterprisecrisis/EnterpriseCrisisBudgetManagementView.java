/*
 * Shows the rows of one balance analysis in an editable grid, lets the user enter a rectification
 * amount and a note on detail rows, and closes the analysis. The static setValLoadData must run
 * before the view is built, because the provider field initializer and defineMetadata read
 * analisysProg and analisysDate. Edits collect in the provider's dirtyRec list, which
 * updateCellAttribute and NumberEditingSupport read to show pending values. checkData rebuilds
 * totals into the static listTotal from the provider's data2 plus those edits, and it refuses to
 * save unless entry 3070 minus entry 2080 comes to zero. readOnly re-reads squaring and analysis
 * info from the database, and it gates cell editing, the dividends action and the close action.
 */
package it.smi.adex.views.enterprisecrisis;

import it.smi.adex.Colors;
import it.smi.adex.Images;
import it.smi.adex.Messages;
import it.smi.adex.contentproviders.enterprisecrisis.EnterpriseCrisisBudgetManagementProvider;
import it.smi.adex.contentproviders.generics.GenericsContentProvider;
import it.smi.adex.data.ColumnMetadata;
import it.smi.adex.data.DataType;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.enums.EnterpriseCrisisRowTypeEnum;
import it.smi.adex.enums.WithDescription;
import it.smi.adex.jobs.FinancialStatementPdfJob;
import it.smi.adex.utils.Annotations;
import it.smi.adex.utils.UIUtils;
import it.smi.adex.utils.enterprisecrisis.BalanceInfo;
import it.smi.adex.utils.enterprisecrisis.EnterpriseCrisisUtils;
import it.smi.adex.utils.enterprisecrisis.QuadratureBalance;
import it.smi.adex.views.mapping.AbstractExtensionProvider;
import it.smi.adex.views.mapping.AbstractExtensionView;
import it.smi.adex.widgets.GridWrapper;
import it.smi.adex.widgets.grid.export.GridExportDialog;
import it.smi.palmax.connection.ConnectionFactory;
import it.smi.palmax.enums.FilterOperator;
import it.smi.palmax.event.EventManager;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.event.Event;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.e4.xwt.XWT;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.nebula.jface.gridviewer.GridTableViewer;
import org.eclipse.nebula.widgets.formattedtext.BigDecimalFormatter;
import org.eclipse.nebula.widgets.formattedtext.FormattedText;
import org.eclipse.nebula.widgets.formattedtext.NumberFormatter;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.ISaveablePart2;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;

public class EnterpriseCrisisBudgetManagementView extends AbstractExtensionView {

	/**
	 * CloseAction looks the view up by this id to hide it after closing the analysis.
	 */
	public final static String ID = "it.smi.adex.v.EnterpriseCrisisBudgetManagement";

	private final static Logger log = Logger.getLogger(EnterpriseCrisisBudgetManagementView.class);
	
	/**
	 * Schema codes compared with TPSCHEMA: the radio buttons filter on them, and
	 * updateCellAttribute uses SP to find the squaring row.
	 */
	private final String STATO_PATRIMONIALE = "SP";
	private final String CONTO_ECONOMICO = "CE";
	/**
	 * Takes day, month and year as positional arguments; defineMetadata fills them from characters
	 * 6-8, 4-6 and 0-4 of a yyyyMMdd string to build a dd/MM/yyyy column title.
	 */
	private final String ANALISYS_DATE_FORMAT = "%1$s/%2$s/%3$s";
	/**
	 * Compared as a string with String.valueOf of CODVOCE, so it matches only a code whose text
	 * form is exactly these four digits.
	 */
	private final String QUADRATURE_ROW = "9999";
	
	/**
	 * Static and shared by every instance and by the static helpers; set only by setValLoadData,
	 * so a later call changes what an open view queries.
	 */
	private static BigDecimal analisysProg;
	private static String analisysDate;
	
	/**
	 * Rebuilt on each checkData call; squaringSignal() reads it, so checkData must have filled it
	 * with entries 3070 and 2080 first.
	 */
	public static List<BalanceInfo> listTotal;
	
	/**
	 * Index i of the buttons pairs with orderedValues[i], so the first radio button selects CE and
	 * the second selects SP.
	 */
	Button[] radioButtonArray;
	final String[] orderedValues = new String[] { CONTO_ECONOMICO, STATO_PATRIMONIALE };
	/**
	 * Fired by CloseAction after the analysis is closed and the view hidden.
	 */
	private final Event<Annotations.EnterpriseCrisisCheckListRefreshEvent> event = new Event<Annotations.EnterpriseCrisisCheckListRefreshEvent>(
			Annotations.EnterpriseCrisisCheckListRefresh.class);
	
	public final static String CODVOCE = "CRDIB00F.CODVOCE";
	public final static String DESCVOCE = "CRDIB00F.DESCVOCE";
	public final static String TITRIF = "CRDIB00F.TITRIF";
	public final static String IMPOBLN = "CRDIB00F.IMPOBLNG";
	public final static String IMPOBLN_VIDEO = "IMPOBLN_VIDEO";
	public final static String IMPORETT = "CRDIB00F.IMPORETT";
	public final static String NOTARETT = "CRDIB00F.NOTARETT";
	public final static String IMPOBLNRETT = "CRDIB00F.IMPOBLN";
	public final static String IMPOBLNRETT_VIDEO = "IMPOBLNRETT_VIDEO";
	public final static String TPRIGA = "CRDIB00F.TPRIGA";
	public final static String TPSCHEMA = "CRDIB00F.TPSCHEMA";
	public final static String VOCETOT = "CRDIB00F.VOCETOT";
	/**
	 * updateCellAttribute shows the user icon on the rectified column only when this value is
	 * greater than one, so a value of 1 shows nothing and 2 shows the icon.
	 */
	public final static String EXSIST_RETT = "IMPORETT"; // campo che verifica se una voce è stata modificata
	
	private DividendsAction dividendsAction;
	private CloseAction closeAction;
	private BalanceDetailAction balanceDetailAction;
	private ShowRectifiedAction showRectifiedAction;
	
	/**
	 * Static caches refreshed by readOnly and ricarica; infoBalance is read through the keys
	 * BLNCHIU and DIVESRZ.
	 */
	private static QuadratureBalance squaringSignal;
	private static Map<String, String> infoBalance;
	
	/**
	 * Created once when the class loads and shared by the popup item of every instance.
	 */
	private static Image detailImage = Images.getDescriptor("icons/details_view.gif").createImage();
	/**
	 * Entries whose rectification calculateTotals derives from other entries instead of summing
	 * children; checkData starts them at zero. contains uses BigDecimal.equals, which is
	 * scale-sensitive, so only a code with scale zero matches.
	 */
	private static final List<BigDecimal> CALCULATE_ENTRY_TOTAL_LIST = Arrays.asList(BigDecimal.valueOf(340),
			BigDecimal.valueOf(690), BigDecimal.valueOf(850), BigDecimal.valueOf(860), BigDecimal.valueOf(920), BigDecimal.valueOf(930));
	
	/**
	 * Built when the instance is created, with whatever analisysProg holds at that moment.
	 */
	private AbstractExtensionProvider provider = new EnterpriseCrisisBudgetManagementProvider(analisysProg);
	private static FormattedText labelimportdividendi;
	private static FormattedText utileTxt;
	private static FormattedText squadraturaTxt;
	private BalanceExportAction balanceExportAction;
	/**
	 * Static so the static editable() can read it; ShowRectifiedAction keeps it in step with its
	 * check box, and while it is true no cell is editable.
	 */
	private static boolean isShowRectifiedActionChecked = false;

	@Override
	public void createPartControl(Composite parent) {
		((EnterpriseCrisisBudgetManagementProvider) provider).dirtyRec.clear();
		super.createPartControl(parent);
		
		// registro l'observer dell'event
		EventManager.registerObserver(this);
		
		// Importo dividendi
		labelimportdividendi = new FormattedText(((Text) XWT.findElementByName(getContext(), "labelimportdividendi")));
		// Display-only amount with two decimals; ricarica sets its value from the analysis info.
		labelimportdividendi.setFormatter(new BigDecimalFormatter("###,##0.00"));
		labelimportdividendi.getControl().setEditable(false);
		
		// Utile di esercizio
		utileTxt = new FormattedText(((Text) XWT.findElementByName(getContext(), "utile")));
		utileTxt.setFormatter(new BigDecimalFormatter("###,##0.00"));
		utileTxt.getControl().setEditable(false);

		// Squadratura
		squadraturaTxt = new FormattedText(((Text) XWT.findElementByName(getContext(), "squadratura")));
		squadraturaTxt.setFormatter(new BigDecimalFormatter("###,##0.00"));
		squadraturaTxt.getControl().setEditable(false);
		
		// Toolbar order: dividends, detail, show-rectified, close and PDF export, each separated.
		IToolBarManager tbm = getViewSite().getActionBars().getToolBarManager();
		tbm.add(new Separator());
		dividendsAction = new DividendsAction();
		tbm.add(dividendsAction);
		tbm.add(new Separator());
		balanceDetailAction = new BalanceDetailAction();
		tbm.add(balanceDetailAction);
		tbm.add(new Separator());
		showRectifiedAction = new ShowRectifiedAction();
		tbm.add(showRectifiedAction);
		tbm.add(new Separator());
		closeAction = new CloseAction();
		tbm.add(closeAction);
		tbm.add(new Separator());
		balanceExportAction = new BalanceExportAction();
		tbm.add(balanceExportAction);
		tbm.add(new Separator());

		// Context menu on the grid with two items: rectification detail and data export.
		Menu menuPopup = new Menu(getViewViewer().getControl());
		getViewViewer().getControl().setMenu(menuPopup);
		
		MenuItem popupHistory = new MenuItem(menuPopup, SWT.NONE);
		popupHistory.setText(Messages.dettagliorettifiche);
		popupHistory.setImage(detailImage);
		
		MenuItem popupExport = new MenuItem(menuPopup, SWT.NONE);
		popupExport.setText(Messages.esportadati);
		popupExport.setImage(Images.get("icons/export.gif"));
		
		// Binds the controls named radioButton1 and radioButton2. SWT sends a selection event both
		// to the radio losing selection and to the one gaining it, so switching can run
		// filterApply twice.
		radioButtonArray = new Button[2];
		for (int i = 0; i < 2; i++) {
			Button radioButton = ((Button) XWT.findElementByName(getContext(), "radioButton" + (i + 1)));
			radioButtonArray[i] = radioButton;
			radioButton.addSelectionListener(new SelectionListener() {				
				@Override
				public void widgetSelected(SelectionEvent selectionEvent) {
					filterApply();
				}
				
				@Override
				public void widgetDefaultSelected(SelectionEvent selectionEvent) {
				}
			});
		}

		// The first button is selected before the first filterApply, so the view opens on CE rows.
		radioButtonArray[0].setSelection(true);
		
		// filterApply installs the schema filter and the content provider; ricarica then loads the
		// rows and the header amounts.
		filterApply();
		ricarica();
		popupHistory.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent selectionEvent) {
				// Uses the first selected row; menuShown enables this item only when exactly one
				// DT row is selected.
				IStructuredSelection ss = (IStructuredSelection) getViewViewer().getSelection();
				SimpleRecord record = null;
				Object obj = ss.toArray()[0];
				if (obj instanceof SimpleRecord) {
					record = (SimpleRecord) obj;
					EnterpriseCrisisBudgetDetailDialog historyDialog = new EnterpriseCrisisBudgetDetailDialog(
							Display.getCurrent().getActiveShell(), analisysProg, record.getBigDecimal(CODVOCE));

					// Reloads only when the dialog returns OK.
					int ok = historyDialog.open();
					if (ok == Dialog.OK) {
						ricarica();
					}
				}
			}
			@Override
			public void widgetDefaultSelected(SelectionEvent selectionEvent) {
			}
		});
		
		popupExport.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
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
				IStructuredSelection ss = (IStructuredSelection) getViewViewer().getSelection();
				Object[] objs = ss.toArray();
				
				// With zero or several selected rows the detail item is disabled; a single row
				// enables it only when its TPRIGA is DT.
				if (objs.length == 0 || objs.length > 1) {
					popupHistory.setEnabled(false);
				} else {
					SimpleRecord record = (SimpleRecord) objs[0];

					if (record.getString(TPRIGA).equals("DT")) {
						popupHistory.setEnabled(true);
					} else {
						popupHistory.setEnabled(false);
					}
				}
			}
			
			@Override
			public void menuHidden(MenuEvent menuEvent) {
			}
		});
		
		// The result is not used; the call runs for its side effect, since readOnly refreshes the
		// static squaringSignal and infoBalance that the next lines read. squaringSignal stays
		// null only if that query failed and no earlier one succeeded.
		isReadOnly();
		if (squaringSignal == null)
			return;
		BigDecimal quadratureAmountWithRect = squaringSignal.getQuadratureAmountWithRect();
		if (quadratureAmountWithRect.compareTo(BigDecimal.ZERO) != 0) {
			// A nonzero squaring amount is reduced by the absolute prior-year profit, as in
			// readOnly. For example, an amount of -150 and a profit of 150 give 150 - 150 = 0, so
			// no message appears.
			quadratureAmountWithRect = quadratureAmountWithRect.abs().subtract(EnterpriseCrisisUtils.getProfitPastYear(new BigDecimal(analisysDate)).abs());
		}
		
		if (quadratureAmountWithRect.compareTo(BigDecimal.ZERO) != 0) {
			MessageDialog.openInformation(getViewViewer().getControl().getShell(), getTitle(),
					Messages.crisidimpresasolalettura);
		}
	}

	
	/**
	 * Declares thirteen columns in a fixed order. Titles with a date need analisysDate to be
	 * non-null and either empty or at least eight characters long, in yyyyMMdd form.
	 */
	@Override
	protected void defineMetadata() {

		// PRIMA COLONNA VOCE DI BILANCIO
		new ColumnBuilder(CODVOCE)
		.withTitle(Messages.voce)
		.withDataType(DataType.DECIMAL)
		.withDefaulObjcet(BigDecimal.ZERO)
		.withColumnWidth(100)
		.add();
		
		// SECONDA COLONNA DESCRIZIONE VOCE DI BILANCIO
		new ColumnBuilder(DESCVOCE)
		.withTitle(Messages.descrizionevoce)
		.withDataType(DataType.STRING)
		.withDefaulObjcet("")
		.withColumnWidth(350)
		.add();
		
		// TERZA COLONNA IMPORTO ALLA DATA DELL'ANALISI VISUALIZZABILE
		new ColumnBuilder(IMPOBLN_VIDEO)
		.withTitle(!analisysDate.equals("")
				? String.format(Messages.importoalladatadianalisi,
						String.format(ANALISYS_DATE_FORMAT, analisysDate.substring(6, 8), analisysDate.substring(4, 6), analisysDate.substring(0, 4)))
				: "")
		.withDataType(DataType.DECIMAL)
		.withDefaulObjcet(BigDecimal.ZERO)
		.withColumnWidth(150)
		.setAmount()
		.isNotLoadable()
		.add();
		
		// QUARTA COLONNA IMPORTO RETTIFICA
		new ColumnBuilder(IMPORETT)
		.withTitle(Messages.rettifica)
		.withDataType(DataType.DECIMAL)
		.withDefaulObjcet(BigDecimal.ZERO)
		.withColumnWidth(150)
		.isEditable()
		.withCharLimitOf(15)
		.isNotLoadable()
		.setAmount()
		.add();
		
		// Must follow the IMPORETT column, because getMetadataIndex looks up the index that column
		// just received. Numeric mode limits input to 15 characters and stores a BigDecimal.
		GridWrapper.get(getViewViewer()).setEditor(IMPORETT, new NumberEditingSupport(
			getViewViewer(), provider.getMetadata().getMetadataIndex(IMPORETT), 15, getProvider(), true));
		
		// QUINTA COLONNA IMPORTO ALLA DATA DELL'ANALISI CON RETTIFICHE
		new ColumnBuilder(IMPOBLNRETT_VIDEO)
		.withTitle(!analisysDate.equals("")
				? String.format(Messages.importoalladatadianalisiconrettifiche,
						String.format(ANALISYS_DATE_FORMAT, analisysDate.substring(6, 8), analisysDate.substring(4, 6), analisysDate.substring(0, 4)))
				: "")
		.withDataType(DataType.DECIMAL)
		.withDefaulObjcet(BigDecimal.ZERO)
		.withColumnWidth(200)
		.isNotLoadable()
		.setAmount()
		.add();

		// SESTA COLONNA NOTE
		new ColumnBuilder(NOTARETT)
		.withTitle(Messages.note)
		.withDataType(DataType.STRING)
		.withDefaulObjcet("")
		.withColumnWidth(520)
		.isEditable()
		.withCharLimitOf(500)
		.isNotLoadable()
		.add();
		
		// Text mode (isNumeric false) stores the typed string as it is, up to 500 characters.
		GridWrapper.get(getViewViewer()).setEditor(NOTARETT, new NumberEditingSupport(
				getViewViewer(), provider.getMetadata().getMetadataIndex(NOTARETT), 500, getProvider(), false));
		
		// SETTIMA COLONNA TIPO RIGA
		new ColumnBuilder(TPRIGA)
		.withTitle(Messages.tiporiga)
		.withDataType(DataType.STRING)
		.withDefaulObjcet("")
		.withColumnWidth(100)
		.isWorkfield()
		.add();
		
		// OTTAVA COLONNA TIPO SCHEMA
		new ColumnBuilder(TPSCHEMA)
		.withTitle(Messages.tiposchema)
		.withDataType(DataType.STRING)
		.withDefaulObjcet("")
		.withColumnWidth(100)
		.isWorkfield()
		.add();
		
		// NONA COLONNA VOCE EDIT TOTALIZZZAZIONE
		new ColumnBuilder(VOCETOT)
		.withTitle(Messages.voceditotalizzazione)
		.withDataType(DataType.DECIMAL)
		.withDefaulObjcet(BigDecimal.ZERO)
		.withColumnWidth(100)
		.isWorkfield()
		.add();
		
		// DECIMA COLONNA RETTIFICA
		new ColumnBuilder(EXSIST_RETT)
		.withTitle(Messages.rettifica)
		.withDataType(DataType.DECIMAL)
		.withDefaulObjcet(BigDecimal.ZERO)
		.withColumnWidth(100)
		.isWorkfield()
		.add();
		
		// UNDICESIMO COLONNA IMPORO DALLA BASE DATI
		new ColumnBuilder(IMPOBLN)
		.withTitle(!analisysDate.equals("")
				? String.format(Messages.importoalladatadianalisi,
						String.format(ANALISYS_DATE_FORMAT, analisysDate.substring(6, 8), analisysDate.substring(4, 6), analisysDate.substring(0, 4)))
				: "")
		.withDataType(DataType.DECIMAL)
		.withDefaulObjcet(BigDecimal.ZERO)
		.withColumnWidth(150)
		.setAmount()
		.isWorkfield()
		.add();

		// DODICESIMA COLONNA IMPORTO DALLA BASE DATI GIA RETTIFICATO
		new ColumnBuilder(IMPOBLNRETT)
		.withTitle(!analisysDate.equals("")
				? String.format(Messages.importoalladatadianalisiconrettifiche,
						String.format(ANALISYS_DATE_FORMAT, analisysDate.substring(6, 8), analisysDate.substring(4, 6), analisysDate.substring(0, 4)))
				: "")
		.withDataType(DataType.DECIMAL)
		.withDefaulObjcet(BigDecimal.ZERO)
		.withColumnWidth(150)
		.isWorkfield()
		.setAmount()
		.add();
		
		// TREDICESIMA COLONNA TITOLI
		new ColumnBuilder(TITRIF)
		.withTitle(Messages.vocedititolo)
		.withDataType(DataType.STRING)
		.withDefaulObjcet("")
		.withColumnWidth(350)
		.isWorkfield()
		.add();
	}
	
	/**
	 * Aggiunge un'icona di una matita alle righe modificate
	 */
	 @Override
	 public void updateCellAttribute(SimpleRecord element, int position, ViewerCell cell) {
	  // Super paints first; this method then overrides the background, the icons and the text of
	  // the cell.
	  super.updateCellAttribute(element, position, cell);
	  
	  // scelta dei colori in base al tipo riga primario, intermedio o di dettaglio
		switch (EnterpriseCrisisRowTypeEnum.fromValue(element.get(TPRIGA).toString())) {
		// Only TI and TO rows get a fixed background; DT and any other type clear it.
		case TI: // intermedio
			cell.setBackground(Colors.get("BFCFFF"));
			break;
		case TO: // primario
			cell.setBackground(Colors.get("DCFFE1"));
			break;
		case DT: // dettaglio
			cell.setBackground(null);
			break;
		default:
			cell.setBackground(null);
			break;
		}
		
		// aggiunta di una matitina alla colonna voce di bilancio 
		// quando si modifica, ma non ancora salvato
	  for (ColumnMetadata column : element.getMetadata().getColumns()) {
		  // The pending edit with the same CODVOCE, or null when the row has none; it drives the
		  // pencil icon and the edited amount and note texts below.
		  SimpleRecord modific = ((EnterpriseCrisisBudgetManagementProvider) provider).dirtyRec.stream().filter(x -> 
		  x.get(CODVOCE).equals(element.get(CODVOCE))).findFirst().orElse(null);
		  
		  // segnala l'errore di squadratura presente nel bilancio per via di una quadratura
		  boolean isBalanceSheetTypeColumn = column.getFullFieldName().equals(CODVOCE);
		  boolean isBalanceSheetType = String.valueOf(element.get(TPSCHEMA)).equals(STATO_PATRIMONIALE);
		  boolean isQuadratureRow = String
				  .valueOf(element.get(CODVOCE)).equals(QUADRATURE_ROW);

		  // The anomaly icon needs a nonzero IMPOBLNRETT as well and takes precedence over the
		  // pencil. The last branch resets the icon and tooltip on every other CODVOCE cell, so
		  // stale icons from an earlier paint are removed.
		  if (isBalanceSheetTypeColumn && isBalanceSheetType && isQuadratureRow
				  && new BigDecimal(String.valueOf(element.get(IMPOBLNRETT))).compareTo(BigDecimal.ZERO) != 0) {
			  ((GridItem) cell.getItem()).setImage(element.getMetadata().getMetadataIndex(CODVOCE), Images.get("icons/anomaly.gif"));
			  ((GridItem) cell.getItem()).setToolTipText(element.getMetadata().getMetadataIndex(CODVOCE),
					  Messages.tooltippresenzasquadratura);
		  } //fine segnalazione
		  
		  else if (column.getFullFieldName().equals(CODVOCE) && !((EnterpriseCrisisBudgetManagementProvider) provider).dirtyRec.isEmpty()
				  && modific != null && modific.get(CODVOCE).equals(element.get(CODVOCE))) {
			  ((GridItem) cell.getItem()).setImage(element.getMetadata().getMetadataIndex(CODVOCE), Images.get("icons/pencil.png"));
			  ((GridItem) cell.getItem()).setToolTipText(element.getMetadata().getMetadataIndex(CODVOCE), "");
		  }
		  else if(column.getFullFieldName().equals(CODVOCE)) {
			  ((GridItem) cell.getItem()).setImage(element.getMetadata().getMetadataIndex(CODVOCE), null);
			  ((GridItem) cell.getItem()).setToolTipText(element.getMetadata().getMetadataIndex(CODVOCE), "");
		  }
		  
		  // modifica importo rettifica
		  if (column.getFullFieldName().equals(IMPORETT) && modific != null) {
			  // The formatted text set just below replaces this plain text, so the cell shows a
			  // pending 1234.5 as 1,234.50, with the default locale's separators.
			  cell.getViewerRow().setText(element.getMetadata().getMetadataIndex(IMPORETT),
					  modific.getBigDecimal(IMPORETT).toString());
			  NumberFormatter formatter = new NumberFormatter("#,###,###,###,##0.00");
			  cell.getViewerRow().setText(element.getMetadata().getMetadataIndex(IMPORETT),
					  formatter.format(modific.getBigDecimal(IMPORETT)));
		  }
		  
		  // modifica note
		  if(column.getFullFieldName().equals(NOTARETT) && modific != null) {
			  // Shows the pending note in place of the stored one.
			  cell.getViewerRow().setText(element.getMetadata().getMetadataIndex(NOTARETT),
					  modific.getString(NOTARETT).toString());
		  }

		  // inserimento immaginine per indicare la presenza di una rettifica
		  if(column.getFullFieldName().equals(IMPOBLNRETT)){
			  // Checked while visiting IMPOBLNRETT but applied to the IMPOBLNRETT_VIDEO cell,
			  // which is the displayed rectified amount.
			  if(new BigDecimal(element.get(EXSIST_RETT).toString()).compareTo(BigDecimal.ONE) > 0){
				  ((GridItem) cell.getItem()).setImage(element.getMetadata().getMetadataIndex(IMPOBLNRETT_VIDEO), 
					  Images.get("icons/user.gif"));
			  } else
				  ((GridItem) cell.getItem()).setImage(element.getMetadata().getMetadataIndex(IMPOBLNRETT_VIDEO), 
						  Images.get(null));
		  }
			
		  
		  // svuota l'importo per le righe TI
		  if (column.getFullFieldName().equals(IMPOBLN) && 
				  element.getString(TPRIGA).equals("TI")) {
		   // return empty
		   cell.getViewerRow().setText(element.getMetadata().getMetadataIndex(IMPOBLN_VIDEO), null);
		  }
		  // svuota l'importo rettificato per le righe TI
		  if (column.getFullFieldName().equals(IMPOBLNRETT) && 
				  element.getString(TPRIGA).equals("TI")) {
			  // The blanking for TI rows lasts only if IMPOBLN and IMPOBLNRETT are visited after
			  // their _VIDEO columns, whose branches below set that text again.
			  cell.getViewerRow().setText(element.getMetadata().getMetadataIndex(IMPOBLNRETT_VIDEO), null);
		  }
		  // TI rows also hide the rectification amount; this comes after the pending-edit text
		  // above, so blanking wins for these rows.
		  if (column.getFullFieldName().equals(IMPORETT) && 
		    element.getString(TPRIGA).equals("TI")) {
		   cell.getViewerRow().setText(element.getMetadata().getMetadataIndex(IMPORETT), null);
		  }
		  
		  // modifica per il campo importo in maniera tale che abbia sempre un formatter
		  if(column.getFullFieldName().equals(IMPOBLN_VIDEO)) {
			  // Copies the stored amount into the display column on every paint, so the display
			  // column always matches the loaded field.
			  element.set(IMPOBLN_VIDEO, element.get(IMPOBLN));
			  
			  // formattazione colonna importo
			  cell.getViewerRow().setText(element.getMetadata().getMetadataIndex(IMPOBLN_VIDEO),
					  element.get(IMPOBLN).toString());
			  // Formats the value just copied, read back by column index.
			  NumberFormatter formatter = new NumberFormatter("#,###,###,###,##0.00");
			  cell.getViewerRow().setText(element.getMetadata().getMetadataIndex(IMPOBLN_VIDEO),
					  formatter.format(element.get(element.getMetadata().getMetadataIndex(IMPOBLN_VIDEO))));
		  }
		  
		  // modifica per il campo importo rettifiche in maniera tale che abbia sempre un formatter
		  if(column.getFullFieldName().equals(IMPOBLNRETT_VIDEO)) {
			  // Same copy and format as for IMPOBLN_VIDEO, using the rectified amount.
			  element.set(IMPOBLNRETT_VIDEO, element.get(IMPOBLNRETT));
			  
			  // formattazione colonna importo
			  cell.getViewerRow().setText(element.getMetadata().getMetadataIndex(IMPOBLNRETT_VIDEO),
					  element.get(IMPOBLNRETT).toString());
			  NumberFormatter formatter = new NumberFormatter("#,###,###,###,##0.00");
			  cell.getViewerRow().setText(element.getMetadata().getMetadataIndex(IMPOBLNRETT_VIDEO),
					  formatter.format(element.get(element.getMetadata().getMetadataIndex(IMPOBLNRETT_VIDEO))));
		  }
	  }
	 }

	 /**
	  * Rows of the analysis can never be deleted from this view.
	  */
	 @Override
	protected boolean isDeletable() {
		return false;
	}

	@Override
	public AbstractExtensionProvider getProvider() {
		return provider;
	}

	/**
	 * Delegates to readOnly, which queries the database again on every call.
	 */
	@Override
	protected boolean isReadOnly() {
		if (readOnly())
			return true;
		return false;
	}

	/**
	 * Unregisters the observer that createPartControl registered.
	 */
	@Override
	public void dispose() {
		EventManager.removeObserver(this);
		super.dispose();
	}

	// Controlla se il sistema è chiuso
	private static boolean readOnly() {
		// Sets the static squaringSignal and infoBalance as a side effect. Any SQL failure counts
		// as read-only. editable() calls this only after its cheaper checks pass, so a database
		// read happens for every DT cell that is checked.
		try {
			squaringSignal = EnterpriseCrisisUtils.squaringSignal(analisysProg);
		} catch (SQLException e) {
			log.error("Errore in verifica quadratura in apertura bilancio per progressivo analisi: " + analisysProg);
			return true;
		}
		infoBalance = EnterpriseCrisisUtils.getInfoAnalisys(analisysProg);
		// se la mia quadratura ritorna 0 (analisi quindi quadrata) ma l'analisi di bilancio
		// è ancora aperta:
		BigDecimal quadratureAmountWithRect = squaringSignal.getQuadratureAmountWithRect();
		if (quadratureAmountWithRect.compareTo(BigDecimal.ZERO) != 0) {
			// Signs are ignored on both sides: an amount of 500 with a prior-year profit of -500
			// gives 500 - 500 = 0.
			quadratureAmountWithRect = quadratureAmountWithRect.abs().subtract(EnterpriseCrisisUtils.getProfitPastYear(new BigDecimal(analisysDate)).abs());
		}
		// The view is editable only when the adjusted amount is zero, BLNCHIU is not "S", and
		// isFunctionDisabled is false.
		if (quadratureAmountWithRect.compareTo(BigDecimal.ZERO) == 0 && !infoBalance.get("BLNCHIU").toString().equals("S")
				&& !EnterpriseCrisisUtils.isFunctionDisabled())
			return false;
		return true;
	}

	/**
	 * Returns no mapped editor; defineMetadata registers the two editors directly.
	 */
	@Override
	protected EditingSupport getMapEditingSupport(GridTableViewer viewer, int idxCol,
			AbstractExtensionProvider abstractExtensionProvider) {
		return null;
	}

	@Override
	protected WithDescription getMappingDescription(String val) {
		return null;
	}
	
	/**
	 * Reloads the grid and refreshes the dividends, squaring and profit fields.
	 */
	@Override
	protected void ricarica() {	
		// setDirty() is used as a test. When it is true, the user must confirm before pending
		// edits are dropped; otherwise the grid is not reloaded, but the header fields below are
		// still refreshed.
		if (((EnterpriseCrisisBudgetManagementProvider) provider).setDirty()) {
			//apri il messaggio
			int msg = UIUtils.showReloadMessageBox(getViewViewer().getGrid().getShell());
			if (msg == SWT.OK) {
				((EnterpriseCrisisBudgetManagementProvider) provider).dirtyRec.clear();
				GridWrapper.get(getViewViewer()).reload();				
				getViewViewer().getGrid().setSelection(0);
			}
		}
		else {
			GridWrapper.get(getViewViewer()).reload();
			getViewViewer().getGrid().setSelection(0);
		}
		infoBalance = EnterpriseCrisisUtils.getInfoAnalisys(analisysProg);
		
		// DIVESRZ must hold a numeric string, since it is parsed as a BigDecimal.
		labelimportdividendi.setValue(new BigDecimal(infoBalance.get("DIVESRZ").toString()));

		// A failed squaring query is only logged, and the field keeps its previous value.
		try {
			squaringSignal = EnterpriseCrisisUtils.squaringSignal(analisysProg);
			squadraturaTxt.setValue(squaringSignal.getQuadratureAmountWithRect());
		} catch (SQLException e1) {
			log.error("Errore in verifica quadratura in apertura bilancio per progressivo analisi: " + analisysProg + "per testatina");
		}
		
		ArrayList<SimpleRecord> records = ((EnterpriseCrisisBudgetManagementProvider) provider).data2;
		// The profit field takes IMPOBLNRETT from entry 930, matched by compareTo, so scale does
		// not matter. If data2 has no 930 row, the field keeps its old value.
		Optional<SimpleRecord> importUtile = records.stream().filter(x -> x.getBigDecimal(CODVOCE).
				compareTo(BigDecimal.valueOf(930)) == 0).findFirst();

		if(importUtile.isPresent()) {
			utileTxt.setValue(importUtile.get().getBigDecimal(IMPOBLNRETT));
		}
		
		getViewViewer().getGrid().setSelection(0);
	}
	
	@Override
	public int promptToSaveOnClose() {
		// Every answer other than YES discards the pending edits, except a refused save, which
		// cancels the close and keeps them.
		int msg = save();
		if(msg != ISaveablePart2.YES && msg != ISaveablePart2.CANCEL) {
			((EnterpriseCrisisBudgetManagementProvider) provider).dirtyRec.clear();
		}
		return msg;
	}

	/**
	 * Maps the yes/no dialog to ISaveablePart2 codes. A clean content provider returns DEFAULT
	 * with no prompt; NO returns NO; any other dialog result returns DEFAULT.
	 */
	private int save() {
		// This is the provider that filterApply installed on the viewer.
		AbstractExtensionProvider cp = (AbstractExtensionProvider) getViewViewer().getContentProvider();
		if (cp.isDirty()) {
			MessageBox mb = new MessageBox(getViewViewer().getControl().getShell(), SWT.YES | SWT.NO);
			mb.setText(getTitle());
			mb.setMessage(Messages.ilcontenutoestatomodificato);
			switch (mb.open()) {
			// If checkData fails, the close is cancelled so the edits are kept.
			case SWT.YES:
				if (checkData()) {
					return ISaveablePart2.YES;
				}
				return ISaveablePart2.CANCEL;
			case SWT.NO:
				return ISaveablePart2.NO;
			default:
				return ISaveablePart2.DEFAULT;
			}
		}
		return ISaveablePart2.DEFAULT;
	}
	
	// recalc filter on stato schema
	private void recalcStateFilter() {
		// Collects the schema code of each selected button; with radio buttons that is normally
		// exactly one.
		ArrayList<String> filterAdvanced = new ArrayList<String>();
		for (int i = 0; i < radioButtonArray.length; i++) {
			if (radioButtonArray[i].getSelection()) {
				filterAdvanced.add(orderedValues[i]);
			}
		}

		provider.addFilter(new GenericsContentProvider.ColumnFilter(TPSCHEMA, FilterOperator.EqualTo, filterAdvanced.toArray()));
		// The reload runs on the UI thread under a busy cursor.
		BusyIndicator.showWhile(getViewViewer().getGrid().getDisplay(), new Runnable() {
			public void run() {
				GridWrapper.get(getViewViewer()).reload();
				getViewViewer().getGrid().setSelection(0);
			}
		});
	}
	
	/**
	 * The filter is added and the grid reloaded before the content provider is set again; the
	 * trackers are then reapplied and the grid scrolls to the top.
	 */
	protected void filterApply() {
		recalcStateFilter();
		getViewViewer().setContentProvider(provider);
		GridWrapper.get(getViewViewer()).getTrackerManager().applyTrackers();
		getViewViewer().getGrid().setTopIndex(0);
	}
	
	
	@Override
	protected boolean checkData() {
		// Starts from an empty list on each call, so totals from an earlier check never carry
		// over.
		listTotal = new ArrayList<BalanceInfo>();
		// Controlla se è stata inserita una nota e che l'importo non sia 0
		// Controlla se è stato inserito un importo e che la nota non sia vuota
		for (SimpleRecord record : ((EnterpriseCrisisBudgetManagementProvider) provider).dirtyRec) {
			// A pending edit with a non-empty note needs a nonzero amount: a note with an amount
			// of 0.00 stops the save.
			if (record.get(NOTARETT) != null && !record.get(NOTARETT).toString().equals("")) {
				if ((record.get(IMPORETT) == null || new BigDecimal(record.get(IMPORETT).toString())
						.compareTo(BigDecimal.ZERO) == 0)) {
					MessageDialog.openError(getViewViewer().getControl().getShell(), getTitle(),
							Messages.msginserimentonotaconimportovuoto);
					return false;
				}
			} // Fine controllo
		}
		
		// One BalanceInfo per data2 row. Its first argument is IMPOBLNRETT, or zero for entries
		// that calculateTotals derives.
		List<SimpleRecord> records = ((EnterpriseCrisisBudgetManagementProvider) provider).data2;
		for (SimpleRecord srecord : records) {
			if(CALCULATE_ENTRY_TOTAL_LIST.contains(srecord.getBigDecimal(CODVOCE))) {
				listTotal.add(new BalanceInfo(BigDecimal.ZERO, srecord.getBigDecimal(CODVOCE),
						srecord.getBigDecimal(VOCETOT), srecord.getString(TPRIGA)));
			} else {
				listTotal.add(new BalanceInfo(srecord.getBigDecimal(IMPOBLNRETT), srecord.getBigDecimal(CODVOCE), 
						srecord.getBigDecimal(VOCETOT), srecord.getString(TPRIGA))); 
			}
		}
		
		// Adds each pending IMPORETT to the matching entry. Every dirty record's CODVOCE must
		// exist in data2, or get() throws NoSuchElementException.
		for(SimpleRecord modify : ((EnterpriseCrisisBudgetManagementProvider) provider).dirtyRec) {	
			// aggiunge l'importo rettifica alla voce modificata
			BalanceInfo list = listTotal.stream().filter(x -> x.getEntryCode().
					compareTo(modify.getBigDecimal(CODVOCE)) == 0).findFirst().get();
			
			list.setRectifiesAmount(list.getRectifiesAmount().add(modify.getBigDecimal(IMPORETT)));
		}
		
		// A single pass in data2 order. A TO entry outside the derived list is reset and set to
		// the sum of entries whose total code equals its code: children at 20 and -5 give 15. Each
		// total sees its children as they stand at that point, so data2 order matters.
		for(BalanceInfo list : listTotal) {
			if(list.getTipoRiga().equals("TO") && (!CALCULATE_ENTRY_TOTAL_LIST.contains(list.getEntryCode()))) {
				list.setRectifiesAmount(BigDecimal.ZERO);
				List<BalanceInfo> totalVoce = listTotal.stream().filter(x -> x.getTotalCode() != null 
						&& x.getTotalCode().compareTo(list.getEntryCode()) == 0).collect(Collectors.toList());
				for(BalanceInfo voceTotal : totalVoce) {
					list.setRectifiesAmount(list.getRectifiesAmount().add(voceTotal.getRectifiesAmount()));
				}
			}
			
			else if(CALCULATE_ENTRY_TOTAL_LIST.contains(list.getEntryCode())) {
				// Derived entries read other entries' amounts, so those entries must come earlier
				// in data2 to be final.
				calculateTotals(listTotal, list);
			}
			
			// Entry 2330 takes the amount of entry 930; 2330 must exist in data2.
			if(list.getEntryCode().compareTo(BigDecimal.valueOf(930)) == 0) {
				BalanceInfo voce2330 = listTotal.stream().filter(x -> x.getEntryCode().
						compareTo(BigDecimal.valueOf(2330)) == 0).findFirst().get();
				voce2330.setRectifiesAmount(list.getRectifiesAmount());
			}
		}
		
		// CONTROLLA LA QUADRATURA
		// Se è in squadratura avvisa l'utente e li impedisce di salvare
		QuadratureBalance squaringSignal = squaringSignal();
		if (squaringSignal.getQuadratureAmountWithRect().compareTo(BigDecimal.ZERO) != 0) {
			MessageDialog.openError(getViewViewer().getControl().getShell(), getTitle(),
					Messages.msglerettifichedevonoessereinquadratura);
			return false;
		} // fine controllo
		return true;
	}
	
	/**
	 * Returns the rectified amount of entry 3070 minus that of entry 2080, with zero as the first
	 * value. With both at 1,000 the result is 0, which checkData accepts. listTotal must already
	 * contain both entries.
	 */
	public static QuadratureBalance squaringSignal() {
		BalanceInfo totPassive = null, totAssets = null;
		totPassive = listTotal.stream()
				.filter(x -> x.getEntryCode().compareTo(BigDecimal.valueOf(3070)) == 0).findFirst().get();
		totAssets = listTotal.stream().filter(x -> x.getEntryCode().compareTo(BigDecimal.valueOf(2080)) == 0).findFirst()
				.get();
		
		return new QuadratureBalance(BigDecimal.ZERO,
			totPassive.getRectifiesAmount().subtract(totAssets.getRectifiesAmount()));
	}
	
	/**
	 * True only for DT rows while show-rectified is off and the analysis is editable.
	 * Short-circuit evaluation queries readOnly only when the first two conditions hold.
	 */
	public static boolean editable(ColumnMetadata columnMetadata, SimpleRecord sr) {
		if (!isShowRectifiedActionChecked && sr.get(TPRIGA).equals("DT") &&
				(readOnly() == false))
			return true;
		return false;
	}
	
	/**
	 * Sets elem's rectified amount from fixed entries: 340 is 110 minus 330, so amounts of 50 and
	 * 20 give 30. 860 sums 340, 690 and 850, and 930 is 860 minus 920. Any other code gives zero.
	 * The code must be a whole number for Integer.valueOf to parse it.
	 */
	public static void calculateTotals(List<BalanceInfo> balanceAmountList, BalanceInfo elem) {
		BigDecimal imporett = BigDecimal.ZERO;
		switch (Integer.valueOf(elem.getEntryCode().toString())) {
		case 340:
			imporett = imporett.add(balanceAmountList.stream().filter(x->x.getEntryCode().
					compareTo(BigDecimal.valueOf(110)) == 0).findFirst().get().getRectifiesAmount());
			imporett = imporett.subtract(balanceAmountList.stream().filter(x->x.getEntryCode().
					compareTo(BigDecimal.valueOf(330)) == 0).findFirst().get().getRectifiesAmount());
			break;
		case 690:
			imporett = imporett.add(balanceAmountList.stream().filter(x->x.getEntryCode().
					compareTo(BigDecimal.valueOf(420)) == 0).findFirst().get().getRectifiesAmount());
			imporett = imporett.add(balanceAmountList.stream().filter(x->x.getEntryCode().
					compareTo(BigDecimal.valueOf(600)) == 0).findFirst().get().getRectifiesAmount());
			imporett = imporett.add(balanceAmountList.stream().filter(x->x.getEntryCode().
					compareTo(BigDecimal.valueOf(680)) == 0).findFirst().get().getRectifiesAmount());
			imporett = imporett.subtract(balanceAmountList.stream().filter(x->x.getEntryCode().
					compareTo(BigDecimal.valueOf(670)) == 0).findFirst().get().getRectifiesAmount());
			break;
		case 850:
			imporett = imporett.add(balanceAmountList.stream().filter(x->x.getEntryCode().
					compareTo(BigDecimal.valueOf(770)) == 0).findFirst().get().getRectifiesAmount());
			imporett = imporett.subtract(balanceAmountList.stream().filter(x->x.getEntryCode().
					compareTo(BigDecimal.valueOf(840)) == 0).findFirst().get().getRectifiesAmount());
			break;
		case 860:
			imporett = imporett.add(balanceAmountList.stream().filter(x->x.getEntryCode().
					compareTo(BigDecimal.valueOf(340)) == 0).findFirst().get().getRectifiesAmount());
			imporett = imporett.add(balanceAmountList.stream().filter(x->x.getEntryCode().
					compareTo(BigDecimal.valueOf(690)) == 0).findFirst().get().getRectifiesAmount());
			imporett = imporett.add(balanceAmountList.stream().filter(x->x.getEntryCode().
					compareTo(BigDecimal.valueOf(850)) == 0).findFirst().get().getRectifiesAmount());
			break;
		case 920:
			imporett = imporett.add(balanceAmountList.stream().filter(x->x.getEntryCode().
					compareTo(BigDecimal.valueOf(880)) == 0).findFirst().get().getRectifiesAmount());
			imporett = imporett.add(balanceAmountList.stream().filter(x->x.getEntryCode().
					compareTo(BigDecimal.valueOf(890)) == 0).findFirst().get().getRectifiesAmount());
			imporett = imporett.add(balanceAmountList.stream().filter(x->x.getEntryCode().
					compareTo(BigDecimal.valueOf(900)) == 0).findFirst().get().getRectifiesAmount());
			imporett = imporett.subtract(balanceAmountList.stream().filter(x->x.getEntryCode().
					compareTo(BigDecimal.valueOf(910)) == 0).findFirst().get().getRectifiesAmount());
			break;
		case 930:
			imporett = imporett.add(balanceAmountList.stream().filter(x->x.getEntryCode().
					compareTo(BigDecimal.valueOf(860)) == 0).findFirst().get().getRectifiesAmount());
			imporett = imporett.subtract(balanceAmountList.stream().filter(x->x.getEntryCode().
					compareTo(BigDecimal.valueOf(920)) == 0).findFirst().get().getRectifiesAmount());
			break;
		}
		elem.setRectifiesAmount(imporett);
	}
	
	 @Override
	 public void doSave(IProgressMonitor monitor) {			
		 // Mantengo i filtri dopo l'update
		 ArrayList<String> filterAdvanced = new ArrayList<String>();
		 // The loop ignores the selection, so filterAdvanced always holds both CE and SP.
		 for (int i = 0; i < radioButtonArray.length; i++) {
			 filterAdvanced.add(orderedValues[i]);
			}
		 
		 // Delegates the save to super only when there are pending edits; the filters are rebuilt
		 // and the data reloaded either way.
		 if (!((EnterpriseCrisisBudgetManagementProvider) provider).dirtyRec.isEmpty()) {
			super.doSave(monitor);
		 }			 
		 // Drops all filters and sets an InSet filter on both schemas; after ricarica,
		 // recalcStateFilter adds the filter for the selected button again.
		 provider.removeAllFilters();
		 GridWrapper.get(getViewViewer()).getTrackerManager().refreshTracker();
		 provider.addFilter(new GenericsContentProvider.ColumnFilter(TPSCHEMA, FilterOperator.InSet, filterAdvanced.toArray()));
		 ricarica();
		 recalcStateFilter();	
	 }
	 
	/**
	 * Marks analysis analisysProg as closed: BLNCHIU becomes "S", with the upper-cased current
	 * user and a numeric timestamp. Any SQL failure is rethrown as an SQLException whose message
	 * includes the statement text.
	 */
	private void updateAnalysisClose() throws SQLException {
		String analysisUpdate = "UPDATE " + SqlLibrary.getInstance().getFileLibraryName("CRDIA00F")
				+ " SET BLNCHIU = ?, UTENBLN = ? , DTORABLN = ? " + " WHERE PROGRIGA = ?";
		try (PreparedStatement statement = StatementFactory.newPreparedStatement(analysisUpdate);) {
			String currentUser = ConnectionFactory.getInstance().getDefaultConnection().getCurrentUser().toUpperCase();
			DateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSSSS");
			String date = "0";
			try {
				// The current time is parsed back through df and reformatted as yyyyMMddHHmmss
				// so the timestamp can be stored as a number. If parsing fails, the stored
				// timestamp is 0.
				date = formatter.format(df.parse(df.format(new Date())));
			} catch (ParseException e) {
				date = "0";
			}
			statement.setString(1, "S");
			statement.setString(2, currentUser);
			// The timestamp is 0 when parsing failed, otherwise its fourteen digits.
			statement.setBigDecimal(3, new BigDecimal(date));
			statement.setBigDecimal(4, analisysProg);
			statement.executeUpdate();
		} catch (SQLException e) {
			throw new SQLException("Errore in aggiornamento file CRDIA00F per chiusura bilancio : " + e
					+ ", causata da " + analysisUpdate);
		}
	}
	
	/**
	 * Must run before the view is instantiated. anlDate must be non-null and either empty or in
	 * yyyyMMdd form, because defineMetadata slices it.
	 */
	public static void setValLoadData(BigDecimal anlProg, String anlDate) {
		analisysProg = anlProg;
		analisysDate = anlDate;
	}
	
	/**
	 * Opens the dividends dialog and reloads on OK; any exception is only logged. Enabled only
	 * when readOnly is false.
	 */
	class DividendsAction extends Action {
		public DividendsAction() {
			super();
			setId("new");
			setImageDescriptor(Images.getDescriptor("icons/add.png"));
			setToolTipText(Messages.dividendi);
		}

		public void run() {
			try {
			    EnterpriseCrisisBudgetDividendsDialog newDialog = new EnterpriseCrisisBudgetDividendsDialog(
						Display.getCurrent().getActiveShell(), analisysProg);
				int ok = newDialog.open();
				if (ok == Dialog.OK) {
					ricarica();
				}
			} catch (Exception e) {
				log.error("Errore in apertura dialogo inserimento dividendi");
			}
		}

		@Override
		public boolean isEnabled() {
			return !readOnly();
		}
	}
	
	/**
	 * Opens the detail dialog with entry code zero, whereas the popup item passes the selected
	 * row's CODVOCE; reloads on OK.
	 */
	class BalanceDetailAction extends Action {
		public BalanceDetailAction() {
			super();
			setId("detail");
			setImageDescriptor(Images.getDescriptor("icons/details_view.gif"));
			setToolTipText(Messages.dettagliorettifiche);
		}

		public void run() {
			EnterpriseCrisisBudgetDetailDialog historyDialog = new EnterpriseCrisisBudgetDetailDialog(
					Display.getCurrent().getActiveShell(), analisysProg, BigDecimal.ZERO);

			int ok = historyDialog.open();
			if (ok == Dialog.OK) {
				ricarica();
			}
		}
	}
	
	/**
	 * Hands the current analysis to FinancialStatementPdfJob through schedule().
	 */
	class BalanceExportAction extends Action {

		public BalanceExportAction() {
			super();
			setId("balanceExport");
			setImageDescriptor(Images.getDescriptor("icons/pdfIcon.png"));
			setToolTipText(Messages.esportabilancioinpdf);
		}

		public void run() {
			
			FinancialStatementPdfJob financialStatementPdfJob = new FinancialStatementPdfJob(analisysProg);
			financialStatementPdfJob.schedule();
		}
	}

	class CloseAction extends Action {
		public CloseAction() {
			super();
			setId("budgetClose");
			setImageDescriptor(Images.getDescriptor("icons/lock_closed.png"));
			setToolTipText(Messages.chiusurabilancio);
		}

		/**
		 * Pending edits are dropped after confirmation; refusing stops the close. Then, if the
		 * user confirms, the index calculation runs first, followed by the database update, the
		 * hiding of the view and the refresh event. A failure at any step is logged and shown, and
		 * later steps do not run.
		 */
		public void run() {
			if (((EnterpriseCrisisBudgetManagementProvider) provider).setDirty()) {
				int msg = UIUtils.showReloadMessageBox(getViewViewer().getGrid().getShell());
				if (msg != SWT.OK)
					return;
				((EnterpriseCrisisBudgetManagementProvider) provider).dirtyRec.clear();
				GridWrapper.get(getViewViewer()).reload();
				getViewViewer().getGrid().setSelection(0);
			}
			try {
				if (MessageDialog.openQuestion(getViewViewer().getControl().getShell(), getTitle(),
						Messages.msgchiusurabilancio)) {
					// Se chiudo il bilancio faccio partire automaticamente
					// il calcolo indici
					EnterpriseCrisisIndexCalculationView.getInstance()
							.calculationIndex(new BigDecimal(infoBalance.get("DIVESRZ").toString()), analisysProg);
					updateAnalysisClose();
					IWorkbenchPage wp = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
					IViewPart view = wp.findView(ID);
					wp.hideView(view);
					// In caso si chiuda la view devo avvisare la CHECK LIST
					// per ricaricare il dati
					Annotations.EnterpriseCrisisCheckListRefreshEvent refreshEvent = new Annotations.EnterpriseCrisisCheckListRefreshEvent();
					event.fire(refreshEvent);
				}
			} catch (Exception e) {
				log.error(e.getMessage());
				MessageDialog.openError(getViewViewer().getControl().getShell(), getTitle(), e.getMessage());
			}
		}

		@Override
		public boolean isEnabled() {
			// Uses the same database check as the editing rules, so the close action is disabled
			// on a closed or unbalanced analysis.
			return !isReadOnly();
		}
	}
	
	class ShowRectifiedAction extends Action {
		public ShowRectifiedAction() {
			super(Messages.visualizzavocirettificate, Action.AS_CHECK_BOX);
			setId("showRectified");
			setImageDescriptor(Images.getDescriptor("icons/text_edit.png"));
			setToolTipText(Messages.visualizzavocirettificate);
		}

		/**
		 * Stores the check state for the static editable(), which blocks all editing while it is
		 * checked, passes it to the provider's filter, and reloads.
		 */
		public void run() {
			isShowRectifiedActionChecked = isChecked();
			((EnterpriseCrisisBudgetManagementProvider) provider).setFilterRectified(isShowRectifiedActionChecked);
			ricarica();
		}

		public boolean isEnabled() {
			return true;
		}
	}
	
	 
	// EditingSupport testuale che legge i valori dalle modifiche non ancora salvate
	private static class NumberEditingSupport extends EditingSupport {

		/**
		 * Index of the edited column in the record metadata, as found in defineMetadata.
		 */
		private int idxCol;
		private int textLimit;
		private AbstractExtensionProvider provider;
		TextCellEditor tce;
		private boolean isNumeric;

		public NumberEditingSupport(GridTableViewer viewer, int idxCol, int textLimit,
				AbstractExtensionProvider abstractExtensionProvider, boolean isNumeric) {
			super(viewer);
			this.idxCol = idxCol;
			this.textLimit = textLimit;
			this.provider = abstractExtensionProvider;
			this.isNumeric = isNumeric;
			this.tce = new TextCellEditor(viewer.getGrid(), SWT.NONE);
		}

		@Override
		protected void setValue(Object element, Object value) {
			// The viewer must pass a SimpleRecord and a String value.
			Assert.isTrue(element instanceof SimpleRecord && value instanceof String);
			// controllo quando inserisco 
			if(isNumeric) {
				// A comma becomes a decimal point: "12,345" becomes "12.345" and is stored as
				// 12.35 with HALF_UP. Input that still fails to parse, such as "1.234,5", is only
				// logged and leaves the value unchanged.
				value = value.toString().replace(",", ".");
				if(((String) value).isEmpty())
					this.provider.setValue(idxCol, (SimpleRecord) element, BigDecimal.ZERO.setScale(2,  RoundingMode.HALF_UP));
				else {
					try {
						BigDecimal val = new BigDecimal((String) value);
						// Zero keeps its parsed scale, so "0" is stored as 0, while an empty entry
						// is stored as 0.00.
						if (val.compareTo(BigDecimal.ZERO) != 0)
							val = val.setScale(2,  RoundingMode.HALF_UP);
						
						this.provider.setValue(idxCol, (SimpleRecord) element, val);
					} catch (Exception e) {
						log.error("Errore in set value");
					}
				}
			} else
				this.provider.setValue(idxCol, (SimpleRecord) element, value);

			// Refreshes the row so that the pending value is painted.
			getViewer().update(element, null);
		}

		@Override
		protected Object getValue(Object element) {
			Assert.isTrue(element instanceof SimpleRecord);
			SimpleRecord record = (SimpleRecord) element;
			
			// Returns the pending value when there is one; if several dirty records share the
			// code, the last one wins.
			for (SimpleRecord item : ((EnterpriseCrisisBudgetManagementProvider) provider).dirtyRec) {
				if (item.get(CODVOCE).equals(record.get(CODVOCE))) {
					record = item;
				}
			}
			return record.get(this.idxCol).toString();
		}

		/**
		 * One TextCellEditor is reused for every cell, and its text limit is set again on each
		 * edit.
		 */
		@Override
		protected CellEditor getCellEditor(Object element) {
			((Text) this.tce.getControl()).setTextLimit(this.textLimit);
		
			return tce;
		}

		@Override
		protected boolean canEdit(Object element) {
			
			SimpleRecord sr = (SimpleRecord) element;

			// Delegates to the static editable(), so readOnly is queried again for each DT cell.
			return editable(sr.getMetadata().get(idxCol), sr);
		}
	}
	
}
