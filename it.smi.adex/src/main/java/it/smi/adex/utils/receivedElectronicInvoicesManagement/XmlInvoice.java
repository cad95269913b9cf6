/*
 * Turns one parsed electronic invoice batch into flat Object[] rows whose slot order follows the
 * static column-name arrays, for a report that reads them through the getters. The constructor
 * fills a shared header array once from the batch header. For each body it builds one invoice row
 * and appends that body's repeating sections (lines, VAT summary, payments, related documents,
 * withholdings, fund contributions, transport documents, attachments) to parallel lists, so index
 * i of every list belongs to body i+1. It then copies the header onto the tail of the row. Each
 * field is converted inside its own try block: a failure is logged, increments the static error
 * counter and leaves the slot unset, so parsing goes on. After all bodies are read, setVisibile
 * marks, for every repeating section, which columns hold a value in at least one row.
 */
package it.smi.adex.utils.receivedElectronicInvoicesManagement;

import it.gov.agenziaentrate.ivaservizi.docs.xsd.fatture.v1.AllegatiType;
import it.gov.agenziaentrate.ivaservizi.docs.xsd.fatture.v1.AltriDatiGestionaliType;
import it.gov.agenziaentrate.ivaservizi.docs.xsd.fatture.v1.AnagraficaType;
import it.gov.agenziaentrate.ivaservizi.docs.xsd.fatture.v1.CedentePrestatoreType;
import it.gov.agenziaentrate.ivaservizi.docs.xsd.fatture.v1.CessionarioCommittenteType;
import it.gov.agenziaentrate.ivaservizi.docs.xsd.fatture.v1.CodiceArticoloType;
import it.gov.agenziaentrate.ivaservizi.docs.xsd.fatture.v1.ContattiTrasmittenteType;
import it.gov.agenziaentrate.ivaservizi.docs.xsd.fatture.v1.ContattiType;
import it.gov.agenziaentrate.ivaservizi.docs.xsd.fatture.v1.DatiAnagraficiCedenteType;
import it.gov.agenziaentrate.ivaservizi.docs.xsd.fatture.v1.DatiAnagraficiCessionarioType;
import it.gov.agenziaentrate.ivaservizi.docs.xsd.fatture.v1.DatiAnagraficiRappresentanteType;
import it.gov.agenziaentrate.ivaservizi.docs.xsd.fatture.v1.DatiAnagraficiTerzoIntermediarioType;
import it.gov.agenziaentrate.ivaservizi.docs.xsd.fatture.v1.DatiAnagraficiVettoreType;
import it.gov.agenziaentrate.ivaservizi.docs.xsd.fatture.v1.DatiBeniServiziType;
import it.gov.agenziaentrate.ivaservizi.docs.xsd.fatture.v1.DatiBolloType;
import it.gov.agenziaentrate.ivaservizi.docs.xsd.fatture.v1.DatiCassaPrevidenzialeType;
import it.gov.agenziaentrate.ivaservizi.docs.xsd.fatture.v1.DatiDDTType;
import it.gov.agenziaentrate.ivaservizi.docs.xsd.fatture.v1.DatiDocumentiCorrelatiType;
import it.gov.agenziaentrate.ivaservizi.docs.xsd.fatture.v1.DatiGeneraliDocumentoType;
import it.gov.agenziaentrate.ivaservizi.docs.xsd.fatture.v1.DatiGeneraliType;
import it.gov.agenziaentrate.ivaservizi.docs.xsd.fatture.v1.DatiPagamentoType;
import it.gov.agenziaentrate.ivaservizi.docs.xsd.fatture.v1.DatiRiepilogoType;
import it.gov.agenziaentrate.ivaservizi.docs.xsd.fatture.v1.DatiRitenutaType;
import it.gov.agenziaentrate.ivaservizi.docs.xsd.fatture.v1.DatiSALType;
import it.gov.agenziaentrate.ivaservizi.docs.xsd.fatture.v1.DatiTrasmissioneType;
import it.gov.agenziaentrate.ivaservizi.docs.xsd.fatture.v1.DatiTrasportoType;
import it.gov.agenziaentrate.ivaservizi.docs.xsd.fatture.v1.DatiVeicoliType;
import it.gov.agenziaentrate.ivaservizi.docs.xsd.fatture.v1.DettaglioLineeType;
import it.gov.agenziaentrate.ivaservizi.docs.xsd.fatture.v1.DettaglioPagamentoType;
import it.gov.agenziaentrate.ivaservizi.docs.xsd.fatture.v1.FatturaElettronicaBodyType;
import it.gov.agenziaentrate.ivaservizi.docs.xsd.fatture.v1.FatturaElettronicaHeaderType;
import it.gov.agenziaentrate.ivaservizi.docs.xsd.fatture.v1.FatturaElettronicaType;
import it.gov.agenziaentrate.ivaservizi.docs.xsd.fatture.v1.FatturaPrincipaleType;
import it.gov.agenziaentrate.ivaservizi.docs.xsd.fatture.v1.IdFiscaleType;
import it.gov.agenziaentrate.ivaservizi.docs.xsd.fatture.v1.IndirizzoType;
import it.gov.agenziaentrate.ivaservizi.docs.xsd.fatture.v1.IscrizioneREAType;
import it.gov.agenziaentrate.ivaservizi.docs.xsd.fatture.v1.RappresentanteFiscaleCessionarioType;
import it.gov.agenziaentrate.ivaservizi.docs.xsd.fatture.v1.ScontoMaggiorazioneType;
import it.gov.agenziaentrate.ivaservizi.docs.xsd.fatture.v1.SocioUnicoType;
import it.gov.agenziaentrate.ivaservizi.docs.xsd.fatture.v1.StatoLiquidazioneType;
import it.gov.agenziaentrate.ivaservizi.docs.xsd.fatture.v1.TipoScontoMaggiorazioneType;
import it.smi.adex.cantieri.utils.YardEnvironment;
import it.smi.adex.enums.ReceivedElectronicInvoicesDocumentType;
import it.smi.adex.enums.ReceivedElectronicInvoicesNature;
import it.smi.adex.utils.adexutils.SettingsUtils;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.log4j.Logger;

public class XmlInvoice {

    /**
     * Number of bodies handled so far. The constructor resets it to 0 and increments it before
     * each body, so PROGFATT is 1-based. It is also the size that allineaLista pads every parallel
     * list up to.
     */
    private int progressivoFattura = 0;
    private FatturaElettronicaType invoice;
    /**
     * Parses only the third ';'-separated field of the constructor's data string, which must be an
     * eight-digit yyyyMMdd value; df then renders it again as dd/MM/yyyy.
     */
    private static DateFormat formatter = new SimpleDateFormat("yyyyMMdd");
    /**
     * Output pattern for every date stored in the rows. Both formatters are static, so every
     * instance uses the same two objects.
     */
    private static DateFormat df = new SimpleDateFormat("dd/MM/yyyy");
    /**
     * Italian symbols give '.' for grouping and ',' for decimals, with 2 to 13 fraction digits:
     * 1234.5 becomes "1.234,50" and 0.123456 becomes "0,123456". Every amount, rate, weight and
     * quantity in the rows is a String built by this formatter rather than a number.
     */
    private static DecimalFormat N_FORMAT = new DecimalFormat("#,##0.00###########", DecimalFormatSymbols.getInstance(Locale.ITALIAN));
    /**
     * Count of conversions that threw. It is static and the constructor resets it to 0, so right
     * after construction it covers that batch only. A caller can test it to judge whether the rows
     * are complete.
     */
    public static int erroriCreazionePDF = 0;
    private final Logger log = Logger.getLogger(XmlInvoice.class);


    //dati header fattura elettronica - CAMPI_INTESTAZIONE
    private static String[] CAMPI_INTESTAZIONE = new String[]{"NFATTURE", "DOWNLOAD",  //i dati di questa riga non sono nel tracciato header ma vengono creati al parsing
            "CDDITTA", "SOGGEMIT", "IDPAETRA", "PROGRESS", "FORMTRAS", "CODIDEST", "TELETRAS", "EMAITRAS", "MAILPEC", //dati trasmissione
            "RIFECED", "IDPAECED", "CODFICED", "DENOMCED", "TITOLCED", "CEORICED", "ALBOPROF", "REGIFISC", "INDICED", "INDISTAB", "NUMEREA", "CAPISOCI", "TELECONT", "FAXCONT", "EMAICONT", //cedente
            "IDPAERAP", "CODFIRAP", "DENOMRAP", "TITOLRAP", "CEORIRAP", //rappresentante fiscale cedente
            "IDPAECES", "CODFICES", "DENOMCES", "TITOLCES", "CEORICES", "INDICES", "INDISTAO", //cessionario
            "IDFISRAF", "DENOMRAF", //rappresentante fiscale cessionario
            "IDPAETER", "CODFITER", "DENOMTER", "TITOLTER", "CEORITER",  //terzo intermediario o soggetto emittente
            "TESTATA", "DATARICE","CONDPAG"};  //"TESTATA" dati non nel tracciato header ma creati, "DATARICE" dati SdI, "CONDPAG" dati non nel tracciato header ma vengono creati al parsing
    /**
     * Header values shared by every body, indexed like CAMPI_INTESTAZIONE (48 slots). Slots 0..44
     * come from the header and DATARICE (46) from the data string, and these stay fixed for the
     * batch. TESTATA (45) and CONDPAG (47) are rewritten for each body just before the array is
     * copied into that body's row.
     */
    private Object[] datiCampiIntestazione = new Object[CAMPI_INTESTAZIONE.length];


    //dati body fattura elettronica - CAMPI_FATTURA - CAMPI_DETTAGLIO - CAMPI_GESTIONALI - CAMPI_RIEPILOGO - CAMPI_PAGAMENTO
    //dati body fattura elettronica dettaglio ddt - CAMPI_DDT - CAMPI_RITENUTA - CAMPI_CASSA - CAMPI_ACQUISTO
    //dati body fattura elettronica dettaglio contratto - CAMPI_CONTRATTO - CAMPI_CONVENZIONE - CAMPI_RICEZIONE - CAMPI_COLLEGATE - CAMPI_ALLEGATI
    private static String[] CAMPI_CORPO = new String[]{"PROGID", "PROGFATT", "STATOF", //dati non nel tracciato perchè creati
            "TIPODOCU", "DIVISA", "DATAFATT", "NUMEFATT", "NUMFATNUM", //dati generali documento
            "TIPORITE", "IMPORITE", "ALIQRITE", "CAUSAPAG", //dati ritenuta
            "BOLLOVI", "IMPBOLLO", //dati bollo
            "IMPOTOT", "ARROTON", "ART73", //dati generali documento
            "MEZZTRAS", "CAUSATRA", "NUMECOLLI", "DESCRTRA", "MISUTRAS", "PESOLORDO", "PESONETTO", "DATARITIRO", "DATATRAS", "TIPORESA", "DATACONS", //dati trasporto
            "IDPAEVET", "INDIRESA", "FATTPRINC", "DATAPRINC", "DATAVET",  //dati anagrafici vettore e fattura principale
            "TOTPERCO", "SCONTO",  //il totale percorso è nei dati veicoli
            "DATISAL", "CAUSALE"};  //dati generali documento
    /**
     * Column names of one listaFatture row: the 37 CAMPI_CORPO names at 0..36, followed by the 48
     * header names at 37..84. The static block builds it in the same order that the constructor
     * copies the data.
     */
    public static String[] CAMPI_FATTURA;
    /**
     * One row per body, in batch order. Body fields are written by index into slots 0..36, and the
     * header array is copied into the rest.
     */
    private List<Object[]> listaFatture = new ArrayList<>();


    //CAMPI_FATTURA contiene i campi del corpo e dell'intestazione fattura, CAMPI_DETTAGLIO i campi del dettaglio linee
    public static String[] CAMPI_DETTAGLIO = new String[]{"LINEA", "TIPOCESS", "DESCARTI", //dati di una linea fattura
            "QUANTITA", "UNITAMISUR", "DATAINIZ", "DATAFINE", "PREZZOUNI", "PREZZOTOT", "ALIQUOIVA", "RITENUTA", "RIFEAMMI", "ARTICOLO", "SCONTO"};
    /**
     * Per-body list of line rows: element i holds the rows of body i+1. The other
     * List<List<Object[]>> fields follow the same rule, with an empty list for a body that has no
     * entries of that kind.
     */
    private List<List<Object[]>> listalineefattura = new ArrayList<>();
    /**
     * Parallel to CAMPI_DETTAGLIO. After construction an entry is "true" when at least one line
     * row has a non-null value in that column, and it stays null otherwise. Each visibilita array
     * works the same way for its own section.
     */
    private String[] visibilitaLinee = new String[CAMPI_DETTAGLIO.length];

    /**
     * LINEA repeats the invoice line number, so each management-data row can be tied back to its
     * line once the lists are flattened.
     */
    public static String[] CAMPI_GESTIONALI = new String[]{"LINEA", //altri dati gestionali
            "TIPODATO", "RIFETESTO", "RIFENUME", "RIFEDATA"};  //dati di una linea del dettaglio linee
    /**
     * Three levels: body, then line within the body, then the management-data rows of that line.
     * getDettaglioLinee adds one body entry per call that has lines.
     */
    private List<List<List<Object[]>>> listadettagliolineefattura = new ArrayList<>();
    private String[] visibilitaGestionali = new String[CAMPI_GESTIONALI.length];

    public static String[] CAMPI_RIEPILOGO = new String[]{"IVATOT", "SPESEACC", "ARROSPES", "IMPOIMPO", "IMPOSTA", "RIFENORM"}; //riepilogo iva
    /**
     * One entry per body, each holding one six-slot row per VAT summary block.
     */
    private List<List<Object[]>> listariepilogoIVA = new ArrayList<List<Object[]>>();
    private String[] visibilitaRiepilogoIVA = new String[CAMPI_RIEPILOGO.length];

