/*
 * Shows a one-column checklist of Mod347 steps and opens the matching view when a row is
 * double-clicked. Each row's icon and tooltip show which confirmation records exist for the
 * selected header. A caller first stores the header with setFilter. setRefresh then queries
 * CG347S0F for that header's PROGID, one status per entry, and writes the results into static
 * image and tooltip fields that the label provider reads when the table repaints. Refresh runs on
 * creation, on a Mod347CheckListRefresh event, and after a double-click on any entry except file
 * creation. All state is static, so every instance shares the same header and the most recently
 * created table viewer.
 */
package it.smi.adex.views.mod347;

import it.smi.adex.Images;
import it.smi.adex.Messages;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.enums.Mod347ChecklistElement;
import it.smi.adex.enums.Mod347ProgressStatusEnum;
import it.smi.adex.utils.Annotations;
import it.smi.adex.utils.mod347.Mod347CheckPreFileCreation;
import it.smi.adex.utils.mod347.Mod347Utils;
import it.smi.palmax.event.EventManager;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.event.Event;
import javax.event.Observes;

import org.apache.log4j.Logger;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.viewers.ArrayContentProvider;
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
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

public class Mod347ChecklistView extends ViewPart {

    private static final Logger log = Logger.getLogger(Mod347ChecklistView.class);

    public static final String ID = "it.smi.adex.v.Mod347Checklist";

    private final String CG347T0F = "CG347T0F";
    private final static String CG347S0F = "CG347S0F";

    private static final Event<Annotations.Mod347DeclarantDataRefreshEvent> eventDeclarantData = new Event<>(Annotations.Mod347DeclarantDataRefresh.class);
    /**
     * Used by refreshViewOpened to tell an open operations detail view to reload after its load
     * data has been set.
     */
    private static final Event<Annotations.Mod347CustomersSuppliersDetailRefreshEvent> eventDetail = new Event<>(Annotations.Mod347CustomersSuppliersDetailRefresh.class);
    private static final Event<Annotations.Mod347PropertiesDataRefreshEvent> eventPropertiesData = new Event<>(Annotations.Mod347PropertiesDataRefresh.class);
    private static final Event<Annotations.Mod347SummaryRefreshEvent> eventSummary = new Event<>(Annotations.Mod347SummaryRefresh.class);

    /**
     * Static so the static setRefresh can re-feed it. It holds the viewer of the most recently
     * created part, so setRefresh must not run before some createPartControl has assigned it.
     */
    private static TableViewer viewer;

    /**
     * Header record stored through setFilter; its CG347T0F.PROGID value keys every query below.
     * When it is null, setRefresh blanks all icons, and a double-click only resets the perspective
     * and refreshes.
     */
    private static SimpleRecord recHeader;
    /**
     * When true, each checklist refresh event first closes or reloads the step views already open,
     * through refreshViewOpened.
     */
    private static boolean closeView;

    /**
     * Per-entry icon and tooltip, written by the setImageTooltipEntry methods and read by the
     * label provider. Null shows no icon or tooltip, which is also the state left after a query
     * error or an unmatched count.
     */
    private static Image imageDeclarantData;
    private static Image imageOperationsDetail;
    private static Image imagePropertiesData;
    private static Image imageSummary;
    private static Image imageFileCreation;
    private static String tooltipDeclarantData;
    private static String tooltipOperationsDetail;
    private static String tooltipPropertiesData;
    private static String tooltipSummary;
    private static String tooltipFileCreation;

    /**
     * Created once when the class loads and shared by all entries. The setters only assign these
     * references, so the same three Image objects are reused across every refresh.
     */
    private static Image doneIcon = Images.getDescriptor("icons/tick_green_big.gif").createImage();
    private static Image smartModeIcon = Images.getDescriptor("icons/smartmode_co.gif").createImage();
    private static Image warningIcon = Images.getDescriptor("icons/error.png").createImage();

