/*
 * A modal dialog that collects the parameters for generating XML files: a four-digit year, one of
 * three periodicity modes (semester, quarter or month) with its period, and a hidden count of
 * distinct accounts. Whenever the year, month or period changes, numberXml queries the database
 * for the count in the matching month range and writes it into the hidden field. On OK, okPressed
 * asks for confirmation or checks the connection, validates the inputs and stores the results in
 * static fields that getMese, getTrimestre, getSemestre, getYear and getMonth read, along with the
 * month bounds. Those fields are written during okPressed, partly before validation ends, so
 * callers should read them only after the dialog returns OK.
 */
package it.smi.adex.views.communicationinvoicedata;

import it.smi.adex.sdiuploader.CheckConnectionXC;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Calendar;

import org.apache.log4j.Logger;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.nebula.widgets.formattedtext.FormattedText;
import org.eclipse.nebula.widgets.formattedtext.NumberFormatter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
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

public class CreateXmlParameterDialog extends TrayDialog {

	/**
	 * Supplies the form look for every widget here; the dispose listener on the dialog area
	 * releases it together with the dialog.
	 */
	private FormToolkit formToolkit = new FormToolkit(Display.getDefault());
	private static final org.apache.log4j.Logger log = org.apache.log4j.Logger.getLogger(CreateXmlParameterDialog.class);

	private FormattedText year;
	private FormattedText month;
	private FormattedText record;	

	private Combo comboTrimestre;
	private Combo comboSemestre;

	/**
	 * These label arrays are shared by all instances and refilled on each createDialogArea;
	 * comboPeriodi matches the combo text against these exact strings, so a change to the label
	 * format must be mirrored there.
	 */
	static String [] valComboTrimestre = new String [4];
	static String [] valComboSemestre = new String [2];

	public Label labelMese;
	public Label labelMonth;	

	/**
	 * The radio buttons are static so comboPeriodi and numberXml can reach them through the class;
	 * each new dialog instance replaces them.
	 */
	public static Button mensile;

	public Label labelTrimestre;	
	public Label labelComboTrimestre;	
	public static Button trimestrale;

	public Label labelSemestre;
	public Label labelComboSemestre;	
	public static Button semestrale;


	/**
	 * Copied from the radio buttons in okPressed before validation runs, so an OK press rejected
	 * by a later check still updates them.
	 */
	public static boolean selMese;	
	public static boolean selTrimestre;
	public static boolean selSemestre;	

	public static String anno;
	public static String mese;

	/**
	 * Month bounds set by comboPeriodi. For a semester they cover only its first quarter (1 to 3
	 * or 7 to 9), and numberXml adds 3 to terzoMese to reach the semester's end.
	 */
	public static int primoMese; 
	public static int secondoMese; 
	public static int terzoMese;

	/**
	 * Set in okPressed from the hidden count and clamped to 1..1000: an empty field or 0 becomes
	 * 1, and 1500 becomes 1000.
	 */
	public static int numeroConti;

	public Composite compSemestre;
	public Composite compTrimestre;
	public Composite compMensile;

	/**
	 * True for a real run and false for a simulation; it selects the window title and decides in
	 * okPressed whether to check the connection or ask for confirmation.
	 */
	public boolean updateDB = false;
	
	
	public CreateXmlParameterDialog(Shell parentShell,boolean updateDB) {
		super(parentShell);
		this.updateDB = updateDB;
	}

