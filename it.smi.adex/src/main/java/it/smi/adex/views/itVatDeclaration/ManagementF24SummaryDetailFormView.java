/*
 * Shows an F24 record's two user-space text fields and its read-only debit total, and saves edits
 * to the user-space fields. The record comes from the static header set by setValLoadData.
 * loadData fills originalValueMap from the records through dbToVideoExchange and then copies it
 * into the widgets. isDirty copies the widget text into updatedValueMap and compares the two maps,
 * and persist writes the updated values into the V record and saves it. The save and reload
 * actions, the close prompt and the refresh event all run through isDirty, checkData, persist and
 * loadData. The header and confirmation flag are static and shared by every instance, so
 * setValLoadData must run before the view is created or refreshed.
 */
package it.smi.adex.views.itVatDeclaration;

import it.smi.adex.Images;
import it.smi.adex.Messages;
import it.smi.adex.entity.ManagementF24RecordM;
import it.smi.adex.entity.ManagementF24RecordV;
import it.smi.adex.entity.ManagementF24RecordVT;
import it.smi.adex.utils.Annotations;
import it.smi.adex.utils.UIUtils;
import it.smi.adex.utils.itVatDeclaration.ManagementF24Utils;
import it.smi.palmax.event.EventManager;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import javax.event.Observes;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.e4.xwt.XWT;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.nebula.widgets.formattedtext.BigDecimalFormatter;
import org.eclipse.nebula.widgets.formattedtext.FormattedText;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.ISaveablePart2;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

public class ManagementF24SummaryDetailFormView extends ViewPart implements ISaveablePart2 {

	public static final String ID = "it.smi.adex.v.ManagementF24SummaryDetail";


	private final Logger log = Logger.getLogger(ManagementF24SummaryDetailFormView.class);


	
	/**
	 * Values as last loaded, keyed by the enum names SPINFAGG, SPINFF24 and TOTDEB; isDirty
	 * compares them with updatedValueMap.
	 */
	private Map<String,Object> originalValueMap = new HashMap<String,Object>();
	// In updatedValueMap vengono salvati i valori dei campi della videata
	private Map<String,Object> updatedValueMap = new HashMap<String,Object>();

	private Label userSpaceLabel,userSpaceForF24Label,debitTotalBalanceLabel;
	private Text userSpaceText,userSpaceForF24Text;
	private FormattedText debitTotalBalanceText;
	private Action reload, save; 
	
	/**
	 * Shared by every instance of the view; when null, dbToVideoExchange loads empty strings and a
	 * zero total instead of reading records.
	 */
	private static it.smi.adex.data.SimpleRecord recHeader;
	
	/**
	 * Passed to ManagementF24Utils.isViewEnabled to decide whether the fields and the save action
	 * are enabled.
	 */
	private static boolean isRecOfConfirmPresent;
	
	/**
	 * Created by dbToVideoExchange only when a header record is set; persist writes the edits
	 * through loadValuesRecordV.
	 */
	ManagementF24RecordM loadValuesRecordM;
	ManagementF24RecordV loadValuesRecordV;
	ManagementF24RecordVT loadValuesRecordVT;
	
	/**
	 * Only stores the values; the view picks them up at its next loadData, for example on
	 * creation, reload or a refresh event.
	 */
	public static void setValLoadData(it.smi.adex.data.SimpleRecord rec, boolean isRecPresent) {
		recHeader = rec;
		isRecOfConfirmPresent = isRecPresent;
	}

	

	
	public ManagementF24SummaryDetailFormView() {
	}

	@Override
	public void createPartControl(Composite parent) {
		// Lets observerEvents receive refresh events; dispose removes the registration.
		EventManager.registerObserver(this);
		Control viewCtrl = UIUtils.createWidgetFromXWT(parent, ManagementF24SummaryDetailFormView.class, Messages.class);
					
		reload = new ReloadAction();
		getViewSite().getActionBars().getToolBarManager().add(reload);
		
		save = new SaveAction();
		getViewSite().getActionBars().getToolBarManager().add(save);
		
		// Widgets must be looked up before setLabel and loadData use them, and both actions must
		// exist before loadData, because setActionsEnabled calls them.
		loadWidgets(viewCtrl);
		
		setLabel();
		
	    
		// A database failure is only logged, so the fields keep whatever they showed before.
		try {
			loadData();
		} catch (SQLException e) {
			log.error(e.getMessage(), e);
		}
	}
		
