/*
 * Shows a grid of accounts so the user can pick the supplier for one bill-of-entry row, then
 * writes that supplier's data into the CGETB00F row identified by the constructor's key values. On
 * OK, the selected account is looked up in the master-data tables to build its name and tax
 * identifiers. Spanish suppliers and other suppliers fill different identifier columns. The
 * selection is also kept in two static fields, and the row's status is cleared when the error
 * value passed in is empty. Which of two update statements is used, and the window title, follow
 * the customs-bill and auto-invoice flags.
 */
package it.smi.adex.views.immediatesendingvatdata;

import it.smi.adex.contentproviders.generics.GenericsContentProvider;
import it.smi.adex.contentproviders.immediatesendingvatdata.SelectSupplierBillOfEntrySpainContentProvider;
import it.smi.adex.data.ColumnMetadata;
import it.smi.adex.data.DataType;
import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.enums.TipoManutenzione;
import it.smi.adex.widgets.GridWrapper;
import it.smi.adex.widgets.QueryColumnTrackerManager;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Objects;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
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

public class SelectSupplierBillOfEntrySpainDialog extends Dialog {
	
	
	/**
	 * Built in createDialogArea. It must exist before the label providers are created, because
	 * they receive this reference.
	 */
	SelectSupplierBillOfEntrySpainContentProvider provider;
	BigDecimal year= null;
	BigDecimal month = null;
	String type="";
	BigDecimal prog=null;
	String tpgi="";
	String aapr="";
	BigDecimal nonp=null;
	BigDecimal annulment=null;
	Boolean customsBill=null;
	Boolean autoInvoice=null;
	String errobb = "";
	String manu = "";
	
	public static String CGETB00F = "CGETB00F";
	public static String CGANA00F = "CGANA00F";
	public static final String CGPCO00F_CONTCP = "CONTCP";
	public static final String CGPCO00F_DSCOCP = "DSCOCP";
	
