/*
 * Finds received invoices that have at least one N6 line with a non-zero taxable amount, checks
 * whether they are linked in the CGIGA00F link file, and either updates an existing link record or
 * passes the invoice on for extraction. The work runs in three phases over a shrinking list of
 * ReverseInvoicesIntegrationExtractionElements. getInfoInvoicesFromElaborate selects the
 * candidates and drops those whose registration is shared with another document.
 * getInfoInvoicesWithoutLinkForProg drops those already linked by their FPE progressives.
 * integrationOfInvoicesNotCorrectlyIntegrated matches each remaining invoice to its accounting
 * movement and returns the ones that still need a link record. prepareSQLFromExecute must run
 * first, because it fills the SQL fields and isGalileoV9 that every phase reads; run wraps the
 * phases in dialogs for a viewer, while realignmentInvoicesIntegrate runs them with no UI and no
 * extraction.
 */
package it.smi.adex.jobs;

import it.smi.adex.Messages;
import it.smi.adex.utils.StringUtils;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.adex.utils.receivedElectronicInvoicesManagement.ReceivedElectronicInvoicesUtils;
import it.smi.adex.utils.reverseinvoicesintegration.ReverseInvoicesIntegrationExtraction;
import it.smi.adex.utils.reverseinvoicesintegration.ReverseInvoicesIntegrationExtractionElements;
import it.smi.adex.utils.reverseinvoicesintegration.ReverseInvoicesIntegrationUtils;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.nebula.jface.gridviewer.GridTableViewer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.dialogs.PreferencesUtil;

public class ControlAndIntegrationOfInvoicesToBeIntegratedJob {
  private final Logger log = org.apache.log4j.Logger.getLogger(ControlAndIntegrationOfInvoicesToBeIntegratedJob.class);
  
  /**
   * Supplies the shell for every dialog in run. It stays null on the instance built by the no-arg
   * constructor, so only realignmentInvoicesIntegrate, which never reads it, works on that
   * instance.
   */
  private GridTableViewer viewer = null;
  
  // SELECT per reperimento info fatture da elaborare
  private String SELECT_INVOICES_FROM_ELABORATE = "";
  /**
   * Counts the FTXCF00F rows that share one AAPRFF, TPGIFF and NONPFF, and is bound by
   * checkIfRegistrationIsUsedFromOtherDocument. All SQL fields stay empty until
   * prepareSQLFromExecute fills them.
   */
  private String COUNT_DOCUMENTS_WITH_SAME_REG = "";
  
  // SELECT per reperimento info fatture senza record nel file di collegamento con lo stesso ProgID e ProgFatt
  private String SELECT_REC_IN_LINK_FILE_FOR_PROG = "";

  // SELECTS ed UPDATES per integrazione fatture da elaborare
  private String SELECT_ACCOUNTING_MOVEMENT = "";
  /**
   * Looks up a CGIGA00F record with an empty STOR by TPGI, CONT, CONS, DTDO, NRDO, NDOC and CAUS.
   * Its seven placeholders are bound in exactly that order in
   * integrationOfInvoicesNotCorrectlyIntegrated.
   */
  private String SELECT_REC_IN_LINK_FILE = "";
  /**
   * Reads STATOTRAS for one PROGID; only the value "T" lets UPDATE_REC_LINKED_INVOICE run.
   */
  private String SELECT_REC_HEADER = "";
  /**
   * Writes the received invoice's progressives into PROGFPE/PROFATFPE on every CGIGA00F row that
   * carries the matched PROGFTE/PROFATFTE pair, not only on the row that was found.
   */
  private String UPDATE_REC_IN_LINK_FILE = "";
  /**
   * Stores the linked invoice date and number into DATACOLL/IDDOCOLL of FTPAG55F, keyed by the
   * PROGFTE/PROFATFTE of the link record.
   */
  private String UPDATE_REC_LINKED_INVOICE = "";
  
  /**
   * Set by any of the three phases when it catches an SQLException, and by a failed extraction. run reads it to choose between
   * the error dialog and the completion dialog.
   */
  private boolean isProcedureInError = false;
  
  /**
   * Set only in prepareSQLFromExecute. It decides which accounting movement query is built and how
   * many placeholders are bound to it, so preparation and binding must see the same value.
   */
  boolean isGalileoV9 = false;
  
  // Singleton Pattern Holder
  private static class SingletonHolder {
    /**
     * Created on the first getInstance call through the no-arg constructor, so this instance has
     * no viewer.
     */
    private static final ControlAndIntegrationOfInvoicesToBeIntegratedJob INSTANCE = new ControlAndIntegrationOfInvoicesToBeIntegratedJob();
  }

  public static ControlAndIntegrationOfInvoicesToBeIntegratedJob getInstance() {
    return SingletonHolder.INSTANCE;
  }

