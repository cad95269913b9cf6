/*
 * A resizable JFace dialog lists supplier accounts, filtered to the invoice's ISO code and VAT
 * number, and assigns the chosen account to matching received invoices. The constructor stores the
 * invoice's sender data, createDialogArea builds and filters the grid, and okPressed validates the
 * choice, asks for confirmation, runs the database updates and refreshes any open invoice views
 * before closing. ReimDB.getMemoryFlag for the chosen account decides whether the updates cover
 * every invoice of that sender or only the PROGIDs in invoicesMap. ricarica reloads the grid and
 * expects createDialogArea to have run first, because it uses provider and viewer.
 */
package it.smi.adex.views.receivedElectronicInvoicesManagement;

import it.smi.adex.Images;
import it.smi.adex.contentproviders.generics.GenericsContentProvider;
import it.smi.adex.contentproviders.receivedElectronicInvoicesManagement.SelectSupplierContentProvider;
import it.smi.adex.data.ColumnMetadata;
import it.smi.adex.data.DataType;
import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.utils.Annotations;
import it.smi.adex.utils.UIUtils;
import it.smi.adex.utils.receivedElectronicInvoicesManagement.ReceivedElectronicInvoicesUtils;
import it.smi.adex.utils.receivedElectronicInvoicesManagement.ReimDB;
import it.smi.adex.widgets.GridWrapper;
import it.smi.adex.widgets.QueryColumnTrackerManager;
import it.smi.palmax.enums.FilterOperator;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.event.Event;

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

public class SelectSupplierDialog extends Dialog {

	/**
	 * Created in createDialogArea and used later by ricarica for the dirty check, so it is null
	 * until the dialog area exists.
	 */
	SelectSupplierContentProvider provider;
	String iso = "";
	String vatNumber = "";
	String denominazione = "";
	String cognome = "";
	String nome = "";
	/**
	 * Entries are joined with commas and placed verbatim inside a PROGID IN (...) clause when the
	 * memory flag is "S", so each one must already be a PROGID value as written in SQL.
	 */
	List<String> invoicesMap = new ArrayList<String>();
	
	/** Riferimenti ai campi della query **/

	public static final String CGPCO00F_CONTCP = "CGPCO00F.CONTCP";
	public static final String CGPCO00F_DSCOCP = "CGPCO00F.DSCOCP";
	public static final String CGANA00F_CISOCA = "CGANA00F.CISOCA";
	public static final String CGANA00F_PIVACA = "CGANA00F.PIVACA";
	public static final String CGANA00D_CDFICA = "CGANA00F.CDFICA";
	

	/**
	 * Griglia principale del dialogo
	 */
	private GridTableViewer viewer;

	/**
	 * Filled in okPressed from the first selected row and kept public so the caller can read it
	 * after the dialog closes with OK.
	 */
	public String selectedSupplier = "";
	public String selectedVatNumber = "";
	
	
	
	/**
	 * Logger di riferimento
	 */
	private final Logger log = Logger.getLogger(SelectSupplierDialog.class);

	/**
	 * vatNumber must not be null, because okPressed calls equals on it. The other values are
	 * stored as given and later bound as query parameters.
	 */
	protected SelectSupplierDialog(Shell parentShell, String iso, String vatNumber, String denominazione, 
			String cognome, String nome, List<String> invoicesMap) {
		super(parentShell);
		int shellStyle = getShellStyle();
		setShellStyle(shellStyle | SWT.RESIZE);
		this.iso = iso;
		this.vatNumber = vatNumber;
		this.denominazione = denominazione;
		this.cognome = cognome;
		this.nome = nome;
		this.invoicesMap = invoicesMap;
	}

	/**
	 * Override per aumentare le dimensioni del dialog
	 */
	protected Point getInitialSize() {
		// Fixed initial size, independent of the grid's content.
		return new Point(800, 500);
	}

