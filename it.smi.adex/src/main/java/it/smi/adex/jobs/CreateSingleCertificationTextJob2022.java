/*
 * Defines three enums that describe fields and returns their Class objects to the parent class
 * CreateSingleCertificationTextJob through three protected overrides. Each constant in the enums
 * gives a width and the Java class its value holds. BType has 46 constants. DType has 50 and HType
 * has 76, and each of their constants also carries a variable code and a short field-type code;
 * the variable code is null for the fixed leading fields and for the one closing field. The
 * constructor only forwards its arguments, so all per-instance state lives in the parent. The
 * enums are immutable constants, and each expresses its layout only through the order of its
 * constants and the getters it implements.
 */
package it.smi.adex.jobs;

import it.smi.adex.data.SimpleRecord;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;

import org.eclipse.nebula.jface.gridviewer.GridTableViewer;

/**
 * Adds no fields and overrides nothing besides the three Class-returning getters, so any
 * processing of records happens in code inherited from CreateSingleCertificationTextJob. To
 * describe a different set of layouts, a sibling class would supply its own enums and the same
 * three overrides.
 */
public class CreateSingleCertificationTextJob2022 extends CreateSingleCertificationTextJob {
  /**
   * BType implements only TableField, so each constant has just a width and a Java class, with no
   * variable code or field-type code. As a nested enum it is implicitly static and can be used
   * without any instance of the job.
   */
  public enum BType implements TableField {
    /**
     * There are 46 constants, and their declaration order fixes ordinal() and the order returned
     * by values(). The widths add up to 1898. Laid end to end and counted from 1, TIREBB fills
     * position 1, CDFIBB fills 2 to 17 and PRMOBB fills 18 to 25. FI06BB, the widest at 1316,
     * spans 528 to 1843. In such a layout, inserting, removing or resizing any constant shifts
     * every later field by the same amount. Most types are String. The exceptions are BigDecimal
     * for PRMOBB, EECCBB, CDCRBB and NRLABB, Date for DTIMBB, and StringFiller for NRDPBB, which
     * is the only constant whose class is none of those three.
     */
    TIREBB(1, String.class), CDFIBB(16, String.class), PRMOBB(8, BigDecimal.class), FI01BB(1,
        String.class), FI02BB(8, String.class), FI03BB(25, String.class), SPUTBB(14,
            String.class), PRSWBB(16, String.class), FI04BB(1, String.class), FANNBB(1,
                String.class), FSOSBB(1, String.class), COGNBB(24, String.class), NOMEBB(20,
                    String.class), DENOBB(60, String.class), EMAIBB(100,
                        String.class), TELRBB(12, String.class), EECCBB(2,
                            BigDecimal.class), CDFRBB(16, String.class), CDCRBB(2,
                                BigDecimal.class), COGRBB(24, String.class), NOMRBB(20,
                                    String.class), CDFDBB(11, String.class), NRDPBB(18,
                                        StringFiller.class), NRLABB(8, BigDecimal.class), QUCTBB(1,
                                            String.class), FIRMBB(1, String.class), INTEBB(16,
                                                String.class), ITTCBB(1,
                                                    String.class), DTIMBB(8, Date.class), FIINBB(1,
                                                        String.class), FI05BB(1,
                                                            String.class), FI20BB(88,
                                                                String.class), CSCPBB(1,
                                                                    String.class), FI06BB(1316,
                                                                        String.class), SRSTBB(20,
                                                                            String.class), FI07BB(7,
                                                                                String.class), FI08BB(3,
                                                                                    String.class), FI09BB(3,
                                                                                        String.class), FI10BB(1,
                                                                                            String.class), FI11BB(1,
                                                                                                String.class), FI12BB(1,
                                                                                                    String.class), FI13BB(1,
                                                                                                        String.class), FI14BB(1,
                                                                                                            String.class), FI15BB(1,
                                                                                                                String.class), FI16BB(15,
                                                                                                                    String.class), FI17BB(1,
                                                                                                                        String.class);

    /**
     * Holds the width given in the constant list. It is final, so it cannot change after the enum
     * class initialises.
     */
    private final int length;
    /**
     * Holds the expected Java class of a value for this field. Across BType this is String,
     * BigDecimal, Date or StringFiller.
     */
    private final Class<?> type;

