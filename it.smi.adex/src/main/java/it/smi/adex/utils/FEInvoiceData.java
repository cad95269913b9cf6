/*
 * Holds one invoice's fields as a plain mutable bean. A reader fills it through the setters and
 * callers read it back through the getters, with no logic or validation in between. No constructor
 * sets anything, so unset String fields are null, int fields are 0 and pa is false.
 */
package it.smi.adex.utils;

/**
 * Dati di una fattura attiva letti da FTPAF55F/FTPAI55F (vedi DB.getInvoiceData).
 */
public class FEInvoiceData {

	/**
	 * This is a boxed Integer, so getId returns null until setID is called. setID takes an int and
	 * boxes it.
	 */
	private Integer id;
	private String ditta;
	private String area;
	private String sezionaleIVA;
	private String partitaIVAFornitore;
	private String codiceFiscalFornitore;
	private String contoFornitore;
	private int numero;
	private String numeroDocumento;
	private String numeratore;
	/**
	 * data and dataConsegna are plain ints, so a missing value reads as 0, not null.
	 */
	private int data;
	private String statoFattura;
	private String externalID;
	private String nomeXML;
	private int dataConsegna;
	/**
	 * This is a primitive boolean, so a record that was never marked reads as false.
	 */
	private boolean pa;
	private String provider;
	private String tipoDocumento;

	public Integer getId() {
		return id;
	}

	public void setID(int id) {
		this.id = id;
	}

	public String getDitta() {
		return ditta;
	}

	public void setDitta(String ditta) {
		this.ditta = ditta;
	}

	public String getArea() {
		return area;
	}

	public void setArea(String area) {
		this.area = area;
	}

	public String getSezionaleIVA() {
		return sezionaleIVA;
	}

	public void setSezionaleIVA(String sezionaleIVA) {
		this.sezionaleIVA = sezionaleIVA;
	}

	public String getPartitaIVAFornitore() {
		return partitaIVAFornitore;
	}

	public void setPartitaIVAFornitore(String partitaIVAFornitore) {
		this.partitaIVAFornitore = partitaIVAFornitore;
	}

	public String getCodiceFiscalFornitore() {
		return codiceFiscalFornitore;
	}

	public void setCodiceFiscalFornitore(String codiceFiscalFornitore) {
		this.codiceFiscalFornitore = codiceFiscalFornitore;
	}

	public String getContoFornitore() {
		return contoFornitore;
	}

	public void setContoFornitore(String contoFornitore) {
		this.contoFornitore = contoFornitore;
	}

	public int getNumero() {
		return numero;
	}

	public void setNumero(int numero) {
		this.numero = numero;
	}

	public String getNumeroDocumento() {
		return numeroDocumento;
	}

	public void setNumeroDocumento(String numeroDocumento) {
		this.numeroDocumento = numeroDocumento;
	}

	public String getNumeratore() {
		return numeratore;
	}

	public void setNumeratore(String numeratore) {
		this.numeratore = numeratore;
	}

	public int getData() {
		return data;
	}

	public void setData(int data) {
		this.data = data;
	}

	public String getStatoFattura() {
		return statoFattura;
	}

	public void setStatoFattura(String statoFattura) {
		this.statoFattura = statoFattura;
	}

	public String getExternalID() {
		return externalID;
	}

	public void setExternalID(String externalID) {
		this.externalID = externalID;
	}

	public String getNomeXML() {
		return nomeXML;
	}

	public void setNomeXML(String nomeXML) {
		this.nomeXML = nomeXML;
	}

	public int getDataConsegna() {
		return dataConsegna;
	}

	public void setDataConsegna(int dataConsegna) {
		this.dataConsegna = dataConsegna;
	}

	public boolean isPA() {
		return pa;
	}

	/**
	 * This is the setter for pa. It is an overload of isPA that takes a boolean; there is no
	 * setPA.
	 */
	public void isPA(boolean pa) {
		this.pa = pa;
	}

	public String getProvider() {
		return provider;
	}

	public void setProvider(String provider) {
		this.provider = provider;
	}

	/**
	 * This is the getter for tipoDocumento. Its name has a lowercase d, unlike setTipoDocumento.
	 */
	public String getTipodocumento() {
		return tipoDocumento;
	}

	public void setTipoDocumento(String tipoDocumento) {
		this.tipoDocumento = tipoDocumento;
	}
}
