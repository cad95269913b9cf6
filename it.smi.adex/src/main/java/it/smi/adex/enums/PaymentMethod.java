/*
 * Lists payment-method codes with fixed Italian descriptions and an isNew flag. getValidPayments
 * filters them according to Articolo55Version.isVersionV121. getValue returns the constant
 * identifier itself, so the code string and the enum name are always the same.
 */
package it.smi.adex.enums;

import it.smi.adex.utils.Articolo55Version;

import java.util.Arrays;

public enum PaymentMethod  implements WithDescription {
    MP01("contanti"),
    MP02("assegno"),
    MP03("assegno circolare"),
    MP04("contanti presso Tesoreria"),
    MP05("bonifico"),
    MP06("vaglia cambiario"),
    MP07("bollettino bancario"),
    MP08("carta di pagamento"),
    MP09("RID"),
    MP10("RID utenze"),
    MP11("RID veloce"),
    MP12("RIBA"),
    MP13("MAV"),
    MP14("quietanza erario"),
    MP15("giroconto su conti di contabilita\u0300 speciale"),
    MP16("domiciliazione bancaria"),
    MP17("domiciliazione postale"),
    MP18("bollettino di c/c postale"),
    MP19("SEPA Direct Debit"),
    MP20("SEPA Direct Debit CORE"),
    MP21("SEPA Direct Debit B2B"),
    MP22("Trattenuta su somme gi\u00e0 riscosse"),
    /**
     * Only MP23 passes isNew as true; every other constant uses the one-argument constructor,
     * which delegates with false.
     */
    MP23("PagoPA", true);

    private final String description;
    private boolean isNew;

    PaymentMethod(String description) {
        this (description, false);
    }
    
    PaymentMethod(String description, boolean isNew) {
        this.description = description;
        this.isNew = isNew;
    }

    @Override
    public String getDescription() {
    	return this.description;
    }
    
    public boolean isOld() {
    	return !isNew;
    }
    
    /**
     * Returns all 23 constants when isVersionV121 is true; otherwise returns the 22 constants with
     * isNew false, which excludes MP23.
     */
    public static PaymentMethod[] getValidPayments() {
    	if (Articolo55Version.isVersionV121()) {
    		return PaymentMethod.values();
    	}
    	return Arrays.stream(PaymentMethod.values()).filter(PaymentMethod::isOld).toArray(PaymentMethod[]::new); 
    }
    
    /**
     * Example: MP05 yields "MP05", so renaming a constant changes the stored code.
     */
    public String getValue() {
    	return this.name();
    }
}
