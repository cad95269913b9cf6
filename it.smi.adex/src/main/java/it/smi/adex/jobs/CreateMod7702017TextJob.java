package it.smi.adex.jobs;

import it.smi.adex.data.SimpleRecord;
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

public class CreateMod7702017TextJob extends CreateMod770TextJob {
	
	/**
	 * B record layout: each constant carries a width in characters and the Java type its value is
	 * read as, exposed through TableField.
	 */
	public enum BType implements TableField{		
		TIREBB(1,String.class),
		CDFIBB(16,String.class),
		PRMOBB(8,BigDecimal.class),
		SPUTBB(3,String.class),		
		FI01BB(25,String.class),
		SPU2BB(20,String.class),		
		PRSWBB(16,String.class),
		FLCOBB(1,BigDecimal.class),
		TPSOBB(1,BigDecimal.class),
		DICOBB(1,BigDecimal.class),
		FI02BB(1,String.class),
		DIINBB(1,BigDecimal.class),
		COGNBB(24,String.class),
		NOMEBB(20,String.class),
		DENOBB(60,String.class),
		CSNABB(40,String.class),
		SAPNBB(2,String.class),
		DTNABB(8,Date.class),
		SESSBB(1,String.class),
		FI04BB(10,String.class),
		EVECBB(2,BigDecimal.class),
		FI05BB(1,String.class),
		ATTIBB(6,String.class),
		EMAIBB(100,String.class),
		TELSBB(12,String.class),
		FI06BB(79,String.class),
		CFPEBB(3,BigDecimal.class),
		NIFEBB(24,String.class),
		STPGBB(1,BigDecimal.class),
		NAPGBB(2,BigDecimal.class),
		SIPGBB(1,BigDecimal.class),
		CFPGBB(11,BigDecimal.class),
		FI07BB(295,String.class),		
		CDFRBB(16,String.class),
		CDCRBB(2,BigDecimal.class),
		DTCRBB(8,Date.class),		
		FI08BB(71,String.class),
		COGRBB(24,String.class),
		NOMRBB(20,String.class),
		SESRBB(1,String.class),
		DTNRBB(8,Date.class),
		CONRBB(40,String.class),
		PRNRBB(2,String.class),
		SERPBB(3,BigDecimal.class),
		SFRPBB(24,String.class),
		LOPRBB(24,String.class),
		IERPBB(35,String.class),
		TELRBB(12,String.class),
		DTAFBB(8,Date.class),		
		CDDIBB(11,BigDecimal.class),
		FI09BB(72,String.class),
		CQSFBB(1,BigDecimal.class),
		CQSGBB(1,BigDecimal.class),
		CQSHBB(1,BigDecimal.class),
		CQSIBB(1,BigDecimal.class),
		CQSKBB(1,BigDecimal.class),
		CQSLBB(1,BigDecimal.class),
		CQSMBB(1,BigDecimal.class),
		CQSOBB(1,BigDecimal.class),
		CQSPBB(1,BigDecimal.class),
		CQSQBB(1,BigDecimal.class),
		CQSTBB(1,BigDecimal.class),
		CQSVBB(1,BigDecimal.class),
		CQSXBB(1,BigDecimal.class),
		CQSYBB(1,BigDecimal.class),
		CQSSBB(1,BigDecimal.class),
		CQDIBB(1,BigDecimal.class),
		CQDPBB(1,BigDecimal.class),
		CQAUBB(1,BigDecimal.class),
		CQARBB(1,BigDecimal.class),
		FIDIBB(1,BigDecimal.class),		
		CFC1BB(16,String.class),
		SOG1BB(1,BigDecimal.class),
		FIR1BB(1,BigDecimal.class),
		CFC2BB(16,String.class),
		SOG2BB(1,BigDecimal.class),
		FIR2BB(1,BigDecimal.class),
		CFC3BB(16,String.class),
		SOG3BB(1,BigDecimal.class),
		FIR3BB(1,BigDecimal.class),
		CFC4BB(16,String.class),
		SOG4BB(1,BigDecimal.class),
		FIR4BB(1,BigDecimal.class),
		CFC5BB(16,String.class),
		SOG5BB(1,BigDecimal.class),
		FIR5BB(1,BigDecimal.class),
		NNTRBB(1,BigDecimal.class),
		CATTBB(1,BigDecimal.class),
		FI12BB(207,String.class),
		STPABB(2,BigDecimal.class),
		FI13BB(214,String.class),
		INAVBB(1,BigDecimal.class),
		RIAVBB(1,BigDecimal.class),
		CFITBB(16,String.class),
		NRIABB(5,BigDecimal.class),
		ITTCBB(1,BigDecimal.class),		
		DTPRBB(8,Date.class),
		FIINBB(1,BigDecimal.class),		
		CFDCBB(16,String.class),
		CDFCBB(11,BigDecimal.class),
		CDFPBB(16,String.class),
		FLFQBB(1,BigDecimal.class),
		FI14BB(108,String.class),
		FILABB(1,String.class),
		;
		
