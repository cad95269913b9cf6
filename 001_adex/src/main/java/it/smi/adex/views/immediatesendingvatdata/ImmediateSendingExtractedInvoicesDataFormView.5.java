package it.smi.adex.views.immediatesendingvatdata;

import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.ui.ISaveablePart2;
import org.eclipse.ui.part.ViewPart;

/**
 * Eclipse view for one extracted invoice row. The val* fields hold the row's key. The values read
 * for that key are kept in originalValueMap. The view also takes part in the workbench save
 * handling through ISaveablePart2.
 */
public class ImmediateSendingExtractedInvoicesDataFormView extends ViewPart implements ISaveablePart2 {

    /**
     * Key fields default to zero or an empty string, so a query built before they are set still
     * has a value in every condition.
     */
    protected BigDecimal valANNOBB = new BigDecimal(0);
    protected BigDecimal valMESEBB = new BigDecimal(0);
    protected String valTPIVBB = "";
    protected BigDecimal valPROGBB = new BigDecimal(0);
    protected String valTPGIBB  = "";
    protected String valAAPRBB = "";
    protected BigDecimal valNONPBB = new BigDecimal(0);
    /**
     * Stays null until dbToVideoExchange gets past its null check. After that it is replaced as a
     * whole on each successful call.
     */
    private Map<String,Object> originalValueMap = null;
    private static final Logger log = Logger.getLogger(ImmediateSendingExtractedInvoicesDataFormView.class);

