/*
 * Shows an Eclipse view with one grid row per yard; the office code, service start date and
 * split-payment exclusion columns can be edited. createPartControl builds the grid from an XWT
 * layout. For each column it adds metadata, in the same order as the record positions, and a label
 * provider, and it attaches editors that send changes through provider.setValue. Before the first
 * load it applies a filter that keeps yards whose computed state is A. The reload and save toolbar
 * actions, like the ISaveablePart2 methods, hand dirty state and persistence to the provider.
 */
package it.smi.adex.cantieri.views.mapping.customerextens;

import it.smi.adex.Images;
import it.smi.adex.contentproviders.generics.GenericsContentProvider;
import it.smi.adex.data.ColumnMetadata;
import it.smi.adex.data.DataType;
import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.utils.UIUtils;
import it.smi.adex.widgets.GridWrapper;
import it.smi.adex.widgets.QueryColumnTracker;
import it.smi.palmax.connection.ConnectionFactory;
import it.smi.palmax.enums.FilterOperator;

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

public class CustomerExtensionYardView extends ViewPart implements ISaveablePart2 {

	public static final String ID = "it.smi.adex.cantieri.v.CustomerExtensionYard"; //$NON-NLS-1$
	public static final String STATO_CANTIERE = "BCANT00F.CNCAC"; //$NON-NLS-1$
	/**
	 * These three positions must match the order of the metadata.add calls below, where the split
	 * column is added eighth, at index 7.
	 */
	public static final int idxColSplit = 7; //Posizione del valore "Esclusione da Split Payment"
	public static final int idxColIPA = 5; //Posizione del valore "Codice IPA"
	public static final int idxColData = 6; //Posizione del valore "Data avvio Servizio"
	/**
	 * Record key of the calculated FOUND column; the provider reads it to choose between insert
	 * and update.
	 */
	static final String FOUND_FTPAE = "FOUND";
	private final static String ESCLUDI_SPLIT_PAYMENT = "Escludi Split Payment";

	private static final String NoSplitField = "NOSPPA";

	/**
	 * The provider's Metadata is filled in by createPartControl, so the column order defined there
	 * sets the record positions the provider relies on.
	 */
	CustomerExtensionYardProvider provider = new CustomerExtensionYardProvider();
	private GridTableViewer viewer;

