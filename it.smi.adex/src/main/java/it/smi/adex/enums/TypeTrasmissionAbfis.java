/*
 * Maps a transmission type between its stored numeric form (0, 1 or 2) and a constant that carries
 * a description, and maps description text back to a constant; null or unmatched input gives null
 * in both lookups.
 */
package it.smi.adex.enums;

import java.math.BigDecimal;

public enum TypeTrasmissionAbfis implements WithDescription {

	ZERO("Intermediario non gestito"),
	ONE("Comunicazione dal contribuente"),
	TWO("Comunicazione da chi effettua l'invio");

	private final String description;

	private TypeTrasmissionAbfis(String description) {
		this.description = description;
	}

	@Override
	public String getDescription() {
		return description;
	}

	/**
	 * Matches the description, not the constant name, and ignores case.
	 */
	public static TypeTrasmissionAbfis fromString(String code) {
		if (code != null) {
			for (TypeTrasmissionAbfis b : TypeTrasmissionAbfis.values()) {
				if (code.equalsIgnoreCase(b.description)) {
					return b;
				}
			}
			return null;
		} else {
			return null;
		}
	}
	
	/**
	 * compareTo ignores scale, so 2.00 and 2 both map to TWO.
	 */
	public static TypeTrasmissionAbfis fromDBToVideo(BigDecimal trasmissionType) {
		if(trasmissionType!=null) {
			if(trasmissionType.compareTo(BigDecimal.ZERO)==0) {
				return ZERO;
			}else if(trasmissionType.compareTo(BigDecimal.ONE)==0) {
				return ONE;
			}else if(trasmissionType.compareTo(new BigDecimal(2))==0) {
				return TWO;
			}else {
				return null;
			}
		}
		return null;
	}
}
