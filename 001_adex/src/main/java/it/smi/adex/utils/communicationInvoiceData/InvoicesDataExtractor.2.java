package it.smi.adex.utils.communicationInvoiceData;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * All four steps share the static statement and SQL fields below, and each step overwrites both
 * before binding its parameters.
 */
public class InvoicesDataExtractor {
	private static PreparedStatement psUpdateAcquistoIntracomunitario = null;
	private static String updateAcquistoIntracomunitario = "";
	private final static Logger log = Logger.getLogger(InvoicesDataExtractor.class);

	// Builds and runs the SQL updates that reassign the document type (TD10, TDXX, TD11) of the
	// intra-community purchase records, then clears the temporary STATCC = 'X' marker.
	private static void retrievingDocumentType(String annoIVA, String meseIVA, String tipoInvio, BigDecimal progressivoInvio, boolean considerateModifiedData, boolean considerateSuspendedData) {
		// ---------- TD10 -------------------
		updateAcquistoIntracomunitario =
			"UPDATE " + SqlLibrary.getInstance().getFileLibraryName("CGDTC00F") + " t3 " +
			"SET t3.TPDCCC = 'TD10', t3.STATCC = 'X' " +
			"WHERE EXISTS( SELECT * FROM ( SELECT * FROM " + SqlLibrary.getInstance().getFileLibraryName("CGDTC00F") + " t4 " +
				"WHERE t4.ANNOCC = ? AND t4.MESECC = ? AND t4.TPIVCC = ? AND t4.PROGCC = ?";
		// With neither flag set, only rows with a blank MANUCC qualify. The modified flag also
		// admits 'S', and the suspended flag admits everything except 'S'. With both flags set, no
		// MANUCC filter is added. The appended text holds no placeholders, so parameters 1-4 keep
		// their positions.
		if(!considerateModifiedData && !considerateSuspendedData)
			updateAcquistoIntracomunitario += " AND t4.MANUCC = ''";
		if(considerateModifiedData && !considerateSuspendedData)
			updateAcquistoIntracomunitario += " AND (t4.MANUCC = '' OR t4.MANUCC = 'S')";
		if(!considerateModifiedData && considerateSuspendedData)
			updateAcquistoIntracomunitario += " AND t4.MANUCC <> 'S'";
		// Each record this step retypes is also marked STATCC = 'X' so the TDXX and TD11 steps can
		// tell it apart. It qualifies only if a t5 account has no CGCSE00F row with a blank
		// FL01CS. Because the WHERE tests columns of t7 and CLFOCP, rows whose LEFT JOINs found no
		// match never qualify.
		updateAcquistoIntracomunitario += " AND t4.EMRCCC = 'DTR' AND t4.STATCC <> 'I' AND (t4.TPDCCC = 'TD10' OR t4.TPDCCC = 'TD11')) AS t6 "+
			"LEFT JOIN "+ SqlLibrary.getInstance().getFileLibraryName("CGMOV00F") +" t0 "+
				"ON t6.TPGICC = t0.TPGICM AND t6.AAPRCC = t0.AAPRCM AND t6.NONPCC = t0.NONPCM AND t0.NRRGCM = 1 "+
			"LEFT JOIN "+ SqlLibrary.getInstance().getFileLibraryName("CGMOV00F") +" t1 "+
				"ON CASE WHEN t0.CONSCM <> '' THEN t0.CONSCM ELSE t0.CONTCM END = t1.CONTCM AND "+
				"t1.DTDOCM = t0.DTDOCM AND t1.NRDOCM = t0.NRDOCM AND "+
				"t1.CONTCM <> '' "+
			"LEFT JOIN "+ SqlLibrary.getInstance().getFileLibraryName("CGMOV00F") +" t5 "+
				"ON t5.TPMVCM = '' AND t5.DTOPCM = t1.DTOPCM AND t5.NONPCM = t1.NONPCM " +
			"LEFT JOIN " + SqlLibrary.getInstance().getFileLibraryName("CGPCO00F") + " ON t5.CONTCM = CONTCP " +
			"LEFT JOIN " + SqlLibrary.getInstance().getFileLibraryName("SMTAB00F") + " t7 ON t5.CAUSCM = t7.xcodtb " +
			"WHERE t7.XTIPTB= '01CA' AND SUBSTRING(t7.XDATTB, 29 ,2) IN ('F', 'A', 'I') " +
			"AND NOT EXISTS( SELECT CONTCS FROM "+ SqlLibrary.getInstance().getFileLibraryName("CGCSE00F") +" WHERE t5.CONTCM = CONTCS AND FL01CS = '') " +
			"AND t6.ANNOCC = t3.ANNOCC AND t6.MESECC = t3.MESECC AND t6.TPIVCC = t3.TPIVCC AND t6.PROGCC = t3.PROGCC AND t6.TPGICC = t3.TPGICC AND " +
				"t6.AAPRCC = t3.AAPRCC AND t6.NONPCC = t3.NONPCC AND t6.ANNUCC = t3.ANNUCC AND CLFOCP = '')";
		// A failure here is only logged and the later steps still run. Without 'X' markers, TDXX
		// then matches nothing and TD11 considers every record not marked 'I'.
		try{
			psUpdateAcquistoIntracomunitario = StatementFactory.newPreparedStatement(updateAcquistoIntracomunitario);
			psUpdateAcquistoIntracomunitario.setString(1, annoIVA);
			psUpdateAcquistoIntracomunitario.setString(2, meseIVA);
			psUpdateAcquistoIntracomunitario.setString(3, tipoInvio);
			psUpdateAcquistoIntracomunitario.setBigDecimal(4, progressivoInvio);
			psUpdateAcquistoIntracomunitario.executeUpdate();
		} catch(SQLException e) {
			log.error("Errore in aggiornamento record non conformi per beni: "+e);
		}
		// ---------- TDXX -------------------
		updateAcquistoIntracomunitario =
				"UPDATE " + SqlLibrary.getInstance().getFileLibraryName("CGDTC00F") + " t3 " +
				"SET t3.TPDCCC = 'TDXX' " +
				"WHERE EXISTS( SELECT * FROM ( SELECT * FROM " + SqlLibrary.getInstance().getFileLibraryName("CGDTC00F") + " t4 " +
					"WHERE t4.ANNOCC = ? AND t4.MESECC = ? AND t4.TPIVCC = ? AND t4.PROGCC = ?";
		if(!considerateModifiedData && !considerateSuspendedData)
			updateAcquistoIntracomunitario += " AND t4.MANUCC = ''";
		if(considerateModifiedData && !considerateSuspendedData)
			updateAcquistoIntracomunitario += " AND (t4.MANUCC = '' OR t4.MANUCC = 'S')";
		if(!considerateModifiedData && considerateSuspendedData)
			updateAcquistoIntracomunitario += " AND t4.MANUCC <> 'S'";
		// Only records marked 'X' by the TD10 step are candidates, so this step must run after it
		// and before the marker is cleared. Of those, it retypes the ones that also have a t5
		// account present in CGCSE00F with a blank FL01CS. These are records whose joined
		// movements fell on both sides of the TD10 test.
		updateAcquistoIntracomunitario += " AND t4.EMRCCC = 'DTR' AND t4.STATCC = 'X' AND (t4.TPDCCC = 'TD10' OR t4.TPDCCC = 'TD11')) AS t6 "+
			"LEFT JOIN "+ SqlLibrary.getInstance().getFileLibraryName("CGMOV00F") +" t0 "+
			"ON t6.TPGICC = t0.TPGICM AND t6.AAPRCC = t0.AAPRCM AND t6.NONPCC = t0.NONPCM AND t0.NRRGCM = 1 "+
			"LEFT JOIN "+ SqlLibrary.getInstance().getFileLibraryName("CGMOV00F") +" t1 "+
			"ON CASE WHEN t0.CONSCM <> '' THEN t0.CONSCM ELSE t0.CONTCM END = t1.CONTCM AND "+
			"t1.DTDOCM = t0.DTDOCM AND t1.NRDOCM = t0.NRDOCM AND "+
			"t1.CONTCM <> '' "+
			"LEFT JOIN "+ SqlLibrary.getInstance().getFileLibraryName("CGMOV00F") +" t5 "+
			"ON t5.TPGICM = '' AND t5.DTOPCM = t1.DTOPCM AND t5.NONPCM = t1.NONPCM " +
			"LEFT JOIN " + SqlLibrary.getInstance().getFileLibraryName("CGPCO00F") + " ON t5.CONTCM = CONTCP " +
			"LEFT JOIN " + SqlLibrary.getInstance().getFileLibraryName("SMTAB00F") + " t7 ON t5.CAUSCM = t7.xcodtb " +
			"WHERE t7.XTIPTB= '01CA' AND SUBSTRING(t7.XDATTB, 29 ,2) IN ('F', 'A', 'I') " +
			"AND " +
			" EXISTS( SELECT CONTCS FROM "+ SqlLibrary.getInstance().getFileLibraryName("CGCSE00F") +" WHERE t5.CONTCM = CONTCS AND FL01CS = '') " +
			"AND t6.ANNOCC = t3.ANNOCC AND t6.MESECC = t3.MESECC AND t6.TPIVCC = t3.TPIVCC AND t6.PROGCC = t3.PROGCC AND t6.TPGICC = t3.TPGICC AND " +
			"t6.AAPRCC = t3.AAPRCC AND t6.NONPCC = t3.NONPCC AND t6.ANNUCC = t3.ANNUCC AND CLFOCP = '')";
		try{
			psUpdateAcquistoIntracomunitario = StatementFactory.newPreparedStatement(updateAcquistoIntracomunitario);
			psUpdateAcquistoIntracomunitario.setString(1, annoIVA);
			psUpdateAcquistoIntracomunitario.setString(2, meseIVA);
			psUpdateAcquistoIntracomunitario.setString(3, tipoInvio);
			psUpdateAcquistoIntracomunitario.setBigDecimal(4, progressivoInvio);
			psUpdateAcquistoIntracomunitario.executeUpdate();
		} catch(SQLException e) {
			log.error("Errore in aggiornamento record non conformi per beni: "+e);
		}
		// ---------- TD11 -------------------
		updateAcquistoIntracomunitario =
				"UPDATE " + SqlLibrary.getInstance().getFileLibraryName("CGDTC00F") + " t3 " +
						"SET t3.TPDCCC = 'TD11' " +
						"WHERE EXISTS( SELECT * FROM ( SELECT * FROM " + SqlLibrary.getInstance().getFileLibraryName("CGDTC00F") + " t4 " +
						"WHERE t4.ANNOCC = ? AND t4.MESECC = ? AND t4.TPIVCC = ? AND t4.PROGCC = ?";
		if(!considerateModifiedData && !considerateSuspendedData)
			updateAcquistoIntracomunitario += " AND t4.MANUCC = ''";
		if(considerateModifiedData && !considerateSuspendedData)
			updateAcquistoIntracomunitario += " AND (t4.MANUCC = '' OR t4.MANUCC = 'S')";
		if(!considerateModifiedData && considerateSuspendedData)
			updateAcquistoIntracomunitario += " AND t4.MANUCC <> 'S'";
		// Records marked 'X' are skipped so the TD10 and TDXX results are not overwritten. Any
		// other record with a CGCSE00F account becomes TD11.
		updateAcquistoIntracomunitario += " AND t4.EMRCCC = 'DTR' AND t4.STATCC <> 'I' AND t4.STATCC <> 'X' AND (t4.TPDCCC = 'TD10' OR t4.TPDCCC = 'TD11')) AS t6 "+
				"LEFT JOIN "+ SqlLibrary.getInstance().getFileLibraryName("CGMOV00F") +" t0 "+
				"ON t6.TPGICC = t0.TPGICM AND t6.AAPRCC = t0.AAPRCM AND t6.NONPCC = t0.NONPCM AND t0.NRRGCM = 1 "+
				"LEFT JOIN "+ SqlLibrary.getInstance().getFileLibraryName("CGMOV00F") +" t1 "+
				"ON CASE WHEN t0.CONSCM <> '' THEN t0.CONSCM ELSE t0.CONTCM END = t1.CONTCM AND "+
				"t1.DTDOCM = t0.DTDOCM AND t1.NRDOCM = t0.NRDOCM AND "+
				"t1.CONTCM <> '' "+
				"LEFT JOIN "+ SqlLibrary.getInstance().getFileLibraryName("CGMOV00F") +" t5 "+
				"ON t5.TPGICM = '' AND t5.DTOPCM = t1.DTOPCM AND t5.NONPCM = t1.NONPCM " +
				"LEFT JOIN " + SqlLibrary.getInstance().getFileLibraryName("CGPCO00F") + " ON t5.CONTCM = CONTCP " +
				"LEFT JOIN " + SqlLibrary.getInstance().getFileLibraryName("SMTAB00F") + " t7 ON t5.CAUSCM = t7.xcodtb " +
				"WHERE t7.XTIPTB= '01CA' AND SUBSTRING(t7.XDATTB, 29 ,2) IN ('F', 'A', 'I') AND " +
				" EXISTS( SELECT CONTCS FROM "+ SqlLibrary.getInstance().getFileLibraryName("CGCSE00F") +" WHERE t5.CONTCM = CONTCS AND FL01CS = '') " +
				"AND t6.ANNOCC = t3.ANNOCC AND t6.MESECC = t3.MESECC AND t6.TPIVCC = t3.TPIVCC AND t6.PROGCC = t3.PROGCC AND t6.TPGICC = t3.TPGICC AND " +
				"t6.AAPRCC = t3.AAPRCC AND t6.NONPCC = t3.NONPCC AND t6.ANNUCC = t3.ANNUCC AND CLFOCP = '')";
		try{
			psUpdateAcquistoIntracomunitario = StatementFactory.newPreparedStatement(updateAcquistoIntracomunitario);
			psUpdateAcquistoIntracomunitario.setString(1, annoIVA);
			psUpdateAcquistoIntracomunitario.setString(2, meseIVA);
			psUpdateAcquistoIntracomunitario.setString(3, tipoInvio);
			psUpdateAcquistoIntracomunitario.setBigDecimal(4, progressivoInvio);
			psUpdateAcquistoIntracomunitario.executeUpdate();
		} catch(SQLException e) {
			log.error("Errore in aggiornamento record non conformi per beni: "+e);
		}
		// Clears the STATCC = 'X' marker set by the TD10 update
		String updateCGDTC00F =
			"UPDATE "+ SqlLibrary.getInstance().getFileLibraryName("CGDTC00F") +" " +
			"SET STATCC = '' WHERE STATCC='X' AND ANNOCC = ? AND MESECC = ? AND TPIVCC = ? " +
			"AND PROGCC = ? AND EMRCCC = 'DTR'";
		// This must run last because the TDXX and TD11 steps read the marker. If it fails, the
		// markers stay, and a later run's TD11 step skips any record still marked 'X'.
		try{
			psUpdateAcquistoIntracomunitario = StatementFactory.newPreparedStatement(updateCGDTC00F);
			psUpdateAcquistoIntracomunitario.setString(1, annoIVA);
			psUpdateAcquistoIntracomunitario.setString(2, meseIVA);
			psUpdateAcquistoIntracomunitario.setString(3, tipoInvio);
			psUpdateAcquistoIntracomunitario.setBigDecimal(4, progressivoInvio);
			psUpdateAcquistoIntracomunitario.executeUpdate();
		} catch(SQLException e) {
			log.error("Errore in aggiornamento record non conformi per beni: "+e);
		}

	}
}
