/*
 * Lists, adds, marks for deletion and saves the file attachments of one invoice, identified by the
 * cddt, date, num, giva and fornitore values given to the constructor. createDialogArea loads the
 * layout through XWT and registers the grid columns with their editors and label providers. It
 * then builds a ManagementAttachmentsContentProvider filtered on those values and wires the
 * toolbar through addListenerButton. The toolbar actions change records through the provider and
 * keep sizeTotal in step with each insert and delete; sizeTotal is the running byte total that
 * refreshDim shows in labelSize. Saving and reloading also go through the provider, and closing
 * runs ricarica, so pending changes must be confirmed away or the dialog stays open.
 */
package it.smi.adex.views;

import it.smi.adex.Images;
import it.smi.adex.contentproviders.ManagementAttachmentsContentProvider;
import it.smi.adex.data.ColumnMetadata;
import it.smi.adex.data.DataType;
import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.utils.UIUtils;
import it.smi.adex.widgets.GridWrapper;
import it.smi.adex.widgets.QueryColumnTracker;
import it.smi.adex.widgets.QueryColumnTrackerManager;
import it.smi.palmax.connection.ConnectionFactory;

import java.awt.Desktop;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FilenameUtils;
import org.eclipse.core.runtime.Assert;
import org.eclipse.e4.xwt.XWT;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.nebula.jface.gridviewer.CheckEditingSupport;
import org.eclipse.nebula.jface.gridviewer.GridTableViewer;
import org.eclipse.nebula.widgets.formattedtext.DateFormatter;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

/**
 * TrayDialog whose area comes from an XWT layout; the invoice key values are final, and only
 * sizeTotal, fornitore and the provider's record state change after construction.
 */
public class ManagementAttachmentsDialog extends TrayDialog
{
       
    private GridTableViewer viewer;
    private Control context;    
    
    /**
     * Column keys shared by ColumnMetadata, SimpleRecord.set/get and provider.setValue; a record
     * lookup by name works only for keys registered in createDialogArea.
     */
    public final static String NOMEALL="NOMEALL";
	public final static String EXTALL="EXTALL";
	public final static String DESCALL="DESCALL";
	public final static String DIMALL="DIMALL";
	public final static String ALLEGAUTO="ALLEGAUTO";    
	public final static String CDDTFAT="CDDTFAT";
	public final static String DATAFAT="DATAFAT";
	public final static String NUMFAT="NUMFAT";
	public final static String GIVAFAT="GIVAFAT";
	public final static String FORNFAT="FORNFAT";
	public final static String PROGRIGA="PROGRIGA";
	public final static String COMPALL="COMPALL";
	public final static String PATH="PATH";

    private ManagementAttachmentsContentProvider provider;
    private ToolItem nuovo;
    private ToolItem elimina;
    private ToolItem ricarica;
    private ToolItem salva;
    private Label labelSize;
    private final String cddt;
    private final Date date;
    private final BigDecimal num;
    private final String giva;
    private final Metadata M=new Metadata();
    /**
     * Maps ZIP compression method numbers to the text stored in COMPALL; a method missing here,
     * such as 0, makes get return null.
     */
    private static final HashMap<Integer,String> compressionType=new HashMap<Integer,String>();
    /**
     * Extensions treated as ZIP archives; they are matched against the upper-cased path, so both
     * .zip and .ZIP qualify.
     */
    private static final String compressionValid[] = new String[]{"ZIP"};
    /**
     * Running byte total of the listed attachments. It is set from provider.sizeTotal on open and
     * on reload, raised by each added file and lowered by each newly deleted row.
     */
    private long sizeTotal=0;
    private String fornitore;
    /**
     * 4.5 × 1048576 = 4718592 bytes; going over it after an add only raises a warning, and the
     * attachment is still added.
     */
    private static final long DIM_MAX=4718592; //4,5 MB
    /**
     * Binary units for convertToStringRepresentation, each 1024 times the one before.
     */
    private final static long KB = 1024L;
    private final static long MB = 1024 * KB;
    private final static long GB = 1024 * MB;
	private final static long TB = 1024 * GB;

    /**
     * Stores the invoice key values used for the filter, for new records and for the size query;
     * compressionType() puts the same five entries into the shared static map on each
     * construction.
     */
    public ManagementAttachmentsDialog(Shell parentShell,String cddt, Date date,BigDecimal num,String giva,String forn)
    {
        super(parentShell);    
        this.cddt=cddt;
        this.date=date;
        this.num=num;
        this.giva=giva;
        this.fornitore=forn;
        compressionType();   
    } 
    
