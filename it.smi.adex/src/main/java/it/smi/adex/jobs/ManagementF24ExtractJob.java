/*
 * Builds one F24 payment delegation extraction for a chosen payment date by writing linked rows
 * through the ManagementF24Record entities: a header A, a general-data M, an accounting V and zero
 * or more V1 revenue rows. The constructor stores the user's choices and runs the whole job at
 * once behind a progress dialog. A and M are first saved with only their key fields, then filled
 * from the first ABFIS00F row and an SMTAB00F row. V copies its keys from M, and V1 rows come from
 * withholdings, periodic VAT settlement and VAT deposit, each only when its check flag is set. A
 * and M are saved again at the end, so values set during the V1 step reach A.
 */
package it.smi.adex.jobs;

import it.smi.adex.Messages;
import it.smi.adex.entity.ManagementF24RecordA;
import it.smi.adex.entity.ManagementF24RecordM;
import it.smi.adex.entity.ManagementF24RecordV;
import it.smi.adex.entity.ManagementF24RecordV1;
import it.smi.adex.enums.ItPeriodQuarterType;
import it.smi.adex.installation.galileoversions.AbstractInstaller;
import it.smi.adex.utils.UIUtils;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.adex.utils.itVatDeclaration.ITVatDeclarationUtils;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.Map;
import java.util.Optional;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.nebula.jface.gridviewer.GridTableViewer;
import org.eclipse.swt.widgets.Combo;

public class ManagementF24ExtractJob {

	private final Logger log = Logger.getLogger(ManagementF24ExtractJob.class);

	/**
	 * Table names and literal values written into the records; the strings starting with 60 are
	 * passed to setTaxCode, either whole or as prefixes joined to a month or quarter.
	 */
	private final String ABFIS = "ABFIS00F";
	private final String SMTAB = "SMTAB00F";
	private final String F24A0 = "F24A0";
	private final String _001 = "001";
	private final String _00000001 = "00000001";
	private final String E = "E";
	private final String EURO = "EURO";
	private final String A = "A";
	private final String _6013 = "6013";
	private final String _6035 = "6035";
	private final String _603 = "603";
	private final String _600 = "600";
	private final String _60 = "60";

	/**
	 * The viewer is used only for its shell, which parents the progress dialog and every message
	 * dialog.
	 */
	private GridTableViewer viewer;
	private boolean isQuarter;
	private Date paymentDate;
	private boolean vatDepositExtractCheck;
	/**
	 * The year and month choices arrive as Object and are turned into numbers through toString or
	 * String.valueOf; text that is not numeric makes new BigDecimal throw, and run's catch then
	 * ends the job.
	 */
	private Object vatDepositYear;
	private boolean vatDeclarationExtractCheck;
	private Object vatDeclarationYear;
	/**
	 * The Combo itself is kept; its text is read only when the quarterly VAT settlement is
	 * extracted.
	 */
	private Combo vatDeclarationQuarter;
	private Object vatDeclarationMonth;
	private boolean withholdingsExtractCheck;
	private Object withholdingsYear;
	private Object withholdingsMonth;

	/**
	 * Costruttore
	 */
	public ManagementF24ExtractJob(GridTableViewer viewer, boolean isQuarter, Date paymentDate,
			boolean vatDepositExtractCheck, Object vatDepositYear, boolean vatDeclarationExtractCheck,
			Object vatDeclarationYear, Combo vatDeclarationQuarter, Object vatDeclarationMonth,
			boolean withholdingsExtractCheck, Object withholdingsYear, Object withholdingsMonth) {
		this.viewer = viewer;
		this.isQuarter = isQuarter;
		this.paymentDate = paymentDate;
		this.vatDepositExtractCheck = vatDepositExtractCheck;
		this.vatDepositYear = vatDepositYear;
		this.vatDeclarationExtractCheck = vatDeclarationExtractCheck;
		this.vatDeclarationYear = vatDeclarationYear;
		this.vatDeclarationQuarter = vatDeclarationQuarter;
		this.vatDeclarationMonth = vatDeclarationMonth;
		this.withholdingsExtractCheck = withholdingsExtractCheck;
		this.withholdingsYear = withholdingsYear;
		this.withholdingsMonth = withholdingsMonth;

		// The extraction runs synchronously here, so constructing the object performs it; the
		// IStatus returned by run is not kept.
		run();
	}

