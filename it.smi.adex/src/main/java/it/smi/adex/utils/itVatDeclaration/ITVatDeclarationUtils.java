/*
 * Static helpers that read and update extraction header rows (CGLQT00F) and their detail rows
 * (CGLQD00F) through prepared statements from StatementFactory, plus lookups in company, subject,
 * activity and code tables. calculateTotals sums detail rows by VP reference, calls calculatedVP14
 * for the header-derived amounts, and returns one map; updateHeaderValidate writes that map back
 * onto the header. Stored file blobs are written to the temp directory, and a configured batch
 * file can be launched. Static state carries results between calls: a cached host version and
 * data-area flag, MANUDETT sums left by calculateTotals for getManu, and a zip entry name set by
 * unzipBytes for showFileXLSX. Most failures are rethrown as SQLException carrying the SQL text;
 * the last two lookups log and return a fallback instead.
 */
package it.smi.adex.utils.itVatDeclaration;

import com.ibm.as400.access.CharacterDataArea;
import com.ibm.as400.access.QSYSObjectPathName;

import it.smi.adex.Messages;
import it.smi.adex.enums.ItExtractStatusType;
import it.smi.adex.enums.ItPeriodQuarterType;
import it.smi.adex.enums.ItVPReferenceEnum;
import it.smi.adex.enums.VatDepositStatusTypeEnum;
import it.smi.adex.installation.galileoversions.AbstractInstaller;
import it.smi.adex.installation.galileoversions.AbstractInstaller.SmiVersion;
import it.smi.adex.utils.FiscalityEnvironment;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.adex.wrapper.PersonalizedProgramItVatDeclarationWrapper;
import it.smi.palmax.connection.ConnectionFactory;
import it.smi.palmax.remoting.iseries.connection.IConnectionISeries;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Blob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.log4j.Logger;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.nebula.widgets.formattedtext.BigDecimalFormatter;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

@SuppressWarnings("restriction")
public class ITVatDeclarationUtils {
	private static final Logger log = Logger.getLogger(ITVatDeclarationUtils.class);	
	/**
	 * Tri-state cache: null means the data area has not been checked yet. Once
	 * retrievingAutoInvoiceDataArea sets it to true or false it is never reset, so every later
	 * call returns that first result.
	 */
	private static Boolean isAutoInvoiceDataAreaPresent = null;
	/**
	 * Filled lazily by getGalileoVersion, or directly by retrievingGalileoVersion, which
	 * retrievingAutoInvoiceDataArea calls first.
	 */
	private static SmiVersion galileoVersion = null;
	/**
	 * Both auto-invoice codes stay empty until retrievingAutoInvoiceDataArea reads the data area
	 * successfully; the getters below just return them.
	 */
	private static String autoInvoiceCustomer = "";
	private static String autoInvoiceSupplier = "";
	/**
	 * The four ominovp sums are zeroed and rebuilt on each calculateTotals call from MAX(MANUDETT)
	 * per grouped detail row. getManu returns them, so its result always belongs to the most
	 * recent calculateTotals call, or is all zero before any call.
	 */
	private static BigDecimal ominovp2 = BigDecimal.ZERO;
	private static BigDecimal ominovp3 = BigDecimal.ZERO;
	private static BigDecimal ominovp4 = BigDecimal.ZERO;
	private static BigDecimal ominovp5 = BigDecimal.ZERO;
	/**
	 * Set by unzipBytes to the first zip entry name and read by showFileXLSX right after
	 * unzipping, to name the temp file.
	 */
	private static String outputFileName;
	
	/**
	 * Each of these names is both a column read from a header row and the key written into the
	 * header map by setHeaderMap.
	 */
	private final static String CFINTE = "CFINTE";
	private final static String DTIMP = "DTIMP";
	private final static String IMPPRE = "IMPPRE";
	private final static String FORFIR = "FORFIR";
	private final static String FLAGSUB = "FLAGSUB";
	private final static String CDFRABP = "CDFRABP";
	private final static String PIVAABP = "PIVAABP";
	private final static String CDCRABP = "CDCRABP";
	private final static String CDFIABP = "CDFIABP";
	private final static String CDDIABP = "CDDIABP";
	private final static String FIDIABP = "FIDIABP";

	/**
	 * setHeaderMap walks this array in order, and each element matches one switch label there.
	 */
	private final static String[] keysArray = new String[] { CFINTE, DTIMP, IMPPRE, FORFIR, FLAGSUB, CDFRABP, PIVAABP,
			CDCRABP, CDFIABP, CDDIABP, FIDIABP };

	/**
	 * Each amount has four names: the header column, then the map keys for the integer text, the
	 * first decimal digit and the second decimal digit that getPartOfANumber fills.
	 */
	private final static String VP14IVVERN = "VP14IVVERN";
	private final static String VP14IVVERNINT = "VP14IVVERNINT";
	private final static String VP14IVVERNFDEC = "VP14IVVERNFDEC";
	private final static String VP14IVVERNSDEC = "VP14IVVERNSDEC";

	private final static String VP14IVVERP = "VP14IVVERP";
	private final static String VP14IVVERPINT = "VP14IVVERPINT";
	private final static String VP14IVVERPFDEC = "VP14IVVERPFDEC";
	private final static String VP14IVVERPSDEC = "VP14IVVERPSDEC";

	private final static String VP13ACCDOV = "VP13ACCDOV";
	private final static String VP13ACCDOVINT = "VP13ACCDOVINT";
	private final static String VP13ACCDOVFDEC = "VP13ACCDOVFDEC";
	private final static String VP13ACCDOVSDEC = "VP13ACCDOVSDEC";

	private final static String VP12INTDOV = "VP12INTDOV";
	private final static String VP12INTDOVINT = "VP12INTDOVINT";
	private final static String VP12INTDOVFDEC = "VP12INTDOVFDEC";
	private final static String VP12INTDOVSDEC = "VP12INTDOVSDEC";

	private final static String VP11CREIMP = "VP11CREIMP";
	private final static String VP11CREIMPINT = "VP11CREIMPINT";
	private final static String VP11CREIMPFDEC = "VP11CREIMPFDEC";
	private final static String VP11CREIMPSDEC = "VP11CREIMPSDEC";

	private final static String VP10VERUE = "VP10VERUE";
	private final static String VP10VERUEINT = "VP10VERUEINT";
	private final static String VP10VERUEFDEC = "VP10VERUEFDEC";
	private final static String VP10VERUESDEC = "VP10VERUESDEC";

	private final static String VP9CREAP = "VP9CREAP";
	private final static String VP9CREAPINT = "VP9CREAPINT";
	private final static String VP9CREAPFDEC = "VP9CREAPFDEC";
	private final static String VP9CREAPSDEC = "VP9CREAPSDEC";

	private final static String VP8CREPP = "VP8CREPP";
	private final static String VP8CREPPINT = "VP8CREPPINT";
	private final static String VP8CREPPFDEC = "VP8CREPPFDEC";
	private final static String VP8CREPPSDEC = "VP8CREPPSDEC";

	private final static String VP7DEBPP = "VP7DEBPP";
	private final static String VP7DEBPPINT = "VP7DEBPPINT";
	private final static String VP7DEBPPFDEC = "VP7DEBPPFDEC";
	private final static String VP7DEBPPSDEC = "VP7DEBPPSDEC";

	private final static String VP6IVDOVN = "VP6IVDOVN";
	private final static String VP6IVDOVNINT = "VP6IVDOVNINT";
	private final static String VP6IVDOVNFDEC = "VP6IVDOVNFDEC";
	private final static String VP6IVDOVNSDEC = "VP6IVDOVNSDEC";

	private final static String VP6IVDOVP = "VP6IVDOVP";
	private final static String VP6IVDOVPINT = "VP6IVDOVPINT";
	private final static String VP6IVDOVPFDEC = "VP6IVDOVPFDEC";
	private final static String VP6IVDOVPSDEC = "VP6IVDOVPSDEC";

	private final static String VP5IVDETR = "VP5IVDETR";
	private final static String VP5IVDETRINT = "VP5IVDETRINT";
	private final static String VP5IVDETRFDEC = "VP5IVDETRFDEC";
	private final static String VP5IVDETRSDEC = "VP5IVDETRSDEC";

	private final static String VP4IVESIG = "VP4IVESIG";
	private final static String VP4IVESIGINT = "VP4IVESIGINT";
	private final static String VP4IVESIGFDEC = "VP4IVESIGFDEC";
	private final static String VP4IVESIGSDEC = "VP4IVESIGSDEC";

	private final static String VP3OPASS = "VP3OPASS";
	private final static String VP3OPASSINT = "VP3OPASSINT";
	private final static String VP3OPASSFDEC = "VP3OPASSFDEC";
	private final static String VP3OPASSSDEC = "VP3OPASSSDEC";

	private final static String VP2OATT = "VP2OATT";
	private final static String VP2OATTINT = "VP2OATTINT";
	private final static String VP2OATTFDEC = "VP2OATTFDEC";
	private final static String VP2OATTSDEC = "VP2OATTSDEC";

