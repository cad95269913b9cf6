/*
 * Asks for a year, a month range and two overwrite flags, checks them, then runs the invoice data
 * extraction once for each month in the range. createDialogArea builds the fields and fills in
 * defaults. okPressed runs three checks in order: the year, the month range, and whether the
 * period is later than the archive limit. It then walks the months under a progress dialog, skips
 * any month that isYearCertificationValid rejects, and passes the zero-padded month to
 * InvoicesDataExtractor. The dialog closes with OK only when every extraction succeeds, and the
 * getters read the same widgets afterwards.
 */
package it.smi.adex.views.communicationinvoicedata;

import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.adex.utils.communicationInvoiceData.InvoicesDataExtractor;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;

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
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class CommunicationInvoiceDataParameterDialog extends TrayDialog{
	/**
	 * Created with the field and disposed by the listener attached to the dialog area, so it lives
	 * exactly as long as the built controls.
	 */
	private FormToolkit formToolkit = new FormToolkit(Display.getDefault());
	private FormattedText year = null;
	private FormattedText monthFrom = null;
	private FormattedText monthTo = null;
	private Button overwriteDataButton = null;
	private Button overwriteFatturaButton = null;
	
	private static final Logger log = Logger.getLogger(CommunicationInvoiceDataParameterDialog.class);
	
	public CommunicationInvoiceDataParameterDialog(Shell parentShell) {
		super(parentShell);
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		container.addDisposeListener(e -> formToolkit.dispose());
		formToolkit.adapt(container);
		container.setLayout(new GridLayout(2, true));
		getShell().setText("Richiesta parametri per estrazione");
		
		Label labelYear = this.formToolkit.createLabel(container, "Anno: ");
		labelYear.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		
		this.year = new FormattedText(this.formToolkit.createText(container, "", SWT.BORDER));
		this.year.setFormatter(new NumberFormatter("####"));
		this.year.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		// Defaults to the current calendar year.
		this.year.setValue(Calendar.getInstance().get(Calendar.YEAR));
		
		Label labelMonthFrom = this.formToolkit.createLabel(container, "Da mese:");
		labelMonthFrom.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		
		// proposto il mese precedente (Calendar.MONTH parte da 0); a gennaio si usa 1
		this.monthFrom = new FormattedText(this.formToolkit.createText(container, "", SWT.BORDER));
		this.monthFrom.setFormatter(new NumberFormatter("##"));
		this.monthFrom.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		this.monthFrom.setValue(Calendar.getInstance().get(Calendar.MONTH));
		if (this.monthFrom.getValue().toString().equals("0"))
			this.monthFrom.setValue(1);
		
		Label labelMonthToo = this.formToolkit.createLabel(container, "A mese:");
		labelMonthToo.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		
		this.monthTo = new FormattedText(this.formToolkit.createText(container, "", SWT.BORDER));
		this.monthTo.setFormatter(new NumberFormatter("##"));
		this.monthTo.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		// Uses the same default as the start month, so the proposed range is a single month. For
		// example, when Calendar.MONTH is 4 both fields show 4.
		this.monthTo.setValue(Calendar.getInstance().get(Calendar.MONTH));
		if (this.monthTo.getValue().toString().equals("0"))
			this.monthTo.setValue(1);
		
		Label labelOwData = this.formToolkit.createLabel(container, "Sovrascrivi dati modificati\rmanualmente:");
		labelOwData.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		
		// Plain checkbox with no text; its meaning comes from the label in the grid column to its
		// left, since the layout has two equal columns.
		this.overwriteDataButton = this.formToolkit.createButton(container, "", SWT.CHECK);
		formToolkit.adapt(this.overwriteDataButton, true, true);
		
		Label labelOwFattura = this.formToolkit.createLabel(container, "Sovrascrivi fatture\rsospese:");
		labelOwFattura.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		
		this.overwriteFatturaButton = this.formToolkit.createButton(container, "", SWT.CHECK);
		formToolkit.adapt(this.overwriteFatturaButton, true, true);
		
		return container;
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// OK is the default button, so Enter triggers okPressed and its validation.
		createButton(parent, IDialogConstants.OK_ID,
				"Ok", true);
		createButton(parent, IDialogConstants.CANCEL_ID,
				"Annulla", false);
	}
	
	@Override
	protected void okPressed() {
		// Both an empty field and a value whose text is not exactly four characters are rejected.
		// A value of 999, for example, fails.
		if (this.year.isEmpty() || this.year.getValue().toString().length() != 4){
			MessageBox mb = new MessageBox(Display.getCurrent().getActiveShell(), SWT.ERROR);
			mb.setText("Errore");
			mb.setMessage("Anno errato         ");
			mb.open();
			return;
		}
		else if(!isMonthCertificationValid() ){
			MessageBox mb = new MessageBox(Display.getCurrent().getActiveShell(), SWT.OK);
			mb.setText("Errore");
			mb.setMessage("Mese errato              ");
			mb.open();
			return;
		}
		else if(!isGreaterToArchiviedDate()){
			MessageBox mb = new MessageBox(Display.getCurrent().getActiveShell(), SWT.OK);
			mb.setText("Errore");
			mb.setMessage("Il periodo deve essere superiore al periodo di archiviazione");
			mb.open();
			return;
		}
		
		// The progress dialog is closed in finally and super.okPressed runs only when every
		// extraction succeeds; on error the dialog stays open.
		final ProgressMonitorDialog monitor = new ProgressMonitorDialog(this.getShell());
		// Opened before the loop and closed in the finally block, whether the loop succeeds or
		// throws.
		monitor.open();
		try{
			BigDecimal monthFromBD = new BigDecimal(this.monthFrom.getValue().toString());
			BigDecimal monthToBD = new BigDecimal(this.monthTo.getValue().toString());
			// Validation has already rejected a start month that follows the end month.
			for (int month = monthFromBD.intValue(); month <= monthToBD.intValue(); month++){
				// A month is skipped only when the lookup row says so. When no row exists or the
				// query fails, the month is still extracted.
				if (this.isYearCertificationValid(month)){
					// Pads single-digit months to two characters: month 3 becomes "03", and 11
					// stays "11".
					String monthStr = "";
					if (month < 10)
						monthStr =  "0" + String.valueOf(month);
					else
						monthStr =  String.valueOf(month); 
					
					// The checkbox states are read at call time, so the same flags apply to every
					// month in the range.
					InvoicesDataExtractor.extract(this.year.getValue().toString(), monthStr, "", new BigDecimal(1),
							this.overwriteDataButton.getSelection(),
							this.overwriteFatturaButton.getSelection(), 
							false,
							null);
				}
			}
		}
		catch (Exception e) {
			// in caso di errore l'estrazione si interrompe e il dialog resta aperto
			log.error("errore durante l'estrazione dei dati", e);
			MessageBox mb = new MessageBox(this.getShell(), SWT.ICON_ERROR | SWT.OK);
			mb.setText("Errore");
			mb.setMessage("Errore durante l'estrazione dei dati");
			mb.open();
			return;
		}
		finally {
			monitor.close();
		}
		// Reached only when no exception was thrown. The catch block returns early, which keeps
		// the dialog open.
		super.okPressed();
	}
	 
	
	/**
	 * Controllo che il periodo di estrazione sia superiore al periodo di archiviazione
	 */
	private boolean isGreaterToArchiviedDate(){
		// Builds a YYYYMM number from the year and the smaller of the two months, then requires it
		// to be strictly later than the archive limit.
		BigDecimal monthFromBD = new BigDecimal(this.monthFrom.getValue().toString());
		BigDecimal monthToBD = new BigDecimal(this.monthTo.getValue().toString());
		BigDecimal yearExtract = new BigDecimal(this.year.getValue().toString());
		// Picks the lower month. Because the month check already rejects a start month after the
		// end month, this is always monthFrom.
		BigDecimal monthExtract = monthFromBD.compareTo(monthToBD)<0?monthFromBD:monthToBD;
		String monthExtraction =  monthExtract.toString();
		// Left-pads to two digits so the concatenation stays YYYYMM. For example, "3" becomes
		// "03".
		if (monthExtraction.toString().length()<2){
			monthExtraction =  "00".substring(0, 2-monthExtraction.toString().length())+monthExtraction.toString();
		}
		
		BigDecimal periodExtract = new BigDecimal(yearExtract.toString().concat(monthExtraction));
		// The setting is read as six characters, a two-digit month followed by a four-digit year.
		// Swapping the two parts turns MMYYYY into a comparable YYYYMM number.
		BigDecimal periodArchivied =  new BigDecimal(SettingsUtils.getInstance().getArchDateLimitCommunicationInvoices().substring(2, 6).concat(SettingsUtils.getInstance().getArchDateLimitCommunicationInvoices().substring(0, 2)));
		// An extraction period equal to the archive period is rejected, as is any earlier one.
		if (periodArchivied.compareTo(periodExtract) >=0){
			return false;
		}
		
		return true;
	}
	
	@Override
	protected Point getInitialSize() {
		return new Point(425, 300);
	}
	
	/**
	 * Returns the year field's text. It is also used by isYearCertificationValid to bind the year
	 * parameter.
	 */
	public String getYear() {
		return this.year.getValue().toString();
	}
	

	public String getMonthFrom() {
		return this.monthFrom.getValue().toString();
	}
	
	public String getMonthTo() {
		return this.monthTo.getValue().toString();
	}
	
	/**
	 * Reports the checkbox state that okPressed passes to the extractor as the first overwrite
	 * flag.
	 */
	public boolean overwriteData(){
		return this.overwriteDataButton.getSelection();
	}
	
	public boolean overwriteFattura(){
		return this.overwriteFatturaButton.getSelection();
	}
	
	
	/**
	 * Looks up the CGDTA00F row for the entered year and the given month, with a blank TPIVAA,
	 * STATAA "C" and PROGAA "1". Returns the negation of the first column of the first matching
	 * row.
	 */
	private boolean isYearCertificationValid(int month){
		StringBuffer sql = new StringBuffer();
		// The table name is qualified with its library through SqlLibrary before being placed in
		// the query.
		sql.append(" select * from ").append(SqlLibrary.getInstance().getFileLibraryName("CGDTA00F"));
		sql.append(" where ANNOAA = ? and TPIVAA = ? and STATAA = ? and MESEAA =? and PROGAA =? ");
		
		try(PreparedStatement ps = StatementFactory.newPreparedStatement(sql.toString())){
			ps.setBigDecimal(1, new BigDecimal(getYear()));
			ps.setString(2, "");
			ps.setString(3, "C");
			ps.setInt(4, month);
			ps.setString(5, "1");
			
			try(ResultSet rs = ps.executeQuery()){			
				if (rs.next()) {
					// Only the first matching row is read, and its first column is taken as a
					// boolean.
					return !rs.getBoolean(1);
				}
			} catch(SQLException e) {
				log.error("errore durante il controllo che non si stiano estraendo dati di un anno che ha già una certificazione di stato primo invio e già condermata "+
							e +" causata da " + sql.toString());
			}
		} catch(SQLException e) {
			log.error("errore durante il controllo che non si stiano estraendo dati di un anno che ha già una certificazione di stato primo invio e già condermata "+
						e +" causata da " + sql.toString());
		}
		
		// Reached when no row matches or either SQLException is caught, so the month counts as
		// valid.
		return true;
		
	}
	
	private boolean isMonthCertificationValid(){
		// An empty field is set to 0, which then fails the range check below. The field stays
		// visibly at 0 after the error message.
		if (this.monthFrom.isEmpty())
			this.monthFrom.setValue(0);
		if (this.monthTo.isEmpty())
			this.monthTo.setValue(0);
		// Both months must lie in 1..12, and the start month must not follow the end month.
		if( new BigDecimal(this.monthFrom.getValue().toString().trim()).intValue() < 1 				 || 
			new BigDecimal(this.monthFrom.getValue().toString().trim()).intValue() > 12 			 || 
			new BigDecimal(this.monthTo.getValue().toString().trim()).intValue() < 1 				 || 
			new BigDecimal(this.monthTo.getValue().toString().trim()).intValue() > 12			 ||
			new BigDecimal(this.monthFrom.getValue().toString().trim()).intValue() > new BigDecimal(this.monthTo.getValue().toString().trim()).intValue()){
			
			return false;
		}	
		
		return true;
	}
}