    /**
     * Runs once per constant when the enum class is first initialised. Enum constructors are
     * implicitly private, so these values can only come from the list above and cannot be changed
     * by callers.
     */
    BType(int length, Class<?> type) {
      // No range check is done here, so a zero or negative width would be stored exactly as given.
      // Every current constant passes a width between 1 and 1316.
      this.length = length;
      // A null class would also be stored as-is. Every current constant passes a non-null class
      // literal.
      this.type = type;
    }

    @Override
    public int getLength() {
      // Returns the constructor value directly. For example, CDFIBB yields 16, FI20BB yields 88
      // and FI06BB yields 1316.
      return length;
    }

    @Override
    public Class<?> getType() {
      // Returns the stored class literal. Because class literals are single objects per class,
      // comparing the result with == is exact; for NRDPBB, a comparison with String.class is
      // false, since it returns StringFiller.class.
      return type;
    }
  }

  /**
   * Each constant carries a width and a Java class, plus a variable code and a field-type code
   * exposed through the other two interfaces. Constants whose variable code is null are the ten
   * leading fields and the closing FI02DD. Every other constant has a code starting with DA.
   */
  public enum DType implements TableField, VariableField, FieldType {
    /**
     * There are 50 constants. The first ten, TIREDD to FCCODD, have null codes and widths 1, 16,
     * 8, 16, 5, 17, 6, 14, 5 and 1, which total 89. The next 39, CDFI2DD to FIRMDD, are all 16
     * wide, with codes running from DA001001 to DA003002. FI02DD closes the list with width 1 and
     * a null code. Laid end to end, that gives 89 + 39×16 + 1 = 714. Codes rise in declaration
     * order but skip numbers; for example, DA002011 is followed by DA002020. This means a code
     * cannot be used as an index into this list.
     */
    TIREDD(1, null, "AN", String.class), CDFIDD(16, null, "AN", String.class), PRMODD(8, null, "NU",
        BigDecimal.class), CFPCDD(16, null, "AN", String.class), PRCEDD(5, null, "NU",
            BigDecimal.class), PRT1DD(17, null, "NU", BigDecimal.class), PRT2DD(6, null, "NU",
                BigDecimal.class), SPUTDD(14, null, "AN", String.class), ANSODD(5, null, "AN",
                    String.class), FCCODD(1, null, "CB", String.class), CDFI2DD(16, "DA001001", "CF",
                        String.class), COGSDD(16, "DA001002", "AN", String.class), NOMEDD(16,
                            "DA001003", "AN", String.class), COMRDD(16, "DA001004", "AN",
                                String.class), PRORDD(16, "DA001005", "PR",
                                    String.class), CAPRDD(16, "DA001006", "AN",
                                        String.class), INDRDD(16, "DA001007", "AN",
                                            String.class), TELRDD(16, "DA001008", "AN",
                                                String.class), EMAIDD(16, "DA001009", "AN",
                                                    String.class), ATTIDD(16, "DA001010", "AN",
                                                        String.class), DIVIDD(16, "DA001011", "AN",
                                                            String.class), CFSSDD(16, "DA001012",
                                                                "CN", String.class), CFPC2DD(16,
                                                                    "DA002001", "CF",
                                                                    String.class), COGPDD(16,
                                                                        "DA002002", "AN",
                                                                        String.class), NOMPDD(16,
                                                                            "DA002003", "AN",
                                                                            String.class), SESPDD(
                                                                                16, "DA002004", "AN",
                                                                                String.class), DTNPDD(
                                                                                    16, "DA002005",
                                                                                    "DT",
                                                                                    Date.class), COMPDD(
                                                                                        16,
                                                                                        "DA002006",
                                                                                        "AN",
                                                                                        String.class), PROPDD(
                                                                                            16,
                                                                                            "DA002007",
                                                                                            "PN",
                                                                                            String.class), CTPRDD(
                                                                                                16,
                                                                                                "DA002008",
                                                                                                "AN",
                                                                                                String.class), EECCDD(
                                                                                                    16,
                                                                                                    "DA002009",
                                                                                                    "NP",
                                                                                                    BigDecimal.class), ESPCDD(
                                                                                                        16,
                                                                                                        "DA002010",
                                                                                                        "N1",
                                                                                                        BigDecimal.class), NZREDD(
                                                                                                            16,
                                                                                                            "DA002011",
                                                                                                            "N3",
                                                                                                            BigDecimal.class), COR1DD(
                                                                                                                16,
                                                                                                                "DA002020",
                                                                                                                "AN",
                                                                                                                String.class), PRO1DD(
                                                                                                                    16,
                                                                                                                    "DA002021",
                                                                                                                    "PR",
                                                                                                                    String.class), CDC1DD(
                                                                                                                        16,
                                                                                                                        "DA002022",
                                                                                                                        "AN",
                                                                                                                        String.class), FI01DD(
                                                                                                                            16,
                                                                                                                            "DA002023",
                                                                                                                            "AN",
                                                                                                                            String.class), COR2DD(
                                                                                                                                16,
                                                                                                                                "DA002024",
                                                                                                                                "AN",
                                                                                                                                String.class), PRO2DD(
                                                                                                                                    16,
                                                                                                                                    "DA002025",
                                                                                                                                    "PR",
                                                                                                                                    String.class), CDC2DD(
                                                                                                                                        16,
                                                                                                                                        "DA002026",
                                                                                                                                        "AN",
                                                                                                                                        String.class), CDCFDD(
                                                                                                                                            16,
                                                                                                                                            "DA002027",
                                                                                                                                            "AN",
                                                                                                                                            String.class), CDFRDD(
                                                                                                                                                16,
                                                                                                                                                "DA002030",
                                                                                                                                                "CF",
                                                                                                                                                String.class), CDFEDD(
                                                                                                                                                    16,
                                                                                                                                                    "DA002040",
                                                                                                                                                    "AN",
                                                                                                                                                    String.class), LOCEDD(
                                                                                                                                                        16,
                                                                                                                                                        "DA002041",
                                                                                                                                                        "AN",
                                                                                                                                                        String.class), INDEDD(
                                                                                                                                                            16,
                                                                                                                                                            "DA002042",
                                                                                                                                                            "AN",
                                                                                                                                                            String.class), NRSHDD(
                                                                                                                                                                16,
                                                                                                                                                                "DA002043",
                                                                                                                                                                "CB",
                                                                                                                                                                BigDecimal.class), CDSEDD(
                                                                                                                                                                    16,
                                                                                                                                                                    "DA002044",
                                                                                                                                                                    "N3",
                                                                                                                                                                    BigDecimal.class), DTESDD(
                                                                                                                                                                        16,
                                                                                                                                                                        "DA003001",
                                                                                                                                                                        "DT",
                                                                                                                                                                        Date.class), FIRMDD(
                                                                                                                                                                            16,
                                                                                                                                                                            "DA003002",
                                                                                                                                                                            "CB",
                                                                                                                                                                            BigDecimal.class), FI02DD(
                                                                                                                                                                                1,
                                                                                                                                                                                null,
                                                                                                                                                                                "AN",
                                                                                                                                                                                String.class);

