/*
 * Shows the property rows that belong to one Mod347 header record in a read-only grid, and lets
 * the user add, edit, delete, export and confirm them. The header record and a confirmation flag
 * are handed in through the static setValLoadData before the view is built. The constructor reads
 * the header's CG347T0F.PROGID to create its provider, and createPartControl reads the header's
 * other fields to fill the label. The popup items and both toolbar actions open dialogs or call
 * Mod347Utils, then call ricarica. Their enablement comes from Mod347Utils.isViewEnabled applied
 * to the shared confirmation flag.
 */
package it.smi.adex.views.mod347;

import it.smi.adex.Images;
import it.smi.adex.Messages;
import it.smi.adex.contentproviders.mod347.Mod347PropertiesDataProvider;
import it.smi.adex.data.DataType;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.enums.Mod347ProgressStatusEnum;
import it.smi.adex.enums.Mod347SendTypeEnum;
import it.smi.adex.enums.WithDescription;
import it.smi.adex.utils.Annotations;
import it.smi.adex.utils.mod347.Mod347Utils;
import it.smi.adex.views.mapping.AbstractExtensionProvider;
import it.smi.adex.views.mapping.AbstractExtensionView;
import it.smi.adex.widgets.GridWrapper;
import it.smi.adex.widgets.grid.export.GridExportDialog;
import it.smi.palmax.event.EventManager;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.event.Event;
import javax.event.Observes;

import org.apache.log4j.Logger;
import org.eclipse.e4.xwt.XWT;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.nebula.jface.gridviewer.GridTableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

public class Mod347PropertiesDataView extends AbstractExtensionView {

	/** The Constant ID. */
	public static final String ID = "it.smi.adex.v.Mod347PropertiesData";
	
	/** The logger. */
	private static final Logger log = Logger.getLogger(Mod347PropertiesDataView.class);
	
	/** The provider. */
	private final AbstractExtensionProvider provider;
	
	/**
	 * Table name passed to Mod347Utils.deleteRecords by the delete handler; every grid key below
	 * except two carries this same prefix.
	 */
	private final String CG347I0F = "CG347I0F";
	/**
	 * Built with the Mod347CheckListRefresh annotation class and fired only from
	 * ConfirmDataAction, after a confirmation succeeds, so the check-list view can refresh.
	 */
	private final Event<Annotations.Mod347CheckListRefreshEvent> event = new Event<>(Annotations.Mod347CheckListRefresh.class);
	
	/** The new action. */
	private Action newAction;
	/**
	 * Kept as a field, like newAction, so setActionsEnabled can push the new enablement to the
	 * toolbar after confirmation.
	 */
	private Action confirmDataAction;
	
	// static constant
	public static final String PARTITA_IVA = "CG347I0F.NIFPROP";
	public static final String PARTITA_IVA_RAPPR = "CG347I0F.NIFRAPLEG";
	public static final String DENOMINAZIONE = "CG347I0F.DENOM";
	public static final String IMPORTO_OPERAZIONE = "CG347I0F.IMPOPER";
	public static final String SITUAZIONE_IMMOBILE = "CG347I0F.SITIMM";
	/**
	 * Unlike its neighbours this key has no table prefix; defineMetadata still declares it as a
	 * plain string column.
	 */
	public static final String DESC_SITUAZIONE_IMMOBILE = "DESC_SITUAZIONE_IMMOBILE";
	public static final String RIFERIMENTO_CATASTALE = "CG347I0F.RIFCATAS";
	public static final String TIPO_VIA = "CG347I0F.TPVIA";
	public static final String NOME_VIA = "CG347I0F.NOMEVIA";
	public static final String TIPO_NUMERAZIONE = "CG347I0F.TPNUME";
	public static final String NUMERO_CASA = "CG347I0F.NUMCASA";
	public static final String QUALIFICATORE_NUMERO = "CG347I0F.QLFNUM";
	public static final String STABILE = "CG347I0F.STABILE";
	public static final String CONDOMINIO = "CG347I0F.CONDOM";
	public static final String SCALA = "CG347I0F.SCALA";
	public static final String PIANO = "CG347I0F.PIANO";
	public static final String PORTA = "CG347I0F.PORTA";
	public static final String INDIRIZZO_COMPLEMENTARE = "CG347I0F.INDCOMPL";
	public static final String CITTA_PAESE = "CG347I0F.CITTA";
	public static final String COMUNE = "CG347I0F.COMUNE";
	public static final String CODICE_COMUNE = "CG347I0F.CODCOM";
	public static final String PROVINCIA = "CG347I0F.CODPROV";
	/**
	 * The only key taken from CG347P0F instead of CG347I0F.
	 */
	public static final String DESCRIZIONE_PROVINCIA = "CG347P0F.DESCPROV";
	public static final String CAP = "CG347I0F.CAP";
	