		private final int length;
		private final Class<?> type;
		
		BType(int length, Class<?> type) {
			this.length = length;
			this.type = type;
		}
		
		public int getLength() {
			return length;
		}
		public Class<?> getType() {
			return type;
		}
		
	}	
	
	/**
	 * Fixed fields of the D record have a null variable name. The last two map to variables
	 * ST001001 and ST001002; the third argument is a logical type code such as AN or NU.
	 */
	public enum DTType implements TableField, VariableField, FieldType{		
		TIREDD(1,null,"AN",String.class),
		CDFIDD(16,null,"AN",String.class),
		PRMODD(8,null,"NU",BigDecimal.class),
		SPUTDD(3,null,"AN",String.class),
		FI01DD(25,null,"AN",String.class),
		SPU2DD(20,null,"AN",String.class),		
		PRSWDD(16,null,"AN",String.class),
		CFSODD(16,"ST001001","CF",String.class),
		EVECDD(16,"ST001002","N1",BigDecimal.class)
		;
		
		private final int length;
		private final  String variable;
		private final  String logType;		
		private final Class<?> type;
		
		DTType(int length, String variable, String logType, Class<?> type) {
			this.length = length;
			this.type = type;
			this.variable = variable;
			this.logType = logType; 
		}
		
		public int getLength() {
			return length;
		}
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
	
	//Inserimento record di tipo D Dichiarazione dei ritenuti
	public enum DRType implements TableField, VariableField, FieldType{		
		/**
		 * Variable names hold a %02d placeholder for a two-digit number; for example
		 * String.format("ST0%02d001", 3) gives "ST003001". The trailing comments give the last
		 * three digits as a number.
		 */
		PERIDD(16,"ST0%02d001","N6",AnnoMese.class),
		RIOPDD(16,"ST0%02d002","VP",BigDecimal.class), // 2
		RNV3DD(16,"ST0%02d006","VP",BigDecimal.class), // 6
		IVERDD(16,"ST0%02d007","VP",BigDecimal.class), // 7
		INTEDD(16,"ST0%02d008","VP",BigDecimal.class), // 8
		RAVVDD(16,"ST0%02d009","CB",BigDecimal.class), // 9		
		NOTEDD(16,"ST0%02d010","AN",String.class), // 10
		CTRIDD(16,"ST0%02d011","AN",String.class), // 11
		DTVEDD(16,"ST0%02d014","DT",Date.class) // 14				
		;
		
		private final int length;
		private final  String variable;
		private final  String logType;		
		private final Class<?> type;
		
		DRType(int length, String variable, String logType, Class<?> type) {
			this.length = length;
			this.type = type;
			this.variable = variable;
			this.logType = logType; 
		}
		
		public int getLength() {
			return length;
		}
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
	