	@Override
	public void createPartControl(Composite parent)
	{
		Control root = UIUtils.createWidgetFromXWT(parent, this.getClass());

		Grid table = (Grid) XWT.findElementByName(root, "table");
		viewer = new GridTableViewer(table);
		
		// Wrap viewer with gridwrapper
		Metadata metadata = provider.getMetadata();
		GridWrapper gridWrapper = new GridWrapper(viewer, metadata);
		
		// Incremented once per label provider, so each provider reads the record position at which
		// its column's metadata was added.
		int columnIndex = 0;

		metadata.add(new ColumnMetadata("Codice azienda", "BCANT00F.CNAZI", DataType.STRING, false, true, null, false, true, 50));
		gridWrapper.setLabelProvider("BCANT00F.CNAZI", new GridCellLabelProvider(columnIndex++, provider,  metadata.get(0)) );
		
		metadata.add(new ColumnMetadata("Codice commessa", "BCANT00F.CNCOM", DataType.STRING, false, true, null, false, false, 80));
		gridWrapper.setLabelProvider("BCANT00F.CNCOM", new GridCellLabelProvider(columnIndex++, provider,  metadata.get(1)) );

		metadata.add(new ColumnMetadata("Codice cantiere", "BCANT00F.CNCOD", DataType.STRING, false, true, null, false, false, 120));
		gridWrapper.setLabelProvider("BCANT00F.CNCOD", new GridCellLabelProvider(columnIndex++, provider,  metadata.get(2)) );
		
		metadata.add(new ColumnMetadata("Descrizione cantiere", "DESC_CANT", DataType.STRING, false, true, null, false, false, 350));
		gridWrapper.setLabelProvider("DESC_CANT", new GridCellLabelProvider(columnIndex++, provider,  metadata.get(3)) );
		
		metadata.add(new ColumnMetadata("Aperto/Chiuso", "BCANT00F.CNCAC", DataType.STRING, false, true, null, false, false, 50));
		gridWrapper.setLabelProvider("BCANT00F.CNCAC", new GridCellLabelProvider(columnIndex++, provider,  metadata.get(4)) );

		// Office code column, record position 5 and idxColIPA; with the next two columns it is one
		// of the three that have editors.
		metadata.add(new ColumnMetadata("Codice Ufficio", "FTPAE55F.CODIPA", DataType.STRING, true, true, null, false, false, 100));
		gridWrapper.setLabelProvider("FTPAE55F.CODIPA", new GridCellLabelProvider(columnIndex++, provider,  metadata.get(5)) );
		gridWrapper.setEditor("FTPAE55F.CODIPA", new EditingSupport(viewer) {
			TextCellEditor tce;

			{
				tce = new TextCellEditor(viewer.getGrid(), SWT.NONE);
			}

			@Override
			protected void setValue(final Object element, final Object value)
			{
				// The editor delivers a String; an empty string reaches setValue unchanged, which
				// is what lets setValue turn a cleared code on an existing row into a delete.
				Assert.isTrue(element instanceof SimpleRecord && value instanceof String);
				String val = (String) value;
				provider.setValue(idxColIPA, (SimpleRecord) element, val);

				// Refreshes the row so that its label providers redraw the value and the
				// pending-edit icon.
				getViewer().update(element, null); // Update the viewer to reflect the model change
			}

			@Override
			protected Object getValue(final Object element)
			{
				Assert.isTrue(element instanceof SimpleRecord);
				SimpleRecord record = (SimpleRecord) element;
				return record.get(5);
			}

			@Override
			protected CellEditor getCellEditor(final Object element)
			{
				return tce;
			}

			@Override
			protected boolean canEdit(final Object element)
			{
				return true;
			}
		});
		
		metadata.add(new ColumnMetadata("Data avvio servizio", "FTPAE55F.DTIPA", DataType.DATE, true, true, null, false, false, 120));
		gridWrapper.setLabelProvider("FTPAE55F.DTIPA", new GridCellLabelProvider(columnIndex++, provider,  metadata.get(6)) );
		gridWrapper.setEditor("FTPAE55F.DTIPA", new EditingSupport(viewer) {
			TextCellEditor tce;

			{
				tce = new TextCellEditor(viewer.getGrid(), SWT.NONE);
			}

			@Override
			protected void setValue(final Object element, final Object value)
			{
				Assert.isTrue(element instanceof SimpleRecord && value instanceof String);

				String val = null;
				if (value instanceof Date) {
					final DateFormatter dateFormatter = new DateFormatter("yyyyMMdd",
							ConnectionFactory.getInstance().getCurrentISeriesConnection().getProfile().getLocale());
					dateFormatter.setValue(value);

					val = dateFormatter.getEditString();
				} else {
					// An empty entry is stored as null, which persist writes as 0.
					val = ((String) value).equals("") ? null : (String) value;
				}

				provider.setValue(idxColData, (SimpleRecord) element, val);
				getViewer().update(element, null); // Update the viewer to reflect the model change
			}

			@Override
			protected Object getValue(final Object element)
			{
				Assert.isTrue(element instanceof SimpleRecord);
				SimpleRecord record = (SimpleRecord) element;
				// Null shows as an empty field, a String shows exactly as typed, and a Date is
				// formatted with QueryColumnTracker.localeDateFormat8.
				if (record.get(6) == null) { return ""; }
				if (record.get(6) instanceof String) { return (String) record.get(6); }
				if (record.get(6) instanceof Date) { return QueryColumnTracker.localeDateFormat8.format(record.get(6)); }
				return null;
			}

			@Override
			protected CellEditor getCellEditor(final Object element)
			{
				return tce;
			}

			@Override
			protected boolean canEdit(final Object element)
			{
				return true;
			}
		});
		
		// The split column is drawn as a checkbox by GridCellCheckProvider rather than as text.
		metadata.add(new ColumnMetadata(ESCLUDI_SPLIT_PAYMENT, NoSplitField, DataType.BOOL, true, true, null, false, false, 150));
		gridWrapper.setLabelProvider(NoSplitField, new GridCellCheckProvider(columnIndex++, provider, metadata.get(7)));

		gridWrapper.setEditor(NoSplitField, new CheckEditingSupport(viewer)
		{
			@Override
			public void setValue(final Object element, final Object value)
			{
				// The Boolean is stored as is; persist turns true into "Y" and false into "".
				Assert.isTrue(element instanceof SimpleRecord && value instanceof Boolean);
				provider.setValue(idxColSplit, (SimpleRecord) element, value);

				getViewer().update(element, null);
			}

			@Override
			protected Object getValue(final Object element)
			{
				Assert.isTrue(element instanceof SimpleRecord);
				SimpleRecord record = (SimpleRecord) element;
				// Null reads as unchecked, and a String counts as checked only when it is exactly
				// "Y".
				if (record.get(7) == null) { return false; }
				if (record.get(7) instanceof String) 
					{ return ("Y".equals(record.get(7)))? true : false; 
					}
				if (record.get(7) instanceof Boolean) 
					{ return (Boolean) record.get(7);  
					}
				return null;
			}

			@Override
			protected boolean canEdit(final Object element)
			{
				return true;
			}
		});
		// FOUND gets metadata but no label provider, so columnIndex stays at 8; the provider reads
		// it by name.
		metadata.add(new ColumnMetadata("Trovata Estensione", FOUND_FTPAE, DataType.BOOL, false, true, null, false, true, 50));

		viewer.setContentProvider(provider);
		// The filter keeps only rows whose calculated state is A, that is, every yard whose state
		// is not C.
		provider.addFilter(new GenericsContentProvider.ColumnFilter(STATO_CANTIERE, FilterOperator.EqualTo,
				new Object[] { new String("A") }));

		Action reload = new ReloadAction();
		getViewSite().getActionBars().getToolBarManager().add(reload);
		Action save = new SaveAction();
		getViewSite().getActionBars().getToolBarManager().add(save);
		gridWrapper.apply(""); //$NON-NLS-1$
		gridWrapper.getTrackerManager().setOpen(true);
		gridWrapper.reload();
	}

