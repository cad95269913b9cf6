package it.smi.adex.views.immediatesendingvatdata;
import it.smi.adex.Messages;
import it.smi.adex.enums.TipoManutenzione;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.ui.ISaveablePart2;
import org.eclipse.ui.part.ViewPart;

/**
 * Editor view for a single CGETB00F row. The val...BB fields identify the row. persist() reads the
 * edited values from updatedValueMap and writes them back with one UPDATE.
 */
public class ImmediateSendingExtractedInvoicesDataFormView extends ViewPart implements ISaveablePart2 {

	// valori chiave CGETB00F (BB)
	protected BigDecimal valANNOBB = new BigDecimal(0);
	protected BigDecimal valMESEBB = new BigDecimal(0);
	protected String valTPIVBB = "";
	protected BigDecimal valPROGBB = new BigDecimal(0);
	protected String valTPGIBB = "";
	protected String valAAPRBB = "";
	protected BigDecimal valNONPBB = new BigDecimal(0);
	/**
	 * valMANUBB is not part of the WHERE key. persist() reads it only to work out the new MANUBB
	 * value, so it must hold the row's current flag before saving.
	 */
	protected String valMANUBB = "";

	
	/**
	 * Keys are CGETB00F column names such as "IMPRBB". persist() looks up every column it writes.
	 * A numeric column with no entry here is written as 0, not left unchanged.
	 */
	private Map<String, Object> updatedValueMap = new HashMap<>();
	private static final Logger log = Logger.getLogger(ImmediateSendingExtractedInvoicesDataFormView.class);

