// Stand-in for the maker's public-administration directory library: one office found for a fiscal code.
package it.smi.ldap;

public class IPABean {

	private final String codiceUnivoco;
	private final String dataAvvioSFE;

	public IPABean(String codiceUnivoco, String dataAvvioSFE) {
		this.codiceUnivoco = codiceUnivoco;
		this.dataAvvioSFE = dataAvvioSFE;
	}

	/** The office's unique invoicing code. */
	public String getCodiceUnivoco() {
		return codiceUnivoco;
	}

	/** The start date of electronic invoicing, yyyy-MM-dd; empty when unknown. */
	public String getDataAvvioSFE() {
		return dataAvvioSFE;
	}
}
