package it.smi.adex.jobs;

import it.smi.adex.data.SimpleRecord;
import it.smi.adex.utils.mod770.Mod770Utils;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.io.OutputStream;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.HashSet;

import org.eclipse.nebula.jface.gridviewer.GridTableViewer;

/**
 * Each layout getter returns one of the nested enums whatever its argument, so this job uses a
 * single layout per record kind.
 */
public class CreateMod7702021TextJob extends CreateMod770TextJob {

	/**
	 * Z record layout in output order; the widths sum to 1898 characters. doInsertion fills the
	 * RCTDZZ, RCTIZZ and RCTJZZ slots with the section counts, while RCTBZZ and RCTEZZ are not set
	 * in this class.
	 */
	public enum ZType implements CreateTextFileJob.TableField {
		TIREZZ(1, String.class),
		FI01ZZ(14, String.class),
		RCTBZZ(9, BigDecimal.class),
		RCTDZZ(9, BigDecimal.class),
		RCTEZZ(9, BigDecimal.class),
		RCTIZZ(9, BigDecimal.class),
		RCTJZZ(9, BigDecimal.class),
		FI02ZZ(9, String.class),
		FI03ZZ(1828, String.class),
		FILAZZ(1, String.class)
		;

		/**
		 * Width in characters of the field in the record, and the Java class the value is read as.
		 */
		private final int length;
		private final Class<?> type;

		ZType(int len, Class<?> t) {
			length = len;
			type = t;
		}

		public int getLength() {
			return length;
		}

		public Class<?> getType() {
			return type;
		}

	}

