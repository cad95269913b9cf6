/*
 * Shows customer records in an editable grid of electronic-invoicing settings and writes the
 * user's edits back through one shared content provider. createPartControl adds the columns in a
 * fixed order, stores each column's position in the static idx fields, and attaches a label
 * provider and an editor to each column. Several editors change other columns of the same row when
 * one flag is toggled. A popup menu imports office codes and channel/PEC data for the selected
 * rows and opens a second view with additional data. The toolbar reloads, marks rows deleted, or
 * saves: the save validates with checkData, persists, reloads and, if anything had changed, fires
 * gcecEvent.
 */
package it.smi.adex.cantieri.views.mapping.customerextens;

import it.smi.adex.Images;
import it.smi.adex.cantieri.utils.YardEnvironment;
import it.smi.adex.contentproviders.generics.GenericsContentProvider;
import it.smi.adex.data.ColumnMetadata;
import it.smi.adex.data.DataType;
import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.utils.Annotations;
import it.smi.adex.utils.ChannelFindingUtils;
import it.smi.adex.utils.UIUtils;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.adex.views.mapping.customerextens.CustomerExtensionAdditionalData;
import it.smi.adex.widgets.GridWrapper;
import it.smi.adex.widgets.QueryColumnTracker;
import it.smi.ldap.IPABean;
import it.smi.ldap.OpenData;
import it.smi.palmax.connection.ConnectionFactory;
import it.smi.palmax.enums.FilterOperator;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import javax.event.Event;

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
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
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

@SuppressWarnings("restriction")
public class CustomerExtensionViewCantieri extends ViewPart implements ISaveablePart2  {

	/**
	 * Column key of the customer code. setCustomerFilter also uses it as the column it filters on.
	 */
	private static final String CONTO = "CONTCP";
	public static final String CODICE_ISO = "CISOCA";
	public static final String ID = "it.smi.adex.cantieri.v.CustomerExtensionCantieri";
	public static final String DEFAULT_TAG_COMMENTI = "Commenti";

	/**
	 * This key names the read-only "Compilato" column. menuShown and openAdditionalData read it by
	 * name, so it must stay equal to the field name given to that column.
	 */
	static final String FOUND_FTPAE = "FOUND";

	private static final String ESCLUDI_SPLIT_PAYMENT = "Escludi Split\rPayment - PA";
	/**
	 * Stored String value that the split column's getValue reads as checked. Other String values
	 * read as unchecked.
	 */
	static final String NoSplit = "Y";
	private static final String NoSplitField = "NOSPPA";

	private static final String COMMENTI_TAG_SPECIFICI = "Commenti su\rtag specifici";
	static final String ATTIVO = "ATTIVO";
	/**
	 * Stored String value that the comment-tag column's getValue reads as checked.
	 */
	static final String CommentiTagSpecifici = "S";
	private static final String CommentiTagSpecificiField = "COMTAG";

	private static final String TIPO_DATO_COMMENTI = "Tipo dato\rper commenti";
	private static final String TipoDatoCommentiField = "COMTPDATO";

	/**
	 * Stored String value that isPrivato reads as a private subject.
	 */
	public static final String PrivatiValue = "R";

	/**
	 * The same instance is set as the viewer's content provider at the end of createPartControl.
	 * Later methods cast viewer.getContentProvider() back to this type, so they all work on this
	 * one object and its modified, inserted and deleted sets.
	 */
	CustomerExtensionProviderCantieri provider = new CustomerExtensionProviderCantieri();
	private static final Logger log = Logger.getLogger(CustomerExtensionViewCantieri.class);
	/**
	 * Stored String value that the exclusion column's getValue reads as checked.
	 */
	public static final String EsclusoFEValue = "S";
	/**
	 * Set by the office-code import when a selected row gets no lookup result. It is cleared
	 * before the warning dialog and in the error path, so the next import starts from false.
	 */
	private boolean mess=false;
	private GridTableViewer viewer;

	/**
	 * Read from settings once, in createPartControl. It decides whether clearing the exclusion
	 * flag also clears the private flag.
	 */
	protected boolean isB2BActive;
	/**
	 * The column positions are static, so every instance of the view shares them. Each
	 * createPartControl call rewrites them, and all editors, validators and menu handlers read
	 * them whenever they run.
	 */
	static int idxConto;
	static int idxCodFisc;
	static int idxEsclusoFE;
	static int idxPaoPriv;
	static int idxIpa;
	static int idxMail;
	static int idxDTIPA;
	static int idxSplit;
	static int idxTagCom;
	static int idxTipoComm;

	/**
	 * Fired only by SaveAction, and only when the provider was dirty before the save.
	 */
	private final Event<Annotations.GenericCustomerExtensionChangeEvent> gcecEvent = new Event<Annotations.GenericCustomerExtensionChangeEvent>(Annotations.GenericCustomerExtensionChange.class);

