/*
 * Shows an editable grid of customer and supplier account records with several flag columns. A
 * CustomerSupplierExtensionProvider supplies the metadata, acts as the content provider and keeps
 * track of edits, deletions and persistence. createPartControl reads the product version, a data
 * area and the company country code, then adds columns through addMetadataCol in an index order
 * that the fixed checkbox positions rely on, and finally loads data with ricarica. Toolbar actions
 * reload, mark rows deleted and save. Selection changes and a popup menu pass the selected record
 * to one of two additional-data views, chosen by whether the company code is "ES", while the
 * ISaveablePart2 methods let the workbench ask about unsaved changes on close.
 */
package it.smi.adex.views.communicationinvoicedata;

import com.ibm.as400.access.CharacterDataArea;
import com.ibm.as400.access.QSYSObjectPathName;

import it.smi.adex.Images;
import it.smi.adex.Messages;
import it.smi.adex.contentproviders.communicationinvoicedata.CustomerSupplierExtensionProvider;
import it.smi.adex.data.ColumnMetadata;
import it.smi.adex.data.DataType;
import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.enums.CustomerSupplier;
import it.smi.adex.enums.WithDescription;
import it.smi.adex.installation.galileoversions.AbstractInstaller;
import it.smi.adex.utils.UIUtils;
import it.smi.adex.views.immediatesendingvatdata.CustomerSupplierExtensionAdditionalDataSpain;
import it.smi.adex.widgets.GridWrapper;
import it.smi.adex.widgets.QueryColumnTracker;
import it.smi.palmax.connection.ConnectionFactory;
import it.smi.palmax.remoting.iseries.connection.IConnectionISeries;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.EnumSet;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.e4.xwt.XWT;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.nebula.jface.gridviewer.CheckEditingSupport;
import org.eclipse.nebula.jface.gridviewer.GridTableViewer;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.ISaveablePart2;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

