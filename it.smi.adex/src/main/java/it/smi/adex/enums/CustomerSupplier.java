/*
 * Customer or supplier flag, C or F, with its Italian description.
 */
package it.smi.adex.enums;

public enum CustomerSupplier implements WithDescription {

	C("Cliente"),
	F("Fornitore");

	private final String description;

	private CustomerSupplier(String description) {
		this.description = description;
	}

	@Override
	public String getDescription() {
		return description;
	}
}
