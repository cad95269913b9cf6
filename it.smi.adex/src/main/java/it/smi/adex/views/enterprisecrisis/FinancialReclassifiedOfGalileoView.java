/*
 * Shows Galileo financial reclassified entries in a read-only grid, lets the user mark detail
 * rows, and links those marks to one marked row of the reference reclassified view or unlinks a
 * single entry. Marked rows live in a set shared with the provider; the grid's check boxes are
 * drawn from membership of that set, and every reload clears it. Linking and unlinking both
 * rewrite the comma-separated VOCECOLL column of CRDIRT0F for one PROGRIGA, starting from the
 * current links read from DscrReclassifiedUtils, then reload this grid and fire the reference
 * refresh event. The view also reloads whenever the Galileo refresh event arrives, from its
 * registration in createPartControl until dispose.
 */
package it.smi.adex.views.enterprisecrisis;

import it.smi.adex.Colors;
import it.smi.adex.Images;
import it.smi.adex.Messages;
import it.smi.adex.contentproviders.enterprisecrisis.FinancialReclassifiedOfGalileoProvider;
import it.smi.adex.data.ColumnMetadata;
import it.smi.adex.data.DataType;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.enums.EnterpriseCrisisRowStatusEnum;
import it.smi.adex.enums.EnterpriseCrisisRowTypeEnum;
import it.smi.adex.enums.WithDescription;
import it.smi.adex.utils.Annotations;
import it.smi.adex.utils.UIUtils;
import it.smi.adex.utils.enterprisecrisis.DscrReclassifiedUtils;
import it.smi.adex.views.mapping.AbstractExtensionProvider;
import it.smi.adex.views.mapping.AbstractExtensionView;
import it.smi.adex.widgets.GridWrapper;
import it.smi.adex.widgets.grid.export.GridExportDialog;
import it.smi.palmax.event.EventManager;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.stream.Collectors;

import javax.event.Event;
import javax.event.Observes;

import org.apache.log4j.Logger;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.nebula.jface.gridviewer.GridTableViewer;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PlatformUI;

public class FinancialReclassifiedOfGalileoView extends AbstractExtensionView {
	
	public static final String ID = "it.smi.adex.v.FinancialReclassifiedOfGalileo";
	private static final Logger log = Logger.getLogger(FinancialReclassifiedOfGalileoView.class);
	
	/**
	 * Rows marked for linking. The instance created here is handed to the provider's constructor,
	 * and the view's constructor then replaces the field with the set the provider returns, so the
	 * listeners, the renderer and the provider all work on that one.
	 */
	private HashSet<SimpleRecord> galileoRiclFinancialSelectedElementsSet = new HashSet<SimpleRecord>();

	/**
	 * Fired after a link is added or removed, under the reference refresh qualifier; this view
	 * itself observes a different, Galileo qualifier in observerEvents.
	 */
	private final Event<Annotations.EnterpriseCrisisRefReclFinancialRefreshEvent> event = new Event<>(
			Annotations.EnterpriseCrisisRefReclFinancialRefresh.class);
	
	/**
	 * Record keys of the grid columns; the last two hold the row type and status codes that drive
	 * menu enabling, editability and colouring.
	 */
	public static final String FLSEL="FLSEL";
	public static final String CODVOCE = "RBANR00F.CNRCRA";
	public static final String DESCVOCE = "RBANR00F.DSRCRA";
	public static final String TIPORIGA = "TIPORIGA";
	public static final String STATORIGA = "STATORIGA";

	/**
	 * Field initializers run in declaration order, so the set created above already exists when it
	 * is passed here.
	 */
	private AbstractExtensionProvider provider = new FinancialReclassifiedOfGalileoProvider(galileoRiclFinancialSelectedElementsSet);
	private ConnectAction connectAction;
	
	public FinancialReclassifiedOfGalileoView() {
		// Runs after all field initializers; from here on the field refers to whatever set the
		// provider hands back.
		galileoRiclFinancialSelectedElementsSet = ((FinancialReclassifiedOfGalileoProvider) provider).getGalileoReclFinancialSelectedElementsSet();
	}
	
	@Override
	protected void ricarica() {
		// The provider filter is set before the superclass reload so the reloaded data uses it.
		setFilter();
		super.ricarica();
		getViewViewer().getGrid().setSelection(0);
		// Clearing after the reload drops every mark, so all check boxes come back unchecked; this
		// also follows each link change and each Galileo refresh event.
		galileoRiclFinancialSelectedElementsSet.clear();
	}
	
