/*
 * Runs an IBM i program whose name is read from a settings table, either before (PR) or after (PO)
 * an extraction step. init reads both names from the first FTPSET55F row, then builds a
 * ProgramCall on the current iSeries connection aimed through the library list at the name
 * matching the processing code. invoke calls init every time, runs that program with five
 * fixed-width parameters under a class-wide lock, and reports failure in an error dialog.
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

public class ProgramPersonalizedCommunicationInvoiceDataWrapper {

	private ProgramCall pgmCall;
	
	private String pgmPreExtraction = "";
	private String pgmPostExtraction = "";
	
	private void init(String processing){		
		//Recupero il programma personalizzato per pre-extraction e post-extraction
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try{
			String sqlStatement = "SELECT PRGPERSF1, PRGPERSF2" +
								  " FROM "+SqlLibrary.getInstance().getFileLibraryName("FTPSET55F")+
								  " FETCH FIRST 1 ROWS ONLY";
			
			ps = StatementFactory.newPreparedStatement(sqlStatement);
			rs = ps.executeQuery();		
			// The result of next is not checked: with no row, the getString calls throw
			// SQLException, which is caught below and leaves both names as they were.
			rs.next();
			pgmPreExtraction = rs.getString("PRGPERSF1").trim();
			pgmPostExtraction = rs.getString("PRGPERSF2").trim();
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			try {
				if (rs != null) rs.close();
				if (ps != null) ps.close();
				rs = null;
				ps = null;
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		
		//Recupero il programma 
		AS400 sys = ((IConnectionISeries)ConnectionFactory.getInstance().getCurrentISeriesConnection()).getConnection();
		try{			
			// A processing code other than PR or PO, or a blank name, leaves the new ProgramCall
			// with no program path, so invoke runs nothing.
			pgmCall = new ProgramCall(sys);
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
		
		// An empty path means no program was chosen, so the call and its error dialog are both
		// skipped.
		if (!pgmCall.getProgram().equals("")){
			// Locks on the class, not the instance, so runs from every instance of this wrapper in
			// the JVM happen one at a time.
			synchronized (ProgramPersonalizedCommunicationInvoiceDataWrapper.class) {
				try {
					ProgramParameter[] parmList = new ProgramParameter[5];
					
					// Zoned widths fix the parameter layout: year 2024 becomes four digits and
					// month 3 becomes 03. A value with more digits than its width makes toBytes
					// throw, which ends in the dialog below.
					AS400ZonedDecimal number2 = new AS400ZonedDecimal(2,0);
					AS400ZonedDecimal number4 = new AS400ZonedDecimal(4,0);
					AS400ZonedDecimal number9 = new AS400ZonedDecimal(9,0);
					AS400Text text1 = new AS400Text(1,pgmCall.getSystem());
					AS400Text text2 = new AS400Text(2,pgmCall.getSystem());
	
					parmList[0] = new ProgramParameter(text2.toBytes(processing));	//Parametro input "PR" - "PO"
					parmList[1] = new ProgramParameter(number4.toBytes(year));		//Parametro input anno
					parmList[2] = new ProgramParameter(number2.toBytes(month));		//Parametro input mese
					parmList[3] = new ProgramParameter(text1.toBytes(sendType));	//Parametro input tipo invio
					parmList[4] = new ProgramParameter(number9.toBytes(progressive));	//Parametro input progressivo invio
						
					pgmCall.setParameterList(parmList);
					// A false result is turned into an exception so it shares the same dialog as
					// conversion and call errors.
					if (!pgmCall.run()) {
						throw new Exception();
					}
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
