/*
 * Shows and edits the tax-debt figures of one analysis, kept as a single row of the CRDIX00F table
 * keyed by the static progAnl, which setValLoadData must set before the view refreshes. refresh
 * runs loadData: getValueDb fills originalValueMap from the row, or from defaults when there is
 * none, and the four getData methods copy the map into the fields and set four alert icons.
 * refresh then enables or locks editing from the license and the analysis state, and fires the
 * checklist refresh event. isDirty has setUpdateValue read the fields into updatedValueMap,
 * recompute the two percentages and compare the result with originalValueMap. saveDb writes
 * updatedValueMap with an UPDATE or an INSERT, chosen by exsistRecord, and then reloads through
 * refresh.
 */
package it.smi.adex.views.enterprisecrisis;

import it.smi.adex.Images;
import it.smi.adex.Messages;
import it.smi.adex.enums.EnterpriseCrisisTaxDebtsEnum;
import it.smi.adex.enums.TypeOfCompanyEnum;
import it.smi.adex.utils.Annotations;
import it.smi.adex.utils.UIUtils;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.adex.utils.enterprisecrisis.EnterpriseCrisisUtils;
import it.smi.palmax.connection.ConnectionFactory;
import it.smi.palmax.event.EventManager;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.event.Event;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.e4.xwt.XWT;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.nebula.widgets.formattedtext.BigDecimalFormatter;
import org.eclipse.nebula.widgets.formattedtext.FormattedText;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.ISaveablePart2;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

public class EnterpriseCrisisTaxDebtsView extends ViewPart implements ISaveablePart2 {
	
	public static final String ID = "it.smi.adex.v.EnterpriseCrisisTaxDebts";
	private static final Logger log = Logger.getLogger(EnterpriseCrisisTaxDebtsView.class);
	
	/**
	 * Fired at the end of every refresh so that checklist listeners reload after this view's data
	 * changes.
	 */
	private final Event<Annotations.EnterpriseCrisisCheckListRefreshEvent> event = new Event<>(Annotations.EnterpriseCrisisCheckListRefresh.class);
	
	/**
	 * NO icon when a check raises an alert, OK icon otherwise; createPartControl starts every
	 * alert label on OK until loadData decides.
	 */
	private Image onAllertImg = Images.get("icons/NO.png");
	private Image offAllertImg = Images.get("icons/OK.png");
	
	/**
	 * Values as last loaded, keyed by column name, and the baseline for isDirty. After a
	 * successful read it holds the same eleven keys whether or not a row existed; after a read
	 * error it is empty.
	 */
	private final Map<String, Object> originalValueMap = new HashMap<>();
	/**
	 * Current form values, rebuilt by setUpdateValue on each isDirty call. saveDb binds from this
	 * map, so isDirty must run first, which all three callers of saveDb do.
	 */
	private final Map<String, Object> updatedValueMap = new HashMap<>();
	
	/**
	 * Compared with the trimmed STATOANL of the analysis; a match locks the form.
	 */
	private final String CONCLUSA = "CS";
	
	/**
	 * Column names of CRDIX00F, used in the SQL text and, except for the user, timestamp and
	 * PROGANL columns, also as keys of the two value maps.
	 */
	private final String CR_AMMRITPAG = "AMMRITPAG";
	private final String CR_TOTCONT = "TOTCONT";
	private final String CR_SUBPARASUB = "SUBPARASUB";
	private final String CR_PERRITPAG = "PERRITPAG";
	private final String CR_DEBPRESCA = "DEBPRESCA";
	private final String CR_DEBSCAVER = "DEBSCAVER";
	private final String CR_VOLAFF = "VOLAFF";
	private final String CR_PERDEBSCA = "PERDEBSCA";
	private final String CR_AMMDEBTRI = "AMMDEBTRI";
	private final String CR_TPSOCIETA = "TPSOCIETA";
	private final String CR_UTENTE = "UTENMAN";
	private final String CR_DATAORA = "DTORAMAN";
	private final String CR_NOTA = "NOTA";
	private final String CR_PROGANL = "PROGANL";
	
	private final String CRDIX00F = "CRDIX00F";

	private Action reload;
	private Action save;
	
	/**
	 * Static, so every instance of the view shares it. It is zero until setValLoadData is called
	 * and is read by getValueDb, refresh and saveDb.
	 */
	private static BigDecimal progAnl = BigDecimal.ZERO;
	
	/**
	 * Amount fields wrap their Text in FormattedText; PERRITPAG and PERDEBSCA are plain texts that
	 * only code writes, with the computed percentage or "-", and TPSOCIETA shows the description
	 * of the stored company-type code.
	 */
	private FormattedText AMMRITPAG;
	private FormattedText TOTCONT;
	private Text PERRITPAG;
	private FormattedText DEBPRESCA;
	private FormattedText DEBSCAVER;
	private FormattedText VOLAFF;
	private Text PERDEBSCA;
	private FormattedText AMMDEBTRI;
	private Text TPSOCIETA;
	private Button SUBPARASUB;
	private Text NOTA;
	private Label ALLERT1;
	private Label ALLERT2;
	private Label ALLERT3;
	private Label ALLERT4;
	
