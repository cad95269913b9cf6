/*
 * Shows the VP totals of one record in a form, lets the user edit some of them, and writes the
 * edits back through ITVatDeclarationUtils and a detail table. setValLoadData stores the record
 * key, year, period and state in static fields that every instance shares. refresh reads those
 * fields, loads totalMap, fills and enables the widgets, and remembers the loaded key in
 * shownProgTst. The reload and save actions and the transmission-change observer first call
 * isDirty, which copies the widgets into updatedValueMap through setValues and compares it with
 * totalMap. They then call checkDate, then saveDb, then refresh. The detail buttons and each load
 * hand ItDetailView the current key and fire a change event.
 */
package it.smi.adex.views.itVatDeclaration;

import it.smi.adex.Images;
import it.smi.adex.Messages;
import it.smi.adex.enums.ItVPReferenceEnum;
import it.smi.adex.utils.Annotations;
import it.smi.adex.utils.UIUtils;
import it.smi.adex.utils.itVatDeclaration.ITVatDeclarationUtils;
import it.smi.palmax.connection.ConnectionFactory;
import it.smi.palmax.event.EventManager;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import javax.event.Event;
import javax.event.Observes;

import org.apache.log4j.Logger;
import org.eclipse.e4.xwt.XWT;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.nebula.widgets.formattedtext.BigDecimalFormatter;
import org.eclipse.nebula.widgets.formattedtext.FormattedText;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

/**
 * Every instance reads the same static load parameters, so each open view shows whatever
 * setValLoadData stored last.
 */
public class ItVatDeclarationVpReferenceFormView extends ViewPart {
	
	public static final String ID = "it.smi.adex.v.ITVatDeclarationVpReference"; //$NON-NLS-1$
	
	private static final Logger log = Logger.getLogger(ItVatDeclarationVpReferenceFormView.class);
	
	/**
	 * Fired after the detail key is handed to ItDetailView: from createPartControl, from the
	 * observer and from the VP2 to VP5 buttons.
	 */
	private final Event<Annotations.ItVatDeclarationVpReferenceChangeEvent> event = new Event<Annotations.ItVatDeclarationVpReferenceChangeEvent>(new Class[]{Annotations.ItVatDeclarationVpReferenceChange.class});
	/**
	 * Fired after a reload or a save, but only when calledFromVatDecl is false.
	 */
	private final Event<Annotations.VatDepositRefreshEvent> eventVatDepositRefresh = new Event<Annotations.VatDepositRefreshEvent>(new Class[]{Annotations.VatDepositRefresh.class});
	/**
	 * Each confirmed deposit amount is compared with this threshold in
	 * isVp13DifferentFromVatDeposit; the result only chooses which tooltip text the VP13 warning
	 * shows.
	 */
	private final BigDecimal MIN_DEPOSIT_AMOUNT = new BigDecimal("103.29");
	/**
	 * Load parameters written by setValLoadData and read by refresh and the detail buttons. They
	 * are static, so they are shared by every instance and outlive any one view. year and periodo
	 * must hold numeric strings, because refresh and the queries parse them with new BigDecimal.
	 */
	private static String progTst = "0";
	private static String formHeader = "";
	private static String year = "0";
	private static String periodo = "0";
	private static String statoTst = "";
	private static BigDecimal progExtractionTst = BigDecimal.ZERO;
	private static boolean calledFromVatDecl = false;
	private static boolean isVatDepositReadOnly = false;
	Image userImg = Images.get(Images.USER);
	Image warningImg = Images.get(Images.WARNING);
	Image detailImg = Images.get(Images.INFO);
	private Group groupHeader;
	/**
	 * Set by getIfQuarterly at the start of each refresh, and false when that lookup fails.
	 */
	private boolean isQuarterly;
	private Action reload, save;
	//Campi form
	private Combo VP1EECC;
	private Button VP1OSTR;
	private Combo VP13MTDAC;
	private Label vp2Reference,vp3Reference,vp4Reference,vp5Reference,vp6Reference,
	vp7Reference,vp8Reference,vp9Reference,vp10Reference,vp11Reference,vp12Reference,
	vp13Reference,vp14Reference;
	private FormattedText vp2;
	private Label userVp2;
	private Button buttonVp2;
	private FormattedText vp3;
	private Label userVp3;
	private Button buttonVp3;
	private FormattedText vp4;
	private Label userVp4;
	private Button buttonVp4;
	private FormattedText vp5;
	private Label userVp5;
	private Button buttonVp5;
	private FormattedText vp6Deb,vp6Cre;
	private FormattedText vp7;
	private FormattedText vp8;
	private FormattedText vp9;
	private FormattedText vp10;
	private FormattedText vp11;
	private FormattedText vp12;
	private FormattedText vp13;
	private Label warningVp13;
	private FormattedText vp14Deb,vp14Cre;
	/**
	 * Holds the values loaded by the last successful refresh, keyed by ItVPReferenceEnum values
	 * plus VP1EECC, VP1OSTR and VP13MTDAC. isDirty, saveDb and the VP13 warning all compare
	 * against it.
	 */
	Map<String,BigDecimal> totalMap = new HashMap<String, BigDecimal>();
	/**
	 * Filled by setValues with the editable fields only; saveDb writes this map, so it reflects
	 * the widgets as of the last isDirty call.
	 */
	Map<String,BigDecimal> updatedValueMap = new HashMap<String, BigDecimal>();
	// The record the form shows: its edits are saved there even after the list has moved on.
	private String shownProgTst = "0";

