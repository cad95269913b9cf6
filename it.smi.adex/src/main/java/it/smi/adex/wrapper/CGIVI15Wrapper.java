/*
 * Calls the library-list program CGIVI15 on the current IBM i connection, passing six input values
 * and a 5000-byte output for its error text. The ProgramCall is built lazily on the first invoke.
 * invoke then converts the values, runs the program under a class-wide lock, and returns true only
 * if the run succeeds and the returned text is blank. The text or failure messages are kept for
 * getErrorMessage.
 */
package it.smi.adex.wrapper;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.AS400Message;
import com.ibm.as400.access.AS400Text;
import com.ibm.as400.access.AS400ZonedDecimal;
import com.ibm.as400.access.ProgramCall;
import com.ibm.as400.access.ProgramParameter;
import com.ibm.as400.access.QSYSObjectPathName;

import it.smi.palmax.connection.ConnectionFactory;
import it.smi.palmax.remoting.iseries.connection.IConnectionISeries;

import java.math.BigDecimal;

public class CGIVI15Wrapper {

	private ProgramCall pgmCall;
	private String errorMessage = null;
	private final String PROGRAMNAME = "CGIVI15";
	private boolean winit = false;

	private void init(){
		AS400 sys = ((IConnectionISeries) ConnectionFactory.getInstance().getCurrentISeriesConnection()).getConnection();
		
		try {
			pgmCall = new ProgramCall(sys);
			pgmCall.setProgram(QSYSObjectPathName.toPath("%LIBL%", PROGRAMNAME, "PGM"));							
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Set even when the try failed, so init runs only once per instance.
		winit = true;
	}
	
	/**
	 * Calls the CGIVI15 program with the given values.
	 * 
	 * @return true if the program ran and returned no error message
	 */
	public boolean invoke(String p_tpel, BigDecimal p_anno, BigDecimal p_npro, String p_ltrt, BigDecimal p_nrfo, BigDecimal p_dtfo){
				
		if (!winit)
			init();
		
		// A single lock on the class serialises calls from every instance.
		synchronized(CGIVI15Wrapper.class)
		{
			boolean ok = true;
			
			try {
				// Six inputs in argument order, then the output slot at index 6.
				ProgramParameter[] parmList = new ProgramParameter[7];
				
				// Call PGM to CGIVI15
				AS400Text tpel_as = new AS400Text( 1, pgmCall.getSystem());
				AS400ZonedDecimal anno_as = new AS400ZonedDecimal( 4, 0);
				// npro is 13 digits, nrfo 9 and dtfo 8, all with no fraction; anno is 4.
				AS400ZonedDecimal npro_as = new AS400ZonedDecimal( 13, 0);
				AS400Text ltrt_as = new AS400Text( 1, pgmCall.getSystem());
				AS400ZonedDecimal nrfo_as = new AS400ZonedDecimal( 9, 0);
				AS400ZonedDecimal dtfo_as = new AS400ZonedDecimal( 8, 0);				
				AS400Text err_as = new AS400Text( 5000, pgmCall.getSystem()); 
				
				parmList[0] = new ProgramParameter(tpel_as.toBytes(p_tpel));
				parmList[1] = new ProgramParameter(anno_as.toBytes(p_anno));
				parmList[2] = new ProgramParameter(npro_as.toBytes(p_npro));
				parmList[3] = new ProgramParameter(ltrt_as.toBytes(p_ltrt));
				parmList[4] = new ProgramParameter(nrfo_as.toBytes(p_nrfo));
				parmList[5] = new ProgramParameter(dtfo_as.toBytes(p_dtfo));
				// Output-only slot of 5000 bytes, matching err_as below.
				parmList[6] = new ProgramParameter(5000);
				
				pgmCall.setParameterList(parmList);
				
				
				if (pgmCall.run() != true) {
					//Api call failed, get the return messages
					AS400Message[] messageList = pgmCall.getMessageList();
					
					// Each failure message's toString is joined on its own line, trailing newline
					// included.
					StringBuilder aSb = new StringBuilder();
					for (AS400Message msg : messageList) {
					  aSb.append(msg.toString()); aSb.append("\n");
					}
					 
					errorMessage = aSb.toString();	
					ok = false;
				} else {
					// Slot 6 holds the program's error text; trimmed blank means success.
					errorMessage = ((String)err_as.toObject(parmList[6].getOutputData())).trim();
					if (!errorMessage.isEmpty())
						ok = false;					
				}
				
			} catch (Exception e) {
				// An exception returns false and puts its description in errorMessage.
				e.printStackTrace();
				errorMessage = e.toString();
				ok = false;
			} 
			
			return ok;
		}	
		
	}

    public String getErrorMessage(){
    	return errorMessage;
    }
}
