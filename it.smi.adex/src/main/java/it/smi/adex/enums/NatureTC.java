/*
 * Defines two nature codes, B and S, each returning a fixed Spanish description.
 */
package it.smi.adex.enums;

public enum NatureTC implements WithDescription {
	B("Bienes"),
	S("Servicios");
	
	private final String description;
	
	NatureTC(String description){
		this.description = description;
	}

	@Override
	public String getDescription() {
		return description;
	}
}
