/*
 * Base for connectors that send invoices to a remote service and mirror their progress in the
 * database through DB. Subclasses supply sendFattura, the two status lookups and passive-invoice
 * retrieval, and the base wraps them. uploadFattura records status "A" or writes errors, while
 * verificaStatoFattura and checkStatusInvoiceToIntegration copy a returned StatoFattura into
 * status, message, delivery-date and SDI records keyed by the given ID. The inner consumer classes
 * let DB's recheck of discarded invoices call those status checks back with rechecking off,
 * logging in first when needed. The credential, connection and user fields are not assigned in
 * this class, only read by the methods below.
 */
package it.smi.adex.utils;

import it.smi.adex.exception.AggiornaDBException;
import it.smi.adex.exception.CaricaDatiException;
import it.smi.adex.exception.NotificheException;
import it.smi.adex.exception.TrasmissioneException;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.adex.utils.ixutils.DB;
import it.smi.palmax.connection.ConnectionFactory;

import java.math.BigDecimal;
import java.sql.Connection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;

public abstract class AbstractSuiteConnector implements WebSuiteConnector {

	/**
	 * Passed as a pair to testConnection(String, String) when a fattura service setting is on.
	 */
	protected String username;
	protected String password;
	/**
	 * Handed to the DB overloads that take a connection, in createZip and in both status checks.
	 */
	protected Connection jdbcConn;
	/**
	 * Written into the manual-send message that createZip logs.
	 */
	protected String userAs400;
	protected String idFiscale;

	private static final Logger log = Logger.getLogger(AbstractSuiteConnector.class);

	public AbstractSuiteConnector() {
		super();
	}

	/**
	 * Result of a subclass status lookup. The status checks write stato as the new DB status,
	 * messaggi to the error log only when non-empty, dataConsegna only when non-null, and idSDI
	 * with dateSDI only when idSDI is non-empty. They pass stato and exception on in the returned
	 * InvoiceStatus.
	 */
	protected class StatoFattura {
		
		private String stato = null;
		private Exception exception = null;
		private List<String> messaggi = null;
		private Date dataConsegna = null;
		private String externalId = null;
		private String idSDI;
		private Date dateSDI;

		public StatoFattura() {
			super();
		}

		public String getStato() {
			return stato;
		}

		public void setStato(String stato) {
			this.stato = stato;
		}

		public Exception getException() {
			return exception;
		}

		public void setException(Exception exception) {
			this.exception = exception;
		}

		public List<String> getMessaggi() {
			return messaggi;
		}

		public void setMessaggi(List<String> messaggi) {
			this.messaggi = messaggi;
		}

		public Date getDataConsegna() {
			return dataConsegna;
		}

		public void setDataConsegna(Date dataCons) {
			this.dataConsegna = dataCons;
		}

		public String getExternalId() {
			return externalId;
		}

		public void setExternalId(String externalId) {
			this.externalId = externalId;
		}

		public void setIdSDI(String id) {
			this.idSDI = id;
			
		}

		public void setDateSDI(Date date) {
			this.dateSDI = date;
		}
		public String getIdSDI() {
			return idSDI;
		}

		public Date getDateSDI() {
			return dateSDI;
		}
		
	}

	/**
	 * Records a manual send and transmits nothing: it sets status "G" through jdbcConn, then
	 * appends a message naming userAs400 and the current time. The map reports the outcome: "G" to
	 * null on success, null to the exception on failure. If the status update succeeds but writing
	 * the message throws, both entries are present.
	 */
	@Override
	public Map<String, Exception> createZip(Integer progID) {
		Map<String, Exception> ritorno = new HashMap<String, Exception>();

		try {
			DB.updateStatus(jdbcConn, "G", progID);
			ritorno.put("G", null);

			//AGGIUNTA DATA GIORNO INVIO FITTIZIO		-----------------		
			DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			Date date = new Date();
			List<String> errori = new ArrayList<String>();
			errori.add("Fattura inviata manualmente (in attesa di conferma manuale) -> Utente " + userAs400 + " - Giorno e ora " + dateFormat.format(date));
			DB.writeError(progID, errori);
			//AGGIUNTA DATA GIORNO INVIO FITTIZIO		-----------------

		} catch (Exception e) {
			ritorno.put(null, e);
		}
		return ritorno;
	}

