/*
 * Represents a yes/no answer as the value "S" or "N" with a Messages label, resolvable by value or
 * by label, with null returned for null or unmatched input.
 */
package it.smi.adex.enums;

import it.smi.adex.Messages;

public enum QuestionResponseType  implements WithDescriptionAndValue {
	S("S", Messages.si),
	N("N", Messages.no);

	private final String value;
	private final String description;

	QuestionResponseType(String value, String description) {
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
	 * Trims both sides but stays case-sensitive: " S" resolves to S, while "s" returns null.
	 */
	public static QuestionResponseType fromValue(String value) {
		if (value == null)
			return null;

		for (QuestionResponseType s : QuestionResponseType.values())
			if (s.getValue().trim().equals(value.trim()))
				return s;

		return null;
	}
	
	/**
	 * The label must match exactly.
	 */
	public static QuestionResponseType fromName(String name) {
		if (name == null)
			return null;

		for (QuestionResponseType s : QuestionResponseType.values())
			if (s.getDescription().equals(name))
				return s;

		return null;
	}
}
