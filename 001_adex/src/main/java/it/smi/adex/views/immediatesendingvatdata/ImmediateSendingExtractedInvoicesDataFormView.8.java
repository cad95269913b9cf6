package it.smi.adex.views.immediatesendingvatdata;

import it.smi.palmax.widgets.basic.DateChooserCombo;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.nebula.widgets.formattedtext.FormattedText;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.ISaveablePart2;
import org.eclipse.ui.part.ViewPart;

/**
 * Editor-style view that joins the workbench save lifecycle through ISaveablePart2. Dirty state
 * comes from comparing two value maps, not from widget events.
 */
public class ImmediateSendingExtractedInvoicesDataFormView extends ViewPart implements ISaveablePart2 {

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
	 * The Combo fields are static, so they are shared by every instance of this view; resetting or
	 * selecting in one open view changes the same widget reference for all of them.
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
	protected static Combo TPE22BBCombo;
	protected static Combo TPE23BBCombo;
	protected static Combo TPE24BBCombo;
	protected static Combo TPE25BBCombo;
	protected static Combo TPE26BBCombo;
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
	protected FormattedText AS21BBText;
	protected FormattedText IS21BBText;
	protected FormattedText SS21BBText;
	protected FormattedText AS22BBText;
	protected FormattedText IS22BBText;
	protected FormattedText SS22BBText;
	protected FormattedText AS23BBText;
	protected FormattedText IS23BBText;
	protected FormattedText SS23BBText;
	protected FormattedText AS24BBText;
	protected Text CA01BBText;

	private boolean checkData() { return true;//To update with specific data checks

		
	}

	/**
	 * Resets the form to its blank state. Plain texts become empty, date choosers are cleared with
	 * null, combos go to their first entry, numeric FormattedText fields go to 0 and check buttons
	 * are unselected. Every widget must already be created, or the first unset field throws a
	 * NullPointerException.
	 */
	private void loadDefault() {
		NIEMBBText.setText("");
		CIEMBBText.setText("");
		TPEMBBText.setText("");
		IDEMBBText.setText("");
		DENCBBText.setText("");
		NIRLBBText.setText("");
		NICOBBText.setText("");
		CICOBBText.setText("");
		TPCOBBText.setText("");
		IDCOBBText.setText("");
		NRREBBText.setText("");
		NIFRBBText.setText("");
		SERIBBText.setText("");
		SERFBBText.setText("");
		DTFTBBDatetime.setValue(null);
		// Index 0 is the default entry of each combo. SWT ignores an out-of-range index, so an
		// empty combo simply stays without a selection.
		TPFTBBCombo.select(0);
		TPRTBBCombo.select(0);
		IMPRBBText.setValue(0);
		IMSRBBText.setValue(0);
		RCRTBBText.setValue(0);
		DTOPBBDatetime.setValue(null);
		TPO1BBCombo.select(0);
		TPO2BBCombo.select(0);
		TPO3BBCombo.select(0);
		DSUPBBText.setText("");
		NRAFBBText.setText("");
		IMPOBBText.setValue(0);
		IMFTBBText.setValue(0);
		IMSIBBText.setValue(0);
		EMTRBBButton.setText("");
		DDESBBButton.setText("");
		CUPOBBButton.setText("");
		REEXBBText.setText("");
		FASIBBButton.setText("");
		DIINBBButton.setText("");
		MACRBBButton.setText("");
		FATEBBButton.setText("");
		SEIDBBButton.setText("");
		DTRGBBDatetime.setValue(null);		
		IVDTBBText.setValue(0);
		DTSUBBButton.setSelection(false);		
		ESDTBBText.setValue(0);
		PRDTBBCombo.select(0);
		TPESBBCombo.select(0);
		TPES2BBCombo.select(0);
		TPES3BBCombo.select(0);
		TPES4BBCombo.select(0);
		TPES5BBCombo.select(0);
		TPES6BBCombo.select(0);
		TPES7BBCombo.select(0);
		TPESBBCombo.select(0);
		TPE22BBCombo.select(0);
		TPE23BBCombo.select(0);
		TPE24BBCombo.select(0);
		TPE25BBCombo.select(0);
		TPE26BBCombo.select(0);
		TPES7BBCombo.select(0);
		IMESBBText.setValue(0);
		IMES2BBText.setValue(0);
		IMES3BBText.setValue(0);
		IMES4BBText.setValue(0);
		IMES5BBText.setValue(0);
		IMES6BBText.setValue(0);
		IMES7BBText.setValue(0);
		CLSOBBCombo.select(0);

		AL01BBText.setValue(0);
		IM01BBText.setValue(0);
		IS01BBText.setValue(0);
		AR01BBText.setValue(0);
		IR01BBText.setValue(0);
		CO01BBText.setValue(0);
		IA01BBText.setValue(0);
		BE01BBButton.setSelection(false);
		
		AL02BBText.setValue(0);
		IM02BBText.setValue(0);
		IS02BBText.setValue(0);
		AR02BBText.setValue(0);
		IR02BBText.setValue(0);
		CO02BBText.setValue(0);
		IA02BBText.setValue(0);
		BE02BBButton.setSelection(false);

		AL03BBText.setValue(0);
		IM03BBText.setValue(0);
		IS03BBText.setValue(0);
		AR03BBText.setValue(0);
		IR03BBText.setValue(0);
		CO03BBText.setValue(0);
		IA03BBText.setValue(0);
		BE03BBButton.setSelection(false);

		AL04BBText.setValue(0);
		IM04BBText.setValue(0);
		IS04BBText.setValue(0);
		AR04BBText.setValue(0);
		IR04BBText.setValue(0);
		CO04BBText.setValue(0);
		IA04BBText.setValue(0);
		BE04BBButton.setSelection(false);

		AL05BBText.setValue(0);
		IM05BBText.setValue(0);
		IS05BBText.setValue(0);
		AR05BBText.setValue(0);
		IR05BBText.setValue(0);
		CO05BBText.setValue(0);
		IA05BBText.setValue(0);
		BE05BBButton.setSelection(false);
		
		AL06BBText.setValue(0);
		IM06BBText.setValue(0);
		IS06BBText.setValue(0);
		AR06BBText.setValue(0);
		IR06BBText.setValue(0);
		CO06BBText.setValue(0);
		IA06BBText.setValue(0);
		BE06BBButton.setSelection(false);
		
		INS1BBText.setValue(0);
		INS2BBText.setValue(0);

		AS21BBText.setValue(0);
		IS21BBText.setValue(0);
		SS21BBText.setValue(0);
		AS22BBText.setValue(0);
		IS22BBText.setValue(0);
		SS22BBText.setValue(0);
		AS23BBText.setValue(0);
		IS23BBText.setValue(0);
		SS23BBText.setValue(0);
		AS24BBText.setValue(0);
		IS24BBText.setValue(0);
		SS24BBText.setValue(0);
		AS25BBText.setValue(0);
		IS25BBText.setValue(0);
		SS25BBText.setValue(0);
		AS26BBText.setValue(0);
		IS26BBText.setValue(0);
		SS26BBText.setValue(0);
		SNS1BBText.setValue(0);
		SNS2BBText.setValue(0);
		
		
		AJ01BBText.setValue(0);
		IJ01BBText.setValue(0);
		SJ01BBText.setValue(0);
		RJ01BBText.setValue(0);
		EJ01BBText.setValue(0);
		BJ01BBButton.setSelection(false);
		
		
		AJ02BBText.setValue(0);
		IJ02BBText.setValue(0);
		SJ02BBText.setValue(0);
		RJ02BBText.setValue(0);
		EJ02BBText.setValue(0);
		BJ02BBButton.setSelection(false);
		
		
		AJ03BBText.setValue(0);
		IJ03BBText.setValue(0);
		SJ03BBText.setValue(0);
		RJ03BBText.setValue(0);
		EJ03BBText.setValue(0);
		BJ03BBButton.setSelection(false);
		
		
		AJ04BBText.setValue(0);
		IJ04BBText.setValue(0);
		SJ04BBText.setValue(0);
		RJ04BBText.setValue(0);
		EJ04BBText.setValue(0);
		BJ04BBButton.setSelection(false);		
		
		AJ05BBText.setValue(0);
		IJ05BBText.setValue(0);
		SJ05BBText.setValue(0);
		RJ05BBText.setValue(0);
		EJ05BBText.setValue(0);
		BJ05BBButton.setSelection(false);
		
		AJ06BBText.setValue(0);
		IJ06BBText.setValue(0);
		SJ06BBText.setValue(0);
		RJ06BBText.setValue(0);
		EJ06BBText.setValue(0);
		BJ06BBButton.setSelection(false);
		
		SI01BBText.setValue(0);
		CA01BBText.setText("");
		SI02BBText.setValue(0);
		CA02BBText.setText("");
		SI03BBText.setValue(0);
		CA03BBText.setText("");
		SI04BBText.setValue(0);
		CA04BBText.setText("");
		SI05BBText.setValue(0);
		CA05BBText.setText("");
		SI06BBText.setValue(0);
		CA06BBText.setText("");
		SI07BBText.setValue(0);
		CA07BBText.setText("");
		SI08BBText.setValue(0);
		CA08BBText.setText("");
		SI09BBText.setValue(0);
		CA09BBText.setText("");
		SI10BBText.setValue(0);
		CA10BBText.setText("");
		SI11BBText.setValue(0);
		CA11BBText.setText("");
		SI12BBText.setValue(0);
		CA12BBText.setText("");
		SI13BBText.setValue(0);
		CA13BBText.setText("");
		SI14BBText.setValue(0);
		CA14BBText.setText("");
		SI15BBText.setValue(0);
		CA15BBText.setText("");
	}