	@Override
	public void uploadFattura(FatturaPAInt fattura) throws Exception {

		try {
			log.debug("Richiesta trasmissione fattura con provider " + this.getProviderType().name());
			if (fattura == null) {
				log.error("Oggetto FatturaPA fattura è null");
			}

			// The subclass returns the external ID, which is stored with the status below.
			String extId = sendFattura(fattura);

			// A failure in this bookkeeping update is only logged, so an invoice already sent is
			// not reported as a transmission failure.
			try {
				String provider = this.getProviderType().getValue();
				// Only the file name of the XML path is stored, together with the provider's value
				// and the external ID.
				DB.updateStatus("A", fattura.getProgID(), fattura.getFatturaPAXML().toAbsolutePath().getFileName().toString(), fattura.getProgInvio(), extId, provider, "A");

			} catch (Exception e2) {
				log.error(e2);
				e2.printStackTrace();
			}

		} catch (Throwable ex) {
			// Throwable is caught, so Errors land here too. TrasmissioneException and
			// AggiornaDBException set status "T" with blank fields, log the message and are
			// rethrown unchanged. Anything else only writes two error lines, leaves the status
			// untouched here, and is rethrown wrapped in a TrasmissioneException.
			if (ex instanceof TrasmissioneException || ex instanceof AggiornaDBException) {
				DB.updateStatus("T", fattura.getProgID(), "", "", "", "", "A");

				log.error("Dentro al catch(): " + ex.getMessage());
				List<String> errori = new ArrayList<String>();
				errori.add(ex.getMessage());
				DB.writeError(fattura.getProgID(), errori);
				throw ex;
			} else {
				log.error("Dentro al catch - else(): " + ex.getMessage());
				List<String> errori = new ArrayList<String>();
				errori.add("Errore durante la trasmissione della fattura");
				errori.add("Errore: " + ex.getMessage());
				DB.writeError(fattura.getProgID(), errori);

				throw new TrasmissioneException("Errore durante la trasmissione della fattura ", "trasmettiFattura() - Errore: " + ex.getMessage(), ex.getMessage());
			}

		}
	}

	/**
	 * Performs the transmission; the returned string is recorded as the external ID, and any
	 * exception goes through uploadFattura's error handling.
	 */
	public abstract String sendFattura(FatturaPAInt fattura) throws Exception;

	// metodo che testa la connessione
	@Override
	public Boolean testConnection() {
		// se sta usando la versione con la fattura service
		if (SettingsUtils.getInstance().useFatturaService(false) || (SettingsUtils.getInstance().useFatturaServicePrivati())) {
			// The credential check is delegated to the two-argument overload only when either
			// fattura service setting is on; otherwise the result is false without contacting the
			// service.
			return testConnection(username, password);
		} else {
			return false;
		}
	}
	
