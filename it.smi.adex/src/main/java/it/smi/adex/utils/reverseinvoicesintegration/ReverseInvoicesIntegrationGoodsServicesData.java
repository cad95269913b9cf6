/*
 * Holds one row of goods and services data for a reverse invoice. Fields fall into a line-detail
 * group (prefix dettaglioLinee), a summary group (prefix datiRiepilogo) and one standalone code.
 * Each field has a getter and setter that only read or assign it.
 */
package it.smi.adex.utils.reverseinvoicesintegration;

import java.math.BigDecimal;

/**
 * Only the implicit no-argument constructor exists, so every field starts null and is filled one
 * setter at a time. A reader must therefore expect nulls for any value that was never set.
 */
public class ReverseInvoicesIntegrationGoodsServicesData {

    /**
     * Line-detail values; amounts and rates are BigDecimal, so they keep whatever scale the caller
     * supplied.
     */
    private BigDecimal dettaglioLineeNumeroLinea;
    private String dettaglioLineeDescrizione;
    private BigDecimal dettaglioLineePrezzoUnitario;
    private BigDecimal dettaglioLineePrezzoTotale;
    private BigDecimal dettaglioLineeAliquotaIVA;
    private String dettaglioLineeNatura;
    /**
     * Summary values, kept in the same object as the line values rather than in a separate type.
     */
    private BigDecimal datiRiepilogoAliquotaIVA;
    private String datiRiepilogoNatura;
    private BigDecimal datiRiepilogoImponibileImporto;
    private BigDecimal datiRiepilogoImposta;
    private String datiRiepilogoRiferimentoNormativo;
    /**
     * Kept as a String, apart from the BigDecimal rate fields, so it is not derived from either
     * rate here.
     */
    private String codiceIVA;


    /**
     * Accessors follow one pattern: the getter returns the field as stored and the setter
     * overwrites it, with no validation or defaulting.
     */
    public BigDecimal getDettaglioLineeNumeroLinea() {
        return dettaglioLineeNumeroLinea;
    }
    public void setDettaglioLineeNumeroLinea(BigDecimal dettaglioLineeNumeroLinea) {
        this.dettaglioLineeNumeroLinea = dettaglioLineeNumeroLinea;
    }
    public String getDettaglioLineeDescrizione() {
        return dettaglioLineeDescrizione;
    }
    public void setDettaglioLineeDescrizione(String dettaglioLineeDescrizione) {
        this.dettaglioLineeDescrizione = dettaglioLineeDescrizione;
    }
    public BigDecimal getDettaglioLineePrezzoUnitario() {
        return dettaglioLineePrezzoUnitario;
    }
    public void setDettaglioLineePrezzoUnitario(BigDecimal dettaglioLineePrezzoUnitario) {
        this.dettaglioLineePrezzoUnitario = dettaglioLineePrezzoUnitario;
    }
    public BigDecimal getDettaglioLineePrezzoTotale() {
        return dettaglioLineePrezzoTotale;
    }
    public void setDettaglioLineePrezzoTotale(BigDecimal dettaglioLineePrezzoTotale) {
        this.dettaglioLineePrezzoTotale = dettaglioLineePrezzoTotale;
    }
    public BigDecimal getDettaglioLineeAliquotaIVA() {
        return dettaglioLineeAliquotaIVA;
    }
    public void setDettaglioLineeAliquotaIVA(BigDecimal dettaglioLineeAliquotaIVA) {
        this.dettaglioLineeAliquotaIVA = dettaglioLineeAliquotaIVA;
    }
    public String getDettaglioLineeNatura() {
        return dettaglioLineeNatura;
    }
    public void setDettaglioLineeNatura(String dettaglioLineeNatura) {
        this.dettaglioLineeNatura = dettaglioLineeNatura;
    }
    public BigDecimal getDatiRiepilogoAliquotaIVA() {
        return datiRiepilogoAliquotaIVA;
    }
    public void setDatiRiepilogoAliquotaIVA(BigDecimal datiRiepilogoAliquotaIVA) {
        this.datiRiepilogoAliquotaIVA = datiRiepilogoAliquotaIVA;
    }
    public String getDatiRiepilogoNatura() {
        return datiRiepilogoNatura;
    }
    public void setDatiRiepilogoNatura(String datiRiepilogoNatura) {
        this.datiRiepilogoNatura = datiRiepilogoNatura;
    }
    public BigDecimal getDatiRiepilogoImponibileImporto() {
        return datiRiepilogoImponibileImporto;
    }
    /**
     * Wrapped over two lines only for length; it behaves like the other setters.
     */
    public void setDatiRiepilogoImponibileImporto(
            BigDecimal datiRiepilogoImponibileImporto) {
        this.datiRiepilogoImponibileImporto = datiRiepilogoImponibileImporto;
    }
    public BigDecimal getDatiRiepilogoImposta() {
        return datiRiepilogoImposta;
    }
    public void setDatiRiepilogoImposta(BigDecimal datiRiepilogoImposta) {
        this.datiRiepilogoImposta = datiRiepilogoImposta;
    }
    public String getDatiRiepilogoRiferimentoNormativo() {
        return datiRiepilogoRiferimentoNormativo;
    }
    public void setDatiRiepilogoRiferimentoNormativo(
            String datiRiepilogoRiferimentoNormativo) {
        this.datiRiepilogoRiferimentoNormativo = datiRiepilogoRiferimentoNormativo;
    }
    public String getCodiceIVA() {
        return codiceIVA;
    }
    public void setCodiceIVA(String codiceIVA) {
        this.codiceIVA = codiceIVA;
    }


}
