/*
 * Shows the reference reclassification rows in an editable grid, filtered to one schema (CE or SP)
 * chosen by two radio buttons, and lets the user mark a single detail row, clear its links, export
 * the grid, import a mapping and check edits before saving. The constructor loads the Galileo
 * entry and title lists for both schemas. updateCellAttribute uses them to flag link values that
 * are missing from the Galileo lists, and checkData uses them to refuse bad saves.
 * createPartControl wires the popup menu, the toolbar import action and the radio buttons, then
 * applies the first filter and reloads. The selection set is shared with the provider, is emptied
 * on every reload, and decides the FLSEL checkbox. After filter changes, link deletions and
 * imports the view fires a Galileo refresh event, and it reloads on incoming reference refresh
 * events until dispose.
 */
package it.smi.adex.views.enterprisecrisis;

import it.smi.adex.Colors;
import it.smi.adex.Images;
import it.smi.adex.Messages;
import it.smi.adex.contentproviders.enterprisecrisis.ReclassifiedOfReferenceProvider;
import it.smi.adex.contentproviders.generics.GenericsContentProvider;
import it.smi.adex.data.ColumnMetadata;
import it.smi.adex.data.DataType;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.enums.EnterpriseCrisisRowStatusEnum;
import it.smi.adex.enums.EnterpriseCrisisRowTypeEnum;
import it.smi.adex.enums.WithDescription;
import it.smi.adex.utils.Annotations;
import it.smi.adex.utils.UIUtils;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.adex.utils.enterprisecrisis.EnterpriseCrisisUtils;
import it.smi.adex.views.mapping.AbstractExtensionProvider;
import it.smi.adex.views.mapping.AbstractExtensionView;
import it.smi.adex.widgets.GridWrapper;
import it.smi.adex.widgets.grid.export.GridExportDialog;
import it.smi.palmax.enums.FilterOperator;
import it.smi.palmax.event.EventManager;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import javax.event.Event;
import javax.event.Observes;

import org.apache.log4j.Logger;
import org.eclipse.e4.xwt.XWT;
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
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

public class ReclassifiedOfReferenceView extends AbstractExtensionView {
	
	public final static String ID ="it.smi.adex.v.ReclassifiedOfReference";
	private static final Logger log = Logger.getLogger(ReclassifiedOfReferenceView.class);

	private ImportAction importAction;
	
	/**
	 * Fired after a schema filter change, a link deletion and a successful import, so that
	 * observers of the Galileo reclassification refresh can update.
	 */
	private final Event<Annotations.EnterpriseCrisisGalileoReclRefreshEvent> event = new Event<>(Annotations.EnterpriseCrisisGalileoReclRefresh.class);
	
	private final String STATO_PATRIMONIALE="SP";
	private final String CONTO_ECONOMICO="CE";
	Button[] radioButtonArray;
	/**
	 * Index i of this array is the schema code for radio button i: radioButton1 maps to CE and
	 * radioButton2 maps to SP, matching the loop in createPartControl.
	 */
	final String[] orderedValues = {
		CONTO_ECONOMICO,
		STATO_PATRIMONIALE
	};
	
	//Insieme contenente i record presenti nella sezione "Riclassificato di riferimento" che sono stati selezionati
	private HashSet<SimpleRecord> refReclSelectedElementsSet = new HashSet<SimpleRecord>();
	
	/**
	 * Schema codes of the filter currently applied. It stays null until the first
	 * recalcStateFilter, is compared there to detect a change, and is read at index 0 by
	 * isEditable for the CASHFLOW rule.
	 */
	private ArrayList<String> filterAdvanced;
	
	//lista delle voci di riferimento per il CE
	private List<BigDecimal> galileoReclCeEntriesList;
	
	//lista delle voci di riferimento per il SP
	private List<BigDecimal> galileoReclSpEntriesList;
	
	//lista delle voci titolo di riferimento per il CE
	private List<BigDecimal> galileoReclCeTitleEntriesList;
	
	//lista delle voci titolo di riferimento per lo SP
	private List<BigDecimal> galileoReclSpTitleEntriesList;
	
	/**
	 * Column keys for metadata and record access. All are qualified with the CRDIR00F table except
	 * FLSEL and STATORIGA.
	 */
	public static final String FLSEL = "FLSEL";
	public static final String PROGRIGA = "CRDIR00F.PROGRIGA";
	public static final String TPSCHEMA = "CRDIR00F.TPSCHEMA";
	public static final String CODVOCE = "CRDIR00F.CODVOCE";
	public static final String DESCVOCE = "CRDIR00F.DESCVOCE";
	public static final String TPRIGA = "CRDIR00F.TPRIGA";
	public static final String STATORIGA = "STATORIGA";
	public static final String VOCECOLL = "CRDIR00F.VOCECOLL";
	public static final String VOCETOT = "CRDIR00F.VOCETOT";
	public static final String CASHFLOW = "CRDIR00F.CASHFLOW";
	
