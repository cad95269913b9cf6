/*
 * Turns one simplified electronic invoice into two matching sets of data. One is display strings
 * for a PDF: a header-plus-body row per invoice body in listaFatture, plus VAT line rows and
 * attachment rows. The other is maps from column name to SQL literal text, collected into a
 * DecriptedInvoice. InvoiceSemplified resets the static state and fills the header fields once
 * through getInvoiceHeader and its helpers. It then passes each body to getInvoiceBody, which
 * fills the body fields and the line and attachment rows and adds up the document total. Failures
 * are caught near their source, logged and counted in erroriCreazionePDF, and a non-zero count
 * makes the run return null. All state is static, so each run replaces what the previous run left.
 */
package it.smi.adex.utils.receivedElectronicInvoicesManagement;

import it.gov.agenziaentrate.ivaservizi.docs.xsd.fatture.v1s.AllegatiType;
import it.gov.agenziaentrate.ivaservizi.docs.xsd.fatture.v1s.AltriDatiIdentificativiType;
import it.gov.agenziaentrate.ivaservizi.docs.xsd.fatture.v1s.CedentePrestatoreType;
import it.gov.agenziaentrate.ivaservizi.docs.xsd.fatture.v1s.CessionarioCommittenteType;
import it.gov.agenziaentrate.ivaservizi.docs.xsd.fatture.v1s.DatiBeniServiziType;
import it.gov.agenziaentrate.ivaservizi.docs.xsd.fatture.v1s.DatiFatturaRettificataType;
import it.gov.agenziaentrate.ivaservizi.docs.xsd.fatture.v1s.DatiGeneraliDocumentoType;
import it.gov.agenziaentrate.ivaservizi.docs.xsd.fatture.v1s.DatiGeneraliType;
import it.gov.agenziaentrate.ivaservizi.docs.xsd.fatture.v1s.DatiIVAType;
import it.gov.agenziaentrate.ivaservizi.docs.xsd.fatture.v1s.DatiTrasmissioneType;
import it.gov.agenziaentrate.ivaservizi.docs.xsd.fatture.v1s.FatturaElettronicaBodyType;
import it.gov.agenziaentrate.ivaservizi.docs.xsd.fatture.v1s.FatturaElettronicaHeaderType;
import it.gov.agenziaentrate.ivaservizi.docs.xsd.fatture.v1s.FatturaElettronicaType;
import it.gov.agenziaentrate.ivaservizi.docs.xsd.fatture.v1s.FormatoTrasmissioneType;
import it.gov.agenziaentrate.ivaservizi.docs.xsd.fatture.v1s.IdFiscaleType;
import it.gov.agenziaentrate.ivaservizi.docs.xsd.fatture.v1s.IdentificativiFiscaliType;
import it.gov.agenziaentrate.ivaservizi.docs.xsd.fatture.v1s.IndirizzoType;
import it.gov.agenziaentrate.ivaservizi.docs.xsd.fatture.v1s.IscrizioneREAType;
import it.gov.agenziaentrate.ivaservizi.docs.xsd.fatture.v1s.RappresentanteFiscaleType;
import it.gov.agenziaentrate.ivaservizi.docs.xsd.fatture.v1s.RegimeFiscaleType;
import it.gov.agenziaentrate.ivaservizi.docs.xsd.fatture.v1s.SocioUnicoType;
import it.gov.agenziaentrate.ivaservizi.docs.xsd.fatture.v1s.SoggettoEmittenteType;
import it.gov.agenziaentrate.ivaservizi.docs.xsd.fatture.v1s.StatoLiquidazioneType;
import it.smi.adex.cantieri.utils.YardEnvironment;
import it.smi.adex.enums.ReceivedElectronicInvoicesDocumentType;
import it.smi.adex.enums.ReceivedElectronicInvoicesNature;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.Blob;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;

public class XmlInvoiceSemplified
{
	/**
	 * 1-based number of the body being processed; set to 0 before the body loop and raised at the
	 * start of each body, then copied as PROGFATT into every child map of that body.
	 */
	private static int progressivoFattura = 0;
	/**
	 * Line number inside the current body; reset per body and raised once per line, so a body's
	 * lines get 1, 2, 3… as PROGRIGA and LINEA.
	 */
	private static int progressivoBeniServizi = 0;
	/**
	 * Attachment number inside the current body; reset per body and pre-incremented, so the first
	 * attachment gets 1.
	 */
	private static int progressivoAllegati = 0;
	
	/**
	 * formatter reads the compact yyyyMMdd reception date from the data argument; df renders dates
	 * as dd/MM/yyyy for display.
	 */
	private static DateFormat formatter = new SimpleDateFormat("yyyyMMdd");
	private static DateFormat df = new SimpleDateFormat("dd/MM/yyyy"); 
	/**
	 * Italian symbols use '.' for grouping and ',' for decimals, with at least two decimals:
	 * 1234.5 formats as "1.234,50".
	 */
	private static DecimalFormat N_FORMAT = new DecimalFormat("#,##0.00###########", DecimalFormatSymbols.getInstance(Locale.ITALIAN));
	static
	{
		// Any parse through N_FORMAT then returns a BigDecimal instead of a Double, keeping
		// decimal digits exact.
		N_FORMAT.setParseBigDecimal(true);
	}
	/**
	 * Number of caught failures in the current run; reset at the start of InvoiceSemplified, and
	 * any non-zero value makes that method return null.
	 */
	public static int erroriCreazionePDF = 0;
	
	private static final Logger log = Logger.getLogger(XmlInvoiceSemplified.class);

	/**
	 * Result container, created again on every run and filled only after all bodies are processed.
	 */
	private static DecriptedInvoice decriptedInvoice = null;
	
	/**
	 * Header map for the whole invoice: keys come from CAMPI_INTESTAZIONE and values are SQL
	 * literal text (quoted strings or bare numbers). A key is present only when its source element
	 * was read.
	 */
	private static Map<String, String> mapFTXCI00F;
		
	/**
	 * One map per body, in body order; mapFTXCF00F is the map of the body being processed and
	 * takes CAMPI_CORPO keys.
	 */
	private static ArrayList<Map<String, String>> arrayFTXCF00F;
	private static Map<String, String> mapFTXCF00F;
	
	/**
	 * Per body, one map per goods/services line holding PROGID, PROGFATT and CAMPI_RIEPILOGO keys
	 * (amount, tax, rate, nature, normative reference).
	 */
	private static ArrayList<ArrayList<Map<String, String>>> listFTXCQ00F;
	private static ArrayList<Map<String, String>> arrayFTXCQ00F;
	private static Map<String, String> mapFTXCQ00F;
	
	/**
	 * Per body, one map per attachment; values are Object because the map holds a JDBC Blob and an
	 * Integer counter next to strings.
	 */
	private static ArrayList<ArrayList<Map<String, Object>>> listFTXCU00F;
	private static ArrayList<Map<String, Object>> arrayFTXCU00F;
	private static Map<String, Object> mapFTXCU00F;
	
	/**
	 * Per body, the corrected-invoice reference map; getDatiDocumentiCorrelati adds one when the
	 * body has DatiFatturaRettificata.
	 */
	private static ArrayList<ArrayList<Map<String, String>>> listFTXCG00F;
	private static ArrayList<Map<String, String>> arrayFTXCG00F;
	private static Map<String, String> mapFTXCG00F;
	
	/**
	 * Per body, the ElementiRettificati text cut into pieces of up to 200 characters, one map per
	 * piece.
	 */
	private static ArrayList<ArrayList<Map<String, String>>> listFTXCK00F;
	private static ArrayList<Map<String, String>> arrayFTXCK00F;
	private static Map<String, String> mapFTXCK00F;
	
	/**
	 * Per body, one line-detail map per goods/services line, keyed by CAMPI_DETTAGLIO plus
	 * DESCARTI for the description.
	 */
	private static ArrayList<ArrayList<Map<String, String>>> listFTXCL00F;
	private static ArrayList<Map<String, String>> arrayFTXCL00F;
	private static Map<String, String> mapFTXCL00F;
	
	/**
	 * Header column names. Position matters: the code writes datiCampiIntestazione by literal
	 * index, and putFiscaleType and putIndirizzo write consecutive keys from a start index.
	 * Inserting or moving a name would shift every later field, for example NFATTURE at 62 and
	 * CAUSALE at 67.
	 */
	private static String[] CAMPI_INTESTAZIONE = new String[] {
			"DATARICE",
			"TESTATA",
			"CDDITTA",
			"IDPAETRA",
			"IDCODTRA",
			"PROGRESS",
			"FORMTRAS",
			"CODIDEST",
			"MAILPEC",
			"IDPAECED",
			"IDCODCED",
			"CODFICED",
			"DENOMCED",
			"NOMECED",
			"COGNOCED",
			"INDICED",
			"CIVICED",
			"CAPCED",
			"COMUCED",
			"PROVCED",
			"NAZICED",
			"INDISTAB",
			"CIVISTAB",
			"CAPSTAB",
			"COMUSTAB",
			"PROVSTAB",
			"NAZISTAB",
			"IDPAERAP",
			"IDCODRAP",
			"DENOMRAP",
			"NOMERAP",
			"COGNORAP",
			"NUMEREA",
			"UFFIREA",
			"SOCIOUNI",
			"STATLIQU",
			"CAPISOCI",
			"REGIFISC",
			"IDPAECES",
			"IDCODCES",
			"CODFICES",
			"DENOMCES",
			"NOMECES",
			"COGNOCES",
			"INDICES",
			"CIVICES",
			"CAPCES",
			"COMUCES",
			"PROVCES",
			"NAZICES",
			"INDISTAO",
			"CIVISTAO",
			"CAPSTAO",
			"COMUSTAO",
			"PROVSTAO",
			"NAZISTAO",
			"IDFISRAF",
			"IDCODRAF",
			"DENOMRAF",
			"NOMERAF",
			"COGNRAF",
	        "SOGGEMIT",
			"NFATTURE",
		    "DOWNLOAD",
		    "TIPO",
		    "IDDOCOLL",
		    "DATACOLL",
		    "CAUSALE"
		};

