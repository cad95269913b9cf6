/*
 * Runs a configured server program after VAT declaration processing, passing it a 9-digit
 * progressive id. The program name comes from column PRGPERLQI of the first row of FTPSET55F, and
 * each invoke rebuilds the program call from the current iSeries connection. The call happens only
 * for processing code "PO" with a non-empty configured name. A failed run then shows an SWT error
 * dialog, while lookup failures are only logged.
 */
package it.smi.adex.wrapper;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.AS400ZonedDecimal;
import com.ibm.as400.access.ProgramCall;
import com.ibm.as400.access.ProgramParameter;
import com.ibm.as400.access.QSYSObjectPathName;

import it.smi.palmax.connection.ConnectionFactory;
import it.smi.palmax.remoting.iseries.connection.IConnectionISeries;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.beans.PropertyVetoException;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

public class PersonalizedProgramItVatDeclarationWrapper{
	private final static Logger log = Logger.getLogger(PersonalizedProgramItVatDeclarationWrapper.class);
	private ProgramCall pgmCall;
	/**
	 * Keeps the last name read from the table; when a later query returns no row, the earlier
	 * value stays.
	 */
	private String pgmPostExtraction = "";
	
	/**
	 * A new ProgramCall is created on each call. A program path is set only for "PO" with a
	 * non-empty name; otherwise getProgram stays empty and invoke skips the call.
	 */
	private void init(String processing) throws SQLException, PropertyVetoException {
		String persProgramRetrieve = "SELECT PRGPERLQI FROM " + SqlLibrary.getInstance().getFileLibraryName("FTPSET55F")
		+ " FETCH FIRST 1 ROWS ONLY";
		try (PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(persProgramRetrieve);
			ResultSet rs = ps.executeQuery();) {
			// si imposta il nome del programma per la personalizzazione con le informazioni reperite su db
			if (rs.next()) {
				pgmPostExtraction = rs.getString("PRGPERLQI").trim();
			}
			AS400 sys =((IConnectionISeries)ConnectionFactory.getInstance().getCurrentISeriesConnection()).getConnection();
			pgmCall = new ProgramCall(sys);
			if (processing.equals("PO") && !pgmPostExtraction.equals("")) {
				pgmCall.setProgram(QSYSObjectPathName.toPath("%LIBL%", pgmPostExtraction, "PGM"));
			}
		} catch (SQLException e) {
			// SQL failures are rethrown with the query text attached, and invoke logs only their
			// message.
			throw new SQLException("Problema in reperimento programma per personalizzazione " + e
					+ ", causato da " + persProgramRetrieve);
		} catch (PropertyVetoException e) {
			throw new PropertyVetoException("Problema nell'impostazione del nome del percorso del programma per personalizzazione " + e, null);
		}
	}
	
	public void invoke(String processing, BigDecimal progID) {
		try {
			init(processing);
			// An empty program path means no program applies to this processing code, so nothing
			// runs.
			if (!pgmCall.getProgram().equals("")) {
			  synchronized (PersonalizedProgramItVatDeclarationWrapper.class) {
				ProgramParameter[] parmList = new ProgramParameter[1];
			
				AS400ZonedDecimal number9 = new AS400ZonedDecimal(9, 0);
				// progID is sent as a 9-digit zoned decimal with no fraction digits.
				parmList[0] = new ProgramParameter(number9.toBytes(progID));
				pgmCall.setParameterList(parmList);
				try {
					// A failed run or an exception is reported, as an error dialog for "PO", which
					// needs an active shell on the current display thread.
					if (!pgmCall.run()) throw new Exception(pgmCall.getProgram());
				} catch (Exception e) {
					if (processing.equals("PO")) {
					MessageDialog.openError(Display.getCurrent().getActiveShell(), 
							Display.getCurrent().getActiveShell().getText(), 
							"Programma personalizzato " + pgmPostExtraction + " mancante o parametri non corretti." );
					}
				}
			  }
			}
		} catch (SQLException e) {
			log.error(e.getMessage());
		} catch (PropertyVetoException e) {
			log.error(e.getMessage());
		}
	} 
}
