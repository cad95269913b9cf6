/*
 * Shows a two-column checklist of the steps of one analysis and, on double-click, opens the
 * matching view or starts the matching job. setFilter stores the analysis number and a close flag
 * in static fields. setRefresh then reads the analysis info map and several tables for that number
 * and recomputes an image, a tooltip and a status text for each row into static fields. It then
 * resets the table input so both label providers read the new values. A refresh runs when the part
 * is created, when the refresh event arrives through EventManager, and after every double-click
 * except balance import. Each refresh creates new images and disposes the replaced ones once the
 * table has its new input.
 */
package it.smi.adex.views.enterprisecrisis;

import it.smi.adex.Images;
import it.smi.adex.Messages;
import it.smi.adex.enums.DscrSchemaEnum;
import it.smi.adex.enums.EnterpriseCrisisChecklistElement;
import it.smi.adex.enums.EnterpriseCrisisIndexEnum;
import it.smi.adex.enums.EnterpriseCrisisTaxDebtsEnum;
import it.smi.adex.installation.galileoversions.AbstractInstaller;
import it.smi.adex.jobs.EnterpriseCrisisCreateReportPdfJob;
import it.smi.adex.utils.Annotations;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.adex.utils.enterprisecrisis.CheckBalanceImport;
import it.smi.adex.utils.enterprisecrisis.CheckDegreeOfRisk;
import it.smi.adex.utils.enterprisecrisis.EnterpriseCrisisUtils;
import it.smi.adex.utils.enterprisecrisis.ReclassifiedUpdate;
import it.smi.palmax.event.EventManager;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.event.Observes;

import org.apache.log4j.Logger;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

/**
 * 
 * EnterpriseCrisisChecklistView
 *  "Gestione crisi d'impresa" Checklist View
 *  
 */
public class EnterpriseCrisisChecklistView extends ViewPart {

	// Images
	private static Image imageBalanceImport;
	/**
	 * Stays null when no balance has been imported, so the balance management row then shows no
	 * icon.
	 */
	private static Image imageBalanceManagement;
	/**
	 * Reset to null at the start of every indexCalculation call, so it stays null when the info
	 * map is empty or the balance was never imported.
	 */
	private static Image imageIndexCaluclation;

	/**
	 * Before the first successful query this is null. When a later query throws SQLException, the
	 * catch block only logs, so the image from the previous refresh is kept.
	 */
	private static Image imageSupplierLatePayment;
	/**
	 * Follows the same rule as the supplier image: it is only replaced when the CRDID00F query
	 * succeeds.
	 */
	private static Image imageEmployeesLatePayment;
	/**
	 * Follows the same rule as the supplier image: it is only replaced when the CRDIE00F query
	 * succeeds.
	 */
	private static Image imageExhibits;
	/**
	 * Set on every refresh: the placeholder when no tax debt info exists, otherwise NO, OK or
	 * error according to the four debt alerts.
	 */
	private static Image imageTaxDebts;
	/**
	 * Left unchanged when the DSCR flags match none of the three branches in setImageEntryDSCR,
	 * for example DSCRIMPORT empty while DSCRCHIU is "S".
	 */
	private static Image imageDscr;
	/**
	 * Set on every refresh, including the SQLException path, which falls back to the placeholder
	 * icon.
	 */
	private static Image imageBusinessContinuitySurvey;
	/**
	 * Always the PDF icon; recreated on each refresh like the others, so the old one is disposed.
	 */
	private static Image imageCreateReport;
	/**
	 * Only non-null while STATOANL equals CONCLUSA.
	 */
	private static Image imageAnalysisClosing;	
	
	// Tooltips
	private static String tooltipBalanceImport;
	/**
	 * Each tooltip is assigned in the same branch as the image of its row, so the icon and its
	 * explanation always change together.
	 */
	private static String tooltipBalanceManagement;
	private static String tooltipIndexCaluclation;

	/**
	 * A null tooltip leaves the row without a tooltip. This happens for create report, and for
	 * analysis closing while the analysis is not concluded.
	 */
	private static String tooltipSupplierLatePayment;
	private static String tooltipEmployeesLatePayment;
	private static String tooltipExhibits;
	private static String tooltipTaxDebts;
	private static String tooltipDscr;
	private static String tooltipBusinessContinuitySurvey;
	private static String tooltipCreateReport;
	private static String tooltipAnalysisClosing;
	
	/**
	 * Texts for the second column. They stay empty unless a step is closed, or, for index
	 * calculation, unless the simulation label is shown.
	 */
	private static String txtBalanceManagement;
	private static String txtBusinessContinuitySurvey;
	private static String txtDscr;
	private static String txtIndexCaluclation;

	/**
	 * Analysis number bound into every query here and passed to each view or job opened from the
	 * checklist. Only setFilter writes it.
	 */
	private static BigDecimal progAnalisi;
	/**
	 * Read by observerEvents as a Boolean. When true, the perspective is reset before the refresh.
	 */
	private static Boolean closeView;

	// Check if balance management function could open (control balance management and balance management)
	private static boolean canOpenBalanceManagement = false;
	/**
	 * Starts true and is recomputed on every refresh; the double-click checks start from it
	 * before a balance import.
	 */
	private static boolean canExecBalanceImport = true;

	/**
	 * Info row of the analysis, reloaded first in every setRefresh. The keys read here are
	 * BLNIMPORT, BLNCHIU, DSCRIMPORT, DSCRCHIU, QSTCHIU, STATOANL and DATAANL. An empty map
	 * disables every double-click action.
	 */
	private static Map<String,String> analisysInfoMap;
	/**
	 * Filled by taxDebts during a refresh and read again by the TAX_DEBTS double-click to warn
	 * when it is null or empty.
	 */
	private static Map<String,Object> analisysTaxDebtsMap;
	
	private static final Logger LOG = Logger.getLogger(EnterpriseCrisisChecklistView.class);
	public static final String ID = "it.smi.adex.v.EnterpriseCrisisChecklist"; 
	/**
	 * Static because the static setRefresh must reach it. Each createPartControl call replaces it,
	 * so a refresh always targets the most recently created table.
	 */
	private static TableViewer viewer;
	
	private static final String CRDIR00F = "CRDIR00F";
	private static final String CRDIQ00F = "CRDIQ00F";
	/**
	 * Row counts on this table, together with the CRDIF00F, CRDID00F and CRDIE00F tables, decide
	 * whether closing is allowed and whether the report runs on complete data.
	 */
	private static final String CRDIX00F = "CRDIX00F";
	private static final String WHERE_ADD = " WHERE PROGANL = ";
	/**
	 * STATOANL value that marks the analysis as concluded. It turns on the closing tick and makes
	 * the closing and degree-of-risk steps skip their work.
	 */
	private static final String CONCLUSA = "CS"; 

