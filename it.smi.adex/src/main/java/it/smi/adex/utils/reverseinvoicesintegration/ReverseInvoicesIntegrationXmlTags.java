/*
 * Holds every value collected for one reverse-invoice integration document in plain mutable
 * fields, with no behaviour of its own. A single positional constructor fills all sixty-seven
 * fields at once, and each field then has its own getter and setter for reading or replacing it
 * later. Nothing is validated, trimmed, defaulted or derived: a null goes in and comes out
 * unchanged, and the goods/services list is kept as the very object passed in. Text tags are
 * Strings, while amounts, the fields named as dates, the row numbers and the progressive are
 * BigDecimal.
 */
package it.smi.adex.utils.reverseinvoicesintegration;

import java.math.BigDecimal;
import java.util.List;

/**
 * The tags of one reverse-charge integration document, collected while it is extracted: sender,
 * supplier (cedente) with REA and fixed establishment, fiscal representative, customer
 * (cessionario), document data, linked invoice, account, the FTPSET55F card codes and rows, and
 * the goods/services lines. Progressivo is the progressive of the transmission.
 */
public class ReverseInvoicesIntegrationXmlTags {

	/**
	 * The six transmitter values are all kept as text, including the sending progressive, so a
	 * numeric-looking value such as 00001 keeps its leading zeros. The recipient code and the PEC
	 * recipient are two separate fields, and nothing here requires one or the other to be filled.
	 */
	private String trasmittenteIdPaese;
	private String trasmittenteIdCodice;
	private String trasmittenteProgressivoInvio;
	private String trasmittenteFormatoTrasmissione;
	private String trasmittenteCodiceDestinatario;
	private String trasmittentePECDestinatario;
	/**
	 * Supplier identity: country and code of the VAT id, a separate fiscal code, a company name
	 * field and separate first and last name fields. The class can hold all of them at once and
	 * does not enforce any choice between the company name and the personal names.
	 */
	private String cedenteIdPaese;
	private String cedenteIdCodice;
	/**
	 * The fiscal code is independent of cedenteIdCodice above, so a caller reading one never gets
	 * the other as a fallback.
	 */
	private String cedenteCodiceFiscale;
	private String cedenteDenominazione;
	private String cedenteNome;
	private String cedenteCognome;
	/**
	 * A supplier fiscal regime held as free text. It sits apart from regimeFiscaleCodice and
	 * regimeFiscaleCodiceDefault further down, and no code in this class links or compares the
	 * three.
	 */
	private String cedenteRegimeFiscale;
	/**
	 * Supplier seat address split into street, street number, postal code, municipality, province
	 * and country. The postal code is a String, so a value such as 00100 keeps its leading zeros,
	 * which a numeric type would drop.
	 */
	private String cedenteSedeIndirizzo;
	private String cedenteSedeNumeroCivico;
	private String cedenteSedeCAP;
	private String cedenteSedeComune;
	private String cedenteSedeProvincia;
	private String cedenteSedeNazione;
	/**
	 * A second address block with the same six parts as the seat. It is independent of the seat
	 * fields, so leaving all six null does not affect them, and setting them does not copy
	 * anything into the seat.
	 */
	private String cedenteStabileOrganizzazioneIndirizzo;
	private String cedenteStabileOrganizzazioneNumeroCivico;
	private String cedenteStabileOrganizzazioneCAP;
	private String cedenteStabileOrganizzazioneComune;
	private String cedenteStabileOrganizzazioneProvincia;
	private String cedenteStabileOrganizzazioneNazione;
	/**
	 * REA office, number, sole-shareholder and liquidation values are Strings, while the share
	 * capital just below is the only BigDecimal in this group.
	 */
	private String cedenteREAUfficio;
	/**
	 * Share capital kept as BigDecimal, so an amount such as 10000.00 keeps its scale of two.
	 * BigDecimal.equals treats 10000.00 and 10000 as different values, while compareTo treats them
	 * as equal, which matters to any caller comparing two instances of this class.
	 */
	private BigDecimal cedenteREACapitaleSociale;
	private String cedenteREANumeroREA;
	private String cedenteREASocioUnico;
	private String cedenteREAStatoLiquidazione;
	/**
	 * Contact numbers are plain Strings, so characters such as + or spaces are stored as received.
	 */
	private String cedenteTelefono;
	private String cedenteFax;
	/**
	 * Fiscal representative: VAT id country and code, plus a company name and separate first and
	 * last names. All five may stay null; nothing here marks the group as present or absent.
	 */
	private String rappresentanteFiscaleIdPaese;
	private String rappresentanteFiscaleIdCodice;
	private String rappresentanteFiscaleDenominazione;
	private String rappresentanteFiscaleNome;
	private String rappresentanteFiscaleCognome;
	/**
	 * Customer identity, laid out like the supplier's: VAT id country and code, fiscal code,
	 * company name, first name and last name.
	 */
	private String cessionarioIdPaese;
	private String cessionarioIdCodice;
	/**
	 * Like the supplier's, this fiscal code is kept beside the VAT code rather than in place of
	 * it.
	 */
	private String cessionarioCodiceFiscale;
	private String cessionarioDenominazione;
	private String cessionarioNome;
	private String cessionarioCognome;
	/**
	 * Customer seat address. Unlike the supplier seat it has no separate street-number field, so
	 * only five parts are held.
	 */
	private String cessionarioSedeIndirizzo;
	private String cessionarioSedeCAP;
	private String cessionarioSedeComune;
	private String cessionarioSedeProvincia;
	private String cessionarioSedeNazione;
	/**
	 * Document type and currency are Strings. The number two lines down is also a String, so
	 * alphanumeric document numbers fit without conversion.
	 */
	private String datiDocumentoTipoDocumento;
	private String datiDocumentoDivisa;
	/**
	 * A field named as a date but typed BigDecimal. Whatever numeric layout it holds is passed
	 * through unchanged; this class neither parses nor checks it.
	 */
	private BigDecimal datiDocumentoData;
	private String datiDocumentoNumero;
	/**
	 * Total document amount as BigDecimal. No rule ties it to the lines in listaDatiBeniServizi,
	 * so a total that does not match the lines is stored as given.
	 */
	private BigDecimal datiDocumentoImportoTotaleDocumento;
	/**
	 * Linked invoice: its id as text and its date as BigDecimal, the same representation as
	 * datiDocumentoData.
	 */
	private String datiFattureCollegateIdDocumento;
	private BigDecimal datiFattureCollegateData;
	/**
	 * Goods/services lines. The constructor and the setter store the list object itself and the
	 * getter returns it, so adding to or clearing the returned list changes this object's contents
	 * too. A null list is stored as null, not turned into an empty list.
	 */
	private List<ReverseInvoicesIntegrationGoodsServicesData> listaDatiBeniServizi;
	private String conto;
	/**
	 * reaCodice is a String, unlike the BigDecimal reaRiga fields below. Its accessors are named
	 * getREACodice and setREACodice, with REA in capitals, not getReaCodice.
	 */
	private String reaCodice;
	/**
	 * BigDecimal, so two progressives compared with equals must also share their scale: 1 and 1.0
	 * are not equal that way, although compareTo reports them equal.
	 */
	private BigDecimal progressivo;
	private String regimeFiscaleCodice;
	/**
	 * Five reaRiga values, all BigDecimal, parallel in name to the cedenteREA fields above but
	 * kept separately; setting one group never changes the other.
	 */
	private BigDecimal reaRigaUfficio;
	private BigDecimal reaRigaNumero;
	private BigDecimal reaRigaCapitaleSociale;
	private BigDecimal reaRigaSocioUnico;
	private BigDecimal reaRigaStatoLiquidazione;
	/**
	 * The default fiscal regime code sits beside regimeFiscaleCodice without replacing it. No
	 * getter here falls back from one to the other, so a caller wanting a fallback must choose
	 * between them itself.
	 */
	private String regimeFiscaleCodiceDefault;
	/**
	 * The last constructor parameter. Like the reaRiga fields it is a BigDecimal.
	 */
	private BigDecimal regimeFiscaleRiga;