	/**
	 * True only when getValueDb found a row; selects UPDATE over INSERT in saveDb and keeps the
	 * alert labels visible in loadData.
	 */
	private Boolean exsistRecord = false;
	/**
	 * Analysis information from EnterpriseCrisisUtils; only STATOANL is read here, and an empty
	 * map locks the form.
	 */
	private Map<String, String> infoAnl = new HashMap<>();
	
	@Override
	public void createPartControl(Composite parent) {
		
		// Builds the widget tree from the XWT layout tied to this class; every later
		// findElementByName depends on the element names in that layout.
		final Control viewCtrl = UIUtils.createWidgetFromXWT(parent,  EnterpriseCrisisTaxDebtsView.class,  Messages.class);
		// Registration is undone in dispose.
		EventManager.registerObserver(this);
		/** Inizializzazione elementi **/
		ControlListener defFormCtrlAdap = new DefaultFormControlAdapter(1000);
		
		// The inner composite becomes the scrolled content, and the resize adapter keeps its size
		// in step with the viewport.
		Composite cmp = (Composite)XWT.findElementByName(viewCtrl, "layoutComposite");
		ScrolledComposite scmp = (ScrolledComposite)XWT.findElementByName(viewCtrl, "scrLayoutComposite");
		scmp.setContent(cmp);
		scmp.addControlListener(defFormCtrlAdap);
		
		// Both actions go on the view toolbar; save is later enabled or disabled together with the
		// fields.
		reload = new ReloadAction();
		getViewSite().getActionBars().getToolBarManager().add(reload);
		
		save = new SaveAction();
		getViewSite().getActionBars().getToolBarManager().add(save);
		
		// The pattern keeps two decimals with grouping, matching the scale 2 used for every amount
		// in the maps.
		AMMRITPAG = new FormattedText((Text)XWT.findElementByName(viewCtrl, "AMMRITPAG"));
		AMMRITPAG.setFormatter(new BigDecimalFormatter("##,###,###,###,###,###,##0.00"));
		
		TOTCONT = new FormattedText((Text)XWT.findElementByName(viewCtrl, "TOTCONT"));
		TOTCONT.setFormatter(new BigDecimalFormatter("##,###,###,###,###,###,##0.00"));
		
		SUBPARASUB = (Button)XWT.findElementByName(viewCtrl, "SUBPARASUB");
		
		PERRITPAG = (Text)XWT.findElementByName(viewCtrl, "PERRITPAG");
		
		DEBPRESCA = new FormattedText((Text)XWT.findElementByName(viewCtrl, "DEBPRESCA"));
		DEBPRESCA.setFormatter(new BigDecimalFormatter("##,###,###,###,###,###,##0.00"));
		
		DEBSCAVER = new FormattedText((Text)XWT.findElementByName(viewCtrl, "DEBSCAVER"));
		DEBSCAVER.setFormatter(new BigDecimalFormatter("##,###,###,###,###,###,##0.00"));
		
		VOLAFF = new FormattedText((Text)XWT.findElementByName(viewCtrl, "VOLAFF"));
		VOLAFF.setFormatter(new BigDecimalFormatter("##,###,###,###,###,###,##0.00"));
		
		PERDEBSCA = (Text)XWT.findElementByName(viewCtrl, "PERDEBSCA");
		
		AMMDEBTRI = new FormattedText((Text)XWT.findElementByName(viewCtrl, "AMMDEBTRI"));
		AMMDEBTRI.setFormatter(new BigDecimalFormatter("##,###,###,###,###,###,##0.00"));
		
		TPSOCIETA = (Text)XWT.findElementByName(viewCtrl, "TPSOCIETA");
		
		NOTA = (Text)XWT.findElementByName(viewCtrl, "NOTA");
		
		ALLERT1 = (Label)XWT.findElementByName(viewCtrl, "ALLERT1");
		ALLERT1.setImage(offAllertImg);
		
		ALLERT2 = (Label)XWT.findElementByName(viewCtrl, "ALLERT2");
		ALLERT2.setImage(offAllertImg);
		
		ALLERT3 = (Label)XWT.findElementByName(viewCtrl, "ALLERT3");
		ALLERT3.setImage(offAllertImg);
		
		ALLERT4 = (Label)XWT.findElementByName(viewCtrl, "ALLERT4");
		ALLERT4.setImage(offAllertImg);
		
		// The first load uses whatever progAnl held when the view was created.
		refresh();
		
	}
	
