package it.smi.adex.views.immediatesendingvatdata;
import it.smi.palmax.widgets.basic.DateChooserCombo;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.jface.action.Action;
import org.eclipse.nebula.widgets.formattedtext.FormattedText;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.ISaveablePart2;
import org.eclipse.ui.part.ViewPart;
import org.jooq.SQLDialect;
import org.jooq.impl.Factory;

/**
 * Form view for extracted invoice data in immediate VAT sending.
 */
public class ImmediateSendingExtractedInvoicesDataFormView extends ViewPart implements ISaveablePart2 {
	public static String ID = "it.smi.adex.v.ImmediateSendingExtractedInvoicesDataFormView";
	@SuppressWarnings("unused")
	private final String AMOUNT_FORMATTER = "-###,###,###,##0.00";

	@SuppressWarnings("unused")
	private final String RATE_PERCENTAGE_FORMATTER = "##0.00";

	//@formatter:off
	private Action reload, save;
	//@formatter:on

	static class DefaultFormControlAdapter extends ControlAdapter {
		/**
		 * The lower bound for the content width, fixed when the adapter is created.
		 */
		private final int minWidth;

		DefaultFormControlAdapter(int minWidth) {
			this.minWidth = minWidth;
		}

		/**
		 * Fits the content to the width of the scrolled area, leaving room for the
		 * vertical scroll bar when the content is taller, but never below minWidth.
		 */
		public void controlResized(ControlEvent e) {
			// Only a ScrolledComposite may register this adapter, since the cast fails on any
			// other widget. Its content must be a Composite and must be set before the first
			// resize, or the next line yields null and the size calls fail.
			ScrolledComposite sc = (ScrolledComposite) e.widget;
			Composite content = (Composite) sc.getContent();
			Point scSize = sc.getSize();

			// The natural size is measured first only to decide whether a vertical bar will be
			// needed. Its width is thrown away, and the size is measured again below with a width
			// hint.
			Point initial = content.computeSize(SWT.DEFAULT, SWT.DEFAULT);
			if (initial.y > scSize.y) {
				// Content taller than the visible area needs a vertical bar, so the bar's width
				// and the border on both sides are taken off. For example, an area 800 wide with a
				// 16-wide bar and a border of 1 gives a hint of 800 - 16 - 2 = 782.
				initial = content.computeSize(scSize.x - sc.getVerticalBar().getSize().x - sc.getBorderWidth() * 2,
						SWT.DEFAULT);
			} else {
				// Without a vertical bar, only the two borders are subtracted, so 800 with a
				// border of 1 gives 798.
				initial = content.computeSize(scSize.x - sc.getBorderWidth() * 2, SWT.DEFAULT);
			}
			// The content is never narrower than minWidth, even when that makes it wider than the
			// visible area. With minWidth 900 the 782 above becomes 900.
			if (initial.x < minWidth) {
				initial.x = minWidth;
			}
			// The height comes from the same computeSize call, so the content height matches the
			// height the children need at that width.
			content.setSize(initial);
			// Lays out the children again at the new size. Without this they keep their old
			// positions until some other layout happens.
			content.layout();
		}
	}

	private static final Logger log = Logger.getLogger(ImmediateSendingExtractedInvoicesDataFormView.class);

	/**
	 * Renders SQL in the DB2 dialect. Each instance of the view gets its own factory, and no
	 * connection is passed to it here.
	 */
	protected Factory f = new Factory(SQLDialect.DB2);

	/**
	 * These are static, so all instances of this view share one control, one composite and one
	 * scrolled composite. Each assignment replaces them for every instance.
	 */
	private static Control viewControl = null;
	private static Composite cmp = null;
	private static ScrolledComposite scmp1 = null;

