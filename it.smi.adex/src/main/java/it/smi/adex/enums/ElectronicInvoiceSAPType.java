/*
 * Holds five electronic-invoice handling codes. getDescription prefixes the code to the text, so
 * AN yields "AN - Autofattura da non contabilizzare", while getValue returns the bare code.
 */
package it.smi.adex.enums;

public enum ElectronicInvoiceSAPType implements WithDescriptionAndValue {

    A("Autofattura","A"),
    CC("Emesso da cessionario/committente","CC"),
    AN("Autofattura da non contabilizzare","AN"),
    DN("Documento da non contabilizzare","DN"),
    PM("Protocollazione manuale in Discovery XChange","PM");

    private final String description;
    /**
     * As declared, each value equals its constant name.
     */
    private final String value;

    private ElectronicInvoiceSAPType(String description,String value) {
        this.description = description;
        this.value = value;
    }

    @Override
    public String getDescription() {
        return value+" - "+description;
    }

    @Override
    public String getValue() {
        return value;
    }
}
