/*
 * Maps each received electronic invoice document type code to an enum constant. Each constant
 * carries the code as its value and a display description that ends with the same code in
 * parentheses. fromValue turns a stored code back into its constant, and getDescription satisfies
 * WithDescription.
 */
package it.smi.adex.enums;

public enum ReceivedElectronicInvoicesDocumentType implements WithDescription {

    TD01("TD01", "Fattura (TD01)"),
    TD02("TD02", "Acconto / anticipo su fattura (TD02)"),
    TD03("TD03", "Acconto / anticipo su parcella (TD03)"),
    TD04("TD04", "Nota di credito (TD04)"),
    TD05("TD05", "Nota di debito (TD05)"),
    TD06("TD06", "Parcella (TD06)"),
    TD07("TD07", "Fattura semplificata (TD07)"),
    TD08("TD08", "Nota di credito semplificata (TD08)"), 	
    TD09("TD09", "Nota di debito semplificata (TD09)"),
    /**
     * The codes jump from TD09 to TD16, so a value such as "TD10" has no constant and fromValue
     * returns null for it.
     */
    TD16("TD16", "Integrazione fattura reverse charge interno (TD16)"),
    TD17("TD17", "Integrazione/autofattura per acquisto servizi dall'estero (TD17)"),
    TD18("TD18", "Integrazione per acquisto di beni intracomunitari (TD18)"),
    TD19("TD19", "Integrazione/autofattura per acquisto di beni (TD19)"),
    TD20("TD20", "Autofattura per regolarizzazione e integrazione delle fatture (TD20)"),
    TD21("TD21", "Autofattura per splafonamento (TD21)"),
    TD22("TD22", "Estrazione beni da Deposito IVA (TD22)"),
    TD23("TD23", "Estrazione beni da Deposito IVA con versamento dell'IVA (TD23)"),
    TD24("TD24", "Fattura differita di cui all'art.21, comma 4, lett. a) (TD24)"),
    TD25("TD25", "Fattura differita di cui all'art.21, comma 4, terzo periodo lett. b) (TD25)"),
    TD26("TD26", "Cessione di beni ammortizzabili e per passaggi interni (TD26)"),
    TD27("TD27", "Fattura per autoconsumo o per cessioni gratuite senza rivalsa (TD27)"), 	
    TD28("TD28", "Acquisti da San Marino con IVA (fattura cartacea) (TD28)"),
    TD29("TD29", "Comunicazione per omessa o irregolare fatturazione (art. 6, comma 8, D.Lgs. 471/97) (TD29)");
    
    /**
     * The field order differs from the constructor, which takes the value first and the
     * description second.
     */
    private final String description;
    private final String value;
	
	private ReceivedElectronicInvoicesDocumentType(String value, String description) {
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
	 * Scans values() in declaration order and compares with case-sensitive equals without
	 * trimming. So "TD04" returns TD04, but "td04", " TD04" and null all return null.
	 */
	public static ReceivedElectronicInvoicesDocumentType fromValue(String value) {
		if (value != null) {
			for (ReceivedElectronicInvoicesDocumentType transactionLevel : values()) {
				if (transactionLevel.getValue().equals(value)) {
					return transactionLevel;
				}
			}
		}
		return null;
	}
}
