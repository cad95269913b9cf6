/*
 * Collects an analysis date and name, checks them, and inserts one new row into the CRDIA table.
 * On OK, okPressed runs checkPreSave, which calls exsisAnlysis; that query rejects a date already
 * in the table and also sets progId. insertDetail then writes progId as PROGRIGA, so it must only
 * run after a successful exsisAnlysis. The date field starts on the last day of the current month,
 * and after each focus loss it moves to the last day of the month typed.
 */
package it.smi.adex.views.enterprisecrisis;

import it.smi.adex.Images;
import it.smi.adex.Messages;
import it.smi.adex.utils.UIUtils;
import it.smi.palmax.connection.ConnectionFactory;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;
import it.smi.palmax.widgets.basic.DateChooserCombo;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.nebula.widgets.formattedtext.DateFormatter;
import org.eclipse.nebula.widgets.formattedtext.FormattedText;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class EnterpriseCrisisAnalysisNewDialog extends Dialog {
	
	private FormToolkit formToolkit;
	private static final Logger log = Logger.getLogger(EnterpriseCrisisAnalysisNewDialog.class);
	
	/**
	 * Shared by every instance of the dialog. It turns the chosen Date into a yyyyMMdd edit
	 * string, which is parsed as a BigDecimal both when checking DATAANL and when inserting it.
	 */
	static DateFormatter isoDateFormatter = new DateFormatter("yyyyMMdd",ConnectionFactory.getInstance().getCurrentISeriesConnection().getProfile().getLocale());

	private static final String CRDIA = SqlLibrary.getInstance().getFileLibraryName("CRDIA00F");
	
	private DateChooserCombo dateAnalysis;
	private FormattedText nameAnalysis;
	/**
	 * Stays null until exsisAnlysis runs. exsisAnlysis resets it to null and then sets it before
	 * returning, so insertDetail sees the value from the most recent check.
	 */
	private BigDecimal progId = null;
	
	public EnterpriseCrisisAnalysisNewDialog(Shell parentShell) {
		super(parentShell);
		formToolkit = new FormToolkit(Display.getDefault());
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}
	
	@Override
	protected Point getInitialSize() {
		return new Point(1000, 250);
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		container.addDisposeListener(e -> formToolkit.dispose());
		formToolkit.adapt(container);
		container.setLayout(new GridLayout(1, true)); 
		getShell().setText(Messages.crisidimpresa);
		
		formToolkit.createLabel(container, Messages.dataanalisi);
		dateAnalysis = new DateChooserCombo(container, 34816,Locale.ITALIAN){
			protected Image getImage() {
				return Images.get("icons/calendar.png");
			}
			
			@Override
			public void addSelectionListener(SelectionListener listener) {
				super.addSelectionListener(listener);
			}
		};
		DateFormatter dateFormatterAD = new DateFormatter(ConnectionFactory.getInstance().getCurrentISeriesConnection().getProfile().getDateFormat(), ConnectionFactory.getInstance().getCurrentISeriesConnection().getProfile().getLocale());
		dateFormatterAD.set2DigitYearStart(UIUtils.getTwoDigitStartDate());
		dateAnalysis.setFormatter(dateFormatterAD);
		// default to the last day of the current month
		int day = YearMonth.of(LocalDate.now().getYear(),LocalDate.now().getMonth()).lengthOfMonth();
		// GregorianCalendar months are zero-based, which is why one is subtracted from the 1-based
		// month value.
		Calendar date = new GregorianCalendar(LocalDate.now().getYear(),LocalDate.now().getMonth().getValue()-1, day);
		dateAnalysis.setValue(date.getTime());
		
		dateAnalysis.addFocusListener(new FocusListener() {
			public void focusLost(FocusEvent e) {
				if(dateAnalysis.getValue() == null){
					int day = YearMonth.of(LocalDate.now().getYear(),LocalDate.now().getMonth()).lengthOfMonth();
					Calendar date = new GregorianCalendar(LocalDate.now().getYear(),LocalDate.now().getMonth().getValue()-1, day);
					dateAnalysis.setValue(date.getTime());
				}else{
					// Reads the year from characters 6-9 and the month from characters 3-4 of the
					// displayed text, so it expects a dd?MM?yyyy layout from the profile date
					// format. For example, month 02 of a leap year gives day 29, so any day typed
					// in that month becomes its last day.
					int day = 0 + YearMonth.of(Integer.parseInt(dateAnalysis.getText().substring(6, 10)),Integer.parseInt(dateAnalysis.getText().substring(3,5))).lengthOfMonth();
					Calendar date = new GregorianCalendar(Integer.parseInt(dateAnalysis.getText().substring(6, 10)), Integer.parseInt(dateAnalysis.getText().substring(3,5))-1,day);
					dateAnalysis.setValue(null);
					dateAnalysis.setValue(date.getTime());
				}
			}
			public void focusGained(FocusEvent e) {}
		});
		
		formToolkit.createLabel(container, Messages.nomeanalisi);
		nameAnalysis = new FormattedText(formToolkit.createText(container, "", SWT.BORDER));
		// This limit matches the 500-character check in checkPreSave.
		nameAnalysis.getControl().setTextLimit(500);
		nameAnalysis.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		return container;
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, OK, Messages.ok, true);
		createButton(parent, CANCEL, Messages.annulla, false);
	}
	
	/**
	 * The checks run in order: date present, name present, name length, then the database check.
	 * The first failure shows its own message and returns false.
	 */
	public boolean checkPreSave() {
		
		if(dateAnalysis.getValue() == null || dateAnalysis.getValue().equals("")){
			MessageDialog.openError(getShell(), Messages.crisidimpresa, Messages.msgdataanalisierrata);
			return false;
		}
		if(nameAnalysis.getValue() == null || nameAnalysis.getValue().equals("")){
			MessageDialog.openError(getShell(), Messages.crisidimpresa, Messages.msgnomeanalisimancante);
			return false;
		}
		if(nameAnalysis.getValue().toString().length() > 500){
			MessageDialog.openError(getShell(), Messages.crisidimpresa, Messages.msgnomeanalisierrato);
			return false;
		}
		
		// Also fills progId. A failing query blocks the save and is logged and shown.
		try {
			// True means no row has the same date. In that case progId has already been set for
			// insertDetail.
			if(exsisAnlysis()){	
				return true;
			}else{
				MessageDialog.openError(getShell(), Messages.crisidimpresa, Messages.msganalisigiapresente);
				return false;
			}
		} catch (Exception e) {
			log.error(e.getMessage());
			MessageDialog.openError(getShell(), Messages.crisidimpresa, e.getMessage());
			return false;
		}
		
	}
	
	@Override
	protected void okPressed() {
		// Validation must come first because it is what fills progId.
		if(!checkPreSave()) return;
		// The progress dialog is only shown while the insert runs. It is closed on both the
		// failure path and the success path.
		ProgressMonitorDialog monitor = new ProgressMonitorDialog(getShell());
		monitor.open();
		
		try {
			// An insert failure is logged and shown, and the dialog stays open.
			insertDetail();
		} catch (SQLException e) {
			log.error(new StringBuilder().append("Errore in inserimento nuova analisi ").append(e.getMessage()).toString());
			monitor.close();
			MessageDialog.openError(getShell(), Messages.crisidimpresa, e.getMessage());
			return;
		}
		monitor.close();
		
		// Only reached after a successful insert, so the dialog closes with OK only once the row
		// exists.
		super.okPressed();
	}
	
	private void insertDetail() throws SQLException {
		String insertAnlysis = "INSERT INTO " + CRDIA + " (PROGRIGA, DATAANL, NOMEANL,STATOANL) VALUES (?, ?, ?, ?)";
		// Formats the selected date into the shared formatter so that DATAANL is stored as a
		// yyyyMMdd number.
		isoDateFormatter.setValue(dateAnalysis.getValue());
		
		try (PreparedStatement ps = StatementFactory.newPreparedStatement(insertAnlysis) ) {
			int i = 0;
			ps.setBigDecimal(++i, progId);
			ps.setBigDecimal(++i, new BigDecimal(isoDateFormatter.getEditString()));
			
			ps.setString(++i, nameAnalysis.getValue().toString());
			ps.setString(++i, "RZ");
			ps.executeUpdate();
		}
		catch(SQLException e) {
			// The new message carries both the driver error and the statement text, and okPressed
			// shows it to the user.
			throw new SQLException("Errore in inserimento record nuova analisi : " + e +", causata da " + insertAnlysis);
		}
	}
	
	/**
	 * Computes the next progressive id and returns false if an analysis with
	 * the selected date already exists.
	 */
	private boolean exsisAnlysis() throws Exception {
		// Rows are sorted by PROGRIGA descending, so the first row read holds the highest id.
		String select = "SELECT PROGRIGA, DATAANL FROM "+ CRDIA + " ORDER BY  PROGRIGA DESC";
		isoDateFormatter.setValue(dateAnalysis.getValue());
		BigDecimal dateInsert = new BigDecimal(isoDateFormatter.getEditString());
		progId = null;
		try (PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(select) ) {
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					// On the first row, progId becomes the highest PROGRIGA plus one; for example,
					// 41 gives 42. Later rows change it only if that sum came out zero.
					if(progId == null || progId.compareTo(BigDecimal.ZERO) == 0) progId = rs.getBigDecimal("PROGRIGA").add(BigDecimal.ONE);
					// Every row's DATAANL is compared with the chosen date. A match returns false
					// immediately.
					if(dateInsert.compareTo(rs.getBigDecimal("DATAANL")) == 0){
						return false;
					}
				}
			}
		}
		catch(Exception e) {
			throw new Exception("Errore in reperimento stato estrazione sql: " + e +", causato da " + select);
		}
		// When the table is empty, or no row produced a non-zero id, numbering starts at 1.
		if(progId == null || progId.compareTo(BigDecimal.ZERO) == 0) progId = BigDecimal.ONE;
		return true;
	}

}
