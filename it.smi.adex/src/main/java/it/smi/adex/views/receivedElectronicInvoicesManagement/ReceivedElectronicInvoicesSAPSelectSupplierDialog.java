/*
 * Lets the user pick a supplier account for a received electronic invoice and records that choice
 * in the invoice tables. The dialog lists accounts filtered to the invoice's ISO code and VAT
 * number. Confirming the first selected row checks that its VAT number matches the invoice. It
 * then updates FTXCI00F, and also CXXCI00F when automatic accounting is active, and may store the
 * pairing in FTXCTE0F. Finally it reloads the main invoices view. The account's memory flag
 * decides whether every matching invoice is updated or only the PROGIDs passed in.
 */
package it.smi.adex.views.receivedElectronicInvoicesManagement;

import it.smi.adex.Images;
import it.smi.adex.contentproviders.generics.GenericsContentProvider;
import it.smi.adex.contentproviders.receivedElectronicInvoicesManagement.ReceivedElectronicInvoicesSAPSelectSupplierContentProvider;
import it.smi.adex.data.ColumnMetadata;
import it.smi.adex.data.DataType;
import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.utils.UIUtils;
import it.smi.adex.utils.receivedElectronicInvoicesManagement.ReceivedElectronicInvoicesUtils;
import it.smi.adex.utils.receivedElectronicInvoicesManagement.ReimDB;
import it.smi.adex.widgets.GridWrapper;
import it.smi.adex.widgets.QueryColumnTrackerManager;
import it.smi.palmax.enums.FilterOperator;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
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
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PlatformUI;

/**
 * Modal, resizable dialog whose grid content comes from the supplier content provider; okPressed
 * does all database work and closes only when the updates succeed.
 */
public class ReceivedElectronicInvoicesSAPSelectSupplierDialog extends Dialog {

	ReceivedElectronicInvoicesSAPSelectSupplierContentProvider provider;

	String iso = "";
	String vatNumber = "";
	String denominazione = "";
	String cognome = "";
	String nome = "";
	/**
	 * PROGID values of the chosen invoices; they are bound as query parameters only when the
	 * supplier's memory flag is "S".
	 */
	List<String> invoicesMap = new ArrayList<>();
	/**
	 * Passed unchanged to the content provider when the dialog area is built.
	 */
	String dittaCode;


	/**
	 * Column keys serve three purposes: grid column metadata names, filter targets and the keys
	 * used to read values from a selected SimpleRecord.
	 */
	public static final String CONTCP = "GOFFE00F.OFCOD";
	public static final String DSCOCP = "GOFFE00F.OFRAG";
	public static final String CISOCA = "GOFFE00F.OFISO";
	public static final String PIVACA = "GOFFE00F.OFPIV";

	private GridTableViewer viewer;

	/**
	 * Filled in okPressed from the first selected row and left public so callers can read the
	 * choice after the dialog closes.
	 */
	public String selectedSupplier = "";
	public String selectedVatNumber = "";
	

	private final Logger log = Logger.getLogger(ReceivedElectronicInvoicesSAPSelectSupplierDialog.class);


	protected ReceivedElectronicInvoicesSAPSelectSupplierDialog(Shell parentShell, String iso, String vatNumber,
			String denominazione, String cognome, String nome, List<String> invoicesMap, String dittaCode) {
		super(parentShell);
		// Adds SWT.RESIZE to the inherited style so the user can enlarge the grid.
		this.setShellStyle(this.getShellStyle() | SWT.RESIZE);
		this.iso = iso;
		this.vatNumber = vatNumber;
		this.denominazione = denominazione;
		this.cognome = cognome;
		this.nome = nome;
		this.invoicesMap = invoicesMap;
		this.dittaCode = dittaCode;
	}

	@Override
	protected Point getInitialSize() {
		return new Point(800, 500);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);