    @Override
    public void createPartControl(final Composite parent) {
        viewer = new TableViewer(parent, SWT.V_SCROLL | SWT.H_SCROLL | SWT.FULL_SELECTION | SWT.MULTI | SWT.BORDER);

        // Registers this instance so observerEvents receives checklist refresh events; dispose
        // removes it again before the part is disposed.
        EventManager.registerObserver(this);

        TableViewerColumn viewerColumn = new TableViewerColumn(viewer, SWT.NONE);
        TableColumn column = viewerColumn.getColumn();
        column.setWidth(500);
        viewerColumn.setLabelProvider(getLabelProvider());

        final Table table = viewer.getTable();
        table.setHeaderVisible(false);
        table.setLinesVisible(true);
        viewer.setContentProvider(ArrayContentProvider.getInstance());
        // The rows are the enum constants themselves, so the label provider casts each element
        // back to Mod347ChecklistElement.
        viewer.setInput(Mod347ChecklistElement.values());

        // Without this, the label provider's getToolTipText would never be shown.
        ColumnViewerToolTipSupport.enableFor(viewer);
        // Exposes the selected checklist element to the workbench selection service.
        getSite().setSelectionProvider(viewer);

        IToolBarManager tbm = getViewSite().getActionBars().getToolBarManager();
        tbm.add(new RefreshAction(viewer));

        addListeners(viewer);

        // Computes the initial icons. It must come after viewer is assigned, because setRefresh
        // re-sets the viewer's input.
        setRefresh();
    }

    @Override
    public void dispose() {
        EventManager.removeObserver(this);
        super.dispose();
    }

    /**
     * Receives refresh events from EventManager. When closeView is set, open step views are closed
     * or reloaded first, so they do not keep showing data for a previous header, and then the
     * icons are recomputed.
     */
    public void observerEvents(@Observes @Annotations.Mod347CheckListRefresh final Annotations.Mod347CheckListRefreshEvent event) {
    	if (closeView) {
    		refreshViewOpened();
    	}
        setRefresh();
    }

    /**
     * Only stores the header and close flag. Nothing is recomputed until setRefresh runs or the
     * next refresh event arrives.
     */
    public static void setFilter(SimpleRecord recH, boolean close) {
        recHeader = recH;
        closeView = close;
    }

    /**
     * With a header, runs one database check per entry and then re-sets the viewer input with the
     * same enum array, so every row's label is requested again. With a null header, all ten fields
     * are cleared instead. Each entry method catches its own SQLException, so one failing query
     * blanks only its own entry.
     */
    public static void setRefresh() {
    	if (recHeader != null) {
	        setImageTooltipEntryDeclarantData();
	        setImageTooltipEntryOperationsDetail();
	        setImageTooltipEntryPropertiesData();
	        setImageTooltipEntrySummary();
	        setImageTooltipEntryFileCreation();
    	} else {
    		imageDeclarantData = null;
    		imageOperationsDetail = null;
    		imagePropertiesData = null;
    		imageSummary = null;
    		imageFileCreation = null;
    		tooltipDeclarantData = null;
    		tooltipOperationsDetail = null;
    		tooltipPropertiesData = null;
    		tooltipSummary = null;
    		tooltipFileCreation = null;
    	}
        viewer.setInput(Mod347ChecklistElement.values());
    }

