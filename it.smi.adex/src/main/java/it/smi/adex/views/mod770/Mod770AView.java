/*
 * Shows the 770 supply extractions in a Nebula grid with a check column and lets the user act on
 * them. The checked records live in elementSelect, which the content provider, the check label
 * provider and the check editor share. The popup menu uses the rows highlighted in the grid
 * instead. The text, confirm and PDF actions read elementSelect and move the records they accept
 * into elementExtract, often after a state check. They then take a copy, clear all three sets and
 * call the server wrapper or a job for each record. Each reload selects the first row and passes
 * its key (year, model, supply type, progressive) to the two secondary views when they are open.
 * The state legend checkboxes set a filter on STATO in the provider.
 */
package it.smi.adex.views.mod770;

import it.smi.adex.Images;
import it.smi.adex.contentproviders.generics.GenericsContentProvider;
import it.smi.adex.contentproviders.mod770.Mod770AContentProvider;
import it.smi.adex.data.ColumnMetadata;
import it.smi.adex.data.DataType;
import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.jobs.CreateMod770PdfJob;
import it.smi.adex.jobs.CreateTextFileJob;
import it.smi.adex.utils.ADEControlProceduresUtil;
import it.smi.adex.utils.UIUtils;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.adex.utils.mod770.Mod770Utils;
import it.smi.adex.views.itVatDeclaration.DockerFileOpener;
import it.smi.adex.widgets.GridCellLabelProvider;
import it.smi.adex.widgets.GridWrapper;
import it.smi.adex.widgets.QueryColumnTracker;
import it.smi.adex.widgets.QueryColumnTrackerManager;
import it.smi.adex.wrapper.CG77016Wrapper;
import it.smi.connection.http.HttpSettingsUtils;
import it.smi.palmax.enums.FilterOperator;
import it.smi.palmax.event.EventManager;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;
import it.smi.palmax.widgets.basic.CCheckBox;

import java.io.File;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.e4.xwt.XWT;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.window.Window;
import org.eclipse.nebula.jface.gridviewer.CheckEditingSupport;
import org.eclipse.nebula.jface.gridviewer.GridTableViewer;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.ui.preferences.ScopedPreferenceStore;
import org.jfree.util.Log;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * createPartControl must run before any action, listener or helper is used, because they all
 * dereference viewer and provider, which it assigns.
 */
public class Mod770AView extends ViewPart {
	
	private static final Logger log = Logger.getLogger(Mod770AView.class);
	
	/**
	 * Workbench id of this view; filterPercipientView finds the two secondary views by their own
	 * ids.
	 */
	public static final String ID = "it.smi.adex.v.Mod770Extraction";
	private static final String SELEZIONE = "FLSEL";
	/**
	 * Column keys into SimpleRecord; createPartControl builds the ColumnMetadata with the same
	 * literal strings, so a change to one must be copied to the other.
	 */
	public static final String ANNO = "C770A16F.ANFOAA";
	public static final String MODELLO = "C770A16F.ORSEAA";
	public static final String STATO = "C770A16F.STATAA";
	public static final String TIPO_FORNITURA = "C770A16F.TPINAA";
	public static final String PROG_FORNITURA = "C770A16F.NUFOAA";
	public static final String DATA_ESTR = "C770A16F.DTESAA";
	/**
	 * Records the user has checked. It is passed to Mod770AContentProvider and read by
	 * GridCellCheckProvider to draw each row's checkbox, so membership depends on SimpleRecord
	 * equality and hashing.
	 */
	private final HashSet<SimpleRecord> elementSelect = new HashSet<SimpleRecord>(); 
	/**
	 * Scratch set that an action's run fills with the records accepted for its operation; it is
	 * cleared before run goes on to the server calls, and on cancel.
	 */
	private final HashSet<SimpleRecord> elementExtract = new HashSet<SimpleRecord>(); 
	/**
	 * Scratch set of the records an action rejects; when it is non-empty, the action asks whether
	 * to go on without them.
	 */
	private final HashSet<SimpleRecord> elementError = new HashSet<SimpleRecord>(); 

	private Mod770AContentProvider provider;
	private GridTableViewer viewer;
	/**
	 * The five legend checkboxes; index i matches the state code orderedValues[i].
	 */
	CCheckBox[] checks;
	private RefreshAction refAction;
	private CreateTxtAction txtAction;
	private ConfirmMod770Action confirmAction;
	private CreatePdfAction pdfAction;
	private static final String titleMessageDialog = "Errori";
	/**
	 * Shown by CreateTxtAction when some checked records are in a state it does not accept.
	 */
	private static final String txtMsg = "Sono state scelte estrazioni dati che non si possono includere nel file .txt. Premendo 'OK' sarà possibile proseguire e le estrazioni non idonee verranno automaticamente deselezionate.";
	
	private static final String noSelection = "Selezionare con il check almeno un record.";
	private static final String confirmErrorMsg = "Sono state scelte estrazioni dati non valide per la conferma. Premendo 'OK' sarà possibile proseguire e le estrazione non idonee verranno automaticamente deselezionate.";
	private static final String confirmConfirmation = "Confermando l'invio i dati non saranno piu manutenzionabili. Premere 'OK' per confermare.";


	private static final String pdfMsg = "Sono state scelte estrazioni dati che non si possono includere nel file PDF. Premendo 'OK' sarà possibile proseguire e le estrazione non idonee verranno automaticamente deselezionate.";
	
