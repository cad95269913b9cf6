/*
 * Runs a host program on IBM i through the Toolbox ProgramCall, sending invoice fields in a fixed
 * twelve-parameter layout and reading back an error text and a send progressive. The call is set
 * up lazily on the first invoke, and the firm type from YardEnvironment chooses the program name,
 * so a firm must be set beforehand. Each run holds the class-wide lock, so calls from all
 * instances are serialized. After invoke, getErrorMessage and getProgSend expose the outcome of
 * the most recent call on that instance.
 */
package it.smi.adex.cantieri.utils;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.AS400Message;
import com.ibm.as400.access.AS400Text;
import com.ibm.as400.access.AS400ZonedDecimal;
import com.ibm.as400.access.ProgramCall;
import com.ibm.as400.access.ProgramParameter;
import com.ibm.as400.access.QSYSObjectPathName;

import it.smi.adex.entity.Firm;
import it.smi.adex.utils.Articolo55Version;
import it.smi.palmax.connection.ConnectionFactory;
import it.smi.palmax.remoting.iseries.connection.IConnectionISeries;

import java.math.BigDecimal;

public class FTPAWrapperCantieri {

  private ProgramCall pgmCall;

  private String errorMessage = null;
  /**
   * Zero until a successful run returns a value from output parameter 9.
   */
  private BigDecimal progSend = new BigDecimal(0);
  private String PROGRAMNAME = "FTPACAN";
  /**
   * Set at the end of init even when setup throws, so init runs at most once per instance.
   */
  private boolean winit = false;

  private void init() {
    AS400 sys = ((IConnectionISeries) ConnectionFactory.getInstance().getCurrentISeriesConnection()).getConnection();
    try {
      // SAP firms use program FTPACANP, all others FTPACAN.
      if (YardEnvironment.getTipoAzienda() == Firm.FirmType.SAP)
        PROGRAMNAME = "FTPACANP";
      this.pgmCall = new ProgramCall(sys);
      // %LIBL% makes the host resolve the program through the job's library list.
      this.pgmCall.setProgram(QSYSObjectPathName.toPath("%LIBL%", PROGRAMNAME, "PGM"));
    } catch (Exception e) {
      e.printStackTrace();
    }
    winit = true;

  }

  public boolean invoke(String p_tpel, String p_cddt, BigDecimal p_dtft, BigDecimal p_nrft, String p_giva, String p_cdcf, String p_cipa,
      String p_Numerat, Boolean p_privato) {
    if (!winit)
      init();

    String p_priv_char;
    // Converted to the one-character flag "1" or "0" expected by parameter 10.
    if (p_privato)
      p_priv_char = "1";
    else
      p_priv_char = "0";

    // le chiamate al programma sono serializzate
    synchronized (FTPAWrapperCantieri.class) {

      try {

        // Positions and byte lengths must match the host program's parameter list; inputs are
        // converted to host text or zoned-decimal bytes of fixed width.
        ProgramParameter[] parmList = new ProgramParameter[12];

        AS400Text text1 = new AS400Text(1, this.pgmCall.getSystem());

        AS400Text text2 = new AS400Text(2, this.pgmCall.getSystem());

        AS400Text text3 = new AS400Text(3, this.pgmCall.getSystem());
        AS400Text text20 = new AS400Text(20, this.pgmCall.getSystem());
        AS400Text text10 = new AS400Text(10, this.pgmCall.getSystem());

        AS400Text text100 = new AS400Text(100, this.pgmCall.getSystem());

        AS400ZonedDecimal number7 = new AS400ZonedDecimal(7, 0); // 0: no decimal places
        AS400ZonedDecimal number8 = new AS400ZonedDecimal(8, 0);
        AS400ZonedDecimal number9 = new AS400ZonedDecimal(9, 0);

        AS400Text textNumerat = new AS400Text(1, this.pgmCall.getSystem());
        AS400Text textPrivato = new AS400Text(1, this.pgmCall.getSystem());
        AS400Text textVersione = new AS400Text(10, this.pgmCall.getSystem());

        parmList[0] = new ProgramParameter(text1.toBytes(p_tpel));

        // A null code becomes three blanks and a two-character code gets one trailing blank, so
        // "AB" is sent as "AB ".
        if (p_cddt == null)
          p_cddt = "   ";
        else if (p_cddt.length() == 2)
          p_cddt = p_cddt + " ";
        parmList[1] = new ProgramParameter(text3.toBytes(p_cddt));

        // A missing date is sent as zero; the number has no such default.
        if (p_dtft == null)
          p_dtft = new BigDecimal(0);
        parmList[2] = new ProgramParameter(number8.toBytes(p_dtft));
        parmList[3] = new ProgramParameter(number7.toBytes(p_nrft));

        parmList[4] = new ProgramParameter(text2.toBytes(p_giva));
        parmList[5] = new ProgramParameter(text10.toBytes(p_cdcf));

        if (p_cipa == null)
          p_cipa = "";

        parmList[6] = new ProgramParameter(text20.toBytes(p_cipa));

        parmList[7] = new ProgramParameter(textNumerat.toBytes(p_Numerat));

        // Output buffers of 100 and 9 bytes match the 100-character text and the 9-digit zoned
        // decimal used to decode them after the run.
        parmList[8] = new ProgramParameter(100); // output: messaggio di errore
        parmList[9] = new ProgramParameter(9); // output: progressivo di invio
        parmList[10] = new ProgramParameter(textPrivato.toBytes(p_priv_char));

        parmList[11] = new ProgramParameter(textVersione.toBytes(Articolo55Version.getCurrentVersion()));

        this.pgmCall.setParameterList(parmList);

        // When the run itself fails, the host messages are joined one per line into the error text
        // and progSend keeps its previous value.
        if (this.pgmCall.run() != true) {
          AS400Message[] messageList = this.pgmCall.getMessageList();
          StringBuilder messageText = new StringBuilder();
          for (AS400Message m : messageList)
            messageText.append(m.toString()).append("\n");
          errorMessage = messageText.toString();
          return false;
        } else {
          // On a completed run, success means the returned error text is blank after trimming.
          errorMessage = text100.toObject(parmList[8].getOutputData()).toString().trim();
          progSend = (BigDecimal) number9.toObject(parmList[9].getOutputData());
          return errorMessage.isEmpty();
        }
      } catch (Exception e) {
        e.printStackTrace();
        errorMessage = e.toString();
      }
      return false;
    }

  }

  /**
   * @return the errorMessage
   */
  public String getErrorMessage() {
    return this.errorMessage;
  }

  /**
   * @return the progSend
   */
  public BigDecimal getProgSend() {
    return progSend;
  }

}
