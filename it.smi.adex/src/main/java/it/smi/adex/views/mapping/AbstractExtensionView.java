/*
 * Builds an editable Eclipse view around a Nebula grid. Subclasses declare its columns as
 * metadata, and each column gets its own label provider and editor. createPartControl loads the
 * XWT layout and wraps its "table" grid. It then lets the subclass register columns through
 * defineMetadata, installs the provider from getProvider, adds the toolbar actions, applies the
 * grid wrapper and, by default, reloads the data. The built-in editors and the delete, save and
 * dirty checks all act on that provider, which also tracks fake, touched and deleted records. A
 * column flagged as map holds a key, and the column right after it shows that key's description
 * from getMappingDescription.
 */
package it.smi.adex.views.mapping;

import it.smi.adex.Images;
import it.smi.adex.Messages;
import it.smi.adex.data.ColumnMetadata;
import it.smi.adex.data.DataType;
import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.enums.WithDescription;
import it.smi.adex.utils.UIUtils;
import it.smi.adex.widgets.GridWrapper;
import it.smi.adex.widgets.QueryColumnTracker;

import java.util.Map;
import java.util.Objects;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.e4.xwt.XWT;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.nebula.jface.gridviewer.CheckEditingSupport;
import org.eclipse.nebula.jface.gridviewer.GridTableViewer;
import org.eclipse.nebula.widgets.formattedtext.NumberFormatter;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.ISaveablePart2;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

