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

public class CreateMod7702022TextJob extends CreateMod770TextJob {

	
	/**
	 * Campi Quadro D
	 * 
	 * TIREDD 1 AN
	 * CDFIDD 16 AN
	 * PRMODD 8 NU
	 * SPUTDD 3 AN
	 * FI01DD 25 AN
	 * SPU2DD 20 AN
	 * PRSWDD 16 AN
	 * CFSODD 16 CF
	 * PERIDD 16 N6 CONTROLLO MESE ANNO
	 * RIOPDD 16 VP
	 * RNV3DD 16 VP
	 * IVERDD 16 VP
	 * INTEDD 16 VP
	 * RAVVDD 16 CB
	 * NOTEDD 16 AN
	 * CTRIDD 16 AN
	 * DTVEDD 16 DT
	 * SPCNDD 16 AN
	 * SPCIDD 16 VP
	 *
	 */

	public static enum DRType implements TableField, VariableField, FieldType {
		  
		  /**
		   * Row fields of section D. Every entry is 16 wide, and every variable pattern has a
		   * two-digit %02d integer slot, so one field yields a different variable name for each
		   * index it is formatted with.
		   */
		  PERIDD (16, "ST0%02d001", "N6", CreateTextFileJob.AnnoMese.class),
		  RIOPDD (16, "ST0%02d002", "VP", BigDecimal.class),
		  RNV3DD (16, "ST0%02d006", "VP", BigDecimal.class),
		  IVERDD (16, "ST0%02d007", "VP", BigDecimal.class),
		  INTEDD (16, "ST0%02d008", "VP", BigDecimal.class),
		  RAVVDD (16, "ST0%02d009", "CB", BigDecimal.class),
		  NOTEDD (16, "ST0%02d010", "AN", String.class),
		  CTRIDD (16, "ST0%02d011", "AN", String.class),
		  DTVEDD (16, "ST0%02d014", "DT", Date.class),
		  SPCNDD (16, "ST0%02d015", "AN", String.class),
		  SPCIDD (16, "ST0%02d016", "VP", BigDecimal.class);
		  
		private final int length;
		private final Class<?> type;	
		/**
		 * Variable-name pattern, returned by getVariableName without formatting, so the %02d slot
		 * is still in it.
		 */
		private final String variable;
		/**
		 * Field-type code such as VP, AN or DT, returned by getFieldType.
		 */
		private final String logType;
		
		/**
		 * Arguments arrive in the order width, variable pattern, field-type code, Java type, the
		 * same order each constant is declared with.
		 */
		DRType(int len, String variableName,  String aLogType, Class<?> cls) {
			length = len;
			type = cls;
			variable = variableName;
			logType = aLogType;
		}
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
	
	@Override
	protected boolean doInsertion(boolean allOk, OutputStream fos) {
		// deleteRecord_J runs before createRecord_J for the same year, orse, type and progressive;
		// its result is not checked.
		Mod770Utils.deleteRecord_J(getYear(),getOrse(),getType(),getProg());
		whereY = "WHERE ANFOYY = "+ getYear() +
				" AND ORSEYY = " +" '"+getOrse()+"'" +
				" AND TPINYY = " +" '"+getType()+"'" +
				" AND NUFOYY = " + getProg()+
				" AND SOSPYY = ' '";  
		// The boolean from createRecord_J is used only as input to insertTypeB.
		boolean trovatoJ = Mod770Utils.createRecord_J(whereY,getYear(),getOrse(),getType(),getProg());
		if (!simula) {
			allOk = allOk && insertTypeA (fos);
			allOk = allOk && insertTypeB (fos, trovatoJ);
		}
		// quadro is set before each section so that any updatePR call made while the section is
		// written goes to the right table. numeroRecords is reset so updateZ receives only this
		// section's count.
		quadro = "D";
		numeroRecords = 0;
		allOk = (simula || allOk) && insertD (fos);
		if (allOk) updateZ("RCTDZZ", numeroRecords);
		
		quadro = "I";		
		numeroRecords = 0;
		allOk = (simula || allOk) && insertI(fos);
		if (allOk) updateZ("RCTIZZ", numeroRecords);
		
		quadro = "J";
		numeroRecords = 0;
		allOk = (simula || allOk) && insertJ(fos);
		if (allOk) updateZ("RCTJZZ", numeroRecords);			
		if (!simula) {
			allOk = allOk && insertTypeZ(fos);
		}
		return allOk;
	}	
	