	/**
	 * Builds the table, wires events, tooltips, toolbar and double-click, then runs the first
	 * refresh. The refresh has to come last because the label providers only read the static
	 * fields it fills.
	 */
	public void createPartControl(final Composite parent) {
		viewer= new TableViewer(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.BORDER);

		// Lets observerEvents receive the checklist refresh event. dispose removes the
		// registration again.
		EventManager.registerObserver(this);
		{
		// First column: step name from the enum, plus the icon and tooltip that the refresh
		// computed for that step.
		TableViewerColumn viewerColumn = new TableViewerColumn(viewer, SWT.NONE);
				TableColumn column = viewerColumn.getColumn();
				column.setWidth(350);
				viewerColumn.setLabelProvider(getLabelProvider());
		}
		{
			// Second column: only the status text, such as the closed or simulation label. Its
			// tooltips and images are always null.
			TableViewerColumn viewerColumnAlert = new TableViewerColumn(viewer, SWT.NONE);
					TableColumn columnAlert = viewerColumnAlert.getColumn();
					columnAlert.setWidth(150);
					viewerColumnAlert.setLabelProvider(getLabelProviderAlert());
			}
		
		Table table =  viewer.getTable();
		// The columns have no titles, so the header row is hidden.
		table.setHeaderVisible(false);
		table.setLinesVisible(true);

		viewer.setContentProvider(ArrayContentProvider.getInstance());
		// Every enum constant becomes a row, so the row order follows the declaration order of
		// EnterpriseCrisisChecklistElement.
		viewer.setInput(EnterpriseCrisisChecklistElement.values());
	
		// Without this, the getToolTipText overrides of the label providers would never be shown.
		ColumnViewerToolTipSupport.enableFor(viewer);
		// Publishes the table selection to the workbench site so other parts can listen to it.
		getSite().setSelectionProvider(viewer);

        // Adding viewParts in toolbar
        IToolBarManager tbm = getViewSite().getActionBars().getToolBarManager();
        // Toolbar button bound to this table viewer.
        tbm.add(new RefreshAction(viewer));
        
		// Adding listener to viewer
		addListeners(viewer);

		// Set refresh
		setRefresh();
		
	}	
	
	/**
	 * Unregisters the observer so refresh events stop reaching this view once it is closed.
	 */
	@Override
	public void dispose() {
		EventManager.removeObserver(this);
		super.dispose();
	}
	/**
	 * Called by EventManager for the checklist refresh event. When setFilter asked for closing,
	 * the perspective is reset first, then the rows are recomputed.
	 */
	public void observerEvents(@Observes @Annotations.EnterpriseCrisisCheckListRefresh final Annotations.EnterpriseCrisisCheckListRefreshEvent event){
		if(EnterpriseCrisisChecklistView.closeView){
			// Resets the perspective of the active workbench page before the refresh.
			PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().resetPerspective();
		}
		// Recomputes every row for the current analysis.
		setRefresh();
	} 
	
	/**
	 * Selects the analysis to show and whether refresh events should reset the perspective. Both
	 * values are static, so they must be set before the view is created or refreshed to make the
	 * queries target this analysis.
	 */
	public static void setFilter(final BigDecimal progId, final Boolean close){
		progAnalisi = progId;
		closeView = close;
	}
	
	/**
	 * Rebuilds all row states for progAnalisi. The info map is loaded first because most steps
	 * below read it. Balance import must also run before balance management, since a closed
	 * balance turns canExecBalanceImport back to false.
	 */
	public static void setRefresh(){
		// Snapshot of the current images, taken before each step replaces its field with a newly
		// created image.
		Image[] oldImages = currentImages();
		// Most steps below read this map, so it has to be reloaded before them.
		analisysInfoMap = EnterpriseCrisisUtils.getInfoAnalisys(progAnalisi);

		// Image calculation for balance import
		setImageEntryBalanceImport();

		// Image calculation for balance management
		setImageEntryBalanceManagement();

		// Image calcoulation for delay payment employees
		employeesLatePayment();

		// Image calcoulation for delay payment suppliers
		supplierLatePayment();

		// Image calcoulation for values exhibits
		exhibits();

		// Image calcoulation for tax debts
		taxDebts();

		// Image calcoulation for indices calculation
		indexCalculation();

		// Image calcoulation for business continuity survey
		setImageEntryBusinessContinuitySurvey();
		
		// Image calcoulation for analysis closing
		setImageEntryAnalisysClosing();
		
		// Depends on the DSCR flags of the info map and, once DSCR is closed, on the DSCR index
		// values.
		setImageEntryDSCR();
		
		// Always yields the PDF icon and no tooltip.
		setImageCreateReport();
		
		// Setting the same enum array again makes the viewer ask both label providers for the new
		// texts, images and tooltips.
		viewer.setInput(EnterpriseCrisisChecklistElement.values());
		// Runs after the new input is set, so the table no longer draws any image that gets
		// disposed here.
		disposeUnused(oldImages);
	}

	/**
	 * Lists every image field in one array, used both as the before-snapshot and as the in-use
	 * set.
	 */
	private static Image[] currentImages() {
		return new Image[] {imageBalanceImport, imageBalanceManagement, imageIndexCaluclation, imageSupplierLatePayment,
				imageEmployeesLatePayment, imageExhibits, imageTaxDebts, imageDscr, imageBusinessContinuitySurvey,
				imageCreateReport, imageAnalysisClosing};
	}

	/**
	 * Disposes each old image that no field still holds. Example: if DSCR left imageDscr
	 * unchanged, that image is in both arrays and survives, while the replaced balance import
	 * image is disposed. Null and already disposed images are skipped.
	 */
	private static void disposeUnused(final Image[] oldImages) {
		List<Image> inUse = Arrays.asList(currentImages());
		for (Image image : oldImages) {
			if (image != null && !inUse.contains(image) && !image.isDisposed()) {
				image.dispose();
			}
		}
	}
	
	/**
	 * Sets the balance import row and canExecBalanceImport from the CRDIR00F check and the
	 * BLNIMPORT flag.
	 */
	private static void setImageEntryBalanceImport() {
		try {			
			// Passes an empty condition, so this only checks that CRDIR00F holds a row at all, for
			// any analysis. Without one the import is blocked.
			if(!EnterpriseCrisisUtils.checkIfRecordPresent(CRDIR00F,"")){
				imageBalanceImport = Images.getDescriptor("icons/anomaly.gif").createImage();
				canExecBalanceImport = false;
				tooltipBalanceImport = Messages.tooltipimportazionebilanciomancafileconfigurazione;
			} else if (!analisysInfoMap.isEmpty() && analisysInfoMap.get("BLNIMPORT").equals("S")) {
				imageBalanceImport = Images.getDescriptor("icons/tick_green_big.gif").createImage();
				canExecBalanceImport = true;
				tooltipBalanceImport = Messages.tooltipimportazionebilancioconsuccesso;
			} else {
				// Nothing imported yet: the to-do icon, and import is allowed.
				imageBalanceImport = Images.getDescriptor("icons/smartmode_co.gif").createImage();
				canExecBalanceImport = true;
				tooltipBalanceImport = Messages.attivitadaeseguire;
			} 
		} catch (SQLException e) {
			LOG.error(e.getMessage());
			// A failed check is treated like a missing configuration: anomaly icon and import
			// blocked.
			imageBalanceImport = Images.getDescriptor("icons/anomaly.gif").createImage();
			canExecBalanceImport = false;
			tooltipBalanceImport = Messages.tooltipimportazionebilanciomancafileconfigurazione;	
		}
	}

