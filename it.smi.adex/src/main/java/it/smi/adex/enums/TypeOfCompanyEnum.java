/*
 * Lists company types, each with an index, a two-letter code and a Messages description. It offers
 * lookups by code, description and index.
 */
package it.smi.adex.enums;

import it.smi.adex.Messages;

/**
* Elenco della tipologia di Societa: 
* 1) II (Impresa Individuale) 		
* 2) SP (Societa di persone)
* 3) AS (Altre societa)
**/

public enum TypeOfCompanyEnum implements WithDescriptionAndValue {

	II						( 0, "II", 	Messages.impresaindividuale),
	SP  					( 1, "SP", 	Messages.societadipersone),
	AS                      ( 2, "AS", 	Messages.altresocieta)
	;

	private final int index;
	private final String value;
	private final String description;

    TypeOfCompanyEnum(int index, String value, String description) {
        this.index = index;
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

    public int getIndex() {
		return index;
	}

    /**
     * Trims both sides and compares case-sensitively. So " SP " returns SP, "sp" returns null, and
     * null returns null.
     */
    public static TypeOfCompanyEnum fromCode(final String code) {
        if (code == null) {
            return null;
        }
        for (TypeOfCompanyEnum v : values()) {
            if (v.getValue().trim().equals(code.trim())) {
                return v;
            }
        }
        return null;
    }

    /**
     * Needs the exact localized description, untrimmed, to return a constant.
     */
    public static TypeOfCompanyEnum fromDescription(final String description) {
        if (description == null) {
            return null;
        }
        for (TypeOfCompanyEnum v : values()) {
            if (v.getDescription().equals(description)) {
                return v;
            }
        }
        return null;
    }
    
    /**
     * Indexes run 0 to 2 in declaration order. For example, fromIndex(2) returns AS and
     * fromIndex(3) returns null.
     */
    public static TypeOfCompanyEnum fromIndex(final int index) {
		for (TypeOfCompanyEnum v : values()) {
			if (v.getIndex() == index) {
				return v;
			}
		}
		return null;
	}
}