  // CHECKSTYLE:OFF
  public ControlAndIntegrationOfInvoicesToBeIntegratedJob() {}
  // CHECKSTYLE:ON
  
  public ControlAndIntegrationOfInvoicesToBeIntegratedJob(GridTableViewer viewer) {
    // The whole procedure, dialogs included, runs to completion inside the constructor, and the
    // IStatus that run returns is not kept.
    this.viewer = viewer;
    run();
  }

  private IStatus run() {
    log.debug("Inizio procedura Controllo fatture se integrate correttamente.");

    // The monitor serves only as a cancel flag: a phase that fails on SQL marks it cancelled, and
    // the return value at the end follows that flag.
    ProgressMonitorDialog progressMonitor = new ProgressMonitorDialog(viewer.getControl().getShell());
    IProgressMonitor monitor = progressMonitor.getProgressMonitor();
    progressMonitor.open();

    // Must come before the phases: until it runs, the SQL strings are empty and isGalileoV9 is
    // unset.
    prepareSQLFromExecute();

    // Reperimento informazioni fatture contabilizzate con almeno una riga N6 e imponibile valorizzato da elaborare
    List<ReverseInvoicesIntegrationExtractionElements> listInvoicesFromElaborate = getInfoInvoicesFromElaborate(monitor);

    // Each phase runs only when the previous one returned elements, and a phase that hits an SQL
    // error returns an empty list, so the phases after it are skipped.
    if (!listInvoicesFromElaborate.isEmpty()) {
      // Verifica esistenza record nel file di collegamento con gli stessi progressivi della fattura ricevuta
      List<ReverseInvoicesIntegrationExtractionElements> listInvoicesReduce = getInfoInvoicesWithoutLinkForProg(monitor, listInvoicesFromElaborate);

      if (!listInvoicesReduce.isEmpty()) {
        // Integrazione fatture da elaborare
        List<ReverseInvoicesIntegrationExtractionElements> listInvoicesFromIntegrate = integrationOfInvoicesNotCorrectlyIntegrated(monitor, listInvoicesReduce);

        if (!listInvoicesFromIntegrate.isEmpty()) {
          // syncExec runs the confirmation and the extractions on the UI thread and blocks until
          // they finish, so the progress dialog closes only after the last extraction. The link
          // file updates of the third phase have already been executed by now; confirming gates
          // only the extraction of invoices that had no link record.
          viewer.getControl().getDisplay().syncExec(new Runnable() {
            @Override
            public void run() {
              // Richiesta conferma per procedere con l'integrazione delle fatture
              if (MessageDialog.openConfirm(viewer.getControl().getShell(), Messages.controllofatturedaintegrare, Messages.msgsidesideraprocedereconlintegrazionedellefatture)) {

                // Integrazione delle fatture senza record nel file di collegamento
                for (ReverseInvoicesIntegrationExtractionElements elem : listInvoicesFromIntegrate) {
                  // Each element gets its own extractor on the CGLEG00F library. A failure flags
                  // the procedure as in error, and the loop moves on to the next invoice.
                  ReverseInvoicesIntegrationExtraction extractor = new ReverseInvoicesIntegrationExtraction(SqlLibrary.getInstance().getLibrary("CGLEG00F"), elem);

                  try {
                    extractor.extract();
                  } catch (Exception exception) {
                    isProcedureInError = true;
                    log.error(exception.getMessage(), exception);
                  } finally {
                    log.debug(new StringBuilder("Fattura con progressivo ID: ").append(elem.getFpeProgressiveId()).append(", progressivo fattura: ")
                        .append(elem.getFpeInvoiceId()).append(" elaborata dalla procedura ed integrata correttamente da FPE.").toString());
                  }
                }
              }
            }
          });
        }
      }
    }

    progressMonitor.close();

    // An extraction failure, or an SQL failure in any phase, leads to the error dialog. Otherwise
    // the completion message is shown, even when no invoice was found.
    if (isProcedureInError) {
      // Dialog di errore
      MessageDialog.openError(viewer.getControl().getShell(), Messages.controllofattureseintegratecorrettamente, Messages.esportareillogpermaggioridettagli);
    } else {
      MessageDialog.openInformation(viewer.getControl().getShell(), Messages.controllofattureseintegratecorrettamente, Messages.elaborazionecompletata);

      // Chiusura pagina preferenze con errori sulla corretta integrazione fatture
      PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(Display.getCurrent().getActiveShell(), ReceivedElectronicInvoicesUtils.getErrorPage("E_CAR"), null, null);
      if (dialog != null)
        dialog.close();
    }

    log.debug("Fine procedura Controllo fatture se integrate correttamente.");

    // Returns CANCEL_STATUS whenever the monitor ended up cancelled, which each phase does when it
    // fails on SQL.
    if (monitor.isCanceled()) {
      return Status.CANCEL_STATUS;
    } else {
      return Status.OK_STATUS;
    }
  }

