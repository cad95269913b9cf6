/*
 * Uses the same five codes as ElectronicInvoiceSAPType, with AN and DN worded around "conservare"
 * instead of "contabilizzare". getDescription returns the code, " - " and the text, for example
 * "DN - Documento da non conservare".
 */
package it.smi.adex.enums;

public enum ElectronicInvoiceType implements WithDescriptionAndValue {

    A("Autofattura","A"),
    CC("Emesso da cessionario/committente","CC"),
    AN("Autofattura da non conservare","AN"),
    DN("Documento da non conservare","DN"),
    PM("Protocollazione manuale in Discovery XChange","PM");

    private final String description;
    private final String value;

    private ElectronicInvoiceType(String description,String value) {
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
