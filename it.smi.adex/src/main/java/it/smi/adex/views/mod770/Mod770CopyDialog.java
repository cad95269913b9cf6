/*
 * Collects the send identifiers for copying a return, then runs the copy on the server through
 * CG77016Wrapper. After the dialog is created, setDefault fills the disabled year, model and type
 * widgets, remembers the source values and sets the title. Only the id invio and progressivo invio
 * fields accept input, and only digits. okPressed checks that both are filled and maps the combo
 * selections to codes. When Mod770Utils.isModify reports manual changes, it asks the user to
 * confirm. It then calls the wrapper and closes the dialog only when the call succeeds.
 */
package it.smi.adex.views.mod770;

import it.smi.adex.utils.UIUtils;
import it.smi.adex.utils.mod770.Mod770Utils;
import it.smi.adex.wrapper.CG77016Wrapper;

import java.math.BigDecimal;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.nebula.widgets.formattedtext.BigDecimalFormatter;
import org.eclipse.nebula.widgets.formattedtext.FormattedText;
import org.eclipse.nebula.widgets.formattedtext.StringFormatter;
import org.eclipse.swt.SWT;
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

public class Mod770CopyDialog extends TrayDialog {

    private static final String titleMessageDialog = "Copia";
    private static final String txtMsg = "Esistono dei dati modificati manualmente. \n Procedendo le modifiche verranno perse.";
	/**
	 * The toolkit is disposed together with the dialog area through the listener added in
	 * createDialogArea.
	 */
	private FormToolkit formToolkit = new FormToolkit(Display.getDefault());

	private FormattedText year = null;
    private Combo model = null;
    private Combo type = null;
    private FormattedText idInvio = null;
    private FormattedText progInvio = null;

    /**
     * Source values set by setDefault; okPressed passes these, not the widget contents, to the
     * wrapper.
     */
    private BigDecimal anno = null;
    private String modello = null;
    private String tipoFornitura = null;
    private BigDecimal progressivoFornitura = null;
    /**
     * Chooses the type code "N" or "C" sent to the wrapper and the type preselected by setDefault.
     */
    private boolean isCopiaPerIntegrazione = false;
    