		// The refresh button at the top right runs ricarica, which may ask before discarding
		// changes.
		final Button button = new Button(composite, SWT.PUSH);
		button.setLayoutData(new GridData(SWT.END, SWT.TOP,
				false, false));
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
		viewer.setUseHashlookup(true);

		Metadata M = new Metadata();
		GridWrapper gw = new GridWrapper(viewer, M);

		// Column order here sets the grid's column order; the trailing number is each column's
		// width.
		M.add(new ColumnMetadata("Conto", CONTCP, DataType.STRING, false, true, null, false, false, 120));
		M.add(new ColumnMetadata("Descrizione conto", DSCOCP, DataType.STRING, false, true, null, false, false, 350));
		M.add(new ColumnMetadata("Codice ISO", CISOCA, DataType.STRING, false, true, null, false, false, 120));
		M.add(new ColumnMetadata("Partita IVA", PIVACA, DataType.STRING, false, true, null, false, false, 120));


		// The provider is built only after all four columns are in the metadata. The filters below
		// must be added to it before the reload.
		provider = new ReceivedElectronicInvoicesSAPSelectSupplierContentProvider(M, dittaCode);
		viewer.setContentProvider(provider);

		viewer.addDoubleClickListener(new IDoubleClickListener() {
			@Override
			public void doubleClick(final DoubleClickEvent e) {
				// Double-clicking a row behaves exactly like pressing OK, including all the checks
				// and updates.
				okPressed();
			}
		});

		// The wrapper must be applied before its tracker manager is fetched and opened.
		gw.apply("");
		QueryColumnTrackerManager tm = GridWrapper.get(viewer).getTrackerManager();
		tm.setOpen(true);

		
		// Setto i filtri sui campi iso e partita iva
		ArrayList<String> values = new ArrayList<String>();
		// ArrayList.toArray returns a new array, so clearing and refilling the list does not
		// change the ISO filter already added.
		values.add(iso);
		provider.addFilter(new GenericsContentProvider.ColumnFilter((CISOCA),FilterOperator.EqualTo, values.toArray()));
		values.clear();
		values.add(vatNumber);
		provider.addFilter(new GenericsContentProvider.ColumnFilter((PIVACA),FilterOperator.EqualTo, values.toArray()));
		
		// Reloads with both EqualTo filters, so only accounts whose ISO code and VAT number equal
		// the invoice's are listed.
		gw.reload();

		//seleziono la prima riga della selezione
		try {
			// Preselects the first row so OK works at once; any exception is only logged and the
			// dialog still opens.
			viewer.getGrid().setSelection(0);
		}catch (Exception e) {
			log.error("Errore in selezione primo record nel dialogo di selezione fornitori: "+e);
		}

