/*
 * Shows and edits the reference financial reclassification rows in a grid, where each row can be
 * linked to Galileo reclassified entries through its VOCECOLL value. The static schema code read
 * in defineMetadata decides which columns are visible and editable, and the rest of the class
 * (popup menu, cell drawing, editability, save checks) reads that same static value. A set of
 * checked detail rows is shared between the view and its provider, drawn as the FLSEL checkbox and
 * cleared on every reload. Link edits are validated in checkData against the entry lists loaded by
 * DscrReclassifiedUtils in the constructor, and the popup can blank the links of CL rows directly
 * in CRDIRT0F before reloading and firing a refresh event.
 */
package it.smi.adex.views.enterprisecrisis;

import it.smi.adex.Colors;
import it.smi.adex.Images;
import it.smi.adex.Messages;
import it.smi.adex.contentproviders.enterprisecrisis.FinancialReclassifiedOfReferenceProvider;
import it.smi.adex.data.ColumnMetadata;
import it.smi.adex.data.DataType;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.enums.DscrSchemaEnum;
import it.smi.adex.enums.EnterpriseCrisisNumDemEnum;
import it.smi.adex.enums.EnterpriseCrisisRowStatusEnum;
import it.smi.adex.enums.EnterpriseCrisisRowTypeEnum;
import it.smi.adex.enums.WithDescription;
import it.smi.adex.utils.Annotations;
import it.smi.adex.utils.adexutils.SettingsUtils;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import javax.event.Event;
import javax.event.Observes;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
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

/**
 * Grid view over CRDIRT0F rows whose behaviour switches between the T1 and T2 schema variants
 * stored in the static dscrSchema.
 */
public class FinancialReclassifiedOfReferenceView extends AbstractExtensionView{
		
	public final static String ID = "it.smi.adex.v.FinancialReclassifiedOfReference";
	private final static Logger log = Logger.getLogger(FinancialReclassifiedOfReferenceView.class);
	/**
	 * Event fired after links are deleted from the popup, so observers of the Galileo reclassified
	 * financial refresh can reload.
	 */
	private final Event<Annotations.EnterpriseCrisisGalileoReclFinancialRefreshEvent> event = new Event<Annotations.EnterpriseCrisisGalileoReclFinancialRefreshEvent>(Annotations.EnterpriseCrisisGalileoReclFinancialRefresh.class);
	/**
	 * Set of checked detail rows; it must be initialised before the provider field below, which
	 * receives it in its constructor, so these two declarations must keep their order.
	 */
	private HashSet<SimpleRecord> refReclSelectedElementsSet = new HashSet<SimpleRecord>();
	/**
	 * Static, so it is shared by every instance of this view and by the static helper and nested
	 * editor; it is assigned only in defineMetadata.
	 */
	private static DscrSchemaEnum dscrSchema;
	
	/**
	 * Combo keys for the numerator/denominator column, in enum ordinal order because EnumSet
	 * iterates that way; MapEditingSupport relies on keys[i] having ordinal i.
	 */
	static final Object[] keys = EnumSet.allOf(getNumDenClass()).toArray();
	// Selection column
	public final static String FLSEL = "FLSEL";

	// Columns
	public static final String PROGRIGA = "CRDIRT0F.PROGRIGA";
	public static final String TPSCHEMA = "CRDIRT0F.TPSCHEMA";
	public static final String CODVOCE = "CRDIRT0F.CODVOCE";
	public static final String DESCVOCE = "CRDIRT0F.DESCVOCE";
	public static final String TPRIGA = "CRDIRT0F.TPRIGA";
	public static final String TNUMDEN = "CRDIRT0F.TNUMDEN";
	public static final String STATORIGA = "STATORIGA";
	public static final String VOCECOLL = "CRDIRT0F.VOCECOLL";

	private AbstractExtensionProvider provider = new FinancialReclassifiedOfReferenceProvider(refReclSelectedElementsSet);
	/**
	 * Valid Galileo entry codes, used to flag unknown links when drawing cells and when saving.
	 */
	private List<BigDecimal> galileoReclEntryList;
	/**
	 * Galileo title entry codes, which checkData refuses as link targets.
	 */
	private List<BigDecimal> galileoReclTitleEntriesList;