	/**
	 * B record layout, one constant per field in output order with its position in the leading
	 * comment. Inserting or removing a constant shifts every later position, so those comments
	 * must be kept in step. The first seven widths, 1+16+8+3+25+20+16 = 89, match the leading
	 * fields of JTType, ITType and DTType.
	 */
	public enum BType implements CreateTextFileJob.TableField {
		/*00*/TIREBB(1, String.class),
		/*01*/CDFIBB(16, String.class),
		/*02*/PRMOBB(8, BigDecimal.class),
		/*03*/SPUTBB(3, String.class),
		/*04*/FI01BB(25, String.class),
		/*05*/SPU2BB(20, String.class),
		/*06*/PRSWBB(16, String.class),
		/*07*/FLCOBB(1, BigDecimal.class),
		/*08*/PRDIBB(17, BigDecimal.class),
		/*09*/PRTEBB(6, BigDecimal.class),
		/*10*/DICOBB(1, BigDecimal.class),
		/*11*/DIINBB(1, BigDecimal.class),
		/*12*/COGNBB(24, String.class),
		/*13*/NOMEBB(20, String.class),
		/*14*/DENOBB(60, String.class),
		/*15*/CSNABB(40, String.class),
		/*16*/SAPNBB(2, String.class),
		/*17*/DTNABB(8, Date.class),
		/*18*/SESSBB(1, String.class),
		/*19*/FI02BB(5, String.class),
		/*20*/EVECBB(2, BigDecimal.class),
		/*21*/ERPIBB(1, BigDecimal.class),
		/*22*/ATTIBB(6, String.class),
		/*23*/EMAIBB(100, String.class),
		/*24*/TELSBB(12, String.class),
		/*25*/FI03BB(79, String.class),
		/*26*/CFPEBB(3, BigDecimal.class),
		/*27*/NIFEBB(24, String.class),
		/*28*/STPGBB(1, BigDecimal.class),
		/*29*/NAPGBB(2, BigDecimal.class),
		/*30*/SIPGBB(1, BigDecimal.class),
		/*31*/CFPGBB(11, BigDecimal.class),
		/*32*/FI04BB(279, String.class),
		/*33*/CDFRBB(16, String.class),
		/*34*/CDCRBB(2, BigDecimal.class),
		/*35*/DTCRBB(8, Date.class),
		/*36*/FI05BB(71, String.class),
		/*37*/COGRBB(24, String.class),
		/*38*/NOMRBB(20, String.class),
		/*39*/SESRBB(1, String.class),
		/*40*/DTNRBB(8, Date.class),
		/*41*/CONRBB(40, String.class),
		/*42*/PRNRBB(2, String.class),
		/*43*/SERPBB(3, BigDecimal.class),
		/*44*/SFRPBB(24, String.class),
		/*45*/LOPRBB(24, String.class),
		/*46*/IERPBB(35, String.class),
		/*47*/TELRBB(12, String.class),
		/*48*/DTAFBB(8, Date.class),
		/*49*/CDDIBB(11, BigDecimal.class),
		/*50*/FI06BB(24, String.class),
		/*51*/TIPIBB(1, BigDecimal.class),
		/*52*/CQSFBB(1, BigDecimal.class),
		/*53*/CQSGBB(1, BigDecimal.class),
		/*54*/CQSHBB(1, BigDecimal.class),
		/*55*/CQSIBB(1, BigDecimal.class),
		/*56*/CQSKBB(1, BigDecimal.class),
		/*57*/CQSLBB(1, BigDecimal.class),
		/*58*/CQSMBB(1, BigDecimal.class),
		/*59*/CQSOBB(1, BigDecimal.class),
		/*60*/CQSPBB(1, BigDecimal.class),
		/*61*/CQSQBB(1, BigDecimal.class),
		/*62*/CQSTBB(1, BigDecimal.class),
		/*63*/CQSVBB(1, BigDecimal.class),
		/*64*/CQSXBB(1, BigDecimal.class),
		/*65*/CQSYBB(1, BigDecimal.class),
		/*66*/CQSSBB(1, BigDecimal.class),
		/*67*/CQDIBB(1, BigDecimal.class),
		/*68*/CQDPBB(1, BigDecimal.class),
		/*69*/CQAUBB(1, BigDecimal.class),
		/*70*/CQCABB(1, BigDecimal.class),
		/*71*/CQLBBB(1, BigDecimal.class),
		/*72*/CQARBB(1, BigDecimal.class),
		/*73*/CFAIBB(16, String.class),
		/*74*/SGS1BB(1, BigDecimal.class),
		/*75*/GSDIBB(1, BigDecimal.class),
		/*76*/GSAUBB(1, BigDecimal.class),
		/*77*/GSCABB(1, BigDecimal.class),
		/*78*/GSLBBB(1, BigDecimal.class),
		/*79*/GSARBB(1, BigDecimal.class),
		/*80*/CFA2BB(16, String.class),
		/*81*/SGS2BB(1, BigDecimal.class),
		/*82*/GSD2BB(1, BigDecimal.class),
		/*83*/GSA2BB(1, BigDecimal.class),
		/*84*/GSC2BB(1, BigDecimal.class),
		/*85*/GSL2BB(1, BigDecimal.class),
		/*86*/GSR2BB(1, BigDecimal.class),
		/*87*/SGS3BB(1, BigDecimal.class),
		/*88*/NNTRBB(1, BigDecimal.class),
		/*89*/FIDIBB(1, BigDecimal.class),
		/*90*/CFC1BB(16, String.class),
		/*91*/SOG1BB(1, BigDecimal.class),
		/*92*/FIR1BB(1, BigDecimal.class),
		/*93*/CFC2BB(16, String.class),
		/*94*/SOG2BB(1, BigDecimal.class),
		/*95*/FIR2BB(1, BigDecimal.class),
		/*96*/CFC3BB(16, String.class),
		/*97*/SOG3BB(1, BigDecimal.class),
		/*98*/FIR3BB(1, BigDecimal.class),
		/*99*/CFC4BB(16, String.class),
		/*100*/SOG4BB(1, BigDecimal.class),
		/*101*/FIR4BB(1, BigDecimal.class),
		/*102*/CFC5BB(16, String.class),
		/*103*/SOG5BB(1, BigDecimal.class),
		/*104*/FIR5BB(1, BigDecimal.class),
		/*105*/CATTBB(1, BigDecimal.class),
		/*106*/FI10BB(207, String.class),
		/*107*/STPABB(2, BigDecimal.class),
		/*108*/FI07BB(214, String.class),
		/*109*/INAVBB(1, BigDecimal.class),
		/*110*/RIAVBB(1, BigDecimal.class),
		/*111*/CFITBB(16, String.class),
		/*112*/FI08BB(5, String.class),
		/*113*/ITTCBB(1, BigDecimal.class),
		/*114*/DTPRBB(8, Date.class),
		/*115*/FIINBB(1, BigDecimal.class),
		/*116*/CFDCBB(16, String.class),
		/*117*/CDFCBB(11, BigDecimal.class),
		/*118*/CDFPBB(16, String.class),
		/*119*/FLFQBB(1, BigDecimal.class),
		/*120*/FI09BB(108, String.class),
		/*121*/FILABB(1, String.class)
		;