    public static String[] CAMPI_PAGAMENTO = new String[]{"BENEFICI", "MODAPAG", "DATATERPAG", "GIORNIPAG", "DATASCPAG", "IMPOPAG", //dettaglio pagamento
            "UFFICIOPOS", "COGNOQUI", "CODFIQUI", "TITOLQUI", "ISTIFINAN", "IBAN", "ABI", "CAB", "BIC", "SCONTANT", "DATAANT", "PENARITA", "DATAPENA", "CODIPAG"};  //dettaglio pagamento
    /**
     * Payment rows of all DatiPagamento blocks of a body are merged into the one entry for that
     * body, so the block a row came from is not kept.
     */
    private List<List<Object[]>> listadettagliopagamento = new ArrayList<List<Object[]>>();
    private String[] visibilitaPagamento = new String[CAMPI_PAGAMENTO.length];

    /**
     * Each transport document is collapsed into a single text column; see getDatiDDTList for the
     * format.
     */
    public static String[] CAMPI_DDT = new String[]{"NUMERODDT"};  //dati ddt trasporto
    private List<List<Object[]>> listaDatiDDT = new ArrayList<List<Object[]>>();
    private String[] visibilitaDDT = new String[CAMPI_DDT.length];

    /**
     * One row per DatiRitenuta entry, filled by getDatiRitenuta with a label, two formatted
     * numbers and the payment reason code.
     */
    public static String[] CAMPI_RITENUTA = new String[]{"TIPORITE", "IMPORITE", "ALIQRITE", "CAUSAPAG"};  //dati ritenuta
    private List<List<Object[]>> listaDatiRitenuta = new ArrayList<List<Object[]>>();
    private String[] visibilitaRitenuta = new String[CAMPI_RITENUTA.length];

    /**
     * ALIQIVA holds either the nature description or the formatted VAT rate, and the empty string
     * when neither is given; see getDatiCassaPrevidenziale.
     */
    public static String[] CAMPI_CASSA = new String[]{"TIPOCASS", "ALICASS", "IMPCOCAS", "IMPOCASS", "ALIQIVA", "RITECASS", "RIFECASS"};
    private List<List<Object[]>> listaDatiCassa = new ArrayList<List<Object[]>>();
    private String[] visibilitaCassa = new String[CAMPI_CASSA.length];

    /**
     * In the five related-document sections LINEA holds the referenced line numbers joined with ",
     * ". All five share this seven-column layout, which putDatiDocumento fills.
     */
    public static String[] CAMPI_ACQUISTO = new String[]{"LINEA", //ordini di acquisto
            "IDDOORD", "DATAORD", "ITEMORD", "COMMEORD", "CUPORD", "CIGORD"};  //dato per legare campi cup cig con il dettaglio linee fattura
    private List<List<Object[]>> listaOrdiniAcquisto = new ArrayList<List<Object[]>>();
    private String[] visibilitaOrdiniAcquisto = new String[CAMPI_ACQUISTO.length];

    public static String[] CAMPI_CONTRATTO = new String[]{"LINEA", //dati anagrafici contratto
            "IDDOCONT", "DATACONT", "ITEMCONT", "COMMECONT", "CUPCONT", "CIGCONT"};  //dato per legare campi cup cig con il dettaglio linee fattura
    private List<List<Object[]>> listaDatiContratto = new ArrayList<List<Object[]>>();
    private String[] visibilitaContratto = new String[CAMPI_CONTRATTO.length];

    public static String[] CAMPI_CONVENZIONE = new String[]{"LINEA", //dati anagrafici convenzione
            "IDDOCONV", "DATACONV", "ITEMCONV", "COMMECONV", "CUPCONV", "CIGCONV"};  //dato per legare campi cup cig con il dettaglio linee fattura
    private List<List<Object[]>> listaDatiConvenzione = new ArrayList<List<Object[]>>();
    private String[] visibilitaConvenzione = new String[CAMPI_CONVENZIONE.length];

    public static String[] CAMPI_RICEZIONE = new String[]{"LINEA", //dati anagrafici ricezione
            "IDDORICE", "DATARICE", "ITEMRICE", "COMMERICE", "CUPRICE", "CIGRICE"};  //dato per legare campi cup cig con il dettaglio linee fattura
    private List<List<Object[]>> listaDatiRicezione = new ArrayList<List<Object[]>>();
    private String[] visibilitaRicezione = new String[CAMPI_RICEZIONE.length];

    public static String[] CAMPI_COLLEGATE = new String[]{"LINEA", //dati anagrafici fatture collegate
            "IDDOCOLL", "DATACOLL", "ITEMCOLL", "COMMECOLL", "CUPCOLL", "CIGCOLL"};  //dato per legare campi cup cig con il dettaglio linee fattura
    private List<List<Object[]>> listaFattureCollegate = new ArrayList<List<Object[]>>();
    private String[] visibilitaCollegate = new String[CAMPI_COLLEGATE.length];

    /**
     * Only descriptive metadata of each attachment is read (name, compression, format,
     * description); getAllegati does not read the attachment content.
     */
    public static String[] CAMPI_ALLEGATI = new String[]{"NOMEALL", "COMPALL", "EXTALL", "DESCALL"};
    private List<List<Object[]>> listaAllegati = new ArrayList<List<Object[]>>();
    private String[] visibilitaAllegati = new String[CAMPI_ALLEGATI.length];


    /**
     * Returns the live list, not a copy, so changes made by the caller show up in this instance.
     * Slots of each row match CAMPI_FATTURA by position.
     */
    public List<Object[]> getListaFatture() {
        return listaFatture;
    }

    /**
     * Indexed by body, then by line; slots of each row follow CAMPI_DETTAGLIO.
     */
    public List<List<Object[]>> getListaDettaglio() {
        return listalineefattura;
    }

    /**
     * Indexed by body, line and entry; slots of each row follow CAMPI_GESTIONALI.
     */
    public List<List<List<Object[]>>> getListaLinee() {
        return listadettagliolineefattura;
    }

    /**
     * Indexed by body; slots follow CAMPI_RIEPILOGO.
     */
    public List<List<Object[]>> getListaRiepilogoIVA() {
        return listariepilogoIVA;
    }

    /**
     * Indexed by body; slots follow CAMPI_PAGAMENTO.
     */
    public List<List<Object[]>> getListaDettaglioPagamento() {
        return listadettagliopagamento;
    }

    /**
     * Indexed by body; each row has a single text slot.
     */
    public List<List<Object[]>> getListaDatiDDT() {
        return listaDatiDDT;
    }

    public List<List<Object[]>> getListaDatiCassa() {
        return listaDatiCassa;
    }

    public List<List<Object[]>> getListaDatiRitenuta() {
        return listaDatiRitenuta;
    }

    /**
     * Indexed by body; the contract, agreement, receipt and linked-invoice getters below return
     * lists with the same seven-slot layout.
     */
    public List<List<Object[]>> getListaOrdiniAcquisto() {
        return listaOrdiniAcquisto;
    }

    public List<List<Object[]>> getListaDatiContratto() {
        return listaDatiContratto;
    }

    public List<List<Object[]>> getListaDatiConvenzione() {
        return listaDatiConvenzione;
    }

    public List<List<Object[]>> getListaDatiRicezione() {
        return listaDatiRicezione;
    }

    public List<List<Object[]>> getListaFattureCollegate() {
        return listaFattureCollegate;
    }

    /**
     * Indexed by body; slots follow CAMPI_ALLEGATI.
     */
    public List<List<Object[]>> getListaAllegati() {
        return listaAllegati;
    }

    /**
     * Entries are "true" or null, never "false". The other visibility getters follow the same rule
     * for their sections.
     */
    public String[] getVisibilitaLinee() {
        return visibilitaLinee;
    }

    public String[] getVisibilitaGestionali() {
        return visibilitaGestionali;
    }

    public String[] getVisibilitaRiepilogoIVA() {
        return visibilitaRiepilogoIVA;
    }

    public String[] getVisibilitaPagamento() {
        return visibilitaPagamento;
    }

    public String[] getVisibilitaDDT() {
        return visibilitaDDT;
    }

    public String[] getVisibilitaCassa() {
        return visibilitaCassa;
    }

    public String[] getVisibilitaRitenuta() {
        return visibilitaRitenuta;
    }

    public String[] getVisibilitaOrdiniAcquisto() {
        return visibilitaOrdiniAcquisto;
    }

    public String[] getVisibilitaContratto() {
        return visibilitaContratto;
    }

    public String[] getVisibilitaConvenzione() {
        return visibilitaConvenzione;
    }

    public String[] getVisibilitaRicezione() {
        return visibilitaRicezione;
    }

    public String[] getVisibilitaCollegate() {
        return visibilitaCollegate;
    }

    public String[] getVisibilitaAllegati() {
        return visibilitaAllegati;
    }

    static {
        // Makes N_FORMAT's parse return BigDecimal. The class itself only calls format.
        N_FORMAT.setParseBigDecimal(true);
        // The concatenation order must match the constructor's arraycopy, which puts body fields
        // first and header fields after them. Reordering either one alone would shift every header
        // column.
        CAMPI_FATTURA = new String[CAMPI_CORPO.length + CAMPI_INTESTAZIONE.length];
        System.arraycopy(CAMPI_CORPO, 0, CAMPI_FATTURA, 0, CAMPI_CORPO.length);
        System.arraycopy(CAMPI_INTESTAZIONE, 0, CAMPI_FATTURA, CAMPI_CORPO.length, CAMPI_INTESTAZIONE.length);
    }

    /**
     * Expects data as "idSDI;account;yyyyMMdd", or the empty string. Any failure while splitting
     * or parsing it (fewer than three fields, a bad date, null data) is logged and counted, and
     * idSDI and the account keep whatever was set before the failure. Example: "X1;C9;" followed
     * by a yyyyMMdd value sets idSDI to "X1" and the account to "C9", and fills DATARICE.
     */
    public XmlInvoice(String progId, String data, FatturaElettronicaType invoice) throws Exception {
        // Reset first, so the counter read after construction covers this batch only.
        erroriCreazionePDF = 0;
        String conto = "";
        String idSDI = "";
        try {
            // The empty string is the only input that skips parsing. It leaves DATARICE as ""
            // rather than null.
            if (!data.equals("")) {
                idSDI = data.split(";")[0];
                conto = data.split(";")[1];
                // Slot 46 is DATARICE: the yyyyMMdd third field rendered with df.
                datiCampiIntestazione[46] = df.format(formatter.parse(data.split(";")[2]));
            } else {
                idSDI = "";
                conto = "";
                datiCampiIntestazione[46] = "";
            }
        } catch (Exception e) {
            log.error("Errore PDF Data ricezione, conto fornitore, o id SDI");
            erroriCreazionePDF++;
        }
        // The header must be read before the loop, because its array is copied into every body
        // row.
        getInvoiceHeader(invoice.getFatturaElettronicaHeader());
        //il numero di progressivi corrisponde al numero di fatture nel lotto
        try {
            // NFATTURE is the number of bodies in the batch.
            datiCampiIntestazione[0] = invoice.getFatturaElettronicaBody().size();//NFATTURE
            datiCampiIntestazione[1] = "";//DOWNLOAD
            // Restarts numbering, so PROGFATT runs from 1 to NFATTURE.
            progressivoFattura = 0;
        } catch (Exception e) {
            log.error("Errore PDF dati intestazione numero fatture nel lotto, download, progressivo" + e);
            erroriCreazionePDF++;

        }
        for (FatturaElettronicaBodyType invoiceBody : invoice.getFatturaElettronicaBody()) {
            // Sized for body plus header: body fields use 0..36, and the header lands at 37..84.
            Object[] datiCorpo = new Object[CAMPI_CORPO.length + CAMPI_INTESTAZIONE.length];
            try {
                datiCorpo[0] = progId;
                // Incremented before getInvoiceBody, so that, if the body fails, allineaLista pads
                // every list up to and including this body.
                progressivoFattura++;
                datiCorpo[1] = progressivoFattura;
                // Each row starts with STATOF set to "A".
                datiCorpo[2] = "A";
            } catch (Exception e) {
                log.error("Errore PDF dati intestazione progressivo fattura, anomalia " + e);
                erroriCreazionePDF++;
            }
            // Fills body slots and appends this body's entries to the parallel lists. It also sets
            // CONDPAG (47) in the shared header array.
            getInvoiceBody(invoiceBody, datiCorpo);
            // TESTATA is built after the body is parsed so it can use DATAFATT (slot 5) and
            // NUMEFATT (slot 6); an unset slot appears as the text "null". With account "C9" it
            // starts "Conto: C9 -  Data documento:". Without an account it starts with the space
            // before "Data documento".
            datiCampiIntestazione[45] = (!conto.isEmpty() ? "Conto: " + conto + " - " : "") + " Data documento: " + datiCorpo[5] + " - Numero documento: " + datiCorpo[6] + " - Id SDI: " + idSDI;
            // Copies references only. Later bodies replace slots 45 and 47 with new Strings
            // instead of changing them, so rows already added keep their own values.
            System.arraycopy(datiCampiIntestazione, 0, datiCorpo, CAMPI_CORPO.length, CAMPI_INTESTAZIONE.length);
            listaFatture.add(datiCorpo);

        }
        //se un campo è visibile in almeno un record, allora è visibile
        //lavora eliminando gli indici di cui già si sa che sono visibili
        setVisibile(listalineefattura.stream().flatMap(l -> l.stream()), visibilitaLinee);
        // Flattens body, line and entry levels, so all management rows of the batch are checked
        // together.
        setVisibile(listadettagliolineefattura.stream().flatMap(l -> l.stream().flatMap(k -> k.stream())), visibilitaGestionali);
        // Each section is checked over all bodies at once, so a column shows when any body uses
        // it. listaFatture itself gets no visibility array.
        setVisibile(listariepilogoIVA.stream().flatMap(l -> l.stream()), visibilitaRiepilogoIVA);
        setVisibile(listadettagliopagamento.stream().flatMap(l -> l.stream()), visibilitaPagamento);
        setVisibile(listaDatiDDT.stream().flatMap(l -> l.stream()), visibilitaDDT);
        setVisibile(listaDatiCassa.stream().flatMap(l -> l.stream()), visibilitaCassa);
        setVisibile(listaDatiRitenuta.stream().flatMap(l -> l.stream()), visibilitaRitenuta);
        setVisibile(listaOrdiniAcquisto.stream().flatMap(l -> l.stream()), visibilitaOrdiniAcquisto);
        setVisibile(listaDatiContratto.stream().flatMap(l -> l.stream()), visibilitaContratto);
        setVisibile(listaDatiConvenzione.stream().flatMap(l -> l.stream()), visibilitaConvenzione);
        setVisibile(listaDatiRicezione.stream().flatMap(l -> l.stream()), visibilitaRicezione);
        setVisibile(listaFattureCollegate.stream().flatMap(l -> l.stream()), visibilitaCollegate);
        setVisibile(listaAllegati.stream().flatMap(l -> l.stream()), visibilitaAllegati);

    }

