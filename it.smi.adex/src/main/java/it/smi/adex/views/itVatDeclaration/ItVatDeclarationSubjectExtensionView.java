/*
 * Edits one record of the CGLQS00F table (CFINTE, DTIMP, IMPPRE, FORFIR, RICHDTIMP) through an
 * Eclipse view built from XWT. On opening, the view looks up its widgets and fills the
 * transmission combo. It seeds the table from ABFIS15V when the table is empty, then reads the
 * first row into originalValueMap and sets widget values and enablement from it. The save action
 * copies the widgets into updatedValueMap, compares both maps with isDirty and validates with
 * checkData. It then runs an INSERT or an UPDATE keyed on every old column value, clears
 * updatedValueMap and reloads, which moves currentSaveType to UPDATE once a row exists.
 */
package it.smi.adex.views.itVatDeclaration;

import static org.jooq.impl.Factory.field;
import static org.jooq.impl.Factory.table;

import it.smi.adex.Images;
import it.smi.adex.Messages;
import it.smi.adex.enums.TypeTrasmissionAbfis;
import it.smi.adex.utils.UIUtils;
import it.smi.palmax.connection.ConnectionFactory;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;
import it.smi.palmax.widgets.basic.DateChooserCombo;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.e4.xwt.XWT;
import org.eclipse.jface.action.Action;
import org.eclipse.nebula.widgets.formattedtext.DateFormatter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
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
import org.jooq.Record;
import org.jooq.SQLDialect;
import org.jooq.Select;
import org.jooq.Table;
import org.jooq.impl.Factory;

public class ItVatDeclarationSubjectExtensionView extends ViewPart implements ISaveablePart2 {
	private enum SaveType { INSERT, UPDATE };
	/**
	 * Set by loadData (INSERT when no row was read, UPDATE otherwise) and read by persist to
	 * choose the statement and how many parameters to bind.
	 */
	private SaveType currentSaveType;
	
	/**
	 * Converts between the commitment date widget and the eight-digit DTIMP number (year, month,
	 * day); loadData makes it non-lenient before parsing.
	 */
	private DateFormat iso8DateFormat = new SimpleDateFormat("yyyyMMdd");
	private final Logger log = Logger.getLogger(ItVatDeclarationSubjectExtensionView.class);
	
	/**
	 * Each constant is at once a result-set column name, a key in both value maps and, for CFINTE,
	 * IMPPRE and FORFIR, the XWT name of the matching widget.
	 */
	protected final String CFINTE = "CFINTE";
	protected final String DTIMP = "DTIMP";
	protected final String IMPPRE = "IMPPRE";
	protected final String FORFIR = "FORFIR";
	protected final String RICHDTIMP = "RICHDTIMP";
	
	// Factory utilizzato da JOOQ per la creazione di query dinamiche
	protected Factory f = new Factory(SQLDialect.DB2);

	// Memorizzo i dati attuali dal db
	private Map<String, Object> originalValueMap;
	
	// Memorizzo le eventuali modifiche fatte tramite la UI
	private Map<String, Object> updatedValueMap = new HashMap<>();

	/**
	 * Widget references are filled by loadWidgets and must be set before setComboValue, loadData
	 * or any listener touches them.
	 */
	private Text fiscalCodeText;
	private Button DTIMP_NO;
	private Button DTIMP_SI;
	private Button RICH_DTIMP;
	private DateChooserCombo commitmentDate;
	private Combo transmissionTypeCombo;
	private Button signatureForce;
	
	/**
	 * EnumSet iterates in declaration order, so combo item indexes follow the enum constant order.
	 */
	private final EnumSet<TypeTrasmissionAbfis> typeKeys = EnumSet.allOf(TypeTrasmissionAbfis.class);
	