	/**
	 * Chooses between three states: imported and still open, imported and closed, or not imported.
	 */
	private static void setImageEntryBalanceManagement() {
			// Imported ("S") with an empty BLNCHIU: management can open, and the to-do icon is
			// shown.
			if (!analisysInfoMap.isEmpty() && analisysInfoMap.get("BLNIMPORT").equals("S") && analisysInfoMap.get("BLNCHIU").equals("") ) {
			canOpenBalanceManagement = true;
			imageBalanceManagement = Images.getDescriptor("icons/smartmode_co.gif").createImage();
			tooltipBalanceManagement = Messages.tooltipgestionebilanciononchiuso;
			txtBalanceManagement = "";
		} else if (!analisysInfoMap.isEmpty() && analisysInfoMap.get("BLNIMPORT").equals("S") && analisysInfoMap.get("BLNCHIU").equals("S")) {
			imageBalanceManagement = Images.getDescriptor("icons/tick_green_big.gif").createImage();
			canOpenBalanceManagement = true;
			canExecBalanceImport = false;
			tooltipBalanceManagement = Messages.tooltipgestionebilanciochiuso;
			txtBalanceManagement = Messages.chiuso;
		} else {
			canOpenBalanceManagement = false;
			imageBalanceManagement = null;
			tooltipBalanceManagement = Messages.tooltipgestionebilanciomancaimportazione;
			txtBalanceManagement = "";
		}
	}
		
	/**
	 * Sets the DSCR row from DSCRIMPORT and DSCRCHIU. Only a closed DSCR compares the value with
	 * its threshold; combinations outside the three branches keep the previous row state.
	 */
	private static void setImageEntryDSCR() {
		// Neither imported nor closed: the activity is still to do.
		if (!analisysInfoMap.isEmpty() && analisysInfoMap.get("DSCRIMPORT").equals("") && analisysInfoMap.get("DSCRCHIU").equals("") ) {
			imageDscr = Images.getDescriptor("icons/smartmode_co.gif").createImage();
			tooltipDscr = Messages.attivitadaeseguire;
			txtDscr = "";
		} else if (!analisysInfoMap.isEmpty() && analisysInfoMap.get("DSCRIMPORT").equals("S") && analisysInfoMap.get("DSCRCHIU").equals("") ) {
			imageDscr = Images.getDescriptor("icons/smartmode_co.gif").createImage();
			tooltipDscr = Messages.tooltipdscrnonchiuso;
			txtDscr = "";
		} else if (!analisysInfoMap.isEmpty() && analisysInfoMap.get("DSCRIMPORT").equals("S") && analisysInfoMap.get("DSCRCHIU").equals("S")) {
			Map<String,BigDecimal> analisysIndexMap = EnterpriseCrisisUtils.infoIndexAnalisy(progAnalisi);
			if(!analisysIndexMap.isEmpty()) {
			// A zero denominator would make the ratio meaningless, so the notify icon is shown
			// instead of comparing.
			if (analisysIndexMap.get(EnterpriseCrisisIndexEnum.DSCR.getDenominatore()).compareTo(BigDecimal.ZERO) != 0) {
				// A value strictly below the threshold fails. Example: value 0.9 with threshold
				// 1.0 gives compareTo -1, so NO. Value 1.0 gives 0, so OK.
				if (analisysIndexMap.get(EnterpriseCrisisIndexEnum.DSCR.getValue()).compareTo(analisysIndexMap.get(EnterpriseCrisisIndexEnum.DSCR.getThreshold())) == -1) {
					imageDscr = Images.getDescriptor("icons/NO.png").createImage();
					tooltipDscr = Messages.tooltinonrispettalasoglia;
				} else { 
					imageDscr = Images.getDescriptor("icons/OK.png").createImage();
					tooltipDscr = Messages.tooltiprispettalasoglia;
				}
			} else {
				imageDscr = Images.getDescriptor("icons/notify.png").createImage();
				tooltipDscr = Messages.denominatoreazero;
			}
			} else {
				// Closed but no index rows yet: still shown as to-do.
				imageDscr = Images.getDescriptor("icons/smartmode_co.gif").createImage();
				tooltipDscr = Messages.attivitadaeseguire;
			}
			txtDscr = Messages.chiuso;
		}
	}

	/**
	 * Reads the first CRDID00F row of the analysis and grades the employee late-payment index
	 * against 50.
	 */
	private static void employeesLatePayment() {
		String rowsSelect = "SELECT * FROM " + SqlLibrary.getInstance().getFileLibraryName("CRDID00F") +  " WHERE PROGANL = ?" ;
	
		try {
			 try ( PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(rowsSelect)) {	
				 int i = 0;
				 ps.setBigDecimal(++i, progAnalisi);
				 try (ResultSet rs = ps.executeQuery()){	
					 if(rs.next()){
						 // A zero AMMRTB means there is nothing to divide by, whatever DBTRSCAD
						 // holds among zero or positive values. Example: DBTRSCAD 1200, AMMRTB 0
						 // gives the notify icon.
						 if ((rs.getBigDecimal("DBTRSCAD").compareTo(BigDecimal.ZERO) == 0 && rs.getBigDecimal("AMMRTB").compareTo(BigDecimal.ZERO) == 0) || 
							 (rs.getBigDecimal("DBTRSCAD").compareTo(BigDecimal.ZERO) > 0 && rs.getBigDecimal("AMMRTB").compareTo(BigDecimal.ZERO) == 0)) {
							 imageEmployeesLatePayment = Images.getDescriptor("icons/notify.png").createImage();
							 tooltipEmployeesLatePayment = Messages.denominatoreazero;
						 } else if ( rs.getBigDecimal("IDXRTDPAG").compareTo(new BigDecimal(50)) <= 0  ) { 
								imageEmployeesLatePayment = Images.getDescriptor("icons/OK.png").createImage();
								tooltipEmployeesLatePayment = Messages.tooltiprispettalasoglia;
						  } else { 
							imageEmployeesLatePayment = Images.getDescriptor("icons/NO.png").createImage();
							tooltipEmployeesLatePayment = Messages.tooltinonrispettalasoglia; 
						  }		
					} else {
						// No row for this analysis yet: to-do icon.
						imageEmployeesLatePayment = Images.getDescriptor("icons/smartmode_co.gif").createImage();
						tooltipEmployeesLatePayment = Messages.attivitadaeseguire;
					} 
				 } 
			}
		} catch (SQLException e) {
			// On failure only a log entry is written, so the row keeps its previous image and
			// tooltip.
			LOG.error("Errore in reperimento informazioni ritardo pagamento dipendenti per l'analisi con prog: " + progAnalisi + " da sql : " + rowsSelect + " causato da: " + e);
		}
	}		
	
