/*
 * Lists the eight-digit product codes for fuel articles, each constant named CARB_ plus its code.
 * getDescription puts the code before the text, so CARB_27101249 yields "27101249 - Benzina senza
 * piombo ottani => 98".
 */
package it.smi.adex.enums;

public enum ArticlesValue implements WithDescriptionAndValue {

	CARB_27101245("Benzina senza piombo ottani => 95 e < 98", "27101245"),
	CARB_27101249("Benzina senza piombo ottani => 98", "27101249"),
	CARB_27101942("Olii da gas, destinati ad altri usi, aventi tenore, in peso, di zolfo inferiore o uguale a 0,001% - Con un tenore di carbonio di origine biologica pari ad almeno l'80 % in peso", "27101942"),
	CARB_27101944("Olii da gas, destinati ad altri usi, aventi tenore, in peso, di zolfo inferiore o uguale a 0,001% - Altri", "27101944"),
	CARB_27102011("Olio da gas denaturato zolfo <= 0,001%", "27102011");

	private final String description;
	private final String value;

	private ArticlesValue(String description, String value) {
		this.description = description;
		this.value = value;
	}

	@Override
	public String getDescription() {
		return new StringBuilder(String.valueOf(value)).append(" - ").append(description).toString();
	}

	@Override
	public String getValue() {
		return value;
	}
}
