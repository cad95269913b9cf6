/*
 * Defines nine row type codes, TI through ND. Each code string equals its constant name and is
 * paired with a Messages label. fromValue and fromName turn a stored code or a displayed label
 * back into a constant.
 */
package it.smi.adex.enums;

import it.smi.adex.Messages;

public enum EnterpriseCrisisRowTypeEnum implements WithDescriptionAndValue {
    
    TI("TI",Messages.tiporigatitolo),
    DT("DT",Messages.tiporigadettaglio),
    TO("TO",Messages.tiporigatotale),
    UL("UL",Messages.tiporigautile),
    SI("SI",Messages.saldoiniziale),
    SF("SF",Messages.saldofinale),
    I("I",Messages.indice),
    EX("EX",Messages.scaduto),
    ND("ND",Messages.numeratoreedenominatoreazero);

    private String value;
    private String description;
    
    private EnterpriseCrisisRowTypeEnum(String value, String description) {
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
     * Trims both codes before comparing, so " SI" resolves to SI. Null or unknown codes give null.
     */
    public static EnterpriseCrisisRowTypeEnum fromValue(String value) {
		if(value==null) return null;
        for(EnterpriseCrisisRowTypeEnum s: EnterpriseCrisisRowTypeEnum.values()){
            if(s.getValue().trim().equals(value.trim()))
                return s;
        }
        return null;
	}

	
	/**
	 * Matches the description exactly against the Messages labels and returns the first hit in
	 * declared order, otherwise null.
	 */
	public static EnterpriseCrisisRowTypeEnum fromName(String name) {
		if(name==null) return null;
        for(EnterpriseCrisisRowTypeEnum s: EnterpriseCrisisRowTypeEnum.values()){
            if(s.getDescription().equals(name))
                return s;
        }
        return null;
	}
}
