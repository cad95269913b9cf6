/*
 * Menu kinds, each matched to an identifier string by equals(String), which gives false for null.
 */
package it.smi.adex.data;

public enum MenuType {
	
	ART55("ART55"),
	LETTINTENT("LETTINTENT"),
	CERTUNI("CERTUNI");
	
	private final String stringID;
	
	private MenuType(String id) {
		this.stringID = id;
	}
	public boolean equals(String id) {
		if(id == null)
			return false;
		return this.stringID.equals(id);
	}

}
