/*
 * Edits the single settings row of the CGU15I0F file, in the library that SqlLibrary resolves,
 * through an XWT-built Eclipse view. dbToVideoExchange reads the first row into the immutable
 * originalValueMap, and loadData pushes that map into the widgets and decides whether a save must
 * INSERT or UPDATE. videoToDbExchange copies the widgets back into updatedValueMap. isDirty
 * compares that map with the snapshot, and persist writes it with a prepared statement. After a
 * successful save the view clears updatedValueMap and reloads, so the snapshot and the save mode
 * follow the stored data.
 */
package it.smi.adex.views.mapping;

import it.smi.adex.Images;
import it.smi.adex.enums.TypeTrasmissionAbfis;
import it.smi.adex.utils.CGU15I0FUtils;
import it.smi.adex.utils.StringUtils;
import it.smi.adex.utils.UIUtils;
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
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.e4.xwt.XWT;
import org.eclipse.jface.action.Action;
import org.eclipse.nebula.widgets.formattedtext.DateFormatter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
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
import org.jooq.Field;
import org.jooq.Record;
import org.jooq.SQLDialect;
import org.jooq.Select;
import org.jooq.Table;
import org.jooq.TableLike;
import org.jooq.impl.Factory;

public class SingleCertificazionSettingsView extends ViewPart implements ISaveablePart2 {

	/**
	 * Chosen by loadData. INSERT means the read found no row, and UPDATE means a row exists.
	 */
	private enum SaveType {
		INSERT,
		UPDATE;
	}
	
	/**
	 * Stays null until the first loadData. persist uses it to pick the SQL statement, and
	 * promptToSaveOnClose uses it to decide whether to ask at all.
	 */
	private SaveType currentSaveType;
    
	/**
	 * Each string serves as a column name in the SQL, as a key in both value maps and, except
	 * DTIMII, as the XWT name of its widget. The DTIMII placeholder is replaced, and the DTIMII
	 * radio buttons use their own names.
	 */
	protected final String INTEII = "INTEII";
	protected final String DTIMII = "DTIMII";
	protected final String ITTCII = "ITTCII";
	protected final String DTFSII = "DTFSII";
	protected final String EECCII = "EECCII";
	protected final String CSCPII = "CSCPII";
	protected final String CFSSII = "CFSSII";
	
	/**
	 * Builds the DB2-dialect SQL text in buildReadQuery.
	 */
	protected Factory f = new Factory(SQLDialect.DB2);
	
	/**
	 * Assigned only as an unmodifiable map. When no row exists it holds just ITTCII set to ZERO,
	 * so later null checks on the other keys take their default branches.
	 */
	private Map<String, Object> originalValueMap;
	/**
	 * Filled from the widgets by isDirty and by SaveAction, and cleared after a save.
	 */
	private Map<String, Object> updatedValueMap = new HashMap<String, Object>();
	
	private Text codeText;
	protected Button DTIMII_NO;
	protected Button DTIMII_SI;
	private DateChooserCombo dateText;
	private Combo typeCombo;
	private Button DTFSActivation;
	private DateChooserCombo dateTextDTFS;
	private Combo EECCIICombo;
	private Button specialCasesButton;
	private Text taxCodeOfTheObligedSubjectText;
	
	/**
	 * An EnumSet iterates in declaration order, so the combo lists the descriptions in that order.
	 */
	private final EnumSet<TypeTrasmissionAbfis> typeKeys = EnumSet.allOf(TypeTrasmissionAbfis.class);
	

