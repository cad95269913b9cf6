/*
 * Lists operation natures with their code, description and two flags that say in which version set
 * each nature is admitted. Lookups go from code to constant, or from constant name to code.
 * getValidNatures and getInvalidNatures filter the constants by those flags, choosing the filter
 * through CommunicationInvoiceUtils version checks.
 */
package it.smi.adex.enums;

import it.smi.adex.utils.CommunicationInvoiceUtils;

import java.util.Arrays;

/**
 * Nature delle operazioni con informazioni aggiuntive sulla versione in cui
 * sono ammesse.
 *
 * isValid: la natura è ammessa a partire dalla versione 2.1.1
 * isOld: la natura è ammessa nelle versioni precedenti alla 2.1.1
 */
public enum CommunicationNatureType implements WithDescription {
	N1("N1", "Escluse ex art. 15", true, true),
	N2("N2", "Non soggette", false, true),
	N2_1("N2.1", "Non soggette ad IVA ai sensi degli artt. da 7 a 7-septies del DPR 633/72", true, false),
	N2_2("N2.2", "Non soggette  - altri casi", true, false),
	N3("N3", "Non imponibili", false, true),
	N3_1("N3.1", "Non Imponibili - esportazioni", true, false),
	N3_2("N3.2", "Non Imponibili : cessioni intracomunitarie", true, false),
	N3_3("N3.3", "Non Imponibili : cessioni verso San Marino", true, false),
	N3_4("N3.4", "Non Imponibili : operazioni assimilate alle cessioni all’esportazione", true, false),
	N3_5("N3.5", "Non Imponibili : a seguito di dichiarazioni d’intento", true, false),
	N3_6("N3.6", "Non Imponibili : altre operazioni che non concorrono alla formazione del plafond", true, false),
	N4("N4", "Esenti", true, true),
	N5("N5", "Regime del margine / IVA non esposta in fattura", true, true),
	N6("N6", "Inversione contabile (reverse charge)", false, true),
	N7("N7", "IVA assolta in altro stato UE", true, true);
	
	private final String description;
	private final String value;
	private boolean isValid;
	private boolean isOld;


	private CommunicationNatureType(String value, String description, boolean isValid, boolean isOld) {
		this.value = value;
		this.description = description;
		this.isValid = isValid;
		this.isOld = isOld;
	}

	@Override
	public String getDescription() {
		return description;
	}

	public String getValue() {
		return value;
	}
	
	public boolean isValid() {
		return isValid;
	}

	public boolean isOld() {
		return isOld;
	}

	public static CommunicationNatureType fromValue(String value) {
		if (value == null) {
			return null;
		}
		for (CommunicationNatureType s : values()) {
			if (s.getValue().equals(value)) {
				return s;
			}
		}
		return null;
	}
	
	/**
	 * Matches the constant name after trimming and returns the code, so "N2_1" gives "N2.1"; no
	 * match gives an empty string, while null input gives null.
	 */
	public static String fromValue2(String value) {
		if (value == null) {
			return null;
		}
		for (CommunicationNatureType s : values()) {
			if (s.toString().equals(value.trim())) {
				return s.getValue();
			}
		}
		return "";
	}
	
	/**
	 * With isVersionV211 true the isValid filter keeps 12 constants, dropping N2, N3 and N6;
	 * otherwise the isOld filter keeps the 7 without a dotted code, N1 to N7.
	 */
	public static CommunicationNatureType[] getValidNatures() {
		if(CommunicationInvoiceUtils.isVersionV211()) {
			return Arrays.stream(CommunicationNatureType.values())
					 .filter(CommunicationNatureType::isValid)
					 .toArray(CommunicationNatureType[]::new);
		}else {
			return Arrays.stream(CommunicationNatureType.values())
					 .filter(CommunicationNatureType::isOld)
					 .toArray(CommunicationNatureType[]::new);
		}
	}

	
	/**
	 * With isVersionV211Only true the result is N2, N3 and N6, the constants whose isValid is
	 * false; in every other case the method returns null rather than an empty array.
	 */
	public static CommunicationNatureType[] getInvalidNatures() {
		if(CommunicationInvoiceUtils.isVersionV211Only()) {
			return Arrays.stream(CommunicationNatureType.values())
					 .filter(t -> !t.isValid())
					 .toArray(CommunicationNatureType[]::new);
		}else {
			return null;
		}
	}
}
