/*
 * Imports a balance into the CRDIB00F rows of one analysis as an Eclipse background job that is
 * also its own scheduling rule. runJob first decides on the UI thread which existing rows to
 * delete. It then copies the reference reclassification entries and reads amounts, either from CSV
 * files for V50 or from Galileo tables otherwise. Saved rectifications are added, detail rows are
 * batch-updated and total rows are recomputed. A squaring row is inserted and the import flag is
 * set on CRDIA00F; run then fires a checklist refresh on the UI thread whatever the outcome.
 */
package it.smi.adex.views.enterprisecrisis;

import it.smi.adex.Messages;
import it.smi.adex.installation.galileoversions.AbstractInstaller;
import it.smi.adex.jobs.ExcelImporter;
import it.smi.adex.jobs.FileQDLSUtils;
import it.smi.adex.utils.Annotations;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.adex.utils.enterprisecrisis.EnterpriseCrisisUtils;
import it.smi.adex.utils.enterprisecrisis.QuadratureBalance;
import it.smi.adex.utils.enterprisecrisis.ReclassifiedOfReferenceInfo;
import it.smi.adex.utils.multimember.MultiMemberUtility;
import it.smi.palmax.connection.ConnectionFactory;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import javax.event.Event;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

/**
 * Acts as both the job and its scheduling rule: contains matches only this instance, while
 * isConflicting matches any BalanceImportJob, so imports run one after another.
 */
public class BalanceImportJob extends Job implements ISchedulingRule{

	private final static Logger log = Logger.getLogger(BalanceImportJob.class);
	
	/**
	 * Fired after a deletion and again at the end of run, so listeners qualified with
	 * EnterpriseCrisisCheckListRefresh are notified of the changed rows.
	 */
	private final Event<Annotations.EnterpriseCrisisCheckListRefreshEvent> event = new Event<>(new Class[] { Annotations.EnterpriseCrisisCheckListRefresh.class });
	/**
	 * Used as a pair in updateFlagBalanceImport: df renders and parses the current time, and
	 * formatter then turns it into the 14 digits stored in DTORABLN.
	 */
	private final DateFormat formatter = new SimpleDateFormat ("yyyyMMddHHmmss");
	private final DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSSSS");
	/**
	 * V50 selects the CSV file import; any other version reads the amounts from Galileo tables.
	 */
	private final AbstractInstaller.SmiVersion galileoVersion;
	private final BigDecimal analisysProg;
	private final BigDecimal reclVersion;
	/**
	 * Code of the squaring row that insertQuadratureRow adds after every successful write.
	 */
	private final int QUADRATURE_ROW = 9999;
	/**
	 * When updateTotalRows reaches this total code, it runs calculateTotals, batch-writes the
	 * computed totals and copies them into code 2330.
	 */
	private final int CE_UTIL_ROW = 930;
	private final String SP = "SP";
	private final String TOTAL_ROW = "TO";
	private final String QUADRATURE_ROW_DESC = "Quadratura";
	private final String ALIAS_CE = "BILCE";
	private final String ALIAS_SP = "BILSP";
	/**
	 * Limits a statement to rows with IMPORETT = 0, so rows carrying rectifications are neither
	 * deleted nor overwritten.
	 */
	private final String AND_ADD_RECT = " AND IMPORETT = 0";
	/**
	 * Each filter starts with WHERE, so callers append further conditions with AND.
	 */
	private final String SCHEMA_TYPE_CE_FILTER = " WHERE TPSCHEMA = 'CE'";
	private final String SCHEMA_TYPE_SP_FILTER = " WHERE TPSCHEMA = 'SP'";
	private final String SCHEMA_TYPE_FILTER = " WHERE TPSCHEMA IN ('CE', 'SP')";
	/**
	 * Galileo member table, read through an alias when analytic management is off.
	 */
	private final String TABLE = "BBIMP00W";
	private final String CRDIB00F = "CRDIB00F";
	private final String WHERE_ADD = " WHERE PROGANL = ";
	private final String RECL_VERSION = "VRSRICLCI";
	private final String UNDERSCORE = "_";
	private final String EXTENSION = ".CSV";
	private final String CHAR_FROM_REPLACE = ".";
	/**
	 * Totals computed in Java by calculateTotals rather than summed via VOCETOT. contains relies
	 * on BigDecimal.equals, so a matching value needs the same scale: 340 matches, 340.0 does not.
	 */
	private final List<BigDecimal> CALCULATE_ENTRY_TOTAL_LIST = Arrays.asList(
																new BigDecimal(340),
																new BigDecimal(690),
																new BigDecimal(850),
																new BigDecimal(860),
																new BigDecimal(920),
																new BigDecimal(930));
	
	/**
	 * reclVersion is compared with the version stored for the analysis and written back on
	 * success. analisysProg keys every CRDIB00F and CRDIA00F row this job touches.
	 */
	public BalanceImportJob(String name, AbstractInstaller.SmiVersion galileoVersion, BigDecimal reclVersion, BigDecimal analisysProg) {
		super(name);

		 // Making the job its own rule is what lets isConflicting keep two imports from running at
		 // the same time.
		 setRule(this);
		 this.galileoVersion = galileoVersion;
		 this.reclVersion = reclVersion;
		 this.analisysProg = analisysProg;
	}

	@Override
	public boolean contains(ISchedulingRule rule) {

		if(rule==this)
			return true;
		
		return false;
	}

	@Override
	public boolean isConflicting(ISchedulingRule rule) {

		// Any other import job conflicts whatever its analysis, so the scheduler runs them
		// strictly one at a time.
		return rule instanceof BalanceImportJob;
	}
	