	public Mod770CopyDialog(Shell parentShell) {
		super(parentShell);
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		container.addDisposeListener(e -> formToolkit.dispose());
		formToolkit.adapt(container);
		container.setLayout(new GridLayout(2, true));

		Label labelYear = formToolkit.createLabel(container, "Anno d'esercizio:");
		labelYear.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));

		year = new FormattedText(formToolkit.createText(container, "", SWT.BORDER));
		// The pattern allows up to four integer digits; the field is disabled, so its value comes
		// only from setDefault.
		year.setFormatter(new BigDecimalFormatter("####"));
		formToolkit.adapt(year.getControl(), true, true);
		year.getControl().setEnabled(false);

		Label labelModel = formToolkit.createLabel(container, "Modello:");
		labelModel.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));

		model = new Combo(container, SWT.READ_ONLY);
		// Index 0 is empty, 1 maps to "O" and 2 maps to "S", both in okPressed and in setDefault.
		model.setItems(new String[] {"", "Ordinario", "Semplificato"});
		model.setEnabled(false);
		formToolkit.adapt(model, true, true);

		Label labelType = formToolkit.createLabel(container, "Tipo fornitura:");
		labelType.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));

		type = new Combo(container, SWT.READ_ONLY);
		type.setItems(new String[] {"", "Integrativa", "Correttiva" });
		type.select(0);
		type.setEnabled(false);
		formToolkit.adapt(type, true, true);

		Label labelIdInvio = formToolkit.createLabel(container, "Id invio:");
		labelIdInvio.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));

		idInvio = new FormattedText(formToolkit.createText(container, "", SWT.BORDER));
		idInvio.setFormatter(new StringFormatter());
		// At most 17 characters; the verify listener below restricts them to digits.
		idInvio.getControl().setTextLimit(17);
		idInvio.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		formToolkit.adapt(idInvio.getControl(), true, true);
		idInvio.getControl().addVerifyListener(new VerifyListener() {
			// Rejects the whole edit if any inserted character is not 0-9, so pasting "12a"
			// inserts nothing. Deletions pass, because their text is empty and the loop never
			// runs.
			public void verifyText(VerifyEvent e) {
				String input = e.text;
		        char[] chars = new char[input.length()];
		        input.getChars(0, chars.length, chars, 0);
		        for (int i = 0; i < input.length(); i ++) {
		            if ((chars[i] < '0') || (chars[i] > '9')) {
		                e.doit = false;
		                return;
		            }
		        }
			}
		});

		Label labelProgInvio = formToolkit.createLabel(container, "Progressivo invio:");
		labelProgInvio.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));

		progInvio = new FormattedText(formToolkit.createText(container, "", SWT.BORDER));
		progInvio.setFormatter(new StringFormatter());
		// At most 6 characters, digits only, by the same check as id invio.
		progInvio.getControl().setTextLimit(6);
		progInvio.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		formToolkit.adapt(progInvio.getControl(), true, true);
		progInvio.getControl().addVerifyListener(new VerifyListener() {
			public void verifyText(VerifyEvent e) {
				String input = e.text;
		        char[] chars = new char[input.length()];
		        input.getChars(0, chars.length, chars, 0);
		        for (int i = 0; i < input.length(); i ++) {
		            if ((chars[i] < '0') || (chars[i] > '9')) {
		                e.doit = false;
		                return;
		            }
		        }
			}
		});

		return container;
	}

    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID,  "Ok", true);
        createButton(parent, IDialogConstants.CANCEL_ID, "Annulla", false);
    }

    // override the default behavior
    protected void okPressed() {
    	BigDecimal p_anno = (BigDecimal) year.getValue();
    	// messaggio di messaggio se id invio e progressivo invio non sono stati inseriti:
    	// risulta obligatoria nel caso di comunicazione integrativa/correttiva e flusso frazionato
    	if (idInvio.getValue().toString().trim().isEmpty() ||
    			progInvio.getValue().toString().trim().isEmpty()) {
    		MessageBox errorBox = new MessageBox(Display.getCurrent().getActiveShell(),SWT.ICON_ERROR|SWT.OK);

    		errorBox.setText("Errore");
    		errorBox.setMessage("Id invio e progressivo invio obbligatori nel caso di comunicazione integrativa/correttiva e flusso frazionato.");

    		errorBox.open();

    		return;
    	}
    	
    	// 1 = Ordinario, 2 = Semplificato
    	int selezioneModello = model.getSelectionIndex();
    	String p_modello = null;
    	if (selezioneModello == 1)
    		p_modello = "O";
    	else if (selezioneModello == 2)
    		p_modello = "S";
    	else
    		p_modello = "";

    	// 1 = Integrativa, 2 = Correttiva
    	int selezioneTipo = type.getSelectionIndex();
    	String p_tipo = null;
    	if (selezioneTipo == 0)
    		p_tipo = "I";
    	else if (selezioneTipo == 1)
    		p_tipo = "N";
    	else
    		p_tipo = "C";
    	
    	// Passes the widget year, model and type with a fixed ONE. If manual changes exist and the
    	// user declines, the method returns and the dialog stays open.
    	if (Mod770Utils.isModify(p_anno,p_modello,p_tipo,BigDecimal.ONE))
    	    if(!UIUtils.getConfirmQuestionMessage(titleMessageDialog, txtMsg))
    			return;

    	// Input holds only digits, so parsing succeeds and leading zeros drop out; for example,
    	// "000123" becomes 123. The "0" fallback covers empty text.
    	BigDecimal idInvioBD = new BigDecimal(idInvio.getValue().toString().trim().isEmpty() ? "0" : idInvio.getValue().toString().trim());
    	BigDecimal progInvioBD = new BigDecimal(progInvio.getValue().toString().trim().isEmpty() ? "0" : progInvio.getValue().toString().trim());

    	CG77016Wrapper caller = new CG77016Wrapper();
    	boolean isOk;
    	// The copy type comes from isCopiaPerIntegrazione rather than from the combo, and the
    	// source year, model, type and progressivo come from setDefault.
    	isOk = caller.invoke("C", anno, modello,
			(isCopiaPerIntegrazione ? "N" : "C") /* tipofornituira */,
    		idInvioBD, progInvioBD, BigDecimal.ZERO,
    		anno, modello, tipoFornitura,
    		progressivoFornitura, true);
    	
    	// On failure the wrapper's message is shown and the dialog stays open so the user can
    	// retry or cancel.
    	if (!isOk) {
			MessageBox mb = new MessageBox(Display.getCurrent().getActiveShell(),SWT.OK);
			mb.setText(this.getShell().getText());
			String messaggio = caller.getErrorMessage();
			// A generic text replaces an empty server message so the box is never blank.
			if (messaggio.trim().isEmpty())
				messaggio = "Errore durante la chiamata al programma server.";
			mb.setMessage(messaggio);
			mb.open();
			return;
		}
    	
    	// Closing with OK happens only after the wrapper reports success.
    	super.okPressed();
    }

    @Override
    protected Point getInitialSize() {
		Point computed = null;
		
		// On Windows the size is fixed at 400 by 225; elsewhere the computed size is used but held
		// to at least 400 by 225.
		if (SWT.getPlatform().startsWith("win"))
			computed = new Point (400, 225);
		else {
			computed = this.getShell().computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
			computed.x = Math.max (computed.x, 400);
			computed.y = Math.max (computed.y, 225);
		}
		
		return computed;
    }

    /**
     * Must run after the dialog is created, because it writes to the widgets and the shell title.
     * The model maps "" to index 0, "O" to 1 and anything else to 2; a null model throws.
     */
    public void setDefault(BigDecimal anno, String modello, String tipoFornitura, BigDecimal progressivoFornitura, boolean isCopiaPerIntegrazione) {
    	this.anno = anno;
    	year.setValue(anno);
    	this.modello = modello;
    	model.select(modello.equals("") ? 0 : modello.equals("O") ? 1 : 2); // sett Semplificato se non è O nè vuoto
    	this.tipoFornitura = tipoFornitura;
    	// Selects index 1 for a copy for integration and index 2 for a copy for correction;
    	// okPressed turns these into "N" and "C".
    	type.select(isCopiaPerIntegrazione ? 1 : 2); // setto Correttiva se chiamato copia per correzione, altrimenti integrativa
    	this.progressivoFornitura = progressivoFornitura;
    	this.isCopiaPerIntegrazione = isCopiaPerIntegrazione;
    	
    	if (isCopiaPerIntegrazione)
    		this.getShell().setText("Richiesta parametri per copia per integrazione");
    	else
    		this.getShell().setText("Richiesta parametri per copia per correzione");
    }
}
