package it.smi.adex.utils.mod347;

import it.smi.adex.enums.Mod347ErrorMsgType;
import it.smi.adex.enums.Mod347ProgressStatusEnum;
import it.smi.adex.enums.Mod347SendTypeEnum;
import it.smi.adex.enums.Mod347StatusTypeEnum;
import it.smi.adex.enums.Mod347VatCodesOperationTypeEnum;
import it.smi.adex.enums.VatRegistersTypeEnum;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.log4j.Logger;

/**
 * Estrazione dati contabili
 * di una specifica annualita'
 * relativi al modello 347
 */
public class Mod347DataExtractor {

	private static final Logger log = Logger.getLogger(Mod347DataExtractor.class);

	/* Costanti relative alle tabelle del DB utilizzate */
	private static final String CG347T0F = "CG347T0F";					// tabella con dati testata
	private static final String CG347D0F = "CG347D0F";					// tabella con dati dettaglio
	private static final String CGSCA00F = "CGSCA00F";					// tabella delle scadenze
	private static final String CG347P0F = "CG347P0F";					// tabella per conversione cod. pr. AMICO -> cod. pr. 347
	private static final String SMTAB00F = "SMTAB00F";					// tabella varia
	private static final String CGANA00F = "CGANA00F";					// anagrafica conti
	private static final String CGPCO00F = "CGPCO00F";					// piano dei conti
	private static final String CG347G0F = "CG347G0F";					// tabella gruppi intracomunitari
	private static final String CG347C0F = "CG347C0F";					// tabella codici valuta per modello 347
	private static final String CGMOV00F = "CGMOV00F";
	private static final String CGMPI00F = "CGMPI00F";
	private static final String ABFIS00F = "ABFIS00F";					// tabella con i dati della ditta
	// caratteri e costanti utilizzate
	private static final String X = "X";
	private static final String ES = "ES";
	private static final String TP_RATA_CONTANTI = "1";
	private static final String ESIGIBILITA_DIFFERITA = "E";
	private static final String A = "A";

	private static final int JANUARY = 1;
	private static final int FEBRUARY = 2;
	private static final int MARCH = 3;
	private static final int APRIL = 4;
	private static final int MAY = 5;
	private static final int JUNE = 6;
	private static final int JULY = 7;
	private static final int AUGUST = 8;
	private static final int SEPTEMBER = 9;
	private static final int OCTOBER = 10;
	private static final int NOVEMBER = 11;
	private static final int DECEMBER = 12;

	/**
	 * All of this state is static and rebuilt by each extract call, so two concurrent calls would
	 * overwrite each other's values.
	 */
	private static BigDecimal maxProgIdHeaderFile;					// record da reperire dalla tabella CG347T0F (Testata)
	private static BigDecimal maxProgIdDetailFile;					// record da reperire dalla tabella CG347D0F (Dettaglio)

	/**
	 * Must be set before prepareAllInsertDetailFile, which reads it for every movement.
	 */
	private static boolean isRecargoDvTableActive;					// se la gestione del recargo è gestita da tabella DV
	// oggetti di supporto
	private static List<Mod347MovementsInfo> movementsInfoList; 	// lista contenente l'insieme dei dati per record da inserire in dettaglio
	private static Mod347AbfisInfo abfisInfoObj;					// oggetto contenente i dati anagrafici dich.
	private static String statusDeclaration; 						// stato da scrivere in testata
	private static String errorsDeclaration; 						// errori da scrivere in testata


	/**
	 * Metodo da invocare per estrazione e conferma dati
	 * per l'anno richiesto
	 *
	 * @param sendTypeEnum
	 * @param year
	 * @throws Exception
	 */
	public static void extract(Mod347SendTypeEnum sendTypeEnum, BigDecimal year) throws Exception {

		int[] resultQueryDb = null; // risultato per lista di statements

		// The header PROGID is the stored maximum plus one.
		try {

			/*
			 * Reperimento dal DB dell'ultimo progressivo scritto in tabella
			 * per testata e aggiunta di +1
			 */
			maxProgIdHeaderFile = Mod347Utils.getMaxProgID(CG347T0F, "").add(BigDecimal.ONE);

			// Detail progressives restart at zero on every run and are incremented before each
			// insert, so the first detail gets 1. Records are tied to their header through
			// PROGTST.
			maxProgIdDetailFile = BigDecimal.ZERO;

			// inizializzazioni
			initialize();

			// inserimento record di testata per l'estrazione
			insertRecHeaderFile(sendTypeEnum, year);

			// check se la gestione del recargo è gestita da tabella DV
			isRecargoDvTableActive = Mod347Utils.isRecargoManagementActiveDV();

			// load movimenti estratti da CGMOV00F e da CGMPI00F
			retrievingMovementsCgmovAndCgmpi(year);

			// reper. dati ditta
			retrievingCompanyData();

			// Detail inserts are queued and sent in a single executeBatch. The header update and
			// the confirmation run only when every count is at least 0. A driver that returns
			// SUCCESS_NO_INFO (-2) or EXECUTE_FAILED (-3) therefore skips them without raising an
			// exception.
			try (final Statement stBatch = StatementFactory.newStatement()) {

				// prepara statement insert dettaglio
				prepareAllInsertDetailFile(stBatch, year);

				// esecuzione in batch
				resultQueryDb = stBatch.executeBatch();

			} catch (SQLException e) {
				// The cause appears only in the message text; it is not attached as the exception
				// cause.
				throw new SQLException("problema in aggiunta di almeno un comando sql alla lista di comandi, o nell'esecuzione batch di almeno un comando sql, causata da " + e);
			}

			/*
			 *  se le operazioni sono andate a buon fine
			 *  si aggiorna la testata per la stampa
			 *  e si conferma la valorizzazione
			 */
			if (IntStream.of(resultQueryDb).allMatch(x -> x >= 0)) {

				/*
				 * Reperimento "info dettaglio" scrivibile nel record di testata
				 * e aggiornamento della testata
				 */
				Mod347Utils.getInfoDetailFile(maxProgIdHeaderFile);

				// aggiorno record di testata
				updateRecHeaderFile();

				// conferma estrazione
				Mod347Utils.confirmData(maxProgIdHeaderFile, Mod347ProgressStatusEnum.E);
			}

		} catch (Throwable e) {

			throw e;
		}
	}

