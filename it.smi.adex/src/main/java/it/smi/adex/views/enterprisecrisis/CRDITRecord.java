/*
 * Holds one report row: descriptive values fixed by the constructor, plus twelve amount slots and
 * twelve label strings filled later through setters. Amounts are stored as Pair objects and read
 * back as the BigDecimal held in each Pair's value, with zero for a slot that was never set.
 * Labels are plain strings; nothing ties a label to its amount except the shared slot number. The
 * slot names change from impo1 to impo9 to imp10 to imp12, and the label accessors follow the same
 * pattern.
 */
package it.smi.adex.views.enterprisecrisis;

import it.smi.palmax.widgets.basic.Pair;

import java.math.BigDecimal;

class CRDITRecord {

	private BigDecimal progrricl;
	private String tpschema;
	private String rcschema;
	private String anlschema;
	private BigDecimal codvoce;
	private String descvoce;
	private String tpriga;
	private String tnumden;
	private BigDecimal vocetot;
	/**
	 * Filled from the constructor's varargs, so it is an empty array, not null, when no extra
	 * strings are passed.
	 */
	private String[] vocecoll;	
	/**
	 * Amount slots stay null until their setter is called; the getters turn null into
	 * BigDecimal.ZERO, so callers can add the twelve values without null checks.
	 */
	private Pair impo1;
	private Pair impo2;
	private Pair impo3;
	private Pair impo4;
	private Pair impo5;
	private Pair impo6;
	private Pair impo7;
	private Pair impo8;
	private Pair impo9;
	private Pair imp10;
	private Pair imp11;
	private Pair imp12;
	
	/**
	 * Labels have no default and are not derived from the amounts; an unset label reads as null.
	 */
	private String lblImpo1;
	private String lblImpo2;
	private String lblImpo3;
	private String lblImpo4;
	private String lblImpo5;
	private String lblImpo6;
	private String lblImpo7;
	private String lblImpo8;
	private String lblImpo9;
	private String lblImp10;
	private String lblImp11;
	private String lblImp12;
	
	
	
	/**
	 * Only the descriptive fields and the varargs array are set here; amounts and labels must be
	 * supplied afterwards through the setters.
	 */
	public CRDITRecord(BigDecimal progrricl, String tpschema, String rcschema,
			String anlschema, BigDecimal codvoce, String descvoce,
			String tpriga, String tnumden, BigDecimal vocetot, String ... vocicoll) {
		super();
		this.progrricl = progrricl;
		this.tpschema = tpschema;
		this.rcschema = rcschema;
		this.anlschema = anlschema;
		this.codvoce = codvoce;
		this.descvoce = descvoce;
		this.tpriga = tpriga;
		this.tnumden = tnumden;
		// Java passes a caller's explicit array for varargs as is, so changes the caller makes to
		// that array later show through getVocecoll.
		this.vocecoll = vocicoll;		
		this.vocetot = vocetot;
	}

	/**
	 * Returns the Pair's value cast to BigDecimal, so a Pair holding another type fails with
	 * ClassCastException and a Pair holding null returns null; only an unset slot yields ZERO.
	 */
	public BigDecimal getImpo1() {
		return impo1 != null ? (BigDecimal)impo1.getValue() : BigDecimal.ZERO;
	}
	
	/**
	 * Accepts null, which makes getImpo1 report ZERO again.
	 */
	public void setImpo1(Pair impo1) {
		this.impo1 = impo1;
	}
	
	public BigDecimal getImpo2() {
		return impo2 != null ? (BigDecimal)impo2.getValue() : BigDecimal.ZERO;
	}
	
	public void setImpo2(Pair impo2) {
		this.impo2 = impo2;
	}
	
	public BigDecimal getImpo3() {
		return impo3 != null ? (BigDecimal)impo3.getValue() : BigDecimal.ZERO;
	}
	
	public void setImpo3(Pair impo3) {
		this.impo3 = impo3;
	}
	
	public BigDecimal getImpo4() {
		return impo4 != null ? (BigDecimal)impo4.getValue() : BigDecimal.ZERO;
	}
	
	public void setImpo4(Pair impo4) {
		this.impo4 = impo4;
	}
	
	public BigDecimal getImpo5() {
		return impo5 != null ? (BigDecimal)impo5.getValue() : BigDecimal.ZERO;
	}
	
	public void setImpo5(Pair impo5) {
		this.impo5 = impo5;
	}
	
	public BigDecimal getImpo6() {
		return impo6 != null ? (BigDecimal)impo6.getValue() : BigDecimal.ZERO;
	}
	
