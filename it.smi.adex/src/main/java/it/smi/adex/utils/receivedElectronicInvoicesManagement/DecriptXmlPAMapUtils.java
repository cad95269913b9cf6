/*
 * Flattens a parsed electronic invoice, with its header and one or more bodies, into string-valued
 * column maps keyed by short field codes, and bundles them into a DecriptedInvoice. The public
 * entry point resets the static state and fills the header map once. It then walks each body,
 * where helpers append rows to per-invoice lists; those lists are gathered into outer lists
 * indexed by invoice order. All state is static and shared by the helpers, so a run must go
 * through the synchronized entry point. Text values are wrapped in single quotes, numbers and
 * dates are stored bare, and the XML flag decides whether absent values become empty entries.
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
import it.smi.adex.cantieri.utils.YardEnvironment;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.math.BigDecimal;
import java.sql.Blob;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;

/**
 * Has no instance state: every member is static. The helpers pass data to each other only through
 * the static maps, lists and counters declared below, and the entry point re-creates those on each
 * call before any helper reads them.
 */
public class DecriptXmlPAMapUtils {
	//Contatori voci distinte
	private static int progressivoFattura = 0;
	/**
	 * Row counters for the child row kinds. Each one feeds the PROGRIGA, PROGLINEA or similar key
	 * of the rows it numbers. The entry point zeroes all of them at the start of every body, so
	 * numbering restarts at 1 for each invoice. Some helpers also reset or preset their own
	 * counter for line-scoped numbering. progressivoFattura is different: it numbers the bodies
	 * and is reset once per call.
	 */
	private static int progressivoCassaPrevidenziale = 0;
	private static int progressivoscontoMaggiorazione = 0;
	private static int progressivoCausale = 0;
	private static int progressivoDatiSAL = 0;
	private static int progressivoDDT = 0;
	private static int progressivoDatiOrdineAcquisto = 0;
	private static int progressivoDatiContratto = 0;
	private static int progressivoDatiConvenzione = 0;
	private static int progressivoDatiRicezione = 0;
	private static int progressivoDatiFattureCollegate = 0;
	private static int progressivoTipoArticolo = 0;
	private static int progressivoAltriDatiGestionali = 0;
	private static int progressivoDatiRiepilogo = 0;
	private static int progressivoDatiPagamento = 0;
	private static int progressivoAllegati = 0;
	private static int progressivoDettaglioLinee = 0;
	private static int progressivoDatiRitenuta = 0;
	
	//Testata
	private static Map<String, String> mapFTXCI00F;
	//Fatture
	private static ArrayList<Map<String, String>> arrayFTXCF00F = new ArrayList<Map<String, String>>();
	/**
	 * Row of the body being walked. Every child helper copies PROGID and PROGFATT from it, so it
	 * must be created and stamped before getInvoiceBody runs. Helpers for document data,
	 * transport, vehicles and the main invoice also write their keys straight into it.
	 */
	private static Map<String, String> mapFTXCF00F;
	//Cassa Previdenziale	
	private static ArrayList<ArrayList<Map<String, String>>> listFTXCV00F = new ArrayList<ArrayList<Map<String, String>>>();
	/**
	 * Each group follows the same three-level shape. The map is the row under construction, the
	 * array holds the rows of the current body, and the outer list holds one array per body. After
	 * each body the entry point appends the array, so listFTXCV00F.get(i) belongs to PROGFATT i+1.
	 */
	private static ArrayList<Map<String, String>> arrayFTXCV00F = new ArrayList<Map<String, String>>();
	/**
	 * Reassigned to a new HashMap before every row. Rows already added to the array are therefore
	 * never overwritten by the next one.
	 */
	private static Map<String, String> mapFTXCV00F;
	//Sconto o Magiorazione
	private static ArrayList<ArrayList<Map<String, String>>> listFTXCS00F = new ArrayList<ArrayList<Map<String, String>>>();
	/**
	 * Holds discount rows from both levels in one list per invoice. Document-level discounts carry
	 * LINEA 0, and line-level discounts carry the progressive of their line.
	 */
	private static ArrayList<Map<String, String>> arrayFTXCS00F = new ArrayList<Map<String, String>>();
	private static Map<String, String> mapFTXCS00F;
	//Causale
	private static ArrayList<ArrayList<Map<String, String>>> listFTXCK00F = new ArrayList<ArrayList<Map<String, String>>>();
	/**
	 * One row per causale text of the document, numbered by PROGCOMME.
	 */
	private static ArrayList<Map<String, String>> arrayFTXCK00F = new ArrayList<Map<String, String>>();
	private static Map<String, String> mapFTXCK00F;
	//Dati Ordine
	private static ArrayList<ArrayList<Map<String, String>>> listFTXCO00F = new ArrayList<ArrayList<Map<String, String>>>();
	/**
	 * Rows carry LINEA 0 when the reference names no line. Otherwise LINEA is the mapped line
	 * progressive, and a reference naming several lines gives one row for each of them. The
	 * contract, convention, receipt and linked-invoice groups below follow the same scheme.
	 */
	private static ArrayList<Map<String, String>> arrayFTXCO00F = new ArrayList<Map<String, String>>();
	private static Map<String, String> mapFTXCO00F;
	//Dati Contratto
	private static ArrayList<ArrayList<Map<String, String>>> listFTXCT00F = new ArrayList<ArrayList<Map<String, String>>>();
	private static ArrayList<Map<String, String>> arrayFTXCT00F = new ArrayList<Map<String, String>>();
	private static Map<String, String> mapFTXCT00F;
	//Dati Convenzione
	private static ArrayList<ArrayList<Map<String, String>>> listFTXCZ00F = new ArrayList<ArrayList<Map<String, String>>>();
	private static ArrayList<Map<String, String>> arrayFTXCZ00F = new ArrayList<Map<String, String>>();
	private static Map<String, String> mapFTXCZ00F;
	//Dati Ricezione
	private static ArrayList<ArrayList<Map<String, String>>> listFTXCD00F = new ArrayList<ArrayList<Map<String, String>>>();
	private static ArrayList<Map<String, String>> arrayFTXCD00F = new ArrayList<Map<String, String>>();
	private static Map<String, String> mapFTXCD00F;
	//Fatture Collegate
	private static ArrayList<ArrayList<Map<String, String>>> listFTXCG00F = new ArrayList<ArrayList<Map<String, String>>>();
	private static ArrayList<Map<String, String>> arrayFTXCG00F = new ArrayList<Map<String, String>>();
	private static Map<String, String> mapFTXCG00F;
	//Dati SAL
	private static ArrayList<ArrayList<Map<String, String>>> listFTXCA00F = new ArrayList<ArrayList<Map<String, String>>>();
	/**
	 * One row per SAL entry. It holds only the phase reference besides the keys shared by all
	 * rows.
	 */
	private static ArrayList<Map<String, String>> arrayFTXCA00F = new ArrayList<Map<String, String>>();
	private static Map<String, String> mapFTXCA00F;
	//Dati DDT
	private static ArrayList<ArrayList<Map<String, String>>> listFTXCB00F = new ArrayList<ArrayList<Map<String, String>>>();
	/**
	 * One row per DDT, or per DDT and referenced line. PROGLINEA is numbered within each LINEA
	 * value.
	 */
	private static ArrayList<Map<String, String>> arrayFTXCB00F = new ArrayList<Map<String, String>>();
	private static Map<String, String> mapFTXCB00F;
	//Dettaglio Linee fattura
	private static ArrayList<ArrayList<Map<String, String>>> listFTXCL00F = new ArrayList<ArrayList<Map<String, String>>>();
	/**
	 * One row per invoice line. Its LINEA is the sequential progressive that the article code,
	 * other-management-data and discount rows reuse to point back at it.
	 */
	private static ArrayList<Map<String, String>> arrayFTXCL00F = new ArrayList<Map<String, String>>();
	private static Map<String, String> mapFTXCL00F;
	//Codice identificatibo articolo
	private static ArrayList<ArrayList<Map<String, String>>> listFTXCR00F = new ArrayList<ArrayList<Map<String, String>>>();
	/**
	 * Article code rows, keyed by LINEA plus PROGTIPAR. PROGTIPAR restarts at 1 for every line.
	 */
	private static ArrayList<Map<String, String>> arrayFTXCR00F = new ArrayList<Map<String, String>>();
	private static Map<String, String> mapFTXCR00F;
	//Dati Altri Gestionali
	private static ArrayList<ArrayList<Map<String, String>>> listFTXCJ00F = new ArrayList<ArrayList<Map<String, String>>>();
	/**
	 * Other-management-data rows, keyed by LINEA plus PROGLINEA. PROGLINEA restarts at 1 for every
	 * line.
	 */
	private static ArrayList<Map<String, String>> arrayFTXCJ00F = new ArrayList<Map<String, String>>();
	private static Map<String, String> mapFTXCJ00F;
	//Dati di Riepilogo
	private static ArrayList<ArrayList<Map<String, String>>> listFTXCQ00F = new ArrayList<ArrayList<Map<String, String>>>();
	/**
	 * Summary rows by VAT rate or nature, numbered by PROGRIGA per invoice.
	 */
	private static ArrayList<Map<String, String>> arrayFTXCQ00F = new ArrayList<Map<String, String>>();
	private static Map<String, String> mapFTXCQ00F;
	//Dati di Pagamento
	private static ArrayList<ArrayList<Map<String, String>>> listFTXCM00F = new ArrayList<ArrayList<Map<String, String>>>();
	/**
	 * Payment detail rows. Each one also carries the condition of the payment block it came from.
	 */
	private static ArrayList<Map<String, String>> arrayFTXCM00F = new ArrayList<Map<String, String>>();
	private static Map<String, String> mapFTXCM00F;
	//Allegati
	private static ArrayList<ArrayList<Map<String, Object>>> listFTXCU00F = new ArrayList<ArrayList<Map<String, Object>>>();
	/**
	 * Typed with Object values because BLOBALL holds a java.sql.Blob instead of a string.
	 */
	private static ArrayList<Map<String, Object>> arrayFTXCU00F = new ArrayList<Map<String, Object>>();
	private static Map<String, Object> mapFTXCU00F;
	//Ritenuta
	private static ArrayList<ArrayList<Map<String, String>>> listFTXCY00F = new ArrayList<ArrayList<Map<String, String>>>();
	/**
	 * Withholding rows, numbered by PROGRIGA per invoice. In XML mode this list gains a single
	 * empty row when the document has none.
	 */
	private static ArrayList<Map<String, String>> arrayFTXCY00F = new ArrayList<Map<String, String>>();
	private static Map<String, String> mapFTXCY00F;
	
	/**
	 * Result of the latest call. It is replaced by a new object each time and is only returned,
	 * never read back by this class.
	 */
	private static DecriptedInvoice decriptedInvoice = null;
	
	//true se l'importazione arriva da XML: non viene creato il blob degli allegati e gli attributi mancanti vengono inseriti con valore vuoto
	private static boolean isXmlCalling = false;
	
	/**
	 * Used only to report a failure while building an attachment blob.
	 */
	private static final Logger log = Logger.getLogger(DecriptXmlPAMapUtils.class);
	
	/**
	 * Entry point, synchronized on the class because every helper writes the shared static fields.
	 * progId is copied into every body row and, through it, into every child row as PROGID.
	 * Returns a new DecriptedInvoice whose collections were all created during this call.
	 */
	public synchronized static DecriptedInvoice getDecriptedXmlPAMapUtils(String progId, String nomeFile, FatturaElettronicaType invoices, boolean isCalledFomXml) {
		// Must be set before any helper runs, since every helper reads it to decide whether a
		// missing value becomes an empty entry or is left out. It keeps this value until the next
		// call.
		isXmlCalling = isCalledFomXml;
		// Builds a fresh header map. NFATTURE and DOWNLOAD are added right after, so both are
		// present whatever the mode.
		getInvoiceHeader(invoices.getFatturaElettronicaHeader());
		
		// Counts the bodies: a file with three bodies gives NFATTURE 3. A BigDecimal built from an
		// int prints as a plain integer, without a decimal point.
		mapFTXCI00F.put("NFATTURE", new BigDecimal(invoices.getFatturaElettronicaBody().size()).toString());
		// Stored as two single quotes, which is the quoted empty text. Missing values elsewhere
		// use the bare empty string instead.
		mapFTXCI00F.put("DOWNLOAD", "''");
		
		// Restarts body numbering, so the first body of every call gets PROGFATT 1.
		progressivoFattura = 0;
		
		// The body list and all outer lists are replaced, not cleared. Collections handed out in
		// an earlier result are therefore not touched by later calls.
		arrayFTXCF00F = new ArrayList<Map<String, String>>();
		
		// Each outer list gains exactly one entry per body, even an empty one. This keeps its
		// index aligned with arrayFTXCF00F.
		listFTXCA00F = new ArrayList<ArrayList<Map<String, String>>>();		
		listFTXCV00F = new ArrayList<ArrayList<Map<String, String>>>();		
		listFTXCS00F = new ArrayList<ArrayList<Map<String, String>>>();		
		listFTXCK00F = new ArrayList<ArrayList<Map<String, String>>>();		
		listFTXCO00F = new ArrayList<ArrayList<Map<String, String>>>();		
		listFTXCT00F = new ArrayList<ArrayList<Map<String, String>>>();
		listFTXCZ00F = new ArrayList<ArrayList<Map<String, String>>>();
		listFTXCD00F = new ArrayList<ArrayList<Map<String, String>>>();
		listFTXCG00F = new ArrayList<ArrayList<Map<String, String>>>();
		listFTXCB00F = new ArrayList<ArrayList<Map<String, String>>>();
		listFTXCL00F = new ArrayList<ArrayList<Map<String, String>>>();
		listFTXCR00F = new ArrayList<ArrayList<Map<String, String>>>();
		listFTXCJ00F = new ArrayList<ArrayList<Map<String, String>>>();	
		listFTXCQ00F = new ArrayList<ArrayList<Map<String, String>>>();
		listFTXCM00F = new ArrayList<ArrayList<Map<String, String>>>();
		listFTXCU00F = new ArrayList<ArrayList<Map<String, Object>>>();
		listFTXCY00F = new ArrayList<ArrayList<Map<String, String>>>();
		
		// Bodies are processed in file order. Their position becomes PROGFATT and the index in
		// every outer list.
		for (FatturaElettronicaBodyType invoice : invoices.getFatturaElettronicaBody()) {
			progressivoCassaPrevidenziale = 0;
			mapFTXCF00F = new HashMap<String, String>();
			// PROGID and PROGFATT must be in the row before getInvoiceBody runs, because every
			// child helper copies them from here.
			mapFTXCF00F.put("PROGID", progId);
			// Incremented before use, so the first body is numbered 1 and the second 2.
			progressivoFattura += 1;
			mapFTXCF00F.put("PROGFATT", new BigDecimal(progressivoFattura).toString());
			// Every body row starts with STATOF set to the quoted letter A, whatever the body
			// contains.
			mapFTXCF00F.put("STATOF", "'A'");
			
			// All child counters restart, so each invoice numbers its rows from 1. Helpers that
			// number per line or per reference list reset or preset their counter again
			// themselves.
			progressivoCassaPrevidenziale = 0;
			progressivoscontoMaggiorazione = 0;
			progressivoCausale = 0;
			progressivoDatiSAL = 0;
			progressivoDDT = 0;
			progressivoDatiOrdineAcquisto = 0;
			progressivoDatiContratto = 0;
			progressivoDatiConvenzione = 0;
			progressivoDatiRicezione = 0;
			progressivoDatiFattureCollegate = 0;
			progressivoTipoArticolo = 0;
			progressivoAltriDatiGestionali = 0;
			progressivoDatiRiepilogo = 0;
			progressivoDatiPagamento = 0;
			progressivoAllegati = 0;
			progressivoDettaglioLinee = 0;
			progressivoDatiRitenuta = 0;
			
			// New per-invoice arrays. The previous body's arrays are already held by the outer
			// lists, so reassigning here keeps them intact rather than emptying them.
			arrayFTXCV00F = new ArrayList<Map<String, String>>();
			arrayFTXCS00F = new ArrayList<Map<String, String>>();
			arrayFTXCK00F = new ArrayList<Map<String, String>>();
			arrayFTXCO00F = new ArrayList<Map<String, String>>();
			arrayFTXCT00F = new ArrayList<Map<String, String>>();
			arrayFTXCZ00F = new ArrayList<Map<String, String>>();
			arrayFTXCD00F = new ArrayList<Map<String, String>>();
			arrayFTXCG00F = new ArrayList<Map<String, String>>();
			arrayFTXCA00F = new ArrayList<Map<String, String>>();
			arrayFTXCB00F = new ArrayList<Map<String, String>>();
			arrayFTXCL00F = new ArrayList<Map<String, String>>();
			arrayFTXCR00F = new ArrayList<Map<String, String>>();
			arrayFTXCJ00F = new ArrayList<Map<String, String>>();
			arrayFTXCQ00F = new ArrayList<Map<String, String>>();
			arrayFTXCM00F = new ArrayList<Map<String, String>>();
			arrayFTXCU00F = new ArrayList<Map<String, Object>>();
			arrayFTXCY00F = new ArrayList<Map<String, String>>();
			
			// Fills mapFTXCF00F and the per-invoice arrays. It must run after the resets above and
			// before the adds below.
			getInvoiceBody(invoice);
			// Added only after the body is read, so the row already contains every key the helpers
			// put into it.
			arrayFTXCF00F.add(mapFTXCF00F);
			// Each outer list receives this body's array, empty or not, at the same index as the
			// body row.
			listFTXCA00F.add(arrayFTXCA00F);
			listFTXCV00F.add(arrayFTXCV00F);
			listFTXCS00F.add(arrayFTXCS00F);
			listFTXCK00F.add(arrayFTXCK00F);
			listFTXCO00F.add(arrayFTXCO00F);
			listFTXCT00F.add(arrayFTXCT00F);
			listFTXCZ00F.add(arrayFTXCZ00F);
			listFTXCD00F.add(arrayFTXCD00F);
			listFTXCG00F.add(arrayFTXCG00F);
			listFTXCB00F.add(arrayFTXCB00F);
			listFTXCL00F.add(arrayFTXCL00F);
			listFTXCR00F.add(arrayFTXCR00F);
			listFTXCJ00F.add(arrayFTXCJ00F);
			listFTXCQ00F.add(arrayFTXCQ00F);
			listFTXCM00F.add(arrayFTXCM00F);
			listFTXCU00F.add(arrayFTXCU00F);
			listFTXCY00F.add(arrayFTXCY00F);
		}
		
		// Wires the header map, body rows and all outer lists into the result. It gets references
		// to the collections built here.
		decriptedInvoice = new DecriptedInvoice();
		decriptedInvoice.setMapFTXCI00F(mapFTXCI00F);
		decriptedInvoice.setArrayFTXCF00F(arrayFTXCF00F);
		decriptedInvoice.setListFTXCA00F(listFTXCA00F);
		decriptedInvoice.setListFTXCV00F(listFTXCV00F);
		decriptedInvoice.setListFTXCS00F(listFTXCS00F);
		decriptedInvoice.setListFTXCK00F(listFTXCK00F);
		decriptedInvoice.setListFTXCO00F(listFTXCO00F);
		decriptedInvoice.setListFTXCT00F(listFTXCT00F);
		decriptedInvoice.setListFTXCZ00F(listFTXCZ00F);
		decriptedInvoice.setListFTXCD00F(listFTXCD00F);
		decriptedInvoice.setListFTXCG00F(listFTXCG00F);
		decriptedInvoice.setListFTXCB00F(listFTXCB00F);
		decriptedInvoice.setListFTXCL00F(listFTXCL00F);
		decriptedInvoice.setListFTXCR00F(listFTXCR00F);
		decriptedInvoice.setListFTXCJ00F(listFTXCJ00F);
		decriptedInvoice.setListFTXCQ00F(listFTXCQ00F);
		decriptedInvoice.setListFTXCM00F(listFTXCM00F);
		decriptedInvoice.setListFTXCU00F(listFTXCU00F);
		decriptedInvoice.setListFTXCY00F(listFTXCY00F);
		return decriptedInvoice;
	}
	