	@Override
	public void createPartControl(Composite parent) {
		// As in ricarica, the filter must be in place before the superclass builds and loads the
		// grid.
		setFilter();
		super.createPartControl(parent);

		// Registration lets observerEvents receive the Galileo refresh event; dispose removes it
		// again.
		EventManager.registerObserver(this);
		
		getViewViewer().getGrid().setSelection(0);
		
		final Menu menuPopup = new Menu(getViewViewer().getControl());
		getViewViewer().getControl().setMenu(menuPopup);
		final MenuItem popupSel = new MenuItem(menuPopup, SWT.NONE);
		popupSel.setText(Messages.seleziona);
		popupSel.setImage(Images.get("icons/visible.gif"));
		final MenuItem popupDes = new MenuItem(menuPopup, SWT.NONE);
		popupDes.setText(Messages.deseleziona);
		popupDes.setImage(Images.get("icons/invisible.gif"));
		final MenuItem popupDeleteLink = new MenuItem(menuPopup, SWT.NONE);
		popupDeleteLink.setText(Messages.eliminacollegamento);
		popupDeleteLink.setImage(Images.get("icons/cross.png"));
		final MenuItem popupExport = new MenuItem(menuPopup, SWT.NONE);
		popupExport.setText(Messages.esportadati);
		popupExport.setImage(Images.get("icons/export.gif"));

		final IToolBarManager tbm = getViewSite().getActionBars().getToolBarManager();
		tbm.add(new Separator());
		connectAction = new ConnectAction();
		tbm.add(connectAction);
		tbm.add(new Separator());

		popupSel.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(final SelectionEvent e) {
				final IStructuredSelection ss = ((IStructuredSelection) getViewViewer().getSelection());
				final Object[] objs = ss.toArray();
				for (Object obj : objs) {
					SimpleRecord rec = (SimpleRecord) obj;
					// Only DT rows whose status is not NM are marked; other rows in a multiple
					// selection are skipped without a message. FLSEL is set too, but the check box
					// shows set membership.
					if(String.valueOf(rec.get(TIPORIGA)).equals(EnterpriseCrisisRowTypeEnum.DT.getValue())&& !String.valueOf(rec.get(STATORIGA)).equals(EnterpriseCrisisRowStatusEnum.NM.getValue())) {
						rec.set(FLSEL, true);
						galileoRiclFinancialSelectedElementsSet.add(rec);
					}
				}
				// The update makes updateCellAttribute redraw the check boxes from the set.
				getViewViewer().update(objs, null);
			}

			@Override
			public void widgetDefaultSelected(final SelectionEvent e) {
			}
		});

		popupDes.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(final SelectionEvent e) {
				final IStructuredSelection ss = ((IStructuredSelection) getViewViewer().getSelection());
				final Object[] objs = ss.toArray();
				for (Object obj : objs) {
					// Removal touches only the set; FLSEL keeps its value, and the check box
					// follows the set on redraw.
					galileoRiclFinancialSelectedElementsSet.remove(obj);
				}
				getViewViewer().update(objs, null);
			}

			@Override
			public void widgetDefaultSelected(final SelectionEvent e) {
			}
		});

		popupDeleteLink.addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(final SelectionEvent e) {
				final IStructuredSelection ss = ((IStructuredSelection) getViewViewer().getSelection());
				// The first element is read before the size check; menuShown disables this item
				// when nothing is selected and enables it for several rows, which this handler
				// then rejects.
				Object obj = ss.toArray()[0];
				if (ss.size() > 1) {
					MessageDialog.openError(getViewViewer().getGrid().getShell(),
							getTitle(), Messages.selezionareunsolorecord);
					return;
				} else {
					if (obj instanceof SimpleRecord) {
						final SimpleRecord rec = (SimpleRecord)obj;
						
						final String entryCode = String.valueOf(rec.get(CODVOCE));
						
						// La seguente procedura verifica se la voce del riclassificato di Galileo è collegata alla voce del riclassificato di riferimento
						// e in questo caso recupera il progressivo di riga del riclassificato di riferimento di quella voce di Galileo
						BigDecimal rowProg = BigDecimal.ZERO;
						
						// Finds the PROGRIGA whose comma list contains this code, compared as
						// trimmed text; zero means not found and leaves everything untouched. E.g.
						// map {7: "101, 102"} and code 102 give rowProg 7.
						for(Map.Entry<BigDecimal, String> entry : DscrReclassifiedUtils.getConnectedFinancialEntriesMap().entrySet()) {
							
							String[] ss1 = entry.getValue().split(",");
							for(String elem : ss1) {
								if(elem.trim().equals(entryCode)){
									rowProg = entry.getKey();
									// This break leaves only the inner loop; the check below stops
									// the outer loop at the first match.
									break;
								}
							}
							if(rowProg.compareTo(BigDecimal.ZERO) != 0) {
								break;
							}
						}
						if(rowProg.compareTo(BigDecimal.ZERO) != 0) {

							// Rebuilds that row's list without this code and rejoins it with ", ":
							// "101, 102" minus 102 gives "101".
							String connectedEntries = Arrays.stream((DscrReclassifiedUtils.getConnectedFinancialEntriesMap().get(rowProg)).split(",")).filter(x -> !x.trim().equals(entryCode)).map(x -> x.trim()).collect(Collectors.joining(", "));
							
							updateRefRecl(connectedEntries, rowProg);

							// Ricarico la tabella
							ricarica();

							// fire dell'evento di refresh
							Annotations.EnterpriseCrisisRefReclFinancialRefreshEvent refreshEvent = new Annotations.EnterpriseCrisisRefReclFinancialRefreshEvent();
							event.fire(refreshEvent);
						}
					}
					return;
				}
			}

			@Override
			public void widgetDefaultSelected(final SelectionEvent e) {
			}

		});
		
		popupExport.addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(final SelectionEvent e) {
				GridExportDialog ed = new GridExportDialog(GridWrapper.get(getViewViewer()),false);
				ed.open();
			}

			@Override
			public void widgetDefaultSelected(final SelectionEvent e) {
			}

		});

		menuPopup.addMenuListener(new MenuListener() {
			

			@Override
			public void menuShown(final MenuEvent e) {
				final IStructuredSelection ss = (IStructuredSelection) getViewViewer().getSelection();
				final Object[] objs = ss.toArray();
				// Nothing selected disables every item; several rows enable all of them and leave
				// filtering to the handlers; a single row is checked below.
				if(objs.length == 0) {
					popupSel.setEnabled(false);
					popupDes.setEnabled(false);
					popupDeleteLink.setEnabled(false);
				} else if(objs.length > 1)  {
					popupSel.setEnabled(true);
					popupDes.setEnabled(true);
					popupDeleteLink.setEnabled(true);
				} else {
					SimpleRecord sr = (SimpleRecord)objs[0];
					// A single row can be marked or unmarked only if it is a DT row whose status
					// is CL or BLANK.
					if(String.valueOf(sr.get(TIPORIGA)).equals(EnterpriseCrisisRowTypeEnum.DT.getValue()) && (String.valueOf(sr.get(STATORIGA)).equals(EnterpriseCrisisRowStatusEnum.CL.getValue()) || String.valueOf(sr.get(STATORIGA)).equals(EnterpriseCrisisRowStatusEnum.BLANK.getValue()))) {
						popupSel.setEnabled(true);
						popupDes.setEnabled(true);
					} else {
						popupSel.setEnabled(false);
						popupDes.setEnabled(false);
					}
					// Unlinking needs a row in status CL, whatever its type.
					if(String.valueOf(sr.get(STATORIGA)).equals(EnterpriseCrisisRowStatusEnum.CL.getValue())) {
						popupDeleteLink.setEnabled(true);
					} else {
						popupDeleteLink.setEnabled(false);
					}
				}
			}

			@Override
			public void menuHidden(final MenuEvent e) {
			}
		});
		
	}

	@Override
	protected void defineMetadata() {
		// FLSEL is built editable and not loadable, defaulting to false; updateCellAttribute draws
		// its check state from the selection set.
		new ColumnBuilder(FLSEL).withTitle(Messages.selezione).withDataType(DataType.BOOL)
				.withDefaulObjcet(Boolean.FALSE).isEditable().isNotLoadable().withColumnWidth(80).add();

		// The entry code is the identity column, and its text is what the link lists store and
		// compare.
		new ColumnBuilder(CODVOCE).withTitle(Messages.voce).withDataType(DataType.DECIMAL)
				.withDefaulObjcet(BigDecimal.ZERO).isIdentity().withColumnWidth(50).add();

		new ColumnBuilder(DESCVOCE).withTitle(Messages.descrizionevoce).withDataType(DataType.STRING).withDefaulObjcet("")
				.withColumnWidth(350).add();

		new ColumnBuilder(TIPORIGA).withTitle(Messages.tiporiga).withDataType(DataType.STRING).withDefaulObjcet("")
				.withColumnWidth(100).add();

		new ColumnBuilder(STATORIGA).withTitle(Messages.statoriga).withDataType(DataType.STRING).withDefaulObjcet("")
				.withColumnWidth(150).add();
	}
	
	@Override
	public void updateCellAttribute(SimpleRecord element, int position, ViewerCell cell) {
		super.updateCellAttribute(element, position, cell);

		// TI and TO rows get their own backgrounds; every other type gets null, which restores the
		// default, so a cell loses any colour set for an earlier row type.
		switch (EnterpriseCrisisRowTypeEnum.fromValue(element.get(TIPORIGA).toString())) {
		case TI:
			cell.setBackground(Colors.get("BFCFFF"));
			break;
		case TO:
			cell.setBackground(Colors.get("DCFFE1"));
			break;
		default:
			cell.setBackground(null);
			break;
		}
		
		// The type and status columns are rewritten as "code - description"; the status text is
		// left blank when the status enum's value is empty.
		for (final ColumnMetadata column : element.getMetadata().getColumns()) {
			if (column.getFullFieldName().equals(TIPORIGA)) {
				String rowType = element.get(TIPORIGA).toString();
				cell.getViewerRow().setText(element.getMetadata().getMetadataIndex(TIPORIGA),
						EnterpriseCrisisRowTypeEnum.fromValue(rowType).getValue() + " - "
								+ EnterpriseCrisisRowTypeEnum.fromValue(rowType).getDescription());
			}

			if (column.getFullFieldName().equals(STATORIGA)) {
				String rowStatus = element.get(STATORIGA).toString();
				cell.getViewerRow().setText(element.getMetadata().getMetadataIndex(STATORIGA),
						!EnterpriseCrisisRowStatusEnum.fromValue(rowStatus).getValue().equals("")
								? EnterpriseCrisisRowStatusEnum.fromValue(rowStatus).getValue() + " - "
										+ EnterpriseCrisisRowStatusEnum.fromValue(rowStatus).getDescription()
								: "");
			}
			
			// The check mark comes from set membership, not from FLSEL, so ricarica's clear
			// unchecks every row.
			if (column.getFullFieldName().equals(FLSEL)) {
				((GridItem) cell.getItem()).setChecked(element.getMetadata().getMetadataIndex(FLSEL),
						galileoRiclFinancialSelectedElementsSet.contains(element));
			}
		}
	}
	

	@Override
	public boolean isEditable(ColumnMetadata columnMetadata,SimpleRecord sr) {
		// False for FLSEL on non-DT rows and for every column of a DT row in status NM. E.g. a TI
		// row can edit other columns but not FLSEL, while a DT row in status CL can edit all.
		if((columnMetadata.getFullFieldName().equals(FLSEL)
				&& !String.valueOf(sr.get(TIPORIGA)).equals(EnterpriseCrisisRowTypeEnum.DT.getValue()))
				|| (String.valueOf(sr.get(TIPORIGA)).equals(EnterpriseCrisisRowTypeEnum.DT.getValue())
						&& String.valueOf(sr.get(STATORIGA)).equals(EnterpriseCrisisRowStatusEnum.NM.getValue()))) {
			return false;
		}
		return true;
	}

	@Override
	protected EditingSupport getMapEditingSupport(final GridTableViewer viewer, final int idxCol, final AbstractExtensionProvider abstractExtensionProvider) {
		return null;
	}

	@Override
	protected WithDescription getMappingDescription(final String val) {
		return null;
	}

	@Override
	protected boolean checkData() {
		return false;
	}

	@Override
	public AbstractExtensionProvider getProvider() {
		return provider;
	}

	@Override
	protected boolean isReadOnly() {
		// The grid is read-only; marks are changed through the popup menu, which updates the
		// selection set.
		return true;
	}
	
	@Override
	public void dispose() {
		// Unregister before the superclass disposes the part, matching the registration in
		// createPartControl.
		EventManager.removeObserver(this);
		super.dispose();
	}

	public void observerEvents(@Observes @Annotations.EnterpriseCrisisGalileoReclFinancialRefresh Annotations.EnterpriseCrisisGalileoReclFinancialRefreshEvent event) {
		// Reloading also clears every mark, including marks made before the event arrived.
		ricarica();
	}
	
    class ConnectAction extends Action {
        public ConnectAction() {
            setId("connect");
            setImageDescriptor(Images.getDescriptor("icons/arrow_join.png"));
            setToolTipText(Messages.collega);
        }

        @Override
        public void run() {
        	
    		// Looks up the reference view by ID in the active page; if it isn't open there, only
    		// the selection message is shown.
    		IViewPart viewReference = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView("it.smi.adex.v.FinancialReclassifiedOfReference");
    		if (viewReference == null) {
    			UIUtils.getConfirmQuestionMessage(getTitle(),
    					Messages.selunasolavocedelricldirifealmenounadelricldigalileo);
    			return;
    		}
        	// Marks on the reference side come from that view's own set.
        	HashSet<SimpleRecord> refReclSelectedElementsSet = ((FinancialReclassifiedOfReferenceView)viewReference).getRefReclSelectedElementsSet();

        	if(!galileoRiclFinancialSelectedElementsSet.isEmpty()
					&& !refReclSelectedElementsSet.isEmpty()) {
        		
        		// Any marked row already in status CL stops the link with an error; the reload and
        		// event below still run.
        		boolean error = galileoRiclFinancialSelectedElementsSet
						.stream()
						.anyMatch(e -> e.get("STATORIGA").toString()
								.equals(EnterpriseCrisisRowStatusEnum.CL.getValue()));
        		// Codes are joined with ", " in set iteration order, so their order is not fixed.
        		// The reference PROGRIGA values are joined the same way and parsed as one number,
        		// which needs exactly one marked reference row: PROGRIGA 7 gives key 7.
        		if (error) {
    				MessageDialog.openError(getViewViewer().getGrid().getShell(),
    						getTitle(), Messages.messaggiononidoneitafunzionecollega);
				} else {
					//recupero le voci del riclassificato finanziario di Galileo da collegare
					String connectedEntries = galileoRiclFinancialSelectedElementsSet.stream()
							.map(e -> e.get(CODVOCE).toString()).collect(Collectors.joining(", "));
					
					//recupero il progressivo di riga relativo alla voce del riclassificato di riferimento
					BigDecimal rowProgRefRicl = new BigDecimal(refReclSelectedElementsSet
							.stream()
							.map(e -> e.get("CRDIRT0F.PROGRIGA").toString())
							.collect(Collectors.joining(", ")));

					// Existing links for that row are kept and the new codes appended: "101, 102"
					// plus 105 gives "101, 102, 105".
					if (DscrReclassifiedUtils.getConnectedFinancialEntriesMap().containsKey(rowProgRefRicl)) {
						String connectedEntriesPres = DscrReclassifiedUtils.getConnectedFinancialEntriesMap()
								.get(rowProgRefRicl);
						connectedEntries = connectedEntriesPres + ", " + connectedEntries;
					}
					
					updateRefRecl (connectedEntries, rowProgRefRicl);
				}

				// Ricarico la tabella
				ricarica();

				// fire dell'evento di refresh
				Annotations.EnterpriseCrisisRefReclFinancialRefreshEvent refreshEvent = new Annotations.EnterpriseCrisisRefReclFinancialRefreshEvent();
				// Fires after the reload in both branches, including the CL error, so observers of
				// the reference qualifier refresh as well.
				event.fire(refreshEvent);
			} else {
				// Reached when either view has no marked rows.
				UIUtils.getConfirmQuestionMessage(getTitle(),
						Messages.selunasolavocedelricldirifealmenounadelricldigalileo);
			}
        }
    }
    
    private void updateRefRecl (String connectedEntries, BigDecimal rowProgRefRicl) {
		// The library holding CRDIRT0F is resolved at run time. A failed update is logged and
		// shown, and callers still reload and fire the refresh event.
		String updateSql = "UPDATE " + SqlLibrary.getInstance().getFileLibraryName("CRDIRT0F")
				+ " SET VOCECOLL = ? WHERE PROGRIGA = ?";
		// Try-with-resources closes the statement whether or not the update succeeds.
		try (PreparedStatement ps = StatementFactory.newPreparedStatement(updateSql)) {
			// JDBC parameters are 1-based; pre-incrementing from zero binds VOCECOLL as 1 and
			// PROGRIGA as 2.
			int i = 0;
			ps.setString(++i, connectedEntries);
			ps.setBigDecimal(++i, rowProgRefRicl);
			ps.executeUpdate();

		} catch (SQLException e) {
			log.error(
					"Errore nel collegamento o rimozione delle voci del riclassificato finanziario di Galileo alla voce del riclassificato di riferimento "
							+ e + ", causato da " + updateSql);
			// String.valueOf turns a null exception message into the text "null" for the dialog.
			MessageDialog.openError(getViewViewer().getGrid().getShell(), getTitle(), String.valueOf(e.getMessage()));
		}
	}
    
    /**
     * Delegates to the provider; ricarica and createPartControl call it before any load.
     */
    public void setFilter() {
    	((FinancialReclassifiedOfGalileoProvider) provider).setFilter();
	}
    
}
