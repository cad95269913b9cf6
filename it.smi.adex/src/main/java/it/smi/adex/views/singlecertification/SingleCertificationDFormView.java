/*
 * Shows and edits one row of the CGU15D0F file, picked by the five key values ANFODD, TPINDD,
 * NUFODD, CFPCDD and PRCEDD that setValLoadData stores. loadData reads the row through
 * dbToVideoExchange into the unmodifiable baseline originalValueMap, fills the widgets and enables
 * them according to the row's maintenance type, protection flag, state and TPINDD kind. On save,
 * videoToDbExchange copies the widgets into updatedValueMap and persist compares the two maps
 * through isDirty. When they differ, persist runs one of two UPDATE forms, rewrites CFPCHH in
 * CGU15H0F and refreshes the maintenance flags. createPartControl must run before loadData,
 * because it creates the widgets and both toolbar actions, and setValLoadData must set the keys
 * before the read.
 */
package it.smi.adex.views.singlecertification;

import it.smi.adex.Images;
import it.smi.adex.enums.TipoManutenzione;
import it.smi.adex.utils.UIUtils;
import it.smi.adex.utils.singleCertification.SingleCertificationUtils;
import it.smi.palmax.connection.ConnectionFactory;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;
import it.smi.palmax.widgets.basic.DateChooserCombo;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.e4.xwt.XWT;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.nebula.widgets.formattedtext.DateFormatter;
import org.eclipse.nebula.widgets.formattedtext.FormattedText;
import org.eclipse.nebula.widgets.formattedtext.NumberFormatter;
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
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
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
 * Also acts as the workbench's save handler: the ISaveablePart2 methods drive the close prompt and
 * the save that follows it.
 */
