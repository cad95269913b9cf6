/*
 * Shows one record in an Eclipse view and lets the user change only its document type, document
 * number and document date. A caller first stores the record key with setValLoadData and then
 * calls loadData. loadData reads the row from CGDTC00F left-joined to CGDTB00F into an
 * unmodifiable snapshot map and copies that map into widgets built from an XWT layout. On save,
 * checkData validates the input, videoToDbExchange copies the three editable values into a second
 * map, and persist uses isDirty to compare the two maps before updating CGDTC00F and CGDTD00F and
 * calling the TD12 helpers. The static tipoconto, conto and numero fields hold the last values
 * read or chosen, and every instance of the view shares them.
 */
package it.smi.adex.views.communicationinvoicedata;

import it.smi.adex.Images;
import it.smi.adex.enums.TipoManutenzione;
import it.smi.adex.utils.UIUtils;
import it.smi.adex.utils.communicationInvoiceData.CheckInvoicesData;
import it.smi.adex.utils.communicationInvoiceData.ExtractedInvoicesDataUtils;
import it.smi.adex.utils.communicationInvoiceData.InvoicesDataExtractor;
import it.smi.palmax.connection.ConnectionFactory;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;
import it.smi.palmax.widgets.basic.DateChooserCombo;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.e4.xwt.XWT;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.nebula.widgets.formattedtext.DateFormatter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.ISaveablePart2;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;
import org.jooq.SQLDialect;
import org.jooq.impl.Factory;

public class ExtractedInvoicesDataFormView extends ViewPart implements ISaveablePart2 {
	/**
	 * Identifier string for this view part. The view that SaveAction refreshes is looked up by a
	 * different identifier.
	 */
	public static String ID = "it.smi.adex.v.ExtractedInvoicesDataFormView";
	private static final Logger log = Logger.getLogger(ExtractedInvoicesDataFormView.class);
	
	/**
	 * First block of read-only fields. loadWidgets binds each one to the XWT element named by its
	 * matching constant, and loadData fills it from the result-set column of the same name. These
	 * columns exist only when the left join matched a CGDTB00F row.
	 */
	protected Text CIS1BBText;
	protected Text PIV1BBText;
	protected Text CDF1BBText;
	protected Text DEN1BBText;
	protected Text NOM1BBText;
	protected Text COG1BBText;
 	protected Text IND1BBText;
	protected Text CAP1BBText;
	protected Text COM1BBText;
	protected Text PRO1BBText;
	protected Text NAZ1BBText;
	protected Text STI1BBText;
	protected Text STN1BBText;
	protected Text STC1BBText;
	protected Text STO1BBText;
	protected Text STP1BBText;
	protected Text STZ1BBText;
	protected Text RFI1BBText;
	protected Text RFC1BBText;
	protected Text RFD1BBText;
	protected Text RFN1BBText;
	protected Text RFG1BBText;
	
	/**
	 * Second block of read-only fields, bound and filled the same way as the first block but from
	 * the columns ending in 2BB.
	 */
	protected Text CIS2BBText;
	protected Text PIV2BBText;
	protected Text CDF2BBText;
	protected Text DEN2BBText;
	protected Text NOM2BBText;
	protected Text COG2BBText;
 	protected Text IND2BBText;
	protected Text CAP2BBText;
	protected Text COM2BBText;
	protected Text PRO2BBText;
	protected Text NAZ2BBText;
	protected Text STI2BBText;
	protected Text STN2BBText;
	protected Text STC2BBText;
	protected Text STO2BBText;
	protected Text STP2BBText;
	protected Text STZ2BBText;
	protected Text RFI2BBText;
	protected Text RFC2BBText;
	protected Text RFD2BBText;
	protected Text RFN2BBText;
	protected Text RFG2BBText;
	
	/**
	 * Fields for the CGDTC00F columns. loadData can enable only the type combo, the document
	 * number and the DTDCCC date chooser; the others stay disabled. The three DateChooserCombo
	 * fields do not come from XWT; loadWidgets creates them in place of placeholder controls.
	 */
	protected Text EMRCCCText;
 	protected Combo TPDCCCCombo;
 	protected Combo ESIGCCCombo;
	protected DateChooserCombo DTDCCCDateChooser;
	protected Text NDOCCCText;
 	protected DateChooserCombo DTRGCCDateChooser;
 	protected Text TPGICCText;
 	protected Text AAPRCCText;
 	protected Text NONPCCText;
 	protected Text NPROCCText;
 	protected DateChooserCombo DTCICCDateChooser;
 	protected Text TOTACCText;
	protected Text IDFICCText;
	protected Text POSICCText;
	protected Text CDFRCCText;
	
	/**
	 * Each constant plays up to three roles: the XWT element name, the result-set column name and
	 * the key in both value maps. Renaming one breaks the lookup in all three places at once.
	 */
	protected final String CIS1BB = "CIS1BB";
	protected final String PIV1BB = "PIV1BB";
	protected final String CDF1BB = "CDF1BB";
	protected final String DEN1BB = "DEN1BB";
	protected final String NOM1BB = "NOM1BB";
	protected final String COG1BB = "COG1BB";
	protected final String IND1BB = "IND1BB";
	protected final String CAP1BB = "CAP1BB";
	protected final String COM1BB = "COM1BB";
	protected final String PRO1BB = "PRO1BB";
	protected final String NAZ1BB = "NAZ1BB";
	protected final String STI1BB = "STI1BB";
	protected final String STN1BB = "STN1BB";
	protected final String STC1BB = "STC1BB";
	protected final String STO1BB = "STO1BB";
	protected final String STP1BB = "STP1BB";
	protected final String STZ1BB = "STZ1BB";
	protected final String RFI1BB = "RFI1BB";
	protected final String RFC1BB = "RFC1BB";
	protected final String RFD1BB = "RFD1BB";
	protected final String RFN1BB = "RFN1BB";
	protected final String RFG1BB = "RFG1BB";
	
	protected final String CIS2BB = "CIS2BB";
	protected final String PIV2BB = "PIV2BB";
	protected final String CDF2BB = "CDF2BB";
	protected final String DEN2BB = "DEN2BB";
	protected final String NOM2BB = "NOM2BB";
	protected final String COG2BB = "COG2BB";
	protected final String IND2BB = "IND2BB";
	protected final String CAP2BB = "CAP2BB";
	protected final String COM2BB = "COM2BB";
	protected final String PRO2BB = "PRO2BB";
	protected final String NAZ2BB = "NAZ2BB";
	protected final String STI2BB = "STI2BB";
	protected final String STN2BB = "STN2BB";
	protected final String STC2BB = "STC2BB";
	protected final String STO2BB = "STO2BB";
	protected final String STP2BB = "STP2BB";
	protected final String STZ2BB = "STZ2BB";
	protected final String RFI2BB = "RFI2BB";
	protected final String RFC2BB = "RFC2BB";
	protected final String RFD2BB = "RFD2BB";
	protected final String RFN2BB = "RFN2BB";
	protected final String RFG2BB = "RFG2BB";

	/**
	 * NRDCCC has no widget. It is only read into the snapshot, where persist uses it as a fallback
	 * number, and written by the update in persist.
	 */
	protected final String EMRCCC = "EMRCCC";
	protected final String TPDCCC = "TPDCCC";
	protected final String DTDCCC = "DTDCCC";
	protected final String NRDCCC = "NRDCCC";
	protected final String NDOCCC = "NDOCCC";
	protected final String DTRGCC = "DTRGCC";
	protected final String ESIGCC = "ESIGCC";
	protected final String TPGICC = "TPGICC";
	protected final String AAPRCC = "AAPRCC";
	protected final String NONPCC = "NONPCC";
	protected final String NPROCC = "NPROCC";
	protected final String DTCICC = "DTCICC";
	protected final String TOTACC = "TOTACC";
	protected final String IDFICC = "IDFICC";
	protected final String POSICC = "POSICC";
	protected final String CDFRCC = "CDFRCC";
	
	/**
	 * Column names for the two account values copied into the static fields by dbToVideoExchange.
	 * Because those fields are static, every open instance of this view sees the values of the
	 * most recent successful read.
	 */
	public final String CLFOBB = "CLFOBB";
	/**
	 * conto is used as the CONTCC filter in checkData and passed to the TD12 helpers in persist.
	 * numero is set to "2" or "1" in persist, depending on tipoconto, just before the
	 * summary-document call.
	 */
	public static String tipoconto = "";
	public final String CONTBB = "CONTBB";
	public static String conto = "";
	public static String numero = "";
	