	/**
	 * Reads the first CRDIF00F row of the analysis and grades the supplier late-payment index
	 * against 100.
	 */
	private static void supplierLatePayment() {
		String rowsSelect = "SELECT * FROM " + SqlLibrary.getInstance().getFileLibraryName("CRDIF00F") +  " WHERE PROGANL = ?" ;
	
		try {
			 try ( PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(rowsSelect)) {	
				 int i = 0;
				 ps.setBigDecimal(++i, progAnalisi);
				 try (ResultSet rs = ps.executeQuery()){	
					 if(rs.next()){	
						 // Overdue debt with zero non-overdue debt leaves no base for the index,
						 // so notify.
						 if ((rs.getBigDecimal("DBTFSCAD").compareTo(BigDecimal.ZERO) > 0 && rs.getBigDecimal("DBTFNSCAD").compareTo(BigDecimal.ZERO) == 0)) {
							 imageSupplierLatePayment = Images.getDescriptor("icons/notify.png").createImage();
							 tooltipSupplierLatePayment = Messages.denominatoreazero;
						 } else if ((rs.getBigDecimal("DBTFSCAD").compareTo(BigDecimal.ZERO) == 0 && rs.getBigDecimal("DBTFNSCAD").compareTo(BigDecimal.ZERO) == 0)
								 || rs.getBigDecimal("IDXRTDPAG").compareTo(new BigDecimal(100)) <= 0   ) { 
								imageSupplierLatePayment = Images.getDescriptor("icons/OK.png").createImage();
								tooltipSupplierLatePayment = Messages.tooltiprispettalasoglia;
						  } else { 
							imageSupplierLatePayment = Images.getDescriptor("icons/NO.png").createImage();
							tooltipSupplierLatePayment = Messages.tooltinonrispettalasoglia; 
						  }
					} else {
						imageSupplierLatePayment = Images.getDescriptor("icons/smartmode_co.gif").createImage();
						tooltipSupplierLatePayment = Messages.attivitadaeseguire;
					} 
				 } 
			}
		} catch (SQLException e) {
			LOG.error("Errore in reperimento informazioni ritardo pagamento dei fornitori per l'analisi con prog: " + progAnalisi + " da sql : " + rowsSelect + " causato da: " + e);
		}
	}
	
	/**
	 * Reads the first CRDIE00F row of the analysis and grades the overdue exposure percentage
	 * against 5.
	 */
	private static void exhibits() {
		String rowsSelect = "SELECT * FROM " + SqlLibrary.getInstance().getFileLibraryName("CRDIE00F") +  " WHERE PROGANL = ?" ;
		try {
			 try ( PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(rowsSelect)) {	
				 int i = 0;
				 ps.setBigDecimal(++i, progAnalisi);
				 try (ResultSet rs = ps.executeQuery()){	
					 if(rs.next()){
						 // Bank exposure with a zero total leaves no base for the percentage, so
						 // notify.
						 if ( rs.getBigDecimal("ESPCONBAN").compareTo(BigDecimal.ZERO) > 0  && rs.getBigDecimal("TOTESP").compareTo(BigDecimal.ZERO) == 0) {
							imageExhibits = Images.getDescriptor("icons/notify.png").createImage();
							tooltipExhibits = Messages.denominatoreazero;
						 } else if ( (rs.getBigDecimal("ESPCONBAN").compareTo(BigDecimal.ZERO) == 0 && rs.getBigDecimal("TOTESP").compareTo(BigDecimal.ZERO) == 0)  
								 || rs.getBigDecimal("PERESPSCA").compareTo(new BigDecimal(5)) < 0 ) { 
								imageExhibits = Images.getDescriptor("icons/OK.png").createImage();
								tooltipExhibits = Messages.tooltiprispettalasoglia;
						  } else { 
							imageExhibits = Images.getDescriptor("icons/NO.png").createImage();
							tooltipExhibits = Messages.tooltinonrispettalasoglia; 
						  }
					} else {
						imageExhibits = Images.getDescriptor("icons/smartmode_co.gif").createImage();
						tooltipExhibits = Messages.attivitadaeseguire;
					} 
				 } 
			}
		} catch (SQLException e) {
			LOG.error("Errore in reperimento informazioni esposizioni per l'analisi con prog: " + progAnalisi + " da sql : " + rowsSelect + " causato da: " + e);
		}
	}
	
	/**
	 * Grades the four debt kinds INPS, INAIL, ADE and RISCOSSIONE together.
	 */
	private static void taxDebts() {
		// getting tax debts info for the analysis
		analisysTaxDebtsMap = EnterpriseCrisisUtils.infoTaxDebtsAnalisy(progAnalisi);
			
		if (!analisysTaxDebtsMap.isEmpty()) {
			// All four in alert gives NO, none in alert gives OK (next branch), and any mix falls
			// to the error icon. Example: only ADE in alert gives error.
			if (EnterpriseCrisisUtils.isTaxDebtsAllert(EnterpriseCrisisTaxDebtsEnum.INPS, analisysTaxDebtsMap, null) 
				&& EnterpriseCrisisUtils.isTaxDebtsAllert(EnterpriseCrisisTaxDebtsEnum.INAIL, analisysTaxDebtsMap, null)
				&& EnterpriseCrisisUtils.isTaxDebtsAllert(EnterpriseCrisisTaxDebtsEnum.ADE, analisysTaxDebtsMap, null)
				&& EnterpriseCrisisUtils.isTaxDebtsAllert(EnterpriseCrisisTaxDebtsEnum.RISCOSSIONE, analisysTaxDebtsMap, null)) { 
				imageTaxDebts = Images.getDescriptor("icons/NO.png").createImage();
				tooltipTaxDebts = Messages.tooltipindicinonrispettanosoglia;
		} else if (!EnterpriseCrisisUtils.isTaxDebtsAllert(EnterpriseCrisisTaxDebtsEnum.INPS, analisysTaxDebtsMap, null) 
				&& !EnterpriseCrisisUtils.isTaxDebtsAllert(EnterpriseCrisisTaxDebtsEnum.INAIL, analisysTaxDebtsMap, null)
				&& !EnterpriseCrisisUtils.isTaxDebtsAllert(EnterpriseCrisisTaxDebtsEnum.ADE, analisysTaxDebtsMap, null)
				&& !EnterpriseCrisisUtils.isTaxDebtsAllert(EnterpriseCrisisTaxDebtsEnum.RISCOSSIONE, analisysTaxDebtsMap, null)) { 
				imageTaxDebts = Images.getDescriptor("icons/OK.png").createImage();
				tooltipTaxDebts = Messages.tooltipindicirispettanolasoglia;
		} else {
				imageTaxDebts = Images.getDescriptor("icons/error.png").createImage();
				tooltipTaxDebts = Messages.tooltipindicialcunirispettanosoglia;
		}
		} else {
			// An empty map means no tax debt data for the analysis. The TAX_DEBTS double-click
			// also warns in this case.
			imageTaxDebts = Images.getDescriptor("icons/smartmode_co.gif").createImage();
			tooltipTaxDebts = Messages.attivitadaeseguire;
		}
	}