	/**
	 * Inizializzazioni preliminari
	 */
	private static void initialize() {

		// variabili per accodamento errori in testata
		statusDeclaration = "";
		// These replace the STATO and ERRORI written at insert when updateRecHeaderFile runs. They
		// stay blank unless a movement has errors.
		errorsDeclaration = "";

		// lista contenente l'insieme dei dati per record da inserire in dettaglio
		if (movementsInfoList == null) {

			movementsInfoList = new ArrayList<>();
		}

		// Clearing drops movements left from a previous run, which would otherwise be written
		// again.
		if (!movementsInfoList.isEmpty()) {

			movementsInfoList.clear();
		}
	}

	/**
	 * Prepara record di testata
	 *
	 * @param sendTypeEnum
	 * @param year
	 * @throws SQLException
	 */
	private static void insertRecHeaderFile(Mod347SendTypeEnum sendTypeEnum, BigDecimal year) throws SQLException {

		try  {
			// preparazione insert
			String headerFileInsert = "";

			// Only B and S insert a header row; any other send type inserts nothing.
			switch (sendTypeEnum) {
			case B:
				headerFileInsert = "INSERT INTO " + SqlLibrary.getInstance().getFileLibraryName(CG347T0F) +
						"(PROGID, ANNO, STATO, ERRORI, TPINVIO, TPREG, PROGESTR) VALUES" +
						"(?, ?, ?, ?, ?, ?, ?)";

				try (final PreparedStatement psInsert = StatementFactory.newPreparedStatement(headerFileInsert)) {

					int i = 0;

					psInsert.setBigDecimal(++i, maxProgIdHeaderFile);
					psInsert.setBigDecimal(++i, year);
					psInsert.setString(++i, Mod347StatusTypeEnum.A.getValue());
					psInsert.setString(++i, Mod347ErrorMsgType.S01.getValue());
					psInsert.setString(++i, sendTypeEnum.getValue());
					// TPREG and PROGESTR are written as 1 on both paths.
					psInsert.setBigDecimal(++i, BigDecimal.ONE);
					psInsert.setBigDecimal(++i, BigDecimal.ONE);

					psInsert.executeUpdate();

				} catch (SQLException e) {
					throw new SQLException("problema in inserimento record per estrazione dati, " + e + ", causato da " + headerFileInsert);
				}
				break;

			// Re-extraction copies ANNO, and IDFILE as IDFILEANT, from the latest header already
			// stored for the year. Exactly one row is inserted; if the year has no header yet the
			// re-extraction stops with an error.
			case S:
				headerFileInsert = "INSERT INTO " + SqlLibrary.getInstance().getFileLibraryName(CG347T0F) +
						"(PROGID, ANNO, STATO, ERRORI, TPINVIO, TPREG, PROGESTR, IDFILEANT)" +
						" SELECT " + maxProgIdHeaderFile + ", " +
						"ANNO, '" +
						Mod347StatusTypeEnum.A.getValue() + "', '" +
						Mod347ErrorMsgType.S01.getValue() + "', '" +
						sendTypeEnum.getValue() + "', " +
						BigDecimal.ONE + ", " +
						BigDecimal.ONE + ", " +
						"IDFILE FROM " + SqlLibrary.getInstance().getFileLibraryName(CG347T0F) + " WHERE ANNO = " + year +
						" AND PROGID = (SELECT MAX(PROGID) FROM " + SqlLibrary.getInstance().getFileLibraryName(CG347T0F) + " WHERE ANNO = ?)";

				try (final PreparedStatement psInsert = StatementFactory.newPreparedStatement(headerFileInsert)) {

					psInsert.setBigDecimal(1, year);
					if (psInsert.executeUpdate() == 0) {
						throw new SQLException("nessuna testata presente per l'anno " + year);
					}

				} catch (SQLException e) {
					throw new SQLException("problema in inserimento record per ri-estrazione dati, " + e + ", causato da " + headerFileInsert);
				}
				break;
			}

		} catch (Throwable e) {

			throw e;
		}
	}

