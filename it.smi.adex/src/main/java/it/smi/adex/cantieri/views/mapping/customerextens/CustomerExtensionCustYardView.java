/*
 * Builds an editable grid over CustomerExtensionCustYardProvider and ties it into workbench
 * saving. createPartControl loads the layout from XWT and adds one ColumnMetadata per record
 * position, in the order the provider reads them by index. It then attaches label providers and,
 * for positions 5, 6 and 7, editors that pass every edit through provider.setValue so the change
 * is tracked. The toolbar actions and the ISaveablePart2 methods both rely on the provider's
 * isDirty and persist.
 */
package it.smi.adex.cantieri.views.mapping.customerextens;

import it.smi.adex.Images;
import it.smi.adex.data.ColumnMetadata;
import it.smi.adex.data.DataType;
import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.utils.UIUtils;
import it.smi.adex.widgets.GridWrapper;
import it.smi.adex.widgets.QueryColumnTracker;
import it.smi.palmax.connection.ConnectionFactory;

import java.util.Date;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.e4.xwt.XWT;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.nebula.jface.gridviewer.CheckEditingSupport;
import org.eclipse.nebula.jface.gridviewer.GridTableViewer;
import org.eclipse.nebula.widgets.formattedtext.DateFormatter;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.ui.ISaveablePart2;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

public class CustomerExtensionCustYardView extends ViewPart implements ISaveablePart2 {

	public static final String ID = "it.smi.adex.cantieri.v.CustomerExtensionCustYard";
	/**
	 * These must equal each column's index in M. idxColIPA must stay 5, because the provider's
	 * setValue tests column 5 when a value is cleared.
	 */
	public static final int idxColSplit = 7;
	public static final int idxColIPA = 5;
	/**
	 * The provider's setValue reads this column by name, and it must match the calculated field
	 * key "FOUND".
	 */
	static final String FOUND_FTPAE="FOUND";
	
	private static final String ESCLUDI_SPLIT_PAYMENT = "Escludi Split Payment";
	private static final String NoSplitField = "NOSPPA";
	
	/**
	 * Created with the view, so its SQL text and empty pending sets exist before createPartControl
	 * runs.
	 */
	CustomerExtensionCustYardProvider provider = new CustomerExtensionCustYardProvider();
	private GridTableViewer viewer;

