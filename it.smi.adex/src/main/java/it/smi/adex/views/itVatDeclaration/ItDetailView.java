/*
 * Shows the VAT declaration detail rows for the key set through the static filterByKey call, in a
 * read-only grid. A toolbar adds a detail row or opens per-register totals, and a popup menu
 * forces a row's amount, opens its history or exports the grid. filterByKey must run before any
 * reload, because ricarica, the dialogs and the enablement checks all read the static fields it
 * sets. After a dialog returns OK, the view reloads and fires either a declaration-change event or
 * two deposit refresh events, chosen by calledFromVatDeclaration. The view is registered with
 * EventManager in createPartControl, removed in dispose, and reloads whenever the VP reference
 * changes.
 */
package it.smi.adex.views.itVatDeclaration;

import it.smi.adex.Images;
import it.smi.adex.Messages;
import it.smi.adex.contentproviders.itVatDeclaration.ItDetailProvider;
import it.smi.adex.data.ColumnMetadata;
import it.smi.adex.data.DataType;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.enums.ItVPReferenceEnum;
import it.smi.adex.enums.WithDescription;
import it.smi.adex.utils.Annotations.ItVatDeclarationDetailChange;
import it.smi.adex.utils.Annotations.ItVatDeclarationDetailChangeEvent;
import it.smi.adex.utils.Annotations.ItVatDeclarationFromVatDepositDetailChange;
import it.smi.adex.utils.Annotations.ItVatDeclarationFromVatDepositDetailChangeEvent;
import it.smi.adex.utils.Annotations.ItVatDeclarationVpReferenceChange;
import it.smi.adex.utils.Annotations.ItVatDeclarationVpReferenceChangeEvent;
import it.smi.adex.utils.Annotations.VatDepositRefresh;
import it.smi.adex.utils.Annotations.VatDepositRefreshEvent;
import it.smi.adex.utils.itVatDeclaration.ITVatDeclarationUtils;
import it.smi.adex.views.mapping.AbstractExtensionProvider;
import it.smi.adex.views.mapping.AbstractExtensionView;
import it.smi.adex.widgets.GridWrapper;
import it.smi.adex.widgets.grid.export.GridExportDialog;
import it.smi.palmax.event.EventManager;

import java.math.BigDecimal;
import java.sql.SQLException;

import javax.event.Event;
import javax.event.Observes;

import org.apache.log4j.Logger;
import org.eclipse.e4.xwt.XWT;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.window.Window;
import org.eclipse.nebula.jface.gridviewer.GridTableViewer;
import org.eclipse.nebula.widgets.formattedtext.NumberFormatter;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

public class ItDetailView extends AbstractExtensionView
{

	public static final String ID = "it.smi.adex.v.ITDetail";

	private final static Logger log = Logger.getLogger(ItDetailView.class);

	/**
	 * Events fired after a confirmed edit. The edit handlers fire the first one when opened from
	 * the declaration, otherwise the other two together; the history handler always fires the
	 * first.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private final Event<ItVatDeclarationDetailChangeEvent> event = new Event(ItVatDeclarationDetailChange.class);
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private final Event<ItVatDeclarationFromVatDepositDetailChangeEvent> eventRefreshVatDeclarationFromVatDeposit = new Event(ItVatDeclarationFromVatDepositDetailChange.class);
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private final Event<VatDepositRefreshEvent> eventVatDepositRefresh = new Event(VatDepositRefresh.class);

	/**
	 * Built in the constructor and returned by getProvider, so the base view loads rows through
	 * this detail provider.
	 */
	private AbstractExtensionProvider provider = null;
	private NewAction newAction;
	private TotalsForVatRegisterAction totalsForVatRegisterAction;

	/**
	 * Created once when the class loads and shared by every instance of the view.
	 */
	private static Image editImage = Images.getDescriptor("icons/text_edit.png").createImage();
	private static Image detailImage = Images.getDescriptor("icons/details_view.gif").createImage();
	private static Image userImage = Images.getDescriptor("icons/user.gif").createImage();

