/*
 * Reuses SendReceiveView unchanged except that it reports the SELF_BILLING extraction type.
 */
package it.smi.adex.views;

public class SendReceiveSelfBillingView extends SendReceiveView {

	@Override
	public AbstractSendReceiveView.ExtractionType getExtractionType() {
		return AbstractSendReceiveView.ExtractionType.SELF_BILLING;
	}

}
