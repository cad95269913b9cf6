/*
 * Lists invoice document type codes, each named by its code, with an Italian description; unlike
 * ArticlesType, getDescription returns the text alone, without the code in front.
 */
package it.smi.adex.enums;

public enum DocumentType implements WithDescription {

	TD01("fattura"),
	TD04("nota di credito"),
	TD05("nota di addebito"),
	TD07("fattura semplificata"),
	TD08("nota di credito semplificata"),
	TD10("fattura di acquisto intracomunitario beni"),
	TD11("fattura di acquisto intracomunitario servizi"),
	TD12("documento riepilogativo (art. 6, DPR 695/1996)");
	
	private final String description;
	
	private DocumentType(String description) {
		this.description = description;
	}

	@Override
	public String getDescription() {
		return description;
	}
}
