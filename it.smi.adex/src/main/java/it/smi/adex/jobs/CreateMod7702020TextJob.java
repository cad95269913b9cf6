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

public class CreateMod7702020TextJob extends CreateMod770TextJob {

	/**
	 * Field layout of the B record: each constant pairs a field length in characters with the Java
	 * type its value is read as.
	 */
	public enum BType implements CreateTextFileJob.TableField {
		TIREBB(1,String.class),
		CDFIBB(16),
		PRMOBB(8, BigDecimal.class), 
		SPUTBB(3),
		FI01BB(25),
		SPU2BB(20),
		PRSWBB(16),
		FLCOBB(1, BigDecimal.class),
		PRDIBB(17, BigDecimal.class),
		PRTEBB(6, BigDecimal.class),
		DICOBB(1, BigDecimal.class),
		DIINBB(1, BigDecimal.class),
		COGNBB(24),
		NOMEBB(20),
		DENOBB(60),
		CSNABB(40),
		SAPNBB(2),
		DTNABB(8, Date.class),
		SESSBB(1),
		FI02BB(5),
		EVECBB(2, BigDecimal.class),
		ERPIBB(1, BigDecimal.class),
		ATTIBB(6),
		EMAIBB(100),
		TELSBB(12),
		FI03BB(79),
		CFPEBB(3, BigDecimal.class),
		NIFEBB(24),
		STPGBB(1, BigDecimal.class),
		NAPGBB(2, BigDecimal.class),
		SIPGBB(1, BigDecimal.class),
		CFPGBB(11, BigDecimal.class),
		FI04BB(279),
		CDFRBB(16),
		CDCRBB(2, BigDecimal.class),
		DTCRBB(8, Date.class),
		FI05BB(71),
		COGRBB(24),
		NOMRBB(20),
		SESRBB(1),
		DTNRBB(8, Date.class),
		CONRBB(40),
		PRNRBB(2),
		SERPBB(3, BigDecimal.class),
		SFRPBB(24),
		LOPRBB(24),
		IERPBB(35),
		TELRBB(12),
		DTAFBB(8, Date.class),
		CDDIBB(11, BigDecimal.class),
		FI06BB(24),
		TIPIBB(1, BigDecimal.class),	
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
		CQDIBB(1, BigDecimal.class),
		CQDPBB(1, BigDecimal.class),
		CQAUBB(1, BigDecimal.class),
		CQCABB(1, BigDecimal.class),
		CQLBBB(1, BigDecimal.class),
		CQARBB(1, BigDecimal.class),
		CFAIBB(16),
		SGS1BB(1, BigDecimal.class),
		GSDIBB(1, BigDecimal.class),		
		GSAUBB(1, BigDecimal.class),
		GSCABB(1, BigDecimal.class),
		GSLBBB(1, BigDecimal.class),
		GSARBB(1, BigDecimal.class),
		CFA2BB(16),
		SGS2BB(1, BigDecimal.class),
		GSD2BB(1, BigDecimal.class),		
		GSA2BB(1, BigDecimal.class),
		GSC2BB(1, BigDecimal.class),
		GSL2BB(1, BigDecimal.class),
		GSR2BB(1, BigDecimal.class),
		SGS3BB(1, BigDecimal.class),
		NNTRBB(1, BigDecimal.class),
		FIDIBB(1, BigDecimal.class),		
		CFC1BB(16),
		SOG1BB(1, BigDecimal.class),
		FIR1BB(1, BigDecimal.class),	
		CFC2BB(16),
		SOG2BB(1, BigDecimal.class),
		FIR2BB(1, BigDecimal.class),	
		CFC3BB(16),
		SOG3BB(1, BigDecimal.class),
		FIR3BB(1, BigDecimal.class),	
		CFC4BB(16),
		SOG4BB(1, BigDecimal.class),
		FIR4BB(1, BigDecimal.class),	
		CFC5BB(16),
		SOG5BB(1, BigDecimal.class),
		FIR5BB(1, BigDecimal.class),	
		CATTBB(1, BigDecimal.class),
		FI10BB(207),
		STPABB(2, BigDecimal.class),
		FI07BB(214),
		INAVBB(1, BigDecimal.class),
		RIAVBB(1, BigDecimal.class),
		CFITBB(16),
		FI08BB(5),
		ITTCBB(1, BigDecimal.class),
		DTPRBB(8, Date.class),
		FIINBB(1, BigDecimal.class),
		CFDCBB(16),
		CDFCBB(11, BigDecimal.class),
		CDFPBB(16),
		FLFQBB(1, BigDecimal.class),
		FI09BB(108),
		FILABB(1),
		;