    /**
     * Works on the active workbench page. The declarant, properties and summary views are closed
     * if open. The operations detail view is kept open, reloaded with the header and whether a CO
     * record exists, and told to refresh through eventDetail. Needs a non-null recHeader when the
     * detail view is open.
     */
    private static void refreshViewOpened() {
    	IWorkbenchPage wp = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
        // form dati dichiarante
        IViewPart viewReference = wp.findView("it.smi.adex.v.Mod347DeclarantData");
        if (viewReference != null) {
        	wp.hideView(viewReference);
        }
        // grid dettaglio operazioni
        viewReference = wp.findView("it.smi.adex.v.Mod347CustomersSuppliersDetail");
        if (viewReference != null) {
        	// For example, PROGID 15 gives " WHERE PROGTST = 15 AND TPOPER = " followed by the CO
        	// status value in quotes. This is the same filter the operations detail entry uses for
        	// its icon.
        	String whereAdd = " WHERE PROGTST = " + recHeader.getBigDecimal("CG347T0F.PROGID")
    		+ " AND TPOPER = '" + Mod347ProgressStatusEnum.CO.getValue() + "'";
        	try {
    			boolean isPresent = Mod347Utils.checkIfRecordPresent(CG347S0F, whereAdd);
				Mod347CustomersSuppliersDetailView.setValLoadData(recHeader, isPresent);
				Annotations.Mod347CustomersSuppliersDetailRefreshEvent refreshDetail = new Annotations.Mod347CustomersSuppliersDetailRefreshEvent();
				eventDetail.fire(refreshDetail);
			} catch (SQLException e) {
				// On failure the detail view is neither reloaded nor refreshed; only the message
				// is logged.
				log.error(e.getMessage());
			}
        }
        // grid dati immobili
        viewReference = wp.findView("it.smi.adex.v.Mod347PropertiesData");
        if (viewReference != null) {
        	wp.hideView(viewReference);
        }
        // form riepilogo
        viewReference = wp.findView("it.smi.adex.v.Mod347Summary");
        if (viewReference != null) {
        	wp.hideView(viewReference);
        }
	}

	/**
	 * Sets the done icon and the executed tooltip when a CD-status record exists in CG347S0F for
	 * this header; otherwise the smart-mode icon and the to-do tooltip. The operations detail and
	 * properties entries follow the same pattern with CO and CI.
	 */
	private static void setImageTooltipEntryDeclarantData() {
        // entry dichiarante
        String addWhere = " WHERE PROGTST = " + recHeader.getBigDecimal("CG347T0F.PROGID")
        		+ " AND TPOPER = '" + Mod347ProgressStatusEnum.CD.getValue() + "'";
        try {
            boolean isRecOfConfirmPresent = Mod347Utils.checkIfRecordPresent(CG347S0F, addWhere);
            if (isRecOfConfirmPresent) {
                imageDeclarantData = doneIcon;
                tooltipDeclarantData = Messages.attivitaeseguita347;
            } else {
                imageDeclarantData = smartModeIcon;
                tooltipDeclarantData = Messages.attivitadaeseguire;
            }
		} catch (java.sql.SQLException e) {
            log.error(e.getMessage());
            imageDeclarantData = null;
            tooltipDeclarantData = null;
		}
	}

	/**
	 * Same check as the declarant entry, keyed on the CO status.
	 */
	private static void setImageTooltipEntryOperationsDetail() {
        // entry dettaglio operazioni
        String addWhere = " WHERE PROGTST = " + recHeader.getBigDecimal("CG347T0F.PROGID")
        		+ " AND TPOPER = '" + Mod347ProgressStatusEnum.CO.getValue() + "'";
        try {
        	boolean isRecOfConfirmPresent = Mod347Utils.checkIfRecordPresent(CG347S0F, addWhere);
            if (isRecOfConfirmPresent) {
                imageOperationsDetail = doneIcon;
                tooltipOperationsDetail = Messages.attivitaeseguita347;
            } else {
                imageOperationsDetail = smartModeIcon;
                tooltipOperationsDetail = Messages.attivitadaeseguire;
            }
		} catch (java.sql.SQLException e) {
            log.error(e.getMessage());
            imageOperationsDetail = null;
            tooltipOperationsDetail = null;
		}
	}

	/**
	 * Same check as the declarant entry, keyed on the CI status.
	 */
	private static void setImageTooltipEntryPropertiesData() {
        // entry dati immobili
        String addWhere = " WHERE PROGTST = " + recHeader.getBigDecimal("CG347T0F.PROGID")
				+ " AND TPOPER = '" + Mod347ProgressStatusEnum.CI.getValue() + "'";
        try {
        	boolean isRecOfConfirmPresent = Mod347Utils.checkIfRecordPresent(CG347S0F, addWhere);
            if (isRecOfConfirmPresent) {
                imagePropertiesData = doneIcon;
                tooltipPropertiesData = Messages.attivitaeseguita347;
            } else {
                imagePropertiesData = smartModeIcon;
                tooltipPropertiesData = Messages.attivitadaeseguire;
            }
		} catch (java.sql.SQLException e) {
            log.error(e.getMessage());
            imagePropertiesData = null;
            tooltipPropertiesData = null;
		}
	}

