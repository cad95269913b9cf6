/*
 * Shows a read-only grid of declaration header rows from CG347T0F, with user and timestamp columns
 * from CG347S0F, and keeps a checklist view in step with the selected row. After each reload and
 * each grid selection, the chosen record is passed to Mod347ChecklistView.setFilter and a
 * checklist refresh event is fired. A context menu enables per-row actions from the selected
 * record's status and send type: re-extract for replacement, confirm, open the stored text file,
 * cancel sending, delete and export. Each action that changes data ends by calling ricarica. Four
 * checkboxes build a STATO filter on the provider when the apply button is pressed, and a toolbar
 * action opens the extract dialog.
 */
package it.smi.adex.views.mod347;

import it.smi.adex.Colors;
import it.smi.adex.Images;
import it.smi.adex.Messages;
import it.smi.adex.contentproviders.generics.GenericsContentProvider;
import it.smi.adex.contentproviders.mod347.Mod347DeclarationsListProvider;
import it.smi.adex.data.ColumnMetadata;
import it.smi.adex.data.DataType;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.enums.Mod347ErrorMsgType;
import it.smi.adex.enums.Mod347ProgressStatusEnum;
import it.smi.adex.enums.Mod347SendTypeEnum;
import it.smi.adex.enums.Mod347StatusTypeEnum;
import it.smi.adex.enums.WithDescription;
import it.smi.adex.utils.Annotations;
import it.smi.adex.utils.UIUtils;
import it.smi.adex.utils.mod347.Mod347DataExtractor;
import it.smi.adex.utils.mod347.Mod347Utils;
import it.smi.adex.views.mapping.AbstractExtensionProvider;
import it.smi.adex.views.mapping.AbstractExtensionView;
import it.smi.adex.widgets.GridWrapper;
import it.smi.adex.widgets.grid.export.GridExportDialog;
import it.smi.palmax.enums.FilterOperator;
import it.smi.palmax.event.EventManager;
import it.smi.palmax.widgets.basic.CCheckBox;

import java.awt.Desktop;
import java.io.File;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.event.Event;
import javax.event.Observes;

import org.apache.log4j.Logger;
import org.eclipse.e4.xwt.XWT;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.window.Window;
import org.eclipse.nebula.jface.gridviewer.GridTableViewer;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/*
 * Vista relativa alla lista delle dichiarazioni del modello 347
 */

public class Mod347DeclarationsListView extends AbstractExtensionView {

	public static final String ID = "it.smi.adex.v.Mod347DeclarationsList";

	private static final Logger log = Logger.getLogger(Mod347DeclarationsListView.class);

	private final AbstractExtensionProvider provider;
	/**
	 * Carries the Mod347CheckListRefresh qualifier; it is fired from ricarica and from the grid
	 * selection listener, each time after the checklist filter has been updated.
	 */
	private final Event<Annotations.Mod347CheckListRefreshEvent> event = new Event(
	new Class[] { Annotations.Mod347CheckListRefresh.class });
	/**
	 * Filled in createPartControl from the XWT elements chxState1..chxState4; index i is tied to
	 * orderedValues[i], so both arrays must keep the same order and length.
	 */
	private CCheckBox[] checks;
	private Button applyFilterButton;
	/**
	 * Status codes in checkbox order (box 1 = B, box 4 = C), passed untrimmed to the STATO filter
	 * by recalcStateFilter.
	 */
	private final String[] orderedValues = {
	Mod347StatusTypeEnum.B.getValue(),
	Mod347StatusTypeEnum.A.getValue(),
	Mod347StatusTypeEnum.I.getValue(),
	Mod347StatusTypeEnum.C.getValue()};
	
	private ExtractAction extractAction;

	// ************ Mapping campi su DB
	public static final String ANNO = "CG347T0F.ANNO";
	/**
	 * These qualified names are both the column keys given to defineMetadata and the keys used to
	 * read values from each SimpleRecord; STATO is also the column that the checkbox filter
	 * targets.
	 */
	public static final String STATO = "CG347T0F.STATO";
	public static final String TIPO_INVIO = "CG347T0F.TPINVIO";
	public static final String PROG_ESTRAZIONE = "CG347T0F.PROGESTR";
	public static final String NOME_FILE = "CG347T0F.NOMEFILE";
	public static final String PROGID = "CG347T0F.PROGID";
	public static final String PARTITA_IVA_DICH = "CG347T0F.NIFDICH";
	public static final String IDFILE = "CG347T0F.IDFILE";
	public static final String UTENTE = "CG347S0F.UTENTE";
	public static final String DATAORA = "CG347S0F.DATAORA";
	public static final String ERRORI = "CG347T0F.ERRORI";

