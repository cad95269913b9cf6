package it.smi.adex.utils.enterprisecrisis;

import java.math.BigDecimal;

/**
 * One budget entry while totals are recomputed: its rectified amount, its code, the code of the
 * total it adds into (null when none) and its row type (e.g. "DT" detail, "TO" total).
 */
public class BalanceInfo {

	private BigDecimal rectifiesAmount;
	private final BigDecimal entryCode;
	private final BigDecimal totalCode;
	private final String tipoRiga;

	public BalanceInfo(BigDecimal rectifiesAmount, BigDecimal entryCode, BigDecimal totalCode, String tipoRiga) {
		this.rectifiesAmount = rectifiesAmount;
		this.entryCode = entryCode;
		this.totalCode = totalCode;
		this.tipoRiga = tipoRiga;
	}

	public BigDecimal getRectifiesAmount() {
		return rectifiesAmount;
	}

	public void setRectifiesAmount(BigDecimal rectifiesAmount) {
		this.rectifiesAmount = rectifiesAmount;
	}

	public BigDecimal getEntryCode() {
		return entryCode;
	}

	public BigDecimal getTotalCode() {
		return totalCode;
	}

	public String getTipoRiga() {
		return tipoRiga;
	}
}
