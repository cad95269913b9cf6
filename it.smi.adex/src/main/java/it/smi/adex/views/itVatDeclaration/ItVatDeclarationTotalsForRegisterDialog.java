/*
 * Shows a resizable dialog listing the VAT totals for each register, loaded by
 * ItVatDeclarationTotalsForRegisterProvider from the two keys given to the constructor.
 * createDialogArea builds a refresh button and a grid, declares five columns in Metadata, and
 * wires the provider and label providers before the first reload. The shown columns
 * DESC_REG_IVA_VIDEO and IMPODETT_VIDEO are filled at paint time by ACellLabelProvider, which
 * copies values from the DESC_REG_IVA and IMPOSUM fields of each row. ricarica reloads the grid on
 * demand and asks first if the provider holds unsaved changes.
 */
package it.smi.adex.views.itVatDeclaration;

import it.smi.adex.Images;
import it.smi.adex.Messages;
import it.smi.adex.contentproviders.generics.GenericsContentProvider;
import it.smi.adex.contentproviders.itVatDeclaration.ItVatDeclarationTotalsForRegisterProvider;
import it.smi.adex.data.ColumnMetadata;
import it.smi.adex.data.DataType;
import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.utils.UIUtils;
import it.smi.adex.widgets.GridCellLabelProvider;
import it.smi.adex.widgets.GridWrapper;
import it.smi.adex.widgets.QueryColumnTrackerManager;

import java.math.BigDecimal;