	@Override
	public void createPartControl(Composite parent) {
		// The XWT layout is built first, and the view then registers with EventManager so
		// observerEvents receives events; dispose removes that registration. The actions are
		// created before refresh runs, because refresh enables or disables save, and loadWidgets
		// must find the controls before refresh fills them.
		Control viewCtrl = UIUtils.createWidgetFromXWT(parent,ItVatDeclarationVpReferenceFormView.class);
		//Eventi
		EventManager.registerObserver(this);
		//Actions
		reload = new ReloadAction();
		getViewSite().getActionBars().getToolBarManager().add(reload);
		save = new SaveAction();
		getViewSite().getActionBars().getToolBarManager().add(save);
		//Caricamento widget e titolo
		loadWidgets(viewCtrl);
		//Formato importi
		vp2.setFormatter(new BigDecimalFormatter("#,###,###,###,##0.00"));
		vp3.setFormatter(new BigDecimalFormatter("#,###,###,###,##0.00"));
		vp4.setFormatter(new BigDecimalFormatter("#,###,###,###,##0.00"));
		vp5.setFormatter(new BigDecimalFormatter("#,###,###,###,##0.00"));
		vp6Cre.setFormatter(new BigDecimalFormatter("#,###,###,###,##0.00"));
		vp6Deb.setFormatter(new BigDecimalFormatter("#,###,###,###,##0.00"));
		vp7.setFormatter(new BigDecimalFormatter("#,###,###,###,##0.00"));
		vp8.setFormatter(new BigDecimalFormatter("#,###,###,###,##0.00"));
		vp9.setFormatter(new BigDecimalFormatter("-#,###,###,###,##0.00"));
		vp10.setFormatter(new BigDecimalFormatter("#,###,###,###,##0.00"));
		vp11.setFormatter(new BigDecimalFormatter("#,###,###,###,##0.00"));
		vp12.setFormatter(new BigDecimalFormatter("#,###,###,###,##0.00"));
		vp13.setFormatter(new BigDecimalFormatter("#,###,###,###,##0.00"));
		vp14Cre.setFormatter(new BigDecimalFormatter("#,###,###,###,##0.00"));
		vp14Deb.setFormatter(new BigDecimalFormatter("#,###,###,###,##0.00"));
		
		// Keeps the scrolled content at least 700 pixels wide. The minimum size computed from the
		// full layout lets the scroll bars appear when the view is smaller than the form.
		ControlListener defFormCtrlAdap = new DefaultFormControlAdapter(700);
		Composite cmp = (Composite)XWT.findElementByName(viewCtrl, "layoutComposite");
		ScrolledComposite scmp = (ScrolledComposite)XWT.findElementByName(viewCtrl, "scrLayoutComposite");
		scmp.setContent(cmp);
		scmp.setMinSize(cmp.computeSize(SWT.DEFAULT, SWT.DEFAULT));
	    scmp.addControlListener(defFormCtrlAdap);
	    
	    // Loads the values before the detail key is handed out, so the detail view and the form
	    // start on the same record.
	    refresh();
	    
	    //Cambio della key negli eventi
	    ItDetailView.filterByKey(progTst, statoTst, ItVPReferenceEnum.VP2.getValue(), ItVPReferenceEnum.VP2.getDescription(), calledFromVatDecl, isVatDepositReadOnly);
	    // After the first load, ItDetailView gets the current key with the VP2 reference, and the
	    // change event notifies observers.
	    Annotations.ItVatDeclarationVpReferenceChangeEvent changeRecord = new Annotations.ItVatDeclarationVpReferenceChangeEvent();
		event.fire(changeRecord);
	}
	
