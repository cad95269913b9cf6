package it.smi.adex.enums;

/**
 * Cause of exemption (SII list L9). Only a description is stored; the constant name is the code.
 */
public enum NatureL9 implements WithDescription {
	E1("Exenta por el articulo 20"),
	E2("Exenta por el articulo 21"),
	E3("Exenta por el articulo 22"),
	E4("Exenta por los articulos 23 y 24"),
	E5("Exenta por el articulo 25"),
	E6("Exenta por otros");

	private final String description;

	NatureL9(String description) {
		this.description = description;
	}

	@Override
	public String getDescription() {
		return description;
	}
}
