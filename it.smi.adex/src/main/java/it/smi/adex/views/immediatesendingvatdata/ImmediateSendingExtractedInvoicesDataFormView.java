/*
 * An Eclipse view that shows one row of the CGETB00F table as a tabbed form, lets the user edit it
 * and writes it back. The row is chosen by seven key values that callers set through
 * setValLoadData; loadData reads the row through dbToVideoExchange into an unmodifiable snapshot,
 * decides which controls are editable from the row's status and its DTE or DTR type, and fills the
 * widgets. Saving goes the other way: videoToDbExchange copies the widgets into updatedValueMap,
 * isDirty compares that map with the snapshot, and persist runs one positional UPDATE. After a
 * save, SaveAction runs a check, reloads the form and refreshes the transmission view if it is
 * open. loadData, loadDefault and the save path read the widget fields that createPartControl
 * fills, so it must run first.
 */
package it.smi.adex.views.immediatesendingvatdata;
import it.smi.palmax.widgets.basic.DateChooserCombo;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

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
import org.eclipse.nebula.widgets.formattedtext.BigDecimalFormatter;
import org.eclipse.swt.custom.CTabFolder;
import java.util.Calendar;
import it.smi.adex.utils.immediateSendingVatData.CheckSendingVatData;
import java.util.Collections;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.ui.IViewPart;
import org.eclipse.swt.graphics.Image;
import it.smi.adex.Images;
import java.util.Iterator;
import org.eclipse.swt.widgets.MessageBox;
import it.smi.adex.Messages;
import org.eclipse.nebula.widgets.formattedtext.NumberFormatter;
import org.eclipse.ui.PlatformUI;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;
import it.smi.palmax.sqlutility.SqlLibrary;
import java.sql.Statement;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;
import it.smi.adex.enums.TipoManutenzione;
import it.smi.adex.utils.TranslateProgressMonitorDialog;
import it.smi.adex.utils.UIUtils;
import org.eclipse.e4.xwt.XWT;

/**
 * Form view for extracted invoice data in immediate VAT sending.
 */
public class ImmediateSendingExtractedInvoicesDataFormView extends ViewPart implements ISaveablePart2 {
	/**
	 * The view's id as a public string. SaveAction finds the transmission view through a literal
	 * id of the same shape rather than through a constant like this one.
	 */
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

		/**
		 * The one adapter built in createPartControl passes 250, and that single instance serves
		 * all six pages, so they share the same minimum width.
		 */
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
			// getSize gives the outer size of the scrolled composite, which includes its border,
			// so the width hints below take the border off twice, once per side.
			Point scSize = sc.getSize();

			// The natural size is measured first only to decide whether a vertical bar will be
			// needed. Its width is thrown away, and the size is measured again below with a width
			// hint.
			Point initial = content.computeSize(SWT.DEFAULT, SWT.DEFAULT);
			// A content height exactly equal to the visible height takes the else branch, so no
			// bar width is reserved in that case.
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

	/**
	 * Logger for this view. dbToVideoExchange and persist write SQL failures to it instead of
	 * passing them on to their callers, so a failed read or write is visible only here and, for
	 * persist, in its message box.
	 */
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

	/**
	 * Plain Text fields are read with getText and filled with setText. They are stored as found in
	 * the layout, while the amount fields further down are wrapped in FormattedText and carry
	 * typed values.
	 */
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
	/**
	 * Holds the replacement built by replaceDateTimeWithDateChooser, not the layout's own widget,
	 * which that method disposes. It is null when the layout has no element named DTFTBB, and
	 * videoToDbExchange checks for that before reading it.
	 */
	protected DateChooserCombo DTFTBBDatetime;
	/**
	 * Unlike the Text fields, the Combo fields are static, so each Combo is shared by all
	 * instances of the view. The last instance to assign one is the one every instance sees.
	 */
	protected static Combo TPFTBBCombo;
	protected static Combo TPRTBBCombo;
	/**
	 * A FormattedText keeps the layout's Text inside it and converts between text and value
	 * through the formatter set in createPartControl. Its enabled state is changed through
	 * getControl, and its value through setValue and getValue.
	 */
	protected FormattedText IMPRBBText;
	protected FormattedText IMSRBBText;
	protected FormattedText RCRTBBText;
	protected DateChooserCombo DTOPBBDatetime;
	/**
	 * The three operation-type combos always receive the same item list from loadData, chosen by
	 * the record's DTE or DTR type.
	 */
	protected static Combo TPO1BBCombo;
	protected static Combo TPO2BBCombo;
	protected static Combo TPO3BBCombo;
	protected Text DSUPBBText;
	protected FormattedText IMPOBBText;
	protected Text NRAFBBText;
	protected FormattedText IMFTBBText;
	protected FormattedText IMSIBBText;
	/**
	 * The check buttons from EMTRBB to SEIDBB, like the BE and BJ buttons further down, stand for
	 * columns holding "S" or "N": loadData ticks a button only for "S", and videoToDbExchange
	 * writes "S" or "N" back.
	 */
	protected Button EMTRBBButton;
	protected Button DDESBBButton;
	protected Button CUPOBBButton;
	protected Text REEXBBText;
	protected Button FASIBBButton;
	protected Button DIINBBButton;
	protected Button MACRBBButton;
	protected Button FATEBBButton;
	protected Button SEIDBBButton;
	/**
	 * The DTRGBB date chooser. Like the other two date fields it is created by
	 * replaceDateTimeWithDateChooser and is null when the layout lacks its name.
	 */
	protected DateChooserCombo DTRGBBDatetime;
	protected FormattedText IVDTBBText;
	protected Button DTSUBBButton;
	protected FormattedText ESDTBBText;
	/**
	 * Static like the other Combo fields, so it is shared by all instances of the view.
	 */
	protected static Combo PRDTBBCombo;
	/**
	 * No method in this class adds items to the exemption-type combos. loadData only selects the
	 * stored code among the items they already have, and loadDefault selects index 0.
	 */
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
	/**
	 * CLSOBB and CLS2BB get one tooltip text listing S1 to S3 in loadData, but no items in this
	 * class.
	 */
	protected static Combo CLSOBBCombo;
	/**
	 * For DTE these plafond combos stay editable only when valDESGBB is "DO"; DTR and the locked
	 * status always close them.
	 */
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
	/**
	 * Row 01 of six identical rows: seven amounts and a BE button. AL, AR and CO get the short
	 * NumberFormatter pattern, while IM, IS, IR and IA get the grouped BigDecimal one.
	 */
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
	/**
	 * INS1 and INS2 are editable for DTE and closed for DTR.
	 */
	protected FormattedText INS1BBText;
	protected FormattedText INS2BBText;
	/**
	 * Rows 21 to 26, three amounts each. For DTE they open only when valDESGBB is "DO", and DTR
	 * always closes them.
	 */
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
	/**
	 * SNS1 and SNS2 follow the same DO rule as the AS/IS/SS rows in the DTE case.
	 */
	protected FormattedText SNS1BBText;
	protected FormattedText SNS2BBText;
	/**
	 * J rows 01 to 06, five amounts and a BJ button each: DTE closes them, DTR opens them, and any
	 * other type leaves them as the common enable step set them.
	 */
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
	/**
	 * SI values are FormattedText, but createPartControl sets no formatter on them. Each is paired
	 * by number with the plain Text CA field after it, and for DTR all fifteen pairs are closed.
	 */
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
	/**
	 * These constants are used as XWT element names in loadWidgets. loadData, dbToVideoExchange
	 * and videoToDbExchange write the same names again as string literals, for map keys and for
	 * column names, so a constant's text and those literals must change together.
	 */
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
	/**
	 * DTFTBB, DTOPBB and DTRGBB are passed to replaceDateTimeWithDateChooser instead of a plain
	 * lookup, so the layout element under each of these names is replaced at load.
	 */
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

	/**
	 * INS1BB and INS2BB sit between the 01-06 rows and the plafond group, the same place they hold
	 * in loadData and in the UPDATE.
	 */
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
	/**
	 * With valANNOBB above, the fields through valNONPBB are the record key. dbToVideoExchange
	 * puts them into its WHERE clause, persist binds them as the last seven parameters, and
	 * setValLoadData is the only method here that changes them.
	 */
	protected BigDecimal valMESEBB = new BigDecimal(0);
	protected String valTPIVBB     = "";
	protected BigDecimal valPROGBB = new BigDecimal(0);
	protected String valTPGIBB     = "";
	protected String valAAPRBB     = "";
	/**
	 * valNONPBB is a BigDecimal and goes into the SELECT and into the save filter as its toString
	 * text, without quotes. dbToVideoExchange does not query while it is null.
	 */
	protected BigDecimal valNONPBB = new BigDecimal(0);

	/**
	 * These also start empty rather than null.
	 */
	protected String valMANUBB     = "";
	/**
	 * valEMRCBB selects the DTE or DTR branch in loadData, valDESGBB the DO sub-branch of DTE, and
	 * valSTATBB the locked state. loadData calls equals or switch on them, so each must be
	 * non-null whenever a record is found; the no-argument setValLoadData sets all three to null.
	 */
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

