/*
 * Maps each VAT nature code to an enum constant carrying the code and a description that ends with
 * the code in parentheses. Codes containing a dot, such as "N2.1", are stored as the value of
 * constants whose names use an underscore (N2_1). fromValue therefore works from the dotted text.
 * A lookup by the constant name would not match.
 */
package it.smi.adex.enums;

public enum ReceivedElectronicInvoicesNature implements WithDescription {
	
    /**
     * The parent codes N2, N3 and N6 sit beside their dotted sub-codes as separate constants. A
     * caller may get either a parent or a specific sub-case.
     */
    N1	 ("N1",		"Escluse ex. art. 15 (N1)"),
    N2   ("N2",		"Non soggette (N2)"),
    N2_1 ("N2.1",	"Non soggette ad IVA (N2.1)"),
    N2_2 ("N2.2",	"Non soggette - altri casi (N2.2)"),
    N3   ("N3",		"Non Imponibili (N3)"),
    N3_1 ("N3.1",	"Non Imponibili - esportazioni (N3.1)"),
    N3_2 ("N3.2",	"Non Imponibili - cessioni intracomunitarie (N3.2)"),
    N3_3 ("N3.3",	"Non Imponibili - cessioni verso San Marino (N3.3)"),
    N3_4 ("N3.4",	"Non Imponibili - operazioni assimilate alle cessioni all'esportazione (N3.4)"), 	
    N3_5 ("N3.5",	"Non Imponibili - a seguito di dichiarazioni d'intento (N3.5)"),
    N3_6 ("N3.6",	"Non Imponibili - altre operazioni che non concorrono alla formazione del plafond (N3.6)"),
    N4	 ("N4",		"Esenti (N4)"),
    N5	 ("N5",		"Regime del margine/IVA non esposta in fattura (N5)"),
    N6	 ("N6",		"Inversione contabile (reverse charge) (N6)"),
    N6_1 ("N6.1",	"Inversione contabile - cessione di rottami e altri materiali di recupero (N6.1)"),
    N6_2 ("N6.2",	"Inversione contabile - cessione di oro e argento puro (N6.2)"),
    N6_3 ("N6.3",	"Inversione contabile - subappalto nel settore edile (N6.3)"),
    N6_4 ("N6.4",	"Inversione contabile - cessione di fabbricati (N6.4)"),
    N6_5 ("N6.5",	"Inversione contabile - cessione di telefoni cellulari (N6.5)"), 	
    N6_6 ("N6.6",	"Inversione contabile - cessione di prodotti elettronici (N6.6)"),
    N6_7 ("N6.7",	"Inversione contabile - prestazioni comparto edile e settori connessi (N6.7)"),
    N6_8 ("N6.8",	"Inversione contabile - operazioni settore energetico (N6.8)"),
    N6_9 ("N6.9",	"Inversione contabile - altri casi (N6.9)"),
    N7	 ("N7",		"IVA assolta in altro stato UE (N7)");	
    
    private final String description;
    private final String value;
	
	private ReceivedElectronicInvoicesNature(String value, String description) {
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
	 * Uses an exact, case-sensitive comparison. So fromValue("N6") returns N6 and never one of the
	 * N6.x constants, fromValue("N2_1") returns null, and null input returns null.
	 */
	public static ReceivedElectronicInvoicesNature fromValue(String value) {
		if (value != null) {
			for (ReceivedElectronicInvoicesNature transactionLevel : values()) {
				if (transactionLevel.getValue().equals(value)) {
					return transactionLevel;
				}
			}
		}
		return null;
	}
}