	/**
	 * Record keys. Those prefixed with the table name are matched against
	 * ColumnMetadata.getFullFieldName in updateCellAttribute; the rest are derived or work fields
	 * defined in defineMetadata.
	 */
	public static final String IMPODETT = "CGLQD00F.IMPODETT";
	public static final String IMPOSUM = "IMPOSUM";
	public static final String REGIVA = "CGLQD00F.REGIVA";
	public static final String DESC_REG_IVA = "DESC_REG_IVA";
	public static final String DESC_REG_IVA_VIDEO = "DESC_REG_IVA_VIDEO";
	public static final String CODIVA = "CGLQD00F.CODIVA";
	public static final String DESC_COD_IVA = "DESC_COD_IVA";
	public static final String DESC_COD_IVA_VIDEO = "DESC_COD_IVA_VIDEO";
	public static final String MANU = "CGLQD00F.MANUDETT";
	public static final String MANUMAX = "MANUMAX";
	public static final String ATT_AZN = "CGLQD00F.ATTAZN";
	public static final String DESC_ATT_AZN = "DESC_ATT_AZN";
	public static final String DESC_ATT_AZN_VIDEO = "DESC_ATT_AZN_VIDEO";

	/**
	 * Shared static state. header is reassigned by each createPartControl, and the other fields
	 * hold the current filter written by filterByKey.
	 */
	public static Label header;
	public static String vpDescrT;
	public static String progIdT;
	public static String statoT;
	public static String refVpT;
	public static boolean calledFromVatDeclaration;
	public static boolean isVatDepositReadOnly;

	/**
	 * Only stores the key and flags; it reloads nothing, so the new filter takes effect on the
	 * next ricarica. progId must be a numeric string, since the dialogs build a BigDecimal from
	 * it.
	 */
	public static void filterByKey(String progId, String stato, String refVp, String vpDescr, boolean calledFromVatDecl, boolean isVatDepReadOnly)
	{
		progIdT = progId;
		statoT = stato;
		refVpT = refVp;
		vpDescrT = vpDescr;
		calledFromVatDeclaration = calledFromVatDecl;
		isVatDepositReadOnly = isVatDepReadOnly;
	}

	public ItDetailView()
	{
		provider = new ItDetailProvider();
	}

	/**
	 * Reloads through the base view, selects the first row, then sets header to vpDescrT, so
	 * header must already have been assigned by createPartControl.
	 */
	@Override
	protected void ricarica()
	{
		super.ricarica();
		getViewViewer().getGrid().setSelection(0);
		header.setText(vpDescrT);
		newAction.setEnabled(ITVatDeclarationUtils.setEnabledFieldsAndFunctions(calledFromVatDeclaration, isVatDepositReadOnly, statoT));
		// Totals are enabled only when the reload returned at least one row.
		totalsForVatRegisterAction.setEnabled(getViewViewer().getGrid().getItemCount() > 0);
	}