    @Override
    protected Control createDialogArea(Composite parent)
    {   
        // per adesso setto questo title
        parent.getShell().setText("Gestione allegati");
        
        // The layout is resolved from this class, and the elements looked up by name below
        // ("table", the four tool items and "label") must exist in it for the casts and setImage
        // calls to succeed.
        context=UIUtils.createWidgetFromXWT(parent, this.getClass());
        context.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        
        /*
         * inizializzo la grid e setto le immagini sui bottoni
         */
        Grid table = (Grid)XWT.findElementByName(context, "table");
        viewer=new GridTableViewer(table);
        // With hash lookup the viewer finds items through the records' equals/hashCode, so those
        // methods decide which row add, update and refresh act on.
        viewer.setUseHashlookup(true);
        
        ricarica = (ToolItem) XWT.findElementByName(context, "ricarica");
        ricarica.setImage(Images.get("icons/arrow_refresh.png"));
        
        nuovo = (ToolItem) XWT.findElementByName(context, "nuovo");
        nuovo.setImage(Images.get("icons/add.png"));
        
        elimina = (ToolItem) XWT.findElementByName(context, "elimina");
        elimina.setImage(Images.get("icons/trash.gif"));
        
        salva = (ToolItem) XWT.findElementByName(context, "salva");
        salva.setImage(PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_ETOOL_SAVE_EDIT));
        
       
        // The popup menu is attached to the grid control, so it acts on whatever rows are selected
        // when it opens.
        Menu menuPopup = new Menu(viewer.getControl());
        viewer.getControl().setMenu(menuPopup);    
        
        MenuItem popupVisualizza = new MenuItem(menuPopup, SWT.NONE);
        popupVisualizza.setText("Visualizza allegato");
        popupVisualizza.setImage(Images.get("icons/showPreview.gif"));
        popupVisualizza.addSelectionListener(new SelectionListener()
        {
            
            @Override
            public void widgetSelected(SelectionEvent e)
            {               
				// Each selected record is opened on its own: showFile yields a local File, the
				// desktop's default application opens it, and deleteOnExit removes it only when
				// the JVM ends. When Desktop is unsupported, the selection is ignored without a
				// message.
				IStructuredSelection ss =(IStructuredSelection)viewer.getSelection();
				Object[] objs=ss.toArray();
				for (Object o : objs)
				{			  					
					if (Desktop.isDesktopSupported()) 
					{					    
					    try 
					    {					        
					        File file=provider.showFile((SimpleRecord)o);
					        Desktop desktop = Desktop.getDesktop();
					        desktop.open(file);
					        file.deleteOnExit();			
					    }
					    catch (Exception ee)
					    {
					        // An error on one record is reported, and the loop goes on with the
					        // remaining selected records.
					        ee.printStackTrace();
					        MessageDialog.openError(viewer.getGrid().getShell(), "Errore", "Impossibile aprire l'allegato: " + ee.getMessage());
					    }
					}
				}
            }
            
            @Override
            public void widgetDefaultSelected(SelectionEvent e)
            {
                
            }
        });
        