	/**
	 * Reperimento dati necessari per il record di dettaglio
	 * da CGMOV00F unione CGMPI00F
	 *
	 * @param year
	 * @throws SQLException
	 */
	private static void retrievingMovementsCgmovAndCgmpi(BigDecimal year) throws SQLException {

		// The year is the first four digits of the YYYYMMDD registration date. Only rows numbered
		// 1 or carrying a VAT code are kept. Rows whose VAT code or register has ESCLESTR set are
		// dropped. In the CGMOV branch the CGSCA00F join can give several installment rows per
		// movement line. Grouping by row, date, register, operation and VAT code collapses them:
		// MIN picks the single values, and IMPOCONTANTI sums only installments whose 01ET entry
		// has '1' at position 72. The account is CONSCM when not blank, otherwise CONTCM.
		try {

			// select estrazione dati da CGMOV00F
			String cgmovMovementsSelect = "SELECT MIN(NRRGCM) AS NRRG, MIN(DTRGCM) AS DTRG, MIN(TPGICM) AS TPGI, MIN(NONPCM) AS NONP, " +
					"MIN(CDIVCM) AS CDIV, MIN(IMPOCM) AS IMPO, MIN(IMPSCM) AS IMPS, MIN(CONTCM) AS CONT, MIN(CONSCM) AS CONS, MIN(FLVZCM) AS FLVZ, " +
					"MIN(GI.TPOPE) AS TPOPEGI, MIN(CI.TPOPE) AS TPOPECI, MIN(SUBSTR(TABET.XDATTB, 72, 1)) AS TIPORATA, " +
					"SUM(CASE WHEN SUBSTR(TABET.XDATTB, 72, 1 ) = '1' THEN IMPOCD ELSE 0 END) AS IMPOCONTANTI, " +
					"MIN(PIVACA) AS PIVA, MIN(DSCOCP) AS DSCO, MIN(FL01CA) AS FL01, MIN(CISOCA) AS CISO, " +
					"MIN(SUBSTR(TABGI.XDATTB, 57, 1)) AS TIPOREG, MIN(SUBSTR(TABCI.XDATTB, 120, 1)) AS ALIQREC, " +
					"MIN(SUBSTR(TABNZ.XDATTB, 29, 2)) AS CODISONZ, MIN(CDPROV) AS CDPROV " +
					"FROM " + SqlLibrary.getInstance().getFileLibraryName(CGMOV00F) + " " +
					"LEFT JOIN " + SqlLibrary.getInstance().getFileLibraryName(CG347C0F) + " AS CI ON CI.TABGACI = CDIVCM " +
					"LEFT JOIN " + SqlLibrary.getInstance().getFileLibraryName(CG347G0F) + " AS GI ON GI.TABGAGI = TPGICM " +
					"LEFT JOIN " + SqlLibrary.getInstance().getFileLibraryName(CGPCO00F) + " ON CONTCP = CASE WHEN CONSCM <> '' THEN CONSCM ELSE CONTCM END " +
					"LEFT JOIN " + SqlLibrary.getInstance().getFileLibraryName(CGANA00F) + " ON CONTCA = CONTCP " +
					"LEFT JOIN " + SqlLibrary.getInstance().getFileLibraryName(SMTAB00F) + " AS TABGI ON TABGI.XTIPTB = '01GI' " +
					"AND TABGI.XCODTB = TPGICM " +
					"LEFT JOIN " + SqlLibrary.getInstance().getFileLibraryName(SMTAB00F) + " AS TABCI ON TABCI.XTIPTB = '01CI' " +
					"AND TABCI.XCODTB = CDIVCM " +
					"LEFT JOIN " + SqlLibrary.getInstance().getFileLibraryName(SMTAB00F) + " AS TABNZ ON TABNZ.XTIPTB = '01NZ' " +
					"AND TABNZ.XCODTB = NAZICA " +
					"LEFT JOIN " + SqlLibrary.getInstance().getFileLibraryName(CG347P0F) + " AS PV ON PV.TABGAVP = PROVCA AND PROVCA <> '' " +
					"LEFT JOIN " + SqlLibrary.getInstance().getFileLibraryName(CGSCA00F) + " ON AAPRCD = AAPRCM AND " +
					"TPGICD = TPGICM AND " +
					"DTOPCD = DTOPCM AND " +
					"NONPCD = NONPCM AND " +
					"NRRGCD = NRRGCM " +
					"LEFT JOIN " + SqlLibrary.getInstance().getFileLibraryName(SMTAB00F) + " AS TABET ON TABET.XTIPTB = '01ET' " +
							"AND TABET.XCODTB = TIPOCD " +
							"AND SUBSTR(TABET.XDATTB, 72, 1) = '1' " +
					"WHERE DECIMAL(SUBSTR(CHAR(DTRGCM), 1, 4), 4, 0) = ? AND TPMVCM= 'I' AND (NRRGCM = 1 OR CDIVCM <> '') " +
					"AND (CI.ESCLESTR IS NULL OR CI.ESCLESTR = '') AND " +
					"(GI.ESCLESTR IS NULL OR GI.ESCLESTR = '') " +
					"GROUP BY NRRGCM, DTRGCM, TPGICM, NONPCM, CDIVCM";

			// select estrazione dati da CGMPI00F
			String cgmpiMovementsSelect = "SELECT NRRGPI, DTRGPI, TPGIPI, NONPPI, CDIVPI, IMPOPI, " +
					"IMPSPI, CONTPI, '', FLVZPI, GI.TPOPE, CI.TPOPE, '', 0, PIVACA, DSCOCP, " +
					"FL01CA, CISOCA, SUBSTR(TABGI.XDATTB, 57, 1) AS TIPOREG, SUBSTR(TABCI.XDATTB, 120, 1) AS ALIQREC, " +
					"SUBSTR(TABNZ.XDATTB, 29, 2) AS CODISONZ, CDPROV " +
					"FROM " + SqlLibrary.getInstance().getFileLibraryName(CGMPI00F) + " " +
					"LEFT JOIN " + SqlLibrary.getInstance().getFileLibraryName(CG347C0F) + " AS CI ON " +
					"CI.TABGACI = CDIVPI " +
					"LEFT JOIN " + SqlLibrary.getInstance().getFileLibraryName(CG347G0F) + " AS GI ON " +
					"GI.TABGAGI = TPGIPI " +
					"LEFT JOIN " + SqlLibrary.getInstance().getFileLibraryName(CGPCO00F) + " ON " +
					"CONTCP = CONTPI " +
					"LEFT JOIN " + SqlLibrary.getInstance().getFileLibraryName(CGANA00F) + " ON " +
					"CONTCA = CONTCP " +
					"LEFT JOIN " + SqlLibrary.getInstance().getFileLibraryName(SMTAB00F) + " AS TABGI ON " +
					"TABGI.XTIPTB = '01GI' AND " +
					"TABGI.XCODTB = TPGIPI " +
					"LEFT JOIN " + SqlLibrary.getInstance().getFileLibraryName(SMTAB00F) + " AS TABCI ON " +
					"TABCI.XTIPTB = '01CI' AND " +
					"TABCI.XCODTB = CDIVPI " +
					"LEFT JOIN " + SqlLibrary.getInstance().getFileLibraryName(SMTAB00F) + " AS TABNZ ON " +
					"TABNZ.XTIPTB = '01NZ' AND " +
					"TABNZ.XCODTB = NAZICA " +
					"LEFT JOIN " + SqlLibrary.getInstance().getFileLibraryName(CG347P0F) + " AS PV ON " +
					"PV.TABGAVP = PROVCA AND PROVCA <> '' " +
					"WHERE DECIMAL(SUBSTR(CHAR(DTRGPI), 1, 4), 4, 0) = ? AND " +
					"TPMVPI = 'I' AND " +
					"(NRRGPI = 1 OR CDIVPI <> '') AND " +
					"(CI.ESCLESTR IS NULL OR CI.ESCLESTR = '') AND " +
					"(GI.ESCLESTR IS NULL OR GI.ESCLESTR = '')";

			// creo unica query tramite l'uso di UNION ALL
			String sql = cgmovMovementsSelect.trim() + " UNION ALL " + cgmpiMovementsSelect.trim();

			// Both placeholders take the year, one per UNION branch.
			try (final PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(sql)) {

				int i = 0;

				ps.setBigDecimal(++i, year);
				ps.setBigDecimal(++i, year);

				try (final ResultSet rs = ps.executeQuery()) {

					while(rs.next()) {

						// Columns are read by the aliases of the first SELECT, which name the
						// UNION result. The CGMPI branch puts '' for CONS and TIPORATA and 0 for
						// IMPOCONTANTI in the matching positions. Text values are trimmed and
						// nulls from the LEFT JOINs become "". The argument order must follow the
						// Mod347MovementsInfo constructor.
						movementsInfoList.add(new Mod347MovementsInfo

								(rs.getBigDecimal("NRRG"),
								 rs.getBigDecimal("DTRG"),
								 rs.getString("TPGI") != null ? rs.getString("TPGI").trim() : "",
								 rs.getBigDecimal("NONP"),
								 rs.getString("CDIV") != null ? rs.getString("CDIV").trim() : "",
								 rs.getBigDecimal("IMPO"),
								 rs.getBigDecimal("IMPS"),
								 rs.getString("CONT") != null ? rs.getString("CONT").trim() : "",
								 rs.getString("CONS") != null ? rs.getString("CONS").trim() : "",
								 rs.getString("FLVZ") != null ? rs.getString("FLVZ").trim() : "",
								 rs.getString("TPOPEGI") != null ? rs.getString("TPOPEGI").trim() : "",
								 rs.getString("TPOPECI") != null ? rs.getString("TPOPECI").trim() : "",
							     rs.getString("TIPORATA") != null ? rs.getString("TIPORATA").trim() : "",
							     rs.getBigDecimal("IMPOCONTANTI"),
								 rs.getString("PIVA") != null ? rs.getString("PIVA").trim() : "",
								 rs.getString("DSCO") != null ? rs.getString("DSCO").trim() : "",
								 rs.getString("FL01") != null ? rs.getString("FL01").trim() : "",
								 rs.getString("CISO") != null ? rs.getString("CISO").trim() : "",
								 rs.getString("TIPOREG") != null ? rs.getString("TIPOREG").trim(): "",
								 rs.getString("ALIQREC") != null ? rs.getString("ALIQREC").trim() : "",
								 rs.getString("CODISONZ") != null ? rs.getString("CODISONZ").trim() : "",
								 rs.getString("CDPROV") != null ? rs.getString("CDPROV").trim() : ""));
					}
				}
			} catch (SQLException e) {
				throw new SQLException("problema in reperimento movimenti da " + CGMOV00F + " e da " + CGMPI00F + ", " + e + ", causato da " + sql);
			}
		} catch (Throwable e) {

			throw e;
		}
	}