	/**
	 * Metodo di inizio elaborazione del job
	 */
	private IStatus run() {
		log.debug(
				"Inizio procedura di estrazione delega per F24 con data di versamento " + UIUtils.toItaDateTime(paymentDate));

		// The monitor is taken before the dialog opens and serves only as a cancel flag; no
		// progress is reported on it.
		ProgressMonitorDialog progressMonitor = new ProgressMonitorDialog(viewer.getControl().getShell());
		IProgressMonitor monitor = progressMonitor.getProgressMonitor();
		progressMonitor.open();

		try {
			ManagementF24RecordA rA = new ManagementF24RecordA();
			ManagementF24RecordM rM = new ManagementF24RecordM();
			ManagementF24RecordV rV = new ManagementF24RecordV();

			// The order matters: M needs A's ID, V needs M's taxpayer data filled by the ABFIS
			// read, V1 rows need V's ID, and the final saves must follow the V1 step because it
			// sets year, month and quarter fields on A.
			insertRecordOnAllFiles(rA, rM);
			setInfoReadFromAbfisAndSmtab(rA, rM);
			setObjectRecordVForInsert(rM, rV);
			setObjectRecordV1ForInsert(rA, rV);
			updateRecordOnAllFiles(rA, rM);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			// Any failure in any step lands here. The cancel flag doubles as the error marker, so
			// the error is shown once the progress dialog is closed, and run returns CANCEL_STATUS
			// instead of OK_STATUS. The records written so far stay, with A in anomaly.
			monitor.setCanceled(true);
		} finally {
			progressMonitor.close();
			log.debug("Fine procedura di estrazione delega per F24 con data di versamento "
					+ UIUtils.toItaDateTime(paymentDate));
		}

		if (monitor.isCanceled()) {
			MessageDialog.openError(viewer.getGrid().getShell(), viewer.getGrid().getShell().getText(),
					Messages.msgerroreestrazione);
			return Status.CANCEL_STATUS;
		} else {
			return Status.OK_STATUS;
		}
	}

	/**
	 * Inserico il primo record su tutti i file previsti (A,M)
	 */
	private void insertRecordOnAllFiles(ManagementF24RecordA rA, ManagementF24RecordM rM) throws Exception {
		// A must be saved first, because insertRecordM copies A's progressive ID into M.
		insertRecordA(rA, rM);
		insertRecordM(rA, rM);
	}

	/**
	 * Inserisco il record di testata, contenente il primo campo anomalo
	 */
	private void insertRecordA(ManagementF24RecordA rA, ManagementF24RecordM rM) throws Exception {
		// The guard makes a repeated call do nothing, since isNew is cleared right after the save.
		if (rA.isNew()) {
			// The new ID is one above what getMaxProgressiveID returns; for example 41 gives 42.
			BigDecimal progressiveID = rA.getMaxProgressiveID();
			rA.setProgressiveID(progressiveID.add(BigDecimal.ONE));
			log.debug("Progressivo ID " + rA.getProgressiveID() + " da scrivere a DB nel file " + rA.getFileLibrary());

			// The extraction counter restarts for each payment date: with none yet, the max is 0
			// and this run gets 1; with runs 1 and 2 already there, it gets 3. M for this run is
			// not saved yet, so the join cannot count the new A row.
			BigDecimal progExtractionForPaymentDate = getMaxProgExtractionForPaymentDate(rA, rM);
			rA.setProgExtraction(progExtractionForPaymentDate.add(BigDecimal.ONE));
			log.debug("Progressivo estrazione " + rA.getProgExtraction() + " da scrivere a DB nel file "
					+ rA.getFileLibrary());

			log.debug("Inserimento record in anomalia con solo i campi principali nel file " + rA.getFileLibrary());
			rA.save();
			rA.setNew(false);
		}
	}

