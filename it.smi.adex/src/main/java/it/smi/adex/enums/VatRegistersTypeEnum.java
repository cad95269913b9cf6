/*
 * Maps a register code to a constant with a description through fromValue, and maps the
 * description back through fromName; null or unknown input gives null.
 */
package it.smi.adex.enums;

import it.smi.adex.Messages;

public enum VatRegistersTypeEnum  implements WithDescriptionAndValue {

	C("C", Messages.corrispettivi),
	A("A", Messages.acquisti),
	/**
	 * V's code is a space, not a letter; fromValue trims it, so blank or empty input returns V.
	 */
	V(" ", Messages.vendite);
	
	private String value;
	private String description;
	
	private VatRegistersTypeEnum(String value, String description) {
		this.value = value;
		this.description = description;
	}

	public String getDescription() {
		return this.description;
	}

	
	public String getValue() {
		return this.value;
	}

	public static VatRegistersTypeEnum fromValue(String value) {
		if (value == null)
			return null;
		for (VatRegistersTypeEnum s : VatRegistersTypeEnum.values()) {
			if (s.getValue().trim().equals(value.trim())) {
				return s;
			}
		}
		return null;
	}
	
	public static VatRegistersTypeEnum fromName(String name) {
		if (name == null)
			return null;
		for (VatRegistersTypeEnum s : VatRegistersTypeEnum.values()) {
			if (s.getDescription().equals(name)) {
				return s;
			}
		}
		return null;
	}
}
