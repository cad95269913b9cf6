/*
 * Maps each property-situation code to a numeric index, a stored string value and a localized
 * label taken from Messages, and resolves constants back from any of the three with linear scans
 * over values(). Each lookup returns null when nothing matches rather than throwing, so callers
 * must check the result.
 */
package it.smi.adex.enums;

import it.smi.adex.Messages;

public enum Mod347PropertySituacionEnum  implements WithDescriptionAndValue {
	
	/**
	 * BLANK holds index 0 and an empty value and label, so after trimming, fromValue maps a blank
	 * or all-space string to BLANK.
	 */
	BLANK(0,"0",""),
	FIRST(1,"1",Messages.situazioneimmobileprimovalore347),
	SECOND(2,"2",Messages.situazioneimmobilesecondovalore347),
	THIRD(3,"3",Messages.situazioneimmobileterzovalore347),
	QUARTER(4,"4",Messages.situazioneimmobilequartovalore347);

	private int index;
	private String value;
	private String description;

	private Mod347PropertySituacionEnum(int index, String value, String description) {
		this.index = index;
		this.value = value;
		this.description = description;
	}

	public int getIndex() {
		return index;
	}

	@Override
	public String getValue() {
		return this.value;
	}

	@Override
	public String getDescription() {
		return this.description;
	}

	/**
	 * Both sides are trimmed before comparing, so " 2 " resolves to SECOND; null input returns
	 * null.
	 */
	public static Mod347PropertySituacionEnum fromValue(String value) {
		if (value == null)
			return null;

		for (Mod347PropertySituacionEnum s : Mod347PropertySituacionEnum.values())
			if (s.getValue().trim().equals(value.trim()))
				return s;

		return null;
	}

	/**
	 * The label must match exactly, with no trimming or case folding.
	 */
	public static Mod347PropertySituacionEnum fromName(String name) {
		if (name == null)
			return null;

		for (Mod347PropertySituacionEnum s : Mod347PropertySituacionEnum.values())
			if (s.getDescription().equals(name))
				return s;

		return null;
	}
	
	/**
	 * Example: fromIndex(4) returns QUARTER, while any index outside 0 to 4 returns null.
	 */
	public static Mod347PropertySituacionEnum fromIndex(int index) {
		
		for (Mod347PropertySituacionEnum s : Mod347PropertySituacionEnum.values())
			if (s.getIndex() == index)
				return s;

		return null;
	}

	
}
