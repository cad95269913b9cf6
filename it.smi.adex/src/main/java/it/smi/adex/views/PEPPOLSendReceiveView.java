/*
 * Shows delivery-note (DDT) records in a grid where the user checks rows and then runs extract,
 * send, preview, delete or status-check jobs on them from the toolbar. The checked rows are kept
 * in a set that is shared with the content provider and the check-cell renderer. Each action sorts
 * that set into eligible and ineligible records and asks for confirmation if any are ineligible.
 * It then clears the selection and hands a copy of the eligible records to a background job. State
 * checkboxes, the current/history radio buttons and a preference date build the provider's
 * filters, and filterApply rebuilds the provider when the apply button is pressed. Observer
 * methods, registered with EventManager, refresh the legend, reload after date changes, re-enable
 * send and show login errors.
 */
package it.smi.adex.views;

import it.smi.adex.Images;
import it.smi.adex.contentproviders.PEPPOLSendReceiveContentProvider;
import it.smi.adex.contentproviders.generics.GenericsContentProvider;
import it.smi.adex.data.ColumnMetadata;
import it.smi.adex.data.DataType;
import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.ixconfiguration.ReadResources;
import it.smi.adex.jobs.PEPPOLExtractJob;
import it.smi.adex.jobs.PEPPOLSendJob;
import it.smi.adex.jobs.PEPPOLStatusCheckJob;
import it.smi.adex.preferences.PEPPOLCustomFiltersPrefPage;
import it.smi.adex.utils.Annotations;
import it.smi.adex.utils.NotifierManager;
import it.smi.adex.utils.PEPPOLCustomTooltip;
import it.smi.adex.utils.UIUtils;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.adex.widgets.GridCellLabelProvider;
import it.smi.adex.widgets.GridWrapper;
import it.smi.adex.widgets.QueryColumnTrackerManager;
import it.smi.adex.xcuploader.XCSuiteConnector;
import it.smi.ix.WebSuitePeppolConnector;
import it.smi.palmax.connection.ConnectionFactory;
import it.smi.palmax.enums.FilterOperator;
import it.smi.palmax.event.EventManager;
import it.smi.palmax.widgets.basic.CCheckBox;

import java.math.BigDecimal;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;

import javax.event.Observes;

import org.apache.log4j.Logger;
import org.eclipse.e4.xwt.XWT;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.nebula.jface.gridviewer.CheckEditingSupport;
import org.eclipse.nebula.jface.gridviewer.GridTableViewer;
import org.eclipse.nebula.widgets.formattedtext.DateFormatter;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

public class PEPPOLSendReceiveView extends ViewPart {
	
  	/**
  	 * Column ids, also used as keys for SimpleRecord.get; several are public and read by the jobs
  	 * and the tooltip with the same names.
  	 */
  	public static final String CODEIPA = "IPA";
	public static final String FTPEI55F_PROGID = "PROGID";	
	private static final String CGPCO00F_DSCOCP = "DSCOCP";
	public static final String CDCFFM = "CDCFFM";
	public static final String CSPEFM = "CSPEFM";
	public static final String NRBOFM = "NRBOFM";
	private static final String DESC_CDBO = "DESC_CDBO";
	public static final String CDBOFM = "CDBOFM";
	public static final String DTBOFM = "DTBOFM";    
	private static final String FLSEL = "FLSEL";
	public static final String CDDTFM = "CDDTFM";
	private static final String FLCGFM = "FLCG";
	    
	public static final String STATE_FIELD = "STATO";
	
	public static final String ERRORI = "ERRORI";
	public static final String TDOCFM = "TDOCFM";
	public static final String NRDFFM = "NRDFFM";
	
	private static final Logger log = Logger.getLogger(PEPPOLSendReceiveView.class);
	
	/**
	 * Rows the user has checked. The same instance goes to every content provider built here and
	 * is read by GridCellCheckProvider, so membership decides whether a row's checkbox is drawn
	 * ticked.
	 */
	private final HashSet<SimpleRecord> elementSelect = new HashSet<SimpleRecord>();
	/**
	 * Scratch set that an action's run fills with eligible records. A clone goes to the job and
	 * the set is emptied in both outcomes, so it is empty between runs.
	 */
	private final HashSet<SimpleRecord> elementExtract = new HashSet<SimpleRecord>();
	/**
	 * Keys already seen during one action loop. Records whose date, number, customer and book
	 * match an earlier record are skipped. The set is cleared right after each loop.
	 */
	private final HashSet<String> elementFakeKey = new HashSet<String>();
	/**
	 * Ineligible records found during one action loop. Only whether it is empty matters: it
	 * decides if the confirmation dialog is shown. It is cleared afterwards.
	 */
	private final HashSet<SimpleRecord> elementError = new HashSet<SimpleRecord>();
	
	private static final String titleMessageDialog = "Errori";
	/**
	 * Confirmation texts, one per action, shown only when elementError is not empty.
	 */
	private static final String extractMsg = "Sono stati scelti dei DDT che non si possono estrarre. Premendo 'OK' sar\u00e0 possibile proseguire e i DDT non idonei verranno automaticamente deselezionati.";
	private static final String sendMsg = "Sono stati scelti dei DDT che non si possono inviare. Premendo 'OK' sar\u00e0 possibile proseguire e i DDT non idonei verranno automaticamente deselezionati.";
	private static final String previewMsg = "Sono stati scelti dei DDT che non si possono visualizzare. Premendo 'OK' sar\u00e0 possibile proseguire e i DDT non idonei verranno automaticamente deselezionati.";
	private static final String deleteMsg = "Sono stati scelti dei DDT che non si possono eliminare. Premendo 'OK' sar\u00e0 possibile proseguire e i DDT non idonei verranno automaticamente deselezionati.";
	
    /**
     * Index i pairs with checks[i] and with the widgets named chxState(i+1) and lblState(i+1). For
     * example, with checks[0] and checks[3] ticked, the state filter becomes InSet {"B","A"}.
     */
    static final String[] orderedValues = { "B", "T", "R", "A", "V" };
    /**
     * Replaced on every filterApply, so anything holding the old provider (label providers,
     * viewer) must be pointed at the new one.
     */
    PEPPOLSendReceiveContentProvider provider; 
    private GridTableViewer viewer;
    /**
     * Always five boxes, filled in createPartControl before refreshLegenda and recalcStateFilter,
     * which index into it.
     */
    CCheckBox[] checks;
    private Button applyFilterButton;

