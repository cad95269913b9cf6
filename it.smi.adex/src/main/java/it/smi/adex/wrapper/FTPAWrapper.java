/*
 * Runs the server program FTPA for one document through the inherited program call and keeps what
 * it writes back. invoke packs the document keys, two flags and the current Articolo55Version
 * string into twelve fixed-width parameters. It sets up the inherited program call first if the
 * inherited flag shows this has not been done. After a call, getErrorMessage gives the trimmed
 * error text or the joined server messages. getProgSend gives the 9-digit number from the last run
 * that completed.
 */
package it.smi.adex.wrapper;

import com.ibm.as400.access.AS400Message;
import com.ibm.as400.access.AS400Text;
import com.ibm.as400.access.AS400ZonedDecimal;
import com.ibm.as400.access.ProgramParameter;

import it.smi.adex.utils.Articolo55Version;

import java.math.BigDecimal;

import org.apache.log4j.Logger;

public class FTPAWrapper extends RPGWrapper{
	/**
	 * Holds the 9-digit number read from parameter 8 after a completed run; it starts at zero and
	 * keeps its old value when the run fails or throws before it is read.
	 */
	private BigDecimal progSend= new BigDecimal(0);
	private static final Logger log = Logger.getLogger(FTPAWrapper.class);
	public FTPAWrapper(){
		super();
		PROGRAMNAME="FTPA";
	}

	@Override
	public boolean invoke(String p_tpel, String p_cddt, BigDecimal p_dtft, BigDecimal p_nrft, String p_giva, String p_cdcf, String p_cipa, Boolean p_privato, Boolean prfordest) {
		if (!winit)
			init();
		log.debug(new StringBuilder("FTPAWrapper.invoke()").append(p_tpel).append(p_cddt).append(p_dtft)
				.append(p_nrft).append(p_giva).append(p_cdcf).append(p_cipa).append(p_privato).append(prfordest).toString());
		// Both Boolean flags are unboxed and sent as one character, "1" for true and "0" for
		// false, so p_privato and prfordest must be non-null.
		String p_priv_char;
		if (p_privato)
			p_priv_char="1";
		else
			p_priv_char="0";
			
			// Locking on the class object means only one FTPA call builds its parameters and runs
			// at a time in the JVM, whichever instance is used.
			synchronized (FTPAWrapper.class) {
				long start = System.currentTimeMillis();
				try {
					ProgramParameter[] parmList = new ProgramParameter[12];
					AS400Text text1 = new AS400Text(1, pgmCall.getSystem());
					AS400Text text2 = new AS400Text(2, pgmCall.getSystem());
					AS400Text text3 = new AS400Text(3, pgmCall.getSystem());
					AS400Text text20 = new AS400Text(20, pgmCall.getSystem());
					AS400Text text10 = new AS400Text(10, pgmCall.getSystem());
					AS400Text text100 = new AS400Text(100, pgmCall.getSystem());
					AS400Text textPrivato = new AS400Text(1, pgmCall.getSystem());
					AS400ZonedDecimal number7 = new AS400ZonedDecimal(7, 0);
					AS400ZonedDecimal number8 = new AS400ZonedDecimal(8, 0);
					AS400ZonedDecimal number9 = new AS400ZonedDecimal(9, 0);
					AS400Text textPRFORDEST = new AS400Text(1, pgmCall.getSystem());
					AS400Text textVERSIONE = new AS400Text(10, pgmCall.getSystem());

					parmList[0] = new ProgramParameter(text1.toBytes(p_tpel));
					// The document type code is sent as three characters: null becomes three
					// blanks and a two-character code gets one trailing blank, so "AB" is sent as
					// "AB ".
					if (p_cddt==null)
						p_cddt="   ";
					else if (p_cddt.length()==2)
						p_cddt=p_cddt+" ";
							parmList[1] = new ProgramParameter(text3.toBytes(p_cddt));
					// A null date is sent as zero in the 8-digit zoned field; p_nrft gets no such
					// default and goes as a 7-digit zoned number.
					if (p_dtft==null)
						p_dtft= new BigDecimal(0);
					parmList[2] = new ProgramParameter(number8.toBytes(p_dtft));
					parmList[3] = new ProgramParameter(number7.toBytes(p_nrft));
					parmList[4] = new ProgramParameter(text2.toBytes(p_giva));
					parmList[5] = new ProgramParameter(text10.toBytes(p_cdcf));
					if (p_cipa==null)
						p_cipa="";
					parmList[6] = new ProgramParameter(text20.toBytes(p_cipa));
					// Parameters 7 and 8 are output-only buffers sized to match the converters
					// that read them after the run: 100 bytes of error text and a 9-digit zoned
					// number.
					parmList[7] = new ProgramParameter(100);
					parmList[8] = new ProgramParameter(9);
					parmList[9] = new ProgramParameter(textPrivato.toBytes(p_priv_char));
					parmList[10] = new ProgramParameter(textPRFORDEST.toBytes(prfordest ? "1" : "0"));
					parmList[11] = new ProgramParameter(textVERSIONE.toBytes(Articolo55Version.getCurrentVersion()));
					pgmCall.setParameterList(parmList);
					log.debug(new StringBuilder("Chiama RPG FTPA ").append(p_tpel).toString());
					// A true result means the program completed; success is then decided by the
					// returned text alone, and an empty trimmed message means no error.
					if (pgmCall.run()) {
						errorMessage = ((String) text100.toObject(parmList[7].getOutputData())).trim();
						progSend = (BigDecimal)number9.toObject(parmList[8].getOutputData());
						return errorMessage.isEmpty();
					} else {
						// When run returns false, the server messages are joined one per line into
						// errorMessage, and progSend is left as it was.
						AS400Message[] messages = pgmCall.getMessageList();
						StringBuilder messageText=new StringBuilder();
						for (AS400Message m : messages)
							messageText.append(m.toString()).append("\n");
						errorMessage = messageText.toString();
						return false;
					}
				} catch (Exception e) {
					// An exception is printed and its text becomes errorMessage, so the return
					// after the block yields false unless that text is empty.
					e.printStackTrace();
					errorMessage = e.toString();
				} finally {
					// The elapsed milliseconds are logged on every path, including the returns
					// inside the try block.
					log.debug(new StringBuilder("Finita Chiama RPG ").append(System.currentTimeMillis()-start).toString());
				}
				return errorMessage.isEmpty();
		}
	}
	@Override
	public String getErrorMessage() {
		return errorMessage;
	}
	@Override
	public BigDecimal getProgSend() {
		return progSend;
	}
}
