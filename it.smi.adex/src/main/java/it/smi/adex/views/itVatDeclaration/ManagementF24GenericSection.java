/*
 * Shows a read-only grid of records, with a toolbar confirm action and a popup menu to delete or
 * export rows. Subclasses supply the row deletion and the section confirmation. The header record
 * and the confirm flag are static, so every instance of this class shares them. After a delete or
 * a confirm, the view calls ManagementF24CheckListView.setFilter with the shared header and fires
 * a checklist refresh event. Period columns stored as yyyyMM numbers are shown as MM/yyyy text.
 */
package it.smi.adex.views.itVatDeclaration;

import it.smi.adex.Images;
import it.smi.adex.Messages;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.enums.WithDescription;
import it.smi.adex.utils.Annotations;
import it.smi.adex.utils.StringUtils;
import it.smi.adex.utils.itVatDeclaration.ManagementF24Utils;
import it.smi.adex.views.mapping.AbstractExtensionProvider;
import it.smi.adex.views.mapping.AbstractExtensionView;
import it.smi.adex.widgets.GridWrapper;
import it.smi.adex.widgets.grid.export.GridExportDialog;
import it.smi.palmax.event.EventManager;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.text.ParseException;

import javax.event.Event;

import org.apache.log4j.Logger;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.nebula.jface.gridviewer.GridTableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

public abstract class ManagementF24GenericSection extends AbstractExtensionView{
	
	private final Logger log = Logger.getLogger(ManagementF24GenericSection.class);
		
	/**
	 * Fired only after a popup delete; the confirm action fires the separate event field below,
	 * which is of the same type.
	 */
	private final Event<Annotations.ManagementF24CheckListRefreshEvent> eventCheckList = new Event<Annotations.ManagementF24CheckListRefreshEvent>(Annotations.ManagementF24CheckListRefresh.class);
	private AbstractExtensionProvider provider;
	
	private static SimpleRecord recHeader;
	
	/**
	 * Boxed Boolean that stays null until setRecOfConfirmPresent is called; passed to
	 * ManagementF24Utils.isViewEnabled to decide whether delete and confirm are enabled.
	 */
	private static Boolean isRecOfConfirmPresent;
	
	private Action confirmData;
	
	private final Event<Annotations.ManagementF24CheckListRefreshEvent> event = new Event<Annotations.ManagementF24CheckListRefreshEvent>(Annotations.ManagementF24CheckListRefresh.class);

	/**
	 * Full field names of the two period columns; updateCellAttribute reformats only when both are
	 * non-empty, so both must be set through setPeriodFullFieldName.
	 */
	private String periodFullFieldNameTo;

	private String periodFullFieldNameFrom;

	/**
	 * Needs createPartControl to have run, since confirmData is created there. Because isEnabled
	 * is overridden to compute from the static flag, setEnabled(isEnabled()) pushes the current
	 * state to the toolbar after the reload.
	 */
	protected void ricarica() {
		super.ricarica();
		getViewViewer().getGrid().setSelection(0);
		confirmData.setEnabled(confirmData.isEnabled());
	}	
	
	protected void setValue(final SimpleRecord recordHeader) {
		ManagementF24GenericSection.setRecHeader(recordHeader);
	}
	
	public void setprovider(final AbstractExtensionProvider provider) {
		this.provider=provider;		
	}
	
	protected abstract boolean deleteRow(final SimpleRecord row);
	
	protected abstract void confirmSection() throws SQLException;
	
