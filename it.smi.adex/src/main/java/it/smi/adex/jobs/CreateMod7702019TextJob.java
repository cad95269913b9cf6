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

public class CreateMod7702019TextJob  extends CreateMod770TextJob {

	/**
	 * Fixed-width layout of record B. Each constant gives the field width and its Java type, and
	 * the declaration order is the order of the fields in the record.
	 */
	public enum BType implements TableField {
		/**
		 * The widths of all B constants add up to 1898, the same length as record Z, so changing
		 * one width changes the record length unless another width is adjusted to match.
		 */
		TIREBB( 1, String.class),
		CDFIBB(16, String.class),
		PRMOBB(8, BigDecimal.class),
		SPUTBB(3, String.class),

		FI01BB(25, String.class),
		SPU2BB(20, String.class),
		PRSWBB(16, String.class),
		FLCOBB( 1, BigDecimal.class),

		PRDIBB(17, BigDecimal.class),
		PRTEBB( 6, BigDecimal.class),

		DICOBB( 1, BigDecimal.class),
		DIINBB( 1, BigDecimal.class),

		COGNBB(24, String.class),
		NOMEBB(20, String.class),
		DENOBB(60, String.class),
		CSNABB(40, String.class),
		SAPNBB( 2, String.class),
		DTNABB( 8, Date.class),
		SESSBB( 1, String.class),
		FI02BB( 5, String.class),

		EVECBB( 2, BigDecimal.class),
		ERPIBB( 1, BigDecimal.class),

		ATTIBB( 6, String.class),
		EMAIBB(100, String.class),
		TELSBB(12, String.class),
		FI03BB(79, String.class),

		CFPEBB( 3, BigDecimal.class),
		NIFEBB(24, String.class),
		STPGBB( 1, BigDecimal.class),
		NAPGBB( 2, BigDecimal.class),
		SIPGBB( 1, BigDecimal.class),
		CFPGBB(11, BigDecimal.class),
		FI04BB(279, String.class),

		CDFRBB(16, String.class),
		CDCRBB( 2, BigDecimal.class),
		DTCRBB( 8, Date.class),
		FI05BB(71, String.class),

		COGRBB(24, String.class),
		NOMRBB(20, String.class),
		SESRBB( 1, String.class),
		DTNRBB( 8, Date.class),
		CONRBB(40, String.class),
		PRNRBB( 2, String.class),

		SERPBB( 3, BigDecimal.class),

		SFRPBB(24, String.class),
		LOPRBB(24, String.class),
		IERPBB(35, String.class),
		TELRBB(12, String.class),

		DTAFBB( 8, Date.class),
		CDDIBB(11, BigDecimal.class),
		FI06BB(24, String.class),
		TIPIBB( 1, BigDecimal.class),

		CQSFBB( 1, BigDecimal.class),
		CQSGBB( 1, BigDecimal.class),
		CQSHBB( 1, BigDecimal.class),
		CQSIBB( 1, BigDecimal.class),

		CQSKBB( 1, BigDecimal.class),
		CQSLBB( 1, BigDecimal.class),
		CQSMBB( 1, BigDecimal.class),
		CQSOBB( 1, BigDecimal.class),

		CQSPBB( 1, BigDecimal.class),
		CQSQBB( 1, BigDecimal.class),
		CQSTBB( 1, BigDecimal.class),
		CQSVBB( 1, BigDecimal.class),

		CQSXBB( 1, BigDecimal.class),
		CQSYBB( 1, BigDecimal.class),
		CQSSBB( 1, BigDecimal.class),
		CQDIBB( 1, BigDecimal.class),

		CQDPBB( 1, BigDecimal.class),
		CQAUBB( 1, BigDecimal.class),
		CQCABB( 1, BigDecimal.class),
		CQLBBB( 1, BigDecimal.class),

		CQARBB( 1, BigDecimal.class),
		CFAIBB(16, String.class),
		SGS1BB( 1, BigDecimal.class),
		GSDIBB( 1, BigDecimal.class),

