/*
 * Lists three values, each with a display text that toString returns; fromString maps a text back
 * to its value ignoring case, and returns null for null or unmatched input.
 */
package it.smi.adex.views.mapping;

enum UniquePartner {

	NONE(""),
	SU("Socio unico"),
	SM("Più soci");

	private final String description;

	private UniquePartner(String description) {
		this.description = description;
	}

	@Override
	public String toString() {
		return this.description;
	}

	public static UniquePartner fromString(String code) {
		if(code != null )
			for (UniquePartner b : UniquePartner.values()) {
				if (code.equalsIgnoreCase(b.description)) {
					return b;
				}
			}
		return null;
	}

}
