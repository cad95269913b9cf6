/*
 * Shows one row of the C770D16F table, chosen by five key values, as an editable Eclipse view
 * form, and writes edits back with an SQL UPDATE. setValLoadData stores the key. loadData reads
 * the row through dbToVideoExchange into an immutable snapshot map and copies it into the widgets;
 * when no row matches it blanks the form instead. On save, videoToDbExchange reads the widgets
 * into a second map, isDirty compares the two maps, and persist binds the second map into the
 * UPDATE. Dates are stored as yyyyMM and yyyyMMdd numbers, and checkboxes as 1 or 0.
 */
package it.smi.adex.views.mod770;

import it.smi.adex.Images;
import it.smi.adex.enums.TipoManutenzione;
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
import java.time.LocalDate;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.e4.xwt.XWT;
import org.eclipse.jface.action.Action;
import org.eclipse.nebula.widgets.formattedtext.BigDecimalFormatter;
import org.eclipse.nebula.widgets.formattedtext.DateFormatter;
import org.eclipse.nebula.widgets.formattedtext.DateTimeFormatter;
import org.eclipse.nebula.widgets.formattedtext.FormattedText;
import org.eclipse.swt.SWT;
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
 * Implements ISaveablePart2, so the workbench asks isDirty and promptToSaveOnClose before closing
 * the view; doSave hands off to persist.
 */
public class Mod770DFormView extends ViewPart implements ISaveablePart2 {
	
	public static String ID = "it.smi.adex.v.Mod770STIFormView";
	/**
	 * Form body placed inside the scrolled composite. It is also the root that
	 * disableConfirmedField enables or disables recursively.
	 */
	private Composite cmp;

	/**
	 * Each constant is both a column name of the table and the key for its value in
	 * originalValueMap and updatedValueMap. dbToVideoExchange reads result-set columns by these
	 * names, so they must match the table.
	 */
	public static final String CF_EVEN_ECCEZ	= "CFSODD";
	public static final String EVEN_ECCEZ		= "EVECDD";
	public static final String PERIOD_RIFER		= "PERIDD";
	public static final String RITEN_OPER		= "RIOPDD";
	public static final String CRED_RECUP		= "CRECDD";
	public static final String IMPOR_SCOMP		= "RNV1DD";
	public static final String VERS_ECCES		= "VECCDD";
	public static final String CRED_SCOMP		= "RNV3DD";
	public static final String IMPOR_VERS		= "IVERDD";
	public static final String INTERESSI		= "INTEDD";
	public static final String RAVVEDIMENTO		= "RAVVDD";
	public static final String NOTE				= "NOTEDD";
	public static final String TRIBUTO			= "CTRIDD";
	public static final String TESORERIA		= "TESODD";
	public static final String DATA_VERS		= "DTVEDD";
	public static final String NOTA_SOSP_COVID	= "SPCNDD";
	public static final String IMPOR_SOSP_COVID	= "SPCIDD";

	/**
	 * jOOQ factory used only to render the SELECT text in buildReadQuery. The query itself runs
	 * through StatementFactory with JDBC bind values.
	 */
	protected Factory f = new Factory(SQLDialect.DB2);

	/**
	 * Snapshot of the row as last read. It is null until the first successful read, and each later
	 * read replaces it whole; it is never edited.
	 */
	private Map<String, Object> originalValueMap;
	/**
	 * Widget values as last collected by videoToDbExchange. Each call overwrites every key, and
	 * persist binds its values from this map.
	 */
	private Map<String, Object> updatedValueMap = new HashMap<String, Object>();

	private Text cfEvenEccezWidget;
	private Combo evenEccezWidget;
	private FormattedText periodRiferWidget;
	private FormattedText ritenOperWidget;
	private FormattedText credRecupWidget;
	private FormattedText imporScompWidget;
	private FormattedText versEccesWidget;
	private FormattedText credScompWidget;
	private FormattedText imporVersWidget;
	private FormattedText interessiWidget;
	private Button ravvedimentoWidget;
	private Text noteWidget;
	private Text tributoWidget;
	private Button tesoreriaWidget;
	private DateChooserCombo dataVersWidget;
	private Text notaSospCovidWidget;
	private FormattedText imporSospCovidWidget;
	/**
	 * Radio pair that decides whether a payment date is stored. While the off button is selected,
	 * DATA_VERS is saved as zero.
	 */
	private Button dataOffWidget;
	private Button dataOnWidget;
	
	/**
	 * Record key, bound in this order to ANFODD, ORSEDD, TPINDD, NUFODD and PRRIDD in both the
	 * read and the update. anno also chooses the event code list in loadData.
	 */
	private BigDecimal anno = BigDecimal.ZERO ;
	private String modello = "";
	private String tipo = "";
	private BigDecimal prog = BigDecimal.ZERO;
	private BigDecimal prog2 = BigDecimal.ZERO;

	private Action reload;
	private Action save;
	
	/**
	 * Resize listener for the scrolled form. It fits the content to the visible width but never
	 * below minWidth, so a narrow view scrolls sideways instead of squeezing the fields.
	 */
	static class DefaultFormControlAdapter extends ControlAdapter {
		
		private final int minWidth;

		DefaultFormControlAdapter(int minWidth) {
			this.minWidth = minWidth;
		}

