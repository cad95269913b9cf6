/*
 * Two correction kinds, S and I, each with a Spanish description.
 */
package it.smi.adex.enums;

public enum CorrectedInvoiceType implements WithDescription {

	S("Por sustitución"),
	I("Por diferencias");
	
	private final String description;
	
	private CorrectedInvoiceType(String description) {
		this.description = description;
	}

	@Override
	public String getDescription() {
		return description;
	}
}
