/*
 * Base for an editable form view with reload, insert and save toolbar actions; subclasses move
 * values between widgets and record and persist them. Dirty tracking compares originalValueMap
 * with updatedValueMap, which videoToDbExchange is expected to fill from the screen. Insert and
 * save follow the same order: read the screen, run checkData, persist, clear updatedValueMap, then
 * call loadData, which refreshes the action states. The header, record and confirm flag are static
 * and shared across instances. Period values are converted between Date and yyyyMM BigDecimal.
 */
package it.smi.adex.views.itVatDeclaration;

import it.smi.adex.Images;
import it.smi.adex.Messages;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.utils.Annotations;
import it.smi.adex.utils.itVatDeclaration.ManagementF24Utils;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.event.Event;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.ui.ISaveablePart2;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

public abstract class ManagementF24GenericSectionForm extends ViewPart implements ISaveablePart2 {

  	private final Logger log = Logger.getLogger(ManagementF24GenericSectionForm.class);
  	/**
  	 * Values as loaded. A key is compared only when it is present in both maps.
  	 */
  	protected Map<String, Object> originalValueMap = new HashMap<String, Object>();
  	protected Map<String, Object> updatedValueMap = new HashMap<String, Object>();
  	
	private final Event<Annotations.ManagementF24CheckListRefreshEvent> eventCheckList = new Event<Annotations.ManagementF24CheckListRefreshEvent>(Annotations.ManagementF24CheckListRefresh.class);

	private Action reload;
	private Action insert;
	private Action save;
  	
	private static SimpleRecord recHeader; 
	private static SimpleRecord record;
	
	/**
	 * Primitive, so it starts as false. It is kept apart from the Boolean of the same name in
	 * ManagementF24GenericSection.
	 */
	private static boolean isRecOfConfirmPresent;
	
  	/**
  	 * Only creates the toolbar actions; the form widgets come from subclasses. loadData later
  	 * needs these actions to be non-null.
  	 */
  	public void createPartControl(Composite parent) {
  	
  		//reload ToolBar
  		reload = new ReloadAction();
  		getViewSite().getActionBars().getToolBarManager().add(reload);
  		
  		//new ToolBar
  		insert = new InsertAction();
  		getViewSite().getActionBars().getToolBarManager().add(insert);
  		
  		//save ToolBar
  		save = new SaveAction();
  		getViewSite().getActionBars().getToolBarManager().add(save);
  	
  	}
	
	public void doSave(IProgressMonitor monitor) {
		persist(false);
	}
	
	/**
	 * Persists as an insert, then sets the checklist filter with false and fires a refresh.
	 */
	private void doInsert() {
		persist(true);
		
		ManagementF24CheckListView.setFilter(ManagementF24GenericSectionForm.getRecHeader(), false);
		
		Annotations.ManagementF24CheckListRefreshEvent refreshCheckList = new Annotations.ManagementF24CheckListRefreshEvent();
		eventCheckList.fire(refreshCheckList);
	}
	
  	public void doSaveAs() {}

  	/**
  	 * Calls videoToDbExchange first so updatedValueMap matches the screen; every caller triggers
  	 * that read. It returns false when there is no record or either map is empty. Values are
  	 * compared with equals, so BigDecimal 10 and 10.00 differ by scale and count as changed.
  	 */
  	public boolean isDirty() {
  		videoToDbExchange();
  		boolean isDirty = false;
  		if (getRecord() == null) {
  			return false;
  		}
  		
  		if(originalValueMap != null && updatedValueMap != null && !originalValueMap.isEmpty() && !updatedValueMap.isEmpty()) {
  			Iterator it = originalValueMap.entrySet().iterator();
  			while(it.hasNext()) {
  				Map.Entry dataValue = (Map.Entry)it.next();
				String key = (String) dataValue.getKey();
				
				if(updatedValueMap.containsKey(key)) {
					if(!(dataValue.getValue().equals(updatedValueMap.get(key)))) {
						isDirty = true;
						break;
					}
				}
			}
  		}
  		return isDirty;
  	}

  	public boolean isSaveAsAllowed() {
  		return true;
  	}

  	public boolean isSaveOnCloseNeeded() {
  		return true;
  	}

