/*
 * Shows and edits one company's tax-regime and registration record in an Eclipse view built from
 * an XWT layout, with Reload and Save toolbar actions. createPartControl finds the widgets by the
 * column names, fills the three combos from their enums, and calls loadData, which reads the first
 * row of a join of two tables into an unmodifiable originalValueMap and copies it into the
 * widgets. Save runs checkData, then videoToDbExchange copies the widgets into updatedValueMap,
 * and persist writes that map back with one UPDATE keyed on the company code. isDirty compares the
 * two maps, and the workbench's close prompt relies on it.
 */
package it.smi.adex.views.mapping;

import it.smi.adex.Images;
import it.smi.adex.enums.TaxRegime;
import it.smi.adex.utils.UIUtils;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.e4.xwt.XWT;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.nebula.widgets.formattedtext.FormattedText;
import org.eclipse.nebula.widgets.formattedtext.NumberFormatter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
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
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;
import org.jooq.Condition;
import org.jooq.Record;
import org.jooq.SQLDialect;
import org.jooq.Select;
import org.jooq.Table;
import org.jooq.impl.Factory;

@SuppressWarnings("restriction")
public class TaxRegimeView extends ViewPart implements ISaveablePart2 {

	
	/**
	 * Each constant is used four ways: as a widget name in the XWT layout, as a column in the read
	 * query, as a column in the UPDATE, and as a key in both value maps, so renaming one affects
	 * all four.
	 */
	protected final String CDDTAR = "CDDTAR";
	protected final String REGFISAR = "REGFISAR";
	protected final String SOGNRESAR = "SOGNRESAR";
	protected final String UFFREAAR = "UFFREAAR";
	protected final String NUMREAAR = "NUMREAAR";
	protected final String CAPSOCAR = "CAPSOCAR";
	protected final String SOCUNIAR = "SOCUNIAR";
	protected final String STALIQAR = "STALIQAR";
	protected final String INDRIZAR = "INDRIZAR";
	protected final String CAPAR = "CAPAR";
	protected final String COMUNEAR = "COMUNEAR";
	protected final String PROVINAR = "PROVINAR";
	protected final String NAZIONAR = "NAZIONAR";
	
	/**
	 * Renders SQL text for the DB2 dialect; buildReadQuery builds its select through this factory,
	 * and the resulting string runs through a plain JDBC statement.
	 */
	protected Factory f = new Factory(SQLDialect.DB2);
	
	/**
	 * The full enum sets fill the combos in declaration order; loadData later finds items by their
	 * text, not by index.
	 */
	private final EnumSet<TaxRegime> taxregKeys = EnumSet.allOf(TaxRegime.class);
	private final EnumSet<UniquePartner> uniquepartKeys = EnumSet.allOf(UniquePartner.class);
	private final EnumSet<LiquidationState> liquidStKeys = EnumSet.allOf(LiquidationState.class);
	
	/**
	 * Snapshot of the stored row, null until the first successful read; each load replaces it with
	 * a new unmodifiable map rather than changing it.
	 */
	private Map<String, Object> originalValueMap;
	/**
	 * Widget values in stored form (enum names, "1"/"0", a Double capital); videoToDbExchange
	 * overwrites every key, and the map is cleared only after a successful save.
	 */
	private final Map<String, Object> updatedValueMap = new HashMap<>();
	/**
	 * Warning markers put on combos whose stored code did not match an enum; loadData disposes and
	 * clears them before each refill so they do not pile up.
	 */
	private final List<ControlDecoration> warningDecos = new ArrayList<>();
	
	private Text companyCodeText;
	private Combo taxregimeCombo;
	private Button residentSubjectCheck;
	private Text reaOfficeText;
	private Text readNumberText;
	private FormattedText socialCapitalTxt;
	private Combo uniquePartnerCombo;
	private Combo liquiStCombo;
	private Text addressText;
	private Text capText;
	private Text commonText;
	private Text provinceText;
	private Text nationText;
	
	
	
