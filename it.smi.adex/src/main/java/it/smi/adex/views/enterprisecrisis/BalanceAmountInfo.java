/*
 * Mutable holder for three BigDecimal values, an amount, a rectifying amount and an entry code,
 * set together by the constructor or one at a time by setters.
 */
package it.smi.adex.views.enterprisecrisis;

import java.math.BigDecimal;

class BalanceAmountInfo {

	private BigDecimal amount;
	private BigDecimal rectifiesAmount;
	private BigDecimal entryCode;	
	
	/**
	 * Stores the arguments as given; none is checked, so any may be null and the matching getter
	 * then returns null.
	 */
	public BalanceAmountInfo(BigDecimal amount, BigDecimal rectifiesAmount,
			BigDecimal entryCode) {
		super();
		this.amount = amount;
		this.rectifiesAmount = rectifiesAmount;
		this.entryCode = entryCode;
	}

	public void setAmount(BigDecimal amount) {
		this.amount = amount;
	}

	public void setRectifiesAmount(BigDecimal rectifiesAmount) {
		this.rectifiesAmount = rectifiesAmount;
	}

	public void setEntryCode(BigDecimal entryCode) {
		this.entryCode = entryCode;
	}

	public BigDecimal getAmount() {
		return amount;
	}

	public BigDecimal getRectifiesAmount() {
		return rectifiesAmount;
	}

	public BigDecimal getEntryCode() {
		return entryCode;
	}
	
}
