package it.smi.adex.utils.communicationInvoiceData;

import it.smi.adex.data.SimpleRecord;
import it.smi.adex.installation.galileoversions.AbstractInstaller;
import it.smi.palmax.sqlutility.SqlLibrary;

import java.math.BigDecimal;
import java.util.HashSet;

/**
 * Builds the SQL text used to extract invoice data. Every statement lives in a static field, so
 * what one call builds stays visible to later calls until it is overwritten.
 */
public class InvoicesDataExtractor {

	/**
	 * Must be set before prepareSqlString runs. Every version check below goes through it, and a
	 * null value fails on the first use.
	 */
	private static AbstractInstaller.SmiVersion galileoVersion;
	/**
	 * Cutoff in yyyymmdd form. It is concatenated straight into the SQL, so it has to stay a plain
	 * integer with no scale.
	 */
	private static final BigDecimal DATE_2019 = new BigDecimal(20190101);
	
	/**
	 * Column offsets inside DSUPCM, spliced into the bolla queries. They are never cleared here,
	 * so a value from an earlier call still counts.
	 */
	private static String tpgiPosition = "";
	private static String aaprPosition = "";
	private static String nonpPosition = "";

	/**
	 * Each of these fields is assigned only on its own branch. A field whose branch is skipped
	 * keeps its earlier value, which starts as "".
	 */
	private static String selectCgmov00fC = "";
	private static String selectCgmpi00fC = "";
	private static String insertCgdtb00f = "";
	private static String insertUpdateCgdtc00f = "";
	private static String insertCgdtd00f = "";
	private static String updateCgdtd00f = "";
	private static String selectCgmov01fNRDOC = "";
	private static String selectCgmov01fDTDOC = "";
	private static String selectCgmov01fCDFOR = "";
	private static String selectCgleg00fC = "";
	private static String selectCgleg00fContoC = "";
	private static String selectCgleg00fDataC = "";
	private static String selectAbfmt00f = "";
	private static String selectCgmov00fBolla = "";
	private static String selectCgmov00fBollaConto = "";