	@Override
	public void doSave(IProgressMonitor monitor) {
		persist();
	}

	@Override
	public void doSaveAs() {
		// nothing to do
	}

	@Override
	public boolean isDirty() {
		// verifica se i valori aggiornati sono diversi da quelli originali
		boolean isDirty = false;
		// With no original snapshot there is nothing to compare, so a view that was never loaded
		// is always clean.
		if (originalValueMap == null) {
			return false;
		}
		Set<Map.Entry<String,Object>> set = originalValueMap.entrySet();
		Iterator<Map.Entry<String,Object>> iterator = set.iterator();
		while(iterator.hasNext()) {
			Map.Entry<String,Object> dataValue = iterator.next();
			String key = dataValue.getKey();
			// Example: original {"A"=1, "B"=2} and updated {"A"=1, "B"=3} makes the part dirty.
			// Updated {"A"=1} stays clean, because "B" is simply absent from it. The comparison
			// calls equals on the original value, so an updated null against a non-null original
			// counts as a change.
			if (updatedValueMap != null
					&& updatedValueMap.containsKey(key) &&
						!dataValue.getValue().equals(updatedValueMap.get(key)) ) {
				isDirty = true;
				// The first difference decides the result, so the remaining entries are not
				// checked.
				break;
			}
		}
		return isDirty;
	}

	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}

	@Override
	public boolean isSaveOnCloseNeeded() {
		return false;
	}
	@Override
	public void setFocus() {
	}

	@Override
	public int promptToSaveOnClose() {
		// The value 0 is ISaveablePart2.YES. If the workbench does ask, the part answers "save"
		// without showing its own dialog.
		return 0;
	}
}
