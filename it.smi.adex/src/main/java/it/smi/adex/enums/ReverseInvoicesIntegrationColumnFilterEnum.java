/*
 * Maps the two date columns that integration can filter on to an index, a short code and a
 * Messages description. The three lookups resolve a constant from any of these fields.
 */
package it.smi.adex.enums;

import it.smi.adex.Messages;

/**
L' elenco delle possibili chiavi distinte 
indice 0 = "DD"
indice 1 = "DR"
*
**/

public enum ReverseInvoicesIntegrationColumnFilterEnum implements WithDescriptionAndValue {

    DATA_DOCUMENTO 		( 0, "DD", 	Messages.datadocumento),
    DATA_REGISTRAZIONE  ( 1, "DR", 	Messages.dataregistrazione)
    ;

    private final int index;
    private final String value;
    private final String description;

    ReverseInvoicesIntegrationColumnFilterEnum(int index, String value, String description) {
        this.index = index;
        this.value = value;
        this.description = description;
    }

    public int getIndex() {
		return index;
	}

	@Override
    public String getValue() {
        return value;
    }

    @Override
    public String getDescription() {
        return description;
    }

    /**
     * Returns null for any index outside the declared ones. For example, fromIndex(2) or
     * fromIndex(-1) gives null.
     */
    public static ReverseInvoicesIntegrationColumnFilterEnum fromIndex(int index) {
		for (ReverseInvoicesIntegrationColumnFilterEnum v : values()) {
			if (v.getIndex() == index) {
				return v;
			}
		}
		return null;
	}
    
    /**
     * Trims input and stored value before comparing, case-sensitively. So " DR " returns
     * DATA_REGISTRAZIONE, but "dr" returns null.
     */
    public static ReverseInvoicesIntegrationColumnFilterEnum fromValue(String value) {
        if (value == null) {
            return null;
        }
        for (ReverseInvoicesIntegrationColumnFilterEnum v : values()) {
            if (v.getValue().trim().equals(value.trim())) {
                return v;
            }
        }
        return null;
    }

    /**
     * Matches the Messages description exactly with no trimming, so the text must equal the
     * localized label.
     */
    public static ReverseInvoicesIntegrationColumnFilterEnum fromName(String name) {
        if (name == null) {
            return null;
        }
        for (ReverseInvoicesIntegrationColumnFilterEnum v : values()) {
            if (v.getDescription().equals(name)) {
                return v;
            }
        }
        return null;
    }
}