	/**
	 * Table names passed to Mod347Utils for existence checks and deletions; the delete action
	 * clears the three detail tables before CG347T0F.
	 */
	private final String CG347D0F = "CG347D0F";
	private final String CG347I0F = "CG347I0F";
	private final String CG347S0F = "CG347S0F";
	private final String CG347T0F = "CG347T0F";

	

	public Mod347DeclarationsListView() {
		// One provider per view instance; getProvider, the filter methods and filterApply all work
		// on this same object.
		this.provider = new Mod347DeclarationsListProvider();
	}

	@Override
	protected void ricarica() {
		// The superclass reload runs first so that row 0 below refers to the freshly loaded data.
		super.ricarica();
		// Row 0 is selected so the checklist filter is taken from the first declaration after
		// every reload.
		getViewViewer().getGrid().setSelection(0);
		 IStructuredSelection ss = (IStructuredSelection) getViewViewer().getSelection();

		 if ( !ss.isEmpty() ) {
		 Object obj = ss.toArray()[0];
		 if ( obj instanceof SimpleRecord ) {
		 SimpleRecord record = (SimpleRecord) obj;

		 Mod347ChecklistView.setFilter(record, true);
		 }
		 } 
		 else {
		 // With no rows, the checklist filter is cleared by passing null, so the checklist does
		 // not keep showing a declaration from before the reload.
		 Mod347ChecklistView.setFilter(null, true);
		 }
		// dopo aver impostato il filtro della CHECKLIST buttiamo fuori l'evento
		Annotations.Mod347CheckListRefreshEvent refreshEvent = new Annotations.Mod347CheckListRefreshEvent();
		// Fired whether the filter was set from a record or cleared, so observers always refresh
		// after a reload.
		event.fire(refreshEvent);
	}

