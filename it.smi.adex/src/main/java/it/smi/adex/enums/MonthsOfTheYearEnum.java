/*
 * Pairs each month with a two-digit, zero-padded value from "01" to "12" and a Messages label, and
 * resolves months back by value or by label, returning null for null or unmatched input.
 */
package it.smi.adex.enums;

import it.smi.adex.Messages;

public enum MonthsOfTheYearEnum implements WithDescriptionAndValue {

	GENNAIO("01", Messages.gennaio),
	FEBBRAIO("02", Messages.febbraio),
	MARZO("03", Messages.marzo),
	APRILE("04", Messages.aprile),
	MAGGIO("05", Messages.maggio),
	GIUGNO("06", Messages.giugno),
	LUGLIO("07", Messages.luglio),
	AGOSTO("08", Messages.agosto),
	SETTEMBRE("09", Messages.settembre),
	OTTOBRE("10", Messages.ottobre),
	NOVEMBRE("11", Messages.novembre),
	DICEMBRE("12", Messages.dicembre);
	
	private String value;
	private String description;
	
	MonthsOfTheYearEnum(String value, String description) {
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
	 * The comparison is exact and does not trim, unlike the Mod347 lookups: only "01" returns
	 * GENNAIO, while "1" and " 01" both return null.
	 */
	public static MonthsOfTheYearEnum fromValue(String value) {
		if (value == null)
			return null;

		for (MonthsOfTheYearEnum s : MonthsOfTheYearEnum.values())
			if (s.getValue().equals(value))
				return s;

		return null;
	}
	
	/**
	 * The label must match exactly.
	 */
	public static MonthsOfTheYearEnum fromName(String name) {
		if (name == null)
			return null;

		for (MonthsOfTheYearEnum s : MonthsOfTheYearEnum.values())
			if (s.getDescription().equals(name))
				return s;

		return null;
	}
}
