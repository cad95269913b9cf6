/*
 * Shows a resizable dialog listing rows whose registration date falls between two dates and,
 * optionally, whose VAT register matches a given code. Pressing OK opens a GridExportDialog over
 * this grid. createDialogArea builds the column Metadata and creates the content provider from it.
 * It then attaches a label provider to each column, applies the filters and loads the rows. The
 * refresh button calls ricarica, which reloads through GridWrapper and asks for confirmation first
 * when the provider reports unsaved changes. The provider field is assigned only in
 * createDialogArea, so ricarica and the label providers depend on the dialog area having been
 * created.
 */
package it.smi.adex.views.reverseinvoicesintegration;

import it.smi.adex.Images;
import it.smi.adex.Messages;
import it.smi.adex.contentproviders.generics.GenericsContentProvider;
import it.smi.adex.contentproviders.reverseinvoicesintegration.ReverseInvoicesIntegrationExportContentProvider;
import it.smi.adex.data.ColumnMetadata;
import it.smi.adex.data.DataType;
import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.utils.StringUtils;
import it.smi.adex.utils.UIUtils;
import it.smi.adex.widgets.GridCellLabelProvider;
import it.smi.adex.widgets.GridWrapper;
import it.smi.adex.widgets.QueryColumnTrackerManager;
import it.smi.adex.widgets.grid.export.GridExportDialog;
import it.smi.palmax.enums.FilterOperator;

