/*
 * Collects a VAT declaration period from the user and runs the extraction for it. The settlement
 * periodicity is read from the SMTAB00F table and cached, and it decides the form. "M" shows a
 * year and a from/to month range, "T" shows a year and a quarter combo, and any other value shows
 * no input. On OK the input is validated, the months are resolved into monthFromBD and monthToBD,
 * and the CGUKT00F table is checked for an existing extraction in that range. Monthly mode then
 * calls DataExtractorVatDeclarationGb.extract once per month and quarterly mode once for the whole
 * quarter, each with a progressive number one above the highest stored for that exact range.
 */
package it.smi.adex.views.vatDeclarationGb;

import it.smi.adex.Messages;
import it.smi.adex.enums.ExtractStateGbType;
import it.smi.adex.enums.PeriodGbType;
import it.smi.adex.utils.vatDeclaration.DataExtractorVatDeclarationGb;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Optional;

import org.apache.log4j.Logger;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.nebula.widgets.formattedtext.FormattedText;
import org.eclipse.nebula.widgets.formattedtext.NumberFormatter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class VatDeclarationExtractDialog extends TrayDialog {

	/**
	 * Owned by the dialog and disposed by the dispose listener added to the dialog area in
	 * createDialogArea.
	 */
	private FormToolkit 						formToolkit = new FormToolkit(Display.getDefault());

	/**
	 * Created only when the periodicity is M or T; while it is null checkPreExtract returns false,
	 * so OK does nothing.
	 */
	private FormattedText 						year = null;

	/**
	 * monthFrom and monthTo exist only in monthly mode; in quarterly mode the quarter combo takes
	 * their place.
	 */
	private FormattedText						monthFrom = null;
	
	private FormattedText  						monthTo = null;

	private Combo 								comboTrimestre;

	private Label 								labelComboTrimestre;
	
	/**
	 * Set by getMonth just before validation; in monthly mode they become null when a month field
	 * is empty.
	 */
	private BigDecimal							monthFromBD = BigDecimal.ZERO;
	
	private BigDecimal							monthToBD = BigDecimal.ZERO;
	
	private BigDecimal							yearBD = BigDecimal.ZERO;
	
	private static final Logger 				log = Logger.getLogger(VatDeclarationExtractDialog.class);
	
	private String [] 							valComboTrimestre;
	
	/**
	 * Cache for the periodicity code, where empty means not read yet, so an empty or failed lookup
	 * is retried on every call to declaratonMonth.
	 */
	private String								periodoGalileo = "";
	
	public VatDeclarationExtractDialog(Shell parent) {
		super(parent);
		setShellStyle(getShellStyle()|SWT.RESIZE);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		container.addDisposeListener(e -> formToolkit.dispose());
		formToolkit.adapt(container);
		// Two equal columns, so each row is a label followed by its input.
		container.setLayout(new GridLayout(2, true));
		
		getShell().setText(Messages.gbparametriestrazione);

		if(this.declaratonMonth().trim().equals("M")) {
			Label labelYear = formToolkit.createLabel(container, Messages.gbanno + ": ");
			labelYear.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));

			year = new FormattedText(formToolkit.createText(container, "", SWT.BORDER));
			year.setFormatter(new NumberFormatter("###0"));
			year.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
			
			year.setValue(Calendar.getInstance().get(Calendar.YEAR));
			
			//DAL MESE
			Label labelMonthFrom = formToolkit.createLabel(container, Messages.gbdamese + ":");
			labelMonthFrom.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));

			monthFrom = new FormattedText(formToolkit.createText(container, "", SWT.BORDER));
			monthFrom.setFormatter(new NumberFormatter("#0"));
			monthFrom.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
			
			// Calendar.MONTH is zero-based, so this shows the previous month's number, e.g. 4 when
			// run in May; in January it gives 0, which the next check turns into 1.
			monthFrom.setValue(Calendar.getInstance().get(Calendar.MONTH));
			
			if(monthFrom.getValue().toString().equals("0"))
				monthFrom.setValue(1);
			
			//AL MESE
			Label labelMonthToo = formToolkit.createLabel(container, Messages.gbamese + ":");
			labelMonthToo.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));

			monthTo = new FormattedText(formToolkit.createText(container, "", SWT.BORDER));
			monthTo.setFormatter(new NumberFormatter("#0"));
			monthTo.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
			
			monthTo.setValue(Calendar.getInstance().get(Calendar.MONTH));
			
			if(monthTo.getValue().toString().equals("0"))
				monthTo.setValue(1);
				
		}

		if(this.declaratonMonth().trim().equals("T")) {
			Label labelYear = formToolkit.createLabel(container, Messages.gbanno + ": ");
			labelYear.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));

			year = new FormattedText(formToolkit.createText(container, "", SWT.BORDER));
			year.setFormatter(new NumberFormatter("###0"));
			year.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
			
			year.setValue(Calendar.getInstance().get(Calendar.YEAR));
			
			//Trimestri
			labelComboTrimestre = formToolkit.createLabel(container, Messages.gbtrimestre);
			labelComboTrimestre.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));

			comboTrimestre = new Combo(container, SWT.READ_ONLY);
			comboTrimestre.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));
			
			// The combo items are the PeriodGbType descriptions in declaration order and the first
			// is preselected; getMonth maps the chosen text back through PeriodGbType.fromName.
			valComboTrimestre = Arrays.stream(PeriodGbType.values()).map(PeriodGbType::getDescription).toArray(String[]::new);
			
			comboTrimestre.setItems(valComboTrimestre);
			comboTrimestre.select(0);
		}

		return container;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, Messages.ok, true);
		createButton(parent, IDialogConstants.CANCEL_ID, Messages.annulla, false);
	}

	/**
	 * Returns true only when every check passes and no blocking extraction exists; each failure
	 * shows its own error box and returns false. getMonth must run first because the month checks
	 * and stateExtract read monthFromBD and monthToBD.
	 */
	private boolean checkPreExtract(){
		if(year == null) return false;

		this.getMonth();

		MessageBox mb = new MessageBox(Display.getCurrent().getActiveShell(), SWT.ICON_ERROR);
		mb.setText(Messages.errore);
		
		//anno
		if(year.getValue() == null || year.getValue().equals("")) {
			mb.setMessage(Messages.gbannomancante);
			mb.open();
			return false;
		}
		else {
			String anno = year.getValue().toString();
			// The year must have exactly four digits, e.g. 2024 passes while 999 or 20245 is
			// rejected.
			if(anno.length() != 4) {
				mb.setMessage(Messages.gbannoerrato);
				mb.open();
				return false;
			}
		}
		
		//mese
		if((monthToBD == null || monthFromBD == null || monthToBD.compareTo(BigDecimal.ZERO) == 0 || monthFromBD.compareTo(BigDecimal.ZERO) == 0) && this.declaratonMonth().equals("M")) {
			mb.setMessage(Messages.gbmesemancante);
			mb.open();
			return false;
		}
		else {
			// Months above 12 are rejected, and so is a reversed range, e.g. from 5 to 3.
			if(monthToBD.compareTo(new BigDecimal(12)) > 0 || monthFromBD.compareTo(new BigDecimal(12)) > 0) {
				mb.setMessage(Messages.gbmeseerrato);
				mb.open();
				return false;
			}
			else {
				if(monthFromBD.compareTo(monthToBD) > 0) {
					mb.setMessage(Messages.gbmesinoncoerenti);
					mb.open();
					return false;
				}
			}
		}
		
		//check se periodo gia' estratto
		return !this.stateExtract();
	}
	
	@Override
	protected void okPressed() {

		if(!this.checkPreExtract()) return;
		
		// The monitor gets no runnable and is closed after the switch, so it stays visible only
		// while the extraction calls run.
		ProgressMonitorDialog monitor = new ProgressMonitorDialog(getShell());
		monitor.open();
		String dateFromExtraxt = "";
		String dateToExtraxt = "";
		SQLException extractError = null;
		
		switch (this.declaratonMonth()) {
			case "M":
				yearBD = new BigDecimal(year.getValue().toString());
				 
				// One extraction per month, so a range 3 to 5 gives three calls, each with its own
				// progressive number. A failing month is logged and the loop continues; only the
				// last error is kept for the message below.
				for(int mese = monthFromBD.intValue(); mese <= monthToBD.intValue(); mese++) {
					try {
						dateFromExtraxt = yearBD.toString().concat(this.monthString(BigDecimal.valueOf(mese))).concat("01");
						// The end date always uses day 31 whatever the month, e.g. year 2024 and
						// month 2 give 20240201 to 20240231.
						dateToExtraxt = yearBD.toString().concat(this.monthString(BigDecimal.valueOf(mese))).concat("31");
						BigDecimal prgest = this.progExtract(BigDecimal.valueOf(mese), BigDecimal.valueOf(mese));
						
						log.debug("Inizio estrazione per mese: " + mese);
						
						DataExtractorVatDeclarationGb.extract(dateFromExtraxt, dateToExtraxt, yearBD, BigDecimal.valueOf(mese), BigDecimal.valueOf(mese), prgest);

						log.debug("Fine estrazione per mese: " + mese);
					} 
					catch (SQLException e) {
						log.error("Errore in chiamata estrattore mensile per mese: " + mese + ", causata da: " + e);
						extractError = e;
					}            	
				}
				break;
			case "T":
				yearBD = new BigDecimal(year.getValue().toString());
				
				try {
					// A quarter is extracted in one call over its first and last month, e.g. T2 of
					// 2024 gives 20240401 to 20240631.
					dateFromExtraxt = yearBD.toString().concat(this.monthString(monthFromBD).concat("01"));
					dateToExtraxt = yearBD.toString().concat(this.monthString(monthToBD).concat("31"));
					BigDecimal prgest = this.progExtract(monthFromBD, monthToBD);
					
					log.debug("Inizio estrazione da mese: " + monthFromBD + " a mese: " + monthToBD);

					DataExtractorVatDeclarationGb.extract(dateFromExtraxt, dateToExtraxt, yearBD, monthFromBD, monthToBD, prgest);

					log.debug("Fine estrazione da mese: " + monthFromBD + " a mese: " + monthToBD);
				}
				catch (SQLException e){
					log.error("Errore in chiamata estrattore trimestrale da mese: " + monthFromBD + " a mese: " + monthToBD + ", causata da: " + e);
					extractError = e;
				}
				break;
		}
		
		monitor.close();
		// A failed extraction is reported first; the dialog still closes so the list shows what was extracted.
		if(extractError != null) {
			MessageBox mb = new MessageBox(getShell(), SWT.ICON_ERROR);
			mb.setText(Messages.errore);
			mb.setMessage(extractError.toString());
			mb.open();
		}
		super.okPressed();
	}
	
	/**
	 * Pads to two digits: 3 becomes "03", while 10 to 12 are returned unchanged.
	 */
	private String monthString(BigDecimal month) {
		if(month.compareTo(BigDecimal.TEN) < 0)
			return "0".concat(String.valueOf(month));
		
		return String.valueOf(month);
	}

	@Override
	protected Point getInitialSize() {
		return new Point(425, 300);
	}

	/**
	 * These getters read the raw field values, so they need the fields built by createDialogArea;
	 * getMonthFrom and getMonthTo only have fields in monthly mode.
	 */
	public String getYear() {
		return year.getValue().toString();
	}

	public String getMonthFrom() {
		return monthFrom.getValue().toString();
	}

	public String getMonthTo() {
		return monthTo.getValue().toString();
	}
	
	private void getMonth() {
		if(this.declaratonMonth().equals("T")) {
			// A quarter value not listed below leaves monthFromBD and monthToBD as they were.
			switch(PeriodGbType.fromName(comboTrimestre.getText())) {
				case T1:
					monthFromBD = BigDecimal.ONE;
					monthToBD = new BigDecimal(3);
				break;
				case T2:
					monthFromBD = new BigDecimal(4);
					monthToBD = new BigDecimal(6);
				break;
				case T3:
					monthFromBD = new BigDecimal(7);
					monthToBD = new BigDecimal(9);
				break;
				case T4:
					monthFromBD = new BigDecimal(10);
					monthToBD = new BigDecimal(12);
				break;
				
			}
		}
		else {
			// An empty month field gives null, which checkPreExtract reports as a missing month.
			monthFromBD = monthFrom.getValue() == null ? null : new BigDecimal(monthFrom.getValue().toString());
			monthToBD = monthTo.getValue() == null ? null : new BigDecimal(monthTo.getValue().toString());
		}
	}

	
	//recupero se la periodicità di liquidazione
	private String declaratonMonth() {
		if(periodoGalileo.equals("")) {
			// The periodicity is the single character at position 32 of XDATTB in the table record
			// with type 01DV and code D.
			String selectPeriodo = "SELECT SUBSTR(XDATTB, 32, 1) AS PERIODO FROM " + SqlLibrary.getInstance().getFileLibraryName("SMTAB00F") + " WHERE XTIPTB='01DV' AND XCODTB='D'";
			
			try(PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(selectPeriodo); 
					ResultSet rs = ps.executeQuery()) {
				
				if(rs.next()) {
					periodoGalileo = rs.getString("PERIODO");
				}
			}
			catch(Exception e) {
				log.error("Errore in reperimento periodicità liquidazione tabella DV: " + selectPeriodo + ", causato da " + e);
				// Returns empty without caching, so createDialogArea builds no inputs and the next
				// call queries again.
				return "";
			}			
		}
		
		return periodoGalileo.trim();
	}
	
	
	//recupero dello stato dell'estrazione
	private boolean stateExtract() {
		// Returns true, after showing the matching message, when an extraction inside the selected
		// range already has state A, B or C; otherwise returns false.
		MessageBox mb = new MessageBox(Display.getCurrent().getActiveShell(), SWT.ICON_ERROR);
		mb.setText(Messages.errore);
		
		// Matches rows contained in the range (DAMESE >= from and AMESE <= to), so a stored
		// extraction for month 4 alone blocks a monthly range 3 to 5. Only the first row after
		// sorting by STATO ascending is checked.
		String select = "SELECT STATO FROM " 
						+ SqlLibrary.getInstance().getFileLibraryName("CGUKT00F") 
						+ " WHERE ANNO = ?"
						+ " AND DAMESE >= ?" 
						+ " AND AMESE <= ?" 
						+ " ORDER BY STATO ASC";
		

		
		try(PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(select))	{
		
			ps.setBigDecimal(1, new BigDecimal(year.getValue().toString()));
			ps.setBigDecimal(2, monthFromBD);
			ps.setBigDecimal(3, monthToBD);

            try(ResultSet rs = ps.executeQuery())	{
	            if(rs.next()) {
					// Any state other than A, B or C falls through to false and allows the
					// extraction.
					switch(ExtractStateGbType.fromValue(rs.getString("STATO").trim())) {
						case A:
							mb.setMessage(Messages.gbestrazioneanomalia);
							mb.open();
							return true;
						
						case B:
							mb.setMessage(Messages.gbestrazionebianca);
							mb.open();
							return true;
	
						case C:
							mb.setMessage(Messages.gbestrazioneconfermata);
							mb.open();
							return true;
						
						default:
							break;
					}
				}
            }
        }	
		catch(Exception e) {
			log.error("Errore in reperimento stato estrazione sql: " + select + ", da mese: " + monthFromBD + " a mese: " + monthToBD + ", causata da " + e);
			// A query failure counts as blocking, so nothing is extracted when the state cannot be
			// read.
			return true; //ritorno come se fosse confermata? potrebbe crearsi un conflitto
		}
			
		return false;
	}

	/**
	 * Returns the next progressive number for the exact from/to pair as MAX(PROGESTR) plus one.
	 * MAX over no rows yields null, which is mapped to zero, so the first extraction of a range
	 * gets 1; with 1 and 2 stored it returns 3. SQL errors propagate to okPressed, which logs them
	 * and skips that extraction.
	 */
	private BigDecimal progExtract(BigDecimal monthFrom, BigDecimal monthTo) throws SQLException{
		String select = "SELECT MAX(PROGESTR) AS PROGESTR FROM " 
					     + SqlLibrary.getInstance().getFileLibraryName("CGUKT00F") 
					     + " WHERE ANNO = ?"
					     + " AND DAMESE = ?"
					     + " AND AMESE = ?";
		
		try(PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(select))	{
			
			ps.setBigDecimal(1, new BigDecimal(year.getValue().toString()));
			ps.setBigDecimal(2, monthFrom);
			ps.setBigDecimal(3, monthTo);

            try(ResultSet rs = ps.executeQuery())	{
	            if(rs.next()) {
	            	BigDecimal progEstrazione = Optional.ofNullable(rs.getBigDecimal("PROGESTR")).orElse(BigDecimal.ZERO);
		            return progEstrazione.add(BigDecimal.ONE);
	            }
	            else {
	            	return BigDecimal.ONE;
	            }
            }
        }
	}
}