	/**
	 * Sets version and filePrefix after the parent constructor; the 2023 and 2024 text subclasses
	 * assign both again after calling this one.
	 */
	public CreateMod7702022TextJob(String name, GridTableViewer viewer, HashSet<SimpleRecord> cp, boolean simula) {
		super(name,viewer, cp, simula);
		version = "2021";
		filePrefix="M770_2021_";
	}
	
	/**
	 * orse is ignored, so every call returns the same BType layout.
	 */
	@Override
	protected Class getBType(String orse) {
		return BType.class;
	}

	/**
	 * Record B layout. Each constant holds only a width and a Java type, with no variable name or
	 * field-type code, because BType implements only TableField.
	 */
	public static enum BType implements TableField {
		  TIREBB (1, String.class),    
		  CDFIBB (16, String.class),  
		  PRMOBB (8, BigDecimal.class),  
		  SPUTBB (3, String.class),   
		  FI01BB (25, String.class),  
		  SPU2BB (20, String.class),    
		  PRSWBB (16, String.class),	
		  FLCOBB (1, BigDecimal.class),   
		  PRDIBB (17, BigDecimal.class), 
		  PRTEBB (6, BigDecimal.class),   
		  DICOBB (1, BigDecimal.class),     
		  DIINBB (1, BigDecimal.class),   
		  COGNBB (24, String.class),    
		  NOMEBB (20, String.class),   
		  DENOBB (60, String.class),   
		  CSNABB (40, String.class),    
		  SAPNBB (2, String.class),  
		  DTNABB (8, Date.class),
		  SESSBB (1, String.class),  
		  FI02BB (5, String.class),  
		  EVECBB (2, BigDecimal.class),   
		  ERPIBB (1, BigDecimal.class),      
		  ATTIBB (6, String.class),     
		  EMAIBB (100, String.class),   
		  TELSBB (12, String.class),    
		  FI03BB (79, String.class),    
		  CFPEBB (3, BigDecimal.class),    
		  NIFEBB (24, String.class),    
		  STPGBB (1, BigDecimal.class),    
		  NAPGBB (2, BigDecimal.class),    
		  SIPGBB (1, BigDecimal.class),     
		  CFPGBB (11, BigDecimal.class),   
		  FI04BB (279, String.class),    
		  CDFRBB (16, String.class),    
		  CDCRBB (2, BigDecimal.class),   
		  DTCRBB (8, Date.class),
		  FI05BB (71, String.class),    
		  COGRBB (24, String.class),   
		  NOMRBB (20, String.class),    
		  SESRBB (1, String.class),  
		  DTNRBB (8, Date.class),
		  CONRBB (40, String.class),   
		  PRNRBB (2, String.class),  
		  SERPBB (3, BigDecimal.class),    
		  SFRPBB (24, String.class),   
		  LOPRBB (24, String.class),  
		  IERPBB (35, String.class),   
		  TELRBB (12, String.class),    
		  DTAFBB (8, Date.class),
		  CDDIBB (11, BigDecimal.class),    
		  FI06BB (24, String.class),   
		  TIPIBB (1, BigDecimal.class),  
		  CQSFBB (1, BigDecimal.class),  
		  CQSGBB (1, BigDecimal.class),  
		  CQSHBB (1, BigDecimal.class),  
		  CQSIBB (1, BigDecimal.class),   
		  CQSKBB (1, BigDecimal.class),    
		  CQSLBB (1, BigDecimal.class),  
		  CQSMBB (1, BigDecimal.class),  
		  CQSOBB (1, BigDecimal.class),  
		  CQSPBB (1, BigDecimal.class),  
		  CQSQBB (1, BigDecimal.class),  
		  CQSTBB (1, BigDecimal.class),  
		  CQSVBB (1, BigDecimal.class),  
		  CQSXBB (1, BigDecimal.class),   
		  CQSYBB (1, BigDecimal.class),   
		  CQSSBB (1, BigDecimal.class),  
		  CQDIBB (1, BigDecimal.class),    
		  CQDPBB (1, BigDecimal.class),   
		  CQAUBB (1, BigDecimal.class),   
		  CQCABB (1, BigDecimal.class),    
		  CQLBBB (1, BigDecimal.class),  
		  CQARBB (1, BigDecimal.class),    
		  CFAIBB (16, String.class),   
		  SGS1BB (1, BigDecimal.class),    
		  GSDIBB (1, BigDecimal.class),   
		  GSAUBB (1, BigDecimal.class),   
		  GSCABB (1, BigDecimal.class),    
		  GSLBBB (1, BigDecimal.class), 
		  GSARBB (1, BigDecimal.class),   
		  CFA2BB (16, String.class),    
		  SGS2BB (1, BigDecimal.class),   
		  GSD2BB (1, BigDecimal.class),   
		  GSA2BB (1, BigDecimal.class),   
		  GSC2BB (1, BigDecimal.class),  
		  GSL2BB (1, BigDecimal.class),    
		  GSR2BB (1, BigDecimal.class),   
		  SGS3BB (1, BigDecimal.class),    
		  NNTRBB (1, BigDecimal.class),    
		  FIDIBB (1, BigDecimal.class),    
		  CFC1BB (16, String.class),   
		  SOG1BB (1, BigDecimal.class),   
		  FIR1BB (1, BigDecimal.class),   
		  CFC2BB (16, String.class),    
		  SOG2BB (1, BigDecimal.class),  
		  FIR2BB (1, BigDecimal.class),   
		  CFC3BB (16, String.class),    
		  SOG3BB (1, BigDecimal.class),  
		  FIR3BB (1, BigDecimal.class),    
		  CFC4BB (16, String.class),    
		  SOG4BB (1, BigDecimal.class),   
		  FIR4BB (1, BigDecimal.class),    
		  CFC5BB (16, String.class),   
		  SOG5BB (1, BigDecimal.class),   
		  FIR5BB (1, BigDecimal.class),     
		  CATTBB (1, BigDecimal.class),  
		  FI10BB (207, String.class),   
		  STPABB (2, BigDecimal.class),    
		  FI07BB (214, String.class),    
		  INAVBB (1, BigDecimal.class),   
		  RIAVBB (1, BigDecimal.class),   
		  CFITBB (16, String.class),    
		  FI08BB (5, String.class),  
		  ITTCBB (1, BigDecimal.class),   
		  DTPRBB (8, Date.class),
		  FIINBB (1, BigDecimal.class),    
		  CFDCBB (16, String.class),   
		  CDFCBB (11, BigDecimal.class),    
		  CDFPBB (16, String.class),    
		  FLFQBB (1, BigDecimal.class),    
		  FI09BB (108, String.class),   
		  FILABB (1, String.class); 
		
