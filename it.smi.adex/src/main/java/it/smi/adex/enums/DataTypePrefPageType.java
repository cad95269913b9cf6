/*
 * Numbers the data types 0 to 16, each with an int index, the same number as a string value, and a
 * Messages description; E0 has an empty description. fromCode goes from the string value to the
 * constant, and fromName goes from the description back to the string value.
 */
package it.smi.adex.enums;

import it.smi.adex.Messages;

public enum DataTypePrefPageType implements WithDescriptionAndValue {

	E0(0, "0", ""),
	E1(1, "1", Messages.valorecontabileeserciziocorrente),
	E2(2, "2", Messages.progressivocontabileeserciziocorrente),
	E3(3, "3", Messages.valorecontabileesercizioprecedente),
	E4(4, "4", Messages.progressivocontabileesercizioprecedente),
	E5(5, "5", Messages.valoreextracontabileeserciziocorrente),
	E6(6, "6", Messages.progressivoextracontabileeserciziocorrente),
	E7(7, "7", Messages.valoreextracontabileesercizioprecedente),
	E8(8, "8", Messages.progressivoextracontabileesercizioprecedente),
	E9(9, "9", Messages.valorecontabileextracontabileeserciziocorrente),
	E10(10, "10", Messages.progressivocontabileextracontabileeserciziocorrente),
	E11(11, "11", Messages.valorecontabileextracontabileesercizioprecedente),
	E12(12, "12", Messages.progressivocontabileextracontabileesercizioprecedente),
	E13(13, "13", Messages.budgetdelmeseeserciziocorrente),
	E14(14, "14", Messages.budgetalmeseeserciziocorrente),
	E15(15, "15", Messages.budgetdelmeseesercizioprecedente),
	E16(16, "16", Messages.budgetalmeseesercizioprecedente);

	private int index;
	private String value;
	private String description;

	private DataTypePrefPageType(int index, String value, String description) {
		this.index = index;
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

	public int getIndex() {
		return index;
	}

	/**
	 * Both sides are trimmed before comparing, so " 7 " returns E7; null or an unknown code
	 * returns null.
	 */
	public static DataTypePrefPageType fromCode(String value) {
		if (value == null) {
			return null;
		}
		for (DataTypePrefPageType s : values()) {
			if (s.getValue().toString().trim().equals(value.trim())) {
				return s;
			}
		}
		return null;
	}

	/**
	 * Returns the value string, not the constant: a description equal to E3's yields "3". The
	 * search runs in declaration order, so an empty name stops at E0 and returns "0".
	 */
	public static String fromName(String name) {
		if (name == null) {
			return null;
		}

		for (DataTypePrefPageType s : values()) {
			if (s.getDescription().equals(name)) {
				return s.getValue();
			}
		}
		return null;
	}
}