	/**
	 * Identity column of the grid; the delete handler reads the same "CG347I0F.PROGID" key from
	 * each selected row to build its id list.
	 */
	public static final String PROGID = "CG347I0F.PROGID";
	
	// label
	private Label header;
	
	// header
	private static SimpleRecord recHeader;
	/**
	 * Static, so every instance shares it; it is set by setValLoadData and switched to true by
	 * ConfirmDataAction once confirmation succeeds.
	 */
	private static boolean isRecOfConfirmPresent;
	
	public Mod347PropertiesDataView() {
		// Precondition: setValLoadData must already have run. With recHeader still null, this line
		// throws NullPointerException. The provider is bound to the header id read at this moment,
		// so a later setValLoadData does not retarget an existing instance.
		provider = new Mod347PropertiesDataProvider(recHeader.getBigDecimal("CG347T0F.PROGID"));
	}
	
	/**
	 * Writes both statics, so the values reach every instance, including ones already open,
	 * because all of them read these fields directly.
	 */
	public static void setValLoadData(SimpleRecord rec, boolean isRecOfConfirmPresent) {
		Mod347PropertiesDataView.recHeader = rec;
		Mod347PropertiesDataView.isRecOfConfirmPresent = isRecOfConfirmPresent;
	}

	@Override
	protected void ricarica() {
		super.ricarica();
		// After the superclass work, the first grid row is selected again, so the popup and its
		// handlers see a current selection.
		getViewViewer().getGrid().setSelection(0);
	}
	
