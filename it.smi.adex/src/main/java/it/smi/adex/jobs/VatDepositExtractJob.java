/*
 * Creates the yearly VAT deposit record, fills it by three calculation methods and shows progress
 * and messages in the shell of the viewer passed in. The constructor runs everything at once. It
 * inserts a placeholder row in CGLQC00F, derives the historical deposit from last year's December
 * row in CGLQT00F, then runs the VAT declaration extractor twice for December or the fourth
 * quarter, once forecast and once actual. Finally it updates the same row with the results. Any
 * exception is logged and turns the outcome into a cancel status, leaving the placeholder row as
 * first inserted.
 */
package it.smi.adex.jobs;

import it.smi.adex.Messages;
import it.smi.adex.enums.ItExtractStatusType;
import it.smi.adex.enums.VatDepositErrorMsgEnum;
import it.smi.adex.enums.VatDepositStatusTypeEnum;
import it.smi.adex.utils.itVatDeclaration.CheckPreExtractionWithActualMethod;
import it.smi.adex.utils.itVatDeclaration.ITVatDeclarationDataExtractor;
import it.smi.adex.utils.itVatDeclaration.ITVatDeclarationUtils;
import it.smi.adex.utils.itVatDeclaration.InformationToCalculateTheVatDeposit;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.nebula.jface.gridviewer.GridTableViewer;
import org.eclipse.swt.widgets.Shell;

/**
 * Job di estrazione e calcolo acconto IVA.
 *
 */
public class VatDepositExtractJob {

	private final Logger log = Logger.getLogger(VatDepositExtractJob.class);

	/**
	 * Logical file names; SqlLibrary turns each into the library-qualified name used in every
	 * query.
	 */
	private final String CGLQC00F = "CGLQC00F";
	private final String CGLQT00F = "CGLQT00F";
	
	/**
	 * Supplies the shell for the progress dialog and the message boxes, so it must already have a
	 * created control.
	 */
	private GridTableViewer viewer = null;

	private BigDecimal yearDB;
	
	
	/** Constructor. */
	public VatDepositExtractJob(GridTableViewer viewer, BigDecimal yearDB) {
		this.viewer = viewer;
		this.yearDB = yearDB;
		run();
	}


	/** Main method. */
	private IStatus run() {

		log.debug("Inizio procedura di estrazione e calcolo acconto IVA, anno " + yearDB);

		// The dialog opens before any work and closes after the catch, so it is closed on both
		// success and failure.
		ProgressMonitorDialog progressMonitor = new ProgressMonitorDialog(viewer.getControl().getShell());
		IProgressMonitor monitor = progressMonitor.getProgressMonitor();
		progressMonitor.open();

		try {

			log.debug("Inserimento record nel file acconto IVA CGLQC00F, anno " + yearDB);
			// The row is inserted first with status A and a procedure-error marker, so a failure
			// in any later step leaves the row flagged that way; only the final update replaces
			// them.
			insertRecVatDeposit();

			log.debug("Calcolo acconto con metodo storico.");
			InformationToCalculateTheVatDeposit infoObject = calculateVatDepositWithHistoricalMethod();

			Shell shell = viewer.getGrid().getShell();

			// Only informs the user; the job continues either way, and a failed count query counts
			// as "not present".
			if (checkIfVatDeclarationAlreadyPresent())
				MessageDialog.openInformation(shell, shell.getText(), Messages.messaggioliquidazioneivagiapresentepercalcoloaccontometodoprevisionaleedanaliticoeffettivo);

			boolean isQuarter;
			try {
				isQuarter = ITVatDeclarationUtils.isQuarterDV();
				log.debug("Periodicità liquidazione " + (isQuarter ? "trimestrale." : "mensile."));
			} catch (SQLException e) {
				log.error("Errore in reperimento tipo liquidazione dalla tabella DV: " + e.getMessage(), e);
				MessageDialog.openError(shell, shell.getText(), Messages.erroreinreperimentotipoliquidazionedatabelladvdigalileo);
				// If the DV periodicity cannot be read, the job stops after showing the error.
				throw e;
			}

			log.debug("Calcolo acconto con metodo previsionale. Chiamata a estrattore liquidazione IVA IT.");
			callExtractVatDeclaration(true, isQuarter);
			// Each progress ID is read right after its own extract call and before the next one,
			// so the forecast and actual IDs stay distinct.
			BigDecimal progIDVatDeclPrevMethod = ITVatDeclarationDataExtractor.getProgIdVatDeclaration();

			log.debug("Esecuzione controlli pre-calcolo acconto con metodo analitico - effettivo.");
			CheckPreExtractionWithActualMethod checkDataObject = new CheckPreExtractionWithActualMethod(yearDB, isQuarter);
			// The error codes from these checks are not shown here; they are stored in ERRORI by
			// the final update.
			String concatenateCodesError = checkDataObject.getConcatenateCodesError();

			log.debug("Calcolo acconto con metodo analitico - effettivo. Chiamata a estrattore liquidazione IVA IT.");
			callExtractVatDeclaration(false, isQuarter);
			BigDecimal progIDVatDeclActualMethod = ITVatDeclarationDataExtractor.getProgIdVatDeclaration();

			writeInfoVatDeposit(infoObject, progIDVatDeclPrevMethod, progIDVatDeclActualMethod, concatenateCodesError);

		} catch (Exception e) {
			log.error(e.getMessage(), e);
			// The cancel flag carries the failure out of the try block so the return value below
			// becomes CANCEL_STATUS.
			monitor.setCanceled(true);
		}

		progressMonitor.close();

		log.debug("Fine procedura di estrazione e calcolo acconto IVA.");

		if (monitor.isCanceled())
			return Status.CANCEL_STATUS;
		else

		return Status.OK_STATUS;
	}