  /**
   * Phase one: runs SELECT_INVOICES_FROM_ELABORATE and keeps an invoice only when its registration
   * belongs to that document alone. An error in the count for one row skips only that row. An
   * error in the main query clears the whole list, so phase two never receives a partial result.
   */
  private List<ReverseInvoicesIntegrationExtractionElements> getInfoInvoicesFromElaborate(IProgressMonitor monitor) {
    List<ReverseInvoicesIntegrationExtractionElements> listInvoicesFromElaborate = new ArrayList<ReverseInvoicesIntegrationExtractionElements>();

    // The count statement is prepared once and rebound for every candidate row.
    try (PreparedStatement psSelectInvoicesFromElaborate = StatementFactory.newReadOnlyPreparedStatement(SELECT_INVOICES_FROM_ELABORATE);
        PreparedStatement psCountDocumentsWithSameReg = StatementFactory.newReadOnlyPreparedStatement(COUNT_DOCUMENTS_WITH_SAME_REG);
        ResultSet rsSelectInvoicesFromElaborate = psSelectInvoicesFromElaborate.executeQuery();) {
      while (rsSelectInvoicesFromElaborate.next()) {
        // Verifica esistenza di altri documenti associati in FTXCF00F
        boolean isRegAssignedOtherDoc = false;
        try {
          // Passing false means that if no count row comes back, the invoice stays a candidate;
          // the index 0 makes binding start at parameter 1.
          isRegAssignedOtherDoc = checkIfRegistrationIsUsedFromOtherDocument(psCountDocumentsWithSameReg, rsSelectInvoicesFromElaborate, isRegAssignedOtherDoc, 0);
        } catch (SQLException sqlException) {
          // A failed count is treated as a shared registration, so the row is skipped and the
          // phase carries on.
          isRegAssignedOtherDoc = true;
        }

        if (!isRegAssignedOtherDoc) {
          log.debug(new StringBuilder("Fattura con progressivo ID: ").append(rsSelectInvoicesFromElaborate.getBigDecimal("PROGID")).append(", progressivo fattura: ")
            .append(rsSelectInvoicesFromElaborate.getBigDecimal("PROGFATT")).append(" da elaborare dalla procedura.").toString());

          String idsdi = rsSelectInvoicesFromElaborate.getString("EXTID");
          String idSdiOrInvoiceNumber;
          // Example: an EXTID of " 4711 " gives "4711". An EXTID that is empty, or longer than 20
          // characters after trimming, falls back to NUMEFATT, which is used untrimmed.
          if (StringUtils.isEmpty(idsdi) || idsdi.trim().length() > 20) {
            idSdiOrInvoiceNumber = rsSelectInvoicesFromElaborate.getString("NUMEFATT");
          } else {
            idSdiOrInvoiceNumber = idsdi.trim();
          }

          // Only the registration and FPE values are set here; the accounting movement slots are
          // left empty or zero. integrationOfInvoicesNotCorrectlyIntegrated builds a new element
          // with the getters in the same slot order, so for example the slot filled here with
          // DATAFATT is the one it reads back through getLinkedInvoiceDate.
          listInvoicesFromElaborate.add(new ReverseInvoicesIntegrationExtractionElements(
              rsSelectInvoicesFromElaborate.getString("TPGIFF").trim(), //
              "", //
              BigDecimal.ZERO, //
              "", //
              "", //
              "", //
              BigDecimal.ZERO, //
              "", //
              "", //
              rsSelectInvoicesFromElaborate.getString("AAPRFF").trim(), //
              rsSelectInvoicesFromElaborate.getBigDecimal("NONPFF"), //
              rsSelectInvoicesFromElaborate.getBigDecimal("NPROFF"), //
              rsSelectInvoicesFromElaborate.getBigDecimal("PROGID"), //
              rsSelectInvoicesFromElaborate.getBigDecimal("PROGFATT"), //
              rsSelectInvoicesFromElaborate.getBigDecimal("DTRGFF"), //
              rsSelectInvoicesFromElaborate.getBigDecimal("DATARICE"), //
              rsSelectInvoicesFromElaborate.getString("CONTO").trim(), //
              rsSelectInvoicesFromElaborate.getBigDecimal("DATAFATT"), //
              idSdiOrInvoiceNumber));
        } else {
          log.debug(new StringBuilder("Fattura con progressivo ID: ").append(rsSelectInvoicesFromElaborate.getBigDecimal("PROGID")).append(", progressivo fattura: ")
              .append(rsSelectInvoicesFromElaborate.getBigDecimal("PROGFATT")).append(" non processata dalla procedura in quanto la registrazione agganciata è presente in altri documenti.").toString());
        }
      }
    } catch (SQLException sqlException) {
      // Clearing the list drops the rows gathered before the failure. The monitor is null when
      // this runs from realignmentInvoicesIntegrate.
      isProcedureInError = true;
      listInvoicesFromElaborate.clear();
      if (monitor != null)
        monitor.setCanceled(true);
      log.error(new StringBuilder("Errore in reperimento fatture contabilizzate con almeno una riga N6 e imponibile valorizzato da elaborare: ").append(sqlException.getMessage()).toString(), sqlException);
    }

    return listInvoicesFromElaborate;
  }

