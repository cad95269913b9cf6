/*
 * Transmission view built with the constructor flag false, which reloads itself each time an
 * ItVatDeclarationFromVatDepositDetailChange event is observed, so it stays in step with deposit
 * detail edits.
 */
package it.smi.adex.views.itVatDeclaration;

import it.smi.adex.utils.Annotations;

import javax.event.Observes;

public class ItVatDeclarationTransmissionFromVatDepositView extends ItVatDeclarationTransmissionView {
	public static final String ID = "it.smi.adex.v.ITVatDeclarationTransmissionFromVatDeposit";

	public ItVatDeclarationTransmissionFromVatDepositView() {
		super(false);
	}

	public void observerEvents(@Observes @Annotations.ItVatDeclarationFromVatDepositDetailChange Annotations.ItVatDeclarationFromVatDepositDetailChangeEvent event) {
		ricarica();
	}
}
