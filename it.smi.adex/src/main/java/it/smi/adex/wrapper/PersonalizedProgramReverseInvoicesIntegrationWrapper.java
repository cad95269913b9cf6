/*
 * Runs one of four exit programs around the extraction and deletion of reverse invoices, chosen by
 * a processing code, and passes each a 9-digit progressive id. init maps "P1" to the
 * pre-extraction, "P2" to the post-extraction, "P3" to the pre-deletion and "P4" to the
 * post-deletion program, each resolved through the library list. Any other code leaves the program
 * unset, and invoke then does nothing. No error reaches the caller: each failure is logged, at
 * debug or error level.
 */
package it.smi.adex.wrapper;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.AS400ZonedDecimal;
import com.ibm.as400.access.ObjectDoesNotExistException;
import com.ibm.as400.access.ProgramCall;
import com.ibm.as400.access.ProgramParameter;
import com.ibm.as400.access.QSYSObjectPathName;

import it.smi.palmax.connection.ConnectionFactory;
import it.smi.palmax.remoting.iseries.connection.IConnectionISeries;

import java.math.BigDecimal;

import org.apache.log4j.Logger;

public class PersonalizedProgramReverseInvoicesIntegrationWrapper {

	private static final String PGM = "PGM";
	private static final String LIBL = "%LIBL%";
	private final static Logger log = Logger.getLogger(PersonalizedProgramReverseInvoicesIntegrationWrapper.class);
	private ProgramCall pgmCall;
	// elaborazione pre estrazione
	private static final String PRE_EXT = "P1";           
	// elaborazione post estrazione
	private static final String POST_EXT = "P2";          
	// elaborazione pre cancellazione
	private static final String PRE_DEL = "P3";
	// elaborazione post cancellazione
	private static final String POST_DEL = "P4"; 
	// campo neutro
	private static final String BLANK = "";
	/**
	 * Each phase has a fixed default program name, and init checks it against BLANK before setting
	 * the path.
	 */
	private String pgmPreExtraction = "INFAEXITPE";           // configurazione di default
	private String pgmPostExtraction = "INFAEXITDE";          // configurazione di default
	private String pgmPreDelete = "INFAEXITPC";               // configurazione di default
	private String pgmPostDelete = "INFAEXITDC";              // configurazione di default
	
	/**
	 * A new ProgramCall is built on every invoke; since the four codes differ, at most one check
	 * can match and set the program.
	 */
	private void init(String processing) throws Exception {
		try {
			AS400 sys =((IConnectionISeries)ConnectionFactory.getInstance().getCurrentISeriesConnection()).getConnection();
			pgmCall = new ProgramCall(sys);
			if (processing.equals(PRE_EXT) && !pgmPreExtraction.equals(BLANK)) {
				pgmCall.setProgram(QSYSObjectPathName.toPath(LIBL, pgmPreExtraction, PGM));
			}
			if (processing.equals(POST_EXT) && !pgmPostExtraction.equals(BLANK)) {
				pgmCall.setProgram(QSYSObjectPathName.toPath(LIBL, pgmPostExtraction, PGM));
			}
			if (processing.equals(PRE_DEL) && !pgmPreDelete.equals(BLANK)) {
				pgmCall.setProgram(QSYSObjectPathName.toPath(LIBL, pgmPreDelete, PGM));
			}
			if (processing.equals(POST_DEL) && !pgmPostDelete.equals(BLANK)) {
				pgmCall.setProgram(QSYSObjectPathName.toPath(LIBL, pgmPostDelete, PGM));
			}
		} catch (Exception e) {
			throw new Exception("Problema nell'impostazione del nome del percorso del programma per personalizzazione " + e.getMessage(), e);
		}
	}
	
	public void invoke(String processing, BigDecimal progID) {
		try {
			init(processing);
			// An empty path means the code matched no phase, so no program is called.
			if (!pgmCall.getProgram().equals(BLANK)) {
			  synchronized (PersonalizedProgramReverseInvoicesIntegrationWrapper.class) {
				ProgramParameter[] parmList = new ProgramParameter[1];
				AS400ZonedDecimal number9 = new AS400ZonedDecimal(9, 0);
				parmList[0] = new ProgramParameter(number9.toBytes(progID));
				pgmCall.setParameterList(parmList);
				// A run that returns false is only logged, and the exit program's name is
				// included.
				if (!pgmCall.run()) {
					log.error("Errore in chiamata agli RPG personalizzati: " + pgmCall.getProgram());
				}
			  }
			}
		} catch (ObjectDoesNotExistException e) {
			// A missing exit program is treated as normal and logged only at debug level, while
			// other failures are logged as errors with their stack trace.
			log.debug("Programma Exit mancante " + pgmCall.getProgram() + ".");
		} catch (Exception e) {
			log.error( "Errore in chiamata agli RPG personalizzati:" + e.getMessage(), e);
		}
	} 
}
