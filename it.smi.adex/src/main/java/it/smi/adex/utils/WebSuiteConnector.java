/*
 * Contract for a client of an invoice web service: log in and out, upload a FatturaPAInt, query an
 * invoice's status, build a zip by id, test credentials and report its provider type. Status
 * queries return an InvoiceStatus rather than throwing, so failures travel inside the result.
 */
package it.smi.adex.utils;

import it.smi.adex.utils.adexutils.SettingsUtils;

import java.util.Map;

public interface WebSuiteConnector {
	boolean  login() throws Exception ;
	boolean  login(String username, String password) throws Exception ;
	void     logout() throws Exception ;
	void uploadFattura(FatturaPAInt fattura) throws Exception ;

	/**
	 * recheckDiscardStatus is passed through to the implementation, which decides how to recheck a
	 * discarded invoice.
	 */
	InvoiceStatus verificaStatoFattura(Integer progID, String nomeFile, String extID, String numeroFattura, boolean recheckDiscardStatus);
	InvoiceStatus checkStatusInvoiceToIntegration(Integer transactionID, String fileName, String extID, String numerator, boolean recheckDiscardStatus);

	/**
	 * Returns a map from String keys to the Exception raised for each.
	 */
	Map<String, Exception> createZip(Integer idZip); 
	Boolean testConnection();
	public Boolean testConnection(String username, String password);
	boolean isLoggedIn();
	SettingsUtils.FatturaServiceProviderType getProviderType();

	/**
	 * Holds a status query result: an optional id, status text and exception; fields not supplied
	 * to a factory stay null.
	 */
	static class InvoiceStatus {
		private Exception exception;
		private String status;
		private Integer id;

		public InvoiceStatus(Integer id, String status, Exception e) {
			this.exception = e;
			this.status = status;
			this.id = id;
		}

		public Integer getId() {
			return id;
		}

		public void setId(Integer id) {
			this.id = id;
		}

		/**
		 * Builds a result carrying only an exception, with id and status null.
		 */
		public static InvoiceStatus of(Exception e) {
			return new InvoiceStatus(null, null, e);
		}

		public static InvoiceStatus of(Integer id, String stato, Exception e) {
			return new InvoiceStatus(id, stato, e);
		}
		public static InvoiceStatus of(String stato, Exception e) {
			return new InvoiceStatus(null, stato, e);
		}

		public Exception getException() {
			return exception;
		}

		public String getStatus() {
			return status;
		}

		public void setStatus(String statoFattura) {
			this.status = statoFattura;
		}
	}



}
