/*
 * Runs the server program FTPE, found through the library list, for one document row and keeps its
 * three outputs: a 5-digit error id, an error text of up to 5000 characters and a 9-digit number.
 * Unlike the RPGWrapper subclasses, it owns its program call, which the first invoke builds from
 * the current iSeries connection of ConnectionFactory. invoke packs eight inputs into fixed-width
 * parameters and runs the program under a class-wide lock. It reports success as an empty error
 * text, and the getters read the values of the last completed run.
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

public class FTPEWrapper {
	private ProgramCall pgmCall;
	private BigDecimal idErr= new BigDecimal(0);
	private String errorMessage = null;
	private BigDecimal progSend= new BigDecimal(0);
	private final String PROGRAMNAME="FTPE";
	private boolean winit = false;
	
	/**
	 * Builds the program call once. A failure is only printed, yet winit is still set, so init is
	 * not retried and later invokes use whatever pgmCall holds.
	 */
	private void init() {
		AS400 sys =((IConnectionISeries)ConnectionFactory.getInstance().getCurrentISeriesConnection()).getConnection();
		try {
			pgmCall = new ProgramCall(sys);
			pgmCall.setProgram(QSYSObjectPathName.toPath("%LIBL%", PROGRAMNAME, "PGM"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		winit=true;
	}
	public boolean invoke(String p_tpel,  String p_cddt, String p_tdoc,  BigDecimal p_nrdf,  BigDecimal p_nrrg,  BigDecimal p_nsrg,  String p_cdcf, String p_cipa) {
		if (!winit)
			init();
		// All FTPEWrapper instances share this lock, so only one FTPE call runs at a time in the
		// JVM.
		synchronized (FTPEWrapper.class) {
			try {
				ProgramParameter[] parmList = new ProgramParameter[11];
				AS400Text tpel_as = new AS400Text(1, pgmCall.getSystem());
				AS400Text cddt_as = new AS400Text(3, pgmCall.getSystem());
				AS400Text tdoc_as = new AS400Text(1, pgmCall.getSystem());
				AS400ZonedDecimal nrdf_as = new AS400ZonedDecimal(7, 0);
				AS400ZonedDecimal nrrg_as = new AS400ZonedDecimal(3, 0);
				AS400ZonedDecimal nsrg_as = new AS400ZonedDecimal(3, 0);
				AS400Text cdcf_as = new AS400Text(10, pgmCall.getSystem());
				AS400Text cipa_as = new AS400Text(20, pgmCall.getSystem());
				AS400ZonedDecimal iderr_as = new AS400ZonedDecimal(5, 0);
				AS400Text err_as = new AS400Text(5000, pgmCall.getSystem());
				AS400ZonedDecimal progid_as = new AS400ZonedDecimal(9, 0);
				

				parmList[0] = new ProgramParameter(tpel_as.toBytes(p_tpel));
				// The three-character code is padded here too: null gives three blanks and "AB"
				// becomes "AB ".
				if (p_cddt==null)
					p_cddt="   ";
				else if (p_cddt.length()==2)
					p_cddt=p_cddt+" ";
				parmList[1] = new ProgramParameter(cddt_as.toBytes(p_cddt));
				parmList[2] = new ProgramParameter(tdoc_as.toBytes(p_tdoc));
				parmList[3] = new ProgramParameter(nrdf_as.toBytes(p_nrdf));
				// Null row numbers are sent as zero in their 3-digit zoned fields; p_nrdf has no
				// default and goes as a 7-digit number.
				if (p_nrrg==null)
					p_nrrg=new BigDecimal(0);
				parmList[4] = new ProgramParameter(nrrg_as.toBytes(p_nrrg));
				if (p_nsrg==null)
					p_nsrg=new BigDecimal(0);
				parmList[5] = new ProgramParameter(nsrg_as.toBytes(p_nsrg));
				parmList[6] = new ProgramParameter(cdcf_as.toBytes(p_cdcf));
				if (p_cipa==null)
					p_cipa="";
				parmList[7] = new ProgramParameter(cipa_as.toBytes(p_cipa));
				// The last three parameters are output-only buffers whose sizes match the
				// converters that read them: 5 bytes for the zoned error id, 5000 for the text and
				// 9 for the zoned number.
				parmList[8]=new ProgramParameter(5);
				parmList[9]=new ProgramParameter(5000);
				parmList[10] = new ProgramParameter(9);
				pgmCall.setParameterList(parmList);
				if (pgmCall.run()) {
					idErr = (BigDecimal) iderr_as.toObject(parmList[8].getOutputData());
					errorMessage = ((String) err_as.toObject(parmList[9].getOutputData())).trim();
					progSend = (BigDecimal) progid_as.toObject(parmList[10].getOutputData());
					// Success depends only on the trimmed error text being empty; idErr is stored
					// for getIdErr but not checked here.
					return errorMessage.isEmpty();
				} else {
					AS400Message[] messages = pgmCall.getMessageList();
					StringBuilder messageText=new StringBuilder();
					for (AS400Message m : messages)
						messageText.append(m.toString()).append("\n");
					errorMessage = messageText.toString();
				}
				// A failed run returns false with the server messages as error message; idErr and
				// progSend keep the values of the previous call.
				return false;
			} catch (Exception e) {
				// The exception is printed and its text stored as the error message, while idErr
				// and progSend keep their previous values.
				e.printStackTrace();  
				errorMessage = e.toString();
				return false;
			}
		}
	}
	public BigDecimal getIdErr() {
		return idErr;
	}
	public String getErrorMessage() {
		return errorMessage;
	}
	public BigDecimal getProgSend() {
		return progSend;
	}
}
