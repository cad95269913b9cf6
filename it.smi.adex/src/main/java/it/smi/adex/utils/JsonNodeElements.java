/*
 * Plain holder for a supply code, a description, a link list and two main entries, with getters
 * and setters that perform no checks.
 */
package it.smi.adex.utils;

import java.util.List;

public class JsonNodeElements {
	private String codiceFornitura;
	private String descrizione;
	private List<String> link;
	private String mainControllo;
	private String mainDiagnostico;

	/**
	 * Goes through the setters, so nulls are accepted and the link list is stored by reference;
	 * later changes to the caller's list show through getLink.
	 */
	public JsonNodeElements(String codiceFornitura, String descrizione, List<String> link,
			String mainControllo, String mainDiagnostico) {
		setCodiceFornitura(codiceFornitura);
		setDescrizione(descrizione);
		setLink(link);
		setMainControllo(mainControllo);
		setMainDiagnostico(mainDiagnostico);

	}

	public String getMainDiagnostico() {
		return mainDiagnostico;
	}

	public void setMainDiagnostico(String mainDiagnostico) {
		this.mainDiagnostico = mainDiagnostico;
	}

	public String getMainControllo() {
		return mainControllo;
	}

	public void setMainControllo(String mainControllo) {
		this.mainControllo = mainControllo;
	}

	public String getCodiceFornitura() {
		return codiceFornitura;
	}

	public void setCodiceFornitura(String codiceFornitura) {
		this.codiceFornitura = codiceFornitura;
	}

	public List<String> getLink() {
		return link;
	}

	public void setLink(List<String> link) {
		this.link = link;
	}

	public String getDescrizione() {
		return descrizione;
	}

	public void setDescrizione(String descrizione) {
		this.descrizione = descrizione;
	}
}