	/**
	 * Grades the indices only after a balance import. PT passes when it is at or above its
	 * threshold; SO, AD, EQ, LQ and IN are judged by isIndexAllert.
	 */
	private static void indexCalculation() {
		// Reset first, so the null check below can tell whether the index values produced an
		// image.
		imageIndexCaluclation = null;
		tooltipIndexCaluclation = null;
		txtIndexCaluclation = "";
		Map<String,BigDecimal> analisysIndexMap = EnterpriseCrisisUtils.infoIndexAnalisy(progAnalisi);
	
		if(!analisysIndexMap.isEmpty() && analisysInfoMap.get("BLNIMPORT").equals("S")) {
			   // NO only when PT is below its threshold and all five other indices are in alert.
			   // OK (next branch) needs PT at or above the threshold and none in alert. Every
			   // other mix gives the error icon.
			   if (analisysIndexMap.get(EnterpriseCrisisIndexEnum.PT.getValue()).compareTo(analisysIndexMap.get(EnterpriseCrisisIndexEnum.PT.getThreshold())) == -1 
					   && EnterpriseCrisisUtils.isIndexAllert(EnterpriseCrisisIndexEnum.SO, analisysIndexMap, null)
					   && EnterpriseCrisisUtils.isIndexAllert(EnterpriseCrisisIndexEnum.AD, analisysIndexMap, null)
					   && EnterpriseCrisisUtils.isIndexAllert(EnterpriseCrisisIndexEnum.EQ, analisysIndexMap, null)
					   && EnterpriseCrisisUtils.isIndexAllert(EnterpriseCrisisIndexEnum.LQ, analisysIndexMap, null)
					   && EnterpriseCrisisUtils.isIndexAllert(EnterpriseCrisisIndexEnum.IN, analisysIndexMap, null)) {
				   imageIndexCaluclation = Images.getDescriptor("icons/NO.png").createImage();
				   tooltipIndexCaluclation = Messages.tooltipindicinonrispettanosoglia;
		   } else if (analisysIndexMap.get(EnterpriseCrisisIndexEnum.PT.getValue()).compareTo(analisysIndexMap.get(EnterpriseCrisisIndexEnum.PT.getThreshold())) >= 0 
					   && !EnterpriseCrisisUtils.isIndexAllert(EnterpriseCrisisIndexEnum.SO, analisysIndexMap, null)
					   && !EnterpriseCrisisUtils.isIndexAllert(EnterpriseCrisisIndexEnum.AD, analisysIndexMap, null)
					   && !EnterpriseCrisisUtils.isIndexAllert(EnterpriseCrisisIndexEnum.EQ, analisysIndexMap, null)
					   && !EnterpriseCrisisUtils.isIndexAllert(EnterpriseCrisisIndexEnum.LQ, analisysIndexMap, null)
					   && !EnterpriseCrisisUtils.isIndexAllert(EnterpriseCrisisIndexEnum.IN, analisysIndexMap, null)) {
				   	   imageIndexCaluclation = Images.getDescriptor("icons/OK.png").createImage();
				       tooltipIndexCaluclation = Messages.tooltipindicirispettanolasoglia;
		   } else {
				   imageIndexCaluclation = Images.getDescriptor("icons/error.png").createImage();
				   tooltipIndexCaluclation = Messages.tooltipindicialcunirispettanosoglia;
		   }
		}
	   // Imported but not yet closed means a simulation: the simulation label is shown, and a
	   // to-do icon is used when no index values exist.
	   if (!analisysInfoMap.isEmpty()) {
			if (analisysInfoMap.get("BLNIMPORT").equals("S") && !analisysInfoMap.get("BLNCHIU").equals("S")) {
				if(imageIndexCaluclation == null) {
					// keep the image already computed from the index values, otherwise the activity is still to do
					imageIndexCaluclation = Images.getDescriptor("icons/smartmode_co.gif").createImage();
					tooltipIndexCaluclation = Messages.attivitadaeseguire;
				}
				txtIndexCaluclation = Messages.simulazione;
			} else {
				txtIndexCaluclation = "";
			}
	   }
	}
	
	/**
	 * Sets the questionnaire row from the CRDIQ00F rows, the QSTCHIU flag and the answer to the
	 * final question.
	 */
	private static void setImageEntryBusinessContinuitySurvey() {
		try {
			// No questionnaire row for the analysis means it was never started. The double-click
			// copies the configuration in this case.
			if(!EnterpriseCrisisUtils.checkIfRecordPresent(CRDIQ00F," WHERE PROGANL = " + progAnalisi)){
				imageBusinessContinuitySurvey = Images.getDescriptor("icons/smartmode_co.gif").createImage();
				tooltipBusinessContinuitySurvey = Messages.attivitadaeseguire;
				txtBusinessContinuitySurvey = "";
			} else if (!analisysInfoMap.isEmpty()) {
				// An empty QSTCHIU means the questionnaire is open.
				if(analisysInfoMap.get("QSTCHIU").equals("")){
					imageBusinessContinuitySurvey = Images.getDescriptor("icons/smartmode_co.gif").createImage();
					tooltipBusinessContinuitySurvey = Messages.tooltipquestionariononchiuso;
					txtBusinessContinuitySurvey = "";
				} else {
					Map<String,Object> infoFinalQuestMap = EnterpriseCrisisUtils.getInfoQuestionnaireFinalQues(progAnalisi);
					// Only an "N" answer gives OK. String.valueOf turns a missing answer into
					// "null", which gives NO.
					if(String.valueOf(infoFinalQuestMap.get("RSPDMN")).trim().equals("N")) {
						imageBusinessContinuitySurvey = Images.getDescriptor("icons/OK.png").createImage();
						tooltipBusinessContinuitySurvey = Messages.tooltipquestionarioevidenziazionecontinuita;	
					} else {
						imageBusinessContinuitySurvey = Images.getDescriptor("icons/NO.png").createImage();
						tooltipBusinessContinuitySurvey = Messages.tooltipquestionariononevidenziazionedicontinuita;
					}
					txtBusinessContinuitySurvey = Messages.chiuso;
				}
			} else {
				imageBusinessContinuitySurvey = Images.getDescriptor("icons/smartmode_co.gif").createImage();
				tooltipBusinessContinuitySurvey = Messages.attivitadaeseguire;
				txtBusinessContinuitySurvey = "";
			}
		} catch (SQLException e) {
			LOG.error(e.getMessage());
			imageBusinessContinuitySurvey = Images.getDescriptor("icons/smartmode_co.gif").createImage();
			tooltipBusinessContinuitySurvey = Messages.attivitadaeseguire;
			txtBusinessContinuitySurvey = "";
		}
	}
	
