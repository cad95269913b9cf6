/*
 * Seven error codes, IT01 to IT07, with localized messages, resolvable from the trimmed code or
 * from the exact message text.
 */
package it.smi.adex.enums;

import it.smi.adex.Messages;

public enum ItErrorMsgType implements WithDescriptionAndValue{

	IT01("IT01", Messages.itmgsnumero1),
	IT02("IT02", Messages.itmgsnumero2),
	IT03("IT03", Messages.itmgsnumero3),
	IT04("IT04", Messages.itmgsnumero4),
	IT05("IT05", Messages.itmgsnumero5),
	IT06("IT06", Messages.itmgsnumero6),
	IT07("IT07", Messages.itmgsnumero7);

	private String value;
	private String description;
	
	private ItErrorMsgType(String value, String description) {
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
	 * Trims both sides, so "IT05 " finds IT05; null or unknown input returns null.
	 */
	public static ItErrorMsgType fromValue(String value){
		if (value == null)
			return null;
		for(ItErrorMsgType s : values()){
			if(s.getValue().trim().equals(value.trim())){
				return s;
			}			
		}
		return null;
	}
	
	/**
	 * Matches on the description, not the constant name. IT06 shares its message with
	 * Mod347ErrorMsgType S01, so the same text resolves in both enums.
	 */
	public static ItErrorMsgType fromName(String name){
		if(name == null) return null;
		for(ItErrorMsgType s : values()){
			if(s.getDescription().equals(name)){
				return s;
			}
		}
		return null;
	}
}