	/**
	 * Header display strings, indexed like CAMPI_INTESTAZIONE. One array serves all bodies; only
	 * slot 1 and slots 65–67 are rewritten per body.
	 */
	private static String datiCampiIntestazione[];
	
	/**
	 * Body column names. PROGID (0) and PROGFATT (1) also serve as the link keys of every child
	 * map.
	 */
	private static String[] CAMPI_CORPO = new String[] {
			"PROGID",
			"PROGFATT",
			"STATOF",
			"TIPODOCU",
			"DIVISA",
			"DATAFATT",
			"NUMEFATT",
			"NUMFATNUM",
			"IMPOTOT",
			"BOLLOVI"
		};
	
	/**
	 * Body display strings, indexed like CAMPI_CORPO and reused from one body to the next.
	 */
	private static String datiCampiCorpo[];
	
	/**
	 * Column names of the listaFatture rows: the 10 body names first, then the 68 header names, so
	 * DATARICE sits at position 10.
	 */
	public static String CAMPI_FATTURA[];
	
	/**
	 * One row per body, laid out as CAMPI_FATTURA.
	 */
	private static List<Object[]> listaFatture;
	
	/**
	 * Keys for the line-detail maps; NATURARIG gets the first two characters of the nature code
	 * and NATURARIG6 the whole code.
	 */
	public static String[] CAMPI_DETTAGLIO = new String[] {
			"LINEA",
			"PREZZOTOT",
			"ALIQUOIVA",
			"NATURARIG",
			"NATURARIG6"
		};
	
	/**
	 * Keys for the line-summary maps, and also the layout of each datiRiepilogo row. Slots 1–6 of
	 * that row hold rate, nature description, amount, tax, normative reference and description.
	 * Slots 0 and 7 are never filled there, so they never become visible.
	 */
	public static String[] CAMPI_RIEPILOGO = new String[] {
			"PROGRIGA",
			"IVATOT",
			"NATURATOT",
			"IMPOIMPO",
			"IMPOSTA",
			"RIFENORM",
			"DESCARTI",
			"NATURATOT6"
		};
	
	/**
	 * One list per body (empty when the body has no lines) of datiRiepilogo rows.
	 */
	private static List<List<Object[]>> listariepilogoIVA;
	
	/**
	 * Per summary column, "true" if any row of any body has a non-null value there; otherwise the
	 * slot stays null.
	 */
	private static String[] visibilitaRiepilogoIVA;
	
	/**
	 * Keys shared by the corrected-invoice maps (PROGFATT, LINEA, IDDOCOLL, DATACOLL) and the
	 * reason-text piece maps (PROGCOMME, CAUSALE).
	 */
	public static String[] CAMPI_COLLEGATE = new String[] {
			"PROGFATT",
			"PROGCOMME",
			"LINEA",
			"IDDOCOLL",
			"DATACOLL",
			"CAUSALE"
	};	
		
	// Allegati
	public static String[] CAMPI_ALLEGATI = new String[] {
			"PROGRIGA",
			"NOMEALL",
			"COMPALL",
			"EXTALL",
			"DESCALL",
			"BLOBALL",
			"DIMALL"
		};	
		
	/**
	 * Attachment rows per body. A body adds an entry only when getAllegati() is non-null, so when
	 * that returns null these positions no longer match body numbers.
	 */
	private static List<List<Object[]>> listaAllegati;
	
	/**
	 * Per attachment column, "true" if some attachment row has a non-null value there, else null.
	 */
	private static String[] visibilitaAllegati;
	
	/**
	 * Costruttore
	 * @param invoice
	 * @param data
	 */
	public XmlInvoiceSemplified(String progId, FatturaElettronicaType invoice, String data)
	{
		// Runs the static build and discards the returned DecriptedInvoice; the instance getters
		// then read the static fields that run filled.
		InvoiceSemplified(progId, invoice, data);
	}
	
	/**
	 * Creazione lista per trasformare fattura xml in pdf "semplificata"
	 * @param invoice
	 * @param data
	 * @return
	 */
	public static DecriptedInvoice InvoiceSemplified(String progId, FatturaElettronicaType invoice, String data)
	{
		// New arrays, so no display value from an earlier run carries into this one.
		datiCampiIntestazione = new String[CAMPI_INTESTAZIONE.length];
		datiCampiCorpo = new String[CAMPI_CORPO.length];
		
		// Builds the row layout that the arraycopy calls at 371 follow: body names at 0–9, header
		// names at 10–77.
		CAMPI_FATTURA = new String[CAMPI_CORPO.length + CAMPI_INTESTAZIONE.length];
		System.arraycopy(CAMPI_CORPO, 0, CAMPI_FATTURA, 0, CAMPI_CORPO.length);
		System.arraycopy(CAMPI_INTESTAZIONE, 0, CAMPI_FATTURA, CAMPI_CORPO.length, CAMPI_INTESTAZIONE.length);
				
		listaFatture = new ArrayList<>();

		listariepilogoIVA = new ArrayList<>();
		listaAllegati = new ArrayList<>();

		// Visibility arrays start all null; setVisibile only ever writes "true".
		visibilitaRiepilogoIVA = new String[CAMPI_RIEPILOGO.length];

		visibilitaAllegati = new String[CAMPI_ALLEGATI.length];
		decriptedInvoice = new DecriptedInvoice();
		mapFTXCI00F = new HashMap<>();
		// Reset so that only failures from this run decide whether null is returned.
		erroriCreazionePDF=0;
		
		// Stored in the static progid so every child map can carry it as PROGID.
		progid = progId;
		
		String conto = "";
		String idSDI = "";

		try
		{
			// data is expected as "idSDI;conto;yyyyMMdd". The third field is shown as dd/MM/yyyy
			// in DATARICE. Fewer than three fields, an unparsable date or a null data all throw
			// here and are counted, and any fields already split stay set.
			if( ! data.equals(""))
			{
				idSDI = data.split(";")[0];
				conto = data.split(";")[1];

				datiCampiIntestazione[0] = df.format(formatter.parse(data.split(";")[2])); 
			}
			else
			{
				idSDI = "";
				conto = "";
				datiCampiIntestazione[0] = "";
			}
		}
		catch (Exception e)
		{
			log.error("Errore PDF semplificata Data ricezione, conto fornitore, o id SDI");
			erroriCreazionePDF++;
		}

		// Header data is read once per invoice and then copied into the row of each body.
		getInvoiceHeader(invoice.getFatturaElettronicaHeader());

		try
		{
			// NFATTURE is the number of bodies, e.g. "2" for a batch of two invoices.
			datiCampiIntestazione[62] = (new BigDecimal(invoice.getFatturaElettronicaBody().size())).toString(); 
			mapFTXCI00F.put(CAMPI_INTESTAZIONE[62], datiCampiIntestazione[62]); 
			// DOWNLOAD stays blank for display, and the map gets the SQL empty string literal ''.
			datiCampiIntestazione[63] = ""; 
			mapFTXCI00F.put(CAMPI_INTESTAZIONE[63], "''");  
			
			// Reset before the loop so the first body is numbered 1.
			progressivoFattura = 0;
		}
		catch (Exception e)
		{
			log.error("Errore PDF semplificata dati intestazione numero fatture nel lotto, download, progressivo" + e);
			erroriCreazionePDF++;
		}	
		
		// Outer per-invoice lists; the per-body inner lists are created at the top of each loop
		// pass.
		arrayFTXCF00F = new ArrayList<>();
		listFTXCK00F = new ArrayList<>();
		listFTXCQ00F = new ArrayList<>();
		listFTXCU00F = new ArrayList<>();
		listFTXCL00F = new ArrayList<>();
		listFTXCG00F = new ArrayList<>();
		
		for (FatturaElettronicaBodyType invoiceBody : invoice.getFatturaElettronicaBody())
		{			
			// Per-body resets: the running total, the line and attachment counters, and a new body
			// map. Slots 65–67 are cleared so a body without corrected-invoice data does not show
			// the previous body's.
			totaledocumento = BigDecimal.ZERO;
			progressivoBeniServizi = 0;
			progressivoAllegati = 0;
			mapFTXCF00F = new HashMap<>();
			datiCampiIntestazione[65] = null;
			datiCampiIntestazione[66] = null;
			datiCampiIntestazione[67] = null;
			
			arrayFTXCG00F = new ArrayList<>();
			arrayFTXCK00F = new ArrayList<>();
			arrayFTXCQ00F = new ArrayList<>();
			arrayFTXCU00F = new ArrayList<>();
			arrayFTXCL00F = new ArrayList<>();

			try
			{
				// PROGID, PROGFATT and a fixed status "A", quoted for SQL, open each body map.
				datiCampiCorpo[0] = progId; 
				mapFTXCF00F.put(CAMPI_CORPO[0], datiCampiCorpo[0]);    
				
				progressivoFattura++;
				datiCampiCorpo[1] = (new BigDecimal(progressivoFattura)).toString(); 
				mapFTXCF00F.put(CAMPI_CORPO[1], datiCampiCorpo[1]);  
				
				datiCampiCorpo[2] = "A"; 
				mapFTXCF00F.put(CAMPI_CORPO[2], "'" + datiCampiCorpo[2] + "'"); 
			}
			catch (Exception e)
			{
				log.error("Errore PDF semplificata dati intestazione progressivo fattura, anomalia " + e);
				erroriCreazionePDF++;
			}

			// Fills datiCampiCorpo slots 3–9, the body map and the per-body line, reference and
			// attachment lists.
			getInvoiceBody(invoiceBody);

			// Display title; with conto "C01" it starts "Conto: C01 -  Data documento: …". With no
			// conto it starts with the space before "Data documento".
			datiCampiIntestazione[1] = (conto.isEmpty()?"":("Conto: " + conto + " - ")) + " Data documento: " + datiCampiCorpo[5] + " - Numero documento: " + datiCampiCorpo[6] + " - Id SDI: " + idSDI;

			// Creazione vettore dati fattura (corpo + intestazione)
			Object[] datiCorpo = new Object[CAMPI_CORPO.length + CAMPI_INTESTAZIONE.length];
			// Copies the shared arrays into a fresh vector for this body. datiCampiCorpo and
			// datiCampiIntestazione are reused across bodies, so a field a body does not set (the
			// document date) keeps the previous body's value.
			System.arraycopy(datiCampiCorpo, 0, datiCorpo, 0, CAMPI_CORPO.length);
			System.arraycopy(datiCampiIntestazione, 0, datiCorpo, CAMPI_CORPO.length, CAMPI_INTESTAZIONE.length);
			
			// Each row is a separate copy, so later bodies do not change earlier rows.
			listaFatture.add(datiCorpo);
			
			// Per creazione tabelle
			arrayFTXCF00F.add(mapFTXCF00F);
			
			// Every body adds one entry (empty or not) to each of these five lists, so entry i
			// matches body i+1 and the map's PROGFATT.
			listFTXCU00F.add(arrayFTXCU00F);
			listFTXCL00F.add(arrayFTXCL00F);
			listFTXCQ00F.add(arrayFTXCQ00F);
			listFTXCG00F.add(arrayFTXCG00F);
			listFTXCK00F.add(arrayFTXCK00F);
		}
		
		// Visibility is worked out over the rows of all bodies together, flattened into one
		// stream.
		setVisibile(listariepilogoIVA.stream().flatMap(l -> l.stream()), visibilitaRiepilogoIVA);
		setVisibile(listaAllegati.stream().flatMap(l -> l.stream()), visibilitaAllegati);
		
		// The maps are handed over even when errors were counted, but then the container is not
		// returned.
		decriptedInvoice.setMapFTXCI00F(mapFTXCI00F);
		decriptedInvoice.setArrayFTXCF00F(arrayFTXCF00F);
		decriptedInvoice.setListFTXCK00F(listFTXCK00F);
		decriptedInvoice.setListFTXCG00F(listFTXCG00F);
		decriptedInvoice.setListFTXCL00F(listFTXCL00F);
		decriptedInvoice.setListFTXCQ00F(listFTXCQ00F);
		decriptedInvoice.setListFTXCU00F(listFTXCU00F);
				
		// A single counted failure anywhere discards the whole result.
		if(erroriCreazionePDF==0)
			return decriptedInvoice;
		else
			return null;
	}
		
