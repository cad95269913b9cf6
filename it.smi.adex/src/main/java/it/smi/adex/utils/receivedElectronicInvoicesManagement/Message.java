/*
 * Maps a message code to its Italian text. getMessage switches on the literal code name and
 * returns the matching static field. A code it does not know is returned unchanged. The fields are
 * public, static and not final, and getMessage reads them at call time, so reassigning a field
 * changes what later calls return.
 */
package it.smi.adex.utils.receivedElectronicInvoicesManagement;

/**
 * Insieme dei messaggi possibili, ricavabili dal loro codice.
 */
public class Message {
	
	/**
	 * The success text, returned for the code "E_000".
	 */
	public static String E_000 = "Operazione eseguita con successo";
	
	/**
	 * The E_01x group covers credential and VAT-registration problems reported by the remote
	 * service.
	 */
	public static String E_010 = "Utente e password mancanti nella richiesta al servizio Discovery XChange";
	public static String E_011 = "Utente e password errati nella richiesta al servizio Discovery XChange";
	public static String E_012 = "La partita IVA dell'azienda non è registrata al servizio Discovery XChange";
	public static String E_013 = "La partita IVA dell'azienda è registrata al servizio Discovery XChange, ma non è abilitata ad utilizzarlo";
	
	/**
	 * The E_02x group covers the sending, content and availability of the XML file.
	 */
	public static String E_020 = "Il file xml per comunicazione è stato allegato alla richiesta di invio al servizio Discovery XChange";
	public static String E_021 = "Il file xml è danneggiato. Verificare la connessione di rete";
	public static String E_022 = "Il file xml non è coerente con le specifiche tecniche definite dall'Agenzia delle Entrate";
	public static String E_023 = "La partita IVA utilizzata per l'invio non corrisponde con quella presente nel file xml";
	public static String E_024 = "Il progressivo utilizzato per l'invio non corrisponde con quello presente nel file xml";
	public static String E_025 = "Estremi contabili già comunicati oppure inseriti manualmente nel portale Discovery XC";
	public static String E_026 = "Il file xml eccede il limite consentito. Contattare l'assistenza";
	public static String E_027 = "Il file xml non è ancora stato inviato. Si sta chiedendo lo stato di un file xml mai inviato al servizio Discovery XChange";
	public static String E_028 = "Il file xml non è ancora disponibile per essere scaricato dalla piattaforma Discovery XChange";
	public static String E_029 = "Nessun identificativo fornito";
	
	/**
	 * The E_03x group covers problems with the outcome code and its reason text.
	 */
	public static String E_030 = "Codice esito errato";
	public static String E_031 = "Lunghezza causale dell'esito oltre il limite di 255 caratteri";
	public static String E_032 = "Esito non modificabile";
	
	/**
	 * A general error of the remote service.
	 */
	public static String E_099 = "Il servizio Discovery XChange è in errore. Contattare l'assistenza tecnica";
	
	/**
	 * The M1xx codes report results of accounting checks. Unlike the E codes, they have no
	 * underscore.
	 */
	public static String M101 = "Registrazione contabile non trovata";
	public static String M102 = "Data o numero documento incongruenti";
	public static String M103 = "Fornitore incongruente";
	public static String M104 = "Data registrazione incongruente";
	public static String M105 = "Liquidazione e stampa su bollato non effettuati";
	public static String M106 = "Documento senza riferimenti contabili";
	public static String M107 = "Registrazione contabile già collegata ad un altro documento";
	public static String M108 = "Stampa su bollato non effettuata";
	public static String M109 = "Liquidazione su bollato non effettuata";
	
	/**
	 * A null id throws NullPointerException, because Java's switch on a String dereferences it.
	 */
	public static String getMessage(String id){
	    
		// Never returned as is, because every branch, including default, assigns result.
		String result = "";
	    
	    // Matching is exact and case-sensitive: "e_000" or " E_000" falls to the default.
	    switch (id) {
	    
	    	case "E_000":
	    		result = E_000;
	    		break;
	    		
	    	case "E_010":
	    		result = E_010;
	    		break;
	        case "E_011": 
	        	result = E_011;
	        	break;
	        case "E_012":
	        	result = E_012;
	        	break;
	        case "E_013":
	        	result = E_013;
	        	break;
	        
	        case "E_020":
	    		result = E_020;
	    		break;
	        case "E_021": 
	        	result = E_021;
	        	break;
	        case "E_022":
	        	result = E_022;
	        	break;
	        case "E_023":
	        	result = E_023;
	        	break;
	        case "E_024":
	    		result = E_024;
	    		break;
	        case "E_025": 
	        	result = E_025;
	        	break;
	        case "E_026":
	        	result = E_026;
	        	break;
	        case "E_027":
	        	result = E_027;
	        	break;

	        case "E_028":
	    		result = E_028;
	    		break;
	    	case "E_029":
	    		result = E_029;
	    		break;
	        
	    	case "E_030":
	    		result = E_030;
	    		break;
	        case "E_031": 
	        	result = E_031;
	        	break;
	        case "E_032":
	        	result = E_032;
	        	break;
	        
	    	case "E_099":
	    		result = E_099;
	    		break;
	    		
    		// The key must be "M101", not "M_101". A caller using the E-style underscore gets its
    		// own code back.
    		case "M101":
    			result = M101;
    			break;
	    	case "M102":
	    		result = M102;
	    		break;
	    	case "M103":
	    		result = M103;
	    		break;
	    	case "M104":
	    		result = M104;
	    		break;
	    	case "M105":
	    		result = M105;
	    		break;
	    	case "M106":
	    		result = M106;
	    		break;
	    	case "M107":
	    		result = M107;
	    		break;
	    	case "M108":
	    		result = M108;
	    		break;
	    	case "M109":
	    		result = M109;
	    		break;
	        
	    	// An unknown code comes back unchanged, for example getMessage("E_050") returns
	    	// "E_050". A caller can detect a miss by comparing the result with the id it passed.
	    	default:
	    		result = id;
	    		break;
	    		
	    }
	    
	    return result;
	    
	}
	
}
