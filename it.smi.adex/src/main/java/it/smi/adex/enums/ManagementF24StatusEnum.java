package it.smi.adex.enums;

import it.smi.adex.Messages;

public enum ManagementF24StatusEnum implements WithDescriptionAndValue{

	B("", ""),
	A("A", Messages.anomalia),
	I("I", Messages.inviata);

	private String value;
	private String description;

	private ManagementF24StatusEnum(String value, String description) {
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
	 * Null returns null; blank or space-only input trims to "" and returns B.
	 */
	public static ManagementF24StatusEnum fromValue(String value) {
		if (value == null)
			return null;
		for (ManagementF24StatusEnum s : values()) {
			if (s.getValue().trim().equals(value.trim())) {
				return s;
			}
		}
		return null;
	}

	public static ManagementF24StatusEnum fromName(String name) {
		if (name == null)
			return null;
		for (ManagementF24StatusEnum s : values()) {
			if (s.getDescription().equals(name)) {
				return s;
			}
		}
		return null;
	}
}
