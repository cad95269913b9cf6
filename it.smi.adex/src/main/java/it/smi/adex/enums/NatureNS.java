/*
 * Defines two nature codes, N and M, each carrying only a fixed Spanish description returned by
 * getDescription.
 */
package it.smi.adex.enums;

public enum  NatureNS implements WithDescription {
	N ("Import por articulos 7,14, otros"),
	M ("Importe TAI Reglas Localizaci\u00f2n");
	
	private final String description;
	
	NatureNS(String description){
		this.description = description;
	}

	@Override
	public String getDescription() {
		return description;
	}
}