		private final int length;
		private final Class type;

		/**
		 * Fields declared with a length only are read as String.
		 */
		private BType(int length) {
			this(length,String.class);
		}
			
		private BType(int length, Class type) {
			this.length = length;
			this.type = type;
		}		
			
		@Override
		public int getLength() {
			return length;
		}

		@Override
		public Class getType() {
			return type;
		}
			
	}

	/**
	 * Row layout of section D; the variable name holds a zero-padded two-digit slot for
	 * String.format, so 5 gives ST005001 and 12 gives ST012001.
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
		;
		private final int length;
		private final Class type;
		private final String variable;
		private final String logType;

		private DRType(int length, String variable, String logType,Class type) {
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
		public Class getType() {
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
	 * Header layout of section D; the positional fields have a null variable name, and only CFSODD
	 * and EVECDD carry a fixed name with no format slot.
	 */
	public enum DTType implements CreateTextFileJob.TableField, VariableField, FieldType {
		TIREDD(1,null,"AN", String.class),
		CDFIDD(16,null,"AN", String.class),
		PRMODD(8, null,"NU", BigDecimal.class), 
		SPUTDD(3,null,"AN", String.class),
		FI01DD(25,null,"AN", String.class),
		SPU2DD(20,null,"AN", String.class),
		PRSWDD(16,null,"AN", String.class),
		CFSODD(16, "ST001001","CF", String.class),
		EVECDD(16, "ST001002","N1", BigDecimal.class);
	
		private final int length;
		private final Class type;
		private final String variable;
		private final String logType;

