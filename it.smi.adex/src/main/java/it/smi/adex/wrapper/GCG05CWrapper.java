/*
 * Calls the server program GCG05C and keeps what it writes back. It passes three in/out message
 * fields and a 100-byte data structure holding the company code, invoice date, fiscal year, an
 * operation flag and filler. The eight-argument invoke sets up the inherited program call on first
 * use. It skips the call when the inherited program path is blank, and otherwise runs it under a
 * class-wide lock. After a completed run, callers read the return code, message id, extra text and
 * decoded structure through the getters; errorMessage is filled only when the run itself fails.
 */
package it.smi.adex.wrapper;

import com.ibm.as400.access.AS400DataType;
import com.ibm.as400.access.AS400Message;
import com.ibm.as400.access.AS400Structure;
import com.ibm.as400.access.AS400Text;
import com.ibm.as400.access.AS400ZonedDecimal;
import com.ibm.as400.access.ProgramParameter;

import java.math.BigDecimal;

import org.apache.log4j.Logger;

public class GCG05CWrapper extends RPGWrapper{

    private final Logger log = Logger.getLogger(GCG05CWrapper.class);
    
    /** Codice di ritorno del programma RPG */
    private String returnCode;
    
    /** Id del messaggio restituito dal programma RPG */
    private String idMessagges;
    
    /** Testo aggiuntivo del messaggio restituito dal programma RPG */
    private String addMessagges;
    
    /** Struttura dati restituita dal programma RPG */
    private Object[] dsGCG05C;
    
    public GCG05CWrapper(){
		super();
		PROGRAMNAME="GCG05C";
	}
    
    /**
     * The first three arguments are sent as the starting values of the output fields. The method
     * returns true both when the call is skipped and when the run completes, whatever return code
     * the program writes, so callers must check getReturnCode.
     */
    public boolean invoke(String returnCode, String idMessages, String addMessagesValue, String dittaCode, BigDecimal fiscalYear, BigDecimal dateInvoice, String operationYear, String filler) {
		if (!winit) {
			init();
		}
		log.debug(new StringBuilder("Chiamata a GCG05CWrapper.invoke(), parametri: ").append(returnCode).append(", ")
				.append(idMessages).append(", ").append(addMessagesValue)
				.append(dittaCode).append(", ").append(fiscalYear).append(", ").append(dateInvoice)
				.append(", ").append(operationYear).append(", ").append(filler).toString());
		// A blank program path means no call is made, and the method falls through to return true.
		if (!pgmCall.getProgram().equals(BLANK)) {
			synchronized (GCG05CWrapper.class) {
				long start = System.currentTimeMillis();
				try {
					ProgramParameter[] parmList = new ProgramParameter[4];
					AS400Text textReturnCode = new AS400Text(2, pgmCall.getSystem());
					AS400Text textIdMessages = new AS400Text(7, pgmCall.getSystem());
					AS400Text textaddMessagesValue = new AS400Text(256, pgmCall.getSystem());
					
					// The type list and the values array must stay in the same order; here
					// dateInvoice comes before fiscalYear, the reverse of the argument order.
					// Zoned fields take one byte per digit, so the structure is 3 + 8 + 4 + 1 + 84
					// = 100 bytes.
					AS400DataType[] listGCG05C = new AS400DataType[] {
							new AS400Text(3), 
							new AS400ZonedDecimal(8, 0),
							new AS400ZonedDecimal(4, 0),
							new AS400Text(1),
							new AS400Text(84)};
					
					Object[] arrayObjectsGCG05C = new Object[] {
							dittaCode, 
							dateInvoice,
							fiscalYear,
							operationYear,
							filler};
					
					AS400Structure listGCG05CDS = new AS400Structure(listGCG05C);
										
					// Each parameter carries input bytes plus an output length equal to its field
					// size, so the program can overwrite all four, the structure included.
					parmList[0] = new ProgramParameter(textReturnCode.toBytes(returnCode), 2);						
					parmList[1] = new ProgramParameter(textIdMessages.toBytes(idMessages), 7);
					parmList[2] = new ProgramParameter(textaddMessagesValue.toBytes(addMessagesValue), 256);
					parmList[3] = new ProgramParameter(listGCG05CDS.toBytes(arrayObjectsGCG05C), listGCG05CDS.getByteLength());
	
					pgmCall.setParameterList(parmList);
					log.debug("Chiamata a programma RPG.");				    
					// After a completed run, the three texts are trimmed into fields and the
					// structure is decoded back into an Object array in layout order: String,
					// BigDecimal, BigDecimal, String, String.
					if (pgmCall.run()) {
						
						// Get the returned values.	
						
						this.returnCode = ((String) textReturnCode.toObject(parmList[0].getOutputData())).trim();
						idMessagges = ((String) textIdMessages.toObject(parmList[1].getOutputData())).trim();
						addMessagges = ((String) textaddMessagesValue.toObject(parmList[2].getOutputData())).trim();
						dsGCG05C = (Object[]) listGCG05CDS.toObject(parmList[3].getOutputData());
						return true;
					} else {
						// On a failed run the server messages, one per line, become errorMessage,
						// and the values returned by earlier runs stay in place.
						AS400Message[] messages = pgmCall.getMessageList();
						StringBuilder messageText = new StringBuilder();
						for (AS400Message m : messages) {
							messageText.append(m.toString()).append("\n");
						}
						errorMessage = messageText.toString();
						log.error(new StringBuilder("Errore in esecuzione del programma RPG GCG05C: ").append(errorMessage).toString());
						return false;
					}
			    } catch (Exception e) {
			    	// The exception is logged with its stack trace and false is returned, but
			    	// errorMessage is not updated, so it may still hold text from an earlier
			    	// failed run.
			    	log.error(new StringBuilder("Errore in chiamata al programma RPG GCG05C: ").append(e.getMessage()).toString(), e);
			        return false;
			    }
			    finally {
			    	log.debug(new StringBuilder("Fine chiamata programma RPG, ").append(System.currentTimeMillis()-start).toString());
			    }
			}
		}
		return true;
	}

	/**
	 * This class's invoke sets errorMessage only when the program run fails; otherwise message
	 * details come from getIdMessagge and getAddMessagge.
	 */
	@Override
	public String getErrorMessage() {
		return errorMessage;
	}	
	
	public String getReturnCode() {
		return returnCode;
	}

	public String getIdMessagge() {
		return idMessagges;
	}

	public String getAddMessagge() {
		return addMessagges;
	}

	/**
	 * Returns the array decoded from the last completed run, or null if none has completed.
	 */
	public Object[] getDSGCG05C() {
		return dsGCG05C;
	}

	@Override
	public boolean invoke(String p_tpel, String p_cddt, BigDecimal p_dtft, BigDecimal p_nrft, String p_giva, String p_cdcf,
			String p_cipa, Boolean p_privato, Boolean prfordest) {
		return false;
	}

	@Override
	public BigDecimal getProgSend() {
		return null;
	}
}