	/**
	 * Rebuilds the statement strings for the current galileoVersion. When correction is true, the
	 * two movement selects are limited to the rows in elementSelect. Each record's RETTCC must be
	 * a non-null Boolean and its STATCC and IDFICC must be non-null, or the checks throw.
	 */
	private static void prepareSqlString(Boolean correction, HashSet<SimpleRecord> elementSelect) {
		String filtersCgmov = null;
		String filtersCgmpi = null;

		Boolean firstFilter = true;

		if (correction) {
			for(SimpleRecord record : elementSelect) {
				// Only records that are not rectifications, have status "I" and a non-empty IDFICC
				// add a filter. Other records are ignored.
				if (!(boolean) record.get("RETTCC") && record.get("STATCC").equals("I") && !record.get("IDFICC").equals("")) {
					if (firstFilter) {
						filtersCgmov = " AND (TPGICM = '" + record.get("TPGICC") + "' AND AAPRCM = '" + record.get("AAPRCC")
							+ "' AND NONPCM = " + record.get("NONPCC") + ")";
						filtersCgmpi = " AND (TPGIPI = '" + record.get("TPGICC") + "' AND AAPRPI = '" + record.get("AAPRCC")
							+ "' AND NONPPI = " + record.get("NONPCC") + ")";
					} else {
						// The first qualifying record opens the filter with " AND (...)" and later
						// ones add " OR (...)". With three records you get AND (r1) OR (r2) OR
						// (r3).
						filtersCgmov = filtersCgmov.trim();
						filtersCgmov += " OR (TPGICM = '" + record.get("TPGICC") + "' AND AAPRCM = '" + record.get("AAPRCC")
							+ "' AND NONPCM = " + record.get("NONPCC") + ")";
						filtersCgmpi = filtersCgmpi.trim();
						filtersCgmpi += " OR (TPGIPI = '" + record.get("TPGICC") + "' AND AAPRPI = '" + record.get("AAPRCC")
							+ "' AND NONPPI = " + record.get("NONPCC") + ")";
					}
					firstFilter = false;
				}
			}
		}
		// Flags: FLESGI 'P' gives 'S', otherwise FLVZCL 'E' gives 'D', otherwise ''. ALIQCL reads
		// 4 characters at offset 29 and divides them by 100, so "2200" becomes 22.00. CONTCL takes
		// CONSCL when that is non-empty and the 01GI table flag at offset 57 is 'A'.
		selectCgmov00fC =
			"SELECT DISTINCT CASE WHEN FLESGI = 'P' THEN 'S' ELSE (CASE WHEN FLVZCL = 'E' THEN 'D' ELSE '' END) END AS FLVZCL, " +
				"COALESCE(FLESGI, '') AS FLESCL, " +
				"COALESCE(SUBSTR(t0.XDATTB, 109, 1), '') AS INCLCL, " +
				"COALESCE(TABPACA, '') AS TPDOCL, " +
				"COALESCE(FLALCA, '') AS FLALCL, " +
				"CASE WHEN CONSCL <> '' AND SUBSTR(t1.XDATTB, 57, 1) = 'A' THEN CONSCL ELSE CONTCL END AS CONTCL, " +
				"COALESCE(DECIMAL(DECIMAL(SUBSTR(t0.XDATTB, 29, 4), 4)/ 100, 4, 2), 0) AS ALIQCL, " +
				"COALESCE(TABPACI, '') AS NATUCL, " +
				"CASE WHEN SUBSTR(t1.XDATTB, 57, 1) <> 'A' THEN '' ELSE 'A' END AS TGIOCL, " +
				"DTDOCL, NRDOCL, FLVZCL,";
		// Versions above V900000
		if (galileoVersion.toString().compareTo("V900000") > 0) {
			// Versions are compared as strings, so the order is lexicographic: "V80J412" sorts
			// below "V900000". Every column added here has a matching alias added in the inner
			// select, and the two must stay paired.
			selectCgmov00fC = selectCgmov00fC.trim();
			selectCgmov00fC += " NDOCCL,";
		}
		// Each fragment is trimmed first and the next one starts with a space, so pieces join with
		// exactly one space.
		selectCgmov00fC = selectCgmov00fC.trim();
		selectCgmov00fC +=
				" DTRGCL, TPGICL, AAPRCL, NONPCL,";
		// Versions above V900000
		if (galileoVersion.toString().compareTo("V900000") > 0) {
			selectCgmov00fC = selectCgmov00fC.trim();
			selectCgmov00fC += " NPROCL,";
		}
		selectCgmov00fC = selectCgmov00fC.trim();
		selectCgmov00fC +=
				" NRRGCL, ";
		// V50 has no DTIV column. It is left out of both the outer list and the inner select.
		if (!galileoVersion.toString().equals("V50")) {
			selectCgmov00fC = selectCgmov00fC.trim();
			selectCgmov00fC += " DTIVCL, ";
		}
		selectCgmov00fC = selectCgmov00fC.trim();
		selectCgmov00fC +=
				" IMPOCL, IMPSCL, CDIVCL, DSUPCL, CONSCL, CAUSCL " +
				"FROM (SELECT " +
				"DTDOCM AS DTDOCL, " +
				"NRDOCM AS NRDOCL,";
		// Versions above V900000
		if (galileoVersion.toString().compareTo("V900000") > 0) {
			selectCgmov00fC = selectCgmov00fC.trim();
			selectCgmov00fC += " NDOCCM AS NDOCCL,";
		}
		selectCgmov00fC = selectCgmov00fC.trim();
		selectCgmov00fC += " DTRGCM AS DTRGCL, " +
				"TPGICM AS TPGICL, " +
				"AAPRCM AS AAPRCL, " +
				"NONPCM AS NONPCL,";
		// Versions above V900000
		if (galileoVersion.toString().compareTo("V900000") > 0) {
			selectCgmov00fC = selectCgmov00fC.trim();
			selectCgmov00fC += " NPROCM AS NPROCL,";
		}
		selectCgmov00fC = selectCgmov00fC.trim();
		selectCgmov00fC += " NRRGCM AS NRRGCL, ";
		if (!galileoVersion.toString().equals("V50")) {
			selectCgmov00fC = selectCgmov00fC.trim();
			selectCgmov00fC += " DTIVCM AS DTIVCL,";
		}
		selectCgmov00fC = selectCgmov00fC.trim();
		selectCgmov00fC +=
				" CONTCM AS CONTCL, FLVZCM AS FLVZCL, " +
				"CAUSCM AS CAUSCL, " +
				"IMPOCM AS IMPOCL, " +
				"IMPSCM AS IMPSCL, " +
				"CDIVCM AS CDIVCL, " +
				"DSUPCM AS DSUPCL, " +
				"CONSCM AS CONSCL FROM " + SqlLibrary.getInstance().getFileLibraryName("CGMOV00F") + " WHERE " +
				"TPMVCM = 'I' AND " +
				"DTRGCM <> 0 AND DTRGCM >= ? AND DTRGCM <= ? AND";
		// V50 only requires FSBI = '*'. Other versions also require FLLI = '*' on first rows (NRRG
		// = 1) registered before the cutoff. Later rows, and first rows on or after the cutoff,
		// pass on FSBI alone.
		if (galileoVersion.toString().equals("V50")) {
			selectCgmov00fC = selectCgmov00fC.trim();
			selectCgmov00fC += " FSBICM = '*'";
		} else {
			selectCgmov00fC = selectCgmov00fC.trim();
			selectCgmov00fC += " (FSBICM = '*' AND ((FLLICM = '*' AND NRRGCM=1 AND DTRGCM < " + DATE_2019 + ") " +
					"OR (NRRGCM > 1) OR (NRRGCM=1 AND DTRGCM >= " + DATE_2019 + "))) ";
		}
		if (filtersCgmov != null) {
			selectCgmov00fC = selectCgmov00fC.trim();
			selectCgmov00fC += " " + filtersCgmov;
		}
		selectCgmov00fC = selectCgmov00fC.trim();
		// The CGANA00F join repeats the CONTCL CASE expression, so the account description matches
		// the account that is reported. Two parameters are expected, the lower and upper DTRG
		// bounds.
		selectCgmov00fC += ") AS CGMOVX " +
				"LEFT JOIN " + SqlLibrary.getInstance().getFileLibraryName("SMTAB00F") + " t0 ON t0.XTIPTB = '01CI' AND t0.XCODTB = CDIVCL " +
				"LEFT JOIN " + SqlLibrary.getInstance().getFileLibraryName("CGDTI00F") + " ON TABGACI = CDIVCL " +
				"LEFT JOIN " + SqlLibrary.getInstance().getFileLibraryName("CGDTG00F") + " ON CDGAGI = TPGICL " +
				"LEFT JOIN " + SqlLibrary.getInstance().getFileLibraryName("SMTAB00F") + " t1 ON t1.XTIPTB = '01GI' AND t1.XCODTB = TPGICL " +
				"LEFT JOIN " + SqlLibrary.getInstance().getFileLibraryName("CGANA00F") + " ON CONTCA = CASE WHEN CONSCL <> '' AND SUBSTR(t1.XDATTB, 57, 1) = 'A' THEN CONSCL ELSE CONTCL END " +
				"LEFT JOIN " + SqlLibrary.getInstance().getFileLibraryName("CGDTU00F") + " ON TABGACA = CAUSCL" +
		        " ORDER BY DTRGCL ASC, TPGICL ASC, NONPCL ASC, NRRGCL ASC";

		// In correction mode, when no record qualifies, the select is emptied instead of running
		// over the whole date range. Callers must treat "" as "nothing to run".
		if (filtersCgmov == null && correction) {
			selectCgmov00fC = "";
		}

		// Same shape as the CGMOV00F select, but there is no CONS column. CONTCL is the movement
		// account as-is, and CGANA00F joins on it directly.
		selectCgmpi00fC =
			"SELECT DISTINCT CASE WHEN FLESGI = 'P' THEN 'S' ELSE (CASE WHEN FLVZCL = 'E' THEN 'D' ELSE '' END) END AS FLVZCL, " +
				"COALESCE(FLESGI, '') AS FLESCL, " +
				"COALESCE(SUBSTR(t0.XDATTB, 109, 1), '') AS INCLCL, " +
				"COALESCE(TABPACA, '') AS TPDOCL, " +
				"COALESCE(FLALCA, '') AS FLALCL, " +
				"CONTCL, " +
				"COALESCE(DECIMAL(DECIMAL(SUBSTR(t0.XDATTB, 29, 4), 4)/ 100, 4, 2), 0) AS ALIQCL, " +
				"COALESCE(TABPACI, '') AS NATUCL, " +
				"CASE WHEN SUBSTR(t1.XDATTB, 57, 1) <> 'A' THEN '' ELSE 'A' END AS TGIOCL, " +
				"DTDOCL, NRDOCL, FLVZCL,";
		// Versions above V900000
		if (galileoVersion.toString().compareTo("V900000") > 0) {
			selectCgmpi00fC = selectCgmpi00fC.trim();
			selectCgmpi00fC += " NDOCCL,";
		}
		selectCgmpi00fC = selectCgmpi00fC.trim();
		selectCgmpi00fC +=
				" DTRGCL, TPGICL, AAPRCL, NONPCL,";
		// Versions above V900000
		if (galileoVersion.toString().compareTo("V900000") > 0) {
			selectCgmpi00fC = selectCgmpi00fC.trim();
			selectCgmpi00fC += " NPROCL,";
		}
		selectCgmpi00fC = selectCgmpi00fC.trim();
		selectCgmpi00fC +=
				" NRRGCL, ";
		if (!galileoVersion.toString().equals("V50")) {
			selectCgmpi00fC = selectCgmpi00fC.trim();
			selectCgmpi00fC += " DTIVCL, ";
		}
		selectCgmpi00fC = selectCgmpi00fC.trim();
		selectCgmpi00fC +=
				" IMPOCL, IMPSCL, CDIVCL, DSUPCL, CAUSCL " +
				"FROM (SELECT " +
				"DTDOPI AS DTDOCL, " +
				"NRDOPI AS NRDOCL,";
		// Versions above V900000
		if (galileoVersion.toString().compareTo("V900000") > 0) {
			selectCgmpi00fC = selectCgmpi00fC.trim();
			selectCgmpi00fC += " NDOCPI AS NDOCCL,";
		}
		selectCgmpi00fC = selectCgmpi00fC.trim();
		selectCgmpi00fC += " DTRGPI AS DTRGCL, " +
				"TPGIPI AS TPGICL, " +
				"AAPRPI AS AAPRCL, " +
				"NONPPI AS NONPCL,";
		// Versions above V900000
		if (galileoVersion.toString().compareTo("V900000") > 0) {
			selectCgmpi00fC = selectCgmpi00fC.trim();
			selectCgmpi00fC += " NPROPI AS NPROCL,";
		}
		selectCgmpi00fC = selectCgmpi00fC.trim();
		selectCgmpi00fC += " NRRGPI AS NRRGCL, ";
		if (!galileoVersion.toString().equals("V50")) {
			selectCgmpi00fC = selectCgmpi00fC.trim();
			selectCgmpi00fC += " DTIVPI AS DTIVCL,";
		}
		selectCgmpi00fC = selectCgmpi00fC.trim();
		selectCgmpi00fC +=
				" CONTPI AS CONTCL, FLVZPI AS FLVZCL, " +
				"CAUSPI AS CAUSCL, " +
				"IMPOPI AS IMPOCL, " +
				"IMPSPI AS IMPSCL, " +
				"CDIVPI AS CDIVCL, " +
				"DSUPPI AS DSUPCL FROM " + SqlLibrary.getInstance().getFileLibraryName("CGMPI00F") + " WHERE " +
				"TPMVPI = 'I' AND " +
				"DTRGPI <> 0 AND DTRGPI >= ? AND DTRGPI <= ? AND";
		if (galileoVersion.toString().equals("V50")) {
			selectCgmpi00fC = selectCgmpi00fC.trim();
			selectCgmpi00fC += " FSBIPI = '*'";
		} else {
			selectCgmpi00fC = selectCgmpi00fC.trim();
			selectCgmpi00fC += " (FSBIPI = '*' AND ((FLLIPI = '*' AND NRRGPI=1 AND DTRGPI < " + DATE_2019 +
					") OR (NRRGPI > 1) OR (NRRGPI =1 AND DTRGPI>= " + DATE_2019 + "))) ";
		}
		if (filtersCgmpi != null) {
			selectCgmpi00fC = selectCgmpi00fC.trim();
			selectCgmpi00fC += " " + filtersCgmpi;
		}
		selectCgmpi00fC = selectCgmpi00fC.trim();
		selectCgmpi00fC += ") AS CGMOVX " +
				"LEFT JOIN " + SqlLibrary.getInstance().getFileLibraryName("SMTAB00F") + " t0 ON t0.XTIPTB = '01CI' AND t0.XCODTB = CDIVCL " +
				"LEFT JOIN " + SqlLibrary.getInstance().getFileLibraryName("CGDTI00F") + " ON TABGACI = CDIVCL " +
				"LEFT JOIN " + SqlLibrary.getInstance().getFileLibraryName("CGDTG00F") + " ON CDGAGI = TPGICL " +
				"LEFT JOIN " + SqlLibrary.getInstance().getFileLibraryName("CGANA00F") + " ON CONTCA = CONTCL " +
				"LEFT JOIN " + SqlLibrary.getInstance().getFileLibraryName("SMTAB00F") + " t1 ON t1.XTIPTB = '01GI' AND t1.XCODTB = TPGICL " +
				"LEFT JOIN " + SqlLibrary.getInstance().getFileLibraryName("CGDTU00F") + " ON TABGACA = CAUSCL" +
				" ORDER BY DTRGCL ASC, TPGICL ASC, NONPCL ASC, NRRGCL ASC";

		if (filtersCgmpi == null && correction) {
			selectCgmpi00fC = "";
		}

		// 55 columns and 55 placeholders. Adding a column means adding a "?" too.
		insertCgdtb00f = "INSERT INTO " + SqlLibrary.getInstance().getFileLibraryName("CGDTB00F") + " (" +
				"ANNOBB, MESEBB, TPIVBB, PROGBB, CONTBB, CLFOBB, CIS1BB, PIV1BB, CDF1BB, DEN1BB, NOM1BB, " +
				"COG1BB, IND1BB, NUM1BB, CAP1BB, COM1BB, PRO1BB, NAZ1BB, STI1BB, STN1BB, STC1BB, STO1BB, " +
				"STP1BB, STZ1BB, RFI1BB, RFC1BB, RFD1BB, RFN1BB, RFG1BB, CIS2BB, PIV2BB, CDF2BB, DEN2BB, " +
				"NOM2BB, COG2BB, IND2BB, NUM2BB, CAP2BB, COM2BB, PRO2BB, NAZ2BB, STI2BB, STN2BB, STC2BB, " +
				"STO2BB, STP2BB, STZ2BB, RFI2BB, RFC2BB, RFD2BB ,RFN2BB, RFG2BB, DOGABB, STATBB, ERROBB) " +
				" VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, " +
				"?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		// 38 columns and 38 placeholders, bound in this column order.
		insertUpdateCgdtc00f = "INSERT INTO " + SqlLibrary.getInstance().getFileLibraryName("CGDTC00F") + " (" +
				"ANNOCC, MESECC, TPIVCC, PROGCC, EMRCCC, TPDCCC, DTDCCC, NRDCCC, NDOCCC, DTRGCC, TPGICC, " +
				"AAPRCC, NONPCC, NPROCC, DTCICC, TOTACC, STATCC, NMFLCC, RETTCC, ANNUCC, IDFICC, POSICC, " +
				"IDFOCC, POSOCC, DOGACC, CONTCC, FRFOCC, CDFRCC, TPINCC, MANUCC, ERROCC, DT01CC, DTMNCC, " +
				"UTENCC, CAUSCC, IDTRCC, CDCACC, ESIGCC) " +
				" VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		insertCgdtd00f = "INSERT INTO " + SqlLibrary.getInstance().getFileLibraryName("CGDTD00F") + " (" +
				"ANNODD, MESEDD, TPIVDD, PROGDD, TPGIDD, AAPRDD, NONPDD, IDRGDD, IMIPDD, IMPODD, ALIQDD, " +
				"NATUDD, DETRDD, DEDUDD, STATDD, MANUDD, ERRODD, DT01DD, DTMNDD, UTENDD, RETTDD, ANNUDD, NATEDD) " +
				"VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		// Adds to the stored amounts rather than replacing them. Bind the two amounts first, then
		// the nine key values. Rows with a non-zero ANNUDD are never touched.
		updateCgdtd00f = "UPDATE " + SqlLibrary.getInstance().getFileLibraryName("CGDTD00F") + " SET IMIPDD = ? + IMIPDD, IMPODD = ? + IMPODD " +
				"WHERE ANNODD = ? AND MESEDD = ? AND TPIVDD = ? AND PROGDD = ? AND TPGIDD = ? AND AAPRDD = ? AND NONPDD = ? AND " +
				"ALIQDD = ? AND NATEDD = ? AND ANNUDD = 0";
		// Reads a tagged DSAGCC value from the first row (NRRG = 1). The 6-character tag is
		// dropped and the rest trimmed, so "NRDOC:  123" yields "123". At most one row comes back.
		selectCgmov01fNRDOC = "SELECT TRIM(SUBSTR(DSAGCC, 7)) AS DSAGCC FROM " + SqlLibrary.getInstance().getFileLibraryName("CGMOV01F") +
				" WHERE AAPRCC = ? AND TPGICC = ? AND NONPCC = ? AND NRRGCC = 1 AND SUBSTR(DSAGCC, 1, 6) = 'NRDOC:' FETCH FIRST 1 ROWS ONLY";
		selectCgmov01fDTDOC = "SELECT TRIM(SUBSTR(DSAGCC, 7)) AS DSAGCC FROM " + SqlLibrary.getInstance().getFileLibraryName("CGMOV01F") +
				" WHERE AAPRCC = ? AND TPGICC = ? AND NONPCC = ? AND NRRGCC = 1 AND SUBSTR(DSAGCC, 1, 6) = 'DTDOC:' FETCH FIRST 1 ROWS ONLY";
		selectCgmov01fCDFOR = "SELECT TRIM(SUBSTR(DSAGCC, 7)) AS DSAGCC FROM " + SqlLibrary.getInstance().getFileLibraryName("CGMOV01F") +
				" WHERE AAPRCC = ? AND TPGICC = ? AND NONPCC = ? AND NRRGCC = 1 AND SUBSTR(DSAGCC, 1, 6) = 'CDFOR:' FETCH FIRST 1 ROWS ONLY";

		// Versions above V900000 read linked documents through CGLEG00F. At exactly "V900000"
		// neither this branch nor the description lookup below runs.
		if (galileoVersion.toString().compareTo("V900000") > 0) {
			selectCgleg00fC = "SELECT COUNT(DISTINCT CONTCM) AS NUM FROM " + SqlLibrary.getInstance().getFileLibraryName("CGLEG00F")
					+ " LEFT JOIN " + SqlLibrary.getInstance().getFileLibraryName("CGMOV00F") +
					" ON DTOPCM = DTO100 AND NONPCM = NON100 AND TPGICM = TPG100 AND AAPRCM = AAP100 AND NRR100 = NRRGCM " +
					"WHERE AAP200 = ? AND TPG200 = ? AND NON200 = ?";
			selectCgleg00fContoC = "SELECT DISTINCT CONTCM AS CONTCM FROM " + SqlLibrary.getInstance().getFileLibraryName("CGLEG00F")
					+ " LEFT JOIN " + SqlLibrary.getInstance().getFileLibraryName("CGMOV00F") +
					" ON DTOPCM = DTO100 AND NONPCM = NON100 AND TPGICM = TPG100 AND AAPRCM = AAP100 AND NRR100 = NRRGCM " +
					"WHERE AAP200 = ? AND TPG200 = ? AND NON200 = ?";
			selectCgleg00fDataC = "SELECT DTDOCM, NDOCCM, NRDOCM FROM " + SqlLibrary.getInstance().getFileLibraryName("CGLEG00F")
					+ " LEFT JOIN " + SqlLibrary.getInstance().getFileLibraryName("CGMOV00F") +
					" ON DTOPCM = DTO100 AND NONPCM = NON100 AND TPGICM = TPG100 AND AAPRCM = AAP100 AND NRR100 = NRRGCM " +
					"WHERE AAP200 = ? AND TPG200 = ? AND NON200 = ?";
		} else {
			if (!galileoVersion.toString().equals("V50")) {
				selectAbfmt00f = "SELECT DESCAF FROM " + SqlLibrary.getInstance().getFileLibraryName("ABFMT00F") +
						" WHERE NFILAF = 'CGMOV00F' AND NFLDAF = 'DSUPCM' AND NPGMAF = 'CGED' AND NRRIAF = 1";
			}
			// Only versions below V900000 refresh the DSUPCM offsets. For other versions the
			// offsets keep whatever they held before.
			if (galileoVersion.toString().compareTo("V900000") < 0) {
				retrievingDescriptionStructure();
			}

			// The bolla queries are built only when the offsets are known. NONP is matched as 7
			// characters, TPGI and AAPR as 1 each, then two DTRG bounds follow, for five
			// parameters in all.
			if(!tpgiPosition.equals("")) {
				selectCgmov00fBolla = "SELECT COUNT(DISTINCT CONTCM) AS NUM FROM " + SqlLibrary.getInstance().getFileLibraryName("CGMOV00F")
						+ " LEFT JOIN " + SqlLibrary.getInstance().getFileLibraryName("CGPCO00F") + " ON CONTCM = CONTCP " +
						"WHERE " +
						"SUBSTR(DSUPCM, " + tpgiPosition + ", 1) = ? AND " +
						"SUBSTR(DSUPCM, " + aaprPosition + ", 1) = ? AND " +
						"SUBSTR(DSUPCM, " + nonpPosition + ", 7) = ? AND " +
						"CLFOCP = 'F' AND DTRGCM BETWEEN ? AND ?";
				selectCgmov00fBollaConto = "SELECT DISTINCT CONTCM AS CONTCM FROM " + SqlLibrary.getInstance().getFileLibraryName("CGMOV00F")
						+ " LEFT JOIN " + SqlLibrary.getInstance().getFileLibraryName("CGPCO00F") + " ON CONTCM = CONTCP " +
						"WHERE " +
						"SUBSTR(DSUPCM, " + tpgiPosition + ", 1) = ? AND " +
						"SUBSTR(DSUPCM, " + aaprPosition + ", 1) = ? AND " +
						"SUBSTR(DSUPCM, " + nonpPosition + ", 7) = ? AND " +
						"CLFOCP = 'F' AND DTRGCM BETWEEN ? AND ?";
			}
		}

		// V80J412 sorts below V900000 yet also gets the CGLEG00F queries. They are matched by enum
		// name and built after the branch above.
		if (galileoVersion.name().equals("V80J412")) {
			selectCgleg00fC = "SELECT COUNT(DISTINCT CONTCM) AS NUM FROM " + SqlLibrary.getInstance().getFileLibraryName("CGLEG00F")
				+ " LEFT JOIN " + SqlLibrary.getInstance().getFileLibraryName("CGMOV00F") +
				" ON DTOPCM = DTO100 AND NONPCM = NON100 AND TPGICM = TPG100 AND AAPRCM = AAP100 AND NRR100 = NRRGCM " +
				"WHERE AAP200 = ? AND TPG200 = ? AND NON200 = ?";
			selectCgleg00fContoC = "SELECT DISTINCT CONTCM AS CONTCM FROM " + SqlLibrary.getInstance().getFileLibraryName("CGLEG00F")
				+ " LEFT JOIN " + SqlLibrary.getInstance().getFileLibraryName("CGMOV00F") +
				" ON DTOPCM = DTO100 AND NONPCM = NON100 AND TPGICM = TPG100 AND AAPRCM = AAP100 AND NRR100 = NRRGCM " +
				"WHERE AAP200 = ? AND TPG200 = ? AND NON200 = ?";
			selectCgleg00fDataC = "SELECT DTDOCM, NDOCCM, NRDOCM FROM " + SqlLibrary.getInstance().getFileLibraryName("CGLEG00F")
				+ " LEFT JOIN " + SqlLibrary.getInstance().getFileLibraryName("CGMOV00F") +
				" ON DTOPCM = DTO100 AND NONPCM = NON100 AND TPGICM = TPG100 AND AAPRCM = AAP100 AND NRR100 = NRRGCM " +
				"WHERE AAP200 = ? AND TPG200 = ? AND NON200 = ?";
		}
	}

}