	/**
	 * @return List<Object[]> listaFatture     
	 */
	public List<Object[]> getListaFatture()
	{
		// Returns the static list itself, so a later run replaces what this instance reports.
		return listaFatture;
	}

	/**
	 * @return List<List<Object[]>> listariepilogoIVA
	 */
	public List<List<Object[]>> getListaRiepilogoIVA()
	{
		return listariepilogoIVA;
	}
	
	/**
	 * @return List<List<Object[]>> listaAllegati
	 */
	public List<List<Object[]>> getListaAllegati()
	{
		return listaAllegati;
	}
	
	public String[] getVisibilitaRiepilogoIVA()
	{
		// Each slot is "true" or null, in CAMPI_RIEPILOGO order.
		return visibilitaRiepilogoIVA;
	}
	
	public String[] getVisibilitaAllegati()
	{
		// Each slot is "true" or null, in CAMPI_ALLEGATI order.
		return visibilitaAllegati;
	}

	/**
	 * Fills the header fields in a fixed order: company code, transmission data, supplier,
	 * customer, then issuing party. One exception thrown out of a helper lands in this catch and
	 * skips every later step.
	 */
	private static void getInvoiceHeader(FatturaElettronicaHeaderType headerInvoice)
	{		
		try
		{	
			// The company code is filled only when the yard module is active; otherwise slot 2
			// stays null and CDDITTA is absent from the map.
			if(SettingsUtils.isCantieriActive(false))
			{
				datiCampiIntestazione[2] = YardEnvironment.getAzienda();
				mapFTXCI00F.put(CAMPI_INTESTAZIONE[2], quote(datiCampiIntestazione[2])); 
			}
			
			getDatiTrasmissione(headerInvoice);
			
			getCedentePrestatore(headerInvoice.getCedentePrestatore());
			
			getCessionarioCommittente(headerInvoice.getCessionarioCommittente());

			String datisogemittente = "";

			if(headerInvoice.getSoggettoEmittente() != null)
			{			
				// Only CC and TZ get a description; any other value leaves the display text empty
				// while the map still stores the raw code.
				switch (headerInvoice.getSoggettoEmittente()) {
				case CC:
					datisogemittente = "Cessionario / Committente (CC)";
					break;
				case TZ:
					datisogemittente = "Terzo (TZ)";
					break;
				}
				mapFTXCI00F.put(CAMPI_INTESTAZIONE[61], "'" + headerInvoice.getSoggettoEmittente().value() + "'"); 
			}
			else
				datisogemittente = null;
			
			// Stays null when SoggettoEmittente is absent, so the field shows nothing.
			datiCampiIntestazione[61] = datisogemittente;
		} 
		catch (Exception e)
		{
			log.error("Errore PDF semplificata dati intestazione codice ditta, soggetto emittente " + e);
			erroriCreazionePDF++;
		}
	}

	private static void getDatiTrasmissione(FatturaElettronicaHeaderType headerInvoice)
	{		
		// Read outside the try blocks: a null DatiTrasmissione throws into getInvoiceHeader's
		// catch and skips the supplier and customer data.
		DatiTrasmissioneType datiTrasmissione = headerInvoice.getDatiTrasmissione();
				
		try
		{
			IdFiscaleType idTrasmissione = datiTrasmissione.getIdTrasmittente();
			// Fills display slot 3 and the IDPAETRA/IDCODTRA keys.
			putFiscaleType(idTrasmissione, 3, datiCampiIntestazione);
		}
		catch (Exception e)
		{
			log.error("Errore PDF semplificata dati trasmissione identificativo fiscale " + e);
			erroriCreazionePDF++;
		}

		datiCampiIntestazione[5] = datiTrasmissione.getProgressivoInvio();
		// quote turns a null into the literal 'null', which is why optional values elsewhere are
		// first replaced by "".
		mapFTXCI00F.put(CAMPI_INTESTAZIONE[5], quote(datiCampiIntestazione[5])); 
		
		try
		{
			// Only FSM_10 gets a description; another format leaves slot 6 null. A null format
			// throws on the switch and is counted.
			switch (datiTrasmissione.getFormatoTrasmissione()) {
			case FSM_10:
				datiCampiIntestazione[6] = "Verso privati semplificata" + " (" + datiTrasmissione.getFormatoTrasmissione().value() + ")";
				break;
			}
			mapFTXCI00F.put(CAMPI_INTESTAZIONE[6], "'" + datiTrasmissione.getFormatoTrasmissione().value() + "'"); 

			// TIPO holds the bare format code for display.
			datiCampiIntestazione[64] = datiTrasmissione.getFormatoTrasmissione().value();
		}
		catch (Exception e)
		{
			log.error("Errore PDF semplificata dati trasmissione formato trasmissione " + e);
			erroriCreazionePDF++;
		}
		
		datiCampiIntestazione[7] = datiTrasmissione.getCodiceDestinatario();
		mapFTXCI00F.put(CAMPI_INTESTAZIONE[7], quote(datiCampiIntestazione[7])); 
		
		datiCampiIntestazione[8] = datiTrasmissione.getPECDestinatario();
		// PEC address is optional, so a missing one is stored as '' instead of 'null'.
		mapFTXCI00F.put(CAMPI_INTESTAZIONE[8], quote(Optional.ofNullable(datiCampiIntestazione[8]).orElse(""))); 
	}
	
