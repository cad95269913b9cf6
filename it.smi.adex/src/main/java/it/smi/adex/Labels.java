/*
 * Holds Italian user-facing texts as string constants: messages for the update check, labels for
 * retry and close buttons, and a proxy settings hint.
 */
package it.smi.adex;

public class Labels {
	/**
	 * The platform line separator, used to put a blank line into UPDATE_HOST_UNREACHABLE.
	 */
	private static final String CR = System.getProperty("line.separator");
	public static final String CHECKING_FOR_UPDATES     		= "Ricerca aggiornamenti in corso...";
	public static final String CHECKING_REACHABLE     			= "Controllo raggiungibilit\u00e0 indirizzo di aggiornamento";
	public static final String UPDATE_NOTHING_FOUND     		= "L'applicazione \u00e8 gi\u00e0 aggiornata all'ultima versione";
	public static final String UPDATE_ERROR     				= "Errore durante l'operazione di aggiornamento";
	public static final String UPDATE_SUCCESSFULLY     			= "Aggiornamento completato con successo. L'applicazione verr\u00e0 riavviata";
	public static final String USER_CANCELED     				= "Operazione annullata dall'utente";
	public static final String URL_UNREACHABLE     				= "Indirizzo di aggiornamento non raggiungibile";
	/**
	 * The two separators leave an empty line before %s, which holds the cause. It must be filled
	 * by a format call before display, or the placeholder shows as literal text.
	 */
	public static final String UPDATE_HOST_UNREACHABLE     		= "Impossibile contattare l'indirizzo di aggiornamento. Causa:" + CR + CR + "%s";
	public static final String UPDATE_INSIDE_IDE     			= "Aggiornamento impossibile da dentro l'IDE di Eclipse!";
	
	public static final String RETRY_MESSAGE     				= "Riprovare?";
	public static final String RETRY_BUTTON_LABEL     			= "Riprova";
	public static final String CLOSE_BUTTON_LABEL     			= "Chiudi";
	/**
	 * The <a> and </a> pair marks the part that an SWT Link widget shows as clickable; in a plain
	 * label the tags would appear as text.
	 */
	public static final String PROXY_SETTINGS_LINK_MSG     		= "Controllare la connessione ad internet, ed eventualmente verificare le <a>impostazioni Proxy</a>";

	public final static String Ricerca 							= "Ricerca";
	public final static String AGGIORNAMENTO_NON_INSTALLABILE 	= "Aggiornamento non installabile";
	public static final String REPERIMENTO_CANALE 				= "Reperimento canale";
}
