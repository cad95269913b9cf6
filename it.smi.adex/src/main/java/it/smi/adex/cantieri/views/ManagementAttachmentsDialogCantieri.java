/*
 * Shows, in a modal dialog, the attachments of one invoice identified by company, date, number,
 * VAT group and numerator, and lets the user add, delete, rename, describe, open and save them.
 * createDialogArea builds the grid columns into the shared Metadata M and then creates the content
 * provider from it. The provider keeps pending inserts, edits and deletions until Salva calls
 * persist. The sizeTotal byte counter is reloaded from the provider on every reload, changed on
 * each add or delete, and shown in the size label. Closing the dialog runs the same reload check,
 * so unsaved changes can keep it open.
 */
package it.smi.adex.cantieri.views;

import it.smi.adex.Images;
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
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.nebula.jface.gridviewer.GridTableViewer;
import org.eclipse.nebula.widgets.formattedtext.DateFormatter;
import org.eclipse.nebula.widgets.grid.Grid;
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

@SuppressWarnings("unused")
public class ManagementAttachmentsDialogCantieri extends TrayDialog {

	protected GridTableViewer viewer;
	protected Control context;
	public static final String NOMEALL = "NOMEALL";
	public static final String EXTALL = "EXTALL";
	public static final String DESCALL = "DESCALL";
	public static final String DIMALL = "DIMALL";
	public static final String CDDTFAT = "CDDTFAT";
	public static final String DATAFAT = "DATAFAT";
	public static final String NUMFAT = "NUMFAT";
	public static final String GIVAFAT = "GIVAFAT";
	public static final String PROGRIGA = "PROGRIGA";
	public static final String COMPALL = "COMPALL";
	public static final String PATH = "PATH";

	private ManagementAttachmentsContentProviderCantieri provider;
	protected ToolItem nuovo; // nuovo
	protected ToolItem elimina; // elimina
	protected ToolItem ricarica; // ricarica
	protected ToolItem salva; //salva
	
	protected Label labelSize;
	/**
	 * These final key values are stamped on every new attachment record and passed to the provider
	 * to select and total the existing ones.
	 */
	protected final String cddt;
	protected final Date date;
	protected final BigDecimal num;
	protected final String giva;
	protected final Metadata M = new Metadata();
	/**
	 * Maps ZIP entry method numbers to display names. It is static and shared by all instances,
	 * and each constructor refills it with the same pairs.
	 */
	protected final static HashMap<Integer, String> compressionType = new HashMap<Integer, String>();
	/**
	 * Compared against the upper-cased file path, so ".zip" and ".ZIP" both qualify for the
	 * compression check.
	 */
	public static final String[] compressionValid = new String[] { "ZIP" };
	/**
	 * Running byte total of the attachments shown, counting pending inserts and leaving out rows
	 * marked for deletion.
	 */
	protected long sizeTotal = 0L;

	/**
	 * Equals 4.5 * 1048576, shown as "4.5 MB". Going over it only raises a warning and never
	 * blocks an insert.
	 */
	public static final long DIM_MAX = 4718592L;
	public final static String NFATFAT = "NFATFAT";
	private final String nfat;

	private static final long KB = 1024;
	private static final long MB = 1024 * KB; // 1048576L
	private static final long GB = 1024 * MB; // 1073741824L
	private static final long TB = 1024 * GB; // 1099511627776L

	public ManagementAttachmentsDialogCantieri(Shell parentShell, String cddt, Date date, BigDecimal num, String giva, String nfat) {
		super(parentShell);
		this.cddt=cddt;
		this.date=date;
		this.num=num;
		this.giva=giva;
		this.nfat=nfat;
		// inizializza i tipi di compressione riconosciuti
		compressionType();
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		// TITOLO DELLA FINESTRA
		parent.getShell().setText("Gestione allegati");

		// CONTENITORE
		context = UIUtils.createWidgetFromXWT(parent, this.getClass());
		context.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// TABELLA
		Grid table = (Grid) XWT.findElementByName(context, "table");
		viewer = new GridTableViewer(table);
		viewer.setUseHashlookup(true);

		// BUTTON AGGIORNA DATI
		ricarica = (ToolItem) XWT.findElementByName(context, "ricarica");
		ricarica.setImage(Images.get("icons/arrow_refresh.png"));

		// BUTTON NUOVO
		nuovo = (ToolItem) XWT.findElementByName(context, "nuovo");
		nuovo.setImage(Images.get("icons/add.png"));

		// BUTTON ELIMINA
		elimina = (ToolItem) XWT.findElementByName(context, "elimina");
		elimina.setImage(Images.get("icons/trash.gif"));

		// BUTTON SALVA
		salva = (ToolItem) XWT.findElementByName(context, "salva");
		salva.setImage(PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_ETOOL_SAVE_EDIT));