		GSAUBB( 1, BigDecimal.class),
		GSCABB( 1, BigDecimal.class),
		GSLBBB( 1, BigDecimal.class),
		GSARBB( 1, BigDecimal.class),

		CFA2BB(16, String.class),
		SGS2BB( 1, BigDecimal.class),
		GSD2BB( 1, BigDecimal.class),
		GSA2BB( 1, BigDecimal.class),
		GSC2BB( 1, BigDecimal.class),
		GSL2BB( 1, BigDecimal.class),
		GSR2BB( 1, BigDecimal.class),

		SGS3BB( 1, BigDecimal.class),
		NNTRBB( 1, BigDecimal.class),
		FIDIBB( 1, BigDecimal.class),

		CFC1BB(16, String.class),
		SOG1BB( 1, BigDecimal.class),
		FIR1BB( 1, BigDecimal.class),

		CFC2BB(16, String.class),
		SOG2BB( 1, BigDecimal.class),
		FIR2BB( 1, BigDecimal.class),

		CFC3BB(16, String.class),
		SOG3BB( 1, BigDecimal.class),
		FIR3BB( 1, BigDecimal.class),

		CFC4BB(16, String.class),
		SOG4BB( 1, BigDecimal.class),
		FIR4BB( 1, BigDecimal.class),

		CFC5BB(16, String.class),
		SOG5BB( 1, BigDecimal.class),
		FIR5BB( 1, BigDecimal.class),

		CATTBB( 1, BigDecimal.class),
		FI10BB(207, String.class),
		STPABB( 2, BigDecimal.class),

		FI07BB(214, String.class),
		INAVBB( 1, BigDecimal.class),
		RIAVBB( 1, BigDecimal.class),

		CFITBB(16, String.class),
		FI08BB( 5, String.class),
		ITTCBB( 1, BigDecimal.class),
		DTPRBB( 8, java.util.Date.class),

		FIINBB( 1, BigDecimal.class),
		CFDCBB(16, String.class),
		CDFCBB(11, BigDecimal.class),
		CDFPBB(16, String.class),
		FLFQBB( 1, BigDecimal.class),
		FI09BB(108, String.class),
		FILABB( 1, String.class);

		private final int length;
		private final Class<?> type;