	public void createPartControl(Composite parent) {

		Control context = UIUtils.createWidgetFromXWT(parent, this.getClass());
		Grid table = (Grid) XWT.findElementByName(context, "table");
		viewer = new GridTableViewer(table);

		// Each M.add appends, so a column's index is its order of addition. M.get(i) right after
		// each add picks the column just added, so positions and metadata only line up while the
		// adds stay in this order.
		Metadata M = provider.getMetadata();
		GridWrapper gw = new GridWrapper(viewer, M);
		
		M.add(new ColumnMetadata("Codice azienda", "VCANC00F.CCAZI", DataType.STRING, false, true, null, false, true, 50));
		gw.setLabelProvider("VCANC00F.CCAZI", new GridCellLabelProvider(0, provider, M.get(0)));
		M.add(new ColumnMetadata("Codice cliente", "CGANA00F.CONTCA", DataType.STRING, false, true, null, false, false, 100));
		gw.setLabelProvider("CGANA00F.CONTCA", new GridCellLabelProvider(1, provider, M.get(1)));
		M.add(new ColumnMetadata("Codice cantiere cliente", "VCANC00F.CCCAN", DataType.STRING, false, true, null, false, false, 100));
		gw.setLabelProvider("VCANC00F.CCCAN", new GridCellLabelProvider(2, provider, M.get(2)));
		M.add(new ColumnMetadata("Descrizione cantiere cliente", "VCANC00F.CCDES", DataType.STRING, false, true, null, false, false, 350));
		gw.setLabelProvider("VCANC00F.CCDES", new GridCellLabelProvider(3, provider, M.get(3)));
		M.add(new ColumnMetadata("Codice fiscale cliente", "CGANA00F.CDFICA", DataType.STRING, false, true, null, false, false, 150));
		gw.setLabelProvider("CGANA00F.CDFICA", new GridCellLabelProvider(4, provider, M.get(4)));
		M.add(new ColumnMetadata("Codice Ufficio", "FTPAE55F.CODIPA", DataType.STRING, true, true, null, false, false, 100));
		gw.setLabelProvider("FTPAE55F.CODIPA", new GridCellLabelProvider(idxColIPA, provider, M.get(idxColIPA)));
		// Edits go through provider.setValue, not straight into the record, so they land in a
		// pending set. update then redraws the whole row, including the status icon at position 1.
		gw.setEditor("FTPAE55F.CODIPA", new EditingSupport(viewer) {
			TextCellEditor tce;
			{
				tce = new TextCellEditor(viewer.getGrid(), SWT.NONE);
			}
			@Override
			protected void setValue(Object element, Object value) {
				// Assert.isTrue throws when the condition fails, so a value that is not a String
				// stops the edit.
				Assert.isTrue(element instanceof SimpleRecord && value instanceof String);
				String val = (String) value;
				provider.setValue(idxColIPA, (SimpleRecord) element, val);
				getViewer().update(element, null);
			}

			@Override
			protected Object getValue(Object element) {
				Assert.isTrue(element instanceof SimpleRecord);
				SimpleRecord record = (SimpleRecord)element;
				return record.get(idxColIPA);
			}

			@Override
			protected CellEditor getCellEditor(Object element) {
				return tce;
			}

			@Override
			protected boolean canEdit(Object element) {
				return true;
			}

		});
		M.add(new ColumnMetadata("Data avvio servizio", "FTPAE55F.DTIPA", DataType.DATE, true, true, null, false, false, 120));
		gw.setLabelProvider("FTPAE55F.DTIPA", new GridCellLabelProvider(6, provider, M.get(6)));
		gw.setEditor("FTPAE55F.DTIPA", new EditingSupport(viewer) {

			TextCellEditor tce;
			{
				tce = new TextCellEditor(viewer.getGrid(), SWT.NONE);
			}

			@Override
			protected void setValue(Object element, Object value) {
				Assert.isTrue(element instanceof SimpleRecord && value instanceof String);
				String val = null;
				// Per come effettuare un Binding corretto vedesi org.eclipse.nebula.widgets.formattedtext.DateFormatter
				if (value instanceof Date) {
					DateFormatter dateFormatter = new DateFormatter("yyyyMMdd",ConnectionFactory.getInstance().getCurrentISeriesConnection().getProfile().getLocale());
					dateFormatter.setValue(value);
					val = dateFormatter.getEditString();
				}else if (((String) value).equals("")) {
					val = null;
				}else {
					val = (String) value;
				}
				provider.setValue(6,(SimpleRecord) element, val);
				getViewer().update(element, null);
			}

			@Override
			protected Object getValue(Object element) {
				Assert.isTrue(element instanceof SimpleRecord);
				SimpleRecord record = (SimpleRecord)element;
				if (record.get(6) == null) {
					return "";
				}else if (record.get(6) instanceof String) {
					return (String)record.get(6);
				}else if (record.get(6) instanceof Date) {
					return QueryColumnTracker.localeDateFormat8.format(record.get(6));
				}else{
					return null;
				}
			}

			@Override
			protected CellEditor getCellEditor(Object element) {
				return tce;
			}

			@Override
			protected boolean canEdit(Object element) {
				return true;
			}

		});
		M.add(new ColumnMetadata(ESCLUDI_SPLIT_PAYMENT, "NOSPPA", DataType.BOOL, true, true, null, false, false, 150));
		gw.setLabelProvider("NOSPPA", new GridCellCheckProvider(idxColSplit, provider, M.get(idxColSplit)));
		gw.setEditor("NOSPPA", new CheckEditingSupport(viewer) {
			
			@Override
			public void setValue(Object element, Object value) {
				// Only Booleans get past this check, so this editor only ever stores Booleans at
				// position 7.
				Assert.isTrue(element instanceof SimpleRecord && value instanceof Boolean);
				provider.setValue(idxColSplit, (SimpleRecord) element, (Boolean) value);
				getViewer().update(element, null);
			}

			@Override
			protected Object getValue(Object element) {
				Assert.isTrue(element instanceof SimpleRecord);
				SimpleRecord record = (SimpleRecord)element;
				if (record.get(idxColSplit) == null) {
					return false;
				}else if (record.get(idxColSplit) instanceof String) {
					return ((String)record.get(idxColSplit)).equals("Y");
				}else if (record.get(idxColSplit) instanceof Boolean) {
					return (Boolean)record.get(idxColSplit);
				}else{
					return null;
				}
			}

			@Override
			protected boolean canEdit(Object element) {
				return true;
			}
		});
		
		// Added last, at index 8, so indexes 0 to 7 above stay as they are.
		M.add(new ColumnMetadata("Trovata Estensione", FOUND_FTPAE, DataType.BOOL, false, true, null, false, true, 50));

		viewer.setContentProvider(provider);

		//toolbar
		Action reload = new ReloadAction();
		this.getViewSite().getActionBars().getToolBarManager().add(reload);		
		Action save = new SaveAction();
		this.getViewSite().getActionBars().getToolBarManager().add(save);

		gw.apply("");
		gw.getTrackerManager().setOpen(true);
		gw.reload();
	}

	@Override
	public void setFocus() {

	}

	/**
	 * Renders one record position as text. The column at position 1 also shows the row's pending
	 * state as an icon.
	 */
	private static class GridCellLabelProvider extends CellLabelProvider {
		protected final int position;
		protected final CustomerExtensionCustYardProvider provider;
		protected final ColumnMetadata metadata;

		public GridCellLabelProvider(int position, CustomerExtensionCustYardProvider provider, ColumnMetadata metadata) {
			this.position = position;
			this.provider = provider;
			this.metadata = metadata;
		}