	/**
	 * Takes all sixty-seven values in field order and copies each reference into its field. Many
	 * neighbouring parameters share the type String, so two swapped arguments compile without
	 * complaint and land in the wrong tags. Declaring this constructor removes the implicit
	 * no-argument one, so tools that build objects by reflection with no arguments cannot create
	 * this class.
	 */
	public ReverseInvoicesIntegrationXmlTags(String trasmittenteIdPaese, String trasmittenteIdCodice, String trasmittenteProgressivoInvio, String trasmittenteFormatoTrasmissione, String trasmittenteCodiceDestinatario, String trasmittentePECDestinatario, String cedenteIdPaese, String cedenteIdCodice, String cedenteCodiceFiscale, String cedenteDenominazione, String cedenteNome, String cedenteCognome, String cedenteRegimeFiscale, String cedenteSedeIndirizzo, String cedenteSedeNumeroCivico, String cedenteSedeCAP, String cedenteSedeComune, String cedenteSedeProvincia, String cedenteSedeNazione, String cedenteStabileOrganizzazioneIndirizzo, String cedenteStabileOrganizzazioneNumeroCivico, String cedenteStabileOrganizzazioneCAP, String cedenteStabileOrganizzazioneComune, String cedenteStabileOrganizzazioneProvincia, String cedenteStabileOrganizzazioneNazione, String cedenteREAUfficio, BigDecimal cedenteREACapitaleSociale, String cedenteREANumeroREA, String cedenteREASocioUnico, String cedenteREAStatoLiquidazione, String cedenteTelefono, String cedenteFax, String rappresentanteFiscaleIdPaese, String rappresentanteFiscaleIdCodice, String rappresentanteFiscaleDenominazione, String rappresentanteFiscaleNome, String rappresentanteFiscaleCognome, String cessionarioIdPaese, String cessionarioIdCodice, String cessionarioCodiceFiscale, String cessionarioDenominazione, String cessionarioNome, String cessionarioCognome, String cessionarioSedeIndirizzo, String cessionarioSedeCAP, String cessionarioSedeComune, String cessionarioSedeProvincia, String cessionarioSedeNazione, String datiDocumentoTipoDocumento, String datiDocumentoDivisa, BigDecimal datiDocumentoData, String datiDocumentoNumero, BigDecimal datiDocumentoImportoTotaleDocumento, String datiFattureCollegateIdDocumento, BigDecimal datiFattureCollegateData, List<ReverseInvoicesIntegrationGoodsServicesData> listaDatiBeniServizi, String conto, String reaCodice, BigDecimal progressivo, String regimeFiscaleCodice, BigDecimal reaRigaUfficio, BigDecimal reaRigaNumero, BigDecimal reaRigaCapitaleSociale, BigDecimal reaRigaSocioUnico, BigDecimal reaRigaStatoLiquidazione, String regimeFiscaleCodiceDefault, BigDecimal regimeFiscaleRiga) {
		this.trasmittenteIdPaese = trasmittenteIdPaese;
		this.trasmittenteIdCodice = trasmittenteIdCodice;
		this.trasmittenteProgressivoInvio = trasmittenteProgressivoInvio;
		this.trasmittenteFormatoTrasmissione = trasmittenteFormatoTrasmissione;
		this.trasmittenteCodiceDestinatario = trasmittenteCodiceDestinatario;
		this.trasmittentePECDestinatario = trasmittentePECDestinatario;
		this.cedenteIdPaese = cedenteIdPaese;
		this.cedenteIdCodice = cedenteIdCodice;
		this.cedenteCodiceFiscale = cedenteCodiceFiscale;
		this.cedenteDenominazione = cedenteDenominazione;
		this.cedenteNome = cedenteNome;
		this.cedenteCognome = cedenteCognome;
		this.cedenteRegimeFiscale = cedenteRegimeFiscale;
		this.cedenteSedeIndirizzo = cedenteSedeIndirizzo;
		this.cedenteSedeNumeroCivico = cedenteSedeNumeroCivico;
		this.cedenteSedeCAP = cedenteSedeCAP;
		this.cedenteSedeComune = cedenteSedeComune;
		this.cedenteSedeProvincia = cedenteSedeProvincia;
		this.cedenteSedeNazione = cedenteSedeNazione;
		this.cedenteStabileOrganizzazioneIndirizzo = cedenteStabileOrganizzazioneIndirizzo;
		this.cedenteStabileOrganizzazioneNumeroCivico = cedenteStabileOrganizzazioneNumeroCivico;
		this.cedenteStabileOrganizzazioneCAP = cedenteStabileOrganizzazioneCAP;
		this.cedenteStabileOrganizzazioneComune = cedenteStabileOrganizzazioneComune;
		this.cedenteStabileOrganizzazioneProvincia = cedenteStabileOrganizzazioneProvincia;
		this.cedenteStabileOrganizzazioneNazione = cedenteStabileOrganizzazioneNazione;
		this.cedenteREAUfficio = cedenteREAUfficio;
		this.cedenteREACapitaleSociale = cedenteREACapitaleSociale;
		this.cedenteREANumeroREA = cedenteREANumeroREA;
		this.cedenteREASocioUnico = cedenteREASocioUnico;
		this.cedenteREAStatoLiquidazione = cedenteREAStatoLiquidazione;
		this.cedenteTelefono = cedenteTelefono;
		this.cedenteFax = cedenteFax;
		this.rappresentanteFiscaleIdPaese = rappresentanteFiscaleIdPaese;
		this.rappresentanteFiscaleIdCodice = rappresentanteFiscaleIdCodice;
		this.rappresentanteFiscaleDenominazione = rappresentanteFiscaleDenominazione;
		this.rappresentanteFiscaleNome = rappresentanteFiscaleNome;
		this.rappresentanteFiscaleCognome = rappresentanteFiscaleCognome;
		this.cessionarioIdPaese = cessionarioIdPaese;
		this.cessionarioIdCodice = cessionarioIdCodice;
		this.cessionarioCodiceFiscale = cessionarioCodiceFiscale;
		this.cessionarioDenominazione = cessionarioDenominazione;
		this.cessionarioNome = cessionarioNome;
		this.cessionarioCognome = cessionarioCognome;
		this.cessionarioSedeIndirizzo = cessionarioSedeIndirizzo;
		this.cessionarioSedeCAP = cessionarioSedeCAP;
		this.cessionarioSedeComune = cessionarioSedeComune;
		this.cessionarioSedeProvincia = cessionarioSedeProvincia;
		this.cessionarioSedeNazione = cessionarioSedeNazione;
		this.datiDocumentoTipoDocumento = datiDocumentoTipoDocumento;
		this.datiDocumentoDivisa = datiDocumentoDivisa;
		this.datiDocumentoData = datiDocumentoData;
		this.datiDocumentoNumero = datiDocumentoNumero;
		this.datiDocumentoImportoTotaleDocumento = datiDocumentoImportoTotaleDocumento;
		this.datiFattureCollegateIdDocumento = datiFattureCollegateIdDocumento;
		this.datiFattureCollegateData = datiFattureCollegateData;
		this.listaDatiBeniServizi = listaDatiBeniServizi;
		this.conto = conto;
		this.reaCodice = reaCodice;
		this.progressivo = progressivo;
		this.regimeFiscaleCodice = regimeFiscaleCodice;
		this.reaRigaUfficio = reaRigaUfficio;
		this.reaRigaNumero = reaRigaNumero;
		this.reaRigaCapitaleSociale = reaRigaCapitaleSociale;
		this.reaRigaSocioUnico = reaRigaSocioUnico;
		this.reaRigaStatoLiquidazione = reaRigaStatoLiquidazione;
		this.regimeFiscaleCodiceDefault = regimeFiscaleCodiceDefault;
		this.regimeFiscaleRiga = regimeFiscaleRiga;
	}

