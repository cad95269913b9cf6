/*
 * Immutable pair of an item number and its amount, both BigDecimal, read back through getters.
 */
package it.smi.adex.views.enterprisecrisis;

import java.math.BigDecimal;

class RBIRRecord {
	private BigDecimal item;
	private BigDecimal importo;

	public RBIRRecord(BigDecimal item, BigDecimal importo) {
		this.item = item;
		this.importo = importo;
	}

	public BigDecimal getItem() {
		return item;
	}

	public BigDecimal getAmount() {
		return importo;
	}
}
