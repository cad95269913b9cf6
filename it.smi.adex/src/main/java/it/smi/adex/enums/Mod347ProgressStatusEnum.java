package it.smi.adex.enums;

import it.smi.adex.Messages;

public enum Mod347ProgressStatusEnum implements WithDescriptionAndValue{

	E("E", Messages.statoestrazione),
	CD("CD", Messages.dichiaranteconfermato),
	CO("CO", Messages.operazioniconfermate),
	CI("CI", Messages.immobiliconfermati),
	I("I", Messages.statoinviato),
	V("V", Messages.statoconfermato);
	

	private String value;
	private String description;
	

	private Mod347ProgressStatusEnum(String value, String description) {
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
	 * Trims both sides, so "CD " gives CD. The comparison is whole-string, so a two-letter code
	 * never matches a single-letter one.
	 */
	public static Mod347ProgressStatusEnum fromValue(String value){
		if (value == null)
			return null;
		for(Mod347ProgressStatusEnum s : values()){
			if(s.getValue().trim().equals(value.trim())){
				return s;
			}			
		}
		return null;
	}
	
	/**
	 * Exact match on the localized label; null or unmatched text returns null.
	 */
	public static Mod347ProgressStatusEnum fromName(String name){
		if(name == null) return null;
		for(Mod347ProgressStatusEnum s : values()){
			if(s.getDescription().equals(name)){
				return s;
			}
		}
		return null;
	}
}