    /**
     * Every constant with a DA code has width 16. The fixed ones range from 1 (TIREDD, FCCODD,
     * FI02DD) to 17 (PRT1DD).
     */
    private final int length;
    /**
     * Most constants use String. BigDecimal is used by PRMODD, PRCEDD, PRT1DD, PRT2DD, EECCDD,
     * ESPCDD, NZREDD, NRSHDD, CDSEDD and FIRMDD. Date is used by DTNPDD and DTESDD.
     */
    private final Class<?> type;
    /**
     * Eleven constants hold null here: the ten leading fields and FI02DD. Any caller of
     * getVariableName on DType has to allow for a null result.
     */
    private final String variable;
    /**
     * Holds a short code such as AN, NU, CF, PR or DT as a plain String. Nothing in the enum ties
     * it to the Java class, so the two are set independently for each constant.
     */
    private final String logType;

    /**
     * The parameter order differs from the field order: the variable code comes second and the
     * class last, so a new constant is written as (width, code, field-type code, class). Swapping
     * the two middle String arguments would still compile, because both are String.
     */
    DType(int length, String variable, String logType, Class<?> type) {
      // The four assignments are independent of one another, so their order has no effect.
      this.length = length;
      this.type = type;
      // Stored even when null; no default code is substituted for the fixed fields.
      this.variable = variable;
      // Stored verbatim; the enum does not check its case, its length or its match against the
      // Java class.
      this.logType = logType;
    }

