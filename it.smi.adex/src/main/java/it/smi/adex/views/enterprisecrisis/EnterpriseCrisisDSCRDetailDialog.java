/*
 * Shows, in a resizable dialog with no OK button, the records loaded for one progId and item code,
 * with twelve amount columns headed by the given analysis dates. createDialogArea fills one
 * Metadata object that the GridWrapper and the content provider both use. It then attaches custom
 * label providers for the date, amount and checkbox columns, applies the wrapper and opens its
 * column tracker. It adds a code filter when codVoce is non-zero and only then loads the data. The
 * refresh button and ricarica reload through the same wrapper, which they look up from the viewer.
 */
package it.smi.adex.views.enterprisecrisis;

import it.smi.adex.Colors;
import it.smi.adex.Images;
import it.smi.adex.Messages;
import it.smi.adex.contentproviders.enterprisecrisis.EnterpriseCrisisDSCRDetailProvider;
import it.smi.adex.contentproviders.generics.GenericsContentProvider;
import it.smi.adex.data.ColumnMetadata;
import it.smi.adex.data.DataType;
import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.utils.enterprisecrisis.DscrUtils;
import it.smi.adex.widgets.GridCellLabelProvider;
import it.smi.adex.widgets.GridWrapper;
import it.smi.adex.widgets.QueryColumnTrackerManager;
import it.smi.palmax.enums.FilterOperator;