	@Override
	protected IStatus run(IProgressMonitor monitor) {
		
		// The refresh is posted asynchronously on the UI thread after runJob returns, for OK and
		// CANCEL alike.
		IStatus status = runJob(monitor);
		
		PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
			@Override
			public void run() {
				Annotations.EnterpriseCrisisCheckListRefreshEvent refreshEvent = new Annotations.EnterpriseCrisisCheckListRefreshEvent();
				event.fire(refreshEvent);
			}
		});
		
		return status;
	}
	
	/**
	 * Returns CANCEL_STATUS when the analysis info is missing, a deletion or any write pass fails,
	 * or the monitor was canceled. Otherwise it returns OK once the squaring row and the flag are
	 * written. Only SQLException is caught here.
	 */
	private IStatus runJob(final IProgressMonitor monitor) {
		
		String fileName;
		String anlYear;
		String anlMonth;
		String analisysName;
		String dataTypeField;
		boolean hasWriteBalance;
		final Map<String,String> analisysInfoMap = EnterpriseCrisisUtils.getInfoAnalisys(analisysProg);
		
		try
		{
			// Dialogs need the UI thread, so the deletion decision runs in syncExec. The job
			// thread waits for it and learns of failures only through monitor.setCanceled.
			PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() {
				@Override
				public void run() {
					
					if (!(analisysInfoMap.isEmpty())) {
						// When the stored reclassification version matches, the user chooses
						// whether rectifications are deleted too. new BigDecimal fails if
						// VRSRICLCI is absent from the map.
						if (reclVersion.compareTo(new BigDecimal(analisysInfoMap.get(RECL_VERSION))) == 0) {
							try 
							{
								if (EnterpriseCrisisUtils.checkIfRecordPresent(CRDIB00F, WHERE_ADD + analisysProg)) {
									// Yes deletes every row of the analysis; No deletes only rows
									// with IMPORETT = 0 and keeps the rectification rows.
									if (MessageDialog.openQuestion(Display.getCurrent().getActiveShell(), Messages.importazionebilancio, Messages.msgimpbilanciocancellazionerettificheinmodomassivo)) {
										try {
											deleteBalanceOfAnalisys("");
											Annotations.EnterpriseCrisisCheckListRefreshEvent refreshEvent = new Annotations.EnterpriseCrisisCheckListRefreshEvent();
											event.fire(refreshEvent);
										} catch (SQLException sqlEx) {
											log.error(sqlEx.getMessage());
											monitor.setCanceled(true);
										}
									} else {
										try {
											deleteBalanceOfAnalisys(AND_ADD_RECT);
											Annotations.EnterpriseCrisisCheckListRefreshEvent refreshEvent = new Annotations.EnterpriseCrisisCheckListRefreshEvent();
											event.fire(refreshEvent);
										} catch (SQLException sqlEx) {
											log.error(sqlEx.getMessage());
											monitor.setCanceled(true);
										}
									}
								}
							} catch (SQLException sqlEx) {
								log.error(sqlEx.getMessage());
								monitor.setCanceled(true);

							}
						} else {
							// With a different version, existing rows are deleted without asking,
							// rectifications included, and the user is only informed.
							try 
							{
								if (EnterpriseCrisisUtils.checkIfRecordPresent(CRDIB00F, WHERE_ADD + analisysProg)) {
									deleteBalanceOfAnalisys("");
									MessageDialog.openInformation(Display.getCurrent().getActiveShell(), Messages.importazionebilancio, Messages.msgimpbilanciocancellazionerettifiche);
								}
							} catch (SQLException sqlEx) {
								log.error(sqlEx.getMessage());
								monitor.setCanceled(true);
							}
						}
					} else {
						// No info for the analysis means there is nothing to import against.
						monitor.setCanceled(true);
					}
				}
				
			});
			
			if (monitor.isCanceled()) {
				return Status.CANCEL_STATUS;
			}
			
			// Seeds CRDIB00F with the reference entries for this analysis before any amount is
			// written, since the later UPDATEs only change rows that already exist.
			preventiveCopyRefRecl();
			
			// File names join the reclassification type, an underscore, characters 0-3 (year) and
			// 4-5 (month) of DATAANL, and .CSV. substring throws if DATAANL is shorter than six
			// characters.
			if (galileoVersion.equals(AbstractInstaller.SmiVersion.V50)) {
				String ceReclType = SettingsUtils.getInstance().getTipoRiclassificatoCe().trim();
				String spReclType = SettingsUtils.getInstance().getTipoRiclassificatoSp().trim();
				fileName = "";
				anlYear = "";
				anlMonth = "";
				hasWriteBalance = false;
				
				if (analisysInfoMap.isEmpty()) {
					monitor.setCanceled(true);
					return Status.CANCEL_STATUS;
				} else {
					anlYear = analisysInfoMap.get("DATAANL").substring(0, 4);
					anlMonth = analisysInfoMap.get("DATAANL").substring(4, 6);
				}
				
				// Different CE and SP types mean two files and two progress units. Equal types
				// mean one file, named from the CE type and read with the combined CE/SP filter.
				if(!ceReclType.equals(spReclType)) {
					monitor.beginTask(Messages.proceduraimportazionebilancio, 2);
					monitor.setTaskName(Messages.proceduraimportazionebilanciocontoeconomico);
					
					fileName = ceReclType + UNDERSCORE + anlYear + anlMonth + EXTENSION;
					// In V50 mode the alias, analysis name and data field are passed empty; only
					// fileName is used.
					hasWriteBalance = writeBalance(monitor, SCHEMA_TYPE_CE_FILTER, "", "", "", fileName);
					if (!hasWriteBalance) {
						monitor.setCanceled(true);
						return Status.CANCEL_STATUS;
					}
					monitor.worked(1);
					
					monitor.setTaskName(Messages.proceduraimportazionebilanciostatopatrimoniale);
					
					fileName = spReclType + UNDERSCORE + anlYear + anlMonth + EXTENSION;
					hasWriteBalance = writeBalance(monitor, SCHEMA_TYPE_SP_FILTER, "", "", "", fileName);
					if (!hasWriteBalance) {
						monitor.setCanceled(true);
						return Status.CANCEL_STATUS;
					}
					monitor.worked(1);
				}
				else{
					monitor.beginTask(Messages.proceduraimportazionebilancio, 1);
					
					fileName = ceReclType + UNDERSCORE + anlYear + anlMonth + EXTENSION;
					
					hasWriteBalance = writeBalance(monitor, SCHEMA_TYPE_FILTER, "", "", "", fileName);
					if (!hasWriteBalance) {
						monitor.setCanceled(true);
						return Status.CANCEL_STATUS;
					}
					
					monitor.worked(1);
				}
			} else {
				analisysName = "";
				dataTypeField = "";
				hasWriteBalance = false;
				
				// Outside V50, different CE and SP analysis names mean two passes, one per schema;
				// equal names mean one pass with the combined filter.
				if(!SettingsUtils.getInstance().getAnalisiCe().trim().equals(SettingsUtils.getInstance().getAnalisiSp().trim())) {
					monitor.beginTask(Messages.proceduraimportazionebilancio, 2);
					monitor.setTaskName(Messages.proceduraimportazionebilanciocontoeconomico);
					
					analisysName = SettingsUtils.getInstance().getAnalisiCe().trim();
					
					// Plain mode maps the setting to a DATnnW column. Analytic mode looks the
					// column up in ANI9E00W for the given analysis.
					if(!SettingsUtils.getInstance().isAnalyticActived()){
						dataTypeField = getDataTypeField(SettingsUtils.getInstance().getTipoDatoCorrenteCe());
					}
					else{
						dataTypeField = getAnalyticDataTypeField(SettingsUtils.getInstance().getTipoDatoCorrenteCe(), analisysName);
					}
										
					// Outside V50 no file name is passed; the amounts come from the aliased member
					// or ANI9E00W.
					hasWriteBalance = writeBalance(monitor, SCHEMA_TYPE_CE_FILTER, ALIAS_CE, analisysName, dataTypeField, "");
					if (!hasWriteBalance) {
						monitor.setCanceled(true);
						return Status.CANCEL_STATUS;
					}
					monitor.worked(1);
					
					monitor.setTaskName(Messages.proceduraimportazionebilanciostatopatrimoniale);
					
					analisysName = SettingsUtils.getInstance().getAnalisiSp().trim();
					
					if(!SettingsUtils.getInstance().isAnalyticActived())
						dataTypeField = getDataTypeField(SettingsUtils.getInstance().getTipoDatoCorrenteSp());
					else
						dataTypeField = getAnalyticDataTypeField(SettingsUtils.getInstance().getTipoDatoCorrenteSp(), analisysName);
					
					hasWriteBalance = writeBalance(monitor, SCHEMA_TYPE_SP_FILTER, ALIAS_SP, analisysName, dataTypeField, "");
					if (!hasWriteBalance) {
						monitor.setCanceled(true);
						return Status.CANCEL_STATUS;
					}
					monitor.worked(1);
				}
				else{
					monitor.beginTask(Messages.proceduraimportazionebilancio, 1);
					
					analisysName = SettingsUtils.getInstance().getAnalisiCe().trim();
					
					if(!SettingsUtils.getInstance().isAnalyticActived())
						dataTypeField = getDataTypeField(SettingsUtils.getInstance().getTipoDatoCorrenteCe());
					else
						dataTypeField = getAnalyticDataTypeField(SettingsUtils.getInstance().getTipoDatoCorrenteCe(), analisysName);
					
					hasWriteBalance = writeBalance(monitor, SCHEMA_TYPE_FILTER, ALIAS_CE, analisysName, dataTypeField, "");
					if (!hasWriteBalance) {
						monitor.setCanceled(true);
						return Status.CANCEL_STATUS;
					}
					
					monitor.worked(1);
				}
			}

			// Reached only after every writeBalance pass succeeded. The squaring row is placed at
			// the reclassification progressive returned by retrieveMaxReclProg.
			QuadratureBalance squaringSignal = EnterpriseCrisisUtils.squaringSignal(analisysProg);
			BigDecimal reclProg = EnterpriseCrisisUtils.retrieveMaxReclProg(analisysProg);
			
			insertQuadratureRow(reclProg, squaringSignal.getQuadratureAmount(), squaringSignal.getQuadratureAmountWithRect());
			
			// Flag S marks the import as done and stamps the user, the time and reclVersion.
			updateFlagBalanceImport("S");
			
			return Status.OK_STATUS;
		} catch (SQLException sqlEx) {
			log.error(sqlEx.getMessage());
			monitor.setCanceled(true);
			return Status.CANCEL_STATUS;
		}
	}
	
	/**
	 * Clears the import flag first, then deletes this analysis' CRDIB00F rows. andAdditional is
	 * appended verbatim: "" deletes all rows, while AND_ADD_RECT deletes only those with IMPORETT
	 * = 0. Any failure surfaces as an SQLException that carries the SQL text.
	 */
	private void deleteBalanceOfAnalisys(String andAdditional) throws SQLException {
		
		updateFlagBalanceImport("");
		
		String deleteBalanceSql = "DELETE "
								+ "FROM " + SqlLibrary.getInstance().getFileLibraryName(CRDIB00F)
								+ WHERE_ADD + "?" + andAdditional;
		
		int i = 0;
		
		try (PreparedStatement ps = StatementFactory.newPreparedStatement(deleteBalanceSql)) {
			
			ps.setBigDecimal(++i, analisysProg);
			ps.executeUpdate();
			
		} catch (SQLException sqlEx) {
			// The message tells a full delete from one that keeps rectifications, based only on
			// whether andAdditional is empty.
			String concErrorLog = andAdditional.equals("") ? "comprensivo delle rettifiche: " : "mantenendo però le rettifiche: "; 
			throw new SQLException("Errore in cancellazione bilancio "
								.concat(concErrorLog)
								.concat(sqlEx.toString())
								.concat(", per analisi con progressivo riga ")
								.concat(analisysProg.toString())
								.concat(", causato da ")
								.concat(deleteBalanceSql));
		}
	}

	/**
	 * INSERT ... SELECT copies every CRDIR00F entry with an empty FLAGMAPP, its PROGRIGA becoming
	 * PROGRICL. It stamps the localized heading, column and page labels on each new row.
	 */
	private void preventiveCopyRefRecl() throws SQLException {
		
		String insertCRDIB = "INSERT INTO " + SqlLibrary.getInstance().getFileLibraryName(CRDIB00F) 
							+ "(PROGANL, PROGRICL, TPSCHEMA, CODVOCE, DESCVOCE, TPRIGA, VOCETOT, CASHFLOW, "
							+ "LBLINTES, LBLVOCE, LBLDVOCE, LBLPAGINA, TITRIF) "
							+ "SELECT " + analisysProg + ", PROGRIGA, TPSCHEMA, CODVOCE, DESCVOCE, TPRIGA, VOCETOT, CASHFLOW, "
							+ "'" + Messages.lblintestazionebilancioesportato + "', " 
							+ "'" + Messages.voce + "', "
							+ "'" + Messages.descrizionevoce + "', "
							+ "'" + Messages.lblpaginabilancioesportato + "', "
							+ "TITRIF "
							+ "FROM " + SqlLibrary.getInstance().getFileLibraryName("CRDIR00F") + " WHERE FLAGMAPP = ''";
		
		try (PreparedStatement ps = StatementFactory.newPreparedStatement(insertCRDIB)) {
			
			ps.executeUpdate();
			
		} catch (SQLException sqlEx) {
			throw new SQLException("Problema nella copia preventiva di tutte le voci presenti nel riclassificato di riferimento "
								.concat(sqlEx.toString())
								.concat(", per progressivo analisi ")
								.concat(analisysProg.toString())
								.concat(", causato da ")
								.concat(insertCRDIB));
		}
	}
	
	/**
	 * Maps a setting of 1 to 16 onto DAT01W to DAT16W; for example "7" gives DAT07W, and any other
	 * number gives "". Integer.parseInt does not trim, so " 7" or a non-number throws
	 * NumberFormatException.
	 */
	private String getDataTypeField(String dataType){
		
		int selectedDataType = Integer.parseInt(dataType);
		
		switch (selectedDataType) {
			case 1:
				return "DAT01W";
			case 2:
				return "DAT02W";
			case 3:
				return "DAT03W";
			case 4:
				return "DAT04W";
			case 5:
				return "DAT05W";
			case 6:
				return "DAT06W";
			case 7:
				return "DAT07W";
			case 8:
				return "DAT08W";
			case 9:
				return "DAT09W";
			case 10:
				return "DAT10W";
			case 11:
				return "DAT11W";
			case 12:
				return "DAT12W";
			case 13:
				return "DAT13W";
			case 14:
				return "DAT14W";
			case 15:
				return "DAT15W";
			case 16:
				return "DAT16W";
			default:
				return "";
		}
	}
	
	/**
	 * Reads the first ANI9E00W row for the analysis at level 1 with NRRPAN 0. It scans TP01AN to
	 * TP10AN for a trimmed value equal to dataType, and a hit returns the amount column of the
	 * same slot: a match in TP03AN returns IM03AN. No row, no match or an SQL error all give "".
	 */
	private String getAnalyticDataTypeField(String dataType, String analisysName){
		
		int i = 0;
		String datatypeSelect = "SELECT * "
				   			  + "FROM " + SqlLibrary.getInstance().getFileLibraryName("ANI9E00W")
				   			  + " WHERE NOMEAN = ? AND LIVEAN = 1 AND NRRPAN = 0"
				   			  + " FETCH FIRST 1 ROWS ONLY";
		
		String datatypeField = "";
		String numberConcat = "";
		
		try(PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(datatypeSelect)){
			ps.setString(++i, analisysName);
			
			try(ResultSet rs = ps.executeQuery()){		
				
				if(rs.next()) {
					for(int number = 1; number <= 10; number++) {
						
						// Pads 1 to 9 to two digits, so 3 becomes 03 while 10 stays 10.
						numberConcat = number < 10 ? "0".concat(String.valueOf(number)) : String.valueOf(number);
						
						// Only the column value is trimmed; dataType is compared as passed.
						if(rs.getString("TP".concat(numberConcat).concat("AN")).trim().equals(dataType)) {
							datatypeField = "IM".concat(numberConcat).concat("AN");
							break;
						}
					}	
				}
			}
				
		}catch (SQLException sqlEx){
			datatypeField = "";
			log.error("Se gestione analitica: problema in reperimento campo importo relativo al campo tipo dato, "
					.concat(sqlEx.toString())
					.concat(", causato da ")
					.concat(datatypeSelect));
		}
		
		return datatypeField;
	}
	
	/**
	 * Runs one pass for one schema filter: read the amounts, merge the rectification sums,
	 * batch-update the detail rows, then refresh the total rows. It returns false on any failure
	 * or cancellation instead of throwing, since every Exception is logged and swallowed, and
	 * runJob turns false into CANCEL_STATUS.
	 */
	private boolean writeBalance(IProgressMonitor monitor, String schemaTypeFilter, String aliasName, String analisysName, String dataTypeField, String fileName) {
		
		List<BalanceAmountInfo> balanceImportList;
		
		try {
			
			if(galileoVersion.equals(AbstractInstaller.SmiVersion.V50))
				balanceImportList = readBalanceFromGalileoV5(schemaTypeFilter, fileName);
			else{
				balanceImportList = readBalanceFromGalileo(schemaTypeFilter, aliasName, analisysName, dataTypeField);
				// null signals a failure that was already logged or shown to the user.
				if(balanceImportList == null) {
					return false;
				}
			}
			
			// Rectification sums must be merged before the UPDATEs are built, since each UPDATE
			// writes both the imported and the rectified amount.
			calculateRectifiedAmount(balanceImportList, schemaTypeFilter);
			
			if (monitor.isCanceled())
				return false;
			
			try (Statement stUpdate = StatementFactory.newStatement()) {
				
				prepareAllUpdate(stUpdate, balanceImportList, schemaTypeFilter);
				
				int[] resultQueryDb = stUpdate.executeBatch(); 
				// Each batch count must be zero or more. An UPDATE that matches no row returns 0
				// and still passes, while SUCCESS_NO_INFO (-2) or EXECUTE_FAILED (-3) fails the
				// pass.
				boolean allMatch = IntStream.of(resultQueryDb).allMatch(x -> x >= 0);
				
				if (!allMatch) {
					log.error("Errore in aggiornamento file a DB - ".concat(CRDIB00F).concat(", in quanto almeno una voce di dettaglio non è stata aggiornata, per progressivo analisi ").
							concat(analisysProg.toString()));
					return false;
				}
				
				// Runs after the detail rows are written because totals outside
				// CALCULATE_ENTRY_TOTAL_LIST are summed from the database. updateTotalRows also
				// appends to balanceImportList.
				boolean hasUpdateTotalRows = updateTotalRows(schemaTypeFilter, EnterpriseCrisisUtils.getTotalRowsRefReclMap(), balanceImportList);
				
				if (!hasUpdateTotalRows)
					return false;
				
			} catch (SQLException sqlEx) {
				log.error("Errore in aggiunta di almeno un comando sql alla lista di comandi, o nell'esecuzione batch di almeno un comando sql - per righe di dettaglio, causata da "
						.concat(sqlEx.toString()));
				return false;
			}
			
			if (monitor.isCanceled())
				return false;
			
			return true;
			
		} catch (Exception ex) {
			log.error("Problema in reperimento informazioni per scrittura bilancio, file ".concat(CRDIB00F).concat(" - righe dettaglio, causato da ").concat(ex.toString()));
			return false;
		} 
	}
	
	/**
	 * Reads the CSV from the library that holds CRDIB00F and sums each row's current-year amount
	 * into the reference entry mapped to its Galileo code. Returns an empty list when no reference
	 * info is loaded for the filter, and throws when the file cannot be read. Zero amounts and
	 * codes without a mapping are skipped.
	 */
	private List<BalanceAmountInfo> readBalanceFromGalileoV5(String schemaTypeFilter, String fileName) throws Exception {
		
		List<BalanceAmountInfo> infoBlnList = new ArrayList<>();
		BigDecimal galEntryCode;
		BigDecimal amountCurrentYear;
		BigDecimal amount;
		ExcelImporter rowFile;
		
		// Must run first, because it loads the list that getReclOfRefInfoList returns below.
		EnterpriseCrisisUtils.getInformationReclOfRef(schemaTypeFilter);
		
		if (!EnterpriseCrisisUtils.getReclOfRefInfoList().isEmpty()) {
			
			galEntryCode = BigDecimal.ZERO;
			amountCurrentYear = BigDecimal.ZERO;
			amount = BigDecimal.ZERO;
			rowFile = FileQDLSUtils.read(SqlLibrary.getInstance().getLibrary(CRDIB00F), fileName);
		
			if (rowFile != null) {
				for (int i = 0; i < rowFile.getAllRows().size(); i++) {
					
					// colonna 0: codice voce, colonna 2: importo anno corrente
					galEntryCode = new BigDecimal(String.valueOf(rowFile.getAllRows().get(i).get(0)));
					// Amounts use dot thousands separators and a comma decimal: "1.234,56" becomes
					// "1234,56" and then "1234.56".
					amountCurrentYear = new BigDecimal(String.valueOf(rowFile.getAllRows().get(i).get(2)).replace(CHAR_FROM_REPLACE, "").replace(",", "."));
					amount = BigDecimal.ZERO;
					
					if(amountCurrentYear.compareTo(BigDecimal.ZERO) == 0)
						continue;
					
					for (ReclassifiedOfReferenceInfo reclOfRefElem : EnterpriseCrisisUtils.getReclOfRefInfoList()) {
						
						// Only the first reference entry with this Galileo code is used, because
						// of the break once it is merged.
						if (reclOfRefElem.getGalileoReclEntryCode().compareTo(galEntryCode) == 0) {
							
							// Non-SP amounts are negated, and an S sign-inversion flag negates
							// them again. A CE amount of 100 with inversion S ends as 100; without
							// the flag it ends as -100.
							if (!reclOfRefElem.getSchemaType().equals(SP))
								amount = amountCurrentYear.negate();
							else 
								amount = amountCurrentYear;
							
							if (reclOfRefElem.getSignInversion().equals("S"))
								amount = amount.negate();
							
							// count reaches the list size only when no entry has this reference
							// code; a new entry then starts with equal amount and rectified
							// amount. Otherwise the amount is added to the existing entry and its
							// rectified amount is reset to the new total.
							int count = 0;
							
							for (BalanceAmountInfo elem : infoBlnList) {
								
								if (elem.getEntryCode().compareTo(reclOfRefElem.getRefReclEntryCode()) == 0) {
									elem.setAmount(elem.getAmount().add(amount));
									elem.setRectifiesAmount(elem.getAmount());
									break;
								}
								
								++count;
							}
							
							if ((infoBlnList.size() == 0) || count == infoBlnList.size()) 
								infoBlnList.add(new BalanceAmountInfo(amount, amount, reclOfRefElem.getRefReclEntryCode()));
							
							break;
						}
					}
				}
			} else {
				throw new Exception("oggetto ExcelImporter risulta essere null.");
			}
		}
		
		return infoBlnList;
	}
		
	/**
	 * Returns null on any failure: no reference info for the filter, an empty data field in
	 * analytic mode, or an SQL error. An empty list is returned only when the query finds no rows.
	 * Unlike the V50 reader, only the sign-inversion flag changes the sign.
	 */
	private List<BalanceAmountInfo> readBalanceFromGalileo(String schemaTypeFilter, String aliasName, String analisysName, String dataTypeField) {
		
		List<BalanceAmountInfo> infoBlnList = null;
		
		try {
			EnterpriseCrisisUtils.getInformationReclOfRef(schemaTypeFilter);
			
			if (!EnterpriseCrisisUtils.getReclOfRefInfoList().isEmpty()) {
				
				String galileoBalanceSelect = "";
				
				if(!SettingsUtils.getInstance().isAnalyticActived()){
						
					// Plain mode reads member analisysName of BBIMP00W through alias aliasName. It
					// takes rows whose chosen DATnnW column is non-zero and whose CONTBW is empty,
					// and the finally block drops the alias.
					MultiMemberUtility.createAlias(aliasName, TABLE, analisysName);
					galileoBalanceSelect = MultiMemberUtility.getSqlSelectAlias("*", aliasName) + ""
												   + " WHERE " + dataTypeField + " <> 0"
												   + " AND CONTBW = ''"
												   + " ORDER BY CNRCBW";
				}
				else{
					
					// An empty field means getAnalyticDataTypeField found no column, so an error
					// dialog is shown and null is returned. syncExec is needed because this code
					// runs on the job thread.
					if(dataTypeField.trim().isEmpty()){
						PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() {
							
							@Override
							public void run() {
								MessageDialog.openError(Display.getCurrent().getActiveShell(), Messages.importazionebilancio, Messages.msgmancataimportazionebilancio);
							}
						});
						return infoBlnList;
					}
					
					// Analytic mode reads ANI9E00W directly, with the analysis name inlined and
					// its single quotes doubled, so a'b becomes a''b.
					galileoBalanceSelect = "SELECT * "
								   + "FROM " + SqlLibrary.getInstance().getFileLibraryName("ANI9E00W")
								   + " WHERE NOMEAN = '" + analisysName.replace("'", "''") + "' AND LIVEAN = 1 AND NRRPAN = 0"
								   + " AND " + dataTypeField + " <> 0"
								   + " ORDER BY CODIAN";
				}
				
				try (PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(galileoBalanceSelect);
					 ResultSet rs = ps.executeQuery()) {
					
					BigDecimal amount = BigDecimal.ZERO;
					BigDecimal galileoEntryCode = BigDecimal.ZERO;
							
					if(infoBlnList == null)
						infoBlnList = new ArrayList<BalanceAmountInfo>();
					
					while (rs.next()) {
						
						if(!SettingsUtils.getInstance().isAnalyticActived())
							galileoEntryCode = rs.getBigDecimal("CNRCBW");
						else
							galileoEntryCode = new BigDecimal(rs.getString("CODIAN").substring(4, 9));
						
						for (ReclassifiedOfReferenceInfo reclOfRefElem : EnterpriseCrisisUtils.getReclOfRefInfoList()) {
							
							if (reclOfRefElem.getGalileoReclEntryCode().compareTo(galileoEntryCode) == 0) {
								
								if (reclOfRefElem.getSignInversion().equals("S"))
									amount = rs.getBigDecimal(dataTypeField).negate();
								else 
									amount = rs.getBigDecimal(dataTypeField);
								
								// Same merge as the V50 reader: the amount is accumulated into the
								// entry with the same reference code, or a new entry is added.
								int count = 0;
								
								for (BalanceAmountInfo elem : infoBlnList) {
									
									if (elem.getEntryCode().compareTo(reclOfRefElem.getRefReclEntryCode()) == 0) {
										elem.setAmount(elem.getAmount().add(amount));
										elem.setRectifiesAmount(elem.getAmount());
										break;
									}
									
									++count;
								}
								
								if ((infoBlnList.size() == 0) || count == infoBlnList.size()) 
									infoBlnList.add(new BalanceAmountInfo(amount, amount, reclOfRefElem.getRefReclEntryCode()));
								
								break;
							}
						}
					}
				} catch (SQLException sqlEx) {
					// Clearing the list makes writeBalance fail the pass rather than write partial
					// amounts.
					infoBlnList = null;
					log.error("Problema in reperimento informazioni per scrittura bilancio, file ".concat(CRDIB00F).concat(" - righe dettaglio ").concat(sqlEx.toString()).
							concat(", causato da ").concat(galileoBalanceSelect));
				} finally {
					
					// The alias exists only in plain mode, so it is dropped only then, whether or
					// not the query succeeded.
					if(!SettingsUtils.getInstance().isAnalyticActived())
						MultiMemberUtility.dropAlias(aliasName);
				}
			}
		} catch (SQLException sqlEx) {
			log.error(sqlEx.getMessage());
		}
		
		return infoBlnList;
	}
	
	/**
	 * Sums IMPORETT per CODVOCE over this analysis' rows of the schema and sets each entry's
	 * rectified amount to its imported amount plus that sum. For example, an amount of 500 with
	 * rectifications totalling -50 gives 450. A code that has rectifications but no imported
	 * amount is appended with amount 0, so its base row is still updated.
	 */
	private void calculateRectifiedAmount(List<BalanceAmountInfo> balanceAmountList, String schemaTypeFilter) throws SQLException {
		//da voci dettaglio aggiungo importi riga rettificati
		String selectRectifies = "SELECT CODVOCE, SUM(IMPORETT) AS IMPRETT "
							   + "FROM " + SqlLibrary.getInstance().getFileLibraryName(CRDIB00F)
							   + schemaTypeFilter
							   + " AND PROGANL = " + analisysProg
							   + " AND IMPORETT <> 0"
							   + " GROUP BY CODVOCE";
		
		try (PreparedStatement psSelect = StatementFactory.newReadOnlyPreparedStatement(selectRectifies);
			 ResultSet rs = psSelect.executeQuery()) {
			
			while(rs.next()){
				
				int count = 0;
				
				for (BalanceAmountInfo elem : balanceAmountList) {
					
					if (elem.getEntryCode().compareTo(rs.getBigDecimal("CODVOCE")) == 0) {
						elem.setRectifiesAmount(elem.getAmount().add(rs.getBigDecimal("IMPRETT")));
						break;
					}
					
					++count;
				}
				
				if (count == balanceAmountList.size())
					balanceAmountList.add(new BalanceAmountInfo(BigDecimal.ZERO, rs.getBigDecimal("IMPRETT"), rs.getBigDecimal("CODVOCE")));
			}
		}
	}
	
	/**
	 * Walks the total rows: each key is the PROGRICL of a total row and each value is its entry
	 * code. Calculated codes get a zero placeholder; other totals are summed in SQL from the rows
	 * whose VOCETOT equals the code and then appended to the list. Returns false at the first
	 * failure, and the updates already made stay in place.
	 */
	private boolean updateTotalRows(String schemaTypeFilter, Map<BigDecimal, BigDecimal> totalRowsRefReclMap, List<BalanceAmountInfo> balanceAmountList) {
		
		String calculateImportSql = "";
		
		for (Map.Entry<BigDecimal, BigDecimal> entry : totalRowsRefReclMap.entrySet()) {
			
			if (CALCULATE_ENTRY_TOTAL_LIST.contains(entry.getValue())) {
				balanceAmountList.add(new BalanceAmountInfo(BigDecimal.ZERO, BigDecimal.ZERO, entry.getValue()));
				
				// The placeholders for 340, 690, 850, 860 and 920 must already be in the list when
				// 930 arrives. Otherwise calculateTotals' findFirst().get() throws
				// NoSuchElementException, which writeBalance turns into false.
				if (entry.getValue().compareTo(new BigDecimal(CE_UTIL_ROW)) == 0) {
					
					calculateTotals(balanceAmountList);
					
					try(Statement stUpdate = StatementFactory.newStatement()) {
						
						prepareAllUpdateTotalRowsFromCalc(stUpdate, balanceAmountList, schemaTypeFilter);
						
						int[] resultQueryDb = stUpdate.executeBatch();
						boolean allMatch = IntStream.of(resultQueryDb).allMatch(x -> x >= 0);
						
						if (!allMatch) {
							log.error("Errore in aggiornamento file a DB - ".concat(CRDIB00F).concat(", in quanto almeno una voce di totale non è stata aggiornata, per progressivo analisi ").
									concat(analisysProg.toString()));
							return false;
						}
						
						try {
							// After the CE result of code 930 is written, it is mirrored into code
							// 2330.
							updateSpUtilRow();
						} catch (SQLException sqlEx) {
							log.error(sqlEx.getMessage());
							return false;
						}
						
					} catch (SQLException sqlEx) {
						log.error("Errore in aggiunta di almeno un comando sql alla lista di comandi, o nell'esecuzione batch di almeno un comando sql - per righe di totale, causata da "
								.concat(sqlEx.toString()));
						return false;
					}
				}
			} else {
				
				calculateImportSql = "SELECT VOCETOT, SUM(IMPOBLNG) AS IMPORTO, SUM(IMPOBLN) AS IMPCONRETT "
								   + "FROM " + SqlLibrary.getInstance().getFileLibraryName(CRDIB00F)
								   + schemaTypeFilter
								   + " AND PROGANL = " + analisysProg
								   + " AND VOCETOT = " + entry.getValue()
								   + " GROUP BY VOCETOT";
				
				try (PreparedStatement psSelect = StatementFactory.newReadOnlyPreparedStatement(calculateImportSql);
					 ResultSet rs = psSelect.executeQuery()) {
					
					// With no component rows the total is neither updated nor added to the list.
					if (rs.next()){
						String updateTotalRow = "UPDATE " + SqlLibrary.getInstance().getFileLibraryName(CRDIB00F)
											  + " SET IMPOBLNG = " + rs.getBigDecimal("IMPORTO")
											  + ", IMPOBLN = " + rs.getBigDecimal("IMPCONRETT")
											  + WHERE_ADD + analisysProg + ""
											  + " AND PROGRICL = " + entry.getKey();
						
						try (PreparedStatement psUpdate = StatementFactory.newPreparedStatement(updateTotalRow)) {
							
							psUpdate.executeUpdate();
							
							// Appended so that calculateTotals can use this total as a term of a
							// calculated total.
							balanceAmountList.add(new BalanceAmountInfo(rs.getBigDecimal("IMPORTO"), rs.getBigDecimal("IMPCONRETT"), entry.getValue()));
						
						}catch (SQLException sqlEx){
							
							log.error("Errore in aggiornamento riga di totale, file a DB - ".concat(CRDIB00F).concat(", ").concat(sqlEx.toString()).
									concat(", causato da ").concat(updateTotalRow));
							
							return false;
						}
					}
				} catch (SQLException sqlEx) {
					
					log.error("Errore in calcolo importo per righe di totale, ".concat(sqlEx.toString()).concat(", causato da ").concat(calculateImportSql));
					
					return false;
				}
			}
		}
		
		return true;
	}
	
	/**
	 * Accumulates fixed codes into the placeholders: 340 = 110 - 330, 690 = 420 + 600 + 680 - 670,
	 * 850 = 770 - 840, 860 = 340 + 690 + 850, 920 = 880 + 890 + 900 - 910, and 930 = 860 - 920,
	 * for both amounts. It is one pass in list order, so a total must be complete before it is met
	 * as a term. For example, 110 = 1000 and 330 = 400 give 340 = 600; with 690 = 200 and 850 =
	 * -50, 860 = 750; with 920 = 300, 930 = 450.
	 */
	private void calculateTotals(List<BalanceAmountInfo> balanceAmountList) {
		
		BalanceAmountInfo balanceEntryInfo = null;
			
		for (BalanceAmountInfo elem : balanceAmountList) {
			
			// Codes are switched on their int value; codes not listed contribute nothing.
			switch(elem.getEntryCode().intValue()) {
				case 110:
					balanceEntryInfo = balanceAmountList.stream().
										filter(e -> e.getEntryCode().compareTo(new BigDecimal(340)) == 0).
										findFirst().get();
					
					balanceEntryInfo.setAmount(balanceEntryInfo.getAmount().add(elem.getAmount()));
					balanceEntryInfo.setRectifiesAmount(balanceEntryInfo.getRectifiesAmount().add(elem.getRectifiesAmount()));
					break;
				case 330:
					balanceEntryInfo = balanceAmountList.stream().
										filter(e -> e.getEntryCode().compareTo(new BigDecimal(340)) == 0).
										findFirst().get();
					
					balanceEntryInfo.setAmount(balanceEntryInfo.getAmount().subtract(elem.getAmount()));
					balanceEntryInfo.setRectifiesAmount(balanceEntryInfo.getRectifiesAmount().subtract(elem.getRectifiesAmount()));
					break;
				case 340:
				case 690:
				case 850:
					balanceEntryInfo = balanceAmountList.stream().
										filter(e -> e.getEntryCode().compareTo(new BigDecimal(860)) == 0).
										findFirst().get();
					
					balanceEntryInfo.setAmount(balanceEntryInfo.getAmount().add(elem.getAmount()));
					balanceEntryInfo.setRectifiesAmount(balanceEntryInfo.getRectifiesAmount().add(elem.getRectifiesAmount()));
					break;
				case 420:
				case 600:
				case 680:
					balanceEntryInfo = balanceAmountList.stream().
										filter(e -> e.getEntryCode().compareTo(new BigDecimal(690)) == 0).
										findFirst().get();
					
					balanceEntryInfo.setAmount(balanceEntryInfo.getAmount().add(elem.getAmount()));
					balanceEntryInfo.setRectifiesAmount(balanceEntryInfo.getRectifiesAmount().add(elem.getRectifiesAmount()));
					break;
				case 670:
					balanceEntryInfo = balanceAmountList.stream().
										filter(e -> e.getEntryCode().compareTo(new BigDecimal(690)) == 0).
										findFirst().get();
					
					balanceEntryInfo.setAmount(balanceEntryInfo.getAmount().subtract(elem.getAmount()));
					balanceEntryInfo.setRectifiesAmount(balanceEntryInfo.getRectifiesAmount().subtract(elem.getRectifiesAmount()));
					break;
				case 770:
					balanceEntryInfo = balanceAmountList.stream().
										filter(e -> e.getEntryCode().compareTo(new BigDecimal(850)) == 0).
										findFirst().get();
					
					balanceEntryInfo.setAmount(balanceEntryInfo.getAmount().add(elem.getAmount()));
					balanceEntryInfo.setRectifiesAmount(balanceEntryInfo.getRectifiesAmount().add(elem.getRectifiesAmount()));
					break;
				case 840:
					balanceEntryInfo = balanceAmountList.stream().
										filter(e -> e.getEntryCode().compareTo(new BigDecimal(850)) == 0).
										findFirst().get();
					
					balanceEntryInfo.setAmount(balanceEntryInfo.getAmount().subtract(elem.getAmount()));
					balanceEntryInfo.setRectifiesAmount(balanceEntryInfo.getRectifiesAmount().subtract(elem.getRectifiesAmount()));
					break;
				case 860:
					balanceEntryInfo = balanceAmountList.stream().
										filter(e -> e.getEntryCode().compareTo(new BigDecimal(930)) == 0).
										findFirst().get();
					
					balanceEntryInfo.setAmount(balanceEntryInfo.getAmount().add(elem.getAmount()));
					balanceEntryInfo.setRectifiesAmount(balanceEntryInfo.getRectifiesAmount().add(elem.getRectifiesAmount()));
					break;
				case 880:
				case 890:
				case 900:
					balanceEntryInfo = balanceAmountList.stream().
										filter(e -> e.getEntryCode().compareTo(new BigDecimal(920)) == 0).
										findFirst().get();
					
					balanceEntryInfo.setAmount(balanceEntryInfo.getAmount().add(elem.getAmount()));
					balanceEntryInfo.setRectifiesAmount(balanceEntryInfo.getRectifiesAmount().add(elem.getRectifiesAmount()));
					break;
				case 910:
					balanceEntryInfo = balanceAmountList.stream().
										filter(e -> e.getEntryCode().compareTo(new BigDecimal(920)) == 0).
										findFirst().get();
					
					balanceEntryInfo.setAmount(balanceEntryInfo.getAmount().subtract(elem.getAmount()));
					balanceEntryInfo.setRectifiesAmount(balanceEntryInfo.getRectifiesAmount().subtract(elem.getRectifiesAmount()));
					break;
				case 920:
					balanceEntryInfo = balanceAmountList.stream().
										filter(e -> e.getEntryCode().compareTo(new BigDecimal(930)) == 0).
										findFirst().get();
					
					balanceEntryInfo.setAmount(balanceEntryInfo.getAmount().subtract(elem.getAmount()));
					balanceEntryInfo.setRectifiesAmount(balanceEntryInfo.getRectifiesAmount().subtract(elem.getRectifiesAmount()));
					break;
			}
		}
	}

	/**
	 * Builds one UPDATE per entry with the amounts and the code inlined, limited to this analysis,
	 * the schema filter and IMPORETT = 0, so rectification rows keep their amounts.
	 */
	private void prepareAllUpdate(Statement stUpdate, List<BalanceAmountInfo> balanceImportList, String schemaTypeFilter) throws SQLException {
		
		for (BalanceAmountInfo elem : balanceImportList) {
			String updateSql =   "UPDATE " + SqlLibrary.getInstance().getFileLibraryName(CRDIB00F)
							 + " SET IMPOBLNG = " + elem.getAmount()
							 + ", IMPOBLN = " + elem.getRectifiesAmount()
							 + schemaTypeFilter
							 + " AND PROGANL = " + analisysProg
							 + AND_ADD_RECT
							 + " AND CODVOCE = " + elem.getEntryCode();
		
			stUpdate.addBatch(updateSql);
		}
	}
	
	/**
	 * Writes only the calculated totals. Unlike prepareAllUpdate it has no IMPORETT condition, so
	 * every row of the code within the schema is set.
	 */
	private void prepareAllUpdateTotalRowsFromCalc(Statement stUpdate, List<BalanceAmountInfo> balanceAmountList, String schemaTypeFilter) throws SQLException {
		
		for (BalanceAmountInfo elem : balanceAmountList) {
			if (CALCULATE_ENTRY_TOTAL_LIST.contains(elem.getEntryCode())) {
				String updateSql = "UPDATE " + SqlLibrary.getInstance().getFileLibraryName(CRDIB00F)
							   	 + " SET IMPOBLNG = " + elem.getAmount()
							   	 + ", IMPOBLN = " + elem.getRectifiesAmount()
							   	 + schemaTypeFilter
							   	 + " AND PROGANL = " + analisysProg
							   	 + " AND CODVOCE = " + elem.getEntryCode();
				
				stUpdate.addBatch(updateSql);
			}
		}
	}
	
	/**
	 * Copies both amounts of code 930 to code 2330 of the same analysis, with no schema filter. If
	 * more than one row has code 930, the scalar subquery fails.
	 */
	private void updateSpUtilRow() throws SQLException {
		
		String updSpUtilRowSql = "UPDATE " + SqlLibrary.getInstance().getFileLibraryName(CRDIB00F)
							   + " SET (IMPOBLNG, IMPOBLN) = "
							   + "(SELECT IMPOBLNG, IMPOBLN "
							   + "FROM " + SqlLibrary.getInstance().getFileLibraryName(CRDIB00F)
							   + WHERE_ADD + analisysProg
							   + " AND CODVOCE = 930)"
							   + WHERE_ADD + analisysProg
							   + " AND CODVOCE = 2330";
							   
		
		try (PreparedStatement psUpdate = StatementFactory.newPreparedStatement(updSpUtilRowSql)) {
			
			psUpdate.executeUpdate();
		} catch (SQLException sqlEx) {
			throw new SQLException("Problema in aggiornamento importo per la voce di utile d'esercizio dello stato patrimoniale, "
								.concat(sqlEx.toString())
								.concat(", causato da ")
								.concat(updSpUtilRowSql));
		}
	}
	
	/**
	 * Adds one SP total row with code 9999 and description Quadratura at PROGRICL reclProg. It
	 * holds the squaring amounts without and with rectifications, plus the localized labels.
	 */
	private void insertQuadratureRow(BigDecimal reclProg, BigDecimal quadratureAmount, BigDecimal quadratureAmountWithRect) throws SQLException {
		String isrtQuadrRowSql = "INSERT INTO " + SqlLibrary.getInstance().getFileLibraryName(CRDIB00F)
							   + "(PROGANL, PROGRICL, TPSCHEMA, CODVOCE, DESCVOCE, TPRIGA, IMPOBLNG, IMPOBLN,"
							   + " LBLINTES, LBLVOCE, LBLDVOCE, LBLPAGINA)"
							   + "VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		int i = 0;
		
		try (PreparedStatement psInsert = StatementFactory.newPreparedStatement(isrtQuadrRowSql)) {
			
			psInsert.setBigDecimal(++i, analisysProg);
			psInsert.setBigDecimal(++i, reclProg); 
			psInsert.setString(++i, SP);
			psInsert.setBigDecimal(++i, new BigDecimal(QUADRATURE_ROW));
			psInsert.setString(++i, QUADRATURE_ROW_DESC);
			psInsert.setString(++i, TOTAL_ROW);
			psInsert.setBigDecimal(++i, quadratureAmount);
			psInsert.setBigDecimal(++i, quadratureAmountWithRect);
			psInsert.setString(++i, Messages.lblintestazionebilancioesportato);
			psInsert.setString(++i, Messages.voce);
			psInsert.setString(++i, Messages.descrizionevoce);
			psInsert.setString(++i, Messages.lblpaginabilancioesportato);
			psInsert.executeUpdate();
		} catch (SQLException sqlEx) {
			throw new SQLException("Problema in inserimento riga per segnalare un'eventuale squadratura - ".concat(CRDIB00F)
								+ ", per progressivo analisi " + analisysProg 
								+ ", " + sqlEx.toString() 
								+ ", causata da " + isrtQuadrRowSql);
		}
	}
		
	/**
	 * Updates the CRDIA00F row whose PROGRIGA equals analisysProg. An empty flag resets the user,
	 * timestamp and version to blank and zero. Any other flag stores the upper-cased connection
	 * user, the current time as a yyyyMMddHHmmss number, and reclVersion.
	 */
	private void updateFlagBalanceImport(String balanceImpFlag) throws SQLException {
		String currentUser;
		BigDecimal dateTimeCurrent;
		BigDecimal reclVersionActual;
		
		if (balanceImpFlag.equals("")) {
			currentUser = "";
			dateTimeCurrent = BigDecimal.ZERO;
			reclVersionActual = BigDecimal.ZERO;
		} else {
			currentUser = ConnectionFactory.getInstance().getDefaultConnection().getCurrentUser().toUpperCase();
		
			try {
				// The time goes through df and back before formatter reduces it to 14 digits, so
				// 14:05:09 ends the number as 140509. A parse failure stores 0 instead of
				// aborting.
				dateTimeCurrent = new BigDecimal(formatter.format(df.parse(df.format(new Date()))));
			} catch (ParseException ex){
				log.error("Problema in reperimento data-ora corrente di importazione: ".concat(ex.toString()));
				
				dateTimeCurrent = BigDecimal.ZERO;
			}
			reclVersionActual = reclVersion;
		}
		
		String updFlagBlnImport = "UPDATE " + SqlLibrary.getInstance().getFileLibraryName("CRDIA00F")
							    + " SET BLNIMPORT = ?, UTENBLN = ?, DTORABLN = ?, VRSRICLCI = ?"
							    + " WHERE PROGRIGA = ?";	
		
		
		int i = 0;
		
		try(PreparedStatement ps = StatementFactory.newPreparedStatement(updFlagBlnImport)){
			
			ps.setString(++i, balanceImpFlag);
			ps.setString(++i, currentUser);
			ps.setBigDecimal(++i, dateTimeCurrent);
			ps.setBigDecimal(++i, reclVersionActual);
			ps.setBigDecimal(++i, analisysProg);
			ps.executeUpdate();
			
		}catch (SQLException sqlEx) {
			throw new SQLException("Errore in aggiornamento flag bilancio importato "
								.concat(sqlEx.toString())
								.concat(", per analisi con progressivo riga ")
								.concat(analisysProg.toString())
								.concat(", causato da ")
								.concat(updFlagBlnImport));
		}
	}
}