	/**
	 * Changes the analysis for every instance but does not reload anything; the new value takes
	 * effect on the next refresh, at creation or through the reload action.
	 */
	public static void setValLoadData(BigDecimal prog) {
		progAnl = prog;
	}
	
	private class ReloadAction extends Action{
		
		public ReloadAction() {
			setId("refresh");
			setImageDescriptor(Images.getDescriptor("icons/arrow_refresh.png"));
			setToolTipText(Messages.ricarica);
		}
		
		@Override
		public void run(){
			
			// With unsaved edits the user is asked whether to save first. refresh runs either way,
			// so declining discards the edits. If the note is empty, saveDb only shows an error
			// and the reload still restores the stored values.
			if(isDirty()){
				boolean conf = MessageDialog.openConfirm(Display.getCurrent().getActiveShell(), getTitle(), Messages.ilcontenutoestatomodificatoricarica);
				if(conf) saveDb();

				refresh();
			}else{
				refresh();
			}
			
		}
		
	}
	
	private class SaveAction extends Action{
		
		public SaveAction() {
			setId("save");
			setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_ETOOL_SAVE_EDIT));
			setToolTipText(Messages.salva);
		}
		
		@Override
		public void run(){
			// isDirty also recomputes the percentage labels as a side effect before saveDb runs.
			if(isDirty()) saveDb();
		}
		
	}
	
	/**
	 * Loads first and decides editability afterwards, so the fields always show the stored values
	 * even when they end up locked.
	 */
	private void refresh() {
		
		loadData();

		// With the function disabled the form is locked and infoAnl is not fetched, keeping its
		// previous content.
		if(EnterpriseCrisisUtils.isFunctionDisabled()){
			MessageDialog.openInformation(Display.getCurrent().getActiveShell(), Messages.debititributari, Messages.licenzascadutaalcunefunzionalitanonsarannodisponibili);
			setFieldsEnabled(false);
		}else{
			infoAnl = EnterpriseCrisisUtils.getInfoAnalisys(progAnl);
			setFieldsEnabled(true);
			
			// A missing analysis, shown by an empty map, or a concluded one leaves the form
			// read-only.
			if(!infoAnl.isEmpty()){
				if(infoAnl.get("STATOANL").trim().equals(CONCLUSA)){
					setFieldsEnabled(false);
				}
			}else{
				setFieldsEnabled(false);
			}
		}
		
		// Points the checklist at the same analysis before the event asks it to reload.
		EnterpriseCrisisChecklistView.setFilter(progAnl,false);
		Annotations.EnterpriseCrisisCheckListRefreshEvent refreshEvent = new Annotations.EnterpriseCrisisCheckListRefreshEvent();
		event.fire(refreshEvent);
	}

	/**
	 * Enables or disables the six formatted fields, the save action and the note, in that order.
	 */
	private void setFieldsEnabled(boolean enabled) {
		AMMRITPAG.getControl().setEnabled(enabled);
		TOTCONT.getControl().setEnabled(enabled);
		DEBPRESCA.getControl().setEnabled(enabled);
		DEBSCAVER.getControl().setEnabled(enabled);
		VOLAFF.getControl().setEnabled(enabled);
		AMMDEBTRI.getControl().setEnabled(enabled);
		save.setEnabled(enabled);
		NOTA.setEnabled(enabled);
	}

	
	private void getValueDb(){
		
		// Selects the row whose PROGANL equals progAnl; only the first row returned is read.
		String select = new StringBuilder("SELECT * FROM ")
				.append(SqlLibrary.getInstance().getFileLibraryName(CRDIX00F))
				.append(" WHERE ")
				.append(CR_PROGANL)
				.append(" = ")
				.append(progAnl).toString();
		
		try(
				PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(select);
				ResultSet rs = ps.executeQuery();
				){
							
			if(rs.next()){
				
				// A matching row makes saveDb use UPDATE. On SQLException the map is cleared and
				// the flag reset, so nothing of the previous load is kept or saved.
				exsistRecord = true;
				
				// Amounts are brought to scale 2 and strings trimmed so that they compare equal,
				// in isDirty, to the scale-2 and trimmed values setUpdateValue builds from
				// unchanged fields.
				originalValueMap.put(CR_AMMRITPAG, rs.getBigDecimal(CR_AMMRITPAG).setScale(2, RoundingMode.HALF_UP));
				originalValueMap.put(CR_TOTCONT, rs.getBigDecimal(CR_TOTCONT).setScale(2, RoundingMode.HALF_UP));
				originalValueMap.put(CR_SUBPARASUB, rs.getString(CR_SUBPARASUB).trim());
				originalValueMap.put(CR_PERRITPAG, rs.getBigDecimal(CR_PERRITPAG).setScale(2, RoundingMode.HALF_UP));
				originalValueMap.put(CR_DEBPRESCA, rs.getBigDecimal(CR_DEBPRESCA).setScale(2, RoundingMode.HALF_UP));
				originalValueMap.put(CR_DEBSCAVER, rs.getBigDecimal(CR_DEBSCAVER).setScale(2, RoundingMode.HALF_UP));
				originalValueMap.put(CR_VOLAFF, rs.getBigDecimal(CR_VOLAFF).setScale(2, RoundingMode.HALF_UP));
				originalValueMap.put(CR_PERDEBSCA, rs.getBigDecimal(CR_PERDEBSCA).setScale(2, RoundingMode.HALF_UP));
				originalValueMap.put(CR_AMMDEBTRI, rs.getBigDecimal(CR_AMMDEBTRI).setScale(2, RoundingMode.HALF_UP));
				originalValueMap.put(CR_TPSOCIETA, rs.getString(CR_TPSOCIETA).trim());
				originalValueMap.put(CR_NOTA, rs.getString(CR_NOTA).trim());
				
			}else{
				
				exsistRecord = false;
				
				// Defaults for a new analysis: zero amounts at scale 2, an empty note, and the
				// sub-supplier flag and company type taken from the settings.
				originalValueMap.put(CR_AMMRITPAG, BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP));
				originalValueMap.put(CR_TOTCONT, BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP));
				originalValueMap.put(CR_SUBPARASUB, SettingsUtils.getInstance().getSubAndParasubPresence() ? "S" : "");
				originalValueMap.put(CR_PERRITPAG, BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP));
				originalValueMap.put(CR_DEBPRESCA, BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP));
				originalValueMap.put(CR_DEBSCAVER, BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP));
				originalValueMap.put(CR_VOLAFF, BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP));
				originalValueMap.put(CR_PERDEBSCA, BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP));
				originalValueMap.put(CR_AMMDEBTRI, BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP));
				originalValueMap.put(CR_TPSOCIETA, SettingsUtils.getInstance().getTypeOfCompany());
				originalValueMap.put(CR_NOTA, "");
				
			}
			
		} catch (SQLException e) {
			log.error("Errore in reperimento informazioni dal file " + CRDIX00F + 
					": " + e + ", causato da " + select);
			originalValueMap.clear();
			exsistRecord = false;
		}
		
	}
	
	private void loadData(){
		
		// The map must be filled before any field is set, since every getData method reads from
		// it.
		getValueDb();
		
		// All four alerts are shown first and hidden again at the end when no row exists, because
		// without saved data there is nothing to judge.
		ALLERT1.setVisible(true);
		ALLERT2.setVisible(true);
		ALLERT3.setVisible(true);
		ALLERT4.setVisible(true);
		
		// Grouping separator '.', with the decimal separator left to the default locale; 1234.5
		// formats as 1.234 followed by that separator and 50.
		DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance();
		symbols.setGroupingSeparator('.');
		DecimalFormat formatter = new DecimalFormat("###,##0.00", symbols);
		
		// Each section sets its own fields and alert: INPS uses ALLERT1, INAIL ALLERT2, AE ALLERT3
		// and Riscossione ALLERT4.
		getDataINPS(formatter);
		
		getDataINAIL();
		
		getDataAE(formatter);
		
		getDataRiscossione();
		
		// Guarded like every field, so an empty map after a read error leaves the previous text in
		// place.
		if(originalValueMap.containsKey(CR_NOTA)) NOTA.setText(originalValueMap.get(CR_NOTA).toString().trim());
		
		if(!exsistRecord){
			ALLERT1.setVisible(false);
			ALLERT2.setVisible(false);
			ALLERT3.setVisible(false);
			ALLERT4.setVisible(false);
		}
		
	}
	
	private void getDataRiscossione(){
		// The value is read under the enum's numerator key, while presence is checked on the
		// column key.
		if(originalValueMap.containsKey(CR_AMMDEBTRI)) AMMDEBTRI.setValue(
				new BigDecimal(originalValueMap.get(
						EnterpriseCrisisTaxDebtsEnum.RISCOSSIONE.getNumeratore()).toString()
						).setScale(2, RoundingMode.HALF_UP));

		// Turns the stored company-type code into its description; setUpdateValue maps the
		// description back with fromDescription.
		if(originalValueMap.containsKey(CR_TPSOCIETA)) TPSOCIETA.setText(TypeOfCompanyEnum.fromCode(originalValueMap.get(CR_TPSOCIETA).toString()).getDescription());
		
		// The check gets the enum, the whole map and the label; a true result switches to the NO
		// icon.
		if(EnterpriseCrisisUtils.isTaxDebtsAllert(EnterpriseCrisisTaxDebtsEnum.RISCOSSIONE, originalValueMap, ALLERT4)){
			ALLERT4.setImage(onAllertImg);
		}else{
			ALLERT4.setImage(offAllertImg);
		}
	}
	
	private void getDataAE(DecimalFormat formatter){
		if(originalValueMap.containsKey(CR_DEBSCAVER)) DEBSCAVER.setValue(
				new BigDecimal(originalValueMap.get(
						EnterpriseCrisisTaxDebtsEnum.ADE.getNumeratore()).toString()
						).setScale(2, RoundingMode.HALF_UP));

		if(originalValueMap.containsKey(CR_VOLAFF)) VOLAFF.setValue(
				new BigDecimal(originalValueMap.get(
						EnterpriseCrisisTaxDebtsEnum.ADE.getDenominatore()).toString()
						).setScale(2, RoundingMode.HALF_UP));

		// A zero denominator shows "-" rather than a percentage, just as setUpdateValue does. With
		// a stored VOLAFF of 2000 and a stored percentage of 12.5, the field reads 12.50 followed
		// by "%".
		if(originalValueMap.containsKey(CR_PERDEBSCA)){
			if(new BigDecimal(originalValueMap.get(
					EnterpriseCrisisTaxDebtsEnum.ADE.getDenominatore()).toString())
					.compareTo(BigDecimal.ZERO) == 0){
				PERDEBSCA.setText("-");
			}else{
				PERDEBSCA.setText(formatter.format(new BigDecimal(originalValueMap.get(
						EnterpriseCrisisTaxDebtsEnum.ADE.getValue()).toString())
						.setScale(2, RoundingMode.HALF_UP)) + "%");
			}
		} 
		
		if(EnterpriseCrisisUtils.isTaxDebtsAllert(EnterpriseCrisisTaxDebtsEnum.ADE, originalValueMap, ALLERT3)){
			ALLERT3.setImage(onAllertImg);
		}else{
			ALLERT3.setImage(offAllertImg);
		}
	}
	
	private void getDataINAIL(){
		if(originalValueMap.containsKey(CR_DEBPRESCA)) DEBPRESCA.setValue(
				new BigDecimal(originalValueMap.get(
						EnterpriseCrisisTaxDebtsEnum.INAIL.getNumeratore()).toString()).setScale(2, RoundingMode.HALF_UP));
		
		if(EnterpriseCrisisUtils.isTaxDebtsAllert(EnterpriseCrisisTaxDebtsEnum.INAIL, originalValueMap, ALLERT2)){
			ALLERT2.setImage(onAllertImg);
		}else{
			ALLERT2.setImage(offAllertImg);
		}
	}
	
	private void getDataINPS(DecimalFormat formatter){
		// Selected only for exactly "S"; any other value, including the default "", clears the
		// box.
		if(originalValueMap.containsKey(CR_SUBPARASUB)) SUBPARASUB.setSelection(originalValueMap.get(CR_SUBPARASUB).toString().equals("S"));
		
		if(originalValueMap.containsKey(CR_AMMRITPAG)) AMMRITPAG.setValue(
				new BigDecimal(originalValueMap.get(
						EnterpriseCrisisTaxDebtsEnum.INPS.getNumeratore()).toString()).setScale(2, RoundingMode.HALF_UP));

		if(originalValueMap.containsKey(CR_TOTCONT)) TOTCONT.setValue(
				new BigDecimal(originalValueMap.get(
						EnterpriseCrisisTaxDebtsEnum.INPS.getDenominatore()).toString()
						).setScale(2, RoundingMode.HALF_UP));

		if(originalValueMap.containsKey(CR_PERRITPAG)){
			if(new BigDecimal(originalValueMap.get(
					EnterpriseCrisisTaxDebtsEnum.INPS.getDenominatore()).toString())
					.compareTo(BigDecimal.ZERO) == 0){
				PERRITPAG.setText("-");
			}else{
				PERRITPAG.setText(formatter.format(new BigDecimal(originalValueMap.get(
						EnterpriseCrisisTaxDebtsEnum.INPS.getValue()).toString())
						.setScale(2, RoundingMode.HALF_UP)) + "%");
			}
		} 
		
		if(EnterpriseCrisisUtils.isTaxDebtsAllert(EnterpriseCrisisTaxDebtsEnum.INPS, originalValueMap, ALLERT1)){
			ALLERT1.setImage(onAllertImg);
		}else{
			ALLERT1.setImage(offAllertImg);
		}
	}
	
	/**
	 * Reads every editable field into updatedValueMap and recomputes both percentages, writing
	 * each to the map and to its label, so the labels follow the amounts whenever isDirty runs.
	 */
	private void setUpdateValue(){
		
		DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance();
		symbols.setGroupingSeparator('.');
		DecimalFormat formatter = new DecimalFormat("###,##0.00", symbols);
		
		BigDecimal resultIndex = BigDecimal.ZERO;
		
		//Ammontare ritardi pagamenti
		updatedValueMap.put(EnterpriseCrisisTaxDebtsEnum.INPS.getNumeratore(), 
				EnterpriseCrisisUtils.amountOf(AMMRITPAG)
				.setScale(2, RoundingMode.HALF_UP));

		//Totale contributi di competenza
		updatedValueMap.put(EnterpriseCrisisTaxDebtsEnum.INPS.getDenominatore(),
				EnterpriseCrisisUtils.amountOf(TOTCONT)
				.setScale(2, RoundingMode.HALF_UP));
		
		//Applicati anche a sub-fornitori o parasubordinati
		updatedValueMap.put(CR_SUBPARASUB, SUBPARASUB.getSelection() ? "S" : "");

		//Percentuale ritardo pagamento
		if(EnterpriseCrisisUtils.amountOf(TOTCONT).compareTo(BigDecimal.ZERO) != 0){
			// Division happens only with a non-zero total, so a zero denominator never reaches
			// divide.
			try {
				// Divides to four decimals, then multiplies by 100 and keeps two: 250 over 1000
				// gives 0.2500, then 25.00; 1 over 3 gives 0.3333, then 33.33.
				resultIndex = EnterpriseCrisisUtils.amountOf(AMMRITPAG)
						.divide(EnterpriseCrisisUtils.amountOf(TOTCONT), 4, RoundingMode.HALF_UP)
						.multiply(new BigDecimal(100))
						.setScale(2, RoundingMode.HALF_UP);
				
				PERRITPAG.setText(formatter.format(resultIndex) + "%");
				
				// Stored unformatted at scale 2, the same form as the loaded value, so an
				// unchanged ratio does not count as an edit.
				updatedValueMap.put(EnterpriseCrisisTaxDebtsEnum.INPS.getValue(), resultIndex);
			} catch (Exception e) {
				log.error("Errore in calcolo percentuale ritardo pagamenti" + e.getMessage(), e);
				// On failure the label shows a plain 0.00 without "%", and the map keeps whatever
				// it held for the percentage key.
				PERRITPAG.setText(BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP).toString());
			}
		}else{
			// A zero total stores 0.00 and shows "-", matching what getDataINPS shows for a stored
			// zero total.
			updatedValueMap.put(EnterpriseCrisisTaxDebtsEnum.INPS.getValue(), BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP));
			PERRITPAG.setText("-");
		}
		
		//Importo debiti per sanzioni amministrative (da una sola sede)
		updatedValueMap.put(EnterpriseCrisisTaxDebtsEnum.INAIL.getNumeratore(),
				EnterpriseCrisisUtils.amountOf(DEBPRESCA).setScale(2, RoundingMode.HALF_UP));

		//Debiti scaduti verso l'Agenzia delle Entrate
		updatedValueMap.put(EnterpriseCrisisTaxDebtsEnum.ADE.getNumeratore(),
				EnterpriseCrisisUtils.amountOf(DEBSCAVER).setScale(2, RoundingMode.HALF_UP));

		//Volume di affari ai fini IVA
		updatedValueMap.put(EnterpriseCrisisTaxDebtsEnum.ADE.getDenominatore(),
				EnterpriseCrisisUtils.amountOf(VOLAFF).setScale(2, RoundingMode.HALF_UP));

		//Percentuale debiti scaduti
		if(EnterpriseCrisisUtils.amountOf(VOLAFF).compareTo(BigDecimal.ZERO) != 0){
			// Same computation as the INPS percentage, here debts over business volume: 300 over
			// 1200 gives 0.2500, then 25.00.
			try {
				resultIndex = EnterpriseCrisisUtils.amountOf(DEBSCAVER)
						.divide(EnterpriseCrisisUtils.amountOf(VOLAFF), 4, RoundingMode.HALF_UP)
						.multiply(new BigDecimal(100))
						.setScale(2, RoundingMode.HALF_UP);
				
				PERDEBSCA.setText(formatter.format(resultIndex) + "%");
				
				updatedValueMap.put(EnterpriseCrisisTaxDebtsEnum.ADE.getValue(), resultIndex);
			} catch (Exception e) {
				log.error("Errore in calcolo percentuale ritardo pagamenti" + e.getMessage(), e);
				PERDEBSCA.setText(BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP).toString());
			}
		}else{
			// A zero business volume stores 0.00 and shows "-", as getDataAE does for a stored
			// zero volume.
			updatedValueMap.put(EnterpriseCrisisTaxDebtsEnum.ADE.getValue(), BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP));
			PERDEBSCA.setText("-");
		}
		
		//Ammontare dei debiti in riscossione (agenti della riscossione)
		updatedValueMap.put(EnterpriseCrisisTaxDebtsEnum.RISCOSSIONE.getNumeratore(),
				EnterpriseCrisisUtils.amountOf(AMMDEBTRI).setScale(2, RoundingMode.HALF_UP));

		//Tipologia di societa'
		updatedValueMap.put(CR_TPSOCIETA, TypeOfCompanyEnum.fromDescription(TPSOCIETA.getText()).getValue());

		//Note utente
		updatedValueMap.put(CR_NOTA, NOTA.getText().trim());

	}
	
	/**
	 * Writes the current form values for progAnl as one row. It expects updatedValueMap to be
	 * filled by a preceding isDirty and refuses to write when the note is empty.
	 */
	private void saveDb(){
		
		// Both statements list the same thirteen data columns in the same order, with PROGANL
		// last: as a column in the INSERT and in the WHERE of the UPDATE. One binding sequence
		// therefore fits either statement.
		StringBuilder insertQuery = new StringBuilder("INSERT INTO ").append(SqlLibrary.getInstance().getFileLibraryName(CRDIX00F))
				.append("(").append(CR_AMMRITPAG)
				.append(",").append(CR_TOTCONT)
				.append(",").append(CR_SUBPARASUB)
				.append(",").append(CR_PERRITPAG)
				.append(",").append(CR_DEBPRESCA)
				.append(",").append(CR_DEBSCAVER)
				.append(",").append(CR_VOLAFF)
				.append(",").append(CR_PERDEBSCA)
				.append(",").append(CR_AMMDEBTRI)
				.append(",").append(CR_TPSOCIETA)
				.append(",").append(CR_NOTA)
				.append(",").append(CR_UTENTE)
				.append(",").append(CR_DATAORA)
				.append(",").append(CR_PROGANL).append(") VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
		
		StringBuilder updateQuery = new StringBuilder("UPDATE ").append(SqlLibrary.getInstance().getFileLibraryName(CRDIX00F))
				.append(" SET ").append(CR_AMMRITPAG).append(" = ?, ")
				.append(CR_TOTCONT).append(" = ?, ")
				.append(CR_SUBPARASUB).append(" = ?, ")
				.append(CR_PERRITPAG).append(" = ?, ")
				.append(CR_DEBPRESCA).append(" = ?, ")
				.append(CR_DEBSCAVER).append(" = ?, ")
				.append(CR_VOLAFF).append(" = ?, ")
				.append(CR_PERDEBSCA).append(" = ?, ")
				.append(CR_AMMDEBTRI).append(" = ?, ")
				.append(CR_TPSOCIETA).append(" = ?, ")
				.append(CR_NOTA).append(" = ?, ")
				.append(CR_UTENTE).append(" = ?, ")
				.append(CR_DATAORA).append(" = ? ")
				.append(" WHERE ").append(CR_PROGANL).append(" = ? ");
		
		// The upper-cased connection user goes into UTENMAN.
		String currentUser  = ConnectionFactory.getInstance().getDefaultConnection().getCurrentUser().toUpperCase();
		DateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
		// The current time is formatted and parsed with the long pattern, then re-formatted as
		// fourteen digits (year, month, day, hour, minute, second) and stored as a number in
		// DTORAMAN. A parse failure stores zero.
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSSSS");
		BigDecimal date = BigDecimal.ZERO;
		try {
			date = new BigDecimal(formatter.format(df.parse(df.format(new Date()))));
		} catch (ParseException e) {
			date = BigDecimal.ZERO;
		}
		
		int i = 0;
		
		try(
				PreparedStatement ps = StatementFactory.newPreparedStatement(exsistRecord ? updateQuery.toString() : insertQuery.toString());
			){
			
			// An empty note writes nothing and shows an error; the edits stay, so isDirty remains
			// true and promptToSaveOnClose answers CANCEL.
			if(updatedValueMap.get(CR_NOTA).toString().trim().isEmpty()){
				MessageDialog.openError(Display.getCurrent().getActiveShell(), getTitle(), Messages.msgnoteobbligatorie);
			}else{
	    		// i counts the parameter positions from 1 to 14 in the column order of both
	    		// statements, so adding a column means changing both queries and this sequence
	    		// together.
	    		i++; ps.setBigDecimal(i, new BigDecimal(updatedValueMap.get(CR_AMMRITPAG).toString()));
	    		i++; ps.setBigDecimal(i, new BigDecimal(updatedValueMap.get(CR_TOTCONT).toString()));
	    		i++; ps.setString(i, updatedValueMap.get(CR_SUBPARASUB).toString().trim());
	    		i++; ps.setBigDecimal(i, new BigDecimal(updatedValueMap.get(CR_PERRITPAG).toString()));
	    		i++; ps.setBigDecimal(i, new BigDecimal(updatedValueMap.get(CR_DEBPRESCA).toString()));
	    		i++; ps.setBigDecimal(i, new BigDecimal(updatedValueMap.get(CR_DEBSCAVER).toString()));
	    		i++; ps.setBigDecimal(i, new BigDecimal(updatedValueMap.get(CR_VOLAFF).toString()));
	    		i++; ps.setBigDecimal(i, new BigDecimal(updatedValueMap.get(CR_PERDEBSCA).toString()));
	    		i++; ps.setBigDecimal(i, new BigDecimal(updatedValueMap.get(CR_AMMDEBTRI).toString()));
	    		i++; ps.setString(i, updatedValueMap.get(CR_TPSOCIETA).toString().trim());
	    		i++; ps.setString(i, updatedValueMap.get(CR_NOTA).toString().trim());
	    		i++; ps.setString(i, currentUser);
	    		i++; ps.setBigDecimal(i, date);
	    		i++; ps.setBigDecimal(i, progAnl);
	    		
	    		ps.execute();
	    		// Reloading makes originalValueMap match what was written and sets exsistRecord
	    		// after an INSERT, so isDirty turns false.
	    		refresh();
			}
    		
		} catch (SQLException e) {
			// On a database error nothing is reloaded; the edits remain and the view stays dirty.
			log.error("Errore in salvataggio dati da form Debiti tributari " + e.getMessage(), e);
			MessageDialog.openError(Display.getCurrent().getActiveShell(), getTitle(), e.getMessage());
		}
		
	}
	
	/**
	 * Keeps the scrolled content as wide as the viewport but never narrower than minWidth, with
	 * its preferred height at that width.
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
			Point initial = content.computeSize(SWT.DEFAULT, SWT.DEFAULT);
			// When the content is taller than the viewport, the vertical scrollbar takes space, so
			// its width is subtracted together with both borders before the height is recomputed.
			if (initial.y > scSize.y)
				initial = content.computeSize(scSize.x - sc.getVerticalBar().getSize().x - sc.getBorderWidth() * 2, SWT.DEFAULT);
			else
				initial = content.computeSize(scSize.x - sc.getBorderWidth() * 2, SWT.DEFAULT);
			// With the 1000 used by this view, a viewport whose computed width falls below 1000
			// gets content 1000 wide and scrolls horizontally.
			if (initial.x < minWidth)
				initial.x = minWidth;
			content.setSize(initial);
			content.layout();
		}

	}
	
	/**
	 * The editor-style save hooks do nothing; all writing goes through saveDb, from the toolbar or
	 * from promptToSaveOnClose.
	 */
	@Override
	public void setFocus() { }
	
	@Override
	public void doSave(IProgressMonitor monitor) { }

	@Override
	public void doSaveAs() { }

	/**
	 * Not a pure query: each call rewrites updatedValueMap and the two percentage labels through
	 * setUpdateValue.
	 */
	@Override
	public boolean isDirty() {
		
		setUpdateValue();
		
		boolean isDirty = false;
		
		if(originalValueMap == null) return false;
		
		// Only keys present in both maps are compared, and the first difference ends the loop. An
		// empty originalValueMap, after a read error, never counts as dirty.
		for (Map.Entry<String, Object> dataValue : originalValueMap.entrySet()) {
			String key = dataValue.getKey();
			if(updatedValueMap == null || !updatedValueMap.containsKey(key)) continue;
			// BigDecimal.equals also compares scale, so 25.0 against 25.00 would count as a
			// change; both maps keep scale 2 to avoid this.
			if( (dataValue.getValue() != null && 
					!dataValue.getValue().equals(updatedValueMap.get(key))) ||
					(dataValue.getValue() == null && updatedValueMap.get(key) != null )) {
				isDirty = true;
				break;
			}
		}
		
		return isDirty;
		
	}

	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}

	/**
	 * Returning true makes the workbench call promptToSaveOnClose when the view closes.
	 */
	@Override
	public boolean isSaveOnCloseNeeded() {
		return true;
	}

	@Override
	public void dispose() {
		// Stops event delivery to this disposed view.
		EventManager.removeObserver(this);
		super.dispose();
	}
	
	@Override
	public int promptToSaveOnClose() {
		// Saves on confirmation and reports CANCEL if the view is still dirty afterwards, for
		// example with an empty note or a database error, so the close is stopped and the edits
		// are kept. NO closes without saving; DEFAULT applies when nothing changed.
		if(isDirty()){
			
			boolean conf = MessageDialog.openConfirm(Display.getCurrent().getActiveShell(), getTitle(), Messages.ilcontenutoestatomodificatoricarica);
			
			if(conf){
				saveDb();
				return isDirty() ? ISaveablePart2.CANCEL : ISaveablePart2.YES;
			}else{
				return ISaveablePart2.NO;
			}
			
		}else{
			return ISaveablePart2.DEFAULT;
		}
	}

}
