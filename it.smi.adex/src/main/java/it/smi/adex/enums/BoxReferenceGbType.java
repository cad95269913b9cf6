/*
 * Maps box codes B1 to B9 to labels made of "BOXn - " followed by a Messages text; the label is
 * built once, when the enum is initialized.
 */
package it.smi.adex.enums;

import it.smi.adex.Messages;

/**
 * Riferimenti al box di appartenenza per la dichiarazione del documento
 */
public enum BoxReferenceGbType implements WithDescriptionAndValue {
	
	BOX1("B1", "BOX1 - " + Messages.gbbox1),
	BOX2("B2", "BOX2 - " + Messages.gbbox2),
	BOX3("B3", "BOX3 - " + Messages.gbbox3),
	BOX4("B4", "BOX4 - " + Messages.gbbox4),
	BOX5("B5", "BOX5 - " + Messages.gbbox5),
	BOX6("B6", "BOX6 - " + Messages.gbbox6),
	BOX7("B7", "BOX7 - " + Messages.gbbox7),
	BOX8("B8", "BOX8 - " + Messages.gbbox8),
	BOX9("B9", "BOX9 - " + Messages.gbbox9);
	
	private String value;
	private String description;
	
	BoxReferenceGbType(String value, String description) {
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
	 * Exact match on the code, with no trimming or case folding; "b1" or " B1" return null.
	 */
	public static BoxReferenceGbType fromValue(String value) {
		if(value == null) {
			return null;
		}
		for (BoxReferenceGbType s: values()) {
			if(s.getValue().equals(value)) {
				return s;
			}
		}
		return null;
	}

	/**
	 * Matches the whole label, prefix included, so a bare Messages text without "BOXn - " finds
	 * nothing.
	 */
	public static BoxReferenceGbType fromName(String name) {
		if(name == null) {
			return null;
		}
		for (BoxReferenceGbType s: values()) {
			if(s.getDescription().equals(name)) {
				return s;
			}
		}
		return null;
	}
}
