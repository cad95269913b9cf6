/*
 * Lists documents in a grid of ten columns backed by a NonExtractableDocumentsProvider, sorted by
 * document date and number, and limited to dates on or after the FTESynchronization start date
 * when one is set. Each reload first runs FTESynchronization and then the inherited reload.
 * Date-change and customer-extension-change events received through EventManager trigger a reload.
 * A popup item and a link action open the customer extension view, filtered to the CDCFFM codes of
 * the selected rows. A toolbar action passes the grid and provider to SendReceiveView to import
 * the channel.
 */
package it.smi.adex.views;

import it.smi.adex.Images;
import it.smi.adex.Messages;
import it.smi.adex.contentproviders.NonExtractableDocumentsProvider;
import it.smi.adex.contentproviders.generics.GenericsContentProvider;
import it.smi.adex.data.DataType;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.enums.WithDescription;
import it.smi.adex.utils.Annotations;
import it.smi.adex.utils.FTESynchronization;
import it.smi.adex.views.mapping.AbstractExtensionProvider;
import it.smi.adex.views.mapping.AbstractExtensionView;
import it.smi.adex.views.mapping.customerextens.CustomerExtensionView;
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

public class NonExtractableDocumentsView extends AbstractExtensionView {

	public static final String ID = "it.smi.adex.v.NonExtractableDocuments";

	private static final Logger log = Logger.getLogger(NonExtractableDocumentsView.class);

	public static final String NRFTFM = "FAT.NRFTFM"; // Numero documento
	public static final String DTFTFM = "FAT.DTFTFM"; // Data documento
	/**
	 * Unlike most keys here, FLCG and CDCFFM carry no FAT. prefix; openCustomerView reads each
	 * record with the literal key CDCFFM.
	 */
	public static final String FLCGFM = "FLCG"; // Flag documenti contabilizzati
	public static final String CDCFFM = "CDCFFM"; // Codice collegamento con
													// cliente Galileo
	public static final String CSPEFM = "FAT.CSPEFM"; // Codice destinatario
														// (DestinatarioCA)
	public static final String GIVAFM = "FAT.GIVAFM"; // Codice registro IVA
														// (Dic AnaRegIva)
	public static final String DESC_GIVA = "FAT.DESC_GIVA"; // Descrizione
															// registro IVA
															// (Dic AnaRegIva)
	public static final String DESC_CLI = "FAT.DSCOCP"; // Descrizione Cliente
														// Galileo
	public static final String ISO = "FAT.CISOCA"; // Codice ISO (CdpISOCFdA)
	public static final String PIVA = "FAT.PIVACA"; // Partita IVA (PIVAdeCFdA)

	/**
	 * Built lazily by getProvider and shared by the sorters, the date filter and the channel
	 * action; addOrder and changeFilterDate use the field directly.
	 */
	private AbstractExtensionProvider provider;

	/**
	 * After the columns are declared, this method installs the sorters and the date filter, wires
	 * the popup and link actions, and only then registers for events. As a result, event handling
	 * starts only after the filter and menu are in place.
	 */
	@Override
	protected void defineMetadata() {
		new ColumnBuilder(DTFTFM).withTitle(Messages.datafattura)
				.withDataType(DataType.DATE).withColumnWidth(120).add();
		new ColumnBuilder(NRFTFM).withTitle(Messages.numerofattura)
				.withDataType(DataType.STRING).withColumnWidth(100).add();

		new ColumnBuilder(CDCFFM).withTitle(Messages.cliente)
				.withDataType(DataType.STRING).withColumnWidth(100).add();
		new ColumnBuilder(DESC_CLI)
				.withTitle(Messages.descrizioneclientegalileo)
				.withDataType(DataType.STRING).withColumnWidth(250).add();
		new ColumnBuilder(ISO).withTitle(Messages.codiceiso)
				.withDataType(DataType.STRING).withColumnWidth(70).add();
		new ColumnBuilder(PIVA).withTitle(Messages.partitaiva)
				.withDataType(DataType.STRING).withColumnWidth(120).add();

		new ColumnBuilder(CSPEFM).withTitle(Messages.destinatario)
				.withDataType(DataType.STRING).withColumnWidth(100).add();
		new ColumnBuilder(GIVAFM).withTitle(Messages.registroiva)
				.withDataType(DataType.STRING).withColumnWidth(100).add();
		new ColumnBuilder(DESC_GIVA).withTitle(Messages.descrizioneregistroiva)
				.withDataType(DataType.STRING).withColumnWidth(160).add();

		new ColumnBuilder(FLCGFM).withTitle(Messages.fatturacontabilizzata)
				.withDataType(DataType.BOOL).withColumnWidth(130).add();

		addOrder();
		changeFilterDate();
		initWidget();
		EventManager.registerObserver(this);
	}

