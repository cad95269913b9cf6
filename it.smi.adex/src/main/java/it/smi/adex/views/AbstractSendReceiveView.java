/*
 * Abstract base for Eclipse views that list invoices for extraction and sending, with NORMAL as
 * the default extraction type and subclasses overriding it for self-billing. It offers a grid
 * reload guarded by the shared provider's dirty flag, license gating before send actions, and a
 * document-type change that goes through a dialog, a DB update and a single-row grid refresh.
 * Before extraction, checkOutdatedValue calls isThereOutdatedValue, which may route the user to
 * the nature mapping perspective or to the preferences. A key listener keeps advancedMode true
 * while Ctrl and Shift are both held.
 */
package it.smi.adex.views;

import it.smi.adex.Messages;
import it.smi.adex.contentproviders.AbstractSendReceiveContentProvider;
import it.smi.adex.contentproviders.generics.GenericsContentProvider;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.enums.Nature;
import it.smi.adex.preferences.ElectronicInvoiceExtractionSettingsPrefPage;
import it.smi.adex.utils.Articolo55Version;
import it.smi.adex.utils.FiscalityEnvironment;
import it.smi.adex.utils.StringUtils;
import it.smi.adex.utils.UIUtils;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.adex.utils.ixutils.DB;
import it.smi.adex.utils.ixutils.Utils;
import it.smi.adex.views.mapping.NatureExtensionView;
import it.smi.adex.widgets.GridWrapper;
import it.smi.adex.widgets.QueryColumnTracker;
import it.smi.palmax.enums.FilterOperator;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang.ArrayUtils;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.nebula.jface.gridviewer.GridTableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.WorkbenchException;
import org.eclipse.ui.part.ViewPart;

public abstract class AbstractSendReceiveView extends ViewPart {

	/**
	 * Static, so one provider is shared by every subclass instance; ricarica reads its dirty flag.
	 */
	public static AbstractSendReceiveContentProvider provider;
	
	public enum ExtractionType {
		/**
		 * effettua l'estrazione delle fatture normali (attive)
		 */
		NORMAL("V"),
		/**
		 * effettua l'estrazione delle auto-fatturazioni
		 */
		SELF_BILLING("A")
		;
		private String value;

		ExtractionType(String value) {
			this.value = value;
		}
		
		String getValue() {
			return value;
		}
	};

	protected GridTableViewer viewer;

	protected boolean advancedMode;
	
	/**
	 * Reloads only when nothing is unsaved or the user answers OK to the reload prompt. The
	 * tracker is refreshed in either case, even when the reload is declined.
	 */
	protected void ricarica() {
		if(
				(!provider.isDirty())	||
				(UIUtils.showReloadMessageBox(viewer.getGrid().getShell()) == SWT.OK)
		){
			GridWrapper.get(viewer).reload();
		}
		GridWrapper.get(viewer).getTrackerManager().refreshTracker();
	}
	
	/**
	 * Subclasses return SELF_BILLING to switch behaviour; the instance isSelfBilling and the
	 * document-type dialog derive from this value.
	 */
	public ExtractionType getExtractionType() {
		return ExtractionType.NORMAL;
	}

	public boolean isSelfBilling() {
		return getExtractionType().equals(ExtractionType.SELF_BILLING);
	}
	
	public static boolean isSelfBilling(ExtractionType et) {
		return et.equals(ExtractionType.SELF_BILLING);
	}
	
	protected String getNaturePerspID() {
		return "it.smi.adex.p.Nature";
	}
	
	/**
	 * The base module is checked first, and the B2B check runs only for self-billing when the base
	 * check passed. For example, with the base module valid, isSelfBilling true and B2B expired,
	 * the dialog opens and the method returns true.
	 */
	public static boolean isSendFunctionDisabled(String windowTitle, Shell shell, boolean isSelfBilling){	
		boolean expiredLicense = FiscalityEnvironment.isBaseModuleExpired();
				
		if (!expiredLicense){
			if(isSelfBilling){
				expiredLicense = FiscalityEnvironment.isB2BExpired();
			}
		}
		
		if(	expiredLicense	){
			MessageDialog.openInformation(shell, windowTitle, Messages.licenzascadutafunzionenoneeseguibilecontrollarelepreferenze);
			return true;
		}else{
			return false;
		}
	}