	/**
	 * Builds the view. Order matters here: checks must be filled before refreshLegenda and
	 * recalcStateFilter, the state filter is set before setContentProvider so the first load is
	 * filtered, and the toolbar items are added after refreshLegenda, so its toolbar lookups find
	 * nothing on this first call.
	 */
	public void createPartControl(Composite parent) {
		// Enables the observerEvents methods below; undone in dispose.
		EventManager.registerObserver(this);
		
		Control context = UIUtils.createWidgetFromXWT(parent, this.getClass());
		Grid table =(Grid) XWT.findElementByName(context, "table");
		viewer = new GridTableViewer(table);
		
		// Lets update(element, …) locate rows by equals/hashCode, the same identity the HashSet
		// fields use.
		viewer.setUseHashlookup(true);		
    	
    	final Menu menuPopup = new Menu(viewer.getControl());
    	viewer.getControl().setMenu(menuPopup);
    	
    	// Adds every highlighted row to elementSelect without the state checks the checkbox editor
    	// applies, then repaints those rows so the check cell reflects the set.
    	MenuItem popupSel= new MenuItem(menuPopup,SWT.NONE);
	  	popupSel.setText("Seleziona");
	  	popupSel.setImage(Images.get("icons/visible.gif"));
	  	popupSel.addSelectionListener(new SelectionListener() {		
			public void widgetSelected(SelectionEvent e) {
				IStructuredSelection ss = (IStructuredSelection)viewer.getSelection();
				Object [] objs = ss.toArray();
				for (Object o : objs) {
					elementSelect.add((SimpleRecord) o);
				}
				viewer.update(objs, null);
			}
			
			public void widgetDefaultSelected(SelectionEvent e) {}
	  	});
	  	
    	MenuItem popupDes= new MenuItem(menuPopup,SWT.NONE);
	  	popupDes.setText("Deseleziona");
	  	popupDes.setImage(Images.get("icons/invisible.gif"));
	  	popupDes.addSelectionListener(new SelectionListener() {		
			public void widgetSelected(SelectionEvent e) {
				IStructuredSelection ss = (IStructuredSelection)viewer.getSelection();
				Object [] objs = ss.toArray();
				for (Object o : objs) {
					// Removes the highlighted rows; update repaints the checkbox column from
					// elementSelect.
					elementSelect.remove(o);
				}
				viewer.update(objs, null);
			}
			
			public void widgetDefaultSelected(SelectionEvent e) {}
	  	});
    	
    	menuPopup.addMenuListener(new MenuListener() {
			@Override
			public void menuHidden(MenuEvent e) {
				
			}
			
			@Override
			public void menuShown(MenuEvent e) {
				// The popup only makes sense with highlighted rows, so it is hidden when the
				// selection is empty.
				IStructuredSelection ss = (IStructuredSelection)viewer.getSelection();
				Object [] objs = ss.toArray();
				if (objs.length == 0) {
					menuPopup.setVisible(false);
				}
			}
		});
		
		// Column order here fixes each field's index, which FlagCheckProvider and the label
		// providers resolve through getMetadataIndex.
		final Metadata M = new Metadata();    
		GridWrapper gw = new GridWrapper(viewer, M);
		M.add(new ColumnMetadata("Selezione", FLSEL, DataType.BOOL, true, false, Boolean.FALSE, false, false, 80));
		M.add(new ColumnMetadata("Data DDT", DTBOFM, DataType.DATE, false, true, null, true, false, 120));
		M.add(new ColumnMetadata("Numero DDT", NRBOFM, DataType.DECIMAL, false, true, null, true,false, 100));
		M.add(new ColumnMetadata("DDT contabilizzato", FLCGFM, DataType.BOOL, true, true, null, false, false, 130));
		M.add(new ColumnMetadata("Cliente", CDCFFM, DataType.STRING, false, true, null, true, false, 100));
		M.add(new ColumnMetadata("Descrizione cliente", CGPCO00F_DSCOCP, DataType.STRING, false, true, null, false, false, 250));
		M.add(new ColumnMetadata("Destinatario", CSPEFM, DataType.STRING, false, true, null, true, false, 100));
		M.add(new ColumnMetadata("Stato transazione", STATE_FIELD, DataType.STRING, false, true, null, false, true, 100));
		M.add(new ColumnMetadata("Codice Ufficio", CODEIPA, DataType.STRING, false, true, null, false, false, 90));
		//colonna per distinguere i bollettari
		M.add(new ColumnMetadata("Bollettario", CDBOFM, DataType.STRING, false, true, null, true, false, 100));
		//colonna per distinguere i bollettari
		M.add(new ColumnMetadata("Descrizione bollettario", DESC_CDBO, DataType.STRING, false, true, null, false, false, 160));
		M.add(new ColumnMetadata("Codice ditta", CDDTFM, DataType.STRING, false, true, null, false, true, 100));		
		M.add(new ColumnMetadata("Id transazione", FTPEI55F_PROGID, DataType.DECIMAL, false, true, null, false, false, 100));
		M.add(new ColumnMetadata("Errori", ERRORI, DataType.BOOL, false, true, null, false, true, 10));
		
		M.add(new ColumnMetadata("Tipo documento", TDOCFM, DataType.STRING, false, true, null, false, false, 110));
		M.add(new ColumnMetadata("Numero documento", NRDFFM, DataType.DECIMAL, false, true, null, true, false, 130));
		// Radio pair choosing current data versus history; only attuale's state is read, and it is
		// passed to the provider as the period flag.
		final Button storico = (Button) XWT.findElementByName(context, "storico");
		final Button attuale = (Button) XWT.findElementByName(context, "attuale");
		attuale.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				filterApply(M, elementSelect, attuale.getSelection());
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
		
		// The apply button is enabled only while filter changes are pending; it starts disabled
		// because the filters below are applied at startup.
		applyFilterButton = (Button) XWT.findElementByName(context, "applyFilterButton");
		setFilterApplied(true);
		applyFilterButton.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				filterApply(M, elementSelect, attuale.getSelection());
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

		// The initial radio choice and the first provider both come from the same preference, so
		// the UI and the data agree on start.
		if (PEPPOLCustomFiltersPrefPage.showActualDataAnalysis()) {
			attuale.setSelection(true);
		} else {
			storico.setSelection(true);
		}
		provider = new PEPPOLSendReceiveContentProvider(M, elementSelect, PEPPOLCustomFiltersPrefPage.showActualDataAnalysis(), getElencoBollettari());

		// Checkbox editor for the selection column. Rows in state "A" are never selectable, and
		// rows in state "V" are not selectable when the transmission service is on. For greyed
		// rows only a repaint happens, which puts the tick back to what GridCellCheckProvider
		// computes. Otherwise the value toggles membership in elementSelect.
		gw.setEditor(FLSEL, new CheckEditingSupport(viewer) {
			public void setValue(Object element, Object value) {		
				SimpleRecord elem = (SimpleRecord) element;
				String status = (String)elem.get(PEPPOLSendReceiveView.STATE_FIELD);
				if("A".equals(status)) {
					//se stato piano non fa selezionare
					return ;
				} else if ("V".equals(status) && (SettingsUtils.getInstance().useIXServicePEPPOL())) {
						return;
				}
				
				// The grey map is filled by GridCellCheckProvider when setColorPEPPOL returns
				// true.
				if (provider.getGreyMap().contains(element)) {
					viewer.update(element, null);
				} else {
					if ((Boolean)value) {
						elementSelect.add(elem);
					} else {
						elementSelect.remove(elem);
					}
				}
			}
		});

		//check editing support per il checkflag della contabilizzazione
		gw.setEditor(FLCGFM, new CheckEditingSupport(viewer) {
			public void setValue(Object element, Object value) {
				viewer.update(element, null);
			}
		});
		// Each provider here captures the current content provider; filterApply must re-point
		// every one of these columns plus FLCGFM, or they keep reading the replaced provider.
		setLabelProvider(M, gw, FLSEL, true);
		setLabelProvider(M, gw, DTBOFM, false);
		setLabelProvider(M, gw, CDBOFM, false);
		setLabelProvider(M, gw, DESC_CDBO, false);
		setLabelProvider(M, gw, NRBOFM, false);
		setLabelProvider(M, gw, CDCFFM, false);
		setLabelProvider(M, gw, CGPCO00F_DSCOCP, false);
		setLabelProvider(M, gw, CODEIPA, false);
		setLabelProvider(M, gw, CDDTFM, false);
		setLabelProvider(M, gw, TDOCFM, false);
		setLabelProvider(M, gw, NRDFFM, false);
		gw.setLabelProvider(FLCGFM, new FlagCheckProvider(M.getMetadataIndex(FLCGFM),provider,M.getMetadata(FLCGFM)));
		
        // Changing a state box only marks the filter as pending; the filter itself is rebuilt by
        // filterApply.
        SelectionAdapter stateSelectionAdapter = new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
				setFilterApplied(false);
            }
        };		
        
        // Widgets are found by name chxState1..chxState5 and lblState1..lblState5, matching
        // orderedValues by position.
        checks = new CCheckBox[5];
        for (int i = 0; i < 5; i++) {
            final CCheckBox chx = (CCheckBox) XWT.findElementByName(context, "chxState" + (i + 1));
            chx.addSelectionListener(stateSelectionAdapter);
            checks[i] = chx;
            
            final Label lbl = (Label) XWT.findElementByName(context, "lblState" + (i + 1));
            lbl.addMouseListener(new MouseAdapter() {

                @Override
                public void mouseDown(MouseEvent e) {
                    // Clicking the label toggles its box and also marks the filter as pending
                    // through an explicit setFilterApplied call.
                    chx.setSelection(!chx.getSelection());
					setFilterApplied(false);
                }
            });
        }
        
        
        // In non-service mode this also unticks checks[2] and checks[3], so the following
        // recalcStateFilter never includes "R" or "A".
        refreshLegenda();

        // Without this, if no box were ticked, recalcStateFilter returns without adding a state
        // filter.
        recalcStateFilter();
		
		viewer.setContentProvider(provider);
		
		// Space toggles all highlighted rows in one direction, taken from the first one. For
		// example, if the first row is unchecked, every highlighted row is added, even ones
		// already checked.
		table.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				if (e.keyCode == SWT.SPACE) {
					IStructuredSelection ss = (IStructuredSelection)viewer.getSelection();
					boolean check = !elementSelect.contains(ss.getFirstElement());
					Object [] objs = ss.toArray();
					for (Object o : objs) {
						if (check) {
							elementSelect.add((SimpleRecord) o);
						} else {
							elementSelect.remove(o);
						}
					}
					viewer.update(objs, null);
				}
			}
		});
		// Sorters on date then state; filterApply adds the same pair to each new provider.
		GenericsContentProvider.ColumnSort cs = new GenericsContentProvider.ColumnSort(DTBOFM,false,false);
		provider.addSorter(cs);
		GenericsContentProvider.ColumnSort cs1 = new GenericsContentProvider.ColumnSort(STATE_FIELD,true,false);
		provider.addSorter(cs1);
		changeFilterDate(); 
		
		// Toolbar items are later found by id: "send", "preview", "checkStatus" and
		// "Discovery-XChange".
		IToolBarManager tbm = getViewSite().getActionBars().getToolBarManager();
		NotifierManager.addNotifyAction(getViewSite());
	    tbm.add(new OpenXCAction());
		tbm.add(new RefreshAction());
		tbm.add(new ExtractAction());
		tbm.add(new SendAction(true));
		tbm.add(new Separator());
		tbm.add(new SendAction(false));
		tbm.add(new Separator());
		tbm.add(new DeleteAction());
		tbm.add(new Separator());
		tbm.add(new CheckStatusAction());
		
		// Status checks are offered only when the transmission service is used.
		tbm.find("checkStatus").setVisible(SettingsUtils.getInstance().useIXServicePEPPOL());
	
		if (!SettingsUtils.getInstance().useIXServicePEPPOL()) {
			((ActionContributionItem) tbm.find("send")).getAction().setToolTipText("Estrai xml");
		}
		
		PEPPOLCustomTooltip.enableFor(viewer);
		// gw.apply sets up the grid; reload then loads the first page through the provider.
		gw.apply("P"); 
		QueryColumnTrackerManager tm = GridWrapper.get(viewer).getTrackerManager();
		tm.setOpen(true);
		gw.reload();
		
		// Runs last, so the grid shell exists to parent any error dialog.
		checkConnection();
	}
	
	//attuale: true = dati attuali, false = storico
	protected void filterApply(Metadata M, HashSet<SimpleRecord> elementSelect, boolean attuale) {
		provider = new PEPPOLSendReceiveContentProvider(M, elementSelect, attuale, getElencoBollettari());
		changeFilterDate();
		recalcStateFilter();
		GenericsContentProvider.ColumnSort cs = new GenericsContentProvider.ColumnSort(DTBOFM,false,false);
		provider.addSorter(cs);
		GenericsContentProvider.ColumnSort cs1 = new GenericsContentProvider.ColumnSort(STATE_FIELD,true,false);
		provider.addSorter(cs1);
		viewer.setContentProvider(provider);
		GridWrapper gw = GridWrapper.get(viewer);
		// Refreshes the column tracker against the newly installed provider.
		gw.getTrackerManager().refreshTracker();
		((GridCellLabelProvider)gw.getLabelProvider(FLSEL)).setContentProvider(provider);
		((GridCellLabelProvider)gw.getLabelProvider(DTBOFM)).setContentProvider(provider);
		((GridCellLabelProvider)gw.getLabelProvider(CDBOFM)).setContentProvider(provider);
		((GridCellLabelProvider)gw.getLabelProvider(DESC_CDBO)).setContentProvider(provider);
		((GridCellLabelProvider)gw.getLabelProvider(NRBOFM)).setContentProvider(provider);
		((GridCellLabelProvider)gw.getLabelProvider(CDCFFM)).setContentProvider(provider);
		((GridCellLabelProvider)gw.getLabelProvider(CGPCO00F_DSCOCP)).setContentProvider(provider);	
		((GridCellLabelProvider)gw.getLabelProvider(CODEIPA)).setContentProvider(provider);
		((GridCellLabelProvider)gw.getLabelProvider(CDDTFM)).setContentProvider(provider);
		((GridCellLabelProvider)gw.getLabelProvider(TDOCFM)).setContentProvider(provider);
		((GridCellLabelProvider)gw.getLabelProvider(NRDFFM)).setContentProvider(provider);
		((GridCellLabelProvider)gw.getLabelProvider(FLCGFM)).setContentProvider(provider);
		
		setFilterApplied(true);
	}

	/**
	 * Reads the comma-separated exclusion setting. For example, "01,02" gives ["01","02"]; entries
	 * are not trimmed, so "01, 02" gives " 02". It returns null for a null or blank setting. It
	 * also returns null for a setting of only commas such as ",,", because split drops trailing
	 * empty strings and leaves length 0.
	 */
	private Collection<String> getElencoBollettari() {
		String bolExcl = SettingsUtils.getInstance().getListaBollettariDaEscludere();
		if(bolExcl!=null && !bolExcl.trim().isEmpty()) {
			String strB[] = bolExcl.split(",");
			if (strB.length == 0) {
				return null;
			} else {
				return Arrays.asList(strB);
			}
		}
		return null;
	}
	
    /**
     * Tests the connection only when the transmission service is enabled. It runs on the UI thread
     * under a busy cursor, and both a false test result and an exception show the same error
     * dialog; the exception is also logged.
     */
    private void checkConnection() {
    	if (SettingsUtils.getInstance().useIXServicePEPPOL()) {
    		BusyIndicator.showWhile(viewer.getGrid().getDisplay(), new Runnable() {     			
    			public void run() {
    				Boolean isOk = false;
    				// The configured provider value decides which connector variant is initialised
    				// and tested.
    				boolean isArxivar = ReadResources.isIXServiceProviderPeppol(SettingsUtils.getInstance().getServiceProviderPEPPOL().getValue());
    		        try {
    		        	// inizializzo la connessione al servizio PEPPOL
    		            WebSuitePeppolConnector.get(isArxivar);
    		            isOk = WebSuitePeppolConnector.testConnection(isArxivar);
    		            
    		            if (!isOk) {
	    		            MessageBox mb = new MessageBox(viewer.getGrid().getShell(), SWT.ICON_ERROR | SWT.OK);
				            mb.setText("Test connettività al servizio PEPPOL");
				            mb.setMessage("Impossibile contattare il servizio di trasmissione,\n verificare le impostazioni di collegamento.");
				            mb.open();
		    		    }		            	
    		            
    		        } catch(Exception e) {
        				log.error("Errore in test di connessione: "+e.getMessage(),e);
		    			
	    		        MessageBox mb = new MessageBox(viewer.getGrid().getShell(), SWT.ICON_ERROR | SWT.OK);
			            mb.setText("Test connettività al servizio PEPPOL");
			            mb.setMessage("Impossibile contattare il servizio di trasmissione,\n verificare le impostazioni di collegamento.");
			            mb.open();
    				}
    			}
    		});
		}
    }
    
	/**
	 * isEnabled in OpenXCAction is computed from the settings, so passing its result to setEnabled
	 * and updating the toolbar item refreshes the button after the settings change.
	 */
	public void observerEvents(@Observes @Annotations.CheckXml Annotations.CheckXmlEvent event) {
		
		// Reapplies the service-dependent legend, checkbox visibility and toolbar tooltips after
		// the settings change.
		refreshLegenda();
	
		ActionContributionItem openXCItem = (ActionContributionItem) getViewSite().getActionBars()
				.getToolBarManager().find("Discovery-XChange");
		IAction openXCAction = openXCItem.getAction();
		openXCAction.setEnabled(openXCAction.isEnabled());
		openXCItem.update();
    }

	/*
	 * Sull'evento di cambiamento della data sul filtro ricarica i dati con il filtro applicato
	 */
	public void observerEvents(@Observes @Annotations.ChangeDate Annotations.PEPPOLChangeDateEvent event) {
		// Applies the new preference date and exclusion list to the existing provider, then
		// reloads, asking first if the provider is dirty.
		changeFilterDate();
		provider.setElencoBollettariDaEscludere(getElencoBollettari());
		ricarica();
    }
	
	 /**
	  * Counterpart of SendAction.run, which disables both buttons after scheduling a send job.
	  */
	 public void observerEvents(@Observes @Annotations.EnabledSend Annotations.PEPPOLEnabledSendEvent event) {
				enabledSend().setEnabled(true);
				enabledPreview().setEnabled(true);
    }
	 
	 /**
	  * Shows the message carried by the login-error event in an error dialog.
	  */
	 public void observerEvents(@Observes @Annotations.PEPPOLErrorLogin Annotations.PEPPOLErrorLoginEvent event) {
		 MessageBox mb = new MessageBox(viewer.getGrid().getShell(), SWT.ICON_ERROR | SWT.OK);
	 	 mb.setText(titleMessageDialog);
	     mb.setMessage(event.getErrorMessage());
	     mb.open();
    }
    
    /**
     * Adapts the legend to whether the transmission service is used. Without it, the "R" and "A"
     * boxes (checks[2], checks[3]) are hidden, unticked and excluded from the row layout, and two
     * labels are renamed. With it they are shown again but not re-ticked. Toolbar lookups are
     * null-checked because the first call happens before the toolbar is filled.
     */
    private void refreshLegenda(){
    	if(!SettingsUtils.getInstance().useIXServicePEPPOL()){
    		//senza servizio di trasmissione
    		RowData rd = null;
			
    		
    		((Label) XWT.findElementByName(viewer.getControl(), "lblState2")).setText("DDT estratto");
    		checks[2].setVisible(false);
    		checks[2].setSelection(false);
    		
    		((Label) XWT.findElementByName(viewer.getControl(), "lblState3")).setVisible(false);
    		// The checkbox's parent carries the RowData; exclude = true drops it from the row
    		// layout so no gap is left where it was hidden.
    		rd = (RowData) checks[2].getParent().getLayoutData();
    		rd.exclude = true;
    		
			checks[3].setVisible(false);
    		checks[3].setSelection(false);
    		
    		((Label) XWT.findElementByName(viewer.getControl(), "lblState4")).setVisible(false);
    		rd = (RowData) checks[3].getParent().getLayoutData();
    		rd.exclude = true;
    		
    		((Label) XWT.findElementByName(viewer.getControl(), "lblState5")).setText("Xml creato");
    	
    		if(getViewSite().getActionBars().getToolBarManager().find("checkStatus") != null)
    			getViewSite().getActionBars().getToolBarManager().find("checkStatus").setVisible(false);
    		
    		if(getViewSite().getActionBars().getToolBarManager().find("send") != null){
    			((ActionContributionItem) 
    					getViewSite().getActionBars().getToolBarManager().find("send"))
    							.getAction().setToolTipText("Crea xml");
    		}
    		
    		getViewSite().getActionBars().getToolBarManager().update(true);
    		
    		// Relayouts from the legend's outer container so the excluded rows collapse.
    		checks[0].getParent().getParent().getParent().layout(true, true);	

    		
    	} else {
    		//con servizio di trasmissione
    		RowData rd = null;
    		
			((Label) XWT.findElementByName(viewer.getControl(), "lblState2")).setText("Estratto, non ancora trasmesso");
    		checks[2].setVisible(true);
    		
    		((Label) XWT.findElementByName(viewer.getControl(), "lblState3")).setVisible(true);
    		// Clearing exclude puts the state boxes back into the row layout.
    		rd = (RowData) checks[2].getParent().getLayoutData();
    		rd.exclude = false;
    		
			checks[3].setVisible(true);
    		
    		((Label) XWT.findElementByName(viewer.getControl(), "lblState4")).setVisible(true);
    		rd = (RowData) checks[3].getParent().getLayoutData();
    		rd.exclude = false;
		
    		((Label) XWT.findElementByName(viewer.getControl(), "lblState5")).setText("Trasmesso correttamente");
    	
    		if(getViewSite().getActionBars().getToolBarManager().find("checkStatus") != null)
    			getViewSite().getActionBars().getToolBarManager().find("checkStatus").setVisible(true);
    		
    		if(getViewSite().getActionBars().getToolBarManager().find("send") != null){
    			((ActionContributionItem) 
    					getViewSite().getActionBars().getToolBarManager().find("send"))
    					.getAction().setToolTipText("Crea xml e invia a pubblica amministrazione");
    		}

    		getViewSite().getActionBars().getToolBarManager().update(true);

    		// Same outer relayout as in the non-service branch, so the re-included rows get space.
    		checks[0].getParent().getParent().getParent().layout(true, true);
    	}
    	
    }
    
    //con check usa la cella con checkbox, altrimenti la label semplice
	private void setLabelProvider(Metadata M, GridWrapper gw, String fullfieldName, boolean check) {
		gw.setLabelProvider(fullfieldName,
				check ? new GridCellCheckProvider(M.getMetadataIndex(fullfieldName), provider, M.getMetadata(fullfieldName))
        				: new GridCellLabelProvider(M.getMetadataIndex(fullfieldName), provider, M.getMetadata(fullfieldName), "P"));
	} 

	

    /**
     * Draws the selection column. It sets the row's checked and grayed state from elementSelect
     * and the record state. It also registers greyed rows in the provider's grey map and chooses
     * an error icon from the jobs' recorded errors and the ERRORI flag.
     */
    private class GridCellCheckProvider extends GridCellLabelProvider {

        public GridCellCheckProvider(int i, GenericsContentProvider provider, ColumnMetadata metadata) {
            super(i, provider, metadata, "P");
        }

        @Override
        public void update(ViewerCell cell) {
            
        	// Fake records get no checkbox handling.
        	if (cell.getElement() instanceof SimpleRecord) {
        		if (provider.isFakeRecord(((SimpleRecord)cell.getElement())))
        			return;
        		
                SimpleRecord elem = (SimpleRecord)cell.getElement();
                Boolean b =  elementSelect.contains(elem);
				// se stato piano (A) oppure 
				// stato V con servizio di trasmissione --> disabilito la riga
				// in questo modo l'utente non potrà selezionare la riga
				String status = (String)elem.get(PEPPOLSendReceiveView.STATE_FIELD);
				// Rows in state "A", and rows in state "V" when the service is on, are drawn
				// grayed and ticked even if not in elementSelect. For example, an "A" row not in
				// the set still shows a tick.
				boolean g = "A".equals(status)
								|| ("V".equals(status) && SettingsUtils.getInstance().useIXServicePEPPOL());

                ((GridItem)cell.getItem()).setGrayed(g);
                ((GridItem)cell.getItem()).setChecked(g || b);

                // When setColorPEPPOL reports true, the row is grayed and added once to the grey
                // map, which makes the FLSEL editor ignore edits on it.
                if (setColorPEPPOL(cell)) {
                                   
                	((GridItem)cell.getItem()).setGrayed(true);
                    
                    if (!((PEPPOLSendReceiveContentProvider)provider).getGreyMap().contains(cell.getElement()))
                    	((PEPPOLSendReceiveContentProvider)provider).addGreyElement(cell.getElement());
                }
                
				// The error icon shows if any of the extract, send or status-check jobs holds an
				// error for this record; otherwise any previous icon is removed.
				if ((PEPPOLExtractJob.getError(((SimpleRecord)cell.getElement()), provider) == null) && 
                		(PEPPOLSendJob.getError(((SimpleRecord)cell.getElement()), provider) == null) &&
                		(PEPPOLStatusCheckJob.getError(((SimpleRecord)cell.getElement()), provider) == null)) {
            		if (cell.getImage() != null) {
						    cell.setImage(null);
					}
				} else {
					cell.setImage(Images.get("icons/error.png"));
				}
				// Rows in state "T" or "R" with ERRORI set also get the error icon, overriding the
				// cleared image above.
				if(elem.get(PEPPOLSendReceiveView.STATE_FIELD) != null){
					boolean existFtpee = (Boolean)(elem.get(PEPPOLSendReceiveView.ERRORI));
					if(existFtpee && ((elem.get(PEPPOLSendReceiveView.STATE_FIELD).equals("T")) || (elem.get(PEPPOLSendReceiveView.STATE_FIELD).equals("R")))){
			    		cell.setImage(Images.get("icons/error.png"));
					}  		
				}

            }
        }

		/**
		 * An empty tooltip for this column.
		 */
		public String getToolTipText(Object element) {
			return "";
		}
    }

	/*
	 * Classe per avere il check di flagcg visualizzato in cella e non in modifica dopo il doppio click.
	 */
	private static class FlagCheckProvider extends GridCellLabelProvider {

        public FlagCheckProvider(int i, GenericsContentProvider provider, ColumnMetadata metadata) {
            super(i, provider, metadata, "P");
        }

		public void update(ViewerCell cell) {
			 
        	if (cell.getElement() instanceof SimpleRecord) {
        		if (provider.isFakeRecord(((SimpleRecord)cell.getElement())))
        			return;
        		
                SimpleRecord elem = (SimpleRecord)cell.getElement();
                int i = provider.getMetadata().getMetadataIndex(FLCGFM); 
                ((GridItem)cell.getItem()).setChecked(i, (Boolean)elem.get(i));
        	}
        }
	}

    
    /**
     * Rebuilds the state filter and reloads, keeping at least one box ticked. If none is ticked,
     * chx is re-ticked and nothing else happens. If the provider is dirty and the user declines
     * the reload, chx is flipped back, undoing the click. Otherwise the filter is set and the grid
     * reloads under a busy cursor.
     */
    void recalcStateFilter( final CCheckBox chx){
    	ArrayList<String> strs = new ArrayList<String>();
        for (int i = 0; i < checks.length; i++) {
            if (checks[i].getSelection()) {
                strs.add(orderedValues[i]);
            }
        }
        
        if (strs.isEmpty()) {
            chx.setSelection(true);
            return;
        }
        
        if (provider.isDirty() &&
				(UIUtils.showReloadMessageBox(viewer.getGrid().getShell()) != SWT.OK) ){
			//se non si conferma il ricaricamento non calcolo il nuovo filtro
			chx.setSelection(!chx.getSelection());
		} else {
	        // All five ticked means no state restriction; one uses EqualTo; two to four use InSet.
	        // For example, ticking "T" and "V" gives InSet ["T","V"].
	        if (strs.size() == checks.length) {
	            provider.removeFilter(STATE_FIELD);
	        } else if (strs.size() == 1) {
	            provider.addFilter(new GenericsContentProvider.ColumnFilter(STATE_FIELD, FilterOperator.EqualTo, strs.toArray()));
	        } else {
	            provider.addFilter(new GenericsContentProvider.ColumnFilter(STATE_FIELD, FilterOperator.InSet, strs.toArray()));
	        }
	        
	        BusyIndicator.showWhile(viewer.getGrid().getDisplay(), new Runnable() {     			
	  			public void run() {
	  				GridWrapper.get(viewer).reload();
	  			}
			});
		}
	}
 
    /**
     * Same filter rules without reload or confirmation; with nothing ticked the provider's current
     * state filter is left as is.
     */
    void recalcStateFilter() {
        ArrayList<String> strs = new ArrayList<String>();
        for (int i = 0; i < checks.length; i++) {
            if (checks[i].getSelection()) {
                strs.add(orderedValues[i]);
            }
        }
        
        if (strs.isEmpty()) {
            return;
        }
        
        if (strs.size() == checks.length) {
            provider.removeFilter(STATE_FIELD);
        } else if (strs.size() == 1) {
            provider.addFilter(new GenericsContentProvider.ColumnFilter(STATE_FIELD, FilterOperator.EqualTo, strs.toArray()));
        } else {
            provider.addFilter(new GenericsContentProvider.ColumnFilter(STATE_FIELD, FilterOperator.InSet, strs.toArray()));
        }
        
    }
    
	public void setFocus() {
		viewer.getGrid().setFocus();		
	}
	
	/**
	 * The button is enabled exactly when changes are pending; setEnabled is called only when its
	 * state differs.
	 */
	private void setFilterApplied(boolean applicato) {
		if(applyFilterButton.getEnabled() != !applicato)
			applyFilterButton.setEnabled(!applicato);
	}
	
	
	
	/**
	 * Extracts checked DDTs: only states "B" and "R" are eligible, and duplicates by key are
	 * skipped. The job runs with mode "I" after optional confirmation.
	 */
	class ExtractAction extends Action {
		public ExtractAction() {
			setId("extract");			
			setImageDescriptor(Images.getDescriptor("icons/arrow_join.png"));
			setToolTipText("Estrai DDT");
		}
		public void run() {
			for (Iterator<SimpleRecord> i = elementSelect.iterator(); i.hasNext(); ) {
				SimpleRecord elem = i.next();
				
				log.debug("stato record selezionato per estra (STATO) : " +elem.get("STATO"));
				
				// si estraggono solo i DDT in stato B o R, gli altri sono in errore
				if(!elem.get("STATO").equals("B") && !elem.get("STATO").equals("R") ) {
					
					elementError.add(elem);
				}
				else {
					// Records with equal date, number, customer and book values share this key, so
					// only the first one reached in HashSet iteration order goes to the job.
					String key = elem.get("DTBOFM")+"|"+elem.get("NRBOFM")+"|"+elem.get("CDCFFM")+"|"+elem.get("CDBOFM");
					if(elementFakeKey.contains(key)) {
						continue;
					}
					elementFakeKey.add(key);
					
					elementExtract.add(elem);					
				}
			}
			
			elementFakeKey.clear();
			
			
				// Cancelling the dialog discards the sorting and keeps the selection. Confirming,
				// or having no ineligible rows, deselects every checked row, eligible or not. The
				// job is scheduled even when the copy is empty.
				if (elementError.size() != 0 && ! UIUtils.getConfirmQuestionMessage(titleMessageDialog, extractMsg))  {
					elementError.clear();
					elementExtract.clear();
				} else {
					Object [] objs = elementSelect.toArray();
					elementSelect.clear();
					viewer.update(objs, null);
					// The job gets its own shallow copy because elementExtract is cleared on the
					// next line and reused by later runs.
					HashSet<SimpleRecord> cp = (HashSet<SimpleRecord>) elementExtract.clone();
					elementExtract.clear();
					elementError.clear();
					new PEPPOLExtractJob("Estrazione DDT...", viewer, cp, "I").schedule();
				}
		}
	}	
	
	/**
	 * One class serves two toolbar items: preview ("preview") and send ("send"). Only state "T"
	 * rows are eligible. After scheduling, both buttons stay disabled until the EnabledSend event
	 * re-enables them.
	 */
	class SendAction extends Action {
		boolean soloAnteprima = false;
		
		public SendAction (boolean _soloAnteprima)  {
			soloAnteprima = _soloAnteprima;
			
			if (soloAnteprima) { 
				setId("preview");
				setImageDescriptor(Images.getDescriptor("icons/showPreview.gif"));
				setToolTipText("Anteprima DDT");
			} else {
				setId("send");				
				setImageDescriptor(Images.getDescriptor("icons/book_go.png"));
				setToolTipText("Estrai xml e invia a pubblica amministrazione");
			}
		}
		
		@Override
		public void setEnabled(boolean enabled) {
			super.setEnabled(enabled);
		}

		public void run() {
			// Stops before any sorting when the shared check reports sending as disabled; the
			// selection is left untouched.
			if (AbstractSendReceiveView.isSendFunctionDisabled(getDescription(), viewer.getGrid().getShell(), false)) {
                return;
            }			
			
			// si inviano solo i DDT in stato T, gli altri sono in errore
			for (Iterator<SimpleRecord> i = elementSelect.iterator(); i.hasNext(); ) {
				SimpleRecord elem = i.next();
				
				if(!elem.get("STATO").equals("T")) {
					
					elementError.add(elem);
				}
				else {
					String key = elem.get("DTBOFM")+"|"+elem.get("NRBOFM")+"|"+elem.get("CDCFFM")+"|"+elem.get("CDBOFM");
					if(elementFakeKey.contains(key)) {
						continue;
					}
					elementFakeKey.add(key);
					
					elementExtract.add(elem);					
				}
			}
			elementFakeKey.clear();
			String textMsg;
			if(soloAnteprima) {
				textMsg = previewMsg;
			} else {
				textMsg = sendMsg;
			}
			
			if (elementError.size() != 0 && ! UIUtils.getConfirmQuestionMessage(titleMessageDialog, textMsg)) {				
				elementError.clear();
				elementExtract.clear();
			} else {
				Object [] objs = elementSelect.toArray();
				elementSelect.clear();
				viewer.update(objs, null);
				HashSet<SimpleRecord> cp = (HashSet<SimpleRecord>) elementExtract.clone();
				elementExtract.clear();
				elementError.clear();
	
				// The job title depends on preview mode and on whether the service is used, so
				// without the service the send button only produces xml.
				String testoAzione;
				if (soloAnteprima) {
					testoAzione = "Anteprima DDT";
				} else {
					if (!SettingsUtils.getInstance().useIXServicePEPPOL()) {
						testoAzione = "Estrazione xml";
					} else {
						testoAzione = "Estrazione xml e invio alla pubblica amministrazione";					
					}
				}
				new PEPPOLSendJob(testoAzione, viewer, cp, soloAnteprima).schedule();
				// disattivo invio e anteprima fino all'evento che li riabilita
				enabledSend().setEnabled(false);
				enabledPreview().setEnabled(false);
			}
		}
	}
	
	/**
	 * Deletes extracted DDTs with job mode "D". With the service, only "T" rows are eligible and
	 * duplicate keys are skipped. Without it, "T" and "V" rows are eligible and no key check is
	 * done.
	 */
	class DeleteAction extends Action {
		public DeleteAction() {
			setId("delete");			
			setImageDescriptor(Images.getDescriptor("icons/cross.png"));
			setToolTipText("Elimina");
		}
		public void run() {

			for (Iterator<SimpleRecord> i = elementSelect.iterator(); i.hasNext(); ) {
				SimpleRecord elem = i.next();

				if (SettingsUtils.getInstance().useIXServicePEPPOL()) {
					if(!elem.get("STATO").equals("T")) {
						
						elementError.add(elem);
					}
					else {
						String key = elem.get("DTBOFM")+"|"+elem.get("NRBOFM")+"|"+elem.get("CDCFFM")+"|"+elem.get("CDBOFM");
						if(elementFakeKey.contains(key)) {
							continue;
						}
						elementFakeKey.add(key);
						
						elementExtract.add(elem);					
					}
				} else {
					if (elem.get("STATO").equals("T") || elem.get("STATO").equals("V")) {
						elementExtract.add(elem);
					} else {
						elementError.add(elem);
					}
				}
			}
			elementFakeKey.clear();
		
			if (elementError.size() != 0 && ! UIUtils.getConfirmQuestionMessage(titleMessageDialog, deleteMsg)) {
				elementError.clear();
				elementExtract.clear();
			} else {
				Object [] objs = elementSelect.toArray();
				elementSelect.clear();
				viewer.update(objs, null);
				HashSet<SimpleRecord> cp = (HashSet<SimpleRecord>) elementExtract.clone();
				elementExtract.clear();
				elementError.clear();
				new PEPPOLExtractJob("Cancellazione DDT estratti...", viewer, cp, "D").schedule();
			}
		}
	}
	
	/**
	 * isEnabled is computed on each call: the service must be on, the configured provider must not
	 * be the one ReadResources recognises, and the user setting must be non-blank.
	 */
	class OpenXCAction extends Action {
		public OpenXCAction() {
			setId("Discovery-XChange");	
			setImageDescriptor(Images.getDescriptor("icons/discoveryXC.png"));
			setToolTipText("Portale Discovery-XChange");
		}
		public void run() {
			openDiscoveryXC();
		}
		
		public boolean isEnabled() {
			boolean enable = SettingsUtils.getInstance().useIXServicePEPPOL() &&
					!ReadResources.isIXServiceProviderPeppol(SettingsUtils.getInstance().getServiceProviderPEPPOL().getValue());
			
			String userXC = SettingsUtils.getInstance().getUserXc();
				
			if (enable && userXC != null && !userXC.trim().isEmpty()) {
				return true;
			}
			
			return false;
		}
	}
	
	/**
	 * Opens the portal URL in the external browser; any failure, including a malformed URL, is
	 * only logged.
	 */
	private void openDiscoveryXC() {
		try {
			PlatformUI.getWorkbench().getBrowserSupport().getExternalBrowser().
				openURL(new URL(XCSuiteConnector.getServerURLDDT()));
		} catch (Exception x) {
			log.error("Errore in apertura pagina web Discovery XChange: " + x);
		}
	}
	    	
	class RefreshAction extends Action {
	    public RefreshAction() {
	    	setId("refresh");	    	
	        setImageDescriptor(Images.getDescriptor("icons/arrow_refresh.png"));
	        setToolTipText("Ricarica");
	    }
	    /**
	     * Reloads through ricarica, so unsaved changes prompt first.
	     */
	    public void run() {
	        ricarica();
	    }
	}
	
	/**
	 * Drop-down action. A click on the arrow opens a menu whose item checks every listed DDT. A
	 * click on the body checks the highlighted ones.
	 */
	class CheckStatusAction extends Action {
    	Menu menu;
    	public CheckStatusAction() {
            super("", IAction.AS_DROP_DOWN_MENU);			
			setId("checkStatus");	   
			setImageDescriptor(Images.getDescriptor("icons/rainbow.png"));
	        setToolTipText("Controlla stato DDT selezionati");
        }

        @Override
        public void runWithEvent(Event event) {
            if (event.detail == SWT.ARROW) {
            	final ToolItem ti = (ToolItem) event.widget;
            	// The menu is built once and disposed together with the tool item, which also
            	// removes this listener.
            	if (menu == null) {
            		ti.addDisposeListener(new DisposeListener() {
            			public void widgetDisposed(DisposeEvent e) {
            				if (menu != null) {
            					menu.dispose();
            					menu = null;
            					ti.removeDisposeListener(this);
            				}
            			}
            		});
            		menu = new Menu(ti.getParent().getShell(), SWT.POP_UP);
            		
            		MenuItem mi = new MenuItem(menu, SWT.CASCADE);
            		mi.setText("Controlla tutti i DDT elencati");
            		mi.addSelectionListener(new SelectionAdapter() {
            			public void widgetSelected(SelectionEvent e) {
            				// Fetches until the provider reports end of data, so selectAll covers
            				// every record and not only the loaded page.
            				for (; ! provider.isEof();)
            					provider.fetch();
            				viewer.refresh();
            				viewer.getTable().selectAll();
            				esegui();
            				viewer.getTable().deselectAll();
            			}
            		});
            	}
            
                Rectangle rect = ti.getBounds();
                Point pt = new Point(rect.x, rect.y + rect.height); 
                pt = ti.getParent().toDisplay(pt);
                menu.setLocation(pt.x, pt.y);
                menu.setVisible(true);
            } else {
                esegui();
            }
            // Action.run does nothing by default, so this call adds no second check.
            super.runWithEvent(event);
        }       
        
        /**
         * Sends only highlighted rows in state "A" or "R" to the status job. The job is scheduled
         * even when the list is empty.
         */
        public void esegui() {
        	IStructuredSelection sel = (IStructuredSelection) viewer.getSelection();	        	
			ArrayList<SimpleRecord> list = new ArrayList<SimpleRecord>();
			for (Iterator<?> iter = sel.iterator();iter.hasNext();) {
				SimpleRecord sr = (SimpleRecord) iter.next();
				if (sr.get("STATO").equals("A") || sr.get("STATO").equals("R"))
					list.add(sr);
			}    		
        	new PEPPOLStatusCheckJob("Controllo stato DDT...", viewer, list).schedule();
        }
	}
	
	/**
	 * A preference value of 0 means no date limit and removes the DTBOFM filter. Otherwise the
	 * millis are formatted as yyyyMMdd with the connection profile's locale, parsed as a
	 * BigDecimal, and rows are kept where DTBOFM is greater than or equal to that number.
	 */
	private void changeFilterDate() {
		long dateLong = PEPPOLCustomFiltersPrefPage.getFilterDate();
		if (dateLong != 0) {
			DateFormatter dateFormatter = new DateFormatter("yyyyMMdd", ConnectionFactory.getInstance().getCurrentISeriesConnection().getProfile().getLocale());
			dateFormatter.setValue(new Date(dateLong));			
			provider.addFilter(new GenericsContentProvider.ColumnFilter(DTBOFM, FilterOperator.GreaterOrEqualTo, new Object[]{new BigDecimal(dateFormatter.getEditString())}));
		} else
			provider.removeFilter(DTBOFM);
	
		}
	
    /**
     * Reloads only if nothing is dirty or the user confirms; the tracker is refreshed in either
     * case.
     */
    private void ricarica() {
		if (! provider.isDirty() ||
				(UIUtils.showReloadMessageBox(viewer.getGrid().getShell()) == SWT.OK))
			GridWrapper.get(viewer).reload();
		GridWrapper.get(viewer).getTrackerManager().refreshTracker();
	}
    
    /* mi prendo l'handle del bottone */
    public IAction enabledSend() {
        return ((ActionContributionItem) this.getViewSite().getActionBars().getToolBarManager().find("send")).getAction();
    }
    
    public IAction enabledPreview() {
        return ((ActionContributionItem) this.getViewSite().getActionBars().getToolBarManager().find("preview")).getAction();
    }
    
    /**
     * Unregisters the observers before disposal so no events reach a disposed view.
     */
    public void dispose() {
		EventManager.removeObserver(this);
		super.dispose();
	}
}