public class CustomerSupplierExtensionView extends ViewPart implements
		ISaveablePart2 {

	
	/**
	 * Static, so every instance of the view shares it; retrievingGalileoVersion sets it, and it
	 * stays null when that lookup throws.
	 */
	private static AbstractInstaller.SmiVersion galileoVersion = null;

	
	/**
	 * Static; createPartControl fills it from ten characters of a data area and leaves it empty if
	 * the read fails.
	 */
	private static String autoInvoiceSupplier = "";
	//costanti codici
	public static final String CONTCP = "CGPCO00F.CONTCP";
	public static final String DSCOCP = "CGPCO00F.DSCOCP";
	public static final String CDFICA = "CGANA00F.CDFICA";
	public static final String PIVACA = "CGANA00F.PIVACA";
	public static final String PIVAEST = "CGDTB00F.PIV1BB";
	public static final String CLFOCP = "CGPCO00F.CLFOCP";
	public static final String ESC_ALLE = "ESC_ALLE";	
	public static final String DOGANA = "DOGANA";
	public static final String ESTRAICDF = "ESTRAICDF";
	public static final String DATI_AGG = "DATI_AGG";
	public static final String PUB_AMM = "PUB_AMM";
	public static final String FORNAUTEC = "FORNAUTEC";
	public static final String FOUND = "FOUND";

	// viene usato per la cella direct edit
	
	final static Object[] keys = EnumSet.allOf(getMappingClass()).toArray();

	// logger
	private static final Logger log = Logger
			.getLogger(CustomerSupplierExtensionView.class);

	// actions
	public Action reload = null;

	public Action delete = null;

	public Action save = null;

	private GridTableViewer viewer;

	/**
	 * This same object is later installed as the viewer's content provider, so the casts of
	 * getContentProvider() in doSave, delete, isDirty and promptToSaveOnClose reach this instance.
	 */
	CustomerSupplierExtensionProvider provider = new CustomerSupplierExtensionProvider();

	/**
	 * Index of the column registered with isMap true, or -2 until then; with -2, idxMap + 1 in
	 * addMetadataCol is -1, which never equals a real column index before the map column exists.
	 */
	private int idxMap = -2;


	/**
	 * Constructor
	 */
	public CustomerSupplierExtensionView() {
	}

	/**
	 * Two-character code read from the company table; it stays empty when the query fails or
	 * returns no row, so every check below then takes the non-"ES" branch.
	 */
	private String isoAzienda ="";
	@Override
	@SneakyThrows
	public void createPartControl(Composite parent) {
		// The widget tree is built from an XWT description for this class, and the element named
		// "table" in it is expected to be a Nebula Grid.
		Control context = UIUtils.createWidgetFromXWT(parent, this.getClass(),
				Messages.class);
		Grid table = (Grid) XWT.findElementByName(context, "table");
		viewer = new GridTableViewer(table);
		// The provider supplies the Metadata that addMetadataCol keeps appending to, so column
		// indexes are positions in this shared object.
		Metadata M = provider.getMetadata();
		GridWrapper gw = new GridWrapper(viewer, M);
		
		// retrieving galileo version
		retrievingGalileoVersion();		

		// retrieving AutoInvoiceSupplier code
		try {
			IConnectionISeries connection = (IConnectionISeries) ConnectionFactory
					.getInstance().getCurrentISeriesConnection();

			// The data area is looked up through the library list of the current IBM i connection.
			QSYSObjectPathName path = new QSYSObjectPathName("*LIBL",
					"DSIEXCEE", "DTAARA");
			CharacterDataArea dataArea = new CharacterDataArea(
					connection.getConnection(), path.getPath());

			// Takes characters 12 to 21 of the data area, ten in all, trimmed; a shorter value
			// throws StringIndexOutOfBoundsException, which the catch below logs, leaving
			// autoInvoiceSupplier empty.
			autoInvoiceSupplier = dataArea.read().substring(12, 22).trim();

		} catch (Exception e) {
			log.error("Errore reperimento data area: " + e);
		}

		// retrieving country code of the company
		final String selectIso = "SELECT SUBSTR(DATIPA, 225, 2) AS ISO FROM "
				+ SqlLibrary.getInstance().getFileLibraryName("ABAZI00F")
				+ " WHERE NRRGPA = 3 FETCH FIRST 1 ROWS ONLY";
		// Reads two characters at position 225 of the first row whose NRRGPA is 3;
		// try-with-resources closes both the statement and the result set, and a failure in either
		// is only logged.
		try (PreparedStatement psIso = StatementFactory
				.newPreparedStatement(selectIso);) {
			try (ResultSet rsIso = psIso.executeQuery();) {
				if (rsIso.next())
					isoAzienda = rsIso.getString("ISO").trim();
			} catch (SQLException e) {
				log.error("Errore reperimento codice iso azienda : " + e
						+ " causato da " + selectIso);
			}
		} catch (SQLException e) {
			log.error("Errore reperimento codice iso azienda : " + e
					+ " causato da " + selectIso);
		}

		// colonne metodo M.add
		addMetadataCol(M, new ColumnMetadata(Messages.codiceclientegalileo,
				CONTCP, DataType.STRING, false, true, null, false, false, 170),
				gw, 0, false);

		// Each call appends one column, so indexes follow call order; the fixed positions 6 to 11
		// given to GridCellCheckProvider below match ESC_ALLE through ESTRAICDF only while this
		// order is kept and M starts empty.
		addMetadataCol(M, new ColumnMetadata(
				Messages.descrizioneclientegalileo, DSCOCP, DataType.STRING,
				false, true, null, false, false, 320), gw, 0, false);

		addMetadataCol(M, new ColumnMetadata(Messages.codicefiscalecliente,
				CDFICA, DataType.STRING, false, true, null, false, false, 170),
				gw, 0, false);

		addMetadataCol(M, new ColumnMetadata(Messages.partitaiva, PIVACA,
				DataType.STRING, false, true, null, false, false, 200), gw, 0,
				false);

		addMetadataCol(M, new ColumnMetadata(
				Messages.identificativofiscalesoggettoextracee, PIVAEST,
				DataType.STRING, false, true, null, false, false, 280), gw, 0,
				false);

		// This is the only column passed with isMap true, so it becomes idxMap, gets a
		// MapEditingSupport if editable, and the column added right after it is flagged as its
		// description column.
		addMetadataCol(M, new ColumnMetadata(Messages.tipoconto, CLFOCP,
				DataType.STRING, false, true, null, false, false, 130), gw, 0,
				true);
		
		addMetadataCol(M, new ColumnMetadata(Messages.esclusoallegati,
				ESC_ALLE, DataType.BOOL, false, true, Boolean.FALSE, false,
				false, 130), gw, 0, false);
		
		addMetadataCol(M, new ColumnMetadata(
				Messages.dogana, DOGANA,
				DataType.BOOL, false, true, Boolean.FALSE, false,
				false, 100), gw, 0, false);
		
		addMetadataCol(M, new ColumnMetadata(
				Messages.datiaggiuntivi, DATI_AGG,
				DataType.BOOL, false, true, Boolean.FALSE, false,
				false, 130), gw, 0, false);
		
		// For an "ES" company PUB_AMM is registered with the eighth constructor argument true,
		// otherwise false; nothing else differs between the two branches.
		if(!isoAzienda.equals("ES"))
		{
			addMetadataCol(M, new ColumnMetadata(
					Messages.pubblicaamministrazione, PUB_AMM,
					DataType.BOOL, false, true, Boolean.FALSE, false,
					false, 140), gw, 0, false);
		}
		else
		{
			addMetadataCol(M, new ColumnMetadata(
					Messages.pubblicaamministrazione, PUB_AMM,
					DataType.BOOL, false, true, Boolean.FALSE, false,
					true, 140), gw, 0, false);
		}
		
		// This is a string comparison, not a numeric one. galileoVersion is set by
		// retrievingGalileoVersion and is left null, read as an older version, if that lookup failed.
		if (galileoVersion != null && galileoVersion.toString().compareTo("V900000") > 0) {
			addMetadataCol(M, new ColumnMetadata(
					Messages.fornitoreautofatturaextracee, FORNAUTEC,
					DataType.BOOL, false, true, Boolean.FALSE, false,
					true, 250), gw, 0, false);
		}
		else {
			addMetadataCol(M, new ColumnMetadata(
					Messages.fornitoreautofatturaextracee, FORNAUTEC,
					DataType.BOOL, false, true, Boolean.FALSE, false,
					false, 250), gw, 0, false);
		}
		
		// The carriage return splits the header text over two lines; this column's editor is the
		// only one of the checkbox editors that writes its value back through the provider.
		addMetadataCol(M, new ColumnMetadata(
				"Non sospendere\ri documenti in estrazione", ESTRAICDF,
				DataType.BOOL, true, true, Boolean.FALSE, false,
				false, 200), gw, 0, false);
		
		// Narrow FOUND column with a primitive false default; it keeps the plain label provider
		// from addMetadataCol and gets no checkbox renderer.
		addMetadataCol(M, new ColumnMetadata(
				"trovato", FOUND,
				DataType.BOOL, false, true, false, false,
				true, 10), gw, 0, false);

		//setto il labelProvider (configurazione base)
		
		gw.setLabelProvider(ESC_ALLE, new GridCellCheckProvider(6, provider,
				M.getMetadata(ESC_ALLE)));
		// This editor, like the ones for DOGANA, DATI_AGG, PUB_AMM and FORNAUTEC, does not store
		// the value it receives; it only repaints the row, so the checkbox shows whatever the
		// record holds.
		gw.setEditor(ESC_ALLE, new CheckEditingSupport(viewer) {
			@Override
			public void setValue(Object element, Object value) {
				viewer.update(element, null);
			}
		});	
		
		gw.setLabelProvider(DOGANA, new GridCellCheckProvider(7, provider,
				M.getMetadata(DOGANA)));
		gw.setEditor(DOGANA, new CheckEditingSupport(viewer) {
			@Override
			public void setValue(Object element, Object value) {
				viewer.update(element, null);
			}
		});	
		
		gw.setLabelProvider(DATI_AGG, new GridCellCheckProvider(8, provider,
				M.getMetadata(DATI_AGG)));
		gw.setEditor(DATI_AGG, new CheckEditingSupport(viewer) {
			@Override
			public void setValue(Object element, Object value) {
				viewer.update(element, null);
			}
		});	
		
		gw.setLabelProvider(PUB_AMM, new GridCellCheckProvider(9, provider,
				M.getMetadata(PUB_AMM)));
		gw.setEditor(PUB_AMM, new CheckEditingSupport(viewer) {
			@Override
			public void setValue(Object element, Object value) {
				viewer.update(element, null);
			}
		});	
		
		gw.setLabelProvider(FORNAUTEC, new GridCellCheckProvider(10, provider,
				M.getMetadata(FORNAUTEC)));
		gw.setEditor(FORNAUTEC, new CheckEditingSupport(viewer) {
			@Override
			public void setValue(Object element, Object value) {
				viewer.update(element, null);
			}
		});	
		
		gw.setLabelProvider(ESTRAICDF, new GridCellCheckProvider(11, provider,
				M.getMetadata(ESTRAICDF)));
		// Unlike the other checkbox columns, ESTRAICDF can be edited on every row, and its editor
		// turns several stored representations into a Boolean.
		gw.setEditor(ESTRAICDF, new CheckEditingSupport(viewer) {
			@Override
			protected Object getValue(Object element) {
				Assert.isTrue(element instanceof SimpleRecord);
				SimpleRecord record = (SimpleRecord) element;
				// Null reads as unchecked, a String as checked when non-empty (so "" gives false
				// and "X" gives true), a Boolean as itself, and any other type yields null.
				if(record.get(ESTRAICDF) == null)
					return false;
				else if(record.get(ESTRAICDF) instanceof String)
					return !(((String) record.get(ESTRAICDF)).equals(""));
				else if(record.get(ESTRAICDF) instanceof Boolean)
					return record.get(ESTRAICDF);
				else
					return null;
			}

			@Override
			protected boolean canEdit(Object element) {
				return true;
			}
			@Override
			public void setValue(Object element, Object value) {
				Assert.isTrue(element instanceof SimpleRecord
						&& value instanceof Boolean);
				SimpleRecord record = (SimpleRecord) element;

				// Writes through the provider, with the index looked up by name on the record's
				// metadata instead of a fixed position.
				provider.setValue(
						record.getMetadata().getMetadataIndex(ESTRAICDF), record,
						value);
				getViewer().update(element, null);
			}
		});	

		// set the content provider
		viewer.setContentProvider(provider);

		// ----------ACTIONS----------
		// reload
		reload = new ReloadAction();
		// The actions must exist before ricarica runs at the end of this method, because
		// refreshActionState dereferences reload, save and delete.
		this.getViewSite().getActionBars().getToolBarManager().add(reload);

		// delete
		delete = new DeleteAction();
		this.getViewSite().getActionBars().getToolBarManager().add(delete);

		// save
		save = new SaveAction();
		this.getViewSite().getActionBars().getToolBarManager().add(save);

		
		// On each selection change, only the additional-data view that matches the company code is
		// considered, and it is refreshed only if it is already open.
		viewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent e) {
				IViewPart customerExtensionAdditionalData  = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView("it.smi.adex.v.CustomerSupplierExtensionAdditionalData");
				IViewPart customerExtensionAdditionalDataSpain  = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView("it.smi.adex.v.CustomerSupplierExtensionAdditionalDataSpain");
				if(isoAzienda.equals("ES"))
				{
			    	if(customerExtensionAdditionalDataSpain != null)
					{
					IStructuredSelection ss = (IStructuredSelection) viewer.getSelection();
					Object objs[] = ss.toArray();
					// In the "ES" branch, an empty selection returns without touching the view.
					if (objs.length == 0) return;
					SimpleRecord record = (SimpleRecord) objs[0];
					
					openAdditionalDataSpain(true);
					}
				}
				else
				{
			    	if(customerExtensionAdditionalData != null)
					{
			    		openAdditionalData(true);
					}
				}
			}
		});
		
		// creazione del menu popup
		Menu menuPopup = new Menu(viewer.getControl());
		viewer.getControl().setMenu(menuPopup);
		// creazione voce menu per accedere ai dati aggiuntivi
        final MenuItem popupDatiAggiuntivi = new MenuItem(menuPopup, SWT.NONE);
        popupDatiAggiuntivi.setText(Messages.datiaggiuntivi);
        popupDatiAggiuntivi.setImage(Images.get("icons/file_change.gif"));
        
        // Opens whichever additional-data view matches the company code, with reload true, which
        // takes the same path as the selection listener.
        popupDatiAggiuntivi.addSelectionListener(new SelectionAdapter() {
        	
			@Override
			public void widgetSelected(SelectionEvent e) {	
				
				if(isoAzienda.equals("ES"))
				{
					openAdditionalDataSpain(true);
				}
				else
				{
					openAdditionalData(true);
				}
			}

		});
        
    	menuPopup.addMenuListener(new MenuListener() {
			public void menuHidden(MenuEvent e) {
				
			}

			// Recomputed from the first selected row each time the menu opens: enabled for a
			// non-"ES" company when PUB_AMM is false, or for an "ES" company when CLFOCP is "F".
			// For example, an "ES" company with CLFOCP "C" gets it disabled, and with nothing
			// selected it stays disabled.
			public void menuShown(MenuEvent e) {
				//recupero se il cliente è abilitato alla gestione dei dati aggiuntivi
				boolean datiAggiuntiviEnabled = false;
				IStructuredSelection ss = (IStructuredSelection) viewer.getSelection();
				Object objs[] = ss.toArray();
				if (objs.length != 0) {
					SimpleRecord recordSelezionato = (SimpleRecord) objs[0];
					boolean pubblicaAmministrazione = (Boolean) recordSelezionato.get(PUB_AMM);
					String tipoConto= (String) recordSelezionato.get(CLFOCP);	
					if((!pubblicaAmministrazione && !isoAzienda.equals("ES")) || (tipoConto.equals("F") && isoAzienda.equals("ES")))
					{
					datiAggiuntiviEnabled = true;
					}
					else
					{
						datiAggiuntiviEnabled = false;
					}
				}
				
				if (popupDatiAggiuntivi != null) {
					popupDatiAggiuntivi.setEnabled(datiAggiuntiviEnabled);
				}
			}
        			
		});
    	
		// Called once all columns, renderers and editors are registered, before the tracker opens
		// and the first load.
		gw.apply("");

		//Apro il tracker
		gw.getTrackerManager().setOpen(true);		

		// carico dati
		ricarica();
	}

	@Override
	public void setFocus() {
	}

	/**
	 * Errors are logged and leave galileoVersion at its previous value, which is null on the first
	 * run.
	 */
	private static void retrievingGalileoVersion() {
		try {
			galileoVersion = AbstractInstaller.getSmiVersion();
		} catch (Exception e) {
			log.error("Errore reperimento versione Galileo : " + e);
		}
	}

	@SuppressWarnings("rawtypes")
	/*
	 Restituisce la classe di mapping
	 */
	static Class<CustomerSupplier> getMappingClass() {
		return CustomerSupplier.class;
	}

	//Apertura/aggiornamento vista dati aggiuntivi
	private void openAdditionalData(boolean reload)
	{
		// With reload false, the one-argument showView shows and activates the view; with true,
		// VIEW_CREATE creates it if needed without activating it. setInput runs only when a row is
		// selected, so with no selection the view is just shown.
		try 
		{	
			String codcli;
			boolean solaVisualizzazione;
			IStructuredSelection ss = (IStructuredSelection) viewer.getSelection();
			Object objs[] = ss.toArray();
			if (objs.length == 0)
			{
				codcli = "";
				solaVisualizzazione = true;
			}
			else
			{
				//Identifico la riga cliccata
				SimpleRecord recordSelezionato = (SimpleRecord) objs[0];	
				// Column 0 is CONTCP in the column order built in createPartControl.
				codcli = (String)recordSelezionato.get(0);		
				boolean pubblicaAmministrazione = (Boolean) recordSelezionato.get(PUB_AMM);
				// A public-administration record opens the additional data read-only.
				solaVisualizzazione = pubblicaAmministrazione;

			}	
			
			CustomerSupplierExtensionAdditionalData datiAggiuntiviView = null;
			if(!reload)
			{			
			datiAggiuntiviView =  (CustomerSupplierExtensionAdditionalData)PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView("it.smi.adex.v.CustomerSupplierExtensionAdditionalData");
			}
			else
			{
			datiAggiuntiviView =  (CustomerSupplierExtensionAdditionalData)PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView("it.smi.adex.v.CustomerSupplierExtensionAdditionalData", null, IWorkbenchPage.VIEW_CREATE);
			}	
			
			String tipoConto = "";
			String flag = null;
			if (objs.length != 0) {
				tipoConto = ((SimpleRecord)objs[0]).get(CLFOCP).toString();
				// Passes the stored value's toString, e.g. "true" or "false" when the record holds
				// a Boolean.
				flag = ((SimpleRecord)objs[0]).get(FORNAUTEC).toString();
				datiAggiuntiviView.setInput(codcli,solaVisualizzazione, tipoConto, flag);				
			}
		} catch (PartInitException e1) 
		{
			log.error("Errore in reperimento dati aggiuntivi : "+e1);
		}
	}
	
	//Apertura/aggiornamento vista dati aggiuntivi
	private void openAdditionalDataSpain(boolean reload)
	{
		// Same flow as openAdditionalData, except that the read-only flag comes from the account
		// type: CLFOCP "F" makes the data editable and any other value makes it read-only; PUB_AMM
		// is not consulted.
		try 
		{
			String codcli;
			boolean solaVisualizzazione = false;

			IStructuredSelection ss = (IStructuredSelection) viewer.getSelection();
			Object objs[] = ss.toArray();
			if (objs.length == 0)
			{
				codcli = "";
				solaVisualizzazione = true;
			}
			else
			{
				//Identifico la riga cliccata
				SimpleRecord recordSelezionato = (SimpleRecord) objs[0];	
				codcli = (String)recordSelezionato.get(0);		
			}	
			
			CustomerSupplierExtensionAdditionalDataSpain datiAggiuntiviSpainView = null;
			if(!reload)
			{			
			datiAggiuntiviSpainView =  (CustomerSupplierExtensionAdditionalDataSpain)PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView("it.smi.adex.v.CustomerSupplierExtensionAdditionalDataSpain");
			}
			else
			{
			datiAggiuntiviSpainView =  (CustomerSupplierExtensionAdditionalDataSpain)PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView("it.smi.adex.v.CustomerSupplierExtensionAdditionalDataSpain", null, IWorkbenchPage.VIEW_CREATE);
			}	
			
			String tipoConto = "";
			String flag = null;
			if (objs.length != 0) {
				tipoConto = ((SimpleRecord)objs[0]).get(CLFOCP).toString();
				flag = ((SimpleRecord)objs[0]).get(FORNAUTEC).toString();
				if(tipoConto.equals("F"))
				{
				solaVisualizzazione = false;
				}
				else
				{
				solaVisualizzazione = true;	
				}
				datiAggiuntiviSpainView.setInput(codcli,solaVisualizzazione, tipoConto, flag);				
			}
		} catch (PartInitException e1) 
		{
			log.error("Errore in reperimento dati aggiuntivi spagna : "+e1);
		}
	}

