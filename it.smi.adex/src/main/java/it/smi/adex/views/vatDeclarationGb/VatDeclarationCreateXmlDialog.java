/*
 * Collects a year and either a month range or a quarter, checks that the matching extractions are
 * confirmed, and generates VAT declaration XML through CreateXmlGb. declaratonMonth reads the
 * period code ("M" or "T") once from SMTAB00F and caches it, and createDialogArea uses it to
 * choose which widgets to build. okPressed runs checkPrecreateXml, which calls getMonth to fill
 * monthFromBD/monthToBD and then stateExtract. After the user confirms, it calls progExtract and
 * createXml once per month ("M") or once per quarter ("T"), passing yyyyMMdd date strings.
 */
package it.smi.adex.views.vatDeclarationGb;

import it.smi.adex.Messages;
import it.smi.adex.enums.ExtractStateGbType;
import it.smi.adex.enums.PeriodGbType;
import it.smi.adex.vatdeclarationgb.xml.CreateXmlGb;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.YearMonth;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Optional;

import org.apache.log4j.Logger;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.nebula.widgets.formattedtext.FormattedText;
import org.eclipse.nebula.widgets.formattedtext.NumberFormatter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class VatDeclarationCreateXmlDialog extends TrayDialog{

	/**
	 * Owned by the dialog and disposed by the dispose listener added to the dialog area container.
	 */
	private FormToolkit formToolkit = new FormToolkit(Display.getDefault());
	private FormattedText year = null;
	private FormattedText monthFrom = null;
	private FormattedText monthTo = null;
	private Combo comboTrimestre;
	private Label labelComboTrimestre;
	/**
	 * These hold zero until getMonth runs, and getMonth sets them to null when a month field is
	 * empty; every validation and query reads them after that call.
	 */
	private BigDecimal monthFromBD = BigDecimal.ZERO;
	private BigDecimal monthToBD = BigDecimal.ZERO;
	private BigDecimal yearBD = BigDecimal.ZERO;
	private static final Logger log = Logger.getLogger(VatDeclarationCreateXmlDialog.class);
	private String[] valComboTrimestre;
	private Button trimestrale;
	/**
	 * Cached period code from declaratonMonth; while it holds an empty string, the table is
	 * queried again on the next call.
	 */
	private String periodoGalileo = "";

	public VatDeclarationCreateXmlDialog(Shell parentShell) {
		super(parentShell);
		// Adds SWT.RESIZE so the user can resize the dialog beyond the fixed initial size.
		setShellStyle(getShellStyle() | SWT.RESIZE);		
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		container.addDisposeListener(e -> formToolkit.dispose());
		formToolkit.adapt(container);
		// Two equal columns, so each label sits beside its input control.
		container.setLayout(new GridLayout(2,true));
		getShell().setText(Messages.gbparametricreazionexml);

		//mensile
		if(declaratonMonth().trim().equals("M")) {
		Label labelYear = formToolkit.createLabel(container, Messages.gbanno + ": ");
		labelYear.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		year = new FormattedText(formToolkit.createText(container, "", SWT.BORDER));
		year.setFormatter(new NumberFormatter("###0"));
		year.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		year.setValue(Calendar.getInstance().get(Calendar.YEAR));
		
		Label labelMonthFrom = formToolkit.createLabel(container, Messages.gbdamese + ":");
		labelMonthFrom.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		monthFrom = new FormattedText(formToolkit.createText(container, "", SWT.BORDER));
		monthFrom.setFormatter(new NumberFormatter("#0"));
		monthFrom.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		// Calendar.MONTH is zero-based, so the default is the previous month's number: in March it
		// yields 2 (February). In January it yields 0, which is replaced by 1.
		monthFrom.setValue(Calendar.getInstance().get(Calendar.MONTH));
		if(monthFrom.getValue().toString().equals("0")) {
			monthFrom.setValue(1);
		}
		Label labelMonthToo = formToolkit.createLabel(container, Messages.gbamese + ":");
		labelMonthToo.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		monthTo = new FormattedText(formToolkit.createText(container, "", SWT.BORDER));
		monthTo.setFormatter(new NumberFormatter("#0"));
		monthTo.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		monthTo.setValue(Calendar.getInstance().get(Calendar.MONTH));
		if(monthTo.getValue().toString().equals("0")) {
			monthTo.setValue(1);
		}	
		
		//Gestione parametri trimestrale
		labelComboTrimestre = formToolkit.createLabel(container, Messages.gbtrimestre);
		labelComboTrimestre.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		// Unchecked by default, so getMonth reads the two month fields until the user ticks it.
		trimestrale = formToolkit.createButton(container, "", SWT.CHECK);
		formToolkit.adapt(trimestrale, true, true);
		trimestrale.setSelection(false);
		//Combo
		comboTrimestre = new Combo(container, SWT.READ_ONLY);		
		comboTrimestre.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));
		comboTrimestre.setEnabled(false);
			
		//popolo combo da enum 
		valComboTrimestre = Arrays.stream(PeriodGbType.values()).map(PeriodGbType::getDescription).toArray(String[]::new);
   	    comboTrimestre.setItems(valComboTrimestre);   	    
   	    comboTrimestre.select(0);
   	    
   	    //Gestione abilitazione parametri
		trimestrale.addSelectionListener(new SelectionListener() {			
			@Override
			public void widgetSelected(SelectionEvent e) {
				comboTrimestre.setEnabled(trimestrale.getSelection());
				monthFrom.getControl().setEnabled(!trimestrale.getSelection());
				monthTo.getControl().setEnabled(!trimestrale.getSelection());
				monthFrom.setValue(1);
				monthTo.setValue(1);
				comboTrimestre.select(0);				
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
		}
		//trimestrale
		if(declaratonMonth().trim().equals("T")) {				
			Label labelYear = formToolkit.createLabel(container, Messages.gbanno + ": ");
			labelYear.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
			year = new FormattedText(formToolkit.createText(container, "", SWT.BORDER));
			year.setFormatter(new NumberFormatter("###0"));
			year.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
			year.setValue(Calendar.getInstance().get(Calendar.YEAR));	
			
			//Gestione parametri trimestrale
			labelComboTrimestre = formToolkit.createLabel(container, Messages.gbtrimestre);
			labelComboTrimestre.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));			
			//Combo
			comboTrimestre = new Combo(container, SWT.READ_ONLY);			
			comboTrimestre.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));	
				
			//popolo combo da enum
			valComboTrimestre = Arrays.stream(PeriodGbType.values()).map(PeriodGbType::getDescription).toArray(String[]::new);
	   	    comboTrimestre.setItems(valComboTrimestre);
	   	    comboTrimestre.select(0);	
	   	    
	   	   // A hidden checkbox that is always selected, so getMonth and the null check in
	   	   // okPressed behave as in quarter mode.
	   	   trimestrale = formToolkit.createButton(container, "", SWT.CHECK);
	   	   formToolkit.adapt(trimestrale, true, true);
	   	   trimestrale.setVisible(false);
	   	   trimestrale.setSelection(true);
	   	   
			
		}	

		return container;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, Messages.ok, true);
		createButton(parent, IDialogConstants.CANCEL_ID, Messages.annulla, false);
	}

	private boolean checkPrecreateXml() {
		// Must come first, because every later month check reads monthFromBD/monthToBD, which only
		// getMonth sets.
		getMonth();
		MessageBox mb = new MessageBox(Display.getCurrent().getActiveShell(), SWT.ICON_ERROR);
		mb.setText(Messages.errore);
		if(year.getValue() == null) {
			mb.setMessage(Messages.gbannomancante);
			mb.open();
			return false;
		}
		String anno = year.getValue().toString();
		// The year formatter has no grouping, so 2024 passes while 202 or 20245 fail.
		if(anno.length() != 4) {
			mb.setMessage(Messages.gbannoerrato);
			mb.open();
			return false;
		}
		
		// Empty or zero months are rejected only in monthly mode; in quarter mode getMonth always
		// assigns months between 1 and 12.
		if((monthToBD == null || monthFromBD == null || monthToBD.compareTo(BigDecimal.ZERO) == 0 || monthFromBD.compareTo(BigDecimal.ZERO) == 0) && declaratonMonth().equals("M")) {
			mb.setMessage(Messages.gbmesemancante);
			mb.open();
			return false;
		}
		if(monthToBD.compareTo(new BigDecimal(12)) > 0 || monthFromBD.compareTo(new BigDecimal(12)) > 0) {
			mb.setMessage(Messages.gbmeseerrato);
			mb.open();
			return false;
		}
		// Rejects an inverted range such as from 5 to 3.
		if(monthFromBD.compareTo(monthToBD) > 0) {
			mb.setMessage(Messages.gbmesinoncoerenti);
			mb.open();
			return false;
		}
		// stateExtract shows its own message and returns true when generation must be blocked.
		if(stateExtract()) {
			return false;
		}
		return true;
	}

	@Override
	protected void okPressed() {
		// trimestrale is null when the period code is neither "M" nor "T"; in that case OK neither
		// generates anything nor closes the dialog.
		if(trimestrale != null && checkPrecreateXml()) {
			boolean msgconfinvio = MessageDialog.openQuestion(Display.getCurrent().getActiveShell(), Messages.gbparametricreazionexml,
	        		  Messages.gbmsgconfermainvio);
			if(!msgconfinvio) {
				return;
			}
			ProgressMonitorDialog monitor = new ProgressMonitorDialog(getShell());
			monitor.open();
			String dateFromExtraxt = "";
			String dateToExtraxt = "";
			BigDecimal progid = BigDecimal.ZERO;
			boolean foundrecord = true;			
			
			switch(declaratonMonth()) {
			case "M" :						
				yearBD = new BigDecimal(year.getValue().toString());
				// Generates one XML per month, each with its own progid. For example, 2024 from
				// month 2 to 4 produces 20240201–20240229, 20240301–20240331 and
				// 20240401–20240430.
				for(int month = monthFromBD.intValue(); month <= monthToBD.intValue(); month++) {
					try {
						dateFromExtraxt = yearBD.toString().concat(monthString(BigDecimal.valueOf(month))).concat("01");
						// YearMonth handles leap years, giving 29 for February 2024 and 28 for
						// February 2023.
						int dayOfMonth = YearMonth.of(yearBD.intValue(), month).lengthOfMonth(); //recupero ultimo giorno mese 
						dateToExtraxt = yearBD.toString().concat(monthString(BigDecimal.valueOf(month))).concat(String.valueOf(dayOfMonth));
						progid = progExtract(BigDecimal.valueOf(month), BigDecimal.valueOf(month));
						if(progid.compareTo(BigDecimal.ZERO) != 0) { 
							CreateXmlGb.createXml(dateFromExtraxt, dateToExtraxt, progid);
						}else {
							// A missing confirmed extraction for one month does not stop the loop;
							// a single message is shown after all months are processed.
							foundrecord = false;
						}
					}catch(Exception e) {
						// Exceptions are caught per month, so later months are still attempted.
						log.error("Errore in chiamata creazione xml mensile per mese: " + month + ", causata da: " + e.getMessage());
						MessageDialog.openError(getShell(), Messages.gbparametricreazionexml,Messages.gberrorecreazionexml);
					}
				}
				if(!foundrecord) {
					MessageDialog.openError(getShell(), Messages.gbparametricreazionexml,Messages.gbmsgrecordnotfound);
				}
				
				break;
			case "T" :
				yearBD = new BigDecimal(year.getValue().toString());
				try {
					// A quarter produces a single XML covering three months; for example, T2 of
					// 2024 gives 20240401 to 20240630.
					dateFromExtraxt = yearBD.toString().concat(monthString(monthFromBD).concat("01"));
					int dayOfMonth = YearMonth.of(yearBD.intValue(), monthToBD.intValue()).lengthOfMonth(); //recupero ultimo giorno mese 
					dateToExtraxt = yearBD.toString().concat(monthString(monthToBD).concat(String.valueOf(dayOfMonth)));	
					progid = progExtract(monthFromBD,monthToBD);					
					if(progid.compareTo(BigDecimal.ZERO) != 0) {
						CreateXmlGb.createXml(dateFromExtraxt, dateToExtraxt, progid);
					}else {
						MessageDialog.openError(getShell(), Messages.gbparametricreazionexml,Messages.gbmsgrecordnotfound);
					}
				}catch(Exception e) {
					log.error("Errore in chiamata creazione xml trimestrale da mese: " + monthFromBD + " a mese: " + monthToBD + ", causata da: " + e.getMessage());
					MessageDialog.openError(getShell(), Messages.gbparametricreazionexml,Messages.gberrorecreazionexml);
				}
				break;
			}		
			// Reached after all generation attempts, including failed or not-found ones, so the
			// dialog then closes.
			super.okPressed();
		}
	}

	//porto a 2 cifre numero di mese se minore di 10
	private String monthString(BigDecimal month) {
		if(month.compareTo(BigDecimal.TEN) < 0) {
			return "0".concat(String.valueOf(month));
		}
		return String.valueOf(month);
	}
	
	@Override
	protected Point getInitialSize() {
		return new Point(425, 300);
	}

	public String getYear() {
		// Returns the raw field value as text, without the validation done in checkPrecreateXml.
		return year.getValue().toString();
	}

	public String getMonthFrom() {
		return monthFrom.getValue().toString();
	}

	public String getMonthTo() {
		return monthTo.getValue().toString();
	}
	
	private void getMonth() {
		
		// Quarter selection overrides the month fields with fixed ranges: T1 is 1–3, T2 is 4–6, T3
		// is 7–9 and T4 is 10–12.
		if(trimestrale.getSelection()) {
			switch(PeriodGbType.fromName(comboTrimestre.getText())) {
				case T1 : 
					monthFromBD = BigDecimal.ONE;
					monthToBD = new BigDecimal(3);
					break;
				case T2 : 
					monthFromBD = new BigDecimal(4);
					monthToBD = new BigDecimal(6);
					break;
				case T3 : 
					monthFromBD = new BigDecimal(7);
					monthToBD = new BigDecimal(9);
					break;
				case T4 : 
					monthFromBD = new BigDecimal(10);
					monthToBD = new BigDecimal(12);
					break;
		}
		}else {
			// Empty fields become null rather than zero; checkPrecreateXml treats null and zero
			// the same way in monthly mode.
			monthFromBD = monthFrom.getValue() == null ? null : new BigDecimal(monthFrom.getValue().toString());
			monthToBD = monthTo.getValue() == null ? null : new BigDecimal(monthTo.getValue().toString());
		}
		
		
		

	}
	
	/**
	 * Reads the single character at position 32 of XDATTB in the row with XTIPTB='01DV' and
	 * XCODTB='D', and returns it trimmed.
	 */
	private String declaratonMonth() {
		if(periodoGalileo.equals("")) {
			StringBuilder selectPeriodo = new StringBuilder(256);
			selectPeriodo.append("SELECT SUBSTR(XDATTB, 32, 1) AS PERIODO FROM ")
				.append(SqlLibrary.getInstance().getFileLibraryName("SMTAB00F"))
				.append(" WHERE XTIPTB='01DV' AND XCODTB='D'");
			try (PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(selectPeriodo.toString());ResultSet rs = ps.executeQuery()) {
				if(rs.next()) {
					// The value is cached only when a row exists and the query succeeds; otherwise
					// the next call runs the query again.
					periodoGalileo = rs.getString("PERIODO");
				}
			} catch (Exception e) {
				log.error("Errore in reperimento periodicità liquidazione tabella DV: " + selectPeriodo.toString() + ", causato da " + e);
				// On failure it returns an empty string, which matches neither "M" nor "T", so no
				// mode-specific code runs.
				return "";
			}
		}
		return periodoGalileo.trim();
	}
	
	/**
	 * For the year and any stored range lying within monthFromBD..monthToBD, the query keeps only
	 * rows with the highest PROGESTR for their exact range. Generation is blocked when there are
	 * no such rows or when any row has a state other than C. A query failure is only logged and
	 * returns false, which does not block.
	 */
	private boolean stateExtract() {
		MessageBox mb = new MessageBox(Display.getCurrent().getActiveShell(), SWT.ICON_ERROR);
		mb.setText(Messages.errore);
		
		StringBuilder select = new StringBuilder(256);
		select.append("SELECT STATO FROM ")
			.append(SqlLibrary.getInstance().getFileLibraryName("CGUKT00F"))
			.append(" AS T1 WHERE ANNO = ? AND DAMESE >= ? AND AMESE <= ? AND  PROGESTR = ")
			.append("(SELECT MAX(PROGESTR) FROM ")
			.append(SqlLibrary.getInstance().getFileLibraryName("CGUKT00F"))
			.append(" AS T2 WHERE T2.ANNO=T1.ANNO AND T2.DAMESE=T1.DAMESE AND T2.AMESE=T1.AMESE)")
			.append("ORDER BY STATO ASC");
		try (PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(select.toString())) {
			ps.setBigDecimal(1, new BigDecimal(year.getValue().toString()));
			ps.setBigDecimal(2, monthFromBD);
			ps.setBigDecimal(3, monthToBD);
			try(ResultSet rs = ps.executeQuery()){
				if(rs.next()) {
					// rs.next() has already consumed the first row to test for emptiness, so the
					// cursor is moved back to let the loop inspect that row.
					rs.beforeFirst();
					while (rs.next()) {
						ExtractStateGbType stateType = ExtractStateGbType.fromValue(rs.getString("STATO"));
						switch (stateType) {
							case C:
								// This continue applies to the while loop, so confirmed rows are
								// skipped and the next row is examined.
								continue;
							case B:
							case A:
							case I:
								mb.setMessage(Messages.gbestrazionenonconfermata);
								mb.open();
								return true;
							default:
								mb.setMessage(Messages.gbestrazionenonconfermata);
								mb.open();
								return true;
						}
					}
				}else {
					mb.setMessage(Messages.gbestrazionenonconfermata);
					mb.open();
					return true;
				}
			}
		}catch (Exception e) {
			log.error("Errore in reperimento stato estrazione sql: " + select.toString() + 
					", da mese: " + monthFromBD + " a mese: " + monthToBD + ", causata da " + e);
		}
		return false;
	}
	
	/**
	 * Looks for an exact match of the range bounds, so a quarter looks up the row stored for 1–3
	 * and not three monthly rows. Only confirmed ('C') rows count, and the highest PROGID is
	 * taken.
	 */
	private BigDecimal progExtract(BigDecimal monthFrom, BigDecimal monthTo) throws SQLException {
		StringBuilder select = new StringBuilder(256);
		select.append("SELECT MAX(PROGID) AS PROGID FROM ")
			.append(SqlLibrary.getInstance().getFileLibraryName("CGUKT00F"))
			.append(" WHERE ANNO = ? AND DAMESE = ? AND AMESE = ? AND STATO='C'");
		try (PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(select.toString())) {
			ps.setBigDecimal(1, new BigDecimal(year.getValue().toString()));
			ps.setBigDecimal(2, monthFrom);
			ps.setBigDecimal(3, monthTo);
			try(ResultSet rs = ps.executeQuery()){
				if(rs.next()) {
					// MAX over no matching rows yields SQL NULL; this is turned into zero, which
					// callers read as no record found.
					return Optional.ofNullable(rs.getBigDecimal("PROGID")).orElse(BigDecimal.ZERO);
				}else {
					return BigDecimal.ZERO;
				}
			}		
		}
	}
	
}