	/**
	 * The order matters. The date formatters need the DateChooserCombos that loadWidgets creates,
	 * and loadData selects the type by a description that setComboValue must already have added.
	 * The listeners are attached only after loadData, which sets the initial enabled and visible
	 * states directly.
	 */
	public void createPartControl(Composite parent) {
		parent.setLayout(new FillLayout());
		Control viewCtrl = UIUtils.createWidgetFromXWT(parent, SingleCertificazionSettingsView.class);
		
		Action reload = new ReloadAction();
		getViewSite().getActionBars().getToolBarManager().add(reload);
		Action save = new SaveAction();
		getViewSite().getActionBars().getToolBarManager().add(save);

		loadWidgets(viewCtrl);
		
		DateFormatter dateFormatter = new DateFormatter(ConnectionFactory.getInstance()
				.getCurrentISeriesConnection().getProfile().getDateFormat(),ConnectionFactory.getInstance()
						.getCurrentISeriesConnection().getProfile().getLocale()); 
		dateFormatter.set2DigitYearStart(UIUtils.getTwoDigitStartDate());
		dateText.setFormatter(dateFormatter);
		
		DateFormatter dateFormatterDTFS = new DateFormatter(ConnectionFactory.getInstance()
				.getCurrentISeriesConnection().getProfile().getDateFormat(),ConnectionFactory.getInstance()
						.getCurrentISeriesConnection().getProfile().getLocale()); 
		dateFormatterDTFS.set2DigitYearStart(UIUtils.getTwoDigitStartDate());
		dateTextDTFS.setFormatter(dateFormatterDTFS);
		
		// Runs before the first read, so the read sees whatever state this call leaves.
		setComboValue();
		CGU15I0FUtils.checkCGU15I0F();
		loadData();
		
		// The radio buttons only enable or disable the date. The stored value is decided later in
		// videoToDbExchange from DTIMII_NO.
		DTIMII_SI.addSelectionListener(new SelectionListener(){

			public void widgetSelected(SelectionEvent e) {
				if (DTIMII_SI.getSelection()) {
					dateText.setEnabled(true);
				}
			}

			public void widgetDefaultSelected(SelectionEvent e) {}
		});
		
		DTIMII_NO.addSelectionListener(new SelectionListener(){

			public void widgetSelected(SelectionEvent e) {
				if (DTIMII_NO.getSelection()) {
					dateText.setEnabled(false);
				}
			}

			public void widgetDefaultSelected(SelectionEvent e) {}
		});
		
		DTFSActivation.addSelectionListener(new SelectionAdapter() {
		      @Override
		      public void widgetSelected(SelectionEvent e) {
		    	  if(DTFSActivation.getSelection())
		    		  dateTextDTFS.setVisible(true);
		    	  else
		    		  dateTextDTFS.setVisible(false);
		      }
		    });
		
		specialCasesButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (specialCasesButton.getSelection())
					taxCodeOfTheObligedSubjectText.setEnabled(true);
				else
					taxCodeOfTheObligedSubjectText.setEnabled(false);
			}
		});
		
	}
	
	/**
	 * Fields stay null if XWT finds no element with the given name. The two date fields are set
	 * only when their placeholder exists.
	 */
	private void loadWidgets(Control viewControl) {
		
		codeText = (Text)XWT.findElementByName(viewControl, INTEII);
		DTIMII_NO = (Button)XWT.findElementByName(viewControl, "DTIMII_NO");
		DTIMII_SI = (Button)XWT.findElementByName(viewControl, "DTIMII_SI");

		// The XWT placeholder is hidden and excluded from a GridLayout, so it takes no space. A
		// DateChooserCombo is then created in the same parent, so it is added after the parent's
		// existing children.
		Control oldDateTime = (Control)XWT.findElementByName(viewControl, DTIMII);
	    if(oldDateTime != null) {
			Composite parent = oldDateTime.getParent();
			Object layoutData = oldDateTime.getLayoutData();
			oldDateTime.setVisible(false);
			if(layoutData instanceof GridData) {
				((GridData)layoutData).exclude = true;
			}
			dateText = new DateChooserCombo(parent, 34816, Locale.ITALIAN) {
		         protected Image getImage() {
		                return Images.getDescriptor("icons/calendar.png").createImage();
		         }
			};
			// Only the alignment and grab flags are copied. Spans, hints and indents of the
			// placeholder are not carried over.
			if(layoutData instanceof GridData) {
				GridData gd = new GridData(
						((GridData)layoutData).horizontalAlignment, 
						((GridData)layoutData).verticalAlignment, 
						((GridData)layoutData).grabExcessHorizontalSpace, 
						((GridData)layoutData).grabExcessVerticalSpace);
				dateText.setLayoutData(gd);
			}
			// Relayout the parent and all its descendants so the excluded placeholder drops out
			// and the new combo is sized.
			parent.layout(true, true);
		}
		
		typeCombo = (Combo)XWT.findElementByName(viewControl, ITTCII);
		
		DTFSActivation = (Button)XWT.findElementByName(viewControl,"DTFSActivation");
		
		Control oldDateTimeDTFS = (Control)XWT.findElementByName(viewControl, DTFSII);
		if(oldDateTimeDTFS != null) {
			Composite parent = oldDateTimeDTFS.getParent();
			Object layoutData = oldDateTimeDTFS.getLayoutData();
			oldDateTimeDTFS.setVisible(false);
			if(layoutData instanceof GridData) {
				((GridData)layoutData).exclude = true;
			}
			dateTextDTFS = new DateChooserCombo(parent, 34816, Locale.ITALIAN) {
		         protected Image getImage() {
		                return Images.getDescriptor("icons/calendar.png").createImage();
		         }
			};
			if(layoutData instanceof GridData) {
				GridData gd = new GridData(
						((GridData)layoutData).horizontalAlignment, 
						((GridData)layoutData).verticalAlignment, 
						((GridData)layoutData).grabExcessHorizontalSpace, 
						((GridData)layoutData).grabExcessVerticalSpace);
				dateTextDTFS.setLayoutData(gd);
			}
			parent.layout(true, true);
		}
		
		EECCIICombo = (Combo)XWT.findElementByName(viewControl, EECCII);	
		specialCasesButton = (Button)XWT.findElementByName(viewControl, CSCPII);
		taxCodeOfTheObligedSubjectText = (Text)XWT.findElementByName(viewControl, CFSSII);
		
		// Keeps the tax-code field numeric. checkData separately checks its length.
		taxCodeOfTheObligedSubjectText.addVerifyListener(new LimitDigitsOnly());
		
	}
	
	/**
	 * Fills the type combo with enum descriptions. loadData and checkData later map a selected
	 * description back through fromString.
	 */
	private void setComboValue(){
		if (typeKeys != null) {
			for (TypeTrasmissionAbfis item : typeKeys) {
				typeCombo.add(item.getDescription()); 
			}
		}
	}
	 
    /**
     * Toolbar save. Nothing is written unless checkData passes.
     */
    private class SaveAction extends Action {
        public SaveAction() {
            setText("Salva");
            setToolTipText("Salva");
            setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_ETOOL_SAVE_EDIT));
        }
        public void run() {
        	// checkData can change widgets, since type ZERO clears the code and selects NO, so the
        	// widgets are copied only after it. Reloading after a successful insert switches the
        	// mode to UPDATE.
        	if (checkData()) {
	    		videoToDbExchange();
	    		if(persist()){
	    			updatedValueMap.clear();
	    			loadData();
	    		}
        	}
        }
    }
    
    
    
    /**
     * Returns false after showing an error box for the first rule that fails. A type ZERO
     * selection is first normalised so that it passes the code and date rule.
     */
    private boolean checkData() {
		MessageBox mb = new MessageBox(Display.getCurrent().getActiveShell(), SWT.ICON_ERROR|SWT.OK);
    	if(TypeTrasmissionAbfis.fromString(typeCombo.getItem(typeCombo.getSelectionIndex())) == TypeTrasmissionAbfis.ZERO){
    		codeText.setText("");
    		DTIMII_NO.setSelection(true);
    		DTIMII_SI.setSelection(false);
    	}
    	
    	// For a type other than ZERO, a non-blank code and a DTIMII_SI selection are both
    	// required. A selected SI with an empty date still passes here and is stored as "0".
    	if(TypeTrasmissionAbfis.fromString(typeCombo.getItem(typeCombo.getSelectionIndex())) != TypeTrasmissionAbfis.ZERO && (codeText.getText().trim().equals("") || !DTIMII_SI.getSelection())){
			mb.setText(getTitle());
			mb.setMessage("Per le scelte: Comunicazione dal contribuente e Comunicazione da chi effettua l'invio è necessario impostare codice fiscale e data");
			mb.open();
			return false;
		} 
		
		if (specialCasesButton.getSelection()) {
			// The trimmed text must have exactly 11 characters. Digits-only input is enforced by
			// the verify listener.
			if (StringUtils.isEmpty(taxCodeOfTheObligedSubjectText.getText()) || taxCodeOfTheObligedSubjectText.getText().trim().length()!= 11) {
				mb.setText(getTitle());
				mb.setMessage("Se casi particolari per sostituzioni e/o annullamenti è abilitato, indicare un codice fiscale valido del sostituto subentrante.");
				mb.open();
				return false;
			} 
		} 
		
		return true;
	}
    
    /**
     * Rereads the stored row and overwrites the widgets, discarding unsaved edits. updatedValueMap
     * is not cleared here.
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
     * Always returns true. It is the only place that sets currentSaveType, and the value mirrors
     * the result of dbToVideoExchange, including the value kept after a read error.
     */
    protected boolean loadData() {
		boolean haveRecord = dbToVideoExchange();
		
		if(!haveRecord) {
			currentSaveType = SaveType.INSERT;	
		} else {
			currentSaveType = SaveType.UPDATE;
		}	
			
		// ITTCII is present in every map that dbToVideoExchange builds when the stored value is 0,
		// 1 or 2, so the combo selection is found by description.
		String selectedDesc = ((TypeTrasmissionAbfis)originalValueMap.get(ITTCII)).getDescription();
		typeCombo.select(typeCombo.indexOf(selectedDesc));
		
		if(originalValueMap.get(INTEII)!= null) {
			codeText.setText((String)originalValueMap.get(INTEII));
		}
		
		if(originalValueMap.get(DTIMII) != null) {
			String date = String.valueOf(originalValueMap.get(DTIMII));
			Integer[] dtimii = UIUtils.fromObjectDateToBigDecimalDate(originalValueMap.get(DTIMII));
			// The stored "0" means no date. The radio buttons show NO and the date picker is
			// disabled.
			if(date.equals("0")) {
				DTIMII_NO.setEnabled(true);
				DTIMII_SI.setEnabled(true);
				DTIMII_NO.setSelection(true);
				DTIMII_SI.setSelection(false);
				dateText.setEnabled(false);
			
			} else {
				DTIMII_NO.setEnabled(true);
				DTIMII_SI.setEnabled(true);
				DTIMII_SI.setSelection(true);
				DTIMII_NO.setSelection(false);
				dateText.setEnabled(true);
				Calendar cal = Calendar.getInstance(ConnectionFactory.getInstance().getCurrentISeriesConnection().getProfile().getLocale());
				// The three integers from UIUtils are passed to Calendar.set as year, month and
				// day of month. The time of day stays at the current time.
				cal.set(dtimii[0], dtimii[1], dtimii[2]);
				dateText.setValue(cal.getTime());
			}
		
		} else {
			DTIMII_NO.setEnabled(true);
			DTIMII_SI.setEnabled(true);
			DTIMII_NO.setSelection(true);
			dateText.setEnabled(false);
			
		}
		
		if(originalValueMap.get(DTFSII) != null) {
			Integer[] dtfsii = UIUtils.fromObjectDateToBigDecimalDate(originalValueMap.get(DTFSII));
			// A date of three zeros counts as no date, so the checkbox is cleared and the picker
			// is hidden.
			if(dtfsii[0]==0 && dtfsii[1]==0 && dtfsii[2]==0){
				DTFSActivation.setSelection(false);
				dateTextDTFS.setVisible(false);
			}else{
			Calendar cal = Calendar.getInstance(ConnectionFactory.getInstance().getCurrentISeriesConnection().getProfile().getLocale());
			cal.set(dtfsii[0], dtfsii[1], dtfsii[2]);
			dateTextDTFS.setValue(cal.getTime());
			DTFSActivation.setSelection(true);
			dateTextDTFS.setVisible(true);
			}
		}else{
			DTFSActivation.setSelection(false);
			dateTextDTFS.setVisible(false);
		}
		
		if(originalValueMap.get(EECCII) == null) {
			EECCIICombo.select(0);
		} else {
			// Picks the combo item whose text equals the stored number. For example, a stored 2
			// selects the item "2" if one exists. A value with no matching item falls back to
			// index 0.
			EECCIICombo.select(EECCIICombo.indexOf(((BigDecimal)originalValueMap.get(EECCII)).toString()) == -1 ? 0 : EECCIICombo.indexOf(((BigDecimal)originalValueMap.get(EECCII)).toString()));
		}
		
		if (originalValueMap.get(CSCPII) != null) {
			// Only a stored value numerically equal to 1 checks the box. compareTo ignores scale,
			// so 1.0 also counts.
			specialCasesButton.setSelection((((BigDecimal) originalValueMap.get("CSCPII")).compareTo(BigDecimal.ONE) == 0 ? true: false));
	    	if (specialCasesButton.getSelection())
				taxCodeOfTheObligedSubjectText.setEnabled(true);
			else
				taxCodeOfTheObligedSubjectText.setEnabled(false);
		}
		
		if (originalValueMap.get(CFSSII) != null) {
			taxCodeOfTheObligedSubjectText.setText((String)originalValueMap.get(CFSSII));
		}
		
		return true;
	}
    
	public void setFocus() {
	}

	/**
	 * Returns true on success or when there is nothing to write, and false after a failed write.
	 * isDirty is evaluated first and, once a snapshot exists, refreshes updatedValueMap from the
	 * widgets, so doSave also writes current widget values.
	 */
	private boolean persist() {
		PreparedStatement st = null;
		
		// In UPDATE mode an unchanged view writes nothing. In INSERT mode the row is always
		// written, even with default values.
		if(!isDirty() && currentSaveType == SaveType.UPDATE) return true;
		try {
			String sql;
			if(currentSaveType == SaveType.INSERT) {
				sql = new StringBuilder("INSERT INTO ")
						.append(SqlLibrary.getInstance().getFileLibraryName("CGU15I0F"))
						.append("(INTEII, DTIMII, ITTCII, DTFSII, EECCII, CSCPII, CFSSII) ")
						.append("VALUES(?,?,?,?,?,?,?)") 
						.toString();
			} else {
				sql = new StringBuilder("UPDATE ")
						.append(SqlLibrary.getInstance().getFileLibraryName("CGU15I0F"))
						.append(" SET INTEII = ?, DTIMII = ?, ITTCII = ?, DTFSII = ?, EECCII = ?, CSCPII = ?, CFSSII = ?")
						.toString();
			}
			st = StatementFactory.newPreparedStatement(sql);
			
			// The parameter order matches the column order of both statements.
			st.setString(1, (String)updatedValueMap.get(INTEII));	
			// DTIMII is held as a string, "0" or an eight-digit yyyyMMdd value, and is stored as
			// that number.
			st.setBigDecimal(2, new BigDecimal(String.valueOf(updatedValueMap.get(DTIMII))));
			st.setBigDecimal(3, (BigDecimal)updatedValueMap.get(ITTCII));
			st.setBigDecimal(4, new BigDecimal(String.valueOf(updatedValueMap.get(DTFSII))));
			st.setBigDecimal(5, (BigDecimal)updatedValueMap.get(EECCII));
			st.setBigDecimal(6, (BigDecimal)updatedValueMap.get(CSCPII));
			st.setString(7, (String) updatedValueMap.get(CFSSII));
			
			st.execute();
		} catch (SQLException e) {
			// On failure the caller skips clearing and reloading, so the edits stay on screen.
			MessageBox mb = new MessageBox(Display.getCurrent().getActiveShell(), SWT.OK);
			mb.setText(getTitle());
			mb.setMessage("Errore durante il salvataggio dei dati");
			mb.open();
			e.printStackTrace();
			return false;
		} finally {
			StatementFactory.close(st);
		}
		return true;
	}
	
	/**
	 * Saves without checkData. The result is ignored.
	 */
	public void doSave(IProgressMonitor monitor) {
		persist();
	}

	public void doSaveAs() {}

	/**
	 * The widgets are copied into updatedValueMap first, so edits not yet saved make the view
	 * dirty. Only keys present in both maps are compared; ITTCII, read as the enum and copied as
	 * its code, is compared as the enum.
	 */
	public boolean isDirty() {
		// With an empty table the snapshot holds only ITTCII, so only the type is compared. The
		// first difference ends the loop.
		boolean isDirty = false;

		// Before the first load there is nothing to compare with.
		if(originalValueMap == null) return false;
		videoToDbExchange();
		for(Map.Entry<String, Object> dataValue:originalValueMap.entrySet()) {
			String key = dataValue.getKey();
			if(updatedValueMap != null 
					&& updatedValueMap.containsKey(key) 
					&& !dataValue.getValue().equals(key.equals(ITTCII) ? TypeTrasmissionAbfis.fromDBToVideo((BigDecimal)updatedValueMap.get(key)) : updatedValueMap.get(key))) {
				isDirty = true;
				break;
			}
		}
		return isDirty;
	}

	public boolean isSaveAsAllowed() {
		return false;
	}

	public boolean isSaveOnCloseNeeded() {
		return true;
	}

	/**
	 * Asks only when a row exists and has changed. In INSERT mode, or when nothing changed, the
	 * workbench default applies.
	 */
	public int promptToSaveOnClose() {
		if(isDirty() && currentSaveType == SaveType.UPDATE) {
			MessageBox mb = new MessageBox(Display.getCurrent().getActiveShell(), SWT.YES|SWT.NO|SWT.CANCEL);
			mb.setText(getTitle());
			mb.setMessage("Il contenuto è stato modificato. Salvare?");

			switch(mb.open()) {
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
	  * Returns true when a row was read. The query has no WHERE clause, so only the first returned
	  * row is used. Strings are trimmed. A stored ITTCII other than 0, 1 or 2 leaves that key out
	  * of the map.
	  */
	 private boolean dbToVideoExchange() {
			Map<String,Object> tempMap = new HashMap<String,Object>();
			Statement st = null;
			ResultSet rs = null;
			try {
				st = StatementFactory.newReadOnlyStatement();
				rs = st.executeQuery(buildReadQuery().getSQL());
				if(rs.next()) {
					tempMap.put(INTEII, rs.getString(INTEII).trim());
					tempMap.put(DTIMII, rs.getString(DTIMII).trim());
					switch(rs.getInt(ITTCII)){
						case 0: tempMap.put(ITTCII, TypeTrasmissionAbfis.ZERO);break;
						case 1: tempMap.put(ITTCII, TypeTrasmissionAbfis.ONE);break;
						case 2: tempMap.put(ITTCII, TypeTrasmissionAbfis.TWO);break;
					}
					tempMap.put(DTFSII, rs.getString(DTFSII).trim());
					tempMap.put(EECCII, rs.getBigDecimal(EECCII));
					tempMap.put(CSCPII, rs.getBigDecimal(CSCPII));
					tempMap.put(CFSSII, rs.getString(CFSSII).trim());
				} else {
					// No row: the snapshot holds only type ZERO and INSERT mode follows.
					tempMap.put(ITTCII, TypeTrasmissionAbfis.ZERO);
					originalValueMap = Collections.unmodifiableMap(tempMap);
					return false;
				}
			} catch (SQLException e) {
				e.printStackTrace();
				MessageBox mb = new MessageBox(Display.getCurrent().getActiveShell(), SWT.OK);
				mb.setText(getTitle());
				mb.setMessage("Errore durante la lettura dei dati");
				mb.open();
				// After a failed reread, the previous snapshot is kept and the current mode is
				// reported again. Only a failure on the first load falls back to the empty-row
				// defaults.
				if(originalValueMap != null) return currentSaveType == SaveType.UPDATE;
				tempMap.clear();
				tempMap.put(ITTCII, TypeTrasmissionAbfis.ZERO);
				originalValueMap = Collections.unmodifiableMap(tempMap);
				return false;
			} finally {
				StatementFactory.close(rs,st);
			}

			originalValueMap = Collections.unmodifiableMap(tempMap);
			return true;
		}
		
	/**
	 * Overwrites all seven keys on each call. Dates become "0" or yyyyMMdd strings, and the type
	 * becomes its numeric code.
	 */
	private void videoToDbExchange() {
	    	
		updatedValueMap.put(INTEII, codeText.getText().trim());
		
		// NO, or SI with no picked date, both store "0".
		if(DTIMII_NO.getSelection()) 
			updatedValueMap.put(DTIMII, "0");
		else
			if(dateText.getValue() != null){
					SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");   
		    		updatedValueMap.put(DTIMII, sdf.format(dateText.getValue()));
		  	}else
		    		updatedValueMap.put(DTIMII, "0");

		// The selected description is mapped back to the enum, and ZERO, ONE and TWO become the
		// codes 0, 1 and 2 that dbToVideoExchange reads.
		TypeTrasmissionAbfis p = TypeTrasmissionAbfis.fromString(typeCombo.getItem(typeCombo.getSelectionIndex()));
		if(p == TypeTrasmissionAbfis.ZERO ) 
			updatedValueMap.put(ITTCII, new BigDecimal(0));
		else if (p == TypeTrasmissionAbfis.ONE) 
			updatedValueMap.put(ITTCII, new BigDecimal(1));
			else if (p == TypeTrasmissionAbfis.TWO)
				updatedValueMap.put(ITTCII, new BigDecimal(2));
		
		// The DTFS date is stored only while the checkbox is on and a date is picked. Otherwise it
		// is stored as "0", which loadData shows as unchecked.
		if(DTFSActivation.getSelection()){
			if(dateTextDTFS.getValue() != null){
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");   
	    		updatedValueMap.put(DTFSII, sdf.format(dateTextDTFS.getValue()));
	  		}else
	    		updatedValueMap.put(DTFSII, "0");
		}else
			updatedValueMap.put(DTFSII, "0");
		
		// An empty combo item stores 0. Any other item text is parsed as a number.
		updatedValueMap.put(EECCII, EECCIICombo.getItem(EECCIICombo.getSelectionIndex()).isEmpty()? BigDecimal.ZERO : new BigDecimal(EECCIICombo.getItem(EECCIICombo.getSelectionIndex())));

		// The checkbox maps to 1 or 0, the value that loadData reads back with compareTo.
		updatedValueMap.put(CSCPII, (specialCasesButton.getSelection() ? BigDecimal.ONE : BigDecimal.ZERO));
		updatedValueMap.put(CFSSII, taxCodeOfTheObligedSubjectText.getText().trim());
	}
	
	/**
	 * Selects the seven columns from the library-qualified CGU15I0F file with no filter. The
	 * caller renders it with getSQL.
	 */
	protected Select<Record> buildReadQuery(){
				
		Table<Record> companyData = Factory.table(SqlLibrary.getInstance().getFileLibraryName("CGU15I0F"));
		
		Select<Record> s = f.select(new Field[]
				{Factory.field(INTEII), Factory.field(DTIMII),Factory.field(ITTCII),
				 Factory.field(DTFSII), Factory.field(EECCII), Factory.field(CSCPII),
				 Factory.field(CFSSII)}).from(new TableLike[] {companyData});
		
		return s;
	}
	
	/**
	 * Vetoes the whole change if any inserted character is not 0 through 9. For example, pasting
	 * "12a" inserts nothing. Deletions carry empty text and are always allowed.
	 */
	class LimitDigitsOnly implements VerifyListener {
		 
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
	}
	
}
