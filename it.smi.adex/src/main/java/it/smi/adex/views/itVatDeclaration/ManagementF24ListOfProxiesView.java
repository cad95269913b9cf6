/*
 * Lists the F24 extraction records supplied by ManagementF24ListOfProxiesProvider in a read-only
 * grid. The user can filter the list by status, restore or delete records from a popup menu,
 * export the grid, start a new extraction, and build text files that are run through the control
 * procedures. Whichever record comes first in the grid selection is passed to
 * ManagementF24CheckListView through its static setFilter, and a
 * ManagementF24CheckListRefreshEvent is then fired on the event field. ricarica, the grid
 * selection listener and the end of createPartControl each do this. defineMetadata sets isQuarter
 * before defining the columns, and ExtractAction later hands that same value to its dialog.
 */
package it.smi.adex.views.itVatDeclaration;

import it.smi.adex.Colors;
import it.smi.adex.Images;
import it.smi.adex.Messages;
import it.smi.adex.contentproviders.generics.GenericsContentProvider;
import it.smi.adex.contentproviders.itVatDeclaration.ManagementF24ListOfProxiesProvider;
import it.smi.adex.data.DataType;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.enums.ManagementF24CheckListElement;
import it.smi.adex.enums.ManagementF24StatusEnum;
import it.smi.adex.enums.WithDescription;
import it.smi.adex.jobs.ManagementF24CreateTextFileJob;
import it.smi.adex.jobs.ManagementF24CreateTextJob;
import it.smi.adex.utils.ADEControlProceduresUtil;
import it.smi.adex.utils.Annotations;
import it.smi.adex.utils.Annotations.ManagementF24CheckListRefreshEvent;
import it.smi.adex.utils.UIUtils;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.adex.utils.itVatDeclaration.ITVatDeclarationUtils;
import it.smi.adex.utils.itVatDeclaration.ManagementF24Utils;
import it.smi.adex.views.mapping.AbstractExtensionProvider;
import it.smi.adex.views.mapping.AbstractExtensionView;
import it.smi.adex.widgets.GridWrapper;
import it.smi.adex.widgets.grid.export.GridExportDialog;
import it.smi.connection.http.HttpSettingsUtils;
import it.smi.palmax.enums.FilterOperator;
import it.smi.palmax.event.EventManager;
import it.smi.palmax.widgets.basic.CCheckBox;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.event.Event;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.e4.xwt.XWT;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.window.Window;
import org.eclipse.nebula.jface.gridviewer.GridTableViewer;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

public class ManagementF24ListOfProxiesView extends AbstractExtensionView {

	public static final String ID = "it.smi.adex.v.ManagementF24ListOfProxiesView";

	private static final Logger log = Logger.getLogger(ManagementF24ListOfProxiesView.class);

	/**
	 * Fires ManagementF24CheckListRefreshEvent qualified by the ManagementF24CheckListRefresh
	 * annotation; every place that changes the check list filter fires it right after calling
	 * setFilter.
	 */
	private final Event<ManagementF24CheckListRefreshEvent> event = new Event(new Class[] { Annotations.ManagementF24CheckListRefresh.class });
	private AbstractExtensionProvider provider;

	/**
	 * Key of the record read by restore, delete and text creation, and used as PROGTST in the
	 * count query of CreateTxtAction.
	 */
	public static final String PROGID = "F24A000F.PROGID";

	public static final String DATA_VERSAMENTO = "F24M000F.DATAVERS";
	public static final String STATO = "F24A000F.STATO";
	public static final String PROGRESSIVO_ESTRAZIONE = "F24A000F.PROGESTR";
	public static final String NOME_FILE = "F24A000F.NOMEFILE";
	public static final String DATA_ESTRAZIONE = "F24A000F.DATAESTR";

	public static final String ANNO_ACCONTO = "F24A000F.ANNOACC";

	public static final String ANNO_LIQ_PERIODICA_IVA = "F24A000F.ANNOLIPE";
	public static final String MESE_LIQ_PERIODICA_IVA = "F24A000F.MESELIPE";
	public static final String TRIMESTRE_LIQ_PERIODICA_IVA = "F24A000F.TRIMLIPE";

	public static final String ANNO_RITENUTE = "F24A000F.ANNORITE";
	public static final String MESE_RITENUTE = "F24A000F.MESERITE";