	private static synchronized void getInvoiceHeader(FatturaElettronicaHeaderType headerInvoice) {
		// Created here rather than in the entry point. Every header helper below writes into it,
		// so it must exist before they run.
		mapFTXCI00F = new HashMap<String, String>();
		// CDDITTA is present only when the yard module setting is on. Otherwise the key is absent
		// in both modes.
		if(SettingsUtils.isCantieriActive(false))
			mapFTXCI00F.put("CDDITTA", new StringBuilder("'").append(YardEnvironment.getAzienda()).append("'").toString());
		// Sections are read in a fixed order: transmission, supplier, supplier's fiscal
		// representative, customer, third party. Each one writes its own distinct keys.
		getDatiTrasmissione(headerInvoice);
		getCedentePrestatore(headerInvoice.getCedentePrestatore());
		// A missing representative passes null. The helper then writes only empty entries, and
		// only in XML mode.
		getRappresentanteFiscale(headerInvoice.getRappresentanteFiscale() != null ? headerInvoice.getRappresentanteFiscale().getDatiAnagrafici() : null);
		getCessionarioCommittente(headerInvoice.getCessionarioCommittente());
		// Same null handling as the representative: an absent third party gives empty entries in
		// XML mode and no keys otherwise.
		getTerzoIntermediarioOSoggettoEmittente(headerInvoice.getTerzoIntermediarioOSoggettoEmittente() != null ? headerInvoice.getTerzoIntermediarioOSoggettoEmittente().getDatiAnagrafici() : null);
		// Stores the enum's value(), the string used in the XML schema, between single quotes.
		if(headerInvoice.getSoggettoEmittente() != null) {
			mapFTXCI00F.put("SOGGEMIT", new StringBuilder("'").append(headerInvoice.getSoggettoEmittente().value()).append("'").toString());
		} else if (isXmlCalling) {
			mapFTXCI00F.put("SOGGEMIT", "");
		}
	}
	
	private static synchronized void getDatiTrasmissione(FatturaElettronicaHeaderType headerInvoice) {
		// DatiTrasmissione and its IdTrasmittente are read without a null check, so both must be
		// present. The optional fields below follow one rule: a present value is stored quoted,
		// and an absent one becomes an empty entry in XML mode or is left out otherwise.
		DatiTrasmissioneType datiTrasmissione = headerInvoice.getDatiTrasmissione();
		IdFiscaleType idTrasmissione = datiTrasmissione.getIdTrasmittente();
		if(idTrasmissione.getIdPaese() != null) {
			mapFTXCI00F.put("IDPAETRA", new StringBuilder("'").append(idTrasmissione.getIdPaese()).append("'").toString());
		} else if (isXmlCalling) {
			mapFTXCI00F.put("IDPAETRA", "");
		}
		if(idTrasmissione.getIdCodice() != null) {
			mapFTXCI00F.put("IDCODTRA", new StringBuilder("'").append(idTrasmissione.getIdCodice()).append("'").toString());
		} else if (isXmlCalling) {
			mapFTXCI00F.put("IDCODTRA", "");
		}
		if(datiTrasmissione.getProgressivoInvio() != null) {
			mapFTXCI00F.put("PROGRESS", new StringBuilder("'").append(datiTrasmissione.getProgressivoInvio()).append("'").toString());
		} else if (isXmlCalling) {
			mapFTXCI00F.put("PROGRESS", "");
		}
		if(datiTrasmissione.getFormatoTrasmissione() != null) {
			// Enum fields are stored through value(), which is the string from the schema rather
			// than the Java constant name.
			mapFTXCI00F.put("FORMTRAS", new StringBuilder("'").append(datiTrasmissione.getFormatoTrasmissione().value()).append("'").toString());
		} else if (isXmlCalling) {
			mapFTXCI00F.put("FORMTRAS", "");
		}
		if(datiTrasmissione.getCodiceDestinatario() != null) {
			mapFTXCI00F.put("CODIDEST", new StringBuilder("'").append(datiTrasmissione.getCodiceDestinatario()).append("'").toString());
		} else if (isXmlCalling) {
			mapFTXCI00F.put("CODIDEST", "");
		}
		// The contacts block is optional. A missing block is handled exactly like a missing phone
		// and a missing email.
		ContattiTrasmittenteType contattiTrasmittente = datiTrasmissione.getContattiTrasmittente();
		if (contattiTrasmittente != null && contattiTrasmittente.getTelefono() != null) {
			mapFTXCI00F.put("TELETRAS", new StringBuilder("'").append(contattiTrasmittente.getTelefono()).append("'").toString());
		} else if (isXmlCalling) {
			mapFTXCI00F.put("TELETRAS", "");
		}
		if (contattiTrasmittente != null && contattiTrasmittente.getEmail() != null) {
			mapFTXCI00F.put("EMAITRAS", new StringBuilder("'").append(contattiTrasmittente.getEmail()).append("'").toString());
		} else if (isXmlCalling) {
			mapFTXCI00F.put("EMAITRAS", "");
		}
		// PEC address of the recipient, quoted like the other transmission fields.
		if(datiTrasmissione.getPECDestinatario() != null) {
			mapFTXCI00F.put("MAILPEC", new StringBuilder("'").append(datiTrasmissione.getPECDestinatario()).append("'").toString());
		} else if (isXmlCalling) {
			mapFTXCI00F.put("MAILPEC", "");
		}
	}
	
	private static synchronized void getCedentePrestatore(CedentePrestatoreType cedentePrestatore) {
		// Supplier section. Registry data and Sede are passed on and read without null checks, so
		// they must be present. The permanent establishment, REA and contacts helpers accept null.
		getDatiAnagraficiCedentePrestatore(cedentePrestatore.getDatiAnagrafici());
		getSedeCedentePrestatore(cedentePrestatore.getSede());
		getStabileOrganizzazioneCedentePrestatore(cedentePrestatore.getStabileOrganizzazione());
		getDatiIscrizioneReaCedentePrestatore(cedentePrestatore.getIscrizioneREA());
		getContattiCedentePrestatore(cedentePrestatore.getContatti());
		// Administration reference of the supplier, stored under RIFECED.
		if(cedentePrestatore.getRiferimentoAmministrazione() != null) {
			mapFTXCI00F.put("RIFECED", new StringBuilder("'").append(cedentePrestatore.getRiferimentoAmministrazione()).append("'").toString());
		} else if (isXmlCalling) {
			mapFTXCI00F.put("RIFECED", "");
		}
	}
	
	private static synchronized void getDatiAnagraficiCedentePrestatore(DatiAnagraficiCedenteType datiAnagraficiCedentePrestatore) {
		// Requires IdFiscaleIVA and Anagrafica to be present, since both are read without a null
		// check. The other fields follow the missing-value rule.
		IdFiscaleType idFiscaleIvaCedentePrestatore = datiAnagraficiCedentePrestatore.getIdFiscaleIVA();
		if(idFiscaleIvaCedentePrestatore.getIdPaese() != null) {
			mapFTXCI00F.put("IDPAECED", new StringBuilder("'").append(idFiscaleIvaCedentePrestatore.getIdPaese()).append("'").toString());
		} else if (isXmlCalling) {
			mapFTXCI00F.put("IDPAECED", "");
		}
		if(idFiscaleIvaCedentePrestatore.getIdCodice() != null) {
			mapFTXCI00F.put("IDCODCED", new StringBuilder("'").append(idFiscaleIvaCedentePrestatore.getIdCodice()).append("'").toString());
		} else if (isXmlCalling) {
			mapFTXCI00F.put("IDCODCED", "");
		}
		if(datiAnagraficiCedentePrestatore.getCodiceFiscale() != null) {
			mapFTXCI00F.put("CODFICED", new StringBuilder("'").append(datiAnagraficiCedentePrestatore.getCodiceFiscale()).append("'").toString());
		} else if (isXmlCalling) {
			mapFTXCI00F.put("CODFICED", "");
		}
		// Anagrafica supplies the name fields. A company usually fills Denominazione and a person
		// fills Nome and Cognome, and each one is checked on its own.
		AnagraficaType anagraficaCedentePrestatore = datiAnagraficiCedentePrestatore.getAnagrafica();
		if(anagraficaCedentePrestatore.getDenominazione() != null) {
			mapFTXCI00F.put("DENOMCED", new StringBuilder("'").append(anagraficaCedentePrestatore.getDenominazione()).append("'").toString());
		} else if (isXmlCalling) {
			mapFTXCI00F.put("DENOMCED", "");
		}
		if(anagraficaCedentePrestatore.getNome() != null) {
			mapFTXCI00F.put("NOMECED", new StringBuilder("'").append(anagraficaCedentePrestatore.getNome()).append("'").toString());
		} else if (isXmlCalling) {
			mapFTXCI00F.put("NOMECED", "");
		}
		if(anagraficaCedentePrestatore.getCognome() != null) {
			mapFTXCI00F.put("COGNOCED", new StringBuilder("'").append(anagraficaCedentePrestatore.getCognome()).append("'").toString());
		} else if (isXmlCalling) {
			mapFTXCI00F.put("COGNOCED", "");
		}
		if(anagraficaCedentePrestatore.getTitolo() != null) {
			mapFTXCI00F.put("TITOLCED", new StringBuilder("'").append(anagraficaCedentePrestatore.getTitolo()).append("'").toString());
		} else if (isXmlCalling) {
			mapFTXCI00F.put("TITOLCED", "");
		}
		if(anagraficaCedentePrestatore.getCodEORI() != null) {
			mapFTXCI00F.put("CEORICED", new StringBuilder("'").append(anagraficaCedentePrestatore.getCodEORI()).append("'").toString());
		} else if (isXmlCalling) {
			mapFTXCI00F.put("CEORICED", "");
		}
		// Professional register data. Each of its four fields is optional and stored
		// independently.
		if(datiAnagraficiCedentePrestatore.getAlboProfessionale() != null) {
			mapFTXCI00F.put("ALBOPROF", new StringBuilder("'").append(datiAnagraficiCedentePrestatore.getAlboProfessionale()).append("'").toString());
		} else if (isXmlCalling) {
			mapFTXCI00F.put("ALBOPROF", "");
		}
		if(datiAnagraficiCedentePrestatore.getProvinciaAlbo() != null) {
			mapFTXCI00F.put("PROVALBO", new StringBuilder("'").append(datiAnagraficiCedentePrestatore.getProvinciaAlbo()).append("'").toString());
		} else if (isXmlCalling) {
			mapFTXCI00F.put("PROVALBO", "");
		}
		if(datiAnagraficiCedentePrestatore.getNumeroIscrizioneAlbo() != null) {
			mapFTXCI00F.put("NUMEALBO", new StringBuilder("'").append(datiAnagraficiCedentePrestatore.getNumeroIscrizioneAlbo()).append("'").toString());
		} else if (isXmlCalling) {
			mapFTXCI00F.put("NUMEALBO", "");
		}
		// Builds yyyyMMdd by printing the year as it is and padding month and day to two digits:
		// month 3 and day 9 become 03 and 09. Dates are stored unquoted, unlike text fields.
		if(datiAnagraficiCedentePrestatore.getDataIscrizioneAlbo() != null) {
			String year = new BigDecimal(datiAnagraficiCedentePrestatore.getDataIscrizioneAlbo().getYear()).toString();
			String month = new BigDecimal(datiAnagraficiCedentePrestatore.getDataIscrizioneAlbo().getMonth()).toString();
			// The padding is needed because BigDecimal prints month 3 as 3. Without it, different
			// dates could produce strings of different lengths that no longer sort or compare as
			// text.
			month = month.length() == 1 ? new StringBuilder("0").append(month).toString() : month;
			String day = new BigDecimal(datiAnagraficiCedentePrestatore.getDataIscrizioneAlbo().getDay()).toString();	
			day = day.length() == 1 ? new StringBuilder("0").append(day).toString() : day;			
			String data = new StringBuilder().append(year).append(month).append(day).toString();
			mapFTXCI00F.put("DATAALBO", data);
		} else if (isXmlCalling) {
			mapFTXCI00F.put("DATAALBO", "");
		}
		// Tax regime enum, stored by its schema value between quotes.
		if(datiAnagraficiCedentePrestatore.getRegimeFiscale() != null) {
			mapFTXCI00F.put("REGIFISC", new StringBuilder("'").append(datiAnagraficiCedentePrestatore.getRegimeFiscale().value()).append("'").toString());
		} else if (isXmlCalling) {
			mapFTXCI00F.put("REGIFISC", "");
		}
	}
	
	private static synchronized void getSedeCedentePrestatore(IndirizzoType sedeCedentePrestatore) {
		// Sede is required: it is used without a null check, unlike the establishment address
		// handled next.
		if(sedeCedentePrestatore.getIndirizzo() != null) {
			mapFTXCI00F.put("INDICED", new StringBuilder("'").append(sedeCedentePrestatore.getIndirizzo()).append("'").toString());
		} else if (isXmlCalling) {
			mapFTXCI00F.put("INDICED", "");
		}
		if(sedeCedentePrestatore.getNumeroCivico() != null) {
			mapFTXCI00F.put("CIVICED", new StringBuilder("'").append(sedeCedentePrestatore.getNumeroCivico()).append("'").toString());
		}  else if (isXmlCalling) {
			mapFTXCI00F.put("CIVICED", "");
		}
		if(sedeCedentePrestatore.getCAP() != null) {
			mapFTXCI00F.put("CAPCED", new StringBuilder("'").append(sedeCedentePrestatore.getCAP()).append("'").toString());
		}  else if (isXmlCalling) {
			mapFTXCI00F.put("CAPCED", "");
		}
		if(sedeCedentePrestatore.getComune() != null) {
			mapFTXCI00F.put("COMUCED", new StringBuilder("'").append(sedeCedentePrestatore.getComune()).append("'").toString());
		}  else if (isXmlCalling) {
			mapFTXCI00F.put("COMUCED", "");
		}
		if(sedeCedentePrestatore.getProvincia() != null) {
			mapFTXCI00F.put("PROVCED", new StringBuilder("'").append(sedeCedentePrestatore.getProvincia()).append("'").toString());
		} else if (isXmlCalling) {
			mapFTXCI00F.put("PROVCED", "");
		}
		if(sedeCedentePrestatore.getNazione() != null) {
			mapFTXCI00F.put("NAZICED", new StringBuilder("'").append(sedeCedentePrestatore.getNazione()).append("'").toString());
		} else if (isXmlCalling) {
			mapFTXCI00F.put("NAZICED", "");
		}
	}
	
	private static synchronized void getStabileOrganizzazioneCedentePrestatore(IndirizzoType stabileOrganizzazioneCedentePrestatore) {
		// The permanent establishment is optional. Each field checks the block for null, so a
		// missing block gives six empty entries in XML mode and none otherwise.
		if(stabileOrganizzazioneCedentePrestatore != null && stabileOrganizzazioneCedentePrestatore.getIndirizzo() != null) {
			mapFTXCI00F.put("INDISTAB", new StringBuilder("'").append(stabileOrganizzazioneCedentePrestatore.getIndirizzo()).append("'").toString());
		} else if (isXmlCalling) {
			mapFTXCI00F.put("INDISTAB", "");
		}
		if(stabileOrganizzazioneCedentePrestatore != null && stabileOrganizzazioneCedentePrestatore.getNumeroCivico() != null) {
			mapFTXCI00F.put("CIVISTAB", new StringBuilder("'").append(stabileOrganizzazioneCedentePrestatore.getNumeroCivico()).append("'").toString());
		}  else if (isXmlCalling) {
			mapFTXCI00F.put("CIVISTAB", "");
		}
		if(stabileOrganizzazioneCedentePrestatore != null && stabileOrganizzazioneCedentePrestatore.getCAP() != null) {
			mapFTXCI00F.put("CAPSTAB", new StringBuilder("'").append(stabileOrganizzazioneCedentePrestatore.getCAP()).append("'").toString());
		}  else if (isXmlCalling) {
			mapFTXCI00F.put("CAPSTAB", "");
		}
		if(stabileOrganizzazioneCedentePrestatore != null && stabileOrganizzazioneCedentePrestatore.getComune() != null) {
			mapFTXCI00F.put("COMUSTAB", new StringBuilder("'").append(stabileOrganizzazioneCedentePrestatore.getComune()).append("'").toString());
		}  else if (isXmlCalling) {
			mapFTXCI00F.put("COMUSTAB", "");
		}
		if(stabileOrganizzazioneCedentePrestatore != null && stabileOrganizzazioneCedentePrestatore.getProvincia() != null) {
			mapFTXCI00F.put("PROVSTAB", new StringBuilder("'").append(stabileOrganizzazioneCedentePrestatore.getProvincia()).append("'").toString());
		} else if (isXmlCalling) {
			mapFTXCI00F.put("PROVSTAB", "");
		}
		if(stabileOrganizzazioneCedentePrestatore != null && stabileOrganizzazioneCedentePrestatore.getNazione() != null) {
			mapFTXCI00F.put("NAZISTAB", new StringBuilder("'").append(stabileOrganizzazioneCedentePrestatore.getNazione()).append("'").toString());
		} else if (isXmlCalling) {
			mapFTXCI00F.put("NAZISTAB", "");
		}
	}
	