	/**
	 * Shows the tick only for a concluded analysis. Every other case clears the image and tooltip.
	 */
	private static void setImageEntryAnalisysClosing() {
		if (!analisysInfoMap.isEmpty()) {
			if(analisysInfoMap.get("STATOANL").equals(CONCLUSA)){
				imageAnalysisClosing = Images.getDescriptor("icons/tick_green_big.gif").createImage();
				tooltipAnalysisClosing = Messages.tooltipchecklistanalisichiusa;
			} else {
				imageAnalysisClosing = null;
				tooltipAnalysisClosing = null;
			}
		} else {
			imageAnalysisClosing = null;
			tooltipAnalysisClosing = null;
		}
	}
	/**
	 * The report can always be requested, so the icon never changes.
	 */
	private static void setImageCreateReport() {
			imageCreateReport = Images.getDescriptor("icons/pdfIcon.png").createImage();
			tooltipCreateReport = null;
	}
	
	@Override
	public void setFocus() {
	} 
	
	/**
	 * Label provider of the first column. The text comes from the enum, while the tooltip and
	 * image come from the static fields filled by setRefresh.
	 */
	private ColumnLabelProvider getLabelProvider(){
		return new ColumnLabelProvider() {
			@Override
			public String getText(final Object element) {
				return ((EnterpriseCrisisChecklistElement) element).getText();
			}
			@Override
			public String getToolTipText(final Object element) {
				switch ((EnterpriseCrisisChecklistElement) element) {
				case BALANCE_IMPORT:
					return tooltipBalanceImport;
				case BALANCE_MANAGEMENT:
					return tooltipBalanceManagement;
				case INDEX_CALUCLATION:
					return tooltipIndexCaluclation;
				case SUPPLIER_LATE_PAYMENT:
					return tooltipSupplierLatePayment;
				case EMPLOYEES_LATE_PAYMENT:
					return tooltipEmployeesLatePayment;
				case EXHIBITS:
					return tooltipExhibits;
				case TAX_DEBTS:
					return tooltipTaxDebts;
				case DSCR:
					return tooltipDscr;
				case BUSINESS_CONTINUITY_SURVEY:
					return tooltipBusinessContinuitySurvey;
				case ANALYSIS_CLOSING:
					return tooltipAnalysisClosing;
				case CREATE_REPORT:
					return tooltipCreateReport;
				default:
					return null;
			}
			} 
			@Override
			public Image getImage(final Object element){
				switch ((EnterpriseCrisisChecklistElement) element) {
				case BALANCE_IMPORT:
					return imageBalanceImport;
				case BALANCE_MANAGEMENT:
					return imageBalanceManagement;
				case INDEX_CALUCLATION:
					return imageIndexCaluclation;
				case SUPPLIER_LATE_PAYMENT:
					return imageSupplierLatePayment;
				case EMPLOYEES_LATE_PAYMENT:
					return imageEmployeesLatePayment;
				case EXHIBITS:
					return imageExhibits;
				case TAX_DEBTS:
					return imageTaxDebts;
				case DSCR:
					return imageDscr;
				case BUSINESS_CONTINUITY_SURVEY:
					return imageBusinessContinuitySurvey;
				case ANALYSIS_CLOSING:
					return imageAnalysisClosing;
				case CREATE_REPORT:
					return imageCreateReport;
				default:
					return null;
			}
		}
		};
	}

