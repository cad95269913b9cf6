package it.smi.adex.enums;

/**
 * One-letter codes via getValue(). valueOf() takes the constant name, not the code.
 */
public enum EnterpriseCrisisQueryTypeEnum {
    DELETE("D"),
    UPDATE("U"),
    INSERT("I");
    
    private String value;
    
    private EnterpriseCrisisQueryTypeEnum(String value) {
        this.value = value;
    }
    public String getValue() {
        return value;
    }
}
