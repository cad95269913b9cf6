/*
 * A plain mutable holder for one extracted reverse-invoice record, split into header values and
 * values of a linked record. The constructor takes every value at once and passes each one through
 * its setter. Each getter and setter reads or writes one field with no checks, so nulls and any
 * BigDecimal value are stored as given.
 */
package it.smi.adex.utils.reverseinvoicesintegration;

import java.math.BigDecimal;

/**
 * Instances are created only through the all-arguments constructor, since no no-argument
 * constructor is declared; after that, any field can be changed one at a time.
 */
public class ReverseInvoicesIntegrationExtractionElements {

    //Header and header details
    private String vatRegister;
    private String  invoiceNumber;
    private BigDecimal progressiveId;
    private String documentType;
    private String accountingAccount;
    private String replaceAccount;
    /**
     * Dates are held as BigDecimal numbers rather than date types, and nothing in this class
     * converts or checks them.
     */
    private BigDecimal invoiceDate;
    private BigDecimal registrationDate;
    private String numeratorInvoice;
    private String accountingCausal;
    private String operationYear;
    private BigDecimal operationNumber;
    private BigDecimal protocolNumber;


    //Linked
    private BigDecimal fpeProgressiveId;
    private BigDecimal fpeInvoiceId;
    private BigDecimal fpeReceivingDate;
    private String fpeAccount;
    private BigDecimal linkedInvoiceDate;
    private String linkedInvoiceNumber;



    /**
     * The parameter order differs from the field order: registrationDate comes after fpeInvoiceId,
     * not next to invoiceDate. Callers pass arguments by position, and many neighbours share the
     * BigDecimal or String type, so a swapped pair still compiles and silently stores values in
     * the wrong fields.
     */
    public ReverseInvoicesIntegrationExtractionElements(String vatRegister,
            String invoiceNumber, BigDecimal progressiveId,
            String documentType, String accountingAccount,
            String replaceAccount, BigDecimal invoiceDate, String numeratorInvoice,
            String accountingCausal, String operationYear,
            BigDecimal operationNumber, BigDecimal protocolNumber,
            BigDecimal fpeProgressiveId, BigDecimal fpeInvoiceId,
            BigDecimal registrationDate, BigDecimal fpeReceivingDate,
            String fpeAccount, BigDecimal linkedInvoiceDate,
            String linkedInvoiceNumber) {
        super();
        // Every value goes through its setter, so the constructor and later updates use the same
        // assignment path.
        this.setVatRegister(vatRegister);
        this.setInvoiceNumber(invoiceNumber);
        this.setProgressiveId(progressiveId);
        this.setDocumentType(documentType);
        this.setAccountingAccount(accountingAccount);
        this.setReplaceAccount(replaceAccount);
        this.setInvoiceDate(invoiceDate);
        this.setNumeratorInvoice(numeratorInvoice);
        this.setAccountingCausal(accountingCausal);
        this.setOperationYear(operationYear);
        this.setOperationNumber(operationNumber);
        this.setProtocolNumber(protocolNumber);
        this.setFpeProgressiveId(fpeProgressiveId);
        this.setFpeInvoiceId(fpeInvoiceId);
        this.setRegistrationDate(registrationDate);
        this.setFpeReceivingDate(fpeReceivingDate);
        this.setFpeAccount(fpeAccount);
        this.setLinkedInvoiceDate(linkedInvoiceDate);
        this.setLinkedInvoiceNumber(linkedInvoiceNumber);
    }

    /**
     * Getters return the stored reference directly; a null passed to the constructor comes back as
     * null.
     */
    public String getVatRegister() {
        return vatRegister;
    }



    /**
     * Setters only assign: no trimming, no null check, no range check.
     */
    public void setVatRegister(String vatRegister) {
        this.vatRegister = vatRegister;
    }



    public String getInvoiceNumber() {
        return invoiceNumber;
    }



    public void setInvoiceNumber(String invoiceNumber) {
        this.invoiceNumber = invoiceNumber;
    }



    public BigDecimal getProgressiveId() {
        return progressiveId;
    }



    public void setProgressiveId(BigDecimal progressiveId) {
        this.progressiveId = progressiveId;
    }



    public String getDocumentType() {
        return documentType;
    }



    public void setDocumentType(String documentType) {
        this.documentType = documentType;
    }



    public String getAccountingAccount() {
        return accountingAccount;
    }



    public void setAccountingAccount(String accountingAccount) {
        this.accountingAccount = accountingAccount;
    }



    public String getReplaceAccount() {
        return replaceAccount;
    }



    public void setReplaceAccount(String replaceAccount) {
        this.replaceAccount = replaceAccount;
    }



    public BigDecimal getInvoiceDate() {
        return invoiceDate;
    }



    public void setInvoiceDate(BigDecimal invoiceDate) {
        this.invoiceDate = invoiceDate;
    }



    public String getNumeratorInvoice() {
        return numeratorInvoice;
    }



    public void setNumeratorInvoice(String numeratorInvoice) {
        this.numeratorInvoice = numeratorInvoice;
    }



    public String getAccountingCausal() {
        return accountingCausal;
    }



    public void setAccountingCausal(String accountingCausal) {
        this.accountingCausal = accountingCausal;
    }



    public String getOperationYear() {
        return operationYear;
    }



    public void setOperationYear(String operationYear) {
        this.operationYear = operationYear;
    }



    public BigDecimal getOperationNumber() {
        return operationNumber;
    }



    public void setOperationNumber(BigDecimal operationNumber) {
        this.operationNumber = operationNumber;
    }





    public BigDecimal getFpeProgressiveId() {
        return fpeProgressiveId;
    }



    public void setFpeProgressiveId(BigDecimal fpeProgressiveId) {
        this.fpeProgressiveId = fpeProgressiveId;
    }



    public BigDecimal getFpeInvoiceId() {
        return fpeInvoiceId;
    }



    public void setFpeInvoiceId(BigDecimal fpeInvoiceId) {
        this.fpeInvoiceId = fpeInvoiceId;
    }



    public BigDecimal getFpeReceivingDate() {
        return fpeReceivingDate;
    }



    public void setFpeReceivingDate(BigDecimal fpeReceivingDate) {
        this.fpeReceivingDate = fpeReceivingDate;
    }



    public BigDecimal getLinkedInvoiceDate() {
        return linkedInvoiceDate;
    }



    public void setLinkedInvoiceDate(BigDecimal linkedInvoiceDate) {
        this.linkedInvoiceDate = linkedInvoiceDate;
    }



    public String getLinkedInvoiceNumber() {
        return linkedInvoiceNumber;
    }



    public void setLinkedInvoiceNumber(String linkedInvoiceNumber) {
        this.linkedInvoiceNumber = linkedInvoiceNumber;
    }

    /**
     * The registration date, protocol number and linked account accessors sit at the end, out of
     * declaration order, but behave like the others.
     */
    public BigDecimal getRegistrationDate() {
        return registrationDate;
    }

    public void setRegistrationDate(BigDecimal registrationDate) {
        this.registrationDate = registrationDate;
    }

    /**
     * Protocol number is numeric here while invoiceNumber is a String, so the two are not
     * interchangeable when copied between records.
     */
    public BigDecimal getProtocolNumber() {
        return protocolNumber;
    }

    public void setProtocolNumber(BigDecimal protocolNumber) {
        this.protocolNumber = protocolNumber;
    }

    public String getFpeAccount() {
        return fpeAccount;
    }

    public void setFpeAccount(String fpeAccount) {
        this.fpeAccount = fpeAccount;
    }
}