	private void setLabel() {
		userSpaceLabel.setText(Messages.spazioadisposizionedellutente);
		// The "\r" splits the label text over two lines.
		userSpaceForF24Label.setText(Messages.spazioadisposizionedellutente+ "\r"+ Messages.peridentificazioneF24);
		debitTotalBalanceLabel.setText(Messages.saldototaleadebito);
	}

	private void loadWidgets(Control viewControl) {
		this.userSpaceLabel = (Label) XWT.findElementByName(viewControl, "userSpaceLabel");
		userSpaceText = (Text) XWT.findElementByName(viewControl, "userSpaceText");		
		this.userSpaceForF24Label = (Label) XWT.findElementByName(viewControl, "userSpaceForF24Label");
		userSpaceForF24Text = (Text) XWT.findElementByName(viewControl, "userSpaceForF24Text");	
		this.debitTotalBalanceLabel = (Label) XWT.findElementByName(viewControl, "debitTotalBalanceLabel");
		debitTotalBalanceText = new FormattedText((Text) XWT.findElementByName(viewControl, "debitTotalBalanceText"));
		// The pattern gives the total two decimal places and group separators.
		debitTotalBalanceText.setFormatter(new BigDecimalFormatter("-#,###,###,###,##0.00"));


        // Keeps the content at least 790 pixels wide, so a narrower view scrolls horizontally.
        ControlListener defFormCtrlAdap = new DefaultFormControlAdapter(790);
        Composite cmp = (Composite)XWT.findElementByName(viewControl,"layoutComposite");
        ScrolledComposite scmp = (ScrolledComposite)XWT.findElementByName(viewControl,"scrLayoutComposite");
        scmp.setContent(cmp);
        scmp.setMinSize(cmp.computeSize(SWT.DEFAULT, SWT.DEFAULT));
        scmp.addControlListener(defFormCtrlAdap);
	}	

	private class SaveAction extends Action {
		public SaveAction() {
			setText(Messages.salva);
			setToolTipText(Messages.salva);
			setImageDescriptor(PlatformUI.getWorkbench().getSharedImages()
					.getImageDescriptor(ISharedImages.IMG_ETOOL_SAVE_EDIT));
		}

		@Override
		public void run() {
			// isDirty also refreshes updatedValueMap from the fields, which persist then reads.
			if (!isDirty())
				return;
			if (checkData()) {
				if (!persist())
					return;
				// Clearing before the reload means later comparisons see only fresh widget text,
				// which isDirty refills.
				updatedValueMap.clear();
				try {
					loadData();
				} catch (SQLException e) {
					log.error(e.getMessage(), e);
				}
			}
		}

		@Override
		public boolean isEnabled() {
			return ManagementF24Utils.isViewEnabled(isRecOfConfirmPresent);
		}		
	}

	private class ReloadAction extends Action {
		public ReloadAction() {
			setText(Messages.ricarica);
			setToolTipText(Messages.ricarica);
			setImageDescriptor(Images.getDescriptor("icons/arrow_refresh.png"));
		}

		@Override
		public void run() {
			// If the form is dirty and the user confirms, the edits are saved first and a failed
			// save returns before reloading. If the user declines, loadData overwrites the edits.
			if (isDirty()
					&& MessageDialog.openConfirm(Display.getCurrent()
							.getActiveShell(), getTitle(),
							Messages.ilcontenutoestatomodificatoricarica)) {
				if (checkData()) {
					if (!persist())
						return;
					updatedValueMap.clear();
				}
			}
			try {
				loadData();
			} catch (SQLException e) {
				log.error(e.getMessage(), e);
			}
		}
		@Override
		public boolean isEnabled() {
			return true;
		}		
	}


