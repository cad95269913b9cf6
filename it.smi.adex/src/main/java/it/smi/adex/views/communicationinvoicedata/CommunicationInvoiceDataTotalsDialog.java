/*
 * Shows a read-only summary of VAT totals in a Nebula grid, filtered by the year, month, prog and
 * type passed to the constructor. createDialogArea first describes six columns in a Metadata. It
 * then builds the content provider from that metadata, attaches one label provider per column,
 * sets the filter and reloads. The label providers draw each cell's text and mark rows with a
 * blank journal value as total rows, using a sum icon and a background colour. The button bar
 * holds only Cancel, because the OK button is suppressed.
 */
package it.smi.adex.views.communicationinvoicedata;

import it.smi.adex.Colors;
import it.smi.adex.Images;
import it.smi.adex.contentproviders.communicationinvoicedata.CommunicationInvoiceDataTotalsContentProvider;
import it.smi.adex.contentproviders.generics.GenericsContentProvider;
import it.smi.adex.data.ColumnMetadata;
import it.smi.adex.data.DataType;
import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.widgets.GridWrapper;
import it.smi.adex.widgets.QueryColumnTracker;

import java.math.BigDecimal;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.nebula.jface.gridviewer.GridTableViewer;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * maschera di riepilogo dei totali IVA
 */
public class CommunicationInvoiceDataTotalsDialog extends Dialog {
	
	/**
	 * Assigned in createDialogArea before setLabelProvider runs; each label provider receives this
	 * reference, so the assignment order matters.
	 */
	CommunicationInvoiceDataTotalsContentProvider provider;
	
	
	private BigDecimal year = null;
	private BigDecimal month = null;
	private BigDecimal prog = null;
	private String type = null;
	
	private String cliente = null;
	
	/**
	 * These keys name the columns in the metadata and are also used by GridCellLabelProvider to
	 * read values directly from each record.
	 */
	public static final String CGDTD00F_TPGIDD = "TPGIDD";
	public static final String CGDTD00F_ALIQDD = "ALIQDD";
	public static final String CGDTD00F_NATUDD = "NATUDD";
	public static final String CGDTD00F_IMIPDD = "IMIPDD";
	public static final String CGDTD00F_IMPODD = "IMPODD";
	public static final String TOTALE_GENERALE = "TOTALE_GENERALE";
	
	
	public CommunicationInvoiceDataTotalsDialog(Shell parentShell, BigDecimal year, BigDecimal month, BigDecimal prog, String type) {
		super(parentShell);
		
		// Adds resizing to the default shell style so the grid can grow with the window.
		setShellStyle(getShellStyle()| SWT.RESIZE);
		
		this.year = year;
		this.month = month;
		this.prog = prog;
		this.type = type;
	}

	@Override
	protected Point getInitialSize() {
		return new Point(850, 800);
	}
	