	/**
	 * Reperimento dati della ditta
	 *
	 * @throws SQLException
	 */
	private static void retrievingCompanyData() throws SQLException {

		try {

			String abfisDataSelect = "SELECT * FROM " + SqlLibrary.getInstance().getFileLibraryName(ABFIS00F) + " FETCH FIRST 1 ROWS ONLY";

			try (final PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(abfisDataSelect)) {

				try (final ResultSet rs = ps.executeQuery()) {

					while(rs.next()) {

						String vatNumber = rs.getString("PIVAFI").trim();	// PIVA
						String denom = rs.getString("DENOFI").trim();		// DENOMINAZIONE

						// Shorter values are left-padded with zeros, e.g. 12345 becomes 000012345.
						// Longer values keep their first 9 characters.
						if (vatNumber.length() < 9) {

							// si riempe il campo con zero
							vatNumber = "000000000".substring(0, 9 - vatNumber.length()) + vatNumber;

						} else {

							vatNumber = vatNumber.substring(0, 9);
						}

						abfisInfoObj = new Mod347AbfisInfo(vatNumber, denom);

						// Only the first row is used. If there is none, abfisInfoObj is not set in
						// this call.
						break;
					}
				}

			} catch (SQLException e) {
				throw new SQLException("problema in reperimento informazioni da " + ABFIS00F + ", " + e + ", causato da sql: " + abfisDataSelect);
			}
		} catch (Throwable e) {

			throw e;
		}
	}

