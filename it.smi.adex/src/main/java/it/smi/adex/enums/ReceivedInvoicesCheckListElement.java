/*
 * Lists the received-invoice checklist entries, each pairing display text with a view identifier.
 */
package it.smi.adex.enums;

/**
 * 
 * Enum che wrappa gli elementi della chek list delle fatture ricevute.
 * 
 *
 */
public enum ReceivedInvoicesCheckListElement {
	
	/**
	 * Every constant passes null as viewId, so getViewId returns null for all three entries.
	 */
	INCOMPLETE_INVOICES("Fatture incomplete", null),
	ASSIGN_SUPPLIER_TO_VAT_NUMBER("Assegnazione fornitori a partita IVA", null),
	ASSIGN_PROTOCOL_ACCOUNTING("Assegnazione estremi contabili", null);
	
	private String text;
	private String viewId;

	ReceivedInvoicesCheckListElement(String text, String viewId) {
		this.text = text;
		this.viewId = viewId;
	}

	public String getText() {
		return text;
	}
	
	public String getViewId() {
		return viewId;
	}
}
