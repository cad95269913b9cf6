/*
 * Shows and edits one record of the CGI15I0F table, with columns INTEII, DTIMII and DSARII, in an
 * Eclipse view built from an XWT layout. dbToVideoExchange reads the first row into the read-only
 * originalValueMap, and loadData pushes those values into the widgets. videoToDbExchange copies
 * the widgets back into updatedValueMap as strings, and isDirty compares the two maps. The Save
 * action runs checkData, videoToDbExchange and persist in that order, then reloads. The date
 * column holds either "0", shown by the NO radio button with the picker disabled, or an
 * eight-digit yyyyMMdd value, shown by the SI button and the date picker.
 */
package it.smi.adex.views.mapping;

import it.smi.adex.Images;
import it.smi.adex.utils.CGI15I0FUtils;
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
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.e4.xwt.XWT;
import org.eclipse.jface.action.Action;
import org.eclipse.nebula.widgets.formattedtext.DateFormatter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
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

public class DeclarationIntentLettersView extends ViewPart implements ISaveablePart2{
	
	/**
	 * Each of these three strings is at once a column name, a map key and an XWT element name, so
	 * renaming one changes the SQL, the maps and the widget lookup together.
	 */
	protected final String INTEII = "INTEII";

	protected final String DTIMII = "DTIMII";
	
	protected final String DSARII = "DSARII";

	/**
	 * DB2-dialect jOOQ factory, used here only to render the read query as SQL text.
	 */
	protected Factory f = new Factory(SQLDialect.DB2);

	/**
	 * Values as last read from the database, all trimmed strings. It stays null until the first
	 * successful read, and isDirty returns false while it is null.
	 */
	private Map<String, Object> originalValueMap;
	
	/**
	 * Filled by videoToDbExchange, which isDirty runs on every call, and cleared after the save.
	 */
	private Map<String, Object> updatedValueMap=new HashMap<String, Object>();

	private Text codeText;


	protected Button DTIMII_NO;
	protected Button DTIMII_SI;
	
	private DateChooserCombo dateText;
	private Text dsarText;
	
	public DeclarationIntentLettersView() {
		super();		
	}


	@Override
	public void createPartControl (Composite parent) {

		parent.setLayout(new FillLayout());
		Control viewCtrl = UIUtils.createWidgetFromXWT (parent, DeclarationIntentLettersView.class);

		// Reload Action
		Action reload = new ReloadAction();
		getViewSite().getActionBars().getToolBarManager().add(reload);

		Action save = new SaveAction();
		getViewSite().getActionBars().getToolBarManager().add(save);
		
		
		
		// The widgets must be looked up before the formatter setup and loadData below use them.
		loadWidgets(viewCtrl);

		// The picker parses dates with the connection profile's date format and locale, and uses
		// the two-digit-year pivot from UIUtils.
		final DateFormatter dateFormatter = new DateFormatter(
				ConnectionFactory.getInstance().getCurrentISeriesConnection().getProfile().getDateFormat(),
				ConnectionFactory.getInstance().getCurrentISeriesConnection().getProfile().getLocale());
		
		dateFormatter.set2DigitYearStart(UIUtils.getTwoDigitStartDate());
		dateText.setFormatter(dateFormatter);
		//If CGI15I0F doesn't exist it creates it
		CGI15I0FUtils.checkCGI15I0F();
		
		loadData();
		
		// The radio buttons only enable or disable the picker; videoToDbExchange derives the
		// stored date value from them later.
		DTIMII_SI.addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				if(DTIMII_SI.getSelection()){
					dateText.setEnabled(true);
				}
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
		
		DTIMII_NO.addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				if(DTIMII_NO.getSelection()){
					dateText.setEnabled(false);
				}
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
		
	}

	/**
	 * Looks up the widgets by XWT name. The element named DTIMII is a placeholder: it is disposed,
	 * a DateChooserCombo is built in the same parent with the placeholder's layout data, and the
	 * parent is laid out again so the new control takes its place. dateText is only created when
	 * the placeholder is found.
	 */
	private void loadWidgets(Control viewControl) {

		codeText = (Text) XWT.findElementByName(viewControl, INTEII);
		
		DTIMII_NO = (Button) XWT.findElementByName(viewControl, "DTIMII_NO");
		DTIMII_SI = (Button) XWT.findElementByName(viewControl, "DTIMII_SI");
		
		Control oldDateTime = (Control) XWT.findElementByName(viewControl, DTIMII);

		if(oldDateTime != null) {
			Composite parent = oldDateTime.getParent();
			Object layoutData = oldDateTime.getLayoutData();

			oldDateTime.dispose();
			dateText = new DateChooserCombo(parent, 34816, Locale.ITALIAN) {
				@Override
				protected Image getImage() {
					return Images.get("icons/calendar.png");
				}
			};

			if (layoutData!=null)
				dateText.setLayoutData(layoutData);
			
			parent.layout(true, true);
		}
		dsarText = (Text) XWT.findElementByName(viewControl, DSARII);
	}
	