	public FinancialReclassifiedOfReferenceView() {
		super();
		// Re-reads the set from the provider so the view field refers to the set the provider
		// holds, not only the one passed at construction.
		this.refReclSelectedElementsSet = ((FinancialReclassifiedOfReferenceProvider)provider).getRefReclSelectedElementsSet();
		// Loads the Galileo entry data for the configured schema name; the two getters below read
		// what this call prepared, so it must come first.
		DscrReclassifiedUtils.getInfoEntriesGalileoReclFinancial(SettingsUtils.getInstance().getNomeSchema());
		this.galileoReclEntryList = DscrReclassifiedUtils.getGalileoReclFinancialEntriesList();
		this.galileoReclTitleEntriesList = DscrReclassifiedUtils.getGalileoReclFinancialTitleEntriesList();
	}
	
	@Override
	public void createPartControl(final Composite parent) {
		super.createPartControl(parent);
		// Registers this view so observerEvents receives refresh events; dispose removes it again.
		EventManager.registerObserver(this);
		
		// GESTISCO IL TASTO DESTRO
		final Menu menuPopup = new Menu(getViewViewer().getControl());
		getViewViewer().getControl().setMenu(menuPopup);
		// Menu that is never shown; T1 items go here so they still exist and the listeners and
		// setEnabled calls below work without null checks.
		Menu menuPopupHidden = new Menu(getViewViewer().getControl());
		menuPopupHidden.setVisible(false);
		
		// Seleziona
		final MenuItem popupSel = new MenuItem(dscrSchema == DscrSchemaEnum.T2? menuPopup:menuPopupHidden, SWT.NONE);
		popupSel.setText(Messages.seleziona);
		popupSel.setImage(Images.get("icons/visible.gif"));
		
		// Deseleziona
		final MenuItem popupDes = new MenuItem(dscrSchema == DscrSchemaEnum.T2? menuPopup:menuPopupHidden, SWT.NONE);
		popupDes.setText(Messages.deseleziona);
		popupDes.setImage(Images.get("icons/invisible.gif"));
		
		// Elimina collegamenti
		final MenuItem popupDeleteLinks = new MenuItem(dscrSchema == DscrSchemaEnum.T2? menuPopup:menuPopupHidden, SWT.NONE);
		popupDeleteLinks.setText(Messages.eliminacollegamenti);
		popupDeleteLinks.setImage(Images.get("icons/cross.png"));
		
		// Esporta Dati
		final MenuItem popupExport = new MenuItem(menuPopup, SWT.NONE);
		popupExport.setText(Messages.esportadati);
		popupExport.setImage(Images.get("icons/export.gif"));
		
		// Loads the rows only after the menu items exist; the override also clears the selection
		// set.
		ricarica();
		
		// Listeners
		popupSel.addSelectionListener(new SelectionListener() {
			@Override public void widgetSelected(SelectionEvent e) {
				boolean error = false;
				IStructuredSelection ss = (IStructuredSelection) getViewViewer().getSelection();
				Object[] objs = ss.toArray();
								
				for (Object obj : objs) {
					SimpleRecord rec  = (SimpleRecord) obj;
					// Only detail (DT) rows can be checked; other row types in the selection are
					// skipped silently.
					if(String.valueOf(rec.get(TPRIGA)).equals(EnterpriseCrisisRowTypeEnum.DT.getValue())) {
						// At most one detail row may be checked. Example: with an empty set and
						// two DT rows selected, the first is added, the second finds size 1, so
						// the loop stops with an error.
						if(refReclSelectedElementsSet.size() != 0){
							error = true;
							break;
						}
						rec.set(FLSEL, true);
						refReclSelectedElementsSet.add(rec);
					}
				}
				
				if(error) {
					// On error every checked row is unchecked; the previous rows are refreshed
					// because their checkbox is drawn from set membership in updateCellAttribute.
					Object[] previous = refReclSelectedElementsSet.toArray();
					refReclSelectedElementsSet.clear();
					getViewViewer().update(previous, null);
					MessageDialog.openError(getViewViewer().getGrid().getShell(), getTitle(), Messages.selezionareunsolorecord);
				}
				// Refreshes the selected rows so their checkbox reflects the final state of the
				// set.
				getViewViewer().update(objs, null);
			}
				
			@Override public void widgetDefaultSelected(SelectionEvent e) {}
			});
		
		popupDes.addSelectionListener(new SelectionListener() {
			@Override public void widgetSelected(SelectionEvent e) {
				IStructuredSelection ss = (IStructuredSelection) getViewViewer().getSelection();
				Object[] objs = ss.toArray();
								
				for (Object obj : objs) {
					// Removing a row that is not in the set has no effect, so mixed selections are
					// fine.
					refReclSelectedElementsSet.remove(obj);
				}
				getViewViewer().update(objs, null);
			}
				
			@Override public void widgetDefaultSelected(SelectionEvent e) {}
		});
		
		popupDeleteLinks.addSelectionListener(new SelectionListener() {
			@Override public void widgetSelected(SelectionEvent e) {
				IStructuredSelection ss = (IStructuredSelection) getViewViewer().getSelection();
				Object[] objs = ss.toArray();
				List<BigDecimal> elementsSelected = new ArrayList<>();
				
				// The whole action is refused if any selected row is not in CL status; no row is
				// changed in that case.
				boolean isError = Arrays.stream(objs).anyMatch(x -> (!String.valueOf(((SimpleRecord)x).get(FinancialReclassifiedOfReferenceView.STATORIGA)).equals(EnterpriseCrisisRowStatusEnum.CL.getValue())));
				if(!isError ) {
					// Cancelling the confirmation returns before the reload and the event, leaving
					// the grid as it was.
					if (!MessageDialog.openQuestion(getViewViewer().getGrid().getShell(), getTitle(), Messages.messaggioconfermaeliminacollegamenti))
						return;
					
					for (Object obj : objs) {
						SimpleRecord record = ((SimpleRecord) obj);
						// Collects the PROGRIGA identity values used in the IN list of the update.
						elementsSelected.add((BigDecimal)(record.get(PROGRIGA)));
					}
					
					clearConnectedEntriesRefRecl(elementsSelected);
				}else {
					MessageDialog.openError(getViewViewer().getGrid().getShell(), getTitle(), Messages.messaggiononidoneitafunzioneeliminacollegamenti);
				}
				
				// Reload and event run both after a successful delete and after the status error;
				// a database error is handled inside clearConnectedEntriesRefRecl and does not
				// stop them.
				ricarica();
				Annotations.EnterpriseCrisisGalileoReclFinancialRefreshEvent refreshEvent = new Annotations.EnterpriseCrisisGalileoReclFinancialRefreshEvent();
				event.fire(refreshEvent);
			}
				
			@Override public void widgetDefaultSelected(SelectionEvent e) {}
		});
		
		popupExport.addSelectionListener(new SelectionListener() {
			@Override public void widgetSelected(SelectionEvent e) {
				GridExportDialog ed = new GridExportDialog(GridWrapper.get(getViewViewer()), false);
				ed.open();
		}

			@Override public void widgetDefaultSelected(SelectionEvent e) {}
		});
		
		menuPopup.addMenuListener(new MenuListener() {
			public void menuShown(MenuEvent e) {
				IStructuredSelection ss = (IStructuredSelection) getViewViewer().getSelection();
				Object[] objs = ss.toArray();
				// With no selection every row action is disabled; export stays enabled.
				if (objs.length == 0) {
					popupSel.setEnabled(false);
					popupDes.setEnabled(false);
					popupDeleteLinks.setEnabled(false);
				} else {
					// With several rows selected all actions are enabled, and the handlers
					// themselves enforce the DT and CL rules per row.
					if (objs.length > 1) {
						popupSel.setEnabled(true);
						popupDes.setEnabled(true);
						popupDeleteLinks.setEnabled(true);
					} else {
						SimpleRecord sr = (SimpleRecord) objs[0];
						// Select/unselect
						if (!String.valueOf(sr.get(TPRIGA)).equals(EnterpriseCrisisRowTypeEnum.DT.getValue())) {
							popupSel.setEnabled(false);
							popupDes.setEnabled(false);
						} else {
							popupSel.setEnabled(true);
							popupDes.setEnabled(true);
						}
						
						// Enable delete links only for CL status records
						if(String.valueOf(sr.get(STATORIGA)).equals(EnterpriseCrisisRowStatusEnum.CL.getValue())){
							popupDeleteLinks.setEnabled(true);
						}else {
							popupDeleteLinks.setEnabled(false);
						}
						
						// Disable Sel/unsel/delete link for T1 records
						if(String.valueOf(sr.get(TPSCHEMA)).equals(DscrSchemaEnum.T1.getValue())) {
							popupSel.setEnabled(false);
							popupDes.setEnabled(false);
							popupDeleteLinks.setEnabled(false);
						}
					}
				}
			}

			public void menuHidden(MenuEvent e) {}
		});
	}