	/**
	 * Every accessor below only reads or replaces one field; none copies, trims or validates, and
	 * each setter accepts null.
	 */
	public String getTrasmittenteIdPaese() {
		return trasmittenteIdPaese;
	}

	public void setTrasmittenteIdPaese(String trasmittenteIdPaese) {
		this.trasmittenteIdPaese = trasmittenteIdPaese;
	}

	public String getTrasmittenteIdCodice() {
		return trasmittenteIdCodice;
	}

	public void setTrasmittenteIdCodice(String trasmittenteIdCodice) {
		this.trasmittenteIdCodice = trasmittenteIdCodice;
	}

	public String getTrasmittenteProgressivoInvio() {
		return trasmittenteProgressivoInvio;
	}

	public void setTrasmittenteProgressivoInvio(String trasmittenteProgressivoInvio) {
		this.trasmittenteProgressivoInvio = trasmittenteProgressivoInvio;
	}

	public String getTrasmittenteFormatoTrasmissione() {
		return trasmittenteFormatoTrasmissione;
	}

	public void setTrasmittenteFormatoTrasmissione(String trasmittenteFormatoTrasmissione) {
		this.trasmittenteFormatoTrasmissione = trasmittenteFormatoTrasmissione;
	}

	public String getTrasmittenteCodiceDestinatario() {
		return trasmittenteCodiceDestinatario;
	}

