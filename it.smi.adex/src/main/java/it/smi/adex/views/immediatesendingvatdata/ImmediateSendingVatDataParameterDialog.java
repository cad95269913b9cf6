/*
 * Collects a fiscal year and a range of months, checks them, then runs the VAT data extraction
 * once for each month. Each month goes through four steps in a fixed order: a customised pre-step,
 * the extractor, a customised post-step and a consistency check. Two database lookups on CGETA00F
 * decide whether the range is accepted at all and whether a given month is skipped. A progress
 * dialog stays open for the whole loop. Any exception stops the run and keeps this dialog open.
 */
package it.smi.adex.views.immediatesendingvatdata;

import it.smi.adex.Messages;
import it.smi.adex.utils.TranslateProgressMonitorDialog;
import it.smi.adex.utils.immediateSendingVatData.CheckSendingVatData;
import it.smi.adex.utils.immediateSendingVatData.ImmediateSendingVatDataExtractor;
import it.smi.adex.wrapper.ProgramPersonalizedImmediateSendingVatDataWrapper;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.nebula.widgets.formattedtext.FormattedText;
import org.eclipse.nebula.widgets.formattedtext.NumberFormatter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class ImmediateSendingVatDataParameterDialog extends TrayDialog  {
	
	
	public ImmediateSendingVatDataParameterDialog(final Shell parentShell) {
		super(parentShell);
	}

	/* Members declaration ****************************************************/
	private FormToolkit formToolkit      = new FormToolkit(Display.getDefault());
	private FormattedText year					 			 = null;
	private FormattedText monthFrom				 		 = null;
	private FormattedText monthTo				 			 = null;
	private Button overwriteDataButton						 = null;
	private Button overwriteFatturaButton					 = null;
	/**************************************************************************/
	/* OVERRIDE METHODS *******************************************************/
	/**************************************************************************/

	@Override
	protected Control createDialogArea(final Composite parent) {
		/* Prepare the main container */
		final Composite container = (Composite) super.createDialogArea(parent);
		// The toolkit is disposed together with the container, so its resources are released along
		// with the widgets it adapted.
		container.addDisposeListener(e -> formToolkit.dispose());
		formToolkit.adapt(container);
		// Two equal-width columns: each row holds a label on the left and its input on the right.
		container.setLayout(new GridLayout(2,true));
		
		getShell().setText(Messages.richiestaparametriperestrazione);
		Label labelYear = formToolkit.createLabel(container, Messages.annodesercizio + ":");
		labelYear.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		year = new FormattedText(formToolkit.createText(container, "", SWT.BORDER));
		// Four-digit numeric pattern for the year, which defaults to the current calendar year.
		year.setFormatter(new NumberFormatter("####"));
		year.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		year.setValue(Calendar.getInstance().get(Calendar.YEAR));
	
		Label labelMonthFrom = formToolkit.createLabel(container, Messages.damese + ":");
		labelMonthFrom.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		monthFrom =  new FormattedText(formToolkit.createText(container, "", SWT.BORDER));
		monthFrom.setFormatter(new NumberFormatter("##"));
		monthFrom.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		// Calendar.MONTH counts from 0, so both month fields start at the previous month's number.
		// In March they show 2; in January 0, which is raised to 1.
		int previousMonth = Calendar.getInstance().get(Calendar.MONTH);
		if (previousMonth == 0)
			previousMonth = 1;
		monthFrom.setValue(previousMonth);
		
		Label labelMonthToo = formToolkit.createLabel(container, Messages.amese + ":");
		labelMonthToo.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		monthTo = new FormattedText(formToolkit.createText(container, "", SWT.BORDER));
		monthTo.setFormatter(new NumberFormatter("##"));
		monthTo.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		monthTo.setValue(previousMonth);
		
		final Label labelOwData = formToolkit.createLabel(container, Messages.sovrascrividatimodificatimanualmente + ":");
		labelOwData.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		// Both checkboxes start unchecked. Their states are passed to the extractor as its two
		// overwrite flags for every month.
		overwriteDataButton = formToolkit.createButton(container, "", SWT.CHECK);
		formToolkit.adapt(overwriteDataButton, true, true);
		
		final Label labelOwFattura = formToolkit.createLabel(container, Messages.sovrascrivifatturesospese + ":");
		labelOwFattura.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		overwriteFatturaButton = formToolkit.createButton(container, "", SWT.CHECK);
		formToolkit.adapt(overwriteFatturaButton, true, true);
		
		/* Return the composite element */
		return container;
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#createButtonsForButtonBar(org.eclipse.swt.widgets.Composite)
	 */
	protected void createButtonsForButtonBar(final Composite parent) {
	    // OK is the default button, so Enter triggers okPressed and its validation.
	    createButton(parent, IDialogConstants.OK_ID, Messages.ok, true);
	    createButton(parent, IDialogConstants.CANCEL_ID, Messages.annulla, false);
	}
	
	@Override
	protected void okPressed() {

		// The range check runs before the progress dialog opens, so a rejected range shows only
		// the error box and starts no work.
		if(!isMonthCertificationValid()){
			MessageBox mb=new MessageBox(Display.getCurrent().getActiveShell(),SWT.OK);
			mb.setText(Messages.errore);
			mb.setMessage(Messages.meseerrato + "              ");
				mb.open();
			return ;
		}
		final TranslateProgressMonitorDialog monitor = new TranslateProgressMonitorDialog(this.getShell());
		// The progress dialog opens before the loop and is closed in the finally block on both
		// success and failure.
		monitor.open();
		try{
		
			BigDecimal monthFromBD = new BigDecimal(monthFrom.getValue().toString());
			BigDecimal monthToBD = new BigDecimal(monthTo.getValue().toString());
			
			// The range is inclusive. If the start month is greater than the end month, the loop
			// never runs and the dialog closes without extracting anything.
			for(int i = monthFromBD.intValue(); i<=monthToBD.intValue(); i++){
				// A month for which the lookup returns false is skipped silently, and the loop
				// moves on to the next month.
				if(!isYearCertificationValid(i)){
					continue;
				}
				String monthStr = "";
				// Months are zero-padded to two digits, for example 3 becomes "03" and 11 stays
				// "11". The BigDecimal built from "03" still has the value 3.
				if(i<10){
					monthStr = "0"+String.valueOf(i);
				}else{
					monthStr =  String.valueOf(i);
				}
				
				// Every step for month i finishes before month i+1 starts. All four calls use send
				// type "A0" and progressive 1.
				personalizedProgramPreExtraction(new BigDecimal(year.getValue().toString()), new BigDecimal(monthStr), "A0", new BigDecimal(1));
				ImmediateSendingVatDataExtractor.extract(year.getValue().toString(), monthStr, "A0", new BigDecimal(1), overwriteDataButton.getSelection(), overwriteFatturaButton.getSelection(), false, null);
				personalizedProgramPostExtraction(new BigDecimal(year.getValue().toString()), new BigDecimal(monthStr), "A0", new BigDecimal(1));
			    // The same month is passed as both the start and end of the check, so each check
			    // covers exactly one month.
			    CheckSendingVatData.check(year.getValue().toString(), monthStr, monthStr, "A0", "1", " ", true);
			}
			
		}catch (Exception e){
			// Any exception ends the loop at the failing month, so later months are not processed.
			// The error is shown and the dialog stays open.
			e.printStackTrace();
			MessageBox mb=new MessageBox(Display.getCurrent().getActiveShell(),SWT.OK);
			mb.setText(Messages.errore);
			mb.setMessage(String.valueOf(e.getMessage()));
			mb.open();
			return;
		}finally{
			monitor.close();
		}
		
		// Reached only when every month in the range ran without an exception, which closes the
		// dialog.
		super.okPressed();
	}
	private void personalizedProgramPreExtraction(BigDecimal year, BigDecimal month, String sendType, BigDecimal progressive){
		
		 ProgramPersonalizedImmediateSendingVatDataWrapper pgmPreExtraction = new ProgramPersonalizedImmediateSendingVatDataWrapper();
		 // The "PR" code marks the call made before extraction; the post-step below uses "PO" with
		 // the same arguments.
		 pgmPreExtraction.invoke("PR", year, month, sendType, progressive);
			
	}
	
	private void personalizedProgramPostExtraction(BigDecimal year, BigDecimal month, String sendType, BigDecimal progressive){
		
		 ProgramPersonalizedImmediateSendingVatDataWrapper pgmPostExtraction = new ProgramPersonalizedImmediateSendingVatDataWrapper();
		 pgmPostExtraction.invoke("PO", year, month, sendType, progressive);
			
	}

	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.window.Window#getInitialSize()
	 */
	@Override
	protected Point getInitialSize() {
		return new Point(675,270);
	}
	/**
	 * These getters read the widgets directly and convert their values to strings.
	 */
	public String getYear(){
		return year.getValue().toString();
	}
	public String getMonthFrom(){
		return monthFrom.getValue().toString();
	}public String getMonthTo(){
		return monthTo.getValue().toString();
	}
	public boolean overwriteData(){
		return overwriteDataButton.getSelection();
	}
	public boolean overwriteFattura(){
		return overwriteFatturaButton.getSelection();
	}
	
	/**
	 * Returns false only when CGETA00F has a row for this year and month, with an empty VAT type,
	 * state "C" and progressive "1", and getBoolean on its first column is true. That false value
	 * makes the loop skip the month.
	 */
	private boolean isYearCertificationValid(int month){
		
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try{
			
			StringBuffer sql= new StringBuffer()
			.append(" select * from " + SqlLibrary.getInstance().getFileLibraryName("CGETA00F"))
			.append(" where ANNOAA = ? and TPIVAA = ? and STATAA = ? and MESEAA =? and PROGAA =?");
			ps = StatementFactory.newPreparedStatement(sql.toString());
			ps.setBigDecimal(1, new BigDecimal (this.getYear()));
		    ps.setString(2, "");
		    ps.setString(3, "C");
		    ps.setInt(4, month);
		    ps.setString(5, "1");
		   
		  	rs = ps.executeQuery();
		  	// With no matching row, the month is processed.
		  	if(!rs.next()){
		  		return true;
		  	}
		  	return !rs.getBoolean(1);
		
		}catch (SQLException e){
			// A database error is printed and treated as valid, so the month is still processed.
			e.printStackTrace();
		}finally{
			StatementFactory.close(rs, ps);
		}
		return true;
	}
	private boolean isMonthCertificationValid(){
		PreparedStatement ps = null;
		ResultSet rs = null;
		String sql = "";
		try{
			sql =" select * from " + SqlLibrary.getInstance().getFileLibraryName("CGETA00F")
			+ " where ? < 0 or ? > 13 or ? < 0 or ? > 13";
			ps = StatementFactory.newReadOnlyPreparedStatement(sql);
			ps.setBigDecimal(1, new BigDecimal(monthFrom.getValue().toString()));
			ps.setBigDecimal(2, new BigDecimal(monthFrom.getValue().toString()));
			ps.setBigDecimal(3, new BigDecimal(monthTo.getValue().toString()));
			ps.setBigDecimal(4, new BigDecimal(monthTo.getValue().toString()));
			rs = ps.executeQuery();
			// No row means both months are within bounds, which includes the case of an empty
			// table.
			if(!rs.next()){
				return true;
			}
			return !rs.getBoolean(1);
			
			
		}catch (SQLException e){
			e.printStackTrace();
		}finally{
			StatementFactory.close(rs, ps);
		}
			return true;
		
	}
	
}