	/**
	 * Built with the set created above. The constructor then reads the set back from the provider,
	 * so that the view and the provider work on one instance.
	 */
	private AbstractExtensionProvider provider = new ReclassifiedOfReferenceProvider(refReclSelectedElementsSet);

	@SuppressWarnings("unchecked")
	public ReclassifiedOfReferenceView() {
		//Carico le voci del riclassificato di Galileo per CE e SP
		refReclSelectedElementsSet = ((ReclassifiedOfReferenceProvider)this.provider).getRefReclSelectedElementsSet();
		// Each load is followed at once by reading the entry and title lists through the same
		// getters, so the CE lists are captured before the SP load runs with the SP setting.
		EnterpriseCrisisUtils.getInfoEntriesGalileoRecl(EnterpriseCrisisUtils.getFileNameFromPreferencesPage(), SettingsUtils.getInstance().getTipoRiclassificatoCe());
		galileoReclCeEntriesList = EnterpriseCrisisUtils.getGalileoReclEntriesList();
		galileoReclCeTitleEntriesList = EnterpriseCrisisUtils.getGalileoReclTitleEntriesList();
		EnterpriseCrisisUtils.getInfoEntriesGalileoRecl(EnterpriseCrisisUtils.getFileNameFromPreferencesPage(), SettingsUtils.getInstance().getTipoRiclassificatoSp());		
		galileoReclSpEntriesList = EnterpriseCrisisUtils.getGalileoReclEntriesList();	
		galileoReclSpTitleEntriesList = EnterpriseCrisisUtils.getGalileoReclTitleEntriesList();
	}
	