	@Override
	public void setFocus() {
	}
	
	/**
	 * Renders a text cell from the record value at position; the metadata's data type decides
	 * whether the value is shown as a date.
	 */
	private static class GridCellLabelProvider extends CellLabelProvider {

		protected final int position;
		protected final CustomerExtensionYardProvider provider;
		protected final ColumnMetadata metadata;

		public GridCellLabelProvider(final int position, final CustomerExtensionYardProvider provider, final ColumnMetadata metadata) {
			super();
			this.position = position;
			this.provider = provider;
			this.metadata = metadata;
		}

		@Override
		public void update(final ViewerCell cell) {
			// Modify the table cell
			if (cell.getElement() instanceof SimpleRecord) {
				if (provider.isFakeRecord((SimpleRecord) cell.getElement())) {
					return; // hides the empty-avoidance row
				}

				Object elem = ((SimpleRecord) cell.getElement()).get(position);

				if (metadata.getDataType() == DataType.DATE) {
					// In a date column a non-empty String is shown exactly as typed; any other
					// non-null value goes through localeDateFormat8.
					if (elem != null && elem instanceof String && elem != "") {
						cell.setText(elem.toString());
					} else {
						cell.setText(elem != null ? QueryColumnTracker.localeDateFormat8.format(elem) : ""); //$NON-NLS-1$
					}
				} else {
					cell.setText(elem != null ? elem.toString() : ""); //$NON-NLS-1$
				}

				// Only the second column carries a status icon, so each row shows at most one
				// marker of its pending state.
				if (position == 1) {
					if (position == 1) {
						if (provider.isTouched((SimpleRecord) cell.getElement())) {
							cell.setImage(Images.get("icons/pencil.png")); //$NON-NLS-1$
						} else if (provider.isDeleted((SimpleRecord) cell.getElement())) {
							cell.setImage(Images.get("icons/cross.png")); //$NON-NLS-1$
						} else {
							cell.setImage(null);
						}
					}
				}
			}
		}
	}