	private void loadData() throws SQLException{
			dbToVideoExchange();
			setFieldsEnabled();
			setActionsEnabled(); 
			// dbToVideoExchange always puts all three keys, so after it these checks pass.
			if (originalValueMap.containsKey(ManagementF24RecordV.ManagementF24RecordVEnumStart.SPINFAGG.name()))
				userSpaceText.setText((String) originalValueMap.get(ManagementF24RecordV.ManagementF24RecordVEnumStart.SPINFAGG.name()));
			if (originalValueMap.containsKey(ManagementF24RecordV.ManagementF24RecordVEnumStart.SPINFF24.name()))
				userSpaceForF24Text.setText((String) originalValueMap.get(ManagementF24RecordV.ManagementF24RecordVEnumStart.SPINFF24.name()));	
			if (originalValueMap.containsKey(ManagementF24RecordM.ManagementF24RecordMEnum.TOTDEB.name()))
				debitTotalBalanceText.setValue(originalValueMap.get(ManagementF24RecordM.ManagementF24RecordMEnum.TOTDEB.name()));
	}

	private void setFieldsEnabled() {
		if(!ManagementF24Utils.isViewEnabled(isRecOfConfirmPresent)) {
			userSpaceText.setEnabled(false);
			userSpaceForF24Text.setEnabled(false);
			debitTotalBalanceText.getControl().setEnabled(false);
		} else {
			userSpaceText.setEnabled(true);
			userSpaceForF24Text.setEnabled(true);
			
			debitTotalBalanceText.getControl().setEnabled(true);
			// Enabled but not editable, so the total stays readable and selectable but cannot be
			// typed into.
			debitTotalBalanceText.getControl().setEditable(false);
		}
	}
	
	private void setActionsEnabled() {
		// Re-evaluates each overridden isEnabled and stores the result, so the toolbar items
		// follow the confirmation flag.
		reload.setEnabled(reload.isEnabled()); 
		save.setEnabled(save.isEnabled()); 
	}	

	@Override
	public void setFocus() {}

	
	/**
	 * Both records are loaded by the header's F24A000F.PROGID value, and their values replace the
	 * previous entries under the same keys.
	 */
	private void dbToVideoExchange() throws SQLException {
		if (Objects.nonNull(recHeader)) {
			loadValuesRecordM = new ManagementF24RecordM((recHeader.getBigDecimal("F24A000F.PROGID")));
			loadValuesRecordV = new ManagementF24RecordV((recHeader.getBigDecimal("F24A000F.PROGID")));
			
			originalValueMap.put(ManagementF24RecordV.ManagementF24RecordVEnumStart.SPINFAGG.name(), loadValuesRecordV.getUserSpace());
			originalValueMap.put(ManagementF24RecordV.ManagementF24RecordVEnumStart.SPINFF24.name(), loadValuesRecordV.getUserSpaceFor24());
			originalValueMap.put(ManagementF24RecordM.ManagementF24RecordMEnum.TOTDEB.name(), loadValuesRecordM.getTotalDebt());
		} else {
			originalValueMap.put(ManagementF24RecordV.ManagementF24RecordVEnumStart.SPINFAGG.name(), "");
			originalValueMap.put(ManagementF24RecordV.ManagementF24RecordVEnumStart.SPINFF24.name(), "");
			originalValueMap.put(ManagementF24RecordM.ManagementF24RecordMEnum.TOTDEB.name(), BigDecimal.ZERO);
		}
	}

	/**
	 * Copia i valori della videata in updatedValueMap
	 */
	private void videoToDbExchange() {
		// Only the two text fields are copied; the total is never edited, so TOTDEB never enters
		// this map.
		updatedValueMap.put(ManagementF24RecordV.ManagementF24RecordVEnumStart.SPINFAGG.name(), userSpaceText.getText());
		updatedValueMap.put(ManagementF24RecordV.ManagementF24RecordVEnumStart.SPINFF24.name(), userSpaceForF24Text.getText());
	}

	
	/**
	 * Save errors are logged and shown, and false is returned, so callers keep the edits when the
	 * save fails.
	 */
	private boolean persist() {
		
		// Relies on updatedValueMap already holding both keys, which a prior isDirty call fills.
		loadValuesRecordV.setUserSpace(updatedValueMap.get(ManagementF24RecordV.ManagementF24RecordVEnumStart.SPINFAGG.name()).toString());
		loadValuesRecordV.setUserSpaceFor24(updatedValueMap.get(ManagementF24RecordV.ManagementF24RecordVEnumStart.SPINFF24.name()).toString());
		try {
			loadValuesRecordV.save();
			return true;
		}catch (Exception e) {
			log.error(e.getMessage(), e);
			MessageDialog.openError(Display.getCurrent().getActiveShell(), getTitle(), e.getMessage());
			return false;
		}

	}
	
	
		