	@Override
	public void createPartControl(Composite parent) {		
		super.createPartControl(parent);
		
		//Registro la view per ascoltare gli eventi di tipo EnterpriseCrisisRefReclRefresh
		EventManager.registerObserver(this);
		
		//Creo il menu pop-up
		final Menu menuPopup = new Menu(getViewViewer().getControl());
		// The popup is attached to the grid control, so it opens on right click over the rows. Its
		// items are enabled or disabled by the menu listener at the end of this method.
		getViewViewer().getControl().setMenu(menuPopup);
		// Aggiungo voce "seleziona"
		final MenuItem popupSel = new MenuItem(menuPopup, SWT.NONE);
		popupSel.setText(Messages.seleziona);
		popupSel.setImage(Images.get("icons/visible.gif"));
		// Aggiungo voce "deseleziona"
		final MenuItem popupDes = new MenuItem(menuPopup, SWT.NONE);
		popupDes.setText(Messages.deseleziona);
		popupDes.setImage(Images.get("icons/invisible.gif"));
		// Aggiungo voce elimina collegamenti
		final MenuItem popupDeleteLinks = new MenuItem(menuPopup, SWT.NONE);
		popupDeleteLinks.setText(Messages.eliminacollegamenti);
		popupDeleteLinks.setImage(Images.get("icons/cross.png"));
		// Aggiungo voce "esporta dati"
		final MenuItem popupExport = new MenuItem(menuPopup, SWT.NONE);
		popupExport.setText(Messages.esportadati);
		popupExport.setImage(Images.get("icons/export.gif"));
		
		// Creo l'icona per l'importazione del file nella sezione "Riclassificato di riferimento"
		IToolBarManager tbm = this.getViewSite().getActionBars().getToolBarManager();
		tbm.add(new Separator());
		this.importAction = new ImportAction();
		tbm.add(this.importAction);
		tbm.add(new Separator());
		
		// The two buttons are looked up by their XWT names radioButton1 and radioButton2. Their
		// order must match orderedValues.
		radioButtonArray=new Button[2];
		
		for (int i = 0; i < 2; i++) {
			Button radioButton = (Button) XWT.findElementByName(getContext(), "radioButton" + (i + 1));
			radioButtonArray[i] = radioButton;
			radioButton.addSelectionListener(new SelectionListener() {
				@Override
				public void widgetDefaultSelected(SelectionEvent e) {
				}
				@Override
				public void widgetSelected(SelectionEvent e) {
					// The reload runs only when the filter really changed and was accepted, either
					// because the provider was clean or because the user confirmed.
					if (filterApply()) {
						ricarica();
					}
				}
			});
		}
		// SWT's setSelection sends no selection event, so the first filter (CE) and the reload are
		// called explicitly. filterAdvanced is still null here, so the first filter always counts
		// as a change.
		radioButtonArray[0].setSelection(true);
		filterApply();
		ricarica();
				
		//Implemento la logica relativa all'aggiunta delle righe alla sezione rec2
		// dalla selezione effettuata con il click sulle colonne della sezione riclassificato di riferimento
		popupSel.addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Ottengo l'elenco degli elementi del primo Grid
				IStructuredSelection ss = (IStructuredSelection)getViewViewer().getSelection();
				Object[] objs = ss.toArray();
				boolean error = false;
				//Aggiungo i record selezionati
				for (Object obj : objs) {
					SimpleRecord rec = (SimpleRecord) obj;
					if (String.valueOf(rec.get(TPRIGA)).equals(EnterpriseCrisisRowTypeEnum.DT.getValue())) {
						if (refReclSelectedElementsSet.size() != 0) {
							error = true;
							break;
						} else {
							// FLSEL is also set on the record, but the checkbox is painted from
							// membership in refReclSelectedElementsSet.
							rec.set(FLSEL, true);
							refReclSelectedElementsSet.add(rec);
						}
					}
				}
				
				if (error) {
					// The old members are copied before clearing so that those rows can be
					// repainted without their checkbox.
					Object[] previous = refReclSelectedElementsSet.toArray();
					refReclSelectedElementsSet.clear();
					getViewViewer().update(previous, null);
					MessageDialog.openError(getViewViewer().getGrid().getShell(), getTitle(), Messages.selezionareunsolorecord);
				}
				// Repaints the chosen rows so that their checkbox and icons follow the new set
				// contents.
				getViewViewer().update(objs, null);
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
		
		//Implemento la logica relativa alla rimozione delle righe selezionate dalla sezione rec2
		popupDes.addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Ottengo l'elenco degli elementi
				IStructuredSelection ss = (IStructuredSelection)getViewViewer().getSelection();
				Object[] objs = ss.toArray();
				//Elemino il record selezionato
				for (Object obj : objs) {
					// Rows that were not marked are ignored by remove. FLSEL is left unchanged,
					// since painting uses set membership.
					refReclSelectedElementsSet.remove(obj);
				}
				getViewViewer().update(objs, null);
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
		
		popupDeleteLinks.addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Ottengo l'elenco degli elementi
				IStructuredSelection ss = (IStructuredSelection)getViewViewer().getSelection();
				Object[] objs = ss.toArray();
				List<BigDecimal> elementsSelected = new ArrayList<>();
				// The whole selection is refused if any row has a status other than CL. For
				// example, a CL row together with an unlinked row shows the error and clears
				// nothing.
				boolean isError = Arrays.stream(objs).anyMatch(x -> !String.valueOf(((SimpleRecord)x).get(STATORIGA)).equals(EnterpriseCrisisRowStatusEnum.CL.getValue()));
				if (!isError) {
					// Answering no returns before the reload and before the refresh event.
					if (!MessageDialog.openQuestion(getViewViewer().getGrid().getShell(),
							getTitle(), Messages.messaggioconfermaeliminacollegamenti)) {
						return;
					}
					for (Object obj : objs) {
						SimpleRecord record = (SimpleRecord) obj;
						// PROGRIGA values serve as the row keys in the UPDATE built by
						// clearConnectedEntriesRefRecl.
						elementsSelected.add((BigDecimal) record.get(PROGRIGA));
					}
					//Elimino i collegamenti per i record selezionati
					clearConnectedEntriesRefRecl(elementsSelected);
				} else {
					MessageDialog.openError(getViewViewer().getGrid().getShell(),
							getTitle(), Messages.messaggiononidoneitafunzioneeliminacollegamenti);
				}
				// Runs after a deletion and after the refusal message alike, so the grid and the
				// other observers are refreshed in both cases.
				ricarica();
				Annotations.EnterpriseCrisisGalileoReclRefreshEvent refreshEvent = new Annotations.EnterpriseCrisisGalileoReclRefreshEvent();
				event.fire(refreshEvent);
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
		
		// Implemento la logica relativa all'esportazione dei dati
		popupExport.addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				GridExportDialog ed = new GridExportDialog(GridWrapper.get(getViewViewer()),false);
				ed.open();
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
		
		// Abilito o disabilito i pulsanti del menu pop-up
		menuPopup.addMenuListener(new MenuListener() {
			
			@Override
			public void menuShown(MenuEvent menuEvent) {
				// Ottengo l'elenco degli elementi selezionati
				IStructuredSelection ss = (IStructuredSelection)getViewViewer().getSelection();
				Object[] objs = ss.toArray();
				// With no rows selected, every item is disabled. With several rows, every item is
				// enabled and the handlers check the rows. With a single row, select and deselect
				// need a DT row, and deleting links needs status CL.
				if (objs.length == 0) {
					popupSel.setEnabled(false);
					popupDes.setEnabled(false);
					popupDeleteLinks.setEnabled(false);
				} else if (objs.length > 1) {
					popupSel.setEnabled(true);
					popupDes.setEnabled(true);
					popupDeleteLinks.setEnabled(true);
				} else {
					SimpleRecord sr = (SimpleRecord)objs[0];
					if (!String.valueOf(sr.get(TPRIGA)).equals(EnterpriseCrisisRowTypeEnum.DT.getValue())) {
						popupSel.setEnabled(false);
						popupDes.setEnabled(false);
					} else {
						popupSel.setEnabled(true);
						popupDes.setEnabled(true);
					}
					if (String.valueOf(sr.get(STATORIGA)).equals(EnterpriseCrisisRowStatusEnum.CL.getValue())) {
						popupDeleteLinks.setEnabled(true);
					} else {
						popupDeleteLinks.setEnabled(false);
					}
				}
			}
			
			@Override
			public void menuHidden(MenuEvent menuEvent) {
			}
		});
	}

