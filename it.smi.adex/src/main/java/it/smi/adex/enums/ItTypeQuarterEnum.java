package it.smi.adex.enums;

/**
 * Why an activity settles VAT quarterly: by its nature (N) or by option (O). The value is the code
 * stored in CGLQA00F.TIPTRM.
 */
public enum ItTypeQuarterEnum implements WithDescription {
	N("Trimestrale per natura"),
	O("Trimestrale per opzione");

	private final String description;

	ItTypeQuarterEnum(String description) {
		this.description = description;
	}

	public String getValue() {
		return name();
	}

	@Override
	public String getDescription() {
		return description;
	}
}
