/*
 * Variant of ReverseInvoicesIntegrationView built with false, exposing its view ID and reloading
 * its content through ricarica whenever the matching refresh event is observed.
 */
package it.smi.adex.views.reverseinvoicesintegration;

import it.smi.adex.utils.Annotations;

import javax.event.Observes;

public class ReverseInvoicesIntegrationExtrDocNotInGalileoView
		extends ReverseInvoicesIntegrationView {
	public static final String ID = "it.smi.adex.v.ReverseInvoicesIntegrationExtrDocNotInGalileo";

	public ReverseInvoicesIntegrationExtrDocNotInGalileoView() {
		super(false);
	}

	public void observerEvents(
			@Observes @Annotations.ReverseInvoicesIntegrationExtrDocNotInGalileoViewRefresh Annotations.ReverseInvoicesIntegrationExtrDocNotInGalileoViewRefreshEvent event) {
		ricarica();
	}
}
