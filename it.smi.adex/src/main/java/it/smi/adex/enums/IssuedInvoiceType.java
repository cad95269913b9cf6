/*
 * Invoice type codes F1 to F4 and R1 to R5, each with a fixed Spanish description. The constant
 * name is the code itself, and no reverse lookup is defined, so Enum.valueOf is the only built-in
 * way to resolve a code.
 */
package it.smi.adex.enums;

public enum IssuedInvoiceType implements WithDescription {
	F1("Factura"),
	F2("Factura Simplificada (ticket)"),
	F3("Factura emitida en sustituci\u00f2n de facturas simplificadas facturadas y declaradas"),
	F4("Asiento resumen de facturas"),
	R1("Factura Rectificativa (Error fundado en derecho y Art. 80 Uno Dos y Seis LIVA)"),
	R2("Factura Rectificativa (Art. 80.3)"),
	R3("Factura Rectificativa (Art. 80.4)"),
	R4("Factura Rectificativa (Resto)"),
	R5("Factura Rectificativa en facturas simplificadas");

	private final String description;

	private IssuedInvoiceType(String description) {
		this.description = description;
	}

	@Override
	public String getDescription() {
		return description;
	}

}