	/**
	 * Metodo che esegue la UPDATE su CGETB00F con i valori modificati.
	 */
	private void persist() {

		PreparedStatement st = null;

		/**
		 * Se il form non contiene modifiche, salta il salvataggio
		 */
		if (!isDirty()) {
			// When isDirty() reports no edits, no statement is prepared and no row is touched.
			return;
		}
		try {
			// Every column listed in SET is rewritten, not only the edited ones. Placeholders are
			// positional, so the setters below must keep this exact order and count. There are 210
			// SET values, with MANUBB as the 210th, then the 7 WHERE key values, 217 in all.
			// Adding or moving a column here shifts the index of every setter after it.
			String sql = "UPDATE " + SqlLibrary.getInstance().getFileLibraryName("CGETB00F") + " set "
							 + "NIEMBB = ?, CIEMBB = ?, TPEMBB = ?, IDEMBB = ?, DENCBB = ?," 
							 + " NIRLBB = ?, NICOBB = ?, CICOBB = ?, TPCOBB = ?, IDCOBB = ?," 
							 + " NRREBB = ?, NIFRBB = ?,"
							 + " SERIBB = ?, SERFBB = ?, DTFTBB = ?, TPFTBB = ?, TPRTBB = ?,"
							 + " IMPRBB = ?, IMSRBB = ?, RCRTBB = ?, DTOPBB = ?, TPO1BB = ?,"
							 + " TPO2BB = ?, TPO3BB = ?, DSUPBB = ?, NRAFBB = ?, IMPOBB = ?,"
							 + " IMFTBB = ?, IMSIBB = ?, EMTRBB = ?, DDESBB = ?, CUPOBB = ?,"
							 + " REEXBB = ?, FASIBB = ?, DIINBB = ?, MACRBB = ?, FATEBB = ?, SEIDBB = ?,"
							 + " DTRGBB = ?, IVDTBB = ?, DTSUBB = ?, ESDTBB = ?, PRDTBB = ?,"
							 + " TPESBB = ?, IMESBB = ?,"
							 + " TPES2BB = ?, IMES2BB = ?,"
							 + " TPES3BB = ?, IMES3BB = ?,"
							 + " TPES4BB = ?, IMES4BB = ?,"
							 + " TPES5BB = ?, IMES5BB = ?,"
							 + " TPES6BB = ?, IMES6BB = ?,"
							 + " TPES7BB = ?, IMES7BB = ?,"
							 + " CLSOBB = ?,"
							 + " AL01BB = ?, IM01BB = ?, IS01BB = ?, AR01BB = ?,"
							 + " IR01BB = ?, CO01BB = ?, IA01BB = ?, BE01BB = ?,"
							 + " AL02BB = ?, IM02BB = ?, IS02BB = ?, AR02BB = ?,"
							 + " IR02BB = ?, CO02BB = ?, IA02BB = ?, BE02BB = ?,"
							 + " AL03BB = ?, IM03BB = ?, IS03BB = ?, AR03BB = ?,"
							 + " IR03BB = ?, CO03BB = ?, IA03BB = ?, BE03BB = ?,"
							 + " AL04BB = ?, IM04BB = ?, IS04BB = ?, AR04BB = ?,"
							 + " IR04BB = ?, CO04BB = ?, IA04BB = ?, BE04BB = ?,"
							 + " AL05BB = ?, IM05BB = ?, IS05BB = ?, AR05BB = ?,"
							 + " IR05BB = ?, CO05BB = ?, IA05BB = ?, BE05BB = ?,"
							 + " AL06BB = ?, IM06BB = ?, IS06BB = ?, AR06BB = ?,"
							 + " IR06BB = ?, CO06BB = ?, IA06BB = ?, BE06BB = ?,"
							 + " INS1BB = ?, INS2BB = ?,"
							 + " TPE2BB = ?, IME2BB = ?,"
							 + " TPE22BB = ?, IME22BB = ?,"
							 + " TPE23BB = ?, IME23BB = ?,"
							 + " TPE24BB = ?, IME24BB = ?,"
							 + " TPE25BB = ?, IME25BB = ?,"
							 + " TPE26BB = ?, IME26BB = ?,"
							 + " TPE27BB = ?, IME27BB = ?,"
							 + " CLS2BB = ?,"
							 + " AS21BB = ?, IS21BB = ?, SS21BB = ?, AS22BB = ?, IS22BB = ?, SS22BB = ?,"
							 + " AS23BB = ?, IS23BB = ?, SS23BB = ?, AS24BB = ?, IS24BB = ?, SS24BB = ?,"
							 + " AS25BB = ?, IS25BB = ?, SS25BB = ?, AS26BB = ?, IS26BB = ?, SS26BB = ?,"
							 + " SNS1BB = ?, SNS2BB = ?,"
							 + " AJ01BB = ?, IJ01BB = ?, SJ01BB = ?, RJ01BB = ?, EJ01BB = ?, BJ01BB = ?,"
							 + " AJ02BB = ?, IJ02BB = ?, SJ02BB = ?, RJ02BB = ?, EJ02BB = ?, BJ02BB = ?,"
							 + " AJ03BB = ?, IJ03BB = ?, SJ03BB = ?, RJ03BB = ?, EJ03BB = ?, BJ03BB = ?," 
							 + " AJ04BB = ?, IJ04BB = ?, SJ04BB = ?, RJ04BB = ?, EJ04BB = ?, BJ04BB = ?,"
							 + " AJ05BB = ?, IJ05BB = ?, SJ05BB = ?, RJ05BB = ?, EJ05BB = ?, BJ05BB = ?," 
							 + " AJ06BB = ?, IJ06BB = ?, SJ06BB = ?, RJ06BB = ?, EJ06BB = ?, BJ06BB = ?,"
							 + " SI01BB = ?, CA01BB = ?, SI02BB = ?, CA02BB = ?, SI03BB = ?, CA03BB = ?,"
							 + " SI04BB = ?, CA04BB = ?, SI05BB = ?, CA05BB = ?, SI06BB = ?, CA06BB = ?,"
							 + " SI07BB = ?, CA07BB = ?, SI08BB = ?, CA08BB = ?, SI09BB = ?, CA09BB = ?,"
							 + " SI10BB = ?, CA10BB = ?, SI11BB = ?, CA11BB = ?, SI12BB = ?, CA12BB = ?,"
							 + " SI13BB = ?, CA13BB = ?, SI14BB = ?, CA14BB = ?, SI15BB = ?, CA15BB = ?,"
							 + " MANUBB = ?"
							 + " WHERE ANNOBB = ? and MESEBB = ? and TPIVBB = ? and PROGBB = ? "
							 + " and TPGIBB = ? and AAPRBB = ? and NONPBB = ? ";
			st = StatementFactory.newPreparedStatement(sql);
			
			/** Recupero le date presenti nella map dei campi aggiornati */
			int dataFattura = toYyyymmdd(updatedValueMap.get("DTFTBB"));
			// The three dates go in as ints with setInt: DTFTBB at position 15, DTOPBB at 21 and
			// DTRGBB at 39.
			int dataOperazione = toYyyymmdd(updatedValueMap.get("DTOPBB"));
			int dataRegistrazione = toYyyymmdd(updatedValueMap.get("DTRGBB"));
			// MANUBB is not taken from the map. NonManutenzionato and Manutenzionato both become
			// Manutenzionato. Sospeso and ManutenzionatoSospeso both become ManutenzionatoSospeso,
			// so the Sospeso state is kept through an edit. Any other flag leaves newManu as the
			// empty string, and that is what gets written.
			String newManu = "";
			// These four checks are separate ifs, not else-if. They stay consistent only while the
			// four getFlag() values differ from one another.
			if (valMANUBB.equals(TipoManutenzione.NonManutenzionato.getFlag())) {
				newManu = TipoManutenzione.Manutenzionato.getFlag();
			} 
			if (valMANUBB.equals(TipoManutenzione.Manutenzionato.getFlag())) {
				newManu = TipoManutenzione.Manutenzionato.getFlag();
			}
			if(valMANUBB.equals(TipoManutenzione.Sospeso.getFlag())){
				newManu = TipoManutenzione.ManutenzionatoSospeso.getFlag();
			}
			if(valMANUBB.equals(TipoManutenzione.ManutenzionatoSospeso.getFlag())){
				newManu = TipoManutenzione.ManutenzionatoSospeso.getFlag();
			}
			/**
			 * Inizio modifiche sul db (CGETB00F)
			 */
			int i = 1;
			// Positions 1 to 14 are text columns. i advances once per setter, so it always equals
			// the placeholder being bound.
			st.setString(i++, String.valueOf(updatedValueMap.get("NIEMBB")));
			st.setString(i++, String.valueOf(updatedValueMap.get("CIEMBB")));
			st.setString(i++, String.valueOf(updatedValueMap.get("TPEMBB")));
			st.setString(i++, String.valueOf(updatedValueMap.get("IDEMBB")));
			st.setString(i++, String.valueOf(updatedValueMap.get("DENCBB")));
			st.setString(i++, String.valueOf(updatedValueMap.get("NIRLBB")));
			st.setString(i++, String.valueOf(updatedValueMap.get("NICOBB")));
			st.setString(i++, String.valueOf(updatedValueMap.get("CICOBB")));
			st.setString(i++, String.valueOf(updatedValueMap.get("TPCOBB")));
			st.setString(i++, String.valueOf(updatedValueMap.get("IDCOBB")));
			st.setString(i++, String.valueOf(updatedValueMap.get("NRREBB")));
			st.setString(i++, String.valueOf(updatedValueMap.get("NIFRBB")));
			st.setString(i++, String.valueOf(updatedValueMap.get("SERIBB")));
			st.setString(i++, String.valueOf(updatedValueMap.get("SERFBB")));
			// Position 15. The value comes from the converted date above, not straight from the
			// map.
			st.setInt(i++, dataFattura);
			st.setString(i++, String.valueOf(updatedValueMap.get("TPFTBB")));
			st.setString(i++, String.valueOf(updatedValueMap.get("TPRTBB")));
			// This rule applies to every amount below. A missing or null entry binds
			// BigDecimal.ZERO. Otherwise the value is turned into text and parsed, so the String
			// "12.50" and the BigDecimal 12.50 bind the same. Text that is not a number throws
			// NumberFormatException. That is not an SQLException, so it leaves persist() without
			// the message box.
			if(updatedValueMap.get("IMPRBB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("IMPRBB"))));
			}
			if(updatedValueMap.get("IMSRBB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("IMSRBB"))));
			}
			if(updatedValueMap.get("RCRTBB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("RCRTBB"))));
			}
			st.setInt(i++, dataOperazione);
			st.setString(i++, String.valueOf(updatedValueMap.get("TPO1BB")));
			st.setString(i++, String.valueOf(updatedValueMap.get("TPO2BB")));
			st.setString(i++, String.valueOf(updatedValueMap.get("TPO3BB")));
			st.setString(i++, String.valueOf(updatedValueMap.get("DSUPBB")));
			st.setString(i++, String.valueOf(updatedValueMap.get("NRAFBB")));
			if(updatedValueMap.get("IMPOBB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("IMPOBB"))));
			}
			if(updatedValueMap.get("IMFTBB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("IMFTBB"))));
			}
			if(updatedValueMap.get("IMSIBB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("IMSIBB"))));
			}
			st.setString(i++, String.valueOf(updatedValueMap.get("EMTRBB")));
			st.setString(i++, String.valueOf(updatedValueMap.get("DDESBB")));
			st.setString(i++, String.valueOf(updatedValueMap.get("CUPOBB")));
			st.setString(i++, String.valueOf(updatedValueMap.get("REEXBB")));
			st.setString(i++, String.valueOf(updatedValueMap.get("FASIBB")));
			st.setString(i++, String.valueOf(updatedValueMap.get("DIINBB")));
			st.setString(i++, String.valueOf(updatedValueMap.get("MACRBB")));
			st.setString(i++, String.valueOf(updatedValueMap.get("FATEBB")));
			st.setString(i++, String.valueOf(updatedValueMap.get("SEIDBB")));
			// Position 39. IVDTBB and ESDTBB next to it are bound as numbers, while DTSUBB and
			// PRDTBB go in as text. Each setter type follows its own column, not its neighbours.
			st.setInt(i++, dataRegistrazione);
			if(updatedValueMap.get("IVDTBB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("IVDTBB"))));
			}
			st.setString(i++, String.valueOf(updatedValueMap.get("DTSUBB")));
			if(updatedValueMap.get("ESDTBB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("ESDTBB"))));
			}
			st.setString(i++, String.valueOf(updatedValueMap.get("PRDTBB")));
			// Seven TPES/IMES pairs follow, text then amount, at positions 44 to 57. The first
			// pair carries no digit: TPESBB, IMESBB.
			st.setString(i++, String.valueOf(updatedValueMap.get("TPESBB")));
			if(updatedValueMap.get("IMESBB") == null){  
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("IMESBB"))));
			}
			st.setString(i++, String.valueOf(updatedValueMap.get("TPES2BB")));
			if(updatedValueMap.get("IMES2BB") == null ){
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("IMES2BB"))));
			}
			st.setString(i++, String.valueOf(updatedValueMap.get("TPES3BB")));
			if(updatedValueMap.get("IMES3BB") == null){
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("IMES3BB"))));
			} 
			st.setString(i++, String.valueOf(updatedValueMap.get("TPES4BB")));
			if(updatedValueMap.get("IMES4BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("IMES4BB"))));
			}
			st.setString(i++, String.valueOf(updatedValueMap.get("TPES5BB")));
			if(updatedValueMap.get("IMES5BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("IMES5BB"))));
			}
			st.setString(i++, String.valueOf(updatedValueMap.get("TPES6BB")));
			if(updatedValueMap.get("IMES6BB") == null){
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("IMES6BB"))));
			}
			st.setString(i++, String.valueOf(updatedValueMap.get("TPES7BB")));
			if(updatedValueMap.get("IMES7BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("IMES7BB"))));
			}
			// Position 58. The 01-06 blocks start at 59.
			st.setString(i++, String.valueOf(updatedValueMap.get("CLSOBB")));
			
			// blocchi 01 - 06
			
			if(updatedValueMap.get("AL01BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("AL01BB"))));
			}
			
			if(updatedValueMap.get("IM01BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("IM01BB"))));
			}
			
			if(updatedValueMap.get("IS01BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("IS01BB"))));
			}
			
			if(updatedValueMap.get("AR01BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("AR01BB"))));
			}
				
			if(updatedValueMap.get("IR01BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("IR01BB"))));
			}
			
			if(updatedValueMap.get("CO01BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("CO01BB"))));
			}
			
			if(updatedValueMap.get("IA01BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("IA01BB"))));
			}
			// Each block is 8 parameters: seven amounts, then BExxBB as text. Block 01 covers 59
			// to 66, and block 06 ends at 106.
			st.setString(i++, String.valueOf(updatedValueMap.get("BE01BB")));
			
			if(updatedValueMap.get("AL02BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("AL02BB"))));
			}
			
			if(updatedValueMap.get("IM02BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("IM02BB"))));
			}
			
			if(updatedValueMap.get("IS02BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("IS02BB"))));
			}
			
			if(updatedValueMap.get("AR02BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("AR02BB"))));
			}
				
			if(updatedValueMap.get("IR02BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("IR02BB"))));
			}
			
			if(updatedValueMap.get("CO02BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("CO02BB"))));
			}
			
			if(updatedValueMap.get("IA02BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("IA02BB"))));
			}
			st.setString(i++, String.valueOf(updatedValueMap.get("BE02BB")));		
			
			if(updatedValueMap.get("AL03BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("AL03BB"))));
			}
			
			if(updatedValueMap.get("IM03BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("IM03BB"))));
			}
			
			if(updatedValueMap.get("IS03BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("IS03BB"))));
			}
			
			if(updatedValueMap.get("AR03BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("AR03BB"))));
			}
				
			if(updatedValueMap.get("IR03BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("IR03BB"))));
			}
			
			if(updatedValueMap.get("CO03BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("CO03BB"))));
			}
			
			if(updatedValueMap.get("IA03BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("IA03BB"))));
			}
			st.setString(i++, String.valueOf(updatedValueMap.get("BE03BB")));		
			
			if(updatedValueMap.get("AL04BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("AL04BB"))));
			}
			
			if(updatedValueMap.get("IM04BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("IM04BB"))));
			}
			
			if(updatedValueMap.get("IS04BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("IS04BB"))));
			}
			
			if(updatedValueMap.get("AR04BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("AR04BB"))));
			}
				
			if(updatedValueMap.get("IR04BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("IR04BB"))));
			}
			
			if(updatedValueMap.get("CO04BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("CO04BB"))));
			}
			
			if(updatedValueMap.get("IA04BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("IA04BB"))));
			}
			st.setString(i++, String.valueOf(updatedValueMap.get("BE04BB")));		
			
			if(updatedValueMap.get("AL05BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("AL05BB"))));
			}
			
			if(updatedValueMap.get("IM05BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("IM05BB"))));
			}
			
			if(updatedValueMap.get("IS05BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("IS05BB"))));
			}
			
			if(updatedValueMap.get("AR05BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("AR05BB"))));
			}
				
			if(updatedValueMap.get("IR05BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("IR05BB"))));
			}
			
			if(updatedValueMap.get("CO05BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("CO05BB"))));
			}
			
			if(updatedValueMap.get("IA05BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("IA05BB"))));
			}
			st.setString(i++, String.valueOf(updatedValueMap.get("BE05BB")));		
			
			if(updatedValueMap.get("AL06BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("AL06BB"))));
			}
			
			if(updatedValueMap.get("IM06BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("IM06BB"))));
			}
			
			if(updatedValueMap.get("IS06BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("IS06BB"))));
			}
			
			if(updatedValueMap.get("AR06BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("AR06BB"))));
			}
				
			if(updatedValueMap.get("IR06BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("IR06BB"))));
			}
			
			if(updatedValueMap.get("CO06BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("CO06BB"))));
			}
			
			if(updatedValueMap.get("IA06BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("IA06BB"))));
			}
			st.setString(i++, String.valueOf(updatedValueMap.get("BE06BB")));
			
			// INS1BB and INS2BB are numeric, at positions 107 and 108.
			if(updatedValueMap.get("INS1BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("INS1BB"))));
			}
			
			if(updatedValueMap.get("INS2BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("INS2BB"))));
			}
			
			// Seven TPE2/IME2 pairs, text then amount, at positions 109 to 122.
			st.setString(i++, String.valueOf(updatedValueMap.get("TPE2BB")));
			
			if(updatedValueMap.get("IME2BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("IME2BB"))));
			}
			
			st.setString(i++, String.valueOf(updatedValueMap.get("TPE22BB")));
			
			if(updatedValueMap.get("IME22BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("IME22BB"))));
			}
			
			st.setString(i++, String.valueOf(updatedValueMap.get("TPE23BB")));

			if(updatedValueMap.get("IME23BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("IME23BB"))));
			}
			st.setString(i++, String.valueOf(updatedValueMap.get("TPE24BB")));
			
			if(updatedValueMap.get("IME24BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("IME24BB"))));
			}
			st.setString(i++, String.valueOf(updatedValueMap.get("TPE25BB")));
			
			if(updatedValueMap.get("IME25BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("IME25BB"))));
			}
			st.setString(i++, String.valueOf(updatedValueMap.get("TPE26BB")));
			
			if(updatedValueMap.get("IME26BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("IME26BB"))));
			}
			
			st.setString(i++, String.valueOf(updatedValueMap.get("TPE27BB")));
			if(updatedValueMap.get("IME27BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("IME27BB"))));
			}
			
			// CLS2BB is position 123. The six AS/IS/SS triples after it are all numeric, at
			// positions 124 to 141.
			st.setString(i++, String.valueOf(updatedValueMap.get("CLS2BB")));
			
			if(updatedValueMap.get("AS21BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("AS21BB"))));
			}
			
			if(updatedValueMap.get("IS21BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("IS21BB"))));
			}
			
			if(updatedValueMap.get("SS21BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO); 
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("SS21BB"))));
			}
			
			if(updatedValueMap.get("AS22BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("AS22BB"))));
			}
			
			if(updatedValueMap.get("IS22BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("IS22BB"))));
			}
			
			if(updatedValueMap.get("SS22BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO); 
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("SS22BB"))));
			}
			
			if(updatedValueMap.get("AS23BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("AS23BB"))));
			}
			
			if(updatedValueMap.get("IS23BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("IS23BB"))));
			}
			
			if(updatedValueMap.get("SS23BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO); 
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("SS23BB"))));
			}
			
			if(updatedValueMap.get("AS24BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("AS24BB"))));
			}
			
			if(updatedValueMap.get("IS24BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("IS24BB"))));
			}
			
			if(updatedValueMap.get("SS24BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO); 
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("SS24BB"))));
			}
			
			if(updatedValueMap.get("AS25BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("AS25BB"))));
			}
			
			if(updatedValueMap.get("IS25BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("IS25BB"))));
			}
			
			if(updatedValueMap.get("SS25BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO); 
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("SS25BB"))));
			}
			
			if(updatedValueMap.get("AS26BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("AS26BB"))));
			}
			
			if(updatedValueMap.get("IS26BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("IS26BB"))));
			}
			
			if(updatedValueMap.get("SS26BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO); 
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("SS26BB"))));
			}
			
			// SNS1BB and SNS2BB are at positions 142 and 143.
			if(updatedValueMap.get("SNS1BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("SNS1BB"))));
			}
			if(updatedValueMap.get("SNS2BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("SNS2BB"))));
			}
			
			// Six AJ..BJ blocks of 6 parameters each: five amounts, then BJxxBB as text. They
			// cover positions 144 to 179.
			if(updatedValueMap.get("AJ01BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("AJ01BB"))));
			}
			
			if(updatedValueMap.get("IJ01BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("IJ01BB"))));
			}
			
			if(updatedValueMap.get("SJ01BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("SJ01BB"))));
			}
			if(updatedValueMap.get("RJ01BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("RJ01BB"))));
			}
			if(updatedValueMap.get("EJ01BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("EJ01BB"))));
			}
			st.setString(i++, String.valueOf(updatedValueMap.get("BJ01BB")));
												
			if(updatedValueMap.get("AJ02BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("AJ02BB"))));
			}
			
			if(updatedValueMap.get("IJ02BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("IJ02BB"))));
			}
			
			if(updatedValueMap.get("SJ02BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("SJ02BB"))));
			}
			if(updatedValueMap.get("RJ02BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("RJ02BB"))));
			}
			if(updatedValueMap.get("EJ02BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("EJ02BB"))));
			}
			st.setString(i++, String.valueOf(updatedValueMap.get("BJ02BB")));
			
			if(updatedValueMap.get("AJ03BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("AJ03BB"))));
			}
			if(updatedValueMap.get("IJ03BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("IJ03BB"))));
			}
			if(updatedValueMap.get("SJ03BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("SJ03BB"))));
			}
			if(updatedValueMap.get("RJ03BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("RJ03BB"))));
			}
			if(updatedValueMap.get("EJ03BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("EJ03BB"))));
			}
			st.setString(i++, String.valueOf(updatedValueMap.get("BJ03BB")));
			
			if(updatedValueMap.get("AJ04BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("AJ04BB"))));
			}
			if(updatedValueMap.get("IJ04BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("IJ04BB"))));
			}
			if(updatedValueMap.get("SJ04BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("SJ04BB"))));
			}
			if(updatedValueMap.get("RJ04BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("RJ04BB"))));
			}
			if(updatedValueMap.get("EJ04BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("EJ04BB"))));
			}
			st.setString(i++, String.valueOf(updatedValueMap.get("BJ04BB")));
			
			if(updatedValueMap.get("AJ05BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("AJ05BB"))));
			}
			if(updatedValueMap.get("IJ05BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("IJ05BB"))));
			}
			if(updatedValueMap.get("SJ05BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("SJ05BB"))));
			}
			if(updatedValueMap.get("RJ05BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("RJ05BB"))));
			}
			if(updatedValueMap.get("EJ05BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("EJ05BB"))));
			}
			st.setString(i++, String.valueOf(updatedValueMap.get("BJ05BB")));
			
			if(updatedValueMap.get("AJ06BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("AJ06BB"))));
			}
			if(updatedValueMap.get("IJ06BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("IJ06BB"))));
			}
			if(updatedValueMap.get("SJ06BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("SJ06BB"))));
			}
			if(updatedValueMap.get("RJ06BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("RJ06BB"))));
			}
			if(updatedValueMap.get("EJ06BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("EJ06BB"))));
			}
			st.setString(i++, String.valueOf(updatedValueMap.get("BJ06BB")));
			
			// Fifteen SI/CA pairs, amount then text, at positions 180 to 209.
			if(updatedValueMap.get("SI01BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("SI01BB"))));
			}
			st.setString(i++, String.valueOf(updatedValueMap.get("CA01BB")));
			
			if(updatedValueMap.get("SI02BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("SI02BB"))));
			}
			st.setString(i++, String.valueOf(updatedValueMap.get("CA02BB")));
			
			if(updatedValueMap.get("SI03BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("SI03BB"))));
			}
			st.setString(i++, String.valueOf(updatedValueMap.get("CA03BB")));
			
			if(updatedValueMap.get("SI04BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("SI04BB"))));
			}
			st.setString(i++, String.valueOf(updatedValueMap.get("CA04BB")));
			
			if(updatedValueMap.get("SI05BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("SI05BB"))));
			}
			st.setString(i++, String.valueOf(updatedValueMap.get("CA05BB")));
			
			if(updatedValueMap.get("SI06BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("SI06BB"))));
			}
			st.setString(i++, String.valueOf(updatedValueMap.get("CA06BB")));
			
			if(updatedValueMap.get("SI07BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("SI07BB"))));
			}
			st.setString(i++, String.valueOf(updatedValueMap.get("CA07BB")));
			
			if(updatedValueMap.get("SI08BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("SI08BB"))));
			}
			st.setString(i++, String.valueOf(updatedValueMap.get("CA08BB")));
			
			if(updatedValueMap.get("SI09BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("SI09BB"))));
			}
			st.setString(i++, String.valueOf(updatedValueMap.get("CA09BB")));
			
			if(updatedValueMap.get("SI10BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("SI10BB"))));
			}
			st.setString(i++, String.valueOf(updatedValueMap.get("CA10BB")));
			
			if(updatedValueMap.get("SI11BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("SI11BB"))));
			}
			st.setString(i++, String.valueOf(updatedValueMap.get("CA11BB")));
			
			if(updatedValueMap.get("SI12BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("SI12BB"))));
			}
			st.setString(i++, String.valueOf(updatedValueMap.get("CA12BB")));
			
			if(updatedValueMap.get("SI13BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("SI13BB"))));
			}
			st.setString(i++, String.valueOf(updatedValueMap.get("CA13BB")));
			
			if(updatedValueMap.get("SI14BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("SI14BB"))));
			}
			st.setString(i++, String.valueOf(updatedValueMap.get("CA14BB")));
			
			if(updatedValueMap.get("SI15BB") == null) {
				st.setBigDecimal(i++, BigDecimal.ZERO);
			} else {
				st.setBigDecimal(i++, new BigDecimal(String.valueOf(updatedValueMap.get("SI15BB"))));
			}
			st.setString(i++, String.valueOf(updatedValueMap.get("CA15BB")));
			
			
			// Position 210, the last SET value. It is always newManu, so any MANUBB entry in
			// updatedValueMap is ignored.
			st.setString(i++, newManu);

			// chiave del record (WHERE)
			st.setBigDecimal(i++, valANNOBB);
			st.setBigDecimal(i++, valMESEBB);
			st.setString(i++, valTPIVBB);
			st.setBigDecimal(i++, valPROGBB);
			st.setString(i++, valTPGIBB);
			st.setString(i++, valAAPRBB);
			st.setBigDecimal(i++, valNONPBB);
			// The key values at 211 to 217 come from the val...BB fields, never from the map. Key
			// columns are also absent from SET, so an edit cannot move the row to another key. If
			// no row matches, execute() changes nothing and no message is shown.
			st.execute();
		} catch (SQLException e) {
			// Display.getCurrent() is non-null only on the SWT UI thread, so persist() must run
			// there for this box to open.
			MessageBox mb = new MessageBox(Display.getCurrent().getActiveShell(), SWT.OK);
			mb.setText(getTitle());
			mb.setMessage(Messages.erroreduranteilsalvataggiodeidati);
			mb.open();
			// Only e.toString() is logged, not the stack trace. After the message persist()
			// returns normally, so callers cannot tell the save failed.
			log.error("Errore durante il salvataggio dei dati: " + e);
		}
	}
}
