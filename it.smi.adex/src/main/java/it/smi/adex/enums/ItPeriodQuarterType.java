/*
 * Four quarters coded "1" to "4" with localized names, resolvable from the code or the name.
 */
package it.smi.adex.enums;

import it.smi.adex.Messages;

public enum ItPeriodQuarterType implements WithDescriptionAndValue{

	T1("1", Messages.primotrimestre),
	T2("2", Messages.secondotrimestre),
	T3("3", Messages.terzotrimestre),
	T4("4", Messages.quartotrimestre);

	private String value;
	private String description;
	
	private ItPeriodQuarterType(String value, String description) {
		this.value = value;
		this.description = description;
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
	 * Unlike most lookups here, this one does not trim. "2" gives T2 but " 2" gives null, and the
	 * match is exact text, so "02" also fails.
	 */
	public static ItPeriodQuarterType fromValue(String value) {
		if (value == null)
			return null;
		for (ItPeriodQuarterType s : values()) {
			if (s.getValue().equals(value)) {
				return s;
			}
		}
		return null;
	}

	/**
	 * Exact match against the localized quarter name.
	 */
	public static ItPeriodQuarterType fromName(String name) {
		if (name == null)
			return null;
		for (ItPeriodQuarterType s : values()) {
			if (s.getDescription().equals(name)) {
				return s;
			}
		}
		return null;
	}
}