  /**
   * Binds the row's AAPRFF, TPGIFF and NONPFF at positions i+1 to i+3 and reports whether more
   * than one FTXCF00F row has them. The count includes the invoice itself: 1 gives false, while 2
   * or more gives true. If no row comes back, the isRegAssignedOtherDoc value passed in is
   * returned unchanged.
   */
  private boolean checkIfRegistrationIsUsedFromOtherDocument(PreparedStatement psCountDocumentsWithSameReg, ResultSet rsSelectInvoicesFromElaborate, boolean isRegAssignedOtherDoc, int i)
      throws SQLException {
    psCountDocumentsWithSameReg.setString(++i, rsSelectInvoicesFromElaborate.getString("AAPRFF").trim());
    psCountDocumentsWithSameReg.setString(++i, rsSelectInvoicesFromElaborate.getString("TPGIFF").trim());
    psCountDocumentsWithSameReg.setBigDecimal(++i, rsSelectInvoicesFromElaborate.getBigDecimal("NONPFF"));
    try (ResultSet rsCountDocumentsWithSameReg = psCountDocumentsWithSameReg.executeQuery();) {
      if (rsCountDocumentsWithSameReg.next())
        isRegAssignedOtherDoc = rsCountDocumentsWithSameReg.getInt("COUNT") > 1; // Ci sarà sempre un elemento
    }
    return isRegAssignedOtherDoc;
  }

  /**
   * Phase two: keeps only the elements with no CGIGA00F record (STOR empty) whose
   * PROGFPE/PROFATFPE equal the element's FPE progressives. A single existing row is enough to
   * count as already linked. One statement is rebound for each element, and an SQL error empties
   * the result and cancels the monitor.
   */
  private List<ReverseInvoicesIntegrationExtractionElements> getInfoInvoicesWithoutLinkForProg(IProgressMonitor monitor, List<ReverseInvoicesIntegrationExtractionElements> listInvoicesFromElaborate) {
    List<ReverseInvoicesIntegrationExtractionElements> listInvoicesReduce = new ArrayList<ReverseInvoicesIntegrationExtractionElements>();

    try (PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(SELECT_REC_IN_LINK_FILE_FOR_PROG);) {
      log.debug("--------------------------------------------------------------------------");
      for (ReverseInvoicesIntegrationExtractionElements element : listInvoicesFromElaborate) {
        int i = 0;
        ps.setBigDecimal(++i, element.getFpeProgressiveId());
        ps.setBigDecimal(++i, element.getFpeInvoiceId());
        try (ResultSet rs = ps.executeQuery();) {
          if (!rs.next())
            // Se non esiste, l'elemento è da processare
            listInvoicesReduce.add(element);
          else {
            log.debug(new StringBuilder("Fattura con progressivo ID: ").append(element.getFpeProgressiveId()).append(", progressivo fattura: ").append(element.getFpeInvoiceId())
                  .append(" già integrata da FPE.").toString());
          }
        }
      }
    } catch (SQLException sqlException) {
      isProcedureInError = true;
      listInvoicesReduce.clear();
      if (monitor != null)
        monitor.setCanceled(true);
      log.error(new StringBuilder("Errore in verifica esistenza record nel file di collegamento con gli stessi progressivi della fattura ricevuta: ").append(sqlException.getMessage()).toString(), sqlException);
    }

    return listInvoicesReduce;
  }

