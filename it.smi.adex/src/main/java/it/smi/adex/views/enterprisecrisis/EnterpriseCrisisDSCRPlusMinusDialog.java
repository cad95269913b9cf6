/*
 * Shows twelve per-period original amounts read from a record and lets the user enter a plus or
 * minus variation for each, with a total row that updates per period. createDialogArea builds the
 * widgets from an XWT layout, looks them up by name, fills the date headers and original amounts,
 * and wires each variation field through setListener to compute its total when focus leaves. On
 * OK, checkPreSave validates the input, then okPressed copies the twelve variations and the note
 * into fields that callers read through getImpo and getNote after the dialog has closed. A nested
 * resize adapter keeps the scrolled content sized to the visible width.
 */
package it.smi.adex.views.enterprisecrisis;

import it.smi.adex.Messages;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.utils.UIUtils;

import java.math.BigDecimal;
import java.util.ArrayList;

import org.eclipse.e4.xwt.XWT;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.nebula.widgets.formattedtext.BigDecimalFormatter;
import org.eclipse.nebula.widgets.formattedtext.FormattedText;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

public class EnterpriseCrisisDSCRPlusMinusDialog extends Dialog {

	protected Control context;
	/**
	 * Taken from the workbench display when the dialog is constructed, so a running workbench is
	 * required. setInfo applies it to the origin and total fields, which sets them apart from the
	 * variation row.
	 */
	Color background = PlatformUI.getWorkbench().getDisplay().getSystemColor(SWT.COLOR_TITLE_INACTIVE_BACKGROUND);
	BigDecimal analisysProg;
	SimpleRecord record;
	/**
	 * Must hold at least twelve entries: indexes 0 to 11 become the headers data1 to data12, and a
	 * shorter array makes createDialogArea throw ArrayIndexOutOfBoundsException.
	 */
	String[] analisysDate;
	
	
	private Label lblimpo1;
	/**
	 * One field per period for each row: impoN holds the original amount, pmimpoN the variation,
	 * totimpoN the total. Periods 10 to 12 use the shorter "imp" spelling, matching both the XWT
	 * names and the record columns IMP10 to IMP12.
	 */
	private FormattedText impo1Txt;
	private FormattedText impo2Txt;
	private FormattedText impo3Txt;
	private FormattedText impo4Txt;
	private FormattedText impo5Txt;
	private FormattedText impo6Txt;
	private FormattedText impo7Txt;
	private FormattedText impo8Txt;
	private FormattedText impo9Txt;
	private FormattedText imp10Txt;
	private FormattedText imp11Txt;
	private FormattedText imp12Txt;
	private Label lblpmimpo1;
	private FormattedText pmimpo1Txt;
	private FormattedText pmimpo2Txt;
	private FormattedText pmimpo3Txt;
	private FormattedText pmimpo4Txt;
	private FormattedText pmimpo5Txt;
	private FormattedText pmimpo6Txt;
	private FormattedText pmimpo7Txt;
	private FormattedText pmimpo8Txt;
	private FormattedText pmimpo9Txt;
	private FormattedText pmimp10Txt;
	private FormattedText pmimp11Txt;
	private FormattedText pmimp12Txt;
	private Label lbltotimpo1;
	private FormattedText totimpo1Txt;
	private FormattedText totimpo2Txt;
	private FormattedText totimpo3Txt;
	private FormattedText totimpo4Txt;
	private FormattedText totimpo5Txt;
	private FormattedText totimpo6Txt;
	private FormattedText totimpo7Txt;
	private FormattedText totimpo8Txt;
	private FormattedText totimpo9Txt;
	private FormattedText totimp10Txt;
	private FormattedText totimp11Txt;
	private FormattedText totimp12Txt;
	private Group noteGroup;
	private Text noteText;
	
	/**
	 * Stays empty until OK succeeds; okPressed then fills it with the twelve variations in period
	 * order.
	 */
	ArrayList<BigDecimal> impo = new ArrayList<BigDecimal>();
	/**
	 * Empty until OK succeeds; it keeps the note text after the dialog's widgets are gone.
	 */
	String note = "";	

	public EnterpriseCrisisDSCRPlusMinusDialog(Shell parentShell,
						BigDecimal analisysProg, SimpleRecord record, String[] analisysDate) {
		super(parentShell);
		
		// Adds resizing to the inherited style; the scroll adapter below then re-fits the content
		// on each resize.
		setShellStyle(getShellStyle() | SWT.RESIZE);
		
		this.analisysProg = analisysProg;
		this.record = record;
		this.analisysDate = analisysDate;
	}
	