import org.apache.log4j.Logger;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.nebula.jface.gridviewer.GridTableViewer;
import org.eclipse.nebula.widgets.formattedtext.NumberFormatter;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class ItVatDeclarationTotalsForRegisterDialog extends Dialog {

	private static final Logger log = Logger.getLogger(ItVatDeclarationTotalsForRegisterDialog.class);
	/**
	 * Assigned in createDialogArea, so it is null until the dialog area is built; setLabelProvider
	 * and ricarica both read it.
	 */
	ItVatDeclarationTotalsForRegisterProvider provider;
	public static final String REGIVA = "CGLQD00F.REGIVA";
	public static final String DESC_REG_IVA = "DESC_REG_IVA";
	public static final String DESC_REG_IVA_VIDEO = "DESC_REG_IVA_VIDEO";
	public static final String IMPODETT_VIDEO = "CGLQD00F.IMPODETT";
	public static final String IMPOSUM = "IMPOSUM";
	private String progIdT;
	private String refVpT;
	private GridTableViewer viewer;

	/**
	 * The two keys are only stored here; they reach the provider when the dialog area is created,
	 * and refVpT also goes into the shell title.
	 */
	protected ItVatDeclarationTotalsForRegisterDialog(Shell parentShell, String progIdT, String refVpT) {
		super(parentShell);
		setShellStyle(getShellStyle() | SWT.RESIZE);
		this.progIdT = progIdT;
		this.refVpT = refVpT;
	}

	@Override
	protected Point getInitialSize() {
		// Fixed 520x520 start size instead of the size computed from the content; SWT.RESIZE in
		// the constructor lets the user change it.
		return new Point(520, 520);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		// The refresh button sits in its own one-column composite, aligned top-right above the
		// grid.
		Composite composite = (Composite) super.createDialogArea(parent);

		Composite buttonComposite = new Composite(composite, SWT.PUSH);
		GridLayout gridLayout = new GridLayout(1, true);
		buttonComposite.setLayout(gridLayout);
		buttonComposite.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false));
		// tasto che permette di ricaricare i dati
		final Button refreshButton = new Button(buttonComposite, SWT.PUSH);
		refreshButton.setToolTipText(Messages.ricarica);
		refreshButton.setImage(Images.get(Images.REFRESH));
		refreshButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				ricarica();
			}
		});

		Grid grid = new Grid(composite, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.MULTI);
		grid.setHeaderVisible(true);
		grid.setSplitterVisible(false);
		GridData gridData = new GridData(GridData.FILL, GridData.FILL, true, true);
		grid.setLayoutData(gridData);
		viewer = new GridTableViewer(grid);
		viewer.setUseHashlookup(true);

		// The order of the add calls fixes each column's index, which getMetadataIndex later
		// returns to the label providers.
		Metadata M = new Metadata();
		GridWrapper gw = new GridWrapper(viewer, M);
		M.add(new ColumnMetadata(Messages.registroiva, REGIVA, DataType.STRING, false, true, "", false, false, 100));
		M.add(new ColumnMetadata("Descrizione\rregistro IVA", DESC_REG_IVA_VIDEO, DataType.STRING, false, false, "",
				false, false, 165));

		M.add(new ColumnMetadata(Messages.itimportodettaglio, IMPODETT_VIDEO, DataType.DECIMAL, false, false,
				BigDecimal.ZERO, false, false, 200));

		M.add(new ColumnMetadata("Descrizione\rregistro IVA", DESC_REG_IVA, DataType.STRING, false, true, "", false,
				true, 165));

		M.add(new ColumnMetadata(Messages.itimportodettaglio, IMPOSUM, DataType.DECIMAL, false, true, BigDecimal.ZERO,
				false, true, 200));

		// Must come before setLabelProvider, because setLabelProvider passes the provider field
		// into each cell label provider.
		provider = new ItVatDeclarationTotalsForRegisterProvider(M, progIdT, refVpT);
		// Only these three columns get a custom label provider, all with check false, so each gets
		// an ACellLabelProvider.
		setLabelProvider(M, gw, REGIVA, false);
		setLabelProvider(M, gw, DESC_REG_IVA_VIDEO, false);
		setLabelProvider(M, gw, IMPODETT_VIDEO, false);

		// The content provider is set before apply and reload so that the first reload can fetch
		// rows through it.
		viewer.setContentProvider(provider);
		gw.apply("I");
		QueryColumnTrackerManager tm = GridWrapper.get(viewer).getTrackerManager();
		tm.setOpen(true);
		gw.reload();

		// After the reload the first row is selected.
		viewer.getGrid().setSelection(0);
		return composite;
	}

	/**
	 * check picks GridCellCheckProvider when true and ACellLabelProvider with appl "I" when false.
	 */
	private void setLabelProvider(Metadata M, GridWrapper gw, String fullfieldName, boolean check) {
		gw.setLabelProvider(fullfieldName, check ? (new GridCellCheckProvider(M.getMetadataIndex(fullfieldName),
				provider, M.getMetadata(fullfieldName))) : (new ACellLabelProvider(M.getMetadataIndex(fullfieldName),
				provider, M.getMetadata(fullfieldName), "I")));
	}

	private class GridCellCheckProvider extends GridCellLabelProvider {

		public GridCellCheckProvider(int position, GenericsContentProvider provider, ColumnMetadata metadata) {
			super(position, provider, metadata, "I");
		}

		@Override
		public void update(ViewerCell cell) {

			if (cell.getElement() instanceof SimpleRecord) {
				if (provider.isFakeRecord((SimpleRecord) cell.getElement()))
					return;

				SimpleRecord element = (SimpleRecord) cell.getElement();
			}
		}
	}

	public class ACellLabelProvider extends GridCellLabelProvider {

		public ACellLabelProvider(int position, GenericsContentProvider provider, ColumnMetadata metadata, String appl) {
			super(position, provider, metadata, appl);
			this.position = position;
			this.provider = provider;
			this.metadata = metadata;
			this.appl = appl;
		}

		@Override
		public void update(ViewerCell cell) {
			// The base text is drawn first; the branches below then overwrite it for the two
			// derived columns.
			super.update(cell);

			if (cell.getElement() instanceof SimpleRecord) {
				// Rows the provider marks as fake keep the base rendering and skip the copy of
				// derived values.
				if (provider.isFakeRecord((SimpleRecord) cell.getElement()))
					return;
				SimpleRecord elem = (SimpleRecord) cell.getElement();
				// settare il valore per la visualizzazione corretta della
				// descrizione
				if (metadata.getFullFieldName().equals(DESC_REG_IVA_VIDEO)) {
					// The value is stored in the record and also written as the item text at that
					// column's index, so the description appears in the shown column.
					elem.set(DESC_REG_IVA_VIDEO, String.valueOf(elem.get(DESC_REG_IVA)));
					((GridItem) cell.getItem()).setText(elem.getMetadata().getMetadataIndex(DESC_REG_IVA_VIDEO), String
							.valueOf(elem.get(DESC_REG_IVA)));
				}
				if (metadata.getFullFieldName().equals(IMPODETT_VIDEO)) {
					// IMPOSUM is copied into the shown field and formatted with digit grouping and
					// two decimals, for example 1234567.5 as 1,234,567.50; the column is also
					// right-aligned on each update.
					elem.set(IMPODETT_VIDEO, elem.get(IMPOSUM));
					NumberFormatter formatter = new NumberFormatter("#,###,###,###,##0.00");
					((GridItem) cell.getItem()).setText(elem.getMetadata().getMetadataIndex(IMPODETT_VIDEO), formatter
							.format(elem.get(IMPOSUM)));
					((GridItem) cell.getItem()).getParent().getColumn(cell.getColumnIndex())
							.setAlignment(SWT.RIGHT);
				}
			}
		}
	}

	@Override
	protected Button createButton(Composite parent, int id, String label, boolean defaultButton) {
		// Returning null for OK and CANCEL leaves the button bar with neither button.
		if (id == OK) {
			return null;
		}
		if (id == CANCEL) {
			return null;
		}
		return super.createButton(parent, id, label, defaultButton);
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(refVpT + " - " + Messages.totaliperregistroiva);
	}

	/**
	 * Reloads without asking when the provider is not dirty; otherwise it reloads only if the user
	 * confirms. The tracker is refreshed either way.
	 */
	public void ricarica() {
		if (!provider.isDirty() || UIUtils.showReloadMessageBox(viewer.getGrid().getShell()) == SWT.OK) {
			GridWrapper.get(viewer).reload();
			viewer.getGrid().setSelection(0);
		}
		GridWrapper.get(viewer).getTrackerManager().refreshTracker();
	}
}