	/**
	 * Builds the widgets from the XWT layout, the popup menu, the columns, the legend, the sorters
	 * and the key handling, then the toolbar, and loads the data last. refreshActionState runs at
	 * the end and needs the action fields, so the toolbar section must come before it.
	 */
	@Override
	public void createPartControl(Composite parent) {
		EventManager.registerObserver(this);

		Control context = UIUtils.createWidgetFromXWT(parent, getClass());
		// The XWT layout must contain an element named "table", plus chxState1..5 and lblState1..5
		// for the legend.
		Grid table = (Grid) XWT.findElementByName(context, "table");
		viewer = new GridTableViewer(table);
		// Hash lookup lets viewer.update(element, ...) find a row's item from the record itself,
		// which the check handling uses all the time; it relies on SimpleRecord's hashCode/equals.
		viewer.setUseHashlookup(true);
		
		// menu
		Menu menuPopup = new Menu(viewer.getControl());
		
		viewer.getControl().setMenu(menuPopup);

	    MenuItem popupSel = new MenuItem(menuPopup, SWT.NONE);
	    popupSel.setText("Seleziona");
	    popupSel.setImage(Images.get(Images.VISIBLE));
	    // Adds every highlighted row to elementSelect, then repaints only those rows so the check
	    // column shows the new set.
	    popupSel.addSelectionListener(new SelectionListener() {
	    	public void widgetSelected(SelectionEvent e) {
	    		final IStructuredSelection ss = (IStructuredSelection) viewer.getSelection();
    			final Object[] objs = ss.toArray();
    			for (final Object o : objs)
    				elementSelect.add((SimpleRecord) o);
	    		viewer.update(objs, null);
	    	}
	    	public void widgetDefaultSelected(SelectionEvent e) {
	    	}
		});
	    
	    MenuItem popupDes = new MenuItem(menuPopup, SWT.NONE);
	    popupDes.setText("Deseleziona");
	    popupDes.setImage(Images.get(Images.INVISIBLE));
	    // Removes the highlighted rows from elementSelect and repaints them.
	    popupDes.addSelectionListener(new SelectionListener() {
	    	public void widgetSelected(SelectionEvent e) {
	    		final IStructuredSelection ss = (IStructuredSelection) viewer.getSelection();
    			final Object[] objs = ss.toArray();
    			for (final Object o : objs)
    				elementSelect.remove(o);
	    		viewer.update(objs, null);
	    	}
	    	public void widgetDefaultSelected(SelectionEvent e) {
	    	}
		});
	    
	    // POPUP: ANNULLA
	    
	    final MenuItem popupDelete = new MenuItem(menuPopup, SWT.NONE);
	    popupDelete.setText("Annulla fornitura");
	    popupDelete.setImage(Images.get(Images.DELETE));
	    popupDelete.addSelectionListener(new SelectionListener() {
	    	public void widgetSelected(SelectionEvent e) {
	    		// One confirmation covers the whole highlighted selection; answering no aborts
	    		// before any server call.
	    		if (!MessageDialog.openQuestion(viewer.getGrid()
						.getShell(), getTitle(),
						"Si sta cancellando un'intera estrazione. Procedere?"))
					return;
	    		final IStructuredSelection ss = (IStructuredSelection) viewer.getSelection();
	    			final Object[] objs = ss.toArray();
	    			for (final Object o : objs) {
	    				if (o instanceof SimpleRecord) {
	    					SimpleRecord record = (SimpleRecord) o;
	    					BigDecimal anno = (BigDecimal) record
	    							.get(ANNO);
	    					String modello = (String) record
	    							.get(MODELLO);
	    					String tipoInvio = (String) record
	    							.get(TIPO_FORNITURA);
	    					BigDecimal progInvio = (BigDecimal) record
	    							.get(PROG_FORNITURA);
	    					// Confirmed supplies ("C") are reported and skipped, and the loop
	    					// moves on to the next record. The state value must not be null here.
	    					if (record.get(STATO).equals("C")) {
	    						MessageBox mb = new MessageBox(Display
	    								.getCurrent().getActiveShell(),
	    								SWT.OK);
	    						mb.setText(getTitle());
	    						mb.setMessage(String
	    								.format(
	    										"La fornitura %1$s non può essere cancellata perchè già confermata",
	    										anno + " - " + modello + " - "
	    												+ tipoInvio + " - "
	    												+ progInvio));
	    						mb.open();
	    						continue;
	    					}
	    					CG77016Wrapper caller = new CG77016Wrapper();
	    					// Positional call: the supply key goes in the second, third, fourth
	    					// and seventh arguments; the other slots are zeros and empty strings
	    					// for this operation.
	    					boolean isOk = caller.invoke("D", anno, modello, tipoInvio, BigDecimal.ZERO, 
	    							 BigDecimal.ZERO, progInvio, BigDecimal.ZERO, "", "", BigDecimal.ZERO, true);
	    					// A failed deletion shows the server's message, or a generic one when
	    					// it is blank, and the loop still goes on with the remaining rows.
	    					if (!isOk) {
	    						MessageBox mb = new MessageBox(Display
	    								.getCurrent().getActiveShell(),
	    								SWT.OK);
	    						mb.setText(getTitle());
	    						String messaggio = caller.getErrorMessage();
	    						if (messaggio.trim().isEmpty())
	    							messaggio = "Errore durante la chiamata al programma server.";
	    						mb.setMessage(messaggio);
	    						mb.open();
	    					}
	    				}
	    			}
	    		// Reloads even after partial failures, so the grid matches the server state.
	    		ricarica(viewer);
	    	}
	    	
	    	public void widgetDefaultSelected(SelectionEvent e) {
	    	}

		});
	  //fine popup

	    
	  // POPUP: COPIA PER INTEGRAZIONE  
	    MenuItem popupCopiaIntegrazione = new MenuItem(menuPopup, SWT.NONE);
	    popupCopiaIntegrazione.setText("Copia per integrazione");
	    popupCopiaIntegrazione.setImage(Images.get(Images.COPY));
	    popupCopiaIntegrazione.addSelectionListener(new SelectionListener() {
	    	public void widgetSelected(SelectionEvent e) {
	    		final IStructuredSelection ss = (IStructuredSelection) viewer.getSelection();
	   			// Only the first highlighted row is used. Indexing [0] needs a non-empty
	   			// selection, which menuShown ensures by disabling every item when nothing is
	   			// selected.
	   			final Object obj = ss.toArray()[0];
	   				if (obj instanceof SimpleRecord) {
	   					SimpleRecord record = (SimpleRecord) obj;

	   							BigDecimal anno = (BigDecimal) record
	   									.get(ANNO);
	   							String modello = (String) record
	   									.get(MODELLO);
	   							String tipoInvio = (String) record
	   									.get(TIPO_FORNITURA);
	   							BigDecimal progInvio = (BigDecimal) record
	   									.get(PROG_FORNITURA);
	   							// Years from 2017 on open Mod770CopyDialog with the integrative
	   							// flag true; earlier years call the wrapper directly. For example,
	   							// year 2016 takes the wrapper branch and 2018 the dialog.
	   							if(anno.compareTo(new BigDecimal("2017"))>=0)
	   							{
		   							//COPIA PER INTEGRAZIONE
	   								Mod770CopyDialog copyDialog = new Mod770CopyDialog(Display.getCurrent().getActiveShell());
	   								copyDialog.create();
	   								//SETTO I PARAMETRI: (year, fromModule, modelNo, progNo, isIntegrative)
	   								copyDialog.setDefault(anno, modello, tipoInvio, progInvio, true);
	   								copyDialog.open();
	   							}
	   							else
	   							{
		   							//COPIA DOCUMENTALE PER INTEGRAZIONE	
	 								CG77016Wrapper caller = new CG77016Wrapper();
	 		    					// The target year and model go in the second and third
	 		    					// arguments, with type "N"; the source key (year, model, type,
	 		    					// progressive) fills the last data slots.
	 		    					boolean isOk = caller.invoke("C", anno, modello, "N", BigDecimal.ZERO, 
	 	 		    							 BigDecimal.ZERO, BigDecimal.ZERO, anno, modello, tipoInvio, progInvio, true);
	 	 		    					if (!isOk) {
	 	 		    						MessageBox mb = new MessageBox(Display
	 	 		    								.getCurrent().getActiveShell(),
	 	 		    								SWT.OK);
	 	 		    						mb.setText(getTitle());
	 	 		    						String messaggio = caller.getErrorMessage();
	 	 		    						if (messaggio.trim().isEmpty())
	 	 		    							messaggio = "Errore durante la chiamata al programma server.";
	 	 		    						mb.setMessage(messaggio);
	 	 		    						mb.open();
	 	 		    						// A server failure returns here, so the grid is not
	 	 		    						// reloaded.
	 	 		    						return;
	 	 		    					}
	   							}
	   							// Reached after the dialog closes, whatever it returned, or after
	   							// a successful wrapper call.
	   							ricarica(viewer);
	   			}
			}

			

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
	    
	  //FINE COPIA PER INTEGRAZIONE
	    
	  //POPUP: COPIA PER CORREZIONE   
	    MenuItem popupCopiaCorrezione = new MenuItem(menuPopup, SWT.NONE);
	    popupCopiaCorrezione.setText("Copia per correzione");
	    popupCopiaCorrezione.setImage(Images.get(Images.COPY));
	    popupCopiaCorrezione.addSelectionListener(new SelectionListener() {
	    	public void widgetSelected(SelectionEvent e) {
	    		final IStructuredSelection ss = (IStructuredSelection) viewer.getSelection();
	    			final Object obj = ss.toArray()[0];
	    				if (obj instanceof SimpleRecord) {
	    					SimpleRecord record = (SimpleRecord) obj;

	    							BigDecimal anno = (BigDecimal) record
	    									.get(ANNO);
	    							String modello = (String) record
	    									.get(MODELLO);
	    							String tipoInvio = (String) record
	    									.get(TIPO_FORNITURA);
	    							BigDecimal progInvio = (BigDecimal) record
	    									.get(PROG_FORNITURA);
	    							// Same split as the integrative copy, but the dialog gets
	    							// false for its integrative flag and the wrapper gets type
	    							// "C".
	    							if(anno.compareTo(new BigDecimal("2017"))>=0)
			   							{
			   							//COPIA PER CORREZIONE
				   							Mod770CopyDialog copyDialog = new Mod770CopyDialog(Display.getCurrent().getActiveShell());
				   							copyDialog.create();
				   							// (year, fromModule, modelNo, progNo, isIntegrative)
	    									copyDialog.setDefault(anno, modello, tipoInvio, progInvio, false);
				   							copyDialog.open();
			   							}
			   							else
			   							{
			   								//COPIA DOCUMENTALE PER CORREZIONE
			   								CG77016Wrapper caller = new CG77016Wrapper();
    										// Same layout as the integrative call, with "C" in the
    										// fourth argument.
    										boolean isOk = caller.invoke("C", anno, modello, "C", BigDecimal.ZERO, 
    					 							 BigDecimal.ZERO, BigDecimal.ZERO, anno, modello, tipoInvio, progInvio, true  );
    										if (!isOk) {
    											MessageBox mb = new MessageBox(Display.getCurrent().getActiveShell(),SWT.OK);
    											mb.setText(getTitle());
    											String messaggio = caller.getErrorMessage();
    											if (messaggio.trim().isEmpty())
    												messaggio = "Errore durante la chiamata al programma server.";
    											mb.setMessage(messaggio);
    											mb.open();
    											// On failure the handler stops without reloading.
    											return;
			   								
    										}
			   							}
	    							
	    							
    							ricarica(viewer);
	    				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
	    
	  //FINE COPIA PER CORREZIONE
	    
	  //POPUP: VISUALIZZA FRONTESPIZIO
	    
	    final MenuItem popupDett = new MenuItem(menuPopup, SWT.NONE);
		popupDett.setText("Visualizza frontespizio");
		popupDett.setImage(Images.get(Images.DETAIL_VIEW));
		popupDett.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				final IStructuredSelection ss = (IStructuredSelection) viewer.getSelection();
				final Object obj = ss.toArray()[0];
					if (obj instanceof SimpleRecord) {
						final SimpleRecord record = (SimpleRecord) obj;
		
						Mod770BFormDialog detailDialog = new Mod770BFormDialog(
								Display.getCurrent().getActiveShell());
						detailDialog.create();
						// Year and progressive go through String.valueOf before BigDecimal, so any
						// numeric or string value in the record parses; a null would become "null"
						// and the constructor would throw NumberFormatException.
						detailDialog.setValLoadData(new BigDecimal(String
								.valueOf(record.get(ANNO))),
								String.valueOf(record.get(MODELLO)),
								String.valueOf(record.get(TIPO_FORNITURA)),
								new BigDecimal(String.valueOf(record
										.get(PROG_FORNITURA))));
						// create() has already built the dialog's controls, so the key is set and
						// the data loaded into them before open() shows the dialog.
						detailDialog.loadData();
						detailDialog.open();
					}
			}
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

		menuPopup.addMenuListener(new MenuListener() {
			@Override
			public void menuHidden(MenuEvent e) {
			}

			@Override
			public void menuShown(MenuEvent e) {
				final IStructuredSelection ss = (IStructuredSelection) viewer.getSelection();
				final Object[] objs = ss.toArray();
				// Without a selected row every item is disabled. Otherwise the first selected row
				// is read, and Delete is disabled for confirmed supplies.
				for (MenuItem item : ((Menu) e.widget).getItems())
					item.setEnabled(objs.length > 0);
				if (objs.length == 0)
					return;
				// The cast assumes every grid element is a SimpleRecord.
				SimpleRecord sr = (SimpleRecord) objs[0];
				if (sr.get(STATO).equals("C"))
					popupDelete.setEnabled(false);
				else
					popupDelete.setEnabled(true);
			}
		});
		
		//FINE POPUP
		
		
	    //table
		Metadata M = new Metadata();
		// The provider and the wrapper receive M and the shared selection set before any column is
		// added; the columns go into M afterwards through M.add.
		this.provider = new Mod770AContentProvider(M, elementSelect);
		// Later code gets this wrapper back with GridWrapper.get(viewer).
		GridWrapper gw = new GridWrapper(viewer, M);
		
		//checkbox
		
		M.add(new ColumnMetadata("Selezione", "FLSEL", DataType.BOOL, true, false,
				Boolean.FALSE, false, false, 70));
		// The check column's label provider draws the box from elementSelect and also greys the
		// rows that must not be selected.
		gw
			.setLabelProvider("FLSEL", new GridCellCheckProvider(M
						.getMetadataIndex("FLSEL"), provider, M
						.getMetadata("FLSEL")));
		
		gw
			.setEditor("FLSEL", new CheckEditingSupport(viewer) {
		    // A greyed record, one in the provider's grey map, is not changed: the row is only
		    // repainted, so the box goes back to its stored state. Otherwise true adds the record
		    // to elementSelect and false removes it.
		    public void setValue(Object element, Object value) {
		    	
		    	SimpleRecord elem = (SimpleRecord) element;
		    	if(provider.getGreyMap().contains(element))
		    		viewer.update(element, null);
		        else if ((Boolean) value)
		        	elementSelect.add(elem);
		        else
		        	elementSelect.remove(elem);
		    }
		});
		
		//Anno
		M.add(new ColumnMetadata("Anno", "C770A16F.ANFOAA", DataType.DECIMAL, true, true,
				null, true, false, 50));
		// Without a map, the DECIMAL column is formatted with no grouping, so year 2016 shows as
		// "2016".
		gw
			.setLabelProvider("C770A16F.ANFOAA", new ACellLabelProvider(M
					.getMetadataIndex("C770A16F.ANFOAA"), provider, M
					.getMetadata("C770A16F.ANFOAA")));
		
		//Modello
		M.add(new ColumnMetadata("Modello", "C770A16F.ORSEAA", DataType.STRING, true, true,
				null,true, false, 80));
		// Codes stored in the column are shown as these labels; a code not in the map shows as
		// empty text.
		Map<Object, String> modelloValues = new HashMap<Object, String>();
		modelloValues.put("O", "Ordinario");
		modelloValues.put("S", "Semplificato");
		gw
		.setLabelProvider("C770A16F.ORSEAA", new ACellLabelProvider(M
					.getMetadataIndex("C770A16F.ORSEAA"), provider, M
					.getMetadata("C770A16F.ORSEAA"), true, modelloValues));
				
		//stato fornitura
		M.add(new ColumnMetadata("Stato", "C770A16F.STATAA", DataType.STRING, true, true,
				null, false, false, 80));
		Map<Object, String> statoValues = new HashMap<Object, String>();
		statoValues.put("A", "Anomalia");
		statoValues.put("C", "Confermato");
		statoValues.put("I", "Inviato");
		// A blank state maps to blank text; the blank code is also the first legend entry in
		// orderedValues.
		statoValues.put("", "");
		statoValues.put("V", "Da validare");
		gw
			.setLabelProvider("C770A16F.STATAA", new ACellLabelProvider(M
					.getMetadataIndex("C770A16F.STATAA"), provider, M
					.getMetadata("C770A16F.STATAA"), true, statoValues));
		
		//Tipo fornitura
		M.add(new ColumnMetadata("Tipo\rfornitura", "C770A16F.TPINAA",  DataType.STRING, true, true,
				null, false, false, 70));
		Map<Object, String> tipoValues = new HashMap<Object, String>();
		// Type "I" is shown as an empty cell, and only the corrective and integrative types get a
		// label.
		tipoValues.put("I", "");
		tipoValues.put("C", "Correttiva");
		tipoValues.put("N", "Integrativa");
		gw
				.setLabelProvider("C770A16F.TPINAA", new ACellLabelProvider(M
						.getMetadataIndex("C770A16F.TPINAA"), provider, M
						.getMetadata("C770A16F.TPINAA"), true, tipoValues));
		
		//Progressivo
		M.add(new ColumnMetadata("Progressivo\rfornitura", "C770A16F.NUFOAA",  DataType.DECIMAL, true, true,
				null, false, false, 80));
		gw
				.setLabelProvider("C770A16F.NUFOAA", new ACellLabelProvider(M
						.getMetadataIndex("C770A16F.NUFOAA"), provider, M
						.getMetadata("C770A16F.NUFOAA")));
		
		//Data estrazione
		M.add(new ColumnMetadata("Data\restrazione", "C770A16F.DTESAA",  DataType.DATE, true, true,
				null, false, false, 80));
		gw
				.setLabelProvider("C770A16F.DTESAA", new ACellLabelProvider(M
						.getMetadataIndex("C770A16F.DTESAA"), provider, M
						.getMetadata("C770A16F.DTESAA")));
		
		//filtro per stato: check e label della legenda
		SelectionAdapter stateSelectionAdapter = new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				CCheckBox chx = (CCheckBox) e.widget;
				recalcStateFilter(chx);
			}
		};
		checks = new CCheckBox[5];
		for (int i = 0; i < checks.length; i++) {
			// Checkbox i+1 in the layout is stored at index i, and that index picks the state code
			// in orderedValues.
			final CCheckBox chx = (CCheckBox) XWT.findElementByName(context, "chxState" + (i + 1));
			chx.addSelectionListener(stateSelectionAdapter);
			checks[i] = chx;
			Label lbl = (Label) XWT.findElementByName(context, "lblState" + (i + 1));
			//il click sulla label inverte il check corrispondente
			lbl.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseDown(MouseEvent e) {
					// The label toggles the box itself and calls recalcStateFilter directly,
					// because setSelection on an SWT control doesn't send a selection event.
					chx.setSelection(!chx.getSelection());
					recalcStateFilter(chx);
				}
			});
		}
		refreshLegenda();
		
		// ordina per anno desc, modello, tipo e progressivo fornitura
		GenericsContentProvider.ColumnSort cs = new GenericsContentProvider.ColumnSort("C770A16F.ANFOAA", false, false);
		provider.addSorter(cs);
		GenericsContentProvider.ColumnSort cs1 = new GenericsContentProvider.ColumnSort("C770A16F.ORSEAA", true, false);
		provider.addSorter(cs1);
		
		GenericsContentProvider.ColumnSort cs2 = new GenericsContentProvider.ColumnSort("C770A16F.TPINAA", true, false);
		provider.addSorter(cs2);
		
		GenericsContentProvider.ColumnSort cs3 = new GenericsContentProvider.ColumnSort("C770A16F.NUFOAA", true, false);
		provider.addSorter(cs3);
		
		//imposta il tipo di contenuto per la tabella
		viewer.setContentProvider(provider);
		
		//la barra spaziatrice seleziona/deseleziona le righe
		table.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				final int SPACE = 32;
				if (e.keyCode == SPACE) {
					final IStructuredSelection ss = (IStructuredSelection) viewer.getSelection();
					// The first highlighted row decides the direction for the whole selection. For
					// example, with A checked and B unchecked and A first, space unchecks both.
					final boolean check = !elementSelect.contains(ss.getFirstElement());
					final Object[] objs = ss.toArray();
					for (final Object o : objs) {
						if (check)
							elementSelect.add((SimpleRecord) o);
						else
							elementSelect.remove(o);
					}
					viewer.update(objs, null);
				}
			}
		});
		
		//TOOLBAR
		final IToolBarManager tbm = getViewSite().getActionBars().getToolBarManager();
		// Toolbar order: extract, refresh, PDF, text file, confirm, split by separators.
		tbm.add(new ExtractMod770ByParameterAction());
		tbm.add(new Separator());
		refAction = new RefreshAction();
		tbm.add(refAction);
		tbm.add(new Separator());
		pdfAction = new CreatePdfAction();
		tbm.add(pdfAction);
		txtAction = new CreateTxtAction();
		tbm.add(txtAction);
		tbm.add(new Separator());
		confirmAction = new ConfirmMod770Action();
		tbm.add(confirmAction);
		
		//filtra i dati da visualizzare
		gw.apply("M");
		//gestisce i valori ricercabili per la tabella
		QueryColumnTrackerManager tm = GridWrapper.get(viewer).getTrackerManager();
		//aggiunge i filtri
		tm.setOpen(true);
	    gw.reload();
	    // Row 0 is selected before the secondary views are filtered, so they show the first
	    // supply.
	    viewer.getGrid().setSelection(0);
	    //refresh toolbar
	    refreshActionState();
	    //refresh secondary panels
	    filterPercipientView(viewer);
	    
		//evento per il cambio della riga selezionata
		viewer.getGrid().addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				//refresh dei pannelli secondari
				filterPercipientView(viewer);
			
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
	}
	
	/**
	 * Filtra la vista dei soggetti beneficiari
	 * @param viewer
	 */
	public void filterPercipientView(GridTableViewer viewer)
	{
		// The secondary views are looked up on each call. If a view is not open, it is
		// simply not filtered.
		IViewPart viewD = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView("it.smi.adex.v.Mod770STI");
		if(viewD!=null)
		{
			// The cast assumes the view with that id is a Mod770DView.
			Mod770DView percipeintView = (Mod770DView) viewD;
			final IStructuredSelection ss = (IStructuredSelection) viewer.getSelection();
			final Object[] objs = ss.toArray();
			if(objs.length==0)
			{
				// With no row selected, the view is filtered with a zero year and progressive and
				// an empty model and type.
				percipeintView.filterByKey(BigDecimal.ZERO, "", "", BigDecimal.ZERO);
			}
			else
			{
				SimpleRecord record = (SimpleRecord) objs[0];
				if (record!=null) 
				{
					// Only the first selected row's key is passed; its values are converted
					// through String.valueOf as in the detail dialog.
					percipeintView.filterByKey(new BigDecimal(String.valueOf(record.get(ANNO))),
								String.valueOf(record.get(MODELLO)),
								String.valueOf(record.get(TIPO_FORNITURA)),
								new BigDecimal(String.valueOf(record.get(PROG_FORNITURA))));
				}
			}
		}
		IViewPart viewY = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView("it.smi.adex.v.Mod770Y");
		if(viewY!=null)
		{
			// The cast assumes the view with that id is a Mod770YView.
			Mod770YView yView = (Mod770YView) viewY;
			final IStructuredSelection ss = (IStructuredSelection) viewer.getSelection();
			final Object[] objs = ss.toArray();
			if(objs.length==0)
			{
				yView.filterByKey(BigDecimal.ZERO, "", "", BigDecimal.ZERO);
			}
			else
			{
				SimpleRecord record = (SimpleRecord) objs[0];
				if (record!=null) 
				{
					yView.filterByKey(new BigDecimal(String.valueOf(record.get(ANNO))),
								String.valueOf(record.get(MODELLO)),
								String.valueOf(record.get(TIPO_FORNITURA)),
								new BigDecimal(String.valueOf(record.get(PROG_FORNITURA))));
				}
			}
		}
	}
	
	
	/**
	 * State code for each legend checkbox: box 1 is blank, 2 is "A", 3 is "I", 4 is "C", 5 is "V".
	 */
	final static String[] orderedValues = new String[] {"", "A", "I", "C", "V"};
	/**
	 * Ricalcola il filtro sullo stato in base ai check selezionati e ricarica la tabella
	 * @param chx
	 */
	void recalcStateFilter(CCheckBox chx) {
		ArrayList<String> strs = new ArrayList<String>();
		for (int i = 0; i < checks.length; i++)
			if (checks[i].getSelection())
				strs.add(orderedValues[i]);
		if(strs.isEmpty())
		{
			// Only the box just unchecked can leave the list empty, so checking it again restores
			// the last visible state.
			chx.setSelection(true);
			return;
		}
		if (provider.isDirty()
				&& UIUtils.showReloadMessageBox(viewer.getGrid().getShell()) != SWT.OK)
			chx.setSelection(!chx.getSelection());
		else {
			if (strs.size() == checks.length)
				provider.removeFilter(STATO);
			else if (strs.size() == 1)
				provider.addFilter(new GenericsContentProvider.ColumnFilter(
						STATO,
						FilterOperator.EqualTo, strs.toArray()));
			else
				provider.addFilter(new GenericsContentProvider.ColumnFilter(
						STATO,
						FilterOperator.InSet, strs.toArray()));
			// The reload runs with a busy cursor; the tracker is refreshed after it so the search
			// columns match the new rows.
			BusyIndicator.showWhile(viewer.getGrid().getDisplay(),
					new Runnable() {
						public void run() {
							reloadGrid(viewer);
							GridWrapper.get(viewer).getTrackerManager().refreshTracker();
						}
					});
		}
	}
	
	/**
	 * Aggiorna la toolbar e il layout della legenda degli stati
	 */
	private void refreshLegenda() {
		// update(true) makes the toolbar items re-read their actions' state.
		getViewSite().getActionBars().getToolBarManager().update(true);
		// Lays out the composite three levels above the first checkbox, which depends on the
		// nesting in the XWT layout.
		checks[0].getParent().getParent().getParent().layout(true, true);
	}

	/**
	 * Draws the check column from elementSelect. Rows that setColorMod770 reports as grey get a
	 * grayed box and are added to the provider's grey map, which the check editor reads.
	 */
	private class GridCellCheckProvider extends GridCellLabelProvider {
		public GridCellCheckProvider(int i, Mod770AContentProvider provider,
				ColumnMetadata metadata) {
			super(i, provider, metadata, "M");
		}

		@Override
		public void update(ViewerCell cell) {
			if (cell.getElement() instanceof SimpleRecord) {
				// Fake records get no checkbox state.
				if (provider.isFakeRecord((SimpleRecord) cell.getElement()))
					return;
				SimpleRecord elem = (SimpleRecord) cell.getElement();
				final Boolean b = elementSelect.contains(elem);
				((GridItem) cell.getItem()).setChecked(b);
				// setColorMod770 returns true for rows that must appear greyed.
				boolean isGrey = setColorMod770(cell);
				
				//aggiunge il check alle righe che non possono essere trasmesse
				if(isGrey) {
					((GridItem) cell.getItem()).setGrayed(true);
					//setta in memoria l'oggetto non abilitato per la selezione
					if(!((Mod770AContentProvider)provider).getGreyMap().contains(cell.getElement()))
						((Mod770AContentProvider)provider).addGreyElement(cell.getElement());
				}
			}
		}

		@Override
		public String getToolTipText(Object element) {
			// An empty string means no tooltip for the check column.
			return "";
		}
	}

	@Override
	public void setFocus() {
		viewer.getGrid().setFocus();
	}

	/**
	 * Reloads only when the provider is clean or the user OKs discarding its changes. The tracker
	 * is refreshed in both cases.
	 */
	public void ricarica(GridTableViewer viewer) {
		if (!provider.isDirty()
				|| UIUtils.showReloadMessageBox(viewer.getGrid().getShell()) == SWT.OK) {
			reloadGrid(viewer);
		}
		
		GridWrapper.get(viewer).getTrackerManager().refreshTracker();
	}

	/**
	 * Reloads the grid, selects its first row and updates the secondary panels and the actions.
	 */
	private void reloadGrid(GridTableViewer viewer) {
		GridWrapper.get(viewer).reload();
		viewer.getGrid().setSelection(0);
		//refresh secondary panels
		filterPercipientView(viewer);
		refreshActionState();
	}
		
	/**
	 * Each action overrides isEnabled to depend on the grid's item count; passing that value to
	 * setEnabled stores it in the action so its toolbar item is updated.
	 */
	private void refreshActionState(){
		refAction.setEnabled(refAction.isEnabled());
		txtAction.setEnabled(txtAction.isEnabled());
		confirmAction.setEnabled(confirmAction.isEnabled());
		
	}
	
	//EXTRACT DATA BY PARAMETER
	class ExtractMod770ByParameterAction extends Action
	{
		public ExtractMod770ByParameterAction() {
			setId("year");
				setImageDescriptor(Images.getDescriptor("icons/arrow_join.png"));
				this.setToolTipText("Estrai dati modello 770");
		}

		public void run() {
			final Mod770ParameterDialog dialog = new Mod770ParameterDialog(viewer.getControl().getShell());
			int ok = dialog.open();
			// The table reloads only when the dialog was confirmed.
			if (ok==Window.OK)
				ricarica(viewer);
		}
	}
	
	//REFRESH TABLE
	class RefreshAction extends Action
	{
		/**
		 * Toolbar reload; it goes through ricarica, so unsaved changes are confirmed first.
		 */
		public RefreshAction() {
			setId("refresh");
			setImageDescriptor(Images.getDescriptor("icons/arrow_refresh.png"));
			setToolTipText("Ricarica");
		}

		@Override
		public void run() {
			ricarica(viewer);
		}
		
		@Override
		public boolean isEnabled()
		{
			// Enabled only while the grid has at least one row.
			if (viewer.getGrid().getItemCount()>0)
				return true;
			else
				return false;
		}
		
	}

	//CREATE TXT FILE
	class CreateTxtAction extends Action
	{

		public CreateTxtAction() {
			setId("createTextFile");
			setImageDescriptor(Images.getDescriptor("icons/table.png"));
			setToolTipText("Crea file di testo");
		}

		public void run() {
			
			//check whether the functionality is disabled
			if(Mod770Utils.isSendFunctionDisabled(getDescription(), viewer.getGrid().getShell()))
				return;
			
			if(	!elementSelect.isEmpty())
			{
				Iterator<SimpleRecord> i = elementSelect.iterator();
				while(i.hasNext())
				{
					final SimpleRecord elem = i.next();
					// States "C", "A" and "V" are rejected, so blank and "I" are accepted. For
					// example, checked {I, C} gives extract {I} and error {C}.
					if(!elem.get(STATO).equals("C") && !elem.get(STATO).equals("A") && !elem.get(STATO).equals("V") )
					{
						elementExtract.add(elem);
					}
					else
					{
						elementError.add(elem);
					}
				}
				if(elementError.size()!=0)
				{
					//Dialog
					if(!UIUtils.confirmMessage(titleMessageDialog,txtMsg))
					{
						elementError.clear();
						elementExtract.clear();
						return;
					}
				}
				
				//clone the set but here you'll have a shallow copy of the set
				@SuppressWarnings("unchecked")
				HashSet<SimpleRecord> cp = (HashSet<SimpleRecord>)elementExtract.clone();
				
				//azzera il set per evitare presenze inutili di struttra dati in memoria
				final Object[] objs = elementSelect.toArray();
				// The checks are cleared before processing and the affected rows repainted, so a
				// failure later on leaves no record checked.
				elementSelect.clear();
				viewer.update(objs, null);
				
				elementExtract.clear();
				elementError.clear();
				
				//crea il file di testo
				if(!cp.isEmpty())
				{
					for (SimpleRecord simpleRecord : cp) {
						
						// Each record gets its own one-element set, so one text job and one
						// validation run per supply.
						HashSet<SimpleRecord> set = new HashSet<SimpleRecord>();
						set.add(simpleRecord);
						
						BigDecimal anno = (BigDecimal) simpleRecord
								.get(ANNO);
						String modello = (String) simpleRecord
								.get(MODELLO);
						String tipoInvio = (String) simpleRecord
								.get(TIPO_FORNITURA);
						BigDecimal progInvio = (BigDecimal) simpleRecord
								.get(PROG_FORNITURA);
						
						CG77016Wrapper caller = new CG77016Wrapper();
						// The supply key goes in the second, third, fourth and seventh arguments,
						// with the last flag true.
						boolean isOk = caller.invoke("P", anno, modello, tipoInvio, BigDecimal.ZERO, 
								BigDecimal.ZERO, progInvio, BigDecimal.ZERO, "", "", BigDecimal.ZERO, true);
						//in caso di errore del programma server esce
						if (!isOk) {
							MessageBox mb = new MessageBox(Display
									.getCurrent().getActiveShell(),
									SWT.OK);
							mb.setText(getTitle());
							String messaggio = caller.getErrorMessage();
							if (messaggio.trim().isEmpty())
								messaggio = "Errore durante la chiamata al programma server per la preparazione dei dati in invio.";
							mb.setMessage(messaggio);
							mb.open();
							// The return stops the remaining records and skips the reload.
							return;
						}

						Job textJob = Mod770Utils.getTextJob("Creazione file .txt...", viewer, set,false);
			    		textJob.schedule();
			    		
			    		String fileNamePath = "";
			    		
			    		try 
			    		{
			    			// controllo del file solo dall'anno d'imposta 2020
			    			textJob.join();
			    			// textJob.join() above blocks the UI thread until the job ends, so the
			    			// file exists before its name is read here.
			    			if(anno.compareTo(new BigDecimal(2020))>=0)
			    			{
				    			String fileName = CreateTextFileJob.getFileName().getName().trim();
								String destPath = SettingsUtils.getInstance().getMod770DirectoryPath();
								fileNamePath = destPath +  File.separator + fileName; 
								  
								ADEControlProceduresUtil ivm = new ADEControlProceduresUtil();
								HttpSettingsUtils.initHttpProxySettings(ivm);
								//costruisce modulo
								String nomeModulo = "770"+anno.add(BigDecimal.ONE).toString().substring(2,4);
								
								ivm.build(nomeModulo,fileNamePath);	
								
								// The .wri and .dcm files sit next to the text file with the same
								// base name, e.g. /dir/f.txt gives /dir/f.wri and /dir/f.dcm. A
								// path with no dot makes substring throw, which the catch below
								// handles.
								File fileWri = new File(fileNamePath.substring(0, fileNamePath.lastIndexOf(".")).concat(".wri"));
								File fileDcm = new File(fileNamePath.substring(0, fileNamePath.lastIndexOf(".")).concat(".dcm"));
								//in caso di errore (file .dcm assente) viene azzerato lo stato
								if(!fileDcm.exists())
										changeStatus(simpleRecord);
								
								String osName = System.getProperty("os.name").toLowerCase();
							    boolean isLinux = osName.contains("linux");
							    
								// On Linux the .wri is opened through DockerFileOpener only when
								// it exists, and errors are only logged; on other systems
								// Program.launch is called with its path.
								if(isLinux) {
									try {
										log.info("Using Linux file opening method");
										if(fileWri.exists()) {
											log.info("Opening .wri file: " + fileWri.getAbsolutePath());
											DockerFileOpener.open(fileWri.toString());
										}
									} catch (Exception e) {
										log.error("Errore in apertura file con xdg-open: " + e.getMessage());
									}
								} else {
									Program.launch(fileWri.toString());
								}
			    			}
			    		}
			    		catch (Exception e) 
			    		{
			    			// Any exception, including an interrupted join, is logged and
			    			// reported, and the loop goes on with the next record.
			    			log.error("Errore nella chiamata al servizio di controllo dell'Agenzia delle Entrate per la validazione del file da inviare: "+ fileNamePath+ ", "
			    					+ e.getMessage(), e);
			    			MessageDialog.openError(
			    					viewer.getGrid().getShell(),
			    					"Controllo 770",
			    					"Problema nella chiamata al servizio di controllo dell'Agenzia delle Entrate per la validazione del file da inviare. Verificare il file prima di procedere all'invio.");
			    		}
					}
					
					// One reload after every record has been processed.
					ricarica(viewer);
					
				}
			}else
			{
				// Nothing checked: only the reminder message is shown.
				UIUtils.confirmMessage(titleMessageDialog,noSelection);
			}
		}
		
		
		/**
		 * Azzera lo stato della fornitura in caso di errore sulla creazione del file di testo
		 * @param simpleRecord
		 */
		private void changeStatus(SimpleRecord simpleRecord) {
			BigDecimal year = simpleRecord.getBigDecimal(ANNO);
			String orse = simpleRecord.getString(MODELLO);
			String type = simpleRecord.getString(TIPO_FORNITURA);
			BigDecimal prog = simpleRecord.getBigDecimal(PROG_FORNITURA);
			
			// The table names come from SqlLibrary; only the key values are bound as parameters.
			String updateFileA = "UPDATE "+SqlLibrary.getInstance().getFileLibraryName("C770A16F")+" SET STATAA = '' WHERE ANFOAA = ? AND ORSEAA =  ? AND TPINAA =  ? AND NUFOAA = ?";
			String updateFileB = "UPDATE "+SqlLibrary.getInstance().getFileLibraryName("C770B16F")+" SET STATBB = ''  WHERE ANFOBB = ? AND ORSEBB =  ? AND TPINBB =  ? AND NUFOBB = ?";
			String updateFileD = "UPDATE "+SqlLibrary.getInstance().getFileLibraryName("C770D16F")+" SET STATDD = '' WHERE ANFODD = ? AND ORSEDD =  ? AND TPINDD =  ? AND NUFODD = ? AND MANUDD <> 'X' AND MANUDD <> 'Y'";
			String updateFileZ = "UPDATE "+SqlLibrary.getInstance().getFileLibraryName("C770Z16F")+" SET STATZZ = '' WHERE ANFOZZ = ? AND ORSEZZ =  ? AND TPINZZ =  ? AND NUFOZZ = ?";
			
			try 
			{
				// The nested try-with-resources blocks close the four statements in reverse order,
				// even when a bind or an update fails.
				try (PreparedStatement psA = StatementFactory.newPreparedStatement(updateFileA);)
				{
					try (PreparedStatement psB = StatementFactory.newPreparedStatement(updateFileB);)
					{
						try (PreparedStatement psD = StatementFactory.newPreparedStatement(updateFileD);)
						{
							try (PreparedStatement psZ = StatementFactory.newPreparedStatement(updateFileZ);)
							{
								psA.setBigDecimal(1, year);
								psA.setString(2, orse);
								psA.setString(3, type);
								psA.setBigDecimal(4, prog);
								
								psB.setBigDecimal(1, year);
								psB.setString(2, orse);
								psB.setString(3, type);
								psB.setBigDecimal(4, prog);
								
								psD.setBigDecimal(1, year);
								psD.setString(2, orse);
								psD.setString(3, type);
								psD.setBigDecimal(4, prog);
								
								psZ.setBigDecimal(1, year);
								psZ.setString(2, orse);
								psZ.setString(3, type);
								psZ.setBigDecimal(4, prog);
								
								// An SQLException stops the remaining updates and is only logged;
								// earlier updates are not undone here.
								psA.executeUpdate();
								psB.executeUpdate();
								psD.executeUpdate();
								psZ.executeUpdate();
							}
						}
					}
				}
			} 
			catch (SQLException e) 
			{
				log.error("Errore in esecuzione query di update per pulizia stato in caso di errore nella creazione file txt, "+ e.getMessage(),e);
			}
			
			
			
		}
		
		@Override
		public boolean isEnabled()
		{
			if (viewer.getGrid().getItemCount()>0)
				return true;
			else
				return false;
		}
		
	}
	
	//CONFIRM MOD770
	class ConfirmMod770Action extends Action
	{

		public ConfirmMod770Action() {
			setId("confirm");
			setImageDescriptor(Images.getDescriptor("icons/tick_green_big.gif"));
			this.setToolTipText("Conferma invio modello 770");
		}

		public void run() {
							
			if(	!elementSelect.isEmpty())
			{
				//Dialog
				if(UIUtils.confirmMessage(titleMessageDialog,confirmConfirmation))
				{
					Iterator<SimpleRecord> i = elementSelect.iterator();
					while(i.hasNext())
					{
						final SimpleRecord elem = i.next();
						// Only "I" is accepted. For example, checked {I, V} confirms just the "I"
						// supply, after the user accepts the warning about the other one.
						if(elem.get(STATO).equals("I") )
						{
							elementExtract.add(elem);
						}
						else
						{
							elementError.add(elem);
						}
					}
					if(elementError.size()!=0)
					{
						//dialogo che avvisa degli errori
						if(!UIUtils.confirmMessage(titleMessageDialog,confirmErrorMsg))
						{
							elementError.clear();
							elementExtract.clear();
							return;
						}
					}
					
					//clone the set but here you'll have a shallow copy of the set
					@SuppressWarnings("unchecked")
					HashSet<SimpleRecord> cp = (HashSet<SimpleRecord>)elementExtract.clone();
					
					//azzera il set per evitare presenze inutili di struttra dati in memoria
					final Object[] objs = elementSelect.toArray();
					elementSelect.clear();
					viewer.update(objs, null);
					
					elementExtract.clear();
					elementError.clear();
					
					if(!cp.isEmpty())
					{
						for (SimpleRecord record : cp) {
							try {
								// A failure on one record shows a message and the loop goes on
								// with the others.
								Mod770Utils.confirmMod770(new BigDecimal(String.valueOf(record.get(ANNO))), String.valueOf(record.get(MODELLO)), String.valueOf(record.get(TIPO_FORNITURA)), new BigDecimal(String.valueOf(record.get(PROG_FORNITURA))));
							} catch (SQLException e) {
								MessageBox mb = new MessageBox(Display
										.getCurrent().getActiveShell(),
										SWT.OK);
								mb.setText(getTitle());
								mb.setMessage("Errore durante l'operazione di conferma");
								mb.open();
								e.printStackTrace();
							}
						}
					}
					
					ricarica(viewer);
				}
				
			}else
			{
				UIUtils.confirmMessage(titleMessageDialog,noSelection);
			}
		}
		
		@Override
		public boolean isEnabled()
		{
			if (viewer.getGrid().getItemCount()>0)
				return true;
			else
				return false;
		}
	}
	
	
	//CREATE PDF
	class CreatePdfAction extends Action
	{
		
		public CreatePdfAction() {
			setId("print");
			setImageDescriptor(Images.getDescriptor("icons/13694.e_print_topic.gif"));
			setToolTipText("Stampa fornitura");
		}
		
		
		public void run() {
			
			if(	!elementSelect.isEmpty())
			{
				Iterator<SimpleRecord> i = elementSelect.iterator();
				while(i.hasNext())
				{
					final SimpleRecord elem = i.next();
					Bundle bundle = FrameworkUtil.getBundle(CreateMod770PdfJob.class);
				
					try {
						// verifica che il modello di stampa per l'anno sia installato
						if(new BigDecimal(elem.get(ANNO).toString()).compareTo(new BigDecimal("2016"))>=0)
						{
							FileLocator.resolve(bundle.getEntry("report/770_"+ new BigDecimal(elem.get(ANNO).toString()).
									add(new BigDecimal(1)) +"_mod.pdf"));	
						}
						else
						{
							FileLocator.resolve(bundle.getEntry("report/770ord_mod_"+ new BigDecimal(elem.get(ANNO).toString()).
									add(new BigDecimal(1)) +".pdf"));	
							FileLocator.resolve(bundle.getEntry("report/770s_mod_"+ new BigDecimal(elem.get(ANNO).toString()).
									add(new BigDecimal(1)) +".pdf"));	
						}
						
						
					}catch(Exception e) {	
						// Any exception while resolving counts as a missing template; the record
						// is skipped and never reaches elementExtract.
						MessageBox errorBox =  new MessageBox(Display.getCurrent().getActiveShell(), SWT.ICON_ERROR | SWT.OK);
						errorBox.setText("Errore");
						errorBox.setMessage("Impossibile stampare il modello per l'anno "+ new BigDecimal(elem.get(ANNO).toString()) +".\r\n" +
								"Modello di stampa non ancora installato in Fiscality.");
						errorBox.open();
						continue;
					}
					
					elementExtract.add(elem);
				}
				if(elementError.size()!=0)
				{
					//Dialog
					if(!UIUtils.confirmMessage(titleMessageDialog,pdfMsg))
					{
						elementError.clear();
						elementExtract.clear();
						return;
					}
				}
				
				//clone the set but here you'll have a shallow copy of the set
				@SuppressWarnings("unchecked")
				HashSet<SimpleRecord> cp = (HashSet<SimpleRecord>)elementExtract.clone();
				
				//azzera il set per evitare presenze inutili di struttra dati in memoria
				final Object[] objs = elementSelect.toArray();
				elementSelect.clear();
				viewer.update(objs, null);
				
				elementExtract.clear();
				elementError.clear();
				
				//crea i report PDF
				Job job = null;
				if(!cp.isEmpty())
				{
					for (SimpleRecord record : cp)
					{
						BigDecimal anno = (BigDecimal) record
								.get(ANNO);
						String modello = (String) record
								.get(MODELLO);
						String tipoInvio = (String) record
								.get(TIPO_FORNITURA);
						BigDecimal progInvio = (BigDecimal) record
								.get(PROG_FORNITURA);
						
						CG77016Wrapper caller = new CG77016Wrapper();
						// Draft unless the state is "C" or "I". For example, "V" prints a draft
						// and "C" a final copy; the same flag goes to the wrapper and to the PDF
						// job.
						boolean draft = !record.get(STATO).equals("C") && !record.get(STATO).equals("I");
						boolean isOk = caller.invoke("P", anno, modello, tipoInvio, BigDecimal.ZERO, 
								BigDecimal.ZERO, progInvio, BigDecimal.ZERO, "", "", BigDecimal.ZERO, draft);
						
						HashSet<SimpleRecord> set = new HashSet<SimpleRecord>();
						set.add(record);
						// The simulation text job is scheduled at once, and the PDF job is only
						// created after joining it.
						Job ctj = Mod770Utils.getTextJob("Simulazione creazione file .txt...",viewer,set,true);
						ctj.schedule();
						if (!isOk) 
						{
							MessageBox mb = new MessageBox(Display.getCurrent().getActiveShell(), SWT.OK);
							mb.setText(getTitle());
							String messaggio = caller.getErrorMessage();
							if (messaggio.trim().isEmpty())
								messaggio = "Errore durante la chiamata al programma server per la preparazione dei dati in invio.";
							mb.setMessage(messaggio);
							mb.open();
							// A server failure shows the message and returns, skipping later
							// records, the folder opening and the reload.
							return;
						}
						
						
						try {
							ctj.join();
						} catch (InterruptedException e) {
							// An interrupted wait is only logged, and the PDF job is still
							// scheduled.
							Log.debug("Errore in attesa completamento creazione txt");
						}
						job = Mod770Utils.getMod770PdfJob("Creazione report PDF...",String.valueOf(record.get(ANNO)),String.valueOf(record.get(MODELLO)),
								String.valueOf(record.get(TIPO_FORNITURA)) ,String.valueOf(record.get(PROG_FORNITURA)), null,null,draft);
						// PDF jobs are not awaited here; job keeps only the last one scheduled.
						job.schedule();
					}
					
					//open the folder or file
					int open = new ScopedPreferenceStore(InstanceScope.INSTANCE, "it.smi.adex").getInt("afterPdfCreate");
					if(open == 1) {
						String osName = System.getProperty("os.name").toLowerCase();
					    boolean isLinux = osName.contains("linux");
					    
						// On Linux the UI thread waits for the last PDF job, creates the folder if
						// needed and opens it. Elsewhere the folder is launched after a 5-second
						// timer (5*1000 ms), without waiting for the jobs.
						if(isLinux) {
							log.info("Linux detected, using xdg-open method");
							File dir = new File(SettingsUtils.getInstance().getMod770DirectoryPath());
							try {
								job.join();
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							if (!dir.exists())
								dir.mkdirs();
							DockerFileOpener.open(dir.getPath());
						} else {
							PlatformUI.getWorkbench().getDisplay().timerExec(5*1000, new Runnable() {
								
								@Override
								public void run() {
									File dir = new File(SettingsUtils.getInstance().getMod770DirectoryPath());
									Program.launch(dir.getPath());
								}
							});
						}
					}
					
					ricarica(viewer);
				}
			}else
			{
				UIUtils.confirmMessage(titleMessageDialog,noSelection);
			}
		}
		
		
		@Override
		public boolean isEnabled()
		{
			if (viewer.getGrid().getItemCount()>0)
				return true;
			else
				return false;
		}
		
	}	
	
	public GridTableViewer getViewer() {
		return viewer;
	}
	
	//VALORIZZA LE COLONNE CON COLORAZIONE DIFFERENTE
	private static class ACellLabelProvider extends GridCellLabelProvider {

		/**
		 * When true, mapValues must be non-null, since update reads it without a check.
		 */
		protected final boolean isMap;

		protected final Map<Object, String> mapValues;

		public ACellLabelProvider(int position,
				GenericsContentProvider provider, ColumnMetadata metadata) {
			this(position, provider, metadata, false, null);

		}
		public ACellLabelProvider(int position,
				GenericsContentProvider provider, ColumnMetadata metadata,
				boolean isMap, Map<Object, String> mapValues) {
			super(position, provider, metadata, "M");
			this.isMap = isMap;
			this.mapValues = mapValues;
		}

		@Override
		public void update(ViewerCell cell) {
			if (cell.getElement() instanceof SimpleRecord) {
				if (provider.isFakeRecord((SimpleRecord) cell.getElement()))
					return;
				// The value is read by the column index given to the constructor.
				Object elem = ((SimpleRecord) cell.getElement()).get(position);
				if (isMap) {
					//converte il valore in una descrizione testuale
					String value = mapValues.get(elem);
					if (value != null)
						cell.setText(value);
					else
						cell.setText("");
				} else {
					//converte invece in date
					if (metadata.getDataType() == DataType.DATE) {
						// Dates stored as strings are shown as they are; other non-null values go
						// through QueryColumnTracker.localeDateFormat8, and null gives empty text.
						if(elem != null && elem instanceof String && elem != "")
							cell.setText(elem.toString());
						else
							cell.setText(elem != null ? QueryColumnTracker.localeDateFormat8.format(elem) : "");
					}
					//formatta i decimali con i separatori italiani
					else if(metadata.getDataType() == DataType.DECIMAL){
						
						DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.getDefault());
						otherSymbols.setGroupingSeparator('.');
						otherSymbols.setDecimalSeparator(',');
						// The pattern has no grouping and at most four decimals, with a comma as
						// decimal separator, so 1234.5 shows as "1234,5" and 7 as "7". The '.'
						// grouping separator set above never appears.
						DecimalFormat df = new DecimalFormat("########0.####;-########0.####", otherSymbols);
						
						cell.setText(elem != null ? df.format(elem) : "");
					}else
						cell.setText(elem != null ? elem.toString() : "");
				}
				// Runs for every column, so the whole row gets the same colouring; the boolean
				// result is not needed here.
				setColorMod770(cell);
				
			}
		}
	}
	
	
}