	/**
	 * Writes country plus code joined as one display value at rec[n], e.g. "IT" and "12345678901"
	 * give "IT12345678901". It writes them as two quoted map values under the keys at n and n+1,
	 * leaving rec[n+1] unset. A null id writes nothing.
	 */
	private static void putFiscaleType(IdFiscaleType fiscaleType, int n, String[] rec)
	{
		if(fiscaleType != null)
		{
			rec[n] = fiscaleType.getIdPaese().concat(fiscaleType.getIdCodice());
			mapFTXCI00F.put(CAMPI_INTESTAZIONE[n++], quote(fiscaleType.getIdPaese())); 
			mapFTXCI00F.put(CAMPI_INTESTAZIONE[n++], quote(fiscaleType.getIdCodice())); 
		}
	}
	
	/**
	 * Supplier data: ids and name first, then head office, the optional addresses and
	 * registrations, and the tax regime last.
	 */
	private static void getCedentePrestatore(CedentePrestatoreType cedentePrestatore)
	{
		// Dati anagrafici cedente prestatore
		try
		{
			IdFiscaleType idFiscaleIvaCedentePrestatore = cedentePrestatore.getIdFiscaleIVA();
			putFiscaleType(idFiscaleIvaCedentePrestatore, 9, datiCampiIntestazione);
		}
		catch (Exception e)
		{
			log.error("Errore PDF semplificata dati anagrafici cedente prestatore identificativo fiscale " + e);
			erroriCreazionePDF++;
		}

		datiCampiIntestazione[11] = cedentePrestatore.getCodiceFiscale();
		// Optional tax code; a missing one is stored as '' in the map and null in the display
		// slot.
		mapFTXCI00F.put(CAMPI_INTESTAZIONE[11], quote(Optional.ofNullable(datiCampiIntestazione[11]).orElse("")));
		
		String datiNome = "";
		// Denominazione wins. Otherwise Nome and Cognome are joined with a space, and both are
		// needed: with only one of them the display is null and no name key is written.
		if(cedentePrestatore.getDenominazione() != null )
		{
			datiNome = cedentePrestatore.getDenominazione();
			mapFTXCI00F.put(CAMPI_INTESTAZIONE[12], quote(cedentePrestatore.getDenominazione())); 
		}
		else if(cedentePrestatore.getNome() != null && cedentePrestatore.getCognome() != null)
		{
			datiNome = cedentePrestatore.getNome().concat(" ").concat(cedentePrestatore.getCognome());
			mapFTXCI00F.put(CAMPI_INTESTAZIONE[13], quote(cedentePrestatore.getNome())); 
			mapFTXCI00F.put(CAMPI_INTESTAZIONE[14], quote(cedentePrestatore.getCognome()));  
		}
		else
			datiNome = null;

		datiCampiIntestazione[12] = datiNome; 
		
		// Sede cedente prestatore
		getSedeCedentePrestatore(cedentePrestatore.getSede());	

		// Stabile organizzazione cedente prestatore (OPZIONALE)
		if(cedentePrestatore.getStabileOrganizzazione() != null)
		{
			// Each optional block runs only when present, so absent blocks leave their slots null
			// and their keys out of the map.
			getStabileOrganizzazioneCedentePrestatore(cedentePrestatore.getStabileOrganizzazione());	
		}
		
		// Rappresentante fiscale cedente prestatore (OPZIONALE)
		if(cedentePrestatore.getRappresentanteFiscale() != null)
		{
			getRappresentanteFiscale(cedentePrestatore.getRappresentanteFiscale());
		}
		
		// Dati iscrizione REA cedente prestatore (OPZIONALE)
		if(cedentePrestatore.getIscrizioneREA() != null)
		{
			getDatiIscrizioneReaCedentePrestatore(cedentePrestatore.getIscrizioneREA());
		}

		// Regime fiscale
		String regimefiscale = "";
		try
		{
			// Codes without a case (e.g. RF03) keep the display text empty while the map still
			// stores the code.
			if(cedentePrestatore.getRegimeFiscale() != null)
			{				
				switch (cedentePrestatore.getRegimeFiscale()) {
				case RF_01:
					regimefiscale = "Ordinario" + " (RF01)";
					break;
				case RF_02:
					regimefiscale = "Contribuenti minimi" + " (RF02)";
					break;
				case RF_04:
					regimefiscale = "Agricoltura e attività connesse e pesca" + " (RF04)";
					break;
				case RF_05:
					regimefiscale = "Vendita sali e tabacchi" + " (RF05)";
					break;
				case RF_06:
					regimefiscale = "Commercio dei fiammiferi" + " (RF06)";
					break;
				case RF_07:
					regimefiscale = "Editoria" + " (RF07)";
					break;
				case RF_08:
					regimefiscale = "Gestione di servizi di telefonia pubblica" + " (RF08)";
					break;
				case RF_09:
					regimefiscale = "Rivendita di documenti di trasporto pubblico e di sosta" + " (RF09)";
					break;
				case RF_10:
					regimefiscale = "Intrattenimenti, giochi e altre attività di cui alla tariffa allegata al D.P.R. n. 640/72" + " (RF10)";
					break;
				case RF_11:
					regimefiscale = "Agenzie di viaggi e turismo" + " (RF11)";
					break;
				case RF_12:
					regimefiscale = "Agriturismo" + " (RF12)";
					break;
				case RF_13:
					regimefiscale = "Vendite a domicilio" + " (RF13)";
					break;
				case RF_14:
					regimefiscale = "Rivendita di beni usati, di oggetti d'arte, d'antiquariato o da collezione" + " (RF14)";
					break;
				case RF_15:
					regimefiscale = "Agenzia di vendite all'asta di oggetti d'arte, d'antiquariato o da collezione" + " (RF15)";
					break;
				case RF_16:
					regimefiscale = "IVA per cassa P.A." + " (RF16)";
					break;
				case RF_17:
					regimefiscale = "IVA per cassa" + " (RF17)";
					break;
				case RF_18:
					regimefiscale = "Altro" + " (RF18)";
					break;
				case RF_19:
					regimefiscale = "Forfettario" + " (RF19)";
					break;
				case RF_20:
					regimefiscale = "Regime transfrontaliero di franchigia IVA" + " (RF20)";
					break;
				}
				mapFTXCI00F.put(CAMPI_INTESTAZIONE[37], "'" + cedentePrestatore.getRegimeFiscale().value() + "'"); 
			}
			else
				regimefiscale = null;
			
			datiCampiIntestazione[37] = regimefiscale;
		}
		catch (Exception e)
		{
			log.error("Errore PDF semplificata cedente prestatore riferimento amministrazione " + e);
			erroriCreazionePDF++;
		}
	}

	/**
	 * Head office goes to slots 15–20 (INDICED…NAZICED).
	 */
	private static void getSedeCedentePrestatore(IndirizzoType sedeCedentePrestatore)
	{
		// Sede cedente prestatore
		try
		{
			putIndirizzo(sedeCedentePrestatore, datiCampiIntestazione, 15);
		}
		catch (Exception e)
		{
			log.error("Errore PDF semplificata sede cedente prestatore indirizzo " + e);
			erroriCreazionePDF++;
		}
	}
	
	/**
	 * Permanent establishment goes to slots 21–26 (INDISTAB…NAZISTAB).
	 */
	private static void getStabileOrganizzazioneCedentePrestatore(IndirizzoType stabileOrganizzazioneCedentePrestatore)
	{
		// Stabile organizzazione cedente prestatore
		try
		{
			putIndirizzo(stabileOrganizzazioneCedentePrestatore, datiCampiIntestazione, 21);
		}
		catch (Exception e)
		{
			log.error("Errore PDF semplificata stabile organizzazione cedente prestatore indirizzo " + e);
			erroriCreazionePDF++;
		}
	}
	
