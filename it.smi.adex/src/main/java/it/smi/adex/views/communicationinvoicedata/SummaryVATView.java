/*
 * Shows and edits the VAT summary rows of one invoice document in a Nebula grid inside an Eclipse
 * view. createPartControl appends each column to the provider's metadata and attaches a label
 * provider and, for editable columns, an editor. filterByKey stores the document key, passes it to
 * SummaryVATProvider as a filter and reloads. Edits go through the editing-support classes into
 * the provider, which tracks touched and dirty rows; the save action runs doSave, re-runs
 * CheckInvoicesData for the stored period and reloads this view and any open transmission view.
 * filterByKey needs save and cbce, so it must run after createPartControl; static fields such as
 * totaleDocumento, actualSplitPayment and cbce are shared across instances and read by the inner
 * classes.
 */
package it.smi.adex.views.communicationinvoicedata;

import it.smi.adex.Images;
import it.smi.adex.contentproviders.communicationinvoicedata.SummaryVATProvider;
import it.smi.adex.data.ColumnMetadata;
import it.smi.adex.data.DataType;
import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.enums.CommunicationNatureType;
import it.smi.adex.enums.TipoManutenzione;
import it.smi.adex.enums.WithDescription;
import it.smi.adex.utils.UIUtils;
import it.smi.adex.utils.communicationInvoiceData.CheckInvoicesData;
import it.smi.adex.utils.communicationInvoiceData.Message;
import it.smi.adex.widgets.GridWrapper;
import it.smi.adex.widgets.QueryColumnTracker;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.OptionalInt;
import java.util.stream.IntStream;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.e4.xwt.XWT;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.nebula.jface.gridviewer.CheckEditingSupport;
import org.eclipse.nebula.jface.gridviewer.GridTableViewer;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.ISaveablePart2;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

public class SummaryVATView extends ViewPart implements ISaveablePart2 {
	
	/**
	 * View id under which the workbench registers and finds this part.
	 */
	public static final String ID = "it.smi.adex.v.SummaryVAT";
	
	private static final Logger log = Logger.getLogger(SummaryVATView.class);
	
	/**
	 * Full field names used both as column keys in the metadata and as lookup keys on
	 * SimpleRecord; ERRODD and DESC_NAT carry no table prefix.
	 */
	public static final String ANOMALIA = "CGDTD00F.STATDD";
	public static final String IMPON = "CGDTD00F.IMIPDD";
	public static final String ALIQUOTA = "CGDTD00F.ALIQDD";
	public static final String IMPOSTA = "CGDTD00F.IMPODD";
	public static final String TIP_NAT = "CGDTD00F.NATUDD";
	public static final String TIP_NATK = "CGDTD00F.NATEDD";
	public static final String DESC_NAT = "DESC_PA";
	public static final String REC_MAN = "CGDTD00F.MANUDD";
	public static final String ANNO = "CGDTD00F.ANNODD";
	public static final String MESE = "CGDTD00F.MESEDD";
	public static final String TIP_INVIO = "CGDTD00F.TPIVDD";
	public static final String PROG_ID = "CGDTD00F.PROGDD";
	public static final String GIORNALE_IVA = "CGDTD00F.TPGIDD";
	public static final String ANNO_OPERAZIONE = "CGDTD00F.AAPRDD";
	public static final String NUMERO_OPERAZIONE = "CGDTD00F.NONPDD";
	public static final String IDENT_RIGA = "CGDTD00F.IDRGDD";
	public static final String FLAG_DOC_ANNULLATO = "CGDTD00F.ANNUDD";
	public static final String ERRODD = "ERRODD";
	
	/**
	 * Read-only mode set by filterByKey; when true, the save action and the nature combo are
	 * disabled.
	 */
	private boolean solaVisualizzazione=false;
	
