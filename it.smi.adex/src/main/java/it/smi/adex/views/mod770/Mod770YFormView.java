/*
 * Shows and edits one row of table C770Y16F in an Eclipse view, with its fields on two scrolled
 * panels inside a tab folder. A caller sets the five key values with setValLoadData, then loadData
 * reads the row into an unmodifiable snapshot and fills the widgets, or blanks and disables the
 * form when no row matches. Saving first validates the widgets and copies them into a working map.
 * It then issues a single UPDATE if that map differs from the snapshot, reloads, and refreshes an
 * open list view. The workbench's save-on-close prompt uses the same dirty comparison, which reads
 * the widgets each time it runs.
 */
package it.smi.adex.views.mod770;

import it.smi.adex.Images;
import it.smi.adex.utils.UIUtils;
import it.smi.adex.utils.mod770.Mod770Utils;
import it.smi.palmax.connection.ConnectionFactory;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;
import it.smi.palmax.widgets.basic.DateChooserCombo;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.e4.xwt.XWT;
import org.eclipse.jface.action.Action;
import org.eclipse.nebula.widgets.formattedtext.BigDecimalFormatter;
import org.eclipse.nebula.widgets.formattedtext.DateFormatter;
import org.eclipse.nebula.widgets.formattedtext.FormattedText;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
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
import org.jooq.Record;
import org.jooq.SQLDialect;
import org.jooq.Select;
import org.jooq.Table;
import org.jooq.impl.Factory;

/**
 * Editor view for one row of C770Y16F, identified by anno, modello, tipo, prog and prog2.
 * originalValueMap holds the row as read. updatedValueMap holds the widget values, copied again on
 * each isDirty call. isDirty compares the two maps.
 */
public class Mod770YFormView extends ViewPart implements ISaveablePart2{ 
	
	public static String ID="it.smi.adex.v.Mod770YFormView";
	private Composite cmp;
	private Composite cmp_1;
	
	/**
	 * Column names of C770Y16F. Each one is used as a map key, a result-set column label and an
	 * UPDATE column, and most are also the XWT element names that loadWidgets looks up.
	 */
	public static final String CF_EVEN_ECCEZ="CFSIYY";
	public static final String EVEN_ECCEZ="EVECYY";
	public static final String COGNOME_PERCIPIENTE="CGDNYY";
	public static final String NOME_PERCIPIENTE="NOMPYY";
	public static final String SESSO="SESSYY";
	public static final String DATA_NASCITA="DTNAYY";
	public static final String CF_ESTERO="CDESYY";
	public static final String LOCALITA="LOCEYY";
	public static final String VIA="INDEYY";
	public static final String STATO="CDSEYY";
	public static final String CAUSALE="CAUSYY";
	public static final String AMMONTARE="TOACYY";
	public static final String SOMME="NNSGYY";
	public static final String ALTRE_SOMME="ASNSYY";
	public static final String IMPONIBILE="IMPOYY";
	public static final String RITENUTE_IMPOSTA="RTIMYY";
	public static final String RITENUTE_SOSPESE="RTSOYY";
	
	/**
	 * jOOQ factory with the DB2 dialect; it is only used to render the SELECT in buildReadQuery.
	 */
	protected Factory f = new Factory(SQLDialect.DB2);
	/**
	 * Null until the first successful read, so isDirty reports clean before then. Each later
	 * successful read replaces it with a new unmodifiable map, and a failed or empty read keeps
	 * the previous one.
	 */
	private Map<String,Object> originalValueMap;
	/**
	 * Filled by videoToDbExchange, which isDirty runs on every call, and cleared after each save,
	 * so edits still sitting in the widgets are part of the dirty check.
	 */
	private Map<String,Object> updatedValueMap = new HashMap<String, Object>();
	
	private Text cfEvenEccezWidget;
	private Combo evenEccezWidget;
	private Text cognomePercipienteWidget;
	private Text nomePercipienteWidget;
	private Combo sessoWidget;
	private DateChooserCombo dataNascitaWidget;
	private Text cfEsteroWidget;
	private Text localitaWidget;
	private Text viaWidget;
	private FormattedText statoWidget;
	private Text causaleWidget;
	private FormattedText ammontareWidget;
	private FormattedText sommeWidget;
	private FormattedText altreSommeWidget;
	private FormattedText imponibileWidget;
	private FormattedText ritenuteImpostaWidget;
	private FormattedText ritenuteSospeseWidget;
	private Button dataOffWidget;
	private Button dataOnWidget;
	
	/**
	 * Row key, zero or empty until setValLoadData runs. It feeds the SELECT and the UPDATE WHERE
	 * clause, and anno also chooses the items of the exceptional-event combo.
	 */
	private BigDecimal anno = BigDecimal.ZERO;
	private String modello = "";
	private String tipo = "";
	private BigDecimal prog = BigDecimal.ZERO;
	private BigDecimal prog2 = BigDecimal.ZERO;
	