  	/**
  	 * Returns NO when there is nothing unsaved. On YES, the save runs only if checkData passes.
  	 */
  	public int promptToSaveOnClose() {
  		int result = ISaveablePart2.NO;
  		if (isDirty()) {
  			MessageBox mb = new MessageBox(Display.getCurrent().getActiveShell(), SWT.YES | SWT.NO | SWT.CANCEL);
  			mb.setText(getTitle());
  			mb.setMessage(Messages.ilcontenutoestatomodificato);
  			int style = mb.open();
  			switch (style) {
  				case SWT.YES:
  					// When checkData fails, the YES answer becomes CANCEL, which keeps the view
  					// open with its edits.
  					result = checkData() ? ISaveablePart2.YES : ISaveablePart2.CANCEL;
  					break;
  				case SWT.NO:
  					result = ISaveablePart2.NO;
  					break;
  				case SWT.CANCEL:
  					result = ISaveablePart2.CANCEL;
  					break;
  			}
  		}
  		return result;
  	}
	  	
  	/**
  	 * Sizes a ScrolledComposite's content to the visible width and never narrower than minWidth.
  	 * Example: width 600, border 1, vertical bar 17 and content taller than the viewport give a
  	 * width hint of 600 - 17 - 2 = 581. With minWidth 700 the width becomes 700, so the content
  	 * scrolls horizontally.
  	 */
  	class DefaultFormControlAdapter extends ControlAdapter {
  		private final int minWidth;
    	DefaultFormControlAdapter(int minWidth) {
    		this.minWidth = minWidth;
    	}
    	public void controlResized(ControlEvent e) {
    		// Must be attached to a ScrolledComposite whose content is a Composite, or these casts
    		// fail.
    		ScrolledComposite sc = (ScrolledComposite)e.widget;
    		Composite content = (Composite)sc.getContent();
    		Point scSize = sc.getSize();
    		Point initial = content.computeSize(SWT.DEFAULT, SWT.DEFAULT);
    		if (initial.y > scSize.y) 
    			initial = content.computeSize(scSize.x - sc.getVerticalBar().getSize().x - sc.getBorderWidth() * 2, SWT.DEFAULT);
    		else 
    			initial = content.computeSize(scSize.x - sc.getBorderWidth() * 2, SWT.DEFAULT);
    		if (initial.x < minWidth) initial.x = minWidth;
    		content.setSize(initial);
    		content.layout();
    	}
  	}
  	
  	public void setFocus() {}
  
  	/**
  	 * Here it only refreshes the enabled states of the actions; an override that does not call
  	 * super skips that on every reload, insert and save.
  	 */
  	public void loadData() throws SQLException {
  		setActionsEnabled();
  	}
  	
  	private class InsertAction extends Action {
  		public InsertAction() {
  			setText(Messages.nuovo);
  			setToolTipText(Messages.nuovo);
  			setImageDescriptor(Images.getDescriptor("icons/add.png"));
  		}
  
  		/**
  		 * Unlike save, there is no dirty check, so an insert runs even when nothing was edited, as
  		 * long as checkData passes.
  		 */
  		public void run() {
  			videoToDbExchange();
	  		if (checkData()) {
	  			doInsert();
				updatedValueMap.clear();
				
	  			try {
					loadData();
				} catch (SQLException e) {
					log.error(e.getMessage());
					MessageDialog.openError(Display.getCurrent().getActiveShell(), getTitle(), e.getMessage());
				}
	  		}
  		}
  		
  		public boolean isEnabled() {
  			return ManagementF24Utils.isViewEnabled(ManagementF24GenericSectionForm.isRecOfConfirmPresent());
  		}
  	}
  	
