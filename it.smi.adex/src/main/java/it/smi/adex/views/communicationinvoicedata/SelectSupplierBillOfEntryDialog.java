/*
 * Shows a resizable grid of suppliers, with account, description and ISO code, filled by
 * SelectSupplierBillOfEntryContentProvider. On OK it writes the selected supplier's account into
 * the CGDTC00F row picked out by the key values given to the constructor. The customsBill and
 * autoInvoice flags choose both the window title and which update runs, and the customs update
 * also sets DOGACC to 'S'. After a successful update it calls InvoicesDataExtractor for the period
 * and clears STATCC when errocc is empty, and only then closes the dialog. The chosen account
 * stays in the static fornitoreSel.
 */
package it.smi.adex.views.communicationinvoicedata;

import it.smi.adex.contentproviders.communicationinvoicedata.SelectSupplierBillOfEntryContentProvider;
import it.smi.adex.contentproviders.generics.GenericsContentProvider;
import it.smi.adex.data.ColumnMetadata;
import it.smi.adex.data.DataType;
import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.enums.TipoManutenzione;
import it.smi.adex.utils.communicationInvoiceData.InvoicesDataExtractor;
import it.smi.adex.widgets.GridWrapper;
import it.smi.adex.widgets.QueryColumnTrackerManager;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.nebula.jface.gridviewer.GridTableViewer;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class SelectSupplierBillOfEntryDialog extends Dialog {

	// Query
	SelectSupplierBillOfEntryContentProvider provider;

	private static final Logger log = Logger
			.getLogger(SelectSupplierBillOfEntryDialog.class);

	/**
	 * Key values of the target row, set once in the constructor and bound as the WHERE parameters
	 * in okPressed in this order: year, month, type, prog, tpgi, aapr, nonp, annulment.
	 */
	BigDecimal year = null;
	BigDecimal month = null;
	String type = "";
	BigDecimal prog = null;
	String tpgi = "";
	String aapr = "";
	BigDecimal nonp = null;
	BigDecimal annulment = null;
	Boolean customsBill = null;
	Boolean autoInvoice = null;
	/**
	 * When errocc is the empty string, okPressed also clears STATCC on the row.
	 */
	String errocc = "";
	/**
	 * Current maintenance flag of the row, which okPressed maps to the new MANUCC value.
	 */
	String manu = "";

	//Files
	public static String CGDTC00F = "CGDTC00F";
	public static String CGANA00F = "CGANA00F";
	public static final String CGPCO00F_CONTCP = "CONTCP";
	public static final String CGPCO00F_DSCOCP = "DSCOCP";
	public static final String CGANA00F_CISOCA = "CISOCA";

	private GridTableViewer viewer;

	/**
	 * Static, so the last selected account is shared by all instances and is still readable after
	 * the dialog closes; okPressed sets it from element 0 of the selected record.
	 */
	public static String fornitoreSel = ""; //CONTO CP del fornitore selezionato nella griglia
	
	protected SelectSupplierBillOfEntryDialog(Shell parentShell,
			BigDecimal year, BigDecimal month, String type, BigDecimal prog,
			String tpgi, String aapr, BigDecimal nonp, BigDecimal annulment,
			boolean customsBill, boolean autoInvoice, String errocc,String manu) {
		super(parentShell);

		// Adds RESIZE to the default style; the grid's GridData grabs space both ways, so the grid
		// grows with the window.
		setShellStyle(getShellStyle() 
				| SWT.RESIZE);

		this.year = year;
		this.month = month;
		this.prog = prog;
		this.type = type;
		this.tpgi = tpgi;
		this.aapr = aapr;
		this.nonp = nonp;
		this.annulment = annulment;
		this.customsBill = customsBill;
		this.autoInvoice = autoInvoice;
		this.errocc = errocc;
		this.manu = manu;
	}

	@Override
	protected Point getInitialSize() {
		// Initial size is 700 by 500 pixels.
		return new Point(700, 500);
	}

	@Override
	protected Control createDialogArea(Composite parent) {

		Composite composite = (Composite) super.createDialogArea(parent);

		//Griglia con fornitori con bolle doganali/autofatture residenti-extracee
		Grid grid = new Grid(composite, SWT.BORDER | SWT.V_SCROLL
				| SWT.H_SCROLL);
		grid.setHeaderVisible(true);
		grid.setSplitterVisible(false);
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		grid.setLayoutData(gridData);

		viewer = new GridTableViewer(grid);
		// Hash lookup speeds up finding the grid item for an element when rows are refreshed, and
		// it relies on the records' equals and hashCode.
		viewer.setUseHashlookup(true);

		// Columns are added in display order; each label provider gets the field's index from M,
		// and that is the position it reads from the record.
		Metadata M = new Metadata();
		GridWrapper gw = new GridWrapper(viewer, M);

		//METADATI :
		M.add(new ColumnMetadata("Conto", CGPCO00F_CONTCP, DataType.STRING,
				false, true, null, false, false, 120));
		M.add(new ColumnMetadata("Descrizione conto", CGPCO00F_DSCOCP,
				DataType.STRING, false, true, null, false, false, 350));
		M.add(new ColumnMetadata("Codice Iso", CGANA00F_CISOCA,
				DataType.STRING, false, true, null, false, false, 120));

		// The provider must exist before the setLabelProvider calls below, because they pass
		// this.provider into each label provider; called earlier, they would get null.
		provider = new SelectSupplierBillOfEntryContentProvider(M);

		//LABEL PROVIDER
		setLabelProvider(M, gw, CGPCO00F_CONTCP, false);
		setLabelProvider(M, gw, CGPCO00F_DSCOCP, false);
		setLabelProvider(M, gw, CGANA00F_CISOCA, false);

		viewer.setContentProvider(provider);

		gw.apply("Z");

		QueryColumnTrackerManager tm = GridWrapper.get(viewer)
				.getTrackerManager();
		tm.setOpen(true);

		// Loads the rows only after the content provider, label providers and tracker are in
		// place.
		gw.reload();

		return composite;
	}

	/**
	 * Registers on gw, for one field, a GridCellLabelProvider, or a GridCellCheckProvider when
	 * check is true, built from the field's metadata index and the dialog's provider; every call
	 * in this class passes false.
	 */
	private void setLabelProvider(Metadata M, GridWrapper gw, String fullfieldName,
			boolean check) {
		gw.setLabelProvider(fullfieldName,
				(check) ? new GridCellCheckProvider(
						M.getMetadataIndex(fullfieldName), provider, M.getMetadata(fullfieldName))
						: new GridCellLabelProvider(M.getMetadataIndex(fullfieldName),
								provider, M.getMetadata(fullfieldName), "D"));
	}

	public class GridCellLabelProvider extends CellLabelProvider {
		
		protected int position;
		protected GenericsContentProvider provider;
		protected ColumnMetadata metadata;
		protected String appl;

		public GridCellLabelProvider(int position,
				GenericsContentProvider provider, ColumnMetadata metadata , String appl ) {
			this.position = position;
			this.provider = provider;
			this.metadata = metadata;
			this.appl = appl;
		}
		
		public void update(ViewerCell cell) {
			// Rows the provider marks as fake are skipped, so no text is set on their cells.
			if (provider
					.isFakeRecord((SimpleRecord) cell.getElement()))
				return;
			final Object elem = ((SimpleRecord) cell.getElement()).get(this.position);
			// A null value shows as an empty cell.
			cell.setText(elem != null ? elem.toString() : "");
		}
	}
	
	private class GridCellCheckProvider extends GridCellLabelProvider {
		public GridCellCheckProvider(int position,
				GenericsContentProvider provider, ColumnMetadata metadata) {
			super(position, provider, metadata, "Z");
		}

		public void update(ViewerCell cell) {
			if ((cell.getElement() instanceof SimpleRecord)
					&& provider
							.isFakeRecord((SimpleRecord) cell.getElement()))
				return;
		}

		public String getToolTipText(Object element) {
			return "";
		}
	}

	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		// The two checks are independent: if both flags are true, the auto-invoice title, set
		// second, is the one shown; if neither is true, the default title stays.
		if (customsBill) {
			newShell.setText("Selezione fornitore bolla doganale");
		}
		if (autoInvoice) {
			newShell.setText("Selezione fornitore autofattura extra-cee");
		}
	}

	@Override
	protected void okPressed() {

		// Any throwable, checked or not, goes through rethrow, so it leaves okPressed as the same
		// object.
		try {
			String sql = "";
			
			//Fornitore selezionato
			IStructuredSelection ss = (IStructuredSelection) viewer
					.getSelection();
			Object[] objs = ss.toArray();
			// With nothing selected, OK does nothing and the dialog stays open.
			if (objs.length == 0) {
				return;
			}
			SimpleRecord record = null;
			// If the first selected element is not a SimpleRecord, fornitoreSel keeps the value it
			// had before.
			if (objs[0] instanceof SimpleRecord) {
				record = (SimpleRecord) objs[0];
				fornitoreSel = (String) record.get(0);
			}

			// The two statements differ only in DOGACC = 'S', and both have the same ten
			// placeholders, so the binding below serves either one.
			if (customsBill) {
				sql = "update  " + SqlLibrary.getInstance().getFileLibraryName(CGDTC00F)
						+ " SET CONTCC = ? , MANUCC = ?, DOGACC = 'S'"
						+ " where ANNOCC = ? AND MESECC = ? and TPIVCC = ? and PROGCC = ? "
						+ "AND TPGICC = ? AND AAPRCC = ? AND NONPCC = ? AND ANNUCC = ?";
			}
			if (autoInvoice) {
				sql = "update  " + SqlLibrary.getInstance().getFileLibraryName(CGDTC00F)
						+ " SET CONTCC = ?, MANUCC = ?"
						+ " where ANNOCC = ? AND MESECC = ? and TPIVCC = ? and PROGCC = ? "
						+ "AND TPGICC = ? AND AAPRCC = ? AND NONPCC = ? AND ANNUCC = ?";
			}
			try (PreparedStatement ps = StatementFactory.newPreparedStatement(sql)) {
				String newManu = "";
				// NonManutenzionato and Manutenzionato both become Manutenzionato; Sospeso and
				// ManutenzionatoSospeso both become ManutenzionatoSospeso; any other flag leaves
				// newManu empty.
				if (manu.equals(TipoManutenzione.NonManutenzionato.getFlag())){
					newManu = TipoManutenzione.Manutenzionato.getFlag();
				}
				if (manu.equals(TipoManutenzione.Manutenzionato.getFlag())){
					newManu = TipoManutenzione.Manutenzionato.getFlag();
				}
				if (manu.equals(TipoManutenzione.Sospeso.getFlag())){
					newManu = TipoManutenzione.ManutenzionatoSospeso.getFlag();
				}
				if (manu.equals(TipoManutenzione.ManutenzionatoSospeso.getFlag())){
					newManu = TipoManutenzione.ManutenzionatoSospeso.getFlag();
				}
				
				// Parameters 1 and 2 fill the SET clause, and 3 to 10 fill the WHERE keys in
				// order.
				ps.setString(1, fornitoreSel);
				ps.setString(2, newManu);
				ps.setBigDecimal(3, year);
				ps.setBigDecimal(4, month);
				ps.setString(5, type);
				ps.setBigDecimal(6, prog);
				ps.setString(7, tpgi);
				ps.setString(8, aapr);
				ps.setBigDecimal(9, nonp);
				ps.setBigDecimal(10, annulment);
				ps.execute();
			} catch (SQLException e) {
				log.error("errore all'ok del dialogo selectsupplierbillofentryDialog " + e
						+ " causata da " + sql);
				// On failure the dialog stays open and the extractor calls below are skipped.
				return;
			}

			// Reached only after the update succeeded; year and month are passed as String.valueOf
			// text, so a BigDecimal 3 becomes "3".
			InvoicesDataExtractor.writeSupplier(String.valueOf(year), String.valueOf(month), type, prog, fornitoreSel);
			InvoicesDataExtractor.setPivaTop20(String.valueOf(year), String.valueOf(month), type);

			if (errocc.equals("")) {
				sql = "update  " + SqlLibrary.getInstance().getFileLibraryName(CGDTC00F)
						+ " SET STATCC = '' "
						+ " where ANNOCC = ? AND MESECC = ? and TPIVCC = ? and PROGCC = ? "
						+ "AND TPGICC = ? AND AAPRCC = ? AND NONPCC = ? AND ANNUCC = ?";
				try (PreparedStatement ps = StatementFactory.newPreparedStatement(sql)) {
					ps.setBigDecimal(1, year);
					ps.setBigDecimal(2, month);
					ps.setString(3, type);
					ps.setBigDecimal(4, prog);
					ps.setString(5, tpgi);
					ps.setString(6, aapr);
					ps.setBigDecimal(7, nonp);
					ps.setBigDecimal(8, annulment);
					ps.execute();
				} catch (SQLException e) {
					// A failure here is only logged, and the dialog still closes.
					log.error("errore all'ok del dialogo selectsupplierbillofentryDialog " + e
							+ " causata da " + sql);
				}
			}

			super.okPressed();
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	// Rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to T is unchecked and erased at run time, so the original throwable is thrown
		// unchanged, while the return type lets callers write throw rethrow(t).
		throw (T) thrown;
	}
}