	private static synchronized void getDatiIscrizioneReaCedentePrestatore(IscrizioneREAType datiIscrizioneReaCedentePrestatore) {
		// REA data, optional as a whole. Each field checks the block for null before reading it.
		if(datiIscrizioneReaCedentePrestatore != null && datiIscrizioneReaCedentePrestatore.getUfficio() != null) {
			mapFTXCI00F.put("UFFIREA", new StringBuilder("'").append(datiIscrizioneReaCedentePrestatore.getUfficio()).append("'").toString());
		} else if (isXmlCalling) {
			mapFTXCI00F.put("UFFIREA", "");
		}
		if(datiIscrizioneReaCedentePrestatore != null && datiIscrizioneReaCedentePrestatore.getNumeroREA() != null) {
			mapFTXCI00F.put("NUMEREA", new StringBuilder("'").append(datiIscrizioneReaCedentePrestatore.getNumeroREA()).append("'").toString());
		}  else if (isXmlCalling) {
			mapFTXCI00F.put("NUMEREA", "");
		}
		// Share capital is numeric, so it is stored unquoted through toString. The other REA
		// fields are quoted.
		if(datiIscrizioneReaCedentePrestatore != null && datiIscrizioneReaCedentePrestatore.getCapitaleSociale() != null) {
			mapFTXCI00F.put("CAPISOCI", datiIscrizioneReaCedentePrestatore.getCapitaleSociale().toString());
		} else if (isXmlCalling) {
			mapFTXCI00F.put("CAPISOCI", "");
		}
		// Sole-shareholder and liquidation flags are enums, stored by value() between quotes.
		if(datiIscrizioneReaCedentePrestatore != null && datiIscrizioneReaCedentePrestatore.getSocioUnico() != null) {
			mapFTXCI00F.put("SOCIOUNI", new StringBuilder("'").append(datiIscrizioneReaCedentePrestatore.getSocioUnico().value()).append("'").toString());
		} else if (isXmlCalling) {
			mapFTXCI00F.put("SOCIOUNI", "");
		}
		if(datiIscrizioneReaCedentePrestatore != null && datiIscrizioneReaCedentePrestatore.getStatoLiquidazione() != null) {
			mapFTXCI00F.put("STATLIQU", new StringBuilder("'").append(datiIscrizioneReaCedentePrestatore.getStatoLiquidazione().value()).append("'").toString());
		} else if (isXmlCalling) {
			mapFTXCI00F.put("STATLIQU", "");
		}
	}
	
	private static synchronized void getContattiCedentePrestatore(ContattiType contattiCedentePrestatore) {
		// Supplier contacts, optional. Phone, fax and email each follow the missing-value rule
		// independently.
		if(contattiCedentePrestatore != null && contattiCedentePrestatore.getTelefono() != null){
			mapFTXCI00F.put("TELECONT", new StringBuilder("'").append(contattiCedentePrestatore.getTelefono()).append("'").toString());
		} else if (isXmlCalling) {
			mapFTXCI00F.put("TELECONT", "");
		}
		if(contattiCedentePrestatore != null && contattiCedentePrestatore.getFax() != null){
			mapFTXCI00F.put("FAXCONT", new StringBuilder("'").append(contattiCedentePrestatore.getFax()).append("'").toString());
		} else if (isXmlCalling) {
			mapFTXCI00F.put("FAXCONT", "");
		}
		if(contattiCedentePrestatore != null && contattiCedentePrestatore.getEmail() != null){
			mapFTXCI00F.put("EMAICONT", new StringBuilder("'").append(contattiCedentePrestatore.getEmail()).append("'").toString());
		} else if (isXmlCalling) {
			mapFTXCI00F.put("EMAICONT", "");
		}
	}
	
	private static synchronized void getRappresentanteFiscale(DatiAnagraficiRappresentanteType datiAnagraficiRappresentanteFiscale) {
		// Receives null from getInvoiceHeader when there is no representative. The nested
		// IdFiscaleIVA and Anagrafica are derived without failing, so every field falls back to
		// the missing-value rule.
		IdFiscaleType idFiscaleIvaRappresentanteFiscale = datiAnagraficiRappresentanteFiscale != null ? datiAnagraficiRappresentanteFiscale.getIdFiscaleIVA() : null;
		if(idFiscaleIvaRappresentanteFiscale != null && idFiscaleIvaRappresentanteFiscale.getIdPaese() != null) {
			mapFTXCI00F.put("IDPAERAP", new StringBuilder("'").append(idFiscaleIvaRappresentanteFiscale.getIdPaese()).append("'").toString());
		} else if (isXmlCalling) {
			mapFTXCI00F.put("IDPAERAP", "");
		}
		if(idFiscaleIvaRappresentanteFiscale != null && idFiscaleIvaRappresentanteFiscale.getIdCodice() != null) {
			mapFTXCI00F.put("IDCODRAP", new StringBuilder("'").append(idFiscaleIvaRappresentanteFiscale.getIdCodice()).append("'").toString());
		} else if (isXmlCalling) {
			mapFTXCI00F.put("IDCODRAP", "");
		}
		// CODFIRAP comes from the registry block itself, not from the nested Anagrafica.
		if(datiAnagraficiRappresentanteFiscale != null && datiAnagraficiRappresentanteFiscale.getCodiceFiscale() != null) {
			mapFTXCI00F.put("CODFIRAP", new StringBuilder("'").append(datiAnagraficiRappresentanteFiscale.getCodiceFiscale()).append("'").toString());
		} else if (isXmlCalling) {
			mapFTXCI00F.put("CODFIRAP", "");
		}
		// A null registry block gives a null Anagrafica, which turns the five name fields into
		// missing values.
		AnagraficaType anagraficaRappresentanteFiscale = datiAnagraficiRappresentanteFiscale != null ? datiAnagraficiRappresentanteFiscale.getAnagrafica() : null;
		if(anagraficaRappresentanteFiscale != null && anagraficaRappresentanteFiscale.getDenominazione() != null) {
			mapFTXCI00F.put("DENOMRAP", new StringBuilder("'").append(anagraficaRappresentanteFiscale.getDenominazione()).append("'").toString());
		}  else if (isXmlCalling) {
			mapFTXCI00F.put("DENOMRAP", "");
		}
		if(anagraficaRappresentanteFiscale != null && anagraficaRappresentanteFiscale.getNome() != null) {
			mapFTXCI00F.put("NOMERAP", new StringBuilder("'").append(anagraficaRappresentanteFiscale.getNome()).append("'").toString());
		}  else if (isXmlCalling) {
			mapFTXCI00F.put("NOMERAP", "");
		}
		if(anagraficaRappresentanteFiscale != null && anagraficaRappresentanteFiscale.getCognome() != null) {
			mapFTXCI00F.put("COGNORAP", new StringBuilder("'").append(anagraficaRappresentanteFiscale.getCognome()).append("'").toString());
		}  else if (isXmlCalling) {
			mapFTXCI00F.put("COGNORAP", "");
		}
		if(anagraficaRappresentanteFiscale != null && anagraficaRappresentanteFiscale.getTitolo() != null) {
			mapFTXCI00F.put("TITOLRAP", new StringBuilder("'").append(anagraficaRappresentanteFiscale.getTitolo()).append("'").toString());
		}  else if (isXmlCalling) {
			mapFTXCI00F.put("TITOLRAP", "");
		}
		if(anagraficaRappresentanteFiscale != null && anagraficaRappresentanteFiscale.getCodEORI() != null) {
			mapFTXCI00F.put("CEORIRAP", new StringBuilder("'").append(anagraficaRappresentanteFiscale.getCodEORI()).append("'").toString());
		} else if (isXmlCalling) {
			mapFTXCI00F.put("CEORIRAP", "");
		}
	}
	
	private static synchronized void getCessionarioCommittente(CessionarioCommittenteType cessionarioCommittente) {
		// Customer section. Each sub-block receives null when the customer is absent, so a missing
		// customer yields only empty entries, and only in XML mode.
		getDatiAnagraficiCessionarioCommittente(cessionarioCommittente != null ? cessionarioCommittente.getDatiAnagrafici() : null);
		getSedeCessionarioCommittente(cessionarioCommittente != null ? cessionarioCommittente.getSede() : null);
		getStabileOrganizzazioneCessionarioCommittente(cessionarioCommittente != null ? cessionarioCommittente.getStabileOrganizzazione() : null);
		// Customer's fiscal representative, handled by its own helper because its type holds the
		// name fields directly.
		getRappresentanteFiscaleCessionarioCommittente(cessionarioCommittente != null ? cessionarioCommittente.getRappresentanteFiscale() : null);
	}
	
	private static synchronized void getDatiAnagraficiCessionarioCommittente(DatiAnagraficiCessionarioType datiAnagraficiCessionarioCommittente) {
		// Same derivation as the supplier's representative: IdFiscaleIVA and Anagrafica are read
		// only when their parent block exists.
		IdFiscaleType idFiscaleIvaCessionarioCommittente = datiAnagraficiCessionarioCommittente != null ? datiAnagraficiCessionarioCommittente.getIdFiscaleIVA() : null;
		if(idFiscaleIvaCessionarioCommittente != null && idFiscaleIvaCessionarioCommittente.getIdPaese() != null) {
			mapFTXCI00F.put("IDPAECES", new StringBuilder("'").append(idFiscaleIvaCessionarioCommittente.getIdPaese()).append("'").toString());
		} else if (isXmlCalling) {
			mapFTXCI00F.put("IDPAECES", "");
		}
		if(idFiscaleIvaCessionarioCommittente != null && idFiscaleIvaCessionarioCommittente.getIdCodice() != null) {
			mapFTXCI00F.put("IDCODCES", new StringBuilder("'").append(idFiscaleIvaCessionarioCommittente.getIdCodice()).append("'").toString());
		} else if (isXmlCalling) {
			mapFTXCI00F.put("IDCODCES", "");
		}
		if(datiAnagraficiCessionarioCommittente != null && datiAnagraficiCessionarioCommittente.getCodiceFiscale() != null) {
			mapFTXCI00F.put("CODFICES", new StringBuilder("'").append(datiAnagraficiCessionarioCommittente.getCodiceFiscale()).append("'").toString());
		} else if (isXmlCalling) {
			mapFTXCI00F.put("CODFICES", "");
		}
		// Anagrafica is null when the registry block is null, so the five name fields below are
		// written only as missing values.
		AnagraficaType anagraficaCessionarioCommittente = datiAnagraficiCessionarioCommittente != null ? datiAnagraficiCessionarioCommittente.getAnagrafica() : null;
		if(anagraficaCessionarioCommittente != null && anagraficaCessionarioCommittente.getDenominazione() != null) {
			mapFTXCI00F.put("DENOMCES", new StringBuilder("'").append(anagraficaCessionarioCommittente.getDenominazione()).append("'").toString());
		} else if (isXmlCalling) {
			mapFTXCI00F.put("DENOMCES", "");
		}
		if(anagraficaCessionarioCommittente != null && anagraficaCessionarioCommittente.getNome() != null) {
			mapFTXCI00F.put("NOMECES", new StringBuilder("'").append(anagraficaCessionarioCommittente.getNome()).append("'").toString());
		} else if (isXmlCalling) {
			mapFTXCI00F.put("NOMECES", "");
		}
		if(anagraficaCessionarioCommittente != null && anagraficaCessionarioCommittente.getCognome() != null) {
			mapFTXCI00F.put("COGNOCES", new StringBuilder("'").append(anagraficaCessionarioCommittente.getCognome()).append("'").toString());
		} else if (isXmlCalling) {
			mapFTXCI00F.put("COGNOCES", "");
		}
		if(anagraficaCessionarioCommittente != null && anagraficaCessionarioCommittente.getTitolo() != null) {
			mapFTXCI00F.put("TITOLCES", new StringBuilder("'").append(anagraficaCessionarioCommittente.getTitolo()).append("'").toString());
		} else if (isXmlCalling) {
			mapFTXCI00F.put("TITOLCES", "");
		}
		if(anagraficaCessionarioCommittente != null && anagraficaCessionarioCommittente.getCodEORI() != null) {
			mapFTXCI00F.put("CEORICES", new StringBuilder("'").append(anagraficaCessionarioCommittente.getCodEORI()).append("'").toString());
		} else if (isXmlCalling) {
			mapFTXCI00F.put("CEORICES", "");
		}
	}
	
	private static synchronized void getSedeCessionarioCommittente(IndirizzoType sedeCessionarioCommittente) {
		// Customer headquarters. Unlike the supplier Sede, a null address here is tolerated and
		// handled per field.
		if(sedeCessionarioCommittente != null && sedeCessionarioCommittente.getIndirizzo() != null) {
			mapFTXCI00F.put("INDICES", new StringBuilder("'").append(sedeCessionarioCommittente.getIndirizzo()).append("'").toString());
		} else if (isXmlCalling) {
			mapFTXCI00F.put("INDICES", "");
		}
		if(sedeCessionarioCommittente != null && sedeCessionarioCommittente.getNumeroCivico() != null) {
			mapFTXCI00F.put("CIVICES", new StringBuilder("'").append(sedeCessionarioCommittente.getNumeroCivico()).append("'").toString());
		}  else if (isXmlCalling) {
			mapFTXCI00F.put("CIVICES", "");
		}
		if(sedeCessionarioCommittente != null && sedeCessionarioCommittente.getCAP() != null) {
			mapFTXCI00F.put("CAPCES", new StringBuilder("'").append(sedeCessionarioCommittente.getCAP()).append("'").toString());
		} else if (isXmlCalling) {
			mapFTXCI00F.put("CAPCES", "");
		}
		if(sedeCessionarioCommittente != null && sedeCessionarioCommittente.getComune() != null) {
			mapFTXCI00F.put("COMUCES", new StringBuilder("'").append(sedeCessionarioCommittente.getComune()).append("'").toString());
		} else if (isXmlCalling) {
			mapFTXCI00F.put("COMUCES", "");
		}
		if(sedeCessionarioCommittente != null && sedeCessionarioCommittente.getProvincia() != null) {
			mapFTXCI00F.put("PROVCES", new StringBuilder("'").append(sedeCessionarioCommittente.getProvincia()).append("'").toString());
		} else if (isXmlCalling) {
			mapFTXCI00F.put("PROVCES", "");
		}
		if(sedeCessionarioCommittente != null && sedeCessionarioCommittente.getNazione() !=null ) {
			mapFTXCI00F.put("NAZICES", new StringBuilder("'").append(sedeCessionarioCommittente.getNazione()).append("'").toString());
		} else if (isXmlCalling) {
			mapFTXCI00F.put("NAZICES", "");
		}
	}
	
	private static synchronized void getStabileOrganizzazioneCessionarioCommittente(IndirizzoType stabileOrganizzazioneCessionarioCommittente) {
		// Customer's permanent establishment. The keys end in STAO to keep them apart from the
		// supplier's STAB keys.
		if(stabileOrganizzazioneCessionarioCommittente != null && stabileOrganizzazioneCessionarioCommittente.getIndirizzo() != null) {
			mapFTXCI00F.put("INDISTAO", new StringBuilder("'").append(stabileOrganizzazioneCessionarioCommittente.getIndirizzo()).append("'").toString());
		} else if (isXmlCalling) {
			mapFTXCI00F.put("INDISTAO", "");
		}
		if(stabileOrganizzazioneCessionarioCommittente != null && stabileOrganizzazioneCessionarioCommittente.getNumeroCivico() != null) {
			mapFTXCI00F.put("CIVISTAO", new StringBuilder("'").append(stabileOrganizzazioneCessionarioCommittente.getNumeroCivico()).append("'").toString());
		} else if (isXmlCalling) {
			mapFTXCI00F.put("CIVISTAO", "");
		}
		if(stabileOrganizzazioneCessionarioCommittente != null && stabileOrganizzazioneCessionarioCommittente.getCAP() != null) {
			mapFTXCI00F.put("CAPSTAO", new StringBuilder("'").append(stabileOrganizzazioneCessionarioCommittente.getCAP()).append("'").toString());
		} else if (isXmlCalling) {
			mapFTXCI00F.put("CAPSTAO", "");
		}
		if(stabileOrganizzazioneCessionarioCommittente != null && stabileOrganizzazioneCessionarioCommittente.getComune() != null) {
			mapFTXCI00F.put("COMUSTAO", new StringBuilder("'").append(stabileOrganizzazioneCessionarioCommittente.getComune()).append("'").toString());
		} else if (isXmlCalling) {
			mapFTXCI00F.put("COMUSTAO", "");
		}
		if(stabileOrganizzazioneCessionarioCommittente != null && stabileOrganizzazioneCessionarioCommittente.getProvincia() != null) {
			mapFTXCI00F.put("PROVSTAO", new StringBuilder("'").append(stabileOrganizzazioneCessionarioCommittente.getProvincia()).append("'").toString());
		} else if (isXmlCalling) {
			mapFTXCI00F.put("PROVSTAO", "");
		}
		if(stabileOrganizzazioneCessionarioCommittente != null && stabileOrganizzazioneCessionarioCommittente.getNazione() !=null ) {
			mapFTXCI00F.put("NAZISTAO", new StringBuilder("'").append(stabileOrganizzazioneCessionarioCommittente.getNazione()).append("'").toString());
		} else if (isXmlCalling) {
			mapFTXCI00F.put("NAZISTAO", "");
		}
	}
	
	private static synchronized void getRappresentanteFiscaleCessionarioCommittente(RappresentanteFiscaleCessionarioType datiAnagraficiRappresentanteFiscaleCessionarioCommittente) {
		// The representative's country and code go to IDFISRAF and IDCODRAF. The name fields are
		// read straight from the block, with no nested Anagrafica.
		IdFiscaleType idFiscaleIvaRappresentanteFiscaleCessionarioCommittente = datiAnagraficiRappresentanteFiscaleCessionarioCommittente != null ? datiAnagraficiRappresentanteFiscaleCessionarioCommittente.getIdFiscaleIVA() : null;
		if(idFiscaleIvaRappresentanteFiscaleCessionarioCommittente != null && idFiscaleIvaRappresentanteFiscaleCessionarioCommittente.getIdPaese() != null) {
			mapFTXCI00F.put("IDFISRAF", new StringBuilder("'").append(idFiscaleIvaRappresentanteFiscaleCessionarioCommittente.getIdPaese()).append("'").toString());
		} else if (isXmlCalling) {
			mapFTXCI00F.put("IDFISRAF", "");
		}
		if(idFiscaleIvaRappresentanteFiscaleCessionarioCommittente != null && idFiscaleIvaRappresentanteFiscaleCessionarioCommittente.getIdCodice() != null) {
			mapFTXCI00F.put("IDCODRAF", new StringBuilder("'").append(idFiscaleIvaRappresentanteFiscaleCessionarioCommittente.getIdCodice()).append("'").toString());
		} else if (isXmlCalling) {
			mapFTXCI00F.put("IDCODRAF", "");
		}
		// Only Denominazione, Nome and Cognome exist for this block. No title or EORI key is
		// produced.
		if(datiAnagraficiRappresentanteFiscaleCessionarioCommittente != null && datiAnagraficiRappresentanteFiscaleCessionarioCommittente.getDenominazione() != null) {
			mapFTXCI00F.put("DENOMRAF", new StringBuilder("'").append(datiAnagraficiRappresentanteFiscaleCessionarioCommittente.getDenominazione()).append("'").toString());
		}  else if (isXmlCalling) {
			mapFTXCI00F.put("DENOMRAF", "");
		}
		if(datiAnagraficiRappresentanteFiscaleCessionarioCommittente != null && datiAnagraficiRappresentanteFiscaleCessionarioCommittente.getNome() != null) {
			mapFTXCI00F.put("NOMERAF", new StringBuilder("'").append(datiAnagraficiRappresentanteFiscaleCessionarioCommittente.getNome()).append("'").toString());
		}  else if (isXmlCalling) {
			mapFTXCI00F.put("NOMERAF", "");
		}
		if(datiAnagraficiRappresentanteFiscaleCessionarioCommittente != null && datiAnagraficiRappresentanteFiscaleCessionarioCommittente.getCognome() != null) {
			mapFTXCI00F.put("COGNRAF", new StringBuilder("'").append(datiAnagraficiRappresentanteFiscaleCessionarioCommittente.getCognome()).append("'").toString());
		} else if (isXmlCalling) {
			mapFTXCI00F.put("COGNRAF", "");
		}
	}
	