	@Override
	public void createPartControl(Composite parent) {
		super.createPartControl(parent);
		EventManager.registerObserver(this);
		getViewViewer().getGrid().setSelection(0);
		//SUBMIT
		confirmData =new ConfirmDataAction();
		getViewSite().getActionBars().getToolBarManager().add(confirmData);				
		
		Menu menuPopup = new Menu(getViewViewer().getControl());
		getViewViewer().getControl().setMenu(menuPopup);
		final MenuItem popupDelete = new MenuItem(menuPopup, SWT.NONE);
		popupDelete.setText(Messages.elimina);	    		    			
		popupDelete.setImage(Images.get(Images.DELETE));
		
		final MenuItem popupExport = new MenuItem(menuPopup, SWT.NONE);
		popupExport.setText(Messages.esportadati);
		popupExport.setImage(Images.get(Images.EXPORT));
		
		menuPopup.addMenuListener(new MenuListener() {
			@Override
			public void menuShown(MenuEvent menuEvent) {
				// Delete stays disabled on an empty selection; export is never disabled.
				boolean enableDelete = true;
				
				Object[] objs = ((IStructuredSelection)getViewViewer().getSelection()).toArray();
				if (objs.length==0) {
					popupDelete.setEnabled(false);
				} else {					
					enableDelete = ManagementF24Utils.isViewEnabled(isRecOfConfirmPresent());				
					popupDelete.setEnabled(enableDelete);	    		
				}
			}
			
			@Override
			public void menuHidden(MenuEvent menuEvent) {}
		});
		
		popupDelete.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				// Declining the question returns before any row is touched.
				if (!MessageDialog.openQuestion(getViewViewer().getGrid().getShell(), getTitle(), Messages.messconfermacancellazioneimmobili347)) {
					return;
				}
				IStructuredSelection ss = (IStructuredSelection)getViewViewer().getSelection();
				Object[] objs = ss.toArray();
				boolean showMessage = false;				
				// Selected objects that are not SimpleRecord are skipped, and every row is tried
				// even after a failure. Failures are reported once, by a single error dialog after
				// the loop.
				for (Object obj : objs) {
					if (obj instanceof SimpleRecord) {
						SimpleRecord record = (SimpleRecord)obj;
						boolean isOk = deleteRow(record);
						if (!isOk) {
							showMessage = true;
						}
					}
				}
								
				if (showMessage) MessageDialog.openError(getViewViewer().getGrid().getShell(), getTitle(), Messages.errorenellaproceduradicancellazione);
				
				// The grid is reloaded first, then the checklist filter is set with false and the
				// refresh event is fired.
				ricarica();	
				ManagementF24CheckListView.setFilter(getRecHeader(), false);
				
				Annotations.ManagementF24CheckListRefreshEvent refreshCheckList = new Annotations.ManagementF24CheckListRefreshEvent();
				eventCheckList.fire(refreshCheckList);
			}
			