	/**
	 * Prepara query di inserimento in detail
	 *
	 * @param stBatch
	 * @param year
	 * @throws SQLException
	 */
	private static void prepareAllInsertDetailFile(Statement stBatch, BigDecimal year) throws SQLException {

		// Only row-1 entries start a movement. Each one gathers every entry with the same
		// registration date, VAT register and operation number, so the whole list is scanned once
		// per movement. A movement with nothing but row 1 gets no detail record.
		for (Mod347MovementsInfo elem : movementsInfoList) {

			// si legge il record 1
			if ((elem.getRowNumber().compareTo(BigDecimal.ONE)) == 0)
			{
				// output variable
				List<Mod347MovementsInfo> movement = movementsInfoList
		               .stream()
		               .filter(e -> (e.getRegDate().compareTo(elem.getRegDate()) == 0) && (e.getVatRegister().equals(elem.getVatRegister())) && (e.getOperationNumber().compareTo(elem.getOperationNumber()) == 0))
		               .collect(Collectors.toList());

				// ordinamento basato su riga
				Collections.sort(movement, Comparator.comparing(Mod347MovementsInfo::getRowNumber));

				// record da prendere se il numero di righe per movimento è maggiore di 1
				if (movement.size() > 1) {

					// The list was sorted by row number first because row 1 supplies the register
					// type, the cash-basis flag and the recargo codes that the later rows of the
					// same movement depend on.
					prepareMovementInsert(stBatch, year, movement);
				}
			}
		}
	}