	private static synchronized void getTerzoIntermediarioOSoggettoEmittente(DatiAnagraficiTerzoIntermediarioType datiAnagraficiTerzoIntermediarioOSoggettoEmittente) {
		// Third party or issuing subject. The issuer indicator itself is stored separately as
		// SOGGEMIT by getInvoiceHeader.
		IdFiscaleType idFiscaleIvaTerzoIntermediarioOSoggettoEmittente = datiAnagraficiTerzoIntermediarioOSoggettoEmittente != null ? datiAnagraficiTerzoIntermediarioOSoggettoEmittente.getIdFiscaleIVA() : null;
		if(idFiscaleIvaTerzoIntermediarioOSoggettoEmittente != null && idFiscaleIvaTerzoIntermediarioOSoggettoEmittente.getIdPaese() != null) {
			mapFTXCI00F.put("IDPAETER", new StringBuilder("'").append(idFiscaleIvaTerzoIntermediarioOSoggettoEmittente.getIdPaese()).append("'").toString());
		} else if (isXmlCalling) {
			mapFTXCI00F.put("IDPAETER", "");
		}
		if(idFiscaleIvaTerzoIntermediarioOSoggettoEmittente != null && idFiscaleIvaTerzoIntermediarioOSoggettoEmittente.getIdCodice() != null) {
			mapFTXCI00F.put("IDCODTER", new StringBuilder("'").append(idFiscaleIvaTerzoIntermediarioOSoggettoEmittente.getIdCodice()).append("'").toString());
		} else if (isXmlCalling) {
			mapFTXCI00F.put("IDCODTER", "");
		}
		if(datiAnagraficiTerzoIntermediarioOSoggettoEmittente != null && datiAnagraficiTerzoIntermediarioOSoggettoEmittente.getCodiceFiscale() != null) {
			mapFTXCI00F.put("CODFITER", new StringBuilder("'").append(datiAnagraficiTerzoIntermediarioOSoggettoEmittente.getCodiceFiscale()).append("'").toString());
		} else if (isXmlCalling) {
			mapFTXCI00F.put("CODFITER", "");
		}
		// Anagrafica is derived only when the registry block exists. Otherwise the name fields
		// become missing values.
		AnagraficaType anagraficaTerzoIntermediarioOSoggettoEmittente = datiAnagraficiTerzoIntermediarioOSoggettoEmittente != null ? datiAnagraficiTerzoIntermediarioOSoggettoEmittente.getAnagrafica() : null;
		if(anagraficaTerzoIntermediarioOSoggettoEmittente != null && anagraficaTerzoIntermediarioOSoggettoEmittente.getDenominazione() != null) {
			mapFTXCI00F.put("DENOMTER", new StringBuilder("'").append(anagraficaTerzoIntermediarioOSoggettoEmittente.getDenominazione()).append("'").toString());
		}  else if (isXmlCalling) {
			mapFTXCI00F.put("DENOMTER", "");
		}
		if(anagraficaTerzoIntermediarioOSoggettoEmittente != null && anagraficaTerzoIntermediarioOSoggettoEmittente.getNome() != null) {
			mapFTXCI00F.put("NOMETER", new StringBuilder("'").append(anagraficaTerzoIntermediarioOSoggettoEmittente.getNome()).append("'").toString());
		}  else if (isXmlCalling) {
			mapFTXCI00F.put("NOMETER", "");
		}
		if(anagraficaTerzoIntermediarioOSoggettoEmittente != null && anagraficaTerzoIntermediarioOSoggettoEmittente.getCognome() != null) {
			mapFTXCI00F.put("COGNOTER", new StringBuilder("'").append(anagraficaTerzoIntermediarioOSoggettoEmittente.getCognome()).append("'").toString());
		} else if (isXmlCalling) {
			mapFTXCI00F.put("COGNOTER", "");
		}
		if(anagraficaTerzoIntermediarioOSoggettoEmittente != null && anagraficaTerzoIntermediarioOSoggettoEmittente.getTitolo() != null) {
			mapFTXCI00F.put("TITOLTER", new StringBuilder("'").append(anagraficaTerzoIntermediarioOSoggettoEmittente.getTitolo()).append("'").toString());
		} else if (isXmlCalling) {
			mapFTXCI00F.put("TITOLTER", "");
		}
		if(anagraficaTerzoIntermediarioOSoggettoEmittente != null && anagraficaTerzoIntermediarioOSoggettoEmittente.getCodEORI() != null) {
			mapFTXCI00F.put("CEORITER", new StringBuilder("'").append(anagraficaTerzoIntermediarioOSoggettoEmittente.getCodEORI()).append("'").toString());
		} else if (isXmlCalling) {
			mapFTXCI00F.put("CEORITER", "");
		}
	}
	
	/**
	 * Order matters here. Goods and services run first because they fill the line map, which
	 * getDatiGenerali uses to turn referenced line numbers into LINEA values. Run the other way
	 * round, every line reference would map to 0.
	 */
	private static synchronized void getInvoiceBody(FatturaElettronicaBodyType invoice) {
		// Maps each NumeroLinea from the file to the sequential progressive assigned by
		// getDettaglioLinee. It is local to one body, so references never resolve to lines of
		// another invoice.
		Map<Integer, Integer> mappaProgressivoDettaglioLinee = new HashMap<>();
		getDatiBeniServizi(invoice.getDatiBeniServizi(), mappaProgressivoDettaglioLinee);
		getDatiGenerali(invoice.getDatiGenerali(), mappaProgressivoDettaglioLinee);
		if (invoice.getDatiVeicoli() != null) {
			getDatiVeicoli(invoice.getDatiVeicoli());
		}
		// Payment and attachment lists are read with size(), so their getters must return a list.
		// An empty list adds no rows in either mode.
		if (invoice.getDatiPagamento().size() != 0) {
			getDatiPagamento(invoice.getDatiPagamento());
		}
		// Attachments come last. Their rows depend only on PROGID and PROGFATT, not on the line
		// map.
		if(invoice.getAllegati().size() != 0) {
			getAllegati(invoice.getAllegati());
		}
	}

	/**
	 * Adds one row per attachment, numbered by PROGRIGA from 1 within the invoice. The method is
	 * not declared synchronized, and in the shown code it is reached only from getInvoiceBody
	 * while the entry point's lock is held.
	 */
	private static void getAllegati(List<AllegatiType> allegati) {
		for (AllegatiType allegatoType : allegati) {
			progressivoAllegati += 1;
			mapFTXCU00F = new HashMap<String, Object>();
			// Copied from the body row so the attachment row joins back to its invoice.
			mapFTXCU00F.put("PROGID", mapFTXCF00F.get("PROGID"));
			mapFTXCU00F.put("PROGFATT", mapFTXCF00F.get("PROGFATT"));
			mapFTXCU00F.put("PROGRIGA", new BigDecimal(progressivoAllegati).toString());
			
			if (allegatoType.getNomeAttachment() != null) {
				mapFTXCU00F.put("NOMEALL", new StringBuilder("'").append(allegatoType.getNomeAttachment()).append("'").toString());
			} else if (isXmlCalling) {
				mapFTXCU00F.put("NOMEALL", "");
			}
			if (allegatoType.getAlgoritmoCompressione() != null) {
				mapFTXCU00F.put("COMPALL", new StringBuilder("'").append(allegatoType.getAlgoritmoCompressione()).append("'").toString());
			} else if (isXmlCalling) {
				mapFTXCU00F.put("COMPALL", "");
			}
			if (allegatoType.getFormatoAttachment() != null) {
				mapFTXCU00F.put("EXTALL", new StringBuilder("'").append(allegatoType.getFormatoAttachment()).append("'").toString());
			} else if (isXmlCalling) {
				mapFTXCU00F.put("EXTALL", "");
			}
			if (allegatoType.getDescrizioneAttachment() != null) {
				mapFTXCU00F.put("DESCALL", new StringBuilder("'").append(allegatoType.getDescrizioneAttachment()).append("'").toString());
			} else if (isXmlCalling) {		
				mapFTXCU00F.put("DESCALL", "");
			}
			// The blob is built only outside XML mode. The Base64 text is decoded and written
			// starting at position 1, because JDBC Blob positions start at 1, not 0.
			if (allegatoType.getAttachment() != null && !isXmlCalling) {
				try {
					// Creates the blob from the connection returned by StatementFactory, so this
					// path needs a usable database connection.
					Blob fileBlob = StatementFactory.getConnection().createBlob();
					byte[] bytesToConvert = Base64.decodeBase64(allegatoType.getAttachment().getBytes());
					fileBlob.setBytes(1L, bytesToConvert);
					mapFTXCU00F.put("BLOBALL", fileBlob);
				} catch (Exception e) {
					// A failure while creating or filling the blob is logged, and the row is still
					// added, only without BLOBALL.
					log.error(new StringBuilder("Errore in creazione blob allegato: ").append(e).toString());
				}
			}
			// DIMALL is the decoded size in bytes and is computed in both modes. Every four Base64
			// characters decode to three bytes, so 4000 characters without padding give DIMALL
			// 3000.
			if (allegatoType.getAttachment() != null) {
				mapFTXCU00F.put("DIMALL", new BigDecimal(Base64.decodeBase64(allegatoType.getAttachment().getBytes()).length).toString());
			} else if (isXmlCalling) {
				mapFTXCU00F.put("DIMALL", "");
			}
			// Added even when decoding the blob failed, so the count of attachment rows always
			// matches the count of attachments.
			arrayFTXCU00F.add(mapFTXCU00F);
		}
		
	}

	/**
	 * Runs the document data first, then the correlated document lists, SAL, DDT, transport and
	 * the main invoice. Each correlated list is tagged with a two-letter code that
	 * getDatiDocumentiCorrelati uses to pick the row kind. The line map must already be filled
	 * when this runs.
	 */
	private static synchronized void getDatiGenerali(DatiGeneraliType datiGenerali, Map<Integer, Integer> mappaProgressivoDettaglioLinee) {
		getDatiGeneraliDocumento(datiGenerali.getDatiGeneraliDocumento());
		// Lists are processed only when non-empty, so an absent list adds no placeholder row, even
		// in XML mode.
		if (datiGenerali.getDatiOrdineAcquisto().size() != 0) {
			getDatiDocumentiCorrelati(datiGenerali.getDatiOrdineAcquisto(), "DO", mappaProgressivoDettaglioLinee);
		}
		if (datiGenerali.getDatiContratto().size() != 0) {
			getDatiDocumentiCorrelati(datiGenerali.getDatiContratto(), "DT", mappaProgressivoDettaglioLinee);
		}
		if (datiGenerali.getDatiConvenzione().size() != 0) {
			getDatiDocumentiCorrelati(datiGenerali.getDatiConvenzione(), "DZ", mappaProgressivoDettaglioLinee);
		}
		if (datiGenerali.getDatiRicezione().size() != 0) {
			getDatiDocumentiCorrelati(datiGenerali.getDatiRicezione(), "DD", mappaProgressivoDettaglioLinee);
		}
		if (datiGenerali.getDatiFattureCollegate().size() != 0) {
			getDatiDocumentiCorrelati(datiGenerali.getDatiFattureCollegate(), "DG", mappaProgressivoDettaglioLinee);
		}
		// SAL rows are not tied to invoice lines, so they don't need the line map.
		if (datiGenerali.getDatiSAL().size() != 0) {
			getDatiSAL(datiGenerali.getDatiSAL());
		}
		// DDT rows may reference lines, so the line map is passed along just as it is for the
		// correlated documents.
		if (datiGenerali.getDatiDDT().size() != 0) {
			getDatiDDTList(datiGenerali.getDatiDDT(), mappaProgressivoDettaglioLinee);
		}
		// Called even when transport data is absent, so XML mode can still fill the transport keys
		// with empty entries.
		getDatiTrasporto(datiGenerali.getDatiTrasporto());
		// The main invoice is handled only when present. Its keys are therefore absent in both
		// modes when there is none.
		if (datiGenerali.getFatturaPrincipale() != null) {
			getFatturaPrincipale(datiGenerali.getFatturaPrincipale());
		}
	}
	
	private static synchronized void getDatiGeneraliDocumento(DatiGeneraliDocumentoType datiGeneraliDocumento) {
		// The document block is checked for null on each field. A missing block gives empty
		// entries in XML mode for every key below.
		if(datiGeneraliDocumento != null && datiGeneraliDocumento.getTipoDocumento() != null) {
			mapFTXCF00F.put("TIPODOCU", new StringBuilder("'").append(datiGeneraliDocumento.getTipoDocumento().value()).append("'").toString());
		} else if (isXmlCalling) {
			mapFTXCF00F.put("TIPODOCU", "");
		}
		if(datiGeneraliDocumento != null && datiGeneraliDocumento.getDivisa() != null) {
			mapFTXCF00F.put("DIVISA", new StringBuilder("'").append(datiGeneraliDocumento.getDivisa()).append("'").toString());
		} else if (isXmlCalling) {
			mapFTXCF00F.put("DIVISA", "");
		}
		// Invoice date, stored as unquoted yyyyMMdd.
		if(datiGeneraliDocumento != null && datiGeneraliDocumento.getData() != null) {
			String year = new BigDecimal(datiGeneraliDocumento.getData().getYear()).toString();
			String month = new BigDecimal(datiGeneraliDocumento.getData().getMonth()).toString();
			month = month.length() == 1 ? new StringBuilder("0").append(month).toString() : month;
			String day = new BigDecimal(datiGeneraliDocumento.getData().getDay()).toString();
			day = day.length() == 1 ? new StringBuilder("0").append(day).toString() : day;			
			String data = new StringBuilder().append(year).append(month).append(day).toString();
			mapFTXCF00F.put("DATAFATT", data);
		}  else if (isXmlCalling) {
			mapFTXCF00F.put("DATAFATT", "");
		}
		// A non-null but empty number puts neither NUMEFATT nor NUMFATNUM, even in XML mode. Only
		// a null number gets the XML empty entries.
		if(datiGeneraliDocumento != null && datiGeneraliDocumento.getNumero() != null) {
			if (!datiGeneraliDocumento.getNumero().isEmpty()) {
				mapFTXCF00F.put("NUMEFATT", new StringBuilder("'").append(datiGeneraliDocumento.getNumero()).append("'").toString());
				// NUMFATNUM keeps only the digits of the invoice number and is stored unquoted.
				mapFTXCF00F.put("NUMFATNUM", getNumericInvoiceNumber(datiGeneraliDocumento.getNumero()));
			}
		}  else if (isXmlCalling) {
			mapFTXCF00F.put("NUMEFATT", "");
			mapFTXCF00F.put("NUMFATNUM", "");
		}
		// Withholding rows go to the FTXCY list and are written before the stamp duty and pension
		// fund data.
		getDatiRitenuta(datiGeneraliDocumento != null ? datiGeneraliDocumento.getDatiRitenuta() : null);
		// Stamp duty data is optional. Its virtual flag and amount are handled separately below.
		DatiBolloType datiBollo = datiGeneraliDocumento != null ? datiGeneraliDocumento.getDatiBollo() : null;
		if(datiBollo != null && datiBollo.getBolloVirtuale() != null) {
			mapFTXCF00F.put("BOLLOVI", new StringBuilder("'").append(datiBollo.getBolloVirtuale().value()).append("'").toString());
		}  else if (isXmlCalling) {
			mapFTXCF00F.put("BOLLOVI", "");
		}
		if(datiBollo != null && datiBollo.getImportoBollo() != null) {
			mapFTXCF00F.put("IMPBOLLO", datiBollo.getImportoBollo().toString());
		} else if (isXmlCalling) {
			mapFTXCF00F.put("IMPBOLLO", "");
		}
		getDatiCassaPrevidenziale(datiGeneraliDocumento != null ? datiGeneraliDocumento.getDatiCassaPrevidenziale() : null);
		// Document-level discounts are tagged LINEA 0, which keeps them apart from line discounts
		// carrying a line progressive in the same list.
		getScontoMaggiorazione(datiGeneraliDocumento != null ? datiGeneraliDocumento.getScontoMaggiorazione() : null, new BigDecimal(0));
		if(datiGeneraliDocumento != null && datiGeneraliDocumento.getImportoTotaleDocumento() != null) {
			mapFTXCF00F.put("IMPOTOT", datiGeneraliDocumento.getImportoTotaleDocumento().toString());
		} else if (isXmlCalling) {
			mapFTXCF00F.put("IMPOTOT", "");
		}
		if(datiGeneraliDocumento != null && datiGeneraliDocumento.getArrotondamento() != null) {
			mapFTXCF00F.put("ARROTON", datiGeneraliDocumento.getArrotondamento().toString());
		} else if (isXmlCalling) {
			mapFTXCF00F.put("ARROTON", "");
		}
		// Causale rows are added only when texts exist. Unlike withholding, no placeholder row is
		// created in XML mode.
		if(datiGeneraliDocumento != null && datiGeneraliDocumento.getCausale().size() != 0) {
			getCausale(datiGeneraliDocumento.getCausale());
		}
		// Art73 flag enum, stored by its schema value between quotes.
		if(datiGeneraliDocumento != null && datiGeneraliDocumento.getArt73() != null) {
			mapFTXCF00F.put("ART73", new StringBuilder("'").append(datiGeneraliDocumento.getArt73().value()).append("'").toString());
		} else if (isXmlCalling) {
			mapFTXCF00F.put("ART73", "");
		}
	}