	public enum ITType implements TableField, VariableField, FieldType{		
		TIREYY(1,null,"AN",String.class),
		CDFIYY(16,null,"AN",String.class),
		PRMOYY(8,null,"NU",BigDecimal.class),
		SPUTYY(3,null,"AN",String.class),
		FI01YY(25,null,"AN",String.class),
		SPU2YY(20,null,"AN",String.class),		
		PRSWYY(16,null,"AN",String.class)
		;
		
		private final int length;
		private final  String variable;
		private final  String logType;		
		private final Class<?> type;
		
		ITType(int length, String variable, String logType, Class<?> type) {
			this.length = length;
			this.type = type;
			this.variable = variable;
			this.logType = logType; 
		}
		
		public int getLength() {
			return length;
		}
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
	
	// Inserimento record di tipo I Dichiarazioni superstiti
	public enum IRType implements TableField, VariableField, FieldType{		
		/**
		 * Same placeholder scheme with prefix SY0, e.g. 16 gives "SY016001". These fifteen columns
		 * match the ones the PDF job reads for each linked row.
		 */
		CGDNYY(16,"SY0%02d001","AN",String.class),
		NOMPYY(16,"SY0%02d002","AN",String.class),
		SESSYY(16,"SY0%02d003","AN",String.class),
		DTNAYY(16,"SY0%02d004","DT",Date.class),
		CDESYY(16,"SY0%02d005","AN",String.class),
		LOCEYY(16,"SY0%02d006","AN",String.class),
		INDEYY(16,"SY0%02d007","AN",String.class),
		CDSEYY(16,"SY0%02d008","N3",BigDecimal.class),
		CAUSYY(16,"SY0%02d009","AN",String.class),
		TOACYY(16,"SY0%02d010","VP",BigDecimal.class),
		NNSGYY(16,"SY0%02d011","VP",BigDecimal.class),
		ASNSYY(16,"SY0%02d012","VP",BigDecimal.class),
		IMPOYY(16,"SY0%02d013","VP",BigDecimal.class),
		RTIMYY(16,"SY0%02d014","VP",BigDecimal.class),
		RTSOYY(16,"SY0%02d015","VP",BigDecimal.class)
		;
		
		private final int length;
		private final  String variable;
		private final  String logType;		
		private final Class<?> type;
		
		IRType(int length, String variable, String logType, Class<?> type) {
			this.length = length;
			this.type = type;
			this.variable = variable;
			this.logType = logType; 
		}
		
		public int getLength() {
			return length;
		}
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
	 * Section being written, "" until doInsertion sets D or I; updatePR chooses its table by it.
	 */
	private String quadro="";
	private String whereY;
	
	
	public CreateMod7702017TextJob(String name, GridTableViewer viewer, HashSet<SimpleRecord> cp, boolean simula) {
		super(name, viewer,cp, simula);
		
	}
	
	/**
	 * The same layout is returned whatever orse is.
	 */
	@Override
	protected Class getBType(String orse){
			return CreateMod7702017TextJob.BType.class; 		
	}

	@Override
	protected Class getDTType() {
		return CreateMod7702017TextJob.DTType.class;
	}
	
	@Override
	protected Class getDRType() {
		return CreateMod7702017TextJob.DRType.class;
	}
	
	@Override
	protected boolean doInsertion(boolean allOk, OutputStream fos) {
		
		if (!simula){		
			allOk = allOk && insertTypeA(fos);
			allOk = allOk && insertTypeB(fos, false);
		}
			//inserisce i record di tipo D
		quadro="D";
		// The count is reset so each section's total stands alone; it is stored in RCTDZZ only
		// when the section succeeded.
		numeroRecords=0;
		allOk = (simula || allOk) && insertD(fos);		
		if (allOk){
			updateZ("RCTDZZ", numeroRecords);
		}
		
		//inserisce i record di tipo I
		quadro="I";
		numeroRecords=0;		
		allOk = (simula || allOk) && insertI(fos);				
		if (allOk){
			updateZ("RCTIZZ", numeroRecords);
		}		
		// Z is written last, after both section counts have been stored.
		if (!simula){		
			allOk = allOk && insertTypeZ(fos);
		}
		return allOk;
	}
	