	public void setTrasmittenteCodiceDestinatario(String trasmittenteCodiceDestinatario) {
		this.trasmittenteCodiceDestinatario = trasmittenteCodiceDestinatario;
	}

	public String getTrasmittentePECDestinatario() {
		return trasmittentePECDestinatario;
	}

	public void setTrasmittentePECDestinatario(String trasmittentePECDestinatario) {
		this.trasmittentePECDestinatario = trasmittentePECDestinatario;
	}

	public String getCedenteIdPaese() {
		return cedenteIdPaese;
	}

	public void setCedenteIdPaese(String cedenteIdPaese) {
		this.cedenteIdPaese = cedenteIdPaese;
	}

	public String getCedenteIdCodice() {
		return cedenteIdCodice;
	}

	public void setCedenteIdCodice(String cedenteIdCodice) {
		this.cedenteIdCodice = cedenteIdCodice;
	}

	public String getCedenteCodiceFiscale() {
		return cedenteCodiceFiscale;
	}

	public void setCedenteCodiceFiscale(String cedenteCodiceFiscale) {
		this.cedenteCodiceFiscale = cedenteCodiceFiscale;
	}

	public String getCedenteDenominazione() {
		return cedenteDenominazione;
	}

	public void setCedenteDenominazione(String cedenteDenominazione) {
		this.cedenteDenominazione = cedenteDenominazione;
	}

