/*
 * Shows a dialog that collects the parameters for a 770 extraction and launches it through
 * CG77016Wrapper. The year field defaults to one less than the current calendar year. The model
 * combo is enabled only for years before 2017. The two send fields are enabled only when a
 * non-blank supply type is chosen. The same enable-and-clear rule for those fields runs in three
 * places: the year listener, the type listener and the end of createDialogArea. On OK, okPressed
 * validates the input, asks for the needed confirmations with database lookups, calls the wrapper,
 * and closes the dialog only when that call succeeds.
 */
package it.smi.adex.views.mod770;

import it.smi.adex.utils.UIUtils;
import it.smi.adex.utils.mod770.Mod770Utils;
import it.smi.adex.wrapper.CG77016Wrapper;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.nebula.widgets.formattedtext.BigDecimalFormatter;
import org.eclipse.nebula.widgets.formattedtext.FormattedText;
import org.eclipse.nebula.widgets.formattedtext.StringFormatter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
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

@SuppressWarnings("restriction")
public class Mod770ParameterDialog extends TrayDialog {
	
	/**
	 * Title and text for the prompt shown when Mod770Utils.isModify reports manually modified
	 * data.
	 */
	private static final String titleMessageDialog = "Conferma estrazione 770";
	private static final String txtMsg = "Esistono dei dati modificati manualmente. \n Procedendo le modifiche verranno perse.";
	
	/**
	 * The dispose listener added in createDialogArea disposes this toolkit together with the
	 * dialog area.
	 */
	private FormToolkit formToolkit = new FormToolkit(Display.getDefault());
	
	/**
	 * The widget fields stay null until createDialogArea runs, so okPressed and isFractionatedFlow
	 * depend on the dialog area having been built.
	 */
	private FormattedText year = null;
	private Combo model = null;
	private Combo type = null;
	private FormattedText idInvio = null;
	private FormattedText progInvio = null;
	