    @Override
    public int getLength() {
      // For example, COGSDD and DTESDD both yield 16, PRT1DD yields 17 and ANSODD yields 5.
      return length;
    }

    /**
     * Implements the class getter of the shared interface contract.
     */
    @Override
    public Class<?> getType() {
      // DTNPDD and DTESDD return Date.class and are 16 wide, whereas BType's only Date field,
      // DTIMBB, is 8 wide.
      return type;
    }

    @Override
    public String getVariableName() {
      // Returns null for TIREDD to FCCODD and for FI02DD. Every other constant gets a DA code; for
      // example, CDFI2DD gives DA001001 and FIRMDD gives DA003002.
      return variable;
    }

    @Override
    public String getFieldType() {
      // Returns the code unchanged. For example, CDFI2DD, CFPC2DD and CDFRDD give CF, while
      // PRORDD, PRO1DD and PRO2DD give PR. Because several constants share a code, a code alone
      // does not identify a constant.
      return logType;
    }
  }

  /**
   * Has the same three-interface shape as DType but a longer list, with codes starting with AU
   * instead of DA. Because it is a separate enum type, its constants never compare equal to
   * DType's, even where positions and widths line up.
   */
  public enum HType implements TableField, VariableField, FieldType {
    /**
     * There are 76 constants. The first 11, TIREHH to FI05HH, have null codes with widths 1, 16,
     * 8, 16, 5, 17, 6, 14, 1, 4 and 1. These also total 89, the same as DType's leading part,
     * though the tail is split as 1, 4, 1 rather than 5, 1. Then come 64 constants, C770HH to
     * R4ESHH, all 16 wide, with codes from AU001001 to AU001138. FI06HH closes the list with width
     * 1 and a null code. Laid end to end: 89 + 64×16 + 1 = 1114. Codes rise but skip, for example
     * from AU001022 to AU001029 and from AU001108 to AU001131.
     */
    TIREHH(1, null, "AN", String.class), CDFIHH(16, null, "AN", String.class), PRMOHH(8, null, "NU",
        BigDecimal.class), CFPCHH(16, null, "AN", String.class), PRCEHH(5, null, "NU",
            BigDecimal.class), FI01HH(17, null, "NU", String.class), SPUTHH(6, null, "NU",
                String.class), FI02HH(14, null, "AN", String.class), FI03HH(1, null, "AN",
                    String.class), FI04HH(4, null, "AN", String.class), FI05HH(1, null, "NU",
                        String.class), C770HH(16, "AU001001", "AN", String.class), ANNOHH(16,
                            "AU001002", "DA", BigDecimal.class), ANTIHH(16, "AU001003", "CB",
                                BigDecimal.class), TOACHH(16, "AU001004", "VP",
                                    BigDecimal.class), SONCHH(16, "AU001005", "VP",
                                        BigDecimal.class), CODNHH(16, "AU001006", "NP",
                                            BigDecimal.class), SONSHH(16, "AU001007", "VP",
                                                BigDecimal.class), IMPOHH(16, "AU001008", "VP",
                                                    BigDecimal.class), IMRUHH(16, "AU001009", "VP",
                                                        BigDecimal.class), IMRIHH(16, "AU001010",
                                                            "VP", BigDecimal.class), IMRSHH(16,
                                                                "AU001011", "VP",
                                                                BigDecimal.class), ADROHH(16,
                                                                    "AU001012", "VP",
                                                                    BigDecimal.class), ADRIHH(16,
                                                                        "AU001013", "VP",
                                                                        BigDecimal.class), ADRSHH(
                                                                            16, "AU001014", "VP",
                                                                            BigDecimal.class), ADCOHH(
                                                                                16, "AU001015", "VP",
                                                                                BigDecimal.class), ADCIHH(
                                                                                    16, "AU001016",
                                                                                    "VP",
                                                                                    BigDecimal.class), ADCSHH(
                                                                                        16,
                                                                                        "AU001017",
                                                                                        "VP",
                                                                                        BigDecimal.class), IMPPHH(
                                                                                            16,
                                                                                            "AU001018",
                                                                                            "VP",
                                                                                            BigDecimal.class), IMRPHH(
                                                                                                16,
                                                                                                "AU001019",
                                                                                                "VP",
                                                                                                BigDecimal.class), SPRIHH(
                                                                                                    16,
                                                                                                    "AU001020",
                                                                                                    "VP",
                                                                                                    BigDecimal.class), RIRIHH(
                                                                                                        16,
                                                                                                        "AU001021",
                                                                                                        "VP",
                                                                                                        BigDecimal.class), SMRSHH(
                                                                                                            16,
                                                                                                            "AU001022",
                                                                                                            "VP",
                                                                                                            BigDecimal.class), CFEPHH(
                                                                                                                16,
                                                                                                                "AU001029",
                                                                                                                "CN",
                                                                                                                String.class), DNEPHH(
                                                                                                                    16,
                                                                                                                    "AU001030",
                                                                                                                    "AN",
                                                                                                                    String.class), CAEPHH(
                                                                                                                        16,
                                                                                                                        "AU001032",
                                                                                                                        "AN",
                                                                                                                        String.class), CTEPHH(
                                                                                                                            16,
                                                                                                                            "AU001033",
                                                                                                                            "AN",
                                                                                                                            String.class), CPDAHH(
                                                                                                                                16,
                                                                                                                                "AU001034",
                                                                                                                                "VN",
                                                                                                                                BigDecimal.class), CPLAHH(
                                                                                                                                    16,
                                                                                                                                    "AU001035",
                                                                                                                                    "VN",
                                                                                                                                    BigDecimal.class), ACEPHH(
                                                                                                                                        16,
                                                                                                                                        "AU001036",
                                                                                                                                        "CB",
                                                                                                                                        BigDecimal.class), IAEPHH(
                                                                                                                                            16,
                                                                                                                                            "AU001037",
                                                                                                                                            "VN",
                                                                                                                                            BigDecimal.class), DVEPHH(
                                                                                                                                                16,
                                                                                                                                                "AU001038",
                                                                                                                                                "VN",
                                                                                                                                                BigDecimal.class), VREPHH(
                                                                                                                                                    16,
                                                                                                                                                    "AU001039",
                                                                                                                                                    "VN",
                                                                                                                                                    BigDecimal.class), SDFAHH(
                                                                                                                                                        16,
                                                                                                                                                        "AU001041",
                                                                                                                                                        "VP",
                                                                                                                                                        BigDecimal.class), SCFAHH(
                                                                                                                                                            16,
                                                                                                                                                            "AU001042",
                                                                                                                                                            "VP",
                                                                                                                                                            BigDecimal.class), CFASHH(
                                                                                                                                                                16,
                                                                                                                                                                "AU001052",
                                                                                                                                                                "CF",
                                                                                                                                                                String.class), IMASHH(
                                                                                                                                                                    16,
                                                                                                                                                                    "AU001053",
                                                                                                                                                                    "VP",
                                                                                                                                                                    BigDecimal.class), RAASHH(
                                                                                                                                                                        16,
                                                                                                                                                                        "AU001054",
                                                                                                                                                                        "VP",
                                                                                                                                                                        BigDecimal.class), RIASHH(
                                                                                                                                                                            16,
                                                                                                                                                                            "AU001055",
                                                                                                                                                                            "VP",
                                                                                                                                                                            BigDecimal.class), RSASHH(
                                                                                                                                                                                16,
                                                                                                                                                                                "AU001056",
                                                                                                                                                                                "VP",
                                                                                                                                                                                BigDecimal.class), ARASHH(
                                                                                                                                                                                    16,
                                                                                                                                                                                    "AU001057",
                                                                                                                                                                                    "VP",
                                                                                                                                                                                    BigDecimal.class), IRASHH(
                                                                                                                                                                                        16,
                                                                                                                                                                                        "AU001058",
                                                                                                                                                                                        "VP",
                                                                                                                                                                                        BigDecimal.class), SRASHH(
                                                                                                                                                                                            16,
                                                                                                                                                                                            "AU001059",
                                                                                                                                                                                            "VP",
                                                                                                                                                                                            BigDecimal.class), ACASHH(
                                                                                                                                                                                                16,
                                                                                                                                                                                                "AU001060",
                                                                                                                                                                                                "VP",
                                                                                                                                                                                                BigDecimal.class), ICASHH(
                                                                                                                                                                                                    16,
                                                                                                                                                                                                    "AU001061",
                                                                                                                                                                                                    "VP",
                                                                                                                                                                                                    BigDecimal.class), SCASHH(
                                                                                                                                                                                                        16,
                                                                                                                                                                                                        "AU001062",
                                                                                                                                                                                                        "VP",
                                                                                                                                                                                                        BigDecimal.class), LAOSHH(
                                                                                                                                                                                                            16,
                                                                                                                                                                                                            "AU001071",
                                                                                                                                                                                                            "CF",
                                                                                                                                                                                                            String.class), PGOSHH(
                                                                                                                                                                                                                16,
                                                                                                                                                                                                                "AU001072",
                                                                                                                                                                                                                "CF",
                                                                                                                                                                                                                String.class), ESOSHH(
                                                                                                                                                                                                                    16,
                                                                                                                                                                                                                    "AU001073",
                                                                                                                                                                                                                    "CF",
                                                                                                                                                                                                                    String.class), CFPGHH(
                                                                                                                                                                                                                        16,
                                                                                                                                                                                                                        "AU001101",
                                                                                                                                                                                                                        "CF",
                                                                                                                                                                                                                        String.class), SEPGHH(
                                                                                                                                                                                                                            16,
                                                                                                                                                                                                                            "AU001102",
                                                                                                                                                                                                                            "VP",
                                                                                                                                                                                                                            BigDecimal.class), ROPGHH(
                                                                                                                                                                                                                                16,
                                                                                                                                                                                                                                "AU001103",
                                                                                                                                                                                                                                "VP",
                                                                                                                                                                                                                                BigDecimal.class), SNPGHH(
                                                                                                                                                                                                                                    16,
                                                                                                                                                                                                                                    "AU001104",
                                                                                                                                                                                                                                    "VP",
                                                                                                                                                                                                                                    BigDecimal.class), CDPGHH(
                                                                                                                                                                                                                                        16,
                                                                                                                                                                                                                                        "AU001105",
                                                                                                                                                                                                                                        "CF",
                                                                                                                                                                                                                                        String.class), SOPGHH(
                                                                                                                                                                                                                                            16,
                                                                                                                                                                                                                                            "AU001106",
                                                                                                                                                                                                                                            "VP",
                                                                                                                                                                                                                                            BigDecimal.class), RIPGHH(
                                                                                                                                                                                                                                                16,
                                                                                                                                                                                                                                                "AU001107",
                                                                                                                                                                                                                                                "VP",
                                                                                                                                                                                                                                                BigDecimal.class), SNPEHH(
                                                                                                                                                                                                                                                    16,
                                                                                                                                                                                                                                                    "AU001108",
                                                                                                                                                                                                                                                    "VP",
                                                                                                                                                                                                                                                    BigDecimal.class), S1ESHH(
                                                                                                                                                                                                                                                        16,
                                                                                                                                                                                                                                                        "AU001131",
                                                                                                                                                                                                                                                        "VP",
                                                                                                                                                                                                                                                        BigDecimal.class), R1ESHH(
                                                                                                                                                                                                                                                            16,
                                                                                                                                                                                                                                                            "AU001132",
                                                                                                                                                                                                                                                            "VP",
                                                                                                                                                                                                                                                            BigDecimal.class), S2ESHH(
                                                                                                                                                                                                                                                                16,
                                                                                                                                                                                                                                                                "AU001133",
                                                                                                                                                                                                                                                                "VP",
                                                                                                                                                                                                                                                                BigDecimal.class), R2ESHH(
                                                                                                                                                                                                                                                                    16,
                                                                                                                                                                                                                                                                    "AU001134",
                                                                                                                                                                                                                                                                    "VP",
                                                                                                                                                                                                                                                                    BigDecimal.class), S3ESHH(
                                                                                                                                                                                                                                                                        16,
                                                                                                                                                                                                                                                                        "AU001135",
                                                                                                                                                                                                                                                                        "VP",
                                                                                                                                                                                                                                                                        BigDecimal.class), R3ESHH(
                                                                                                                                                                                                                                                                            16,
                                                                                                                                                                                                                                                                            "AU001136",
                                                                                                                                                                                                                                                                            "VP",
                                                                                                                                                                                                                                                                            BigDecimal.class), S4ESHH(
                                                                                                                                                                                                                                                                                16,
                                                                                                                                                                                                                                                                                "AU001137",
                                                                                                                                                                                                                                                                                "VP",
                                                                                                                                                                                                                                                                                BigDecimal.class), R4ESHH(
                                                                                                                                                                                                                                                                                    16,
                                                                                                                                                                                                                                                                                    "AU001138",
                                                                                                                                                                                                                                                                                    "VP",
                                                                                                                                                                                                                                                                                    BigDecimal.class), FI06HH(
                                                                                                                                                                                                                                                                                        1,
                                                                                                                                                                                                                                                                                        null,
                                                                                                                                                                                                                                                                                        "AN",
                                                                                                                                                                                                                                                                                        String.class);

