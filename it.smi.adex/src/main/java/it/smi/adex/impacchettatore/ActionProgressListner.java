package it.smi.adex.impacchettatore;

/**
 * Progress callbacks for a run of actions. actionIndex is a position in the array passed to
 * initActions.
 */
public interface ActionProgressListner {

	/**
	 * Lo stato di avanzamento di un'azione
	 */
	public enum ActionState {
		/**
		 * States an action passes through, in this order.
		 */
		daIniziare, iniziato, terminato
	};

	/**
	 * Quando una singola azione fatta partire inizia
	 * 
	 * @param actionIndex
	 *            l'indice dell'azione
	 */
	void startAction(int actionIndex, int subActionNumber);

	/**
	 * Quando una singola azione fatta partire prosegue e notifica il n.o di sub
	 * azioni attuale
	 * 
	 * @param actionIndex
	 *            l'indice dell'azione
	 */
	void updateAction(int actionIndex, int actualSubAction);

	/**
	 * Termina con un esito
	 * 
	 * @param actionIndex
	 *            l'indice dell'azione
	 * @param esito
	 */
	void endAction(int actionIndex, boolean esito);

	/**
	 * Stabilischi la lista dei nomi delle azioni
	 * 
	 * @param actionList
	 */
	void initActions(String[] actionList);

	/**
	 * Quando il lavoro è finito, dopo che una serie di actions ha eseguito ed
	 * avvisato che hai finito
	 */
	void endJob();

}