	@Override
	protected void defineMetadata() {
		// Column order here is the grid order. FLSEL is editable but not loaded from the data
		// source. VOCECOLL accepts at most 5 characters, digits only. PROGRIGA is the identity
		// workfield that serves as each row's key.
		new ColumnBuilder(FLSEL).withTitle(Messages.selezione).withDataType(DataType.BOOL).withDefaulObjcet(false).isEditable().isNotLoadable().withColumnWidth(80).add();
		new ColumnBuilder(CODVOCE).withTitle(Messages.voce).withDataType(DataType.DECIMAL).withDefaulObjcet(BigDecimal.ZERO).withColumnWidth(50).add();
		new ColumnBuilder(DESCVOCE).withTitle(Messages.descrizionevoce).withDataType(DataType.STRING).withDefaulObjcet("").withColumnWidth(350).add();
		new ColumnBuilder(TPRIGA).withTitle(Messages.tiporiga).withDataType(DataType.STRING).withDefaulObjcet("").withColumnWidth(100).add();
		new ColumnBuilder(STATORIGA).withTitle(Messages.statoriga).withDataType(DataType.STRING).withDefaulObjcet("").withColumnWidth(150).add();
		new ColumnBuilder(VOCECOLL).withTitle(Messages.vocedicollegamentocongalileo)
				.withDataType(DataType.STRING).withDefaulObjcet("")
				.withColumnWidth(250).withCharLimitOf(5).withOnlyNumber().isEditable().add();
		new ColumnBuilder(VOCETOT).withTitle(Messages.voceditotalizzazione).withDataType(DataType.DECIMAL).withDefaulObjcet(BigDecimal.ZERO).withColumnWidth(150).add();
		new ColumnBuilder(CASHFLOW).withTitle(Messages.cashflow).withDataType(DataType.BOOL).withDefaulObjcet(false).withColumnWidth(100).isEditable().add();
		new ColumnBuilder(PROGRIGA).withTitle(Messages.progressivo).withDataType(DataType.DECIMAL).withDefaulObjcet(BigDecimal.ZERO).withColumnWidth(100).isWorkfield().isIdentity().add();
		new ColumnBuilder(TPSCHEMA).withTitle(Messages.tiposchema).withDataType(DataType.STRING).withDefaulObjcet("").withColumnWidth(100).isWorkfield().add();
	}

