/*
 * Collects a usage snapshot and hands it to UsageLogger. The snapshot holds the product version,
 * the connected user and slot, the customized RPG programs and exit points that the installer
 * finds, the Galileo version data, and host and OS details. For Galileo version 900 it also holds
 * an active-user count and MAM trace rows read over SQL. log() builds the snapshot on its first
 * call and caches it in a static field, so later calls send the same object again. If the
 * installer cannot be created, nothing is cached and the next call tries again.
 */
package it.smi.adex.utils;

import it.smi.adex.installation.galileoversions.AbstractInstaller;
import it.smi.palmax.connection.ConnectionFactory;
import it.smi.palmax.connection.profile.Profile;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;
import it.smi.usage.MamTrace;
import it.smi.usage.UsageInfo;
import it.smi.usage.UsageLogger;

import java.net.InetAddress;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.Platform;

public final class UsageLogHelper {

  private static final Logger logger = Logger.getLogger(UsageLogHelper.class);

  
  private static final String MAIN_PLUGIN = "it.smi.adex";

  /**
   * Stays null until retrieveUsageInfo() returns a non-null snapshot, and is never refreshed after
   * that.
   */
  private static UsageInfo usageInfo;
  
  
  public static void log() {
    try {
      if (usageInfo == null) {
        usageInfo = retrieveUsageInfo();
        if (usageInfo == null) {
          // inside retrieveUsageInfo() the error has been reported
          return;
        }
      }
      UsageLogger.log(usageInfo);
    } catch (Exception ex) {
      logger.error("Tracking error", ex);
    }
  }
  
