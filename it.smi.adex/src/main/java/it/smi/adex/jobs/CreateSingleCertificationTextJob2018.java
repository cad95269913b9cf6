/*
 * Describes the layout of three record kinds, B, D and H, as fixed-width fields, and hands those
 * layouts to the inherited certification text job through three getter overrides. Each layout is
 * an enum whose constants, in declaration order, give one field's width and the Java type its
 * value is read as. The D and H layouts also give each field a code in the variable-name slot and
 * a field-type code; both are null-free only on the variable part. Construction forwards to the
 * parent unchanged, so the only behaviour added here is choosing these three layouts.
 */
package it.smi.adex.jobs;

import it.smi.adex.data.SimpleRecord;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;

import org.eclipse.nebula.jface.gridviewer.GridTableViewer;

/**
 * Extends the base job by overriding only getDType, getBType and getHType; everything else,
 * including the constructor's work, comes from the parent.
 */
public class CreateSingleCertificationTextJob2018 extends CreateSingleCertificationTextJob {

	/**
	 * B record layout: widths and value types only, with no variable-name or field-type codes, so
	 * it implements TableField alone.
	 */
	public enum BType implements TableField {
		/**
		 * values() returns constants in declaration order, so inserting, removing or reordering a
		 * constant shifts the position of every later field for any code that walks the layout in
		 * that order.
		 */
		TIREBB(1, String.class),
		CDFIBB(16, String.class),
		PRMOBB(8, BigDecimal.class),
		FI01BB(1, String.class),
		FI02BB(8, String.class),
		FI03BB(25, String.class),
		SPUTBB(14, String.class),
		PRSWBB(16, String.class),
		FI04BB(1, String.class),
		FANNBB(1, String.class),
		FSOSBB(1, String.class),
		COGNBB(24, String.class),
		NOMEBB(20, String.class),
		DENOBB(60, String.class),
		EMAIBB(100, String.class),
		TELRBB(12, String.class),
		EECCBB(1, BigDecimal.class),
		CDFRBB(16, String.class),
		CDCRBB(2, BigDecimal.class),
		COGRBB(24, String.class),
		NOMRBB(20, String.class),
		CDFDBB(11, String.class),
		/**
		 * The only field in any of the three layouts typed as StringFiller instead of String,
		 * BigDecimal or Date.
		 */
		NRDPBB(19, StringFiller.class),
		NRLABB(8, BigDecimal.class),
		QUCTBB(1, String.class),
		FIRMBB(1, String.class),
		INTEBB(16, String.class),
		ITTCBB(1, String.class),
		DTIMBB(8, Date.class),
		FIINBB(1, String.class),
		FI05BB(1, String.class),
		/**
		 * At 1405 characters this is by far the widest B field; the B widths add up to 1898 in
		 * total (1 + 16 + 8 + ... + 15 + 1), so changing this one width moves that sum most.
		 */
		FI06BB(1405, String.class),
		SRSTBB(20, String.class),
		FI07BB(7, String.class),
		FI08BB(3, String.class),
		FI09BB(3, String.class),
		FI10BB(1, String.class),
		FI11BB(1, String.class),
		FI12BB(1, String.class),
		FI13BB(1, String.class),
		FI14BB(1, String.class),
		FI15BB(1, String.class),
		FI16BB(15, String.class),
		FI17BB(1, String.class),
		;

		/**
		 * Field width in characters, as returned by getLength.
		 */
		private final int length;
		/**
		 * Java class the field value is typed as, as returned by getType.
		 */
		private final Class<?> type;