	/**
	 * Preparazione query di inserimento in detail
	 *
	 * @param stBatch
	 * @param year
	 * @param movement
	 * @throws SQLException
	 */
	private static void prepareMovementInsert(Statement stBatch, BigDecimal year, List<Mod347MovementsInfo> movement) throws SQLException {

		boolean executeInsert = true;
		// variabili di supporto
		String vatNumber = "";
		String vatNumberCommOperator = "";
		String isoCodeCommOperator = "";	// CODISO operazione commerciale
		String accountDesc = "";
		String provinceCode = "";
		String isoCode = "";
		String opTypeVatRegister = "";
		String commPremisesRental = "";
		String immoblesSales = "";
		String cash = "";
		String vatForCash = "";
		String reversalsOfTheTaxableSubject = "";
		String customsOperations = "";
		String vatRegister = "";
		String vatRegisterTypeGalileo = "";
		String accountRecargoFlag = "";
		String errors = "";

		BigDecimal rowAmount = BigDecimal.ZERO;
		BigDecimal opYearAmount = BigDecimal.ZERO;
		BigDecimal operationNumber = BigDecimal.ZERO;
		BigDecimal regDate = BigDecimal.ZERO;
		BigDecimal cashAmount = BigDecimal.ZERO;
		BigDecimal immoblesSalesAmount = BigDecimal.ZERO;
		BigDecimal vatForCashAmount = BigDecimal.ZERO;
		BigDecimal cashYear = BigDecimal.ZERO;

		List<Object> recargoVatCodesList = new ArrayList<>();

		// loop sui movimenti
		for (Mod347MovementsInfo movementRow : movement) {

			// Worked example: a later row with amount 100 and tax 21 on a register not of type A
			// adds -121. If its VAT code is a recargo code, only the tax counts and it adds -21.
			rowAmount = BigDecimal.ZERO;

			// righe successive alla prima
			if ((movementRow.getRowNumber().compareTo(BigDecimal.ONE)) != 0)
			{
				// l'imponibile si somma solo se il codice IVA non e' di recargo
				if (! recargoVatCodesList.contains(movementRow.getVatCode())) {

					rowAmount = rowAmount.add(movementRow.getAmount());
				}

				rowAmount = rowAmount.add(movementRow.getTax());

				// flag in base al tipo operazione del codice IVA
				if (! movementRow.getOpTypeVatCode().equals("")) {

					switch (Mod347VatCodesOperationTypeEnum.fromValue(movementRow.getOpTypeVatCode()))
					{
					case D:

						customsOperations = X;

						break;

					case L:

						commPremisesRental = X;

						break;

					case I:

						immoblesSales = X;

						break;

					default:

						break;
					}
				}

				// se il registro non e' di tipo A si inverte il segno
				rowAmount = (! vatRegisterTypeGalileo.equals(VatRegistersTypeEnum.A.getValue())) ? rowAmount.negate() : rowAmount;

				// ripartizione dell'importo riga
				if (movementRow.getOpTypeVatCode().equals(Mod347VatCodesOperationTypeEnum.I.getValue())) {

					immoblesSalesAmount = immoblesSalesAmount.add(rowAmount);

				} else {

					if (vatForCash.equals(X)) {

						vatForCashAmount = vatForCashAmount.add(rowAmount);

					} else {

						opYearAmount = opYearAmount.add(rowAmount);
					}
				}

			} else {


				accountRecargoFlag = movementRow.getAccountRecargoFlag();
				regDate = movementRow.getRegDate();
				vatRegisterTypeGalileo = movementRow.getVatRegisterType();
				vatRegister = movementRow.getVatRegister();
				operationNumber = movementRow.getOperationNumber();
				// Nation code ES is stored as a blank CODISO; any other code is kept as read.
				isoCode = (! movementRow.getNationIsoCode().equals(ES)) ? movementRow.getNationIsoCode() : "";
				accountDesc = movementRow.getAccountDesc();
				provinceCode = movementRow.getProvinceCode();
				opTypeVatRegister = movementRow.getOpTypeVatRegister();
				// Error codes are each appended with a trailing ';'.
				errors = errors.concat((opTypeVatRegister.isEmpty()) ? Mod347ErrorMsgType.S03.getValue() + ";" : "");
				cash = (movementRow.getInstallmentType().equals(TP_RATA_CONTANTI)) ? X : "";
				vatForCash = (movementRow.getVatCompetence().equals(ESIGIBILITA_DIFFERITA)) ? X : "";

				// reperimento codici recargo se la gestione del recargo è gestita da tabella DV
				if (isRecargoDvTableActive && accountRecargoFlag.equals("S")) {

					// Recargo codes are read only when DV table management is on and the account
					// flag is S. Otherwise the list stays empty and every later row's amount is
					// counted.
					recargoVatCodesList = retrievingDrTable(regDate);
				}

				// ESCONT holds the extraction year only for cash installments; otherwise it is
				// zero.
				cashYear = (cash.equals(X)) ? year : BigDecimal.ZERO;

				// IMPCONT stores the absolute value; a null becomes zero.
				cashAmount = (movementRow.getCashAmount() != null) ? movementRow.getCashAmount().abs() : BigDecimal.ZERO;

				// check per copiare o meno PIVA
				if (movementRow.getIsoCode().equals(ES)) {

					// getNationIsoCode feeds CODISO, while getIsoCode chooses the VAT fields. ES
					// fills NIFDICH with at most 9 characters. Any other code fills NIFOPCOM with
					// at most 15 characters and CODOPCOM with the code.
					vatNumber = ((movementRow.getVatNumber().length()) >= 9) ? movementRow.getVatNumber().substring(0, 9) : movementRow.getVatNumber();
					errors = errors.concat((vatNumber.isEmpty()) ? Mod347ErrorMsgType.S02.getValue() + ";" : "");

				} else {

					vatNumberCommOperator = ((movementRow.getVatNumber().length()) >= 15) ? movementRow.getVatNumber().substring(0, 15) : movementRow.getVatNumber();
					errors = errors.concat((vatNumberCommOperator.isEmpty()) ? Mod347ErrorMsgType.S02.getValue() + ";" : "");
					isoCodeCommOperator = movementRow.getIsoCode();
				}

				// On a register of type A a replacement account only sets INVSOGPAS, and the
				// movement is still written.
				if (vatRegisterTypeGalileo.equals(VatRegistersTypeEnum.A.getValue()) && (! movementRow.getReplacementAccount().equals(""))) {

					reversalsOfTheTaxableSubject = X;

				} else if ((! vatRegisterTypeGalileo.equals(VatRegistersTypeEnum.A.getValue())) && (! movementRow.getReplacementAccount().equals(""))) {

					// in questo caso il movimento NON va inserito nel record di dettaglio
					executeInsert = false;
					// A replacement account on a register not of type A drops the whole movement.
					// The loop stops here, no detail progressive is used, and its errors never
					// reach the header.
					break;
				}
			}
		}

		// The detail PROGID is assigned only here, so progressives run without gaps over written
		// records. The last ';' is cut from the error list, e.g. "x;y;" becomes "x;y".
		if (executeInsert) {

			// incremento il progressivo di dettaglio
			maxProgIdDetailFile = maxProgIdDetailFile.add(BigDecimal.ONE);

			// check se ci sono errori tali da inserire errore in testata
			if (! errors.isEmpty()) {

				// rimuovo l'ultimo carattere ";"
				errors = errors.trim().substring(0, (errors.length() - 1));
				// One movement with errors marks the whole header with status A and error S04.
				// Nothing clears this until the next initialize.
				statusDeclaration = A;
		        errorsDeclaration = Mod347ErrorMsgType.S04.getValue();
			}

			// Only opYearAmount and immoblesSalesAmount are split by quarter; the cash-basis
			// amount goes to IMPIVCASS alone. In the insert below, text fields double their single
			// quotes, flags are X or blank, and numbers are written as BigDecimal text.
			Mod347QuartersAmountsInfo amountsToQuarter = setCorrectAmountForQuarter(regDate, opYearAmount, immoblesSalesAmount);

			// preparazione insert record di dettaglio
			String insertDetailFile = "INSERT INTO " + SqlLibrary.getInstance().getFileLibraryName(CG347D0F) +
					"(PROGID, PROGTST, TIPREG, NIFDICH," +
					" DENOM, CODPROV, CODISO, TPOPE, IMPOPANN, AFFLOCCOM, VENDIMM," +
					" IMPCONT, IMPTSMIMM, ESCONT, CONTANTI, CODOPCOM, NIFOPCOM," +
					" IVACASSA, INVSOGPAS, OPDOG, IMPIVCASS," +
					" IMPOP1TRM, IMPIM1TRM, IMPOP2TRM, IMPIM2TRM, IMPOP3TRM, IMPIM3TRM," +
					" IMPOP4TRM, IMPIM4TRM, DTRG, TPGI, NONP, ERRORI) VALUES" +
					"(" +
					maxProgIdDetailFile + ", " +	// PROGID
					maxProgIdHeaderFile + ", " +	// PROGTST
					"2" + ", " +					// TIPREG
					"'" + vatNumber.replace("'", "''") + "'" + ", " +	// NIFDICH
					"'" + accountDesc.replace("'", "''") + "'" + ", " +			// DENOM
					"'" + provinceCode.replace("'", "''") + "'" + ", " +			// CODPROV
					"'" + isoCode.replace("'", "''") + "'" + ", " +				// CODISO
					"'" + opTypeVatRegister.replace("'", "''") + "'" + ", " +			// TPOPE
					opYearAmount + ", " +			// IMPOPANN
					"'" + commPremisesRental + "'" + ", " +			// AFFLOCCOM
					"'" + immoblesSales + "'" + ", " +			// VENDIMM
					cashAmount + ", " +				// IMPCONT
					immoblesSalesAmount + ", " +	// IMPTSMIMM
					cashYear + ", " +				// ESCONT
					"'" + cash + "'" + ", " +					// CONTANTI
					"'" + isoCodeCommOperator.replace("'", "''") + "'" + ", " +	// CODOPCOM
					"'" + vatNumberCommOperator.replace("'", "''") + "'" + ", " +	// NIFOPCOM
					"'" + vatForCash + "'" + ", " +					// IVACASSA
					"'" + reversalsOfTheTaxableSubject + "'" + ", " +	// INVSOGPAS
					"'" + customsOperations + "'" + ", " +			// OPDOG
					vatForCashAmount + ", " +		// IMPIVCASS
					amountsToQuarter.getOpYearAmount1() + ", " +	// IMPOP1TRM
					amountsToQuarter.getImmoblesSalesAmount1() + ", " +	// IMPIM1TRM
					amountsToQuarter.getOpYearAmount2() + ", " +		// IMPOP2TRM
					amountsToQuarter.getImmoblesSalesAmount2() + ", " +	// IMPIM2TRM
					amountsToQuarter.getOpYearAmount3() + ", " +		// IMPOP3TRM
					amountsToQuarter.getImmoblesSalesAmount3() + ", " +	// IMPIM3TRM
					amountsToQuarter.getOpYearAmount4() + ", " +		// IMPOP4TRM
					amountsToQuarter.getImmoblesSalesAmount4() + ", " +	// IMPIM4TRM
					regDate + ", " +				// DTRG
					"'" + vatRegister.replace("'", "''") + "'" + ", " +	// TPGI
					operationNumber + ", " +			// NONP
					"'" + errors + "'" + ")";	// ERRORI

			// inserimento nello statement in modalita' batch
			stBatch.addBatch(insertDetailFile);
		}
	}