		@Override
		public void update(ViewerCell cell) {
			if ( cell.getElement() instanceof SimpleRecord) {
				if (provider.isFakeRecord((SimpleRecord) cell.getElement())) {
					return; // viene controllata l'ultima riga insert
				}
				
				Object elem = ((SimpleRecord) cell.getElement()).get(position);
				if ( metadata.getDataType() == DataType.DATE) {
					// Text typed in the date editor is a String and is shown as typed. Other
					// non-null values go through localeDateFormat8, and null shows empty.
					if ( (elem != null) && (elem instanceof String) && (elem!="") ) {
						cell.setText( (String) elem );
					}else{
						cell.setText((elem != null ? QueryColumnTracker.localeDateFormat8.format(elem) : ""));
					}
				} else {
					cell.setText((elem != null ? elem.toString() : ""));
				}

				// A pencil marks rows pending insert or update, a cross marks rows pending delete,
				// and any other row has no icon.
				if (position == 1) {
					if (provider.isTouched((SimpleRecord) cell.getElement())) {
						cell.setImage(Images.get("icons/pencil.png"));

					} else if (provider.isDeleted((SimpleRecord) cell.getElement())) {
						cell.setImage(Images.get("icons/cross.png"));
					} else {
						cell.setImage(null);
					}
				}
			}
		}
	}
	
	/**
	 * Shows a record position as the check state of its grid cell rather than as text.
	 */
	private static class GridCellCheckProvider extends CellLabelProvider {
		protected final int position;
		protected final CustomerExtensionCustYardProvider provider;
		protected final ColumnMetadata metadata;

		public GridCellCheckProvider(int position, CustomerExtensionCustYardProvider provider, ColumnMetadata metadata) {
			this.position = position;
			this.provider = provider;
			this.metadata = metadata;
		}

		@Override
		public void update(ViewerCell cell) {
			if ( cell.getElement() instanceof SimpleRecord) {
				if (provider.isFakeRecord((SimpleRecord) cell.getElement())) {
					return; // viene controllata l'ultima riga insert
				}
				
				// A Boolean is used as is; a loaded string counts as checked only when it equals "Y".
				Object elem = ((SimpleRecord) cell.getElement()).get(position);
				boolean checked = (elem instanceof Boolean) ? ((Boolean) elem).booleanValue() : "Y".equals(elem);
				((GridItem) cell.getItem()).setChecked(cell.getColumnIndex(), checked);
			}
		}
	}

	private class SaveAction extends Action {

		public SaveAction() {
			setText("Salva");
			setToolTipText("Salva");
			setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor("IMG_ETOOL_SAVE_EDIT"));
		}

		@Override
		public void run() {
			// Moving focus to the grid ends any open cell edit, so its value reaches the provider
			// before doSave reads the pending sets.
			viewer.getControl().forceFocus();
			doSave(null);
			// Reloads after saving so rows show the stored state. A failed persist throws and skips
			// the reload.
			GridWrapper.get(viewer).reload();
		}
	}

	private class ReloadAction extends Action {

		public ReloadAction() {
			setText("Ricarica");
			setToolTipText("Ricarica");
			setImageDescriptor(Images.getDescriptor("icons/arrow_refresh.png"));
		}

		@Override
		public void run() {
			// Ends any open cell edit before the rows are reloaded.
			viewer.getControl().forceFocus();
			GridWrapper.get(viewer).reload();
		}
	}

	@Override
	public void doSave(IProgressMonitor monitor) {
		// The monitor is ignored. Errors inside persist are rethrown unchecked.
		CustomerExtensionCustYardProvider cp = (CustomerExtensionCustYardProvider) viewer.getContentProvider();
		cp.persist();
	}

	@Override
	public void doSaveAs() {

	}

	@Override
	public boolean isDirty() {
		// The part stays dirty while any of the provider's pending sets has entries.
		return ((CustomerExtensionCustYardProvider) viewer.getContentProvider()).isDirty();
	}

	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}

	@Override
	public boolean isSaveOnCloseNeeded() {
		// Always true, so on close the workbench goes on to call promptToSaveOnClose.
		return true;
	}

	@Override
	public int promptToSaveOnClose() {
		CustomerExtensionCustYardProvider cp = (CustomerExtensionCustYardProvider) viewer.getContentProvider();
		// The question is only asked when changes are pending, and each button is mapped to the
		// matching workbench answer. When nothing is pending, or the dialog returns any other
		// result, DEFAULT leaves the decision to the workbench.
		if (cp.isDirty()) {
			MessageBox mb = new MessageBox(viewer.getControl().getShell(), SWT.YES | SWT.NO | SWT.CANCEL);
			mb.setText(getTitle());
			mb.setMessage("Il contenuto è stato modificato. Salvare?");
			switch (mb.open()) {
			case SWT.YES:
				return ISaveablePart2.YES;
			case SWT.NO:
				return ISaveablePart2.NO;
			case SWT.CANCEL:
				return ISaveablePart2.CANCEL;
			}
		}
		return ISaveablePart2.DEFAULT;
	}	

}