	/**
	 * Inserisco il record di testata dati generali, contenente il primo campo
	 * anomalo
	 */
	private void insertRecordM(ManagementF24RecordA rA, ManagementF24RecordM rM) throws Exception {
		if (rM.isNew()) {
			// M takes A's ID, the value the PROGID = PROGTST join in
			// getMaxProgExtractionForPaymentDate uses to pair the two files.
			rM.setProgressiveID(rA.getProgressiveID());
			// The date is stored in the same numeric form that getMaxProgExtractionForPaymentDate
			// binds as its filter, so both must keep using fromNotNullDateToBigDecimal.
			rM.setPaymentDate(UIUtils.fromNotNullDateToBigDecimal(paymentDate));

			log.debug("Inserimento record con solo i campi principali nel file " + rM.getFileLibrary());

			rM.save();
			rM.setNew(false);
		}
	}

	/**
	 * Inserisco il record relativo ai dati contabili con i primi campi anomali
	 */
	private void insertRecordV(ManagementF24RecordM rM, ManagementF24RecordV rV) throws Exception {
		if (rV.isNew()) {
			rV.setProgressiveID(rM.getProgressiveID());
			rV.setPaymentDate(rM.getPaymentDate());

			log.debug("Inserimento record nel file " + rV.getFileLibrary());

			rV.save();
			rV.setNew(false);
		}
	}

	/**
	 * Inserisco il record relativo ai dati contabili sezione erario con i primi campi anomali
	 */
	private void insertRecordV1(ManagementF24RecordV rV, ManagementF24RecordV1 rV1) throws Exception {
		if (rV1.isNew()) {
			// Every V1 row points at the V record's ID, and setKeysToDB receives that same value.
			rV1.setProgressiveHeader(rV.getProgressiveID());
			rV1.setKeysToDB(rV1.getProgressiveHeader());

			log.debug("Inserimento record nel file " + rV1.getFileLibrary());

			rV1.save();
			rV1.setNew(false);
		}
	}

	/**
	 * Recupero informazioni da ABFIS00F e SMTAB00F necessarie al
	 * completamento del record A ed M
	 */
	private void setInfoReadFromAbfisAndSmtab(ManagementF24RecordA rA, ManagementF24RecordM rM) throws Exception {
		log.debug("Reperimento informazioni da scrivere a DB dai file " + ABFIS + " e " + SMTAB);

		// Only the first ABFIS00F row is read, with no ORDER BY. SQL SUBSTR is 1-based, so DAY is
		// characters 59-60 of XDATTB and MONTH is 61-62.
		String selectInfoABFIS = "SELECT * FROM " + SqlLibrary.getInstance().getFileLibraryName(ABFIS)
				+ " FETCH FIRST 1 ROWS ONLY";
		String selectInfoSMTAB = "SELECT SUBSTR(XDATTB, 59, 2) AS DAY, SUBSTR(XDATTB, 61, 2) AS MONTH FROM "
				+ SqlLibrary.getInstance().getFileLibraryName(SMTAB) + " WHERE XTIPTB = '01DD' AND XCODTB = 'D'";

		try (PreparedStatement psABFIS = StatementFactory.newReadOnlyPreparedStatement(selectInfoABFIS);
				PreparedStatement psSMTAB = StatementFactory.newReadOnlyPreparedStatement(selectInfoSMTAB);
				ResultSet rsABFIS = psABFIS.executeQuery();
				ResultSet rsSMTAB = psSMTAB.executeQuery();) {

			// If either query returns no row, nothing is set and no error is raised; A and M are
			// later saved again with only their main fields.
			if (rsABFIS.next() && rsSMTAB.next()) {
				log.debug(
						"Valorizzazione oggetto con i campi che andranno scritti a DB per record file " + rA.getFileLibrary());
				setObjectRecordAForUpdate(rsABFIS, rA);

				log.debug(
						"Valorizzazione oggetto con i campi che andranno scritti a DB per record file " + rM.getFileLibrary());
				setObjectRecordMForUpdate(rsABFIS, rsSMTAB, rM);
			}
		} catch (Exception e) {
			// Any failure here, including a NullPointerException from trim or equals on a null
			// column, becomes a plain Exception that carries only the message, not the cause.
			throw new Exception(
					"Errore in reperimento informazioni o in valorizzazioni oggetti per DB che rappresentano record A di testata ed M dati anagrafici,  causato da "
							+ e.getMessage());
		}
	}