	public void setImpo6(Pair impo6) {
		this.impo6 = impo6;
	}
	
	public BigDecimal getImpo7() {
		return impo7 != null ? (BigDecimal)impo7.getValue() : BigDecimal.ZERO;
	}
	
	public void setImpo7(Pair impo7) {
		this.impo7 = impo7;
	}	
	
	public BigDecimal getImpo8() {
		return impo8 != null ? (BigDecimal)impo8.getValue() : BigDecimal.ZERO;
	}
	
	public void setImpo8(Pair impo8) {
		this.impo8 = impo8;
	}
	
	public BigDecimal getImpo9() {
		return impo9 != null ? (BigDecimal)impo9.getValue() : BigDecimal.ZERO;
	}
	
	public void setImpo9(Pair impo9) {
		this.impo9 = impo9;
	}
	
	/**
	 * Same rule as getImpo1: cast of the Pair value, or ZERO when unset.
	 */
	public BigDecimal getImp10() {
		return imp10 != null ? (BigDecimal)imp10.getValue() : BigDecimal.ZERO;
	}
	
	public void setImp10(Pair imp10) {
		this.imp10 = imp10;
	}
	
	public BigDecimal getImp11() {
		return imp11 != null ? (BigDecimal)imp11.getValue() : BigDecimal.ZERO;
	}
	
	public void setImp11(Pair imp11) {
		this.imp11 = imp11;
	}
	
	public BigDecimal getImp12() {
		return imp12 != null ? (BigDecimal)imp12.getValue() : BigDecimal.ZERO;
	}
	
	public void setImp12(Pair imp12) {
		this.imp12 = imp12;
	}
	
	public BigDecimal getProgrricl() {
		return progrricl;
	}
	
	public String getTpschema() {
		return tpschema;
	}
	
	public String getRcschema() {
		return rcschema;
	}
	
	public String getAnlschema() {
		return anlschema;
	}
	
	public BigDecimal getCodvoce() {
		return codvoce;
	}
	
	public String getDescvoce() {
		return descvoce;
	}
	
	public String getTpriga() {
		return tpriga;
	}
	
	public String getTnumden() {
		return tnumden;
	}
	
	/**
	 * The getter name differs from the field name vocetot, so searches for one will not find the
	 * other.
	 */
	public BigDecimal getTotVoce() {
		return vocetot;
	}
	
	/**
	 * Returns the stored array itself, not a copy.
	 */
	public String[] getVocecoll() {
		return vocecoll;
	}

	public String getLblImpo1() {
		return lblImpo1;
	}

	public void setLblImpo1(String lblImpo1) {
		this.lblImpo1 = lblImpo1;
	}

	public String getLblImpo2() {
		return lblImpo2;
	}

	public void setLblImpo2(String lblImpo2) {
		this.lblImpo2 = lblImpo2;
	}

	public String getLblImpo3() {
		return lblImpo3;
	}

	public void setLblImpo3(String lblImpo3) {
		this.lblImpo3 = lblImpo3;
	}

	public String getLblImpo4() {
		return lblImpo4;
	}

	public void setLblImpo4(String lblImpo4) {
		this.lblImpo4 = lblImpo4;
	}

	public String getLblImpo5() {
		return lblImpo5;
	}

	public void setLblImpo5(String lblImpo5) {
		this.lblImpo5 = lblImpo5;
	}

	public String getLblImpo6() {
		return lblImpo6;
	}

	public void setLblImpo6(String lblImpo6) {
		this.lblImpo6 = lblImpo6;
	}

	public String getLblImpo7() {
		return lblImpo7;
	}

	public void setLblImpo7(String lblImpo7) {
		this.lblImpo7 = lblImpo7;
	}

	public String getLblImpo8() {
		return lblImpo8;
	}

	public void setLblImpo8(String lblImpo8) {
		this.lblImpo8 = lblImpo8;
	}

	public String getLblImpo9() {
		return lblImpo9;
	}

	public void setLblImpo9(String lblImpo9) {
		this.lblImpo9 = lblImpo9;
	}

	public String getLblImp10() {
		return lblImp10;
	}

	public void setLblImp10(String lblImp10) {
		this.lblImp10 = lblImp10;
	}

	public String getLblImp11() {
		return lblImp11;
	}

	public void setLblImp11(String lblImp11) {
		this.lblImp11 = lblImp11;
	}

	public String getLblImp12() {
		return lblImp12;
	}

	public void setLblImp12(String lblImp12) {
		this.lblImp12 = lblImp12;
	}
	
}