	/**
	 * Key and state of the record on show. setValLoadData sets these values. They are the bind
	 * values for the select, for both updates and for the check query. valSTATCC decides which
	 * fields can be edited, and valMANUCC decides the new MANU flag written on save.
	 */
	protected BigDecimal valANNOCC = new BigDecimal(0);
	protected BigDecimal valMESECC = new BigDecimal(0);
	protected  String valTPIVCC = "";
	protected BigDecimal valPROGCC = new BigDecimal(0);
	protected  String valTPGICC = "";
	protected  String valAAPRCC = "";
	protected BigDecimal valNONPCC = new BigDecimal(0);
	protected BigDecimal valANNUCC = new BigDecimal(0);
	protected  String valFRFOCC = "";
	protected  String valMANUCC = "";
	protected  String valSTATCC = "";
	
	/**
	 * Snapshot of the last successful read. It is null before the first read and after a read that
	 * finds no row or hits an SQL error, and it is replaced as a whole, never edited.
	 */
	private Map<String, Object> originalValueMap;
	/**
	 * Holds only the entries that videoToDbExchange puts in. SaveAction clears it after each save,
	 * so isDirty only sees edits taken since then.
	 */
	private Map<String, Object> updatedValueMap = new HashMap<String, Object>();
	protected Factory f = new Factory(SQLDialect.DB2);
	/**
	 * Both actions are added to the toolbar disabled. loadData enables them once a record has been
	 * read.
	 */
	private Action reload;
	private Action save;

	/**
	 * Resize listener that fits a ScrolledComposite's content to the visible width, so that only
	 * vertical scrolling is needed unless the width drops below minWidth. The listener holds no
	 * state except minWidth, so createPartControl shares one instance among three scrolled
	 * composites.
	 */
	static class DefaultFormControlAdapter extends ControlAdapter {

		private final int minWidth;

		DefaultFormControlAdapter(int minWidth) {
			this.minWidth = minWidth;
		}

		/**
		 * The casts assume the listener is attached only to a ScrolledComposite whose content is a
		 * Composite.
		 */
		public void controlResized(ControlEvent e) {
			ScrolledComposite sc = (ScrolledComposite) e.widget;
			Composite content = (Composite) sc.getContent();
			Point initial;
			Point scSize = sc.getSize();
			// The unconstrained preferred size is computed first only to learn whether the content
			// is taller than the viewport, which means a vertical scrollbar will take up width.
			initial = content.computeSize(SWT.DEFAULT, SWT.DEFAULT);
			// For example, with a viewport 600 wide, a border of 1, a scrollbar 17 wide and
			// content 900 tall in a viewport 400 tall, the width used is 600 - 17 - 2 = 581. If
			// the content fits in height, the width is 598.
			if (initial.y > scSize.y) {
				initial = content.computeSize(scSize.x - sc.getVerticalBar().getSize().x - sc.getBorderWidth() * 2,
						SWT.DEFAULT);
			} else {
				initial = content.computeSize(scSize.x - sc.getBorderWidth() * 2, SWT.DEFAULT);
			}
			// For example, a viewport 200 wide gives 198, which is raised to 250, so the content
			// overflows and the user scrolls horizontally.
			if (initial.x < minWidth)
				initial.x = minWidth;
			// The size is set before layout() so that the children reflow at the new width.
			content.setSize(initial);
			content.layout();
		}

	}

