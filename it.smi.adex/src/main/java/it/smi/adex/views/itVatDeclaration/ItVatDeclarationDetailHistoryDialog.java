/*
 * Shows the change history of one VAT declaration detail line in a resizable dialog. The line is
 * identified by extraction id, reference, VAT register, VAT code and company activity.
 * createDialogArea builds the column metadata and passes it, with those keys, to
 * ItVatDeclarationDetailHistoryProvider. It then binds a label provider to each visible column and
 * loads the rows through a GridWrapper, which the refresh button reloads through ricarica.
 * Rendering reads each SimpleRecord by full field name: modified rows get a checkbox and user
 * icon, and the user, date and amount columns are filled or formatted from record fields.
 */
package it.smi.adex.views.itVatDeclaration;

import it.smi.adex.Images;
import it.smi.adex.Messages;
import it.smi.adex.contentproviders.generics.GenericsContentProvider;
import it.smi.adex.contentproviders.itVatDeclaration.ItVatDeclarationDetailHistoryProvider;
import it.smi.adex.data.ColumnMetadata;
import it.smi.adex.data.DataType;
import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.utils.UIUtils;
import it.smi.adex.widgets.GridCellLabelProvider;
import it.smi.adex.widgets.GridWrapper;
import it.smi.adex.widgets.QueryColumnTrackerManager;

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
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class ItVatDeclarationDetailHistoryDialog extends Dialog {

	private GridTableViewer viewer;
	private ItVatDeclarationDetailHistoryProvider provider;
	private String vpDescr;

	private BigDecimal progId;
	private String refVp;
	private String vatRegister;
	private String vatCode;
	private String companyActivity;

	/**
	 * Full field names used both as metadata keys and as SimpleRecord lookup keys; UTENTEWRKF and
	 * DATAORAWRKF are extra fields whose values ACellLabelProvider copies into the UTENTE and
	 * DATAORA cells.
	 */
	public static final String MANU = "CGLQD00F.MANUDETT";
	public static final String REGIVA = "CGLQD00F.REGIVA";
	public static final String CODIVA = "CGLQD00F.CODIVA";
	public static final String ATT_AZN = "CGLQD00F.ATTAZN";
	public static final String IMPODETT = "CGLQD00F.IMPODETT";
	public static final String UTENTE = "CGLQD00F.UTENTE";
	public static final String UTENTEWRKF = "UTENTE";
	public static final String DATAORA = "CGLQD00F.DATAORA";
	public static final String DATAORAWRKF = "DATAORA";
	public static final String PROGID = "CGLQD00F.PROGID";

	/**
	 * Created once when the class loads and shared by every dialog instance; it marks rows whose
	 * MANU flag is true.
	 */
	private static Image userImage = Images.getDescriptor("icons/user.gif").createImage();

	public ItVatDeclarationDetailHistoryDialog(Shell parentShell, BigDecimal progId, String refVp, String vpDescr, String vatRegister, String vatCode, String companyActivity) {
		super(parentShell);
		// Adds resizing to the default dialog shell style.
		setShellStyle(getShellStyle() | SWT.RESIZE);
		this.progId = progId;
		this.refVp = refVp;
		this.vpDescr = vpDescr;
		this.vatRegister = vatRegister;
		this.vatCode = vatCode;
		this.companyActivity = companyActivity;
	}

	@Override
	protected Point getInitialSize() {
		return new Point(920, 600);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);

		Button ricarica = new Button(composite, SWT.PUSH);
		ricarica.setLayoutData(new GridData(SWT.END, SWT.TOP, false, false));
		ricarica.setImage(Images.get(Images.REFRESH));
		ricarica.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				ricarica();
			}

		});
		// The grid takes all remaining space below the refresh button, which is right-aligned at
		// the top.
		Grid grid = new Grid(composite, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		grid.setHeaderVisible(true);
		grid.setSplitterVisible(false);
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		grid.setLayoutData(gridData);
		viewer = new GridTableViewer(grid);
		// Hash lookup lets viewer.update(element, null) in the MANU editor map a record to its row
		// without scanning all items.
		viewer.setUseHashlookup(true);

		Metadata M = new Metadata();
		GridWrapper gw = new GridWrapper(viewer, M);

		// The order of these adds fixes each column's metadata index, which setLabelProvider
		// passes as the cell position; DATAORAWRKF is declared DECIMAL because the label provider
		// casts it to BigDecimal.
		M.add(new ColumnMetadata(Messages.itmodificato, MANU, DataType.BOOL, false, true,                 Boolean.FALSE, false, false, 100));
		M.add(new ColumnMetadata(Messages.itattivitaaziendale, ATT_AZN, DataType.STRING, false, true,     "", false, false, 120));
		M.add(new ColumnMetadata(Messages.registroiva, REGIVA, DataType.STRING, false, true,              "", false, false, 100));
		M.add(new ColumnMetadata(Messages.itcodiceiva, CODIVA, DataType.STRING, false, true,              "", false, false, 100));
		M.add(new ColumnMetadata(Messages.itimportodettaglio, IMPODETT, DataType.DECIMAL, false, true,    BigDecimal.ZERO, false, false, 150));
		M.add(new ColumnMetadata(Messages.gbutente, UTENTE, DataType.STRING, false, false,                "", false, false, 150));
		M.add(new ColumnMetadata(Messages.data, DATAORA, DataType.DATE, false, false,                     null, false, false, 150));
		M.add(new ColumnMetadata(Messages.progressivoestrazione, PROGID, DataType.DECIMAL, false, true,   null, true, true, 150));
		M.add(new ColumnMetadata(Messages.gbutente, UTENTEWRKF, DataType.STRING, false, true,             "", false, true, 150));
		M.add(new ColumnMetadata(Messages.data, DATAORAWRKF, DataType.DECIMAL, false, true,               BigDecimal.ZERO, false, true, 150));		

		// Must be created before the setLabelProvider calls, because they pass the provider field
		// to each label provider; created later, they would receive null.
		provider = new ItVatDeclarationDetailHistoryProvider(M, progId, refVp, vatRegister, vatCode, companyActivity);

		// PROGID, UTENTEWRKF and DATAORAWRKF get no custom label provider here.
		setLabelProvider(M, gw, MANU, true);
		setLabelProvider(M, gw, ATT_AZN, false);
		setLabelProvider(M, gw, REGIVA, false);
		setLabelProvider(M, gw, CODIVA, false);
		setLabelProvider(M, gw, IMPODETT, false);
		setLabelProvider(M, gw, UTENTE, false);
		setLabelProvider(M, gw, DATAORA, false);

		// setValue only refreshes the row and never writes the value into the record, so clicking
		// the checkbox leaves MANU as loaded.
		gw.setEditor(MANU, new CheckEditingSupport(viewer) {
			@Override
			public void setValue(Object element, Object value) {
				viewer.update(element, null);
			}
		});

		// The content provider is set before apply and reload, so the first reload already fills
		// the grid with history rows.
		viewer.setContentProvider(provider);
		gw.apply("I");
		QueryColumnTrackerManager tm = GridWrapper.get(viewer).getTrackerManager();
		tm.setOpen(true);
		gw.reload();
		return composite;
	}

	@Override
	protected Button createButton(Composite parent, int id, String label, boolean defaultButton) {
		// The default button bar asks for OK and Cancel; skipping super for OK also keeps it out
		// of the dialog's button map, so getButton(IDialogConstants.OK_ID) returns null.
		if (id == IDialogConstants.OK_ID) {
			return null; // hide the OK button
		} else {
			return super.createButton(parent, id, label, defaultButton);
		}
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		// The title comes from vpDescr, which the constructor stores before the shell is
		// configured.
		newShell.setText(vpDescr);
	}

	private void setLabelProvider(Metadata M, GridWrapper gw, String fullfieldName, boolean check) {
		// The true flag selects the checkbox renderer, used only for MANU; every other column gets
		// ACellLabelProvider with the same "I" code that createDialogArea uses.
		gw.setLabelProvider(fullfieldName, (check) ? new GridCellCheckProvider(M.getMetadataIndex(fullfieldName), provider, M.getMetadata(fullfieldName))
				: new ACellLabelProvider(M.getMetadataIndex(fullfieldName), provider, M.getMetadata(fullfieldName), "I"));
	}

	/**
	 * Does not call super.update, so the MANU cell shows no text, only the check state and the
	 * user icon when the flag is true; rows the provider marks as fake are left untouched.
	 */
	private class GridCellCheckProvider extends GridCellLabelProvider {

		public GridCellCheckProvider(int position, GenericsContentProvider provider, ColumnMetadata metadata) {
			super(position, provider, metadata, "I");
		}

		@Override
		public void update(ViewerCell cell) {
			if (cell.getElement() instanceof SimpleRecord) {
				if (provider.isFakeRecord((SimpleRecord) cell.getElement()))
					return;
				SimpleRecord elem = (SimpleRecord) cell.getElement();
				if (metadata.getFullFieldName().equals(MANU)) {
					Boolean manu = (Boolean) elem.get(MANU);
					((GridItem) cell.getItem()).setChecked(cell.getColumnIndex(), manu);
					((GridItem) cell.getItem()).setImage(manu ? userImage : null);
				}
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
			// The base provider sets the default text first; the checks below override it only for
			// the user, date and amount columns of real records.
			super.update(cell);
			if (cell.getElement() instanceof SimpleRecord) {
				if (provider.isFakeRecord((SimpleRecord) cell.getElement())) {
					return;
				}
				SimpleRecord elem = (SimpleRecord) cell.getElement();
				if (metadata.getFullFieldName().equals(UTENTE)) {
					cell.setText(elem.get(UTENTEWRKF).toString());
				}
				if (metadata.getFullFieldName().equals(DATAORA)) {
					// A zero value means no timestamp and shows an empty cell. Otherwise the
					// digits are read as year (0-4), month (4-6) and day (6-8) and shown as
					// day/month/year; fewer than eight digits would make substring fail.
					if(((BigDecimal)elem.get(DATAORAWRKF)).compareTo(BigDecimal.ZERO) != 0) {
						cell.setText(
							String.format("%1$s/%2$s/%3$s", elem.get(DATAORAWRKF).toString().substring(6, 8),
									elem.get(DATAORAWRKF).toString().substring(4, 6),
									elem.get(DATAORAWRKF).toString().substring(0, 4)));
					} else {
						cell.setText("");
					}
				}
				if (metadata.getFullFieldName().equals(IMPODETT)) {
					// The pattern always shows two decimals and groups thousands, so 1234567.5
					// becomes 1,234,567.50 under a comma-grouping locale; the column alignment is
					// set to right on every amount cell update.
					NumberFormatter formatter = new NumberFormatter("#,###,###,###,##0.00");
					cell.setText(formatter.format(elem.get(position)));
					((GridItem) cell.getItem()).getParent().getColumn(cell.getColumnIndex()).setAlignment(SWT.RIGHT);
				}
			}
		}
	}

	public void ricarica() {
		// Unsaved changes in the provider require the user to confirm the reload. After a reload
		// the first row is selected.
		if (!provider.isDirty() || UIUtils.showReloadMessageBox(viewer.getGrid().getShell()) == SWT.OK) {
			GridWrapper.get(viewer).reload();
			viewer.getGrid().setSelection(0);
		}

		// Runs even when the user cancels the reload, so the tracker is refreshed in both cases.
		GridWrapper.get(viewer).getTrackerManager().refreshTracker();
	}

}