	@Override
	public void createPartControl(Composite parent)
	{
		super.createPartControl(parent);
		EventManager.registerObserver(this);

		getViewViewer().getGrid().setSelection(0);
		// Looks up the XWT label named riferimentoVP. It shows the VP2 description until the first
		// ricarica replaces it with vpDescrT.
		header = (Label) XWT.findElementByName(getContext(), "riferimentoVP");
		header.setText(ItVPReferenceEnum.VP2.getDescription());

		// The popup has three items: force amount, history and export. Only the first two are
		// enabled or disabled in menuShown.
		Menu menuPopup = new Menu(getViewViewer().getControl());
		getViewViewer().getControl().setMenu(menuPopup);

		final MenuItem popupForceAmount = new MenuItem(menuPopup, SWT.NONE);
		popupForceAmount.setText(Messages.itforzaimporto);
		popupForceAmount.setImage(editImage);

		final MenuItem popupHistory = new MenuItem(menuPopup, SWT.NONE);
		popupHistory.setText(Messages.itvisualizzastorico);
		popupHistory.setImage(detailImage);

		MenuItem popupSel = new MenuItem(menuPopup, SWT.NONE);
		popupSel.setText(Messages.esportadati);
		popupSel.setImage(Images.get(Images.EXPORT));

		IToolBarManager tbm = getViewSite().getActionBars().getToolBarManager();
		tbm.add(new Separator());

		newAction = new NewAction();
		tbm.add(newAction);

		tbm.add(new Separator());

		totalsForVatRegisterAction = new TotalsForVatRegisterAction();
		tbm.add(totalsForVatRegisterAction);

		tbm.add(new Separator());

		// Enablement is computed here because the actions were just created; ricarica repeats the
		// same checks after every reload.
		newAction.setEnabled(ITVatDeclarationUtils.setEnabledFieldsAndFunctions(calledFromVatDeclaration, isVatDepositReadOnly, statoT));
		totalsForVatRegisterAction.setEnabled(getViewViewer().getGrid().getItemCount() > 0);

		menuPopup.addMenuListener(new MenuListener()
		{

			@Override
			public void menuShown(MenuEvent evt)
			{
				// History and force amount stay enabled only when exactly one row is selected and
				// its VAT code is non-empty. Rows with an empty code are the deduction rows
				// labelled in updateCellAttribute. Export is never disabled.
				Object[] objs = ((IStructuredSelection) getViewViewer().getSelection()).toArray();
				if (objs.length == 0 || objs.length > 1)
				{
					popupHistory.setEnabled(false);
					popupForceAmount.setEnabled(false);
				}
				else
				{
					SimpleRecord record = (SimpleRecord) objs[0];
					if (!record.get(CODIVA).toString().isEmpty())
					{
						popupHistory.setEnabled(true);
						// Force amount is further gated by the same rule that enables NewAction.
						popupForceAmount.setEnabled(ITVatDeclarationUtils.setEnabledFieldsAndFunctions(calledFromVatDeclaration, isVatDepositReadOnly, statoT));
					}
					else
					{
						popupHistory.setEnabled(false);
						popupForceAmount.setEnabled(false);
					}
				}
			}

			@Override
			public void menuHidden(MenuEvent evt)
			{
			}
		});

		// Opens the detail dialog in forced mode (true flag), prefilled with the row's amount,
		// register, code and activity. It gets the next progressive: for example, a stored max of
		// 41 passes 42.
		popupForceAmount.addSelectionListener(new SelectionListener()
		{

			@Override
			public void widgetSelected(SelectionEvent evt)
			{
				IStructuredSelection ss = (IStructuredSelection) getViewViewer().getSelection();
				// Takes the first selected element. menuShown enables this item only when exactly
				// one row is selected.
				Object obj = ss.toArray()[0];
				if (obj instanceof SimpleRecord)
				{
					SimpleRecord record = (SimpleRecord) obj;

					try
					{
						BigDecimal maxProgDetail = ITVatDeclarationUtils.getDetailProgMax();
						maxProgDetail = maxProgDetail.add(BigDecimal.ONE);
						// new BigDecimal(progIdT) throws NumberFormatException if progIdT is null
						// or not numeric; that exception is not caught here.
						ItVatDeclarationDetailNewDialog newDialog = new ItVatDeclarationDetailNewDialog(Display.getCurrent().getActiveShell(), maxProgDetail, new BigDecimal(progIdT),
								refVpT, true, (BigDecimal) record.get(IMPODETT), record.get(REGIVA).toString(), record.get(CODIVA).toString(), record.get(ATT_AZN).toString());
						int ok = newDialog.open();

						// A cancelled dialog leaves the grid
						// and other views untouched.
						if (ok == Window.OK)
						{
							ricarica();

							// From the declaration, only the declaration detail event is fired.
							// From the deposit, both the declaration-from-deposit event and the
							// deposit refresh event fire so that both views update.
							if (calledFromVatDeclaration)
							{
								ItVatDeclarationDetailChangeEvent changeRecord = new ItVatDeclarationDetailChangeEvent();
								event.fire(changeRecord);
							}
							else
							{
								ItVatDeclarationFromVatDepositDetailChangeEvent changeRecord = new ItVatDeclarationFromVatDepositDetailChangeEvent();
								eventRefreshVatDeclarationFromVatDeposit.fire(changeRecord);
								VatDepositRefreshEvent vatDepositRefresh = new VatDepositRefreshEvent();
								eventVatDepositRefresh.fire(vatDepositRefresh);
							}
						}
					}
					catch (SQLException e)
					{
						// The SQLException is only logged by its message, so the user sees no
						// error dialog.
						log.error(e.getMessage());
					}
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent evt)
			{
			}
		});

		// Opens the history for the selected row's register, code and activity. On OK it reloads
		// and fires the declaration detail event whatever calledFromVatDeclaration holds.
		popupHistory.addSelectionListener(new SelectionListener()
		{

			@Override
			public void widgetSelected(SelectionEvent evt)
			{
				IStructuredSelection ss = (IStructuredSelection) getViewViewer().getSelection();
				Object obj = ss.toArray()[0];
				if (obj instanceof SimpleRecord)
				{
					SimpleRecord record = (SimpleRecord) obj;
					ItVatDeclarationDetailHistoryDialog historyDialog = new ItVatDeclarationDetailHistoryDialog(Display.getCurrent().getActiveShell(), new BigDecimal(progIdT), refVpT,
							vpDescrT, record.get(REGIVA).toString(), record.get(CODIVA).toString(), record.get(ATT_AZN).toString());
					int ok = historyDialog.open();

					if (ok == Window.OK)
					{
						ricarica();
						ItVatDeclarationDetailChangeEvent changeRecord = new ItVatDeclarationDetailChangeEvent();
						event.fire(changeRecord);
					}
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent evt)
			{
			}
		});

		popupSel.addSelectionListener(new SelectionListener()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				// Exports whatever the grid currently shows, wrapped through GridWrapper.
				GridExportDialog ed = new GridExportDialog(GridWrapper.get(getViewViewer()), false);
				ed.open();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e)
			{
			}
		});

	}