    /**
     * Every constant with an AU code has width 16, and the fixed ones range from 1 to 17. No HType
     * field is wider than 17.
     */
    private final int length;
    /**
     * HType has no Date constant. BigDecimal is used by PRMOHH, PRCEHH and 53 of the 64 AU-coded
     * constants; String is used by the remaining ones.
     */
    private final Class<?> type;
    /**
     * Twelve constants hold null here: the 11 leading fields and FI06HH. That is one more than
     * DType.
     */
    private final String variable;
    /**
     * HType uses some codes that DType does not, such as VP, VN and DA, and stores them the same
     * way as plain Strings.
     */
    private final String logType;

    /**
     * Uses the same parameter order as DType's constructor: width, code, field-type code, class. A
     * constant copied between the two enums therefore keeps its meaning, but the two String
     * arguments are not checked against each other.
     */
    HType(int length, String variable, String logType, Class<?> type) {
      // The values are assigned in a different order from the parameters; this has no effect,
      // because each field is independent.
      this.length = length;
      this.type = type;
      // Stored even when null, so getVariableName returns exactly what the constant list passed.
      this.variable = variable;
      // Stored verbatim, with no normalisation or validation.
      this.logType = logType;
    }

    @Override
    public int getLength() {
      // For example, FI04HH gives 4, a width used by no other HType constant, and FI01HH gives 17.
      return length;
    }