	/**
	 * Column names used both in SQL text and as map keys in getMapHeaderInfo, updateHeaderForm and
	 * calculatedVP14.
	 */
	private final static String VP13MTDAC = "VP13MTDAC";
	private final static String VP1OSTR = "VP1OSTR";
	private final static String VP1EECC = "VP1EECC";
	private final static String DTORAFR = "DTORAFR";
	private final static String UTENTFR = "UTENTFR";
	private final static String DATAORA = "DATAORA";
	private final static String UTENTE = "UTENTE";
	private final static String FILEBLOB = "FILEBLOB";
	private final static String NOMEFILE = "NOMEFILE";
	private final static String PROGESTR = "PROGESTR";
	private final static String NMODULO = "NMODULO";
	private final static String PROGFILE = "PROGFILE";
	private final static String ERRORI = "ERRORI";
	private final static String STATO = "STATO";
	private final static String MESE = "MESE";
	private final static String TRIMESTRE = "TRIMESTRE";
	
	/**
	 * True when anything exists at the configured path, whether it is a file or a directory.
	 */
	public static boolean checkExistPath() {
		File f = new File(SettingsUtils.getInstance().getDirectoryPathITVatDeclaration());
		return f.exists();
	}
	
	public static boolean checkBatPath() {
		File f = new File(SettingsUtils.getInstance().getBatPathITVatDeclaration());
		return f.exists();
	}

	/**
	 * Launches the configured batch file through cmd and returns as soon as the process has
	 * started. It does not wait for the batch file to finish and does not read its output.
	 */
	public static void batXmlExecute() throws Exception {
		File batFile = new File(SettingsUtils.getInstance().getBatPathITVatDeclaration());
		String batName = batFile.getName();
		// Only the bare file name goes to cmd /c, so the working directory set below must be the
		// batch file's own folder for the name to resolve.
		ProcessBuilder pb = new ProcessBuilder("cmd", "/c", batName);
		File dir = new File(batFile.getParent().toString());
		pb.directory(dir);
		try {
			// A failure to start the process is wrapped in a plain Exception whose message
			// includes the cause.
			pb.start();
		} catch (Exception e) {
			throw new Exception("Errore in esecuzione bat " + e);
		}
	}
	
	/**
	 * When either the base module or the declaration module is expired, shows an information
	 * dialog on the given shell and returns true. A caller should skip the send action in that
	 * case. When it returns false, no dialog is shown.
	 */
	public static boolean isSendFunctionDisabled(String text, Shell shell){
		boolean baseModuleExpired = FiscalityEnvironment.isBaseModuleExpired(); 
		boolean vatDeclITModuleExpired = FiscalityEnvironment.isVatDeclarationITModuleExpired();
		if (baseModuleExpired || vatDeclITModuleExpired){
			MessageDialog.openInformation(shell, text, Messages.licenzascadutafunzionenoneeseguibilecontrollarelepreferenze);
			return true;
		}else{
			return false;
		}
	}

	/**
	 * Returns true only when the one-character PERIODO value is exactly "T". Any other value, or
	 * no matching table row, gives false.
	 */
	public static boolean isQuarterDV() throws SQLException {
		/*
		 * controlla se l'azienda è mensile o trimestrale, tramite la tabella SMTAB para 01DV
		 */
		String selectPeriodo = "SELECT SUBSTR(XDATTB, 32, 1) AS PERIODO FROM "
				+ SqlLibrary.getInstance().getFileLibraryName("SMTAB00F") + " WHERE XTIPTB='01DV' AND XCODTB='D'";
		try {
			// On V50 the flag sits at position 24 of XDATTB instead of 32. If the version lookup
			// fails, the SQLException message carries the default position-32 query text.
			if (getGalileoVersion().equals(SmiVersion.V50))
				selectPeriodo = "SELECT SUBSTR(XDATTB, 24, 1) AS PERIODO FROM "
						+ SqlLibrary.getInstance().getFileLibraryName("SMTAB00F")
						+ " WHERE XTIPTB='01DV' AND XCODTB='D'";
		} catch (Exception e1) {
			throw new SQLException("problema in reperimento versione di Galileo per sql: " + selectPeriodo + e1);
		}

		// The read-only statement and result set are closed by try-with-resources even when the
		// early return is taken.
		try (PreparedStatement readStatement = StatementFactory.newReadOnlyPreparedStatement(selectPeriodo)) {
			try (ResultSet rsRead = readStatement.executeQuery()) {
				if (rsRead.next())
					return rsRead.getString("PERIODO").equals("T");
			}
		} catch (SQLException e) {
			throw new SQLException("problema in reperimento tipo liquidazione: " + e + ", causato da sql: " + selectPeriodo);
		}
		return false;
	}
	  
