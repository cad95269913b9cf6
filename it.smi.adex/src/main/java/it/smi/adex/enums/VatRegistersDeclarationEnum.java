/*
 * Maps a one-character sign code to a constant with a description and back. fromValue works on the
 * code and fromName on the description, and both return null for null or unknown input.
 */
package it.smi.adex.enums;

import it.smi.adex.Messages;

public enum VatRegistersDeclarationEnum  implements WithDescriptionAndValue {

	D("+", Messages.ivaadebito),
	C("-", Messages.ivacredito),
	/**
	 * The code is a single space; because fromValue trims both sides, an empty or all-blank input
	 * resolves to B.
	 */
	B(" ", Messages.escluso);
	
	private String value;
	private String description;
	
	private VatRegistersDeclarationEnum(String value, String description) {
		this.value = value;
		this.description = description;
	}

	public String getDescription() {
		return this.description;
	}

	
	public String getValue() {
		return this.value;
	}

	public static VatRegistersDeclarationEnum fromValue(String value) {
		if (value == null)
			return null;
		for (VatRegistersDeclarationEnum s : VatRegistersDeclarationEnum.values()) {
			if (s.getValue().trim().equals(value.trim())) {
				return s;
			}
		}
		return null;
	}
	
	public static VatRegistersDeclarationEnum fromName(String name) {
		if (name == null)
			return null;
		for (VatRegistersDeclarationEnum s : VatRegistersDeclarationEnum.values()) {
			if (s.getDescription().equals(name)) {
				return s;
			}
		}
		return null;
	}
}