	/**
	 * Adds one row per withholding, numbered by PROGRIGA from 1 per invoice. Type and payment
	 * reason are enums stored by value() in quotes, and amount and rate are stored unquoted.
	 */
	private static synchronized void getDatiRitenuta(List<DatiRitenutaType> list) {
		// In XML mode an empty list still yields exactly one row whose value fields are all empty.
		if (!list.isEmpty()) {
		for (DatiRitenutaType ritenuta : list) {
			progressivoDatiRitenuta += 1;
			mapFTXCY00F = new HashMap<String, String>();
			mapFTXCY00F.put("PROGID", mapFTXCF00F.get("PROGID"));
			mapFTXCY00F.put("PROGFATT", mapFTXCF00F.get("PROGFATT"));
			mapFTXCY00F.put("PROGRIGA", new BigDecimal(progressivoDatiRitenuta).toString());	
			
			if(ritenuta.getTipoRitenuta() != null) {
				mapFTXCY00F.put("TIPORITE", new StringBuilder("'").append(ritenuta.getTipoRitenuta().value()).append("'").toString());
			} else if (isXmlCalling) {
				mapFTXCY00F.put("TIPORITE", "");
			}
			if(ritenuta.getImportoRitenuta() != null) {
				mapFTXCY00F.put("IMPORITE", ritenuta.getImportoRitenuta().toString());
			}  else if (isXmlCalling) {
				mapFTXCY00F.put("IMPORITE", "");
			}
			if(ritenuta.getAliquotaRitenuta() != null) {
				mapFTXCY00F.put("ALIQRITE", ritenuta.getAliquotaRitenuta().toString());
			} else if (isXmlCalling) {
				mapFTXCY00F.put("ALIQRITE", "");
			}
			if(ritenuta.getCausalePagamento() != null) {
				mapFTXCY00F.put("CAUSAPAG", new StringBuilder("'").append(ritenuta.getCausalePagamento().value()).append("'").toString());
			} else if (isXmlCalling) {
				mapFTXCY00F.put("CAUSAPAG", "");
			}
			arrayFTXCY00F.add(mapFTXCY00F);
		}
		} else if (isXmlCalling) {
			// The placeholder takes the next PROGRIGA, which is 1 because the counter was zeroed
			// for this invoice.
			progressivoDatiRitenuta += 1;
			mapFTXCY00F = new HashMap<String, String>();
			mapFTXCY00F.put("PROGID", mapFTXCF00F.get("PROGID"));
			mapFTXCY00F.put("PROGFATT", mapFTXCF00F.get("PROGFATT"));
			mapFTXCY00F.put("PROGRIGA", new BigDecimal(progressivoDatiRitenuta).toString());
			mapFTXCY00F.put("TIPORITE", "");
			mapFTXCY00F.put("IMPORITE", "");
			mapFTXCY00F.put("ALIQRITE", "");
			mapFTXCY00F.put("CAUSAPAG", "");
			arrayFTXCY00F.add(mapFTXCY00F);
		}
	}
	
	/**
	 * Keeps each character that Integer.parseInt accepts on its own and drops the rest by catching
	 * the exception. FT-12/A3 gives 123, and a number without digits gives the empty string.
	 */
	private static synchronized String getNumericInvoiceNumber(String numeroFattura) {
		String onlyNumberString = "";
		// Walks one character at a time, so signs or separators between digits never join a
		// number: 1-2 gives 12.
		for (int i = 0; i < numeroFattura.length(); i++) {
			try {
				Integer.parseInt(numeroFattura.substring(i, i+1).toString());
				// Appends the original character instead of the parsed value, so leading zeros
				// survive (0042 stays 0042) and long numbers never overflow an int.
				onlyNumberString = onlyNumberString.trim().concat(numeroFattura.substring(i, i+1));
			} catch (Exception e) {
				// A non-digit only skips its own character; the scan goes on to the end of the
				// string.
				continue;		
			}	
		}
		// Returned as text, so callers get the digits exactly as they appeared.
		return onlyNumberString;
	}
	
	private static synchronized void 	getDatiCassaPrevidenziale(List<DatiCassaPrevidenzialeType> datiCassaPrevidenzialeList) {
		// Accepts null. A null or empty list is handled like a missing block, which gives a single
		// empty row in XML mode.
		if (datiCassaPrevidenzialeList != null && datiCassaPrevidenzialeList.size() != 0) {	
			for (DatiCassaPrevidenzialeType datiCassaPrevidenziale : datiCassaPrevidenzialeList) {
				progressivoCassaPrevidenziale += 1;
				mapFTXCV00F = new HashMap<String, String>();
				mapFTXCV00F.put("PROGID", mapFTXCF00F.get("PROGID"));
				mapFTXCV00F.put("PROGFATT", mapFTXCF00F.get("PROGFATT"));
				mapFTXCV00F.put("PROGRIGA", new BigDecimal(progressivoCassaPrevidenziale).toString());
				
				if (datiCassaPrevidenziale.getTipoCassa() != null) {
					mapFTXCV00F.put("TIPOCASS", new StringBuilder("'").append(datiCassaPrevidenziale.getTipoCassa().value()).append("'").toString());
				} else if (isXmlCalling) {
					mapFTXCV00F.put("TIPOCASS", "");
				}
				if (datiCassaPrevidenziale.getAlCassa() != null) {
					mapFTXCV00F.put("ALICASS", datiCassaPrevidenziale.getAlCassa().toString());
				} else if (isXmlCalling) {
					mapFTXCV00F.put("ALICASS", "");
				}
				if (datiCassaPrevidenziale.getImportoContributoCassa() != null) {
					mapFTXCV00F.put("IMPCOCAS", datiCassaPrevidenziale.getImportoContributoCassa().toString());
				} else if (isXmlCalling) {
					mapFTXCV00F.put("IMPCOCAS", "");
				}
				if (datiCassaPrevidenziale.getImponibileCassa() != null) {
					mapFTXCV00F.put("IMPOCASS", datiCassaPrevidenziale.getImponibileCassa().toString());
				} else if (isXmlCalling) {
					mapFTXCV00F.put("IMPOCASS", "");
				}
				if (datiCassaPrevidenziale.getAliquotaIVA() != null) {
					mapFTXCV00F.put("ALIQIVA", datiCassaPrevidenziale.getAliquotaIVA().toString());
				}  else if (isXmlCalling) {
					mapFTXCV00F.put("ALIQIVA", "");
				}
				if (datiCassaPrevidenziale.getRitenuta() != null) {
					mapFTXCV00F.put("RITECASS", new StringBuilder("'").append(datiCassaPrevidenziale.getRitenuta().value()).append("'").toString());
				} else if (isXmlCalling) {
					mapFTXCV00F.put("RITECASS", "");
				}
				if (datiCassaPrevidenziale.getNatura() != null) {
					// NATUCASS keeps the first two characters of the nature code and NATUCASS6
					// keeps the full code: a value N2.1 gives N2 and N2.1.
					mapFTXCV00F.put("NATUCASS", new StringBuilder("'").append(datiCassaPrevidenziale.getNatura().value().substring(0, 2)).append("'").toString());
					mapFTXCV00F.put("NATUCASS6", new StringBuilder("'").append(datiCassaPrevidenziale.getNatura().value()).append("'").toString());
				} else if (isXmlCalling) {
					mapFTXCV00F.put("NATUCASS", "");
					mapFTXCV00F.put("NATUCASS6", "");
				}
				if (datiCassaPrevidenziale.getRiferimentoAmministrazione() != null) {
					mapFTXCV00F.put("RIFECASS", new StringBuilder("'").append(datiCassaPrevidenziale.getRiferimentoAmministrazione()).append("'").toString());
				} else if (isXmlCalling) {
					mapFTXCV00F.put("RIFECASS", "");
				}

				arrayFTXCV00F.add(mapFTXCV00F);
			}
		} else if (isXmlCalling) {
			// The placeholder row has every value key set to the empty string, so its shape
			// matches a real pension fund row.
			progressivoCassaPrevidenziale += 1;
			mapFTXCV00F = new HashMap<String, String>();
			mapFTXCV00F.put("PROGID", mapFTXCF00F.get("PROGID"));
			mapFTXCV00F.put("PROGFATT", mapFTXCF00F.get("PROGFATT"));
			mapFTXCV00F.put("PROGRIGA", new BigDecimal(progressivoCassaPrevidenziale).toString());
			mapFTXCV00F.put("TIPOCASS", "");
			mapFTXCV00F.put("ALICASS", "");
			mapFTXCV00F.put("IMPCOCAS", "");
			mapFTXCV00F.put("IMPOCASS", "");
			mapFTXCV00F.put("ALIQIVA", "");
			mapFTXCV00F.put("RITECASS", "");
			mapFTXCV00F.put("NATUCASS", "");
			mapFTXCV00F.put("NATUCASS6", "");
			mapFTXCV00F.put("RIFECASS", "");
			arrayFTXCV00F.add(mapFTXCV00F);
		}
	}
	
	/**
	 * Shared by document and line discounts. linea is 0 for the document and the line progressive
	 * for a line. A non-empty list restarts numbering, so PROGRIGA counts the discounts of one
	 * call from 1.
	 */
	private static synchronized void getScontoMaggiorazione(List<ScontoMaggiorazioneType> scontoMaggiorazioneList, BigDecimal linea) {		
		if (scontoMaggiorazioneList.size() != 0) {
			progressivoscontoMaggiorazione = 0;
			for(ScontoMaggiorazioneType sconto : scontoMaggiorazioneList) {						
					progressivoscontoMaggiorazione += 1;
					mapFTXCS00F = new HashMap<String, String>();
					mapFTXCS00F.put("PROGID", mapFTXCF00F.get("PROGID"));
					mapFTXCS00F.put("PROGFATT", mapFTXCF00F.get("PROGFATT"));
					// LINEA is copied from the BigDecimal passed in: 0 for the document, or the
					// line progressive such as 3.
					mapFTXCS00F.put("LINEA", linea.toString());
					mapFTXCS00F.put("PROGRIGA", new BigDecimal(progressivoscontoMaggiorazione).toString());
					
					if (sconto.getTipo() != null) {
						mapFTXCS00F.put("TIPOSCO", new StringBuilder("'").append(sconto.getTipo().value()).append("'").toString());
					} else if (isXmlCalling) {
						mapFTXCS00F.put("TIPOSCO", "");
					}
					if (sconto.getPercentuale() != null) {
						mapFTXCS00F.put("PERCSCO", sconto.getPercentuale().toString());
					} else if (isXmlCalling) {
						mapFTXCS00F.put("PERCSCO", "");
					}
					if (sconto.getImporto() != null) {
						mapFTXCS00F.put("IMPOSCO", sconto.getImporto().toString());
					} else if (isXmlCalling) {
						mapFTXCS00F.put("IMPOSCO", "");
					}
					arrayFTXCS00F.add(mapFTXCS00F);
			}
		} else if (isXmlCalling) {
			// The placeholder increments without a reset, so its PROGRIGA follows whatever value
			// the previous call left in the counter.
			progressivoscontoMaggiorazione += 1;
			mapFTXCS00F = new HashMap<String, String>();
			mapFTXCS00F.put("PROGID", mapFTXCF00F.get("PROGID"));
			mapFTXCS00F.put("PROGFATT", mapFTXCF00F.get("PROGFATT"));
			mapFTXCS00F.put("LINEA", linea.toString());
			mapFTXCS00F.put("PROGRIGA", new BigDecimal(progressivoscontoMaggiorazione).toString());
			mapFTXCS00F.put("TIPOSCO", "");
			mapFTXCS00F.put("PERCSCO", "");
			mapFTXCS00F.put("IMPOSCO", "");
			arrayFTXCS00F.add(mapFTXCS00F);
		}
	}
	
	/**
	 * Numbers the texts by PROGCOMME from 1 per invoice, in the order they appear in the list.
	 */
	private static synchronized void getCausale(List<String> causaleList) {
		for(String causale : causaleList) {	
			progressivoCausale += 1;
			mapFTXCK00F = new HashMap<String, String>();
			mapFTXCK00F.put("PROGID", mapFTXCF00F.get("PROGID"));
			mapFTXCK00F.put("PROGFATT", mapFTXCF00F.get("PROGFATT"));
			mapFTXCK00F.put("PROGCOMME", new BigDecimal(progressivoCausale).toString());
			
			// A null entry still gets a row, with CAUSALE empty in XML mode and no CAUSALE key
			// otherwise.
			if (causale != null) {
				mapFTXCK00F.put("CAUSALE", new StringBuilder("'").append(causale).append("'").toString());
			} else if (isXmlCalling) {
				mapFTXCK00F.put("CAUSALE", "");
			}
			arrayFTXCK00F.add(mapFTXCK00F);
		}
	}
	
	/**
	 * Sends each reference to the row builder picked by type: DO order, DT contract, DZ
	 * convention, DD receipt, DG linked invoice. References without line numbers get LINEA 0.
	 * References naming several lines give one row per line.
	 */
	private static synchronized void getDatiDocumentiCorrelati(List<DatiDocumentiCorrelatiType> datiDocumentiCorrelatiList, String type, Map<Integer, Integer> mappaProgressivoDettaglioLinee) {
		// All five counters restart, so numbering is per list. Only the counter matching type is
		// used in a given call.
		progressivoDatiRicezione = 0;
		progressivoDatiFattureCollegate = 0;
		progressivoDatiOrdineAcquisto = 0;
		progressivoDatiContratto = 0;
		progressivoDatiConvenzione = 0;
		// Per-line counter keyed by the mapped LINEA text, so rows for the same line are numbered
		// 1, 2 and so on within this list.
		Map<String, Integer> progressivoPerLinea = new HashMap<>();
		for(DatiDocumentiCorrelatiType datiDocumenti : datiDocumentiCorrelatiList) {		
			if (datiDocumenti.getRiferimentoNumeroLinea().isEmpty()) {
				// An unknown type string adds no row, because the default branch is empty.
				switch (type) {
				case "DO":
					// Unlinked references share the type's counter and increment it from its
					// current value.
					getDatiOrdineAcquisto(datiDocumenti, "0");
					break;
				case "DT":
					getDatiContratto(datiDocumenti, "0");
					break;
				case "DZ":
					getDatiConvenzione(datiDocumenti, "0");
					break;
				case "DD":
					getDatiRicezione(datiDocumenti, "0");
					break;
				case "DG":
					getDatiFattureCollegate(datiDocumenti, "0");
					break;
				default:
				}		
			} else {
				for(Integer numeroLinea : datiDocumenti.getRiferimentoNumeroLinea()) {
					// Turns the file's line number into the progressive; a number matching no
					// parsed line becomes 0.
					String lineaCorrente = lineaNumber(mappaProgressivoDettaglioLinee, numeroLinea);
					int progressivoLinea = progressivoPerLinea.getOrDefault(lineaCorrente, 0);
					// All five counters get the same value because only the one matching type will
					// be incremented by the builder.
					progressivoDatiRicezione = progressivoLinea;
					progressivoDatiFattureCollegate = progressivoLinea;
					progressivoDatiOrdineAcquisto = progressivoLinea;
					progressivoDatiContratto = progressivoLinea;
					progressivoDatiConvenzione = progressivoLinea;
					// Stores the count after this row, matching the increment the builder is about
					// to make.
					progressivoPerLinea.put(lineaCorrente, progressivoLinea + 1);
					switch (type) {
					case "DO":
						// Resolves the same line number again, so the LINEA passed here equals
						// lineaCorrente.
						getDatiOrdineAcquisto(datiDocumenti, lineaNumber(mappaProgressivoDettaglioLinee, numeroLinea));
						break;
					case "DT":
						getDatiContratto(datiDocumenti, lineaNumber(mappaProgressivoDettaglioLinee, numeroLinea));
						break;
					case "DZ":
						getDatiConvenzione(datiDocumenti, lineaNumber(mappaProgressivoDettaglioLinee, numeroLinea));
						break;
					case "DD":
						getDatiRicezione(datiDocumenti, lineaNumber(mappaProgressivoDettaglioLinee, numeroLinea));
						break;
					case "DG":
						getDatiFattureCollegate(datiDocumenti, lineaNumber(mappaProgressivoDettaglioLinee, numeroLinea));
						break;
					default:
					}
				}
			}	
		}
	}
	
	private static synchronized void getDatiOrdineAcquisto(DatiDocumentiCorrelatiType datiOrdineAcquisto, String numeroLinea) {
		// The counter may have been preset by getDatiDocumentiCorrelati for line-scoped numbering.
		// The value after the increment becomes PROGLINEA.
		progressivoDatiOrdineAcquisto += 1;
		mapFTXCO00F = new HashMap<String, String>();
		mapFTXCO00F.put("PROGID", mapFTXCF00F.get("PROGID"));
		mapFTXCO00F.put("PROGFATT", mapFTXCF00F.get("PROGFATT"));
		// LINEA holds 0 for an unlinked reference or the line progressive passed by the caller.
		mapFTXCO00F.put("LINEA", numeroLinea.toString());
		mapFTXCO00F.put("PROGLINEA", new BigDecimal(progressivoDatiOrdineAcquisto).toString());
		
		if(datiOrdineAcquisto.getIdDocumento() != null) {
			mapFTXCO00F.put("IDDOORD", new StringBuilder("'").append(datiOrdineAcquisto.getIdDocumento()).append("'").toString());
		} else if (isXmlCalling) {
			mapFTXCO00F.put("IDDOORD", "");
		}
		// Order date, stored as unquoted yyyyMMdd with month and day padded to two digits.
		if(datiOrdineAcquisto.getData() != null) {
			String year = new BigDecimal(datiOrdineAcquisto.getData().getYear()).toString();
			String month = new BigDecimal(datiOrdineAcquisto.getData().getMonth()).toString();
			month = month.length() == 1 ? new StringBuilder("0").append(month).toString() : month;
			String day = new BigDecimal(datiOrdineAcquisto.getData().getDay()).toString();
			day = day.length() == 1 ? new StringBuilder("0").append(day).toString() : day;			
			String data = new StringBuilder().append(year).append(month).append(day).toString();
			mapFTXCO00F.put("DATAORD", data);
		} else if (isXmlCalling) {
			mapFTXCO00F.put("DATAORD", "");
		}
		// NumItem, commessa, CUP and CIG are text and are stored quoted.
		if(datiOrdineAcquisto.getNumItem() != null) {
			mapFTXCO00F.put("ITEMORD", new StringBuilder("'").append(datiOrdineAcquisto.getNumItem()).append("'").toString());
		} else if (isXmlCalling) {
			mapFTXCO00F.put("ITEMORD", "");
		}
		if(datiOrdineAcquisto.getCodiceCommessaConvenzione() != null) {
			mapFTXCO00F.put("COMMEORD", new StringBuilder("'").append(datiOrdineAcquisto.getCodiceCommessaConvenzione()).append("'").toString());
		} else if (isXmlCalling) {
			mapFTXCO00F.put("COMMEORD", "");
		}
		if(datiOrdineAcquisto.getCodiceCUP() != null) {
			mapFTXCO00F.put("CUPORD", new StringBuilder("'").append(datiOrdineAcquisto.getCodiceCUP()).append("'").toString());
		} else if (isXmlCalling) {
			mapFTXCO00F.put("CUPORD", "");
		}
		if(datiOrdineAcquisto.getCodiceCIG() != null) {
			mapFTXCO00F.put("CIGORD", new StringBuilder("'").append(datiOrdineAcquisto.getCodiceCIG()).append("'").toString());
		} else if (isXmlCalling) {
			mapFTXCO00F.put("CIGORD", "");
		}
		arrayFTXCO00F.add(mapFTXCO00F);
	}
	