		private final int length;
		private final Class<?> type;	
		
		BType(int len, Class<?> cls) {
			length = len;
			type = cls;
		}
		public int getLength() {
			return length;
		}
		@Override
		public Class<?> getType() {
			return type;
		}
	}    
	
	
	/**
	 * Record Z layout. RCTDZZ, RCTIZZ and RCTJZZ are the names passed to updateZ in doInsertion;
	 * all five RCT fields are nine wide.
	 */
	public static enum ZType implements TableField {
		  TIREZZ (1, String.class),  
		  FI01ZZ (14, String.class),  
		  RCTBZZ (9, BigDecimal.class),  
		  RCTDZZ (9, BigDecimal.class),  
		  RCTEZZ (9, BigDecimal.class),  
		  RCTIZZ (9, BigDecimal.class),  
		  RCTJZZ (9, BigDecimal.class),  
		  FI02ZZ (9, String.class),  
		  FI03ZZ (1828, String.class),   
		  FILAZZ (1, String.class);
	
		  private final int length;
		  private final Class<?> type;
		  
		  ZType(int len, Class<?> cls) {
		    length = len;
		    type = cls;
		  }
		  public int getLength() {
		    return length;
		  }
		  @Override
		  public Class<?> getType() {
		    return type;
		  }
		  }      