    /**
     * Fills header slots 2..44. The sender party is read without a null check, while the
     * representative, buyer and third party are optional. One try block wraps everything, so an
     * exception that escapes an inner step skips all the steps after it.
     */
    private void getInvoiceHeader(FatturaElettronicaHeaderType headerInvoice) {
        try {
            // CDDITTA is filled only when the SettingsUtils check passes; otherwise the slot stays
            // null.
            if (SettingsUtils.isCantieriActive(false))
                datiCampiIntestazione[2] = YardEnvironment.getAzienda();
            getDatiTrasmissione(headerInvoice);
            getCedentePrestatore(headerInvoice.getCedentePrestatore());
            if (headerInvoice.getRappresentanteFiscale() != null)
                getRappresentanteFiscale(headerInvoice.getRappresentanteFiscale().getDatiAnagrafici());
            if (headerInvoice.getCessionarioCommittente() != null)
                getCessionarioCommittente(headerInvoice.getCessionarioCommittente());
            if (headerInvoice.getTerzoIntermediarioOSoggettoEmittente() != null)
                getTerzoIntermediarioOSoggettoEmittente(headerInvoice.getTerzoIntermediarioOSoggettoEmittente().getDatiAnagrafici());

            // SOGGEMIT gets a label for CC or TZ, and null when the element is absent.
            if (headerInvoice.getSoggettoEmittente() != null)
                switch (headerInvoice.getSoggettoEmittente()) {
                    case CC:
                        datiCampiIntestazione[3] = "Cessionario / Committente (CC)";
                        break;
                    case TZ:
                        datiCampiIntestazione[3] = "Terzo (TZ)";
                        break;
                }
            else
                datiCampiIntestazione[3] = null;


        } catch (Exception e) {
            log.error("Errore PDF dati intestazione codice ditta, soggetto emittente " + e);
            erroriCreazionePDF++;
        }
    }

    //dati trasmissione

    private void getDatiTrasmissione(FatturaElettronicaHeaderType headerInvoice) {
        // Read outside the try blocks. A null DatiTrasmissione makes the first block log an error,
        // and then the unguarded read of ProgressivoInvio throws out to getInvoiceHeader.
        DatiTrasmissioneType datiTrasmissione = headerInvoice.getDatiTrasmissione();
        try {
            IdFiscaleType idTrasmissione = datiTrasmissione.getIdTrasmittente();//datoid fiscale trasmissione
            // IDPAETRA gets country code and identifier joined into a single slot.
            putFiscaleType(idTrasmissione, 4, datiCampiIntestazione);//IDPAETRA + CODFITRA
        } catch (Exception e) {
            log.error("Errore PDF dati trasmissione identificativo fiscale " + e);
            erroriCreazionePDF++;
        }
        datiCampiIntestazione[5] = datiTrasmissione.getProgressivoInvio();//PROGRESS
        //formato trasmissione solo se esiste in tag FormatoTrasmissione
        try {
            // A null format throws inside the switch and is counted. Only FPA12 and FPR12 get a
            // label, with the raw code in brackets.
            switch (datiTrasmissione.getFormatoTrasmissione()) {
                case FPA_12:
                    datiCampiIntestazione[6] = "Verso PA (" + datiTrasmissione.getFormatoTrasmissione().value() + ")";//datoformato trasmissione
                    break;
                case FPR_12:
                    datiCampiIntestazione[6] = "Verso privati (" + datiTrasmissione.getFormatoTrasmissione().value() + ")";//datoformato trasmissione
                    break;
            }
        } catch (Exception e) {
            log.error("Errore PDF dati trasmissione formato trasmissione " + e);
            erroriCreazionePDF++;
        }

        datiCampiIntestazione[7] = datiTrasmissione.getCodiceDestinatario();//CODIDEST
        // Transmitter contacts are optional; without them TELETRAS and EMAITRAS stay null.
        ContattiTrasmittenteType contattiTrasmittente = datiTrasmissione.getContattiTrasmittente();//dati trasmittente telefono email
        try {
            if (contattiTrasmittente != null) {
                datiCampiIntestazione[8] = contattiTrasmittente.getTelefono(); //TELETRAS
                datiCampiIntestazione[9] = contattiTrasmittente.getEmail(); //EMAITRAS
            }
        } catch (Exception e) {
            log.error("Errore PDF dati trasmittente telefono email " + e);
            erroriCreazionePDF++;
        }
        datiCampiIntestazione[10] = datiTrasmissione.getPECDestinatario();//MAILPEC
    }

    /**
     * Writes one slot only: the country code directly followed by the identifier, so "IT" and
     * "123" give "IT123". A null IdFiscaleType leaves the slot unset. A null part throws
     * NullPointerException from concat, which every caller catches and counts.
     */
    private void putFiscaleType(IdFiscaleType fiscaleType, int n, Object[] rec) {
        if (fiscaleType != null)
            rec[n++] = fiscaleType.getIdPaese().concat(fiscaleType.getIdCodice());
    }

    //dati cedente prestatore

    private void getCedentePrestatore(CedentePrestatoreType cedentePrestatore) {
        // The four sub-parts are passed as they are. The address and contact helpers skip null
        // values, while the anagraphic helper needs a non-null DatiAnagrafici.
        getDatiAnagraficiCedentePrestatore(cedentePrestatore.getDatiAnagrafici());
        getSedeCedentePrestatore(cedentePrestatore.getSede());
        getStabileOrganizzazioneCedentePrestatore(cedentePrestatore.getStabileOrganizzazione());
        getDatiIscrizioneReaCedentePrestatore(cedentePrestatore.getIscrizioneREA());
        getContattiCedentePrestatore(cedentePrestatore.getContatti());
        try {
            datiCampiIntestazione[11] = cedentePrestatore.getRiferimentoAmministrazione();//RIFECED
        } catch (Exception e) {
            log.error("Errore PDF cedente prestatore riferimento amministrazione " + e);
            erroriCreazionePDF++;
        }
    }

    /**
     * Fills header slots 12..18. Each group has its own try block, so a bad VAT id does not stop
     * the name, register or tax-regime fields.
     */
    private void getDatiAnagraficiCedentePrestatore(DatiAnagraficiCedenteType datiAnagraficiCedentePrestatore) {
        try {
            IdFiscaleType idFiscaleIvaCedentePrestatore = datiAnagraficiCedentePrestatore.getIdFiscaleIVA();//datoid fiscale
            putFiscaleType(idFiscaleIvaCedentePrestatore, 12, datiCampiIntestazione);//IDPAECED + CODFICED
        } catch (Exception e) {
            log.error("Errore PDF dati anagrafici cedente prestatore identificativo fiscale " + e);
            erroriCreazionePDF++;
        }
        // CODFICED holds the plain fiscal code; the VAT id went into slot 12.
        datiCampiIntestazione[13] = datiAnagraficiCedentePrestatore.getCodiceFiscale();//codice fiscale
        try {
            AnagraficaType anagraficaCedentePrestatore = datiAnagraficiCedentePrestatore.getAnagrafica();
            // Fills DENOMCED, TITOLCED and CEORICED, slots 14 to 16.
            putDatiAnagrafici(anagraficaCedentePrestatore, 14, datiCampiIntestazione);//DENOMCED + TITOLCED + CEORICED
        } catch (Exception e) {
            log.error("Errore PDF dati anagrafici cedente prestatore anagrafica " + e);
            erroriCreazionePDF++;
        }
        try {
            String albo = "";
            String provinciaAlbo = datiAnagraficiCedentePrestatore.getProvinciaAlbo();
            String numeroIscrAlbo = datiAnagraficiCedentePrestatore.getNumeroIscrizioneAlbo();
            String dataAlbo = "";

            // Each present part ends with ", " so that the pieces can simply be concatenated
            // below.
            if (provinciaAlbo != null && !provinciaAlbo.equals(""))
                provinciaAlbo = " (" + provinciaAlbo + "), ";
            else
                provinciaAlbo = "";

            if (numeroIscrAlbo != null && !numeroIscrAlbo.equals(""))
                numeroIscrAlbo = numeroIscrAlbo + ", ";
            else numeroIscrAlbo = "";

            // The registration date is rendered with df.
            if (datiAnagraficiCedentePrestatore.getDataIscrizioneAlbo() != null)
                dataAlbo = convertXmlGregorianToString(df, datiAnagraficiCedentePrestatore.getDataIscrizioneAlbo()) + ", ";
            else dataAlbo = "";

            // Builds "Albo, (PR), number, date, ", with each part added only when present.
            albo = Optional.ofNullable(datiAnagraficiCedentePrestatore.getAlboProfessionale()).map(se -> se.concat(", ")).orElse("");
            albo = albo.concat(provinciaAlbo).concat(numeroIscrAlbo).concat(dataAlbo);

            // Trimming drops the final space, and substring drops the final comma: "X,  (MI), 123,
            // " becomes "X,  (MI), 123". With no part present the result is the empty string,
            // which the substring branch must avoid.
            String alboTrimmed = albo.trim();
            datiCampiIntestazione[17] = alboTrimmed.equals("") ? alboTrimmed : alboTrimmed.substring(0, alboTrimmed.length() - 1);
        } catch (Exception e) {
            log.error("Errore PDF dati anagrafici cedente prestatore albo " + e);
            erroriCreazionePDF++;
        }
        try {
            // Each RF code maps to its Italian label with the code in brackets. A code with no
            // case leaves REGIFISC unset, and an absent regime stores null.
            if (datiAnagraficiCedentePrestatore.getRegimeFiscale() != null)
                switch (datiAnagraficiCedentePrestatore.getRegimeFiscale()) {
                    case RF_01:
                        datiCampiIntestazione[18] = "Ordinario (RF01)";//REGIFISC
                        break;

                    case RF_02:
                        datiCampiIntestazione[18] = "Contribuenti minimi (RF02)";//REGIFISC
                        break;
                    case RF_04:
                        datiCampiIntestazione[18] = "Agricoltura e attività connesse e pesca (RF04)";//REGIFISC
                        break;

                    case RF_05:
                        datiCampiIntestazione[18] = "Vendita sali e tabacchi (RF05)";//REGIFISC
                        break;

                    case RF_06:
                        datiCampiIntestazione[18] = "Commercio dei fiammiferi (RF06)";//REGIFISC
                        break;

                    case RF_07:
                        datiCampiIntestazione[18] = "Editoria (RF07)";//REGIFISC
                        break;

                    case RF_08:
                        datiCampiIntestazione[18] = "Gestione di servizi di telefonia pubblica (RF08)";//REGIFISC
                        break;

                    case RF_09:
                        datiCampiIntestazione[18] = "Rivendita di documenti di trasporto pubblico e di sosta (RF09)";//REGIFISC
                        break;

                    case RF_10:
                        datiCampiIntestazione[18] = "Intrattenimenti, giochi e altre attività di cui alla tariffa allegata al D.P.R. n. 640/72 (RF10)";//REGIFISC
                        break;

                    case RF_11:
                        datiCampiIntestazione[18] = "Agenzie di viaggi e turismo (RF11)";//REGIFISC
                        break;

                    case RF_12:
                        datiCampiIntestazione[18] = "Agriturismo (RF12)";//REGIFISC
                        break;

                    case RF_13:
                        datiCampiIntestazione[18] = "Vendite a domicilio (RF13)";//REGIFISC
                        break;

                    case RF_14:
                        datiCampiIntestazione[18] = "Rivendita di beni usati, di oggetti d'arte, d'antiquariato o da collezione (RF14)";//REGIFISC
                        break;

                    case RF_15:
                        datiCampiIntestazione[18] = "Agenzia di vendite all'asta di oggetti d'arte, d'antiquariato o da collezione (RF15)";//REGIFISC
                        break;

                    case RF_16:
                        datiCampiIntestazione[18] = "IVA per cassa P.A. (RF16)";//REGIFISC
                        break;

                    case RF_17:
                        datiCampiIntestazione[18] = "IVA per cassa (RF17)";//REGIFISC
                        break;

                    case RF_18:
                        datiCampiIntestazione[18] = "Altro (RF18)";//REGIFISC
                        break;

                    case RF_19:
                        datiCampiIntestazione[18] = "Forfettario (RF19)";//REGIFISC
                        break;

                    case RF_20:
                        datiCampiIntestazione[18] = "Regime transfrontaliero di franchigia IVA (RF20)";//REGIFISC
                        break;
                }
            else
                datiCampiIntestazione[18] = null;
        } catch (Exception e) {
            log.error("Errore PDF dati anagrafici cedente prestatore regime fiscale " + e);
            erroriCreazionePDF++;
        }
    }

    /**
     * Writes three consecutive slots from n: name, title and EORI code. The name is Denominazione
     * when present, else "Nome Cognome" when both parts exist, else null. A null AnagraficaType
     * leaves all three slots unset.
     */
    private void putDatiAnagrafici(AnagraficaType datiAnagrafici, int n, Object[] rec) {
        if (datiAnagrafici != null) {
            String datiNome = null;
            if (datiAnagrafici.getDenominazione() != null)
                datiNome = datiAnagrafici.getDenominazione();
            else if (datiAnagrafici.getNome() != null & datiAnagrafici.getCognome() != null)
                datiNome = datiAnagrafici.getNome().concat(" ").concat(datiAnagrafici.getCognome());
            else
                datiNome = null;
            rec[n++] = datiNome;
            rec[n++] = datiAnagrafici.getTitolo();
            rec[n++] = datiAnagrafici.getCodEORI();
        }
    }


    /**
     * Clears the timezone (Integer.MIN_VALUE is the XML "undefined" marker), so
     * toGregorianCalendar reads the date in the default zone, the same zone df formats in. A date
     * with an offset then keeps its calendar day. This changes the calendar object passed in.
     */
    private String convertXmlGregorianToString(DateFormat df, XMLGregorianCalendar xc) {
        xc.setTimezone(java.lang.Integer.MIN_VALUE);
        return df.format(xc.toGregorianCalendar().getTime());
    }

