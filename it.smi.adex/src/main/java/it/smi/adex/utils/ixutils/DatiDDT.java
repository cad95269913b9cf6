/*
 * Carries the data of one DDT dispatch from step to step: identifiers, the send date, a numeric
 * id, transaction and system statuses, file name, extra text and any exception caught. Apart from
 * getUpdatedSystemStatus, every member only reads or writes its own field.
 */
package it.smi.adex.utils.ixutils;

import java.math.BigDecimal;

public class DatiDDT {
	private String idFiscale;
	private String extID;
	private BigDecimal dataInvio;
	private int progId;
	private String transactionStatus;
	private String systemStatus;
	private String fileName;
	private String additionalInfo;
	private Exception exception;
	
	public String getSystemStatus() {
		return systemStatus;
	}
	
	public String getIdFiscale() {
		return idFiscale;
	}
	public void setIdFiscale(String idFiscale) {
		this.idFiscale = idFiscale;
	}
	public String getExtID() {
		return extID;
	}
	public void setExtID(String extID) {
		this.extID = extID;
	}
	public BigDecimal getDataInvio() {
		return dataInvio;
	}

	
	public void setDataInvio(BigDecimal dataInvio) {
		this.dataInvio = dataInvio;
	}

	/**
	 * setID and getId both work on the same progId field, despite the different casing.
	 */
	public void setID(int id) {
		progId = id;
	}
	public int getId(){ 
		return progId;
	}
	public String getTransactionStatus() {
		return transactionStatus;
	}
	public void setTransactionStatus(String status) {
		this.transactionStatus=status;
	}
	
	public void setException(Exception exception){
		this.exception = exception;
	}
	public Exception getException(){
		return exception;
	}
	/**
	 * Returns systemStatus only after DB.getUpdatedDDTStatus(this) has run, so the caller sees
	 * whatever that call stored on this object; getSystemStatus just returns the field as it is.
	 */
	public String getUpdatedSystemStatus() {
		DB.getUpdatedDDTStatus(this);
		return this.systemStatus;
	}
	
	public void setSystemStatus(String systemStatus) {
		this.systemStatus = systemStatus;
	}
	public String getFileName() {
		return fileName;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	public String getAdditionalInfo() {
		return additionalInfo;
	}
	public void setAdditionalInfo(String additionalInfo) {
		this.additionalInfo = additionalInfo;
	}	
}