	@Override
	public void createPartControl(Composite parent) {
		parent.setLayout(new FillLayout());
		// The layout supplies the widgets and loadWidgets finds them by name, so the element names
		// in the layout must match the column constants.
		Control viewCtrl = UIUtils.createWidgetFromXWT(parent,TaxRegimeView.class);
		
		Action reload = new ReloadAction();
		getViewSite().getActionBars().getToolBarManager().add(reload);

		Action save = new SaveAction();
		getViewSite().getActionBars().getToolBarManager().add(save);
		
		// Widgets must be found before the combos are filled and the listener added, and the
		// formatter must be set before loadData calls setValue on the capital field.
		loadWidgets(viewCtrl);
		setComboValue();
		addListener();
		// Groups thousands and always shows two decimals, so a stored 1234.5 is displayed with a
		// grouping separator and "50" as its decimals.
		socialCapitalTxt.setFormatter(new NumberFormatter("###########,##0.00"));

		// loadData returns false when the query fails, returns no row, or gives a null company
		// code; the widgets then stay empty and both actions are disabled.
		boolean haveRecord = loadData();
		if (!haveRecord) {
			reload.setEnabled(false);
			save.setEnabled(false);
			MessageBox mb = new MessageBox(Display.getCurrent().getActiveShell(), SWT.ICON_ERROR|SWT.OK);
			mb.setText("Errore collegamento dati aziendali");
			mb.setMessage("Errore nel reperimento dati aziendali (FTPAR), \n contattare l'assistenza per risolvere il problema");
			mb.open();
			return;
		}
	}
	
/*-----------------------------------  LISTENER ----------------------------------*/
	
	private void addListener(){
		// Rejects the whole edit if any inserted character is not a digit, so pasting "20 100" is
		// refused entirely; a deletion carries empty text, the loop never runs, and it passes.
		capText.addVerifyListener(new VerifyListener() {
			
			@Override
			public void verifyText(VerifyEvent e) {
				String input = e.text;
				char[] chars = new char[input.length()];
			    input.getChars(0, input.length(), chars, 0);
			    for (int i = 0; i < input.length(); i++) {
			        if (chars[i] < '0' || chars[i] > '9') {
			             e.doit = false;
			             return;
			        }
			    }
			}
		});
	}

/*-------------------------------- Load Widgets ---------------------------------------*/	
	
