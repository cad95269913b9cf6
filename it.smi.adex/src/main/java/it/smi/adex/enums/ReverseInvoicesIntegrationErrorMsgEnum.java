/*
 * Lists the integration error messages. The constant name serves as the value and the Messages
 * text as the description. fromValue resolves by constant name and fromName by message text.
 */
package it.smi.adex.enums;

import it.smi.adex.Messages;

/**
* Elenco messaggi di errore dell'integrazione; il valore e' il nome della costante
* 1) MSG_EXTRACTION 		
* 2) MSG_DOCUMENTTYPE
* 3) MSG_NATURECODE
**/

public enum ReverseInvoicesIntegrationErrorMsgEnum implements WithDescriptionAndValue {

    MSG_EXTRACTION 			(Messages.msgerroreestrazione),
    MSG_DOCUMENTTYPE 		(Messages.msgerroretipodocumento),
    MSG_NATURECODE 			(Messages.msgerroretiponatura)
    
    ;

    private final String description;

    ReverseInvoicesIntegrationErrorMsgEnum(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
    
    /**
     * Because the value is name(), renaming a constant changes the stored value that fromValue
     * accepts.
     */
    public String getValue() {
    	return this.name();
    }
    
    /**
     * Trims input and compares case-sensitively. So " MSG_NATURECODE " returns MSG_NATURECODE, and
     * "msg_naturecode" returns null.
     */
    public static ReverseInvoicesIntegrationErrorMsgEnum fromValue(String value) {
        if (value == null) {
            return null;
        }
        for (ReverseInvoicesIntegrationErrorMsgEnum v : values()) {
            if (v.getValue().trim().equals(value.trim())) {
                return v;
            }
        }
        return null;
    }

    /**
     * Requires the exact message text. Two constants with equal Messages text would always resolve
     * to the first declared.
     */
    public static ReverseInvoicesIntegrationErrorMsgEnum fromName(String name) {
        if (name == null) {
            return null;
        }
        for (ReverseInvoicesIntegrationErrorMsgEnum v : values()) {
            if (v.getDescription().equals(name)) {
                return v;
            }
        }
        return null;
    }
}
