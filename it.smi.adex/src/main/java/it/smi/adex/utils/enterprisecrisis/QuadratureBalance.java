/*
 * Mutable holder that pairs two BigDecimal amounts, quadratureAmount and quadratureAmountWithRect.
 * The constructor sets both, and setters can replace them later; nothing here computes or checks
 * them, so either may be null.
 */
package it.smi.adex.utils.enterprisecrisis;

import java.math.BigDecimal;

public class QuadratureBalance {
	private BigDecimal quadratureAmount;
	private BigDecimal quadratureAmountWithRect;

	public QuadratureBalance(BigDecimal quadratureAmount, BigDecimal quadratureAmountWithRect) {
		this.quadratureAmount = quadratureAmount;
		this.quadratureAmountWithRect = quadratureAmountWithRect;
	}

	public void setQuadratureAmount(BigDecimal quadratureAmount) {
		this.quadratureAmount = quadratureAmount;
	}

	public void setQuadratureAmountWithRect(BigDecimal quadratureAmountWithRect) {
		this.quadratureAmountWithRect = quadratureAmountWithRect;
	}

	public BigDecimal getQuadratureAmount() {
		return quadratureAmount;
	}

	public BigDecimal getQuadratureAmountWithRect() {
		return quadratureAmountWithRect;
	}
}
