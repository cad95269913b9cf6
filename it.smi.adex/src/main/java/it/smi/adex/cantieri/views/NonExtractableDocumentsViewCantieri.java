/*
 * Shows, in a grid, the invoices listed by NonExtractableDocumentsProviderCantieri, with invoice,
 * customer, VAT register and yard columns. defineMetadata declares the columns, then sets the
 * provider's sort and date filter, builds the popup menu and link action, and registers the view
 * for events; dispose removes that registration. A date-change event rebuilds the date filter and
 * reloads, while a customer-extension change only reloads. Selected rows filter the customer
 * extension view by their customer codes, and a toolbar action starts the channel retrieval
 * through SendReceiveView.
 */
package it.smi.adex.cantieri.views;

import it.smi.adex.Images;
import it.smi.adex.Messages;
import it.smi.adex.cantieri.utils.YardEnvironment;
import it.smi.adex.cantieri.views.mapping.customerextens.CustomerExtensionViewCantieri;
import it.smi.adex.contentproviders.generics.GenericsContentProvider;
import it.smi.adex.data.DataType;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.enums.WithDescription;
import it.smi.adex.preferences.CustomFiltersPrefPage;
import it.smi.adex.utils.Annotations;
import it.smi.adex.views.SendReceiveView;
import it.smi.adex.views.mapping.AbstractExtensionProvider;
import it.smi.adex.views.mapping.AbstractExtensionView;
import it.smi.palmax.connection.ConnectionFactory;
import it.smi.palmax.enums.FilterOperator;
import it.smi.palmax.event.EventManager;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.event.Observes;

import org.apache.log4j.Logger;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.nebula.jface.gridviewer.GridTableViewer;
import org.eclipse.nebula.widgets.formattedtext.DateFormatter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

public class NonExtractableDocumentsViewCantieri extends AbstractExtensionView {

	public static final String ID = "it.smi.adex.cantieri.v.NonExtractableDocuments";//$NON-NLS-1$

	
	/**
	 * Except for STATOTRAS, each value matches a key the provider puts in its calculated map, so
	 * each grid column reads the expression of the same name.
	 */
	public static final String TFNRF = "TFNRF"; 
	public static final String TFDTF = "TFDTF";
	public static final String TFFL2 = "TFFL2";
	public static final String TFCLS = "TFCLS";
	public static final String TFTPD = "TFTPD";
	public static final String TDREG = "TDREG";
	public static final String DESC_GIVA = "DESC_GIVA";
	public static final String DESC_CLI = "DSCOCP";
	public static final String ISO = "CISOCA";
	public static final String PIVA = "PIVACA";
	public static final String TFTPN = "TFTPN";
	public static final String TFAZI = "TFAZI";
	public static final String STATOTRAS = "STATOTRAS";
	public static final String COMMESSA = "COMMESSA";
	public static final String CANTIERE = "CANTIERE";
	public static final String DESCRIZIONE_CANTIERE = "DESC_CANTIERE";

	private static final Logger log = Logger
			.getLogger(NonExtractableDocumentsViewCantieri.class);