	/**
	 * Reperimento codici recargo
	 * presenti su tabella "DR"
	 *
	 * @param registrationDate
	 * @throws SQLException
	 */
	private static List<Object> retrievingDrTable(BigDecimal registrationDate) throws SQLException {

		List<Object> recargoVatCodesList = null;
		try {

			// init list
			recargoVatCodesList = new ArrayList<>();

			// Takes the DR entry with the highest key not after the registration date, i.e. the
			// codes in force on that date. Only the ten CDRE columns are read.
			String drTableSelect = "SELECT XCODTB, " +
					"SUBSTR(XDATTB, 9, 2) AS CDIV1, " +
					"SUBSTR(XDATTB, 11, 2) AS CDIV2, " +
					"SUBSTR(XDATTB, 13, 2) AS CDIV3, " +
					"SUBSTR(XDATTB, 15, 2) AS CDIV4, " +
					"SUBSTR(XDATTB, 17, 2) AS CDIV5, " +
					"SUBSTR(XDATTB, 19, 2) AS CDIV6, " +
					"SUBSTR(XDATTB, 21, 2) AS CDIV7, " +
					"SUBSTR(XDATTB, 23, 2) AS CDIV8, " +
					"SUBSTR(XDATTB, 25, 2) AS CDIV9, " +
					"SUBSTR(XDATTB, 27, 2) AS CDIV10, " +
					"SUBSTR(XDATTB, 29, 2) AS CDRE1, " +	// recargo
					"SUBSTR(XDATTB, 31, 2) AS CDRE2, " +	// recargo
					"SUBSTR(XDATTB, 33, 2) AS CDRE3, " +	// recargo
					"SUBSTR(XDATTB, 35, 2) AS CDRE4, " +	// recargo
					"SUBSTR(XDATTB, 37, 2) AS CDRE5, " +	// recargo
					"SUBSTR(XDATTB, 39, 2) AS CDRE6, " +	// recargo
					"SUBSTR(XDATTB, 41, 2) AS CDRE7, " +	// recargo
					"SUBSTR(XDATTB, 43, 2) AS CDRE8, " +	// recargo
					"SUBSTR(XDATTB, 45, 2) AS CDRE9, " +	// recargo
					"SUBSTR(XDATTB, 47, 2) AS CDRE10 " +	// recargo
					"FROM " + SqlLibrary.getInstance().getFileLibraryName(SMTAB00F) + " " +
					"WHERE XTIPTB = '01DR' AND " +
					"XCODTB <= ? " +
					"ORDER BY XCODTB DESC FETCH FIRST 1 ROWS ONLY";

			try (final PreparedStatement psDrTable = StatementFactory.newReadOnlyPreparedStatement(drTableSelect)) {

				int i = 0;

				psDrTable.setBigDecimal(++i, registrationDate);

				try (final ResultSet rsDrTable = psDrTable.executeQuery()) {

					while (rsDrTable.next()) {

						// codici recargo
						for (int k = 0; k < 10; k++) {

							// Blank positions add "" entries to the list.
							recargoVatCodesList.add(rsDrTable.getString("CDRE" + (k + 1)).trim());
						}

						break;
					}
				}

			} catch (SQLException e) {

				throw new SQLException("problema in reperimento codici recargo dalla tabella DR, " + e + ", causato da " + drTableSelect);
			}
		} catch (Throwable e) {

			throw e;
		}

		// The list is empty when no DR entry matches, so no amount is excluded.
		return recargoVatCodesList;
	}

