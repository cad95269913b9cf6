/*
 * JAXB model of the invoice-data document that CreateXml fills and marshals. Each nested class
 * maps one XML element through public fields, and propOrder fixes the order of child elements in
 * the output; a null field or an empty list writes nothing. CreateXml sets one of dte, dtr or ann
 * per instance, plus header when a charge code is configured, and the same Soggetto type serves
 * both directions.
 */
package it.smi.adex.communicationinvoicedata.xml;

import java.math.BigDecimal;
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
 * Communication of invoice data (datiFattura_v2.1.xsd): issued (DTE), received (DTR) or an annulment (ANN).
 * Fields left null are not written.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DatiFatturaType", propOrder = { "header", "dte", "dtr", "ann" })
@XmlRootElement(name = "DatiFattura")
public class DatiFattura {

	// Written as the versione attribute of the root; every instance starts with DAT20.
	@XmlAttribute(name = "versione", required = true)
	public String versione = "DAT20";
	// Stays null, and is then omitted, unless CreateXml.header finds a nonzero charge code.
	@XmlElement(name = "DatiFatturaHeader")
	public Header header;
	@XmlElement(name = "DTE")
	public Dte dte;
	@XmlElement(name = "DTR")
	public Dtr dtr;
	@XmlElement(name = "ANN")
	public Ann ann;

	// Always holds a Dichiarante, so setting header is enough to write a declarant block.
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class Header {
		@XmlElement(name = "Dichiarante")
		public Dichiarante dichiarante = new Dichiarante();
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = { "codiceFiscale", "carica" })
	public static class Dichiarante {
		@XmlElement(name = "CodiceFiscale")
		public String codiceFiscale;
		@XmlElement(name = "Carica")
		public BigInteger carica;
	}

	// The company sells: one cedente, then the list of buyers, in that element order.
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = { "cedentePrestatore", "cessionarioCommittente" })
	public static class Dte {
		@XmlElement(name = "CedentePrestatoreDTE")
		public Soggetto cedentePrestatore;
		@XmlElement(name = "CessionarioCommittenteDTE")
		public List<Soggetto> cessionarioCommittente = new ArrayList<>();
	}

	// Mirror of Dte for received documents: the company as buyer comes first, then the list of
	// suppliers.
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = { "cessionarioCommittente", "cedentePrestatore" })
	public static class Dtr {
		@XmlElement(name = "CessionarioCommittenteDTR")
		public Soggetto cessionarioCommittente;
		@XmlElement(name = "CedentePrestatoreDTR")
		public List<Soggetto> cedentePrestatore = new ArrayList<>();
	}

	// Points at an earlier file by IdFile and, when Posizione is set, at one document inside it.
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = { "idFile", "posizione" })
	public static class Ann {
		@XmlElement(name = "IdFile")
		public String idFile;
		@XmlElement(name = "Posizione")
		public BigInteger posizione;
	}

	// A DTE counterpart fills bodyDTE and a DTR one fills bodyDTR; the other list stays empty and
	// writes nothing.
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "SoggettoType", propOrder = { "identificativiFiscali", "altriDatiIdentificativi", "bodyDTE", "bodyDTR" })
	public static class Soggetto {
		// Pre-created so callers can set its fields directly; it is written even when both of its
		// fields are null.
		@XmlElement(name = "IdentificativiFiscali")
		public IdentificativiFiscali identificativiFiscali = new IdentificativiFiscali();
		@XmlElement(name = "AltriDatiIdentificativi")
		public AltriDati altriDatiIdentificativi;
		@XmlElement(name = "DatiFatturaBodyDTE")
		public List<Body> bodyDTE;
		@XmlElement(name = "DatiFatturaBodyDTR")
		public List<Body> bodyDTR;
	}

	// Either child may be null: a counterpart can have only a VAT id, only a fiscal code, or both.
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = { "idFiscaleIVA", "codiceFiscale" })
	public static class IdentificativiFiscali {
		@XmlElement(name = "IdFiscaleIVA")
		public IdFiscaleIVA idFiscaleIVA;
		@XmlElement(name = "CodiceFiscale")
		public String codiceFiscale;
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = { "idPaese", "idCodice" })
	public static class IdFiscaleIVA {
		@XmlElement(name = "IdPaese")
		public String idPaese;
		@XmlElement(name = "IdCodice")
		public String idCodice;
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = { "denominazione", "nome", "cognome", "sede" })
	public static class AltriDati {
		@XmlElement(name = "Denominazione")
		public String denominazione;
		@XmlElement(name = "Nome")
		public String nome;
		@XmlElement(name = "Cognome")
		public String cognome;
		@XmlElement(name = "Sede")
		public Sede sede;
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = { "indirizzo", "numeroCivico", "cap", "comune", "provincia", "nazione" })
	public static class Sede {
		@XmlElement(name = "Indirizzo")
		public String indirizzo;
		@XmlElement(name = "NumeroCivico")
		public String numeroCivico;
		@XmlElement(name = "CAP")
		public String cap;
		@XmlElement(name = "Comune")
		public String comune;
		@XmlElement(name = "Provincia")
		public String provincia;
		@XmlElement(name = "Nazione")
		public String nazione;
	}

	// One document: its general data, then one DatiRiepilogo element per summary in list order.
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "DatiFatturaBodyType", propOrder = { "datiGenerali", "datiRiepilogo" })
	public static class Body {
		@XmlElement(name = "DatiGenerali")
		public DatiGenerali datiGenerali = new DatiGenerali();
		@XmlElement(name = "DatiRiepilogo")
		public List<Riepilogo> datiRiepilogo = new ArrayList<>();
	}

	/** Dates as yyyy-MM-dd. */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = { "tipoDocumento", "data", "numero", "dataRegistrazione" })
	public static class DatiGenerali {
		@XmlElement(name = "TipoDocumento")
		public String tipoDocumento;
		@XmlElement(name = "Data")
		public String data;
		@XmlElement(name = "Numero")
		public String numero;
		@XmlElement(name = "DataRegistrazione")
		public String dataRegistrazione;
	}

	// The field named imposta is the nested DatiIVA element holding both the tax amount and the
	// rate.
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = { "imponibileImporto", "imposta", "natura", "detraibile", "deducibile", "esigibilitaIVA" })
	public static class Riepilogo {
		@XmlElement(name = "ImponibileImporto")
		public BigDecimal imponibileImporto;
		@XmlElement(name = "DatiIVA")
		public DatiIVA imposta = new DatiIVA();
		@XmlElement(name = "Natura")
		public String natura;
		// Null when the source percentage is zero, so the element is left out.
		@XmlElement(name = "Detraibile")
		public BigDecimal detraibile;
		@XmlElement(name = "Deducibile")
		public String deducibile;
		@XmlElement(name = "EsigibilitaIVA")
		public String esigibilitaIVA;
	}

	// Both amounts are set with two decimals by CreateXml.riepiloghi.
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = { "imposta", "aliquota" })
	public static class DatiIVA {
		@XmlElement(name = "Imposta")
		public BigDecimal imposta;
		@XmlElement(name = "Aliquota")
		public BigDecimal aliquota;
	}
}
