/*
 * Holds one CRDIT00F entry, its code and schema type, with twelve amounts kept in one fixed array
 * of twelve slots. The constructor puts the twelve amount arguments into that array in order, and
 * each getter or setter pair reads or writes one slot by position, so ImpoN and ImpN use slot N
 * minus 1. Setters change the amounts in place, so anyone holding this object sees the updated
 * values.
 */
package it.smi.adex.utils.enterprisecrisis;

import java.math.BigDecimal;

/**
 * One CRDIT00F entry (CODVOCE, TPSCHEMA) with its twelve amounts (IMPO1..IMP12), carried while the
 * rectifications of a previous analysis are added to or taken from it.
 */
public class CRDITRecToRectPreviousAnalysis {

	private final BigDecimal codvoce;
	private final String tpSchema;
	/**
	 * The array reference is final but its elements are not, and nothing checks for null.
	 */
	private final BigDecimal[] amounts;

	public CRDITRecToRectPreviousAnalysis(BigDecimal codvoce, String tpSchema, BigDecimal impo1, BigDecimal impo2, BigDecimal impo3, BigDecimal impo4, BigDecimal impo5, BigDecimal impo6, BigDecimal impo7, BigDecimal impo8, BigDecimal impo9, BigDecimal imp10, BigDecimal imp11, BigDecimal imp12) {
		this.codvoce = codvoce;
		this.tpSchema = tpSchema;
		// Argument order sets the slot mapping: impo1 goes to slot 0 and imp12 to slot 11, so
		// getImp10 reads slot 9.
		this.amounts = new BigDecimal[] { impo1, impo2, impo3, impo4, impo5, impo6, impo7, impo8, impo9, imp10, imp11, imp12 };
	}

	public BigDecimal getCodvoce() {
		return codvoce;
	}

	public String getTpSchema() {
		return tpSchema;
	}

	public BigDecimal getImpo1() {
		return amounts[0];
	}

	public void setImpo1(BigDecimal value) {
		amounts[0] = value;
	}

	public BigDecimal getImpo2() {
		return amounts[1];
	}

	public void setImpo2(BigDecimal value) {
		amounts[1] = value;
	}

	public BigDecimal getImpo3() {
		return amounts[2];
	}

	public void setImpo3(BigDecimal value) {
		amounts[2] = value;
	}

	public BigDecimal getImpo4() {
		return amounts[3];
	}

	public void setImpo4(BigDecimal value) {
		amounts[3] = value;
	}

	public BigDecimal getImpo5() {
		return amounts[4];
	}

	public void setImpo5(BigDecimal value) {
		amounts[4] = value;
	}

	public BigDecimal getImpo6() {
		return amounts[5];
	}

	public void setImpo6(BigDecimal value) {
		amounts[5] = value;
	}

	public BigDecimal getImpo7() {
		return amounts[6];
	}

	public void setImpo7(BigDecimal value) {
		amounts[6] = value;
	}

	public BigDecimal getImpo8() {
		return amounts[7];
	}

	public void setImpo8(BigDecimal value) {
		amounts[7] = value;
	}

	public BigDecimal getImpo9() {
		return amounts[8];
	}

	public void setImpo9(BigDecimal value) {
		amounts[8] = value;
	}

	public BigDecimal getImp10() {
		return amounts[9];
	}

	public void setImp10(BigDecimal value) {
		amounts[9] = value;
	}

	public BigDecimal getImp11() {
		return amounts[10];
	}

	public void setImp11(BigDecimal value) {
		amounts[10] = value;
	}

	public BigDecimal getImp12() {
		return amounts[11];
	}

	/**
	 * imp12 uses the last slot, 11, because the array length stays twelve.
	 */
	public void setImp12(BigDecimal value) {
		amounts[11] = value;
	}
}