    private void getSedeCedentePrestatore(IndirizzoType sedeCedentePrestatore) {
        try {
            // Slot 19 is INDICED.
            putIndirizzo(sedeCedentePrestatore, datiCampiIntestazione, 19);
        } catch (Exception e) {
            log.error("Errore PDF sede cedente prestatore indirizzo " + e);
            erroriCreazionePDF++;
        }
    }

    /**
     * Each present part is followed by ", ", and Nazione is appended last with no separator.
     * Street "A", number "1", CAP "B", town "C", no province and nation "IT" give "A, 1, B, C,
     * IT". A null address leaves the slot unset. A null Nazione makes concat throw, which every
     * caller catches and counts.
     */
    private void putIndirizzo(IndirizzoType indirizzo, Object[] rec, int n) {
        if (indirizzo != null) {
            String ind = "";

            ind = (Optional.ofNullable(indirizzo.getIndirizzo()).map(se -> se.concat(", ")).orElse("") +
                    Optional.ofNullable(indirizzo.getNumeroCivico()).map(se -> se.concat(", ")).orElse("") +
                    Optional.ofNullable(indirizzo.getCAP()).map(se -> se.concat(", ")).orElse("") +
                    Optional.ofNullable(indirizzo.getComune()).map(se -> se.concat(", ")).orElse("") +
                    Optional.ofNullable(indirizzo.getProvincia()).map(se -> se.concat(", ")).orElse(""))
                    .concat(indirizzo.getNazione());
            rec[n++] = ind;
        }
    }


    private void getStabileOrganizzazioneCedentePrestatore(IndirizzoType stabileOrganizzazioneCedentePrestatore) {
        try {
            // Slot 20 is INDISTAB.
            putIndirizzo(stabileOrganizzazioneCedentePrestatore, datiCampiIntestazione, 20);
        } catch (Exception e) {
            log.error("Errore PDF stabile organizzazione cedente prestatore indirizzo " + e);
            erroriCreazionePDF++;
        }
    }

    /**
     * Slot 21 text is "N° " + number + "(office)" + partner status + liquidation status. For
     * example number 123, office MI, SU and LN give "N° 123(MI), Socio unico (SU), Non in
     * liquidazione (LN)". A missing number leaves just "N° " followed by the rest.
     */
    private void getDatiIscrizioneReaCedentePrestatore(IscrizioneREAType datiIscrizioneReaCedentePrestatore) {
        try {
            if (datiIscrizioneReaCedentePrestatore != null) {
                String socio = "";
                String liquidazione = "";
                String ufficio = "";


                // Any value other than SM is shown as single partner (SU).
                if (datiIscrizioneReaCedentePrestatore.getSocioUnico() != null)
                    if (datiIscrizioneReaCedentePrestatore.getSocioUnico().value().equals(SocioUnicoType.SM.toString()))
                        socio = ", Più soci (SM)";
                    else
                        socio = ", Socio unico (SU)";
                else
                    socio = "";

                // Any value other than LN is shown as in liquidation (LS).
                if (datiIscrizioneReaCedentePrestatore.getStatoLiquidazione() != null)
                    if (datiIscrizioneReaCedentePrestatore.getStatoLiquidazione().value().equals(StatoLiquidazioneType.LN.toString()))
                        liquidazione = ", Non in liquidazione (LN)";
                    else liquidazione = ", In liquidazione (LS)";
                else liquidazione = "";

                if (datiIscrizioneReaCedentePrestatore.getUfficio() != null && !datiIscrizioneReaCedentePrestatore.getUfficio().equals(""))
                    ufficio = "(" + datiIscrizioneReaCedentePrestatore.getUfficio() + ")";
                else ufficio = "";

                String rea = "N° ".concat(Optional.ofNullable(datiIscrizioneReaCedentePrestatore.getNumeroREA()).orElse("")).concat(ufficio).concat(socio).concat(liquidazione);
                datiCampiIntestazione[21] = rea;

                // CAPISOCI is the share capital formatted with N_FORMAT; it stays null when
                // absent.
                if (datiIscrizioneReaCedentePrestatore.getCapitaleSociale() != null)
                    datiCampiIntestazione[22] = N_FORMAT.format(datiIscrizioneReaCedentePrestatore.getCapitaleSociale());

            }
        } catch (Exception e) {
            log.error("Errore PDF dati iscrizione REA cedente prestatore " + e);
            erroriCreazionePDF++;
        }
    }

    /**
     * TELECONT, FAXCONT and EMAICONT go to slots 23 to 25; null contacts leave them unset.
     */
    private void getContattiCedentePrestatore(ContattiType contattiCedentePrestatore) {
        try {
            if (contattiCedentePrestatore != null) {
                datiCampiIntestazione[23] = contattiCedentePrestatore.getTelefono();
                datiCampiIntestazione[24] = contattiCedentePrestatore.getFax();
                datiCampiIntestazione[25] = contattiCedentePrestatore.getEmail();
            }
        } catch (Exception e) {
            log.error("Errore PDF contatti cedente prestatore " + e);
            erroriCreazionePDF++;
        }
    }

    /**
     * Fills slots 26..30 for the seller's fiscal representative, using the same helpers as the
     * sender party.
     */
    private void getRappresentanteFiscale(DatiAnagraficiRappresentanteType datiAnagraficiRappresentanteFiscale) {
        try {
            IdFiscaleType idFiscaleIvaRappresentanteFiscale = datiAnagraficiRappresentanteFiscale.getIdFiscaleIVA();
            putFiscaleType(idFiscaleIvaRappresentanteFiscale, 26, datiCampiIntestazione);//IDPAERAP + CODFIRAP
        } catch (Exception e) {
            log.error("Errore PDF dati anagrafici rappresentante fiscale identificativo fiscale " + e);
            erroriCreazionePDF++;
        }

        datiCampiIntestazione[27] = datiAnagraficiRappresentanteFiscale.getCodiceFiscale();
        try {
            AnagraficaType anagraficaRappresentanteFiscale = datiAnagraficiRappresentanteFiscale.getAnagrafica();
            putDatiAnagrafici(anagraficaRappresentanteFiscale, 28, datiCampiIntestazione);//DENOMRAP + TITOLRAP + CEORIRAP
        } catch (Exception e) {
            log.error("Errore PDF dati anagrafici rappresentante fiscale dati anagrafici " + e);
            erroriCreazionePDF++;
        }
    }

    /**
     * Each part is optional; a missing one leaves its slots unset.
     */
    private void getCessionarioCommittente(CessionarioCommittenteType cessionarioCommittente) {
        if (cessionarioCommittente.getDatiAnagrafici() != null)
            getDatiAnagraficiCessionarioCommittente(cessionarioCommittente.getDatiAnagrafici());
        if (cessionarioCommittente.getSede() != null)
            getSedeCessionarioCommittente(cessionarioCommittente.getSede());
        if (cessionarioCommittente.getStabileOrganizzazione() != null)
            getStabileOrganizzazioneCessionarioCommittente(cessionarioCommittente.getStabileOrganizzazione());
        if (cessionarioCommittente.getRappresentanteFiscale() != null)
            getRappresentanteFiscaleCessionarioCommittente(cessionarioCommittente.getRappresentanteFiscale());
    }

    //dati cessionario committente
    private void getDatiAnagraficiCessionarioCommittente(DatiAnagraficiCessionarioType datiAnagraficiCessionarioCommittente) {
        try {
            IdFiscaleType idFiscaleIvaCessionarioCommittente = datiAnagraficiCessionarioCommittente.getIdFiscaleIVA();
            // IDPAECES gets the VAT id in one slot, and CODFICES the fiscal code.
            putFiscaleType(idFiscaleIvaCessionarioCommittente, 31, datiCampiIntestazione);//IDPAECES + CODFICES
        } catch (Exception e) {
            log.error("Errore PDF dati anagrafici cessionario committente identificativo fiscale " + e);
            erroriCreazionePDF++;
        }
        datiCampiIntestazione[32] = datiAnagraficiCessionarioCommittente.getCodiceFiscale();//CODFICES
        try {
            AnagraficaType anagraficaCessionarioCommittente = datiAnagraficiCessionarioCommittente.getAnagrafica();
            // Fills DENOMCES, TITOLCES and CEORICES, slots 33 to 35.
            putDatiAnagrafici(anagraficaCessionarioCommittente, 33, datiCampiIntestazione);//DENOMCES + TITOLCES + CEORICES
        } catch (Exception e) {
            log.error("Errore PDF dati anagrafici cessionario committente dati anagrafici " + e);
            erroriCreazionePDF++;
        }

    }

    private void getSedeCessionarioCommittente(IndirizzoType sedeCessionarioCommittente) {
        try {
            // Slot 36 is INDICES.
            putIndirizzo(sedeCessionarioCommittente, datiCampiIntestazione, 36);//INDICES
        } catch (Exception e) {
            log.error("Errore PDF sede cessionatio committente indirizzo " + e);
            erroriCreazionePDF++;
        }
    }

    private void getStabileOrganizzazioneCessionarioCommittente(IndirizzoType stabileOrganizzazioneCessionarioCommittente) {
        try {
            putIndirizzo(stabileOrganizzazioneCessionarioCommittente, datiCampiIntestazione, 37);//INDISTAO
        } catch (Exception e) {
            log.error("Errore PDF stabile organizzazione cessionatio commitente indirizzo " + e);
            erroriCreazionePDF++;
        }
    }

    /**
     * Slot 38 gets the VAT id and slot 39 the name. The name is chosen as in putDatiAnagrafici,
     * but this type has no title or EORI code.
     */
    private void getRappresentanteFiscaleCessionarioCommittente(RappresentanteFiscaleCessionarioType datiAnagraficiRappresentanteFiscaleCessionarioCommittente) {
        try {
            IdFiscaleType idFiscaleIvaRappresentanteFiscaleCessionarioCommittente = datiAnagraficiRappresentanteFiscaleCessionarioCommittente.getIdFiscaleIVA();
            putFiscaleType(idFiscaleIvaRappresentanteFiscaleCessionarioCommittente, 38, datiCampiIntestazione);//IDFISRAF
        } catch (Exception e) {
            log.error("Errore PDF dati anagrafici rappresentante fiscale cessionario committente indirizzo fiscale " + e);
            erroriCreazionePDF++;
        }

        try {
            String datiDen = null;
            if (datiAnagraficiRappresentanteFiscaleCessionarioCommittente.getDenominazione() != null)
                datiDen = datiAnagraficiRappresentanteFiscaleCessionarioCommittente.getDenominazione();
            else if (datiAnagraficiRappresentanteFiscaleCessionarioCommittente.getNome() != null && datiAnagraficiRappresentanteFiscaleCessionarioCommittente.getCognome() != null)
                datiDen = datiAnagraficiRappresentanteFiscaleCessionarioCommittente.getNome().concat(" ").concat(datiAnagraficiRappresentanteFiscaleCessionarioCommittente.getCognome());
            else
                datiDen = null;
            datiCampiIntestazione[39] = datiDen;//DENOMRAF
        } catch (Exception e) {
            log.error("Errore PDF dati anagrafici rappresentante fiscale cessionario committente denominazione o nome e cognome " + e);
            erroriCreazionePDF++;
        }
    }

    /**
     * Fills slots 40..44 for the third party or issuer, in the same way as the other parties.
     */
    private void getTerzoIntermediarioOSoggettoEmittente(DatiAnagraficiTerzoIntermediarioType datiAnagraficiTerzoIntermediarioOSoggettoEmittente) {
        try {
            IdFiscaleType idFiscaleIvaTerzoIntermediarioOSoggettoEmittente = datiAnagraficiTerzoIntermediarioOSoggettoEmittente.getIdFiscaleIVA();
            putFiscaleType(idFiscaleIvaTerzoIntermediarioOSoggettoEmittente, 40, datiCampiIntestazione);//IDPAETER
        } catch (Exception e) {
            log.error("Errore PDF dati anagrafici terzo intermediario o soggetto emittente identificativo fiscale " + e);
            erroriCreazionePDF++;
        }
        datiCampiIntestazione[41] = datiAnagraficiTerzoIntermediarioOSoggettoEmittente.getCodiceFiscale();//CODFITER
        try {
            AnagraficaType anagraficaTerzoIntermediarioOSoggettoEmittente = datiAnagraficiTerzoIntermediarioOSoggettoEmittente.getAnagrafica();
            putDatiAnagrafici(anagraficaTerzoIntermediarioOSoggettoEmittente, 42, datiCampiIntestazione);
        } catch (Exception e) {
            log.error("Errore PDF dati anagrafici terzo intermediario o soggetto emittente dati anagrafici " + e);
            erroriCreazionePDF++;
        }
    }

    /**
     * Runs the body sections in a fixed order, each appending one entry to its parallel list. If
     * one of them throws out, the remaining sections are skipped for this body. allineaLista then
     * pads every list that has not yet received this body's entry with an empty list, so index i
     * still matches body i+1.
     */
    private void getInvoiceBody(FatturaElettronicaBodyType invoiceBody, Object[] fattura) {
        // Clears CONDPAG first, so that if payment data is never reached, the previous body's
        // conditions are not copied into this row.
        datiCampiIntestazione[47] = "";
        try {
            getDatiGenerali(invoiceBody.getDatiGenerali(), fattura);//dati generali
            getDatiBeniServizi(invoiceBody.getDatiBeniServizi(), fattura);//dati beni servizi e dettaglio linee + riepilogo iva
            // DatiVeicoli is optional; without it DATAVET and TOTPERCO stay null.
            if (invoiceBody.getDatiVeicoli() != null)
                getDatiVeicoli(invoiceBody.getDatiVeicoli(), fattura);//dati veicoli
            listadettagliopagamento.add(getDatiPagamento(invoiceBody.getDatiPagamento(), fattura));//dettaglio pagamento
            listaAllegati.add(getAllegati(invoiceBody.getAllegati()));
        } catch (Exception e) {
            log.error("Errore PDF corpo fattura " + e);
            erroriCreazionePDF++;
            Stream.of(listaOrdiniAcquisto, listaDatiContratto, listaDatiConvenzione, listaDatiRicezione, listaFattureCollegate,
                    listaDatiDDT, listaDatiRitenuta, listaDatiCassa, listalineefattura, listariepilogoIVA,
                    listadettagliopagamento, listaAllegati).forEach(this::allineaLista);
        }

    }