	/**
	 * la creazione e la logica della tabella
	 */
	protected Control createDialogArea(Composite parent) {

		// The JFace base class returns a composite with a GridLayout, which is why the button and
		// the grid use GridData.
		Composite composite = (Composite) super.createDialogArea(parent);

		// creo un pulsante per refreshare la griglia
		Button b = new Button(composite, SWT.PUSH);
		b.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false));
		b.setImage(Images.get("icons/arrow_refresh.png"));

		b.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Delegates to ricarica, which asks the user before discarding unsaved changes in
				// the provider.
				ricarica();
			}
		});

		// Griglia dei fornitori
		Grid grid = new Grid(composite, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		grid.setHeaderVisible(true);
		grid.setSplitterVisible(false);
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		grid.setLayoutData(data);

		// Hash lookup speeds up the mapping from elements to grid items and relies on the records'
		// equals and hashCode.
		viewer = new GridTableViewer(grid);
		viewer.setUseHashlookup(true);
		Metadata metadata = new Metadata();

		// The wrapper and the provider share this one Metadata instance, which is filled with
		// columns just below.
		GridWrapper gridWrapper = new GridWrapper(viewer, metadata);
		
		metadata.add(new ColumnMetadata("Conto", CGPCO00F_CONTCP, DataType.STRING, false, true, null, false, false, 120));
		metadata.add(new ColumnMetadata("Descrizione conto", CGPCO00F_DSCOCP, DataType.STRING, false, true, null, false, false, 350));
		metadata.add(new ColumnMetadata("Codice ISO", CGANA00F_CISOCA, DataType.STRING, false, true, null, false, false, 120));
		metadata.add(new ColumnMetadata("Partita IVA", CGANA00F_PIVACA, DataType.STRING, false, true, null, false, false, 120));
		metadata.add(new ColumnMetadata("Codice fiscale", CGANA00D_CDFICA, DataType.STRING, false, true, null, false, false, 120));

		provider = new SelectSupplierContentProvider(metadata);
		viewer.setContentProvider(provider);
		viewer.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent e) {
				// A double-click goes through the same checks as the OK button.
				okPressed();
			}	
		});

		gridWrapper.apply("");

		QueryColumnTrackerManager trackerManager = GridWrapper.get(viewer).getTrackerManager();
		trackerManager.setOpen(true);
		
		// Filtro per codice ISO e partita IVA della fattura
		
		ArrayList<String> values = new ArrayList<String>();
		values.add(iso);
		// toArray returns a new array, so clearing the list afterwards does not change this
		// filter's value.
		provider.addFilter(new GenericsContentProvider.ColumnFilter(CGANA00F_CISOCA, FilterOperator.EqualTo,values.toArray()));
		
		values.clear();
		values.add(vatNumber);
		provider.addFilter(new GenericsContentProvider.ColumnFilter(CGANA00F_PIVACA, FilterOperator.EqualTo,values.toArray()));
		// The reload comes after both filters are added, so the first load already shows only
		// accounts with the invoice's ISO code and VAT number.
		gridWrapper.reload();
		
		try {
		// Preselects the first row so OK works without a click. Any exception here is only logged,
		// and the dialog still opens.
		viewer.getGrid().setSelection(0);
		}
		catch(Exception e) {
			log.error("Errore in selezione primo record nel dialogo di selezione fornitori: " + e);
		}
		
		
		return composite;
	}

	/**
	 * Label provider che mostra nella cella il valore del record alla posizione indicata
	 *
	 */
	public class GridCellLabelProvider extends CellLabelProvider {
		protected int position;
		protected GenericsContentProvider provider;
		protected ColumnMetadata metadata;
		protected String appl;

		public GridCellLabelProvider(int i, GenericsContentProvider provider, ColumnMetadata metadata,
				String appl) {
			this.position = i;
			this.provider = provider;
			this.metadata = metadata;
			this.appl = appl;
		}

		@Override
		public void update(ViewerCell cell) {
			// Placeholder records from the provider leave the cell unchanged.
			if (provider.isFakeRecord((SimpleRecord) cell.getElement()))
				return;

			Object elem = ((SimpleRecord) cell.getElement()).get(position);
			// A null value is shown as an empty string.
			cell.setText(elem != null ? elem.toString() : "");
		}
	}

	/**
	 * Override sul configure shell per settare il titolo della "window"
	 */
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Ricerca fornitori");
	}

	/**
	 * Override sul pressing del pulsante di ok
	 */
	@Override
	protected void okPressed() {
		
		// Quello che devo fare è: riassegnare il conto selezionato a tutte quelle fatture con denominazione, cognome, nome e partita IVA di quelle selezionate
		String sql = "";
		
		IStructuredSelection selection = (IStructuredSelection) viewer.getSelection();

		if (selection.isEmpty()) {
			// The dialog stays open, so the user can pick a row and press OK again.
			MessageDialog.openError(getShell(), getShell().getText(), "Selezionare almeno un fornitore");
			return;
		}
		
		// With several rows selected, only the first one is used.
		Object o = selection.toArray()[0];
			
		if (o instanceof SimpleRecord) {
			SimpleRecord r = (SimpleRecord) o;
			selectedSupplier = r.get(CGPCO00F_CONTCP).toString(); // identificativo conto
			selectedVatNumber = r.get(CGANA00F_PIVACA).toString(); // pariva
		}
			
		// The account's VAT number must equal the invoice's exactly. On a mismatch nothing is
		// written and the dialog stays open.
		if(!vatNumber.equals(selectedVatNumber)) {
			MessageDialog.openError(viewer.getGrid().getShell(), "",
					"Attenzione: la partita IVA del conto selezionato non corrisponde a quella della fattura.");
					return;
				
			}
		
		// An empty memory flag warns that every invoice with these names and VAT number will
		// change; any other flag says only the selected invoices. Cancelling writes nothing.
		if (!MessageDialog.openQuestion(viewer.getGrid().getShell(), "Assegna fornitore",
				(ReimDB.getMemoryFlag(selectedSupplier).equals("")) 
					? "Attenzione: il conto selezionato sarà associato a tutte le fatture con la denominazione: " +
						denominazione + nome + " " + cognome + " e con partita IVA: " + vatNumber
					: "Il conto sarà associato alle sole fatture selezionate" ))
			return;
		
		// Aggiorno il conto sulla FTXCI00F
		sql = 	
			"UPDATE " + SqlLibrary.getInstance().getFileLibraryName("FTXCI00F") + " t0 " +
					"SET t0.CONTO = ? , t0.FLFORGAL = ' ' " +
					"WHERE t0.IDCODCED = ? " +
					"AND DENOMCED = ? " +
					"AND COGNOCED =? " +
					"AND NOMECED = ? " +
					"AND NOT EXISTS (SELECT t1.PROGID FROM " + SqlLibrary.getInstance().getFileLibraryName("FTXCF00F") + " t1 " +
							"WHERE t0.PROGID = t1.PROGID " +
							"AND t1.TPGIFF <> '')";
		// The update already skips invoices that have a FTXCF00F row with a non-blank TPGIFF. Flag
		// "S" narrows it further to the PROGIDs in invoicesMap.
		if(ReimDB.getMemoryFlag(selectedSupplier).equals("S")) {
			sql+= " AND PROGID IN ( " + invoicesMap.stream().collect(Collectors.joining(",")) + " )";
		}
		
		// The parameters follow the placeholders: CONTO, IDCODCED, DENOMCED, COGNOCED, NOMECED. A
		// failure is logged and reported, and the dialog stays open.
		try (PreparedStatement ps = StatementFactory.newPreparedStatement(sql)) {
			
			ps.setString(1,selectedSupplier);
			ps.setString(2, vatNumber);
			ps.setString(3,denominazione);
			ps.setString(4,cognome);
			ps.setString(5,nome);
			
			// On failure the method returns early, so none of the later steps run and the dialog
			// stays open.
			ps.execute();
		
		} catch (Exception e) {
			log.error("Errore in aggiornamento FTXCI00F " + e);
			MessageDialog.openError(getShell(), getShell().getText(), "Errore in aggiornamento fatture: " + e.getMessage());
			return;
		}
		
		// Se attivo mastro automatico vado ad aggiornare anche il mastro
		if(ReceivedElectronicInvoicesUtils.isAutomaticAccountingActive()) {
			// Same filters as the FTXCI00F update, applied to CXXCI00F and CXXCF00F, but without
			// resetting FLFORGAL.
			sql = 	
					"UPDATE " + SqlLibrary.getInstance().getFileLibraryName("CXXCI00F") + " t0 " +
							"SET t0.CONTO = ? " +
							"WHERE t0.IDCODCED = ? " +
							"AND DENOMCED = ? " +
							"AND COGNOCED =? " +
							"AND NOMECED = ? " +
							"AND NOT EXISTS (SELECT t1.PROGID FROM " + SqlLibrary.getInstance().getFileLibraryName("CXXCF00F") + " t1 " +
									"WHERE t0.PROGID = t1.PROGID " +
									"AND t1.TPGIFF <> '')";
			if(ReimDB.getMemoryFlag(selectedSupplier).equals("S")) {
				sql+= " AND PROGID IN ( " + invoicesMap.stream().collect(Collectors.joining(",")) + " )";
			}
			
			try (PreparedStatement ps = StatementFactory.newPreparedStatement(sql)) {
				
				ps.setString(1,selectedSupplier);
				ps.setString(2, vatNumber);
				ps.setString(3,denominazione);
				ps.setString(4,cognome);
				ps.setString(5,nome);
				
				ps.execute();
			
			} catch (Exception e) {
				log.error("Errore in aggiornamento CXXCI00F per assegna fornitore " + e);
				// At this point the FTXCI00F update has already run. This branch only reports the
				// error and keeps the dialog open.
				MessageDialog.openError(getShell(), getShell().getText(), "Errore in aggiornamento fatture: " + e.getMessage());
				return;
			}
			
			// Inserisco tags fornitore
			
			String whereProgIdSupplier = " ";
			
			// Here NOMECED comes before COGNOCED, and the bindings below follow that order, unlike
			// the updates above.
			String supplierProgId = "SELECT PROGID FROM " + 
					SqlLibrary.getInstance().getFileLibraryName("CXXCI00F") + 
					" WHERE IDCODCED = ? AND CONTO = ? AND DENOMCED = ? AND NOMECED = ? AND COGNOCED = ?";
			
			try (PreparedStatement p = StatementFactory.newPreparedStatement(supplierProgId)){
				p.setString(1, vatNumber);
				p.setString(2, selectedSupplier);
				p.setString(3, denominazione);
				p.setString(4, nome);
				p.setString(5, cognome);
					
						
				try (ResultSet rs = p.executeQuery()){
					if (rs.next()) {
						// Builds an OR list from the rows. For PROGIDs 12 and 15 the result is "
						// (progid = 12 or progid = 15 ) ". With no rows, or on an error, it stays
						// " ".
						whereProgIdSupplier = " (progid = " + rs.getBigDecimal("PROGID");
						
						while (rs.next()) {
									whereProgIdSupplier += " or progid = " + rs.getBigDecimal("PROGID");
						}
						whereProgIdSupplier += " ) ";
					}	
					
					
			    } catch (Exception ei) {
					log.error("Errore in reperimento tags fornitore execute: " + ei + supplierProgId);
				}
			}
			
			catch (Exception ex) {
				log.error("Errore in reperimento tags fornitore prepare: " + ex + supplierProgId);
			}
			
			// A blank fragment means no PROGIDs were found, so the tag copy and the transcoding
			// are both skipped.
			if (!whereProgIdSupplier.trim().isEmpty()) {
				// Copies TAGS from the FTFPE00F row whose CODCLI is the chosen account onto the
				// found CXXCF00F rows. COALESCE writes '' when no such row exists.
				sql = 	
					"UPDATE " + SqlLibrary.getInstance().getFileLibraryName("CXXCF00F") + " " +
							"SET TAGS = COALESCE((SELECT TAGS " +
							"FROM " + SqlLibrary.getInstance().getFileLibraryName("FTFPE00F") + " " +
							"WHERE CODCLI = ?), '') " +
							"where " + whereProgIdSupplier;
			
				try (PreparedStatement stt = StatementFactory.newPreparedStatement(sql)) {
				
					stt.setString(1, selectedSupplier);
					stt.executeUpdate();
			
			} catch (Exception e) {
				log.error("Errore in scrittura tags fornitore nel file CXXCF00F: " + e);
			}
			
				// Runs with the same PROGID fragment even if the tag copy failed, since that
				// failure is only logged.
				ReceivedElectronicInvoicesUtils.transcodingJgalileoData(whereProgIdSupplier);
			}
		}
		
		// Se la fattura è una fattura di un fornitore memory flag = S non ha senso andare ad aggiornare la FTXCTE00f
		
		if(!ReimDB.getMemoryFlag(selectedSupplier).equals("S")) {
			// Dalle fatture allo stesso fornitore associo il conto al file FTXCTE00F
			sql = "INSERT INTO " + SqlLibrary.getInstance().getFileLibraryName("FTXCTE0F") +  " (FORNITORE, PARTITAIVA, DENOM, COGNOME, NOME) VALUES (?, ?, ?, ?, ?)";
			// Records the sender-to-account link. Any insert failure, such as a row that already
			// exists, falls through to an UPDATE of that row's FORNITORE.
			try (PreparedStatement ps = StatementFactory.newPreparedStatement(sql)) {
							
					ps.setString(1,selectedSupplier);
					ps.setString(2, vatNumber);
					ps.setString(3,denominazione);
					ps.setString(4,cognome);
					ps.setString(5,nome);
					ps.execute();
					
						
				} catch (Exception e) {
					// Logged at debug level because the catch is the normal route to the update
					// below.
					log.debug("Errore in inserimento FTXCTE00F allora aggiorno il file: " + e);
					sql = 	
							"UPDATE " + SqlLibrary.getInstance().getFileLibraryName("FTXCTE0F") + " " +
									"SET FORNITORE = ? " +
									"WHERE PARTITAIVA = ? " +
									"AND DENOM = ? " +
									"AND COGNOME =? " +
									"AND NOME = ? ";
					try (PreparedStatement ps = StatementFactory.newPreparedStatement(sql)) {
								
								ps.setString(1,selectedSupplier);
								ps.setString(2, vatNumber);
								ps.setString(3,denominazione);
								ps.setString(4,cognome);
								ps.setString(5,nome);
								
								
								ps.execute();
								
							} catch (Exception e1) {
								// A failure here is only logged, and the dialog still closes.
								log.error("Aggiornamento record file FTXCTE00F " + e1);
							}
				}		
		}
		
		
			
			//finita la query di inserimento chiudo la dialog
			
		
		
		
		
		// Aggiornamento griglia main view della ReceivedElectronicInvoicesManagmentView che va aggiornata
		
		IViewPart view = PlatformUI.getWorkbench().getActiveWorkbenchWindow()
				.getActivePage().findView("it.smi.adex.v.ReceivedElectronicInvoicesManagement");
		// The view found under this id is cast to ReceivedElectronicInvoicesManagementView and
		// reloaded directly.
		if (view != null) {
			ReceivedElectronicInvoicesManagementView v1 = (ReceivedElectronicInvoicesManagementView) view;
			v1.ricarica();
		}
		
		IViewPart viewWithoutXC = PlatformUI.getWorkbench().getActiveWorkbenchWindow()
				.getActivePage().findView("it.smi.adex.v.ReceivedInvoicesManagement");
		if (viewWithoutXC != null) {
			
			// This second view is refreshed by firing an event rather than by a direct call.
			Event<Annotations.ReceivedInvoicesManagementViewRefreshEvent> eventRefresh = new Event<>(Annotations.ReceivedInvoicesManagementViewRefresh.class);
			Annotations.ReceivedInvoicesManagementViewRefreshEvent ev = new Annotations.ReceivedInvoicesManagementViewRefreshEvent();
			eventRefresh.fire(ev);
		}
		
		
		
		// Closes the dialog with the OK return code. This is reached even when the tag,
		// transcoding or FTXCTE0F steps only logged errors.
		super.okPressed();
		
	}
	
	/**
	 * Funzione di ricarica della viewer
	 */
	public void ricarica() {
		// Reloads when the provider has no pending changes or the user confirms with OK, then
		// selects the first row again. The tracker is refreshed either way.
		if (!provider.isDirty() || UIUtils.showReloadMessageBox(viewer.getGrid().getShell()) == SWT.OK) {
			GridWrapper.get(viewer).reload();
			viewer.getGrid().setSelection(0);
		}
		GridWrapper.get(viewer).getTrackerManager().refreshTracker();
	}
}