	@Override
	protected void defineMetadata() {
		// Sets the shared static schema; every later branch on T1 or T2 depends on this line
		// running first.
		dscrSchema = DscrSchemaEnum.fromCode(SettingsUtils.getInstance().getSchemaCalcoloDscr());
		if(dscrSchema == DscrSchemaEnum.T2) {
			// In T2 the selection column is visible and editable; it is not loadable, so its value
			// comes from the view, not from the data source.
			new ColumnBuilder(FLSEL)
			.withTitle(Messages.selezione)
			.withDataType(DataType.BOOL)
			.withDefaulObjcet(Boolean.FALSE)
			.isEditable()
			.isNotLoadable()
			.withColumnWidth(80)
			.add();
		}else if(dscrSchema == DscrSchemaEnum.T1){
			// In T1 the column still exists with width 0, so index lookups on FLSEL keep resolving
			// while the user cannot see it.
			new ColumnBuilder(FLSEL)
			.withTitle(Messages.selezione)
			.withDataType(DataType.BOOL)
			.withDefaulObjcet(Boolean.FALSE)
			.isNotLoadable()
			.withColumnWidth(0)
			.add();
		}
		
		new ColumnBuilder(CODVOCE)
		.withTitle(Messages.voce)
		.withDataType(DataType.DECIMAL)
		.withDefaulObjcet(BigDecimal.ZERO)
		.withColumnWidth(50)
		.add();
		
		new ColumnBuilder(DESCVOCE)
		.withTitle(Messages.descrizionevoce)
		.withDataType(DataType.STRING)
		.withDefaulObjcet("")
		.withColumnWidth(350)
		.add();
		
		new ColumnBuilder(TPRIGA)
		.withTitle(Messages.tiporiga)
		.withDataType(DataType.STRING)
		.withDefaulObjcet("")
		.withColumnWidth(100)
		.add();
		
		// If the schema is neither T1 nor T2, FLSEL, STATORIGA, VOCECOLL and TNUMDEN are not
		// defined at all.
		if(dscrSchema == DscrSchemaEnum.T2) {
			new ColumnBuilder(STATORIGA)
			.withTitle(Messages.statoriga)
			.withDataType(DataType.STRING)
			.withDefaulObjcet("")
			.withColumnWidth(150)
			.add();
			
			// Link column: at most 5 numeric characters as typed; further editability is limited
			// in isEditable.
			new ColumnBuilder(VOCECOLL)
			.withTitle(Messages.vocedicollegamentocongalileo)
			.withDataType(DataType.STRING)
			.withDefaulObjcet("")
			.withColumnWidth(250)
			.withCharLimitOf(5)
			.withOnlyNumber()
			.isEditable()
			.add();
		}else if(dscrSchema == DscrSchemaEnum.T1) {
			// T1 hides status and link columns with width 0 but keeps them defined.
			new ColumnBuilder(STATORIGA)
			.withTitle(Messages.statoriga)
			.withDataType(DataType.STRING)
			.withDefaulObjcet("")
			.withColumnWidth(0)
			.add();
			
			new ColumnBuilder(VOCECOLL)
			.withTitle(Messages.vocedicollegamentocongalileo)
			.withDataType(DataType.STRING)
			.withDefaulObjcet("")
			.withColumnWidth(0)
			.withCharLimitOf(5)
			.withOnlyNumber()
			.isEditable()
			.add();
		}
		
		if(dscrSchema == DscrSchemaEnum.T2) {
			new ColumnBuilder(TNUMDEN)
				.withTitle(Messages.numeratoredenominatore)
				.withDataType(DataType.STRING)
				.withDefaulObjcet("")
				.withColumnWidth(200)
				.add();
		}else if(dscrSchema == DscrSchemaEnum.T1) {
			// In T1 the numerator/denominator column becomes an editable single-character mapped
			// value, edited through a read-only combo.
			new ColumnBuilder(TNUMDEN)
				.withTitle(Messages.numeratoredenominatore)
				.withDataType(DataType.STRING)
				.withDefaulObjcet("")
				.withColumnWidth(200)
				.withCharLimitOf(1)
				.isEditable()
				.isMap()
				.add();
			// Installs the combo editor directly on the grid; the column index is read after the
			// column is added above, so this line must stay after add().
			GridWrapper.get(getViewViewer()).setEditor(TNUMDEN, new MapEditingSupport(getViewViewer(), provider.getMetadata().getMetadataIndex(TNUMDEN), (FinancialReclassifiedOfReferenceProvider) getProvider()));
		}
			
		// Progressive row number, marked as identity; delete-links and checkData use it to
		// identify rows.
		new ColumnBuilder(PROGRIGA)
			.withTitle(Messages.progressivo)
			.withDataType(DataType.DECIMAL)
			.withDefaulObjcet(BigDecimal.ZERO)
			.withColumnWidth(100)
			.isWorkfield()
			.isIdentity()
			.add();
		new ColumnBuilder(TPSCHEMA)
			.withTitle(Messages.tiposchema)
			.withDataType(DataType.STRING)
			.withDefaulObjcet("")
			.withColumnWidth(100)
			.isWorkfield()
			.add();
	}