public class SingleCertificationDFormView extends ViewPart implements
		ISaveablePart2 {

	/**
	 * Workbench id of this view. SaveAction looks up the companion list view under a different id.
	 */
	public static String ID = "it.smi.adex.v.SingleCertificationPercipientFormView";

	/**
	 * Each constant is used three ways: as a column name in the SQL, as a key in both value maps
	 * and, for most, as the XWT element name that loadWidgets searches for.
	 */
	protected final String ANFODD = "ANFODD";
	protected final String TPINDD = "TPINDD";
	protected final String NUFODD = "NUFODD";
	protected final String CFPCDD = "CFPCDD";
	protected final String PRCEDD = "PRCEDD";
	protected final String CTPRDD = "CTPRDD";
	protected final String EECCDD = "EECCDD";
	protected final String NZREDD = "NZREDD";
	protected final String CDC1DD = "CDC1DD";
	protected final String CDC2DD = "CDC2DD";
	protected final String PRT1DD = "PRT1DD";
	protected final String PRT2DD = "PRT2DD";
	protected final String FI01DD = "FI01DD";
	protected final String CDCFDD = "CDCFDD";
	protected final String CDFI2DD = "CDFI2DD";
	protected final String COGSDD = "COGSDD";
	protected final String NOMEDD = "NOMEDD";
	protected final String COMRDD = "COMRDD";
	protected final String PRORDD = "PRORDD";
	protected final String CAPRDD = "CAPRDD";
	protected final String INDRDD = "INDRDD";
	protected final String TELRDD = "TELRDD";
	protected final String EMAIDD = "EMAIDD";
	protected final String ATTIDD = "ATTIDD";
	protected final String DIVIDD = "DIVIDD";
	protected final String CFSSDD = "CFSSDD";
	protected final String CFPC2DD = "CFPC2DD";
	protected final String COGPDD = "COGPDD";
	protected final String NOMPDD = "NOMPDD";
	protected final String SESPDD = "SESPDD";
	protected final String DTNPDD = "DTNPDD";
	protected final String COMPDD = "COMPDD";
	protected final String PROPDD = "PROPDD";
	protected final String ESPCDD = "ESPCDD";
	protected final String COR1DD = "COR1DD";
	protected final String PRO1DD = "PRO1DD";
	protected final String COR2DD = "COR2DD";
	protected final String PRO2DD = "PRO2DD";
	protected final String CDFRDD = "CDFRDD";
	protected final String CDFEDD = "CDFEDD";
	protected final String LOCEDD = "LOCEDD";
	protected final String INDEDD = "INDEDD";
	protected final String NRSHDD = "NRSHDD";
	protected final String CDSEDD = "CDSEDD";
	protected final String LUATDD = "LUATDD";
	protected final String FRONDD = "FRONDD";

	/**
	 * jOOQ factory in the DB2 dialect, used only by buildReadQuery to render the SELECT text.
	 */
	protected Factory f = new Factory(SQLDialect.DB2);
	/**
	 * Null until the first successful read, and isDirty returns false while it is null. Each
	 * successful read replaces the whole map, and a failed read leaves the previous one in place.
	 */
	private Map<String, Object> originalValueMap;
	/**
	 * Values taken from the widgets by isDirty and at save time, compared against originalValueMap.
	 */
	private Map<String, Object> updatedValueMap = new HashMap<String, Object>();

	/**
	 * Widget fields are bound by loadWidgets and named after their column constants. This first
	 * group is display only: setFieldsEnabled never enables it, and videoToDbExchange never reads
	 * it.
	 */
	protected Text CDFI2DDText;
	protected Text COGSDDText;
	protected Text NOMEDDText;
	protected Text COMRDDText;
	protected Text PRORDDText;
	protected Text CAPRDDText;
	protected Text INDRDDText;
	protected Text TELRDDText;
	protected Text EMAIDDText;
	protected Text ATTIDDText;
	protected Text DIVIDDText;
	protected Text CFSSDDText;

	/**
	 * Person fields that only a TPINDD of S may edit, apart from CFPC2DD, which R may edit too.
	 */
	protected Text CFPC2DDText;
	protected Text COGPDDText;
	protected Text NOMPDDText;
	protected Combo SESPDDCombo;
	protected DateChooserCombo DTNPDDDatetime;
	protected Text COMPDDText;
	protected Text PROPDDText;

	protected Combo CTPRDDCombo;
	protected Combo EECCDDCombo;
	/**
	 * NZREDD, CDSEDD, PRT1DD and PRT2DD are FormattedText wrappers rather than plain Text, so they
	 * carry the number formatters set in createPartControl and are read through getValue.
	 */
	protected FormattedText NZREDDText;
	protected Text COR1DDText;
	protected Text PRO1DDText;
	protected Text CDC1DDText;

	protected Text COR2DDText;
	protected Text PRO2DDText;
	protected Text CDC2DDText;

	protected Text FI01DDText;
	protected Text CDCFDDText;

	protected Text CDFRDDText;
	protected Text CDFEDDText;
	protected Text LOCEDDText;
	protected Text INDEDDText;
	protected Button NRSHDDButton;
	protected FormattedText CDSEDDText;
	protected Button LUATDDButton;
	protected Button FRONDDButton;

	protected FormattedText PRT1DDText;
	protected FormattedText PRT2DDText;

	/**
	 * The NO/SI pair chooses between storing 0 for DTNPDD and storing the picker's date. The
	 * listeners in createPartControl keep exactly one of the pair selected.
	 */
	protected Button DTNPDD_NO;
	protected Button DTNPDD_SI;

	protected Group protocolGroup;

	/**
	 * Keys of the row on screen, set by setValLoadData. The zero and empty defaults stay in place
	 * until then.
	 */
	protected BigDecimal valANFODD = new BigDecimal(0);
	protected String valTPINDD = "";
	protected BigDecimal valNUFODD = new BigDecimal(0);
	protected String valCFPCDD = "";
	protected BigDecimal valPRCEDD = new BigDecimal(0);
	/**
	 * These stay null after the no-argument setValLoadData. getEnableState dereferences them, and
	 * loadData calls it only after a row has been found.
	 */
	private String valState = null;
	private TipoManutenzione valTipoManutenzione = null;
	/**
	 * True means read only. It is also the result of setValLoadData when no flag is passed.
	 */
	private boolean valProtetto = true;

	private Action reload;
	private Action save;

	/**
	 * Sizes the content of a ScrolledComposite to the visible width, so that the content scrolls
	 * only vertically unless it would fall below minWidth. Since it reads everything from the
	 * event, one instance can serve several scrolled composites.
	 */
	static class DefaultFormControlAdapter extends ControlAdapter {
		private final int minWidth;

		DefaultFormControlAdapter(int minWidth) {
			this.minWidth = minWidth;
		}

		public void controlResized(ControlEvent e) {
			ScrolledComposite sc = (ScrolledComposite) e.widget;
			Composite content = (Composite) sc.getContent();

			Point scSize = sc.getSize();
			Point initial;

			// Starts from the preferred size to find out whether the content is taller than the
			// viewport.
			initial = content.computeSize(SWT.DEFAULT, SWT.DEFAULT);
			if (initial.y > scSize.y) {
				// The content is taller, so a vertical bar will show and its width is taken off.
				// Example: viewport 600 wide, bar 17, border 1, giving 600 - 17 - 2 = 581 as the
				// width hint for the height calculation.
				initial = content.computeSize(scSize.x
						- sc.getVerticalBar().getSize().x - sc.getBorderWidth()
						* 2, SWT.DEFAULT);
			} else {
				initial = content.computeSize(scSize.x - sc.getBorderWidth()
						* 2, SWT.DEFAULT);
			}

			// With minWidth 250, a computed width of 200 becomes 250, so the content overflows and
			// scrolls horizontally instead of squeezing its fields.
			if (initial.x < minWidth) {
				initial.x = minWidth;
			}
			content.setSize(initial);
			content.layout();
		}
	}

	/**
	 * Builds the form from the XWT description tied to this class. It creates both actions
	 * disabled; only loadData enables them, once a row is shown.
	 */
	public void createPartControl(Composite parent) {
		parent.setLayout(new FillLayout());
		Control viewCtrl = UIUtils.createWidgetFromXWT(parent,
				SingleCertificationDFormView.class);

		reload = new ReloadAction();
		getViewSite().getActionBars().getToolBarManager().add(reload);
		reload.setEnabled(false);

		save = new SaveAction();
		getViewSite().getActionBars().getToolBarManager().add(save);
		save.setEnabled(false);

		// Must run before the formatters below, because it creates DTNPDDDatetime and the
		// FormattedText wrappers that they configure.
		loadWidgets(viewCtrl);

		// The date pattern and locale come from the current connection's profile, and two-digit
		// years are resolved from the UIUtils start date.
		DateFormatter dateFormatter = new DateFormatter(ConnectionFactory
				.getInstance().getCurrentISeriesConnection().getProfile()
				.getDateFormat(), ConnectionFactory.getInstance()
				.getCurrentISeriesConnection().getProfile().getLocale());
		dateFormatter.set2DigitYearStart(UIUtils.getTwoDigitStartDate());
		DTNPDDDatetime.setFormatter(dateFormatter);

		// Digit-count patterns: three digits for NZREDD and CDSEDD, seventeen for PRT1DD and six
		// for PRT2DD.
		NZREDDText.setFormatter(new NumberFormatter("###"));
		PRT1DDText.setFormatter(new NumberFormatter("#################"));
		PRT2DDText.setFormatter(new NumberFormatter("######"));
		CDSEDDText.setFormatter(new NumberFormatter("###"));

		// A single adapter with a 250-pixel minimum width is shared by all three scrolled areas.
		ControlListener defFormCtrlAdap = new DefaultFormControlAdapter(250);

		Composite cmp = (Composite) XWT.findElementByName(viewCtrl,
				"layoutComposite");
		ScrolledComposite scmp = (ScrolledComposite) XWT.findElementByName(
				viewCtrl, "scrLayoutComposite");
		scmp.setContent(cmp);
		// Sets the minimum size to the preferred size now; the adapter resizes the content on
		// later size changes.
		scmp.setMinSize(cmp.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		scmp.addControlListener(defFormCtrlAdap);

		Composite cmp1 = (Composite) XWT.findElementByName(viewCtrl,
				"layoutComposite_1");
		ScrolledComposite scmp1 = (ScrolledComposite) XWT.findElementByName(
				viewCtrl, "scrLayoutComposite_1");
		scmp1.setContent(cmp1);
		scmp1.setMinSize(cmp1.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		scmp1.addControlListener(defFormCtrlAdap);

		Composite cmp2 = (Composite) XWT.findElementByName(viewCtrl,
				"layoutComposite_2");
		ScrolledComposite scmp2 = (ScrolledComposite) XWT.findElementByName(
				viewCtrl, "scrLayoutComposite_2");
		scmp2.setContent(cmp2);
		scmp2.setMinSize(cmp2.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		scmp2.addControlListener(defFormCtrlAdap);

		CTabFolder table = (CTabFolder) XWT.findElementByName(viewCtrl,
				"headClient");
		// Opens the form on the second tab, index 1.
		table.setSelection(1);

		// The NO and SI buttons are synchronised by hand. Each one clears the other, forces its
		// own selection on and switches the date picker, so NO disables the picker and SI enables
		// it.
		DTNPDD_NO.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent event) {
				DTNPDD_SI.setSelection(false);
				DTNPDDDatetime.setEnabled(false);
				DTNPDD_NO.setSelection(true);
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent event) {
			}
		});

		DTNPDD_SI.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent event) {
				DTNPDD_NO.setSelection(false);
				DTNPDD_SI.setSelection(true);
				DTNPDDDatetime.setEnabled(true);
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent event) {
			}
		});

	}

	/**
	 * Binds every widget field by its XWT element name. A cast fails if the XWT declares another
	 * widget type under that name.
	 */
	private void loadWidgets(Control viewControl) {

		CDFI2DDText = (Text) XWT.findElementByName(viewControl, CDFI2DD);
		COGSDDText = (Text) XWT.findElementByName(viewControl, COGSDD);
		NOMEDDText = (Text) XWT.findElementByName(viewControl, NOMEDD);
		COMRDDText = (Text) XWT.findElementByName(viewControl, COMRDD);
		PRORDDText = (Text) XWT.findElementByName(viewControl, PRORDD);
		CAPRDDText = (Text) XWT.findElementByName(viewControl, CAPRDD);
		INDRDDText = (Text) XWT.findElementByName(viewControl, INDRDD);
		TELRDDText = (Text) XWT.findElementByName(viewControl, TELRDD);
		EMAIDDText = (Text) XWT.findElementByName(viewControl, EMAIDD);
		ATTIDDText = (Text) XWT.findElementByName(viewControl, ATTIDD);
		DIVIDDText = (Text) XWT.findElementByName(viewControl, DIVIDD);
		CFSSDDText = (Text) XWT.findElementByName(viewControl, CFSSDD);

		CFPC2DDText = (Text) XWT.findElementByName(viewControl, CFPC2DD);
		COGPDDText = (Text) XWT.findElementByName(viewControl, COGPDD);
		NOMPDDText = (Text) XWT.findElementByName(viewControl, NOMPDD);
		SESPDDCombo = (Combo) XWT.findElementByName(viewControl, SESPDD);

		// Replaces the placeholder declared in the XWT with a date chooser
		Control oldDateTime = (Control) XWT
				.findElementByName(viewControl, DTNPDD);
		// The date chooser is created only when the placeholder exists, in the same parent and
		// position.
		if (oldDateTime != null) {
			Composite parent = oldDateTime.getParent();
			Object layoutData = oldDateTime.getLayoutData();
			oldDateTime.setVisible(false);
			// exclude stops the hidden placeholder from taking space in the GridLayout.
			if (layoutData instanceof GridData) {
				((GridData) layoutData).exclude = true;
			}

			// The getImage override supplies the calendar icon from the plug-in images.
			DTNPDDDatetime = new DateChooserCombo(parent, 34816, Locale.ITALIAN) {
				protected Image getImage() {
					return Images.get("icons/calendar.png");
				};
			};

			// A new GridData copies only the alignment and grab flags of the placeholder's data. A
			// shared instance would also carry exclude = true and hide the chooser.
			if (layoutData instanceof GridData) {
				GridData gd = new GridData(
						((GridData) layoutData).horizontalAlignment,
						((GridData) layoutData).verticalAlignment,
						((GridData) layoutData).grabExcessHorizontalSpace,
						((GridData) layoutData).grabExcessVerticalSpace);
				DTNPDDDatetime.setLayoutData(gd);
			}
			// Lays out all descendants again, so the new chooser takes the placeholder's cell at
			// once.
			parent.layout(true, true);
		}
		COMPDDText = (Text) XWT.findElementByName(viewControl, COMPDD);
		PROPDDText = (Text) XWT.findElementByName(viewControl, PROPDD);

		CTPRDDCombo = (Combo) XWT.findElementByName(viewControl, CTPRDD);
		EECCDDCombo = (Combo) XWT.findElementByName(viewControl, EECCDD);
		// Wraps the existing Text in a FormattedText, so the value is read and written through
		// setValue and getValue.
		NZREDDText = new FormattedText(
				(Text) XWT.findElementByName(viewControl, NZREDD));
		COR1DDText = (Text) XWT.findElementByName(viewControl, COR1DD);
		PRO1DDText = (Text) XWT.findElementByName(viewControl, PRO1DD);
		CDC1DDText = (Text) XWT.findElementByName(viewControl, CDC1DD);
		COR2DDText = (Text) XWT.findElementByName(viewControl, COR2DD);
		PRO2DDText = (Text) XWT.findElementByName(viewControl, PRO2DD);
		CDC2DDText = (Text) XWT.findElementByName(viewControl, CDC2DD);
		FI01DDText = (Text) XWT.findElementByName(viewControl, FI01DD);
		CDCFDDText = (Text) XWT.findElementByName(viewControl, CDCFDD);
		CDFRDDText = (Text) XWT.findElementByName(viewControl, CDFRDD);
		CDFEDDText = (Text) XWT.findElementByName(viewControl, CDFEDD);
		LOCEDDText = (Text) XWT.findElementByName(viewControl, LOCEDD);
		INDEDDText = (Text) XWT.findElementByName(viewControl, INDEDD);
		NRSHDDButton = (Button) XWT.findElementByName(viewControl, NRSHDD);
		CDSEDDText = new FormattedText(
				(Text) XWT.findElementByName(viewControl, CDSEDD));
		LUATDDButton = (Button) XWT.findElementByName(viewControl, LUATDD);
		FRONDDButton = (Button) XWT.findElementByName(viewControl, FRONDD);

		PRT1DDText = new FormattedText(
				(Text) XWT.findElementByName(viewControl, PRT1DD));
		PRT2DDText = new FormattedText(
				(Text) XWT.findElementByName(viewControl, PRT2DD));

		// Literal names, not column constants, because these buttons have no column of their own.
		DTNPDD_NO = (Button) XWT.findElementByName(viewControl, "DTNPDD_NO");
		DTNPDD_SI = (Button) XWT.findElementByName(viewControl, "DTNPDD_SI");
	}

	/**
	 * Toolbar save: fills updatedValueMap, writes through doSave, reloads, and then refreshes the
	 * companion list view if it is open.
	 */
	private class SaveAction extends Action {
		public SaveAction() {
			setText("Salva");
			setToolTipText("Salva");
			setImageDescriptor(PlatformUI.getWorkbench().getSharedImages()
					.getImageDescriptor(ISharedImages.IMG_ETOOL_SAVE_EDIT));
		}

		public void run() {
			if (checkData()) {
				// Copies the widgets first, so the map is current for the write. persist then
				// calls isDirty, which copies them again.
				videoToDbExchange();
				doSave(null);

				// Clears the edited values after the write, so the map is empty until the next
				// isDirty or save fills it again.
				updatedValueMap.clear();

				// Reloads to get a fresh baseline. For TPINDD R or S, persist has already moved
				// valCFPCDD to the new value, so the read finds the row under its updated key.
				loadData();

				// The companion view is optional. When it is open, the A record's state is updated
				// for the first three keys and both of its lists are reloaded.
				IViewPart view = PlatformUI.getWorkbench()
						.getActiveWorkbenchWindow().getActivePage()
						.findView("it.smi.adex.v.SingleCertificationPercipient");
				if (view != null) {
					SingleCertificationDView provTotView = (SingleCertificationDView) view;
					SingleCertificationUtils.AggiornaStatoRecordA(valANFODD,
							valTPINDD, valNUFODD);
					provTotView.ricarica();
					provTotView.ricaricaGridA();

				}

			}
		}

	}

	/**
	 * Toolbar reload: reads the row again and overwrites every unsaved edit with the stored
	 * values.
	 */
	private class ReloadAction extends Action {

		public ReloadAction() {
			setText("Ricarica");
			setToolTipText("Ricarica");
			setImageDescriptor(Images.getDescriptor("icons/arrow_refresh.png"));
		}

		public void run() {
			loadData();
		}

	}

	/**
	 * Returns false with defaults shown when there is no row. It also returns false as soon as a
	 * required value is null, leaving the widgets filled up to that point. Only a complete fill
	 * returns true.
	 */
	protected boolean loadData() {

		boolean haveRecord = dbToVideoExchange();
		if (!haveRecord) {
			loadDefault();
			return false;
		}

		// Enabling runs before the values are filled. The DTNPDD block below then adjusts the date
		// picker for the stored value.
		setFieldsEnabled();
		save.setEnabled(getEnableState());
		reload.setEnabled(true);

		if (originalValueMap.get(CTPRDD) == null)
			return false;
		// If the stored code is not among the items, indexOf gives -1, which SWT's Combo.select
		// ignores. The combo then keeps its previous selection, or has none.
		CTPRDDCombo.select(CTPRDDCombo.indexOf((String) originalValueMap
				.get(CTPRDD)));
		if (originalValueMap.get(EECCDD) == null)
			return false;
		// Matches the number's text against the items and falls back to the first item. Example: a
		// stored 3 looks for "3", and if no item reads "3", index 0 is selected.
		EECCDDCombo.select(EECCDDCombo.indexOf(((BigDecimal) originalValueMap
				.get(EECCDD)).toString()) == -1 ? 0 : EECCDDCombo
				.indexOf(((BigDecimal) originalValueMap.get(EECCDD)).toString()));

		if (originalValueMap.get(NZREDD) == null)
			return false;
		// Pads to three characters before parsing. Example: 7 becomes "007", and new
		// BigDecimal("007") equals 7 with scale 0.
		String cod = ((BigDecimal) originalValueMap.get(NZREDD)).toString();
		if (cod.length() < 3) {
			int zeroToAdd = 3 - cod.length();
			for (int i = 0; i < zeroToAdd; i++) {
				cod = "0" + cod;
			}
		}
		NZREDDText.setValue(new BigDecimal(cod));

		if (originalValueMap.get(CDC1DD) == null)
			return false;
		CDC1DDText.setText((String) originalValueMap.get(CDC1DD));
		if (originalValueMap.get(CDC2DD) == null)
			return false;
		CDC2DDText.setText((String) originalValueMap.get(CDC2DD));
		if (originalValueMap.get(FI01DD) == null)
			return false;
		FI01DDText.setText((String) originalValueMap.get(FI01DD));
		if (originalValueMap.get(CDCFDD) == null)
			return false;
		CDCFDDText.setText((String) originalValueMap.get(CDCFDD));

		if (originalValueMap.get(CDFI2DD) == null)
			return false;
		CDFI2DDText.setText((String) originalValueMap.get(CDFI2DD));
		if (originalValueMap.get(COGSDD) == null)
			return false;
		COGSDDText.setText((String) originalValueMap.get(COGSDD));
		if (originalValueMap.get(NOMEDD) == null)
			return false;
		NOMEDDText.setText((String) originalValueMap.get(NOMEDD));
		if (originalValueMap.get(COMRDD) == null)
			return false;
		COMRDDText.setText((String) originalValueMap.get(COMRDD));
		if (originalValueMap.get(PRORDD) == null)
			return false;
		PRORDDText.setText((String) originalValueMap.get(PRORDD));
		if (originalValueMap.get(CAPRDD) == null)
			return false;
		CAPRDDText.setText((String) originalValueMap.get(CAPRDD));
		if (originalValueMap.get(INDRDD) == null)
			return false;
		INDRDDText.setText((String) originalValueMap.get(INDRDD));
		if (originalValueMap.get(TELRDD) == null)
			return false;
		TELRDDText.setText((String) originalValueMap.get(TELRDD));
		if (originalValueMap.get(EMAIDD) == null)
			return false;
		EMAIDDText.setText((String) originalValueMap.get(EMAIDD));
		if (originalValueMap.get(ATTIDD) == null)
			return false;
		ATTIDDText.setText((String) originalValueMap.get(ATTIDD));
		if (originalValueMap.get(DIVIDD) == null)
			return false;
		DIVIDDText.setText((String) originalValueMap.get(DIVIDD));
		if (originalValueMap.get(CFSSDD) == null)
			return false;
		CFSSDDText.setText((String) originalValueMap.get(CFSSDD));

		if (originalValueMap.get(CFPC2DD) == null)
			return false;
		CFPC2DDText.setText((String) originalValueMap.get(CFPC2DD));
		if (originalValueMap.get(COGPDD) == null)
			return false;
		COGPDDText.setText((String) originalValueMap.get(COGPDD));
		if (originalValueMap.get(NOMPDD) == null)
			return false;
		NOMPDDText.setText((String) originalValueMap.get(NOMPDD));
		if (originalValueMap.get(SESPDD) == null)
			return false;
		SESPDDCombo
				.select(SESPDDCombo.indexOf((String) originalValueMap
						.get(SESPDD)));

		// A null DTNPDD skips this block instead of ending the fill. A value whose text is "0"
		// selects NO and disables the picker.
		if (originalValueMap.get(DTNPDD) != null) {
			String date = String.valueOf(originalValueMap.get(DTNPDD));
			// Splits the stored number into the parts passed to Calendar.set below.
			Integer[] dtimii = UIUtils
					.fromObjectDateToBigDecimalDate(originalValueMap.get(DTNPDD));
			if (date.equals("0")) {
				DTNPDD_SI.setSelection(false);
				DTNPDDDatetime.setEnabled(false);
				DTNPDD_NO.setSelection(true);
			} else {
				DTNPDD_NO.setSelection(false);
				DTNPDD_SI.setSelection(true);
				// When a date is present, the picker is enabled only for a TPINDD of S.
				DTNPDDDatetime.setEnabled(valTPINDD.equals("S"));
				Calendar cal = Calendar.getInstance(ConnectionFactory
						.getInstance().getCurrentISeriesConnection()
						.getProfile().getLocale());
				// The three parts go to Calendar.set as year, month and day of month, and Calendar
				// counts months from 0. The time of day keeps the current clock time from
				// getInstance.
				cal.set(dtimii[0], dtimii[1], dtimii[2]);
				DTNPDDDatetime.setValue(cal.getTime());
			}
		}

		if (originalValueMap.get(COMPDD) == null)
			return false;
		COMPDDText.setText((String) originalValueMap.get(COMPDD));
		if (originalValueMap.get(PROPDD) == null)
			return false;
		PROPDDText.setText((String) originalValueMap.get(PROPDD));

		if (originalValueMap.get(COR1DD) == null)
			return false;
		COR1DDText.setText((String) originalValueMap.get(COR1DD));
		if (originalValueMap.get(PRO1DD) == null)
			return false;
		PRO1DDText.setText((String) originalValueMap.get(PRO1DD));

		if (originalValueMap.get(COR2DD) == null)
			return false;
		COR2DDText.setText((String) originalValueMap.get(COR2DD));
		if (originalValueMap.get(PRO2DD) == null)
			return false;
		PRO2DDText.setText((String) originalValueMap.get(PRO2DD));

		if (originalValueMap.get(CDFRDD) == null)
			return false;
		CDFRDDText.setText((String) originalValueMap.get(CDFRDD));
		if (originalValueMap.get(CDFEDD) == null)
			return false;
		CDFEDDText.setText((String) originalValueMap.get(CDFEDD));
		if (originalValueMap.get(LOCEDD) == null)
			return false;
		LOCEDDText.setText((String) originalValueMap.get(LOCEDD));
		if (originalValueMap.get(INDEDD) == null)
			return false;
		INDEDDText.setText((String) originalValueMap.get(INDEDD));
		if (originalValueMap.get(NRSHDD) == null)
			return false;
		// Checked only when the value compares equal to 1, so 1.00 also checks the box and every
		// other value leaves it clear.
		NRSHDDButton.setSelection(((BigDecimal) originalValueMap.get(NRSHDD))
				.compareTo(BigDecimal.ONE) == 0);
		if (originalValueMap.get(CDSEDD) == null)
			return false;

		String cod1 = ((BigDecimal) originalValueMap.get(CDSEDD)).toString();
		if (cod1.length() < 3) {
			int zeroToAdd = 3 - cod1.length();
			for (int i = 0; i < zeroToAdd; i++) {
				cod1 = "0" + cod1;
			}
		}
		// Same three-character padding as NZREDD; the parsed BigDecimal does not keep the leading
		// zeros.
		CDSEDDText.setValue(new BigDecimal(cod1));
		if (originalValueMap.get(LUATDD) == null)
			return false;
		LUATDDButton.setSelection(((BigDecimal) originalValueMap.get(LUATDD))
				.compareTo(BigDecimal.ONE) == 0);
		if (originalValueMap.get(FRONDD) == null)
			return false;
		FRONDDButton.setSelection(((BigDecimal) originalValueMap.get(FRONDD))
				.compareTo(BigDecimal.ONE) == 0);

		if (originalValueMap.get(PRT1DD) == null)
			return false;
		// The PRT values go to the fields as read, without padding.
		PRT1DDText.setValue(originalValueMap.get(PRT1DD));
		if (originalValueMap.get(PRT2DD) == null)
			return false;
		PRT2DDText.setValue(originalValueMap.get(PRT2DD));

		return true;
	}

	/**
	 * Used when no row matches the keys: everything is disabled, both actions are off, and the
	 * combos and fields go back to their first item, zero or empty. originalValueMap is not
	 * touched.
	 */
	private void loadDefault() {
		setFieldsDisabled();
		save.setEnabled(false);
		reload.setEnabled(false);
		CTPRDDCombo.select(0);
		EECCDDCombo.select(0);
		NZREDDText.setValue(0);
		CDC1DDText.setText("");
		CDC2DDText.setText("");
		FI01DDText.setText("");
		CDCFDDText.setText("");
		CDFI2DDText.setText("");
		COGSDDText.setText("");
		NOMEDDText.setText("");
		COMRDDText.setText("");
		PRORDDText.setText("");
		CAPRDDText.setText("");
		INDRDDText.setText("");
		TELRDDText.setText("");
		EMAIDDText.setText("");
		ATTIDDText.setText("");
		DIVIDDText.setText("");
		CFSSDDText.setText("");

		CFPC2DDText.setText("");
		COGPDDText.setText("");
		NOMPDDText.setText("");
		SESPDDCombo.select(0);
		DTNPDD_NO.setSelection(true);
		DTNPDD_SI.setSelection(false);
		// A null value empties the date chooser.
		DTNPDDDatetime.setValue(null);
		COMPDDText.setText("");
		PROPDDText.setText("");

		COR1DDText.setText("");
		PRO1DDText.setText("");

		COR2DDText.setText("");
		PRO2DDText.setText("");

		CDFRDDText.setText("");
		CDFEDDText.setText("");
		LOCEDDText.setText("");
		INDEDDText.setText("");
		NRSHDDButton.setSelection(false);
		CDSEDDText.setValue(0);
		LUATDDButton.setSelection(false);
		FRONDDButton.setSelection(false);

		PRT1DDText.setValue(0);
		PRT2DDText.setValue(0);
	}

	@Override
	public void setFocus() {

	}

	private boolean checkData() {
		new MessageBox(Display.getCurrent().getActiveShell(),
				SWT.ICON_ERROR | SWT.OK);

		return true;
	}

	/**
	 * Writes only when isDirty finds a change. For a TPINDD other than R or S, the UPDATE sets
	 * only the certification fields and selects the row by all five keys.
	 */
	private void persist() {
		if (!isDirty())
			return;
		String sql = "";
		// Parameter position counter. Each ++i takes the next placeholder, so the bind calls must
		// follow the column order of the SET list exactly, with the WHERE keys last.
		int i = 0;
		try {
			if (!(valTPINDD.equals("R") || valTPINDD.equals("S"))) {
				sql = "UPDATE "
						+ SqlLibrary.getInstance().getFileLibraryName(
								"CGU15D0F")
						+ " set "
						+ CDC1DD
						+ " = ?, "
						+ CDC2DD
						+ " = ?, "
						+ CTPRDD
						+ " = ?, "
						+ EECCDD
						+ " = ?, "
						+ ""
						+ PRT1DD
						+ " = ? , "
						+ ""
						+ PRT2DD
						+ " = ?, "
						+ COR1DD
						+ " = ? ,"
						+ ""
						+ " "
						+ PRO1DD
						+ " = ? , "
						+ COR2DD
						+ " = ? , "
						+ PRO2DD
						+ " = ?, "
						+ CDFRDD
						+ "  = ? , "
						+ CDFEDD
						+ "  = ? , "
						+ ""
						+ LOCEDD
						+ "  = ? , "
						+ INDEDD
						+ "  = ? , "
						+ NRSHDD
						+ "  = ? , "
						+ CDSEDD
						+ "  = ? , "
						+ LUATDD
						+ " = ?, "
						+ FRONDD
						+ " = ?, "
						+ FI01DD
						+ " = ? , "
						+ CDCFDD
						+ "  = ?, "
						+ NZREDD
						+ " = ?" + " WHERE " + ANFODD + " = ? and " + TPINDD
						+ " = ?" + " and " + NUFODD + " = ? and " + CFPCDD
						+ " = ? and " + PRCEDD + " = ?";

				try (PreparedStatement st = StatementFactory
						.newPreparedStatement(sql)) {
					st.setString(++i,
							String.valueOf(updatedValueMap.get(CDC1DD)));
					st.setString(++i,
							String.valueOf(updatedValueMap.get(CDC2DD)));
					st.setString(++i,
							String.valueOf(updatedValueMap.get(CTPRDD)));
					// EECCDD is already a BigDecimal from videoToDbExchange; it is turned into
					// text and parsed again here.
					st.setBigDecimal(
							++i,
							new BigDecimal(String.valueOf(updatedValueMap
									.get(EECCDD) == "" ? 0 : updatedValueMap
									.get(EECCDD))));
					st.setBigDecimal(++i, UIUtils.toBigDecimal(updatedValueMap.get(PRT1DD)));
					st.setBigDecimal(++i, UIUtils.toBigDecimal(updatedValueMap.get(PRT2DD)));
					st.setString(++i,
							String.valueOf(updatedValueMap.get(COR1DD)));
					st.setString(++i,
							String.valueOf(updatedValueMap.get(PRO1DD)));
					st.setString(++i,
							String.valueOf(updatedValueMap.get(COR2DD)));
					st.setString(++i,
							String.valueOf(updatedValueMap.get(PRO2DD)));
					st.setString(++i,
							String.valueOf(updatedValueMap.get(CDFRDD)));
					st.setString(++i,
							String.valueOf(updatedValueMap.get(CDFEDD)));
					st.setString(++i,
							String.valueOf(updatedValueMap.get(LOCEDD)));
					st.setString(++i,
							String.valueOf(updatedValueMap.get(INDEDD)));

					// videoToDbExchange always stores ONE or ZERO for the flag buttons. The null
					// branch binds 0 only when the map has no entry.
					if (updatedValueMap.get(NRSHDD) == null) {
						st.setBigDecimal(++i, BigDecimal.ZERO);
					} else {
						st.setBigDecimal(++i,
								(BigDecimal) updatedValueMap.get(NRSHDD));
					}

					st.setBigDecimal(++i, UIUtils.toBigDecimal(updatedValueMap.get(CDSEDD)));

					if (updatedValueMap.get(LUATDD) == null) {
						st.setBigDecimal(++i, BigDecimal.ZERO);
					} else {
						st.setBigDecimal(++i,
								(BigDecimal) updatedValueMap.get(LUATDD));
					}

					if (updatedValueMap.get(FRONDD) == null) {
						st.setBigDecimal(++i, BigDecimal.ZERO);
					} else {
						st.setBigDecimal(++i,
								(BigDecimal) updatedValueMap.get(FRONDD));
					}

					st.setString(++i,
							String.valueOf(updatedValueMap.get(FI01DD)));
					st.setString(++i,
							String.valueOf(updatedValueMap.get(CDCFDD)));

					st.setBigDecimal(++i, UIUtils.toBigDecimal(updatedValueMap.get(NZREDD)));

					// The WHERE keys come from the val fields, so the row updated is the one that
					// was loaded, whatever the edited values are.
					st.setBigDecimal(++i, valANFODD);
					st.setString(++i, valTPINDD);
					st.setBigDecimal(++i, valNUFODD);
					st.setString(++i, valCFPCDD);
					st.setBigDecimal(++i, valPRCEDD);
					st.execute();
				} // auto-close st

			} else {

				// TPINDD R or S: the SET list also includes CFPC2DD, CFPCDD and the person fields.
				// The WHERE drops CFPCDD, since that column is rewritten by this statement.
				sql = "UPDATE "
						+ SqlLibrary.getInstance().getFileLibraryName(
								"CGU15D0F")
						+ " set "
						+ CDC1DD
						+ " = ?, "
						+ CDC2DD
						+ " = ?, "
						+ CTPRDD
						+ " = ?, "
						+ EECCDD
						+ " = ?, "
						+ ""
						+ PRT1DD
						+ " = ? , "
						+ ""
						+ PRT2DD
						+ " = ?, "
						+ COR1DD
						+ " = ? ,"
						+ ""
						+ " "
						+ PRO1DD
						+ " = ? , "
						+ COR2DD
						+ " = ? , "
						+ PRO2DD
						+ " = ?, "
						+ CDFRDD
						+ "  = ? , "
						+ CDFEDD
						+ "  = ? , "
						+ ""
						+ LOCEDD
						+ "  = ? , "
						+ INDEDD
						+ "  = ? , "
						+ NRSHDD
						+ "  = ? , "
						+ CDSEDD
						+ "  = ? , "
						+ LUATDD
						+ " = ?, "
						+ FRONDD
						+ " = ?, "
						+ CFPC2DD
						+ "  = ? , "
						+ CFPCDD
						+ "  = ?"
						+ ", " + FI01DD + " = ?, " + CDCFDD + " = ?, " + COGPDD
						+ " = ?, " + NOMPDD + " = ?, " + SESPDD + " = ?, "
						+ DTNPDD + " = ?, " + COMPDD + " = ?, " + PROPDD
						+ " = ?, " + NZREDD + " = ?" + " WHERE " + ANFODD
						+ " = ? and " + TPINDD + " = ?" + " and " + NUFODD
						+ " = ? and " + PRCEDD + " = ?";

				try (PreparedStatement st = StatementFactory
						.newPreparedStatement(sql)) {
					st.setString(++i,
							String.valueOf(updatedValueMap.get(CDC1DD)));
					st.setString(++i,
							String.valueOf(updatedValueMap.get(CDC2DD)));
					st.setString(++i,
							String.valueOf(updatedValueMap.get(CTPRDD)));
					st.setBigDecimal(
							++i,
							new BigDecimal(String.valueOf(updatedValueMap
									.get(EECCDD) == "" ? 0 : updatedValueMap
									.get(EECCDD))));
					st.setBigDecimal(++i, UIUtils.toBigDecimal(updatedValueMap.get(PRT1DD)));
					st.setBigDecimal(++i, UIUtils.toBigDecimal(updatedValueMap.get(PRT2DD)));
					st.setString(++i,
							String.valueOf(updatedValueMap.get(COR1DD)));
					st.setString(++i,
							String.valueOf(updatedValueMap.get(PRO1DD)));
					st.setString(++i,
							String.valueOf(updatedValueMap.get(COR2DD)));
					st.setString(++i,
							String.valueOf(updatedValueMap.get(PRO2DD)));
					st.setString(++i,
							String.valueOf(updatedValueMap.get(CDFRDD)));
					st.setString(++i,
							String.valueOf(updatedValueMap.get(CDFEDD)));
					st.setString(++i,
							String.valueOf(updatedValueMap.get(LOCEDD)));
					st.setString(++i,
							String.valueOf(updatedValueMap.get(INDEDD)));

					if (updatedValueMap.get(NRSHDD) == null) {
						st.setBigDecimal(++i, BigDecimal.ZERO);
					} else {
						st.setBigDecimal(++i,
								(BigDecimal) updatedValueMap.get(NRSHDD));
					}

					st.setBigDecimal(++i, UIUtils.toBigDecimal(updatedValueMap.get(CDSEDD)));

					if (updatedValueMap.get(LUATDD) == null) {
						st.setBigDecimal(++i, BigDecimal.ZERO);
					} else {
						st.setBigDecimal(++i,
								(BigDecimal) updatedValueMap.get(LUATDD));
					}

					if (updatedValueMap.get(FRONDD) == null) {
						st.setBigDecimal(++i, BigDecimal.ZERO);
					} else {
						st.setBigDecimal(++i,
								(BigDecimal) updatedValueMap.get(FRONDD));
					}

					// CFPC2DD and CFPCDD both receive the edited CFPC2DD text, so the row's key
					// column follows the new value.
					st.setString(++i,
							String.valueOf(updatedValueMap.get(CFPC2DD)));
					st.setString(++i,
							String.valueOf(updatedValueMap.get(CFPC2DD)));

					st.setString(++i,
							String.valueOf(updatedValueMap.get(FI01DD)));
					st.setString(++i,
							String.valueOf(updatedValueMap.get(CDCFDD)));
					st.setString(++i,
							String.valueOf(updatedValueMap.get(COGPDD)));
					st.setString(++i,
							String.valueOf(updatedValueMap.get(NOMPDD)));
					st.setString(++i,
							String.valueOf(updatedValueMap.get(SESPDD)));
					// Either ZERO or an eight-digit year-month-day number, as built in
					// videoToDbExchange.
					st.setBigDecimal(++i,
							(BigDecimal) updatedValueMap.get(DTNPDD));
					st.setString(++i,
							String.valueOf(updatedValueMap.get(COMPDD)));
					st.setString(++i,
							String.valueOf(updatedValueMap.get(PROPDD)));
					st.setBigDecimal(++i, UIUtils.toBigDecimal(updatedValueMap.get(NZREDD)));
					st.setBigDecimal(++i, valANFODD);
					st.setString(++i, valTPINDD);
					st.setBigDecimal(++i, valNUFODD);
					st.setBigDecimal(++i, valPRCEDD);
					st.execute();
					// Set only after execute succeeds, so the flag update below and the reload in
					// SaveAction use the key the row now has.
					valCFPCDD = String.valueOf(updatedValueMap.get(CFPC2DD));
				} // auto-close st
			}
			// Restarts the position counter for the second statement.
			i = 0;

			// Runs for every TPINDD kind. It sets CFPCHH to the edited CFPC2DD on each CGU15H0F
			// row that matches the four keys other than the CFPC key.
			sql = "UPDATE "
					+ SqlLibrary.getInstance().getFileLibraryName("CGU15H0F")
					+ " set CFPCHH = ?" + " WHERE ANFOHH = ? and TPINHH = ?"
					+ " and NUFOHH = ? and PRCEHH = ?";

			try (PreparedStatement stH = StatementFactory
					.newPreparedStatement(sql)) {

				stH.setString(++i,
						String.valueOf(updatedValueMap.get(CFPC2DD)));
				stH.setBigDecimal(++i, valANFODD);
				stH.setString(++i, valTPINDD);
				stH.setBigDecimal(++i, valNUFODD);
				stH.setBigDecimal(++i, valPRCEDD);
				stH.execute();
			} // auto-close stH

			// Aggiorna i flag di manutenzione dei record D ed H del percipiente
			String causale = SingleCertificationUtils.getCausRecordFromUpdate(
					valANFODD, valTPINDD, valNUFODD, valCFPCDD, valPRCEDD);

			SingleCertificationUtils.updateManuFlagRecDAndH("", "", valANFODD,
					valTPINDD, valNUFODD, valCFPCDD, causale);

		} catch (SQLException e) {
			// The error is shown and printed but not rethrown, so SaveAction still clears the
			// edits and reloads after a failed write.
			MessageBox mb = new MessageBox(Display.getCurrent()
					.getActiveShell(), SWT.OK);
			mb.setText(getTitle());
			mb.setMessage("Errore durante il salvataggio dei dati");
			mb.open();
			e.printStackTrace();
		}
	}

	/**
	 * Also called by the workbench when the close prompt answers YES. The monitor is not used.
	 */
	@Override
	public void doSave(IProgressMonitor monitor) {
		this.persist();
	}

	@Override
	public void doSaveAs() {
	}

	/**
	 * Compares only keys present in both maps, using equals, so BigDecimal values must match in
	 * scale as well as value. The widgets are copied into updatedValueMap first, so edits not yet
	 * saved make the view dirty and closing it prompts. A combo left without a selection by a stored
	 * code not among its items cannot be copied; the widgets are then not copied.
	 */
	public boolean isDirty() {
		boolean isDirty = false;
		if (originalValueMap == null) {
			return false;
		}
		// SWT's Combo.getItem throws for index -1, so the widgets are copied only when both combos
		// have a selection.
		if (CTPRDDCombo.getSelectionIndex() >= 0 && SESPDDCombo.getSelectionIndex() >= 0)
			videoToDbExchange();

		// Display-only columns, such as CDFI2DD to CFSSDD and ESPCDD, never enter updatedValueMap,
		// so they can never make the view dirty.
		for (Map.Entry<String, Object> dataValue : originalValueMap.entrySet()) {
			String key = dataValue.getKey();
			if (updatedValueMap != null && updatedValueMap.containsKey(key)) {
				Object originalValue = dataValue.getValue();
				if (!Objects.equals(originalValue, updatedValueMap.get(key))) {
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

	/**
	 * Always true, so the workbench asks promptToSaveOnClose on every close.
	 */
	@Override
	public boolean isSaveOnCloseNeeded() {
		return true;
	}

	@Override
	public int promptToSaveOnClose() {
		// When nothing changed, DEFAULT leaves the choice to the workbench's standard handling.
		if (this.isDirty()) {
			MessageBox mb = new MessageBox(Display.getCurrent()
					.getActiveShell(), SWT.YES | SWT.NO | SWT.CANCEL);
			mb.setText(getTitle());
			mb.setMessage("Il contenuto è stato modificato. Salvare?");
			int returnVal = mb.open();
			// Maps the SWT button ids to the ISaveablePart2 answers. Any other result falls
			// through to DEFAULT.
			switch (returnVal) {
			case SWT.YES:
				return ISaveablePart2.YES;
			case SWT.NO:
				return ISaveablePart2.NO;
			case SWT.CANCEL:
				return ISaveablePart2.CANCEL;
			}
		}
		return ISaveablePart2.DEFAULT;
	}

	/**
	 * Resets the keys to zero and empty, and the state fields to null, with the protection flag
	 * on.
	 */
	protected void setValLoadData() {
		setValLoadData(BigDecimal.ZERO, "", BigDecimal.ZERO, "", BigDecimal.ZERO, null, null, null);
	}

	/**
	 * Stores the keys for the next loadData. A tipoManutenzione text is parsed by
	 * TipoManutenzione.fromString, and null keeps it null. protetto "S" gives true, null gives
	 * true, and any other text gives false.
	 */
	protected void setValLoadData(BigDecimal anfodd, String tpindd,
			BigDecimal nufodd, String cfpcdd, BigDecimal prcedd, String state,
			String tipoManutenzione, String protetto) {
		valANFODD = anfodd;
		valTPINDD = tpindd;
		valNUFODD = nufodd;
		valCFPCDD = cfpcdd;
		valPRCEDD = prcedd;
		valState = state;
		valTipoManutenzione = tipoManutenzione != null ? TipoManutenzione.fromString(tipoManutenzione) : null;
		valProtetto = protetto != null ? protetto.equals("S") : true;
	}

	/**
	 * Reads the single row for the five keys set by setValLoadData. Only the first row returned is
	 * used. String columns are trimmed, which also requires them to be non-null. On SQLException
	 * false is returned and the previous map is kept. The map is stored unmodifiable so the
	 * loaded baseline cannot change until the next read.
	 */
	private boolean dbToVideoExchange() {
		Map<String, Object> tempMap = new HashMap<String, Object>();
		Statement st = null;
		ResultSet rs = null;
		try {
			// Appended to the rendered SELECT of all columns, with the five keys bound in the same
			// order.
			String where = " where " + ANFODD + " = ? and " + TPINDD
					+ " = ? and " + NUFODD + " = ? and " + CFPCDD
					+ " = ? and " + PRCEDD + " = ?";

			PreparedStatement ps = StatementFactory
					.newPreparedStatement(buildReadQuery().getSQL().concat(where));
			// Kept in st so the finally block closes the statement on every path.
			st = ps;
			ps.setBigDecimal(1, valANFODD);
			ps.setString(2, valTPINDD);
			ps.setBigDecimal(3, valNUFODD);
			ps.setString(4, valCFPCDD);
			ps.setBigDecimal(5, valPRCEDD);

			rs = ps.executeQuery();
			// An empty result returns before originalValueMap is replaced; the finally block still
			// closes rs and st.
			if (!rs.next()) {
				return false;
			} else {
				tempMap.put(CTPRDD, rs.getString(CTPRDD).trim());
				tempMap.put(EECCDD, rs.getBigDecimal(EECCDD));
				tempMap.put(NZREDD, rs.getBigDecimal(NZREDD));
				tempMap.put(CDC1DD, rs.getString(CDC1DD).trim());
				tempMap.put(CDC2DD, rs.getString(CDC2DD).trim());
				tempMap.put(FI01DD, rs.getString(FI01DD).trim());
				tempMap.put(CDCFDD, rs.getString(CDCFDD).trim());
				tempMap.put(CDFI2DD, rs.getString(CDFI2DD).trim());
				tempMap.put(COGSDD, rs.getString(COGSDD).trim());
				tempMap.put(NOMEDD, rs.getString(NOMEDD).trim());
				tempMap.put(COMRDD, rs.getString(COMRDD).trim());
				tempMap.put(PRORDD, rs.getString(PRORDD).trim());
				tempMap.put(CAPRDD, rs.getString(CAPRDD).trim());
				tempMap.put(INDRDD, rs.getString(INDRDD).trim());
				tempMap.put(TELRDD, rs.getString(TELRDD).trim());
				tempMap.put(EMAIDD, rs.getString(EMAIDD).trim());
				tempMap.put(ATTIDD, rs.getString(ATTIDD).trim());
				tempMap.put(DIVIDD, rs.getString(DIVIDD).trim());
				tempMap.put(CFSSDD, rs.getString(CFSSDD).trim());

				tempMap.put(CFPC2DD, rs.getString(CFPC2DD).trim());
				tempMap.put(COGPDD, rs.getString(COGPDD).trim());
				tempMap.put(NOMPDD, rs.getString(NOMPDD).trim());
				tempMap.put(SESPDD, rs.getString(SESPDD).trim());
				tempMap.put(DTNPDD, rs.getBigDecimal(DTNPDD));
				tempMap.put(COMPDD, rs.getString(COMPDD).trim());
				tempMap.put(PROPDD, rs.getString(PROPDD).trim());
				// ESPCDD is kept in the baseline but is neither shown nor written.
				tempMap.put(ESPCDD, rs.getBigDecimal(ESPCDD));

				tempMap.put(COR1DD, rs.getString(COR1DD).trim());
				tempMap.put(PRO1DD, rs.getString(PRO1DD).trim());

				tempMap.put(COR2DD, rs.getString(COR2DD).trim());
				tempMap.put(PRO2DD, rs.getString(PRO2DD).trim());

				tempMap.put(CDFRDD, rs.getString(CDFRDD).trim());
				tempMap.put(CDFEDD, rs.getString(CDFEDD).trim());
				tempMap.put(LOCEDD, rs.getString(LOCEDD).trim());
				tempMap.put(INDEDD, rs.getString(INDEDD).trim());
				tempMap.put(NRSHDD, rs.getBigDecimal(NRSHDD));
				tempMap.put(CDSEDD, rs.getBigDecimal(CDSEDD));
				tempMap.put(LUATDD, rs.getBigDecimal(LUATDD));
				tempMap.put(FRONDD, rs.getBigDecimal(FRONDD));
				tempMap.put(PRT1DD, rs.getBigDecimal(PRT1DD));
				tempMap.put(PRT2DD, rs.getBigDecimal(PRT2DD));

			}
		} catch (SQLException e) {
			e.printStackTrace();
			MessageDialog.openError(Display.getCurrent().getActiveShell(), getTitle(), e.getMessage());
			return false;
		} finally {
			StatementFactory.close(rs, st);
		}
		originalValueMap = Collections.unmodifiableMap(tempMap);

		return true;
	}

	/**
	 * Copies every editable widget into updatedValueMap, trimming text so that it compares with
	 * the trimmed values from the read. Both combo lookups need a selection, as getItem(-1)
	 * throws.
	 */
	private void videoToDbExchange() {
		BigDecimal value;

		updatedValueMap.put(CFPC2DD, CFPC2DDText.getText().trim());
		updatedValueMap.put(COGPDD, COGPDDText.getText().trim());
		updatedValueMap.put(NOMPDD, NOMPDDText.getText().trim());
		updatedValueMap.put(SESPDD,
				SESPDDCombo.getItem(SESPDDCombo.getSelectionIndex()).trim());
		updatedValueMap.put(COMPDD, COMPDDText.getText().trim());
		updatedValueMap.put(PROPDD, PROPDDText.getText().trim());
		// NO stores 0. SI stores the picker's date as a yyyyMMdd number, or 0 when the picker is
		// empty.
		if (DTNPDD_NO.getSelection()) {
			updatedValueMap.put(DTNPDD, BigDecimal.ZERO);
		} else if (DTNPDDDatetime.getValue() != null) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
			updatedValueMap.put(DTNPDD,
					new BigDecimal(sdf.format(DTNPDDDatetime.getValue())));
		} else {
			updatedValueMap.put(DTNPDD, BigDecimal.ZERO);
		}
		updatedValueMap.put(CTPRDD,
				CTPRDDCombo.getItem(CTPRDDCombo.getSelectionIndex()).trim());
		// An empty item becomes ZERO, and any other item text is parsed. Example: item "3" gives
		// BigDecimal 3 with scale 0.
		updatedValueMap.put(
				EECCDD,
				EECCDDCombo.getItem(EECCDDCombo.getSelectionIndex()).isEmpty() ? BigDecimal.ZERO
						: new BigDecimal(EECCDDCombo
								.getItem(EECCDDCombo.getSelectionIndex())));
		// NZREDD and CDSEDD are kept as the field's value, of the type loadData shows, so a code
		// left as read compares equal to it. persist turns an empty field (null) into 0.
		updatedValueMap.put(NZREDD, NZREDDText.getValue());
		updatedValueMap.put(PRT1DD, PRT1DDText.getValue());
		updatedValueMap.put(PRT2DD, PRT2DDText.getValue());
		updatedValueMap.put(COR1DD, COR1DDText.getText().trim());
		updatedValueMap.put(PRO1DD, PRO1DDText.getText().trim());
		updatedValueMap.put(CDC1DD, CDC1DDText.getText().trim());
		updatedValueMap.put(FI01DD, FI01DDText.getText().trim());
		updatedValueMap.put(COR2DD, COR2DDText.getText().trim());
		updatedValueMap.put(PRO2DD, PRO2DDText.getText().trim());
		updatedValueMap.put(CDC2DD, CDC2DDText.getText().trim());
		updatedValueMap.put(CDCFDD, CDCFDDText.getText().trim());

		updatedValueMap.put(CDFRDD, CDFRDDText.getText().trim());
		updatedValueMap.put(CDFEDD, CDFEDDText.getText().trim());
		updatedValueMap.put(LOCEDD, LOCEDDText.getText().trim());
		updatedValueMap.put(INDEDD, INDEDDText.getText().trim());
		// Checked means ONE and clear means ZERO, the reverse of the compareTo test in loadData.
		if (NRSHDDButton.getSelection())
			value = BigDecimal.ONE;
		else
			value = BigDecimal.ZERO;
		updatedValueMap.put(NRSHDD, value);
		updatedValueMap.put(CDSEDD, CDSEDDText.getValue());
		if (LUATDDButton.getSelection())
			value = BigDecimal.ONE;
		else
			value = BigDecimal.ZERO;
		updatedValueMap.put(LUATDD, value);
		if (FRONDDButton.getSelection())
			value = BigDecimal.ONE;
		else
			value = BigDecimal.ZERO;
		updatedValueMap.put(FRONDD, value);
	}

	/**
	 * Turns every editable control off. The FormattedText fields are disabled through their
	 * underlying control.
	 */
	protected void setFieldsDisabled() {
		CDFI2DDText.setEnabled(false);
		COGSDDText.setEnabled(false);
		NOMEDDText.setEnabled(false);
		COMRDDText.setEnabled(false);
		PRORDDText.setEnabled(false);
		CAPRDDText.setEnabled(false);
		INDRDDText.setEnabled(false);
		TELRDDText.setEnabled(false);
		EMAIDDText.setEnabled(false);
		ATTIDDText.setEnabled(false);
		DIVIDDText.setEnabled(false);
		CFSSDDText.setEnabled(false);

		CFPC2DDText.setEnabled(false);
		COGPDDText.setEnabled(false);
		NOMPDDText.setEnabled(false);
		SESPDDCombo.setEnabled(false);
		DTNPDDDatetime.setEnabled(false);
		DTNPDD_NO.setEnabled(false);
		DTNPDD_SI.setEnabled(false);
		COMPDDText.setEnabled(false);
		PROPDDText.setEnabled(false);

		CTPRDDCombo.setEnabled(false);
		EECCDDCombo.setEnabled(false);
		NZREDDText.getControl().setEnabled(false);

		PRT1DDText.getControl().setEnabled(false);
		PRT2DDText.getControl().setEnabled(false);

		COR1DDText.setEnabled(false);
		PRO1DDText.setEnabled(false);
		CDC1DDText.setEnabled(false);

		COR2DDText.setEnabled(false);
		PRO2DDText.setEnabled(false);
		CDC2DDText.setEnabled(false);
		FI01DDText.setEnabled(false);
		CDCFDDText.setEnabled(false);

		CDFRDDText.setEnabled(false);
		CDFEDDText.setEnabled(false);
		LOCEDDText.setEnabled(false);
		INDEDDText.setEnabled(false);
		NRSHDDButton.setEnabled(false);
		CDSEDDText.getControl().setEnabled(false);
		LUATDDButton.setEnabled(false);
		FRONDDButton.setEnabled(false);
	}

	/**
	 * The first group is always read only. When getEnableState is false every field is disabled.
	 * Otherwise CFPC2DD is open for R or S, the person fields only for S, PRT1DD and PRT2DD for A
	 * or S, and the rest always.
	 */
	protected void setFieldsEnabled() {
		CDFI2DDText.setEnabled(false);
		COGSDDText.setEnabled(false);
		NOMEDDText.setEnabled(false);
		COMRDDText.setEnabled(false);
		PRORDDText.setEnabled(false);
		CAPRDDText.setEnabled(false);
		INDRDDText.setEnabled(false);
		TELRDDText.setEnabled(false);
		EMAIDDText.setEnabled(false);
		ATTIDDText.setEnabled(false);
		DIVIDDText.setEnabled(false);
		CFSSDDText.setEnabled(false);

		if (getEnableState() == false) {
			CFPC2DDText.setEnabled(false);
			COGPDDText.setEnabled(false);
			NOMPDDText.setEnabled(false);
			SESPDDCombo.setEnabled(false);
			DTNPDDDatetime.setEnabled(false);
			DTNPDD_NO.setEnabled(false);
			DTNPDD_SI.setEnabled(false);
			COMPDDText.setEnabled(false);
			PROPDDText.setEnabled(false);

			CTPRDDCombo.setEnabled(false);
			EECCDDCombo.setEnabled(false);
			NZREDDText.getControl().setEnabled(false);

			PRT1DDText.getControl().setEnabled(false);
			PRT2DDText.getControl().setEnabled(false);

			COR1DDText.setEnabled(false);
			PRO1DDText.setEnabled(false);
			CDC1DDText.setEnabled(false);
			FI01DDText.setEnabled(false);

			COR2DDText.setEnabled(false);
			PRO2DDText.setEnabled(false);
			CDC2DDText.setEnabled(false);
			CDCFDDText.setEnabled(false);

			CDFRDDText.setEnabled(false);
			CDFEDDText.setEnabled(false);
			LOCEDDText.setEnabled(false);
			INDEDDText.setEnabled(false);
			NRSHDDButton.setEnabled(false);
			CDSEDDText.getControl().setEnabled(false);
			LUATDDButton.setEnabled(false);
			FRONDDButton.setEnabled(false);

		} else {
			CFPC2DDText.setEnabled(valTPINDD.equals("R")
					|| valTPINDD.equals("S"));
			COGPDDText.setEnabled(valTPINDD.equals("S"));
			NOMPDDText.setEnabled(valTPINDD.equals("S"));
			SESPDDCombo.setEnabled(valTPINDD.equals("S"));
			// This enables the picker even when NO is selected. loadData then disables it again
			// when the stored date is "0".
			DTNPDDDatetime.setEnabled(valTPINDD.equals("S"));
			DTNPDD_NO.setEnabled(valTPINDD.equals("S"));
			DTNPDD_SI.setEnabled(valTPINDD.equals("S"));
			COMPDDText.setEnabled(valTPINDD.equals("S"));
			PROPDDText.setEnabled(valTPINDD.equals("S"));

			CTPRDDCombo.setEnabled(true);
			EECCDDCombo.setEnabled(true);
			NZREDDText.getControl().setEnabled(true);

			if (valTPINDD.equals("A") || valTPINDD.equals("S")) {
				PRT1DDText.getControl().setEnabled(true);
				PRT2DDText.getControl().setEnabled(true);
			} else {
				PRT1DDText.getControl().setEnabled(false);
				PRT2DDText.getControl().setEnabled(false);
			}

			COR1DDText.setEnabled(true);
			PRO1DDText.setEnabled(true);
			CDC1DDText.setEnabled(true);
			FI01DDText.setEnabled(true);

			COR2DDText.setEnabled(true);
			PRO2DDText.setEnabled(true);
			CDC2DDText.setEnabled(true);
			CDCFDDText.setEnabled(true);

			CDFRDDText.setEnabled(true);
			CDFEDDText.setEnabled(true);
			LOCEDDText.setEnabled(true);
			INDEDDText.setEnabled(true);
			NRSHDDButton.setEnabled(true);
			CDSEDDText.getControl().setEnabled(true);
			LUATDDButton.setEnabled(true);
			FRONDDButton.setEnabled(true);
		}
	}

	/**
	 * The row is editable only if its maintenance type is not suspended, it is not protected and
	 * its state is not "C". All three fields must be non-null here.
	 */
	private boolean getEnableState() {
		return !valTipoManutenzione.isSospeso() && !valProtetto && !(valState.equals("C"));
	}

	/**
	 * Renders a SELECT of every column of the file that SqlLibrary resolves. dbToVideoExchange
	 * adds the WHERE clause as plain text.
	 */
	protected Select<Record> buildReadQuery() {
		Table<Record> percipientData = Factory.table(SqlLibrary.getInstance()
				.getFileLibraryName("CGU15D0F"));
		return f.selectFrom(percipientData);
	}

}