        // Column order follows the M.add calls, so NOMEALL is index 0, which GridCellLabelProvider
        // uses as the column that carries the row-state icon.
        GridWrapper gw = new GridWrapper(viewer, M);  
		M.add(new ColumnMetadata("Nome",NOMEALL,DataType.STRING,true,true,null,true,false,160));
		gw.setEditor(NOMEALL, new EditingSupport(viewer)
		{
			// One TextCellEditor per column, reused for every row.
			TextCellEditor tce = new TextCellEditor(viewer.getGrid(), SWT.NONE);

			@Override
			protected void setValue(Object element, Object value)
			{
				// Assert.isTrue throws unless the editor hands back a String for a SimpleRecord.
				Assert.isTrue(element instanceof SimpleRecord && value instanceof String);
				String val=(String)value;
				SimpleRecord record = (SimpleRecord) element;
				// The edit goes through the provider rather than record.set. update(element, null)
				// then redraws every column of the row so the label providers read the new state,
				// including the first-column icon.
				provider.setValue(NOMEALL, record, val);
				getViewer().update(element, null);
			}


			@Override
			protected Object getValue(Object element)
			{
				Assert.isTrue(element instanceof SimpleRecord);
				SimpleRecord record = (SimpleRecord) element;
				return  record.get(NOMEALL);
			}


			@Override
			protected CellEditor getCellEditor(Object element)
			{
				return tce;			
			}

			@Override
			protected boolean canEdit(Object element)
			{
				return true;
			}
		});
		// Extension and size get no editor, so name and description are the only editable text
		// columns.
		M.add(new ColumnMetadata("Estensione",EXTALL,DataType.STRING,false,true,null,true,false,60));
		M.add(new ColumnMetadata("Descrizione",DESCALL,DataType.STRING,true,true,null,true,false,200));
		gw.setEditor(DESCALL, new EditingSupport(viewer)
		{
			TextCellEditor tce = new TextCellEditor(viewer.getGrid(), SWT.NONE);

			@Override
			protected void setValue(Object element, Object value)
			{
				Assert.isTrue(element instanceof SimpleRecord && value instanceof String);
				String val=(String)value;
				SimpleRecord record = (SimpleRecord) element;
				// Same path as the name column, keyed on DESCALL.
				provider.setValue(DESCALL, record, val);
				getViewer().update(element, null);
			}


			@Override
			protected Object getValue(Object element)
			{
				Assert.isTrue(element instanceof SimpleRecord);
				SimpleRecord record = (SimpleRecord) element;
				return  record.get(DESCALL);
			}


			@Override
			protected CellEditor getCellEditor(Object element)
			{
				return tce;			
			}

			@Override
			protected boolean canEdit(Object element)
			{
				return true;
			}
		});

		M.add(new ColumnMetadata("Dimensione",DIMALL,DataType.DECIMAL,false,true,null,false,false,80));
        M.add(new ColumnMetadata("Data fattura",DATAFAT,DataType.DATE,false,true,null,true,true,100));
        M.add(new ColumnMetadata("Numero fattura",NUMFAT,DataType.DECIMAL,false,true,null,true,true,100));
        M.add(new ColumnMetadata("G. Iva",GIVAFAT,DataType.STRING,false,true,null,true,true,100));
        M.add(new ColumnMetadata("Progressivo",PROGRIGA,DataType.DECIMAL,false,true,null,true,true,100));
        M.add(new ColumnMetadata("Path file",PATH,DataType.STRING,false,false,null,true,true,100));
        M.add(new ColumnMetadata("Compressione",COMPALL,DataType.STRING,false,true,null,true,true,100));
        M.add(new ColumnMetadata("Ditta",CDDTFAT,DataType.STRING,false,true,null,true,true,100));
        M.add(new ColumnMetadata("Automatico",ALLEGAUTO,DataType.BOOL,false,true,null,false,false,80));
        // Width 0 keeps the fornitore column out of sight while records still carry the value.
        M.add(new ColumnMetadata("fornitore",FORNFAT,DataType.STRING,false,true,null,true,true,0));
           
      
       
        // setValue only refreshes the row and never writes the clicked value to the record, so
        // FlagCheckProvider redraws the ALLEGAUTO value the record already holds.
        gw.setEditor(ALLEGAUTO,new CheckEditingSupport(viewer)
        {
            
            @Override
            public void setValue(Object element, Object value)
            {
               viewer.update(element, null);
            }
            });
        
        
       
        // The provider receives M only after every column has been added to it.
        provider = new ManagementAttachmentsContentProvider(M); 
        // Each label provider takes its column index from M, so the indexes follow the add order;
        // PATH, COMPALL and FORNFAT get no label provider.
        gw.setLabelProvider(NOMEALL, new GridCellLabelProvider(M.getMetadataIndex(NOMEALL), provider, M.getMetadata(NOMEALL)));
        gw.setLabelProvider(EXTALL, new GridCellLabelProvider(M.getMetadataIndex(EXTALL), provider, M.getMetadata(EXTALL)));
        gw.setLabelProvider(DESCALL, new GridCellLabelProvider(M.getMetadataIndex(DESCALL), provider, M.getMetadata(DESCALL)));
        gw.setLabelProvider(DATAFAT, new GridCellLabelProvider(M.getMetadataIndex(DATAFAT), provider, M.getMetadata(DATAFAT)));
        gw.setLabelProvider(NUMFAT, new GridCellLabelProvider(M.getMetadataIndex(NUMFAT), provider, M.getMetadata(NUMFAT)));
        gw.setLabelProvider(GIVAFAT, new GridCellLabelProvider(M.getMetadataIndex(GIVAFAT), provider, M.getMetadata(GIVAFAT)));
        gw.setLabelProvider(PROGRIGA, new GridCellLabelProvider(M.getMetadataIndex(PROGRIGA), provider, M.getMetadata(PROGRIGA)));

