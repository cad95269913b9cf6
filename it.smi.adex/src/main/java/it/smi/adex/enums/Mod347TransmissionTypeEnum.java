/*
 * Maps each transmission kind to an index, a one-letter stored value and a Messages label, with B
 * as the empty entry; constants are resolved back by value or label, returning null when nothing
 * matches.
 */
package it.smi.adex.enums;

import it.smi.adex.Messages;

public enum Mod347TransmissionTypeEnum  implements WithDescriptionAndValue {

	
	/**
	 * Indexes run 0 to 2 in declaration order, so for these constants getIndex equals ordinal().
	 */
	B(0,"",""),
	C(1,"C",Messages.supporto347),
	T(2,"T",Messages.telematico347);
			
	private int index;
	private String value;
	private String description;

	private Mod347TransmissionTypeEnum(int index, String value, String description) {
		this.index = index;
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
	
	public int getIndex() {
		
		return this.index;
	}
	
	/**
	 * Trims both sides, so " T" resolves to T; the comparison is case-sensitive.
	 */
	public static Mod347TransmissionTypeEnum fromValue(String value) {
		if (value == null)
			return null;

		for (Mod347TransmissionTypeEnum s : Mod347TransmissionTypeEnum.values())
			if (s.getValue().trim().equals(value.trim()))
				return s;

		return null;
	}
	
	/**
	 * The label must match exactly, so an empty string resolves to B.
	 */
	public static Mod347TransmissionTypeEnum fromName(String name) {
		if (name == null)
			return null;

		for (Mod347TransmissionTypeEnum s : Mod347TransmissionTypeEnum.values())
			if (s.getDescription().equals(name))
				return s;

		return null;
	}

}
