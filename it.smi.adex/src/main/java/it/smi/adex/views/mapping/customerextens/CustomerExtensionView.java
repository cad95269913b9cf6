/*
 * Shows customer or supplier accounts in a Nebula grid and lets the user edit their e-invoicing
 * extension fields, one record per row. createPartControl appends column metadata in a fixed order
 * and stores each column's position in an idx* field. The cell editors and label providers then
 * use those positions to read and write SimpleRecord values through the shared
 * CustomerExtensionProvider, which tracks modified, inserted and deleted rows. Many editors also
 * rewrite related columns, such as the private flag, split payment, office code or PEPPOL date, so
 * that a row stays consistent. The toolbar reloads, marks rows for deletion and saves; a save runs
 * checkData first, then persists, reloads and fires a change event.
 */
package it.smi.adex.views.mapping.customerextens;

import it.smi.adex.Images;
import it.smi.adex.Messages;
import it.smi.adex.contentproviders.generics.GenericsContentProvider;
import it.smi.adex.data.ColumnMetadata;
import it.smi.adex.data.DataType;
import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.installation.galileoversions.AbstractInstaller;
import it.smi.adex.utils.Annotations;
import it.smi.adex.utils.ChannelFindingUtils;
import it.smi.adex.utils.UIUtils;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.adex.widgets.GridWrapper;
import it.smi.adex.widgets.QueryColumnTracker;
import it.smi.ldap.IPABean;
import it.smi.ldap.OpenData;
import it.smi.palmax.connection.ConnectionFactory;
import it.smi.palmax.enums.FilterOperator;
import it.smi.palmax.event.EventManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import javax.event.Event;
import javax.event.Observes;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.e4.xwt.XWT;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.nebula.jface.gridviewer.CheckEditingSupport;
import org.eclipse.nebula.jface.gridviewer.GridTableViewer;
import org.eclipse.nebula.widgets.formattedtext.DateFormatter;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.ISaveablePart2;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

public class CustomerExtensionView extends ViewPart implements ISaveablePart2 {

	/**
	 * Field name of the account column; setCustomerFilter builds its InSet filter on this column.
	 */
	private static final String CONTO="CGPCO00F.CONTCP";
	public static final String CODICE_ISO ="CGANA00F.CISOCA";
	public static final String ID= "it.smi.adex.v.CustomerExtension";
	
	/**
	 * Key of the read-only "Attivo" check column; its editor only refreshes the row.
	 */
	static final String ATTIVO = "ATTIVO";
	
	/**
	 * Type codes handed to the provider: "C" when the view is built for customers, "F" for
	 * suppliers.
	 */
	static final String CUSTOMER 		= "C";
	static final String SUPPLIER 		= "F";
	
	/**
	 * Key of the fiscal-regime column, which is added only in the supplier variant.
	 */
	public static final String REGIME_FISCALE	    ="REG_FISC";
	
	/**
	 * Written into the comments-type field when the comments flag is ticked and that field is
	 * blank.
	 */
	public static final String DEFAULT_TAG_COMMENTI = "Commenti";
	/**
	 * Key of the read-only "Compilato" flag. openAdditionalData and menuShown read it as a
	 * Boolean, and false means the record is not present yet.
	 */
	static final String FOUND_FTPAE = "FOUND";

	/**
	 * Office-code field. GridCellCheckProvider compares its string with a fixed placeholder to
	 * decide whether the attachment cell gets the warning icon.
	 */
	private static final String CODICE_UFFICIO = "FTPAE55F.CODIPA";
	
	/**
	 * "\r" in a header label splits it over two lines, as in the other column titles.
	 */
	private static final String ESCLUDI_SPLIT_PAYMENT = "Escludi Split\rPayment - PA";
	/**
	 * Stored string that the split-payment editor's getValue reads as ticked.
	 */
	public static final String NoSplit ="Y";
	private static final String NoSplitField ="FTPAE55F.NOSPPA"; 
	
	private static final String COMMENTI_TAG_SPECIFICI = "Commenti su\rtag specifici";
	/**
	 * Stored string that the comments-flag getValue reads as ticked.
	 */
	public static final String CommentiTagSpecifici ="S";
	private static final String CommentiTagSpecificiField ="FTPAE55F.COMTAG"; 
	
	private static final String TIPO_DATO_COMMENTI = "Tipo dato\rper commenti";
	private static final String TipoDatoCommentiField ="FTPAE55F.COMTPDATO"; 

	private static final String LABEL_ART_INT = "Label articolo interno";
	private static final String LabelArtCliField ="FTPAE55F.LBARTCLI";
	private static final String LABEL_ART_EST = "Label articolo esterno";
	private static final String LabelArtForField ="FTPAE55F.LBARTFOR";
	
	private static final String LABEL_TARIC = "Label per TARIC";
	private static final String LabelTARICField ="FTPAE55F.LBTARIC";
	private static final String LABEL_EAN = "Label per EAN";
	private static final String LabelEANField ="FTPAE55F.LBEAN";
	
	/**
	 * Not final: createPartControl overwrites it with "Escludi PDF" or "Includi PDF" from the
	 * selection mode before the column is added. Because it is static, every instance shares the
	 * last value.
	 */
	private static String ALLEGATO = "Includi PDF";	
	private static final String allegatoField= "FTPAE55F.ALLFATCO";

	/**
	 * Created once when the class loads and shared by every attachment cell that shows the
	 * warning.
	 */
	private static final Image IMAGE_WARNING = Images.getDescriptor("icons/error.png").createImage();

	private static final String PEPPOL = "PEPPOL";
	/**
	 * Stored string that the PEPPOL getValue reads as ticked.
	 */
	static final String PEPPOLValue ="S";
	private static final String PEPPOLField= "FTPAE55F.PEPPOL";
	
	/**
	 * Stored string that isPrivato reads as a private subject.
	 */
	public static final String PrivatiValue ="R";
	

	/**
	 * Built in the constructor and later set as the viewer's content provider. checkData, doSave,
	 * delete and isDirty all reach this same instance through viewer.getContentProvider.
	 */
	CustomerExtensionProvider provider; 
	
	private static final Logger log = Logger.getLogger(CustomerExtensionView.class);

	/**
	 * Stored string that the exclusion editor's getValue reads as ticked.
	 */
	public static final String EsclusoFEValue ="S";

	
	/**
	 * Default values of the four article label columns when a record has no value of its own.
	 */
	private static final String DEF_LAB_ART_CLI = "Codice Art. cliente";
	private static final String DEF_LAB_ART_FOR = "Codice Art. fornitore";

	
	private static final String DEF_LAB_TARIC = "TARIC";
	private static final String DEF_LAB_EAN = "EAN";
	
	
	/**
	 * Chooses the provider type code, the supplier-only column, the swapped article labels,
	 * several workfield flags and whether the office-code import menu entry exists.
	 */
	private boolean isCustomer = true;

	private GridTableViewer viewer;
	/**
	 * Read from settings in createPartControl. When it is false, unticking the exclusion also
	 * forces the private flag to false.
	 */
	protected boolean isB2BActive;
	/**
	 * String stored in the attachment field when the box is ticked. It takes the ESCLUSIONE or the
	 * INCLUSIONE value, depending on the selection mode.
	 */
	private String allegaTrueValue;
	/**
	 * Whether the attachment box may be changed on private rows (B2B) and on public-administration
	 * rows (PA). Each is true only when its setting equals VEDI_CLIENTE.
	 */
	private boolean abilitaAllegaB2B;
	private boolean abilitaAllegaPA;
	private SettingsUtils.ModoSelezioneAllegato modAllegaPDF;
			