	private void loadWidgets(Control viewControl){
		// Each cast assumes the named element exists and has that widget type; a wrong type fails
		// here with a ClassCastException, and a missing name leaves null that fails later.
		companyCodeText = (Text) XWT.findElementByName(viewControl, CDDTAR);
		taxregimeCombo = (Combo) XWT.findElementByName(viewControl, REGFISAR);
		residentSubjectCheck = (Button) XWT.findElementByName(viewControl, SOGNRESAR);
		reaOfficeText = (Text) XWT.findElementByName(viewControl, UFFREAAR);
		readNumberText = (Text) XWT.findElementByName(viewControl, NUMREAAR);
		// Wraps the plain Text from the layout so the capital can be set and read as a number
		// through setValue and getValue.
		socialCapitalTxt = new FormattedText((Text) XWT.findElementByName(viewControl, CAPSOCAR));
		uniquePartnerCombo = (Combo) XWT.findElementByName(viewControl, SOCUNIAR);
		liquiStCombo = (Combo) XWT.findElementByName(viewControl, STALIQAR);
		addressText = (Text) XWT.findElementByName(viewControl, INDRIZAR);
		capText = (Text) XWT.findElementByName(viewControl, CAPAR);
		commonText = (Text) XWT.findElementByName(viewControl, COMUNEAR);
		provinceText = (Text) XWT.findElementByName(viewControl, PROVINAR);
		nationText = (Text) XWT.findElementByName(viewControl, NAZIONAR);
	}
	
/*---------------------------------------- SAVE - RELOAD ACTIONS ----------------------------------------*/
	
	
	private class SaveAction  extends Action {
		public SaveAction() {
			this.setText("Salva");
			this.setToolTipText("Salva");
			this.setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_ETOOL_SAVE_EDIT));
		}
		@Override
		public void run() {
			// Order matters. persist() reads updatedValueMap and isDirty() compares it, so it must
			// be filled first. Once the write succeeds, it is cleared, and reloading makes the
			// original values match the stored row, so the view is clean again.
			if(checkData()){
				videoToDbExchange();
				// persist also returns true without writing when isDirty finds no change, so the
				// map is cleared and the view reloaded in that case as well.
				if(persist()){
					updatedValueMap.clear(); 
					loadData();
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
		@Override
		public void run() {
			// Discards unsaved edits by overwriting every widget from a fresh read;
			// updatedValueMap is left as it is, but isDirty refills it from the widgets before
			// comparing.
			loadData();
		}
	}
	
	
/*-------------------------------------- Combo Helper Function -----------------------------------------*/

	private void setComboValue(){
		
		// The tax regime items are enum descriptions, the other two are toString values; loadData
		// finds them back by indexOf, and checkData and videoToDbExchange convert them with
		// fromString.
		if(taxregimeCombo!=null){
			for(TaxRegime item: taxregKeys)
				taxregimeCombo.add(item.getDescription());
		}
		if(uniquePartnerCombo!=null){
			for(UniquePartner item: uniquepartKeys)
				uniquePartnerCombo.add(item.toString());
		}
		if(liquidStKeys!=null){
			for(LiquidationState item: liquidStKeys)
				liquiStCombo.add(item.toString());
		}
	}
	
	
	
	
	/**
	 * Needs the widgets found and the combos filled first. Markers are rebuilt on every call, and
	 * each widget is set from originalValueMap, so Reload and Save both end with the screen
	 * matching the stored row.
	 */
	protected boolean loadData() {
		boolean haveRecord = dbToVideoExchange();	
		if(!haveRecord)
			return false;
		if(originalValueMap.get(CDDTAR)==null)
			return false;
		companyCodeText.setText((String)originalValueMap.get(CDDTAR));
		for(ControlDecoration d: warningDecos)
			d.dispose();
		warningDecos.clear();
		String selectedDesc="";
		try{
			// A code that is null or not an enum constant makes valueOf throw; a marker is added
			// and selectedDesc stays "", indexOf gives -1, and select ignores that index, so the
			// combo keeps its previous selection, which is none on the first load.
			selectedDesc = TaxRegime.valueOf((String)originalValueMap.get(REGFISAR)).getDescription();
		}catch(Exception e){
			ControlDecoration deco = new ControlDecoration(taxregimeCombo, SWT.TOP | SWT.LEFT);
			warningDecos.add(deco);
			deco.setImage(Images.get("icons/warning.png"));
			deco.setShowOnlyOnFocus(false);
		}
		taxregimeCombo.select(taxregimeCombo.indexOf(selectedDesc));
		
		// Only "0" clears the box; any other stored value, "" included, checks it, and
		// videoToDbExchange then writes "1".
		if(((String)originalValueMap.get(SOGNRESAR)).equals("0"))
			residentSubjectCheck.setSelection(false);
		else
			residentSubjectCheck.setSelection(true);
		reaOfficeText.setText((String)originalValueMap.get(UFFREAAR));
		readNumberText.setText((String)originalValueMap.get(NUMREAAR));
		socialCapitalTxt.setValue(originalValueMap.get(CAPSOCAR));
		
		String selectedItemDesc = "";
		try {
			// An empty stored value stands for the NONE constant; the shown text is toString, the
			// same text setComboValue added, so indexOf can find it.
			selectedItemDesc = UniquePartner.valueOf(originalValueMap.get(SOCUNIAR).equals("") ? "NONE" : (String)originalValueMap.get(SOCUNIAR)).toString();
		} catch (Exception e) {
			ControlDecoration deco = new ControlDecoration(uniquePartnerCombo, SWT.TOP | SWT.LEFT);
			warningDecos.add(deco);
			deco.setImage(Images.get("icons/warning.png"));
			deco.setShowOnlyOnFocus(false);
		}
		uniquePartnerCombo.select(uniquePartnerCombo.indexOf(selectedItemDesc));
		
		selectedItemDesc = "";
		try{
			// Same "" to NONE mapping and warning fallback as the unique partner combo above.
			selectedItemDesc = LiquidationState.valueOf(originalValueMap.get(STALIQAR).equals("") ? "NONE" : (String)originalValueMap.get(STALIQAR)).toString();
		}catch(Exception e){
			ControlDecoration deco = new ControlDecoration(liquiStCombo, SWT.TOP | SWT.LEFT);
			warningDecos.add(deco);
			deco.setImage(Images.get("icons/warning.png"));
			deco.setShowOnlyOnFocus(false);
		}
		liquiStCombo.select(liquiStCombo.indexOf(selectedItemDesc));
		
		addressText.setText((String)originalValueMap.get(INDRIZAR));
		capText.setText((String)originalValueMap.get(CAPAR));
		commonText.setText((String)originalValueMap.get(COMUNEAR));
		provinceText.setText((String)originalValueMap.get(PROVINAR));
		nationText.setText((String)originalValueMap.get(NAZIONAR));
		
		return true;
	}


	@Override
	public void setFocus() {
	}

	
	/**
	 * Runs the checks in order, stops at the first failure with its own dialog, and returns true
	 * only if all of them pass. REA office, REA number and a liquidation state other than NONE
	 * must be all set or all unset; each of the three branches starts from a different one, e.g.
	 * office "RM" with an empty number gives the second message.
	 */
	private boolean checkData(){
		MessageBox mb = new MessageBox(Display.getCurrent().getActiveShell(), SWT.ICON_ERROR|SWT.OK);
		if(taxregimeCombo.getSelectionIndex()<0 || uniquePartnerCombo.getSelectionIndex()<0 || liquiStCombo.getSelectionIndex()<0){
			mb.setText(getTitle());
			mb.setMessage("Selezionare un valore per i campi regime fiscale, socio unico e stato liquidazione");
			mb.open();
			return false;
		}
		UniquePartner p = UniquePartner.fromString(uniquePartnerCombo.getItem(uniquePartnerCombo.getSelectionIndex()));
		// Applies only when a unique partner other than NONE is chosen, e.g. capital 999.99 is
		// refused, and with NONE any capital passes.
		if(!p.equals(UniquePartner.NONE)&&UIUtils.toBigDecimal(socialCapitalTxt.getValue()).doubleValue()<1000){
			mb.setText(getTitle());
			mb.setMessage("Il capitale sociale non può essere inferiore a 1000,00");
			mb.open();
			return false;
		}
		else if(!reaOfficeText.getText().trim().isEmpty() && (readNumberText.getText().trim().isEmpty() || LiquidationState.fromString(liquiStCombo.getItem(liquiStCombo.getSelectionIndex()))==LiquidationState.NONE)){
			mb.setText(getTitle());
			mb.setMessage("Se il campo ufficio REA è valorizzato è necessario valorizzare\nanche i campi numero REA e stato liquidazione");
			mb.open();
			return false;
		}
		else if(!readNumberText.getText().trim().isEmpty() && (reaOfficeText.getText().trim().isEmpty() || LiquidationState.fromString(liquiStCombo.getItem(liquiStCombo.getSelectionIndex()))==LiquidationState.NONE)){
			mb.setText(getTitle());
			mb.setMessage("Se il campo numero REA è valorizzato è necessario valorizzare\nanche i campi ufficio REA e stato liquidazione");
			mb.open();
			return false;
		}
		else if(LiquidationState.fromString(liquiStCombo.getItem(liquiStCombo.getSelectionIndex()))!=LiquidationState.NONE&&(readNumberText.getText().trim().isEmpty()||reaOfficeText.getText().trim().isEmpty())){
			mb.setText(getTitle());
			mb.setMessage("Se il campo stato liquidazione è valorizzato è necessario valorizzare anche i campi ufficio e numero REA");
			mb.open();
			return false;
		}
		return true;
	}
	
/*---------------------------------------------------- DB Operations--------------------------------*/
	
	private boolean persist(){
		PreparedStatement st = null;
		// Nothing is written when no field differs, and this counts as success.
		if(!isDirty())
			return true;
		try {
			// The SET order fixes the parameter indices below: twelve values, then the company
			// code as the thirteenth in the WHERE clause, so adding a column means renumbering.
			String sql = new StringBuilder()
			.append("UPDATE ").append(SqlLibrary.getInstance().getFileLibraryName("FTPAR55F"))
			.append(" SET ")
			.append(REGFISAR).append(" = ? ,")
			.append(SOGNRESAR).append(" = ? ,")
			.append(UFFREAAR).append(" = ? ,")
			.append(NUMREAAR).append(" = ? ,")
			.append(CAPSOCAR).append(" = ? ,")
			.append(SOCUNIAR).append(" = ? ,")
			.append(STALIQAR).append(" = ?,")
			.append(INDRIZAR).append(" = ?,")
			.append(CAPAR).append("= ? ,")
			.append(COMUNEAR).append("= ?, ")
			.append(PROVINAR).append("= ? ,")
			.append(NAZIONAR).append("= ? WHERE ")
			.append(CDDTAR).append("= ? ")
			.toString();
			
			st = StatementFactory.newPreparedStatement(sql);
			
			st.setString(1, (String)updatedValueMap.get(REGFISAR));
			st.setString(2, (String) updatedValueMap.get(SOGNRESAR));
			st.setString(3, (String)updatedValueMap.get(UFFREAAR));
			st.setString(4, (String)updatedValueMap.get(NUMREAAR));
			// Unboxing assumes videoToDbExchange stored a Double here, which it always does when
			// it has run.
			st.setDouble(5, (Double)updatedValueMap.get(CAPSOCAR));
			st.setString(6, (String)updatedValueMap.get(SOCUNIAR));
			st.setString(7, (String)updatedValueMap.get(STALIQAR));
			st.setString(8, (String)updatedValueMap.get(INDRIZAR));
			st.setString(9, (String)updatedValueMap.get(CAPAR));
			st.setString(10, (String)updatedValueMap.get(COMUNEAR));
			st.setString(11, (String)updatedValueMap.get(PROVINAR));
			st.setString(12, (String)updatedValueMap.get(NAZIONAR));
			
			// The key comes from companyCodeText, which loadData sets from the stored row, so the
			// update targets the row last read.
			st.setString(13, (String)updatedValueMap.get(CDDTAR));
			
			// The update count is not read, so an UPDATE that matches no row still returns true.
			st.execute();
		} catch (SQLException e) {
            // On failure the method returns false, so SaveAction neither clears updatedValueMap
            // nor reloads, and the entered values stay on screen.
            MessageBox mb = new MessageBox(Display.getCurrent().getActiveShell(), SWT.OK);
            mb.setText(getTitle());
            mb.setMessage("Errore durante il salvataggio dei dati");
            mb.open();  
            e.printStackTrace();
			return false;
		}finally{
			// Runs after both success and failure, so the statement is closed on every path.
			StatementFactory.close(st);
		}
		return true;
	}
	@Override
	public void doSave(IProgressMonitor monitor) {
		// Unlike the Save action this skips checkData; persist's isDirty call refreshes
		// updatedValueMap from the widgets first, and the boolean result is ignored.
		persist();
		
	}

	@Override
	public void doSaveAs() {
		
	}

	@Override
	public boolean isDirty() {
		boolean isDirty = false;
		// Before the first successful read there is nothing to compare, so the view never reports
		// changes.
		if(originalValueMap == null)
			return false;
		// The widgets are captured first, so edits not yet saved count. A combo left without a
		// selection by an unknown stored code cannot be captured; checkData asks for it on Save.
		if(taxregimeCombo.getSelectionIndex()>=0 && uniquePartnerCombo.getSelectionIndex()>=0 && liquiStCombo.getSelectionIndex()>=0)
			videoToDbExchange();
		// Only keys present in both maps are compared.
		for (Map.Entry<String, Object> dataValue : originalValueMap.entrySet()) {
			String key = dataValue.getKey();
            // Values are compared with equals, so the capital compares Double to Double and
            // strings compare after trimming on both sides, e.g. a stored "ABC   " read as "ABC"
            // equals a widget holding "ABC".
            if (updatedValueMap != null && updatedValueMap.containsKey(key)
            			&&!dataValue.getValue().equals(updatedValueMap.get(key))) {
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

	@Override
	public boolean isSaveOnCloseNeeded() {
		// Always true, so on close the workbench consults promptToSaveOnClose.
		return true;
	}

	@Override
	public int promptToSaveOnClose() {
            // Maps the three dialog buttons to the matching ISaveablePart2 answers; with no
            // change, DEFAULT leaves the decision to the workbench.
            if (isDirty()) {
                    MessageBox mb = new MessageBox(Display.getCurrent().getActiveShell(), SWT.YES|SWT.NO|SWT.CANCEL);
                    mb.setText(getTitle());
                    mb.setMessage("Il contenuto è stato modificato. Salvare?");
                    int answer = mb.open();
                    switch (answer) {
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

	/* Preleva i dati dal db in una mappa di appoggio temporanea che viene successivamente resa non modificabile e salvata come dato originale */
	
	private boolean dbToVideoExchange() {
		
		// Columns go into a local map that is published only after every read succeeds, so a
		// failure partway through keeps the previous originalValueMap.
		Map<String, Object> tempMap = new HashMap<String, Object>();
		Statement st = null;
		ResultSet rs = null;             
		try {
			st = StatementFactory.newReadOnlyStatement();
			rs = st.executeQuery(buildReadQuery().getSQL());
			// Only the first row of the join is used; any further rows are ignored.
			if (!rs.next())
				return false;
			// Trimming removes padding from fixed-width character columns, so stored and edited
			// values compare equal when only trailing blanks differ.
			tempMap.put(CDDTAR, rs.getString(CDDTAR).trim());
			// An empty tax regime is replaced by RF01, so the combo gets a selection instead of a
			// warning marker.
			if(rs.getString(REGFISAR).trim().isEmpty())
				tempMap.put(REGFISAR, TaxRegime.RF01.toString());
			else
				tempMap.put(REGFISAR, rs.getString(REGFISAR).trim());
			tempMap.put(SOGNRESAR, rs.getString(SOGNRESAR).trim());
			tempMap.put(UFFREAAR, rs.getString(UFFREAAR).trim());
			tempMap.put(NUMREAAR, rs.getString(NUMREAAR).trim());
			// JDBC getDouble returns 0 for a SQL NULL, so an unset capital shows as zero.
			tempMap.put(CAPSOCAR, rs.getDouble(CAPSOCAR));
			tempMap.put(SOCUNIAR, rs.getString(SOCUNIAR).trim());
			tempMap.put(STALIQAR, rs.getString(STALIQAR).trim());
			tempMap.put(INDRIZAR, rs.getString(INDRIZAR).trim());
			tempMap.put(CAPAR, rs.getString(CAPAR).trim());
			tempMap.put(COMUNEAR, rs.getString(COMUNEAR).trim());
			tempMap.put(PROVINAR, rs.getString(PROVINAR).trim());
			tempMap.put(NAZIONAR, rs.getString(NAZIONAR).trim());
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}finally{
			StatementFactory.close(rs,st);
		} 
		// Published unmodifiable, so only a new read can change the snapshot isDirty compares
		// against.
		originalValueMap =Collections.unmodifiableMap(tempMap);
		return true;
	}
	

	
	/* Recuper dati da Widget video e inserimento in una mappa di appoggio temporanea */
	private void videoToDbExchange(){
		
		// All three combos must have a selection, since getItem(-1) throws; isDirty checks this
		// before calling, and SaveAction runs checkData first.
		updatedValueMap.put(CDDTAR, companyCodeText.getText().trim());
		// Converts the shown description back into the enum name, the form the column stores.
		updatedValueMap.put(REGFISAR, TaxRegime.fromString(taxregimeCombo.getItem(taxregimeCombo.getSelectionIndex())).name());
		updatedValueMap.put(SOGNRESAR, residentSubjectCheck.getSelection() ? "1" : "0");
		updatedValueMap.put(UFFREAAR, reaOfficeText.getText().trim());
		updatedValueMap.put(NUMREAAR, readNumberText.getText().trim());
		updatedValueMap.put(CAPSOCAR, UIUtils.toBigDecimal(socialCapitalTxt.getValue()).doubleValue());
		UniquePartner p = UniquePartner.fromString(uniquePartnerCombo.getItem(uniquePartnerCombo.getSelectionIndex()));
		// NONE is stored as "", the reverse of loadData's "" to NONE mapping, and likewise for the
		// liquidation state.
		updatedValueMap.put(SOCUNIAR, (p==UniquePartner.NONE)?"":p.name());
		LiquidationState ls = LiquidationState.fromString(liquiStCombo.getItem(liquiStCombo.getSelectionIndex()));
		updatedValueMap.put(STALIQAR, (ls==LiquidationState.NONE)?"":ls.name());
		updatedValueMap.put(INDRIZAR, addressText.getText().trim());
		updatedValueMap.put(CAPAR, capText.getText().trim());
		updatedValueMap.put(COMUNEAR, commonText.getText().trim());
		updatedValueMap.put(PROVINAR, provinceText.getText().trim());
		updatedValueMap.put(NAZIONAR, nationText.getText().trim());
	}
	
	
	/*
	 *   Costruzione della query di load dei dati correnti dal db
	 * 
	 */
	
	protected Select<Record> buildReadQuery() {
		Table<Record> taxRegime = Factory.table(SqlLibrary.getInstance().getFileLibraryName("FTPAR55F"));
		Table<Record> companyData = Factory.table(SqlLibrary.getInstance().getFileLibraryName("ABFIS00F"));
 		// Inner join on CDDTFI = CDDTAR, so a company with no matching row in the other table
 		// returns nothing and loadData fails.
 		Condition c = Factory.condition("CDDTFI = CDDTAR");
 		// Column names are not qualified by table, so each must occur in only one of the two
 		// joined tables for DB2 to accept the query; there is no WHERE clause and
 		// dbToVideoExchange reads only the first row.
 		Select<Record> s = f.select(
 						Factory.field(CDDTAR),
 						Factory.field(REGFISAR),
 						Factory.field(SOGNRESAR),
 						Factory.field(UFFREAAR),
 						Factory.field(NUMREAAR),
 						Factory.field(CAPSOCAR),
 						Factory.field(SOCUNIAR),
 						Factory.field(STALIQAR),
 						Factory.field(INDRIZAR),
 						Factory.field(CAPAR),
 						Factory.field(COMUNEAR),
 						Factory.field(PROVINAR),
 						Factory.field(NAZIONAR)
 						)
 			 .from(companyData).join(taxRegime).on(c);
		return s;
	}
}