	public String getCedenteNome() {
		return cedenteNome;
	}

	public void setCedenteNome(String cedenteNome) {
		this.cedenteNome = cedenteNome;
	}

	public String getCedenteCognome() {
		return cedenteCognome;
	}

	public void setCedenteCognome(String cedenteCognome) {
		this.cedenteCognome = cedenteCognome;
	}

	public String getCedenteRegimeFiscale() {
		return cedenteRegimeFiscale;
	}

	public void setCedenteRegimeFiscale(String cedenteRegimeFiscale) {
		this.cedenteRegimeFiscale = cedenteRegimeFiscale;
	}

	public String getCedenteSedeIndirizzo() {
		return cedenteSedeIndirizzo;
	}

	public void setCedenteSedeIndirizzo(String cedenteSedeIndirizzo) {
		this.cedenteSedeIndirizzo = cedenteSedeIndirizzo;
	}

	public String getCedenteSedeNumeroCivico() {
		return cedenteSedeNumeroCivico;
	}

	public void setCedenteSedeNumeroCivico(String cedenteSedeNumeroCivico) {
		this.cedenteSedeNumeroCivico = cedenteSedeNumeroCivico;
	}

	public String getCedenteSedeCAP() {
		return cedenteSedeCAP;
	}

	public void setCedenteSedeCAP(String cedenteSedeCAP) {
		this.cedenteSedeCAP = cedenteSedeCAP;
	}

	public String getCedenteSedeComune() {
		return cedenteSedeComune;
	}

	public void setCedenteSedeComune(String cedenteSedeComune) {
		this.cedenteSedeComune = cedenteSedeComune;
	}

	public String getCedenteSedeProvincia() {
		return cedenteSedeProvincia;
	}

	public void setCedenteSedeProvincia(String cedenteSedeProvincia) {
		this.cedenteSedeProvincia = cedenteSedeProvincia;
	}

	public String getCedenteSedeNazione() {
		return cedenteSedeNazione;
	}

	public void setCedenteSedeNazione(String cedenteSedeNazione) {
		this.cedenteSedeNazione = cedenteSedeNazione;
	}

	public String getCedenteStabileOrganizzazioneIndirizzo() {
		return cedenteStabileOrganizzazioneIndirizzo;
	}

	public void setCedenteStabileOrganizzazioneIndirizzo(String cedenteStabileOrganizzazioneIndirizzo) {
		this.cedenteStabileOrganizzazioneIndirizzo = cedenteStabileOrganizzazioneIndirizzo;
	}

	public String getCedenteStabileOrganizzazioneNumeroCivico() {
		return cedenteStabileOrganizzazioneNumeroCivico;
	}

	public void setCedenteStabileOrganizzazioneNumeroCivico(String cedenteStabileOrganizzazioneNumeroCivico) {
		this.cedenteStabileOrganizzazioneNumeroCivico = cedenteStabileOrganizzazioneNumeroCivico;
	}