  /**
   * Phase three: for each element, takes the first matching accounting movement and searches for
   * its CGIGA00F record. If the record exists, it is pointed at this invoice's FPE progressives,
   * and FTPAG55F may also be updated. If no record exists, a new element built from the movement
   * is returned for extraction. Invoices with no movement are only logged.
   */
  private List<ReverseInvoicesIntegrationExtractionElements> integrationOfInvoicesNotCorrectlyIntegrated(IProgressMonitor monitor, List<ReverseInvoicesIntegrationExtractionElements> listInvoicesReduce) {
    List<ReverseInvoicesIntegrationExtractionElements> listInvoicesFromIntegrate = new ArrayList<ReverseInvoicesIntegrationExtractionElements>();

    // The five statements are prepared once and rebound for each element, and every update
    // executes at once, while that element is being processed.
    try (PreparedStatement psSelectAccMov = StatementFactory.newReadOnlyPreparedStatement(SELECT_ACCOUNTING_MOVEMENT);
        PreparedStatement psSelectRecInLinkFile = StatementFactory.newReadOnlyPreparedStatement(SELECT_REC_IN_LINK_FILE);
        PreparedStatement psUpdateRecInLinkFile = StatementFactory.newPreparedStatement(UPDATE_REC_IN_LINK_FILE);
        PreparedStatement psSelectRecHeader = StatementFactory.newReadOnlyPreparedStatement(SELECT_REC_HEADER);
        PreparedStatement psUpdateRecLinkedInvoice = StatementFactory.newPreparedStatement(UPDATE_REC_LINKED_INVOICE);) {
      for (ReverseInvoicesIntegrationExtractionElements element : listInvoicesReduce) {
        // Reperimento movimento contabile per verifica esistenza record in file di collegamento e/o per eventuali aggiornamenti a DB
        int i = 0;
        // The bind order follows the placeholders of SELECT_ACCOUNTING_MOVEMENT: AAPRCM, TPGICM,
        // NONPCM, NPROCM on V9 only, then DTRGCM, DTDOCM and the account. Example: DTRGCM is
        // parameter 5 on V9 and parameter 4 otherwise.
        psSelectAccMov.setString(++i, element.getOperationYear());
        psSelectAccMov.setString(++i, element.getVatRegister());
        psSelectAccMov.setBigDecimal(++i, element.getOperationNumber());
        if (isGalileoV9) {
          psSelectAccMov.setBigDecimal(++i, element.getProtocolNumber());
        }
        psSelectAccMov.setBigDecimal(++i, element.getRegistrationDate());
        psSelectAccMov.setBigDecimal(++i, element.getLinkedInvoiceDate());
        psSelectAccMov.setString(++i, element.getFpeAccount());

        try (ResultSet rsSelectAccMov = psSelectAccMov.executeQuery();) {
          // Only the first movement returned is used, even if several match.
          if (rsSelectAccMov.next()) {
            // Verifica esistenza record in file di collegamento
            i = 0;
            psSelectRecInLinkFile.setString(++i, element.getVatRegister());
            psSelectRecInLinkFile.setString(++i, rsSelectAccMov.getString("CONTCM").trim());
            psSelectRecInLinkFile.setString(++i, rsSelectAccMov.getString("CONSCM").trim());
            psSelectRecInLinkFile.setBigDecimal(++i, rsSelectAccMov.getBigDecimal("DTDOCM"));

            // V9 identifies the document by the text NDOCCM and binds NRDO as zero; the other
            // branch binds the numeric NRDOCM and an empty NDOC. The non-V9 query does not select
            // NDOCCM, so this branch has to follow isGalileoV9.
            if (isGalileoV9) {
              psSelectRecInLinkFile.setBigDecimal(++i, BigDecimal.ZERO);
              psSelectRecInLinkFile.setString(++i, rsSelectAccMov.getString("NDOCCM"));
            } else {
              psSelectRecInLinkFile.setBigDecimal(++i, rsSelectAccMov.getBigDecimal("NRDOCM"));
              psSelectRecInLinkFile.setString(++i, "");
            }

            psSelectRecInLinkFile.setString(++i, rsSelectAccMov.getString("CAUSCM").trim());
            try (ResultSet rsSelectRecInLinkFile = psSelectRecInLinkFile.executeQuery();) {
              if (rsSelectRecInLinkFile.next()) {
                // Esegue update record file di collegamento
                i = 0;
                // The received invoice's progressives are bound as the new values, and the found
                // record's PROGFTE/PROFATFTE are bound as the key.
                psUpdateRecInLinkFile.setBigDecimal(++i, element.getFpeProgressiveId());
                psUpdateRecInLinkFile.setBigDecimal(++i, element.getFpeInvoiceId());
                psUpdateRecInLinkFile.setBigDecimal(++i, rsSelectRecInLinkFile.getBigDecimal("PROGFTE"));
                psUpdateRecInLinkFile.setBigDecimal(++i, rsSelectRecInLinkFile.getBigDecimal("PROFATFTE"));
                psUpdateRecInLinkFile.executeUpdate();

                // Verifica status trasmissione fattura
                i = 0;
                psSelectRecHeader.setBigDecimal(++i, rsSelectRecInLinkFile.getBigDecimal("PROGFTE"));
                try (ResultSet rsSelectRecHeader = psSelectRecHeader.executeQuery();) {
                  if (rsSelectRecHeader.next()) {
                    // All three conditions must hold: header status "T", an empty UTENTE and a
                    // zero DATAORA on the link record. Otherwise only the link file is updated.
                    if (rsSelectRecHeader.getString("STATOTRAS").equals("T") && StringUtils.isEmpty(rsSelectRecInLinkFile.getString("UTENTE"))
                        && rsSelectRecInLinkFile.getBigDecimal("DATAORA").compareTo(BigDecimal.ZERO) == 0) {
                      // Update su record fattura ricevuta con info fattura emessa da FPE
                      i = 0;
                      psUpdateRecLinkedInvoice.setBigDecimal(++i, element.getLinkedInvoiceDate());
                      psUpdateRecLinkedInvoice.setString(++i, element.getLinkedInvoiceNumber());
                      psUpdateRecLinkedInvoice.setBigDecimal(++i, rsSelectRecInLinkFile.getBigDecimal("PROGFTE"));
                      psUpdateRecLinkedInvoice.setBigDecimal(++i, rsSelectRecInLinkFile.getBigDecimal("PROFATFTE"));
                      psUpdateRecLinkedInvoice.executeUpdate();
                    }
                  }
                }
                log.debug(new StringBuilder("Fattura con progressivo ID: ").append(element.getFpeProgressiveId()).append(", progressivo fattura: ").append(element.getFpeInvoiceId())
                      .append(" elaborata dalla procedura ed integrata correttamente.").toString());
              } else {
                // Se non esiste nel file di collegamento, l'elemento è da processare
                listInvoicesFromIntegrate.add(
                    new ReverseInvoicesIntegrationExtractionElements(element.getVatRegister(), //
                        isGalileoV9 ? rsSelectAccMov.getString("NDOCCM") : rsSelectAccMov.getString("NRDOCM"), //
                        BigDecimal.ZERO, //
                        "", //
                        rsSelectAccMov.getString("CONTCM").trim(), //
                        rsSelectAccMov.getString("CONSCM").trim(), //
                        rsSelectAccMov.getBigDecimal("DTDOCM"), //
                        Messages.nonattribuito, //
                        rsSelectAccMov.getString("CAUSCM").trim(), //
                        element.getOperationYear(), //
                        element.getOperationNumber(), //
                        element.getProtocolNumber(), //
                        element.getFpeProgressiveId(), //
                        element.getFpeInvoiceId(), //
                        element.getRegistrationDate(), //
                        element.getFpeReceivingDate(), //
                        element.getFpeAccount(), //
                        element.getLinkedInvoiceDate(), //
                        element.getLinkedInvoiceNumber()));
              }
            }
          } else {
            log.debug(new StringBuilder("Fattura con progressivo ID: ").append(element.getFpeProgressiveId()).append(", progressivo fattura: ").append(element.getFpeInvoiceId())
                  .append(" non processata dalla procedura in quanto non reperita la giusta registrazione contabile in Galieo.").toString());
          }
        }
      }
    } catch (SQLException sqlException) {
      // Clearing the list means run extracts nothing after an SQL error, even for elements
      // collected before the error.
      isProcedureInError = true;
      listInvoicesFromIntegrate.clear();
      if (monitor != null)
        monitor.setCanceled(true);
      log.error(new StringBuilder("Errore in reperimento movimento contabile per verifica esistenza record in file di collegamento e/o per eventuali aggiornamenti a DB: ").append(sqlException.getMessage()).toString(), sqlException);
    }

    return listInvoicesFromIntegrate;
  }