	@Override
	public void createPartControl(Composite parent) {
		// The superclass builds the grid first; every getViewViewer call below depends on it.
		super.createPartControl(parent);
		// Paired with removeObserver in dispose; without it observerEvents would never receive
		// declarations-list refresh events.
		EventManager.registerObserver(this);

		// seleziono la prima riga della lista delle dichiarazioni
		getViewViewer().getGrid().setSelection(0);

		// Only an informational dialog; the rest of the view, including every menu item and the
		// extract action, is still built.
		if ( Mod347Utils.isModuleExpired() ) {
			MessageDialog.openInformation(Display.getCurrent().getActiveShell(), Messages.gestionemodello347,
					Messages.licenzascadutaalcunefunzionalitanonsarannodisponibili);
		}
		 IStructuredSelection ss = (IStructuredSelection) getViewViewer().getSelection();
		 if ( !ss.isEmpty() ) {
		 Object obj = ss.toArray()[0];
		 if ( obj instanceof SimpleRecord ) {
		 SimpleRecord record = (SimpleRecord) obj;
		 // The second argument is false here, whereas ricarica and the selection listener pass
		 // true, and no refresh event is fired at this point.
		 Mod347ChecklistView.setFilter(record, false);
		 }
		 } 
		 else {
		 Mod347ChecklistView.setFilter(null, false);
		 }
		 
		 //########## build the 'right click' menu 
			// buil right button contextual menu
			final Menu menuPopup = new Menu(getViewViewer().getControl());
			// The menu belongs to the grid control; item states are recomputed in menuShown each
			// time it opens rather than on selection.
			getViewViewer().getControl().setMenu(menuPopup);

			final MenuItem popupCancelSending = new MenuItem(menuPopup, SWT.NONE);
			popupCancelSending.setText(Messages.annullainvio); 
			popupCancelSending.setImage(Images.get(Images.RUBBER));
			
			final MenuItem popupDisplayTxtFromBlob = new MenuItem(menuPopup, SWT.NONE);
			popupDisplayTxtFromBlob.setText(Messages.visualizzatxt); 
			popupDisplayTxtFromBlob.setImage(Images.get(Images.SHOW_REPORT));
			
			final MenuItem popupConfirm = new MenuItem(menuPopup, SWT.NONE);
			popupConfirm.setText(Messages.confermadichiarazione); 
			popupConfirm.setImage(Images.get(Images.CONFIRM));
			
			final MenuItem popupExtractForReplacement = new MenuItem(menuPopup, SWT.NONE);
			popupExtractForReplacement.setText(Messages.riestraipersostituzione); 
			popupExtractForReplacement.setImage(Images.get(Images.COPY_REPLACE));
			
			final MenuItem popupDelete = new MenuItem(menuPopup, SWT.NONE);
			popupDelete.setText(Messages.elimina); 
			popupDelete.setImage(Images.get(Images.DELETE));
			
			final MenuItem popupExportData = new MenuItem(menuPopup, SWT.NONE);
			popupExportData.setText(Messages.esportadati); 
			popupExportData.setImage(Images.get(Images.EXPORT));
	
			
		//BUTTONS on the Toolbar
		IToolBarManager tbm = getViewSite().getActionBars().getToolBarManager();

		// Creo il pulsante per l'estrazione    
		tbm.add(new Separator());
		// The action is added between two separators so that it stands apart on the view toolbar.
		extractAction = new ExtractAction();
		tbm.add(extractAction);
		tbm.add(new Separator());
			
		// Export is the one item menuShown never touches, so it stays enabled even with an empty
		// selection.
		popupExportData.addSelectionListener(new SelectionListener() {

			public void widgetSelected(SelectionEvent e) {
				GridExportDialog ed = new GridExportDialog(GridWrapper.get(getViewViewer()), false);
				ed.open();			
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}					
		});
			
		//Attach a listener for when the menu is shown
			menuPopup.addMenuListener( new MenuListener(){
		
				@Override
				public void menuHidden(MenuEvent menuEvent) {
				}
		
				@Override
				public void menuShown(MenuEvent menuEvent) {
					Object[] objs = ((IStructuredSelection) getViewViewer().getSelection()).toArray();
					int myCG347T0Fsize = objs.length;
					if( myCG347T0Fsize==0 ){
						popupExtractForReplacement.setEnabled(false);
						popupConfirm.setEnabled(false);
						popupDisplayTxtFromBlob.setEnabled(false);
						popupCancelSending.setEnabled(false);
						popupDelete.setEnabled(false);
					}
					else if(myCG347T0Fsize==1){
						// The record's STATO is compared untrimmed against the trimmed enum value,
						// while TPINVIO is trimmed on both sides.
						SimpleRecord record = (SimpleRecord) objs[0];
						//Manage the 'CANCEL SENDING' item's enabled/disabled state
						if(record.getString("CG347T0F.STATO").equals(Mod347StatusTypeEnum.I.getValue().trim())){
							popupCancelSending.setEnabled(true);
						}
						else{
							popupCancelSending.setEnabled(false);
						}
						//enable the 'DISPLAY TXT' item (enabled/disabled)
						if(record.getString("CG347T0F.STATO").equals(Mod347StatusTypeEnum.I.getValue().trim()) ||
								record.getString("CG347T0F.STATO").equals(Mod347StatusTypeEnum.C.getValue().trim())){
							popupDisplayTxtFromBlob.setEnabled(true);
						}
						else{
							popupDisplayTxtFromBlob.setEnabled(false); 
						}						
						//Manage the 'CONFIRM' item's enabled/disabled state
						if(record.getString("CG347T0F.STATO").equals(Mod347StatusTypeEnum.I.getValue().trim())){
							popupConfirm.setEnabled(true);
						}
						else{
							popupConfirm.setEnabled(false); 
						}
						//Manage the 'EXTRACT FOR REPLACEMENT' item's enabled/disabled state
						if(record.getString("CG347T0F.STATO").equals(Mod347StatusTypeEnum.C.getValue().trim()) 
								&&
								record.getString("CG347T0F.TPINVIO").trim().equals(Mod347SendTypeEnum.B.getValue().trim())
							){
							popupExtractForReplacement.setEnabled(true);
						}
						else{
							popupExtractForReplacement.setEnabled(false); 
						}
						//Manage the 'DELETE' item's enabled/disabled state
						if(record.getString("CG347T0F.STATO").equals(Mod347StatusTypeEnum.C.getValue().trim()) 
								||
								record.getString("CG347T0F.STATO").equals(Mod347StatusTypeEnum.I.getValue().trim()) 
							){
							// Delete is refused for status C and I, so only extractions in other
							// states can be removed from the menu.
							popupDelete.setEnabled(false);
						}
						else{
							popupDelete.setEnabled(true); 
						}
					}
					else{
						popupExtractForReplacement.setEnabled(false);
						popupConfirm.setEnabled(false);
						popupDisplayTxtFromBlob.setEnabled(false);
						popupCancelSending.setEnabled(false);
						popupDelete.setEnabled(false);
					}
				}
			});
		
		//if the selected file's status is 'C-confermato', activate this menu item
		popupExtractForReplacement.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent evt) {
				// Takes the first selected element without checking the length; menuShown enables
				// this item only when exactly one row is selected.
				final Object obj = ((IStructuredSelection) getViewViewer().getSelection()).toArray()[0];

				if(obj instanceof SimpleRecord) {
					SimpleRecord record = (SimpleRecord) obj;
					try {
						// Looks for a CG347T0F row whose IDFILEANT equals this record's IDFILE in
						// the same year; if one exists an error is shown and no second replacement
						// extraction is made.
						if(Mod347Utils.checkIfRecordPresent(CG347T0F, " WHERE IDFILEANT = " + record.getBigDecimal(IDFILE) 
								+ " AND ANNO = " + record.getBigDecimal(ANNO))){
							MessageDialog.openError(getViewViewer().getGrid().getShell(), getTitle(),
									Messages.recordgiaesistente);
						}
						else{
							// The dialog is opened and closed around a direct extract call on the
							// UI thread; no runnable is handed to it.
							ProgressMonitorDialog monitor = new ProgressMonitorDialog(getViewViewer().getGrid().getShell());
							monitor.open();
							try{
								log.debug("Inizio ri-estrazione per anno: " + record.getBigDecimal(ANNO));
								//procedo all'estrazione dei dati e aggiornamento della vista.
								Mod347DataExtractor.extract(Mod347SendTypeEnum.S, record.getBigDecimal(ANNO));
								log.debug("Fine ri-estrazione per anno: " + record.getBigDecimal(ANNO));
							}	
							catch(Exception e){
								log.error("Errore in chiamata ri-estrattore per anno: " + 
										record.getBigDecimal(ANNO) + ", causata da: " + e.getMessage());
								// After the error dialog, control still reaches close and
								// ricarica, so the view reloads whether or not the extraction
								// succeeded.
								MessageDialog.openError(monitor.getShell(), getTitle(), e.getMessage());
							}
							monitor.close();
							ricarica();
						}
					} catch (SQLException e) {
						// An SQLException from the existence check is only logged; the user sees
						// no dialog and the view is not reloaded.
						log.error(e.getMessage());
					}
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent evt) {
			}
		});
		
		//if the selected file's status is 'I', activate this menu item
		popupConfirm.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent evt) {
				final Object obj = ((IStructuredSelection) getViewViewer().getSelection()).toArray()[0];

				if(obj instanceof SimpleRecord) {
					SimpleRecord record = (SimpleRecord) obj;
					try {
						if(MessageDialog.openQuestion(getViewViewer().getGrid().getShell(), getTitle(), 
								Messages.messconfermadichiarazione347)) {
							// confirmData runs before the header update; if it throws, the header
							// keeps its status, the error is shown and no reload happens.
							Mod347Utils.confirmData(record.getBigDecimal(PROGID), Mod347ProgressStatusEnum.V);
							String whereAdd = "WHERE PROGID = " + record.getBigDecimal(PROGID);
							// The header row with this PROGID moves to status C, which in
							// menuShown enables display and extract for replacement and disables
							// confirm and cancel.
							Mod347Utils.updateStatusHeaderFile(Mod347StatusTypeEnum.C, "", whereAdd);
							ricarica();
						}
					} catch (SQLException e) {
						log.error(e.getMessage());
						MessageDialog.openError(getViewViewer().getGrid().getShell(), getTitle(), e.getMessage());
					}
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent evt) {
			}
		});
		
		//if the selected file's status is 'I' or 'C', activate this menu item
		popupDisplayTxtFromBlob.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent evt) {
				final Object obj = ((IStructuredSelection) getViewViewer().getSelection()).toArray()[0];

				if(obj instanceof SimpleRecord) {
					SimpleRecord record = (SimpleRecord) obj;
					try {
						// When the desktop is not supported nothing happens and no message is
						// shown.
						if(Desktop.isDesktopSupported()) {
							Desktop desktop = Desktop.getDesktop();
							File file = Mod347Utils.showFile(record);
							// A null result from showFile gets an error dialog; a non-null file
							// that does not exist is skipped silently.
							if(file == null) {
								MessageDialog.openError(getViewViewer().getControl().getShell(), getTitle(), 
										Messages.mess347errorevisualizzazionefile);
							}
							else {
								if(file.exists()) {
									desktop.open(file);
									// The temporary file is removed only when the JVM exits, not
									// when the external viewer is closed.
									file.deleteOnExit();
								}
							}
						}
					}
					catch (Exception e) {
						log.error("Errore in visualizzazione file: " + e.getMessage());
						MessageDialog.openError(getViewViewer().getControl().getShell(), getTitle(), 
								Messages.mess347errorevisualizzazionefile);
					}
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent evt) {
			}
		});
		

		//if the selected file's status is 'I', activate this menu item
		popupCancelSending.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent evt) {
				final Object obj = ((IStructuredSelection) getViewViewer().getSelection()).toArray()[0];

				if(obj instanceof SimpleRecord) {
					SimpleRecord record = (SimpleRecord) obj;
					try {
						if(MessageDialog.openQuestion(getViewViewer().getGrid().getShell(), getTitle(), 
								Messages.mess347confermaannullainvio)) {
							// Removes the CG347S0F rows tied to this header by PROGTST, keeping
							// those whose TPOPER equals the E progress value.
							String whereAdd = " WHERE PROGTST = " + record.getBigDecimal(PROGID)
									+ " AND TPOPER <> '" + Mod347ProgressStatusEnum.E.getValue() + "'";
							Mod347Utils.deleteRecords("CG347S0F", whereAdd);
							// Runs only after the deletion succeeded; any exception from either
							// call is logged and shown, and the view is not reloaded.
							Mod347Utils.updateInfoFileCreated(true, record, null);
							ricarica();
						}
					} catch (Exception e) {
						log.error(e.getMessage());
						MessageDialog.openError(getViewViewer().getGrid().getShell(), getTitle(), e.getMessage());
					}
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent evt) {
			}
		});
		
		//if the selected file's status is neither 'C' nor 'I', activate this menu item
		popupDelete.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent evt) {
				final Object obj = ((IStructuredSelection) getViewViewer().getSelection()).toArray()[0];

				if(obj instanceof SimpleRecord) {
					SimpleRecord record = (SimpleRecord) obj;
					try {
						if(MessageDialog.openQuestion(getViewViewer().getGrid().getShell(), getTitle(), 
								Messages.sistacancellandouninteraestrazione)) {
							// The detail tables are keyed by PROGTST and are cleared before the
							// header, which is keyed by PROGID; an SQLException stops the
							// remaining deletions, is logged and shown, and skips the reload.
							String whereAdd = " WHERE PROGTST = " + record.getBigDecimal(PROGID);
							//recupero record da CG347D0F e rimuovo
							Mod347Utils.deleteRecords(CG347D0F, whereAdd);
							//recupero record da CG347I0F e rimuovo
							Mod347Utils.deleteRecords(CG347I0F, whereAdd);
							//recupero record da CG347S0F e rimuovo
							Mod347Utils.deleteRecords(CG347S0F, whereAdd);
							whereAdd = " WHERE PROGID = " + record.getBigDecimal(PROGID);
							//recupero record da CG347T0F e rimuovo
							Mod347Utils.deleteRecords(CG347T0F, whereAdd);
							ricarica();
						}
					} catch (SQLException e) {
						log.error(e.getMessage());
						MessageDialog.openError(getViewViewer().getGrid().getShell(), getTitle(), e.getMessage());
					}
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent evt) {
			}
		});
		
		
		 //######## filter state management on the list of CG347T0F
		 SelectionAdapter stateSelectionAdapter = new SelectionAdapter() {
		 // Ctrl+click checks every visible box; Shift+click clears them all and keeps only the
		 // clicked one; a plain click leaves the box's own toggle. No change filters until the
		 // apply button is pressed.
		 @Override
		 public void widgetSelected(SelectionEvent e) {
		 CCheckBox chx = (CCheckBox) e.widget;
		
		 if ( (e.stateMask & SWT.CTRL) != 0 ) {
		 selectAllCheck();
		 } else if ( (e.stateMask & SWT.SHIFT) != 0 ) {
		 deselectAllCheck();
		 chx.setSelection(true);
		 }
		 }
		 };
		
		 // Sized to match the four entries of orderedValues.
		 checks = new CCheckBox[4];
		
		 for (int i = 0; i < 4; i++) {
		 // Each of chxState1..4 and lblState1..4 must exist in the XWT layout; a missing element
		 // yields null and the next call on it throws.
		 final CCheckBox chx = (CCheckBox) XWT.findElementByName(getContext(),
		 "chxState" + (i + 1));
		 chx.addSelectionListener(stateSelectionAdapter);
		 chx.setToolTipText(Messages.ittooltipcheck);
		 checks[i] = chx;
		
		 final Label lbl = (Label) XWT.findElementByName(getContext(), "lblState"
		 + (i + 1));
		 lbl.setToolTipText(Messages.ittooltipcheck);
		 // Clicking a label mirrors the checkbox modifiers, and a plain click toggles the paired
		 // box because a label has no selection state of its own.
		 lbl.addMouseListener(new MouseAdapter() {
		
		 @Override
		 public void mouseDown(MouseEvent e) {
		 if ( (e.stateMask & SWT.CTRL) != 0 ) {
		 selectAllCheck();
		 } else if ( (e.stateMask & SWT.SHIFT) != 0 ) {
		 deselectAllCheck();
		 chx.setSelection(true);
		 } else {
		 chx.setSelection(!chx.getSelection());
		 }
		 }
		 });
		 }
		
		
		 applyFilterButton = (Button) XWT.findElementByName(getContext(),
		 "applyFilterButton");
		 // Called with true here and in filterApply, so the apply button is enabled from the
		 // start.
		 setFilterApplied(true);
		
		 applyFilterButton.addSelectionListener(new SelectionListener() {
		
		 @Override
		 public void widgetSelected(SelectionEvent evt) {
		 // recalcStateFilter inside filterApply may already reload; this call reloads again in
		 // every case.
		 filterApply();
		 ricarica();
		 }
		
		 @Override
		 public void widgetDefaultSelected(SelectionEvent evt) {
		 }
		 });
		
		 // Unlike ricarica, an empty selection leaves the checklist filter unchanged and fires no
		 // event.
		 getViewViewer().getGrid().addSelectionListener(new SelectionListener() {
		
		 @Override
		 public void widgetSelected(SelectionEvent evt) {
		 IStructuredSelection ss = (IStructuredSelection)
		 getViewViewer().getSelection();
		
		 if ( !ss.isEmpty() ) {
		 Object obj = ss.toArray()[0];
		 if ( obj instanceof SimpleRecord ) {
		 SimpleRecord record = (SimpleRecord) obj;
		 Mod347ChecklistView.setFilter(record, true);
		
		 Annotations.Mod347CheckListRefreshEvent refreshEvent = new
		 Annotations.Mod347CheckListRefreshEvent();
		 event.fire(refreshEvent);
		 }
		 }
		 }
		
		 @Override
		 public void widgetDefaultSelected(SelectionEvent evt) {
		 }
		 });
		// ********** end filter state management on the list of CG347T0F
	}

	/**
	 * The order of the add calls below sets the order of the grid columns; PROGID is the one
	 * column marked as identity.
	 */
	@Override
	protected void defineMetadata() {
		//Metadata are set in the order defined in the table below 

		// ########### CG347T0F metadata
		new ColumnBuilder(ANNO).withTitle(Messages.anno).withDataType(DataType.DECIMAL)
				.withDefaulObjcet(BigDecimal.ZERO).withColumnWidth(100).add();

		new ColumnBuilder(STATO).withTitle(Messages.stato).withDataType(DataType.STRING)
				.withDefaulObjcet("").withColumnWidth(130).add();

		new ColumnBuilder(TIPO_INVIO).withTitle(Messages.tipoinvio).withDataType(DataType.STRING)
				.withDefaulObjcet("").withColumnWidth(130).add();

		new ColumnBuilder(PROG_ESTRAZIONE).withTitle(Messages.progressivoestrazione)
				.withDataType(DataType.DECIMAL).withDefaulObjcet(BigDecimal.ZERO).withColumnWidth(130).add();

		new ColumnBuilder(NOME_FILE).withTitle(Messages.nomefilecreato).withDataType(DataType.STRING)
				.withDefaulObjcet("").withColumnWidth(130).add();

		new ColumnBuilder(PROGID).withTitle(Messages.progressivo).withDataType(DataType.DECIMAL)
				.withDefaulObjcet(BigDecimal.ZERO).withColumnWidth(130).isWorkfield().isIdentity().add();

		new ColumnBuilder(PARTITA_IVA_DICH).withTitle(Messages.partitaiva).withDataType(DataType.STRING)
				.withDefaulObjcet("").withColumnWidth(130).isWorkfield().add();

		new ColumnBuilder(IDFILE).withTitle(Messages.identificativofile).withDataType(DataType.DECIMAL)
				.withDefaulObjcet(BigDecimal.ZERO).withColumnWidth(130).isWorkfield().add();
		
		// ********** CG347S0F metadata

		new ColumnBuilder(UTENTE).withTitle(Messages.gbutente).withDataType(DataType.STRING)
				.withDefaulObjcet("").withColumnWidth(130).isWorkfield().add();

		// Stored as a decimal but read as text in updateCellAttribute, where its first eight
		// characters are split into day, month and year.
		new ColumnBuilder(DATAORA).withTitle(Messages.gbdataora).withDataType(DataType.DECIMAL)
				.withDefaulObjcet(BigDecimal.ZERO).withColumnWidth(130).isWorkfield().add();

		new ColumnBuilder(ERRORI).withTitle(Messages.errori).withDataType(DataType.STRING)
				.withDefaulObjcet("").withColumnWidth(150).isWorkfield().add();
	}

	@Override
	public void updateCellAttribute(SimpleRecord element, int position, ViewerCell cell) {
		// Only STATO and TIPO_INVIO are rewritten below; every other column keeps what the
		// superclass renders.
		super.updateCellAttribute(element, position, cell);

		for (final ColumnMetadata colum : element.getMetadata().getColumns()) {
			if ( colum.getFullFieldName().equals(STATO) ) {
				final String status = element.get(STATO).toString().trim();
				// The raw status code is replaced by its enum description before the switch picks
				// colour and tooltip.
				cell.getViewerRow().setText(element.getMetadata().getMetadataIndex(STATO), 
						Mod347StatusTypeEnum.fromValue(status).getDescription());
				
				switch ( Mod347StatusTypeEnum.fromValue(status) ) {
				case A:
					cell.getViewerRow()
					.setBackground(element.getMetadata().getMetadataIndex(STATO), Colors.get("FF0000"));
					((GridItem) cell.getItem()).setToolTipText(
							element.getMetadata().getMetadataIndex(STATO),
							Mod347ErrorMsgType.getConcatErrorsTooltip(
									element.getString(ERRORI).trim()));
					break;
				case I:
					cell.getViewerRow()
					.setBackground(element.getMetadata().getMetadataIndex(STATO), Colors.get("FF7F00"));
					((GridItem) cell.getItem()).setToolTipText(
							element.getMetadata().getMetadataIndex(STATO),
							String.format(Messages.msgliqudiazioneinviata, 
									element.get(UTENTE).toString(), 
									String.format("%1$s-%2$s-%3$s", 
											element.get(DATAORA).toString().substring(6, 8),
											element.get(DATAORA).toString().substring(4, 6),
											element.get(DATAORA).toString().substring(0, 4))));
					break;
				case C:
					cell.getViewerRow()
					.setBackground(element.getMetadata().getMetadataIndex(STATO), Colors.get("32CD32"));
					((GridItem) cell.getItem()).setToolTipText(
							element.getMetadata().getMetadataIndex(STATO),
							String.format(Messages.msgliqudiazioneconfermata, 
									element.get(UTENTE).toString(), 
									String.format("%1$s-%2$s-%3$s", 
											element.get(DATAORA).toString().substring(6, 8),
											element.get(DATAORA).toString().substring(4, 6),
											element.get(DATAORA).toString().substring(0, 4))));
					break;
				default:
					// Any other status gets no background, empty text and an empty tooltip, hiding
					// the raw code.
					cell.getViewerRow().setBackground(element.getMetadata().getMetadataIndex(STATO), null);
					cell.getViewerRow().setText(element.getMetadata().getMetadataIndex(STATO), "");
					((GridItem) cell.getItem()).setToolTipText(
							element.getMetadata().getMetadataIndex(STATO), "");
					break;
				}
			}

			if ( colum.getFullFieldName().equals(TIPO_INVIO) ) {
				final String sendType = element.get(TIPO_INVIO).toString().trim();
				// Send type codes are shown through their description, the same way as status.
				cell.getViewerRow().setText(element.getMetadata().getMetadataIndex(TIPO_INVIO), 
						Mod347SendTypeEnum.fromValue(sendType).getDescription());
			}
		}
	}

	@Override
	public AbstractExtensionProvider getProvider() {
		return provider;
	}

	@Override
	protected boolean isReadOnly() {
		// Together with the null editing support and the false checkData, this keeps the grid
		// display-only.
		return true;
	}

	@Override
	public void dispose() {
		// Deregistration runs before the superclass dispose so that no refresh event reaches a
		// view that is being torn down.
		EventManager.removeObserver(this);
		super.dispose();
	}

	@Override
	protected boolean checkData() {
		return false;
	}

	@Override
	protected EditingSupport getMapEditingSupport(
			GridTableViewer viewer,
			int idxCol,
			AbstractExtensionProvider abstractExtensionProvider) {
		return null;
	}

	@Override
	protected WithDescription getMappingDescription(String val) {
		return null;
	}

	// **************************** filter methods ************
	@SuppressWarnings ( { "unchecked", "rawtypes" })
	private void recalcStateFilter() {
		// Example: boxes 2 and 4 checked gives the A and C codes and an InSet filter; one box
		// gives EqualTo; none or all four remove the STATO filter.
		ArrayList<String> strs = new ArrayList<String>();
		for (int i = 0; i < checks.length; i++) {
			if ( checks[i].getSelection() ) {
				strs.add(orderedValues[i]);
			}
		}
		
		// When the provider has unsaved changes the user is asked first; any answer other than OK
		// leaves the filter unchanged and skips the reload.
		if(!provider.isDirty() || UIUtils.showReloadMessageBox(getViewViewer().getGrid().getShell()) 
				== SWT.OK) {
			if ( strs.size() == checks.length || strs.size() == 0 ) {
				this.provider.removeFilter(STATO);
			}
			else if ( strs.size() == 1 ) {
				this.provider.addFilter(new GenericsContentProvider.ColumnFilter(STATO, FilterOperator.EqualTo, strs.toArray()));
			}
			else {
				this.provider.addFilter(new GenericsContentProvider.ColumnFilter(STATO, FilterOperator.InSet, strs.toArray()));
			}
	
			// The reload runs under a busy cursor on the grid's display.
			BusyIndicator.showWhile(getViewViewer().getGrid().getDisplay(), new Runnable() {
	
				public void run() {
					ricarica();
				}
			});
		}
	}

	/**
	 * Only visible boxes change; a box carrying an Integer under CHK_POS also copies its new state
	 * onto the box at that index.
	 */
	private void selectAllCheck() {
		for (CCheckBox check : checks) {
			if ( check.getVisible() ) {
				check.setSelection(true);
				Integer pos = (Integer) check.getData("CHK_POS");
				if ( pos != null ) {
					checks[pos].setSelection(check.getSelection());
				}
			}
		}
	}

	/**
	 * Same walk as selectAllCheck, clearing instead of setting.
	 */
	private void deselectAllCheck() {
		for (CCheckBox check : checks) {
			if ( check.getVisible() ) {
				check.setSelection(false);
				Integer pos = (Integer) check.getData("CHK_POS");
				if ( pos != null ) {
					checks[pos].setSelection(check.getSelection());
				}
			}
		}
	}

	private void setFilterApplied(boolean applicato) {
		// Only ever called with true in this view.
		this.applyFilterButton.setEnabled(applicato);
	}

	private void filterApply() {
		// The filter is rebuilt before the content provider is reassigned, so the viewer reads the
		// filtered data.
		recalcStateFilter();
		getViewViewer().setContentProvider(this.provider);
		// Trackers are reapplied and the grid is scrolled to the first row, since the filtered row
		// set can differ entirely.
		GridWrapper.get(getViewViewer()).getTrackerManager().applyTrackers();
		setFilterApplied(true);
		getViewViewer().getGrid().setTopIndex(0);
	}

	/**
	 * Invoked through EventManager for events with the Mod347DeclarationsListRefresh qualifier; it
	 * works only while createPartControl's registration is active.
	 */
	public void observerEvents(@Observes @Annotations.Mod347DeclarationsListRefresh Annotations.Mod347DeclarationsListRefreshEvent event){
		this.ricarica();
	}
	
	/**
	 * Toolbar action that opens Mod347ExtractDialog and reloads the list only when the dialog
	 * returns OK; cancelling leaves the grid as it was.
	 */
	class ExtractAction extends Action {
		public ExtractAction() {
			setId("extract");
			setImageDescriptor(Images.getDescriptor("icons/arrow_join.png"));
			setToolTipText(Messages.estrai);
		}
		public void run () {
			Mod347ExtractDialog extractDialog = new Mod347ExtractDialog(Display.getCurrent().getActiveShell());
			int ok = extractDialog.open();
			if (ok == Window.OK){
				ricarica();
			}
		}
		@Override
		public boolean isEnabled() {
			// Always enabled, so an expired module does not disable extraction from the toolbar.
			return true;
		}
	}


}