	protected Text NIEMBBText;
	protected Text CIEMBBText;
	protected Text TPEMBBText;
	protected Text IDEMBBText;
	protected Text DENCBBText;
	protected Text NIRLBBText;
	protected Text NICOBBText;
	protected Text CICOBBText;
	protected Text TPCOBBText;
	protected Text IDCOBBText;
	protected Text NRREBBText;
	protected Text NIFRBBText;
	protected Text SERIBBText;
	protected Text SERFBBText;
	protected DateChooserCombo DTFTBBDatetime;
	/**
	 * Unlike the Text fields, the Combo fields are static, so each Combo is shared by all
	 * instances of the view. The last instance to assign one is the one every instance sees.
	 */
	protected static Combo TPFTBBCombo;
	protected static Combo TPRTBBCombo;
	protected FormattedText IMPRBBText;
	protected FormattedText IMSRBBText;
	protected FormattedText RCRTBBText;
	protected DateChooserCombo DTOPBBDatetime;
	protected static Combo TPO1BBCombo;
	protected static Combo TPO2BBCombo;
	protected static Combo TPO3BBCombo;
	protected Text DSUPBBText;
	protected FormattedText IMPOBBText;
	protected Text NRAFBBText;
	protected FormattedText IMFTBBText;
	protected FormattedText IMSIBBText;
	protected Button EMTRBBButton;
	protected Button DDESBBButton;
	protected Button CUPOBBButton;
	protected Text REEXBBText;
	protected Button FASIBBButton;
	protected Button DIINBBButton;
	protected Button MACRBBButton;
	protected Button FATEBBButton;
	protected Button SEIDBBButton;
	protected DateChooserCombo DTRGBBDatetime;
	protected FormattedText IVDTBBText;
	protected Button DTSUBBButton;
	protected FormattedText ESDTBBText;
	/**
	 * Static like the other Combo fields, so it is shared by all instances of the view.
	 */
	protected static Combo PRDTBBCombo;
	protected static Combo TPESBBCombo;
	protected FormattedText IMESBBText;
	protected static Combo TPES2BBCombo;
	protected FormattedText IMES2BBText;
	protected static Combo TPES3BBCombo;
	protected FormattedText IMES3BBText;
	protected static Combo TPES4BBCombo;
	protected FormattedText IMES4BBText;
	protected static Combo TPES5BBCombo;
	protected FormattedText IMES5BBText;
	protected static Combo TPES6BBCombo;
	protected FormattedText IMES6BBText;
	protected static Combo TPES7BBCombo;
	protected FormattedText IMES7BBText;
	protected static Combo CLSOBBCombo;
	protected static Combo TPE2BBCombo;
	protected FormattedText IME2BBText;
	protected static Combo TPE22BBCombo;
	protected FormattedText IME22BBText;
	protected static Combo TPE23BBCombo;
	protected FormattedText IME23BBText;
	protected static Combo TPE24BBCombo;
	protected FormattedText IME24BBText;
	protected static Combo TPE25BBCombo;
	protected FormattedText IME25BBText;
	protected static Combo TPE26BBCombo;
	protected FormattedText IME26BBText;
	protected static Combo TPE27BBCombo;
	protected FormattedText IME27BBText;
	protected static Combo CLS2BBCombo;
	protected FormattedText AL01BBText;
	protected FormattedText IM01BBText;
	protected FormattedText IS01BBText;
	protected FormattedText AR01BBText;
	protected FormattedText IR01BBText;
	protected FormattedText CO01BBText;
	protected FormattedText IA01BBText;
	protected Button BE01BBButton;
	protected FormattedText AL02BBText;
	protected FormattedText IM02BBText;
	protected FormattedText IS02BBText;
	protected FormattedText AR02BBText;
	protected FormattedText IR02BBText;
	protected FormattedText CO02BBText;
	protected FormattedText IA02BBText;
	protected Button BE02BBButton;
	protected FormattedText AL03BBText;
	protected FormattedText IM03BBText;
	protected FormattedText IS03BBText;
	protected FormattedText AR03BBText;
	protected FormattedText IR03BBText;
	protected FormattedText CO03BBText;
	protected FormattedText IA03BBText;
	protected Button BE03BBButton;
	protected FormattedText AL04BBText;
	protected FormattedText IM04BBText;
	protected FormattedText IS04BBText;
	protected FormattedText AR04BBText;
	protected FormattedText IR04BBText;
	protected FormattedText CO04BBText;
	protected FormattedText IA04BBText;
	protected Button BE04BBButton;
	protected FormattedText AL05BBText;
	protected FormattedText IM05BBText;
	protected FormattedText IS05BBText;
	protected FormattedText AR05BBText;
	protected FormattedText IR05BBText;
	protected FormattedText CO05BBText;
	protected FormattedText IA05BBText;
	protected Button BE05BBButton;
	protected FormattedText AL06BBText;
	protected FormattedText IM06BBText;
	protected FormattedText IS06BBText;
	protected FormattedText AR06BBText;
	protected FormattedText IR06BBText;
	protected FormattedText CO06BBText;
	protected FormattedText IA06BBText;
	protected Button BE06BBButton;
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
	protected Button BJ01BBButton;
	protected FormattedText AJ02BBText;
	protected FormattedText IJ02BBText;
	protected FormattedText SJ02BBText;
	protected FormattedText RJ02BBText;
	protected FormattedText EJ02BBText;
	protected Button BJ02BBButton;
	protected FormattedText AJ03BBText;
	protected FormattedText IJ03BBText;
	protected FormattedText SJ03BBText;
	protected FormattedText RJ03BBText;
	protected FormattedText EJ03BBText;
	protected Button BJ03BBButton;
	protected FormattedText AJ04BBText;
	protected FormattedText IJ04BBText;
	protected FormattedText SJ04BBText;
	protected FormattedText RJ04BBText;
	protected FormattedText EJ04BBText;
	protected Button BJ04BBButton;
	protected FormattedText AJ05BBText;
	protected FormattedText IJ05BBText;
	protected FormattedText SJ05BBText;
	protected FormattedText RJ05BBText;
	protected FormattedText EJ05BBText;
	protected Button BJ05BBButton;
	protected FormattedText AJ06BBText;
	protected FormattedText IJ06BBText;
	protected FormattedText SJ06BBText;
	protected FormattedText RJ06BBText;
	protected FormattedText EJ06BBText;
	protected Button BJ06BBButton;
	protected FormattedText SI01BBText;
	protected Text CA01BBText;
	protected FormattedText SI02BBText;
	protected Text CA02BBText;
	protected FormattedText SI03BBText;
	protected Text CA03BBText;
	protected FormattedText SI04BBText;
	protected Text CA04BBText;
	protected FormattedText SI05BBText;
	protected Text CA05BBText;
	protected FormattedText SI06BBText;
	protected Text CA06BBText;
	protected FormattedText SI07BBText;
	protected Text CA07BBText;
	protected FormattedText SI08BBText;
	protected Text CA08BBText;
	protected FormattedText SI09BBText;
	protected Text CA09BBText;
	protected FormattedText SI10BBText;
	protected Text CA10BBText;
	protected FormattedText SI11BBText;
	protected Text CA11BBText;
	protected FormattedText SI12BBText;
	protected Text CA12BBText;
	protected FormattedText SI13BBText;
	protected Text CA13BBText;
	protected FormattedText SI14BBText;
	protected Text CA14BBText;
	protected FormattedText SI15BBText;
	protected Text CA15BBText;
	/**
	 * Each constant's text is the same as its own name. A renamed constant whose text still holds
	 * the old name would no longer match any other use of that text.
	 */
	protected final String NIEMBB = "NIEMBB";
	protected final String CIEMBB = "CIEMBB";
	protected final String TPEMBB = "TPEMBB";
	protected final String IDEMBB = "IDEMBB";
	protected final String DENCBB = "DENCBB";
	protected final String NIRLBB = "NIRLBB";
	protected final String NICOBB = "NICOBB";
	protected final String CICOBB = "CICOBB";
	protected final String TPCOBB = "TPCOBB";
	protected final String IDCOBB = "IDCOBB";
	protected final String NRREBB = "NRREBB";
	protected final String NIFRBB = "NIFRBB";
	protected final String SERIBB = "SERIBB";
	protected final String SERFBB = "SERFBB";
	protected final String DTFTBB = "DTFTBB";
	protected final String TPFTBB = "TPFTBB";
	protected final String TPRTBB = "TPRTBB";
	protected final String IMPRBB = "IMPRBB";
	protected final String IMSRBB = "IMSRBB";
	protected final String RCRTBB = "RCRTBB";
	protected final String TPO1BB = "TPO1BB";
	protected final String TPO2BB = "TPO2BB";
	protected final String TPO3BB = "TPO3BB";
	protected final String DTOPBB = "DTOPBB";
	protected final String DSUPBB = "DSUPBB";
	protected final String NRAFBB = "NRAFBB";
	protected final String IMPOBB = "IMPOBB";
	protected final String IMFTBB = "IMFTBB";
	protected final String IMSIBB = "IMSIBB";
	protected final String EMTRBB = "EMTRBB";
	protected final String DDESBB = "DDESBB";
	protected final String CUPOBB = "CUPOBB";
	protected final String REEXBB = "REEXBB";
	protected final String FASIBB = "FASIBB";
	protected final String DIINBB = "DIINBB";
	protected final String MACRBB = "MACRBB";
	protected final String FATEBB = "FATEBB";
	protected final String SEIDBB = "SEIDBB";
	protected final String DTRGBB = "DTRGBB";
	protected final String IVDTBB = "IVDTBB";
	protected final String DTSUBB = "DTSUBB";
	protected final String ESDTBB = "ESDTBB";
	protected final String PRDTBB = "PRDTBB";
	protected final String TPESBB = "TPESBB";
	protected final String IMESBB = "IMESBB";
	protected final String TPES2BB = "TPES2BB";
	protected final String IMES2BB = "IMES2BB";
	protected final String TPES3BB = "TPES3BB";
	protected final String IMES3BB = "IMES3BB";
	protected final String TPES4BB = "TPES4BB";
	protected final String IMES4BB = "IMES4BB";
	protected final String TPES5BB = "TPES5BB";
	protected final String IMES5BB = "IMES5BB";
	protected final String TPES6BB = "TPES6BB";
	protected final String IMES6BB = "IMES6BB";
	protected final String TPES7BB = "TPES7BB";
	protected final String IMES7BB = "IMES7BB";
	protected final String CLSOBB = "CLSOBB";