	/**
	 * orse is ignored here, as in getBType.
	 */
	@Override
	protected Class getZType (String orse) {
		return ZType.class;
	}

	/**
	 * Header fields returned by getDTType; insert770VariableType uses them alongside the DRType
	 * row fields returned by getDRType. The first seven constants have a null variable name.
	 */
	public static enum DTType implements TableField, VariableField, FieldType {
		  		  
		  TIREDD (1, null, "AN", String.class),  
		  CDFIDD (16, null, "AN", String.class),  
		  PRMODD (8, null, "NU", BigDecimal.class),  
		  SPUTDD (3, null, "AN", String.class),  
		  FI01DD (25, null, "AN", String.class),  
		  SPU2DD (20, null, "AN", String.class),    
		  PRSWDD (16, null, "AN", String.class),	
		  /**
		   * Unlike the DRType patterns, these two names have no %02d slot, so they do not change
		   * with the index.
		   */
		  CFSODD (16, "ST001001", "CF", String.class),   
		  EVECDD (16, "ST001002", "NP", BigDecimal.class);
		  
		private final int length;
		private final Class<?> type;	
		private final String variable;
		private final String logType;
		
		DTType(int len, String variableName,  String aLogType, Class<?> cls) {
			length = len;
			type = cls;
			variable = variableName;
			logType = aLogType;
		}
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
		  
	@Override
	protected Class getDTType() {
		return DTType.class;
	}
	
	@Override
	protected Class getDRType() {
		return DRType.class;
	}
	
	/**
	 * Header fields for section I, passed with IRType to insert770VariableType by insertTypeI.
	 * They mirror DTType, using Y-table columns and SY variable names.
	 */
	public static enum ITType implements TableField, VariableField, FieldType {
		  
		  TIREYY (1, null, "AN", String.class),  
		  CDFIYY (16, null, "AN", String.class),  
		  PRMOYY (8, null, "NU", BigDecimal.class),  
		  SPUTYY (3, null, "AN", String.class),  
		  FI01YY (25, null, "AN", String.class),  
		  SPU2YY (20, null, "AN", String.class),    
		  PRSWYY (16, null, "AN", String.class),	
		  CFSIYY (16, "SY001001", "CF", String.class),   
		  EVECYY (16, "SY001002", "NP", BigDecimal.class);
		 
		private final int length;
		private final Class<?> type;	
		private final String variable;
		private final String logType;
		
		ITType(int len, String variableName,  String aLogType, Class<?> cls) {
			length = len;
			type = cls;
			variable = variableName;
			logType = aLogType;
		}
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
	 * Row fields for section I. As in DRType, each is 16 wide and its variable pattern has a %02d
	 * slot.
	 */
	public static enum IRType implements TableField, VariableField, FieldType {
		  
		  CGDNYY (16, "SY0%02d001", "AN", String.class),   
		  NOMPYY (16, "SY0%02d002", "AN", String.class),   
		  SESSYY (16, "SY0%02d003", "AN", String.class),   
		  DTNAYY (16, "SY0%02d004", "DT", Date.class), 
		  CDESYY (16, "SY0%02d005", "AN", String.class),   
		  LOCEYY (16, "SY0%02d006", "AN", String.class), 
		  INDEYY (16, "SY0%02d007", "AN", String.class), 
		  CDSEYY (16, "SY0%02d008", "N3", BigDecimal.class), 
		  CAUSYY (16, "SY0%02d009", "AN", String.class),   
		  TOACYY (16, "SY0%02d010", "VP", BigDecimal.class), 
		  NNSGYY (16, "SY0%02d011", "VP", BigDecimal.class), 
		  ASNSYY (16, "SY0%02d012", "VP", BigDecimal.class), 
		  IMPOYY (16, "SY0%02d013", "VP", BigDecimal.class), 
		  RTIMYY (16, "SY0%02d014", "VP", BigDecimal.class), 
		  RTSOYY (16, "SY0%02d015", "VP", BigDecimal.class), 
		;
		private final int length;
		private final Class<?> type;	
		private final String variable;
		private final String logType;
		
