/*
 * Shows the adjustment rows of CRDIB00F for one analysis progId in a grid. The list can be
 * narrowed to a single item code, and a refresh button reloads it. createDialogArea builds the
 * column metadata, creates the provider with progId, and attaches CellSupport to the date and
 * amount columns. It then applies the columns, adds the optional item filter, and loads the data.
 * The button bar has no OK button, so the dialog only views data.
 */
package it.smi.adex.views.enterprisecrisis;

import it.smi.adex.Colors;
import it.smi.adex.Images;
import it.smi.adex.Messages;
import it.smi.adex.contentproviders.enterprisecrisis.EnterpriseCrisisBudgetDetailProvider;
import it.smi.adex.contentproviders.generics.GenericsContentProvider;
import it.smi.adex.data.ColumnMetadata;
import it.smi.adex.data.DataType;
import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.widgets.GridCellLabelProvider;
import it.smi.adex.widgets.GridWrapper;
import it.smi.adex.widgets.QueryColumnTrackerManager;
import it.smi.palmax.enums.FilterOperator;

import java.math.BigDecimal;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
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

public class EnterpriseCrisisBudgetDetailDialog extends Dialog {

	private GridTableViewer viewer;
	private EnterpriseCrisisBudgetDetailProvider provider;
	/**
	 * Passed to the provider to select the rows that belong to the analysis.
	 */
	private BigDecimal progId;
	/**
	 * Zero means no item filter. Any other value limits the grid to that CODVOCE.
	 */
	private BigDecimal codVoce;
	
	public static final String PROGRICL = "CRDIB00F.PROGRICL";
	public static final String CODVOCE = "CRDIB00F.CODVOCE";
	public static final String DESCVOCE = "CRDIB00F.DESCVOCE";
	public static final String TITRIF = "CRDIB00F.TITRIF";
	public static final String DESCR_VOCE = "DESCR_VOCE";
	public static final String IMPORETT = "CRDIB00F.IMPORETT";
	public static final String NOTARETT = "CRDIB00F.NOTARETT";
	public static final String UTENRETT = "CRDIB00F.UTENRETT";
	public static final String DTORARETT = "CRDIB00F.DTORARETT";
	/**
	 * A display-only column whose text CellSupport builds from the DTORARETT value.
	 */
	public static final String DTORARETT_VIDEO = "DTORARETT";
	
	public EnterpriseCrisisBudgetDetailDialog(Shell parentShell,BigDecimal progId, BigDecimal codVoce) {
		super(parentShell);
		setShellStyle(getShellStyle() | SWT.RESIZE);
		this.progId = progId;
		this.codVoce = codVoce;
	}
	
