/*
 * Shows suppliers in a read-only grid with code, description, VAT number, tax code, foreign fiscal
 * identifier and an additional-data flag, loaded by the provider. createPartControl registers the
 * view as an observer, adds a context menu for additional data and grid export, and listens for
 * selection changes. When the additional-data form view is already open, each selection change and
 * each reload passes the selected supplier code to it through openAdditionalData. observerEvents
 * handles refresh events for one supplier by querying FTPAE55F and CGDTB00F and updating only that
 * supplier's row instead of reloading the list. Because the grid is read-only, checkData always
 * accepts and there is no map editing support or mapping description.
 */
package it.smi.adex.views.reverseinvoicesintegration;

import it.smi.adex.Images;
import it.smi.adex.Messages;
import it.smi.adex.contentproviders.generics.GenericsContentProvider;
import it.smi.adex.contentproviders.reverseinvoicesintegration.ReverseInvoicesIntegrationSuppliersExtensionProvider;
import it.smi.adex.data.DataType;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.enums.WithDescription;
import it.smi.adex.utils.Annotations;
import it.smi.adex.views.mapping.AbstractExtensionProvider;
import it.smi.adex.views.mapping.AbstractExtensionView;
import it.smi.adex.widgets.GridWrapper;
import it.smi.adex.widgets.grid.export.GridExportDialog;
import it.smi.palmax.event.EventManager;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.event.Observes;

import org.apache.log4j.Logger;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.nebula.jface.gridviewer.GridTableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.jooq.SQLDialect;
import org.jooq.SelectConditionStep;
import org.jooq.impl.Factory;