	/**
	 * Created lazily by getProvider and then shared by the sort, filter and toolbar code.
	 */
	private AbstractExtensionProvider provider;
	@Override
	protected void defineMetadata() {
		new ColumnBuilder(TFDTF).withTitle("Data fattura")
				.withDataType(DataType.DATE).withColumnWidth(120).add();
		new ColumnBuilder(TFTPN).withTitle("Numeratore")
				.withDataType(DataType.STRING).withColumnWidth(80).add();
		new ColumnBuilder(TFNRF).withTitle("Numero fattura")
				.withDataType(DataType.DECIMAL).withColumnWidth(100).add();
		new ColumnBuilder(TFTPD).withTitle("Tipo fattura")
				.withDataType(DataType.STRING).withColumnWidth(80).add();
		new ColumnBuilder(TFCLS).withTitle("Cliente")
				.withDataType(DataType.STRING).withColumnWidth(100).add();
		new ColumnBuilder(DESC_CLI).withTitle("Descrizione cliente galileo")
				.withDataType(DataType.STRING).withColumnWidth(250)
				.add();
		new ColumnBuilder(ISO).withTitle("Codice ISO")
				.withDataType(DataType.STRING).withColumnWidth(70).add();
		new ColumnBuilder(PIVA).withTitle("Partita IVA")
				.withDataType(DataType.STRING).withColumnWidth(120).add();
		new ColumnBuilder(TDREG).withTitle("Registro IVA")
				.withDataType(DataType.STRING).withColumnWidth(100).add();
		new ColumnBuilder(DESC_GIVA)
				.withTitle("Descrizione registro IVA")
				.withDataType(DataType.STRING).withColumnWidth(160).add();
		new ColumnBuilder(COMMESSA).withTitle("Commessa")
				.withDataType(DataType.STRING).withColumnWidth(60)
				.add();
		new ColumnBuilder(CANTIERE).withTitle("Cantiere")
		.withDataType(DataType.STRING).withColumnWidth(80).add();
		new ColumnBuilder(DESCRIZIONE_CANTIERE)
		.withTitle("Descrizione cantiere")
		.withDataType(DataType.STRING).withColumnWidth(250)
		.add();
		
		// Shown as a checkbox that reads as checked when the stored string is "1".
		new ColumnBuilder(TFFL2).withTitle("Fattura contabilizzata")
				.withDataType(DataType.STRING).withCellEditorType(DataType.BOOL)
				.withColumnWidth(130).withTrueValue("1").add();
		// Campi hidden (spuntare in visualizza colonne)
		new ColumnBuilder(TFAZI).withTitle("Azienda")
				.withDataType(DataType.STRING).isWorkfield().add();
		
		
		// addOrder and changeFilterDate use the provider field directly, so getProvider must have
		// run before defineMetadata or these calls throw NullPointerException.
		addOrder();
		// Gestione dei filtri
		changeFilterDate();
		initWidget();
		
		// Enables the two observerEvents handlers; dispose removes this registration.
		EventManager.registerObserver(this);
	}

