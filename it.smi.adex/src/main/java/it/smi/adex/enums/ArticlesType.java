/*
 * Lists article type codes, each with a value equal to its constant name and an Italian
 * description; getDescription joins both, so DM1 yields "DM1 - Dispositivo medico o Dispositivo
 * diagnostico in vitro".
 */
package it.smi.adex.enums;

public enum ArticlesType implements WithDescriptionAndValue {

	DM0("Nel caso in cui non sia in grado di identificare il numero di repertorio", "DM0"),
	DM1("Dispositivo medico o Dispositivo diagnostico in vitro", "DM1"),
	DM2("Sistema o kit assemblato", "DM2"),
	CARB("Vendita di gasolio o benzina", "CARB"),
	AICFARMACO("Prodotti farmaceutici", "AICFARMACO");

	private final String description;
	private final String value;

	private ArticlesType(String description, String value) {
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