	private GridTableViewer viewer;
	/**
	 * Static fields, so they hold the last selected account and description across dialog
	 * instances until the next successful selection overwrites them.
	 */
	public static String fornitoreSel="";
	public static String descrFornitoreSel="";
	
	
	/**
	 * The key values (year, month, type, prog, tpgi, aapr, nonp, annulment) are bound unchanged to
	 * the WHERE clause of every update in okPressed.
	 */
	protected SelectSupplierBillOfEntrySpainDialog(final Shell parentShell,final BigDecimal year,final BigDecimal month,final String type,final BigDecimal prog,final String tpgi,final String aapr,final BigDecimal nonp,final BigDecimal annulment,final boolean customsBill,final boolean autoInvoice,final String errobb, final String manu) {
		super(parentShell);
		
		// Adds resizing on top of the default shell style. The grid below fills and grows with the
		// dialog.
		this.setShellStyle(super.getShellStyle() | SWT.RESIZE);
		this.year = year;
		this.month = month;
		this.type = type;
		this.prog = prog;
		this.tpgi = tpgi;
		this.aapr = aapr;
		this.nonp = nonp;
		this.annulment = annulment;
		this.customsBill = customsBill;
		this.autoInvoice= autoInvoice;
		this.errobb = errobb;
		this.manu = manu;
		
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.window.Window#getInitialSize()
	 */
	@Override
	protected Point getInitialSize() {
		return new Point(600,500);
	}
	
	@Override
	protected Control createDialogArea(final Composite parent) {
		final Composite composite = (Composite) super.createDialogArea(parent);
		final Grid grid = new Grid(composite, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
   	 	grid.setHeaderVisible(true);
   	  	grid.setSplitterVisible(false);
   	  	final GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
   	  	grid.setLayoutData(gridData);
   	 	viewer = new GridTableViewer(grid);
   	 	viewer.setUseHashlookup(true);
   	 	
   	 	final Metadata metadata = new Metadata();
   	 	final GridWrapper gw = new GridWrapper(viewer, metadata);
   	 	// Column order sets the record indexes: 0 is the account code and 1 is its description,
   	 	// and okPressed reads them in that order.
   	 	metadata.add(new ColumnMetadata("Conto", CGPCO00F_CONTCP, DataType.STRING, false, true, null, false, false, 120));
   	 	metadata.add(new ColumnMetadata("Descrizione conto", CGPCO00F_DSCOCP, DataType.STRING, false, true, null, false, false, 350));
   	 	// Assigned before setLabelProvider, which passes this field to each label provider.
   	 	provider = new SelectSupplierBillOfEntrySpainContentProvider(metadata);
		setLabelProvider(metadata, gw, CGPCO00F_CONTCP, false);
   	 	setLabelProvider(metadata, gw, CGPCO00F_DSCOCP, false);
   	 	viewer.setContentProvider(provider);
		// After the content provider is set, apply, opening the column tracker and reload run in
		// this order to fill the grid.
		gw.apply("Z");
   	 	final QueryColumnTrackerManager tm = GridWrapper.get(viewer).getTrackerManager();
   	 	tm.setOpen(true);
   	  	gw.reload();

		
		return composite;
	}
	private void setLabelProvider(final Metadata metadata, final GridWrapper gw, final String fullfieldName, final boolean check) {
		// Both calls in this dialog pass false, so every column gets a GridCellLabelProvider with
		// application code "D".
		gw.setLabelProvider(fullfieldName, check ? new GridCellCheckProvider(metadata.getMetadataIndex(fullfieldName), provider, metadata.getMetadata(fullfieldName)) : new GridCellLabelProvider(metadata.getMetadataIndex(fullfieldName), provider, metadata.getMetadata(fullfieldName),"D") );
	}
	
	/**
	 * Shows the field at a fixed record position as text.
	 */
	public class GridCellLabelProvider extends CellLabelProvider {

		protected int position;
		protected GenericsContentProvider provider;
		protected ColumnMetadata metadata;
		protected String appl;

		public GridCellLabelProvider(final int position, final GenericsContentProvider provider, final ColumnMetadata metadata, final String appl) {
			this.position = position;
			this.provider = provider;
			this.metadata = metadata;
			this.appl = appl;
		}

		public void update(final ViewerCell cell) {
			// Placeholder records from the provider are left without text.
			if(provider.isFakeRecord((SimpleRecord) cell.getElement())) return;
			final Object elem = ((SimpleRecord) cell.getElement()).get(position);
			// A null field is shown as an empty cell rather than "null".
			cell.setText(elem != null ? elem.toString() : "");
		}
	}

	/**
	 * Sets no cell text; it only skips placeholder records and returns an empty tooltip.
	 */
	private class GridCellCheckProvider extends GridCellLabelProvider {

		public GridCellCheckProvider(final int position, final GenericsContentProvider provider, final ColumnMetadata metadata) {
			super(position, provider, metadata, "Z");
		}

		public void update(final ViewerCell cell) {
			if(cell.getElement() instanceof SimpleRecord && provider.isFakeRecord((SimpleRecord) cell.getElement())) return;
		}

		public String getToolTipText(final Object element) {
			return "";
		}
	}

	@Override
	protected void configureShell(final Shell newShell) {
		super.configureShell(newShell);
		// When both flags are true, the auto-invoice title is set last and wins. When neither is
		// true, no title is set.
		if(customsBill){
			newShell.setText("Selezione fornitore bolla doganale");
		}
		if(autoInvoice){
			newShell.setText("Selezione fornitore autofattura extra-cee");
		}
	}
	
	@Override
	protected void okPressed() {
		
			PreparedStatement ps = null;
			PreparedStatement rsCgmovC = null;
			ResultSet rs = null;
			PreparedStatement ps2 = null;
			
			try {
				String sql = "";
				String sql1 = "";
			    final IStructuredSelection ss = (IStructuredSelection) viewer.getSelection();
			    // With nothing selected, nothing is updated and the dialog stays open. A selection
			    // that is not a SimpleRecord leaves the previous static values in place.
			    if (ss.isEmpty()) return;
			    // Only the first selected element is used.
			    final Object obj = ss.toArray()[0];
			    if (obj instanceof SimpleRecord) {
					final SimpleRecord record  = (SimpleRecord) obj;
					fornitoreSel = (String) record.get(0);
					descrFornitoreSel =(String)  record.get(1);
				}
			    // The customs-bill update also sets DOGABB to 'S'; otherwise it is the same as the
			    // auto-invoice update below.
			    if(customsBill){
			    	 sql = "update  "
			 	       		+ SqlLibrary.getInstance().getFileLibraryName(CGETB00F)
			 	       		+ " SET CONTBB = ?, DENCBB = ?, MANUBB = ?, DOGABB = 'S', NICOBB = ?, CICOBB = ?, TPCOBB = ?, IDCOBB = ?," +
			 	       				" NIEMBB = ?, CIEMBB = ?, TPEMBB = ?, IDEMBB = ?" +
			 	       				" where ANNOBB = ? AND MESEBB = ? and TPIVBB = ? and PROGBB = ? "
				       				+ "AND TPGIBB = ? AND AAPRBB = ? AND NONPBB = ? AND ANNUBB = ?";
			    	  sql1 = "select * from " +
				       		SqlLibrary.getInstance().getFileLibraryName("CGANA00F") + 
				       		" LEFT JOIN " + SqlLibrary.getInstance().getFileLibraryName("CGANA01F") +
				       		" ON CONTCA = CONTCB" +
				       		" LEFT JOIN " + SqlLibrary.getInstance().getFileLibraryName("CGPCO00F") +
				       		" ON CONTCA = CONTCP" +
				       		" WHERE CONTCA = ?";
			
			    }
			    if(autoInvoice){
			    	 sql = "update  "
			 	       		+ SqlLibrary.getInstance().getFileLibraryName(CGETB00F)
			 	       		+ " SET CONTBB = ?, DENCBB = ?, MANUBB = ?, NICOBB = ?, CICOBB = ?, TPCOBB = ?, IDCOBB = ?," +
 	       				" NIEMBB = ?, CIEMBB = ?, TPEMBB = ?, IDEMBB = ?" +
			 	       				" where ANNOBB = ? AND MESEBB = ? and TPIVBB = ? and PROGBB = ? "
				       				+ "AND TPGIBB = ? AND AAPRBB = ? AND NONPBB = ? AND ANNUBB = ?";
			    	  sql1 = "select * from " +
				       		SqlLibrary.getInstance().getFileLibraryName("CGANA00F") + 
				       		" LEFT JOIN " + SqlLibrary.getInstance().getFileLibraryName("CGANA01F") +
				       		" ON CONTCA = CONTCB" +
				       		" LEFT JOIN " + SqlLibrary.getInstance().getFileLibraryName("CGPCO00F") +
				       		" ON CONTCA = CONTCP" +
				       		" WHERE CONTCA = ?";
			    }
			    
				ps = StatementFactory.newPreparedStatement(sql);
				// The master-data lookup joins CGANA01F for personal names and CGPCO00F for the
				// account description, keyed on the selected account.
				rsCgmovC = StatementFactory.newPreparedStatement(sql1);
				rsCgmovC.setString(1, fornitoreSel);
				rs = rsCgmovC.executeQuery();
				String newManu = "";
				// The maintenance flag maps as follows: non-maintained becomes maintained,
				// suspended becomes maintained-suspended, and both maintained states stay as they
				// are. Any other value leaves an empty string.
				if(manu.equals(TipoManutenzione.NonManutenzionato.getFlag()))
					newManu = TipoManutenzione.Manutenzionato.getFlag();
				if(manu.equals(TipoManutenzione.Manutenzionato.getFlag()))
					newManu = TipoManutenzione.Manutenzionato.getFlag();
				if(manu.equals(TipoManutenzione.Sospeso.getFlag()))
					newManu = TipoManutenzione.ManutenzionatoSospeso.getFlag();
				if(manu.equals(TipoManutenzione.ManutenzionatoSospeso.getFlag()))
					newManu = TipoManutenzione.ManutenzionatoSospeso.getFlag();
				
				// Only the first row for the account is read. With no row, the getString calls
				// throw SQLException, the catch below reports it, and the dialog stays open.
				rs.next();
				final String cisoca = rs.getString("CISOCA");
				final String pivaca = rs.getString("PIVACA");
				final String rin4ca = rs.getString("RIN4CA");
				String denominazione="";
				// When PEFSCA is "X", the name is first name plus space plus surname, each
				// trimmed, with a missing part treated as empty. Otherwise the trimmed account
				// description is used.
				if(rs.getString("PEFSCA").equals("X"))
					denominazione = Objects.toString(rs.getString("NOMSCB"), "").trim() + " " + Objects.toString(rs.getString("COGSCB"), "").trim();
				else
					denominazione = rs.getString("DSCOCP").trim();
				
				ps.setString(1, fornitoreSel);
				ps.setString(2, denominazione);
				ps.setString(3, newManu);
				
				// Parameters 12 to 19 are the row key, in the same order as the WHERE clause.
				ps.setBigDecimal(12, this.year);
				ps.setBigDecimal(13, this.month);
				ps.setString(14, this.type);
				ps.setBigDecimal(15, this.prog);
				ps.setString(16, this.tpgi);
				ps.setString(17, this.aapr);
				ps.setBigDecimal(18, this.nonp);
				ps.setBigDecimal(19, this.annulment);
				
				// Parameters 4 to 11 are NICOBB, CICOBB, TPCOBB, IDCOBB, NIEMBB, CIEMBB, TPEMBB
				// and IDEMBB. Each pair (4 and 8, 5 and 9, and so on) gets the same value for the
				// two party blocks.
				if(cisoca.equals("ES")){
					// For "ES", only the first nine characters of PIVACA are stored as the
					// national number, so PIVACA needs at least nine characters. Country, type and
					// identifier are written as a single blank.
					ps.setString(4, pivaca.substring(0, 9));
					ps.setString(8, pivaca.substring(0, 9));
					ps.setString(5, " ");
					ps.setString(9, " ");
					ps.setString(6, " ");
					ps.setString(10, " ");
					ps.setString(7, " ");
					ps.setString(11, " ");
				}else{
					// For any other country, the national number is a blank, the country code and
					// the trimmed RIN4CA are stored, and the full PIVACA becomes the identifier.
					ps.setString(4, " ");
					ps.setString(8, " ");
					ps.setString(5, cisoca);
					ps.setString(9, cisoca);
					ps.setString(6, rin4ca.trim());
					ps.setString(10, rin4ca.trim());
					ps.setString(7, pivaca);
					ps.setString(11, pivaca);
				}
                ps.execute();
                ps.close();
                ps = null;
                rsCgmovC.close();
                rsCgmovC = null;
                // An empty error value clears STATBB on the same row, using the same eight key
                // values as the first update.
                if (errobb.equals("")) 
                {
                    sql = "update  " + SqlLibrary.getInstance().getFileLibraryName(CGETB00F) + " SET STATBB = '' "
                            + " where ANNOBB = ? AND MESEBB = ? and TPIVBB = ? and PROGBB = ? " + "AND TPGIBB = ? AND AAPRBB = ? AND NONPBB = ? AND ANNUBB = ?";
                    ps2 = StatementFactory.newPreparedStatement(sql);
                    ps2.setBigDecimal(1, this.year);
                    ps2.setBigDecimal(2, this.month);
                    ps2.setString(3, this.type);
                    ps2.setBigDecimal(4, this.prog);
                    ps2.setString(5, this.tpgi);
                    ps2.setString(6, this.aapr);
                    ps2.setBigDecimal(7, this.nonp);
                    ps2.setBigDecimal(8, this.annulment);
                    
                    ps2.execute();
                    ps2.close();
                    ps2 = null;
                }
			} catch (SQLException e) {
				// On a database error the message is shown and the method returns before
				// super.okPressed, so the dialog stays open. The static selection fields may
				// already hold the new account at this point.
				MessageDialog.openError(getShell(), "Errore", e.getMessage());
				return;
			}
			finally {
				StatementFactory.close(ps);
				StatementFactory.close(rs);
				StatementFactory.close(rsCgmovC);
				StatementFactory.close(ps2);
			}
		
		
		// This is reached only when a row was selected and no SQLException occurred, so the dialog
		// closes after the update was written.
		super.okPressed();
	}
}
