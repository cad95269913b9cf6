/*
 * Reuses CustomerExtensionView unchanged except for passing false to its constructor.
 */
package it.smi.adex.views.mapping.customerextens;

public class SupplierExtensionView extends CustomerExtensionView {
	public SupplierExtensionView() {
		super(false);
	}
}