	/**
	 * recupero massimo progressivo estrazione per data pagamento
	 */
	private BigDecimal getMaxProgExtractionForPaymentDate(ManagementF24RecordA rA, ManagementF24RecordM rM)
			throws SQLException {
		BigDecimal maxProgExtraction = BigDecimal.ZERO;
		// The WHERE clause keeps one date, so the GROUP BY gives at most one row; with no row the
		// method returns zero.
		String sMaxProgExtractionForPaymentDate = "SELECT DATAVERS, MAX(PROGESTR) AS MAXPROGESTR FROM "
				+ rA.getFileLibrary() + " INNER JOIN " + rM.getFileLibrary() + " ON PROGID = PROGTST"
				+ " WHERE DATAVERS = ?" + " GROUP BY DATAVERS";

		try (PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(sMaxProgExtractionForPaymentDate);) {
			int i = 0;
			ps.setBigDecimal(++i, UIUtils.fromNotNullDateToBigDecimal(paymentDate));
			try (ResultSet rs = ps.executeQuery();) {
				if (rs.next()) {
					// MAX can come back as SQL NULL, which the Optional turns into zero.
					maxProgExtraction = Optional.ofNullable(rs.getBigDecimal("MAXPROGESTR")).orElse(BigDecimal.ZERO);
				}
			}
		} catch (SQLException e) {
			throw new SQLException("Errore in recupero massimo progressivo estrazione dal file " + rA.getFileLibrary()
					+ ", causato da " + e.getMessage());
		}
		return maxProgExtraction;
	}

	/**
	 * Setto i campi A che prima erano rimasti vuoti
	 */
	private void setObjectRecordAForUpdate(ResultSet rsABFIS, ManagementF24RecordA rA) throws Exception {
		rA.setSupplyCode(F24A0);

		rA.setProgressiveTelematicSend(_001);
		rA.setTotalNumberOfTelematicSend(_001);

		// PEFIFI equal to "S" selects the physical-person fields; any other value, including
		// lowercase "s", takes the other branch, and a null column throws.
		if (rsABFIS.getString("PEFIFI").equals("S")) {
			rA.setSupplierType("04");

			rA.setSupplierSurnamePhysicalPerson(rsABFIS.getString("COGNFI").trim());
			rA.setSupplierNamePhysicalPerson(rsABFIS.getString("NOMEFI").trim());
			rA.setSupplierGenderPhysicalPerson(rsABFIS.getString("SESSFI").trim());
			rA.setSupplierDateOfBirthPhysicalPerson(rsABFIS.getBigDecimal("DTNAFI"));
			rA.setSupplierBirthPlacePhysicalPerson(rsABFIS.getString("COMNFI").trim());
			rA.setSupplierProvinceOfBirthPhysicalPerson(rsABFIS.getString("PRONFI").trim());
			rA.setSupplierMunicipalityOfResidencePhysicalPerson(rsABFIS.getString("COMRFI").trim());
			rA.setSupplierProvinceOfResidencePhysicalPerson(rsABFIS.getString("PRORFI").trim());
			rA.setSupplierResidenceAdressPhysicalPerson(rsABFIS.getString("INDRFI").trim());
			rA.setSupplierResidenceCapPhysicalPerson(rsABFIS.getBigDecimal("CAPRFI"));
		} else {
			rA.setSupplierType("14");

			rA.setSupplierDenominationNotPhysicalPerson(rsABFIS.getString("DENOFI").trim());
			rA.setSupplierMunicipalityRegisteredOfficeNotPhysicalPerson(rsABFIS.getString("COMLFI").trim());
			rA.setSupplierProvinceRegisteredOfficeNotPhysicalPerson(rsABFIS.getString("PROLFI").trim());
			rA.setSupplierAdressRegisteredOfficeNotPhysicalPerson(rsABFIS.getString("INDLFI").trim());
			rA.setSupplierCapRegisteredOfficeNotPhysicalPerson(rsABFIS.getBigDecimal("CAPLFI"));
			rA.setSupplierMunicipalityTaxDomicileNotPhysicalPerson(rsABFIS.getString("COMFFI").trim());
			rA.setSupplierProvinceTaxDomicileNotPhysicalPerson(rsABFIS.getString("PROFFI").trim());
			rA.setSupplierAdressTaxDomicileNotPhysicalPerson(rsABFIS.getString("INDFFI").trim());
			rA.setSupplierCapTaxDomicileNotPhysicalPerson(rsABFIS.getBigDecimal("CAPFFI"));
		}

		// compareTo ignores scale, so 3.00 counts as 3. With CDCRFI 3 and DTAFFI nonzero, CDFRFI
		// is used; with CDCRFI 3 and DTAFFI zero, or any other CDCRFI, CDFIFI is used. A null in
		// either column throws.
		if (rsABFIS.getBigDecimal("CDCRFI").compareTo(new BigDecimal("3")) == 0
				&& rsABFIS.getBigDecimal("DTAFFI").compareTo(BigDecimal.ZERO) != 0) {
			rA.setSupplierFiscalCode(rsABFIS.getString("CDFRFI").trim());
		} else {
			rA.setSupplierFiscalCode(rsABFIS.getString("CDFIFI").trim());
		}
	}

