/*
 * Maps the one-letter status codes of integrated invoices to constants whose descriptions come
 * from Messages. fromValue looks a constant up by code and fromName by description.
 */
package it.smi.adex.enums;

import it.smi.adex.Messages;

public enum ReceivedElectronicInvoicesStatusInvoicesIntegratedEnum implements WithDescription  {


	/**
	 * Default has an empty code, so blank status text resolves to Default instead of null.
	 */
	Default				("", ""),
    DaIntegrare			("C", Messages.daintegrare),
    Estratta			("E", Messages.estratta),
    Inviata				("I", Messages.inviata),
    Rifiutata			("R", Messages.rifiutata),

    ;

    private final String value;
	private final String description;


	ReceivedElectronicInvoicesStatusInvoicesIntegratedEnum(String value, String description) {
		this.value = value;
		this.description = description;
	}


	public String getValue() {
		return value;
	}


	public String getDescription() {
		return description;
	}

	/**
	 * Trims both sides before comparing. So " C " returns DaIntegrare, and "" or "   " returns
	 * Default.
	 */
	public static ReceivedElectronicInvoicesStatusInvoicesIntegratedEnum fromValue(String value) {
		if (value != null) {
            for (ReceivedElectronicInvoicesStatusInvoicesIntegratedEnum v : values()) {
                if (v.getValue().trim().equals(value.trim())) {
                    return v;
                }
            }
        }
        return null;
    }

    /**
     * Compares the description exactly and untrimmed, in declaration order. So fromName("")
     * returns Default, because it is checked first.
     */
    public static ReceivedElectronicInvoicesStatusInvoicesIntegratedEnum fromName(String name) {
        if (name != null) {
            for (ReceivedElectronicInvoicesStatusInvoicesIntegratedEnum v : values()) {
                if (v.getDescription().equals(name)) {
                    return v;
                }
            }
        }
        return null;
    }


}
