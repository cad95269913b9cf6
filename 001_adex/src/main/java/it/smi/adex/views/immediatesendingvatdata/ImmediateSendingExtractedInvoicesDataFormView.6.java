package it.smi.adex.views.immediatesendingvatdata;

import it.smi.palmax.widgets.basic.DateChooserCombo;
import org.eclipse.nebula.widgets.formattedtext.FormattedText;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.ISaveablePart2;
import org.eclipse.ui.part.ViewPart;

/**
 * Eclipse view holding a form of invoice data fields. Implementing ISaveablePart2 lets the
 * workbench ask this part how to handle unsaved changes when it closes. Each widget field is named
 * after its map key plus a suffix for the widget type, such as Text, Combo, Datetime or Button.
 */
public class ImmediateSendingExtractedInvoicesDataFormView extends ViewPart implements ISaveablePart2  {
	protected Text NIEMBBText;
	protected Text CIEMBBText;
	protected Text TPEMBBText;
	protected Text IDEMBBText;
	protected Text DENCBBText;
	protected Text NIRLBBText;
	protected Text NICOBBText;
	protected Text CICOBBText;
	protected Text TPCOBBText;
	protected Text IDCOBBText;
	protected Text NRREBBText;
	protected Text NIFRBBText;
	protected Text SERIBBText;
	protected Text SERFBBText;
	protected DateChooserCombo DTFTBBDatetime;
	/**
	 * These combo fields are static, so every instance of this view shares one reference per
	 * field. Each instance reads the same combo widgets when it copies values into its map.
	 */
	protected static Combo TPFTBBCombo;
	protected static Combo TPRTBBCombo;
	protected FormattedText IMPRBBText;
	protected FormattedText IMSRBBText;
	protected FormattedText RCRTBBText;
	protected DateChooserCombo DTOPBBDatetime;
	protected static Combo TPO1BBCombo;
	protected static Combo TPO2BBCombo;
	protected static Combo TPO3BBCombo;
	protected Text DSUPBBText;
	protected FormattedText IMPOBBText;
	protected Text NRAFBBText;
	protected FormattedText IMFTBBText;
	protected FormattedText IMSIBBText;
	protected Button EMTRBBButton;
	protected Button DDESBBButton;
	protected Button CUPOBBButton;
	protected Text REEXBBText;
	protected Button FASIBBButton;
	protected Button DIINBBButton;
	protected Button MACRBBButton;
	protected Button FATEBBButton;
	protected Button SEIDBBButton;
	protected DateChooserCombo DTRGBBDatetime;
	protected FormattedText IVDTBBText;
	protected Button DTSUBBButton;
	protected FormattedText ESDTBBText;
	protected static Combo PRDTBBCombo;
	protected static Combo TPESBBCombo;
	protected FormattedText IMESBBText;
	protected static Combo TPES2BBCombo;
	protected FormattedText IMES2BBText;
	protected static Combo TPES3BBCombo;
	protected FormattedText IMES3BBText;
	protected static Combo TPES4BBCombo;
	protected FormattedText IMES4BBText;
	protected static Combo TPES5BBCombo;
	protected FormattedText IMES5BBText;
	protected static Combo TPES6BBCombo;
	protected FormattedText IMES6BBText;
	protected static Combo TPES7BBCombo;
	protected FormattedText IMES7BBText;
	protected static Combo CLSOBBCombo;
	protected static Combo TPE2BBCombo;
	protected FormattedText IME2BBText;
	protected static Combo TPE22BBCombo;
	protected FormattedText IME22BBText;
	protected static Combo TPE23BBCombo;
	protected FormattedText IME23BBText;
	protected static Combo TPE24BBCombo;
	protected FormattedText IME24BBText;
	protected static Combo TPE25BBCombo;
	protected FormattedText IME25BBText;
	protected static Combo TPE26BBCombo;
	protected FormattedText IME26BBText;
	protected static Combo TPE27BBCombo;
	protected FormattedText IME27BBText;
	protected static Combo CLS2BBCombo;
	protected FormattedText AL01BBText;
	protected FormattedText IM01BBText;
	protected FormattedText IS01BBText;
	protected FormattedText AR01BBText;
	protected FormattedText IR01BBText;
	protected FormattedText CO01BBText;
	protected FormattedText IA01BBText;
	protected Button BE01BBButton;
	protected FormattedText AL02BBText;
	protected FormattedText IM02BBText;
	protected FormattedText IS02BBText;
	protected FormattedText AR02BBText;
	protected FormattedText IR02BBText;
	protected FormattedText CO02BBText;
	protected FormattedText IA02BBText;
	protected Button BE02BBButton;
	protected FormattedText AL03BBText;
	protected FormattedText IM03BBText;
	protected FormattedText IS03BBText;
	protected FormattedText AR03BBText;
	protected FormattedText IR03BBText;
	protected FormattedText CO03BBText;
	protected FormattedText IA03BBText;
	protected Button BE03BBButton;
	protected FormattedText AL04BBText;
	protected FormattedText IM04BBText;
	protected FormattedText IS04BBText;
	protected FormattedText AR04BBText;
	protected FormattedText IR04BBText;
	protected FormattedText CO04BBText;
	protected FormattedText IA04BBText;
	protected Button BE04BBButton;
	protected FormattedText AL05BBText;
	protected FormattedText IM05BBText;
	protected FormattedText IS05BBText;
	protected FormattedText AR05BBText;
	protected FormattedText IR05BBText;
	protected FormattedText CO05BBText;
	protected FormattedText IA05BBText;
	protected Button BE05BBButton;
	protected FormattedText AL06BBText;
	protected FormattedText IM06BBText;
	protected FormattedText IS06BBText;
	protected FormattedText AR06BBText;
	protected FormattedText IR06BBText;
	protected FormattedText CO06BBText;
	protected FormattedText IA06BBText;
	protected Button BE06BBButton;
	protected FormattedText INS1BBText;
	protected FormattedText INS2BBText;