		return composite;
	}

	/**
	 * Writes a record's value at a fixed position as cell text, shows null as an empty string and
	 * leaves cells of fake records untouched.
	 */
	public class GridCellLabelProvider extends CellLabelProvider {
		protected int position;
		protected GenericsContentProvider provider;
		protected ColumnMetadata metadata;

		protected String appl;

		public GridCellLabelProvider(int position, GenericsContentProvider provider, ColumnMetadata metadata,
				String appl) {
			super();
			this.position = position;
			this.provider = provider;
			this.metadata = metadata;
			this.appl = appl;
		}

		@Override
		public void update(ViewerCell cell) {
			if (provider.isFakeRecord((SimpleRecord) cell.getElement()))
				return;

			Object elem = ((SimpleRecord) cell.getElement()).get(position);
			cell.setText(elem != null ? elem.toString() : "");
		}
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Ricerca fornitori");
	}

	@Override
	@SneakyThrows
	protected void okPressed() {

		String sql = "";
		String sqlUpdate = "";
		// PROGID delle fatture selezionate, legati come parametri della query
		List<String> progIds = new ArrayList<>();

		IStructuredSelection ss = (IStructuredSelection) viewer.getSelection();
		if (ss.isEmpty()) {
			MessageDialog.openError(getShell(), getShell().getText(), "Selezionare almeno un fornitore");
			return;
		}

		Object[] objs = ss.toArray();
		// With several rows selected, only the first is used.
		Object o = objs[0];
		if (o instanceof SimpleRecord) {
			SimpleRecord r = (SimpleRecord) o;
			selectedSupplier = r.get(CONTCP).toString();
			selectedVatNumber = r.get(PIVACA).toString();
		}

		//se la partita IVA dell'utente selezionato non è = a quella della fattura do errore
		if(!vatNumber.equals(selectedVatNumber)) {
			MessageDialog.openError(viewer.getGrid().getShell(), "", "Attenzione: la partita IVA del conto selezionato non corrisponde a quella della fattura.");
			return;
		}
		String message = "";
		// An empty memory flag means the account applies to all invoices sharing the sender's name
		// and VAT number; the message tells the user so.
		if(ReimDB.getMemoryFlag(selectedSupplier).equals("")) {
			message = "Attenzione: il conto selezionato sarà associato a tutte le fatture con la denominazione: " +denominazione + nome + " " + cognome + " e con partita IVA: " + vatNumber;
		}else {
			message = "Il conto sarà associato alle sole fatture selezionate";

		}

		if (!(MessageDialog.openQuestion(viewer.getGrid().getShell(), "Assegna fornitore",
				message))) {
			return;
		}
		//aggiornamento  record tabella FTXCI00F
		sql = "UPDATE "+SqlLibrary.getInstance().getFileLibraryName("FTXCI00F")+" t0 SET t0.CONTO = ? , t0.FLFORGAL = ' ' WHERE t0.IDCODCED = ? AND DENOMCED = ? AND COGNOCED =? AND NOMECED = ? AND NOT EXISTS (SELECT t1.PROGID FROM "+SqlLibrary.getInstance().getFileLibraryName("FTXCF00F")+" t1 WHERE t0.PROGID = t1.PROGID AND t1.TPGIFF <> '')";

		// The base update sets CONTO and clears FLFORGAL for rows matching the sender's VAT code
		// and name fields, skipping any PROGID with a non-empty TPGIFF in FTXCF00F. Flag "S"
		// narrows it to the passed invoices.
		if(ReimDB.getMemoryFlag(selectedSupplier).equals("S")) {
			progIds = invoicesMap;
			// One placeholder per PROGID: three ids give "?,?,?" and are bound as parameters 6, 7
			// and 8.
			sql+=" AND PROGID IN ( "+progIds.stream().map(id -> "?").collect(Collectors.joining(",")) +" )";
		}

		// A failed update is logged and reported, and the dialog stays open.
		try(PreparedStatement ps = StatementFactory.newPreparedStatement(sql);){
			// Parameters 1–5 follow the order of the placeholders in the SET and WHERE clauses.
			ps.setString(1, selectedSupplier);
			ps.setString(2, vatNumber);
			ps.setString(3, denominazione);
			ps.setString(4, cognome);
			ps.setString(5, nome);
			for (int i = 0; i < progIds.size(); i++) {
				ps.setString(6 + i, progIds.get(i));
			}
			ps.execute();
		}catch (Exception e) {
			log.error("Errore in aggiornamento FTXCI00F "+e);
			MessageDialog.openError(getShell(), getShell().getText(), "Errore in aggiornamento fatture: " + e.getMessage());
			return;
		}
		// The matching update on the accounting tables runs only when automatic accounting is
		// active.
		boolean automaticAccounting = ReceivedElectronicInvoicesUtils.isAutomaticAccountingActive();


		if(automaticAccounting){
			//aggiornamento  record tabella contabilizzazioni
			progIds = new ArrayList<>();
			sql = "UPDATE "+SqlLibrary.getInstance().getFileLibraryName("CXXCI00F")+" t0 SET t0.CONTO = ? WHERE t0.IDCODCED = ? AND DENOMCED = ? AND COGNOCED =? AND NOMECED = ? AND NOT EXISTS (SELECT t1.PROGID FROM "+SqlLibrary.getInstance().getFileLibraryName("CXXCF00F")+" t1 WHERE t0.PROGID = t1.PROGID AND t1.TPGIFF <> '')"; 
			if(ReimDB.getMemoryFlag(selectedSupplier).equals("S")) {
				progIds = invoicesMap;
				sql+=" AND PROGID IN ( "+progIds.stream().map(id -> "?").collect(Collectors.joining(",")) +" )";
			}
			try(PreparedStatement ps = StatementFactory.newPreparedStatement(sql);){
				ps.setString(1, selectedSupplier);
				ps.setString(2, vatNumber);
				ps.setString(3, denominazione);
				ps.setString(4, cognome);
				ps.setString(5, nome);
				for (int i = 0; i < progIds.size(); i++) {
					ps.setString(6 + i, progIds.get(i));
				}
				ps.execute();
			}catch (Exception e) {
				log.error("Errore in aggiornamento CXXCI00F per assegna fornitore "+e);
				MessageDialog.openError(getShell(), getShell().getText(), "Errore in aggiornamento fatture: " + e.getMessage());
				return;
			}

		}

		// Without flag "S", the supplier-to-sender pairing is stored in FTXCTE0F for later use.
		if(!ReimDB.getMemoryFlag(selectedSupplier).equals("S")) {
			//inserimento nuovo record nella tabella FTXCTE0F, se esiste già viene aggiornato
			sql = "INSERT INTO "+SqlLibrary.getInstance().getFileLibraryName("FTXCTE0F")+" (FORNITORE, PARTITAIVA, DENOM, COGNOME, NOME) VALUES (?, ?, ?, ?, ?)";

			try(PreparedStatement ps = StatementFactory.newPreparedStatement(sql);){
				ps.setString(1, selectedSupplier);
				ps.setString(2, vatNumber);
				ps.setString(3, denominazione);
				ps.setString(4, cognome);
				ps.setString(5, nome);
				ps.execute();
			}catch (Exception e) {
				// Any insert failure, such as an existing row, falls back to an update keyed on
				// VAT and name fields. An error in that update is only logged and the dialog still
				// closes.
				log.debug("Errore in inserimento FTXCTE00F allora aggiorno il file: "+e);
				sqlUpdate = "UPDATE "+SqlLibrary.getInstance().getFileLibraryName("FTXCTE0F") +" SET FORNITORE = ? WHERE PARTITAIVA = ? AND DENOM = ? AND COGNOME =? AND NOME = ? ";
				try(PreparedStatement ps = StatementFactory.newPreparedStatement(sqlUpdate);){
					ps.setString(1, selectedSupplier);
					ps.setString(2, vatNumber);
					ps.setString(3, denominazione);
					ps.setString(4, cognome);
					ps.setString(5, nome);
					ps.execute();
				}catch(Exception e1) {
					log.error("Aggiornamento record file FTXCTE00F "+e1);
				}
			}
		}

		//ricarico la vista principale
		IViewPart view = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView("it.smi.adex.v.ReceivedElectronicInvoicesManagementSAP");
		// The main view is found by ID and reloaded only if it is open on the active page.
		if (view != null) {
			ReceivedElectronicInvoicesManagementSAPView invoicesView = (ReceivedElectronicInvoicesManagementSAPView) view;
			invoicesView.ricarica();
		}

		super.okPressed();
	}


	/**
	 * A dirty provider needs the user's OK before reloading; after a reload the first row is
	 * reselected. The tracker is refreshed even if the reload is refused.
	 */
	public void ricarica() {
		if (!provider.isDirty() || 
				UIUtils.showReloadMessageBox(
						viewer.getGrid().getShell())== SWT.OK) {
			GridWrapper.get(viewer).reload();
			viewer.getGrid().setSelection(0);
		}

		GridWrapper.get(viewer).getTrackerManager().refreshTracker();

	}

}