	/**
	 * The names in this group repeat a pattern numbered 01 to 06, in the same order as the widget
	 * fields of the same names.
	 */
	protected final String AL01BB = "AL01BB";
	protected final String IM01BB = "IM01BB";
	protected final String IS01BB = "IS01BB";
	protected final String AR01BB = "AR01BB";
	protected final String IR01BB = "IR01BB";
	protected final String CO01BB = "CO01BB";
	protected final String IA01BB = "IA01BB";
	protected final String BE01BB = "BE01BB";
	protected final String AL02BB = "AL02BB";
	protected final String IM02BB = "IM02BB";
	protected final String IS02BB = "IS02BB";
	protected final String AR02BB = "AR02BB";
	protected final String IR02BB = "IR02BB";
	protected final String CO02BB = "CO02BB";
	protected final String IA02BB = "IA02BB";
	protected final String BE02BB = "BE02BB";
	protected final String AL03BB = "AL03BB";
	protected final String IM03BB = "IM03BB";
	protected final String IS03BB = "IS03BB";
	protected final String AR03BB = "AR03BB";
	protected final String IR03BB = "IR03BB";
	protected final String CO03BB = "CO03BB";
	protected final String IA03BB = "IA03BB";
	protected final String BE03BB = "BE03BB";
	protected final String AL04BB = "AL04BB";
	protected final String IM04BB = "IM04BB";
	protected final String IS04BB = "IS04BB";
	protected final String AR04BB = "AR04BB";
	protected final String IR04BB = "IR04BB";
	protected final String CO04BB = "CO04BB";
	protected final String IA04BB = "IA04BB";
	protected final String BE04BB = "BE04BB";
	protected final String AL05BB = "AL05BB";
	protected final String IM05BB = "IM05BB";
	protected final String IS05BB = "IS05BB";
	protected final String AR05BB = "AR05BB";
	protected final String IR05BB = "IR05BB";
	protected final String CO05BB = "CO05BB";
	protected final String IA05BB = "IA05BB";
	protected final String BE05BB = "BE05BB";
	protected final String AL06BB = "AL06BB";
	protected final String IM06BB = "IM06BB";
	protected final String IS06BB = "IS06BB";
	protected final String AR06BB = "AR06BB";
	protected final String IR06BB = "IR06BB";
	protected final String CO06BB = "CO06BB";
	protected final String IA06BB = "IA06BB";
	protected final String BE06BB = "BE06BB";