	/**
	 * Crea nuovo record nel file acconto IVA CGLQC00F, con 'anno', 'stato' ed 'errori' valorizzati, senza aggiornare nessun altro campo.
	 */
	private void insertRecVatDeposit() throws SQLException {

		String query = "INSERT INTO " + SqlLibrary.getInstance().getFileLibraryName(CGLQC00F)
				+ "(ANNO, STATO, ERRORI) VALUES(?, ?, ?)";

		// Parameter index, pre-incremented so the placeholders are bound as 1, 2, 3 in query
		// order.
		int k = 0;
		try (PreparedStatement p = StatementFactory.newPreparedStatement(query)) {
			p.setBigDecimal(++k, yearDB);
			p.setString(++k, VatDepositStatusTypeEnum.A.getValue());
			p.setString(++k, VatDepositErrorMsgEnum.PROCEDURE_ERROR.getValue() + ";");
			p.executeUpdate();
		} catch (SQLException e) {
			// Wrapping keeps only the message text, adding the file and year.
			throw new SQLException("Errore in inserimento record file acconto IVA " + CGLQC00F + ", per anno: " + yearDB + ", " + e.getMessage());
		}
	}


	/**
	 * Calcolo acconto con metodo storico.
	 */
	private InformationToCalculateTheVatDeposit calculateVatDepositWithHistoricalMethod() throws SQLException {

		// Stays null when no usable December row exists; the final update then writes zeros for
		// base and deposit.
		InformationToCalculateTheVatDeposit infoObject = null;

		// Takes the latest extraction (highest PROGESTR) of month 12 of the previous year, e.g.
		// year 2024 reads ANNO 2023, MESE 12.
		String query = "SELECT * FROM " + SqlLibrary.getInstance().getFileLibraryName(CGLQT00F)
				+ " WHERE ANNO = ? AND MESE = ?"
				+ " ORDER BY PROGESTR DESC"
				+ " FETCH FIRST 1 ROWS ONLY";

		int k = 0;
		try (PreparedStatement p = StatementFactory.newReadOnlyPreparedStatement(query)) {
			p.setBigDecimal(++k, yearDB.subtract(BigDecimal.ONE));
			p.setBigDecimal(++k, new BigDecimal(12));
			try (ResultSet rs = p.executeQuery()) {

				if (rs.next()) {

					if (rs.getString("STATO").trim().equals(ItExtractStatusType.C.getValue().trim())
							|| rs.getString("STATO").trim().equals(ItExtractStatusType.I.getValue().trim())) {

						BigDecimal baseOfCalculation = BigDecimal.ZERO;
						// The base is used only when VP14IVVERN is zero or negative; otherwise it
						// stays zero and the deposit comes out as 0.00.
						if (rs.getBigDecimal("VP14IVVERN").compareTo(BigDecimal.ZERO) <= 0) {
							baseOfCalculation = rs.getBigDecimal("VP14IVVERP").add(rs.getBigDecimal("VP13ACCDOV"));
						}

						// 88% of the base rounded half-up to cents, e.g. base 1000.00 gives
						// 88000.00 / 100 = 880.00.
						BigDecimal vatDeposit = baseOfCalculation.multiply(new BigDecimal(88)).divide(new BigDecimal(100)).setScale(2, RoundingMode.HALF_UP);

						infoObject = new InformationToCalculateTheVatDeposit(baseOfCalculation, vatDeposit);
					} else
						log.debug("Liquidazione di dicembre, dell'anno " + yearDB.subtract(BigDecimal.ONE) + " non presenta stato validata o inviata.");

				} else {
					log.debug("Liquidazione di dicembre, validata o inviata dell'anno " + yearDB.subtract(BigDecimal.ONE) + " non trovata.");
				}
			}
		} catch (SQLException e) {
			throw new SQLException("Errore in calcolo acconto IVA con metodo storico, per anno: " + yearDB + ", " + e.getMessage());
		}

		return infoObject;
	}


