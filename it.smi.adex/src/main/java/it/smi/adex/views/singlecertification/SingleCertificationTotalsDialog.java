/*
 * Shows, for one year/type/progressive key, the number of distinct recipients and a grid of totals
 * read from CGU15H0F columns. createDialogArea first counts distinct CFPCDD values in CGU15D0F
 * whose MANUDD is neither X nor Y. It then builds a Nebula grid whose columns, content provider
 * and label providers share one Metadata instance, sets the provider filter and reloads. The OK
 * button is suppressed, so the dialog only shows data. Rows whose C770HH value is blank get a sum
 * icon and a coloured background.
 */
package it.smi.adex.views.singlecertification;

import it.smi.adex.Colors;
import it.smi.adex.Images;
import it.smi.adex.contentproviders.generics.GenericsContentProvider;
import it.smi.adex.contentproviders.singlecertification.SingleCertificationTotalsContentProvider;
import it.smi.adex.data.ColumnMetadata;
import it.smi.adex.data.DataType;
import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.widgets.GridWrapper;
import it.smi.adex.widgets.QueryColumnTracker;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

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
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class SingleCertificationTotalsDialog extends Dialog{

	SingleCertificationTotalsContentProvider provider;

	private BigDecimal year;
	private String type;
	private BigDecimal prog;

	/**
	 * Used both as metadata keys when defining columns and as field names when label providers
	 * look values up.
	 */
	public static final String CGU15H0F_C770HH = "C770HH";
	public static final String CGU15H0F_TOACHH = "TOACHH";
	public static final String CGU15H0F_SONCHH = "SONCHH";
	public static final String CGU15H0F_SONSHH = "SONSHH";
	public static final String CGU15H0F_IMPOHH = "IMPOHH";
	public static final String CGU15H0F_IMRUHH = "IMRUHH";
	public static final String CGU15H0F_IMRIHH = "IMRIHH";
	public static final String CGU15H0F_IMRSHH = "IMRSHH";	

	public SingleCertificationTotalsDialog(Shell parentShell, BigDecimal year, String type, BigDecimal prog) {
		super(parentShell);
		setShellStyle(getShellStyle() | SWT.RESIZE);
		this.year=year;
		this.type=type;
		this.prog=prog;
	}

	@Override
	protected Point getInitialSize() {
		// A fixed size that ignores the computed preferred size.
		return new Point(850, 450);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		PreparedStatement ps=null;
		ResultSet rs = null;
		// Stays zero if the query fails, so the label still shows 0.
		BigDecimal nrPercipienti = BigDecimal.ZERO;
		try {
			// The inner DISTINCT removes repeated recipients and the outer COUNT counts them; the
			// derived table needs the alias A.
			String sql = new StringBuilder()
					.append("SELECT COUNT(*) ")
					.append("FROM (SELECT DISTINCT(CFPCDD) FROM ")
					.append(SqlLibrary.getInstance().getFileLibraryName("CGU15D0F"))
					.append(" WHERE MANUDD <> 'X' AND MANUDD <> 'Y' AND ANFODD = ? ")
					.append("AND TPINDD = ? ")
					.append("AND NUFODD = ? ) A").toString();
			ps = StatementFactory.newReadOnlyPreparedStatement(sql);
			ps.setBigDecimal(1, year);
			ps.setString(2, type);
			ps.setBigDecimal(3, prog);
			rs = ps.executeQuery();
			if (rs.next()) {
				nrPercipienti = rs.getBigDecimal(1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			StatementFactory.close(rs, ps);
		}
		Label testatina = new Label(composite, SWT.NONE);
		testatina.setText("Numero di percipienti: " + nrPercipienti.toPlainString());
		GridData gridDataTetsatina = new GridData(SWT.LEFT, SWT.TOP, false, false);
		testatina.setLayoutData(gridDataTetsatina);
		Grid grid = new Grid(composite, SWT.BORDER|SWT.V_SCROLL|SWT.H_SCROLL);
		grid.setHeaderVisible(true);
		grid.setSplitterVisible(false);
		GridData gridData= new GridData(SWT.FILL, SWT.FILL, true, true);
		grid.setLayoutData(gridData);
		GridTableViewer viewer=  new GridTableViewer(grid);
		viewer.setUseHashlookup(true);
		Metadata M = new Metadata();
		GridWrapper gw = new GridWrapper(viewer, M);
		// The order of these adds sets the column positions that getMetadataIndex returns to the
		// label providers below.
		M.add(new ColumnMetadata("Causale",             CGU15H0F_C770HH,DataType.STRING,true, true,null,false,false,60));
		M.add(new ColumnMetadata("Ammontare lordo corrisposto",  CGU15H0F_TOACHH,DataType.DECIMAL,true, true,null,false,false,100));
		M.add(new ColumnMetadata("Somma non soggetta a ritenuta",  CGU15H0F_SONCHH,DataType.DECIMAL,true, true,null,false,false,100));
		M.add(new ColumnMetadata("Altra somma non soggetta a ritenuta",  CGU15H0F_SONSHH,DataType.DECIMAL,true, true,null,false,false,100));
		M.add(new ColumnMetadata("Imponibile",  CGU15H0F_IMPOHH,DataType.DECIMAL,true, true,null,false,false,100));
		M.add(new ColumnMetadata("Ritenuta acconto",  CGU15H0F_IMRUHH,DataType.DECIMAL,true, true,null,false,false,110));
		M.add(new ColumnMetadata("Ritenuta imposta",  CGU15H0F_IMRIHH,DataType.DECIMAL,true, true,null,false,false,110));
		M.add(new ColumnMetadata("Ritenuta sospesa",  CGU15H0F_IMRSHH,DataType.DECIMAL,true, true,null,false,false,100));
		// Created after all columns are added, from the same Metadata as the label providers.
		provider=new SingleCertificationTotalsContentProvider(M);
		setLabelProvider(M, gw, CGU15H0F_C770HH, false);
		setLabelProvider(M, gw, CGU15H0F_TOACHH, false);
		setLabelProvider(M, gw, CGU15H0F_SONCHH, false);
		setLabelProvider(M, gw, CGU15H0F_SONSHH, false);
		setLabelProvider(M, gw, CGU15H0F_IMPOHH, false);
		setLabelProvider(M, gw, CGU15H0F_IMRUHH, false);
		setLabelProvider(M, gw, CGU15H0F_IMRIHH, false);
		setLabelProvider(M, gw, CGU15H0F_IMRSHH, false);
		viewer.setContentProvider(provider);
		gw.apply("T");
		// The filter is set before reload so the reload uses this dialog's key.
		provider.setFilter(year,type,prog);
		gw.reload();
		return composite;
	}

	@Override
    protected Button createButton(Composite parent, int id, String label,
            boolean defaultButton) {
        // Returning null for the OK id skips that button; every other button Dialog creates is
        // kept.
        if (id == IDialogConstants.OK_ID) return null;
        return super.createButton(parent, id, label, defaultButton);
    }
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Riepilogo totali");
	}

	/**
	 * check picks the checkbox provider over the text provider; every call in this dialog passes
	 * false.
	 */
	private void setLabelProvider(Metadata M, GridWrapper gw, String fullfieldName, boolean check) {
		gw.setLabelProvider(fullfieldName, check?
				new GridCellCheckProvider(M.getMetadataIndex(fullfieldName), provider, M.getMetadata(fullfieldName)):
					new GridCellLabelProvider(M.getMetadataIndex(fullfieldName), provider, M.getMetadata(fullfieldName),"T"));
	}

	/**
	 * Reads the value at the column's metadata position; dates are formatted with
	 * localeDateFormat8, other values with toString, and null shows as an empty cell.
	 */
	public class GridCellLabelProvider extends CellLabelProvider {
		protected int position;
		protected GenericsContentProvider provider;
		protected ColumnMetadata metadata;
		protected String appl;
		public GridCellLabelProvider(int position, GenericsContentProvider provider, 
				ColumnMetadata metadata, String appl) {
			this.position=position;
			this.provider=provider;
			this.metadata=metadata;
			this.appl=appl;
		}
		public void update(ViewerCell cell) {
			if (cell.getElement() instanceof SimpleRecord) {
				// Records the provider reports as fake are left blank.
				if (provider.isFakeRecord((SimpleRecord)cell.getElement())) {
					return;
				}
				Object elem = ((SimpleRecord) cell.getElement()).get(position);
				if (metadata.getDataType()==DataType.DATE)
					cell.setText((elem!=null?QueryColumnTracker.localeDateFormat8.format(elem):""));
				else {
					cell.setText((elem!=null?elem.toString():""));
				}
				// Only the C770HH column decides row styling: a blank value marks the row with a
				// sum icon and a background of DCFFE1 across the whole item.
				if (metadata.getFullFieldName().equals(CGU15H0F_C770HH)) {
					if (((String) ((SimpleRecord) cell.getElement()).get(CGU15H0F_C770HH)).trim().isEmpty()) {
						cell.setImage(Images.get("icons/sum.png"));
						((GridItem)cell.getViewerRow().getItem()).setBackground(Colors.get("DCFFE1"));
					} else 
						cell.setImage(null);
				}
			}
		}
	}
	/**
	 * Sets no text or image on any cell and returns an empty tooltip.
	 */
	private class GridCellCheckProvider extends GridCellLabelProvider {

		public GridCellCheckProvider(int i, GenericsContentProvider provider, ColumnMetadata metadata) {
			super(i, provider, metadata, "T");
		}
		public void update(ViewerCell cell) {
			if (cell.getElement() instanceof SimpleRecord &&
					provider.isFakeRecord((SimpleRecord)cell.getElement()))
				return;
			
		}
		public String getToolTipText(Object element) {
			return "";
		}

	}

}
