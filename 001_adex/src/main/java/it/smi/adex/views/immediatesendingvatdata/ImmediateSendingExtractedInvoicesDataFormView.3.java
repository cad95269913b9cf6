package it.smi.adex.views.immediatesendingvatdata;

import it.smi.adex.Images;
import it.smi.adex.Messages;
import it.smi.adex.utils.TranslateProgressMonitorDialog;
import it.smi.adex.utils.immediateSendingVatData.CheckSendingVatData;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import org.eclipse.jface.action.Action;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.ISaveablePart2;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

public class ImmediateSendingExtractedInvoicesDataFormView extends ViewPart implements ISaveablePart2 {
	
	protected BigDecimal valANNOBB=new BigDecimal(0);
	protected BigDecimal valMESEBB=new BigDecimal(0);
	protected String valTPIVBB="";
	protected BigDecimal valPROGBB=new BigDecimal(0);
	protected String valTPGIBB="";
	protected String valAAPRBB="";
	protected BigDecimal valNONPBB=new BigDecimal(0);
	protected String valMANUBB="";
	protected String valEMRCBB="";
	protected String valDESGBB="";
	protected String valSTATBB="";
	
	private Map<String, Object> updatedValueMap = new HashMap<String, Object>();

	/**
	 * Wraps the value in single quotes and doubles any embedded quote, so a'b becomes 'a''b'. A
	 * null value becomes the text 'null', not SQL NULL.
	 */
	private static String quoteSqlLiteral(String value) {
		return "'" + String.valueOf(value).replace("'", "''") + "'";
	}

	
	protected void setValLoadData(
			){
		// Only year, month, progressive and type are reset; every other field becomes null, unlike
		// the field initializers.
		setValLoadData(BigDecimal.ZERO, BigDecimal.ZERO, "", BigDecimal.ZERO, null, null, null, null, null, null, null);
	}
	protected void setValLoadData(BigDecimal anno,
			BigDecimal mese,
			String tpiv,
			BigDecimal prog,
			String tpgi,
			String aapr,
			BigDecimal nonp,
			String manu,
			String emrc,
			String desg,
			String statbb){
		valANNOBB = anno;
		valMESEBB = mese;
		valTPIVBB = tpiv;
		valPROGBB = prog;
		valTPGIBB = tpgi;
		valAAPRBB = aapr;
		valNONPBB = nonp;
		valMANUBB = manu;
		valEMRCBB = emrc;
		valDESGBB = desg;
		valSTATBB = statbb;

	}

	
	private class SaveAction extends Action {
		public SaveAction() {
			super();
			this.setText(Messages.salva);
			this.setToolTipText(Messages.salva);
			this.setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(org.eclipse.ui.ISharedImages.IMG_ETOOL_SAVE_EDIT));
		}
		
		public void run() {
			TranslateProgressMonitorDialog monitor = new TranslateProgressMonitorDialog(Display.getCurrent().getActiveShell());
			monitor.open();
			// When the check fails, nothing is saved or reloaded and the dialog just closes.
			if(checkData()) {
			videoToDbExchange();
			doSave(null);
			
			// extra filter restricting the check to the saved, non-cancelled record
			String whereAgg="" ;
			whereAgg += " AND TPGIBB = "+quoteSqlLiteral(valTPGIBB);
			whereAgg += " AND AAPRBB = "+quoteSqlLiteral(valAAPRBB);
			// NONPBB is numeric, so it is appended without quotes.
			whereAgg += " AND NONPBB = "+valNONPBB.toString();
			whereAgg += " AND ANNUBB = "+0+" ";
			
			CheckSendingVatData.check(
					valANNOBB.toString(), valMESEBB.toString(), valMESEBB.toString(), valTPIVBB, valPROGBB.toString()
					,whereAgg,
					false);
		
			// Pending edits are dropped only after a save; the reload action keeps them.
			updatedValueMap.clear();
			loadData();
			
			// findView returns null when the transmission view is not open on the active page, so
			// there is nothing to refresh then.
			IViewPart view = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView("it.smi.adex.v.ImmediateSendingVatDataTransmission");
			if(view != null) {
				ImmediateSendingVatDataTransmissionView w = (ImmediateSendingVatDataTransmissionView)view;
				w.ricarica();
			}
			}
			monitor.close();
		}
		
	}
	
	private class ReloadAction extends Action {
		public ReloadAction() {
			super();
			this.setText(Messages.ricarica);
			this.setToolTipText(Messages.ricarica);
			this.setImageDescriptor(Images.getDescriptor("icons/arrow_refresh.png"));
		}
		
		public void run() {
			loadData();
		}
		
	}
		
}