	/**
	 * Setto i campi M che prima erano rimasti vuoti
	 */
	private void setObjectRecordMForUpdate(ResultSet rsABFIS, ResultSet rsSMTAB, ManagementF24RecordM rM)
			throws Exception {
		// The taxpayer code always comes from CDFIFI, unlike A's supplier code;
		// setObjectRecordVForInsert later copies it into V.
		rM.setTaxpayerTaxCode(rsABFIS.getString("CDFIFI").trim());
		rM.setModuleProgressive(_00000001);
		rM.setCurrency(E);

		// The fiscal year is set to 1 when either day or month is not "01". If both are "01",
		// the field is left as it was.
		if (!rsSMTAB.getString("DAY").trim().equals("01") || !rsSMTAB.getString("MONTH").trim().equals("01")) {
			rM.setFiscalYear(BigDecimal.ONE);
		}

		// The settings flag becomes 1 or 0, and the signatory fields below are filled only when it
		// is 1.
		rM.setFlagSignatory(
				SettingsUtils.getInstance().isFlagCheckSignatoryF24() == true ? BigDecimal.ONE : BigDecimal.ZERO);
		if (rM.getFlagSignatory().compareTo(BigDecimal.ONE) == 0) {
			rM.setTaxCodeSignatory(rsABFIS.getString("CDFRFI").trim());
			rM.setTypeSignatory(rsABFIS.getBigDecimal("CDCRFI"));
			rM.setSurnameSignatory(rsABFIS.getString("COGRFI").trim());
			rM.setNameSignatory(rsABFIS.getString("NOMRFI").trim());
			rM.setGenderSignatory(rsABFIS.getString("SESRFI").trim());
			rM.setBirthDateSignatory(rsABFIS.getBigDecimal("DTNRFI"));
			rM.setBirthPlaceSignatory(rsABFIS.getString("CONRFI").trim());
			rM.setProvinceOfBirthSignatory(rsABFIS.getString("PRNRFI").trim());
			rM.setMunicipalityOfResidenceSignatory(rsABFIS.getString("CORRFI").trim());
			rM.setProvinceOfResidenceSignatory(rsABFIS.getString("PRRRFI").trim());
			rM.setResidenceCapSignatory(rsABFIS.getBigDecimal("CARRFI"));
			rM.setResidenceAdressSignatory(rsABFIS.getString("INRRFI").trim());
		}

		if (rsABFIS.getString("PEFIFI").equals("S")) {
			rM.setSurnameTaxPayerPhysicalPerson(rsABFIS.getString("COGNFI").trim());
			rM.setNameTaxPayerPhysicalPerson(rsABFIS.getString("NOMEFI").trim());
			rM.setBirthDateTaxPayerPhysicalPerson(rsABFIS.getBigDecimal("DTNAFI"));
			rM.setGenderTaxPayerPhysicalPerson(rsABFIS.getString("SESSFI").trim());
			rM.setBirthPlaceTaxPayerPhysicalPerson(rsABFIS.getString("COMNFI").trim());
			rM.setProvinceOfBirthTaxPayerPhysicalPerson(rsABFIS.getString("PRONFI").trim());
		} else {
			rM.setDenominationTaxPayerNotPhysicalPerson(rsABFIS.getString("DENOFI").trim());
		}

		rM.setCurrencySummary(EURO);
	}