	/**
	 * Builds one display line such as "N° 123456(MI), Socio unico (SU), Non in liquidazione (LN)"
	 * from number, office, partner and liquidation status. The raw values go to map keys 32–36.
	 */
	private static void getDatiIscrizioneReaCedentePrestatore(IscrizioneREAType datiIscrizioneReaCedentePrestatore)
	{
		try
		{
			String socio = "";
			String liquidazione = "";
			String ufficio = "";

			if(datiIscrizioneReaCedentePrestatore.getSocioUnico() != null)
			{
				// Any value other than SM is shown as single partner (SU).
				if(datiIscrizioneReaCedentePrestatore.getSocioUnico().value().equals(SocioUnicoType.SM.toString()))
					socio = ", Più soci" + " (SM)";
				else
					socio = ", Socio unico (SU)";

				mapFTXCI00F.put(CAMPI_INTESTAZIONE[34], "'" + datiIscrizioneReaCedentePrestatore.getSocioUnico().value() + "'"); 
			}
			else
				socio = "";

			if(datiIscrizioneReaCedentePrestatore.getStatoLiquidazione() != null)
			{
				// Any value other than LN is shown as in liquidation (LS).
				if(datiIscrizioneReaCedentePrestatore.getStatoLiquidazione().value().equals(StatoLiquidazioneType.LN.toString()))
					liquidazione = ", Non in liquidazione" + " (LN)";
				else
					liquidazione = ", In liquidazione" + " (LS)";

				mapFTXCI00F.put(CAMPI_INTESTAZIONE[35], "'" + datiIscrizioneReaCedentePrestatore.getStatoLiquidazione().value() + "'"); 
			}
			else
				liquidazione = "";

			if(datiIscrizioneReaCedentePrestatore.getUfficio() != null && ! datiIscrizioneReaCedentePrestatore.getUfficio().equals(""))
			{
				ufficio = "(" + datiIscrizioneReaCedentePrestatore.getUfficio() + ")";
				mapFTXCI00F.put(CAMPI_INTESTAZIONE[33], quote(datiIscrizioneReaCedentePrestatore.getUfficio())); 
			}
			else
				ufficio = "";

			// A null NumeroREA makes concat throw; the error is counted and slot 32 stays unset.
			String rea = "N° ".concat(datiIscrizioneReaCedentePrestatore.getNumeroREA()).concat(ufficio).concat(socio).concat(liquidazione);
			mapFTXCI00F.put(CAMPI_INTESTAZIONE[32], quote(datiIscrizioneReaCedentePrestatore.getNumeroREA())); 

			datiCampiIntestazione[32] = rea;

			if(datiIscrizioneReaCedentePrestatore.getCapitaleSociale() != null)
			{
				// Display uses Italian format (10000.00 becomes "10.000,00"); the map gets the
				// plain BigDecimal text "10000.00".
				datiCampiIntestazione[36] = N_FORMAT.format(datiIscrizioneReaCedentePrestatore.getCapitaleSociale());
				mapFTXCI00F.put(CAMPI_INTESTAZIONE[36], datiIscrizioneReaCedentePrestatore.getCapitaleSociale().toString()); 
			}
		}
		catch (Exception e)
		{
			log.error("Errore PDF dati iscrizione REA cedente prestatore " + e);
			erroriCreazionePDF++;
		}
	}
	
	/**
	 * Supplier's tax representative: id in slots 27–28, name in slots 29–31, with the same name
	 * rule as the supplier.
	 */
	private static void getRappresentanteFiscale(RappresentanteFiscaleType datiAnagraficiRappresentanteFiscale)
	{
		// Dati anagrafici rappresentante fiscale
		try
		{
			IdFiscaleType idFiscaleIvaRappresentanteFiscale = datiAnagraficiRappresentanteFiscale.getIdFiscaleIVA();
			putFiscaleType(idFiscaleIvaRappresentanteFiscale, 27, datiCampiIntestazione);
		}
		catch (Exception e)
		{
			log.error("Errore PDF semplificata dati anagrafici rappresentante fiscale identificativo fiscale " + e);
			erroriCreazionePDF++;
		}

		try
		{
			String datiNome = "";
			if(datiAnagraficiRappresentanteFiscale.getDenominazione() != null)
			{
				datiNome = datiAnagraficiRappresentanteFiscale.getDenominazione();
				mapFTXCI00F.put(CAMPI_INTESTAZIONE[29], quote(datiAnagraficiRappresentanteFiscale.getDenominazione())); 
			}
			else if(datiAnagraficiRappresentanteFiscale.getNome() != null && datiAnagraficiRappresentanteFiscale.getCognome() != null)
			{
				datiNome = datiAnagraficiRappresentanteFiscale.getNome().concat(" ").concat(datiAnagraficiRappresentanteFiscale.getCognome());
				mapFTXCI00F.put(CAMPI_INTESTAZIONE[30], quote(datiAnagraficiRappresentanteFiscale.getNome())); 
				mapFTXCI00F.put(CAMPI_INTESTAZIONE[31], quote(datiAnagraficiRappresentanteFiscale.getCognome())); 
			}
			else
				datiNome = null;
			
			datiCampiIntestazione[29] = datiNome;
		}
		catch (Exception e)
		{
			log.error("Errore PDF semplificata dati anagrafici rappresentante fiscale dati anagrafici " + e);
			erroriCreazionePDF++;
		}
	}

	/**
	 * Customer data: tax ids first, then the other identifying data when present.
	 */
	private static void getCessionarioCommittente(CessionarioCommittenteType cessionarioCommittente)
	{
		// Dati anagrafici cessionario committente
		getDatiAnagraficiCessionarioCommittente(cessionarioCommittente.getIdentificativiFiscali());	

		// Altri dati identificativi (OPZIONALE)
		if(cessionarioCommittente.getAltriDatiIdentificativi() != null)
		{
			getDatiIdentificativi(cessionarioCommittente.getAltriDatiIdentificativi());
		}
	}
	
	/**
	 * Customer name in slots 41–43, then head office, optional establishment and optional
	 * representative.
	 */
	private static void getDatiIdentificativi(AltriDatiIdentificativiType identificativiCessionarioCommittente)
	{
		try
		{
			String datiNome = "";
			if(identificativiCessionarioCommittente.getDenominazione() != null)
			{
				datiNome = identificativiCessionarioCommittente.getDenominazione();
				mapFTXCI00F.put(CAMPI_INTESTAZIONE[41], quote(identificativiCessionarioCommittente.getDenominazione())); 
			}	
			else if(identificativiCessionarioCommittente.getNome() != null && identificativiCessionarioCommittente.getCognome() != null)
			{
				datiNome = identificativiCessionarioCommittente.getNome().concat(" ").concat(identificativiCessionarioCommittente.getCognome());
				mapFTXCI00F.put(CAMPI_INTESTAZIONE[42], quote(identificativiCessionarioCommittente.getNome())); 
				mapFTXCI00F.put(CAMPI_INTESTAZIONE[43], quote(identificativiCessionarioCommittente.getCognome()));  
			}
			else
				datiNome = null;
			
			datiCampiIntestazione[41] = datiNome;
		}
		catch (Exception e)
		{
			log.error("Errore PDF semplificata altri dati identificativi cessionario committente " + e);
			erroriCreazionePDF++;
		}

		// Sede cessionario committente
		getSedeCessionarioCommittente(identificativiCessionarioCommittente.getSede());

		// Stabile organizzazione cessionario committente (OPZIONALE)
		if(identificativiCessionarioCommittente.getStabileOrganizzazione() != null)
		{
			getStabileOrganizzazioneCessionarioCommittente(identificativiCessionarioCommittente.getStabileOrganizzazione());
		}

		// Rappresentante fiscale cessionario committente (OPZIONALE)
		if(identificativiCessionarioCommittente.getRappresentanteFiscale() != null)
		{
			getRappresentanteFiscaleCessionarioCommittente(identificativiCessionarioCommittente.getRappresentanteFiscale());

		}
	}

	/**
	 * The VAT id is optional and goes to slots 38–39; the tax code goes to slot 40, stored as ''
	 * when missing.
	 */
	private static void getDatiAnagraficiCessionarioCommittente(IdentificativiFiscaliType datiAnagraficiCessionarioCommittente)
	{		
		// Identificativo fiscale ai fini IVA (OPZIONALE)
		if(datiAnagraficiCessionarioCommittente.getIdFiscaleIVA() != null)
		{
			try
			{
				IdFiscaleType idFiscaleIvaCessionarioCommittente = datiAnagraficiCessionarioCommittente.getIdFiscaleIVA();
				putFiscaleType(idFiscaleIvaCessionarioCommittente, 38, datiCampiIntestazione);
			}
			catch (Exception e)
			{
				log.error("Errore PDF semplificata dati anagrafici cessionario committente identificativo fiscale " + e);
				erroriCreazionePDF++;
			}
		}

		datiCampiIntestazione[40] = datiAnagraficiCessionarioCommittente.getCodiceFiscale();
		mapFTXCI00F.put(CAMPI_INTESTAZIONE[40], quote(Optional.ofNullable(datiCampiIntestazione[40]).orElse(""))); 
	}
	
	/**
	 * Customer head office goes to slots 44–49 (INDICES…NAZICES).
	 */
	private static void getSedeCessionarioCommittente(IndirizzoType sedeCessionarioCommittente)
	{
		// Sede cessionario committente
		try
		{
			putIndirizzo(sedeCessionarioCommittente, datiCampiIntestazione, 44);
		}
		catch (Exception e)
		{
			log.error("Errore PDF semplificata sede cessionario committente indirizzo " + e);
			erroriCreazionePDF++;
		}
	}
	