	/**
	 * Aggiornamento record file acconto IVA CGLQC00F.
	 */
	private void writeInfoVatDeposit(InformationToCalculateTheVatDeposit infoObject,
			BigDecimal progIDVatDeclPrevMethod, BigDecimal progIDVatDeclActualMethod, String concatenateCodesError) throws SQLException {

		// Matches on ANNO alone, so it rewrites every row of that year, including the one inserted
		// at the start.
		String query = "UPDATE " + SqlLibrary.getInstance().getFileLibraryName(CGLQC00F)
				+ " SET STATO = ?, ERRORI = ?, BSMTSTOR = ?, ACCMTSTOR = ?, PROGMTPREV = ?, PROGMTEFF = ?"
				+ " WHERE ANNO = ?";

		int k = 0;
		try (PreparedStatement p = StatementFactory.newPreparedStatement(query)) {
			// Status B overwrites the initial A, marking the procedure as completed.
			p.setString(++k, VatDepositStatusTypeEnum.B.getValue());
			p.setString(++k, concatenateCodesError.isEmpty() ? "" : concatenateCodesError.trim());
			// A missing historical result is stored as zero rather than null.
			p.setBigDecimal(++k, infoObject != null ? infoObject.getBaseOfCalculation() : BigDecimal.ZERO);
			p.setBigDecimal(++k, infoObject != null ? infoObject.getVatDeposit() : BigDecimal.ZERO);
			p.setBigDecimal(++k, progIDVatDeclPrevMethod);
			p.setBigDecimal(++k, progIDVatDeclActualMethod);
			p.setBigDecimal(++k, yearDB);
			p.executeUpdate();
			log.debug("Aggiornamento record nel file acconto IVA " + CGLQC00F + ", anno " + yearDB + ", avvenuto con successo.");
		} catch (SQLException e) {
			throw new SQLException("Errore in aggiornamento record file acconto IVA " + CGLQC00F + ", per anno: " + yearDB + ", " + e.getMessage());
		}
	}


