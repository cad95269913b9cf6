/*
 * Lists crisis indices, each naming keys for its value, numerator, denominator and threshold plus
 * a Messages description. fromValue and fromName map a stored key or display name back to a
 * constant. setThreshold lets the threshold key be replaced at run time.
 */
package it.smi.adex.enums;

import it.smi.adex.Messages;

public enum EnterpriseCrisisIndexEnum implements WithDescriptionAndValue {
    
    /**
     * PT has empty numerator and denominator keys, so code that reads those keys for every index
     * gets empty strings for PT.
     */
    PT("PATNETTO", "", "", "SPATNETTO", Messages.patrimonionettoform ),
    SO("IDXSOST", "NUMSOST", "DENSOST", "SIDXSOST", Messages.sostenibilitaform ),
    AD("IDXADG", "NUMADG", "DENADG", "SIDXADG", Messages.adeguatezzaform),
    EQ("IDXEQFNZ", "NUMEQFNZ", "DENEQFNZ", "SIDXEQFNZ", Messages.equilibrioform),
    LQ("IDXLQT", "NUMLQT", "DENLQT", "SIDXLQT", Messages.liquiditaform),
    IN("IDXIPT", "NUMIPT", "DENIPT", "SIDXIPT", Messages.indebitamentoform),
    DSCR("IDXDSCR", "NUMDSCR", "DENDSCR", "SDSCR", Messages.sigladscr);

    private String value;
    private String num;
    private String den;
    private String threshold;
    private String description;
    
    private EnterpriseCrisisIndexEnum(String value, String num, String den, String threshold, String description) {
        this.value = value;
        this.num = num;
        this.den = den;
        this.threshold = threshold;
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
    
    public String getNumeratore() {
        return num;
    }
    
    public String getDenominatore() {
        return den;
    }
    
    public String getThreshold() {
        return threshold;
    }
    
    /**
     * Changes a field on the shared constant itself, so the new key is seen by every caller in the
     * JVM; nothing here restores the declared value.
     */
    public void setThreshold(String threshold) {
        this.threshold = threshold;
    }

    /**
     * Trims both sides, so " IDXLQT" finds LQ, whereas fromName compares descriptions exactly.
     * Null or no match returns null.
     */
    public static EnterpriseCrisisIndexEnum fromValue(String value) {
		if(value==null) return null;
        for(EnterpriseCrisisIndexEnum s: EnterpriseCrisisIndexEnum.values()){
            if(s.getValue().trim().equals(value.trim()))
                return s;
        }
        return null;
	}

	
	public static EnterpriseCrisisIndexEnum fromName(String name) {
		if(name==null) return null;
        for(EnterpriseCrisisIndexEnum s: EnterpriseCrisisIndexEnum.values()){
            if(s.getDescription().equals(name))
                return s;
        }
        return null;
	}
}
