/*
 * Plain mutable holder for eight BigDecimal amounts in two parallel groups of four, opYearAmount
 * and immoblesSalesAmount, each numbered 1 to 4. The constructor passes every argument through its
 * setter, so values are stored exactly as given, with no check for null, sign or scale. Getters
 * hand back the stored reference, which cannot be altered because BigDecimal is immutable.
 */
package it.smi.adex.utils.mod347;

import java.math.BigDecimal;

/**
 * Classe che contiene gli importi suddivisi per trimestre
 *
 */
public class Mod347QuartersAmountsInfo {

	/**
	 * Indexes 1 to 4 are the four slots named in the class comment; nothing here ties an index to
	 * a period, so whoever fills and reads the object must use the same order.
	 */
	private BigDecimal opYearAmount1;
	private BigDecimal opYearAmount2;
	private BigDecimal opYearAmount3;
	private BigDecimal opYearAmount4;
	/**
	 * Second group, kept apart from the opYearAmount fields; no code here sums the two groups or
	 * checks one against the other.
	 */
	private BigDecimal immoblesSalesAmount1;
	private BigDecimal immoblesSalesAmount2;
	private BigDecimal immoblesSalesAmount3;
	private BigDecimal immoblesSalesAmount4;
	
	/**
	 * Argument order is all four opYearAmount values, then all four immoblesSalesAmount values;
	 * since every parameter is BigDecimal, swapped positions still compile and silently land in
	 * the wrong field.
	 */
	public Mod347QuartersAmountsInfo(BigDecimal opYearAmount1,
			BigDecimal opYearAmount2, BigDecimal opYearAmount3,
			BigDecimal opYearAmount4, BigDecimal immoblesSalesAmount1,
			BigDecimal immoblesSalesAmount2, BigDecimal immoblesSalesAmount3,
			BigDecimal immoblesSalesAmount4) {
		setOpYearAmount1(opYearAmount1);
		setOpYearAmount2(opYearAmount2);
		setOpYearAmount3(opYearAmount3);
		setOpYearAmount4(opYearAmount4);
		setImmoblesSalesAmount1(immoblesSalesAmount1);
		setImmoblesSalesAmount2(immoblesSalesAmount2);
		setImmoblesSalesAmount3(immoblesSalesAmount3);
		setImmoblesSalesAmount4(immoblesSalesAmount4);
	}

	/** Getter di opYearAmount1 */
	public BigDecimal getOpYearAmount1() {
		return opYearAmount1;
	}

	/** Setter di opYearAmount1 */
	public void setOpYearAmount1(BigDecimal opYearAmount1) {
		// A null is stored as is and comes back as null from the getter; each setter in this class
		// behaves the same way.
		this.opYearAmount1 = opYearAmount1;
	}

	/** Getter di opYearAmount2 */
	public BigDecimal getOpYearAmount2() {
		return opYearAmount2;
	}

	/** Setter di opYearAmount2 */
	public void setOpYearAmount2(BigDecimal opYearAmount2) {
		this.opYearAmount2 = opYearAmount2;
	}

	/** Getter di opYearAmount3 */
	public BigDecimal getOpYearAmount3() {
		return opYearAmount3;
	}

	/** Setter di opYearAmount3 */
	public void setOpYearAmount3(BigDecimal opYearAmount3) {
		this.opYearAmount3 = opYearAmount3;
	}

	/** Getter di opYearAmount4 */
	public BigDecimal getOpYearAmount4() {
		return opYearAmount4;
	}

	/** Setter di opYearAmount4 */
	public void setOpYearAmount4(BigDecimal opYearAmount4) {
		this.opYearAmount4 = opYearAmount4;
	}

	/** Getter di immoblesSalesAmount1 */
	public BigDecimal getImmoblesSalesAmount1() {
		return immoblesSalesAmount1;
	}

	/** Setter di immoblesSalesAmount1 */
	public void setImmoblesSalesAmount1(BigDecimal immoblesSalesAmount1) {
		this.immoblesSalesAmount1 = immoblesSalesAmount1;
	}

	/** Getter di immoblesSalesAmount2 */
	public BigDecimal getImmoblesSalesAmount2() {
		return immoblesSalesAmount2;
	}

	/** Setter di immoblesSalesAmount2 */
	public void setImmoblesSalesAmount2(BigDecimal immoblesSalesAmount2) {
		this.immoblesSalesAmount2 = immoblesSalesAmount2;
	}

	/** Getter di immoblesSalesAmount3 */
	public BigDecimal getImmoblesSalesAmount3() {
		return immoblesSalesAmount3;
	}

	/** Setter di immoblesSalesAmount3 */
	public void setImmoblesSalesAmount3(BigDecimal immoblesSalesAmount3) {
		this.immoblesSalesAmount3 = immoblesSalesAmount3;
	}

	/** Getter di immoblesSalesAmount4 */
	public BigDecimal getImmoblesSalesAmount4() {
		return immoblesSalesAmount4;
	}

	/** Setter di immoblesSalesAmount4 */
	public void setImmoblesSalesAmount4(BigDecimal immoblesSalesAmount4) {
		this.immoblesSalesAmount4 = immoblesSalesAmount4;
	}
}