	public String getCedenteStabileOrganizzazioneCAP() {
		return cedenteStabileOrganizzazioneCAP;
	}

	public void setCedenteStabileOrganizzazioneCAP(String cedenteStabileOrganizzazioneCAP) {
		this.cedenteStabileOrganizzazioneCAP = cedenteStabileOrganizzazioneCAP;
	}

	public String getCedenteStabileOrganizzazioneComune() {
		return cedenteStabileOrganizzazioneComune;
	}

	public void setCedenteStabileOrganizzazioneComune(String cedenteStabileOrganizzazioneComune) {
		this.cedenteStabileOrganizzazioneComune = cedenteStabileOrganizzazioneComune;
	}

	public String getCedenteStabileOrganizzazioneProvincia() {
		return cedenteStabileOrganizzazioneProvincia;
	}

	public void setCedenteStabileOrganizzazioneProvincia(String cedenteStabileOrganizzazioneProvincia) {
		this.cedenteStabileOrganizzazioneProvincia = cedenteStabileOrganizzazioneProvincia;
	}

	public String getCedenteStabileOrganizzazioneNazione() {
		return cedenteStabileOrganizzazioneNazione;
	}

	public void setCedenteStabileOrganizzazioneNazione(String cedenteStabileOrganizzazioneNazione) {
		this.cedenteStabileOrganizzazioneNazione = cedenteStabileOrganizzazioneNazione;
	}

	public String getCedenteREAUfficio() {
		return cedenteREAUfficio;
	}

	public void setCedenteREAUfficio(String cedenteREAUfficio) {
		this.cedenteREAUfficio = cedenteREAUfficio;
	}

	/**
	 * Returns the same BigDecimal instance the field holds. BigDecimal is immutable, so callers
	 * cannot alter the stored amount through this reference.
	 */
	public BigDecimal getCedenteREACapitaleSociale() {
		return cedenteREACapitaleSociale;
	}

	public void setCedenteREACapitaleSociale(BigDecimal cedenteREACapitaleSociale) {
		this.cedenteREACapitaleSociale = cedenteREACapitaleSociale;
	}

	public String getCedenteREANumeroREA() {
		return cedenteREANumeroREA;
	}

	public void setCedenteREANumeroREA(String cedenteREANumeroREA) {
		this.cedenteREANumeroREA = cedenteREANumeroREA;
	}

	public String getCedenteREASocioUnico() {
		return cedenteREASocioUnico;
	}

	public void setCedenteREASocioUnico(String cedenteREASocioUnico) {
		this.cedenteREASocioUnico = cedenteREASocioUnico;
	}

	public String getCedenteREAStatoLiquidazione() {
		return cedenteREAStatoLiquidazione;
	}

	public void setCedenteREAStatoLiquidazione(String cedenteREAStatoLiquidazione) {
		this.cedenteREAStatoLiquidazione = cedenteREAStatoLiquidazione;
	}

	public String getCedenteTelefono() {
		return cedenteTelefono;
	}

	public void setCedenteTelefono(String cedenteTelefono) {
		this.cedenteTelefono = cedenteTelefono;
	}

	public String getCedenteFax() {
		return cedenteFax;
	}

	public void setCedenteFax(String cedenteFax) {
		this.cedenteFax = cedenteFax;
	}

	public String getRappresentanteFiscaleIdPaese() {
		return rappresentanteFiscaleIdPaese;
	}

	public void setRappresentanteFiscaleIdPaese(String rappresentanteFiscaleIdPaese) {
		this.rappresentanteFiscaleIdPaese = rappresentanteFiscaleIdPaese;
	}

	public String getRappresentanteFiscaleIdCodice() {
		return rappresentanteFiscaleIdCodice;
	}

	public void setRappresentanteFiscaleIdCodice(String rappresentanteFiscaleIdCodice) {
		this.rappresentanteFiscaleIdCodice = rappresentanteFiscaleIdCodice;
	}

	public String getRappresentanteFiscaleDenominazione() {
		return rappresentanteFiscaleDenominazione;
	}

	public void setRappresentanteFiscaleDenominazione(String rappresentanteFiscaleDenominazione) {
		this.rappresentanteFiscaleDenominazione = rappresentanteFiscaleDenominazione;
	}

	public String getRappresentanteFiscaleNome() {
		return rappresentanteFiscaleNome;
	}