	@Override
		protected Control createDialogArea(Composite parent) {
			Composite composite = (Composite) super.createDialogArea(parent);
			// The grid fills the dialog area and scrolls in both directions when the totals exceed
			// the 850 by 800 initial size.
			Grid grid = new Grid(composite, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
			grid.setHeaderVisible(true);
			grid.setSplitterVisible(false);
			
			GridData gridData = new GridData(SWT.FILL,SWT.FILL,true,true);
			grid.setLayoutData(gridData);
			
			GridTableViewer viewer = new GridTableViewer(grid);
			viewer.setUseHashlookup(true);
			Metadata metadata = new Metadata();
			GridWrapper gw = new GridWrapper(viewer, metadata);
			metadata.add(new ColumnMetadata("Giornale IVA", CGDTD00F_TPGIDD, DataType.STRING, true, true, null, false, false, 100));
			metadata.add(new ColumnMetadata("Aliquota", CGDTD00F_ALIQDD, DataType.STRING, true, true, null, false, false, 100));
			metadata.add(new ColumnMetadata("Tipo natura", CGDTD00F_NATUDD, DataType.STRING, true, true, null, false, false, 200));
			metadata.add(new ColumnMetadata("Imponibile", CGDTD00F_IMIPDD, DataType.DECIMAL, true, true, null, false, false, 150));
			metadata.add(new ColumnMetadata("Imposta", CGDTD00F_IMPODD, DataType.DECIMAL, true, true, null, false, false, 100));
			metadata.add(new ColumnMetadata("Totale generale", TOTALE_GENERALE, DataType.STRING, true, false, null, false, true, 100));
			// Created only after all six columns are added, so the provider sees the complete
			// metadata.
			provider = new CommunicationInvoiceDataTotalsContentProvider(metadata);
			
			setLabelProvider(metadata, gw, CGDTD00F_TPGIDD, false);
			setLabelProvider(metadata, gw, CGDTD00F_ALIQDD, false);
			setLabelProvider(metadata, gw, CGDTD00F_NATUDD, false);
			setLabelProvider(metadata, gw, CGDTD00F_IMIPDD, false);
			setLabelProvider(metadata, gw, CGDTD00F_IMPODD, false);
			setLabelProvider(metadata, gw, TOTALE_GENERALE, false);
			viewer.setContentProvider(provider);
			
			gw.apply("Z");
			
			// The filter is set before reload, so the first load already uses the constructor's
			// values.
			provider.setFilter(this.year, this.month, this.prog, type);
			gw.reload();
			
			return composite;
		}

		@Override
		protected Button createButton(Composite parent, int id, String label, boolean defaultButton) {
			// Returning null for OK means the button bar shows only Cancel, and the dialog can
			// only be dismissed without an OK result.
			if (id == IDialogConstants.OK_ID)
				return null;
			return super.createButton(parent, id, label, defaultButton);
		}

		@Override
		protected void configureShell(Shell newShell) {
			super.configureShell(newShell);
			newShell.setText("Riepilogo totali IVA");
		}

		
		/**
		 * Every call in this dialog passes false, so each column receives a GridCellLabelProvider
		 * bound to its metadata index.
		 */
		private void setLabelProvider(Metadata metadata, GridWrapper gw, String fullfieldName, boolean check) {
			gw.setLabelProvider(
					fullfieldName,
					check ? 
							new GridCellCheckProvider(metadata.getMetadataIndex(fullfieldName),provider,metadata.getMetadata(fullfieldName)) :
							new GridCellLabelProvider(metadata.getMetadataIndex(fullfieldName),provider,metadata.getMetadata(fullfieldName), "Z")
					);
		}
		/**
		 * Renders a record's value at a fixed position as text, formatting DATE columns with the
		 * locale date format. In the TPGIDD column it also styles the whole row as a total when
		 * the journal value is blank.
		 */
		public class GridCellLabelProvider extends CellLabelProvider {
			protected int position;
			protected GenericsContentProvider provider;
			protected ColumnMetadata metadata;
			protected String appl;
			
			public GridCellLabelProvider(int position, GenericsContentProvider provider, ColumnMetadata metadata, String appl) {
				super();
				this.position = position;
				this.provider = provider;
				this.metadata = metadata;
				this.appl = appl;
			}
			

			@Override
			public void update(ViewerCell cell) {
				if (cell.getElement() instanceof SimpleRecord) {
					// Records the provider reports as fake get no text, icon or colour.
					if (provider.isFakeRecord(((SimpleRecord)cell.getElement())))
						return;
					Object elem = ((SimpleRecord) cell.getElement()).get(position);
					if (metadata.getDataType() == (DataType.DATE)) {
						cell.setText(elem != null ? QueryColumnTracker.localeDateFormat8.format(elem) : "");
					} else {
						cell.setText(elem != null ? elem.toString(): "");
					}
					
					// coloro le righe di totale basandomi sulla colonna "giornale IVA" (che costituisce il livello di totalizzazione)
					if(metadata.getFullFieldName().equals(CGDTD00F_TPGIDD)) {
						// The TPGIDD value is cast to String and trimmed, so every non-fake record
						// must hold a non-null string there.
						if (((String)((SimpleRecord) cell.getElement()).get(CGDTD00F_TPGIDD)).trim().isEmpty()) {
							// Setting the background on the GridItem colours the entire row; doing
							// it from this one column styles each total row once.
							cell.setImage(Images.get("icons/sum.png"));
							if (((String)((SimpleRecord) cell.getElement()).get(CGDTD00F_TPGIDD)).trim().isEmpty())
								((GridItem)cell.getViewerRow().getItem()).setBackground(Colors.get("DCFFE1"));
							// di colore diverso (se totale generale)
							if (((SimpleRecord)cell.getElement()).get(TOTALE_GENERALE) != null)
								((GridItem)cell.getViewerRow().getItem()).setBackground(Colors.get("C2FF91"));
						} else
							cell.setImage(null);
					}
				}
			}
			
		}
		
		/**
		 * Keeps the cell empty for both fake and real records and returns an empty tooltip.
		 */
		private class GridCellCheckProvider extends GridCellLabelProvider {

			public GridCellCheckProvider(int position, GenericsContentProvider provider, ColumnMetadata metadata) {
				super(position, provider, metadata, "Z");
			}

			@Override
			public void update(ViewerCell cell) {
				if (cell.getElement() instanceof SimpleRecord) {
					if (provider.isFakeRecord(((SimpleRecord)cell.getElement())))
						return;
					
				}
				
			}

			@Override
			public String getToolTipText(Object element) {
				return "";
			}
			
		}

}
