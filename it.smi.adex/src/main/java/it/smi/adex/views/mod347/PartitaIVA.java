/*
 * Holds an index, a value, a description and a rappLegale string. All four are set once in the
 * constructor, and no setter exists. getDescription fulfils WithDescription.
 */
package it.smi.adex.views.mod347;

import it.smi.adex.enums.WithDescription;

class PartitaIVA implements WithDescription {
	
	private int index;
	private String value;
	private String description;
	private String rappLegale;
	
	public PartitaIVA(int index, String value, String description, String rappLegale) {
		super();
		this.index = index;
		this.value = value;
		this.description = description;
		this.rappLegale = rappLegale;
	}
	
	public int getIndex() {
		return index;
	}
	
	
	public String getValue() {
		return value;
	}

	@Override
	public String getDescription() {
		return description;
	}
	
	public String getrappLegale() {
		return rappLegale;
	}
	
}