	protected boolean insertI(OutputStream os) {
		Statement st = null;
		ResultSet rs = null;
		boolean allOk = true;

		try {
				st = StatementFactory.newReadOnlyStatement();
				// Filter on year, orse, type and prog, taking only rows whose SOSPYY is a single
				// blank.
				whereY=new StringBuilder()
						.append("WHERE ANFOYY = ").append(getYear())
						.append(" AND ORSEYY =  '").append(getOrse()).append("'")
						.append(" AND TPINYY =  '").append(getType()).append("'")
						.append(" AND NUFOYY = ").append(getProg())
						.append(" AND SOSPYY = ' '")
						.toString();
				rs = st.executeQuery(String.format(new StringBuilder()
												.append("select DISTINCT CDFIYY from %1$s ")
												.append(whereY).toString(), 
												SqlLibrary.getInstance().getFileLibraryName("C770Y16F")));
				// The first code gets module 1 and each further code the next number, e.g. three
				// codes give modules 1, 2 and 3.
				prMod=1;
				
				while (rs.next()) {
					final String newdwhere=new StringBuilder()
							.append(whereY)
							.append(" AND CDFIYY = '").append(rs.getString("CDFIYY").trim()).append("'")
							.toString();
					// insertTypeI is called before the && so every code is processed even after an
					// earlier one failed.
					allOk = insertTypeI(os, newdwhere) && allOk;
					prMod++;
				}
			
			
		} catch (SQLException e) {
				e.printStackTrace();
				allOk = false;
		} finally { 
			StatementFactory.close(rs,st);
		}
		return allOk;
		
	}
	
	private boolean insertTypeI(OutputStream os, String where) {
		// %1$s becomes the qualified table name with alias Y, so Y.* resolves. A blank FI01YY
		// column is added because ITType lists that field. Rows are ordered by CGDNYY then NOMPYY.
		String sql = String.format(new StringBuilder()
										.append("select Y.*, ' ' AS FI01YY from %1$s ")
										.append(where)
										.append(" ORDER BY CGDNYY, NOMPYY")
										.toString(), 
									new StringBuilder()
										.append(SqlLibrary.getInstance().getFileLibraryName("C770Y16F"))
										.append(" AS Y")
										.toString());
		// ITType gives the fixed fields and IRType the repeating variable fields, with PRMOYY
		// named as the key column.
		return insert770VariableType(sql,ITType.class, IRType.class, os, "PRMOYY", 16, 20);
	}
	
	@Override
	protected void updatePR(ResultSet rs, int prRigMod) {
		if (quadro.equals("D")){
			super.updatePR(rs, prRigMod);
		}else{
			PreparedStatement st = null;
			int i=0;
			try {
				// Sets the module number and the row-in-module number on the single row whose
				// PRRIYY matches the current result row, within whereY. The PDF job joins on
				// PRSYYY values 16 to 20.
				String sql = String.format(new StringBuilder()
										.append("UPDATE %1$s set PRMOYY = ? , PRSYYY = ? ")
										.append(whereY)
										.append(" AND PRRIYY = ?").toString(), 
										SqlLibrary.getInstance().getFileLibraryName("C770Y16F"));
				
				st = StatementFactory.newPreparedStatement(sql);
				// The counter i binds the three placeholders in the order they appear in the SQL.
				i++;st.setBigDecimal(i, new BigDecimal(prMod));
				i++;st.setBigDecimal(i, new BigDecimal(prRigMod));
				i++;st.setBigDecimal(i, rs.getBigDecimal("PRRIYY"));
				
				st.executeUpdate();
			}catch (Exception e) {
				e.printStackTrace();
			} finally { 
				StatementFactory.close(st);
			}
		}
	}
}