  	private class SaveAction extends Action {
  		public SaveAction() {
  			setText(Messages.salva);
  			setToolTipText(Messages.salva);
  			setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_ETOOL_SAVE_EDIT));
  		}
  
  		public void run() {
  			// isDirty also reads the screen, so checkData below sees the current values.
  			if (!isDirty()) return;
  			if (checkData()) {
  				doSave(null);
  	  			updatedValueMap.clear();
  	  			try {
					loadData();
				} catch (SQLException e) {
					log.error(e.getMessage());
					MessageDialog.openError(Display.getCurrent().getActiveShell(), getTitle(), e.getMessage());
				}
  			}
  		}
  
  		public boolean isEnabled() {
  			return ManagementF24Utils.isViewEnabled(ManagementF24GenericSectionForm.isRecOfConfirmPresent());
  		}
  	}
	  	
  	private class ReloadAction extends Action {
  		public ReloadAction() {
  			setText(Messages.ricarica);
  			setToolTipText(Messages.ricarica);
  			setImageDescriptor(Images.getDescriptor("icons/arrow_refresh.png"));
  		}
  
  		public void run() {		
  			ricarica();
  		}
  		  	
  		public boolean isEnabled() {
  			return true;
  		}
  	}
  	  	
  	protected void ricarica() {
  		// Saves only when the content is dirty, the user confirms and checkData passes. loadData
  		// then runs in every case, so declining or failing the check discards the edits on screen.
  		if (isDirty() && MessageDialog.openConfirm(Display.getCurrent().getActiveShell(), this.getTitle(), Messages.ilcontenutoestatomodificatoricarica)) {
  			if (checkData()) {
	  			doSave(null);
				updatedValueMap.clear();
  			}
  		}
  		try {
			loadData();
		} catch (SQLException e) {
			log.error(e.getMessage());
			MessageDialog.openError(Display.getCurrent().getActiveShell(), this.getTitle(), e.getMessage());
		}
  	}
  	
  	/**
  	 * Blanks every value already in originalValueMap: text values become "" and all others
  	 * BigDecimal.ZERO. Used when the loaded record is new.
  	 */
  	protected void resetOriginalValues() {
  		originalValueMap.replaceAll((key, value) -> value instanceof String ? "" : BigDecimal.ZERO);
  	}
  	
  	protected boolean checkData() {
  		return true;
  	}  	
  	
  	/**
  	 * Needs createPartControl to have run, because all three actions are created there.
  	 */
  	private void setActionsEnabled() {
  		reload.setEnabled(reload.isEnabled());
  		insert.setEnabled(insert.isEnabled());
  		save.setEnabled(save.isEnabled());
  	}  	
  	
  	protected abstract void dbToVideoExchange();
  
  	protected abstract void videoToDbExchange();

  	protected abstract void persist(boolean isInsert);

	public static SimpleRecord getRecHeader() {
		return recHeader;
	}

	public static void setRecHeader(SimpleRecord recHeader) {
		ManagementF24GenericSectionForm.recHeader = recHeader;
	}

	public static SimpleRecord getRecord() {
		return record;
	}

	public static void setRecord(SimpleRecord record) {
		ManagementF24GenericSectionForm.record = record;
	}

	public static boolean isRecOfConfirmPresent() {
		return isRecOfConfirmPresent;
	}

	public static void setRecOfConfirmPresent(boolean isRecOfConfirmPresent) {
		ManagementF24GenericSectionForm.isRecOfConfirmPresent = isRecOfConfirmPresent;
	}
	
	/**
	 * Converts a Date to a yyyyMM number; null gives ZERO. Example: 15 March 2024 gives "2024" +
	 * "03", so 202403. The argument must be a java.util.Date, or the cast fails.
	 */
	public BigDecimal setPeriodToDB(Object periodValue) {

		Date periodRiferDate = (Date) periodValue;
		
		//conversione data a BigDecimal
		
		BigDecimal periodRifer = BigDecimal.ZERO;
		
		if(periodRiferDate != null) {
    	java.sql.Date date = new java.sql.Date(periodRiferDate.getTime());
    	
    	LocalDate periodRiferLocalDate = date.toLocalDate();
    	
    	// Get the month value from the LocalDate object
    	int mesePeriodRifer = periodRiferLocalDate.getMonthValue();
    	int annoPeriodRifer = periodRiferLocalDate.getYear();
    	
    	// Concatenate the year and month values            
    	String periodRiferString = String.format("%04d", annoPeriodRifer) + String.format("%02d", mesePeriodRifer);
    	
    	periodRifer = new BigDecimal(periodRiferString);
		}
		return periodRifer;
	}
	
	/**
	 * Inverse of setPeriodToDB; zero gives null. Example: 202403 splits into year "2024" and month
	 * "03", giving 1 March 2024 as a java.sql.Date. The argument must be non-null and its text
	 * must start with six digits.
	 */
	public Date setPeriodToDisplay(BigDecimal periodRifer) {

		Date periodRiferDate;

		if (periodRifer.compareTo(BigDecimal.ZERO) !=0 ) {
			
			String periodRiferString = periodRifer.toString();
			String mesePeriodRiferString = periodRiferString.substring(4, 6);
			int mesePeriodRifer = Integer.parseInt(mesePeriodRiferString);
			String annoPeriodRiferString = periodRiferString.substring(0, 4);
			int annoPeriodRifer = Integer.parseInt(annoPeriodRiferString);
			
			periodRiferDate = java.sql.Date.valueOf(LocalDate.of(annoPeriodRifer, mesePeriodRifer, 01));
			
		} else
			periodRiferDate = null;
		
		return periodRiferDate;
	}

	/**
	 * Hides the view with this id when it is open in the active page. While the workbench closes
	 * there may be no active window, and then nothing is done.
	 */
	protected static void hideView(String id) {
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		IWorkbenchPage wp = window != null ? window.getActivePage() : null;
		IViewPart view = wp != null ? wp.findView(id) : null;
		if (view != null)
			wp.hideView(view);
	}
}