	/**
	 * Setto il record contabile del modello E24 prendendo le informazioni
	 * dall'anagrafica
	 */
	private void setObjectRecordVForInsert(ManagementF24RecordM rM, ManagementF24RecordV rV) throws Exception {
		// V inherits ID, taxpayer code, module progressive and payment date from M, so it relies
		// on setInfoReadFromAbfisAndSmtab having run; if that found no rows, the taxpayer code and
		// module progressive are not set.
		rV.setProgressiveID(rM.getProgressiveID());
		rV.setTaxpayerTaxCode(rM.getTaxpayerTaxCode());
		rV.setModuleProgressive(rM.getModuleProgressive());
		rV.setModelType(A);
		rV.setPaymentDate(rM.getPaymentDate());
		insertRecordV(rM, rV);
	}

	/**
	 * Setto record V1 sezione Erario
	 */
	private void setObjectRecordV1ForInsert(ManagementF24RecordA rA, ManagementF24RecordV rV) throws Exception {
		// The V1 rows are saved in this order: withholdings, then VAT settlement, then VAT
		// deposit. Each section also records its chosen period on A, which updateRecordA writes
		// later.
		setRevenueSectionByWithholdings(rA, rV);
		setRevenueSectionByVatDeclaration(rA, rV);
		setRevenueSectionByVatDeposit(rA, rV);
	}