	public Mod770ParameterDialog(Shell parentShell) {
		super(parentShell);
		// Adds resizing to the inherited shell style.
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		container.addDisposeListener(e -> formToolkit.dispose());
		formToolkit.adapt(container);
		// Two equal-width columns, so each label and its input share one row.
		container.setLayout(new GridLayout(2, true));
		
		getShell().setText("Richiesta parametri per estrazione");
		
		Label labelYear = formToolkit.createLabel(container, "Anno d'esercizio:");
		labelYear.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
        
        year = new FormattedText(
		        formToolkit.createText(container, "", SWT.BORDER));
		year.setFormatter(new BigDecimalFormatter("####"));
		year.setValue(new BigDecimal(Calendar.getInstance().get(Calendar.YEAR) - 1));
		formToolkit.adapt(year.getControl(), true, true);
		
		// The listener is added after the initial setValue, so the default year does not trigger
		// it. Model and type are assigned later in this method, before any user edit can fire it.
		year.getControl().addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				// With an empty year the combos and send fields keep their current state.
				if (year.getValue() == null) {
					return;
				}
				BigDecimal anno = new BigDecimal(year.getValue().toString());
				// Example: 2016 enables the model and resets it to the first item on every edit.
				// 2017 or later clears and disables it, so its selection index becomes -1.
				if (anno.compareTo(new BigDecimal(2017)) < 0) {
					model.select(0);
					model.setEnabled(true);
				} else {
					model.deselectAll();
					model.setEnabled(false);
				}
				// Repeats the type rule so that editing the year also resyncs the send fields.
				if (type.getSelectionIndex() != 0) {
					idInvio.getControl().setEnabled(true);
		        	progInvio.getControl().setEnabled(true);
				} else {
					idInvio.getControl().setEnabled(false);
		        	progInvio.getControl().setEnabled(false);
		        	idInvio.setValue("");
		        	progInvio.setValue("");
				}
			}
		});
		
		Label labelModel = formToolkit.createLabel(container, "Modello:");
		labelModel.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
        
        model = new Combo(container, SWT.READ_ONLY);
        // The year value here is always the default set above, so it is never null at this point.
        BigDecimal anno = new BigDecimal(year.getValue().toString());
		if (anno.compareTo(new BigDecimal(2017)) < 0) {
			model.setItems(new String[] {"Ordinario", "Semplificato"});
			model.select(0);
			model.setEnabled(true);
		} else {
			// Both branches load the same items; only the selection and the enabled state differ.
			model.setItems(new String[] {"Ordinario", "Semplificato"});
			model.deselectAll();
			model.setEnabled(false);
		}
        formToolkit.adapt(model, true, true);
        
        Label labelType = formToolkit.createLabel(container, "Tipo fornitura:");
        labelType.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
        
        type = new Combo(container, SWT.READ_ONLY);
        // Index 0 is the blank default entry. okPressed maps indexes 0, 1 and 2 to the codes "I",
        // "N" and "C".
        type.setItems(new String[] {"", "Integrativa", "Correttiva"});
        type.select(0);
        formToolkit.adapt(type, true, true);
        type.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (type.getSelectionIndex() != 0) {
					idInvio.getControl().setEnabled(true);
		        	progInvio.getControl().setEnabled(true);
				} else {
					idInvio.getControl().setEnabled(false);
		        	progInvio.getControl().setEnabled(false);
		        	idInvio.setValue("");
		        	progInvio.setValue("");
				}
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {	
			}
		});
        
        Label labelIdInvio = formToolkit.createLabel(container, "Id invio:");
        labelIdInvio.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));

	    idInvio = new FormattedText(
	        formToolkit.createText(container, "", SWT.BORDER));
	    idInvio.setFormatter(new StringFormatter());
	    // The id is limited to 17 characters and the progressive to 6.
	    idInvio.getControl().setTextLimit(17);
	    idInvio.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
	    formToolkit.adapt(idInvio.getControl(), true, true);
	    
	    // Rejects the whole insertion if any inserted character is not a digit. For example,
	    // pasting "12a" inserts nothing. Deletions carry empty text, so the loop does not run and
	    // they pass.
	    idInvio.getControl().addVerifyListener(new VerifyListener() {
			         @Override
			         public void verifyText(VerifyEvent e)
			         {
			            String input = e.text;
			            char[] chars = new char[input.length()];
			            input.getChars(0, input.length(), chars, 0);

			            for (int i = 0; i < input.length(); i++)
			            {
			               if (chars[i] < '0' || chars[i] > '9')
			               {
        	                e.doit = false; 
        	                return;
			          	}
			          }  
			      }
			   });
	    
	    Label labelProgInvio = formToolkit.createLabel(container, "Progressivo invio:");
        labelProgInvio.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));

	    progInvio = new FormattedText(
	        formToolkit.createText(container, "", SWT.BORDER));
	    progInvio.setFormatter(new StringFormatter());
	    progInvio.getControl().setTextLimit(6);
	    progInvio.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
	    formToolkit.adapt(progInvio.getControl(), true, true);
	    
	    // Applies the same digits-only rule as the id field.
	    progInvio.getControl().addVerifyListener(new VerifyListener() {
	         @Override
	         public void verifyText(VerifyEvent e)
	         {
	            String input = e.text;
	            char[] chars = new char[input.length()];
	            input.getChars(0, input.length(), chars, 0);

	            for (int i = 0; i < input.length(); i++)
	            {
	               if (chars[i] < '0' || chars[i] > '9')
	               {
	                    e.doit = false; 
	                    return;
	              	}
	             }
	         }
	    });
	    
	    // The type was just set to index 0, so this branch always disables and clears both send
	    // fields at creation.
	    if (type.getSelectionIndex() != 0) {
			idInvio.getControl().setEnabled(true);
        	progInvio.getControl().setEnabled(true);
		} else {
			idInvio.getControl().setEnabled(false);
        	progInvio.getControl().setEnabled(false);
        	idInvio.setValue("");
        	progInvio.setValue("");
		}
		
		return container;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, "Ok", true);
		createButton(parent, IDialogConstants.CANCEL_ID, "Annulla", false);
	}

	@Override
	protected void okPressed() {
		// The value is null when the field is empty; that case is checked below.
		BigDecimal p_anno = (BigDecimal)year.getValue();
		
		String p_modello;
		// A disabled model combo (year 2017 or later) has index -1, which gives an empty model
		// code.
		int selezioneModello = model.getSelectionIndex(); 
		if (selezioneModello == 0) {
			p_modello = "O";
		} else if (selezioneModello == 1) {
			p_modello = "S";
		} else {
			p_modello = "";
		}
		
		String p_tipo;
		int selezioneTipo = type.getSelectionIndex(); 
		if (selezioneTipo == 0) {
			p_tipo = "I";
		} else if (selezioneTipo == 1) {
			p_tipo = "N";
		} else {
			p_tipo = "C";
		}
		
		// A missing or zero year keeps the dialog open with focus on the year field.
		if (p_anno == null || p_anno.compareTo(BigDecimal.ZERO) == 0) {
			year.getControl().setFocus();
			MessageBox errorBox = new MessageBox(Display.getCurrent().getActiveShell(), SWT.ICON_ERROR | SWT.OK);
			errorBox.setText("Errore");
			errorBox.setMessage("Campo obbligatorio");
			errorBox.open();
			return;
		} else {
			// The check for an already confirmed extraction runs only for the blank supply type
			// (code "I"). Cancelling the prompt leaves the dialog open.
			if (p_tipo.equals("I")) {
				boolean isConfirmed = checkIfConfirmedExtraction(p_anno, p_modello, p_tipo);
				if (isConfirmed) {
					// Domanda a conferma dell'operazione
					MessageBox questionBox =new MessageBox(Display.getCurrent().getActiveShell(), SWT.ICON_QUESTION | SWT.OK | SWT.CANCEL);
					questionBox.setText("Richiesta parametri per estrazione");
					questionBox.setMessage("Si è chiesta la riestrazione di un periodo già confermato.\rPremere 'OK' per procedere e sovrascrivere tutti i dati.");
					if (questionBox.open() == SWT.CANCEL) {
						return;
					}
				}
			}
			
			// The conditions short-circuit, so the isFractionatedFlow query runs only for a year
			// of 2017 or later with a non-blank type. Both send fields must then be non-blank.
			if (isYearGreaterEqualThan2017(year.getValue().toString()) && type.getSelectionIndex() != 0 && isFractionatedFlow() &&
					(idInvio.getValue().toString().trim().isEmpty() || progInvio.getValue().toString().trim().isEmpty())) {
				// Errore Id invio o progressivo invio obbligatorio
				MessageBox errorBox = new MessageBox(Display.getCurrent().getActiveShell(), SWT.ICON_ERROR | SWT.OK);
				errorBox.setText("Errore");
				errorBox.setMessage("Id invio e progressivo invio obbligatori nel caso di comunicazione integrativa/correttiva e flusso frazionato.");
				errorBox.open();
				return;
			}
			
			// Controllo modifiche manuali
			if (Mod770Utils.isModify(p_anno, p_modello, p_tipo, BigDecimal.ONE)) {
				if (!UIUtils.getConfirmQuestionMessage(titleMessageDialog, txtMsg))
					return;
			}
			
			// Lancio il CG
			CG77016Wrapper caller = new CG77016Wrapper();
			
			// The verify listeners admit only digits, so each parse receives either digits or "0"
			// for an empty field.
			BigDecimal idInvioBD = new BigDecimal(idInvio.getValue().toString().trim().isEmpty() ? "0" : idInvio.getValue().toString().trim());
			
			BigDecimal progInvioBD = new BigDecimal(progInvio.getValue().toString().trim().isEmpty() ? "0" : progInvio.getValue().toString().trim());
			
			// When invoke returns false, the wrapper's error message is shown, or a generic one if
			// that message is blank, and the dialog stays open.
			if (!caller.invoke(
					"I",
					p_anno, p_modello, p_tipo,
					idInvioBD, progInvioBD,
					BigDecimal.ZERO, BigDecimal.ZERO, "", "",
					BigDecimal.ZERO,
					true)) {
				MessageBox errorBox = new MessageBox(Display.getCurrent().getActiveShell(), SWT.ICON_ERROR | SWT.OK);
				errorBox.setText("Errore");
				String messaggio = caller.getErrorMessage();
				if (messaggio.trim().isEmpty()) {
					messaggio = "Errore durante la chiamata al programma server.";
				}
				errorBox.setMessage(messaggio);
				errorBox.open();
				return;
			}
			
			// Closes the dialog with OK only after every check and the wrapper call have passed.
			super.okPressed();
		}
	}
	
	@Override
	protected Point getInitialSize() {
		// Fixed initial size in pixels; the shell can be resized afterwards.
		return new Point(400, 225);
	}
	
	/**
	 * Compares strings, not numbers. For four-digit years this matches numeric order: "2016" is
	 * before "2017", and "2018" is not.
	 */
	public boolean isYearGreaterEqualThan2017(String anno) {
		if (anno.compareTo("2017") >= 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * Looks up the record for the year, the model code, the type code and the value 1 in the
	 * fourth key column. Only the first row is read, and it counts as confirmed when its trimmed
	 * STATAA equals "C". No row or an SQLException gives false.
	 */
	private boolean checkIfConfirmedExtraction(BigDecimal year, String modelType, String sendType) {
		boolean isConfirmed = false;
		String selectExtraction = new StringBuilder("SELECT * FROM ")
				.append(SqlLibrary.getInstance().getFileLibraryName("C770A16F"))
				.append(" WHERE ANFOAA = ? AND ORSEAA = ? AND TPINAA = ? AND NUFOAA = ?")
				.toString();
		// The pre-increment numbers the placeholders 1 to 4 in the order they appear in the query.
		int i = 0;
		try (PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(selectExtraction)) {
			ps.setBigDecimal(++i, year);
			ps.setString(++i, modelType);
			ps.setString(++i, sendType);
			ps.setBigDecimal(++i, BigDecimal.ONE);
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next()) {
					if (rs.getString("STATAA").trim().equals("C")) {
						isConfirmed = true;
					}
				}
			}
		} catch (SQLException e) {
				e.printStackTrace();
				isConfirmed = false;
		}
		return isConfirmed;
	}
	
	/**
	 * Builds the query by concatenating the year text and a model code derived from the current
	 * combo selection, which is empty when nothing is selected. Returns true only when the first
	 * row's TIPIII is 2. No row or any exception returns false.
	 */
	public boolean isFractionatedFlow() {
		try {
			String select =	new StringBuilder()
					.append("SELECT TIPIII FROM ")
					.append(SqlLibrary.getInstance().getFileLibraryName("C770I16F"))
					.append(" WHERE ANNOII = ")
					.append(year.getValue().toString().trim())
					.append(" AND ORSEII = '")
					.append(model.getSelectionIndex() < 0 ? 
							"" : model.getSelectionIndex() == 1 ? "O" : "S")
					.append("'")
					.toString();
			// Both the statement and its result set are closed when the block exits, including on
			// the early returns.
			try (PreparedStatement ps = StatementFactory.newPreparedStatement(select);
					ResultSet rs = ps.executeQuery()) {
				if (!rs.next())
					return false;
				if (rs.getInt("TIPIII") != 2)
					return false;
				else
					return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
}
