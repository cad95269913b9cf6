/*
 * Holds the fixed Italian user-facing texts for errors and send states in the invoice and DDT
 * flow, and maps the camel-case notification codes of the transmission service to those texts.
 * Every member is static. getNotificaErrore builds its lookup table again on each call and returns
 * null for a code it does not know.
 */
package it.smi.adex.utils.ixutils;

import java.util.HashMap;

public class MessaggiErrore {
/**
 * ERRORI DI ESECUZIONE ALLA CREAZIONE DEL FILE XML
 */
	public static final String erroreEstrazioneDati=
		"Presenti errori nell'elaborazione dei dati estratti.\nControllare log.";
	/**
	 * The "\n" puts the advice to check the log on a line of its own, below the problem.
	 */
	public static final String erroreCreazione=
		"Errore nella creazione del file XML da inviare, alcuni dati non sono leggibili.\n" +
		"Controllare log.";
	public static final String erroreCast=
		"Errore nel cast di un dato.";
	public static final String erroreConversioneXML=
		"Errore nella conversione in XML della fattura.\n" +
		"Verifica i dati con l'aiuto del dettaglio.";	
	public static final String erroreValidazioneGenerale=
		"Errore nella validazione dell'XML.\n"+
		"Verificare i dati con l'aiuto del dettaglio.";
	/**
	 * States the conformity rule that the CessionarioCommittente needs at least one of the
	 * IdFiscaleIVA and CodiceFiscale fields filled.
	 */
	public static final String erroreConformitaCessionario=
		"Almeno uno dei campi IdFiscaleIVA e CodiceFiscale del CessionarioCommittente deve essere valorizzato.";
	
/**
 * ERRORI IN ESECUZIONE DEL FILE PRIMA DI DUE VOLTE
 */
	
	public static final String erroreConformitaSDI=
		"File con errori di conformità definiti dal SDI.";
	public static final String erroreEstrazioneBlob=
		"Errore nell'estrazione dell'allegato dal database.\nControllare log. ";
	public static final String erroreCopiaNoIX=
		"Errore nella copia del file XML nel percorso richiesto.";
	public static final String erroreUtente=
		"Impossibile connettersi al servizio di trasmissione.\n"+
		"Impostare l'utente per i servizi di trasmissione.";
	public static final String errorePassword=
		"Impossibile connettersi  al servizio di trasmissione.\n"+
		"Impostare la password per i servizi di trasmissione.";
	public static final String erroreLogin=
		"Impossibile connettersi  al servizio di trasmissione.\n"+
		"Login non riuscito.";
	public static final String erroreReperimentoLogin=
		"Impossibile connettersi  al servizio di trasmissione.\n"+
		"Credenziali non reperite.";
	public static final String erroreServizi=
		"Errore nella comunicazione con il servizio di trasmissione.\n" +
		"Controllare log.";
	public static final String erroreAggDB=
		"Errore nell'aggiornamento dati su database.\n" +
		"Controllare log.";
	public static final String erroreDBNotifiche=
		"Errore nella lettura delle informazioni su database.\n" +
		"Controllare log.";
	public static final String erroreLetturaNotifiche=
		"Errore durante la lettura delle notifiche.";
	public static final String erroreLetturaFatturaElettronica=
		"Fattura elettronica non trovata.";
	/**
	 * Text for a transmission that returns no IX identifier.
	 */
	public static final String erroreIdentificativoIXNull=
		"Identificativo IX ottenuto dalla trasmissione non valorizzato";
	public static final String erroreAttestazioneTrasmissioneFattura=
		"Il SdI non riesce a recapitare il file al destinatario oppure l'amministrazione destinataria non è individuabile con il codice Ufficio.\n"
				+ "Collegarsi al portale IX per scaricare il file messaggio contenente un’attestazione di avvenuta trasmissione della fattura con impossibilità di recapito per ogni file fatturaPA.";
	
	
/**
 * STATI DELL'INVOIO IN ESECUZIONE
 */
	/* creazione  fattura */	
	public static final String VALIDAZIONE_CON_ERRORI = "Validazione del file XML terminata con errori.";
	/* firma  fattura */
	public static final String FIRMA_FALLITA = "Esecuzione della firma non riuscita";
	/**
	 * These state texts are the same strings that getNotificaErrore returns, so a change here must
	 * be repeated in its table to keep the two equal.
	 */
	public static final String FIRMA_CON_ERRORI = "Esecuzione della firma terminata con errori";
	/* trasmissione  fattura */
	public static final String TRASMISSIONE_FALLITA = "Trasmissione della fattura non riuscita";
	public static final String TRASMISSIONE_CON_ERRORI = "Trasmissione terminata con errori";
	/* notifica scarto */
	public static final String NOTIFICA_SCARTO = "File non conforme alle richieste";
	/**
	 * Same text as NOTIFICA_SCARTO, so the message alone cannot tell a handled rejection from an
	 * unhandled one.
	 */
	public static final String SCARTO_NON_GESTITO = "File non conforme alle richieste";
	public static final String REINOLTRO_FALLITO = "Reinoltro della fattura non riuscito";
	public static final String REINOLTRO_CON_ERRORI = "Reinoltro della fattura terminato con errori";
	/* servizio di conservazione */
	public static final String CONSERVAZIONE_FALLITA = "Conservazione della fattura non riuscita";
	public static final String CONSERVAZIONE_CON_ERRORI = "Conservazione della fattura terminata con errori";
	/* servizio di storicizzazione */
	public static final String STORICIZZAZIONE_FALLITA = "Storicizzazione della fattura non riuscita";
	public static final String STORICIZZAZIONE_CON_ERRORI = "Storicizzazione della fattura terminata con errori";
	