	/**
	 * Builds the view from its XWT description, adds the disabled toolbar actions, binds and
	 * replaces widgets, and wires the three scrolled areas. It does not load any data; a caller
	 * must still use setValLoadData and loadData.
	 */
	@Override
	public void createPartControl(Composite parent) {
		parent.setLayout(new FillLayout());
		// The widget tree comes from the XWT resource associated with this class. Every later
		// lookup by name searches this returned control.
		Control viewCtrl = UIUtils.createWidgetFromXWT(parent, ExtractedInvoicesDataFormView.class);

		reload = new ReloadAction();
		getViewSite().getActionBars().getToolBarManager().add(reload);
		reload.setEnabled(false);

		save = new SaveAction();
		getViewSite().getActionBars().getToolBarManager().add(save);
		save.setEnabled(false);
		
		// This must run after the XWT tree exists, because it looks widgets up by name and swaps
		// the date placeholders for DateChooserCombo instances.
		loadWidgets(viewCtrl);

		// A minimum content width of 250 pixels applies to all three scrolled areas.
		ControlListener defFormCtrlAdap = new DefaultFormControlAdapter(250); 
		Composite cmp = (Composite) XWT.findElementByName(viewCtrl, "layoutComposite");
		ScrolledComposite scmp = (ScrolledComposite) XWT.findElementByName(viewCtrl, "scrLayoutComposite");
		scmp.setContent(cmp);
		// The minimum size is taken from the content's preferred size at creation. After that, the
		// resize listener recomputes the content size.
		scmp.setMinSize(cmp.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		scmp.addControlListener(defFormCtrlAdap);

		Composite cmp1 = (Composite) XWT.findElementByName(viewCtrl, "layoutComposite_1");
		ScrolledComposite scmp1 = (ScrolledComposite) XWT.findElementByName(viewCtrl, "scrLayoutComposite_1");
		scmp1.setContent(cmp1);
		scmp1.setMinSize(cmp1.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		scmp1.addControlListener(defFormCtrlAdap);

		Composite cmp2 = (Composite) XWT.findElementByName(viewCtrl, "layoutComposite_2");
		ScrolledComposite scmp2 = (ScrolledComposite) XWT.findElementByName(viewCtrl, "scrLayoutComposite_2");
		scmp2.setContent(cmp2);
		scmp2.setMinSize(cmp2.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		scmp2.addControlListener(defFormCtrlAdap);

		// The first tab is shown when the view opens.
		CTabFolder table = (CTabFolder) XWT.findElementByName(viewCtrl, "headClient");
		table.setSelection(0);
	
	}
	
	/**
	 * Binds every field to its XWT element, replaces three placeholder controls with date
	 * choosers, sets their date format and disables every field that can never be edited. The
	 * later setFormatter and setEnabled calls run without null checks, so all three placeholders
	 * and every named text must exist in the layout.
	 */
	private void loadWidgets(Control viewControl) {
		
		CIS1BBText = (Text) XWT.findElementByName(viewControl, CIS1BB);
		PIV1BBText = (Text) XWT.findElementByName(viewControl, PIV1BB);
		CDF1BBText = (Text) XWT.findElementByName(viewControl, CDF1BB);
		DEN1BBText = (Text) XWT.findElementByName(viewControl, DEN1BB);
		NOM1BBText = (Text) XWT.findElementByName(viewControl, NOM1BB);
		COG1BBText = (Text) XWT.findElementByName(viewControl, COG1BB);
		IND1BBText = (Text) XWT.findElementByName(viewControl, IND1BB);
		CAP1BBText = (Text) XWT.findElementByName(viewControl, CAP1BB);
		COM1BBText = (Text) XWT.findElementByName(viewControl, COM1BB);
		PRO1BBText = (Text) XWT.findElementByName(viewControl, PRO1BB);
		NAZ1BBText = (Text) XWT.findElementByName(viewControl, NAZ1BB);
		STI1BBText = (Text) XWT.findElementByName(viewControl, STI1BB);
		STN1BBText = (Text) XWT.findElementByName(viewControl, STN1BB);
		STC1BBText = (Text) XWT.findElementByName(viewControl, STC1BB);
		STO1BBText = (Text) XWT.findElementByName(viewControl, STO1BB);
		STP1BBText = (Text) XWT.findElementByName(viewControl, STP1BB);
		STZ1BBText = (Text) XWT.findElementByName(viewControl, STZ1BB);
		RFI1BBText = (Text) XWT.findElementByName(viewControl, RFI1BB);
		RFC1BBText = (Text) XWT.findElementByName(viewControl, RFC1BB);
		RFD1BBText = (Text) XWT.findElementByName(viewControl, RFD1BB);
		RFN1BBText = (Text) XWT.findElementByName(viewControl, RFN1BB);
		RFG1BBText = (Text) XWT.findElementByName(viewControl, RFG1BB);
		
		CIS2BBText = (Text) XWT.findElementByName(viewControl, CIS2BB);
		PIV2BBText = (Text) XWT.findElementByName(viewControl, PIV2BB);
		CDF2BBText = (Text) XWT.findElementByName(viewControl, CDF2BB);
		DEN2BBText = (Text) XWT.findElementByName(viewControl, DEN2BB);
		NOM2BBText = (Text) XWT.findElementByName(viewControl, NOM2BB);
		COG2BBText = (Text) XWT.findElementByName(viewControl, COG2BB);
		IND2BBText = (Text) XWT.findElementByName(viewControl, IND2BB);
		CAP2BBText = (Text) XWT.findElementByName(viewControl, CAP2BB);
		COM2BBText = (Text) XWT.findElementByName(viewControl, COM2BB);
		PRO2BBText = (Text) XWT.findElementByName(viewControl, PRO2BB);
		NAZ2BBText = (Text) XWT.findElementByName(viewControl, NAZ2BB);
		STI2BBText = (Text) XWT.findElementByName(viewControl, STI2BB);
		STN2BBText = (Text) XWT.findElementByName(viewControl, STN2BB);
		STC2BBText = (Text) XWT.findElementByName(viewControl, STC2BB);
		STO2BBText = (Text) XWT.findElementByName(viewControl, STO2BB);
		STP2BBText = (Text) XWT.findElementByName(viewControl, STP2BB);
		STZ2BBText = (Text) XWT.findElementByName(viewControl, STZ2BB);
		RFI2BBText = (Text) XWT.findElementByName(viewControl, RFI2BB);
		RFC2BBText = (Text) XWT.findElementByName(viewControl, RFC2BB);
		RFD2BBText = (Text) XWT.findElementByName(viewControl, RFD2BB);
		RFN2BBText = (Text) XWT.findElementByName(viewControl, RFN2BB);
		RFG2BBText = (Text) XWT.findElementByName(viewControl, RFG2BB);
		
		EMRCCCText = (Text) XWT.findElementByName(viewControl, EMRCCC);
		// The block below replaces the XWT placeholder named DTDCCC with a DateChooserCombo that
		// has the same parent, layout data and position among its siblings.
		TPDCCCCombo = (Combo) XWT.findElementByName(viewControl, TPDCCC);
		{
			// Reperisco la posizione del "Name"
			Control oldDTDCCCDateTime = (Control)XWT.findElementByName(viewControl, DTDCCC);
			// When the placeholder is missing, DTDCCCDateChooser stays null, and the setFormatter
			// call further down would then fail.
			if (oldDTDCCCDateTime != null) {
				Composite parent = oldDTDCCCDateTime.getParent();
				// Salvo i LayoutData
				Object layoutData = oldDTDCCCDateTime.getLayoutData();
				// Trovo la posizione corretta del Widget, sarà quello successivo
				Control[] children = parent.getChildren();
				// The next sibling is recorded because a newly created child is appended at the
				// end of the parent's children.
				Control nextSibling = null;
				// The loop stops one short of the end so that i+1 stays in range. If the
				// placeholder is the last child, nextSibling stays null, and the new widget is
				// already in the right place at the end.
				for (int i=0;i<children.length-1;i++) {
					if (children[i] == oldDTDCCCDateTime) {
						nextSibling = children[i+1];
						break;
					}
				}
				// Effettuo la creazione del nuovo Widget
				oldDTDCCCDateTime.dispose();
				// The layout data was read before dispose(), because a disposed control can no
				// longer be queried. The anonymous subclass supplies the calendar icon from the
				// Images registry.
				DTDCCCDateChooser = new DateChooserCombo(parent, 34816, Locale.ITALIAN) {
					@Override
					protected Image getImage() {
						return Images.get("icons/calendar.png");
					}
				};
				// Ripristino i LayoutData
				if (layoutData != null) {
					// The original layout data is reused, so the chooser takes the same cell as
					// the placeholder.
					DTDCCCDateChooser.setLayoutData(layoutData);
				}
				// Riposiziono il nuovo Widget
				if (nextSibling != null) {
					// For example, children [label, placeholder, text] become [label, text,
					// chooser] after dispose and creation, and moveAbove(text) restores [label,
					// chooser, text].
					DTDCCCDateChooser.moveAbove(nextSibling);
				}
			}
		}
		NDOCCCText = (Text) XWT.findElementByName(viewControl, NDOCCC);
		{
			// Reperisco la posizione del "Name"
			Control oldDTRGCCDateTime = (Control)XWT.findElementByName(viewControl, DTRGCC);
			// Same placeholder replacement as for DTDCCC, applied to the DTRGCC element.
			if (oldDTRGCCDateTime != null) {
				Composite parent = oldDTRGCCDateTime.getParent();
				// Salvo i LayoutData
				Object layoutData = oldDTRGCCDateTime.getLayoutData();
				// Trovo la posizione corretta del Widget, sarà quello successivo
				Control[] children = parent.getChildren();
				Control nextSibling = null;
				for (int i=0;i<children.length-1;i++) {
					if (children[i] == oldDTRGCCDateTime) {
						nextSibling = children[i+1];
						break;
					}
				}
				// Effettuo la creazione del nuovo Widget
				oldDTRGCCDateTime.dispose();
				// This chooser is disabled below and is never enabled anywhere in the view.
				DTRGCCDateChooser = new DateChooserCombo(parent, 34816, Locale.ITALIAN) {
					@Override
					protected Image getImage() {
						return Images.get("icons/calendar.png");
					}
				};
				// Ripristino i LayoutData
				if (layoutData != null) {
					DTRGCCDateChooser.setLayoutData(layoutData);
				}
				// Riposiziono il nuovo Widget
				if (nextSibling != null) {
					DTRGCCDateChooser.moveAbove(nextSibling);
				}
			}
		}
		ESIGCCCombo = (Combo) XWT.findElementByName(viewControl, ESIGCC);
		TPGICCText = (Text) XWT.findElementByName(viewControl, TPGICC);
		AAPRCCText = (Text) XWT.findElementByName(viewControl, AAPRCC);
		NONPCCText = (Text) XWT.findElementByName(viewControl, NONPCC);
		NPROCCText = (Text) XWT.findElementByName(viewControl, NPROCC);
		{
			// Reperisco la posizione del "Name"
			Control oldDTCICCDateTime = (Control)XWT.findElementByName(viewControl, DTCICC);
			// Same placeholder replacement again, for the DTCICC element.
			if (oldDTCICCDateTime != null) {
				Composite parent = oldDTCICCDateTime.getParent();
				// Salvo i LayoutData
				Object layoutData = oldDTCICCDateTime.getLayoutData();
				// Trovo la posizione corretta del Widget, sarà quello successivo
				Control[] children = parent.getChildren();
				Control nextSibling = null;
				for (int i=0;i<children.length-1;i++) {
					if (children[i] == oldDTCICCDateTime) {
						nextSibling = children[i+1];
						break;
					}
				}
				// Effettuo la creazione del nuovo Widget
				oldDTCICCDateTime.dispose();
				// Read-only chooser. loadData only sets its value from the snapshot.
				DTCICCDateChooser = new DateChooserCombo(parent, 34816, Locale.ITALIAN) {
					@Override
					protected Image getImage() {
						return Images.get("icons/calendar.png");
					}
				};
				// Ripristino i LayoutData
				if (layoutData != null) {
					DTCICCDateChooser.setLayoutData(layoutData);
				}
				// Riposiziono il nuovo Widget
				if (nextSibling != null) {
					DTCICCDateChooser.moveAbove(nextSibling);
				}
			}
		}
		TOTACCText = (Text) XWT.findElementByName(viewControl, TOTACC);
		IDFICCText = (Text) XWT.findElementByName(viewControl, IDFICC);
		POSICCText = (Text) XWT.findElementByName(viewControl, POSICC);
		CDFRCCText = (Text) XWT.findElementByName(viewControl, CDFRCC);
		
		// imposto il formatter dei DateChooserCombo in base alla connessione
		// corrente
		DateFormatter dateFormatter = new DateFormatter(ConnectionFactory.getInstance()
				.getCurrentISeriesConnection().getProfile().getDateFormat(), ConnectionFactory.getInstance()
				.getCurrentISeriesConnection().getProfile().getLocale());
		// The date pattern and locale come from the profile of the current connection, and one
		// formatter instance is shared by all three choosers.
		dateFormatter.set2DigitYearStart(UIUtils.getTwoDigitStartDate());
		// The formatter is set after all three choosers exist; a chooser left null by a missing
		// placeholder would fail here.
		DTDCCCDateChooser.setFormatter(dateFormatter);
		DTRGCCDateChooser.setFormatter(dateFormatter);
		DTCICCDateChooser.setFormatter(dateFormatter);
		
		// Lays out the composite and all its descendants so that the newly created choosers are
		// sized and placed. This is skipped when the composite is not found.
		Composite layoutComposite = (Composite) XWT.findElementByName(viewControl, "layoutComposite_2");
		if (layoutComposite != null)
			layoutComposite.layout(true, true);

		// The party fields are permanently read-only. Only the type combo, the document number and
		// DTDCCC are left alone here, because loadData switches those on and off according to
		// valSTATCC.
		CIS1BBText.setEnabled(false);
		PIV1BBText.setEnabled(false);
		CDF1BBText.setEnabled(false);
		DEN1BBText.setEnabled(false);
		NOM1BBText.setEnabled(false);
		COG1BBText.setEnabled(false);
		IND1BBText.setEnabled(false);
		CAP1BBText.setEnabled(false);
		COM1BBText.setEnabled(false);
		PRO1BBText.setEnabled(false);
		NAZ1BBText.setEnabled(false);
		STI1BBText.setEnabled(false);
		STN1BBText.setEnabled(false);
		STC1BBText.setEnabled(false);
		STO1BBText.setEnabled(false);
		STP1BBText.setEnabled(false);
		STZ1BBText.setEnabled(false);
		RFI1BBText.setEnabled(false);
		RFC1BBText.setEnabled(false);
		RFD1BBText.setEnabled(false);
		RFN1BBText.setEnabled(false);
		RFG1BBText.setEnabled(false);
		
		CIS2BBText.setEnabled(false);
		PIV2BBText.setEnabled(false);
		CDF2BBText.setEnabled(false);
		DEN2BBText.setEnabled(false);
		NOM2BBText.setEnabled(false);
		COG2BBText.setEnabled(false);
		IND2BBText.setEnabled(false);
		CAP2BBText.setEnabled(false);
		COM2BBText.setEnabled(false);
		PRO2BBText.setEnabled(false);
		NAZ2BBText.setEnabled(false);
		STI2BBText.setEnabled(false);
		STN2BBText.setEnabled(false);
		STC2BBText.setEnabled(false);
		STO2BBText.setEnabled(false);
		STP2BBText.setEnabled(false);
		STZ2BBText.setEnabled(false);
		RFI2BBText.setEnabled(false);
		RFC2BBText.setEnabled(false);
		RFD2BBText.setEnabled(false);
		RFN2BBText.setEnabled(false);
		RFG2BBText.setEnabled(false);
		
		// The CC fields that are never editable are disabled here for good.
		EMRCCCText.setEnabled(false);
		ESIGCCCombo.setEnabled(false);
		DTRGCCDateChooser.setEnabled(false);
		TPGICCText.setEnabled(false);
		AAPRCCText.setEnabled(false);
		NONPCCText.setEnabled(false);
		NPROCCText.setEnabled(false);
		DTCICCDateChooser.setEnabled(false);
		NPROCCText.setEnabled(false);
		TOTACCText.setEnabled(false);
		IDFICCText.setEnabled(false);
		POSICCText.setEnabled(false);
		CDFRCCText.setEnabled(false);
		
	}
	
	/**
	 * Resets the key with null values for tpgi, aapr, nonp and the state. A following loadData
	 * then makes dbToVideoExchange return false before querying, so the form is cleared by
	 * loadDefault.
	 */
	protected void setValLoadData() {
		setValLoadData(BigDecimal.ZERO, BigDecimal.ZERO, "", BigDecimal.ZERO, null,
				null, null, null, null, null, BigDecimal.ZERO);
	}

	/**
	 * Stores the record key, maintenance flag and state used by every query in the view. It does
	 * not refresh the widgets, so callers must follow it with loadData. Note that statcc is the
	 * tenth argument and annucc the eleventh.
	 */
	protected void setValLoadData(BigDecimal anno, BigDecimal mese, String tpiv, BigDecimal prog, String tpgi,
			String aapr, BigDecimal nonp, String frfo, String manu, String statcc, BigDecimal annucc) {
		valANNOCC = anno;
		valMESECC = mese;
		valTPIVCC = tpiv;
		valPROGCC = prog;
		valTPGICC = tpgi;
		valAAPRCC = aapr;
		valNONPCC = nonp;
		valFRFOCC = frfo;
		valMANUCC = manu;
		valSTATCC = statcc;
		valANNUCC = annucc;
	}

	/**
	 * Toolbar action that validates, saves, reloads and then refreshes the transmission list view.
	 */
	private class SaveAction extends Action {
		public SaveAction() {
			setText("Salva");
			setToolTipText("Salva");
			setImageDescriptor(PlatformUI.getWorkbench().getSharedImages()
					.getImageDescriptor("IMG_ETOOL_SAVE_EDIT"));
		}
		/**
		 * Order matters here. checkData may reload the form and veto the save; videoToDbExchange
		 * must fill updatedValueMap before doSave reads it; and the map is cleared before
		 * loadData, so later isDirty calls see no pending edits.
		 */
		public void run() {
			// The dialog is created before validation but opened only if validation passes. No
			// runnable is run in it, and the finally block closes it even when saving throws.
			ProgressMonitorDialog monitor = new ProgressMonitorDialog(Display.getCurrent().getActiveShell());
			if(checkData()) {
				monitor.open();
				try {
				videoToDbExchange();
				doSave(null);
				// Clearing the map here, after persist has read it, keeps stale edits from marking
				// the view dirty against the freshly loaded snapshot.
				updatedValueMap.clear();
				loadData();
				
				// findView returns null when that view is not open on the active page, and in that
				// case the refresh is skipped.
				IViewPart viewPrinc = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
						.findView("it.smi.adex.v.InvoicesDataTransmission");
				if (viewPrinc != null) {
					InvoicesDataTransmissionView w = ((InvoicesDataTransmissionView) viewPrinc);
					w.ricarica();
				}
				} finally {
					monitor.close();
				}
			}
		}
	}

	/**
	 * Re-reads the record with the stored key, overwriting whatever the user typed in the editable
	 * fields.
	 */
	private class ReloadAction extends Action {
		public ReloadAction() {
			setText("Ricarica");
			setToolTipText("Ricarica");

			setImageDescriptor(Images
					.getDescriptor("icons/arrow_refresh.png"));
		}

		/**
		 * The enabled state of the actions and fields is recomputed by loadData itself.
		 */
		public void run() {
			loadData();
		}

	}

	/**
	 * Se presente carico i dati nella form
	 */
	protected boolean loadData() {
		// Returns false and clears the form when no row matches. Otherwise the actions and
		// editable fields are enabled according to valSTATCC before any field is filled. The fill
		// then stops and returns false at the first required key missing from the snapshot,
		// leaving the remaining widgets with their previous contents. True means every field was
		// filled.
		boolean haveRecord = dbToVideoExchange();
		if (!haveRecord) { 
			loadDefault();
			return false;
		} 
		// A state of "C" or "I" makes the record read-only, so saving is disabled. Any other state
		// allows it. Reload is always enabled once a row was found.
		if (valSTATCC.equals("C") || valSTATCC.equals("I")) {
			save.setEnabled(false);
		} else {
			save.setEnabled(true);			
		}
		reload.setEnabled(true);	
		
		// The same two states lock the three fields that persist writes, so nothing can be edited
		// while save is disabled.
		if (valSTATCC.equals("I") || valSTATCC.equals("C")) {
			DTDCCCDateChooser.setEnabled(false);
			NDOCCCText.setEnabled(false);
			TPDCCCCombo.setEnabled(false);
		} else {
			DTDCCCDateChooser.setEnabled(true);
			NDOCCCText.setEnabled(true);
			TPDCCCCombo.setEnabled(true);
		}
		
		// Tooltip sui tipi di documento
		String tooltipTipoDocumento = "TD01 - Fattura\n"
												+ "TD04 - Nota di credito\n"
												+ "TD05 - Nota di addebito\n"
												+ "TD07 - Fattura semplificata\n"
												+ "TD08 - Nota di credito semplificata\n"
												+ "TD10 - Fattura di acquisto intracomunitario beni\n"
												+ "TD11 - Fattura di acquisto intracomunitario servizi\n"
												+ "TD12 - Documento riepilogativo (art. 6, DPR 695/1996)";
		TPDCCCCombo.setToolTipText(tooltipTipoDocumento);
		
		// When the left join found no CGDTB00F row, dbToVideoExchange never put any BB key in the
		// map, so loadData returns here. The field states are already set, but no CC field has
		// been filled.
		if (originalValueMap.get(CIS1BB) == null) {
			return false;
		}
		// The BB values were trimmed in dbToVideoExchange, apart from the CAP and STC columns,
		// which are shown exactly as read.
		CIS1BBText.setText((String) originalValueMap.get(CIS1BB));

		if (originalValueMap.get(PIV1BB) == null) {
			return false;
		}
		PIV1BBText.setText((String) originalValueMap.get(PIV1BB));
		if (originalValueMap.get(CDF1BB) == null) {
			return false;
		}
		CDF1BBText.setText((String) originalValueMap.get(CDF1BB));
		if (originalValueMap.get(DEN1BB) == null) {
			return false;
		}
		DEN1BBText.setText((String) originalValueMap.get(DEN1BB));
		if (originalValueMap.get(NOM1BB) == null) {
			return false;
		}
		NOM1BBText.setText((String) originalValueMap.get(NOM1BB));
		if (originalValueMap.get(COG1BB) == null) {
			return false;
		}
		COG1BBText.setText((String) originalValueMap.get(COG1BB));
		if (originalValueMap.get(IND1BB) == null) {
			return false;
		}
		IND1BBText.setText((String) originalValueMap.get(IND1BB));
		if (originalValueMap.get(CAP1BB) == null) {
			return false;
		}
		CAP1BBText.setText((String) originalValueMap.get(CAP1BB));
		if (originalValueMap.get(COM1BB) == null) {
			return false;
		}
		COM1BBText.setText((String) originalValueMap.get(COM1BB));
		if (originalValueMap.get(PRO1BB) == null) {
			return false;
		}
		PRO1BBText.setText((String) originalValueMap.get(PRO1BB));
		if (originalValueMap.get(NAZ1BB) == null) {
			return false;
		}
		NAZ1BBText.setText((String) originalValueMap.get(NAZ1BB));
		if (originalValueMap.get(STI1BB) == null) {
			return false;
		}
		STI1BBText.setText((String) originalValueMap.get(STI1BB));
		if (originalValueMap.get(STN1BB) == null) {
			return false;
		}
		STN1BBText.setText((String) originalValueMap.get(STN1BB));
		if (originalValueMap.get(STC1BB) == null) {
			return false;
		}
		STC1BBText.setText((String) originalValueMap.get(STC1BB));
		if (originalValueMap.get(STO1BB) == null) {
			return false;
		}
		STO1BBText.setText((String) originalValueMap.get(STO1BB));
		if (originalValueMap.get(STP1BB) == null) {
			return false;
		}
		STP1BBText.setText((String) originalValueMap.get(STP1BB));
		if (originalValueMap.get(STZ1BB) == null) {
			return false;
		}
		STZ1BBText.setText((String) originalValueMap.get(STZ1BB));
		if (originalValueMap.get(RFI1BB) == null) {
			return false;
		}
		RFI1BBText.setText((String) originalValueMap.get(RFI1BB));
		if (originalValueMap.get(RFC1BB) == null) {
			return false;
		}
		RFC1BBText.setText((String) originalValueMap.get(RFC1BB));
		if (originalValueMap.get(RFD1BB) == null) {
			return false;
		}
		RFD1BBText.setText((String) originalValueMap.get(RFD1BB));
		if (originalValueMap.get(RFN1BB) == null) {
			return false;
		}
		RFN1BBText.setText((String) originalValueMap.get(RFN1BB));
		if (originalValueMap.get(RFG1BB) == null) {
			return false;
		}
		RFG1BBText.setText((String) originalValueMap.get(RFG1BB));
		
		if (originalValueMap.get(CIS2BB) == null) {
			return false;
		}
		CIS2BBText.setText((String) originalValueMap.get(CIS2BB));
		if (originalValueMap.get(PIV2BB) == null) {
			return false;
		}
		PIV2BBText.setText((String) originalValueMap.get(PIV2BB));
		if (originalValueMap.get(CDF2BB) == null) {
			return false;
		}
		CDF2BBText.setText((String) originalValueMap.get(CDF2BB));
		if (originalValueMap.get(DEN2BB) == null) {
			return false;
		}
		DEN2BBText.setText((String) originalValueMap.get(DEN2BB));
		if (originalValueMap.get(NOM2BB) == null) {
			return false;
		}
		NOM2BBText.setText((String) originalValueMap.get(NOM2BB));
		if (originalValueMap.get(COG2BB) == null) {
			return false;
		}
		COG2BBText.setText((String) originalValueMap.get(COG2BB));
		if (originalValueMap.get(IND2BB) == null) {
			return false;
		}
		IND2BBText.setText((String) originalValueMap.get(IND2BB));
		if (originalValueMap.get(CAP2BB) == null) {
			return false;
		}
		CAP2BBText.setText((String) originalValueMap.get(CAP2BB));
		if (originalValueMap.get(COM2BB) == null) {
			return false;
		}
		COM2BBText.setText((String) originalValueMap.get(COM2BB));
		if (originalValueMap.get(PRO2BB) == null) {
			return false;
		}
		PRO2BBText.setText((String) originalValueMap.get(PRO2BB));
		if (originalValueMap.get(NAZ2BB) == null) {
			return false;
		}
		NAZ2BBText.setText((String) originalValueMap.get(NAZ2BB));
		if (originalValueMap.get(STI2BB) == null) {
			return false;
		}
		STI2BBText.setText((String) originalValueMap.get(STI2BB));
		if (originalValueMap.get(STN2BB) == null) {
			return false;
		}
		STN2BBText.setText((String) originalValueMap.get(STN2BB));
		if (originalValueMap.get(STC2BB) == null) {
			return false;
		}
		STC2BBText.setText((String) originalValueMap.get(STC2BB));
		if (originalValueMap.get(STO2BB) == null) {
			return false;
		}
		STO2BBText.setText((String) originalValueMap.get(STO2BB));
		if (originalValueMap.get(STP2BB) == null) {
			return false;
		}
		STP2BBText.setText((String) originalValueMap.get(STP2BB));
		if (originalValueMap.get(STZ2BB) == null) {
			return false;
		}
		STZ2BBText.setText((String) originalValueMap.get(STZ2BB));
		if (originalValueMap.get(RFI2BB) == null) {
			return false;
		}
		RFI2BBText.setText((String) originalValueMap.get(RFI2BB));
		if (originalValueMap.get(RFC2BB) == null) {
			return false;
		}
		RFC2BBText.setText((String) originalValueMap.get(RFC2BB));
		if (originalValueMap.get(RFD2BB) == null) {
			return false;
		}
		RFD2BBText.setText((String) originalValueMap.get(RFD2BB));
		if (originalValueMap.get(RFN2BB) == null) {
			return false;
		}
		RFN2BBText.setText((String) originalValueMap.get(RFN2BB));
		if (originalValueMap.get(RFG2BB) == null) {
			return false;
		}
		RFG2BBText.setText((String) originalValueMap.get(RFG2BB));
		
		if (originalValueMap.get(EMRCCC) == null) {
			return false;
		}
		EMRCCCText.setText((String) originalValueMap.get(EMRCCC));
		if (originalValueMap.get(TPDCCC) == null) {
			return false;
		}
		// The stored value "TDXX" is shown as the combo's empty item. indexOf returns -1 for a
		// value that is not in the list, and SWT ignores select with an out-of-range index, so the
		// previous selection stays.
		if(originalValueMap.get(TPDCCC).toString().equals("TDXX")) {
			TPDCCCCombo.select(TPDCCCCombo.indexOf(""));
		} else {
			TPDCCCCombo.select(TPDCCCCombo.indexOf((String) originalValueMap.get(TPDCCC)));			
		}
		// Dates are optional. A null column leaves the chooser's current value. Otherwise the
		// numeric column is converted by UIUtils.fromBigDecimalToDate, and if that throws
		// ParseException, date stays null and the chooser is cleared.
		if(originalValueMap.get(DTDCCC) != null) {
			BigDecimal dateValue = (BigDecimal) originalValueMap.get(DTDCCC);
			Date date = null;
			try {
				date = UIUtils.fromBigDecimalToDate(dateValue);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			// The DTDCCC value shown here is what persist later reads back from the widget and
			// writes as an eight-digit year-month-day integer.
			DTDCCCDateChooser.setValue(date);
		}
		if (originalValueMap.get(NDOCCC) == null) {
			return false;
		}
		NDOCCCText.setText((String) originalValueMap.get(NDOCCC));		
		if(originalValueMap.get(DTRGCC) != null) {
			BigDecimal dateValue = (BigDecimal) originalValueMap.get(DTRGCC);
			Date date = null;
			try {
				date = UIUtils.fromBigDecimalToDate(dateValue);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			DTRGCCDateChooser.setValue(date);
		}
		if (originalValueMap.get(ESIGCC) == null) {
			return false;
		}
		// The flag maps to combo positions: "" or "I" selects item 1, "D" selects item 0 and "S"
		// selects item 2. Any other value leaves the selection unchanged.
		if (originalValueMap.get(ESIGCC).toString().equals("") 
				|| originalValueMap.get(ESIGCC).toString().equals("I")) {
			ESIGCCCombo.select(1);
		}
		if (originalValueMap.get("ESIGCC").toString().equals("D")) {
			ESIGCCCombo.select(0);
		}
		if (originalValueMap.get("ESIGCC").toString().equals("S")) {
			ESIGCCCombo.select(2);
		}
		if (originalValueMap.get(TPGICC) == null) {
			return false;
		}
		TPGICCText.setText((String) originalValueMap.get(TPGICC));		
		if (originalValueMap.get(AAPRCC) == null) {
			return false;
		}
		AAPRCCText.setText((String) originalValueMap.get(AAPRCC));		
		if (originalValueMap.get(NONPCC) == null) {
			return false;
		}
		// The numeric columns are held as BigDecimal in the snapshot and shown through toString,
		// so a stored 12 appears as "12".
		NONPCCText.setText(((BigDecimal) originalValueMap.get(NONPCC)).toString());
		if (originalValueMap.get(NPROCC) == null) {
			return false;
		}
		NPROCCText.setText(((BigDecimal) originalValueMap.get(NPROCC)).toString());
		if(originalValueMap.get(DTCICC) != null) {
			BigDecimal dateValue = (BigDecimal) originalValueMap.get(DTCICC);
			Date date = null;
			try {
				date = UIUtils.fromBigDecimalToDate(dateValue);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			DTCICCDateChooser.setValue(date);
		}
		if (originalValueMap.get(TOTACC) == null) {
			return false;
		}
		TOTACCText.setText(((BigDecimal) originalValueMap.get(TOTACC)).toString());
		if (originalValueMap.get(IDFICC) == null) {
			return false;
		}
		IDFICCText.setText((String) originalValueMap.get(IDFICC));
		if (originalValueMap.get(POSICC) == null) {
			return false;
		}
		POSICCText.setText(((BigDecimal) originalValueMap.get(POSICC)).toString());
		if (originalValueMap.get(CDFRCC) == null) {
			return false;
		}
		CDFRCCText.setText((String) originalValueMap.get(CDFRCC));
		
		return true;
	}

	/**
	 * Reads the record for the stored key into a new snapshot map, fills the static account values
	 * and reports whether a row was found. If the key values tpgi, aapr or nonp are null, it
	 * returns false before querying and leaves originalValueMap unchanged.
	 */
	private boolean dbToVideoExchange() {
		Map<String, Object> tempMap = new HashMap<String, Object>();
		if(valTPGICC == null || valAAPRCC == null || valNONPCC == null)
			return false;
		// The join pairs the two tables on five columns, and the filter binds eight key values.
		// TPGICC, AAPRCC and NONPCC are spliced in as column names because each constant's value
		// is its own column name.
		String sql = new StringBuilder().append("select * from ")
				.append(SqlLibrary.getInstance().getFileLibraryName("CGDTC00F")).append(" left join ")
				.append(SqlLibrary.getInstance().getFileLibraryName("CGDTB00F"))
				.append(" ON ANNOCC = ANNOBB AND MESECC = MESEBB AND TPIVCC = TPIVBB AND PROGCC = PROGBB AND CONTCC = CONTBB")
				.append(" where ANNOCC = ?").append(" and MESECC = ?")
				.append(" ").append(" and TPIVCC ")
				.append("= ?").append(" AND ").append("PROGCC").append(" = ?")
				.append(" AND ").append(TPGICC).append(" = ?")
				.append(" AND ").append(AAPRCC).append(" = ?")
				.append(" AND ").append(NONPCC).append(" = ?")
				.append(" ").append(" AND ANNUCC = ?").toString();
		try (PreparedStatement st = StatementFactory.newPreparedStatement(sql)) {
			// The bind order follows the placeholders: year, month, TPIV, PROG, TPGI, AAPR, NONP,
			// ANNU.
			int i = 1;
			st.setBigDecimal(i++, valANNOCC);
			st.setBigDecimal(i++, valMESECC);
			st.setString(i++, valTPIVCC);
			st.setBigDecimal(i++, valPROGCC);
			st.setString(i++, valTPGICC);
			st.setString(i++, valAAPRCC);
			st.setBigDecimal(i++, valNONPCC);
			st.setBigDecimal(i++, valANNUCC);
			try (ResultSet rs = st.executeQuery()) {
			// Only the first matching row is read. With no row, or on an SQL error, no snapshot is
			// kept and false is returned.
			if (rs.next()) {
				// A null CONTBB means the left join matched nothing on the CGDTB00F side, so all
				// BB keys are left out of the map, which loadData detects by its null checks. When
				// the join matched, each trimmed column must be non-null, because trim is called
				// on it directly.
				if (rs.getString(CONTBB) != null) {
				tempMap.put(CIS1BB, rs.getString(CIS1BB).trim());
				tempMap.put(PIV1BB, rs.getString(PIV1BB).trim());
				tempMap.put(CDF1BB, rs.getString(CDF1BB).trim());
				tempMap.put(DEN1BB, rs.getString(DEN1BB).trim());
				tempMap.put(NOM1BB, rs.getString(NOM1BB).trim());
				tempMap.put(COG1BB, rs.getString(COG1BB).trim());
				tempMap.put(IND1BB, rs.getString(IND1BB).trim());
				// The CAP and STC columns are stored without trimming, so any padding from the
				// database reaches the widget.
				tempMap.put(CAP1BB, rs.getString(CAP1BB));
				tempMap.put(COM1BB, rs.getString(COM1BB).trim());
				tempMap.put(PRO1BB, rs.getString(PRO1BB).trim());
				tempMap.put(NAZ1BB, rs.getString(NAZ1BB).trim());
				tempMap.put(STI1BB, rs.getString(STI1BB).trim());
				tempMap.put(STN1BB, rs.getString(STN1BB).trim());
				tempMap.put(STC1BB, rs.getString(STC1BB));
				tempMap.put(STO1BB, rs.getString(STO1BB).trim());
				tempMap.put(STP1BB, rs.getString(STP1BB).trim());
				tempMap.put(STZ1BB, rs.getString(STZ1BB).trim());
				tempMap.put(RFI1BB, rs.getString(RFI1BB).trim());
				tempMap.put(RFC1BB, rs.getString(RFC1BB).trim());
				tempMap.put(RFD1BB, rs.getString(RFD1BB).trim());
				tempMap.put(RFN1BB, rs.getString(RFN1BB).trim());
				tempMap.put(RFG1BB, rs.getString(RFG1BB).trim());
				
				tempMap.put(CIS2BB, rs.getString(CIS2BB).trim());
				tempMap.put(PIV2BB, rs.getString(PIV2BB).trim());
				tempMap.put(CDF2BB, rs.getString(CDF2BB).trim());
				tempMap.put(DEN2BB, rs.getString(DEN2BB).trim());
				tempMap.put(NOM2BB, rs.getString(NOM2BB).trim());
				tempMap.put(COG2BB, rs.getString(COG2BB).trim());
				tempMap.put(IND2BB, rs.getString(IND2BB).trim());
				tempMap.put(CAP2BB, rs.getString(CAP2BB));
				tempMap.put(COM2BB, rs.getString(COM2BB).trim());
				tempMap.put(PRO2BB, rs.getString(PRO2BB).trim());
				tempMap.put(NAZ2BB, rs.getString(NAZ2BB).trim());
				tempMap.put(STI2BB, rs.getString(STI2BB).trim());
				tempMap.put(STN2BB, rs.getString(STN2BB).trim());
				tempMap.put(STC2BB, rs.getString(STC2BB));
				tempMap.put(STO2BB, rs.getString(STO2BB).trim());
				tempMap.put(STP2BB, rs.getString(STP2BB).trim());
				tempMap.put(STZ2BB, rs.getString(STZ2BB).trim());
				tempMap.put(RFI2BB, rs.getString(RFI2BB).trim());
				tempMap.put(RFC2BB, rs.getString(RFC2BB).trim());
				tempMap.put(RFD2BB, rs.getString(RFD2BB).trim());
				tempMap.put(RFN2BB, rs.getString(RFN2BB).trim());
				tempMap.put(RFG2BB, rs.getString(RFG2BB).trim());
				}
		
				// The CC columns are read whether or not the join matched. The string ones must be
				// non-null, except CDFRCC, which is stored as is, and the dates and numbers may be
				// null.
				tempMap.put(EMRCCC, rs.getString(EMRCCC).trim());
				tempMap.put(TPDCCC, rs.getString(TPDCCC).trim());
				tempMap.put(DTDCCC, rs.getBigDecimal(DTDCCC));
				tempMap.put(NRDCCC, rs.getString(NRDCCC).trim());
				tempMap.put(NDOCCC, rs.getString(NDOCCC).trim()); 
				tempMap.put(DTRGCC, rs.getBigDecimal(DTRGCC));
				tempMap.put(ESIGCC, rs.getString(ESIGCC).trim());
				tempMap.put(TPGICC, rs.getString(TPGICC).trim());
				tempMap.put(AAPRCC, rs.getString(AAPRCC).trim());
				tempMap.put(NONPCC, rs.getBigDecimal(NONPCC));
				tempMap.put(NPROCC, rs.getBigDecimal(NPROCC));
				tempMap.put(DTCICC, rs.getBigDecimal(DTCICC));
				tempMap.put(TOTACC, rs.getBigDecimal(TOTACC));
				tempMap.put(IDFICC, rs.getString(IDFICC).trim());
				tempMap.put(POSICC, rs.getBigDecimal(POSICC));
				tempMap.put(CDFRCC, rs.getString(CDFRCC));
				
				// These static fields are overwritten on every row read and are null when the join
				// matched nothing. checkData and persist use whatever value was read last.
				tipoconto = rs.getString(CLFOBB);
				conto = rs.getString(CONTBB);
			} else {
				// With no row, the old snapshot is dropped, so isDirty returns false and no stale
				// key can be saved.
				this.originalValueMap = null;
				return false;
			}
			}
		} catch (SQLException e) {
			log.error(new StringBuilder().append("errore nel reperimento dei valori da db:").append(e)
							.append(" causata da ").append(sql).toString());
			// An SQL error is only logged, with the statement text, and treated like a missing
			// row.
			this.originalValueMap = null;
			return false;
		}
		// The snapshot is wrapped as unmodifiable, so it can only be replaced as a whole by the
		// next read.
		this.originalValueMap = Collections.unmodifiableMap(tempMap);
		
		return true;
	}

	/**
	 * Copies the three editable values into updatedValueMap. The type comes from the selected
	 * combo item and needs a selection. The document number is trimmed. The date entry holds the
	 * chooser widget itself, so persist can read the current value later.
	 */
	private void videoToDbExchange() {
		updatedValueMap.put(TPDCCC, TPDCCCCombo.getItem(TPDCCCCombo.getSelectionIndex()).trim());
		updatedValueMap.put(NDOCCC, NDOCCCText.getText().trim());
		// Because this entry is a widget and not a BigDecimal, Objects.equals against the
		// snapshot's DTDCCC value is false. After this call, isDirty therefore reports true
		// whenever a snapshot is loaded.
		updatedValueMap.put(DTDCCC, DTDCCCDateChooser);
	}

	/**
	 * Writes the edits, updates the flag on the related CGDTD00F rows, applies the TD12 changes
	 * and then runs CheckInvoicesData.check. Each SQL failure shows a message box and is logged,
	 * and the later steps still run.
	 */
	private void persist() {
		if (!isDirty()) {
			return;
		}
		// newManu stays empty unless valMANUCC matches one of the four TipoManutenzione flags
		// tested below. The second update reuses it.
		String newManu = "";
		
		/**
		 * Aggiorno la tabella delle fatture con i dati inseriti a video
		 */
		String sql = new StringBuilder().append("UPDATE ")
				.append(SqlLibrary.getInstance().getFileLibraryName("CGDTC00F"))
				.append(" set ").append(NDOCCC).append(" = ?, ").append(NRDCCC).append(" = ?, ")
				.append(DTDCCC).append(" = ?, ").append("MANUCC").append(" = ?, ").append(TPDCCC)
				.append(" = ? ").append(" WHERE ANNOCC = ? and MESECC = ? and TPIVCC = ? and PROGCC = ? ")
				.append(" and TPGICC = ? and AAPRCC = ? and NONPCC = ? and ANNUCC = ?")
				.toString();
		// The bind order is five SET values, then the eight key values in the same order as the
		// WHERE clause.
		try (PreparedStatement st = StatementFactory.newPreparedStatement(sql)) {

			// The full text is written to NDOCCC, and a number built only from its digits is
			// written to NRDCCC. For example, "A/12345678" gives the digits "12345678", which are
			// longer than 7, so 2345678 is stored. "X-15" gives 15.
			String nDoc20 = String.valueOf(updatedValueMap.get(NDOCCC)).trim();
			String strNum = "";
			String strNum7 = "";
			for (char n : nDoc20.toCharArray()) {
				if (n >= '0' && n <= '9') {
					strNum += n;
				}
			}

			// When the digits are exactly "0", the old NRDCCC value from the snapshot is kept.
			// "00" is not equal to "0" and parses to 0.
			if (strNum.length() > 7) {
				strNum7 = strNum.substring(strNum.length() - 7);
			} else if (strNum.equals("0")) {
				strNum7 = originalValueMap.get(NRDCCC).toString();
			} else {
				strNum7 = strNum;
			}
			// At most seven digits always fit in an int (max 9999999). checkData guarantees at
			// least one digit, so strNum is never empty when the save comes from SaveAction.
			int nDoc7 = Integer.parseInt(strNum7);

			// The chooser stored by videoToDbExchange is read here. Its date is formatted as
			// yyyyMMdd and parsed into an eight-digit integer, and an empty chooser writes 0.
			DateChooserCombo dataDocumento = (DateChooserCombo) updatedValueMap.get(DTDCCC);
			int data;
			Date dateValue = dataDocumento.getValue();
			if (dateValue != null) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
				String dataString = sdf.format(dateValue);
				data = Integer.parseInt(dataString);
			} else {
				data = 0;
			}
			
			// NonManutenzionato and Manutenzionato both become Manutenzionato. Sospeso and
			// ManutenzionatoSospeso both become ManutenzionatoSospeso.
			if(valMANUCC.equals(TipoManutenzione.NonManutenzionato.getFlag())) {
				newManu = TipoManutenzione.Manutenzionato.getFlag();
			}
			if(valMANUCC.equals(TipoManutenzione.Manutenzionato.getFlag())) {
				newManu = TipoManutenzione.Manutenzionato.getFlag();
			}
			if(valMANUCC.equals(TipoManutenzione.Sospeso.getFlag())) {
				newManu = TipoManutenzione.ManutenzionatoSospeso.getFlag();
			}
			if(valMANUCC.equals(TipoManutenzione.ManutenzionatoSospeso.getFlag())) {
				newManu = TipoManutenzione.ManutenzionatoSospeso.getFlag();
			}

			// The positions must match the SET list: NDOCCC, NRDCCC, DTDCCC, MANUCC, TPDCCC.
			int i = 1;
			st.setString(i++, nDoc20);
			st.setInt(i++, nDoc7);
			st.setInt(i++, data);
			st.setString(i++, newManu);
			st.setString(i++, String.valueOf(updatedValueMap.get(TPDCCC)));
			
			st.setBigDecimal(i++, valANNOCC);
			st.setBigDecimal(i++, valMESECC);
			st.setString(i++, valTPIVCC);
			st.setBigDecimal(i++, valPROGCC);
			st.setString(i++, valTPGICC);
			st.setString(i++, valAAPRCC);
			st.setBigDecimal(i++, valNONPCC);
			st.setBigDecimal(i++, valANNUCC);

			st.execute();
		} catch (SQLException e) {
			// A failed update is reported and logged, but the method goes on to the CGDTD00F
			// update and the TD12 handling.
			MessageBox mb = new MessageBox(Display.getCurrent().getActiveShell(), SWT.OK);
			mb.setText(getTitle());
			mb.setMessage("Errore durante il salvataggio dei dati");
			mb.open();
			log.error(new StringBuilder().append("Errore durante il salvataggio dei dati:").append(e)
					.append(" causata da ").append(sql).toString());
		}

		/**
		 * Compilare la matrice di controllo (Tabella
		 * CGDTD00F) inizializzato nella acquisizione (per riga fattura) ossia il campo MANUDD
		 */
		sql = new StringBuilder().append("UPDATE ")
				.append(SqlLibrary.getInstance().getFileLibraryName("CGDTD00F"))
				.append(" set ").append("MANUDD").append(" = ?")
				.append(" WHERE ANNODD = ? and MESEDD = ? and TPIVDD = ? and PROGDD = ? ")
				.append(" and TPGIDD = ? and AAPRDD = ? and NONPDD = ? and ANNUDD = ?")
				.toString();
		// Sets MANUDD on every CGDTD00F row with the same eight key values. The value is newManu
		// when it is one of the two flags tested, and empty otherwise.
		try (PreparedStatement st = StatementFactory.newPreparedStatement(sql)) {
			String newManuDD = "";
			if(newManu.equals(TipoManutenzione.Manutenzionato.getFlag())) {
				newManuDD = TipoManutenzione.Manutenzionato.getFlag();
			}
			if(newManu.equals(TipoManutenzione.ManutenzionatoSospeso.getFlag())) {
				newManuDD = TipoManutenzione.ManutenzionatoSospeso.getFlag();
			}
			int i = 1;
			st.setString(i++, newManuDD);
			
			st.setBigDecimal(i++, valANNOCC);
			st.setBigDecimal(i++, valMESECC);
			st.setString(i++, valTPIVCC);
			st.setBigDecimal(i++, valPROGCC);
			st.setString(i++, valTPGICC);
			st.setString(i++, valAAPRCC);
			st.setBigDecimal(i++, valNONPCC);
			st.setBigDecimal(i++, valANNUCC);

			st.execute();
		} catch (SQLException e) {
			MessageBox mb = new MessageBox(Display.getCurrent().getActiveShell(), SWT.OK);
			mb.setText(getTitle());
			mb.setMessage("Errore durante il salvataggio dei dati");
			mb.open();
			log.error(new StringBuilder().append("Errore durante il salvataggio dei dati:").append(e)
					.append(" causata da ").append(sql).toString());
		}
		
		// Se il tipo documento viene modificato a TD12 creo il documento riepilogativo,
		// se da TD12 passa ad altro tipo cancello il conto e riscrivo il fornitore
		if (String.valueOf(updatedValueMap.get(TPDCCC)).equals("TD12") 
				&& !originalValueMap.get(TPDCCC).equals("TD12")) {
			// This runs when the type has just changed to TD12. numero becomes "2" for tipoconto
			// "C" and "1" for anything else, and then
			// ExtractedInvoicesDataUtils.documentoriepilogativo is called with the key and conto.
			if(tipoconto.equals("C")) {
				numero = "2";
			} else {
				numero = "1";
			}
			// This call runs even if the UPDATE above failed and only showed its message box.
			ExtractedInvoicesDataUtils.documentoriepilogativo(valANNOCC, valMESECC, valTPIVCC, valPROGCC, numero, conto);
		} 
		// When the type changes away from TD12, the account is deleted with
		// ExtractedInvoicesDataUtils.deleteAccount and then rewritten through
		// InvoicesDataExtractor.writeSupplier, in that order.
		if (originalValueMap.get(TPDCCC).equals("TD12") 
				&& !updatedValueMap.get(TPDCCC).equals("TD12")) {
			ExtractedInvoicesDataUtils.deleteAccount(valANNOCC, valMESECC, valTPIVCC, valPROGCC, conto);
			InvoicesDataExtractor.writeSupplier(String.valueOf(valANNOCC), String.valueOf(valMESECC), 
					String.valueOf(valTPIVCC), valPROGCC, conto);
		}
		
		// The check runs after every persist that got past isDirty, whether or not the updates
		// succeeded, with the key values converted to strings.
		CheckInvoicesData.check(String.valueOf(valANNOCC), String.valueOf(valMESECC), 
				String.valueOf(valMESECC), String.valueOf(valTPIVCC), String.valueOf(valPROGCC), "", false);
	}
	
	/**
	 * Validates the edits before saving and returns false to stop SaveAction. On a type conflict
	 * it also reloads the form, which discards the user's changes. If the check query fails with
	 * an SQL error, only a log entry is made and true is returned.
	 */
	private boolean checkData() {
		// This error box is used only by the digit check. The TD12 conflicts use MessageDialog.
		MessageBox mb = new MessageBox(Display.getCurrent().getActiveShell(), SWT.ICON_ERROR | SWT.OK);
		
		/**
		 * Controllare che venga inserito almeno un numero nel campo numero fattura
		 */
		String nDoc20 = NDOCCCText.getText();
		// The number needs at least one digit anywhere, so "ABC" is rejected and "A1" passes. This
		// also guarantees persist has digits to parse.
		if(!nDoc20.matches(".*\\d+.*")) {
			mb.setMessage("Il numero documento deve contenere almeno una cifra");
			mb.open();
			return false;
		}
		
		/**
		 * Se per questo soggetto è già stato inviato almeno un documento,
		 * impedire il passaggio da TD12 ad altro tipo e viceversa ed avvisare l'utente.
		 */

		String sql = new StringBuilder().append("SELECT ")
				.append(TPDCCC).append(" FROM ")
				.append(SqlLibrary.getInstance().getFileLibraryName("CGDTC00F"))
				.append(" WHERE ANNOCC = ?")
				.append(" AND MESECC = ?").append(" ")
				.append(" AND TPIVCC = ?")
				.append(" AND ").append("PROGCC").append(" = ?")
				.append(" AND ").append("CONTCC").append(" = ?")
				.append(" AND ").append("STATCC").append(" = 'I' FETCH FIRST 1 ROWS ONLY").toString();
		// The query looks for any row with the same year, month, TPIV, PROG and account in state
		// 'I'. Only the first such row is fetched, and its type is compared with the combo's
		// current text.
		try (PreparedStatement st = StatementFactory.newPreparedStatement(sql)) {
			st.setBigDecimal(1, valANNOCC);
			st.setBigDecimal(2, valMESECC);
			st.setString(3, valTPIVCC);
			st.setBigDecimal(4, valPROGCC);
			st.setString(5, conto);
			try (ResultSet rs = st.executeQuery()) {
				if (rs.next()) {
					// If a row in state 'I' has type TD12, the user may not switch to any other
					// type.
					if(rs.getString(TPDCCC).equals("TD12") && !TPDCCCCombo.getText().equals("TD12")) {
						MessageDialog.openError(Display.getCurrent().getActiveShell(), getTitle(),
							"Almeno un documento per questo soggetto è già stato inviato.\r" + 
							"Impossibile modificare il tipo documento in un tipo diverso da TD12.");
						loadData();
						return false;
					}
					// If a row in state 'I' has some other type, the user may not switch to TD12.
					if (!rs.getString(TPDCCC).equals("TD12") && TPDCCCCombo.getText().equals("TD12")) {
						MessageDialog.openError(Display.getCurrent().getActiveShell(), getTitle(),
														"Almeno un documento per questo soggetto è già stato inviato.\r" + 
														"Impossibile modificare il tipo documento in TD12.");
						loadData();
						return false;
					}
				}
			}
		} catch (SQLException e) {
			log.error(new StringBuilder().append("errore durante il controllo dei dati: ")
							.append(e).append(" causata da ").append(sql).toString());
		}
		
		// Also reached when no row in state 'I' exists or when the query failed.
		return true;
	}

	/**
	 * Blanks every widget when no record matches. It touches neither the snapshot nor the actions,
	 * so their states stay as they were.
	 */
	private void loadDefault() {
		CIS1BBText.setText("");
		PIV1BBText.setText("");
		CDF1BBText.setText("");
		CIS1BBText.setText("");
		DEN1BBText.setText("");
		NOM1BBText.setText("");
		COG1BBText.setText("");
		IND1BBText.setText("");
		CAP1BBText.setText("");
		COM1BBText.setText("");
		PRO1BBText.setText("");
		NAZ1BBText.setText("");
		STI1BBText.setText("");
		STN1BBText.setText("");
		STC1BBText.setText("");
		STO1BBText.setText("");
		STP1BBText.setText("");
		STZ1BBText.setText("");
		RFI1BBText.setText("");
		RFC1BBText.setText("");
		RFD1BBText.setText("");
		RFN1BBText.setText("");
		RFG1BBText.setText("");
		
		CIS2BBText.setText("");
		PIV2BBText.setText("");
		CDF2BBText.setText("");
		CIS2BBText.setText("");
		DEN2BBText.setText("");
		NOM2BBText.setText("");
		COG2BBText.setText("");
		IND2BBText.setText("");
		CAP2BBText.setText("");
		COM2BBText.setText("");
		PRO2BBText.setText("");
		NAZ2BBText.setText("");
		STI2BBText.setText("");
		STN2BBText.setText("");
		STC2BBText.setText("");
		STO2BBText.setText("");
		STP2BBText.setText("");
		STZ2BBText.setText("");
		RFI2BBText.setText("");
		RFC2BBText.setText("");
		RFD2BBText.setText("");
		RFN2BBText.setText("");
		RFG2BBText.setText("");

		EMRCCCText.setText("");
		// Both combos fall back to item 0, and the document number shows "0" instead of an empty
		// string.
		TPDCCCCombo.select(0);
		DTDCCCDateChooser.setValue(null);
		NDOCCCText.setText("0");
		DTRGCCDateChooser.setValue(null);
		ESIGCCCombo.select(0);
		TPGICCText.setText("");
		AAPRCCText.setText("");
		NONPCCText.setText("");
		NPROCCText.setText("");
		DTCICCDateChooser.setValue(null);
		TOTACCText.setText("");
		IDFICCText.setText("");
		POSICCText.setText("");
		CDFRCCText.setText("");
	}
	
	/**
	 * The monitor is ignored, and SaveAction passes null. All the work is done in persist.
	 */
	@Override
	public void doSave(IProgressMonitor monitor) {
		persist();
	}

	@Override
	public void doSaveAs() {
		// not supported
	}

	/**
	 * Compares only the keys present in both maps, so an empty updatedValueMap or a missing
	 * snapshot means not dirty. For example, snapshot TPDCCC "TD01" against updated "TD04" is
	 * dirty, while "TD01" against "TD01" is not.
	 */
	@Override
	public boolean isDirty() {
		boolean isDirty = false;
		// A null snapshot also covers a read that found no row, so persist never writes with an
		// unread key.
		if (originalValueMap == null) {
			return false;
		}
		// The loop stops at the first key whose values differ, as judged by Objects.equals.
		for (Map.Entry<String, Object> dataValue : originalValueMap.entrySet()) {
			String key = dataValue.getKey();
			// Compara i valori di "cache" con i valori correnti.
			if (updatedValueMap != null && updatedValueMap.containsKey(key)
					&& !Objects.equals(dataValue.getValue(), updatedValueMap.get(key))) {
				isDirty = true;
				break;
			}
		}
		return isDirty;
	}

	/**
	 * Save As is not offered; doSaveAs does nothing.
	 */
	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}

	/**
	 * Returning false means the workbench does not ask to save when the view closes, and unsaved
	 * edits are dropped.
	 */
	@Override
	public boolean isSaveOnCloseNeeded() {
		return false;
	}

	/**
	 * Returns YES, so pending changes are saved if the workbench asks; with no save needed on
	 * close it does not ask.
	 */
	@Override
	public int promptToSaveOnClose() {
		return ISaveablePart2.YES;
	}

	/**
	 * Focus is left where the workbench puts it.
	 */
	@Override
	public void setFocus() {}
}
