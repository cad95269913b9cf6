/*
 * Transmission view built with the constructor flag true, which reloads itself each time an
 * ItVatDeclarationDetailChange event is observed.
 */
package it.smi.adex.views.itVatDeclaration;

import it.smi.adex.utils.Annotations;

import javax.event.Observes;

public class ItVatDeclarationTransmissionFromVatDeclarationView extends ItVatDeclarationTransmissionView {
	public static final String ID = "it.smi.adex.v.ITVatDeclarationTransmission";

	public ItVatDeclarationTransmissionFromVatDeclarationView() {
		super(true);
	}

	public void observerEvents(@Observes @Annotations.ItVatDeclarationDetailChange Annotations.ItVatDeclarationDetailChangeEvent event) {
		ricarica();
	}
}