	public void setRappresentanteFiscaleNome(String rappresentanteFiscaleNome) {
		this.rappresentanteFiscaleNome = rappresentanteFiscaleNome;
	}

	public String getRappresentanteFiscaleCognome() {
		return rappresentanteFiscaleCognome;
	}

	public void setRappresentanteFiscaleCognome(String rappresentanteFiscaleCognome) {
		this.rappresentanteFiscaleCognome = rappresentanteFiscaleCognome;
	}

	public String getCessionarioIdPaese() {
		return cessionarioIdPaese;
	}

	public void setCessionarioIdPaese(String cessionarioIdPaese) {
		this.cessionarioIdPaese = cessionarioIdPaese;
	}

	public String getCessionarioIdCodice() {
		return cessionarioIdCodice;
	}

	public void setCessionarioIdCodice(String cessionarioIdCodice) {
		this.cessionarioIdCodice = cessionarioIdCodice;
	}

	public String getCessionarioCodiceFiscale() {
		return cessionarioCodiceFiscale;
	}

	public void setCessionarioCodiceFiscale(String cessionarioCodiceFiscale) {
		this.cessionarioCodiceFiscale = cessionarioCodiceFiscale;
	}

	public String getCessionarioDenominazione() {
		return cessionarioDenominazione;
	}

	public void setCessionarioDenominazione(String cessionarioDenominazione) {
		this.cessionarioDenominazione = cessionarioDenominazione;
	}

	public String getCessionarioNome() {
		return cessionarioNome;
	}

	public void setCessionarioNome(String cessionarioNome) {
		this.cessionarioNome = cessionarioNome;
	}

	public String getCessionarioCognome() {
		return cessionarioCognome;
	}

	public void setCessionarioCognome(String cessionarioCognome) {
		this.cessionarioCognome = cessionarioCognome;
	}

	public String getCessionarioSedeIndirizzo() {
		return cessionarioSedeIndirizzo;
	}

	public void setCessionarioSedeIndirizzo(String cessionarioSedeIndirizzo) {
		this.cessionarioSedeIndirizzo = cessionarioSedeIndirizzo;
	}

	public String getCessionarioSedeCAP() {
		return cessionarioSedeCAP;
	}

	public void setCessionarioSedeCAP(String cessionarioSedeCAP) {
		this.cessionarioSedeCAP = cessionarioSedeCAP;
	}

	public String getCessionarioSedeComune() {
		return cessionarioSedeComune;
	}

	public void setCessionarioSedeComune(String cessionarioSedeComune) {
		this.cessionarioSedeComune = cessionarioSedeComune;
	}

	public String getCessionarioSedeProvincia() {
		return cessionarioSedeProvincia;
	}

	public void setCessionarioSedeProvincia(String cessionarioSedeProvincia) {
		this.cessionarioSedeProvincia = cessionarioSedeProvincia;
	}

	public String getCessionarioSedeNazione() {
		return cessionarioSedeNazione;
	}

	public void setCessionarioSedeNazione(String cessionarioSedeNazione) {
		this.cessionarioSedeNazione = cessionarioSedeNazione;
	}

	public String getDatiDocumentoTipoDocumento() {
		return datiDocumentoTipoDocumento;
	}

	public void setDatiDocumentoTipoDocumento(String datiDocumentoTipoDocumento) {
		this.datiDocumentoTipoDocumento = datiDocumentoTipoDocumento;
	}

	public String getDatiDocumentoDivisa() {
		return datiDocumentoDivisa;
	}

	public void setDatiDocumentoDivisa(String datiDocumentoDivisa) {
		this.datiDocumentoDivisa = datiDocumentoDivisa;
	}

	/**
	 * Returns the stored BigDecimal as is; turning it into a calendar date is up to the caller.
	 */
	public BigDecimal getDatiDocumentoData() {
		return datiDocumentoData;
	}

	public void setDatiDocumentoData(BigDecimal datiDocumentoData) {
		this.datiDocumentoData = datiDocumentoData;
	}

	public String getDatiDocumentoNumero() {
		return datiDocumentoNumero;
	}

	public void setDatiDocumentoNumero(String datiDocumentoNumero) {
		this.datiDocumentoNumero = datiDocumentoNumero;
	}

	public BigDecimal getDatiDocumentoImportoTotaleDocumento() {
		return datiDocumentoImportoTotaleDocumento;
	}

