package it.smi.adex.utils.adexutils;

import lombok.Getter;
import lombok.Setter;

/**
 * The modules the current user may use, as SettingsUtils reads them from FTPAAB55F and the
 * licence. Everything starts disabled.
 */
@Getter
@Setter
public class AdexAuthirization {
	private boolean art55Enabled;
	private boolean privatiEnabled;
	private boolean art55CantieriEnabled;
	private boolean privatiCantieriEnabled;
	private boolean lettIntentEnabled;
	private boolean certUniEnabled;
	private boolean PEPPOLEnabled;
	private boolean mod770Enabled;
	private boolean comDatiFatEnabled;
	private boolean immediateVatEnabled;
	private boolean fatElePassEnabled;
	private boolean selfBillingEnabled;
	private boolean vatDeclarationGbEnabled;
	private boolean enterpriseCrisisEnabled;
	private boolean vatDeclarationItEnabled;
	private boolean mod347Enabled;
	private boolean reverseInvoicesIntegrationEnabled;
	private boolean receivedInovicesWithoutXCEnabled;
	private boolean fatElePassSAPEnabled;
}
