/*
 * Six error codes, GB01 to GB06, each tied to a localized message, resolvable from the code
 * (trimmed at both ends) or from the exact message text.
 */
package it.smi.adex.enums;

import it.smi.adex.Messages;

public enum ErrorMsgGbType implements WithDescriptionAndValue{

	GB01("GB01", Messages.gbenumerrore1),
	GB02("GB02", Messages.gbenumerrore2),
	GB03("GB03", Messages.gbenumerrore3),
	GB04("GB04", Messages.gbenumerrore4),
	GB05("GB05", Messages.gbenumerrore5),
	GB06("GB06", Messages.gbenumerrore6);

	private String value;
	private String description;
	
	private ErrorMsgGbType(String value, String description) {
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
	 * Both sides are trimmed, so " GB03 " resolves to GB03; null or unknown codes give null.
	 */
	public static ErrorMsgGbType fromValue(String value){
		if (value == null)
			return null;
		for(ErrorMsgGbType s : values()){
			if(s.getValue().trim().equals(value.trim())){
				return s;
			}			
		}
		return null;
	}
	
	/**
	 * Despite its name, this matches the description, not the constant name, and the comparison is
	 * exact.
	 */
	public static ErrorMsgGbType fromName(String name){
		if(name == null) return null;
		for(ErrorMsgGbType s : values()){
			if(s.getDescription().equals(name)){
				return s;
			}
		}
		return null;
	}
}