	/**
	 * Calcolo importi per mese/trimestre
	 * del movimento in esame
	 *
	 * @param registrationDate
	 * @param opYearAmount
	 * @param immoblesSalesAmount
	 * @return
	 */
	private static Mod347QuartersAmountsInfo setCorrectAmountForQuarter(BigDecimal registrationDate, BigDecimal opYearAmount, BigDecimal immoblesSalesAmount) {

		/*
		 * In base al mese della data di registrazione (AAAAMMGG)
		 * si valorizzano gli importi del trimestre corrispondente;
		 * quelli degli altri trimestri restano a zero.
		 */

		Mod347QuartersAmountsInfo amountsToQuarter =
				new Mod347QuartersAmountsInfo(BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO);

		// The month is the 5th and 6th characters of the date text, read as YYYYMMDD. 20230415
		// gives 04, quarter 2. A month outside 1-12 leaves all eight amounts at zero.
		BigDecimal month = new BigDecimal(String.valueOf(registrationDate).substring(4, 6));

		switch (month.intValue()) {
		case JANUARY:
		case FEBRUARY:
		case MARCH:

			amountsToQuarter.setOpYearAmount1(opYearAmount);
			amountsToQuarter.setImmoblesSalesAmount1(immoblesSalesAmount);

			break;

		case APRIL:
		case MAY:
		case JUNE:

			amountsToQuarter.setOpYearAmount2(opYearAmount);
			amountsToQuarter.setImmoblesSalesAmount2(immoblesSalesAmount);

			break;

		case JULY:
		case AUGUST:
		case SEPTEMBER:

			amountsToQuarter.setOpYearAmount3(opYearAmount);
			amountsToQuarter.setImmoblesSalesAmount3(immoblesSalesAmount);

			break;

		case OCTOBER:
		case NOVEMBER:
		case DECEMBER:

			amountsToQuarter.setOpYearAmount4(opYearAmount);
			amountsToQuarter.setImmoblesSalesAmount4(immoblesSalesAmount);

			break;

		default:

			break;
		}

		return amountsToQuarter;
	}

	/**
	 * Aggiornamento record di testata del file
	 *
	 * @throws SQLException
	 */
	private static void updateRecHeaderFile() throws SQLException {

		try  {
			// preparazione update
			String headerRecUpdate = "UPDATE " + SqlLibrary.getInstance().getFileLibraryName(CG347T0F) +
					" SET STATO = ?, ERRORI = ?, NIFDICH = ?, DENOM = ?, NRECDET = ?, TOTIMPO = ? " +
					"WHERE PROGID = ?";

			try (final PreparedStatement ps = StatementFactory.newPreparedStatement(headerRecUpdate)) {

				int i = 0;

				ps.setString(++i, statusDeclaration);
				ps.setString(++i, errorsDeclaration);
				ps.setString(++i, abfisInfoObj.getDeclarantVatNumber());
				ps.setString(++i, abfisInfoObj.getDeclarantDenom());
				// NRECDET and TOTIMPO come from Mod347Utils. This runs only after the detail batch
				// has succeeded.
				ps.setBigDecimal(++i, Mod347Utils.getDetailRecCountNotSusp());
				ps.setBigDecimal(++i, Mod347Utils.getDetailTotOpAmountNotSusp());
				ps.setBigDecimal(++i, maxProgIdHeaderFile);

				ps.executeUpdate();

			} catch (SQLException e) {
				throw new SQLException("problema in aggiornamento record del file " + CG347T0F + ", " + e + ", causato da " + headerRecUpdate);
			}
		} catch (Throwable e) {

			throw e;
		}
	}
}