	/**
	 * Counts CG347S0F rows for the header whose status is CD, CO or CI. A count of exactly 3 gives
	 * the done icon with the final-summary tooltip. Any other count, including 0, gives the
	 * warning icon with the simulation tooltip. For example, with only CD and CO rows the count is
	 * 2 and the entry shows a warning.
	 */
	private static void setImageTooltipEntrySummary() {
		// entry riepilogo
        final String cg347sSelect = "SELECT COUNT(*) AS COUNT FROM " + SqlLibrary.getInstance().getFileLibraryName(CG347S0F)
        		+ " WHERE PROGTST = ? AND TPOPER IN (?, ?, ?)";
        // The index is incremented before each bind, so PROGID goes to parameter 1 and the three
        // statuses to 2, 3 and 4. Adding a placeholder means adding a bind in the same position.
        int i = 0;
    	try (PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(cg347sSelect);) {
    		i++;
    		ps.setBigDecimal(i, recHeader.getBigDecimal("CG347T0F.PROGID")); i++;
    		ps.setString(i, Mod347ProgressStatusEnum.CD.getValue()); i++;
    		ps.setString(i, Mod347ProgressStatusEnum.CO.getValue()); i++;
    		ps.setString(i, Mod347ProgressStatusEnum.CI.getValue());
    		try (ResultSet rs = ps.executeQuery();) {
                // If no row came back, the previous icon and tooltip would stay unchanged.
                if (rs.next()) {
                	switch (rs.getInt("COUNT")) {
	                    case 3:
	                        imageSummary = doneIcon;
	                        tooltipSummary = Messages.riepilogodefinitivo347;
	                        break;
	                    default:
	                        imageSummary = warningIcon;
	                        tooltipSummary = Messages.riepilogosimulazione347;
	                        break;
                	}
                }
    		}
    	} catch (java.sql.SQLException e) {
            // The log line includes the SQL text so the failing statement can be identified.
            log.error(
                "Problema in conteggio record per impostazione icona e tooltip della voce riepilogo: "
                    + e + ", causata da " + cg347sSelect);
            imageSummary = null;
            tooltipSummary = null;
        }
    }
	
	private static void setImageTooltipEntryFileCreation() {
		// entry creazione file
        final String cg347sSelect = "SELECT COUNT(*) AS COUNT FROM " + SqlLibrary.getInstance().getFileLibraryName(CG347S0F)
        		+ " WHERE PROGTST = ? AND TPOPER IN (?, ?, ?, ?)";
        // Parameters 1 to 5 receive PROGID and then CD, CO, CI and I, in the order of the
        // placeholders.
        int i = 0;
    	try (PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(cg347sSelect);) {
    		i++;
    		ps.setBigDecimal(i, recHeader.getBigDecimal("CG347T0F.PROGID")); i++;
    		ps.setString(i, Mod347ProgressStatusEnum.CD.getValue()); i++;
    		ps.setString(i, Mod347ProgressStatusEnum.CO.getValue()); i++;
    		ps.setString(i, Mod347ProgressStatusEnum.CI.getValue()); i++;
    		ps.setString(i, Mod347ProgressStatusEnum.I.getValue());
    		try (ResultSet rs = ps.executeQuery();) {
                if (rs.next()) {
                	switch (rs.getInt("COUNT")) {
	                    case 3:
	                        imageFileCreation = smartModeIcon;
	                        tooltipFileCreation = Messages.attivitadaeseguire;
	                        break;
	                    case 4:
	                        imageFileCreation = doneIcon;
	                        tooltipFileCreation = Messages.attivitaeseguita347;
	                        break;
	                    default:
                            imageFileCreation = null;
                            tooltipFileCreation = null;
	                        break;
                	}
                }
    		}
    	} catch (java.sql.SQLException e) {
            log.error(
                "Problema in conteggio record per impostazione icona e tooltip della voce creazione file: "
                    + e + ", causata da " + cg347sSelect);
            imageFileCreation = null;
            tooltipFileCreation = null;
        }
	}
	