	/**
	 * Setto i dati di tipo ritenute per il record V1 della sezione Erario
	 */
	private void setRevenueSectionByWithholdings(ManagementF24RecordA rA, ManagementF24RecordV rV) throws Exception {
		if (withholdingsExtractCheck) {
			log.debug("Recupero ritenute per anno: " + withholdingsYear + ", mese: " + withholdingsMonth);

			int row = 0;
			String selectCGMOR;
			// Versions V50, V60 and V18 read the columns without the OR suffix, and all others
			// read the suffixed ones. Both queries use the same aliases, so the loop below reads
			// either.
			if (ITVatDeclarationUtils.getGalileoVersion().equals(AbstractInstaller.SmiVersion.V50)
					|| ITVatDeclarationUtils.getGalileoVersion().equals(AbstractInstaller.SmiVersion.V60)
					|| ITVatDeclarationUtils.getGalileoVersion().equals(AbstractInstaller.SmiVersion.V18)) {
				selectCGMOR = "SELECT CDVER CDVE, DAVER DAVE, NUVER NUVE, INT(DAPAG/100) DAPG, SUM(IMPRA) IMPO FROM "
						+ SqlLibrary.getInstance().getFileLibraryName("CGMOR00F")
						+ " WHERE DAPAG BETWEEN ? AND ? AND DAVER <> 0 AND IMPRA <> 0"
						+ " GROUP BY DAVER, CDVER, NUVER, INT(DAPAG/100)" + " ORDER BY DAVE, CDVE, NUVE, DAPG";
			} else {
				selectCGMOR = "SELECT CDVEOR CDVE, DAVEOR DAVE, NUVEOR NUVE, INT(DAPGOR/100) DAPG, SUM(IMRAOR) IMPO FROM "
						+ SqlLibrary.getInstance().getFileLibraryName("CGMOR00F")
						+ " WHERE DAPGOR BETWEEN ? AND ? AND DAVEOR <> 0 AND IMRAOR <> 0"
						+ " GROUP BY DAVEOR, CDVEOR, NUVEOR, INT(DAPGOR/100)" + " ORDER BY DAVE, CDVE, NUVE, DAPG";
			}

			try (PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(selectCGMOR);) {
				int i = 0;
				String year = String.valueOf(withholdingsYear);
				String month = String.valueOf(withholdingsMonth);
				// The month is padded to two digits: "3" becomes "03", while "12" stays as it is.
				month = month.length() == 1 ? "0" + month : month;

				// With year Y and month "03", the bounds are Y0301 and Y0331. Day 31 is used for
				// every month; the comparison is numeric, so shorter months are still fully
				// covered.
				BigDecimal startDate = new BigDecimal(year.concat(month).concat("01"));
				BigDecimal endDate = new BigDecimal(year.concat(month).concat("31"));

				ps.setBigDecimal(++i, startDate);
				ps.setBigDecimal(++i, endDate);

				try (ResultSet rs = ps.executeQuery();) {
					// Each grouped row (tax code, date, number, payment month) becomes its own V1
					// row, and DAPG is the payment date with its two day digits removed by integer
					// division. Rows with a zero date or zero amount are left out by the WHERE
					// clause.
					while (rs.next()) {
						row++;
						ManagementF24RecordV1 rV1 = new ManagementF24RecordV1();
						rV1.setTaxCode(rs.getString("CDVE").trim());
						rV1.setInstallmentRegionProvince(month);
						rV1.setReferenceYear(new BigDecimal(year));
						rV1.setDebitAmount(rs.getBigDecimal("IMPO"));

						insertRecordV1(rV, rV1);
					}

					// An empty result is not an error: only an information dialog is shown, and A
					// still receives the year and month.
					if (row == 0) {
						MessageDialog.openInformation(viewer.getGrid().getShell(), viewer.getGrid().getShell().getText(),
								Messages.nonsonopresentiritenuteperannoemese);
					}

					rA.setWithholdingsYear(new BigDecimal(year));
					rA.setWithholdingsMonth(new BigDecimal(month));
				}
			} catch (SQLException e) {
				// Only SQLException is wrapped here; a NumberFormatException from the date text
				// reaches run unwrapped.
				throw new SQLException("Errore in reperimento dati ritenute, causato da " + e.getMessage());
			}
		}
	}

	/**
	 * Setto i dati di tipo liquidazione IVA periodica per il record V1 della
	 * sezione Erario
	 */
	private void setRevenueSectionByVatDeclaration(ManagementF24RecordA rA, ManagementF24RecordV rV) throws Exception {
		if (vatDeclarationExtractCheck) {
			BigDecimal year = new BigDecimal(vatDeclarationYear.toString());
			BigDecimal quarter;
			BigDecimal month;

			if (isQuarter) {
				// The quarter comes from the combo text through ItPeriodQuarterType. The lookup
				// takes both values, so the one not in use is passed as zero.
				quarter = new BigDecimal(ItPeriodQuarterType.fromName(vatDeclarationQuarter.getText()).getValue());
				month = BigDecimal.ZERO;

				log.debug("Recupero liquidazione periodica IVA validata per anno: " + vatDeclarationYear + ", trimestre: "
						+ ItPeriodQuarterType.fromName(vatDeclarationQuarter.getText()).getValue());
			} else {
				quarter = BigDecimal.ZERO;
				month = new BigDecimal(vatDeclarationMonth.toString());

				log.debug("Recupero liquidazione periodica IVA validata per anno: " + vatDeclarationYear + ", mese: "
						+ vatDeclarationMonth.toString());
			}

			BigDecimal vp14DebitAmount = ITVatDeclarationUtils
					.getInfoVatDeclValidatedByYearAndQuarterMonth(year, month, quarter);

			// Per the message shown, -1 means the settlement is not validated or not present. A
			// zero amount writes no row and shows no dialog.
			if (vp14DebitAmount.compareTo(new BigDecimal(-1)) != 0) {
				if (vp14DebitAmount.compareTo(BigDecimal.ZERO) != 0) {
					ManagementF24RecordV1 rV1 = new ManagementF24RecordV1();
					// Tax code examples: quarter 2 gives "6032", month 5 gives "600" + "5" =
					// "6005", and month 11 gives "60" + "11" = "6011". BigDecimal("05") prints as
					// "5", so a padded month still takes the one-digit branch.
					rV1.setTaxCode(isQuarter ? _603.concat(quarter.toString())
							: String.valueOf(month).length() == 1 ? _600.concat(month.toString())
									: _60.concat(month.toString()));
					rV1.setReferenceYear(year);
					rV1.setDebitAmount(vp14DebitAmount);

					insertRecordV1(rV, rV1);
				}
			} else {
				MessageDialog.openInformation(viewer.getGrid().getShell(), viewer.getGrid().getShell().getText(),
						Messages.liquidazioneperiodicaivaperannoemesetrimestresceltinonvalidataononpresente);
			}

			// The chosen period is stored on A whatever the outcome above, so it is also saved
			// when no V1 row was written.
			rA.setVatDeclarationYear(year);
			if (isQuarter) {
				rA.setVatDeclarationQuarter(quarter);
			} else {
				rA.setVatDeclarationMonth(month);
			}
		}
	}

