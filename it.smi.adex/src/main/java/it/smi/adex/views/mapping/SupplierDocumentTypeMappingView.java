/*
 * Maps supplier document types. It passes "A" to its parent and accepts only types whose isPassivo
 * returns true.
 */
package it.smi.adex.views.mapping;

import it.smi.adex.enums.DocumentTypeFE;

public class SupplierDocumentTypeMappingView extends GenericDocumentTypeMappingView {
	
	public static final String ID = "it.smi.adex.v.SupplierDocumentTypeMapping";
	
	public SupplierDocumentTypeMappingView() {
		super("A");
	}
	
	@Override
	boolean isValidMapValue(DocumentTypeFE type) {
		return type.isPassivo();
	}
	
}
