/*
 * Four error codes, S01 to S04, with localized messages, plus a helper that turns a
 * semicolon-separated code list into one multi-line tooltip text.
 */
package it.smi.adex.enums;

import it.smi.adex.Messages;

public enum Mod347ErrorMsgType implements WithDescriptionAndValue{

	S01("S01", Messages.itmgsnumero6),
	S02("S02", Messages.partitaivamancante347),
	S03("S03", Messages.tipooperazionemancante),
	S04("S04", Messages.msgpresenzaanomaliedettaglio);

	private String value;
	private String description;
	
	private Mod347ErrorMsgType(String value, String description) {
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
	
	public static Mod347ErrorMsgType fromValue(String value){
		if (value == null)
			return null;
		for(Mod347ErrorMsgType s : values()){
			if(s.getValue().trim().equals(value.trim())){
				return s;
			}			
		}
		return null;
	}
	
	public static Mod347ErrorMsgType fromName(String name){
		if(name == null) return null;
		for(Mod347ErrorMsgType s : values()){
			if(s.getDescription().equals(name)){
				return s;
			}
		}
		return null;
	}
	
	/**
	 * Splits on ";", trims each part and appends its description followed by \r. For "S01; S03"
	 * the result is the S01 text, \r, the S03 text, \r. An empty string returns "". Each part must
	 * be a known code, because the lookup result is used directly.
	 */
	public static String getConcatErrorsTooltip(String errors){
		String tooltipAnomaliesMsg = "";
		if(!errors.isEmpty()){
			for (String error : errors.split(";")) {
				tooltipAnomaliesMsg += fromValue(error.trim()).getDescription() + "\r" ; 
			}
		}
		return tooltipAnomaliesMsg;
	}
}