	/**
	 * Two modes. With recheckDiscardStatus, it loads the invoice data for transactionID and lets
	 * DB recheck a discarded invoice through an InvoiceStatusCheckToIntegration, which calls back
	 * here with the flag false; an Integer result is wrapped as the status, otherwise null.
	 * Without the flag, it asks riceviInformazioniFatturaIntegration and writes the result to the
	 * DB. Exceptions never escape: NotificheException and CaricaDatiException are wrapped as they
	 * are, and others become a NotificheException carrying their message.
	 */
	@Override
	public InvoiceStatus checkStatusInvoiceToIntegration(Integer transactionID, String fileName, String extID, String numerator, boolean recheckDiscardStatus) {
		InvoiceStatus invoiceStatus = null;
		try {
			if (recheckDiscardStatus) {
				DB.InvoiceConsumerToIntegration invoiceCheck = new InvoiceStatusCheckToIntegration();
				Optional<FEInvoiceDataToIntegration> invoiceData = DB.getInvoiceDataToIntegration(transactionID);
				if (invoiceData.isPresent()) {
					FEInvoiceDataToIntegration invoiceDataToIntegration = invoiceData.get();
					Optional<Integer> optInvoice = DB.recheckDiscardedInvoicesStateToIntegration(invoiceDataToIntegration,
							SettingsUtils.FatturaServiceProviderType.DISCOVERY_XChange.getValue(), invoiceCheck);
					if (optInvoice.isPresent()) {
						return WebSuiteConnector.InvoiceStatus.of(optInvoice.get(), null, null);
					}
				}
				// Null both when no invoice data is found and when the recheck yields no value.
				return null ;
			}
			// A null numerator throws here and ends up as a wrapped NotificheException, as does
			// the base lookup's "not implemented" exception.
			StatoFattura sf = riceviInformazioniFatturaIntegration(transactionID, fileName, extID, numerator.trim());
			// A null lookup result means nothing to record: no DB write and a null status.
			if (sf == null)
				return null;

			// Status goes first; a failure here skips the messages, delivery date and SDI updates.
			DB.updateStatus(jdbcConn, sf.getStato(), transactionID);
			if (sf.getMessaggi() != null && !sf.getMessaggi().isEmpty()) {
				DB.writeError(transactionID, sf.getMessaggi());
			}
			if (sf.getDataConsegna() != null) {
				DB.updateDataCons(jdbcConn, sf.getDataConsegna(), transactionID);
			}
			if (!StringUtils.isEmpty(sf.getIdSDI())) {
				DB.updateSDIInfo(sf.getIdSDI(), sf.getDateSDI(), transactionID);
			}
			invoiceStatus = WebSuiteConnector.InvoiceStatus.of(sf.getStato(), sf.getException());
		} catch (Exception e) {
			boolean excExtends = e instanceof NotificheException || e instanceof CaricaDatiException;
			invoiceStatus = excExtends ?
					WebSuiteConnector.InvoiceStatus.of(e) :
					WebSuiteConnector.InvoiceStatus.of(new NotificheException("Errore durante la lettura delle notifiche.: " + e.getMessage(),
							"Errore lettura notifiche: " + e.getMessage()));
		}
		return invoiceStatus;
	}

	/**
	 * Same flow as checkStatusInvoiceToIntegration, keyed by progID. The recheck passes the
	 * FEInvoiceData fields to DB one by one with an InvoiceStausCheck as callback, and the normal
	 * path uses riceviInformazioniFattura.
	 */
	@Override
	public InvoiceStatus verificaStatoFattura(Integer progID, String nomeFile, String extID, String numeroFattura, boolean recheckDiscardStatus) {
		InvoiceStatus invoiceStatus = null;
		try {
			if (recheckDiscardStatus) {
				DB.InvoiceConsumer invoiceCheck = new InvoiceStausCheck();
				Optional<FEInvoiceData> datiFatt = DB.getInvoiceData(progID);
				if (datiFatt.isPresent()) {
					FEInvoiceData fattData = datiFatt.get();
					Optional<Integer> optInvoice = DB.recheckDiscardedInvoiceState(fattData.getDitta(), fattData.getData(), fattData.getNumero(),
							fattData.getSezionaleIVA(), fattData.getNumeratore(), fattData.getArea(), fattData.getContoFornitore(),
							SettingsUtils.FatturaServiceProviderType.DISCOVERY_XChange.getValue(), invoiceCheck);
					if (optInvoice.isPresent()) {
						return WebSuiteConnector.InvoiceStatus.of(optInvoice.get(), null, null);
					}
				}
				return null ;
			}
			// trim needs a non-null numeroFattura; a null one turns into a wrapped
			// NotificheException.
			StatoFattura sf = riceviInformazioniFattura(progID, nomeFile, extID, numeroFattura.trim());
			if (sf == null)
				return null;

			DB.updateStatus(jdbcConn, sf.getStato(), progID);
			if (sf.getMessaggi() != null && !sf.getMessaggi().isEmpty()) {
				DB.writeError(progID, sf.getMessaggi());
			}
			if (sf.getDataConsegna() != null) {
				DB.updateDataCons(jdbcConn, sf.getDataConsegna(), progID);
			}
			if (!StringUtils.isEmpty(sf.getIdSDI())) {
				DB.updateSDIInfo(sf.getIdSDI(), sf.getDateSDI(), progID);
			}
			invoiceStatus = WebSuiteConnector.InvoiceStatus.of(sf.getStato(), sf.getException());
		} catch (Exception e) {
			boolean excExtends = e instanceof NotificheException || e instanceof CaricaDatiException;
			invoiceStatus = excExtends ?
					WebSuiteConnector.InvoiceStatus.of(e) :
					WebSuiteConnector.InvoiceStatus.of(new NotificheException("Errore durante la lettura delle notifiche.: " + e.getMessage(),
							"Errore lettura notifiche: " + e.getMessage()));
		}
		return invoiceStatus;
	}

