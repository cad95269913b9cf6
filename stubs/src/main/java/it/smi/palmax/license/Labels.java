// Stand-in for the maker's licence library: the licence messages.
package it.smi.palmax.license;

public final class Labels {

	public static final String Attention = "Attenzione";
	public static final String LicenseUpdateCheck = "Controllo aggiornamento licenza";
	public static final String MsgMissingLicense = "Licenza non trovata.";
	public static final String MsgForcedUpdateRequired = "È richiesto l'aggiornamento della licenza.";
	/** Arguments: system serial number, data library, VAT number. */
	public static final String MsgWantToContactDeployService = "Nessuna licenza valida per il sistema %s, ambiente %s, partita IVA %s.\nContattare il servizio licenze per aggiornarla?";

	private Labels() {
	}
}