	@Override
	public void updateCellAttribute(SimpleRecord element, int position, ViewerCell cell) {
		super.updateCellAttribute(element, position, cell);
		//Imposto le colonne del Grid con colori diversi a seconda del tipo riga
		switch (EnterpriseCrisisRowTypeEnum.fromValue(element.get(TPRIGA).toString())) {
			case TO:
				cell.setBackground(Colors.get("DCFFE1")); //Verde
				break;
			case TI:
				cell.setBackground(Colors.get("BFCFFF")); //Azzurro
				break;
			default:
				cell.setBackground(null);
				break;
		}
		//Imposto la descrizione nella colonna TPRIGA
		//Imposto la descrizione nella colonna STATORIGA
		for (ColumnMetadata column : element.getMetadata().getColumns()) {
			if (column.getFullFieldName().equals(TPRIGA)) {
				String rowType = element.get(TPRIGA).toString();
				// Row type is shown as value, dash and description. For example, a DT row shows
				// "DT - " followed by the DT description.
				cell.getViewerRow().setText(element.getMetadata().getMetadataIndex(TPRIGA),
						String.valueOf(EnterpriseCrisisRowTypeEnum.fromValue(rowType).getValue()) + " - " +
						EnterpriseCrisisRowTypeEnum.fromValue(rowType).getDescription());
			}
			if (column.getFullFieldName().equals(STATORIGA)) {
				String rowStatus = element.get(STATORIGA).toString();
				// When the status maps to an enum value that is the empty string, the cell is left
				// blank instead of showing " - ".
				cell.getViewerRow().setText(element.getMetadata().getMetadataIndex(STATORIGA),
						(!EnterpriseCrisisRowStatusEnum.fromValue(rowStatus).getValue().equals("")) ? 
								String.valueOf(EnterpriseCrisisRowStatusEnum.fromValue(rowStatus).getValue()) + " - " +
								EnterpriseCrisisRowStatusEnum.fromValue(rowStatus).getDescription() : "");
			}
			
			//Se il totalizzatore è 0 setto a vuoto il campo
			if (column.getFullFieldName().equals(VOCETOT)) {
				// compareTo is used because it ignores scale. "0.00" compares equal to ZERO and is
				// blanked, while equals would see a different value.
				BigDecimal totEntry = new BigDecimal(String.valueOf(element.get(VOCETOT)));
				if (totEntry.compareTo(BigDecimal.ZERO) == 0) {
					cell.getViewerRow().setText(element.getMetadata().getMetadataIndex(VOCETOT),"");
				}
			}
			
			if (column.getFullFieldName().equals(FLSEL)) {
				((GridItem) cell.getItem()).setChecked(element.getMetadata().getMetadataIndex(FLSEL), refReclSelectedElementsSet.contains(element));
				if (getProvider().isTouched(element)) {
					((GridItem) cell.getItem()).setImage(Images.get("icons/pencil.png"));					
				} else {
					((GridItem) cell.getItem()).setImage(null);
				}
			}
			
			if (column.getFullFieldName().equals(VOCECOLL)) {
				String connectedEntries = String.valueOf(element.get(VOCECOLL));
				if (!connectedEntries.equals("")) {
					// VOCECOLL may hold several entries separated by ", ", and each must parse as
					// a number. A CE row is checked against the CE list, and any other schema
					// against the SP list. For "12, 45" with 45 missing, notPresentEntries becomes
					// "45, ", and the substring trims it to "45" for the tooltip.
					String[] arrayConnectedEntries = connectedEntries.split(", ");
					boolean isError = false;
					String notPresentEntries = "";
					if (String.valueOf(element.get(TPSCHEMA)).equals("CE")) {
						for (String entry : arrayConnectedEntries) {
							if (!galileoReclCeEntriesList.contains(new BigDecimal(entry))) {
								isError = true;
								notPresentEntries = notPresentEntries + entry + ", ";
							}
						}
						if (isError) {
							((GridItem)cell.getItem()).setImage(element.getMetadata().getMetadataIndex(VOCECOLL), Images.get("icons/error.png"));
							((GridItem)cell.getItem()).setToolTipText(element.getMetadata().getMetadataIndex(VOCECOLL), 
									String.format(Messages.tooltipvocicollegatemancantiinGalileo, notPresentEntries.substring(0, notPresentEntries.length() - 2)));
						} else {
							((GridItem)cell.getItem()).setImage(element.getMetadata().getMetadataIndex(VOCECOLL), null);
							((GridItem)cell.getItem()).setToolTipText(element.getMetadata().getMetadataIndex(VOCECOLL), "");
						}
					} else {
						// SP branch, identical to the CE branch but checked against
						// galileoReclSpEntriesList.
						for (String entry : arrayConnectedEntries) {
							if (!galileoReclSpEntriesList.contains(new BigDecimal(entry))) {
								isError = true;
								notPresentEntries = notPresentEntries + entry + ", ";
							}
						}
						if (isError) {
							((GridItem)cell.getItem()).setImage(element.getMetadata().getMetadataIndex(VOCECOLL), Images.get("icons/error.png"));
							((GridItem)cell.getItem()).setToolTipText(element.getMetadata().getMetadataIndex(VOCECOLL), 
									String.format(Messages.tooltipvocicollegatemancantiinGalileo, notPresentEntries.substring(0, notPresentEntries.length() - 2)));
						} else {
							((GridItem)cell.getItem()).setImage(element.getMetadata().getMetadataIndex(VOCECOLL), null);
							((GridItem)cell.getItem()).setToolTipText(element.getMetadata().getMetadataIndex(VOCECOLL), "");
						}
					}
				} else {
					((GridItem)cell.getItem()).setImage(element.getMetadata().getMetadataIndex(VOCECOLL), null);
					((GridItem)cell.getItem()).setToolTipText(element.getMetadata().getMetadataIndex(VOCECOLL), "");
				}
			}
		}
	}
	