	private static synchronized void getDatiContratto(DatiDocumentiCorrelatiType datiContratto, String numeroLinea) {
		// Same scheme as the order rows, writing the contract keys ending in CONT to the contract
		// list.
		progressivoDatiContratto += 1;
		mapFTXCT00F = new HashMap<String, String>();
		mapFTXCT00F.put("PROGID", mapFTXCF00F.get("PROGID"));
		mapFTXCT00F.put("PROGFATT", mapFTXCF00F.get("PROGFATT"));
		mapFTXCT00F.put("LINEA", numeroLinea.toString());
		mapFTXCT00F.put("PROGLINEA", new BigDecimal(progressivoDatiContratto).toString());
		
		if(datiContratto.getIdDocumento() != null) {
			mapFTXCT00F.put("IDDOCONT", new StringBuilder("'").append(datiContratto.getIdDocumento()).append("'").toString());
		} else if (isXmlCalling) {
			mapFTXCT00F.put("IDDOCONT", "");
		}
		if(datiContratto.getData() != null) {
			String year = new BigDecimal(datiContratto.getData().getYear()).toString();
			String month = new BigDecimal(datiContratto.getData().getMonth()).toString();
			month = month.length() == 1 ? new StringBuilder("0").append(month).toString() : month;
			String day = new BigDecimal(datiContratto.getData().getDay()).toString();
			day = day.length() == 1 ? new StringBuilder("0").append(day).toString() : day;			
			String data = new StringBuilder().append(year).append(month).append(day).toString();
			mapFTXCT00F.put("DATACONT", data);
		} else if (isXmlCalling) {
			mapFTXCT00F.put("DATACONT", "");
		}
		if(datiContratto.getNumItem() != null) {
			mapFTXCT00F.put("ITEMCONT", new StringBuilder("'").append(datiContratto.getNumItem()).append("'").toString());
		} else if (isXmlCalling) {
			mapFTXCT00F.put("ITEMCONT", "");
		}
		if(datiContratto.getCodiceCommessaConvenzione() != null) {
			mapFTXCT00F.put("COMMECONT", new StringBuilder("'").append(datiContratto.getCodiceCommessaConvenzione()).append("'").toString());
		} else if (isXmlCalling) {
			mapFTXCT00F.put("COMMECONT", "");
		}
		if(datiContratto.getCodiceCUP() != null) {
			mapFTXCT00F.put("CUPCONT", new StringBuilder("'").append(datiContratto.getCodiceCUP()).append("'").toString());
		} else if (isXmlCalling) {
			mapFTXCT00F.put("CUPCONT", "");
		}
		if(datiContratto.getCodiceCIG() != null) {
			mapFTXCT00F.put("CIGCONT", new StringBuilder("'").append(datiContratto.getCodiceCIG()).append("'").toString());
		} else if (isXmlCalling) {
			mapFTXCT00F.put("CIGCONT", "");
		}
		arrayFTXCT00F.add(mapFTXCT00F);
	}
	
	private static synchronized void getDatiConvenzione(DatiDocumentiCorrelatiType datiConvenzione, String numeroLinea) {
		// Same scheme as the order rows, writing the convention keys ending in CONV to the
		// convention list.
		progressivoDatiConvenzione += 1;
		mapFTXCZ00F = new HashMap<String, String>();
		mapFTXCZ00F.put("PROGID", mapFTXCF00F.get("PROGID"));
		mapFTXCZ00F.put("PROGFATT", mapFTXCF00F.get("PROGFATT"));
		mapFTXCZ00F.put("LINEA", numeroLinea.toString());
		mapFTXCZ00F.put("PROGLINEA", new BigDecimal(progressivoDatiConvenzione).toString());
		
		if(datiConvenzione.getIdDocumento() != null) {
			mapFTXCZ00F.put("IDDOCONV", new StringBuilder("'").append(datiConvenzione.getIdDocumento()).append("'").toString());
		} else if (isXmlCalling) {
			mapFTXCZ00F.put("IDDOCONV", "");
		}
		if(datiConvenzione.getData() != null) {
			String year = new BigDecimal(datiConvenzione.getData().getYear()).toString();
			String month = new BigDecimal(datiConvenzione.getData().getMonth()).toString();
			month = month.length() == 1 ? new StringBuilder("0").append(month).toString() : month;
			String day = new BigDecimal(datiConvenzione.getData().getDay()).toString();
			day = day.length() == 1 ? new StringBuilder("0").append(day).toString() : day;			
			String data = new StringBuilder().append(year).append(month).append(day).toString();
			mapFTXCZ00F.put("DATACONV", data);
		} else if (isXmlCalling) {
			mapFTXCZ00F.put("DATACONV", "");
		}
		if(datiConvenzione.getNumItem() != null) {
			mapFTXCZ00F.put("ITEMCONV", new StringBuilder("'").append(datiConvenzione.getNumItem()).append("'").toString());
		} else if (isXmlCalling) {
			mapFTXCZ00F.put("ITEMCONV", "");
		}
		if(datiConvenzione.getCodiceCommessaConvenzione() != null) {
			mapFTXCZ00F.put("COMMECONV", new StringBuilder("'").append(datiConvenzione.getCodiceCommessaConvenzione()).append("'").toString());
		} else if (isXmlCalling) {
			mapFTXCZ00F.put("COMMECONV", "");
		}
		if(datiConvenzione.getCodiceCUP() != null) {
			mapFTXCZ00F.put("CUPCONV", new StringBuilder("'").append(datiConvenzione.getCodiceCUP()).append("'").toString());
		} else if (isXmlCalling) {
			mapFTXCZ00F.put("CUPCONV", "");
		}
		if(datiConvenzione.getCodiceCIG() != null) {
			mapFTXCZ00F.put("CIGCONV", new StringBuilder("'").append(datiConvenzione.getCodiceCIG()).append("'").toString());
		} else if (isXmlCalling) {
			mapFTXCZ00F.put("CIGCONV", "");
		}
		arrayFTXCZ00F.add(mapFTXCZ00F);
	}
	
	private static synchronized void getDatiRicezione(DatiDocumentiCorrelatiType datiRicezione, String numeroLinea) {
		// Same scheme as the order rows, writing the receipt keys ending in RICE to the receipt
		// list.
		progressivoDatiRicezione += 1;
		mapFTXCD00F = new HashMap<String, String>();
		mapFTXCD00F.put("PROGID", mapFTXCF00F.get("PROGID"));
		mapFTXCD00F.put("PROGFATT", mapFTXCF00F.get("PROGFATT"));
		mapFTXCD00F.put("LINEA", numeroLinea.toString());
		mapFTXCD00F.put("PROGLINEA", new BigDecimal(progressivoDatiRicezione).toString());
		
		if(datiRicezione.getIdDocumento() != null) {
			mapFTXCD00F.put("IDDORICE", new StringBuilder("'").append(datiRicezione.getIdDocumento()).append("'").toString());
		} else if (isXmlCalling) {
			mapFTXCD00F.put("IDDORICE", "");
		}
		if(datiRicezione.getData() != null) {
			String year = new BigDecimal(datiRicezione.getData().getYear()).toString();
			String month = new BigDecimal(datiRicezione.getData().getMonth()).toString();
			month = month.length() == 1 ? new StringBuilder("0").append(month).toString() : month;
			String day = new BigDecimal(datiRicezione.getData().getDay()).toString();
			day = day.length() == 1 ? new StringBuilder("0").append(day).toString() : day;			
			String data = new StringBuilder().append(year).append(month).append(day).toString();
			mapFTXCD00F.put("DATARICE", data);
		} else if (isXmlCalling) {
			mapFTXCD00F.put("DATARICE", "");
		}
		if(datiRicezione.getNumItem() != null) {
			mapFTXCD00F.put("ITEMRICE", new StringBuilder("'").append(datiRicezione.getNumItem()).append("'").toString());
		} else if (isXmlCalling) {
			mapFTXCD00F.put("ITEMRICE", "");
		}
		if(datiRicezione.getCodiceCommessaConvenzione() != null) {
			mapFTXCD00F.put("COMMERICE", new StringBuilder("'").append(datiRicezione.getCodiceCommessaConvenzione()).append("'").toString());
		} else if (isXmlCalling) {
			mapFTXCD00F.put("COMMERICE", "");
		}
		if(datiRicezione.getCodiceCUP() != null) {
			mapFTXCD00F.put("CUPRICE", new StringBuilder("'").append(datiRicezione.getCodiceCUP()).append("'").toString());
		} else if (isXmlCalling) {
			mapFTXCD00F.put("CUPRICE", "");
		}
		if(datiRicezione.getCodiceCIG() != null) {
			mapFTXCD00F.put("CIGRICE", new StringBuilder("'").append(datiRicezione.getCodiceCIG()).append("'").toString());
		} else if (isXmlCalling) {
			mapFTXCD00F.put("CIGRICE", "");
		}
		arrayFTXCD00F.add(mapFTXCD00F);
	}
	
	private static synchronized void getDatiFattureCollegate(DatiDocumentiCorrelatiType datiFattureCollegate, String numeroLinea) {
		// Same scheme as the order rows, writing the linked-invoice keys ending in COLL to the
		// linked-invoice list.
		progressivoDatiFattureCollegate += 1;
		mapFTXCG00F = new HashMap<String, String>();
		mapFTXCG00F.put("PROGID", mapFTXCF00F.get("PROGID"));
		mapFTXCG00F.put("PROGFATT", mapFTXCF00F.get("PROGFATT"));
		mapFTXCG00F.put("LINEA", numeroLinea.toString());
		mapFTXCG00F.put("PROGLINEA", new BigDecimal(progressivoDatiFattureCollegate).toString());
		
		if(datiFattureCollegate.getIdDocumento() != null) {
			mapFTXCG00F.put("IDDOCOLL", new StringBuilder("'").append(datiFattureCollegate.getIdDocumento()).append("'").toString());
		} else if (isXmlCalling) {
			mapFTXCG00F.put("IDDOCOLL", "");
		}
		if(datiFattureCollegate.getData() != null) {
			String year = new BigDecimal(datiFattureCollegate.getData().getYear()).toString();
			String month = new BigDecimal(datiFattureCollegate.getData().getMonth()).toString();
			month = month.length() == 1 ? new StringBuilder("0").append(month).toString() : month;
			String day = new BigDecimal(datiFattureCollegate.getData().getDay()).toString();
			day = day.length() == 1 ? new StringBuilder("0").append(day).toString() : day;			
			String data = new StringBuilder().append(year).append(month).append(day).toString();
			mapFTXCG00F.put("DATACOLL", data);
		} else if (isXmlCalling) {
			mapFTXCG00F.put("DATACOLL", "");
		}
		if(datiFattureCollegate.getNumItem() != null) {
			mapFTXCG00F.put("ITEMCOLL", new StringBuilder("'").append(datiFattureCollegate.getNumItem()).append("'").toString());
		} else if (isXmlCalling) {
			mapFTXCG00F.put("ITEMCOLL", "");
		}
		if(datiFattureCollegate.getCodiceCommessaConvenzione() != null) {
			mapFTXCG00F.put("COMMECOLL", new StringBuilder("'").append(datiFattureCollegate.getCodiceCommessaConvenzione()).append("'").toString());
		} else if (isXmlCalling) {
			mapFTXCG00F.put("COMMECOLL", "");
		}
		if(datiFattureCollegate.getCodiceCUP() != null) {
			mapFTXCG00F.put("CUPCOLL", new StringBuilder("'").append(datiFattureCollegate.getCodiceCUP()).append("'").toString());
		} else if (isXmlCalling) {
			mapFTXCG00F.put("CUPCOLL", "");
		}
		if(datiFattureCollegate.getCodiceCIG() != null) {
			mapFTXCG00F.put("CIGCOLL", new StringBuilder("'").append(datiFattureCollegate.getCodiceCIG()).append("'").toString());
		} else if (isXmlCalling) {
			mapFTXCG00F.put("CIGCOLL", "");
		}
		arrayFTXCG00F.add(mapFTXCG00F);
	}
	
	/**
	 * One row per SAL entry, numbered by PROGRIGA from 1 per invoice. SAL data has no line
	 * references.
	 */
	private static synchronized void getDatiSAL(List<DatiSALType> datiSALList) {
		for (DatiSALType datiSAL : datiSALList) {
			progressivoDatiSAL += 1;
			mapFTXCA00F = new HashMap<String, String>();
			mapFTXCA00F.put("PROGID", mapFTXCF00F.get("PROGID"));
			mapFTXCA00F.put("PROGFATT", mapFTXCF00F.get("PROGFATT"));
			mapFTXCA00F.put("PROGRIGA", new BigDecimal(progressivoDatiSAL).toString());
			// RIFEFASE is the phase number stored unquoted as an integer string.
			mapFTXCA00F.put("RIFEFASE", new BigDecimal(datiSAL.getRiferimentoFase()).toString());
			arrayFTXCA00F.add(mapFTXCA00F);
		}
	}
	
	/**
	 * Uses the same per-line numbering as the correlated documents. progressivoDDT is preset from
	 * a per-line map before each linked row and read back after getDatiDDT increments it.
	 */
	private static synchronized void getDatiDDTList(List<DatiDDTType> datiDDTList, Map<Integer, Integer> mappaProgressivoDettaglioLinee) {
		// The counter restarts per list, so unlinked DDTs are numbered 1, 2 and so on within this
		// invoice.
		progressivoDDT = 0;
		Map<String, Integer> progressivoLineaDDT = new HashMap<>();
		for (DatiDDTType datiDDT : datiDDTList) {
			if (datiDDT.getRiferimentoNumeroLinea().isEmpty()) {
				// A DDT without line references gets LINEA 0 and takes the next value of the
				// shared counter.
				getDatiDDT(datiDDT, "0");
			} else {
				for (Integer numeroLinea : datiDDT.getRiferimentoNumeroLinea()) {
					// The file's line number is mapped to the progressive, and unknown numbers
					// give 0.
					String lineaDDT = lineaNumber(mappaProgressivoDettaglioLinee, numeroLinea);
					// Worked case: two DDTs both referencing a line with progressive 1. The first
					// reads 0 here and gets PROGLINEA 1, the second reads 1 and gets 2.
					progressivoDDT = progressivoLineaDDT.getOrDefault(lineaDDT, 0);
					getDatiDDT(datiDDT, lineaDDT);
					// Saves the incremented value, so the next DDT for the same line continues
					// from it.
					progressivoLineaDDT.put(lineaDDT, progressivoDDT);
				}
			}	
			
		}
	}
	
	/**
	 * Returns the line progressive as text, or 0 when the file's number matches no parsed line,
	 * including when the body has no lines. It reads only the map passed in.
	 */
	private static String lineaNumber(Map<Integer, Integer> mappaProgressivoDettaglioLinee, Integer numeroLinea) {
		if (mappaProgressivoDettaglioLinee.get(numeroLinea) != null) {
			return mappaProgressivoDettaglioLinee.get(numeroLinea).toString();
		} else {
			return "0";
		}
	}

	private static synchronized void getDatiDDT(DatiDDTType datiDDT, String numeroLinea) {
		// The counter may have been preset by getDatiDDTList. The value after the increment
		// becomes PROGLINEA.
		progressivoDDT += 1;
		mapFTXCB00F = new HashMap<String, String>();
		mapFTXCB00F.put("PROGID", mapFTXCF00F.get("PROGID"));
		mapFTXCB00F.put("PROGFATT", mapFTXCF00F.get("PROGFATT"));
		mapFTXCB00F.put("PROGLINEA", new BigDecimal(progressivoDDT).toString());
		
		if(datiDDT.getNumeroDDT() != null) {
			mapFTXCB00F.put("NUMERODDT", new StringBuilder("'").append(datiDDT.getNumeroDDT()).append("'").toString());
		} else if (isXmlCalling) {
			mapFTXCB00F.put("NUMERODDT", "");
		}
		if(datiDDT.getDataDDT() != null) {
			String year = new BigDecimal(datiDDT.getDataDDT().getYear()).toString();
			String month = new BigDecimal(datiDDT.getDataDDT().getMonth()).toString();
			month = month.length() == 1 ? new StringBuilder("0").append(month).toString() : month;
			String day = new BigDecimal(datiDDT.getDataDDT().getDay()).toString();
			day = day.length() == 1 ? new StringBuilder("0").append(day).toString() : day;			
			String data = new StringBuilder().append(year).append(month).append(day).toString();
			mapFTXCB00F.put("DATADDT", data);
		} else if (isXmlCalling) {
			mapFTXCB00F.put("DATADDT", "");
		}
		// LINEA is put last, after the optional fields, and is present in both modes.
		mapFTXCB00F.put("LINEA", numeroLinea.toString());
		arrayFTXCB00F.add(mapFTXCB00F);
	}
	