public class ReverseInvoicesIntegrationSuppliersExtensionView extends
		AbstractExtensionView {

	private static final Logger log = Logger
			.getLogger(ReverseInvoicesIntegrationSuppliersExtensionView.class);

	public static final String ID = "it.smi.adex.v.ReverseInvoicesIntegrationSuppliersExtension";

	private final AbstractExtensionProvider provider = new ReverseInvoicesIntegrationSuppliersExtensionProvider();

	/**
	 * Column names are qualified as TABLE.FIELD. openAdditionalData reads field 0 of the selected
	 * record as the supplier code, and CONTCP is the first column defined.
	 */
	public static final String CONTCP = "CGPCO00F.CONTCP";
	public static final String DSCOCP = "CGPCO00F.DSCOCP";

	public static final String CDFICA = "CGANA00F.CDFICA";
	public static final String PIVACA = "CGANA00F.PIVACA";
	/**
	 * The foreign fiscal identifier comes from PIV1BB in CGDTB00F; observerEvents rewrites it for
	 * a single row.
	 */
	public static final String PIVAEST = "CGDTB00F.PIV1BB";

	/**
	 * Flag that observerEvents sets to true when FTPAE55F holds additional data for the supplier.
	 */
	public static final String DATI_AGG = "DATI_AGG";

	@Override
	protected void defineMetadata() {
		// CONTCP is the only identity column, so it alone identifies a supplier row;
		// observerEvents depends on this when it builds its lookup record.
		new ColumnBuilder(CONTCP).withTitle(
				Messages.fornitore + "\r" + Messages.galileo)
				.withDataType(DataType.STRING).withDefaulObjcet("").isIdentity()
				.withColumnWidth(170).add();

		new ColumnBuilder(DSCOCP).withTitle(
				Messages.descrizione + "\r" + Messages.fornitore)
				.withDataType(DataType.STRING).withDefaulObjcet("")
				.withColumnWidth(320).add();

		new ColumnBuilder(PIVACA).withTitle(
				Messages.partitaiva + "\r" + Messages.fornitore)
				.withDataType(DataType.STRING).withDefaulObjcet("")
				.withColumnWidth(200).add();

		new ColumnBuilder(CDFICA).withTitle(
				Messages.codicefiscale + "\r" + Messages.fornitore)
				.withDataType(DataType.STRING).withDefaulObjcet("")
				.withColumnWidth(170).add();

		new ColumnBuilder(PIVAEST).withTitle(
				Messages.identificativofiscale)
				.withDataType(DataType.STRING).withDefaulObjcet("")
				.withColumnWidth(280).add();

		new ColumnBuilder(DATI_AGG)
				.withTitle(Messages.datiaggiuntivi).withDataType(DataType.BOOL)
				.withDefaulObjcet(false).withColumnWidth(130).add();

	}

	@Override
	protected void ricarica() {
		super.ricarica();

		getViewViewer().getGrid().setSelection(0);
		// findView returns null when the form view is not open, so a reload only refreshes an open
		// form and never opens one.
		IViewPart customerExtensionAdditionalData = PlatformUI
				.getWorkbench().getActiveWorkbenchWindow().getActivePage()
				.findView(
						"it.smi.adex.v.ReverseInvoicesIntegrationSupplierExtensionAdditionalDataFormView");
		if (customerExtensionAdditionalData != null) {
			openAdditionalData();
		}
	}

	@Override
	public boolean isSelectFirstRecordActive() {
		return true;
	}

	@Override
	public AbstractExtensionProvider getProvider() {
		return provider;
	}

	@Override
	protected boolean isReadOnly() {
		// Nothing in the grid is edited here, which is why checkData below has nothing to check.
		return true;
	}

	@Override
	public void dispose() {
		EventManager.removeObserver(this);
		super.dispose();
	}

	@Override
	protected boolean checkData() {

		return true;
	}

	@Override
	protected EditingSupport getMapEditingSupport(GridTableViewer viewer,
			int idxCol, AbstractExtensionProvider abstractExtensionProvider) {
		// No editing support is needed because the view is read-only.
		return null;
	}

	@Override
	protected WithDescription getMappingDescription(String val) {
		return null;
	}

	@Override
	public void createPartControl(Composite parent) {

		super.createPartControl(parent);

		EventManager.registerObserver(this);

		getViewViewer().getGrid().setSelection(0);

		// The context menu is attached to the grid control, so it opens on right-click over the
		// rows.
		Menu menuPopup = new Menu(getViewViewer().getControl());
		getViewViewer().getControl().setMenu(menuPopup);

		MenuItem popupDatiAggiuntivi = new MenuItem(menuPopup, SWT.NONE);
		popupDatiAggiuntivi.setText(Messages.datiaggiuntivi);
		popupDatiAggiuntivi.setImage(Images.get("icons/file_change.gif"));
		popupDatiAggiuntivi.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				openAdditionalData();
			}
		});

		MenuItem popupExportData = new MenuItem(menuPopup, SWT.NONE);
		popupExportData.setText(Messages.esportadati);
		popupExportData.setImage(Images.get("icons/export.gif"));
		popupExportData.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Exports the rows currently shown in this viewer's grid.
				final GridExportDialog exportDialog = new GridExportDialog(
						GridWrapper.get(getViewViewer()), false);
				exportDialog.open();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

		// Keeps an open additional-data form in step with the selected row. It does nothing when
		// the form is closed.
		getViewViewer().addSelectionChangedListener(
				new ISelectionChangedListener() {
					@Override
					public void selectionChanged(SelectionChangedEvent event) {
						IViewPart customerExtensionAdditionalData = PlatformUI
								.getWorkbench().getActiveWorkbenchWindow()
								.getActivePage()
								.findView(
										"it.smi.adex.v.ReverseInvoicesIntegrationSupplierExtensionAdditionalDataFormView");
						if (customerExtensionAdditionalData != null) {
							openAdditionalData();
						}
					}
				});
	}

	/**
	 * Shows the additional-data form for the selected supplier. VIEW_CREATE creates the view if
	 * needed without necessarily bringing it to the front. A PartInitException is only logged and
	 * the form is left as it was.
	 */
	private void openAdditionalData() {
		ReverseInvoicesIntegrationSupplierExtensionAdditionalDataFormView view = null;
		try {
			IStructuredSelection ss = (IStructuredSelection) getViewViewer()
					.getSelection();
			Object[] objs = ss.toArray();
			String codcli;
			// With nothing selected the form receives an empty code instead of a supplier.
			if (objs.length == 0) {
				codcli = "";
			} else {
				SimpleRecord recordSelezionato = (SimpleRecord) objs[0];
				codcli = (String) recordSelezionato.get(0);
			}
			view = (ReverseInvoicesIntegrationSupplierExtensionAdditionalDataFormView) PlatformUI
					.getWorkbench()
					.getActiveWorkbenchWindow()
					.getActivePage()
					.showView(
							"it.smi.adex.v.ReverseInvoicesIntegrationSupplierExtensionAdditionalDataFormView",
							null, IWorkbenchPage.VIEW_CREATE);
			view.setInput(codcli);
		} catch (PartInitException e) {
			log.error(new StringBuilder()
					.append("Errore in reperimento dati aggiuntivi : ")
					.append(e).toString());
		}
	}

	/**
	 * Refreshes a single supplier after its additional data changes, instead of reloading the
	 * whole list. This only does anything when a row is selected and a row with the event's CONTCP
	 * exists. The new values are written to the row with the event's CONTCP.
	 */
	public void observerEvents(
			@Observes @Annotations.ReverseInvoicesIntegrationSuppliersExtensionRefresh Annotations.ReverseInvoicesIntegrationSuppliersExtensionRefreshEvent event) {

		// The selected record only provides the metadata for a lookup record; the row that gets
		// updated is found by the event's code, which may be a different supplier.
		IStructuredSelection ss = (IStructuredSelection) getViewViewer()
				.getSelection();
		Object o = ss.getFirstElement();

		SimpleRecord sr = null;
		if (o != null) {
			sr = (SimpleRecord) o;
			GenericsContentProvider gcp = (GenericsContentProvider) getViewViewer()
					.getContentProvider();
			// A blank record with the same columns but only CONTCP set, which findEqualRecord uses
			// to locate the displayed row for that supplier.
			SimpleRecord elem = new SimpleRecord(sr.getMetadata());
			elem.set(CONTCP, event.getCODCLI());

			SimpleRecord newElem = gcp.findEqualRecord(elem);
			// If the supplier is not in the grid, the event is ignored.
			if (newElem != null) {
				// The DB2 query yields "1" when INDISTAO or IDFISRAF is non-empty and "0"
				// otherwise, for the supplier-level row where CDDITTA, CDCOMME and CDCANT are all
				// empty.
				Factory factory = new Factory(SQLDialect.DB2);
				SelectConditionStep sqlAddData = factory
						.select(Factory.decode()
								.when(Factory.field("INDISTAO").notEqual("").or(
										Factory.field("IDFISRAF").notEqual("")),
										Factory.val("1"))
								.otherwise(Factory.val("0")))
						.from(SqlLibrary.getInstance().getFileLibraryName(
								"FTPAE55F"))
						.where(Factory.field("CODCLI").eq(event.getCODCLI()))
						.and(Factory.field("CDDITTA").eq("")).and(Factory.field("CDCOMME").eq(""))
						.and(Factory.field("CDCANT").eq(""));
				// Defaults apply when no row is found; the row then shows
				// DATI_AGG false and an empty foreign fiscal identifier.
				Integer intVal = Integer.valueOf(0);

				// Reads PIV1BB from the CGDTB00F row for this supplier with year, month and
				// progressive all 0 and an empty TPIVBB.
				SelectConditionStep sqlPivaest = factory
						.select(Factory.field("PIV1BB"))
						.from(SqlLibrary.getInstance().getFileLibraryName(
								"CGDTB00F"))
						.where(Factory.field("CONTBB").eq(event.getCODCLI()))
						.and(Factory.field("ANNOBB").eq(Integer.valueOf(0)))
						.and(Factory.field("MESEBB").eq(Integer.valueOf(0)))
						.and(Factory.field("TPIVBB").eq("")).and(Factory.field("PROGBB").eq(Integer.valueOf(0)));
				String piva = "";
				// getSQL(true) inlines the bound values into the SQL text, so neither prepared
				// statement needs parameters set. Both statements are closed when the block ends.
				try (PreparedStatement selectAddData = StatementFactory
						.newReadOnlyPreparedStatement(sqlAddData.getSQL(true));
						PreparedStatement selectPiva = StatementFactory
								.newReadOnlyPreparedStatement(sqlPivaest
										.getSQL(true));) {
					ResultSet rs = selectAddData.executeQuery();
					if (rs.next()) {
						// The "1"/"0" text from the decode is read as an int.
						intVal = rs.getInt(1);
					}
					ResultSet rsPiva = selectPiva.executeQuery();
					if (rsPiva.next()) {
						piva = rsPiva.getString(1);
					}
				} catch (SQLException e) {
					log.error(new StringBuilder()
							.append("Errore in recupero informazioni per ricarica singolo record :")
							.append(e.getMessage()).toString());
					e.printStackTrace();
					// On a query error the row is left as it was.
					return;
				}
				// The flag is true only when the decode returned 1; for example, IDFISRAF filled
				// and INDISTAO empty gives 1 and therefore true.
				newElem.set(DATI_AGG, intVal == 1);
				newElem.set(PIVAEST, piva);
				// A null property list makes the viewer refresh the whole row, not just selected
				// columns.
				getViewViewer().update(newElem, null);
			}
		}
	}
}
