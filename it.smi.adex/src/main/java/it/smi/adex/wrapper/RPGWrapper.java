/*
 * Abstract base for wrappers that run one IBM i program, named by PROGRAMNAME, through the library
 * list on the current iSeries connection; subclasses set that name before calling init and
 * implement invoke and its result accessors.
 */
package it.smi.adex.wrapper;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.ProgramCall;
import com.ibm.as400.access.QSYSObjectPathName;

import it.smi.palmax.connection.ConnectionFactory;
import it.smi.palmax.remoting.iseries.connection.IConnectionISeries;

import java.math.BigDecimal;

public abstract class RPGWrapper{
  ProgramCall  pgmCall;
  String          errorMessage = null;
  String           PROGRAMNAME;
  String           BLANK = "";

  void init(){

	AS400 sys = ((IConnectionISeries)ConnectionFactory.getInstance().getCurrentISeriesConnection()).getConnection();
	try{
	  pgmCall = new ProgramCall(sys);
	  pgmCall.setProgram(QSYSObjectPathName.toPath("%LIBL%", PROGRAMNAME, "PGM"));   
	} catch (Exception e) {
	  e.printStackTrace();
	}
	// Set even when building the call failed, so it marks that init ran, not that pgmCall is
	// usable.
	winit = true;
  }
  
  public abstract boolean invoke(String agency,String portion,BigDecimal media,BigDecimal year,String month,String province,String category,Boolean printPDF,Boolean fullPrint);
  
  public abstract String getErrorMessage();
  
  public abstract BigDecimal getProgSend();
  
  boolean winit = false;

}
