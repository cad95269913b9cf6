/*
 * Maps suspension reason codes to constants. A code of "7" means Modello770, and an empty code
 * means Generico.
 */
package it.smi.adex.enums;

public enum SuspensionReason {

	Modello770("7"),
	Generico("");

	private String code;

	private SuspensionReason(String code) {
		setCode(code);
	}

	private void setCode(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}

	/**
	 * Trims input and compares case-insensitively. So " 7 " returns Modello770, "" or "   "
	 * returns Generico, and null returns null.
	 */
	public static SuspensionReason fromString(final String code) {
		if (code == null) {
			return null;
		}
		
		for (SuspensionReason causaleSospensione : values()) {
			if (code.trim().equalsIgnoreCase(causaleSospensione.getCode())) {
				return causaleSospensione;
			}
		}
		return null;
	}

}