	/**
	 * Display joins the present parts with ", " and ends with the country, e.g. "Via Roma, 1,
	 * 00100, Roma, RM, IT"; a missing civic number or province is skipped. In the map only those
	 * two fall back to ''; the other four are quoted directly. A null Nazione makes concat throw
	 * before any key is written.
	 */
	private static void putIndirizzo(IndirizzoType indirizzo, String[] rec, int n)
	{
		if(indirizzo != null)
		{
			String ind = Optional.ofNullable(indirizzo.getIndirizzo()).map(se -> se.concat(", ")).orElse("")
					.concat(Optional.ofNullable(indirizzo.getNumeroCivico()).map(se -> se.concat(", ")).orElse(""))
					.concat(Optional.ofNullable(indirizzo.getCAP()).map(se -> se.concat(", ")).orElse(""))
					.concat(Optional.ofNullable(indirizzo.getComune()).map(se -> se.concat(", ")).orElse(""))
					.concat(Optional.ofNullable(indirizzo.getProvincia()).map(se -> se.concat(", ")).orElse(""))
					.concat(indirizzo.getNazione());
				
			rec[n] = ind;
			mapFTXCI00F.put(CAMPI_INTESTAZIONE[n++], quote(indirizzo.getIndirizzo())); 
			mapFTXCI00F.put(CAMPI_INTESTAZIONE[n++], Optional.ofNullable(indirizzo.getNumeroCivico()).map(se -> quote(se)).orElse("''")); 
			mapFTXCI00F.put(CAMPI_INTESTAZIONE[n++], quote(indirizzo.getCAP()));  
			mapFTXCI00F.put(CAMPI_INTESTAZIONE[n++], quote(indirizzo.getComune())); 
			mapFTXCI00F.put(CAMPI_INTESTAZIONE[n++], Optional.ofNullable(indirizzo.getProvincia()).map(se -> quote(se)).orElse("''")); 
			mapFTXCI00F.put(CAMPI_INTESTAZIONE[n++], quote(indirizzo.getNazione())); 
		}
	}
	
	/**
	 * Customer permanent establishment goes to slots 50–55.
	 */
	private static void getStabileOrganizzazioneCessionarioCommittente(IndirizzoType stabileOrganizzazioneCessionarioCommittente)
	{
		// Stabile organizzazione cessionario committente (OPZIONALE)
		try
		{
			putIndirizzo(stabileOrganizzazioneCessionarioCommittente, datiCampiIntestazione, 50);
		}
		catch (Exception e)
		{
			log.error("Errore PDF semplificata stabile organizzazione cessionario committente indirizzo " + e);
			erroriCreazionePDF++;
		}
	}
	
	/**
	 * Customer's tax representative: id in slots 56–57, name in slots 58–60.
	 */
	private static void getRappresentanteFiscaleCessionarioCommittente(RappresentanteFiscaleType datiAnagraficiRappresentanteFiscaleCessionarioCommittente)
	{
		// Rappresentante fiscale cessionario committente (OPZIONALE)
		try
		{
			IdFiscaleType idFiscaleIvaRappresentanteFiscaleCessionarioCommittente = datiAnagraficiRappresentanteFiscaleCessionarioCommittente.getIdFiscaleIVA();
			putFiscaleType(idFiscaleIvaRappresentanteFiscaleCessionarioCommittente, 56, datiCampiIntestazione);
		}
		catch (Exception e)
		{
			log.error("Errore PDF semplificata dati anagrafici rappresentante fiscale cessionario committente indirizzo fiscale " + e);
			erroriCreazionePDF++;
		}

		try
		{
			String datiDen = null;
			if(datiAnagraficiRappresentanteFiscaleCessionarioCommittente.getDenominazione() != null)
			{
				datiDen = datiAnagraficiRappresentanteFiscaleCessionarioCommittente.getDenominazione();
				mapFTXCI00F.put(CAMPI_INTESTAZIONE[58], quote(datiAnagraficiRappresentanteFiscaleCessionarioCommittente.getDenominazione())); 
			}
			else if(datiAnagraficiRappresentanteFiscaleCessionarioCommittente.getNome() != null && datiAnagraficiRappresentanteFiscaleCessionarioCommittente.getCognome() != null)
			{
				datiDen = datiAnagraficiRappresentanteFiscaleCessionarioCommittente.getNome().concat(" ").concat(datiAnagraficiRappresentanteFiscaleCessionarioCommittente.getCognome());
				mapFTXCI00F.put(CAMPI_INTESTAZIONE[59], quote(datiAnagraficiRappresentanteFiscaleCessionarioCommittente.getNome())); 
				mapFTXCI00F.put(CAMPI_INTESTAZIONE[60], quote(datiAnagraficiRappresentanteFiscaleCessionarioCommittente.getCognome())); 
			}
			else
				datiDen = null;

			datiCampiIntestazione[58] = datiDen;
		}
		catch (Exception e)
		{
			log.error("Errore PDF semplificata dati anagrafici rappresentante fiscale cessionario committente denominazione o nome e cognome " + e);
			erroriCreazionePDF++;
		}
	}
	
	/**
	 * One try covers the whole body, so a failure in the general data also skips the lines and
	 * attachments, and the body then gets no summary list entry.
	 */
	private static void getInvoiceBody(FatturaElettronicaBodyType invoiceBody)
	{
		try
		{
			// Dati generali
			getDatiGenerali(invoiceBody.getDatiGenerali());

			// Added even when there are no lines (an empty list), keeping one entry per body for
			// bodies that get this far.
			listariepilogoIVA.add(getDettaglioLinee(invoiceBody.getDatiBeniServizi()));

			// Totale documento
			mapFTXCF00F.put(CAMPI_CORPO[8], totaledocumento.toString());    

			// Allegati
			if(invoiceBody.getAllegati() != null)
			{
				// Attachments are read after the lines, so progressivoFattura still holds this
				// body's number.
				listaAllegati.add(getAllegati(invoiceBody.getAllegati()));
			}
			
		}
		catch (Exception e)
		{
			log.error("Errore PDF semplificata corpo fattura");
			erroriCreazionePDF++;
		}
	}
	
	/**
	 * One row and one map per attachment. An attachment whose block throws is left out, but its
	 * number is already used, which leaves a gap in PROGRIGA.
	 */
	private static List<Object[]> getAllegati(List<AllegatiType> allegati)
	{	
		if(allegati.isEmpty())
			return Collections.emptyList();

		List<Object[]> listadatiAllegati = new ArrayList<>();

		for(AllegatiType allegato : allegati)
		{
			mapFTXCU00F = new HashMap<>();
			
			try
			{
				// Vettore con i dati relativi agli allegati
				Object[] datiAllegati = new Object[CAMPI_ALLEGATI.length];
				
				// Unlike the other child maps, PROGFATT and PROGRIGA are stored here as Integer
				// values, not strings.
				mapFTXCU00F.put(CAMPI_CORPO[0], progid);
				mapFTXCU00F.put(CAMPI_CORPO[1], progressivoFattura);
				datiAllegati[0] = ++progressivoAllegati;
				mapFTXCU00F.put(CAMPI_ALLEGATI[0], datiAllegati[0]);
				datiAllegati[1] = allegato.getNomeAttachment();
				mapFTXCU00F.put(CAMPI_ALLEGATI[1], quote(datiAllegati[1]));
				datiAllegati[2] = allegato.getAlgoritmoCompressione();
				// Optional attachment fields become '' rather than 'null'.
				mapFTXCU00F.put(CAMPI_ALLEGATI[2], quote(Optional.ofNullable(datiAllegati[2]).orElse("")));
				datiAllegati[3] = allegato.getFormatoAttachment();
				mapFTXCU00F.put(CAMPI_ALLEGATI[3], quote(Optional.ofNullable(datiAllegati[3]).orElse("")));
				datiAllegati[4] = allegato.getDescrizioneAttachment();
				mapFTXCU00F.put(CAMPI_ALLEGATI[4], quote(Optional.ofNullable(datiAllegati[4]).orElse("")));
				if(allegato.getAttachment() != null)
				{
					try
					{					
						// The decoded content goes into a Blob created on the connection from
						// StatementFactory; JDBC Blob positions start at 1.
						Blob fileBlob = StatementFactory.getConnection().createBlob();
						byte[] bytes = Base64.decodeBase64(allegato.getAttachment().getBytes());
						fileBlob.setBytes(1, bytes);
						
						mapFTXCU00F.put(CAMPI_ALLEGATI[5], fileBlob);
					}
					catch (Exception e)
					{
						log.error("Errore PDF semplificata in scrittura blob allegato: " + e);
						erroriCreazionePDF++;
					}
					// DIMALL is the byte length of the decoded content: 8 Base64 characters
					// decoding to 6 bytes give 6. It is written even when the blob step above
					// failed.
					mapFTXCU00F.put(CAMPI_ALLEGATI[6], (new BigDecimal(Base64.decodeBase64(allegato.getAttachment().getBytes()).length)).toString());  
				}
				
				// The map is added even when the blob step failed, but the run is then already
				// marked as failed.
				arrayFTXCU00F.add(mapFTXCU00F);
				
				listadatiAllegati.add(datiAllegati);
			}
			catch (Exception e)
			{
				log.error("Errore PDF semplificata tag allegati " + e);
				erroriCreazionePDF++;
			}
		}
		return listadatiAllegati;
	}