		IRType(int len, String variableName,  String aLogType, Class<?> cls) {
			length = len;
			type = cls;
			variable = variableName;
			logType = aLogType;
		}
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

	protected boolean insertI(OutputStream os) {
		Statement st= null;
		ResultSet rs = null;
		boolean allOk = true;
		try {
			st= StatementFactory.newReadOnlyStatement();	
	        // %1$s becomes the library-qualified name of C770Y16F. whereY is concatenated into the
	        // format string itself, not passed as a format argument.
	        rs = st.executeQuery(String.format("select DISTINCT CFSIYY, EVECYY from %1$s " + whereY,
	        		SqlLibrary.getInstance().getFileLibraryName("C770Y16F")));
	        // prMod is a shared field that updatePR copies into PRMOYY.
	        prMod = 1; //numeratore
	        while (rs.next()) {
	        	// Narrows the filter to one pair. CFSIYY is trimmed and quoted, and EVECYY is
	        	// inserted as a number. Example: the pair (' X ', 3) appends AND CFSIYY = 'X' AND
	        	// EVECYY =3.
	        	String newywhere = whereY + " AND CFSIYY = \'"+rs.getString("CFSIYY").trim()+"\' AND EVECYY ="+rs.getBigDecimal("EVECYY");
	        	// insertTypeI is evaluated before allOk, so every pair is written even after an
	        	// earlier module failed; allOk only records the failure.
	        	allOk = insertTypeI(os, newywhere) && allOk;
	        	// Each pair gets the next module number: the second pair is written with prMod 2.
	        	++prMod;
	        }
		 	return allOk;    	
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		} finally {
			// Closes the result set and the statement on every path, including the returns inside
			// try.
			StatementFactory.close(rs, st);
		}
	}
	/**
	 * Selects all columns of one module's Y rows plus a one-space FI01YY, sorted by CGDNYY then
	 * NOMPYY. It passes them to insert770VariableType with ITType for the header, IRType for the
	 * rows, and PRMOYY, the column updatePR sets from prMod.
	 */
	private boolean insertTypeI (OutputStream os, String where) {
		// The alias Y is added through the format argument, so that Y.* resolves.
		String sql = String.format("select Y.*, ' ' AS FI01YY from %1$s " +
				where + " ORDER BY CGDNYY, NOMPYY",
				SqlLibrary.getInstance().getFileLibraryName("C770Y16F")+" AS Y");
		return insert770VariableType(sql, ITType.class, IRType.class, os, "PRMOYY", 16, 20);
	}

	
	/**
	 * Header fields for section J. Only CFSIJJ has a variable name, and there is no EVEC field,
	 * which matches insertJ splitting modules by CFSIJJ alone.
	 */
	public static enum JTType implements TableField, VariableField, FieldType {
		  
		  TIREJJ (1, null, "AN", String.class),  
		  CDFIJJ (16, null, "AN", String.class),  
		  PRMOJJ (8, null, "NU", BigDecimal.class),  
		  SPUTJJ (3, null, "AN", String.class),  
		  FI01JJ (25, null, "AN", String.class),  
		  SPU2JJ (20, null, "AN", String.class),      
		  PRSWJJ (16, null, "AN", String.class),	
		  CFSIJJ (16, "SS001001", "CF", String.class);
		  
		private final int length;
		private final Class<?> type;	
		private final String variable;
		private final String logType;
		
		JTType(int len, String variableName,  String aLogType, Class<?> cls) {
			length = len;
			type = cls;
			variable = variableName;
			logType = aLogType;
		}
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
	 * Section J has a single row field, SSRTJJ, whose pattern has the same %02d slot as the other
	 * row enums.
	 */
	public static enum JRType implements TableField, VariableField, FieldType {
		  
		  SSRTJJ (16,  "SS0%02d002", "VP", BigDecimal.class); 
		
		private final int length;
		private final Class<?> type;	
		private final String variable;
		private final String logType;
		
