package it.smi.adex.cantieri.utils;

import com.ibm.as400.access.ObjectDescription;

import it.smi.adex.entity.Firm;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.palmax.connection.ConnectionFactory;
import it.smi.palmax.remoting.iseries.connection.IConnectionISeries;

/**
 * Gruppi di variabili di ambiente a livello di applicazione
 *
 */
public class YardEnvironment {

	/**
	 * Names of the optional files whose presence in *LIBL switches on the use of each view.
	 */
	public static final String VIEW_FATTURE = "VBFTE55V";
	public static final String VIEW_CLIENTI = "FTPAE55V";
	public static final String VIEW_PAGAMENTI = "FTPAP55V";
	public static final String VIEW_NATURA = "FTPAN55V";
	public static final String VIEW_FATTURE_NE = "VBFTENE55V";

	private static String azienda;
	private static String denominazione;
	private static Boolean isSingleFirm;

	private static Boolean usaViewFatture;
	/**
	 * Each checked flag pairs with a usa flag, so each existence check runs at most once per
	 * process.
	 */
	private static Boolean checkedViewFatture = false;
	private static Boolean usaViewClienti;
	private static Boolean checkedViewClienti = false;
	private static Boolean usaViewPagamenti;
	private static Boolean checkedViewPagamenti = false;
	private static Boolean usaViewNatura;
	private static Boolean checkedViewNatura = false;
	private static Firm aziendaCantieri;
	/**
	 * Stays false until setBypassInst is called.
	 */
	private static boolean bypassInstallation = false;
	private static Boolean usaViewFattureNE;
	private static Boolean checkedViewFattureNE = false;




	public static String getAzienda() {
		return azienda;
	}

	public static String getDenominazioneAzienda() {
		return denominazione;
	}

	/**
	 * For SAP firms the firm code is also passed to SettingsUtils. The chosen firm must not be
	 * null, since its type is read here.
	 */
	public static void setFirm(String nuovaAzienda, String nuovaDenominazione, Firm aziendaCantieriScelta){
		azienda = nuovaAzienda;
		denominazione = nuovaDenominazione;
		aziendaCantieri = aziendaCantieriScelta;
		if (aziendaCantieri.TipoAzienda.equals(Firm.FirmType.SAP))
			SettingsUtils.setSelectedFirm(nuovaAzienda);
	}

	/**
	 * Null until setSingleFirm is called.
	 */
	public static Boolean isSingleFirm() {
		return isSingleFirm;
	}

	public static void setSingleFirm(Boolean isSingle) {
		isSingleFirm = isSingle;
	}

	/**
	 *
	 * Imposta il flag per l'apertura bypassata della Login
	 *
	 * @param bypassInst true per bypassare la Login
	 */
	public static void setBypassInst(Boolean bypassInst) {
		bypassInstallation = bypassInst;
	}

	/**
	 *
	 * Ritorna il flag per l'apertura bypassata della Login
	 *
	 * @return true se la Login va bypassata
	 */
	public static boolean bypassInstallation() {
		return bypassInstallation;
	}

	/**
	 * Valid only after setFirm.
	 */
	public static Firm.FirmType getTipoAzienda(){
		return aziendaCantieri.TipoAzienda;
	}

	public static Boolean usaViewClienti(){

		// The flag is set before the lookup, so a lookup that throws is not retried and the method
		// keeps returning null.
		if(!checkedViewClienti) {

			// Check su lib caricate se esistono le tabelle v*
			ObjectDescription objD = new ObjectDescription(((IConnectionISeries)
					it.smi.palmax.connection.ConnectionFactory.getInstance().
					getCurrentISeriesConnection()).getConnection(), "*LIBL", VIEW_CLIENTI, "FILE");

			checkedViewClienti = true;
			try {
				usaViewClienti = objD.exists();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return usaViewClienti;
	}

	public static Boolean usaViewPagamenti(){

		if(!checkedViewPagamenti) {

			// Check su lib caricate se esistono le tabelle v*
			ObjectDescription objD = new ObjectDescription(((IConnectionISeries)
					it.smi.palmax.connection.ConnectionFactory.getInstance().
					getCurrentISeriesConnection()).getConnection(), "*LIBL", VIEW_PAGAMENTI, "FILE");

			checkedViewPagamenti = true;
			try {
				usaViewPagamenti = objD.exists();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return usaViewPagamenti;
	}

	public static Boolean usaViewNatura(){

		if(!checkedViewNatura) {

			// Check su lib caricate se esistono le tabelle v*
			ObjectDescription objD = new ObjectDescription(((IConnectionISeries)
					it.smi.palmax.connection.ConnectionFactory.getInstance().
					getCurrentISeriesConnection()).getConnection(), "*LIBL", VIEW_NATURA, "FILE");

			checkedViewNatura = true;
			try {
				usaViewNatura = objD.exists();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return usaViewNatura;
	}

	/**
	 *
	 * Ritorna il flag per la verifica fattura nella vista fatture non estraibili
	 *
	 * @return true se la vista fatture non estraibili esiste
	 */
	public static Boolean usaViewFattureNonEstraibili() {
		// Same once-only lookup, for the file of non-extractable invoices.
		if(!checkedViewFattureNE) {

			// Check su lib caricate se esistono le tabelle v*
			ObjectDescription objD = new ObjectDescription(((IConnectionISeries)
					it.smi.palmax.connection.ConnectionFactory.getInstance().
					getCurrentISeriesConnection()).getConnection(), "*LIBL", VIEW_FATTURE_NE, "FILE");

			checkedViewFattureNE = true;
			try {
				usaViewFattureNE = objD.exists();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return usaViewFattureNE;
	}

	public static Boolean usaView() {

		// Same once-only lookup, for the invoice view.
		if(!checkedViewFatture) {

			// Check su lib caricate se esistono le tabelle v*
			ObjectDescription objD = new ObjectDescription(((IConnectionISeries)
					it.smi.palmax.connection.ConnectionFactory.getInstance().
					getCurrentISeriesConnection()).getConnection(), "*LIBL", VIEW_FATTURE, "FILE");

			checkedViewFatture = true;
			try {
				usaViewFatture = objD.exists();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return usaViewFatture;
	}

}
