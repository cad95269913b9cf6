package it.smi.adex.utils.mod347;

import java.math.BigDecimal;

/**
 * Classe che contiene le informazioni relative ad un movimento
 *
 */
public class Mod347MovementsInfo {

	/**
	 * Plain holder for one movement. No field is checked, converted or copied, so nulls, negative
	 * amounts and empty strings pass through unchanged.
	 */
	private BigDecimal rowNumber;
	/**
	 * The registration date is held as a BigDecimal rather than a date type. Any comparison or
	 * formatting has to treat it as a number.
	 */
	private BigDecimal regDate;
	private String vatRegister;
	private BigDecimal operationNumber;
	private String vatCode;
	/**
	 * amount and tax are independent values, and neither is derived from the other here. A total
	 * needs both added by the caller, and a null must be handled first, since BigDecimal.add
	 * throws on null.
	 */
	private BigDecimal amount;
	private BigDecimal tax;
	private String accountingAccount;
	private String replacementAccount;
	private String vatCompetence;
	/**
	 * Two separate operation types, one tied to the register and one to the VAT code. This class
	 * never reconciles them or picks one.
	 */
	private String opTypeVatRegister;
	private String opTypeVatCode;
	private String installmentType;
	/**
	 * cashAmount is kept apart from amount, and nothing here keeps the two consistent.
	 */
	private BigDecimal cashAmount;
	private String vatNumber;
	private String accountDesc;
	/**
	 * The account flag and the VAT code flag are stored independently. Setting one never changes
	 * the other.
	 */
	private String accountRecargoFlag;
	private String isoCode;
	private String vatRegisterType;
	private String vatCodeRecargoFlag;
	/**
	 * isoCode and nationIsoCode are separate fields, and neither is filled from the other.
	 */
	private String nationIsoCode;
	private String provinceCode;
	
	public Mod347MovementsInfo(
			BigDecimal rowNumber, BigDecimal regDate, 
			String vatRegister, BigDecimal operationNumber, 
			String vatCode, BigDecimal amount, BigDecimal tax, 
			String accountingAccount, String replacementAccount, String vatCompetence, 
			String opTypeVatRegister, String opTypeVatCode, 
			String installmentType, BigDecimal cashAmount, String vatNumber,
			String accountDesc, String accountRecargoFlag, 
			String isoCode, String vatRegisterType, 
			String vatCodeRecargoFlag, String nationIsoCode, String provinceCode) {
		// Many neighbouring parameters share a type, so swapped String or BigDecimal arguments
		// compile without error. The order must follow the parameter list exactly. Each value goes
		// through its setter, so setter logic also runs at construction.
		setRowNumber(rowNumber);
		setRegDate(regDate);
		setVatRegister(vatRegister);
		setOperationNumber(operationNumber);
		setVatCode(vatCode);
		setAmount(amount);
		setTax(tax);
		setAccountingAccount(accountingAccount);
		setReplacementAccount(replacementAccount);
		setVatCompetence(vatCompetence);
		setOpTypeVatRegister(opTypeVatRegister);
		setOpTypeVatCode(opTypeVatCode);
		setInstallmentType(installmentType);
		setCashAmount(cashAmount);
		setVatNumber(vatNumber);
		setAccountDesc(accountDesc);
		setAccountRecargoFlag(accountRecargoFlag);
		setIsoCode(isoCode);
		setVatRegisterType(vatRegisterType);
		setVatCodeRecargoFlag(vatCodeRecargoFlag);
		setNationIsoCode(nationIsoCode);
		setProvinceCode(provinceCode);
	}

	/** Getter di rowNumber */
	public BigDecimal getRowNumber() {
		return rowNumber;
	}

	/** Setter di rowNumber */
	public void setRowNumber(BigDecimal rowNumber) {
		this.rowNumber = rowNumber;
	}

	/** Getter di regDate */
	public BigDecimal getRegDate() {
		return regDate;
	}

	/** Setter di regDate */
	public void setRegDate(BigDecimal regDate) {
		this.regDate = regDate;
	}

	/** Getter di vatRegister */
	public String getVatRegister() {
		return vatRegister;
	}

	/** Setter di vatRegister */
	public void setVatRegister(String vatRegister) {
		this.vatRegister = vatRegister;
	}

	/** Getter di operationNumber */
	public BigDecimal getOperationNumber() {
		return operationNumber;
	}

	/** Setter di operationNumber */
	public void setOperationNumber(BigDecimal operationNumber) {
		this.operationNumber = operationNumber;
	}