		private DTType(int length, String variable, String logType,Class type) {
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
		public Class getType() {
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
	 * Row layout of section I, built like DRType with an SY prefix, so 3 in the slot gives
	 * SY003004 for DTNAYY.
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
		RTSOYY(16, "SY0%02d015", "VP", BigDecimal.class),
		;

		private final int length;
		private final Class type;
		private final String variable;
		private final String logType;

		private IRType(int length, String variable, String logType,Class type) {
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
		public Class getType() {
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
	 * Header layout of section I; only CFSIYY and EVECYY carry a variable name.
	 */
	public enum ITType implements CreateTextFileJob.TableField, VariableField, FieldType {
		TIREYY(1,null,"AN", String.class),
		CDFIYY(16,null,"AN", String.class),
		PRMOYY(8, null,"NU", BigDecimal.class), 
		SPUTYY(3,null,"AN", String.class),
		FI01YY(25,null,"AN", String.class), 
		SPU2YY(20,null,"AN", String.class),
		PRSWYY(16,null,"AN", String.class),
		CFSIYY(16, "SY001001","CF", String.class),
		EVECYY(16, "SY001002","N1", BigDecimal.class);
			
		private final int length;
		private final Class type;
		private final String variable;
		private final String logType;

		private ITType(int length, String variable, String logType,Class type) {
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
		public Class getType() {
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
   * Row layout of section J with a single field, SSRTJJ, whose name takes the same two-digit slot.
   */
  public enum JRType implements CreateTextFileJob.TableField, VariableField, FieldType {
		SSRTJJ(16, "SS0%02d002", "VP", BigDecimal.class),
		;

		private final int length;
		private final Class type;
		private final String variable;
		private final String logType;

		private JRType(int length, String variable, String logType,Class type) {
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
		public Class getType() {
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
	   * Header layout of section J; CFSIJJ is the only field with a variable name.
	   */
	  public enum JTType implements CreateTextFileJob.TableField, VariableField, FieldType {
		TIREJJ(1,null,"AN", String.class),
		CDFIJJ(16,null,"AN", String.class),
		PRMOJJ(8, null,"NU", BigDecimal.class), 
		SPUTJJ(3,null,"AN", String.class),
		FI01JJ(25,null,"AN", String.class), 
		SPU2JJ(20,null,"AN", String.class),
		PRSWJJ(16,null,"AN", String.class),
		CFSIJJ(16, "SS001001","CF", String.class);
			
		private final int length;
		private final Class type;
		private final String variable;
		private final String logType;

		private JTType(int length, String variable, String logType,Class type) {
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
		public Class getType() {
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
	 * Layout of the Z trailer; doInsertion fills RCTDZZ, RCTIZZ and RCTJZZ through updateZ, and
	 * RCTBZZ and RCTEZZ are not set in this class.
	 */
	public enum ZType implements CreateTextFileJob.TableField {
		TIREZZ(1),
		FI01ZZ(14),
		RCTBZZ(9, BigDecimal.class), 
		RCTDZZ(9, BigDecimal.class), 
		RCTEZZ(9, BigDecimal.class), 
		RCTIZZ(9, BigDecimal.class), 
	    RCTJZZ(9, BigDecimal.class), 
		FI02ZZ(9),
		FI03ZZ(1828),
		FILAZZ(1),
		;

		private final int length;
		private final Class type;

		private ZType(int length) {
			this(length, String.class);
		}

		private ZType(int length, Class type) {
			this.length = length;
			this.type = type;
		} 
		
		@Override
		public int getLength() {
			return length;
		}

		@Override
		public Class getType() {
			return type;
		}
		
	}


	/**
	 * Section being written; updatePR tests it, and any value other than "D" or "I", including
	 * this initial empty string, takes the J branch.
	 */
	private String quadro = "";

    /**
     * Filter on C770Y16F for the current form, set in doInsertion and reused by insertI,
     * insertTypeI and updatePR.
     */
    private String whereY;
    /**
     * Filter on C770J16F, set only in insertJ, so updatePR's J branch depends on insertJ having
     * run first.
     */
    private String whereJ;

	/**
	 * Sets the inherited version and filePrefix fields after the base constructor has run.
	 */
	public CreateMod7702020TextJob(String name,GridTableViewer viewer, HashSet<SimpleRecord> cp, boolean simula) {
		super(name,viewer,cp,simula);
        this.version = "2019";
        this.filePrefix = "M770_2019_";
	}

	/**
	 * The argument is ignored; the same layout is returned for every orse value.
	 */
	@Override
	protected Class getBType(String orse) {
		return BType.class;
	}


	@Override
	protected Class getDTType() {
		return CreateMod7702020TextJob.DTType.class;
	}

	@Override
	protected Class getDRType() {
		return CreateMod7702020TextJob.DRType.class;
	}

	/**
	 * The argument is ignored, as in getBType.
	 */
	@Override
	protected Class getZType(String orse) {
		return ZType.class;
	}

	@Override
	protected boolean doInsertion(boolean allOk, OutputStream fos) {
		// Existing J rows for this form are removed first so the rebuild below does not add to
		// them.
		Mod770Utils.deleteRecord_J(getYear(),getOrse(),getType(),getProg());
		//Lettura dati per record tipo Y da FSC_C770Y16F
        whereY = "WHERE ANFOYY = " + getYear() + " AND ORSEYY =  '" + getOrse() + "' AND TPINYY =  '" + getType() + "' AND NUFOYY = " + getProg() + " AND SOSPYY = ' '";
        // Inserimento record tipo J da C770Y16F
        boolean trovatoJ = Mod770Utils.createRecord_J(whereY,getYear(),getOrse(),getType(),getProg());

        // Records A and B are written only for a real run; trovatoJ reports whether any J row was
        // created.
        if (!simula) {
			allOk = allOk && insertTypeA(fos);
			allOk = allOk && insertTypeB(fos,trovatoJ);
		}
		// numeroRecords is reset before each section, so each Z counter holds that section's count
		// alone.
		quadro = "D";
		numeroRecords = 0;
		// In simulation every section runs even after a failure; otherwise a false allOk skips the
		// section. For example, if insertTypeB fails, insertD is not called and the D counter is
		// not updated.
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
        
		// Z is written last, after the three counters have been stored.
		if (!simula) allOk = allOk && insertTypeZ(fos);

		return allOk;

	}

    protected boolean insertI(OutputStream os){

		Statement st = null;
		ResultSet rs = null;
		boolean allOk = true;
		try {
			st = StatementFactory.newReadOnlyStatement();
			rs = st.executeQuery(String.format(
					"select DISTINCT CFSIYY, EVECYY from %1$s "+whereY,
					SqlLibrary.getInstance().getFileLibraryName("C770Y16F")));

			prMod = 1;
			while (rs.next()){
				// The outer filter is narrowed to the current pair, with CFSIYY trimmed and quoted
				// and EVECYY added as a plain number.
				String newywhere = whereY + " AND CFSIYY = '"+rs.getString("CFSIYY").trim() + "' AND EVECYY ="+rs.getBigDecimal("EVECYY") ;
				// insertTypeI is called before the && so every pair is written even after an
				// earlier one failed.
				allOk = insertTypeI(os, newywhere) && allOk;
				prMod++;
			}
			return allOk;
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		} finally {
			StatementFactory.close(rs,st);
		}
	}

    /**
     * Selects every Y column plus a one-space FI01YY column so the ITType field FI01YY has a
     * value, with rows ordered by CGDNYY and then NOMPYY, and hands the query to
     * insert770VariableType with the ITType header and IRType row layouts.
     */
    private boolean insertTypeI(OutputStream os, String where) {
		String sql = String.format(
				"select Y.*, ' ' AS FI01YY from %1$s "+where+" ORDER BY CGDNYY, NOMPYY",
				SqlLibrary.getInstance().getFileLibraryName("C770Y16F")+" AS Y");
		return insert770VariableType(sql, ITType.class, IRType.class, os, "PRMOYY" , 16,20); //ITTY_Length = 16 IRTY_Length = 20
	}

	/**
	 * Same scheme as insertI for section J, but grouped on CFSIJJ alone and without the SOSPYY
	 * filter used for Y.
	 */
	protected boolean insertJ(OutputStream os){

		Statement st = null;
		ResultSet rs = null;
		boolean allOk = true;
		try {
			st = StatementFactory.newReadOnlyStatement();

			// whereJ is assigned here rather than in doInsertion, after the J rows have been
			// rebuilt.
			whereJ = "WHERE ANFOJJ = " + getYear()+ " AND ORSEJJ =  '" +getOrse()+ "' AND TPINJJ =  '" +getType() +"' AND NUFOJJ = " + getProg() ;
			rs = st.executeQuery(String.format("select DISTINCT CFSIJJ from %1$s "+whereJ, SqlLibrary.getInstance().getFileLibraryName("C770J16F")));

			prMod = 1;
			while (rs.next()){
				String newjwhere = whereJ + " AND CFSIJJ = '"+rs.getString("CFSIJJ").trim() + "'" ;
				// Calling insertTypeJ first keeps later modules from being skipped when one fails.
				allOk = insertTypeJ(os, newjwhere) && allOk;
				prMod++;
			}
			return allOk;
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		} finally {
			StatementFactory.close(rs,st);
		}
	}

    /**
     * No ORDER BY is given, so rows come back in whatever order the database returns them, and the
     * 10 and 10 sizes replace the 16 and 20 used for section I.
     */
    private boolean insertTypeJ(OutputStream os, String where) {
		String sql = String.format(
				"select J.*, ' ' AS FI01JJ from %1$s "+where,
				SqlLibrary.getInstance().getFileLibraryName("C770J16F")+" AS J");
		return insert770VariableType(sql, JTType.class, JRType.class, os, "PRMOJJ" , 10,10);
	}

	@Override
	protected void updatePR(ResultSet rs, int prRigMod) {
		if (quadro.equals("D"))
			super.updatePR(rs, prRigMod);
		else if (quadro.equals("I")){
			PreparedStatement st = null;
			try {
			String sql = String.format(
							"UPDATE %1$s set PRMOYY = ? , PRSYYY = ? "+whereY+" AND PRRIYY = ?",
							SqlLibrary.getInstance().getFileLibraryName("C770Y16F")); 
			st = StatementFactory.newPreparedStatement(sql);

				int i = 0;
				// Parameters follow the placeholders in order: the module number from prMod, the
				// row number within the module, then the row key.
				st.setBigDecimal(++i, new BigDecimal(prMod));
				st.setBigDecimal(++i, new BigDecimal(prRigMod));
				st.setBigDecimal(++i, rs.getBigDecimal("PRRIYY"));

				st.executeUpdate();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				StatementFactory.close(st);
			}				
		}
		else{//Quadro J
			PreparedStatement st = null;
			try {
			String sql = String.format(
							"UPDATE %1$s set PRMOJJ = ? , PRSSJJ = ? "+whereJ+" AND PRRIJJ = ?",
							SqlLibrary.getInstance().getFileLibraryName("C770J16F")); 
			st = StatementFactory.newPreparedStatement(sql);

				int i = 0;
				st.setBigDecimal(++i, new BigDecimal(prMod));
				st.setBigDecimal(++i, new BigDecimal(prRigMod));
				st.setBigDecimal(++i, rs.getBigDecimal("PRRIJJ"));

				st.executeUpdate();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				StatementFactory.close(st);
			}				
		}

	}
}
