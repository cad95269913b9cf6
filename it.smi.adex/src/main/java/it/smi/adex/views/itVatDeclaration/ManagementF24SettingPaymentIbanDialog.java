/*
 * Dialog that lists bank accounts with their IBAN and hands back the one the user picks. A setting
 * read from SettingsUtils picks between two column layouts and is passed to the provider: with the
 * TAB_EB_BANCHE_AZIENDA table only a table-code column follows description and IBAN, otherwise
 * bank, agency, relationship type and relationship do. createDialogArea builds the grid, metadata
 * and GridWrapper, then loads the rows; the refresh button reloads them. okPressed stores the
 * trimmed IBAN of the first selected row, which the caller reads with getIban after the dialog
 * closes.
 */
package it.smi.adex.views.itVatDeclaration;

import it.smi.adex.Images;
import it.smi.adex.Messages;
import it.smi.adex.contentproviders.generics.GenericsContentProvider;
import it.smi.adex.contentproviders.itVatDeclaration.ManagementF24SettingPaymentIbanProvider;
import it.smi.adex.data.ColumnMetadata;
import it.smi.adex.data.DataType;
import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.enums.ManagementF24IbanTableEnum;
import it.smi.adex.utils.UIUtils;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.adex.widgets.GridWrapper;
import it.smi.adex.widgets.QueryColumnTrackerManager;

import java.math.BigDecimal;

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

public class ManagementF24SettingPaymentIbanDialog extends Dialog {

	private final Logger log = Logger.getLogger(ManagementF24SettingPaymentIbanDialog.class);
	
	private GridTableViewer viewer;
	private ManagementF24SettingPaymentIbanProvider provider;
	/**
	 * Starts as "", so getIban returns an empty string after Cancel or when OK is pressed with no
	 * row selected.
	 */
	private String iban = "";

	public static final String IBAN = "IBAN";
	public static final String DESC_BANCA = "DESC_BANCA";
	public static final String COD_TABELLA = "COD_TABELLA";
	public static final String BANCA = "BANCA";
	public static final String AGENZIA = "AGENZIA";
	public static final String TIPO_RAPPORTO = "TIPO_RAPPORTO";
	public static final String RAPPORTO = "RAPPORTO";

	public ManagementF24SettingPaymentIbanDialog(Shell parentShell) {
		super(parentShell);

		// Keeps the default dialog style and adds resizing.
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}

	@Override
	protected Point getInitialSize() {
		return new Point(800, 500);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);

		Button button = new Button(composite, SWT.PUSH);
		button.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false));
		button.setImage(Images.get(Images.REFRESH));
		button.setToolTipText(Messages.ricarica);
		button.addSelectionListener(new SelectionAdapter(){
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
		viewer.setUseHashlookup(true);
		
		// True only when the configured IBAN table equals the value of TAB_EB_BANCHE_AZIENDA; this
		// choice drives both the columns and the provider.
		boolean isTableEB = SettingsUtils.getInstance().getTableGetIbanF24().equals(ManagementF24IbanTableEnum.TAB_EB_BANCHE_AZIENDA.getValue());
		
		Metadata metadata = new Metadata();
		GridWrapper gw = new GridWrapper(viewer, metadata);

		metadata.add(new ColumnMetadata(Messages.descrizionebanca, DESC_BANCA, DataType.STRING, false, true, "", false, false, 350));
		metadata.add(new ColumnMetadata(Messages.coordinateiban, IBAN, DataType.STRING, false, true, "", false, false, 300));
		
		// The extra key columns have empty titles and are declared after description and IBAN, so
		// those two always come first.
		if(isTableEB) {
			metadata.add(new ColumnMetadata("", COD_TABELLA, DataType.STRING, false, true, "", true, true, 120));
		} else {
			metadata.add(new ColumnMetadata("", BANCA, DataType.STRING, false, true, "", true, true, 120));
			metadata.add(new ColumnMetadata("", AGENZIA, DataType.STRING, false, true, "", true, true, 120));
			metadata.add(new ColumnMetadata("", TIPO_RAPPORTO, DataType.STRING, false, true, "", false, true, 120));
			metadata.add(new ColumnMetadata("", RAPPORTO, DataType.DECIMAL, false, true, BigDecimal.ZERO, true, true, 120));
		}

		// The provider receives the same metadata and flag, so the rows it builds line up with the
		// columns declared above.
		provider = new ManagementF24SettingPaymentIbanProvider(metadata, isTableEB);
		viewer.setContentProvider(provider);

		// Runs only after the content provider is set, because applying and reloading go through
		// the viewer.
		gw.apply("");

		QueryColumnTrackerManager tm = GridWrapper.get(viewer).getTrackerManager();
		tm.setOpen(true);

		gw.reload(true);
		
		return composite;
	}
	
	/**
	 * Writes the value at a fixed column position as text, or "" when it is null.
	 */
	public class GridCellLabelProvider extends CellLabelProvider {

		protected int position;
		protected GenericsContentProvider provider;
		protected ColumnMetadata metadata;
		protected String appl;

		public GridCellLabelProvider(int position, GenericsContentProvider provider, ColumnMetadata metadata, String appl) {
			this.position = position;
			this.provider = provider;
			this.metadata = metadata;
			this.appl = appl;
		}

		@Override
		public void update(ViewerCell cell) {
			// Fake records return early, so the cell text is left as it was.
			if (provider.isFakeRecord((SimpleRecord) cell.getElement())) {
				return;
			}
			Object elem = ((SimpleRecord) cell.getElement()).get(position);
			cell.setText(elem != null ? elem.toString() : "");
		}
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(Messages.ricerca+" "+Messages.coordinateiban);
	}
	
	@Override
	protected void okPressed() {
		IStructuredSelection ss = (IStructuredSelection) viewer.getSelection();
		Object obj = ss.isEmpty() ? null : ss.toArray()[0];
		if (obj instanceof SimpleRecord) {
			SimpleRecord record = (SimpleRecord) obj;
			// Read as a String and trimmed, so trailing padding from the IBAN column does not
			// reach getIban.
			this.iban = ((String)record.get(IBAN)).trim();
		}
		
		super.okPressed();
	}
	
	public String getIban() {
		return this.iban;
	}

	private void ricarica() {
		// Reloads at once when the provider has no pending changes, otherwise only if the user
		// confirms with OK; after a reload the first row is selected. The tracker is refreshed in
		// both cases.
		if (!provider.isDirty() || UIUtils.showReloadMessageBox(viewer.getGrid().getShell()) == SWT.OK) {
			GridWrapper.get(viewer).reload();
			viewer.getGrid().setSelection(0);
		}
		GridWrapper.get(viewer).getTrackerManager().refreshTracker();
	}
}