	/**
	 * Looks up each control by its XWT name and casts it to the widget type the form expects. Each
	 * amount Text is wrapped in a FormattedText so that it can take a BigDecimal formatter and
	 * value.
	 */
	private void loadWidgets(Control viewCtrl){
		groupHeader = (Group)XWT.findElementByName(viewCtrl, "header"); //$NON-NLS-1$
		// formHeader holds the value from the last setValLoadData; refresh sets the header again
		// on every reload.
		groupHeader.setText(formHeader);
		VP1EECC = (Combo)XWT.findElementByName(viewCtrl, "VP1EECC"); //$NON-NLS-1$
		VP1OSTR = (Button)XWT.findElementByName(viewCtrl, "VP1OSTR"); //$NON-NLS-1$
		vp2Reference = (Label)XWT.findElementByName(viewCtrl, "vp2Reference"); //$NON-NLS-1$
		vp2 = new FormattedText((Text) XWT.findElementByName(viewCtrl, "VP2")); //$NON-NLS-1$
		userVp2 = (Label)XWT.findElementByName(viewCtrl, "userVp2"); //$NON-NLS-1$
		buttonVp2 = (Button) XWT.findElementByName(viewCtrl, "buttonVp2"); //$NON-NLS-1$
		vp2Reference.setText(ItVPReferenceEnum.VP2.getDescription());
		userVp2.setImage(userImg);
		buttonVp2.setToolTipText(Messages.itapridettaglio);
		buttonVp2.setImage(detailImg);
		userVp2.setToolTipText(Messages.itdettagliomodificatodopoestrazione);
		vp3Reference = (Label)XWT.findElementByName(viewCtrl, "vp3Reference"); //$NON-NLS-1$
		vp3 = new FormattedText((Text) XWT.findElementByName(viewCtrl, "VP3")); //$NON-NLS-1$
		userVp3 = (Label)XWT.findElementByName(viewCtrl, "userVp3"); //$NON-NLS-1$
		buttonVp3 = (Button) XWT.findElementByName(viewCtrl, "buttonVp3"); //$NON-NLS-1$
		vp3Reference.setText(ItVPReferenceEnum.VP3.getDescription());
		userVp3.setImage(userImg);
		buttonVp3.setToolTipText(Messages.itapridettaglio);
		buttonVp3.setImage(detailImg);
		userVp3.setToolTipText(Messages.itdettagliomodificatodopoestrazione);
		vp4Reference = (Label)XWT.findElementByName(viewCtrl, "vp4Reference"); //$NON-NLS-1$
		vp4 = new FormattedText((Text) XWT.findElementByName(viewCtrl, "VP4")); //$NON-NLS-1$
		userVp4 = (Label)XWT.findElementByName(viewCtrl, "userVp4"); //$NON-NLS-1$
		buttonVp4 = (Button) XWT.findElementByName(viewCtrl, "buttonVp4"); //$NON-NLS-1$
		vp4Reference.setText(ItVPReferenceEnum.VP4.getDescription());
		userVp4.setImage(userImg);
		buttonVp4.setToolTipText(Messages.itapridettaglio);
		buttonVp4.setImage(detailImg);
		userVp4.setToolTipText(Messages.itdettagliomodificatodopoestrazione);
		vp5Reference = (Label)XWT.findElementByName(viewCtrl, "vp5Reference"); //$NON-NLS-1$
		vp5 = new FormattedText((Text) XWT.findElementByName(viewCtrl, "VP5")); //$NON-NLS-1$
		userVp5 = (Label)XWT.findElementByName(viewCtrl, "userVp5"); //$NON-NLS-1$
		buttonVp5 = (Button) XWT.findElementByName(viewCtrl, "buttonVp5"); //$NON-NLS-1$
		vp5Reference.setText(ItVPReferenceEnum.VP5.getDescription());
		userVp5.setImage(userImg);
		userVp5.setToolTipText(Messages.itdettagliomodificatodopoestrazione);
		buttonVp5.setImage(detailImg);
		buttonVp5.setToolTipText(Messages.itapridettaglio);
		vp6Reference = (Label)XWT.findElementByName(viewCtrl, "vp6Reference"); //$NON-NLS-1$
		vp6Deb = new FormattedText((Text) XWT.findElementByName(viewCtrl, "VP6DEB")); //$NON-NLS-1$
		vp6Cre = new FormattedText((Text) XWT.findElementByName(viewCtrl, "VP6CRE")); //$NON-NLS-1$
		vp6Reference.setText(ItVPReferenceEnum.VP6.getDescription());
		vp7Reference = (Label)XWT.findElementByName(viewCtrl, "vp7Reference"); //$NON-NLS-1$
		vp7 = new FormattedText((Text) XWT.findElementByName(viewCtrl, "VP7")); //$NON-NLS-1$
		vp7Reference.setText(ItVPReferenceEnum.VP7.getDescription());
		vp8Reference = (Label)XWT.findElementByName(viewCtrl, "vp8Reference"); //$NON-NLS-1$
		vp8 = new FormattedText((Text) XWT.findElementByName(viewCtrl, "VP8")); //$NON-NLS-1$
		vp8Reference.setText(ItVPReferenceEnum.VP8.getDescription());
		vp9Reference = (Label)XWT.findElementByName(viewCtrl, "vp9Reference"); //$NON-NLS-1$
		vp9 = new FormattedText((Text) XWT.findElementByName(viewCtrl, "VP9")); //$NON-NLS-1$
		vp9Reference.setText(ItVPReferenceEnum.VP9.getDescription());
		vp10Reference = (Label)XWT.findElementByName(viewCtrl, "vp10Reference"); //$NON-NLS-1$
		vp10 = new FormattedText((Text) XWT.findElementByName(viewCtrl, "VP10")); //$NON-NLS-1$
		vp10Reference.setText(ItVPReferenceEnum.VP10.getDescription());
		vp11Reference = (Label)XWT.findElementByName(viewCtrl, "vp11Reference"); //$NON-NLS-1$
		vp11 = new FormattedText((Text) XWT.findElementByName(viewCtrl, "VP11")); //$NON-NLS-1$
		vp11Reference.setText(ItVPReferenceEnum.VP11.getDescription());
		vp12Reference = (Label)XWT.findElementByName(viewCtrl, "vp12Reference"); //$NON-NLS-1$
		vp12 = new FormattedText((Text) XWT.findElementByName(viewCtrl, "VP12")); //$NON-NLS-1$
		vp12Reference.setText(ItVPReferenceEnum.VP12.getDescription());
		vp13Reference = (Label)XWT.findElementByName(viewCtrl, "vp13Reference"); //$NON-NLS-1$
		vp13 = new FormattedText((Text) XWT.findElementByName(viewCtrl, "VP13")); //$NON-NLS-1$
		vp13Reference.setText(ItVPReferenceEnum.VP13.getDescription());
		VP13MTDAC = (Combo)XWT.findElementByName(viewCtrl, "VP13MTDAC"); //$NON-NLS-1$
		warningVp13 = (Label)XWT.findElementByName(viewCtrl, "warningVp13"); //$NON-NLS-1$
		warningVp13.setImage(warningImg);
		vp14Reference = (Label)XWT.findElementByName(viewCtrl, "vp14Reference"); //$NON-NLS-1$
		vp14Deb = new FormattedText((Text) XWT.findElementByName(viewCtrl, "VP14DEB")); //$NON-NLS-1$
		vp14Cre = new FormattedText((Text) XWT.findElementByName(viewCtrl, "VP14CRE")); //$NON-NLS-1$
		vp14Reference.setText(ItVPReferenceEnum.VP14.getDescription());
		
		/*Pulsanti richiamo dettaglio*/
		
		buttonVp2.addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Reads the static key at click time, so it follows the latest setValLoadData even
				// before this form has refreshed. The header of ItDetailView is then set to the
				// VP2 description, and observers are notified.
				ItDetailView.filterByKey(ItVatDeclarationVpReferenceFormView.progTst, ItVatDeclarationVpReferenceFormView.statoTst
						, ItVPReferenceEnum.VP2.getValue(), ItVPReferenceEnum.VP2.getDescription(), ItVatDeclarationVpReferenceFormView.calledFromVatDecl, ItVatDeclarationVpReferenceFormView.isVatDepositReadOnly);
				ItDetailView.header.setText(ItVPReferenceEnum.VP2.getDescription());
				Annotations.ItVatDeclarationVpReferenceChangeEvent changeRecord = new Annotations.ItVatDeclarationVpReferenceChangeEvent();
				event.fire(changeRecord);
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {}
		});
		
		buttonVp3.addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Same hand-over as the VP2 button, with the VP3 reference.
				ItDetailView.filterByKey(ItVatDeclarationVpReferenceFormView.progTst, ItVatDeclarationVpReferenceFormView.statoTst
						, ItVPReferenceEnum.VP3.getValue(), ItVPReferenceEnum.VP3.getDescription(), ItVatDeclarationVpReferenceFormView.calledFromVatDecl, ItVatDeclarationVpReferenceFormView.isVatDepositReadOnly);
				ItDetailView.header.setText(ItVPReferenceEnum.VP3.getDescription());
				Annotations.ItVatDeclarationVpReferenceChangeEvent changeRecord = new Annotations.ItVatDeclarationVpReferenceChangeEvent();
				event.fire(changeRecord);
				
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {}
		});
		
		buttonVp4.addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Same hand-over as the VP2 button, with the VP4 reference.
				ItDetailView.filterByKey(ItVatDeclarationVpReferenceFormView.progTst, ItVatDeclarationVpReferenceFormView.statoTst
						, ItVPReferenceEnum.VP4.getValue(), ItVPReferenceEnum.VP4.getDescription(), ItVatDeclarationVpReferenceFormView.calledFromVatDecl, ItVatDeclarationVpReferenceFormView.isVatDepositReadOnly);
				ItDetailView.header.setText(ItVPReferenceEnum.VP4.getDescription());
				Annotations.ItVatDeclarationVpReferenceChangeEvent changeRecord = new Annotations.ItVatDeclarationVpReferenceChangeEvent();
				event.fire(changeRecord);
				
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {}
		});
		
		buttonVp5.addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Same hand-over as the VP2 button, with the VP5 reference.
				ItDetailView.filterByKey(ItVatDeclarationVpReferenceFormView.progTst, ItVatDeclarationVpReferenceFormView.statoTst
						, ItVPReferenceEnum.VP5.getValue(), ItVPReferenceEnum.VP5.getDescription(), ItVatDeclarationVpReferenceFormView.calledFromVatDecl, ItVatDeclarationVpReferenceFormView.isVatDepositReadOnly);
				ItDetailView.header.setText(ItVPReferenceEnum.VP5.getDescription());
				Annotations.ItVatDeclarationVpReferenceChangeEvent changeRecord = new Annotations.ItVatDeclarationVpReferenceChangeEvent();
				event.fire(changeRecord);
				
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {}
		});
		
		/** Comportamento VP7 */
		vp7.getControl().addMouseListener(new MouseListener() {
			
			@Override
			public void mouseUp(MouseEvent e) {
				// Selects from 0 to the length of the value's toString, not of the displayed text,
				// so grouping separators are not counted. For 1234.50 the end is 7. A null value
				// gives an empty selection.
				vp7.getControl().setSelection(0, vp7.getValue()==null?0:vp7.getValue().toString().length());	
			}
			
			@Override
			public void mouseDown(MouseEvent e) {}
			
			@Override
			public void mouseDoubleClick(MouseEvent e) {
				vp7.getControl().setSelection(0, vp7.getValue()==null?0:vp7.getValue().toString().length());
			}
		});
		
		/** Comportamento VP8 */
		vp8.getControl().addMouseListener(new MouseListener() {
			
			@Override
			public void mouseUp(MouseEvent e) {
				// Same selection rule as VP7.
				vp8.getControl().setSelection(0, vp8.getValue()==null?0:vp8.getValue().toString().length());
				
			}
			
			@Override
			public void mouseDown(MouseEvent e) {}
			
			@Override
			public void mouseDoubleClick(MouseEvent e) {
				vp8.getControl().setSelection(0, vp8.getValue()==null?0:vp8.getValue().toString().length());				
			}
		});
		
		/** Comportamento VP9 */
		vp9.getControl().addMouseListener(new MouseListener() {
			
			@Override
			public void mouseUp(MouseEvent e) {
				// Same selection rule as VP7; a negative value counts its own minus sign in
				// toString.
				vp9.getControl().setSelection(0, vp9.getValue()==null?0:vp9.getValue().toString().length());	
			}
			
			@Override
			public void mouseDown(MouseEvent e) {}
			
			@Override
			public void mouseDoubleClick(MouseEvent e) {
				vp9.getControl().setSelection(0, vp9.getValue()==null?0:vp9.getValue().toString().length());
			}
		});
		
		/** Comportamento VP10 */
		vp10.getControl().addMouseListener(new MouseListener() {
			
			@Override
			public void mouseUp(MouseEvent e) {
				// Same selection rule as VP7.
				vp10.getControl().setSelection(0, vp10.getValue()==null?0:vp10.getValue().toString().length());	
			}
			
			@Override
			public void mouseDown(MouseEvent e) {}
			
			@Override
			public void mouseDoubleClick(MouseEvent e) {
				vp10.getControl().setSelection(0, vp10.getValue()==null?0:vp10.getValue().toString().length());
			}
		});
		
		/** Comportamento VP11 */
		vp11.getControl().addMouseListener(new MouseListener() {
			
			@Override
			public void mouseUp(MouseEvent e) {
				// Same selection rule as VP7.
				vp11.getControl().setSelection(0, vp11.getValue()==null?0:vp11.getValue().toString().length());	
			}
			
			@Override
			public void mouseDown(MouseEvent e) {}
			
			@Override
			public void mouseDoubleClick(MouseEvent e) {
				vp11.getControl().setSelection(0, vp11.getValue()==null?0:vp11.getValue().toString().length());
			}
		});
		
		/** Comportamento VP12 */
		vp12.getControl().addMouseListener(new MouseListener() {
			
			@Override
			public void mouseUp(MouseEvent e) {
				// Same selection rule as VP7.
				vp12.getControl().setSelection(0, vp12.getValue()==null?0:vp12.getValue().toString().length());	
			}
			
			@Override
			public void mouseDown(MouseEvent e) {}
			
			@Override
			public void mouseDoubleClick(MouseEvent e) {
				vp12.getControl().setSelection(0, vp12.getValue()==null?0:vp12.getValue().toString().length());
			}
		});
		
		/** Comportamento VP13 */
		vp13.getControl().addMouseListener(new MouseListener() {
			
			@Override
			public void mouseUp(MouseEvent e) {
				// Same selection rule as VP7.
				vp13.getControl().setSelection(0, vp13.getValue()==null?0:vp13.getValue().toString().length());	
			}
			
			@Override
			public void mouseDown(MouseEvent e) {}
			
			@Override
			public void mouseDoubleClick(MouseEvent e) {
				vp13.getControl().setSelection(0, vp13.getValue()==null?0:vp13.getValue().toString().length());
			}
		});
	}
	
	/**
	 * Runs when a transmission change record event arrives. Unsaved edits are saved only if the
	 * user confirms and checkDate passes. If the user declines, or checkDate fails, the edits are
	 * lost to the refresh that follows, unlike ReloadAction, which returns in that case. If saveDb
	 * throws, neither the refresh nor the event runs.
	 */
	public void observerEvents(@Observes @Annotations.ItVatDeclarationTransmissionChangeRecord Annotations.ItVatDeclarationTransmissionChangeRecordEvent event) {
		if (isDirty() && MessageDialog.openConfirm(Display.getCurrent().getActiveShell(),
				Messages.itquadrovp, Messages.ilcontenutoestatomodificatoricarica) && checkDate()) {
			saveDb();
		}
		refresh();
		//Cambio della key negli eventi
		ItDetailView.filterByKey(progTst, statoTst, ItVPReferenceEnum.VP2.getValue(), ItVPReferenceEnum.VP2.getDescription(), calledFromVatDecl, isVatDepositReadOnly);
		Annotations.ItVatDeclarationVpReferenceChangeEvent changeRecord = new Annotations.ItVatDeclarationVpReferenceChangeEvent();
		this.event.fire(changeRecord);
	}

	@Override
	public void dispose() {
		// Undoes the registration made in createPartControl, so a closed view no longer receives
		// events.
		EventManager.removeObserver(this);
		super.dispose();
	}

	/**
	 * Must be called before the view is created or refreshed, because createPartControl and
	 * refresh read only these static fields. When the year or the period is null the header is
	 * blanked, but year and periodo keep their earlier values. Otherwise the header is
	 * Messages.itperiodo followed by "year / period".
	 */
	public static void setValLoadData(String yearF, String periodoF, String progrTst, String stato, BigDecimal progExtract
			, boolean calledFromItVatDeclaration, boolean isVatDepReadOnly) {
		if (yearF!=null && periodoF!=null) {
			year = yearF;
			periodo = periodoF;
			formHeader = Messages.itperiodo + " " + year.concat(" / ").concat(periodo);
		} else formHeader = "";
		progTst = progrTst;
		statoTst = stato;
		progExtractionTst = progExtract;
		calledFromVatDecl = calledFromItVatDeclaration;
		isVatDepositReadOnly = isVatDepReadOnly;
	}

	//*****************************************************
	// 	REFRESH ACTION
	//*****************************************************
	private void refresh() {
		// isQuarterly must be known first: the enable rules, the totals query and the VP13 warning
		// all branch on it.
		getIfQuarterly();
		// The same setEnabledFieldsAndFunctions result, for calledFromVatDecl,
		// isVatDepositReadOnly and statoTst, decides both the save action and which fields below
		// are editable.
		ProgressMonitorDialog monitor=new ProgressMonitorDialog(Display.getCurrent().getActiveShell());
		monitor.open();
		//Nuovo header
		groupHeader.setText(formHeader);
		//Abilitazione pulsanti
		save.setEnabled(ITVatDeclarationUtils.setEnabledFieldsAndFunctions(calledFromVatDecl,isVatDepositReadOnly,statoTst));
		//Gestione campi disabilitati
		vp2.getControl().setEnabled(false);
		// VP2 to VP6 and VP14 are disabled in every state; only the branch below can enable
		// fields, and only the other ones.
		vp3.getControl().setEnabled(false);
		vp4.getControl().setEnabled(false);
		vp5.getControl().setEnabled(false);
		vp6Deb.getControl().setEnabled(false);
		vp6Cre.getControl().setEnabled(false);
		vp14Deb.getControl().setEnabled(false);
		vp14Cre.getControl().setEnabled(false);
		/*Si abilitano i campi valorizzabili solamente quando la modifica e' consentita.
		  Nelle altre situazioni vanno tutti disabilitati. */
		if(ITVatDeclarationUtils.setEnabledFieldsAndFunctions(calledFromVatDecl,isVatDepositReadOnly,statoTst)){
			VP1EECC.setEnabled(true);
			VP1OSTR.setEnabled(true);
			vp7.getControl().setEnabled(true);
			vp8.getControl().setEnabled(true);
			vp9.getControl().setEnabled(true);
			vp10.getControl().setEnabled(true);
			vp11.getControl().setEnabled(true);
			// This is provisional: the period rule just below decides the final state of VP13 and
			// VP13MTDAC.
			vp13.getControl().setEnabled(true);
			VP13MTDAC.setEnabled(true);
			//Abilitazione VP13 solo per trimestre dal 4° in poi o per il mese 12
			if (isQuarterly && 
					new BigDecimal(periodo).compareTo(new BigDecimal(4))>=0 && new BigDecimal(periodo).compareTo(new BigDecimal(98))<0
					|| !isQuarterly && new BigDecimal(periodo).compareTo(new BigDecimal(12))==0){
				// && binds tighter than ||, so the test reads (quarterly and 4 ≤ period < 98) or
				// (non-quarterly and period = 12). Quarterly period 5 enables the fields,
				// quarterly 98 disables them, and non-quarterly 11 disables them.
				vp13.getControl().setEnabled(true);
				VP13MTDAC.setEnabled(true);
			} else {
				vp13.getControl().setEnabled(false);
				VP13MTDAC.setEnabled(false);
			}
			//Disabilitazione VP11 per il periodo 5 trimestrale senza subfornitura
			try {
				// Quarterly period 5 locks VP11 unless getSubfornitura returns true. If the lookup
				// throws, VP11 keeps the enabled state set above.
				if (isQuarterly && new BigDecimal(periodo).compareTo(new BigDecimal(5))==0 && !ITVatDeclarationUtils.getSubfornitura(
						BigDecimal.ZERO,BigDecimal.ZERO,new BigDecimal(periodo),new BigDecimal(year))) {
					vp11.getControl().setEnabled(false);
				} else vp11.getControl().setEnabled(true);
			} catch (Exception e1) {
				log.error("Errore in reperimento subfornitura per abilitazione campi in form: "+e1.getMessage());
			}
			//Abilitazione/disabilitazione VP12 in base agli interessi
			try {
				// VP12 is editable only for a quarterly period other than 5 when getInteressi
				// returns true. If the lookup throws, VP12 keeps whatever state it had before this
				// refresh.
				if (isQuarterly && new BigDecimal(periodo).compareTo(new BigDecimal(5))!=0 &&
						ITVatDeclarationUtils.getInteressi(BigDecimal.ZERO,BigDecimal.ZERO,new BigDecimal(periodo),new BigDecimal(year))) {
					vp12.getControl().setEnabled(true);
				} else vp12.getControl().setEnabled(false);
			} catch (Exception e1) {
				log.error("Errore in reperimento interessi per abilitazione campi in form: "+e1.getMessage());
			}
		} else {
			// Editing is not allowed here, so every input is locked; save was already disabled
			// above by the same result.
			VP1EECC.setEnabled(false);
			VP1OSTR.setEnabled(false);
			vp7.getControl().setEnabled(false);
			vp8.getControl().setEnabled(false);
			vp9.getControl().setEnabled(false);
			vp10.getControl().setEnabled(false);
			vp11.getControl().setEnabled(false);
			vp12.getControl().setEnabled(false);
			vp13.getControl().setEnabled(false);
			VP13MTDAC.setEnabled(false);
		}
		try {
			//Reperimento informazioni e popolamento mappe totali
			if (isQuarterly) {  //Nel caso quarter si passa il periodo
				// Quarterly passes the period to calculateTotals; the other branch passes null.
				totalMap = ITVatDeclarationUtils.calculateTotals(new BigDecimal(progTst),new BigDecimal(periodo));
			} else { //Nel caso annual si passa null
				totalMap = ITVatDeclarationUtils.calculateTotals(new BigDecimal(progTst),null);
			}
			// shownProgTst changes only when loading succeeds. After an SQLException, totalMap
			// keeps the previous record's values and saves still go to that record.
			shownProgTst = progTst;
		} catch (SQLException e) {
			log.error("Errore in reperimento informazioni per form: "+e.getMessage());
		}
		//Assegnazione valori
		VP1EECC.setText(totalMap.get("VP1EECC").compareTo(BigDecimal.ZERO)==0?""	: totalMap.get("VP1EECC").toString()); //$NON-NLS-1$
		VP1OSTR.setSelection(totalMap.get("VP1OSTR").compareTo(BigDecimal.ZERO)==0?false : true);
		vp2.setValue(totalMap.get(ItVPReferenceEnum.VP2.getValue()));
		vp3.setValue(totalMap.get(ItVPReferenceEnum.VP3.getValue()));
		vp4.setValue(totalMap.get(ItVPReferenceEnum.VP4.getValue()));
		vp5.setValue(totalMap.get(ItVPReferenceEnum.VP5.getValue()));
		//Gestione quadro VP6
		if (totalMap.get(ItVPReferenceEnum.VP6.getValue()).signum()>0){
			vp6Deb.setValue(totalMap.get(ItVPReferenceEnum.VP6.getValue()).abs());
			vp6Cre.setValue(BigDecimal.ZERO);
		} else if (totalMap.get(ItVPReferenceEnum.VP6.getValue()).signum()<0){
			vp6Cre.setValue(totalMap.get(ItVPReferenceEnum.VP6.getValue()).abs());
			vp6Deb.setValue(BigDecimal.ZERO);
		} else {
			vp6Cre.setValue(BigDecimal.ZERO);
			vp6Deb.setValue(BigDecimal.ZERO);
		}
		vp7.setValue(totalMap.get(ItVPReferenceEnum.VP7.getValue()));
		vp8.setValue(totalMap.get(ItVPReferenceEnum.VP8.getValue()));
		vp9.setValue(totalMap.get(ItVPReferenceEnum.VP9.getValue()));
		vp10.setValue(totalMap.get(ItVPReferenceEnum.VP10.getValue()));
		vp11.setValue(totalMap.get(ItVPReferenceEnum.VP11.getValue()));
		vp12.setValue(totalMap.get(ItVPReferenceEnum.VP12.getValue()));
		vp13.setValue(totalMap.get(ItVPReferenceEnum.VP13.getValue()));
		VP13MTDAC.setText(totalMap.get("VP13MTDAC").compareTo(BigDecimal.ZERO)==0? ""	: totalMap.get("VP13MTDAC").toString()); //$NON-NLS-1$
		//Gestione quadro VP14
		if (totalMap.get(ItVPReferenceEnum.VP14.getValue()).signum()>0){
			vp14Deb.setValue(totalMap.get(ItVPReferenceEnum.VP14.getValue()).abs());
			vp14Cre.setValue(BigDecimal.ZERO);
		} else if (totalMap.get(ItVPReferenceEnum.VP14.getValue()).signum()<0){
			vp14Cre.setValue(totalMap.get(ItVPReferenceEnum.VP14.getValue()).abs());
			vp14Deb.setValue(BigDecimal.ZERO);
		} else {
			vp14Cre.setValue(BigDecimal.ZERO);
			vp14Deb.setValue(BigDecimal.ZERO);
		}
	
		//Gestione visibilità label utente modificatore manuale importi
		userVp2.setVisible(ITVatDeclarationUtils.getManu().get(ItVPReferenceEnum.VP2.getValue()).compareTo(BigDecimal.ZERO)==0?false:true);
		userVp3.setVisible(ITVatDeclarationUtils.getManu().get(ItVPReferenceEnum.VP3.getValue()).compareTo(BigDecimal.ZERO)==0?false:true);
		userVp4.setVisible(ITVatDeclarationUtils.getManu().get(ItVPReferenceEnum.VP4.getValue()).compareTo(BigDecimal.ZERO)==0?false:true);
		userVp5.setVisible(ITVatDeclarationUtils.getManu().get(ItVPReferenceEnum.VP5.getValue()).compareTo(BigDecimal.ZERO)==0?false:true);
		//Gestione visibilità riquadro liquidazione per VP13
		if (calledFromVatDecl) {
			if (isQuarterly && new BigDecimal(periodo).compareTo(new BigDecimal(4))>=0) {
				if (new BigDecimal(periodo).compareTo(new BigDecimal(98))<0) getDeclarationWithQuarter4();
				else {
					warningVp13.setVisible(false);
				}
			} else if (!isQuarterly && new BigDecimal(periodo).compareTo(new BigDecimal(12))==0) setWarningImageForVp13();
			else warningVp13.setVisible(false);
		} else warningVp13.setVisible(false);
		monitor.close();
	}
	
	/**
	 * Metodo per la verifica dell'esistenza della liquidazione del 4 trimestre per il recupero delle 
	 * informazioni dei versamenti nel caso di dichiarazione IVA quarter.
	 */
	private void getDeclarationWithQuarter4() {
		//Reperimento liquidazione IVA con stesso anno e trimestre=4 e stesso progestr
		String selectDecl = "SELECT * FROM " + SqlLibrary.getInstance().getFileLibraryName("CGLQT00F") + //$NON-NLS-1$
				" WHERE TRIMESTRE = 4 AND ANNO = ? AND PROGESTR = ?"; //$NON-NLS-1$
		// Reached only for quarterly periods 4 to 97, using year and progExtractionTst from
		// setValLoadData. A row found with period 4 checks the deposits, and a row found with any
		// other period hides the warning. No row with period 5 checks the deposits, and no row
		// otherwise hides it. A query failure hides the warning and logs the error.
		try (	PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(selectDecl); ) {
			int i = 0;
			ps.setBigDecimal(++i, new BigDecimal(year));
			ps.setBigDecimal(++i, progExtractionTst);
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next()) {
					if (new BigDecimal(periodo).compareTo(new BigDecimal(4)) == 0) {
						setWarningImageForVp13();
					} else warningVp13.setVisible(false);
				} else if (new BigDecimal(periodo).compareTo(new BigDecimal(5))==0) setWarningImageForVp13();
				else warningVp13.setVisible(false);
			}
		} catch (SQLException e) {
			warningVp13.setVisible(false);
			log.error("Errore in recupero liquidazione trimestre 4, anno "+year+" e progressivo estrazione "
					+progExtractionTst+", per visualizzare icona di warning quadro VP13"
					+", causato da " + e.getMessage(), e);
		}
	}
		
	/**
	 * Metodo per la gestione della visibilità/invisibilità dell'icona di warning per il quadro VP13
	 */
	private void setWarningImageForVp13() {
		// Compares the deposits with the loaded totals, not with unsaved edits, so the icon
		// changes only after a refresh. When there are no confirmed deposits for the year, the
		// icon is hidden.
		Map<BigDecimal, BigDecimal> mapInfoVatDepositConfirmed = ITVatDeclarationUtils.getInfoVatDepositConfirmedByYear(new BigDecimal(year));
		if (!mapInfoVatDepositConfirmed.isEmpty()) {
			warningVp13.setVisible(isVp13DifferentFromVatDeposit(mapInfoVatDepositConfirmed,
					totalMap.get("VP13MTDAC"), totalMap.get(ItVPReferenceEnum.VP13.getValue())));
		} else warningVp13.setVisible(false);
	}
	
	/**
	 * Metodo per la verifica se il Quadro VP13 è diverso da quanto previsto da eventuali versamenti presenti
	 * I valori dei versamenti possono essere più di uno essendo saldo e acconto.
	 * Quindi una iterazione per ogni versamento e relativi importi 
	 * 	
	 * @param mapInfoVatDepositConfirmed: Mappa contenente i metodi di pagamento e importi dei versamenti
	 * @param method: MTDAC
	 * @param vp13Amount: VP13
	 * @return true se almeno un versamento differisce da metodo e importo del VP13
	 */
	private boolean isVp13DifferentFromVatDeposit(Map<BigDecimal, BigDecimal> mapInfoVatDepositConfirmed, BigDecimal method, BigDecimal vp13Amount) {
		// Each entry is keyed by the method with the amount as its value. The tooltip is rewritten
		// for every entry, so the text for the last entry visited remains. compareTo ignores
		// scale, so 500.0 matches 500.00. Method 1 with amount 500 matches VP13MTDAC 1 with VP13
		// 500, while VP13MTDAC 2 makes it different.
		boolean isDifferent = false;
		for (Entry<BigDecimal, BigDecimal> entry : mapInfoVatDepositConfirmed.entrySet()) {
			if (entry.getValue().compareTo(MIN_DEPOSIT_AMOUNT) < 0) {
				warningVp13.setToolTipText(Messages.valorinonriportatiperaccontoivainferioreaeuro);
			} else {
				warningVp13.setToolTipText(Messages.valoridifferentidallaccontoivacalcolato);
			}
			if (!(entry.getKey().compareTo(method) == 0 && entry.getValue().compareTo(vp13Amount) == 0)) {
				isDifferent = true;
			}
		}
		return isDifferent;
	}
	
	/**
	 * Gestione Reload
	 */
	private class ReloadAction extends Action {
		/**
		 * Registered in the view toolbar with the refresh icon.
		 */
		public ReloadAction() {setId("refresh");  //$NON-NLS-1$
			setImageDescriptor(Images.getDescriptor("icons/arrow_refresh.png")); //$NON-NLS-1$
			setToolTipText(Messages.ricarica);}
		public void run() {
			// If the user confirms and checkDate then fails, the action returns and the edits stay
			// on screen. If the user declines the confirm, the refresh below discards the edits.
			if (isDirty() && MessageDialog.openConfirm(Display.getCurrent().getActiveShell()
					, Messages.itquadrovp, Messages.ilcontenutoestatomodificatoricarica)
					) {
				if (checkDate()) saveDb();
				else return;
			}
			refresh();
			// The deposit refresh event goes out only when the view was not opened with
			// calledFromVatDecl.
			if (!calledFromVatDecl) {
				Annotations.VatDepositRefreshEvent vatDepositRefresh = new Annotations.VatDepositRefreshEvent();
				eventVatDepositRefresh.fire(vatDepositRefresh);
			}
		}
	}
			
	/**
	 * Gestione Save
	 */
	private class SaveAction extends Action {
		public SaveAction() {
			setId("save"); //$NON-NLS-1$
			setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_ETOOL_SAVE_EDIT));
			setToolTipText(Messages.salva);}
		public void run() {
			// When nothing has changed, or checkDate rejects the values, the action does nothing
			// at all, not even a reload.
			if (isDirty() && checkDate()) {
				saveDb();
				refresh();
				// Same rule as in ReloadAction: deposit observers are notified only when
				// calledFromVatDecl is false.
				if (!calledFromVatDecl) {
					Annotations.VatDepositRefreshEvent vatDepositRefresh = new Annotations.VatDepositRefreshEvent();
					eventVatDepositRefresh.fire(vatDepositRefresh);
				}
			}
		}
	}
	
	/**
	 * Resizes the scrolled content to the viewport width so that the form wraps to the view
	 * instead of scrolling sideways, and never lets it be narrower than minWidth.
	 */
	static class DefaultFormControlAdapter extends ControlAdapter {
		private final int minWidth;
		DefaultFormControlAdapter(final int minWidth) {
			this.minWidth = minWidth;       
		}
		public void controlResized(ControlEvent e) {
			ScrolledComposite sc = (ScrolledComposite)e.widget;
	        Composite content = (Composite)sc.getContent();
	        Point scSize = sc.getSize();
	        Point initial = content.computeSize(SWT.DEFAULT, SWT.DEFAULT);
	        // When the content is taller than the viewport, the vertical bar takes room. A
	        // 900-pixel view with a 17-pixel bar and a 1-pixel border lays out at 900 - 17 - 2 =
	        // 881. A 600-pixel result would be raised to the 700 passed from createPartControl.
	        if (initial.y > scSize.y) initial = content.computeSize(
	        		(scSize.x - sc.getVerticalBar().getSize().x)-sc.getBorderWidth()*2, SWT.DEFAULT);
	        else initial = content.computeSize((scSize.x)-sc.getBorderWidth()*2, SWT.DEFAULT);
	        if (initial.x < minWidth) initial.x = minWidth;
	        content.setSize(initial);
	        content.layout();
		}
	}
	
	private boolean isDirty() {
		// setValues runs first, so this also refreshes updatedValueMap, which saveDb then writes.
		// Only keys present in both maps are compared. The comparison uses equals, so scale
		// counts: 5.0 against 5.00 reads as a change.
		setValues();
		boolean isDirty = false;
		if (totalMap==null) return false;
		for (Entry<String, BigDecimal> dataValue : totalMap.entrySet()) {
			String key = dataValue.getKey();
			if (updatedValueMap==null || !updatedValueMap.containsKey(key)) continue;
			if (dataValue.getValue() != null) {
				if (dataValue.getValue().equals(updatedValueMap.get(key))) continue;
				else {
					isDirty = true;
					break;
				}
			} else {
				if (updatedValueMap.get(key)==null) {
					continue;
				} else {
					isDirty = true;
					break;
				}
			}			
		}
		return isDirty;
	}
	
	private void setValues(){
		// Reads only the editable fields. An empty combo maps to zero, and any other combo text
		// must parse as a number. An empty amount maps to 0.00 at scale 2, so it equals a loaded
		// total that is also 0.00.
		updatedValueMap.put("VP1EECC",VP1EECC.getText().equals("")?BigDecimal.ZERO:new BigDecimal(VP1EECC.getText().trim()));
		updatedValueMap.put("VP1OSTR",VP1OSTR.getSelection()?BigDecimal.ONE:BigDecimal.ZERO);
		updatedValueMap.put(ItVPReferenceEnum.VP7.getValue(),vp7.getValue()==null?BigDecimal.ZERO.setScale(2):new BigDecimal(vp7.getValue().toString()));
		updatedValueMap.put(ItVPReferenceEnum.VP8.getValue(),vp8.getValue()==null?BigDecimal.ZERO.setScale(2):new BigDecimal(vp8.getValue().toString()));
		updatedValueMap.put(ItVPReferenceEnum.VP9.getValue(),vp9.getValue()==null?BigDecimal.ZERO.setScale(2):new BigDecimal(vp9.getValue().toString()));
		updatedValueMap.put(ItVPReferenceEnum.VP10.getValue(),vp10.getValue()==null?BigDecimal.ZERO.setScale(2):new BigDecimal(vp10.getValue().toString()));
		updatedValueMap.put(ItVPReferenceEnum.VP11.getValue(),vp11.getValue()==null?BigDecimal.ZERO.setScale(2):new BigDecimal(vp11.getValue().toString()));
		updatedValueMap.put(ItVPReferenceEnum.VP12.getValue(),vp12.getValue()==null?BigDecimal.ZERO.setScale(2):new BigDecimal(vp12.getValue().toString()));
		updatedValueMap.put(ItVPReferenceEnum.VP13.getValue(),vp13.getValue()==null?BigDecimal.ZERO.setScale(2):new BigDecimal(vp13.getValue().toString()));
		updatedValueMap.put("VP13MTDAC",VP13MTDAC.getText().equals("")?BigDecimal.ZERO:new BigDecimal(VP13MTDAC.getText().trim()));
	}
	
	/**
	 * A SQLException is logged, shown and rethrown, so callers stop before their refresh and the
	 * edits stay on screen. The VP12 detail row is written only when VP12 differs from the loaded
	 * total; other fields go through the header update.
	 */
	private void saveDb() {
		// Every caller runs isDirty first, which fills updatedValueMap through setValues. The rows
		// written are those of shownProgTst, the record that was last loaded.
		ProgressMonitorDialog monitor=new ProgressMonitorDialog(Display.getCurrent().getActiveShell());
		monitor.open();
		try {
			//Aggiornamento dati testata
			ITVatDeclarationUtils.updateHeaderForm(updatedValueMap,new BigDecimal(shownProgTst));
			//Aggiornamento dettaglio VP12
			if (totalMap.get(ItVPReferenceEnum.VP12.getValue()).compareTo(updatedValueMap.get(ItVPReferenceEnum.VP12.getValue()))!=0)
				updateVP12();
		} catch (SQLException e) {
			log.error("Errore in reperimento informazioni e salvataggio dati da form "+e.getMessage());
			monitor.close();
			MessageDialog.openError(Display.getCurrent().getActiveShell(), Messages.itquadrovp, Messages.erroreduranteilsalvataggiodeidati);
			throw new RuntimeException(e);
		}
		monitor.close();
	}
	
	/**
	 * Metodo per il salvataggio della modifica manuale per il quadro VP12.
	 * Il valore non è una somma derivante dal dettaglio ma un dato modificabile da utente.
	 * Si inserisce o si aggiorna il record del quadro VP12 nella tabella di dettaglio.
	 * 
	 * @throws SQLException
	 */
	private void updateVP12() throws SQLException {
		// Looks up the VP12 detail row of the shown record. When there is none, a new row is
		// inserted; otherwise the row with that PROGID is updated.
		BigDecimal progVp12 = ITVatDeclarationUtils.getDetailVP12Prog(new BigDecimal(shownProgTst));
		String currentUser = ConnectionFactory.getInstance().getDefaultConnection().getCurrentUser().toUpperCase();
		DateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSSSS");
		// The current time is formatted with the long pattern, parsed back and formatted again as
		// a 14-digit yyyyMMddHHmmss number for DATAORA. If parsing fails, the value stays 0.
		String date="0";
		try {
			date = formatter.format(df.parse(df.format(new Date())));
		} catch (ParseException e) {
			log.error("Errore in reperimento data modifica per inserimento dettaglio: "+e);
		}
		if (progVp12 == null) {
			// The new PROGID is the current maximum plus one, and MANUDETT 1 marks the row as a
			// manual entry.
			BigDecimal maxProgDetail = ITVatDeclarationUtils.getDetailProgMax().add(BigDecimal.ONE);
			String insertDetail = "INSERT INTO "+SqlLibrary.getInstance().getFileLibraryName("CGLQD00F")+ //$NON-NLS-1$
					"(PROGID, PROGTST, RIFVP, MANUDETT, IMPODETT, UTENTE, DATAORA)"+
					" VALUES(?, ?, ?, ?, ?, ?, ?)";
			int i=0;
			try (PreparedStatement ps = StatementFactory.newPreparedStatement(insertDetail)){
				ps.setBigDecimal(++i, maxProgDetail);
				ps.setBigDecimal(++i, new BigDecimal(shownProgTst));
				ps.setString(++i, ItVPReferenceEnum.VP12.getValue());
				ps.setBigDecimal(++i, BigDecimal.ONE);
				ps.setBigDecimal(++i, updatedValueMap.get(ItVPReferenceEnum.VP12.getValue()));
				ps.setString(++i, currentUser);
				ps.setBigDecimal(++i, new BigDecimal(date));
				ps.executeUpdate();
			} catch (SQLException e) {
				// Rethrown with the statement text so that saveDb logs it and shows its error
				// dialog.
				throw new SQLException("Errore in inserimento record dettaglio pr VP12: "+e+", causato da " + insertDetail);
			}
		} else {	
			String updateVp12 = "UPDATE "	+SqlLibrary.getInstance().getFileLibraryName("CGLQD00F")+ //$NON-NLS-1$
					" SET IMPODETT = ?, UTENTE = ?, DATAORA = ?"+
					" WHERE PROGID = ?";
			int i=0;
			try (PreparedStatement statement = StatementFactory.newPreparedStatement(updateVp12)) {
				statement.setBigDecimal(++i,updatedValueMap.get(ItVPReferenceEnum.VP12.getValue()));
				statement.setString(++i, currentUser);
				statement.setBigDecimal(++i, new BigDecimal(date));
				// Index 4 is written as a literal; it matches the fourth placeholder, the PROGID
				// of the WHERE clause.
				statement.setBigDecimal(4, progVp12);
				statement.executeUpdate();
			} catch (SQLException e) {
				throw new SQLException("Errore in aggiornamento record dettaglio pr VP12: "+e+", causato da " + updateVp12);
			}
		}
	}
	
	private boolean checkDate() {
		// Shows an error and returns false on the first rule that is broken. VP7 above 100 fails,
		// while 100 itself passes. VP13 and VP13MTDAC must be both set or both empty: VP13 0 with
		// MTDAC "2" fails, and so does VP13 50 with no MTDAC.
		if (UIUtils.toBigDecimal(vp7.getValue()).compareTo(new BigDecimal(100))>0) {
			MessageDialog.openError(Display.getCurrent().getActiveShell(),
					Messages.itquadrovp, Messages.itquadrovpvp7);
			return false;
		} else if ((UIUtils.toBigDecimal(vp13.getValue()).compareTo(BigDecimal.ZERO)!=0 && 
				VP13MTDAC.getText().isEmpty())
				|| (!VP13MTDAC.getText().isEmpty() && 
				UIUtils.toBigDecimal(vp13.getValue()).compareTo(BigDecimal.ZERO)==0)) {
			MessageDialog.openError(Display.getCurrent().getActiveShell(),
					Messages.itquadrovp, Messages.itquadrovpvp13);
			return false;
		}
		return true;
	}
	
	@Override
	public void setFocus() {
	}
	
	private void getIfQuarterly() {
		try {
			// Any failure shows an error dialog and falls back to false, so the form then follows
			// the non-quarterly rules for enabling, totals and the VP13 warning.
			isQuarterly = ITVatDeclarationUtils.isQuarterDV();
		} catch (Exception e) {
			log.error("Errore in reperimento tipo liquidazione dalla tabella DV: "+e.getMessage());
			MessageDialog.openError(Display.getCurrent().getActiveShell(),
					Messages.itliquidazioneiva, Messages.iterroredv);
			isQuarterly = false;
		}
	}

}