	public void setDatiDocumentoImportoTotaleDocumento(BigDecimal datiDocumentoImportoTotaleDocumento) {
		this.datiDocumentoImportoTotaleDocumento = datiDocumentoImportoTotaleDocumento;
	}

	public String getDatiFattureCollegateIdDocumento() {
		return datiFattureCollegateIdDocumento;
	}

	public void setDatiFattureCollegateIdDocumento(String datiFattureCollegateIdDocumento) {
		this.datiFattureCollegateIdDocumento = datiFattureCollegateIdDocumento;
	}

	public BigDecimal getDatiFattureCollegateData() {
		return datiFattureCollegateData;
	}

	public void setDatiFattureCollegateData(BigDecimal datiFattureCollegateData) {
		this.datiFattureCollegateData = datiFattureCollegateData;
	}

	/**
	 * Returns the live list, or null if none was given, so a caller iterating it must handle null
	 * first.
	 */
	public List<ReverseInvoicesIntegrationGoodsServicesData> getListaDatiBeniServizi() {
		return listaDatiBeniServizi;
	}

	/**
	 * Replaces the list reference; the previous list object is neither cleared nor modified.
	 */
	public void setListaDatiBeniServizi(List<ReverseInvoicesIntegrationGoodsServicesData> listaDatiBeniServizi) {
		this.listaDatiBeniServizi = listaDatiBeniServizi;
	}

	public String getConto() {
		return conto;
	}

	public void setConto(String conto) {
		this.conto = conto;
	}

	/**
	 * Under the JavaBeans naming rule a name whose first two letters are capitals keeps its case,
	 * so reflection-based tools see this property as REACodice rather than reaCodice.
	 */
	public String getREACodice() {
		return reaCodice;
	}

	public void setREACodice(String reaCodice) {
		this.reaCodice = reaCodice;
	}

	public BigDecimal getProgressivo() {
		return progressivo;
	}

	public void setProgressivo(BigDecimal progressivo) {
		this.progressivo = progressivo;
	}

	public String getRegimeFiscaleCodice() {
		return regimeFiscaleCodice;
	}

	/**
	 * Changes only regimeFiscaleCodice; the default code and cedenteRegimeFiscale keep their
	 * values.
	 */
	public void setRegimeFiscaleCodice(String regimeFiscaleCodice) {
		this.regimeFiscaleCodice = regimeFiscaleCodice;
	}

	/**
	 * The reaRiga accessors follow the same capitalised REA naming, so their bean property names
	 * start with REARiga.
	 */
	public BigDecimal getREARigaUfficio() {
		return reaRigaUfficio;
	}

	public void setREARigaUfficio(BigDecimal reaRigaUfficio) {
		this.reaRigaUfficio = reaRigaUfficio;
	}

	public BigDecimal getREARigaNumero() {
		return reaRigaNumero;
	}

	public void setREARigaNumero(BigDecimal reaRigaNumero) {
		this.reaRigaNumero = reaRigaNumero;
	}

	public BigDecimal getREARigaCapitaleSociale() {
		return reaRigaCapitaleSociale;
	}

	public void setREARigaCapitaleSociale(BigDecimal reaRigaCapitaleSociale) {
		this.reaRigaCapitaleSociale = reaRigaCapitaleSociale;
	}

	public BigDecimal getREARigaSocioUnico() {
		return reaRigaSocioUnico;
	}

	public void setREARigaSocioUnico(BigDecimal reaRigaSocioUnico) {
		this.reaRigaSocioUnico = reaRigaSocioUnico;
	}

	public BigDecimal getREARigaStatoLiquidazione() {
		return reaRigaStatoLiquidazione;
	}

	public void setREARigaStatoLiquidazione(BigDecimal reaRigaStatoLiquidazione) {
		this.reaRigaStatoLiquidazione = reaRigaStatoLiquidazione;
	}

	public String getRegimeFiscaleCodiceDefault() {
		return regimeFiscaleCodiceDefault;
	}

	public void setRegimeFiscaleCodiceDefault(String regimeFiscaleCodiceDefault) {
		this.regimeFiscaleCodiceDefault = regimeFiscaleCodiceDefault;
	}

	public BigDecimal getRegimeFiscaleRiga() {
		return regimeFiscaleRiga;
	}

	public void setRegimeFiscaleRiga(BigDecimal regimeFiscaleRiga) {
		this.regimeFiscaleRiga = regimeFiscaleRiga;
	}
}