    /**
     * Pads with immutable empty lists until the list has one entry per body seen so far; lists
     * that already hold this body's entry are left as they are. Example: if the third body fails
     * before payments, listadettagliopagamento grows from 2 to 3 entries.
     */
    private void allineaLista(List<List<Object[]>> lista) {
        while (lista.size() < progressivoFattura)
            lista.add(Collections.emptyList());
    }

    /**
     * An empty input returns the shared immutable empty list. Otherwise there is one four-slot row
     * per attachment, and a failing attachment is skipped while the others are kept.
     */
    private List<Object[]> getAllegati(List<AllegatiType> allegati) {
        if (allegati.isEmpty()) return Collections.emptyList();
        List<Object[]> listadatiAllegati = new ArrayList<>();
        for (AllegatiType allegato : allegati) {
            try {
                Object[] datiAllegati = new Object[CAMPI_ALLEGATI.length];
                datiAllegati[0] = allegato.getNomeAttachment();

                datiAllegati[1] = allegato.getAlgoritmoCompressione();
                datiAllegati[2] = allegato.getFormatoAttachment();
                datiAllegati[3] = allegato.getDescrizioneAttachment();
                listadatiAllegati.add(datiAllegati);
            } catch (Exception e) {
                log.error("Errore PDF allegati " + e);
                erroriCreazionePDF++;
            }
        }
        return listadatiAllegati;
    }

    /**
     * Fills body slots 3..16 and 34..36 through getDatiGeneraliDocumento, and 17..31 through the
     * transport and main-invoice helpers. It adds one entry per body to each related-document list
     * and to the withholding, fund and DDT lists. A null DatiGenerali throws at the first call and
     * is handled by getInvoiceBody.
     */
    private void getDatiGenerali(DatiGeneraliType datiGenerali, Object[] fattura) {
        //dati generali documento
        getDatiGeneraliDocumento(datiGenerali.getDatiGeneraliDocumento(), fattura);//datigeneralidocumento
        //dati ordine acquisto
        listaOrdiniAcquisto.add(getDatiDocumentiCorrelati(datiGenerali.getDatiOrdineAcquisto(), "DO"));//dati documento correlato
        //dati contratto
        listaDatiContratto.add(getDatiDocumentiCorrelati(datiGenerali.getDatiContratto(), "DT"));//dati documento correlato
        //dati convenzione
        listaDatiConvenzione.add(getDatiDocumentiCorrelati(datiGenerali.getDatiConvenzione(), "DZ"));//dati documento correlato
        //dati ricezione
        listaDatiRicezione.add(getDatiDocumentiCorrelati(datiGenerali.getDatiRicezione(), "DD"));//dati documento correlato
        //dati fatture collegate
        listaFattureCollegate.add(getDatiDocumentiCorrelati(datiGenerali.getDatiFattureCollegate(), "DG"));//dati documento correlato
        //dati SAL
        try {
            // DATISAL holds the phase numbers joined with ", ", or null when there are none.
            fattura[35] = getDatiSAL(datiGenerali.getDatiSAL());//datiSAL
        } catch (Exception e) {
            log.error("Errore PDF " + "dati generali dati SAL " + e);
            erroriCreazionePDF++;
        }
        //dati ddt esiste un loop
        try {
            // A failure on any transport document drops the whole list for this body; it is
            // counted here.
            listaDatiDDT.add(getDatiDDTList(datiGenerali.getDatiDDT()));//datiDDT
        } catch (Exception e) {
            log.error("Errore PDF " + "dati generali dati DDT " + e);
            erroriCreazionePDF++;
        }
        //dati trasporto
        getDatiTrasporto(datiGenerali.getDatiTrasporto(), fattura);//datiTrasporto
        //fattura principale
        if (datiGenerali.getFatturaPrincipale() != null)
            getFatturaPrincipale(datiGenerali.getFatturaPrincipale(), fattura);//fatturaprincipale
    }


    /**
     * Writes the document's own fields into the body row and appends the withholding and
     * pension-fund lists. A null argument leaves everything untouched.
     */
    private void getDatiGeneraliDocumento(DatiGeneraliDocumentoType datiGeneraliDocumento, Object[] datiFattura) {
        if (datiGeneraliDocumento != null) {
            try {
                if (datiGeneraliDocumento.getTipoDocumento() != null) {
                    // The document type code is looked up by name in
                    // ReceivedElectronicInvoicesDocumentType, and its description is stored. A
                    // code without a matching constant throws and is counted.
                    datiFattura[3] = ReceivedElectronicInvoicesDocumentType.valueOf(datiGeneraliDocumento.getTipoDocumento().value()).getDescription();//TIPODOCU
                } else {
                    datiFattura[3] = null;
                }
            } catch (Exception e) {
                log.error("Errore PDF dati generali documento tipo documento " + e);
                erroriCreazionePDF++;
            }

            datiFattura[4] = datiGeneraliDocumento.getDivisa();

            try {
                if (datiGeneraliDocumento.getData() != null) {
                    // DATAFATT is rendered with df and is also quoted in the TESTATA summary.
                    datiFattura[5] = convertXmlGregorianToString(df, datiGeneraliDocumento.getData());//DATAFATT
                }
            } catch (Exception e) {
                log.error("Errore PDF dati generali documento data fattura " + e);
                erroriCreazionePDF++;
            }

            datiFattura[6] = datiGeneraliDocumento.getNumero();//NUMEFATT

            try {
                // NUMFATNUM keeps only the digits of NUMEFATT.
                datiFattura[7] = getNumericInvoiceNumber(datiGeneraliDocumento.getNumero());//NUMFATNUM
            } catch (Exception e) {
                log.error("Errore PDF dati generali documento numero fattura " + e);
                erroriCreazionePDF++;
            }

            //dati ritenuta
            listaDatiRitenuta.add(getDatiRitenuta(datiGeneraliDocumento.getDatiRitenuta()));


            try {
                DatiBolloType datiBollo = datiGeneraliDocumento.getDatiBollo();
                if (datiBollo != null) {
                    // BOLLOVI stores the raw flag value. A stamp block without BolloVirtuale
                    // throws here, and IMPBOLLO is then left unset.
                    datiFattura[12] = datiBollo.getBolloVirtuale().value();//BOLLOVI SN
                    if (datiBollo.getImportoBollo() != null)
                        datiFattura[13] = N_FORMAT.format(datiBollo.getImportoBollo());//IMPBOLLO
                    else datiFattura[13] = "";//IMPBOLLO
                } else {
                    // IMPBOLLO is the empty string, not null, whenever no amount is present.
                    datiFattura[13] = "";  //IMPBOLLO

                }

            } catch (Exception e) {
                log.error("Errore PDF dati generali documento dati bollo " + e);
                erroriCreazionePDF++;
            }

            //dati cassa previdenziale
            listaDatiCassa.add(getDatiCassaPrevidenziale(datiGeneraliDocumento.getDatiCassaPrevidenziale()));

            try {
                // The body row's SCONTO holds all document-level discounts and surcharges, one per
                // text line.
                datiFattura[34] = getScontoMaggiorazione(datiGeneraliDocumento.getScontoMaggiorazione());
            } catch (Exception e) {
                log.error("Errore PDF dati generali documento sconto maggiorazione " + e);
                erroriCreazionePDF++;
            }
            try {
                if (datiGeneraliDocumento.getImportoTotaleDocumento() != null)
                    datiFattura[14] = N_FORMAT.format(datiGeneraliDocumento.getImportoTotaleDocumento());//IMPOTOT
            } catch (Exception e) {
                log.error("Errore PDF dati generali documento importo totale documento " + e);
                erroriCreazionePDF++;
            }
            try {
                if (datiGeneraliDocumento.getArrotondamento() != null)
                    datiFattura[15] = N_FORMAT.format(datiGeneraliDocumento.getArrotondamento());//ARROTON
            } catch (Exception e) {
                log.error("Errore PDF dati generali documento arrotondamento " + e);
                erroriCreazionePDF++;
            }
            try {
                // CAUSALE holds all reason lines joined with a single space.
                datiFattura[36] = getCausale(datiGeneraliDocumento.getCausale());
            } catch (Exception e) {
                log.error("Errore PDF dati generali documento causale " + e);
                erroriCreazionePDF++;
            }
            try {
                if (datiGeneraliDocumento.getArt73() != null)
                    datiFattura[16] = datiGeneraliDocumento.getArt73();//ART73
            } catch (Exception e) {
                log.error("Errore PDF dati generali documento art73 " + e);
                erroriCreazionePDF++;
            }
        }
    }

    /**
     * Keeps each character that Integer.parseInt accepts on its own, that is each digit, and drops
     * everything else: "A12/B3" becomes "123". Signs fail alone and are dropped. An empty number
     * gives "", and a null one throws to the caller, which counts it.
     */
    private String getNumericInvoiceNumber(String numeroFattura) {

        String onlyNumberString = "";

        for (int i = 0; i < numeroFattura.length(); i++) {
            try {
                int numericCharacter = Integer.parseInt(numeroFattura.substring(i, i + 1));
                onlyNumberString = onlyNumberString.trim().concat(numeroFattura.substring(i, i + 1));
            } catch (Exception e) {
            }

        }

        return onlyNumberString;
    }

    /**
     * One four-slot row per withholding: type label, amount, rate and payment reason code. A null
     * type throws in the switch; the error is counted and the partly filled row is still added. A
     * null entry adds a row of nulls.
     */
    private List<Object[]> getDatiRitenuta(List<DatiRitenutaType> datiRitenutaList) {
        if (datiRitenutaList.isEmpty()) return Collections.emptyList();
        List<Object[]> listaRite = new ArrayList<>();

        for (DatiRitenutaType datiRitenuta : datiRitenutaList) {
            Object[] datiCampiRitenuta = new Object[CAMPI_RITENUTA.length];
            try {
                if (datiRitenuta != null) {
                    switch (datiRitenuta.getTipoRitenuta()) {
                        case RT_01:
                            datiCampiRitenuta[0] = "Persone fisiche (RT01)";
                            break;

                        case RT_02:
                            datiCampiRitenuta[0] = "Persone giuridiche (RT02)";
                            break;

                        case RT_03:
                            datiCampiRitenuta[0] = "Contributo INPS (RT03)";
                            break;

                        case RT_04:
                            datiCampiRitenuta[0] = "Contributo ENASARCO (RT04)";
                            break;

                        case RT_05:
                            datiCampiRitenuta[0] = "Contributo ENPAM (RT05)";
                            break;

                        case RT_06:
                            datiCampiRitenuta[0] = "Altro contributo previdenziale (RT06)";
                            break;

                    }

                    if (datiRitenuta.getImportoRitenuta() != null)
                        datiCampiRitenuta[1] = N_FORMAT.format(datiRitenuta.getImportoRitenuta());//IMPORITE
                    if (datiRitenuta.getAliquotaRitenuta() != null)
                        datiCampiRitenuta[2] = N_FORMAT.format(datiRitenuta.getAliquotaRitenuta());//ALIQRITE
                    if (datiRitenuta.getCausalePagamento() != null)
                        datiCampiRitenuta[3] = datiRitenuta.getCausalePagamento().value();//CAUSAPAG
                }
            } catch (Exception e) {
                log.error("Errore PDF dati generali documento, dati ritenuta " + e);
                erroriCreazionePDF++;
            }


            listaRite.add(datiCampiRitenuta);
        }

        return listaRite;
    }

