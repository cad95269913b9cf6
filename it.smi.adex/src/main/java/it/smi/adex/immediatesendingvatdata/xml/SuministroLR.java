/*
 * Models the two SII supply roots as JAXB classes whose public fields are bound directly
 * (XmlAccessType.FIELD), with propOrder fixing the element order. Both roots share Cabecera and
 * Registro, while Factura and Desglose each stand for several schema types, so the fields a caller
 * fills decide which elements appear. Lists and the parts every record needs are created on
 * construction; everything else stays null and produces no element. Element names take their
 * namespace from the package's XmlSchema annotation.
 */
package it.smi.adex.immediatesendingvatdata.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * SII supply of issued or received invoices (SuministroLR_2021.xsd). Fields left null are not written.
 */
public class SuministroLR {

	/**
	 * Root for issued invoices: each Registro in the list is written as a repeated
	 * RegistroLRFacturasEmitidas element, with no wrapping list element.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = { "cabecera", "registro" })
	@XmlRootElement(name = "SuministroLRFacturasEmitidas")
	public static class FacturasEmitidas {
		@XmlElement(name = "Cabecera")
		public Cabecera cabecera = new Cabecera();
		@XmlElement(name = "RegistroLRFacturasEmitidas")
		public List<Registro> registro = new ArrayList<>();
	}

	/**
	 * Same layout as FacturasEmitidas, but its root and record elements carry the received-invoice
	 * names.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = { "cabecera", "registro" })
	@XmlRootElement(name = "SuministroLRFacturasRecibidas")
	public static class FacturasRecibidas {
		@XmlElement(name = "Cabecera")
		public Cabecera cabecera = new Cabecera();
		@XmlElement(name = "RegistroLRFacturasRecibidas")
		public List<Registro> registro = new ArrayList<>();
	}

	/**
	 * IDVersionSii is always "1.1", and Titular is created up front so a caller can set its name
	 * and NIF directly.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "CabeceraSii", propOrder = { "idVersionSii", "titular", "tipoComunicacion" })
	public static class Cabecera {
		@XmlElement(name = "IDVersionSii")
		public String idVersionSii = "1.1";
		@XmlElement(name = "Titular")
		public Persona titular = new Persona();
		@XmlElement(name = "TipoComunicacion")
		public String tipoComunicacion;
	}

	/** The titular (NIF only) or a counterpart (NIF, or IDOtro when it has none). */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "PersonaFisicaJuridicaESType", propOrder = { "nombreRazon", "nif", "idOtro" })
	public static class Persona {
		// All three elements are written when all three are set; keeping NIF and IDOtro exclusive
		// is left to the caller.
		@XmlElement(name = "NombreRazon")
		public String nombreRazon;
		@XmlElement(name = "NIF")
		public String nif;
		@XmlElement(name = "IDOtro")
		public IDOtro idOtro;
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "IDOtroType", propOrder = { "codigoPais", "idType", "id" })
	public static class IDOtro {
		@XmlElement(name = "CodigoPais")
		public String codigoPais;
		@XmlElement(name = "IDType")
		public String idType;
		@XmlElement(name = "ID")
		public String id;
	}

	/**
	 * A caller sets only one of facturaExpedida and facturaRecibida; the null one produces no
	 * element.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = { "periodoLiquidacion", "idFactura", "facturaExpedida", "facturaRecibida" })
	public static class Registro {
		@XmlElement(name = "PeriodoLiquidacion")
		public PeriodoLiquidacion periodoLiquidacion = new PeriodoLiquidacion();
		@XmlElement(name = "IDFactura")
		public IDFactura idFactura = new IDFactura();
		@XmlElement(name = "FacturaExpedida")
		public Factura facturaExpedida;
		@XmlElement(name = "FacturaRecibida")
		public Factura facturaRecibida;
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "PeriodoLiquidacion", propOrder = { "ejercicio", "periodo" })
	public static class PeriodoLiquidacion {
		@XmlElement(name = "Ejercicio")
		public String ejercicio;
		@XmlElement(name = "Periodo")
		public String periodo;
	}

	/**
	 * The issuer holder is created up front, so callers fill idEmisorFactura.nif or idOtro without
	 * a null check.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "IDFacturaType", propOrder = { "idEmisorFactura", "numSerieFacturaEmisor", "fechaExpedicionFacturaEmisor" })
	public static class IDFactura {
		@XmlElement(name = "IDEmisorFactura")
		public Nif idEmisorFactura = new Nif();
		@XmlElement(name = "NumSerieFacturaEmisor")
		public String numSerieFacturaEmisor;
		@XmlElement(name = "FechaExpedicionFacturaEmisor")
		public String fechaExpedicionFacturaEmisor;
	}

	/**
	 * Like Persona but with no name: only NIF or IDOtro.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = { "nif", "idOtro" })
	public static class Nif {
		@XmlElement(name = "NIF")
		public String nif;
		@XmlElement(name = "IDOtro")
		public IDOtro idOtro;
	}

	/** FacturaExpedida uses tipoDesglose, FacturaRecibida desgloseFactura, fechaRegContable and cuotaDeducible. */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = { "tipoFactura", "claveRegimenEspecialOTrascendencia", "importeTotal", "descripcionOperacion",
			"desgloseFactura", "contraparte", "tipoDesglose", "fechaRegContable", "cuotaDeducible" })
	public static class Factura {
		// propOrder fixes the element order whichever fields are filled: an issued invoice leaves
		// the DesgloseFactura slot empty, and a received one leaves TipoDesglose empty.
		@XmlElement(name = "TipoFactura")
		public String tipoFactura;
		@XmlElement(name = "ClaveRegimenEspecialOTrascendencia")
		public String claveRegimenEspecialOTrascendencia;
		@XmlElement(name = "ImporteTotal")
		public String importeTotal;
		@XmlElement(name = "DescripcionOperacion")
		public String descripcionOperacion;
		@XmlElement(name = "DesgloseFactura")
		public Desglose desgloseFactura;
		@XmlElement(name = "Contraparte")
		public Persona contraparte;
		@XmlElement(name = "TipoDesglose")
		public Desglose tipoDesglose;
		@XmlElement(name = "FechaRegContable")
		public String fechaRegContable;
		@XmlElement(name = "CuotaDeducible")
		public String cuotaDeducible;
	}

	/**
	 * One wrapper class for the nested TipoDesglose/DesgloseFactura or DesgloseTipoOperacion/PrestacionServicios,
	 * Entrega/Sujeta/NoExenta levels: each holds the next one or the DesgloseIVA.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = { "desgloseFactura", "desgloseTipoOperacion", "prestacionServicios", "entrega", "sujeta", "noExenta", "tipoNoExenta",
			"desgloseIVA" })
	public static class Desglose {
		// An issued split by operation type nests as TipoDesglose > DesgloseTipoOperacion >
		// Entrega > Sujeta > NoExenta > TipoNoExenta plus DesgloseIVA, with one Desglose object
		// per level.
		@XmlElement(name = "DesgloseFactura")
		public Desglose desgloseFactura;
		@XmlElement(name = "DesgloseTipoOperacion")
		public Desglose desgloseTipoOperacion;
		@XmlElement(name = "PrestacionServicios")
		public Desglose prestacionServicios;
		@XmlElement(name = "Entrega")
		public Desglose entrega;
		@XmlElement(name = "Sujeta")
		public Desglose sujeta;
		@XmlElement(name = "NoExenta")
		public Desglose noExenta;
		@XmlElement(name = "TipoNoExenta")
		public String tipoNoExenta;
		@XmlElement(name = "DesgloseIVA")
		public DesgloseIVA desgloseIVA;
	}

	/**
	 * Each DetalleIVA in the list is written as a repeated DetalleIVA element.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "DesgloseIVAType")
	public static class DesgloseIVA {
		@XmlElement(name = "DetalleIVA")
		public List<DetalleIVA> detalleIVA = new ArrayList<>();
	}

	/**
	 * Only one of cuotaSoportada and cuotaRepercutida is set for a line, so only that quota
	 * element is written.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = { "tipoImpositivo", "baseImponible", "cuotaSoportada", "cuotaRepercutida" })
	public static class DetalleIVA {
		@XmlElement(name = "TipoImpositivo")
		public String tipoImpositivo;
		@XmlElement(name = "BaseImponible")
		public String baseImponible;
		@XmlElement(name = "CuotaSoportada")
		public String cuotaSoportada;
		@XmlElement(name = "CuotaRepercutida")
		public String cuotaRepercutida;
	}
}