	/**
	 * Returns true for every input, so in the callers the persist branch always runs.
	 */
	private boolean checkData() {
			
		boolean result = true;
		// impementare eventuali controlli


		return result;
	}
			

	@Override
	public void doSave(IProgressMonitor monitor) {
		// aggiorno i valori
		persist();
	}
	@Override
	public void doSaveAs() {
	}

	@Override
	public boolean isDirty() {
		// As a side effect, refreshes updatedValueMap from the widgets.
		videoToDbExchange();
		boolean isDirty = false;
		// Only keys present in both maps are compared, so TOTDEB never makes the form dirty. For
		// example, an original SPINFAGG of "" against field text "ABC" fails equals and marks it
		// dirty.
		if (originalValueMap != null && updatedValueMap != null
				&& !originalValueMap.isEmpty() && !updatedValueMap.isEmpty()) {
			Iterator lineSetIt = originalValueMap.entrySet().iterator();
			while (lineSetIt.hasNext()) {
				Map.Entry dataValue = (Map.Entry) lineSetIt.next();
				String key = (String) dataValue.getKey();
				if (updatedValueMap.containsKey(key)) {
					if (!dataValue.getValue().equals(updatedValueMap.get(key))) {
						isDirty = true;
						break;
					}
				}
			}
		}
		return isDirty;
	}

	@Override
	public boolean isSaveAsAllowed() {
		return true;
	}

	@Override
	public boolean isSaveOnCloseNeeded() {
		return true;
	}

	@Override
	public int promptToSaveOnClose() {
		if (isDirty()) {
			MessageBox mb = new MessageBox(Display.getCurrent()
					.getActiveShell(), SWT.CANCEL | SWT.YES
					| SWT.NO);
			mb.setText(getTitle());
			mb.setMessage(Messages.ilcontenutoestatomodificato);
			int result = mb.open();
			switch (result) {
			case SWT.YES:
				// Saved here, so NO keeps the workbench from saving a second time.
				if (checkData()) {
					if (persist())
						return ISaveablePart2.NO;
				}
				// A failed check or save cancels the close, so the view stays open with the edits.
				return ISaveablePart2.CANCEL;
			case SWT.NO:
				return ISaveablePart2.NO;
			case SWT.CANCEL:
				return ISaveablePart2.CANCEL;
			default:
				return -1;
			}
		}
		return -1;
	}
	
	@Override
	public void dispose() {
		// Unregistered before disposal so no refresh event reaches disposed widgets.
		EventManager.removeObserver(this);
		super.dispose();
	}
	
	/**
	 * Reloads from the current static header without prompting, so unsaved field edits are
	 * overwritten.
	 */
	public void observerEvents(@Observes @Annotations.ManagementF24SummaryDetailRefresh Annotations.ManagementF24SummaryDetailRefreshEvent event) {
		try {
			loadData();
		} catch (SQLException e) {
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * Sizes the scrolled content to the viewport width, never below minWidth, at the height its
	 * layout needs for that width.
	 */
	class DefaultFormControlAdapter extends ControlAdapter {
	       
        private final int minWidth;
       
        DefaultFormControlAdapter(int minWidth) {
                this.minWidth = minWidth;
        }
       
        public void controlResized(ControlEvent e) {
                ScrolledComposite sc = (ScrolledComposite)e.widget;
                Composite content = (Composite)sc.getContent();
                Point scSize = sc.getSize();
                Point initial = content.computeSize(SWT.DEFAULT, SWT.DEFAULT);                
                if (initial.y > scSize.y){
                        initial = content.computeSize(scSize.x-sc.getVerticalBar().getSize().x-sc.getBorderWidth()*2, SWT.DEFAULT);
                } else {
                        initial = content.computeSize(scSize.x-sc.getBorderWidth()*2, SWT.DEFAULT);
                }
                if (initial.x<minWidth) initial.x = minWidth;
                content.setSize(initial);
                content.layout();
        }
	}
}
