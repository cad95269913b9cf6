/*
 * Lists the electronic-invoice document type codes. Each code carries a display description and
 * five flags that callers read through the getters. getValue returns the constant name, so TD01
 * yields "TD01". getValidType is the only logic: it consults Articolo55Version and either exposes
 * every constant or hides those flagged nuovo.
 */
package it.smi.adex.enums;

import it.smi.adex.Messages;
import it.smi.adex.utils.Articolo55Version;

import java.util.Arrays;

public enum DocumentTypeFE implements WithDescriptionAndValue {

    /**
     * Constructor arguments, in order, are description, attivo, passivo, integration flag,
     * credit-note flag and nuovo. For example, TD04 is active, passive and credit-note, and TD16
     * to TD19 are the only types flagged for integration.
     */
    TD01("Fattura", true, true, false, false, false), TD02("Acconto / anticipo su fattura", true, true, false, false, false),
    TD03("Acconto / anticipo su parcella", true, true, false, false, false), TD04("Nota di credito", true, true, false, true, false),
    TD05("Nota di debito", true, true, false, false, false), TD06("Parcella", true, true, false, false, false),
    TD16("Integrazione fattura reverse charge interno", false,true, true, false, true),
    TD17("Integrazione/autofattura per acquisto servizi dall'estero", false, true, true, false, true),
    TD18("Integrazione per acquisto di beni intracomunitari", false, true, true, false, true),
    TD19("Integrazione/autofattura per acquisto di beni ex art.17 c.2 DPR 633/72", false, true, true, false, true),
    TD20("Autofattura", false, true, false, false, false),
    TD21("Autofattura per splafonamento", true, true, false, false, true),
    TD22("Estrazione beni da Deposito IVA", true, true, false, false, true),
    TD23("Estrazione beni da Deposito IVA con versamento dell'IVA", true, true, false, false, true),
    TD24("Fattura differita di cui all'art.21, comma 4, lett. a)", true, true, false, false, true),
    TD25("Fattura differita di cui all'art.21, comma 4, terzo periodo lett. b)", true, true, false, false, true),
    TD26("Cessione di beni ammortizzabili e per passaggi interni (ex art.36 DPR 633/72)", true, true, false, false, true),
    TD27("Fattura per autoconsumo o per cessioni gratuite senza rivalsa", true, true, false, false, true),
    
    TD29("Comunicazione per omessa o irregolare fatturazione", false,true, false, false, false),
    
    /**
     * TD98 and TD99 take their descriptions from Messages rather than from literals. TD98 shares
     * the credit-note flag with TD04.
     */
    TD98(Messages.notadicreditodanoninviare, true, true, false, true, false),
    TD99(Messages.documentodanoninviare, true, true, false, false, false);

    private final String description;
    private boolean attivo;
    private boolean passivo;

    private boolean isForIntegration;
    private boolean isForCreditNote;
    private boolean nuovo;

    private DocumentTypeFE(String description, boolean attivo, boolean passivo, boolean isForint, boolean isForCreditNote, boolean nuovo) {
        this.description = description;
        this.attivo = attivo;
        this.passivo = passivo;
        this.isForIntegration = isForint;
        this.isForCreditNote = isForCreditNote;
        this.nuovo = nuovo;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getValue() {
        return name();
    }

    public boolean isAttivo() {
        return attivo;
    }

    public boolean isPassivo() {
        return passivo;
    }

    public boolean isDocTypeForIntegration() {
        return isForIntegration;
    }

    public boolean isDocTypeForCreditNote() {
        return isForCreditNote;
    }

    public boolean isNuovo() {
        return nuovo;
    }
    
    /**
     * When the version check is true, all 21 constants come back. Otherwise the 11 flagged nuovo
     * (TD16 to TD19 and TD21 to TD27) are filtered out, leaving 10: TD01 to TD06, TD20, TD29, TD98
     * and TD99. Both branches return a new array in declaration order.
     */
    public static DocumentTypeFE[] getValidType(){
        if(Articolo55Version.isVersionV121()){
            return DocumentTypeFE.values();
        }
        return Arrays.stream(DocumentTypeFE.values()).filter(t -> !t.isNuovo()).toArray(DocumentTypeFE[]::new);
    }
}
