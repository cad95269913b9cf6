/*
 * Maps reverse-charge document type codes to an index, a code string, a description and two flags.
 * Lookups work by code, by description, by index or by the combined "code - description" label.
 * getValidValues keeps the constants flagged valid, and getValidValuesWithoutNotSendValues narrows
 * that result to those also flagged for sending.
 */
package it.smi.adex.enums;

import it.smi.adex.Messages;

import java.util.Arrays;

public enum DocumentTypeReverseChargeEnum implements WithDescriptionAndValue {

    /**
     * Indexes run from 0 to 7 in declaration order. BLANK and TDXX are neither valid nor sendable,
     * and TD99 is valid but not sendable.
     */
    BLANK(0, "", "",false,false),
    TDXX(1, "TDXX",Messages.msgerroretipodocumento,false,false),
    TD16(2,"TD16","Integrazione fattura reverse charge interno",true,true),
    TD17(3,"TD17","Integrazione/autofattura per acquisto servizi dall'estero",true,true),
    TD18(4,"TD18","Integrazione per acquisto di beni intracomunitari",true,true),
    TD19(5,"TD19","Integrazione/autofattura per acquisto di beni ex art.17 c.2 DPR 633/72",true,true),
    TD28(6,"TD28","Acquisti da San Marino con IVA (fattura cartacea)",true,true),
    TD99(7,"TD99",Messages.documentodanoninviare,false,true);

    
   
    private final int index;
    private final String value;
    private final String description;
    private final boolean isSendValue;
    private final boolean isValidValue;


    private DocumentTypeReverseChargeEnum(int index, String value, String description, boolean isSendValue, boolean isValidValue) {
        this.index = index;
    	this.value = value;
        this.description = description;
        this.isSendValue = isSendValue;
        this.isValidValue = isValidValue;
    }


    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getValue() {
        return value;
    }

    public int getIndex(){
        return index;
    }
    
    public boolean isSendValue(){
        return isSendValue;
    }
    
    public boolean isValidValue(){
        return isValidValue;
    }

	/**
	 * Both the stored code and the argument are trimmed, so " TD17 " finds TD17. Null input or no
	 * match gives null.
	 */
	public static DocumentTypeReverseChargeEnum fromValue(String value) {
		if(value==null) return null;
        for(DocumentTypeReverseChargeEnum s: DocumentTypeReverseChargeEnum.values()){
            if(s.getValue().trim().equals(value.trim()))
                return s;
        }
        return null;
	}

	
	/**
	 * Compares the argument with each description exactly, without trimming, and returns the first
	 * match in declared order or null.
	 */
	public static DocumentTypeReverseChargeEnum fromName(String name) {
		if(name==null) return null;
        for(DocumentTypeReverseChargeEnum s: DocumentTypeReverseChargeEnum.values()){
            if(s.getDescription().equals(name))
                return s;
        }
        return null;
	}
	
	/**
	 * Any index outside 0 to 7 returns null.
	 */
	public static DocumentTypeReverseChargeEnum fromIndex(int index) {
        for(DocumentTypeReverseChargeEnum s: DocumentTypeReverseChargeEnum.values()){
            if(s.getIndex() == index)
                return s;
        }
        return null;
	}
	
	/**
	 * Expects the label built as code, " - ", description, for example "TD18 - Integrazione per
	 * acquisto di beni intracomunitari". Matching is exact and untrimmed.
	 */
	public static DocumentTypeReverseChargeEnum fromValueAndDescription(String description) {
		if(description==null) return null;
        for(DocumentTypeReverseChargeEnum s: DocumentTypeReverseChargeEnum.values()){
            if((s.getValue()+" - "+s.getDescription()).equals(description))
                return s;
        }
        return null;
	}
	
	public static DocumentTypeReverseChargeEnum[] getValidValues(){
	    return Arrays.stream(DocumentTypeReverseChargeEnum.values()).filter(DocumentTypeReverseChargeEnum::isValidValue).toArray(DocumentTypeReverseChargeEnum[]::new);
	}
	
	/**
	 * Starts from the six valid constants (TD16 to TD19, TD28 and TD99) and drops TD99, returning
	 * the five sendable ones.
	 */
	public static DocumentTypeReverseChargeEnum[] getValidValuesWithoutNotSendValues(){
        return Arrays.stream(DocumentTypeReverseChargeEnum.getValidValues()).filter(DocumentTypeReverseChargeEnum::isSendValue).toArray(DocumentTypeReverseChargeEnum[]::new);
	}
}