import java.util.Date;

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
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class ReverseInvoicesIntegrationExportDialog extends Dialog {
	/**
	 * Null until createDialogArea runs; it is shared by the label providers and ricarica.
	 */
	ReverseInvoicesIntegrationExportContentProvider provider;
	private GridTableViewer viewer;
	private String vatRegister;
	private Date dateStart;
	private Date dateFinish;
	/**
	 * The three filter values are read only once, in createDialogArea, so they fix the row set for
	 * the life of the dialog. SWT.RESIZE is added to the inherited shell style.
	 */
	public ReverseInvoicesIntegrationExportDialog(Shell parentShell, String vatRegister,Date dateStart, Date dateFinish) {
		super(parentShell);
		this.vatRegister = vatRegister;
		this.dateStart = dateStart;
		this.dateFinish = dateFinish;
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}
	@Override
	protected Point getInitialSize() {
		// A fixed requested size, whatever the number or width of the columns.
		return new Point(5000, 1000);
	}
	
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(Messages.esportadati);
	}
	
	
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
	
		// A refresh button at the top right that triggers the same reload path as ricarica.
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
		// Hash lookup makes the viewer find elements by equals and hashCode instead of by
		// identity.
		viewer.setUseHashlookup(true);
		Metadata M = new Metadata();
		GridWrapper gw = new GridWrapper(viewer, M);		

		// Each column gets a label, a field name, a data type, flags, a default and a width.
		// String columns default to "" while date and decimal columns default to 0.
		M.add(new ColumnMetadata(Messages.registroiva, GIORNALE_IVA, DataType.STRING, false, true,"", false, false, 100));
		M.add(new ColumnMetadata(Messages.dataregistrazione, DATA_REGISTRAZIONE, DataType.DATE, false, true,0, false, false, 150));		
		M.add(new ColumnMetadata(Messages.numeroprotocolloiva, NUMERO_PROTOCOLLO, DataType.STRING, false, true,"", false, false, 150));		
		M.add(new ColumnMetadata(Messages.fornitore, CONTO_FORNITORE, DataType.STRING, false, true,"", false, false, 150));
		M.add(new ColumnMetadata(Messages.descrizionefornitore, DESCRIZIONE_FORNITORE, DataType.STRING, false, true,"", false, false, 300));
		M.add(new ColumnMetadata(Messages.datafattura, DATA_FATTURA, DataType.DATE, false, true,0, false, false, 100));
		M.add(new ColumnMetadata(Messages.numerofattura, NUMERO_FATTURA, DataType.STRING, false, true,"", false, false, 150));
		M.add(new ColumnMetadata(Messages.numerodocumento, NUMERO_DOCUMENETO, DataType.STRING, false, true,"", false, false, 150));
		M.add(new ColumnMetadata(Messages.tipodocumento, TIPO_DOCUMENTO, DataType.STRING, false, true,"", false, false, 100
));
		M.add(new ColumnMetadata(Messages.tiporigatotale+" "+ Messages.imponibile, TOTALE_IMPONIBILE, DataType.DECIMAL, false, true,0, false, false, 150
));
		M.add(new ColumnMetadata(Messages.tiporigatotale+" "+ Messages.imposta, TOTALE_IMPOSTA, DataType.DECIMAL, false, true,0, false, false, 150
));
		M.add(new ColumnMetadata(Messages.totalefattura, TOTALE_FATTURA, DataType.DECIMAL, false, true,0, false, false, 150
));
		M.add(new ColumnMetadata(Messages.nomefile, NOME_XML, DataType.STRING, false, true,"", false, false, 200));
		M.add(new ColumnMetadata(Messages.idsdi, IDSDI, DataType.STRING, false, true,"", false, false, 150));
		M.add(new ColumnMetadata(Messages.idtransazione, PROGRESSIVO, DataType.STRING, false, true,"", false, false, 100));
		
		// The provider must exist before the setLabelProvider calls below, because each label
		// provider is constructed with it.
		provider = new ReverseInvoicesIntegrationExportContentProvider(M);
		
		// Every call passes check as false, so each column gets an ACellLabelProvider.
		setLabelProvider(M, gw, GIORNALE_IVA, false);
		setLabelProvider(M, gw, DATA_REGISTRAZIONE, false);
		setLabelProvider(M, gw, NUMERO_PROTOCOLLO, false);
		setLabelProvider(M, gw, DESCRIZIONE_FORNITORE, false);
		setLabelProvider(M, gw, CONTO_FORNITORE, false);
		setLabelProvider(M, gw, DATA_FATTURA, false);
		setLabelProvider(M, gw, NUMERO_FATTURA, false);
		setLabelProvider(M, gw, NUMERO_DOCUMENETO, false);
		setLabelProvider(M, gw, TIPO_DOCUMENTO, false);
		setLabelProvider(M, gw, TOTALE_IMPONIBILE, false);
		setLabelProvider(M, gw, TOTALE_IMPOSTA, false);
		setLabelProvider(M, gw, TOTALE_FATTURA, false);
		setLabelProvider(M, gw, NOME_XML, false);
		setLabelProvider(M, gw, IDSDI, false);
		setLabelProvider(M, gw, PROGRESSIVO, false);
				
		viewer.setContentProvider(provider);
		
		gw.apply("");
	
		// Opens the grid's query column tracker so it is available as soon as the dialog appears.
		QueryColumnTrackerManager tm = GridWrapper.get(viewer).getTrackerManager();
		tm.setOpen(true);

		// Both dates go through UIUtils.fromNotNullDateToBigDecimal and form an inclusive-style
		// Between pair [start, finish] on DATA_REGISTRAZIONE.
		provider.addFilter(
				new GenericsContentProvider.ColumnFilter(DATA_REGISTRAZIONE,FilterOperator.Between,new Object[] { 
						UIUtils.fromNotNullDateToBigDecimal(dateStart),
						UIUtils.fromNotNullDateToBigDecimal(dateFinish)}));
		// A null or empty register adds no filter, so rows from every register within the date
		// range are shown.
		if (StringUtils.isNotEmpty(vatRegister)) {
			provider.addFilter(new GenericsContentProvider.ColumnFilter(GIORNALE_IVA, FilterOperator.EqualTo, new Object[] { vatRegister }));
		}
		
		// The reload happens after the filters are added, so the first load is already restricted
		// to the requested range.
		gw.reload();
		
		return composite;
	}

	@Override
	protected void okPressed() {
		GridExportDialog exportDialog = new GridExportDialog(GridWrapper.get(viewer), false);
		exportDialog.open();
	}
	
	/**
	 * Picks the cell provider by the check flag, looking up the column index and metadata by the
	 * full field name.
	 */
	private void setLabelProvider(Metadata M, GridWrapper gw, String fullfieldName,  boolean check) {
		gw.setLabelProvider(fullfieldName, 
			check ? 
			new GridCellCheckProvider(M.getMetadataIndex(fullfieldName),provider,M.getMetadata(fullfieldName)) 
			: 
			new ACellLabelProvider(M.getMetadataIndex(fullfieldName),provider,M.getMetadata(fullfieldName),"")); 
		}
	

	private class GridCellCheckProvider extends GridCellLabelProvider {
		public GridCellCheckProvider(int position, GenericsContentProvider provider, ColumnMetadata metadata) {
			super(position, provider, metadata, "");
		}
		
		@Override
		public void update(ViewerCell cell) {
			// Rows the provider marks as fake are left untouched.
			if (cell.getElement() instanceof SimpleRecord) {
				if (provider.isFakeRecord((SimpleRecord)cell.getElement())) {
					return;
				}
				SimpleRecord element = (SimpleRecord) cell.getElement();
		}}
	} 
	
	
	
	/**
	 * Lets the base class render each cell, then replaces the text of the three total columns with
	 * formatted decimals.
	 */
	public class ACellLabelProvider extends GridCellLabelProvider {

		public ACellLabelProvider(int position, GenericsContentProvider provider, ColumnMetadata metadata, String appl) {
			super(position, provider, metadata, appl);
			// The values passed to super are stored again here in the fields that update reads.
			this.position = position;
			this.provider = provider;
			this.metadata = metadata;
			this.appl = appl;
		}

		@Override
		public void update(ViewerCell cell) {
			// super.update runs first so that, for non-total columns and fake records, the base
			// rendering stays as it is.
			super.update(cell);
			if (cell.getElement() instanceof SimpleRecord) {
				if (provider.isFakeRecord((SimpleRecord)cell.getElement())) {
					return;
				}
				SimpleRecord elem = (SimpleRecord) cell.getElement();
				if (metadata.getFullFieldName().equals(TOTALE_IMPONIBILE) 	|| 
					metadata.getFullFieldName().equals(TOTALE_IMPOSTA) 		||
					metadata.getFullFieldName().equals(TOTALE_FATTURA) ) 	{

				// The pattern groups thousands and fixes two decimals. For example, a total of
				// 1234.5 is shown as 1,234.50, using the formatter's locale separators.
				NumberFormatter formatter = new NumberFormatter("-#,###,###,###,##0.00");
				cell.setText(formatter.format(elem.get(position)));
				((GridItem)cell.getItem()).getParent().getColumn(cell.getColumnIndex()).setAlignment(SWT.RIGHT);
				}
			}

		}
	}
	
	/**
	 * When the provider is not dirty, the grid reloads at once. Otherwise the reload happens only
	 * if the user confirms the message box with OK. After a reload the first row is selected.
	 */
	public void ricarica() {
		if (!provider.isDirty()
				|| (UIUtils.showReloadMessageBox(viewer.getGrid().getShell()) == SWT.OK)) {
			GridWrapper.get(viewer).reload();
			 viewer.getGrid().setSelection(0);
	
		}
	}
	
	
	/**
	 * Field names used by the column metadata and the filters. Qualified names take the
	 * TABLE.FIELD form, while others such as DTRG are bare. CONTO_FORNITORE and
	 * DESCRIZIONE_FORNITORE hold the same strings as SupplierExtensionView's CONTCP and DSCOCP.
	 */
	public static final String PROGRESSIVO 			= "CGIGA00F.PROGFTE";
	public static final String GIORNALE_IVA 		= "CGIGA00F.TPGI";
	public static final String DATA_REGISTRAZIONE 	= "DTRG";
	public static final String NUMERO_PROTOCOLLO 	= "PROTO";
	public static final String DESCRIZIONE_FORNITORE= "CGPCO00F.DSCOCP";
	public static final String CONTO_FORNITORE 		= "CGPCO00F.CONTCP";
	public static final String DATA_FATTURA 		= "CGIGA00F.DTDO";
	public static final String NUMERO_FATTURA 	    = "NUMERO";
	public static final String NUMERO_DOCUMENETO 	= "FTPAF55F.NUMEFATT";
	public static final String TIPO_DOCUMENTO 		= "FTPAF55F.TIPODOCU";
	public static final String TOTALE_IMPONIBILE	= "TOTIMPOIMPO";
	public static final String TOTALE_IMPOSTA 		= "TOTIMPOSTA";
	public static final String TOTALE_FATTURA	    = "FTPAF55F.IMPOTOT";
	public static final String NOME_XML	 			= "FTPAI55F.NOMEXML";
	public static final String IDSDI	 			= "FTPAI55F.IDSDI";

}