  /**
   * Builds each SQL string with library-qualified file names from SqlLibrary, then sets
   * isGalileoV9 and builds the matching movement query. The activation date from SettingsUtils is
   * appended as a literal, so invoices with an earlier DATARICE are never candidates.
   */
  private void prepareSQLFromExecute() {
    SELECT_INVOICES_FROM_ELABORATE = new StringBuilder("SELECT I.DATARICE, I.CONTO, F.PROGID, F.PROGFATT, F.AAPRFF, F.TPGIFF, F.NONPFF, F.DTRGFF, F.DATAFATT, F.EXTID, F.NPROFF, F.NUMEFATT, F.NUMFATNUM FROM ").append(SqlLibrary.getInstance().getFileLibraryName("FTXCI00F")).append(" AS I INNER JOIN ")
                                                            .append(SqlLibrary.getInstance().getFileLibraryName("FTXCF00F")).append(" AS F ON I.PROGID = F.PROGID")
                                                            .append(" WHERE I.DOWNLOAD = 'S' AND F.NONPFF <> 0")
                                                            .append(" AND I.DATARICE >= ").append(SettingsUtils.getInstance().getActivationDateReverseInvoices())
                                                            .append(" AND EXISTS (SELECT 1 FROM ").append(SqlLibrary.getInstance().getFileLibraryName("FTXCQ00F")).append(" AS Q WHERE NATURATOT = 'N6' AND IMPOIMPO <> 0")
                                                            .append(" AND Q.PROGID = F.PROGID AND Q.PROGFATT = F.PROGFATT)")
                                                            .toString();
    
    // Has no STOR or DOWNLOAD filter, so every FTXCF00F row with that registration is counted.
    COUNT_DOCUMENTS_WITH_SAME_REG = new StringBuilder("SELECT COUNT(*) AS COUNT FROM ").append(SqlLibrary.getInstance().getFileLibraryName("FTXCF00F")).append(" WHERE AAPRFF = ? AND TPGIFF = ? AND NONPFF = ?").toString();

    SELECT_REC_IN_LINK_FILE_FOR_PROG = new StringBuilder("SELECT * FROM ").append(SqlLibrary.getInstance().getFileLibraryName("CGIGA00F")).append(" WHERE PROGFPE = ? AND PROFATFPE = ? AND STOR = ''").toString();

    SELECT_REC_IN_LINK_FILE = new StringBuilder("SELECT * FROM ").append(SqlLibrary.getInstance().getFileLibraryName("CGIGA00F"))
        .append(" WHERE STOR = '' AND TPGI = ? AND CONT = ? AND CONS = ? AND DTDO = ? AND NRDO = ? AND NDOC = ? AND CAUS = ?").toString();

    SELECT_REC_HEADER = new StringBuilder("SELECT STATOTRAS FROM ").append(SqlLibrary.getInstance().getFileLibraryName("FTPAI55F")).append(" WHERE PROGID = ?").toString();

    UPDATE_REC_IN_LINK_FILE = new StringBuilder("UPDATE ").append(SqlLibrary.getInstance().getFileLibraryName("CGIGA00F")).append(" SET PROGFPE = ?, PROFATFPE = ?").append(" WHERE PROGFTE = ? AND PROFATFTE = ?")
        .toString();

    UPDATE_REC_LINKED_INVOICE = new StringBuilder("UPDATE ").append(SqlLibrary.getInstance().getFileLibraryName("FTPAG55F")).append(" G SET G.DATACOLL = ?, G.IDDOCOLL = ?")
        .append(" WHERE G.PROGID = ? AND G.PROGFATT = ?").toString();

    // The flag is set before the movement query is built, and the same value later drives the
    // parameter binding in phase three.
    isGalileoV9 = ReverseInvoicesIntegrationUtils.getIfV9();

    prepareQueryOnCGMOV(isGalileoV9);
  }