public abstract class AbstractExtensionView extends ViewPart implements
		ISaveablePart2 {

	/**
	 * Created in createPartControl, so any method that uses the viewer or gw works only after that
	 * call.
	 */
	private GridTableViewer viewer;
	private GridWrapper gw;

	/**
	 * Adds the grid options (map column, text limit, digits only) to the column metadata builder.
	 * add() needs gw and viewer, so it belongs inside defineMetadata.
	 */
	public class ColumnBuilder extends ColumnMetadata.Builder<ColumnBuilder> {
		/**
		 * 0 means no limit is set; ExtEditingSupport applies the limit only when it is above 0.
		 */
		private int nChars = 0;
		private boolean isMap = false;
		private boolean isNumber = false;

		public ColumnBuilder(String name) {
			super(name);
		}

		public ColumnBuilder isMap() {
			isMap = true;
			return self();
		}

		public ColumnBuilder withCharLimitOf(int n) {
			nChars = n;
			return self();
		}

		public ColumnBuilder withOnlyNumber() {
			isNumber = true;
			return self();
		}

		@Override
		protected ColumnBuilder self() {
			return this;
		}

		/**
		 * Appends the built column to the provider's metadata and wires its label provider and
		 * editor. BOOL columns get check-box providers. Amount columns get the formatted label
		 * provider and other columns the plain one. Editable non-BOOL columns get either the
		 * subclass's map editor or a text editor.
		 */
		public void add() {
			Metadata metadata = getProvider().getMetadata();
			ColumnMetadata columnMetadata = build();
			metadata.add(columnMetadata);
			// controllo se è necessario aggiungere un editor per il campo
			// bloccare l'eventuale edit della chiave primaria in fase di
			// modifica
			int idxCol = metadata.getColumnsCount() - 1;
			// Remembers the latest map column so the next column added is treated as its
			// description column.
			if (isMap)
				idxMap = idxCol;
			boolean bloccaEditInModifica = (columnMetadata.isIdentity() ? true
					: false);
			if (columnMetadata.getCellEditorType() == DataType.BOOL) {
				if (columnMetadata.isEditable()) {
					gw.setEditor(columnMetadata.getFullFieldName(),
							new GridCheckEditingSupport(viewer, idxCol,
									getProvider(), columnMetadata
											.getTrueValue(),
									bloccaEditInModifica));
				} else {
					// A read-only check column only refreshes the row on a toggle and stores
					// nothing, so the box falls back to the stored value.
					gw.setEditor(columnMetadata.getFullFieldName(),
							new CheckEditingSupport(viewer) {
								public void setValue(Object element,
										Object value) {
									viewer.update(element, null);
								}
							});

				}
				gw.setLabelProvider(columnMetadata.getFullFieldName(),
						new FlagCheckProvider(idxCol, getProvider(),
								columnMetadata));
			} else {
				// Example: a map column at index 2 sets idxMap to 2, so the column added at index
				// 3 satisfies idxMap + 1 == idxCol and shows descriptions.
				if (columnMetadata.isAmount()) {
					gw.setLabelProvider(columnMetadata.getFullFieldName(),
							new AmountCellLabelProvider(idxCol, getProvider(),
									columnMetadata, isMap,
									idxMap + 1 == idxCol));
				} else {
					gw.setLabelProvider(
							columnMetadata.getFullFieldName(),
							new GridCellLabelProvider(idxCol, getProvider(),
									columnMetadata, isMap, idxMap + 1 == idxCol));
				}
				if (columnMetadata.isEditable()) {
					if (isMap) {
						gw.setEditor(columnMetadata.getFullFieldName(),
								getMapEditingSupport(viewer, idxCol,
										getProvider()));
					} else {
						gw.setEditor(columnMetadata.getFullFieldName(),
								new ExtEditingSupport(viewer, idxCol,
										getProvider(), nChars, isNumber));
					}
				}
			}
		}
	}

	/**
	 * Starts at -2 so idxMap + 1 is -1, which matches no column index until a map column is added.
	 */
	private int idxMap = -2;
	/**
	 * Root control built from the XWT layout; getWidgetByName searches it.
	 */
	private Control context;
	/**
	 * Context menu, created lazily by getMenu.
	 */
	private Menu menu;

	@Override
	public void createPartControl(Composite parent) {
		createPartControl(parent, null);
	}

	/**
	 * The layout must contain a Grid named "table". gw must exist before defineMetadata runs,
	 * because the column registration writes into it.
	 */
	public void createPartControl(Composite parent, Map<Integer, String> groupMap) {
		context = UIUtils.createWidgetFromXWT(parent, getClass(),
				Messages.class);
		Grid table = (Grid) XWT.findElementByName(context, "table");
		viewer = new GridTableViewer(table);
		// With hash lookup on, the viewer finds rows by the records' equals/hashCode, so these
		// must stay stable while a record is shown.
		viewer.setUseHashlookup(true);

		Metadata metadata = getProvider().getMetadata();
		gw = new GridWrapper(viewer, metadata);

		if(Objects.nonNull(groupMap))
			defineMetadata(groupMap);
		else
			defineMetadata();

		// Set only after the columns are defined, so the provider serves records that already
		// carry the full metadata.
		viewer.setContentProvider(getProvider());

		Action reload = new ReloadAction();
		getViewSite().getActionBars().getToolBarManager().add(reload);

		// Toolbar order is reload, then delete and save when allowed, then whatever the subclass
		// adds.
		if (isDeleteEnabled()) {
			Action delete = new DeleteAction();
			getViewSite().getActionBars().getToolBarManager().add(delete);
		}
		if (!isReadOnly()) {
			Action save = new SaveAction();
			getViewSite().getActionBars().getToolBarManager().add(save);
		}
		addToolBarActions(getViewSite().getActionBars().getToolBarManager());

		// Applied after every column has its label provider and editor, so the wrapper sees the
		// complete set.
		if(Objects.nonNull(groupMap))
			gw.apply("", groupMap);
		else
			gw.apply("");
		gw.getTrackerManager().setOpen(true);

		if (loadOnCreate())
			gw.reload();
	}

	protected boolean loadOnCreate() {
		return true;
	}

	protected void addToolBarActions(IToolBarManager toolBarManager) {

	}

	/**
	 * Calls fetch repeatedly on the calling thread until the provider reports end of data.
	 */
	public void loadWholeData() {
		while (!getProvider().isEof()) {
			getProvider().fetch();
		}
	}

	public GridTableViewer getViewViewer() {
		return viewer;
	}

	/**
	 * Posts the reload to the display thread asynchronously, so it can be called from other
	 * threads. The disposal check happens only when the task is posted.
	 */
	public void gridReload() {
		if (!viewer.getControl().isDisposed()) {
			viewer.getControl().getDisplay().asyncExec(new Runnable() {
				@Override
				public void run() {
					GridWrapper.get(viewer).reload();
				}
			});
		}
	}

	public Object getWidgetByName(String name) {
		return XWT.findElementByName(context, name);
	}

	protected abstract void defineMetadata();
	/**
	 * Default does nothing; subclasses that pass a group map to createPartControl override it.
	 */
	protected  void defineMetadata(Map<Integer, String> groupMap) {};

	/**
	 * A shorter form of ColumnBuilder.add. It always uses the plain label provider, has no BOOL or
	 * amount handling, and its text editor accepts any characters.
	 */
	public void addMetadataCol(ColumnMetadata columnMetadata, int nChars,
			boolean isMap) {
		Metadata metadata = getProvider().getMetadata();

		metadata.add(columnMetadata);
		int idxCol = metadata.getColumnsCount() - 1;
		if (isMap)
			idxMap = idxCol;

		gw.setLabelProvider(
				columnMetadata.getFullFieldName(),
				new GridCellLabelProvider(idxCol, getProvider(), columnMetadata,
						isMap, idxMap + 1 == idxCol));

		if (columnMetadata.isEditable()) {
			if (isMap) {
				gw.setEditor(columnMetadata.getFullFieldName(),
						getMapEditingSupport(viewer, idxCol, getProvider()));
			} else {
				gw.setEditor(columnMetadata.getFullFieldName(),
						new ExtEditingSupport(viewer, idxCol, getProvider(),
								nChars, false));
			}
		}
	}

	protected abstract EditingSupport getMapEditingSupport(
			GridTableViewer viewer, int idxCol, AbstractExtensionProvider cp);

	/**
	 * Moves focus to the grid first so an open cell editor loses focus and applies its value.
	 * After checkData passes, it persists and reloads.
	 */
	public class SaveAction extends Action {
		public SaveAction() {
			setText(Messages.salva);
			setToolTipText(Messages.salva);
			setImageDescriptor(PlatformUI.getWorkbench().getSharedImages()
					.getImageDescriptor("IMG_ETOOL_SAVE_EDIT"));
		}

		@Override
		public void run() {
			viewer.getControl().forceFocus();
			if (checkData()) {
				doSave(null);
				GridWrapper.get(viewer).reload(isSelectFirstRecordActive());
			}
		}
	}

	public class ReloadAction extends Action {
		public ReloadAction() {
			setText(Messages.ricarica);
			setToolTipText(Messages.ricarica);
			setImageDescriptor(Images.getDescriptor("icons/arrow_refresh.png"));
		}

		@Override
		public void run() {
			viewer.getControl().forceFocus();

			// ricarica asks for confirmation when there are unsaved changes.
			ricarica();
		}
	}

	public class DeleteAction extends Action {
		public DeleteAction() {
			setText(Messages.elimina);
			setToolTipText(Messages.elimina);
			setImageDescriptor(Images.getDescriptor("icons/trash.gif"));
		}

		@Override
		public void run() {
			// Selected records are only marked deleted in the content provider. The rows stay and
			// are refreshed so the first column shows the cross icon, unless the row is also
			// touched, in which case the pencil wins.
			viewer.getControl().forceFocus();

			IStructuredSelection ss = (IStructuredSelection) viewer
					.getSelection();
			Object objs[] = ss.toArray();
			for (Object o : objs) {
				delete((SimpleRecord) o);
			}
			viewer.update(objs, null);
		}
	}

	@Override
	public void doSave(IProgressMonitor monitor) {
		// Uses the viewer's current content provider, which setContentProvider or
		// updateContentProvider may have replaced; the monitor is not used.
		AbstractExtensionProvider cp = (AbstractExtensionProvider) viewer
				.getContentProvider();
		cp.persist();
	}

	public boolean isSelectFirstRecordActive() {
		return false;
	}

	protected abstract boolean checkData();

	private void delete(SimpleRecord record) {
		AbstractExtensionProvider cp = (AbstractExtensionProvider) viewer
				.getContentProvider();
		cp.addDeleted(record);
	}

	@Override
	public void doSaveAs() {

	}

	@Override
	public boolean isDirty() {

		return ((AbstractExtensionProvider) viewer.getContentProvider())
				.isDirty();
	}

	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}

	@Override
	public boolean isSaveOnCloseNeeded() {
		return true;
	}

	@Override
	public void setFocus() {

	}

	@Override
	public int promptToSaveOnClose() {
		AbstractExtensionProvider cp = (AbstractExtensionProvider) viewer
				.getContentProvider();
		if (cp.isDirty()) {
			MessageBox mb = new MessageBox(viewer.getControl().getShell(),
					SWT.YES | SWT.NO | SWT.CANCEL);
			mb.setText(getTitle());
			mb.setMessage(Messages.ilcontenutoestatomodificato);
			switch (mb.open()) {
			case SWT.YES:
				// If checkData fails, the close is cancelled so the edits are kept.
				if (checkData()) {
					return ISaveablePart2.YES;
				}
				return ISaveablePart2.CANCEL;
			case SWT.NO:
				break;
			case SWT.CANCEL:
				return ISaveablePart2.CANCEL;
			default:
				return ISaveablePart2.DEFAULT;
			}
			return ISaveablePart2.NO;
		}
		return ISaveablePart2.DEFAULT;
	}

	public abstract AbstractExtensionProvider getProvider();

	protected Control getContext() {
		return context;
	}

	protected void updateContentProvider() {
		viewer.setContentProvider(getProvider());
	}

	protected void refreshTracker() {
		gw.getTrackerManager().refreshTracker();

	}

	/**
	 * The default of true hides the save and delete buttons, and the view keeps reporting itself
	 * dirty, until a subclass overrides this.
	 */
	protected boolean isReadOnly() {
		return true;
	}

	/**
	 * Delete is offered only when the view is writable and isDeletable allows it.
	 */
	private boolean isDeleteEnabled() {
		if (isReadOnly())
			return false;
		else if (isDeletable())
			return true;
		else
			return false;
	}

	protected boolean isDeletable() {
		return true;
	}

	protected abstract WithDescription getMappingDescription(String key);

	// hook per verificare se un campo del record è modificabile
	public boolean isEditable(ColumnMetadata columnMetadata, SimpleRecord sr) {
		// The default allows every cell; the text and check editors ask this hook before changing
		// a value.
		return true;
	}

	/**
	 * Reloads when nothing is dirty or the user confirms with OK. The tracker is refreshed in
	 * either case.
	 */
	protected void ricarica() {
		if (!getProvider().isDirty()
				|| (UIUtils.showReloadMessageBox(viewer.getGrid().getShell()) == SWT.OK))
			GridWrapper.get(viewer).reload();
		GridWrapper.get(viewer).getTrackerManager().refreshTracker();
	}

	/**
	 * Renders one text column. It handles map key validation, map description lookup, date
	 * formatting and the row-state icon in the first column.
	 */
	private class GridCellLabelProvider extends CellLabelProvider {
		/**
		 * Position of the column in the table
		 */
		protected final int position;
		/**
		 * MetaData
		 */
		protected final ColumnMetadata metadata;
		/**
		 * True for a column holding map keys; an invalid key gets an error icon.
		 */
		private boolean isMapCol;
		/**
		 * True for the column right after a map column; it shows the description of the key in
		 * position - 1.
		 */
		private boolean isMapDescription;

		/**
		 * Constructor
		 *
		 * @param position
		 *            position of the column in the table
		 * @param table
		 *            provider of the table data
		 * @param metadata
		 *            metadata about the column
		 */
		public GridCellLabelProvider(int position,
				AbstractExtensionProvider table, ColumnMetadata metadata,
				boolean mapping, boolean isMapDesc) {
			this.position = position;
			this.metadata = metadata;
			isMapCol = mapping;
			isMapDescription = isMapDesc;

		}

		@Override
		public String getToolTipText(Object element) {
			return getCellToolTipText(element);
		}

		/** {@inheritDoc} */
		@SuppressWarnings("deprecation")
		@Override
		public void update(ViewerCell cell) {

			if (cell.getElement() instanceof SimpleRecord) {

				SimpleRecord elem = (SimpleRecord) cell.getElement();

				// Fake records are left blank.
				if (getProvider().isFakeRecord(elem)) {
					return;
				}

				// use the position information to access the table
				Object value = elem.get(position);
				// An empty key shows blank text. If the lookup throws IllegalArgumentException,
				// the raw cell value stays as the text.
				if (isMapDescription) {
					String val = elem.get(position - 1).toString();
					if (!val.isEmpty()) {
						try {
							WithDescription mapping = getMappingDescription(val);
							value = mapping.getDescription();
						} catch (IllegalArgumentException e) {
						}
					} else
						value = "";
				} else if (isMapCol) {
					String val = elem.get(position).toString();
					if (val.isEmpty()) {
						if (cell.getImage() != null)
							cell.setImage(null);
					} else {
						try {
							checkValidMapValue(val);
							if (cell.getImage() != null)
								cell.setImage(null);
						} catch (IllegalArgumentException e) {
							cell.setImage(Images.get("icons/error.png"));
						}
					}
				}

				// build the text to display in the cell
				if (metadata.getDataType() == DataType.DATE) {
					// A date already held as text is shown as it is; other values go through
					// localeDateFormat8, and null shows blank.
					if (value != null
							&& ((value instanceof String) && value != ""))
						cell.setText(value.toString());
					else
						cell.setText(value != null ? QueryColumnTracker.localeDateFormat8
								.format(value) : "");
				} else
					cell.setText(value != null ? value.toString() : "");
				// if required set the image for the first column
				if (position == 0 && position == 0) {
					if (getProvider().isTouched(elem)) {
						cell.setImage(Images.get("icons/pencil.png"));
					} else if (getProvider().isDeleted(elem)) {
						cell.setImage(Images.get("icons/cross.png"));
					} else {
						cell.setImage(null);
					}
				}
				// The subclass hook runs last so it can adjust the finished cell.
				updateCellAttribute(elem, position, cell);
			}
		}
	}

	/**
	 * One TextCellEditor is created per column and reused for every row.
	 */
	private class ExtEditingSupport extends EditingSupport {

		private TextCellEditor tce;
		private int idxCol;
		private int nChars;

		public ExtEditingSupport(GridTableViewer viewer, int idxCol,
				AbstractExtensionProvider cp, int nChars, boolean isNumber) {
			super(viewer);
			this.tce = new TextCellEditor(viewer.getGrid(), SWT.NONE);

			// Any insertion that contains a non-digit is rejected whole. Minus signs, separators
			// and pasted "12 3" are refused, while deletions carry empty text and pass.
			if (isNumber) {
				((Text) tce.getControl()).addVerifyListener(new VerifyListener() {

					@Override
					public void verifyText(VerifyEvent e) {
						String input = e.text;
						char[] chars = new char[input.length()];
						input.getChars(0, input.length(), chars, 0);
						for (int i = 0; i < input.length(); i++) {
							if (chars[i] < '0' || chars[i] > '9') {
								e.doit = false;
								return;
							}
						}
					}
				});
			}
			this.idxCol = idxCol;
			this.nChars = nChars;
		}

		@Override
		protected void setValue(Object element, Object value) {
			// The text editor always yields a String; anything else fails the assertion.
			Assert.isTrue(element instanceof SimpleRecord
					&& value instanceof String);
			String val = (String) value;
			getProvider().setValue(idxCol, (SimpleRecord) element, val);
			getViewer().update(element, null);
		}

		@Override
		protected Object getValue(Object element) {
			Assert.isTrue(element instanceof SimpleRecord);
			SimpleRecord record = (SimpleRecord) element;
			return record.get(idxCol);
		}

		@Override
		protected CellEditor getCellEditor(Object element) {
			// The limit is applied each time the editor is requested; with 0 the Text keeps
			// whatever limit it already had.
			if (nChars > 0)
				((Text) tce.getControl()).setTextLimit(nChars);
			return tce;
		}

		@Override
		protected boolean canEdit(Object element) {
			SimpleRecord sr = (SimpleRecord) element;
			return isEditable(sr.getMetadata().get(idxCol), sr);
		}
	}

	/**
	 * canEdit is false, so no cell editor is opened; check-state changes arrive through setValue.
	 */
	class GridCheckEditingSupport extends CheckEditingSupport {
		private int idxCol;
		private Object trueValue;

		public GridCheckEditingSupport(ColumnViewer viewer, int idxCol,
				AbstractExtensionProvider cp, Object trueValue,
				boolean isIdentity) {
			super(viewer);
			this.idxCol = idxCol;
			this.trueValue = trueValue;
		}

		@Override
		public void setValue(Object element, Object value) {
			Assert.isTrue(element instanceof SimpleRecord
					&& value instanceof Boolean);
			SimpleRecord sr = (SimpleRecord) element;
			// For a non-editable cell nothing is stored, but the row is still refreshed so the
			// check reverts.
			if (isEditable(sr.getMetadata().get(idxCol), sr)) {
				ColumnMetadata col = ((SimpleRecord) element).getMetadata().get(
						idxCol);
				// Without a true value the Boolean is stored as is. Otherwise checking stores the
				// true value, and unchecking stores "" for a String true value or 0 otherwise.
				// Example: with true value "S", unchecking stores "".
				if (col.getTrueValue() == null) {
					getProvider().setValue(idxCol, (SimpleRecord) element,
							value);
				} else {
					Object newVal = null;
					if (((Boolean) value)) {
						newVal = col.getTrueValue();
					} else {
						if (col.getTrueValue() instanceof String) {
							newVal = "";
						} else {
							newVal = 0;
						}
					}
					getProvider().setValue(idxCol, (SimpleRecord) element,
							newVal);
				}
			}
			getViewer().update(element, null);

		}

		@Override
		protected Object getValue(Object element) {
			Assert.isTrue(element instanceof SimpleRecord);
			SimpleRecord record = (SimpleRecord) element;
			boolean result = false;
			if (record.get(idxCol) == null) {
				return result;
			} else if (record.get(idxCol) instanceof String) {
				result = record.get(idxCol).equals(trueValue) ? true : false;
				return result;
			} else if (record.get(idxCol) instanceof Boolean) {
				return record.get(idxCol);
			} else
				return null;
		}

		@Override
		protected boolean canEdit(Object element) {
			return false;
		}
	}

	/**
	 * Draws the check state of a BOOL column onto the GridItem. It reads the true value from the
	 * record's own column metadata.
	 */
	private class FlagCheckProvider extends CellLabelProvider {
		private int position;

		public FlagCheckProvider(int position, AbstractExtensionProvider cp,
				ColumnMetadata metadata) {
			this.position = position;
		}

		@Override
		public void update(ViewerCell cell) {
			if (cell.getElement() instanceof SimpleRecord) {

				if (getProvider().isFakeRecord(((SimpleRecord) cell.getElement()))) {
					return;
				}

				SimpleRecord elem = (SimpleRecord) cell.getElement();
				Object trueValue = elem.getMetadata().get(position)
						.getTrueValue();
				Boolean bool = null;
				// Without a true value, null counts as unchecked and the stored Boolean is used.
				// Otherwise the box is checked only on equality, e.g. Integer 1 against true value
				// 1.
				if (trueValue == null) {
					bool = elem.get(position) != null && (Boolean) elem.get(position);

				} else {
					bool = trueValue.equals(elem.get(position));
				}

				((GridItem) cell.getItem()).setChecked(cell.getColumnIndex(),
						bool);

				updateCellAttribute(elem, position, cell);
			}
		}

		@Override
		public String getToolTipText(Object element) {
			return "";
		}
	}

	/**
	 * Lets the parent set icons and text, then overwrites the text with a grouped two-decimal
	 * number and right-aligns the whole column.
	 */
	private class AmountCellLabelProvider extends GridCellLabelProvider {

		/**
		 * Constructor
		 *
		 * @param position
		 *            position of the column in the table
		 * @param table
		 *            provider of the table data
		 * @param metadata
		 *            metadata about the column
		 */
		public AmountCellLabelProvider(int position,
				AbstractExtensionProvider table, ColumnMetadata metadata,
				boolean mapping, boolean isMapDesc) {

			super(position, table, metadata, mapping, isMapDesc);
		}

		/** {@inheritDoc} */
		@Override
		public void update(ViewerCell cell) {

			super.update(cell); // viene eseguito il metodo della superclasse
			// che aggiunge le immagini

			if (cell.getElement() instanceof SimpleRecord) {

				if (getProvider().isFakeRecord(((SimpleRecord) cell.getElement()))) {
					return;
				}

				SimpleRecord elem = (SimpleRecord) cell.getElement();

				// Example: 1234.5 shows as 1,234.50, with separators following the formatter's
				// locale.
				NumberFormatter formatter = new org.eclipse.nebula.widgets.formattedtext.NumberFormatter(
						"#,###,###,###,##0.00");
				cell.setText(formatter.format(elem.get(position)));
				((GridItem) cell.getItem()).getParent()
						.getColumn(cell.getColumnIndex())
						.setAlignment(SWT.RIGHT);
				// Runs the hook again so the subclass's attributes apply after the amount text.
				updateCellAttribute(elem, position, cell);
			}
		}
	}

	void setContentProvider(AbstractExtensionProvider cp) {
		viewer.setContentProvider(cp);
	}

	/**
	 * A key is valid when the lookup returns without throwing IllegalArgumentException; the map
	 * label provider uses this to choose the error icon.
	 */
	public void checkValidMapValue(String val) throws IllegalArgumentException {
		getMappingDescription(val).getDescription();
	}

	/**
	 * The default null gives the text columns no tooltip.
	 */
	public String getCellToolTipText(Object element) {
		return null;
	}

	/**
	 * Hook called after each text or check cell is drawn; the default does nothing.
	 */
	public void updateCellAttribute(SimpleRecord element, int position, ViewerCell cell) {};

	public Menu getMenu() {
		// Created on first request and attached to the grid, so later calls return the same menu.
		if (menu == null) {
			menu = new Menu(viewer.getControl());
			viewer.getControl().setMenu(menu);
		}
		return menu;
	}

	public ISelection getSelection() {
		return viewer.getSelection();
	}

	/**
	 * Lets other parts react to row selection changes in the grid.
	 */
	public void addLinkAction(ISelectionChangedListener la) {
		viewer.addSelectionChangedListener(la);

	}
}
