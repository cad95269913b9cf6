/*
 * Calls the program FTAU through the inherited pgmCall, sending seven input values and the current
 * Articolo55Version string. It reads back a 100-byte error text and a 9-digit progSend value.
 * invoke returns true only when the run succeeds and the text is blank. The text stays available
 * through getErrorMessage and the last progSend through getProgSend.
 */
package it.smi.adex.wrapper;

import com.ibm.as400.access.AS400Message;
import com.ibm.as400.access.AS400Text;
import com.ibm.as400.access.AS400ZonedDecimal;
import com.ibm.as400.access.ProgramParameter;

import it.smi.adex.utils.Articolo55Version;

import java.math.BigDecimal;

public class FTAUWrapper extends RPGWrapper{
	/**
	 * Zero until a successful run; updated on every successful run, whether or not the error text
	 * is blank.
	 */
	private BigDecimal progSend = new BigDecimal(0);
	
	public FTAUWrapper(){
		// Sets the inherited PROGRAMNAME field.
		PROGRAMNAME = "FTAU";
	}
			
	@Override
	public boolean invoke(String p_tpel, 
			String p_cddt, 
			BigDecimal p_dtft, 
			BigDecimal p_nrft, 
			String p_giva, 
			String p_cdcf, 
			String p_cipa, 
			Boolean p_privato, 
			Boolean pdfordest){
		if (!winit)
			init();

		// Class-wide lock: calls from all instances run one at a time.
		synchronized(FTAUWrapper.class)
		{
			try {
				
				String _cddt;
				BigDecimal _dtft;
				
				
				// Slots in order: tpel, cddt, dtft, nrft, giva, cdcf, cipa, error output, progSend
				// output, version.
				ProgramParameter[] parmList = new ProgramParameter[10];

				// Call PGM FTAU
				AS400Text tpel_as = new AS400Text( 1, pgmCall.getSystem());
				// Text widths: giva 2, cddt 3, cipa 20, cdcf 10, error 100, version 10.
				AS400Text giva_as = new AS400Text( 2, pgmCall.getSystem());
				AS400Text cddt_as = new AS400Text( 3, pgmCall.getSystem());
				AS400Text cipa_as = new AS400Text( 20, pgmCall.getSystem());
				AS400Text cdcf_as = new AS400Text( 10, pgmCall.getSystem());
				AS400Text err_as = new AS400Text( 100, pgmCall.getSystem());
				AS400ZonedDecimal nrft_as = new AS400ZonedDecimal( 7, 0);
				AS400ZonedDecimal dtft_as = new AS400ZonedDecimal( 8, 0);
				AS400ZonedDecimal progSend_as = new AS400ZonedDecimal( 9, 0);		
				AS400Text version_as = new AS400Text( 10, pgmCall.getSystem());
				
				parmList[0] = new ProgramParameter(tpel_as.toBytes(p_tpel));
				
				// cddt is brought to three characters: null becomes three blanks and a
				// two-character code such as "AB" becomes "AB ". Any other length is sent as
				// given.
				if (p_cddt == null){
					_cddt = "   ";
				} else if (p_cddt.length()==2){
					_cddt = p_cddt + " ";
				} else {
					_cddt = p_cddt;
				}
				parmList[1] = new ProgramParameter(cddt_as.toBytes(_cddt));
				// A null date is sent as zero.
				if (p_dtft==null){
					_dtft = new BigDecimal(0);
				} else {
					_dtft = p_dtft;
				}
				parmList[2] = new ProgramParameter(dtft_as.toBytes(_dtft));
				parmList[3] = new ProgramParameter(nrft_as.toBytes(p_nrft));
				parmList[4] = new ProgramParameter(giva_as.toBytes(p_giva));
				parmList[5] = new ProgramParameter(cdcf_as.toBytes(p_cdcf));
				// A null cipa is converted as an empty string.
				if (p_cipa==null) p_cipa = "";
				parmList[6] = new ProgramParameter(cipa_as.toBytes(p_cipa));
				parmList[7] = new ProgramParameter(100);
				// Nine bytes is the size of a 9-digit zoned decimal, which progSend_as decodes.
				parmList[8] = new ProgramParameter(9);
				parmList[9] = new ProgramParameter(version_as.toBytes(Articolo55Version.getCurrentVersion()));
				
				pgmCall.setParameterList(parmList);
				

				if (pgmCall.run() == true) {
					// The error text is trimmed and progSend decoded; the result is whether the
					// text is blank.
					errorMessage = ((String)err_as.toObject( parmList[7].getOutputData())).trim();
					progSend = ((BigDecimal)progSend_as.toObject( parmList[8].getOutputData()));
					
					return errorMessage.isEmpty();
				} else {
					//Api call failed, get the return messages
					AS400Message[] messageList = pgmCall.getMessageList();
					
					StringBuilder aSb = new StringBuilder();
					for (AS400Message msg : messageList) {
					  aSb.append(msg.toString()); aSb.append("\n");
					}
					 
					errorMessage = aSb.toString();
					
					return false;
				}
			} catch (Exception e) {
				// The exception is printed and control falls to return false; errorMessage is not
				// set on this path.
				e.printStackTrace();			
			} 
			return false;

		}
	}

	@Override
	public String getErrorMessage(){
		return errorMessage;
	}
	
	@Override
	public BigDecimal getProgSend(){
		return progSend;
	}
}