		private final int length;
		private final Class<?> type;

		BType(int len, Class<?> t) {
			length = len;
			type = t;
		}

		public int getLength() {
			return length;
		}

		public Class<?> getType() {
			return type;
		}

	}

	/**
	 * Header layout for section J groups: the same 89-character lead as the B record, then CFSIJJ.
	 * Constants with a null variable name carry no variable code, while CFSIJJ is tagged SS001001;
	 * the third argument is the field-type code returned by getFieldType.
	 */
	public enum JTType implements CreateTextFileJob.TableField, VariableField, FieldType {
		TIREJJ(1, null, "AN", String.class),
		CDFIJJ(16, null, "AN", String.class),
		PRMOJJ(8, null, "NU", BigDecimal.class),
		SPUTJJ(3, null, "AN", String.class),
		FI01JJ(25, null, "AN", String.class),
		SPU2JJ(20, null, "AN", String.class),
		PRSWJJ(16, null, "AN", String.class),
		CFSIJJ(16, "SS001001", "CF", String.class),
		;

		private final int length;
		private final Class<?> type;
		private final String variable;
		private final String logType;

		/**
		 * Arguments are width, variable code, field-type code and Java class, in that order, as in
		 * each constant above.
		 */
		JTType(int len, String variabile, String logt, Class<?> t) {
			length = len;
			type = t;
			variable = variabile;
			logType = logt;
		}

		public int getLength() {
			return length;
		}

		public Class<?> getType() {
			return type;
		}

		public String getVariableName() {
			return variable;
		}

		public String getFieldType() {
			return logType;
		}
	}

	/**
	 * Row layout for section J: one repeating field whose code is a format pattern. Formatted with
	 * 3, SS0%02d002 gives SS003002; numbers from 0 to 99 fit the two digits, while 100 would widen
	 * the code to SS0100002.
	 */
	public enum JRType implements CreateTextFileJob.TableField, VariableField, FieldType {
		SSRTJJ(16, "SS0%02d002", "VP", BigDecimal.class)
		;

		private final int length;
		private final Class<?> type;
		private final String variable;
		private final String logType;

		JRType(int len, String variabile, String logt, Class<?> t) {
			length = len;
			type = t;
			variable = variabile;
			logType = logt;
		}

		public int getLength() {
			return length;
		}

		public Class<?> getType() {
			return type;
		}

		public String getVariableName() {
			return variable;
		}

		public String getFieldType() {
			return logType;
		}
	}

	public enum ITType implements CreateTextFileJob.TableField, VariableField, FieldType {
		TIREYY(1, null, "AN", String.class),
		CDFIYY(16, null, "AN", String.class),
		PRMOYY(8, null, "NU", BigDecimal.class),
		SPUTYY(3, null, "AN", String.class),
		FI01YY(25, null, "AN", String.class),
		SPU2YY(20, null, "AN", String.class),
		PRSWYY(16, null, "AN", String.class),
		CFSIYY(16, "SY001001", "CF", String.class),
		EVECYY(16, "SY001002", "N1", BigDecimal.class)
		;

		private final int length;
		private final Class<?> type;
		private final String variable;
		private final String logType;

		ITType(int len, String variabile, String logt, Class<?> t) {
			length = len;
			type = t;
			variable = variabile;
			logType = logt;
		}

		public int getLength() {
			return length;
		}

		public Class<?> getType() {
			return type;
		}

		public String getVariableName() {
			return variable;
		}

		public String getFieldType() {
			return logType;
		}
	}