	/**
	 * Stops when validation fails. After a successful write it clears updatedValueMap and reloads,
	 * so originalValueMap matches what was saved; after a failed write the widgets keep the user's
	 * edits.
	 */
	private class SaveAction extends Action
	{
		public SaveAction()
		{
			setText("Salva");
			setToolTipText("Salva");
			setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_ETOOL_SAVE_EDIT));
		}

		public void run()
		{
		
			if ((checkData())) {
				videoToDbExchange();
				if (persist()) {
					updatedValueMap.clear();
					loadData();
				}
			}
		}
	}
	private class ReloadAction extends Action
	{
		public ReloadAction()
		{
			setText("Ricarica");
			setToolTipText("Ricarica");
			setImageDescriptor(Images.getDescriptor("icons/arrow_refresh.png"));
		}

		public void run()
		{
			loadData();
		}
	}

	/**
	 * Returns false and leaves the widgets untouched when the table has no row. A DTIMII of "0"
	 * selects NO and disables the picker. Any other value selects SI and sets the picker from the
	 * year, month and day parts that UIUtils.fromObjectDateToBigDecimalDate returns.
	 */
	protected boolean loadData() {
		boolean haveRecord = dbToVideoExchange();
		
		if (!haveRecord)
			return false;
	
		if (originalValueMap.get(INTEII) != null)
			codeText.setText((String) originalValueMap.get(INTEII));
				
		if (originalValueMap.get(DTIMII) != null) {
			String date = String.valueOf(originalValueMap.get(DTIMII));
			Integer[] dtimii = UIUtils.fromObjectDateToBigDecimalDate(originalValueMap.get(DTIMII));
				
			if(date.equals("0")) {
				DTIMII_NO.setEnabled(true);
				DTIMII_SI.setEnabled(true);
				DTIMII_SI.setSelection(false);
				DTIMII_NO.setSelection(true);
				dateText.setEnabled(false);

			} else {
				DTIMII_NO.setEnabled(true);
				DTIMII_SI.setEnabled(true);
				DTIMII_SI.setSelection(true);
				DTIMII_NO.setSelection(false);
				dateText.setEnabled(true);

				Calendar cal = Calendar.getInstance(ConnectionFactory.getInstance().getCurrentISeriesConnection().getProfile().getLocale());
				cal.set(dtimii[0], dtimii[1], dtimii[2]);
				dateText.setValue(cal.getTime());
			}
		} else {
			// A missing date value is shown the same way as "0".
			DTIMII_NO.setEnabled(true);
			DTIMII_SI.setEnabled(true);
			DTIMII_NO.setSelection(true);
			dateText.setEnabled(false);
		}

		if (originalValueMap.get(DSARII) != null)
			dsarText.setText((String) originalValueMap.get(DSARII));
		
		return true;
	}
	
	@Override
	public void setFocus() {
	
	}

	/**
	 * A blank code forces NO, so a record without a code is saved with date "0". A non-blank code
	 * with NO selected is rejected with an error dialog, and the save stops there.
	 */
	private boolean checkData() {

		MessageBox mb = new MessageBox(Display.getCurrent().getActiveShell(), SWT.ICON_ERROR | SWT.OK);
		
		if (codeText.getText().trim().equals(""))
		{
			DTIMII_NO.setSelection(true);
			DTIMII_SI.setSelection(false);
		}
		
	    if ((!codeText.getText().trim().equals("")) && (!DTIMII_SI.getSelection())) {
			mb.setText(getTitle());
			mb.setMessage("Quando il codice fiscale \u00e8 valorizzato la data \u00e8 obbligatoria");
			mb.open();
			return false;
		}
		return true;

	}
	

	/**
	 * Writes nothing and reports success when isDirty finds no change; that call to isDirty also
	 * refreshes updatedValueMap from the widgets. The UPDATE has no WHERE clause, so the three
	 * values are written to every row of CGI15I0F. On SQLException it shows an error dialog and
	 * returns false, and the statement is closed in every case.
	 */
	private boolean persist() {
		if (!isDirty())
			return true;

		PreparedStatement st = null;

		try {
			
			String sql = new StringBuilder("UPDATE ").append(SqlLibrary.getInstance().getFileLibraryName("CGI15I0F")).append(" SET INTEII = ?, DTIMII = ? , DSARII = ?").toString();
			st = StatementFactory.newPreparedStatement(sql);

			st.setString(1, (String)updatedValueMap.get(INTEII));
	
			// DTIMII is stored as a number: "0" or the eight-digit yyyyMMdd string becomes a
			// BigDecimal with the same digits.
			st.setBigDecimal(2, new BigDecimal(String.valueOf(updatedValueMap.get(DTIMII))));
	
			st.setString(3, (String)updatedValueMap.get(DSARII));

			st.execute();
		} catch (SQLException e) {
			MessageBox mb = new MessageBox(Display.getCurrent().getActiveShell(), SWT.OK);
			mb.setText(getTitle());
			mb.setMessage("Errore durante il salvataggio dei dati");
			mb.open();
			e.printStackTrace();
			return false;
		}  finally {
			StatementFactory.close(st);
		}
		return true;
	}

	@Override
	public void doSave(IProgressMonitor monitor) {
		// Unlike the Save action, this path skips checkData and does not reload afterwards.
		persist();
	}

	@Override
	public void doSaveAs() {
	}

	/**
	 * Only keys present in both maps are compared, and both hold strings. The widgets are copied
	 * into updatedValueMap first, so edits not yet saved make the view dirty.
	 */
	@Override
	public boolean isDirty() {

		boolean isDirty = false;

		if (originalValueMap==null) return false;
		videoToDbExchange();

		for( Map.Entry<String,Object> dataValue : originalValueMap.entrySet() ) {
				
			String key = dataValue.getKey();
				
			if ((updatedValueMap!=null) && (updatedValueMap.containsKey(key)))	{

				if (! dataValue.getValue().equals(updatedValueMap.get(key)))
				{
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
		return true;
	}

	@Override
	public int promptToSaveOnClose() {
		// Returns DEFAULT when nothing has changed. Otherwise each dialog button maps to the
		// matching ISaveablePart2 answer.
		if (isDirty()) {
			MessageBox mb = new MessageBox(Display.getCurrent().getActiveShell(), SWT.YES | SWT.NO | SWT.CANCEL);
			mb.setText(getTitle());
			mb.setMessage("Il contenuto \u00e8 stato modificato. Salvare?");

			int res = mb.open();
			switch (res) {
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
	 * Uses only the first row of the query. With no row it returns false and keeps the previous
	 * originalValueMap. Values are trimmed so they compare equal to the trimmed widget text in
	 * isDirty.
	 */
	private boolean dbToVideoExchange() {

		Map<String,Object> tempMap = new HashMap<String, Object>();
		Statement st = null;
		ResultSet rs = null;
		try {
			st = StatementFactory.newReadOnlyStatement();
			rs = st.executeQuery(buildReadQuery().getSQL());
			if (!rs.next()) {
				return false;
			}

			tempMap.put(INTEII, rs.getString(INTEII).trim());
			tempMap.put(DTIMII, rs.getString(DTIMII).trim());
			tempMap.put(DSARII, rs.getString(DSARII).trim());
		
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			StatementFactory.close(rs, st);
		}
		
		originalValueMap = Collections.unmodifiableMap(tempMap);
		
		return true;
	}

	/**
	 * NO selected, or SI with no date picked, both store "0". Otherwise the picked date is
	 * formatted as yyyyMMdd, the form that persist turns into a number.
	 */
	private void videoToDbExchange() {
			updatedValueMap.put(INTEII, codeText.getText().trim());
			
			if(DTIMII_NO.getSelection()){
				updatedValueMap.put(DTIMII, "0");
			} else {
				if(dateText.getValue() != null) {
					Calendar cal = Calendar.getInstance(ConnectionFactory.getInstance().getCurrentISeriesConnection().getProfile().getLocale());
	
					cal.setTime(dateText.getValue());
	
					SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
					updatedValueMap.put(DTIMII, sdf.format(dateText.getValue()));
				} else
					updatedValueMap.put(DTIMII, "0");
			}
			
			updatedValueMap.put(DSARII, dsarText.getText().trim());
			
	}
	
	/**
	 * Selects the three columns from the library-qualified CGI15I0F with no filter or order, so
	 * the database decides which row comes first.
	 */
	protected Select<Record> buildReadQuery() {
		Table<Record> companyData = Factory.table(SqlLibrary.getInstance().getFileLibraryName("CGI15I0F"));

		Select<Record> s = (Select) f.select(new Field[] { Factory.field(INTEII), Factory.field(DTIMII), Factory.field(DSARII) }).
					from(new TableLike[] { companyData });
		return s;
	}
	
}
