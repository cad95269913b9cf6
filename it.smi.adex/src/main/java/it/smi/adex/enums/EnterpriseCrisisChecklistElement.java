/*
 * Lists the steps of the enterprise crisis checklist, each with a label from Messages and the
 * fully qualified name of a view class; both are read-only after construction. values() gives the
 * steps in declared order, from balance import to report creation.
 */
package it.smi.adex.enums;

import it.smi.adex.Messages;

public enum EnterpriseCrisisChecklistElement {
    
    BALANCE_IMPORT(Messages.importazionebilancio,null),
    BALANCE_MANAGEMENT(Messages.gestionebilancio,"it.smi.adex.v.EnterpriseCrisisBudgetManagement"),
    INDEX_CALUCLATION(Messages.calcoloindici,"it.smi.adex.v.EnterpriseCrisisIndexCalculation"),
    SUPPLIER_LATE_PAYMENT(Messages.ritardipagamentifornitori,"it.smi.adex.v.EnterpriseCrisisDelayPaymentSuppliers"),
    EMPLOYEES_LATE_PAYMENT(Messages.ritardopagamentodipendenti,"it.smi.adex.v.EnterpriseCrisisDelayPaymentEmployee"),
    EXHIBITS(Messages.esposizioni,"it.smi.adex.v.EnterpriseCrisisExhibits"),
    TAX_DEBTS(Messages.debititributari,"it.smi.adex.v.EnterpriseCrisisTaxDebts"),
    DSCR(Messages.dscr,"it.smi.adex.v.EnterpriseCrisisDSCR"),
    BUSINESS_CONTINUITY_SURVEY(Messages.questionariosullacontinuitaaziendale,"it.smi.adex.v.EnterpriseCrisisQuestionnaire"),
    ANALYSIS_CLOSING(Messages.chiusuraanalisi,null),
    CREATE_REPORT(Messages.creazionereport,null);
    
    private String text;
    private String viewId;
    
    private EnterpriseCrisisChecklistElement(String text, String viewId) {
        this.text = text;
        this.viewId = viewId;
    }
    
    public String getText() {
        return text;
    }
    /**
     * Returns null for BALANCE_IMPORT, ANALYSIS_CLOSING and CREATE_REPORT, so callers that open a
     * view by this id need to handle null first.
     */
    public String getViewId() {
        return viewId;
    }
}