	/* notifica decorrenza termini */
	public static final String DECORRENZA_TERMINI = "Decorrenza termini";
	
	/* notifica attestazione trasmissione */
	public static final String ATTESTAZIONE_TRASMISSIONE_FATTURA = "Attestazione trasmissione fattura";
	
	/**
	 * PEPPOL
	 */
	public static final String erroreConformitaPeppol=
			"File con errori di conformità definiti dal Intercent-ER/openPEPPOL.";
	

	/**
	 * Ends with ": ", so it reads as a prefix with the detail appended after it.
	 */
	public static final String erroreInGenerazioneAnteprima=
			"Errore in fase di generazione file per Anteprima : ";
	
	/**
	 * Points to the recipient's PEPPOL ID as the first thing to check when a DDT cannot be sent.
	 */
	public static final String ImpossibilileInviareDDT = "Non è stato possibile inviare il DDT.\nSi consiglia di verificare che l'ID PEPPOL del destinatario sia corretto ed effettivamente registrato sulla rete.";
	

	
	/**
	 * Looks up a notification code such as "NotificaScarto" and returns its Italian text. It
	 * returns null for any code not in the table, including null itself.
	 */
	public static String getNotificaErrore(String value) {
		
		String messaggioErrore = null;
		HashMap<String, String> errori;
		
		// Rebuilt on every call with fourteen entries. The keys are camel-case codes and the
		// values repeat the constant texts above.
		errori = new HashMap<String, String>();
		errori.put("FirmaFallita", "Esecuzione della firma non riuscita");
		errori.put("FirmaConErrori", "Esecuzione della firma terminata con errori");
		errori.put("TrasmissioneFallita", "Trasmissione della fattura non riuscita");
		errori.put("TrasmissioneConErrori", "Trasmissione terminata con errori");
		errori.put("NotificaScarto", "File non conforme alle richieste");
		errori.put("ScartoNonGestito", "File non conforme alle richieste");
		errori.put("ReinoltroFallito", "Reinoltro della fattura non riuscito");
		errori.put("ReinoltroConErrori", "Reinoltro della fattura terminato con errori");
		errori.put("ConservazioneFallita", "Conservazione della fattura non riuscita");
		errori.put("ConservazioneConErrori", "Conservazione della fattura terminata con errori");
		errori.put("StoricizzazioneFallita", "Storicizzazione della fattura non riuscita");
		errori.put("StoricizzazioneConErrori", "Storicizzazione della fattura terminata con errori");
		// The key is "NotificaDecorrenzaTermini" while its text matches DECORRENZA_TERMINI, so key
		// names and constant names do not line up one-for-one.
		errori.put("NotificaDecorrenzaTermini", "Decorrenza termini");
		errori.put("AttestazioneTrasmissioneFattura", "Attestazione trasmissione fattura");
		
		// A code such as "Foo" leaves messaggioErrore at its initial null.
		if (errori.containsKey(value)) {
			messaggioErrore = errori.get(value);
		}
		
		return messaggioErrore;
	}
	
}