	public static final String CODICE_FORNITORE = "F24M000F.CDFISFOR";

	private Action extractAction;
	private CreateTxtAction txtAction;

	private Image restoreImage = Images.get(Images.EDIT);
	private Image deleteImage = Images.get(Images.DELETE);
	private Image exportImage = Images.get(Images.EXPORT);

	private CCheckBox[] checks;
	private Button applyFilterButton;

	/**
	 * Status values in checkbox order: index i belongs to the widgets chxState(i+1) and
	 * lblState(i+1), so chxState1 filters on B, chxState2 on A and chxState3 on I.
	 */
	private final String[] orderedValues = { ManagementF24StatusEnum.B.getValue(), ManagementF24StatusEnum.A.getValue(), ManagementF24StatusEnum.I.getValue() };
	/**
	 * Null until getIfQuarterInTableDv runs at the start of defineMetadata; it decides between the
	 * quarter and month columns and is passed on to the extract dialog.
	 */
	private Boolean isQuarter = null;

	/**
	 * Reloads through the superclass, then selects row 0 and syncs the check list with it, so
	 * after every reload the check list follows the first row; an empty grid leaves the selection
	 * empty and sends a null filter.
	 */
	@Override
	protected void ricarica() {
		super.ricarica();
		getViewViewer().getGrid().setSelection(0);
		IStructuredSelection ss = (IStructuredSelection) getViewViewer().getSelection();
		if(!ss.isEmpty()) {
			Object[] objs = ss.toArray();
			Object obj = objs[0];
			if(obj instanceof SimpleRecord) {
				SimpleRecord record = (SimpleRecord) obj;
				ManagementF24CheckListView.setFilter(record, true);
				ManagementF24CheckListRefreshEvent changeRecord = new ManagementF24CheckListRefreshEvent();
				event.fire(changeRecord);
			}
		} else {
			ManagementF24CheckListView.setFilter(null, true);
			ManagementF24CheckListRefreshEvent changeRecord = new ManagementF24CheckListRefreshEvent();
			event.fire(changeRecord);
		}

	}