    @Override
    public Class<?> getType() {
      // Returns the stored class literal. For the AU-coded constants this is either String.class
      // or BigDecimal.class, never Date.class.
      return type;
    }

    @Override
    public String getVariableName() {
      // Returns the AU code or null. For example, C770HH gives AU001001, SMRSHH gives AU001022 and
      // R4ESHH gives AU001138.
      return variable;
    }

    @Override
    public String getFieldType() {
      // Returns the code unchanged. VP is shared by most of the amount constants, so the code
      // alone does not pick out a constant.
      return logType;
    }
  }

  /**
   * Takes a name, a Nebula GridTableViewer and a HashSet of SimpleRecord values. As a HashSet, cp
   * holds no two elements that are equal by equals and hashCode, and its iteration order is not
   * defined.
   */
  public CreateSingleCertificationTextJob2022(String name, GridTableViewer viewer,
      HashSet<SimpleRecord> cp) {
    // Passes all three arguments to the parent constructor unchanged and in the same order. This
    // constructor checks none of them, so null handling is whatever the parent constructor does.
    super(name, viewer, cp);
  }

  /**
   * The override narrows the return type to Class<DType>. Java allows this covariant return only
   * if Class<DType> is a subtype of the return type the parent declares.
   */
  @Override
  protected Class<DType> getDType() {
    // A class literal is one shared object per class, so every call returns the same reference.
    // Through it, getEnumConstants() yields all 50 DType constants in declaration order.
    return DType.class;
  }

  /**
   * Supplies the BType class the same way, with the return type narrowed to Class<BType>.
   */
  @Override
  protected Class<BType> getBType() {
    // Returns BType.class, whose 46 constants implement only TableField. Code that expects
    // VariableField or FieldType cannot use them.
    return BType.class;
  }

  /**
   * Supplies the HType class, with the return type narrowed to Class<HType>.
   */
  @Override
  protected Class<HType> getHType() {
    // Returns HType.class, which gives access to its 76 constants, 64 of them with AU codes.
    return HType.class;
  }

}