	/** Getter di vatCode */
	public String getVatCode() {
		return vatCode;
	}

	/** Setter di vatCode */
	public void setVatCode(String vatCode) {
		this.vatCode = vatCode;
	}

	/** Getter di amount */
	public BigDecimal getAmount() {
		return amount;
	}

	/** Setter di amount */
	public void setAmount(BigDecimal amount) {
		this.amount = amount;
	}

	/** Getter di tax */
	public BigDecimal getTax() {
		return tax;
	}

	/** Setter di tax */
	public void setTax(BigDecimal tax) {
		this.tax = tax;
	}

	/** Getter di accountingAccount */
	public String getAccountingAccount() {
		return accountingAccount;
	}

	/** Setter di accountingAccount */
	public void setAccountingAccount(String accountingAccount) {
		this.accountingAccount = accountingAccount;
	}

	/** Getter di replacementAccount */
	public String getReplacementAccount() {
		return replacementAccount;
	}

	/** Setter di replacementAccount */
	public void setReplacementAccount(String replacementAccount) {
		this.replacementAccount = replacementAccount;
	}

	/** Getter di vatCompetence */
	public String getVatCompetence() {
		return vatCompetence;
	}

	/** Setter di vatCompetence */
	public void setVatCompetence(String vatCompetence) {
		this.vatCompetence = vatCompetence;
	}

	/** Getter di opTypeVatRegister */
	public String getOpTypeVatRegister() {
		return opTypeVatRegister;
	}

	/** Setter di opTypeVatRegister */
	public void setOpTypeVatRegister(String opTypeVatRegister) {
		this.opTypeVatRegister = opTypeVatRegister;
	}

	/** Getter di opTypeVatCode */
	public String getOpTypeVatCode() {
		return opTypeVatCode;
	}

	/** Setter di opTypeVatCode */
	public void setOpTypeVatCode(String opTypeVatCode) {
		this.opTypeVatCode = opTypeVatCode;
	}

	/** Getter di installmentType */
	public String getInstallmentType() {
		return installmentType;
	}

	/** Setter di installmentType */
	public void setInstallmentType(String installmentType) {
		this.installmentType = installmentType;
	}

	/** Getter di accountDesc */
	public String getAccountDesc() {
		return accountDesc;
	}

	/** Setter di accountDesc */
	public void setAccountDesc(String accountDesc) {
		this.accountDesc = accountDesc;
	}

	/** Getter di accountRecargoFlag */
	public String getAccountRecargoFlag() {
		return accountRecargoFlag;
	}

	/** Setter di accountRecargoFlag */
	public void setAccountRecargoFlag(String accountRecargoFlag) {
		this.accountRecargoFlag = accountRecargoFlag;
	}

	/** Getter di isoCode */
	public String getIsoCode() {
		return isoCode;
	}

	/** Setter di isoCode */
	public void setIsoCode(String isoCode) {
		this.isoCode = isoCode;
	}

	/** Getter di vatRegisterType */
	public String getVatRegisterType() {
		return vatRegisterType;
	}

	/** Setter di vatRegisterType */
	public void setVatRegisterType(String vatRegisterType) {
		this.vatRegisterType = vatRegisterType;
	}

	/** Getter di vatCodeRecargoFlag */
	public String getVatCodeRecargoFlag() {
		return vatCodeRecargoFlag;
	}

	/** Setter di vatCodeRecargoFlag */
	public void setVatCodeRecargoFlag(String vatCodeRecargoFlag) {
		this.vatCodeRecargoFlag = vatCodeRecargoFlag;
	}

	/** Getter di nationIsoCode */
	public String getNationIsoCode() {
		return nationIsoCode;
	}

	/** Setter di nationIsoCode */
	public void setNationIsoCode(String nationIsoCode) {
		this.nationIsoCode = nationIsoCode;
	}

	/** Getter di provinceCode */
	public String getProvinceCode() {
		return provinceCode;
	}

	/** Setter di provinceCode */
	public void setProvinceCode(String provinceCode) {
		this.provinceCode = provinceCode;
	}

	/** Getter di vatNumber */
	public String getVatNumber() {
		return vatNumber;
	}

	/** Setter di vatNumber */
	public void setVatNumber(String vatNumber) {
		this.vatNumber = vatNumber;
	}

	/** Getter di cashAmount */
	public BigDecimal getCashAmount() {
		return cashAmount;
	}

	/** Setter di cashAmount */
	public void setCashAmount(BigDecimal cashAmount) {
		this.cashAmount = cashAmount;
	}
}
