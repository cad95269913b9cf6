package it.smi.adex.views.mod347;

/**
 * A province as offered in the combo: position (index), code (value) and description. Same shape
 * as PartitaIVA, without a legal representative.
 */
class ProvincesRegistry extends PartitaIVA {

	public ProvincesRegistry(int index, String value, String description) {
		super(index, value, description, null);
	}
}