			public void widgetDefaultSelected(SelectionEvent e) {}
		});
				
		popupExport.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				GridExportDialog ed = new GridExportDialog(GridWrapper.get(getViewViewer()), false);
				ed.open();				
			}

			public void widgetDefaultSelected(SelectionEvent e) {}
		});
	}
	
	@Override
	public boolean isSelectFirstRecordActive() {
		return true;
	}

	@Override
	protected EditingSupport getMapEditingSupport(GridTableViewer viewer, int idxCol, AbstractExtensionProvider abstractExtensionProvider) {
		return null;
	}

	@Override
	protected boolean checkData() {
		return false;
	}

	@Override
	public AbstractExtensionProvider getProvider() {
		return provider;
	}

	@Override
	protected WithDescription getMappingDescription(String val) {
		return null;
	}

	@Override
	protected boolean isReadOnly() {
		return true;
	}

	@Override
	protected void defineMetadata() {}

	/**
	 * Takes the "from" name first and the "to" name second, matching the field order.
	 */
	public void setPeriodFullFieldName(String periodFullFieldNameFrom, String periodFullFieldNameTo) {

		this.periodFullFieldNameFrom = periodFullFieldNameFrom;
		this.periodFullFieldNameTo = periodFullFieldNameTo;		
	}
	
	@Override
	public void updateCellAttribute(SimpleRecord element, int position, ViewerCell cell) {
		
		// Worked example: a from-field holding BigDecimal 202403 becomes "202403", is parsed as
		// yyyyMM and is shown as "03/2024". A null or zero value shows "", and a parse failure is
		// logged and also shows "". The value must be a BigDecimal, or the cast fails.
		// SimpleDateFormat is lenient by default, so 202413 would show as "01/2025".
		if (StringUtils.isNotEmpty(periodFullFieldNameFrom) && StringUtils.isNotEmpty(periodFullFieldNameTo)) {
						
			// The text is written at the column index of the period field, not at the given
			// position, so each call rewrites both period columns of the row.
			if(element.getMetadata().getMetadata(periodFullFieldNameFrom).getFullFieldName().equals(periodFullFieldNameFrom)) {
			    Object value = element.get(periodFullFieldNameFrom);	
			    
			    if(value != null && ((BigDecimal)value).compareTo(BigDecimal.ZERO)!=0) {
			    	
			    	String periodString = value.toString();
			    	java.text.DateFormat dateFormat = new java.text.SimpleDateFormat("yyyyMM");
			    	java.util.Date period = null;
					try {
						period = dateFormat.parse(periodString);
					} catch (ParseException e) {
						log.error("Errore in conversione periodo da: " + e);
					}
				    
					cell.getViewerRow().setText(element.getMetadata().getMetadataIndex(periodFullFieldNameFrom),period!=null?new java.text.SimpleDateFormat("MM/yyyy").format(period):"");
						
			    } else
			    	cell.getViewerRow().setText(element.getMetadata().getMetadataIndex(periodFullFieldNameFrom),"");
			}

			// Same conversion as above, applied to the "to" field.
			if(element.getMetadata().getMetadata(periodFullFieldNameTo).getFullFieldName().equals(periodFullFieldNameTo)) {
			    Object value = element.get(periodFullFieldNameTo);	
			    
			    if(value != null && ((BigDecimal)value).compareTo(BigDecimal.ZERO)!=0) {
			    	
			    	String periodString = value.toString();
			    	java.text.DateFormat dateFormat = new java.text.SimpleDateFormat("yyyyMM");
			    	java.util.Date period = null;
					try {
						period = dateFormat.parse(periodString);
					} catch (ParseException e) {
						log.error("Errore in conversione periodo a: " + e);
					}
				    
					cell.getViewerRow().setText(element.getMetadata().getMetadataIndex(periodFullFieldNameTo),period!=null?new java.text.SimpleDateFormat("MM/yyyy").format(period):"");
						
			    } else
			    	cell.getViewerRow().setText(element.getMetadata().getMetadataIndex(periodFullFieldNameTo),"");
			}
		}
	}
	
	/**
	 * Toolbar action that runs the subclass confirmation after the user agrees.
	 */
	private class ConfirmDataAction extends Action {
		public ConfirmDataAction() {
			setText(Messages.conferma);
			setToolTipText(Messages.conferma);
			setImageDescriptor(Images.getDescriptor("icons/tick_green_big.gif"));
		}
		
		
		public void run() {
			try {
				if (!MessageDialog.openQuestion(Display.getCurrent().getActiveShell(), getTitle(), Messages.messinfasediconfermadati347)) {
					return;
				}
				// If confirmSection throws SQLException, the filter and the refresh event below
				// are skipped and the error is only logged, with no dialog.
				confirmSection();

				// Passes true here, while the delete path passes false.
				ManagementF24CheckListView.setFilter(getRecHeader(), true);

				Annotations.ManagementF24CheckListRefreshEvent refreshCheckList = new Annotations.ManagementF24CheckListRefreshEvent();				
				event.fire(refreshCheckList);
				
			} catch (SQLException e) {
				log.error("errore in conferma dati anagrafici " + e.getMessage());
			}
		}

		@Override
		public boolean isEnabled() {
			return ManagementF24Utils.isViewEnabled(isRecOfConfirmPresent());
		}
		
	}

	public static SimpleRecord getRecHeader() {
		return recHeader;
	}

	/**
	 * Static, so a header set by one section is seen by every other instance of this class;
	 * setValue is a shortcut to this setter.
	 */
	public static void setRecHeader(SimpleRecord recHeader) {
		ManagementF24GenericSection.recHeader = recHeader;
	}

	public static Boolean isRecOfConfirmPresent() {
		return isRecOfConfirmPresent;
	}

	public static void setRecOfConfirmPresent(Boolean isRecOfConfirmPresent) {
		ManagementF24GenericSection.isRecOfConfirmPresent = isRecOfConfirmPresent;
	}
}