	/**
	 * Returns the next extraction progressive as MAX(PROGESTR) + 1 over the rows of the year that
	 * fall inside both the quarter range and the month range. Example: existing maxima of 3 give
	 * 4. When no rows match, MAX yields null, which is turned into 0, so the result is 1.
	 * trimestre must not be null, because it is compared with 4.
	 */
	public static BigDecimal progExtract(Boolean trimestrale, BigDecimal year, BigDecimal monthFrom, BigDecimal monthTo,
			BigDecimal trimestre) throws SQLException {

		String select = "SELECT MAX(" + PROGESTR + ") AS " + PROGESTR + " FROM "
				+ SqlLibrary.getInstance().getFileLibraryName("CGLQT00F") + " WHERE ANNO = ? AND TRIMESTRE BETWEEN ? AND ? AND MESE BETWEEN ? AND ? ";

		int i = 0;
		try (PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(select)) {
			i++; ps.setBigDecimal(i, year); 
			i++; ps.setBigDecimal(i, trimestre); 
			// Quarter 4 widens the upper bound to 5, so rows stored with TRIMESTRE 5 are counted
			// together with quarter 4. Example: trimestre 4 binds BETWEEN 4 AND 5, while trimestre
			// 2 binds BETWEEN 2 AND 2.
			i++; ps.setBigDecimal(i, trimestre.compareTo(new BigDecimal(4))== 0 ? new BigDecimal(5) : trimestre);
			i++; ps.setBigDecimal(i, monthFrom); 
			i++; ps.setBigDecimal(i, monthTo); 
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next()) {
					// An aggregate query always returns one row, so the null case here is the real
					// "no data" case. The ONE return below is only reached if the row is absent.
					BigDecimal progEstrazione = Optional.ofNullable(rs.getBigDecimal(PROGESTR)).orElse(BigDecimal.ZERO);
					return progEstrazione.add(BigDecimal.ONE);
				}
				return BigDecimal.ONE;
			}
		} catch (SQLException e) {
			throw new SQLException("errore in reperimento massimo progressivo estrazione: " + e + ", causato da sql: " + select);
		}
	} 
	
	/**
	 * Returns the STATO of every row that holds the highest PROGESTR within its own year, month
	 * and quarter, sorted ascending. Quarterly mode fixes MESE to 0..0 and takes the quarter from
	 * the combo text. Monthly mode fixes TRIMESTRE to 0..0 and uses the given months. Example:
	 * monthly, months 1..3 gives one state per month's latest extraction, or more if PROGESTR
	 * ties. An empty list means nothing has been extracted.
	 */
	public static List<String> stateExtractProgMax(Boolean trimestrale, BigDecimal year, String comboTrimestre,
			BigDecimal monthFrom, BigDecimal monthTo) throws Exception {
		List<String> state = new ArrayList<>();
		String select = "SELECT " + STATO + " FROM " + SqlLibrary.getInstance().getFileLibraryName("CGLQT00F")
				+ " AS T1 WHERE ANNO = ? AND TRIMESTRE BETWEEN ? AND ? AND MESE BETWEEN ? AND ?"
				+ " AND PROGESTR = (SELECT MAX(" + PROGESTR + ") FROM "
				+ SqlLibrary.getInstance().getFileLibraryName("CGLQT00F") + " AS T2 "
				+ "WHERE T2.ANNO=T1.ANNO AND T2.MESE=T1.MESE AND T2.TRIMESTRE=T1.TRIMESTRE)"
				+ " ORDER BY STATO ASC";

		int i = 0;
		try (PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(select)) {
			i++;
			ps.setBigDecimal(i, year);
			// trimestrale is unboxed here. A null value, like an unknown combo text, raises inside
			// the try and surfaces as the SQLException below.
			if (trimestrale) {
				BigDecimal trimestre = new BigDecimal(ItPeriodQuarterType.fromName(comboTrimestre).getValue());
				i++;
				ps.setBigDecimal(i, trimestre);
				i++;
				// Quarter 4 again extends to 5, as in progExtract.
				ps.setBigDecimal(i, trimestre.compareTo(new BigDecimal(4)) == 0 ? new BigDecimal(5) : trimestre);
				i++;
				// In quarterly mode only header rows stored with MESE 0 match.
				ps.setBigDecimal(i, BigDecimal.ZERO);
				i++;
				ps.setBigDecimal(i, BigDecimal.ZERO);
			} else {
				// In monthly mode only header rows stored with TRIMESTRE 0 match.
				i++;
				ps.setBigDecimal(i, BigDecimal.ZERO);
				i++;
				ps.setBigDecimal(i, BigDecimal.ZERO);
				i++;
				ps.setBigDecimal(i, monthFrom);
				i++;
				ps.setBigDecimal(i, monthTo);
			}
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					state.add(rs.getString(STATO));
				}
			}
		} catch (Exception e) {
			throw new SQLException("errore in reperimento stato estrazione del progressivo estrazione maggiore : " + e + ", causato da sql: " + select);
		}
		return state;
	}

	/**
	 * Builds the totals map for one header. Detail rows are grouped by VP reference and activity
	 * with IMPODETT summed, and the VP2 to VP5 sums are accumulated across activities. VP6 is VP4
	 * minus VP5. VP12 comes from a VP12 detail row if one exists, otherwise it is 1% of a positive
	 * interest base. The result also holds every key returned by calculatedVP14. Example: VP4
	 * 10000, VP5 4000, VP7 0, VP8 500 with FLAGINT 1 gives VP6 6000 and base 5500, so VP12 is
	 * 55.00.
	 */
	public static Map<String, BigDecimal> calculateTotals(BigDecimal progID, BigDecimal trimestre) throws SQLException {
		Map<String, BigDecimal> totalMap = new HashMap<String, BigDecimal>();
		// Resetting here makes getManu reflect only this progID, not a sum over earlier calls.
		ominovp2 = BigDecimal.ZERO;
		ominovp3 = BigDecimal.ZERO;
		ominovp4 = BigDecimal.ZERO;
		ominovp5 = BigDecimal.ZERO;
		
		BigDecimal impovp2 = BigDecimal.ZERO;
		BigDecimal impovp3 = BigDecimal.ZERO;
		BigDecimal impovp4 = BigDecimal.ZERO;
		BigDecimal impovp5 = BigDecimal.ZERO;
		BigDecimal impovp6 = BigDecimal.ZERO;
		BigDecimal calculatedVp12 = null;
		BigDecimal impovp12 = BigDecimal.ZERO;
		BigDecimal importo = BigDecimal.ZERO;

		// CGLQT00F is joined only to read the header's VP7DEBPP and VP8CREPP, which are identical
		// on every group. CGLQA00F supplies FLAGINT for the activity.
		String select = "SELECT RIFVP, ATTAZN, SUM(IMPODETT) AS SUMD, MAX(MANUDETT) AS MANUDETT, MAX(FLAGINT) AS FLAGINT, MAX(VP7DEBPP) AS VP7, MAX(VP8CREPP) AS VP8 FROM "
				+ SqlLibrary.getInstance().getFileLibraryName("CGLQD00F") + " AS D "
				+ "LEFT JOIN " + SqlLibrary.getInstance().getFileLibraryName("CGLQT00F") + " AS T ON T.PROGID=D.PROGTST "
				+ "LEFT JOIN " + SqlLibrary.getInstance().getFileLibraryName("CGLQA00F")
				+ " ON ATTAZN = TABGAAA WHERE PROGTST = ? GROUP BY RIFVP, ATTAZN ";
		
		try (PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(select)) {
			ps.setBigDecimal(1, progID);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					// The trimmed RIFVP selects the bucket, and references not listed fall to
					// default without affecting the sums.
					switch (ItVPReferenceEnum.fromValue(rs.getString("RIFVP").trim())) {
					case VP2: {
						impovp2 = impovp2.add(rs.getBigDecimal("SUMD"));
						ominovp2 = ominovp2.add(rs.getBigDecimal("MANUDETT"));
						break;
					}
					case VP3: {
						impovp3 = impovp3.add(rs.getBigDecimal("SUMD"));
						ominovp3 = ominovp3.add(rs.getBigDecimal("MANUDETT"));
						break;
					} 
					case VP4: {
						impovp4 = impovp4.add(rs.getBigDecimal("SUMD"));
						ominovp4 = ominovp4.add(rs.getBigDecimal("MANUDETT"));
						break;
					}
					case VP5: {
						impovp5 = impovp5.add(rs.getBigDecimal("SUMD"));
						ominovp5 = ominovp5.add(rs.getBigDecimal("MANUDETT"));
						break;
					}
					case VP12: {
						// VP12 is assigned, not added. If several activities carry a VP12 group,
						// the last one read wins.
						calculatedVp12 = rs.getBigDecimal("SUMD");
						break;
					}
					default:
						break;
					}
					// Interest is accumulated only for activities with FLAGINT 1 and a non-null
					// trimestre below 4. Quarters 4 and 5 never accrue interest here, while a
					// trimestre of 0 does pass this test.
					if (rs.getBigDecimal("FLAGINT") != null && rs.getBigDecimal("FLAGINT").compareTo(BigDecimal.ONE) == 0
							&& trimestre != null && trimestre.compareTo(new BigDecimal(4)) < 0) {
						// The interest base adds VP4 sums and subtracts VP5 sums, the same
						// direction as VP6.
						if (ItVPReferenceEnum.fromValue(rs.getString("RIFVP").trim()).equals(ItVPReferenceEnum.VP4)) {
							importo = importo.add(rs.getBigDecimal("SUMD"));
						} else if (ItVPReferenceEnum.fromValue(rs.getString("RIFVP").trim())
								.equals(ItVPReferenceEnum.VP5)) {
							importo = importo.subtract(rs.getBigDecimal("SUMD"));
						}
						// The header VP7 and VP8 values repeat on every row, so they are added
						// once, on the first row. They enter the base only when that first grouped
						// row itself meets the FLAGINT condition above.
						if (rs.isFirst()) {
							importo = importo.add(rs.getBigDecimal("VP7")).subtract(rs.getBigDecimal("VP8"));
						}
					}
				}
				totalMap.put(ItVPReferenceEnum.VP2.getValue(), impovp2);
				totalMap.put(ItVPReferenceEnum.VP3.getValue(), impovp3);
				totalMap.put(ItVPReferenceEnum.VP4.getValue(), impovp4);
				totalMap.put(ItVPReferenceEnum.VP5.getValue(), impovp5);
				impovp6 = impovp4.subtract(impovp5);
				totalMap.put(ItVPReferenceEnum.VP6.getValue(), impovp6);
				// A VP12 detail row takes priority. Without one, interest is computed only on a
				// strictly positive base, and otherwise VP12 stays zero.
				if (importo.signum() == 1 && calculatedVp12 == null) {
					impovp12 = calculatedInterests(importo);
				} else if(calculatedVp12 != null) {
					impovp12 = calculatedVp12;
				}
				totalMap.put(ItVPReferenceEnum.VP12.getValue(), impovp12);
				// This merge runs after VP12 is known because calculatedVP14 subtracts and adds
				// it. Its keys do not overlap the VP2 to VP6 and VP12 entries set above.
				totalMap.putAll(calculatedVP14(progID, impovp6, impovp12, trimestre));
			}
		} catch (Exception e) {
			// Every failure, including the SQLException from calculatedVP14, is wrapped again, so
			// the message can nest two SQL texts.
			throw new SQLException("errore in calcolo importi totali da righe dettaglio: " + e + ", causato da sql: " + select);
		}
		return totalMap;
	}

	/**
	 * True when any value has more than 15 significant digits as counted by BigDecimal.precision.
	 * Example: 1234567890123.45 has precision 15 and passes, while 12345678901234.56 has precision
	 * 16 and trips the check. Trailing zeros after the point count, so 100.00 has precision 5.
	 * Values must not be null.
	 */
	public static boolean lenghtMapValue(Map<String, BigDecimal> totalMap, BigDecimal progID) {
		for (Map.Entry<String, BigDecimal> entrymap : totalMap.entrySet()) {
			if (entrymap.getValue().precision() > 15) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Returns 1% of the amount rounded half-up to two decimals. Dividing by 100 is always exact,
	 * so no rounding error is raised before setScale. Example: 1234.56 becomes 12.3456, which
	 * rounds to 12.35.
	 */
	public static BigDecimal calculatedInterests(BigDecimal importo) {
		importo = importo.multiply(BigDecimal.ONE).divide(new BigDecimal(100)).setScale(2, RoundingMode.HALF_UP);
		return importo;
	}

	/**
	 * Reads the header row by PROGID and derives VP14 = VP6 + VP7 + VP12 - VP11 - VP8 - VP9 - VP10
	 * - VP13, except that quarter 5 forces it to zero. When no header row matches, every header
	 * amount stays zero. Example: VP6 6000, VP12 55, VP8 500, VP13 1000 and the rest 0 give VP14
	 * 4555. Non-null header amounts are expected, since they are added directly.
	 */
	public static Map<String, BigDecimal> calculatedVP14(BigDecimal progId, BigDecimal impovp6, BigDecimal impovp12,
			BigDecimal trimestre) throws SQLException {
		Map<String, BigDecimal> totalMap = new HashMap<String, BigDecimal>();
		String impovp1e = "";
		BigDecimal impovp1o = BigDecimal.ZERO;
		
		BigDecimal impovp13m = BigDecimal.ZERO;
		BigDecimal impovp7 = BigDecimal.ZERO;
		BigDecimal impovp11 = BigDecimal.ZERO;
		BigDecimal impovp8 = BigDecimal.ZERO;
		BigDecimal impovp9 = BigDecimal.ZERO;
		BigDecimal impovp10 = BigDecimal.ZERO;
		BigDecimal impovp13 = BigDecimal.ZERO;
		BigDecimal impovp14 = BigDecimal.ZERO;
		
		String select = "SELECT * FROM "
				+ SqlLibrary.getInstance().getFileLibraryName("CGLQT00F") + " WHERE PROGID = ? ";

		try (PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(select)) {
			ps.setBigDecimal(1, progId);
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next()) {
					impovp1e = rs.getString("VP1EECC");
					impovp1o = rs.getBigDecimal("VP1OSTR");
					
					impovp13m = rs.getBigDecimal("VP13MTDAC");
					impovp7 = rs.getBigDecimal("VP7DEBPP");
					impovp11 = rs.getBigDecimal("VP11CREIMP");
					impovp8 = rs.getBigDecimal("VP8CREPP");
					impovp9 = rs.getBigDecimal("VP9CREAP");
					impovp10 = rs.getBigDecimal("VP10VERUE");
					impovp13 = rs.getBigDecimal("VP13ACCDOV");
				}
				// Only quarter 5 zeroes VP14; a null trimestre takes the computed branch.
				if (trimestre != null && trimestre.compareTo(new BigDecimal(5)) == 0) {
					impovp14 = BigDecimal.ZERO;
				} else {
					impovp14 = impovp6.add(impovp7).add(impovp12)
							.subtract(impovp11).subtract(impovp8).subtract(impovp9).subtract(impovp10)
							.subtract(impovp13);
				}

				// VP1EECC is a text column. A blank value is stored as 0, and any other text must
				// parse as a number, otherwise the failure is wrapped into the SQLException below.
				totalMap.put("VP1EECC", new BigDecimal((impovp1e.trim().equals("") ? "0" : impovp1e.trim())));
				totalMap.put("VP1OSTR", impovp1o);
				totalMap.put("VP13MTDAC", impovp13m);
				totalMap.put(ItVPReferenceEnum.VP7.getValue(), impovp7);
				totalMap.put(ItVPReferenceEnum.VP11.getValue(), impovp11);
				totalMap.put(ItVPReferenceEnum.VP8.getValue(), impovp8);
				totalMap.put(ItVPReferenceEnum.VP9.getValue(), impovp9);
				totalMap.put(ItVPReferenceEnum.VP10.getValue(), impovp10);
				totalMap.put(ItVPReferenceEnum.VP13.getValue(), impovp13);
				totalMap.put(ItVPReferenceEnum.VP14.getValue(), impovp14);

				// A negative VP14 counts as zero for the three derived amounts below.
				BigDecimal impoPositiveVp14 = impovp14.signum() > 0 ? impovp14 : BigDecimal.ZERO;
				// Continuing the example, 4555 + 1000 gives 5555 for both BSMTPREV and ACCMTEFF.
				totalMap.put("BSMTPREV", impoPositiveVp14.add(impovp13));
				// 88% of the same base, rounded half-up. Example: 5555 × 88 = 488840, and dividing
				// by 100 gives 4888.40.
				totalMap.put("ACCMTPREV", impoPositiveVp14.add(impovp13).multiply(new BigDecimal(88))
						.divide(new BigDecimal(100)).setScale(2, RoundingMode.HALF_UP));
				totalMap.put("ACCMTEFF", impoPositiveVp14.add(impovp13));
			}
		} catch (Exception e) {
			throw new SQLException("errore in calcolo importi per vp14: " + e + ", causato da sql: " + select);
		}
		return totalMap;
	}

	/**
	 * Writes state, error text, user, timestamp and the computed totals onto the header row. If
	 * any total is too long, it shows an error dialog and returns false without updating. The map
	 * must hold VP2 to VP6, VP12 and VP14 as calculateTotals builds them, and errore must not be
	 * null. Display.getCurrent only returns a display on the SWT UI thread, so the dialog branch
	 * needs that thread.
	 */
	public static boolean updateHeaderValidate(String stato, Map<String, BigDecimal> totalMap, String errore,
			BigDecimal progId) throws SQLException {
		if (lenghtMapValue(totalMap, progId)) {
			MessageDialog.openError(Display.getCurrent().getActiveShell(), Messages.itliquidazioneiva,
					Messages.msgvplunghezza);
			return false;
		}

		String validateUpdate = "UPDATE " + SqlLibrary.getInstance().getFileLibraryName("CGLQT00F") + " SET " + STATO
				+ " = ?, " + ERRORI + " = ?, " + UTENTE + " = ? , " + DATAORA + " = ? ," + " " + UTENTFR + " = ? ,"
				+ DTORAFR + " = ?," + " " + VP2OATT + " = ?, " + VP3OPASS + " = ? , " + VP4IVESIG + " = ? , "
				+ VP5IVDETR + " = ? , " + VP6IVDOVP + " = ? , " + VP6IVDOVN + " = ? , " + VP12INTDOV + " = ?,"
				+ " " + VP14IVVERP + " = ?, " + VP14IVVERN + " = ?"
				+ " WHERE PROGID = ?";
		// The connection user is stored upper-cased in UTENTE, and also in UTENTFR when an error
		// text is present.
		String currentUser = ConnectionFactory.getInstance().getDefaultConnection().getCurrentUser().toUpperCase();
		DateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSSSS");
		String date = "0";
		try {
			// The current time is reparsed through df and reformatted as yyyyMMddHHmmss for the
			// numeric timestamp column. If parsing fails, 0 is stored.
			date = formatter.format(df.parse(df.format(new Date())));
		} catch (ParseException e) {
			date = "0";
		}
		
		try (PreparedStatement statement = StatementFactory.newPreparedStatement(validateUpdate)) {
			statement.setString(1,stato);
			statement.setString(2,errore);
			statement.setString(3, currentUser);
            // The timestamp is a 14-digit yyyyMMddHHmmss number, or 0 if parsing failed.
            statement.setBigDecimal(4,new BigDecimal(date));
            // With no error text, UTENTFR and DTORAFR are cleared to "" and 0. Otherwise they
            // receive the same user and timestamp as UTENTE and DATAORA.
            if(errore.isEmpty()) {
				statement.setString(5,"");
				statement.setBigDecimal(6,BigDecimal.ZERO);
			} else {
				statement.setString(5, currentUser);
				statement.setBigDecimal(6, new BigDecimal(date));
			}
			statement.setBigDecimal(7,totalMap.get(ItVPReferenceEnum.VP2.getValue()));
			statement.setBigDecimal(8,totalMap.get(ItVPReferenceEnum.VP3.getValue()));
			statement.setBigDecimal(9,totalMap.get(ItVPReferenceEnum.VP4.getValue()));
			statement.setBigDecimal(10,totalMap.get(ItVPReferenceEnum.VP5.getValue()));
			// VP6 is split by sign into two non-negative columns: the P column gets a positive
			// value and the N column gets the magnitude of a negative one. Example: VP6 -200
			// stores 0 in VP6IVDOVP and 200 in VP6IVDOVN. A zero VP6 puts 0 in both.
			statement.setBigDecimal(11,totalMap.get(ItVPReferenceEnum.VP6.getValue()).signum() == 1 
					? totalMap.get(ItVPReferenceEnum.VP6.getValue()).abs() 
							: BigDecimal.ZERO);
			statement.setBigDecimal(12,totalMap.get(ItVPReferenceEnum.VP6.getValue()).signum() == -1 
					? totalMap.get(ItVPReferenceEnum.VP6.getValue()).abs() 
							: BigDecimal.ZERO);
			statement.setBigDecimal(13,totalMap.get(ItVPReferenceEnum.VP12.getValue()));
			// VP14 is split into VP14IVVERP and VP14IVVERN by the same sign rule as VP6.
			statement.setBigDecimal(14,totalMap.get(ItVPReferenceEnum.VP14.getValue()).signum() == 1 
					? totalMap.get(ItVPReferenceEnum.VP14.getValue()).abs() 
							: BigDecimal.ZERO);
			statement.setBigDecimal(15,totalMap.get(ItVPReferenceEnum.VP14.getValue()).signum() == -1 
					? totalMap.get(ItVPReferenceEnum.VP14.getValue()).abs() 
							: BigDecimal.ZERO);
			statement.setBigDecimal(16,progId);
			statement.executeUpdate();
			return true;
		} catch(SQLException e) {
			throw new SQLException("Errore in aggiornamento file CGLQT00F: " + e + ", causata da " + validateUpdate);
		}
	}

	/**
	 * Writes the header fields that come from the form, keyed the same way calculatedVP14 keys its
	 * map. Every key read here must be present, and VP1EECC is written as the text of its
	 * BigDecimal.
	 */
	public static void updateHeaderForm(Map<String, BigDecimal> impoMap, BigDecimal progId) throws SQLException {

		String validateUpdate = "UPDATE " + SqlLibrary.getInstance().getFileLibraryName("CGLQT00F") + " SET " + VP1EECC
				+ " = ?, " + VP1OSTR + " = ? , " + VP7DEBPP + " = ? , " + VP8CREPP + " = ? , " + VP9CREAP + " = ? , "
				+ VP10VERUE + " = ?," + " " + VP11CREIMP + " = ?, " + VP13ACCDOV + " = ?, " + VP13MTDAC + " = ?"
				+ " WHERE PROGID = ?";
		try (PreparedStatement statement = StatementFactory.newPreparedStatement(validateUpdate)) {
	    	statement.setString(1,impoMap.get(VP1EECC).toString());
	    	statement.setBigDecimal(2,impoMap.get(VP1OSTR));
	    	statement.setBigDecimal(3,impoMap.get(ItVPReferenceEnum.VP7.getValue()));
	    	statement.setBigDecimal(4,impoMap.get(ItVPReferenceEnum.VP8.getValue()));
	    	statement.setBigDecimal(5,impoMap.get(ItVPReferenceEnum.VP9.getValue()));
	    	statement.setBigDecimal(6,impoMap.get(ItVPReferenceEnum.VP10.getValue()));
	    	statement.setBigDecimal(7,impoMap.get(ItVPReferenceEnum.VP11.getValue()));
	    	statement.setBigDecimal(8,impoMap.get(ItVPReferenceEnum.VP13.getValue()));
	    	statement.setBigDecimal(9,impoMap.get(VP13MTDAC));
	    	statement.setBigDecimal(10,progId);
	    	statement.executeUpdate();    
		} catch(SQLException e) {
			throw new SQLException("Errore in aggiornamento file CGLQT00F da form: " + e + ", causata da " + validateUpdate);
		}
	}
	
	/**
	 * Updates only state, error text, user and timestamp. Unlike updateHeaderValidate, it leaves
	 * UTENTFR, DTORAFR and every amount untouched.
	 */
	public static void updateStateHeader(String stato, String errore, BigDecimal progId) throws SQLException {

		String updateHeader = "UPDATE " + SqlLibrary.getInstance().getFileLibraryName("CGLQT00F") + " SET " + STATO
				+ " = ?, " + ERRORI + " = ?, " + UTENTE + " = ? , " + DATAORA + " = ? "
				+ " WHERE PROGID = ?";
		String currentUser = ConnectionFactory.getInstance().getDefaultConnection().getCurrentUser().toUpperCase();
		DateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSSSS");
		String date = "0";
		try {
			// Same timestamp scheme as updateHeaderValidate: 14 digits, or 0 if parsing fails.
			date = formatter.format(df.parse(df.format(new Date())));
		} catch (ParseException e) {
			date = "0";
		}
		try (PreparedStatement statement = StatementFactory.newPreparedStatement(updateHeader)) {
			statement.setString(1,stato);
			statement.setString(2,errore);
			statement.setString(3, currentUser);
            statement.setBigDecimal(4,new BigDecimal(date));
			statement.setBigDecimal(5,progId);
			statement.executeUpdate();
		} catch(SQLException e) {
			throw new SQLException("Errore in aggiornamento file CGLQT00F: " + e + ", causata da " + updateHeader);
		}
	}

	/**
	 * Removes one extraction. Detail rows (PROGTST) are deleted before the header (PROGID), as two
	 * separate statements, each failure wrapped with its own SQL text.
	 */
	public static void deleteExtract(BigDecimal progId) throws SQLException {			
		String deleteD = "DELETE FROM " + SqlLibrary.getInstance().getFileLibraryName("CGLQD00F")+" WHERE PROGTST = ?";
		try (PreparedStatement statement = StatementFactory.newPreparedStatement(deleteD)) {
        statement.setBigDecimal(1,progId);
		statement.executeUpdate();
		} catch(SQLException e) {
			throw new SQLException("Errore in cancellazione file righe: " + e + ", causata da " + deleteD);
		}
		String deleteT = "DELETE FROM " + SqlLibrary.getInstance().getFileLibraryName("CGLQT00F")+" WHERE PROGID = ?";	
		try (PreparedStatement statement = StatementFactory.newPreparedStatement(deleteT)) {
	    	statement.setBigDecimal(1,progId);
			statement.executeUpdate();
		} catch(SQLException e) {
			throw new SQLException("Errore in cancellazione file testate: " + e + ", causata da " + deleteT);
		}			
	}
	
	/**
	 * Highest PROGID in the detail table, or 0 when the table is empty.
	 */
	public static BigDecimal getDetailProgMax() throws SQLException {
		String select = "SELECT MAX(PROGID) AS PROGID FROM " + SqlLibrary.getInstance().getFileLibraryName("CGLQD00F");
		try (PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(select)) {
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next()) {
					return Optional.ofNullable(rs.getBigDecimal("PROGID")).orElse(BigDecimal.ZERO);
				}
			}
		} catch (SQLException e) {
			throw new SQLException("Errore in reperimento massimo progressivo del dettaglio: " + e	+ ", causato da " + select);
		}
		return BigDecimal.ZERO;
	}
	
	/**
	 * PROGID of the VP12 detail row with the highest id for this header. Returns null when none
	 * exists, because MAX over no rows still yields one row holding null. progTst is written into
	 * the SQL text through its toString.
	 */
	public static BigDecimal getDetailVP12Prog(BigDecimal progTst) throws SQLException {
		String select = "SELECT MAX(PROGID) AS PROGID FROM " + SqlLibrary.getInstance().getFileLibraryName("CGLQD00F") + " WHERE PROGTST = " + progTst + " AND  RIFVP = '" + ItVPReferenceEnum.VP12.getValue() + "'";
		try (PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(select)) {
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next()) {
					return rs.getBigDecimal("PROGID");
				}
			}
		} catch (SQLException e) {
			throw new SQLException("Errore in reperimento massimo progressivo del dettaglio record vp12: " + e	+ ", causato da " + select);
		}
		return null;
	}

	/**
	 * Highest PROGID in the header table, or 0 when it is empty.
	 */
	public static BigDecimal getHeaderProgMax() throws SQLException {
		String select = "SELECT MAX(PROGID) AS PROGID FROM " + SqlLibrary.getInstance().getFileLibraryName("CGLQT00F");
		try (PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(select)) {
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next()) {
					return Optional.ofNullable(rs.getBigDecimal("PROGID")).orElse(BigDecimal.ZERO);
				}
			}
		} catch (SQLException e) {
			throw new SQLException("Errore in reperimento massimo progressivo del dettaglio: " + e	+ ", causato da " + select);
		}
		return BigDecimal.ZERO;
	}

	/**
	 * Writes the header's stored blob to the JVM temp directory under the trimmed NOMEFILE name,
	 * replacing any file of that name, and returns that File. Returns null when no header matches.
	 * The blob is read whole into memory, and its length is cast to int.
	 */
	public static File showFileXML(String progId) throws Exception {
		File cf = null;
		String sql = "SELECT " + NOMEFILE + ", " + FILEBLOB + " "
					+ "FROM " + SqlLibrary.getInstance().getFileLibraryName("CGLQT00F") + " "
					+ "WHERE PROGID = ?";
		sql = String.format(sql);
	
		try (PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(sql)) {
			// progId is bound as a string against the PROGID column.
			ps.setString(1, progId);
			try (ResultSet rs = ps.executeQuery()) {

				if (rs.next()) {
					String name = rs.getString(NOMEFILE).trim();
					Blob blob = rs.getBlob(FILEBLOB);
					byte[] fileBlob = blob.getBytes(1, (int) blob.length());
					String fileTemp = System.getProperty("java.io.tmpdir") + System.getProperty("file.separator") + name;
					cf = new File(fileTemp);
					// try-with-resources closes the stream even if write fails.
					try (OutputStream out = new FileOutputStream(fileTemp)) {
						out.write(fileBlob);
					}

				}
			}
		}
		return cf;
	}
	
	/**
	 * Returns the subject row's fields as trimmed text, using only the first row of CGLQS00F. An
	 * empty table gives an empty map. The numeric columns become text through BigDecimal.toString.
	 */
	public static Map<String, String> getSubjectDeclaration() throws Exception{
		Map<String, String> subjectDeclaration = new HashMap<String, String>();

		String selectSubject = "SELECT * FROM " + SqlLibrary.getInstance().getFileLibraryName("CGLQS00F");
		
		try (PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(selectSubject)) {
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next()) {
					subjectDeclaration.put(CFINTE, rs.getString(CFINTE).trim());
					subjectDeclaration.put(DTIMP, rs.getBigDecimal(DTIMP).toString().trim());
					subjectDeclaration.put(IMPPRE, rs.getBigDecimal(IMPPRE).toString().trim());
					subjectDeclaration.put(FORFIR, rs.getBigDecimal(FORFIR).toString().trim());
					subjectDeclaration.put("RICHDTIMP", rs.getBigDecimal("RICHDTIMP").toString().trim());
				}
			}
		} catch (Exception e) {
			throw new SQLException("errore in reperimento soggetto dichiarante : " + e	+ ", causato da sql: " + selectSubject);
		}
		
		return subjectDeclaration;
	}
	
	/**
	 * Reads the first ABFIS00F row into the ABP-named keys that setHeaderMap also uses. An empty
	 * table gives an empty map.
	 */
	public static Map<String, String> retrievingCompanyData() throws SQLException {
		String abfisDataSelect = "SELECT * FROM "
								+ SqlLibrary.getInstance().getFileLibraryName("ABFIS00F")
								+ " FETCH FIRST 1 ROWS ONLY";
		
		Map<String, String> companyDataMap = new HashMap<String, String>();
		
		try (PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(abfisDataSelect)) {
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next()) {
					// CDCRFI is numeric, so its text may be a single digit that is padded to two
					// characters below.
					String chargeCode = rs.getBigDecimal("CDCRFI").toString().trim();
					String vatNumber = rs.getString("PIVAFI").trim();
					// partita IVA completata con zeri a sinistra fino a 11 cifre
					if(vatNumber.length() < 11) {
						// Example: "123456789" has 9 characters and gets 2 zeros, giving
						// "00123456789". Values with 11 or more characters are left as they are.
						vatNumber = "00000000000".substring(0, 11 - vatNumber.length()) 
										+ vatNumber;
					}
					companyDataMap.put("CDFRABP", rs.getString("CDFRFI").trim());
					companyDataMap.put("PIVAABP", vatNumber);
					// Example: charge code 5 becomes "05", while 12 stays "12".
					companyDataMap.put("CDCRABP", 
										chargeCode.length() == 1 ?
												"0" + chargeCode : chargeCode);
					companyDataMap.put("CDFIABP", rs.getString("CDFIFI").trim());
				}
			}
		} catch (SQLException e) {
			throw new SQLException("errore in reperimento informazioni da ABFIS00F: " + e	+ ", causato da sql: " + abfisDataSelect);
		}
		
		return companyDataMap;
	}
	
	/**
	 * Reads the first ABFIS15V row into the CDDIABP and FIDIABP keys. An empty view gives an empty
	 * map.
	 */
	public static Map<String, String> retrievingAbfis01() throws SQLException {
		String abfis01DataSelect = "SELECT * FROM "
								+ SqlLibrary.getInstance().getFileLibraryName("ABFIS15V");
		
		Map<String, String> companyDataMap = new HashMap<String, String>();
		
		try (PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(abfis01DataSelect)) {
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next()) {
					companyDataMap.put("CDDIABP", rs.getString("CDDIF1").trim());
					companyDataMap.put("FIDIABP", rs.getString("FIDIF1").trim());
				}
			}
		} catch (SQLException e) {
			throw new SQLException("errore in reperimento informazioni da ABFIS15V: " + e	+ ", causato da sql: " + abfis01DataSelect);
		}
		
		return companyDataMap;
	}

	/**
	 * On the first call, reads the DSIEXCEE character data area from the library list of the
	 * current host connection. It keeps two trimmed codes from fixed positions and caches whether
	 * the area counts as present. Any exception, from the version lookup or a missing area
	 * included, is logged at debug level and caches false. Later calls return the cached flag
	 * without touching the host.
	 */
	public static boolean retrievingAutoInvoiceDataArea() {
		if (isAutoInvoiceDataAreaPresent == null) {
			try {
				retrievingGalileoVersion();
				IConnectionISeries connection = (IConnectionISeries) ConnectionFactory.getInstance().getCurrentISeriesConnection();
				QSYSObjectPathName path = new QSYSObjectPathName("*LIBL", "DSIEXCEE", "DTAARA");
				CharacterDataArea dataArea = new CharacterDataArea(connection.getConnection(), path.getPath());
				// read() is called once per code, so the area is fetched twice. The customer comes
				// from characters 2 to 11 and the supplier from 12 to 21, and the area must hold
				// at least 22 characters.
				autoInvoiceCustomer = dataArea.read().substring(2, 12).trim();
				autoInvoiceSupplier = dataArea.read().substring(12, 22).trim();
				isAutoInvoiceDataAreaPresent = true;
				// galileoVersion was set just above. For V80J412, an area with both codes blank is
				// treated as absent.
				if (galileoVersion.name().equals("V80J412") && autoInvoiceCustomer.equals("") && autoInvoiceSupplier.equals("")) {
					isAutoInvoiceDataAreaPresent = false;
				}
			} catch (Exception e) {
				log.debug(e.getMessage());
				isAutoInvoiceDataAreaPresent = false;
			}
		}
		return isAutoInvoiceDataAreaPresent;
	}

	/**
	 * Always asks AbstractInstaller again and overwrites the cache. Failures are wrapped in a
	 * plain Exception.
	 */
	public static void retrievingGalileoVersion() throws Exception {
		try {
			galileoVersion = AbstractInstaller.getSmiVersion();
		} catch (Exception e) {
			throw new Exception("Errore in reperimento versione di Galileo: " + e);
		}
	}
	
	/**
	 * Fetches the version once and then serves the cached value.
	 */
	public static SmiVersion getGalileoVersion() throws Exception {
		if (galileoVersion == null) {
			retrievingGalileoVersion();
		}
		return galileoVersion;
	}

	public static String getAutoInvoiceSupplier() {
		return autoInvoiceSupplier;
	}
	
	public static String getAutoInvoiceCustomer() {
		return autoInvoiceCustomer;
	}
	
	public static void personalizedProgramPostExtraction(BigDecimal progID){
		PersonalizedProgramItVatDeclarationWrapper pgmPostExtraction = new PersonalizedProgramItVatDeclarationWrapper();
		// Delegates to the wrapper with the "PO" code and this extraction's id.
		pgmPostExtraction.invoke("PO",progID);
	}
	
	/**
	 * Returns true in two cases. The first is a call from the declaration with a header state that
	 * maps to B. The second is a call from elsewhere whose deposit is not read-only. When
	 * calledFromVatDeclaration is false, statoTst is never read, so it may be null.
	 */
	public static boolean setEnabledFieldsAndFunctions(boolean calledFromVatDeclaration, boolean isVatDepositReadOnly, String statoTst) {
		if (calledFromVatDeclaration && ItExtractStatusType.fromValue(statoTst.trim()).equals(ItExtractStatusType.B)) {
			return true;
		} else if(!calledFromVatDeclaration && !isVatDepositReadOnly) {
			return true; 
		} else {
			return false;
		}
	}

	/**
	 * A new map each call, holding the sums left by the last calculateTotals run.
	 */
	public static Map<String, BigDecimal> getManu() {
		Map<String, BigDecimal> vpManu = new HashMap<String, BigDecimal>();
		vpManu.put(ItVPReferenceEnum.VP2.getValue(), ominovp2);
		vpManu.put(ItVPReferenceEnum.VP3.getValue(), ominovp3);
		vpManu.put(ItVPReferenceEnum.VP4.getValue(), ominovp4);
		vpManu.put(ItVPReferenceEnum.VP5.getValue(), ominovp5);
		return vpManu;
	}
	
	/**
	 * Maps each trimmed TABGAAA to its untrimmed TIPTRM. When codes collide after trimming, the
	 * row read last wins.
	 */
	public static Map<String, String> getRecordCompanyActivity() throws Exception{
		Map<String, String> companyActivity = new HashMap<String, String>();

		String selectCompanyActivity = "SELECT * FROM " + SqlLibrary.getInstance().getFileLibraryName("CGLQA00F");
		
		try (PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(selectCompanyActivity)) {
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					companyActivity.put(rs.getString("TABGAAA").trim(), rs.getString("TIPTRM"));
				}
			}
		} catch (Exception e) {
			throw new SQLException("errore in reperimento record attività aziendale : " + e	+ ", causato da sql: " + selectCompanyActivity);
		}
		
		return companyActivity;
	}
	
	/**
	 * Maps each trimmed TABGACI to a two-element list, ESCLATT then ESCLPASS, both untrimmed. When
	 * codes collide, the row read last wins.
	 */
	public static Map<String, List<String>> getRecordVATCode() throws Exception{
		Map<String, List<String>> VatCode = new HashMap<String, List<String>>();

		String selectVatCode = "SELECT * FROM " + SqlLibrary.getInstance().getFileLibraryName("CGLQI00F");
		
		try (PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(selectVatCode)) {
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					List<String> excludingValue = new ArrayList<String>();
					excludingValue.add(rs.getString("ESCLATT"));
					excludingValue.add(rs.getString("ESCLPASS"));
					VatCode.put(rs.getString("TABGACI").trim(), excludingValue);
				}
			}
		} catch (Exception e) {
			throw new SQLException("errore in reperimento record attività aziendale : " + e	+ ", causato da sql: " + selectVatCode);
		}
		
		return VatCode;
	}
	
	/**
	 * Returns false without querying when trimestre is null or 0. Otherwise it is true when at
	 * least one header in the month range, quarter and year has a detail row whose activity has
	 * FLAGSUB 1.
	 */
	public static Boolean getSubfornitura(BigDecimal daMese, BigDecimal aMese, BigDecimal trimestre, BigDecimal anno) throws Exception {			
		if(trimestre == null || trimestre.compareTo(BigDecimal.ZERO) == 0)
			return false;
		Boolean subFornitura = false;
		
		String countSubFornitura = "SELECT COUNT(*) AS COUNT FROM "
				+ SqlLibrary.getInstance().getFileLibraryName("CGLQT00F") + " AS CGLQT "
				+ "LEFT JOIN " + SqlLibrary.getInstance().getFileLibraryName("CGLQD00F") + " AS CGLQD ON CGLQD.PROGTST=CGLQT.PROGID "
				+ "LEFT JOIN " + SqlLibrary.getInstance().getFileLibraryName("CGLQA00F") + " AS CGLQA ON CGLQD.ATTAZN=CGLQA.TABGAAA "
				+ "WHERE CGLQA.FLAGSUB=1 AND MESE BETWEEN ? AND ? AND TRIMESTRE = ?"
				+ " AND ANNO = ?";
						
		try (PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(countSubFornitura)) {
			ps.setBigDecimal(1, daMese);
			ps.setBigDecimal(2, aMese);
			ps.setBigDecimal(3, trimestre);
			ps.setBigDecimal(4, anno);

			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next()) {
					subFornitura = rs.getInt("COUNT") != 0;
				}
			}
		} catch (Exception e) {
			throw new SQLException("errore in reperimento subfornitura : " + e	+ ", causato da sql: " + countSubFornitura);
		}
		
		return subFornitura;
	}
	
	/**
	 * Same rule as getSubfornitura, but testing the activity's FLAGINT flag instead of FLAGSUB.
	 */
	public static Boolean getInteressi(BigDecimal daMese, BigDecimal aMese, BigDecimal trimestre, BigDecimal anno) throws Exception {			
		if(trimestre == null || trimestre.compareTo(BigDecimal.ZERO) == 0)
			return false;
		Boolean interessi = false;
		
		String countInteressi = "SELECT COUNT(*) AS COUNT FROM "
				+ SqlLibrary.getInstance().getFileLibraryName("CGLQT00F") + " AS CGLQT "
				+ "LEFT JOIN " + SqlLibrary.getInstance().getFileLibraryName("CGLQD00F") + " AS CGLQD ON CGLQD.PROGTST=CGLQT.PROGID "
				+ "LEFT JOIN " + SqlLibrary.getInstance().getFileLibraryName("CGLQA00F") + " AS CGLQA ON CGLQD.ATTAZN=CGLQA.TABGAAA "
				+ "WHERE CGLQA.FLAGINT=1 AND MESE BETWEEN ? AND ? AND TRIMESTRE = ?"
				+ " AND ANNO = ?";
						
		try (PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(countInteressi)) {
			ps.setBigDecimal(1, daMese);
			ps.setBigDecimal(2, aMese);
			ps.setBigDecimal(3, trimestre);
			ps.setBigDecimal(4, anno);

			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next()) {
					interessi = rs.getInt("COUNT") != 0;
				}
			}
		} catch (Exception e) {
			throw new SQLException("errore in reperimento interessi : " + e	+ ", causato da sql: " + countInteressi);
		}
		
		return interessi;
	}
	
	/**
	 * Lists, as text, the PROGIDs of headers with STATO 'C' in the month range, quarter and year,
	 * ordered by month.
	 */
	public static List<String> progCreaXml(BigDecimal daMese, BigDecimal aMese, BigDecimal trimestre, BigDecimal anno) throws SQLException {
		String operatore = " = ";
		if(trimestre != null){
			// Quarter 4 switches to >=, so headers stored with quarter 5 are included too. Any
			// other quarter must match exactly.
			operatore = trimestre.compareTo(new BigDecimal(4))== 0 ? " >= " : " = ";
		}
		List<String> progTst = new ArrayList<>();
		String progEstr = "SELECT PROGID,MESE FROM " + SqlLibrary.getInstance().getFileLibraryName("CGLQT00F")
				+ " WHERE MESE BETWEEN ? AND ? AND TRIMESTRE " + operatore + "? AND ANNO = ? AND STATO='C' ORDER BY MESE";
		
		try (PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(progEstr)) {
			ps.setBigDecimal(1, daMese);
			ps.setBigDecimal(2, aMese);
			ps.setBigDecimal(3, trimestre);
			ps.setBigDecimal(4, anno);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					progTst.add(rs.getBigDecimal("PROGID").toString());
				}
			}
		} catch (Exception e) {
			throw new SQLException("errore in reperimento prog estrazione per creazione xml : " + e + ", causato da sql: " + progEstr);
		}
		return progTst;
	}
	
	/**
	 * Returns one map per selected header row, ordered by month. A status equal to I's value
	 * selects by PROGFILE using fileProg, and also fills headerMap. Any other status selects a
	 * single PROGID. Each map holds raw header columns, plus every VP amount split into integer
	 * text and two decimal digits.
	 */
	public static List<Map<String,Object>> getMapHeaderInfo(String status, BigDecimal progId, BigDecimal fileProg, Map<String, String> headerMap) throws SQLException {
		String whereAdd = status.trim().equals(ItExtractStatusType.I.getValue()) ? " WHERE PROGFILE = ?" : " WHERE PROGID = ?";
		String headerInfoSelect = "SELECT * FROM "
					+ SqlLibrary.getInstance().getFileLibraryName("CGLQT00F") + whereAdd + " ORDER BY MESE";
		Map<String,Object> refVpMap = new HashMap<String,Object>();
		List<Map<String,Object>> refVpList = new ArrayList<Map<String,Object>>();
		int i = 0;
		try (PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(headerInfoSelect)) {
			 i++; ps.setBigDecimal(i, status.trim().equals(ItExtractStatusType.I.getValue()) ? fileProg : progId);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {	
					// A fresh map per row keeps the list entries independent of each other.
					refVpMap = new HashMap<String,Object>();
					if(status.trim().equals(ItExtractStatusType.I.getValue())) {
						// setHeaderMap only adds missing keys, so with several rows the first
						// row's values are the ones kept.
						setHeaderMap(headerMap, rs);
					}
					refVpMap.put(TRIMESTRE, rs.getBigDecimal(TRIMESTRE));
					refVpMap.put(MESE, rs.getBigDecimal(MESE));
					refVpMap.put(STATO, rs.getString(STATO));
					refVpMap.put(ERRORI, rs.getString(ERRORI));
					refVpMap.put(PROGFILE, rs.getBigDecimal(PROGFILE));
					refVpMap.put(NMODULO, rs.getString(NMODULO));
					refVpMap.put(PROGESTR, rs.getBigDecimal(PROGESTR));
					refVpMap.put(NOMEFILE, rs.getString(NOMEFILE));
					refVpMap.put(FILEBLOB, rs.getBlob(FILEBLOB));
					refVpMap.put(UTENTE, rs.getString(UTENTE));
					refVpMap.put(DATAORA ,  rs.getBigDecimal(DATAORA));
					refVpMap.put(UTENTFR, rs.getString(UTENTFR));
					refVpMap.put(DTORAFR, rs.getBigDecimal(DTORAFR));

					refVpMap.put(VP1EECC, rs.getString(VP1EECC));
					refVpMap.put(VP1OSTR, rs.getBigDecimal(VP1OSTR));
					refVpMap.put(VP13MTDAC, rs.getBigDecimal(VP13MTDAC));


					// Every VP column must be non-null here, because getPartOfANumber compares it
					// with zero.
					getPartOfANumber(rs.getBigDecimal(VP2OATT), VP2OATTINT, VP2OATTFDEC, VP2OATTSDEC, refVpMap);

					getPartOfANumber(rs.getBigDecimal(VP3OPASS), VP3OPASSINT, VP3OPASSFDEC, VP3OPASSSDEC, refVpMap);				

					getPartOfANumber(rs.getBigDecimal(VP4IVESIG), VP4IVESIGINT, VP4IVESIGFDEC, VP4IVESIGSDEC, refVpMap);

					getPartOfANumber(rs.getBigDecimal(VP5IVDETR), VP5IVDETRINT, VP5IVDETRFDEC, VP5IVDETRSDEC, refVpMap);

					getPartOfANumber(rs.getBigDecimal(VP6IVDOVP), VP6IVDOVPINT, VP6IVDOVPFDEC, VP6IVDOVPSDEC, refVpMap);

					getPartOfANumber(rs.getBigDecimal(VP6IVDOVN), VP6IVDOVNINT, VP6IVDOVNFDEC, VP6IVDOVNSDEC, refVpMap);

					getPartOfANumber(rs.getBigDecimal(VP7DEBPP), VP7DEBPPINT, VP7DEBPPFDEC, VP7DEBPPSDEC, refVpMap);				

					getPartOfANumber(rs.getBigDecimal(VP8CREPP), VP8CREPPINT, VP8CREPPFDEC, VP8CREPPSDEC, refVpMap);

					getPartOfANumber(rs.getBigDecimal(VP9CREAP), VP9CREAPINT, VP9CREAPFDEC, VP9CREAPSDEC, refVpMap);

					getPartOfANumber(rs.getBigDecimal(VP10VERUE), VP10VERUEINT, VP10VERUEFDEC, VP10VERUESDEC, refVpMap);

					getPartOfANumber(rs.getBigDecimal(VP11CREIMP), VP11CREIMPINT, VP11CREIMPFDEC, VP11CREIMPSDEC, refVpMap);

					getPartOfANumber(rs.getBigDecimal(VP12INTDOV), VP12INTDOVINT, VP12INTDOVFDEC, VP12INTDOVSDEC, refVpMap);

					getPartOfANumber(rs.getBigDecimal(VP13ACCDOV), VP13ACCDOVINT, VP13ACCDOVFDEC, VP13ACCDOVSDEC, refVpMap);

					getPartOfANumber(rs.getBigDecimal(VP14IVVERP), VP14IVVERPINT, VP14IVVERPFDEC, VP14IVVERPSDEC, refVpMap);

					getPartOfANumber(rs.getBigDecimal(VP14IVVERN), VP14IVVERNINT, VP14IVVERNFDEC, VP14IVVERNSDEC, refVpMap);
					
					refVpList.add(refVpMap);
				}
			} 
		} catch(SQLException e) {
			throw new SQLException("Problema in preparazione lista con le informazioni di testata, "
									+ e + ", causato da " + headerInfoSelect);
		}
		return refVpList;
	}
	
	/**
	 * Splits an amount into three text parts stored under the given keys. Zero stores three empty
	 * strings. Otherwise the amount is formatted, and the text before the first comma is taken as
	 * the integer part. amount must not be null.
	 */
	private static void getPartOfANumber(BigDecimal amount, String integPart, String firstDecPart, String secondDecPart, Map<String,Object> refVpMap) {
		if(amount.compareTo(BigDecimal.ZERO) == 0) {
			refVpMap.put(integPart, "");
			refVpMap.put(firstDecPart, "");
			refVpMap.put(secondDecPart, "");
		} else {
			BigDecimalFormatter bdFormatter = new BigDecimalFormatter("-#,###,###,###,##0.00");
			String textNumber = bdFormatter.format(amount);
			// The comma is taken as the decimal separator. If the formatted text has no comma,
			// position is -1 and the substrings below fail.
			int position = textNumber.indexOf(",");
			// Example: formatted text "1.234,56" gives position 5, and the integer part is
			// "1.234".
			refVpMap.put(integPart, textNumber.substring(0, position));
			// With exactly two decimals this is the single character after the comma, so
			// "1.234,56" gives "5".
			refVpMap.put(firstDecPart, textNumber.substring(position + 1,textNumber.length() - 1));
			// The last character of the text, so "1.234,56" gives "6".
			refVpMap.put(secondDecPart, textNumber.substring(position + 2,textNumber.length()));
		}
	}
	
	/**
	 * Copies the header row's subject and company columns into headerMap, trimmed. Keys already
	 * present are left as they are, so the first row processed wins. Each listed column must be
	 * non-null for trim.
	 */
	private static void setHeaderMap(Map<String, String> headerMap,	ResultSet rs) throws SQLException {
		for (String key : keysArray) {
			switch (key) {
			case "CFINTE":
				if(!headerMap.containsKey("CFINTE")) {
					headerMap.put("CFINTE", rs.getString("CFINTE").trim());
				}
				break;
			case "DTIMP":
				if(!headerMap.containsKey("DTIMP")) {
					headerMap.put("DTIMP", rs.getString("DTIMP").trim());
				}
				break;
			case "IMPPRE":
				if(!headerMap.containsKey("IMPPRE")) {
					headerMap.put("IMPPRE", rs.getString("IMPPRE").trim());
				}
				break;
			case "FORFIR":
				if(!headerMap.containsKey("FORFIR")) {
					headerMap.put("FORFIR", rs.getString("FORFIR").trim());
				}
				break;
			case "FLAGSUB":
				if(!headerMap.containsKey("FLAGSUB")) {
					headerMap.put("FLAGSUB", rs.getString("FLAGSUB").trim());
				}
				break;
			case "CDFRABP":
				if(!headerMap.containsKey("CDFRABP")) {
					headerMap.put("CDFRABP", rs.getString("CDFRABP").trim());
				}
				break;
			case "PIVAABP":
				if(!headerMap.containsKey("PIVAABP")) {
					headerMap.put("PIVAABP", rs.getString("PIVAABP").trim());
				}
				break;
			case "CDCRABP":
				if(!headerMap.containsKey("CDCRABP")) {
					// Pads a one-character CDCRABP to two characters, the same rule
					// retrievingCompanyData applies. Example: "7" becomes "07".
					headerMap.put("CDCRABP", rs.getString("CDCRABP").trim().length() == 1 ? 
							"0" + rs.getString("CDCRABP").trim() : rs.getString("CDCRABP").trim());
				}
				break;
			case "CDFIABP":
				if(!headerMap.containsKey("CDFIABP")) {
					headerMap.put("CDFIABP", rs.getString("CDFIABP").trim());
				}
				break;
			case "CDDIABP":
				if(!headerMap.containsKey("CDDIABP")) {
					headerMap.put("CDDIABP", rs.getString("CDDIABP").trim());
				}
				break;
			case "FIDIABP":
				if(!headerMap.containsKey("FIDIABP")) {
					headerMap.put("FIDIABP", rs.getString("FIDIABP").trim());
				}
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Unzips the header's BLOBEXCEL and writes the first zip entry to the temp directory under
	 * that entry's name. It returns the File, or null when no header matches or the blob is null.
	 */
	public static File showFileXLSX(String progId) throws Exception {
		File cf = null;
		String sql = "SELECT BLOBEXCEL FROM "
					+ SqlLibrary.getInstance().getFileLibraryName("CGLQT00F") + " "
					+ "WHERE PROGID = ?";
		sql = String.format(sql);
	
		try (PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(sql)) {
			ps.setString(1, progId);
			try (ResultSet rs = ps.executeQuery()) {

				if (rs.next()) {
					Blob blob = rs.getBlob("BLOBEXCEL");
					if(blob != null) {
						byte[] blobFile = blob.getBytes(1, (int) blob.length());
						byte[] blobFileUnzipped =  unzipBytes(blobFile);
						// outputFileName was just set by unzipBytes, so this line depends on that
						// call running first.
						String fileTemp = System.getProperty("java.io.tmpdir") + System.getProperty("file.separator") + outputFileName;
						cf = new File(fileTemp);
						try (OutputStream out = new FileOutputStream(fileTemp)) {
							out.write(blobFileUnzipped);
						}
					}	
				}
			}
		}
		return cf;
	}
	
	/**
	 * Returns the bytes of the first zip entry only, and records that entry's name in
	 * outputFileName. Input that is not a zip leaves no entry, and that failure is wrapped in an
	 * Exception with the message below.
	 */
	private static byte[] unzipBytes(byte[] input) throws Exception {
		ByteArrayInputStream bais = new ByteArrayInputStream(input);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try (ZipInputStream zis = new ZipInputStream(bais)) {
			ZipEntry ze = zis.getNextEntry();
			outputFileName = ze.getName();
			byte[] buf = new byte[1024];
			// Reads in 1024-byte chunks until read signals the end of the entry.
			int len = zis.read(buf);
			while (len > 0) {
				baos.write(buf, 0, len);
				len = zis.read(buf);
			}
			zis.closeEntry();
		} catch (Exception e) {
			throw new Exception("Problema nell'unzip del contenuto del file blob, " + e);
		}
		return baos.toByteArray();
	}
	/**
	 * Returns a single-entry map from the accounting method to its matching amount, taken from the
	 * first confirmed deposit row of the year. Method 1 maps to ACCMTSTOR, 2 to ACCMTPREV and 3 to
	 * ACCMTEFF. Any other method, or no row, gives an empty map.
	 */
	public static Map<BigDecimal, BigDecimal> getInfoVatDepositConfirmedByYear(BigDecimal year) {
		
		String selectVatDepositConfirmed = "SELECT * FROM " + SqlLibrary.getInstance().getFileLibraryName("CGLQC00F")
				+ " WHERE ANNO = ? AND STATO = ?";
		int i = 0;
		Map<BigDecimal, BigDecimal> vp13InfoMap = new HashMap<>();
		
		try (PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(selectVatDepositConfirmed)) {
			i++; ps.setBigDecimal(i, year);
			i++; ps.setString(i, VatDepositStatusTypeEnum.C.getValue());
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next()) {
					BigDecimal method = rs.getBigDecimal("MTDACC");
					switch (method.intValue()) {
						case 1 :
							vp13InfoMap.put(method, rs.getBigDecimal("ACCMTSTOR"));
							break;
						case 2 :
							vp13InfoMap.put(method, rs.getBigDecimal("ACCMTPREV"));
							break;
						case 3 :
							vp13InfoMap.put(method, rs.getBigDecimal("ACCMTEFF"));
							break;
						default:
							break;					
					}
				}
			}
		} catch (SQLException e) {
			// A SQL failure is logged and the map emptied, so callers see the same result as
			// "nothing confirmed".
			vp13InfoMap.clear();
			log.error("problema in recupero acconto IVA confermato per anno: " + year + ", causato da " + e.getMessage(), e);
		}
		return vp13InfoMap;
	}
	
	/**
	 * Returns VP14IVVERP from the first header with the given year, month and quarter whose state
	 * maps to C. The value -1 marks no matching row or a SQL failure, which keeps it apart from a
	 * stored zero. A null column comes back as null.
	 */
	public static BigDecimal getInfoVatDeclValidatedByYearAndQuarterMonth(BigDecimal year, BigDecimal month,
			BigDecimal quarter) {

		BigDecimal vp14DebitAmount = new BigDecimal(-1);
		String selectVatDeclValidated = "SELECT " + VP14IVVERP + " FROM "
				+ SqlLibrary.getInstance().getFileLibraryName("CGLQT00F")
				+ " WHERE ANNO = ? AND MESE = ? AND TRIMESTRE = ? AND STATO = ?";

		int i = 0;

		try (PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(selectVatDeclValidated)) {
			i++;
			ps.setBigDecimal(i, year);
			i++;
			ps.setBigDecimal(i, month);
			i++;
			ps.setBigDecimal(i, quarter);
			i++;
			ps.setString(i, ItExtractStatusType.C.getValue());
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next()) {
					vp14DebitAmount = rs.getBigDecimal(VP14IVVERP);
				} else {
					log.error("Liquidazione periodica IVA non trovata.");
					vp14DebitAmount = new BigDecimal(-1);
				}
			}
		} catch (SQLException e) {
			log.error("problema in recupero liquidazione periodica IVA, causato da " + e.getMessage(), e);
			vp14DebitAmount = new BigDecimal(-1);
		}
		return vp14DebitAmount;
	}
}
