/*
 * Lists status codes with localized labels, resolvable by stored value or by label; both lookups
 * return null for null or unknown input.
 */
package it.smi.adex.enums;

import it.smi.adex.Messages;

public enum Mod347StatusTypeEnum  implements WithDescriptionAndValue {

	B("",""),
	A("A",Messages.anomalia),
	I("I",Messages.inviata),
	/**
	 * Constant C stores "V", so fromValue("V") returns C and fromValue("C") returns null; writing
	 * name() instead of getValue() would not round-trip through fromValue.
	 */
	C("V",Messages.confermata);
			
	
	private String value;
	private String description;
	private Mod347StatusTypeEnum(String value, String description) {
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
	 * The comparison trims both sides but is case-sensitive, so "a" returns null.
	 */
	public static Mod347StatusTypeEnum fromValue(String value) {
		if (value == null)
			return null;

		for (Mod347StatusTypeEnum s : Mod347StatusTypeEnum.values())
			if (s.getValue().trim().equals(value.trim()))
				return s;

		return null;
	}
	
	public static Mod347StatusTypeEnum fromName(String name) {
		if (name == null)
			return null;

		for (Mod347StatusTypeEnum s : Mod347StatusTypeEnum.values())
			if (s.getDescription().equals(name))
				return s;

		return null;
	}

}