	/* (non-Javadoc)
	 * @see it.smi.adex.views.mapping.AbstractExtensionView#createPartControl(org.eclipse.swt.widgets.Composite)
	 */
	public void createPartControl(Composite parent) {
		super.createPartControl(parent);
		
		// Makes observerEvents receive refresh events; dispose removes the registration, and the
		// two calls must stay paired.
		EventManager.registerObserver(this);
		
		getViewViewer().getGrid().setSelection(0);
		
		// The "header" label comes from the XWT context built by super.createPartControl, so this
		// lookup must follow that call.
		header = (Label) XWT.findElementByName(getContext(), "header");
		
		// Text is the year label and year, then " - " plus the send-type description only when
		// CG347T0F.TPINVIO is not blank after trimming, then " - " plus the declarant label and
		// NIF only when CG347T0F.NIFDICH is not blank. For example, a blank TPINVIO with a
		// non-blank NIFDICH gives the year part followed directly by the NIF part.
		header.setText(
				Messages.anno + " " + recHeader.getBigDecimal("CG347T0F.ANNO") + 
				(! recHeader.getString("CG347T0F.TPINVIO").trim().equals("") ?
				" - " + Mod347SendTypeEnum.fromValue(recHeader.getString("CG347T0F.TPINVIO").trim()).getDescription() : "") +
				(! recHeader.getString("CG347T0F.NIFDICH").trim().equals("") ?
				" - " + Messages.partitaivadichiarante347 + " " + recHeader.getString("CG347T0F.NIFDICH").trim() : ""));
		
		// The popup is attached to the grid control; whether its items are enabled is decided
		// again in menuShown each time it opens.
		final Menu menuPopup = new Menu(this.getViewViewer().getControl());
		this.getViewViewer().getControl().setMenu(menuPopup);
		
		// modify data record
		final MenuItem popupPropertyDataModify = new MenuItem(menuPopup, SWT.NONE);
		popupPropertyDataModify.setText(Messages.modificadati347);
		popupPropertyDataModify.setImage(Images.get(Images.EDIT));
		
		// delete data records
		final MenuItem popupPropertyDelete = new MenuItem(menuPopup, SWT.NONE);
		popupPropertyDelete.setText(Messages.elimina);
		popupPropertyDelete.setImage(Images.get(Images.DELETE));
		
		// export data record
		final MenuItem popupExportData = new MenuItem(menuPopup, SWT.NONE);
		popupExportData.setText(Messages.esportadati);
		popupExportData.setImage(Images.get(Images.EXPORT));
		
		// Each toolbar action sits between separators.
		IToolBarManager tbm = this.getViewSite().getActionBars().getToolBarManager();
		
		// add new action
		tbm.add(new Separator());
		newAction = new NewAction();
		tbm.add(newAction);
		
		tbm.add(new Separator());
		confirmDataAction = new ConfirmDataAction();
		tbm.add(confirmDataAction);
		tbm.add(new Separator());
		
		popupPropertyDataModify.addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent selectionEvent) {
				IStructuredSelection ss = (IStructuredSelection) getViewViewer().getSelection();
				// Takes the first selected element without checking the count; menuShown enables
				// this item only when exactly one row is selected.
				Object obj = ss.toArray()[0];
				
				if (obj instanceof SimpleRecord) {
					SimpleRecord record = (SimpleRecord) obj;
					
					Mod347PropertiesDataNewDialog modifyDialog = new Mod347PropertiesDataNewDialog(
							getViewViewer().getGrid().getShell(), Mod347PropertiesDataView.recHeader, record);
					int ok = modifyDialog.open();
					
					// Only an OK result triggers ricarica; Cancel leaves the grid as it is.
					if (ok == Dialog.OK) {
						ricarica();
					}
				}
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent selectionEvent) {
			}
		});
		
		popupPropertyDelete.addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent selectionEvent) {
				IStructuredSelection ss = (IStructuredSelection) getViewViewer().getSelection();
				Object[] objs = ss.toArray();
				List<BigDecimal> progIdDeleteList = new ArrayList<>();
				
				// The question is asked before any ids are collected, so answering no returns with
				// nothing changed.
				if (!MessageDialog.openConfirm(getViewViewer().getGrid().getShell(), getTitle(), Messages.messconfermacancellazioneimmobili347))
					return;
				
				for (Object obj: objs) {
					// Elements that are not SimpleRecord are skipped and add no id.
					if (obj instanceof SimpleRecord) {
						SimpleRecord record = (SimpleRecord) obj;
						
						progIdDeleteList.add(record.getBigDecimal("CG347I0F.PROGID"));
					}
				}
				
				// Limits the delete to the current header and the chosen rows. For example, header
				// PROGID 5 with rows 12 and 14 selected gives " WHERE PROGTST = 5 AND PROGID IN
				// (12, 14)".
				String whereAdd = " WHERE PROGTST = " + recHeader.getBigDecimal("CG347T0F.PROGID") +
					" AND PROGID IN (" + progIdDeleteList.stream()
					.map(e -> e.toString())
					.collect(Collectors.joining(", ")) + ")";
								
				try {
					Mod347Utils.deleteRecords(CG347I0F, whereAdd);
					
					// Runs only when the delete succeeded; on SQLException the error is logged and
					// shown, and the grid is not refreshed.
					ricarica();
				}
				catch (SQLException e) {
					log.error(e.getMessage());
					MessageDialog.openError(getViewViewer().getGrid().getShell(), getTitle(), e.getMessage());
				}
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent selectionEvent) {
			}
		});
		
		popupExportData.addSelectionListener(new SelectionListener() {

			public void widgetSelected(SelectionEvent e) {
				// Opens the export dialog on the grid wrapped by GridWrapper. menuShown never
				// changes this item, so export stays enabled even when the view is not.
				GridExportDialog ed = new GridExportDialog(GridWrapper.get(getViewViewer()),false);
				ed.open();
			}

			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
	
		menuPopup.addMenuListener(new MenuListener() {
			
			@Override
			public void menuShown(MenuEvent menuEvent) {
				IStructuredSelection ss = (IStructuredSelection) getViewViewer().getSelection();
				Object[] objs = ss.toArray();
				
				// Edit and delete are both disabled when the view is not enabled or nothing is
				// selected; the early return then skips the per-count rules below.
				if (!Mod347Utils.isViewEnabled(isRecOfConfirmPresent) ||
						objs.length == 0) {
					popupPropertyDataModify.setEnabled(false);
					popupPropertyDelete.setEnabled(false);
					
					return;
				}
				
				// Edit needs exactly one row, because its handler reads only the first element;
				// delete accepts any number of rows.
				if (objs.length == 1)
					popupPropertyDataModify.setEnabled(true);
				else
					popupPropertyDataModify.setEnabled(false);
				popupPropertyDelete.setEnabled(true);
			}
			
			@Override
			public void menuHidden(MenuEvent menuEvent) {
			}
		});
	
	}

	/* (non-Javadoc)
	 * @see it.smi.adex.views.mapping.AbstractExtensionView#defineMetadata()
	 */
	@Override
	protected void defineMetadata() {
		// Declares one ColumnBuilder per key constant, in this sequence. String columns default to
		// "", and decimal columns default to BigDecimal.ZERO.
		new ColumnBuilder(PARTITA_IVA)
		.withTitle(Messages.partitaiva)
		.withDataType(DataType.STRING)
		.withDefaulObjcet("")
		.withColumnWidth(100)
		.add();
		
		// The two message texts are joined with a carriage return to form this column's title.
		new ColumnBuilder(PARTITA_IVA_RAPPR)
		.withTitle(Messages.partitaiva + "\r" + Messages.rappresentantelegale347)
		.withDataType(DataType.STRING)
		.withDefaulObjcet("")
		.withColumnWidth(200)
		.add();
		
		new ColumnBuilder(DENOMINAZIONE)
		.withTitle(Messages.denominazione347)
		.withDataType(DataType.STRING)
		.withDefaulObjcet("")
		.withColumnWidth(200)
		.add();
		
		new ColumnBuilder(IMPORTO_OPERAZIONE)
		.withTitle(Messages.importooperazione347)
		.withDataType(DataType.DECIMAL)
		.withDefaulObjcet(BigDecimal.ZERO)
		.setAmount()
		.withColumnWidth(180)
		.add();
		
		// The numeric code is stored here, and its text is kept in the separate
		// DESC_SITUAZIONE_IMMOBILE string column.
		new ColumnBuilder(SITUAZIONE_IMMOBILE)
		.withTitle(Messages.situazioneimmobile347)
		.withDataType(DataType.DECIMAL)
		.withDefaulObjcet(BigDecimal.ZERO)
		.withColumnWidth(180)
		.add();
		
		new ColumnBuilder(DESC_SITUAZIONE_IMMOBILE)
		.withTitle(Messages.descrizionesituazioneimmobile347)
		.withDataType(DataType.STRING)
		.withDefaulObjcet("")
		.withColumnWidth(250)
		.add();
		
		new ColumnBuilder(RIFERIMENTO_CATASTALE)
		.withTitle(Messages.riferimentocatastale347)
		.withDataType(DataType.STRING)
		.withDefaulObjcet("")
		.withColumnWidth(200)
		.add();
		
		new ColumnBuilder(TIPO_VIA)
		.withTitle(Messages.tipodivia347)
		.withDataType(DataType.STRING)
		.withDefaulObjcet("")
		.withColumnWidth(100)
		.add();
		
		new ColumnBuilder(NOME_VIA)
		.withTitle(Messages.nomevia347)
		.withDataType(DataType.STRING)
		.withDefaulObjcet("")
		.withColumnWidth(200)
		.add();
		
		new ColumnBuilder(TIPO_NUMERAZIONE)
		.withTitle(Messages.tiponumerazione347)
		.withDataType(DataType.STRING)
		.withDefaulObjcet("")
		.withColumnWidth(150)
		.add();
		
		new ColumnBuilder(NUMERO_CASA)
		.withTitle(Messages.numerodicasa347)
		.withDataType(DataType.STRING)
		.withDefaulObjcet("")
		.withColumnWidth(120)
		.add();
		
		new ColumnBuilder(QUALIFICATORE_NUMERO)
		.withTitle(Messages.qualificatoredelnumero347)
		.withDataType(DataType.STRING)
		.withDefaulObjcet("")
		.withColumnWidth(200)
		.add();
		
		new ColumnBuilder(STABILE)
		.withTitle(Messages.stabile347)
		.withDataType(DataType.STRING)
		.withDefaulObjcet("")
		.withColumnWidth(100)
		.add();
		
		new ColumnBuilder(CONDOMINIO)
		.withTitle(Messages.condominio347)
		.withDataType(DataType.STRING)
		.withDefaulObjcet("")
		.withColumnWidth(100)
		.add();
		
		new ColumnBuilder(SCALA)
		.withTitle(Messages.scala347)
		.withDataType(DataType.STRING)
		.withDefaulObjcet("")
		.withColumnWidth(100)
		.add();
		
		new ColumnBuilder(PIANO)
		.withTitle(Messages.piano347)
		.withDataType(DataType.STRING)
		.withDefaulObjcet("")
		.withColumnWidth(100)
		.add();
		
		new ColumnBuilder(PORTA)
		.withTitle(Messages.porta347)
		.withDataType(DataType.STRING)
		.withDefaulObjcet("")
		.withColumnWidth(100)
		.add();
		
		new ColumnBuilder(INDIRIZZO_COMPLEMENTARE)
		.withTitle(Messages.indirizzocomplementare347)
		.withDataType(DataType.STRING)
		.withDefaulObjcet("")
		.withColumnWidth(200)
		.add();
		
		new ColumnBuilder(CITTA_PAESE)
		.withTitle(Messages.cittaopaese347)
		.withDataType(DataType.STRING)
		.withDefaulObjcet("")
		.withColumnWidth(200)
		.add();
		
		new ColumnBuilder(COMUNE)
		.withTitle(Messages.comune347)
		.withDataType(DataType.STRING)
		.withDefaulObjcet("")
		.withColumnWidth(200)
		.add();
		
		new ColumnBuilder(CODICE_COMUNE)
		.withTitle(Messages.codicecomune347)
		.withDataType(DataType.STRING)
		.withDefaulObjcet("")
		.withColumnWidth(150)
		.add();
		
		new ColumnBuilder(PROVINCIA)
		.withTitle(Messages.provincia347)
		.withDataType(DataType.STRING)
		.withDefaulObjcet("")
		.withColumnWidth(100)
		.add();
		
		new ColumnBuilder(DESCRIZIONE_PROVINCIA)
		.withTitle(Messages.descrizioneprovincia347)
		.withDataType(DataType.STRING)
		.withDefaulObjcet("")
		.withColumnWidth(200)
		.add();
		
		new ColumnBuilder(CAP)
		.withTitle(Messages.codicepostale347)
		.withDataType(DataType.STRING)
		.withDefaulObjcet("")
		.withColumnWidth(150)
		.add();
		
		// Flagged as workfield and identity; it is the per-row id that deletes and dialogs rely
		// on.
		new ColumnBuilder(PROGID)
		.withTitle(Messages.progressivo)
		.withDataType(DataType.DECIMAL)
		.withDefaulObjcet(BigDecimal.ZERO)
		.withColumnWidth(130)
		.isWorkfield()
		.isIdentity()
		.add();

	}

	@Override
	public void updateCellAttribute(SimpleRecord element, int position,
			ViewerCell cell) {
		// Adds nothing to the superclass cell formatting.
		super.updateCellAttribute(element, position, cell);
	}
	
	/* (non-Javadoc)
	 * @see it.smi.adex.views.mapping.AbstractExtensionView#getProvider()
	 */
	@Override
	public AbstractExtensionProvider getProvider() {
		// Returns the provider created in the constructor for the header id current at that time.
		return provider;
	}

	/* (non-Javadoc)
	 * @see it.smi.adex.views.mapping.AbstractExtensionView#isReadOnly()
	 */
	@Override
	protected boolean isReadOnly() {
		// The grid is never edited in place; changes go through Mod347PropertiesDataNewDialog and
		// the delete handler.
		return true;
	}

	/* (non-Javadoc)
	 * @see it.smi.adex.views.mapping.AbstractExtensionView#checkData()
	 */
	@Override
	protected boolean checkData() {
		return false;
	}

	/* (non-Javadoc)
	 * @see it.smi.adex.views.mapping.AbstractExtensionView#getMapEditingSupport(org.eclipse.nebula.jface.gridviewer.GridTableViewer, int, it.smi.adex.views.mapping.AbstractExtensionProvider)
	 */
	@Override
	protected EditingSupport getMapEditingSupport(GridTableViewer viewer,
			int idxCol, AbstractExtensionProvider provider) {
		// No in-cell editing support, which matches isReadOnly returning true.
		return null;
	}

	/* (non-Javadoc)
	 * @see it.smi.adex.views.mapping.AbstractExtensionView#getMappingDescription(java.lang.String)
	 */
	@Override
	protected WithDescription getMappingDescription(String val) {
		return null;
	}

	/**
	 * The Class NewAction.
	 */
	class NewAction extends Action {
		
		/**
		 * Instantiates a new new action.
		 */
		public NewAction() {
			setId("new");
			setImageDescriptor(Images.getDescriptor("icons/newfile_wiz.gif"));
			setToolTipText(Messages.nuovo);
		}
		
		/**
		 * Opens the dialog to insert a new property and reloads the view on OK.
		 */
		public void run() {
			
			// Passes null where the modify handler passes the selected row; this argument is the
			// only difference from the edit path.
			Mod347PropertiesDataNewDialog newDialog = new Mod347PropertiesDataNewDialog(
					getViewViewer().getGrid().getShell(),
					Mod347PropertiesDataView.recHeader, null);
			int ok = newDialog.open();
			
			if (ok == Dialog.OK) {
				ricarica();
			}
		}
		
		/**
		 * Enabled while the view is editable.
		 *
		 * @return true, if the view is enabled
		 */
		@Override
		public boolean isEnabled() {
			// Evaluated on every call, so it follows the current value of the static flag;
			// setActionsEnabled copies the result into the action's stored state.
			return Mod347Utils.isViewEnabled(isRecOfConfirmPresent);
		}
	}
	
	/**
	 * The Class ConfirmDataAction.
	 */
	class ConfirmDataAction extends Action {
		
		/**
		 * Instantiates a new confirm data action.
		 */
		public ConfirmDataAction() {
			setId("confirmData");
			setImageDescriptor(Images.getDescriptor("icons/tick_green_big.gif"));
			setToolTipText(Messages.conferma);
		}
		
		/**
		 * Confirms the properties data and updates the header totals.
		 */
		public void run() {
			try {
				// Declining the question returns before any database call.
				if (!MessageDialog.openQuestion(Display.getCurrent().getActiveShell(), getTitle(),
						Messages.messinfasediconfermadati347))
					return;
				
				Mod347Utils.getPropertiesFileInfo(recHeader.getBigDecimal("CG347T0F.PROGID"));
				
				// The two placeholders are filled by the next call's last two arguments: first the
				// property record count, then the operations total amount.
				String fieldsName = " SET NTOTIMM = ?, IMPTOTALC = ? ";
				
				Mod347Utils.updateHeaderFile(recHeader.getBigDecimal("CG347T0F.PROGID"), 
						fieldsName, Mod347Utils.getPropertiesRecCount(),
						Mod347Utils.getOperationsTotalAmountCommPremisesRental());
				
				// The header status is set to CI only after the totals have been written. A
				// SQLException in either step jumps to the catch block before the flag changes.
				Mod347Utils.confirmData(recHeader.getBigDecimal("CG347T0F.PROGID"), Mod347ProgressStatusEnum.CI);
				// The flag is flipped before setActionsEnabled, so both isEnabled overrides read
				// the confirmed state.
				isRecOfConfirmPresent = true;
				setActionsEnabled();
				
				ricarica();
				
				// The check-list filter is set from the header before the refresh event fires, so
				// observers see the updated filter.
				Mod347ChecklistView.setFilter(recHeader, false);
				
				// Update check list view
				Annotations.Mod347CheckListRefreshEvent refreshCheckList = new Annotations.Mod347CheckListRefreshEvent();
				
				event.fire(refreshCheckList);
			} catch (SQLException e) {
				log.error(e.getMessage());
				MessageDialog.openError(getViewViewer().getGrid().getShell(), getTitle(), e.getMessage());
			}
		}
		
		/**
		 * Enabled while the view is editable.
		 *
		 * @return true, if the view is enabled
		 */
		@Override
		public boolean isEnabled() {
			return Mod347Utils.isViewEnabled(isRecOfConfirmPresent);
		}
	}
	
	private void setActionsEnabled() {
		// Re-reads each action's overridden isEnabled and stores it through setEnabled, which
		// notifies listeners such as the toolbar contribution.
		newAction.setEnabled(newAction.isEnabled());
		confirmDataAction.setEnabled(confirmDataAction.isEnabled());
	}

	public void observerEvents(@Observes @Annotations.Mod347PropertiesDataRefresh Annotations.Mod347PropertiesDataRefreshEvent event) {
		// Any Mod347PropertiesDataRefresh event triggers ricarica; the event object itself is not
		// read.
		ricarica();
	}

	@Override
	public void dispose() {
		// Unregisters before the superclass disposes, so no refresh event reaches a disposed view.
		EventManager.removeObserver(this);
		
		super.dispose();
	}
}