	/**
	 * Defines columns in display order. The columns marked isNotLoadable are filled while
	 * rendering, in updateCellAttribute, from the work fields defined at the end: DESC_ATT_AZN,
	 * DESC_REG_IVA, DESC_COD_IVA, IMPOSUM and MANUMAX.
	 */
	@Override
	protected void defineMetadata()
	{
		new ColumnBuilder(MANU).withTitle(Messages.itmodificato).withDataType(DataType.BOOL).withDefaulObjcet(false).isNotLoadable().withColumnWidth(85).add();
		new ColumnBuilder(ATT_AZN).withTitle(Messages.itattivitaaziendale).withDataType(DataType.STRING).withDefaulObjcet("").withColumnWidth(80).add();
		new ColumnBuilder(DESC_ATT_AZN_VIDEO).withTitle(Messages.descrizioneattivitaaziendale).withDataType(DataType.STRING).withDefaulObjcet(null).isNotLoadable().withColumnWidth(165).add();
		new ColumnBuilder(REGIVA).withTitle("Registro\rIVA").withDataType(DataType.STRING).withDefaulObjcet("").withColumnWidth(70).add();
		new ColumnBuilder(DESC_REG_IVA_VIDEO).withTitle("Descrizione\rregistro IVA").withDataType(DataType.STRING).withDefaulObjcet(null).isNotLoadable().withColumnWidth(165).add();
		new ColumnBuilder(CODIVA).withTitle("Codice\rIVA").withDataType(DataType.STRING).withDefaulObjcet("").withColumnWidth(70).add();
		new ColumnBuilder(DESC_COD_IVA_VIDEO).withTitle(Messages.descrizionecodiceiva).withDataType(DataType.STRING).withDefaulObjcet(null).isNotLoadable().withColumnWidth(165).add();
		new ColumnBuilder(IMPODETT).withTitle(Messages.itimportodettaglio).withDataType(DataType.DECIMAL).withDefaulObjcet(0).isNotLoadable().withColumnWidth(200).add();
		new ColumnBuilder(DESC_ATT_AZN).withTitle(Messages.descrizioneattivitaaziendale).withDataType(DataType.STRING).withDefaulObjcet(null).isWorkfield().withColumnWidth(165).add();
		new ColumnBuilder(DESC_REG_IVA).withTitle("Descrizione\rregistro IVA").withDataType(DataType.STRING).withDefaulObjcet(null).isWorkfield().withColumnWidth(165).add();
		new ColumnBuilder(DESC_COD_IVA).withTitle(Messages.descrizionecodiceiva).withDataType(DataType.STRING).withDefaulObjcet(null).isWorkfield().withColumnWidth(165).add();
		new ColumnBuilder(IMPOSUM).withTitle(Messages.itimportodettaglio).withDataType(DataType.DECIMAL).withDefaulObjcet(0).isWorkfield().withColumnWidth(200).add();
		new ColumnBuilder(MANUMAX).withTitle(Messages.itmodificato).withDataType(DataType.DECIMAL).withDefaulObjcet(0).isWorkfield().withColumnWidth(200).add();
	}

