package it.smi.adex.views.immediatesendingvatdata;
import it.smi.palmax.widgets.basic.DateChooserCombo;

import java.math.BigDecimal;
import org.eclipse.jface.action.Action;
import org.eclipse.nebula.widgets.formattedtext.FormattedText;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.ISaveablePart2;
import org.eclipse.ui.part.ViewPart;

/**
 * Eclipse view that edits one extracted invoice record. It implements ISaveablePart2 so the
 * workbench can query the view's save state. Widgets are grouped into issuer, customer, header,
 * summary, plafond and row sections. Each field's value is read from the originalValueMap key
 * whose name is the widget name without its type suffix.
 */
public class ImmediateSendingExtractedInvoicesDataFormView extends ViewPart 
implements ISaveablePart2 {
	
	//Issuer section
	protected Text NIEMBBText;
	protected Text CIEMBBText;
	protected Text TPEMBBText;
	protected Text IDEMBBText;

	//Customer section
	protected Text DENCBBText;
	protected Text NIRLBBText;
	protected Text NICOBBText;
	protected Text CICOBBText;
	protected Text TPCOBBText;
	protected Text IDCOBBText;
	protected Text NRREBBText;
	protected Text NIFRBBText;
	
	//Header
	protected Text SERIBBText;
	protected Text SERFBBText;
	protected DateChooserCombo DTFTBBDatetime;
	/**
	 * The combos are static, so one instance is shared by every open instance of this view. The
	 * removeAll/add refill in loadData and the tooltips set there apply to all of them, and the
	 * last load wins.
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

	//Summary data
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
	
	//Additional summary data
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
	
	//Rows 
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
	
	//Plafond extra line
	protected FormattedText INS1BBText;  
	protected FormattedText INS2BBText; 

	/**
	 * Enabled together with save when a record is loaded. Disabled together with save when the
	 * record status locks editing.
	 */
	private Action reload;
	
	/**
	 * Fills the form from the current record and sets which controls are editable. It returns
	 * false when there is no record, after loadDefault. It also returns false when a required
	 * value in originalValueMap is null. It returns true only after every widget has been filled.
	 * The order matters: first enable everything, then narrow by status or by the valEMRCBB type,
	 * then rebuild the combo item lists, then select the stored values.
	 */
	protected boolean loadData()
	{			
		boolean haveRecord = false;
		
		//Retrieve record
		haveRecord = dbToVideoExchange();

// These tooltip texts start empty and are assigned only in the DTE and DTR cases. Any other path
// reaches the shared setToolTipText calls below with empty text, which clears the tooltips.
String tooltipOperazione = "";
String tooltipPeriodoDetrazione = "";
String tooltipTipoEsenzione = "";
String tooltipTipoFattura = "";

		// With no record the defaults are shown, and the return stops here before any control is
		// enabled.
		if(!haveRecord)
		{
			loadDefault();
			return haveRecord;
		}

		// Start from a fully editable form. The status lock and the DTE/DTR cases below then only
		// switch off, or back on, their own subsets. Without this step a record loaded after a
		// locked one would stay read-only.
		save.setEnabled(true);
		reload.setEnabled(true);
		NIEMBBText.setEnabled(true);
		CIEMBBText.setEnabled(true);
		TPEMBBText.setEnabled(true);
		IDEMBBText.setEnabled(true);
		DENCBBText.setEnabled(true);
		NIRLBBText.setEnabled(true);
		NICOBBText.setEnabled(true);
		CICOBBText.setEnabled(true);
		TPCOBBText.setEnabled(true);
		IDCOBBText.setEnabled(true);
		NRREBBText.setEnabled(true);
		NIFRBBText.setEnabled(true);			

		DTRGBBDatetime.setEnabled(true);
		// FormattedText is not itself a Control, so it is enabled through getControl(). Text,
		// Combo, Button and DateChooserCombo are enabled directly.
		IVDTBBText.getControl().setEnabled(true);
		DTSUBBButton.setEnabled(true);
		ESDTBBText.getControl().setEnabled(true);
		PRDTBBCombo.setEnabled(true);
	
		SERIBBText.setEnabled(true);
		SERFBBText.setEnabled(true);
		DTFTBBDatetime.setEnabled(true);
		TPFTBBCombo.setEnabled(true);
		TPRTBBCombo.setEnabled(true);
		IMPRBBText.getControl().setEnabled(true);
		IMSRBBText.getControl().setEnabled(true);
		RCRTBBText.getControl().setEnabled(true);
		DTOPBBDatetime.setEnabled(true);
		TPO1BBCombo.setEnabled(true);
		TPO2BBCombo.setEnabled(true);
		TPO3BBCombo.setEnabled(true);
		DSUPBBText.setEnabled(true);
		NRAFBBText.setEnabled(true);
		IMPOBBText.getControl().setEnabled(true);
		IMFTBBText.getControl().setEnabled(true);
		IMSIBBText.getControl().setEnabled(true);
		EMTRBBButton.setEnabled(true);
		DDESBBButton.setEnabled(true);
		CUPOBBButton.setEnabled(true);
		REEXBBText.setEnabled(true);
		FASIBBButton.setEnabled(true);
		DIINBBButton.setEnabled(true);
		MACRBBButton.setEnabled(true);
		FATEBBButton.setEnabled(true);
		SEIDBBButton.setEnabled(true);
		TPESBBCombo.setEnabled(true);
		TPES2BBCombo.setEnabled(true);
		TPES3BBCombo.setEnabled(true);
		TPES4BBCombo.setEnabled(true);
		TPES5BBCombo.setEnabled(true);
		TPES6BBCombo.setEnabled(true);
		TPES7BBCombo.setEnabled(true);
		IMESBBText.getControl().setEnabled(true);
		IMES2BBText.getControl().setEnabled(true);
		IMES3BBText.getControl().setEnabled(true);
		IMES4BBText.getControl().setEnabled(true);
		IMES5BBText.getControl().setEnabled(true);
		IMES6BBText.getControl().setEnabled(true);
		IMES7BBText.getControl().setEnabled(true);
		CLSOBBCombo.setEnabled(true);
		INS1BBText.getControl().setEnabled(true);
		INS2BBText.getControl().setEnabled(true);
		
		AL01BBText.getControl().setEnabled(true); 
		IM01BBText.getControl().setEnabled(true);  
		IS01BBText.getControl().setEnabled(true); 
		AR01BBText.getControl().setEnabled(true); 
		
		AL02BBText.getControl().setEnabled(true); 
		IM02BBText.getControl().setEnabled(true);  
		IS02BBText.getControl().setEnabled(true); 
		AR02BBText.getControl().setEnabled(true); 
		
		AL03BBText.getControl().setEnabled(true); 
		IM03BBText.getControl().setEnabled(true);  
		IS03BBText.getControl().setEnabled(true); 
		AR03BBText.getControl().setEnabled(true); 

		AL04BBText.getControl().setEnabled(true); 
		IM04BBText.getControl().setEnabled(true);  
		IS04BBText.getControl().setEnabled(true); 
		AR04BBText.getControl().setEnabled(true); 
		
		AL05BBText.getControl().setEnabled(true); 
		IM05BBText.getControl().setEnabled(true);  
		IS05BBText.getControl().setEnabled(true); 
		AR05BBText.getControl().setEnabled(true); 
		
		AL06BBText.getControl().setEnabled(true); 
		IM06BBText.getControl().setEnabled(true);  
		IS06BBText.getControl().setEnabled(true); 
		AR06BBText.getControl().setEnabled(true); 
		CO01BBText.getControl().setEnabled(true); 
		IA01BBText.getControl().setEnabled(true); 
		CO02BBText.getControl().setEnabled(true); 
		IA02BBText.getControl().setEnabled(true); 
		CO03BBText.getControl().setEnabled(true); 
		IA03BBText.getControl().setEnabled(true); 
		CO04BBText.getControl().setEnabled(true); 
		IA04BBText.getControl().setEnabled(true); 
		CO05BBText.getControl().setEnabled(true); 
		IA05BBText.getControl().setEnabled(true); 
		CO06BBText.getControl().setEnabled(true); 
		IA06BBText.getControl().setEnabled(true); 
		IR01BBText.getControl().setEnabled(true); 
		IR02BBText.getControl().setEnabled(true); 
		IR03BBText.getControl().setEnabled(true); 
		IR04BBText.getControl().setEnabled(true); 
		IR05BBText.getControl().setEnabled(true); 
		IR06BBText.getControl().setEnabled(true); 
		BE01BBButton.setEnabled(true); 
		BE02BBButton.setEnabled(true); 
		BE03BBButton.setEnabled(true); 
		BE04BBButton.setEnabled(true); 
		BE05BBButton.setEnabled(true); 
		BE06BBButton.setEnabled(true); 	

		//Plafond components
		TPE2BBCombo.setEnabled(true);
		TPE22BBCombo.setEnabled(true);
		TPE23BBCombo.setEnabled(true);
		TPE24BBCombo.setEnabled(true);
		TPE25BBCombo.setEnabled(true);
		TPE26BBCombo.setEnabled(true);
		TPE27BBCombo.setEnabled(true);
		IME2BBText.getControl().setEnabled(true);
		IME22BBText.getControl().setEnabled(true);
		IME23BBText.getControl().setEnabled(true);
		IME24BBText.getControl().setEnabled(true);
		IME25BBText.getControl().setEnabled(true);
		IME26BBText.getControl().setEnabled(true);
		IME27BBText.getControl().setEnabled(true);
		CLS2BBCombo.setEnabled(true);
		SNS1BBText.getControl().setEnabled(true);
		SNS2BBText.getControl().setEnabled(true);
		AS21BBText.getControl().setEnabled(true); 
		IS21BBText.getControl().setEnabled(true); 	
		SS21BBText.getControl().setEnabled(true);
		AS22BBText.getControl().setEnabled(true); 
		IS22BBText.getControl().setEnabled(true); 	
		SS22BBText.getControl().setEnabled(true);
		AS23BBText.getControl().setEnabled(true); 
		IS23BBText.getControl().setEnabled(true); 	
		SS23BBText.getControl().setEnabled(true);
		AS24BBText.getControl().setEnabled(true); 
		IS24BBText.getControl().setEnabled(true); 	
		SS24BBText.getControl().setEnabled(true);
		AS25BBText.getControl().setEnabled(true); 
		IS25BBText.getControl().setEnabled(true); 	
		SS25BBText.getControl().setEnabled(true);
		AS26BBText.getControl().setEnabled(true); 
		IS26BBText.getControl().setEnabled(true); 	
		SS26BBText.getControl().setEnabled(true);

		AJ01BBText.getControl().setEnabled(true); 
		IJ01BBText.getControl().setEnabled(true); 
		SJ01BBText.getControl().setEnabled(true); 
		RJ01BBText.getControl().setEnabled(true); 
		EJ01BBText.getControl().setEnabled(true); 
		BJ01BBButton.setEnabled(true); 
		
		AJ02BBText.getControl().setEnabled(true); 
		IJ02BBText.getControl().setEnabled(true); 
		SJ02BBText.getControl().setEnabled(true); 
		RJ02BBText.getControl().setEnabled(true); 
		EJ02BBText.getControl().setEnabled(true); 
		BJ02BBButton.setEnabled(true); 
		
		AJ03BBText.getControl().setEnabled(true); 
		IJ03BBText.getControl().setEnabled(true); 
		SJ03BBText.getControl().setEnabled(true); 
		RJ03BBText.getControl().setEnabled(true); 
		EJ03BBText.getControl().setEnabled(true); 
		BJ03BBButton.setEnabled(true); 	
		
		AJ04BBText.getControl().setEnabled(true); 
		IJ04BBText.getControl().setEnabled(true); 
		SJ04BBText.getControl().setEnabled(true); 
		RJ04BBText.getControl().setEnabled(true); 
		EJ04BBText.getControl().setEnabled(true); 
		BJ04BBButton.setEnabled(true); 	
		
		AJ05BBText.getControl().setEnabled(true); 
		IJ05BBText.getControl().setEnabled(true); 
		SJ05BBText.getControl().setEnabled(true); 
		RJ05BBText.getControl().setEnabled(true); 
		EJ05BBText.getControl().setEnabled(true); 
		BJ05BBButton.setEnabled(true); 	
		
		AJ06BBText.getControl().setEnabled(true); 
		IJ06BBText.getControl().setEnabled(true); 
		SJ06BBText.getControl().setEnabled(true); 
		RJ06BBText.getControl().setEnabled(true); 
		EJ06BBText.getControl().setEnabled(true); 
		BJ06BBButton.setEnabled(true); 	

		SI01BBText.getControl().setEnabled(true);
		CA01BBText.setEnabled(true);
		SI02BBText.getControl().setEnabled(true);
		CA02BBText.setEnabled(true);
		SI03BBText.getControl().setEnabled(true);
		CA03BBText.setEnabled(true);
		SI04BBText.getControl().setEnabled(true);
		CA04BBText.setEnabled(true);
		SI05BBText.getControl().setEnabled(true);
		CA05BBText.setEnabled(true);
		SI06BBText.getControl().setEnabled(true);
		CA06BBText.setEnabled(true);
		SI07BBText.getControl().setEnabled(true);
		CA07BBText.setEnabled(true);
		SI08BBText.getControl().setEnabled(true);
		CA08BBText.setEnabled(true);
		SI09BBText.getControl().setEnabled(true);
		CA09BBText.setEnabled(true);
		SI10BBText.getControl().setEnabled(true);
		CA10BBText.setEnabled(true);
		SI11BBText.getControl().setEnabled(true);
		CA11BBText.setEnabled(true);
		SI12BBText.getControl().setEnabled(true);
		CA12BBText.setEnabled(true);
		SI13BBText.getControl().setEnabled(true);
		CA13BBText.setEnabled(true);
		SI14BBText.getControl().setEnabled(true);
		CA14BBText.setEnabled(true);
		SI15BBText.getControl().setEnabled(true);
		CA15BBText.setEnabled(true);

		if (valSTATBB.equals("I") || valSTATBB.equals ("C"))
		{
			//Step 0 - Blocco modifiche
			save.setEnabled(false);
			reload.setEnabled(false);
			NIEMBBText.setEnabled(false);
			CIEMBBText.setEnabled(false);
			TPEMBBText.setEnabled(false);
			IDEMBBText.setEnabled(false);
			DENCBBText.setEnabled(false);
			NIRLBBText.setEnabled(false);
			NICOBBText.setEnabled(false);
			CICOBBText.setEnabled(false);
			TPCOBBText.setEnabled(false);
			IDCOBBText.setEnabled(false);
			NRREBBText.setEnabled(false);
			NIFRBBText.setEnabled(false);			

			DTRGBBDatetime.setEnabled(false);
			IVDTBBText.getControl().setEnabled(false);
			DTSUBBButton.setEnabled(false);
			ESDTBBText.getControl().setEnabled(false);
			PRDTBBCombo.setEnabled(false);

			SERIBBText.setEnabled(false);
			SERFBBText.setEnabled(false);
			DTFTBBDatetime.setEnabled(false);
			TPFTBBCombo.setEnabled(false);
			TPRTBBCombo.setEnabled(false);
			IMPRBBText.getControl().setEnabled(false);
			IMSRBBText.getControl().setEnabled(false);
			RCRTBBText.getControl().setEnabled(false);
			DTOPBBDatetime.setEnabled(false);
			TPO1BBCombo.setEnabled(false);
			TPO2BBCombo.setEnabled(false);
			TPO3BBCombo.setEnabled(false);
			DSUPBBText.setEnabled(false);
			NRAFBBText.setEnabled(false);
			IMPOBBText.getControl().setEnabled(false);
			IMFTBBText.getControl().setEnabled(false);
			IMSIBBText.getControl().setEnabled(false);
			EMTRBBButton.setEnabled(false);
			DDESBBButton.setEnabled(false);
			CUPOBBButton.setEnabled(false);
			REEXBBText.setEnabled(false);
			FASIBBButton.setEnabled(false);
			DIINBBButton.setEnabled(false);
			MACRBBButton.setEnabled(false);
			FATEBBButton.setEnabled(false);
			SEIDBBButton.setEnabled(false);
			TPESBBCombo.setEnabled(false);
			TPES2BBCombo.setEnabled(false);
			TPES3BBCombo.setEnabled(false);
			TPES4BBCombo.setEnabled(false);
			TPES5BBCombo.setEnabled(false);
			TPES6BBCombo.setEnabled(false);
			TPES7BBCombo.setEnabled(false);
			IMESBBText.getControl().setEnabled(false);
			IMES2BBText.getControl().setEnabled(false);
			IMES3BBText.getControl().setEnabled(false);
			IMES4BBText.getControl().setEnabled(false);
			IMES5BBText.getControl().setEnabled(false);
			IMES6BBText.getControl().setEnabled(false);
			IMES7BBText.getControl().setEnabled(false);
			CLSOBBCombo.setEnabled(false);	
			INS1BBText.getControl().setEnabled(false);
			INS2BBText.getControl().setEnabled(false);
			
			AL01BBText.getControl().setEnabled(false); 
			IM01BBText.getControl().setEnabled(false);  
			IS01BBText.getControl().setEnabled(false); 
			AR01BBText.getControl().setEnabled(false); 
			
			AL02BBText.getControl().setEnabled(false); 
			IM02BBText.getControl().setEnabled(false);  
			IS02BBText.getControl().setEnabled(false); 
			AR02BBText.getControl().setEnabled(false); 
			
			AL03BBText.getControl().setEnabled(false); 
			IM03BBText.getControl().setEnabled(false);  
			IS03BBText.getControl().setEnabled(false); 
			AR03BBText.getControl().setEnabled(false); 

			AL04BBText.getControl().setEnabled(false); 
			IM04BBText.getControl().setEnabled(false);  
			IS04BBText.getControl().setEnabled(false); 
			AR04BBText.getControl().setEnabled(false); 
			
			AL05BBText.getControl().setEnabled(false); 
			IM05BBText.getControl().setEnabled(false);  
			IS05BBText.getControl().setEnabled(false); 
			AR05BBText.getControl().setEnabled(false); 
			
			AL06BBText.getControl().setEnabled(false); 
			IM06BBText.getControl().setEnabled(false);  
			IS06BBText.getControl().setEnabled(false); 
			AR06BBText.getControl().setEnabled(false); 
			CO01BBText.getControl().setEnabled(false); 
			IA01BBText.getControl().setEnabled(false); 
			CO02BBText.getControl().setEnabled(false); 
			IA02BBText.getControl().setEnabled(false); 
			CO03BBText.getControl().setEnabled(false); 
			IA03BBText.getControl().setEnabled(false); 
			CO04BBText.getControl().setEnabled(false); 
			IA04BBText.getControl().setEnabled(false); 
			CO05BBText.getControl().setEnabled(false); 
			IA05BBText.getControl().setEnabled(false); 
			CO06BBText.getControl().setEnabled(false); 
			IA06BBText.getControl().setEnabled(false); 
			IR01BBText.getControl().setEnabled(false); 
			IR02BBText.getControl().setEnabled(false); 
			IR03BBText.getControl().setEnabled(false); 
			IR04BBText.getControl().setEnabled(false); 
			IR05BBText.getControl().setEnabled(false); 
			IR06BBText.getControl().setEnabled(false); 
			BE01BBButton.setEnabled(false); 
			BE02BBButton.setEnabled(false); 
			BE03BBButton.setEnabled(false); 
			BE04BBButton.setEnabled(false); 
			BE05BBButton.setEnabled(false); 
			BE06BBButton.setEnabled(false); 

			TPE2BBCombo.setEnabled(false);
			TPE22BBCombo.setEnabled(false);
			TPE23BBCombo.setEnabled(false);
			TPE24BBCombo.setEnabled(false);
			TPE25BBCombo.setEnabled(false);
			TPE26BBCombo.setEnabled(false);
			TPE27BBCombo.setEnabled(false);
			IME2BBText.getControl().setEnabled(false);
			IME22BBText.getControl().setEnabled(false);
			IME23BBText.getControl().setEnabled(false);
			IME24BBText.getControl().setEnabled(false);
			IME25BBText.getControl().setEnabled(false);
			IME26BBText.getControl().setEnabled(false);
			IME27BBText.getControl().setEnabled(false);
			CLS2BBCombo.setEnabled(false);
			SNS1BBText.getControl().setEnabled(false);
			SNS2BBText.getControl().setEnabled(false);
			AS21BBText.getControl().setEnabled(false); 
			IS21BBText.getControl().setEnabled(false); 	
			SS21BBText.getControl().setEnabled(false);
			AS22BBText.getControl().setEnabled(false); 
			IS22BBText.getControl().setEnabled(false); 	
			SS22BBText.getControl().setEnabled(false);
			AS23BBText.getControl().setEnabled(false); 
			IS23BBText.getControl().setEnabled(false); 	
			SS23BBText.getControl().setEnabled(false);
			AS24BBText.getControl().setEnabled(false); 
			IS24BBText.getControl().setEnabled(false); 	
			SS24BBText.getControl().setEnabled(false);
			AS25BBText.getControl().setEnabled(false); 
			IS25BBText.getControl().setEnabled(false); 	
			SS25BBText.getControl().setEnabled(false);
			AS26BBText.getControl().setEnabled(false); 
			IS26BBText.getControl().setEnabled(false); 	
			SS26BBText.getControl().setEnabled(false);

			AJ01BBText.getControl().setEnabled(false); 
			IJ01BBText.getControl().setEnabled(false); 
			SJ01BBText.getControl().setEnabled(false); 
			RJ01BBText.getControl().setEnabled(false); 
			EJ01BBText.getControl().setEnabled(false); 
			BJ01BBButton.setEnabled(false); 
			
			AJ02BBText.getControl().setEnabled(false); 
			IJ02BBText.getControl().setEnabled(false); 
			SJ02BBText.getControl().setEnabled(false); 
			RJ02BBText.getControl().setEnabled(false); 
			EJ02BBText.getControl().setEnabled(false); 
			BJ02BBButton.setEnabled(false); 
			
			AJ03BBText.getControl().setEnabled(false); 
			IJ03BBText.getControl().setEnabled(false); 
			SJ03BBText.getControl().setEnabled(false); 
			RJ03BBText.getControl().setEnabled(false); 
			EJ03BBText.getControl().setEnabled(false); 
			BJ03BBButton.setEnabled(false); 	
			
			AJ04BBText.getControl().setEnabled(false); 
			IJ04BBText.getControl().setEnabled(false); 
			SJ04BBText.getControl().setEnabled(false); 
			RJ04BBText.getControl().setEnabled(false); 
			EJ04BBText.getControl().setEnabled(false); 
			BJ04BBButton.setEnabled(false); 	
			
			AJ05BBText.getControl().setEnabled(false); 
			IJ05BBText.getControl().setEnabled(false); 
			SJ05BBText.getControl().setEnabled(false); 
			RJ05BBText.getControl().setEnabled(false); 
			EJ05BBText.getControl().setEnabled(false); 
			BJ05BBButton.setEnabled(false); 	
			
			AJ06BBText.getControl().setEnabled(false); 
			IJ06BBText.getControl().setEnabled(false); 
			SJ06BBText.getControl().setEnabled(false); 
			RJ06BBText.getControl().setEnabled(false); 
			EJ06BBText.getControl().setEnabled(false); 
			BJ06BBButton.setEnabled(false); 

			SI01BBText.getControl().setEnabled(false);
			CA01BBText.setEnabled(false);
			SI02BBText.getControl().setEnabled(false);
			CA02BBText.setEnabled(false);
			SI03BBText.getControl().setEnabled(false);
			CA03BBText.setEnabled(false);
			SI04BBText.getControl().setEnabled(false);
			CA04BBText.setEnabled(false);
			SI05BBText.getControl().setEnabled(false);
			CA05BBText.setEnabled(false);
			SI06BBText.getControl().setEnabled(false);
			CA06BBText.setEnabled(false);
			SI07BBText.getControl().setEnabled(false);
			CA07BBText.setEnabled(false);
			SI08BBText.getControl().setEnabled(false);
			CA08BBText.setEnabled(false);
			SI09BBText.getControl().setEnabled(false);
			CA09BBText.setEnabled(false);
			SI10BBText.getControl().setEnabled(false);
			CA10BBText.setEnabled(false);
			SI11BBText.getControl().setEnabled(false);
			CA11BBText.setEnabled(false);
			SI12BBText.getControl().setEnabled(false);
			CA12BBText.setEnabled(false);
			SI13BBText.getControl().setEnabled(false);
			CA13BBText.setEnabled(false);
			SI14BBText.getControl().setEnabled(false);
			CA14BBText.setEnabled(false);
			SI15BBText.getControl().setEnabled(false);
			CA15BBText.setEnabled(false);			
		}
		else
		{
			// The switch on a String throws NullPointerException if valEMRCBB is null, so it must
			// be set whenever a record exists. Any value other than DTE or DTR falls through to
			// default. In that case everything enabled above stays enabled, the combo item lists
			// are left as they were, and the type and operation tooltips stay empty.
			switch(valEMRCBB)
			{
				// DTE path: the EMTR/DDES/CUPO/FATE/SEID flags become editable. The issuer fields
				// except NIEM become read-only, along with the DTRG/IVDT/DTSU/ESDT/PRDT summary
				// and the CO/IA/BE columns of rows 01-06, and the AS/IS/SS and AJ-BJ groups.
				case "DTE":
					//Step 0 - Abilitazione
					EMTRBBButton.setEnabled(true);
					DDESBBButton.setEnabled(true);
					CUPOBBButton.setEnabled(true);
					FATEBBButton.setEnabled(true);
					SEIDBBButton.setEnabled(true);

					//Step 1 - Disabilitazione
					CIEMBBText.setEnabled(false);
					TPEMBBText.setEnabled(false);
					IDEMBBText.setEnabled(false);
					DTRGBBDatetime.setEnabled(false);
					IVDTBBText.getControl().setEnabled(false);
					DTSUBBButton.setEnabled(false);
					ESDTBBText.getControl().setEnabled(false);
					PRDTBBCombo.setEnabled(false);
					CO01BBText.getControl().setEnabled(false);
					IA01BBText.getControl().setEnabled(false);
					BE01BBButton.setEnabled(false); 
					CO02BBText.getControl().setEnabled(false);
					IA02BBText.getControl().setEnabled(false);
					BE02BBButton.setEnabled(false); 
					CO03BBText.getControl().setEnabled(false);
					IA03BBText.getControl().setEnabled(false);
					BE03BBButton.setEnabled(false); 
					CO04BBText.getControl().setEnabled(false);
					IA04BBText.getControl().setEnabled(false);
					BE04BBButton.setEnabled(false); 
					CO05BBText.getControl().setEnabled(false);
					IA05BBText.getControl().setEnabled(false);
					BE05BBButton.setEnabled(false); 
					CO06BBText.getControl().setEnabled(false);
					IA06BBText.getControl().setEnabled(false);
					BE06BBButton.setEnabled(false); 
					
					// INS1 and INS2 are already enabled by the common step. They are set again
					// here because the DTR case turns them off.
					INS1BBText.getControl().setEnabled(true);
					INS2BBText.getControl().setEnabled(true);
					AS21BBText.getControl().setEnabled(false); 
					IS21BBText.getControl().setEnabled(false); 	
					SS21BBText.getControl().setEnabled(false);
					AS22BBText.getControl().setEnabled(false); 
					IS22BBText.getControl().setEnabled(false); 	
					SS22BBText.getControl().setEnabled(false);
					AS23BBText.getControl().setEnabled(false); 
					IS23BBText.getControl().setEnabled(false); 	
					SS23BBText.getControl().setEnabled(false);
					AS24BBText.getControl().setEnabled(false); 
					IS24BBText.getControl().setEnabled(false); 	
					SS24BBText.getControl().setEnabled(false);
					AS25BBText.getControl().setEnabled(false); 
					IS25BBText.getControl().setEnabled(false); 	
					SS25BBText.getControl().setEnabled(false);
					AS26BBText.getControl().setEnabled(false); 
					IS26BBText.getControl().setEnabled(false); 	
					SS26BBText.getControl().setEnabled(false);
					
					AJ01BBText.getControl().setEnabled(false); 
					IJ01BBText.getControl().setEnabled(false); 
					SJ01BBText.getControl().setEnabled(false); 
					RJ01BBText.getControl().setEnabled(false); 
					EJ01BBText.getControl().setEnabled(false); 
					BJ01BBButton.setEnabled(false); 
					
					AJ02BBText.getControl().setEnabled(false); 
					IJ02BBText.getControl().setEnabled(false); 
					SJ02BBText.getControl().setEnabled(false); 
					RJ02BBText.getControl().setEnabled(false); 
					EJ02BBText.getControl().setEnabled(false); 
					BJ02BBButton.setEnabled(false); 
					
					AJ03BBText.getControl().setEnabled(false); 
					IJ03BBText.getControl().setEnabled(false); 
					SJ03BBText.getControl().setEnabled(false); 
					RJ03BBText.getControl().setEnabled(false); 
					EJ03BBText.getControl().setEnabled(false); 
					BJ03BBButton.setEnabled(false); 	
					
					AJ04BBText.getControl().setEnabled(false); 
					IJ04BBText.getControl().setEnabled(false); 
					SJ04BBText.getControl().setEnabled(false); 
					RJ04BBText.getControl().setEnabled(false); 
					EJ04BBText.getControl().setEnabled(false); 
					BJ04BBButton.setEnabled(false); 	
					
					AJ05BBText.getControl().setEnabled(false); 
					IJ05BBText.getControl().setEnabled(false); 
					SJ05BBText.getControl().setEnabled(false); 
					RJ05BBText.getControl().setEnabled(false); 
					EJ05BBText.getControl().setEnabled(false); 
					BJ05BBButton.setEnabled(false); 	
					
					AJ06BBText.getControl().setEnabled(false); 
					IJ06BBText.getControl().setEnabled(false); 
					SJ06BBText.getControl().setEnabled(false); 
					RJ06BBText.getControl().setEnabled(false); 
					EJ06BBText.getControl().setEnabled(false); 
					BJ06BBButton.setEnabled(false); 	

					//Tipologia fattura								
					TPFTBBCombo.removeAll();
					// Remove all items before adding, so that repeated loads do not append
					// duplicates. The blank first entry sits at index 0, so a stored empty code
					// selects it through indexOf. DTE offers 10 items: the blank, F1-F4 and R1-R5.
					TPFTBBCombo.add("");
					TPFTBBCombo.add("F1");
					TPFTBBCombo.add("F2");
					TPFTBBCombo.add("F3");
					TPFTBBCombo.add("F4");
					TPFTBBCombo.add("R1");
					TPFTBBCombo.add("R2");
					TPFTBBCombo.add("R3");
					TPFTBBCombo.add("R4");
					TPFTBBCombo.add("R5");
					
					//Tipologia operazione
					TPO1BBCombo.removeAll();
					// DTE operation codes run from 01 to 16 with no gaps, giving 17 items with the
					// blank. The three TPO combos carry the same list, and tooltipOperazione below
					// must describe the same codes.
					TPO1BBCombo.add("");
					TPO1BBCombo.add("01");
					TPO1BBCombo.add("02");
					TPO1BBCombo.add("03");
					TPO1BBCombo.add("04");
					TPO1BBCombo.add("05");
					TPO1BBCombo.add("06");
					TPO1BBCombo.add("07");
					TPO1BBCombo.add("08");
					TPO1BBCombo.add("09");
					TPO1BBCombo.add("10");
					TPO1BBCombo.add("11");
					TPO1BBCombo.add("12");
					TPO1BBCombo.add("13");
					TPO1BBCombo.add("14");
					TPO1BBCombo.add("15");
					TPO1BBCombo.add("16");
					
					TPO2BBCombo.removeAll();
					TPO2BBCombo.add("");
					TPO2BBCombo.add("01");
					TPO2BBCombo.add("02");
					TPO2BBCombo.add("03");
					TPO2BBCombo.add("04");
					TPO2BBCombo.add("05");
					TPO2BBCombo.add("06");
					TPO2BBCombo.add("07");
					TPO2BBCombo.add("08");
					TPO2BBCombo.add("09");
					TPO2BBCombo.add("10");
					TPO2BBCombo.add("11");
					TPO2BBCombo.add("12");
					TPO2BBCombo.add("13");
					TPO2BBCombo.add("14");
					TPO2BBCombo.add("15");
					TPO2BBCombo.add("16");

					TPO3BBCombo.removeAll();
					TPO3BBCombo.add("");
					TPO3BBCombo.add("01");
					TPO3BBCombo.add("02");
					TPO3BBCombo.add("03");
					TPO3BBCombo.add("04");
					TPO3BBCombo.add("05");
					TPO3BBCombo.add("06");
					TPO3BBCombo.add("07");
					TPO3BBCombo.add("08");
					TPO3BBCombo.add("09");
					TPO3BBCombo.add("10");
					TPO3BBCombo.add("11");
					TPO3BBCombo.add("12");
					TPO3BBCombo.add("13");
					TPO3BBCombo.add("14");
					TPO3BBCombo.add("15");
					TPO3BBCombo.add("16");
					
					tooltipOperazione = 
							"01 - Operación de régimen general\n"+
							"02 - Exportación\n"+
							"03 - Operaciones a las que se aplique el régimen especial de bienes usados,\n"+
							"        objetos de arte, antigüedades y objetos de colección\n"+
							"04 - Régimen especial del oro de inversión\n"+
							"05 - Régimen especial de las agencias de viajes\n"+
							"06 - Régimen especial grupo de entidades en IVA (Nivel Avanzado)\n"+
							"07 - Régimen especial del criterio de caja\n"+
							"08 - Operaciones sujetas al IPSI / IGIC (Impuesto sobre la Producción, los Servicios y\n"+
							"        la Importación / Impuesto General Indirecto Canario)\n"+
							"09 - Facturación de las prestaciones de servicios de agencias de viaje\n"+
							"        que actúan como mediadoras en nombre y por cuenta ajena (D.A.4ª RD1619/2012)\n"+
							"10 - Cobros por cuenta de terceros de honorarios profesionales o de derechos derivados\n"+
							"        de la propiedad industrial, de autor u otros por cuenta de sus socios, asociados\n"+
							"        o colegiados efectuados por sociedades, asociaciones, colegios profesionales\n"+
							"        u otras entidades que realicen estas funciones de cobro\n"+
							"11 - Operaciones de arrendamiento de local de negocio sujetas a retención\n"+
							"12 - Operaciones de arrendamiento de local de negocio no sujetos a retención\n"+
							"13 - Operaciones de arrendamiento de local de negocio sujetas y no sujetas a retención\n"+
							"14 - Factura con IVA pendiente de devengo en certificaciones de obra cuyo destinatario\n"+
							"        sea una Administración Pública\n"+
							"15 - Factura con IVA pendiente de devengo en operaciones de tracto sucesivo\n"+
							"16 - Primer semestre 2017";
					
					tooltipTipoFattura = 
							"F1 - Factura\n"+
							"F2 - Factura Simplificada (ticket)\n"+
							"F3 - Factura emitida en sustituciòn de facturas simplificadas facturadas y declaradas\n"+
							"F4 - Asiento resumen de facturas\n"+
							"R1 - Factura Rectificativa (art. 80.1 y 80.2  y error fundado en derecho)\n"+
							"R2 - Factura Rectificativa (80.3)\n"+
							"R3 - Factura Rectificativa (80.4)\n"+
							"R4 - Factura Rectificativa (Resto)\n"+
							"R5 - Factura Rectificativa en facturas simplificadas"							
							;

					//Plafond
					if (valDESGBB.equals("DO"))
					{
						//Step 3 - Plafond extra line (solo documenti operazioni)
						SNS1BBText.getControl().setEnabled(true);
						SNS2BBText.getControl().setEnabled(true);
						TPE2BBCombo.setEnabled(true);
						IME2BBText.getControl().setEnabled(true);
						CLS2BBCombo.setEnabled(true);
						AS21BBText.getControl().setEnabled(true); 
						IS21BBText.getControl().setEnabled(true); 	
						SS21BBText.getControl().setEnabled(true);
						AS22BBText.getControl().setEnabled(true); 
						IS22BBText.getControl().setEnabled(true); 	
						SS22BBText.getControl().setEnabled(true);
						AS23BBText.getControl().setEnabled(true); 
						IS23BBText.getControl().setEnabled(true); 	
						SS23BBText.getControl().setEnabled(true);
						AS24BBText.getControl().setEnabled(true); 
						IS24BBText.getControl().setEnabled(true); 	
						SS24BBText.getControl().setEnabled(true);
						AS25BBText.getControl().setEnabled(true); 
						IS25BBText.getControl().setEnabled(true); 	
						SS25BBText.getControl().setEnabled(true);
						AS26BBText.getControl().setEnabled(true); 
						IS26BBText.getControl().setEnabled(true); 	
						SS26BBText.getControl().setEnabled(true);						
					}
					else
					{
						// Any valDESGBB other than "DO" locks the whole plafond block: SNS, TPE2x,
						// IME2x, CLS2 and the AS/IS/SS rows.
						SNS1BBText.getControl().setEnabled(false);
						SNS2BBText.getControl().setEnabled(false);
						TPE2BBCombo.setEnabled(false);
						TPE22BBCombo.setEnabled(false);
						TPE23BBCombo.setEnabled(false);
						TPE24BBCombo.setEnabled(false);
						TPE25BBCombo.setEnabled(false);
						TPE26BBCombo.setEnabled(false);
						TPE27BBCombo.setEnabled(false);
						IME2BBText.getControl().setEnabled(false);
						IME22BBText.getControl().setEnabled(false);
						IME23BBText.getControl().setEnabled(false);
						IME24BBText.getControl().setEnabled(false);
						IME25BBText.getControl().setEnabled(false);
						IME26BBText.getControl().setEnabled(false);
						IME27BBText.getControl().setEnabled(false);
						CLS2BBCombo.setEnabled(false);
						AS21BBText.getControl().setEnabled(false); 
						IS21BBText.getControl().setEnabled(false); 	
						SS21BBText.getControl().setEnabled(false);
						AS22BBText.getControl().setEnabled(false); 
						IS22BBText.getControl().setEnabled(false); 	
						SS22BBText.getControl().setEnabled(false);
						AS23BBText.getControl().setEnabled(false); 
						IS23BBText.getControl().setEnabled(false); 	
						SS23BBText.getControl().setEnabled(false);
						AS24BBText.getControl().setEnabled(false); 
						IS24BBText.getControl().setEnabled(false); 	
						SS24BBText.getControl().setEnabled(false);
						AS25BBText.getControl().setEnabled(false); 
						IS25BBText.getControl().setEnabled(false); 	
						SS25BBText.getControl().setEnabled(false);
						AS26BBText.getControl().setEnabled(false); 
						IS26BBText.getControl().setEnabled(false); 	
						SS26BBText.getControl().setEnabled(false);	
					}
					break;
					
				// DTR path: it mirrors DTE. The five flags become read-only. The summary, the
				// CO/IA/BE row columns, the issuer code fields, and the AJ-BJ series rows become
				// editable. Exemptions, plafond and the SI/CA pairs become read-only.
				case "DTR":
					//Step 0 - Disabilitazione
					EMTRBBButton.setEnabled(false);
					DDESBBButton.setEnabled(false);
					CUPOBBButton.setEnabled(false);
					FATEBBButton.setEnabled(false);
					SEIDBBButton.setEnabled(false);

					//Step 1 - Abilitazione
					DTRGBBDatetime.setEnabled(true);
					// These repeat the common enable on purpose. The DTR editable set is then
					// stated in one place and does not depend on the common step above.
					IVDTBBText.getControl().setEnabled(true);
					DTSUBBButton.setEnabled(true);
					ESDTBBText.getControl().setEnabled(true);
					PRDTBBCombo.setEnabled(true);
					CO01BBText.getControl().setEnabled(true);
					IA01BBText.getControl().setEnabled(true);
					BE01BBButton.setEnabled(true); 
					CO02BBText.getControl().setEnabled(true);
					IA02BBText.getControl().setEnabled(true);
					BE02BBButton.setEnabled(true); 
					CO03BBText.getControl().setEnabled(true);
					IA03BBText.getControl().setEnabled(true);
					BE03BBButton.setEnabled(true); 
					CO04BBText.getControl().setEnabled(true);
					IA04BBText.getControl().setEnabled(true);
					BE04BBButton.setEnabled(true); 
					CO05BBText.getControl().setEnabled(true);
					IA05BBText.getControl().setEnabled(true);
					BE05BBButton.setEnabled(true); 
					CO06BBText.getControl().setEnabled(true);
					IA06BBText.getControl().setEnabled(true);
					BE06BBButton.setEnabled(true); 
					
					//Step 2 - Abilitazione cedente
					CIEMBBText.setEnabled(true);
					// This re-enables the issuer fields that the DTE case disables.
					TPEMBBText.setEnabled(true);
					IDEMBBText.setEnabled(true);
										
					//Step 3 - Disabilitazione parti
					TPESBBCombo.setEnabled(false);
					// Exemption types, amounts and CLSO apply only to DTE. They are closed here
					// whatever valDESGBB holds.
					TPES2BBCombo.setEnabled(false);
					TPES3BBCombo.setEnabled(false);
					TPES4BBCombo.setEnabled(false);
					TPES5BBCombo.setEnabled(false);
					TPES6BBCombo.setEnabled(false);
					TPES7BBCombo.setEnabled(false);
					IMESBBText.getControl().setEnabled(false);
					IMES2BBText.getControl().setEnabled(false);
					IMES3BBText.getControl().setEnabled(false);
					IMES4BBText.getControl().setEnabled(false);
					IMES5BBText.getControl().setEnabled(false);
					IMES6BBText.getControl().setEnabled(false);
					IMES7BBText.getControl().setEnabled(false);
					CLSOBBCombo.setEnabled(false);
					INS1BBText.getControl().setEnabled(false);
					INS2BBText.getControl().setEnabled(false);
					
					SNS1BBText.getControl().setEnabled(false);
					SNS2BBText.getControl().setEnabled(false);
					TPE2BBCombo.setEnabled(false);
					TPE22BBCombo.setEnabled(false);
					TPE23BBCombo.setEnabled(false);
					TPE24BBCombo.setEnabled(false);
					TPE25BBCombo.setEnabled(false);
					TPE26BBCombo.setEnabled(false);
					TPE27BBCombo.setEnabled(false);
					IME2BBText.getControl().setEnabled(false);
					IME22BBText.getControl().setEnabled(false);
					IME23BBText.getControl().setEnabled(false);
					IME24BBText.getControl().setEnabled(false);
					IME25BBText.getControl().setEnabled(false);
					IME26BBText.getControl().setEnabled(false);
					IME27BBText.getControl().setEnabled(false);
					CLS2BBCombo.setEnabled(false);
					AS21BBText.getControl().setEnabled(false); 
					IS21BBText.getControl().setEnabled(false); 	
					SS21BBText.getControl().setEnabled(false);
					AS22BBText.getControl().setEnabled(false); 
					IS22BBText.getControl().setEnabled(false); 	
					SS22BBText.getControl().setEnabled(false);
					AS23BBText.getControl().setEnabled(false); 
					IS23BBText.getControl().setEnabled(false); 	
					SS23BBText.getControl().setEnabled(false);
					AS24BBText.getControl().setEnabled(false); 
					IS24BBText.getControl().setEnabled(false); 	
					SS24BBText.getControl().setEnabled(false);
					AS25BBText.getControl().setEnabled(false); 
					IS25BBText.getControl().setEnabled(false); 	
					SS25BBText.getControl().setEnabled(false);
					AS26BBText.getControl().setEnabled(false); 
					IS26BBText.getControl().setEnabled(false); 	
					SS26BBText.getControl().setEnabled(false);

					//Section series
					AJ01BBText.getControl().setEnabled(true); 
					IJ01BBText.getControl().setEnabled(true); 
					SJ01BBText.getControl().setEnabled(true); 
					RJ01BBText.getControl().setEnabled(true); 
					EJ01BBText.getControl().setEnabled(true); 
					BJ01BBButton.setEnabled(true); 
					
					AJ02BBText.getControl().setEnabled(true); 
					IJ02BBText.getControl().setEnabled(true); 
					SJ02BBText.getControl().setEnabled(true); 
					RJ02BBText.getControl().setEnabled(true); 
					EJ02BBText.getControl().setEnabled(true); 
					BJ02BBButton.setEnabled(true); 
					
					AJ03BBText.getControl().setEnabled(true); 
					IJ03BBText.getControl().setEnabled(true); 
					SJ03BBText.getControl().setEnabled(true); 
					RJ03BBText.getControl().setEnabled(true); 
					EJ03BBText.getControl().setEnabled(true); 
					BJ03BBButton.setEnabled(true); 	
					
					AJ04BBText.getControl().setEnabled(true); 
					IJ04BBText.getControl().setEnabled(true); 
					SJ04BBText.getControl().setEnabled(true); 
					RJ04BBText.getControl().setEnabled(true); 
					EJ04BBText.getControl().setEnabled(true); 
					BJ04BBButton.setEnabled(true); 	
					
					AJ05BBText.getControl().setEnabled(true); 
					IJ05BBText.getControl().setEnabled(true); 
					SJ05BBText.getControl().setEnabled(true); 
					RJ05BBText.getControl().setEnabled(true); 
					EJ05BBText.getControl().setEnabled(true); 
					BJ05BBButton.setEnabled(true); 	
					
					AJ06BBText.getControl().setEnabled(true); 
					IJ06BBText.getControl().setEnabled(true); 
					SJ06BBText.getControl().setEnabled(true); 
					RJ06BBText.getControl().setEnabled(true); 
					EJ06BBText.getControl().setEnabled(true); 
					BJ06BBButton.setEnabled(true); 	
			
					//Tipologia fattura
					TPFTBBCombo.removeAll();
					// DTR offers 12 items: the DTE set plus F5 and F6. A DTR record saved with F5
					// or F6 therefore cannot be selected after a DTE load has refilled the shared
					// combo, and the reverse holds as well.
					TPFTBBCombo.add("");
					TPFTBBCombo.add("F1");
					TPFTBBCombo.add("F2");
					TPFTBBCombo.add("F3");
					TPFTBBCombo.add("F4");
					TPFTBBCombo.add("F5");
					TPFTBBCombo.add("F6");
					TPFTBBCombo.add("R1");
					TPFTBBCombo.add("R2");
					TPFTBBCombo.add("R3");
					TPFTBBCombo.add("R4");
					TPFTBBCombo.add("R5");

					//Tipologia operazione 
					TPO1BBCombo.removeAll();
					// DTR operation codes are 01-09 followed by 12-14, giving 13 items with the
					// blank. Codes 10, 11, 15 and 16 are not offered, so stored values like these
					// select nothing. The DTR tooltip lists exactly these codes.
					TPO1BBCombo.add("");
					TPO1BBCombo.add("01");
					TPO1BBCombo.add("02");
					TPO1BBCombo.add("03");
					TPO1BBCombo.add("04");
					TPO1BBCombo.add("05");
					TPO1BBCombo.add("06");
					TPO1BBCombo.add("07");
					TPO1BBCombo.add("08");
					TPO1BBCombo.add("09");

					// After 09 the list continues at 12.
					TPO1BBCombo.add("12");
					TPO1BBCombo.add("13");
					TPO1BBCombo.add("14");
					
					TPO2BBCombo.removeAll();
					TPO2BBCombo.add("");
					TPO2BBCombo.add("01");
					TPO2BBCombo.add("02");
					TPO2BBCombo.add("03");
					TPO2BBCombo.add("04");
					TPO2BBCombo.add("05");
					TPO2BBCombo.add("06");
					TPO2BBCombo.add("07");
					TPO2BBCombo.add("08");
					TPO2BBCombo.add("09");
					TPO2BBCombo.add("12");
					TPO2BBCombo.add("13");
					TPO2BBCombo.add("14");

					TPO3BBCombo.removeAll();
					TPO3BBCombo.add("");
					TPO3BBCombo.add("01");
					TPO3BBCombo.add("02");
					TPO3BBCombo.add("03");
					TPO3BBCombo.add("04");
					TPO3BBCombo.add("05");
					TPO3BBCombo.add("06");
					TPO3BBCombo.add("07");
					TPO3BBCombo.add("08");
					TPO3BBCombo.add("09");
					TPO3BBCombo.add("12");
					TPO3BBCombo.add("13");
					TPO3BBCombo.add("14");
					
					tooltipOperazione = 
						"01 - Operación de régimen general\n"+
						"02 - Operaciones por las que los empresarios satisfacen compensaciones en las adquisiciones\n"+
						"        a personas acogidas al Régimen especial de la agricultura, - ganaderia y pesca\n"+
						"03 - Operaciones a las que se aplique el régimen especial de bienes usados,\n"+
						"        objetos de arte, antigüedades y objetos de colección\n"+
						"04 - Régimen especial del oro de inversión\n"+
						"05 - Régimen especial de las agencias de viajes\n"+
						"06 - Régimen especial grupo de entidades en IVA (Nivel Avanzado)\n"+
						"07 - Régimen especial del criterio de caja\n"+
						"08 - Operaciones sujetas al IPSI / IGIC (Impuesto sobre la Producción, los Servicios y\n"+
						"        la Importación / Impuesto General Indirecto Canario)\n"+
						"09 - Adquisiciones intracomunitarias de bienes y prestaciones de servicios\n"+
						"12 - Operaciones de arrendamiento de local de negocio\n"+
						"13 - Factura correspondiente a una importación (informada sin asociar a un DUA)\n"+
						"14 - Primer semestre 2017";
					
					tooltipTipoFattura = 
						"F1 - Factura\n"+
						"F2 - Factura Simplificada (ticket)\n"+
						"F3 - Factura emitida en sustituciòn de facturas simplificadas facturadas y declaradas\n"+
						"F4 - Asiento resumen de facturas\n"+
						"F5 - Importaciones (DUA)\n"+
						"F6 - Otros justificantes contables\n"+
						"R1 - Factura Rectificativa (art. 80.1 y 80.2  y error fundado en derecho)\n"+
						"R2 - Factura Rectificativa (80.3)\n"+
						"R3 - Factura Rectificativa (80.4)\n"+
						"R4 - Factura Rectificativa (Resto)\n"+
						"R5 - Factura Rectificativa en facturas simplificadas";
					
					// The fifteen SI/CA pairs are editable only outside DTR. DTE leaves them as
					// the common step set them.
					SI01BBText.getControl().setEnabled(false);
					CA01BBText.setEnabled(false);
					SI02BBText.getControl().setEnabled(false);
					CA02BBText.setEnabled(false);
					SI03BBText.getControl().setEnabled(false);
					CA03BBText.setEnabled(false);
					SI04BBText.getControl().setEnabled(false);
					CA04BBText.setEnabled(false);
					SI05BBText.getControl().setEnabled(false);
					CA05BBText.setEnabled(false);
					SI06BBText.getControl().setEnabled(false);
					CA06BBText.setEnabled(false);
					SI07BBText.getControl().setEnabled(false);
					CA07BBText.setEnabled(false);
					SI08BBText.getControl().setEnabled(false);
					CA08BBText.setEnabled(false);
					SI09BBText.getControl().setEnabled(false);
					CA09BBText.setEnabled(false);
					SI10BBText.getControl().setEnabled(false);
					CA10BBText.setEnabled(false);
					SI11BBText.getControl().setEnabled(false);
					CA11BBText.setEnabled(false);
					SI12BBText.getControl().setEnabled(false);
					CA12BBText.setEnabled(false);
					SI13BBText.getControl().setEnabled(false);
					CA13BBText.setEnabled(false);
					SI14BBText.getControl().setEnabled(false);
					CA14BBText.setEnabled(false);
					SI15BBText.getControl().setEnabled(false);
					CA15BBText.setEnabled(false);
					
					break;
				// Other types keep the fully enabled form from the common step.
				default:
					break;					
			}
		}
		
		//Common (una volta per tutte comunque)
		TPFTBBCombo.setToolTipText(tooltipTipoFattura);
		// This runs after the switch, so the tooltip matches the item list just loaded for DTE or
		// DTR.
		TPO1BBCombo.setToolTipText(tooltipOperazione);
		TPO2BBCombo.setToolTipText(tooltipOperazione);
		TPO3BBCombo.setToolTipText(tooltipOperazione);
		
		tooltipPeriodoDetrazione = 
			"01 - Enero\n"+
			"02 - Febrero\n"+
			"03 - Marzo\n"+
			"04 - Abril\n"+
			"05 - Mayo\n"+
			"06 - Junio\n"+
			"07 - Julio\n"+
			"08 - Agosto\n"+
			"09 - Septiembre\n"+
			"10 - Octubre\n"+
			"11 - Noviembre\n"+
			"12 - Diciembre\n"+
			"0A - Periodicidad anual\n"+
			"1T - Primer trimestre\n"+
			"2T - Segundo trimestre\n"+
			"3T - Tercer trimestre\n"+
			"4T - Cuarto trimestre\n";
	
		// This tooltip is set on every path, including the locked and default ones, because the
		// period list does not depend on the record type. It covers 17 codes: 01-12, 0A and 1T-4T.
		PRDTBBCombo.setToolTipText(tooltipPeriodoDetrazione); 
		
		tooltipTipoEsenzione = 
			"E1 - Exenta por el articulo 20\n"+
			"E2 - Exenta por el articulo 21\n"+
			"E3 - Exenta por el articulo 22\n"+
			"E4 - Exenta por artículo 23 y 24\n"+
			"E5 - Exenta por el articulo 25\n"+
			"E6 - Exenta por otros";

		//Tipo esenzione 
		TPESBBCombo.setToolTipText(tooltipTipoEsenzione);
		// The same exemption tooltip, covering E1-E6, goes on all fourteen exemption-type combos:
		// TPES-TPES7 and TPE2-TPE27.
		TPES2BBCombo.setToolTipText(tooltipTipoEsenzione);
		TPES3BBCombo.setToolTipText(tooltipTipoEsenzione);
		TPES4BBCombo.setToolTipText(tooltipTipoEsenzione);
		TPES5BBCombo.setToolTipText(tooltipTipoEsenzione);
		TPES6BBCombo.setToolTipText(tooltipTipoEsenzione);
		TPES7BBCombo.setToolTipText(tooltipTipoEsenzione);
		
		TPE2BBCombo.setToolTipText(tooltipTipoEsenzione);
		TPE22BBCombo.setToolTipText(tooltipTipoEsenzione);
		TPE23BBCombo.setToolTipText(tooltipTipoEsenzione);
		TPE24BBCombo.setToolTipText(tooltipTipoEsenzione);
		TPE25BBCombo.setToolTipText(tooltipTipoEsenzione);
		TPE26BBCombo.setToolTipText(tooltipTipoEsenzione);
		TPE27BBCombo.setToolTipText(tooltipTipoEsenzione);

		//Classe operazione 
		CLSOBBCombo.setToolTipText("S1 - No exenta - Sin inversion sujeto pasivo\nS2 - No exenta - Con Inversion sujeto pasivo\nS3 - No exenta - Sin inversion sujeto pasivo y con Inversion sujeto pasivo");
		
		// CLS2 shares the S1-S3 class text with CLSO.
		CLS2BBCombo.setToolTipText("S1 - No exenta - Sin inversion sujeto pasivo\nS2 - No exenta - Con Inversion sujeto pasivo\nS3 - No exenta - Sin inversion sujeto pasivo y con Inversion sujeto pasivo");
	
		TPRTBBCombo.setToolTipText("S - Por sustituciòn\nI - Por diferencias");
		
		// From here each value is read from originalValueMap in a fixed order. The first null key
		// returns false at once. Widgets earlier in the sequence are already filled; later ones
		// keep their previous contents. The controls stay enabled or disabled as set above. Only
		// the date keys are exempt from this rule.
		if (originalValueMap.get("NIEMBB")==null) return false;
		NIEMBBText.setText((String) originalValueMap.get("NIEMBB"));
		if (originalValueMap.get("CIEMBB")==null) return false;
		CIEMBBText.setText((String) originalValueMap.get("CIEMBB"));
		if (originalValueMap.get("TPEMBB")==null) return false;
		TPEMBBText.setText((String) originalValueMap.get("TPEMBB"));
		if (originalValueMap.get("IDEMBB")==null) return false;
		IDEMBBText.setText((String) originalValueMap.get("IDEMBB"));
		if (originalValueMap.get("DENCBB")==null) return false;
		DENCBBText.setText((String) originalValueMap.get("DENCBB"));
		if (originalValueMap.get("NIRLBB")==null) return false;
		NIRLBBText.setText((String) originalValueMap.get("NIRLBB"));
		if (originalValueMap.get("NICOBB")==null) return false;
		NICOBBText.setText((String) originalValueMap.get("NICOBB"));
		if (originalValueMap.get("CICOBB")==null) return false;
		CICOBBText.setText((String) originalValueMap.get("CICOBB"));
		if (originalValueMap.get("TPCOBB")==null) return false;
		TPCOBBText.setText((String) originalValueMap.get("TPCOBB"));
		if (originalValueMap.get("IDCOBB")==null) return false;
		IDCOBBText.setText((String) originalValueMap.get("IDCOBB"));
		if (originalValueMap.get("NRREBB")==null) return false;
		NRREBBText.setText((String) originalValueMap.get("NRREBB"));
		if (originalValueMap.get("NIFRBB")==null) return false;
		NIFRBBText.setText((String) originalValueMap.get("NIFRBB"));
		if (originalValueMap.get("SERIBB")==null) return false;
		SERIBBText.setText((String) originalValueMap.get("SERIBB"));
		if (originalValueMap.get("SERFBB")==null) return false;
		SERFBBText.setText((String) originalValueMap.get("SERFBB"));
		// A null date is skipped without aborting the load. DTFTBB, DTOPBB and DTRGBB are the only
		// keys that may be missing while the rest of the form still fills.
		if (originalValueMap.get("DTFTBB")!=null) setDateChooserFromDb(DTFTBBDatetime, originalValueMap.get("DTFTBB"));
		if (originalValueMap.get("TPFTBB")==null) return false;
		// Combo.indexOf returns -1 for a code that is not among the current items, and SWT ignores
		// select(-1). In that case the combo keeps whatever selection it had before, and loading
		// carries on. For example, "15" is in the TPO1 list only for DTE, so in a DTR record it
		// selects nothing.
		TPFTBBCombo.select(TPFTBBCombo.indexOf((String)originalValueMap.get("TPFTBB")));
		if (originalValueMap.get("TPRTBB")==null) return false;
		TPRTBBCombo.select(TPRTBBCombo.indexOf((String)originalValueMap.get("TPRTBB")));
		if (originalValueMap.get("IMPRBB")==null) return false;
		IMPRBBText.setValue(originalValueMap.get("IMPRBB"));
		if (originalValueMap.get("IMSRBB")==null) return false;
		IMSRBBText.setValue(originalValueMap.get("IMSRBB"));
		if (originalValueMap.get("RCRTBB")==null) return false;
		RCRTBBText.setValue(originalValueMap.get("RCRTBB"));
		if (originalValueMap.get("DTOPBB")!=null) setDateChooserFromDb(DTOPBBDatetime, originalValueMap.get("DTOPBB"));
		if (originalValueMap.get("TPO1BB")==null) return false;
		TPO1BBCombo.select(TPO1BBCombo.indexOf((String) originalValueMap.get("TPO1BB")));
		if (originalValueMap.get("TPO2BB")==null) return false;
		TPO2BBCombo.select(TPO2BBCombo.indexOf((String) originalValueMap.get("TPO2BB")));
		if (originalValueMap.get("TPO3BB")==null) return false;
		TPO3BBCombo.select(TPO3BBCombo.indexOf((String) originalValueMap.get("TPO3BB")));
		if (originalValueMap.get("DSUPBB")==null) return false;
		DSUPBBText.setText((String) originalValueMap.get("DSUPBB"));
		if (originalValueMap.get("NRAFBB")==null) return false;
		NRAFBBText.setText((String) originalValueMap.get("NRAFBB"));
		if (originalValueMap.get("IMPOBB")==null) return false;
		IMPOBBText.setValue(originalValueMap.get("IMPOBB"));
		if (originalValueMap.get("IMFTBB")==null) return false;
		IMFTBBText.setValue(originalValueMap.get("IMFTBB"));
		if (originalValueMap.get("IMSIBB")==null) return false;
		IMSIBBText.setValue(originalValueMap.get("IMSIBB"));
		if (originalValueMap.get("EMTRBB")==null) return false;
		// "S" maps to ONE and anything else to ZERO. Comparing with ONE then yields true only for
		// "S". For example, "S" gives 0 from compareTo, so the button is checked; "N" gives ZERO,
		// so it is unchecked. The result is the same as equals("S").
		EMTRBBButton.setSelection(((originalValueMap.get("EMTRBB").equals("S")) ? BigDecimal.ONE:BigDecimal.ZERO).compareTo(BigDecimal.ONE)==0);
		if (originalValueMap.get("DDESBB")==null) return false;
		DDESBBButton.setSelection(((originalValueMap.get("DDESBB").equals("S")) ? BigDecimal.ONE:BigDecimal.ZERO).compareTo(BigDecimal.ONE)==0);
		if (originalValueMap.get("CUPOBB")==null) return false;
		CUPOBBButton.setSelection(((originalValueMap.get("CUPOBB").equals("S")) ? BigDecimal.ONE:BigDecimal.ZERO).compareTo(BigDecimal.ONE)==0);
		if (originalValueMap.get("REEXBB")==null) return false;
		REEXBBText.setText((String) originalValueMap.get("REEXBB"));
		if (originalValueMap.get("FASIBB")==null) return false;
		FASIBBButton.setSelection(((originalValueMap.get("FASIBB").equals("S")) ? BigDecimal.ONE:BigDecimal.ZERO).compareTo(BigDecimal.ONE)==0);
		if (originalValueMap.get("DIINBB")==null) return false;
		DIINBBButton.setSelection(((originalValueMap.get("DIINBB").equals("S")) ? BigDecimal.ONE:BigDecimal.ZERO).compareTo(BigDecimal.ONE)==0);
		if (originalValueMap.get("MACRBB")==null) return false;
		MACRBBButton.setSelection(((originalValueMap.get("MACRBB").equals("S")) ? BigDecimal.ONE:BigDecimal.ZERO).compareTo(BigDecimal.ONE)==0);
		if (originalValueMap.get("FATEBB")==null) return false;
		FATEBBButton.setSelection(((originalValueMap.get("FATEBB").equals("S")) ? BigDecimal.ONE:BigDecimal.ZERO).compareTo(BigDecimal.ONE)==0);
		if (originalValueMap.get("SEIDBB")==null) return false;
		SEIDBBButton.setSelection(((originalValueMap.get("SEIDBB").equals("S")) ? BigDecimal.ONE:BigDecimal.ZERO).compareTo(BigDecimal.ONE)==0);
		if (originalValueMap.get("DTRGBB")!=null) setDateChooserFromDb(DTRGBBDatetime, originalValueMap.get("DTRGBB"));
		if (originalValueMap.get("IVDTBB")==null) return false;
		IVDTBBText.setValue(originalValueMap.get("IVDTBB"));
		if (originalValueMap.get("DTSUBB")==null) return false;
		// Same mapping as the BigDecimal form above, with "S" meaning selected. Every other
		// non-null value clears the checkbox.
		DTSUBBButton.setSelection(((String) originalValueMap.get("DTSUBB")).equals("S"));
		if (originalValueMap.get("ESDTBB")==null) return false;
		ESDTBBText.setValue(originalValueMap.get("ESDTBB"));
		if (originalValueMap.get("PRDTBB")==null) return false;
		PRDTBBCombo.select(PRDTBBCombo.indexOf((String) originalValueMap.get("PRDTBB")));
		if (originalValueMap.get("TPESBB")==null) return false;
		TPESBBCombo.select(TPESBBCombo.indexOf((String) originalValueMap.get("TPESBB")));
		if (originalValueMap.get("TPES2BB")==null) return false;
		TPES2BBCombo.select(TPES2BBCombo.indexOf((String) originalValueMap.get("TPES2BB")));
		if (originalValueMap.get("TPES3BB")==null) return false;
		TPES3BBCombo.select(TPES3BBCombo.indexOf((String) originalValueMap.get("TPES3BB")));
		if (originalValueMap.get("TPES4BB")==null) return false;
		TPES4BBCombo.select(TPES4BBCombo.indexOf((String) originalValueMap.get("TPES4BB")));
		if (originalValueMap.get("TPES5BB")==null) return false;
		TPES5BBCombo.select(TPES5BBCombo.indexOf((String) originalValueMap.get("TPES5BB")));
		if (originalValueMap.get("TPES6BB")==null) return false;
		TPES6BBCombo.select(TPES6BBCombo.indexOf((String) originalValueMap.get("TPES6BB")));
		if (originalValueMap.get("TPES7BB")==null) return false;
		TPES7BBCombo.select(TPES7BBCombo.indexOf((String) originalValueMap.get("TPES7BB")));
		if (originalValueMap.get("IMESBB")==null) return false;
		IMESBBText.setValue(originalValueMap.get("IMESBB"));
		if (originalValueMap.get("IMES2BB")==null) return false;
		IMES2BBText.setValue(originalValueMap.get("IMES2BB"));
		if (originalValueMap.get("IMES3BB")==null) return false;
		IMES3BBText.setValue(originalValueMap.get("IMES3BB"));
		if (originalValueMap.get("IMES4BB")==null) return false;
		IMES4BBText.setValue(originalValueMap.get("IMES4BB"));
		if (originalValueMap.get("IMES5BB")==null) return false;
		IMES5BBText.setValue(originalValueMap.get("IMES5BB"));
		if (originalValueMap.get("IMES6BB")==null) return false;
		IMES6BBText.setValue(originalValueMap.get("IMES6BB"));
		if (originalValueMap.get("IMES7BB")==null) return false;
		IMES7BBText.setValue(originalValueMap.get("IMES7BB"));
		if (originalValueMap.get("CLSOBB")==null) return false;
		CLSOBBCombo.select(CLSOBBCombo.indexOf((String)originalValueMap.get("CLSOBB")));
		if (originalValueMap.get("AL01BB")==null) return false;
		AL01BBText.setValue(originalValueMap.get("AL01BB")); 
		if (originalValueMap.get("IM01BB")==null) return false;
		IM01BBText.setValue(originalValueMap.get("IM01BB"));  
		if (originalValueMap.get("IS01BB")==null) return false;
		IS01BBText.setValue(originalValueMap.get("IS01BB")); 
		if (originalValueMap.get("AR01BB")==null) return false;
		AR01BBText.setValue(originalValueMap.get("AR01BB")); 
		if (originalValueMap.get("IR01BB")==null) return false;
		IR01BBText.setValue(originalValueMap.get("IR01BB")); 
		if (originalValueMap.get("CO01BB")==null) return false;
		CO01BBText.setValue(originalValueMap.get("CO01BB")); 
		if (originalValueMap.get("IA01BB")==null) return false;
		IA01BBText.setValue(originalValueMap.get("IA01BB")); 
		if (originalValueMap.get("BE01BB")==null) return false;
			
		// The cast to String does not change the result. A non-null value other than "S" still
		// clears the selection.
		BE01BBButton.setSelection(((((String) originalValueMap.get("BE01BB")).equals("S")) ? BigDecimal.ONE:BigDecimal.ZERO).compareTo(BigDecimal.ONE)==0); 
		if (originalValueMap.get("AL02BB")==null) return false;
		AL02BBText.setValue(originalValueMap.get("AL02BB")); 
		if (originalValueMap.get("IM02BB")==null) return false;
		IM02BBText.setValue(originalValueMap.get("IM02BB"));  
		if (originalValueMap.get("IS02BB")==null) return false;
		IS02BBText.setValue(originalValueMap.get("IS02BB")); 
		if (originalValueMap.get("AR02BB")==null) return false;
		AR02BBText.setValue(originalValueMap.get("AR02BB")); 
		if (originalValueMap.get("IR02BB")==null) return false;
		IR02BBText.setValue(originalValueMap.get("IR02BB")); 
		if (originalValueMap.get("CO02BB")==null) return false;
		CO02BBText.setValue(originalValueMap.get("CO02BB")); 
		if (originalValueMap.get("IA02BB")==null) return false;
		IA02BBText.setValue(originalValueMap.get("IA02BB")); 
		if (originalValueMap.get("BE02BB")==null) return false;
		BE02BBButton.setSelection(((String) originalValueMap.get("BE02BB")).equals("S")); 
		if (originalValueMap.get("AL03BB")==null) return false;
		AL03BBText.setValue(originalValueMap.get("AL03BB")); 
		if (originalValueMap.get("IM03BB")==null) return false;
		IM03BBText.setValue(originalValueMap.get("IM03BB"));  
		if (originalValueMap.get("IS03BB")==null) return false;
		IS03BBText.setValue(originalValueMap.get("IS03BB")); 
		if (originalValueMap.get("AR03BB")==null) return false;
		AR03BBText.setValue(originalValueMap.get("AR03BB")); 
		if (originalValueMap.get("IR03BB")==null) return false;
		IR03BBText.setValue(originalValueMap.get("IR03BB")); 
		if (originalValueMap.get("CO03BB")==null) return false;
		CO03BBText.setValue(originalValueMap.get("CO03BB")); 
		if (originalValueMap.get("IA03BB")==null) return false;
		IA03BBText.setValue(originalValueMap.get("IA03BB")); 
		if (originalValueMap.get("BE03BB")==null) return false;
		BE03BBButton.setSelection(((String) originalValueMap.get("BE03BB")).equals("S")); 
		if (originalValueMap.get("AL04BB")==null) return false;
		AL04BBText.setValue(originalValueMap.get("AL04BB")); 
		if (originalValueMap.get("IM04BB")==null) return false;
		IM04BBText.setValue(originalValueMap.get("IM04BB"));  
		if (originalValueMap.get("IS04BB")==null) return false;
		IS04BBText.setValue(originalValueMap.get("IS04BB")); 
		if (originalValueMap.get("AR04BB")==null) return false;
		AR04BBText.setValue(originalValueMap.get("AR04BB")); 
		if (originalValueMap.get("IR04BB")==null) return false;
		IR04BBText.setValue(originalValueMap.get("IR04BB")); 
		if (originalValueMap.get("CO04BB")==null) return false;
		CO04BBText.setValue(originalValueMap.get("CO04BB")); 
		if (originalValueMap.get("IA04BB")==null) return false;
		IA04BBText.setValue(originalValueMap.get("IA04BB")); 
		if (originalValueMap.get("BE04BB")==null) return false;
		BE04BBButton.setSelection(((String) originalValueMap.get("BE04BB")).equals("S")); 
		if (originalValueMap.get("AL05BB")==null) return false;
		AL05BBText.setValue(originalValueMap.get("AL05BB")); 
		if (originalValueMap.get("IM05BB")==null) return false;
		IM05BBText.setValue(originalValueMap.get("IM05BB"));  
		if (originalValueMap.get("IS05BB")==null) return false;
		IS05BBText.setValue(originalValueMap.get("IS05BB")); 
		if (originalValueMap.get("AR05BB")==null) return false;
		AR05BBText.setValue(originalValueMap.get("AR05BB")); 
		if (originalValueMap.get("IR05BB")==null) return false;
		IR05BBText.setValue(originalValueMap.get("IR05BB")); 
		if (originalValueMap.get("CO05BB")==null) return false;
		CO05BBText.setValue(originalValueMap.get("CO05BB")); 
		if (originalValueMap.get("IA05BB")==null) return false;
		IA05BBText.setValue(originalValueMap.get("IA05BB")); 
		if (originalValueMap.get("BE05BB")==null) return false;
		BE05BBButton.setSelection(((String) originalValueMap.get("BE05BB")).equals("S")); 
		if (originalValueMap.get("AL06BB")==null) return false;
		AL06BBText.setValue(originalValueMap.get("AL06BB")); 
		if (originalValueMap.get("IM06BB")==null) return false;
		IM06BBText.setValue(originalValueMap.get("IM06BB"));  
		if (originalValueMap.get("IS06BB")==null) return false;
		IS06BBText.setValue(originalValueMap.get("IS06BB")); 
		if (originalValueMap.get("AR06BB")==null) return false;
		AR06BBText.setValue(originalValueMap.get("AR06BB")); 
		if (originalValueMap.get("IR06BB")==null) return false;
		IR06BBText.setValue(originalValueMap.get("IR06BB")); 
		if (originalValueMap.get("CO06BB")==null) return false;
		CO06BBText.setValue(originalValueMap.get("CO06BB")); 
		if (originalValueMap.get("IA06BB")==null) return false;
		IA06BBText.setValue(originalValueMap.get("IA06BB")); 
		if (originalValueMap.get("BE06BB")==null) return false;
		BE06BBButton.setSelection(((String) originalValueMap.get("BE06BB")).equals("S")); 
		if (originalValueMap.get("INS1BB")==null) return false;
		INS1BBText.setValue(originalValueMap.get("INS1BB")); 
		if (originalValueMap.get("INS2BB")==null) return false;
		INS2BBText.setValue(originalValueMap.get("INS2BB")); 

		if (originalValueMap.get("TPE2BB")==null) return false;
		TPE2BBCombo.select(TPE2BBCombo.indexOf((String)originalValueMap.get("TPE2BB")));
		if (originalValueMap.get("TPE22BB")==null) return false;
		TPE22BBCombo.select(TPE22BBCombo.indexOf((String)originalValueMap.get("TPE22BB")));
		if (originalValueMap.get("TPE23BB")==null) return false;
		TPE23BBCombo.select(TPE23BBCombo.indexOf((String)originalValueMap.get("TPE23BB")));
		if (originalValueMap.get("TPE24BB")==null) return false;
		TPE24BBCombo.select(TPE24BBCombo.indexOf((String)originalValueMap.get("TPE24BB")));
		if (originalValueMap.get("TPE25BB")==null) return false;
		TPE25BBCombo.select(TPE25BBCombo.indexOf((String)originalValueMap.get("TPE25BB")));
		if (originalValueMap.get("TPE26BB")==null) return false;
		TPE26BBCombo.select(TPE26BBCombo.indexOf((String)originalValueMap.get("TPE26BB")));
		if (originalValueMap.get("TPE27BB")==null) return false;
		TPE27BBCombo.select(TPE27BBCombo.indexOf((String)originalValueMap.get("TPE27BB")));
		
		if (originalValueMap.get("IME2BB")==null) return false;
		IME2BBText.setValue(originalValueMap.get("IME2BB"));
		if (originalValueMap.get("IME22BB")==null) return false;
		IME22BBText.setValue(originalValueMap.get("IME22BB"));
		if (originalValueMap.get("IME23BB")==null) return false;
		IME23BBText.setValue(originalValueMap.get("IME23BB"));
		if (originalValueMap.get("IME24BB")==null) return false;
		IME24BBText.setValue(originalValueMap.get("IME24BB"));
		if (originalValueMap.get("IME25BB")==null) return false;
		IME25BBText.setValue(originalValueMap.get("IME25BB"));
		if (originalValueMap.get("IME26BB")==null) return false;
		IME26BBText.setValue(originalValueMap.get("IME26BB"));
		if (originalValueMap.get("IME27BB")==null) return false;
		IME27BBText.setValue(originalValueMap.get("IME27BB"));
		
		if (originalValueMap.get("CLS2BB")==null) return false;
		CLS2BBCombo.select(CLS2BBCombo.indexOf((String)originalValueMap.get("CLS2BB")));

		if (originalValueMap.get("AS21BB")==null) return false;
		AS21BBText.setValue(originalValueMap.get("AS21BB")); 
		if (originalValueMap.get("IS21BB")==null) return false;
		IS21BBText.setValue(originalValueMap.get("IS21BB")); 
		if (originalValueMap.get("SS21BB")==null) return false;
		SS21BBText.setValue(originalValueMap.get("SS21BB")); 
		if (originalValueMap.get("AS22BB")==null) return false;
		AS22BBText.setValue(originalValueMap.get("AS22BB")); 
		if (originalValueMap.get("IS22BB")==null) return false;
		IS22BBText.setValue(originalValueMap.get("IS22BB")); 
		if (originalValueMap.get("SS22BB")==null) return false;
		SS22BBText.setValue(originalValueMap.get("SS22BB")); 
		if (originalValueMap.get("AS23BB")==null) return false;
		AS23BBText.setValue(originalValueMap.get("AS23BB")); 
		if (originalValueMap.get("IS23BB")==null) return false;
		IS23BBText.setValue(originalValueMap.get("IS23BB")); 
		if (originalValueMap.get("SS23BB")==null) return false;
		SS23BBText.setValue(originalValueMap.get("SS23BB")); 
		if (originalValueMap.get("AS24BB")==null) return false;
		AS24BBText.setValue(originalValueMap.get("AS24BB")); 
		if (originalValueMap.get("IS24BB")==null) return false;
		IS24BBText.setValue(originalValueMap.get("IS24BB")); 
		if (originalValueMap.get("SS24BB")==null) return false;
		SS24BBText.setValue(originalValueMap.get("SS24BB")); 
		if (originalValueMap.get("AS25BB")==null) return false;
		AS25BBText.setValue(originalValueMap.get("AS25BB")); 
		if (originalValueMap.get("IS25BB")==null) return false;
		IS25BBText.setValue(originalValueMap.get("IS25BB")); 
		if (originalValueMap.get("SS25BB")==null) return false;
		SS25BBText.setValue(originalValueMap.get("SS25BB")); 
		if (originalValueMap.get("AS26BB")==null) return false;
		AS26BBText.setValue(originalValueMap.get("AS26BB")); 
		if (originalValueMap.get("IS26BB")==null) return false;
		IS26BBText.setValue(originalValueMap.get("IS26BB")); 
		if (originalValueMap.get("SS26BB")==null) return false;
		SS26BBText.setValue(originalValueMap.get("SS26BB")); 
		if (originalValueMap.get("SNS1BB")==null) return false;
		SNS1BBText.setValue(originalValueMap.get("SNS1BB")); 
		if (originalValueMap.get("SNS2BB")==null) return false;
		SNS2BBText.setValue(originalValueMap.get("SNS2BB")); 

		if (originalValueMap.get("AJ01BB")==null) return false;
		AJ01BBText.setValue(originalValueMap.get("AJ01BB")); 
		if (originalValueMap.get("IJ01BB")==null) return false;
		IJ01BBText.setValue(originalValueMap.get("IJ01BB")); 
		if (originalValueMap.get("SJ01BB")==null) return false;
		SJ01BBText.setValue(originalValueMap.get("SJ01BB")); 
		if (originalValueMap.get("RJ01BB")==null) return false;
		RJ01BBText.setValue(originalValueMap.get("RJ01BB")); 
		if (originalValueMap.get("EJ01BB")==null) return false;
		EJ01BBText.setValue(originalValueMap.get("EJ01BB")); 
		if (originalValueMap.get("BJ01BB")==null) return false;
		BJ01BBButton.setSelection(((String) originalValueMap.get("BJ01BB")).equals("S")); 
		if (originalValueMap.get("AJ02BB")==null) return false;
		AJ02BBText.setValue(originalValueMap.get("AJ02BB")); 
		if (originalValueMap.get("IJ02BB")==null) return false;
		IJ02BBText.setValue(originalValueMap.get("IJ02BB")); 
		if (originalValueMap.get("SJ02BB")==null) return false;
		SJ02BBText.setValue(originalValueMap.get("SJ02BB")); 
		if (originalValueMap.get("RJ02BB")==null) return false;
		RJ02BBText.setValue(originalValueMap.get("RJ02BB")); 
		if (originalValueMap.get("EJ02BB")==null) return false;
		EJ02BBText.setValue(originalValueMap.get("EJ02BB")); 
		if (originalValueMap.get("BJ02BB")==null) return false;
		BJ02BBButton.setSelection(((String) originalValueMap.get("BJ02BB")).equals("S")); 
		if (originalValueMap.get("AJ03BB")==null) return false;
		AJ03BBText.setValue(originalValueMap.get("AJ03BB")); 
		if (originalValueMap.get("IJ03BB")==null) return false;
		IJ03BBText.setValue(originalValueMap.get("IJ03BB")); 
		if (originalValueMap.get("SJ03BB")==null) return false;
		SJ03BBText.setValue(originalValueMap.get("SJ03BB")); 
		if (originalValueMap.get("RJ03BB")==null) return false;
		RJ03BBText.setValue(originalValueMap.get("RJ03BB")); 
		if (originalValueMap.get("EJ03BB")==null) return false;
		EJ03BBText.setValue(originalValueMap.get("EJ03BB")); 
		if (originalValueMap.get("BJ03BB")==null) return false;
		BJ03BBButton.setSelection(((String) originalValueMap.get("BJ03BB")).equals("S")); 
		if (originalValueMap.get("AJ04BB")==null) return false;
		AJ04BBText.setValue(originalValueMap.get("AJ04BB")); 
		if (originalValueMap.get("IJ04BB")==null) return false;
		IJ04BBText.setValue(originalValueMap.get("IJ04BB")); 
		if (originalValueMap.get("SJ04BB")==null) return false;
		SJ04BBText.setValue(originalValueMap.get("SJ04BB")); 
		if (originalValueMap.get("RJ04BB")==null) return false;
		RJ04BBText.setValue(originalValueMap.get("RJ04BB")); 
		if (originalValueMap.get("EJ04BB")==null) return false;
		EJ04BBText.setValue(originalValueMap.get("EJ04BB")); 
		if (originalValueMap.get("BJ04BB")==null) return false;
		BJ04BBButton.setSelection(((String) originalValueMap.get("BJ04BB")).equals("S")); 
		if (originalValueMap.get("AJ05BB")==null) return false;
		AJ05BBText.setValue(originalValueMap.get("AJ05BB")); 
		if (originalValueMap.get("IJ05BB")==null) return false;
		IJ05BBText.setValue(originalValueMap.get("IJ05BB")); 
		if (originalValueMap.get("SJ05BB")==null) return false;
		SJ05BBText.setValue(originalValueMap.get("SJ05BB")); 
		if (originalValueMap.get("RJ05BB")==null) return false;
		RJ05BBText.setValue(originalValueMap.get("RJ05BB")); 
		if (originalValueMap.get("EJ05BB")==null) return false;
		EJ05BBText.setValue(originalValueMap.get("EJ05BB")); 
		if (originalValueMap.get("BJ05BB")==null) return false;
		BJ05BBButton.setSelection(((String) originalValueMap.get("BJ05BB")).equals("S")); 
		if (originalValueMap.get("AJ06BB")==null) return false;
		AJ06BBText.setValue(originalValueMap.get("AJ06BB")); 
		if (originalValueMap.get("IJ06BB")==null) return false;
		IJ06BBText.setValue(originalValueMap.get("IJ06BB")); 
		if (originalValueMap.get("SJ06BB")==null) return false;
		SJ06BBText.setValue(originalValueMap.get("SJ06BB")); 
		if (originalValueMap.get("RJ06BB")==null) return false;
		RJ06BBText.setValue(originalValueMap.get("RJ06BB")); 
		if (originalValueMap.get("EJ06BB")==null) return false;
		EJ06BBText.setValue(originalValueMap.get("EJ06BB")); 
		if (originalValueMap.get("BJ06BB")==null) return false;
		BJ06BBButton.setSelection(((String) originalValueMap.get("BJ06BB")).equals("S")); 
		
		if (originalValueMap.get("SI01BB")==null) return false;
		SI01BBText.setValue(originalValueMap.get("SI01BB"));
		if (originalValueMap.get("CA01BB")==null) return false;
		CA01BBText.setText((String) originalValueMap.get("CA01BB"));
		if (originalValueMap.get("SI02BB")==null) return false;
		SI02BBText.setValue(originalValueMap.get("SI02BB"));
		if (originalValueMap.get("CA02BB")==null) return false;
		CA02BBText.setText((String) originalValueMap.get("CA02BB"));
		if (originalValueMap.get("SI03BB")==null) return false;
		SI03BBText.setValue(originalValueMap.get("SI03BB"));
		if (originalValueMap.get("CA03BB")==null) return false;
		CA03BBText.setText((String) originalValueMap.get("CA03BB"));
		if (originalValueMap.get("SI04BB")==null) return false;
		SI04BBText.setValue(originalValueMap.get("SI04BB"));
		if (originalValueMap.get("CA04BB")==null) return false;
		CA04BBText.setText((String) originalValueMap.get("CA04BB"));
		if (originalValueMap.get("SI05BB")==null) return false;
		SI05BBText.setValue(originalValueMap.get("SI05BB"));
		if (originalValueMap.get("CA05BB")==null) return false;
		CA05BBText.setText((String) originalValueMap.get("CA05BB"));
		if (originalValueMap.get("SI06BB")==null) return false;
		SI06BBText.setValue(originalValueMap.get("SI06BB"));
		if (originalValueMap.get("CA06BB")==null) return false;
		CA06BBText.setText((String) originalValueMap.get("CA06BB"));
		if (originalValueMap.get("SI07BB")==null) return false;
		SI07BBText.setValue(originalValueMap.get("SI07BB"));
		if (originalValueMap.get("CA07BB")==null) return false;
		CA07BBText.setText((String) originalValueMap.get("CA07BB"));
		if (originalValueMap.get("SI08BB")==null) return false;
		SI08BBText.setValue(originalValueMap.get("SI08BB"));
		if (originalValueMap.get("CA08BB")==null) return false;
		CA08BBText.setText((String) originalValueMap.get("CA08BB"));
		if (originalValueMap.get("SI09BB")==null) return false;
		SI09BBText.setValue(originalValueMap.get("SI09BB"));
		if (originalValueMap.get("CA09BB")==null) return false;
		CA09BBText.setText((String) originalValueMap.get("CA09BB"));
		if (originalValueMap.get("SI10BB")==null) return false;
		SI10BBText.setValue(originalValueMap.get("SI10BB"));
		if (originalValueMap.get("CA10BB")==null) return false;
		CA10BBText.setText((String) originalValueMap.get("CA10BB"));
		if (originalValueMap.get("SI11BB")==null) return false;
		SI11BBText.setValue(originalValueMap.get("SI11BB"));
		if (originalValueMap.get("CA11BB")==null) return false;
		CA11BBText.setText((String) originalValueMap.get("CA11BB"));
		if (originalValueMap.get("SI12BB")==null) return false;
		SI12BBText.setValue(originalValueMap.get("SI12BB"));
		if (originalValueMap.get("CA12BB")==null) return false;
		CA12BBText.setText((String) originalValueMap.get("CA12BB"));
		if (originalValueMap.get("SI13BB")==null) return false;
		SI13BBText.setValue(originalValueMap.get("SI13BB"));
		if (originalValueMap.get("CA13BB")==null) return false;
		CA13BBText.setText((String) originalValueMap.get("CA13BB"));
		if (originalValueMap.get("SI14BB")==null) return false;
		SI14BBText.setValue(originalValueMap.get("SI14BB"));
		if (originalValueMap.get("CA14BB")==null) return false;
		CA14BBText.setText((String) originalValueMap.get("CA14BB"));
		if (originalValueMap.get("SI15BB")==null) return false;
		SI15BBText.setValue(originalValueMap.get("SI15BB"));
		if (originalValueMap.get("CA15BB")==null) return false;
		CA15BBText.setText((String) originalValueMap.get("CA15BB"));
		
		// Reaching this line means every required key was present, so haveRecord, which is true
		// here, is returned.
		return haveRecord;
	}

}