	private void initWidget() {

		// The popup item is added to the menu supplied by the base view, next to any items already
		// there.
		Menu menuPopup = getMenu();

		final MenuItem popupCustomer = new MenuItem(menuPopup, SWT.NONE);
		popupCustomer.setText("Apri estensioni clienti");
		popupCustomer.setImage(Images.get("icons/text_edit.png"));
		popupCustomer.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				openCustomerView(false);
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

		menuPopup.addMenuListener(new MenuListener() {

			@Override
			public void menuShown(MenuEvent e) {
				// With no rows selected the popup is hidden as soon as it appears; within this
				// class popupCustomer is only ever enabled, never disabled.
				IStructuredSelection ss = ((IStructuredSelection) getSelection());
				
				Object[] objs = ss.toArray();
				if ( objs.length > 0){
					popupCustomer.setEnabled(true);
				}else {
					menuPopup.setVisible(false);
				}

			}

			@Override
			public void menuHidden(MenuEvent e) {
				
			}
		});
		
		// The link action acts only when the customer extension view is already open in the active
		// page. Selecting rows then refreshes that view's filter without opening it.
		addLinkAction(new ISelectionChangedListener() {

			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				if (((IStructuredSelection) getSelection()).size() == 0)
					return;
				IViewPart customertView = PlatformUI.getWorkbench()
						.getActiveWorkbenchWindow().getActivePage()
						.findView("it.smi.adex.v.CustomerExtension");

				if (customertView != null) {
					openCustomerView(true);
				}
			}
		});
	}

	@Override
	protected void ricarica() {
		try {
			FTESynchronization.go();
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.ricarica();
	}

	public AbstractExtensionProvider getProvider() {
		if (provider == null)
			provider = new NonExtractableDocumentsProvider();
		return provider;
	}

	/**
	 * This view supplies no editing support and no mapping description, and checkData accepts
	 * every state.
	 */
	@Override
	protected EditingSupport getMapEditingSupport(final GridTableViewer viewer,
			final int idxCol, AbstractExtensionProvider abstractExtensionProvider) {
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
	 * The start date is formatted as yyyyMMdd in the connection profile's locale and turned into a
	 * BigDecimal, so DTFTFM is compared as a number. For example, day 7 of month 3 gives eight
	 * digits ending in 0307 after the four-digit year, and only rows with DTFTFM greater than or
	 * equal to that number pass.
	 */
	private void changeFilterDate() {
		Date startDate = FTESynchronization.getStartDate();

		if (startDate != null) {
			DateFormatter dateFormatter = new DateFormatter("yyyyMMdd",
					ConnectionFactory.getInstance()
							.getCurrentISeriesConnection().getProfile()
							.getLocale());
			dateFormatter.setValue(startDate);
			provider.addFilter(new GenericsContentProvider.ColumnFilter(DTFTFM,
					FilterOperator.GreaterOrEqualTo, new Object[] { new BigDecimal(
							dateFormatter.getEditString()) }));
		} else {
			// Without a start date the DTFTFM filter is dropped, so documents of every date are
			// listed.
			provider.removeFilter(DTFTFM);
		}

	}

	private void addOrder() {
		GenericsContentProvider.ColumnSort cs = new GenericsContentProvider.ColumnSort(DTFTFM, false, false);
		provider.addSorter(cs);
		
		GenericsContentProvider.ColumnSort cs1 = new GenericsContentProvider.ColumnSort(NRFTFM, false, false);
		provider.addSorter(cs1);
	}

	/**
	 * The filter is refreshed before the reload, so the reload already uses the new start date.
	 */
	public void observerEvents(@Observes @Annotations.ChangeDate Annotations.ChangeDateEvent event) {
		changeFilterDate();
		ricarica();
	}

	public void observerEvents(
			@Observes @Annotations.GenericCustomerExtensionChange Annotations.GenericCustomerExtensionChangeEvent event) {
		ricarica();
	}

	protected void addToolBarActions(IToolBarManager toolBarManager) {
		toolBarManager.add(new RetrieveChannelAction());
		// Borrows the grid tooltip behaviour from VirtualStampsView for this view's viewer.
		VirtualStampsView.CustomTooltip.enableFor(getViewViewer());
	}

	public void dispose() {
		// Unregisters before the base dispose, so no change event reaches a view that is being
		// torn down.
		EventManager.removeObserver(this);
		super.dispose();
	}

	/**
	 * When reload is true (the link action), an empty selection returns before any view is shown.
	 * From the menu (reload false), the view is shown even with no selection and receives an empty
	 * filter. The HashSet collapses duplicate customer codes; for example, three rows for two
	 * customers give a two-element filter. Each selected object must be a SimpleRecord.
	 */
	private void openCustomerView(boolean reload) {
		IStructuredSelection ss = (IStructuredSelection) getSelection();

		if (reload && ss.size() == 0)
			return;
		
		CustomerExtensionView customerView = null;
		try {
			
			customerView = (CustomerExtensionView) PlatformUI.getWorkbench()
					.getActiveWorkbenchWindow().getActivePage()
					.showView("it.smi.adex.v.CustomerExtension");
		} catch (PartInitException e1) {
			e1.printStackTrace();
			// If the customer view cannot be created, the error is printed and no filter is
			// applied.
			return;
		}
		Set<String> cl = new HashSet<String>();
		for (Object o : ss.toArray()) {
			cl.add((String) ((SimpleRecord) o).get("CDCFFM"));
		}

		customerView.setCustomerFilter(cl.toArray(new String[cl.size()]));
	}

	/**
	 * Toolbar action that hands the grid viewer and the provider, cast to
	 * NonExtractableDocumentsProvider, to SendReceiveView.progressImportChannel; any exception is
	 * logged and printed.
	 */
	class RetrieveChannelAction extends Action {

		int count = 0;

		boolean good = false;

		public RetrieveChannelAction() {
			setId("retieveChannel");
			setImageDescriptor(Images.getDescriptor("icons/start_gear.png"));
			setToolTipText(Messages.reperimentocanaleb2b);
		}

		public void run() {
			try {
				SendReceiveView.progressImportChannel(getViewViewer(), ((NonExtractableDocumentsProvider) provider), "", true);
			} catch (Exception e) {
				NonExtractableDocumentsView.log.error(e);
				e.printStackTrace();
			}
		}

	}
}