	/**
	 * Column positions, assigned in createPartControl as the columns are appended, so every editor
	 * depends on them being set first. For customers idxConto is 0, idxCodFisc 4, idxEsclusoFE 6,
	 * idxPaoPriv 7 and idxIpa 8. For suppliers the fiscal-regime column sits at 5, so every
	 * position from the exclusion onward is one higher.
	 */
	int  idxPaoPriv;
	int  idxTagCom;
	int  idxTipoComm;
	int  idxIpa;
	int  idxCodFisc;
	int  idxDTIPA;
	int  idxSplit;
	int  idxConto;
	int  idxDataPeppol;
	int  idxPeppol;
	int  idxEsclusoFE;
	int  idxLabelArtCli;
	int  idxAllega;
	int  idxLabelArtFor;
	int  idxLabelTARIC;
	int  idxLabelEAN;
	int  idxMail;
		
	
	/**
	 * The no-argument constructor opens the customer variant.
	 */
	public CustomerExtensionView() {
		this(true);
	}
	
	public CustomerExtensionView(boolean isCustomer) {
		super();
		this.isCustomer = isCustomer;
		provider = new CustomerExtensionProvider(this, isCustomer ? CUSTOMER: SUPPLIER);
		
	}
	
	/**
	 * Fired by SaveAction only when there were pending changes before the save.
	 */
	private final Event<Annotations.GenericCustomerExtensionChangeEvent> gcecEvent = new Event<>(Annotations.GenericCustomerExtensionChange.class);
	

	/**
	 * Set during the office-code import whenever a selected tax code finds no match. It is cleared
	 * before the warning is shown, so the next import starts clean.
	 */
	private boolean mess = false;
	