	/**
	 * Label provider of the second column. It only exposes the txt fields, and is empty for rows
	 * without a status text.
	 */
	private CellLabelProvider getLabelProviderAlert() {
		return new ColumnLabelProvider() {
			@Override
			public String getText(final Object element) {
				switch ((EnterpriseCrisisChecklistElement) element) {
				case BALANCE_IMPORT:
					return "";
				case BALANCE_MANAGEMENT:
					return txtBalanceManagement;
				case INDEX_CALUCLATION:
					return txtIndexCaluclation;
				case SUPPLIER_LATE_PAYMENT:
					return "";
				case EMPLOYEES_LATE_PAYMENT:
					return "";
				case EXHIBITS:
					return "";
				case TAX_DEBTS:
					return "";
				case DSCR:
					return txtDscr;
				case BUSINESS_CONTINUITY_SURVEY:
					return txtBusinessContinuitySurvey;
				case ANALYSIS_CLOSING:
					return "";
				case CREATE_REPORT:
					return "";
				default:
					return "";
				}
				} 
				@Override
				public String getToolTipText(final Object element) {
					switch ((EnterpriseCrisisChecklistElement) element) {
					case BALANCE_IMPORT:
						return null;
					case BALANCE_MANAGEMENT:
						return null;
					case INDEX_CALUCLATION:
						return null;
					case SUPPLIER_LATE_PAYMENT:
						return null;
					case EMPLOYEES_LATE_PAYMENT:
						return null;
					case EXHIBITS:
						return null;
					case TAX_DEBTS:
						return null;
					case DSCR:
						return null;
					case BUSINESS_CONTINUITY_SURVEY:
						return null;
					case ANALYSIS_CLOSING:
						return null;
					case CREATE_REPORT:
						return null;
					default:
						return null;
					}
				} 
				@Override
				public Image getImage(final Object element){
					switch ((EnterpriseCrisisChecklistElement) element) {
					case BALANCE_IMPORT:
						return null;
					case BALANCE_MANAGEMENT:
						return null;
					case INDEX_CALUCLATION:
						return null;
					case SUPPLIER_LATE_PAYMENT:
						return null;
					case EMPLOYEES_LATE_PAYMENT:
						return null;
					case EXHIBITS:
						return null;
					case TAX_DEBTS:
						return null;
					case DSCR:
						return null;
					case BUSINESS_CONTINUITY_SURVEY:
						return null;
					case ANALYSIS_CLOSING:
						return null;
					case CREATE_REPORT:
						return null;
					default:
						return null;
				}
			}
		};
	}
	/**
	 * Installs the double-click dispatcher. Every action runs only while the info map is
	 * non-empty, and any exception is logged with the view id of the row.
	 */
	@SuppressWarnings("deprecation")
	private void addListeners(final TableViewer viewer) {
		viewer.addDoubleClickListener(new IDoubleClickListener() {
  			// Resets the perspective first, then acts on the first selected row.
  			public void doubleClick(final DoubleClickEvent event) {
  				// close analysis view perspective
  				PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().resetPerspective();

  				IStructuredSelection selection = (IStructuredSelection) event.getSelection();
				EnterpriseCrisisChecklistElement element = (EnterpriseCrisisChecklistElement) selection.getFirstElement();

				if (!analisysInfoMap.isEmpty()) {
					try {
			  			switch (element) {
			  			case BALANCE_IMPORT: 
			  				// check FUNCTION toggle disabled
			  				if(EnterpriseCrisisUtils.isFunctionDisabled()){
			  					MessageDialog.openInformation(viewer.getControl().getShell(), Messages.importazionebilancio, Messages.licenzascadutafunzionenoneeseguibilecontrollarelepreferenze);
			  					break;
			  					} 
			  				// Starts from the refresh result and can only be switched off below,
			  				// by a newer reclassified version, a lookup error or a missing sector.
			  				boolean canImport = canExecBalanceImport;
			  				BigDecimal actualVersion;
							try {
								// check if a newReclassified is present
								actualVersion = ReclassifiedUpdate.getInstance().selectVersionRefRecl();
								// A zero version skips the new-version check. Example: version 3
								// with a newer version present blocks the import with an error
								// dialog.
								if(actualVersion.compareTo(BigDecimal.ZERO) != 0 && ReclassifiedUpdate.getInstance().existNewVersion(actualVersion)) {
									MessageDialog.openError(Display.getCurrent().getActiveShell(), Messages.gestionecrisidimpresa, Messages.messimportazionebilanciosenuovaversionericlassificato);  
									canImport = false;
								}
							} catch (SQLException e) {
								LOG.error(e.getMessage());
								canImport = false;	
							} 

			  				// check mandatory param
							if (SettingsUtils.getInstance().getSettore().trim().equals("")) {
								MessageDialog.openError(Display.getCurrent().getActiveShell(), Messages.gestionecrisidimpresa, Messages.msgprefpagesettore);  
								canImport = false;
							}
		
			  				// run process balance import
			  				if(canImport && CheckBalanceImport.checkPreImport(EnterpriseCrisisUtils.retrievingGalileoVersion(), progAnalisi)) {
			  					BigDecimal reclVersion = ReclassifiedUpdate.getInstance().selectVersionRefRecl();
			  					BalanceImportJob balanceImportJob = new BalanceImportJob(Messages.proceduraimportazionebilancio , EnterpriseCrisisUtils.retrievingGalileoVersion(), reclVersion, progAnalisi);
			  					balanceImportJob.schedule();
			  				}
			  				break;
			  			case BALANCE_MANAGEMENT: 
			  				// An expired licence only informs here; the view still opens when
			  				// allowed.
			  				if(EnterpriseCrisisUtils.isFunctionDisabled()){
			  					MessageDialog.openInformation(Display.getCurrent().getActiveShell(), Messages.gestionebilancio, Messages.licenzascadutaalcunefunzionalitanonsarannodisponibili);				  					
			  				}
			  				// The load data is set before showView so the opened view finds this
			  				// analysis.
			  				if(canOpenBalanceManagement) {
			  					// loading data for EnterpriseCrisisBudgetManagementView view
			  					EnterpriseCrisisBudgetManagementView.setValLoadData(progAnalisi, !analisysInfoMap.isEmpty() ? analisysInfoMap.get("DATAANL") : "");
			  					PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView(element.getViewId());
			  				} 
			  				break;		
							case INDEX_CALUCLATION:
								if (EnterpriseCrisisUtils.isFunctionDisabled()) {
									// The dialog title tells a closed balance (calculation) from a
									// simulation.
									MessageDialog.openInformation(Display.getCurrent().getActiveShell(), analisysInfoMap.get("BLNCHIU").equals("S")? Messages.calcoloindici : Messages.calcoloindicisimulazione, Messages.licenzascadutaalcunefunzionalitanonsarannodisponibili);
								}
								if (analisysInfoMap.get("BLNIMPORT").equals("S")) {
									// Index calculation opens only when the balance squares;
									// otherwise an error dialog is shown.
									if (EnterpriseCrisisUtils.retrieverSquadrature(progAnalisi)) {
										// loading data for EnterpriseCrisisIndexCalculationView view
										EnterpriseCrisisIndexCalculationView.setValLoadData(progAnalisi);
										PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView(element.getViewId());
									} else {
										MessageDialog.openError(getViewSite().getShell(), getTitle(), Messages.msgbilanciononquadra);
									}
								} else {
									MessageDialog.openError(getViewSite().getShell(), getTitle(), Messages.msgmancabilancio);										
								}
								break;
							case SUPPLIER_LATE_PAYMENT: 
								// loading data for EnterpriseCrisisDelayPaymentSuppliersView view
			  					EnterpriseCrisisDelayPaymentSuppliersView.setValLoadData(progAnalisi);
			  					PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView(element.getViewId());
			  					break;
							case EMPLOYEES_LATE_PAYMENT:
								// loading data for EnterpriseCrisisDelayPaymentEmployeeView view
			  					EnterpriseCrisisDelayPaymentEmployeeView.setValLoadData(progAnalisi);
			  					PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView(element.getViewId());
			  					break;
							case EXHIBITS: 
								// loading data for EnterpriseCrisisExhibitsView view
								EnterpriseCrisisExhibitsView.setValLoadData(progAnalisi);
			  					PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView(element.getViewId());
			  					break;
							case TAX_DEBTS: 
								// loading data for EnterpriseCrisisTaxDebtsView view
								EnterpriseCrisisTaxDebtsView.setValLoadData(progAnalisi);
								// open this view
			  					PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView(element.getViewId());
			  					// Opens the view first and then warns when the refresh found no
			  					// tax debt data.
			  					if(Objects.isNull(analisysTaxDebtsMap) || analisysTaxDebtsMap.isEmpty()) {
			   						MessageDialog.openInformation(Display.getCurrent().getActiveShell(), getTitle(), Messages.controllareimpostazionipersezionedebititributarinellepreferenze);
			   					}	
			  					break;
							case DSCR: 
								// check FUNCTION toggle disabled
								if(EnterpriseCrisisUtils.isFunctionDisabled()){
									MessageDialog.openInformation(Display.getCurrent().getActiveShell(), Messages.dscr, Messages.licenzascadutaalcunefunzionalitanonsarannodisponibili);
								}
								AbstractInstaller.SmiVersion galileoVersion = EnterpriseCrisisUtils.retrievingGalileoVersion();
								// Nothing opens when the version is null.
								if(galileoVersion != null) {
									if (!galileoVersion.equals(AbstractInstaller.SmiVersion.V50)) {
										DscrSchemaEnum schemaCalcoloDscr = DscrSchemaEnum.fromCode(SettingsUtils.getInstance().getSchemaCalcoloDscr());
										String nomeSchema = SettingsUtils.getInstance().getNomeSchema();
										String analisiDscr = SettingsUtils.getInstance().getAnalisiDscr(); 
										// The error only appears when all three DSCR settings are
										// missing. Any one of them is enough to continue.
										if (schemaCalcoloDscr == null && nomeSchema.trim().isEmpty() && analisiDscr.trim().isEmpty()) {
											MessageDialog.openError(getViewSite().getShell(), getTitle(), Messages.messaggioriclassificatiditesoreriaerrati);
											break;
										}
									}
									// loading data for EnterpriseCrisisDSCRView view
									EnterpriseCrisisDSCRView.setValLoadData(progAnalisi, galileoVersion,!analisysInfoMap.isEmpty() ? analisysInfoMap.get("DATAANL") : "");
									PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView(element.getViewId());
								}
			  					break;
							case BUSINESS_CONTINUITY_SURVEY:
								// check FUNCTION toggle disabled
								if(EnterpriseCrisisUtils.isFunctionDisabled()){
									MessageDialog.openInformation(Display.getCurrent().getActiveShell(), Messages.questionariosullacontinuitaaziendale, Messages.licenzascadutaalcunefunzionalitanonsarannodisponibili);
								}
								
								try {
									// Copies the questionnaire configuration before the first
									// opening. When the check fails, the view opens anyway.
									if(!EnterpriseCrisisUtils.checkIfRecordPresent(CRDIQ00F," WHERE PROGANL = " + progAnalisi)){
										// no questionnaire row on CRDIQ00F for this analysis: copy the configuration first
										EnterpriseCrisisUtils.preventiveCopyQuestConf(progAnalisi);
									}
								} catch (SQLException e) {
									LOG.error(e.getMessage());
								}
								
								// loading data for EnterpriseCrisisQuestionnaireView view
								EnterpriseCrisisQuestionnaireView.setValLoadData(progAnalisi, !analisysInfoMap.isEmpty() ? analisysInfoMap.get("QSTCHIU") : "");
								PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView(element.getViewId());
								break;
							case ANALYSIS_CLOSING:
								// check FUNCTION toggle disabled
								if(EnterpriseCrisisUtils.isFunctionDisabled()){
			  					MessageDialog.openInformation(viewer.getControl().getShell(), Messages.chiusuraanalisi, Messages.licenzascadutafunzionenoneeseguibilecontrollarelepreferenze);
			  					break;
			  					} 
			  					// check for opened tabs before the checklist 
								// determines degree of risk
								if(!analisysInfoMap.isEmpty() && !analisysInfoMap.get("STATOANL").equals(CONCLUSA)){
									boolean isBalanceOpened = false;
									boolean isSurveyOpened = false;
									boolean isDscrOpened = false;
									boolean notFornitori = false;
									boolean notDipendenti = false;
									boolean notExhibits = false;
									boolean notTaxDebts = false;									
									
									if (analisysInfoMap.get("BLNCHIU").equals("")){	isBalanceOpened =  true; }
									if (analisysInfoMap.get("QSTCHIU").equals("")){	isSurveyOpened =  true; }
									if (analisysInfoMap.get("DSCRCHIU").equals("")){isDscrOpened =  true; }

									if(EnterpriseCrisisUtils.getNumberRecsForAnalysis(progAnalisi, "CRDIF00F") <= 0 ) { notFornitori =  true; }
									if(EnterpriseCrisisUtils.getNumberRecsForAnalysis(progAnalisi, "CRDID00F") <= 0 ) { notDipendenti =  true; }
									if(EnterpriseCrisisUtils.getNumberRecsForAnalysis(progAnalisi, "CRDIE00F") <= 0  ) { notExhibits =  true; }
									if(EnterpriseCrisisUtils.getNumberRecsForAnalysis(progAnalisi, CRDIX00F) <= 0  ) { notTaxDebts = true; }
									if(!isBalanceOpened && !isSurveyOpened && !isDscrOpened) {
										// control all checklist execute
										if(!notFornitori && !notDipendenti && !notExhibits && !notTaxDebts) {
											// The degree of risk is only determined after the user
											// confirms; the false flag is passed for closing.
											if(MessageDialog.openQuestion(Display.getCurrent().getActiveShell(), Messages.chiusuraanalisi, Messages.messconfermachiusuraanalisi)){
												CheckDegreeOfRisk.determinesDegreeOfRisk(progAnalisi, false);
											}
										} else {
											MessageDialog.openError(Display.getCurrent().getActiveShell(), Messages.chiusuraanalisi, Messages.messfunzionechiusuraanalisinoneseguibileperritardo);
										}
									} else {
										MessageDialog.openError(Display.getCurrent().getActiveShell(), Messages.chiusuraanalisi, Messages.messfunzionechiusuraanalisinoneseguibile);
									}
								}
			  					break;	
							case CREATE_REPORT:
								// For an open analysis, first sets the degree of risk from the
								// completeness of the work: unfinished work clears it with an
								// empty value, and complete work determines it with the true flag.
								if(!analisysInfoMap.isEmpty() && !analisysInfoMap.get("STATOANL").equals(CONCLUSA)){
									// check the work done on the analysis before creating the PDF
		  							boolean isNotIndexCalculated = false;
		  							boolean isNotSurveyResponded = false;
		  							boolean isNotSupplierCalculated = false;
		  							boolean isNotEmployeeCalculated = false;
		  							boolean isNotExhibits = false;
		  							boolean isNotTaxDebts = false;
		  							
		  							if(!EnterpriseCrisisUtils.checkIfRecordPresent("CRDII00F"," WHERE PROGANL = " + progAnalisi)){ isNotIndexCalculated =  true; }
									
								    Map<String,Object> infoFinalQuestMap = EnterpriseCrisisUtils.getInfoQuestionnaireFinalQues(progAnalisi);
								    if( infoFinalQuestMap.get("RSPDMN") == null || infoFinalQuestMap.get("RSPDMN").toString().trim().isEmpty()){ isNotSurveyResponded =  true; }
		  							
		  							if(EnterpriseCrisisUtils.getNumberRecsForAnalysis(progAnalisi, "CRDIF00F") <= 0 ) { isNotSupplierCalculated =  true; }
									if(EnterpriseCrisisUtils.getNumberRecsForAnalysis(progAnalisi, "CRDID00F") <= 0 ) { isNotEmployeeCalculated =  true; }
									if(EnterpriseCrisisUtils.getNumberRecsForAnalysis(progAnalisi, "CRDIE00F") <= 0  ) { isNotExhibits =  true; }
									if(EnterpriseCrisisUtils.getNumberRecsForAnalysis(progAnalisi, CRDIX00F) <= 0  ) { isNotTaxDebts = true; }
									
									if(isNotIndexCalculated || isNotSurveyResponded || isNotSupplierCalculated || isNotEmployeeCalculated || isNotExhibits || isNotTaxDebts) {
										// analysis work unfinished
										EnterpriseCrisisUtils.updateDegreeOfRisk(progAnalisi, "");
									} else {
										CheckDegreeOfRisk.determinesDegreeOfRisk(progAnalisi, true);
									} 
								}
								// The PDF job is scheduled for every non-empty info map, including
								// concluded analyses.
								if (!analisysInfoMap.isEmpty()) {
									EnterpriseCrisisCreateReportPdfJob createReportPdfJob = new EnterpriseCrisisCreateReportPdfJob(progAnalisi, analisysInfoMap);
									createReportPdfJob.schedule();
								}
							default:
			  				break;
			  			}
					} catch (Exception e) {
						LOG.error("Errore in apertura della view: " + element.getViewId(), e);
					}	
					// refresh status alert's checklist
					if(!element.equals(EnterpriseCrisisChecklistElement.BALANCE_IMPORT))
						{
						setRefresh();
						}
		
				}
			}
		});
	}	
}
