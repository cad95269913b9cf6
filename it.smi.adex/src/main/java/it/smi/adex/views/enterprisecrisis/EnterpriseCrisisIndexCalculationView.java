/*
 * Builds and runs an Eclipse workbench view that calculates, stores and displays six crisis
 * indices for one analysis, whose key is the static progAnl. createPartControl builds the widgets
 * from an XWT description and, for an analysis whose balance is not marked closed, sums
 * reclassified balance rows from CRDIB00F into numerators and denominators. calculationIndex turns
 * those sums into percentages and writes them, with thresholds taken from settings, into CRDII00F.
 * refresh then rereads that row into originalValueMap, sets the alert icons and draws one chart
 * per index from the same map, while infoMonthLater fills three columns for earlier analyses found
 * by date. The note text is the one value compared by isDirty and written back by saveDb, which
 * runs before a reload or close when the user confirms.
 */
package it.smi.adex.views.enterprisecrisis;

import it.smi.adex.Images;
import it.smi.adex.Messages;
import it.smi.adex.enums.EnterpriseCrisisIndexEnum;
import it.smi.adex.enums.ValueLimitPrefPageType;
import it.smi.adex.utils.Annotations;
import it.smi.adex.utils.UIUtils;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.adex.utils.charts.enterprisecrisis.IndexChart;
import it.smi.adex.utils.enterprisecrisis.EnterpriseCrisisUtils;
import it.smi.palmax.chart.utils.ChartComposite;
import it.smi.palmax.connection.ConnectionFactory;
import it.smi.palmax.event.EventManager;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.event.Event;
import javax.event.Observes;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.e4.xwt.XWT;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.nebula.widgets.formattedtext.BigDecimalFormatter;
import org.eclipse.nebula.widgets.formattedtext.FormattedText;
import org.eclipse.nebula.widgets.formattedtext.StringFormatter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.ISaveablePart2;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;
import org.jfree.chart.JFreeChart;

/**
 * Implements ISaveablePart2 so the workbench calls isDirty and promptToSaveOnClose when the view
 * is closed; saving goes through saveDb, not through doSave.
 */
public class EnterpriseCrisisIndexCalculationView extends ViewPart implements ISaveablePart2 {
 
   public static final String ID = "it.smi.adex.v.EnterpriseCrisisIndexCalculation"; //$NON-NLS-1$   
   private static final Logger log = Logger.getLogger(EnterpriseCrisisIndexCalculationView.class);   
    /**
     * Static, so it is created once when the class is loaded and the same image is shared by the
     * six info buttons of every instance.
     */
    private static Image infoImage =Images.getDescriptor( "icons/infoIconGrey.png" ).createImage();
    /**
     * Fired at the end of each refresh to tell observers of the checklist refresh qualifier that
     * the analysis shown here was reloaded.
     */
    private final Event<Annotations.EnterpriseCrisisCheckListRefreshEvent> event = new Event<>(Annotations.EnterpriseCrisisCheckListRefresh.class);

	
	/**
	 * Alert icon shown when an index is in alert; offAllertImg below is shown otherwise, and both
	 * are disposed in dispose.
	 */
	Image onAllertImg=Images.getDescriptor("icons/NO.png").createImage();
	Image offAllertImg=Images.getDescriptor("icons/OK.png").createImage();
	   
		/**
		 * Holds the CRDII00F row for progAnl, keyed by column name and scaled to two decimals by
		 * getValueDb. The EnterpriseCrisisIndexEnum getters used by loadData and the charts only
		 * find a value here if they return these same column names.
		 */
		private final Map<String, BigDecimal> originalValueMap = new HashMap<>();
		/**
		 * Note text as last read from the database, trimmed; it is the baseline isDirty compares
		 * against.
		 */
		private final Map<String, String> originalValueMapSave = new HashMap<>();
		/**
		 * Note text as currently typed, trimmed; setUpdateValue refills it each time isDirty runs,
		 * and saveDb writes it.
		 */
		private final Map<String, String> updatedValueMap = new HashMap<>();
		/**
		 * STATOANL code that makes refresh lock the note field and the save action.
		 */
		private final String CONCLUSA="CS";		
		
		
		  private Action reload;
		  private Action save;
		  /**
		   * Key of the analysis shown, set through setValLoadData. It is static, so every instance
		   * and every info dialog reads the same value at the moment it runs.
		   */
		  private static  BigDecimal  progAnl= BigDecimal.ZERO;

		  
		  
		  /**
		   * Index fields for the current analysis; they are disabled in createPartControl because
		   * their values come only from the database.
		   */
		  private FormattedText PATNETTO;
		  private FormattedText IDXSOST;  
		  private FormattedText IDXADG;  
		  private FormattedText IDXEQFNZ;   
		  private FormattedText IDXLQT;   
		  private FormattedText IDXIPT;   
		    
		 
		  /**
		   * Group whose title loadData switches between the normal and the simulation caption,
		   * depending on BLNCHIU.
		   */
		  private Group indexLabel;
		  /**
		   * Group of the current analysis; infoMonthLater sets its title to that analysis date.
		   */
		  private Group indexGroup;
		  /**
		   * Groups for the three earlier analyses; infoMonthLater titles each with a date or hides
		   * it when no earlier analysis exists.
		   */
		  private Group indexGroup1;
		  private Group indexGroup2;
		  private Group indexGroup3;
		  
		  /*composite per indici calcolati*/
		  private Composite container;
		  private Composite containerPT;
		  private Composite containerPTchart;
		  private Composite containerSO;
		  private Composite containerSOchart;
		  private Composite containerAD;
		  private Composite containerADchart;
		  private Composite containerEQ;
		  private Composite containerEQchart;
		  private Composite containerLQ;
		  private Composite containerLQchart;
		  private Composite containerIN;
		  private Composite containerINchart;
		  
		  private Composite container2;
		  
		  /**
		   * Fields for the first earlier analysis; the 2 and 3 sets below hold the analyses found
		   * one and two steps further back.
		   */
		  private FormattedText PATNETTO1;
		  private FormattedText IDXSOST1;  
		  private FormattedText IDXADG1;  
		  private FormattedText IDXEQFNZ1;   
		  private FormattedText IDXLQT1;   
		  private FormattedText IDXIPT1;   

		  private FormattedText PATNETTO2;
		  private FormattedText IDXSOST2;  
		  private FormattedText IDXADG2;  
		  private FormattedText IDXEQFNZ2;   
		  private FormattedText IDXLQT2;   
		  private FormattedText IDXIPT2;

		  private FormattedText PATNETTO3;
		  private FormattedText IDXSOST3;  
		  private FormattedText IDXADG3;  
		  private FormattedText IDXEQFNZ3;   
		  private FormattedText IDXLQT3;   
		  private FormattedText IDXIPT3;

		  private Label patrimonionetto;
		  private Label sostenibilita;
		  private Label adeguatezza;
		  private Label equilibrio;
		  private Label liquidita;
		  private Label indebitamento;
		  
		  private Button patrimonionettoButton;
		  private Button sostenibilitaButton;
		  private Button adeguatezzaButton;
		  private Button equilibrioButton;
		  private Button liquiditaButton;
		  private Button indebitamentoButton;
		  
		  /*indici allerta spia*/
		  
		  private Label allertpatnetto;
		  /**
		   * The label is handed to EnterpriseCrisisUtils.isIndexAllert, and createPartControl
		   * later reads its tooltip text to build the caption shown beside the chart.
		   */
		  private  Label allertsostenibilita;
		  private Label allertadeguatezza;
		  private Label allertequilibrio;
		  private Label allertliquidita;
		  private Label allertindebitamento;

		  /**
		   * Alert labels for the three earlier columns; infoMonthLater hides a whole set when that
		   * analysis has no stored index row.
		   */
		  private Label allertpatnetto1;
		  private  Label allertsostenibilita1;
		  private Label allertadeguatezza1;
		  private Label allertequilibrio1;
		  private Label allertliquidita1;
		  private Label allertindebitamento1;
		  
		  private Label allertpatnetto2;
		  private  Label allertsostenibilita2;
		  private Label allertadeguatezza2;
		  private Label allertequilibrio2;
		  private Label allertliquidita2;
		  private Label allertindebitamento2;

		  private Label allertpatnetto3;
		  private  Label allertsostenibilita3;
		  private Label allertadeguatezza3;
		  private Label allertequilibrio3;
		  private Label allertliquidita3;
		  private Label allertindebitamento3;
		  
		  
		 /**
		  * Column names of CRDII00F, used both in the SQL strings and as keys of originalValueMap.
		  */
		 private String	CR_NOTA="NOTA";
		  private String   CR_PATNETTO="PATNETTO";
		  private String CR_IDXSOST="IDXSOST";
		  private String CR_IDXADG="IDXADG";
		  private String CR_IDXEQFNZ="IDXEQFNZ";
		  private String CR_IDXLQT="IDXLQT";
		  private String CR_IDXIPT="IDXIPT";

		    /**
		     * Numerators and denominators are stored next to each index so a zero denominator can
		     * be detected later and shown as "-" instead of the stored index.
		     */
		    private String   CR_NUMSOST="NUMSOST";
			private String   CR_NUMADG="NUMADG";
			private String   CR_NUMEQFNZ="NUMEQFNZ";
			private String   CR_NUMLQT="NUMLQT";
			private String   CR_NUMIPT="NUMIPT";
			private String   CR_DENSOST="DENSOST";
			private String   CR_DENADG="DENADG";
			private String   CR_DENEQFNZ="DENEQFNZ";
			private String   CR_DENLQT="DENLQT";
			private String   CR_DENIPT="DENIPT";
		  
		  
		 /**
		  * Thresholds are written into the index row when indices are calculated, so later
		  * comparisons use the row's own thresholds rather than the current settings.
		  */
		 private String   CR_SPATNETTO="SPATNETTO";  //soglia patrimonionetto
		 private String CR_SIDXSOST="SIDXSOST"; //soglia sostenibilita
		 private String CR_SIDXADG="SIDXADG"; //soglia adeguatezza
		 private String CR_SIDXEQFNZ="SIDXEQFNZ"; //soglia equilibrio
		 private String CR_SIDXLQT="SIDXLQT"; //soglia liquidità
		 private String CR_SIDXIPT="SIDXIPT"; //soglia indebitamento
		  
		  private Text NOTA;
		  private Group nota;
		  
		  
		  /**
		   * Column names of CRDIB00F, the reclassified balance rows read by calculationIndex.
		   */
		  private String BL_CODVOCE= "CODVOCE";
		  private String BL_PROGRICL= "PROGRICL";
		  private String BL_IMPOBLNG= "IMPOBLNG";
		  private String BL_IMPOBLN= "IMPOBLN";
		  
		  /**
		   * Decides UPDATE versus INSERT in calculationIndex and saveDb; set by getValueDb from
		   * whether a CRDII00F row was found, and recomputed by calculationIndex.
		   */
		  private Boolean exsistRecord=false;
		  /**
		   * Header of the analysis as returned by EnterpriseCrisisUtils.getInfoAnalisys; this
		   * class reads BLNCHIU, DIVESRZ, DATAANL and STATOANL from it.
		   */
		  private Map<String, String> infoAnl = new HashMap<>();
		  /**
		   * Static and replaced with a new list on each calculationIndex call, so it holds only
		   * the rows read by the most recent calculation of any instance.
		   */
		  private static List<balanceInformations> listbalanceInformations = new ArrayList<>();

	
	/**
	 * Holder idiom: the JVM creates INSTANCE once, on the first getInstance call, through class
	 * initialization.
	 */
	private static class SingletonHolder {
		private static final EnterpriseCrisisIndexCalculationView INSTANCE = new EnterpriseCrisisIndexCalculationView();
	}
	public static EnterpriseCrisisIndexCalculationView getInstance() {
		return SingletonHolder.INSTANCE;
	}

