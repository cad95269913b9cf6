package it.smi.adex.utils.receivedElectronicInvoicesManagement;

import it.smi.adex.enums.CashTypeFPE;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.apache.log4j.Logger;

public class ReimDB {
	private static final Logger log = Logger.getLogger(ReimDB.class);
	
	/**
	 * Library-qualified table names are resolved once when the class loads and shared by every
	 * call.
	 */
	private static final String C_FTXCI00F = SqlLibrary.getInstance().getFileLibraryName("FTXCI00F");
	private static final String C_FTXCS00F = SqlLibrary.getInstance().getFileLibraryName("FTXCS00F");
	private static final String C_FTXCF00F = SqlLibrary.getInstance().getFileLibraryName("FTXCF00F");
	private static final String C_FTXCQ00F = SqlLibrary.getInstance().getFileLibraryName("FTXCQ00F");
	private static final String C_FTXCL00F = SqlLibrary.getInstance().getFileLibraryName("FTXCL00F");
	private static final String C_FTXCV00F = SqlLibrary.getInstance().getFileLibraryName("FTXCV00F");
	
	private static final String C_CXXCI00F = SqlLibrary.getInstance().getFileLibraryName("CXXCI00F");
	private static final String C_CXXCF00F = SqlLibrary.getInstance().getFileLibraryName("CXXCF00F");
	private static final String C_CXXCL00F = SqlLibrary.getInstance().getFileLibraryName("CXXCL00F");
	private static final String C_CXXCV00F = SqlLibrary.getInstance().getFileLibraryName("CXXCV00F");
	private static final String C_FTXCA00F = SqlLibrary.getInstance().getFileLibraryName("FTXCA00F");
	private static final String C_CXXCA00F = SqlLibrary.getInstance().getFileLibraryName("CXXCA00F");
	private static final String C_FTXCB00F = SqlLibrary.getInstance().getFileLibraryName("FTXCB00F");
	private static final String C_CXXCB00F = SqlLibrary.getInstance().getFileLibraryName("CXXCB00F");
	private static final String C_FTXCD00F = SqlLibrary.getInstance().getFileLibraryName("FTXCD00F");
	private static final String C_CXXCD00F = SqlLibrary.getInstance().getFileLibraryName("CXXCD00F");
	private static final String C_FTXCG00F = SqlLibrary.getInstance().getFileLibraryName("FTXCG00F");
	private static final String C_CXXCG00F = SqlLibrary.getInstance().getFileLibraryName("CXXCG00F");
	private static final String C_FTXCJ00F = SqlLibrary.getInstance().getFileLibraryName("FTXCJ00F");
	private static final String C_CXXCJ00F = SqlLibrary.getInstance().getFileLibraryName("CXXCJ00F");
	private static final String C_FTXCK00F = SqlLibrary.getInstance().getFileLibraryName("FTXCK00F");
	private static final String C_CXXCK00F = SqlLibrary.getInstance().getFileLibraryName("CXXCK00F");
	private static final String C_FTXCM00F = SqlLibrary.getInstance().getFileLibraryName("FTXCM00F");
	private static final String C_CXXCM00F = SqlLibrary.getInstance().getFileLibraryName("CXXCM00F");
	private static final String C_FTXCO00F = SqlLibrary.getInstance().getFileLibraryName("FTXCO00F");
	private static final String C_CXXCO00F = SqlLibrary.getInstance().getFileLibraryName("CXXCO00F");
	
	private static final String C_CXXCQ00F = SqlLibrary.getInstance().getFileLibraryName("CXXCQ00F");
	private static final String C_FTXCR00F = SqlLibrary.getInstance().getFileLibraryName("FTXCR00F");
	private static final String C_CXXCR00F = SqlLibrary.getInstance().getFileLibraryName("CXXCR00F");
	private static final String C_CXXCS00F = SqlLibrary.getInstance().getFileLibraryName("CXXCS00F");
	private static final String C_FTXCT00F = SqlLibrary.getInstance().getFileLibraryName("FTXCT00F");
	private static final String C_CXXCT00F = SqlLibrary.getInstance().getFileLibraryName("CXXCT00F");
	private static final String C_FTXCZ00F = SqlLibrary.getInstance().getFileLibraryName("FTXCZ00F");
	private static final String C_CXXCZ00F = SqlLibrary.getInstance().getFileLibraryName("CXXCZ00F");
	private static final String C_FTXCY00F = SqlLibrary.getInstance().getFileLibraryName("FTXCY00F");
	private static final String C_CXXCY00F = SqlLibrary.getInstance().getFileLibraryName("CXXCY00F");