    /**
     * One seven-slot row per fund contribution. Each field has its own try block, so one bad value
     * does not lose the rest of the row.
     */
    private List<Object[]> getDatiCassaPrevidenziale(List<DatiCassaPrevidenzialeType> datiCassaPrevidenzialeList) {
        if (datiCassaPrevidenzialeList.isEmpty()) return Collections.emptyList();
        List<Object[]> listaCassa = new ArrayList<>();

        for (DatiCassaPrevidenzialeType datiCassaPrevidenziale : datiCassaPrevidenzialeList) {
            Object[] datiCampiCassa = new Object[CAMPI_CASSA.length];
            String datiAliquotaIVA = "";
            try {
                // Natura takes precedence over the rate. Its code becomes a constant name by
                // replacing '.' with '_' ("N2.1" gives "N2_1"), and that constant's description is
                // stored. With neither value, ALIQIVA is the empty string, which still counts as a
                // value for visibility.
                if (datiCassaPrevidenziale.getNatura() != null)
                    datiAliquotaIVA = ReceivedElectronicInvoicesNature.valueOf(datiCassaPrevidenziale.getNatura().value().replace(".", "_")).getDescription();
                else if (datiCassaPrevidenziale.getAliquotaIVA() != null)
                    datiAliquotaIVA = N_FORMAT.format(datiCassaPrevidenziale.getAliquotaIVA());
            } catch (Exception e) {
                log.error("Errore PDF dati generali documento dati cassa previdenziale alioquota o natura " + e);
                erroriCreazionePDF++;
            }
            try {
                String cassa = "";

                // A null type leaves TIPOCASS as the empty string.
                if (datiCassaPrevidenziale.getTipoCassa() != null)
                    switch (datiCassaPrevidenziale.getTipoCassa()) {
                        case TC_01:
                            cassa = "Cassa nazionale previdenza e assistenza avvocati e procuratori legali (TC01)";
                            break;
                        case TC_02:
                            cassa = "Cassa previdenza dottori commercialisti (TC02)";
                            break;
                        case TC_03:
                            cassa = "Cassa previdenza e assistenza geometri (TC03)";
                            break;
                        case TC_04:
                            cassa = "Cassa nazionale previdenza e assistenza ingegneri e architetti liberi professionisti (TC04)";
                            break;
                        case TC_05:
                            cassa = "Cassa nazionale del notariato (TC05)";
                            break;
                        case TC_06:
                            cassa = "Cassa nazionale previdenza e assistenza ragionieri e periti commerciali (TC06)";
                            break;
                        case TC_07:
                            cassa = "Ente nazionale assistenza agenti e rappresentanti di commercio (ENASARCO) (TC07)";
                            break;
                        case TC_08:
                            cassa = "Ente nazionale previdenza e assistenza consulenti del lavoro (ENPACL) (TC08)";
                            break;
                        case TC_09:
                            cassa = "Ente nazionale previdenza e assistenza medici (ENPAM) (TC09)";
                            break;
                        case TC_10:
                            cassa = "Ente nazionale previdenza e assistenza farmacisti (ENPAF) (TC10)";
                            break;
                        case TC_11:
                            cassa = "Ente nazionale previdenza e assistenza veterinari (ENPAV) (TC11)";
                            break;
                        case TC_12:
                            cassa = "Ente nazionale previdenza e assistenza impiegati dell'agricoltura (ENPAIA) (TC12)";
                            break;
                        case TC_13:
                            cassa = "Fondo previdenza impiegati imprese di spedizione e agenzie marittime (TC13)";
                            break;
                        case TC_14:
                            cassa = "Istituto nazionale previdenza giornalisti italiani (INPGI) (TC14)";
                            break;
                        case TC_15:
                            cassa = "Opera nazionale assistenza orfani sanitari italiani (ONAOSI) (TC15)";
                            break;
                        case TC_16:
                            cassa = "Cassa autonoma assistenza integrativa giornalisti italiani (CASAGIT) (TC16)";
                            break;
                        case TC_17:
                            cassa = "Ente previdenza periti industriali e periti industriali laureati (EPPI) (TC17)";
                            break;
                        case TC_18:
                            cassa = "Ente previdenza e assistenza pluricategoriale (EPAP) (TC18)";
                            break;
                        case TC_19:
                            cassa = "Ente nazionale previdenza e assistenza biologi (ENPAB) (TC19)";
                            break;
                        case TC_20:
                            cassa = "Ente nazionale previdenza e assistenza professione infermieristica (ENPAPI) (TC20)";
                            break;
                        case TC_21:
                            cassa = "Ente nazionale previdenza e assistenza psicologi (ENPAP) (TC21)";
                            break;
                        case TC_22:
                            cassa = "INPS (TC22)";
                            break;
                    }
                datiCampiCassa[0] = cassa;//TIPOCASS
            } catch (Exception e) {
                log.error("Errore PDF dati generali documento dati cassa previdenziale tipo cassa" + e);
                erroriCreazionePDF++;
            }
            try {
                if (datiCassaPrevidenziale.getAlCassa() != null)
                    datiCampiCassa[1] = N_FORMAT.format(datiCassaPrevidenziale.getAlCassa());//ALICASS
            } catch (Exception e) {
                log.error("Errore PDF dati generali documento dati cassa previdenziale aliquota cassa" + e);
                erroriCreazionePDF++;
            }
            try {
                if (datiCassaPrevidenziale.getImportoContributoCassa() != null)
                    datiCampiCassa[2] = N_FORMAT.format(datiCassaPrevidenziale.getImportoContributoCassa());//IMPCOCAS
            } catch (Exception e) {
                log.error("Errore PDF dati generali documento dati cassa previdenziale importo contributo cassa" + e);
                erroriCreazionePDF++;
            }
            try {
                if (datiCassaPrevidenziale.getImponibileCassa() != null)
                    datiCampiCassa[3] = N_FORMAT.format(datiCassaPrevidenziale.getImponibileCassa());
            } catch (Exception e) {
                log.error("Errore PDF dati generali documento dati cassa previdenziale " + e);
                erroriCreazionePDF++;
            }

            // ALIQIVA is written outside the try blocks, so it holds whatever the first block
            // produced, even after a failure there.
            datiCampiCassa[4] = datiAliquotaIVA;//ALIQIVA-NATURA
            try {
                datiCampiCassa[5] = datiCassaPrevidenziale.getRitenuta();//RITECASS
            } catch (Exception e) {
                log.error("Errore PDF dati generali documento dati cassa previdenziale ritenuta" + e);
                erroriCreazionePDF++;
            }

            datiCampiCassa[6] = datiCassaPrevidenziale.getRiferimentoAmministrazione();//RIFECASS

            listaCassa.add(datiCampiCassa);
        }
        return listaCassa;

    }

    /**
     * Each entry becomes '-' for SC or '+' otherwise, then the percentage and/or the amount, then
     * the code. SC with 10 and 5 gives "-10,00% 5,00€ (SC)", and only a percentage gives "-10,00%
     * (SC)". Entries with neither value are dropped, and the rest are joined with newlines. An
     * empty list gives "".
     */
    private String getScontoMaggiorazione(List<ScontoMaggiorazioneType> scontoMaggiorazioneList) {
        if (scontoMaggiorazioneList.isEmpty()) return "";
        return scontoMaggiorazioneList.stream().map(sm -> {
            String segno, testo;
            if (sm.getTipo().equals(TipoScontoMaggiorazioneType.SC)) {
                segno = "-";
                testo = " (SC)";
            } else {
                segno = "+";
                testo = " (MG)";
            }
            if (sm.getPercentuale() != null && sm.getImporto() != null) {
                return segno + N_FORMAT.format(sm.getPercentuale()) + "% " + N_FORMAT.format(sm.getImporto()) + "\u20ac" + testo;
            } else if (sm.getPercentuale() != null) {
                return segno + N_FORMAT.format(sm.getPercentuale()) + "% " + testo;
            } else if (sm.getImporto() != null) {
                return segno + N_FORMAT.format(sm.getImporto()) + "\u20ac" + testo;
            } else {
                return "";
            }
        }).filter(s -> !s.isEmpty()).collect(Collectors.joining("\n"));

    }

    /**
     * Joins the reason lines with one space; an empty list gives "".
     */
    private String getCausale(List<String> causaleList) {
        return causaleList.stream().map(i -> i.toString()).collect(Collectors.joining(" "));
    }


    /**
     * Converts each element with the converter chosen by type, and every converter uses the same
     * seven-slot layout. The break sits inside each try, so when a converter throws, the error is
     * counted and control falls into the next case. That case tries its converter on the same
     * element. Example: DZ failing runs DD and, if that fails too, DG. An unknown type adds
     * nothing.
     */
    private List<Object[]> getDatiDocumentiCorrelati(List<DatiDocumentiCorrelatiType> datiDocumentiCorrelatiList, String type) {
        if (datiDocumentiCorrelatiList.isEmpty()) return Collections.emptyList();
        List<Object[]> lista = new ArrayList<>();
        for (DatiDocumentiCorrelatiType datiDocumentiCorrelati : datiDocumentiCorrelatiList) {
            //in caso di errore si prosegue con il tipo successivo
            switch (type) {
                case "DO":
                    try {
                        lista.add(getDatiOrdineAcquisto(datiDocumentiCorrelati));
                        break;
                    } catch (Exception e) {
                        log.error("Errore PDF dati generali dati ordine acquisto " + e);
                        erroriCreazionePDF++;
                    }
                case "DT":
                    try {
                        lista.add(getDatiContratto(datiDocumentiCorrelati));
                        break;
                    } catch (Exception e) {
                        log.error("Errore PDF dati generali dati contratto " + e);
                        erroriCreazionePDF++;
                    }
                case "DZ":
                    try {
                        lista.add(getDatiConvenzione(datiDocumentiCorrelati));
                        break;
                    } catch (Exception e) {
                        log.error("Errore PDF dati generali dati convenzsione " + e);
                        erroriCreazionePDF++;
                    }
                case "DD":
                    try {
                        lista.add(getDatiRicezione(datiDocumentiCorrelati));
                        break;
                    } catch (Exception e) {
                        log.error("Errore PDF dati generali dati ricezione " + e);
                        erroriCreazionePDF++;
                    }
                case "DG":
                    try {
                        lista.add(getDatiFattureCollegate(datiDocumentiCorrelati));
                    } catch (Exception e) {
                        log.error("Errore PDF dati generali dati fatture collegate " + e);
                        erroriCreazionePDF++;
                    }
                    break;
            }
        }
        return lista;
    }

    private Object[] getDatiOrdineAcquisto(DatiDocumentiCorrelatiType datiOrdineAcquisto) {
        Object[] datiAcquisto = new Object[CAMPI_ACQUISTO.length];
        return putDatiDocumento(datiOrdineAcquisto, datiAcquisto, 0);
    }

    private Object[] putDatiDocumento(DatiDocumentiCorrelatiType datiDocumento, Object[] datiAcquisto, int n) {
        datiAcquisto[n++] = datiDocumento.getRiferimentoNumeroLinea().stream().map(r -> r.toString()).collect(Collectors.joining(", "));
        datiAcquisto[n++] = datiDocumento.getIdDocumento();
        if (datiDocumento.getData() != null)
            datiAcquisto[n++] = convertXmlGregorianToString(df, datiDocumento.getData());
        else datiAcquisto[n++] = null;

        datiAcquisto[n++] = datiDocumento.getNumItem();
        datiAcquisto[n++] = datiDocumento.getCodiceCommessaConvenzione();
        datiAcquisto[n++] = datiDocumento.getCodiceCUP();
        datiAcquisto[n++] = datiDocumento.getCodiceCIG();
        return datiAcquisto;
    }

    private Object[] getDatiContratto(DatiDocumentiCorrelatiType datiContratto) {
        Object[] datiCampiContratti = new Object[CAMPI_CONTRATTO.length];
        return putDatiDocumento(datiContratto, datiCampiContratti, 0);
    }

    private Object[] getDatiConvenzione(DatiDocumentiCorrelatiType datiConvenzione) {
        Object[] datiCampiConvenzione = new Object[CAMPI_CONVENZIONE.length];
        return putDatiDocumento(datiConvenzione, datiCampiConvenzione, 0);
    }

    private Object[] getDatiRicezione(DatiDocumentiCorrelatiType datiRicezione) {
        Object[] datiCampiRicezione = new Object[CAMPI_RICEZIONE.length];
        return putDatiDocumento(datiRicezione, datiCampiRicezione, 0);
    }

    private Object[] getDatiFattureCollegate(DatiDocumentiCorrelatiType datiFattureCollegate) {
        Object[] datiCampiCollegate = new Object[CAMPI_RICEZIONE.length];
        return putDatiDocumento(datiFattureCollegate, datiCampiCollegate, 0);
    }

    /**
     * Returns null, not "", for no entries, so DATISAL stays unset. Phases 1 and 2 give "1, 2".
     */
    private String getDatiSAL(List<DatiSALType> datiSALList) {
        if (datiSALList.isEmpty()) return null;
        return datiSALList.stream().map(sal -> sal.getRiferimentoFase()).map(sal -> sal.toString()).collect(Collectors.joining(", "));
    }

    /**
     * One single-slot row per transport document: "Numero: N - Data: dd/MM/yyyy", plus " -
     * Riferimento linee: 1; 2" when lines are referenced. A null number or date throws out of the
     * method.
     */
    private List<Object[]> getDatiDDTList(List<DatiDDTType> datiDDTList) {
        if (datiDDTList.isEmpty()) return Collections.emptyList();
        List<Object[]> listaDDT = new ArrayList<>();
        for (DatiDDTType datiDDT : datiDDTList) {
            Object[] datiDettaglioDDT = new Object[CAMPI_DDT.length];
            datiDettaglioDDT[0] = "Numero: ".concat(datiDDT.getNumeroDDT()).concat(" - Data: ")
                    .concat(convertXmlGregorianToString(df, datiDDT.getDataDDT()))
                    .concat(!datiDDT.getRiferimentoNumeroLinea().isEmpty() ? " - Riferimento linee: " : "")
                    .concat(datiDDT.getRiferimentoNumeroLinea().stream().map(i -> i.toString()).collect(Collectors.joining("; ")));
            listaDDT.add(datiDettaglioDDT);
        }
        return listaDDT;
    }

    /**
     * Fills body slots 17..29; with no DatiTrasporto nothing is set. The carrier (28) and delivery
     * address (29) default to "" when absent, as do the reason (18) and the description (20).
     */
    private void getDatiTrasporto(DatiTrasportoType datiTrasporto, Object[] fattura) {
        if (datiTrasporto != null) {
            try {
                if (datiTrasporto.getDatiAnagraficiVettore() != null)
                    getDatiAnagraficiVettore(datiTrasporto.getDatiAnagraficiVettore(), fattura);
                else fattura[28] = "";
            } catch (Exception e) {
                log.error("Errore PDF dati trasporto dati anagrafici vettore " + e);
                erroriCreazionePDF++;
            }

            fattura[17] = datiTrasporto.getMezzoTrasporto();
            fattura[18] = Optional.ofNullable(datiTrasporto.getCausaleTrasporto()).orElse("");
            fattura[19] = datiTrasporto.getNumeroColli();
            fattura[20] = Optional.ofNullable(datiTrasporto.getDescrizione()).orElse("");
            fattura[21] = datiTrasporto.getUnitaMisuraPeso();

            try {
                if (datiTrasporto.getPesoLordo() != null)
                    fattura[22] = N_FORMAT.format(datiTrasporto.getPesoLordo());
            } catch (Exception e) {
                log.error("Errore PDF dati trasporto peso lordo " + e);
                erroriCreazionePDF++;
            }
            try {
                if (datiTrasporto.getPesoNetto() != null)
                    fattura[23] = N_FORMAT.format(datiTrasporto.getPesoNetto());
            } catch (Exception e) {
                log.error("Errore PDF dati trasporto peso netto " + e);
                erroriCreazionePDF++;
            }
            try {
                // Pickup, start and delivery times keep only the day, because df has no time
                // fields.
                if (datiTrasporto.getDataOraRitiro() != null)
                    fattura[24] = convertXmlGregorianToString(df, datiTrasporto.getDataOraRitiro());
            } catch (Exception e) {
                log.error("Errore PDF dati trasporto data ora ritiro " + e);
                erroriCreazionePDF++;
            }
            try {
                if (datiTrasporto.getDataInizioTrasporto() != null)
                    fattura[25] = convertXmlGregorianToString(df, datiTrasporto.getDataInizioTrasporto());
            } catch (Exception e) {
                log.error("Errore PDF dati trasporto data inizio trasporto " + e);
                erroriCreazionePDF++;
            }

            fattura[26] = datiTrasporto.getTipoResa();

            if (datiTrasporto.getIndirizzoResa() != null)
                getIndirizzoResa(datiTrasporto.getIndirizzoResa(), fattura);
            else
                fattura[29] = "";
            try {
                if (datiTrasporto.getDataOraConsegna() != null)
                    fattura[27] = convertXmlGregorianToString(df, datiTrasporto.getDataOraConsegna());
            } catch (Exception e) {
                log.error("Errore PDF dati trasporto data ora consegna " + e);
                erroriCreazionePDF++;
            }
        }
    }