		@Override
		public void controlResized(ControlEvent e) {
			ScrolledComposite sc = (ScrolledComposite) e.widget;
			Composite content = (Composite) sc.getContent();
			Point scSize = sc.getSize();
			// The natural size comes first, to learn whether a vertical scrollbar will show.
			Point initial = content.computeSize(SWT.DEFAULT, SWT.DEFAULT);
			// When the content is taller than the view, the vertical bar takes room, so its width
			// is subtracted too. Example: a view 600 wide with a 17-pixel bar and border 1 gives
			// 600 - 17 - 2 = 581.
			if (initial.y > scSize.y) {
				initial = content.computeSize(scSize.x - sc.getVerticalBar().getSize().x - sc.getBorderWidth() * 2, SWT.DEFAULT);
			}
			else {
				initial = content.computeSize(scSize.x - sc.getBorderWidth() * 2, SWT.DEFAULT);
			}
			// Clamp to minWidth: with the adapter built at 250, a 200-pixel result becomes 250.
			if (initial.x < minWidth) {
				initial.x = minWidth;
			}
			content.setSize(initial);
			content.layout();
		}
	}

	/**
	 * Builds the form from the XWT description and adds the reload and save toolbar actions, both
	 * disabled until loadData finds a record. It then wires up scrolling and the date radio
	 * buttons.
	 */
	public void createPartControl(Composite parent) {
		parent.setLayout(new FillLayout());
		Control viewCtrl = UIUtils.createWidgetFromXWT(parent, Mod770DFormView.class);

		reload = new ReloadAction();
		getViewSite().getActionBars().getToolBarManager().add(reload);
		reload.setEnabled(false);

		save = new SaveAction();
		getViewSite().getActionBars().getToolBarManager().add(save);
		save.setEnabled(false);

		// Must run before the scrolled composite setup and the listeners below, which use the
		// fields it sets.
		loadWidgets(viewCtrl);

		ControlListener defFormCtrlAdap = new DefaultFormControlAdapter(250);

		cmp = (Composite) XWT.findElementByName(viewCtrl, "layoutComposite");
		ScrolledComposite scmp = (ScrolledComposite) XWT.findElementByName(viewCtrl, "scrLayoutComposite");
		scmp.setContent(cmp);
		// Taking the minimum size from the natural size makes the scrollbars appear whenever the
		// view is smaller than the form.
		scmp.setMinSize(cmp.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		scmp.addControlListener(defFormCtrlAdap);
	
		// Turning the date off only disables the picker. Its value stays, but videoToDbExchange
		// ignores it while the on button is not selected.
		dataOffWidget.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				dataVersWidget.setEnabled(false);
			}
			@Override
			public void widgetDefaultSelected(SelectionEvent event) {
				return;
			}
		});

		dataOnWidget.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				dataVersWidget.setEnabled(true);
			}
			@Override
			public void widgetDefaultSelected(SelectionEvent event) {
				return;
			}
		});
	}

	/**
	 * Looks up each named XWT control and keeps it in a field. Amount and month text fields are
	 * wrapped in FormattedText so that getValue and setValue work with BigDecimal and Date.
	 */
	private void loadWidgets(Control viewControl) {
		cfEvenEccezWidget = (Text) XWT.findElementByName(viewControl, "CF_EVEN_ECCEZ");
		evenEccezWidget = (Combo) XWT.findElementByName(viewControl, "EVEN_ECCEZ");
		periodRiferWidget = new FormattedText((Text) XWT.findElementByName(viewControl, "PERIOD_RIFER"));
		ritenOperWidget = new FormattedText((Text) XWT.findElementByName(viewControl, "RITEN_OPER"));
		credRecupWidget = new FormattedText((Text) XWT.findElementByName(viewControl, "CRED_RECUP"));
		imporScompWidget = new FormattedText((Text) XWT.findElementByName(viewControl, "IMPOR_SCOMP"));
		versEccesWidget = new FormattedText((Text) XWT.findElementByName(viewControl, "VERS_ECCES"));
		credScompWidget = new FormattedText((Text) XWT.findElementByName(viewControl, "CRED_SCOMP"));
		imporVersWidget = new FormattedText((Text) XWT.findElementByName(viewControl, "IMPOR_VERS"));
		interessiWidget = new FormattedText((Text) XWT.findElementByName(viewControl, "INTERESSI"));
		ravvedimentoWidget = (Button) XWT.findElementByName(viewControl, "RAVVEDIMENTO");
		noteWidget = (Text) XWT.findElementByName(viewControl, "NOTE");
		tributoWidget = (Text) XWT.findElementByName(viewControl, "TRIBUTO");
		tesoreriaWidget = (Button) XWT.findElementByName(viewControl, "TESORERIA");

		// sostituisco il controllo data dell'XWT con un DateChooserCombo
		Control oldDateTime = (Control) XWT.findElementByName(viewControl, "DATA_VERS");
		// The XWT date control is swapped for a DateChooserCombo in the same parent with the same
		// layout data. The parent is then laid out again so the new widget takes the old one's
		// place.
		if( oldDateTime != null ) {
			Composite parent = oldDateTime.getParent();
			Object layoutData = oldDateTime.getLayoutData();
			oldDateTime.dispose();

			dataVersWidget = new DateChooserCombo(parent, 34816, Locale.ITALIAN) {
				protected Image getImage() {
					return Images.get("icons/calendar.png");
				}
			};
			if( layoutData != null ) {
				dataVersWidget.setLayoutData(layoutData);
			}
			
			parent.layout(true, true);
		}
		
		notaSospCovidWidget = (Text) XWT.findElementByName(viewControl, "NOTA_SOSP_COVID");
		imporSospCovidWidget = new FormattedText((Text) XWT.findElementByName(viewControl, "IMPOR_SOSP_COVID"));
		dataOffWidget = (Button) XWT.findElementByName(viewControl, "DATA_VERS_OFF");
		dataOnWidget = (Button) XWT.findElementByName(viewControl, "DATA_VERS_ON");
		
		// ----------------------------------------------
		// predispongo formatter
		periodRiferWidget.setFormatter(new DateTimeFormatter("MM/yyyy"));
		// Allows up to two decimals; all eight amount fields use this same pattern.
		ritenOperWidget.setFormatter(new BigDecimalFormatter("###########.##"));
		credRecupWidget.setFormatter(new BigDecimalFormatter("###########.##"));
		imporScompWidget.setFormatter(new BigDecimalFormatter("###########.##"));
		versEccesWidget.setFormatter(new BigDecimalFormatter("###########.##"));
		credScompWidget.setFormatter(new BigDecimalFormatter("###########.##"));
		imporVersWidget.setFormatter(new BigDecimalFormatter("###########.##"));
		interessiWidget.setFormatter(new BigDecimalFormatter("###########.##"));
		imporSospCovidWidget.setFormatter(new BigDecimalFormatter("###########.##"));
		
		// The date pattern and locale come from the profile of the current connection, so the
		// picker shows dates the way that profile defines them.
		DateFormatter dateFormatter = new DateFormatter(ConnectionFactory.getInstance().getCurrentISeriesConnection().getProfile().getDateFormat(), ConnectionFactory.getInstance().getCurrentISeriesConnection().getProfile().getLocale());
		// Decides which century a two-digit year typed by the user falls in.
		dateFormatter.set2DigitYearStart(UIUtils.getTwoDigitStartDate());
		dataVersWidget.setFormatter(dateFormatter);
	}

	/**
	 * Toolbar save: collects the widgets, writes the row, reloads it, then refreshes the related
	 * view if it is open.
	 */
	private class SaveAction extends Action {

		public SaveAction() {
			setText("Salva");
			setToolTipText("Salva");
			setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_ETOOL_SAVE_EDIT));
		}

		@Override
		public void run() {

			if (checkData()) {
				// Fills updatedValueMap; persist reads it after isDirty has filled it again from
				// the same widgets.
				videoToDbExchange();
				// doSave ignores the monitor and calls persist, which writes only when isDirty
				// finds a difference.
				Mod770DFormView.this.doSave(null);
				// Cleared after the write so the reloaded record becomes the new baseline and
				// isDirty reports false until the next edit.
				updatedValueMap.clear();
				loadData();
				// Looks for the list view in the active page. When it is not open, nothing more is
				// refreshed and AggiornaStatoRecordA is not called.
				IViewPart view = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView("it.smi.adex.v.Mod770STI");
				if (view != null) {
					Mod770DView provTotView = ((Mod770DView)view);
					// Receives only the first four key values; prog2 is not passed.
					Mod770Utils.AggiornaStatoRecordA(anno, modello, tipo, prog);
					provTotView.ricarica();
					provTotView.ricaricaGridA();
				}
			}
		}
	}

	/**
	 * Toolbar reload: discards unsaved edits by reading the row again and overwriting the widgets.
	 */
	private class ReloadAction extends Action {

		public ReloadAction() {
			setText("Ricarica");
			setToolTipText("Ricarica");
			setImageDescriptor(Images.getDescriptor("icons/arrow_refresh.png"));
		}

		@Override
		public void run() {
			loadData();
		}
	}

	/**
	 * Reads the row and copies it into the widgets, returning true. When no row matches or the
	 * read fails, it blanks the form, disables both actions and returns false.
	 */
	protected boolean loadData() {
		boolean haveRecord = dbToVideoExchange();
		
		// codici evento eccezionale in base all'anno
		if (isYearGreaterEqualTo2021()) {
			// Items must be set before the selection below, because select looks up the stored
			// code by its text.
			evenEccezWidget.setItems(new String[] {"","1","99"});
		} else if (isYearGreaterEqualTo2020()) {
			evenEccezWidget.setItems(new String[] {"","1","15"});
		}  else if (isYearGreaterEqualTo2019()) {
			evenEccezWidget.setItems(new String[] {"","1","3"});
		}  else if (isYearGreaterEqualTo2018()) {
			evenEccezWidget.setItems(new String[] {"","1","5"});
		}  else if (isYearGreaterEqualTo2017()) {
			evenEccezWidget.setItems(new String[] {"","1","3", "8"});
		} else if (isYearLessThan2016()) {
			evenEccezWidget.setItems(new String[] {"","1","2","3","4","30"});
		} else {
			evenEccezWidget.setItems(new String[] {"","1","3","6"});
		}
		
		// The items are already replaced above, so even a blank form offers the codes for the
		// current year.
		if( ! haveRecord ) {
			loadDefault();
			return false;
		}

		save.setEnabled(true);
		reload.setEnabled(true);
		
		// ----------------------------------------------
		// CF_EVEN_ECCEZ
		String cfEvenEccez = (String)originalValueMap.get(CF_EVEN_ECCEZ);
		cfEvenEccezWidget.setText(cfEvenEccez);

		// EVEN_ECCEZ
		BigDecimal evenEccez = (BigDecimal)originalValueMap.get(EVEN_ECCEZ);
		// Zero means no event and selects the blank first item. Otherwise the code's text is
		// looked up. A code missing from this year's list gives index -1, which Combo.select
		// ignores, so nothing is selected.
		if (evenEccez.compareTo(BigDecimal.ZERO) == 0)
			evenEccezWidget.select(0);
		else
			evenEccezWidget.select(evenEccezWidget.indexOf(evenEccez.toString()));
		
		// periodRifer
		BigDecimal periodRifer = (BigDecimal)originalValueMap.get(PERIOD_RIFER);
		Date periodRiferDate;
		// Stored as a yyyyMM number. Example: 202103 splits into year 2021 and month 3 and becomes
		// 1 March 2021. Zero clears the field.
		if( periodRifer.compareTo(BigDecimal.ZERO) != 0 ) {
			String periodRiferString = periodRifer.toString();
			String mesePeriodRiferString = periodRiferString.substring(4, 6);
			int mesePeriodRifer = Integer.parseInt(mesePeriodRiferString);
			String annoPeriodRiferString = periodRiferString.substring(0, 4);
			int annoPeriodRifer = Integer.parseInt(annoPeriodRiferString);
			periodRiferDate = java.sql.Date.valueOf(LocalDate.of(annoPeriodRifer, mesePeriodRifer, 1));
		} else {
			periodRiferDate = null;
		}
		
		periodRiferWidget.setValue(periodRiferDate);
		
		// ritenOper
		BigDecimal ritenOper = (BigDecimal)originalValueMap.get(RITEN_OPER);
		ritenOperWidget.setValue(ritenOper);

		// credRecup
		BigDecimal credRecup = (BigDecimal)originalValueMap.get(CRED_RECUP);
		credRecupWidget.setValue(credRecup);

		// imporScomp
		BigDecimal imporScomp = (BigDecimal)originalValueMap.get(IMPOR_SCOMP);
		imporScompWidget.setValue(imporScomp);

		// versEcces
		BigDecimal versEcces = (BigDecimal)originalValueMap.get(VERS_ECCES);
		versEccesWidget.setValue(versEcces);

		// credScomp
		BigDecimal credScomp = (BigDecimal)originalValueMap.get(CRED_SCOMP);
		credScompWidget.setValue(credScomp);

		// imporVers
		BigDecimal imporVers = (BigDecimal)originalValueMap.get(IMPOR_VERS);
		imporVersWidget.setValue(imporVers);

		// interessi
		BigDecimal interessi = (BigDecimal)originalValueMap.get(INTERESSI);
		interessiWidget.setValue(interessi);

		// ravvedimento
		BigDecimal ravvedimento = (BigDecimal)originalValueMap.get(RAVVEDIMENTO);
		// Only a stored 1 checks the box; any other value leaves it clear.
		boolean ravvedimentoSelection = ravvedimento.compareTo(BigDecimal.ONE) == 0;
		ravvedimentoWidget.setSelection(ravvedimentoSelection);

		// note
		String note = (String)originalValueMap.get(NOTE);
		noteWidget.setText(note);

		// tributo
		String tributo = (String)originalValueMap.get(TRIBUTO);
		tributoWidget.setText(tributo);

		// tesoreria
		BigDecimal tesoreria = (BigDecimal)originalValueMap.get(TESORERIA);
		boolean tesoreriaSelection = tesoreria.compareTo(BigDecimal.ONE) == 0;
		tesoreriaWidget.setSelection(tesoreriaSelection);
		
		// data versamento
		BigDecimal dataVers = (BigDecimal)originalValueMap.get(DATA_VERS);
		// Zero means no payment date: the off radio is chosen and the picker disabled, while the
		// picker keeps its previous value.
		if (dataVers.compareTo(BigDecimal.ZERO) == 0) {
			dataOnWidget.setSelection(false);
			dataOffWidget.setSelection(true);
			dataVersWidget.setEnabled(false);
		}
		else {
			// Stored as yyyyMMdd. Example: 20210315 gives year 2021, month 3, day 15.
			String dataVersString = dataVers.toString();
			String annoDataVersString = dataVersString.substring(0, 4);
			int annoDataVers = Integer.parseInt(annoDataVersString);
			String meseDataVersString = dataVersString.substring(4, 6);
			int meseDataVers = Integer.parseInt(meseDataVersString);
			String giornoDataVersString = dataVersString.substring(6, 8);
			int giornoDataVers = Integer.parseInt(giornoDataVersString);
			
			Calendar cal = Calendar.getInstance(ConnectionFactory.getInstance().getCurrentISeriesConnection().getProfile().getLocale());
			// Calendar months start at zero, hence the minus one: month 3 becomes index 2. Only
			// the date fields are set, so the time of day stays as it was when the calendar was
			// created.
			cal.set(annoDataVers, meseDataVers - 1, giornoDataVers);
	
			dataVersWidget.setValue(cal.getTime());
			
			dataOnWidget.setSelection(true);
			dataOffWidget.setSelection(false);
			dataVersWidget.setEnabled(true);
		}
		
		// nota sospensione covid
		String notaSospCovid = (String)originalValueMap.get(NOTA_SOSP_COVID);
		notaSospCovidWidget.setText(notaSospCovid);

		// importo sospensione covid
		BigDecimal imporSospCovid = (BigDecimal)originalValueMap.get(IMPOR_SOSP_COVID);
		imporSospCovidWidget.setValue(imporSospCovid);

		return true;
	}

	/**
	 * Blank state used when no row is loaded: empty texts, zero amounts and no date. Both actions
	 * are disabled, so nothing can be saved over a missing row.
	 */
	private void loadDefault() {
		save.setEnabled(false);
		reload.setEnabled(false);
		
		cfEvenEccezWidget.setText("");
		evenEccezWidget.select(0);
		periodRiferWidget.setValue(null);
		ritenOperWidget.setValue(0);
		credRecupWidget.setValue(0);
		imporScompWidget.setValue(0);
		versEccesWidget.setValue(0);
		credScompWidget.setValue(0);
		imporVersWidget.setValue(0);
		interessiWidget.setValue(0);
		ravvedimentoWidget.setSelection(false);
		noteWidget.setText("");
		tributoWidget.setText("");
		tesoreriaWidget.setSelection(false);
		dataVersWidget.setValue(null);
		notaSospCovidWidget.setText("");
		imporSospCovidWidget.setValue(0);
		
		dataOnWidget.setSelection(false);
		dataOffWidget.setSelection(true);
		dataVersWidget.setEnabled(false);
	}
	
	public void setFocus() {

	}
	
	private boolean checkData() {
		return true;
	}

	/**
	 * Writes updatedValueMap back to the keyed row with one UPDATE. isDirty runs first and refills
	 * updatedValueMap from the widgets, so the bound values are the ones on screen. When nothing
	 * changed, or no row has been loaded yet, nothing is written.
	 */
	private void persist() {
		PreparedStatement st = null;

		if( ! isDirty() ) {
			return;
		}

		try {
			// Placeholders: seventeen form columns, then MANUDD, UTENDD and DATADD, then the five
			// key columns, 25 in all. The setter calls below must follow exactly this order.
			String sql = new StringBuilder("UPDATE ").append(SqlLibrary.getInstance().getFileLibraryName("C770D16F"))
					.append(" set CFSODD = ?, EVECDD = ?, PERIDD= ?, RIOPDD = ?, CRECDD = ?, RNV1DD = ?, VECCDD = ?, RNV3DD = ?, IVERDD = ?, INTEDD = ?,")
					.append(" RAVVDD = ?, NOTEDD = ?, CTRIDD = ?, TESODD = ?, DTVEDD = ?, SPCNDD = ?, SPCIDD = ?, MANUDD = ?, UTENDD = ?, DATADD = ? WHERE ANFODD = ? and ORSEDD = ? and TPINDD = ?")
					.append(" and NUFODD = ? and PRRIDD = ?")
					.toString();
			st = StatementFactory.newPreparedStatement(sql);

			int i = 1;

			// cfEvenEccez
			String cfEvenEccez = (String)updatedValueMap.get(CF_EVEN_ECCEZ);
			st.setString(i++, cfEvenEccez);
			
			// evenEccez
			BigDecimal evenEccez = (BigDecimal)updatedValueMap.get(EVEN_ECCEZ);
			st.setBigDecimal(i++, evenEccez);
			
			// periodRifer
			BigDecimal periodRifer = (BigDecimal)updatedValueMap.get(PERIOD_RIFER);
			st.setBigDecimal(i++, periodRifer);

			// ritenOper
			BigDecimal ritenOper = (BigDecimal)updatedValueMap.get(RITEN_OPER);
			st.setBigDecimal(i++, ritenOper);

			// credRecup
			BigDecimal credRecup = (BigDecimal)updatedValueMap.get(CRED_RECUP);
			st.setBigDecimal(i++, credRecup);

			// imporScomp
			BigDecimal imporScomp = (BigDecimal)updatedValueMap.get(IMPOR_SCOMP);
			st.setBigDecimal(i++, imporScomp);

			// versEcces
			BigDecimal versEcces = (BigDecimal)updatedValueMap.get(VERS_ECCES);
			st.setBigDecimal(i++, versEcces);

			// credScomp
			BigDecimal credScomp = (BigDecimal)updatedValueMap.get(CRED_SCOMP);
			st.setBigDecimal(i++, credScomp);

			// imporVers
			BigDecimal imporVers = (BigDecimal)updatedValueMap.get(IMPOR_VERS);
			st.setBigDecimal(i++, imporVers);

			// interessi
			BigDecimal interessi = (BigDecimal)updatedValueMap.get(INTERESSI);
			st.setBigDecimal(i++, interessi);

			// ravvedimento
			BigDecimal ravvedimento = (BigDecimal)updatedValueMap.get(RAVVEDIMENTO);
			st.setBigDecimal(i++, ravvedimento);

			// note
			String note = (String)updatedValueMap.get(NOTE);
			st.setString(i++, note);

			// tributo
			String tributo = (String)updatedValueMap.get(TRIBUTO);
			st.setString(i++, tributo);

			// tesoreria
			BigDecimal tesoreria = (BigDecimal)updatedValueMap.get(TESORERIA);
			st.setBigDecimal(i++, tesoreria);

			// dataVers
			BigDecimal dataVers = (BigDecimal)updatedValueMap.get(DATA_VERS);
			st.setBigDecimal(i++, dataVers);
			
			// notaSospCovid
			String notaSospCovid = (String)updatedValueMap.get(NOTA_SOSP_COVID);
			st.setString(i++, notaSospCovid);

			// imporSospCovid
			BigDecimal imporSospCovid = (BigDecimal)updatedValueMap.get(IMPOR_SOSP_COVID);
			st.setBigDecimal(i++, imporSospCovid);

			// Ricalcolo manu, utente e data aggiornamento
			st.setString(i++, "S");
			st.setString(i++, ConnectionFactory.getInstance().getCurrentISeriesConnection().getCurrentUser());
			st.setBigDecimal(i++, UIUtils.fromDateToBigDecimal(null));

			// Key values come last, in the order of the WHERE clause.
			st.setBigDecimal(i++, anno);
			st.setString(i++, modello);
			st.setString(i++, tipo);
			st.setBigDecimal(i++, prog);
			st.setBigDecimal(i++, prog2);
			st.execute();
		}
		catch (SQLException e) {
			// Errors are shown in a message box and printed. They are not rethrown, so the caller
			// carries on.
			MessageBox mb = new MessageBox(Display.getCurrent().getActiveShell(), SWT.OK);
			mb.setText(getTitle());
			mb.setMessage("Errore durante il salvataggio dei dati");
			mb.open();
			e.printStackTrace();
		}
		finally {
			// Closes the statement on both success and failure.
			StatementFactory.close(st);
		}
	}

	@Override
	public void doSave(IProgressMonitor monitor) {
		persist();
	}

	@Override
	public void doSaveAs() {
		
	}

	@Override
	public boolean isDirty() {
		// Refills updatedValueMap from the widgets and compares it key by key with the loaded
		// snapshot; the first difference ends the loop. Before any snapshot exists, nothing counts
		// as changed.
		boolean isDirty = false;
		if( originalValueMap == null ) {
			return false;
		}
		videoToDbExchange();
		
		for( Map.Entry<String, Object> dataValue : originalValueMap.entrySet() ) {
			String key = dataValue.getKey();
			// Keys missing from the updated map count as unchanged. That map was just filled from
			// the widgets, so edits not yet saved are seen here.
			if( updatedValueMap != null && updatedValueMap.containsKey(key) ) {
				// BigDecimal.equals compares scale as well as value, so 1.5 and 1.50 count as
				// different. Strings on both sides were trimmed before being stored.
				if( ! dataValue.getValue().equals(updatedValueMap.get(key)) ) {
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
	public boolean isSaveOnCloseNeeded() {
		return true;
	}

	@Override
	public int promptToSaveOnClose() {
		// Called by the workbench on close because isSaveOnCloseNeeded returns true. The user's
		// answer maps to the matching ISaveablePart2 constant, and an unchanged form returns
		// DEFAULT.
		if( isDirty() ) {
			MessageBox mb = new MessageBox(Display.getCurrent().getActiveShell(), SWT.YES | SWT.NO | SWT.CANCEL);
			mb.setText(getTitle());
			mb.setMessage("Il contenuto \u00e8 stato modificato. Salvare?");
			int response = mb.open();
			switch( response ) {
				case SWT.CANCEL:
					return ISaveablePart2.CANCEL;
				case SWT.NO:
					return ISaveablePart2.NO;
				case SWT.YES:
					return ISaveablePart2.YES;
				default:
					break;
			}
		}
		return ISaveablePart2.DEFAULT;
	}
	
	/**
	 * Sets the record key. Call it before loadData, which reads with whatever key is stored; the
	 * defaults are zero and empty strings.
	 */
	protected void setValLoadData( BigDecimal anno, String modello, String tipo, BigDecimal prog, BigDecimal prog2 ) {
		this.anno = anno;
		this.modello = modello;
		this.tipo = tipo;
		this.prog = prog;
		this.prog2 = prog2;
	}
	
	/**
	 * Reads the keyed row into a new map and publishes it as an unmodifiable originalValueMap.
	 * Returns false when no row matches or a SQL error occurs; in both cases the previous snapshot
	 * stays in place.
	 */
	private boolean dbToVideoExchange() {
		Map<String, Object> tempMap = new HashMap<String, Object>();

		PreparedStatement st = null;
		ResultSet rs = null;
		try {
			// Appended, with its leading space, to the SQL text that jOOQ renders. The five values
			// are bound by position below.
			String where = " where ANFODD = ? and ORSEDD = ? and TPINDD = ? and NUFODD = ? and PRRIDD = ?";
			st = StatementFactory.newPreparedStatement((buildReadQuery().getSQL()).concat(where));
			st.setBigDecimal(1, anno);
			st.setString(2, modello);
			st.setString(3, tipo);
			st.setBigDecimal(4, prog);
			st.setBigDecimal(5, prog2);
			rs = st.executeQuery();
			// Only the first matching row is used.
			if( ! rs.next() ) {
				return false;
			}

			// ----------------------------------------------
			// CF_EVEN_ECCEZ
			tempMap.put(CF_EVEN_ECCEZ, rs.getString(CF_EVEN_ECCEZ).trim());

			// EVEN_ECCEZ
			tempMap.put(EVEN_ECCEZ, rs.getBigDecimal(EVEN_ECCEZ));

			// PERIOD_RIFER
			tempMap.put(PERIOD_RIFER, rs.getBigDecimal(PERIOD_RIFER));
			
			// RITEN_OPER
			tempMap.put(RITEN_OPER, rs.getBigDecimal(RITEN_OPER));
			
			// CRED_RECUP
			tempMap.put(CRED_RECUP, rs.getBigDecimal(CRED_RECUP));
			
			// IMPOR_SCOMP
			tempMap.put(IMPOR_SCOMP, rs.getBigDecimal(IMPOR_SCOMP));
			
			// VERS_ECCES
			tempMap.put(VERS_ECCES, rs.getBigDecimal(VERS_ECCES));
			
			// CRED_SCOMP
			tempMap.put(CRED_SCOMP, rs.getBigDecimal(CRED_SCOMP));
			
			// IMPOR_VERS
			tempMap.put(IMPOR_VERS, rs.getBigDecimal(IMPOR_VERS));
			
			// INTERESSI
			tempMap.put(INTERESSI, rs.getBigDecimal(INTERESSI));
			
			// RAVVEDIMENTO
			tempMap.put(RAVVEDIMENTO, rs.getBigDecimal(RAVVEDIMENTO));
			
			// NOTE
			tempMap.put(NOTE, rs.getString(NOTE).trim());
			
			// TRIBUTO
			tempMap.put(TRIBUTO, rs.getString(TRIBUTO).trim());
			
			// TESORERIA
			tempMap.put(TESORERIA, rs.getBigDecimal(TESORERIA));
			
			// DATA_VERS
			tempMap.put(DATA_VERS, rs.getBigDecimal(DATA_VERS));
			
			// NOTA_SOSP_COVID
			tempMap.put(NOTA_SOSP_COVID, rs.getString(NOTA_SOSP_COVID).trim());

			// IMPOR_SOSP_COVID
			tempMap.put(IMPOR_SOSP_COVID, rs.getBigDecimal(IMPOR_SOSP_COVID));
		}
		catch (SQLException e) {
			// Prints the stack trace only. The caller sees false, the same as for a missing row,
			// and loadData blanks the form.
			e.printStackTrace();
			return false;
		}
		finally {
			StatementFactory.close(rs, st);
		}

		// Published only after every column was read, so a partial read never becomes the
		// snapshot.
		originalValueMap = Collections.unmodifiableMap(tempMap);
		
		return true;
	}

	/**
	 * Reads every widget into updatedValueMap with the same encodings dbToVideoExchange reads:
	 * trimmed text, zero for empty amounts, 1 or 0 for checkboxes, and yyyyMM or yyyyMMdd numbers
	 * for dates.
	 */
	private void videoToDbExchange() {
		// CF_EVEN_ECCEZ
		String cfEvenEccez = cfEvenEccezWidget.getText().trim();
		updatedValueMap.put(CF_EVEN_ECCEZ, cfEvenEccez);

		// EVEN_ECCEZ
		BigDecimal evenEccez;
		// Index -1 (nothing selected) and index 0 (the blank item) both give zero. Otherwise the
		// item text is the code, so item 99 becomes 99.
		if( evenEccezWidget.getSelectionIndex() <= 0 ) {
			evenEccez = BigDecimal.ZERO;
		}
		else {
			String evenEccezString = evenEccezWidget.getItem(evenEccezWidget.getSelectionIndex()).trim();
			evenEccez = new BigDecimal(evenEccezString);
		}
		updatedValueMap.put(EVEN_ECCEZ, evenEccez);

		// PERIOD_RIFER (yyyyMM)
		Date periodRiferDate = (Date)periodRiferWidget.getValue();
		BigDecimal periodRifer;
		if( periodRiferDate != null ) {
			// Converted through java.sql.Date to a LocalDate in the default time zone to pick out
			// year and month. Example: March 2021 gives 2021 and 03, joined as 202103.
			LocalDate periodRiferLocalDate = new java.sql.Date(periodRiferDate.getTime()).toLocalDate();
			int mesePeriodRifer = periodRiferLocalDate.getMonthValue();
			int annoPeriodRifer = periodRiferLocalDate.getYear();
			String periodRiferString = new StringBuilder(String.format("%04d", annoPeriodRifer)).append(String.format("%02d", mesePeriodRifer)).toString();
			periodRifer = new BigDecimal(periodRiferString);
		}
		else {
			periodRifer = BigDecimal.ZERO;
		}
		updatedValueMap.put(PERIOD_RIFER, periodRifer);
		
		// RITEN_OPER
		BigDecimal ritenOper = (BigDecimal)ritenOperWidget.getValue();
		if( ritenOper == null ) {
			ritenOper = BigDecimal.ZERO;
		}
		updatedValueMap.put(RITEN_OPER, ritenOper);

		// CRED_RECUP
		BigDecimal credRecup = (BigDecimal)credRecupWidget.getValue();
		if( credRecup == null ) {
			credRecup = BigDecimal.ZERO;
		}
		updatedValueMap.put(CRED_RECUP, credRecup);

		// IMPOR_SCOMP
		BigDecimal imporScomp = (BigDecimal)imporScompWidget.getValue();
		if( imporScomp == null ) {
			imporScomp = BigDecimal.ZERO;
		}
		updatedValueMap.put(IMPOR_SCOMP, imporScomp);

		// VERS_ECCES
		BigDecimal versEcces = (BigDecimal)versEccesWidget.getValue();
		if( versEcces == null ) {
			versEcces = BigDecimal.ZERO;
		}
		updatedValueMap.put(VERS_ECCES, versEcces);

		// CRED_SCOMP
		BigDecimal credScomp = (BigDecimal)credScompWidget.getValue();
		if( credScomp == null ) {
			credScomp = BigDecimal.ZERO;
		}
		updatedValueMap.put(CRED_SCOMP, credScomp);

		// IMPOR_VERS
		BigDecimal imporVers = (BigDecimal)imporVersWidget.getValue();
		if( imporVers == null ) {
			imporVers = BigDecimal.ZERO;
		}
		updatedValueMap.put(IMPOR_VERS, imporVers);

		// INTERESSI
		BigDecimal interessi = (BigDecimal)interessiWidget.getValue();
		if( interessi == null ) {
			interessi = BigDecimal.ZERO;
		}
		updatedValueMap.put(INTERESSI, interessi);

		// RAVVEDIMENTO
		boolean ravvedimentoSelection = ravvedimentoWidget.getSelection();
		BigDecimal ravvedimento;
		if( ravvedimentoSelection ) {
			ravvedimento = BigDecimal.ONE;
		}
		else {
			ravvedimento = BigDecimal.ZERO;
		}
		updatedValueMap.put(RAVVEDIMENTO, ravvedimento);

		// NOTE
		String note = noteWidget.getText().trim();
		updatedValueMap.put(NOTE, note);
		
		// TRIBUTO
		String tributo = tributoWidget.getText().trim();
		updatedValueMap.put(TRIBUTO, tributo);

		// TESORERIA
		boolean tesoreriaSelection = tesoreriaWidget.getSelection();
		BigDecimal tesoreria;
		if( tesoreriaSelection ) {
			tesoreria = BigDecimal.ONE;
		}
		else {
			tesoreria = BigDecimal.ZERO;
		}
		updatedValueMap.put(TESORERIA, tesoreria);

		// DATA_VERS (yyyyMMdd)
		BigDecimal dataVers = BigDecimal.ZERO;
		// A date counts only when the on radio is selected and a value is present. Otherwise zero
		// is stored, which loadData reads back as no date.
		if( dataOnWidget.getSelection() && dataVersWidget.getValue() != null ) {
			// Example: 15 March 2021 formats as 20210315.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
			String dataVersString = sdf.format(dataVersWidget.getValue());
			dataVers = new BigDecimal(dataVersString);
		}
		updatedValueMap.put(DATA_VERS, dataVers);

		// NOTA_SOSP_COVID
		String notaSospCovid = notaSospCovidWidget.getText().trim();
		updatedValueMap.put(NOTA_SOSP_COVID, notaSospCovid);
		
		// IMPOR_SOSP_COVID
		BigDecimal imporSospCovid = (BigDecimal)imporSospCovidWidget.getValue();
		if( imporSospCovid == null ) {
			imporSospCovid = BigDecimal.ZERO;
		}
		updatedValueMap.put(IMPOR_SOSP_COVID, imporSospCovid);
	}
	
	/**
	 * Locks the whole form when the maintenance type is suspended or the state is C. Otherwise it
	 * unlocks the form and reloads the row, dropping unsaved edits.
	 */
	protected void disableConfirmedField(String state, TipoManutenzione tipoManutenzione) {

		if(tipoManutenzione.isSospeso() || state.equals("C") ) {
			recursiveSetEnabled(cmp, false);
		}
		else {
			recursiveSetEnabled(cmp, true);
			loadData();
		}
	}
	
	/**
	 * Sets the flag on the control and, for a composite, on every descendant, so each nested field
	 * follows the top-level state.
	 */
	private static void recursiveSetEnabled(Control ctrl, boolean enabled) {
		if( ctrl instanceof Composite ) {
			Composite comp = (Composite)ctrl;
			comp.setEnabled(enabled);
			for( Control c : comp.getChildren() ) {
				recursiveSetEnabled(c, enabled);
			}
		}
		else {
			ctrl.setEnabled(enabled);
		}
	}

	/**
	 * Selects all columns of C770D16F, in the library that SqlLibrary resolves for it.
	 * dbToVideoExchange adds the WHERE clause as text.
	 */
	protected Select<Record> buildReadQuery() {
		Table<Record> percipientData = Factory.table(SqlLibrary.getInstance().getFileLibraryName("C770D16F"));
		
		return f.selectFrom(percipientData);
		
	}
	
	/**
	 * Year checks on anno, used by loadData to choose the event codes. Each uses compareTo, so
	 * scale does not matter and 2016.0 counts as 2016.
	 */
	public boolean isYearLessThan2016() {
		if (anno.compareTo(new BigDecimal(2016)) < 0) {
			return true;
		} else {
			return false;
		}
	}
	public boolean isYearGreaterEqualTo2017() {
		if (anno.compareTo(new BigDecimal(2017)) >= 0) {
			return true;
		} else {
			return false;
		}
	}
	public boolean isYearGreaterEqualTo2018() {
		if (anno.compareTo(new BigDecimal(2018)) >= 0) {
			return true;
		} else {
			return false;
		}
	}
	public boolean isYearGreaterEqualTo2019() {
		if (anno.compareTo(new BigDecimal(2019)) >= 0) {
			return true;
		} else {
			return false;
		}
	}
	public boolean isYearGreaterEqualTo2020() {
		if (anno.compareTo(new BigDecimal(2020)) >= 0) {
			return true;
		} else {
			return false;
		}
	}
	public boolean isYearGreaterEqualTo2021() {
		if (anno.compareTo(new BigDecimal(2021)) >= 0) {
			return true;
		} else {
			return false;
		}
	}
}