	/**
	 * Static, set by filterByKey and compared with "0.00" by the label provider of column 1, so it
	 * must be set before cells are painted.
	 */
	public static String totaleDocumento;
	/**
	 * Static, set by doSave from the header row's maintenance flag and left null when that flag
	 * matches none of the four known values.
	 */
	public static String newManu="";
	
	/**
	 * Valid nature keys; combo item i+1 stands for keys[i], and item 0 means no mapping.
	 */
	static final Object[] keys = CommunicationNatureType.getValidNatures();
	
	private GridTableViewer viewer;
	private final SummaryVATProvider provider = new SummaryVATProvider();
	
	/**
	 * Starts at -2 so that (idxMap+1)==idxCol cannot hold for any column index, which is at least
	 * 0, until the mapped column is added.
	 */
	private int idxMap = -2;
	/**
	 * Static combo editor shared by every view instance; each new MapEditingSupport replaces it,
	 * and filterByKey enables or disables its control.
	 */
	private static ComboBoxCellEditor cbce;
	
	Action reload = null;
	Action save = null;
	
	/**
	 * Document key from the last filterByKey call, bound into the doSave query and passed to
	 * CheckInvoicesData after a save.
	 */
	private BigDecimal actualYear;
	private BigDecimal actualMonth;
	private String actualType;
	private BigDecimal actualProg;
	private String actualVATRegister;
	private String actualYearPrefix;
	private BigDecimal actualOperationNumber;
	private BigDecimal actualCanceledDocument;
	
	/**
	 * Static, so the split-payment flag from the last filterByKey applies to every instance's
	 * nature column.
	 */
	private static boolean actualSplitPayment;
	
	/**
	 * Created once at class load and shared by all instances; never disposed here.
	 */
	private static Image modifyImage = Images.getDescriptor("icons/pencil.png").createImage();
	private static Image manImage = Images.getDescriptor("icons/user.gif").createImage();
	private static Image anomalyImage = Images.getDescriptor("icons/anomaly.gif").createImage();
	private static Image warningImage = Images.getDescriptor("icons/error.png").createImage();
	private static Image informationImage = Images.getDescriptor("icons/infoIconGrey.png").createImage();
	