	/**
	 * Copies the values of the form's widgets into the updated value map,
	 * keyed by field code. Check boxes are stored as "S" or "N".
	 */
	private void videoToDbExchange() {
		// This variable is reused for every check box. Each if below assigns it in both branches,
		// so one box's value never carries over to the next key.
		String value;

		// Plain text fields are stored trimmed, so surrounding blanks never reach the map. A field
		// holding only spaces is stored as an empty string.
		updatedValueMap.put("NIEMBB", NIEMBBText.getText().trim());
		updatedValueMap.put("CIEMBB", CIEMBBText.getText().trim());
		updatedValueMap.put("TPEMBB", TPEMBBText.getText().trim());
		updatedValueMap.put("IDEMBB", IDEMBBText.getText().trim());
		updatedValueMap.put("DENCBB", DENCBBText.getText().trim());
		updatedValueMap.put("NIRLBB", NIRLBBText.getText().trim());
		updatedValueMap.put("NICOBB", NICOBBText.getText().trim());
		updatedValueMap.put("CICOBB", CICOBBText.getText().trim());
		updatedValueMap.put("TPCOBB", TPCOBBText.getText().trim());
		updatedValueMap.put("IDCOBB", IDCOBBText.getText().trim());
		updatedValueMap.put("NRREBB", NRREBBText.getText().trim());
		updatedValueMap.put("NIFRBB", NIFRBBText.getText().trim());
		updatedValueMap.put("SERIBB", SERIBBText.getText().trim());
		updatedValueMap.put("SERFBB", SERFBBText.getText().trim());
		// Only the three date pickers are checked for null, and a missing picker stores null under
		// its key. Every other widget is read directly, so it must already be created when this
		// runs.
		updatedValueMap.put("DTFTBB", DTFTBBDatetime != null? DTFTBBDatetime.getValue() : null);
		// Each combo must have an item selected before this method runs. With nothing selected,
		// getSelectionIndex returns -1 and getItem(-1) throws IllegalArgumentException. That stops
		// the copy partway, and the keys written before it stay in the map. The same holds for
		// every combo read below.
		updatedValueMap.put("TPFTBB", TPFTBBCombo.getItem(TPFTBBCombo.getSelectionIndex()).trim());
		updatedValueMap.put("TPRTBB", TPRTBBCombo.getItem(TPRTBBCombo.getSelectionIndex()).trim());
		// FormattedText values go into the map exactly as the widget's getValue returns them.
		// Unlike the plain text fields, they are not trimmed or turned into strings here.
		updatedValueMap.put("IMPRBB", IMPRBBText.getValue());
		updatedValueMap.put("IMSRBB", IMSRBBText.getValue());
		updatedValueMap.put("RCRTBB", RCRTBBText.getValue());
		updatedValueMap.put("DTOPBB", DTOPBBDatetime != null? DTOPBBDatetime.getValue() : null);
		updatedValueMap.put("TPO1BB", TPO1BBCombo.getItem(TPO1BBCombo.getSelectionIndex()).trim());
		updatedValueMap.put("TPO2BB", TPO2BBCombo.getItem(TPO2BBCombo.getSelectionIndex()).trim());
		updatedValueMap.put("TPO3BB", TPO3BBCombo.getItem(TPO3BBCombo.getSelectionIndex()).trim());
		updatedValueMap.put("DSUPBB", DSUPBBText.getText().trim());
		updatedValueMap.put("NRAFBB", NRAFBBText.getText().trim());
		updatedValueMap.put("IMPOBB", IMPOBBText.getValue());
		updatedValueMap.put("IMFTBB", IMFTBBText.getValue());
		updatedValueMap.put("IMSIBB", IMSIBBText.getValue());

		// The map keys are written as literals, so renaming a widget field does not rename its
		// key. Any code reading the map still expects the key exactly as written here.
		if (EMTRBBButton.getSelection()) {value = "S";} else {value = "N";}
		updatedValueMap.put("EMTRBB", value);

		if (DDESBBButton.getSelection()) {value = "S";} else {value = "N";}
		updatedValueMap.put("DDESBB", value);

		if (CUPOBBButton.getSelection()) {value = "S";} else {value = "N";}
		updatedValueMap.put("CUPOBB", value);

		updatedValueMap.put("REEXBB", REEXBBText.getText().trim());

		if (FASIBBButton.getSelection()) {value = "S";} else {value = "N";}
		updatedValueMap.put("FASIBB", value);

		if (DIINBBButton.getSelection()) {value = "S";} else {value = "N";}
		updatedValueMap.put("DIINBB", value);

		if (MACRBBButton.getSelection()) {value = "S";} else {value = "N";}
		updatedValueMap.put("MACRBB", value);

		if (FATEBBButton.getSelection()) {value = "S";} else {value = "N";}
		updatedValueMap.put("FATEBB", value);

		if (SEIDBBButton.getSelection()) {value = "S";} else {value = "N";}
		updatedValueMap.put("SEIDBB", value);

		updatedValueMap.put("DTRGBB", DTRGBBDatetime != null? DTRGBBDatetime.getValue() : null);
		updatedValueMap.put("IVDTBB", IVDTBBText.getValue());
		// This is the same check box mapping as the if blocks, written as a conditional
		// expression: selected gives "S", otherwise "N".
		updatedValueMap.put("DTSUBB", DTSUBBButton.getSelection()? "S" : "N");
		updatedValueMap.put("ESDTBB", ESDTBBText.getValue());
		updatedValueMap.put("PRDTBB", PRDTBBCombo.getItem(PRDTBBCombo.getSelectionIndex()).trim());
		// The seven TPES combos pair with the seven IMES amounts by position. The first pair
		// carries no digit (TPESBB, IMESBB), and the others are numbered 2 to 7.
		updatedValueMap.put("TPESBB", TPESBBCombo.getItem(TPESBBCombo.getSelectionIndex()).trim());
		updatedValueMap.put("TPES2BB", TPES2BBCombo.getItem(TPES2BBCombo.getSelectionIndex()).trim());
		updatedValueMap.put("TPES3BB", TPES3BBCombo.getItem(TPES3BBCombo.getSelectionIndex()).trim());
		updatedValueMap.put("TPES4BB", TPES4BBCombo.getItem(TPES4BBCombo.getSelectionIndex()).trim());
		updatedValueMap.put("TPES5BB", TPES5BBCombo.getItem(TPES5BBCombo.getSelectionIndex()).trim());
		updatedValueMap.put("TPES6BB", TPES6BBCombo.getItem(TPES6BBCombo.getSelectionIndex()).trim());
		updatedValueMap.put("TPES7BB", TPES7BBCombo.getItem(TPES7BBCombo.getSelectionIndex()).trim());
		updatedValueMap.put("IMESBB", IMESBBText.getValue());
		updatedValueMap.put("IMES2BB", IMES2BBText.getValue());
		updatedValueMap.put("IMES3BB", IMES3BBText.getValue());
		updatedValueMap.put("IMES4BB", IMES4BBText.getValue());
		updatedValueMap.put("IMES5BB", IMES5BBText.getValue());
		updatedValueMap.put("IMES6BB", IMES6BBText.getValue());
		updatedValueMap.put("IMES7BB", IMES7BBText.getValue());
		// The CLSOBB combo closes the TPES/IMES group, and CLS2BB does the same after the
		// TPE2/IME2 group. Both follow the same rule as the other combos and need a selection.
		updatedValueMap.put("CLSOBB", CLSOBBCombo.getItem(CLSOBBCombo.getSelectionIndex()).trim());
		// Rows 01 to 06 each hold the same seven amounts (AL, IM, IS, AR, IR, CO, IA) followed by
		// one BE check box. A row is complete only when all eight keys with its two-digit suffix
		// are written.
		updatedValueMap.put("AL01BB", AL01BBText.getValue());
		updatedValueMap.put("IM01BB", IM01BBText.getValue());
		updatedValueMap.put("IS01BB", IS01BBText.getValue());
		updatedValueMap.put("AR01BB", AR01BBText.getValue());
		updatedValueMap.put("IR01BB", IR01BBText.getValue());
		updatedValueMap.put("CO01BB", CO01BBText.getValue());
		updatedValueMap.put("IA01BB", IA01BBText.getValue());

		if (BE01BBButton.getSelection()) {value = "S";} else {value = "N";}
		updatedValueMap.put("BE01BB", value);

		updatedValueMap.put("AL02BB", AL02BBText.getValue());
		updatedValueMap.put("IM02BB", IM02BBText.getValue());
		updatedValueMap.put("IS02BB", IS02BBText.getValue());
		updatedValueMap.put("AR02BB", AR02BBText.getValue());
		updatedValueMap.put("IR02BB", IR02BBText.getValue());
		updatedValueMap.put("CO02BB", CO02BBText.getValue());
		updatedValueMap.put("IA02BB", IA02BBText.getValue());

		if (BE02BBButton.getSelection()) {value = "S";} else {value = "N";}
		updatedValueMap.put("BE02BB", value);

		updatedValueMap.put("AL03BB", AL03BBText.getValue());
		updatedValueMap.put("IM03BB", IM03BBText.getValue());
		updatedValueMap.put("IS03BB", IS03BBText.getValue());
		updatedValueMap.put("AR03BB", AR03BBText.getValue());
		updatedValueMap.put("IR03BB", IR03BBText.getValue());
		updatedValueMap.put("CO03BB", CO03BBText.getValue());
		updatedValueMap.put("IA03BB", IA03BBText.getValue());

		if (BE03BBButton.getSelection()) {value = "S";} else {value = "N";}
		updatedValueMap.put("BE03BB", value);

		updatedValueMap.put("AL04BB", AL04BBText.getValue());
		updatedValueMap.put("IM04BB", IM04BBText.getValue());
		updatedValueMap.put("IS04BB", IS04BBText.getValue());
		updatedValueMap.put("AR04BB", AR04BBText.getValue());
		updatedValueMap.put("IR04BB", IR04BBText.getValue());
		updatedValueMap.put("CO04BB", CO04BBText.getValue());
		updatedValueMap.put("IA04BB", IA04BBText.getValue());

		if (BE04BBButton.getSelection()) {value = "S";} else {value = "N";}
		updatedValueMap.put("BE04BB", value);

		updatedValueMap.put("AL05BB", AL05BBText.getValue());
		updatedValueMap.put("IM05BB", IM05BBText.getValue());
		updatedValueMap.put("IS05BB", IS05BBText.getValue());
		updatedValueMap.put("AR05BB", AR05BBText.getValue());
		updatedValueMap.put("IR05BB", IR05BBText.getValue());
		updatedValueMap.put("CO05BB", CO05BBText.getValue());
		updatedValueMap.put("IA05BB", IA05BBText.getValue());

		if (BE05BBButton.getSelection()) {value = "S";} else {value = "N";}
		updatedValueMap.put("BE05BB", value);

		updatedValueMap.put("AL06BB", AL06BBText.getValue());
		updatedValueMap.put("IM06BB", IM06BBText.getValue());
		updatedValueMap.put("IS06BB", IS06BBText.getValue());
		updatedValueMap.put("AR06BB", AR06BBText.getValue());
		updatedValueMap.put("IR06BB", IR06BBText.getValue());
		updatedValueMap.put("CO06BB", CO06BBText.getValue());
		updatedValueMap.put("IA06BB", IA06BBText.getValue());

		if (BE06BBButton.getSelection()) {value = "S";} else {value = "N";}
		updatedValueMap.put("BE06BB", value);

		updatedValueMap.put("INS1BB", INS1BBText.getValue());
		updatedValueMap.put("INS2BB", INS2BBText.getValue());
		// The seven TPE2 combos pair with the seven IME2 amounts, numbered the same way as the
		// TPES group. TPE2BB and IME2BB are the first pair, followed by 22 to 27.
		updatedValueMap.put("TPE2BB", TPE2BBCombo.getItem(TPE2BBCombo.getSelectionIndex()).trim());
		updatedValueMap.put("TPE22BB", TPE22BBCombo.getItem(TPE22BBCombo.getSelectionIndex()).trim());
		updatedValueMap.put("TPE23BB", TPE23BBCombo.getItem(TPE23BBCombo.getSelectionIndex()).trim());
		updatedValueMap.put("TPE24BB", TPE24BBCombo.getItem(TPE24BBCombo.getSelectionIndex()).trim());
		updatedValueMap.put("TPE25BB", TPE25BBCombo.getItem(TPE25BBCombo.getSelectionIndex()).trim());
		updatedValueMap.put("TPE26BB", TPE26BBCombo.getItem(TPE26BBCombo.getSelectionIndex()).trim());
		updatedValueMap.put("TPE27BB", TPE27BBCombo.getItem(TPE27BBCombo.getSelectionIndex()).trim());
		updatedValueMap.put("IME2BB", IME2BBText.getValue());
		updatedValueMap.put("IME22BB", IME22BBText.getValue());
		updatedValueMap.put("IME23BB", IME23BBText.getValue());
		updatedValueMap.put("IME24BB", IME24BBText.getValue());
		updatedValueMap.put("IME25BB", IME25BBText.getValue());
		updatedValueMap.put("IME26BB", IME26BBText.getValue());
		updatedValueMap.put("IME27BB", IME27BBText.getValue());
		updatedValueMap.put("CLS2BB", CLS2BBCombo.getItem(CLS2BBCombo.getSelectionIndex()).trim());
		// Rows 21 to 26 each hold three amounts (AS, IS, SS) and no check box. The IS keys here
		// carry the suffixes 21 to 26, so they never collide with IS01BB to IS06BB above.
		updatedValueMap.put("AS21BB", AS21BBText.getValue());
		updatedValueMap.put("IS21BB", IS21BBText.getValue());
		updatedValueMap.put("SS21BB", SS21BBText.getValue());
		updatedValueMap.put("AS22BB", AS22BBText.getValue());
		updatedValueMap.put("IS22BB", IS22BBText.getValue());
		updatedValueMap.put("SS22BB", SS22BBText.getValue());
		updatedValueMap.put("AS23BB", AS23BBText.getValue());
		updatedValueMap.put("IS23BB", IS23BBText.getValue());
		updatedValueMap.put("SS23BB", SS23BBText.getValue());
		updatedValueMap.put("AS24BB", AS24BBText.getValue());
		updatedValueMap.put("IS24BB", IS24BBText.getValue());
		updatedValueMap.put("SS24BB", SS24BBText.getValue());
		updatedValueMap.put("AS25BB", AS25BBText.getValue());
		updatedValueMap.put("IS25BB", IS25BBText.getValue());
		updatedValueMap.put("SS25BB", SS25BBText.getValue());
		updatedValueMap.put("AS26BB", AS26BBText.getValue());
		updatedValueMap.put("IS26BB", IS26BBText.getValue());
		updatedValueMap.put("SS26BB", SS26BBText.getValue());
		updatedValueMap.put("SNS1BB", SNS1BBText.getValue());
		updatedValueMap.put("SNS2BB", SNS2BBText.getValue());
		// Rows J01 to J06 each hold five amounts (AJ, IJ, SJ, RJ, EJ) followed by one BJ check
		// box, stored as "S" or "N".
		updatedValueMap.put("AJ01BB", AJ01BBText.getValue());
		updatedValueMap.put("IJ01BB", IJ01BBText.getValue());
		updatedValueMap.put("SJ01BB", SJ01BBText.getValue());
		updatedValueMap.put("RJ01BB", RJ01BBText.getValue());
		updatedValueMap.put("EJ01BB", EJ01BBText.getValue());

		if (BJ01BBButton.getSelection()) {value = "S";} else {value = "N";}
		updatedValueMap.put("BJ01BB", value);

		updatedValueMap.put("AJ02BB", AJ02BBText.getValue());
		updatedValueMap.put("IJ02BB", IJ02BBText.getValue());
		updatedValueMap.put("SJ02BB", SJ02BBText.getValue());
		updatedValueMap.put("RJ02BB", RJ02BBText.getValue());
		updatedValueMap.put("EJ02BB", EJ02BBText.getValue());

		if (BJ02BBButton.getSelection()) {value = "S";} else {value = "N";}
		updatedValueMap.put("BJ02BB", value);

		updatedValueMap.put("AJ03BB", AJ03BBText.getValue());
		updatedValueMap.put("IJ03BB", IJ03BBText.getValue());
		updatedValueMap.put("SJ03BB", SJ03BBText.getValue());
		updatedValueMap.put("RJ03BB", RJ03BBText.getValue());
		updatedValueMap.put("EJ03BB", EJ03BBText.getValue());

		if (BJ03BBButton.getSelection()) {value = "S";} else {value = "N";}
		updatedValueMap.put("BJ03BB", value);

		updatedValueMap.put("AJ04BB", AJ04BBText.getValue());
		updatedValueMap.put("IJ04BB", IJ04BBText.getValue());
		updatedValueMap.put("SJ04BB", SJ04BBText.getValue());
		updatedValueMap.put("RJ04BB", RJ04BBText.getValue());
		updatedValueMap.put("EJ04BB", EJ04BBText.getValue());

		if (BJ04BBButton.getSelection()) {value = "S";} else {value = "N";}
		updatedValueMap.put("BJ04BB", value);

		updatedValueMap.put("AJ05BB", AJ05BBText.getValue());
		updatedValueMap.put("IJ05BB", IJ05BBText.getValue());
		updatedValueMap.put("SJ05BB", SJ05BBText.getValue());
		updatedValueMap.put("RJ05BB", RJ05BBText.getValue());
		updatedValueMap.put("EJ05BB", EJ05BBText.getValue());

		if (BJ05BBButton.getSelection()) {value = "S";} else {value = "N";}
		updatedValueMap.put("BJ05BB", value);

		updatedValueMap.put("AJ06BB", AJ06BBText.getValue());
		updatedValueMap.put("IJ06BB", IJ06BBText.getValue());
		updatedValueMap.put("SJ06BB", SJ06BBText.getValue());
		updatedValueMap.put("RJ06BB", RJ06BBText.getValue());
		updatedValueMap.put("EJ06BB", EJ06BBText.getValue());

		if (BJ06BBButton.getSelection()) {value = "S";} else {value = "N";}
		updatedValueMap.put("BJ06BB", value);

		// For each index 01 to 15, an SI formatted value is followed by a CA plain text field. The
		// CA fields are read with getText and trimmed like the other plain text fields, while the
		// SI fields go in untouched.
		updatedValueMap.put("SI01BB", SI01BBText.getValue());
		updatedValueMap.put("CA01BB", CA01BBText.getText().trim());
		updatedValueMap.put("SI02BB", SI02BBText.getValue());
		updatedValueMap.put("CA02BB", CA02BBText.getText().trim());
		updatedValueMap.put("SI03BB", SI03BBText.getValue());
		updatedValueMap.put("CA03BB", CA03BBText.getText().trim());
		updatedValueMap.put("SI04BB", SI04BBText.getValue());
		updatedValueMap.put("CA04BB", CA04BBText.getText().trim());
		updatedValueMap.put("SI05BB", SI05BBText.getValue());
		updatedValueMap.put("CA05BB", CA05BBText.getText().trim());
		updatedValueMap.put("SI06BB", SI06BBText.getValue());
		updatedValueMap.put("CA06BB", CA06BBText.getText().trim());
		updatedValueMap.put("SI07BB", SI07BBText.getValue());
		updatedValueMap.put("CA07BB", CA07BBText.getText().trim());
		updatedValueMap.put("SI08BB", SI08BBText.getValue());
		updatedValueMap.put("CA08BB", CA08BBText.getText().trim());
		updatedValueMap.put("SI09BB", SI09BBText.getValue());
		updatedValueMap.put("CA09BB", CA09BBText.getText().trim());
		updatedValueMap.put("SI10BB", SI10BBText.getValue());
		updatedValueMap.put("CA10BB", CA10BBText.getText().trim());
		updatedValueMap.put("SI11BB", SI11BBText.getValue());
		updatedValueMap.put("CA11BB", CA11BBText.getText().trim());
		updatedValueMap.put("SI12BB", SI12BBText.getValue());
		updatedValueMap.put("CA12BB", CA12BBText.getText().trim());
		updatedValueMap.put("SI13BB", SI13BBText.getValue());
		updatedValueMap.put("CA13BB", CA13BBText.getText().trim());
		updatedValueMap.put("SI14BB", SI14BBText.getValue());
		updatedValueMap.put("CA14BB", CA14BBText.getText().trim());
		updatedValueMap.put("SI15BB", SI15BBText.getValue());
		updatedValueMap.put("CA15BB", CA15BBText.getText().trim());
	}
}
