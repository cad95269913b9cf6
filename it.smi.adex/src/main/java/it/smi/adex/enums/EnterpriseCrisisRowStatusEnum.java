/*
 * Defines the row statuses BLANK, CL and NM, each with a code and a label; BLANK's code and
 * description are written as empty literals. fromValue trims both sides before comparing codes,
 * and fromName compares descriptions exactly. Both return the first match in declared order, or
 * null.
 */
package it.smi.adex.enums;

import it.smi.adex.Messages;

public enum EnterpriseCrisisRowStatusEnum implements WithDescriptionAndValue {
    
    BLANK("",""),
    CL("CL",Messages.statorigacollegata),
    NM("NM",Messages.statoriganonmappare);

    private String value;
    private String description;
    
    private EnterpriseCrisisRowStatusEnum(String value, String description) {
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
     * A code such as "CL " matches CL after trimming.
     */
    public static EnterpriseCrisisRowStatusEnum fromValue(String value) {
		if(value==null) return null;
        for(EnterpriseCrisisRowStatusEnum s: EnterpriseCrisisRowStatusEnum.values()){
            if(s.getValue().trim().equals(value.trim()))
                return s;
        }
        return null;
	}

	
	public static EnterpriseCrisisRowStatusEnum fromName(String name) {
		if(name==null) return null;
        for(EnterpriseCrisisRowStatusEnum s: EnterpriseCrisisRowStatusEnum.values()){
            if(s.getDescription().equals(name))
                return s;
        }
        return null;
	}
}