	@Override
	public void createPartControl(Composite parent) {

		// The layout comes from the XWT description tied to this class. It must contain a Grid
		// named "table", or the viewer is built on null.
		Control context = UIUtils.createWidgetFromXWT(parent, this.getClass());
		Grid table = (Grid)XWT.findElementByName(context, "table");

		viewer = new GridTableViewer(table);

		// Columns are appended to M in call order. A record's values are read by the index of
		// their column, so each idx field must equal the position of its M.add.
		Metadata M = provider.getMetadata();
		GridWrapper gw = new GridWrapper(viewer, M);

		isB2BActive = SettingsUtils.getInstance().isPrivatiCantieriEnabled();

		// idxCol is incremented before each column, which gives: CONTCP 0, DSCOCP 1, CISOCA 2,
		// PIVACA 3, CDFICA 4, FOUND 5, ESCLUSOFE 6, PAOPRIV 7, CODIPA 8, MAILPEC 9, DTIPA 10,
		// NOSPPA 11, COMTAG 12, COMTPDATO 13, DATI_AGG 14, ATTIVO 15. Inserting a column moves
		// every later index by one.
		int idxCol = 0;
		idxConto = idxCol;
		M.add(new ColumnMetadata("Codice cliente", CONTO, DataType.STRING, false, true, null, false, false, 110));
		gw.setLabelProvider(CONTO, new GridCellLabelProvider(idxConto,provider,M.get(idxConto)));

		idxCol++;
		M.add(new ColumnMetadata("Descrizione cliente", "DSCOCP", DataType.STRING, false, true, null, false, false, 250));
		gw.setLabelProvider("DSCOCP", new GridCellLabelProvider(idxCol,provider,M.get(idxCol)));

		idxCol++;
		M.add(new ColumnMetadata("Codice\rISO", CODICE_ISO, DataType.STRING, false, true, null, false, false, 50));
		gw.setLabelProvider(CODICE_ISO, new GridCellLabelProvider(idxCol,provider,M.get(idxCol)));

		idxCol++;
		M.add(new ColumnMetadata("Partita IVA\rcliente", "PIVACA", DataType.STRING, false, true, null, false, false, 150));
		gw.setLabelProvider("PIVACA", new GridCellLabelProvider(idxCol,provider,M.get(idxCol)));

		idxCol++;
		idxCodFisc = idxCol;
		M.add(new ColumnMetadata("Codice fiscale\rcliente", "CDFICA", DataType.STRING, false, true, null, false, false, 180));
		gw.setLabelProvider("CDFICA", new GridCellLabelProvider(idxCol, provider,M.get(idxCol)));

		idxCol++;
		M.add(new ColumnMetadata("Compilato", "FOUND", DataType.BOOL, false, true, null, false, false, 80));
		// The "Compilato" box cannot be toggled: canEdit returns false and setValue only repaints
		// the row.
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
		gw.setLabelProvider(FOUND_FTPAE, new GridCellCheckProvider(idxCol, provider,M.get(idxCol)));

		idxCol++;
		idxEsclusoFE = idxCol;
		M.add(new ColumnMetadata("Escludi da \rFT Elettronica", "ESCLUSOFE", DataType.BOOL, true, true, Boolean.FALSE, false, false, 85));
		gw.setLabelProvider("ESCLUSOFE", new GridCellCheckProvider(idxCol, provider,M.get(idxCol)));
		gw.setEditor("ESCLUSOFE", new CheckEditingSupport(viewer) {
			// Accepts the three stored forms: null reads as false, a String is true only if it
			// equals EsclusoFEValue, and a Boolean is returned as is. Any other type gives null.
			@Override
			protected Object getValue(Object element) {

				Assert.isTrue(element instanceof SimpleRecord);
				SimpleRecord record = (SimpleRecord)element;
				if(record.get(idxEsclusoFE) == null)
					return false;
				if(record.get(idxEsclusoFE) instanceof String){
					return ((String)record.get(idxEsclusoFE)).equals(EsclusoFEValue);
				}
				else if(record.get(idxEsclusoFE) instanceof Boolean){
					return record.get(idxEsclusoFE);
				}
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
				SimpleRecord record = (SimpleRecord)element;
				provider.setValue(idxEsclusoFE, record, value);

				if(!isB2BActive && !(Boolean)value){
					provider.setValue(idxPaoPriv, record, false);
				}

				if((Boolean)value)
					provider.setValue(idxIpa, record, "");

				if((Boolean)value)
					provider.setValue(idxPaoPriv, record, true);

				getViewer().update(element, null);
			}
		});

		// workField is true unless both the art. 55 and the private-subjects settings are on. The
		// private column receives its negation.
		boolean workField = !SettingsUtils.getInstance().isArt55CantieriEnabled() ||
				!SettingsUtils.getInstance().isPrivatiCantieriEnabled();

		// The private column defaults to true only when private subjects are enabled and art. 55
		// is not.
		Boolean defValue = SettingsUtils.getInstance().isPrivatiCantieriEnabled() &&
				!SettingsUtils.getInstance().isArt55CantieriEnabled();

		idxCol++;
		idxPaoPriv = idxCol;
		M.add(new ColumnMetadata("Soggetto\rprivato", "PAOPRIV", DataType.BOOL, !workField, true, defValue, false, false, 70));
		gw.setLabelProvider("PAOPRIV", new GridCellCheckProvider(idxCol, provider,M.get(idxCol)));
		gw.setEditor("PAOPRIV", new CheckEditingSupport(viewer) {
			@Override
			protected Object getValue(Object element) {
				Assert.isTrue(element instanceof SimpleRecord);
				SimpleRecord record = (SimpleRecord)element;
				return isPrivato(record);
			}
			@Override
			protected boolean canEdit(Object element) {
				return true;
			}

			@Override
			public void setValue(Object element, Object value) {
				Assert.isTrue(element instanceof SimpleRecord && value instanceof Boolean);
				SimpleRecord record = (SimpleRecord)element;
				if(record.getMetadata().get(idxPaoPriv).isEditable()){
					provider.setValue(idxPaoPriv, record, value);
					// Checking private also checks the split-payment exclusion. It fills a blank
					// office code from the ISO code: "IT" gives "0000000", an empty ISO gives "",
					// and any other code gives "XXXXXXX". The switch needs a non-null ISO code, or
					// it throws NullPointerException. Unchecking clears the exclusion flag.
					if((Boolean)record.get(idxPaoPriv)){
						provider.setValue(idxSplit, record, true);
						String ipa = (String)record.get(idxIpa);
						if(ipa == null || ipa.trim().isEmpty()){
							switch ((String)record.get(CODICE_ISO)) {
							case "IT": provider.setValue(idxIpa, record, "0000000"); break;
							case "" : provider.setValue(idxIpa, record, ""); break;
							default: provider.setValue(idxIpa, record, "XXXXXXX"); break;
							}
						}
					}
					else
						provider.setValue(idxEsclusoFE, record, false);
				}
				getViewer().update(element, null);
			}
		});


		idxCol++;
		idxIpa = idxCol;
		M.add(new ColumnMetadata("Codice\rufficio", "CODIPA", DataType.STRING, true, true, null, false, false, 100));
		gw.setLabelProvider("CODIPA", new GridCellLabelProvider(idxCol, provider,M.get(idxCol)));
		gw.setEditor("CODIPA", new EditingSupport(viewer) {
			// One text editor is created for the column and reused for every row. getCellEditor
			// sets its limit again on each edit.
			TextCellEditor tce = new TextCellEditor(viewer.getGrid(), SWT.NULL);
			@Override
			protected void setValue(Object element, Object value) {
				Assert.isTrue(element instanceof SimpleRecord && value instanceof String);
				String val = (String)value;
				provider.setValue(idxIpa, (SimpleRecord)element, val);
				getViewer().update(element, null);
			}
			@Override
			protected Object getValue(Object element) {
				Assert.isTrue(element instanceof SimpleRecord);
				SimpleRecord record = (SimpleRecord)element;
				return record.get(idxIpa);
			}
			@Override
			protected CellEditor getCellEditor(Object element) {
				SimpleRecord record = (SimpleRecord)element;
				// The office code may have 7 characters for private rows and 6 otherwise. The
				// private value must be a non-null Boolean here.
				if((Boolean)record.get(idxPaoPriv))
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

		idxCol++;
		idxMail = idxCol;
		// workField is reused with a new meaning: it is true when private subjects are disabled.
		// It is passed to the mail column's metadata.
		workField = !SettingsUtils.getInstance().isPrivatiCantieriEnabled();
		M.add(new ColumnMetadata("Mail\rPEC - privati", "MAILPEC", DataType.STRING, true, true, "", false, workField, 160));
		gw.setLabelProvider("MAILPEC", new GridCellLabelProvider(idxCol, provider,M.get(idxCol)));
		gw.setEditor("MAILPEC", new EditingSupport(viewer) {
			TextCellEditor tce = new TextCellEditor(viewer.getGrid(), SWT.NULL);
			@Override
			protected void setValue(Object element, Object value) {
				Assert.isTrue(element instanceof SimpleRecord && value instanceof String);
				String val = (String)value;
				provider.setValue(idxMail, (SimpleRecord)element, val);
				getViewer().update(element, null);
			}
			@Override
			protected Object getValue(Object element) {
				Assert.isTrue(element instanceof SimpleRecord);
				SimpleRecord record = (SimpleRecord)element;
				return record.get(idxMail);
			}
			@Override
			protected CellEditor getCellEditor(Object element) {
				((Text)tce.getControl()).setTextLimit(256);
				return tce;
			}
			@Override
			protected boolean canEdit(Object element) {
				// The mail can be edited only on rows flagged private.
				Assert.isTrue(element instanceof SimpleRecord);
				SimpleRecord record = (SimpleRecord)element;
				return (Boolean)record.get(idxPaoPriv);
			}
		});

		idxCol++;
		idxDTIPA = idxCol;
		M.add(new ColumnMetadata("Data avvio\rservizio", "DTIPA", DataType.DATE, true, true, null, false, false, 80));
		gw.setLabelProvider("DTIPA", new GridCellLabelProvider(idxCol, provider,M.get(idxCol)));
		gw.setEditor("DTIPA", new EditingSupport(viewer) {
			TextCellEditor tce = new TextCellEditor(viewer.getGrid(), SWT.NULL);

			@Override
			protected void setValue(Object element, Object value) {
				// A Date is turned into a yyyyMMdd string using the locale of the current
				// connection profile. An empty string is stored as null, and any other string is
				// stored unchanged.
				Assert.isTrue(element instanceof SimpleRecord && value instanceof String);
				String val = null;
				if(value instanceof Date){
					DateFormatter dateFormatter = new DateFormatter(
							"yyyyMMdd", ConnectionFactory.getInstance().getCurrentISeriesConnection().getProfile().getLocale());
					dateFormatter.setValue((Date)value);
					val = dateFormatter.getEditString();
				}
				else{
					if(((String)value).equals(""))
						val = null;
					else
						val = (String)value;
				}
				provider.setValue(idxDTIPA, (SimpleRecord)element, val);
				getViewer().update(element, null);
			}

			@Override
			protected Object getValue(Object element) {
				Assert.isTrue(element instanceof SimpleRecord);
				SimpleRecord record = (SimpleRecord)element;
				if(record.get(idxDTIPA) == null)
					return "";
				if(record.get(idxDTIPA) instanceof String){
					return record.get(idxDTIPA);
				}
				else if(record.get(idxDTIPA) instanceof Date){

					return QueryColumnTracker.localeDateFormat8.format(record.get(idxDTIPA));

				}
				else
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

		defValue = SettingsUtils.getInstance().isPrivatiCantieriEnabled() &&
				!SettingsUtils.getInstance().isArt55CantieriEnabled();
		idxCol++;
		idxSplit = idxCol;
		M.add(new ColumnMetadata(ESCLUDI_SPLIT_PAYMENT, NoSplitField, DataType.BOOL, true, true, null, false, false, 150));
		gw.setLabelProvider(NoSplitField, new GridCellCheckProvider(idxCol, provider,M.get(idxCol)));
		gw.setEditor(NoSplitField, new CheckEditingSupport(viewer) {
			@Override
			public void setValue(Object element, Object value) {
				Assert.isTrue(element instanceof SimpleRecord && value instanceof Boolean);
				provider.setValue(idxSplit, (SimpleRecord)element, value);
				getViewer().update(element, null);
			}
			@Override
			protected Object getValue(Object element) {
				Assert.isTrue(element instanceof SimpleRecord);
				SimpleRecord record = (SimpleRecord)element;
				if(record.get(idxSplit) == null)
					return false;
				if(record.get(idxSplit) instanceof String){
					return ((String)record.get(idxSplit)).equals(NoSplit);
				}
				else if(record.get(idxSplit) instanceof Boolean){
					return record.get(idxSplit);
				}
				else
					return null;
			}
			@Override
			protected boolean canEdit(Object element) {
				return true;
			}
		});


		idxCol++;
		idxTagCom = idxCol;
		M.add(new ColumnMetadata(COMMENTI_TAG_SPECIFICI, CommentiTagSpecificiField, DataType.BOOL, true, true, null, false, false, 120));
		gw.setLabelProvider(CommentiTagSpecificiField, new GridCellCheckProvider(idxCol, provider,M.get(idxCol)));
		gw.setEditor(CommentiTagSpecificiField, new CheckEditingSupport(viewer) {
			@Override
			public void setValue(Object element, Object value) {
				Assert.isTrue(element instanceof SimpleRecord && value instanceof Boolean);
				SimpleRecord record = (SimpleRecord)element;
				provider.setValue(idxTagCom, record, value);
				if((Boolean)value){
					if(((String)record.get(idxTipoComm)).trim().isEmpty())
						record.set(TipoDatoCommentiField, DEFAULT_TAG_COMMENTI);
				}
				else{
					if(!((String)record.get(idxTipoComm)).trim().isEmpty())
						record.set(TipoDatoCommentiField, "");
				}
				getViewer().update(element, null);
			}
			@Override
			protected Object getValue(Object element) {

				Assert.isTrue(element instanceof SimpleRecord);
				SimpleRecord record = (SimpleRecord)element;
				if(record.get(idxTagCom) == null)
					return false;
				if(record.get(idxTagCom) instanceof String){
					return ((String)record.get(idxTagCom)).equals(CommentiTagSpecifici);
				}
				else if(record.get(idxTagCom) instanceof Boolean){
					return record.get(idxTagCom);
				}
				else
					return null;
			}

			@Override
			protected boolean canEdit(Object element) {

				return true;
			}
		});

		idxCol++;
		idxTipoComm = idxCol;
		M.add(new ColumnMetadata(TIPO_DATO_COMMENTI, TipoDatoCommentiField, DataType.STRING, true, true, null, false, false, 110));
		gw.setLabelProvider(TipoDatoCommentiField, new GridCellLabelProvider(idxCol, provider,M.get(idxCol)));
		gw.setEditor(TipoDatoCommentiField, new EditingSupport(viewer) {
			TextCellEditor tce = new TextCellEditor(viewer.getGrid(), SWT.NULL);
			@Override
			protected void setValue(Object element, Object value) {
				Assert.isTrue(element instanceof SimpleRecord && value instanceof String);
				String val = (String)value;
				provider.setValue(idxTipoComm, (SimpleRecord)element, val);
				getViewer().update(element, null);
			}
			@Override
			protected Object getValue(Object element) {
				Assert.isTrue(element instanceof SimpleRecord);
				SimpleRecord record = (SimpleRecord)element;
				return record.get(idxTipoComm);
			}
			@Override
			protected CellEditor getCellEditor(Object element) {
				((Text)tce.getControl()).setTextLimit(10);
				return tce;
			}
			@Override
			protected boolean canEdit(Object element) {
				// The comment type can be edited only while the tag flag of the row is checked.
				Assert.isTrue(element instanceof SimpleRecord);
				SimpleRecord record = (SimpleRecord)element;
				return (Boolean)record.get(idxTagCom);
			}
		});

		idxCol++;
		M.add(new ColumnMetadata("Presenza dati\raggiuntivi - privati", "DATI_AGG", DataType.BOOL, false, true, Boolean.FALSE, false, false, 120));
		gw.setLabelProvider("DATI_AGG", new GridCellCheckProvider(idxCol, provider,M.get(idxCol)));
		// DATI_AGG and ATTIVO only repaint in setValue, so a click on their boxes never changes
		// the stored value.
		gw.setEditor("DATI_AGG", new CheckEditingSupport(viewer) {
			@Override
			public void setValue(Object element, Object value) {
				viewer.update(element, null);
			}
		});

		idxCol++;
		M.add(new ColumnMetadata("Attivo", ATTIVO, DataType.BOOL, false, true, Boolean.FALSE, false, false, 70));
		gw.setLabelProvider(ATTIVO, new GridCellCheckProvider(idxCol, provider,M.get(idxCol)));
		gw.setEditor(ATTIVO, new CheckEditingSupport(viewer) {
			@Override
			public void setValue(Object element, Object value) {
				viewer.update(element, null);
			}
		});

		viewer.setContentProvider(provider);
		// On each selection change, the additional-data view is refreshed only if it is already
		// open. findView returns null otherwise, so selecting rows never opens it.
		viewer.addSelectionChangedListener(new ISelectionChangedListener() {

			@Override
			public void selectionChanged(SelectionChangedEvent e) {
				IViewPart customerExtensionAdditionalData = PlatformUI.getWorkbench().getActiveWorkbenchWindow()
						.getActivePage().findView("it.smi.adex.v.CustomerExtensionAdditionalData");
				if (customerExtensionAdditionalData != null) {
					openAdditionalData(true);
				}
			}
		});
		Menu menuPopup = new Menu(viewer.getControl());
		viewer.getControl().setMenu(menuPopup);
		final MenuItem popupIPA = new MenuItem(menuPopup, SWT.NONE);
		popupIPA.setText("Importa codici ufficio PA");
		popupIPA.setImage(Images.get("icons/14086.restart_task.gif"));
		// Two passes over the selection. The first collects the non-empty fiscal codes and sends
		// them in a single lookup, which returns a map keyed by fiscal code. The second writes
		// each match into its row. A row whose fiscal code is empty was never sent, so it finds no
		// match and sets mess.
		popupIPA.addSelectionListener(new SelectionListener(){

			@Override
			public void widgetSelected(SelectionEvent e) {
				try{
					IStructuredSelection ss = (IStructuredSelection)(viewer.getSelection());
					List<String> listaCDCF = new ArrayList<>();
					Object[] objs = ss.toArray();
					for(Object o: objs){
						// The fiscal code must be a non-null String; a null value throws here and
						// goes to the catch below.
						String cdcf = (String) ((SimpleRecord)o).get(idxCodFisc);
						if(!cdcf.equals("")){
							listaCDCF.add(cdcf);
							log.info(cdcf);
						}
					}
					HashMap<String, IPABean> ipas = new HashMap<>();
					ipas = OpenData.findInformation(listaCDCF);
					log.info("ipa reperiti n.: "+ipas.size());
					for(Object o: objs){
						String cdcf = (String) ((SimpleRecord)o).get(idxCodFisc);
						IPABean ipa = ipas.get(cdcf);
						if(ipa != null){
							log.info("Riferimenti ipa: "+ipa.getCodiceUnivoco()+" - "+ipa.getDataAvvioSFE());
							if(ipa != null ){
								provider.setValue(idxIpa, (SimpleRecord)o, ipa.getCodiceUnivoco());
								if(ipa.getDataAvvioSFE() != null && !ipa.getDataAvvioSFE().equals("")){
									String data = ipa.getDataAvvioSFE();
									String[] dateFormatter = new String[0];
									// A start date with dashes is split and reversed, so A-B-C is
									// stored as C/B/A. A value without dashes stores "". A value
									// with dashes but fewer than three parts throws and is
									// reported by the catch.
									if(data.contains("-"))
										dateFormatter = data.split("-");
									if(dateFormatter.length != 0)
										provider.setValue(idxDTIPA, (SimpleRecord)o, dateFormatter[2]+"/"+dateFormatter[1]+"/"+dateFormatter[0]);
									else
										provider.setValue(idxDTIPA, (SimpleRecord)o, "");
								}
								// An imported office code makes the row a non-private subject and
								// clears its split-payment exclusion.
								provider.setValue(idxPaoPriv, (SimpleRecord)o, false);
								provider.setValue(idxSplit, (SimpleRecord)o, false);
								viewer.update(o, null);
							}
						}else{
							mess = true;
						}
					}
					viewer.update(objs, null);
					if(mess){
						mess=false;
						MessageBox mb = new MessageBox(viewer.getGrid().getShell(), SWT.ICON_ERROR | SWT.OK);
						mb.setText("Attenzione!");
						mb.setMessage("Non è stato possibile reperire alcuni codici ipa con la relativa data."+
								"\nRicercarli nel sito www.indicepa.gov.it -> Ricerca avanzata -> Per codice fiscale. ");
						mb.open();
					}
				}
				catch(Exception ex){
					ex.printStackTrace();
					mess=false;
					log.error("Errore importazione codici ufficio", ex);
					MessageBox mb = new MessageBox(viewer.getGrid().getShell(), SWT.ICON_ERROR | SWT.OK);
					mb.setText("Attenzione!");
					mb.setMessage("Errore durante l'importazione dei codici ufficio: "+ex.getMessage()+
							"\nAlcune righe potrebbero essere state aggiornate solo in parte.");
					mb.open();
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
		MenuItem popupImportaMailPEC = null;
		if(SettingsUtils.getInstance().isPrivatiCantieriEnabled()){
			popupImportaMailPEC = new MenuItem(menuPopup, SWT.NONE);
			popupImportaMailPEC.setText("Importa Canale/PEC B2B");
			popupImportaMailPEC.setImage(Images.get("icons/14086.restart_task.gif"));
			popupImportaMailPEC.addSelectionListener(new SelectionListener() {

				@Override
				public void widgetSelected(SelectionEvent e) {
					try{
						boolean aggiornato = false;

						IStructuredSelection ss = (IStructuredSelection)(viewer.getSelection());
						Object[] objs = ss.toArray();
						if(objs.length>0){
							try{
								// A single finder, opened for the current company, is used for all
								// selected customer codes and closed by try-with-resources. The
								// grid reloads only if found() reports at least one result.
								// Exceptions are only printed.
								try(ChannelFindingUtils cf = new ChannelFindingUtils(YardEnvironment.getAzienda())){
							          for(Object o: objs){
							        	  	SimpleRecord record = (SimpleRecord) o;
							        	  	String conto = (String) record.get(idxConto);
							        	  	cf.getChannelOrPEC(conto);
							        	  }
							          aggiornato = cf.found();
							       }
							}
							catch(Exception ex){
								ex.printStackTrace();
							}
							if(aggiornato)
								ricarica();
						}
					}
					catch(Exception ex){
						ex.printStackTrace();
					}
				}

				@Override
				public void widgetDefaultSelected(SelectionEvent e) {
				}
			});
		}
		MenuItem popupDatiAggiuntivi = null;
		if(SettingsUtils.getInstance().isPrivatiCantieriEnabled()){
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

		final MenuItem popupDatiAggiuntiviFinal = popupDatiAggiuntivi;
		final MenuItem popupImportaMailPECFinal = popupImportaMailPEC;
		menuPopup.addMenuListener(new MenuListener() {

			// Decides which items to enable from the selected rows. A row not yet compiled enables
			// both imports. A compiled private row enables additional data and the channel/PEC
			// import. A compiled non-private row enables the office-code import. The loop stops
			// once both imports are enabled, so later rows are not examined. For example, with a
			// non-compiled row followed by a compiled private row, additional data stays disabled.
			@Override
			public void menuShown(MenuEvent e) {
				boolean datiAggiuntiviEnabled = false;
				boolean importaMailPEC = false;
				boolean importaDatiUfficio = false;
				boolean privati;
				IStructuredSelection ss = (IStructuredSelection)(viewer.getSelection());
				Object[] objs = ss.toArray();
				if (objs.length != 0){
					SimpleRecord recordSelezionato = ((SimpleRecord)objs[0]);
					privati = (Boolean)recordSelezionato.get(idxPaoPriv);
					for (Object o: objs){
						SimpleRecord record = (SimpleRecord) o;
						if(!(Boolean) record.get(FOUND_FTPAE)){
							importaMailPEC=true;
							importaDatiUfficio=true;
						}else{
							privati = (Boolean)record.get(idxPaoPriv);
							if(privati){
								datiAggiuntiviEnabled=true;
								importaMailPEC=true;
							} else{
								importaDatiUfficio=true;
							}
						}
						if(importaMailPEC && importaDatiUfficio)
							break;
					}
				}
				// These items are null when private subjects are disabled, so they are skipped.
				if(popupDatiAggiuntiviFinal!= null)
					popupDatiAggiuntiviFinal.setEnabled(datiAggiuntiviEnabled);
				if(popupIPA!= null)
					popupIPA.setEnabled(importaDatiUfficio);
				if(popupImportaMailPECFinal!= null)
					popupImportaMailPECFinal.setEnabled(importaMailPEC);
			}

			@Override
			public void menuHidden(MenuEvent e) {

			}
		});
		Action reload = new ReloadAction();
		getViewSite().getActionBars().getToolBarManager().add(reload);
		Action delete = new DeleteAction();
		getViewSite().getActionBars().getToolBarManager().add(delete);
		getViewSite().getActionBars().getToolBarManager().add(new Separator());
		Action save = new SaveAction();
		getViewSite().getActionBars().getToolBarManager().add(save);
		// The grid is configured and its tracker opened before the first load. ricarica then fills
		// the grid and selects row 0.
		gw.apply("");
		gw.getTrackerManager().setOpen(true);
		ricarica();
	}

	@Override
	public void setFocus() {

	}

	/**
	 * With no selection, the view opens read-only for an empty customer code. Otherwise the first
	 * selected row drives it: it is editable only if that row is private and compiled.
	 * reload=false shows and activates the view; reload=true uses VIEW_CREATE. A PartInitException
	 * is only printed.
	 */
	private void openAdditionalData(boolean reload){
		try {
			String codcli;
			boolean solaVisualizzazione;
			IStructuredSelection ss = (IStructuredSelection)(viewer.getSelection());
			Object[] objs = ss.toArray();
			if (objs.length == 0){
				codcli = "";
				solaVisualizzazione=true;
			}
			else {
				boolean privati;
				boolean presente;
				SimpleRecord recordSelezionato = ((SimpleRecord)objs[0]);
				privati = (Boolean)recordSelezionato.get(idxPaoPriv);
				codcli = (String)recordSelezionato.get(idxConto);
				presente =  (Boolean)recordSelezionato.get(FOUND_FTPAE);
				solaVisualizzazione = !privati || !presente;
			}
			CustomerExtensionAdditionalData datiAggiuntiviView = null;
			if(!reload)
				datiAggiuntiviView = (CustomerExtensionAdditionalData) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
				.showView("it.smi.adex.v.CustomerExtensionAdditionalData");
			else
				datiAggiuntiviView = (CustomerExtensionAdditionalData) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
				.showView("it.smi.adex.v.CustomerExtensionAdditionalData", null, IWorkbenchPage.VIEW_CREATE);

			datiAggiuntiviView.setInput(YardEnvironment.getAzienda(), codcli, solaVisualizzazione);
		} catch (PartInitException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Renders text cells and skips the provider's fake records. DATE columns show a String value
	 * as stored and format any other non-null value. Column 0 also shows the row state: the pencil
	 * for touched rows, else the cross for deleted rows, else no icon. touched is checked first.
	 */
	private static class GridCellLabelProvider extends CellLabelProvider {
		protected final int position;
		protected final CustomerExtensionProviderCantieri provider;
		protected final ColumnMetadata metadata;
		public GridCellLabelProvider(int position, CustomerExtensionProviderCantieri provider, ColumnMetadata metadata) {
			this.position=position;
			this.provider=provider;
			this.metadata=metadata;
		}

		@Override
		public void update(ViewerCell cell) {
			if(cell.getElement() instanceof SimpleRecord) {

				if(provider.isFakeRecord((SimpleRecord)cell.getElement())) return;
				Object elem = ((SimpleRecord)cell.getElement()).get(position);

				if(metadata.getDataType() == DataType.DATE){
					if(elem != null && elem instanceof String && elem != "")
						cell.setText(elem.toString());
					else
						cell.setText(elem!=null?QueryColumnTracker.localeDateFormat8.format(elem):"");
				}
				else
					cell.setText(elem!=null?elem.toString():"");
				if(position==0 && position == 0){
					if(provider.isTouched((SimpleRecord)cell.getElement())) {
						cell.setImage(Images.get("icons/pencil.png"));
					} else
						if(provider.isDeleted((SimpleRecord)cell.getElement())) {
							cell.setImage(Images.get("icons/cross.png"));
						} else {
							cell.setImage(null);
						}

				}

			}
		}

	}

	/**
	 * Sets the check state from the stored value, which must be a Boolean. A stored String or null
	 * would fail the cast or unboxing here. The metadata argument is not kept.
	 */
	private static class GridCellCheckProvider extends CellLabelProvider{
		protected final int position;
		protected final CustomerExtensionProviderCantieri provider;

		public GridCellCheckProvider(int position, CustomerExtensionProviderCantieri provider, ColumnMetadata metadata) {
			this.position=position;
			this.provider=provider;
		}
		@Override
		public void update(ViewerCell cell) {

			if(cell.getElement() instanceof SimpleRecord) {

				if(provider.isFakeRecord((SimpleRecord)cell.getElement())) return;
				Object elem = ((SimpleRecord)cell.getElement()).get(position);
				((GridItem)cell.getItem()).setChecked(cell.getColumnIndex(), (Boolean)elem);


			}
		}

	}

	/**
	 * Validates the modified records first, then the inserted ones. It stops at the first failing
	 * record, whose message has already been shown in the one reused dialog. Deleted records are
	 * not checked.
	 */
	private boolean checkData(){
		MessageBox mb = new MessageBox(Display.getCurrent().getActiveShell(), SWT.ICON_ERROR | SWT.OK);
		CustomerExtensionProviderCantieri provider = (CustomerExtensionProviderCantieri)viewer.getContentProvider();
		HashSet<SimpleRecord> modified = provider.getModified();
		if(!modified.isEmpty()){
			for(SimpleRecord item:modified){
				if(!checkRecordData(mb, item, false)) return false;
			}
		}
		HashSet<SimpleRecord> inserted = provider.getInserted();
		if(!inserted.isEmpty()){
			for(SimpleRecord item:inserted){
				if(!checkRecordData(mb, item, true)) return false;
			}
		}
		return true;

	}

	private boolean isAtLeastOneRecordChanged()
	{
		CustomerExtensionProviderCantieri provider = (CustomerExtensionProviderCantieri)viewer.getContentProvider();
		return provider.isDirty();
	}

	/**
	 * Excluded rows pass at once. Otherwise the check fails if the tag flag is on with a blank
	 * comment type, or if the row is private with both office code and mail blank. The flags must
	 * be Boolean and the strings non-null.
	 */
	public boolean checkRecordData(MessageBox mb, SimpleRecord item, boolean insert) {
		if((Boolean)item.get(idxEsclusoFE))
			return true;

		if( (Boolean)item.get(idxTagCom) &&
				((String)item.get(idxTipoComm)).trim().isEmpty() ){
			mb.setText(getTitle());
			mb.setMessage("Il campo tipo dato per commenti è obbligatorio");
			mb.open();
			return false;
		}

		boolean privati = (Boolean)item.get(idxPaoPriv);
		if(privati){
			String codiceUfficio = ((String)item.get(idxIpa)).trim();
			String mailPEC = ((String)item.get(idxMail)).trim();
			if(codiceUfficio.isEmpty() &&
					mailPEC.isEmpty()){
				mb.setText(getTitle());
				mb.setMessage("Specificare codice ufficio e/o mail PEC");
				mb.open();
				return false;
			}
		}

		return true;

	}

	/**
	 * Reloads the grid, selects row 0, and refreshes the additional-data view if it is open, so
	 * that view follows the new first row.
	 */
	private void ricarica(){
		GridWrapper.get(viewer).reload();
		viewer.getGrid().setSelection(0);

		IViewPart customerExtensionAdditionalData =
				PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
				.findView("it.smi.adex.v.CustomerExtensionAdditionalData");
		if(customerExtensionAdditionalData != null){
			openAdditionalData(true);
		}
	}

	private class SaveAction extends Action{
		public SaveAction() {
			setText("Salva");
			setToolTipText("Salva");
			setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_ETOOL_SAVE_EDIT));
		}
		@Override
		public void run() {
			viewer.getControl().forceFocus();
			if(checkData()){
				boolean atLeastOneRecordChanged = isAtLeastOneRecordChanged();
				doSave(null);				
				ricarica();
				if(atLeastOneRecordChanged)
				{
					Annotations.GenericCustomerExtensionChangeEvent change = new Annotations.GenericCustomerExtensionChangeEvent();
					gcecEvent.fire(change);
				}
			}
		}
	}

	private class ReloadAction extends Action{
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

	private class DeleteAction extends Action{
		public DeleteAction() {
			setText("Elimina");
			setToolTipText("Elimina");
			setImageDescriptor(Images.getDescriptor("icons/trash.gif"));
		}
		/**
		 * Rows are only marked in the provider's deleted set. They stay in the grid with the cross
		 * icon until a save persists them.
		 */
		@Override
		public void run() {
			viewer.getControl().forceFocus();

			IStructuredSelection ss = (IStructuredSelection)(viewer.getSelection());
			Object[] objs = ss.toArray();
			for (Object o: objs){
				delete((SimpleRecord) o);
			}
			viewer.update(objs, null);

		}
	}

	@Override
	public void doSave(IProgressMonitor monitor) {
		// Writes everything through the provider. The monitor is not used; SaveAction passes null.
		CustomerExtensionProviderCantieri cp = (CustomerExtensionProviderCantieri)viewer.getContentProvider();
		cp.persist();
	}

	private void delete(SimpleRecord record) {
		CustomerExtensionProviderCantieri cp = (CustomerExtensionProviderCantieri)viewer.getContentProvider();
		cp.addDeleted(record);
	}

	@Override
	public void doSaveAs() {

	}

	@Override
	public boolean isDirty() {

		// Delegates to the provider so that the workbench close prompt sees unsaved edits.
		return ((CustomerExtensionProviderCantieri)viewer.getContentProvider()).isDirty();
	}

	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}

	@Override
	public boolean isSaveOnCloseNeeded() {
		return true;
	}

	@Override
	public int promptToSaveOnClose() {
		// When the provider is not dirty, no dialog appears and DEFAULT is returned.
		CustomerExtensionProviderCantieri cp = (CustomerExtensionProviderCantieri)viewer.getContentProvider();
		if(cp.isDirty()){
			MessageBox mb = new MessageBox(viewer.getControl().getShell(), SWT.YES | SWT.NO | SWT.CANCEL);
			mb.setText(getTitle());
			mb.setMessage("Il contenuto è stato modificato. Salvare?");
			switch(mb.open()) {
			// If checkData fails, the close is cancelled so the edits are kept.
			case SWT.YES:
				return checkData() ? ISaveablePart2.YES : ISaveablePart2.CANCEL;
			case SWT.NO:
				return ISaveablePart2.NO;
			case SWT.CANCEL:
				return ISaveablePart2.CANCEL;
			default:
				return ISaveablePart2.DEFAULT;
			}
		} else {
			return ISaveablePart2.DEFAULT;
		}
	}

	/**
	 * Same three forms as the other flags: null is false, a String is true only for PrivatiValue,
	 * and a Boolean is returned unchanged. Any other type gives null.
	 */
	public Boolean isPrivato(SimpleRecord record){
		if(record.get(idxPaoPriv) == null)
			return false;
		if(record.get(idxPaoPriv) instanceof String)
			return ((String)record.get(idxPaoPriv)).equals(PrivatiValue);
		else if(record.get(idxPaoPriv) instanceof Boolean)
			return (Boolean)record.get(idxPaoPriv);
		else
			return null;
	}

	/**
	 * Replaces every existing filter with a single InSet filter on the customer code. It then
	 * refreshes the tracker, reloads and scrolls to the top. Unlike ricarica, it does not select a
	 * row.
	 */
	public void setCustomerFilter(String []cl)
	{
		provider.removeAllFilters();
		provider.addFilter(new GenericsContentProvider.ColumnFilter(CONTO, FilterOperator.InSet, cl));
		GridWrapper.get(viewer).getTrackerManager().refreshTracker();
		GridWrapper.get(viewer).reload();
		viewer.getGrid().setTopIndex(0);
	}

}