/**
 * Renderer bottone
 */
	private static class GridCellCheckProvider extends CellLabelProvider {

		/**
		 * Fixed column index into the record; it must equal the column's index in Metadata,
		 * because it is not looked up by name.
		 */
		protected final int position;
		protected final CustomerSupplierExtensionProvider provider;
		protected final ColumnMetadata metadata;

		public GridCellCheckProvider(final int position,
				final CustomerSupplierExtensionProvider provider,
				final ColumnMetadata metadata) {
			this.position = position;
			this.provider = provider;
			this.metadata = metadata;
		}

		/**
		 * Placeholder records reported by isFakeRecord are left blank; otherwise the value at
		 * position is cast to Boolean and sets the check state of this column on the grid item.
		 */
		@Override
		public void update(ViewerCell cell) {
			//FIXME: cast dell'object element in SimpleRecord
			if (cell.getElement() instanceof SimpleRecord) {
				if (provider.isFakeRecord((SimpleRecord) cell.getElement())) {
					return;
				}
				Object elem = ((SimpleRecord) cell.getElement())
						.get(position);
				((GridItem) cell.getItem()).setChecked(
						cell.getColumnIndex(), (Boolean) elem);
			}
		}
	}

	/**
	 * Always passes, so SaveAction saves and reloads every time.
	 */
	private boolean checkData() {
		return true;
	}

	
	/**
	 * Add a column
	 * 
	 * @param M
	 * @param columnMetadata
	 * @param gw
	 * @param nChars
	 * @param isMap
	 */
	private void addMetadataCol(final Metadata M,
			final ColumnMetadata columnMetadata, GridWrapper gw, int nChars,
			boolean isMap) {
		M.add(columnMetadata);
		// Index of the column just appended; for example, with five columns already present, the
		// sixth gets 5.
		int idxCol = M.getColumnsCount() - 1;

		if (isMap) {
			idxMap = idxCol;
		}

		// isMapDescription is true only for the column right after the map column: with CLFOCP at
		// 5, idxMap + 1 == 6 for ESC_ALLE, whose label provider is set again later with a checkbox
		// renderer.
		gw.setLabelProvider(columnMetadata.getFullFieldName(),
				new GridCellLabelProvider(idxCol, provider, columnMetadata,
						isMap, idxMap + 1 == idxCol));
		// Non-editable columns get no editor; the map column gets a read-only combo, and the
		// others get a text editor limited to nChars.
		if (columnMetadata.isEditable()) {
			if (isMap) {
				gw.setEditor(columnMetadata.getFullFieldName(),
						new MapEditingSupport(viewer, idxCol, provider));
			} else {
				gw.setEditor(columnMetadata.getFullFieldName(),
						new ExtEditingSupport(viewer, idxCol, provider, nChars));
			}

		}
	}

	/**
	 * Save
	 */
	private class SaveAction extends Action {
		public SaveAction() {
			this.setText(Messages.salva);
			this.setToolTipText(Messages.salva);
			this.setImageDescriptor(PlatformUI.getWorkbench()
					.getSharedImages().getImageDescriptor(
							ISharedImages.IMG_ETOOL_SAVE_EDIT));
		}

		@Override
		public void run() {
			// Moves focus to the grid first, so an active cell editor loses focus before the data
			// is persisted.
			viewer.getControl().forceFocus();

			if (checkData()) {
				doSave(null);

				// Reloading after the save shows the data as stored; if the provider still reports
				// changes, ricarica asks before discarding them.
				ricarica();
			}
		}
	}

	/**
	 * Reload
	 */
	private class ReloadAction extends Action {
		public ReloadAction() {
			this.setText(Messages.ricarica);
			this.setToolTipText(Messages.ricarica);
			this.setImageDescriptor(Images
					.getDescriptor("icons/arrow_refresh.png"));
		}

		@Override
		public void run() {
			viewer.getControl().forceFocus();
			ricarica();
		}
	}

	/**
	 * Delete
	 */
	private class DeleteAction extends Action {
		public DeleteAction() {
			this.setText(Messages.elimina);
			this.setToolTipText(Messages.elimina);
			this.setImageDescriptor(Images.getDescriptor("icons/trash.gif"));
		}

		@Override
		public void run() {
			// Selected records are only marked through the provider's addDeleted, not removed;
			// they stay in the grid, where GridCellLabelProvider shows the cross icon for records
			// the provider reports as deleted.
			viewer.getControl().forceFocus();
			IStructuredSelection ss = (IStructuredSelection) viewer
					.getSelection();
			Object objs[] = ss.toArray();
			// FIXME - Potrebbe subentrare un problema con grid quando si
			// elimina il record non esiste più l'item
			for (Object o : objs) {
				delete((SimpleRecord) o);
			}
			viewer.update(objs, null);
		}
	}

	/* Ricarica il contenuto della griglia da database */
	public void ricarica() {

		// With unsaved changes, the user must confirm with OK before the reload discards them;
		// declining skips the reload, row selection, view refresh and action refresh, while the
		// tracker is refreshed in both cases.
		if ((!provider.isDirty())
				|| (UIUtils.showReloadMessageBox(viewer.getGrid().getShell()) == SWT.OK)) {
			GridWrapper.get(viewer).reload();
			// Selects the first row, so the additional-data view refreshed next has a record to
			// show.
			viewer.getGrid().setSelection(0);
			
			IViewPart customerExtensionAdditionalData  = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView("it.smi.adex.v.CustomerSupplierExtensionAdditionalData");
			IViewPart customerExtensionAdditionalDataSpain  = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView("it.smi.adex.v.CustomerSupplierExtensionAdditionalDataSpain");
			if(isoAzienda.equals("ES"))
			{
		    	if(customerExtensionAdditionalDataSpain != null)
				openAdditionalDataSpain(true);
			}
			else
			{
		    if(customerExtensionAdditionalData != null)
			openAdditionalData(true);
			}	
			
			refreshActionState();
		}
		GridWrapper.get(viewer).getTrackerManager().refreshTracker();
	}

	/**
	 * Refresh the enabled state of the actions
	 */
	public void refreshActionState() {
		this.reload.setEnabled(this.reload.isEnabled());
		this.save.setEnabled(this.save.isEnabled());
		this.delete.setEnabled(this.delete.isEnabled());
	}

	/**
	 * Save DataSheet
	 */
	public void doSave(IProgressMonitor monitor) {
		// The monitor is ignored; persistence is handed to the provider installed as content
		// provider.
		CustomerSupplierExtensionProvider cp = (CustomerSupplierExtensionProvider) viewer
				.getContentProvider();
		cp.persist();
	}

	private void delete(SimpleRecord record) {
		CustomerSupplierExtensionProvider cp = (CustomerSupplierExtensionProvider) viewer
				.getContentProvider();
		// Marks the record for deletion in the provider; the record itself stays in the grid.
		cp.addDeleted(record);
	}

	public void doSaveAs() {
	}

	public boolean isDirty() {
		// Check the dirty state of data
		return ((CustomerSupplierExtensionProvider) viewer.getContentProvider())
				.isDirty();
	}

	public boolean isSaveAsAllowed() {
		return false;
	}

	/**
	 * Always true, so on close the workbench checks isDirty and, if it is dirty, calls
	 * promptToSaveOnClose.
	 */
	public boolean isSaveOnCloseNeeded() {
		return true;
	}

	/**
	 * Shows a Yes/No/Cancel box only when the provider has changes and maps the answer to the
	 * ISaveablePart2 constant; otherwise, or for any other dialog result, DEFAULT lets the
	 * workbench use its standard prompt.
	 */
	public int promptToSaveOnClose() {
		CustomerSupplierExtensionProvider cp = (CustomerSupplierExtensionProvider) viewer
				.getContentProvider();
		if (cp.isDirty()) {

			MessageBox mb = new MessageBox(viewer.getControl().getShell(),
					SWT.YES | SWT.NO | SWT.CANCEL);
			mb.setText(getTitle());
			mb.setMessage(Messages.ilcontenutoestatomodificato);
			int res = mb.open();
			switch (res) {
			case SWT.YES:
				return ISaveablePart2.YES;
			case SWT.NO:
				return ISaveablePart2.NO;
			case SWT.CANCEL:
				return ISaveablePart2.CANCEL;
			}
		}
		return ISaveablePart2.DEFAULT;
	}

	/**
	 * Renderer cella griglia
	 * 
	 * 
	 */
	private class GridCellLabelProvider extends CellLabelProvider {

		protected final int position;
		protected final CustomerSupplierExtensionProvider provider;
		protected final ColumnMetadata metadata;
		private boolean isMapCol;
		private boolean isMapDescription;

		public GridCellLabelProvider(final int position,
				CustomerSupplierExtensionProvider provider,
				ColumnMetadata metadata, boolean mapping, boolean isMapDesc) {
			this.position = position;
			this.provider = provider;
			this.metadata = metadata;
			this.isMapCol = mapping;
			this.isMapDescription = isMapDesc;
		}

		/**
		 * Placeholder records stay blank. For the description column, the text is the description
		 * of the enum constant named by the previous column's value, or empty when that value is
		 * empty; an unknown name is logged and the raw value is shown. For the map column, a valid
		 * name becomes its description and an unknown one gets the error icon.
		 */
		@Override
		public void update(ViewerCell cell) {
			// FIXME: controllo cast oggeto element in SimpleRecord
			if (cell.getElement() instanceof SimpleRecord) {
				if (provider.isFakeRecord((SimpleRecord) cell.getElement())) {
					return;
				}
				Object elem = ((SimpleRecord) cell.getElement())
						.get(position);
				// elemento MAPPING descrizione
				if (this.isMapDescription) {
					String val = ((SimpleRecord) cell.getElement())
							.get(position - 1).toString();
					if (!val.isEmpty()) {
						try {
							elem = ((WithDescription) Enum
									.valueOf(
											getMappingClass(),
											val)).getDescription();
						} catch (IllegalArgumentException e) {
							log.error("Errore in caricamento dati : " + e);
						}
					} else {
						elem = "";
					}
				} else {
					// MAPPING campo (chiave)
					if (this.isMapCol) {
						String val = ((SimpleRecord) cell.getElement())
								.get(position).toString();
						if (!val.isEmpty()) {
							try {
								((WithDescription) Enum.valueOf(getMappingClass(), val))
										.getDescription();
								cell.setText(((WithDescription) Enum.valueOf(getMappingClass(),
										val)).getDescription());
							} catch (IllegalArgumentException e) {
								// mettere icona warning
								cell.setImage(Images.get("icons/error.png"));
							}
						}
					}
				}

				// Dates stored as non-empty strings are shown as they are; other non-null values
				// are formatted with localeDateFormat8, and null shows as empty.
				if (metadata.getDataType() == DataType.DATE) {
					if ((elem != null) && (elem instanceof String)
							&& (elem != "")) {
						cell.setText(elem.toString());
					} else {
						cell.setText(elem != null ? QueryColumnTracker.localeDateFormat8
								.format(elem) : "");
					}
				// trasformo in descrizione il tipo conto
				}
				else if(metadata.getFullFieldName().equals(CLFOCP))
				{
					// CLFOCP is the map column, so this replaces any description set above: "C"
					// shows Messages.cliente, "F" shows Messages.fornitore, and other values keep
					// the text already set.
					String conto = (String) ((SimpleRecord) cell.getElement())
							.get(CLFOCP);
					if(conto.equals("C"))
					{
						cell.setText(Messages.cliente);
					}
					else if(conto.equals("F"))
					{
						cell.setText(Messages.fornitore);
					}
					
				}
				else {
					cell.setText((elem != null) ? elem.toString() : "");
				}
				
				// Only column 0 carries the row-state icon: a pencil for edited records, a cross
				// for deleted ones, with edited taking precedence, and no icon otherwise.
				if ((position == 0)) {
					if (position == 0) {
						if (provider.isTouched((SimpleRecord) cell.getElement())) {
							cell.setImage(Images.get("icons/pencil.png"));
						} else
						if (provider.isDeleted((SimpleRecord) cell.getElement())) {
							cell.setImage(Images.get("icons/cross.png"));
						} else {
							cell.setImage(null);
						}
					}
				}
				
			}
		}
	}

	/**
	 * Direct Edit Column
	 */
	private class ExtEditingSupport extends EditingSupport {
		/**
		 * One text editor per column, reused for every row it edits.
		 */
		private final TextCellEditor tce;
		private int idxCol;
		private CustomerSupplierExtensionProvider provider;
		private int nChars;

		/**
		 * Constructor
		 * 
		 * @param viewer
		 */
		public ExtEditingSupport(GridTableViewer viewer, int idxCol,
				CustomerSupplierExtensionProvider prov, int nChars) {
			super(viewer);
			tce = new TextCellEditor(viewer.getGrid(), SWT.NONE);
			this.idxCol = idxCol;
			this.provider = prov;
			this.nChars = nChars;
		}

		/**
		 * The text editor hands in Strings, which are written to the record through the provider
		 * at this column's index before the row is repainted.
		 */
		@Override
		protected void setValue(Object element, Object value) {
			Assert.isTrue(element instanceof SimpleRecord
					&& value instanceof String);
			String val = (String) value;
			provider.setValue(idxCol, (SimpleRecord) element, val);
			getViewer().update(element, null);
		}

		@Override
		protected Object getValue(Object element) {
			Assert.isTrue(element instanceof SimpleRecord);
			SimpleRecord record = (SimpleRecord) element;
			return record.get(idxCol);
		}

		@Override
		protected CellEditor getCellEditor(Object element) {
			((Text) tce.getControl()).setTextLimit(nChars);
			return tce;
		}

		@Override
		protected boolean canEdit(Object element) {
			return true;
		}
	}

	/**
	 * Map Editor Column
	 * 
	 * 
	 */
	private static class MapEditingSupport extends EditingSupport {
		private int idxCol;
		private CustomerSupplierExtensionProvider provider;
		private final ComboBoxCellEditor cbce;

		/**
		 * Constructor
		 * 
		 * @param viewer
		 */
		public MapEditingSupport(GridTableViewer viewer, int idxCol,
				CustomerSupplierExtensionProvider prov) {
			super(viewer);
			this.idxCol = idxCol;
			this.provider = prov;

			// Combo entries are "" followed by each constant of keys in order, shown as "NAME -
			// description" when the constant implements WithDescription, so combo index i + 1
			// stands for keys[i].
			String[] items = new String[keys.length + 1];
			items[0] = "";
			for (int i = 0; i < keys.length; i++) {
				if (keys[i] instanceof WithDescription) {
					items[i + 1] = (keys[i]).toString() + " - "
							+ ((WithDescription) keys[i]).getDescription();
				} else {
					items[i + 1] = (keys[i]).toString();
				}
			}
			cbce = new ComboBoxCellEditor(viewer.getGrid(), items, SWT.READ_ONLY);
		}

		@Override
		protected void setValue(Object element, Object value) {
			Assert.isTrue(element instanceof SimpleRecord
					&& value instanceof Integer);
			int val = (Integer) value;
			// Maps the combo index back to a constant name: 0 stores "", and index 3 stores
			// keys[2].toString().
			provider.setValue(idxCol, (SimpleRecord) element,
					val > 0 ? keys[val - 1].toString() : "");
			getViewer().update(element, null);
		}

		@Override
		protected Object getValue(Object element) {
			Assert.isTrue(element instanceof SimpleRecord);
			String value = (String) ((SimpleRecord) element).get(idxCol);
			if (value.isEmpty()) {
				return 0;
			}
			// Inverse of the combo layout: ordinal + 1 matches the list built in the constructor,
			// because EnumSet.allOf iterates constants in ordinal order; an empty value selects
			// the blank entry 0.
			return Enum.valueOf(getMappingClass(), value).ordinal() + 1;
		}

		@Override
		protected CellEditor getCellEditor(Object element) {
			return cbce;
		}

		@Override
		protected boolean canEdit(Object element) {
			return true;
		}
	}
	
	/**
	 * @return the provider
	 */
	public CustomerSupplierExtensionProvider getProvider() {
		return provider;
	}	

}