	@Override
	public boolean isEditable(ColumnMetadata columnMetadata, SimpleRecord sr) {
		//Non e' possibile selezionare alcuna riga o non è possibile selezionare un totalizzatore
		if (columnMetadata.getFullFieldName().equals(FLSEL) && !String.valueOf(sr.get(TPRIGA)).equals(EnterpriseCrisisRowTypeEnum.DT.getValue())) {
			return false;
		}
		// VOCECOLL is editable only on DT rows holding at most one entry. A value with a comma
		// lists several links and is locked here.
		if (columnMetadata.getFullFieldName().equals(VOCECOLL) && 
				(!String.valueOf(sr.get(TPRIGA)).equals(EnterpriseCrisisRowTypeEnum.DT.getValue()) ||
				(String.valueOf(sr.get(TPRIGA)).equals(EnterpriseCrisisRowTypeEnum.DT.getValue()) 
				 && (String.valueOf(sr.get(VOCECOLL)).contains(","))))) {
			return false;
		}
		
		if (columnMetadata.getFullFieldName().equals(CASHFLOW)) {
			// CASHFLOW is locked for every row when the SP schema is shown, and for TI rows when
			// CE is shown. filterAdvanced must already be set by filterApply before this runs.
			if (filterAdvanced.get(0).
					equals(STATO_PATRIMONIALE) ||
					(filterAdvanced.get(0).equals(CONTO_ECONOMICO)
							&&String.valueOf(sr.get(TPRIGA)).equals(EnterpriseCrisisRowTypeEnum.TI.getValue())))
				return false;
		}
		
		return true;
	}
	
	@Override
	public AbstractExtensionProvider getProvider() {
		return this.provider;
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
		//Non ascolto piu gli eventi di tipo EnterpriseCrisisRefReclRefresh
		EventManager.removeObserver(this);
		super.dispose();
	}

	@Override
	protected EditingSupport getMapEditingSupport(GridTableViewer viewer, int idxCol,
			AbstractExtensionProvider abstractExtensionProvider) {
		// No mapping editor is supplied for any column.
		return null;
	}