	/**
	 * Draws the split-payment checkbox by setting the GridItem's check state for this column.
	 */
	private static class GridCellCheckProvider extends CellLabelProvider  {

		protected final int position;
		protected final CustomerExtensionYardProvider provider;
		protected final ColumnMetadata metadata;

		public GridCellCheckProvider(final int position, final CustomerExtensionYardProvider provider, final ColumnMetadata metadata) {
			super();
			this.position = position;
			this.provider = provider;
			this.metadata = metadata;
		}

		@Override
		public void update(final ViewerCell cell) {
			// Modify the table cell
			if (cell.getElement() instanceof SimpleRecord) {
				if (provider.isFakeRecord((SimpleRecord) cell.getElement())) {
					return; // hides the empty-avoidance record
				}

				Object elem = ((SimpleRecord) cell.getElement()).get(position);
				// A Boolean is used directly; any other value counts as checked only when it
				// equals "Y".
				boolean checked = elem instanceof Boolean ? ((Boolean) elem).booleanValue() : "Y".equals(elem);
				((GridItem) cell.getItem()).setChecked(cell.getColumnIndex(), checked);
			}
		}
	}

	/**
	 * Toolbar save: moves focus to the grid so that any cell being edited is left before persist
	 * reads the records, then reloads the grid.
	 */
	private class SaveAction extends Action {

		public SaveAction() {
			this.setText("Salva"); //$NON-NLS-1$
			this.setToolTipText("Salva"); //$NON-NLS-1$
			this.setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor("IMG_ETOOL_SAVE_EDIT")); //$NON-NLS-1$
		}

		@Override
		public void run() {
			viewer.getControl().forceFocus();
			doSave(null);
			GridWrapper.get(viewer).reload();
		}
	}

	private class ReloadAction extends Action {

		public ReloadAction() {
			this.setText("Ricarica"); //$NON-NLS-1$
			this.setToolTipText("Ricarica"); //$NON-NLS-1$
			this.setImageDescriptor(Images.getDescriptor("icons/arrow_refresh.png")); // $NON-NLS-1$
		}

		@Override
		public void run() {
			viewer.getControl().forceFocus();
			GridWrapper.get(viewer).reload();
		}
	}

	/**
	 * The progress monitor is ignored; an SQL failure in persist reaches the caller as a
	 * RuntimeException.
	 */
	@Override
	public void doSave(IProgressMonitor monitor) {
		final CustomerExtensionYardProvider contentProvider = (CustomerExtensionYardProvider) viewer.getContentProvider();
		contentProvider.persist();
	}

	@Override
	public void doSaveAs() {
	}

	@Override
	public boolean isDirty() {
		return ((CustomerExtensionYardProvider) viewer.getContentProvider()).isDirty();
	}

	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}

	@Override
	public boolean isSaveOnCloseNeeded() {
		return true;
	}

	/**
	 * Asks only when there are pending edits and maps the three dialog buttons to the workbench
	 * answers; with no edits it returns DEFAULT.
	 */
	@Override
	public int promptToSaveOnClose() {
		final CustomerExtensionYardProvider contentProvider = (CustomerExtensionYardProvider) viewer.getContentProvider();
		if (contentProvider.isDirty()) {
			MessageBox mb = new MessageBox(viewer.getControl().getShell(), SWT.YES | SWT.NO | SWT.CANCEL);
			mb.setText(this.getTitle());
			mb.setMessage("Il contenuto è stato modificato. Salvare?"); //$NON-NLS-1$
			switch (mb.open()) {
			case SWT.YES: return ISaveablePart2.YES;
			case SWT.NO: return ISaveablePart2.NO;
			case SWT.CANCEL: return ISaveablePart2.CANCEL;
			}
		}
		return ISaveablePart2.DEFAULT;
	}
}