	@Override
	public void createPartControl(Composite parent, Map<Integer, String> map) {
		// The provider must exist before defineMetadata runs, because that method reads
		// provider.getMetadata() to look up column indexes.
		provider = new ManagementF24ListOfProxiesProvider();
		// A fresh empty map is handed to the superclass, so the map passed by the caller is not
		// used.
		map = new HashMap<>();
		super.createPartControl(parent, map);

		// Paired with removeObserver in dispose.
		EventManager.registerObserver(this);

		// Only informs the user here; ExtractAction and CreateTxtAction check expiry again and
		// refuse to run.
		if(ManagementF24Utils.isModuleExpired()) {
			MessageDialog.openInformation(getViewViewer().getGrid().getShell(), getTitle(), Messages.licenzascadutaalcunefunzionalitanonsarannodisponibili);
		}
		getViewViewer().getGrid().setSelection(0);

		Menu menuPopup = new Menu(getViewViewer().getControl());
		getViewViewer().getControl().setMenu(menuPopup);
		final MenuItem popupRestore = new MenuItem(menuPopup, SWT.NONE);
		popupRestore.setText(Messages.itpopuprestores);
		popupRestore.setImage(restoreImage);
		final MenuItem popupDelete = new MenuItem(menuPopup, SWT.NONE);
		popupDelete.setText(Messages.eliminadelega);
		popupDelete.setImage(deleteImage);
		final MenuItem popupExport = new MenuItem(menuPopup, SWT.NONE);
		popupExport.setText(Messages.esportadati);
		popupExport.setImage(exportImage);

		IToolBarManager tbm = getViewSite().getActionBars().getToolBarManager();
		tbm.add(new Separator());
		extractAction = new ExtractAction();
		tbm.add(extractAction);

		tbm.add(new Separator());
		txtAction = new CreateTxtAction();
		tbm.add(txtAction);

		menuPopup.addMenuListener(new MenuListener() {

			@Override
			public void menuShown(MenuEvent e) {
				boolean enableDelete = true;
				boolean enableRestore = true;
				Object[] objs = ((IStructuredSelection) getViewViewer().getSelection()).toArray();
				if(objs.length != 0) {
					for(Object obj : objs) {
						if(obj instanceof SimpleRecord) {
							SimpleRecord record = (SimpleRecord) obj;
							// Compares the raw STATO value without trimming, unlike
							// updateCellAttribute, which trims before calling fromValue.
							if(record.getString(STATO).equals(ManagementF24StatusEnum.I.getValue())) {
								enableDelete = false;
							}else {
								enableRestore = false;
							}
						}
					}
					popupDelete.setEnabled(enableDelete);
					popupRestore.setEnabled(enableRestore);
				}else {
					popupDelete.setEnabled(false);
					popupRestore.setEnabled(false);
				}
			}

			@Override
			public void menuHidden(MenuEvent e) {

			}
		});

		// Calls activeModify for each selected record. An SQLException stops the loop at the
		// failing record, and records already processed stay changed.
		popupRestore.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent selectionEvent) {
				IStructuredSelection ss = (IStructuredSelection) getViewViewer().getSelection();
				Object[] objs = ss.toArray();
				try {
					for(Object obj : objs) {
						if(obj instanceof SimpleRecord) {
							SimpleRecord record = (SimpleRecord) obj;
							ManagementF24Utils.activeModify(record.getBigDecimal(PROGID));
						}

					}
				} catch (SQLException e) {
					log.error(e.getMessage(), e);
					MessageDialog.openError(getViewViewer().getGrid().getShell(), getTitle(), e.toString() + "\n" + Messages.esportareillogpermaggioridettagli);
				}
				// Runs even after an error, so the grid shows whatever state the loop reached.
				ricarica();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {}
		});

		popupDelete.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Nothing is deleted unless the user confirms.
				if(!(MessageDialog.openQuestion(getViewViewer().getGrid().getShell(), getTitle(), Messages.messaggioconfermacancellazionedelega))){
					return ;
				}
				IStructuredSelection ss = (IStructuredSelection) getViewViewer().getSelection();
				Object[] objs = ss.toArray();
				try {
					log.debug("Inizio procedura di cancellazione delega.");
					for(Object obj : objs) {
						if(obj instanceof SimpleRecord) {
							SimpleRecord record = (SimpleRecord) obj;
							// The loop sits inside the try, so the first SQLException skips the
							// remaining selected records.
							ManagementF24Utils.deleteExtraction(record.getBigDecimal(PROGID));
						}
					}
					log.debug("Fine procedura di cancellazione delega.");
				} catch (SQLException e1) {
					log.error(e1);
					MessageDialog.openError(getViewViewer().getGrid().getShell(), getTitle(), Messages.errorenellaproceduradicancellazione);
				}
				// Reloads whether or not deletion failed.
				ricarica();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {}
		});

		popupExport.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Exports the grid wrapped around the viewer, through GridExportDialog.
				GridExportDialog ed = new GridExportDialog(GridWrapper.get(getViewViewer()), false);
				ed.open();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {}
		});

		// A Ctrl-click checks every visible box, and a Shift-click leaves only the clicked box
		// checked. A plain click keeps the toggle the checkbox already made. In every case Apply
		// is re-enabled, because the filter no longer matches the boxes.
		SelectionAdapter stateSelectionAdapter = new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				CCheckBox chx = (CCheckBox) e.widget;

				if ((e.stateMask & SWT.CTRL) != 0) {
					selectAllCheck();
				} else if ((e.stateMask & SWT.SHIFT) != 0) {
					deselectAllCheck();
					chx.setSelection(true);
				}

				setFilterApplied(false);
			}
		};

		// The checkbox array is sized from orderedValues, so adding a status means adding matching
		// chxState and lblState widgets in the XWT layout.
		checks = new CCheckBox[orderedValues.length];
		for(int i = 0; i < orderedValues.length; i++) {
			final CCheckBox chx = (CCheckBox) XWT.findElementByName(getContext(), "chxState"+(i+1));
			chx.addSelectionListener(stateSelectionAdapter);
			chx.setToolTipText(Messages.ittooltipcheck);
			checks[i] = chx;

			Label lbl = (Label) XWT.findElementByName(getContext(), "lblState"+(i+1));
			lbl.setToolTipText(Messages.ittooltipcheck);
			// A click on the label does what a click on its checkbox does; the plain-click branch
			// toggles the checkbox by hand, since the label has no state of its own.
			lbl.addMouseListener(new MouseAdapter() {

				@Override
				public void mouseDown(MouseEvent e) {
					if ((e.stateMask & SWT.CTRL) != 0) {
						selectAllCheck();
					} else if ((e.stateMask & SWT.SHIFT) != 0) {
						deselectAllCheck();
						chx.setSelection(true);
					} else {
						chx.setSelection(!chx.getSelection());
					}

					setFilterApplied(false);
				}
			});

		}
		applyFilterButton = (Button) XWT.findElementByName(getContext(), "applyFilterButton");
		applyFilterButton.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// filterApply already reloads through recalcStateFilter when the filter is
				// accepted, and ricarica runs once more here.
				filterApply();
				ricarica();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {}
		});

		// Keeps the check list on the first selected record whenever the grid selection changes;
		// an empty selection clears its filter with null.
		getViewViewer().getGrid().addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				IStructuredSelection ss = (IStructuredSelection) getViewViewer().getSelection();
				if(!ss.isEmpty()) {
					Object[] objs = ss.toArray();
					Object obj = objs[0];
					if(obj instanceof SimpleRecord) {
						SimpleRecord record = (SimpleRecord) obj;
						ManagementF24CheckListView.setFilter(record, true);
						ManagementF24CheckListRefreshEvent changeRecord = new ManagementF24CheckListRefreshEvent();
						event.fire(changeRecord);
					}
				} else {
					ManagementF24CheckListView.setFilter(null, true);
					ManagementF24CheckListRefreshEvent changeRecord = new ManagementF24CheckListRefreshEvent();
					event.fire(changeRecord);
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {}
		});

		// Initial sync after setup. Only this call passes false as setFilter's second argument
		// when a record is selected.
		IStructuredSelection ss = (IStructuredSelection) getViewViewer().getSelection();
		if(!ss.isEmpty()) {
			Object[] objs = ss.toArray();
			Object obj = objs[0];
			if(obj instanceof SimpleRecord) {
				SimpleRecord record = (SimpleRecord) obj;
				ManagementF24CheckListView.setFilter(record, false);
				ManagementF24CheckListRefreshEvent changeRecord = new ManagementF24CheckListRefreshEvent();
				event.fire(changeRecord);
			}
		} else {
			ManagementF24CheckListView.setFilter(null, true);
			ManagementF24CheckListRefreshEvent changeRecord = new ManagementF24CheckListRefreshEvent();
			event.fire(changeRecord);
		}
	}

	/**
	 * Defines columns in display order and then fills map with group titles keyed by column index.
	 * The indexes come from provider metadata, so the lookups must follow the add calls. The two
	 * liquidation columns share one group title and the two withholding columns share another.
	 */
	@Override
	protected void defineMetadata(Map<Integer, String> map) {
		// Must run first: isQuarter is a Boolean that starts as null, and unboxing it in the if
		// below would throw.
		this.getIfQuarterInTableDv();
		ColumnBuilder dataVersamento = new ColumnBuilder(DATA_VERSAMENTO).withTitle(Messages.dataversamento).withDataType(DataType.DATE).withDefaulObjcet(BigDecimal.ZERO).withColumnWidth(200);
		dataVersamento.add();
		ColumnBuilder dataEstrazione = new ColumnBuilder(DATA_ESTRAZIONE).withTitle(Messages.dataestrazione).withDataType(DataType.DATE).withDefaulObjcet(BigDecimal.ZERO).withColumnWidth(200);
		dataEstrazione.add();
		ColumnBuilder status = new ColumnBuilder(STATO).withTitle(Messages.stato).withDataType(DataType.STRING).withDefaulObjcet("").withColumnWidth(100);
		status.add();
		ColumnBuilder progressivoEstrazione = new ColumnBuilder(PROGRESSIVO_ESTRAZIONE).withTitle(Messages.progressivoestrazione).withDataType(DataType.DECIMAL).withDefaulObjcet(BigDecimal.ZERO)
				.withColumnWidth(200);
		progressivoEstrazione.add();
		ColumnBuilder nomeFile = new ColumnBuilder(NOME_FILE).withTitle(Messages.nomefile).withDataType(DataType.STRING).withDefaulObjcet("").withColumnWidth(150);
		nomeFile.add();

		ColumnBuilder annoLIPE = new ColumnBuilder(ANNO_LIQ_PERIODICA_IVA).withTitle(Messages.anno).withDataType(DataType.DECIMAL).withDefaulObjcet(BigDecimal.ZERO).withColumnWidth(140);
		annoLIPE.add();
		// Exactly one of TRIMLIPE and MESELIPE becomes a column. The group-title map below must pick the same one,
		// or getMetadataIndex is asked for a column that was never defined.
		if (isQuarter) {
			ColumnBuilder trimestreLIPE = new ColumnBuilder(TRIMESTRE_LIQ_PERIODICA_IVA).withTitle(Messages.ittrimestre).withDataType(DataType.DECIMAL).withDefaulObjcet(BigDecimal.ZERO).withColumnWidth(140);
			trimestreLIPE.add();
		}else {
			ColumnBuilder meseLIPE = new ColumnBuilder(MESE_LIQ_PERIODICA_IVA).withTitle(Messages.mese).withDataType(DataType.DECIMAL).withDefaulObjcet(BigDecimal.ZERO).withColumnWidth(140);
			meseLIPE.add();
		}

		ColumnBuilder annoRitenute = new ColumnBuilder(ANNO_RITENUTE).withTitle(Messages.anno).withDataType(DataType.DECIMAL).withDefaulObjcet(BigDecimal.ZERO).withColumnWidth(100);
		annoRitenute.add();
		ColumnBuilder meseRitenute = new ColumnBuilder(MESE_RITENUTE).withTitle(Messages.mese).withDataType(DataType.DECIMAL).withDefaulObjcet(BigDecimal.ZERO).withColumnWidth(100);
		meseRitenute.add();

		ColumnBuilder vatDepositYear = new ColumnBuilder(ANNO_ACCONTO).withTitle(Messages.anno).withDataType(DataType.DECIMAL).withDefaulObjcet(BigDecimal.ZERO).withColumnWidth(100);
		// ANNO_ACCONTO is marked as a workfield only when isModaOrCantieriActived returns true;
		// PROGID and CODICE_FORNITORE are always marked.
		if (ManagementF24Utils.isModaOrCantieriActived()) {
			vatDepositYear.isWorkfield();
		}
		vatDepositYear.add();

		ColumnBuilder progressivo = new ColumnBuilder(PROGID).withTitle(Messages.progressivo).withDataType(DataType.DECIMAL).withDefaulObjcet(BigDecimal.ZERO).withColumnWidth(100).isWorkfield();
		progressivo.add();

		ColumnBuilder codFornitore = new ColumnBuilder(CODICE_FORNITORE).withTitle(Messages.fornitore).withDataType(DataType.STRING).withDefaulObjcet("").withColumnWidth(100).isWorkfield();
		codFornitore.add();

		map.put(provider.getMetadata().getMetadataIndex(ANNO_LIQ_PERIODICA_IVA), Messages.itliquidazioneiva);
		map.put(isQuarter ? provider.getMetadata().getMetadataIndex(TRIMESTRE_LIQ_PERIODICA_IVA) : provider.getMetadata().getMetadataIndex(MESE_LIQ_PERIODICA_IVA), Messages.itliquidazioneiva);
		map.put(provider.getMetadata().getMetadataIndex(ANNO_RITENUTE), Messages.titologrupporitenute);
		map.put(provider.getMetadata().getMetadataIndex(MESE_RITENUTE), Messages.titologrupporitenute);
		map.put(provider.getMetadata().getMetadataIndex(ANNO_ACCONTO), Messages.accontoiva);
	}

	/**
	 * Left empty; this view defines its columns only in the overload that takes the group-title
	 * map.
	 */
	@Override
	protected void defineMetadata() {}

	@Override
	public boolean isSelectFirstRecordActive() {
		return true;
	}

	/**
	 * Replaces the raw STATO text with the description from ManagementF24StatusEnum and styles
	 * that single cell. Every branch sets the background, image and tooltip, so values from an
	 * earlier render of the same grid item are overwritten.
	 */
	@Override
	public void updateCellAttribute(SimpleRecord element, int position, ViewerCell cell) {
		super.updateCellAttribute(element, position, cell);
		// Reads the metadata entry for STATO and compares its full field name to STATO before
		// touching the cell.
		if(element.getMetadata().getMetadata(STATO).getFullFieldName().equals(STATO)) {
			// Trimmed before fromValue, so padded database values still match an enum constant.
			String status = ((String)element.get(STATO)).trim();
			cell.getViewerRow().setText(element.getMetadata().getMetadataIndex(STATO) , ManagementF24StatusEnum.fromValue(status).getDescription());

			switch (ManagementF24StatusEnum.fromValue(status)) {
			case A:
				// Status A gets its own background and an error tooltip that points the user to
				// the log.
				cell.getViewerRow().setBackground(element.getMetadata().getMetadataIndex(STATO), Colors.get("FF0000"));
				cell.getViewerRow().setImage(element.getMetadata().getMetadataIndex(STATO), null);
				((GridItem) cell.getItem()).setToolTipText(element.getMetadata().getMetadataIndex(STATO), Messages.laproceduradiestrazionedelladelegaeandatainerrore + "\n" + Messages.esportareillogpermaggioridettagli);
				break;
			case I:
				cell.getViewerRow().setBackground(element.getMetadata().getMetadataIndex(STATO), Colors.get("FF7F00"));
				cell.getViewerRow().setImage(element.getMetadata().getMetadataIndex(STATO), null);
				((GridItem) cell.getItem()).setToolTipText(element.getMetadata().getMetadataIndex(STATO), "");
				break;
			default:
				// Any other status, such as B, clears the background.
				cell.getViewerRow().setBackground(element.getMetadata().getMetadataIndex(STATO), null);
				cell.getViewerRow().setImage(element.getMetadata().getMetadataIndex(STATO), null);
				((GridItem) cell.getItem()).setToolTipText(element.getMetadata().getMetadataIndex(STATO), "");
				break;
			}
		}
	}

	/**
	 * No editing support for any column; the view is also read-only through isReadOnly.
	 */
	@Override
	protected EditingSupport getMapEditingSupport(GridTableViewer viewer, int idxCol, AbstractExtensionProvider contentProvider) {
		return null;
	}

	@Override
	protected WithDescription getMappingDescription(String val) {
		return null;
	}

	@Override
	public AbstractExtensionProvider getProvider() {
		return provider;
	}

	@Override
	protected boolean isReadOnly() {
		return true;
	}

	/**
	 * Unregisters the observer added in createPartControl before the superclass disposes the
	 * widgets.
	 */
	@Override
	public void dispose() {
		EventManager.removeObserver(this);
		super.dispose();
	}

	@Override
	protected boolean checkData() {
		return false;
	}

	/**
	 * Apply stays enabled while the checkboxes differ from the filter in force, and is disabled
	 * once that filter has been applied.
	 */
	private void setFilterApplied(boolean applied) {
		applyFilterButton.setEnabled(!applied);
	}

	/**
	 * Rebuilds the STATO filter, resets the content provider so the grid reads through it again,
	 * reapplies the grid trackers and scrolls back to the top.
	 */
	private void filterApply() {
		recalcStateFilter();
		getViewViewer().setContentProvider(provider);
		GridWrapper.get(getViewViewer()).getTrackerManager().applyTrackers();
		setFilterApplied(true);
		getViewViewer().getGrid().setTopIndex(0);
	}

	/**
	 * Collects the checked statuses in orderedValues order and turns them into a provider filter,
	 * then reloads under a busy cursor. If the provider is dirty and the user declines the reload
	 * prompt, the filter is left as it was.
	 */
	private void recalcStateFilter() {
		List<String> strs = new ArrayList<String>();
		for (int i = 0; i < checks.length; i++) {
			if (checks[i].getSelection()) {
				strs.add(orderedValues[i]);
			}
		}
		if (!provider.isDirty() || UIUtils.showReloadMessageBox(getViewViewer().getGrid().getShell()) == SWT.OK) {
			// Checking all three boxes or none means no restriction, so the STATO filter is
			// removed instead of built.
			if (strs.size() == checks.length || strs.size() == 0) {
				provider.removeFilter(STATO);
			} else {
				if(strs.size() == 1) {
					provider.addFilter(new GenericsContentProvider.ColumnFilter(STATO, FilterOperator.EqualTo, strs.toArray()));
				}else {
					provider.addFilter(new GenericsContentProvider.ColumnFilter(STATO, FilterOperator.InSet, strs.toArray()));
				}
			}
			BusyIndicator.showWhile(getViewViewer().getGrid().getDisplay(), new Runnable() {

				@Override
				public void run() {
					ricarica();
				}
			});
		}
	}

	/**
	 * Hidden checkboxes are skipped.
	 */
	private void selectAllCheck() {
		for (CCheckBox check : checks) {
			if (check.getVisible()) {
				check.setSelection(true);
				// When a checkbox carries an Integer under CHK_POS, the checkbox at that index in
				// checks receives the same state.
				Integer pos = (Integer) check.getData("CHK_POS");
				if (pos != null) {
					checks[pos.intValue()].setSelection(check.getSelection());
				}
			}
		}
	}

	/**
	 * Mirrors selectAllCheck, clearing instead of setting, including the CHK_POS copy.
	 */
	private void deselectAllCheck() {
		for (CCheckBox check : checks) {
			if (check.getVisible()) {
				check.setSelection(false);
				Integer pos = (Integer) check.getData("CHK_POS");
				if (pos != null) {
					checks[pos.intValue()].setSelection(check.getSelection());
				}
			}
		}
	}

	/**
	 * Any failure in isQuarterDV is logged and shown, then isQuarter falls back to false, so the
	 * month column is used.
	 */
	private void getIfQuarterInTableDv() {
		try {
			isQuarter = ITVatDeclarationUtils.isQuarterDV();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			MessageDialog.openError(getViewViewer().getControl().getShell(), getTitle(), Messages.iterroredv);
			isQuarter = false;
		}
	}

	/**
	 * Toolbar action that opens ManagementF24ExtractDialog.
	 */
	class ExtractAction extends Action {

		public ExtractAction() {
			setId("extract");
			setImageDescriptor(Images.getDescriptor("icons/arrow_join.png"));
			setToolTipText(Messages.estrai);
		}

		@Override
		public boolean isEnabled() {
			return true;
		}

		/**
		 * A reload happens only when open() returns Window.OK.
		 */
		@Override
		public void run() {
			// An expired module blocks the extraction with an error dialog.
			if (ManagementF24Utils.isModuleExpired()) {
				MessageDialog.openError(getViewViewer().getGrid().getShell(), getTitle(), Messages.licenzascadutafunzionenoneeseguibilecontrollarelepreferenze);
			} else {
				// The dialog receives the isQuarter value set during the last defineMetadata.
				ManagementF24ExtractDialog extractDialog = new ManagementF24ExtractDialog(getViewViewer().getGrid().getShell(), isQuarter);
				int ok = extractDialog.open();
				if(ok == Window.OK) {
					ricarica();
				}
			}
		}
	}

	/**
	 * Toolbar action that builds a text file for each selected record, copies it to the F24
	 * directory from the preferences, runs the control procedures on it and opens the results.
	 */
	class CreateTxtAction extends Action {

		public CreateTxtAction() {
			setId("createTextFile");
			setImageDescriptor(Images.getDescriptor("icons/table.png"));
			setToolTipText("Crea file di testo");
		}

		@Override
		public boolean isEnabled() {
			return true;
		}

		@Override
		public void run() {

			if(ManagementF24Utils.isModuleExpired()) {
				MessageDialog.openError(getViewViewer().getGrid().getShell(), getTitle(), Messages.licenzascadutafunzionenoneeseguibilecontrollarelepreferenze);
				return;
			}

			// The target directory is read from the preferences and must already exist; otherwise
			// the action stops before doing any work.
			File f = new File(SettingsUtils.getInstance().getDirectoryPathF24());
			if (!f.exists()) {
				MessageDialog.openError(getViewViewer().getGrid().getShell(), getTitle(), Messages.msgilpercorsodellepreferenzeeerrato347);
				return;
			}
			// The progress dialog is opened for the duration of the loop and closed on each way
			// out.
			ProgressMonitorDialog monitor = new ProgressMonitorDialog(getViewViewer().getGrid().getShell());
			monitor.open();
			List<String> errorStringList = new ArrayList<String>();
			// Reused for every record: cleared and refilled with one record, so each job handles
			// exactly one record.
			HashSet<SimpleRecord> records = new HashSet<>();
			Object[] objs = ((IStructuredSelection) getViewViewer().getSelection()).toArray();
			for(Object obj : objs) {
				if(obj instanceof SimpleRecord) {
					SimpleRecord record = (SimpleRecord) obj;
					try {
						// Counts rows of F24S000F linked to this record through PROGTST, with
						// TIPOATT equal to the trimmed name of the RIEPILOGO activity.
						String where = " WHERE PROGTST = " + record.getBigDecimal(ManagementF24ListOfProxiesView.PROGID) + " AND TIPOATT = '" + 
								ManagementF24CheckListElement.RIEPILOGO.getActivityName().trim() + "'";
						int size = ManagementF24Utils.getNumberRecords("F24S000F", where);
						// Records without any such row are not processed. They are listed as the
						// payment date in dd/MM/yyyy, a hyphen and the extraction progressive, and
						// the action moves on to the next record.
						if(size == 0) {
							SimpleDateFormat formattedDate = new SimpleDateFormat("dd/MM/yyyy");
							String dateFormatted = formattedDate.format(((Date) record.get(ManagementF24ListOfProxiesView.DATA_VERSAMENTO)).getTime());
							errorStringList.add(dateFormatted.concat ( "-" +record.getBigDecimal(ManagementF24ListOfProxiesView.PROGRESSIVO_ESTRAZIONE).toString() ) );
							continue;
						}
					} catch (Exception e1) {
						// A failure in the check logs the error, closes the monitor and returns,
						// so later records, the error summary and the reload are all skipped.
						ManagementF24ListOfProxiesView.log.error("Errore in esecuzione controlli per reperimento record non confermati per il file: " + record.get(ManagementF24ListOfProxiesView.PROGID), e1);
						monitor.close();
						return;
					}
					records.clear();
					records.add(record);

					// The job is scheduled and then joined, which blocks until it ends; the copy
					// below reads the file the job produced.
					Job textJob = new ManagementF24CreateTextJob("Crea txt...", getViewViewer(), records);
					textJob.schedule();
					try {
						textJob.join();

						/**
						 * Copia il file appena creato dal job verso il percorso
						 * indicato nelle preferenze.
						 */
						Path sorgente = Paths.get(ManagementF24CreateTextFileJob.getFileName().getPath());
						// The source path and the file prefix are both read from static methods of
						// ManagementF24CreateTextFileJob. The copy goes to the preferences
						// directory as prefix plus .txt and overwrites any existing file.
						String fileName = SettingsUtils.getInstance().getDirectoryPathF24() + File.separator + ManagementF24CreateTextFileJob.getFilePrefix().concat(".txt");
						Path destinazione = Paths.get(fileName);
						Files.copy(sorgente, destinazione, StandardCopyOption.REPLACE_EXISTING);

						/**
						 * Esegue i controlli e apre il file .wri
						 */

						ADEControlProceduresUtil ivm = new ADEControlProceduresUtil();

						// Proxy settings are applied to the control utility before build runs.
						HttpSettingsUtils.initHttpProxySettings(ivm);

						ivm.build("F24A0", fileName);
						File fileWri = new File(fileName.substring(0, fileName.lastIndexOf(".")).concat(".wri"));

						//File da non generare in caso di controlli non superati
						File fileDcm = new File(fileName.substring(0, fileName.lastIndexOf(".")).concat(".dcm"));


						// When no .dcm file is found, activeModify runs on this record's PROGID.
						if(!fileDcm.exists()) {
							ManagementF24Utils.activeModify(record.getBigDecimal(ManagementF24ListOfProxiesView.PROGID));
						}
						// Opens the .wri and .txt files with the program the platform associates
						// with each type.
						Program.launch(fileWri.toString());

						/**
						 * Apre il file .txt
						 */
						Program.launch(fileName.toString());

					} catch (Exception e) {
						// An error here is shown for this record only, and the loop continues with
						// the next selected record.
						log.error("Errore in copia file nel percorso scelto ed esecuzione controlli per il file " + e, e);
						MessageDialog.openError(getViewViewer().getGrid().getShell(), getTitle(), e.toString() + "\n" + Messages.esportareillogpermaggioridettagli);
					}
				}
			}
			monitor.close();

			// Lists every record skipped for lacking a RIEPILOGO row, joined with "; ", for
			// example "date1-1; date2-2."
			if(errorStringList.size() != 0){
				String errorString = errorStringList.stream().collect(Collectors.joining("; "));
				MessageDialog.openError(getViewViewer().getGrid().getShell(), getTitle(), Messages.mancataconfermapercreazionetxt + ": " + errorString + ".");
			}
			// Reloads after all selected records have been handled, which also resyncs the check
			// list with row 0.
			ricarica();
		}
	}

}
