package it.smi.adex.views.immediatesendingvatdata;

import it.smi.adex.Images;
import it.smi.adex.Messages;
import it.smi.adex.utils.UIUtils;
import it.smi.palmax.widgets.basic.DateChooserCombo;
import java.util.Calendar;
import org.eclipse.e4.xwt.XWT;
import org.eclipse.jface.action.Action;
import org.eclipse.nebula.widgets.formattedtext.BigDecimalFormatter;
import org.eclipse.nebula.widgets.formattedtext.FormattedText;
import org.eclipse.nebula.widgets.formattedtext.NumberFormatter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.ISaveablePart2;
import org.eclipse.ui.part.ViewPart;

/**
 * Form view for the extracted invoices data of the immediate VAT sending.
 */
public class ImmediateSendingExtractedInvoicesDataFormView extends ViewPart implements
		ISaveablePart2 {

	// TextBB
	protected FormattedText IMPRBBText;
	protected FormattedText IMSRBBText;
	protected FormattedText RCRTBBText;
	protected FormattedText IMPOBBText;
	protected FormattedText IMFTBBText;
	protected FormattedText IMSIBBText;

	protected FormattedText IVDTBBText;
	protected FormattedText ESDTBBText;
	protected FormattedText IMESBBText;

	protected FormattedText IMES2BBText;
	protected FormattedText IMES3BBText;
	protected FormattedText IMES4BBText;
	protected FormattedText IMES5BBText;
	protected FormattedText IMES6BBText;
	protected FormattedText IMES7BBText;
	
	protected FormattedText IME2BBText;
	protected FormattedText IME22BBText;
	protected FormattedText IME23BBText;
	protected FormattedText IME24BBText;
	protected FormattedText IME25BBText;
	protected FormattedText IME26BBText;
	protected FormattedText IME27BBText;

	protected FormattedText AL01BBText;
	protected FormattedText IM01BBText;
	protected FormattedText IS01BBText;
	protected FormattedText AR01BBText;
	protected FormattedText IR01BBText;
	protected FormattedText CO01BBText;
	protected FormattedText IA01BBText;

	protected FormattedText AL02BBText;
	protected FormattedText IM02BBText;
	protected FormattedText IS02BBText;
	protected FormattedText AR02BBText;
	protected FormattedText IR02BBText;
	protected FormattedText CO02BBText;
	protected FormattedText IA02BBText;

	protected FormattedText AL03BBText;
	protected FormattedText IM03BBText;
	protected FormattedText IS03BBText;
	protected FormattedText AR03BBText;
	protected FormattedText IR03BBText;
	protected FormattedText CO03BBText;
	protected FormattedText IA03BBText;

	protected FormattedText AL04BBText;
	protected FormattedText IM04BBText;
	protected FormattedText IS04BBText;
	protected FormattedText AR04BBText;
	protected FormattedText IR04BBText;
	protected FormattedText CO04BBText;
	protected FormattedText IA04BBText;

	protected FormattedText AL05BBText;
	protected FormattedText IM05BBText;
	protected FormattedText IS05BBText;
	protected FormattedText AR05BBText;
	protected FormattedText IR05BBText;
	protected FormattedText CO05BBText;
	protected FormattedText IA05BBText;

	protected FormattedText AL06BBText;
	protected FormattedText IM06BBText;
	protected FormattedText IS06BBText;
	protected FormattedText AR06BBText;
	protected FormattedText IR06BBText;
	protected FormattedText CO06BBText;
	protected FormattedText IA06BBText;

	protected FormattedText INS1BBText;
	protected FormattedText INS2BBText;

	protected FormattedText AS21BBText;
	protected FormattedText IS21BBText;
	protected FormattedText SS21BBText;

	protected FormattedText AS22BBText;
	protected FormattedText IS22BBText;
	protected FormattedText SS22BBText;

	protected FormattedText AS23BBText;
	protected FormattedText IS23BBText;
	protected FormattedText SS23BBText;

	protected FormattedText AS24BBText;
	protected FormattedText IS24BBText;
	protected FormattedText SS24BBText;

	protected FormattedText AS25BBText;
	protected FormattedText IS25BBText;
	protected FormattedText SS25BBText;

	protected FormattedText AS26BBText;
	protected FormattedText IS26BBText;
	protected FormattedText SS26BBText;

	protected FormattedText SNS1BBText;
	protected FormattedText SNS2BBText;

	protected FormattedText AJ01BBText;
	protected FormattedText IJ01BBText;
	protected FormattedText SJ01BBText;
	protected FormattedText RJ01BBText;
	protected FormattedText EJ01BBText;

	protected FormattedText AJ02BBText;
	protected FormattedText IJ02BBText;
	protected FormattedText SJ02BBText;
	protected FormattedText RJ02BBText;
	protected FormattedText EJ02BBText;

	protected FormattedText AJ03BBText;
	protected FormattedText IJ03BBText;
	protected FormattedText SJ03BBText;
	protected FormattedText RJ03BBText;
	protected FormattedText EJ03BBText;

	protected FormattedText AJ04BBText;
	protected FormattedText IJ04BBText;
	protected FormattedText SJ04BBText;
	protected FormattedText RJ04BBText;
	protected FormattedText EJ04BBText;

	protected FormattedText AJ05BBText;
	protected FormattedText IJ05BBText;
	protected FormattedText SJ05BBText;
	protected FormattedText RJ05BBText;
	protected FormattedText EJ05BBText;

	protected FormattedText AJ06BBText;
	protected FormattedText IJ06BBText;
	protected FormattedText SJ06BBText;
	protected FormattedText RJ06BBText;
	protected FormattedText EJ06BBText;

	private Action reload;
	/**
	 * Save action
	 */
	private Action save;

	/**
	 * These three are static, so every instance of this view shares them, and each call to
	 * createPartControl overwrites them with its own widgets.
	 */
	private static Control viewControl = null;
	private static Composite cmp = null;
	private static ScrolledComposite scmp1 = null;

	/**
	 * Builds the view from its XWT layout, adds the Reload and Save toolbar actions, sets a
	 * display formatter on every field, wires up the six scrolled pages and opens the first tab.
	 * Save starts disabled.
	 */
	public void createPartControl(Composite parent) {

		parent.setLayout(new FillLayout());
		viewControl = UIUtils.createWidgetFromXWT(parent,
				ImmediateSendingExtractedInvoicesDataFormView.class, Messages.class);

		// toolbar
		reload = new ReloadAction();
		getViewSite().getActionBars().getToolBarManager().add(reload);

		save = new SaveAction();
		getViewSite().getActionBars().getToolBarManager().add(save);
		save.setEnabled(false);

		// The FormattedText fields must be filled in here before the setFormatter calls below; a
		// field left unset is null and its setFormatter call throws.
		loadWidgets(viewControl);

		// Amount fields share one grouped pattern with two decimals, backed by BigDecimal so cents
		// are not rounded through double. The edit pattern's length limits how many digits the
		// field accepts.
		IMPRBBText.setFormatter(new BigDecimalFormatter("-###,###,###,##0.00"));
		IMSRBBText.setFormatter(new BigDecimalFormatter("-###,###,###,##0.00"));
		RCRTBBText.setFormatter(new BigDecimalFormatter("-###,###,###,##0.00"));
		IMPOBBText.setFormatter(new BigDecimalFormatter("-###,###,###,##0.00"));
		IMFTBBText.setFormatter(new BigDecimalFormatter("-###,###,###,##0.00"));
		IMSIBBText.setFormatter(new BigDecimalFormatter("-###,###,###,##0.00"));
		
		IMESBBText.setFormatter(new BigDecimalFormatter("-###,###,###,##0.00"));
		IMES2BBText.setFormatter(new BigDecimalFormatter("-###,###,###,##0.00"));
		IMES3BBText.setFormatter(new BigDecimalFormatter("-###,###,###,##0.00"));
		IMES4BBText.setFormatter(new BigDecimalFormatter("-###,###,###,##0.00"));
		IMES5BBText.setFormatter(new BigDecimalFormatter("-###,###,###,##0.00"));
		IMES6BBText.setFormatter(new BigDecimalFormatter("-###,###,###,##0.00"));
		IMES7BBText.setFormatter(new BigDecimalFormatter("-###,###,###,##0.00"));
		
		IVDTBBText.setFormatter(new BigDecimalFormatter("-###,###,###,##0.00"));
		// ESDT is a whole number with no grouping or decimals, unlike its neighbours.
		ESDTBBText.setFormatter(new NumberFormatter("###0"));

		
		// The AL, AR, CO, AJ, RJ and AS fields use the short "##0.00" NumberFormatter. That allows
		// at most three integer digits and two decimals, so larger values cannot be typed into
		// them.
		AL01BBText.setFormatter(new NumberFormatter("##0.00"));
		IM01BBText.setFormatter(new BigDecimalFormatter("-###,###,###,##0.00"));
		IS01BBText.setFormatter(new BigDecimalFormatter("-###,###,###,##0.00"));
		AR01BBText.setFormatter(new NumberFormatter("##0.00"));
		IR01BBText.setFormatter(new BigDecimalFormatter("-###,###,###,##0.00"));
		CO01BBText.setFormatter(new NumberFormatter("##0.00"));
		IA01BBText.setFormatter(new BigDecimalFormatter("-###,###,###,##0.00"));
		
		AL02BBText.setFormatter(new NumberFormatter("##0.00"));
		IM02BBText.setFormatter(new BigDecimalFormatter("-###,###,###,##0.00"));
		IS02BBText.setFormatter(new BigDecimalFormatter("-###,###,###,##0.00"));
		AR02BBText.setFormatter(new NumberFormatter("##0.00"));
		IR02BBText.setFormatter(new BigDecimalFormatter("-###,###,###,##0.00"));
		CO02BBText.setFormatter(new NumberFormatter("##0.00"));
		IA02BBText.setFormatter(new BigDecimalFormatter("-###,###,###,##0.00"));
		
		AL03BBText.setFormatter(new NumberFormatter("##0.00"));
		IM03BBText.setFormatter(new BigDecimalFormatter("-###,###,###,##0.00"));
		IS03BBText.setFormatter(new BigDecimalFormatter("-###,###,###,##0.00"));
		AR03BBText.setFormatter(new NumberFormatter("##0.00"));	
		IR03BBText.setFormatter(new BigDecimalFormatter("-###,###,###,##0.00"));
		CO03BBText.setFormatter(new NumberFormatter("##0.00"));
		IA03BBText.setFormatter(new BigDecimalFormatter("-###,###,###,##0.00"));
		
		AL04BBText.setFormatter(new NumberFormatter("##0.00"));
		IM04BBText.setFormatter(new BigDecimalFormatter("-###,###,###,##0.00"));
		IS04BBText.setFormatter(new BigDecimalFormatter("-###,###,###,##0.00"));
		AR04BBText.setFormatter(new NumberFormatter("##0.00"));			
		IR04BBText.setFormatter(new BigDecimalFormatter("-###,###,###,##0.00"));
		CO04BBText.setFormatter(new NumberFormatter("##0.00"));
		IA04BBText.setFormatter(new BigDecimalFormatter("-###,###,###,##0.00"));
			
		AL05BBText.setFormatter(new NumberFormatter("##0.00"));
		IM05BBText.setFormatter(new BigDecimalFormatter("-###,###,###,##0.00"));
		IS05BBText.setFormatter(new BigDecimalFormatter("-###,###,###,##0.00"));
		AR05BBText.setFormatter(new NumberFormatter("##0.00"));		
		IR05BBText.setFormatter(new BigDecimalFormatter("-###,###,###,##0.00"));
		CO05BBText.setFormatter(new NumberFormatter("##0.00"));
		IA05BBText.setFormatter(new BigDecimalFormatter("-###,###,###,##0.00"));
		
		AL06BBText.setFormatter(new NumberFormatter("##0.00"));
		IM06BBText.setFormatter(new BigDecimalFormatter("-###,###,###,##0.00"));
		IS06BBText.setFormatter(new BigDecimalFormatter("-###,###,###,##0.00"));
		AR06BBText.setFormatter(new NumberFormatter("##0.00"));		
		IR06BBText.setFormatter(new BigDecimalFormatter("-###,###,###,##0.00"));
		CO06BBText.setFormatter(new NumberFormatter("##0.00"));
		IA06BBText.setFormatter(new BigDecimalFormatter("-###,###,###,##0.00"));		
		
		INS1BBText.setFormatter(new BigDecimalFormatter("-###,###,###,##0.00"));
		INS2BBText.setFormatter(new BigDecimalFormatter("-###,###,###,##0.00"));
			
		AJ01BBText.setFormatter(new NumberFormatter("##0.00"));
		IJ01BBText.setFormatter(new BigDecimalFormatter("-###,###,###,##0.00"));
		SJ01BBText.setFormatter(new BigDecimalFormatter("-###,###,###,##0.00"));
		RJ01BBText.setFormatter(new NumberFormatter("##0.00"));
		EJ01BBText.setFormatter(new BigDecimalFormatter("-###,###,###,##0.00"));	
		
		AJ02BBText.setFormatter(new NumberFormatter("##0.00"));
		IJ02BBText.setFormatter(new BigDecimalFormatter("-###,###,###,##0.00"));
		SJ02BBText.setFormatter(new BigDecimalFormatter("-###,###,###,##0.00"));
		RJ02BBText.setFormatter(new NumberFormatter("##0.00"));
		EJ02BBText.setFormatter(new BigDecimalFormatter("-###,###,###,##0.00"));	
		
		AJ03BBText.setFormatter(new NumberFormatter("##0.00"));
		IJ03BBText.setFormatter(new BigDecimalFormatter("-###,###,###,##0.00"));
		SJ03BBText.setFormatter(new BigDecimalFormatter("-###,###,###,##0.00"));
		RJ03BBText.setFormatter(new NumberFormatter("##0.00"));
		EJ03BBText.setFormatter(new BigDecimalFormatter("-###,###,###,##0.00"));	
		
		AJ04BBText.setFormatter(new NumberFormatter("##0.00"));
		IJ04BBText.setFormatter(new BigDecimalFormatter("-###,###,###,##0.00"));
		SJ04BBText.setFormatter(new BigDecimalFormatter("-###,###,###,##0.00"));
		RJ04BBText.setFormatter(new NumberFormatter("##0.00"));
		EJ04BBText.setFormatter(new BigDecimalFormatter("-###,###,###,##0.00"));	
		
		AJ05BBText.setFormatter(new NumberFormatter("##0.00"));
		IJ05BBText.setFormatter(new BigDecimalFormatter("-###,###,###,##0.00"));
		SJ05BBText.setFormatter(new BigDecimalFormatter("-###,###,###,##0.00"));
		RJ05BBText.setFormatter(new NumberFormatter("##0.00"));
		EJ05BBText.setFormatter(new BigDecimalFormatter("-###,###,###,##0.00"));	
		
		AJ06BBText.setFormatter(new NumberFormatter("##0.00"));
		IJ06BBText.setFormatter(new BigDecimalFormatter("-###,###,###,##0.00"));
		SJ06BBText.setFormatter(new BigDecimalFormatter("-###,###,###,##0.00"));
		RJ06BBText.setFormatter(new NumberFormatter("##0.00"));
		EJ06BBText.setFormatter(new BigDecimalFormatter("-###,###,###,##0.00"));			
		
		IME2BBText.setFormatter(new BigDecimalFormatter("-###,###,###,##0.00"));
		IME22BBText.setFormatter(new BigDecimalFormatter("-###,###,###,##0.00"));
		IME23BBText.setFormatter(new BigDecimalFormatter("-###,###,###,##0.00"));
		IME24BBText.setFormatter(new BigDecimalFormatter("-###,###,###,##0.00"));
		IME25BBText.setFormatter(new BigDecimalFormatter("-###,###,###,##0.00"));
		IME26BBText.setFormatter(new BigDecimalFormatter("-###,###,###,##0.00"));
		IME27BBText.setFormatter(new BigDecimalFormatter("-###,###,###,##0.00"));
		
		
		AS21BBText.setFormatter(new NumberFormatter("##0.00"));
		IS21BBText.setFormatter(new BigDecimalFormatter("-###,###,###,##0.00"));
		SS21BBText.setFormatter(new BigDecimalFormatter("-###,###,###,##0.00"));
		AS22BBText.setFormatter(new NumberFormatter("##0.00"));
		IS22BBText.setFormatter(new BigDecimalFormatter("-###,###,###,##0.00"));
		SS22BBText.setFormatter(new BigDecimalFormatter("-###,###,###,##0.00"));
		AS23BBText.setFormatter(new NumberFormatter("##0.00"));
		IS23BBText.setFormatter(new BigDecimalFormatter("-###,###,###,##0.00"));
		SS23BBText.setFormatter(new BigDecimalFormatter("-###,###,###,##0.00"));
		AS24BBText.setFormatter(new NumberFormatter("##0.00"));
		IS24BBText.setFormatter(new BigDecimalFormatter("-###,###,###,##0.00"));
		SS24BBText.setFormatter(new BigDecimalFormatter("-###,###,###,##0.00"));
		AS25BBText.setFormatter(new NumberFormatter("##0.00"));
		IS25BBText.setFormatter(new BigDecimalFormatter("-###,###,###,##0.00"));
		SS25BBText.setFormatter(new BigDecimalFormatter("-###,###,###,##0.00"));
		AS26BBText.setFormatter(new NumberFormatter("##0.00"));
		IS26BBText.setFormatter(new BigDecimalFormatter("-###,###,###,##0.00"));
		SS26BBText.setFormatter(new BigDecimalFormatter("-###,###,###,##0.00"));
		
		SNS1BBText.setFormatter(new BigDecimalFormatter("-###,###,###,##0.00"));
		SNS2BBText.setFormatter(new BigDecimalFormatter("-###,###,###,##0.00"));
				
		// One listener instance is registered on all six scrolled composites below.
		ControlListener defFormCtrlAdap=new DefaultFormControlAdapter(250);
		// The element names must match those in the XWT layout. If a name is absent the lookup
		// gives null, and the cast value throws on first use.
		cmp = (Composite) XWT.findElementByName(viewControl,
				"layoutComposite");
		ScrolledComposite scmp = (ScrolledComposite) XWT.findElementByName(viewControl,
				"scrLayoutComposite");
		scmp.setContent(cmp);
		// The minimum size is the content's preferred size, so scrollbars appear only when the
		// view is smaller than the form. It is computed after the formatters are set.
		scmp.setMinSize(cmp.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		scmp.addControlListener(defFormCtrlAdap);
		
		Composite cmp1 = (Composite) XWT.findElementByName(viewControl,
				"layoutComposite_1");
		// Only this page's scrolled composite is kept in a static field; the other pages use
		// locals.
		scmp1 = (ScrolledComposite) XWT.findElementByName(viewControl,
				"scrLayoutComposite_1");
		scmp1.setContent(cmp1);
		scmp1.setMinSize(cmp1.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		scmp1.addControlListener(defFormCtrlAdap);
			
		Composite cmp2 = (Composite) XWT.findElementByName(viewControl,
				"layoutComposite_2");
		ScrolledComposite scmp2 = (ScrolledComposite) XWT.findElementByName(viewControl,
				"scrLayoutComposite_2");
		scmp2.setContent(cmp2);
		scmp2.setMinSize(cmp2.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		scmp2.addControlListener(defFormCtrlAdap);

		Composite cmp3 = (Composite) XWT.findElementByName(viewControl,
				"layoutComposite_3");
		ScrolledComposite scmp3 = (ScrolledComposite) XWT.findElementByName(viewControl,
				"scrLayoutComposite_3");
		scmp3.setContent(cmp3);
		scmp3.setMinSize(cmp3.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		scmp3.addControlListener(defFormCtrlAdap);
		
		Composite cmp4 = (Composite) XWT.findElementByName(viewControl,
				"layoutComposite_4");
		ScrolledComposite scmp4 = (ScrolledComposite) XWT.findElementByName(viewControl,
				"scrLayoutComposite_4");
		scmp4.setContent(cmp4);
		scmp4.setMinSize(cmp4.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		scmp4.addControlListener(defFormCtrlAdap);
		
		Composite cmp5 = (Composite) XWT.findElementByName(viewControl,
				"layoutComposite_5");
		ScrolledComposite scmp5 = (ScrolledComposite) XWT.findElementByName(viewControl,
				"scrLayoutComposite_5");
		scmp5.setContent(cmp5);
		scmp5.setMinSize(cmp5.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		scmp5.addControlListener(defFormCtrlAdap);	
		
		CTabFolder table = (CTabFolder) XWT.findElementByName(
				viewControl, "headClient");
		// Always opens on the first tab, whatever tab was selected when the part was last built.
		table.setSelection(0);
		
	}

	/**
	 * Swaps the named widget for a DateChooserCombo in the same parent, position and layout data.
	 * Returns null and changes nothing when no widget has that name.
	 */
	private DateChooserCombo replaceDateTimeWithDateChooser(Control viewControl, String widgetName) {
	    Control oldDateTime = (Control) XWT.findElementByName(viewControl, widgetName);
	    if (oldDateTime == null) {
	        return null;
	    }

	    Composite parent = oldDateTime.getParent();
	    Object layoutData = oldDateTime.getLayoutData();

	    // ricorda contesto per ripristinare l'ordine visivo
	    Control[] siblings = parent.getChildren();
	    // The following sibling is captured before dispose. Once disposed, the old widget drops
	    // out of getChildren and its index can no longer be found. It stays null when the old
	    // widget was last, and the new combo is then left at the end.
	    Control nextSibling = null;
	    for (int i = 0; i < siblings.length; i++) {
	        if (siblings[i] == oldDateTime) {
	            if (i + 1 < siblings.length) {
	                nextSibling = siblings[i + 1];
	            }
	            break;
	        }
	    }

	    // Disposing first means the new combo is never shown alongside the old widget in the
	    // parent.
	    oldDateTime.dispose();

	    // 1) crea la combo
	    final DateChooserCombo newDate = new DateChooserCombo(parent, 34816, java.util.Locale.ITALIAN) {
	        protected Image getImage() {
	            // Each call creates a new Image from the descriptor.
	            return Images.getDescriptor("icons/calendar.png").createImage();
	        }
	    };

	    // 2) ripristina la posizione nella sequenza (se dimesso, ignoro)
	    if (nextSibling != null && !nextSibling.isDisposed()) {
	        // New children are appended last; moving above the old successor puts the combo back
	        // in the old widget's place in layout and tab order.
	        newDate.moveAbove(nextSibling);
	    }

	    // 3) riapplica il layoutData (se presente)
	    if (layoutData != null) {
	        // The old widget's layout data object is reused as it is, so the combo takes the same
	        // cell and size hints.
	        newDate.setLayoutData(layoutData);
	    }

	    // 4) rilayout
	    parent.layout(true, true);

	    // The caller gets the new combo to read and write its value; the old widget is disposed
	    // and must not be used.
	    return newDate;
	}

	
	/**
	 * Packs a date as year*10000 + month*100 + day. For example, year 2021, month 3, day 5 gives
	 * 20210305. The argument may be a Date or a DateChooserCombo holding one.
	 */
	private int toYyyymmdd(Object dateObj){
	    // 0 is returned for null and for anything that is not a Date, including a combo with no
	    // date. Callers cannot tell these cases apart.
	    if (dateObj == null) return 0;
	    if (dateObj instanceof DateChooserCombo){
	    	// Unwraps the combo; its value goes through the same Date check below.
	    	dateObj = ((DateChooserCombo) dateObj).getValue();
	    }
	    if (!(dateObj instanceof java.util.Date)) return 0; // null-safe
	    // Uses the default time zone and calendar, so the same instant can give a different day on
	    // machines with other settings.
	    java.util.Calendar c = java.util.Calendar.getInstance();
	    c.setTime((java.util.Date) dateObj);
	    int y = c.get(java.util.Calendar.YEAR);
	    int m = c.get(java.util.Calendar.MONTH) + 1; // gennaio = 1
	    int d = c.get(java.util.Calendar.DAY_OF_MONTH);
	    // Each part stays in its own decimal places because month is at most 12 and day at most
	    // 31.
	    return y*10000 + m*100 + d;
	}
	
	
	/**
	 * Does nothing when either the combo or the stored value is null, so the combo keeps whatever
	 * it showed before.
	 */
	private void setDateChooserFromDb(DateChooserCombo dateChooser, Object dbDateValue) {
		if(dateChooser == null || dbDateValue == null)
			return;

		// Only the first three entries are used, as year, month and day in that order.
		Integer[]  in =  UIUtils.fromObjectDateToBigDecimalDate(dbDateValue);
		
		Calendar c = Calendar.getInstance();
	    // Calendar.set takes a zero-based month, so in[1] is passed straight through as that
	    // index. Hour, minute and second keep the current time of day from getInstance.
	    c.set(in[0].intValue(), in[1].intValue(), in[2].intValue());
	    
	    java.util.Date dateToBeSet = c.getTime();
	    
	    // The combo receives a Date carrying today's time of day, not midnight.
	    dateChooser.setValue(dateToBeSet);
	}
}