	/**
	 * Builds the view from its XWT layout, adds the Reload and Save toolbar actions, sets a
	 * display formatter on every field, wires up the six scrolled pages and opens the first tab.
	 * Save starts disabled.
	 */
	public void createPartControl(Composite parent) {

		// FillLayout lets the single root control built from XWT take the whole area of the view.
		parent.setLayout(new FillLayout());
		// Every findElementByName lookup in this class, both in loadWidgets and in the page
		// lookups below, searches under this root.
		viewControl = UIUtils.createWidgetFromXWT(parent,
				ImmediateSendingExtractedInvoicesDataFormView.class, Messages.class);

		// toolbar
		reload = new ReloadAction();
		// Reload is added first, so it appears before Save on the view's toolbar.
		getViewSite().getActionBars().getToolBarManager().add(reload);

		// Both actions are kept in fields because loadData enables and disables them according to
		// the record's status.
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
		
		// The seven exemption amounts use the same grouped pattern, which has twelve integer digit
		// places in four groups of three and two decimal places.
		IMESBBText.setFormatter(new BigDecimalFormatter("-###,###,###,##0.00"));
		IMES2BBText.setFormatter(new BigDecimalFormatter("-###,###,###,##0.00"));
		IMES3BBText.setFormatter(new BigDecimalFormatter("-###,###,###,##0.00"));
		IMES4BBText.setFormatter(new BigDecimalFormatter("-###,###,###,##0.00"));
		IMES5BBText.setFormatter(new BigDecimalFormatter("-###,###,###,##0.00"));
		IMES6BBText.setFormatter(new BigDecimalFormatter("-###,###,###,##0.00"));
		IMES7BBText.setFormatter(new BigDecimalFormatter("-###,###,###,##0.00"));
		
		// IVDT uses the amount pattern even though it sits in the DTRG/DTSU/ESDT group, whose ESDT
		// neighbour is a plain whole number.
		IVDTBBText.setFormatter(new BigDecimalFormatter("-###,###,###,##0.00"));
		// ESDT is a whole number with no grouping or decimals, unlike its neighbours.
		ESDTBBText.setFormatter(new NumberFormatter("###0"));

		
		// The AL, AR, CO, AJ, RJ and AS fields use the short "##0.00" NumberFormatter. That allows
		// at most three integer digits and two decimals, so larger values cannot be typed into
		// them.
		AL01BBText.setFormatter(new NumberFormatter("##0.00"));
		// Each row therefore mixes both formatter kinds, while loadData hands every one of these
		// fields the same kind of value, a BigDecimal read from the database.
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
		
		// INS1 and INS2 use the grouped amount pattern.
		INS1BBText.setFormatter(new BigDecimalFormatter("-###,###,###,##0.00"));
		INS2BBText.setFormatter(new BigDecimalFormatter("-###,###,###,##0.00"));
			
		// In each J row, AJ and RJ take the short pattern and IJ, SJ and EJ take the grouped one.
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
		
		// The plafond amounts IME2 to IME27 use the grouped pattern, like IMES to IMES7.
		IME2BBText.setFormatter(new BigDecimalFormatter("-###,###,###,##0.00"));
		IME22BBText.setFormatter(new BigDecimalFormatter("-###,###,###,##0.00"));
		IME23BBText.setFormatter(new BigDecimalFormatter("-###,###,###,##0.00"));
		IME24BBText.setFormatter(new BigDecimalFormatter("-###,###,###,##0.00"));
		IME25BBText.setFormatter(new BigDecimalFormatter("-###,###,###,##0.00"));
		IME26BBText.setFormatter(new BigDecimalFormatter("-###,###,###,##0.00"));
		IME27BBText.setFormatter(new BigDecimalFormatter("-###,###,###,##0.00"));
		
		
		// In rows 21 to 26 only AS uses the short pattern; IS and SS are grouped amounts.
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
		
		// SNS1 and SNS2 are the last fields given a formatter; the SI fields receive none.
		SNS1BBText.setFormatter(new BigDecimalFormatter("-###,###,###,##0.00"));
		SNS2BBText.setFormatter(new BigDecimalFormatter("-###,###,###,##0.00"));
				
		// One listener instance is registered on all six scrolled composites below.
		ControlListener defFormCtrlAdap=new DefaultFormControlAdapter(250);
		// The element names must match those in the XWT layout. If a name is absent the lookup
		// gives null, and the cast value throws on first use.
		cmp = (Composite) XWT.findElementByName(viewControl,
				"layoutComposite");
		// The first page's scrolled composite is kept only in this local, while its content goes
		// into the static cmp.
		ScrolledComposite scmp = (ScrolledComposite) XWT.findElementByName(viewControl,
				"scrLayoutComposite");
		// setContent comes before addControlListener, because the adapter calls getContent on
		// every resize and must find a Composite there.
		scmp.setContent(cmp);
		// The minimum size is the content's preferred size, so scrollbars appear only when the
		// view is smaller than the form. It is computed after the formatters are set.
		scmp.setMinSize(cmp.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		// From now on every resize of this page runs DefaultFormControlAdapter.controlResized.
		scmp.addControlListener(defFormCtrlAdap);
		
		// The second page repeats the same steps with the names suffixed _1.
		Composite cmp1 = (Composite) XWT.findElementByName(viewControl,
				"layoutComposite_1");
		// Only this page's scrolled composite is kept in a static field; the other pages use
		// locals.
		scmp1 = (ScrolledComposite) XWT.findElementByName(viewControl,
				"scrLayoutComposite_1");
		scmp1.setContent(cmp1);
		scmp1.setMinSize(cmp1.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		scmp1.addControlListener(defFormCtrlAdap);
			
		// Pages _2 to _5 repeat the steps once more. Adding a page means adding a layoutComposite
		// and scrLayoutComposite pair under matching names to the layout and four more lines here.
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
		
		// headClient must be a CTabFolder in the layout; any other widget type makes this cast
		// throw ClassCastException.
		CTabFolder table = (CTabFolder) XWT.findElementByName(
				viewControl, "headClient");
		// Always opens on the first tab, whatever tab was selected when the part was last built.
		table.setSelection(0);
		
	}

	/**
	 * Finds every form widget by its XWT name and keeps it in a field. Text, Combo and Button
	 * elements are cast and stored as found, amount fields get a new FormattedText built around
	 * the found Text, and the three date elements are replaced by DateChooserCombo. A missing name
	 * leaves a cast field null, and the setFormatter calls in createPartControl or the enable
	 * steps in loadData then fail on the first null they reach.
	 */
	private void loadWidgets(Control viewControl) {
		NIEMBBText = (Text) XWT.findElementByName(viewControl, NIEMBB);
		CIEMBBText = (Text) XWT.findElementByName(viewControl, CIEMBB);
		TPEMBBText = (Text) XWT.findElementByName(viewControl, TPEMBB);
		IDEMBBText = (Text) XWT.findElementByName(viewControl, IDEMBB);
		DENCBBText = (Text) XWT.findElementByName(viewControl, DENCBB);
		NIRLBBText = (Text) XWT.findElementByName(viewControl, NIRLBB);
		NICOBBText = (Text) XWT.findElementByName(viewControl, NICOBB);
		CICOBBText = (Text) XWT.findElementByName(viewControl, CICOBB);
		TPCOBBText = (Text) XWT.findElementByName(viewControl, TPCOBB);
		IDCOBBText = (Text) XWT.findElementByName(viewControl, IDCOBB);
		NRREBBText = (Text) XWT.findElementByName(viewControl, NRREBB);
		NIFRBBText = (Text) XWT.findElementByName(viewControl, NIFRBB);
		SERIBBText = (Text) XWT.findElementByName(viewControl, SERIBB);
		SERFBBText = (Text) XWT.findElementByName(viewControl, SERFBB);
		// The element found under DTFTBB is disposed by this call, so the returned chooser is the
		// only handle left to that place in the form.
		DTFTBBDatetime = replaceDateTimeWithDateChooser(viewControl, DTFTBB);
		TPFTBBCombo = (Combo) XWT.findElementByName(viewControl, TPFTBB);
		TPRTBBCombo = (Combo) XWT.findElementByName(viewControl, TPRTBB);
		// Wrapping does not replace the Text in the layout; the FormattedText works on that same
		// control, so its setFormatter call in createPartControl changes what the Text shows.
		IMPRBBText = new FormattedText((Text) XWT.findElementByName(viewControl, IMPRBB));
		IMSRBBText = new FormattedText((Text) XWT.findElementByName(viewControl, IMSRBB));
		RCRTBBText = new FormattedText((Text) XWT.findElementByName(viewControl, RCRTBB));
		DTOPBBDatetime = replaceDateTimeWithDateChooser(viewControl, DTOPBB);
		TPO1BBCombo = (Combo) XWT.findElementByName(viewControl, TPO1BB);
		TPO2BBCombo = (Combo) XWT.findElementByName(viewControl, TPO2BB);
		TPO3BBCombo = (Combo) XWT.findElementByName(viewControl, TPO3BB);
		DSUPBBText = (Text) XWT.findElementByName(viewControl, DSUPBB);
		IMPOBBText = new FormattedText((Text) XWT.findElementByName(viewControl, IMPOBB));
		NRAFBBText = (Text) XWT.findElementByName(viewControl, NRAFBB);
		IMFTBBText = new FormattedText((Text) XWT.findElementByName(viewControl, IMFTBB));
		IMSIBBText = new FormattedText((Text) XWT.findElementByName(viewControl, IMSIBB));
		// Buttons are used as check boxes: their selection is read and set, never their text.
		EMTRBBButton = (Button) XWT.findElementByName(viewControl, EMTRBB);
		DDESBBButton = (Button) XWT.findElementByName(viewControl, DDESBB);
		CUPOBBButton = (Button) XWT.findElementByName(viewControl, CUPOBB);
		REEXBBText = (Text) XWT.findElementByName(viewControl, REEXBB);
		FASIBBButton = (Button) XWT.findElementByName(viewControl, FASIBB);
		DIINBBButton = (Button) XWT.findElementByName(viewControl, DIINBB);
		MACRBBButton = (Button) XWT.findElementByName(viewControl, MACRBB);
		FATEBBButton = (Button) XWT.findElementByName(viewControl, FATEBB);
		SEIDBBButton = (Button) XWT.findElementByName(viewControl, SEIDBB);
		DTRGBBDatetime = replaceDateTimeWithDateChooser(viewControl, DTRGBB);
		IVDTBBText = new FormattedText((Text) XWT.findElementByName(viewControl, IVDTBB));
		DTSUBBButton = (Button) XWT.findElementByName(viewControl, DTSUBB);
		ESDTBBText = new FormattedText((Text) XWT.findElementByName(viewControl, ESDTBB));
		// PRDT gets a tooltip listing period codes in loadData, but no items in this class.
		PRDTBBCombo = (Combo) XWT.findElementByName(viewControl, PRDTBB);
		TPESBBCombo = (Combo) XWT.findElementByName(viewControl, TPESBB);
		IMESBBText = new FormattedText((Text) XWT.findElementByName(viewControl, IMESBB));
		TPES2BBCombo = (Combo) XWT.findElementByName(viewControl, TPES2BB);
		IMES2BBText = new FormattedText((Text) XWT.findElementByName(viewControl, IMES2BB));
		TPES3BBCombo = (Combo) XWT.findElementByName(viewControl, TPES3BB);
		IMES3BBText = new FormattedText((Text) XWT.findElementByName(viewControl, IMES3BB));
		TPES4BBCombo = (Combo) XWT.findElementByName(viewControl, TPES4BB);
		IMES4BBText = new FormattedText((Text) XWT.findElementByName(viewControl, IMES4BB));
		TPES5BBCombo = (Combo) XWT.findElementByName(viewControl, TPES5BB);
		IMES5BBText = new FormattedText((Text) XWT.findElementByName(viewControl, IMES5BB));
		TPES6BBCombo = (Combo) XWT.findElementByName(viewControl, TPES6BB);
		IMES6BBText = new FormattedText((Text) XWT.findElementByName(viewControl, IMES6BB));
		TPES7BBCombo = (Combo) XWT.findElementByName(viewControl, TPES7BB);
		IMES7BBText = new FormattedText((Text) XWT.findElementByName(viewControl, IMES7BB));
		// CLSOBB is looked up between the TPES/IMES group and the plafond group, the same order in
		// which the fields are declared.
		CLSOBBCombo = (Combo) XWT.findElementByName(viewControl, CLSOBB);
		TPE2BBCombo = (Combo) XWT.findElementByName(viewControl, TPE2BB);
		IME2BBText = new FormattedText((Text) XWT.findElementByName(viewControl, IME2BB));
		TPE22BBCombo = (Combo) XWT.findElementByName(viewControl, TPE22BB);
		IME22BBText = new FormattedText((Text) XWT.findElementByName(viewControl, IME22BB));
		TPE23BBCombo = (Combo) XWT.findElementByName(viewControl, TPE23BB);
		IME23BBText = new FormattedText((Text) XWT.findElementByName(viewControl, IME23BB));
		TPE24BBCombo = (Combo) XWT.findElementByName(viewControl, TPE24BB);
		IME24BBText = new FormattedText((Text) XWT.findElementByName(viewControl, IME24BB));
		TPE25BBCombo = (Combo) XWT.findElementByName(viewControl, TPE25BB);
		IME25BBText = new FormattedText((Text) XWT.findElementByName(viewControl, IME25BB));
		TPE26BBCombo = (Combo) XWT.findElementByName(viewControl, TPE26BB);
		IME26BBText = new FormattedText((Text) XWT.findElementByName(viewControl, IME26BB));
		TPE27BBCombo = (Combo) XWT.findElementByName(viewControl, TPE27BB);
		IME27BBText = new FormattedText((Text) XWT.findElementByName(viewControl, IME27BB));
		CLS2BBCombo = (Combo) XWT.findElementByName(viewControl, CLS2BB);
		// Rows 01 to 06 are looked up column by column in field order, each row ending with its BE
		// button.
		AL01BBText = new FormattedText((Text) XWT.findElementByName(viewControl, AL01BB));
		IM01BBText = new FormattedText((Text) XWT.findElementByName(viewControl, IM01BB));
		IS01BBText = new FormattedText((Text) XWT.findElementByName(viewControl, IS01BB));
		AR01BBText = new FormattedText((Text) XWT.findElementByName(viewControl, AR01BB));
		IR01BBText = new FormattedText((Text) XWT.findElementByName(viewControl, IR01BB));
		CO01BBText = new FormattedText((Text) XWT.findElementByName(viewControl, CO01BB));
		IA01BBText = new FormattedText((Text) XWT.findElementByName(viewControl, IA01BB));
		BE01BBButton = (Button) XWT.findElementByName(viewControl, BE01BB);
		AL02BBText = new FormattedText((Text) XWT.findElementByName(viewControl, AL02BB));
		IM02BBText = new FormattedText((Text) XWT.findElementByName(viewControl, IM02BB));
		IS02BBText = new FormattedText((Text) XWT.findElementByName(viewControl, IS02BB));
		AR02BBText = new FormattedText((Text) XWT.findElementByName(viewControl, AR02BB));
		IR02BBText = new FormattedText((Text) XWT.findElementByName(viewControl, IR02BB));
		CO02BBText = new FormattedText((Text) XWT.findElementByName(viewControl, CO02BB));
		IA02BBText = new FormattedText((Text) XWT.findElementByName(viewControl, IA02BB));
		BE02BBButton = (Button) XWT.findElementByName(viewControl, BE02BB);
		AL03BBText = new FormattedText((Text) XWT.findElementByName(viewControl, AL03BB));
		IM03BBText = new FormattedText((Text) XWT.findElementByName(viewControl, IM03BB));
		IS03BBText = new FormattedText((Text) XWT.findElementByName(viewControl, IS03BB));
		AR03BBText = new FormattedText((Text) XWT.findElementByName(viewControl, AR03BB));
		IR03BBText = new FormattedText((Text) XWT.findElementByName(viewControl, IR03BB));
		CO03BBText = new FormattedText((Text) XWT.findElementByName(viewControl, CO03BB));
		IA03BBText = new FormattedText((Text) XWT.findElementByName(viewControl, IA03BB));
		BE03BBButton = (Button) XWT.findElementByName(viewControl, BE03BB);
		AL04BBText = new FormattedText((Text) XWT.findElementByName(viewControl, AL04BB));
		IM04BBText = new FormattedText((Text) XWT.findElementByName(viewControl, IM04BB));
		IS04BBText = new FormattedText((Text) XWT.findElementByName(viewControl, IS04BB));
		AR04BBText = new FormattedText((Text) XWT.findElementByName(viewControl, AR04BB));
		IR04BBText = new FormattedText((Text) XWT.findElementByName(viewControl, IR04BB));
		CO04BBText = new FormattedText((Text) XWT.findElementByName(viewControl, CO04BB));
		IA04BBText = new FormattedText((Text) XWT.findElementByName(viewControl, IA04BB));
		BE04BBButton = (Button) XWT.findElementByName(viewControl, BE04BB);
		AL05BBText = new FormattedText((Text) XWT.findElementByName(viewControl, AL05BB));
		IM05BBText = new FormattedText((Text) XWT.findElementByName(viewControl, IM05BB));
		IS05BBText = new FormattedText((Text) XWT.findElementByName(viewControl, IS05BB));
		AR05BBText = new FormattedText((Text) XWT.findElementByName(viewControl, AR05BB));
		IR05BBText = new FormattedText((Text) XWT.findElementByName(viewControl, IR05BB));
		CO05BBText = new FormattedText((Text) XWT.findElementByName(viewControl, CO05BB));
		IA05BBText = new FormattedText((Text) XWT.findElementByName(viewControl, IA05BB));
		BE05BBButton = (Button) XWT.findElementByName(viewControl, BE05BB);
		AL06BBText = new FormattedText((Text) XWT.findElementByName(viewControl, AL06BB));
		IM06BBText = new FormattedText((Text) XWT.findElementByName(viewControl, IM06BB));
		IS06BBText = new FormattedText((Text) XWT.findElementByName(viewControl, IS06BB));
		AR06BBText = new FormattedText((Text) XWT.findElementByName(viewControl, AR06BB));
		IR06BBText = new FormattedText((Text) XWT.findElementByName(viewControl, IR06BB));
		CO06BBText = new FormattedText((Text) XWT.findElementByName(viewControl, CO06BB));
		IA06BBText = new FormattedText((Text) XWT.findElementByName(viewControl, IA06BB));
		BE06BBButton = (Button) XWT.findElementByName(viewControl, BE06BB);
		// The INS, AS/IS/SS and SNS lookups follow, all wrapped in FormattedText.
		INS1BBText = new FormattedText((Text) XWT.findElementByName(viewControl, INS1BB));
		INS2BBText = new FormattedText((Text) XWT.findElementByName(viewControl, INS2BB));
		AS21BBText = new FormattedText((Text) XWT.findElementByName(viewControl, AS21BB));
		IS21BBText = new FormattedText((Text) XWT.findElementByName(viewControl, IS21BB));
		SS21BBText = new FormattedText((Text) XWT.findElementByName(viewControl, SS21BB));
		AS22BBText = new FormattedText((Text) XWT.findElementByName(viewControl, AS22BB));
		IS22BBText = new FormattedText((Text) XWT.findElementByName(viewControl, IS22BB));
		SS22BBText = new FormattedText((Text) XWT.findElementByName(viewControl, SS22BB));
		AS23BBText = new FormattedText((Text) XWT.findElementByName(viewControl, AS23BB));
		IS23BBText = new FormattedText((Text) XWT.findElementByName(viewControl, IS23BB));
		SS23BBText = new FormattedText((Text) XWT.findElementByName(viewControl, SS23BB));
		AS24BBText = new FormattedText((Text) XWT.findElementByName(viewControl, AS24BB));
		IS24BBText = new FormattedText((Text) XWT.findElementByName(viewControl, IS24BB));
		SS24BBText = new FormattedText((Text) XWT.findElementByName(viewControl, SS24BB));
		AS25BBText = new FormattedText((Text) XWT.findElementByName(viewControl, AS25BB));
		IS25BBText = new FormattedText((Text) XWT.findElementByName(viewControl, IS25BB));
		SS25BBText = new FormattedText((Text) XWT.findElementByName(viewControl, SS25BB));
		AS26BBText = new FormattedText((Text) XWT.findElementByName(viewControl, AS26BB));
		IS26BBText = new FormattedText((Text) XWT.findElementByName(viewControl, IS26BB));
		SS26BBText = new FormattedText((Text) XWT.findElementByName(viewControl, SS26BB));
		SNS1BBText = new FormattedText((Text) XWT.findElementByName(viewControl, SNS1BB));
		SNS2BBText = new FormattedText((Text) XWT.findElementByName(viewControl, SNS2BB));
		// J rows: five wrapped amounts, then the BJ button, six times.
		AJ01BBText = new FormattedText((Text) XWT.findElementByName(viewControl, AJ01BB));
		IJ01BBText = new FormattedText((Text) XWT.findElementByName(viewControl, IJ01BB));
		SJ01BBText = new FormattedText((Text) XWT.findElementByName(viewControl, SJ01BB));
		RJ01BBText = new FormattedText((Text) XWT.findElementByName(viewControl, RJ01BB));
		EJ01BBText = new FormattedText((Text) XWT.findElementByName(viewControl, EJ01BB));
		BJ01BBButton = (Button) XWT.findElementByName(viewControl, BJ01BB);
		AJ02BBText = new FormattedText((Text) XWT.findElementByName(viewControl, AJ02BB));
		IJ02BBText = new FormattedText((Text) XWT.findElementByName(viewControl, IJ02BB));
		SJ02BBText = new FormattedText((Text) XWT.findElementByName(viewControl, SJ02BB));
		RJ02BBText = new FormattedText((Text) XWT.findElementByName(viewControl, RJ02BB));
		EJ02BBText = new FormattedText((Text) XWT.findElementByName(viewControl, EJ02BB));
		BJ02BBButton = (Button) XWT.findElementByName(viewControl, BJ02BB);
		AJ03BBText = new FormattedText((Text) XWT.findElementByName(viewControl, AJ03BB));
		IJ03BBText = new FormattedText((Text) XWT.findElementByName(viewControl, IJ03BB));
		SJ03BBText = new FormattedText((Text) XWT.findElementByName(viewControl, SJ03BB));
		RJ03BBText = new FormattedText((Text) XWT.findElementByName(viewControl, RJ03BB));
		EJ03BBText = new FormattedText((Text) XWT.findElementByName(viewControl, EJ03BB));
		BJ03BBButton = (Button) XWT.findElementByName(viewControl, BJ03BB);
		AJ04BBText = new FormattedText((Text) XWT.findElementByName(viewControl, AJ04BB));
		IJ04BBText = new FormattedText((Text) XWT.findElementByName(viewControl, IJ04BB));
		SJ04BBText = new FormattedText((Text) XWT.findElementByName(viewControl, SJ04BB));
		RJ04BBText = new FormattedText((Text) XWT.findElementByName(viewControl, RJ04BB));
		EJ04BBText = new FormattedText((Text) XWT.findElementByName(viewControl, EJ04BB));
		BJ04BBButton = (Button) XWT.findElementByName(viewControl, BJ04BB);
		AJ05BBText = new FormattedText((Text) XWT.findElementByName(viewControl, AJ05BB));
		IJ05BBText = new FormattedText((Text) XWT.findElementByName(viewControl, IJ05BB));
		SJ05BBText = new FormattedText((Text) XWT.findElementByName(viewControl, SJ05BB));
		RJ05BBText = new FormattedText((Text) XWT.findElementByName(viewControl, RJ05BB));
		EJ05BBText = new FormattedText((Text) XWT.findElementByName(viewControl, EJ05BB));
		BJ05BBButton = (Button) XWT.findElementByName(viewControl, BJ05BB);
		AJ06BBText = new FormattedText((Text) XWT.findElementByName(viewControl, AJ06BB));
		IJ06BBText = new FormattedText((Text) XWT.findElementByName(viewControl, IJ06BB));
		SJ06BBText = new FormattedText((Text) XWT.findElementByName(viewControl, SJ06BB));
		RJ06BBText = new FormattedText((Text) XWT.findElementByName(viewControl, RJ06BB));
		EJ06BBText = new FormattedText((Text) XWT.findElementByName(viewControl, EJ06BB));
		BJ06BBButton = (Button) XWT.findElementByName(viewControl, BJ06BB);
		// SI and CA alternate for numbers 01 to 15, and only the SI element is wrapped.
		SI01BBText = new FormattedText((Text) XWT.findElementByName(viewControl, SI01BB));
		CA01BBText = (Text) XWT.findElementByName(viewControl, CA01BB);
		SI02BBText = new FormattedText((Text) XWT.findElementByName(viewControl, SI02BB));
		CA02BBText = (Text) XWT.findElementByName(viewControl, CA02BB);
		SI03BBText = new FormattedText((Text) XWT.findElementByName(viewControl, SI03BB));
		CA03BBText = (Text) XWT.findElementByName(viewControl, CA03BB);
		SI04BBText = new FormattedText((Text) XWT.findElementByName(viewControl, SI04BB));
		CA04BBText = (Text) XWT.findElementByName(viewControl, CA04BB);
		SI05BBText = new FormattedText((Text) XWT.findElementByName(viewControl, SI05BB));
		CA05BBText = (Text) XWT.findElementByName(viewControl, CA05BB);
		SI06BBText = new FormattedText((Text) XWT.findElementByName(viewControl, SI06BB));
		CA06BBText = (Text) XWT.findElementByName(viewControl, CA06BB);
		SI07BBText = new FormattedText((Text) XWT.findElementByName(viewControl, SI07BB));
		CA07BBText = (Text) XWT.findElementByName(viewControl, CA07BB);
		SI08BBText = new FormattedText((Text) XWT.findElementByName(viewControl, SI08BB));
		CA08BBText = (Text) XWT.findElementByName(viewControl, CA08BB);
		SI09BBText = new FormattedText((Text) XWT.findElementByName(viewControl, SI09BB));
		CA09BBText = (Text) XWT.findElementByName(viewControl, CA09BB);
		SI10BBText = new FormattedText((Text) XWT.findElementByName(viewControl, SI10BB));
		CA10BBText = (Text) XWT.findElementByName(viewControl, CA10BB);
		SI11BBText = new FormattedText((Text) XWT.findElementByName(viewControl, SI11BB));
		CA11BBText = (Text) XWT.findElementByName(viewControl, CA11BB);
		SI12BBText = new FormattedText((Text) XWT.findElementByName(viewControl, SI12BB));
		CA12BBText = (Text) XWT.findElementByName(viewControl, CA12BB);
		SI13BBText = new FormattedText((Text) XWT.findElementByName(viewControl, SI13BB));
		CA13BBText = (Text) XWT.findElementByName(viewControl, CA13BB);
		SI14BBText = new FormattedText((Text) XWT.findElementByName(viewControl, SI14BB));
		CA14BBText = (Text) XWT.findElementByName(viewControl, CA14BB);
		SI15BBText = new FormattedText((Text) XWT.findElementByName(viewControl, SI15BB));
		CA15BBText = (Text) XWT.findElementByName(viewControl, CA15BB);
	}

	/**
	 * Swaps the named widget for a DateChooserCombo in the same parent, position and layout data.
	 * Returns null and changes nothing when no widget has that name.
	 */
	private DateChooserCombo replaceDateTimeWithDateChooser(Control viewControl, String widgetName) {
	    // The cast accepts any Control, so whatever the layout carries under the name is replaced,
	    // not only a date widget.
	    Control oldDateTime = (Control) XWT.findElementByName(viewControl, widgetName);
	    if (oldDateTime == null) {
	        return null;
	    }

	    // Parent and layout data are read before dispose, because SWT throws when a disposed
	    // widget is queried.
	    Composite parent = oldDateTime.getParent();
	    Object layoutData = oldDateTime.getLayoutData();

	    // ricorda contesto per ripristinare l'ordine visivo
	    Control[] siblings = parent.getChildren();
	    // The following sibling is captured before dispose. Once disposed, the old widget drops
	    // out of getChildren and its index can no longer be found. It stays null when the old
	    // widget was last, and the new combo is then left at the end.
	    Control nextSibling = null;
	    // Identity comparison finds this exact widget, and the break stops at its position.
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
	            // The shared calendar image of the registry.
	            return Images.get("icons/calendar.png");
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
	    // setTime converts the instant with the default time zone. For example, 31 December 1999
	    // gives 1999*10000 + 12*100 + 31 = 19991231.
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
		// Both checks come first, so neither the UIUtils conversion nor the Calendar step ever
		// sees a null.
		if(dateChooser == null || dbDateValue == null)
			return;

		// Only the first three entries are used, as year, month and day in that order.
		Integer[]  in =  UIUtils.fromObjectDateToBigDecimalDate(dbDateValue);
		
		// For example, in = {2021, 2, 5} gives 5 March 2021, because month 2 is March for
		// Calendar.set; a 3 in that slot would give April.
		Calendar c = Calendar.getInstance();
	    // Calendar.set takes a zero-based month, so in[1] is passed straight through as that
	    // index. Hour, minute and second keep the current time of day from getInstance.
	    c.set(in[0].intValue(), in[1].intValue(), in[2].intValue());
	    
	    // getTime turns the calendar into a Date carrying the current clock time in the default
	    // time zone.
	    java.util.Date dateToBeSet = c.getTime();
	    
	    // The combo receives a Date carrying today's time of day, not midnight.
	    dateChooser.setValue(dateToBeSet);
	}

	/**
	 * Wraps the value in single quotes and doubles any embedded quote, so a'b becomes 'a''b'. A
	 * null value becomes the text 'null', not SQL NULL.
	 */
	private static String quoteSqlLiteral(String value) {
		// Used only by SaveAction to build the extra filter for the check; dbToVideoExchange
		// doubles quotes the same way inline.
		return "'" + String.valueOf(value).replace("'", "''") + "'";
	}

	
	/**
	 * After this reset valTPGIBB is null, so dbToVideoExchange skips its query and a following
	 * loadData shows the defaults without touching the status or type fields.
	 */
	protected void setValLoadData(
			){
		// Only year, month, progressive and type are reset; every other field becomes null, unlike
		// the field initializers.
		setValLoadData(BigDecimal.ZERO, BigDecimal.ZERO, "", BigDecimal.ZERO, null, null, null, null, null, null, null);
	}
	/**
	 * Stores the eleven context values as given, with no null check and no reload, so loadData
	 * must run afterwards to show the new record. The first seven are the key, valMANUBB feeds
	 * persist, and valEMRCBB, valDESGBB and valSTATBB steer loadData.
	 */
	protected void setValLoadData(BigDecimal anno,
			BigDecimal mese,
			String tpiv,
			BigDecimal prog,
			String tpgi,
			String aapr,
			BigDecimal nonp,
			String manu,
			String emrc,
			String desg,
			String statbb){
		valANNOBB = anno;
		valMESEBB = mese;
		valTPIVBB = tpiv;
		valPROGBB = prog;
		valTPGIBB = tpgi;
		valAAPRBB = aapr;
		valNONPBB = nonp;
		valMANUBB = manu;
		valEMRCBB = emrc;
		valDESGBB = desg;
		valSTATBB = statbb;

	}

	
	/**
	 * Toolbar save: copies the form into updatedValueMap, writes it with persist, runs the sending
	 * check and reloads, all while a progress dialog is open.
	 */
	private class SaveAction extends Action {
		public SaveAction() {
			super();
			this.setText(Messages.salva);
			this.setToolTipText(Messages.salva);
			// Uses the workbench's shared save image, so the action looks like the standard save
			// button.
			this.setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(org.eclipse.ui.ISharedImages.IMG_ETOOL_SAVE_EDIT));
		}
		
		public void run() {
			// Display.getCurrent is non-null here because toolbar actions run on the SWT UI
			// thread; its active shell becomes the dialog's parent.
			TranslateProgressMonitorDialog monitor = new TranslateProgressMonitorDialog(Display.getCurrent().getActiveShell());
			// The dialog is opened and closed but receives no progress, so it only shows that work
			// is going on.
			monitor.open();
			try {
			// When the check fails, nothing is saved or reloaded and the dialog just closes.
			if(checkData()) {
			// The widgets are copied before persist because persist and its isDirty test read only
			// updatedValueMap, never the widgets.
			videoToDbExchange();
			// A failed update returns at once and the finally still closes the dialog. The check,
			// the clear and the reload are skipped, so the user's entries stay both on screen and
			// in the map.
			if (!persist()) {
				return;
			}
			
			// extra filter restricting the check to the saved, non-cancelled record
			String whereAgg="" ;
			// Worked example: valTPGIBB "G", valAAPRBB "X" and valNONPBB 7 build " AND TPGIBB =
			// 'G' AND AAPRBB = 'X' AND NONPBB = 7 AND ANNUBB = 0 ".
			whereAgg += " AND TPGIBB = "+quoteSqlLiteral(valTPGIBB);
			whereAgg += " AND AAPRBB = "+quoteSqlLiteral(valAAPRBB);
			// NONPBB is numeric, so it is appended without quotes.
			whereAgg += " AND NONPBB = "+valNONPBB.toString();
			whereAgg += " AND ANNUBB = "+0+" ";
			
			// The check runs only after a successful UPDATE, so it sees the saved row. valMESEBB
			// fills both the second and the third argument.
			CheckSendingVatData.check(
					valANNOBB.toString(), valMESEBB.toString(), valMESEBB.toString(), valTPIVBB, valPROGBB.toString()
					,whereAgg,
					false);
		
			// Pending edits are dropped only after a save; the reload action keeps them.
			updatedValueMap.clear();
			// loadData rebuilds originalValueMap from the saved row, so the next isDirty test
			// compares against what was just written.
			loadData();
			
			// findView returns null when the transmission view is not open on the active page, so
			// there is nothing to refresh then.
			IViewPart view = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView("it.smi.adex.v.ImmediateSendingVatDataTransmission");
			if(view != null) {
				// The part found under that id is cast to ImmediateSendingVatDataTransmissionView
				// and asked to reload through ricarica.
				ImmediateSendingVatDataTransmissionView w = (ImmediateSendingVatDataTransmissionView)view;
				w.ricarica();
			}
			}
			} finally {
			// The finally closes the dialog on every path, including the early return after a
			// failed persist and any runtime exception thrown inside.
			monitor.close();
			}
		}
		
	}
	
	/**
	 * Toolbar action that reads the current key's row again and repaints the form.
	 */
	private class ReloadAction extends Action {
		public ReloadAction() {
			super();
			this.setText(Messages.ricarica);
			this.setToolTipText(Messages.ricarica);
			// The refresh icon comes from the application's own image registry, unlike Save's
			// shared workbench image.
			this.setImageDescriptor(Images.getDescriptor("icons/arrow_refresh.png"));
		}
		
		public void run() {
			// Widgets are overwritten from the database without first being copied into
			// updatedValueMap, so anything typed since the last save disappears from the screen.
			loadData();
		}
		
	}
	
	/**
	 * Fills the form from the current record and sets which controls are editable. It returns
	 * false when there is no record, after loadDefault. It also returns false when a required
	 * value in originalValueMap is null. It returns true only after every widget has been filled.
	 * The order matters: first enable everything, then narrow by status or by the valEMRCBB type,
	 * then rebuild the combo item lists, then select the stored values.
	 */
	protected boolean loadData()
	{			
		// Stays false unless dbToVideoExchange finds and reads a row.
		boolean haveRecord = false;
		
		//Retrieve record
		haveRecord = dbToVideoExchange();

// These tooltip texts start empty and are assigned only in the DTE and DTR cases. Any other path
// reaches the shared setToolTipText calls below with empty text, which clears the tooltips.
String tooltipOperazione = "";
String tooltipPeriodoDetrazione = "";
String tooltipTipoEsenzione = "";
String tooltipTipoFattura = "";

		// With no record the defaults are shown, and the return stops here before any control is
		// enabled.
		if(!haveRecord)
		{
			// loadDefault resets contents only; enabled states, toolbar actions and tooltips keep
			// whatever the previous load left.
			loadDefault();
			return haveRecord;
		}

		// Start from a fully editable form. The status lock and the DTE/DTR cases below then only
		// switch off, or back on, their own subsets. Without this step a record loaded after a
		// locked one would stay read-only.
		save.setEnabled(true);
		// Reload is switched back on here because the locked branch below turns it off.
		reload.setEnabled(true);
		NIEMBBText.setEnabled(true);
		CIEMBBText.setEnabled(true);
		TPEMBBText.setEnabled(true);
		IDEMBBText.setEnabled(true);
		DENCBBText.setEnabled(true);
		NIRLBBText.setEnabled(true);
		NICOBBText.setEnabled(true);
		CICOBBText.setEnabled(true);
		TPCOBBText.setEnabled(true);
		IDCOBBText.setEnabled(true);
		NRREBBText.setEnabled(true);
		NIFRBBText.setEnabled(true);			

		// The DTRG/IVDT/DTSU/ESDT/PRDT group starts enabled; DTE then closes it and DTR reopens
		// it.
		DTRGBBDatetime.setEnabled(true);
		// FormattedText is not itself a Control, so it is enabled through getControl(). Text,
		// Combo, Button and DateChooserCombo are enabled directly.
		IVDTBBText.getControl().setEnabled(true);
		DTSUBBButton.setEnabled(true);
		ESDTBBText.getControl().setEnabled(true);
		PRDTBBCombo.setEnabled(true);
	
		// Among the fields from SERI to SEID, only the five flags EMTR, DDES, CUPO, FATE and SEID
		// are touched by the type switch; FASI, DIIN and MACR keep this common state for both
		// types.
		SERIBBText.setEnabled(true);
		SERFBBText.setEnabled(true);
		DTFTBBDatetime.setEnabled(true);
		TPFTBBCombo.setEnabled(true);
		TPRTBBCombo.setEnabled(true);
		IMPRBBText.getControl().setEnabled(true);
		IMSRBBText.getControl().setEnabled(true);
		RCRTBBText.getControl().setEnabled(true);
		DTOPBBDatetime.setEnabled(true);
		TPO1BBCombo.setEnabled(true);
		TPO2BBCombo.setEnabled(true);
		TPO3BBCombo.setEnabled(true);
		DSUPBBText.setEnabled(true);
		NRAFBBText.setEnabled(true);
		IMPOBBText.getControl().setEnabled(true);
		IMFTBBText.getControl().setEnabled(true);
		IMSIBBText.getControl().setEnabled(true);
		EMTRBBButton.setEnabled(true);
		DDESBBButton.setEnabled(true);
		CUPOBBButton.setEnabled(true);
		REEXBBText.setEnabled(true);
		FASIBBButton.setEnabled(true);
		DIINBBButton.setEnabled(true);
		MACRBBButton.setEnabled(true);
		FATEBBButton.setEnabled(true);
		SEIDBBButton.setEnabled(true);
		// Exemption types and amounts start enabled; DTR and the locked state close them, and DTE
		// leaves them open.
		TPESBBCombo.setEnabled(true);
		TPES2BBCombo.setEnabled(true);
		TPES3BBCombo.setEnabled(true);
		TPES4BBCombo.setEnabled(true);
		TPES5BBCombo.setEnabled(true);
		TPES6BBCombo.setEnabled(true);
		TPES7BBCombo.setEnabled(true);
		IMESBBText.getControl().setEnabled(true);
		IMES2BBText.getControl().setEnabled(true);
		IMES3BBText.getControl().setEnabled(true);
		IMES4BBText.getControl().setEnabled(true);
		IMES5BBText.getControl().setEnabled(true);
		IMES6BBText.getControl().setEnabled(true);
		IMES7BBText.getControl().setEnabled(true);
		CLSOBBCombo.setEnabled(true);
		INS1BBText.getControl().setEnabled(true);
		INS2BBText.getControl().setEnabled(true);
		
		// Rows 01 to 06 are enabled in two passes: AL, IM, IS and AR here, then CO, IA, IR and BE
		// further down. Together they cover every widget of the six rows.
		AL01BBText.getControl().setEnabled(true); 
		IM01BBText.getControl().setEnabled(true);  
		IS01BBText.getControl().setEnabled(true); 
		AR01BBText.getControl().setEnabled(true); 
		
		AL02BBText.getControl().setEnabled(true); 
		IM02BBText.getControl().setEnabled(true);  
		IS02BBText.getControl().setEnabled(true); 
		AR02BBText.getControl().setEnabled(true); 
		
		AL03BBText.getControl().setEnabled(true); 
		IM03BBText.getControl().setEnabled(true);  
		IS03BBText.getControl().setEnabled(true); 
		AR03BBText.getControl().setEnabled(true); 

		AL04BBText.getControl().setEnabled(true); 
		IM04BBText.getControl().setEnabled(true);  
		IS04BBText.getControl().setEnabled(true); 
		AR04BBText.getControl().setEnabled(true); 
		
		AL05BBText.getControl().setEnabled(true); 
		IM05BBText.getControl().setEnabled(true);  
		IS05BBText.getControl().setEnabled(true); 
		AR05BBText.getControl().setEnabled(true); 
		
		AL06BBText.getControl().setEnabled(true); 
		IM06BBText.getControl().setEnabled(true);  
		IS06BBText.getControl().setEnabled(true); 
		AR06BBText.getControl().setEnabled(true); 
		// CO and IA are the row columns that DTE closes and DTR reopens.
		CO01BBText.getControl().setEnabled(true); 
		IA01BBText.getControl().setEnabled(true); 
		CO02BBText.getControl().setEnabled(true); 
		IA02BBText.getControl().setEnabled(true); 
		CO03BBText.getControl().setEnabled(true); 
		IA03BBText.getControl().setEnabled(true); 
		CO04BBText.getControl().setEnabled(true); 
		IA04BBText.getControl().setEnabled(true); 
		CO05BBText.getControl().setEnabled(true); 
		IA05BBText.getControl().setEnabled(true); 
		CO06BBText.getControl().setEnabled(true); 
		IA06BBText.getControl().setEnabled(true); 
		IR01BBText.getControl().setEnabled(true); 
		IR02BBText.getControl().setEnabled(true); 
		IR03BBText.getControl().setEnabled(true); 
		IR04BBText.getControl().setEnabled(true); 
		IR05BBText.getControl().setEnabled(true); 
		IR06BBText.getControl().setEnabled(true); 
		// BE buttons follow the same DTE/DTR rule as CO and IA.
		BE01BBButton.setEnabled(true); 
		BE02BBButton.setEnabled(true); 
		BE03BBButton.setEnabled(true); 
		BE04BBButton.setEnabled(true); 
		BE05BBButton.setEnabled(true); 
		BE06BBButton.setEnabled(true); 	

		//Plafond components
		TPE2BBCombo.setEnabled(true);
		TPE22BBCombo.setEnabled(true);
		TPE23BBCombo.setEnabled(true);
		TPE24BBCombo.setEnabled(true);
		TPE25BBCombo.setEnabled(true);
		TPE26BBCombo.setEnabled(true);
		TPE27BBCombo.setEnabled(true);
		IME2BBText.getControl().setEnabled(true);
		IME22BBText.getControl().setEnabled(true);
		IME23BBText.getControl().setEnabled(true);
		IME24BBText.getControl().setEnabled(true);
		IME25BBText.getControl().setEnabled(true);
		IME26BBText.getControl().setEnabled(true);
		IME27BBText.getControl().setEnabled(true);
		CLS2BBCombo.setEnabled(true);
		// SNS, the AS/IS/SS rows and the plafond combos start enabled, and stay editable only for
		// DTE with valDESGBB "DO" or for a type that is neither DTE nor DTR.
		SNS1BBText.getControl().setEnabled(true);
		SNS2BBText.getControl().setEnabled(true);
		AS21BBText.getControl().setEnabled(true); 
		IS21BBText.getControl().setEnabled(true); 	
		SS21BBText.getControl().setEnabled(true);
		AS22BBText.getControl().setEnabled(true); 
		IS22BBText.getControl().setEnabled(true); 	
		SS22BBText.getControl().setEnabled(true);
		AS23BBText.getControl().setEnabled(true); 
		IS23BBText.getControl().setEnabled(true); 	
		SS23BBText.getControl().setEnabled(true);
		AS24BBText.getControl().setEnabled(true); 
		IS24BBText.getControl().setEnabled(true); 	
		SS24BBText.getControl().setEnabled(true);
		AS25BBText.getControl().setEnabled(true); 
		IS25BBText.getControl().setEnabled(true); 	
		SS25BBText.getControl().setEnabled(true);
		AS26BBText.getControl().setEnabled(true); 
		IS26BBText.getControl().setEnabled(true); 	
		SS26BBText.getControl().setEnabled(true);

		// J rows start enabled; DTE closes them and DTR keeps them open.
		AJ01BBText.getControl().setEnabled(true); 
		IJ01BBText.getControl().setEnabled(true); 
		SJ01BBText.getControl().setEnabled(true); 
		RJ01BBText.getControl().setEnabled(true); 
		EJ01BBText.getControl().setEnabled(true); 
		BJ01BBButton.setEnabled(true); 
		
		AJ02BBText.getControl().setEnabled(true); 
		IJ02BBText.getControl().setEnabled(true); 
		SJ02BBText.getControl().setEnabled(true); 
		RJ02BBText.getControl().setEnabled(true); 
		EJ02BBText.getControl().setEnabled(true); 
		BJ02BBButton.setEnabled(true); 
		
		AJ03BBText.getControl().setEnabled(true); 
		IJ03BBText.getControl().setEnabled(true); 
		SJ03BBText.getControl().setEnabled(true); 
		RJ03BBText.getControl().setEnabled(true); 
		EJ03BBText.getControl().setEnabled(true); 
		BJ03BBButton.setEnabled(true); 	
		
		AJ04BBText.getControl().setEnabled(true); 
		IJ04BBText.getControl().setEnabled(true); 
		SJ04BBText.getControl().setEnabled(true); 
		RJ04BBText.getControl().setEnabled(true); 
		EJ04BBText.getControl().setEnabled(true); 
		BJ04BBButton.setEnabled(true); 	
		
		AJ05BBText.getControl().setEnabled(true); 
		IJ05BBText.getControl().setEnabled(true); 
		SJ05BBText.getControl().setEnabled(true); 
		RJ05BBText.getControl().setEnabled(true); 
		EJ05BBText.getControl().setEnabled(true); 
		BJ05BBButton.setEnabled(true); 	
		
		AJ06BBText.getControl().setEnabled(true); 
		IJ06BBText.getControl().setEnabled(true); 
		SJ06BBText.getControl().setEnabled(true); 
		RJ06BBText.getControl().setEnabled(true); 
		EJ06BBText.getControl().setEnabled(true); 
		BJ06BBButton.setEnabled(true); 	

		// SI/CA pairs start enabled; only DTR and the locked state close them.
		SI01BBText.getControl().setEnabled(true);
		CA01BBText.setEnabled(true);
		SI02BBText.getControl().setEnabled(true);
		CA02BBText.setEnabled(true);
		SI03BBText.getControl().setEnabled(true);
		CA03BBText.setEnabled(true);
		SI04BBText.getControl().setEnabled(true);
		CA04BBText.setEnabled(true);
		SI05BBText.getControl().setEnabled(true);
		CA05BBText.setEnabled(true);
		SI06BBText.getControl().setEnabled(true);
		CA06BBText.setEnabled(true);
		SI07BBText.getControl().setEnabled(true);
		CA07BBText.setEnabled(true);
		SI08BBText.getControl().setEnabled(true);
		CA08BBText.setEnabled(true);
		SI09BBText.getControl().setEnabled(true);
		CA09BBText.setEnabled(true);
		SI10BBText.getControl().setEnabled(true);
		CA10BBText.setEnabled(true);
		SI11BBText.getControl().setEnabled(true);
		CA11BBText.setEnabled(true);
		SI12BBText.getControl().setEnabled(true);
		CA12BBText.setEnabled(true);
		SI13BBText.getControl().setEnabled(true);
		CA13BBText.setEnabled(true);
		SI14BBText.getControl().setEnabled(true);
		CA14BBText.setEnabled(true);
		SI15BBText.getControl().setEnabled(true);
		CA15BBText.setEnabled(true);

		// equals is called on valSTATBB, so it must be non-null here. "I" or "C" lock the record;
		// any other status, including the empty string, goes to the type switch.
		if (valSTATBB.equals("I") || valSTATBB.equals ("C"))
		{
			//Step 0 - Blocco modifiche
			save.setEnabled(false);
			// Reload is disabled too, so from the toolbar a locked form can be neither saved nor
			// reread; only a call to loadData from outside the two actions changes it.
			reload.setEnabled(false);
			// The locked list mirrors the common enable list control by control, so a widget added
			// to one list must be added to the other as well.
			NIEMBBText.setEnabled(false);
			CIEMBBText.setEnabled(false);
			TPEMBBText.setEnabled(false);
			IDEMBBText.setEnabled(false);
			DENCBBText.setEnabled(false);
			NIRLBBText.setEnabled(false);
			NICOBBText.setEnabled(false);
			CICOBBText.setEnabled(false);
			TPCOBBText.setEnabled(false);
			IDCOBBText.setEnabled(false);
			NRREBBText.setEnabled(false);
			NIFRBBText.setEnabled(false);			

			// The locked branch rebuilds no combo item list, so the combos keep the items of the
			// last DTE or DTR load.
			DTRGBBDatetime.setEnabled(false);
			IVDTBBText.getControl().setEnabled(false);
			DTSUBBButton.setEnabled(false);
			ESDTBBText.getControl().setEnabled(false);
			PRDTBBCombo.setEnabled(false);

			SERIBBText.setEnabled(false);
			SERFBBText.setEnabled(false);
			DTFTBBDatetime.setEnabled(false);
			TPFTBBCombo.setEnabled(false);
			TPRTBBCombo.setEnabled(false);
			IMPRBBText.getControl().setEnabled(false);
			IMSRBBText.getControl().setEnabled(false);
			RCRTBBText.getControl().setEnabled(false);
			DTOPBBDatetime.setEnabled(false);
			TPO1BBCombo.setEnabled(false);
			TPO2BBCombo.setEnabled(false);
			TPO3BBCombo.setEnabled(false);
			DSUPBBText.setEnabled(false);
			NRAFBBText.setEnabled(false);
			IMPOBBText.getControl().setEnabled(false);
			IMFTBBText.getControl().setEnabled(false);
			IMSIBBText.getControl().setEnabled(false);
			// Flags, exemptions and their amounts are closed like everything else in this branch.
			EMTRBBButton.setEnabled(false);
			DDESBBButton.setEnabled(false);
			CUPOBBButton.setEnabled(false);
			REEXBBText.setEnabled(false);
			FASIBBButton.setEnabled(false);
			DIINBBButton.setEnabled(false);
			MACRBBButton.setEnabled(false);
			FATEBBButton.setEnabled(false);
			SEIDBBButton.setEnabled(false);
			TPESBBCombo.setEnabled(false);
			TPES2BBCombo.setEnabled(false);
			TPES3BBCombo.setEnabled(false);
			TPES4BBCombo.setEnabled(false);
			TPES5BBCombo.setEnabled(false);
			TPES6BBCombo.setEnabled(false);
			TPES7BBCombo.setEnabled(false);
			IMESBBText.getControl().setEnabled(false);
			IMES2BBText.getControl().setEnabled(false);
			IMES3BBText.getControl().setEnabled(false);
			IMES4BBText.getControl().setEnabled(false);
			IMES5BBText.getControl().setEnabled(false);
			IMES6BBText.getControl().setEnabled(false);
			IMES7BBText.getControl().setEnabled(false);
			CLSOBBCombo.setEnabled(false);	
			INS1BBText.getControl().setEnabled(false);
			INS2BBText.getControl().setEnabled(false);
			
			// Row columns AL, IM, IS and AR, then CO, IA, IR and BE, in the same two passes as the
			// enable step.
			AL01BBText.getControl().setEnabled(false); 
			IM01BBText.getControl().setEnabled(false);  
			IS01BBText.getControl().setEnabled(false); 
			AR01BBText.getControl().setEnabled(false); 
			
			AL02BBText.getControl().setEnabled(false); 
			IM02BBText.getControl().setEnabled(false);  
			IS02BBText.getControl().setEnabled(false); 
			AR02BBText.getControl().setEnabled(false); 
			
			AL03BBText.getControl().setEnabled(false); 
			IM03BBText.getControl().setEnabled(false);  
			IS03BBText.getControl().setEnabled(false); 
			AR03BBText.getControl().setEnabled(false); 

			AL04BBText.getControl().setEnabled(false); 
			IM04BBText.getControl().setEnabled(false);  
			IS04BBText.getControl().setEnabled(false); 
			AR04BBText.getControl().setEnabled(false); 
			
			AL05BBText.getControl().setEnabled(false); 
			IM05BBText.getControl().setEnabled(false);  
			IS05BBText.getControl().setEnabled(false); 
			AR05BBText.getControl().setEnabled(false); 
			
			AL06BBText.getControl().setEnabled(false); 
			IM06BBText.getControl().setEnabled(false);  
			IS06BBText.getControl().setEnabled(false); 
			AR06BBText.getControl().setEnabled(false); 
			CO01BBText.getControl().setEnabled(false); 
			IA01BBText.getControl().setEnabled(false); 
			CO02BBText.getControl().setEnabled(false); 
			IA02BBText.getControl().setEnabled(false); 
			CO03BBText.getControl().setEnabled(false); 
			IA03BBText.getControl().setEnabled(false); 
			CO04BBText.getControl().setEnabled(false); 
			IA04BBText.getControl().setEnabled(false); 
			CO05BBText.getControl().setEnabled(false); 
			IA05BBText.getControl().setEnabled(false); 
			CO06BBText.getControl().setEnabled(false); 
			IA06BBText.getControl().setEnabled(false); 
			IR01BBText.getControl().setEnabled(false); 
			IR02BBText.getControl().setEnabled(false); 
			IR03BBText.getControl().setEnabled(false); 
			IR04BBText.getControl().setEnabled(false); 
			IR05BBText.getControl().setEnabled(false); 
			IR06BBText.getControl().setEnabled(false); 
			BE01BBButton.setEnabled(false); 
			BE02BBButton.setEnabled(false); 
			BE03BBButton.setEnabled(false); 
			BE04BBButton.setEnabled(false); 
			BE05BBButton.setEnabled(false); 
			BE06BBButton.setEnabled(false); 

			// The plafond combos and amounts close here.
			TPE2BBCombo.setEnabled(false);
			TPE22BBCombo.setEnabled(false);
			TPE23BBCombo.setEnabled(false);
			TPE24BBCombo.setEnabled(false);
			TPE25BBCombo.setEnabled(false);
			TPE26BBCombo.setEnabled(false);
			TPE27BBCombo.setEnabled(false);
			IME2BBText.getControl().setEnabled(false);
			IME22BBText.getControl().setEnabled(false);
			IME23BBText.getControl().setEnabled(false);
			IME24BBText.getControl().setEnabled(false);
			IME25BBText.getControl().setEnabled(false);
			IME26BBText.getControl().setEnabled(false);
			IME27BBText.getControl().setEnabled(false);
			CLS2BBCombo.setEnabled(false);
			SNS1BBText.getControl().setEnabled(false);
			SNS2BBText.getControl().setEnabled(false);
			AS21BBText.getControl().setEnabled(false); 
			IS21BBText.getControl().setEnabled(false); 	
			SS21BBText.getControl().setEnabled(false);
			AS22BBText.getControl().setEnabled(false); 
			IS22BBText.getControl().setEnabled(false); 	
			SS22BBText.getControl().setEnabled(false);
			AS23BBText.getControl().setEnabled(false); 
			IS23BBText.getControl().setEnabled(false); 	
			SS23BBText.getControl().setEnabled(false);
			AS24BBText.getControl().setEnabled(false); 
			IS24BBText.getControl().setEnabled(false); 	
			SS24BBText.getControl().setEnabled(false);
			AS25BBText.getControl().setEnabled(false); 
			IS25BBText.getControl().setEnabled(false); 	
			SS25BBText.getControl().setEnabled(false);
			AS26BBText.getControl().setEnabled(false); 
			IS26BBText.getControl().setEnabled(false); 	
			SS26BBText.getControl().setEnabled(false);

			// J rows close here.
			AJ01BBText.getControl().setEnabled(false); 
			IJ01BBText.getControl().setEnabled(false); 
			SJ01BBText.getControl().setEnabled(false); 
			RJ01BBText.getControl().setEnabled(false); 
			EJ01BBText.getControl().setEnabled(false); 
			BJ01BBButton.setEnabled(false); 
			
			AJ02BBText.getControl().setEnabled(false); 
			IJ02BBText.getControl().setEnabled(false); 
			SJ02BBText.getControl().setEnabled(false); 
			RJ02BBText.getControl().setEnabled(false); 
			EJ02BBText.getControl().setEnabled(false); 
			BJ02BBButton.setEnabled(false); 
			
			AJ03BBText.getControl().setEnabled(false); 
			IJ03BBText.getControl().setEnabled(false); 
			SJ03BBText.getControl().setEnabled(false); 
			RJ03BBText.getControl().setEnabled(false); 
			EJ03BBText.getControl().setEnabled(false); 
			BJ03BBButton.setEnabled(false); 	
			
			AJ04BBText.getControl().setEnabled(false); 
			IJ04BBText.getControl().setEnabled(false); 
			SJ04BBText.getControl().setEnabled(false); 
			RJ04BBText.getControl().setEnabled(false); 
			EJ04BBText.getControl().setEnabled(false); 
			BJ04BBButton.setEnabled(false); 	
			
			AJ05BBText.getControl().setEnabled(false); 
			IJ05BBText.getControl().setEnabled(false); 
			SJ05BBText.getControl().setEnabled(false); 
			RJ05BBText.getControl().setEnabled(false); 
			EJ05BBText.getControl().setEnabled(false); 
			BJ05BBButton.setEnabled(false); 	
			
			AJ06BBText.getControl().setEnabled(false); 
			IJ06BBText.getControl().setEnabled(false); 
			SJ06BBText.getControl().setEnabled(false); 
			RJ06BBText.getControl().setEnabled(false); 
			EJ06BBText.getControl().setEnabled(false); 
			BJ06BBButton.setEnabled(false); 

			// The SI/CA pairs close last; after this every form control is read-only.
			SI01BBText.getControl().setEnabled(false);
			CA01BBText.setEnabled(false);
			SI02BBText.getControl().setEnabled(false);
			CA02BBText.setEnabled(false);
			SI03BBText.getControl().setEnabled(false);
			CA03BBText.setEnabled(false);
			SI04BBText.getControl().setEnabled(false);
			CA04BBText.setEnabled(false);
			SI05BBText.getControl().setEnabled(false);
			CA05BBText.setEnabled(false);
			SI06BBText.getControl().setEnabled(false);
			CA06BBText.setEnabled(false);
			SI07BBText.getControl().setEnabled(false);
			CA07BBText.setEnabled(false);
			SI08BBText.getControl().setEnabled(false);
			CA08BBText.setEnabled(false);
			SI09BBText.getControl().setEnabled(false);
			CA09BBText.setEnabled(false);
			SI10BBText.getControl().setEnabled(false);
			CA10BBText.setEnabled(false);
			SI11BBText.getControl().setEnabled(false);
			CA11BBText.setEnabled(false);
			SI12BBText.getControl().setEnabled(false);
			CA12BBText.setEnabled(false);
			SI13BBText.getControl().setEnabled(false);
			CA13BBText.setEnabled(false);
			SI14BBText.getControl().setEnabled(false);
			CA14BBText.setEnabled(false);
			SI15BBText.getControl().setEnabled(false);
			CA15BBText.setEnabled(false);			
		}
		else
		{
			// The switch on a String throws NullPointerException if valEMRCBB is null, so it must
			// be set whenever a record exists. Any value other than DTE or DTR falls through to
			// default. In that case everything enabled above stays enabled, the combo item lists
			// are left as they were, and the type and operation tooltips stay empty.
			switch(valEMRCBB)
			{
				// DTE path: the EMTR/DDES/CUPO/FATE/SEID flags become editable. The issuer fields
				// except NIEM become read-only, along with the DTRG/IVDT/DTSU/ESDT/PRDT summary
				// and the CO/IA/BE columns of rows 01-06, and the AS/IS/SS and AJ-BJ groups.
				case "DTE":
					//Step 0 - Abilitazione
					EMTRBBButton.setEnabled(true);
					// The five flags are switched on explicitly, although the common step already
					// did so; DTR is the case that turns them off.
					DDESBBButton.setEnabled(true);
					CUPOBBButton.setEnabled(true);
					FATEBBButton.setEnabled(true);
					SEIDBBButton.setEnabled(true);

					//Step 1 - Disabilitazione
					CIEMBBText.setEnabled(false);
					TPEMBBText.setEnabled(false);
					IDEMBBText.setEnabled(false);
					// DTRG through PRDT close here, and DTR reopens them.
					DTRGBBDatetime.setEnabled(false);
					IVDTBBText.getControl().setEnabled(false);
					DTSUBBButton.setEnabled(false);
					ESDTBBText.getControl().setEnabled(false);
					PRDTBBCombo.setEnabled(false);
					// CO, IA and BE close in all six rows, while AL, IM, IS, AR and IR stay
					// editable.
					CO01BBText.getControl().setEnabled(false);
					IA01BBText.getControl().setEnabled(false);
					BE01BBButton.setEnabled(false); 
					CO02BBText.getControl().setEnabled(false);
					IA02BBText.getControl().setEnabled(false);
					BE02BBButton.setEnabled(false); 
					CO03BBText.getControl().setEnabled(false);
					IA03BBText.getControl().setEnabled(false);
					BE03BBButton.setEnabled(false); 
					CO04BBText.getControl().setEnabled(false);
					IA04BBText.getControl().setEnabled(false);
					BE04BBButton.setEnabled(false); 
					CO05BBText.getControl().setEnabled(false);
					IA05BBText.getControl().setEnabled(false);
					BE05BBButton.setEnabled(false); 
					CO06BBText.getControl().setEnabled(false);
					IA06BBText.getControl().setEnabled(false);
					BE06BBButton.setEnabled(false); 
					
					// INS1 and INS2 are already enabled by the common step. They are set again
					// here because the DTR case turns them off.
					INS1BBText.getControl().setEnabled(true);
					INS2BBText.getControl().setEnabled(true);
					// The AS/IS/SS rows are closed here and reopened by the DO branch below, so
					// for DTE their final state depends only on valDESGBB.
					AS21BBText.getControl().setEnabled(false); 
					IS21BBText.getControl().setEnabled(false); 	
					SS21BBText.getControl().setEnabled(false);
					AS22BBText.getControl().setEnabled(false); 
					IS22BBText.getControl().setEnabled(false); 	
					SS22BBText.getControl().setEnabled(false);
					AS23BBText.getControl().setEnabled(false); 
					IS23BBText.getControl().setEnabled(false); 	
					SS23BBText.getControl().setEnabled(false);
					AS24BBText.getControl().setEnabled(false); 
					IS24BBText.getControl().setEnabled(false); 	
					SS24BBText.getControl().setEnabled(false);
					AS25BBText.getControl().setEnabled(false); 
					IS25BBText.getControl().setEnabled(false); 	
					SS25BBText.getControl().setEnabled(false);
					AS26BBText.getControl().setEnabled(false); 
					IS26BBText.getControl().setEnabled(false); 	
					SS26BBText.getControl().setEnabled(false);
					
					// J rows close for DTE.
					AJ01BBText.getControl().setEnabled(false); 
					IJ01BBText.getControl().setEnabled(false); 
					SJ01BBText.getControl().setEnabled(false); 
					RJ01BBText.getControl().setEnabled(false); 
					EJ01BBText.getControl().setEnabled(false); 
					BJ01BBButton.setEnabled(false); 
					
					AJ02BBText.getControl().setEnabled(false); 
					IJ02BBText.getControl().setEnabled(false); 
					SJ02BBText.getControl().setEnabled(false); 
					RJ02BBText.getControl().setEnabled(false); 
					EJ02BBText.getControl().setEnabled(false); 
					BJ02BBButton.setEnabled(false); 
					
					AJ03BBText.getControl().setEnabled(false); 
					IJ03BBText.getControl().setEnabled(false); 
					SJ03BBText.getControl().setEnabled(false); 
					RJ03BBText.getControl().setEnabled(false); 
					EJ03BBText.getControl().setEnabled(false); 
					BJ03BBButton.setEnabled(false); 	
					
					AJ04BBText.getControl().setEnabled(false); 
					IJ04BBText.getControl().setEnabled(false); 
					SJ04BBText.getControl().setEnabled(false); 
					RJ04BBText.getControl().setEnabled(false); 
					EJ04BBText.getControl().setEnabled(false); 
					BJ04BBButton.setEnabled(false); 	
					
					AJ05BBText.getControl().setEnabled(false); 
					IJ05BBText.getControl().setEnabled(false); 
					SJ05BBText.getControl().setEnabled(false); 
					RJ05BBText.getControl().setEnabled(false); 
					EJ05BBText.getControl().setEnabled(false); 
					BJ05BBButton.setEnabled(false); 	
					
					AJ06BBText.getControl().setEnabled(false); 
					IJ06BBText.getControl().setEnabled(false); 
					SJ06BBText.getControl().setEnabled(false); 
					RJ06BBText.getControl().setEnabled(false); 
					EJ06BBText.getControl().setEnabled(false); 
					BJ06BBButton.setEnabled(false); 	

					//Tipologia fattura								
					TPFTBBCombo.removeAll();
					// Remove all items before adding, so that repeated loads do not append
					// duplicates. The blank first entry sits at index 0, so a stored empty code
					// selects it through indexOf. DTE offers 10 items: the blank, F1-F4 and R1-R5.
					TPFTBBCombo.add("");
					// With the blank at index 0, F1 is index 1 and R5 index 9, so a stored "F1"
					// selects index 1.
					TPFTBBCombo.add("F1");
					TPFTBBCombo.add("F2");
					TPFTBBCombo.add("F3");
					TPFTBBCombo.add("F4");
					TPFTBBCombo.add("R1");
					TPFTBBCombo.add("R2");
					TPFTBBCombo.add("R3");
					TPFTBBCombo.add("R4");
					TPFTBBCombo.add("R5");
					
					//Tipologia operazione
					TPO1BBCombo.removeAll();
					// DTE operation codes run from 01 to 16 with no gaps, giving 17 items with the
					// blank. The three TPO combos carry the same list, and tooltipOperazione below
					// must describe the same codes.
					TPO1BBCombo.add("");
					// "01" lands at index 1 and "16" at index 16, so for DTE each code's index
					// equals its number.
					TPO1BBCombo.add("01");
					TPO1BBCombo.add("02");
					TPO1BBCombo.add("03");
					TPO1BBCombo.add("04");
					TPO1BBCombo.add("05");
					TPO1BBCombo.add("06");
					TPO1BBCombo.add("07");
					TPO1BBCombo.add("08");
					TPO1BBCombo.add("09");
					TPO1BBCombo.add("10");
					TPO1BBCombo.add("11");
					TPO1BBCombo.add("12");
					TPO1BBCombo.add("13");
					TPO1BBCombo.add("14");
					TPO1BBCombo.add("15");
					TPO1BBCombo.add("16");
					
					// TPO2 gets the same seventeen items as TPO1.
					TPO2BBCombo.removeAll();
					TPO2BBCombo.add("");
					TPO2BBCombo.add("01");
					TPO2BBCombo.add("02");
					TPO2BBCombo.add("03");
					TPO2BBCombo.add("04");
					TPO2BBCombo.add("05");
					TPO2BBCombo.add("06");
					TPO2BBCombo.add("07");
					TPO2BBCombo.add("08");
					TPO2BBCombo.add("09");
					TPO2BBCombo.add("10");
					TPO2BBCombo.add("11");
					TPO2BBCombo.add("12");
					TPO2BBCombo.add("13");
					TPO2BBCombo.add("14");
					TPO2BBCombo.add("15");
					TPO2BBCombo.add("16");

					// TPO3 gets them once more.
					TPO3BBCombo.removeAll();
					TPO3BBCombo.add("");
					TPO3BBCombo.add("01");
					TPO3BBCombo.add("02");
					TPO3BBCombo.add("03");
					TPO3BBCombo.add("04");
					TPO3BBCombo.add("05");
					TPO3BBCombo.add("06");
					TPO3BBCombo.add("07");
					TPO3BBCombo.add("08");
					TPO3BBCombo.add("09");
					TPO3BBCombo.add("10");
					TPO3BBCombo.add("11");
					TPO3BBCombo.add("12");
					TPO3BBCombo.add("13");
					TPO3BBCombo.add("14");
					TPO3BBCombo.add("15");
					TPO3BBCombo.add("16");
					
					// The operation tooltip lists the same sixteen codes the combos just received,
					// one line each, with continuation lines indented.
					tooltipOperazione = 
							"01 - Operación de régimen general\n"+
							"02 - Exportación\n"+
							"03 - Operaciones a las que se aplique el régimen especial de bienes usados,\n"+
							"        objetos de arte, antigüedades y objetos de colección\n"+
							"04 - Régimen especial del oro de inversión\n"+
							"05 - Régimen especial de las agencias de viajes\n"+
							"06 - Régimen especial grupo de entidades en IVA (Nivel Avanzado)\n"+
							"07 - Régimen especial del criterio de caja\n"+
							"08 - Operaciones sujetas al IPSI / IGIC (Impuesto sobre la Producción, los Servicios y\n"+
							"        la Importación / Impuesto General Indirecto Canario)\n"+
							"09 - Facturación de las prestaciones de servicios de agencias de viaje\n"+
							"        que actúan como mediadoras en nombre y por cuenta ajena (D.A.4ª RD1619/2012)\n"+
							"10 - Cobros por cuenta de terceros de honorarios profesionales o de derechos derivados\n"+
							"        de la propiedad industrial, de autor u otros por cuenta de sus socios, asociados\n"+
							"        o colegiados efectuados por sociedades, asociaciones, colegios profesionales\n"+
							"        u otras entidades que realicen estas funciones de cobro\n"+
							"11 - Operaciones de arrendamiento de local de negocio sujetas a retención\n"+
							"12 - Operaciones de arrendamiento de local de negocio no sujetos a retención\n"+
							"13 - Operaciones de arrendamiento de local de negocio sujetas y no sujetas a retención\n"+
							"14 - Factura con IVA pendiente de devengo en certificaciones de obra cuyo destinatario\n"+
							"        sea una Administración Pública\n"+
							"15 - Factura con IVA pendiente de devengo en operaciones de tracto sucesivo\n"+
							"16 - Primer semestre 2017";
					
					// The DTE invoice-type tooltip lists the nine non-blank codes added to TPFT
					// above: F1 to F4 and R1 to R5.
					tooltipTipoFattura = 
							"F1 - Factura\n"+
							"F2 - Factura Simplificada (ticket)\n"+
							"F3 - Factura emitida en sustituciòn de facturas simplificadas facturadas y declaradas\n"+
							"F4 - Asiento resumen de facturas\n"+
							"R1 - Factura Rectificativa (art. 80.1 y 80.2  y error fundado en derecho)\n"+
							"R2 - Factura Rectificativa (80.3)\n"+
							"R3 - Factura Rectificativa (80.4)\n"+
							"R4 - Factura Rectificativa (Resto)\n"+
							"R5 - Factura Rectificativa en facturas simplificadas"							
							;

					//Plafond
					if (valDESGBB.equals("DO"))
					{
						//Step 3 - Plafond extra line (solo documenti operazioni)
						SNS1BBText.getControl().setEnabled(true);
						// Everything switched on here except the AS/IS/SS rows was already enabled
						// by the common step; those rows were closed just above.
						SNS2BBText.getControl().setEnabled(true);
						TPE2BBCombo.setEnabled(true);
						IME2BBText.getControl().setEnabled(true);
						CLS2BBCombo.setEnabled(true);
						AS21BBText.getControl().setEnabled(true); 
						IS21BBText.getControl().setEnabled(true); 	
						SS21BBText.getControl().setEnabled(true);
						AS22BBText.getControl().setEnabled(true); 
						IS22BBText.getControl().setEnabled(true); 	
						SS22BBText.getControl().setEnabled(true);
						AS23BBText.getControl().setEnabled(true); 
						IS23BBText.getControl().setEnabled(true); 	
						SS23BBText.getControl().setEnabled(true);
						AS24BBText.getControl().setEnabled(true); 
						IS24BBText.getControl().setEnabled(true); 	
						SS24BBText.getControl().setEnabled(true);
						AS25BBText.getControl().setEnabled(true); 
						IS25BBText.getControl().setEnabled(true); 	
						SS25BBText.getControl().setEnabled(true);
						AS26BBText.getControl().setEnabled(true); 
						IS26BBText.getControl().setEnabled(true); 	
						SS26BBText.getControl().setEnabled(true);						
					}
					else
					{
						// Any valDESGBB other than "DO" locks the whole plafond block: SNS, TPE2x,
						// IME2x, CLS2 and the AS/IS/SS rows.
						SNS1BBText.getControl().setEnabled(false);
						// The non-DO branch also closes TPE22 to TPE27 and IME22 to IME27, which
						// the DO branch never names.
						SNS2BBText.getControl().setEnabled(false);
						TPE2BBCombo.setEnabled(false);
						TPE22BBCombo.setEnabled(false);
						TPE23BBCombo.setEnabled(false);
						TPE24BBCombo.setEnabled(false);
						TPE25BBCombo.setEnabled(false);
						TPE26BBCombo.setEnabled(false);
						TPE27BBCombo.setEnabled(false);
						IME2BBText.getControl().setEnabled(false);
						IME22BBText.getControl().setEnabled(false);
						IME23BBText.getControl().setEnabled(false);
						IME24BBText.getControl().setEnabled(false);
						IME25BBText.getControl().setEnabled(false);
						IME26BBText.getControl().setEnabled(false);
						IME27BBText.getControl().setEnabled(false);
						CLS2BBCombo.setEnabled(false);
						AS21BBText.getControl().setEnabled(false); 
						IS21BBText.getControl().setEnabled(false); 	
						SS21BBText.getControl().setEnabled(false);
						AS22BBText.getControl().setEnabled(false); 
						IS22BBText.getControl().setEnabled(false); 	
						SS22BBText.getControl().setEnabled(false);
						AS23BBText.getControl().setEnabled(false); 
						IS23BBText.getControl().setEnabled(false); 	
						SS23BBText.getControl().setEnabled(false);
						AS24BBText.getControl().setEnabled(false); 
						IS24BBText.getControl().setEnabled(false); 	
						SS24BBText.getControl().setEnabled(false);
						AS25BBText.getControl().setEnabled(false); 
						IS25BBText.getControl().setEnabled(false); 	
						SS25BBText.getControl().setEnabled(false);
						AS26BBText.getControl().setEnabled(false); 
						IS26BBText.getControl().setEnabled(false); 	
						SS26BBText.getControl().setEnabled(false);	
					}
					// DTE ends here; the tooltips are applied after the switch.
					break;
					
				// DTR path: it mirrors DTE. The five flags become read-only. The summary, the
				// CO/IA/BE row columns, the issuer code fields, and the AJ-BJ series rows become
				// editable. Exemptions, plafond and the SI/CA pairs become read-only.
				case "DTR":
					//Step 0 - Disabilitazione
					EMTRBBButton.setEnabled(false);
					// The five flags close for DTR.
					DDESBBButton.setEnabled(false);
					CUPOBBButton.setEnabled(false);
					FATEBBButton.setEnabled(false);
					SEIDBBButton.setEnabled(false);

					//Step 1 - Abilitazione
					DTRGBBDatetime.setEnabled(true);
					// These repeat the common enable on purpose. The DTR editable set is then
					// stated in one place and does not depend on the common step above.
					IVDTBBText.getControl().setEnabled(true);
					DTSUBBButton.setEnabled(true);
					ESDTBBText.getControl().setEnabled(true);
					PRDTBBCombo.setEnabled(true);
					// CO, IA and BE reopen in all six rows.
					CO01BBText.getControl().setEnabled(true);
					IA01BBText.getControl().setEnabled(true);
					BE01BBButton.setEnabled(true); 
					CO02BBText.getControl().setEnabled(true);
					IA02BBText.getControl().setEnabled(true);
					BE02BBButton.setEnabled(true); 
					CO03BBText.getControl().setEnabled(true);
					IA03BBText.getControl().setEnabled(true);
					BE03BBButton.setEnabled(true); 
					CO04BBText.getControl().setEnabled(true);
					IA04BBText.getControl().setEnabled(true);
					BE04BBButton.setEnabled(true); 
					CO05BBText.getControl().setEnabled(true);
					IA05BBText.getControl().setEnabled(true);
					BE05BBButton.setEnabled(true); 
					CO06BBText.getControl().setEnabled(true);
					IA06BBText.getControl().setEnabled(true);
					BE06BBButton.setEnabled(true); 
					
					//Step 2 - Abilitazione cedente
					CIEMBBText.setEnabled(true);
					// This re-enables the issuer fields that the DTE case disables.
					TPEMBBText.setEnabled(true);
					// With CIEMBB and TPEMBB above, this restores the three issuer fields that DTE
					// closes.
					IDEMBBText.setEnabled(true);
										
					//Step 3 - Disabilitazione parti
					TPESBBCombo.setEnabled(false);
					// Exemption types, amounts and CLSO apply only to DTE. They are closed here
					// whatever valDESGBB holds.
					TPES2BBCombo.setEnabled(false);
					// TPES2 to TPES7 follow the first type combo.
					TPES3BBCombo.setEnabled(false);
					TPES4BBCombo.setEnabled(false);
					TPES5BBCombo.setEnabled(false);
					TPES6BBCombo.setEnabled(false);
					TPES7BBCombo.setEnabled(false);
					IMESBBText.getControl().setEnabled(false);
					IMES2BBText.getControl().setEnabled(false);
					IMES3BBText.getControl().setEnabled(false);
					IMES4BBText.getControl().setEnabled(false);
					IMES5BBText.getControl().setEnabled(false);
					IMES6BBText.getControl().setEnabled(false);
					IMES7BBText.getControl().setEnabled(false);
					CLSOBBCombo.setEnabled(false);
					INS1BBText.getControl().setEnabled(false);
					INS2BBText.getControl().setEnabled(false);
					
					// DTR closes the whole plafond block whatever valDESGBB holds, unlike DTE,
					// where the DO test decides.
					SNS1BBText.getControl().setEnabled(false);
					SNS2BBText.getControl().setEnabled(false);
					TPE2BBCombo.setEnabled(false);
					TPE22BBCombo.setEnabled(false);
					TPE23BBCombo.setEnabled(false);
					TPE24BBCombo.setEnabled(false);
					TPE25BBCombo.setEnabled(false);
					TPE26BBCombo.setEnabled(false);
					TPE27BBCombo.setEnabled(false);
					IME2BBText.getControl().setEnabled(false);
					IME22BBText.getControl().setEnabled(false);
					IME23BBText.getControl().setEnabled(false);
					IME24BBText.getControl().setEnabled(false);
					IME25BBText.getControl().setEnabled(false);
					IME26BBText.getControl().setEnabled(false);
					IME27BBText.getControl().setEnabled(false);
					CLS2BBCombo.setEnabled(false);
					AS21BBText.getControl().setEnabled(false); 
					IS21BBText.getControl().setEnabled(false); 	
					SS21BBText.getControl().setEnabled(false);
					AS22BBText.getControl().setEnabled(false); 
					IS22BBText.getControl().setEnabled(false); 	
					SS22BBText.getControl().setEnabled(false);
					AS23BBText.getControl().setEnabled(false); 
					IS23BBText.getControl().setEnabled(false); 	
					SS23BBText.getControl().setEnabled(false);
					AS24BBText.getControl().setEnabled(false); 
					IS24BBText.getControl().setEnabled(false); 	
					SS24BBText.getControl().setEnabled(false);
					AS25BBText.getControl().setEnabled(false); 
					IS25BBText.getControl().setEnabled(false); 	
					SS25BBText.getControl().setEnabled(false);
					AS26BBText.getControl().setEnabled(false); 
					IS26BBText.getControl().setEnabled(false); 	
					SS26BBText.getControl().setEnabled(false);

					//Section series
					AJ01BBText.getControl().setEnabled(true); 
					// The five J amounts and the BJ button reopen in each row.
					IJ01BBText.getControl().setEnabled(true); 
					SJ01BBText.getControl().setEnabled(true); 
					RJ01BBText.getControl().setEnabled(true); 
					EJ01BBText.getControl().setEnabled(true); 
					BJ01BBButton.setEnabled(true); 
					
					AJ02BBText.getControl().setEnabled(true); 
					IJ02BBText.getControl().setEnabled(true); 
					SJ02BBText.getControl().setEnabled(true); 
					RJ02BBText.getControl().setEnabled(true); 
					EJ02BBText.getControl().setEnabled(true); 
					BJ02BBButton.setEnabled(true); 
					
					AJ03BBText.getControl().setEnabled(true); 
					IJ03BBText.getControl().setEnabled(true); 
					SJ03BBText.getControl().setEnabled(true); 
					RJ03BBText.getControl().setEnabled(true); 
					EJ03BBText.getControl().setEnabled(true); 
					BJ03BBButton.setEnabled(true); 	
					
					AJ04BBText.getControl().setEnabled(true); 
					IJ04BBText.getControl().setEnabled(true); 
					SJ04BBText.getControl().setEnabled(true); 
					RJ04BBText.getControl().setEnabled(true); 
					EJ04BBText.getControl().setEnabled(true); 
					BJ04BBButton.setEnabled(true); 	
					
					AJ05BBText.getControl().setEnabled(true); 
					IJ05BBText.getControl().setEnabled(true); 
					SJ05BBText.getControl().setEnabled(true); 
					RJ05BBText.getControl().setEnabled(true); 
					EJ05BBText.getControl().setEnabled(true); 
					BJ05BBButton.setEnabled(true); 	
					
					AJ06BBText.getControl().setEnabled(true); 
					IJ06BBText.getControl().setEnabled(true); 
					SJ06BBText.getControl().setEnabled(true); 
					RJ06BBText.getControl().setEnabled(true); 
					EJ06BBText.getControl().setEnabled(true); 
					BJ06BBButton.setEnabled(true); 	
			
					//Tipologia fattura
					TPFTBBCombo.removeAll();
					// DTR offers 12 items: the DTE set plus F5 and F6. A DTR record saved with F5
					// or F6 therefore cannot be selected after a DTE load has refilled the shared
					// combo, and the reverse holds as well.
					TPFTBBCombo.add("");
					// With the blank at index 0, F5 is index 5 and R1 index 7 here, while R1 is
					// index 5 in the DTE list. The positions differ, but loadData selects by text
					// through indexOf.
					TPFTBBCombo.add("F1");
					TPFTBBCombo.add("F2");
					TPFTBBCombo.add("F3");
					TPFTBBCombo.add("F4");
					TPFTBBCombo.add("F5");
					TPFTBBCombo.add("F6");
					TPFTBBCombo.add("R1");
					TPFTBBCombo.add("R2");
					TPFTBBCombo.add("R3");
					TPFTBBCombo.add("R4");
					TPFTBBCombo.add("R5");

					//Tipologia operazione 
					TPO1BBCombo.removeAll();
					// DTR operation codes are 01-09 followed by 12-14, giving 13 items with the
					// blank. Codes 10, 11, 15 and 16 are not offered, so stored values like these
					// select nothing. The DTR tooltip lists exactly these codes.
					TPO1BBCombo.add("");
					// Twelve codes plus the blank: 01 to 09 at indexes 1 to 9, then 12, 13 and 14
					// at indexes 10, 11 and 12.
					TPO1BBCombo.add("01");
					TPO1BBCombo.add("02");
					TPO1BBCombo.add("03");
					TPO1BBCombo.add("04");
					TPO1BBCombo.add("05");
					TPO1BBCombo.add("06");
					TPO1BBCombo.add("07");
					TPO1BBCombo.add("08");
					TPO1BBCombo.add("09");

					// After 09 the list continues at 12.
					TPO1BBCombo.add("12");
					TPO1BBCombo.add("13");
					TPO1BBCombo.add("14");
					
					// TPO2 receives the same thirteen items.
					TPO2BBCombo.removeAll();
					TPO2BBCombo.add("");
					TPO2BBCombo.add("01");
					TPO2BBCombo.add("02");
					TPO2BBCombo.add("03");
					TPO2BBCombo.add("04");
					TPO2BBCombo.add("05");
					TPO2BBCombo.add("06");
					TPO2BBCombo.add("07");
					TPO2BBCombo.add("08");
					TPO2BBCombo.add("09");
					TPO2BBCombo.add("12");
					TPO2BBCombo.add("13");
					TPO2BBCombo.add("14");

					// TPO3 receives them once more.
					TPO3BBCombo.removeAll();
					TPO3BBCombo.add("");
					TPO3BBCombo.add("01");
					TPO3BBCombo.add("02");
					TPO3BBCombo.add("03");
					TPO3BBCombo.add("04");
					TPO3BBCombo.add("05");
					TPO3BBCombo.add("06");
					TPO3BBCombo.add("07");
					TPO3BBCombo.add("08");
					TPO3BBCombo.add("09");
					TPO3BBCombo.add("12");
					TPO3BBCombo.add("13");
					TPO3BBCombo.add("14");
					
					// The DTR operation tooltip lists the twelve codes offered above.
					tooltipOperazione = 
						"01 - Operación de régimen general\n"+
						"02 - Operaciones por las que los empresarios satisfacen compensaciones en las adquisiciones\n"+
						"        a personas acogidas al Régimen especial de la agricultura, - ganaderia y pesca\n"+
						"03 - Operaciones a las que se aplique el régimen especial de bienes usados,\n"+
						"        objetos de arte, antigüedades y objetos de colección\n"+
						"04 - Régimen especial del oro de inversión\n"+
						"05 - Régimen especial de las agencias de viajes\n"+
						"06 - Régimen especial grupo de entidades en IVA (Nivel Avanzado)\n"+
						"07 - Régimen especial del criterio de caja\n"+
						"08 - Operaciones sujetas al IPSI / IGIC (Impuesto sobre la Producción, los Servicios y\n"+
						"        la Importación / Impuesto General Indirecto Canario)\n"+
						"09 - Adquisiciones intracomunitarias de bienes y prestaciones de servicios\n"+
						"12 - Operaciones de arrendamiento de local de negocio\n"+
						"13 - Factura correspondiente a una importación (informada sin asociar a un DUA)\n"+
						"14 - Primer semestre 2017";
					
					// The DTR invoice-type tooltip covers eleven codes: F1 to F6 and R1 to R5.
					tooltipTipoFattura = 
						"F1 - Factura\n"+
						"F2 - Factura Simplificada (ticket)\n"+
						"F3 - Factura emitida en sustituciòn de facturas simplificadas facturadas y declaradas\n"+
						"F4 - Asiento resumen de facturas\n"+
						"F5 - Importaciones (DUA)\n"+
						"F6 - Otros justificantes contables\n"+
						"R1 - Factura Rectificativa (art. 80.1 y 80.2  y error fundado en derecho)\n"+
						"R2 - Factura Rectificativa (80.3)\n"+
						"R3 - Factura Rectificativa (80.4)\n"+
						"R4 - Factura Rectificativa (Resto)\n"+
						"R5 - Factura Rectificativa en facturas simplificadas";
					
					// The fifteen SI/CA pairs are editable only outside DTR. DTE leaves them as
					// the common step set them.
					SI01BBText.getControl().setEnabled(false);
					// SI01 to SI15 and CA01 to CA15 close in pairs.
					CA01BBText.setEnabled(false);
					SI02BBText.getControl().setEnabled(false);
					CA02BBText.setEnabled(false);
					SI03BBText.getControl().setEnabled(false);
					CA03BBText.setEnabled(false);
					SI04BBText.getControl().setEnabled(false);
					CA04BBText.setEnabled(false);
					SI05BBText.getControl().setEnabled(false);
					CA05BBText.setEnabled(false);
					SI06BBText.getControl().setEnabled(false);
					CA06BBText.setEnabled(false);
					SI07BBText.getControl().setEnabled(false);
					CA07BBText.setEnabled(false);
					SI08BBText.getControl().setEnabled(false);
					CA08BBText.setEnabled(false);
					SI09BBText.getControl().setEnabled(false);
					CA09BBText.setEnabled(false);
					SI10BBText.getControl().setEnabled(false);
					CA10BBText.setEnabled(false);
					SI11BBText.getControl().setEnabled(false);
					CA11BBText.setEnabled(false);
					SI12BBText.getControl().setEnabled(false);
					CA12BBText.setEnabled(false);
					SI13BBText.getControl().setEnabled(false);
					CA13BBText.setEnabled(false);
					SI14BBText.getControl().setEnabled(false);
					CA14BBText.setEnabled(false);
					SI15BBText.getControl().setEnabled(false);
					CA15BBText.setEnabled(false);
					
					// DTR ends here.
					break;
				// Other types keep the fully enabled form from the common step.
				default:
					// For example, a record of type "ABC" loaded after a DTR record shows the
					// twelve DTR invoice types, so an F5 stored in it can be selected; the same
					// record loaded after a DTE record cannot select it.
					break;					
			}
		}
		
		//Common (una volta per tutte comunque)
		TPFTBBCombo.setToolTipText(tooltipTipoFattura);
		// This runs after the switch, so the tooltip matches the item list just loaded for DTE or
		// DTR.
		TPO1BBCombo.setToolTipText(tooltipOperazione);
		// TPO2 and TPO3 get the same tooltip text as TPO1.
		TPO2BBCombo.setToolTipText(tooltipOperazione);
		TPO3BBCombo.setToolTipText(tooltipOperazione);
		
		tooltipPeriodoDetrazione = 
			"01 - Enero\n"+
			"02 - Febrero\n"+
			"03 - Marzo\n"+
			"04 - Abril\n"+
			"05 - Mayo\n"+
			"06 - Junio\n"+
			"07 - Julio\n"+
			"08 - Agosto\n"+
			"09 - Septiembre\n"+
			"10 - Octubre\n"+
			"11 - Noviembre\n"+
			"12 - Diciembre\n"+
			"0A - Periodicidad anual\n"+
			"1T - Primer trimestre\n"+
			"2T - Segundo trimestre\n"+
			"3T - Tercer trimestre\n"+
			"4T - Cuarto trimestre\n";
	
		// This tooltip is set on every path, including the locked and default ones, because the
		// period list does not depend on the record type. It covers 17 codes: 01-12, 0A and 1T-4T.
		PRDTBBCombo.setToolTipText(tooltipPeriodoDetrazione); 
		
		// Six exemption codes, E1 to E6.
		tooltipTipoEsenzione = 
			"E1 - Exenta por el articulo 20\n"+
			"E2 - Exenta por el articulo 21\n"+
			"E3 - Exenta por el articulo 22\n"+
			"E4 - Exenta por artículo 23 y 24\n"+
			"E5 - Exenta por el articulo 25\n"+
			"E6 - Exenta por otros";

		//Tipo esenzione 
		TPESBBCombo.setToolTipText(tooltipTipoEsenzione);
		// The same exemption tooltip, covering E1-E6, goes on all fourteen exemption-type combos:
		// TPES-TPES7 and TPE2-TPE27.
		TPES2BBCombo.setToolTipText(tooltipTipoEsenzione);
		// TPES2 to TPES7 share it.
		TPES3BBCombo.setToolTipText(tooltipTipoEsenzione);
		TPES4BBCombo.setToolTipText(tooltipTipoEsenzione);
		TPES5BBCombo.setToolTipText(tooltipTipoEsenzione);
		TPES6BBCombo.setToolTipText(tooltipTipoEsenzione);
		TPES7BBCombo.setToolTipText(tooltipTipoEsenzione);
		
		// The plafond type combos TPE2 to TPE27 share it too.
		TPE2BBCombo.setToolTipText(tooltipTipoEsenzione);
		TPE22BBCombo.setToolTipText(tooltipTipoEsenzione);
		TPE23BBCombo.setToolTipText(tooltipTipoEsenzione);
		TPE24BBCombo.setToolTipText(tooltipTipoEsenzione);
		TPE25BBCombo.setToolTipText(tooltipTipoEsenzione);
		TPE26BBCombo.setToolTipText(tooltipTipoEsenzione);
		TPE27BBCombo.setToolTipText(tooltipTipoEsenzione);

		//Classe operazione 
		CLSOBBCombo.setToolTipText("S1 - No exenta - Sin inversion sujeto pasivo\nS2 - No exenta - Con Inversion sujeto pasivo\nS3 - No exenta - Sin inversion sujeto pasivo y con Inversion sujeto pasivo");
		
		// CLS2 shares the S1-S3 class text with CLSO.
		CLS2BBCombo.setToolTipText("S1 - No exenta - Sin inversion sujeto pasivo\nS2 - No exenta - Con Inversion sujeto pasivo\nS3 - No exenta - Sin inversion sujeto pasivo y con Inversion sujeto pasivo");
	
		// TPRT's tooltip lists the two codes S and I; this class adds no items to TPRT.
		TPRTBBCombo.setToolTipText("S - Por sustituciòn\nI - Por diferencias");
		
		// From here each value is read from originalValueMap in a fixed order. The first null key
		// returns false at once. Widgets earlier in the sequence are already filled; later ones
		// keep their previous contents. The controls stay enabled or disabled as set above. Only
		// the date keys are exempt from this rule.
		if (originalValueMap.get("NIEMBB")==null) return false;
		// The cast to String matches how dbToVideoExchange stored this key, as the trimmed text of
		// the column.
		NIEMBBText.setText((String) originalValueMap.get("NIEMBB"));
		if (originalValueMap.get("CIEMBB")==null) return false;
		CIEMBBText.setText((String) originalValueMap.get("CIEMBB"));
		if (originalValueMap.get("TPEMBB")==null) return false;
		TPEMBBText.setText((String) originalValueMap.get("TPEMBB"));
		if (originalValueMap.get("IDEMBB")==null) return false;
		IDEMBBText.setText((String) originalValueMap.get("IDEMBB"));
		if (originalValueMap.get("DENCBB")==null) return false;
		// DENCBB, NIRLBB and the customer fields follow in the order they are declared.
		DENCBBText.setText((String) originalValueMap.get("DENCBB"));
		if (originalValueMap.get("NIRLBB")==null) return false;
		NIRLBBText.setText((String) originalValueMap.get("NIRLBB"));
		if (originalValueMap.get("NICOBB")==null) return false;
		NICOBBText.setText((String) originalValueMap.get("NICOBB"));
		if (originalValueMap.get("CICOBB")==null) return false;
		CICOBBText.setText((String) originalValueMap.get("CICOBB"));
		if (originalValueMap.get("TPCOBB")==null) return false;
		TPCOBBText.setText((String) originalValueMap.get("TPCOBB"));
		if (originalValueMap.get("IDCOBB")==null) return false;
		IDCOBBText.setText((String) originalValueMap.get("IDCOBB"));
		if (originalValueMap.get("NRREBB")==null) return false;
		NRREBBText.setText((String) originalValueMap.get("NRREBB"));
		if (originalValueMap.get("NIFRBB")==null) return false;
		NIFRBBText.setText((String) originalValueMap.get("NIFRBB"));
		if (originalValueMap.get("SERIBB")==null) return false;
		// SERIBB and SERFBB close the text group before the first date.
		SERIBBText.setText((String) originalValueMap.get("SERIBB"));
		if (originalValueMap.get("SERFBB")==null) return false;
		SERFBBText.setText((String) originalValueMap.get("SERFBB"));
		// A null date is skipped without aborting the load. DTFTBB, DTOPBB and DTRGBB are the only
		// keys that may be missing while the rest of the form still fills.
		if (originalValueMap.get("DTFTBB")!=null) setDateChooserFromDb(DTFTBBDatetime, originalValueMap.get("DTFTBB"));
		if (originalValueMap.get("TPFTBB")==null) return false;
		// Combo.indexOf returns -1 for a code that is not among the current items, and SWT ignores
		// select(-1). In that case the combo keeps whatever selection it had before, and loading
		// carries on. For example, "15" is in the TPO1 list only for DTE, so in a DTR record it
		// selects nothing.
		TPFTBBCombo.select(TPFTBBCombo.indexOf((String)originalValueMap.get("TPFTBB")));
		if (originalValueMap.get("TPRTBB")==null) return false;
		// TPRT is matched against items this class never rebuilds.
		TPRTBBCombo.select(TPRTBBCombo.indexOf((String)originalValueMap.get("TPRTBB")));
		if (originalValueMap.get("IMPRBB")==null) return false;
		// setValue receives the BigDecimal read by getBigDecimal, and the formatter set in
		// createPartControl decides how it is shown.
		IMPRBBText.setValue(originalValueMap.get("IMPRBB"));
		if (originalValueMap.get("IMSRBB")==null) return false;
		IMSRBBText.setValue(originalValueMap.get("IMSRBB"));
		if (originalValueMap.get("RCRTBB")==null) return false;
		RCRTBBText.setValue(originalValueMap.get("RCRTBB"));
		if (originalValueMap.get("DTOPBB")!=null) setDateChooserFromDb(DTOPBBDatetime, originalValueMap.get("DTOPBB"));
		if (originalValueMap.get("TPO1BB")==null) return false;
		// TPO1 to TPO3 are matched against the list rebuilt above for DTE or DTR.
		TPO1BBCombo.select(TPO1BBCombo.indexOf((String) originalValueMap.get("TPO1BB")));
		if (originalValueMap.get("TPO2BB")==null) return false;
		TPO2BBCombo.select(TPO2BBCombo.indexOf((String) originalValueMap.get("TPO2BB")));
		if (originalValueMap.get("TPO3BB")==null) return false;
		TPO3BBCombo.select(TPO3BBCombo.indexOf((String) originalValueMap.get("TPO3BB")));
		if (originalValueMap.get("DSUPBB")==null) return false;
		// DSUP and NRAF are plain text.
		DSUPBBText.setText((String) originalValueMap.get("DSUPBB"));
		if (originalValueMap.get("NRAFBB")==null) return false;
		NRAFBBText.setText((String) originalValueMap.get("NRAFBB"));
		if (originalValueMap.get("IMPOBB")==null) return false;
		// IMPO, IMFT and IMSI are grouped amounts.
		IMPOBBText.setValue(originalValueMap.get("IMPOBB"));
		if (originalValueMap.get("IMFTBB")==null) return false;
		IMFTBBText.setValue(originalValueMap.get("IMFTBB"));
		if (originalValueMap.get("IMSIBB")==null) return false;
		IMSIBBText.setValue(originalValueMap.get("IMSIBB"));
		if (originalValueMap.get("EMTRBB")==null) return false;
		// "S" maps to ONE and anything else to ZERO. Comparing with ONE then yields true only for
		// "S". For example, "S" gives 0 from compareTo, so the button is checked; "N" gives ZERO,
		// so it is unchecked. The result is the same as equals("S").
		EMTRBBButton.setSelection(((originalValueMap.get("EMTRBB").equals("S")) ? BigDecimal.ONE:BigDecimal.ZERO).compareTo(BigDecimal.ONE)==0);
		if (originalValueMap.get("DDESBB")==null) return false;
		// DDES uses the same "S" test as EMTR.
		DDESBBButton.setSelection(((originalValueMap.get("DDESBB").equals("S")) ? BigDecimal.ONE:BigDecimal.ZERO).compareTo(BigDecimal.ONE)==0);
		if (originalValueMap.get("CUPOBB")==null) return false;
		CUPOBBButton.setSelection(((originalValueMap.get("CUPOBB").equals("S")) ? BigDecimal.ONE:BigDecimal.ZERO).compareTo(BigDecimal.ONE)==0);
		if (originalValueMap.get("REEXBB")==null) return false;
		// REEX is plain text placed between two flags.
		REEXBBText.setText((String) originalValueMap.get("REEXBB"));
		if (originalValueMap.get("FASIBB")==null) return false;
		// FASI, DIIN and MACR follow the same "S" test.
		FASIBBButton.setSelection(((originalValueMap.get("FASIBB").equals("S")) ? BigDecimal.ONE:BigDecimal.ZERO).compareTo(BigDecimal.ONE)==0);
		if (originalValueMap.get("DIINBB")==null) return false;
		DIINBBButton.setSelection(((originalValueMap.get("DIINBB").equals("S")) ? BigDecimal.ONE:BigDecimal.ZERO).compareTo(BigDecimal.ONE)==0);
		if (originalValueMap.get("MACRBB")==null) return false;
		MACRBBButton.setSelection(((originalValueMap.get("MACRBB").equals("S")) ? BigDecimal.ONE:BigDecimal.ZERO).compareTo(BigDecimal.ONE)==0);
		if (originalValueMap.get("FATEBB")==null) return false;
		FATEBBButton.setSelection(((originalValueMap.get("FATEBB").equals("S")) ? BigDecimal.ONE:BigDecimal.ZERO).compareTo(BigDecimal.ONE)==0);
		if (originalValueMap.get("SEIDBB")==null) return false;
		SEIDBBButton.setSelection(((originalValueMap.get("SEIDBB").equals("S")) ? BigDecimal.ONE:BigDecimal.ZERO).compareTo(BigDecimal.ONE)==0);
		if (originalValueMap.get("DTRGBB")!=null) setDateChooserFromDb(DTRGBBDatetime, originalValueMap.get("DTRGBB"));
		if (originalValueMap.get("IVDTBB")==null) return false;
		// IVDT and ESDT come from numeric columns.
		IVDTBBText.setValue(originalValueMap.get("IVDTBB"));
		if (originalValueMap.get("DTSUBB")==null) return false;
		// Same mapping as the BigDecimal form above, with "S" meaning selected. Every other
		// non-null value clears the checkbox.
		DTSUBBButton.setSelection(((String) originalValueMap.get("DTSUBB")).equals("S"));
		if (originalValueMap.get("ESDTBB")==null) return false;
		// ESDT is shown through the whole-number pattern set in createPartControl.
		ESDTBBText.setValue(originalValueMap.get("ESDTBB"));
		if (originalValueMap.get("PRDTBB")==null) return false;
		// PRDT is matched against items this class never sets.
		PRDTBBCombo.select(PRDTBBCombo.indexOf((String) originalValueMap.get("PRDTBB")));
		if (originalValueMap.get("TPESBB")==null) return false;
		// Exemption types TPES to TPES7 are matched against their existing items.
		TPESBBCombo.select(TPESBBCombo.indexOf((String) originalValueMap.get("TPESBB")));
		if (originalValueMap.get("TPES2BB")==null) return false;
		TPES2BBCombo.select(TPES2BBCombo.indexOf((String) originalValueMap.get("TPES2BB")));
		if (originalValueMap.get("TPES3BB")==null) return false;
		TPES3BBCombo.select(TPES3BBCombo.indexOf((String) originalValueMap.get("TPES3BB")));
		if (originalValueMap.get("TPES4BB")==null) return false;
		TPES4BBCombo.select(TPES4BBCombo.indexOf((String) originalValueMap.get("TPES4BB")));
		if (originalValueMap.get("TPES5BB")==null) return false;
		TPES5BBCombo.select(TPES5BBCombo.indexOf((String) originalValueMap.get("TPES5BB")));
		if (originalValueMap.get("TPES6BB")==null) return false;
		TPES6BBCombo.select(TPES6BBCombo.indexOf((String) originalValueMap.get("TPES6BB")));
		if (originalValueMap.get("TPES7BB")==null) return false;
		TPES7BBCombo.select(TPES7BBCombo.indexOf((String) originalValueMap.get("TPES7BB")));
		if (originalValueMap.get("IMESBB")==null) return false;
		// Exemption amounts IMES to IMES7 follow the seven types.
		IMESBBText.setValue(originalValueMap.get("IMESBB"));
		if (originalValueMap.get("IMES2BB")==null) return false;
		IMES2BBText.setValue(originalValueMap.get("IMES2BB"));
		if (originalValueMap.get("IMES3BB")==null) return false;
		IMES3BBText.setValue(originalValueMap.get("IMES3BB"));
		if (originalValueMap.get("IMES4BB")==null) return false;
		IMES4BBText.setValue(originalValueMap.get("IMES4BB"));
		if (originalValueMap.get("IMES5BB")==null) return false;
		IMES5BBText.setValue(originalValueMap.get("IMES5BB"));
		if (originalValueMap.get("IMES6BB")==null) return false;
		IMES6BBText.setValue(originalValueMap.get("IMES6BB"));
		if (originalValueMap.get("IMES7BB")==null) return false;
		IMES7BBText.setValue(originalValueMap.get("IMES7BB"));
		if (originalValueMap.get("CLSOBB")==null) return false;
		// CLSO closes the exemption group.
		CLSOBBCombo.select(CLSOBBCombo.indexOf((String)originalValueMap.get("CLSOBB")));
		if (originalValueMap.get("AL01BB")==null) return false;
		// Row 01 is filled column by column: AL, IM, IS, AR, IR, CO, IA, then the BE button.
		AL01BBText.setValue(originalValueMap.get("AL01BB")); 
		if (originalValueMap.get("IM01BB")==null) return false;
		IM01BBText.setValue(originalValueMap.get("IM01BB"));  
		if (originalValueMap.get("IS01BB")==null) return false;
		IS01BBText.setValue(originalValueMap.get("IS01BB")); 
		if (originalValueMap.get("AR01BB")==null) return false;
		AR01BBText.setValue(originalValueMap.get("AR01BB")); 
		if (originalValueMap.get("IR01BB")==null) return false;
		IR01BBText.setValue(originalValueMap.get("IR01BB")); 
		if (originalValueMap.get("CO01BB")==null) return false;
		CO01BBText.setValue(originalValueMap.get("CO01BB")); 
		if (originalValueMap.get("IA01BB")==null) return false;
		IA01BBText.setValue(originalValueMap.get("IA01BB")); 
		if (originalValueMap.get("BE01BB")==null) return false;
			
		// The cast to String does not change the result. A non-null value other than "S" still
		// clears the selection.
		BE01BBButton.setSelection(((((String) originalValueMap.get("BE01BB")).equals("S")) ? BigDecimal.ONE:BigDecimal.ZERO).compareTo(BigDecimal.ONE)==0); 
		if (originalValueMap.get("AL02BB")==null) return false;
		AL02BBText.setValue(originalValueMap.get("AL02BB")); 
		if (originalValueMap.get("IM02BB")==null) return false;
		IM02BBText.setValue(originalValueMap.get("IM02BB"));  
		if (originalValueMap.get("IS02BB")==null) return false;
		IS02BBText.setValue(originalValueMap.get("IS02BB")); 
		if (originalValueMap.get("AR02BB")==null) return false;
		AR02BBText.setValue(originalValueMap.get("AR02BB")); 
		if (originalValueMap.get("IR02BB")==null) return false;
		IR02BBText.setValue(originalValueMap.get("IR02BB")); 
		if (originalValueMap.get("CO02BB")==null) return false;
		CO02BBText.setValue(originalValueMap.get("CO02BB")); 
		if (originalValueMap.get("IA02BB")==null) return false;
		IA02BBText.setValue(originalValueMap.get("IA02BB")); 
		if (originalValueMap.get("BE02BB")==null) return false;
		// From row 02 on, the button uses equals("S") directly. equals is case-sensitive, so a
		// stored "s" leaves the box clear.
		BE02BBButton.setSelection(((String) originalValueMap.get("BE02BB")).equals("S")); 
		if (originalValueMap.get("AL03BB")==null) return false;
		AL03BBText.setValue(originalValueMap.get("AL03BB")); 
		if (originalValueMap.get("IM03BB")==null) return false;
		IM03BBText.setValue(originalValueMap.get("IM03BB"));  
		if (originalValueMap.get("IS03BB")==null) return false;
		IS03BBText.setValue(originalValueMap.get("IS03BB")); 
		if (originalValueMap.get("AR03BB")==null) return false;
		AR03BBText.setValue(originalValueMap.get("AR03BB")); 
		if (originalValueMap.get("IR03BB")==null) return false;
		IR03BBText.setValue(originalValueMap.get("IR03BB")); 
		if (originalValueMap.get("CO03BB")==null) return false;
		CO03BBText.setValue(originalValueMap.get("CO03BB")); 
		if (originalValueMap.get("IA03BB")==null) return false;
		IA03BBText.setValue(originalValueMap.get("IA03BB")); 
		if (originalValueMap.get("BE03BB")==null) return false;
		BE03BBButton.setSelection(((String) originalValueMap.get("BE03BB")).equals("S")); 
		if (originalValueMap.get("AL04BB")==null) return false;
		AL04BBText.setValue(originalValueMap.get("AL04BB")); 
		if (originalValueMap.get("IM04BB")==null) return false;
		IM04BBText.setValue(originalValueMap.get("IM04BB"));  
		if (originalValueMap.get("IS04BB")==null) return false;
		IS04BBText.setValue(originalValueMap.get("IS04BB")); 
		if (originalValueMap.get("AR04BB")==null) return false;
		AR04BBText.setValue(originalValueMap.get("AR04BB")); 
		if (originalValueMap.get("IR04BB")==null) return false;
		IR04BBText.setValue(originalValueMap.get("IR04BB")); 
		if (originalValueMap.get("CO04BB")==null) return false;
		CO04BBText.setValue(originalValueMap.get("CO04BB")); 
		if (originalValueMap.get("IA04BB")==null) return false;
		IA04BBText.setValue(originalValueMap.get("IA04BB")); 
		if (originalValueMap.get("BE04BB")==null) return false;
		BE04BBButton.setSelection(((String) originalValueMap.get("BE04BB")).equals("S")); 
		if (originalValueMap.get("AL05BB")==null) return false;
		AL05BBText.setValue(originalValueMap.get("AL05BB")); 
		if (originalValueMap.get("IM05BB")==null) return false;
		IM05BBText.setValue(originalValueMap.get("IM05BB"));  
		if (originalValueMap.get("IS05BB")==null) return false;
		IS05BBText.setValue(originalValueMap.get("IS05BB")); 
		if (originalValueMap.get("AR05BB")==null) return false;
		AR05BBText.setValue(originalValueMap.get("AR05BB")); 
		if (originalValueMap.get("IR05BB")==null) return false;
		IR05BBText.setValue(originalValueMap.get("IR05BB")); 
		if (originalValueMap.get("CO05BB")==null) return false;
		CO05BBText.setValue(originalValueMap.get("CO05BB")); 
		if (originalValueMap.get("IA05BB")==null) return false;
		IA05BBText.setValue(originalValueMap.get("IA05BB")); 
		if (originalValueMap.get("BE05BB")==null) return false;
		BE05BBButton.setSelection(((String) originalValueMap.get("BE05BB")).equals("S")); 
		if (originalValueMap.get("AL06BB")==null) return false;
		AL06BBText.setValue(originalValueMap.get("AL06BB")); 
		if (originalValueMap.get("IM06BB")==null) return false;
		IM06BBText.setValue(originalValueMap.get("IM06BB"));  
		if (originalValueMap.get("IS06BB")==null) return false;
		IS06BBText.setValue(originalValueMap.get("IS06BB")); 
		if (originalValueMap.get("AR06BB")==null) return false;
		AR06BBText.setValue(originalValueMap.get("AR06BB")); 
		if (originalValueMap.get("IR06BB")==null) return false;
		IR06BBText.setValue(originalValueMap.get("IR06BB")); 
		if (originalValueMap.get("CO06BB")==null) return false;
		CO06BBText.setValue(originalValueMap.get("CO06BB")); 
		if (originalValueMap.get("IA06BB")==null) return false;
		IA06BBText.setValue(originalValueMap.get("IA06BB")); 
		if (originalValueMap.get("BE06BB")==null) return false;
		BE06BBButton.setSelection(((String) originalValueMap.get("BE06BB")).equals("S")); 
		if (originalValueMap.get("INS1BB")==null) return false;
		// INS1 and INS2 come after the six rows.
		INS1BBText.setValue(originalValueMap.get("INS1BB")); 
		if (originalValueMap.get("INS2BB")==null) return false;
		INS2BBText.setValue(originalValueMap.get("INS2BB")); 

		if (originalValueMap.get("TPE2BB")==null) return false;
		// Plafond type combos TPE2 to TPE27, then their amounts.
		TPE2BBCombo.select(TPE2BBCombo.indexOf((String)originalValueMap.get("TPE2BB")));
		if (originalValueMap.get("TPE22BB")==null) return false;
		TPE22BBCombo.select(TPE22BBCombo.indexOf((String)originalValueMap.get("TPE22BB")));
		if (originalValueMap.get("TPE23BB")==null) return false;
		TPE23BBCombo.select(TPE23BBCombo.indexOf((String)originalValueMap.get("TPE23BB")));
		if (originalValueMap.get("TPE24BB")==null) return false;
		TPE24BBCombo.select(TPE24BBCombo.indexOf((String)originalValueMap.get("TPE24BB")));
		if (originalValueMap.get("TPE25BB")==null) return false;
		TPE25BBCombo.select(TPE25BBCombo.indexOf((String)originalValueMap.get("TPE25BB")));
		if (originalValueMap.get("TPE26BB")==null) return false;
		TPE26BBCombo.select(TPE26BBCombo.indexOf((String)originalValueMap.get("TPE26BB")));
		if (originalValueMap.get("TPE27BB")==null) return false;
		TPE27BBCombo.select(TPE27BBCombo.indexOf((String)originalValueMap.get("TPE27BB")));
		
		if (originalValueMap.get("IME2BB")==null) return false;
		// IME2 to IME27 follow the seven types.
		IME2BBText.setValue(originalValueMap.get("IME2BB"));
		if (originalValueMap.get("IME22BB")==null) return false;
		IME22BBText.setValue(originalValueMap.get("IME22BB"));
		if (originalValueMap.get("IME23BB")==null) return false;
		IME23BBText.setValue(originalValueMap.get("IME23BB"));
		if (originalValueMap.get("IME24BB")==null) return false;
		IME24BBText.setValue(originalValueMap.get("IME24BB"));
		if (originalValueMap.get("IME25BB")==null) return false;
		IME25BBText.setValue(originalValueMap.get("IME25BB"));
		if (originalValueMap.get("IME26BB")==null) return false;
		IME26BBText.setValue(originalValueMap.get("IME26BB"));
		if (originalValueMap.get("IME27BB")==null) return false;
		IME27BBText.setValue(originalValueMap.get("IME27BB"));
		
		if (originalValueMap.get("CLS2BB")==null) return false;
		// CLS2 closes the plafond group.
		CLS2BBCombo.select(CLS2BBCombo.indexOf((String)originalValueMap.get("CLS2BB")));

		if (originalValueMap.get("AS21BB")==null) return false;
		// Rows 21 to 26, three amounts each.
		AS21BBText.setValue(originalValueMap.get("AS21BB")); 
		if (originalValueMap.get("IS21BB")==null) return false;
		IS21BBText.setValue(originalValueMap.get("IS21BB")); 
		if (originalValueMap.get("SS21BB")==null) return false;
		SS21BBText.setValue(originalValueMap.get("SS21BB")); 
		if (originalValueMap.get("AS22BB")==null) return false;
		AS22BBText.setValue(originalValueMap.get("AS22BB")); 
		if (originalValueMap.get("IS22BB")==null) return false;
		IS22BBText.setValue(originalValueMap.get("IS22BB")); 
		if (originalValueMap.get("SS22BB")==null) return false;
		SS22BBText.setValue(originalValueMap.get("SS22BB")); 
		if (originalValueMap.get("AS23BB")==null) return false;
		AS23BBText.setValue(originalValueMap.get("AS23BB")); 
		if (originalValueMap.get("IS23BB")==null) return false;
		IS23BBText.setValue(originalValueMap.get("IS23BB")); 
		if (originalValueMap.get("SS23BB")==null) return false;
		SS23BBText.setValue(originalValueMap.get("SS23BB")); 
		if (originalValueMap.get("AS24BB")==null) return false;
		AS24BBText.setValue(originalValueMap.get("AS24BB")); 
		if (originalValueMap.get("IS24BB")==null) return false;
		IS24BBText.setValue(originalValueMap.get("IS24BB")); 
		if (originalValueMap.get("SS24BB")==null) return false;
		SS24BBText.setValue(originalValueMap.get("SS24BB")); 
		if (originalValueMap.get("AS25BB")==null) return false;
		AS25BBText.setValue(originalValueMap.get("AS25BB")); 
		if (originalValueMap.get("IS25BB")==null) return false;
		IS25BBText.setValue(originalValueMap.get("IS25BB")); 
		if (originalValueMap.get("SS25BB")==null) return false;
		SS25BBText.setValue(originalValueMap.get("SS25BB")); 
		if (originalValueMap.get("AS26BB")==null) return false;
		AS26BBText.setValue(originalValueMap.get("AS26BB")); 
		if (originalValueMap.get("IS26BB")==null) return false;
		IS26BBText.setValue(originalValueMap.get("IS26BB")); 
		if (originalValueMap.get("SS26BB")==null) return false;
		SS26BBText.setValue(originalValueMap.get("SS26BB")); 
		if (originalValueMap.get("SNS1BB")==null) return false;
		// SNS1 and SNS2 come after the AS/IS/SS rows.
		SNS1BBText.setValue(originalValueMap.get("SNS1BB")); 
		if (originalValueMap.get("SNS2BB")==null) return false;
		SNS2BBText.setValue(originalValueMap.get("SNS2BB")); 

		if (originalValueMap.get("AJ01BB")==null) return false;
		// J row 01: five amounts, then the BJ button.
		AJ01BBText.setValue(originalValueMap.get("AJ01BB")); 
		if (originalValueMap.get("IJ01BB")==null) return false;
		IJ01BBText.setValue(originalValueMap.get("IJ01BB")); 
		if (originalValueMap.get("SJ01BB")==null) return false;
		SJ01BBText.setValue(originalValueMap.get("SJ01BB")); 
		if (originalValueMap.get("RJ01BB")==null) return false;
		RJ01BBText.setValue(originalValueMap.get("RJ01BB")); 
		if (originalValueMap.get("EJ01BB")==null) return false;
		EJ01BBText.setValue(originalValueMap.get("EJ01BB")); 
		if (originalValueMap.get("BJ01BB")==null) return false;
		// BJ buttons use the direct equals("S") test.
		BJ01BBButton.setSelection(((String) originalValueMap.get("BJ01BB")).equals("S")); 
		if (originalValueMap.get("AJ02BB")==null) return false;
		AJ02BBText.setValue(originalValueMap.get("AJ02BB")); 
		if (originalValueMap.get("IJ02BB")==null) return false;
		IJ02BBText.setValue(originalValueMap.get("IJ02BB")); 
		if (originalValueMap.get("SJ02BB")==null) return false;
		SJ02BBText.setValue(originalValueMap.get("SJ02BB")); 
		if (originalValueMap.get("RJ02BB")==null) return false;
		RJ02BBText.setValue(originalValueMap.get("RJ02BB")); 
		if (originalValueMap.get("EJ02BB")==null) return false;
		EJ02BBText.setValue(originalValueMap.get("EJ02BB")); 
		if (originalValueMap.get("BJ02BB")==null) return false;
		BJ02BBButton.setSelection(((String) originalValueMap.get("BJ02BB")).equals("S")); 
		if (originalValueMap.get("AJ03BB")==null) return false;
		AJ03BBText.setValue(originalValueMap.get("AJ03BB")); 
		if (originalValueMap.get("IJ03BB")==null) return false;
		IJ03BBText.setValue(originalValueMap.get("IJ03BB")); 
		if (originalValueMap.get("SJ03BB")==null) return false;
		SJ03BBText.setValue(originalValueMap.get("SJ03BB")); 
		if (originalValueMap.get("RJ03BB")==null) return false;
		RJ03BBText.setValue(originalValueMap.get("RJ03BB")); 
		if (originalValueMap.get("EJ03BB")==null) return false;
		EJ03BBText.setValue(originalValueMap.get("EJ03BB")); 
		if (originalValueMap.get("BJ03BB")==null) return false;
		BJ03BBButton.setSelection(((String) originalValueMap.get("BJ03BB")).equals("S")); 
		if (originalValueMap.get("AJ04BB")==null) return false;
		AJ04BBText.setValue(originalValueMap.get("AJ04BB")); 
		if (originalValueMap.get("IJ04BB")==null) return false;
		IJ04BBText.setValue(originalValueMap.get("IJ04BB")); 
		if (originalValueMap.get("SJ04BB")==null) return false;
		SJ04BBText.setValue(originalValueMap.get("SJ04BB")); 
		if (originalValueMap.get("RJ04BB")==null) return false;
		RJ04BBText.setValue(originalValueMap.get("RJ04BB")); 
		if (originalValueMap.get("EJ04BB")==null) return false;
		EJ04BBText.setValue(originalValueMap.get("EJ04BB")); 
		if (originalValueMap.get("BJ04BB")==null) return false;
		BJ04BBButton.setSelection(((String) originalValueMap.get("BJ04BB")).equals("S")); 
		if (originalValueMap.get("AJ05BB")==null) return false;
		AJ05BBText.setValue(originalValueMap.get("AJ05BB")); 
		if (originalValueMap.get("IJ05BB")==null) return false;
		IJ05BBText.setValue(originalValueMap.get("IJ05BB")); 
		if (originalValueMap.get("SJ05BB")==null) return false;
		SJ05BBText.setValue(originalValueMap.get("SJ05BB")); 
		if (originalValueMap.get("RJ05BB")==null) return false;
		RJ05BBText.setValue(originalValueMap.get("RJ05BB")); 
		if (originalValueMap.get("EJ05BB")==null) return false;
		EJ05BBText.setValue(originalValueMap.get("EJ05BB")); 
		if (originalValueMap.get("BJ05BB")==null) return false;
		BJ05BBButton.setSelection(((String) originalValueMap.get("BJ05BB")).equals("S")); 
		if (originalValueMap.get("AJ06BB")==null) return false;
		AJ06BBText.setValue(originalValueMap.get("AJ06BB")); 
		if (originalValueMap.get("IJ06BB")==null) return false;
		IJ06BBText.setValue(originalValueMap.get("IJ06BB")); 
		if (originalValueMap.get("SJ06BB")==null) return false;
		SJ06BBText.setValue(originalValueMap.get("SJ06BB")); 
		if (originalValueMap.get("RJ06BB")==null) return false;
		RJ06BBText.setValue(originalValueMap.get("RJ06BB")); 
		if (originalValueMap.get("EJ06BB")==null) return false;
		EJ06BBText.setValue(originalValueMap.get("EJ06BB")); 
		if (originalValueMap.get("BJ06BB")==null) return false;
		BJ06BBButton.setSelection(((String) originalValueMap.get("BJ06BB")).equals("S")); 
		
		if (originalValueMap.get("SI01BB")==null) return false;
		// SI/CA pair 01: SI through setValue, CA through setText.
		SI01BBText.setValue(originalValueMap.get("SI01BB"));
		if (originalValueMap.get("CA01BB")==null) return false;
		CA01BBText.setText((String) originalValueMap.get("CA01BB"));
		if (originalValueMap.get("SI02BB")==null) return false;
		SI02BBText.setValue(originalValueMap.get("SI02BB"));
		if (originalValueMap.get("CA02BB")==null) return false;
		CA02BBText.setText((String) originalValueMap.get("CA02BB"));
		if (originalValueMap.get("SI03BB")==null) return false;
		SI03BBText.setValue(originalValueMap.get("SI03BB"));
		if (originalValueMap.get("CA03BB")==null) return false;
		CA03BBText.setText((String) originalValueMap.get("CA03BB"));
		if (originalValueMap.get("SI04BB")==null) return false;
		SI04BBText.setValue(originalValueMap.get("SI04BB"));
		if (originalValueMap.get("CA04BB")==null) return false;
		CA04BBText.setText((String) originalValueMap.get("CA04BB"));
		if (originalValueMap.get("SI05BB")==null) return false;
		SI05BBText.setValue(originalValueMap.get("SI05BB"));
		if (originalValueMap.get("CA05BB")==null) return false;
		CA05BBText.setText((String) originalValueMap.get("CA05BB"));
		if (originalValueMap.get("SI06BB")==null) return false;
		SI06BBText.setValue(originalValueMap.get("SI06BB"));
		if (originalValueMap.get("CA06BB")==null) return false;
		CA06BBText.setText((String) originalValueMap.get("CA06BB"));
		if (originalValueMap.get("SI07BB")==null) return false;
		SI07BBText.setValue(originalValueMap.get("SI07BB"));
		if (originalValueMap.get("CA07BB")==null) return false;
		CA07BBText.setText((String) originalValueMap.get("CA07BB"));
		if (originalValueMap.get("SI08BB")==null) return false;
		SI08BBText.setValue(originalValueMap.get("SI08BB"));
		if (originalValueMap.get("CA08BB")==null) return false;
		CA08BBText.setText((String) originalValueMap.get("CA08BB"));
		if (originalValueMap.get("SI09BB")==null) return false;
		SI09BBText.setValue(originalValueMap.get("SI09BB"));
		if (originalValueMap.get("CA09BB")==null) return false;
		CA09BBText.setText((String) originalValueMap.get("CA09BB"));
		if (originalValueMap.get("SI10BB")==null) return false;
		SI10BBText.setValue(originalValueMap.get("SI10BB"));
		if (originalValueMap.get("CA10BB")==null) return false;
		CA10BBText.setText((String) originalValueMap.get("CA10BB"));
		if (originalValueMap.get("SI11BB")==null) return false;
		SI11BBText.setValue(originalValueMap.get("SI11BB"));
		if (originalValueMap.get("CA11BB")==null) return false;
		CA11BBText.setText((String) originalValueMap.get("CA11BB"));
		if (originalValueMap.get("SI12BB")==null) return false;
		SI12BBText.setValue(originalValueMap.get("SI12BB"));
		if (originalValueMap.get("CA12BB")==null) return false;
		CA12BBText.setText((String) originalValueMap.get("CA12BB"));
		if (originalValueMap.get("SI13BB")==null) return false;
		SI13BBText.setValue(originalValueMap.get("SI13BB"));
		if (originalValueMap.get("CA13BB")==null) return false;
		CA13BBText.setText((String) originalValueMap.get("CA13BB"));
		if (originalValueMap.get("SI14BB")==null) return false;
		SI14BBText.setValue(originalValueMap.get("SI14BB"));
		if (originalValueMap.get("CA14BB")==null) return false;
		CA14BBText.setText((String) originalValueMap.get("CA14BB"));
		if (originalValueMap.get("SI15BB")==null) return false;
		SI15BBText.setValue(originalValueMap.get("SI15BB"));
		if (originalValueMap.get("CA15BB")==null) return false;
		// CA15BB is the last required key; a null there returns false after every other widget has
		// been filled.
		CA15BBText.setText((String) originalValueMap.get("CA15BB"));
		
		// Reaching this line means every required key was present, so haveRecord, which is true
		// here, is returned.
		return haveRecord;
	}

    // Reads the extracted invoice row from CGETB00F and keeps an unmodifiable copy of its values.
    private boolean dbToVideoExchange()
    {
        // A fresh map is built on every call, so a later read never merges with values from an
        // earlier one.
        Map<String,Object> tempMap = new HashMap<String,Object>();

        // valTPIVBB is not part of this null check. It goes through String.valueOf in the query
        // instead, so it never throws here. When any checked key field is null, the method returns
        // false and leaves originalValueMap as it was, possibly still null.
        if (valTPGIBB != null && valAAPRBB != null && valNONPBB != null) {
            // Both start null so the finally can hand whatever was opened, or null, to
            // StatementFactory.close.
            Statement st=null;
            ResultSet rs = null;
            try {
                // single quotes are doubled so the string values stay literals
                String sql="select * "+
                    " from "+ SqlLibrary.getInstance().getFileLibraryName("CGETB00F")+
                    " where ANNOBB = "+valANNOBB+" and MESEBB = "+valMESEBB+" "+
                    " and TPIVBB = '"+String.valueOf(valTPIVBB).replace("'", "''")+"' AND PROGBB = "+valPROGBB+
                    " AND TPGIBB = '"+valTPGIBB.replace("'", "''")+"'"+
                    " AND AAPRBB = '"+valAAPRBB.replace("'", "''")+"'"+
                    " AND NONPBB = "+valNONPBB;
                // A read-only statement is enough, because this method only selects.
                st=StatementFactory.newReadOnlyStatement();
                // Worked example: keys 2021, 3, "A", 1, "G", "X" and 7 give the WHERE text ANNOBB
                // = 2021 and MESEBB = 3 and TPIVBB = 'A' AND PROGBB = 1 AND TPGIBB = 'G' AND
                // AAPRBB = 'X' AND NONPBB = 7. Only the first matching row is read; any further
                // rows are ignored.
                rs=st.executeQuery(sql);
                // 1^record                
				if (rs.next()){
					
					// String columns are trimmed, so padded values are stored without trailing
					// blanks. trim is called straight on the result, which makes each string
					// column required to be non-null. A NULL there raises NullPointerException,
					// which the SQLException handler does not catch. The finally block still
					// closes the resources in that case.
					tempMap.put("NIEMBB", rs.getString("NIEMBB").trim());
					// Each key is the column name, so loadData can read it back under the same
					// literal.
					tempMap.put("CIEMBB", rs.getString("CIEMBB").trim());
					tempMap.put("TPEMBB", rs.getString("TPEMBB").trim());
					tempMap.put("IDEMBB", rs.getString("IDEMBB").trim());
					tempMap.put("DENCBB", rs.getString("DENCBB").trim());
					tempMap.put("NIRLBB", rs.getString("NIRLBB").trim());
					// CICOBB is read before NICOBB, the reverse of loadData's order; the order
					// does not matter because values are fetched by key.
					tempMap.put("CICOBB", rs.getString("CICOBB").trim());
					tempMap.put("NICOBB", rs.getString("NICOBB").trim());
					tempMap.put("TPCOBB", rs.getString("TPCOBB").trim());
					tempMap.put("IDCOBB", rs.getString("IDCOBB").trim());
					tempMap.put("NRREBB", rs.getString("NRREBB").trim());
					tempMap.put("NIFRBB", rs.getString("NIFRBB").trim());
					tempMap.put("SERIBB", rs.getString("SERIBB").trim());
					tempMap.put("SERFBB", rs.getString("SERFBB").trim());
					// Numeric columns are stored as returned by getBigDecimal. Under JDBC a SQL
					// NULL comes back as null, so these map entries can hold null values.
					tempMap.put("DTFTBB", rs.getBigDecimal("DTFTBB"));
					// TPFT and TPRT are stored trimmed, so a padded "F1 " matches the combo item
					// "F1" through indexOf in loadData.
					tempMap.put("TPFTBB", rs.getString("TPFTBB").trim());
					tempMap.put("TPRTBB", rs.getString("TPRTBB").trim());
					tempMap.put("IMPRBB", rs.getBigDecimal("IMPRBB"));
					tempMap.put("IMSRBB", rs.getBigDecimal("IMSRBB"));
					tempMap.put("RCRTBB", rs.getBigDecimal("RCRTBB"));
					// Dates stay numeric here; setDateChooserFromDb converts them when the form is
					// filled.
					tempMap.put("DTOPBB", rs.getBigDecimal("DTOPBB"));
					tempMap.put("TPO1BB", rs.getString("TPO1BB").trim());
					tempMap.put("TPO2BB", rs.getString("TPO2BB").trim());
					tempMap.put("TPO3BB", rs.getString("TPO3BB").trim());
					tempMap.put("DSUPBB", rs.getString("DSUPBB").trim());
					tempMap.put("NRAFBB", rs.getString("NRAFBB").trim());
					tempMap.put("IMPOBB", rs.getBigDecimal("IMPOBB"));
					tempMap.put("IMFTBB", rs.getBigDecimal("IMFTBB")); 
					tempMap.put("IMSIBB", rs.getBigDecimal("IMSIBB"));
					// Flags are trimmed, so a padded "S " compares equal to "S" in loadData.
					tempMap.put("EMTRBB",  rs.getString("EMTRBB").trim());
					tempMap.put("DDESBB",  rs.getString("DDESBB").trim());
					tempMap.put("CUPOBB",  rs.getString("CUPOBB").trim());	
					tempMap.put("REEXBB",  rs.getString("REEXBB").trim());
					tempMap.put("FASIBB",  rs.getString("FASIBB").trim());
					tempMap.put("DIINBB",  rs.getString("DIINBB").trim());	
					tempMap.put("MACRBB",  rs.getString("MACRBB").trim());
					tempMap.put("FATEBB",  rs.getString("FATEBB").trim());
					tempMap.put("SEIDBB",  rs.getString("SEIDBB").trim());
					tempMap.put("TPESBB",  rs.getString("TPESBB").trim());
					tempMap.put("TPES2BB",  rs.getString("TPES2BB").trim());
					tempMap.put("TPES3BB",  rs.getString("TPES3BB").trim());
					tempMap.put("TPES4BB",  rs.getString("TPES4BB").trim());
					tempMap.put("TPES5BB",  rs.getString("TPES5BB").trim());
					tempMap.put("TPES6BB",  rs.getString("TPES6BB").trim());
					tempMap.put("TPES7BB",  rs.getString("TPES7BB").trim());
					// IMES to IMES7 are read as BigDecimal.
					tempMap.put("IMESBB",   rs.getBigDecimal("IMESBB"));
					tempMap.put("IMES2BB",  rs.getBigDecimal("IMES2BB"));
					tempMap.put("IMES3BB",  rs.getBigDecimal("IMES3BB"));
					tempMap.put("IMES4BB",  rs.getBigDecimal("IMES4BB"));
					tempMap.put("IMES5BB",  rs.getBigDecimal("IMES5BB"));
					tempMap.put("IMES6BB",  rs.getBigDecimal("IMES6BB"));
					tempMap.put("IMES7BB",  rs.getBigDecimal("IMES7BB"));
					tempMap.put("CLSOBB",   rs.getString("CLSOBB").trim());
					// Row 01's amounts, then its BE flag as trimmed text.
					tempMap.put("AL01BB",   rs.getBigDecimal("AL01BB"));
					tempMap.put("IM01BB",   rs.getBigDecimal("IM01BB"));
					tempMap.put("IS01BB",   rs.getBigDecimal("IS01BB"));					
					tempMap.put("AR01BB",   rs.getBigDecimal("AR01BB"));					
					tempMap.put("IR01BB",   rs.getBigDecimal("IR01BB"));
					tempMap.put("CO01BB",   rs.getBigDecimal("CO01BB"));
					tempMap.put("IA01BB",   rs.getBigDecimal("IA01BB"));										
					tempMap.put("BE01BB",  rs.getString("BE01BB").trim());
					tempMap.put("AL02BB",   rs.getBigDecimal("AL02BB"));
					tempMap.put("IM02BB",   rs.getBigDecimal("IM02BB"));
					tempMap.put("IS02BB",   rs.getBigDecimal("IS02BB"));
					tempMap.put("AR02BB",   rs.getBigDecimal("AR02BB"));
					tempMap.put("IR02BB",   rs.getBigDecimal("IR02BB"));
					tempMap.put("CO02BB",   rs.getBigDecimal("CO02BB")); 
					tempMap.put("IA02BB",   rs.getBigDecimal("IA02BB")); 					
					tempMap.put("BE02BB",   rs.getString("BE02BB").trim());
					tempMap.put("AL03BB",   rs.getBigDecimal("AL03BB"));
					tempMap.put("IM03BB",   rs.getBigDecimal("IM03BB"));
					tempMap.put("IS03BB",   rs.getBigDecimal("IS03BB")); 
					tempMap.put("AR03BB",   rs.getBigDecimal("AR03BB")); 
					tempMap.put("IR03BB",   rs.getBigDecimal("IR03BB")); 
					tempMap.put("CO03BB",   rs.getBigDecimal("CO03BB")); 
					tempMap.put("IA03BB",   rs.getBigDecimal("IA03BB")); 					
					tempMap.put("BE03BB",  rs.getString("BE03BB").trim());
					tempMap.put("AL04BB",   rs.getBigDecimal("AL04BB"));
					tempMap.put("IM04BB",   rs.getBigDecimal("IM04BB"));
					tempMap.put("IS04BB",   rs.getBigDecimal("IS04BB")); 
					tempMap.put("AR04BB",   rs.getBigDecimal("AR04BB")); 
					tempMap.put("IR04BB",   rs.getBigDecimal("IR04BB")); 
					tempMap.put("CO04BB",   rs.getBigDecimal("CO04BB")); 
					tempMap.put("IA04BB",   rs.getBigDecimal("IA04BB")); 					
					tempMap.put("BE04BB",  rs.getString("BE04BB").trim());
					tempMap.put("AL05BB",   rs.getBigDecimal("AL05BB"));
					tempMap.put("IM05BB",   rs.getBigDecimal("IM05BB"));
					tempMap.put("IS05BB",   rs.getBigDecimal("IS05BB")); 
					tempMap.put("AR05BB",   rs.getBigDecimal("AR05BB")); 
					tempMap.put("IR05BB",   rs.getBigDecimal("IR05BB")); 
					tempMap.put("CO05BB",   rs.getBigDecimal("CO05BB")); 
					tempMap.put("IA05BB",   rs.getBigDecimal("IA05BB")); 					
					tempMap.put("BE05BB",  rs.getString("BE05BB").trim());
					tempMap.put("AL06BB",   rs.getBigDecimal("AL06BB"));
					tempMap.put("IM06BB",   rs.getBigDecimal("IM06BB"));
					tempMap.put("IS06BB",   rs.getBigDecimal("IS06BB")); 
					tempMap.put("AR06BB",   rs.getBigDecimal("AR06BB")); 
					tempMap.put("IR06BB",   rs.getBigDecimal("IR06BB")); 
					tempMap.put("CO06BB",   rs.getBigDecimal("CO06BB")); 
					tempMap.put("IA06BB",   rs.getBigDecimal("IA06BB")); 					
					tempMap.put("BE06BB",  rs.getString("BE06BB").trim());
					// INS1 and INS2 are numeric.
					tempMap.put("INS1BB",   rs.getBigDecimal("INS1BB"));
					tempMap.put("INS2BB",   rs.getBigDecimal("INS2BB"));					
					tempMap.put("DTRGBB",   rs.getBigDecimal("DTRGBB")); 
					tempMap.put("IVDTBB",   rs.getBigDecimal("IVDTBB")); 
					// DTSU is a text flag read between two numeric columns.
					tempMap.put("DTSUBB",  rs.getString("DTSUBB").trim()); 
					tempMap.put("ESDTBB",   rs.getBigDecimal("ESDTBB")); 
					tempMap.put("PRDTBB",  rs.getString("PRDTBB").trim()); 		
					
					// From here on, the map keys are the column names exactly as the query returns
					// them. Code reading originalValueMap must use the same names, TPE2BB through
					// CA15BB included.
					tempMap.put("TPE2BB",  rs.getString("TPE2BB").trim()); 
					tempMap.put("TPE22BB",  rs.getString("TPE22BB").trim()); 
					tempMap.put("TPE23BB",  rs.getString("TPE23BB").trim()); 
					tempMap.put("TPE24BB",  rs.getString("TPE24BB").trim()); 
					tempMap.put("TPE25BB",  rs.getString("TPE25BB").trim()); 
					tempMap.put("TPE26BB",  rs.getString("TPE26BB").trim()); 
					tempMap.put("TPE27BB",  rs.getString("TPE27BB").trim()); 
					// The plafond amounts, read as BigDecimal.
					tempMap.put("IME2BB",   rs.getBigDecimal("IME2BB")); 
					tempMap.put("IME22BB",   rs.getBigDecimal("IME22BB")); 
					tempMap.put("IME23BB",   rs.getBigDecimal("IME23BB")); 
					tempMap.put("IME24BB",   rs.getBigDecimal("IME24BB")); 
					tempMap.put("IME25BB",   rs.getBigDecimal("IME25BB")); 
					tempMap.put("IME26BB",   rs.getBigDecimal("IME26BB")); 
					tempMap.put("IME27BB",   rs.getBigDecimal("IME27BB"));	
					tempMap.put("CLS2BB",   rs.getString("CLS2BB").trim());
					// Rows 21 to 26, three numeric columns each.
					tempMap.put("AS21BB",   rs.getBigDecimal("AS21BB"));
					tempMap.put("IS21BB",   rs.getBigDecimal("IS21BB"));
					tempMap.put("SS21BB",   rs.getBigDecimal("SS21BB"));					
					tempMap.put("AS22BB",   rs.getBigDecimal("AS22BB"));
					tempMap.put("IS22BB",   rs.getBigDecimal("IS22BB"));
					tempMap.put("SS22BB",   rs.getBigDecimal("SS22BB"));
					tempMap.put("AS23BB",   rs.getBigDecimal("AS23BB")); 
					tempMap.put("IS23BB",   rs.getBigDecimal("IS23BB")); 
					tempMap.put("SS23BB",   rs.getBigDecimal("SS23BB"));
					tempMap.put("AS24BB",   rs.getBigDecimal("AS24BB")); 
					tempMap.put("IS24BB",   rs.getBigDecimal("IS24BB")); 
					tempMap.put("SS24BB",   rs.getBigDecimal("SS24BB"));
					tempMap.put("AS25BB",   rs.getBigDecimal("AS25BB")); 
					tempMap.put("IS25BB",   rs.getBigDecimal("IS25BB")); 
					tempMap.put("SS25BB",   rs.getBigDecimal("SS25BB"));
					tempMap.put("AS26BB",   rs.getBigDecimal("AS26BB")); 
					tempMap.put("IS26BB",   rs.getBigDecimal("IS26BB")); 
					tempMap.put("SS26BB",   rs.getBigDecimal("SS26BB"));									
					tempMap.put("SNS1BB",   rs.getBigDecimal("SNS1BB")); 
					tempMap.put("SNS2BB",   rs.getBigDecimal("SNS2BB")); 
					// Within each J row SJ is read before IJ. The order differs from the widget
					// order, but the keys keep the values apart.
					tempMap.put("AJ01BB",   rs.getBigDecimal("AJ01BB"));
					tempMap.put("SJ01BB",   rs.getBigDecimal("SJ01BB"));
					tempMap.put("IJ01BB",   rs.getBigDecimal("IJ01BB"));
					tempMap.put("RJ01BB",   rs.getBigDecimal("RJ01BB"));
					tempMap.put("EJ01BB",   rs.getBigDecimal("EJ01BB"));										
					tempMap.put("BJ01BB",  rs.getString("BJ01BB").trim()); 
					tempMap.put("AJ02BB",   rs.getBigDecimal("AJ02BB"));
					tempMap.put("SJ02BB",   rs.getBigDecimal("SJ02BB"));
					tempMap.put("IJ02BB",   rs.getBigDecimal("IJ02BB"));
					tempMap.put("RJ02BB",   rs.getBigDecimal("RJ02BB"));
					tempMap.put("EJ02BB",   rs.getBigDecimal("EJ02BB")); 
					tempMap.put("BJ02BB",  rs.getString("BJ02BB").trim()); 
					tempMap.put("AJ03BB",   rs.getBigDecimal("AJ03BB"));
					tempMap.put("SJ03BB",   rs.getBigDecimal("SJ03BB"));
					tempMap.put("IJ03BB",   rs.getBigDecimal("IJ03BB")); 
					tempMap.put("RJ03BB",   rs.getBigDecimal("RJ03BB")); 
					tempMap.put("EJ03BB",   rs.getBigDecimal("EJ03BB"));  
					tempMap.put("BJ03BB",  rs.getString("BJ03BB").trim()); 
					tempMap.put("AJ04BB",   rs.getBigDecimal("AJ04BB"));
					tempMap.put("SJ04BB",   rs.getBigDecimal("SJ04BB"));
					tempMap.put("IJ04BB",   rs.getBigDecimal("IJ04BB")); 
					tempMap.put("RJ04BB",   rs.getBigDecimal("RJ04BB")); 
					tempMap.put("EJ04BB",   rs.getBigDecimal("EJ04BB"));  
					tempMap.put("BJ04BB",  rs.getString("BJ04BB").trim()); 
					tempMap.put("AJ05BB",   rs.getBigDecimal("AJ05BB"));
					tempMap.put("SJ05BB",   rs.getBigDecimal("SJ05BB"));
					tempMap.put("IJ05BB",   rs.getBigDecimal("IJ05BB")); 
					tempMap.put("RJ05BB",   rs.getBigDecimal("RJ05BB")); 
					tempMap.put("EJ05BB",   rs.getBigDecimal("EJ05BB"));   
					tempMap.put("BJ05BB",  rs.getString("BJ05BB").trim()); 
					tempMap.put("AJ06BB",   rs.getBigDecimal("AJ06BB"));
					tempMap.put("SJ06BB",   rs.getBigDecimal("SJ06BB"));
					tempMap.put("IJ06BB",   rs.getBigDecimal("IJ06BB")); 
					tempMap.put("RJ06BB",   rs.getBigDecimal("RJ06BB")); 
					tempMap.put("EJ06BB",   rs.getBigDecimal("EJ06BB"));  
					tempMap.put("BJ06BB",  rs.getString("BJ06BB").trim()); 										
					// SI is numeric and CA text, pair by pair.
					tempMap.put("SI01BB",   rs.getBigDecimal("SI01BB")); 
					tempMap.put("CA01BB",   rs.getString("CA01BB").trim()); 
					tempMap.put("SI02BB",   rs.getBigDecimal("SI02BB")); 
					tempMap.put("CA02BB",   rs.getString("CA02BB").trim());
					tempMap.put("SI03BB",   rs.getBigDecimal("SI03BB")); 
					tempMap.put("CA03BB",   rs.getString("CA03BB").trim());
					tempMap.put("SI04BB",   rs.getBigDecimal("SI04BB")); 
					tempMap.put("CA04BB",   rs.getString("CA04BB").trim());
					tempMap.put("SI05BB",   rs.getBigDecimal("SI05BB")); 
					tempMap.put("CA05BB",   rs.getString("CA05BB").trim());
					tempMap.put("SI06BB",   rs.getBigDecimal("SI06BB")); 
					tempMap.put("CA06BB",   rs.getString("CA06BB").trim());
					tempMap.put("SI07BB",   rs.getBigDecimal("SI07BB")); 
					tempMap.put("CA07BB",   rs.getString("CA07BB").trim());
					tempMap.put("SI08BB",   rs.getBigDecimal("SI08BB")); 
					tempMap.put("CA08BB",   rs.getString("CA08BB").trim());
					tempMap.put("SI09BB",   rs.getBigDecimal("SI09BB")); 
					tempMap.put("CA09BB",   rs.getString("CA09BB").trim());
					tempMap.put("SI10BB",   rs.getBigDecimal("SI10BB")); 
					tempMap.put("CA10BB",   rs.getString("CA10BB").trim());
					tempMap.put("SI11BB",   rs.getBigDecimal("SI11BB")); 
					tempMap.put("CA11BB",   rs.getString("CA11BB").trim());
					tempMap.put("SI12BB",   rs.getBigDecimal("SI12BB")); 
					tempMap.put("CA12BB",   rs.getString("CA12BB").trim());
					tempMap.put("SI13BB",   rs.getBigDecimal("SI13BB")); 
					tempMap.put("CA13BB",   rs.getString("CA13BB").trim());
					tempMap.put("SI14BB",   rs.getBigDecimal("SI14BB")); 
					tempMap.put("CA14BB",   rs.getString("CA14BB").trim());
					tempMap.put("SI15BB",   rs.getBigDecimal("SI15BB")); 
					tempMap.put("CA15BB",   rs.getString("CA15BB").trim());
       		        
	            }//1^ record
	            else {
	                // With no row the snapshot is cleared, so isDirty reports clean and persist
	                // skips the update until a row is loaded again.
	                originalValueMap = null;
	                return false;
	            }
            } catch (SQLException e) {
                // The error is logged and not rethrown. The partly filled tempMap is dropped and
                // no snapshot is kept.
                log.error("Errore nella mappatura campi da DB a video: "+e);
                // Clearing the snapshot on error also makes isDirty false, so a Save right after a
                // failed read writes nothing.
                originalValueMap = null;
                return false;
            }
            finally
            {
                // Closes both the result set and the statement on every path, including
                // exceptions. This happens before the snapshot is published.
                StatementFactory.close(rs, st);
            }
            // This runs only when a row was found and read in full, so the method returns true
            // with a full map.
            originalValueMap = Collections.unmodifiableMap(tempMap);
            // The stored map is unmodifiable, so later edits cannot change the values as they were
            // read from the database.
            return true;
        }
        else return false;
    }

	/**
	 * Copies the values of the form's widgets into the updated value map,
	 * keyed by field code. Check boxes are stored as "S" or "N".
	 */
	private void videoToDbExchange() {
		// This variable is reused for every check box. Each if below assigns it in both branches,
		// so one box's value never carries over to the next key.
		String value;

		// Plain text fields are stored trimmed, so surrounding blanks never reach the map. A field
		// holding only spaces is stored as an empty string.
		updatedValueMap.put("NIEMBB", NIEMBBText.getText().trim());
		updatedValueMap.put("CIEMBB", CIEMBBText.getText().trim());
		updatedValueMap.put("TPEMBB", TPEMBBText.getText().trim());
		updatedValueMap.put("IDEMBB", IDEMBBText.getText().trim());
		updatedValueMap.put("DENCBB", DENCBBText.getText().trim());
		updatedValueMap.put("NIRLBB", NIRLBBText.getText().trim());
		// The customer-side text fields follow the issuer's.
		updatedValueMap.put("NICOBB", NICOBBText.getText().trim());
		updatedValueMap.put("CICOBB", CICOBBText.getText().trim());
		updatedValueMap.put("TPCOBB", TPCOBBText.getText().trim());
		updatedValueMap.put("IDCOBB", IDCOBBText.getText().trim());
		updatedValueMap.put("NRREBB", NRREBBText.getText().trim());
		updatedValueMap.put("NIFRBB", NIFRBBText.getText().trim());
		// SERI and SERF are trimmed like the others.
		updatedValueMap.put("SERIBB", SERIBBText.getText().trim());
		updatedValueMap.put("SERFBB", SERFBBText.getText().trim());
		// Only the three date pickers are checked for null, and a missing picker stores null under
		// its key. Every other widget is read directly, so it must already be created when this
		// runs.
		updatedValueMap.put("DTFTBB", DTFTBBDatetime != null? DTFTBBDatetime.getValue() : null);
		// Each combo must have an item selected before this method runs. With nothing selected,
		// getSelectionIndex returns -1 and getItem(-1) throws IllegalArgumentException. That stops
		// the copy partway, and the keys written before it stay in the map. The same holds for
		// every combo read below.
		updatedValueMap.put("TPFTBB", TPFTBBCombo.getItem(TPFTBBCombo.getSelectionIndex()).trim());
		// getItem returns the item text, trimmed the same way as the text fields.
		updatedValueMap.put("TPRTBB", TPRTBBCombo.getItem(TPRTBBCombo.getSelectionIndex()).trim());
		// FormattedText values go into the map exactly as the widget's getValue returns them.
		// Unlike the plain text fields, they are not trimmed or turned into strings here.
		updatedValueMap.put("IMPRBB", IMPRBBText.getValue());
		updatedValueMap.put("IMSRBB", IMSRBBText.getValue());
		updatedValueMap.put("RCRTBB", RCRTBBText.getValue());
		updatedValueMap.put("DTOPBB", DTOPBBDatetime != null? DTOPBBDatetime.getValue() : null);
		// TPO1 to TPO3 need a selection too.
		updatedValueMap.put("TPO1BB", TPO1BBCombo.getItem(TPO1BBCombo.getSelectionIndex()).trim());
		updatedValueMap.put("TPO2BB", TPO2BBCombo.getItem(TPO2BBCombo.getSelectionIndex()).trim());
		updatedValueMap.put("TPO3BB", TPO3BBCombo.getItem(TPO3BBCombo.getSelectionIndex()).trim());
		// DSUP and NRAF are plain text.
		updatedValueMap.put("DSUPBB", DSUPBBText.getText().trim());
		updatedValueMap.put("NRAFBB", NRAFBBText.getText().trim());
		updatedValueMap.put("IMPOBB", IMPOBBText.getValue());
		updatedValueMap.put("IMFTBB", IMFTBBText.getValue());
		updatedValueMap.put("IMSIBB", IMSIBBText.getValue());

		// The map keys are written as literals, so renaming a widget field does not rename its
		// key. Any code reading the map still expects the key exactly as written here.
		if (EMTRBBButton.getSelection()) {value = "S";} else {value = "N";}
		// Worked example: a ticked EMTR box stores "S" under EMTRBB, and an empty one "N".
		updatedValueMap.put("EMTRBB", value);

		if (DDESBBButton.getSelection()) {value = "S";} else {value = "N";}
		updatedValueMap.put("DDESBB", value);

		if (CUPOBBButton.getSelection()) {value = "S";} else {value = "N";}
		updatedValueMap.put("CUPOBB", value);

		// REEX is plain text among the flags.
		updatedValueMap.put("REEXBB", REEXBBText.getText().trim());

		if (FASIBBButton.getSelection()) {value = "S";} else {value = "N";}
		updatedValueMap.put("FASIBB", value);

		if (DIINBBButton.getSelection()) {value = "S";} else {value = "N";}
		updatedValueMap.put("DIINBB", value);

		if (MACRBBButton.getSelection()) {value = "S";} else {value = "N";}
		updatedValueMap.put("MACRBB", value);

		if (FATEBBButton.getSelection()) {value = "S";} else {value = "N";}
		updatedValueMap.put("FATEBB", value);

		if (SEIDBBButton.getSelection()) {value = "S";} else {value = "N";}
		updatedValueMap.put("SEIDBB", value);

		updatedValueMap.put("DTRGBB", DTRGBBDatetime != null? DTRGBBDatetime.getValue() : null);
		// IVDT and ESDT are FormattedText values.
		updatedValueMap.put("IVDTBB", IVDTBBText.getValue());
		// This is the same check box mapping as the if blocks, written as a conditional
		// expression: selected gives "S", otherwise "N".
		updatedValueMap.put("DTSUBB", DTSUBBButton.getSelection()? "S" : "N");
		updatedValueMap.put("ESDTBB", ESDTBBText.getValue());
		// PRDT needs a selection, like every combo here.
		updatedValueMap.put("PRDTBB", PRDTBBCombo.getItem(PRDTBBCombo.getSelectionIndex()).trim());
		// The seven TPES combos pair with the seven IMES amounts by position. The first pair
		// carries no digit (TPESBB, IMESBB), and the others are numbered 2 to 7.
		updatedValueMap.put("TPESBB", TPESBBCombo.getItem(TPESBBCombo.getSelectionIndex()).trim());
		updatedValueMap.put("TPES2BB", TPES2BBCombo.getItem(TPES2BBCombo.getSelectionIndex()).trim());
		updatedValueMap.put("TPES3BB", TPES3BBCombo.getItem(TPES3BBCombo.getSelectionIndex()).trim());
		updatedValueMap.put("TPES4BB", TPES4BBCombo.getItem(TPES4BBCombo.getSelectionIndex()).trim());
		updatedValueMap.put("TPES5BB", TPES5BBCombo.getItem(TPES5BBCombo.getSelectionIndex()).trim());
		updatedValueMap.put("TPES6BB", TPES6BBCombo.getItem(TPES6BBCombo.getSelectionIndex()).trim());
		updatedValueMap.put("TPES7BB", TPES7BBCombo.getItem(TPES7BBCombo.getSelectionIndex()).trim());
		// The exemption amounts follow the seven types.
		updatedValueMap.put("IMESBB", IMESBBText.getValue());
		updatedValueMap.put("IMES2BB", IMES2BBText.getValue());
		updatedValueMap.put("IMES3BB", IMES3BBText.getValue());
		updatedValueMap.put("IMES4BB", IMES4BBText.getValue());
		updatedValueMap.put("IMES5BB", IMES5BBText.getValue());
		updatedValueMap.put("IMES6BB", IMES6BBText.getValue());
		updatedValueMap.put("IMES7BB", IMES7BBText.getValue());
		// The CLSOBB combo closes the TPES/IMES group, and CLS2BB does the same after the
		// TPE2/IME2 group. Both follow the same rule as the other combos and need a selection.
		updatedValueMap.put("CLSOBB", CLSOBBCombo.getItem(CLSOBBCombo.getSelectionIndex()).trim());
		// Rows 01 to 06 each hold the same seven amounts (AL, IM, IS, AR, IR, CO, IA) followed by
		// one BE check box. A row is complete only when all eight keys with its two-digit suffix
		// are written.
		updatedValueMap.put("AL01BB", AL01BBText.getValue());
		// IM01 to IA01 follow AL01 in column order.
		updatedValueMap.put("IM01BB", IM01BBText.getValue());
		updatedValueMap.put("IS01BB", IS01BBText.getValue());
		updatedValueMap.put("AR01BB", AR01BBText.getValue());
		updatedValueMap.put("IR01BB", IR01BBText.getValue());
		updatedValueMap.put("CO01BB", CO01BBText.getValue());
		updatedValueMap.put("IA01BB", IA01BBText.getValue());

		if (BE01BBButton.getSelection()) {value = "S";} else {value = "N";}
		// BE01 stores "S" or "N", the value loadData tests for.
		updatedValueMap.put("BE01BB", value);

		updatedValueMap.put("AL02BB", AL02BBText.getValue());
		updatedValueMap.put("IM02BB", IM02BBText.getValue());
		updatedValueMap.put("IS02BB", IS02BBText.getValue());
		updatedValueMap.put("AR02BB", AR02BBText.getValue());
		updatedValueMap.put("IR02BB", IR02BBText.getValue());
		updatedValueMap.put("CO02BB", CO02BBText.getValue());
		updatedValueMap.put("IA02BB", IA02BBText.getValue());

		if (BE02BBButton.getSelection()) {value = "S";} else {value = "N";}
		updatedValueMap.put("BE02BB", value);

		updatedValueMap.put("AL03BB", AL03BBText.getValue());
		updatedValueMap.put("IM03BB", IM03BBText.getValue());
		updatedValueMap.put("IS03BB", IS03BBText.getValue());
		updatedValueMap.put("AR03BB", AR03BBText.getValue());
		updatedValueMap.put("IR03BB", IR03BBText.getValue());
		updatedValueMap.put("CO03BB", CO03BBText.getValue());
		updatedValueMap.put("IA03BB", IA03BBText.getValue());

		if (BE03BBButton.getSelection()) {value = "S";} else {value = "N";}
		updatedValueMap.put("BE03BB", value);

		updatedValueMap.put("AL04BB", AL04BBText.getValue());
		updatedValueMap.put("IM04BB", IM04BBText.getValue());
		updatedValueMap.put("IS04BB", IS04BBText.getValue());
		updatedValueMap.put("AR04BB", AR04BBText.getValue());
		updatedValueMap.put("IR04BB", IR04BBText.getValue());
		updatedValueMap.put("CO04BB", CO04BBText.getValue());
		updatedValueMap.put("IA04BB", IA04BBText.getValue());

		if (BE04BBButton.getSelection()) {value = "S";} else {value = "N";}
		updatedValueMap.put("BE04BB", value);

		updatedValueMap.put("AL05BB", AL05BBText.getValue());
		updatedValueMap.put("IM05BB", IM05BBText.getValue());
		updatedValueMap.put("IS05BB", IS05BBText.getValue());
		updatedValueMap.put("AR05BB", AR05BBText.getValue());
		updatedValueMap.put("IR05BB", IR05BBText.getValue());
		updatedValueMap.put("CO05BB", CO05BBText.getValue());
		updatedValueMap.put("IA05BB", IA05BBText.getValue());

		if (BE05BBButton.getSelection()) {value = "S";} else {value = "N";}
		updatedValueMap.put("BE05BB", value);

		updatedValueMap.put("AL06BB", AL06BBText.getValue());
		updatedValueMap.put("IM06BB", IM06BBText.getValue());
		updatedValueMap.put("IS06BB", IS06BBText.getValue());
		updatedValueMap.put("AR06BB", AR06BBText.getValue());
		updatedValueMap.put("IR06BB", IR06BBText.getValue());
		updatedValueMap.put("CO06BB", CO06BBText.getValue());
		updatedValueMap.put("IA06BB", IA06BBText.getValue());

		if (BE06BBButton.getSelection()) {value = "S";} else {value = "N";}
		updatedValueMap.put("BE06BB", value);

		// INS1 and INS2 are FormattedText values.
		updatedValueMap.put("INS1BB", INS1BBText.getValue());
		updatedValueMap.put("INS2BB", INS2BBText.getValue());
		// The seven TPE2 combos pair with the seven IME2 amounts, numbered the same way as the
		// TPES group. TPE2BB and IME2BB are the first pair, followed by 22 to 27.
		updatedValueMap.put("TPE2BB", TPE2BBCombo.getItem(TPE2BBCombo.getSelectionIndex()).trim());
		updatedValueMap.put("TPE22BB", TPE22BBCombo.getItem(TPE22BBCombo.getSelectionIndex()).trim());
		updatedValueMap.put("TPE23BB", TPE23BBCombo.getItem(TPE23BBCombo.getSelectionIndex()).trim());
		updatedValueMap.put("TPE24BB", TPE24BBCombo.getItem(TPE24BBCombo.getSelectionIndex()).trim());
		updatedValueMap.put("TPE25BB", TPE25BBCombo.getItem(TPE25BBCombo.getSelectionIndex()).trim());
		updatedValueMap.put("TPE26BB", TPE26BBCombo.getItem(TPE26BBCombo.getSelectionIndex()).trim());
		updatedValueMap.put("TPE27BB", TPE27BBCombo.getItem(TPE27BBCombo.getSelectionIndex()).trim());
		// The plafond amounts follow the seven types.
		updatedValueMap.put("IME2BB", IME2BBText.getValue());
		updatedValueMap.put("IME22BB", IME22BBText.getValue());
		updatedValueMap.put("IME23BB", IME23BBText.getValue());
		updatedValueMap.put("IME24BB", IME24BBText.getValue());
		updatedValueMap.put("IME25BB", IME25BBText.getValue());
		updatedValueMap.put("IME26BB", IME26BBText.getValue());
		updatedValueMap.put("IME27BB", IME27BBText.getValue());
		// CLS2 needs a selection, like CLSO.
		updatedValueMap.put("CLS2BB", CLS2BBCombo.getItem(CLS2BBCombo.getSelectionIndex()).trim());
		// Rows 21 to 26 each hold three amounts (AS, IS, SS) and no check box. The IS keys here
		// carry the suffixes 21 to 26, so they never collide with IS01BB to IS06BB above.
		updatedValueMap.put("AS21BB", AS21BBText.getValue());
		updatedValueMap.put("IS21BB", IS21BBText.getValue());
		updatedValueMap.put("SS21BB", SS21BBText.getValue());
		updatedValueMap.put("AS22BB", AS22BBText.getValue());
		updatedValueMap.put("IS22BB", IS22BBText.getValue());
		updatedValueMap.put("SS22BB", SS22BBText.getValue());
		updatedValueMap.put("AS23BB", AS23BBText.getValue());
		updatedValueMap.put("IS23BB", IS23BBText.getValue());
		updatedValueMap.put("SS23BB", SS23BBText.getValue());
		updatedValueMap.put("AS24BB", AS24BBText.getValue());
		updatedValueMap.put("IS24BB", IS24BBText.getValue());
		updatedValueMap.put("SS24BB", SS24BBText.getValue());
		updatedValueMap.put("AS25BB", AS25BBText.getValue());
		updatedValueMap.put("IS25BB", IS25BBText.getValue());
		updatedValueMap.put("SS25BB", SS25BBText.getValue());
		updatedValueMap.put("AS26BB", AS26BBText.getValue());
		updatedValueMap.put("IS26BB", IS26BBText.getValue());
		updatedValueMap.put("SS26BB", SS26BBText.getValue());
		// SNS1 and SNS2 close the plafond group.
		updatedValueMap.put("SNS1BB", SNS1BBText.getValue());
		updatedValueMap.put("SNS2BB", SNS2BBText.getValue());
		// Rows J01 to J06 each hold five amounts (AJ, IJ, SJ, RJ, EJ) followed by one BJ check
		// box, stored as "S" or "N".
		updatedValueMap.put("AJ01BB", AJ01BBText.getValue());
		updatedValueMap.put("IJ01BB", IJ01BBText.getValue());
		updatedValueMap.put("SJ01BB", SJ01BBText.getValue());
		updatedValueMap.put("RJ01BB", RJ01BBText.getValue());
		updatedValueMap.put("EJ01BB", EJ01BBText.getValue());

		if (BJ01BBButton.getSelection()) {value = "S";} else {value = "N";}
		// BJ01 stores "S" or "N".
		updatedValueMap.put("BJ01BB", value);

		updatedValueMap.put("AJ02BB", AJ02BBText.getValue());
		updatedValueMap.put("IJ02BB", IJ02BBText.getValue());
		updatedValueMap.put("SJ02BB", SJ02BBText.getValue());
		updatedValueMap.put("RJ02BB", RJ02BBText.getValue());
		updatedValueMap.put("EJ02BB", EJ02BBText.getValue());

		if (BJ02BBButton.getSelection()) {value = "S";} else {value = "N";}
		updatedValueMap.put("BJ02BB", value);

		updatedValueMap.put("AJ03BB", AJ03BBText.getValue());
		updatedValueMap.put("IJ03BB", IJ03BBText.getValue());
		updatedValueMap.put("SJ03BB", SJ03BBText.getValue());
		updatedValueMap.put("RJ03BB", RJ03BBText.getValue());
		updatedValueMap.put("EJ03BB", EJ03BBText.getValue());

		if (BJ03BBButton.getSelection()) {value = "S";} else {value = "N";}
		updatedValueMap.put("BJ03BB", value);

		updatedValueMap.put("AJ04BB", AJ04BBText.getValue());
		updatedValueMap.put("IJ04BB", IJ04BBText.getValue());
		updatedValueMap.put("SJ04BB", SJ04BBText.getValue());
		updatedValueMap.put("RJ04BB", RJ04BBText.getValue());
		updatedValueMap.put("EJ04BB", EJ04BBText.getValue());

		if (BJ04BBButton.getSelection()) {value = "S";} else {value = "N";}
		updatedValueMap.put("BJ04BB", value);

		updatedValueMap.put("AJ05BB", AJ05BBText.getValue());
		updatedValueMap.put("IJ05BB", IJ05BBText.getValue());
		updatedValueMap.put("SJ05BB", SJ05BBText.getValue());
		updatedValueMap.put("RJ05BB", RJ05BBText.getValue());
		updatedValueMap.put("EJ05BB", EJ05BBText.getValue());

		if (BJ05BBButton.getSelection()) {value = "S";} else {value = "N";}
		updatedValueMap.put("BJ05BB", value);

		updatedValueMap.put("AJ06BB", AJ06BBText.getValue());
		updatedValueMap.put("IJ06BB", IJ06BBText.getValue());
		updatedValueMap.put("SJ06BB", SJ06BBText.getValue());
		updatedValueMap.put("RJ06BB", RJ06BBText.getValue());
		updatedValueMap.put("EJ06BB", EJ06BBText.getValue());

		if (BJ06BBButton.getSelection()) {value = "S";} else {value = "N";}
		updatedValueMap.put("BJ06BB", value);

		// For each index 01 to 15, an SI formatted value is followed by a CA plain text field. The
		// CA fields are read with getText and trimmed like the other plain text fields, while the
		// SI fields go in untouched.
		updatedValueMap.put("SI01BB", SI01BBText.getValue());
		// CA text is trimmed.
		updatedValueMap.put("CA01BB", CA01BBText.getText().trim());
		updatedValueMap.put("SI02BB", SI02BBText.getValue());
		updatedValueMap.put("CA02BB", CA02BBText.getText().trim());
		updatedValueMap.put("SI03BB", SI03BBText.getValue());
		updatedValueMap.put("CA03BB", CA03BBText.getText().trim());
		updatedValueMap.put("SI04BB", SI04BBText.getValue());
		updatedValueMap.put("CA04BB", CA04BBText.getText().trim());
		updatedValueMap.put("SI05BB", SI05BBText.getValue());
		updatedValueMap.put("CA05BB", CA05BBText.getText().trim());
		updatedValueMap.put("SI06BB", SI06BBText.getValue());
		updatedValueMap.put("CA06BB", CA06BBText.getText().trim());
		updatedValueMap.put("SI07BB", SI07BBText.getValue());
		updatedValueMap.put("CA07BB", CA07BBText.getText().trim());
		updatedValueMap.put("SI08BB", SI08BBText.getValue());
		updatedValueMap.put("CA08BB", CA08BBText.getText().trim());
		updatedValueMap.put("SI09BB", SI09BBText.getValue());
		updatedValueMap.put("CA09BB", CA09BBText.getText().trim());
		updatedValueMap.put("SI10BB", SI10BBText.getValue());
		updatedValueMap.put("CA10BB", CA10BBText.getText().trim());
		updatedValueMap.put("SI11BB", SI11BBText.getValue());
		updatedValueMap.put("CA11BB", CA11BBText.getText().trim());
		updatedValueMap.put("SI12BB", SI12BBText.getValue());
		updatedValueMap.put("CA12BB", CA12BBText.getText().trim());
		updatedValueMap.put("SI13BB", SI13BBText.getValue());
		updatedValueMap.put("CA13BB", CA13BBText.getText().trim());
		updatedValueMap.put("SI14BB", SI14BBText.getValue());
		updatedValueMap.put("CA14BB", CA14BBText.getText().trim());
		updatedValueMap.put("SI15BB", SI15BBText.getValue());
		// Each call overwrites every key it writes, so a value left from an earlier copy survives
		// only if this copy stops partway.
		updatedValueMap.put("CA15BB", CA15BBText.getText().trim());
	}

	/**
	 * Metodo che esegue la UPDATE su CGETB00F con i valori modificati.
	 *
	 * @return false when the update ended with a database error
	 */
	private boolean persist() {

		// Declared outside the try so the finally can close it.
		PreparedStatement st = null;

		/**
		 * Se il form non contiene modifiche, salta il salvataggio
		 */
		if (!isDirty()) {
			// When isDirty() reports no edits, no statement is prepared and no row is touched.
			return true;
		}
		try {
			// Every column listed in SET is rewritten, not only the edited ones. Placeholders are
			// positional, so the setters below must keep this exact order and count. There are 210
			// SET values, with MANUBB as the 210th, then the 7 WHERE key values, 217 in all.
			// Adding or moving a column here shifts the index of every setter after it.
			String sql = "UPDATE " + SqlLibrary.getInstance().getFileLibraryName("CGETB00F") + " set "
							 + "NIEMBB = ?, CIEMBB = ?, TPEMBB = ?, IDEMBB = ?, DENCBB = ?," 
							 + " NIRLBB = ?, NICOBB = ?, CICOBB = ?, TPCOBB = ?, IDCOBB = ?," 
							 + " NRREBB = ?, NIFRBB = ?,"
							 + " SERIBB = ?, SERFBB = ?, DTFTBB = ?, TPFTBB = ?, TPRTBB = ?,"
							 + " IMPRBB = ?, IMSRBB = ?, RCRTBB = ?, DTOPBB = ?, TPO1BB = ?,"
							 + " TPO2BB = ?, TPO3BB = ?, DSUPBB = ?, NRAFBB = ?, IMPOBB = ?,"
							 + " IMFTBB = ?, IMSIBB = ?, EMTRBB = ?, DDESBB = ?, CUPOBB = ?,"
							 + " REEXBB = ?, FASIBB = ?, DIINBB = ?, MACRBB = ?, FATEBB = ?, SEIDBB = ?,"
							 + " DTRGBB = ?, IVDTBB = ?, DTSUBB = ?, ESDTBB = ?, PRDTBB = ?,"
							 + " TPESBB = ?, IMESBB = ?,"
							 + " TPES2BB = ?, IMES2BB = ?,"
							 + " TPES3BB = ?, IMES3BB = ?,"
							 + " TPES4BB = ?, IMES4BB = ?,"
							 + " TPES5BB = ?, IMES5BB = ?,"
							 + " TPES6BB = ?, IMES6BB = ?,"
							 + " TPES7BB = ?, IMES7BB = ?,"
							 + " CLSOBB = ?,"
							 + " AL01BB = ?, IM01BB = ?, IS01BB = ?, AR01BB = ?,"
							 + " IR01BB = ?, CO01BB = ?, IA01BB = ?, BE01BB = ?,"
							 + " AL02BB = ?, IM02BB = ?, IS02BB = ?, AR02BB = ?,"
							 + " IR02BB = ?, CO02BB = ?, IA02BB = ?, BE02BB = ?,"
							 + " AL03BB = ?, IM03BB = ?, IS03BB = ?, AR03BB = ?,"
							 + " IR03BB = ?, CO03BB = ?, IA03BB = ?, BE03BB = ?,"
							 + " AL04BB = ?, IM04BB = ?, IS04BB = ?, AR04BB = ?,"
							 + " IR04BB = ?, CO04BB = ?, IA04BB = ?, BE04BB = ?,"
							 + " AL05BB = ?, IM05BB = ?, IS05BB = ?, AR05BB = ?,"
							 + " IR05BB = ?, CO05BB = ?, IA05BB = ?, BE05BB = ?,"
							 + " AL06BB = ?, IM06BB = ?, IS06BB = ?, AR06BB = ?,"
							 + " IR06BB = ?, CO06BB = ?, IA06BB = ?, BE06BB = ?,"
							 + " INS1BB = ?, INS2BB = ?,"
							 + " TPE2BB = ?, IME2BB = ?,"
							 + " TPE22BB = ?, IME22BB = ?,"
							 + " TPE23BB = ?, IME23BB = ?,"
							 + " TPE24BB = ?, IME24BB = ?,"
							 + " TPE25BB = ?, IME25BB = ?,"
							 + " TPE26BB = ?, IME26BB = ?,"
							 + " TPE27BB = ?, IME27BB = ?,"
							 + " CLS2BB = ?,"
							 + " AS21BB = ?, IS21BB = ?, SS21BB = ?, AS22BB = ?, IS22BB = ?, SS22BB = ?,"
							 + " AS23BB = ?, IS23BB = ?, SS23BB = ?, AS24BB = ?, IS24BB = ?, SS24BB = ?,"
							 + " AS25BB = ?, IS25BB = ?, SS25BB = ?, AS26BB = ?, IS26BB = ?, SS26BB = ?,"
							 + " SNS1BB = ?, SNS2BB = ?,"
							 + " AJ01BB = ?, IJ01BB = ?, SJ01BB = ?, RJ01BB = ?, EJ01BB = ?, BJ01BB = ?,"
							 + " AJ02BB = ?, IJ02BB = ?, SJ02BB = ?, RJ02BB = ?, EJ02BB = ?, BJ02BB = ?,"
							 + " AJ03BB = ?, IJ03BB = ?, SJ03BB = ?, RJ03BB = ?, EJ03BB = ?, BJ03BB = ?," 
							 + " AJ04BB = ?, IJ04BB = ?, SJ04BB = ?, RJ04BB = ?, EJ04BB = ?, BJ04BB = ?,"
							 + " AJ05BB = ?, IJ05BB = ?, SJ05BB = ?, RJ05BB = ?, EJ05BB = ?, BJ05BB = ?," 
							 + " AJ06BB = ?, IJ06BB = ?, SJ06BB = ?, RJ06BB = ?, EJ06BB = ?, BJ06BB = ?,"
							 + " SI01BB = ?, CA01BB = ?, SI02BB = ?, CA02BB = ?, SI03BB = ?, CA03BB = ?,"
							 + " SI04BB = ?, CA04BB = ?, SI05BB = ?, CA05BB = ?, SI06BB = ?, CA06BB = ?,"
							 + " SI07BB = ?, CA07BB = ?, SI08BB = ?, CA08BB = ?, SI09BB = ?, CA09BB = ?,"
							 + " SI10BB = ?, CA10BB = ?, SI11BB = ?, CA11BB = ?, SI12BB = ?, CA12BB = ?,"
							 + " SI13BB = ?, CA13BB = ?, SI14BB = ?, CA14BB = ?, SI15BB = ?, CA15BB = ?,"
							 + " MANUBB = ?"
							 + " WHERE ANNOBB = ? and MESEBB = ? and TPIVBB = ? and PROGBB = ? "
							 + " and TPGIBB = ? and AAPRBB = ? and NONPBB = ? ";
			// The statement comes from StatementFactory and is closed in the finally on every
			// path.
			st = StatementFactory.newPreparedStatement(sql);
			
			/** Recupero le date presenti nella map dei campi aggiornati */
			int dataFattura = toYyyymmdd(updatedValueMap.get("DTFTBB"));
			// The three dates go in as ints with setInt: DTFTBB at position 15, DTOPBB at 21 and
			// DTRGBB at 39.
			int dataOperazione = toYyyymmdd(updatedValueMap.get("DTOPBB"));
			// A cleared or missing date gives 0 through toYyyymmdd, so 0 is written into its
			// column rather than NULL.
			int dataRegistrazione = toYyyymmdd(updatedValueMap.get("DTRGBB"));
			// MANUBB is not taken from the map. NonManutenzionato and Manutenzionato both become
			// Manutenzionato. Sospeso and ManutenzionatoSospeso both become ManutenzionatoSospeso,
			// so the Sospeso state is kept through an edit. Any other flag leaves newManu as the
			// empty string, and that is what gets written.
			String newManu = "";
			// These four checks are separate ifs, not else-if. They stay consistent only while the
			// four getFlag() values differ from one another.
			if (valMANUBB.equals(TipoManutenzione.NonManutenzionato.getFlag())) {
				// Worked example: a row read with the NonManutenzionato flag is written back with
				// the Manutenzionato flag.
				newManu = TipoManutenzione.Manutenzionato.getFlag();
			} 
			if (valMANUBB.equals(TipoManutenzione.Manutenzionato.getFlag())) {
				newManu = TipoManutenzione.Manutenzionato.getFlag();
			}
			if(valMANUBB.equals(TipoManutenzione.Sospeso.getFlag())){
				newManu = TipoManutenzione.ManutenzionatoSospeso.getFlag();
			}
			if(valMANUBB.equals(TipoManutenzione.ManutenzionatoSospeso.getFlag())){
				newManu = TipoManutenzione.ManutenzionatoSospeso.getFlag();
			}
			/**
			 * Inizio modifiche sul db (CGETB00F)
			 */
			int i = 1;
			// Positions 1 to 14 are text columns. i advances once per setter, so it always equals
			// the placeholder being bound.
			st.setString(i++, String.valueOf(updatedValueMap.get("NIEMBB")));
			// String.valueOf turns a missing key or a null value into the text null, which is then
			// written as those four letters.
			st.setString(i++, String.valueOf(updatedValueMap.get("CIEMBB")));
			st.setString(i++, String.valueOf(updatedValueMap.get("TPEMBB")));
			st.setString(i++, String.valueOf(updatedValueMap.get("IDEMBB")));
			st.setString(i++, String.valueOf(updatedValueMap.get("DENCBB")));
			st.setString(i++, String.valueOf(updatedValueMap.get("NIRLBB")));
			st.setString(i++, String.valueOf(updatedValueMap.get("NICOBB")));
			st.setString(i++, String.valueOf(updatedValueMap.get("CICOBB")));
			st.setString(i++, String.valueOf(updatedValueMap.get("TPCOBB")));
			st.setString(i++, String.valueOf(updatedValueMap.get("IDCOBB")));
			st.setString(i++, String.valueOf(updatedValueMap.get("NRREBB")));
			st.setString(i++, String.valueOf(updatedValueMap.get("NIFRBB")));
			st.setString(i++, String.valueOf(updatedValueMap.get("SERIBB")));
			// SERFBB is position 14, the last text column before the first date.
			st.setString(i++, String.valueOf(updatedValueMap.get("SERFBB")));
			// Position 15. The value comes from the converted date above, not straight from the
			// map.
			st.setInt(i++, dataFattura);
			// TPFT and TPRT are positions 16 and 17.
			st.setString(i++, String.valueOf(updatedValueMap.get("TPFTBB")));
			st.setString(i++, String.valueOf(updatedValueMap.get("TPRTBB")));
			// This rule applies to every amount below. A missing or null entry binds
			// BigDecimal.ZERO. Otherwise the value is turned into text and parsed, so the String
			// "12.50" and the BigDecimal 12.50 bind the same. Text that is not a number throws
			// NumberFormatException. That is not an SQLException, so it leaves persist() without
			// the message box.
			if(updatedValueMap.get("IMPRBB") == null) {
				// IMPR, IMSR and RCRT are positions 18 to 20.
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				// Text with a grouping separator, such as "1,234.50", is rejected by new
				// BigDecimal, while "1234.50" is accepted.
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("IMPRBB"))));
			}
			if(updatedValueMap.get("IMSRBB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("IMSRBB"))));
			}
			if(updatedValueMap.get("RCRTBB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("RCRTBB"))));
			}
			st.setInt(i++, dataOperazione);
			// TPO1 to TPO3 are positions 22 to 24.
			st.setString(i++, String.valueOf(updatedValueMap.get("TPO1BB")));
			st.setString(i++, String.valueOf(updatedValueMap.get("TPO2BB")));
			st.setString(i++, String.valueOf(updatedValueMap.get("TPO3BB")));
			// DSUP and NRAF are positions 25 and 26.
			st.setString(i++, String.valueOf(updatedValueMap.get("DSUPBB")));
			st.setString(i++, String.valueOf(updatedValueMap.get("NRAFBB")));
			if(updatedValueMap.get("IMPOBB") == null) {
				// IMPO, IMFT and IMSI are positions 27 to 29.
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("IMPOBB"))));
			}
			if(updatedValueMap.get("IMFTBB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("IMFTBB"))));
			}
			if(updatedValueMap.get("IMSIBB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("IMSIBB"))));
			}
			// Positions 30 to 38 hold the eight flags, bound as the "S" or "N" text from
			// videoToDbExchange, with REEX at 33 among them.
			st.setString(i++, String.valueOf(updatedValueMap.get("EMTRBB")));
			st.setString(i++, String.valueOf(updatedValueMap.get("DDESBB")));
			st.setString(i++, String.valueOf(updatedValueMap.get("CUPOBB")));
			// REEX, at position 33, is ordinary text between the flags.
			st.setString(i++, String.valueOf(updatedValueMap.get("REEXBB")));
			st.setString(i++, String.valueOf(updatedValueMap.get("FASIBB")));
			st.setString(i++, String.valueOf(updatedValueMap.get("DIINBB")));
			st.setString(i++, String.valueOf(updatedValueMap.get("MACRBB")));
			st.setString(i++, String.valueOf(updatedValueMap.get("FATEBB")));
			st.setString(i++, String.valueOf(updatedValueMap.get("SEIDBB")));
			// Position 39. IVDTBB and ESDTBB next to it are bound as numbers, while DTSUBB and
			// PRDTBB go in as text. Each setter type follows its own column, not its neighbours.
			st.setInt(i++, dataRegistrazione);
			if(updatedValueMap.get("IVDTBB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("IVDTBB"))));
			}
			st.setString(i++, String.valueOf(updatedValueMap.get("DTSUBB")));
			if(updatedValueMap.get("ESDTBB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("ESDTBB"))));
			}
			st.setString(i++, String.valueOf(updatedValueMap.get("PRDTBB")));
			// Seven TPES/IMES pairs follow, text then amount, at positions 44 to 57. The first
			// pair carries no digit: TPESBB, IMESBB.
			st.setString(i++, String.valueOf(updatedValueMap.get("TPESBB")));
			// IMESBB is position 45, right after TPESBB at 44.
			if(updatedValueMap.get("IMESBB") == null){  
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("IMESBB"))));
			}
			// TPES2BB is position 46 and IMES2BB 47; each later pair moves two positions on.
			st.setString(i++, String.valueOf(updatedValueMap.get("TPES2BB")));
			if(updatedValueMap.get("IMES2BB") == null ){
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("IMES2BB"))));
			}
			st.setString(i++, String.valueOf(updatedValueMap.get("TPES3BB")));
			if(updatedValueMap.get("IMES3BB") == null){
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("IMES3BB"))));
			} 
			st.setString(i++, String.valueOf(updatedValueMap.get("TPES4BB")));
			if(updatedValueMap.get("IMES4BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("IMES4BB"))));
			}
			st.setString(i++, String.valueOf(updatedValueMap.get("TPES5BB")));
			if(updatedValueMap.get("IMES5BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("IMES5BB"))));
			}
			st.setString(i++, String.valueOf(updatedValueMap.get("TPES6BB")));
			if(updatedValueMap.get("IMES6BB") == null){
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("IMES6BB"))));
			}
			// TPES7BB is position 56 and IMES7BB 57.
			st.setString(i++, String.valueOf(updatedValueMap.get("TPES7BB")));
			if(updatedValueMap.get("IMES7BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("IMES7BB"))));
			}
			// Position 58. The 01-06 blocks start at 59.
			st.setString(i++, String.valueOf(updatedValueMap.get("CLSOBB")));
			
			// blocchi 01 - 06
			
			if(updatedValueMap.get("AL01BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("AL01BB"))));
			}
			
			// IM01BB binds position 60 and IS01BB 61.
			if(updatedValueMap.get("IM01BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("IM01BB"))));
			}
			
			if(updatedValueMap.get("IS01BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("IS01BB"))));
			}
			
			if(updatedValueMap.get("AR01BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("AR01BB"))));
			}
				
			if(updatedValueMap.get("IR01BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("IR01BB"))));
			}
			
			if(updatedValueMap.get("CO01BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("CO01BB"))));
			}
			
			if(updatedValueMap.get("IA01BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("IA01BB"))));
			}
			// Each block is 8 parameters: seven amounts, then BExxBB as text. Block 01 covers 59
			// to 66, and block 06 ends at 106.
			st.setString(i++, String.valueOf(updatedValueMap.get("BE01BB")));
			
			// Row 02 starts at position 67.
			if(updatedValueMap.get("AL02BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("AL02BB"))));
			}
			
			if(updatedValueMap.get("IM02BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("IM02BB"))));
			}
			
			if(updatedValueMap.get("IS02BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("IS02BB"))));
			}
			
			if(updatedValueMap.get("AR02BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("AR02BB"))));
			}
				
			if(updatedValueMap.get("IR02BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("IR02BB"))));
			}
			
			if(updatedValueMap.get("CO02BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("CO02BB"))));
			}
			
			if(updatedValueMap.get("IA02BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("IA02BB"))));
			}
			st.setString(i++, String.valueOf(updatedValueMap.get("BE02BB")));		
			
			// Row 03 starts at position 75.
			if(updatedValueMap.get("AL03BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("AL03BB"))));
			}
			
			if(updatedValueMap.get("IM03BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("IM03BB"))));
			}
			
			if(updatedValueMap.get("IS03BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("IS03BB"))));
			}
			
			if(updatedValueMap.get("AR03BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("AR03BB"))));
			}
				
			if(updatedValueMap.get("IR03BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("IR03BB"))));
			}
			
			if(updatedValueMap.get("CO03BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("CO03BB"))));
			}
			
			if(updatedValueMap.get("IA03BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("IA03BB"))));
			}
			st.setString(i++, String.valueOf(updatedValueMap.get("BE03BB")));		
			
			// Row 04 starts at position 83.
			if(updatedValueMap.get("AL04BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("AL04BB"))));
			}
			
			if(updatedValueMap.get("IM04BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("IM04BB"))));
			}
			
			if(updatedValueMap.get("IS04BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("IS04BB"))));
			}
			
			if(updatedValueMap.get("AR04BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("AR04BB"))));
			}
				
			if(updatedValueMap.get("IR04BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("IR04BB"))));
			}
			
			if(updatedValueMap.get("CO04BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("CO04BB"))));
			}
			
			if(updatedValueMap.get("IA04BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("IA04BB"))));
			}
			st.setString(i++, String.valueOf(updatedValueMap.get("BE04BB")));		
			
			// Row 05 starts at position 91.
			if(updatedValueMap.get("AL05BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("AL05BB"))));
			}
			
			if(updatedValueMap.get("IM05BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("IM05BB"))));
			}
			
			if(updatedValueMap.get("IS05BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("IS05BB"))));
			}
			
			if(updatedValueMap.get("AR05BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("AR05BB"))));
			}
				
			if(updatedValueMap.get("IR05BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("IR05BB"))));
			}
			
			if(updatedValueMap.get("CO05BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("CO05BB"))));
			}
			
			if(updatedValueMap.get("IA05BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("IA05BB"))));
			}
			st.setString(i++, String.valueOf(updatedValueMap.get("BE05BB")));		
			
			// Row 06 starts at position 99.
			if(updatedValueMap.get("AL06BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("AL06BB"))));
			}
			
			if(updatedValueMap.get("IM06BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("IM06BB"))));
			}
			
			if(updatedValueMap.get("IS06BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("IS06BB"))));
			}
			
			if(updatedValueMap.get("AR06BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("AR06BB"))));
			}
				
			if(updatedValueMap.get("IR06BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("IR06BB"))));
			}
			
			if(updatedValueMap.get("CO06BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("CO06BB"))));
			}
			
			if(updatedValueMap.get("IA06BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("IA06BB"))));
			}
			st.setString(i++, String.valueOf(updatedValueMap.get("BE06BB")));
			
			// INS1BB and INS2BB are numeric, at positions 107 and 108.
			if(updatedValueMap.get("INS1BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("INS1BB"))));
			}
			
			if(updatedValueMap.get("INS2BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("INS2BB"))));
			}
			
			// Seven TPE2/IME2 pairs, text then amount, at positions 109 to 122.
			st.setString(i++, String.valueOf(updatedValueMap.get("TPE2BB")));
			
			// IME2BB is position 110, right after TPE2BB at 109.
			if(updatedValueMap.get("IME2BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("IME2BB"))));
			}
			
			// TPE22BB is position 111, and each later pair moves two on, so TPE27BB is 121 and
			// IME27BB 122.
			st.setString(i++, String.valueOf(updatedValueMap.get("TPE22BB")));
			
			if(updatedValueMap.get("IME22BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("IME22BB"))));
			}
			
			st.setString(i++, String.valueOf(updatedValueMap.get("TPE23BB")));

			if(updatedValueMap.get("IME23BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("IME23BB"))));
			}
			st.setString(i++, String.valueOf(updatedValueMap.get("TPE24BB")));
			
			if(updatedValueMap.get("IME24BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("IME24BB"))));
			}
			st.setString(i++, String.valueOf(updatedValueMap.get("TPE25BB")));
			
			if(updatedValueMap.get("IME25BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("IME25BB"))));
			}
			st.setString(i++, String.valueOf(updatedValueMap.get("TPE26BB")));
			
			if(updatedValueMap.get("IME26BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("IME26BB"))));
			}
			
			st.setString(i++, String.valueOf(updatedValueMap.get("TPE27BB")));
			if(updatedValueMap.get("IME27BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("IME27BB"))));
			}
			
			// CLS2BB is position 123. The six AS/IS/SS triples after it are all numeric, at
			// positions 124 to 141.
			st.setString(i++, String.valueOf(updatedValueMap.get("CLS2BB")));
			
			// AS21BB is position 124. Each row of three moves three on, so row 26 starts at 139.
			if(updatedValueMap.get("AS21BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("AS21BB"))));
			}
			
			if(updatedValueMap.get("IS21BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("IS21BB"))));
			}
			
			if(updatedValueMap.get("SS21BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO); 
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("SS21BB"))));
			}
			
			// Row 22 starts at position 127.
			if(updatedValueMap.get("AS22BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("AS22BB"))));
			}
			
			if(updatedValueMap.get("IS22BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("IS22BB"))));
			}
			
			if(updatedValueMap.get("SS22BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO); 
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("SS22BB"))));
			}
			
			if(updatedValueMap.get("AS23BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("AS23BB"))));
			}
			
			if(updatedValueMap.get("IS23BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("IS23BB"))));
			}
			
			if(updatedValueMap.get("SS23BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO); 
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("SS23BB"))));
			}
			
			if(updatedValueMap.get("AS24BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("AS24BB"))));
			}
			
			if(updatedValueMap.get("IS24BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("IS24BB"))));
			}
			
			if(updatedValueMap.get("SS24BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO); 
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("SS24BB"))));
			}
			
			if(updatedValueMap.get("AS25BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("AS25BB"))));
			}
			
			if(updatedValueMap.get("IS25BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("IS25BB"))));
			}
			
			if(updatedValueMap.get("SS25BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO); 
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("SS25BB"))));
			}
			
			if(updatedValueMap.get("AS26BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("AS26BB"))));
			}
			
			if(updatedValueMap.get("IS26BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("IS26BB"))));
			}
			
			if(updatedValueMap.get("SS26BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO); 
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("SS26BB"))));
			}
			
			// SNS1BB and SNS2BB are at positions 142 and 143.
			if(updatedValueMap.get("SNS1BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("SNS1BB"))));
			}
			if(updatedValueMap.get("SNS2BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("SNS2BB"))));
			}
			
			// Six AJ..BJ blocks of 6 parameters each: five amounts, then BJxxBB as text. They
			// cover positions 144 to 179.
			if(updatedValueMap.get("AJ01BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("AJ01BB"))));
			}
			
			if(updatedValueMap.get("IJ01BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("IJ01BB"))));
			}
			
			if(updatedValueMap.get("SJ01BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("SJ01BB"))));
			}
			if(updatedValueMap.get("RJ01BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("RJ01BB"))));
			}
			if(updatedValueMap.get("EJ01BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("EJ01BB"))));
			}
			// BJ01BB closes J row 01 at position 149.
			st.setString(i++, String.valueOf(updatedValueMap.get("BJ01BB")));
												
			// J row 02 starts at position 150.
			if(updatedValueMap.get("AJ02BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("AJ02BB"))));
			}
			
			if(updatedValueMap.get("IJ02BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("IJ02BB"))));
			}
			
			if(updatedValueMap.get("SJ02BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("SJ02BB"))));
			}
			if(updatedValueMap.get("RJ02BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("RJ02BB"))));
			}
			if(updatedValueMap.get("EJ02BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("EJ02BB"))));
			}
			st.setString(i++, String.valueOf(updatedValueMap.get("BJ02BB")));
			
			// J row 03 starts at position 156.
			if(updatedValueMap.get("AJ03BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("AJ03BB"))));
			}
			if(updatedValueMap.get("IJ03BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("IJ03BB"))));
			}
			if(updatedValueMap.get("SJ03BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("SJ03BB"))));
			}
			if(updatedValueMap.get("RJ03BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("RJ03BB"))));
			}
			if(updatedValueMap.get("EJ03BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("EJ03BB"))));
			}
			st.setString(i++, String.valueOf(updatedValueMap.get("BJ03BB")));
			
			// J row 04 starts at position 162.
			if(updatedValueMap.get("AJ04BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("AJ04BB"))));
			}
			if(updatedValueMap.get("IJ04BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("IJ04BB"))));
			}
			if(updatedValueMap.get("SJ04BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("SJ04BB"))));
			}
			if(updatedValueMap.get("RJ04BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("RJ04BB"))));
			}
			if(updatedValueMap.get("EJ04BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("EJ04BB"))));
			}
			st.setString(i++, String.valueOf(updatedValueMap.get("BJ04BB")));
			
			// J row 05 starts at position 168.
			if(updatedValueMap.get("AJ05BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("AJ05BB"))));
			}
			if(updatedValueMap.get("IJ05BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("IJ05BB"))));
			}
			if(updatedValueMap.get("SJ05BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("SJ05BB"))));
			}
			if(updatedValueMap.get("RJ05BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("RJ05BB"))));
			}
			if(updatedValueMap.get("EJ05BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("EJ05BB"))));
			}
			st.setString(i++, String.valueOf(updatedValueMap.get("BJ05BB")));
			
			// J row 06 starts at position 174, and BJ06BB below is 179.
			if(updatedValueMap.get("AJ06BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("AJ06BB"))));
			}
			if(updatedValueMap.get("IJ06BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("IJ06BB"))));
			}
			if(updatedValueMap.get("SJ06BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("SJ06BB"))));
			}
			if(updatedValueMap.get("RJ06BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("RJ06BB"))));
			}
			if(updatedValueMap.get("EJ06BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("EJ06BB"))));
			}
			st.setString(i++, String.valueOf(updatedValueMap.get("BJ06BB")));
			
			// Fifteen SI/CA pairs, amount then text, at positions 180 to 209.
			if(updatedValueMap.get("SI01BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("SI01BB"))));
			}
			st.setString(i++, String.valueOf(updatedValueMap.get("CA01BB")));
			
			// SI02BB is position 182. In general SI for number n is at 178 plus 2n and its CA at
			// the next position, so SI15BB is 208 and CA15BB 209.
			if(updatedValueMap.get("SI02BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("SI02BB"))));
			}
			st.setString(i++, String.valueOf(updatedValueMap.get("CA02BB")));
			
			if(updatedValueMap.get("SI03BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("SI03BB"))));
			}
			st.setString(i++, String.valueOf(updatedValueMap.get("CA03BB")));
			
			if(updatedValueMap.get("SI04BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("SI04BB"))));
			}
			st.setString(i++, String.valueOf(updatedValueMap.get("CA04BB")));
			
			if(updatedValueMap.get("SI05BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("SI05BB"))));
			}
			st.setString(i++, String.valueOf(updatedValueMap.get("CA05BB")));
			
			if(updatedValueMap.get("SI06BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("SI06BB"))));
			}
			st.setString(i++, String.valueOf(updatedValueMap.get("CA06BB")));
			
			if(updatedValueMap.get("SI07BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("SI07BB"))));
			}
			st.setString(i++, String.valueOf(updatedValueMap.get("CA07BB")));
			
			if(updatedValueMap.get("SI08BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("SI08BB"))));
			}
			st.setString(i++, String.valueOf(updatedValueMap.get("CA08BB")));
			
			if(updatedValueMap.get("SI09BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("SI09BB"))));
			}
			st.setString(i++, String.valueOf(updatedValueMap.get("CA09BB")));
			
			if(updatedValueMap.get("SI10BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("SI10BB"))));
			}
			st.setString(i++, String.valueOf(updatedValueMap.get("CA10BB")));
			
			if(updatedValueMap.get("SI11BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("SI11BB"))));
			}
			st.setString(i++, String.valueOf(updatedValueMap.get("CA11BB")));
			
			if(updatedValueMap.get("SI12BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("SI12BB"))));
			}
			st.setString(i++, String.valueOf(updatedValueMap.get("CA12BB")));
			
			if(updatedValueMap.get("SI13BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("SI13BB"))));
			}
			st.setString(i++, String.valueOf(updatedValueMap.get("CA13BB")));
			
			if(updatedValueMap.get("SI14BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("SI14BB"))));
			}
			st.setString(i++, String.valueOf(updatedValueMap.get("CA14BB")));
			
			if(updatedValueMap.get("SI15BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("SI15BB"))));
			}
			st.setString(i++, String.valueOf(updatedValueMap.get("CA15BB")));
			
			
			// Position 210, the last SET value. It is always newManu, so any MANUBB entry in
			// updatedValueMap is ignored.
			st.setString(i++, newManu);

			// chiave del record (WHERE)
			st.setBigDecimal(i++, valANNOBB);
			st.setBigDecimal(i++, valMESEBB);
			// TPIV, TPGI and AAPR bind as strings and the others as BigDecimal, the same split
			// between quoted and unquoted values that the SELECT in dbToVideoExchange uses.
			st.setString(i++, valTPIVBB);
			st.setBigDecimal(i++, valPROGBB);
			st.setString(i++, valTPGIBB);
			st.setString(i++, valAAPRBB);
			st.setBigDecimal(i++, valNONPBB);
			// The key values at 211 to 217 come from the val...BB fields, never from the map. Key
			// columns are also absent from SET, so an edit cannot move the row to another key. If
			// no row matches, execute() changes nothing and no message is shown.
			st.execute();
		} catch (SQLException e) {
			// Display.getCurrent() is non-null only on the SWT UI thread, so persist() must run
			// there for this box to open.
			MessageBox mb = new MessageBox(Display.getCurrent().getActiveShell(), SWT.OK);
			// The box carries the view's title and the localized save-error message.
			mb.setText(getTitle());
			mb.setMessage(Messages.erroreduranteilsalvataggiodeidati);
			mb.open();
			// Only e.toString() is logged, not the stack trace. After the message persist()
			// returns false, which tells callers the save failed.
			log.error("Errore durante il salvataggio dei dati: " + e);
			return false;
		} finally {
			// Closes the statement on every path, including the return inside the catch.
			StatementFactory.close(st);
		}
		// Reached after execute without an SQLException, whether or not a row matched the key.
		return true;
	}

	private boolean checkData() { return true;//To update with specific data checks

		
	}

	/**
	 * Resets the form to its blank state. Plain texts become empty, date choosers are cleared with
	 * null, combos go to their first entry, numeric FormattedText fields go to 0 and check buttons
	 * are unselected. Every widget must already be created, or the first unset field throws a
	 * NullPointerException.
	 */
	private void loadDefault() {
		NIEMBBText.setText("");
		CIEMBBText.setText("");
		TPEMBBText.setText("");
		IDEMBBText.setText("");
		DENCBBText.setText("");
		NIRLBBText.setText("");
		NICOBBText.setText("");
		CICOBBText.setText("");
		TPCOBBText.setText("");
		IDCOBBText.setText("");
		NRREBBText.setText("");
		NIFRBBText.setText("");
		SERIBBText.setText("");
		SERFBBText.setText("");
		DTFTBBDatetime.setValue(null);
		// Index 0 is the default entry of each combo. SWT ignores an out-of-range index, so an
		// empty combo simply stays without a selection.
		TPFTBBCombo.select(0);
		TPRTBBCombo.select(0);
		// setValue receives an int boxed as the Integer 0 here, while loadData passes the
		// BigDecimal read from the database.
		IMPRBBText.setValue(0);
		IMSRBBText.setValue(0);
		RCRTBBText.setValue(0);
		DTOPBBDatetime.setValue(null);
		TPO1BBCombo.select(0);
		TPO2BBCombo.select(0);
		TPO3BBCombo.select(0);
		DSUPBBText.setText("");
		NRAFBBText.setText("");
		IMPOBBText.setValue(0);
		IMFTBBText.setValue(0);
		IMSIBBText.setValue(0);
		// Flags are cleared, which videoToDbExchange would store as "N".
		EMTRBBButton.setSelection(false);
		DDESBBButton.setSelection(false);
		CUPOBBButton.setSelection(false);
		REEXBBText.setText("");
		FASIBBButton.setSelection(false);
		DIINBBButton.setSelection(false);
		MACRBBButton.setSelection(false);
		FATEBBButton.setSelection(false);
		SEIDBBButton.setSelection(false);
		DTRGBBDatetime.setValue(null);		
		IVDTBBText.setValue(0);
		DTSUBBButton.setSelection(false);		
		ESDTBBText.setValue(0);
		PRDTBBCombo.select(0);
		TPESBBCombo.select(0);
		TPES2BBCombo.select(0);
		TPES3BBCombo.select(0);
		TPES4BBCombo.select(0);
		TPES5BBCombo.select(0);
		TPES6BBCombo.select(0);
		TPES7BBCombo.select(0);
		// Combo item lists are not rebuilt here, so index 0 is the first item of whatever list
		// each combo holds; for TPFT and the TPO combos after a DTE or DTR load, that is the
		// blank.
		TPE2BBCombo.select(0);
		TPE22BBCombo.select(0);
		TPE23BBCombo.select(0);
		TPE24BBCombo.select(0);
		TPE25BBCombo.select(0);
		TPE26BBCombo.select(0);
		TPE27BBCombo.select(0);
		IMESBBText.setValue(0);
		IMES2BBText.setValue(0);
		IMES3BBText.setValue(0);
		IMES4BBText.setValue(0);
		IMES5BBText.setValue(0);
		IMES6BBText.setValue(0);
		IMES7BBText.setValue(0);
		CLSOBBCombo.select(0);

		// Row columns go to 0 and the BE button is cleared.
		AL01BBText.setValue(0);
		IM01BBText.setValue(0);
		IS01BBText.setValue(0);
		AR01BBText.setValue(0);
		IR01BBText.setValue(0);
		CO01BBText.setValue(0);
		IA01BBText.setValue(0);
		BE01BBButton.setSelection(false);
		
		AL02BBText.setValue(0);
		IM02BBText.setValue(0);
		IS02BBText.setValue(0);
		AR02BBText.setValue(0);
		IR02BBText.setValue(0);
		CO02BBText.setValue(0);
		IA02BBText.setValue(0);
		BE02BBButton.setSelection(false);

		AL03BBText.setValue(0);
		IM03BBText.setValue(0);
		IS03BBText.setValue(0);
		AR03BBText.setValue(0);
		IR03BBText.setValue(0);
		CO03BBText.setValue(0);
		IA03BBText.setValue(0);
		BE03BBButton.setSelection(false);

		AL04BBText.setValue(0);
		IM04BBText.setValue(0);
		IS04BBText.setValue(0);
		AR04BBText.setValue(0);
		IR04BBText.setValue(0);
		CO04BBText.setValue(0);
		IA04BBText.setValue(0);
		BE04BBButton.setSelection(false);

		AL05BBText.setValue(0);
		IM05BBText.setValue(0);
		IS05BBText.setValue(0);
		AR05BBText.setValue(0);
		IR05BBText.setValue(0);
		CO05BBText.setValue(0);
		IA05BBText.setValue(0);
		BE05BBButton.setSelection(false);
		
		AL06BBText.setValue(0);
		IM06BBText.setValue(0);
		IS06BBText.setValue(0);
		AR06BBText.setValue(0);
		IR06BBText.setValue(0);
		CO06BBText.setValue(0);
		IA06BBText.setValue(0);
		BE06BBButton.setSelection(false);
		
		// INS, AS/IS/SS, SNS and the J rows go to 0 in turn.
		INS1BBText.setValue(0);
		INS2BBText.setValue(0);

		AS21BBText.setValue(0);
		IS21BBText.setValue(0);
		SS21BBText.setValue(0);
		AS22BBText.setValue(0);
		IS22BBText.setValue(0);
		SS22BBText.setValue(0);
		AS23BBText.setValue(0);
		IS23BBText.setValue(0);
		SS23BBText.setValue(0);
		AS24BBText.setValue(0);
		IS24BBText.setValue(0);
		SS24BBText.setValue(0);
		AS25BBText.setValue(0);
		IS25BBText.setValue(0);
		SS25BBText.setValue(0);
		AS26BBText.setValue(0);
		IS26BBText.setValue(0);
		SS26BBText.setValue(0);
		SNS1BBText.setValue(0);
		SNS2BBText.setValue(0);
		
		
		AJ01BBText.setValue(0);
		IJ01BBText.setValue(0);
		SJ01BBText.setValue(0);
		RJ01BBText.setValue(0);
		EJ01BBText.setValue(0);
		BJ01BBButton.setSelection(false);
		
		
		AJ02BBText.setValue(0);
		IJ02BBText.setValue(0);
		SJ02BBText.setValue(0);
		RJ02BBText.setValue(0);
		EJ02BBText.setValue(0);
		BJ02BBButton.setSelection(false);
		
		
		AJ03BBText.setValue(0);
		IJ03BBText.setValue(0);
		SJ03BBText.setValue(0);
		RJ03BBText.setValue(0);
		EJ03BBText.setValue(0);
		BJ03BBButton.setSelection(false);
		
		
		AJ04BBText.setValue(0);
		IJ04BBText.setValue(0);
		SJ04BBText.setValue(0);
		RJ04BBText.setValue(0);
		EJ04BBText.setValue(0);
		BJ04BBButton.setSelection(false);		
		
		AJ05BBText.setValue(0);
		IJ05BBText.setValue(0);
		SJ05BBText.setValue(0);
		RJ05BBText.setValue(0);
		EJ05BBText.setValue(0);
		BJ05BBButton.setSelection(false);
		
		AJ06BBText.setValue(0);
		IJ06BBText.setValue(0);
		SJ06BBText.setValue(0);
		RJ06BBText.setValue(0);
		EJ06BBText.setValue(0);
		BJ06BBButton.setSelection(false);
		
		// SI values go to 0 and CA texts to empty.
		SI01BBText.setValue(0);
		CA01BBText.setText("");
		SI02BBText.setValue(0);
		CA02BBText.setText("");
		SI03BBText.setValue(0);
		CA03BBText.setText("");
		SI04BBText.setValue(0);
		CA04BBText.setText("");
		SI05BBText.setValue(0);
		CA05BBText.setText("");
		SI06BBText.setValue(0);
		CA06BBText.setText("");
		SI07BBText.setValue(0);
		CA07BBText.setText("");
		SI08BBText.setValue(0);
		CA08BBText.setText("");
		SI09BBText.setValue(0);
		CA09BBText.setText("");
		SI10BBText.setValue(0);
		CA10BBText.setText("");
		SI11BBText.setValue(0);
		CA11BBText.setText("");
		SI12BBText.setValue(0);
		CA12BBText.setText("");
		SI13BBText.setValue(0);
		CA13BBText.setText("");
		SI14BBText.setValue(0);
		CA14BBText.setText("");
		SI15BBText.setValue(0);
		CA15BBText.setText("");
	}

	@Override
	public void doSave(IProgressMonitor monitor) {
		// Calls persist directly, without first copying the widgets into updatedValueMap and
		// without SaveAction's check or reload; persist's result is discarded.
		persist();
	}

	/**
	 * Save As is not offered, since isSaveAsAllowed returns false.
	 */
	@Override
	public void doSaveAs() {
		// nothing to do
	}

	/**
	 * Reports whether any value copied from the widgets differs from the snapshot read from the
	 * database. Only keys present in both maps count.
	 */
	@Override
	public boolean isDirty() {
		// verifica se i valori aggiornati sono diversi da quelli originali
		boolean isDirty = false;
		// With no original snapshot there is nothing to compare, so a view that was never loaded
		// is always clean.
		if (originalValueMap == null) {
			return false;
		}
		// Walks the snapshot's keys, so a key that exists only in updatedValueMap never makes the
		// part dirty.
		Set<Map.Entry<String,Object>> set = originalValueMap.entrySet();
		Iterator<Map.Entry<String,Object>> iterator = set.iterator();
		while(iterator.hasNext()) {
			Map.Entry<String,Object> dataValue = iterator.next();
			String key = dataValue.getKey();
			// Example: original {"A"=1, "B"=2} and updated {"A"=1, "B"=3} makes the part dirty.
			// Updated {"A"=1} stays clean, because "B" is simply absent from it. The comparison
			// calls equals on the original value, so an updated null against a non-null original
			// counts as a change.
			if (updatedValueMap != null
					&& updatedValueMap.containsKey(key) &&
						!Objects.equals(dataValue.getValue(), updatedValueMap.get(key)) ) {
				isDirty = true;
				// The first difference decides the result, so the remaining entries are not
				// checked.
				break;
			}
		}
		return isDirty;
	}

	/**
	 * Save As is not supported for this view.
	 */
	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}

	/**
	 * Returning false tells the workbench that closing this view needs no save prompt.
	 */
	@Override
	public boolean isSaveOnCloseNeeded() {
		return false;
	}
	/**
	 * Activation leaves focus where it is; no control is given focus.
	 */
	@Override
	public void setFocus() {
	}

	@Override
	public int promptToSaveOnClose() {
		// If the workbench does ask, the part answers "save"
		// without showing its own dialog.
		return ISaveablePart2.YES;
	}


}