	/**
	 * Row layout for section I. All fifteen codes share the SY0%02dNNN pattern: the formatted
	 * number fills the middle, and the last three digits run from 001 to 015 in constant order.
	 */
	public enum IRType implements CreateTextFileJob.TableField, VariableField, FieldType {
		CGDNYY(16, "SY0%02d001", "AN", String.class),
		NOMPYY(16, "SY0%02d002", "AN", String.class),
		SESSYY(16, "SY0%02d003", "AN", String.class),
		DTNAYY(16, "SY0%02d004", "DT", Date.class),
		CDESYY(16, "SY0%02d005", "AN", String.class),
		LOCEYY(16, "SY0%02d006", "AN", String.class),
		INDEYY(16, "SY0%02d007", "AN", String.class),
		CDSEYY(16, "SY0%02d008", "N3", BigDecimal.class),
		CAUSYY(16, "SY0%02d009", "AN", String.class),
		TOACYY(16, "SY0%02d010", "VP", BigDecimal.class),
		NNSGYY(16, "SY0%02d011", "VP", BigDecimal.class),
		ASNSYY(16, "SY0%02d012", "VP", BigDecimal.class),
		IMPOYY(16, "SY0%02d013", "VP", BigDecimal.class),
		RTIMYY(16, "SY0%02d014", "VP", BigDecimal.class),
		RTSOYY(16, "SY0%02d015", "VP", BigDecimal.class)
		;

		private final int length;
		private final Class<?> type;
		private final String variable;
		private final String logType;

		IRType(int len, String variabile, String logt, Class<?> t) {
			length = len;
			type = t;
			variable = variabile;
			logType = logt;
		}

		public int getLength() {
			return length;
		}

		public Class<?> getType() {
			return type;
		}

		public String getVariableName() {
			return variable;
		}

		public String getFieldType() {
			return logType;
		}
	}

	/**
	 * Header layout for section D groups, returned by getDTType: the common lead plus CFSODD and
	 * EVECDD, tagged ST001001 and ST001002.
	 */
	public enum DTType implements CreateTextFileJob.TableField, VariableField, FieldType {
		TIREDD(1, null, "AN", String.class),
		CDFIDD(16, null, "AN", String.class),
		PRMODD(8, null, "NU", BigDecimal.class),
		SPUTDD(3, null, "AN", String.class),
		FI01DD(25, null, "AN", String.class),
		SPU2DD(20, null, "AN", String.class),
		PRSWDD(16, null, "AN", String.class),

		CFSODD(16, "ST001001", "CF", String.class),
		EVECDD(16, "ST001002", "N1", BigDecimal.class)
		;

		private final int length;
		private final Class<?> type;
		private final String variable;
		private final String logType;

		DTType(int len, String variabile, String logt, Class<?> t) {
			length = len;
			type = t;
			variable = variabile;
			logType = logt;
		}

		public int getLength() {
			return length;
		}

		public Class<?> getType() {
			return type;
		}

		public String getVariableName() {
			return variable;
		}

		public String getFieldType() {
			return logType;
		}
	}

	/**
	 * Row layout for section D, returned by getDRType. The code suffixes skip 003 to 005, 012 and
	 * 013, so only the listed codes are produced. PERIDD is typed as CreateTextFileJob.AnnoMese
	 * rather than as a plain date.
	 */
	public enum DRType implements CreateTextFileJob.TableField, VariableField, FieldType {
		PERIDD(16, "ST0%02d001", "N6", CreateTextFileJob.AnnoMese.class),
		RIOPDD(16, "ST0%02d002", "VP", BigDecimal.class),
		RNV3DD(16, "ST0%02d006", "VP", BigDecimal.class),
		IVERDD(16, "ST0%02d007", "VP", BigDecimal.class),
		INTEDD(16, "ST0%02d008", "VP", BigDecimal.class),
		RAVVDD(16, "ST0%02d009", "CB", BigDecimal.class),
		NOTEDD(16, "ST0%02d010", "AN", String.class),
		CTRIDD(16, "ST0%02d011", "AN", String.class),
		DTVEDD(16, "ST0%02d014", "DT", Date.class),
		SPCNDD(16, "ST0%02d015", "AN", String.class),
		SPCIDD(16, "ST0%02d016", "VP", BigDecimal.class)
		;

		private final int length;
		private final Class<?> type;
		private final String variable;
		private final String logType;

		DRType(int len, String variabile, String logt, Class<?> t) {
			length = len;
			type = t;
			variable = variabile;
			logType = logt;
		}

		public int getLength() {
			return length;
		}

		public Class<?> getType() {
			return type;
		}

		public String getVariableName() {
			return variable;
		}

		public String getFieldType() {
			return logType;
		}
	}