	/**
	 * Setto i dati di tipo acconto IVA per il record V1 della sezione Erario
	 */
	private void setRevenueSectionByVatDeposit(ManagementF24RecordA rA, ManagementF24RecordV rV) throws Exception {
		if (vatDepositExtractCheck) {
			log.debug("Recupero acconto IVA confermato per anno: " + vatDepositYear);

			BigDecimal year = new BigDecimal(vatDepositYear.toString());
			Map<BigDecimal, BigDecimal> mapVatDepositConfirmedByYear = ITVatDeclarationUtils
					.getInfoVatDepositConfirmedByYear(year);

			// An empty map means no confirmed deposit: a dialog is shown, no V1 row is written,
			// and A still gets the year.
			if (!mapVatDepositConfirmedByYear.isEmpty()) {
				ManagementF24RecordV1 rV1 = new ManagementF24RecordV1();
				// "6035" is used when extracting by quarter and "6013" when extracting by month.
				rV1.setTaxCode(isQuarter ? _6035 : _6013);
				rV1.setReferenceYear(year);

				// Only one value is used, the first in the returned map's iteration order; since
				// the map is non-empty here, the ZERO fallback is not reached.
				Optional<BigDecimal> vatDepositAmount = mapVatDepositConfirmedByYear.values().stream().findFirst();
				rV1.setDebitAmount(vatDepositAmount.isPresent() ? vatDepositAmount.get() : BigDecimal.ZERO);

				insertRecordV1(rV, rV1);
			} else {
				MessageDialog.openInformation(viewer.getGrid().getShell(), viewer.getGrid().getShell().getText(),
						Messages.accontoivaperannosceltononconfermatoononpresente);
			}

			rA.setVatDepositYear(year);
		}
	}

	/**
	 * Aggiorno i campi mancanti sia in A che in M
	 */
	private void updateRecordOnAllFiles(ManagementF24RecordA rA, ManagementF24RecordM rM) throws Exception {
		// M is saved first and A last, after all the fields changed in the V1 step are set on A.
		updateRecordM(rM);
		updateRecordA(rA);
	}

	/**
	 * Aggiornamento record A
	 */
	private void updateRecordA(ManagementF24RecordA rA) throws Exception {
		// Only records saved during the insert phase have isNew cleared, so this second save
		// happens only for a header that was actually created, now carrying every field set since.
		if (rA.isNew() != true) {
			log.debug("Aggiornamento record con i restanti campi, sbiancando stato anomalia nel file "
					+ rA.getFileLibrary());

			rA.save();
		}
	}

	/**
	 * Aggiornamento record M
	 */
	private void updateRecordM(ManagementF24RecordM rM) throws Exception {
		if (rM.isNew() != true) {
			log.debug("Aggiornamento record con i restanti campi nel file " + rM.getFileLibrary());

			rM.save();
		}
	}
}
