/*
 * Document-type mapping view for customers: passes one space to the generic base view and accepts
 * only types whose isAttivo returns true.
 */
package it.smi.adex.views.mapping;

import it.smi.adex.enums.DocumentTypeFE;

public class CustomerDocumentTypeMappingView extends GenericDocumentTypeMappingView {
	
	public static final String ID = "it.smi.adex.v.CustomerDocumentTypeMapping"; //$NON-NLS-1$
		
	public CustomerDocumentTypeMappingView() {
		super(" ");
	}

	@Override
	boolean isValidMapValue(DocumentTypeFE k) {
		return k.isAttivo();
	}
	
}