	/**
	 * Default for connectors without a status lookup: every non-recheck call to
	 * verificaStatoFattura then returns an InvoiceStatus holding a NotificheException built from
	 * this message.
	 */
	protected StatoFattura riceviInformazioniFattura(Integer progID, String nomeFile, String extID, String numeroFattura) throws Exception {
		throw new Exception("Metodo riceviInformazioniFattura non implementato");
	}


	/**
	 * Same default for the integration lookup; its message names the non-integration method.
	 */
	protected StatoFattura riceviInformazioniFatturaIntegration(Integer progID, String nomeFile, String extID, String numeroFattura) throws Exception {
		throw new Exception("Metodo riceviInformazioniFattura non implementato");
	}
	
	/**
	 * Static counterpart of createZip for manual confirmation. It sets status "M" through the DB
	 * overload without a connection, and logs a message with the current iSeries connection's user
	 * and the time formatted by UIUtils. The returned map follows the same convention as
	 * createZip.
	 */
	public static Map<String, Exception> confirmation(Integer progID) {
		Map<String, Exception> ritorno = new HashMap<String, Exception>();

		// Fetched outside the try, so a failure here propagates instead of being put in the map.
		String user = ConnectionFactory.getInstance().getCurrentISeriesConnection().getCurrentUser();

		try {
			DB.updateStatus("M", progID);
			ritorno.put("M", null);

			//AGGIUNTA DATA E ORA INVIO FITTIZIA		-----------------
			Date dataConf = Calendar.getInstance().getTime();
			List<String> errori = new ArrayList<String>();
			errori.add("Fattura confermata manualmente -> Utente " + user + " - Giorno e ora " + UIUtils.toUiDateTime(dataConf));
			DB.writeError(progID, errori);
			//AGGIUNTA DATA E ORA FITTIZIA		-----------------

		} catch (Exception e) {
			ritorno.put(null, e);
		}
		return ritorno;
	}
	
	// metodo che testa la connessione parametrica con errori restituiti
	public String testConnectionWithError(String user, String password) {
		// This and the following optional operations return null, 0 or false by default;
		// connectors that support them override.
		return null;
	}

	// metodo che scarica la fattura ricevuta in locale
	public String downloadPdf(String wrkspcPath) throws Exception {
		return null;
	}

	public String[] versionPdf() {
		return null;
	}
	
	public int sendDataToXC(IProgressMonitor monitor, List<InvoiceInformations> listOfDocumentsFromSend) {
		return 0;
	}
	
	public boolean haveNewInvoice() {
		return false;
	}
	
	/**
	 * metodo per la ricezione delle passive
	 * 
	 */
	public abstract Map<String,String> getReceivedFattura() throws Exception;
	