		private BType(final int l, final Class<?> c) {
			this.length=l;
			this.type=c;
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
	 * Row fields of a D module, each 16 wide. The codes skip some numbers (002 is followed by 006,
	 * and 011 by 014), so the declaration order follows the code order without being a contiguous
	 * sequence.
	 */
	public enum DRType implements TableField, VariableField, FieldType {
		/**
		 * The variable name is a format pattern completed with a two-digit number, e.g.
		 * "ST0%02d001" with 5 gives "ST005001".
		 */
		PERIDD(16, "ST0%02d001", "N6", CreateTextFileJob.AnnoMese.class),
		RIOPDD(16, "ST0%02d002", "VP", BigDecimal.class),
		RNV3DD(16, "ST0%02d006", "VP", BigDecimal.class),
		IVERDD(16, "ST0%02d007", "VP", BigDecimal.class),
		INTEDD(16, "ST0%02d008", "VP", BigDecimal.class),
		RAVVDD(16, "ST0%02d009", "CB", BigDecimal.class),
		NOTEDD(16, "ST0%02d010", "AN", String.class),
		CTRIDD(16, "ST0%02d011", "AN", String.class),
		DTVEDD(16, "ST0%02d014", "DT", Date.class)
		;

		private final int length;
		private final Class<?> type;
		private final String variable;
		private final String logType;
		
		private DRType(final int l, final String var, final String lt, final Class<?> c) {
			this.length=l;
			this.type=c;
			this.variable=var;
			this.logType=lt;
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


	public enum DTType implements TableField, VariableField, FieldType {
		/**
		 * A null variable name marks a header field that has no variable code. Only CFSODD and
		 * EVECDD carry fixed codes.
		 */
		TIREDD( 1, null, "AN", String.class),
		CDFIDD(16, null, "AN", String.class),
		PRMODD( 8, null, "NU", BigDecimal.class),
		SPUTDD( 3, null, "AN", String.class),

		FI01DD(25, null, "AN", String.class),
		SPU2DD(20, null, "AN", String.class),
		PRSWDD(16, null, "AN", String.class),
		CFSODD(16, "ST001001", "CF", String.class),
		EVECDD( 16, "ST001002", "N1", BigDecimal.class)
		;


		private final int length;
		private final Class<?> type;
		private final String variable;
		private final String logType;

		private DTType(final int l, final String var, final String lt, final Class<?> c) {
			this.length=l;
			this.type=c;
			this.variable=var;
			this.logType=lt;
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


	public enum IRType implements TableField, VariableField, FieldType {
		CGDNYY(16, "SY0%02d001", "AN", String.class),
		NOMPYY(16, "SY0%02d002", "AN", String.class),
		SESSYY(16, "SY0%02d003", "AN", String.class),
		DTNAYY(16, "SY0%02d004", "DT", Date.class),
		CDESYY(16, "SY0%02d005", "AN", String.class),
		LOCEYY(16, "SY0%02d006", "AN", String.class),
		INDEYY(16, "SY0%02d007", "AN", String.class),
		CDSEYY(16, "SY0%02d008", "N3", BigDecimal.class),
		CAUSYY(16, "SY0%02d009", "AN", String.class),
		TOACYY(16, "SY0%02d010", "VP",  BigDecimal.class),
		NNSGYY(16, "SY0%02d011", "VP",  BigDecimal.class),
		ASNSYY(16, "SY0%02d012", "VP",  BigDecimal.class),
		IMPOYY(16, "SY0%02d013", "VP",  BigDecimal.class),
		RTIMYY(16, "SY0%02d014", "VP",  BigDecimal.class),
		RTSOYY(16, "SY0%02d015", "VP",  BigDecimal.class)
		;

		private final int length;
		private final Class<?> type;
		private final String variable;
		private final String logType;

		private IRType(final int l, final String var, final String lt, final Class<?> c) {
			this.length=l;
			this.type=c;
			this.variable=var;
			this.logType=lt;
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


	public enum ITType implements TableField, VariableField, FieldType {

		/**
		 * Key fields come first with no variable code. CFSIYY and EVECYY are the two values
		 * insertI groups on to build each module.
		 */
		TIREYY( 1, null, "AN", String.class),
		CDFIYY(16, null, "AN", String.class),
		PRMOYY( 8, null, "NU", BigDecimal.class),
		SPUTYY( 3, null, "AN", String.class),

		FI01YY(25, null, "AN", String.class),
		SPU2YY(20, null, "AN", String.class),
		PRSWYY(16, null, "AN", String.class),
		CFSIYY(16, "SY001001", "CF", String.class),
		EVECYY( 16, "SY001002", "N1", BigDecimal.class)
		;
		

		private final int length;
		private final Class<?> type;
		private final String variable;
		private final String logType;

		private ITType(final int l, final String var, final String lt, final Class<?> c) {
			this.length=l;
			this.type=c;
			this.variable=var;
			this.logType=lt;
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
	 * Row layout for section J, paired with JTType as the header in insertTypeJ.
	 */
	public enum JRType implements TableField, VariableField, FieldType {
		/**
		 * The only variable field of section J. Its code follows the same two-digit numbering
		 * pattern as the other sections.
		 */
		SSRTJJ(16, "SS0%02d002", "VP", BigDecimal.class);

		private final int length;
		private final Class<?> type;
		private final String variable;
		private final String logType;

		private JRType(final int l, final String var, final String lt, final Class<?> c) {
			this.length=l;
			this.type=c;
			this.variable=var;
			this.logType=lt;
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
	 * Header of a J module, in which only CFSIJJ has a code; insertJ builds one module for each
	 * distinct CFSIJJ value.
	 */
	public enum JTType implements TableField, VariableField, FieldType {

		TIREJJ( 1, null, "AN", String.class),
		CDFIJJ(16, null, "AN", String.class),
		PRMOJJ( 8, null, "NU", BigDecimal.class),
		SPUTJJ( 3, null, "AN", String.class),

		FI01JJ(25, null, "AN", String.class),
		SPU2JJ(20, null, "AN", String.class),
		PRSWJJ(16, null, "AN", String.class),
		CFSIJJ(16, "SS001001", "CF", String.class)
		;


		private final int length;
		private final Class<?> type;
		private final String variable;
		private final String logType;

		private JTType(final int l, final String var, final String lt, final Class<?> c) {
			this.length=l;
			this.type=c;
			this.variable=var;
			this.logType=lt;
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
	 * Fixed-width layout of record Z. The widths add up to 1898: 1 + 14 + 5 × 9 + 9 + 1828 + 1.
	 * The RCT*ZZ counters are updated by column name from doInsertion.
	 */
	public enum ZType implements TableField {
		TIREZZ( 1,  String.class),
		FI01ZZ(14,  String.class),
		RCTBZZ( 9,  BigDecimal.class),
		RCTDZZ( 9,  BigDecimal.class),
		RCTEZZ( 9,  BigDecimal.class),
		RCTIZZ( 9,  BigDecimal.class),
		RCTJZZ( 9,  BigDecimal.class),
		FI02ZZ( 9,  String.class),
		FI03ZZ(1828, String.class),
		FILAZZ( 1,  String.class);

		private final int length;
		private final Class<?> type;

		private ZType(final int l, final Class<?> c) {
			this.length=l;
			this.type=c;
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

	private String quadro="";
	/**
	 * whereY is built in doInsertion and whereJ in insertJ; updatePR appends a row-key condition
	 * to each, so each must be set before its section numbers rows.
	 */
	private String whereY, whereJ;

	public CreateMod7702019TextJob(final String name, final GridTableViewer viewer,
			final HashSet<SimpleRecord> cp, final boolean simula) {
		super(name, viewer, cp, simula);
		// The version and prefix set here replace whatever the parent constructor set, because
		// they are assigned after super.
		this.version="2018";
		this.filePrefix="M770_2018_";
	}

	@Override
	protected Class getBType( final String orse) { 
		return BType.class;
	}

	@Override
	protected Class getDTType() {
		return CreateMod7702019TextJob.DTType.class;
	}

	@Override
	protected Class getDRType() {
		return CreateMod7702019TextJob.DRType.class;
	}

	@Override
	protected Class getZType( final String orse) { 
		return ZType.class;
	}

	@Override
	protected boolean doInsertion( boolean allOk, final OutputStream fos) {
		
		// Record J is deleted and rebuilt from the Y rows before anything is written, so the B and
		// J sections see fresh data. trovatoJ carries the result of that rebuild into the B
		// section.
		Mod770Utils.deleteRecord_J( getYear(),  getOrse(),  getType(), getProg());
		// Text values go through sqlText and the numeric year and progressive are concatenated
		// unquoted. SOSPYY = ' ' keeps only rows whose SOSPYY is a single blank, and the same
		// filter feeds the J rebuild below and section I.
		whereY = "WHERE ANFOYY = "+getYear()+" AND ORSEYY =  '"+sqlText(getOrse())+"' AND TPINYY =  '"+sqlText(getType())+"' AND NUFOYY = "+getProg()+ " AND SOSPYY = ' '";
		final boolean trovatoJ = Mod770Utils.createRecord_J( whereY, getYear(),  getOrse(),  getType(), getProg());
		
		if ( !simula )  {
			//***************** Quadro A ************
			allOk = allOk && insertTypeA(fos);

			//***************** Quadro B ************
			allOk = allOk && insertTypeB(fos, trovatoJ);
		}

		//***************** Quadro D *************
		quadro = "D";
		// Reset to 0 so that the value handed to updateZ after insertD covers this section alone,
		// not the records of A or B.
		numeroRecords = 0;
		// With simula true the left side is always true, so insertD runs even after an earlier
		// failure. Outside simulation a false allOk skips it: for example, if insertTypeB fails,
		// then insertD, insertI, insertJ, their counter updates and insertTypeZ are all skipped.
		allOk = (simula || allOk) && insertD(fos);
		// The counter is written only when the section succeeded, so a failed section leaves
		// RCTDZZ at whatever value it already had.
		if ( allOk )
			updateZ( "RCTDZZ", this.numeroRecords);

		//***************** Quadro I *************
		quadro = "I";
		numeroRecords = 0;
		// Same pattern as section D; insertI resets prMod itself, so only numeroRecords needs
		// resetting here.
		allOk = (simula || allOk) && insertI(fos);
		if ( allOk )
			updateZ( "RCTIZZ", this.numeroRecords);

		//***************** Quadro J *************
		quadro ="J";
		numeroRecords = 0;
		allOk = (simula || allOk) && insertJ(fos);
		if ( allOk )
			updateZ( "RCTJZZ", this.numeroRecords);



		if ( !simula )  {
			//***************** Quadro Z *************
			allOk = allOk && insertTypeZ(fos); 

		}
		return allOk;
	}


	/** SOLO *************** Quadro I *************   **/
	protected boolean insertI( final OutputStream os) {
		Statement st = null;
		ResultSet rs=null;
		boolean allOk = true;
		try {
			st = StatementFactory.newReadOnlyStatement();
			// The table name is resolved through SqlLibrary, and DISTINCT yields one row per
			// (CFSIYY, EVECYY) pair. An empty result leaves the loop unrun and returns true with
			// nothing written.
			rs = st.executeQuery(
					String.format(
							"select DISTINCT CFSIYY, EVECYY from %1$s "+ whereY,  
							SqlLibrary.getInstance().getFileLibraryName("C770Y16F")));
			// prMod numbers the modules from 1, one per distinct (CFSIYY, EVECYY) pair. updatePR
			// writes it into PRMOYY, so it must be set before insertTypeI runs.
			prMod=1;
			while (rs.next() ) {
				// The code is trimmed before it goes into the filter, so it has to match the
				// stored value once trimmed.
				final String newywhere = whereY+" AND CFSIYY = '"+ sqlText(rs.getString("CFSIYY").trim()) +"'"+
						" AND EVECYY ="+ rs.getBigDecimal("EVECYY");
				// insertTypeI sits on the left of the &&, so it still runs for every later pair
				// after one pair fails; only the overall result keeps the failure.
				allOk = insertTypeI( os,newywhere) && allOk;
				prMod++;
			}
			return allOk;
		} catch (final SQLException e) {
			// An SQL error is printed and reported as false; the finally block closes both the
			// result set and the statement on every path.
			e.printStackTrace();
			return false;
			
		} finally {
			StatementFactory.close(rs,st);
		}
	}
	
	private boolean insertTypeI( final OutputStream os, final String where) {
		final String sql = String.format(
				"select Y.*, ' ' AS FI01YY from %1$s "+ where +" ORDER BY CGDNYY, NOMPYY", 
				SqlLibrary.getInstance().getFileLibraryName("C770Y16F")+" AS Y" );
		
		// Hands the query to the parent writer with ITType as the header layout and IRType as the
		// row layout, together with the PRMOYY column name; the two numbers are 16 and 20 here
		// against 10 and 10 in the J call.
		return insert770VariableType (sql, ITType.class, IRType.class,os,"PRMOYY",16,20);
	}

	
	/** SOLO *************** Quadro J *************   **/
	protected boolean insertJ( final OutputStream os) {
		Statement st  = null;
		ResultSet rs = null;
		boolean allOk = true;
		try {
			st = StatementFactory.newReadOnlyStatement();
			// whereJ is built here and not in doInsertion, and the J branch of updatePR depends on
			// it. insertJ must therefore run before any J row is numbered. Unlike whereY, it has
			// no SOSPJJ condition.
			whereJ = "WHERE ANFOJJ = "+getYear()+" AND ORSEJJ =  '"+sqlText(getOrse())+"' AND TPINJJ =  '"+sqlText(getType())+"' AND NUFOJJ = "+getProg();
			rs = st.executeQuery(String.format(
					"select DISTINCT CFSIJJ from %1$s "+ whereJ,
					SqlLibrary.getInstance().getFileLibraryName("C770J16F")));
			// Each distinct CFSIJJ starts a new module, numbered from 1, and the number goes into
			// PRMOJJ through updatePR.
			prMod=1;
			while (rs.next() ) {
				final String newjwhere = whereJ+" AND CFSIJJ = '"+ sqlText(rs.getString("CFSIJJ").trim()) +"'";
				// As in insertI, insertTypeJ is evaluated first, so each CFSIJJ value is written
				// even after an earlier one fails.
				allOk = insertTypeJ( os,newjwhere) && allOk;
				prMod++;
			}
			return allOk;
		} catch (final SQLException e) {
			// Returns false on an SQL error after printing it; the result set and statement are
			// closed in finally either way.
			e.printStackTrace();
			return false;
		} finally {
			StatementFactory.close(rs,st);
		}
	}

	/**
	 * Doubles every single quote so the value stays inside a quoted SQL literal, e.g. A'B becomes
	 * A''B. Non-string values go through String.valueOf, so a null yields the text "null".
	 */
	private static String sqlText(final Object value) {
		return String.valueOf(value).replace("'", "''");
	}

	private boolean insertTypeJ( final OutputStream os,final String where) {
		final String sql = String.format(
				"select J.*, ' ' AS FI01JJ from %1$s " + where,	SqlLibrary.getInstance().getFileLibraryName("C770J16F")+ " AS J");

		// Same writer as section I, with the J layouts and the PRMOJJ column name.
		return insert770VariableType (sql, JTType.class, JRType.class,os,"PRMOJJ",10,10);
	}

	@Override
	protected void updatePR( final ResultSet rs, final int prRigMod)  {

		PreparedStatement st = null;
		String sql ;

		if (quadro.equals("D")) {
			// Parent
			super.updatePR( rs,  prRigMod);
		} else if (quadro.equals("I")) {
			try {
				sql = String.format(
						"UPDATE %1$s set PRMOYY = ? , PRSYYY = ? "+ whereY + " AND PRRIYY = ?", 
						SqlLibrary.getInstance().getFileLibraryName("C770Y16F"));
				st = StatementFactory.newPreparedStatement(sql);
				
				int i = 0;
				// The bind order must follow the placeholders: module number, then row number
				// within the module, then the row key that picks the row to update.
				st.setBigDecimal(++i, new BigDecimal(prMod));
				st.setBigDecimal(++i, new BigDecimal(prRigMod));
				// The key is read from the current row, which has PRRIYY because insertTypeI
				// selects Y.*.
				st.setBigDecimal(++i, rs.getBigDecimal("PRRIYY")); 
				
				st.executeUpdate();
			} catch (final Exception e) {
				// The error is only printed; the caller gets no signal and the row keeps its
				// previous numbering.
				e.printStackTrace();
			}finally {
				StatementFactory.close(st);
			}	
		} else {
			try {
				sql = String.format(
						"UPDATE %1$s set PRMOJJ = ? , PRSSJJ = ? "+ whereJ + " AND PRRIJJ = ?", 
						SqlLibrary.getInstance().getFileLibraryName("C770J16F"));
				st = StatementFactory.newPreparedStatement(sql);
				
				int i = 0;
				st.setBigDecimal(++i, new BigDecimal(prMod));
				st.setBigDecimal(++i, new BigDecimal(prRigMod));
				// PRRIJJ is available on the row because insertTypeJ selects J.*.
				st.setBigDecimal(++i, rs.getBigDecimal("PRRIJJ")); 
				
				st.executeUpdate();
			} catch (final Exception e) {
				e.printStackTrace();
			}finally {
				StatementFactory.close(st);
			}	
		}
	}

}