	/**
	 * Controllo se esistono già dichiarazioni IVA per il 12-esimo mese o per il 4-5-esimo trimestre, dell'anno in esame.
	 */
	private boolean checkIfVatDeclarationAlreadyPresent() {

		// Counts this year's rows for month 12 or any quarter from 4 upward; any non-zero count
		// means present.
		String query = "SELECT COUNT(*) AS CONTEGGIO FROM " + SqlLibrary.getInstance().getFileLibraryName(CGLQT00F)
				+ " WHERE ANNO = ? AND (MESE = ? OR TRIMESTRE >= ?)";

		int k = 0;
		boolean isPresent = false;
		try (PreparedStatement p = StatementFactory.newReadOnlyPreparedStatement(query)) {
			p.setBigDecimal(++k, yearDB);
			p.setBigDecimal(++k, new BigDecimal(12));
			p.setBigDecimal(++k, new BigDecimal(4));
			try (ResultSet rs = p.executeQuery()) {
				if (rs.next()) {
					isPresent = rs.getInt("CONTEGGIO") != 0;
				}
			}
		} catch (SQLException e) {
			// The error is only logged, so a failed query makes the method return false.
			log.error("Errore in verifica presenza dichiarazione IVA di dicembre o del quarto/quinto trimestre per anno " + yearDB + ", " + e.getMessage(), e);
		}

		return isPresent;
	}


	/**
	 * Chiamata all'estrattore della liquidazione IVA IT.
	 * 
	 * @throws Exception
	 *             errore lanciato al chiamante in caso di fallimento estrazione.
	 */
	private void callExtractVatDeclaration(Boolean isForecastingMethod, Boolean isQuarter) throws Exception {

		// Dates are built as yyyyMMdd by appending to the year, e.g. 2024 + "1001" gives
		// "20241001".
		String fromDate = "";
		String toDate = "";
		BigDecimal monthOrQuarter = BigDecimal.ZERO;

		// Quarterly periodicity passes the fictitious code as the quarter and zero as the month;
		// monthly does the reverse.
		if (isQuarter) {

			try {

				if (isForecastingMethod) {
					fromDate = yearDB + "1001"; // 1 ottobre.
					toDate = yearDB + "1231"; // 31 dicembre.
					// 98 marks the forecast run over the whole period up to 31 December; 99 below
					// marks the actual run up to 20 December.
					monthOrQuarter = new BigDecimal(98); // trimestre fittizio di dicembre previsionale.
				} else {
					fromDate = yearDB + "1001"; // 1 ottobre.
					toDate = yearDB + "1220"; // 20 dicembre.
					monthOrQuarter = new BigDecimal(99); // trimestre fittizio di dicembre effettivo.
				}

				log.debug("Inizio estrazione quarto trimestre, trimestre " + monthOrQuarter);
				ITVatDeclarationDataExtractor.extract(true, fromDate, toDate, yearDB/* anno dichiarazione */, BigDecimal.ZERO, monthOrQuarter/* trimestre fittizio di dicembre */, isQuarter,
						BigDecimal.ONE);
				log.debug("Fine estrazione quarto trimestre, trimestre " + monthOrQuarter);

			} catch (Exception e) {
				// Rethrown with the period code so the log in run shows which extraction failed.
				throw new Exception("Estrazione quarto trimestre, trimestre " + monthOrQuarter + ": " + e.getMessage());
			}

		} else {

			try {

				if (isForecastingMethod) {
					fromDate = yearDB + "1201"; // 1 dicembre.
					toDate = yearDB + "1231"; // 31 dicembre.
					monthOrQuarter = new BigDecimal(98); // mese fittizio di dicembre previsionale.
				} else {
					fromDate = yearDB + "1201"; // 1 dicembre.
					toDate = yearDB + "1220"; // 20 dicembre.
					monthOrQuarter = new BigDecimal(99); // mese fittizio di dicembre effettivo.
				}

				log.debug("Inizio estrazione dicembre, mese " + monthOrQuarter);
				ITVatDeclarationDataExtractor.extract(true, fromDate, toDate, yearDB/* anno dichiarazione */, monthOrQuarter/* mese */, BigDecimal.ZERO, isQuarter, BigDecimal.ONE);
				log.debug("Fine estrazione dicembre, mese " + monthOrQuarter);

			} catch (Exception e) {
				throw new Exception("Estrazione dicembre, mese " + monthOrQuarter + ": " + e.getMessage());
			}

		}
	}


}
