package it.smi.adex.enums;

public enum BarcodeTypeEnum {
	/**
	 * Codifica lettere maiuscole, numeri ed alcuni simboli.
	 */
	CODE128,
	/**
	 * Codifica da "0 a 9", "A a Z" e 7 simboli speciali.
	 * La densità del codice a barre è bassa ed è consigliata 
	 * solo quando sono richiesti 7 simboli speciali.
	 */
	CODE3OF9,
	/**
	 * Codifica da "0 a 9" e sei simboli
	 */
	CODEBAR,
	/**
	 * Codifica 12 numeri. Ean 13
	 */
	EAN_13,
	EAN_2,
	/**
	 * Codifica 7 numeri - Ean 8
	 */
	EAN_8,
	INDUST2OF5,
	INTERL2OF5,
	/**
	 * Codifica 13 numeri
	 */
	ITF_14,
	/**
	 * Non è possibile codificare segni di punteggiatura
	 */
	MATRIX2OF5,
	MSI,
	/**
	 * Codifica personalizzabile - codice numerico
	 */
	PERSONALIZ,
	/**
	 * Codifica da "0 a 9" e assenza di lettere maiuscole, le lettere maiuscole vengono sostituite da "0".
	 */
	POSNET,
	/**
	 * Codifica 12 numeri. Può avere due cifre aggiuntive al 13 e al 14 carattere. UPC 2
	 */
	UPC_2,
	/**
	 * Codifica 12 numeri. Può avere cinque cifre aggiuntive al 13, al 14, al 15, al 16 e al 17 carattere.
	 */
	UPC_5, 
	/**
	 * Codifica 12 numeri
	 */
	UPC_A, 
	/**
	 * Codifica 6 numeri
	 */
	UPC_E;
	
	private String value;
	
	/**
	 * Only the first underscore becomes a hyphen: EAN_13 gives "EAN-13" and UPC_A gives "UPC-A".
	 * Names without one, like CODE128, stay unchanged.
	 */
	private BarcodeTypeEnum() {
		this.value = name().replaceFirst("_", "-");
	}
	
	public String getValue() {
		return value;
	}
	
	/**
	 * Matches the hyphenated value, trimming the input but keeping case. " EAN-8 " finds EAN_8,
	 * while "EAN_8" and null return null.
	 */
	public static BarcodeTypeEnum fromValue(String val) {
		if(val == null) {
			return null;
		}
		for (BarcodeTypeEnum n: values()) {
			if(n.getValue().equals(val.trim())) {
				return n;
			}
		}
		return null;
	}
	
	/**
	 * toString gives the hyphenated value, not the constant name.
	 */
	@Override
	public String toString() {
		return getValue();
	}
}
