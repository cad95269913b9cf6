/*
 * Pairs each of four creditor entries with three short field codes, a condition-field code and a
 * localized description, and resolves an entry back from its description. Empty strings mark the
 * slots an entry leaves unset, so getters return "" there, not null.
 */
package it.smi.adex.enums;

import it.smi.adex.Messages;

public enum EnterpriseCrisisTaxDebtsEnum implements WithDescriptionAndValue {

	INPS("PERRITPAG", "AMMRITPAG", "TOTCONT", "SUBPARASUB", Messages.inps),
	INAIL("", "DEBPRESCA", "", "", Messages.inail),
	ADE("PERDEBSCA", "DEBSCAVER", "VOLAFF", "", Messages.agenziaentrate),
	RISCOSSIONE("", "AMMDEBTRI", "", "TPSOCIETA", Messages.riscossione);

	private String value;
	private String num;
	private String den;
	private String conditionField;
	private String description;

	EnterpriseCrisisTaxDebtsEnum(String value, String num, String den, String conditionField, String description) {
		this.value = value;
		this.num = num;
		this.den = den;
		this.conditionField = conditionField;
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

	public String getNumeratore() {
		return num;
	}

	public String getDenominatore() {
		return den;
	}

	public String getConditionField() {
		return conditionField;
	}

	/**
	 * Scans by exact description. Null input returns null at once, and an unmatched text also
	 * yields null, so callers must null-check the result.
	 */
	public static EnterpriseCrisisTaxDebtsEnum fromDescription(String descr) {
		if (descr == null)
			return null;
		for (EnterpriseCrisisTaxDebtsEnum s : values()) {
			if (s.getDescription().equals(descr)) {
				return s;
			}
		}
		return null;
	}

}