        gw.setLabelProvider(DIMALL, new GridCellLabelProvider(M.getMetadataIndex(DIMALL), provider, M.getMetadata(DIMALL)));
        gw.setLabelProvider(CDDTFAT, new GridCellLabelProvider(M.getMetadataIndex(CDDTFAT), provider, M.getMetadata(CDDTFAT)));
        gw.setLabelProvider(ALLEGAUTO, new FlagCheckProvider(M.getMetadataIndex(ALLEGAUTO), provider, M.getMetadata(ALLEGAUTO)));
        
        // The date is rendered as yyyyMMdd under the profile locale of the current iSeries
        // connection and turned into a BigDecimal, so setWhere receives an eight-digit number. The
        // new Date with the same instant keeps the date field itself out of the formatter.
        DateFormatter dateFormatter = new DateFormatter("yyyyMMdd",ConnectionFactory.getInstance().getCurrentISeriesConnection().getProfile().getLocale());
        dateFormatter.setValue(new Date(date.getTime()));       
        provider.setWhere(cddt,new BigDecimal(dateFormatter.getEditString()),num,giva,fornitore);
     
        labelSize = (Label) XWT.findElementByName(context, "label");
        // sizeTotal is given the Date itself, unlike setWhere. labelSize must be looked up before
        // refreshDim, which writes to it.
        sizeTotal=provider.sizeTotal(cddt,date,num,giva,fornitore);
        this.refreshDim();
        
        // The content provider is set before gw.apply and the reload, so the first load goes
        // through this provider.
        viewer.setContentProvider(provider);
        gw.apply("");
        
        QueryColumnTrackerManager tm = GridWrapper.get(viewer).getTrackerManager();
        tm.setOpen(true);
        gw.reload();
        
        this.addListenerButton();

