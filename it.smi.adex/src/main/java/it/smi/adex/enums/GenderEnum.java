/*
 * Three gender entries, each with a numeric index, a one-letter code and a localized label,
 * resolvable by any of the three; BLANK covers index 0 and the empty code.
 */
package it.smi.adex.enums;

import it.smi.adex.Messages;

public enum GenderEnum implements WithDescriptionAndValue {

	BLANK(0, "", ""),
	M(1, "M", Messages.maschio),
	F(2, "F", Messages.femmina);

	private int index;
	private String value;
	private String description;

	private GenderEnum(int index, String value, String description) {
		this.index = index;
		this.value = value;
		this.description = description;
	}

	public int getIndex() {
		return index;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public String getValue() {
		return value;
	}

	/**
	 * A primitive needs no null check; 1 returns M, while an index outside 0 to 2, such as 3,
	 * returns null.
	 */
	public static GenderEnum fromIndex(int index) {
		for (GenderEnum s : values()) {
			if (s.getIndex() == index) {
				return s;
			}
		}
		return null;
	}

	public static GenderEnum fromValue(String value) {
		if (value == null)
			return null;
		for (GenderEnum s : values()) {
			if (s.getValue().trim().equals(value.trim())) {
				return s;
			}
		}
		return null;
	}

	public static GenderEnum fromName(String name) {
		if (name == null)
			return null;
		for (GenderEnum s : values()) {
			if (s.getDescription().equals(name)) {
				return s;
			}
		}
		return null;
	}
}
