/*
 * Writes a fixed-width text file from four database tables in the order A, B, D, Z. prepare reads
 * year, type, number and ORSE from the first selected row and builds the WHERE clauses that every
 * query and update reuses. Outside simulation, prepare also marks the matching rows with state 'I'
 * and refreshes the grid. doInsertion writes the records. D rows are grouped by distinct
 * CFSODD/EVECDD pair. Each group becomes lines that hold a fixed head and numbered row blocks of
 * 8-character codes with 16-character values. The count of D lines and each row's module and block
 * numbers are written back to the database as the file is built.
 */
package it.smi.adex.jobs;

import it.smi.adex.contentproviders.generics.GenericsContentProvider;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.adex.widgets.GridWrapper;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.util.Date;
import java.util.HashSet;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.nebula.jface.gridviewer.GridTableViewer;

/**
 * Fills the abstract hooks of CreateTextFileJob: which layout enums to use, the SQL that feeds
 * them, the write order and the output directory. It relies on the inherited fields year, version,
 * filePrefix, selection, simula, wrapper and input.
 */
public class CreateMod770TextJob extends
		CreateTextFileJob {
	
	/**
	 * The ORSE value that selects the O layouts (BTypeO, ZTypeO). Any other value, including the
	 * text "null", selects the S layouts.
	 */
	private static final String Ordinario = "O";

	/**
	 * Column layout of the A record. Each constant is a column name with its width and Java type,
	 * in declaration order. The widths add up to 1898 characters, the same as a padded D line plus
	 * its final "A".
	 */
	public static enum AType implements TableField {
		TIREAA(1, String.class),
		FI01AA(14, String.class),
		CDFOAA(5, String.class),
		TPFOAA(2, BigDecimal.class),
		CDFIAA(16, String.class),
		FI02AA(483, String.class),
		PVVFAA(4, BigDecimal.class),
		NTVFAA(4, BigDecimal.class),
		SPUTAA(100, String.class),
		FI03AA(1068, String.class),
		SPITAA(200, String.class),
		FILAAA(1, String.class);

		private final int length;
		private final Class<?> type;

		AType(final int length, final Class<?> type) {
			this.length = length;
			this.type = type;
		}
		
		@Override
		public int getLength() {
			return length;
		}
		
		@Override
		public Class<?> getType() {
			return type;
		}
	}

	/**
	 * Column layout of a B record for ORSE "O". Compared with BTypeS it has the CFPEBB/NIFEBB
	 * fields and the CQSF..CQSQ check fields, and its filler widths differ.
	 */
	public static enum BTypeO implements TableField {
		TIREBB(1, String.class),
		CDFIBB(16, String.class),
		PRMOBB (8, BigDecimal.class),
		SPUTBB(3, String.class),
		FI01BB(25, String.class),
		SPU2BB(20, String.class),
		PRSWBB(16, String.class),
		FLCOBB(1, BigDecimal.class),
		DICOBB(1, BigDecimal.class),
		FI02BB(1, String.class),
		DIINBB(1, BigDecimal.class),
		FI03BB(1, String.class),
		COGNBB(24, String.class),
		NOMEBB(20, String.class),
		DENOBB(60, String.class),
		CSNABB(40, String.class),
		SAPNBB(2, String.class),
		DTNABB(8, Date.class),
		SESSBB(1, String.class),
		FI04BB(10, String.class),
		EVECBB(2, BigDecimal.class),
		FI05BB(1, String.class),
		ATTIBB(6, String.class),
		EMAIBB(100, String.class),
		TELSBB(12, String.class),
		FI06BB(79, String.class),
		CFPEBB(3, BigDecimal.class),
		NIFEBB(24, String.class),
		STPGBB(1, BigDecimal.class),
		NAPGBB(2, BigDecimal.class),
		SIPGBB(1, BigDecimal.class),
		CFPGBB(11, BigDecimal.class),
		FI07BB(295, String.class),
		CDFRBB(16, String.class),
		CDCRBB(2, BigDecimal.class),
		DTCRBB(8, Date.class),
		FI08BB(71, String.class),
		COGRBB(24, String.class),
		NOMRBB(20, String.class),
		SESRBB(1, String.class),
		DTNRBB(8, Date.class),
		CONRBB(40, String.class),
		PRNRBB(2, String.class),
		SERPBB(3, BigDecimal.class),
		SFRPBB(24, String.class),
		LOPRBB(24, String.class),
		IERPBB(35, String.class),
		TELRBB(12, String.class),
		DTAFBB(8, Date.class),
		CDDIBB(11, BigDecimal.class),
		FI09BB(10, String.class),
		CQSFBB(1, BigDecimal.class),
		CQSGBB(1, BigDecimal.class),
		CQSHBB(1, BigDecimal.class),
		CQSIBB(1, BigDecimal.class),
		CQSKBB(1, BigDecimal.class),
		CQSLBB(1, BigDecimal.class),
		CQSMBB(1, BigDecimal.class),
		CQSOBB(1, BigDecimal.class),
		CQSPBB(1, BigDecimal.class),
		CQSQBB(1, BigDecimal.class),
		CQSTBB(1, BigDecimal.class),
		CQSVBB(1, BigDecimal.class),
		CQSXBB(1, BigDecimal.class),
		CQSYBB(1, BigDecimal.class),
		CQSSBB(1, BigDecimal.class),
		TPMSBB(1, BigDecimal.class),
		FI10BB(67, String.class),
		FIDIBB(1, BigDecimal.class),
		CFC1BB(16, String.class),
		SOG1BB(1, BigDecimal.class),
		FIR1BB(1, BigDecimal.class),
		CFC2BB(16, String.class),
		SOG2BB(1, BigDecimal.class),
		FIR2BB(1, BigDecimal.class),
		CFC3BB(16, String.class),
		SOG3BB(1, BigDecimal.class),
		FIR3BB(1, BigDecimal.class),
		CFC4BB(16, String.class),
		SOG4BB(1, BigDecimal.class),
		FIR4BB(1, BigDecimal.class),
		CFC5BB(16, String.class),
		SOG5BB(1, BigDecimal.class),
		FIR5BB(1, BigDecimal.class),
		FI11BB(1, String.class),
		CATTBB(1, BigDecimal.class),
		FI12BB(207, String.class),
		STPABB(2, BigDecimal.class),
		FI13BB(214, String.class),
		INAVBB(1, BigDecimal.class),
		RIAVBB(1, BigDecimal.class),
		CFITBB(16, String.class),
		NRIABB(5, BigDecimal.class),
		ITTCBB(1, BigDecimal.class),
		DTPRBB(8, Date.class),
		FIINBB(1, BigDecimal.class),
		CFDCBB(16, String.class),
		CDFCBB(11, BigDecimal.class),
		CDFPBB(16, String.class),
		FLFQBB(1, BigDecimal.class),
		FI14BB(106, String.class),
		FILABB(1, String.class);

		private final int length;
		private final Class<?> type;

		BTypeO(final int length, final Class<?> type) {
			this.length = length;
			this.type = type;
		}
		
		@Override
		public int getLength() {
			return length;
		}
		
		@Override
		public Class<?> getType() {
			return type;
		}
	}

	/**
	 * Column layout of a B record for any ORSE other than "O". The FIN1BB column it needs exists
	 * only as the constant zero that insertTypeB adds.
	 */
	public static enum BTypeS implements TableField {
		TIREBB(1, String.class),
		CDFIBB(16, String.class),
		PRMOBB (8, BigDecimal.class),
		SPUTBB(3, String.class),
		FI01BB(25, String.class),
		SPU2BB(20, String.class),
		PRSWBB(16, String.class),
		FLCOBB(1, BigDecimal.class),
		DICOBB(1, BigDecimal.class),
		FI02BB(1, String.class),
		DIINBB(1, BigDecimal.class),
		FI03BB(1, String.class),
		COGNBB(24, String.class),
		NOMEBB(20, String.class),
		DENOBB(60, String.class),
		CSNABB(40, String.class),
		SAPNBB(2, String.class),
		DTNABB(8, Date.class),
		SESSBB(1, String.class),
		FI04BB(10, String.class),
		EVECBB(2, BigDecimal.class),
		FI05BB(1, String.class),
		ATTIBB(6, String.class),
		EMAIBB(100, String.class),
		TELSBB(12, String.class),
		FI06BB(106, String.class),
		STPGBB(1, BigDecimal.class),
		NAPGBB(2, BigDecimal.class),
		SIPGBB(1, BigDecimal.class),
		CFPGBB(11, BigDecimal.class),
		FI07BB(295, String.class),
		CDFRBB(16, String.class),
		CDCRBB(2, BigDecimal.class),
		DTCRBB(8, Date.class),
		FI08BB(71, String.class),
		COGRBB(24, String.class),
		NOMRBB(20, String.class),
		SESRBB(1, String.class),
		DTNRBB(8, Date.class),
		CONRBB(40, String.class),
		PRNRBB(2, String.class),
		SERPBB(3, BigDecimal.class),
		SFRPBB(24, String.class),
		LOPRBB(24, String.class),
		IERPBB(35, String.class),
		TELRBB(12, String.class),
		DTAFBB(8, Date.class),
		CDDIBB(11, BigDecimal.class),
		FI09BB(11, String.class),
		NCLDBB(1, BigDecimal.class),
		NCLABB(1, BigDecimal.class),
		FI10BB(15, String.class),
		CQSTBB(1, BigDecimal.class),
		CQSVBB(1, BigDecimal.class),
		CQSXBB(1, BigDecimal.class),
		CQSYBB(1, BigDecimal.class),
		FIN1BB(1, BigDecimal.class),
		CFPRBB(16, String.class),
		FI12BB(44, String.class),
		FIDIBB(1, BigDecimal.class),
		CFC1BB(16, String.class),
		SOG1BB(1, BigDecimal.class),
		FIR1BB(1, BigDecimal.class),
		CFC2BB(16, String.class),
		SOG2BB(1, BigDecimal.class),
		FIR2BB(1, BigDecimal.class),
		CFC3BB(16, String.class),
		SOG3BB(1, BigDecimal.class),
		FIR3BB(1, BigDecimal.class),
		CFC4BB(16, String.class),
		SOG4BB(1, BigDecimal.class),
		FIR4BB(1, BigDecimal.class),
		CFC5BB(16, String.class),
		SOG5BB(1, BigDecimal.class),
		FIR5BB(1, BigDecimal.class),
		FI13BB(1, String.class),
		CATTBB(1, BigDecimal.class),
		FI14BB(207, String.class),
		STPABB(2, BigDecimal.class),
		FI15BB(214, String.class),
		INAVBB(1, BigDecimal.class),
		RIAVBB(1, BigDecimal.class),
		CFITBB(16, String.class),
		NRIABB(5, BigDecimal.class),
		ITTCBB(1, BigDecimal.class),
		DTPRBB(8, Date.class),
		FIINBB(1, BigDecimal.class),
		CFDCBB(16, String.class),
		CDFCBB(11, BigDecimal.class),
		CDFPBB(16, String.class),
		FLFQBB(1, BigDecimal.class),
		FI16BB(106, String.class),
		FILABB(1, String.class);

		private final int length;
		private final Class<?> type;

		BTypeS(final int length, final Class<?> type) {
			this.length = length;
			this.type = type;
		}
		
		@Override
		public int getLength() {
			return length;
		}
		
		@Override
		public Class<?> getType() {
			return type;
		}
	}	

	/**
	 * Fields of a D line head. Constants with a null variable are fixed positional columns (89
	 * characters in all). CFSODD and EVECDD are written as code/value pairs, and only when they
	 * are non-empty. The third argument is the logical type; an "N" plus one digit means
	 * zero-padding to that many digits.
	 */
	public static enum DTType implements TableField, VariableField, FieldType {
		TIREDD(1, null, "AN", String.class),
		CDFIDD(16, null, "AN", String.class),
		PRMODD (8, null, "NU", BigDecimal.class),
		SPUTDD(3, null, "AN", String.class),
		FI01DD(25, null, "AN", String.class),
		SPU2DD(20, null, "AN", String.class),
		PRSWDD(16, null, "AN", String.class),
		CFSODD(16, "ST001001", "CF", String.class),
		EVECDD(16, "ST001002", "N2", BigDecimal.class);

		private final int length;
		private final Class<?> type;
		private final String variable;
		private final String logType;

		DTType(final int length, final String variable, final String logType, final Class<?> type) {
			this.length = length;
			this.type = type;
			this.variable = variable;
			this.logType = logType;
		}
		
		@Override
		public int getLength() {
			return length;
		}
		
		@Override
		public Class<?> getType() {
			return type;
		}

		@Override
		public String getVariableName() {
			return variable;
		}

		@Override
		public String getFieldType() {
			return logType;
		}
	}

	/**
	 * Fields of one D row block. Each variable is a format pattern whose %02d is filled with the
	 * block number prST. For example, block 2 turns "ST0%02d001" into "ST002001". Every value
	 * takes 16 characters after its 8-character code.
	 */
	public static enum DRType implements TableField, VariableField, FieldType {
		PERIDD(16, "ST0%02d001", "N6", AnnoMese.class),
		RIOPDD(16, "ST0%02d002", "VP", BigDecimal.class),
		CRECDD(16, "ST0%02d003", "VP", BigDecimal.class),
		RNV1DD(16, "ST0%02d004", "VP", BigDecimal.class),
		VECCDD(16, "ST0%02d005", "VP", BigDecimal.class),
		RNV3DD(16, "ST0%02d006", "VP", BigDecimal.class),
		IVERDD(16, "ST0%02d007", "VP", BigDecimal.class),
		INTEDD(16, "ST0%02d008", "VP", BigDecimal.class),
		RAVVDD(16, "ST0%02d009", "CB", BigDecimal.class),
		NOTEDD(16, "ST0%02d010", "AN", String.class),
		CTRIDD(16, "ST0%02d011", "AN", String.class),
		TESODD(16, "ST0%02d012", "CB", BigDecimal.class),
		DTVEDD(16, "ST0%02d014", "DT", Date.class);

		private final int length;
		private final Class<?> type;
		private final String variable;
		private final String logType;

		DRType(final int length, final String variable, final String logType, final Class<?> type) {
			this.length = length;
			this.type = type;
			this.variable = variable;
			this.logType = logType;
		}
		
		@Override
		public int getLength() {
			return length;
		}
		
		@Override
		public Class<?> getType() {
			return type;
		}

		@Override
		public String getVariableName() {
			return variable;
		}

		@Override
		public String getFieldType() {
			return logType;
		}
	}  

	/**
	 * Column layout of the Z record for ORSE "O". The widths add up to 1898 characters.
	 */
	static enum ZTypeO implements TableField {
		TIREZZ(1, String.class),
		FI01ZZ(14, String.class),
		RCTBZZ(9, BigDecimal.class),
		RCTDZZ(9, BigDecimal.class),
		RCTEZZ(9, BigDecimal.class),
		RCTIZZ(9, BigDecimal.class),
		RCTJZZ(9, BigDecimal.class),
		FI02ZZ(9, String.class),
		FI03ZZ(1828, String.class),
		FILAZZ(1, String.class);

		private final int length;
		private final Class<?> type;

		ZTypeO(final int length, final Class<?> type) {
			this.length = length;
			this.type = type;
		}
		
		@Override
		public int getLength() {
			return length;
		}
		
		@Override
		public Class<?> getType() {
			return type;
		}
	}
	
	/**
	 * Column layout of the Z record for other ORSE values. The widths also add up to 1898
	 * characters, with fewer count fields and a wider filler.
	 */
	static enum ZTypeS implements TableField {
		TIREZZ(1, String.class),
		FI01ZZ(14, String.class),
		RCTBZZ(9, BigDecimal.class),
		RCTDZZ(9, BigDecimal.class),
		RCTIZZ(9, BigDecimal.class),
		FI02ZZ(1855, String.class),
		FILAZZ(1, String.class);

		private final int length;
		private final Class<?> type;

		ZTypeS(final int length, final Class<?> type) {
			this.length = length;
			this.type = type;
		}
		
		@Override
		public int getLength() {
			return length;
		}
		
		@Override
		public Class<?> getType() {
			return type;
		}
	}

	/**
	 * Implemented only by the D enums. A null name marks a fixed positional field; a non-null name
	 * is the code written before the value.
	 */
	interface VariableField {

		public String getVariableName();

	}

	/**
	 * Gives the logical type string that addBigDecimalRightAligned checks for the "N<digit>"
	 * zero-padding rule.
	 */
	interface FieldType {

		public String getFieldType();

	}

	/**
	 * Filters on year, ORSE, type and number. They stay empty until prepare fills them, so every
	 * insert and update must run after prepare.
	 */
	private String whereA = "";
	private String whereB = "";
	private String whereD = "";
	private String whereZ = "";	
	/**
	 * Read by prepare from C770A16F.ORSEAA through String.valueOf, so a missing value becomes the
	 * text "null".
	 */
	private String orse;
	/**
	 * Counts the heads written by insertTRecord, which means one per D line. doInsertion resets it
	 * before writing D and stores it in RCTDZZ.
	 */
	protected int numeroRecords;
	/**
	 * Current module number. It starts at 1 in insertD, goes up once per CFSODD/EVECDD group and
	 * once per forced new line in insert770VariableType, and is written into PRMODD in both the
	 * file and the table.
	 */
	protected int prMod;

	/**
	 * Read together with prog by prepare from the first selected row; both feed every WHERE
	 * clause.
	 */
	private String type;
	private BigDecimal prog;	
	
	/**
	 * Builds a job that really writes the file and updates the tables.
	 */
	public CreateMod770TextJob(final String name, final GridTableViewer wrapper, final HashSet<SimpleRecord> selection) {
		this(name, wrapper, selection, false);
	}

	/**
	 * The year comes from C770A16F.ANFOAA of selection[0], so the selection must not be empty. A
	 * null or non-numeric value throws NumberFormatException here.
	 */
	public CreateMod770TextJob(final String name, final GridTableViewer wrapper, final HashSet<SimpleRecord> selection,
			final boolean simula) {
		super("M", name, wrapper, selection, simula);

		year = new BigDecimal(String.valueOf(this.selection[0].get("C770A16F.ANFOAA")));		
		version = "2016";
		filePrefix = "M770_2016_";
}

	/**
	 * Reads the Z rows and adds constant zero counts for RCTEZZ/RCTJZZ, blank fillers and 'A' as
	 * the last field. RCTDZZ is read from the table, so updateZ must have stored the D line count
	 * before this query runs.
	 */
	protected boolean insertTypeZ(final OutputStream os) {
		final String sql = String.format("select Z.* " +
				", Dec(0) AS RCTEZZ, Dec(0) AS RCTJZZ, ' ' AS FI01ZZ, ' ' AS FI02ZZ, ' ' AS FI03ZZ, " +
				"'A' AS FILAZZ " +
				" from %1$s " + whereZ,
				SqlLibrary.getInstance().getFileLibraryName("C770Z16F") + " AS Z" );
		return insertType(sql, getZType(getOrse()), os);
	}



	/**
	 * Reads the A rows of the selected form and adds blank fillers, an empty SPITAA and 'A' as the
	 * last column, then writes them through the AType layout.
	 */
	protected boolean insertTypeA(final OutputStream os) {
		final String sql = String.format("select A.*, ' ' as SPITAA, ' ' as FI01AA, ' ' as FI02AA, ' ' as FI03AA, " +
				"'A' as FILAAA from %1$s " + whereA,
				SqlLibrary.getInstance().getFileLibraryName("C770A16F") + " AS A" );
		return insertType(sql, getAType(), os);
	}
	
	/**
	 * Both queries add zero or blank constants for filler and check columns and 'A' as the last
	 * field. The only difference is that with trovatoJ false a zero CQSSBB is added, while with
	 * true any CQSSBB value must come from the table's own columns. doInsertion passes false.
	 */
	protected boolean insertTypeB(final OutputStream os, boolean trovatoJ) {
		String sql;
		if (!trovatoJ){
			sql = String.format("select B.*, " +
					"Dec(0) AS FIN1BB, "+
					"' ' AS FI01BB, "+
					"' ' AS FI02BB, "+
					"' ' AS FI03BB, "+
					"' ' AS FI04BB, "+
					"' ' AS FI05BB, "+
					"' ' AS FI06BB, "+
					"' ' AS FI07BB, "+
					"' ' AS FI08BB, "+
					"' ' AS FI09BB, "+
					"' ' AS FI10BB, "+
					"' ' AS FI11BB, "+
					"' ' AS FI12BB, "+
					"' ' AS FI13BB, "+
					"' ' AS FI14BB, "+
					"' ' AS FI15BB, "+
					"' ' AS FI16BB, "+
					"'A' AS FILABB, "+
					"Dec(0) AS CQSFBB, "+
					"Dec(0) AS CQSGBB, "+
					"Dec(0) AS CQSHBB, "+
					"Dec(0) AS CQSIBB, "+
					"Dec(0) AS CQSKBB, "+
					"Dec(0) AS CQSLBB, "+
					"Dec(0) AS CQSMBB, "+
					"Dec(0) AS CQSNBB, "+
					"Dec(0) AS CQSOBB, "+
					"Dec(0) AS CQSPBB, "+
					"Dec(0) AS CQSQBB, "+
					"Dec(0) AS CQSSBB "+
					"from %1$s "+ whereB,
					SqlLibrary.getInstance().getFileLibraryName("C770B16F") + " AS B");
		}
		else sql = String.format("select B.*, " +
				"Dec(0) AS FIN1BB, "+
				"' ' AS FI01BB, "+
				"' ' AS FI02BB, "+
				"' ' AS FI03BB, "+
				"' ' AS FI04BB, "+
				"' ' AS FI05BB, "+
				"' ' AS FI06BB, "+
				"' ' AS FI07BB, "+
				"' ' AS FI08BB, "+
				"' ' AS FI09BB, "+
				"' ' AS FI10BB, "+
				"' ' AS FI11BB, "+
				"' ' AS FI12BB, "+
				"' ' AS FI13BB, "+
				"' ' AS FI14BB, "+
				"' ' AS FI15BB, "+
				"' ' AS FI16BB, "+
				"'A' AS FILABB, "+
				"Dec(0) AS CQSFBB, "+
				"Dec(0) AS CQSGBB, "+
				"Dec(0) AS CQSHBB, "+
				"Dec(0) AS CQSIBB, "+
				"Dec(0) AS CQSKBB, "+
				"Dec(0) AS CQSLBB, "+
				"Dec(0) AS CQSMBB, "+
				"Dec(0) AS CQSNBB, "+
				"Dec(0) AS CQSOBB, "+
				"Dec(0) AS CQSPBB, "+
				"Dec(0) AS CQSQBB "+
				"from %1$s "+ whereB,
				SqlLibrary.getInstance().getFileLibraryName("C770B16F") + " AS B");
		return insertType(sql, getBType(getOrse()), os);
	}
	

	/**
	 * Writes one group of D lines per distinct CFSODD/EVECDD pair. It returns false if any group
	 * fails or the first query throws. prMod is increased after each group, so every pair starts a
	 * new module.
	 */
	protected boolean insertD(final OutputStream os) {
		boolean allOk = true;
		Statement st = null;
		ResultSet rs = null;		
		String newdwhere;


		try {
			st = StatementFactory.newReadOnlyStatement();
			rs = st.executeQuery(String.format("select DISTINCT CFSODD,EVECDD from %1$s " + whereD,
					SqlLibrary.getInstance().getFileLibraryName("C770D16F") ));
			prMod = 1;

			while (rs.next()) {

				// Narrows whereD to this pair. The CFSODD text goes through sqlLiteral, so a quote
				// in it is doubled.
				newdwhere = whereD + " AND CFSODD = " + sqlLiteral(rs.getString("CFSODD").trim()) + " AND EVECDD =" + rs.getBigDecimal("EVECDD");
				// The call comes before && so later groups are still written after an earlier one
				// failed.
				allOk = insertTypeD(os, newdwhere) && allOk;
				prMod++;
			}

			return allOk;
		} catch (final SQLException e) {
			e.printStackTrace();
			return false;
		} finally {
			StatementFactory.close(rs, st);
		}
	}


	/**
	 * Rows are sorted by DTVEDD, so blocks are numbered in that date order. Block numbers run from
	 * 2 to 13, which allows at most twelve rows per line.
	 */
	private boolean insertTypeD(final OutputStream os, String where) {
		final String sql = String.format("select D.*, ' ' AS FI01DD from %1$s " + where + " ORDER BY DTVEDD",
				SqlLibrary.getInstance().getFileLibraryName("C770D16F") + " AS D");
		return insert770VariableType(sql, getDTType(), getDRType(), os, "PRMODD", 2, 13);
	}


	/**
	 * Writes one line per module. The head is built from the first row; each row then appends its
	 * block with number prST. When prST passes maxRow, the line is written, prMod goes up and a
	 * new head starts. With minRow 2 and maxRow 13 and 15 rows, rows 1 to 12 get blocks 2 to 13
	 * and rows 13 to 15 get blocks 2 to 4 of the next module. It returns false on an empty result
	 * or any error; lines written before the error stay in the stream.
	 */
	protected final <E extends Enum<E> & TableField & VariableField & FieldType, F extends Enum<F> & TableField & VariableField & FieldType> boolean insert770VariableType(final String sql, Class<E> clazzTType, Class<F> clazzRType, final OutputStream os, String prModField, int minRow, int maxRow) {
		try (PreparedStatement ps = StatementFactory.newReadOnlyStreamStatement(sql)) {
			try {
				final ResultSet rs = ps.executeQuery();
				E[] allTValues = clazzTType.getEnumConstants();
				F[] allRValues = clazzRType.getEnumConstants();

				// Column indexes are stored in the same order as getEnumConstants, which is
				// ordinal order. That is why the record writers can index them with
				// field.ordinal().
				int[] tPositions = new int[allTValues.length];
				int[] rPositions = new int[allRValues.length];
				int i = 0;
				for (E field : allTValues)
					tPositions[i++] = rs.findColumn(field.toString());

				i = 0;
				for (F field : allRValues)
					rPositions[i++] = rs.findColumn(field.toString());

				final Charset encoding = Charset.forName("US-ASCII");
				int prST = minRow;
				if (rs.next()) {
					final StringBuilder sb = new StringBuilder();

					insertTRecord(rs, allTValues, tPositions, sb, prModField);

					do {
						// This check runs before the row is appended, so a full line is closed
						// only when another row actually needs a block.
						if (prST > maxRow) {
							prST = minRow;
							fillAndInsert(os, encoding, sb);
							prMod++;
							// insert inizio nuovo dichiarante
							insertTRecord(rs, allTValues, tPositions, sb, prModField);
						}

						insertRRecord(prST, rs, allRValues, allTValues, rPositions, tPositions, sb, os, encoding, prModField);

						// The table row gets the same PRMODD and PRSTDD used in the file. A line
						// split inside insertRRecord keeps prMod, so both stay equal.
						updatePR(rs, prST);  //aggiornamento progressivo relazione
						prST++;

					} while (rs.next());

					// A head was always written before the loop, so a last partial line is always
					// flushed.
					if (sb.toString().length() > 0)
						fillAndInsert(os, encoding, sb);
				} else
					return false;
				return true;
			} catch (final Throwable e) {
				e.printStackTrace();

				return false;
			}
		} catch (final Throwable e) {
			e.printStackTrace();

			return false;
		}
	}

	/**
	 * Pads the line with spaces to 1889 + 8 = 1897 characters, then adds "A" and CRLF. A line
	 * already longer than that gets no padding. The line is also printed to standard output. In
	 * simulation nothing reaches the stream, but the builder is cleared in both cases.
	 */
	private void fillAndInsert(final OutputStream os, Charset encoding, final StringBuilder sb)
			throws IOException {
		int spaceToAdd=1889-sb.toString().length()+8;
		for(int i=0;i<spaceToAdd;i++)
			sb.append(' ');
		sb.append("A\r\n");
		System.out.println(sb.toString());
		final byte[] bytes = sb.toString().getBytes(encoding);
		if (!simula) os.write(bytes);

		sb.setLength(0);
	}

	/**
	 * Writes a D line head from the current row. Fixed fields are written in their slot: text
	 * left-aligned with spaces, numbers right-aligned with zeros, dates followed by zeros.
	 * Variable fields are written as code plus value only when non-empty.
	 */
	private <E extends Enum<E> & TableField & VariableField & FieldType> void insertTRecord(final ResultSet rs,
			final E[] allValues, int[] positions, final StringBuilder sb, String prmodField)
			throws SQLException, ParseException {
		for (final E field : allValues) {
			Object obj = rs.getObject(positions[field.ordinal()]);
			
			if (field.getVariableName()==null) {
				// The head's module field always shows the running prMod, not the value read from
				// the table.
				if (prmodField != null && field.name().equals(prmodField)) {
					obj = new BigDecimal(prMod);
				}
				if (field.getType() == String.class)
					addStringLeftAligned(obj, field, sb);
				else if (field.getType() == BigDecimal.class)
					addBigDecimalRightAligned(obj, field, sb, '0');
				else if (field.getType() == Date.class)
				{
					// In fixed date fields "0" becomes empty and is padded to "00000000". Other
					// values go from yyyyMMdd to ddMMyyyy through toItaDate. Anything that is not
					// a Number or a String is rejected.
					if(obj instanceof Number ||obj instanceof String)	{
						String str = obj.toString();
						str =	"0".equals(str) ? "" : toItaDate(str);
						sb.append(str);
						for(int k = 0; k < field.getLength() - str.length(); k++)
							sb.append('0');
					}
					else throw new IllegalArgumentException();
				}	
				else
					throw new IllegalArgumentException();
				continue;
			}

			// Skips blank text, numeric zero and empty or "0" dates. Values of any other type
			// pass, so the branch below then throws IllegalArgumentException. A null value fails
			// with NullPointerException.
			if (field.getType() == String.class ? !obj.toString().trim().isEmpty() :
				field.getType() == BigDecimal.class ? new BigDecimal(obj.toString()).compareTo(BigDecimal.ZERO) != 0 :
				 field.getType() != Date.class || !(obj instanceof Number) && !(obj instanceof String) || !obj.toString().isEmpty() && !obj.toString().equals("0"))
				;
			else
				continue;

			// Variable head fields use their code as given; no block number is formatted in.
			sb.append(field.getVariableName());
			if (field.getType() == String.class)
				addStringLeftAligned(obj, field, sb);
			else if (field.getType() == BigDecimal.class)
				addBigDecimalRightAligned(obj, field, sb, ' ');
			else if (field.getType() == Date.class)
			{
				if(obj instanceof Number ||obj instanceof String)	{
					String str = obj.toString();
					str =	"0".equals(str) ? "" : toItaDate(str);
					for(int k = 0; k < field.getLength() - str.length(); k++)
						sb.append(' ');
					sb.append(str);
				}
				else throw new IllegalArgumentException();
			}	
			else
				throw new IllegalArgumentException();
		}
		
		// Runs once per head, and every written line starts with one head, so this counts lines.
		numeroRecords++;
	}
	

	/**
	 * In this signature E is the row enum and F is the head enum. The caller passes the row values
	 * first and the head values second. The head values are needed only to start a new line when
	 * the current one is full.
	 */
	private <E extends Enum<E> & TableField & VariableField & FieldType, F extends Enum<F> & TableField & VariableField & FieldType> void insertRRecord(
			int prST, final ResultSet rs, final E[] allValues,
			F[] allTValues, int[] rPositions, int[] tPositions, final StringBuilder sb, final OutputStream os,
			Charset encoding, String prmodField) throws SQLException, ParseException, IOException {
		


		for (final E field : allValues) {
			Object obj = rs.getObject(rPositions[field.ordinal()]);
	
			if (field.getVariableName()==null ){
				if (field.getType() == String.class)
					addStringLeftAligned(obj, field, sb);
				else if (field.getType() == BigDecimal.class)
					addBigDecimalRightAligned(obj, field, sb, '0');
				else if (field.getType() == Date.class)	{
					if(obj instanceof Number ||obj instanceof String)	{
						String str = obj.toString();
						str =	"0".equals(str) ? "" : toItaDate(str);
						sb.append(str);
						for(int k = 0; k < field.getLength() - str.length(); k++) sb.append('0');
					}
					else throw new IllegalArgumentException();
				}
				else	throw new IllegalArgumentException();
				continue;
			}
			
			// Same emptiness rule as in insertTRecord: empty blocks are left out, so a line holds
			// only the codes that have a value.
			if (field.getType() == String.class ? !obj.toString().trim().isEmpty() :
				field.getType() == BigDecimal.class ? new BigDecimal(obj.toString()).compareTo(BigDecimal.ZERO) != 0 :
				 field.getType() != Date.class || !(obj instanceof Number) && !(obj instanceof String) || !obj.toString().isEmpty() && !obj.toString().equals("0"))
				;
			else
				continue;

			// 1889 is the 89-character fixed head (TIREDD through PRSWDD) plus 75 slots of 24
			// characters, each an 8-character code and a 16-character value. A line without room
			// for all slots of this field is written and the same module goes on in a new line
			// started by insertTRecord; prMod is not advanced here.
			final int slots = field.getType() == String.class && obj.toString().trim().length() > 16
					? 1 + (obj.toString().trim().length() - 2) / 15 : 1;
			if (sb.toString().length() + slots * 24 > 1889) 
				// insert inizio nuovo dichiarante
			{
				fillAndInsert(os, encoding, sb);
				insertTRecord(rs, allTValues, tPositions, sb, prmodField);
			}

			// For example, prST 5 and NOTEDD give the code "ST005010".
			sb.append(String.format(field.getVariableName(), prST));

			if (field.getType() == String.class) {
					// oltre 16 caratteri: primi 16, poi blocchi da 15 preceduti da '+'
					if (obj.toString().trim().length() > 16) {
					// A 40-character note is written as 16 characters, then "+" with the next 15,
					// then "+" with the last 9. Every piece sits in its own 24-character slot
					// under the same code, which matches the slot count checked above.
					String data = obj.toString().trim();
					String first16 = data.substring(0, 16);
					addStringLeftAligned(first16, field, sb);	
					String[] other15en = splitByNumber(data.substring(16), 15);
					for (String s : other15en) {
						sb.append(String.format(field.getVariableName(), prST));
						addStringLeftAligned("+" + s, field, sb);
					}
				}
				else addStringLeftAligned(obj, field, sb);	
			} else if (field.getType() == BigDecimal.class || field.getType() == AnnoMese.class)
				addBigDecimalRightAligned(obj, field, sb, ' ');
			else if (field.getType() == Date.class)
			{
				if(obj instanceof Number ||obj instanceof String)
				{
					String str = obj.toString();
					str =	"0".equals(str) ? "" : toItaDate(str);
				
					for(int k = 0; k < field.getLength() - str.length(); k++)
						sb.append(' ');
					sb.append(str);
				}
				else throw new IllegalArgumentException();
			}	
			else
				throw new IllegalArgumentException();
		}
	
	}

	/**
	 * Trims the value and pads it on the right to the field width. A longer value is appended
	 * whole, so it widens the line. A null value throws NullPointerException.
	 */
	private <E extends Enum<E> & TableField & VariableField & FieldType> void addStringLeftAligned(
			Object obj, final E bt, final StringBuilder sb) {
		final String str = obj.toString().trim();
		sb.append(str);
		for (int i = 0; i < bt.getLength() - str.length(); i++) {
			sb.append(' ');
		}
	}

	/**
	 * Right-aligns a number in the field width using the given fill character: zeros for fixed
	 * fields, spaces for code/value slots. A Number is cast to BigDecimal, so other Number classes
	 * fail with ClassCastException. A String is only normalized through BigDecimal, without a
	 * decimal comma or digit padding. Any other value, including null, throws
	 * IllegalArgumentException.
	 */
	private <E extends Enum<E> & TableField & VariableField & FieldType> void addBigDecimalRightAligned(
			Object obj, final E bt, final StringBuilder sb, final char valueForCompletation) {
		String str;
		if (obj instanceof Number) {
			// The decimal point becomes a comma, so 1234.56 is written as "1234,56".
			str = ((BigDecimal) obj).toString().replace('.', ',');
			// A year-month value like 201603 is turned into month then year: "03" + "2016" =
			// "032016".
			if (bt.getType() == AnnoMese.class && str.length() > 5 ) {
				str = str.substring(4, 6).concat(str.substring(0, 4));				
			}
			
			// For an "N<digit>" logical type, zeros are added on the left up to that many digits.
			// For example, EVECDD 5 with "N2" becomes "05", while 123 stays "123".
			if (bt.getFieldType().toUpperCase().matches("N[\\d]")) {
				int fieldLenght = Integer.valueOf(bt.getFieldType().substring(1,
														bt.getFieldType().length()));
				int zeroToAdd = fieldLenght - str.length();

				for (int i = 0; i < zeroToAdd; i++) {
					str = "0".concat(str);
				}
			}
} else if (obj instanceof String)
		str = new BigDecimal((String) obj).toString();
		else
			throw new IllegalArgumentException();
		// Padding goes before the value. A value wider than the field is appended whole.
		for (int i = 0; i < bt.getLength() - str.length(); i++) {
			sb.append(valueForCompletation);
		}
		sb.append(str);
	}


	/**
	 * Writes A and B only outside simulation. D is always attempted in simulation but otherwise
	 * only after A and B succeed. Its line count is stored in RCTDZZ whenever everything has
	 * succeeded, in simulation too. Z is written last so it carries that count.
	 */
	@Override
	protected boolean doInsertion(boolean allOk,  final OutputStream fos) {
		if (!simula) {
			allOk = allOk && insertTypeA(fos);
			allOk = allOk && insertTypeB(fos, false);
		}
		
		// Resets the counter so RCTDZZ counts only D lines, not records written earlier.
		numeroRecords = 0;
		allOk = (simula || allOk) && insertD(fos);
		
		if (allOk) updateZ("RCTDZZ", numeroRecords);		
		if (!simula) allOk = allOk && insertTypeZ(fos);
	
		return allOk;	
	}

	
	/**
	 * Returns CANCEL_STATUS if the job was canceled before starting. It reads the form keys from
	 * selection[0] and builds the four WHERE clauses. In simulation it returns before any table is
	 * changed.
	 */
	@Override
	protected IStatus prepare(final IProgressMonitor monitor) {
		if (monitor.isCanceled()) {
			return Status.CANCEL_STATUS;
		}

		// String.valueOf turns a missing value into the text "null". For NUFOAA this makes the
		// BigDecimal constructor throw.
		type = String.valueOf(selection[0].get("C770A16F" + ".TPINAA"));
		prog = new BigDecimal(String.valueOf(selection[0].get("C770A16F" + ".NUFOAA")));
		orse = String.valueOf(selection[0].get("C770A16F" + ".ORSEAA"));
	
		// Text values are quoted through sqlLiteral. Year and number are appended as BigDecimal
		// text, so they compare as numbers.
		whereB = "WHERE ANFOBB = " + year + " AND " +
				"ORSEBB =  "+sqlLiteral(getOrse())+" AND " +
				"TPINBB =  "+sqlLiteral(getType())+" AND " +
				"NUFOBB = "+getProg();					
		whereA =	"WHERE ANFOAA = " + year + " AND " +
				"ORSEAA =  "+sqlLiteral(getOrse())+" AND " +
				"TPINAA =  "+sqlLiteral(getType())+" AND " +
				"NUFOAA = "+getProg();			
		whereZ =	"WHERE ANFOZZ = " + year + " AND " +
				"ORSEZZ =  "+sqlLiteral(getOrse())+" AND " +
				"TPINZZ =  "+sqlLiteral(getType())+" AND " +
				"NUFOZZ = "+getProg();		
		// D rows with MANUDD 'X' or 'Y' are left out of both the file and the state and progress
		// updates.
		whereD = "WHERE ANFODD = " + year + " AND "																									
						+ "ORSEDD =  " + sqlLiteral(getOrse()) + " AND "
						+ "TPINDD =  " + sqlLiteral(getType()) + " AND "
						+ "NUFODD = " + getProg()
						+ " AND MANUDD <> 'X' AND MANUDD <> 'Y'";

		// update stato file tutti i quadri
		if (simula) return Status.OK_STATUS;

		// The grid refresh below runs on the display thread through asyncExec, and only if the
		// control is not disposed. The control is checked again inside because it may be disposed
		// before the runnable runs.
		updateMod770State();

		// refresh selection
		if (!wrapper.getViewer().getControl().isDisposed())
			wrapper.getViewer().getControl().getDisplay()
					.asyncExec(new Runnable() {
						@Override
						public void run() {
							final ColumnViewer vv = wrapper.getViewer();

							if (vv.getControl().isDisposed())
								return;

							// If the viewer still shows the same input, the selected record is
							// refreshed. Otherwise the equal record in the current content is
							// found, given the selected record's STATAA value and refreshed. In
							// both cases the grid is then reloaded.
							if (vv.getInput() == input)
								vv.update(selection[0], null);
							else {
								final GenericsContentProvider gcp = (GenericsContentProvider) vv
										.getContentProvider();
								final SimpleRecord newElem = gcp
										.findEqualRecord(selection[0]);
								if (newElem != null) {
									newElem.set("C770A16F.STATAA", selection[0]
											.get("C770A16F.STATAA"));
									vv.update(newElem, null);
								}
							}
							GridWrapper.get(wrapper.getViewer()).reload();							
						}
					});

		
		return Status.OK_STATUS;	
	}

	/**
	 * Sets the state column to 'I' in A, B, D and Z for the selected form, in that order. An
	 * exception on one statement skips the remaining ones and is only printed.
	 */
	private void updateMod770State() {
		Statement st = null;

		if (simula) return;

		try {
			String sql = "UPDATE %1$s set %2$s = 'I' ";

			st = StatementFactory.newReadOnlyStatement();

			st.execute(String.format(sql, SqlLibrary.getInstance().getFileLibraryName("C770A16F"), "STATAA") + whereA);
			st.execute(String.format(sql, SqlLibrary.getInstance().getFileLibraryName("C770B16F"), "STATBB") + whereB);
			st.execute(String.format(sql, SqlLibrary.getInstance().getFileLibraryName("C770D16F"), "STATDD") +	whereD);
			st.execute(String.format(sql, SqlLibrary.getInstance().getFileLibraryName("C770Z16F"), "STATZZ") +whereZ);

		} catch (final Exception e) {
			e.printStackTrace();
		} finally {
			StatementFactory.close(st);
		}
	}
	
	/**
	 * Stores numRec in the Z column named by campo for the selected form. The name goes straight
	 * into the SQL text. Errors are only printed, so the caller cannot tell that the count was not
	 * saved.
	 */
	protected void updateZ(final String campo, final int numRec) {
			Statement st = null;

			try {
				String sql = "UPDATE %1$s set %2$s = " + numRec;

				st = StatementFactory.newReadOnlyStatement();

				st.execute(String.format(sql, SqlLibrary.getInstance().getFileLibraryName("C770Z16F"), campo) +	" " + whereZ);

			} catch (final Exception e) {
				e.printStackTrace();
			} finally {
				StatementFactory.close(st);
			}
		}

		/**
		 * Stores the current module and block number on the D row whose PRRIDD matches the row
		 * just written. A new statement is prepared for each row. Failures are only printed and do
		 * not stop the file.
		 */
		protected void updatePR(ResultSet rs, int prST) {
			PreparedStatement st = null;
			int i;

			try {
				final String sql = String.format("UPDATE %1$s set PRMODD = ? , PRSTDD = ? " + whereD + " AND PRRIDD = ?",
						SqlLibrary.getInstance().getFileLibraryName("C770D16F"));
				st = StatementFactory.newPreparedStatement(sql);
				i=0;
				st.setBigDecimal(++i, new BigDecimal(prMod));//PRMODD
				st.setBigDecimal(++i, new BigDecimal(prST));//PRSTDD
				st.setBigDecimal(++i, rs.getBigDecimal("PRRIDD"));//PRRIDD

				st.executeUpdate();
			} catch (final Exception e) {
				e.printStackTrace();
			} finally {
				StatementFactory.close(st);
			}
		}


	/**
	 * Layout classes are returned as raw Class objects for the generic writers.
	 */
	protected Class getAType(){
			return AType.class;
		}

	/**
	 * The B layout follows ORSE: "O" selects BTypeO, and any other value selects BTypeS.
	 */
	protected Class getBType(String orse){
		if(orse.equals(Ordinario))return BTypeO.class;
		else return BTypeS.class;
	}

	protected Class getDTType(){
		return DTType.class;
	}

	protected Class getDRType(){
		return DRType.class;
	}

	/**
	 * The Z layout follows the same ORSE rule as getBType.
	 */
	protected Class getZType(String orse){
		if(orse.equals(Ordinario))return ZTypeO.class;
		else return ZTypeS.class;
		}    	


	/**
	 * Output goes to the Mod770 directory configured in the settings.
	 */
	@Override
	protected String getDirectoryPath() {
		return SettingsUtils.getInstance().getMod770DirectoryPath();
	}

	public BigDecimal getProg() {
		return prog;
	}

	public String getType() {
		return type;
	}

	public String getOrse() {
		return orse;
	}

	/**
	 * Returns the year set in the constructor from ANFOAA.
	 */
	public BigDecimal getYear() {
		return year;
	}

	/**
	 * Wraps a value in single quotes and doubles any quote inside, so O'Neil becomes 'O''Neil'. A
	 * null value becomes the text 'null'.
	 */
	private static String sqlLiteral(final String value) {
		return "'" + String.valueOf(value).replace("'", "''") + "'";
	}

}
