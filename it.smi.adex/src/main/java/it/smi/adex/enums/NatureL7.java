/*
 * Defines two nature codes, S1 and S2, each exposing only a fixed Spanish description through
 * getDescription.
 */
package it.smi.adex.enums;

public enum NatureL7 implements WithDescription{
	S1("No exenta - Sin inversion sujeto pasivo"),
	S2("No exenta - Con Inversion sujeto pasivo");
	
	private final String description;
	
	NatureL7(String description){
		this.description = description;
	}

	@Override
	public String getDescription() {
		return description;
	}
	
	
}