	@Override
	protected Point getInitialSize() {
		return new Point(1500, 500);
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
	
		parent.getShell().setText(Messages.variazioneimportiperperiodo);
		
		
		// Builds the widget tree from the XWT resource tied to this class. Every name looked up
		// below must exist in that layout with the type it is cast to, or the following calls
		// fail.
		context = UIUtils.createWidgetFromXWT(parent, EnterpriseCrisisDSCRPlusMinusDialog.class);
		context.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));		
		
		// Keeps the scrolled content at least 300 pixels wide however narrow the dialog gets.
		ControlListener defFormCtrlAdap = new DefaultFormControlAdapter(300);
		
		ScrolledComposite scmp = (ScrolledComposite)XWT.findElementByName(context,"scrLayoutComposite");
		Composite cmp = (Composite)XWT.findElementByName(context,"layoutComposite");
		// The content must be set before the listener is added, because controlResized reads it
		// back through getContent.
		scmp.setContent(cmp);
		scmp.addControlListener(defFormCtrlAdap);
		
		Group voce = (Group)XWT.findElementByName(context,"voce");
		// Spans 13 grid columns, the width of one label plus the twelve period fields.
		voce.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 13, 1));
		voce.setText(Messages.voce);
		Label testatina = (Label)XWT.findElementByName(context,"testatina");
		testatina.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 13, 1));
		// Heading is "code - description", for example "120 - Sales" for code 120; a missing value
		// shows as "null" through string concatenation.
		testatina.setText(record.getBigDecimal("CRDIT00F.CODVOCE") + " - " + record.getString("CRDIT00F.DESCVOCE"));

		// Right alignment puts each date over the right-aligned figures of its column.
		Label data1 = (Label)XWT.findElementByName(context,"data1");
		data1.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));							
		data1.setAlignment(SWT.RIGHT);		
		data1.setText(analisysDate[0]);
		
		Label data2 = (Label)XWT.findElementByName(context,"data2");
		data2.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));							
		data2.setAlignment(SWT.RIGHT);		
		data2.setText(analisysDate[1]);		
		
		Label data3 = (Label)XWT.findElementByName(context,"data3");
		data3.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));							
		data3.setAlignment(SWT.RIGHT);		
		data3.setText(analisysDate[2]);
		
		Label data4 = (Label)XWT.findElementByName(context,"data4");
		data4.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));							
		data4.setAlignment(SWT.RIGHT);		
		data4.setText(analisysDate[3]);
		
		Label data5 = (Label)XWT.findElementByName(context,"data5");
		data5.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));							
		data5.setAlignment(SWT.RIGHT);		
		data5.setText(analisysDate[4]);
		
		Label data6 = (Label)XWT.findElementByName(context,"data6");
		data6.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));							
		data6.setAlignment(SWT.RIGHT);		
		data6.setText(analisysDate[5]);
		
		Label data7 = (Label)XWT.findElementByName(context,"data7");
		data7.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));							
		data7.setAlignment(SWT.RIGHT);		
		data7.setText(analisysDate[6]);
		
		Label data8 = (Label)XWT.findElementByName(context,"data8");
		data8.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));							
		data8.setAlignment(SWT.RIGHT);		
		data8.setText(analisysDate[7]);

		Label data9 = (Label)XWT.findElementByName(context,"data9");
		data9.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));							
		data9.setAlignment(SWT.RIGHT);		
		data9.setText(analisysDate[8]);
		
		Label data10 = (Label)XWT.findElementByName(context,"data10");
		data10.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));							
		data10.setAlignment(SWT.RIGHT);		
		data10.setText(analisysDate[9]);
		
		Label data11 = (Label)XWT.findElementByName(context,"data11");
		data11.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));							
		data11.setAlignment(SWT.RIGHT);		
		data11.setText(analisysDate[10]);
		
		Label data12 = (Label)XWT.findElementByName(context,"data12");
		data12.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));															
		data12.setAlignment(SWT.RIGHT);		
		data12.setText(analisysDate[11]);
		
		lblimpo1 = (Label)XWT.findElementByName(context,"lblimpo1");
		lblimpo1.setText(Messages.importoorigine);
		// Wraps the layout's Text in a FormattedText. setInfo runs before setValue so the value is
		// displayed through the decimal pattern.
		impo1Txt = new FormattedText((Text)XWT.findElementByName(context,"impo1Txt"));
		setInfo(impo1Txt);
		impo1Txt.setValue(record.getBigDecimal("CRDIT00F.IMPO1"));
		
		impo2Txt = new FormattedText((Text)XWT.findElementByName(context,"impo2Txt"));
		setInfo(impo2Txt);
		impo2Txt.setValue(record.getBigDecimal("CRDIT00F.IMPO2"));
		
		impo3Txt = new FormattedText((Text)XWT.findElementByName(context,"impo3Txt"));
		setInfo(impo3Txt);
		impo3Txt.setValue(record.getBigDecimal("CRDIT00F.IMPO3"));
		
		impo4Txt = new FormattedText((Text)XWT.findElementByName(context,"impo4Txt"));
		setInfo(impo4Txt);
		impo4Txt.setValue(record.getBigDecimal("CRDIT00F.IMPO4"));
		
		impo5Txt = new FormattedText((Text)XWT.findElementByName(context,"impo5Txt"));
		setInfo(impo5Txt);
		impo5Txt.setValue(record.getBigDecimal("CRDIT00F.IMPO5"));
		
		impo6Txt = new FormattedText((Text)XWT.findElementByName(context,"impo6Txt"));
		setInfo(impo6Txt);
		impo6Txt.setValue(record.getBigDecimal("CRDIT00F.IMPO6"));
		
		impo7Txt = new FormattedText((Text)XWT.findElementByName(context,"impo7Txt"));
		setInfo(impo7Txt);
		impo7Txt.setValue(record.getBigDecimal("CRDIT00F.IMPO7"));
		
		impo8Txt = new FormattedText((Text)XWT.findElementByName(context,"impo8Txt"));
		setInfo(impo8Txt);
		impo8Txt.setValue(record.getBigDecimal("CRDIT00F.IMPO8"));
		
		impo9Txt = new FormattedText((Text)XWT.findElementByName(context,"impo9Txt"));
		setInfo(impo9Txt);
		impo9Txt.setValue(record.getBigDecimal("CRDIT00F.IMPO9"));
		
		imp10Txt = new FormattedText((Text)XWT.findElementByName(context,"imp10Txt"));
		setInfo(imp10Txt);
		imp10Txt.setValue(record.getBigDecimal("CRDIT00F.IMP10"));
		
		imp11Txt = new FormattedText((Text)XWT.findElementByName(context,"imp11Txt"));
		setInfo(imp11Txt);
		imp11Txt.setValue(record.getBigDecimal("CRDIT00F.IMP11"));
		
		imp12Txt = new FormattedText((Text)XWT.findElementByName(context,"imp12Txt"));
		setInfo(imp12Txt);
		imp12Txt.setValue(record.getBigDecimal("CRDIT00F.IMP12"));

		lblpmimpo1 = (Label)XWT.findElementByName(context,"lblpmimpo1");
		lblpmimpo1.setAlignment(SWT.RIGHT);
		lblpmimpo1.setText(Messages.variazioneplusmin);
		// Variation fields get the same decimal pattern but keep the default background, so they
		// stand out as the editable row.
		pmimpo1Txt = new FormattedText((Text)XWT.findElementByName(context,"pmimpo1Txt"));
		pmimpo1Txt.setFormatter(new BigDecimalFormatter("-#,###,###,###,##0.00"));
		pmimpo2Txt = new FormattedText((Text)XWT.findElementByName(context,"pmimpo2Txt"));
		pmimpo2Txt.setFormatter(new BigDecimalFormatter("-#,###,###,###,##0.00"));
		pmimpo3Txt = new FormattedText((Text)XWT.findElementByName(context,"pmimpo3Txt"));
		pmimpo3Txt.setFormatter(new BigDecimalFormatter("-#,###,###,###,##0.00"));
		pmimpo4Txt = new FormattedText((Text)XWT.findElementByName(context,"pmimpo4Txt"));
		pmimpo4Txt.setFormatter(new BigDecimalFormatter("-#,###,###,###,##0.00"));
		pmimpo5Txt = new FormattedText((Text)XWT.findElementByName(context,"pmimpo5Txt"));
		pmimpo5Txt.setFormatter(new BigDecimalFormatter("-#,###,###,###,##0.00"));
		pmimpo6Txt = new FormattedText((Text)XWT.findElementByName(context,"pmimpo6Txt"));
		pmimpo6Txt.setFormatter(new BigDecimalFormatter("-#,###,###,###,##0.00"));
		pmimpo7Txt = new FormattedText((Text)XWT.findElementByName(context,"pmimpo7Txt"));
		pmimpo7Txt.setFormatter(new BigDecimalFormatter("-#,###,###,###,##0.00"));
		pmimpo8Txt = new FormattedText((Text)XWT.findElementByName(context,"pmimpo8Txt"));
		pmimpo8Txt.setFormatter(new BigDecimalFormatter("-#,###,###,###,##0.00"));
		pmimpo9Txt = new FormattedText((Text)XWT.findElementByName(context,"pmimpo9Txt"));
		pmimpo9Txt.setFormatter(new BigDecimalFormatter("-#,###,###,###,##0.00"));
		pmimp10Txt = new FormattedText((Text)XWT.findElementByName(context,"pmimp10Txt"));
		pmimp10Txt.setFormatter(new BigDecimalFormatter("-#,###,###,###,##0.00"));
		pmimp11Txt = new FormattedText((Text)XWT.findElementByName(context,"pmimp11Txt"));
		pmimp11Txt.setFormatter(new BigDecimalFormatter("-#,###,###,###,##0.00"));
		pmimp12Txt = new FormattedText((Text)XWT.findElementByName(context,"pmimp12Txt"));
		pmimp12Txt.setFormatter(new BigDecimalFormatter("-#,###,###,###,##0.00"));
		
		lbltotimpo1 = (Label)XWT.findElementByName(context,"lbltotimpo1");
		lbltotimpo1.setAlignment(SWT.RIGHT);
		lbltotimpo1.setText(Messages.tiporigatotale);
		// Totals start blank; only the focus listener of the matching variation field fills them,
		// so a total stays empty until that field has lost focus once.
		totimpo1Txt = new FormattedText((Text)XWT.findElementByName(context,"totimpo1Txt"));
		setInfo(totimpo1Txt);
		totimpo2Txt = new FormattedText((Text)XWT.findElementByName(context,"totimpo2Txt"));
		setInfo(totimpo2Txt);
		totimpo3Txt = new FormattedText((Text)XWT.findElementByName(context,"totimpo3Txt"));
		setInfo(totimpo3Txt);
		totimpo4Txt = new FormattedText((Text)XWT.findElementByName(context,"totimpo4Txt"));
		setInfo(totimpo4Txt);
		totimpo5Txt = new FormattedText((Text)XWT.findElementByName(context,"totimpo5Txt"));
		setInfo(totimpo5Txt);
		totimpo6Txt = new FormattedText((Text)XWT.findElementByName(context,"totimpo6Txt"));
		setInfo(totimpo6Txt);
		totimpo7Txt = new FormattedText((Text)XWT.findElementByName(context,"totimpo7Txt"));
		setInfo(totimpo7Txt);
		totimpo8Txt = new FormattedText((Text)XWT.findElementByName(context,"totimpo8Txt"));
		setInfo(totimpo8Txt);
		totimpo9Txt = new FormattedText((Text)XWT.findElementByName(context,"totimpo9Txt"));
		setInfo(totimpo9Txt);
		totimp10Txt = new FormattedText((Text)XWT.findElementByName(context,"totimp10Txt"));
		setInfo(totimp10Txt);
		totimp11Txt = new FormattedText((Text)XWT.findElementByName(context,"totimp11Txt"));
		setInfo(totimp11Txt);
		totimp12Txt = new FormattedText((Text)XWT.findElementByName(context,"totimp12Txt"));
		setInfo(totimp12Txt);
		
		noteGroup = (Group)XWT.findElementByName(context,"noteGroup");
		noteGroup.setText(Messages.notaindici);
		noteGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 12, 1));	
		noteText = (Text)XWT.findElementByName(context,"noteText");
		// Caps the note at 500 characters.
		noteText.setTextLimit(500);

				
		// Each call binds a variation field to the origin and total of the same period; swapping
		// an argument would make one period's total read another period's amounts.
		setListener(pmimpo1Txt, impo1Txt, totimpo1Txt);
		setListener(pmimpo2Txt, impo2Txt, totimpo2Txt);
		setListener(pmimpo3Txt, impo3Txt, totimpo3Txt);
		setListener(pmimpo4Txt, impo4Txt, totimpo4Txt);
		setListener(pmimpo5Txt, impo5Txt, totimpo5Txt);
		setListener(pmimpo6Txt, impo6Txt, totimpo6Txt);
		setListener(pmimpo7Txt, impo7Txt, totimpo7Txt);
		setListener(pmimpo8Txt, impo8Txt, totimpo8Txt);
		setListener(pmimpo9Txt, impo9Txt, totimpo9Txt);
		setListener(pmimp10Txt, imp10Txt, totimp10Txt);
		setListener(pmimp11Txt, imp11Txt, totimp11Txt);
		setListener(pmimp12Txt, imp12Txt, totimp12Txt);
				
		
		return context;
	}
	
	/**
	 * On focus loss the total becomes origin plus variation, with a blank field counting as zero.
	 * Example: origin 1,000.00 and variation -250.00 give 750.00; both blank give 0. It does not
	 * run on each keystroke, so a total changes only after the user leaves the field.
	 */
	protected void setListener(FormattedText variance, FormattedText impOrigin, FormattedText impTot) {
		
		variance.getControl().addFocusListener(new FocusListener(){
			public void focusLost(FocusEvent e){
				// empty fields count as zero
				BigDecimal origin = impOrigin.getValue() == null ? BigDecimal.ZERO : (BigDecimal)impOrigin.getValue();
				BigDecimal delta = variance.getValue() == null ? BigDecimal.ZERO : (BigDecimal)variance.getValue();
				BigDecimal tot	= origin.add(delta);
					impTot.setValue(tot);			
			}
			public void focusGained(FocusEvent e){}	
		   });
		
	}
	
	/**
	 * Applies the shared decimal pattern and the background color; used for the origin and total
	 * rows only.
	 */
	protected void setInfo(FormattedText field) {
		field.setFormatter(new BigDecimalFormatter("-#,###,###,###,##0.00"));
		field.getControl().setBackground(background);
	}
	    
	/**
	 * OK is the default button, so Enter triggers okPressed and its validation.
	 */
	protected void createButtonsForButtonBar(Composite parent) {
			createButton(parent, IDialogConstants.OK_ID, Messages.ok, true);
		    createButton(parent, IDialogConstants.CANCEL_ID, Messages.annulla, false);
	}
	
	/**
	 * Returns true as soon as any variation is non-zero, whatever the note holds. When all twelve
	 * are blank or zero it returns true only if the note is empty too. compareTo is used, so 0.00
	 * counts as zero. Example: every variation blank and note "abc" gives the error and false. A
	 * variation of 10 in period 5 gives true.
	 */
	public boolean checkPreSave(){
		
		if (pmimpo1Txt.getValue() == null || ((BigDecimal)pmimpo1Txt.getValue()).compareTo(BigDecimal.ZERO) == 0) {
			if (pmimpo2Txt.getValue() == null || ((BigDecimal)pmimpo2Txt.getValue()).compareTo(BigDecimal.ZERO) == 0) {
				if (pmimpo3Txt.getValue() == null || ((BigDecimal)pmimpo3Txt.getValue()).compareTo(BigDecimal.ZERO) == 0) {
					if (pmimpo4Txt.getValue() == null || ((BigDecimal)pmimpo4Txt.getValue()).compareTo(BigDecimal.ZERO) == 0) {
						if (pmimpo5Txt.getValue() == null || ((BigDecimal)pmimpo5Txt.getValue()).compareTo(BigDecimal.ZERO) == 0) {
							if (pmimpo6Txt.getValue() == null || ((BigDecimal)pmimpo6Txt.getValue()).compareTo(BigDecimal.ZERO) == 0) {
								if (pmimpo7Txt.getValue() == null || ((BigDecimal)pmimpo7Txt.getValue()).compareTo(BigDecimal.ZERO) == 0) {
									if (pmimpo8Txt.getValue() == null || ((BigDecimal)pmimpo8Txt.getValue()).compareTo(BigDecimal.ZERO) == 0) {
										if (pmimpo9Txt.getValue() == null || ((BigDecimal)pmimpo9Txt.getValue()).compareTo(BigDecimal.ZERO) == 0) {
											if (pmimp10Txt.getValue() == null || ((BigDecimal)pmimp10Txt.getValue()).compareTo(BigDecimal.ZERO) == 0) {
												if (pmimp11Txt.getValue() == null || ((BigDecimal)pmimp11Txt.getValue()).compareTo(BigDecimal.ZERO) == 0) {
													if (pmimp12Txt.getValue() == null || ((BigDecimal)pmimp12Txt.getValue()).compareTo(BigDecimal.ZERO) == 0) {
														if (noteText.getText() == null || noteText.getText().equals("")) {
															return true;
														}
																		
													} else {
														return true;	
													}
												}else {
													return true;	
												}											
											}else {
												return true;	
											}
										}else {
											return true;	
										}
									}else {
										return true;	
									}
								}else {
									return true;	
								}
							}else {
								return true;
							}					
						}else {
							return true;
						}				
					}else {
						return true;
					}			
				}else {
					return true;
				}								
			}else {
				return true;
			}						
		}else {
			return true;
		}
		
		// Reached only when every variation is blank or zero but a note was typed.
		MessageDialog.openError(getShell(), Messages.errore, Messages.msginserimentonotaconimportovuoto);
		return false;
	}
	
	@Override
	protected void okPressed() {		
		// A failed check leaves the dialog open so the user can correct the input.
		if (!checkPreSave()) return;
		// The progress dialog is opened and closed on the UI thread around the copy below.
		ProgressMonitorDialog monitor = new ProgressMonitorDialog(getShell());
		monitor.open();
		
		// Indexes 0 to 11 hold periods 1 to 12. Blank fields add null here, not zero as in
		// setListener, so callers must handle null entries.
		impo.add(0, (BigDecimal)pmimpo1Txt.getValue());
		impo.add(1, (BigDecimal)pmimpo2Txt.getValue());
		impo.add(2, (BigDecimal)pmimpo3Txt.getValue());
		impo.add(3, (BigDecimal)pmimpo4Txt.getValue());
		impo.add(4, (BigDecimal)pmimpo5Txt.getValue());
		impo.add(5, (BigDecimal)pmimpo6Txt.getValue());
		impo.add(6, (BigDecimal)pmimpo7Txt.getValue());
		impo.add(7, (BigDecimal)pmimpo8Txt.getValue());
		impo.add(8, (BigDecimal)pmimpo9Txt.getValue());
		impo.add(9, (BigDecimal)pmimp10Txt.getValue());
		impo.add(10, (BigDecimal)pmimp11Txt.getValue());
		impo.add(11, (BigDecimal)pmimp12Txt.getValue());
		// Widget values are copied before super.okPressed closes the dialog and disposes the
		// widgets; after that only impo and note remain readable.
		note = noteText.getText();		
					
		monitor.close();
		super.okPressed();
	}
	
	/**
	 * Returns the dialog's own list, not a copy. It holds twelve entries after a successful OK and
	 * is empty after Cancel.
	 */
	public ArrayList<BigDecimal> getImpo(){
		return impo;
	}
	
	/**
	 * Empty string unless OK succeeded.
	 */
	public String getNote(){
		return note;
	}
 
	/**
	 * Sizes the scrolled content to the available width, never narrower than minWidth.
	 */
	static class DefaultFormControlAdapter extends ControlAdapter {

		/**
		 * Lower bound in pixels for the content width; the dialog passes 300.
		 */
		private final int minWidth;

		DefaultFormControlAdapter(int minWidth) {
			this.minWidth = minWidth;
		}

		/**
		 * Re-fits the content on every resize. It first measures the natural size, then fixes the
		 * width to the viewport and lets the height follow. Example: viewport width 800, vertical
		 * bar 17, border 1, content taller than the viewport gives width 800 - 17 - 2 = 781.
		 */
		public void controlResized(ControlEvent e) {
			ScrolledComposite sc = (ScrolledComposite) e.widget;
			Composite content = (Composite) sc.getContent();
			Point scSize = sc.getSize();
			Point initial = content.computeSize(SWT.DEFAULT, SWT.DEFAULT);

			// When the natural height exceeds the viewport, a vertical scrollbar will show, so its
			// width is subtracted to keep content from lying under it.
			if (initial.y > scSize.y) {
				initial = content.computeSize(scSize.x - 
						sc.getVerticalBar().getSize().x - 
						sc.getBorderWidth() * 2, SWT.DEFAULT);
			} else {
				initial = content.computeSize(
						scSize.x - sc.getBorderWidth() * 2,
						SWT.DEFAULT);
			}
			// Clamping keeps a very narrow dialog from squeezing the grid; the scrolled composite
			// then scrolls instead.
			if (initial.x < minWidth) {
				initial.x = minWidth;
			}
			content.setSize(initial);
			// layout() is needed so the children reflow to the new size set just above.
			content.layout();
		}
	}
	
}
