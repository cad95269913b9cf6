/*
 * Maps each quarter to a value from "T1" to "T4" and a Messages label, with exact-match lookups by
 * value or label that return null when nothing matches.
 */
package it.smi.adex.enums;

import it.smi.adex.Messages;

public enum PeriodGbType implements WithDescriptionAndValue {

	T1("T1", Messages.gb1trimestre),
	T2("T2", Messages.gb2trimestre),
	T3("T3", Messages.gb3trimestre),
	T4("T4", Messages.gb4trimestre);
	
	private String value;
	private String description;

	private PeriodGbType(String value, String description) {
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
	 * Does not trim, so "t1" and " T1" both return null.
	 */
	public static PeriodGbType fromValue(String value) {
		if (value == null)
			return null;

		for (PeriodGbType s : PeriodGbType.values())
			if (s.getValue().equals(value))
				return s;

		return null;
	}
	
	public static PeriodGbType fromName(String name) {
		if (name == null)
			return null;

		for (PeriodGbType s : PeriodGbType.values())
			if (s.getDescription().equals(name))
				return s;

		return null;
	}
}
