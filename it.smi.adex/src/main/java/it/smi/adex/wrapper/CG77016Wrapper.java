/*
 * Runs the 770 extraction, optionally bracketed by a customer program on IBM i that is called
 * before and after it. init builds a ProgramCall for that program, found through the library list
 * by the name held in settings, and does so only when either hook is enabled. invoke serialises on
 * the class lock and calls rpgCall with event "B", then M770Extractor.invoke, then rpgCall with
 * event "A". Any false result or exception makes invoke return false, and the message is read
 * through getErrorMessage.
 */
package it.smi.adex.wrapper;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.AS400Message;
import com.ibm.as400.access.AS400Text;
import com.ibm.as400.access.AS400ZonedDecimal;
import com.ibm.as400.access.ProgramCall;
import com.ibm.as400.access.ProgramParameter;
import com.ibm.as400.access.QSYSObjectPathName;

import it.smi.adex.jobs.M770Extractor;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.palmax.connection.ConnectionFactory;
import it.smi.palmax.remoting.iseries.connection.IConnectionISeries;

import java.math.BigDecimal;

import org.apache.log4j.Logger;

public class CG77016Wrapper {
	private final static Logger log = Logger.getLogger(CG77016Wrapper.class);
	
	private ProgramCall pgmCall;
	/**
	 * Set by init, invoke and rpgCall. rpgCall sets it to the trimmed program text, which is blank
	 * when the program reports no error.
	 */
	private String errorMessage = null;
	/**
	 * True once init has completed. It stays false after a failed ProgramCall setup, so the next
	 * invoke runs init again.
	 */
	private boolean winit = false;
	private static final String GENERIC_ERROR = "Si è verificasto un errore generico.\nContattare l'assistenza.";

	/**
	 * Falls back to GENERIC_ERROR when the exception carries no message.
	 */
	private static String messageOf(Exception e) {
		return e.getMessage() == null ? GENERIC_ERROR : e.getMessage();
	}

	
	private void init(){	
		// With neither hook enabled, no ProgramCall is built and winit is still set, because
		// rpgCall is only reached through those same two settings.
		if (SettingsUtils.getInstance().isMod770BeforeCallActive() || SettingsUtils.getInstance().isMod770AfterCallActive()){
			AS400 sys = ((IConnectionISeries) ConnectionFactory.getInstance().getCurrentISeriesConnection()).getConnection();
			
			try {
				pgmCall = new ProgramCall(sys);			
				pgmCall.setProgram(QSYSObjectPathName.toPath("%LIBL%", SettingsUtils.getInstance().getMod770CustProgram(), "PGM"));							
			} catch (Exception e) {
				errorMessage = messageOf(e);
				e.printStackTrace();
				log.error("Errore nel "+ "Wrapper 770 ", e);
				// Returning here skips winit = true, so this invoke returns false and the next one
				// retries init.
				return;
			} 
		}
		winit = true;
	}
	
	public boolean invoke(String p_tpel, BigDecimal p_anfo, String p_orse, String p_tpin,
			BigDecimal p_idInvio, BigDecimal p_progInvio, BigDecimal p_nufo,
			BigDecimal p_anfoor, String p_orseor, String p_tpinor, BigDecimal p_nufoor, boolean updateB){
		
		if (!winit)
			init();
		// The second check catches an init that just failed.
		if (!winit)
			return false;
		// One lock for every instance, covering the hooks and the extractor call together. The "B"
		// call runs first and stops everything on false; the "A" call runs only after the
		// extraction returned.
		synchronized(CG77016Wrapper.class)
		{		
			try {
				
				if (SettingsUtils.getInstance().isMod770BeforeCallActive()) if (!rpgCall(p_anfo,  p_orse,  p_tpin,  p_nufo, p_anfoor,  p_orseor,  p_tpinor,  p_nufoor, p_tpel, "B")) return false;
				
				//Call 770
				//***** CALL
				M770Extractor.invoke(p_tpel,  p_anfo,  p_orse,  p_tpin, p_idInvio,  p_progInvio,  p_nufo, p_anfoor, p_orseor,  p_tpinor,  p_nufoor, updateB);
				//***** FINE CALL
				
				if (SettingsUtils.getInstance().isMod770AfterCallActive()) if (!rpgCall(p_anfo,  p_orse,  p_tpin,  p_nufo, p_anfoor,  p_orseor,  p_tpinor,  p_nufoor, p_tpel, "A")) return false;
				
			} catch (Exception e) {
				// Exceptions from the extractor or from a hook end up here and return false.
				errorMessage = messageOf(e);
				e.printStackTrace();
				log.error("Errore nel "+ "Wrapper 770 ", e);
				
				return false;
			} 
			return true;
		}
	}
		 