  /**
   * Only an installer creation failure makes this return null; any other failure propagates to
   * log().
   */
  @SneakyThrows
  private static UsageInfo retrieveUsageInfo() {
    Profile profile = ConnectionFactory.getInstance().getDefaultConnection().getProfile();
    UsageInfo.Builder builder = UsageInfo.builder("Fiscality", Platform.getBundle(MAIN_PLUGIN).getVersion().toString());
    
    
    // recupero l'installer per individuare la lista degli RPG su cui ricercare personalizzazioni
    String library = profile.getDataLibraryName();
    
    AbstractInstaller installer;
    
    try {
      installer = AbstractInstaller.getSmiVersion().getInstaller();  
    } catch (Exception ex) {
      logger.error("Problema istanziazione installer per reperire info personalizzazioni", ex);
      return null;
    }
    
    List<String> rpgList = new ArrayList<>(Arrays.asList(AbstractInstaller.elencoRPG));
    rpgList.addAll(Arrays.asList(AbstractInstaller.elencoRPGCantieri));
    List<String> customStuff = new ArrayList<>();

    // personalizzazioni rpg site
    String libPersComuni = installer.getLibPersonalizzazioniComuni();
    // Each call appends to the shared customStuff list, so results from the common library come
    // first, followed by those from the slot library.
    installer.checkPersonalizzazioni(libPersComuni, AbstractInstaller.elencoRPG, customStuff);
    installer.checkPersonalizzazioni(libPersComuni, AbstractInstaller.elencoRPGCantieri, customStuff);
    
    // personalizzazioni rpg slot/env
    String libPers = installer.getLibPersonalizzazioni(library);
    installer.checkPersonalizzazioni(libPers, AbstractInstaller.elencoRPG, customStuff);
    installer.checkPersonalizzazioni(libPers, AbstractInstaller.elencoRPGCantieri, customStuff);
    
    // toArray takes a copy of the current entries before the list is cleared and reused for the
    // exit-point check.
    builder.withCustomizations(customStuff.toArray(new String[0]));
    
    // controllo lista exit point clienti
    customStuff.clear();
    String[] exitList = ("FTPAEXITIN,FTPAEXITI,FTPAEXITTO,FTPAEXITRI,FTPAEXITL,FTPAEXITCC,FTPAEXITIC,FTPAEXITCP,FTPAEXITCD"
        + ",FTPAEXIT1"
        + ",FTAUEXIT,FTAUEXITIN,FTAUEXITI,FTAUEXITTO,FTAUEXITRI,FTAUEXITL,FTAUEXITCC,FTAUEXITIC,FTAUEXITCP,FTAUEXITCD"
        + ",FTLPAEXTP,FTPAEXITLF,FTPACANX,FTPAEXITTD,FTAUEXITTD"
        + ",INFAEXITPE,INFAEXITDE,INFAEXITPC,INFAEXITDC").split(",");
    
    // lib comuni
    installer.checkPersonalizzazioni(installer.getLibPersonalizzazioniComuni(), exitList, customStuff);
    // lib slot
    installer.checkPersonalizzazioni(installer.getLibPersonalizzazioni(library), exitList, customStuff);
    builder.withExitPointCustomizations(customStuff.toArray(new String[0]));
    
    // connectedUser, slot, serial, vat number, Galileo version, patches
    builder.withConnectedUser(profile.getUserName().toLowerCase())
           .withConnectionInfos(profile.getAsSerial(), library, profile.getDataLibrariesVatNumbers().get(library))
           .withGalileoInfos(profile.getGalileoVersion(),
                             profile.getGalileoPatch(), 
                             profile.getJPatch(), 
                             profile.getNsr());
    

    // The null check comes first because getGalileoVersion() may return null, and only version 900
    // gets the user count and MAM traces.
    if (profile.getGalileoVersion() != null && profile.getGalileoVersion().equals(900)) {
      // If the schema is missing, the name is built from the J patch, so a J patch of 3 gives
      // "S903PAL".
      String palmaxLibrary = SqlLibrary.getInstance().existsSchema("WRKPALMAX9") ? "WRKPALMAX9" : String.format("S90%dPAL", profile.getJPatch());
      String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
      
      // Counts the rows whose environment code equals the upper-cased slot library and whose
      // operator is enabled, keeping only those where both validity ranges include today's date.
      String countQuery = String.format(
            "SELECT count(*) "
          + "FROM %1$s.ABATROE0F AS ROE "
          + "JOIN %1$s.ABATOPER0F AS OPE ON OPE.CDOPOP = ROE.IDOPLR "
          + "JOIN %1$s.ABATENVS0F AS ENV ON ENV.IDENEV = ROE.IDENLR "
          + "JOIN %1$s.ABATCR00F AS CR ON CR.IDRA = ROE.IDRALR "
          + "WHERE UPPER(ENV.CDEVEV) = '%2$s' AND OPE.ENABOP = 'T' "
          + "AND DTINLR <= DATE('%3$s') AND DTFILR >= DATE('%3$s') "
          + "AND DTINRA <= DATE('%3$s') AND DTFIRA >= DATE('%3$s')",
        palmaxLibrary,
        library.toUpperCase(),
        today);
      
      try (Statement stmt = StatementFactory.newReadOnlyStatement();
           ResultSet rs = stmt.executeQuery(countQuery)) {
        // A count(*) query always returns exactly one row, and on SQLException the user number is
        // simply left unset.
        rs.next();
        builder.withUserNumber(rs.getInt(1));
      } catch (SQLException e) {
        // nothing goes on
      }
      
      addMamTraces(builder, library);
    }
    
    // info su pc e sistema operativo
    String hostName;
    try {
      hostName = InetAddress.getLocalHost().getHostName();
    } catch (Throwable ex) {
      // Host name lookup can fail, so any Throwable falls back to a fixed placeholder and the
      // snapshot is still built.
      hostName = "buggy_osx";
    } 
    
    Properties systemProp = System.getProperties();
    builder.withPcInfos(hostName, systemProp.getProperty("os.arch"))
           .withSoInfos(systemProp.getProperty("os.name"), systemProp.getProperty("os.version"));
    return builder.build();
  }

  /**
   * Reads every row of ABMAM01F in the slot library and turns each into a MamTrace, built from the
   * description, the number and the two timestamps. It returns early when the table does not
   * exist.
   */
  @SneakyThrows
  private static void addMamTraces(UsageInfo.Builder builder, String library) {
    // la tabella potrebbe non esistere
    if (!SqlLibrary.getInstance().existsTable(library, "ABMAM01F")) {
      return;
    }

    List<MamTrace> traces = new ArrayList<>();
    String query = String.format("SELECT INSTAM1, UPDTAM1, NMBRAM1, DESCAM1 FROM %1$s.ABMAM01F", library);
    
    try (Statement stmt = StatementFactory.newReadOnlyStatement();
         ResultSet rs = stmt.executeQuery(query)) {
      while (rs.next()) {
        MamTrace trace = MamTrace.builder(rs.getString(4), rs.getInt(3))
                                .withInsertTime(new Date(rs.getTimestamp(1).getTime()))
                                .withUpdateTime(new Date(rs.getTimestamp(2).getTime()))
                                .build();
        traces.add(trace);
      }
    } catch (SQLException e) {
      // nothing goes on
    }
    
    // If an SQLException stops the loop, the rows read so far are kept, and nothing is attached
    // when there are no rows.
    if (traces.size() > 0) {
      builder.withMamTraces(traces);
    }
  }
}