	@Override
	public void createPartControl(Composite parent) {
		// Builds the widgets from the XWT description tied to this class, then finds the grid by
		// the element name "table".
		Control context = UIUtils.createWidgetFromXWT(parent,getClass());
		Grid table = (Grid)XWT.findElementByName(context,"table");
		
		viewer =  new GridTableViewer(table);
		// Columns are appended to the provider's own metadata, so a column's record index follows
		// the order of the addMetadataCol calls below.
		Metadata metadata = provider.getMetadata();
		GridWrapper gw = new GridWrapper(viewer, metadata);

			// Only TIP_NAT passes isMap true, which gives it the combo editor and makes the column
			// added right after it, DESC_NAT, show the nature description.
			addMetadataCol(metadata,new ColumnMetadata("Anomalia",ANOMALIA,DataType.BOOL,false,true,Boolean.FALSE,false,false,100),gw,0,false);
			addMetadataCol(metadata,new ColumnMetadata("Imponibile",IMPON,DataType.DECIMAL,false,true,0,false,false,100),gw,0,false);
			addMetadataCol(metadata,new ColumnMetadata("Aliquota",ALIQUOTA,DataType.DECIMAL,false,true,0,false,false,100),gw,0,false);
			addMetadataCol(metadata,new ColumnMetadata("Imposta",IMPOSTA,DataType.DECIMAL,false,true,0,false,false,100),gw,0,false);
			addMetadataCol(metadata,new ColumnMetadata("Tipo natura",TIP_NAT,DataType.STRING,true,true,"",false,false,100),gw,0,true);
			addMetadataCol(metadata,new ColumnMetadata("Descrizione natura",DESC_NAT,DataType.STRING,false,false,null,true,false,240),gw,0,false);
			addMetadataCol(metadata,new ColumnMetadata("Record manutenzionato",REC_MAN,DataType.STRING,true,true,"",false,true,10),gw,0,false);
			addMetadataCol(metadata,new ColumnMetadata("Anno",ANNO,DataType.DECIMAL,false,true,0,true,true,10),gw,0,false);
			addMetadataCol(metadata,new ColumnMetadata("Mese",MESE,DataType.DECIMAL,false,true,0,true,true,10),gw,0,false);
			addMetadataCol(metadata,new ColumnMetadata("Tipo invio",TIP_INVIO,DataType.STRING,false,true,"",true,true,10),gw,0,false);
			addMetadataCol(metadata,new ColumnMetadata("Progressivo ID estrazione",PROG_ID,DataType.DECIMAL,false,true,0,true,true,10),gw,0,false);
			addMetadataCol(metadata,new ColumnMetadata("Giornale IVA",GIORNALE_IVA,DataType.STRING,false,true,"",true,true,10),gw,0,false);
			addMetadataCol(metadata,new ColumnMetadata("Anno operazione",ANNO_OPERAZIONE,DataType.STRING,false,true,"",true,true,10),gw,0,false);
			addMetadataCol(metadata,new ColumnMetadata("Numero operazione",NUMERO_OPERAZIONE,DataType.DECIMAL,false,true,0,true,true,10),gw,0,false);
			addMetadataCol(metadata,new ColumnMetadata("Identificativo riga",IDENT_RIGA,DataType.DECIMAL,false,true,0,true,true,10),gw,0,false);
			addMetadataCol(metadata,new ColumnMetadata("Flag documento annullato",FLAG_DOC_ANNULLATO,DataType.DECIMAL,false,true,0,true,true,10),gw,0,false);
			addMetadataCol(metadata,new ColumnMetadata("Errori",ERRODD,DataType.STRING,true,true,null,false,true,10),gw,0,false);
			addMetadataCol(metadata,new ColumnMetadata("Tipo natura estratta",TIP_NATK,DataType.STRING,false,true,"",true,true,150),gw,0,false);

		// Replaces the text label of the anomaly column with a check-box renderer that also draws
		// the row state icons.
		gw.setLabelProvider(ANOMALIA,new GridCellCheckProvider(0, provider, metadata.getMetadata(ANOMALIA)));
		// setValue only refreshes the row and stores nothing, so clicking the check box never
		// changes the record's anomaly value.
		gw.setEditor(ANOMALIA,new CheckEditingSupport(viewer){
			@Override
			public void setValue(Object element,	Object value) {
				viewer.update(element, null);
			}
		});
		
		// Set after all columns exist so the first input is shown with their label providers.
		viewer.setContentProvider(provider);
		
		reload = new ReloadAction();
		getViewSite().getActionBars().getToolBarManager().add(reload);
		
		save = new SaveAction();
		getViewSite().getActionBars().getToolBarManager().add(save);
		
		gw.apply("");
		gw.getTrackerManager().setOpen(true);
	}

	/**
	 * Returns the enum class that supplies the nature codes and descriptions used by the mapping
	 * column.
	 */
	static Class<CommunicationNatureType> getMappingClass(){
		return CommunicationNatureType.class;
	}
	
	/**
	 * Registers one column: adds its metadata, sets its label provider and, if editable, a combo
	 * editor for the mapped column or a text editor with nChars as limit for the others.
	 */
	private void addMetadataCol(Metadata metadata, ColumnMetadata columnMetadata, GridWrapper gw, int nChars, boolean isMap){
		metadata.add(columnMetadata);
		// Index read after the add, so it is the new column's position in the record.
		int idxCol = metadata.getColumnsCount()-1;
		if(isMap) idxMap = idxCol;
		// The description flag is true only for the column added right after the mapped one; for
		// example, if the nature column lands at index 4, idxMap becomes 4 and the next column, at
		// 5, gets it.
		gw.setLabelProvider(columnMetadata.getFullFieldName(),new GridCellLabelProvider(idxCol, provider, columnMetadata, isMap, (idxMap+1)==idxCol));
		if(columnMetadata.isEditable()){
			if(isMap)
				gw.setEditor(columnMetadata.getFullFieldName(), new MapEditingSupport(viewer, idxCol, provider));
			else
				gw.setEditor(columnMetadata.getFullFieldName(), new ExtEditingSupport(viewer, idxCol, provider, nChars));
		}
	}
	