	/**
	 * Parameters go in this order: event, tpel, anfo, orse, tpin, nufo, anfoor, orseor, tpinor,
	 * nufoor, then a 5000-byte output for the program's error text. Returns true only when the
	 * program ran and that text is blank. A failed run or an exception returns false with its
	 * text in errorMessage.
	 */
	private boolean rpgCall(BigDecimal p_anfo, String p_orse, String p_tpin, BigDecimal p_nufo,
			BigDecimal p_anfoor, String p_orseor, String p_tpinor, BigDecimal p_nufoor,
			String p_tpel, String p_event ){
		
		try{
				// Eleven slots; the last is the 5000-byte output read back after the run.
				ProgramParameter[] parmListA = new ProgramParameter[11];
				// The text converters use the connected system's CCSID; all the text fields here
				// are one character wide.
				AS400Text event_as = new AS400Text( 1, pgmCall.getSystem());
				
				AS400Text tpel_as = new AS400Text( 1, pgmCall.getSystem());
				// Zoned decimals with no fraction: years take 4 digits and numbers take 9.
				AS400ZonedDecimal anfo_as = new AS400ZonedDecimal( 4, 0); 
				
				AS400Text orse_as = new AS400Text( 1, pgmCall.getSystem());
				AS400Text tpin_as = new AS400Text( 1, pgmCall.getSystem());
				AS400ZonedDecimal nufo_as = new AS400ZonedDecimal( 9, 0); 

				AS400ZonedDecimal anfoor_as = new AS400ZonedDecimal( 4, 0); 
				
				AS400Text orseor_as = new AS400Text( 1, pgmCall.getSystem());
				AS400Text tpinor_as = new AS400Text( 1, pgmCall.getSystem());
				AS400ZonedDecimal nufoor_as = new AS400ZonedDecimal( 9, 0);		 
				
				AS400Text err_as = new AS400Text( 5000, pgmCall.getSystem()); 
				
				// i advances once per slot, so the order of these lines is the parameter order the
				// program receives.
				int i = 0;
				parmListA[i++] = new ProgramParameter(event_as.toBytes(p_event));
				
				parmListA[i++] = new ProgramParameter(tpel_as.toBytes(p_tpel));
				parmListA[i++] = new ProgramParameter(anfo_as.toBytes(p_anfo));
				
				parmListA[i++] = new ProgramParameter(orse_as.toBytes(p_orse));
				parmListA[i++] = new ProgramParameter(tpin_as.toBytes(p_tpin));
				parmListA[i++] = new ProgramParameter(nufo_as.toBytes(p_nufo));
				
				parmListA[i++] = new ProgramParameter(anfoor_as.toBytes(p_anfoor));
				
				parmListA[i++] = new ProgramParameter(orseor_as.toBytes(p_orseor));
				parmListA[i++] = new ProgramParameter(tpinor_as.toBytes(p_tpinor));
				parmListA[i++] = new ProgramParameter(nufoor_as.toBytes(p_nufoor));
				
				// error message returned by the program
				parmListA[i++] = new ProgramParameter(5000);
				
				pgmCall.setParameterList(parmListA); 

				// A false run means the call itself failed. Its messages are joined as "ID: text"
				// lines, and a null or empty list gives GENERIC_ERROR.
				if (pgmCall.run() != true) {
					StringBuilder sb = new StringBuilder();
					AS400Message[] msgs = pgmCall.getMessageList();
					if (msgs != null)
						for (AS400Message m : msgs)
							sb.append(m.getID()).append(": ").append(m.getText()).append("\n");
					errorMessage = (sb.length() == 0) ? GENERIC_ERROR : sb.toString().trim();
					return false;
				}else{
					// Slot 10 holds the program's error text. Trimmed blank means success;
					// anything else is left in errorMessage and falls through to return false.
					String errorMessageA = (String)err_as.toObject(parmListA[10].getOutputData());					 
					
					errorMessage = errorMessageA.trim();
					if (errorMessage.isEmpty())
						return true;
				}				
				
				
			} catch (Exception e) {
				errorMessage = messageOf(e);
				e.printStackTrace();
				log.error("Errore nel "+ "Wrapper 770 ", e);				
				return false;
			} 
			// Reached when the program ran but returned non-blank text.
			return false;
		
	}
	
	
	public String getErrorMessage(){
		return errorMessage;
	}
}