	/**
	 * Document data first, then the corrected-invoice reference when present.
	 */
	private static void getDatiGenerali(DatiGeneraliType datiGenerali)
	{		
		// Dati generali documento
		getDatiGeneraliDocumento(datiGenerali.getDatiGeneraliDocumento());
		
		// Dati fattura rettificata (OPZIONALE) 
		if(datiGenerali.getDatiFatturaRettificata() != null)
		{
			getDatiDocumentiCorrelati(datiGenerali.getDatiFatturaRettificata());
		}
	}
	
	/**
	 * Fills body slots 3–9 and matching keys; each group has its own try, so one bad field does
	 * not stop the others.
	 */
	private static void getDatiGeneraliDocumento(DatiGeneraliDocumentoType datiGeneraliDocumento)
	{
		try
		{
			// Tipo documento
			String tipodocumento = "";
			if(datiGeneraliDocumento.getTipoDocumento() != null)
			{
				// The document type code must match a ReceivedElectronicInvoicesDocumentType
				// constant name; valueOf throws for any other code, and the error is counted.
				tipodocumento = ReceivedElectronicInvoicesDocumentType
						.valueOf(datiGeneraliDocumento.getTipoDocumento().value())
						.getDescription();
				mapFTXCF00F.put(CAMPI_CORPO[3], "'" + datiGeneraliDocumento.getTipoDocumento().value() + "'");
			}
			else
				tipodocumento = null;
			
			datiCampiCorpo[3] = tipodocumento;
		}
		catch (Exception e)
		{
			log.error("Errore PDF semplificata dati generali documento tipo documento " + e);
			erroriCreazionePDF++;
		}
		
		datiCampiCorpo[4] = datiGeneraliDocumento.getDivisa();
		mapFTXCF00F.put(CAMPI_CORPO[4], quote(datiCampiCorpo[4]));

		try
		{
			if(datiGeneraliDocumento.getData() != null)
			{				
				// Display gets dd/MM/yyyy; the map gets yyyyMMdd unquoted, as a number-like
				// literal.
				datiCampiCorpo[5] = convertXmlGregorianToString(df, datiGeneraliDocumento.getData()); 
				mapFTXCF00F.put(CAMPI_CORPO[5], convertXmlTODb(datiGeneraliDocumento.getData().toString()));    
			}
		}
		catch (Exception e)
		{
			log.error("Errore PDF semplificata dati generali documento data fattura " + e);
			erroriCreazionePDF++;
		}

		datiCampiCorpo[6] = datiGeneraliDocumento.getNumero();
		mapFTXCF00F.put(CAMPI_CORPO[6], quote(datiCampiCorpo[6]));

		try
		{
			// Digits-only form of the number for NUMFATNUM, stored unquoted.
			datiCampiCorpo[7] = getNumericInvoiceNumber(datiGeneraliDocumento.getNumero());
			mapFTXCF00F.put(CAMPI_CORPO[7], datiCampiCorpo[7]);
		}
		catch (Exception e)
		{
			log.error("Errore PDF semplificata dati generali documento numero fattura numerico " + e);
			erroriCreazionePDF++;
		}

		if(datiGeneraliDocumento.getBolloVirtuale() != null)
		{
			// Virtual stamp code; when absent, slot 9 is cleared and no key is written.
			mapFTXCF00F.put(CAMPI_CORPO[9], "'" + datiGeneraliDocumento.getBolloVirtuale().value() + "'"); 
			datiCampiCorpo[9] = datiGeneraliDocumento.getBolloVirtuale().value();
		}
		else
		{
			datiCampiCorpo[9] = null;
		}
	}
	
	
	/**
	 * Estrae dal numero di fattura la parte numerica (in caso ci siano altre parti queste vengono tolte)
	 * @param numeroFattura
	 * @return
	 */
	private static String getNumericInvoiceNumber(String numeroFattura)
	{
		// Keeps each character that Integer.parseInt accepts alone, in order: "A12/B-7" gives
		// "127". A lone sign character fails parsing and is dropped. With no digits the result is
		// empty, and a null number throws for the caller to count.
		String onlyNumberString = "";
		for (int i = 0; i < numeroFattura.length(); i++)
		{
			try
			{
				Integer.parseInt(numeroFattura.substring(i, i+1));
				onlyNumberString = onlyNumberString.trim().concat(numeroFattura.substring(i, i+1));
			}
			catch (Exception e)
			{}
		}
		
		return onlyNumberString;
	}
	
	/**
	 * Builds one reference map per body, with LINEA set to the body number like PROGFATT. It also
	 * splits ElementiRettificati into reason pieces, and slots 65–67 show the referenced number,
	 * date and text.
	 */
	private static void getDatiDocumentiCorrelati(DatiFatturaRettificataType datiDocumentiCorrelati)
	{
		mapFTXCG00F = new HashMap<>();
		mapFTXCG00F.put(CAMPI_CORPO[0], progid);
		
		mapFTXCG00F.put(CAMPI_COLLEGATE[0], (new BigDecimal(progressivoFattura)).toString());    
		mapFTXCG00F.put(CAMPI_COLLEGATE[2], (new BigDecimal(progressivoFattura)).toString());    
		
		datiCampiIntestazione[65] = datiDocumentiCorrelati.getNumeroFR();
		mapFTXCG00F.put(CAMPI_COLLEGATE[3], quote(datiCampiIntestazione[65]));    

		try
		{
			if(datiDocumentiCorrelati.getDataFR() != null)
			{
				datiCampiIntestazione[66] = convertXmlGregorianToString(df, datiDocumentiCorrelati.getDataFR()); 
				mapFTXCG00F.put(CAMPI_COLLEGATE[4], convertXmlTODb(datiDocumentiCorrelati.getDataFR().toString()));    
			}
		}
		catch (Exception e)
		{
			log.error("Errore PDF semplificata dati fattura rettificata documento data fattura " + e);
			erroriCreazionePDF++;
		}

		datiCampiIntestazione[67] = datiDocumentiCorrelati.getElementiRettificati();
		// La causale viene suddivisa in blocchi di al massimo 200 caratteri
		try
		{
			String causale = datiDocumentiCorrelati.getElementiRettificati();
			
			BigDecimal i = BigDecimal.ZERO;
			// 450 characters give three maps with PROGCOMME 1, 2, 3 holding 200, 200 and 50
			// characters. Exactly 200 gives one, an empty text gives none, and a null text throws
			// and is counted.
			while(causale.length() > 0)
			{				
				mapFTXCK00F = new HashMap<>();

				i = i.add(BigDecimal.ONE);
				mapFTXCK00F.put(CAMPI_CORPO[0], progid);
				mapFTXCK00F.put(CAMPI_CORPO[1], (new BigDecimal(progressivoFattura)).toString());
				mapFTXCK00F.put(CAMPI_COLLEGATE[1], i.toString());
				if(causale.length() >= 200)
				{
					mapFTXCK00F.put(CAMPI_COLLEGATE[5], quote(causale.substring(0, 200)));
					causale = causale.substring(200,causale.length());
				}
				else
				{
					mapFTXCK00F.put(CAMPI_COLLEGATE[5], quote(causale.substring(0, causale.length())));
					causale = "";
				}
				
				arrayFTXCK00F.add(mapFTXCK00F);
			}
		}
		catch (Exception e)
		{
			log.error("Errore PDF semplificata dati fattura rettificata elementi rettificati nel campo causale " + e);
			erroriCreazionePDF++;
		}
		
		// Added after the pieces, even when splitting failed, so the reference is not lost.
		arrayFTXCG00F.add(mapFTXCG00F);

	}