	private Action reload;
	private Action save;
	/**
	 * Holds the flag passed to the most recent recursiveSetEnabled call; disableConfirmedField
	 * acts only while it is true.
	 */
	private boolean enabled = true;

	
	/**
	 * This is a callback that will allow us to create the viewer and initialize
	 * it.
	 * 
	 * @param parent
	 */
	public void createPartControl(Composite parent) {
		parent.setLayout(new FillLayout());
		Control viewCtrl = UIUtils.createWidgetFromXWT(parent, Mod770YFormView.class);
		
		// Both actions start disabled; only loadData turns them on, and only when a row is found.
		reload = new ReloadAction();
		getViewSite().getActionBars().getToolBarManager().add(reload);
		reload.setEnabled(false);
		
		save = new SaveAction();
		getViewSite().getActionBars().getToolBarManager().add(save);
		save.setEnabled(false);
		
		// Must run before the listeners below, which reference dataOffWidget, dataOnWidget and
		// dataNascitaWidget.
		loadWidgets(viewCtrl);
		
        // A single adapter serves both scrolled panels; it stores only the minimum width and reads
        // the panel and its content from each event.
        ControlListener defFormCtrlAdap = new DefaultFormControlAdapter( 250);
        
		// compositine anagrafica ***************
        cmp = ((Composite)XWT.findElementByName(viewCtrl, "layoutComposite"));
		ScrolledComposite scmp = (ScrolledComposite)XWT.findElementByName(viewCtrl, "scrLayoutComposite");
		scmp.setContent(cmp);
		// The minimum size is the content's natural size, so scroll bars appear once the view is
		// smaller than the form.
		scmp.setMinSize(cmp.computeSize(SWT.DEFAULT,SWT.DEFAULT));
        scmp.addControlListener( defFormCtrlAdap);
		
		// compositine percipiente ***************
        cmp_1 = ((Composite)XWT.findElementByName(viewCtrl, "layoutComposite_1"));
		ScrolledComposite scmp_1 = (ScrolledComposite)XWT.findElementByName(viewCtrl, "scrLayoutComposite_1");
		scmp_1.setContent(cmp_1);
		scmp_1.setMinSize(cmp_1.computeSize(SWT.DEFAULT,SWT.DEFAULT));
        scmp_1.addControlListener( defFormCtrlAdap);
		
   	    CTabFolder table = (CTabFolder) XWT.findElementByName(viewCtrl,"headClient");
   	    table.setSelection(0);
   	    
   	    // These two buttons only enable or disable the date chooser. checkData and
   	    // videoToDbExchange decide whether a birth date exists from the buttons' selection, not
   	    // from the chooser's enabled state.
   	    dataOffWidget.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				dataNascitaWidget.setEnabled(false);
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
   	    dataOnWidget.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				dataNascitaWidget.setEnabled(true);				
			}
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {}
		});
	}
	      
	
	private void loadWidgets(Control viewControl){
		// Widgets are found by XWT element name. These two use literal names, while the rest use
		// the column constants.
		cfEvenEccezWidget = (Text)XWT.findElementByName(viewControl,"CF_EVEN_ECCEZ");
		evenEccezWidget = (Combo)XWT.findElementByName(viewControl,"EVEN_ECCEZ");
		cognomePercipienteWidget = (Text)XWT.findElementByName(viewControl,COGNOME_PERCIPIENTE);
		nomePercipienteWidget = (Text)XWT.findElementByName(viewControl,NOME_PERCIPIENTE);
		sessoWidget = (Combo)XWT.findElementByName(viewControl,SESSO);
		
		// The birth-date control from the XWT layout is disposed and a DateChooserCombo is created
		// in its place on the same parent. It takes over the old layout data, and the parent is
		// laid out again so the new control sits where the old one was.
		Control oldDateTime = (Control) XWT.findElementByName(viewControl,DATA_NASCITA);
		if (oldDateTime != null) {
			Composite parent = oldDateTime.getParent();
			Object layoutData = oldDateTime.getLayoutData();
			oldDateTime.dispose();
			dataNascitaWidget = new DateChooserCombo(parent, 34816, Locale.ITALIAN) {
				protected Image getImage() {
					return Images.get(Images.CALENDAR);
				}
			};
			if (layoutData != null) {
				dataNascitaWidget.setLayoutData(layoutData);
			}
			parent.layout(true, true);
		}	
		
		cfEsteroWidget = (Text)XWT.findElementByName(viewControl,CF_ESTERO);
		localitaWidget = (Text)XWT.findElementByName(viewControl,LOCALITA);
		viaWidget = (Text)XWT.findElementByName(viewControl,VIA);
		// Each FormattedText wraps the existing Text, so its getValue returns the parsed number
		// used by checkData and videoToDbExchange instead of raw text.
		statoWidget = new FormattedText((Text)XWT.findElementByName(viewControl,STATO));
		causaleWidget = (Text)XWT.findElementByName(viewControl,CAUSALE);
		ammontareWidget = new FormattedText((Text)XWT.findElementByName(viewControl,AMMONTARE));
		sommeWidget = new FormattedText((Text)XWT.findElementByName(viewControl,SOMME));
		altreSommeWidget = new FormattedText((Text)XWT.findElementByName(viewControl,ALTRE_SOMME));
		imponibileWidget = new FormattedText((Text)XWT.findElementByName(viewControl,IMPONIBILE));
		ritenuteImpostaWidget = new FormattedText((Text)XWT.findElementByName(viewControl,RITENUTE_IMPOSTA));
		ritenuteSospeseWidget = new FormattedText((Text)XWT.findElementByName(viewControl,RITENUTE_SOSPESE));
		dataOffWidget = (Button)XWT.findElementByName(viewControl,"DTNAYY_OFF");
		dataOnWidget = (Button)XWT.findElementByName(viewControl,"DTNAYY_ON");
		
		// Stato uses a three-digit integer pattern; the money fields allow eleven integer digits
		// and two decimals.
		statoWidget.setFormatter(new BigDecimalFormatter("###"));
		ammontareWidget.setFormatter(new BigDecimalFormatter("###########.##"));
		sommeWidget.setFormatter(new BigDecimalFormatter("###########.##"));
		altreSommeWidget.setFormatter(new BigDecimalFormatter("###########.##"));
		imponibileWidget.setFormatter(new BigDecimalFormatter("###########.##"));
		ritenuteImpostaWidget.setFormatter(new BigDecimalFormatter("###########.##"));
		ritenuteSospeseWidget.setFormatter(new BigDecimalFormatter("###########.##"));
		
		// Dates are shown in the date format and locale of the current connection profile. The
		// two-digit-year start from UIUtils decides the century of years typed with two digits.
		DateFormatter dateFormatter= new DateFormatter(ConnectionFactory.getInstance().getCurrentISeriesConnection().getProfile().getDateFormat(), ConnectionFactory.getInstance().getCurrentISeriesConnection().getProfile().getLocale());
		dateFormatter.set2DigitYearStart(UIUtils.getTwoDigitStartDate());
		
		dataNascitaWidget.setFormatter(dateFormatter);
	}

	   private class SaveAction extends Action {
	        public SaveAction() {
	            this.setText("Salva");
	            this.setToolTipText("Salva");
	            this.setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().
	                  getImageDescriptor(ISharedImages.IMG_ETOOL_SAVE_EDIT));
	        }
	 
	        /**
	         * The order matters. Validate first, then copy the widgets into updatedValueMap, then
	         * persist, which writes only when dirty. updatedValueMap is cleared, and loadData
	         * replaces the snapshot with what is now stored, so isDirty is false again. A failed update
	         * shows its own message and the reload still runs.
	         */
	        public void run() {
	        	if (checkData()) {
	        		videoToDbExchange();
	                Mod770YFormView.this.doSave(null);
	                updatedValueMap.clear();
	                loadData();
	    		    // After the reload, finds the list view by its id. Only if it is open does it
	    		    // call Mod770Utils.AggiornaStatoRecordA with anno, modello, tipo and prog
	    		    // (prog2 is not passed) and reload both of that view's grids.
	    		    IViewPart view = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView("it.smi.adex.v.Mod770Y");
	    		    if( view != null){
	    				Mod770YView provTotView = (Mod770YView) view;
	    				Mod770Utils.AggiornaStatoRecordA(anno, modello, tipo, prog);
	    				provTotView.ricarica();
	    				provTotView.ricaricaGridA();
	    		    }
	
				}
	        }
	    }
	    private class ReloadAction extends Action {
	        public ReloadAction() {
	            this.setText("Ricarica");
	            this.setToolTipText("Ricarica");
	            this.setImageDescriptor(Images.getDescriptor("icons/arrow_refresh.png"));
	        }
	 
	        /**
	         * Re-reading overwrites any edits in the widgets with the stored row. updatedValueMap
	         * is left as is, but the next isDirty refills it from the widgets.
	         */
	        public void run() {
	        	loadData();
	        }
	    }
	
	protected boolean loadData() {
		//viene verificata la tipologia dell'anno per l'impostazione degli items della combo "evenEccezWidget"
		boolean haveRecord = dbToVideoExchange();
		
		// The tests run from the newest year down because the ranges overlap: 2021 also passes the
		// 2018 test, so the order picks the narrowest match. For example, 2017 fails every >= test
		// and matches isYear2017. 2016 fails every test and reaches the final else.
		if (isYearGreaterEqualTo2021()) {
			evenEccezWidget.setItems(new String[]{"","1","99"});
		} else if (isYearGreaterEqualTo2020()) {
			evenEccezWidget.setItems(new String[]{"","1","15"});
		} else if (isYearGreaterEqualTo2019()) {
			evenEccezWidget.setItems(new String[]{"","1","3"});
		} else if (isYearGreaterEqualTo2018()) {
			evenEccezWidget.setItems(new String[]{"","1","5"});
		} else if(isYear2017()){
			evenEccezWidget.setItems(new String[]{"","1","3","8"});
		} else if(isYearLessThan2016()){
			evenEccezWidget.setItems(new String[]{"","1","2","3","4","30"});
		} else{
			// anno 2016
			evenEccezWidget.setItems(new String[]{"","1","3","6"});
		}
		
		// With no row, the widgets are blanked and both panels disabled; loadDefault also turns
		// off Save and Reload. Any earlier snapshot stays in originalValueMap.
		if(!haveRecord) {
			loadDefault();
			recursiveSetEnabled(cmp, false);
			recursiveSetEnabled(cmp_1, false);
			return false;
		}

		recursiveSetEnabled(cmp, true);
		recursiveSetEnabled(cmp_1, true);
		save.setEnabled(true);
		reload.setEnabled(true);
		
		// cf evento eccezionale
		String cfEvenEccez = (String) originalValueMap.get(CF_EVEN_ECCEZ);
		cfEvenEccezWidget.setText(cfEvenEccez);
		
		// flag evento eccezionale
		BigDecimal evenEccez = (BigDecimal) originalValueMap.get(EVEN_ECCEZ);
		// Zero selects the blank first item; any other value is matched by its text. For example,
		// 15 with the 2020 list selects index 2. SWT ignores select with an index out of range, so
		// a code missing from the year's list leaves nothing selected, and videoToDbExchange then
		// reads that as zero.
		if (evenEccez.compareTo(BigDecimal.ZERO) == 0)
			evenEccezWidget.select(0);
		else
			evenEccezWidget.select(evenEccezWidget.indexOf(evenEccez.toString()));
		
		// cognome percipiente
		String cognomePercipiente = (String) originalValueMap.get(COGNOME_PERCIPIENTE);
		cognomePercipienteWidget.setText(cognomePercipiente);
		
		// nome percipiente
		String nomePercipiente = (String) originalValueMap.get(NOME_PERCIPIENTE);
		nomePercipienteWidget.setText(nomePercipiente);
			
		// sesso percipiente
		String sesso = (String) originalValueMap.get(SESSO);
		// The stored code is matched by text. If it is not among the items, indexOf gives -1 and
		// the select is ignored.
		sessoWidget.select(sessoWidget.indexOf(sesso));
				
		// data nascita percipiente
		BigDecimal dataNascita = (BigDecimal) originalValueMap.get(DATA_NASCITA);
		// A stored zero means no birth date. The "off" button is selected and the chooser is
		// disabled, mirroring what the radio listeners do.
		if (dataNascita.compareTo(BigDecimal.ZERO) == 0) {
			dataOnWidget.setSelection(false);
			dataOffWidget.setSelection(true);
			dataNascitaWidget.setEnabled(false);
		} else {
			// The number is read as yyyyMMdd. For example, 19850312 gives year 1985, month 03 and
			// day 12, and Calendar receives month 2 because its months start at 0. The time of day
			// left in the Calendar does not matter, because videoToDbExchange formats only year,
			// month and day.
			String dataNascitaString = dataNascita.toString();
			String annoDataNascitaString = dataNascitaString.substring(0, 4);
			int annoDataNascita = Integer.parseInt(annoDataNascitaString);
			String meseDataNascitaString = dataNascitaString.substring(4, 6);
			int meseDataNascita = Integer.parseInt(meseDataNascitaString);
			String giornoDataNascitaString = dataNascitaString.substring(6, 8);
			int giornoDataNascita = Integer.parseInt(giornoDataNascitaString);
			
		    Calendar cal = Calendar.getInstance(ConnectionFactory.getInstance().getCurrentISeriesConnection().getProfile().getLocale());
		    cal.set(annoDataNascita, meseDataNascita - 1, giornoDataNascita);
		    
		    dataNascitaWidget.setValue(cal.getTime());
			dataOnWidget.setSelection(true);
			dataOffWidget.setSelection(false);
			dataNascitaWidget.setEnabled(true);
		}
		
		// cf estero
		String cfEstero = (String) originalValueMap.get(CF_ESTERO);
		cfEsteroWidget.setText(cfEstero);
		
		// localita
		String localita = (String) originalValueMap.get(LOCALITA);
		localitaWidget.setText(localita);
		
		// via
		String via = (String) originalValueMap.get(VIA);
		viaWidget.setText(via);
		
		// stato percipiente
		BigDecimal stato = (BigDecimal) originalValueMap.get(STATO);
		statoWidget.setValue(stato);
		
		// causale percipiente
		String causale = (String) originalValueMap.get(CAUSALE);
		causaleWidget.setText(causale);
		
		// ammontare
		BigDecimal ammontare = (BigDecimal) originalValueMap.get(AMMONTARE);
		ammontareWidget.setValue(ammontare);
		
		// NSG
		BigDecimal somme = (BigDecimal) originalValueMap.get(SOMME);
		sommeWidget.setValue(somme);
		
		// ASN
		BigDecimal altreSomme = (BigDecimal) originalValueMap.get(ALTRE_SOMME);
		altreSommeWidget.setValue(altreSomme);
		
		// imponibile
		BigDecimal imponibile = (BigDecimal) originalValueMap.get(IMPONIBILE);
		imponibileWidget.setValue(imponibile);
		
		// ritenute imposta
		BigDecimal ritenuteImposta = (BigDecimal) originalValueMap.get(RITENUTE_IMPOSTA);
		ritenuteImpostaWidget.setValue(ritenuteImposta);
		
		// ritenute sospese
		BigDecimal ritenuteSospese = (BigDecimal) originalValueMap.get(RITENUTE_SOSPESE);
		ritenuteSospeseWidget.setValue(ritenuteSospese);
		
		return true;
	}
	
	/**
	 * Puts every widget into the state videoToDbExchange treats as empty: blank strings, zero
	 * amounts, first combo items and the "no date" button selected.
	 */
	private void loadDefault() {
		save.setEnabled(false);
		reload.setEnabled(false);
		
		cfEvenEccezWidget.setText("");
		evenEccezWidget.select(0);
		cognomePercipienteWidget.setText("");
		nomePercipienteWidget.setText("");
		sessoWidget.select(0);
		dataNascitaWidget.setValue(null);
		cfEsteroWidget.setText("");
		localitaWidget.setText("");
		viaWidget.setText("");
		statoWidget.setValue(0);
		causaleWidget.setText("");
		ammontareWidget.setValue(0);
		sommeWidget.setValue(0);
		altreSommeWidget.setValue(0);
		imponibileWidget.setValue(0);
		ritenuteImpostaWidget.setValue(0);
		ritenuteSospeseWidget.setValue(0);
		dataOnWidget.setSelection(false);
		dataOffWidget.setSelection(true);
		dataNascitaWidget.setEnabled(false);
	}


	public void setFocus() {
	}
	
	/**
	 * The checks run in a fixed order, and the first failure focuses its field, shows a message
	 * and stops. Cognome and causale must be non-blank. Stato and ammontare must be parsed and
	 * non-zero, so an explicit 0 counts as missing.
	 */
	private boolean checkData() {
		String cognomePercipiente = cognomePercipienteWidget.getText();
		if (cognomePercipiente.trim().isEmpty()) {
			cognomePercipienteWidget.setFocus();
			MessageBox mb = new MessageBox(Display.getCurrent().getActiveShell(), SWT.OK);
			mb.setText("Errore");
			mb.setMessage("Campo obbligatorio");
			mb.open();
			return false;
		}
		
		BigDecimal stato = (BigDecimal) statoWidget.getValue();
		if (stato == null || stato.compareTo(BigDecimal.ZERO) == 0) {
			statoWidget.getControl().setFocus();
			MessageBox mb = new MessageBox(Display.getCurrent().getActiveShell(), SWT.OK);
			mb.setText("Errore");
			mb.setMessage("Campo obbligatorio");
			mb.open();
			return false;
		}
		
		String causale = causaleWidget.getText();
		if (causale.trim().isEmpty()) {
			causaleWidget.setFocus();
			MessageBox mb = new MessageBox(Display.getCurrent().getActiveShell(), SWT.OK);
			mb.setText("Errore");
			mb.setMessage("Campo obbligatorio");
			mb.open();
			return false;
		}
		
		BigDecimal ammontare = (BigDecimal) ammontareWidget.getValue();
		if (ammontare == null || ammontare.compareTo(BigDecimal.ZERO) == 0) {
			ammontareWidget.getControl().setFocus();
			MessageBox mb = new MessageBox(Display.getCurrent().getActiveShell(), SWT.OK);
			mb.setText("Errore");
			mb.setMessage("Campo obbligatorio");
			mb.open();
			return false;
		}
		
		String nomePercipiente = nomePercipienteWidget.getText();
		String sesso = "";
		if (sessoWidget.getSelectionIndex() >= 0)
			sesso = sessoWidget.getItem(sessoWidget.getSelectionIndex()).trim();
		// Nome, sesso and birth date must be all present or all absent, with the date counting as
		// present whenever the "off" button is not selected. For example, a name with no sesso and
		// the date on fails the first group (sesso is blank) and the second (the name is filled),
		// so the message appears.
		if (!(!nomePercipiente.trim().isEmpty() &&
				!sesso.trim().isEmpty() &&
				!dataOffWidget.getSelection()) &&			
			!(nomePercipiente.trim().isEmpty() &&
				sesso.trim().isEmpty() &&
				dataOffWidget.getSelection())) {
			nomePercipienteWidget.setFocus();
			MessageBox mb = new MessageBox(Display.getCurrent().getActiveShell(), SWT.OK);
			mb.setText("Errore");
			mb.setMessage("I campi nome, sesso e data di nascita devono essere tutti e tre contemporaneamente presenti o assenti");
			mb.open();
			return false;
		}
		
		return true;
	}


	private void persist(){		
		PreparedStatement st = null;
		// isDirty also copies the widgets into updatedValueMap again, so the values bound below
		// are the ones on screen at this moment.
		if(!isDirty())
			return;
		try {
			// Twenty-five placeholders: seventeen field columns, three audit columns (MANUYY,
			// UTENYY, DATAYY), then the five key columns. The setter calls below must follow
			// exactly this order.
			String sql = new StringBuilder()
				.append("UPDATE ")
				.append(SqlLibrary.getInstance().getFileLibraryName("C770Y16F"))
				.append(" set ")
				.append(CF_EVEN_ECCEZ+ " = ?, ")
				.append(EVEN_ECCEZ + " = ?, ")
				.append(COGNOME_PERCIPIENTE + " = ?, ")
				.append(NOME_PERCIPIENTE + " = ?, ")
				.append(SESSO + "= ?, ")
				.append(DATA_NASCITA + " = ?, ")
				.append(CF_ESTERO + " = ?, ")
				.append(LOCALITA + " = ?, ")
				.append(VIA + " = ?, ")
				.append(STATO + " = ?, ")
				.append(CAUSALE + " = ?, ")
				.append(AMMONTARE + " = ?,")
				.append(" ")
				.append(SOMME + " = ?, ")
				.append(ALTRE_SOMME + " = ?, ")
				.append(IMPONIBILE + " = ?, ")
				.append(RITENUTE_IMPOSTA + " = ?, ")
				.append(RITENUTE_SOSPESE + " = ?, ")
				.append("MANUYY = ?, ")
				.append("UTENYY = ?, ")
				.append("DATAYY = ?")
				.append(" WHERE ")
				.append("ANFOYY = ? and ")
				.append("ORSEYY = ? and ")
				.append("TPINYY = ?")
				.append(" and NUFOYY = ? and ")
				.append("PRRIYY = ?")
				.toString();

			st = StatementFactory.newPreparedStatement(sql);
			// i is advanced after each bind and runs from 1 to 25; adding or moving a column means
			// changing both the SQL and these binds.
			int i = 1;
			// cf evento eccezionale
			String cfEvenEccez = (String) updatedValueMap.get(CF_EVEN_ECCEZ);
			st.setString(i++, cfEvenEccez);
			
			// flag evento eccezionale
			BigDecimal evenEccez = (BigDecimal) updatedValueMap.get(EVEN_ECCEZ);
			st.setBigDecimal(i++, evenEccez);
			
			// cognome percipiente
			String cognomePercipiente = (String) updatedValueMap.get(COGNOME_PERCIPIENTE);
			st.setString(i++, cognomePercipiente);
			
			// nome percipiente
			String nomePercipiente = (String) updatedValueMap.get(NOME_PERCIPIENTE);
			st.setString(i++, nomePercipiente);
			
			// sesso percipiente
			String sesso = (String) updatedValueMap.get(SESSO);
			st.setString(i++, sesso);
			
			// data nascita percipiente
			BigDecimal dataNascita = (BigDecimal) updatedValueMap.get(DATA_NASCITA);
			st.setBigDecimal(i++, dataNascita);
			
			// cf estero
			String cfEstero = (String) updatedValueMap.get(CF_ESTERO);
			st.setString(i++, cfEstero);
			
			// localita
			String localita = (String) updatedValueMap.get(LOCALITA);
			st.setString(i++, localita);
			
			// via
			String via = (String) updatedValueMap.get(VIA);
			st.setString(i++, via);
			
			// stato percipiente
			BigDecimal stato = (BigDecimal) updatedValueMap.get(STATO);
			st.setBigDecimal(i++, stato);
			
			// causale percipiente
			String causale = (String) updatedValueMap.get(CAUSALE);
			st.setString(i++, causale);
			
			// ammontare
			BigDecimal ammontare = (BigDecimal) updatedValueMap.get(AMMONTARE);
			st.setBigDecimal(i++, ammontare);
			
			// NSG
			BigDecimal somme = (BigDecimal) updatedValueMap.get(SOMME);
			st.setBigDecimal(i++, somme);
			
			// ASN
			BigDecimal altreSomma = (BigDecimal) updatedValueMap.get(ALTRE_SOMME);
			st.setBigDecimal(i++, altreSomma);
			
			// imponibile
			BigDecimal imponibile = (BigDecimal) updatedValueMap.get(IMPONIBILE);
			st.setBigDecimal(i++, imponibile);
			
			// ritenute imposta
			BigDecimal ritenuteImposta = (BigDecimal) updatedValueMap.get(RITENUTE_IMPOSTA);
			st.setBigDecimal(i++, ritenuteImposta);
			
			// ritenute sospese
			BigDecimal ritenuteSospese = (BigDecimal) updatedValueMap.get(RITENUTE_SOSPESE);
			st.setBigDecimal(i++, ritenuteSospese);			
			
			// Audit columns: the literal "S", the current connection user, and whatever
			// UIUtils.fromDateToBigDecimal returns for null.
			st.setString(i++, "S");
			st.setString(i++, ConnectionFactory.getInstance().getCurrentISeriesConnection().getCurrentUser());
			st.setBigDecimal(i++, UIUtils.fromDateToBigDecimal(null));
			// Key values bound in the WHERE order ANFOYY, ORSEYY, TPINYY, NUFOYY, PRRIYY, the same
			// order dbToVideoExchange uses to read the row.
			st.setBigDecimal(i++, anno);
			st.setString(i++, modello);
			st.setString(i++, tipo);
			st.setBigDecimal(i++, prog);
			st.setBigDecimal(i++, prog2);
			st.execute();
		} catch (SQLException e) {
			// On an SQL error, shows a message under the view title and prints the trace. The
			// exception is not rethrown, so SaveAction continues and reloads the stored row.
			MessageBox mb = new MessageBox(Display.getCurrent().getActiveShell(), SWT.OK);
			mb.setText(this.getTitle());
			mb.setMessage("Errore durante il salvataggio dei dati");
			mb.open();
			e.printStackTrace();
			return;
		}
		finally{
			StatementFactory.close(st);
		}
	}	
	
	@Override
	public void doSave(IProgressMonitor monitor) {
		persist();
	}
	
	@Override
	public boolean isDirty() {
		// Reads the widgets into updatedValueMap, then compares only the keys in the snapshot. The
		// first value that is not equal marks the view dirty. Equality uses equals, and for
		// BigDecimal that counts scale as well as value. Strings on both sides are trimmed, so
		// trailing blanks never count as a change.
		boolean isDirty = false;
		if(originalValueMap == null)
			return false;
		videoToDbExchange();
		for (Map.Entry<String,Object> dataValue : originalValueMap.entrySet()) {
			String key = dataValue.getKey();	
			if(updatedValueMap != null && updatedValueMap.containsKey(key)){
				//controllo se è variato
				if(!dataValue.getValue().equals(updatedValueMap.get(key))){
					isDirty = true;
					break;
				}
			}
		}
		return isDirty;
	}
	
	
	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}

	@Override
	public void doSaveAs() {
		
	}

	@Override
	public boolean isSaveOnCloseNeeded() {
		// Returning true makes the workbench consult isDirty and promptToSaveOnClose when the view
		// closes.
		return true;
	}

	@Override
	public int promptToSaveOnClose() {
		// Maps the dialog's SWT button codes onto the ISaveablePart2 answers. DEFAULT is returned
		// when the view is clean or when the dialog returns any other code.
		if (this.isDirty()) {
			MessageBox mb = new MessageBox(Display.getCurrent().getActiveShell(), SWT.YES | SWT.NO | SWT.CANCEL);
			mb.setText(this.getTitle());
			mb.setMessage("Il contenuto è stato modificato. Salvare?");
			switch(mb.open()) {
				case SWT.YES: return ISaveablePart2.YES;
				case SWT.NO: return ISaveablePart2.NO;
				case SWT.CANCEL: return ISaveablePart2.CANCEL;
			}
		}
		return ISaveablePart2.DEFAULT;
	}

	static class DefaultFormControlAdapter extends ControlAdapter
	{
		private final int minWidth;

		DefaultFormControlAdapter( int minWidth)
	    {
            this.minWidth  = minWidth;
	    }
	 
	    /**
	     * Resizes the panel's content to fit the visible width. For example, a 600-pixel view with
	     * a 1-pixel border and a 17-pixel scroll bar gives 600 - 17 - 2 = 581 when the content is
	     * taller than the view, and 598 when it is not. Any result under minWidth (250 here) is
	     * raised to it.
	     */
	    public void controlResized( ControlEvent e)
	    {
	        ScrolledComposite sc      = ( ScrolledComposite) e.widget;
	        Composite         content = ( Composite)         sc.getContent();
	 
	        Point scSize  = sc.getSize();
	        Point initial = content.computeSize( SWT.DEFAULT, SWT.DEFAULT);
	 
	        // Compute height for the available width, leaving room for the
	        // vertical scroll bar when the content is taller than the view.
	        if( initial.y > scSize.y)
	        {
	            initial = content.computeSize( scSize.x - sc.getVerticalBar().getSize().x - sc.getBorderWidth() * 2, SWT.DEFAULT);
	        }
	        else
	        {
	            // Border aware width
	            initial = content.computeSize( scSize.x - sc.getBorderWidth() * 2, SWT.DEFAULT);
	        }
	 
	        // Set a minimum naturalSize, so we never get smaller than this
	        // even less than available space.
	        if( initial.x < minWidth)
	            initial.x = minWidth;
	 
	        // Propagate new size to content
	        content.setSize( initial);
	        content.layout();
	    }
	
	}


	/**
	 * Only stores the key; nothing is read until loadData is called, so call this first.
	 */
	protected void setValLoadData(BigDecimal anno, String modello, String tipo, BigDecimal prog, BigDecimal prog2){
		this.anno = anno;
		this.modello = modello;
		this.tipo = tipo;
		this.prog = prog;
		this.prog2 = prog2;
	}
	
	/**
	 * Builds the snapshot in a local map and publishes it only after every column has been read.
	 * An SQL error or a missing row returns false and leaves originalValueMap untouched.
	 */
	private boolean dbToVideoExchange(){			
		Map<String,Object> tempMap = new HashMap<String, Object>();
		
		PreparedStatement st = null;
		ResultSet rs = null;
		
		try{
			String where =  new StringBuilder()
			.append(" where ANFOYY = ?")
			.append(" and ORSEYY = ?")
			.append(" and TPINYY = ?")
			.append(" and NUFOYY = ?")
			.append(" and PRRIYY = ?")
			.toString();
			// The WHERE clause is appended as text to the jOOQ-rendered SELECT; its five
			// placeholders are bound by position below.
			st = StatementFactory.newPreparedStatement(buildReadQuery().getSQL().concat(where));
			st.setBigDecimal(1, anno);
			st.setString(2, modello);
			st.setString(3, tipo);
			st.setBigDecimal(4, prog);
			st.setBigDecimal(5, prog2);
			rs = st.executeQuery();
			// Only the first matching row is used. String columns are trimmed on the way in so
			// they compare equal to the trimmed widget text.
			if (!rs.next())
				return false;
				//cf evento eccezionale
				tempMap.put(CF_EVEN_ECCEZ, rs.getString(CF_EVEN_ECCEZ).trim());
				//flag evento eccezionale
				tempMap.put(EVEN_ECCEZ, rs.getBigDecimal(EVEN_ECCEZ));
				//cognome percipiente
				tempMap.put(COGNOME_PERCIPIENTE, rs.getString(COGNOME_PERCIPIENTE).trim());
				//nome percipiente
				tempMap.put(NOME_PERCIPIENTE, rs.getString(NOME_PERCIPIENTE).trim());
				//sesso percipiente
				tempMap.put(SESSO, rs.getString(SESSO).trim());
				//data nascita percipiente
				tempMap.put(DATA_NASCITA, rs.getBigDecimal(DATA_NASCITA));
				//cf estero
				tempMap.put(CF_ESTERO, rs.getString(CF_ESTERO).trim());
				//località
				tempMap.put(LOCALITA, rs.getString(LOCALITA).trim());
				//via
				tempMap.put(VIA, rs.getString(VIA).trim());
				//stato di residenza
				tempMap.put(STATO, rs.getBigDecimal(STATO));
				//causale percipiente
				tempMap.put(CAUSALE, rs.getString(CAUSALE).trim());
				//ammontare	
				tempMap.put(AMMONTARE, rs.getBigDecimal(AMMONTARE));
				//NSG
				tempMap.put(SOMME, rs.getBigDecimal(SOMME));
				//ASN
				tempMap.put(ALTRE_SOMME, rs.getBigDecimal(ALTRE_SOMME));
				//imponibile
				tempMap.put(IMPONIBILE, rs.getBigDecimal(IMPONIBILE));
				//ritenute imposta
				tempMap.put(RITENUTE_IMPOSTA, rs.getBigDecimal(RITENUTE_IMPOSTA));
				//ritenute sospese
				tempMap.put(RITENUTE_SOSPESE, rs.getBigDecimal(RITENUTE_SOSPESE));
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		} finally{
			StatementFactory.close(rs,st);
		}
		// The snapshot is made unmodifiable so it can only be replaced, never edited in place.
		originalValueMap = Collections.unmodifiableMap(tempMap);
		return true;
	}

	/**
	 * Writes every widget into updatedValueMap in the same form dbToVideoExchange produces:
	 * trimmed strings, zero for any empty number, and a yyyyMMdd number (or zero) for the date.
	 * This is what lets isDirty compare the two maps value by value.
	 */
	private void videoToDbExchange(){
		
		// cf evento eccezionale
		String cfEvenEccez = cfEvenEccezWidget.getText().trim();
		updatedValueMap.put(CF_EVEN_ECCEZ, cfEvenEccez);
		
		// flag evento eccezionale
		BigDecimal evenEccez;
		// Index 0 (the blank item) and -1 (no selection) are both stored as zero; any other item
		// is parsed, so "99" becomes 99.
		if (evenEccezWidget.getSelectionIndex() <= 0)
			evenEccez = BigDecimal.ZERO;
		else {
			String evenEccezString = evenEccezWidget.getItem(evenEccezWidget.getSelectionIndex()).trim();
			evenEccez = new BigDecimal(evenEccezString);
		}
		updatedValueMap.put(EVEN_ECCEZ, evenEccez);
		
		// cognome percipiente
		String cognomePercipiente = cognomePercipienteWidget.getText().trim();
		updatedValueMap.put(COGNOME_PERCIPIENTE, cognomePercipiente);
		
		// nome percipiente
		String nomePercipiente = nomePercipienteWidget.getText().trim();
		updatedValueMap.put(NOME_PERCIPIENTE, nomePercipiente);
		
		// sesso percipiente
		String sesso = "";
		if (sessoWidget.getSelectionIndex() >= 0)
			sesso = sessoWidget.getItem(sessoWidget.getSelectionIndex()).trim();
		updatedValueMap.put(SESSO, sesso);
		
		// data nascita percipiente
		BigDecimal dataNascita = BigDecimal.ZERO;
		// A date is stored only when the "on" button is selected and a value is chosen. For
		// example, 12 March 1985 becomes 19850312; anything else becomes zero.
		if (dataOnWidget.getSelection() && dataNascitaWidget.getValue() != null) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
			String dataNascitaString = sdf.format(dataNascitaWidget.getValue());
			dataNascita = new BigDecimal(dataNascitaString);
		}
		updatedValueMap.put(DATA_NASCITA, dataNascita);
		
		// cf estero
		String cfEstero = cfEsteroWidget.getText().trim();
		updatedValueMap.put(CF_ESTERO, cfEstero);
		
		// localita
		String localita = localitaWidget.getText().trim();
		updatedValueMap.put(LOCALITA, localita);
		
		// via
		String via = viaWidget.getText().trim();
		updatedValueMap.put(VIA, via);
		
		// stato percipiente
		BigDecimal stato = (BigDecimal) statoWidget.getValue();
		if (stato == null)
			stato = BigDecimal.ZERO;
		updatedValueMap.put(STATO, stato);
		
		// causale percipiente
		String causale = causaleWidget.getText().trim();
		updatedValueMap.put(CAUSALE, causale);
		
		// ammontare
		BigDecimal ammontare = (BigDecimal) ammontareWidget.getValue();
		if (ammontare == null)
			ammontare = BigDecimal.ZERO;
		updatedValueMap.put(AMMONTARE, ammontare);
		
		// NSG
		BigDecimal somme = (BigDecimal) sommeWidget.getValue();
		if (somme == null)
			somme = BigDecimal.ZERO;
		updatedValueMap.put(SOMME, somme);
		
		// ASN
		BigDecimal altreSomme = (BigDecimal) altreSommeWidget.getValue();
		if (altreSomme == null)
			altreSomme = BigDecimal.ZERO;
		updatedValueMap.put(ALTRE_SOMME, altreSomme);
		
		// imponibile
		BigDecimal imponibile = (BigDecimal) imponibileWidget.getValue();
		if (imponibile == null)
			imponibile = BigDecimal.ZERO;
		updatedValueMap.put(IMPONIBILE, imponibile);
		
		// ritenute imposta
		BigDecimal ritenuteImposta = (BigDecimal) ritenuteImpostaWidget.getValue();
		if (ritenuteImposta == null)
			ritenuteImposta = BigDecimal.ZERO;
		updatedValueMap.put(RITENUTE_IMPOSTA, ritenuteImposta);
		
		// ritenute sospese
		BigDecimal ritenuteSospese = (BigDecimal) ritenuteSospeseWidget.getValue();
		if (ritenuteSospese == null)
			ritenuteSospese = BigDecimal.ZERO;
		updatedValueMap.put(RITENUTE_SOSPESE, ritenuteSospese);
	}
	
	//*******************************************************
	// Metodo che disabilita tutti i controlli della pagina 
	// quando trova che esiste almeno un flusso confermato 
	// o sospeso
	//*******************************************************
	protected void disableConfirmedField(String state, String sospeso){
		// Does nothing unless the last recursiveSetEnabled call enabled the form, so a form
		// already disabled for a missing row is left alone. State is compared as is, while sospeso
		// is trimmed before comparison.
		if (enabled) {
			if(sospeso.trim().equals("S") || state.equals("C")){
				//viene disabilitato l'intero modulo
				recursiveSetEnabled(cmp, false);
				recursiveSetEnabled(cmp_1, false);
			}
		}
	}
	
	private void recursiveSetEnabled(Control ctrl, boolean enabled) {
		// The field is set again on every recursive call, but always to the same argument, so
		// after the call it equals the value passed in.
		this.enabled = enabled;
		// Walks the widget tree depth first, enabling or disabling each composite and every
		// descendant.
		if (ctrl instanceof Composite) {
			Composite comp = (Composite) ctrl;
			comp.setEnabled(enabled);
			for (Control c: comp.getChildren()) {
				recursiveSetEnabled(c, enabled);
			}
		} else {
			ctrl.setEnabled(enabled);
		}
	}
	
	protected Select<Record> buildReadQuery(){
		// Selects every column of C770Y16F, qualified by the library that SqlLibrary resolves;
		// filtering is added by dbToVideoExchange.
		Table<Record> percipientData = Factory.table(SqlLibrary.getInstance().getFileLibraryName("C770Y16F"));
		return f.selectFrom(percipientData);
	}
	
	public boolean isYearLessThan2016(){
		// These year tests use compareTo, so only the numeric value matters, not the BigDecimal's
		// scale. They read the anno field, which setValLoadData must have set.
		if(anno.compareTo(new BigDecimal(2016))<0){
			return true;
		} else
			return false;
	}
	public boolean isYear2017(){
		if(anno.compareTo(new BigDecimal(2017))==0){
			return true;
		} else
			return false;
	}
	public boolean isYearGreaterEqualTo2018(){
		if(anno.compareTo(new BigDecimal(2018))>=0){
			return true;
		} else
			return false;
	}
	public boolean isYearGreaterEqualTo2019(){
		if(anno.compareTo(new BigDecimal(2019))>=0){
			return true;
		} else
			return false;
	}
	public boolean isYearGreaterEqualTo2020(){
		if(anno.compareTo(new BigDecimal(2020))>=0){
			return true;
		} else
			return false;
	}
	public boolean isYearGreaterEqualTo2021(){
		if(anno.compareTo(new BigDecimal(2021))>=0){
			return true;
		} else
			return false;
	}
}
