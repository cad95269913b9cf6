/*
 * Calls the library-list program CGCEU15 on the current IBM i connection, passing ten input values
 * and one 5000-byte output for its error text. The ProgramCall is built lazily on the first
 * invoke. invoke converts each value to fixed-width text or zoned decimal and runs the program
 * under a class-wide lock. It returns true only when the run succeeds and the returned text is
 * blank; otherwise the text is read through getErrorMessage.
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

public class CGCEU15Wrapper {

	private ProgramCall pgmCall;
	private String errorMessage = null;
	private final String PROGRAMNAME = "CGCEU15";
	private boolean winit = false;

	private void init(){
		AS400 sys = ((IConnectionISeries) ConnectionFactory.getInstance().getCurrentISeriesConnection()).getConnection();
		
		try {
			pgmCall = new ProgramCall(sys);
			pgmCall.setProgram(QSYSObjectPathName.toPath("%LIBL%", PROGRAMNAME, "PGM"));							
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Set even when the try failed, so init is not retried; a later failure then shows up
		// inside invoke's own try as false.
		winit = true;
	}

	/**
	 * Calls the CGCEU15 program with the given values.
	 * 
	 * @return true if the program ran and returned no error message
	 */
	public boolean invoke(String p_tpel, String p_tpin, BigDecimal p_anno, String p_sost, BigDecimal p_nufo, String p_cfpc, 
			BigDecimal p_prce, String p_cdntzese, BigDecimal p_rgntzese,
			BigDecimal p_rgntzprt)
	{

		if (!winit)
			init();

		// The lock is on the class, so calls from all instances run one at a time.
		synchronized(CGCEU15Wrapper.class)
		{	
			boolean ok = true;

			try {
				// The program takes tpel, anno, sost, tpin, nufo, cfpc, prce, cdntzese, rgntzese,
				// rgntzprt, then the output. This differs from invoke's argument order, where tpin
				// is second.
				ProgramParameter[] parmList = new ProgramParameter[11];

				// Call PGM to CGCEU15
				AS400ZonedDecimal anno_as = new AS400ZonedDecimal( 4, 0); 
				// Digit widths with no fraction: nufo 9, prce 5, and the two rgntz fields 2 each;
				// anno above is 4.
				AS400ZonedDecimal nufo_as = new AS400ZonedDecimal( 9, 0); 
				AS400ZonedDecimal prce_as = new AS400ZonedDecimal( 5, 0); 
				AS400ZonedDecimal rgntzese_as = new AS400ZonedDecimal( 2, 0); 
				AS400ZonedDecimal rgntzprt_as = new AS400ZonedDecimal( 2, 0); 

				AS400Text tpel_as = new AS400Text( 1, pgmCall.getSystem()); 
				AS400Text sost_as = new AS400Text( 1, pgmCall.getSystem()); 
				AS400Text tpin_as = new AS400Text( 1, pgmCall.getSystem());
				// cfpc is 16 characters wide; cdntzese is 2 and the other text fields are 1.
				AS400Text cfpc_as = new AS400Text( 16, pgmCall.getSystem()); 
				AS400Text cdntzese_as = new AS400Text( 2, pgmCall.getSystem()); 
				AS400Text err_as = new AS400Text( 5000, pgmCall.getSystem()); 


				parmList[0] = new ProgramParameter(tpel_as.toBytes(p_tpel));
				parmList[1] = new ProgramParameter(anno_as.toBytes(p_anno));
				parmList[2] = new ProgramParameter(sost_as.toBytes(p_sost));
				parmList[3] = new ProgramParameter(tpin_as.toBytes(p_tpin));
				parmList[4] = new ProgramParameter(nufo_as.toBytes(p_nufo));
				parmList[5] = new ProgramParameter(cfpc_as.toBytes(p_cfpc));
				parmList[6] = new ProgramParameter(prce_as.toBytes(p_prce));
				parmList[7] = new ProgramParameter(cdntzese_as.toBytes(p_cdntzese));
				parmList[8] = new ProgramParameter(rgntzese_as.toBytes(p_rgntzese));
				parmList[9] = new ProgramParameter(rgntzprt_as.toBytes(p_rgntzprt));
				// An output-only slot of 5000 bytes, decoded by err_as after the run.
				parmList[10] = new ProgramParameter(5000);

				pgmCall.setParameterList(parmList);			


				if (pgmCall.run() != true) {
					//Api call failed, get the return messages
					AS400Message[] messageList = pgmCall.getMessageList();

					// Each message's toString is joined, one per line; the trailing newline is
					// kept.
					StringBuilder aSb = new StringBuilder();
					for (AS400Message msg : messageList) {
						aSb.append(msg.toString()); aSb.append("\n");
					}
					errorMessage = aSb.toString();
					ok = false;
				} else {
					// Trimmed text from the output slot; blank means success.
					errorMessage = ((String)err_as.toObject( parmList[10].getOutputData())).trim();
					if (!errorMessage.isEmpty())
						ok = false;
				}
			} catch (Exception e) {
				// An exception returns false and sets errorMessage to the exception text.
				e.printStackTrace();
				// Uses toString, which includes the exception class name, not only its message.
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