	@Override
	protected Point getInitialSize() {
		return new Point(1250, 600);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		final Composite composite = (Composite) super.createDialogArea(parent);
		Button button = new Button(composite, SWT.PUSH);
		button.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false));
		button.setImage(Images.get("icons/arrow_refresh.png"));
		button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				ricarica();
			}
		});
		final Grid grid = new Grid(composite, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		grid.setHeaderVisible(true);
		grid.setSplitterVisible(false);
		final GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		grid.setLayoutData(gridData);
		viewer = new GridTableViewer(grid);
		viewer.setUseHashlookup(true);
		Metadata meta = new Metadata();
		final GridWrapper wrapper = new GridWrapper(viewer, meta);
		
		meta.add(new ColumnMetadata(Messages.voce,CODVOCE,DataType.DECIMAL,false,true,BigDecimal.ZERO,false,false,70));
		meta.add(new ColumnMetadata(Messages.vocedititolo,DESCR_VOCE,DataType.STRING,false,true,"",false,false,350));
		meta.add(new ColumnMetadata(Messages.rettifica,IMPORETT,DataType.DECIMAL,false,true,BigDecimal.ZERO,false,false,150));
		meta.add(new ColumnMetadata(Messages.note,NOTARETT,DataType.STRING,false,true,"",false,false,250));
		meta.add(new ColumnMetadata(Messages.utenterettifica,UTENRETT,DataType.STRING,false,true,"",false,false,200));
		meta.add(new ColumnMetadata(Messages.datarettifica,DTORARETT_VIDEO,DataType.DECIMAL,false,false,BigDecimal.ZERO,false,false,200));
		
		meta.add(new ColumnMetadata(Messages.progressivo,PROGRICL,DataType.DECIMAL,false,true,BigDecimal.ZERO,false,true,100));
		meta.add(new ColumnMetadata(Messages.datarettifica,DTORARETT,DataType.DECIMAL,false,true,BigDecimal.ZERO,false,true,200));

		meta.add(new ColumnMetadata(Messages.descrizionevoce,DESCVOCE,DataType.STRING,false,true,"",false,true,350));
		meta.add(new ColumnMetadata(Messages.vocedititolo,TITRIF,DataType.STRING,false,true,"",false,true,350));
		
		// Built after all columns are added, because the label providers below look up column
		// positions in the provider's metadata.
		provider = new EnterpriseCrisisBudgetDetailProvider(meta,progId);	
		// Only these two columns get CellSupport; the others keep the wrapper's default labels.
		wrapper.setLabelProvider(DTORARETT_VIDEO, new CellSupport(
				provider.getMetadata().getMetadataIndex(DTORARETT_VIDEO), 
				provider, 
				provider.getMetadata().getMetadata(DTORARETT_VIDEO), 
				"N"));
		wrapper.setLabelProvider(IMPORETT, new CellSupport(
				provider.getMetadata().getMetadataIndex(IMPORETT), 
				provider, 
				provider.getMetadata().getMetadata(IMPORETT), 
				"N"));
		// The content provider must be set before apply and reload populate the grid.
		viewer.setContentProvider(provider);
		wrapper.apply("N");
		final QueryColumnTrackerManager trackerManager = GridWrapper.get(viewer).getTrackerManager();
		trackerManager.setOpen(true);
		// The filter is added before the first reload, so even the initial load is already
		// filtered.
		if(codVoce.compareTo(BigDecimal.ZERO) != 0 ) {
			Object[] array = new Object[1];
			array[0] = codVoce;
			provider.addFilter(new GenericsContentProvider.ColumnFilter(CODVOCE, FilterOperator.EqualTo,array));
		}
		wrapper.reload();	
		return composite;
	}

	/**
	 * First lets the default provider fill the cell, then overrides the text for the display date
	 * and amount columns. Fake records keep the default output.
	 */
	public class CellSupport extends GridCellLabelProvider {	
		
		public CellSupport(int position, GenericsContentProvider provider, ColumnMetadata metadata,String appl) {
			super(position, provider, metadata, appl);
			this.position = position;
			this.provider = provider;
			this.metadata = metadata;
			this.appl = appl;
		}
		
		@Override
		public void update(ViewerCell cell) {
			super.update(cell);
			if(cell.getElement() instanceof SimpleRecord) {
				if(provider.isFakeRecord((SimpleRecord) cell.getElement())) return;
				SimpleRecord elem = (SimpleRecord) cell.getElement();
				if(metadata.getFullFieldName().equals(DTORARETT_VIDEO)) {
					// yyyyMMdd... shown as dd/MM/yyyy, rows without a date get highlighted
					if(((BigDecimal)elem.get(DTORARETT)).compareTo(BigDecimal.ZERO) != 0) {
						cell.setText(String.format("%1$s/%2$s/%3$s",
							elem.get(DTORARETT).toString().substring(6,8),
							elem.get(DTORARETT).toString().substring(4,6),
							elem.get(DTORARETT).toString().substring(0,4))
						);
						((GridItem) cell.getViewerRow().getItem()).setBackground(null);
					}else {
						((GridItem) cell.getViewerRow().getItem()).setBackground(Colors.get("DCFFE1"));
						cell.setText("");
					}
				}
				if(metadata.getFullFieldName().equals(IMPORETT)) {
					// Groups thousands and always shows two decimals. Right alignment is set on
					// the entire column each time one of its cells updates.
					NumberFormatter format = new NumberFormatter("#,###,###,###,##0.00");
					cell.setText(format.format(elem.get(position)));
					((GridItem)cell.getItem()).getParent().getColumn(cell.getColumnIndex()).setAlignment(SWT.RIGHT);
				}
			}
		}
	}	
	
	@Override
	protected Button createButton(Composite parent, int id, String label, boolean defaultButton) {
		// Returning null for the OK id leaves only the Cancel button from the default button bar.
		if (id == IDialogConstants.OK_ID)
			return null;
		return super.createButton(parent, id, label, defaultButton);
	}
	
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(Messages.dettagliorettifiche);
		
	}
	
	/**
	 * Called by the refresh button. It reloads the data with the current filters, selects the
	 * first row, and then refreshes the column tracker.
	 */
	public void ricarica() {
		GridWrapper.get(viewer).reload();
		viewer.getGrid().setSelection(0);
		GridWrapper.get(viewer).getTrackerManager().refreshTracker();
	}
	
}