    /**
     * Builds one multi-line text for slot 28: country code directly followed by the identifier,
     * then fiscal code, name, title, EORI code and licence number, each ending in a newline and
     * left out when null. IdFiscaleIVA and Anagrafica must be present: both are read without a
     * null check, and getDatiTrasporto catches what is thrown.
     */
    private void getDatiAnagraficiVettore(DatiAnagraficiVettoreType datiAnagraficiVettore, Object[] fattura) {
        String vettore = "";
        IdFiscaleType idFiscaleIvaVettore = datiAnagraficiVettore.getIdFiscaleIVA();
        String datiNome = "";
        AnagraficaType anagraficaVettore = datiAnagraficiVettore.getAnagrafica();
        if (anagraficaVettore != null) {
            // Same name rule as putDatiAnagrafici, but with a trailing newline and "" instead of
            // null.
            if (anagraficaVettore.getDenominazione() != null)
                datiNome = anagraficaVettore.getDenominazione() + "\n";
            else if (anagraficaVettore.getNome() != null & anagraficaVettore.getCognome() != null)
                datiNome = anagraficaVettore.getNome().concat(" ").concat(anagraficaVettore.getCognome()).concat("\n");
            else
                datiNome = "";
        }
        vettore = Optional.ofNullable(idFiscaleIvaVettore.getIdPaese()).orElse("") + //IDPAEVET
                Optional.ofNullable(idFiscaleIvaVettore.getIdCodice()).map(se -> se.concat("\n")).orElse("") +//CODFIVET
                Optional.ofNullable(datiAnagraficiVettore.getCodiceFiscale()).map(se -> se.concat("\n")).orElse("") +//CODFIVET
                datiNome +//DENOMVET
                Optional.ofNullable(anagraficaVettore.getTitolo()).map(se -> se.concat("\n")).orElse("") +//TITOLVET
                Optional.ofNullable(anagraficaVettore.getCodEORI()).map(se -> se.concat("\n")).orElse("") +//CEORIVET
                Optional.ofNullable(datiAnagraficiVettore.getNumeroLicenzaGuida()).map(se -> se.concat("\n")).orElse("");//NLIGVET = numeroLicenzaGuida
        fattura[28] = vettore;
    }

    private void getIndirizzoResa(IndirizzoType indirizzoResa, Object[] fattura) {
        try {
            putIndirizzo(indirizzoResa, fattura, 29);//INDIRESA
        } catch (Exception e) {
            log.error("Errore PDF dati trasporto indirizzo resa " + e);
            erroriCreazionePDF++;
        }
    }

    /**
     * FATTPRINC gets the number and DATAPRINC the date; a missing date leaves slot 31 unset.
     */
    private void getFatturaPrincipale(FatturaPrincipaleType fatturaPrincipale, Object[] fattura) {
        try {
            fattura[30] = fatturaPrincipale.getNumeroFatturaPrincipale();//FATTPRINC
            if (fatturaPrincipale.getDataFatturaPrincipale() != null)
                fattura[31] = convertXmlGregorianToString(df, fatturaPrincipale.getDataFatturaPrincipale());
        } catch (Exception e) {
            log.error("Errore PDF dati fattura principale " + e);
            erroriCreazionePDF++;
        }
    }


    /**
     * Lines are processed before the VAT summary. getDettaglioLinee also appends this body's
     * management data to the three-level list.
     */
    private void getDatiBeniServizi(DatiBeniServiziType datiBeniServizi, Object[] fattura) {
        listalineefattura.add(getDettaglioLinee(datiBeniServizi.getDettaglioLinee(), fattura));//dettaglio linee
        listariepilogoIVA.add(getDatiRiepilogo(datiBeniServizi.getDatiRiepilogo(), fattura));//dati riepilogo
    }

    /**
     * One 14-slot row per line. The management data of the body's lines is gathered in
     * listadettagliolinea, one entry per line in the same order, and appended to
     * listadettagliolineefattura once per call. An empty input returns early without appending to
     * that list.
     */
    private List<Object[]> getDettaglioLinee(List<DettaglioLineeType> dettaglioLineeList, Object[] fattura) {
        if (dettaglioLineeList.isEmpty()) return Collections.emptyList();
        List<Object[]> listalinee = new ArrayList<>();
        List<List<Object[]>> listadettagliolinea = new ArrayList<>();
        for (DettaglioLineeType linea : dettaglioLineeList) {
            Object[] datiDettaglio = new Object[CAMPI_DETTAGLIO.length];
            datiDettaglio[0] = linea.getNumeroLinea();//LINEA

            String tipocess = null;
            // TIPOCESS gets a label only when a type is present; otherwise the slot stays null.
            if (linea.getTipoCessionePrestazione() != null) {
                switch (linea.getTipoCessionePrestazione()) {
                    case SC:
                        tipocess = "Sconto (SC)";
                        break;
                    case PR:
                        tipocess = "Premio (PR)";
                        break;
                    case AB:
                        tipocess = "Abbuono (AB)";
                        break;
                    case AC:
                        tipocess = "Spesa accessoria (AC)";
                        break;
                }
                datiDettaglio[1] = tipocess; //TIPOCESS
            }

            try {
                // ARTICOLO holds each code as "type, value", one per text line.
                datiDettaglio[12] = getTipoArticolo(linea.getCodiceArticolo()).stream().collect(Collectors.joining("\n"));//ARTICOLO
            } catch (Exception e) {
                log.error("Errore PDF dati dettaglio linee tipo articolo " + e);
                erroriCreazionePDF++;
            }
            datiDettaglio[2] = linea.getDescrizione();//DESCARTI;

            try {
                if (linea.getQuantita() != null)
                    datiDettaglio[3] = N_FORMAT.format(linea.getQuantita());//QUANTITA
            } catch (Exception e) {
                log.error("Errore PDF dati dettaglio linee quantità " + e);
                erroriCreazionePDF++;
            }
            datiDettaglio[4] = linea.getUnitaMisura();//UNITAMISUR;

            try {
                if (linea.getDataInizioPeriodo() != null)
                    datiDettaglio[5] = convertXmlGregorianToString(df, linea.getDataInizioPeriodo());//DATAINIZ
            } catch (Exception e) {
                log.error("Errore PDF dati dettaglio linee data inizio periodo " + e);
                erroriCreazionePDF++;
            }
            try {
                if (linea.getDataFinePeriodo() != null)
                    datiDettaglio[6] = convertXmlGregorianToString(df, linea.getDataFinePeriodo());//DATAFINE
            } catch (Exception e) {
                log.error("Errore PDF dati dettaglio linee data fine periodo " + e);
                erroriCreazionePDF++;
            }

            try {
                if (linea.getPrezzoUnitario() != null)
                    datiDettaglio[7] = N_FORMAT.format(linea.getPrezzoUnitario());//PREZZOUNI
            } catch (Exception e) {
                log.error("Errore PDF dati dettaglio linee prezzo unitario " + e);
                erroriCreazionePDF++;
            }
            try {
                datiDettaglio[13] = getScontoMaggiorazione(linea.getScontoMaggiorazione());//SCONTO
            } catch (Exception e) {
                log.error("Errore PDF dati dettaglio linee sconto maggiorazione " + e);
                erroriCreazionePDF++;
            }
            try {
                if (linea.getPrezzoTotale() != null)
                    datiDettaglio[8] = N_FORMAT.format(linea.getPrezzoTotale());//PREZZOTOT
            } catch (Exception e) {
                log.error("Errore PDF dati dettaglio linee prezzo totale " + e);
                erroriCreazionePDF++;
            }

            try {
                String datiAliquotaIVA = "";
                // Natura wins over the rate, as in the fund data: rate 0 with Natura N2.2 shows
                // the N2_2 description.
                if (linea.getNatura() != null) {
                    datiAliquotaIVA = ReceivedElectronicInvoicesNature.valueOf(linea.getNatura().value().replace(".", "_")).getDescription();
                } else if (linea.getAliquotaIVA() != null)
                    datiAliquotaIVA = N_FORMAT.format(linea.getAliquotaIVA());
                else datiAliquotaIVA = "";

                // The text is stored only when AliquotaIVA is present, so a line with Natura but
                // no rate keeps slot 9 null.
                if (linea.getAliquotaIVA() != null)
                    datiDettaglio[9] = datiAliquotaIVA;//ALIQUOIVA-NATURA
            } catch (Exception e) {
                log.error("Errore PDF dati dettaglio linee aliquota IVA o natura " + e);
                erroriCreazionePDF++;
            }

            try {
                if (linea.getRitenuta() != null)
                    datiDettaglio[10] = linea.getRitenuta().value();//RITENUTA
            } catch (Exception e) {
                log.error("Errore PDF dati dettaglio linee ritenuta " + e);
                erroriCreazionePDF++;
            }

            datiDettaglio[11] = linea.getRiferimentoAmministrazione();//RIFEAMMI

            // Management rows are collected in the same iteration as the line row, which keeps
            // both lists in line order.
            listadettagliolinea.add(getAltriDatiGestionali(linea.getAltriDatiGestionali(), linea.getNumeroLinea(), fattura));//altri dati gestionali
            listalinee.add(datiDettaglio);
        }
        listadettagliolineefattura.add(listadettagliolinea);
        return listalinee;
    }

    /**
     * Each code becomes "type, value"; a null type or value throws out to the caller's try.
     */
    private List<String> getTipoArticolo(List<CodiceArticoloType> codiceArticoloList) {
        if (codiceArticoloList.isEmpty()) return Collections.emptyList();
        List<String> DatiArticolo = new ArrayList<>();
        for (CodiceArticoloType codiceArticolo : codiceArticoloList) {
            String datiArticolo = codiceArticolo.getCodiceTipo().concat(", ").concat(codiceArticolo.getCodiceValore());
            DatiArticolo.add(datiArticolo);
        }
        return DatiArticolo;
    }

    /**
     * One five-slot row per entry, with the line number repeated in slot 0 so a flattened row
     * still shows which line it belongs to. Dates and numbers are formatted, and text is copied as
     * it is.
     */
    private List<Object[]> getAltriDatiGestionali(List<AltriDatiGestionaliType> altriDatiGestionaliList, int numeroLinea, Object[] fattura) {
        if (altriDatiGestionaliList.isEmpty()) return Collections.emptyList();
        List<Object[]> listalinee = new ArrayList<>();
        for (AltriDatiGestionaliType altriDatiGestionali : altriDatiGestionaliList) {
            Object[] datiGestionali = new Object[CAMPI_GESTIONALI.length];
            datiGestionali[0] = numeroLinea;//LINEA
            datiGestionali[1] = altriDatiGestionali.getTipoDato();//TIPODATO
            if (altriDatiGestionali.getRiferimentoTesto() != null)
                datiGestionali[2] = altriDatiGestionali.getRiferimentoTesto();//RIFETESTO

            try {
                if (altriDatiGestionali.getRiferimentoNumero() != null)
                    datiGestionali[3] = N_FORMAT.format(altriDatiGestionali.getRiferimentoNumero());//RIFENUME
            } catch (Exception e) {
                log.error("Errore PDF dati dettaglio linee riferimento numero " + e);
                erroriCreazionePDF++;
            }
            try {
                if (altriDatiGestionali.getRiferimentoData() != null)
                    datiGestionali[4] = convertXmlGregorianToString(df, altriDatiGestionali.getRiferimentoData());//RIFEDATA
            } catch (Exception e) {
                log.error("Errore PDF dati dettaglio linee riferimento data " + e);
                erroriCreazionePDF++;
            }
            listalinee.add(datiGestionali);
        }
        return listalinee;
    }

    /**
     * One six-slot row per VAT summary; each numeric field has its own try block.
     */
    private List<Object[]> getDatiRiepilogo(List<DatiRiepilogoType> datiRiepilogoList, Object[] fattura) {
        if (datiRiepilogoList.isEmpty()) return Collections.emptyList();
        List<Object[]> listariepilogo = new ArrayList<>();
        for (DatiRiepilogoType datiRiepilogo : datiRiepilogoList) {
            Object[] datiDettaglioRiepilogo = new Object[CAMPI_RIEPILOGO.length];

            String datiAliquotaIVA = null;
            try {
                if (datiRiepilogo.getNatura() != null)
                    datiAliquotaIVA = ReceivedElectronicInvoicesNature.valueOf(datiRiepilogo.getNatura().value().replace(".", "_")).getDescription();
                else if (datiRiepilogo.getEsigibilitaIVA() != null)
                    switch (datiRiepilogo.getEsigibilitaIVA()) {

                        case D:
                            datiAliquotaIVA = N_FORMAT.format(datiRiepilogo.getAliquotaIVA()) + " (IVA ad esigibilità differita)";
                            break;
                        case I:
                            datiAliquotaIVA = N_FORMAT.format(datiRiepilogo.getAliquotaIVA()) + " (IVA ad esigibilità immediata)";
                            break;
                        case S:
                            datiAliquotaIVA = N_FORMAT.format(datiRiepilogo.getAliquotaIVA()) + " (scissione dei pagamenti)";
                            break;

                    }
                else if (datiRiepilogo.getAliquotaIVA() != null)
                    datiAliquotaIVA = N_FORMAT.format(datiRiepilogo.getAliquotaIVA());
                else
                    datiAliquotaIVA = null;

                datiDettaglioRiepilogo[0] = datiAliquotaIVA;//"IVATOT"
            } catch (Exception e) {
                log.error("Errore PDF dati riepilogo aliquota IVA o natura " + e);
                erroriCreazionePDF++;
            }

            try {
                if (datiRiepilogo.getSpeseAccessorie() != null)
                    datiDettaglioRiepilogo[1] = N_FORMAT.format(datiRiepilogo.getSpeseAccessorie());//SPESEACC
            } catch (Exception e) {
                log.error("Errore PDF dati riepilogo spese accessorie " + e);
                erroriCreazionePDF++;
            }
            try {
                if (datiRiepilogo.getArrotondamento() != null)
                    datiDettaglioRiepilogo[2] = N_FORMAT.format(datiRiepilogo.getArrotondamento());//ARROSPES
            } catch (Exception e) {
                log.error("Errore PDF dati riepilogo arrotondamento " + e);
                erroriCreazionePDF++;
            }


            try {
                if (datiRiepilogo.getImponibileImporto() != null)
                    datiDettaglioRiepilogo[3] = N_FORMAT.format(datiRiepilogo.getImponibileImporto());//IMPOIMPO
            } catch (Exception e) {
                log.error("Errore PDF dati riepilogo imponibile importo " + e);
                erroriCreazionePDF++;
            }
            try {
                if (datiRiepilogo.getImposta() != null)
                    datiDettaglioRiepilogo[4] = N_FORMAT.format(datiRiepilogo.getImposta());//IMPOSTA
            } catch (Exception e) {
                log.error("Errore PDF dati riepilogo imposta " + e);
                erroriCreazionePDF++;
            }
            datiDettaglioRiepilogo[5] = datiRiepilogo.getRiferimentoNormativo();//RIFENORM
            listariepilogo.add(datiDettaglioRiepilogo);
        }
        return listariepilogo;
    }


