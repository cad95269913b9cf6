/*
 * Subclass of CreateReceivedElectronicInvoicesReportPdfJob that passes every constructor argument
 * through unchanged and only overrides isPreview so that it always returns true.
 */
package it.smi.adex.jobs;

import java.util.Map;

public class PreviewReceivedElectronicInvoicesReportPdfJob extends CreateReceivedElectronicInvoicesReportPdfJob{
	
	public PreviewReceivedElectronicInvoicesReportPdfJob(String name, Map<String, String> invoicesMap, boolean isDocumentaleCalling, boolean isActionCalling, boolean printerBackFront) {
		super(name, invoicesMap, isDocumentaleCalling, isActionCalling, printerBackFront);
	}
	
	@Override
	protected boolean isPreview(){
		return true;
	}
}