		/**
		 * Takes only width and type; unlike the D and H constructors there are no code arguments.
		 */
		private BType(int length, Class<?> type) {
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
	 * D record layout: besides width and type, each constant carries a variable-name code and a
	 * field-type code exposed through VariableField and FieldType.
	 */
	public enum DType implements TableField, VariableField, FieldType {
		/**
		 * The first ten fields have a null variable name and widths 1, 16, 8, 16, 5, 17, 6, 14, 5
		 * and 1, together 89 characters; getVariableName returns null for them.
		 */
		TIREDD(1                    , null       , "AN", String.class    ),
		CDFIDD(16                   , null       , "AN", String.class    ),
		PRMODD(8                    , null       , "NU", BigDecimal.class),
		CFPCDD(16                   , null       , "AN", String.class    ),
		PRCEDD(5                    , null       , "NU", BigDecimal.class),
		PRT1DD(17                   , null       , "NU", BigDecimal.class),
		PRT2DD(6                    , null       , "NU", BigDecimal.class),
		SPUTDD(14                   , null       , "AN", String.class    ),
		ANSODD(5                    , null       , "AN", String.class    ),
		FCCODD(1                    , null       , "CB", String.class    ),
		/**
		 * From here to FIRMDD there are 37 fields, each 16 wide and each with a non-null variable
		 * code, so this block spans 37 × 16 = 592 characters.
		 */
		CDFI2DD(16                   , "DA001001" , "CF", String.class    ),
		COGSDD(16                   , "DA001002" , "AN", String.class    ),
		NOMEDD(16                   , "DA001003" , "AN", String.class    ),
		COMRDD(16                   , "DA001004" , "AN", String.class    ),
		PRORDD(16                   , "DA001005" , "PR", String.class    ),
		CAPRDD(16                   , "DA001006" , "AN", String.class    ),
		INDRDD(16                   , "DA001007" , "AN", String.class    ),
		TELRDD(16                   , "DA001008" , "AN", String.class    ),
		EMAIDD(16                   , "DA001009" , "AN", String.class    ),
		ATTIDD(16                   , "DA001010" , "AN", String.class    ),
		DIVIDD(16                   , "DA001011" , "AN", String.class    ),
		CFPC2DD(16                   , "DA002001" , "CF", String.class    ),
		COGPDD(16                   , "DA002002" , "AN", String.class   ),
		NOMPDD(16                   , "DA002003" , "AN", String.class   ),
		SESPDD(16                   , "DA002004" , "AN", String.class   ),
		DTNPDD(16                   , "DA002005" , "DT", Date.class   ),
		COMPDD(16                   , "DA002006" , "AN", String.class   ),
		PROPDD(16                   , "DA002007" , "PN", String.class   ),
		CTPRDD(16                   , "DA002008" , "AN", String.class   ),
		EECCDD(16                   , "DA002009" , "N1", BigDecimal.class   ),
		ESPCDD(16                   , "DA002010" , "N1", BigDecimal.class   ),
		COR1DD(16                   , "DA002020" , "AN", String.class   ),
		PRO1DD(16                   , "DA002021" , "PR", String.class   ),
		CDC1DD(16                   , "DA002022" , "AN", String.class   ),
		FI01DD(16                   , "DA002023" , "AN", String.class   ),
		COR2DD(16                   , "DA002024" , "AN", String.class   ),
		PRO2DD(16                   , "DA002025" , "PR", String.class   ),
		CDC2DD(16                   , "DA002026" , "AN", String.class   ),
		CDCFDD(16                   , "DA002027" , "AN", String.class   ),
		CDFRDD(16                   , "DA002030" , "CF", String.class   ),
		CDFEDD(16                   , "DA002040" , "AN", String.class   ),
		LOCEDD(16                   , "DA002041" , "AN", String.class   ),
		INDEDD(16                   , "DA002042" , "AN", String.class   ),
		NRSHDD(16                   , "DA002043" , "CB", BigDecimal.class   ),
		CDSEDD(16                   , "DA002044" , "N3", BigDecimal.class   ),
		DTESDD(16                   , "DA003001" , "DT", Date.class   ),
		FIRMDD(16                   , "DA003002" , "CB", BigDecimal.class   ),
		/**
		 * Closing field, width 1 and a null variable name like the leading ones; the D widths
		 * total 89 + 592 + 1 = 682.
		 */
		FI02DD(1                    , null       , "AN", String.class   ),		
		;
		
		/**
		 * Field width in characters, as returned by getLength.
		 */
		private final int length;
		private final Class<?> type;
		/**
		 * Variable code from the second constructor argument; null marks a field outside the coded
		 * block.
		 */
		private final String variable;
		/**
		 * Field-type code from the third constructor argument, returned unchanged by getFieldType.
		 */
		private final String logType;

		/**
		 * Arguments run length, variable, logType, type, which differs from BType's (length,
		 * type), so a constant copied between layouts needs its arguments rearranged, not just
		 * pasted.
		 */
		private DType(int length, String variable, String logType, Class<?> type) {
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

		/**
		 * Returns the stored code as is, which is null for the fixed leading and closing fields.
		 */
		@Override
		public String getVariableName() {
			return this.variable;
		}

		/**
		 * Returns the code passed as the third constructor argument; no checks are made on it.
		 */
		@Override
		public String getFieldType() {
			return this.logType;
		}
	}

	/**
	 * H record layout, built the same way as DType: width, variable-name code, field-type code and
	 * Java type per constant.
	 */
	public enum HType implements TableField, VariableField, FieldType {
		
		/**
		 * The first eleven fields have null variable names and widths 1, 16, 8, 16, 5, 17, 6, 14,
		 * 1, 4 and 1, together 89 characters, the same prefix width as the D layout.
		 */
		TIREHH(1               ,null,   "AN" ,  String.class),
		CDFIHH(16              ,null,   "AN" ,  String.class),
		PRMOHH(8               ,null,   "NU" ,  BigDecimal.class),
		CFPCHH(16              ,null,   "AN" ,  String.class),
		PRCEHH(5               ,null,   "NU" ,  BigDecimal.class),
		FI01HH(17              ,null,   "NU" ,  String.class),
		SPUTHH(6               ,null,   "NU" ,  String.class),
		FI02HH(14              ,null,   "AN" ,  String.class),
		FI03HH(1               ,null,   "AN" ,  String.class),
		FI04HH(4               ,null,   "AN" ,  String.class),
		FI05HH(1               ,null,   "NU" ,  String.class),
		/**
		 * From here to R4ESHH there are 63 fields, each 16 wide with a non-null variable code, so
		 * this block spans 63 × 16 = 1008 characters.
		 */
		C770HH(16              ,"AU001001","AN"  ,String.class   ),
		ANNOHH(16              ,"AU001002","DA"  ,BigDecimal.class   ),
		ANTIHH(16              ,"AU001003","CB"  ,BigDecimal.class   ),
		TOACHH(16              ,"AU001004","VP",        BigDecimal.class   ),
		SONCHH(16              ,"AU001005","VP",  BigDecimal.class   ),
		CODNHH(16              ,"AU001006","NP",  BigDecimal.class   ),
		SONSHH(16              ,"AU001007","VP",  BigDecimal.class   ),
		IMPOHH(16              ,"AU001008","VP",  BigDecimal.class   ),
		IMRUHH(16              ,"AU001009","VP",  BigDecimal.class   ),
		IMRIHH(16              ,"AU001010","VP",  BigDecimal.class   ),
		IMRSHH(16              ,"AU001011","VP",  BigDecimal.class   ),
		ADROHH(16              ,"AU001012","VP",    BigDecimal.class   ),
		ADRIHH(16              ,"AU001013","VP",    BigDecimal.class   ),
		ADRSHH(16              ,"AU001014","VP",    BigDecimal.class   ),
		ADCOHH(16              ,"AU001015","VP",  BigDecimal.class   ),
		ADCIHH(16              ,"AU001016","VP",  BigDecimal.class   ),
		ADCSHH(16              ,"AU001017","VP",  BigDecimal.class   ),
		IMPPHH(16              ,"AU001018","VP",  BigDecimal.class   ),
		IMRPHH(16              ,"AU001019","VP",  BigDecimal.class   ),
		SPRIHH(16              ,"AU001020","VP",  BigDecimal.class   ),
		RIRIHH(16              ,"AU001021","VP",    BigDecimal.class   ),
		CFEPHH(16              ,"AU001029","CN",  String.class   ),
		DNEPHH(16              ,"AU001030","AN",  String.class   ),
		CAEPHH(16              ,"AU001032","AN",  String.class   ),
		CTEPHH(16              ,"AU001033","AN",  String.class   ),
		CPDAHH(16              ,"AU001034","VN",  BigDecimal.class   ),
		CPLAHH(16              ,"AU001035","VN",       BigDecimal.class   ),
		ACEPHH(16              ,"AU001036","CB",  BigDecimal.class   ),
		IAEPHH(16              ,"AU001037","VN",  BigDecimal.class   ),
		DVEPHH(16              ,"AU001038","VN",  BigDecimal.class   ),
		VREPHH(16              ,"AU001039","VN",  BigDecimal.class   ),
		SDFAHH(16              ,"AU001041","VP", BigDecimal.class   ),
		SCFAHH(16              ,"AU001042","VP", BigDecimal.class   ),
		CFASHH(16              ,"AU001052","CF",  String.class   ),
		IMASHH(16              ,"AU001053","VP",  BigDecimal.class   ),
		RAASHH(16              ,"AU001054","VP",  BigDecimal.class   ),
		RIASHH(16              ,"AU001055","VP",  BigDecimal.class   ),
		RSASHH(16              ,"AU001056","VP",  BigDecimal.class   ),
		ARASHH(16              ,"AU001057","VP",  BigDecimal.class   ),
		IRASHH(16              ,"AU001058","VP",  BigDecimal.class   ),
		SRASHH(16              ,"AU001059","VP",  BigDecimal.class   ),
		ACASHH(16              ,"AU001060","VP",  BigDecimal.class   ),
		ICASHH(16              ,"AU001061","VP",  BigDecimal.class   ),
		SCASHH(16              ,"AU001062","VP",  BigDecimal.class   ),
		LAOSHH(16              ,"AU001071","CF",  String.class   ),
		PGOSHH(16              ,"AU001072","CF",  String.class   ),
		ESOSHH(16              ,"AU001073","CF",  String.class   ),
		CFPGHH(16              ,"AU001101","CF",  String.class   ),
		SEPGHH(16              ,"AU001102","VP",        BigDecimal.class  ),
		ROPGHH(16              ,"AU001103","VP",        BigDecimal.class   ),
		SNPGHH(16              ,"AU001104","VP",  BigDecimal.class   ),
		CDPGHH(16              ,"AU001105","CF",  String.class  ),
		SOPGHH(16              ,"AU001106","VP",  BigDecimal.class   ),
		RIPGHH(16              ,"AU001107","VP",  BigDecimal.class   ),
		SNPEHH(16              ,"AU001108","VP",  BigDecimal.class   ),
		S1ESHH(16              ,"AU001131","VP",  BigDecimal.class   ),
		R1ESHH(16              ,"AU001132","VP",  BigDecimal.class   ),
		S2ESHH(16              ,"AU001133","VP",  BigDecimal.class   ),
		R2ESHH(16              ,"AU001134","VP",  BigDecimal.class   ),
		S3ESHH(16              ,"AU001135","VP",  BigDecimal.class   ),
		R3ESHH(16              ,"AU001136","VP",  BigDecimal.class   ),
		S4ESHH(16              ,"AU001137","VP",  BigDecimal.class   ),
		R4ESHH(16              ,"AU001138","VP",  BigDecimal.class   ),
		/**
		 * Closing field, width 1 with a null variable name, bringing the H widths to 89 + 1008 + 1
		 * = 1098.
		 */
		FI06HH(1               ,null,   "AN" ,  String.class),
		;

		/**
		 * Field width in characters, as returned by getLength.
		 */
		private final int length;
		private final Class<?> type;
		private final String variable;
		private final String logType;

		/**
		 * Same argument order as the DType constructor: length, variable, logType, type.
		 */
		private HType(int length, String variable, String logType, Class<?> type) {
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

		/**
		 * Returns null for the eleven leading fields and for FI06HH, and the code otherwise.
		 */
		@Override
		public String getVariableName() {
			return this.variable;
		}
		/**
		 * Returns the code given as the third constructor argument, unchanged.
		 */
		@Override
		public String getFieldType() {
			return this.logType ;
		}
	}


	/**
	 * Passes the name, viewer and record set straight to the parent constructor and adds no state
	 * of its own.
	 */
	public CreateSingleCertificationTextJob2018(String name, GridTableViewer viewer, HashSet<SimpleRecord> cp) {
		super(name, viewer, cp);
	}

	/**
	 * Supplies the D layout enum class to the parent in place of its own.
	 */
	@Override
	protected Class<DType> getDType() {
		return DType.class;
	}

	/**
	 * Supplies the B layout enum class to the parent in place of its own.
	 */
	@Override
	protected Class<BType> getBType() {
		return BType.class;
	}

	/**
	 * Supplies the H layout enum class to the parent in place of its own.
	 */
	@Override
	protected Class<HType> getHType() {
		return HType.class;
	}
}
