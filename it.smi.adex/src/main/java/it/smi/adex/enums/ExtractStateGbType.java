/*
 * Extraction states as single-letter codes with localized labels, resolvable from the code or the
 * label; B holds the empty code and the empty label.
 */
package it.smi.adex.enums;

import it.smi.adex.Messages;

public enum ExtractStateGbType implements WithDescriptionAndValue{

	B("", ""),
	A("A", Messages.gbanomalia),
	C("C", Messages.gbconfermata),
	I("I", Messages.gbinviata);

	private String value;
	private String description;
	
	private ExtractStateGbType(String value, String description) {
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
	 * B's value is empty, so any blank or all-space input such as "  " trims to "" and returns B
	 * rather than null.
	 */
	public static ExtractStateGbType fromValue(String value){
		if (value == null)
			return null;
		for(ExtractStateGbType s : values()){
			if(s.getValue().trim().equals(value.trim())){
				return s;
			}			
		}
		return null;
	}
	public static ExtractStateGbType fromName(String name){
		if(name == null) return null;
		for(ExtractStateGbType s : values()){
			if(s.getDescription().equals(name)){
				return s;
			}
		}
		return null;
	}
	
	
}