	/**
	 * Accepts null. Every field then follows the missing-value rule and writes onto the body row.
	 */
	private static synchronized void getDatiTrasporto(DatiTrasportoType datiTrasporto) {
		getDatiAnagraficiVettore(datiTrasporto != null ? datiTrasporto.getDatiAnagraficiVettore() : null);
		if(datiTrasporto != null && datiTrasporto.getMezzoTrasporto() != null) {
			mapFTXCF00F.put("MEZZTRAS", new StringBuilder("'").append(datiTrasporto.getMezzoTrasporto()).append("'").toString());
		} else if (isXmlCalling) {
			mapFTXCF00F.put("MEZZTRAS", "");
		}
		if(datiTrasporto != null && datiTrasporto.getCausaleTrasporto() != null) {
			mapFTXCF00F.put("CAUSATRA", new StringBuilder("'").append(datiTrasporto.getCausaleTrasporto()).append("'").toString());
		} else if (isXmlCalling) {
			mapFTXCF00F.put("CAUSATRA", "");
		}
		if(datiTrasporto != null && datiTrasporto.getNumeroColli() != null) {
			mapFTXCF00F.put("NUMECOLLI", datiTrasporto.getNumeroColli().toString());
		} else if (isXmlCalling) {
			mapFTXCF00F.put("NUMECOLLI", "");
		}
		if(datiTrasporto != null && datiTrasporto.getDescrizione() != null) {
			mapFTXCF00F.put("DESCRTRA", new StringBuilder("'").append(datiTrasporto.getDescrizione()).append("'").toString());
		} else if (isXmlCalling) {
			mapFTXCF00F.put("DESCRTRA", "");
		}
		if(datiTrasporto != null && datiTrasporto.getUnitaMisuraPeso() != null) {
			mapFTXCF00F.put("MISUTRAS", new StringBuilder("'").append(datiTrasporto.getUnitaMisuraPeso()).append("'").toString());
		} else if (isXmlCalling) {
			mapFTXCF00F.put("MISUTRAS", "");
		}
		if(datiTrasporto != null && datiTrasporto.getPesoLordo() != null) {
			mapFTXCF00F.put("PESOLORDO", datiTrasporto.getPesoLordo().toString());
		} else if (isXmlCalling) {
			mapFTXCF00F.put("PESOLORDO", "");			
		}
		if(datiTrasporto != null && datiTrasporto.getPesoNetto() != null) {
			mapFTXCF00F.put("PESONETTO", datiTrasporto.getPesoNetto().toString());
		} else if (isXmlCalling) {
			mapFTXCF00F.put("PESONETTO", "");
		}
		// The pickup time adds hour, minute and second, each padded to two digits, giving
		// yyyyMMddHHmmss: hour 8, minute 5 and second 0 become 08, 05 and 00.
		if(datiTrasporto != null && datiTrasporto.getDataOraRitiro() != null) {
			String year = new BigDecimal(datiTrasporto.getDataOraRitiro().getYear()).toString();
			String month = new BigDecimal(datiTrasporto.getDataOraRitiro().getMonth()).toString();
			month = month.length() == 1 ? new StringBuilder("0").append(month).toString() : month;
			String day = new BigDecimal(datiTrasporto.getDataOraRitiro().getDay()).toString();
			day = day.length() == 1 ? new StringBuilder("0").append(day).toString() : day;			
			String hour = new BigDecimal(datiTrasporto.getDataOraRitiro().getHour()).toString();
			hour = hour.length() == 1 ? new StringBuilder("0").append(hour).toString() : hour;			
			String minute = new BigDecimal(datiTrasporto.getDataOraRitiro().getMinute()).toString();
			minute = minute.length() == 1 ? new StringBuilder("0").append(minute).toString() : minute;			
			String second = new BigDecimal(datiTrasporto.getDataOraRitiro().getSecond()).toString();
			second = second.length() == 1 ? new StringBuilder("0").append(second).toString() : second;	
			String data = new StringBuilder().append(year).append(month).append(day).append(hour).append(minute).append(second).toString();
			mapFTXCF00F.put("DATARITIRO", data);
		} else if (isXmlCalling) {
			mapFTXCF00F.put("DATARITIRO", "");
		}
		// The transport start date has no time part, so only yyyyMMdd is stored.
		if(datiTrasporto != null && datiTrasporto.getDataInizioTrasporto() != null) {
			String year = new BigDecimal(datiTrasporto.getDataInizioTrasporto().getYear()).toString();
			String month = new BigDecimal(datiTrasporto.getDataInizioTrasporto().getMonth()).toString();
			month = month.length() == 1 ? new StringBuilder("0").append(month).toString() : month;
			String day = new BigDecimal(datiTrasporto.getDataInizioTrasporto().getDay()).toString();
			day = day.length() == 1 ? new StringBuilder("0").append(day).toString() : day;			
			String data = new StringBuilder().append(year).append(month).append(day).toString();
			mapFTXCF00F.put("DATATRAS", data);
		} else if (isXmlCalling) {
			mapFTXCF00F.put("DATATRAS", "");
		}
		if(datiTrasporto != null && datiTrasporto.getTipoResa() != null) {
			mapFTXCF00F.put("TIPORESA", new StringBuilder("'").append(datiTrasporto.getTipoResa()).append("'").toString());
		} else if (isXmlCalling) {
			mapFTXCF00F.put("TIPORESA", "");
		}
		// The delivery address is passed even when absent, so XML mode can fill its keys with
		// empty entries.
		getIndirizzoResa(datiTrasporto != null ? datiTrasporto.getIndirizzoResa() : null);
		// The delivery time uses the same fourteen-digit yyyyMMddHHmmss layout as the pickup time.
		if(datiTrasporto != null && datiTrasporto.getDataOraConsegna() != null) {
			String year = new BigDecimal(datiTrasporto.getDataOraConsegna().getYear()).toString();
			String month = new BigDecimal(datiTrasporto.getDataOraConsegna().getMonth()).toString();
			month = month.length() == 1 ? new StringBuilder("0").append(month).toString() : month;
			String day = new BigDecimal(datiTrasporto.getDataOraConsegna().getDay()).toString();
			day = day.length() == 1 ? new StringBuilder("0").append(day).toString() : day;			
			String hour = new BigDecimal(datiTrasporto.getDataOraConsegna().getHour()).toString();
			hour = hour.length() == 1 ? new StringBuilder("0").append(hour).toString() : hour;			
			String minute = new BigDecimal(datiTrasporto.getDataOraConsegna().getMinute()).toString();
			minute = minute.length() == 1 ? new StringBuilder("0").append(minute).toString() : minute;			
			String second = new BigDecimal(datiTrasporto.getDataOraConsegna().getSecond()).toString();
			second = second.length() == 1 ? new StringBuilder("0").append(second).toString() : second;	
			String data = new StringBuilder().append(year).append(month).append(day).append(hour).append(minute).append(second).toString();
			mapFTXCF00F.put("DATACONS", data);
		} else if (isXmlCalling) {
			mapFTXCF00F.put("DATACONS", "");
		}
	}
	
	/**
	 * A null carrier sends every field through the missing-value rule. When the carrier is
	 * present, its IdFiscaleIVA and Anagrafica must be present too, since the field checks test
	 * only the carrier block.
	 */
	private static synchronized void getDatiAnagraficiVettore(DatiAnagraficiVettoreType datiAnagraficiVettore) {
		IdFiscaleType idFiscaleIvaVettore = datiAnagraficiVettore != null ? datiAnagraficiVettore.getIdFiscaleIVA() : null;
		if(datiAnagraficiVettore != null && idFiscaleIvaVettore.getIdPaese() != null) {
			mapFTXCF00F.put("IDPAEVET", new StringBuilder("'").append(idFiscaleIvaVettore.getIdPaese()).append("'").toString());
		} else if (isXmlCalling) {
			mapFTXCF00F.put("IDPAEVET", "");
		}
		if(datiAnagraficiVettore != null && idFiscaleIvaVettore.getIdCodice() != null) {
			mapFTXCF00F.put("IDCODVET", new StringBuilder("'").append(idFiscaleIvaVettore.getIdCodice()).append("'").toString());
		}  else if (isXmlCalling) {
			mapFTXCF00F.put("IDCODVET", "");
		}
		if(datiAnagraficiVettore != null && datiAnagraficiVettore.getCodiceFiscale() != null) {
			mapFTXCF00F.put("CODFIVET", new StringBuilder("'").append(datiAnagraficiVettore.getCodiceFiscale()).append("'").toString());
		}  else if (isXmlCalling) {
			mapFTXCF00F.put("CODFIVET", "");
		}
		AnagraficaType anagraficaVettore = datiAnagraficiVettore != null ? datiAnagraficiVettore.getAnagrafica() : null;
		if(datiAnagraficiVettore != null && anagraficaVettore.getDenominazione() != null) {
			mapFTXCF00F.put("DENOMVET", new StringBuilder("'").append(anagraficaVettore.getDenominazione()).append("'").toString());
		} else if (isXmlCalling) {
			mapFTXCF00F.put("DENOMVET", "");
		}
		if(datiAnagraficiVettore != null && anagraficaVettore.getNome() != null) {
			mapFTXCF00F.put("NOMEVET", new StringBuilder("'").append(anagraficaVettore.getNome()).append("'").toString());
		} else if (isXmlCalling) {
			mapFTXCF00F.put("NOMEVET", "");
		}
		if(datiAnagraficiVettore != null && anagraficaVettore.getCognome() != null) {
			mapFTXCF00F.put("COGNOVET", new StringBuilder("'").append(anagraficaVettore.getCognome()).append("'").toString());
		}  else if (isXmlCalling) {
			mapFTXCF00F.put("COGNOVET", "");
		}
		if(datiAnagraficiVettore != null && anagraficaVettore.getTitolo() != null) {
			mapFTXCF00F.put("TITOLVET", new StringBuilder("'").append(anagraficaVettore.getTitolo()).append("'").toString());
		}  else if (isXmlCalling) {
			mapFTXCF00F.put("TITOLVET", "");
		}
		if(datiAnagraficiVettore != null && anagraficaVettore.getCodEORI() != null) {
			mapFTXCF00F.put("CEORIVET", new StringBuilder("'").append(anagraficaVettore.getCodEORI()).append("'").toString());
		} else if (isXmlCalling) {
			mapFTXCF00F.put("CEORIVET", "");
		}
		if(datiAnagraficiVettore != null && datiAnagraficiVettore.getNumeroLicenzaGuida() != null) {
			mapFTXCF00F.put("LICEGUIDA", new StringBuilder("'").append(datiAnagraficiVettore.getNumeroLicenzaGuida()).append("'").toString());
		} else if (isXmlCalling) {
			mapFTXCF00F.put("LICEGUIDA", "");
		}
	}
	
	/**
	 * Delivery address fields. The keys end in RESA and go onto the body row.
	 */
	private static synchronized void getIndirizzoResa(IndirizzoType indirizzoResa) {
		if(indirizzoResa != null && indirizzoResa.getIndirizzo() != null) {
			mapFTXCF00F.put("INDIRESA", new StringBuilder("'").append(indirizzoResa.getIndirizzo()).append("'").toString());
		} else if (isXmlCalling) {
			mapFTXCF00F.put("INDIRESA", "");
		}
		if(indirizzoResa != null && indirizzoResa.getNumeroCivico() != null) {
			mapFTXCF00F.put("CIVIRESA", new StringBuilder("'").append(indirizzoResa.getNumeroCivico()).append("'").toString());
		}  else if (isXmlCalling) {
			mapFTXCF00F.put("CIVIRESA", "");
		}
		if(indirizzoResa != null && indirizzoResa.getCAP() != null) {
			mapFTXCF00F.put("CAPRESA", new StringBuilder("'").append(indirizzoResa.getCAP()).append("'").toString());
		}  else if (isXmlCalling) {
			mapFTXCF00F.put("CAPRESA", "");
		}
		if(indirizzoResa != null && indirizzoResa.getComune() != null) {
			mapFTXCF00F.put("COMURESA", new StringBuilder("'").append(indirizzoResa.getComune()).append("'").toString());
		}  else if (isXmlCalling) {
			mapFTXCF00F.put("COMURESA", "");
		}
		if(indirizzoResa != null && indirizzoResa.getProvincia() != null) {
			mapFTXCF00F.put("PROVRESA", new StringBuilder("'").append(indirizzoResa.getProvincia()).append("'").toString());
		} else if (isXmlCalling) {
			mapFTXCF00F.put("PROVRESA", "");
		}
		if(indirizzoResa != null && indirizzoResa.getNazione() != null) {
			mapFTXCF00F.put("NAZIRESA", new StringBuilder("'").append(indirizzoResa.getNazione()).append("'").toString());
		} else if (isXmlCalling) {
			mapFTXCF00F.put("NAZIRESA", "");
		}
	}
	
	/**
	 * Called only when the main invoice is present, so the block itself needs no null check.
	 */
	private static synchronized void getFatturaPrincipale(FatturaPrincipaleType fatturaPrincipale) {		
		// The main invoice number is kept as quoted text.
		if(fatturaPrincipale.getNumeroFatturaPrincipale() != null) {
			mapFTXCF00F.put("FATTPRINC", new StringBuilder("'").append(fatturaPrincipale.getNumeroFatturaPrincipale()).append("'").toString());
		} else if (isXmlCalling) {
			mapFTXCF00F.put("FATTPRINC", "");
		}
		// The main invoice date is stored as unquoted yyyyMMdd.
		if(fatturaPrincipale.getDataFatturaPrincipale() != null) {
			String year = new BigDecimal(fatturaPrincipale.getDataFatturaPrincipale().getYear()).toString();
			String month = new BigDecimal(fatturaPrincipale.getDataFatturaPrincipale().getMonth()).toString();
			month = month.length() == 1 ? new StringBuilder("0").append(month).toString() : month;
			String day = new BigDecimal(fatturaPrincipale.getDataFatturaPrincipale().getDay()).toString();
			day = day.length() == 1 ? new StringBuilder("0").append(day).toString() : day;			
			String data = new StringBuilder().append(year).append(month).append(day).toString();
			mapFTXCF00F.put("DATAPRINC", data);
		} else if (isXmlCalling) {
			mapFTXCF00F.put("DATAPRINC", "");
		}
	}
	
	private static synchronized void getDatiBeniServizi(DatiBeniServiziType datiBeniServizi, Map<Integer, Integer> mappaProgressivoDettaglioLinee) {
		// Lines run before the summary and fill the line map. The summary rows don't use the map.
		if (datiBeniServizi.getDettaglioLinee().size() != 0) {
			getDettaglioLinee(datiBeniServizi.getDettaglioLinee(), mappaProgressivoDettaglioLinee);
		}
		// Summary rows are added only when present, with no XML placeholder.
		if (datiBeniServizi.getDatiRiepilogo().size() != 0) {
			getDatiRiepilogo(datiBeniServizi.getDatiRiepilogo());
		}
	}
	
	/**
	 * Assigns LINEA as a sequential progressive per invoice, independent of the NumeroLinea in the
	 * file, and records the pairing for later references. A repeated NumeroLinea overwrites the
	 * earlier entry, so references then point at the later line.
	 */
	private static synchronized void getDettaglioLinee(List<DettaglioLineeType> dettaglioLineeList, Map<Integer, Integer> mappaProgressivoDettaglioLinee) {
		for(DettaglioLineeType dettaglioLinee : dettaglioLineeList) {
			progressivoDettaglioLinee += 1;
			// Worked case: lines numbered 10 and 20 in the file become LINEA 1 and 2, and the map
			// holds 10 to 1 and 20 to 2.
			mappaProgressivoDettaglioLinee.put(dettaglioLinee.getNumeroLinea(), progressivoDettaglioLinee);
			mapFTXCL00F = new HashMap<String, String>();
			mapFTXCL00F.put("PROGID", mapFTXCF00F.get("PROGID"));
			mapFTXCL00F.put("PROGFATT", mapFTXCF00F.get("PROGFATT"));
			mapFTXCL00F.put("LINEA", new BigDecimal(progressivoDettaglioLinee).toString());	
			
			if(dettaglioLinee.getTipoCessionePrestazione() != null) {
				mapFTXCL00F.put("TIPOCESS", new StringBuilder("'").append(dettaglioLinee.getTipoCessionePrestazione().value()).append("'").toString());
			} else if (isXmlCalling) {
				mapFTXCL00F.put("TIPOCESS", "");
			}
			// Article codes are written with this line's progressive before the line row itself is
			// added to its list.
			getTipoArticolo(dettaglioLinee.getCodiceArticolo(), progressivoDettaglioLinee);
			if(dettaglioLinee.getDescrizione() != null) {
				// The description is trimmed before quoting, so surrounding whitespace from the
				// file is dropped.
				mapFTXCL00F.put("DESCARTI", new StringBuilder("'").append(dettaglioLinee.getDescrizione().trim()).append("'").toString());
			} else if (isXmlCalling) {
				mapFTXCL00F.put("DESCARTI", "");
			}
			if(dettaglioLinee.getQuantita() != null) {
				mapFTXCL00F.put("QUANTITA", dettaglioLinee.getQuantita().toString());
			} else if (isXmlCalling) {
				mapFTXCL00F.put("QUANTITA", "");
			}
			if(dettaglioLinee.getUnitaMisura() != null) {
				mapFTXCL00F.put("UNITAMISUR", new StringBuilder("'").append(dettaglioLinee.getUnitaMisura()).append("'").toString());
			} else if (isXmlCalling) {
				mapFTXCL00F.put("UNITAMISUR", "");
			}
			if(dettaglioLinee.getDataInizioPeriodo() != null) {
				String year = new BigDecimal(dettaglioLinee.getDataInizioPeriodo().getYear()).toString();
				String month = new BigDecimal(dettaglioLinee.getDataInizioPeriodo().getMonth()).toString();
				month = month.length() == 1 ? new StringBuilder("0").append(month).toString() : month;
				String day = new BigDecimal(dettaglioLinee.getDataInizioPeriodo().getDay()).toString();	
				day = day.length() == 1 ? new StringBuilder("0").append(day).toString() : day;		
				String data = new StringBuilder().append(year).append(month).append(day).toString();
				mapFTXCL00F.put("DATAINIZ", data);
			} else if (isXmlCalling) {
				mapFTXCL00F.put("DATAINIZ", "");
			}
			if(dettaglioLinee.getDataFinePeriodo() != null) {
				String year = new BigDecimal(dettaglioLinee.getDataFinePeriodo().getYear()).toString();
				String month = new BigDecimal(dettaglioLinee.getDataFinePeriodo().getMonth()).toString();
				month = month.length() == 1 ? new StringBuilder("0").append(month).toString() : month;
				String day = new BigDecimal(dettaglioLinee.getDataFinePeriodo().getDay()).toString();
				day = day.length() == 1 ? new StringBuilder("0").append(day).toString() : day;						
				String data = new StringBuilder().append(year).append(month).append(day).toString();
				mapFTXCL00F.put("DATAFINE", data);
			} else if (isXmlCalling) {
				mapFTXCL00F.put("DATAFINE", "");
			}
			if(dettaglioLinee.getPrezzoUnitario() != null) {
				mapFTXCL00F.put("PREZZOUNI", dettaglioLinee.getPrezzoUnitario().toString());
			} else if (isXmlCalling) {
				mapFTXCL00F.put("PREZZOUNI", "");
			}
			
			// Line discounts carry this line's progressive as LINEA. The conditional passes the
			// same list in both branches.
			getScontoMaggiorazione(dettaglioLinee.getScontoMaggiorazione() != null ? dettaglioLinee.getScontoMaggiorazione() : null, new BigDecimal(progressivoDettaglioLinee));
						
			if(dettaglioLinee.getPrezzoTotale() != null) {
				mapFTXCL00F.put("PREZZOTOT", dettaglioLinee.getPrezzoTotale().toString());
			} else if (isXmlCalling) {
				mapFTXCL00F.put("PREZZOTOT", "");
			}
			if(dettaglioLinee.getAliquotaIVA() != null) {
				mapFTXCL00F.put("ALIQUOIVA", dettaglioLinee.getAliquotaIVA().toString());
			} else if (isXmlCalling) {
				mapFTXCL00F.put("ALIQUOIVA", "");
			}
			if(dettaglioLinee.getRitenuta() != null) {
				mapFTXCL00F.put("RITENUTA", new StringBuilder("'").append(dettaglioLinee.getRitenuta().value()).append("'").toString());
			} else if (isXmlCalling) {
				mapFTXCL00F.put("RITENUTA", "");
			}
			// Same split as the pension fund nature: the first two characters go to NATURARIG and
			// the full code to NATURARIG6.
			if(dettaglioLinee.getNatura() != null){
				mapFTXCL00F.put("NATURARIG", new StringBuilder("'").append(dettaglioLinee.getNatura().value().substring(0, 2)).append("'").toString());
				mapFTXCL00F.put("NATURARIG6", new StringBuilder("'").append(dettaglioLinee.getNatura().value()).append("'").toString());
			} else if (isXmlCalling) {
				mapFTXCL00F.put("NATURARIG", "");
				mapFTXCL00F.put("NATURARIG6", "");
			}
			if(dettaglioLinee.getRiferimentoAmministrazione() != null){
				mapFTXCL00F.put("RIFEAMMI", new StringBuilder("'").append(dettaglioLinee.getRiferimentoAmministrazione()).append("'").toString());
			} else if (isXmlCalling) {
				mapFTXCL00F.put("RIFEAMMI", "");
			}
			// Other management data is also tagged with this line's progressive before the line
			// row is added.
			getAltriDatiGestionali(dettaglioLinee.getAltriDatiGestionali(), progressivoDettaglioLinee);
			// Added last, so the row already holds every key of the line.
			arrayFTXCL00F.add(mapFTXCL00F);
		}
	}
	
