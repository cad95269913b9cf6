/*
 * Names three VAT-code operation kinds, each with a single-letter value and a Messages label.
 * Unlike several sibling enums it has no blank entry, so empty or unknown input to either lookup
 * yields null.
 */
package it.smi.adex.enums;

import it.smi.adex.Messages;

public enum Mod347VatCodesOperationTypeEnum  implements WithDescriptionAndValue {

	D("D", Messages.dogana),
	L("L", Messages.affittolocalicommerciali347),
	I("I", Messages.venditaimmobili347);
	
	private String value;
	private String description;
	
	Mod347VatCodesOperationTypeEnum(String value, String description) {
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
	 * Trims both sides but stays case-sensitive: " L " resolves to L, while "l" returns null.
	 */
	public static Mod347VatCodesOperationTypeEnum fromValue(String value) {
		if (value == null)
			return null;

		for (Mod347VatCodesOperationTypeEnum s : Mod347VatCodesOperationTypeEnum.values())
			if (s.getValue().trim().equals(value.trim()))
				return s;

		return null;
	}
	
	/**
	 * Matches the label exactly, without trimming.
	 */
	public static Mod347VatCodesOperationTypeEnum fromName(String name) {
		if (name == null)
			return null;

		for (Mod347VatCodesOperationTypeEnum s : Mod347VatCodesOperationTypeEnum.values())
			if (s.getDescription().equals(name))
				return s;

		return null;
	}
	
}