		Menu menuPopup = new Menu(viewer.getControl());
	    viewer.getControl().setMenu(menuPopup);
	    MenuItem popupVisualizza = new MenuItem(menuPopup, SWT.NONE);
	    popupVisualizza.setText("Visualizza allegato");
	    popupVisualizza.setImage(Images.get("icons/showPreview.gif"));
	    // Opens each selected row in the desktop's default application. Nothing happens when
	    // Desktop is unsupported, and a failure on one row shows an error without stopping the
	    // others.
	    popupVisualizza.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				 IStructuredSelection ss = (IStructuredSelection) viewer.getSelection();
				 Object[] objs = ss.toArray();
		         for (Object o : objs) {
		        	 if (Desktop.isDesktopSupported()) {
		        		 try {
		        			 File file =  provider.showFile((SimpleRecord) o);
		        			 Desktop desktop = Desktop.getDesktop();
		        			 desktop.open(file);
		        			 // The extracted file is only removed when the JVM exits, so it stays
		        			 // readable by the external program that opened it.
		        			 file.deleteOnExit();
		        		 } catch (Exception e) {
		        			 e.printStackTrace();
		        			 MessageDialog.openError(viewer.getGrid().getShell(), "Errore", "Impossibile aprire l'allegato: " + e.getMessage());
		        		 }
		        	 }
		         }
			}
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {}
		});
	    
		GridWrapper gw =  new GridWrapper(viewer, M);
		// Column order in M sets each column's index, so Nome, added first, is index 0, the column
		// where GridCellLabelProvider draws the status icon.
		M.add(new ColumnMetadata("Nome",NOMEALL, DataType.STRING, true, true, null, true, false, 100));
		gw.setEditor("NOMEALL", new EditingSupport(viewer) {
			TextCellEditor tce;
			{
				 tce = new TextCellEditor(viewer.getGrid(),SWT.NONE);
			}
			protected void setValue(Object element, Object value){
				Assert.isTrue(element instanceof SimpleRecord && value instanceof String);
				String val = (String) value;
        		// The new name goes through the provider rather than straight into the record, and
        		// update then redraws the row and its status icon.
        		provider.setValue("NOMEALL",(SimpleRecord) element, val);
        		getViewer().update(element, null);
			}
			protected Object getValue(Object element){
				Assert.isTrue(element instanceof SimpleRecord);
				SimpleRecord record = (SimpleRecord) element;
				return  record.get("NOMEALL");
			}
			protected CellEditor getCellEditor(Object element){
				return tce;
			}
			protected boolean canEdit(Object element){
				return true;
			}
		});
		
		M.add(new ColumnMetadata("Estensione",EXTALL, DataType.STRING, false, true, null, true, false, 100));
		M.add(new ColumnMetadata("Descrizione",DESCALL, DataType.STRING, true, true, null, true, false, 200));
		gw.setEditor("DESCALL", new EditingSupport(viewer) {
			TextCellEditor tce;
			{
				 tce = new TextCellEditor(viewer.getGrid(),SWT.NONE);
			}
			protected void setValue(Object element, Object value){
				Assert.isTrue(element instanceof SimpleRecord && value instanceof String);
				String val = (String) value;
        		provider.setValue(DESCALL,(SimpleRecord) element, val);
        		getViewer().update(element, null);
			}
			protected Object getValue(Object element){
				Assert.isTrue(element instanceof SimpleRecord);
				SimpleRecord record = (SimpleRecord) element;
				return  record.get(DESCALL);
			}
			protected CellEditor getCellEditor(Object element){
				return tce;
			}
			protected boolean canEdit(Object element){
				return true;
			}
		});
		M.add(new ColumnMetadata("Dimensione",DIMALL, DataType.DECIMAL, false, true, null, true, false, 100));
		M.add(new ColumnMetadata("Data fattura",DATAFAT, DataType.DATE, false, true, null, true, true, 100));
		M.add(new ColumnMetadata("Numero fattura",NUMFAT, DataType.DECIMAL, false, true, null, true, true, 100));
		M.add(new ColumnMetadata("G. Iva",GIVAFAT, DataType.STRING, false, true, null, true, true, 100));
		M.add(new ColumnMetadata("Numeratore",NFATFAT, DataType.STRING, false, true, null, true, true, 100));

		M.add(new ColumnMetadata("Progressivo",PROGRIGA, DataType.DECIMAL, false, true, null, true, true, 100));
		M.add(new ColumnMetadata("Path file",PATH, DataType.STRING, false, false, null, true, true, 100));
		M.add(new ColumnMetadata("Compressione",COMPALL, DataType.STRING, false, true, null, true, true, 100));
		M.add(new ColumnMetadata("Ditta",CDDTFAT, DataType.STRING, false, true, null, true, true, 100));
		
		// The provider is built only after every column is in M, and the label providers need it,
		// so these three steps must keep this order.
		provider = new ManagementAttachmentsContentProviderCantieri(M);
		gw.setLabelProvider("NOMEALL", new 	GridCellLabelProvider(M.getMetadataIndex("NOMEALL"), provider, M.getMetadata("NOMEALL")));
		gw.setLabelProvider("EXTALL", new 	GridCellLabelProvider(M.getMetadataIndex("EXTALL"), provider, M.getMetadata("EXTALL")));
		gw.setLabelProvider("DESCALL", new 	GridCellLabelProvider(M.getMetadataIndex("DESCALL"), provider, M.getMetadata("DESCALL")));
		gw.setLabelProvider("DATAFAT", new 	GridCellLabelProvider(M.getMetadataIndex("DATAFAT"), provider, M.getMetadata("DATAFAT")));
		gw.setLabelProvider("NUMFAT", new 	GridCellLabelProvider(M.getMetadataIndex("NUMFAT"), provider, M.getMetadata("NUMFAT")));
		gw.setLabelProvider("GIVAFAT", new 	GridCellLabelProvider(M.getMetadataIndex("GIVAFAT"), provider, M.getMetadata("GIVAFAT")));
		gw.setLabelProvider("NFATFAT", new 	GridCellLabelProvider(M.getMetadataIndex("NFATFAT"), provider, M.getMetadata("NFATFAT")));		
		gw.setLabelProvider("PROGRIGA", new 	GridCellLabelProvider(M.getMetadataIndex("PROGRIGA"), provider, M.getMetadata("PROGRIGA")));
		gw.setLabelProvider("DIMALL", new 	GridCellLabelProvider(M.getMetadataIndex("DIMALL"), provider, M.getMetadata("DIMALL")));
		gw.setLabelProvider("CDDTFAT", new 	GridCellLabelProvider(M.getMetadataIndex("CDDTFAT"), provider, M.getMetadata("CDDTFAT")));
		
		// The "yyyyMMdd" pattern makes the edit string eight digits (year, month, day), which is
		// turned into the numeric date form that setWhere expects.
		DateFormatter dateFormatter = new DateFormatter("yyyyMMdd",
				ConnectionFactory.getInstance().getCurrentISeriesConnection().getProfile().getLocale());
		dateFormatter.setValue(new java.util.Date(date.getTime()));

		provider.setWhere(cddt, new BigDecimal(dateFormatter.getEditString()), num, giva,this.nfat);

		// LABEL DIMENSIONE
		labelSize = (Label) XWT.findElementByName(context, "label");

		// The size total takes the Date itself, unlike setWhere, which takes the numeric form
		// built above.
		sizeTotal = provider.sizeTotal(cddt, date, num, giva,nfat);
		
		// labelSize must be looked up before this call, because refreshDim writes to it.
		refreshDim();
		viewer.setContentProvider(provider);
        
		gw.apply("");

		// ABILITA PREFERENZE
		QueryColumnTrackerManager tm = GridWrapper.get(viewer).getTrackerManager();
		tm.setOpen(true); // i tracker si aprono per default (ossia là dove sono stati memorizzati)
		gw.reload();

		addListenerButton();

		return context;
	}

	/**
	 * Renders one column of a SimpleRecord by its index in M: dates through localeDateFormat8,
	 * other values by toString, and null as empty text.
	 */
	public class GridCellLabelProvider  extends CellLabelProvider {

        protected final int position;
        protected final ManagementAttachmentsContentProviderCantieri provider;
        protected final ColumnMetadata metadata;

        public GridCellLabelProvider(int position,  ManagementAttachmentsContentProviderCantieri provider, ColumnMetadata metadata) {
            this.position = position;
            this.provider = provider;
            this.metadata = metadata;
        }

        public void update(ViewerCell cell) {
            if (cell.getElement() instanceof  SimpleRecord) {
            	// Placeholder records from the provider are skipped entirely, so their cells keep
            	// no text or icon set here.
            	if(provider.isFakeRecord((SimpleRecord)cell.getElement()))
            		return;
            	
            	Object elem =  ((SimpleRecord) cell.getElement()).get(position);
                if (metadata.getDataType() == DataType.DATE) {
                    cell.setText(elem!=null?QueryColumnTracker.localeDateFormat8.format(elem):"");
                } else {
                    cell.setText(elem!=null?elem.toString():"");
                }
                if(position==0){
	                // Insert/modify is tested before remove, so a record that is both shows the
	                // pencil.
	                if(provider.isInsertOrModify((SimpleRecord) cell.getElement())) {
	            		cell.setImage(Images.get("icons/pencil.png"));	            		
	                } else if (provider.isRemove((SimpleRecord)cell.getElement())) {
	            		cell.setImage(Images.get("icons/cross.png"));
	                } else {
	            		cell.setImage(null);
	                }
                }
            }
        }
    }

	/**
	 * Must be called only once per dialog; a second call would attach every handler twice.
	 */
	public void addListenerButton() {
		nuovo.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				try {
					// openFileDialog returns null when the user cancels, and then nothing is
					// added.
					String path = openFileDialog();
					if (path != null) {
						// inizializzazione
						File file = new File(path);
						String name = FilenameUtils.getBaseName(file.getName());
						String ext = FilenameUtils.getExtension(path);
						// The chosen file is copied to a temp file, and the record's PATH points
						// at the copy. A name without an extension gives an empty ext and a temp
						// name ending in ".".
						File temp = File.createTempFile("fisc_", "." + ext);

						// lettura del file e della sua dimensione
						Long size;
						try (FileInputStream fis = new FileInputStream(file); FileOutputStream fos = new FileOutputStream(temp)) {
						// The size in bytes is read from the channel before copying and stored as
						// DIMALL; an empty file gives 0.
						size = fis.getChannel().size();

						byte[] buffer = new byte[1024];
						int read = 1;
						// read returns -1 at end of stream, so the loop stops on the first
						// non-positive result.
						while (read > 0) {
							read = fis.read(buffer);
							if (read > 0) {
								fos.write(buffer, 0, read);
							}
						}
						
						fos.flush();
						}

						// creazione del record con i valori dell'allegato
						SimpleRecord sr = new SimpleRecord(M);
						sr.set(NOMEALL, name);
						sr.set(EXTALL, ext);
						sr.set(DESCALL, "");
						sr.set(COMPALL, "");
						sr.set(PATH, temp.getAbsolutePath());
						sr.set(CDDTFAT, cddt);
						sr.set(DATAFAT, date);
						sr.set(NUMFAT, num);
						sr.set(GIVAFAT, giva);
						sr.set(NFATFAT, nfat);
						sr.set(DIMALL, size);
						
						// aggiorno la dimensione totale
						sizeTotal+=size;
						
						// aggiorna la dimensione della label
						refreshDim();

						// verifica del tipo di compressione
						if (FilenameUtils.isExtension(path.toUpperCase(), compressionValid)) {
							FileInputStream fisz = new FileInputStream(temp.getAbsolutePath());
							ZipInputStream zin = new ZipInputStream(new BufferedInputStream(fisz));
							ZipEntry entry = null;
							try {
								// Each entry overwrites COMPALL, so the last entry's method is
								// kept. An unknown method (-1) gives "", and a method number not
								// in compressionType gives null.
								while ((entry = zin.getNextEntry()) != null) {
									int met = entry.getMethod();
									if (met == -1)
										sr.set(COMPALL, "");
									else
										sr.set(COMPALL, ManagementAttachmentsDialogCantieri.compressionType.get(met));
								}
							} catch (Exception ex) {
								ex.printStackTrace();
							}

							zin.close();
							fisz.close();
						}

						// inserisco il record nella tabella
						provider.addInsert(sr);
						viewer.add(sr);
						viewer.refresh(sr, true);
						
						// avviso di superamento della dimensione massima
						if(sizeTotal>DIM_MAX){
							UIUtils.getConfirmQuestionMessage("Attenzione", "Attenzione: la dimensione totale degli allegati supera la dimensione massima consentita.");
						}
						
						// in modo da editare direttamente la descrizione
						viewer.editElement(sr, M.getMetadataIndex(DESCALL));
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					MessageDialog.openError(viewer.getGrid().getShell(), "Errore", "Impossibile aggiungere l'allegato: " + ex.getMessage());
				}
			}
		});
		
		ricarica.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
					ricarica();		
			}
		});
		
		elimina.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				 IStructuredSelection ss = (IStructuredSelection) viewer.getSelection();
				 Object[] objs = ss.toArray();
		         for (Object o : objs) {
		        	// Rows already marked for deletion are skipped, so their size is not
		        	// subtracted twice.
		        	if (provider.isRemove((SimpleRecord)o))
		        		continue;
		        	// sottraggo la dimensione e segno il record come da eliminare
		        	sizeTotal -= Long.valueOf(String.valueOf(((SimpleRecord)o).get(DIMALL)));
		        	refreshDim();
		     		provider.addDelete((SimpleRecord)o);
		         }
                 // Redraws all selected rows at once so the marked ones show the cross icon.
                 viewer.update(objs, null);
			}
		});
		
		salva.addSelectionListener(new SelectionAdapter(){
			@Override
			public void widgetSelected(SelectionEvent e) {
				provider.persist();
				// Reloads after a successful save. A failed save throws before the reload, and
				// its edits stay pending.
				ricarica();
			}
		});
	}
	
	// ricaricamento della tabella
	private boolean ricarica() {
		// Reloads when nothing is pending or the user confirms discarding. It returns whether that
		// happened, which close relies on; the column trackers are refreshed either way.
		boolean ric = false;
		if (!provider.isDirty() || UIUtils.showReloadMessageBox(viewer.getGrid().getShell()) == SWT.YES) {
			ric = true;
			GridWrapper.get(viewer).reload();
			// Recomputing from the provider drops the adjustments made for pending inserts and
			// deletes.
			sizeTotal = provider.sizeTotal(cddt, date, num, giva,nfat);
			refreshDim();
		}

		GridWrapper.get(viewer).getTrackerManager().refreshTracker();
		return ric;
	}

	// apertura finestra di dialogo per la selezione del file
	public static String openFileDialog() {
		// Display.getCurrent() is only non-null on the UI thread, so this must be called from it;
		// the active shell becomes the dialog's parent.
		FileDialog dialog = new FileDialog(Display.getCurrent().getActiveShell(), SWT.NONE);
		return dialog.open();
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Only a Chiudi button is created, with the cancel ID, and there is no OK button.
		createButton(parent, IDialogConstants.CANCEL_ID, "Chiudi", false);
	}
	
	@Override
	protected void buttonPressed(int buttonId) {
		// Dialog.CANCEL has the same value as IDialogConstants.CANCEL_ID, so this matches the
		// Chiudi button; other IDs are ignored.
		if (buttonId == Dialog.CANCEL)
			close();
	}
	
	@Override
	public boolean close() {
		// With unsaved changes and a declined reload, close returns false and the dialog stays
		// open with its pending edits. Otherwise the data is reloaded first and the dialog closes.
		boolean ricarica = ricarica();
		if(ricarica){
			return super.close();
		}
		return false;
	}
	
	@Override
	protected Point getInitialSize() {
		// The dialog opens 550 by 600 pixels.
		return new Point(550, 600);
	}

	/**
	 * Keys are ZIP entry method numbers, ZipEntry.DEFLATED being 8; putting the same pairs again
	 * leaves the map unchanged.
	 */
	private static HashMap<Integer, String> compressionType() {
		compressionType.put(ZipEntry.DEFLATED, "DEFLATE");
		compressionType.put(9, "DEFLATE64");
		compressionType.put(12, "BZIP2");
		compressionType.put(14, "LZMA");
		compressionType.put(98, "PPMD");
		return compressionType;
	}

	/**
	 * This method format the actual file size in human readable format
	 *
	 * @param value
	 *            long value - the file size
	 * @return String - the file size in human readable format
	 */
	public static String convertToStringRepresentation(long value) {
		// Picks the largest unit not above the value. 4718592 is below TB and GB but at least MB,
		// giving 4718592 / 1048576 = "4.5 MB"; 500 gives "500 B", and zero or a negative value
		// gives "0" with no unit.
		final long[] dividers = new long[] { TB, GB, MB, KB, 1 };
		final String[] units = new String[] { "TB", "GB", "MB", "KB", "B" };
		if (value < 1) {
			return "0";
		}

		String result = null;

		for (int i = 0; i < dividers.length; i++) {
			final long divider = dividers[i];
			if (value >= divider) {
				result = format(value, divider, units[i]);
				break;
			}
		}

		return result;
	}

	private static String format(long value, long divider, String unit) {
		// With "#,##0.#" and the default locale, 1536 bytes as KB formats as "1.5 KB", with at
		// most one decimal and locale-specific separators.
		final double result = divider > 1 ? (double) value / (double) divider : (double) value;
		return new DecimalFormat("#,##0.#").format(result) + " " + unit;
	}
	
	private void refreshDim(){
		// dimensione totale nella label
		labelSize.setText("Dimensione totale allegati: "+convertToStringRepresentation(sizeTotal));
		// Packing resizes the label to fit the new text so a longer value is not clipped.
		labelSize.pack(true);
	}
	

}
