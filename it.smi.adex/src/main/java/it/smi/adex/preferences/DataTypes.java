package it.smi.adex.preferences;

import it.smi.adex.enums.WithDescription;

/**
 * One data type of an analysis, as offered in the combo: its position (index), its code (value)
 * and its description.
 */
public class DataTypes implements WithDescription {

	private final int index;
	private final String value;
	private final String description;

	public DataTypes(int index, String value, String description) {
		this.index = index;
		this.value = value;
		this.description = description;
	}

	public int getIndex() {
		return index;
	}

	public String getValue() {
		return value;
	}

	@Override
	public String getDescription() {
		return description;
	}
}
