/*
 * Pairs each lookup mode with a one-character code and a display label; fromValue and fromName
 * look an entry up by either, returning null on null or no match.
 */
package it.smi.adex.enums;

public enum ChannelFindingWay {

	ID_FISCAL_3("3", "Id Fiscale 3"),
	ID_FISCALE_4("4", "Id Fiscale 4"),
	SCHEDA_NOT("S", "Scheda notizie");

	private String value;
	private String name;

	private ChannelFindingWay(String value, String name) {
		this.value = value;
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	/**
	 * Returns the label field, such as "Scheda notizie", not the constant name SCHEDA_NOT that
	 * name() gives.
	 */
	public String getName() {
		return name;
	}

	public static ChannelFindingWay fromValue(String value) {
		if (value == null) {
			return null;
		}
		for (ChannelFindingWay s : values()) {
			if (s.getValue().equals(value)) {
				return s;
			}
		}
		return null;
	}

	public static ChannelFindingWay fromName(String name) {
		if (name == null) {
			return null;
		}
		for (ChannelFindingWay s : values()) {
			if (s.getName().equals(name)) {
				return s;
			}
		}
		return null;
	}
}