	/**
	 * After the base rendering, overwrites display values for each matching column in the record's
	 * metadata, both in the record and in the grid item, so the exported grid and the record
	 * agree.
	 */
	@Override
	public void updateCellAttribute(SimpleRecord element, int position, ViewerCell cell)
	{
		super.updateCellAttribute(element, position, cell);

		for (ColumnMetadata colum : element.getMetadata().getColumns())
		{
			if (colum.getFullFieldName().equals(MANU))
			{
				// A row counts as modified only when MANUMAX equals one by compareTo, so 1.00 also
				// matches. With MANUMAX 0 the box is unchecked and has no icon; with 1 it is
				// checked and shows the user icon.
				element.set(MANU, ((BigDecimal) element.get(MANUMAX)).compareTo(BigDecimal.ONE) == 0 ? true : false);
				((GridItem) cell.getItem()).setChecked(element.getMetadata().getMetadataIndex(MANU), ((BigDecimal) element.get(MANUMAX)).compareTo(BigDecimal.ONE) == 0 ? true : false);
				if ((boolean) element.get(MANU))
				{
					cell.getViewerRow().setImage(element.getMetadata().getMetadataIndex(MANU), userImage);
				}
				else
				{
					cell.getViewerRow().setImage(element.getMetadata().getMetadataIndex(MANU), null);
				}
			}

			if (colum.getFullFieldName().equals(DESC_ATT_AZN_VIDEO))
			{
				// String.valueOf renders a null description as the text "null" rather than an
				// empty cell.
				element.set(DESC_ATT_AZN_VIDEO, String.valueOf(element.get(DESC_ATT_AZN)));
				((GridItem) cell.getItem()).setText(element.getMetadata().getMetadataIndex(DESC_ATT_AZN_VIDEO), String.valueOf(element.get(DESC_ATT_AZN)));
			}
			if (colum.getFullFieldName().equals(DESC_REG_IVA_VIDEO))
			{
				element.set(DESC_REG_IVA_VIDEO, String.valueOf(element.get(DESC_REG_IVA)));
				((GridItem) cell.getItem()).setText(element.getMetadata().getMetadataIndex(DESC_REG_IVA_VIDEO), String.valueOf(element.get(DESC_REG_IVA)));
			}
			if (colum.getFullFieldName().equals(DESC_COD_IVA_VIDEO))
			{
				element.set(DESC_COD_IVA_VIDEO, String.valueOf(element.get(DESC_COD_IVA)));
				((GridItem) cell.getItem()).setText(element.getMetadata().getMetadataIndex(DESC_COD_IVA_VIDEO), String.valueOf(element.get(DESC_COD_IVA)));
			}
			if (colum.getFullFieldName().equals(IMPODETT))
			{
				// The detail amount shown is the summed IMPOSUM, not the loaded IMPODETT. It is
				// formatted with grouping and two decimals, so 1234567.5 shows as 1,234,567.50
				// under comma-grouping symbols. The column is right-aligned on each render.
				element.set(IMPODETT, element.get(IMPOSUM));
				NumberFormatter formatter = new NumberFormatter("#,###,###,###,##0.00");
				cell.getViewerRow().setText(element.getMetadata().getMetadataIndex(IMPODETT), formatter.format(element.get(IMPOSUM)));
				((GridItem) cell.getItem()).getParent().getColumn(element.getMetadata().getMetadataIndex(IMPODETT)).setAlignment(SWT.RIGHT);
			}

			// An empty VAT code marks a deduction row. It is labelled here and has history and
			// force amount disabled in the popup.
			if (colum.getFullFieldName().equals(CODIVA) && element.get(CODIVA).toString().isEmpty())
			{
				cell.getViewerRow().setText(element.getMetadata().getMetadataIndex(CODIVA), Messages.rigadetrazione);
			}
		}
	}