	@Override
	public void createPartControl(Composite parent) {
		// Every later findElementByName lookup depends on the element names used in the XWT
		// description loaded here.
		Control viewCtrl = UIUtils.createWidgetFromXWT(parent, EnterpriseCrisisIndexCalculationView.class);
		// Lets observerEvents receive index refresh events; dispose removes the registration.
		EventManager.registerObserver(this);

		// Keeps the scrolled content at least 1320 pixels wide and recomputes its size on every
		// resize of the ScrolledComposite.
		ControlListener defFormCtrlAdap = new DefaultFormControlAdapter(1320);
		Composite cmp = (Composite) XWT.findElementByName(viewCtrl, "layoutComposite"); //$NON-NLS-1$
		ScrolledComposite scmp = (ScrolledComposite) XWT.findElementByName(viewCtrl, "scrLayoutComposite"); //$NON-NLS-1$
		scmp.setContent(cmp);
		scmp.addControlListener(defFormCtrlAdap);

		
		indexLabel= (Group) XWT.findElementByName(viewCtrl, "IndexCalculationLabel");  //$NON-NLS-1$
		indexLabel.setText(Messages.calcoloindici);
		
		patrimonionetto= (Label) XWT.findElementByName(viewCtrl, "patrimonionetto");  //$NON-NLS-1$
		patrimonionetto.setText(Messages.patrimonionettoform);  //$NON-NLS-1$		
		
		sostenibilita= (Label) XWT.findElementByName(viewCtrl, "sostenibilita");  //$NON-NLS-1$
		sostenibilita.setText(Messages.sostenibilitaform);  //$NON-NLS-1$
		
		adeguatezza= (Label) XWT.findElementByName(viewCtrl, "adeguatezza");  //$NON-NLS-1$
		adeguatezza.setText(Messages.adeguatezzaform);  //$NON-NLS-1$
		
		equilibrio= (Label) XWT.findElementByName(viewCtrl, "equilibrio");  //$NON-NLS-1$
		equilibrio.setText(Messages.equilibrioform);  //$NON-NLS-1$
		
		liquidita= (Label) XWT.findElementByName(viewCtrl, "liquidita");  //$NON-NLS-1$
		liquidita.setText(Messages.liquiditaform);  //$NON-NLS-1$
		
		indebitamento= (Label) XWT.findElementByName(viewCtrl, "indebitamento");  //$NON-NLS-1$
		indebitamento.setText(Messages.indebitamentoform);  //$NON-NLS-1$		
		
		patrimonionettoButton = (Button) XWT.findElementByName(viewCtrl, "patrimonionettoButton");  //$NON-NLS-1$
		patrimonionettoButton.setImage(infoImage);
		patrimonionettoButton.setToolTipText(Messages.dettaglio);  //$NON-NLS-1$
		
		sostenibilitaButton = (Button) XWT.findElementByName(viewCtrl, "sostenibilitaButton");  //$NON-NLS-1$
		sostenibilitaButton.setImage(infoImage);
		sostenibilitaButton.setToolTipText(Messages.dettaglio);  //$NON-NLS-1$
		
		adeguatezzaButton = (Button) XWT.findElementByName(viewCtrl, "adeguatezzaButton");  //$NON-NLS-1$
		adeguatezzaButton.setImage(infoImage);
		adeguatezzaButton.setToolTipText(Messages.dettaglio);  //$NON-NLS-1$
		
		equilibrioButton = (Button) XWT.findElementByName(viewCtrl, "equilibrioButton");  //$NON-NLS-1$
		equilibrioButton.setImage(infoImage);
		equilibrioButton.setToolTipText(Messages.dettaglio);  //$NON-NLS-1$
		
		liquiditaButton = (Button) XWT.findElementByName(viewCtrl, "liquiditaButton");  //$NON-NLS-1$
		liquiditaButton.setImage(infoImage);
		liquiditaButton.setToolTipText(Messages.dettaglio);  //$NON-NLS-1$
		
		indebitamentoButton = (Button) XWT.findElementByName(viewCtrl, "indebitamentoButton");  //$NON-NLS-1$
		indebitamentoButton.setImage(infoImage);
		indebitamentoButton.setToolTipText(Messages.dettaglio);  //$NON-NLS-1$
		
		indexGroup= (Group) XWT.findElementByName(viewCtrl, "IndexCalculationAnalysis");  //$NON-NLS-1$

		  // Both actions must exist before refresh runs further down, because refresh disables the
		  // save action.
		  reload = new ReloadAction();
		  getViewSite().getActionBars().getToolBarManager().add(reload);
		  save = new SaveAction();
		  getViewSite().getActionBars().getToolBarManager().add(save);

		  // The same BigDecimalFormatter edit pattern, with grouping and two decimals, is used for
		  // every index field in this view.
		  PATNETTO=new FormattedText((Text) XWT.findElementByName(viewCtrl, "PATNETTO"));
		  PATNETTO.setFormatter(new BigDecimalFormatter("-##,###,###,###,###,###,##0.00")); //$NON-NLS-1$
		  
		  allertpatnetto= (Label) XWT.findElementByName(viewCtrl, "allertpatnetto");  //$NON-NLS-1$
		  allertpatnetto.setImage(offAllertImg);

		  IDXSOST=new FormattedText((Text) XWT.findElementByName(viewCtrl, "IDXSOST"));
		  IDXSOST.setFormatter(new BigDecimalFormatter("-##,###,###,###,###,###,##0.00")); //$NON-NLS-1$
		  
		  allertsostenibilita= (Label) XWT.findElementByName(viewCtrl, "allertsostenibilita");  //$NON-NLS-1$
		  allertsostenibilita.setImage(offAllertImg);

		  IDXADG=new FormattedText((Text) XWT.findElementByName(viewCtrl, "IDXADG"));
		  IDXADG.setFormatter(new BigDecimalFormatter("-##,###,###,###,###,###,##0.00")); //$NON-NLS-1$
		  
		  allertadeguatezza= (Label) XWT.findElementByName(viewCtrl, "allertadeguatezza");  //$NON-NLS-1$
		  allertadeguatezza.setImage(offAllertImg);

		  IDXEQFNZ=new FormattedText((Text) XWT.findElementByName(viewCtrl, "IDXEQFNZ"));
		  IDXEQFNZ.setFormatter(new BigDecimalFormatter("-##,###,###,###,###,###,##0.00")); //$NON-NLS-1$
		  
		  allertequilibrio= (Label) XWT.findElementByName(viewCtrl, "allertequilibrio");  //$NON-NLS-1$
		  allertequilibrio.setImage(offAllertImg);

		  IDXLQT=new FormattedText((Text) XWT.findElementByName(viewCtrl, "IDXLQT"));
		  IDXLQT.setFormatter(new BigDecimalFormatter("-##,###,###,###,###,###,##0.00")); //$NON-NLS-1$
		  
		  allertliquidita= (Label) XWT.findElementByName(viewCtrl, "allertliquidita");  //$NON-NLS-1$
		  allertliquidita.setImage(offAllertImg);

		  IDXIPT=new FormattedText((Text) XWT.findElementByName(viewCtrl, "IDXIPT"));
		  IDXIPT.setFormatter(new BigDecimalFormatter("-##,###,###,###,###,###,##0.00")); //$NON-NLS-1$
		  
		  allertindebitamento= (Label) XWT.findElementByName(viewCtrl, "allertindebitamento");  //$NON-NLS-1$
		  allertindebitamento.setImage(offAllertImg);

		  nota= (Group) XWT.findElementByName(viewCtrl, "nota");  //$NON-NLS-1$
		  nota.setText(Messages.notaindici);

		  NOTA =(Text) XWT.findElementByName(viewCtrl, "NOTA");
		  // Caps the note at 500 characters as typed, before it reaches saveDb.
		  NOTA.setTextLimit(500);
		  
		  // Index values are read only, so the note is the sole field whose content isDirty
		  // tracks.
		  PATNETTO.getControl().setEnabled(false);
		  IDXSOST.getControl().setEnabled(false);
		  IDXADG.getControl().setEnabled(false);
		  IDXEQFNZ.getControl().setEnabled(false);
		  IDXLQT.getControl().setEnabled(false);
		  IDXIPT.getControl().setEnabled(false);


		  indexGroup1= (Group) XWT.findElementByName(viewCtrl, "IndexCalculationAnalysis1");  //$NON-NLS-1$
		  indexGroup1.setText(Messages.calcoloindici);
		  
		  PATNETTO1=new FormattedText((Text) XWT.findElementByName(viewCtrl, "PATNETTO1"));
		  PATNETTO1.setFormatter(new BigDecimalFormatter("-##,###,###,###,###,###,##0.00")); //$NON-NLS-1$
		  
		  allertpatnetto1= (Label) XWT.findElementByName(viewCtrl, "allertpatnetto1");  //$NON-NLS-1$
		  allertpatnetto1.setImage(offAllertImg);

		  IDXSOST1=new FormattedText((Text) XWT.findElementByName(viewCtrl, "IDXSOST1"));
		  IDXSOST1.setFormatter(new BigDecimalFormatter("-##,###,###,###,###,###,##0.00")); //$NON-NLS-1$
		  
		  allertsostenibilita1= (Label) XWT.findElementByName(viewCtrl, "allertsostenibilita1");  //$NON-NLS-1$
		  allertsostenibilita1.setImage(offAllertImg);

		  IDXADG1=new FormattedText((Text) XWT.findElementByName(viewCtrl, "IDXADG1"));
		  IDXADG1.setFormatter(new BigDecimalFormatter("-##,###,###,###,###,###,##0.00")); //$NON-NLS-1$

		  allertadeguatezza1= (Label) XWT.findElementByName(viewCtrl, "allertadeguatezza1");  //$NON-NLS-1$
		  allertadeguatezza1.setImage(offAllertImg);
		  
		  IDXEQFNZ1=new FormattedText((Text) XWT.findElementByName(viewCtrl, "IDXEQFNZ1"));
		  IDXEQFNZ1.setFormatter(new BigDecimalFormatter("-##,###,###,###,###,###,##0.00")); //$NON-NLS-1$

		  allertequilibrio1= (Label) XWT.findElementByName(viewCtrl, "allertequilibrio1");  //$NON-NLS-1$
		  allertequilibrio1.setImage(offAllertImg);
		  
		  IDXLQT1=new FormattedText((Text) XWT.findElementByName(viewCtrl, "IDXLQT1"));
		  IDXLQT1.setFormatter(new BigDecimalFormatter("-##,###,###,###,###,###,##0.00")); //$NON-NLS-1$

		  allertliquidita1= (Label) XWT.findElementByName(viewCtrl, "allertliquidita1");  //$NON-NLS-1$
		  allertliquidita1.setImage(offAllertImg);

		  IDXIPT1=new FormattedText((Text) XWT.findElementByName(viewCtrl, "IDXIPT1"));
		  IDXIPT1.setFormatter(new BigDecimalFormatter("-##,###,###,###,###,###,##0.00")); //$NON-NLS-1$

		  allertindebitamento1= (Label) XWT.findElementByName(viewCtrl, "allertindebitamento1");  //$NON-NLS-1$
		  allertindebitamento1.setImage(offAllertImg);		  
		  
		  
		  indexGroup2= (Group) XWT.findElementByName(viewCtrl, "IndexCalculationAnalysis2");  //$NON-NLS-1$
		  indexGroup2.setText(Messages.calcoloindici);
		  
		  // Earlier-analysis values are likewise display only.
		  PATNETTO1.getControl().setEnabled(false);
		  IDXSOST1.getControl().setEnabled(false);
		  IDXADG1.getControl().setEnabled(false);
		  IDXEQFNZ1.getControl().setEnabled(false);
		  IDXLQT1.getControl().setEnabled(false);
		  IDXIPT1.getControl().setEnabled(false);

		  PATNETTO2=new FormattedText((Text) XWT.findElementByName(viewCtrl, "PATNETTO2"));
		  PATNETTO2.setFormatter(new BigDecimalFormatter("-##,###,###,###,###,###,##0.00")); //$NON-NLS-1$
		  
		  allertpatnetto2= (Label) XWT.findElementByName(viewCtrl, "allertpatnetto2");  //$NON-NLS-1$
		  allertpatnetto2.setImage(offAllertImg);

		  IDXSOST2=new FormattedText((Text) XWT.findElementByName(viewCtrl, "IDXSOST2"));
		  IDXSOST2.setFormatter(new BigDecimalFormatter("-##,###,###,###,###,###,##0.00")); //$NON-NLS-1$
		  
		  allertsostenibilita2= (Label) XWT.findElementByName(viewCtrl, "allertsostenibilita2");  //$NON-NLS-1$
		  allertsostenibilita2.setImage(offAllertImg);
		  
		  IDXADG2=new FormattedText((Text) XWT.findElementByName(viewCtrl, "IDXADG2"));
		  IDXADG2.setFormatter(new BigDecimalFormatter("-##,###,###,###,###,###,##0.00")); //$NON-NLS-1$
		  
		  allertadeguatezza2= (Label) XWT.findElementByName(viewCtrl, "allertadeguatezza2");  //$NON-NLS-1$
		  allertadeguatezza2.setImage(offAllertImg);

		  IDXEQFNZ2=new FormattedText((Text) XWT.findElementByName(viewCtrl, "IDXEQFNZ2"));
		  IDXEQFNZ2.setFormatter(new BigDecimalFormatter("-##,###,###,###,###,###,##0.00")); //$NON-NLS-1$

		  allertequilibrio2= (Label) XWT.findElementByName(viewCtrl, "allertequilibrio2");  //$NON-NLS-1$
		  allertequilibrio2.setImage(offAllertImg);

		  IDXLQT2=new FormattedText((Text) XWT.findElementByName(viewCtrl, "IDXLQT2"));
		  IDXLQT2.setFormatter(new BigDecimalFormatter("-##,###,###,###,###,###,##0.00")); //$NON-NLS-1$
		  
		  allertliquidita2= (Label) XWT.findElementByName(viewCtrl, "allertliquidita2");  //$NON-NLS-1$
		  allertliquidita2.setImage(offAllertImg);

		  IDXIPT2=new FormattedText((Text) XWT.findElementByName(viewCtrl, "IDXIPT2"));
		  IDXIPT2.setFormatter(new BigDecimalFormatter("-##,###,###,###,###,###,##0.00")); //$NON-NLS-1$

		  allertindebitamento2= (Label) XWT.findElementByName(viewCtrl, "allertindebitamento2");  //$NON-NLS-1$
		  allertindebitamento2.setImage(offAllertImg);
		  

		  
		  PATNETTO2.getControl().setEnabled(false);
		  IDXSOST2.getControl().setEnabled(false);
		  IDXADG2.getControl().setEnabled(false);
		  IDXEQFNZ2.getControl().setEnabled(false);
		  IDXLQT2.getControl().setEnabled(false);
		  IDXIPT2.getControl().setEnabled(false);

		  indexGroup3= (Group) XWT.findElementByName(viewCtrl, "IndexCalculationAnalysis3");  //$NON-NLS-1$
		  indexGroup3.setText(Messages.calcoloindici);
		  
		  PATNETTO3=new FormattedText((Text) XWT.findElementByName(viewCtrl, "PATNETTO3"));
		  PATNETTO3.setFormatter(new BigDecimalFormatter("-##,###,###,###,###,###,##0.00")); //$NON-NLS-1$

		  allertpatnetto3= (Label) XWT.findElementByName(viewCtrl, "allertpatnetto3");  //$NON-NLS-1$
		  allertpatnetto3.setImage(offAllertImg);
		  
		  IDXSOST3=new FormattedText((Text) XWT.findElementByName(viewCtrl, "IDXSOST3"));
		  IDXSOST3.setFormatter(new BigDecimalFormatter("-##,###,###,###,###,###,##0.00")); //$NON-NLS-1$

		  allertsostenibilita3= (Label) XWT.findElementByName(viewCtrl, "allertsostenibilita3");  //$NON-NLS-1$
		  allertsostenibilita3.setImage(offAllertImg);

		  IDXADG3=new FormattedText((Text) XWT.findElementByName(viewCtrl, "IDXADG3"));
		  IDXADG3.setFormatter(new BigDecimalFormatter("-##,###,###,###,###,###,##0.00")); //$NON-NLS-1$

		  allertadeguatezza3= (Label) XWT.findElementByName(viewCtrl, "allertadeguatezza3");  //$NON-NLS-1$
		  allertadeguatezza3.setImage(offAllertImg);
		  
		  IDXEQFNZ3=new FormattedText((Text) XWT.findElementByName(viewCtrl, "IDXEQFNZ3"));
		  IDXEQFNZ3.setFormatter(new BigDecimalFormatter("-##,###,###,###,###,###,##0.00")); //$NON-NLS-1$

		  allertequilibrio3= (Label) XWT.findElementByName(viewCtrl, "allertequilibrio3");  //$NON-NLS-1$
		  allertequilibrio3.setImage(offAllertImg);

		  IDXLQT3=new FormattedText((Text) XWT.findElementByName(viewCtrl, "IDXLQT3"));
		  IDXLQT3.setFormatter(new BigDecimalFormatter("-##,###,###,###,###,###,##0.00")); //$NON-NLS-1$

		  allertliquidita3= (Label) XWT.findElementByName(viewCtrl, "allertliquidita3");  //$NON-NLS-1$
		  allertliquidita3.setImage(offAllertImg);
		  
		  IDXIPT3=new FormattedText((Text) XWT.findElementByName(viewCtrl, "IDXIPT3"));
		  IDXIPT3.setFormatter(new BigDecimalFormatter("-##,###,###,###,###,###,##0.00")); //$NON-NLS-1$
		  
		  allertindebitamento3= (Label) XWT.findElementByName(viewCtrl, "allertindebitamento3");  //$NON-NLS-1$
		  allertindebitamento3.setImage(offAllertImg);

		  PATNETTO3.getControl().setEnabled(false);
		  IDXSOST3.getControl().setEnabled(false);
		  IDXADG3.getControl().setEnabled(false);
		  IDXEQFNZ3.getControl().setEnabled(false);
		  IDXLQT3.getControl().setEnabled(false);
		  IDXIPT3.getControl().setEnabled(false);
		  
		  // Listeners can only be attached now, after all six buttons were found in the XWT tree.
		  addButtonListen();
		  
		  // First read of the analysis header; refresh reads it again, so this copy only drives
		  // the recalculation and earlier-month choices below.
		  infoAnl = EnterpriseCrisisUtils
				  .getInfoAnalisys(progAnl);
		  
		// Indices are recomputed from the reclassified balance only while BLNCHIU is not "S".
		// Otherwise, or with no analysis info, the row already stored in CRDII00F is shown as it is.
		if(!infoAnl.isEmpty() && !infoAnl.get("BLNCHIU").equals("S")){
			  // getValueDb fills the maps from the stored row; calculationIndex then decides
			  // insert or update on its own and writes fresh indices for progAnl.
			  getValueDb();
			  // DIVESRZ is parsed as the dividends figure subtracted from both PATNETTO and the
			  // adequacy numerator; text that is not numeric throws NumberFormatException here.
			  calculationIndex(new BigDecimal(infoAnl.get("DIVESRZ").toString()),progAnl);  
		  }
		
		 // Fills the three earlier-analysis columns, when there is analysis info. It runs once per
		 // view, so the formatters it may switch to StringFormatter are never restored.
		 if(!infoAnl.isEmpty()) infoMonthLater();
		  
		 // refresh calls loadData, which rereads CRDII00F, so the charts built below use the
		 // values just written. Every chart lookup needs originalValueMap filled, so this call
		 // must stay ahead of them.
		 refresh();

		// Width and height hint in pixels for each chart composite created by carthIndex.
		int higt=230;

		//layout principale pagina grigia
		 container= (Composite) XWT.findElementByName(viewCtrl, "IndexChartComposite");
		 // Main grid of three equal columns, one per index composite.
		 container.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 0, 0));
		 container.setLayout(new GridLayout(3,true));//imposto a 3 il numero le colonne
		 	 
		 //layout profilo composite X PAT e GRAFIco
		  containerPT= (Composite) XWT.findElementByName(container, "CompositePT");
		  containerPT.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 0, 0));
		  containerPT.setLayout(new GridLayout(1,true));
  		      
		  Label charLabelPT= (Label) XWT.findElementByName(containerPT, "labelChartIndexPT"); 
		  charLabelPT.setText(Messages.patrimonionettoform);
		  
	      //composite figlio del composite 

		  containerPTchart= (Composite) XWT.findElementByName(containerPT, "CompositePTchart");
		  containerPTchart.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 0, 0));
		  containerPTchart.setLayout(new GridLayout(2,false));
		  
		  // The net worth chart always receives the stored value, since PATNETTO is an amount and
		  // has no denominator to check; it passes false for both exceedTreshold and decimalShow.
		  carthIndex(higt,originalValueMap.get(EnterpriseCrisisIndexEnum.PT.getThreshold()).doubleValue()
				  ,Messages.patrimonionettoform,originalValueMap.get(EnterpriseCrisisIndexEnum.PT.getValue()).doubleValue(),false,false,containerPTchart);
		  
		  // The threshold is first formatted as a number, then the formatter is swapped for a
		  // StringFormatter and the formatted text is read back. A threshold of 10000 therefore
		  // becomes grouped with two decimals inside the caption "tooltip pari a threshold".
		  FormattedText textPT=new FormattedText((Text) XWT.findElementByName(containerPTchart, "textPT"));
		  textPT.setFormatter(new BigDecimalFormatter("-##,###,###,###,###,###,##0.00")); //$NON-NLS-1$
		  textPT.setValue(originalValueMap.get(EnterpriseCrisisIndexEnum.PT.getThreshold()));
		  textPT.getControl().setEditable(false);
		  textPT.setFormatter(new StringFormatter());
		  // The tooltip read here was set by loadData according to whether PATNETTO reached its
		  // threshold.
		  textPT.setValue(allertpatnetto.getToolTipText()+" pari a "+	textPT.getControl().getText());
		  
		 //layout profilo composite X SOS e GRAFIco
			  containerSO= (Composite) XWT.findElementByName(container, "CompositeSO");
			  containerSO.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 0, 0));
			  containerSO.setLayout(new GridLayout(1,true));
	  		      
			  Label charLabelSO= (Label) XWT.findElementByName(containerSO, "labelChartIndexSO"); 
			  charLabelSO.setText(Messages.sostenibilitaform);
			  
		      //composite figlio del composite 

			  containerSOchart= (Composite) XWT.findElementByName(containerSO, "CompositeSOchart");
			  containerSOchart.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 0, 0));
			  containerSOchart.setLayout(new GridLayout(2,false));
			  
			  // Same trick as textPT: the threshold text is formatted once as a number and then
			  // reused as plain text.
			  FormattedText textSO=new FormattedText((Text) XWT.findElementByName(containerSOchart, "textSO"));
			  textSO.setFormatter(new BigDecimalFormatter("-##,###,###,###,###,###,##0.00")); //$NON-NLS-1$
			  textSO.setValue(originalValueMap.get(EnterpriseCrisisIndexEnum.SO.getThreshold()));
			  textSO.setFormatter(new StringFormatter());
			  textSO.getControl().setEditable(false);

			  
			  // A zero denominator or a negative numerator means the stored index does not express
			  // a ratio, so the chart gets a null value. The caption adds the threshold only for a
			  // negative numerator; when both hold, the negative-numerator text wins.
			  if(originalValueMap.get(EnterpriseCrisisIndexEnum.SO.getDenominatore()).compareTo(BigDecimal.ZERO)==0 || originalValueMap.get(EnterpriseCrisisIndexEnum.SO.getNumeratore()).compareTo(BigDecimal.ZERO)<0){
				  
				  // Sustainability passes true for exceedTreshold, as indebtedness does; adequacy,
				  // balance and liquidity pass false.
				  carthIndex(higt,originalValueMap.get(EnterpriseCrisisIndexEnum.SO.getThreshold()).doubleValue()
						  ,Messages.sostenibilitaform,null,true,true,containerSOchart);
				  if(originalValueMap.get(EnterpriseCrisisIndexEnum.SO.getNumeratore()).compareTo(BigDecimal.ZERO)<0)  
					  textSO.setValue(allertsostenibilita.getToolTipText()+ ", soglia pari a "+	textSO.getControl().getText());
				  else
					  textSO.setValue(allertsostenibilita.getToolTipText());
			  }
			  else{  
			  carthIndex(higt,originalValueMap.get(EnterpriseCrisisIndexEnum.SO.getThreshold()).doubleValue()
					  ,Messages.sostenibilitaform,originalValueMap.get(EnterpriseCrisisIndexEnum.SO.getValue()).doubleValue(),true,true,containerSOchart);
				  
				  textSO.setValue(allertsostenibilita.getToolTipText()+" pari a "+	textSO.getControl().getText());
			  }
			  
		  	 //layout profilo composite X AD e GRAFIco
			  containerAD= (Composite) XWT.findElementByName(container, "CompositeAD");
			  containerAD.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 0, 0));
			  containerAD.setLayout(new GridLayout(1,true));
	  		      
			  Label charLabelAD= (Label) XWT.findElementByName(containerAD, "labelChartIndexAD"); 
			  charLabelAD.setText(Messages.adeguatezzaform);
			  
		      //composite figlio del composite 

			  containerADchart= (Composite) XWT.findElementByName(containerAD, "CompositeADchart");
			  containerADchart.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 0, 0));
			  containerADchart.setLayout(new GridLayout(2,false));
			  
			  // Adequacy caption and chart follow the same zero-denominator and negative-numerator
			  // rules as sustainability.
			  FormattedText textAD=new FormattedText((Text) XWT.findElementByName(containerADchart, "textAD"));
			  textAD.setFormatter(new BigDecimalFormatter("-##,###,###,###,###,###,##0.00")); //$NON-NLS-1$
			  textAD.setValue(originalValueMap.get(EnterpriseCrisisIndexEnum.AD.getThreshold()));
			  textAD.getControl().setEditable(false);
			  textAD.setFormatter(new StringFormatter());
			  
			  // Example: with a stored DENADG of 0.00 the chart gets null and the caption is the
			  // alert tooltip alone. With NUMADG at -5.00 and DENADG nonzero, the caption also
			  // carries the threshold.
			  if(originalValueMap.get(EnterpriseCrisisIndexEnum.AD.getDenominatore()).compareTo(BigDecimal.ZERO)==0 || originalValueMap.get(EnterpriseCrisisIndexEnum.AD.getNumeratore()).compareTo(BigDecimal.ZERO)<0){
				  carthIndex(higt,originalValueMap.get(EnterpriseCrisisIndexEnum.AD.getThreshold()).doubleValue()
						  ,Messages.adeguatezzaform,null,false,true,containerADchart);
				  
				  if(originalValueMap.get(EnterpriseCrisisIndexEnum.AD.getNumeratore()).compareTo(BigDecimal.ZERO)<0)  
					  textAD.setValue(allertadeguatezza.getToolTipText()+ ", soglia pari a "+	textAD.getControl().getText());
				  else
					  textAD.setValue(allertadeguatezza.getToolTipText());
			  }
			  else{
			  carthIndex(higt,originalValueMap.get(EnterpriseCrisisIndexEnum.AD.getThreshold()).doubleValue()
					  ,Messages.adeguatezzaform,originalValueMap.get(EnterpriseCrisisIndexEnum.AD.getValue()).doubleValue(),false,true,containerADchart);
			  

				  textAD.setValue(allertadeguatezza.getToolTipText()+" pari a "+	textAD.getControl().getText());
			  }
		  
		  //second main column
			  
			  container2= (Composite) XWT.findElementByName(viewCtrl, "IndexChartComposite2");
			  container2.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 0, 0));
			  container2.setLayout(new GridLayout(3,true));
		  
		 //layout profilo composite X EQ e GRAFIco
			  containerEQ= (Composite) XWT.findElementByName(container, "CompositeEQ");
			  containerEQ.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 0, 0));
	  		  containerEQ.setLayout(new GridLayout(1,true));
	  		      
			  Label charLabelEQ= (Label) XWT.findElementByName(containerEQ, "labelChartIndexEQ");  
			  charLabelEQ.setText(Messages.equilibrioform);
			  
		      //composite figlio del composite 

			  containerEQchart= (Composite) XWT.findElementByName(containerEQ, "CompositeEQchart");
			  containerEQchart.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 0, 0));
			  containerEQchart.setLayout(new GridLayout(2,false));
			  
			  // Same caption and null-value rules as sustainability, but with false for
			  // exceedTreshold.
			  FormattedText textEQ=new FormattedText((Text) XWT.findElementByName(containerEQchart, "textEQ"));
			  textEQ.setFormatter(new BigDecimalFormatter("-##,###,###,###,###,###,##0.00")); //$NON-NLS-1$
			  textEQ.setValue(originalValueMap.get(EnterpriseCrisisIndexEnum.EQ.getThreshold()));
			  textEQ.getControl().setEditable(false);
			  textEQ.setFormatter(new StringFormatter());
			  
			  if(originalValueMap.get(EnterpriseCrisisIndexEnum.EQ.getDenominatore()).compareTo(BigDecimal.ZERO)==0 || 
					  originalValueMap.get(EnterpriseCrisisIndexEnum.EQ.getNumeratore()).compareTo(BigDecimal.ZERO)<0){
				  carthIndex(higt,originalValueMap.get(EnterpriseCrisisIndexEnum.EQ.getThreshold()).doubleValue()
						  ,Messages.equilibrioform,null,false,true,containerEQchart);
				  
				  if(originalValueMap.get(EnterpriseCrisisIndexEnum.EQ.getNumeratore()).compareTo(BigDecimal.ZERO)<0)  
					  textEQ.setValue(allertequilibrio.getToolTipText()+ ", soglia pari a "+	textEQ.getControl().getText());
				  else
					  textEQ.setValue(allertequilibrio.getToolTipText());
			  }
			  else{
				  carthIndex(higt,originalValueMap.get(EnterpriseCrisisIndexEnum.EQ.getThreshold()).doubleValue()
						  ,Messages.equilibrioform,originalValueMap.get(EnterpriseCrisisIndexEnum.EQ.getValue()).doubleValue(),false,true,containerEQchart);
				  
				  textEQ.setValue(allertequilibrio.getToolTipText()+" pari a "+	textEQ.getControl().getText());
			  }
		  
		  	 //layout profilo composite X LQ e GRAFIco
			  containerLQ= (Composite) XWT.findElementByName(container, "CompositeLQ");
			  containerLQ.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 0, 0));
			  containerLQ.setLayout(new GridLayout(1,true));
	  		      
			  Label charLabelLQ= (Label) XWT.findElementByName(containerLQ, "labelChartIndexLQ"); 
			  charLabelLQ.setText(Messages.liquiditaform);
			  
		      //composite figlio del composite 

			  containerLQchart= (Composite) XWT.findElementByName(containerLQ, "CompositeLQchart");
			  containerLQchart.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 0, 0));
			  containerLQchart.setLayout(new GridLayout(2,false));
			  
			  // Same caption and null-value rules; liquidity also passes false for exceedTreshold.
			  FormattedText textLQ=new FormattedText((Text) XWT.findElementByName(containerLQchart, "textLQ"));
			  textLQ.setFormatter(new BigDecimalFormatter("-##,###,###,###,###,###,##0.00")); //$NON-NLS-1$
			  textLQ.setValue(originalValueMap.get(EnterpriseCrisisIndexEnum.LQ.getThreshold()));
			  textLQ.getControl().setEditable(false);
			  textLQ.setFormatter(new StringFormatter());
			  
			  if(originalValueMap.get(EnterpriseCrisisIndexEnum.LQ.getDenominatore()).compareTo(BigDecimal.ZERO)==0 || 
					  originalValueMap.get(EnterpriseCrisisIndexEnum.LQ.getNumeratore()).compareTo(BigDecimal.ZERO)<0){
				  carthIndex(higt,originalValueMap.get(EnterpriseCrisisIndexEnum.LQ.getThreshold()).doubleValue()
						  ,Messages.liquiditaform,null,false,true,containerLQchart);

				  if(originalValueMap.get(EnterpriseCrisisIndexEnum.LQ.getNumeratore()).compareTo(BigDecimal.ZERO)<0)  
					  textLQ.setValue(allertliquidita.getToolTipText()+ ", soglia pari a "+	textLQ.getControl().getText());
				  else
					  textLQ.setValue(allertliquidita.getToolTipText());
				  
			  }else{
				  carthIndex(higt,originalValueMap.get(EnterpriseCrisisIndexEnum.LQ.getThreshold()).doubleValue()
						  ,Messages.liquiditaform,originalValueMap.get(EnterpriseCrisisIndexEnum.LQ.getValue()).doubleValue(),false,true,containerLQchart);

				  textLQ.setValue(allertliquidita.getToolTipText()+" pari a "+	textLQ.getControl().getText());
			  }
			  
			  //layout profilo composite X IN e GRAFIco
			  containerIN= (Composite) XWT.findElementByName(container, "CompositeIN");
			  containerIN.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 0, 0));
			  containerIN.setLayout(new GridLayout(1,true));
	  		      
			  Label charLabelIN= (Label) XWT.findElementByName(containerIN, "labelChartIndexIN"); 
			  charLabelIN.setText(Messages.indebitamentoform);
			  
		      //composite figlio del composite 

			  containerINchart= (Composite) XWT.findElementByName(containerIN, "CompositeINchart");
			  containerINchart.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 0, 0));
			  containerINchart.setLayout(new GridLayout(2,false));
			  
			  // Same caption and null-value rules as sustainability, with true for exceedTreshold.
			  FormattedText textIN=new FormattedText((Text) XWT.findElementByName(containerSOchart, "textIN"));
			  textIN.setFormatter(new BigDecimalFormatter("-##,###,###,###,###,###,##0.00")); //$NON-NLS-1$
			  textIN.setValue(originalValueMap.get(EnterpriseCrisisIndexEnum.IN.getThreshold()));
			  textIN.getControl().setEditable(false);
			  textIN.setFormatter(new StringFormatter());
			  
			  if(originalValueMap.get(EnterpriseCrisisIndexEnum.IN.getDenominatore()).compareTo(BigDecimal.ZERO)==0 || 
					  originalValueMap.get(EnterpriseCrisisIndexEnum.IN.getNumeratore()).compareTo(BigDecimal.ZERO)<0){
				  carthIndex(higt,originalValueMap.get(EnterpriseCrisisIndexEnum.IN.getThreshold()).doubleValue()
						  ,Messages.indebitamentoform,null,true,true,containerINchart);
				  
				  if(originalValueMap.get(EnterpriseCrisisIndexEnum.IN.getNumeratore()).compareTo(BigDecimal.ZERO)<0)  
					  textIN.setValue(allertindebitamento.getToolTipText()+ ", soglia pari a "+	textIN.getControl().getText());
				  else
					  textIN.setValue(allertindebitamento.getToolTipText());
			  }
			  else{
			  carthIndex(higt,originalValueMap.get(EnterpriseCrisisIndexEnum.IN.getThreshold()).doubleValue()
					  ,Messages.indebitamentoform,originalValueMap.get(EnterpriseCrisisIndexEnum.IN.getValue()).doubleValue(),true,true,containerINchart);
			  
			  textIN.setValue(allertindebitamento.getToolTipText()+" pari a "+	textIN.getControl().getText());
			  }

		 
	}

	/**
	 * Builds an IndexChart from threshold, value and the two flags, with an empty title string,
	 * and wraps it in a ChartComposite. The last setLayoutData replaces the first, leaving a
	 * GridData whose width and height hints are both higt.
	 */
	private void carthIndex(int higt, Double treshold, String title, Double value,Boolean exceedTreshold,Boolean decimalShow,Composite container){
		 JFreeChart jIdxChart1 = null;
		 IndexChart idxChart1 = new IndexChart(treshold,"",value,exceedTreshold,decimalShow);
		 jIdxChart1 = idxChart1.getChart();//mi dico: mi prendo il mio chart			 
		 ChartComposite cartha = new ChartComposite(container, SWT.NONE, jIdxChart1);//cartha è un composite
		 cartha.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 0, 0));
		 cartha.setLayoutData(new GridData(higt, higt));
		 
	}
	
	/**
	 * Each button opens the detail dialog for one index. progAnl is read at click time, so a later
	 * setValLoadData changes the analysis the dialog shows even before the view is refreshed.
	 */
	private void addButtonListen(){
		patrimonionettoButton.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent selectionEvent) {
				EnterpriseCrisisInfoIndexDialog  infoDialog= new EnterpriseCrisisInfoIndexDialog(getViewSite().getShell(),progAnl,EnterpriseCrisisIndexEnum.PT);
				infoDialog.open();
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		} );
		
		
		sostenibilitaButton.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent selectionEvent) {
				EnterpriseCrisisInfoIndexDialog  infoDialog= new EnterpriseCrisisInfoIndexDialog(getViewSite().getShell(),progAnl,EnterpriseCrisisIndexEnum.SO);
				infoDialog.open();
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		} );
		
		adeguatezzaButton.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent selectionEvent) {
				EnterpriseCrisisInfoIndexDialog  infoDialog= new EnterpriseCrisisInfoIndexDialog(getViewSite().getShell(),progAnl,EnterpriseCrisisIndexEnum.AD);
				infoDialog.open();
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		} );
		
		equilibrioButton.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent selectionEvent) {
				EnterpriseCrisisInfoIndexDialog  infoDialog= new EnterpriseCrisisInfoIndexDialog(getViewSite().getShell(),progAnl,EnterpriseCrisisIndexEnum.EQ);
				infoDialog.open();
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		} );
		
		liquiditaButton.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent selectionEvent) {
				EnterpriseCrisisInfoIndexDialog  infoDialog= new EnterpriseCrisisInfoIndexDialog(getViewSite().getShell(),progAnl,EnterpriseCrisisIndexEnum.LQ);
				infoDialog.open();
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		} );
		
		indebitamentoButton.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent selectionEvent) {
				EnterpriseCrisisInfoIndexDialog  infoDialog= new EnterpriseCrisisInfoIndexDialog(getViewSite().getShell(),progAnl,EnterpriseCrisisIndexEnum.IN);
				infoDialog.open();
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		} );
				
		
	}
	
	/**
	 * Reads CRDIB00F rows of the analysis where IMPORETT is 0 and CODVOCE is not 9999, and sums
	 * IMPOBLN amounts by item code into numerators, denominators and PATNETTO. It then subtracts
	 * dividends, turns each ratio into a percentage and writes everything, plus current
	 * thresholds, to CRDII00F. A read error or an empty row set leaves CRDII00F untouched.
	 */
	public void calculationIndex(BigDecimal dividendi,BigDecimal progAnl){
		// Decided from the current database state rather than from getValueDb, so calculating for
		// a different progAnl still picks INSERT or UPDATE correctly.
		exsistRecord= !EnterpriseCrisisUtils.infoIndexAnalisy(progAnl).isEmpty();
		listbalanceInformations =new ArrayList<>();
		
	    // These locals shadow the FormattedText fields with the same names; inside this method
	    // PATNETTO and the IDX names are plain BigDecimal totals.
	    BigDecimal NUMSOST =  BigDecimal.ZERO;
	    BigDecimal NUMADG = BigDecimal.ZERO;
		BigDecimal   NUMEQFNZ = BigDecimal.ZERO;
		BigDecimal   NUMLQT = BigDecimal.ZERO;
		BigDecimal   NUMIPT = BigDecimal.ZERO;
		BigDecimal  DENSOST = BigDecimal.ZERO;
		BigDecimal  DENADG = BigDecimal.ZERO;
		BigDecimal  DENEQFNZ = BigDecimal.ZERO;
		BigDecimal DENLQT = BigDecimal.ZERO;
		BigDecimal DENIPT = BigDecimal.ZERO;
		
		
		BigDecimal   PATNETTO = BigDecimal.ZERO; 
		BigDecimal   IDXSOST = BigDecimal.ZERO; 
		BigDecimal    IDXADG = BigDecimal.ZERO;
		BigDecimal    IDXEQFNZ = BigDecimal.ZERO;
		BigDecimal      IDXLQT = BigDecimal.ZERO;
		BigDecimal      IDXIPT = BigDecimal.ZERO;

		String  rowsSelect="";
		
		// The table name is qualified with the library that SqlLibrary maps it to.
		rowsSelect=new StringBuilder("SELECT * FROM ")
				.append(SqlLibrary.getInstance().getFileLibraryName("CRDIB00F")).
				append(" WHERE PROGANL = ? AND IMPORETT = 0 AND CODVOCE<>9999").toString();
		
		int i = 0;
		try (PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(rowsSelect);)
		{
			// The same counter i is reused for the write below, so it is reset there before
			// binding starts again.
			ps.setBigDecimal(++i, progAnl);
			try (ResultSet rs = ps.executeQuery();) {
				// for each records
				while (rs.next()) {
					// IMPOBLNG is kept as importoBilancioGalileo but only
					// importoBilancioRettifiche, read from IMPOBLN, enters the sums.
					balanceInformations balanceInformation= new balanceInformations(rs.getBigDecimal(BL_CODVOCE),
									rs.getBigDecimal(BL_IMPOBLNG),rs.getBigDecimal(BL_IMPOBLN),rs.getString("CASHFLOW"));
					listbalanceInformations.add(balanceInformation);
				}
			}
		} catch (SQLException s) {
			log.error("Errore in reperimento informazioni del riclassificato per calcolo indici con prog: "+progAnl+ " da sql : "+rowsSelect+" causato da: "+s);
			// Returning here skips the write, so the stored row keeps its previous indices.
			return;
		}
		
		if(!listbalanceInformations.isEmpty()){
			//per calcolo i numeratori e i denominatori
			for(balanceInformations infoBalance:listbalanceInformations){

				// BigDecimal.toString keeps the scale, so a code read as 670.00 gives "670.00" and
				// matches no case. Codes must come back with scale 0 to be counted.
				switch(infoBalance.getCodiceVoce().toString())
				{
					// Sustainability: numerator is item 670, denominator the sum of items 30 and
					// 50.
					case "670":NUMSOST = NUMSOST.add(infoBalance.getImportoBilancioRettifiche());break;
					case "30" :DENSOST = DENSOST.add(infoBalance.getImportoBilancioRettifiche());break;
					case "50" :DENSOST = DENSOST.add(infoBalance.getImportoBilancioRettifiche());break;
					// PATNETTO adds items 2110, 2120 to 2150, 2300 and 2320 to 2350, subtracts
					// item 990, and later subtracts dividends.
					case "2110" : PATNETTO=PATNETTO.add(infoBalance.getImportoBilancioRettifiche());break;
					case "2150" : PATNETTO=PATNETTO.add(infoBalance.getImportoBilancioRettifiche());break;
					// These fall-through items lower the balance denominator, which items 3050 and
					// 3060 raise further down.
					case "2470" : 
					case "2510" : 
					case "2550" : 
					case "2590" : 
					case "2630" : 
					case "2670" : 
					case "2710" : 
					case "2750" : 
					case "2790" : 
					case "2830" : 
					case "2870" : 
					case "2910" : 
					case "2950" : 
					case "2990" : 
					case "3030" : DENEQFNZ = DENEQFNZ.subtract(infoBalance.getImportoBilancioRettifiche());break;
					// Indebtedness numerator is the sum of items 2960 and 3000.
					case "3000" : 
					case "2960" : NUMIPT = NUMIPT.add(infoBalance.getImportoBilancioRettifiche());break;

					case "2120" : 
					case "2130" : 
					case "2140" : PATNETTO=PATNETTO.add(infoBalance.getImportoBilancioRettifiche());break;
					
					// Adequacy numerator starts from item 2360; item 990 and dividends are
					// subtracted from it later.
					case "2360" : NUMADG = NUMADG.add(infoBalance.getImportoBilancioRettifiche());break;
						
					// These items lower the balance numerator; items 2060 and 2070 below raise it.
					case "1630" : 
					case "1670" : 
					case "1710" : 
					case "1750" : 
					case "1790" : 
					case "1830" : 
					case "1880" : NUMEQFNZ = NUMEQFNZ.subtract(infoBalance.getImportoBilancioRettifiche());break;

					case "2060" : 
					case "2070" : NUMEQFNZ = NUMEQFNZ.add(infoBalance.getImportoBilancioRettifiche());break;



					// Item 990 lowers both the adequacy numerator and PATNETTO by the same amount.
					case "990" : 
						NUMADG = NUMADG.subtract(infoBalance.getImportoBilancioRettifiche());
						PATNETTO=PATNETTO.subtract(infoBalance.getImportoBilancioRettifiche());
						
						break;
					// Item 2080 feeds both the liquidity and the indebtedness denominators, so
					// those two indices share a denominator.
					case "2080" :
						DENLQT = DENLQT.add(infoBalance.getImportoBilancioRettifiche());
						
						DENIPT = DENIPT.add(infoBalance.getImportoBilancioRettifiche());
						break;
					case "2320" : 
					case "2330" : 
					case "2340" : 
					case "2350" : 
					case "2300" : PATNETTO=PATNETTO.add(infoBalance.getImportoBilancioRettifiche());break;
					
					// Items 3050 and 3060 each raise both the adequacy and the balance
					// denominators.
					case "3050" : 
					case "3060" : DENADG = DENADG.add(infoBalance.getImportoBilancioRettifiche()); 
								  DENEQFNZ = DENEQFNZ.add(infoBalance.getImportoBilancioRettifiche());break;
				}
				
				// Runs for every row whatever its code, so a cash-flow row is added to NUMLQT even
				// when a case above also counted it. The match is an exact "S" with no trimming.
				if(infoBalance.getcashFlow().equals("S"))
					 NUMLQT=NUMLQT.add(infoBalance.getImportoBilancioRettifiche());

			}
			
			// Dividends are subtracted once, after all rows, from both totals that item 990
			// lowers.
			NUMADG=NUMADG.subtract(dividendi);
			PATNETTO=PATNETTO.subtract(dividendi);
			
			// Without a MathContext, BigDecimal.divide throws ArithmeticException on a
			// non-terminating quotient such as 1/3. With 23 digits HALF_UP, 1/3 becomes 0.333…
			// and, after times 100 and scale 2, 33.33. A zero denominator skips the division and
			// the index stays 0.
			MathContext mc=new MathContext(23,RoundingMode.HALF_UP);
			
			//per aggiornare in db gli indici
			
			if(DENSOST.compareTo(BigDecimal.ZERO)!=0)
				IDXSOST= NUMSOST.divide(DENSOST,mc).multiply(new BigDecimal(100)).setScale(2,RoundingMode.HALF_UP);

			// Example: item 2360 of 500, item 990 of 100 and dividends of 50 give NUMADG 350. With
			// items 3050 and 3060 summing to 2000, IDXADG is 350/2000 × 100 = 17.50.
			if(DENADG.compareTo(BigDecimal.ZERO)!=0)
				IDXADG = NUMADG.divide(DENADG,mc).multiply(new BigDecimal(100)).setScale(2,RoundingMode.HALF_UP);
			
			if(DENEQFNZ.compareTo(BigDecimal.ZERO)!=0)
				IDXEQFNZ = NUMEQFNZ.divide(DENEQFNZ,mc).multiply(new BigDecimal(100)).setScale(2,RoundingMode.HALF_UP);
			
			if(DENLQT.compareTo(BigDecimal.ZERO)!=0)
				IDXLQT = NUMLQT.divide(DENLQT,mc).multiply(new BigDecimal(100)).setScale(2,RoundingMode.HALF_UP);
					
			if(DENIPT.compareTo(BigDecimal.ZERO)!=0)
				IDXIPT = NUMIPT.divide(DENIPT,mc).multiply(new BigDecimal(100)).setScale(2,RoundingMode.HALF_UP);
			
		
			// Both statements list the same 22 value columns in the same order and end with
			// PROGANL, so one sequence of 23 bindings serves either. Any column added to one
			// string must be added to the other at the same position.
			i=0;
			String updateIndex=new StringBuilder("UPDATE ").
					append(SqlLibrary.getInstance().getFileLibraryName("CRDII00F")).append
					(" SET ").
					append(CR_PATNETTO).append("=?, ").
					append(CR_IDXSOST).append("=?, ").
					append(CR_IDXADG).append("=?, ").
					append(CR_IDXEQFNZ).append("=?, ").
					append(CR_IDXLQT).append("=?, ").
					append(CR_IDXIPT).append("=?,").
					append(CR_NUMSOST).append("=?, ").
					append(CR_DENSOST).append("=?, ").
					append(CR_NUMADG).append("=?, ").
					append(CR_DENADG).append("=?,").
					append(CR_NUMEQFNZ).append("=?, ").
					append(CR_DENEQFNZ).append("=?, ").
					append(CR_NUMLQT).append("=?, ").
					append(CR_DENLQT).append("=?, ").
					append(CR_NUMIPT).append("=?, ").
					append(CR_DENIPT).append("=?, ").
					append(CR_SPATNETTO).append("=?, ").
					append(CR_SIDXSOST).append("=?, ").
					append(CR_SIDXADG).append("=?, ").
					append(CR_SIDXEQFNZ).append("=?, ").
					append(CR_SIDXLQT).append("=?, ").
					append(CR_SIDXIPT).append("=? ").
					append(" WHERE PROGANL = ?").
					toString();
			
			// The INSERT leaves NOTA, UTENNOTA and DTORANOTA unset, and the UPDATE does not touch
			// them, so recalculation never overwrites a saved note.
			String insertIndex =new StringBuilder("INSERT INTO ").
					append(SqlLibrary.getInstance().getFileLibraryName("CRDII00F")).
					append(" (").
					append(CR_PATNETTO).append(", ").append(CR_IDXSOST).append(", ").append(CR_IDXADG).append(", ").
					append(CR_IDXEQFNZ).append(", ").append(CR_IDXLQT).append(", ").append(CR_IDXIPT).append(", ").
					append(CR_NUMSOST).append(", ").append(CR_DENSOST).append(", ").append(CR_NUMADG).append(", ").append(CR_DENADG).append(", ").
					append(CR_NUMEQFNZ).append(", ").append(CR_DENEQFNZ).append(", ").
					append(CR_NUMLQT).append(", ").append(CR_DENLQT).append(", ").
					append(CR_NUMIPT).append(", ").append(CR_DENIPT).append(", ").
					append(CR_SPATNETTO).append(", ").
					append(CR_SIDXSOST).append(", ").append(CR_SIDXADG).append(", ").append(CR_SIDXEQFNZ).append(", ").
					append(CR_SIDXLQT).append(", ").append(CR_SIDXIPT).append(", ").
					append("PROGANL)").
					append(" VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)").
					toString();
			
		// exsistRecord, set at the top of this method, picks UPDATE for an existing row of progAnl
		// and INSERT otherwise.
		try (PreparedStatement ps= StatementFactory.newPreparedStatement(exsistRecord ? updateIndex : insertIndex);) 
		{	

			// Every amount is rounded to two decimals before binding, matching the scale
			// getValueDb applies on read.
			ps.setBigDecimal(++i, PATNETTO.setScale(2,RoundingMode.HALF_UP));
			ps.setBigDecimal(++i, IDXSOST.setScale(2,RoundingMode.HALF_UP));
			ps.setBigDecimal(++i, IDXADG.setScale(2,RoundingMode.HALF_UP));	
			ps.setBigDecimal(++i, IDXEQFNZ.setScale(2,RoundingMode.HALF_UP));
			ps.setBigDecimal(++i, IDXLQT.setScale(2,RoundingMode.HALF_UP));	
			ps.setBigDecimal(++i, IDXIPT.setScale(2,RoundingMode.HALF_UP));	
			ps.setBigDecimal(++i, NUMSOST.setScale(2,RoundingMode.HALF_UP));
			ps.setBigDecimal(++i, DENSOST.setScale(2,RoundingMode.HALF_UP));
			ps.setBigDecimal(++i, NUMADG.setScale(2,RoundingMode.HALF_UP));	
			ps.setBigDecimal(++i, DENADG.setScale(2,RoundingMode.HALF_UP));	
			ps.setBigDecimal(++i, NUMEQFNZ.setScale(2,RoundingMode.HALF_UP));	
			ps.setBigDecimal(++i, DENEQFNZ.setScale(2,RoundingMode.HALF_UP));	
			ps.setBigDecimal(++i, NUMLQT.setScale(2,RoundingMode.HALF_UP));	
			ps.setBigDecimal(++i, DENLQT.setScale(2,RoundingMode.HALF_UP));	
			ps.setBigDecimal(++i, NUMIPT.setScale(2,RoundingMode.HALF_UP));	
			ps.setBigDecimal(++i, DENIPT.setScale(2,RoundingMode.HALF_UP));	
			// PATNETTO threshold comes straight from settings; the other five come from
			// ValueLimitPrefPageType for the configured sector code, trimmed. getSogliaRitorno
			// fills the balance index threshold column.
			ps.setBigDecimal(++i, SettingsUtils.getInstance().getPatNetto());	
			ps.setBigDecimal(++i, 
					ValueLimitPrefPageType.fromCode(SettingsUtils.getInstance().getSettore().trim()).getSogliaSostenibilita());
			ps.setBigDecimal(++i, 
					ValueLimitPrefPageType.fromCode(SettingsUtils.getInstance().getSettore().trim()).getSogliaAdeguatezza());	
			ps.setBigDecimal(++i, 
					ValueLimitPrefPageType.fromCode(SettingsUtils.getInstance().getSettore().trim()).getSogliaRitorno());	
			ps.setBigDecimal(++i, 
					ValueLimitPrefPageType.fromCode(SettingsUtils.getInstance().getSettore().trim()).getSogliaLiquidita());	
			ps.setBigDecimal(++i, 
					ValueLimitPrefPageType.fromCode(SettingsUtils.getInstance().getSettore().trim()).getSogliaIndebitamento());	
			ps.setBigDecimal(++i, progAnl);	
			ps.executeUpdate(); 
		}
		catch (SQLException s) {
			// A failed write is only logged; the refresh that follows then shows whatever row is
			// already stored.
			log.error("Errore in aggiornamento/inseirmento dati nel file del calcolo indici per proganalisi: "
					+progAnl+", causata da "+s);
		}
		}

	}
			
	
	/**
	 * Walks back from the current analysis date up to three times through
	 * EnterpriseCrisisUtils.infoAnalysisToDate, each step starting from the date found by the
	 * previous one. It titles each column with its date and hides the columns beyond the last
	 * analysis found. It then zero-fills the three columns and loads each from its own index row.
	 */
	private void infoMonthLater(){
		// DATAANL holds a yyyyMMdd number; it is parsed and shown as dd/MM/yyyy.
		BigDecimal datanalisi=new BigDecimal(infoAnl.get("DATAANL").toString());
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		SimpleDateFormat sdfForm = new SimpleDateFormat("dd/MM/yyyy");
		    Calendar c = Calendar.getInstance();

		    try {
		       // On a parse error the Calendar keeps its earlier time, the current time for this
		       // first parse or the previous date for later ones, and that date becomes the title.
		       c.setTime(sdf.parse(datanalisi.toString()));
		    } catch (ParseException e) {
		    	log.error("Errore in calcolo data per mesi precedenti da data: "+datanalisi);
		    }
		indexGroup.setText(sdfForm.format(c.getTime()));
		//per calcolare la data e prog degli altri 3 mesi precedenti
		Map<String, BigDecimal> infoDate = new HashMap<>();
		// A progressive stays ZERO when no earlier analysis is found, and infoIndexAnalisy is then
		// still queried with ZERO.
		BigDecimal prog1Month=BigDecimal.ZERO;
		BigDecimal datanalisi1Month=BigDecimal.ZERO;
		BigDecimal prog2Month=BigDecimal.ZERO;
		BigDecimal datanalisi2Month=BigDecimal.ZERO;
		BigDecimal prog3Month=BigDecimal.ZERO;
		BigDecimal datanalisi3Month=BigDecimal.ZERO;
		
		// The returned map supplies PROGRIGA, the key for infoIndexAnalisy, and DATAANL, the
		// starting point for the next step back.
		infoDate = EnterpriseCrisisUtils.infoAnalysisToDate(datanalisi);
		
		if(!infoDate.isEmpty()){
			prog1Month =infoDate.get("PROGRIGA");
			datanalisi1Month =infoDate.get("DATAANL");
			try {
			       c.setTime(sdf.parse(datanalisi1Month.toString()));
			    } catch (ParseException e) {
			    	log.error("Errore in calcolo data per mesi precedenti da data: "+datanalisi1Month);
			    }
			indexGroup1.setText(sdfForm.format(c.getTime()));
			infoDate = EnterpriseCrisisUtils.infoAnalysisToDate(datanalisi1Month);
			
			if(!infoDate.isEmpty()){
				prog2Month =infoDate.get("PROGRIGA");
				datanalisi2Month =infoDate.get("DATAANL");
				try {
				       c.setTime(sdf.parse(datanalisi2Month.toString()));
				    } catch (ParseException e) {
				    	log.error("Errore in calcolo data per mesi precedenti da data: "+datanalisi2Month);
				    }
				indexGroup2.setText(sdfForm.format(c.getTime()));
				infoDate = EnterpriseCrisisUtils.infoAnalysisToDate(datanalisi2Month);
				
				if(!infoDate.isEmpty()){
					prog3Month =infoDate.get("PROGRIGA");
					datanalisi3Month =infoDate.get("DATAANL");
					try {
					       c.setTime(sdf.parse(datanalisi3Month.toString()));
					    } catch (ParseException e) {
					    	log.error("Errore in calcolo data per mesi precedenti da data: "+datanalisi3Month);
					    }
					indexGroup3.setText(sdfForm.format(c.getTime()));
				}else indexGroup3.setVisible(false);
				
			}else{
				// Without a second earlier analysis there can be no third, so both columns are
				// hidden together.
				indexGroup2.setVisible(false);
				indexGroup3.setVisible(false);
			}
			
		}else{
			indexGroup1.setVisible(false);
			indexGroup2.setVisible(false);
			indexGroup3.setVisible(false);
		}

		
		// Zero-filling first means a column without stored data shows 0.00 rather than any earlier
		// content.
		PATNETTO1.setValue(BigDecimal.ZERO);
		  IDXSOST1.setValue(BigDecimal.ZERO);
		  IDXADG1.setValue(BigDecimal.ZERO);
		  IDXEQFNZ1.setValue(BigDecimal.ZERO);
		  IDXLQT1.setValue(BigDecimal.ZERO);
		  IDXIPT1.setValue(BigDecimal.ZERO);
		   
		  PATNETTO2.setValue(BigDecimal.ZERO);
		  IDXSOST2.setValue(BigDecimal.ZERO);
		  IDXADG2.setValue(BigDecimal.ZERO);
		  IDXEQFNZ2.setValue(BigDecimal.ZERO);
		  IDXLQT2.setValue(BigDecimal.ZERO);
		  IDXIPT2.setValue(BigDecimal.ZERO);

		   PATNETTO3.setValue(BigDecimal.ZERO);
		  IDXSOST3.setValue(BigDecimal.ZERO);
		  IDXADG3.setValue(BigDecimal.ZERO);
		  IDXEQFNZ3.setValue(BigDecimal.ZERO);
		  IDXLQT3.setValue(BigDecimal.ZERO);
		  IDXIPT3.setValue(BigDecimal.ZERO);
		
		// An empty map means no index row for that analysis, which leads to the else branch that
		// hides the alert icons.
		Map<String, BigDecimal> analisysIndexMap = EnterpriseCrisisUtils.infoIndexAnalisy(prog1Month);
		if(!analisysIndexMap.isEmpty()){
			PATNETTO1.setValue(analisysIndexMap.get(EnterpriseCrisisIndexEnum.PT.getValue()));
			// Net worth alert: off when the value is at or above its stored threshold, on
			// otherwise. For example 8000 against 10000 shows the alert icon and the "minore"
			// tooltip.
			if(analisysIndexMap.get(EnterpriseCrisisIndexEnum.PT.getValue()).compareTo(analisysIndexMap.get(EnterpriseCrisisIndexEnum.PT.getThreshold()))>=0){
				allertpatnetto1.setImage(offAllertImg);
				allertpatnetto1.setToolTipText(Messages.capitalesocialemaggiorepatrimonionetto);
			}
			else{
				allertpatnetto1.setImage(onAllertImg);
				allertpatnetto1.setToolTipText(Messages.capitalesocialeminorepatrimonionetto);
			}
		
			//sostenibilita
			if(EnterpriseCrisisUtils.isIndexAllert(EnterpriseCrisisIndexEnum.SO, analisysIndexMap,allertsostenibilita1)){
				allertsostenibilita1.setImage(onAllertImg);
			}
			else{
				allertsostenibilita1.setImage(offAllertImg);
			}
			
			// With a zero denominator the stored index was never divided, so the field switches to
			// a StringFormatter to show "-".
			if(analisysIndexMap.get(EnterpriseCrisisIndexEnum.SO.getDenominatore()).compareTo(BigDecimal.ZERO)==0){
				IDXSOST1.setFormatter(new StringFormatter());
				IDXSOST1.setValue("-");
			}
			else
				IDXSOST1.setValue(analisysIndexMap.get(EnterpriseCrisisIndexEnum.SO.getValue()));
			//adeguatezza
			
			if(EnterpriseCrisisUtils.isIndexAllert(EnterpriseCrisisIndexEnum.AD, analisysIndexMap,allertadeguatezza1)){
				allertadeguatezza1.setImage(onAllertImg);
			}
			else{
				allertadeguatezza1.setImage(offAllertImg);
			}
			
			if(analisysIndexMap.get(EnterpriseCrisisIndexEnum.AD.getDenominatore()).compareTo(BigDecimal.ZERO)==0){
				IDXADG1.setFormatter(new StringFormatter());
				IDXADG1.setValue("-");
			}
			else
				IDXADG1.setValue(analisysIndexMap.get(EnterpriseCrisisIndexEnum.AD.getValue()));
			
			//equilibrio
			if(EnterpriseCrisisUtils.isIndexAllert(EnterpriseCrisisIndexEnum.EQ, analisysIndexMap,allertequilibrio1)){
				allertequilibrio1.setImage(onAllertImg);
			}
			else{
				allertequilibrio1.setImage(offAllertImg);
			}
			if(analisysIndexMap.get(EnterpriseCrisisIndexEnum.EQ.getDenominatore()).compareTo(BigDecimal.ZERO)==0){
				IDXEQFNZ1.setFormatter(new StringFormatter());
				IDXEQFNZ1.setValue("-");
			}
			else
				IDXEQFNZ1.setValue(analisysIndexMap.get(EnterpriseCrisisIndexEnum.EQ.getValue()));
			
			//liquidita
			if(EnterpriseCrisisUtils.isIndexAllert(EnterpriseCrisisIndexEnum.LQ, analisysIndexMap,allertliquidita1)){
				allertliquidita1.setImage(onAllertImg);
			}
			else{
				allertliquidita1.setImage(offAllertImg);
			}
			
			if(analisysIndexMap.get(EnterpriseCrisisIndexEnum.LQ.getDenominatore()).compareTo(BigDecimal.ZERO)==0){
				IDXLQT1.setFormatter(new StringFormatter());
				IDXLQT1.setValue("-");
			}
			else
				IDXLQT1.setValue(analisysIndexMap.get(EnterpriseCrisisIndexEnum.LQ.getValue()));
			//indebitamento
			if(EnterpriseCrisisUtils.isIndexAllert(EnterpriseCrisisIndexEnum.IN, analisysIndexMap,allertindebitamento1)){
				allertindebitamento1.setImage(onAllertImg);
			}
			else
			{	allertindebitamento1.setImage(offAllertImg);
			}
			if(analisysIndexMap.get(EnterpriseCrisisIndexEnum.IN.getDenominatore()).compareTo(BigDecimal.ZERO)==0){
				IDXIPT1.setFormatter(new StringFormatter());
				IDXIPT1.setValue("-");
			}
			else
				IDXIPT1.setValue(analisysIndexMap.get(EnterpriseCrisisIndexEnum.IN.getValue()));
		}
		else
		{
			// The value fields keep the 0.00 set above; only the alert icons disappear.
			allertpatnetto1.setVisible(false);
			allertsostenibilita1.setVisible(false);
			allertadeguatezza1.setVisible(false);
			allertequilibrio1.setVisible(false);
			allertliquidita1.setVisible(false);
			allertindebitamento1.setVisible(false);
			
		}
		
		// Second earlier column, filled by the same rules as the first.
		analisysIndexMap = EnterpriseCrisisUtils.infoIndexAnalisy(prog2Month);
		
		if(!analisysIndexMap.isEmpty()){
			PATNETTO2.setValue(analisysIndexMap.get(EnterpriseCrisisIndexEnum.PT.getValue()));
			if(analisysIndexMap.get(EnterpriseCrisisIndexEnum.PT.getValue()).compareTo(analisysIndexMap.get(EnterpriseCrisisIndexEnum.PT.getThreshold()))>=0){
				allertpatnetto2.setImage(offAllertImg);
				allertpatnetto2.setToolTipText(Messages.capitalesocialemaggiorepatrimonionetto);
			}
			else{
				allertpatnetto2.setImage(onAllertImg);
				allertpatnetto2.setToolTipText(Messages.capitalesocialeminorepatrimonionetto);
			}
				//sostenibilita
			if(EnterpriseCrisisUtils.isIndexAllert(EnterpriseCrisisIndexEnum.SO, analisysIndexMap,allertsostenibilita2)){
				allertsostenibilita2.setImage(onAllertImg);
			}
			else{
				allertsostenibilita2.setImage(offAllertImg);
			}
			if(analisysIndexMap.get(EnterpriseCrisisIndexEnum.SO.getDenominatore()).compareTo(BigDecimal.ZERO)==0){
				IDXSOST2.setFormatter(new StringFormatter());
				IDXSOST2.setValue("-");
			}
			else
				IDXSOST2.setValue(analisysIndexMap.get(EnterpriseCrisisIndexEnum.SO.getValue()));
					//adeguatezza
			if(EnterpriseCrisisUtils.isIndexAllert(EnterpriseCrisisIndexEnum.AD, analisysIndexMap,allertadeguatezza2)){
				allertadeguatezza2.setImage(onAllertImg);
			}
			else{
				allertadeguatezza2.setImage(offAllertImg);
			}
			
			if(analisysIndexMap.get(EnterpriseCrisisIndexEnum.AD.getDenominatore()).compareTo(BigDecimal.ZERO)==0){
				IDXADG2.setFormatter(new StringFormatter());
				IDXADG2.setValue("-");
			}
			else
				IDXADG2.setValue(analisysIndexMap.get(EnterpriseCrisisIndexEnum.AD.getValue()));
			//equilibrio
			if(EnterpriseCrisisUtils.isIndexAllert(EnterpriseCrisisIndexEnum.EQ, analisysIndexMap,allertequilibrio2)){
				allertequilibrio2.setImage(onAllertImg);
			}
			else{
				allertequilibrio2.setImage(offAllertImg);
			}
			if(analisysIndexMap.get(EnterpriseCrisisIndexEnum.EQ.getDenominatore()).compareTo(BigDecimal.ZERO)==0){
				IDXEQFNZ2.setFormatter(new StringFormatter());
				IDXEQFNZ2.setValue("-");
			}
			else
				IDXEQFNZ2.setValue(analisysIndexMap.get(EnterpriseCrisisIndexEnum.EQ.getValue()));
			//liquidita
			if(EnterpriseCrisisUtils.isIndexAllert(EnterpriseCrisisIndexEnum.LQ, analisysIndexMap,allertliquidita2)){
				allertliquidita2.setImage(onAllertImg);
			}
			else{
				allertliquidita2.setImage(offAllertImg);
			}
			
			if(analisysIndexMap.get(EnterpriseCrisisIndexEnum.LQ.getDenominatore()).compareTo(BigDecimal.ZERO)==0){
				IDXLQT2.setFormatter(new StringFormatter());
				IDXLQT2.setValue("-");			
				
			}
			else
				IDXLQT2.setValue(analisysIndexMap.get(EnterpriseCrisisIndexEnum.LQ.getValue()));
			
			//indebitamento
			if(EnterpriseCrisisUtils.isIndexAllert(EnterpriseCrisisIndexEnum.IN, analisysIndexMap,allertindebitamento2)){
				allertindebitamento2.setImage(onAllertImg);
			}
			else
			{	allertindebitamento2.setImage(offAllertImg);
			}
			if(analisysIndexMap.get(EnterpriseCrisisIndexEnum.IN.getDenominatore()).compareTo(BigDecimal.ZERO)==0){
				IDXIPT2.setFormatter(new StringFormatter());
				IDXIPT2.setValue("-");
			}
			else
				IDXIPT2.setValue(analisysIndexMap.get(EnterpriseCrisisIndexEnum.IN.getValue()));
		}else
		{
			allertpatnetto2.setVisible(false);
			allertsostenibilita2.setVisible(false);
			allertadeguatezza2.setVisible(false);
			allertequilibrio2.setVisible(false);
			allertliquidita2.setVisible(false);
			allertindebitamento2.setVisible(false);
			
		}
		 
		
		// Third earlier column, filled by the same rules as the first.
		analisysIndexMap = EnterpriseCrisisUtils.infoIndexAnalisy(prog3Month);
		if(!analisysIndexMap.isEmpty()){ 
		  
			PATNETTO3.setValue(analisysIndexMap.get(EnterpriseCrisisIndexEnum.PT.getValue()));		  
			if(analisysIndexMap.get(EnterpriseCrisisIndexEnum.PT.getValue()).compareTo(analisysIndexMap.get(EnterpriseCrisisIndexEnum.PT.getThreshold()))>=0){
				allertpatnetto3.setImage(offAllertImg);				
				allertpatnetto3.setToolTipText(Messages.capitalesocialemaggiorepatrimonionetto);
			}									
			else{										
				allertpatnetto3.setImage(onAllertImg);				
				allertpatnetto3.setToolTipText(Messages.capitalesocialeminorepatrimonionetto);
			}	
			//sostenibilita
			if(EnterpriseCrisisUtils.isIndexAllert(EnterpriseCrisisIndexEnum.SO, analisysIndexMap,allertsostenibilita3)){
				allertsostenibilita3.setImage(onAllertImg);
			}
			else{
				allertsostenibilita3.setImage(offAllertImg);
			}
			
			if(analisysIndexMap.get(EnterpriseCrisisIndexEnum.SO.getDenominatore()).compareTo(BigDecimal.ZERO)==0){
				IDXSOST3.setFormatter(new StringFormatter());
				IDXSOST3.setValue("-");
			}
			else
				IDXSOST3.setValue(analisysIndexMap.get(EnterpriseCrisisIndexEnum.SO.getValue()));
			//adeguatezza
			if(EnterpriseCrisisUtils.isIndexAllert(EnterpriseCrisisIndexEnum.AD, analisysIndexMap,allertadeguatezza3)){
				allertadeguatezza3.setImage(onAllertImg);
			}
			else{
				allertadeguatezza3.setImage(offAllertImg);
			}
			
			if(analisysIndexMap.get(EnterpriseCrisisIndexEnum.AD.getDenominatore()).compareTo(BigDecimal.ZERO)==0){
				IDXADG3.setFormatter(new StringFormatter());
				IDXADG3.setValue("-");
			}
			else
				IDXADG3.setValue(analisysIndexMap.get(EnterpriseCrisisIndexEnum.AD.getValue()));
			
			//equilibrio
			if(EnterpriseCrisisUtils.isIndexAllert(EnterpriseCrisisIndexEnum.EQ, analisysIndexMap,allertequilibrio3)){
				allertequilibrio3.setImage(onAllertImg);
			}
			else{
				allertequilibrio3.setImage(offAllertImg);
			}
			if(analisysIndexMap.get(EnterpriseCrisisIndexEnum.EQ.getDenominatore()).compareTo(BigDecimal.ZERO)==0){
				IDXEQFNZ3.setFormatter(new StringFormatter());
				IDXEQFNZ3.setValue("-");
			}
			else
				IDXEQFNZ3.setValue(analisysIndexMap.get(EnterpriseCrisisIndexEnum.EQ.getValue()));
			//liquidita
			if(EnterpriseCrisisUtils.isIndexAllert(EnterpriseCrisisIndexEnum.LQ, analisysIndexMap,allertliquidita3)){
				allertliquidita3.setImage(onAllertImg);
			}
			else{
				allertliquidita3.setImage(offAllertImg);
			}
			
			if(analisysIndexMap.get(EnterpriseCrisisIndexEnum.LQ.getDenominatore()).compareTo(BigDecimal.ZERO)==0){
				IDXLQT3.setFormatter(new StringFormatter());
				IDXLQT3.setValue("-");	
				
			}
			else
				IDXLQT3.setValue(analisysIndexMap.get(EnterpriseCrisisIndexEnum.LQ.getValue()));
			//indebitamento
			if(EnterpriseCrisisUtils.isIndexAllert(EnterpriseCrisisIndexEnum.IN, analisysIndexMap,allertindebitamento3)){
				allertindebitamento3.setImage(onAllertImg);
			}
			else
			{	allertindebitamento3.setImage(offAllertImg);
			}
			if(analisysIndexMap.get(EnterpriseCrisisIndexEnum.IN.getDenominatore()).compareTo(BigDecimal.ZERO)==0){
				IDXIPT3.setFormatter(new StringFormatter());
				IDXIPT3.setValue("-");	
				
			}
			else
				IDXIPT3.setValue(analisysIndexMap.get(EnterpriseCrisisIndexEnum.IN.getValue()));
				
		}else
		{
			allertpatnetto3.setVisible(false);
			allertsostenibilita3.setVisible(false);
			allertadeguatezza3.setVisible(false);
			allertequilibrio3.setVisible(false);
			allertliquidita3.setVisible(false);
			allertindebitamento3.setVisible(false);
			
		}
		
		  
	}

	/**
	 * sets the progressive of the analysis to load
	 */
	public static void setValLoadData(BigDecimal prog) {
		// Must run before the view is created or refreshed, because createPartControl and refresh
		// read progAnl; being static, it affects every instance.
		progAnl = prog; 
		
	}

	@Override
	public void dispose() {
		// Removes the observer added in createPartControl, then frees the two per-instance alert
		// images.
		EventManager.removeObserver(this);
		onAllertImg.dispose();
		offAllertImg.dispose();
		super.dispose();
	}


	@Override
	public void setFocus() {

	}

	/*Observer */

	public void observerEvents(
			@Observes @Annotations.EnterpriseCrisisIndexCalculationRefresh Annotations.EnterpriseCrisisIndexCalculationRefreshEvent event) {

		// Display.getCurrent returns null off the UI thread, so this handler must be delivered on
		// the UI thread. If the note changed and the user confirms, it is saved before the reload;
		// declining discards it.
		if(isDirty() && MessageDialog.openConfirm(Display.getCurrent().getActiveShell(), getTitle(), 
					Messages.ilcontenutoestatomodificatoricarica)) {
			saveDb();
		}

		refresh();
	}
	
	//get info dal db
	private void getValueDb(){
		// Reads the first CRDII00F row for progAnl into originalValueMap and the note into
		// originalValueMapSave, and sets exsistRecord to match. With no row, every value becomes
		// 0.00 and the note empty. On SQL error, both maps keep what they held before.
		String selectEmployee="";

		selectEmployee= new StringBuilder("SELECT * FROM ").
				append(SqlLibrary.getInstance().getFileLibraryName("CRDII00F")).
				append(" WHERE PROGANL = ").append(progAnl).toString();
		
		try (PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(selectEmployee);){
			try (ResultSet rs = ps.executeQuery();) {
				if (rs.next()) {
					exsistRecord=true;
					originalValueMap.put(CR_PATNETTO, rs.getBigDecimal(CR_PATNETTO).setScale(2,RoundingMode.HALF_UP));
					originalValueMap.put(CR_IDXSOST, rs.getBigDecimal(CR_IDXSOST).setScale(2,RoundingMode.HALF_UP));
					originalValueMap.put(CR_NUMSOST, rs.getBigDecimal(CR_NUMSOST).setScale(2,RoundingMode.HALF_UP));
					originalValueMap.put(CR_DENSOST, rs.getBigDecimal(CR_DENSOST).setScale(2,RoundingMode.HALF_UP));
					originalValueMap.put(CR_IDXADG, rs.getBigDecimal(CR_IDXADG).setScale(2,RoundingMode.HALF_UP));
					originalValueMap.put(CR_NUMADG, rs.getBigDecimal(CR_NUMADG).setScale(2,RoundingMode.HALF_UP));
				    originalValueMap.put(CR_DENADG, rs.getBigDecimal(CR_DENADG).setScale(2,RoundingMode.HALF_UP));
				    originalValueMap.put(CR_IDXEQFNZ, rs.getBigDecimal(CR_IDXEQFNZ).setScale(2,RoundingMode.HALF_UP));
				    originalValueMap.put(CR_NUMEQFNZ, rs.getBigDecimal(CR_NUMEQFNZ).setScale(2,RoundingMode.HALF_UP));
				    originalValueMap.put(CR_DENEQFNZ, rs.getBigDecimal(CR_DENEQFNZ).setScale(2,RoundingMode.HALF_UP));
				    originalValueMap.put(CR_IDXLQT, rs.getBigDecimal(CR_IDXLQT).setScale(2,RoundingMode.HALF_UP));
				    originalValueMap.put(CR_NUMLQT, rs.getBigDecimal(CR_NUMLQT).setScale(2,RoundingMode.HALF_UP));
				    originalValueMap.put(CR_DENLQT, rs.getBigDecimal(CR_DENLQT).setScale(2,RoundingMode.HALF_UP));
				    originalValueMap.put(CR_IDXIPT, rs.getBigDecimal(CR_IDXIPT).setScale(2,RoundingMode.HALF_UP));
				    originalValueMap.put(CR_NUMIPT, rs.getBigDecimal(CR_NUMIPT).setScale(2,RoundingMode.HALF_UP));
				    originalValueMap.put(CR_DENIPT, rs.getBigDecimal(CR_DENIPT).setScale(2,RoundingMode.HALF_UP));	
				    
				    originalValueMap.put(CR_SPATNETTO, rs.getBigDecimal(CR_SPATNETTO).setScale(2,RoundingMode.HALF_UP));
					originalValueMap.put(CR_SIDXSOST, rs.getBigDecimal(CR_SIDXSOST).setScale(2,RoundingMode.HALF_UP));
					originalValueMap.put(CR_SIDXADG, rs.getBigDecimal(CR_SIDXADG).setScale(2,RoundingMode.HALF_UP));
					originalValueMap.put(CR_SIDXEQFNZ, rs.getBigDecimal(CR_SIDXEQFNZ).setScale(2,RoundingMode.HALF_UP));
					originalValueMap.put(CR_SIDXLQT, rs.getBigDecimal(CR_SIDXLQT).setScale(2,RoundingMode.HALF_UP));
					originalValueMap.put(CR_SIDXIPT, rs.getBigDecimal(CR_SIDXIPT).setScale(2,RoundingMode.HALF_UP));
				    
					
					// Trimmed here and in setUpdateValue, so trailing spaces alone never make the
					// view dirty.
					originalValueMapSave.put(CR_NOTA, rs.getString(CR_NOTA).trim());
					
				} 
				else{
					exsistRecord=false;
					originalValueMap.put(CR_PATNETTO, BigDecimal.ZERO.setScale(2,RoundingMode.HALF_UP));
					originalValueMap.put(CR_IDXSOST, BigDecimal.ZERO.setScale(2,RoundingMode.HALF_UP));
					originalValueMap.put(CR_NUMSOST, BigDecimal.ZERO.setScale(2,RoundingMode.HALF_UP));
					originalValueMap.put(CR_DENSOST, BigDecimal.ZERO.setScale(2,RoundingMode.HALF_UP));
					originalValueMap.put(CR_IDXADG, BigDecimal.ZERO.setScale(2,RoundingMode.HALF_UP));
					originalValueMap.put(CR_NUMADG, BigDecimal.ZERO.setScale(2,RoundingMode.HALF_UP));
				    originalValueMap.put(CR_DENADG, BigDecimal.ZERO.setScale(2,RoundingMode.HALF_UP));
				    originalValueMap.put(CR_IDXEQFNZ, BigDecimal.ZERO.setScale(2,RoundingMode.HALF_UP));
				    originalValueMap.put(CR_NUMEQFNZ, BigDecimal.ZERO.setScale(2,RoundingMode.HALF_UP));
				    originalValueMap.put(CR_DENEQFNZ, BigDecimal.ZERO.setScale(2,RoundingMode.HALF_UP));
				    originalValueMap.put(CR_IDXLQT, BigDecimal.ZERO.setScale(2,RoundingMode.HALF_UP));
				    originalValueMap.put(CR_NUMLQT, BigDecimal.ZERO.setScale(2,RoundingMode.HALF_UP));
				    originalValueMap.put(CR_DENLQT, BigDecimal.ZERO.setScale(2,RoundingMode.HALF_UP));
				    originalValueMap.put(CR_IDXIPT, BigDecimal.ZERO.setScale(2,RoundingMode.HALF_UP));
				    originalValueMap.put(CR_NUMIPT, BigDecimal.ZERO.setScale(2,RoundingMode.HALF_UP));
				    originalValueMap.put(CR_DENIPT, BigDecimal.ZERO.setScale(2,RoundingMode.HALF_UP));	
				    
				    originalValueMap.put(CR_SPATNETTO, BigDecimal.ZERO.setScale(2,RoundingMode.HALF_UP));
					originalValueMap.put(CR_SIDXSOST, BigDecimal.ZERO.setScale(2,RoundingMode.HALF_UP));
					originalValueMap.put(CR_SIDXADG, BigDecimal.ZERO.setScale(2,RoundingMode.HALF_UP));
					originalValueMap.put(CR_SIDXEQFNZ, BigDecimal.ZERO.setScale(2,RoundingMode.HALF_UP));
					originalValueMap.put(CR_SIDXLQT, BigDecimal.ZERO.setScale(2,RoundingMode.HALF_UP));
					originalValueMap.put(CR_SIDXIPT, BigDecimal.ZERO.setScale(2,RoundingMode.HALF_UP));
				    
					originalValueMapSave.put(CR_NOTA, "");
					
				}
	
			}
		} catch (SQLException s) {
			log.error("Errore in reperimento informazioni dal file CRDII00F: "+s+", causato da "+selectEmployee);
		}

		
	}
	
	/**
	 * Rebuilds the current column from the database: formatters are reset first, because an
	 * earlier load may have switched a field to StringFormatter for "-". getValueDb then reloads
	 * the row, and the note, values and alert icons are set from it.
	 */
	private void loadData() {

		// PATNETTO is not reset because it is never switched to a StringFormatter.
		IDXSOST.setFormatter(new BigDecimalFormatter("-##,###,###,###,###,###,##0.00")); //$NON-NLS-1$
		IDXADG.setFormatter(new BigDecimalFormatter("-##,###,###,###,###,###,##0.00")); //$NON-NLS-1$
		IDXEQFNZ.setFormatter(new BigDecimalFormatter("-##,###,###,###,###,###,##0.00")); //$NON-NLS-1$
		IDXLQT.setFormatter(new BigDecimalFormatter("-##,###,###,###,###,###,##0.00")); //$NON-NLS-1$
		IDXIPT.setFormatter(new BigDecimalFormatter("-##,###,###,###,###,###,##0.00")); //$NON-NLS-1$
		getValueDb();
		// The key is present after any successful getValueDb, so the guard only matters when the
		// first read failed.
		if(originalValueMapSave.containsKey(CR_NOTA))
			NOTA.setText(originalValueMapSave.get(CR_NOTA).trim());
		 
		
		
		PATNETTO.setValue(originalValueMap.get(EnterpriseCrisisIndexEnum.PT.getValue()));
		
		// Same rule as the earlier columns: at or above the threshold shows the OK icon with the
		// "maggiore" tooltip, and createPartControl reuses that tooltip in the chart caption.
		if(originalValueMap.get(EnterpriseCrisisIndexEnum.PT.getValue()).compareTo(
				originalValueMap.get(EnterpriseCrisisIndexEnum.PT.getThreshold()))>=0){
		
			allertpatnetto.setImage(offAllertImg);
			allertpatnetto.setToolTipText(Messages.capitalesocialemaggiorepatrimonionetto);
		}
		else{
			allertpatnetto.setImage(onAllertImg);
			allertpatnetto.setToolTipText(Messages.capitalesocialeminorepatrimonionetto);
		}
		
		//sostenibilita
		if(EnterpriseCrisisUtils.isIndexAllert(EnterpriseCrisisIndexEnum.SO, originalValueMap, allertsostenibilita)){
			allertsostenibilita.setImage(onAllertImg);
		}
		else{
			allertsostenibilita.setImage(offAllertImg);
		}
		
		// The zero-denominator check reads the stored denominator, matching how calculationIndex
		// left the index at 0 without dividing.
		if(originalValueMap.get(EnterpriseCrisisIndexEnum.SO.getDenominatore()).compareTo(BigDecimal.ZERO)==0){
			IDXSOST.setFormatter(new StringFormatter());
			IDXSOST.setValue("-");
		}
		else
			IDXSOST.setValue(originalValueMap.get(EnterpriseCrisisIndexEnum.SO.getValue()));
		//adeguatezza
		if(EnterpriseCrisisUtils.isIndexAllert(EnterpriseCrisisIndexEnum.AD, originalValueMap, allertadeguatezza)){
			allertadeguatezza.setImage(onAllertImg);
		}
		else{
			allertadeguatezza.setImage(offAllertImg);
		}
		
		if(originalValueMap.get(EnterpriseCrisisIndexEnum.AD.getDenominatore()).compareTo(BigDecimal.ZERO)==0){
			IDXADG.setFormatter(new StringFormatter());
			IDXADG.setValue("-");
		}
		else
			IDXADG.setValue(originalValueMap.get(EnterpriseCrisisIndexEnum.AD.getValue()));
		//equilibrio
		if(EnterpriseCrisisUtils.isIndexAllert(EnterpriseCrisisIndexEnum.EQ, originalValueMap, allertequilibrio)){
			allertequilibrio.setImage(onAllertImg);
		}
		else{
			allertequilibrio.setImage(offAllertImg);
		}
		if(originalValueMap.get(EnterpriseCrisisIndexEnum.EQ.getDenominatore()).compareTo(BigDecimal.ZERO)==0){
			IDXEQFNZ.setFormatter(new StringFormatter());
			IDXEQFNZ.setValue("-");
		}
		else
			IDXEQFNZ.setValue(originalValueMap.get(EnterpriseCrisisIndexEnum.EQ.getValue()));
		//liquidita
		if(EnterpriseCrisisUtils.isIndexAllert(EnterpriseCrisisIndexEnum.LQ, originalValueMap, allertliquidita)){
			allertliquidita.setImage(onAllertImg);
		}
		else{
			allertliquidita.setImage(offAllertImg);
		}
		if(originalValueMap.get(EnterpriseCrisisIndexEnum.LQ.getDenominatore()).compareTo(BigDecimal.ZERO)==0){
			IDXLQT.setFormatter(new StringFormatter());
			IDXLQT.setValue("-");
		}
		else
			IDXLQT.setValue(originalValueMap.get(EnterpriseCrisisIndexEnum.LQ.getValue()));
	    //indebitamento
		if(EnterpriseCrisisUtils.isIndexAllert(EnterpriseCrisisIndexEnum.IN, originalValueMap, allertindebitamento)){
			allertindebitamento.setImage(onAllertImg);
		}
		else{
			allertindebitamento.setImage(offAllertImg);
		}
		if(originalValueMap.get(EnterpriseCrisisIndexEnum.IN.getDenominatore()).compareTo(BigDecimal.ZERO)==0){
			IDXIPT.setFormatter(new StringFormatter());
			IDXIPT.setValue("-");
		}
		else
			IDXIPT.setValue(originalValueMap.get(EnterpriseCrisisIndexEnum.IN.getValue()));
	
	}
	
	/**
	 * Copies the typed note, trimmed, so isDirty and saveDb both see the current text.
	 */
	private void setUpdateValue() {
	
		updatedValueMap.put(CR_NOTA, NOTA.getText().trim());
	}


	/**
	 * Refresh
	 *
	 * aggiorna lo stato e tutte le variabili della schermata
	 */
	private void refresh() {
		// Reloads values, then rereads the analysis header. The note and save action are disabled
		// when the function is off, the state is CONCLUSA, or no header exists. Nothing in this
		// class re-enables them, so a lock lasts for the view's life.
		loadData();
		infoAnl = EnterpriseCrisisUtils
				  .getInfoAnalisys(progAnl);
		
		if(!infoAnl.isEmpty()) {
			if(EnterpriseCrisisUtils.isFunctionDisabled()) {
				NOTA.setEnabled(false);
				save.setEnabled(false);
			}
			else if(infoAnl.get("STATOANL").trim().equals(CONCLUSA)) {
				NOTA.setEnabled(false);
				save.setEnabled(false);
			}
			// BLNCHIU "S" shows the normal title; any other value shows the simulation title,
			// matching the case in which createPartControl recalculates the indices.
			if(infoAnl.get("BLNCHIU").equals("S")){
				indexLabel.setText(Messages.calcoloindici);
			}else{
				indexLabel.setText(Messages.calcoloindicisimulazione);
			}
			
		}
		else {
			NOTA.setEnabled(false);
			save.setEnabled(false);
		}
		
		// The checklist filter is set to this analysis before the event fires, so its listeners
		// reload the same progAnl.
		EnterpriseCrisisChecklistView.setFilter(progAnl,false);
		Annotations.EnterpriseCrisisCheckListRefreshEvent refreshEvent = new Annotations.EnterpriseCrisisCheckListRefreshEvent();
        event.fire(refreshEvent);

	}
	
	/**
	 * Reload asks to save a changed note, then reloads whatever the answer, so declining throws
	 * the typed text away.
	 */
	private class ReloadAction extends Action {

	    public ReloadAction() {
	      setId("refresh"); //$NON-NLS-1$
	      setImageDescriptor(Images.getDescriptor("icons/arrow_refresh.png")); //$NON-NLS-1$
	      setToolTipText(Messages.ricarica);
	    }

	    @Override
	    public void run() {
	    	if(isDirty()) {
	    		if(MessageDialog.openConfirm(Display.getCurrent().getActiveShell(), getTitle(), Messages.ilcontenutoestatomodificatoricarica)) {
	    			saveDb();
	    		}
	    		
	    		refresh();
	    	}
	    	else refresh();
	    }
	}

	  /**
	   * Writes only when the note differs from the loaded one; isDirty also refreshes
	   * updatedValueMap, which saveDb reads.
	   */
	  private class SaveAction extends Action {

		    public SaveAction() {
		      setId("save");

		      setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_ETOOL_SAVE_EDIT));
		      setToolTipText(Messages.salva);
		    }

		    @Override
		    public void run() {
		    	if(isDirty()) saveDb();
		    }

	   }

	  // Form Control Default Manager
	  static class DefaultFormControlAdapter extends ControlAdapter {
	    /**
	     * Lower bound for the content width; narrower viewports get a horizontal scroll instead of
	     * a squeezed layout.
	     */
	    private final int minWidth;

	    DefaultFormControlAdapter(int minWidth) {
	      this.minWidth = minWidth;
	    }

	    @Override
	    public void controlResized(ControlEvent e) {
	      // Sizes the content to the viewport width minus the border, and minus the vertical
	      // scrollbar when the content is taller than the viewport. Example: a viewport 1000 wide
	      // with border 1 and no scrollbar lays out at 998, then is raised to minWidth 1320.
	      ScrolledComposite sc = (ScrolledComposite) e.widget;
	      Composite content = (Composite) sc.getContent();
	      Point scSize = sc.getSize();

	      Point initial = content.computeSize(SWT.DEFAULT, SWT.DEFAULT);

	      if(initial.y > scSize.y) { // ha la ScrollBar Verticale
	        initial = content.computeSize(scSize.x - sc.getVerticalBar().getSize().x - sc.getBorderWidth() * 2, SWT.DEFAULT);
	      }
	      else {
	        initial = content.computeSize(scSize.x - sc.getBorderWidth() * 2, SWT.DEFAULT);
	      }

	      if(initial.x < minWidth) {
	        initial.x = minWidth;
	      }

	      content.setSize(initial);
	      content.layout();
	    }
	  }
	  	/**
	  	 * Writes the note with the current user and a timestamp, updating the existing row when
	  	 * exsistRecord is set and inserting one otherwise. Both statements bind note, user, date
	  	 * and PROGANL in that order. It reads updatedValueMap without refreshing it, so each
	  	 * caller runs isDirty first. After success, refresh reloads the note so isDirty turns
	  	 * false.
	  	 */
	  	private void saveDb(){
		String insertQuery = "";
		String updateQuery="";
			insertQuery=new StringBuilder("INSERT INTO ")
					.append(SqlLibrary.getInstance().getFileLibraryName("CRDII00F"))
					.append("(")
					.append(CR_NOTA).append(",")
					.append("UTENNOTA").append(",")
					.append("DTORANOTA").append(",")
					.append(" PROGANL").append(") VALUES(?,?,?,?)").toString();

			updateQuery=new StringBuilder("UPDATE ")
					.append(SqlLibrary.getInstance().getFileLibraryName("CRDII00F")).append(" SET ").
					append(CR_NOTA).append(" = ?, ").
					append("UTENNOTA = ?, ").
					append("DTORANOTA  = ? ").
					append(" WHERE PROGANL = ? ").toString();
			
			int i = 0;
			// The user name of the default connection, upper-cased, is stored in UTENNOTA.
			String currentUser = ConnectionFactory.getInstance().getDefaultConnection()
					.getCurrentUser().toUpperCase();
			DateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss"); 
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSSSS"); 		
			BigDecimal date = BigDecimal.ZERO;
			try
			{
				// The current time is parsed back through df, reformatted as
				// yyyyMMddHHmmss and stored as a 14-digit number. If the parse fails, 0 is stored.
				date= new BigDecimal(formatter.format(df.parse(df.format(new Date()))));
			}catch(ParseException e)
			{
				date=  BigDecimal.ZERO;
			}
			
			try (PreparedStatement ps= StatementFactory.newPreparedStatement(exsistRecord ? updateQuery : insertQuery);)
			{
					ps.setString(++i,updatedValueMap.get(CR_NOTA));
					ps.setString(++i,currentUser);
					ps.setBigDecimal(++i,date);
					ps.setBigDecimal(++i,progAnl);
					ps.execute();
					refresh();
					
			}
			catch (SQLException s)
			{
				log.error ("Errore in salvataggio dati da form calcolo indici "+s.getMessage());
				// The error dialog leaves the note unsaved; the loaded note is unchanged, so
				// isDirty still reports true.
				MessageDialog.openError(Display.getCurrent().getActiveShell(), getTitle(), "Errore in salvataggio dati: "+s.getMessage());
			}		
				
	}
	  	
	/**
	 * Left empty: the workbench save command does nothing here, and saving happens through the
	 * toolbar, the refresh prompts or promptToSaveOnClose.
	 */
	@Override
	public void doSave(IProgressMonitor monitor) {
	
		
	}
	@Override
	public void doSaveAs() {
		
	}
	@Override
	public boolean isDirty() {

		// Refreshes updatedValueMap first, then compares each key of originalValueMapSave with its
		// typed value. Keys missing from the typed map are skipped, and two nulls count as equal.
		// Example: loaded "abc" and typed "abc " trim to the same text, so the result is false.
		setUpdateValue();
		
		boolean isDirty = false;
		if(originalValueMapSave==null) return false;
		for(Map.Entry<String, String> dataValue : originalValueMapSave.entrySet()) {
			String key = dataValue.getKey();

			if(updatedValueMap==null || !updatedValueMap.containsKey(key)) {
				continue;
			}

			if(dataValue.getValue()!=null) {
				if(dataValue.getValue().equals(updatedValueMap.get(key))) {
					continue;
				}
				else isDirty=true;
			}
			else {
				if(updatedValueMap.get(key)==null) {
					continue;
				}
				else isDirty=true;
			}
			
			if(isDirty) break;
			
		}
		
		return isDirty;

	}
	@Override
	public boolean isSaveAsAllowed() {
		// Save As is never offered for this view.
		return false;
	}
	@Override
	public boolean isSaveOnCloseNeeded() {
		// Together with isDirty, tells the workbench that closing may need the save prompt below.
		return true;
	}
	@Override
	public int promptToSaveOnClose() {

		// After a confirmed save, CANCEL is returned if the note is still dirty, meaning the save
		// failed, so the view stays open; YES otherwise. Declining gives NO, closing without
		// saving, and a clean view gives DEFAULT.
		if(isDirty()) {

			if(MessageDialog.openConfirm(Display.getCurrent().getActiveShell(), getTitle(), Messages.ilcontenutoestatomodificatoricarica)) {
				saveDb();
				return isDirty() ? ISaveablePart2.CANCEL : ISaveablePart2.YES;
			}
			else {
				return ISaveablePart2.NO;
			}
		}

		return ISaveablePart2.DEFAULT;

	} 
	  
  
	  /**
	   * One CRDIB00F row as used by calculationIndex: item code, two amounts and the cash-flow
	   * flag; the setters are not called in this class.
	   */
	  public static class balanceInformations
	  {
		private BigDecimal codiceVoce;
		/**
		 * Filled from IMPOBLNG; calculationIndex stores it but sums only
		 * importoBilancioRettifiche.
		 */
		private BigDecimal importoBilancioGalileo;
		private BigDecimal importoBilancioRettifiche;
		/**
		 * Compared with "S" to decide whether the row's amount counts toward the liquidity
		 * numerator.
		 */
		private String cashFlow;
		
		
		 public balanceInformations(BigDecimal codiceVoce,BigDecimal importoBilancioGalileo,
					BigDecimal importoBilancioRettifiche,String cashFlow)
		 {
			 this.codiceVoce=codiceVoce;
			 this.importoBilancioGalileo=importoBilancioGalileo;
			 this.importoBilancioRettifiche=importoBilancioRettifiche;
			 this.cashFlow=cashFlow;
		 }
		 public void setCodiceVoce(BigDecimal codiceVoce)
		 {
			 this.codiceVoce=codiceVoce;
		 }
		 public void setImportoBilancioGalileo(BigDecimal importoBilancioGalileo)
		 {
			 this.importoBilancioGalileo=importoBilancioGalileo;
		 }
		 public void setImportoBilancioRettifiche(BigDecimal importoBilancioRettifiche)
		 {
			 this.importoBilancioRettifiche=importoBilancioRettifiche;
		 }
		 public void setCashFlow(String cashFlow)
		 {
			 this.cashFlow=cashFlow;
		 }
		
		 public BigDecimal getCodiceVoce(){
			 return codiceVoce;
		 }
		 public BigDecimal getImportoBilancioGalileo(){
			 return importoBilancioGalileo;
		 }
		 public BigDecimal getImportoBilancioRettifiche(){
			 return importoBilancioRettifiche;
		 }
		 public String getcashFlow(){
			 return cashFlow;
		 }		 
	  }
	  

	  
}
