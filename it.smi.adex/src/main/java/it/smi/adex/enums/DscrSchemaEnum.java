/*
 * Holds two DSCR schema choices, each with a numeric index and a Messages description. getValue
 * always returns null, so lookups go through the constant name or the description instead.
 */
package it.smi.adex.enums;

import it.smi.adex.Messages;

public enum DscrSchemaEnum implements WithDescriptionAndValue {
    T1(0,Messages.schemalibero),
    T2(1,Messages.schemacndcec);
    
    private int index;
    private String description;
    
    private DscrSchemaEnum(int index, String description) {
        this.index = index;
        this.description = description;
    }
    
    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getValue() {
        return null;
    }
    
    public int getIndex() {
		return index;
	}
    /**
     * Matches the trimmed argument against toString, which this enum does not override and so
     * yields the constant name. For example, " T2 " finds T2, while null or no match gives null.
     */
    public static DscrSchemaEnum fromCode(String value) {
		if(value==null) return null;
        for(DscrSchemaEnum s: DscrSchemaEnum.values()){
            if(s.toString().trim().equals(value.trim()))
                return s;
        }
        return null;
	}

	public static DscrSchemaEnum fromDescription(String description) {
		if(description==null) return null;
        for(DscrSchemaEnum s: DscrSchemaEnum.values()){
            if(s.getDescription().equals(description))
                return s;
        }
        return null;
	}

}
