/*
 * Shows a resizable selection dialog listing the rows of the table named by fileName, filtered by
 * a field name and a values string handed to the content provider. The grid columns are chosen per
 * table before the provider is built and the wrapper applied. A refresh button reloads the rows,
 * asking first when the provider reports unsaved changes. On OK the code column of the first
 * selected row is trimmed into a static string, which callers read through getTxt once the dialog
 * has closed.
 */
package it.smi.adex.views.enterprisecrisis;

import it.smi.adex.Images;
import it.smi.adex.Messages;
import it.smi.adex.contentproviders.enterprisecrisis.EnterpriseCrisisSelectPrefPageDialogProvider;
import it.smi.adex.contentproviders.generics.GenericsContentProvider;
import it.smi.adex.data.ColumnMetadata;
import it.smi.adex.data.DataType;
import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.utils.UIUtils;
import it.smi.adex.widgets.GridWrapper;
import it.smi.adex.widgets.QueryColumnTrackerManager;

import org.apache.log4j.Logger;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.nebula.jface.gridviewer.GridTableViewer;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class EnterpriceCrisisSelectPrefPageDialog extends Dialog {

	private static final Logger log = Logger.getLogger(EnterpriceCrisisSelectPrefPageDialog.class);

	private GridTableViewer viewer;
	private EnterpriseCrisisSelectPrefPageDialogProvider provider;
	private String fileName;
	private String campoFilter;
	private String valuesFilter;
	/**
	 * Static, so every instance of the dialog shares it; it keeps the last value written by
	 * okPressed until the next OK press.
	 */
	private static String recordTxt = "";

	// ABPAR00F
	public static final String ABPAR00F_MBRCPA = "MBRCPA";
	/**
	 * Each pair gives the code column and description column keys for one table; they serve as
	 * column metadata names here and as record lookup keys in okPressed.
	 */
	public static final String ABPAR00F_DESC = "DESC";

	// BBANA00F
	public static final String BBANA00F_TPRCBA = "TPRCBA";
	public static final String BBANA00F_DESC = "DSRCBA";

	// ANANA00F
	public static final String ANANA00F_TPRCBA = "TPRCBA";
	/**
	 * These keys equal the BBANA00F ones, which is why both tables can share one column layout.
	 */
	public static final String ANANA00F_DESC = "DSRCBA";
	
	// BBTPD00F
	public static final String BBTPD00F_TPDTTD = "TPDTTD";
	public static final String BBTPD00F_DESC = "DESCTD";

	//RBANR00F
	public static final String RBANR00F_CDRCRA = "CDRCRA";
	public static final String RBANR00F_DSRCRA = "DSRCRA";	
		
		
	/**
	 * fileName must not be null, because createDialogArea and okPressed call equals on it;
	 * SWT.RESIZE is added to the default shell style.
	 */
	public EnterpriceCrisisSelectPrefPageDialog(Shell parentShell,
			String fileName, String campoFiltro, String valuesFilter) {
		super(parentShell);
		setShellStyle(getShellStyle() | SWT.RESIZE);
		this.campoFilter = campoFiltro;
		this.valuesFilter = valuesFilter;
		this.fileName = fileName;
	}

	/**
	 * Fixed starting size of 800 by 500 pixels; the shell can still be resized.
	 */
	protected Point getInitialSize() {
		return new Point(800, 500);
	}

	/**
	 * Builds the refresh button, the grid, the column metadata and the provider, in that order;
	 * the metadata must be complete before the provider and wrapper use it.
	 */
	protected Control createDialogArea(Composite parent) {
		
		parent.getShell().setText(Messages.crisidimpresa);

		Composite composite = (Composite) super.createDialogArea(parent);
		Button refresh = new Button(composite, SWT.PUSH);
		refresh
				.setLayoutData(new GridData(SWT.END, SWT.TOP,
						false, false));
		refresh.setImage(Images.get("icons/arrow_refresh.png"));
		refresh.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				ricarica();
			}
		});

		Grid grid = new Grid(composite, SWT.BORDER | SWT.V_SCROLL
				| SWT.H_SCROLL);
		grid.setHeaderVisible(true);
		grid.setSplitterVisible(false);

		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		grid.setLayoutData(gridData);

		viewer = new GridTableViewer(grid);
		viewer.setUseHashlookup(true);
		Metadata M = new Metadata();
		GridWrapper gw = new GridWrapper(viewer, M);
		
			// Table names are matched exactly and case-sensitively; a name matching no branch
			// leaves the metadata with no columns.
			if (this.fileName.equals("BBANA00F") || this.fileName.equals("ANANA00F")) {				

				M.add(new ColumnMetadata("Tipo riclassificato",
							BBANA00F_TPRCBA, DataType.STRING, false, true, null,
							false, false, 350));
				M.add(new ColumnMetadata("Descrizione", BBANA00F_DESC,
						DataType.STRING, false, true, null, false, false, 350));
			} else if (this.fileName.equals("ABPAR00F")) {
				// Unlike the other tables, this one has a 120-pixel code column and a different
				// seventh constructor argument.
				M
						.add(new ColumnMetadata("Analisi", ABPAR00F_MBRCPA,
								DataType.STRING, false, true, null, true,
								false, 120));
				M.add(new ColumnMetadata("Descrizione", ABPAR00F_DESC,
						DataType.STRING, false, true, null, false,
						false, 350));
			} else if (this.fileName.equals("RBANR00F")) {
				M.add(new ColumnMetadata("Schema di riclassificazione finanziario",
						RBANR00F_CDRCRA, DataType.STRING, false, true, null,
						false, false, 350));
				M.add(new ColumnMetadata("Descrizione", RBANR00F_DSRCRA,
						DataType.STRING, false, true, null, false, false, 350));
			}

		
		// The provider receives the metadata filled above plus the table name and filter values
		// from the constructor.
		provider = new EnterpriseCrisisSelectPrefPageDialogProvider(M,
				this.fileName, campoFilter, valuesFilter);
		viewer.setContentProvider(provider);
		gw.apply("");

		QueryColumnTrackerManager tm = GridWrapper.get(viewer)
				.getTrackerManager();
		tm.setOpen(true);

		// Any exception while selecting the first row is only logged, so the dialog still opens.
		try {
			viewer.getGrid().setSelection(0);
		} catch (Exception ex) {
			log.error(
					"Errore in selezione primo record dal dialogo di selezione conto dal piano dei conti: " + ex);
		}

		gw.reload();
		return composite;
	}

	/**
	 * Writes the toString of the record value at the given column position into each cell, or an
	 * empty text when that value is null. Records the provider flags as fake are skipped and their
	 * cells are left unchanged. The appl field is stored but is not read in update.
	 */
	public class GridCellLabelProvider extends CellLabelProvider {
		protected int position;
		protected GenericsContentProvider provider;
		protected ColumnMetadata metadata;
		protected String appl;

		public GridCellLabelProvider(int position,
				GenericsContentProvider provider, ColumnMetadata metadata,
				String appl) {
			this.position = position;
			this.provider = provider;
			this.metadata = metadata;
			this.appl = appl;
		}

		public void update(ViewerCell cell) {
			if (provider.isFakeRecord((SimpleRecord) cell.getElement()))
				return;
			Object elem = ((SimpleRecord) cell.getElement()).get(position);
			cell.setText((elem != null) ? elem.toString() : "");

			SimpleRecord element = (SimpleRecord) cell
					.getElement();
		}
	}

	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
	}

	protected void okPressed() {
		IStructuredSelection ss = (IStructuredSelection) viewer
				.getSelection();
		// With no row selected the text is emptied, so the caller keeps its value, and the
		// dialog closes. Only the first selected row is used.
		Object obj = ss.getFirstElement();
		if (obj == null) {
			recordTxt = "";
		}
		// The key read depends on the table: BBANA00F and ANANA00F use TPRCBA, ABPAR00F uses
		// MBRCPA and RBANR00F uses CDRCRA. The value is cast to String and trimmed. For any other
		// table name recordTxt keeps its earlier value.
		if (obj instanceof SimpleRecord) {
			SimpleRecord record = (SimpleRecord) obj;
				if (this.fileName.equals("BBANA00F")) {
					recordTxt = ((String) record.get(BBANA00F_TPRCBA)).trim();
				} else if (this.fileName.equals("ABPAR00F")) {
					recordTxt = ((String) record.get(ABPAR00F_MBRCPA)).trim();
				} else if (this.fileName.equals("ANANA00F")) {
					recordTxt = ((String) record.get(ANANA00F_TPRCBA)).trim();
				} else if (this.fileName.equals("RBANR00F")) {
					recordTxt = ((String) record.get(RBANR00F_CDRCRA)).trim();
				}
		}
		// The base class sets the OK return code and closes the dialog, so recordTxt is final by
		// the time open returns.
		super.okPressed();
	}

	/**
	 * Read this after open returns OK; because the field is static, it reflects the last OK press
	 * of any instance.
	 */
	public static String getTxt() {
		return recordTxt;
	}

	/**
	 * Reloads only when the provider has no unsaved changes or the user confirms the reload box
	 * with OK. The first row is then selected again. The tracker is refreshed either way, even
	 * when the reload is declined.
	 */
	public void ricarica() {
		if (!provider.isDirty()
				|| UIUtils.showReloadMessageBox(viewer.getGrid().getShell()) == SWT.OK) {
			GridWrapper.get(viewer).reload();
			viewer.getGrid().setSelection(0);
		}
		GridWrapper.get(viewer).getTrackerManager().refreshTracker();
	}
}