    /**
     * Builds the whole view. Columns and editors come first, then the content provider, the
     * selection listener, the popup menu and the toolbar. Last, gw.apply, the first load and, for
     * one installer version, the receiver view.
     */
    public void createPartControl(Composite parent) {
    	boolean workField;		
    	// Registers this view for the @Observes methods below; dispose unregisters it.
    	EventManager.registerObserver(this);
        Control context = UIUtils.createWidgetFromXWT(parent, getClass());
        
		// The XWT layout must contain an element named "table" that is a Grid.
		Grid table = (Grid) XWT.findElementByName(context, "table");
        viewer = new GridTableViewer(table);
        
        isB2BActive = SettingsUtils.getInstance().isPrivatiEnabled();
        
        Metadata M = provider.getMetadata();        
        GridWrapper gw = new GridWrapper(viewer, M);
        
        // The counter is also the index passed to M.get, so each increment must stay paired with
        // exactly one M.add.
        int idxCol=0;
        
        idxConto= idxCol; 
        String lblCliFor =(isCustomer) ? Messages.cliente : Messages.fornitore;  
        M.add(new ColumnMetadata(lblCliFor+"\rGalileo", CONTO, DataType.STRING, false, true, null, false, false, 110 ) );
        gw.setLabelProvider(CONTO, new GridCellLabelProvider(idxCol, provider, M.get(idxCol)));
        idxCol++;
        M.add(new ColumnMetadata("Descrizione\r"+lblCliFor, "CGPCO00F.DSCOCP", DataType.STRING, false, true, null, false, false, 250 ) );
        gw.setLabelProvider("CGPCO00F.DSCOCP", new GridCellLabelProvider(idxCol, provider, M.get(idxCol)));
        idxCol++;
        M.add(new ColumnMetadata("Codice\rISO", CODICE_ISO, DataType.STRING, false, true, null, false, false, 50 ) );
        gw.setLabelProvider(CODICE_ISO, new GridCellLabelProvider(idxCol, provider, M.get(idxCol)));
        idxCol++;
        M.add(new ColumnMetadata("Partita IVA\r"+lblCliFor, "CGANA00F.PIVACA", DataType.STRING, false, true, null, false, false, 150 ) );
        gw.setLabelProvider("CGANA00F.PIVACA", new GridCellLabelProvider(idxCol, provider, M.get(idxCol)));
       
        idxCol++;
        idxCodFisc = idxCol;
        M.add(new ColumnMetadata("Codice fiscale\r"+lblCliFor, "CGANA00F.CDFICA", DataType.STRING, false, true, null, false, false, 150 ) );
        gw.setLabelProvider("CGANA00F.CDFICA", new GridCellLabelProvider(idxCol, provider, M.get(idxCol)));

        // The extra supplier column shifts every later position by one, which is why all the
        // positions are taken from idxCol and not written as constants.
        if (!isCustomer) {
	        idxCol++;
	        M.add(new ColumnMetadata("Regime\rfiscale", REGIME_FISCALE, DataType.STRING, false, true, null, false, false, 80 ) );
	        gw.setLabelProvider(REGIME_FISCALE, new GridCellLabelProvider(idxCol, provider, M.get(idxCol)));        	
        }
      
        idxCol++;
        M.add(new ColumnMetadata("Compilato", FOUND_FTPAE, DataType.BOOL, false, true, null, false, false, 80 ));        
        // "Compilato" is display only: canEdit is false and setValue only repaints the row.
        gw.setEditor(FOUND_FTPAE, new CheckEditingSupport(viewer) {
			@Override
			public void setValue(Object element, Object value) {
				viewer.update(element, null);
			}
			
			@Override
			protected boolean canEdit(Object element) {
				return false;
			}

			
        });
        // This position comes from getMetadataIndex, not idxCol; both give the same number here.
        gw.setLabelProvider(FOUND_FTPAE, new GridCellCheckProvider(M.getMetadataIndex(FOUND_FTPAE), provider));

        
 
        idxCol++;
        idxEsclusoFE= idxCol;
        M.add(new ColumnMetadata("Escludi da\rFT Elettronica", "FTPAE55F.ESCLUSOFE", DataType.BOOL, true, true, false, false, false, 85 ));        
        gw.setLabelProvider("FTPAE55F.ESCLUSOFE", new GridCellCheckProvider(idxCol, provider));
        gw.setEditor("FTPAE55F.ESCLUSOFE", new CheckEditingSupport(viewer) {
			@Override
			protected Object getValue(Object element) {
				Assert.isTrue(element instanceof SimpleRecord);
				SimpleRecord record = (SimpleRecord) element;
				if (record.get(idxEsclusoFE) == null)
					return false;
				else if (record.get(idxEsclusoFE) instanceof String)
					return record.get(idxEsclusoFE).equals(EsclusoFEValue);
				else if (record.get(idxEsclusoFE) instanceof Boolean)
					return record.get(idxEsclusoFE);
				else
					return null;
			}
			
			@Override
			protected boolean canEdit(Object element) {				
				return true;
			}

			@Override
			public void setValue(Object element, Object value) {
				Assert.isTrue(element instanceof SimpleRecord && value instanceof Boolean);
				SimpleRecord record = (SimpleRecord) element;
				provider.setValue(idxEsclusoFE, record, value);
				// Unticking with B2B enabled leaves the private flag as it was; only the disabled
				// case forces it back to false.
				if (!isB2BActive && !(Boolean)value) {
					 //Se è disabilitato b2b, non posso modificare il toggle quindi forzo a pubblica amministrazione
					 provider.setValue(idxPaoPriv, record, false); 
				}
				// Ticking the exclusion blanks the office code. The next statement then forces the
				// private flag on, so an excluded row is never left as public administration.
				if ((Boolean)value) {
					provider.setValue(idxIpa, record, ""); 
				}
				
				 if ((Boolean)value) 
					 // quando ricevo un valore di ESCLUDISO e' true
					 // devo settare il flag privato a true
					 provider.setValue(idxPaoPriv, record, true);
				viewer.update(element, null);
			}
        });
        
        // The column stays read-only unless article 55 and private subjects are both enabled and
        // the view shows customers.
        workField= !SettingsUtils.getInstance().isArt55Enabled() || ! SettingsUtils.getInstance().isPrivatiEnabled() || !isCustomer;
        
        //Default true se i privati sono abilitati e l'art. 55 no, oppure per i fornitori
       boolean defValue=SettingsUtils.getInstance().isPrivatiEnabled() && !SettingsUtils.getInstance().isArt55Enabled()  ||  !isCustomer;
        idxCol++;
        idxPaoPriv = idxCol;
        M.add(new ColumnMetadata("Soggetto\rprivato", "FTPAE55F.PAOPRIV", DataType.BOOL, !workField, true,defValue, false, false, 70 ));               
        gw.setLabelProvider("FTPAE55F.PAOPRIV", new GridCellCheckProvider(idxCol, provider));
        gw.setEditor("FTPAE55F.PAOPRIV", new CheckEditingSupport(viewer) {
			@Override
			protected Object getValue(Object element) {
				Assert.isTrue(element instanceof SimpleRecord);
				SimpleRecord record = (SimpleRecord) element;				
				return isPrivato(record);
			}
			
			@Override
			protected boolean canEdit(Object element) {				
				return true;
			}

			@Override
			public void setValue(Object element, Object value) {
				Assert.isTrue(element instanceof SimpleRecord && value instanceof Boolean);
				SimpleRecord record = (SimpleRecord) element;
				// The check reads the column's editable flag back from the record's own metadata.
				// When the column is read-only the click only repaints the row.
				if (record.getMetadata().get(idxPaoPriv).isEditable()) {
					provider.setValue(idxPaoPriv, record, value);
					// Ticking the flag forces split-payment exclusion on and fills a blank office
					// code from the ISO code. "IT" gives "0000000", an empty ISO code keeps the
					// office code empty, and any other code, for example "FR", gives "XXXXXXX".
					if ((Boolean)record.get(idxPaoPriv)) {
						 provider.setValue(idxSplit, record, true);
		
						 String ipa = (String) record.get(idxIpa);	
						 if (ipa ==null || ipa.trim().isEmpty() )
							 switch ((String)record.get("CGANA00F.CISOCA")) {
							 case "IT":
								 provider.setValue(idxIpa, record, "0000000"); 
								 break;
							 case "":
								 provider.setValue(idxIpa, record, ""); 
								 break;							 
							 default:
								 provider.setValue(idxIpa, record, "XXXXXXX"); 
							 
							 }
					} else {
						provider.setValue(idxEsclusoFE, record, false);
					}
				}
				viewer.update(element, null);
			}
        });
                
        idxCol++;
        idxIpa=idxCol;
        M.add(new ColumnMetadata("Codice\rufficio", CODICE_UFFICIO, DataType.STRING, true, true, null, false, false, 100 ));
        gw.setLabelProvider(CODICE_UFFICIO, new GridCellLabelProvider(idxCol, provider, M.get(idxCol)));
        gw.setEditor(CODICE_UFFICIO, new EditingSupport(viewer) {
        	// One text editor is created per column and reused; its length limit is reset on each
        	// activation in getCellEditor.
        	TextCellEditor tce = new TextCellEditor(CustomerExtensionView.this.viewer.getGrid(),SWT.NONE);
        	@Override
			protected void setValue(Object element, Object value) {
				Assert.isTrue(element instanceof SimpleRecord && value instanceof String);
				String val = (String)value;
				provider.setValue(idxIpa, (SimpleRecord)element, val);
				viewer.update(element, null);
			}

			@Override
			protected Object getValue(Object element) {
				Assert.isTrue(element instanceof SimpleRecord);
				SimpleRecord record = (SimpleRecord) element;
				return  record.get(idxIpa);
			}

			@Override
			protected CellEditor getCellEditor(Object element) {				
				SimpleRecord record = (SimpleRecord) element;
				// The limit depends on the row: 7 characters when the private flag is true, 6
				// otherwise.
				if ((Boolean) record.get(idxPaoPriv))
					((Text)tce.getControl()).setTextLimit(7);
				else
					((Text)tce.getControl()).setTextLimit(6);
				
				return tce;
			}

			@Override
			protected boolean canEdit(Object element) {
				return true;
			}
        });        
        
        //visualizzo la mail PEC solo se attivo un privato
        workField= !SettingsUtils.getInstance().isPrivatiEnabled();
        idxCol++;
        idxMail=idxCol;
        // Defaults to an empty string; checkRecordData trims this field when validating private
        // rows.
        M.add(new ColumnMetadata("Mail\rPEC - privati", "FTPAE55F.MAILPEC", DataType.STRING, true, true, "", false, workField, 160 ));
        gw.setLabelProvider("FTPAE55F.MAILPEC", new GridCellLabelProvider(idxCol, provider, M.get(idxCol)));
        
        gw.setEditor("FTPAE55F.MAILPEC", new EditingSupport(CustomerExtensionView.this.viewer) {
        	TextCellEditor tce = new TextCellEditor(CustomerExtensionView.this.viewer.getGrid(),SWT.NONE);
        	@Override
			protected void setValue(Object element, Object value) {
				Assert.isTrue(element instanceof SimpleRecord 
						&& value instanceof String);
				String val = (String)value;

				provider.setValue(idxMail, (SimpleRecord)element, val);
				viewer.update(element, null);
			}

			@Override
			protected Object getValue(Object element) {
				Assert.isTrue(element instanceof SimpleRecord);
				SimpleRecord record = (SimpleRecord) element;
				return  record.get(idxMail);
			}

			@Override
			protected CellEditor getCellEditor(Object element) {
				((Text)tce.getControl()).setTextLimit(256);
				return tce;
			}

			// Editable only while the row's private flag is true, and the flag must be a Boolean
			// for this cast.
			@Override
			protected boolean canEdit(Object element) {
				Assert.isTrue(element instanceof SimpleRecord);
				SimpleRecord record = (SimpleRecord) element;
				return (Boolean) record.get(idxPaoPriv);
			}
        });                
        
        idxCol++;
        idxDTIPA= idxCol;
        M.add(new ColumnMetadata("Data avvio\rservizio", "FTPAE55F.DTIPA", DataType.DATE, true, true, null, false, false, 80 ));
        gw.setLabelProvider("FTPAE55F.DTIPA", new GridCellLabelProvider(idxCol, provider, M.get(idxCol)));

        // Start-date editor. A Date is formatted as yyyyMMdd with the locale of the current
        // connection profile, an empty string is stored as null, and any other string is stored as
        // typed.
        gw.setEditor("FTPAE55F.DTIPA", new EditingSupport(viewer) {
        	TextCellEditor tce = new TextCellEditor(CustomerExtensionView.this.viewer.getGrid(),SWT.NONE);
        	@Override
			protected void setValue(Object element, Object value) {
				Assert.isTrue(element instanceof SimpleRecord 
						&& value instanceof String);
				String val = null;
				if (value instanceof Date) {
					DateFormatter dateFormatter = new DateFormatter("yyyyMMdd", 
							ConnectionFactory.getInstance().getCurrentISeriesConnection().getProfile().getLocale());
					dateFormatter.setValue(value);
					val =dateFormatter.getEditString();
				} else {
					val = ((String) value).equals("") ?  null :(String) value;
				}
				provider.setValue(idxDTIPA, (SimpleRecord)element, val);
				viewer.update(element, null);
			}

			// Converts the stored value to editor text: null gives "", a string is returned
			// unchanged and a Date is formatted with localeDateFormat8.
			@Override
			protected Object getValue(Object element) {
				Assert.isTrue(element instanceof SimpleRecord);
				SimpleRecord record = (SimpleRecord) element;
				if (record.get(idxDTIPA) == null) {
					return "";
				} else if (record.get(idxDTIPA) instanceof String) {
					return record.get(idxDTIPA);
				} else if (record.get(idxDTIPA) instanceof Date) {
					return QueryColumnTracker.localeDateFormat8.format(record.get(idxDTIPA));
				} else
					return null;
			}

			@Override
			protected CellEditor getCellEditor(Object element) {				

				return tce;
			}

			@Override
			protected boolean canEdit(Object element) {
				return true;
			}
        });        
                        
        // Recomputed without the supplier clause used at 291. For suppliers the column's workfield
        // flag (!isCustomer) is set instead.
        defValue = SettingsUtils.getInstance().isPrivatiEnabled() && !SettingsUtils.getInstance().isArt55Enabled() ;
        idxCol++;
        idxSplit= idxCol;
        M.add(new ColumnMetadata(ESCLUDI_SPLIT_PAYMENT, NoSplitField, DataType.BOOL, true, true, defValue, false, !isCustomer, 100 ));
        gw.setLabelProvider(NoSplitField, new GridCellCheckProvider(idxCol, provider));
        gw.setEditor(NoSplitField, new CheckEditingSupport(viewer) {
			@Override
			public void setValue(Object element, Object value) {
				Assert.isTrue(element instanceof SimpleRecord && value instanceof Boolean);
				provider.setValue(idxSplit, (SimpleRecord)element, value);
				viewer.update(element, null);
			}
			
			@Override
			protected Object getValue(Object element) {
				Assert.isTrue(element instanceof SimpleRecord);
				SimpleRecord record = (SimpleRecord) element;
				if (record.get(idxSplit) == null)
					return false;
				else if (record.get(idxSplit) instanceof String)
					return record.get(idxSplit).equals(NoSplit);
				else if (record.get(idxSplit) instanceof Boolean)
					return record.get(idxSplit);
				else
					return null;
			}
			
			@Override
			protected boolean canEdit(Object element) {				
				return true;
			}
        });
        
        idxCol++;
        idxTagCom= idxCol;
        M.add(new ColumnMetadata(COMMENTI_TAG_SPECIFICI, CommentiTagSpecificiField, DataType.BOOL, true, true, null, false, false, 120 ));
        gw.setLabelProvider(CommentiTagSpecificiField, new GridCellCheckProvider(idxTagCom, provider));
        gw.setEditor(CommentiTagSpecificiField, new CheckEditingSupport(viewer) {
			@Override
			public void setValue(Object element, Object value) {
				Assert.isTrue(element instanceof SimpleRecord && value instanceof Boolean);
				SimpleRecord record = (SimpleRecord) element;
				// The comment below covers the companion field. Here the Boolean is stored first,
				// so the next line reads the comments-type field as it was before this edit.
				provider.setValue(idxTagCom, record, value);
				// Ticking the comments flag fills an empty "tipo dato" with "Commenti". Unticking
				// clears it. The companion field is written straight on the record with record.set.
				if ((Boolean)value)  {
					if ( ((String)record.get(idxTipoComm)).trim().isEmpty())
						record.set(TipoDatoCommentiField,DEFAULT_TAG_COMMENTI);
				} else {
					if (!((String)record.get(idxTipoComm)).trim().isEmpty())
						record.set(TipoDatoCommentiField,"");
					
				}
				viewer.update(element, null);
			}
			
			@Override
			protected Object getValue(Object element) {
				Assert.isTrue(element instanceof SimpleRecord);
				SimpleRecord record = (SimpleRecord) element;
				if (record.get(idxTagCom) == null)
					return false;
				else if (record.get(idxTagCom) instanceof String)
					return record.get(idxTagCom).equals(CommentiTagSpecifici);
				else if (record.get(idxTagCom) instanceof Boolean)
					return record.get(idxTagCom);
				else
					return null;
			}
			
			@Override
			protected boolean canEdit(Object element) {				
				return true;
			}
        });
        
        idxCol++;
        // This position is read by the comments-flag editor above, which only runs after the whole
        // build, so defining it later is fine.
        idxTipoComm= idxCol;
        M.add(new ColumnMetadata(TIPO_DATO_COMMENTI, TipoDatoCommentiField, DataType.STRING, true, true, null, false, false, 110 ));        
        
        gw.setLabelProvider(TipoDatoCommentiField, new GridCellLabelProvider(idxCol, provider, M.get(idxCol)));
        gw.setEditor(TipoDatoCommentiField, new EditingSupport(viewer) {
        	TextCellEditor tce = new TextCellEditor(CustomerExtensionView.this.viewer.getGrid(),SWT.NONE);
        	@Override
			protected void setValue(Object element, Object value) {
				Assert.isTrue(element instanceof SimpleRecord && value instanceof String);
				String val = (String)value;
				provider.setValue(idxTipoComm, (SimpleRecord)element, val);
				viewer.update(element, null);
			}

			@Override
			protected Object getValue(Object element) {
				Assert.isTrue(element instanceof SimpleRecord);
				SimpleRecord record = (SimpleRecord) element;
				return  record.get(idxTipoComm);
			}

			// The comments type is limited to 10 characters; canEdit below allows editing only
			// while the comments flag is true.
			@Override
			protected CellEditor getCellEditor(Object element) {
				((Text)tce.getControl()).setTextLimit(10);
				return tce;
			}

			@Override
			protected boolean canEdit(Object element) {
				Assert.isTrue(element instanceof SimpleRecord);
				SimpleRecord record = (SimpleRecord) element;
				return (Boolean) record.get(idxTagCom);
			}
        });        
        
        idxCol++;
        idxLabelArtCli= idxCol;
        // The customer and supplier views swap the internal and external labels between the two
        // article fields.
        M.add(new ColumnMetadata(
        		(isCustomer) ? LABEL_ART_EST : LABEL_ART_INT, 
        		LabelArtCliField, DataType.STRING, true, true, DEF_LAB_ART_CLI, false, false, 110 ));        
        gw.setLabelProvider(LabelArtCliField, new GridCellLabelProvider(idxCol, provider, M.get(idxCol)));
		// All four label columns share LabelArtEditingSupport with a 35-character limit.
		gw.setEditor(LabelArtCliField, new LabelArtEditingSupport(viewer, idxCol));
        
        idxCol++;
        idxLabelArtFor= idxCol;
        M.add(new ColumnMetadata(
        		(isCustomer) ? LABEL_ART_INT : LABEL_ART_EST, 
        		LabelArtForField, DataType.STRING, true, true, DEF_LAB_ART_FOR, false, false, 110 ));        
        gw.setLabelProvider(LabelArtForField, new GridCellLabelProvider(idxCol, provider, M.get(idxCol)));
		gw.setEditor(LabelArtForField, new LabelArtEditingSupport(viewer, idxCol));

        idxCol++;
        idxLabelTARIC= idxCol;
        M.add(new ColumnMetadata(
        		LABEL_TARIC, 
        		LabelTARICField, DataType.STRING, true, true, DEF_LAB_TARIC, false, false, 110 ));        
        gw.setLabelProvider(LabelTARICField, new GridCellLabelProvider(idxCol, provider, M.get(idxCol)));
		gw.setEditor(LabelTARICField, new LabelArtEditingSupport(viewer, idxCol));

        idxCol++;
        idxLabelEAN= idxCol;
        M.add(new ColumnMetadata(
        		LABEL_EAN, 
        		LabelEANField, DataType.STRING, true, true, DEF_LAB_EAN, false, false, 110 ));        
        gw.setLabelProvider(LabelEANField, new GridCellLabelProvider(idxCol, provider, M.get(idxCol)));
		gw.setEditor(LabelEANField, new LabelArtEditingSupport(viewer, idxCol));

		// Attachment settings are read once per build, so a later settings change only takes
		// effect when the view is recreated.
		abilitaAllegaB2B=SettingsUtils.getInstance().getAllegaPDF_B2B().equals(SettingsUtils.AllegaPDF.VEDI_CLIENTE);
		abilitaAllegaPA=SettingsUtils.getInstance().getAllegaPDF_PA().equals(SettingsUtils.AllegaPDF.VEDI_CLIENTE);
		modAllegaPDF =SettingsUtils.getInstance().getModoSelezioneAllegaPDFperCliente();
		// The attachment column becomes a workfield when no selection mode is defined or when the
		// view shows suppliers.
		boolean wrkAllega = modAllegaPDF.equals(SettingsUtils.ModoSelezioneAllegato.NON_DEFINITO) || !isCustomer;
        if (modAllegaPDF.equals(SettingsUtils.ModoSelezioneAllegato.ESCLUSIONE)) {
        	ALLEGATO = "Escludi PDF";
        	allegaTrueValue = SettingsUtils.ModoSelezioneAllegato.ESCLUSIONE.getValue();
        } else {
        	ALLEGATO = "Includi PDF";
        	allegaTrueValue = SettingsUtils.ModoSelezioneAllegato.INCLUSIONE.getValue();        	
        }
        idxCol++;
        idxAllega=idxCol;		
        // The field holds strings but is shown as a check box: GridCellCheckProvider gets
        // allegaTrueValue and ticks the box only when the stored string equals it.
        M.add(new ColumnMetadata(ALLEGATO, allegatoField, DataType.STRING, DataType.BOOL, true, true, null, false, wrkAllega, 85 ));
        
        gw.setLabelProvider(allegatoField, new GridCellCheckProvider(idxCol, provider, allegaTrueValue));
        gw.setEditor(allegatoField, new CheckEditingSupport(viewer) {
			@Override
			protected Object getValue(Object element) {
				Assert.isTrue(element instanceof SimpleRecord);
				SimpleRecord record = (SimpleRecord) element;
				if (record.get(idxAllega) == null)
					return false;
				else if (record.get(idxAllega) instanceof String)
					return record.get(idxAllega).equals(allegaTrueValue);
				else if (record.get(idxAllega) instanceof Boolean)
					return record.get(idxAllega);
				else
					return null;
			}

			@Override
			protected boolean canEdit(Object element) {
				return true;
			}

			@Override
			public void setValue(Object element, Object value) {
				Assert.isTrue(element instanceof SimpleRecord );
				SimpleRecord record = (SimpleRecord) element;
				// The edit is dropped without a repaint when the row's kind is not enabled. For
				// example, a private row with abilitaAllegaB2B false ignores the click.
				boolean privato = (Boolean) record.get(idxPaoPriv);
				if (
					(privato && !abilitaAllegaB2B) 
					||
					(!privato && !abilitaAllegaPA) 					
				  ) {
					//Non posso modificare il valore							
				} else {	
					Assert.isTrue(value instanceof Boolean );
					// Unticking stores an empty string, not false, so the field always holds text.
					String allegaVal= "";							
					if ((Boolean) value) {
						allegaVal =allegaTrueValue;
					}							
					provider.setValue(idxAllega, record, allegaVal);
					viewer.update(element, null);
				}				
			}
        });
        
                  
        idxCol++;
        // Read-only flag; its editor, registered further down, only repaints the row.
        M.add(new ColumnMetadata("Presenza dati\raggiuntivi - privati", "DATI_AGG", DataType.BOOL, false, true, false, false, false, 120 ));        
        gw.setLabelProvider("DATI_AGG", new GridCellCheckProvider(idxCol, provider));
       
        
        //***************************** PEPPOL *************************************+        
        workField = !SettingsUtils.getInstance().isPEPPOLEnabled() || !isCustomer;		
        idxCol++;
        idxPeppol=idxCol;
        M.add(new ColumnMetadata(PEPPOL, PEPPOLField, DataType.BOOL, true, true, null, false, workField, 70 ));
        gw.setLabelProvider(PEPPOLField, new GridCellCheckProvider(idxCol, provider));
        gw.setEditor(PEPPOLField, new CheckEditingSupport(viewer) {

			@Override
			protected Object getValue(Object element) {
				Assert.isTrue(element instanceof SimpleRecord);
				SimpleRecord record = (SimpleRecord) element;
				if (record.get(idxPeppol) == null)
					return false;
				else if (record.get(idxPeppol) instanceof String)
					return record.get(idxPeppol).equals(PEPPOLValue);
				else if (record.get(idxPeppol) instanceof Boolean)
					return record.get(idxPeppol);
				else					
					return null;
			}

			@Override
			protected boolean canEdit(Object element) {
				return true;
			}

			@Override
			public void setValue(Object element, Object value) {
				Assert.isTrue(element instanceof SimpleRecord && value instanceof Boolean);
				SimpleRecord record = (SimpleRecord) element;
				provider.setValue(idxPeppol, record, value);				
				// Unticking PEPPOL clears the PEPPOL start date with it.
				if (!(Boolean) value)
					provider.setValue(idxDataPeppol, record, null);									 
				viewer.update(element, null);
			}
        });
       
        
        //visualizzo la data avvio peppol solo se attivo PEPPOL
        workField = !SettingsUtils.getInstance().isPEPPOLEnabled() || !isCustomer;
        idxCol++;
        idxDataPeppol= idxCol;
        M.add(new ColumnMetadata("Data avvio\rservizio PEPPOL", "FTPAE55F.DTIPEPPOL", DataType.DATE, true, true, null, false, workField, 120 ));
        gw.setLabelProvider("FTPAE55F.DTIPEPPOL", new GridCellLabelProvider(idxCol, provider, M.get(idxCol)));

        // Behaves like the start-date editor above, but editing is allowed only while the row's
        // PEPPOL flag is true.
        gw.setEditor("FTPAE55F.DTIPEPPOL", new EditingSupport(viewer) {
        	TextCellEditor tce = new TextCellEditor(CustomerExtensionView.this.viewer.getGrid(),SWT.NONE);

        	@Override
			protected void setValue(Object element, Object value) {
				Assert.isTrue(element instanceof SimpleRecord 
						&& value instanceof String);
				String val = null;
				if (value instanceof Date) {
					DateFormatter dateFormatter = new DateFormatter("yyyyMMdd", 
							ConnectionFactory.getInstance().getCurrentISeriesConnection().getProfile().getLocale());
					dateFormatter.setValue(value);
					val =dateFormatter.getEditString();
				} else {
					val = ((String) value).equals("") ?  null :(String) value;
				}
				provider.setValue(idxDataPeppol, (SimpleRecord)element, val);
				viewer.update(element, null);
			}

			@Override
			protected Object getValue(Object element) {
				Assert.isTrue(element instanceof SimpleRecord);
				SimpleRecord record = (SimpleRecord) element;
				if (record.get(idxDataPeppol) == null) {
					return "";
				} else if (record.get(idxDataPeppol) instanceof String) {
					return record.get(idxDataPeppol);
				} else if (record.get(idxDataPeppol) instanceof Date) {
					return QueryColumnTracker.localeDateFormat8.format(record.get(idxDataPeppol));
				} else
					return null;
			}

			@Override
			protected CellEditor getCellEditor(Object element) {				
				return tce;
			}

			@Override
			protected boolean canEdit(Object element) {
				Assert.isTrue(element instanceof SimpleRecord);
				SimpleRecord record = (SimpleRecord) element;
				return (Boolean) record.get(idxPeppol);
			}
        });        
        
        //********************************* PEPPOL ****************************************     
       
        gw.setEditor("DATI_AGG", new CheckEditingSupport(viewer) {
			@Override
			public void setValue(Object element, Object value) {			
				viewer.update(element, null);
			}
			
        });
        
        idxCol++;
        M.add(new ColumnMetadata("Attivo", ATTIVO, DataType.BOOL, false, true, false, false, false, 70 ));
        gw.setLabelProvider(ATTIVO, new GridCellCheckProvider(idxCol, provider));
        gw.setEditor(ATTIVO, new CheckEditingSupport(viewer) {
			@Override
			public void setValue(Object element, Object value) {
				viewer.update(element, null);
			}
			
        });

        // The rows come from the provider, and all columns must exist before it is set.
        viewer.setContentProvider(provider);
        // Keeps the additional-data view following the selection, but only when that view is
        // already open. openAdditionalData(true) uses VIEW_CREATE, so the view is not brought to
        // the front.
        viewer.addSelectionChangedListener(new ISelectionChangedListener() {	
			@Override
			public void selectionChanged(SelectionChangedEvent e) {
				IViewPart customerExtensionAdditionalData = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView("it.smi.adex.v.CustomerExtensionAdditionalData");
				if (customerExtensionAdditionalData!=null) {
					openAdditionalData(true);					
				}
			}
		});
     
        // If the version lookup fails, v stays null and the receiver view at the end is not
        // opened.
        AbstractInstaller.SmiVersion v = null;
		try {
			v = AbstractInstaller.getSmiVersion();
		} catch (Exception e) {
			e.printStackTrace();
		}

        // Menu items exist only when their settings allow, so the references below may be null,
        // and menuShown checks for that.
        Menu menuPopup = new Menu(viewer.getControl());
		viewer.getControl().setMenu(menuPopup);
		
		MenuItem popupIPA = null ;
		
		// The office-code import is offered only with article 55 enabled and only in the customer
		// view.
		if (SettingsUtils.getInstance().isArt55Enabled() && isCustomer) {
			popupIPA = new MenuItem(menuPopup, SWT.NONE);
			popupIPA.setText("Importa codici ufficio PA");
			popupIPA.setImage(Images.get("icons/14086.restart_task.gif"));		
			popupIPA.addSelectionListener(new SelectionListener() {
				
				@Override
				public void widgetSelected(SelectionEvent e) {
					try {
						
						IStructuredSelection ss = ((IStructuredSelection) viewer.getSelection());
						List<String> listaCDCF = new ArrayList<String>();
						Object[] objs = ss.toArray();
						String cdcf ="";
						// First pass: collects the non-empty tax codes of the selected rows for
						// one batch lookup.
						for (final Object o : objs) {
							cdcf=(String) ((SimpleRecord) o).get(idxCodFisc);
							if (! cdcf.equals("")) {
								listaCDCF.add(cdcf);
								log.info(cdcf);
							}								
						}
						
						HashMap<String, IPABean> ipas = new HashMap<String, IPABean>() ;
						IPABean ipa;
						
						
						// The result is keyed by tax code; the second pass looks each row up by
						// its own code.
						ipas = OpenData.findInformation(listaCDCF);
						
						log.info("ipa reperiti n.: "+ipas.size());
						
						// Rows with a match get the office code, the start date and both the
						// private and split flags set to false. Rows without a match only raise
						// mess.
						for (final Object o : objs) {			
							cdcf=(String) ((SimpleRecord) o).get(idxCodFisc);
							ipa = ipas.get(cdcf);
							if (ipa != null) {
								log.info("Riferimenti ipa: " +ipa.getCodiceUnivoco() + " - "+ipa.getDataAvvioSFE());
								if (ipa != null) {
									provider.setValue(idxIpa, (SimpleRecord)o, ipa.getCodiceUnivoco());
									if (ipa.getDataAvvioSFE()==null || ipa.getDataAvvioSFE().equals("") )
										;										
									else {
										// A dashed year-month-day value is split and rejoined as
										// day/month/year with slashes.
										String data =ipa.getDataAvvioSFE();
										String[] dateFormatter = new String[3];
										// anno-mese-giorno
										if (data.contains("-"))
											dateFormatter = data.split("-");
										
										if (dateFormatter.length != 0)
											provider.setValue(idxDTIPA, (SimpleRecord)o, dateFormatter[2]+"/"+dateFormatter[1]+"/"+dateFormatter[0]);
										else
											provider.setValue(idxDTIPA, (SimpleRecord)o, "");

									}
									
									provider.setValue(idxPaoPriv, (SimpleRecord)o, false);
									provider.setValue(idxSplit, (SimpleRecord)o, false);
									
									viewer.update(o, null);
								}
								
							} else {
								mess = true;
							}
						}
						viewer.update(objs, null);
						
						// One message summarises all rows that found nothing, instead of one
						// message per row.
						if (mess==true) {
							mess = false;
							MessageBox mb = new MessageBox(viewer.getGrid().getShell(), SWT.ICON_ERROR | SWT.OK);
							mb.setText("Attenzione!");
							mb.setMessage("Non è stato possibile reperire alcuni codici ufficio con la relativa data.\n"
									+ "Ricercarli nel sito www.indicepa.gov.it -> Ricerca avanzata -> Per codice fiscale. ");
							mb.open();						
						}
					} catch (Exception ex) {
						ex.printStackTrace();
						mess = false;
						MessageBox mb = new MessageBox(viewer.getGrid().getShell(), SWT.ICON_ERROR | SWT.OK);
						mb.setText("Attenzione!");
						mb.setMessage("Errore durante l'importazione dei codici ufficio: " + ex.getMessage()
								+ "\nAlcune righe potrebbero essere state aggiornate solo in parte.");
						mb.open();
					}
					
				}
				
				@Override
				public void widgetDefaultSelected(SelectionEvent e) {
					
				}
			});
		}
			
		
		
		MenuItem popupImportaMailPEC = null ;
		// The channel/PEC import is offered only when private subjects are enabled.
		if (SettingsUtils.getInstance().isPrivatiEnabled()) {
			popupImportaMailPEC = new MenuItem(menuPopup, SWT.NONE);
			popupImportaMailPEC.setText("Importa Canale/PEC B2B");
			popupImportaMailPEC.setImage(Images.get("icons/14086.restart_task.gif"));		
			popupImportaMailPEC.addSelectionListener(new SelectionListener() {
				
				@Override
				public void widgetSelected(SelectionEvent e) {
					try {
						IStructuredSelection ss = ((IStructuredSelection) viewer.getSelection());
						Object[] objs = ss.toArray();
						boolean aggiornato = false;
						if ( objs.length>0) {
							// try-with-resources closes the finder after every selected account
							// has been looked up. found() decides whether the grid is reloaded.
							try (ChannelFindingUtils cf = new ChannelFindingUtils()) {
								for (final Object o : objs) {
									SimpleRecord record = ((SimpleRecord) o);
									String conto=(String) record.get(idxConto);
									cf.getChannelOrPEC(conto);
								}
								aggiornato=cf.found();
							} catch (Exception e1) {
								e1.printStackTrace();
							}
						}
						if (aggiornato) 
							ricarica();
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
				
				@Override
				public void widgetDefaultSelected(SelectionEvent e) {
				}
			});
		}
		
		MenuItem popupDatiAggiuntivi= null ;
		// The additional-data entry depends on the same setting as the PEC import.
		if (SettingsUtils.getInstance().isPrivatiEnabled()) {
			popupDatiAggiuntivi = new MenuItem(menuPopup, SWT.NONE);
			popupDatiAggiuntivi.setText("Dati aggiuntivi");
			popupDatiAggiuntivi.setImage(Images.get("icons/file_change.gif"));		
			popupDatiAggiuntivi.addSelectionListener(new SelectionAdapter() {

					@Override
				public void widgetSelected(SelectionEvent e) {
						
						openAdditionalData(false);
					} 
			});
		}
		
		// Final copies let the menu listener capture the items, any of which may be null.
		final MenuItem popup1 = popupDatiAggiuntivi;
		final MenuItem popup2 = popupIPA;
		final MenuItem popup3 = popupImportaMailPEC;
		menuPopup.addMenuListener(new MenuListener() {

			@Override
			public void menuHidden(MenuEvent e) {	
				
			}

			@Override
			public void menuShown(MenuEvent e) {
				boolean datiAggiuntiviEnabled = false;
				boolean importaMailPEC = false;
				boolean importaDatiUfficio = false;
				
				IStructuredSelection ss = ((IStructuredSelection) viewer.getSelection());
				Object[] objs = ss.toArray();					
				if (objs.length!=0) {
					SimpleRecord recordSelezionato= (SimpleRecord)objs[0];
					boolean privati = (boolean)recordSelezionato.get(idxPaoPriv);
					SimpleRecord record;
					for (final Object o : objs) {
						record = ((SimpleRecord) o);
						if (!(Boolean)record.get(FOUND_FTPAE)) {
							importaMailPEC = true;
							importaDatiUfficio = true;
						}
						else {
							privati = (boolean)record.get(idxPaoPriv);
							if (privati) {
								datiAggiuntiviEnabled=true;
								importaMailPEC = true;
							}	else {
								importaDatiUfficio = true;
							}
						}
						// The loop stops once both imports are enabled, so additional data is
						// judged only from the rows before that point. For example, a new row
						// first and a private row second leaves additional data disabled.
						if (importaMailPEC && importaDatiUfficio) break;
					}
				}
				if (popup1!= null)
					popup1.setEnabled(datiAggiuntiviEnabled);
				if (popup2!= null)
					popup2.setEnabled(importaDatiUfficio);
				if (popup3!= null)
					popup3.setEnabled(importaMailPEC);
			}
			
		});
		
        // Toolbar order is reload, delete, a separator, then save.
        Action reload = new ReloadAction();
		getViewSite().getActionBars().getToolBarManager().add(reload);
		
        Action delete = new DeleteAction();
		getViewSite().getActionBars().getToolBarManager().add(delete);

        getViewSite().getActionBars().getToolBarManager().add(new Separator());
		
        Action save = new SaveAction();
		getViewSite().getActionBars().getToolBarManager().add(save);
		
        gw.apply("");

        gw.getTrackerManager().setOpen(true);
        
        // The first load also selects row 0 and refreshes the additional-data view if it is open.
        ricarica();
        
        // Only for version V50 is the receiver view created, with VIEW_CREATE so that it does not
        // take focus.
        if (v==AbstractInstaller.SmiVersion.V50) 
        	try {        		
        		PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView("it.smi.adex.v.CustomerExtensionReceiver", null, IWorkbenchPage.VIEW_CREATE);
        	} catch (PartInitException e1) {
        		e1.printStackTrace();
        	}
    }


	@Override
	public void setFocus() {
	}

	/**
	 * Sends the first selected row to the additional-data view. reload true only creates the view,
	 * false shows and activates it. An empty selection sends "" with read-only access, and
	 * otherwise the view is editable only when the row is private and already present.
	 */
	private void openAdditionalData(boolean reload) {
		try {
				IStructuredSelection ss = ((IStructuredSelection) viewer.getSelection());
				Object[] objs = ss.toArray();
				String codcli =""; 
				boolean solaVisualizzazione;
				if (objs.length==0) {
					solaVisualizzazione =true;
				} else {
					SimpleRecord recordSelezionato= (SimpleRecord)objs[0];
					boolean privati =(boolean)recordSelezionato.get(idxPaoPriv);
					codcli = (String)recordSelezionato.get(idxConto);
					//FOUND false => record non presente (primo inserimento)
					boolean presente =(boolean)recordSelezionato.get(FOUND_FTPAE);
					solaVisualizzazione =! (privati && presente) ;
				}
				
				CustomerExtensionAdditionalData datiAggiuntiviView ;
				if (!reload )
					datiAggiuntiviView = (CustomerExtensionAdditionalData )PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView("it.smi.adex.v.CustomerExtensionAdditionalData");
				else 	
					datiAggiuntiviView = (CustomerExtensionAdditionalData )PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView("it.smi.adex.v.CustomerExtensionAdditionalData", null, IWorkbenchPage.VIEW_CREATE);
					 
				datiAggiuntiviView.setInput("", codcli, solaVisualizzazione);
		} catch (PartInitException e1) {
			e1.printStackTrace();
		}		
	}


	/**
	 * Draws the text cells. Fake rows are skipped entirely, and DATE columns show string values
	 * unchanged but format other values with localeDateFormat8.
	 */
	private static class GridCellLabelProvider extends CellLabelProvider {
		protected final int position;
		protected final CustomerExtensionProvider provider;
		protected final ColumnMetadata metadata;
		
		public GridCellLabelProvider(int position, CustomerExtensionProvider provider, ColumnMetadata metadata) {
			super();
			this.position = position;
			this.provider = provider;
			this.metadata = metadata;
		}

		@Override
		public void update(ViewerCell cell) {
			if (cell.getElement() instanceof SimpleRecord) {
				if (provider.isFakeRecord((SimpleRecord)cell.getElement())) return;
				
				Object elem = ((SimpleRecord)cell.getElement()).get(position);
				if (metadata.getDataType()==DataType.DATE) {
					if (elem!=null && elem instanceof String && elem!="") {
						cell.setText(elem.toString());
					}else
						cell.setText((elem!=null) ? QueryColumnTracker.localeDateFormat8.format(elem) : "");					
				}else
					cell.setText((elem!=null) ?elem.toString() : "");
				

				{
					// Only column 0 carries the row-state icon. Touched takes precedence over
					// deleted, and a clean row has its icon cleared.
					if (position==0) {
						if (position == 0) {
                            if (provider.isTouched((SimpleRecord)cell.getElement())) {
                                cell.setImage(Images.get("icons/pencil.png"));
                            }else if (provider.isDeleted((SimpleRecord)cell.getElement())) {
                                cell.setImage(Images.get("icons/cross.png"));
                            }else{
                                cell.setImage(null);
                            }
                        }
					}
				}
				
			}
		}

	}
		
	/**
	 * Draws the check cells. With a trueValue the box is ticked only when the stored value equals
	 * it; without one the stored value must be a Boolean.
	 */
	private static class GridCellCheckProvider extends CellLabelProvider {
		protected final int position;
		protected final CustomerExtensionProvider provider;
		private String trueValue = null;

		public GridCellCheckProvider(int position, CustomerExtensionProvider provider) {
			this(position, provider, null);
		}

		public GridCellCheckProvider(int position, CustomerExtensionProvider provider, String trueValue) {
			super();
			
			this.position=position;
			this.provider = provider;
			this.trueValue = trueValue;
		}

		@Override
		public void update(ViewerCell cell) {
			if (cell.getElement() instanceof SimpleRecord) {
				SimpleRecord record=(SimpleRecord)cell.getElement();
				if (provider.isFakeRecord(record)) return;

			      	Object elem = record.get(position);

			        boolean bool;
			        if (trueValue != null)
			        	bool = trueValue.equals(elem);
			        else
			        	bool = ((Boolean)elem);
					
			    	((GridItem)cell.getItem()).setChecked(cell.getColumnIndex(), bool);
			    	
					// Each check cell also refreshes the warning on the same row's attachment
					// cell, unless that column is a workfield. The icon and tooltip appear when
					// the office code is "XXXXXXX" and the foreign-customer exclusion setting is
					// on, and are cleared otherwise.
					if (record.getMetadata().getMetadata(allegatoField).getFullFieldName().equals(allegatoField) 
							&& !record.getMetadata().getMetadata(allegatoField).isWorkfield()) {		
						if (record.getString(CODICE_UFFICIO).equals("XXXXXXX") && 
							SettingsUtils.getInstance().isExcludeForForeignCustomerWithoutChannelCode() )  {
							
							((GridItem)cell.getItem()).setImage(record.getMetadata().getMetadataIndex(allegatoField), IMAGE_WARNING);
							((GridItem)cell.getItem()).setToolTipText(record.getMetadata().getMetadataIndex(allegatoField),
										Messages.clienteesteroallegatoescluso);
						
						} else {
							((GridItem)cell.getItem()).setImage(record.getMetadata().getMetadataIndex(allegatoField), null);
							((GridItem)cell.getItem()).setToolTipText(record.getMetadata().getMetadataIndex(allegatoField),"");
						}
					}
			}
		}
	}
	

	/**
	 * Non-static, so setValue updates through the enclosing view's provider and viewer fields.
	 */
	public class LabelArtEditingSupport extends EditingSupport {
		private int idx;
    	private TextCellEditor tce; 
		
		public LabelArtEditingSupport(GridTableViewer viewer, int idx) {
			super(viewer);
			this.idx = idx;
        	tce = new TextCellEditor(viewer.getGrid(),SWT.NONE);
		}
		
		@Override
		protected void setValue(Object element, Object value) {
			Assert.isTrue(element instanceof SimpleRecord && value instanceof String);
			String val = (String)value;
			provider.setValue(idx, (SimpleRecord)element, val);
			viewer.update(element, null);
		}

		@Override
		protected Object getValue(Object element) {
			Assert.isTrue(element instanceof SimpleRecord);
			SimpleRecord record = (SimpleRecord) element;
			return  record.get(idx);
		}

		@Override
		protected CellEditor getCellEditor(Object element) {
			((Text)tce.getControl()).setTextLimit(35);
			return tce;
		}

		@Override
		protected boolean canEdit(Object element) {
			return true;
		}
	}

	/**
	 * Validates the modified rows first and the inserted rows only if those all pass. It stops at
	 * the first failing row, whose message has already been shown through the shared MessageBox.
	 */
	private boolean checkData() {
		boolean isOK = true;
		
		MessageBox mb = new MessageBox(Display.getCurrent().getActiveShell(), SWT.ICON_ERROR | SWT.OK);
		CustomerExtensionProvider provider = (CustomerExtensionProvider)viewer.getContentProvider();
		
        HashSet<SimpleRecord> modified = provider.getModified(); 
        if(!modified.isEmpty()){
            for(SimpleRecord item : modified){		

            	if (!checkRecordData(mb, item, false)) {
            		isOK = false;
            		break;
                }
            }
        }
        if (isOK) {
            HashSet<SimpleRecord> inserted = provider.getInserted();
            if(!inserted.isEmpty()){
                for(SimpleRecord item : inserted){
                	if (!checkRecordData(mb, item, true)) {
                		isOK = false;
                		break;
                    }
                }
            }
        }
		
		return isOK;
	}
	
	/**
	 * Uses the provider's dirty state, which covers pending modifications, inserts or deletions.
	 */
	private boolean isAtLeastOneRecordChanged() {
		CustomerExtensionProvider provider = (CustomerExtensionProvider)viewer.getContentProvider();
		return provider.isDirty();
	}
	
	/**
	 * A row excluded from e-invoicing always passes. Otherwise a ticked comments flag needs a
	 * non-blank comments type, and a private row needs an office code or a PEC address. For
	 * example, a private row with code "  " and mail "" fails.
	 */
	public boolean checkRecordData(MessageBox mb, SimpleRecord item, boolean insert) {
        if ( (Boolean)item.get(idxEsclusoFE)) return true;
        
        if ( (Boolean)item.get(idxTagCom) && ((String)item.get(idxTipoComm)).trim().isEmpty()) {
            mb.setText(getTitle());
            mb.setMessage("Il campo tipo dato per commenti è obbligatorio");
            mb.open();            
            return false;        		
        	}
        
        boolean privati = (Boolean)item.get(idxPaoPriv);                	
        if (privati) {
        	String codiceUfficio =((String)item.get(idxIpa)).trim();
            String mailPEC =((String)item.get(idxMail)).trim();
            if (codiceUfficio.isEmpty() && mailPEC.isEmpty()){
                mb.setText(getTitle());
                mb.setMessage("Specificare codice ufficio e/o mail PEC");
                mb.open();            
                return false;
            }
        }
		return true;
	}

	/**
	 * After reloading, row 0 is selected and an open additional-data view is pointed at it.
	 */
	private void ricarica() {
		GridWrapper.get(viewer).reload();
		viewer.getGrid().setSelection(0);
		
		IViewPart customerExtensionAdditionalData = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView("it.smi.adex.v.CustomerExtensionAdditionalData");
		if (customerExtensionAdditionalData!=null) {
			openAdditionalData(true);					
		}
    }
		
	
	private class SaveAction extends Action {
		
		public SaveAction() {
            setText("Salva");
            setToolTipText("Salva");
            setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().
            		getImageDescriptor("IMG_ETOOL_SAVE_EDIT"));
		}

        @Override
        public void run() {
        	// Moving focus to the grid ends any active cell edit, so its value reaches the record
        	// before checkData runs.
        	viewer.getControl().forceFocus();
        	
        	if (checkData()) {
        		// Read before doSave and the reload, so the event reflects whether anything was
        		// pending.
        		boolean atLeastOneRecordChanged= isAtLeastOneRecordChanged();
            	doSave(null);
            	ricarica();
            	
            	if (atLeastOneRecordChanged) {
            		Annotations.GenericCustomerExtensionChangeEvent change = new Annotations.GenericCustomerExtensionChangeEvent();
                	gcecEvent.fire(change);
            	}
        	}    
        }
		
    }
	
	private class ReloadAction extends Action {

		public ReloadAction() {
            setText("Ricarica");
            setToolTipText("Ricarica");
            setImageDescriptor(Images.getDescriptor("icons/arrow_refresh.png"));
		}

        @Override
        public void run() {
        	viewer.getControl().forceFocus();
        	ricarica();
        }
    }

	

	/**
	 * Only marks the selected rows in the provider; column 0 then shows the cross icon through
	 * isDeleted.
	 */
	private class DeleteAction extends Action {
		
		public DeleteAction() {
            setText("Elimina");
            setToolTipText("Elimina");
            setImageDescriptor(Images.getDescriptor("icons/trash.gif"));
		}

        @Override
        public void run() {
        	viewer.getControl().forceFocus();
        	IStructuredSelection ss = ((IStructuredSelection) viewer.getSelection());
        	Object[] objs = ss.toArray();
        	for (final Object o : objs) {
        		delete((SimpleRecord) o);
        	}
        	viewer.update(objs, null);
        	
        }
    }

	/**
	 * Persists without validation or progress reporting. SaveAction and promptToSaveOnClose run
	 * checkData before it.
	 */
	public void doSave(IProgressMonitor monitor) {
		CustomerExtensionProvider cp = (CustomerExtensionProvider)viewer.getContentProvider();
		cp.persist();
	}

	private void delete(SimpleRecord record) {
		CustomerExtensionProvider cp = (CustomerExtensionProvider)viewer.getContentProvider();
		cp.addDeleted(record);
	}

	@Override
	public void doSaveAs() {
	}


	/**
	 * The workbench uses this to show the dirty marker and to decide whether to ask about saving
	 * on close.
	 */
	@Override
	public boolean isDirty() {
		return ((CustomerExtensionProvider)viewer.getContentProvider()).isDirty();
	}

	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}