	protected final String INS1BB = "INS1BB";
	protected final String INS2BB = "INS2BB";

	protected final String TPE2BB = "TPE2BB";
	protected final String IME2BB = "IME2BB";
	protected final String TPE22BB = "TPE22BB";
	protected final String IME22BB = "IME22BB";
	protected final String TPE23BB = "TPE23BB";
	protected final String IME23BB = "IME23BB";
	protected final String TPE24BB = "TPE24BB";
	protected final String IME24BB = "IME24BB";
	protected final String TPE25BB = "TPE25BB";
	protected final String IME25BB = "IME25BB";
	protected final String TPE26BB = "TPE26BB";
	protected final String IME26BB = "IME26BB";
	protected final String TPE27BB = "TPE27BB";
	protected final String IME27BB = "IME27BB";
	protected final String CLS2BB = "CLS2BB";

	protected final String AS21BB = "AS21BB";
	protected final String IS21BB = "IS21BB";
	protected final String SS21BB = "SS21BB";
	protected final String AS22BB = "AS22BB";
	protected final String IS22BB = "IS22BB";
	protected final String SS22BB = "SS22BB";
	protected final String AS23BB = "AS23BB";
	protected final String IS23BB = "IS23BB";
	protected final String SS23BB = "SS23BB";
	protected final String AS24BB = "AS24BB";
	protected final String IS24BB = "IS24BB";
	protected final String SS24BB = "SS24BB";
	protected final String AS25BB = "AS25BB";
	protected final String IS25BB = "IS25BB";
	protected final String SS25BB = "SS25BB";
	protected final String AS26BB = "AS26BB";
	protected final String IS26BB = "IS26BB";
	protected final String SS26BB = "SS26BB";
	protected final String SNS1BB = "SNS1BB";
	protected final String SNS2BB = "SNS2BB";

