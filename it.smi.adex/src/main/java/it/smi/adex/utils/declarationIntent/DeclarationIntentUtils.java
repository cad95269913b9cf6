package it.smi.adex.utils.declarationIntent;

import it.smi.adex.Messages;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.jobs.CreateIntentLettersTextJob;
import it.smi.adex.jobs.CreateIntentLettersTextJob2017;
import it.smi.adex.jobs.CreateIntentLettersTextJob2020;
import it.smi.adex.jobs.CreateTextFileJob;
import it.smi.adex.utils.FiscalityEnvironment;
import it.smi.adex.utils.UIUtils;
import it.smi.adex.utils.adexutils.SettingsUtils;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.nebula.jface.gridviewer.GridTableViewer;
import org.eclipse.swt.widgets.Shell;

/**
 * gestione versioni di lettere di intenti
 */
public class DeclarationIntentUtils {

  private static final String LI_2016_VERSION = "2016";
  private static final String LI_2017_VERSION = "2017";
  private static final String LI_2020_VERSION = "2020";  
  
  /**
   * Dates are yyyyMMdd numbers, so numeric order matches calendar order. For example, 20170228 <
   * 20170301 gives version 2016.
   */
  private static BigDecimal dateLI2017 = new BigDecimal("20170301");
  private static BigDecimal dateLI2020 = new BigDecimal("20200302");

  public static String getVersion(SimpleRecord rd){
    return getVersion( UIUtils.fromNotNullDateToBigDecimal( (Date)rd.get("DTESBB") ) );
  }
  
  public static String getVersion( BigDecimal dataEstr ){
      // Each lower bound is inclusive: 20170301 gives 2017 and 20200302 gives 2020. A null date
      // throws NullPointerException.
      if ( dataEstr.compareTo(dateLI2017)<0 ){
        return LI_2016_VERSION;
      }
      else if ( dataEstr.compareTo(dateLI2020)<0 ){
        return LI_2017_VERSION;
      }
      else
        return LI_2020_VERSION;  
  }
  
  public static CreateTextFileJob getTextJob(String userName, GridTableViewer table2Dec, HashSet<SimpleRecord> cp, HashMap<String, Boolean> map){
    BigDecimal today = SettingsUtils.getBDToday();
      String version=null ;
      // The version depends on today's date, not on any record date. The same selection can give a
      // different job class on another day.
      version = getVersion( today );

    CreateTextFileJob createTextFileJob = null;
    
        switch (version) {
        case LI_2016_VERSION:
          createTextFileJob = new CreateIntentLettersTextJob(userName, table2Dec, cp, map);
            break;
        case LI_2017_VERSION:
            createTextFileJob = new CreateIntentLettersTextJob2017(userName, table2Dec, cp, map);
            break;
        case LI_2020_VERSION:    
            createTextFileJob = new CreateIntentLettersTextJob2020(userName, table2Dec, cp, map);
            break;
        // getVersion only returns the three constants above, so this branch is not reached and the
        // result is not null.
        default:
            break;
    }
    return createTextFileJob;  
  }
  
  /**
   * Ritorna true se la licenza è scaduta e le funzioni di invio del file non possono essere eseguite
   * Ritorna false se la licenza non è scaduta e le funzioni di invio del file sono eseguibili
   * Inoltre in caso di licenza scaduta il metodo si occupa di far visualizzare un messaggio all'utente
   */
  public static boolean isSendFunctionDisabled(String parentPopUpTitle, Shell parentSshell){
    boolean baseModuleExpire = FiscalityEnvironment.isBaseModuleExpired();
    if (baseModuleExpire){
      // openInformation is modal, so the caller resumes only after the user closes the dialog.
      MessageDialog.openInformation( parentSshell
               , parentPopUpTitle
               , Messages.licenzascadutafunzionenoneeseguibilecontrollarelepreferenze
           );
    }   
    return baseModuleExpire;
    
  }
  
}
