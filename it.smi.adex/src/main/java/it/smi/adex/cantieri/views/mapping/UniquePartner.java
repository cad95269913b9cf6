/*
 * Lists the unique-partner options, each carrying its display text; fromString maps text back to a
 * constant case-insensitively, returning null when nothing matches.
 */
package it.smi.adex.cantieri.views.mapping;

enum UniquePartner {
	NONE(""), SU("Socio unico"), SM("Più soci");

	private final String description;

	private UniquePartner(String description) {
		this.description = description;
	}

	@Override
	public String toString() {
		return description;
	}

	public static UniquePartner fromString(String code) {
		if (code != null) {
			for (UniquePartner b : UniquePartner.values()) {
				// Matching uses the description, not the constant name, so "SU" returns null while
				// "socio unico" returns SU.
				if (code.equalsIgnoreCase(b.description)) {
					return b;
				}
			}
		}
		return null;
	}
}