	/**
	 * Text comes from the enum constant. Tooltip and image come from the static fields, so the
	 * provider keeps no state of its own and shows whatever the last setRefresh computed.
	 * Constants outside the switch get null.
	 */
	private ColumnLabelProvider getLabelProvider() {
		return new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                return ((Mod347ChecklistElement) element).getText();
            }

            @Override
            public String getToolTipText(Object element) {
                switch ((Mod347ChecklistElement) element) {
                case DECLARANT_DATA:
                    return tooltipDeclarantData;
                case OPERATIONS_DETAIL:
                    return tooltipOperationsDetail;
                case PROPERTIES_DATA:
                    return tooltipPropertiesData;
                case SUMMARY:
                    return tooltipSummary;
                case FILE_CREATION:
                    return tooltipFileCreation;
                }
                return null;
            }

            @Override
            public Image getImage(Object element) {
                switch ((Mod347ChecklistElement) element) {
                 case DECLARANT_DATA:
                     return imageDeclarantData;
                 case OPERATIONS_DETAIL:
                     return imageOperationsDetail;
                 case PROPERTIES_DATA:
                     return imagePropertiesData;
                 case SUMMARY:
                     return imageSummary;
                 case FILE_CREATION:
                     return imageFileCreation;
                 }
                 return null;
            }
        };
	}

	/**
	 * Handles a double-click by loading the chosen step's view with the current header and opening
	 * it, or by starting file creation.
	 */
	private void addListeners(TableViewer viewer) {
        viewer.addDoubleClickListener(new IDoubleClickListener() {
            @Override
            public void doubleClick(final DoubleClickEvent event) {
            	// The perspective is reset before any view is opened, so every double-click starts
            	// from the default layout.
            	PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().resetPerspective();
                IStructuredSelection selection = (IStructuredSelection) event.getSelection();
                Mod347ChecklistElement element = (Mod347ChecklistElement) selection.getFirstElement();
                try {
				    // Continues only when there is a header and CG347T0F has at least one row; the
				    // empty where clause checks the whole file. Otherwise nothing opens, but
				    // setRefresh still runs below.
				    if (recHeader != null && Mod347Utils.checkIfRecordPresent(CG347T0F, "")) {
				        String addWhere;
						switch (element) {
				        case DECLARANT_DATA:
				            // form dati dichiarante
				        	addWhere = " WHERE PROGTST = " + recHeader.getBigDecimal("CG347T0F.PROGID")
				        	+ " AND TPOPER = '" + Mod347ProgressStatusEnum.CD.getValue() + "'";
				        	boolean isRecOfConfirmPresent = Mod347Utils.checkIfRecordPresent(CG347S0F, addWhere);
				            // carico dati nella form
				            Mod347DeclarantDataFormView.setValLoadData(recHeader, isRecOfConfirmPresent);
				            try {
				                PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
				                    .showView(element.getViewId());
				            } catch (PartInitException e) {
				                log.error("Errore in apertura form dati del dichiarante: "
				                    + e);
				            }
				        	break;
				        case OPERATIONS_DETAIL:
				            // grid dettaglio operazioni
				        	addWhere = " WHERE PROGTST = " + recHeader.getBigDecimal("CG347T0F.PROGID")
							+ " AND TPOPER = '" + Mod347ProgressStatusEnum.CO.getValue() + "'";
				        	isRecOfConfirmPresent = Mod347Utils.checkIfRecordPresent(CG347S0F, addWhere);
				        	// carico dati nella grid
				            Mod347CustomersSuppliersDetailView.setValLoadData(recHeader, isRecOfConfirmPresent);
				        		try {
                                    PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
				        				    .showView(element.getViewId());
				        		} catch (PartInitException e) {
				        			log.error("Errore in apertura grid dettaglio operazioni: "
				        					+ e);
				        		}
				        	break;
				        case PROPERTIES_DATA:
				            // grid dati immobili
				        	addWhere = " WHERE PROGTST = " + recHeader.getBigDecimal("CG347T0F.PROGID")
				        	+ " AND TPOPER = '" + Mod347ProgressStatusEnum.CI.getValue() + "'";
				        	isRecOfConfirmPresent = Mod347Utils.checkIfRecordPresent(CG347S0F, addWhere);
				        	// The flag passed here is whether the CI record exists for this
				        	// header.
				        	Mod347PropertiesDataView.setValLoadData(recHeader, isRecOfConfirmPresent);
				            try {
				                PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
				                    .showView(element.getViewId());
				            } catch (PartInitException e) {
				                log.error("Errore in apertura grid dati immobili: "
				                    + e);
				            }
				        	break;
				        case SUMMARY:
				            // form riepilogo
				        	addWhere = " WHERE PROGTST = " + recHeader.getBigDecimal("CG347T0F.PROGID")
							+ " AND TPOPER = '" + Mod347ProgressStatusEnum.CO.getValue() + "'";
				        	String fieldsName = "";
				        	// While the operations detail has no CO record, the header's NRECDET
				        	// and TOTIMPO columns are rewritten from the Mod347Utils detail count
				        	// and amount. The getters run only after getInfoDetailFile has been
				        	// called for the same PROGID.
				        	if (!Mod347Utils.checkIfRecordPresent(CG347S0F, addWhere)) {
				        		Mod347Utils.getInfoDetailFile(recHeader.getBigDecimal("CG347T0F.PROGID"));
				        		// aggiorno il record del file CG347T0F
				            	fieldsName = " SET NRECDET = ?, TOTIMPO = ? ";
				                Mod347Utils.updateHeaderFile(
					            		recHeader.getBigDecimal("CG347T0F.PROGID"),
					            		fieldsName,
					            		Mod347Utils.getDetailRecCountNotSusp(),
					            		Mod347Utils.getDetailTotOpAmountNotSusp());
				        	}
				        	addWhere = " WHERE PROGTST = " + recHeader.getBigDecimal("CG347T0F.PROGID")
				        	+ " AND TPOPER = '" + Mod347ProgressStatusEnum.CI.getValue() + "'";
			            	// Same as above for properties: without a CI record, NTOTIMM and
			            	// IMPTOTALC are rewritten from the properties count and amount, right
			            	// after getPropertiesFileInfo runs.
			            	if (!Mod347Utils.checkIfRecordPresent(CG347S0F, addWhere)) {
			            		Mod347Utils.getPropertiesFileInfo(recHeader.getBigDecimal("CG347T0F.PROGID"));
			            		// aggiorno il record del file CG347T0F
			            		fieldsName = " SET NTOTIMM = ?, IMPTOTALC = ? ";
					            Mod347Utils.updateHeaderFile(
						           		recHeader.getBigDecimal("CG347T0F.PROGID"),
						           		fieldsName,
						           		Mod347Utils.getPropertiesRecCount(),
						           		Mod347Utils.getOperationsTotalAmountCommPremisesRental());
			            	}
			            	// Runs after both possible header updates, whatever their outcome, as
			            	// long as no query threw.
			            	Mod347SummaryFormView.setValLoadData(recHeader);
				            try {
				                PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView(element.getViewId());
				            } catch (PartInitException e) {
				                log.error("Errore in apertura form riepilogo: " + e);
				            }
				        	break;
				        case FILE_CREATION:
				            // creazione file
							if (Mod347CheckPreFileCreation.checkPreFileCreation(recHeader)) {
								Mod347Utils.getTextJob(Messages.creazionefiletxt347, recHeader).schedule();
							}
				        	break;
				        }
					}
				} catch (java.sql.SQLException e) {
		            log.error(e.getMessage());
				}
                // File creation skips the status refresh, so its icons keep their current values
                // until the next refresh event or another double-click.
                if (!element.equals(Mod347ChecklistElement.FILE_CREATION)) {
                	setRefresh();
                }
            }
        });
    }

    @Override
    public void setFocus() {
    }

}