	/**
	 * The names in this group repeat a pattern numbered 01 to 06, each row ending with its B
	 * button, in the same order as the widget fields.
	 */
	protected final String AJ01BB = "AJ01BB";
	protected final String IJ01BB = "IJ01BB";
	protected final String SJ01BB = "SJ01BB";
	protected final String RJ01BB = "RJ01BB";
	protected final String EJ01BB = "EJ01BB";
	protected final String BJ01BB = "BJ01BB";
	protected final String AJ02BB = "AJ02BB";
	protected final String IJ02BB = "IJ02BB";
	protected final String SJ02BB = "SJ02BB";
	protected final String RJ02BB = "RJ02BB";
	protected final String EJ02BB = "EJ02BB";
	protected final String BJ02BB = "BJ02BB";
	protected final String AJ03BB = "AJ03BB";
	protected final String IJ03BB = "IJ03BB";
	protected final String SJ03BB = "SJ03BB";
	protected final String RJ03BB = "RJ03BB";
	protected final String EJ03BB = "EJ03BB";
	protected final String BJ03BB = "BJ03BB";
	protected final String AJ04BB = "AJ04BB";
	protected final String IJ04BB = "IJ04BB";
	protected final String SJ04BB = "SJ04BB";
	protected final String RJ04BB = "RJ04BB";
	protected final String EJ04BB = "EJ04BB";
	protected final String BJ04BB = "BJ04BB";
	protected final String AJ05BB = "AJ05BB";
	protected final String IJ05BB = "IJ05BB";
	protected final String SJ05BB = "SJ05BB";
	protected final String RJ05BB = "RJ05BB";
	protected final String EJ05BB = "EJ05BB";
	protected final String BJ05BB = "BJ05BB";
	protected final String AJ06BB = "AJ06BB";
	protected final String IJ06BB = "IJ06BB";
	protected final String SJ06BB = "SJ06BB";
	protected final String RJ06BB = "RJ06BB";
	protected final String EJ06BB = "EJ06BB";
	protected final String BJ06BB = "BJ06BB";

