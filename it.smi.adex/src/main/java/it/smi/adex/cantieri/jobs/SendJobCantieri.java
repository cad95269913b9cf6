/*
 * Adapts the generic SendJob to worksite invoices. It names the fields used for the private flag,
 * status and progressive id, and reports the service disabled when the generic worksite web
 * service setting is off. It delegates the obsolescence test to SendReceiveViewCantieri.
 */
package it.smi.adex.cantieri.jobs;

import it.smi.adex.cantieri.views.SendReceiveViewCantieri;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.jobs.SendJob;
import it.smi.adex.utils.adexutils.SettingsUtils;

import java.util.HashSet;

import org.eclipse.nebula.jface.gridviewer.GridTableViewer;

public class SendJobCantieri extends SendJob {

	public SendJobCantieri(String name, GridTableViewer viewer,
			HashSet<SimpleRecord> selection, boolean justPreview) {
		super(name, viewer, selection, justPreview);
		
	}

	@Override
	protected String getPrivateName() {
		return "PRIVATO";
	}

	@Override
	protected String getStateFieldName() {
		return "STATO";
	}

	@Override
	protected String getProgIDName() {
		return "PROGID";
	}

	@Override
	protected boolean isServiceDisabled() {
		return !SettingsUtils.getInstance().isGenericWSCantieriEnabled();
	}

	@Override
	protected boolean isObsolete(SimpleRecord elem) {
		return SendReceiveViewCantieri.isObsolete(elem);
	}
}