	/**
	 * Toolbar action that checks, saves, re-runs the invoice checks and reloads dependent views.
	 */
	private class SaveAction extends Action {
		public SaveAction(){
			setText("Salva");
			setToolTipText("Salva");
			setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_ETOOL_SAVE_EDIT));
		}
		
		public void run() {
			// The dialog is shown around the whole save and closed at the end whether or not
			// checkData passes.
			ProgressMonitorDialog monitor = new ProgressMonitorDialog(Display.getCurrent().getActiveShell());
			monitor.open();
			
			// Taking focus away from an open cell editor makes it apply its value to the provider
			// before checkData and doSave read the rows.
			viewer.getControl().forceFocus();
			if(checkData()){
				doSave(null);
				// Re-runs the checks for the stored year, month, type and progressive after the
				// rows are persisted; the stored month is passed in two argument positions.
				CheckInvoicesData.check(actualYear.toString(), actualMonth.toString(), actualMonth.toString(), actualType, actualProg.toString(), "", false);
				GridWrapper.get(viewer).reload();
				// If the transmission view is open, it is reloaded too so it reflects the saved
				// rows.
				IViewPart view = PlatformUI.
								getWorkbench().
								getActiveWorkbenchWindow().
								getActivePage().
								findView("it.smi.adex.v.InvoicesDataTransmission");
				
				if(view!=null) {
					InvoicesDataTransmissionView w = (InvoicesDataTransmissionView) view;
					w.ricarica();
				}
			}
			
			monitor.close();
		}
		
	}

	private class ReloadAction extends Action {
		
		public ReloadAction(){
			setText("Ricarica");
			setToolTipText("Ricarica");
			setImageDescriptor(Images.getDescriptor("icons/arrow_refresh.png"));
		}
		
		public void run() {
			ricarica();
		}
		
	}
	
	/**
	 * Reloads when nothing is unsaved, or after the user confirms with OK; otherwise the data
	 * stays, but the tracker is refreshed in both cases.
	 */
	public void ricarica(){
		if( !provider.isDirty() 
		||  UIUtils.showReloadMessageBox(viewer.getGrid().getShell())==SWT.OK ){
			GridWrapper.get(viewer).reload();
			// Selects the first row after a reload.
			viewer.getGrid().setSelection(0);
			refreshActionState();
		}
		GridWrapper.get(viewer).getTrackerManager().refreshTracker();
	}
	
	public void refreshActionState(){
		reload.setEnabled(reload.isEnabled());
		save.setEnabled(save.isEnabled());
	}
	
	/**
	 * Reads the maintenance flag of the header row matching the stored key from CGDTC00F, derives
	 * newManu from it, then persists the provider's changes.
	 */
	public void doSave(final IProgressMonitor monitor) {
		SummaryVATProvider cp = (SummaryVATProvider)viewer.getContentProvider();
		// The table name is qualified with the library returned by SqlLibrary, so the query runs
		// against the configured library.
		String sql = 
				"select manuCC from "+
				SqlLibrary.getInstance().getFileLibraryName("CGDTC00F")+
				" where ANNOCC = ? and MESECC = ? and TPIVCC = ? AND PROGCC = ? AND TPGICC = ? AND "+
				"AAPRCC = ? AND NONPCC = ?  AND ANNUCC = ?";
		try (
				PreparedStatement ps = StatementFactory.newPreparedStatement(sql)
			){
			// Bind order matches the placeholders: year, month, type, progressive, VAT register,
			// year prefix, operation number, canceled flag.
			ps.setBigDecimal(1, actualYear);
			ps.setBigDecimal(2, actualMonth);
			ps.setString(3, actualType);
			ps.setBigDecimal(4, actualProg);
			ps.setString(5, actualVATRegister);
			ps.setString(6, actualYearPrefix);
			ps.setBigDecimal(7, actualOperationNumber);
			ps.setBigDecimal(8, actualCanceledDocument);
				try (
					ResultSet rs = ps.executeQuery();
				){
					// Only the first matching header row is read.
					rs.next();
					String manu = rs.getString(1).trim();
					// maps the header's maintenance flag to its maintained counterpart
					newManu=null;
					if(manu.equals(TipoManutenzione.NonManutenzionato.getFlag())) newManu = TipoManutenzione.Manutenzionato.getFlag();
					else if (manu.equals(TipoManutenzione.Sospeso.getFlag())) newManu = TipoManutenzione.ManutenzionatoSospeso.getFlag();
					else if (manu.equals(TipoManutenzione.Manutenzionato.getFlag())) newManu = TipoManutenzione.Manutenzionato.getFlag();
					else if (manu.equals(TipoManutenzione.ManutenzionatoSospeso.getFlag())) newManu = TipoManutenzione.ManutenzionatoSospeso.getFlag();
				} 
			} catch (SQLException e) {
				// A database error is only logged; the persist below still runs.
				log.error("errore salvataggio in summaryVatView: "+ e+ " causata da "+sql);
			}
			// Runs after the query whatever its outcome, writing the provider's modified rows.
			cp.persist();
	}
	/**
	 * Every path returns true, so SaveAction always goes on to doSave.
	 */
	public boolean checkData() {
		
		new MessageBox(Display.getCurrent().getActiveShell(), SWT.ICON_ERROR | SWT.OK);
		final SummaryVATProvider provider = (SummaryVATProvider)viewer.getContentProvider();
		final HashSet<SimpleRecord> modified = provider.getModified();
		
		if(!modified.isEmpty()){
			for(SimpleRecord record : modified){
			}
			return true;
		}
										
		return true;
	}
	
	
	@Override
	public void doSaveAs() {}

	@Override
	public boolean isDirty() {
		// Dirty state lives in the provider, which records edits made through the editing
		// supports.
		return ((SummaryVATProvider)viewer.getContentProvider()).isDirty();
	}

	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}

	@Override
	public boolean isSaveOnCloseNeeded() {
		// Always asks the workbench to save on close; promptToSaveOnClose then decides whether to
		// ask the user.
		return true;
	}

	@Override
	public void setFocus() {}
	
	/**
	 * Asks the user only when the provider is dirty, mapping the chosen SWT button to the matching
	 * ISaveablePart2 answer; with no changes it returns DEFAULT.
	 */
	public int promptToSaveOnClose() {
		SummaryVATProvider cp = (SummaryVATProvider)viewer.getContentProvider();
		if(cp.isDirty()){
			MessageBox mb = new MessageBox(viewer.getControl().getShell(),
					SWT.YES | SWT.NO | SWT.CANCEL);
			mb.setText(getTitle());
			mb.setMessage("Il contenuto è stato modificato. Salvare?");
			switch(mb.open()){
				case SWT.YES: return ISaveablePart2.YES;
				case SWT.NO: return ISaveablePart2.NO;
				case SWT.CANCEL: return ISaveablePart2.CANCEL;
			}
		}
		return ISaveablePart2.DEFAULT;
	}

	/**
	 * Loads one document's VAT rows: stores the key and display options, then reloads through
	 * ricarica.
	 */
	public void filterByKey(	BigDecimal year, 
								BigDecimal month, 
								String type, 
								BigDecimal prog,
								String vatRegister,
								String yearPrefix, 
								BigDecimal numOperation,
								BigDecimal docCanceled,
								String totDocum, 
								Boolean solaVisualizzazione, 
								boolean splitPayment){ 
		// The filter is set before the fields and the reload, so the reload at the end fetches the
		// new document.
		provider.setFilter(		year, 
								month, 
								type, 
								prog,
								vatRegister,
								yearPrefix,
								numOperation,
								docCanceled);
		
		actualYear = year;
		actualMonth = month;
		actualType = type;
		actualProg = prog;
		actualVATRegister = vatRegister;
		actualYearPrefix = yearPrefix;
		actualOperationNumber = numOperation;
		actualCanceledDocument = docCanceled;
		actualSplitPayment = splitPayment;
		totaleDocumento = totDocum;
		// Read-only mode disables both saving and the nature combo.
		save.setEnabled(!solaVisualizzazione);
		cbce.getControl().setEnabled(!solaVisualizzazione);
		this.solaVisualizzazione = solaVisualizzazione;
		// If the previous document had unsaved edits, ricarica asks before discarding them.
		ricarica();
	}
	
	/**
	 * Text renderer for every column except the anomaly check box, adding warning, anomaly and
	 * information icons and tooltips for specific columns.
	 */
	private class GridCellLabelProvider extends CellLabelProvider {

		protected final int position;
		protected final SummaryVATProvider provider;
		protected final ColumnMetadata metadata;
		private boolean isMapCol;
		private boolean isMapDescription;
		
		public GridCellLabelProvider(	int position, 
										SummaryVATProvider provider, 
										ColumnMetadata metadata, 
										boolean mapping, boolean isMapDesc){
			this.position = position;
			this.provider = provider;
			this.metadata = metadata;
			this.isMapCol = mapping;
			this.isMapDescription=isMapDesc;
		}
		
		@Override
		public void update(ViewerCell cell) {
			
			if(cell.getElement() instanceof SimpleRecord){
				// Fake records are left blank.
				if(provider.isFakeRecord((SimpleRecord)cell.getElement())) return;
				
				final SimpleRecord element = (SimpleRecord)cell.getElement();
				Object elem = ((SimpleRecord)cell.getElement()).get(position);
				
				// The description column shows the description of the nature code held in the
				// column before it; an empty code shows "", and an unknown code keeps the cell's
				// own value.
				if(isMapDescription){
					String val = ((SimpleRecord)cell.getElement()).get(position-1).toString();
					if (!val.isEmpty()){
						try{
							elem = CommunicationNatureType.fromValue( val.toString() ).getDescription();
						}catch (Exception e) {
							log.debug("Valore non presente nell'enum tipo natura");
						}
					}else{
						elem = "";
					}
				}else if(isMapCol) {
					String val = ((SimpleRecord)cell.getElement()).get(position).toString();
					if (!val.isEmpty()){
						try{
							String desc = CommunicationNatureType.fromValue( val.toString() ).getDescription();
						}catch (Exception e) {
							cell.setImage(warningImage);
							log.debug("Valore non presente nell'enum tipo natura");
						}
					}
				}
				
				// For dates a non-empty string is shown as is, any other non-null value is
				// formatted with localeDateFormat8, and null shows "".
				if (metadata.getDataType()==DataType.DATE) {
					if(elem!=null && elem instanceof String && elem!="")
						cell.setText(elem.toString());
					else
						cell.setText(elem!=null?QueryColumnTracker.localeDateFormat8.format(elem):"");    	
				}
				else{
					cell.setText(elem!=null?elem.toString():"");
				}
				
				// Column 4 shows the anomaly icon with a tooltip built by errori from the row's
				// ERRODD text, or clears both.
				if(position==4){
					
					if(((SimpleRecord)cell.getElement()).get(ANOMALIA).equals(true)) {
						cell.setImage(anomalyImage);
						((GridItem)cell.getItem()).setToolTipText(position,errori(((SimpleRecord)cell.getElement()).get(ERRODD)));
					}
					else{
						cell.setImage(null);
						((GridItem)cell.getItem()).setToolTipText(position,"");
					}
				}
				
				// Flags an N6 nature code in a split-payment document with an information icon,
				// but only when the row has no anomaly and has not been edited.
				if(metadata.getFullFieldName().equals(TIP_NAT)){
					if((actualSplitPayment)
							&& !((String)((SimpleRecord)cell.getElement()).get(TIP_NAT)).isEmpty()
							&& ((String)((SimpleRecord)cell.getElement()).get(TIP_NAT)).substring(0,2).equals("N6")
							&& !(((Boolean)((SimpleRecord)cell.getElement()).get(ANOMALIA)).booleanValue())
							&& !provider.isTouched((SimpleRecord)cell.getElement())){
						cell.setImage(informationImage);
						((GridItem)cell.getItem()).setToolTipText(position,"Tipo natura N6 in un documento split payment:\rquesta voce di riepilogo verrà creata con esigibilità immediata.");
					}
				}
				
				// Column 1 gets a warning when the document total is exactly the string "0.00";
				// "0" or "0.0" would not match.
				if(position==1){
					if(totaleDocumento.equals("0.00")) {
						cell.setImage(warningImage);
						((GridItem)cell.getItem()).setToolTipText(position,"Riga IVA di documento a 0.00");
					}
					else{
						cell.setImage(null);
						((GridItem)cell.getItem()).setToolTipText(position,"");
					}
				}
				
			}
		}
	}
	
	/**
	 * Text editor for plain editable columns, writing the typed string through the provider so the
	 * row is marked as changed.
	 */
	private class ExtEditingSupport extends EditingSupport {
		private TextCellEditor tce;
		private int idxCol;
		private SummaryVATProvider provider;
		private int nChars;

		public ExtEditingSupport(final GridTableViewer viewer, int idxCol, SummaryVATProvider provider, int nChars) {
			super(viewer);
			tce = new TextCellEditor(viewer.getGrid(),SWT.NONE);
			this.idxCol = idxCol;
			this.provider = provider;
			this.nChars = nChars;
		}

		@Override
		protected void setValue(Object element, Object value) {
			// Values must be strings, which TextCellEditor supplies.
			Assert.isTrue(element instanceof SimpleRecord && value instanceof String);
			String val = (String) value;
			provider.setValue(idxCol, (SimpleRecord)element, val);
			getViewer().update(element, null);
		}

		@Override
		protected Object getValue(Object element) {
			Assert.isTrue(element instanceof SimpleRecord);
			final SimpleRecord record = (SimpleRecord) element;
			return record.get(idxCol);
		}

		@Override
		protected CellEditor getCellEditor(Object element) {
			((Text)tce.getControl()).setTextLimit(nChars);
			return tce;
		}

		@Override
		protected boolean canEdit(Object element) {
			return true;
		}

	}
	
	/**
	 * Combo editor for the nature column, translating between the stored nature code and the combo
	 * index.
	 */
	private static class MapEditingSupport extends EditingSupport {

		private int idxCol;
		private SummaryVATProvider provider;
		
		public MapEditingSupport(final GridTableViewer viewer, int idxCol, SummaryVATProvider provider) {
			super(viewer);
			this.idxCol = idxCol;
			this.provider = provider;
			// One entry more than keys for the leading "nessuna mappatura" item.
			String[] items = new String[keys.length+1];
			
			items[0] = "nessuna mappatura";
			for(int i=0; i<items.length-1; i++){
				if(keys[i] instanceof WithDescription){
					// Keys with a description show as "code - description"; others show only the
					// code.
					items[i+1]= CommunicationNatureType.fromValue2(keys[i].toString())+" - "+ 
								((WithDescription)keys[i]).getDescription();
				}else{
					items[i+1] = CommunicationNatureType.fromValue2(keys[i].toString());
				}
			}
			// Assigns the shared static editor, so the most recently built instance's combo is
			// used by every view.
			cbce = new ComboBoxCellEditor(viewer.getGrid(), items, SWT.READ_ONLY);
		}
			
		@Override
		protected void setValue(Object element, Object value) {
			Assert.isTrue(element instanceof SimpleRecord && value instanceof Integer);
			int val = (Integer)value;
			// Index 0 stores ""; index n stores the code of keys[n-1], so choosing item 3 stores
			// the code of keys[2].
			provider.setValue(idxCol, (SimpleRecord)element, val>0?CommunicationNatureType.fromValue2(keys[val-1].toString()):"");
			getViewer().update(element, null);
		}

		@Override
		protected Object getValue(Object element) {
			Assert.isTrue(element instanceof SimpleRecord);
			String value = (String)((SimpleRecord)element).get(idxCol);
			// An empty code selects item 0; otherwise the first key whose code matches gives index
			// i+1, and no match falls back to 0.
			if(value.isEmpty()) return 0;
			OptionalInt nat = IntStream.range(0, keys.length)
				       .filter(i -> CommunicationNatureType.fromValue2(keys[i].toString()).equals(value))
				       .findFirst();
			if(nat.isPresent()) return nat.getAsInt()+1;
			return 0;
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

	public SummaryVATProvider getProvider(){
		return this.provider;
	}
	
	/**
	 * Renders the anomaly column as a check box and shows the row's edit state icon in it.
	 */
	private static class GridCellCheckProvider extends CellLabelProvider {

		protected final int position;
		protected final SummaryVATProvider provider;
		protected final ColumnMetadata metadata;
		
		public GridCellCheckProvider(int position, SummaryVATProvider provider, ColumnMetadata metadata){
			this.position = position;
			this.provider = provider;
			this.metadata = metadata;
		}
		
		@Override
		public void update(ViewerCell cell) {
			if(cell.getElement() instanceof SimpleRecord){
				if(provider.isFakeRecord((SimpleRecord)cell.getElement())) return;
				
				// Image and tooltip are cleared first so a reused cell does not keep a previous
				// row's state.
				cell.setImage(null);
				((GridItem)cell.getItem()).setToolTipText(position,"");
				Object elem = ((SimpleRecord)cell.getElement()).get(position);
				((GridItem)cell.getItem()).setChecked(cell.getColumnIndex(),
						((Boolean)elem));
				
				// An edited row shows the pencil icon; otherwise a REC_MAN value of "S" or "Y"
				// shows the user icon, so the edit icon takes precedence.
				if(position==0){
					if(provider.isTouched((SimpleRecord)cell.getElement())){
						cell.setImage(modifyImage);						
					}
					else{
						if(	(((String)((SimpleRecord)cell.getElement()).get(REC_MAN)).equals("S")||
								((String)((SimpleRecord)cell.getElement()).get(REC_MAN)).equals("Y")
								)){
							cell.setImage(manImage);
						}
					}	
				}
			}
		}
		
	}
	
	/**
	 * Builds a tooltip: a fixed blocking-error line followed by one line per ';'-separated code in
	 * errodd, each resolved through Message.getMessage and joined with "\r".
	 */
	public static String errori(Object errodd) {
		String errori = "";
		String[] messaggi = ((String) errodd).split(";");
		errori = errori.trim() +"\r"+"Errore bloccante che richiede una riestrazione" ;
		// split always yields at least one element, so this loop runs at least once and its trim
		// removes the leading "\r" added above; for example "A;B" becomes the fixed line, then the
		// message for A, then the message for B.
		for (int i = 0; i < messaggi.length; i++) {
			errori = errori.trim() +"\r"+Message.getMessage(messaggi[i]);				
		}		
		return errori;
	}
	
}