	/**
	 * Takes a single entry of the same key and value types as the map getReceivedFattura returns.
	 */
	public abstract String downloadReceivedFattura(Map.Entry<String,String> fatturaPassiva) throws Exception ;
	
	/**
	 * Data holder passed in lists to sendDataToXC. All fields come from the constructor, and every
	 * setter replaces its value except setErrors.
	 */
	public static class InvoiceInformations {
		
		private long idSdi;
		private BigDecimal progressiveId;
		private BigDecimal invoiceId;
		private String attrDoc;
		private String registrationDate;
		private BigDecimal protocolNumber;
		private String vatRegistry;
		private BigDecimal operationNumber;
		private String operationYear;
		private String invoiceNumber;
		private String invoiceNumericNumber;
		private String invoiceDate;
		private String account;
		private int natureN6;
		
		private String errors;
		private String status;
		private String retriveInvoiceSM;
		private int isSanMarinoInvoice;

		public InvoiceInformations(long idSdi, BigDecimal progressiveId, BigDecimal invoiceId, String attrDoc, String registrationDate, BigDecimal protocolNumber,
								   String vatRegistry, BigDecimal operationNumber, String operationYear, String invoiceNumber, String invoiceNumericNumber,
								   String invoiceDate, String account, int natureN6, String errors, String status, String retriveInvoiceSM,
								   int isSanMarinoInvoice) {
			this.idSdi = idSdi;
			this.progressiveId = progressiveId;
			this.invoiceId = invoiceId;
			this.attrDoc = attrDoc;
			this.registrationDate = registrationDate;
			this.protocolNumber = protocolNumber;
			this.vatRegistry = vatRegistry;
			this.operationNumber = operationNumber;
			this.operationYear = operationYear;
			this.invoiceNumber = invoiceNumber;
			this.invoiceNumericNumber = invoiceNumericNumber;
			this.invoiceDate = invoiceDate;
			this.account = account;
			this.natureN6 = natureN6;
			this.errors = errors;
			this.status = status;
			this.retriveInvoiceSM = retriveInvoiceSM;
			this.isSanMarinoInvoice = isSanMarinoInvoice;
		}

		public void setIdSdi(long idSdi) {
			this.idSdi = idSdi;
		}

		public void setProgressiveId(BigDecimal progressiveId) {
			this.progressiveId = progressiveId;
		}

		public void setInvoiceId(BigDecimal invoiceId) {
			this.invoiceId = invoiceId;
		}

		public void setAttrDoc(String attrDoc) {
			this.attrDoc = attrDoc;
		}

		public void setRegistrationDate(String registrationDate) {
			this.registrationDate = registrationDate;
		}

		public void setProtocolNumber(BigDecimal protocolNumber) {
			this.protocolNumber = protocolNumber;
		}

		public void setVatRegistry(String vatRegistry) {
			this.vatRegistry = vatRegistry;
		}

		public void setOperationNumber(BigDecimal operationNumber) {
			this.operationNumber = operationNumber;
		}

		public void setOperationYear(String operationYear) {
			this.operationYear = operationYear;
		}

		public void setInvoiceNumber(String invoiceNumber) {
			this.invoiceNumber = invoiceNumber;
		}

		public void setInvoiceNumericNumber(String invoiceNumericNumber) {
			this.invoiceNumericNumber = invoiceNumericNumber;
		}

		public void setInvoiceDate(String invoiceDate) {
			this.invoiceDate = invoiceDate;
		}

		public void setAccount(String account) {
			this.account = account;
		}

		public void setNatureN6(int natureN6) {
			this.natureN6 = natureN6;
		}

		public void setErrors(String errors) {
			// Appends instead of replacing: errors "E1;" then setErrors("E2;") gives "E1;E2;". The
			// current value must be non-null, since concat is called on it.
			this.errors = this.errors.concat(errors);
		}

		public void setStatus(String status) {
			this.status = status;
		}

		public void setRetriveInvoiceSM(String retriveInvoiceSM) {
			this.retriveInvoiceSM = retriveInvoiceSM;
		}

