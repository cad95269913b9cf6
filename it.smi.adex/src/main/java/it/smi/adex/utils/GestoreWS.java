package it.smi.adex.utils;

import java.util.List;
import java.util.Map;

/**
 * Gestore dell'invio delle fatture attive attraverso un connettore (WebSuiteConnector).
 */
public interface GestoreWS {

	/**
	 * Genera l'XML delle fatture indicate (PROGID) e, se non in anteprima, le trasmette. La mappa
	 * restituita ha per chiave il PROGID e per valore l'eventuale errore (null se riuscita).
	 * integration indica le fatture di integrazione (reverse charge).
	 */
	Map<Integer, Exception> elabora(List<Integer> progIDs, boolean anteprima, boolean anteprimaJava, boolean integration) throws Exception;

	/**
	 * Esporta in uno zip l'XML della fattura e i suoi errori; restituisce il file creato.
	 */
	String zippa(int progID, boolean integration) throws Exception;
}