		JRType(int len, String variableName,  String aLogType, Class<?> cls) {
			length = len;
			type = cls;
			variable = variableName;
			logType = aLogType;
		}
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
	 * Writes section J as one module for each distinct CFSIJJ, numbered from 1 in prMod. Error
	 * handling and the returned result follow the same rules as insertI.
	 */
	protected boolean insertJ(OutputStream os) {
		Statement st= null;
		ResultSet rs = null;
		boolean allOk = true;
		try {
			st= StatementFactory.newReadOnlyStatement();
			// whereJ is built here rather than in doInsertion, and it has no SOSPYY condition. The
			// J branch of updatePR reads it, so that branch depends on this assignment having run.
			whereJ = "WHERE ANFOJJ = "+ getYear() +
					" AND ORSEJJ = " +" '"+getOrse()+"'" +
					" AND TPINJJ = " +" '"+getType()+"'" +
					" AND NUFOJJ = " + getProg();
	        rs = st.executeQuery(String.format("select DISTINCT CFSIJJ from %1$s " + whereJ,
	        		SqlLibrary.getInstance().getFileLibraryName("C770J16F")));
	        prMod = 1; //numeratore
	        while (rs.next()) {
	        	String newjwhere = whereJ + " AND CFSIJJ = \'"+rs.getString("CFSIJJ").trim()+"\'";
	        	// insertTypeJ is evaluated first, so every module is written even after a failure.
	        	allOk = insertTypeJ(os, newjwhere) && allOk;
	        	++prMod;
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
	 * There is no ORDER BY here, unlike insertTypeI, so SQL leaves the order of rows within a
	 * module unspecified.
	 */
	private boolean insertTypeJ (OutputStream os, String where) {
		String sql = String.format("select J.*, ' ' AS FI01JJ from %1$s " + where,
				SqlLibrary.getInstance().getFileLibraryName("C770J16F")+" AS J");
		return insert770VariableType(sql, JTType.class, JRType.class, os, "PRMOJJ", 10, 10);
	}

	private String quadro = "";
	/**
	 * Filter for this return's Y rows, built in doInsertion.
	 */
	private String whereY;
	/**
	 * Filter for this return's J rows, built in insertJ.
	 */
	private String whereJ;

	/**
	 * Stamps prMod and prRigMod on one row of the current section's table, and leaves D to the
	 * inherited version. Example: quadro I, prMod 2 and prRigMod 5 set PRMOYY 2 and PRSYYY 5 on
	 * the Y row whose PRRIYY equals rs's PRRIYY.
	 */
	@Override
	protected void updatePR(ResultSet rs, int prRigMod) {
		if (quadro.equals("D"))
			super.updatePR(rs, prRigMod);
		else if (quadro.equals("I")) {
		   	// Exceptions are printed and swallowed, so the void caller never learns that an update
		   	// failed.
		   	PreparedStatement st = null; 
		   	try {
		   		// The row is found by whereY plus the PRRIYY value read from rs's current row, so
		   		// rs must contain PRRIYY.
		   		String sql = String.format("UPDATE %1$s set PRMOYY = ? , PRSYYY = ? " +  
		   				whereY + " AND PRRIYY = ?", SqlLibrary.getInstance().getFileLibraryName("C770Y16F"));
		   		st = StatementFactory.newPreparedStatement(sql);
		   		// Binding through ++i gives indexes 1, 2 and 3, in the order of the placeholders.
		   		int i=0;
		   		st.setBigDecimal(++i, new BigDecimal(prMod));
		   		st.setBigDecimal(++i, new BigDecimal(prRigMod)); 
		   		st.setBigDecimal(++i, rs.getBigDecimal("PRRIYY"));		   		
		   		st.executeUpdate();
		   	} catch (Exception e) {
		   		e.printStackTrace();
		   	} finally {
		   		StatementFactory.close(st);
		   	}
		} else {
	        PreparedStatement st = null; 
	        try {
	          String sql = String.format("UPDATE %1$s set PRMOJJ = ? , PRSSJJ = ? "+       
	        		  	whereJ + " AND PRRIJJ = ?", SqlLibrary.getInstance().getFileLibraryName("C770J16F"));
	          st = StatementFactory.newPreparedStatement(sql);
	          int i=0;
	          st.setBigDecimal(++i, new BigDecimal(prMod));
	          st.setBigDecimal(++i, new BigDecimal(prRigMod));
		   	  // In this branch rs must contain PRRIJJ.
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
