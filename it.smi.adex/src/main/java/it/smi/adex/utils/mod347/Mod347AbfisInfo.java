package it.smi.adex.utils.mod347;

/**
 * Classe che contiene le informazioni del dichiarante
 *
 */
public class Mod347AbfisInfo {

	private String declarantVatNumber;
	private String declarantDenom;
	
	/**
	 * Values are stored as given, with no check for null or blank. The constructor goes through
	 * the setters, so a check added to a setter also runs here.
	 */
	public Mod347AbfisInfo(String declarantVatNumber, String declarantDenom) {
		setDeclarantVatNumber(declarantVatNumber);
		setDeclarantDenom(declarantDenom);
	}

	/** Getter di declarantVatNumber */
	public String getDeclarantVatNumber() {
		return declarantVatNumber;
	}

	/** Setter di declarantVatNumber */
	public void setDeclarantVatNumber(String declarantVatNumber) {
		this.declarantVatNumber = declarantVatNumber;
	}

	/** Getter di declarantDenom */
	public String getDeclarantDenom() {
		return declarantDenom;
	}

	/** Setter di declarantDenom */
	public void setDeclarantDenom(String declarantDenom) {
		this.declarantDenom = declarantDenom;
	}
}
