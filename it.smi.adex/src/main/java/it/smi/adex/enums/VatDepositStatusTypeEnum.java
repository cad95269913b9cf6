/*
 * Maps a one-letter status code to a constant with a description through fromValue, and maps the
 * description back through fromName.
 */
package it.smi.adex.enums;

import it.smi.adex.Messages;

public enum VatDepositStatusTypeEnum  implements WithDescriptionAndValue {

	/**
	 * Its value is empty and fromValue trims its input, so "" or any all-blank string resolves to
	 * B.
	 */
	B("",""),
	A("A", Messages.anomalia),
	C("C", Messages.confermato);
	
	private String value;
	private String description;
	
	private VatDepositStatusTypeEnum(String value, String description) {
		this.value = value;
		this.description = description;
	}

	public String getDescription() {
		return this.description;
	}

	
	public String getValue() {
		return this.value;
	}
	
	public static VatDepositStatusTypeEnum fromValue(String value) {
		if (value == null)
			return null;
		for (VatDepositStatusTypeEnum s : VatDepositStatusTypeEnum.values()) {
			if (s.getValue().trim().equals(value.trim())) {
				return s;
			}
		}
		return null;
	}
	
	/**
	 * Exact, untrimmed match, unlike fromValue.
	 */
	public static VatDepositStatusTypeEnum fromName(String name) {
		if (name == null)
			return null;
		for (VatDepositStatusTypeEnum s : VatDepositStatusTypeEnum.values()) {
			if (s.getDescription().equals(name)) {
				return s;
			}
		}
		return null;
	}
}