	public static void openSkippedInvoiceMessage(boolean isSkippedInvoices, String windowTitle, Shell shell) {
		if(isSkippedInvoices) {
			MessageDialog.openInformation(shell, windowTitle, 
					Messages.licenzaftescadutaperalcunidocumentilafunzionenoneeseguibile);
		}
		
	}

	/**
	 * Returns true only when the current time is strictly after the given date. A non-Date
	 * argument fails the cast and null fails compareTo; both are caught and give false.
	 */
	public static boolean isOnTime(Object object) {
		try {
			Date df = (Date)object;
			if(Utils.now().getTime().compareTo(df) > 0)
				return true;
			else
				return false;				
		} catch (Exception e1) {
			e1.printStackTrace();
			return false;
		}
	}

	/**
	 * The parameters are column names of the selected record, not values, and a record must be
	 * selected. After confirmation, a successful DB update re-reads the invoice and refreshes only
	 * TIPODOC on that row. A false result shows a warning, and exceptions are shown in an error
	 * dialog.
	 */
	public void manageChangeDocumentType(String TIPODOC, String DATA_FATT, String NUMEFATT, String CLIENTE,
			String RAG_SOC, String PROGID, String STATE_FIELD) {

		IStructuredSelection sel= (IStructuredSelection)viewer.getSelection();
		SimpleRecord sr =  (SimpleRecord)sel.getFirstElement();
		if(InvoiceDocumentTypeChangerDialog.open(viewer.getGrid().getShell(), 
					sr.getString(TIPODOC), 
					sr.getString(NUMEFATT), 
					QueryColumnTracker.localeDateFormat8.format(sr.get(DATA_FATT)), 
					sr.getString(CLIENTE), 
					sr.getString(RAG_SOC), 
					isSelfBilling()
					)){					
			
			try {
				if ( DB.setInvoiceDocumentType(
							InvoiceDocumentTypeChangerDialog.getNewDocumentType(), 
							sr.getBigDecimal(PROGID).intValue(), 
							"T")
				) {
					DB.getInvoiceData(sr.getBigDecimal(PROGID).intValue()).ifPresent(
							i -> { 
								sr.set(TIPODOC, i.getTipodocumento());
								viewer.update(sr, null);
							});
				}
				else {
					MessageDialog.openWarning(
							viewer.getGrid().getShell(), 
							Messages.modificatipodocumento, 
							Messages.tipodocumentononmodificato
					);
				}									
			}catch(Exception e1) {
				e1.printStackTrace();
				MessageDialog.openError(
						viewer.getGrid().getShell(), 
						Messages.modificatipodocumento, 
						Messages.errore + "\n" + e1.getMessage()
						
				);
			}
		}
	}
	