    /**
     * DATAVET (32) gets the vehicle date and TOTPERCO (33) the total distance as given.
     */
    private void getDatiVeicoli(DatiVeicoliType datiVeicoli, Object[] fattura) {
        try {
            if (datiVeicoli.getData() != null)
                fattura[32] = convertXmlGregorianToString(df, datiVeicoli.getData());
            fattura[33] = datiVeicoli.getTotalePercorso();//TOTPERCO
        } catch (Exception e) {
            log.error("Errore PDF dati veicolo " + e);
            erroriCreazionePDF++;
        }

    }

    /**
     * Rebuilds CONDPAG for this body and returns one 20-slot row per DettaglioPagamento across all
     * blocks. Conditions are appended one per line: blocks TP01 then TP02 give "pagamento a rate
     * (TP01)\npagamento completo (TP02)\n".
     */
    private List<Object[]> getDatiPagamento(List<DatiPagamentoType> datiPagamentoList, Object[] fattura) {
        // Reset here as well as in getInvoiceBody, so each call starts from an empty string.
        datiCampiIntestazione[47] = "";
        if (datiPagamentoList.isEmpty()) return Collections.emptyList();

        List<Object[]> listaPagamento = new ArrayList<>();
        for (DatiPagamentoType datiPagamento : datiPagamentoList) {
            try {
                if (datiPagamento.getCondizioniPagamento() != null) {
                    switch (datiPagamento.getCondizioniPagamento()) {
                        case TP_01:
                            datiCampiIntestazione[47] = datiCampiIntestazione[47] + "pagamento a rate (TP01)" + "\n";
                            break;
                        case TP_02:
                            datiCampiIntestazione[47] = datiCampiIntestazione[47] + "pagamento completo (TP02)" + "\n";
                            break;
                        case TP_03:
                            datiCampiIntestazione[47] = datiCampiIntestazione[47] + "anticipo (TP03)" + "\n";
                            break;
                    }
                }


            } catch (Exception e) {
                log.error("Errore PDF dati pagamento condizioni pagamento " + e);
                erroriCreazionePDF++;
            }

            for (DettaglioPagamentoType dettaglioPagamento : datiPagamento.getDettaglioPagamento()) {
                Object[] datiDettaglioPagamento = new Object[CAMPI_PAGAMENTO.length];
                datiDettaglioPagamento[0] = dettaglioPagamento.getBeneficiario();//"BENEFICI",
                String mod = "Modalità: ";
                try {
                    // Each known MP code is shown as "Modalità: label (code)"; an unknown or null
                    // code stores null.
                    if (dettaglioPagamento.getModalitaPagamento() != null) {
                        switch (dettaglioPagamento.getModalitaPagamento()) {
                            case MP_01:
                                datiDettaglioPagamento[1] = mod + "contanti (MP01)";
                                break;

                            case MP_02:
                                datiDettaglioPagamento[1] = mod + "assegno (MP02)";
                                break;

                            case MP_03:
                                datiDettaglioPagamento[1] = mod + "assegno circolare (MP03)";
                                break;

                            case MP_04:
                                datiDettaglioPagamento[1] = mod + "contanti presso Tesoreria (MP04)";
                                break;

                            case MP_05:
                                datiDettaglioPagamento[1] = mod + "bonifico (MP05)";
                                break;

                            case MP_06:
                                datiDettaglioPagamento[1] = mod + "vaglia cambiario (MP06)";
                                break;

                            case MP_07:
                                datiDettaglioPagamento[1] = mod + "bollettino bancario (MP07)";
                                break;

                            case MP_08:
                                datiDettaglioPagamento[1] = mod + "carta di pagamento (MP08)";
                                break;

                            case MP_09:
                                datiDettaglioPagamento[1] = mod + "RID (MP09)";
                                break;

                            case MP_10:
                                datiDettaglioPagamento[1] = mod + "RID utenze (MP10)";
                                break;

                            case MP_11:
                                datiDettaglioPagamento[1] = mod + "RID veloce (MP11)";
                                break;

                            case MP_12:
                                datiDettaglioPagamento[1] = mod + "RIBA (MP12)";
                                break;

                            case MP_13:
                                datiDettaglioPagamento[1] = mod + "MAV (MP13)";
                                break;

                            case MP_14:
                                datiDettaglioPagamento[1] = mod + "quietanza erario (MP14)";
                                break;

                            case MP_15:
                                datiDettaglioPagamento[1] = mod + "giroconto su conti di contabilità speciale (MP15)";
                                break;

                            case MP_16:
                                datiDettaglioPagamento[1] = mod + "domiciliazione bancaria (MP16)";
                                break;

                            case MP_17:
                                datiDettaglioPagamento[1] = mod + "domiciliazione postale (MP17)";
                                break;

                            case MP_18:
                                datiDettaglioPagamento[1] = mod + "bollettino di c/c postale (MP18)";
                                break;

                            case MP_19:
                                datiDettaglioPagamento[1] = mod + "SEPA Direct Debit (MP19)";
                                break;

                            case MP_20:
                                datiDettaglioPagamento[1] = mod + "SEPA Direct Debit CORE (MP20)";
                                break;

                            case MP_21:
                                datiDettaglioPagamento[1] = mod + "SEPA Direct Debit B2B (MP21)";
                                break;

                            case MP_22:
                                datiDettaglioPagamento[1] = mod + "Trattenuta su somme già riscosse (MP22)";
                                break;

                            case MP_23:
                                datiDettaglioPagamento[1] = mod + "PagoPA (MP23)";
                                break;
                            default:
                                datiDettaglioPagamento[1] = null;
                        }
                    } else datiDettaglioPagamento[1] = null;
                } catch (Exception e) {
                    log.error("Errore PDF dati pagamento modalità pagamento " + e);
                    erroriCreazionePDF++;
                }


                try {
                    if (dettaglioPagamento.getDataRiferimentoTerminiPagamento() != null)
                        datiDettaglioPagamento[2] = "Data rif.: ".concat(convertXmlGregorianToString(df, dettaglioPagamento.getDataRiferimentoTerminiPagamento()));//DATATERPAG
                } catch (Exception e) {
                    log.error("Errore PDF dati pagamento data riferimento termini pagamento " + e);
                    erroriCreazionePDF++;
                }

                // Optional text fields get a label prefix when present and null otherwise, so
                // setVisibile hides a column that no row uses.
                datiDettaglioPagamento[3] =
                        Optional.ofNullable(dettaglioPagamento.getGiorniTerminiPagamento()).map(se -> "Giorni term.: ".concat(se.toString())).orElse(null);//GIORNIPAG
                try {
                    if (dettaglioPagamento.getDataScadenzaPagamento() != null)
                        datiDettaglioPagamento[4] = "Data scad.: ".concat(convertXmlGregorianToString(df, dettaglioPagamento.getDataScadenzaPagamento()));//DATASCPAG
                } catch (Exception e) {
                    log.error("Errore PDF dati pagamento data scadenza pagamento " + e);
                    erroriCreazionePDF++;
                }
                try {
                    if (dettaglioPagamento.getImportoPagamento() != null)
                        datiDettaglioPagamento[5] = N_FORMAT.format(dettaglioPagamento.getImportoPagamento());//IMPOPAG
                } catch (Exception e) {
                    log.error("Errore PDF dati pagamento importo pagamento " + e);
                    erroriCreazionePDF++;
                }
                datiDettaglioPagamento[6] =
                        Optional.ofNullable(dettaglioPagamento.getCodUfficioPostale()).map(se -> "Ufficio postale: ".concat(se)).orElse(null);//UFFICIOPOS


                try {
                    // Surname and name are joined as "Cognome Nome" when both exist; otherwise
                    // whichever one is present is stored.
                    if (dettaglioPagamento.getCognomeQuietanzante() != null && dettaglioPagamento.getNomeQuietanzante() != null)
                        datiDettaglioPagamento[7] = dettaglioPagamento.getCognomeQuietanzante().concat(" ").concat(dettaglioPagamento.getNomeQuietanzante());//COGNOQUI
                    else if (dettaglioPagamento.getCognomeQuietanzante() != null)
                        datiDettaglioPagamento[7] = dettaglioPagamento.getCognomeQuietanzante();//COGNOQUI
                    else if (dettaglioPagamento.getNomeQuietanzante() != null)
                        datiDettaglioPagamento[7] = dettaglioPagamento.getNomeQuietanzante();
                } catch (Exception e) {
                    log.error("Errore PDF dati pagamento denominazione o nome e cognome " + e);
                    erroriCreazionePDF++;
                }

                datiDettaglioPagamento[8] = dettaglioPagamento.getCFQuietanzante();//CODFIQUI CFQUIETANZANTE
                datiDettaglioPagamento[9] =
                        Optional.ofNullable(dettaglioPagamento.getTitoloQuietanzante()).map(se -> "Titolo: ".concat(se)).orElse(null);//TITOLQUI
                datiDettaglioPagamento[10] =
                        Optional.ofNullable(dettaglioPagamento.getIstitutoFinanziario()).map(se -> "Istituto finanziario: ".concat(se)).orElse(null);//ISTIFINAN
                datiDettaglioPagamento[11] =
                        Optional.ofNullable(dettaglioPagamento.getIBAN()).map(se -> "IBAN: ".concat(se)).orElse(null);//IBAN
                datiDettaglioPagamento[12] =
                        Optional.ofNullable(dettaglioPagamento.getABI()).map(se -> "ABI: ".concat(se)).orElse(null);//ABI
                datiDettaglioPagamento[13] =
                        Optional.ofNullable(dettaglioPagamento.getCAB()).map(se -> "CAB: ".concat(se)).orElse(null);//CAB
                datiDettaglioPagamento[14] =
                        Optional.ofNullable(dettaglioPagamento.getBIC()).map(se -> "BIC: ".concat(se)).orElse(null);//BIC
                try {
                    if (dettaglioPagamento.getScontoPagamentoAnticipato() != null)
                        datiDettaglioPagamento[15] = N_FORMAT.format(dettaglioPagamento.getScontoPagamentoAnticipato());//"SCONTANT"
                } catch (Exception e) {
                    log.error("Errore PDF dati pagamento sconto pagamento anticipato " + e);
                    erroriCreazionePDF++;
                }
                try {
                    if (dettaglioPagamento.getDataLimitePagamentoAnticipato() != null)
                        datiDettaglioPagamento[16] = "Data limite: " + convertXmlGregorianToString(df, dettaglioPagamento.getDataLimitePagamentoAnticipato());//DATAANT
                } catch (Exception e) {
                    log.error("Errore PDF dati pagamento data limite pagamento anticipato " + e);
                    erroriCreazionePDF++;
                }
                datiDettaglioPagamento[17] =
                        Optional.ofNullable(dettaglioPagamento.getPenalitaPagamentiRitardati()).map(se -> "Penalità: ".concat(se.toString())).orElse(null);//PENARITA
                try {
                    if (dettaglioPagamento.getDataDecorrenzaPenale() != null)
                        datiDettaglioPagamento[18] = "Data dec.: " + convertXmlGregorianToString(df, dettaglioPagamento.getDataDecorrenzaPenale());//DATAPENA
                } catch (Exception e) {
                    log.error("Errore PDF dati pagamento data decorrenza penale " + e);
                    erroriCreazionePDF++;
                }
                datiDettaglioPagamento[19] =
                        Optional.ofNullable(dettaglioPagamento.getCodicePagamento()).map(se -> "Codice pagamento: ".concat(se)).orElse(null);//CODIPAG
                listaPagamento.add(datiDettaglioPagamento);
            }


        }

        return listaPagamento;
    }


    /**
     * Marks each column that is non-null in at least one row. indicatore[0..endid) holds the
     * column indices not yet seen. When one is found, it is marked "true", replaced by the last
     * unseen index, the range shrinks and the same position is tested again. Example with three
     * columns and row {null, "x", "y"}: 1 is found and replaced by 2, 2 is found, endid drops from
     * 3 to 1, and only column 0 is left. Rows must be at least as long as visibilita.
     */
    private void setVisibile(Stream<Object[]> listafat, String[] visibilita) {
        // One extra slot holds the -1 sentinel; positions removed from the range are also set to
        // -1.
        int[] indicatore = new int[visibilita.length + 1];
        int endid = visibilita.length;
        indicatore[visibilita.length] = -1;
        for (int i = 0; i < visibilita.length; i++)
            indicatore[i] = i;

        // The whole stream is still read after every column has been found; the inner loop then
        // does nothing.
        for (Iterator<Object[]> it1 = listafat.iterator(); it1.hasNext(); ) {
            Object[] rec = it1.next();
            for (int i = 0; i < endid; i++) {
                // An empty string counts as a value, so fields stored as "" (for example the
                // fund's empty ALIQIVA) make their column visible.
                if (rec[indicatore[i]] != null) {
                    visibilita[indicatore[i]] = "true";
                    indicatore[i] = indicatore[endid - 1];
                    indicatore[endid - 1] = -1;
                    endid--; //e rimuove anche l'ultimo
                    // Without this step, the index moved into position i would be skipped for this
                    // row.
                    i--; //per riprovare il corrente, cambiato con l'ultimo
                }
            }
        }
    }


}