  /**
   * Both variants join FTXCF00F to CGMOV00F on the registration. They take from CGMOV01F rows
   * (NRRGCC = 1) the smallest trimmed text after the 6-character prefix 'NRDOC:'; for example
   * 'NRDOC:  A12' yields 'A12'. They require CLFOCP = 'F' on CONSCM, or on CONTCM when CONSCM is
   * empty, and keep a row only if a document number matches the invoice.
   */
  private void prepareQueryOnCGMOV(boolean isGalileoV9) {
    if (isGalileoV9) {
      // V9 matching runs in order. First, NDOCCM must equal NUMEFATT, ignoring case and
      // surrounding spaces. Failing that, a non-empty NRDOC text must equal NUMEFATT. Otherwise
      // NDOCCM and CHAR(NUMFATNUM) must contain one another. Example: NUMFATNUM 123 with NDOCCM
      // '123/A' matches, because '123/A' contains '123'.
      SELECT_ACCOUNTING_MOVEMENT = new StringBuilder("SELECT PROGID, PROGFATT, NRRGCM, TPGICM, NPROCM, DTRGCM, NONPCM, AAPRCM, DTDOCM, CONSCM, CONTCM, NDOCCM, NRDOCM, CAUSCM, CLFOCP, DSAGCC FROM ")
          .append(SqlLibrary.getInstance().getFileLibraryName("FTXCF00F"))
          .append(" LEFT JOIN ").append(SqlLibrary.getInstance().getFileLibraryName("CGMOV00F")).append(" ON NONPFF = NONPCM AND TPGIFF = TPGICM AND AAPRFF = AAPRCM")
          .append(" LEFT JOIN(")
          .append("SELECT NRRGCC, AAPRCC, TPGICC, NONPCC, MIN(TRIM(SUBSTR(DSAGCC, 7))) AS DSAGCC FROM ").append(SqlLibrary.getInstance().getFileLibraryName("CGMOV01F"))
          .append(" WHERE NRRGCC = 1 AND SUBSTR(DSAGCC, 1, 6) = 'NRDOC:'")
          .append(" GROUP BY NRRGCC, AAPRCC, TPGICC, NONPCC) AS CGMOV01F")
          .append(" ON AAPRCC = AAPRCM AND TPGICC = TPGICM AND NONPCC = NONPCM")
          .append(" LEFT JOIN ").append(SqlLibrary.getInstance().getFileLibraryName("CGPCO00F"))
          .append(" ON CONTCP = CASE WHEN CONSCM <> '' THEN CONSCM ELSE CONTCM END")
          .append(" WHERE NONPCM IS NOT NULL AND NRRGCM = 1 AND CLFOCP = 'F'")
          .append(" AND AAPRCM = ? AND TPGICM = ? AND NONPCM = ? AND NPROCM = ? AND DTRGCM = ?")
          .append(" AND DTDOCM = ? AND CASE WHEN CONSCM <> '' THEN CONSCM ELSE CONTCM END = ?")
          .append(" AND CASE WHEN TRIM(UPPER(NDOCCM)) = TRIM(UPPER(NUMEFATT)) THEN '1'")
          .append(" WHEN(DSAGCC IS NOT NULL AND DSAGCC <> '')")
          .append(" THEN CASE WHEN TRIM(UPPER(DSAGCC)) = TRIM(UPPER(NUMEFATT)) THEN '1' ELSE '0' END")
          .append(" ELSE CASE WHEN('''%' CONCAT TRIM(CHAR(NUMFATNUM)) CONCAT '%''' LIKE '''%' CONCAT TRIM(NDOCCM) CONCAT '%'''")
          .append(" OR '''%' CONCAT TRIM(NDOCCM) CONCAT '%''' LIKE '''%' CONCAT TRIM(CHAR(NUMFATNUM)) CONCAT '%''') THEN '1' ELSE '0' END")
          .append(" END = '1'")
          .toString();
    } else {
      // Without NDOCCM or NPROCM, the NRDOC text is checked first and the containment test uses
      // CHAR(NRDOCM), which leaves one placeholder fewer to bind.
      SELECT_ACCOUNTING_MOVEMENT = new StringBuilder("SELECT PROGID, PROGFATT, NRRGCM, TPGICM, DTRGCM, NONPCM, AAPRCM, DTDOCM, CONSCM, CONTCM, NRDOCM, CAUSCM, CLFOCP, DSAGCC FROM ")
          .append(SqlLibrary.getInstance().getFileLibraryName("FTXCF00F"))
          .append(" LEFT JOIN ").append(SqlLibrary.getInstance().getFileLibraryName("CGMOV00F")).append(" ON NONPFF = NONPCM AND TPGIFF = TPGICM AND AAPRFF = AAPRCM")
          .append(" LEFT JOIN(")
          .append("SELECT NRRGCC, AAPRCC, TPGICC, NONPCC, MIN(TRIM(SUBSTR(DSAGCC, 7))) AS DSAGCC FROM ").append(SqlLibrary.getInstance().getFileLibraryName("CGMOV01F"))
          .append(" WHERE NRRGCC = 1 AND SUBSTR(DSAGCC, 1, 6) = 'NRDOC:'")
          .append(" GROUP BY NRRGCC, AAPRCC, TPGICC, NONPCC) AS CGMOV01F")
          .append(" ON AAPRCC = AAPRCM AND TPGICC = TPGICM AND NONPCC = NONPCM")
          .append(" LEFT JOIN ").append(SqlLibrary.getInstance().getFileLibraryName("CGPCO00F"))
          .append(" ON CONTCP = CASE WHEN CONSCM <> '' THEN CONSCM ELSE CONTCM END")
          .append(" WHERE NONPCM IS NOT NULL AND NRRGCM = 1 AND CLFOCP = 'F'")
          .append(" AND AAPRCM = ? AND TPGICM = ? AND NONPCM = ? AND DTRGCM = ?")
          .append(" AND DTDOCM = ? AND CASE WHEN CONSCM <> '' THEN CONSCM ELSE CONTCM END = ?")
          .append(" AND CASE WHEN(DSAGCC IS NOT NULL AND DSAGCC <> '')")
          .append(" THEN CASE WHEN TRIM(UPPER(DSAGCC)) = TRIM(UPPER(NUMEFATT)) THEN '1' ELSE '0' END")
          .append(" ELSE CASE WHEN('''%' CONCAT TRIM(CHAR(NUMFATNUM)) CONCAT '%''' LIKE '''%' CONCAT TRIM(CHAR(NRDOCM)) CONCAT '%'''")
          .append(" OR '''%' CONCAT TRIM(CHAR(NRDOCM)) CONCAT '%''' LIKE '''%' CONCAT TRIM(CHAR(NUMFATNUM)) CONCAT '%''') THEN '1' ELSE '0' END")
          .append(" END = '1'")
          .toString();

    }

  }  
  
  /**
   * Runs the three phases with no monitor, no dialogs and no extraction, so it works on the
   * viewer-less singleton. Link records and FTPAG55F are still updated, but the invoices that lack
   * a link record are collected and then discarded. Errors are logged and set isProcedureInError,
   * which nothing on this path reads.
   */
  public void realignmentInvoicesIntegrate() {    
    prepareSQLFromExecute();
    List<ReverseInvoicesIntegrationExtractionElements> listInvoicesFromElaborate = getInfoInvoicesFromElaborate(null);

    if (!listInvoicesFromElaborate.isEmpty()) {
      List<ReverseInvoicesIntegrationExtractionElements> listInvoicesReduce = getInfoInvoicesWithoutLinkForProg(null, listInvoicesFromElaborate);

      if (!listInvoicesReduce.isEmpty()) {
        integrationOfInvoicesNotCorrectlyIntegrated(null, listInvoicesReduce);
      }
    }   
  }
  
}
