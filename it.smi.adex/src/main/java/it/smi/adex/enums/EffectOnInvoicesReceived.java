/*
 * Holds received-invoice regime codes with Spanish descriptions, numbered R01 to R09 and then R12
 * to R14. That makes twelve constants, with no R10 or R11. Each description begins with the same
 * two digits as its constant name; for example, R12 begins with "12- ". There are no lookup
 * methods, so callers use valueOf or scan values().
 */
package it.smi.adex.enums;

public enum EffectOnInvoicesReceived implements WithDescription {
    R01("01- Operación de régimen general."),
    R02("02- Operaciones por las que los empresarios satisfacen compensaciones en las adquisiciones a personas acogidas al Régimen especial de la agricultura, ganaderia y pesca."),
    R03("03- Operaciones a las que se aplique el régimen especial de bienes usados, objetos de arte, antigüedades y objetos de colección."),
    R04("04- Régimen especial del oro de inversión."),
    R05("05- Régimen especial de las agencias de viajes."),
    R06("06- Régimen especial grupo de entidades en IVA (Nivel Avanzado)."),
    R07("07- Régimen especial del criterio de caja."),
    R08("08- Operaciones sujetas al IPSI / IGIC (Impuesto sobre la Producción, los Servicios y la Importación / Impuesto General  Indirecto Canario)."),
    R09("09- Adquisiciones intracomunitarias de bienes y prestaciones de servicios."),
    R12("12- Operaciones de arrendamiento de local de negocio."),
    R13("13- Factura correspondiente a una importación (informada sin asociar a un DUA)."),
    R14("14- Primer semestre 2017."),;

    private final String description;

    private EffectOnInvoicesReceived(String description) {
        this.description = description;
    }

    @Override
    public String getDescription() {
        return description;
    }

}