	/**
	 * No column editing support is supplied; together with isReadOnly returning true, the grid
	 * cannot be edited in place.
	 */
	@Override
	protected EditingSupport getMapEditingSupport(GridTableViewer viewer, int idxCol, AbstractExtensionProvider abstractExtensionProvider)
	{
		return null;
	}

	@Override
	protected WithDescription getMappingDescription(String val)
	{
		return null;
	}

	/**
	 * There is nothing to validate, since rows change only through dialogs.
	 */
	@Override
	protected boolean checkData()
	{
		return true;
	}

	@Override
	public AbstractExtensionProvider getProvider()
	{
		return provider;
	}

	@Override
	protected boolean isReadOnly()
	{
		return true;
	}

	/**
	 * The observer is removed before the base dispose, so no reload event reaches a disposed grid.
	 */
	@Override
	public void dispose()
	{
		EventManager.removeObserver(this);
		super.dispose();
	}

	/**
	 * Reloads with the current static filter whenever the VP reference changes elsewhere.
	 */
	public void observerEvents(@Observes @ItVatDeclarationVpReferenceChange
	ItVatDeclarationVpReferenceChangeEvent event)
	{
		ricarica();
	}

	/**
	 * Adds a new detail row through the same dialog as force amount, but in non-forced mode.
	 */
	class NewAction extends Action
	{
		public NewAction()
		{
			setId("new");
			setImageDescriptor(Images.getDescriptor("icons/newfile_wiz.gif"));
			setToolTipText(Messages.nuovo);
		}

		@Override
		public void run()
		{
			try
			{
				BigDecimal maxProgDetail = ITVatDeclarationUtils.getDetailProgMax();
				maxProgDetail = maxProgDetail.add(BigDecimal.ONE);
				// New rows start with a zero amount, an empty register and code, and activity DFT,
				// with the progressive at the stored max plus one.
				ItVatDeclarationDetailNewDialog newDialog = new ItVatDeclarationDetailNewDialog(Display.getCurrent().getActiveShell(), maxProgDetail, new BigDecimal(progIdT), refVpT, false,
						BigDecimal.ZERO, "", "", "DFT");
				int ok = newDialog.open();

				if (ok == Window.OK)
				{
					ricarica();

					// Same event dispatch as force amount, so the declaration or deposit views
					// refresh after an insert.
					if (calledFromVatDeclaration)
					{
						ItVatDeclarationDetailChangeEvent changeRecord = new ItVatDeclarationDetailChangeEvent();
						event.fire(changeRecord);
					}
					else
					{
						ItVatDeclarationFromVatDepositDetailChangeEvent changeRecord = new ItVatDeclarationFromVatDepositDetailChangeEvent();
						eventRefreshVatDeclarationFromVatDeposit.fire(changeRecord);
						VatDepositRefreshEvent vatDepositRefresh = new VatDepositRefreshEvent();
						eventVatDepositRefresh.fire(vatDepositRefresh);
					}
				}
			}
			catch (SQLException e)
			{
				log.error(e.getMessage());
			}
		}
	}

	/**
	 * Opens read-only totals per VAT register for the current progressive and VP reference. The
	 * grid is not reloaded afterwards.
	 */
	class TotalsForVatRegisterAction extends Action
	{
		public TotalsForVatRegisterAction()
		{
			setId("totalsForVatRegister");
			setImageDescriptor(Images.getDescriptor("icons/sum.png"));
			setToolTipText(Messages.totaliperregistroiva);
		}

		@Override
		public void run()
		{
			ItVatDeclarationTotalsForRegisterDialog totalsForRegisterDialog = new ItVatDeclarationTotalsForRegisterDialog(Display.getCurrent().getActiveShell(), progIdT, refVpT);
			totalsForRegisterDialog.open();
		}
	}
}
