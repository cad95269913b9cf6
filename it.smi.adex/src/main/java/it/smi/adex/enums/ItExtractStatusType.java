package it.smi.adex.enums;

import it.smi.adex.Messages;

public enum ItExtractStatusType implements WithDescriptionAndValue{

	B("", ""),
	A("A", Messages.anomalia),
	C("C", Messages.gbconfermata),
	I("I", Messages.inviata);

	private String value;
	private String description;
	
	private ItExtractStatusType(String value, String description) {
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
	 * Null returns null before any trimming; blank or space-only input trims to "" and selects B.
	 */
	public static ItExtractStatusType fromValue(String value){
		if (value == null)
			return null;
		for(ItExtractStatusType s : values()){
			if(s.getValue().trim().equals(value.trim())){
				return s;
			}			
		}
		return null;
	}
	/**
	 * An empty label also selects B, because B's description is "".
	 */
	public static ItExtractStatusType fromName(String name){
		if(name == null) return null;
		for(ItExtractStatusType s : values()){
			if(s.getDescription().equals(name)){
				return s;
			}
		}
		return null;
	}
	
	
}
