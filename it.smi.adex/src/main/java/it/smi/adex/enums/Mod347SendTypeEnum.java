/*
 * Pairs each send-type code with a Messages label, where B carries an empty value and label and S
 * is the only non-empty code; fromValue and fromName scan the constants and return null for null
 * or unmatched input.
 */
package it.smi.adex.enums;

import it.smi.adex.Messages;

public enum Mod347SendTypeEnum  implements WithDescriptionAndValue {
	B("",""),
	S("S",Messages.sostitutiva347);
			
	
	private String value;
	private String description;
	private Mod347SendTypeEnum(String value, String description) {
		this.value = value;
		this.description = description;
	}
	
	@Override
	public String getDescription() {
		return this.description;
	}
	
	@Override
	public String getValue() {
		return this.value;
	}
	
	/**
	 * Trimming both sides means "S " resolves to S and an all-space string resolves to B.
	 */
	public static Mod347SendTypeEnum fromValue(String value) {
		if (value == null)
			return null;

		for (Mod347SendTypeEnum s : Mod347SendTypeEnum.values())
			if (s.getValue().trim().equals(value.trim()))
				return s;

		return null;
	}
	
	/**
	 * Uses exact label equality, so a label with changed case or spacing returns null.
	 */
	public static Mod347SendTypeEnum fromName(String name) {
		if (name == null)
			return null;

		for (Mod347SendTypeEnum s : Mod347SendTypeEnum.values())
			if (s.getDescription().equals(name))
				return s;

		return null;
	}

}
