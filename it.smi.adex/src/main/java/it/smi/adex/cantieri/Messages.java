/*
 * Holds fixed Italian labels for invoice and worksite fields: customer, invoice number and date,
 * ISO code, VAT number, VAT register, posted flag, numbering, invoice type, company, status, job
 * order and worksite. The values are compile-time constants, so changing a label means changing
 * this source.
 */
package it.smi.adex.cantieri;

public class Messages {
	
	public final static String descrizioneclientegalileo = "Descrizione cliente galileo";
    public final static String cliente= "Cliente";
    public final static String numerofattura= "Numero fattura";
    public final static String datafattura="Data fattura";
    public final static String codiceiso="Codice ISO";
    public final static String partitaiva="Partita IVA";
    public final static String registroiva="Registro IVA";
    public final static String descrizioneregistroiva= "Descrizione registro IVA";
    public final static String fatturacontabilizzata= "Fattura contabilizzata";
    public final static String numeratore= "Numeratore";
    public final static String tipofattura= "Tipo fattura";
    public final static String azienda= "Azienda";
    public final static String stato="Stato"; 
    public final static String commessa= "Commessa";
    public final static String cantiere="Cantiere";
    public final static String descrizionecantiere= "Descrizione cantiere";
    
}
