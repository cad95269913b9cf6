/*
 * Mutable value holder for one reference reclassification entry: two BigDecimal codes, a title, a
 * schema type and a sign-inversion value kept as a String. The constructor stores all five values
 * as given, with no checks, and each value has a getter and a setter.
 */
package it.smi.adex.utils.enterprisecrisis;

import java.math.BigDecimal;

public class ReclassifiedOfReferenceInfo {
    /**
     * The codes are BigDecimal, so compare them with compareTo rather than equals when scales may
     * differ; for example 10 and 10.0 are not equal under equals.
     */
    private BigDecimal refReclEntryCode;
    private BigDecimal galileoReclEntryCode;
    private String refReclEntryTitle;
    private String schemaType;
    /**
     * Kept as text; nothing in this class interprets it.
     */
    private String signInversion;

    public ReclassifiedOfReferenceInfo(BigDecimal refReclEntryCode, BigDecimal galileoReclEntryCode, String refReclEntryTitle, String schemaType, String signInversion) {
        this.refReclEntryCode = refReclEntryCode;
        this.galileoReclEntryCode = galileoReclEntryCode;
        this.refReclEntryTitle = refReclEntryTitle;
        this.schemaType = schemaType;
        this.signInversion = signInversion;
    }

    public BigDecimal getRefReclEntryCode() {
        return refReclEntryCode;
    }

    public void setRefReclEntryCode(BigDecimal refReclEntryCode) {
        this.refReclEntryCode = refReclEntryCode;
    }
    
    public BigDecimal getGalileoReclEntryCode() {
        return galileoReclEntryCode;
    }

    public void setGalileoReclEntryCode(BigDecimal galileoReclEntryCode) {
        this.galileoReclEntryCode = galileoReclEntryCode;
    }

    public String getSignInversion() {
        return signInversion;
    }

    public void setSignInversion(String signInversion) {
        this.signInversion = signInversion;
    }

    public String getSchemaType() {
        return schemaType;
    }

    public void setSchemaType(String schemaType) {
        this.schemaType = schemaType;
    }

    public String getRefReclEntryTitle() {
        return refReclEntryTitle;
    }

    public void setRefReclEntryTitle(String refReclEntryTitle) {
        this.refReclEntryTitle = refReclEntryTitle;
    }
    
}