	/**
	 * Builds the view in a fixed order: widgets first, then combo items, then seeding an empty
	 * table, so that loadData finds a row to show. A failed read is only logged, which leaves
	 * originalValueMap null; isDirty then returns false and saving does nothing.
	 */
	@Override
	public void createPartControl(Composite parent) {
		
		Control viewCtrl = UIUtils.createWidgetFromXWT(parent, ItVatDeclarationSubjectExtensionView.class);
		
		// Aggiungo la ActionBar
		Action reload = new ReloadAction();
		getViewSite().getActionBars().getToolBarManager().add(reload);
		Action save = new SaveAction();
		getViewSite().getActionBars().getToolBarManager().add(save);
		
		loadWidgets(viewCtrl);
		setComboValue();
		ifRecordNotPresentWrite();
		try {
			loadData();
		} catch (SQLException e) {
			log.error(e.getMessage());
		}
		
		//listener for input control
		DTIMP_SI.addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Only enables the date field; the radio buttons themselves handle deselecting the
				// other choices.
				if(DTIMP_SI.getSelection()) {
					commitmentDate.setEnabled(true);
				}
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
		
		//listener for input control
		RICH_DTIMP.addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				if(RICH_DTIMP.getSelection()) {
					commitmentDate.setEnabled(false);
				}
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
		
		//listener for input control
		transmissionTypeCombo.addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Mirrors the enablement rules of loadData. The ZERO type clears and locks the
				// fiscal code and signature and forces "no commitment date". Any other type
				// unlocks them and, if "no date" was selected, switches to "date present" so a
				// valid choice remains.
				if(TypeTrasmissionAbfis.fromString(transmissionTypeCombo.getItem(transmissionTypeCombo.getSelectionIndex())) 
						== TypeTrasmissionAbfis.ZERO) {
					fiscalCodeText.setEnabled(false);
					fiscalCodeText.setText("");
					signatureForce.setEnabled(false);
					signatureForce.setSelection(false);
					
					DTIMP_NO.setEnabled(true);
					DTIMP_SI.setEnabled(false);
					RICH_DTIMP.setEnabled(false);
					
					RICH_DTIMP.setSelection(false);
					DTIMP_NO.setSelection(true);
					DTIMP_SI.setSelection(false);
					commitmentDate.setEnabled(false);
					
				} else {
					// Other radio states are kept as they are, so moving between non-ZERO types
					// does not lose a date or request choice.
					if(DTIMP_NO.getSelection()) {
						DTIMP_NO.setEnabled(false);
						DTIMP_NO.setSelection(false);
						DTIMP_SI.setEnabled(true);
						DTIMP_SI.setSelection(true);
						commitmentDate.setEnabled(true);
						RICH_DTIMP.setEnabled(true);
						RICH_DTIMP.setSelection(false);
					}
					
					fiscalCodeText.setEnabled(true);
					signatureForce.setEnabled(true);
				}
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				
			}
		});		
	}
	
	/**
	 * The date combo is created inside the composite named DTIMP rather than looked up. Its
	 * formatter uses the date format and locale of the current iSeries connection profile, and it
	 * defaults to today so a date is always available when DTIMP_SI is chosen.
	 */
	private void loadWidgets(Control viewControl) {
		fiscalCodeText = (Text) XWT.findElementByName(viewControl, CFINTE);
		DTIMP_NO = (Button) XWT.findElementByName(viewControl, "DTIMP_NO");
		DTIMP_SI = (Button) XWT.findElementByName(viewControl, "DTIMP_SI");
		RICH_DTIMP = (Button) XWT.findElementByName(viewControl, "RICH_DTIMP");
		Composite cCommitmentDate = (Composite) XWT.findElementByName(viewControl, "DTIMP");
		commitmentDate = new DateChooserCombo(cCommitmentDate, 34816, Locale.ITALIAN) {
			@Override
			protected Image getImage() {
				return Images.get(Images.CALENDAR);
			}
		};
		DateFormatter commitmentDateFormatterAD = new DateFormatter(ConnectionFactory.getInstance()
				.getCurrentISeriesConnection().getProfile().getDateFormat(), ConnectionFactory.getInstance()
				.getCurrentISeriesConnection().getProfile().getLocale());
				commitmentDateFormatterAD.set2DigitYearStart(UIUtils.getTwoDigitStartDate());
				commitmentDate.setFormatter(commitmentDateFormatterAD);
				commitmentDate.setValue(new Date());
		transmissionTypeCombo = (Combo) XWT.findElementByName(viewControl, IMPPRE);
		signatureForce = (Button) XWT.findElementByName(viewControl, FORFIR);

	}
	
	/**
	 * Item text is each type's description; the listeners, checkData and videoToDbExchange map the
	 * text back with fromString, so descriptions must be distinct.
	 */
	private void setComboValue() {
		if(typeKeys != null) {
			for(final TypeTrasmissionAbfis item: typeKeys) {
				transmissionTypeCombo.add(item.getDescription());
			}
		}
		
	}
	
	/**
	 * Blocks saving when the type is not ZERO and either the trimmed fiscal code is empty or the
	 * signature box is unchecked; it returns true otherwise.
	 */
	private boolean checkData() {
		final MessageBox mb = new MessageBox(org.eclipse.swt.widgets.Display.getCurrent().getActiveShell(), SWT.ICON_ERROR | SWT.OK);
		if(TypeTrasmissionAbfis.fromString(transmissionTypeCombo.getItem(transmissionTypeCombo.getSelectionIndex()))
				!= TypeTrasmissionAbfis.ZERO && (fiscalCodeText.getText().trim().equals("") || !signatureForce.getSelection())) {
			mb.setText(getTitle());
			mb.setMessage(Messages.itcontrolloinsoggettoliquidazioneiva);
			mb.open();
			return false;
		}
		return true;
	}
	
	/**
	 * Resets the widgets from the database, leaving updatedValueMap untouched. When no row exists,
	 * originalValueMap holds only IMPPRE = 0, so the ZERO branch runs, the CFINTE and FORFIR
	 * lookups return null and those widgets keep their cleared state.
	 */
	protected void loadData() throws SQLException {
		// Legge il record dalla tabella CGLQS00F e lo memorizza nella mappa originalValueMap
		final boolean haveRecord = dbToVideoExchange();
		
		if(!haveRecord) {
			currentSaveType = SaveType.INSERT;
		} else {
			currentSaveType = SaveType.UPDATE;
		}
		
		//Logic control for disabled button for date commitment
		if(((BigDecimal) originalValueMap.get(IMPPRE)).compareTo(BigDecimal.ZERO) == 0) {
			// Same state as the combo listener applies for the ZERO type.
			fiscalCodeText.setEnabled(false);
			fiscalCodeText.setText("");
			signatureForce.setEnabled(false);
			signatureForce.setSelection(false);
			
			DTIMP_NO.setEnabled(true);
			DTIMP_SI.setEnabled(false);
			RICH_DTIMP.setEnabled(false);
			
			RICH_DTIMP.setSelection(false);
			DTIMP_NO.setSelection(true);
			DTIMP_SI.setSelection(false);
			commitmentDate.setEnabled(false);
			
		} else {
			// Data impegno presente nel db (valore diverso da '0')
			if(!String.valueOf(originalValueMap.get(DTIMP)).equals("0")) {
				// A non-zero DTIMP such as an eight-digit value is shown as a date. A parse
				// failure is logged and the widget keeps its previous value.
				DTIMP_NO.setEnabled(false);
				DTIMP_NO.setSelection(false);
				DTIMP_SI.setEnabled(true);
				DTIMP_SI.setSelection(true);
				commitmentDate.setEnabled(true);
				RICH_DTIMP.setEnabled(true);
				RICH_DTIMP.setSelection(false);
				// Non-lenient parsing rejects out-of-range month or day digits instead of rolling
				// them over.
				iso8DateFormat.setLenient(false);
				try {
					commitmentDate.setValue(iso8DateFormat.parse(String.valueOf(originalValueMap.get(DTIMP))));
				} catch (ParseException e) {
					log.error("Problema in conversione data impegno per essere mostrata a video "+e);
				}
			} else if(((BigDecimal) originalValueMap.get(RICHDTIMP)).compareTo(BigDecimal.ZERO) != 0) {
				// No stored date but RICHDTIMP set, so the "request date" radio is selected and
				// the date is disabled.
				DTIMP_NO.setEnabled(false);
				DTIMP_NO.setSelection(false);
				DTIMP_SI.setEnabled(true);
				DTIMP_SI.setSelection(false);
				commitmentDate.setEnabled(false);
				RICH_DTIMP.setEnabled(true);
				RICH_DTIMP.setSelection(true);
			} else {
				// With neither a stored date nor a request flag, the view also shows "request
				// date", the same result as the branch above.
				DTIMP_NO.setEnabled(false);
				DTIMP_NO.setSelection(false);
				DTIMP_SI.setEnabled(true);
				DTIMP_SI.setSelection(false);
				commitmentDate.setEnabled(false);
				RICH_DTIMP.setEnabled(true);
				RICH_DTIMP.setSelection(true);
			}

			fiscalCodeText.setEnabled(true);
			signatureForce.setEnabled(true);
		}
		// end logic Control
		
		String selectedDesc = TypeTrasmissionAbfis.fromDBToVideo((BigDecimal) originalValueMap.get(IMPPRE)).getDescription();
		// indexOf returns -1 when the description is not in the combo, and select ignores -1, so
		// the previous selection stays.
		transmissionTypeCombo.select(transmissionTypeCombo.indexOf(selectedDesc));
		
		if(originalValueMap.get(CFINTE) != null) {
			fiscalCodeText.setText((String) originalValueMap.get(CFINTE));
		}
		
		if(originalValueMap.get(FORFIR) != null) {
			// Only exactly 1 counts as checked; 0 or any other value unchecks the box.
			signatureForce.setSelection(((BigDecimal) originalValueMap.get(FORFIR)).compareTo(BigDecimal.ONE) == 0);
		}
		
	}

	@Override
	public void setFocus() {
	}
			
	/**
	 * The UPDATE identifies the row by all five old values, because the table is read with no key.
	 * If another session has changed the row, no row matches and nothing is written.
	 */
	private void persist() {
		String sql;
		if(currentSaveType == SaveType.INSERT) {
			sql = "INSERT INTO " +SqlLibrary.getInstance().getFileLibraryName("CGLQS00F")
				 +"(CFINTE, DTIMP, IMPPRE, FORFIR, RICHDTIMP) "
				 +"VALUES(?,?,?,?,?)";
		} else {
			sql = "UPDATE " +SqlLibrary.getInstance().getFileLibraryName("CGLQS00F")
				 +" SET CFINTE = ?, DTIMP = ?, IMPPRE = ?, FORFIR = ?, RICHDTIMP = ?"
				 +" WHERE CFINTE = ? AND DTIMP = ? AND IMPPRE = ? AND FORFIR = ? AND RICHDTIMP = ?";
		}
		try (PreparedStatement ps = StatementFactory.newPreparedStatement(sql)) {
			int i = 0;
			// The counter i keeps the parameter positions aligned: 1 to 5 are the new values for
			// both statements and 6 to 10 are the old values used only by UPDATE.
			ps.setString(++i, (String) updatedValueMap.get(CFINTE));
			ps.setBigDecimal(++i, (BigDecimal) updatedValueMap.get(DTIMP));
			ps.setBigDecimal(++i, (BigDecimal) updatedValueMap.get(IMPPRE));
			ps.setBigDecimal(++i, (BigDecimal) updatedValueMap.get(FORFIR));
			ps.setBigDecimal(++i, (BigDecimal) updatedValueMap.get(RICHDTIMP));
			if(currentSaveType == SaveType.UPDATE) {
				ps.setString(++i, (String) originalValueMap.get(CFINTE));
				ps.setBigDecimal(++i, (BigDecimal) originalValueMap.get(DTIMP));
				ps.setBigDecimal(++i, (BigDecimal) originalValueMap.get(IMPPRE));
				ps.setBigDecimal(++i, (BigDecimal) originalValueMap.get(FORFIR));
				ps.setBigDecimal(++i, (BigDecimal) originalValueMap.get(RICHDTIMP));
			}
			ps.execute();
		} catch (SQLException e) {
			// Errors are shown and logged here, not rethrown, so SaveAction still clears and
			// reloads after a failed write.
			final MessageBox mb = new MessageBox(org.eclipse.swt.widgets.Display.getCurrent().getActiveShell(), SWT.ICON_ERROR | SWT.OK);
			mb.setText(getTitle());
			mb.setMessage(Messages.erroreduranteilsalvataggiodeidati);
			mb.open();			
			log.error("Errore durante il salvataggio dei dati: " +e +", causato da " +sql);
		}
	}
	
	@Override
	public void doSave(IProgressMonitor monitor) {
		persist();
	}

	@Override
	public void doSaveAs() {
	}

	/**
	 * Closing with unsaved changes is answered with YES without asking, while isSaveOnCloseNeeded
	 * returns false.
	 */
	@Override
	public int promptToSaveOnClose() {
		return ISaveablePart2.YES;
	}
	
	/**
	 * Legge la tabella CGLQS00F e memorizza le colonne nella mappa originalValueMap
	 * @return true se ci sono dati, false se non ce n'è nessuno
	 * @throws SQLException
	 */
	private boolean dbToVideoExchange() throws SQLException {
		
		// Only the first row of the unfiltered SELECT is read; any further rows are ignored.
		final Map<String, Object> tempMap = new HashMap<>();
		try (PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(buildReadQuery().getSQL()); 
			 ResultSet rs = ps.executeQuery()) {
			if (rs.next()) {
				// Popolo tempMap con i dati ottenuti dal DB
				tempMap.put(CFINTE, rs.getString(CFINTE).trim());
				// CFINTE is trimmed so fixed-width padding does not make isDirty see a change
				// against the trimmed text field.
				tempMap.put(DTIMP, rs.getBigDecimal(DTIMP));
				tempMap.put(RICHDTIMP, rs.getBigDecimal(RICHDTIMP));
				tempMap.put(IMPPRE, rs.getBigDecimal(IMPPRE));
				tempMap.put(FORFIR, rs.getBigDecimal(FORFIR));
				
				// Inizializzo originalValueMap con i valori letti dal db
				originalValueMap = Collections.unmodifiableMap(tempMap);
			} else { 
				// Without a row, the map still needs IMPPRE because loadData casts and compares it
				// unconditionally.
				tempMap.put(IMPPRE, BigDecimal.ZERO);
				originalValueMap = Collections.unmodifiableMap(tempMap);
				return false; 
			}
		} catch (SQLException e) {
			// The rethrown exception carries the cause and the query text in its message, and
			// callers only log that message.
			throw new SQLException("Problema in reperimento record dal file CGLQS00F" 
									+" - estensione soggetto liquidazione IVA " +e +", causato da " +buildReadQuery().getSQL());
		}
		return true;
	}

	/**
	 * Fills updatedValueMap from the widgets. Keys that are not written keep values from an
	 * earlier call until SaveAction clears the map after a save.
	 */
	private void videoToDbExchange() {
		updatedValueMap.put(CFINTE, fiscalCodeText.getText().trim());

		// The three radio checks run in order, so if more than one were selected the last one
		// (RICH_DTIMP) would win. If none is selected, DTIMP and RICHDTIMP are left as they were.
		if(DTIMP_NO.getSelection()) {
			updatedValueMap.put(DTIMP, BigDecimal.ZERO);
			updatedValueMap.put(RICHDTIMP, BigDecimal.ZERO);
		}
		
		if(DTIMP_SI.getSelection()) {
			// The date is formatted as yyyyMMdd and read as a number, giving the eight-digit form
			// stored in DTIMP.
			updatedValueMap.put(DTIMP, new BigDecimal(iso8DateFormat.format(commitmentDate.getValue())));
			updatedValueMap.put(RICHDTIMP, BigDecimal.ZERO);
		}
		
		if(RICH_DTIMP.getSelection()) {
			updatedValueMap.put(DTIMP, BigDecimal.ZERO);
			updatedValueMap.put(RICHDTIMP, BigDecimal.ONE);
		}
				
		// IMPPRE
		TypeTrasmissionAbfis p = TypeTrasmissionAbfis.fromString(transmissionTypeCombo.getItem(transmissionTypeCombo.getSelectionIndex()));
		// ZERO, ONE and TWO store 0, 1 and 2; any other constant leaves IMPPRE unchanged.
		switch(p) {
		case ZERO:
			updatedValueMap.put(IMPPRE, BigDecimal.ZERO);
			break;
		case ONE:
			updatedValueMap.put(IMPPRE, BigDecimal.ONE);
			break;
		case TWO:
			updatedValueMap.put(IMPPRE, new BigDecimal(2));
			break;
		default:
			break;
		}
		
		if(signatureForce.getSelection()) {
			updatedValueMap.put(FORFIR, BigDecimal.ONE);
		} else {
			updatedValueMap.put(FORFIR, BigDecimal.ZERO);
		}
	}
	
	/**
	 * The jOOQ DB2 factory renders the SQL only; statements are executed through StatementFactory.
	 */
	protected Select<Record> buildReadQuery() {
		final Table<Record> companyData = table(SqlLibrary.getInstance().getFileLibraryName("CGLQS00F"));
		return f.select(field(CFINTE), field(DTIMP), field(IMPPRE), field(FORFIR), field(RICHDTIMP))
								  .from(companyData);
	}

	/**
	 * Compares only keys present in both maps and stops at the first difference. BigDecimal.equals
	 * also compares scale, so 1 and 1.0 count as different. With no stored row only IMPPRE is
	 * compared.
	 */
	@Override
	public boolean isDirty() {
		boolean isDirty = false;
		if(originalValueMap == null) {
			return false;
		}
		
		for(final Map.Entry<String, Object> dataValue : originalValueMap.entrySet()) {
			final String key  = dataValue.getKey();

			if(updatedValueMap != null && updatedValueMap.containsKey(key)) {
				if(!dataValue.getValue().equals(updatedValueMap.get(key))) {
					// Interrompo alla prima differenza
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

	@Override
	public boolean isSaveOnCloseNeeded() {
		return false;
	}
	
	/**
	 * Se non esiste un record nella tabella CGLQS00F, ne crea uno copiando
	 * i dati dalla vista ABFIS15V
	 */
	private void ifRecordNotPresentWrite() {
		// Errors from the presence check are logged and swallowed, so loadData still runs
		// afterwards.
		try {
			if(!checkIfRecordPresent()) {
				// Copies every ABFIS15V row with a non-blank CFITF1. RICHDTIMP becomes 1 when the
				// copied date is 0 and 0 otherwise, matching the "request date" state loadData
				// shows for a zero date.
				String insertCGLQS = "INSERT INTO " +SqlLibrary.getInstance().getFileLibraryName("CGLQS00F")
									+"(CFINTE, DTIMP, IMPPRE, FORFIR, RICHDTIMP) "
									+"SELECT CFITF1, CAST(DTPRF1 AS NUMERIC(8, 0)), CAST(ITTCF1 AS NUMERIC(1, 0)), CAST(FIINF1 AS NUMERIC(1, 0)), "
									+" CASE WHEN CAST(DTPRF1 AS NUMERIC(8, 0)) = 0 THEN 1 ELSE 0 END FROM " +SqlLibrary.getInstance().getFileLibraryName("ABFIS15V")
									+" WHERE CFITF1 <> ''";
				try (PreparedStatement ps = StatementFactory.newPreparedStatement(insertCGLQS)) {
					ps.execute();
				} catch (SQLException e) {
					log.error("Problema in inserimento record nell'anagrafica del soggetto dichiarazione IVA " +e +", causato da " +insertCGLQS);
				}
			}
		} catch (SQLException e) {
			log.error(e.getMessage());
		}
	}
	
	/**
	 * Returns true when COUNT(*) is above zero; an empty result set also yields false.
	 */
	private boolean checkIfRecordPresent() throws SQLException {
		boolean exist = false;
		String existingCheck = "SELECT COUNT(*) FROM " +SqlLibrary.getInstance().getFileLibraryName("CGLQS00F");
		try (PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(existingCheck);
			 ResultSet rs = ps.executeQuery()) {
			if(rs.next()) {
				exist = rs.getInt(1) != 0;
			}
		} catch (SQLException e) {
			throw new SQLException("Problema nel verificare se esiste un record nell'anagrafica del "
									+"soggetto dichiarazione IVA " +e +", causato da " +existingCheck);
		}
		return exist;
	}
	
	/**
	 * Azione per il ricaricamento dei dati dal db
	 */
	private class ReloadAction extends Action {

		/**
		 * The toolbar button re-reads the row and resets the widgets without saving.
		 */
		public ReloadAction() {
			super();
			setText(Messages.ricarica);
			setToolTipText(Messages.ricarica);
			setImageDescriptor(Images.getDescriptor("icons/arrow_refresh.png"));
		}

		@Override
		public void run() {
			try {
				loadData();
			} catch (SQLException e) {
				log.error(e.getMessage());
			}
		}
	}
	
	/**
	 * Azione per il salvataggio dei dati nella tabella del db
	 */
	private class SaveAction extends Action {

		public SaveAction() {
			super();
			setText(Messages.salva);
			setToolTipText(Messages.salva);
			setImageDescriptor(PlatformUI.getWorkbench().getSharedImages()
					.getImageDescriptor(ISharedImages.IMG_ETOOL_SAVE_EDIT));
		}

		/**
		 * videoToDbExchange must run first because isDirty compares against updatedValueMap. After
		 * a save the map is cleared and loadData refreshes originalValueMap and currentSaveType,
		 * so a first INSERT is followed by UPDATEs.
		 */
		@Override
		public void run() {

			// Memorizzo nella map updatedValueMap i valori visualizzati nella parte UI
			videoToDbExchange();
			
			// Controllo se i valori contenuti nelle map originalValueMap e updatedValueMap sono uguali
			// Se sono diversi, effettuo il salvataggio
			if (!isDirty()) {
				return;
			}

			// Controllo se i dati inseriti sono validi.
			// Se sono validi salvo, altrimenti mostro un messaggio e non faccio il salvataggio
			if(checkData()) {
				doSave(null);
				//Dopo il salvataggio pulisco updatedValueMap e ricarico i dati
				updatedValueMap.clear();
				try {
					loadData();
				} catch (SQLException e) {
					log.error(e.getMessage());
				}
			}
		}
	}
		
}