	private void initWidget() {

		Menu menuPopup = getMenu();
		final MenuItem popupCustomer = new MenuItem(menuPopup, SWT.NONE);
		popupCustomer.setText("Apri estensioni clienti");

		popupCustomer.setImage(Images.get("icons/text_edit.png"));

		// Opens the customer view filtered by the rows selected at click time.
		popupCustomer.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				openCustomerView(false);

			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				// do nothing

			}
		});
		menuPopup.addMenuListener(new MenuListener() {

			@Override
			public void menuHidden(MenuEvent e) {

			}

			@Override
			public void menuShown(MenuEvent e) {
				// An empty selection hides the whole menu rather than showing an item with nothing
				// to act on; otherwise the item is enabled.
				IStructuredSelection ss = (IStructuredSelection) getSelection();
				Object[] objs = ss.toArray();
				if (objs.length > 0) {
					popupCustomer.setEnabled(true);
				} else {
					menuPopup.setVisible(false);
				}
			}
		});
		// The link action only refreshes a customer view that is already open; while it is closed,
		// selection changes leave it closed.
		addLinkAction(new ISelectionChangedListener() {

			@Override
			public void selectionChanged(SelectionChangedEvent e) {

				if (((IStructuredSelection) getSelection()).size() == 0)
					return;
				IViewPart customertView = PlatformUI.getWorkbench()
						.getActiveWorkbenchWindow().getActivePage()
						.findView("it.smi.adex.cantieri.v.CustomerExtensionCantieri");
				if (customertView != null) {
					openCustomerView(true);
				}

			}
		});

	}

	

	@Override
	protected void addToolBarActions(IToolBarManager toolBarManager) {

		toolBarManager.add(new RetrieveChannelAction());

	}

	
	@Override
	public AbstractExtensionProvider getProvider() {
		// Lazy creation; later calls return the same instance.
		if (provider == null)
			provider = new NonExtractableDocumentsProviderCantieri();
		return provider;
	}

	/**
	 * No map editing support and no mapping descriptions are supplied for this list, and checkData
	 * accepts any data.
	 */
	@Override
	protected EditingSupport getMapEditingSupport(GridTableViewer viewer,
			int idxCol, AbstractExtensionProvider abstractExtensionProvider) {
		return null;
	}

	@Override
	protected WithDescription getMappingDescription(String val) {
		return null;
	}

	@Override
	protected boolean checkData() {
		return true;
	}


	/**
	 * Toolbar action that runs the channel import for the current yard company.
	 */
	class RetrieveChannelAction extends Action {

		int count = 0;
		boolean good = false;

		public RetrieveChannelAction() {
			setId("retieveChannel");
			setImageDescriptor(Images.getDescriptor("icons/start_gear.png"));
			setToolTipText(Messages.reperimentocanaleb2b);
		}

		@Override
		public void run() {
			try {
				// The cast relies on provider holding the instance created by getProvider; any
				// failure is only logged and printed, and the view stays as it was.
				SendReceiveView.progressImportChannel(getViewViewer(),
						(NonExtractableDocumentsProviderCantieri) provider, YardEnvironment.getAzienda(),
						true);
			} catch (Exception e) {
				log.error(e);
				e.printStackTrace();
			}
		}
	}
	
	
	
	// Sezione inserita per la gestione dei filtri della data fattura
	private void changeFilterDate() {
		// The stored filter date is in milliseconds; zero means no date filter, so any existing
		// TFDTF filter is removed.
		long dateLong = CustomFiltersPrefPage.getFilterDate();
		if (dateLong != 0) {
			// Formatting as yyyyMMdd gives an eight-digit year, month and day string, turned into
			// a BigDecimal so it compares with the numeric TFDTF column; the locale comes from the
			// current iSeries connection profile.
			DateFormatter dateFormatter = new DateFormatter("yyyyMMdd",ConnectionFactory.getInstance().getCurrentISeriesConnection().getProfile().getLocale());
			dateFormatter.setValue(new Date(dateLong));
			provider.addFilter(new GenericsContentProvider.ColumnFilter(TFDTF, FilterOperator.GreaterOrEqualTo,
							new Object[] { new BigDecimal(dateFormatter.getEditString()) }));
		} else {
			provider.removeFilter(TFDTF);
		}
	}
	
	/**
	 * Two sorters, invoice date first and invoice number second, added in that order.
	 */
	private void addOrder(){
		GenericsContentProvider.ColumnSort cs = new GenericsContentProvider.ColumnSort(TFDTF, false, false);
		provider.addSorter(cs);
		GenericsContentProvider.ColumnSort cs1 = new GenericsContentProvider.ColumnSort(TFNRF, false, false);
		provider.addSorter(cs1);
	}
	
	public void observerEvents(
			@Observes @Annotations.ChangeDate Annotations.ChangeDateEvent event) {
		// The date filter is re-read before reloading, so the reload uses the new bound.
		changeFilterDate();
		ricarica();
	}
	
	public void observerEvents(
			@Observes @Annotations.GenericCustomerExtensionChange Annotations.GenericCustomerExtensionChangeEvent event) {
		// Reloads the rows without changing filters or sorters.
		ricarica();
	}
	
	
	@Override
	public void dispose() {
		EventManager.removeObserver(this);
		super.dispose();
	}
	
	
	/**
	 * Shows the customer extension view and filters it by the distinct TFCLS codes of the selected
	 * rows; for example, three rows for two customers give a two-code filter. If the view cannot
	 * be shown, the error is printed and no filter is set.
	 */
	protected void openCustomerView(boolean b) {
		CustomerExtensionViewCantieri customerView = null;
		try {
			customerView = (CustomerExtensionViewCantieri) PlatformUI
					.getWorkbench().getActiveWorkbenchWindow().getActivePage()
					.showView("it.smi.adex.cantieri.v.CustomerExtensionCantieri");
		} catch (PartInitException e1) {
			e1.printStackTrace();
			return;
		}
		Set<String> cl = new HashSet<String>();
		IStructuredSelection ss = (IStructuredSelection) getSelection();
		for (Object ele : ss.toArray()) {
			// TFCLS holds the customer code without its first two characters, as the provider maps
			// it; the set drops duplicates.
			cl.add((String) ((SimpleRecord) ele).get(TFCLS));
		}
		customerView.setCustomerFilter(cl.toArray(new String[cl.size()]));

	}
}