	@Override
	protected boolean checkData() {
		// Only modified records are checked. All errors are collected first and reported together
		// in one dialog, and returning false stops the save.
		HashSet<SimpleRecord> modified = this.provider.getModified();
		if (!modified.isEmpty()) {
			String msgError = Messages.erroreduranteilsalvataggiodeidati + "\n";
			List<BigDecimal> titleEntriesList = new ArrayList<>();
			List<BigDecimal> totalRowsList = new ArrayList<>();
			List<BigDecimal> connectedEntriesList =  new ArrayList<>();
			List<BigDecimal> notMappingEntriesList = new ArrayList<>();
			List<BigDecimal> notExistingEntriesList = new ArrayList<>();
			List<BigDecimal> duplicatedEntrysList = new ArrayList<>();
			BigDecimal rowProg;
			BigDecimal entry;
			for (SimpleRecord item : modified) {
				// Empty or multi-entry links are skipped. Any other value must parse as a
				// BigDecimal.
				if (String.valueOf(item.get(VOCECOLL)).equals("") 
						|| String.valueOf(item.get(VOCECOLL)).contains(",")) {
					continue;
				}
				String schemaType = String.valueOf(item.get(TPSCHEMA));
				String strEntry = String.valueOf(item.get(VOCECOLL));
				entry = new BigDecimal(strEntry);
				rowProg = new BigDecimal(String.valueOf(item.get(PROGRIGA)));
				
				if (!strEntry.equals("")) {
					// Counts the modified records whose VOCECOLL differs from this one, including
					// the skipped ones. If fewer than size - 1 remain, another record shares the
					// value. For example, with values 10, 10 and 20 the check leaves 1, which is
					// less than 2, so 10 is a duplicate.
					List<String> listWithoutDupl = modified.stream().map(e -> String.valueOf(e.get(VOCECOLL))).filter(x -> !x.equals(strEntry)).collect(Collectors.toList());
					if (listWithoutDupl.size() < (modified.size() - 1)) {
						duplicatedEntrysList.add(entry);
					}
				}
				
				if (EnterpriseCrisisUtils.getTotalRowsList().contains(entry)) {
					totalRowsList.add(entry);
				}
				
				// An entry already linked elsewhere is reported only if this row's own existing
				// links, found by PROGRIGA, do not contain it. Keeping a row's current link is
				// therefore not an error.
				if (!EnterpriseCrisisUtils.getConnectedEntriesMap().containsKey(rowProg) || (EnterpriseCrisisUtils.getConnectedEntriesMap().containsKey(rowProg) && 
						!EnterpriseCrisisUtils.getConnectedEntriesMap().get(rowProg).contains(strEntry))) {
					if (EnterpriseCrisisUtils.getConnectedEntriesList().contains(entry)) {
						connectedEntriesList.add(entry);
					}
				}
				
				if (EnterpriseCrisisUtils.getNotMappingEntriesList().contains(entry)) {
					notMappingEntriesList.add(entry);
				}
				
				// A CE record is checked against the CE lists, and any other schema against the SP
				// lists. A title entry is refused, and so is an entry missing from the Galileo
				// list.
				if (schemaType.equals(CONTO_ECONOMICO)) {
					if (galileoReclCeTitleEntriesList.contains(entry)) {
						titleEntriesList.add(entry);
					}
					if (!galileoReclCeEntriesList.contains(entry)) {
						notExistingEntriesList.add(entry);
					}
				} else {
					if (galileoReclSpTitleEntriesList.contains(entry)) {
						titleEntriesList.add(entry);
					}
					if (!galileoReclSpEntriesList.contains(entry)) {
						notExistingEntriesList.add(entry);
					}
				}
			}
			// Each non-empty category adds one line, formatted with its distinct entries joined by
			// ", ". The same value is listed once even if several records share it.
			msgError = msgError.concat((!duplicatedEntrysList.isEmpty()) ? String.format(Messages.erroresalvataggiosistatentandodicollegarelastessavoce, duplicatedEntrysList.stream().distinct().map(e -> e.toString()).collect(Collectors.joining(", "))) + "\n" : "");
			msgError = msgError.concat((!titleEntriesList.isEmpty()) ? String.format(Messages.erroresalvataggiopresenzavocititolo, titleEntriesList.stream().distinct().map(e -> e.toString()).collect(Collectors.joining(", "))) + "\n" : ""); 
			msgError = msgError.concat((!totalRowsList.isEmpty()) ? String.format(Messages.erroresalvataggiopresenzavocitotale, totalRowsList.stream().distinct().map(e -> e.toString()).collect(Collectors.joining(", "))) + "\n" : ""); 
			msgError = msgError.concat((!connectedEntriesList.isEmpty()) ? String.format(Messages.erroresalvataggiopresenzavocigiacollegate, connectedEntriesList.stream().distinct().map(e -> e.toString()).collect(Collectors.joining(", "))) + "\n" : "");
			msgError = msgError.concat((!notMappingEntriesList.isEmpty()) ? String.format(Messages.erroresalvataggiopresenzavocidanonmappare, notMappingEntriesList.stream().distinct().map(e -> e.toString()).collect(Collectors.joining(", "))) + "\n" : "");
			msgError = msgError.concat((!notExistingEntriesList.isEmpty()) ? String.format(Messages.erroresalvataggiopresenzavocinonesistentiingalileo, notExistingEntriesList.stream().distinct().map(e -> e.toString()).collect(Collectors.joining(", "))) + "\n" : ""); 
			if (!duplicatedEntrysList.isEmpty() || !titleEntriesList.isEmpty() || !totalRowsList.isEmpty() || !connectedEntriesList.isEmpty() || !notMappingEntriesList.isEmpty() || !notExistingEntriesList.isEmpty()) {
				MessageDialog.openError(getViewViewer().getGrid().getShell(), getTitle(), msgError);
				return false;
			}
		}
		return true;
	}

	@Override
	protected WithDescription getMappingDescription(String val) {
		return null;
	}
	
	@Override
	protected void ricarica() {
		super.ricarica();
		// The selection set is emptied on every reload: after filter changes, link deletions,
		// imports and incoming refresh events.
		getViewViewer().getGrid().setSelection(0);
		refReclSelectedElementsSet.clear();
	}
	
	private boolean recalcStateFilter() {
		ArrayList<String> filter = new ArrayList<>();
		// Rebuilt from the radio buttons, then applied as a TPSCHEMA equality filter. A radio button
		// also reports its deselection, so an unchanged schema does nothing. When the provider is
		// dirty, the user is asked once and the reload is applied only if the user confirms.
		for (int i = 0; i < radioButtonArray.length; i++) {
			if (radioButtonArray[i].getSelection()) {
				filter.add(orderedValues[i]);
			}
		}
		// On the first call filterAdvanced is null, so the new list never equals it and the filter
		// is applied.
		if (filter.equals(filterAdvanced)) {
			return false;
		}
		if (!this.provider.isDirty() || UIUtils.showReloadMessageBox(getViewViewer().getGrid().getShell())==SWT.OK) {
			filterAdvanced = filter;
			// Filters on TPSCHEMA equal to the chosen codes. The caller must still reload for the
			// new rows to appear.
			this.provider.addFilter(new GenericsContentProvider.ColumnFilter(TPSCHEMA, FilterOperator.EqualTo, filterAdvanced.toArray()));
			Annotations.EnterpriseCrisisGalileoReclRefreshEvent refreshEvent = new Annotations.EnterpriseCrisisGalileoReclRefreshEvent();
			event.fire(refreshEvent);
			return true;
		}
		// Refusing puts the radio buttons back on the schema shown, with its rows and edits.
		for (int i = 0; i < radioButtonArray.length; i++) {
			radioButtonArray[i].setSelection(filterAdvanced.contains(orderedValues[i]));
		}
		return false;
	}