	/**
	 * Copies the rows of the given file that are not yet transferred into the matching CXXC table.
	 * Returns false when a transfer step fails.
	 */
	public static boolean sendDataToJgalileo(String file, Integer dbLvlCX){
		String insertFile = "";
		String insertFile2 = "";
		String insertFileCX = "";
		String maxLinea = "";
		BigDecimal newLinea;
		
		String cassaPreviQ = "";
				
		BigDecimal progid = BigDecimal.ZERO;
		BigDecimal progfatt = BigDecimal.ZERO;
		
		// At level 0 the FTXCY00F step is skipped and counts as a success, so callers can run the
		// same list of files at either level without the database being touched for it.
		if(dbLvlCX.intValue()==0 && file.equals("FTXCY00F")){
			return true;
		}

		// Each case copies one FTXC table into its CXXC counterpart with INSERT ... SELECT. A LEFT
		// JOIN on the target's key with "IS NULL" keeps only rows not yet copied, so running the
		// step again inserts nothing twice. All cases share the same filter: NPROFF = 0, ATTRIDOC
		// not AN/DN/PM, TIPODOCU not TD16–TD19/TD28, plus an inner join to FTXCI00F. This keeps
		// detail rows in step with the invoice headers copied by FTXCF00F.
		switch (file) {
			case "FTXCV00F":
				
				// At level 1 the target also has the NATUCASS6 column, and it is filled from the
				// same source column. Level 0 leaves the column list without it.
				String addToInsert = (dbLvlCX.intValue()==1)?", NATUCASS6":"";
				String addToInsertSelect = (dbLvlCX.intValue()==1)?", FV.NATUCASS6":"";

                                insertFile = "INSERT INTO " + C_CXXCV00F + " ("
                                    +  " PROGID, PROGFATT, PROGRIGA, TIPOCASS, ALICASS,"
                                    +  " IMPCOCAS, IMPOCASS, ALIQIVA, RITECASS, NATUCASS,"
					+  " RIFECASS" + addToInsert + ") "
					+  "SELECT"
					+  " FV.PROGID, FV.PROGFATT, FV.PROGRIGA, FV.TIPOCASS, FV.ALICASS,"
					+  " FV.IMPCOCAS, FV.IMPOCASS,"
					+  " FV.ALIQIVA, FV.RITECASS, FV.NATUCASS,"
					+  " FV.RIFECASS" + addToInsertSelect
					+  " FROM " + C_FTXCV00F + " FV "

					+  " INNER JOIN " + C_FTXCF00F + " CF ON FV.PROGID = CF.PROGID"
					+  " AND FV.PROGFATT = CF.PROGFATT"

					+  " INNER JOIN " + C_FTXCI00F + " FTI ON CF.PROGID = FTI.PROGID "

					+  " LEFT JOIN " + C_CXXCV00F + " CV ON FV.PROGID = CV.PROGID"
					+  " AND FV.PROGFATT = CV.PROGFATT AND FV.PROGRIGA = CV.PROGRIGA"

					+  " WHERE CF.NPROFF = 0 AND CF.ATTRIDOC NOT IN ('AN', 'DN', 'PM') AND CF.TIPODOCU NOT IN ('TD16', 'TD17', 'TD18', 'TD19', 'TD28')"
					+  " AND CV.PROGID IS NULL";
				break;
			case "FTXCQ00F":
				
				// At level 1 NATURATOT6 is added to both the column list and the select. The two
				// lists must stay aligned position by position.
				addToInsert = (dbLvlCX.intValue()==1)?", NATURATOT6":"";
				addToInsertSelect = (dbLvlCX.intValue()==1)?", FQ.NATURATOT6":"";
                    insertFile = "INSERT INTO " + C_CXXCQ00F + " ("
					+  " PROGID, PROGFATT, PROGRIGA, IVATOT, NATURATOT,"
					+  " SPESEACC, ARROSPES, IMPOIMPO, IMPOSTA, ESIGIIVA, RIFENORM"
					+  addToInsert + ") "
					+  "SELECT"
					+  " FQ.PROGID, FQ.PROGFATT, FQ.PROGRIGA, FQ.IVATOT, FQ.NATURATOT,"
					+  " FQ.SPESEACC, FQ.ARROSPES, FQ.IMPOIMPO,"
					+  " FQ.IMPOSTA, FQ.ESIGIIVA, FQ.RIFENORM"
					+  addToInsertSelect
					+  " FROM " + C_FTXCQ00F + " FQ"
					+  "	INNER JOIN " + C_FTXCF00F + " CF  ON FQ.PROGID = CF.PROGID AND FQ.PROGFATT = CF.PROGFATT"
					+  " INNER JOIN " + C_FTXCI00F + " FTI ON CF.PROGID = FTI.PROGID "
					+  " LEFT JOIN " + C_CXXCQ00F + " CQ ON FQ.PROGID = CQ.PROGID AND FQ.PROGFATT = CQ.PROGFATT AND FQ.PROGRIGA = CQ.PROGRIGA"
					+  " WHERE CF.NPROFF = 0 AND CF.ATTRIDOC NOT IN ('AN', 'DN', 'PM') AND CF.TIPODOCU NOT IN ('TD16', 'TD17', 'TD18', 'TD19', 'TD28')"
					+  " AND CQ.PROGID IS NULL";
				break;
			// The header table is matched on EXTID, not PROGID. Its source joins FTXCF00F, which
			// gives one row per invoice, and DISTINCT folds them back into one row per header.
			// DOWNLOAD is always written as an empty string.
			case "FTXCI00F":
				insertFile = "INSERT INTO " + C_CXXCI00F + " ("
					+  " PROGID, CDDITTA, IDPAETRA, IDCODTRA, PROGRESS, STATOTRAS, FORMTRAS,"
					+  " CODIDEST, TELETRAS, EMAITRAS, IDPAECED, IDCODCED, CODFICED, DENOMCED,"
					+  " NOMECED, COGNOCED, TITOLCED, CEORICED, ALBOPROF, PROVALBO, NUMEALBO,"
					+  " DATAALBO, REGIFISC, INDICED, CIVICED, CAPCED, COMUCED, PROVCED, NAZICED,"
					+  " INDISTAB, CIVISTAB, CAPSTAB, COMUSTAB, PROVSTAB, NAZISTAB, UFFIREA,"
					+  " NUMEREA, CAPISOCI, SOCIOUNI, STATLIQU, TELECONT, FAXCONT, EMAICONT,"
					+  " RIFECED, IDPAERAP, IDCODRAP, CODFIRAP, DENOMRAP, NOMERAP, COGNORAP,"
					+  " TITOLRAP, CEORIRAP, IDPAECES, IDCODCES, CODFICES, DENOMCES, NOMECES,"
					+  " COGNOCES, TITOLCES, CEORICES, INDICES, CIVICES, CAPCES, COMUCES, PROVCES,"
					+  " NAZICES, IDPAETER, IDCODTER, CODFITER, DENOMTER, NOMETER, COGNOTER,"
					+  " TITOLTER, CEORITER, SOGGEMIT, EXTID, PAOPRIV, MAILPEC,"
					+  " INDISTAO, CIVISTAO, CAPSTAO, COMUSTAO, PROVSTAO, NAZISTAO, IDFISRAF,"
					+  " IDCODRAF, DENOMRAF, NOMERAF, COGNRAF, NOMEXML, SERVTRA, PROGINVIO,"
					+  " CONTO, DATARICE, NFATTURE, DOWNLOAD, BLOBXML) "
					+"	SELECT DISTINCT"
					+  " FI.PROGID, FI.CDDITTA, FI.IDPAETRA, FI.IDCODTRA, FI.PROGRESS, FI.STATOTRAS, FI.FORMTRAS,"
					+  " FI.CODIDEST, FI.TELETRAS, FI.EMAITRAS, FI.IDPAECED, FI.IDCODCED, FI.CODFICED, FI.DENOMCED,"
					+  " FI.NOMECED, FI.COGNOCED, FI.TITOLCED, FI.CEORICED, FI.ALBOPROF, FI.PROVALBO, FI.NUMEALBO,"
					+  " FI.DATAALBO, FI.REGIFISC, FI.INDICED, FI.CIVICED, FI.CAPCED, FI.COMUCED, FI.PROVCED, FI.NAZICED,"
					+  " FI.INDISTAB, FI.CIVISTAB, FI.CAPSTAB, FI.COMUSTAB, FI.PROVSTAB, FI.NAZISTAB, FI.UFFIREA,"
					+  " FI.NUMEREA, FI.CAPISOCI, FI.SOCIOUNI, FI.STATLIQU, FI.TELECONT, FI.FAXCONT, FI.EMAICONT,"
					+  " FI.RIFECED, FI.IDPAERAP, FI.IDCODRAP, FI.CODFIRAP, FI.DENOMRAP, FI.NOMERAP, FI.COGNORAP,"
					+  " FI.TITOLRAP, FI.CEORIRAP, FI.IDPAECES, FI.IDCODCES, FI.CODFICES, FI.DENOMCES, FI.NOMECES,"
					+  " FI.COGNOCES, FI.TITOLCES, FI.CEORICES, FI.INDICES, FI.CIVICES, FI.CAPCES, FI.COMUCES, FI.PROVCES,"
					+  " FI.NAZICES, FI.IDPAETER, FI.IDCODTER, FI.CODFITER, FI.DENOMTER, FI.NOMETER, FI.COGNOTER,"
					+  " FI.TITOLTER, FI.CEORITER, FI.SOGGEMIT, FI.EXTID, FI.PAOPRIV, FI.MAILPEC,"
					+  " FI.INDISTAO, FI.CIVISTAO, FI.CAPSTAO, FI.COMUSTAO, FI.PROVSTAO, FI.NAZISTAO, FI.IDFISRAF,"
					+  " FI.IDCODRAF, FI.DENOMRAF, FI.NOMERAF, FI.COGNRAF, FI.NOMEXML, FI.SERVTRA, FI.PROGINVIO,"
					+  " FI.CONTO, FI.DATARICE, FI.NFATTURE, '', FI.BLOBXML"

					+"	FROM "+ C_FTXCI00F +" FI INNER JOIN "
					+ C_FTXCF00F +" CF "
					+ " ON  FI.PROGID = CF.PROGID"
					+" LEFT JOIN "+ C_CXXCI00F +" CI ON FI.EXTID = CI.EXTID"

					+" WHERE CF.NPROFF = 0 AND CF.ATTRIDOC NOT IN ('AN', 'DN', 'PM') AND CF.TIPODOCU NOT IN ('TD16', 'TD17', 'TD18', 'TD19', 'TD28') "
					+ "AND CI.EXTID IS NULL";
					break;
			case "FTXCF00F":
                                // The transfer date is formatted as eight digits, year, month,
                                // day, and concatenated without quotes, so the SQL treats DATAWKF
                                // as a numeric literal.
                                SimpleDateFormat iso8DateFormat = new SimpleDateFormat("yyyyMMdd");
                                String transferDate = iso8DateFormat.format(Calendar.getInstance().getTime());		

				// The filter here is on FF because this table is itself the invoice header.
				// NUMEFATT is trimmed and upper-cased on copy. DTRGCX and DTIVCX both take
				// FTI.DATARICE.
				insertFile = "INSERT INTO " + C_CXXCF00F + " ("
					+  " PROGID, PROGFATT, CDDTFM, DTFTFM, NRFTFM, CDCFFM, GIVAFM, NFATFM,"
					+  " STORFM, TIPODOCU, DIVISA, DATAFATT, NUMEFATT, NUMFATNUM, TIPORITE,"
					+  " IMPORITE, ALIQRITE, CAUSAPAG, NUMBOLLO, IMPBOLLO, IMPOTOT,"
					+  " ARROTON, CAUSALE, ART73, IDPAEVET, IDCODVET, CODFIVET, DENOMVET,"
					+  " NOMEVET, COGNOVET, TITOLVET, CEORIVET, LICEGUIDA, MEZZTRAS,"
					+  " CAUSATRA, NUMECOLLI, DESCRTRA, MISUTRAS, PESOLORDO, PESONETTO,"
					+  " DATARITIRO, DATATRAS, TIPORESA, INDIRESA, CIVIRESA, CAPRESA,"
					+  " COMURESA, PROVRESA, NAZIRESA, DATACONS, NORMARIF, FATTPRINC,"
					+  " DATAPRINC, DATAVET, TOTPERCO, BOLLOVI, AAPRFF, TPGIFF, NONPFF,"
					+  " DTRGFF, NPROFF, STATOF, DTRGCX, DTIVCX, DATAWKF"
					+  ") "
					+ " SELECT"
					+  " FF.PROGID, FF.PROGFATT, FF.CDDTFM, FF.DTFTFM, FF.NRFTFM, FF.CDCFFM, FF.GIVAFM, FF.NFATFM,"
					+  " FF.STORFM, FF.TIPODOCU, FF.DIVISA, FF.DATAFATT, TRIM(UPPER(FF.NUMEFATT)), FF.NUMFATNUM, FF.TIPORITE,"
					+  " FF.IMPORITE, FF.ALIQRITE, FF.CAUSAPAG, FF.NUMBOLLO, FF.IMPBOLLO, FF.IMPOTOT,"
					+  " FF.ARROTON, FF.CAUSALE, FF.ART73, FF.IDPAEVET, FF.IDCODVET, FF.CODFIVET, FF.DENOMVET,"
					+  " FF.NOMEVET, FF.COGNOVET, FF.TITOLVET, FF.CEORIVET, FF.LICEGUIDA, FF.MEZZTRAS,"
					+  " FF.CAUSATRA, FF.NUMECOLLI, FF.DESCRTRA, FF.MISUTRAS, FF.PESOLORDO, FF.PESONETTO,"
					+  " FF.DATARITIRO, FF.DATATRAS, FF.TIPORESA, FF.INDIRESA, FF.CIVIRESA, FF.CAPRESA,"
					+  " FF.COMURESA, FF.PROVRESA, FF.NAZIRESA, FF.DATACONS, FF.NORMARIF, FF.FATTPRINC,"
					+  "  FF.DATAPRINC, FF.DATAVET, FF.TOTPERCO, FF.BOLLOVI, FF.AAPRFF, FF.TPGIFF, FF.NONPFF,"
					+  " FF.DTRGFF, FF.NPROFF, FF.STATOF, FTI.DATARICE, FTI.DATARICE, " + transferDate + " AS DATATRASF"
					+ " FROM " + C_FTXCF00F + " FF  "
					+ " INNER JOIN " + C_FTXCI00F + " FTI ON FF.PROGID = FTI.PROGID "
					+ " LEFT JOIN " + C_CXXCF00F + " CF "
					+ " ON FF.PROGID = CF.PROGID AND FF.PROGFATT = CF.PROGFATT"
					+ " WHERE FF.NPROFF = 0 AND FF.ATTRIDOC NOT IN ('AN', 'DN', 'PM') AND FF.TIPODOCU"
					+ " NOT IN ('TD16', 'TD17', 'TD18', 'TD19', 'TD28') AND CF.PROGID IS NULL";

					break;
			case "FTXCL00F":
				// At level 1 NATURARIG6 is added to both lists.
				String addToInsertL = (dbLvlCX.intValue()==1)?", NATURARIG6":"";
				String addToInsertSelectL = (dbLvlCX.intValue()==1)?", FL.NATURARIG6":"";

                                insertFile = "INSERT INTO " + C_CXXCL00F + " ("
					+  " PROGID, PROGFATT, LINEA, TIPOCESS, DESCARTI, QUANTITA,"
					+  " UNITAMISUR, DATAINIZ, DATAFINE, PREZZOUNI, PREZZOTOT,"
					+  " ALIQUOIVA, RITENUTA, NATURARIG, RIFEAMMI, TIPODATO,"
					+  " RIFETESTO, RIFENUME, RIFEDATA, CDDTFM, TDOCFM, NRDFFM,"
					+  " NRRGFM, NSRGFM, ANNOFM, NFATFM" + addToInsertL + ") "
					+  "SELECT"
					+  " FL.PROGID, FL.PROGFATT, FL.LINEA, FL.TIPOCESS, FL.DESCARTI, FL.QUANTITA,"
					+  " FL.UNITAMISUR, FL.DATAINIZ, FL.DATAFINE, FL.PREZZOUNI, FL.PREZZOTOT,"
					+  " FL.ALIQUOIVA, FL.RITENUTA, FL.NATURARIG, FL.RIFEAMMI, FL.TIPODATO,"
					+  " FL.RIFETESTO, FL.RIFENUME, FL.RIFEDATA, FL.CDDTFM, FL.TDOCFM, FL.NRDFFM,"
					+  " FL.NRRGFM, FL.NSRGFM, FL.ANNOFM, FL.NFATFM" + addToInsertSelectL
					+  " FROM " + C_FTXCL00F + " FL"
					+  " INNER JOIN " + C_FTXCF00F + " CF ON FL.PROGID = CF.PROGID"
					+  " AND FL.PROGFATT = CF.PROGFATT"
					+  " INNER JOIN " + C_FTXCI00F + " FTI ON CF.PROGID = FTI.PROGID "
					+  " LEFT JOIN " + C_CXXCL00F + " CL ON"
					+  " FL.PROGID = CL.PROGID AND FL.PROGFATT = CL.PROGFATT AND FL.LINEA = CL.LINEA"
					+  " WHERE CF.NPROFF = 0 AND CF.ATTRIDOC NOT IN ('AN', 'DN', 'PM') AND CF.TIPODOCU NOT IN ('TD16', 'TD17', 'TD18', 'TD19', 'TD28')"
					+  " AND CL.PROGID IS NULL";
                    
				break;
			// The anti-join key is PROGID, PROGFATT, LINEA and PROGRIGA. Rows with LINEA = 0 are
			// copied here too, and are also turned into '*S' lines by the "CXXCL00F - FTXCS00F"
			// path.
			case "FTXCS00F": //SCONTI su CXXCS00F
				insertFile = "INSERT INTO " + C_CXXCS00F + " ("
					+  " PROGID, PROGFATT, LINEA, PROGRIGA, TIPOSCO, PERCSCO, IMPOSCO"
					+  ") "
					+  "SELECT"
					+  " FS.PROGID, FS.PROGFATT, FS.LINEA, FS.PROGRIGA, FS.TIPOSCO, FS.PERCSCO, FS.IMPOSCO"
					+  " FROM " + C_FTXCS00F + " FS INNER JOIN " + C_FTXCF00F + " CF"
					+  " ON FS.PROGID = CF.PROGID AND FS.PROGFATT = CF.PROGFATT"
					+  " INNER JOIN " + C_FTXCI00F + " FTI ON CF.PROGID = FTI.PROGID "
					+  " LEFT JOIN " + C_CXXCS00F + " CS ON FS.PROGID = CS.PROGID AND FS.PROGFATT = CS.PROGFATT AND FS.LINEA = CS.LINEA "
					+  " AND FS.PROGRIGA = CS.PROGRIGA WHERE CF.NPROFF = 0 AND"
					+  " CF.ATTRIDOC NOT IN ('AN', 'DN', 'PM') AND CF.TIPODOCU NOT IN ('TD16', 'TD17', 'TD18', 'TD19', 'TD28')"
					+  " AND CS.PROGID IS NULL";
                    
				break;
		case "FTXCA00F":
			insertFile = "" +
				"INSERT INTO " + C_CXXCA00F + " ("
				+ " PROGID, PROGFATT, PROGRIGA, RIFEFASE"
				+ ") "
				+ "SELECT"
				+ " FA.PROGID, FA.PROGFATT, FA.PROGRIGA, FA.RIFEFASE"
				+ " FROM " + C_FTXCA00F + " FA "
				+ " INNER JOIN  " + C_FTXCF00F + " CF"
				+ " ON FA.PROGID = CF.PROGID AND FA.PROGFATT = CF.PROGFATT "
				+ " INNER JOIN " + C_FTXCI00F + " FTI ON CF.PROGID = FTI.PROGID "
				+ " LEFT JOIN " + C_CXXCA00F + " CA"
				+ "	ON  FA.PROGID = CA.PROGID AND FA.PROGFATT = CA.PROGFATT AND FA.PROGRIGA = CA.PROGRIGA"
				+ "	WHERE  CF.NPROFF = 0 AND CF.ATTRIDOC NOT IN ('AN', 'DN', 'PM')"
				+ "	AND CF.TIPODOCU NOT IN ('TD16', 'TD17', 'TD18', 'TD19', 'TD28')"
				+ "	AND CA.PROGID IS NULL";
			break;
		// The anti-join key includes the delivery note number and date as well as LINEA and
		// PROGLINEA. Two rows differing only in NUMERODDT or DATADDT are both copied.
		case "FTXCB00F":
			insertFile = "" +
							"INSERT INTO " + C_CXXCB00F + " ("
							+ " PROGID, PROGFATT, NUMERODDT, DATADDT, LINEA, PROGLINEA"
							+ ") "
							+ "SELECT"
							+ " FB.PROGID, FB.PROGFATT, FB.NUMERODDT, FB.DATADDT, FB.LINEA, FB.PROGLINEA"
							+ " FROM " + C_FTXCB00F + " FB INNER JOIN " + C_FTXCF00F + " CF "
							+ " ON FB.PROGID = CF.PROGID AND FB.PROGFATT = CF.PROGFATT INNER JOIN " 
							+ C_FTXCI00F + " FTI ON CF.PROGID = FTI.PROGID "
							+ " LEFT JOIN " + C_CXXCB00F + " CB ON "
							+ " FB.PROGID = CB.PROGID AND FB.PROGFATT = CB.PROGFATT "
							+ " AND FB.LINEA = CB.LINEA AND FB.PROGLINEA = CB.PROGLINEA AND FB.NUMERODDT = CB.NUMERODDT"
							+ " AND FB.DATADDT = CB.DATADDT WHERE  CF.NPROFF = 0 AND CF.ATTRIDOC NOT IN ('AN', 'DN', 'PM')"
							+ " AND CF.TIPODOCU NOT IN ('TD16', 'TD17', 'TD18', 'TD19', 'TD28') AND CB.PROGID IS NULL";
				break;
		case "FTXCD00F":
            insertFile = "" +
				"INSERT INTO " + C_CXXCD00F + " ("
				+ " PROGID, PROGFATT, LINEA, IDDORICE, DATARICE, ITEMRICE, COMMERICE, CUPRICE, CIGRICE, PROGLINEA"
				+ ") "
				+ "SELECT"
				+ " FD.PROGID, FD.PROGFATT, FD.LINEA, FD.IDDORICE, FD.DATARICE, FD.ITEMRICE, FD.COMMERICE, FD.CUPRICE, FD.CIGRICE, FD.PROGLINEA"
				+ " FROM " + C_FTXCD00F + " FD INNER JOIN  " + C_FTXCF00F + " CF "
				+ " ON FD.PROGID = CF.PROGID AND FD.PROGFATT = CF.PROGFATT INNER  JOIN " + C_FTXCI00F + " FTI ON CF.PROGID = FTI.PROGID  "
				+ " LEFT JOIN " + C_CXXCD00F + " CD ON  FD.PROGID = CD.PROGID AND FD.PROGFATT = CD.PROGFATT AND FD.LINEA = CD.LINEA "
				+ " AND FD.PROGLINEA = CD.PROGLINEA"
				+ "	WHERE  CF.NPROFF = 0 AND CF.ATTRIDOC NOT IN ('AN', 'DN', 'PM') AND CF.TIPODOCU NOT IN ('TD16', 'TD17', 'TD18', 'TD19', 'TD28')"
				+ "	AND CD.PROGID IS NULL";
				break;
		case "FTXCG00F":
			insertFile = "" +
							"INSERT INTO " + C_CXXCG00F + " ("
							+ " PROGID, PROGFATT, LINEA, IDDOCOLL, DATACOLL, ITEMCOLL, COMMECOLL, CUPCOLL, CIGCOLL, PROGLINEA"
							+ ") "
							+ "SELECT"
							+ " FG.PROGID, FG.PROGFATT, FG.LINEA, FG.IDDOCOLL, FG.DATACOLL, FG.ITEMCOLL, FG.COMMECOLL, FG.CUPCOLL, FG.CIGCOLL, FG.PROGLINEA"
							+ " FROM " + C_FTXCG00F + " FG INNER JOIN " + C_FTXCF00F + " CF "
							+ " ON FG.PROGID = CF.PROGID AND FG.PROGFATT = CF.PROGFATT INNER JOIN " + C_FTXCI00F + " FTI "
							+ " ON CF.PROGID = FTI.PROGID"
							+ " LEFT JOIN " + C_CXXCG00F + " CG ON "
							+ " FG.PROGID = CG.PROGID AND FG.PROGFATT = CG.PROGFATT AND FG.LINEA = CG.LINEA"
							+ " AND FG.PROGLINEA = CG.PROGLINEA WHERE  CF.NPROFF = 0 AND CF.ATTRIDOC NOT IN ('AN', 'DN', 'PM')"
							+ " AND CF.TIPODOCU NOT IN ('TD16', 'TD17', 'TD18', 'TD19', 'TD28')"
							+ "	AND CG.PROGID IS NULL";
				break;
		case "FTXCJ00F":
			insertFile = "" +
							"INSERT INTO " + C_CXXCJ00F + " ("
							+ " PROGID, PROGFATT, LINEA, PROGLINEA, TIPODATO, RIFETESTO, RIFENUME, RIFEDATA"
							+ ") "
							+ "SELECT"
							+ " FJ.PROGID, FJ.PROGFATT, FJ.LINEA, FJ.PROGLINEA, FJ.TIPODATO, FJ.RIFETESTO, FJ.RIFENUME, FJ.RIFEDATA"
							+ " FROM " + C_FTXCJ00F + " FJ INNER JOIN " + C_FTXCF00F + " CF "
							+ " ON FJ.PROGID = CF.PROGID AND FJ.PROGFATT = CF.PROGFATT INNER  JOIN " + C_FTXCI00F + " FTI"
							+ " ON CF.PROGID = FTI.PROGID LEFT JOIN " + C_CXXCJ00F + " CJ ON "
							+ " FJ.PROGID = CJ.PROGID AND FJ.PROGFATT = CJ.PROGFATT AND FJ.LINEA = CJ.LINEA"
							+ " AND FJ.PROGLINEA = CJ.PROGLINEA WHERE   CF.NPROFF = 0 AND CF.ATTRIDOC NOT IN ('AN', 'DN', 'PM')"
							+ " AND CF.TIPODOCU NOT IN ('TD16', 'TD17', 'TD18', 'TD19', 'TD28')"
							+ " AND CJ.PROGID IS NULL";
				break;
		case "FTXCK00F":
			insertFile = "" +
							"INSERT INTO " + C_CXXCK00F + " ("
							+ " PROGID, PROGFATT, PROGCOMME, CAUSALE"
							+ ") "
							+ "SELECT"
							+ " FK.PROGID, FK.PROGFATT, FK.PROGCOMME, FK.CAUSALE"
							+ " FROM " + C_FTXCK00F + " FK INNER JOIN  " + C_FTXCF00F + " CF"
							+ " ON FK.PROGID = CF.PROGID AND FK.PROGFATT = CF.PROGFATT "
							+ " INNER JOIN " + C_FTXCI00F + " FTI ON CF.PROGID = FTI.PROGID"
							+ " LEFT JOIN " + C_CXXCK00F + " CK ON FK.PROGID = CK.PROGID"
							+ " AND FK.PROGFATT = CK.PROGFATT AND FK.PROGCOMME = CK.PROGCOMME"
							+ " WHERE CF.NPROFF = 0 AND CF.ATTRIDOC NOT IN ('AN', 'DN', 'PM')"
							+ " AND CF.TIPODOCU NOT IN ('TD16', 'TD17', 'TD18', 'TD19', 'TD28') AND CK.PROGID IS NULL";
				break;
		case "FTXCM00F":
			insertFile = "" +
				"INSERT INTO " + C_CXXCM00F + " ("
				+ " PROGID, PROGFATT, PROGRIGA, BENEFICI, MODAPAG, DATATERPAG,"
				+ " GIORNIPAG, DATASCPAG, IMPOPAG, UFFICIOPOS, COGNOQUI, NOMEQUI,"
				+ " CODFIQUI, TITOLQUI, ISTFINAN, IBAN, ABI, CAB, BIC, SCONTANT,"
				+ " DATAANT, PENARITA, DATAPENA, CONDPAG, CODIPAG"
				+ ") "
				+ "SELECT"
				+ " FM.PROGID, FM.PROGFATT, FM.PROGRIGA, FM.BENEFICI, FM.MODAPAG, FM.DATATERPAG,"
				+ " FM.GIORNIPAG, FM.DATASCPAG, FM.IMPOPAG, FM.UFFICIOPOS, FM.COGNOQUI, FM.NOMEQUI,"
				+ " FM.CODFIQUI, FM.TITOLQUI, FM.ISTFINAN, FM.IBAN, FM.ABI, FM.CAB, FM.BIC, FM.SCONTANT,"
				+ " FM.DATAANT, FM.PENARITA, FM.DATAPENA, FM.CONDPAG, FM.CODIPAG"
				+ " FROM " + C_FTXCM00F + " FM INNER JOIN  " + C_FTXCF00F + " CF"
				+ " ON FM.PROGID = CF.PROGID AND FM.PROGFATT = CF.PROGFATT"
				+ " INNER JOIN " + C_FTXCI00F + " FTI ON CF.PROGID = FTI.PROGID"
				+ " LEFT JOIN " + C_CXXCM00F  + " CM ON  FM.PROGID = CM.PROGID"
				+ " AND FM.PROGFATT = CM.PROGFATT AND FM.PROGRIGA = CM.PROGRIGA"
				+ " WHERE   CF.NPROFF = 0 AND CF.ATTRIDOC NOT IN ('AN', 'DN', 'PM') AND CF.TIPODOCU"
				+ " NOT IN ('TD16', 'TD17', 'TD18', 'TD19', 'TD28')	AND CM.PROGID IS NULL";
				break;
		// The key includes DATAORD and IDDOORD, unlike the similar FTXCG00F, FTXCT00F and FTXCZ00F
		// tables, which match on PROGID, PROGFATT, LINEA and PROGLINEA only.
		case "FTXCO00F":
			insertFile = "" +
							"INSERT INTO " + C_CXXCO00F + " ("
							+ " PROGID, PROGFATT, LINEA, IDDOORD, DATAORD, ITEMORD, COMMEORD, CUPORD, CIGORD, PROGLINEA"
							+ ") "
							+ "SELECT"
							+ " FO.PROGID, FO.PROGFATT, FO.LINEA, FO.IDDOORD, FO.DATAORD, FO.ITEMORD, FO.COMMEORD, FO.CUPORD, FO.CIGORD, FO.PROGLINEA"
							+ " FROM " + C_FTXCO00F + " FO"
							+ "  INNER JOIN  " + C_FTXCF00F + " CF "
							+ " ON FO.PROGID = CF.PROGID AND FO.PROGFATT = CF.PROGFATT INNER JOIN " + C_FTXCI00F + " FTI "
							+ " ON CF.PROGID = FTI.PROGID LEFT JOIN " + C_CXXCO00F + " CO ON "
							+ " FO.PROGID = CO.PROGID AND FO.PROGFATT = CO.PROGFATT "
							+ " AND FO.LINEA = CO.LINEA AND FO.PROGLINEA = CO.PROGLINEA AND FO.DATAORD = CO.DATAORD"
							+ " AND FO.IDDOORD = CO.IDDOORD"
							+ " WHERE CF.NPROFF = 0 AND CF.ATTRIDOC NOT IN ('AN', 'DN', 'PM')"
							+ " AND CF.TIPODOCU NOT IN ('TD16', 'TD17', 'TD18', 'TD19', 'TD28')"
							+ " AND CO.PROGID IS NULL";
				break;
			case "FTXCR00F":
				insertFile = "" +
								"INSERT INTO " + C_CXXCR00F + " ("
								+ " PROGID, PROGFATT, LINEA, PROGTIPAR, CODITIPO, CODIVALO"
								+ ") "
								+ "SELECT"
								+ " FR.PROGID, FR.PROGFATT, FR.LINEA, FR.PROGTIPAR, FR.CODITIPO, FR.CODIVALO"
								+ " FROM " + C_FTXCR00F + " FR "
								+ " INNER JOIN " + C_FTXCF00F + " CF "
								+ " ON FR.PROGID = CF.PROGID AND FR.PROGFATT = CF.PROGFATT INNER JOIN " + C_FTXCI00F + " FTI "
								+ " ON CF.PROGID = FTI.PROGID LEFT JOIN " + C_CXXCR00F + " CR "
								+ " ON  FR.PROGID = CR.PROGID AND FR.PROGFATT = CR.PROGFATT AND FR.LINEA = CR.LINEA"
								+ " AND FR.PROGTIPAR = CR.PROGTIPAR WHERE CF.NPROFF = 0 AND CF.ATTRIDOC NOT"
								+ " IN ('AN', 'DN', 'PM') AND CF.TIPODOCU NOT IN ('TD16', 'TD17', 'TD18', 'TD19', 'TD28') AND CR.PROGID IS NULL";
					break;
			case "FTXCT00F":
				insertFile = "" +
								"INSERT INTO " + C_CXXCT00F + " ("
								+ " PROGID, PROGFATT, LINEA, IDDOCONT, DATACONT, ITEMCONT, COMMECONT, CUPCONT, CIGCONT, PROGLINEA"
								+ ") "
								+ "SELECT"
								+ " FT.PROGID, FT.PROGFATT, FT.LINEA, FT.IDDOCONT, FT.DATACONT, FT.ITEMCONT, FT.COMMECONT, FT.CUPCONT, FT.CIGCONT, FT.PROGLINEA"
								+ " FROM " + C_FTXCT00F + " FT INNER JOIN " + C_FTXCF00F + " CF "
								+ " ON FT.PROGID = CF.PROGID AND FT.PROGFATT = CF.PROGFATT INNER  JOIN " + C_FTXCI00F + " FTI "
								+ " ON CF.PROGID = FTI.PROGID  LEFT JOIN " + C_CXXCT00F + " CT  "
								+ " ON FT.PROGID = CT.PROGID AND FT.PROGFATT = CT.PROGFATT AND FT.LINEA = CT.LINEA "
								+ "AND FT.PROGLINEA = CT.PROGLINEA WHERE  CF.NPROFF = 0 AND CF.ATTRIDOC NOT IN ('AN', 'DN', 'PM')"
								+ " AND CF.TIPODOCU NOT IN ('TD16', 'TD17', 'TD18', 'TD19', 'TD28') AND CT.PROGID IS NULL";
				break;
			case "FTXCZ00F":
				insertFile = "" +
								"INSERT INTO " + C_CXXCZ00F + " ("
								+ " PROGID, PROGFATT, LINEA, IDDOCONV, DATACONV, ITEMCONV, COMMECONV, CUPCONV, CIGCONV, PROGLINEA"
								+ ") "
								+ "SELECT"
								+ " FZ.PROGID, FZ.PROGFATT, FZ.LINEA, FZ.IDDOCONV, FZ.DATACONV, FZ.ITEMCONV, FZ.COMMECONV, FZ.CUPCONV, FZ.CIGCONV, FZ.PROGLINEA"
								+ " FROM " + C_FTXCZ00F + " FZ INNER JOIN  " + C_FTXCF00F + " CF  "
								+ " ON FZ.PROGID = CF.PROGID AND FZ.PROGFATT = CF.PROGFATT INNER  JOIN " + C_FTXCI00F + " FTI"
								+ " ON CF.PROGID = FTI.PROGID LEFT JOIN " + C_CXXCZ00F + " CZ ON "
								+ " FZ.PROGID = CZ.PROGID"
								+ " AND FZ.PROGFATT = CZ.PROGFATT AND FZ.LINEA = CZ.LINEA AND FZ.PROGLINEA = CZ.PROGLINEA"
								+ "	WHERE CF.NPROFF = 0 AND CF.ATTRIDOC NOT IN ('AN', 'DN', 'PM')"
								+ " AND CF.TIPODOCU NOT IN ('TD16', 'TD17', 'TD18', 'TD19', 'TD28')	AND CZ.PROGID IS NULL ";
				break;
			case "FTXCY00F":
				insertFile = "INSERT INTO " + C_CXXCY00F + " ("
						+  " PROGID, PROGFATT, PROGRIGA, TIPORITE, IMPORITE, ALIQRITE, CAUSAPAG)"

						+ " SELECT FY.PROGID, FY.PROGFATT, FY.PROGRIGA, FY.TIPORITE, FY.IMPORITE, FY.ALIQRITE, FY.CAUSAPAG"

						+ " FROM " + C_FTXCY00F + " FY INNER JOIN  " + C_FTXCF00F + " CF"
						+ " ON FY.PROGID = CF.PROGID AND FY.PROGFATT = CF.PROGFATT INNER  JOIN " + C_FTXCI00F + " FTI"
						+ " ON CF.PROGID = FTI.PROGID LEFT JOIN " + C_CXXCY00F + " CY ON FY.PROGID = CY.PROGID AND FY.PROGFATT = CY.PROGFATT AND FY.PROGRIGA = CY.PROGRIGA"
						+ " WHERE CF.NPROFF = 0 AND CF.ATTRIDOC NOT IN ('AN', 'DN', 'PM')"
						+ " AND CF.TIPODOCU NOT IN ('TD16', 'TD17', 'TD18', 'TD19', 'TD28') AND CY.PROGID IS NULL";
					break;
		}
		
		
		// Each step stops at its first failing query, logs that query, and returns false. Rows
		// already inserted by earlier iterations are not removed here.
		try {
			try (Statement statement = StatementFactory.newStatement()) {
				// The two names "CXXCL00F - FTXCV00F" and "CXXCL00F - FTXCS00F" match no switch
				// case, so insertFile is still empty for them; they skip the bulk INSERT and go
				// through the row-by-row paths below.
				if(!file.equals("CXXCL00F - FTXCV00F") && !file.equals("CXXCL00F - FTXCS00F"))
					statement.executeUpdate(insertFile);
			
				// Each welfare-fund row becomes a line with TIPOCESS '**' on CXXCL00F. Its LINEA
				// comes after the invoice's highest line, so this step should run after FTXCL00F
				// has been copied. If it ran first, a '**' line could take a LINEA that an
				// ordinary line still has to copy, and the LINEA anti-join would then skip that
				// ordinary line.
				if(file.equals("CXXCL00F - FTXCV00F")){
					// Righe di cassa previdenziale riportate come linee '**' su CXXCL00F
					cassaPreviQ = ""
							+ "SELECT FV.PROGID, FV.PROGFATT, FV.TIPOCASS, FV.IMPCOCAS, FV.ALIQIVA FROM " + C_FTXCV00F + " FV "
							+ "INNER JOIN " + C_FTXCF00F + " CF ON FV.PROGID = CF.PROGID AND FV.PROGFATT = CF.PROGFATT "
							+ "INNER JOIN " + C_FTXCI00F + " FTI ON CF.PROGID = FTI.PROGID "
							+ "LEFT JOIN " + C_CXXCL00F + " CL ON FV.PROGID = CL.PROGID AND FV.PROGFATT = CL.PROGFATT AND CL.TIPOCESS = '**'"
							+ " WHERE CF.NPROFF = 0 AND CF.ATTRIDOC NOT IN ('AN', 'DN', 'PM') "
							+ " AND CF.TIPODOCU NOT IN ('TD16', 'TD17', 'TD18', 'TD19', 'TD28') AND CL.PROGID IS NULL";
						
					try (PreparedStatement s2 = StatementFactory.newReadOnlyPreparedStatement(cassaPreviQ);
							ResultSet rs = s2.executeQuery()) {
							
						// One MAX(LINEA) lookup per row, so the lines get consecutive numbers. For
						// example, with ordinary lines up to 5 and two welfare-fund rows, the new
						// lines are 6 and then 7.
						while(rs.next()) {
							maxLinea = "SELECT MAX(LINEA) AS MAXLINEA FROM " + C_CXXCL00F 
									+ " WHERE PROGID = " + rs.getBigDecimal("PROGID")
									+ " AND PROGFATT = " + rs.getBigDecimal("PROGFATT");
							newLinea = new BigDecimal(1);
							
							try (PreparedStatement ps1 = StatementFactory.newReadOnlyPreparedStatement(maxLinea);
									ResultSet rsMaxLinea = ps1.executeQuery()) {
								// MAX over the invoice's lines sets the next number. The default
								// of 1 applies only when the query returns no row.
								if(rsMaxLinea.next())
									newLinea = rsMaxLinea.getBigDecimal("MAXLINEA").add(new BigDecimal(1));							
							} catch (SQLException e) {
								log.error("Errore in trasferimento dati dal file: " + file + " " + e + "causato da " + maxLinea);
								return false;
							}
							
							String desc = "";
							// An empty TIPOCASS gives an empty description; otherwise it becomes
							// code, " - ", then the CashTypeFPE description.
							if(!rs.getString("TIPOCASS").equals(""))
								desc = rs.getString("TIPOCASS") + " - " + CashTypeFPE.fromString(rs.getString("TIPOCASS")).getDescription();
								
							insertFile2 = "INSERT INTO " + C_CXXCL00F + " ("
								+  " PROGID, PROGFATT, LINEA, TIPOCESS, DESCARTI, PREZZOTOT, ALIQUOIVA "
								+  ") VALUES (?, ?, ?, '**', ?, ?, ?)"; 
								
							try (PreparedStatement s11 = statement.getConnection().prepareStatement(insertFile2)) {
								s11.setBigDecimal(1, rs.getBigDecimal("PROGID"));
								s11.setBigDecimal(2, rs.getBigDecimal("PROGFATT"));
								s11.setBigDecimal(3, newLinea);
								s11.setString(4, desc);
								s11.setBigDecimal(5, rs.getBigDecimal("IMPCOCAS"));
								s11.setBigDecimal(6, rs.getBigDecimal("ALIQIVA"));
								s11.executeUpdate();
							} catch (SQLException sqle) {
								log.error("Errore in trasferimento dati dal file: " + file + " " + sqle + "causato da " + insertFile2);
								return false;
							}
								
						}
					} catch (SQLException e) {
						log.error("Errore in trasferimento dati dal file: " + file + " " + e + " causata da " + cassaPreviQ);
						return false;
					}
				}
				
				if(file.equals("CXXCL00F - FTXCS00F")){
					insertFileCX = "";
					// Only rows with LINEA = 0 are read, so discounts tied to a specific line are
					// left to the FTXCS00F copy. The anti-join on '*S' is per invoice, so an
					// invoice that already has any '*S' line gets no more on later runs.
					String discountIncreaseSql = "SELECT * FROM " + C_FTXCS00F + " FTS INNER JOIN " 
							+ C_FTXCF00F + " FTF ON FTS.PROGID = FTF.PROGID AND FTS.PROGFATT = FTF.PROGFATT INNER JOIN " 
							+ C_FTXCI00F + " FTI ON FTF.PROGID = FTI.PROGID LEFT JOIN " 
							+ C_CXXCL00F + " CL ON FTS.PROGID = CL.PROGID AND FTS.PROGFATT = CL.PROGFATT AND CL.TIPOCESS = '*S'"
							+ " WHERE FTF.NPROFF = 0 AND FTF.ATTRIDOC NOT IN ('AN', 'DN', 'PM') " 
							+ " AND FTF.TIPODOCU NOT IN ('TD16', 'TD17', 'TD18', 'TD19', 'TD28')"
							+ " AND FTS.LINEA = 0 AND CL.PROGID IS NULL "
							+ " ORDER BY FTS.PROGID, FTS.PROGFATT, FTS.PROGRIGA";
					try (PreparedStatement stDiscountIncrease
							= StatementFactory.newReadOnlyPreparedStatement(discountIncreaseSql);
							ResultSet rs = stDiscountIncrease.executeQuery()) {
						String maxLineaSelect;
						BigDecimal impInsert;
						BigDecimal docTotal = BigDecimal.ZERO;
						BigDecimal amount;
						String desc = "";

						amount = BigDecimal.ZERO;// Importo totale sconto/maggiorazioni
						progid = BigDecimal.ZERO;
						progfatt = BigDecimal.ZERO;
						impInsert = BigDecimal.ZERO;
						
						// Rows whose type is not SC or MG still get a '*S' line, built from the
						// current desc and impInsert values.
						while (rs.next()) {
							// Il totale fattura va calcolato solo al cambio delle chiavi
							if(progid.compareTo(rs.getBigDecimal("PROGID"))!=0 || progfatt.compareTo(rs.getBigDecimal("PROGFATT"))!=0) {
								progid = rs.getBigDecimal("PROGID");
								progfatt = rs.getBigDecimal("PROGFATT");
		
								amount = BigDecimal.ZERO;// azzeriamo l'importo ad ogni cambio fattura
								docTotal = BigDecimal.ZERO;
		
								// docTotal is the sum of taxable amounts plus the sum of tax over
								// the invoice's FTXCQ00F rows. For example, 100 + 22 gives 122.
								// With no FTXCQ00F rows it stays 0.
								String selectAmount
										= "SELECT SUM(IMPOIMPO) AS IMPORTO, SUM(IMPOSTA) AS IMPOSTA FROM " + C_FTXCQ00F 
										+ " WHERE PROGID = " + progid + " AND PROGFATT = " + progfatt + " GROUP BY PROGID, PROGFATT";
							
								try (PreparedStatement ps
										= StatementFactory.newReadOnlyPreparedStatement(selectAmount)) {
									try (ResultSet rsTotal = ps.executeQuery()) {
										if (rsTotal.next()) {
											docTotal = rsTotal.getBigDecimal("IMPORTO").add(rsTotal.getBigDecimal("IMPOSTA"));
										}
									}
								} catch (Exception ex) {
									log.error("Errore in reperimento importo ed imposta per calcolo sconto/maggiorazione di fattura: " 
											+ ex + " causata da " + selectAmount);
									return false;
								}
							}

							maxLineaSelect = "SELECT MAX(LINEA) AS MAXLINEA FROM " + C_CXXCL00F 
									+ " WHERE PROGID = " + progid
									+ " AND PROGFATT = " + progfatt;
							
							newLinea = BigDecimal.ONE;
								
							try (PreparedStatement psMaxLinea					
									= StatementFactory.newReadOnlyPreparedStatement(maxLineaSelect)) {
								try (ResultSet rsMaxLinea = psMaxLinea.executeQuery()) {
									if (rsMaxLinea.next()) {
										newLinea = rsMaxLinea.getBigDecimal("MAXLINEA").add(BigDecimal.ONE);
									}
								}
							} catch (SQLException sqldme) {
								log.error("Errore in reperimento numero linea massima dal file CXXCL00F per sconto/maggiorazioni: "
									+ file + " "+ sqldme + "causato da " + maxLineaSelect);
								return false;
							}
							
							// A nonzero IMPOSCO is used as it stands. Only when IMPOSCO is zero is
							// the amount derived from PERCSCO, docTotal and the running amount of
							// earlier rows of the same invoice.
							switch (rs.getString("TIPOSCO")) {
								case "SC":
									desc = "Sconto di totale";
									impInsert = rs.getBigDecimal("IMPOSCO").compareTo(BigDecimal.ZERO)!=0?rs.getBigDecimal("IMPOSCO")
										:getAmountFromPercentage(
											rs.getBigDecimal("PROGID"),
											rs.getBigDecimal("PROGFATT"), 
											rs.getBigDecimal("PERCSCO"), 
											docTotal, 
											amount);
									break;
								case "MG":
									desc = "Maggiorazione di totale";
									impInsert = rs.getBigDecimal("IMPOSCO").compareTo(BigDecimal.ZERO)!=0?rs.getBigDecimal("IMPOSCO")
										: getAmountFromPercentage(
											rs.getBigDecimal("PROGID"),
											rs.getBigDecimal("PROGFATT"), 
											rs.getBigDecimal("PERCSCO"), 
											docTotal, 
											amount);
									break;
								default:
									break;
							}
	                        
							// The sign is taken from the rules below, not from the stored amount,
							// because abs() drops whatever sign IMPOSCO or the percentage result
							// had. A TIPODOCU that is not listed leaves the amount at 0.
							BigDecimal impInsertCorrectSign = BigDecimal.ZERO;

							switch (rs.getString("TIPODOCU")) {
								// For TD04 and TD08 the sign is inverted: an MG is written
								// negative and an SC positive. For example, an SC of 10 gives +10.
								case "TD04":
								case "TD08":
									if(rs.getString("TIPOSCO").equals("MG"))
										impInsertCorrectSign = impInsert.abs().negate();
									else
										impInsertCorrectSign = impInsert.abs();
									
									break;
								case "TD01":
								case "TD02":
								case "TD03":
								case "TD05":
								case "TD06":
								case "TD07":
								case "TD09":
								case "TD16":
								case "TD17":
								case "TD18":
								case "TD19":
								case "TD20":
								case "TD21":
								case "TD22":
								case "TD23":
								case "TD24":
								case "TD25":
								case "TD26":
								case "TD27":
								case "TD28":
								case "TD29":
									// For the other listed types the sign follows docTotal. With a
									// positive total, SC gives -10 and MG gives +10; with a
									// negative total both flip. With a zero total, neither branch
									// runs and the line is written with 0.
									if (docTotal.signum()==1){
										if(rs.getString("TIPOSCO").equals("MG"))
											impInsertCorrectSign = impInsert.abs();
										else
											impInsertCorrectSign = impInsert.abs().negate();
									}
									else if (docTotal.signum()==-1) {
										if(rs.getString("TIPOSCO").equals("MG"))
											impInsertCorrectSign = impInsert.abs().negate();
										else
											impInsertCorrectSign = impInsert.abs();
										
									}
									break;
							}
							
							// The running amount includes the sign just chosen and is passed to
							// the percentage calculation for the invoice's next row.
							amount = amount.add(impInsertCorrectSign);
	                        
							insertFileCX = "INSERT INTO " + C_CXXCL00F + " ("
								+ "PROGID, PROGFATT, LINEA, TIPOCESS, DESCARTI, PREZZOTOT)"
								+ " VALUES (" + progid
								+ ", " + progfatt
								+ ", " + newLinea
								+ ", " + "'*S'"
								+ ", '" + desc + "', "
								+ impInsertCorrectSign + ")"; 
	                        
							// Each '*S' line is written with its own statement. The next row's
							// MAX(LINEA) lookup then gives the following number, as in the
							// welfare-fund path.
							try (Statement stInsertSconto = StatementFactory.newStatement()) {
								stInsertSconto.executeUpdate(insertFileCX);
							} catch (SQLException sqliSc) {
								log.error("Errore in trasferimento dati degli sconti/maggiorazioni dal file: " + file + " " 
										+ sqliSc + "causato da " + insertFileCX);
								return false;
							}
	                    }
					} catch (SQLException sqls) {
						log.error("Errore in reperimento dati sconti/maggiorazioni dal file: " + file + " " + sqls + " causata da " + discountIncreaseSql);
						return false;
					}
					
				}
					
				return true;
					
			} catch (SQLException sqls) {
				log.error("Errore in trasferimento dati dal file: " + file + " " + sqls + " causata da " + insertFile);
				return false;
			}
		} catch (Throwable thrown) {
			throw rethrow$(thrown);
		}
	}

}
