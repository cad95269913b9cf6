/*
 * Enumerates the pension fund codes TC01 to TC22, each with the full name of the fund; the codes
 * are the constant names themselves and carry no separate value field.
 */
package it.smi.adex.enums;

public enum CashTypeFPE implements WithDescription {

	TC01("Cassa nazionale previdenza e assistenza avvocati e procuratori legali"),
	TC02("Cassa previdenza dottori commercialisti"),
	TC03("Cassa previdenza e assistenza geometri"),
	TC04("Cassa nazionale previdenza e assistenza ingegneri e architetti liberi professionisti"),
	TC05("Cassa nazionale del notariato"),
	TC06("Cassa nazionale previdenza e assistenza ragionieri e periti commerciali"),
	TC07("Ente nazionale assistenza agenti e rappresentanti di commercio (ENASARCO)"),
	TC08("Ente nazionale previdenza e assistenza consulenti del lavoro (ENPACL)"),
	TC09("Ente nazionale previdenza e assistenza medici (ENPAM)"),
	TC10("Ente nazionale previdenza e assistenza farmacisti (ENPAF)"),
	TC11("Ente nazionale previdenza e assistenza veterinari (ENPAV)"),
	TC12("Ente nazionale previdenza e assistenza impiegati agricoltura (ENPAIA)"),
	TC13("Fondo previdenza impiegati imprese di spedizione e agenzie marittime"),
	TC14("Istituto nazionale previdenza giornalisti italiani (INPGI)"),
	TC15("Opera nazionale assistenza orfani sanitari italiani (ONAOSI)"),
	TC16("Cassa autonoma assistenza integrativa giornalisti italiani (CASAGIT)"),
	TC17("Ente previdenza periti industriali e periti industriali laureati (EPPI)"),
	TC18("Ente previdenza e assistenza pluricategoriale (EPAP)"),
	TC19("Ente nazionale previdenza e assistenza biologi (ENPAB)"),
	TC20("Ente nazionale previdenza e assistenza professione infermieristica (ENPAPI)"),
	TC21("Ente nazionale previdenza e assistenza psicologi (ENPAP)"),
	TC22("INPS");

	private final String description;

	private CashTypeFPE(String description) {
		this.description = description;
	}

	@Override
	public String getDescription() {
		return description;
	}

	/**
	 * Compares against toString, which for this enum is the constant name, ignoring case: "tc07"
	 * returns TC07. Surrounding spaces are not trimmed, and null or an unknown code returns null.
	 */
	public static CashTypeFPE fromString(String code) {
		if (code != null) {
			for (CashTypeFPE b : CashTypeFPE.values()) {
				if (code.equalsIgnoreCase(b.toString())) {
					return b;
				}
			}
		}
		return null;
	}
}