	/**
	 * PROGTIPAR restarts at 1 for each line. An empty code list adds no rows, even in XML mode.
	 */
	private static synchronized void getTipoArticolo(List<CodiceArticoloType> codiceArticoloList, int numeroLinea) {
		progressivoTipoArticolo = 0;
		for(CodiceArticoloType codiceArticolo : codiceArticoloList) {
			progressivoTipoArticolo += 1;
			mapFTXCR00F = new HashMap<String, String>();
			mapFTXCR00F.put("PROGID", mapFTXCF00F.get("PROGID"));
			mapFTXCR00F.put("PROGFATT", mapFTXCF00F.get("PROGFATT"));
			mapFTXCR00F.put("LINEA", new BigDecimal(numeroLinea).toString());	
			mapFTXCR00F.put("PROGTIPAR", new BigDecimal(progressivoTipoArticolo).toString());
			
			if(codiceArticolo.getCodiceTipo() != null) {
				mapFTXCR00F.put("CODITIPO", new StringBuilder("'").append(codiceArticolo.getCodiceTipo()).append("'").toString());
			} else if (isXmlCalling) {
				mapFTXCR00F.put("CODITIPO", "");
			}
			if(codiceArticolo.getCodiceValore() != null) {
				mapFTXCR00F.put("CODIVALO", new StringBuilder("'").append(codiceArticolo.getCodiceValore()).append("'").toString());
			} else if (isXmlCalling) {
				mapFTXCR00F.put("CODIVALO", "");
			}	
			arrayFTXCR00F.add(mapFTXCR00F);
		}
	}
	
	/**
	 * PROGLINEA restarts at 1 for each line. In XML mode a missing type, text or number is stored
	 * as two single quotes, while a missing date is the bare empty string.
	 */
	private static synchronized void getAltriDatiGestionali(List<AltriDatiGestionaliType> altriDatiGestionaliList, int numeroLinea) {
		progressivoAltriDatiGestionali = 0;
		for(AltriDatiGestionaliType altriDatiGestionali : altriDatiGestionaliList) {
			progressivoAltriDatiGestionali += 1;
			mapFTXCJ00F = new HashMap<String, String>();
			mapFTXCJ00F.put("PROGID", mapFTXCF00F.get("PROGID"));
			mapFTXCJ00F.put("PROGFATT", mapFTXCF00F.get("PROGFATT"));
			mapFTXCJ00F.put("LINEA", new BigDecimal(numeroLinea).toString());	
			mapFTXCJ00F.put("PROGLINEA", new BigDecimal(progressivoAltriDatiGestionali).toString());
			
			if(altriDatiGestionali.getTipoDato() != null) {
				mapFTXCJ00F.put("TIPODATO", new StringBuilder("'").append(altriDatiGestionali.getTipoDato()).append("'").toString());
			} else if (isXmlCalling) {
				mapFTXCJ00F.put("TIPODATO", "''");
			}
			if(altriDatiGestionali.getRiferimentoTesto() != null) {
				mapFTXCJ00F.put("RIFETESTO", new StringBuilder("'").append(altriDatiGestionali.getRiferimentoTesto()).append("'").toString());
			} else if (isXmlCalling) {
				mapFTXCJ00F.put("RIFETESTO", "''");
			}
			// RIFENUME is numeric and stored unquoted.
			if(altriDatiGestionali.getRiferimentoNumero() != null) {
				mapFTXCJ00F.put("RIFENUME", altriDatiGestionali.getRiferimentoNumero().toString());
			} else if (isXmlCalling) {
				mapFTXCJ00F.put("RIFENUME", "''");
			}
			if(altriDatiGestionali.getRiferimentoData() != null) {
				String year = new BigDecimal(altriDatiGestionali.getRiferimentoData().getYear()).toString();
				String month = new BigDecimal(altriDatiGestionali.getRiferimentoData().getMonth()).toString();
				month = month.length() == 1 ? new StringBuilder("0").append(month).toString() : month;
				String day = new BigDecimal(altriDatiGestionali.getRiferimentoData().getDay()).toString();
				day = day.length() == 1 ? new StringBuilder("0").append(day).toString() : day;			
				String data = new StringBuilder().append(year).append(month).append(day).toString();
				mapFTXCJ00F.put("RIFEDATA", data);
			}  else if (isXmlCalling) {
				mapFTXCJ00F.put("RIFEDATA", "");
			}
			arrayFTXCJ00F.add(mapFTXCJ00F);
		}
	}
	
	/**
	 * PROGRIGA counts summaries per invoice. Rate and amounts are stored unquoted, and enums and
	 * text are quoted.
	 */
	private static synchronized void getDatiRiepilogo(List<DatiRiepilogoType> datiRiepilogoList) {
		for(DatiRiepilogoType riepilogo : datiRiepilogoList) {
			progressivoDatiRiepilogo += 1;
			mapFTXCQ00F = new HashMap<String, String>();
			mapFTXCQ00F.put("PROGID", mapFTXCF00F.get("PROGID"));
			mapFTXCQ00F.put("PROGFATT", mapFTXCF00F.get("PROGFATT"));
			mapFTXCQ00F.put("PROGRIGA", new BigDecimal(progressivoDatiRiepilogo).toString());
			
			if(riepilogo.getAliquotaIVA() != null) {
				mapFTXCQ00F.put("IVATOT", riepilogo.getAliquotaIVA().toString());
			} else if (isXmlCalling) {
				mapFTXCQ00F.put("IVATOT", "");
			}
			if(riepilogo.getNatura() != null) {
				// Same split as the line nature: two characters go to NATURATOT and the full code
				// to NATURATOT6.
				mapFTXCQ00F.put("NATURATOT", new StringBuilder("'").append(riepilogo.getNatura().value().substring(0, 2)).append("'").toString());
				mapFTXCQ00F.put("NATURATOT6", new StringBuilder("'").append(riepilogo.getNatura().value()).append("'").toString());
			} else if (isXmlCalling) {
				mapFTXCQ00F.put("NATURATOT", "");
				mapFTXCQ00F.put("NATURATOT6", "");
			}
			if(riepilogo.getSpeseAccessorie() != null) {
				mapFTXCQ00F.put("SPESEACC", riepilogo.getSpeseAccessorie().toString());
			} else if (isXmlCalling) {
				mapFTXCQ00F.put("SPESEACC", "");
			}
			if(riepilogo.getArrotondamento() != null) {
				mapFTXCQ00F.put("ARROSPES", riepilogo.getArrotondamento().toString());
			} else if (isXmlCalling) {
				mapFTXCQ00F.put("ARROSPES", "");
			}
			if(riepilogo.getImponibileImporto() != null) {
				mapFTXCQ00F.put("IMPOIMPO", riepilogo.getImponibileImporto().toString());
			} else if (isXmlCalling) {
				mapFTXCQ00F.put("IMPOIMPO", "");
			}
			if(riepilogo.getImposta() != null) {
				mapFTXCQ00F.put("IMPOSTA", riepilogo.getImposta().toString());
			} else if (isXmlCalling) {
				mapFTXCQ00F.put("IMPOSTA", "");
			}
			if(riepilogo.getEsigibilitaIVA() != null) {
				mapFTXCQ00F.put("ESIGIIVA", new StringBuilder("'").append(riepilogo.getEsigibilitaIVA().value()).append("'").toString());
			} else if (isXmlCalling) {
				mapFTXCQ00F.put("ESIGIIVA", "");
			}
			if(riepilogo.getRiferimentoNormativo() != null) {
				mapFTXCQ00F.put("RIFENORM", new StringBuilder("'").append(riepilogo.getRiferimentoNormativo()).append("'").toString());
			} else if (isXmlCalling) {
				mapFTXCQ00F.put("RIFENORM", "");
			}
			arrayFTXCQ00F.add(mapFTXCQ00F);
		}
	}

	/**
	 * Vehicle data writes onto the body row. It is called only when the block exists.
	 */
	private static synchronized void getDatiVeicoli(DatiVeicoliType datiVeicoli) {
		if(datiVeicoli.getData() != null) {
			String year = new BigDecimal(datiVeicoli.getData().getYear()).toString();
			String month = new BigDecimal(datiVeicoli.getData().getMonth()).toString();
			month = month.length() == 1 ? new StringBuilder("0").append(month).toString() : month;
			String day = new BigDecimal(datiVeicoli.getData().getDay()).toString();
			day = day.length() == 1 ? new StringBuilder("0").append(day).toString() : day;			
			String data = new StringBuilder().append(year).append(month).append(day).toString();
			mapFTXCF00F.put("DATAVET", data);
		} else if (isXmlCalling) {
			mapFTXCF00F.put("DATAVET", "");
		}
		// The total distance is stored quoted, like text, unlike the other numeric fields.
		if(datiVeicoli.getTotalePercorso() != null) {
			mapFTXCF00F.put("TOTPERCO", new StringBuilder("'").append(datiVeicoli.getTotalePercorso()).append("'").toString());
		} else if (isXmlCalling) {
			mapFTXCF00F.put("TOTPERCO", "");
		}
	}
	
	/**
	 * The condition of each payment block is copied onto every detail row of that block. PROGRIGA
	 * keeps counting across blocks, so blocks with two details and one detail give 1, 2 and 3.
	 */
	private static synchronized void getDatiPagamento(List<DatiPagamentoType> datiPagamentoList) {
		for (DatiPagamentoType datiPagamento : datiPagamentoList) {
			String condizionePagamento;
			// Read once per block, so all of its detail rows get the same condition.
			if (datiPagamento.getCondizioniPagamento() != null) {
				condizionePagamento = datiPagamento.getCondizioniPagamento().value();
			} else {
				condizionePagamento = "";
			}
			for (DettaglioPagamentoType dettaglioPagamento : datiPagamento.getDettaglioPagamento()) {
				progressivoDatiPagamento += 1;
				mapFTXCM00F = new HashMap<String, String>();
				mapFTXCM00F.put("PROGID", mapFTXCF00F.get("PROGID"));
				mapFTXCM00F.put("PROGFATT", mapFTXCF00F.get("PROGFATT"));
				mapFTXCM00F.put("PROGRIGA", new BigDecimal(progressivoDatiPagamento).toString());
				
				// An empty condition, whether it was absent or empty text, is treated as missing.
				if(!condizionePagamento.isEmpty()) {
					mapFTXCM00F.put("CONDPAG", new StringBuilder("'").append(condizionePagamento).append("'").toString());
				} else if (isXmlCalling) {
					mapFTXCM00F.put("CONDPAG", "");
				}
				if(dettaglioPagamento.getBeneficiario() != null) {
					mapFTXCM00F.put("BENEFICI", new StringBuilder("'").append(dettaglioPagamento.getBeneficiario()).append("'").toString());
				} else if (isXmlCalling) {
					mapFTXCM00F.put("BENEFICI", "");
				}
				if(dettaglioPagamento.getModalitaPagamento() != null) {
					mapFTXCM00F.put("MODAPAG", new StringBuilder("'").append(dettaglioPagamento.getModalitaPagamento().value()).append("'").toString());
				} else if (isXmlCalling) {
					mapFTXCM00F.put("MODAPAG", "");
				}
				// The reference date for the payment terms is stored as unquoted yyyyMMdd.
				if(dettaglioPagamento.getDataRiferimentoTerminiPagamento() != null) {
					String year = new BigDecimal(dettaglioPagamento.getDataRiferimentoTerminiPagamento().getYear()).toString();
					String month = new BigDecimal(dettaglioPagamento.getDataRiferimentoTerminiPagamento().getMonth()).toString();
					month = month.length() == 1 ? new StringBuilder("0").append(month).toString() : month;
					String day = new BigDecimal(dettaglioPagamento.getDataRiferimentoTerminiPagamento().getDay()).toString();
					day = day.length() == 1 ? new StringBuilder("0").append(day).toString() : day;			
					String data = new StringBuilder().append(year).append(month).append(day).toString();
					mapFTXCM00F.put("DATATERPAG", data);
				} else if (isXmlCalling) {
					mapFTXCM00F.put("DATATERPAG", "");
				}
				// The days of the payment terms, the amount, the early-payment discount and the
				// penalty are numeric and stored unquoted.
				if(dettaglioPagamento.getGiorniTerminiPagamento() != null) {
					mapFTXCM00F.put("GIORNIPAG", dettaglioPagamento.getGiorniTerminiPagamento().toString());
				} else if (isXmlCalling) {
					mapFTXCM00F.put("GIORNIPAG", "");
				}
				if(dettaglioPagamento.getDataScadenzaPagamento() != null) {
					String year = new BigDecimal(dettaglioPagamento.getDataScadenzaPagamento().getYear()).toString();
					String month = new BigDecimal(dettaglioPagamento.getDataScadenzaPagamento().getMonth()).toString();
					month = month.length() == 1 ? new StringBuilder("0").append(month).toString() : month;
					String day = new BigDecimal(dettaglioPagamento.getDataScadenzaPagamento().getDay()).toString();
					day = day.length() == 1 ? new StringBuilder("0").append(day).toString() : day;			
					String data = new StringBuilder().append(year).append(month).append(day).toString();
					mapFTXCM00F.put("DATASCPAG", data);
				} else if (isXmlCalling) {
					mapFTXCM00F.put("DATASCPAG", "");
				}
				if(dettaglioPagamento.getImportoPagamento() != null) {
					mapFTXCM00F.put("IMPOPAG", dettaglioPagamento.getImportoPagamento().toString());
				} else if (isXmlCalling) {
					mapFTXCM00F.put("IMPOPAG", "");
				}
				if(dettaglioPagamento.getCodUfficioPostale() != null) {
					mapFTXCM00F.put("UFFICIOPOS", new StringBuilder("'").append(dettaglioPagamento.getCodUfficioPostale()).append("'").toString());
				} else if (isXmlCalling) {
					mapFTXCM00F.put("UFFICIOPOS", "");
				}
				if(dettaglioPagamento.getCognomeQuietanzante() != null) {
					mapFTXCM00F.put("COGNOQUI", new StringBuilder("'").append(dettaglioPagamento.getCognomeQuietanzante()).append("'").toString());
				} else if (isXmlCalling) {
					mapFTXCM00F.put("COGNOQUI", "");
				}
				if(dettaglioPagamento.getNomeQuietanzante() != null) {
					mapFTXCM00F.put("NOMEQUI", new StringBuilder("'").append(dettaglioPagamento.getNomeQuietanzante()).append("'").toString());
				} else if (isXmlCalling) {
					mapFTXCM00F.put("NOMEQUI", "");
				}
				if(dettaglioPagamento.getCFQuietanzante() != null) {
					mapFTXCM00F.put("CODFIQUI", new StringBuilder("'").append(dettaglioPagamento.getCFQuietanzante()).append("'").toString());
				} else if (isXmlCalling) {
					mapFTXCM00F.put("CODFIQUI", "");
				}
				if(dettaglioPagamento.getTitoloQuietanzante() != null) {
					mapFTXCM00F.put("TITOLQUI", new StringBuilder("'").append(dettaglioPagamento.getTitoloQuietanzante()).append("'").toString());
				} else if (isXmlCalling) {
					mapFTXCM00F.put("TITOLQUI", "");
				}
				if(dettaglioPagamento.getIstitutoFinanziario() != null) {
					mapFTXCM00F.put("ISTFINAN", new StringBuilder("'").append(dettaglioPagamento.getIstitutoFinanziario()).append("'").toString());
				} else if (isXmlCalling) {
					mapFTXCM00F.put("ISTFINAN", "");
				}
				// Bank identifiers such as IBAN, ABI, CAB and BIC are kept as quoted text, so
				// leading zeros survive.
				if(dettaglioPagamento.getIBAN() != null) {
					mapFTXCM00F.put("IBAN", new StringBuilder("'").append(dettaglioPagamento.getIBAN()).append("'").toString());
				} else if (isXmlCalling) {
					mapFTXCM00F.put("IBAN", "");
				}
				if(dettaglioPagamento.getABI() != null) {
					mapFTXCM00F.put("ABI", new StringBuilder("'").append(dettaglioPagamento.getABI()).append("'").toString());
				} else if (isXmlCalling) {
					mapFTXCM00F.put("ABI", "");
				}
				if(dettaglioPagamento.getCAB() != null) {
					mapFTXCM00F.put("CAB", new StringBuilder("'").append(dettaglioPagamento.getCAB()).append("'").toString());
				} else if (isXmlCalling) {
					mapFTXCM00F.put("CAB", "");
				}
				if(dettaglioPagamento.getBIC() != null) {
					mapFTXCM00F.put("BIC", new StringBuilder("'").append(dettaglioPagamento.getBIC()).append("'").toString());
				} else if (isXmlCalling) {
					mapFTXCM00F.put("BIC", "");
				}
				if(dettaglioPagamento.getScontoPagamentoAnticipato() != null) {
					mapFTXCM00F.put("SCONTANT", dettaglioPagamento.getScontoPagamentoAnticipato().toString());
				} else if (isXmlCalling) {
					mapFTXCM00F.put("SCONTANT", "");
				}
				// The early-payment deadline uses the same padded yyyyMMdd layout as the other
				// dates.
				if(dettaglioPagamento.getDataLimitePagamentoAnticipato() != null) {
					String year = new BigDecimal(dettaglioPagamento.getDataLimitePagamentoAnticipato().getYear()).toString();
					String month = new BigDecimal(dettaglioPagamento.getDataLimitePagamentoAnticipato().getMonth()).toString();
					month = month.length() == 1 ? new StringBuilder("0").append(month).toString() : month;
					String day = new BigDecimal(dettaglioPagamento.getDataLimitePagamentoAnticipato().getDay()).toString();
					day = day.length() == 1 ? new StringBuilder("0").append(day).toString() : day;			
					String data = new StringBuilder().append(year).append(month).append(day).toString();
					mapFTXCM00F.put("DATAANT", data);
				} else if (isXmlCalling) {
					mapFTXCM00F.put("DATAANT", "");
				}
				if(dettaglioPagamento.getPenalitaPagamentiRitardati() != null) {
					mapFTXCM00F.put("PENARITA", dettaglioPagamento.getPenalitaPagamentiRitardati().toString());
				} else if (isXmlCalling) {
					mapFTXCM00F.put("PENARITA", "");
				}
				if(dettaglioPagamento.getDataDecorrenzaPenale() != null) {
					String year = new BigDecimal(dettaglioPagamento.getDataDecorrenzaPenale().getYear()).toString();
					String month = new BigDecimal(dettaglioPagamento.getDataDecorrenzaPenale().getMonth()).toString();
					month = month.length() == 1 ? new StringBuilder("0").append(month).toString() : month;
					String day = new BigDecimal(dettaglioPagamento.getDataDecorrenzaPenale().getDay()).toString();
					day = day.length() == 1 ? new StringBuilder("0").append(day).toString() : day;			
					String data = new StringBuilder().append(year).append(month).append(day).toString();
					mapFTXCM00F.put("DATAPENA", data);
				} else if (isXmlCalling) {
					mapFTXCM00F.put("DATAPENA", "");
				}
				if(dettaglioPagamento.getCodicePagamento() != null) {
					mapFTXCM00F.put("CODIPAG", new StringBuilder("'").append(dettaglioPagamento.getCodicePagamento()).append("'").toString());
				} else if (isXmlCalling) {
					mapFTXCM00F.put("CODIPAG", "");
				}
				// Added once every key of the detail is set. A block without details adds no rows.
				arrayFTXCM00F.add(mapFTXCM00F);	
			}
		}
	}

}
