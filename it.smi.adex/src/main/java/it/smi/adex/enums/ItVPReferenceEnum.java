/*
 * Thirteen line references, VP2 to VP14. Each value equals its constant name, and each description
 * is a fixed Italian label that begins with the code.
 */
package it.smi.adex.enums;

public enum ItVPReferenceEnum implements WithDescriptionAndValue{

	/**
	 * Constants are declared in line order, so values() walks VP2 through VP14 in sequence.
	 */
	VP2("VP2", "VP2 - Totale operazioni attive (al netto dell'IVA)"),
	VP3("VP3", "VP3 - Totale operazioni passive (al netto dell'IVA)"),
	VP4("VP4", "VP4 - IVA esigibile"),
	VP5("VP5", "VP5 - IVA detratta"),
	VP6("VP6", "VP6 - IVA dovuta o a credito"),
	VP7("VP7", "VP7 - Debito periodo precedente non superiore a 100 euro"),
	VP8("VP8", "VP8 - Credito periodo precedente"),
	VP9("VP9", "VP9 - Credito anno precedente"),
	VP10("VP10", "VP10 - Versamenti auto F24 elementi identificativi"),
	VP11("VP11", "VP11 - Crediti d'imposta"),
	VP12("VP12", "VP12 - Interessi dovuti per liquidazioni trimestrali"),
	VP13("VP13", "VP13 - Acconto dovuto"),
	VP14("VP14", "VP14 - IVA da versare o a credito");

	private String value;
	private String description;
	
	ItVPReferenceEnum(String value, String description) {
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

	/**
	 * Exact, case-sensitive and untrimmed: "VP10" resolves, while "vp10" and " VP10" return null.
	 */
	public static ItVPReferenceEnum fromValue(String value) {
		if (value == null)
			return null;
		for (ItVPReferenceEnum s : values()) {
			if (s.getValue().equals(value)) {
				return s;
			}
		}
		return null;
	}

	/**
	 * Needs the whole label with its code prefix, for example "VP4 - IVA esigibile"; the bare code
	 * "VP4" returns null here.
	 */
	public static ItVPReferenceEnum fromName(String name) {
		if (name == null)
			return null;
		for (ItVPReferenceEnum s : values()) {
			if (s.getDescription().equals(name)) {
				return s;
			}
		}
		return null;
	}
}
