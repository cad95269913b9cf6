/*
 * Ordered checklist steps, each with a localized label and the fully qualified name of its view
 * class, listed in declaration order.
 */
package it.smi.adex.enums;

import it.smi.adex.Messages;

public enum Mod347ChecklistElement{
	
	DECLARANT_DATA(Messages.datideldichiarante347, "it.smi.adex.v.Mod347DeclarantData"),
	OPERATIONS_DETAIL(Messages.operazioni347, "it.smi.adex.v.Mod347CustomersSuppliersDetail"),
	PROPERTIES_DATA(Messages.immobili347, "it.smi.adex.v.Mod347PropertiesData"),
	SUMMARY(Messages.riepilogo347, "it.smi.adex.v.Mod347Summary"),
	/**
	 * FILE_CREATION has a null view id, so callers must check getViewId before using it.
	 */
	FILE_CREATION(Messages.creazionefile347, null);
	
	private String text;
	private String viewId;
	
	private Mod347ChecklistElement(String text, String viewId) {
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
