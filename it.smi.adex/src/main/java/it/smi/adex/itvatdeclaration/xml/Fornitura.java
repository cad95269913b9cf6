/*
 * Declares the JAXB tree of the supply: Fornitura holds an Intestazione and a Comunicazione, which
 * holds one Frontespizio and a DatiContabili list of Modulo. Every class binds its fields directly
 * and fixes element order with propOrder. A new field therefore needs its name added to propOrder,
 * or JAXBContext.newInstance rejects the class. Null fields are not written, while the field
 * defaults (IVP18, identificativo 00001, FirmaDichiarazione 1) go into every file unless a caller
 * changes them.
 */
package it.smi.adex.itvatdeclaration.xml;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Root of the periodic VAT return (LIPE) supply, fornituraIvp_2018_v1.xsd. Fields left null are not written.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "intestazione", "comunicazione" })
@XmlRootElement(name = "Fornitura")
public class Fornitura {

	@XmlElement(name = "Intestazione")
	public Intestazione intestazione = new Intestazione();
	@XmlElement(name = "Comunicazione")
	public Comunicazione comunicazione = new Comunicazione();

	// CodiceFornitura defaults to IVP18; the other two header fields stay null unless set, and are
	// then omitted.
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = { "codiceFornitura", "codiceFiscaleDichiarante", "codiceCarica" })
	public static class Intestazione {
		@XmlElement(name = "CodiceFornitura")
		public String codiceFornitura = "IVP18";
		@XmlElement(name = "CodiceFiscaleDichiarante")
		public String codiceFiscaleDichiarante;
		@XmlElement(name = "CodiceCarica")
		public String codiceCarica;
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = { "frontespizio", "datiContabili" })
	public static class Comunicazione {
		// Written as an attribute of Comunicazione rather than a child element; the default gives
		// every supply the identifier 00001.
		@XmlAttribute(name = "identificativo", required = true)
		public String identificativo = "00001";
		@XmlElement(name = "Frontespizio")
		public Frontespizio frontespizio = new Frontespizio();
		@XmlElement(name = "DatiContabili")
		public DatiContabili datiContabili = new DatiContabili();
	}

	// The element order in the file follows propOrder, not field order. FirmaDichiarazione carries
	// "1" by default, while the other fields are filled by the caller.
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = { "codiceFiscale", "annoImposta", "partitaIVA", "cfDichiarante", "codiceCaricaDichiarante",
			"codiceFiscaleSocieta", "firmaDichiarazione", "cfIntermediario", "impegnoPresentazione", "dataImpegno", "firmaIntermediario" })
	public static class Frontespizio {
		@XmlElement(name = "CodiceFiscale")
		public String codiceFiscale;
		@XmlElement(name = "AnnoImposta")
		public String annoImposta;
		@XmlElement(name = "PartitaIVA")
		public String partitaIVA;
		@XmlElement(name = "CFDichiarante")
		public String cfDichiarante;
		@XmlElement(name = "CodiceCaricaDichiarante")
		public String codiceCaricaDichiarante;
		@XmlElement(name = "CodiceFiscaleSocieta")
		public String codiceFiscaleSocieta;
		@XmlElement(name = "FirmaDichiarazione")
		public String firmaDichiarazione = "1";
		@XmlElement(name = "CFIntermediario")
		public String cfIntermediario;
		@XmlElement(name = "ImpegnoPresentazione")
		public String impegnoPresentazione;
		@XmlElement(name = "DataImpegno")
		public String dataImpegno;
		@XmlElement(name = "FirmaIntermediario")
		public String firmaIntermediario;
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "")
	public static class DatiContabili {
		/**
		 * Each list entry becomes one repeated Modulo element in list order. An empty list still
		 * writes an empty DatiContabili, since the field is never null.
		 */
		@XmlElement(name = "Modulo")
		public List<Modulo> modulo = new ArrayList<>();
	}

	/** One VP table; amounts are text with a decimal comma ("1234,56"). */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = { "numeroModulo", "mese", "trimestre", "subfornitura", "eventiEccezionali", "operazioniStraordinarie",
			"totaleOperazioniAttive", "totaleOperazioniPassive", "ivaEsigibile", "ivaDetratta", "ivaDovuta", "ivaCredito",
			"debitoPrecedente", "creditoPeriodoPrecedente", "creditoAnnoPrecedente", "versamentiAutoUE", "creditiImposta",
			"interessiDovuti", "metodo", "acconto", "importoDaVersare", "importoACredito" })
	public static class Modulo {
		// The 1-based position of the module within the supply.
		@XmlElement(name = "NumeroModulo")
		public BigInteger numeroModulo;
		// CreateXmlVatDeclarationIT sets only one of Mese and Trimestre, so the other is null and
		// omitted.
		@XmlElement(name = "Mese")
		public BigInteger mese;
		@XmlElement(name = "Trimestre")
		public BigInteger trimestre;
		@XmlElement(name = "Subfornitura")
		public String subfornitura;
		@XmlElement(name = "EventiEccezionali")
		public String eventiEccezionali;
		// Flags here are the text "1" or null, not booleans, so an absent flag writes no element.
		@XmlElement(name = "OperazioniStraordinarie")
		public String operazioniStraordinarie;
		@XmlElement(name = "TotaleOperazioniAttive")
		public String totaleOperazioniAttive;
		@XmlElement(name = "TotaleOperazioniPassive")
		public String totaleOperazioniPassive;
		@XmlElement(name = "IvaEsigibile")
		public String ivaEsigibile;
		@XmlElement(name = "IvaDetratta")
		public String ivaDetratta;
		@XmlElement(name = "IvaDovuta")
		public String ivaDovuta;
		@XmlElement(name = "IvaCredito")
		public String ivaCredito;
		@XmlElement(name = "DebitoPrecedente")
		public String debitoPrecedente;
		@XmlElement(name = "CreditoPeriodoPrecedente")
		public String creditoPeriodoPrecedente;
		@XmlElement(name = "CreditoAnnoPrecedente")
		public String creditoAnnoPrecedente;
		@XmlElement(name = "VersamentiAutoUE")
		public String versamentiAutoUE;
		@XmlElement(name = "CreditiImposta")
		public String creditiImposta;
		@XmlElement(name = "InteressiDovuti")
		public String interessiDovuti;
		// Metodo holds an integer code, not an amount, so it has no decimal comma.
		@XmlElement(name = "Metodo")
		public String metodo;
		@XmlElement(name = "Acconto")
		public String acconto;
		@XmlElement(name = "ImportoDaVersare")
		public String importoDaVersare;
		@XmlElement(name = "ImportoACredito")
		public String importoACredito;
	}
}