		public void setIsSanMarinoInvoice(int isSanMarinoInvoice) {
			this.isSanMarinoInvoice = isSanMarinoInvoice;
		}

		public long getIdSdi() {
			return idSdi;
		}

		public BigDecimal getProgressiveId() {
			return progressiveId;
		}

		public BigDecimal getInvoiceId() {
			return invoiceId;
		}

		public String getAttrDoc() {
			return attrDoc;
		}

		public String getRegistrationDate() {
			return registrationDate;
		}

		public BigDecimal getProtocolNumber() {
			return protocolNumber;
		}

		public String getVatRegistry() {
			return vatRegistry;
		}

		public BigDecimal getOperationNumber() {
			return operationNumber;
		}

		public String getOperationYear() {
			return operationYear;
		}

		public String getInvoiceNumber() {
			return invoiceNumber;
		}

		public String getInvoiceNumericNumber() {
			return invoiceNumericNumber;
		}

		public String getInvoiceDate() {
			return invoiceDate;
		}

		public String getAccount() {
			return account;
		}

		public int getNatureN6() {
			return natureN6;
		}

		public String getErrors() {
			return errors;
		}

		public String getStatus() {
			return status;
		}

		public String getRetriveInvoiceSM() {
			return retriveInvoiceSM;
		}

		public int getIsSanMarinoInvoice() {
			return isSanMarinoInvoice;
		}
	}
	
	/**
	 * Each call yields a new InvoiceStausCheck bound to this connector, so its callbacks use this
	 * instance's login state and connection.
	 */
	public DB.InvoiceConsumer getInvoiceConsumer() {
		return new InvoiceStausCheck();
	}
	
	/**
	 * Callback that DB's discarded-invoice recheck drives: open logs in if needed, isStatusChanged
	 * asks for the current status, and close does nothing.
	 */
	class InvoiceStausCheck implements DB.InvoiceConsumer {

		@Override
		public boolean isStatusChanged(int id, String firm, int date, int number, String giornale, String area, String actor, String nomeXml, String extID, String docNumber, String numeration) {
			// Passing false keeps verificaStatoFattura on the lookup path, so it does not start
			// another recheck.
			InvoiceStatus statoFattura = verificaStatoFattura(id, nomeXml, extID, docNumber, false);
			// Any non-empty status other than "R" restores the invoice version and reports a
			// change. A null result, an empty status or "R" report none.
			if (statoFattura != null &&  !StringUtils.isEmpty(statoFattura.getStatus()) && !statoFattura.getStatus().equals("R")) {
				DB.restoreInvoiceVersion(id, firm, date, number, giornale, area, actor, numeration);
				return true;
			}
			return false;
		}

		@Override
		public void close() {
		}

		@Override
		public void open() {
			try {
				// A failed login is only printed, so the recheck goes on.
				if (!isLoggedIn()) {
					login();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	}

	/**
	 * Integration counterpart of InvoiceStausCheck. It calls checkStatusInvoiceToIntegration with
	 * rechecking off and restores through DB.restoreInvoiceVersionToIntegration under the same
	 * rule on "R".
	 */
	class InvoiceStatusCheckToIntegration implements DB.InvoiceConsumerToIntegration {

		@Override
		public boolean isStatusChanged(int transactionID, String fileName, String extID, String numerator, FEInvoiceDataToIntegration invoiceDataToIntegration) {
			InvoiceStatus invoiceStatus = checkStatusInvoiceToIntegration(transactionID, fileName, extID, numerator, false);
			if (invoiceStatus != null &&  !StringUtils.isEmpty(invoiceStatus.getStatus()) && !invoiceStatus.getStatus().equals("R")) {
				DB.restoreInvoiceVersionToIntegration(transactionID, invoiceDataToIntegration);
				return true;
			}
			return false;
		}

		@Override
		public void close() {
		}

		@Override
		public void open() {
			try {
				if (!isLoggedIn()) {
					login();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

}