	@Override
	public boolean isSaveOnCloseNeeded() {
		return true;
	}

	/**
	 * A clean view returns DEFAULT without asking. A dirty one asks Yes, No or Cancel and maps the
	 * answer to the ISaveablePart2 constants.
	 */
	@Override
	public int promptToSaveOnClose() {
		
		CustomerExtensionProvider cp = (CustomerExtensionProvider)viewer.getContentProvider();
		if (cp.isDirty()) {
			MessageBox mb = new MessageBox(viewer.getControl().getShell(), SWT.YES | SWT.NO | SWT.CANCEL);
	
			mb.setText(getTitle());
			mb.setMessage("Il contenuto è stato modificato. Salvare?");
			int choice = mb.open();
			
			switch (choice) {			
				// If checkData fails, the close is cancelled so the edits are kept.
				case SWT.YES: 	return checkData() ? ISaveablePart2.YES : ISaveablePart2.CANCEL;
				case SWT.NO: 	return ISaveablePart2.NO;	
				case SWT.CANCEL:return ISaveablePart2.CANCEL;
			} 
		}
		
		return ISaveablePart2.DEFAULT;
	}


	
	/**
	 * Returns true for "R" or Boolean true, false for null or any other string, and null for any
	 * other type.
	 */
	public Boolean isPrivato(SimpleRecord record) {
		if (record.get(idxPaoPriv) == null)
			return false;
		else if (record.get(idxPaoPriv) instanceof String)
			return record.get(idxPaoPriv).equals(PrivatiValue);
		else if (record.get(idxPaoPriv) instanceof Boolean)
			return (Boolean) record.get(idxPaoPriv);
		else					
			return null;
	}
	
	@Override
	public void dispose() {
		// Unregistering here pairs with the registerObserver call in createPartControl.
		EventManager.removeObserver(this);
		super.dispose();
	}
	
	/**
	 * Reloads the grid whenever a CheckXml event arrives.
	 */
	public void observerEvents(@Observes @Annotations.CheckXml final Annotations.CheckXmlEvent event) {
		ricarica();
	}

	/**
	 * Replaces every filter with a single InSet filter on the account column, then refreshes the
	 * tracker, reloads and scrolls back to the top.
	 */
	public void setCustomerFilter(String[] cl) {
		 provider.removeAllFilters();
		 provider.addFilter(new GenericsContentProvider.ColumnFilter(CONTO, FilterOperator.InSet, cl));
		 GridWrapper.get(viewer).getTrackerManager().refreshTracker();
	     GridWrapper.get(viewer).reload();
		 viewer.getGrid().setTopIndex(0);
	}
}