	/**
	 * Shows the perspective with the given id in the active window; a WorkbenchException is
	 * printed and gives false.
	 */
	public boolean openPerspective(String viewID) {
		IWorkbench workbench = PlatformUI.getWorkbench();
		IWorkbenchWindow window = workbench.getActiveWorkbenchWindow();
		
		try {
			workbench.showPerspective(viewID,window);
			return true;
		} catch (WorkbenchException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * A true result means the caller should stop. The perspective is captured now and closed
	 * through asyncExec, so the close runs after the current event, and it is always the
	 * perspective that was active at the time of the check. When the caller may continue and the
	 * version check fails, the shown start date is one day before newVersionExclusiveDate.
	 */
	protected boolean checkOutdatedValue() {
		if (isThereOutdatedValue()) {
			IPerspectiveDescriptor pd = PlatformUI	.getWorkbench()
						.getActiveWorkbenchWindow()
						.getActivePage()
						.getPerspective();
			PlatformUI.getWorkbench().getDisplay().asyncExec(() -> {		
			PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().closePerspective(pd, true, false);
			});			
			return true;
		}else {
			if(!Articolo55Version.isVersionV121()) {
				// avvisa della data di avvio del nuovo tracciato
				Calendar calAvvio = Calendar.getInstance();
				calAvvio.setTime(Articolo55Version.newVersionExclusiveDate.getTime());
				calAvvio.add(Calendar.DATE, -1);
				String dataAvvio = QueryColumnTracker.localeDateFormat8.format(calAvvio.getTime());
				MessageDialog.openInformation(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
						Messages.estraieinvia,
						String.format(Messages.nuovotracciatononattivo,dataAvvio));
			}
			return false;
		}
	}
	
	/**
	 * Returns true when the caller must stop. Values count as outdated when the DB has document
	 * types mapped to invalid natures, or when the configured comment nature, trimmed, is one of
	 * the invalid values. If the user accepts the dialog, the fix screen opens asynchronously and
	 * the result is true. If the user declines, the result is true only during the exclusive
	 * period.
	 */
	protected boolean isThereOutdatedValue() {
		Nature[] invNatures = Nature.getInvalidNatures();
		
		if (invNatures != null && invNatures.length != 0 ) {
			Object[] invNature = Arrays	.stream(invNatures)
										.map(Nature::getValue)
										.toArray(n -> new Object[n]);
			boolean natMap = DB.isThereAnyOutdatedDocumentType(invNature);
			
			String actNat = SettingsUtils.getInstance().getNaturaPerCommenti();
			if(
				natMap ||
				(
					!StringUtils.isEmpty(actNat) &&
					ArrayUtils.contains(invNature, actNat.trim())
				)
			) {
				String message;
				
				// When both conditions hold, the nature mapping message wins over the preferences
				// message.
				if (natMap) {
					message = Messages.sivuoleaccedereallanagraficatiponaturaperverificarelamappaturadeicodici; 
				}else {
					message = Messages.sivuoleaccedereallepreferenzeperverificarelamappaturadeltiponatura;
				}
				
				if (Articolo55Version.isV121ExclusiveTime()) {
					// During the exclusive period the fix is mandatory, so that notice is placed
					// first.
					message = Messages.enecessariocorreggerelemappatureperpotercontinuare + "\n" + message ;
				}
				
				if(
					WantWithPreferenceLinkDialog.open(
						Messages.estraieinvia,
						String.format(Messages.sonopresentideitipinaturachedalnonsarannopiuutilizzabili, QueryColumnTracker.localeDateFormat8.format(Articolo55Version.newVersionExclusiveDate.getTime())) + "\n" + 
						message, 
						ElectronicInvoiceExtractionSettingsPrefPage.ID, 
						Messages.impostazioniestrazione, 
						Articolo55Version.isV121ExclusiveTime()
					)
				) {
					if (natMap) {
						PlatformUI.getWorkbench().getDisplay().asyncExec(() -> {
							openInvalidNature(invNature);
						});
					}else {
						PlatformUI.getWorkbench().getDisplay().asyncExec(() -> {
							WantWithPreferenceLinkDialog.openPreferenceDialog(
									ElectronicInvoiceExtractionSettingsPrefPage.ID
									);		
						});
					}
					
					return true;
				}else {
					if(Articolo55Version.isV121ExclusiveTime()) {
						return true;
					}else {
						return false;
					}
				}
			}else {
				return false;//Posso andare avanti
			}
		} else {
			return false; //Posso andare avanti
		}					
	}

	/**
	 * Opens the nature perspective, then filters the NatureExtension view on FTPAN55F.TABPACI to
	 * the invalid values. Any failure, such as the view not being found, is printed and ignored.
	 */
	protected void openInvalidNature(Object[] invNature) {
		try {
			openPerspective(getNaturePerspID());
			NatureExtensionView natureMapView = (NatureExtensionView) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView("it.smi.adex.v.NatureExtension");
			natureMapView.setFilter(new GenericsContentProvider.ColumnFilter("FTPAN55F.TABPACI", FilterOperator.InSet, invNature));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public class AdvancedModeCheck extends KeyAdapter{
		@Override
		public void keyPressed(KeyEvent e) {
			// On press, SWT's stateMask does not yet include the key being pressed, so that key's
			// modifier bits are added. For example, holding Ctrl and pressing Shift gives
			// CTRL|SHIFT, and advancedMode becomes true.
			int state = e.stateMask | (e.keyCode & SWT.MODIFIER_MASK);
			advancedMode =((state & SWT.SHIFT) != 0) && ((state & SWT.CTRL) != 0); 
			System.out.println("advancedMode :" + advancedMode);
			super.keyPressed(e);
		}
		@Override
		public void keyReleased(KeyEvent e) {
			// On release, stateMask still includes the released key, so its modifier bits are
			// removed. For example, releasing Shift from CTRL|SHIFT leaves CTRL, and advancedMode
			// becomes false.
			int state = e.stateMask & ~(e.keyCode & SWT.MODIFIER_MASK);
			advancedMode =((state & SWT.SHIFT) != 0) && ((state & SWT.CTRL) != 0); 
			System.out.println("advancedMode :" + advancedMode);
			super.keyReleased(e);
		}
	}

	protected MenuItem popupRecheckDiscardedInvoice;
}