    // Reads the extracted invoice row from CGETB00F and keeps an unmodifiable copy of its values.
    private boolean dbToVideoExchange()
    {
        // A fresh map is built on every call, so a later read never merges with values from an
        // earlier one.
        Map<String,Object> tempMap = new HashMap<String,Object>();

        // valTPIVBB is not part of this null check. It goes through String.valueOf in the query
        // instead, so it never throws here. When any checked key field is null, the method returns
        // false and leaves originalValueMap as it was, possibly still null.
        if (valTPGIBB != null && valAAPRBB != null && valNONPBB != null) {
            Statement st=null;
            ResultSet rs = null;
            try {
                // single quotes are doubled so the string values stay literals
                String sql="select * "+
                    " from "+ SqlLibrary.getInstance().getFileLibraryName("CGETB00F")+
                    " where ANNOBB = "+valANNOBB+" and MESEBB = "+valMESEBB+" "+
                    " and TPIVBB = '"+String.valueOf(valTPIVBB).replace("'", "''")+"' AND PROGBB = "+valPROGBB+
                    " AND TPGIBB = '"+valTPGIBB.replace("'", "''")+"'"+
                    " AND AAPRBB = '"+valAAPRBB.replace("'", "''")+"'"+
                    " AND NONPBB = "+valNONPBB;
                // A read-only statement is enough, because this method only selects.
                st=StatementFactory.newReadOnlyStatement();
                rs=st.executeQuery(sql);
                // 1^record                
				if (rs.next()){
					
					// String columns are trimmed, so padded values are stored without trailing
					// blanks. trim is called straight on the result, which makes each string
					// column required to be non-null. A NULL there raises NullPointerException,
					// which the SQLException handler does not catch. The finally block still
					// closes the resources in that case.
					tempMap.put("NIEMBB", rs.getString("NIEMBB").trim());
					tempMap.put("CIEMBB", rs.getString("CIEMBB").trim());
					tempMap.put("TPEMBB", rs.getString("TPEMBB").trim());
					tempMap.put("IDEMBB", rs.getString("IDEMBB").trim());
					tempMap.put("DENCBB", rs.getString("DENCBB").trim());
					tempMap.put("NIRLBB", rs.getString("NIRLBB").trim());
					tempMap.put("CICOBB", rs.getString("CICOBB").trim());
					tempMap.put("NICOBB", rs.getString("NICOBB").trim());
					tempMap.put("TPCOBB", rs.getString("TPCOBB").trim());
					tempMap.put("IDCOBB", rs.getString("IDCOBB").trim());
					tempMap.put("NRREBB", rs.getString("NRREBB").trim());
					tempMap.put("NIFRBB", rs.getString("NIFRBB").trim());
					tempMap.put("SERIBB", rs.getString("SERIBB").trim());
					tempMap.put("SERFBB", rs.getString("SERFBB").trim());
					// Numeric columns are stored as returned by getBigDecimal. Under JDBC a SQL
					// NULL comes back as null, so these map entries can hold null values.
					tempMap.put("DTFTBB", rs.getBigDecimal("DTFTBB"));
					tempMap.put("TPFTBB", rs.getString("TPFTBB").trim());
					tempMap.put("TPRTBB", rs.getString("TPRTBB").trim());
					tempMap.put("IMPRBB", rs.getBigDecimal("IMPRBB"));
					tempMap.put("IMSRBB", rs.getBigDecimal("IMSRBB"));
					tempMap.put("RCRTBB", rs.getBigDecimal("RCRTBB"));
					tempMap.put("DTOPBB", rs.getBigDecimal("DTOPBB"));
					tempMap.put("TPO1BB", rs.getString("TPO1BB").trim());
					tempMap.put("TPO2BB", rs.getString("TPO2BB").trim());
					tempMap.put("TPO3BB", rs.getString("TPO3BB").trim());
					tempMap.put("DSUPBB", rs.getString("DSUPBB").trim());
					tempMap.put("NRAFBB", rs.getString("NRAFBB").trim());
					tempMap.put("IMPOBB", rs.getBigDecimal("IMPOBB"));
					tempMap.put("IMFTBB", rs.getBigDecimal("IMFTBB")); 
					tempMap.put("IMSIBB", rs.getBigDecimal("IMSIBB"));
					tempMap.put("EMTRBB",  rs.getString("EMTRBB").trim());
					tempMap.put("DDESBB",  rs.getString("DDESBB").trim());
					tempMap.put("CUPOBB",  rs.getString("CUPOBB").trim());	
					tempMap.put("REEXBB",  rs.getString("REEXBB").trim());
					tempMap.put("FASIBB",  rs.getString("FASIBB").trim());
					tempMap.put("DIINBB",  rs.getString("DIINBB").trim());	
					tempMap.put("MACRBB",  rs.getString("MACRBB").trim());
					tempMap.put("FATEBB",  rs.getString("FATEBB").trim());
					tempMap.put("SEIDBB",  rs.getString("SEIDBB").trim());
					tempMap.put("TPESBB",  rs.getString("TPESBB").trim());
					tempMap.put("TPES2BB",  rs.getString("TPES2BB").trim());
					tempMap.put("TPES3BB",  rs.getString("TPES3BB").trim());
					tempMap.put("TPES4BB",  rs.getString("TPES4BB").trim());
					tempMap.put("TPES5BB",  rs.getString("TPES5BB").trim());
					tempMap.put("TPES6BB",  rs.getString("TPES6BB").trim());
					tempMap.put("TPES7BB",  rs.getString("TPES7BB").trim());
					tempMap.put("IMESBB",   rs.getBigDecimal("IMESBB"));
					tempMap.put("IMES2BB",  rs.getBigDecimal("IMES2BB"));
					tempMap.put("IMES3BB",  rs.getBigDecimal("IMES3BB"));
					tempMap.put("IMES4BB",  rs.getBigDecimal("IMES4BB"));
					tempMap.put("IMES5BB",  rs.getBigDecimal("IMES5BB"));
					tempMap.put("IMES6BB",  rs.getBigDecimal("IMES6BB"));
					tempMap.put("IMES7BB",  rs.getBigDecimal("IMES7BB"));
					tempMap.put("CLSOBB",   rs.getString("CLSOBB").trim());
					tempMap.put("AL01BB",   rs.getBigDecimal("AL01BB"));
					tempMap.put("IM01BB",   rs.getBigDecimal("IM01BB"));
					tempMap.put("IS01BB",   rs.getBigDecimal("IS01BB"));					
					tempMap.put("AR01BB",   rs.getBigDecimal("AR01BB"));					
					tempMap.put("IR01BB",   rs.getBigDecimal("IR01BB"));
					tempMap.put("CO01BB",   rs.getBigDecimal("CO01BB"));
					tempMap.put("IA01BB",   rs.getBigDecimal("IA01BB"));										
					tempMap.put("BE01BB",  rs.getString("BE01BB").trim());
					tempMap.put("AL02BB",   rs.getBigDecimal("AL02BB"));
					tempMap.put("IM02BB",   rs.getBigDecimal("IM02BB"));
					tempMap.put("IS02BB",   rs.getBigDecimal("IS02BB"));
					tempMap.put("AR02BB",   rs.getBigDecimal("AR02BB"));
					tempMap.put("IR02BB",   rs.getBigDecimal("IR02BB"));
					tempMap.put("CO02BB",   rs.getBigDecimal("CO02BB")); 
					tempMap.put("IA02BB",   rs.getBigDecimal("IA02BB")); 					
					tempMap.put("BE02BB",   rs.getString("BE02BB").trim());
					tempMap.put("AL03BB",   rs.getBigDecimal("AL03BB"));
					tempMap.put("IM03BB",   rs.getBigDecimal("IM03BB"));
					tempMap.put("IS03BB",   rs.getBigDecimal("IS03BB")); 
					tempMap.put("AR03BB",   rs.getBigDecimal("AR03BB")); 
					tempMap.put("IR03BB",   rs.getBigDecimal("IR03BB")); 
					tempMap.put("CO03BB",   rs.getBigDecimal("CO03BB")); 
					tempMap.put("IA03BB",   rs.getBigDecimal("IA03BB")); 					
					tempMap.put("BE03BB",  rs.getString("BE03BB").trim());
					tempMap.put("AL04BB",   rs.getBigDecimal("AL04BB"));
					tempMap.put("IM04BB",   rs.getBigDecimal("IM04BB"));
					tempMap.put("IS04BB",   rs.getBigDecimal("IS04BB")); 
					tempMap.put("AR04BB",   rs.getBigDecimal("AR04BB")); 
					tempMap.put("IR04BB",   rs.getBigDecimal("IR04BB")); 
					tempMap.put("CO04BB",   rs.getBigDecimal("CO04BB")); 
					tempMap.put("IA04BB",   rs.getBigDecimal("IA04BB")); 					
					tempMap.put("BE04BB",  rs.getString("BE04BB").trim());
					tempMap.put("AL05BB",   rs.getBigDecimal("AL05BB"));
					tempMap.put("IM05BB",   rs.getBigDecimal("IM05BB"));
					tempMap.put("IS05BB",   rs.getBigDecimal("IS05BB")); 
					tempMap.put("AR05BB",   rs.getBigDecimal("AR05BB")); 
					tempMap.put("IR05BB",   rs.getBigDecimal("IR05BB")); 
					tempMap.put("CO05BB",   rs.getBigDecimal("CO05BB")); 
					tempMap.put("IA05BB",   rs.getBigDecimal("IA05BB")); 					
					tempMap.put("BE05BB",  rs.getString("BE05BB").trim());
					tempMap.put("AL06BB",   rs.getBigDecimal("AL06BB"));
					tempMap.put("IM06BB",   rs.getBigDecimal("IM06BB"));
					tempMap.put("IS06BB",   rs.getBigDecimal("IS06BB")); 
					tempMap.put("AR06BB",   rs.getBigDecimal("AR06BB")); 
					tempMap.put("IR06BB",   rs.getBigDecimal("IR06BB")); 
					tempMap.put("CO06BB",   rs.getBigDecimal("CO06BB")); 
					tempMap.put("IA06BB",   rs.getBigDecimal("IA06BB")); 					
					tempMap.put("BE06BB",  rs.getString("BE06BB").trim());
					tempMap.put("INS1BB",   rs.getBigDecimal("INS1BB"));
					tempMap.put("INS2BB",   rs.getBigDecimal("INS2BB"));					
					tempMap.put("DTRGBB",   rs.getBigDecimal("DTRGBB")); 
					tempMap.put("IVDTBB",   rs.getBigDecimal("IVDTBB")); 
					tempMap.put("DTSUBB",  rs.getString("DTSUBB").trim()); 
					tempMap.put("ESDTBB",   rs.getBigDecimal("ESDTBB")); 
					tempMap.put("PRDTBB",  rs.getString("PRDTBB").trim()); 		
					
					// From here on, the map keys are the column names exactly as the query returns
					// them. Code reading originalValueMap must use the same names, TPE2BB through
					// CA15BB included.
					tempMap.put("TPE2BB",  rs.getString("TPE2BB").trim()); 
					tempMap.put("TPE22BB",  rs.getString("TPE22BB").trim()); 
					tempMap.put("TPE23BB",  rs.getString("TPE23BB").trim()); 
					tempMap.put("TPE24BB",  rs.getString("TPE24BB").trim()); 
					tempMap.put("TPE25BB",  rs.getString("TPE25BB").trim()); 
					tempMap.put("TPE26BB",  rs.getString("TPE26BB").trim()); 
					tempMap.put("TPE27BB",  rs.getString("TPE27BB").trim()); 
					tempMap.put("IME2BB",   rs.getBigDecimal("IME2BB")); 
					tempMap.put("IME22BB",   rs.getBigDecimal("IME22BB")); 
					tempMap.put("IME23BB",   rs.getBigDecimal("IME23BB")); 
					tempMap.put("IME24BB",   rs.getBigDecimal("IME24BB")); 
					tempMap.put("IME25BB",   rs.getBigDecimal("IME25BB")); 
					tempMap.put("IME26BB",   rs.getBigDecimal("IME26BB")); 
					tempMap.put("IME27BB",   rs.getBigDecimal("IME27BB"));	
					tempMap.put("CLS2BB",   rs.getString("CLS2BB").trim());
					tempMap.put("AS21BB",   rs.getBigDecimal("AS21BB"));
					tempMap.put("IS21BB",   rs.getBigDecimal("IS21BB"));
					tempMap.put("SS21BB",   rs.getBigDecimal("SS21BB"));					
					tempMap.put("AS22BB",   rs.getBigDecimal("AS22BB"));
					tempMap.put("IS22BB",   rs.getBigDecimal("IS22BB"));
					tempMap.put("SS22BB",   rs.getBigDecimal("SS22BB"));
					tempMap.put("AS23BB",   rs.getBigDecimal("AS23BB")); 
					tempMap.put("IS23BB",   rs.getBigDecimal("IS23BB")); 
					tempMap.put("SS23BB",   rs.getBigDecimal("SS23BB"));
					tempMap.put("AS24BB",   rs.getBigDecimal("AS24BB")); 
					tempMap.put("IS24BB",   rs.getBigDecimal("IS24BB")); 
					tempMap.put("SS24BB",   rs.getBigDecimal("SS24BB"));
					tempMap.put("AS25BB",   rs.getBigDecimal("AS25BB")); 
					tempMap.put("IS25BB",   rs.getBigDecimal("IS25BB")); 
					tempMap.put("SS25BB",   rs.getBigDecimal("SS25BB"));
					tempMap.put("AS26BB",   rs.getBigDecimal("AS26BB")); 
					tempMap.put("IS26BB",   rs.getBigDecimal("IS26BB")); 
					tempMap.put("SS26BB",   rs.getBigDecimal("SS26BB"));									
					tempMap.put("SNS1BB",   rs.getBigDecimal("SNS1BB")); 
					tempMap.put("SNS2BB",   rs.getBigDecimal("SNS2BB")); 
					tempMap.put("AJ01BB",   rs.getBigDecimal("AJ01BB"));
					tempMap.put("SJ01BB",   rs.getBigDecimal("SJ01BB"));
					tempMap.put("IJ01BB",   rs.getBigDecimal("IJ01BB"));
					tempMap.put("RJ01BB",   rs.getBigDecimal("RJ01BB"));
					tempMap.put("EJ01BB",   rs.getBigDecimal("EJ01BB"));										
					tempMap.put("BJ01BB",  rs.getString("BJ01BB").trim()); 
					tempMap.put("AJ02BB",   rs.getBigDecimal("AJ02BB"));
					tempMap.put("SJ02BB",   rs.getBigDecimal("SJ02BB"));
					tempMap.put("IJ02BB",   rs.getBigDecimal("IJ02BB"));
					tempMap.put("RJ02BB",   rs.getBigDecimal("RJ02BB"));
					tempMap.put("EJ02BB",   rs.getBigDecimal("EJ02BB")); 
					tempMap.put("BJ02BB",  rs.getString("BJ02BB").trim()); 
					tempMap.put("AJ03BB",   rs.getBigDecimal("AJ03BB"));
					tempMap.put("SJ03BB",   rs.getBigDecimal("SJ03BB"));
					tempMap.put("IJ03BB",   rs.getBigDecimal("IJ03BB")); 
					tempMap.put("RJ03BB",   rs.getBigDecimal("RJ03BB")); 
					tempMap.put("EJ03BB",   rs.getBigDecimal("EJ03BB"));  
					tempMap.put("BJ03BB",  rs.getString("BJ03BB").trim()); 
					tempMap.put("AJ04BB",   rs.getBigDecimal("AJ04BB"));
					tempMap.put("SJ04BB",   rs.getBigDecimal("SJ04BB"));
					tempMap.put("IJ04BB",   rs.getBigDecimal("IJ04BB")); 
					tempMap.put("RJ04BB",   rs.getBigDecimal("RJ04BB")); 
					tempMap.put("EJ04BB",   rs.getBigDecimal("EJ04BB"));  
					tempMap.put("BJ04BB",  rs.getString("BJ04BB").trim()); 
					tempMap.put("AJ05BB",   rs.getBigDecimal("AJ05BB"));
					tempMap.put("SJ05BB",   rs.getBigDecimal("SJ05BB"));
					tempMap.put("IJ05BB",   rs.getBigDecimal("IJ05BB")); 
					tempMap.put("RJ05BB",   rs.getBigDecimal("RJ05BB")); 
					tempMap.put("EJ05BB",   rs.getBigDecimal("EJ05BB"));   
					tempMap.put("BJ05BB",  rs.getString("BJ05BB").trim()); 
					tempMap.put("AJ06BB",   rs.getBigDecimal("AJ06BB"));
					tempMap.put("SJ06BB",   rs.getBigDecimal("SJ06BB"));
					tempMap.put("IJ06BB",   rs.getBigDecimal("IJ06BB")); 
					tempMap.put("RJ06BB",   rs.getBigDecimal("RJ06BB")); 
					tempMap.put("EJ06BB",   rs.getBigDecimal("EJ06BB"));  
					tempMap.put("BJ06BB",  rs.getString("BJ06BB").trim()); 										
					tempMap.put("SI01BB",   rs.getBigDecimal("SI01BB")); 
					tempMap.put("CA01BB",   rs.getString("CA01BB").trim()); 
					tempMap.put("SI02BB",   rs.getBigDecimal("SI02BB")); 
					tempMap.put("CA02BB",   rs.getString("CA02BB").trim());
					tempMap.put("SI03BB",   rs.getBigDecimal("SI03BB")); 
					tempMap.put("CA03BB",   rs.getString("CA03BB").trim());
					tempMap.put("SI04BB",   rs.getBigDecimal("SI04BB")); 
					tempMap.put("CA04BB",   rs.getString("CA04BB").trim());
					tempMap.put("SI05BB",   rs.getBigDecimal("SI05BB")); 
					tempMap.put("CA05BB",   rs.getString("CA05BB").trim());
					tempMap.put("SI06BB",   rs.getBigDecimal("SI06BB")); 
					tempMap.put("CA06BB",   rs.getString("CA06BB").trim());
					tempMap.put("SI07BB",   rs.getBigDecimal("SI07BB")); 
					tempMap.put("CA07BB",   rs.getString("CA07BB").trim());
					tempMap.put("SI08BB",   rs.getBigDecimal("SI08BB")); 
					tempMap.put("CA08BB",   rs.getString("CA08BB").trim());
					tempMap.put("SI09BB",   rs.getBigDecimal("SI09BB")); 
					tempMap.put("CA09BB",   rs.getString("CA09BB").trim());
					tempMap.put("SI10BB",   rs.getBigDecimal("SI10BB")); 
					tempMap.put("CA10BB",   rs.getString("CA10BB").trim());
					tempMap.put("SI11BB",   rs.getBigDecimal("SI11BB")); 
					tempMap.put("CA11BB",   rs.getString("CA11BB").trim());
					tempMap.put("SI12BB",   rs.getBigDecimal("SI12BB")); 
					tempMap.put("CA12BB",   rs.getString("CA12BB").trim());
					tempMap.put("SI13BB",   rs.getBigDecimal("SI13BB")); 
					tempMap.put("CA13BB",   rs.getString("CA13BB").trim());
					tempMap.put("SI14BB",   rs.getBigDecimal("SI14BB")); 
					tempMap.put("CA14BB",   rs.getString("CA14BB").trim());
					tempMap.put("SI15BB",   rs.getBigDecimal("SI15BB")); 
					tempMap.put("CA15BB",   rs.getString("CA15BB").trim());
       		        
	            }//1^ record
            } catch (SQLException e) {
                // The error is logged and not rethrown. Entries put before the failing column
                // remain in tempMap and still end up in originalValueMap.
                log.error("Errore nella mappatura campi da DB a video: "+e);
            }
            finally
            {
                // Closes both the result set and the statement on every path, including
                // exceptions. This happens before the snapshot is published.
                StatementFactory.close(rs, st);
            }
            // This runs on every path past the null check: row found, no row matched, or
            // SQLException caught part way through the reads. So the method returns true with a
            // map that may be full, empty or partly filled. Callers cannot tell these cases apart
            // from the return value.
            originalValueMap = Collections.unmodifiableMap(tempMap);
            // The stored map is unmodifiable, so later edits cannot change the values as they were
            // read from the database.
            return true;
        }
        else return false;
    }

}