	@Override
	protected Control createDialogArea(Composite parent) {

		final Composite container = (Composite) super.createDialogArea(parent);
		container.addDisposeListener(e -> formToolkit.dispose());

		formToolkit.adapt(container);
		container.setLayout(new GridLayout(2, true));

		if (updateDB)
			getShell().setText("Parametri creazione XML");
		else
			getShell().setText("Parametri creazione XML - SIMULAZIONE");
				

		Label labelYear = formToolkit.createLabel(container, "Anno\n\n");
		labelYear.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));

		year = new FormattedText(formToolkit.createText(container,"", SWT.BORDER));
		year.setFormatter(new NumberFormatter("####"));
		year.getControl().setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));
		// The value is set before the modify listener is attached, so no query runs while the
		// month and record fields do not exist yet.
		year.setValue(Calendar.getInstance().get(Calendar.YEAR));
		year.getControl().addModifyListener(
				new ModifyListener()  {
					public void modifyText(ModifyEvent e)  {
						numberXml();
					}	
				});

		formToolkit.createLabel(container, "Periodicit\u00e0");

		//COMPOSITE SEMESTRALE
		compSemestre = new Composite(container, SWT.BORDER);
		// Each mode sits in its own bordered composite spanning both grid columns; a white
		// background marks the active mode.
		GridData gridData1 = new GridData(SWT.FILL, SWT.FILL,true, true);
		gridData1.horizontalSpan = 2;
		gridData1.verticalSpan = 2;
		compSemestre.setLayoutData(gridData1);
		compSemestre.setLayout(new GridLayout(2, true));

		labelSemestre = formToolkit.createLabel(compSemestre, "Semestrale");
		labelSemestre.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, false, false));
		// Each radio button has a different parent, and SWT keeps radios mutually exclusive only
		// within one parent, so the selection listeners below clear the other two by hand.
		semestrale = formToolkit.createButton(compSemestre,"",SWT.RADIO);
		formToolkit.adapt(semestrale, true, true);

		for (int i=0; i < valComboSemestre.length; i++) {
			valComboSemestre[i] = (i+1)+"\u00B0 Semestre";
		}

		labelComboSemestre = formToolkit.createLabel(compSemestre, "Seleziona semestre");
		labelComboSemestre.setLayoutData(new GridData(SWT.FILL,SWT.BEGINNING,true,false));
		labelComboSemestre.setVisible(true);

		// The read-only style limits the text to the generated labels, which keeps the string
		// matches in comboPeriodi valid.
		comboSemestre = new Combo(compSemestre, SWT.READ_ONLY);
		comboSemestre.setLayoutData(new GridData(SWT.FILL,SWT.NONE,true,false));
		comboSemestre.setItems(valComboSemestre);
		comboSemestre.select(0);					
		// Semester is the default mode, so its controls start enabled while the quarter and month
		// controls are disabled further down.
		semestrale.setSelection(true);
		compSemestre.setBackground(getShell().getDisplay().getSystemColor(SWT.COLOR_WHITE));	
		comboSemestre.addSelectionListener(new SelectionListener(){	

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {										

			}

			@Override
			public void widgetSelected(SelectionEvent e) {
				numberXml();
			}
		});


		// This enables the semester controls, deselects and disables the other modes, moves the
		// highlight and recounts. Calling setSelection from code fires no selection event, so the
		// other listeners stay quiet.
		semestrale.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {	

				labelSemestre.setEnabled(semestrale.getSelection());
				labelComboSemestre.setEnabled(semestrale.getSelection());
				comboSemestre.setEnabled(semestrale.getSelection());

				trimestrale.setSelection(false);
				labelTrimestre.setEnabled(false);
				comboTrimestre.setEnabled(false);
				labelComboTrimestre.setEnabled(false);

				mensile.setSelection(false);
				labelMese.setEnabled(false);
				month.getControl().setEnabled(false);
				labelMonth.setEnabled(false);

				compSemestre.setBackground(getShell().getDisplay().getSystemColor(SWT.COLOR_WHITE));
				compTrimestre.setBackground(getShell().getBackground());
				compMensile.setBackground(getShell().getBackground());

				numberXml();

			}
		});	
		//COMPOSITE TRIMESTRALE			
		compTrimestre = new Composite(container, SWT.BORDER);			
		GridData gridData2 = new GridData(SWT.FILL, SWT.FILL, true, true);
		gridData2.horizontalSpan = 2;
		gridData2.verticalSpan = 2;
		compTrimestre.setLayoutData(gridData2);
		compTrimestre.setLayout(new GridLayout(2, true));

		labelTrimestre = formToolkit.createLabel(compTrimestre, "Trimestrale");
		labelTrimestre.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		trimestrale = formToolkit.createButton(compTrimestre,"",SWT.RADIO);
		formToolkit.adapt(trimestrale, true, true);

		for (int i=0; i < valComboTrimestre.length; i++) {
			valComboTrimestre[i] = (i+1)+"\u00B0 Trimestre";
		}

		labelComboTrimestre = formToolkit.createLabel(compTrimestre, "Seleziona trimestre");
		labelComboTrimestre.setLayoutData(new GridData(SWT.FILL,SWT.BEGINNING,true,false));

		comboTrimestre = new Combo(compTrimestre, SWT.READ_ONLY);
		comboTrimestre.setLayoutData(new GridData(SWT.FILL,SWT.NONE,true,false));
		comboTrimestre.setItems(valComboTrimestre);
		comboTrimestre.select(0);					
		labelComboTrimestre.setEnabled(false);
		comboTrimestre.setEnabled(false);	
		comboTrimestre.addSelectionListener(new SelectionListener(){	

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {										

			}

			@Override
			public void widgetSelected(SelectionEvent e) {
				numberXml();
			}
		});
		// This follows the same pattern as the semester listener, with the quarter controls
		// active.
		trimestrale.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {		

				labelTrimestre.setEnabled(trimestrale.getSelection());
				labelComboTrimestre.setEnabled(trimestrale.getSelection());
				comboTrimestre.setEnabled(trimestrale.getSelection());

				semestrale.setSelection(false);
				labelSemestre.setEnabled(false);
				comboSemestre.setEnabled(false);
				labelComboSemestre.setEnabled(false);

				mensile.setSelection(false);
				labelMese.setEnabled(false);
				month.getControl().setEnabled(false);
				labelMonth.setEnabled(false);

				compTrimestre.setBackground(getShell().getDisplay().getSystemColor(SWT.COLOR_WHITE));	
				compSemestre.setBackground(getShell().getBackground());						
				compMensile.setBackground(getShell().getBackground());

				numberXml();

			}
		});	

		//COMPOSITE MENSILE
		compMensile = new Composite(container, SWT.BORDER);
		GridData gridData3 = new GridData(SWT.FILL, SWT.FILL, true, true);
		gridData3.horizontalSpan = 2;
		gridData3.verticalSpan = 2;
		compMensile.setLayoutData(gridData3);
		compMensile.setLayout(new GridLayout(2, true));

		labelMese = formToolkit.createLabel(compMensile, "Mensile");
		labelMese.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		mensile = formToolkit.createButton(compMensile,"",SWT.RADIO);
		formToolkit.adapt(mensile, true, true);

		labelMonth = formToolkit.createLabel(compMensile, "Mese");
		labelMonth.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		month = new FormattedText(formToolkit.createText(compMensile,"", SWT.BORDER));
		month.setFormatter(new NumberFormatter("##"));
		month.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		// Calendar.MONTH is zero-based, so this preselects the previous month: when the current
		// month is the fifth, the field shows 4. In the first month it yields 0, which the next
		// check replaces with 1.
		month.setValue(Calendar.getInstance().get(Calendar.MONTH));

		if (month.getValue().toString().equals("0")) {
			month.setValue(1);
		}
		labelMonth.setEnabled(false);
		month.getControl().setEnabled(false);

		month.getControl().addModifyListener(
				new ModifyListener()  {
					public void modifyText(ModifyEvent e)  {
						numberXml();
					}	
				});
		// This follows the same pattern as the semester listener, with the month field active.
		mensile.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {	
				labelMese.setEnabled(mensile.getSelection());
				labelMonth.setEnabled(mensile.getSelection());
				month.getControl().setEnabled(mensile.getSelection());

				semestrale.setSelection(false);
				labelSemestre.setEnabled(false);
				comboSemestre.setEnabled(false);
				labelComboSemestre.setEnabled(false);

				trimestrale.setSelection(false);
				labelTrimestre.setEnabled(false);
				comboTrimestre.setEnabled(false);
				labelComboTrimestre.setEnabled(false);

				compMensile.setBackground(getShell().getDisplay().getSystemColor(SWT.COLOR_WHITE));
				compTrimestre.setBackground(getShell().getBackground());
				compSemestre.setBackground(getShell().getBackground());


				numberXml();

			}
		});	  	
		
		
		Label labelRecord = formToolkit.createLabel(container, "Imposta numero per XML");
		labelRecord.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		record  = new FormattedText(formToolkit.createText(container,"", SWT.BORDER));		
		record.setFormatter(new NumberFormatter("####"));
		record.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		// The initial count can run only now, because numberXml writes into record. Counts above
		// 1000 are capped to the same limit that okPressed enforces.
		numberXml();
		if(record.getValue() != null && (new BigDecimal(record.getValue().toString()).intValue()) > 1000){
			record.setValue(1000);
		}
		// The count field is hidden, yet okPressed still reads it to set numeroConti.
		labelRecord.setVisible(false);
		record.getControl().setVisible(false);
		
		return container;
	}


	/**
	 * Pulsanti di OK e di CANCEL.
	 */

	protected void createButtonsForButtonBar(Composite parent) {

		// Passing true makes Ok the default button.
		createButton(parent, IDialogConstants.OK_ID, "Ok", true);
		createButton(parent, IDialogConstants.CANCEL_ID, "Annulla", false);
	}
	@Override
	protected void okPressed() {
		// With the IX service setting on, a real run needs a passing connection check and a
		// simulation needs the user's confirmation; with it off, only simulations ask. Each early
		// return leaves the dialog open.
		if(SettingsUtils.getInstance().useIXServiceComDatiFat()){
			if(updateDB){
				if( !CheckConnectionXC.checkConnectionXC(false)){
					return;
				}
			}else if( !MessageDialog.openQuestion(Display.getCurrent().getActiveShell(),"ATTENZIONE", "ATTENZIONE: Si sta procedendo con la simulazione di creazione dei file xml."))
				return;
		}else{
			if(!updateDB && !MessageDialog.openQuestion(Display.getCurrent().getActiveShell(),"ATTENZIONE", "ATTENZIONE: Si sta procedendo con la simulazione di creazione dei file xml."))
				return;
		}	
		
		numeroConti=record.getValue()==null ? 0 : (new BigDecimal(record.getValue().toString())).intValue();
		if(numeroConti ==0){
			numeroConti = 1;
		}
		if(numeroConti>1000)
			numeroConti = 1000;

		CreateXmlParameterDialog.selMese=mensile.getSelection();
		CreateXmlParameterDialog.selTrimestre=trimestrale.getSelection();
		CreateXmlParameterDialog.selSemestre=semestrale.getSelection();

		String msgErrore;
		MessageBox mb;

		if(year.getValue()==null) {
			msgErrore="Anno mancante         ";
			mb = new MessageBox(Display.getCurrent().getActiveShell(), SWT.ICON_ERROR);
			mb.setText("Errore");
			mb.setMessage(msgErrore);
			mb.open();
			return;
		} else {
			anno=year.getValue().toString();
		}

		// The "####" formatter accepts fewer digits, so a value such as 25 becomes "25" and is
		// rejected here.
		if (anno.length() != 4) {				
			msgErrore="Anno errato         ";
			mb = new MessageBox(Display.getCurrent().getActiveShell(), SWT.ICON_ERROR);
			mb.setText("Errore");
			mb.setMessage(msgErrore);
			mb.open();
			return;
		}
		// In month mode only the month is validated. Otherwise comboPeriodi fills the bounds from
		// the chosen quarter or semester, and mese keeps whatever an earlier call stored.
		if (CreateXmlParameterDialog.selMese ==true) {	
			if (month.getValue()==null) {				
				msgErrore="Mese mancante         ";
				mb = new MessageBox(Display.getCurrent().getActiveShell(), SWT.ICON_ERROR);
				mb.setText("Errore");
				mb.setMessage(msgErrore);
				mb.open();
				return;
			} else {
				mese=month.getValue().toString().trim();
				// The month is accepted when it is non-empty and between 1 and 12.
				if (mese.equals("") || new BigDecimal(mese).intValue()<1 || new BigDecimal(mese).intValue()>12 ) {
					msgErrore="Mese errato         ";
					mb = new MessageBox(Display.getCurrent().getActiveShell(), SWT.ICON_ERROR);
					mb.setText("Errore");
					mb.setMessage(msgErrore);
					mb.open();
					return;   
				}
			}

		}  else {
			comboPeriodi();
		}

		// This is reached only after every check passes, and it closes the dialog with the OK
		// code.
		super.okPressed();

	}

	@Override
	protected Point getInitialSize() {
		return new Point(400, 530);
	}

	/**
	 * These static getters return the flags stored by the most recent okPressed, not the live
	 * state of the radio buttons.
	 */
	public static boolean getMese() {
		return CreateXmlParameterDialog.selMese;
	}

	public static boolean getTrimestre() {
		return CreateXmlParameterDialog.selTrimestre;
	}

	public static boolean getSemestre() {
		return CreateXmlParameterDialog.selSemestre;
	}

	/**
	 * These instance getters read static fields, so any instance returns the values stored by the
	 * latest okPressed that reached them.
	 */
	public String getYear() {
		return anno;
	}

	public String getMonth() {
		return mese;
	}

	/**
	 * Maps the selected quarter or semester label to month bounds by exact string match. Any
	 * quarter text other than the first three labels gives 10 to 12, and any semester text other
	 * than the first gives 7 to 9. In month mode neither branch runs, so the bounds keep their
	 * earlier values.
	 */
	public void comboPeriodi() {

		if (CreateXmlParameterDialog.trimestrale.getSelection()==true) {			
			if ((comboTrimestre.getText()).equals("1\u00B0 Trimestre")) {				
				primoMese = 1;
				secondoMese = 2;
				terzoMese = 3;		

			} else if ((comboTrimestre.getText()).equals("2\u00B0 Trimestre")) {
				primoMese = 4;
				secondoMese = 5;
				terzoMese = 6;

			} else if ((comboTrimestre.getText()).equals("3\u00B0 Trimestre")) {
				primoMese = 7;
				secondoMese = 8;
				terzoMese = 9;

			} else {
				primoMese = 10;
				secondoMese = 11;
				terzoMese = 12;
			}
		}

		if (CreateXmlParameterDialog.semestrale.getSelection()==true) { 			
			if ((comboSemestre.getText()).equals("1\u00B0 Semestre")) {						
				primoMese = 1;
				secondoMese = 2;
				terzoMese = 3;		

			} else {			
				primoMese = 7;
				secondoMese = 8;
				terzoMese = 9;

			} 
		}		

	}
	/**
	 * Recounts the distinct accounts for the year and the month range and writes the result into
	 * record. It does nothing while the year or the month field is empty, whatever mode is
	 * selected. Month mode uses the month as both bounds, a quarter uses primoMese..terzoMese (the
	 * second quarter gives 4..6), and a semester ends at terzoMese+3, so the second semester
	 * queries 7..12.
	 */
	public void numberXml() { 

		if (year.getValue()==null){
		} else	{
			if (month.getValue()==null) {

			} else {

				// SqlLibrary resolves the table name, while the year and the two month bounds are
				// bound as BigDecimal parameters 1 to 3.
				final String sql="SELECT COUNT(DISTINCT CONTCC) AS COUNT FROM "
						+SqlLibrary.getInstance().getFileLibraryName("CGDTC00F")+" WHERE ANNOCC= ? AND "
						+ "((MESECC >=  ?) AND (MESECC <= ?)) AND TPIVCC = '' AND PROGCC = 1 AND STATCC<>'I' AND (MANUCC ='' OR MANUCC = 'S')";			
				try (PreparedStatement statement =StatementFactory.newPreparedStatement(sql)) {
					statement.setBigDecimal(1, new BigDecimal(year.getValue().toString()));
					if (CreateXmlParameterDialog.mensile.getSelection()==true) {						
						statement.setBigDecimal(2, new BigDecimal(month.getValue().toString()));
						statement.setBigDecimal(3, new BigDecimal(month.getValue().toString()));					
					} else {	
						comboPeriodi();	
						if (CreateXmlParameterDialog.trimestrale.getSelection()==true) { 
							statement.setBigDecimal(2, new BigDecimal(primoMese));	
							statement.setBigDecimal(3, new BigDecimal(terzoMese));
						} else {
							// semestre: da primoMese fino a tre mesi dopo terzoMese
							statement.setBigDecimal(2, new BigDecimal(primoMese));	
							statement.setBigDecimal(3, new BigDecimal((terzoMese)+3));  
						}							
					}					
					
					// If no row comes back or the query fails, record keeps its previous count;
					// the failure is only logged together with the SQL text.
					try(ResultSet resultSet= statement.executeQuery();){
						if (resultSet.next()){
							record.setValue(resultSet.getInt("COUNT"));
						}
					}catch(Exception e){
						log.error("Errore durante il reperimento del numero di conti presenti "+e+" causato da "+sql);
					}
				
				} catch (Exception e) {
					// Catches failures in preparing the statement or in parsing the field values
					// into BigDecimal, and leaves record unchanged.
					log.error("Errore durante il reperimento del numero di conti presenti "+e+" causato da "+sql);
				}
				

			}
		}					

	}

}