import java.math.BigDecimal;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.nebula.jface.gridviewer.CheckEditingSupport;
import org.eclipse.nebula.jface.gridviewer.GridTableViewer;
import org.eclipse.nebula.widgets.formattedtext.NumberFormatter;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class EnterpriseCrisisDSCRDetailDialog extends Dialog {

	private GridTableViewer viewer;
	private EnterpriseCrisisDSCRDetailProvider provider;

	private BigDecimal progId;
	private BigDecimal codVoce;
	/**
	 * Only indexes 0 to 11 are read, as the headers of IMPO1 to IMP12, so the array needs at least
	 * twelve entries or createDialogArea throws ArrayIndexOutOfBoundsException.
	 */
	private String[] analisysDate;

	/**
	 * Keys of the columns in the grid. Most are table-qualified field names; VOCE_STRING and
	 * DTORARETT_VIDEO are bare keys for columns whose text CellSupport writes itself.
	 */
	public static final String PROGRICL = "CRDITM0F.PROGRICL";
	public static final String CODVOCE = "CRDITM0F.CODVOCE";
	public static final String VOCE_STRING = "VOCE";
	public static final String DESCVOCE = "CRDITM0F.DESCVOCE";

	public static final String IMPO1 = "CRDITM0F.IMPO1";
	public static final String IMPO2 = "CRDITM0F.IMPO2";
	public static final String IMPO3 = "CRDITM0F.IMPO3";
	public static final String IMPO4 = "CRDITM0F.IMPO4";
	public static final String IMPO5 = "CRDITM0F.IMPO5";
	public static final String IMPO6 = "CRDITM0F.IMPO6";
	public static final String IMPO7 = "CRDITM0F.IMPO7";
	public static final String IMPO8 = "CRDITM0F.IMPO8";
	public static final String IMPO9 = "CRDITM0F.IMPO9";
	public static final String IMP10 = "CRDITM0F.IMP10";
	public static final String IMP11 = "CRDITM0F.IMP11";
	public static final String IMP12 = "CRDITM0F.IMP12";

	public static final String NOTARETT = "CRDITM0F.NOTARETT";
	public static final String UTENRETT = "CRDITM0F.USERM";
	public static final String DTORARETT = "CRDITM0F.DTTMM";
	
	/**
	 * Display column for the correction date. CellSupport builds its text from the DTORARETT field
	 * of the same record.
	 */
	public static final String DTORARETT_VIDEO = "DTORARETT";

	public static final String RETT_EREDITATA = "CRDITM0F.RETTPRE";

	public EnterpriseCrisisDSCRDetailDialog(Shell parentShell, final BigDecimal progId, final BigDecimal codVoce, 
			final String[] analisysDate) {
		super(parentShell);
		// Adds SWT.RESIZE to the inherited style so the user can resize the wide grid.
		setShellStyle(getShellStyle() | SWT.RESIZE);
		
		this.progId = progId;
		this.codVoce = codVoce;
		this.analisysDate = analisysDate;
	}
	
	@Override
	protected Point getInitialSize() {
		// Fixed starting size in pixels, sized for the many 150-pixel amount columns; the computed
		// preferred size is not used.
		return new Point(1250, 600);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);

		// Refresh button placed above the grid; it calls ricarica.
		Button button = new Button(composite, SWT.PUSH);
		button.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false));
		button.setImage(Images.get("icons/arrow_refresh.png"));
		button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				ricarica();
			}
		});

		Grid grid = new Grid(composite, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);

		grid.setHeaderVisible(true);
		grid.setSplitterVisible(false);
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true); 
		grid.setLayoutData(gridData);
		
		viewer = new GridTableViewer(grid);
		// With hash lookup on, the viewer maps elements to grid items through equals/hashCode,
		// which viewer.update(element, null) in the checkbox editor depends on.
		viewer.setUseHashlookup(true);

		Metadata metadata = new Metadata();
		GridWrapper gridWrapper = new GridWrapper(viewer, metadata);

		// The Metadata is filled in full before the provider is built from it at the line that
		// creates the provider. The label providers below get their column indexes back through
		// provider.getMetadata().
		metadata.add(new ColumnMetadata(Messages.voce, VOCE_STRING, DataType.STRING, false, false, "", false, false, 70));
		metadata.add(new ColumnMetadata(Messages.voce, CODVOCE, DataType.DECIMAL, false, true, BigDecimal.ZERO, false, true, 70));
		metadata.add(new ColumnMetadata(Messages.vocedititolo, DESCVOCE, DataType.STRING, false, true, "", false, false, 350));
		metadata.add(new ColumnMetadata("Ereditata", RETT_EREDITATA, DataType.BOOL, false, true, Boolean.FALSE, false, false, 100));
		
		// Each amount column takes its header from the matching analysis date, e.g.
		// analisysDate[3] heads IMPO4.
		metadata.add(new ColumnMetadata(analisysDate[0], IMPO1, DataType.DECIMAL, false, true, BigDecimal.ZERO, false, false, 150));
		metadata.add(new ColumnMetadata(analisysDate[1], IMPO2, DataType.DECIMAL, false, true, BigDecimal.ZERO, false, false, 150));
		metadata.add(new ColumnMetadata(analisysDate[2], IMPO3, DataType.DECIMAL, false, true, BigDecimal.ZERO, false, false, 150));
		metadata.add(new ColumnMetadata(analisysDate[3], IMPO4, DataType.DECIMAL, false, true, BigDecimal.ZERO, false, false, 150));
		metadata.add(new ColumnMetadata(analisysDate[4], IMPO5, DataType.DECIMAL, false, true, BigDecimal.ZERO, false, false, 150));
		metadata.add(new ColumnMetadata(analisysDate[5], IMPO6, DataType.DECIMAL, false, true, BigDecimal.ZERO, false, false, 150));
		metadata.add(new ColumnMetadata(analisysDate[6], IMPO7, DataType.DECIMAL, false, true, BigDecimal.ZERO, false, false, 150));
		metadata.add(new ColumnMetadata(analisysDate[7], IMPO8, DataType.DECIMAL, false, true, BigDecimal.ZERO, false, false, 150));
		metadata.add(new ColumnMetadata(analisysDate[8], IMPO9, DataType.DECIMAL, false, true, BigDecimal.ZERO, false, false, 150));
		metadata.add(new ColumnMetadata(analisysDate[9], IMP10, DataType.DECIMAL, false, true, BigDecimal.ZERO, false, false, 150));
		metadata.add(new ColumnMetadata(analisysDate[10], IMP11, DataType.DECIMAL, false, true, BigDecimal.ZERO, false, false, 150));
		metadata.add(new ColumnMetadata(analisysDate[11], IMP12, DataType.DECIMAL, false, true, BigDecimal.ZERO, false, false, 150));

		metadata.add(new ColumnMetadata(Messages.note, NOTARETT, DataType.STRING, false, true, "", false, false, 250));
		metadata.add(new ColumnMetadata(Messages.utenterettifica, UTENRETT, DataType.STRING, false, true, "", false, false, 200));
		// Declared as DECIMAL, but CellSupport replaces its text with a day/month/year string
		// built from DTORARETT.
		metadata.add(new ColumnMetadata(Messages.datarettifica, DTORARETT_VIDEO, DataType.DECIMAL, false, false, BigDecimal.ZERO, false, false, 200));
		
		metadata.add(new ColumnMetadata(Messages.progressivo, PROGRICL, DataType.DECIMAL, false, true, BigDecimal.ZERO, false, true, 100));
		metadata.add(new ColumnMetadata(Messages.datarettifica, DTORARETT, DataType.DECIMAL, false, true, BigDecimal.ZERO, false, true, 200));
		
		// The provider gets the same metadata plus progId and codVoce, so columns and data source
		// are tied together.
		provider = new EnterpriseCrisisDSCRDetailProvider(metadata, progId, codVoce);
		
		//formato data
		gridWrapper.setLabelProvider(DTORARETT_VIDEO,
				new CellSupport(provider.getMetadata().getMetadataIndex(DTORARETT_VIDEO), provider, provider.getMetadata().getMetadata(DTORARETT_VIDEO), "N"));
		
		//importi
		gridWrapper.setLabelProvider(IMPO1,
				new CellSupport(provider.getMetadata().getMetadataIndex(IMPO1), provider, provider.getMetadata().getMetadata(IMPO1), "N"));
		gridWrapper.setLabelProvider(IMPO2,
				new CellSupport(provider.getMetadata().getMetadataIndex(IMPO2), provider, provider.getMetadata().getMetadata(IMPO2), "N"));
		gridWrapper.setLabelProvider(IMPO3,
				new CellSupport(provider.getMetadata().getMetadataIndex(IMPO3), provider, provider.getMetadata().getMetadata(IMPO3), "N"));
		gridWrapper.setLabelProvider(IMPO4,
				new CellSupport(provider.getMetadata().getMetadataIndex(IMPO4), provider, provider.getMetadata().getMetadata(IMPO4), "N"));
		gridWrapper.setLabelProvider(IMPO5,
				new CellSupport(provider.getMetadata().getMetadataIndex(IMPO5), provider, provider.getMetadata().getMetadata(IMPO5), "N"));
		gridWrapper.setLabelProvider(IMPO6,
				new CellSupport(provider.getMetadata().getMetadataIndex(IMPO6), provider, provider.getMetadata().getMetadata(IMPO6), "N"));
		gridWrapper.setLabelProvider(IMPO7,
				new CellSupport(provider.getMetadata().getMetadataIndex(IMPO7), provider, provider.getMetadata().getMetadata(IMPO7), "N"));
		gridWrapper.setLabelProvider(IMPO8,
				new CellSupport(provider.getMetadata().getMetadataIndex(IMPO8), provider, provider.getMetadata().getMetadata(IMPO8), "N"));
		gridWrapper.setLabelProvider(IMPO9,
				new CellSupport(provider.getMetadata().getMetadataIndex(IMPO9), provider, provider.getMetadata().getMetadata(IMPO9), "N"));
		gridWrapper.setLabelProvider(IMP10,
				new CellSupport(provider.getMetadata().getMetadataIndex(IMP10), provider, provider.getMetadata().getMetadata(IMP10), "N"));
		gridWrapper.setLabelProvider(IMP11,
				new CellSupport(provider.getMetadata().getMetadataIndex(IMP11), provider, provider.getMetadata().getMetadata(IMP11), "N"));
		gridWrapper.setLabelProvider(IMP12,
				new CellSupport(provider.getMetadata().getMetadataIndex(IMP12), provider, provider.getMetadata().getMetadata(IMP12), "N"));

		//check helper
		gridWrapper.setLabelProvider(RETT_EREDITATA,
				new CellCheckProvider(provider.getMetadata().getMetadataIndex(RETT_EREDITATA), provider, provider.getMetadata().getMetadata(RETT_EREDITATA)));

		// setValue only asks the viewer to redraw the row and does not write the clicked value
		// into the record. The redraw through CellCheckProvider therefore shows the record's
		// stored RETTPRE value again.
		gridWrapper.setEditor(RETT_EREDITATA,
				new CheckEditingSupport(viewer) {
					@Override
					public void setValue(Object element, Object value) {
						viewer.update(element, null);
					}
				});
		
		viewer.setContentProvider(provider);

		// The tracker manager is found through the static GridWrapper.get(viewer) lookup, the same
		// path ricarica uses later.
		gridWrapper.apply("N");
		QueryColumnTrackerManager trackerManager = GridWrapper.get(viewer).getTrackerManager();
		trackerManager.setOpen(true);

		// compareTo treats 0 and 0.00 alike; a zero code adds no filter, so all codes are shown. A
		// null codVoce would throw here.
		if (codVoce.compareTo(BigDecimal.ZERO) != 0) {
			BigDecimal[] filterCod = {codVoce};
			provider.addFilter(new GenericsContentProvider.ColumnFilter(CODVOCE,
					FilterOperator.EqualTo, filterCod));
		}
		
		// The filter is added before this first reload, so the first load is already filtered.
		gridWrapper.reload();
		
		return composite;
	}

	/**
	 * Draws the RETTPRE column as a grid checkbox instead of text. It always passes "N" as the
	 * last argument to the base class.
	 */
	private class CellCheckProvider extends GridCellLabelProvider {

		public CellCheckProvider(int position,
				GenericsContentProvider provider, ColumnMetadata metadata) {
			super(position, provider, metadata, "N");
		}

		@Override
		public void update(ViewerCell cell) {
			// Non-record elements and records the provider marks as fake are left untouched.
			if (cell.getElement() instanceof SimpleRecord) {
				if (provider.isFakeRecord(SimpleRecord.class
						.cast(cell.getElement())))
					return;
				SimpleRecord elem = (SimpleRecord) cell.getElement();
				if (metadata.getFullFieldName().equals(RETT_EREDITATA)) {
					GridItem item = (GridItem) cell.getItem();
					// The cast unboxes the field, so a null value here throws
					// NullPointerException.
					boolean check = (boolean) elem.get(metadata
							.getFullFieldName());
					item.setChecked(cell.getColumnIndex(), check);
				}
			}
		}

		@Override
		public String getToolTipText(Object element) {
			// An empty tooltip for every checkbox cell.
			return "";
		}
	}

	/**
	 * Runs the base update first, then rewrites the text of the date and amount cells, colors
	 * whole rows by correction date, and writes the item code into the VOCE cell.
	 */
	public class CellSupport extends GridCellLabelProvider {

		public CellSupport(int position, GenericsContentProvider provider,
				ColumnMetadata metadata, String appl) {
			super(position, provider, metadata, appl);

			this.position = position;
			this.provider = provider;
			this.metadata = metadata;
			this.appl = appl;
		}

		@Override
		public void update(ViewerCell cell) {
			// The base update sets the default text, which the branches below overwrite for some
			// columns.
			super.update(cell);

			if (cell.getElement() instanceof SimpleRecord) {
				if (provider.isFakeRecord(SimpleRecord.class.cast(cell.getElement()))) {
					return;
				}
				
				SimpleRecord elem = (SimpleRecord) cell.getElement();

				if (metadata.getFullFieldName().equals(DTORARETT_VIDEO)) {
					// A zero DTORARETT means no correction date. A non-zero one is read as eight
					// digits, year first, e.g. 12345678 becomes "78/56/1234". Fewer than eight
					// digits would throw StringIndexOutOfBoundsException.
					if (((BigDecimal) elem.get(DTORARETT)).compareTo(BigDecimal.ZERO) != 0) {
						cell.setText(String.format("%1$s/%2$s/%3$s",
								elem.get(DTORARETT).toString().substring(6, 8),
								elem.get(DTORARETT).toString().substring(4, 6),
								elem.get(DTORARETT).toString().substring(0, 4)));
						((GridItem) cell.getViewerRow().getItem()).setBackground(null);
					} else {
						((GridItem) cell.getViewerRow().getItem()).setBackground(Colors.get("DCFFE1"));
						// Rows with no correction date get a blank date cell and a colored
						// background. Opening-balance rows get a second color that overrides the
						// first.
						cell.setText("");
						
						if (((BigDecimal)elem.get(CODVOCE)).compareTo(DscrUtils.OPENING_BALANCE) == 0) {
							((GridItem) cell.getViewerRow().getItem()).setBackground(Colors.get("C2FF91"));
						}
					}
				}
				// For any code other than the four DscrUtils summary codes, the VOCE cell shows
				// the numeric code. Summary rows keep the base provider's text. This runs during
				// the update of every column that uses CellSupport, so the VOCE cell is rewritten
				// again and again.
				if (elem.getBigDecimal(CODVOCE).compareTo(DscrUtils.DSCR) != 0 &&
						elem.getBigDecimal(CODVOCE).compareTo(DscrUtils.EXPIRED) != 0 &&
						elem.getBigDecimal(CODVOCE).compareTo(DscrUtils.FINAL_BALANCE) != 0 &&
						elem.getBigDecimal(CODVOCE).compareTo(DscrUtils.OPENING_BALANCE) != 0) {

					cell.getViewerRow().setText(elem.getMetadata().getMetadataIndex(VOCE_STRING), String.valueOf(elem.getBigDecimal(CODVOCE)));
				}
				// Only the twelve amount columns are formatted here. The value is read by column
				// position, not by field name.
				if (metadata.getFullFieldName().equals(IMPO1) ||
						metadata.getFullFieldName().equals(IMPO2) ||
						metadata.getFullFieldName().equals(IMPO3) ||
						metadata.getFullFieldName().equals(IMPO4) ||
						metadata.getFullFieldName().equals(IMPO5) ||
						metadata.getFullFieldName().equals(IMPO6) ||
						metadata.getFullFieldName().equals(IMPO7) ||
						metadata.getFullFieldName().equals(IMPO8) ||
						metadata.getFullFieldName().equals(IMPO9) ||
						metadata.getFullFieldName().equals(IMP10)  ||
						metadata.getFullFieldName().equals(IMP11)  ||
						metadata.getFullFieldName().equals(IMP12) ) {
					// Grouping and two fixed decimals, e.g. 1234567.5 shows as 1,234,567.50 with
					// English separators. A new formatter is built for every cell update, and the
					// whole column is set to right alignment each time.
					NumberFormatter formatter = new NumberFormatter("#,###,###,###,##0.00");
					cell.setText(formatter.format(elem.get(position)));
					((GridItem)cell.getItem()).getParent().getColumn(cell.getColumnIndex()).setAlignment(SWT.RIGHT);
				}
			}
		}
	}

	/**
	 * Returning null for OK_ID stops the OK button from being created, so the dialog closes only
	 * through the other buttons or the window itself.
	 */
	@Override
	protected Button createButton(Composite parent, int id, String label, boolean defaultButton) {
		if (id == IDialogConstants.OK_ID) {
			return null;
		}
		return super.createButton(parent, id, label, defaultButton);
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		// The window title comes from the Messages bundle.
		newShell.setText(Messages.dettagliorettifiche);
	}

	/**
	 * Uses the viewer set up in createDialogArea, so it can only be called after the dialog area
	 * exists. It reloads the data, selects row 0 and then refreshes the column tracker for the new
	 * rows.
	 */
	public void ricarica() {
		GridWrapper.get(viewer).reload();
		viewer.getGrid().setSelection(0);
		GridWrapper.get(viewer).getTrackerManager().refreshTracker();
	}
}
