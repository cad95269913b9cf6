/*
 * Lists three overwrite choices, each with an index, a stored value and a hardcoded display name
 * rather than a Messages label. Constants are resolved by value or display name, returning null
 * when nothing matches.
 */
package it.smi.adex.enums;

public enum OverwriteDocumentsType { 

	NNATT (0, "",""),
    SS(1, "S","Sostituisci"),
	NOSS(2, "N","Mantieni");

	
	private int index;
	/**
	 * The value and name fields are declared below the constructor, but Java creates all instance
	 * fields before any constructor body runs, so the assignments are valid.
	 */
	OverwriteDocumentsType(int index, String value, String name) {
		this.index = index;
		this.value = value;
		this.name = name;
	}
	private String value;
	private String name;
	
	public int getIndex() {
		return index;
		
	}
	
	public String getValue() {
        return this.value;
}
	
	/**
	 * Returns the display label, such as "Sostituisci" for SS, not the constant identifier that
	 * the built-in name() returns.
	 */
	public String getName() {
		return this.name;
}
	
	/**
	 * Compares exactly, without trimming, so "S " returns null.
	 */
	public static OverwriteDocumentsType fromValue(String value) {
		if (value == null)
			return null;

		for (OverwriteDocumentsType s : OverwriteDocumentsType.values())
			if (s.getValue().equals(value))
				return s;

		return null;
	}
	
	/**
	 * Matches the display label exactly.
	 */
	public static OverwriteDocumentsType fromName(String name) {
		if (name == null)
			return null;

		for (OverwriteDocumentsType s : OverwriteDocumentsType.values())
			if (s.getName().equals(name))
				return s;

		return null;
	}
}
