/*
 * Two bank tables, each with a numeric index, a two-letter code and a localized label, resolvable
 * by any of the three.
 */
package it.smi.adex.enums;

import it.smi.adex.Messages;

public enum ManagementF24IbanTableEnum implements WithDescriptionAndValue {

	TAB_EB_BANCHE_AZIENDA(0, "EB", Messages.tabellaebbancheazienda),
	RAPPORTI_BANCARI(1, "RB", Messages.rapportibancari);

	/**
	 * All fields are final, so each constant's data is fixed once the class is loaded.
	 */
	private final int index;
	private final String value;
	private final String description;

	private ManagementF24IbanTableEnum(int index, String value, String description) {
		this.index = index;
		this.value = value;
		this.description = description;
	}

	public int getIndex() {
		return index;
	}

	@Override
	public String getValue() {
		return value;
	}

	@Override
	public String getDescription() {
		return description;
	}

	/**
	 * 0 gives TAB_EB_BANCHE_AZIENDA, 1 gives RAPPORTI_BANCARI, and any other index returns null.
	 */
	public static ManagementF24IbanTableEnum fromIndex(int index) {
		for (ManagementF24IbanTableEnum s : values()) {
			if (s.getIndex() == index) {
				return s;
			}
		}
		return null;
	}

	/**
	 * Trims both sides, so " RB" resolves to RAPPORTI_BANCARI; null and unknown codes return null.
	 */
	public static ManagementF24IbanTableEnum fromValue(String value) {
		if (value == null)
			return null;
		for (ManagementF24IbanTableEnum s : values()) {
			if (s.getValue().trim().equals(value.trim())) {
				return s;
			}
		}
		return null;
	}

	public static ManagementF24IbanTableEnum fromName(String name) {
		if (name == null)
			return null;
		for (ManagementF24IbanTableEnum s : values()) {
			if (s.getDescription().equals(name)) {
				return s;
			}
		}
		return null;
	}
}