	protected boolean filterApply() {
		// Returns false when the schema is unchanged or the reload was refused, and then leaves
		// the viewer untouched. Otherwise it resets the content provider, reapplies the trackers
		// and scrolls to the top, and the caller reloads.
		if (!recalcStateFilter()) {
			return false;
		}
		getViewViewer().setContentProvider(this.provider);
		GridWrapper.get(getViewViewer()).getTrackerManager().applyTrackers();
		getViewViewer().getGrid().setTopIndex(0);
		return true;
	}

	
	/**
	 * Returns the field itself, so callers see later filter changes and can alter the list.
	 */
	public ArrayList<String> getfilterAdvanced() {
		return this.filterAdvanced;
	}
	
	/**
	 * Same instance as the provider's set, so changes made through it also change the checkbox
	 * painting.
	 */
	public HashSet<SimpleRecord> getRefReclSelectedElementsSet() {
		return this.refReclSelectedElementsSet;
	}
	
	/**
	 * Called by EventManager for reference refresh events while the view is registered, from
	 * createPartControl until dispose. It listens to a different event type from the one this view
	 * fires.
	 */
	public void observerEvents(@Observes @Annotations.EnterpriseCrisisRefReclRefresh Annotations.EnterpriseCrisisRefReclRefreshEvent event) {
		//Aggiorno la view
		ricarica();
	}
	
	//Funzione per eliminare i collegamenti alle voci per i record selezionati
	private void clearConnectedEntriesRefRecl(final List<BigDecimal> elementsSelected) {
		// Sets VOCECOLL to empty in the library-qualified CRDIR00F for the given keys. For
		// example, keys 3 and 7 give "WHERE PROGRIGA IN (3, 7)".
		final String updateSql = "UPDATE " + SqlLibrary.getInstance().getFileLibraryName("CRDIR00F")  + " SET VOCECOLL = ''"
				 	 + " WHERE PROGRIGA IN (" + elementsSelected.stream().map(e -> e.toString()).collect(Collectors.joining(", ")) + ")";
			 	
        // The statement is closed by try-with-resources. An SQLException is logged and shown but
        // not rethrown, so the caller still reloads and fires its event.
        try(final PreparedStatement  ps = StatementFactory.newPreparedStatement(updateSql)){
        	ps.executeUpdate();
		} catch (SQLException ex) {
			log.error(
					"Errore in cancellazione collegamenti alle voci del riclassificato di Galileo per i record selezionati "
							+ ex + ", causato da " + updateSql);
			MessageDialog.openError(getViewViewer().getGrid().getShell(), getTitle(), ex.getMessage());
		}
			
	}
	
	class ImportAction extends Action {
		public ImportAction() {
			this.setId("importaction");
			this.setImageDescriptor(Images.getDescriptor("icons/import_arrow.png"));
			this.setToolTipText("Importa mappatura riclassificato");
		}

		@Override
		public void run() {
			// A non-zero result means at least one row is already mapped. The user must confirm,
			// and then the CE and SP rows are deleted before the import. A failed delete is only
			// logged, and the import still runs.
			if (EnterpriseCrisisUtils.getModifyRicla("").compareTo(BigDecimal.ZERO) != 0) {
				if (!MessageDialog.openQuestion(Display.getCurrent().getActiveShell(), getTitle(), 
							"Attenzione! Almeno una riga del riclassificato di riferimento è già stata mappata, "
							+"proseguendo con l'importazione verranno sovrascritte le mappature già eseguite. "
							+ "Premere si per procedere, altrimenti premere no.")) {
					return;
				} else {
					try {
						EnterpriseCrisisUtils.deleteRicla(" WHERE (TPSCHEMA = 'CE' OR TPSCHEMA = 'SP')");
					} catch (SQLException e) {
						log.error("Errore in cancellazione file riclassificato per importazione " + e.getMessage());
					}
				}
			}
			// The view is reloaded and the refresh event is fired only when the dialog returns
			// true.
			if (EnterpriseCrisisExcelDialogUtils.EnterpriseCrisisExcelDialog(true)) {
				//Ricarico la view se l'importazione è andata a buon fine
				ricarica();
				Annotations.EnterpriseCrisisGalileoReclRefreshEvent refreshEvent = new Annotations.EnterpriseCrisisGalileoReclRefreshEvent();
				event.fire(refreshEvent);
			}
		}
	}
}