	@Override
	public void updateCellAttribute(SimpleRecord element, int position, ViewerCell cell) {
		super.updateCellAttribute(element, position, cell);

		// Background colour follows row type: TI and TO rows are tinted, any other type resets to
		// the default.
		EnterpriseCrisisRowTypeEnum type = EnterpriseCrisisRowTypeEnum.fromValue(element.get(TPRIGA).toString());
		switch (type) {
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
		
		// Loops over all columns but each branch sets text or images on one specific column index,
		// replacing the raw stored code with a readable form.
		for (ColumnMetadata column : element.getMetadata().getColumns()) {
			if(column.getFullFieldName().equals(TPRIGA)) {
				String rowType = element.get(TPRIGA).toString();
				// Shows the type as code and description, for example "DT - " followed by the enum
				// description.
				cell.getViewerRow().setText(element.getMetadata().getMetadataIndex(TPRIGA), 
						EnterpriseCrisisRowTypeEnum.fromValue(rowType).getValue() + " - " + EnterpriseCrisisRowTypeEnum.fromValue(rowType).getDescription());
			}
			if(column.getFullFieldName().equals(STATORIGA)) {
				String rowStatus = element.get(STATORIGA).toString();
				// When the status maps to an empty code the cell is left blank instead of showing
				// " - ".
				cell.getViewerRow().setText(element.getMetadata().getMetadataIndex(STATORIGA), 
						!EnterpriseCrisisRowStatusEnum.fromValue(rowStatus).getValue().equals("")? EnterpriseCrisisRowStatusEnum.fromValue(rowStatus).getValue() + " - " + EnterpriseCrisisRowStatusEnum.fromValue(rowStatus).getDescription():"");
			}
			if(column.getFullFieldName().equals(TNUMDEN)) {
				String rowStatus = element.get(TNUMDEN).toString();
				// Blank values are left untouched; non-blank ones must be an enum constant name,
				// since Enum.valueOf throws otherwise.
				if (!rowStatus.trim().isEmpty()) {
					String v = EnterpriseCrisisNumDemEnum.fromValue(rowStatus).getValue();
					String d = ((WithDescription) Enum.valueOf(getNumDenClass(), rowStatus)).getDescription();
					cell.getViewerRow().setText(element.getMetadata().getMetadataIndex(TNUMDEN),
							v + " - " + d);
				}
			}
			
			if(dscrSchema == DscrSchemaEnum.T2) {
				if(column.getFullFieldName().equals(FLSEL)) {
					((GridItem) cell.getItem()).setChecked(element.getMetadata().getMetadataIndex(FLSEL), refReclSelectedElementsSet.contains(element));
					// Pencil icon marks rows the provider reports as modified; T2 shows it on
					// FLSEL, T1 on CODVOCE.
					if (getProvider().isTouched(element)) {
						((GridItem) cell.getItem()).setImage(element.getMetadata().getMetadataIndex(FLSEL), Images.get("icons/pencil.png"));
					} else {
						((GridItem) cell.getItem()).setImage(element.getMetadata().getMetadataIndex(FLSEL), null);
					}
				}
			}
			if(dscrSchema == DscrSchemaEnum.T1) {
				if(column.getFullFieldName().equals(CODVOCE)) {
					if (getProvider().isTouched(element)) {
						((GridItem) cell.getItem()).setImage(element.getMetadata().getMetadataIndex(CODVOCE), Images.get("icons/pencil.png"));
					} else {
						((GridItem) cell.getItem()).setImage(element.getMetadata().getMetadataIndex(CODVOCE), null);
					}
				}
			}
			
			if(column.getFullFieldName().equals(VOCECOLL)) {
				String connectedEntries = String.valueOf(element.get(VOCECOLL));
				if (!connectedEntries.equals("")) {
					// Links are stored as a ", "-separated list; each part is parsed as a
					// BigDecimal.
					String[] arrayConnectedEntries = connectedEntries.split(", ");
					boolean isError = false;
					String notPresentEntries = "";
					for (String entry : arrayConnectedEntries) {
						// Entries are flagged only when the Galileo list is loaded and non-empty;
						// otherwise no link is reported missing.
						if (galileoReclEntryList != null && !galileoReclEntryList.isEmpty() && !galileoReclEntryList.contains(new BigDecimal(entry))) {
							isError = true;
							notPresentEntries += entry + ", ";
						}
					}
					// The tooltip drops the trailing ", ". Example: "12, 40" with 40 unknown
					// builds "40, " and shows "40".
					if(isError) {
						((GridItem) cell.getItem()).setImage(element.getMetadata().getMetadataIndex(VOCECOLL), Images.get("icons/error.png"));
						((GridItem) cell.getItem()).setToolTipText(element.getMetadata().getMetadataIndex(VOCECOLL), 
								String.format(Messages.tooltipvocicollegatemancantiinGalileo, notPresentEntries.substring(0, notPresentEntries.length() - 2)));
					}else {
						((GridItem) cell.getItem()).setImage(element.getMetadata().getMetadataIndex(VOCECOLL), null);
						((GridItem) cell.getItem()).setToolTipText(element.getMetadata().getMetadataIndex(VOCECOLL), "");
					}
				}else {
					((GridItem) cell.getItem()).setImage(element.getMetadata().getMetadataIndex(VOCECOLL), null);
					((GridItem) cell.getItem()).setToolTipText(element.getMetadata().getMetadataIndex(VOCECOLL), "");
				}
			}
		}
	}
	
	@Override
	public boolean isEditable(ColumnMetadata columnMetadata, SimpleRecord sr) {
		// All restrictions apply to T2 only; in T1 every column passes this check, and the TNUMDEN
		// combo applies its own rule in getComboIsEditable.
		if(dscrSchema == DscrSchemaEnum.T2) {
			if(columnMetadata.getFullFieldName().equals(FLSEL) && !String.valueOf(sr.get(TPRIGA)).equals(EnterpriseCrisisRowTypeEnum.DT.getValue())) {
				return false;
			}
			
			// The link column is editable only on DT rows whose value holds no comma, that is with
			// no link or a single one.
			if(columnMetadata.getFullFieldName().equals(VOCECOLL) && ((!String.valueOf(sr.get(TPRIGA)).equals(EnterpriseCrisisRowTypeEnum.DT.getValue())) || (String.valueOf(sr.get(TPRIGA)).equals(EnterpriseCrisisRowTypeEnum.DT.getValue())) && String.valueOf(sr.get(VOCECOLL)).contains(","))) {
				return false;
			}
		}
		
		return true;
	}
	
	@Override
	public AbstractExtensionProvider getProvider() {
		return provider;
	}
	
	@Override
	protected boolean isReadOnly() {
		return false;
	}
	
	@Override
	protected boolean isDeletable() {
		return false;
	}
	
	@Override	
	public void dispose() {
		EventManager.removeObserver(this);
		super.dispose();
	}
	
	@Override
	protected EditingSupport getMapEditingSupport(GridTableViewer viewer, int idxCol,
			AbstractExtensionProvider abstractExtensionProvider) {
		// Returns no editor here; the T1 combo editor is set directly in defineMetadata.
		return null;
	}

	@Override
	protected boolean checkData() {
		// Only rows the provider reports as modified are checked; with none, saving is allowed.
		HashSet<SimpleRecord> modified = provider.getModified();
		
		if(!modified.isEmpty()) {
			String msgError = Messages.erroreduranteilsalvataggiodeidati + "\n";
			List<BigDecimal> titleEntriesList = new ArrayList<>();
			List<BigDecimal> totalRowsList = new ArrayList<>();
			List<BigDecimal> connectedEntriesList = new ArrayList<>();
			List<BigDecimal> notExistingEntriesList = new ArrayList<>();
			List<BigDecimal> duplicatedEntrysList= new ArrayList<>();
			BigDecimal entry;
			BigDecimal rowProg;
			
			for (SimpleRecord item : modified) {
				// Only rows with exactly one link are validated; empty links and comma lists are
				// skipped.
				if(!String.valueOf(item.get(VOCECOLL)).equals("") && !String.valueOf(item.get(VOCECOLL)).contains(",")) {
					String strEntry = String.valueOf(item.get(VOCECOLL));
					entry = new BigDecimal(strEntry);
					rowProg = new BigDecimal(String.valueOf(item.get(PROGRIGA)));

					// the entry is duplicated if it occurs more than once among the modified records
					if (!String.valueOf(strEntry).equals("")) {
						// Keeps the links of the other modified rows that differ from this one.
						// Example: links "12","12","7" give, for "12", one remaining value, fewer
						// than 3-1, so 12 is a duplicate.
						List<String> listWithoutDupl = modified.stream().map(e -> String.valueOf(e.get(VOCECOLL))).filter(x -> !x.equals(strEntry)).collect(Collectors.toList());
						if (listWithoutDupl.size() < modified.size()-1)
							duplicatedEntrysList.add(entry);
					}

					// A total row cannot be a link target.
					if (DscrReclassifiedUtils.getTotalRowsFinancialList().contains(entry)) {
						totalRowsList.add(entry);
					}
					// The entry counts as already linked elsewhere unless the connected-entries
					// map already records it for this same PROGRIGA.
					if((!DscrReclassifiedUtils.getConnectedFinancialEntriesMap().containsKey(rowProg)) || ((DscrReclassifiedUtils.getConnectedFinancialEntriesMap().containsKey(rowProg)) && !DscrReclassifiedUtils.getConnectedFinancialEntriesMap().get(rowProg).contains(strEntry))) {
						if (DscrReclassifiedUtils.getConnectedFinancialEntriesList().contains(entry)) {
							connectedEntriesList.add(entry);
						}
					}
					if (galileoReclTitleEntriesList.contains(entry)) {
						titleEntriesList.add(entry);
					}
					// Any entry not among the Galileo entries is reported as non-existent.
					if (!galileoReclEntryList.contains(entry)) {
						notExistingEntriesList.add(entry);
					}
				}
			}
			
			// Each non-empty category adds one line listing its entries once each, in first-seen
			// order.
			msgError = msgError.concat((!duplicatedEntrysList.isEmpty() ? String.format(Messages.erroresalvataggiosistatentandodicollegarelastessavoce,
					duplicatedEntrysList.stream().distinct().map(e -> e.toString()).collect(Collectors.joining(", ")))
					+ "\n" : ""));
			msgError = msgError.concat((!titleEntriesList.isEmpty() ? String.format(Messages.erroresalvataggiopresenzavocititolo,
					titleEntriesList.stream().distinct().map(e -> e.toString()).collect(Collectors.joining(", ")))
					+ "\n" : ""));
			msgError = msgError.concat((!totalRowsList.isEmpty() ? String.format(Messages.erroresalvataggiopresenzavocitotale,
					totalRowsList.stream().distinct().map(e -> e.toString()).collect(Collectors.joining(", ")))
					+ "\n" : ""));
			msgError = msgError.concat((!connectedEntriesList.isEmpty() ? String.format(Messages.erroresalvataggiopresenzavocigiacollegate,
					connectedEntriesList.stream().distinct().map(e -> e.toString()).collect(Collectors.joining(", ")))
					+ "\n" : ""));
			msgError = msgError.concat((!notExistingEntriesList.isEmpty() ? String.format(Messages.erroresalvataggiopresenzavocinonesistentiingalileo,
					notExistingEntriesList.stream().distinct().map(e -> e.toString()).collect(Collectors.joining(", ")))
					+ "\n" : ""));

			// Saving proceeds only when all five lists are empty; otherwise the combined message
			// is shown and false is returned.
			if (duplicatedEntrysList.isEmpty() && titleEntriesList.isEmpty() && totalRowsList.isEmpty() && connectedEntriesList.isEmpty() && notExistingEntriesList.isEmpty())
				return true;
			else {
				MessageDialog.openError(getViewViewer().getGrid().getShell(), getTitle(), msgError);
			}
			return false;
		} else
			return true;
	}
	
	@Override
	protected WithDescription getMappingDescription (String val) {
		// Maps a stored numerator/denominator code to its enum, which supplies the description.
		return EnterpriseCrisisNumDemEnum.fromValue(val);
	}
	
	@Override 
	protected void ricarica() {
		// After the base reload the first row is selected and every check is dropped, so checks
		// never survive a reload.
		super.ricarica();
		getViewViewer().getGrid().setSelection(0);
		refReclSelectedElementsSet.clear();
	}
	
	protected void filterApply() {
		// Re-attaches the provider, reapplies the grid trackers and scrolls back to the first row.
		getViewViewer().setContentProvider(provider);
		GridWrapper.get(getViewViewer()).getTrackerManager().applyTrackers();
		getViewViewer().getGrid().setTopIndex(0);
	}
	
	public HashSet<SimpleRecord> getRefReclSelectedElementsSet() {
		return refReclSelectedElementsSet;
	}
	
	/**
	 * Reloads when the reference reclassified financial refresh event arrives.
	 */
	public void observerEvents(@Observes @Annotations.EnterpriseCrisisRefReclFinancialRefresh Annotations.EnterpriseCrisisRefReclFinancialRefreshEvent event) {
		ricarica();
	}
	
	// aux method
	static Class<EnterpriseCrisisNumDemEnum> getNumDenClass() {
		 return EnterpriseCrisisNumDemEnum.class;
	}
	
	private static boolean getComboIsEditable(ColumnMetadata columnMetadata, SimpleRecord sr) {
		// In T1 the numerator/denominator combo is editable only on DT rows; static because the
		// static nested editor calls it.
		if (dscrSchema == DscrSchemaEnum.T1 && columnMetadata.getFullFieldName().equals(TNUMDEN) && (!String.valueOf(sr.get(TPRIGA)).equals(EnterpriseCrisisRowTypeEnum.DT.getValue()))) {
			return false;
		} else
			return true;
	}
	
	// aux class
	static private class MapEditingSupport extends EditingSupport {
		private int idxCol;
		private FinancialReclassifiedOfReferenceProvider provider;
		private final ComboBoxCellEditor cbce;
		
		/**
		 * Combo index 0 is the empty choice and index i+1 is keys[i], shown as the key name plus
		 * its description when it has one.
		 */
		public MapEditingSupport(GridTableViewer viewer, int idxCol, FinancialReclassifiedOfReferenceProvider provider) {
			super(viewer);
			this.idxCol = idxCol;
			this.provider = provider;
			
			String[] items = new String[keys.length+1];
			items[0] = "";
			for (int i = 0; i < keys.length; i++) {
				if (keys[i] instanceof WithDescription)
					items[i+1] = keys[i].toString() + " - " + ((WithDescription)(keys[i])).getDescription();
				else
					items[i+1] = keys[i].toString();
			}
			cbce = new ComboBoxCellEditor(viewer.getGrid(), items, SWT.READ_ONLY);
		}
		
		@Override
		protected void setValue(Object element, Object value) {
			Assert.isTrue((element instanceof SimpleRecord) && (value instanceof Integer));
			int val = (int) value;
			// Inverse of getValue: index 0 stores "", index n stores the name of keys[n-1].
			// Example: index 3 stores keys[2], the constant with ordinal 2.
			provider.setValue(idxCol, (SimpleRecord) element, val > 0 ? keys[val-1].toString() : "");
			getViewer().update(element, null);
		}
		
		@Override
		protected Object getValue(Object element) {
			Assert.isTrue(element instanceof SimpleRecord);
			String value = (String) ((SimpleRecord) element).get(idxCol);
			// An empty code selects the empty item; otherwise ordinal+1 matches the combo index
			// built in the constructor.
			if (value.isEmpty())
				return 0;
			else
				return Enum.valueOf(getNumDenClass(), value).ordinal()+1;
		}
		
		@Override
		protected CellEditor getCellEditor(Object element) {
			return cbce;
		}

		@Override
		protected boolean canEdit(Object element) {
			SimpleRecord sr = (SimpleRecord) element;
			return getComboIsEditable(sr.getMetadata().get(idxCol), sr);
		}
	}
	
	// database querys
	
	/**
	 * This method delete the galileoReclEntry links for all records selected associated to a database table
	 * @param elementsSelected - connectedEntriesRow id
	 */
	private void clearConnectedEntriesRefRecl(List<BigDecimal> elementsSelected) {
		// Blanks VOCECOLL for each given PROGRIGA with a single UPDATE whose IN list joins the
		// identities with ", ".
		String updateSql = "UPDATE "
				+ SqlLibrary.getInstance().getFileLibraryName("CRDIRT0F")
				+ " SET VOCECOLL = ''" + " WHERE PROGRIGA IN ("
				+ elementsSelected.stream().map(e -> e.toString()).collect(Collectors.joining(", ")) + ")";
		
		// The statement is closed by try-with-resources.
		try (PreparedStatement ps = StatementFactory.newPreparedStatement(updateSql)) {
			ps.executeUpdate();
		} catch (SQLException e) {
			// Failures are logged and shown but not rethrown, so the caller still reloads and
			// fires its event.
			log.error(
					"Errore in cancellazione collegamenti alle voci del riclassificato di tesoreria di Galileo per i record selezionati "
							+ e + ", causato da " + updateSql);
			MessageDialog.openError(getViewViewer().getGrid().getShell(), getTitle(), Messages.erroreduranteilsalvataggiodeidati + "\n" + e.getMessage());
		}
	}
	
}
