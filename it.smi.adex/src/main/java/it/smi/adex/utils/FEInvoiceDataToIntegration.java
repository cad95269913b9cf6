/*
 * Carries the fields of one integration invoice as a mutable bean, with a getter and setter per
 * field and no logic. A reader populates it and callers read it back. No constructor sets
 * anything, so unset Strings are null and ints are 0. It has the same supplier VAT-number and
 * fiscal-code fields as FEInvoiceData, but the two types share no parent or code.
 */
package it.smi.adex.utils;

import java.math.BigDecimal;

/**
 * Dati di una fattura di integrazione (reverse charge) letti da FTPAF55F/FTPAI55F e dal file di
 * legame CGIGA00F (vedi DB.getInvoiceDataToIntegration).
 */
public class FEInvoiceDataToIntegration {

	/**
	 * This is a primitive int, unlike the Integer id of FEInvoiceData, so an unset value reads 0
	 * rather than null.
	 */
	private int transactionID;
	private String firm;
	private String area;
	private String externalID;
	private String invoiceStatus;
	private String vatRegister;
	private String accountingAccount;
	private String replacementAccount;
	/**
	 * documentData and deliveryData are ints, so an unset one reads 0.
	 */
	private int documentData;
	/**
	 * numericDocumentNumber and documentNumber are set independently, and nothing here keeps them
	 * in step.
	 */
	private int numericDocumentNumber;
	private String documentNumber;
	private String accountingCausal;
	private String numerator;
	private String fileName;
	private int deliveryData;
	private String webservice;
	/**
	 * datafattura is a BigDecimal, unlike the int date fields. It is null until setDatafattura is
	 * called, so callers must handle null.
	 */
	private BigDecimal datafattura;
	private String partitaIVAFornitore;
	private String codiceFiscalFornitore;

	public int getTransactionID() {
		return transactionID;
	}

	public void setTransactionID(int transactionID) {
		this.transactionID = transactionID;
	}

	public String getFirm() {
		return firm;
	}

	public void setFirm(String firm) {
		this.firm = firm;
	}

	public String getArea() {
		return area;
	}

	public void setArea(String area) {
		this.area = area;
	}

	public String getExternalID() {
		return externalID;
	}

	public void setExternalID(String externalID) {
		this.externalID = externalID;
	}

	public String getInvoiceStatus() {
		return invoiceStatus;
	}

	public void setInvoiceStatus(String invoiceStatus) {
		this.invoiceStatus = invoiceStatus;
	}

	public String getVatRegister() {
		return vatRegister;
	}

	public void setVatRegister(String vatRegister) {
		this.vatRegister = vatRegister;
	}

	public String getAccountingAccount() {
		return accountingAccount;
	}

	public void setAccountingAccount(String accountingAccount) {
		this.accountingAccount = accountingAccount;
	}

	public String getReplacementAccount() {
		return replacementAccount;
	}

	public void setReplacementAccount(String replacementAccount) {
		this.replacementAccount = replacementAccount;
	}

	public int getDocumentData() {
		return documentData;
	}

	public void setDocumentData(int documentData) {
		this.documentData = documentData;
	}

	public int getNumericDocumentNumber() {
		return numericDocumentNumber;
	}

	public void setNumericDocumentNumber(int numericDocumentNumber) {
		this.numericDocumentNumber = numericDocumentNumber;
	}

	public String getDocumentNumber() {
		return documentNumber;
	}

	public void setDocumentNumber(String documentNumber) {
		this.documentNumber = documentNumber;
	}

	public String getAccountingCausal() {
		return accountingCausal;
	}

	public void setAccountingCausal(String accountingCausal) {
		this.accountingCausal = accountingCausal;
	}

	public String getNumerator() {
		return numerator;
	}

	public void setNumerator(String numerator) {
		this.numerator = numerator;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public int getDeliveryData() {
		return deliveryData;
	}

	public void setDeliveryData(int deliveryData) {
		this.deliveryData = deliveryData;
	}

	public String getWebservice() {
		return webservice;
	}

	public void setWebservice(String webservice) {
		this.webservice = webservice;
	}

	public BigDecimal getDatafattura() {
		return datafattura;
	}

	public void setDatafattura(BigDecimal datafattura) {
		this.datafattura = datafattura;
	}

	public String getPartitaIVAFornitore() {
		return partitaIVAFornitore;
	}

	public void setPartitaIVAFornitore(String partitaIVAFornitore) {
		this.partitaIVAFornitore = partitaIVAFornitore;
	}

	public String getCodiceFiscalFornitore() {
		return codiceFiscalFornitore;
	}

	public void setCodiceFiscalFornitore(String codiceFiscalFornitore) {
		this.codiceFiscalFornitore = codiceFiscalFornitore;
	}
}
