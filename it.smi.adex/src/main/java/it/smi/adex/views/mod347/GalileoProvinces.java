package it.smi.adex.views.mod347;

/**
 * A Galileo province as offered in the mapping combo: position (index), code (value) and description. Same shape
 * as PartitaIVA, without a legal representative.
 */
class GalileoProvinces extends PartitaIVA {

	public GalileoProvinces(int index, String value, String description) {
		super(index, value, description, null);
	}
}