	/**
	 * Passes the job name, viewer, selected sessions and simulation flag to the parent, then sets
	 * the version and the output file-name prefix for this layout set.
	 */
	public CreateMod7702021TextJob(String jobName, GridTableViewer viewer, HashSet<SimpleRecord> idSessioni, boolean simula) {
		super(jobName, viewer, idSessioni, simula);
		version = "2020";
		filePrefix = "M770_2020_";
	}

	/**
	 * The orse argument is ignored; every value yields the BType layout.
	 */
	@Override
	protected Class getBType(String orse) {
		return BType.class;
	}

	@Override
	protected Class getDTType() {
		return DTType.class;
	}

	@Override
	protected Class getDRType() {
		return DRType.class;
	}

	/**
	 * The orse argument is ignored; every value yields the ZType layout.
	 */
	@Override
	protected Class getZType(String orse) {
		return ZType.class;
	}

	private String quadro = "";
	/**
	 * Filter on year, orse, type, prog and a blank SOSPYY for C770Y16F. doInsertion sets it, and
	 * createRecord_J, insertI and updatePR reuse it.
	 */
	private String whereY;
	/**
	 * Filter for C770J16F, built in insertJ before any J row is written, so the J branch of
	 * updatePR depends on insertJ having run first.
	 */
	private String whereJ;

	@Override
	protected boolean doInsertion(boolean allOk, OutputStream fos) {

		// Deletes and then recreates the J rows for this selection, with the recreation filtered
		// by whereY. Its boolean result is handed to insertTypeB.
		Mod770Utils.deleteRecord_J(getYear(), getOrse(), getType(), getProg());
		whereY = "WHERE ANFOYY = " + getYear() + " AND ORSEYY =  '" + sqlText(getOrse()) + "' AND TPINYY =  '" + sqlText(getType()) + "' AND NUFOYY = " + getProg() + " AND SOSPYY = ' '";
		boolean trovatoJ = Mod770Utils.createRecord_J(whereY, getYear(), getOrse(), getType(), getProg());

		// A and B are written only in a real run; in simulation the section queries still run, but
		// no A, B or Z record is written.
		if (!simula) {
			allOk = allOk && insertTypeA(fos);
		}

		if (!simula) allOk = allOk && insertTypeB(fos, trovatoJ);

		// Each section resets numeroRecords, and on success the count it gathered goes into the
		// matching Z column. With simula true a section runs even after an earlier failure;
		// otherwise && skips it once allOk is false. Example: if D fails in a real run, I, J and Z
		// are all skipped. In simulation the value returned follows the J section alone.
		quadro = "D";
		numeroRecords = 0;
		allOk = (simula || allOk) && insertD(fos);
		if (allOk) updateZ("RCTDZZ", numeroRecords);

		quadro = "I";
		numeroRecords = 0;
		allOk = (simula || allOk) && insertI(fos);
		if (allOk) updateZ("RCTIZZ", numeroRecords);

		quadro = "J";
		numeroRecords = 0;
		allOk = (simula || allOk) && insertJ(fos);
		if (allOk) updateZ("RCTJZZ", numeroRecords);

		// Z is written last so that it carries the section counts stored above.
		if (!simula) allOk = allOk && insertTypeZ(fos);
		return allOk;
	}

	protected boolean insertI(OutputStream os) {
		Statement st = null;
		ResultSet rs = null;
		boolean allOk = true;
		try {
			st = StatementFactory.newReadOnlyStatement();
			rs = st.executeQuery( String.format (
					"select DISTINCT CFSIYY, EVECYY from %1$s "  + whereY,
					SqlLibrary.getInstance().getFileLibraryName("C770Y16F")
					) );

			prMod = 1;
			while (rs.next()) {
				// The text key is trimmed and quote-escaped, and the numeric EVECYY is appended
				// unquoted. Example: the pair (a'b, 2) adds AND CFSIYY = 'a''b' AND EVECYY =2.
				String newyWhere = whereY + " AND CFSIYY = '" + sqlText(rs.getString("CFSIYY").trim()) +  "' AND EVECYY =" + rs.getBigDecimal("EVECYY");
				allOk = insertTypeI(os, newyWhere) && allOk;
				prMod++;
			}
			return allOk;
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		} finally {
			StatementFactory.close(rs, st);
		}
	}

