/*
 * Holds sixteen issued-invoice regime codes, I01 to I16, each with a Spanish description whose
 * leading two digits repeat the constant's number; for example, I05 starts with "05- ". Only
 * getDescription is exposed and there is no lookup method. Finding a constant by code goes through
 * valueOf("I05") or a scan of values(). Going from a description back to a constant requires
 * comparing the full strings.
 */
package it.smi.adex.enums;

public enum EffectOnInvoicesIssued implements WithDescription {
    I01("01- Operación de régimen general."),
    I02("02- Exportación."),
    I03("03- Operaciones a las que se aplique el régimen especial de bienes usados, objetos de arte, antigüedades y objetos de colección."),
    I04("04- Régimen especial del oro de inversión."),
    I05("05- Régimen especial de las agencias de viajes."),
    I06("06- Régimen especial grupo de entidades en IVA (Nivel Avanzado)"),
    I07("07- Régimen especial del criterio de caja."),
    I08("08- Operaciones sujetas al IPSI / IGIC (Impuesto sobre la Producción, los Servicios y la Importación / Impuesto General Indirecto Canario)."),
    I09("09- Facturación de las prestaciones de servicios de agencias de viaje que actúan como mediadoras en nombre y por cuenta ajena (D.A.4ª RD1619/2012)"),
    I10("10- Cobros por cuenta de terceros de honorarios profesionales o de derechos derivados de la propiedad industrial, de autor u otros por cuenta de sus socios, asociados o colegiados efectuados por sociedades, asociaciones, colegios profesionales u otras entidades que realicen estas funciones de cobro."),
    I11("11- Operaciones de arrendamiento de local de negocio sujetas a retención"),
    I12("12- Operaciones de arrendamiento de local de negocio no sujetos a retención."),
    I13("13- Operaciones de arrendamiento de local de negocio sujetas y no sujetas a retención."),
    I14("14- Factura con IVA pendiente de devengo en certificaciones de obra cuyo destinatario sea una Administración Pública."),
    I15("15- Factura con IVA pendiente de devengo en operaciones de tracto sucesivo."),
    I16("16- Primer semestre 2017.");

    /**
     * Holds the full display text including the numeric prefix. It is final and set once by the
     * constructor.
     */
    private final String description;

    private EffectOnInvoicesIssued(String description) {
        this.description = description;
    }

    @Override
    public String getDescription() {
        return description;
    }

}
