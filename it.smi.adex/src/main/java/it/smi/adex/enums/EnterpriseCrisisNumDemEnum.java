/*
 * Pairs the codes N and D with the Messages labels numeratore and denominatore. fromValue finds a
 * constant by its trimmed code, so " D " gives D, and fromName finds one by exact description.
 * Both return null for null input or when nothing matches.
 */
package it.smi.adex.enums;

import it.smi.adex.Messages;

public enum EnterpriseCrisisNumDemEnum implements WithDescriptionAndValue {
    
    N("N",Messages.numeratore),
    D("D",Messages.denominatore);

    private String value;
    private String description;
    
    private EnterpriseCrisisNumDemEnum(String value, String description) {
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

    public static EnterpriseCrisisNumDemEnum fromValue(String value) {
		if(value==null) return null;
        for(EnterpriseCrisisNumDemEnum s: EnterpriseCrisisNumDemEnum.values()){
            if(s.getValue().trim().equals(value.trim()))
                return s;
        }
        return null;
	}

	
	/**
	 * The comparison uses equals on the full description, so a label that differs only in case or
	 * surrounding spaces is not found.
	 */
	public static EnterpriseCrisisNumDemEnum fromName(String name) {
		if(name==null) return null;
        for(EnterpriseCrisisNumDemEnum s: EnterpriseCrisisNumDemEnum.values()){
            if(s.getDescription().equals(name))
                return s;
        }
        return null;
	}
	
	
}