	private boolean insertTypeI(OutputStream os, String where) {

		// Adds a blank FI01YY column and sorts by CGDNYY, then NOMPYY, so rows keep that order
		// within the module. The alias Y is attached to the library name before formatting.
		String sql = String.format (
					"select Y.*, ' ' AS FI01YY from %1$s "  + where + " ORDER BY CGDNYY, NOMPYY",
					SqlLibrary.getInstance().getFileLibraryName("C770Y16F")  + " AS Y"
					);
		// PRMOYY and the figures 16 and 20 are passed unchanged to the parent's writer; section J
		// passes 10 and 10 instead.
		return insert770VariableType(sql, ITType.class, IRType.class, os, "PRMOYY", 16, 20);
	}

	/**
	 * Same grouping as insertI, but keyed on CFSIJJ alone and with no SOSPYY condition. whereJ is
	 * stored here for updatePR.
	 */
	protected boolean insertJ(OutputStream os) {
		Statement st = null;
		ResultSet rs = null;
		boolean allOk = true;
		try {
			st = StatementFactory.newReadOnlyStatement();

			whereJ = "WHERE ANFOJJ = " + getYear() + " AND ORSEJJ =  '" + sqlText(getOrse()) + "' AND TPINJJ =  '" + sqlText(getType()) + "' AND NUFOJJ = " + getProg();
			rs = st.executeQuery( String.format (
					"select DISTINCT CFSIJJ from %1$s "  + whereJ,
					SqlLibrary.getInstance().getFileLibraryName("C770J16F")
			) );

			prMod = 1;
			while (rs.next()) {
				String newjWhere = whereJ + " AND CFSIJJ = '" + sqlText(rs.getString("CFSIJJ").trim()) +  "'";
				allOk = insertTypeJ(os, newjWhere) && allOk;
				prMod++;
			}
			return allOk;
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		} finally {
			StatementFactory.close(rs, st);
		}
	}


	/**
	 * Doubles single quotes for SQL string literals; a null value becomes the text null through
	 * String.valueOf. Example: a'b gives a''b.
	 */
	private static String sqlText(Object value) {
		return String.valueOf(value).replace("'", "''");
	}

	private boolean insertTypeJ(OutputStream os, String where) {

		// Adds a blank FI01JJ column; unlike section I, no ORDER BY is applied.
		String sql = String.format (
				"select J.*, ' ' AS FI01JJ from %1$s "  + where,
				SqlLibrary.getInstance().getFileLibraryName("C770J16F")  + " AS J"
		);
		return insert770VariableType(sql, JTType.class, JRType.class, os, "PRMOJJ", 10, 10);
	}

	// Stores module and row progressives of the current section back on the source row
	@Override
	protected void updatePR(ResultSet rs, int prRigMod) {
		if (quadro.equals("D")) {
			super.updatePR(rs, prRigMod);
		} else if (quadro.equals("I")) {
			PreparedStatement st = null;
			try {
				String sql = String.format(
						"UPDATE %1$s set PRMOYY = ? , PRSYYY = ? " + whereY + " AND PRRIYY = ?",
						SqlLibrary.getInstance().getFileLibraryName("C770Y16F")
				);
				st = StatementFactory.newPreparedStatement(sql);
				int i = 0;
				// prMod holds the group number set by insertI or insertJ when the row is written.
				st.setBigDecimal(++i, new BigDecimal(prMod));
				st.setBigDecimal(++i, new BigDecimal(prRigMod));
				st.setBigDecimal(++i, rs.getBigDecimal("PRRIYY"));
				st.executeUpdate();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				StatementFactory.close(new Statement[]{st});
			}
		} else {
			PreparedStatement st = null;
			try {
				String sql = String.format(
						"UPDATE %1$s set PRMOJJ = ? , PRSSJJ = ? " + whereJ + " AND PRRIJJ = ?",
						SqlLibrary.getInstance().getFileLibraryName("C770J16F")
				);
				st = StatementFactory.newPreparedStatement(sql);
				int i = 0;
				st.setBigDecimal(++i, new BigDecimal(prMod));
				st.setBigDecimal(++i, new BigDecimal(prRigMod));
				st.setBigDecimal(++i, rs.getBigDecimal("PRRIJJ"));
				st.executeUpdate();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				StatementFactory.close(new Statement[]{st});
			}
		}
	}

}