	/**
	 * For each line, builds a summary map and a detail map, both keyed by PROGID, PROGFATT and the
	 * line number, plus a display row. The maps live in static fields, so setAmount, called in
	 * between, writes into the maps of the current line.
	 */
	private static List<Object[]> getDettaglioLinee(List<DatiBeniServiziType> dettaglioLineeList)
	{
		
		if(dettaglioLineeList.isEmpty())
			return Collections.emptyList();
		
		List<Object[]> listariepilogo = new ArrayList<>();
		
		for(DatiBeniServiziType linea : dettaglioLineeList)
		{
			mapFTXCL00F = new HashMap<>();
			mapFTXCQ00F = new HashMap<>();
			
			String[] datiRiepilogo = new String[CAMPI_RIEPILOGO.length];
			
			progressivoBeniServizi++;
			mapFTXCQ00F.put(CAMPI_CORPO[0], progid);
			mapFTXCQ00F.put(CAMPI_CORPO[1], (new BigDecimal(progressivoFattura)).toString());
			mapFTXCQ00F.put(CAMPI_RIEPILOGO[0], (new BigDecimal(progressivoBeniServizi)).toString()); 
			
			mapFTXCL00F.put(CAMPI_CORPO[0], progid);
			mapFTXCL00F.put(CAMPI_CORPO[1], (new BigDecimal(progressivoFattura)).toString());    
			mapFTXCL00F.put(CAMPI_DETTAGLIO[0], (new BigDecimal(progressivoBeniServizi)).toString()); 
			
			datiRiepilogo[6] = linea.getDescrizione();
			mapFTXCL00F.put(CAMPI_RIEPILOGO[6], quote(datiRiepilogo[6])); 
			
			// A null DatiIVA throws here, outside the inner try blocks, and ends the whole body
			// through getInvoiceBody's catch.
			getDatiIVA(linea.getDatiIVA(), datiRiepilogo);
			
			try
			{
				// The display amount is the raw Importo; setAmount then derives base, tax and rate
				// for the maps from it.
				datiRiepilogo[3] = linea.getImporto().toString();
				setAmount(linea.getImporto(), linea.getDatiIVA());
			}
			catch (Exception e)
			{
				log.error("Errore PDF semplificata dati dettaglio linee prezzo totale " + e);
				erroriCreazionePDF++;
			}

			String datiNatura = null;
			try 
			{ 
				if(linea.getNatura() != null)
				{					
					// The nature code "N2.1" becomes the enum name "N2_1" for the description; the
					// maps get "N2" as the short form and "N2.1" as the full code.
					datiNatura = ReceivedElectronicInvoicesNature
							.valueOf(linea.getNatura().value().replace(".", "_"))
							.getDescription();
					mapFTXCL00F.put(CAMPI_DETTAGLIO[3], "'" + linea.getNatura().value().substring(0, 2) + "'"); 
					mapFTXCL00F.put(CAMPI_DETTAGLIO[4], "'" + linea.getNatura().value() + "'");
					mapFTXCQ00F.put(CAMPI_RIEPILOGO[2], "'" + linea.getNatura().value().substring(0, 2) + "'"); 
					mapFTXCQ00F.put(CAMPI_RIEPILOGO[7], "'" + linea.getNatura().value() + "'");
				}

				datiRiepilogo[2] = Optional.ofNullable(datiNatura).orElse(null);
			}
			catch (Exception e)
			{
				log.error("Errore PDF semplificata dati dettaglio linee natura " + e);
				erroriCreazionePDF++;
			}
			
			datiRiepilogo[5] = linea.getRiferimentoNormativo();
			// Normative reference is optional, so a missing one is stored as ''.
			mapFTXCQ00F.put(CAMPI_RIEPILOGO[5], quote(Optional.ofNullable(datiRiepilogo[5]).orElse(""))); 
			
			listariepilogo.add(datiRiepilogo);
				
			arrayFTXCQ00F.add(mapFTXCQ00F);
			arrayFTXCL00F.add(mapFTXCL00F);
		}
		
		return listariepilogo;
	}
	
	/**
	 * Running sum of the Importo values of the current body's lines; reset per body and written as
	 * IMPOTOT.
	 */
	private static BigDecimal totaledocumento;
	
	/**
	 * Calcola base imponibile, imposta e aliquota della linea e aggiorna il totale documento
	 * @param importo
	 * @param datiIVAType
	 */
	private static void setAmount(BigDecimal importo, DatiIVAType datiIVAType)
	{
		// Treats Importo as the gross amount including tax. Depending on which of rate and tax are
		// given, it derives the missing values, writes base, tax and rate into the current line's
		// maps, and adds the gross to the document total.
		BigDecimal onehundred = new BigDecimal(100);
		
		// Calcolo base imponibile
		BigDecimal baseimp = BigDecimal.ZERO;
		
		BigDecimal aliquota = Optional.ofNullable(datiIVAType.getAliquota()).orElse(BigDecimal.ZERO);
		
		BigDecimal imposta = Optional.ofNullable(datiIVAType.getImposta()).orElse(BigDecimal.ZERO);
		
		try 
		{	
			// Rate and tax both given: base is gross minus tax, e.g. 122 − 22 = 100.
			if( aliquota.compareTo(BigDecimal.ZERO) != 0 && imposta.compareTo(BigDecimal.ZERO) != 0 )
			{ 
				baseimp = importo.subtract( imposta );
			}
			else if (aliquota.compareTo(BigDecimal.ZERO) != 0)
			{ 
				// Rate only: base = gross × 100 / (100 + rate), rounded to 2 decimals, and tax is
				// the rest. For 100 at 10%: 10000/110 = 90.9090… gives 90.91, and tax 9.09.
				baseimp = importo.multiply(onehundred).divide(aliquota.add(onehundred), new MathContext(15, RoundingMode.HALF_DOWN)).
		        		setScale(2, RoundingMode.HALF_DOWN);
				 
				imposta = importo.subtract( baseimp ); 
			} 
			else if(imposta.compareTo(BigDecimal.ZERO) != 0)
			{ 
				// Tax only: base is gross minus tax, and the rate is found back as gross × 100 /
				// base − 100, rounded to a whole number. For 110 with tax 10: 11000/100 − 100 =
				// 10.
				baseimp = importo.subtract( imposta );
				
				// A zero base leaves the rate at 0 instead of dividing by zero.
				if(baseimp.compareTo(BigDecimal.ZERO) != 0)
					aliquota = importo.multiply(onehundred).divide(baseimp, new MathContext(6, RoundingMode.HALF_DOWN)).subtract(onehundred)
							.setScale(0, RoundingMode.HALF_DOWN);
			}
			else
			{
				// Neither given: the whole amount is base, with tax and rate 0.
				baseimp = importo;
			}
		} 
		catch (Exception e)
		{
			log.error("Errore PDF semplificata calcolo base imponibile, imposta e aliquota " + e);
			erroriCreazionePDF++;
		}
		
		// Totale documento
		totaledocumento = importo.add(totaledocumento);
		
		mapFTXCQ00F.put(CAMPI_RIEPILOGO[3], baseimp.toString());
		mapFTXCL00F.put(CAMPI_DETTAGLIO[1]	, baseimp.toString());
		mapFTXCQ00F.put(CAMPI_RIEPILOGO[4], imposta.toString());
		// The rate is written without its sign, for both the detail and the summary map.
		mapFTXCL00F.put(CAMPI_DETTAGLIO[2], aliquota.abs().toString());
		mapFTXCQ00F.put(CAMPI_RIEPILOGO[1], aliquota.abs().toString());
	}

	private static void getDatiIVA(DatiIVAType datiIVA, String[] datiRiepilogo)
	{		
		// Display values are the raw XML values, null when absent, so a column with no value
		// anywhere stays hidden.
		datiRiepilogo[4] = Optional.ofNullable(datiIVA.getImposta()).map(se -> se.toString()).orElse(null);
		datiRiepilogo[1] = Optional.ofNullable(datiIVA.getAliquota()).map(se -> se.toString()).orElse(null);
	}
	
	/**
	 * PROGID value of the current run, set by InvoiceSemplified before any child map is built.
	 */
	private static String progid = "";
	
	/**
	 * Imposta a "true" la visibilita' delle colonne che hanno almeno un valore non nullo
	 * @param listafat
	 * @param visibilita
	 */
	private static void setVisibile(Stream<Object[]> listafat, String[] visibilita)
	{
		// indicatore[0..endid-1] holds the columns not yet seen with a value. When one is found,
		// it is marked "true", and the last pending column moves into its place. endid then
		// shrinks and i steps back to check the moved column in the same row. For three columns
		// [0,1,2] and a row {null,"x","y"}, columns 1 and 2 are marked and later rows only check
		// column 0.
		int[] indicatore = new int[visibilita.length+1];
		
		int endid = visibilita.length; 
		indicatore[visibilita.length] = -1; 

		for(int i=0; i<visibilita.length; i++)
			indicatore[i] = i;
		
		Iterator<Object[]> it1 = listafat.iterator();
		while(it1.hasNext())
		{			
			Object[] rec = it1.next();
			for(int i=0; i<endid; i++)
			{
				if(rec[indicatore[i]] != null)
				{
					visibilita[indicatore[i]] = "true";
					indicatore[i] = indicatore[endid-1];
					indicatore[endid-1] = -1; 
					endid--; 
					i--;	
				}
			}
		}
	}
	
	/**
	 * Converte una data XML in stringa secondo il formato indicato
	 * @param df
	 * @param xc
	 * @return
	 */
	private static String convertXmlGregorianToString(DateFormat df, XMLGregorianCalendar xc)
	{
		// Clearing the offset (the undefined-field marker) keeps the written calendar day instead
		// of shifting it into the JVM's time zone. This changes the calendar object passed in.
		xc.setTimezone(Integer.MIN_VALUE);
		return df.format(xc.toGregorianCalendar().getTime());
	}
	
	/**
	 * Converte una data XML (yyyy-MM-dd) nel formato yyyyMMdd
	 * @return
	 */
	private static String convertXmlTODb(String df)
	{

		String data = "";
				
		// Keeps characters 0–3, 5–6 and 8–9 of the "yyyy-MM-dd" text, dropping separators and any
		// time or zone part. A shorter string throws, and the error is counted by the caller.
		data = df.substring(0, 4).concat(df.substring(5, 7)).concat(df.substring(8, 10)); 
		
		return data;
	}
	
	/**
	 * Racchiude il valore tra apici come letterale SQL, raddoppiando gli apici interni
	 * @param value
	 * @return
	 */
	private static String quote(Object value)
	{
		// Single quotes inside are doubled, e.g. l'ufficio becomes 'l''ufficio'. A null becomes
		// the text 'null'.
		return "'" + String.valueOf(value).replace("'", "''") + "'";
	}
}
