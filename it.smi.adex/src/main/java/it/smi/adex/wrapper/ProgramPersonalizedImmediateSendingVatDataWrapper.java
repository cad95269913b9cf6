/*
 * Runs an IBM i program named in the PRGPERSS1 and PRGPERSS2 columns of the first FTPSET55F row,
 * before (PR) or after (PO) extraction. init reads both names and aims a fresh ProgramCall at the
 * one matching the processing code. invoke then runs it with five encoded parameters under a lock
 * on this class, and shows an error dialog on failure.
 */
package it.smi.adex.wrapper;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.AS400Text;
import com.ibm.as400.access.AS400ZonedDecimal;
import com.ibm.as400.access.ProgramCall;
import com.ibm.as400.access.ProgramParameter;
import com.ibm.as400.access.QSYSObjectPathName;

import it.smi.palmax.connection.ConnectionFactory;
import it.smi.palmax.remoting.iseries.connection.IConnectionISeries;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

public class ProgramPersonalizedImmediateSendingVatDataWrapper {

	private ProgramCall pgmCall;
	
	private String pgmPreExtraction = "";
	private String pgmPostExtraction = "";
	
	private void init(String processing){		
		//Recupero il programma personalizzato per pre-extraction e post-extraction per le vat
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try{
			String sqlStatement = "SELECT PRGPERSS1, PRGPERSS2" +
								  " FROM "+SqlLibrary.getInstance().getFileLibraryName("FTPSET55F")+
								  " FETCH FIRST 1 ROWS ONLY";
			
			ps = StatementFactory.newPreparedStatement(sqlStatement);
			rs = ps.executeQuery();		
			rs.next();
			// Names are trimmed so a blank-padded column becomes empty, which is what the
			// equals("") checks below test for.
			pgmPreExtraction = rs.getString("PRGPERSS1").trim();
			pgmPostExtraction = rs.getString("PRGPERSS2").trim();
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			try {
				// Each object is closed only if it is still open; a close failure is printed and
				// does not stop the program lookup that follows.
				if (rs != null && !rs.isClosed()) rs.close();
				if (ps != null && !ps.isClosed()) ps.close();
				rs = null;
				ps = null;
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		
		//Recupero il programma 
		AS400 sys = ((IConnectionISeries)ConnectionFactory.getInstance().getCurrentISeriesConnection()).getConnection();
		try{			
			pgmCall = new ProgramCall(sys);
			// If both checks fail, the new ProgramCall has no program path and invoke skips the
			// run.
			if (processing.equals("PR") && !pgmPreExtraction.equals("")){
				pgmCall.setProgram(QSYSObjectPathName.toPath("%LIBL%", pgmPreExtraction, "PGM"));
			}
			if (processing.equals("PO") && !pgmPostExtraction.equals("")){
				pgmCall.setProgram(QSYSObjectPathName.toPath("%LIBL%", pgmPostExtraction, "PGM"));
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void invoke(String processing, BigDecimal year, BigDecimal month, String sendType, BigDecimal progressive) { 
		init(processing);
		
		if (!pgmCall.getProgram().equals("")){
			// This lock covers only this class, so it does not serialize against the invoice
			// wrapper's own class lock.
			synchronized (ProgramPersonalizedImmediateSendingVatDataWrapper.class) {
				try {
					ProgramParameter[] parmList = new ProgramParameter[5];
					
					AS400ZonedDecimal number2 = new AS400ZonedDecimal(2,0);
					AS400ZonedDecimal number4 = new AS400ZonedDecimal(4,0);
					AS400ZonedDecimal number9 = new AS400ZonedDecimal(9,0);
					// One two-character converter, in the connection's CCSID, encodes both the
					// PR/PO code and the type parameter; a shorter string is padded with blanks.
					AS400Text text2 = new AS400Text(2,pgmCall.getSystem());
	
					parmList[0] = new ProgramParameter(text2.toBytes(processing));	//Parametro input "PR" - "PO"
					// Year 2024 is sent as four zoned digits and month 7 as 07; more digits than
					// the width makes toBytes throw into the catch below.
					parmList[1] = new ProgramParameter(number4.toBytes(year));		//Parametro input anno
					parmList[2] = new ProgramParameter(number2.toBytes(month));		//Parametro input mese
					parmList[3] = new ProgramParameter(text2.toBytes(sendType));		//Parametro input tipologia
					parmList[4] = new ProgramParameter(number9.toBytes(progressive));	//Parametro input progressivo invio
					
					pgmCall.setParameterList(parmList);
					// A false result becomes an exception so it shares the dialog with conversion
					// and call errors; its message is not shown.
					if (!pgmCall.run()) throw new Exception(pgmCall.getProgram());
				} catch (Exception e) {
					if (processing.equals("PR")){
						MessageDialog.openError(Display.getCurrent().getActiveShell(), "ERROR", "Programma personalizzato "+pgmPreExtraction+" mancante o parametri non corretti.");
					} 
					if (processing.equals("PO")){
						MessageDialog.openError(Display.getCurrent().getActiveShell(), "ERROR", "Programma personalizzato "+pgmPostExtraction+" mancante o parametri non corretti.");
					}
				} 
			}
		}
	}
}