	/**
	 * The SI and CA names come in pairs numbered 01 to 15, matching the pairs of SI and CA widget
	 * fields above.
	 */
	protected final String SI01BB = "SI01BB";
	protected final String CA01BB = "CA01BB";
	protected final String SI02BB = "SI02BB";
	protected final String CA02BB = "CA02BB";
	protected final String SI03BB = "SI03BB";
	protected final String CA03BB = "CA03BB";
	protected final String SI04BB = "SI04BB";
	protected final String CA04BB = "CA04BB";
	protected final String SI05BB = "SI05BB";
	protected final String CA05BB = "CA05BB";
	protected final String SI06BB = "SI06BB";
	protected final String CA06BB = "CA06BB";
	protected final String SI07BB = "SI07BB";
	protected final String CA07BB = "CA07BB";
	protected final String SI08BB = "SI08BB";
	protected final String CA08BB = "CA08BB";
	protected final String SI09BB = "SI09BB";
	protected final String CA09BB = "CA09BB";
	protected final String SI10BB = "SI10BB";
	protected final String CA10BB = "CA10BB";
	protected final String SI11BB = "SI11BB";
	protected final String CA11BB = "CA11BB";
	protected final String SI12BB = "SI12BB";
	protected final String CA12BB = "CA12BB";
	protected final String SI13BB = "SI13BB";
	protected final String CA13BB = "CA13BB";
	protected final String SI14BB = "SI14BB";
	protected final String CA14BB = "CA14BB";
	protected final String SI15BB = "SI15BB";
	protected final String CA15BB = "CA15BB";

	/**
	 * Numeric values start at zero and text values at an empty string. Until they are assigned,
	 * they read as 0 or "" and never as null.
	 */
	protected BigDecimal valANNOBB = new BigDecimal(0);
	protected BigDecimal valMESEBB = new BigDecimal(0);
	protected String valTPIVBB     = "";
	protected BigDecimal valPROGBB = new BigDecimal(0);
	protected String valTPGIBB     = "";
	protected String valAAPRBB     = "";
	protected BigDecimal valNONPBB = new BigDecimal(0);

	/**
	 * These also start empty rather than null.
	 */
	protected String valMANUBB     = "";
	protected String valEMRCBB     = "";
	protected String valDESGBB     = "";
	protected String valSTATBB     = "";

	/**
	 * This map is not initialised, so it stays null until it is assigned. Code that reads it first
	 * gets null.
	 */
	private Map<String, Object> originalValueMap;
	/**
	 * This map starts empty, so a view with no changes reads as having no updated values rather
	 * than null.
	 */
	private Map<String, Object> updatedValueMap = new HashMap<String, Object>();


}