        return context;
    }

    /**
     * Renders one column at a fixed index: fake records are left untouched, DATE columns go
     * through localeDateFormat8, other values use toString, and null shows as empty text.
     */
    public class GridCellLabelProvider extends CellLabelProvider
    {
        protected final ColumnMetadata metadata;
        protected final int position;
        protected final ManagementAttachmentsContentProvider provider;

        public GridCellLabelProvider(int position, ManagementAttachmentsContentProvider provider, ColumnMetadata metadata)
        {
            this.position = position;
            this.provider = provider;
            this.metadata = metadata;           
        }
        
        @Override
        public void update(ViewerCell cell)
        {
        	if (cell.getElement() instanceof SimpleRecord)
            {
                if(provider.isFakeRecord((SimpleRecord) cell.getElement()))
                    return;
                
                Object elem = ((SimpleRecord) cell.getElement()).get(position);
                if(metadata.getDataType() == DataType.DATE)
                {
                    cell.setText((elem != null) ? QueryColumnTracker.localeDateFormat8.format(elem) : "");
                }
                else
                    cell.setText((elem != null) ? elem.toString() : "");  
                // Only column 0 (NOMEALL) carries the row-state icon: a pencil for inserted or
                // modified rows, otherwise a cross for removed ones. The image is cleared in any
                // other case, so a row back in normal state loses its icon.
                if (position==0)
	        	{	                
	                if (provider.isInsertOrModify((SimpleRecord) cell.getElement()))
	                    cell.setImage(Images.get("icons/pencil.png"));
	                else if (provider.isRemove((SimpleRecord) cell.getElement()))
	                    cell.setImage(Images.get("icons/cross.png"));
	                else 
					{
						cell.setImage(null);
					}
	        	}
            }
        }
    }  
    
    /**
     * Shows ALLEGAUTO as a checkbox on the grid item instead of text, reusing the fake-record
     * check of its parent.
     */
    private class FlagCheckProvider extends GridCellLabelProvider
    {
        
        public FlagCheckProvider(int position, ManagementAttachmentsContentProvider provider, ColumnMetadata metadata)
        {
            super(position, provider, metadata);
        }
        
        @Override
        public void update(ViewerCell cell)
        {
            if (cell.getElement() instanceof SimpleRecord)
            {
                if (provider.isFakeRecord((SimpleRecord) cell.getElement()))
                    return;
                SimpleRecord elem = (SimpleRecord) cell.getElement();
                // null counts as unchecked, and the check is set on the GridItem at this cell's
                // column index.
                Boolean auto = (elem.get(position)!=null && (Boolean)elem.get(position));
                ((GridItem)cell.getItem()).setChecked(cell.getColumnIndex(), auto);
            }
        }
    }
    
    /**
     * Wires the four tool items. It must run after the viewer, provider and labelSize exist, and
     * only once, since each call adds another set of listeners.
     */
    public void addListenerButton()
    {
        nuovo.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) 
            {
                try{
                    // FileDialog.open returns null when the user cancels, and then nothing is
                    // added.
                    String path=openFileDialog();
                    if (path!=null)
                    {
                        File file=new File(path);
                        String name=FilenameUtils.getBaseName(file.getName());
                        String ext=FilenameUtils.getExtension(path);
                        // The chosen file is copied to a temp file named fisc_*.ext, and PATH
                        // points to that copy, not to the original.
                        File temp=File.createTempFile("fisc_", "."+ext);
              
                        Long size;
                        try (FileInputStream fis=new FileInputStream(file); FileOutputStream fos=new FileOutputStream(temp))
                        {
                        // The size comes from the channel before copying; the loop then copies
                        // 1024-byte chunks until read returns -1 at end of file.
                        size=fis.getChannel().size();
                        byte[] buffer=new byte[1024];
                        int read=1;
                        while (read>0)
                        {
                            read=fis.read(buffer);
                            if (read>0)                            
                                fos.write(buffer, 0, read);   
                        }
                        
                        fos.flush();
                        }
                        
                        SimpleRecord sr=new SimpleRecord(M);                        
                        sr.set(NOMEALL, name);
                        sr.set(EXTALL, ext);
                        sr.set(DESCALL, "");
                        sr.set(COMPALL, "");
                        sr.set(PATH, temp.getAbsolutePath());
                        sr.set(CDDTFAT, cddt);
                        sr.set(DATAFAT, date);
                        sr.set(NUMFAT, num);
                        sr.set(GIVAFAT, giva);
                        sr.set(FORNFAT, fornitore);

                        // DIMALL holds a Long here; the delete action later parses it back from
                        // its text.
                        sr.set(DIMALL, size);
                        sizeTotal=sizeTotal+size;
                        refreshDim();
                        
                        // For ZIP files every entry is read, and COMPALL ends with the method of
                        // the last entry: -1 gives empty text, 8 gives DEFLATE, and 0 gives null
                        // because the map has no such key. A failure while reading entries is only
                        // printed, and the record is still added.
                        if(FilenameUtils.isExtension(path.toUpperCase(), compressionValid))
                        {
                            FileInputStream fisz;
                            fisz = new FileInputStream(temp.getAbsolutePath());
                            ZipInputStream zin = new ZipInputStream(new BufferedInputStream(fisz));
                            ZipEntry entry=null;
                            try
                            {
                                while((entry = zin.getNextEntry()) != null)
                                {
                                    int met=entry.getMethod();
                                    if (met==-1)
                                            sr.set(COMPALL, "");
                                    else
                                        sr.set(COMPALL, compressionType.get(met));
                                }
                            }
                            catch(Exception ex)
                            {
                                ex.printStackTrace();
                            }
                            zin.close();
                            fisz.close();
                        }
                        // The record is registered with the provider as an insert, added to the
                        // viewer and refreshed with labels so its icon appears. After the size
                        // check, the description cell opens for editing.
                        provider.addInsert(sr);
                        viewer.add(sr);
                        viewer.refresh(sr,true);
                        // Warning only; the total stays above the limit until rows are deleted.
                        if (sizeTotal>DIM_MAX)
                            UIUtils.getConfirmQuestionMessage("Attenzione", "Attenzione: la dimensione totale degli allegati supera la dimensione massima consentita.");
                        viewer.editElement(sr,M.getMetadataIndex(DESCALL));
                    }                 
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                    MessageDialog.openError(viewer.getGrid().getShell(), "Errore", "Impossibile aggiungere l'allegato: " + ex.getMessage());
                }               
            }    
        });
        
        ricarica.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                ricarica();
            }
        });
        
        elimina.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) 
            {
                // Deleting only marks rows through addDelete; rows already marked are skipped so
                // their size is not subtracted twice. For example, a total of 3000 with a
                // 1000-byte row selected on two clicks drops to 2000 once.
                IStructuredSelection ss =(IStructuredSelection)viewer.getSelection();
                Object[] objs=ss.toArray();
              
                for (Object o:objs)
                {                       
                    if (provider.isRemove((SimpleRecord)o))
                        continue;
                    // DIMALL is read through its text form and parsed as a long, so that text must
                    // be a plain integer.
                    sizeTotal=sizeTotal-Long.valueOf(String.valueOf(((SimpleRecord)o).get(DIMALL)));
                    refreshDim();
                    provider.addDelete((SimpleRecord)o);
                }
                // Redraws the marked rows so the cross icon shows; nothing is written until save.
                viewer.update(objs, null);
            } 
        });
        
        salva.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                // persist writes the pending changes and ricarica then reloads; the reload prompt
                // appears only if isDirty still reports true.
                provider.persist();
                ricarica();
            } 
        });
    }
    
    /**
     * Reloads the rows and sizeTotal when nothing is pending or the user answers OK; otherwise the
     * data stays as it is. The tracker is refreshed either way, and the result tells close whether
     * it may proceed.
     */
    private boolean ricarica()
    {  
        boolean ric=false;
        if(!provider.isDirty() || UIUtils.showReloadMessageBox(viewer.getGrid().getShell()) == SWT.OK)
        {
            ric=true;
            GridWrapper.get(viewer).reload();
            sizeTotal=provider.sizeTotal(cddt,date,num,giva,fornitore);
            refreshDim();
        }
        GridWrapper.get(viewer).getTrackerManager().refreshTracker();
        return ric;
    }
   
    
    /**
     * Opens a file chooser on the active shell of the current display and returns the chosen path,
     * or null on cancel. It needs the UI thread, where Display.getCurrent is set.
     */
    public static String openFileDialog()
    {
        FileDialog dialog = new FileDialog (Display.getCurrent().getActiveShell(), SWT.NONE);
		return dialog.open();
    }
    
    
    /**
     * Only a Chiudi button is created, using CANCEL_ID, so the dialog has no OK button.
     */
    @Override
    protected void createButtonsForButtonBar(Composite parent)
    {
        createButton(parent, IDialogConstants.CANCEL_ID, "Chiudi", false);       
    }
    
    @Override
    protected void buttonPressed(int buttonId)
    {
        // Other ids are ignored, and close may still refuse.
        if (buttonId == IDialogConstants.CANCEL_ID)
            close();
    }
    
    /**
     * Closing first goes through ricarica: if changes are pending and the user declines the reload
     * prompt, the dialog stays open; otherwise it reloads and then calls super.close.
     */
    @Override
    public boolean close()
    {
        boolean ricarica=ricarica();
        if (ricarica)
           return super.close();
        return false;
    }
    
    @Override
    protected Point getInitialSize()
    {
        // Fixed 600×600 initial size.
        return new Point(600, 600);
    }
    
    /**
     * Fills the static map with ZIP method numbers and returns it; the constructor ignores the
     * returned map.
     */
    private static HashMap<Integer, String> compressionType()
    {       
        compressionType.put(8, "DEFLATE");
        compressionType.put(9, "DEFLATE64");
        compressionType.put(12, "BZIP2");
        compressionType.put(14, "LZMA");
        compressionType.put(98, "PPMD");
        return compressionType;        
    }
    
    /**
     * Picks the largest unit not above the value: 1536 is below MB but not KB, so 1536/1024 = 1.5
     * gives "1.5 KB", and 500 gives "500 B". Values below 1, negatives included, return "0" with
     * no unit. Since divider 1 matches any value of 1 or more, result is never null past that
     * guard.
     */
    public static String convertToStringRepresentation(final long value)
    {
        final long[] dividers = new long[] { TB, GB, MB, KB, 1 };
        final String[] units = new String[] { "TB", "GB", "MB", "KB", "B" };
        if(value < 1)
            return "0";
        String result = null;
        for(int i = 0; i < dividers.length; i++)
        {
            final long divider = dividers[i];
            if(value >= divider)
            {
                result = format(value, divider, units[i]);
                break;
            }
        }
        return result;
    }

    private static String format(final long value,
    final long divider,
    final String unit)
    {
        // The pattern #,##0.# keeps at most one decimal and uses the default locale's separators;
        // 4718592 / 1048576 gives "4.5 MB", and exactly 1024 gives "1 KB".
        final double result =
        divider > 1 ? (double) value / (double) divider : (double) value;
        return new DecimalFormat("#,##0.#").format(result) + " " + unit;
    }
    
    /**
     * Rewrites the label text and packs the label so its width fits the new text; it must run on
     * the UI thread once labelSize is set.
     */
    private void refreshDim()
    {
        labelSize.setText("Dimensione totale allegati: "+convertToStringRepresentation(sizeTotal));
        labelSize.pack(true);
    }
    
    
    
    
}
