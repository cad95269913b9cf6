/*
 * Shows periodic VAT return extractions in a read-only grid and passes the selected row to the VP
 * form view after every selection change and reload. createPartControl must run first. It
 * registers the view as an event observer, which dispose removes again, and wires the selection
 * listener. Only the declaration-menu variant also gets three toolbar dialogs and the row popup.
 * Each OK-closed toolbar dialog, each popup action and sendFiltersToProvider ends in ricarica,
 * which reloads, selects the first row and publishes it. Confirm, restore and delete each work row
 * by row, so a database error on one row is shown and the remaining rows are still processed.
 */
package it.smi.adex.views.itVatDeclaration;

import it.smi.adex.Images;
import it.smi.adex.Messages;
import it.smi.adex.contentproviders.itVatDeclaration.ItVatDeclarationTransmissionProvider;
import it.smi.adex.data.DataType;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.enums.ItExtractStatusType;
import it.smi.adex.enums.ItVPReferenceEnum;
import it.smi.adex.enums.WithDescription;
import it.smi.adex.utils.Annotations;
import it.smi.adex.utils.itVatDeclaration.ITVatDeclarationCheckData;
import it.smi.adex.utils.itVatDeclaration.ITVatDeclarationUtils;
import it.smi.adex.views.mapping.AbstractExtensionProvider;
import it.smi.adex.views.mapping.AbstractExtensionView;
import it.smi.adex.widgets.GridWrapper;
import it.smi.adex.widgets.grid.export.GridExportDialog;
import it.smi.palmax.event.EventManager;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.event.Event;

import org.apache.log4j.Logger;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.nebula.jface.gridviewer.GridTableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/**
 * Extractions of the periodic VAT return (CGLQT00F). From the declaration menu (true) it lists every extraction and
 * offers extraction, XML creation and the sent files, and in the grid's popup confirm, restore and delete of the
 * selected extractions and the grid's export; from the VAT deposit (false) it shows the extraction the deposit used,
 * read-only when the deposit is. The selected row is handed to the VP form and detail views.
 */
public class ItVatDeclarationTransmissionView extends AbstractExtensionView {

	private static final Logger log = Logger.getLogger(ItVatDeclarationTransmissionView.class);

	/**
	 * The same strings name the grid columns in defineMetadata and the fields read from each row's
	 * SimpleRecord, so a key used in one place must also appear in the other.
	 */
	public static final String PROGID = "CGLQT00F.PROGID";
	public static final String ANNO = "CGLQT00F.ANNO";
	public static final String MESE = "CGLQT00F.MESE";
	public static final String TRIMESTRE = "CGLQT00F.TRIMESTRE";
	public static final String STATO = "CGLQT00F.STATO";
	public static final String PROGESTR = "CGLQT00F.PROGESTR";
	public static final String NOMEFILE = "CGLQT00F.NOMEFILE";

	/**
	 * Fired at the end of every publishSelection, after the VP form has received its new values,
	 * so listeners see the updated selection.
	 */
	private final Event<Annotations.ItVatDeclarationTransmissionChangeRecordEvent> event =
			new Event<>(new Class[] { Annotations.ItVatDeclarationTransmissionChangeRecord.class });
	/**
	 * Decides whether the toolbar and popup are created, and is passed to both the provider and
	 * the VP form.
	 */
	private final boolean calledFromItVatDeclaration;
	/**
	 * Changed only by sendFiltersToProvider and false until then; publishSelection forwards it to
	 * the VP form.
	 */
	private boolean vatDepositReadOnly;
	private final ItVatDeclarationTransmissionProvider provider;

	public ItVatDeclarationTransmissionView(boolean calledFromItVatDeclaration) {
		this.calledFromItVatDeclaration = calledFromItVatDeclaration;
		// The provider starts with a zero year and method; sendFiltersToProvider replaces them
		// with the deposit's values before reloading.
		provider = new ItVatDeclarationTransmissionProvider(calledFromItVatDeclaration, BigDecimal.ZERO, BigDecimal.ZERO);
	}

	@Override
	public void createPartControl(Composite parent) {
		super.createPartControl(parent);
		// Registered once the grid exists; dispose removes it before the view is torn down.
		EventManager.registerObserver(this);
		// Every selection change republishes, so the form follows clicks as well as reloads.
		getViewViewer().addSelectionChangedListener(e -> publishSelection());
		if (calledFromItVatDeclaration) {
			IToolBarManager tbm = getViewSite().getActionBars().getToolBarManager();
			tbm.add(action("icons/arrow_join.png", Messages.gbestrazione, () -> new ITVatDeclarationExtractDialog(getSite().getShell())));
			tbm.add(action("icons/file_change.gif", Messages.gbcreazionexml, () -> new ITVatDeclarationCreateXmlDialog(getSite().getShell())));
			tbm.add(action("icons/11020.annotate.gif", Messages.gbvisualizzaxml, () -> new ItSelectXmlFileDialog(getSite().getShell())));
			createPopup();
		}
		// Publishing once here sets up the VP form even when the grid starts empty; in that case
		// the else branch sends PROGID "0".
		publishSelection();
	}

	/**
	 * The supplier builds a new dialog on every run. The grid is reloaded only when the dialog
	 * closes with OK, so a cancelled dialog leaves the grid and selection untouched.
	 */
	private Action action(String icon, String text, java.util.function.Supplier<Dialog> dialog) {
		Action action = new Action() {
			@Override
			public void run() {
				if (dialog.get().open() == Window.OK)
					ricarica();
			}
		};
		action.setImageDescriptor(Images.getDescriptor(icon));
		action.setToolTipText(text);
		return action;
	}

	private MenuItem popupItem(Menu menu, String text, String icon) {
		MenuItem item = new MenuItem(menu, SWT.NONE);
		item.setText(text);
		item.setImage(Images.get(icon));
		return item;
	}

	private void createPopup() {
		// The popup belongs to the grid control and exists only in the declaration-menu variant;
		// the deposit variant has no row actions.
		final Menu menuPopup = new Menu(getViewViewer().getControl());
		getViewViewer().getControl().setMenu(menuPopup);
		final MenuItem popupConfirm = popupItem(menuPopup, Messages.itpopupconfirm, "icons/tick_green_big.gif");
		final MenuItem popupRestores = popupItem(menuPopup, Messages.itpopuprestores, "icons/resume.gif");
		final MenuItem popupDelete = popupItem(menuPopup, Messages.gbdelete, "icons/cross.png");
		// Export is never disabled by menuShown, so it stays available for any selection,
		// including none.
		final MenuItem popupSel = popupItem(menuPopup, Messages.esportadati, "icons/export.gif");

		menuPopup.addMenuListener(new MenuAdapter() {
			@Override
			public void menuShown(MenuEvent menuEvent) {
				// Each selected extraction can only clear a flag, so an entry is enabled only when every one allows
				// it: confirm those just extracted (blank), restore the confirmed (C), delete the blank or in anomaly (A).
				boolean abilitaconferma = true;
				boolean abilitaripristina = true;
				boolean abilitaelimina = true;
				Object[] objs = ((IStructuredSelection) getViewViewer().getSelection()).toArray();
				// Example: selecting one blank row and one C row gives confirm false (C fails),
				// restore false (blank fails) and delete false (C fails), so only export stays
				// enabled.
				for (Object obj : objs) {
					// STATO defaults to the empty string in defineMetadata, so every row has a
					// value to convert.
					ItExtractStatusType stato = ItExtractStatusType.fromValue(((SimpleRecord) obj).get(STATO).toString());
					abilitaconferma &= stato == ItExtractStatusType.B;
					abilitaripristina &= stato == ItExtractStatusType.C;
					abilitaelimina &= stato == ItExtractStatusType.B || stato == ItExtractStatusType.A;
				}
				// On an empty selection the loop never runs and all flags stay true, so the length
				// check is what disables the entries.
				popupConfirm.setEnabled(objs.length != 0 && abilitaconferma);
				popupRestores.setEnabled(objs.length != 0 && abilitaripristina);
				popupDelete.setEnabled(objs.length != 0 && abilitaelimina);
			}
		});

		popupConfirm.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent selectionEvent) {
				// A single question covers the whole selection; answering no changes nothing and
				// does not reload.
				if (!MessageDialog.openQuestion(getViewViewer().getControl().getShell(), Messages.ittrasmissioneliquidazioneiva,
						Messages.gbmsgconferma)) {
					return;
				}
				for (Object obj : ((IStructuredSelection) getViewViewer().getSelection()).toArray()) {
					SimpleRecord record = (SimpleRecord) obj;
					// A quarter's totals take its quarter (interest, VP14), a month's none, as on the VP form.
					BigDecimal periodo = ((BigDecimal) record.get(TRIMESTRE)).signum() != 0 ? (BigDecimal) record.get(TRIMESTRE) : null;
					try {
						// Totals are recomputed from the database for this PROGID and period at
						// confirmation time, not taken from the grid.
						Map<String, BigDecimal> totalMap = ITVatDeclarationUtils.calculateTotals((BigDecimal) record.get(PROGID), periodo);
						// Totals that differ from the ERP's own settlement of the period are confirmed only if the user
						// goes on; their codes are then kept with the user who forced the confirmation.
						String errori = ITVatDeclarationCheckData.checkData(totalMap, (BigDecimal) record.get(ANNO),
								periodo != null ? periodo : (BigDecimal) record.get(MESE));
						// With no differences the row is confirmed without asking; otherwise the
						// user is asked once per row, and answering no leaves that row unconfirmed
						// while the loop continues.
						if (errori.isEmpty() || MessageDialog.openQuestion(getViewViewer().getControl().getShell(),
								Messages.ittrasmissioneliquidazioneiva, Messages.itprocederecomunqueconlavalidazione)) {
							// Writes state C, the computed totals and the difference codes (empty
							// when none) onto the extraction header identified by PROGID.
							ITVatDeclarationUtils.updateHeaderValidate(ItExtractStatusType.C.getValue(), totalMap, errori,
									(BigDecimal) record.get(PROGID));
						}
					} catch (SQLException e) {
						// The error is shown per row and the loop moves on to the next selected
						// row.
						log.error("Errore in esecuzione della conferma " + e.getMessage());
						MessageDialog.openError(getViewViewer().getControl().getShell(), Messages.ittrasmissioneliquidazioneiva,
								e.getMessage());
					}
				}
				// The reload runs after the loop even when some rows failed or were skipped, so
				// the grid shows what was actually saved.
				ricarica();
			}
		});

		popupRestores.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent selectionEvent) {
				if (!MessageDialog.openQuestion(getViewViewer().getControl().getShell(), Messages.ittrasmissioneliquidazioneiva,
						Messages.gbmsgrestore)) {
					return;
				}
				// Restore sets the state back to blank and zeroes the totals the confirmation wrote.
				Map<String, BigDecimal> zeroMap = new HashMap<>();
				// One zero entry is added per VP reference value, so every total a confirmation
				// could have written is overwritten.
				for (ItVPReferenceEnum vp : ItVPReferenceEnum.values())
					zeroMap.put(vp.getValue(), BigDecimal.ZERO);
				for (Object obj : ((IStructuredSelection) getViewViewer().getSelection()).toArray()) {
					try {
						// An empty error string replaces any difference codes that a forced
						// confirmation stored.
						ITVatDeclarationUtils.updateHeaderValidate(ItExtractStatusType.B.getValue(), zeroMap, "",
								(BigDecimal) ((SimpleRecord) obj).get(PROGID));
					} catch (SQLException e) {
						log.error("Errore in esecuzione del ripristino conferma " + e.getMessage());
						MessageDialog.openError(getViewViewer().getControl().getShell(), Messages.ittrasmissioneliquidazioneiva,
								e.getMessage());
					}
				}
				ricarica();
			}
		});

		popupDelete.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent selectionEvent) {
				if (!MessageDialog.openQuestion(getViewViewer().getControl().getShell(), Messages.ittrasmissioneliquidazioneiva,
						Messages.gbmsgdelete)) {
					return;
				}
				for (Object obj : ((IStructuredSelection) getViewViewer().getSelection()).toArray()) {
					try {
						// Deletes by PROGID only; the popup enables this entry only for blank or A
						// rows.
						ITVatDeclarationUtils.deleteExtract((BigDecimal) ((SimpleRecord) obj).get(PROGID));
					} catch (SQLException e) {
						log.error("Errore in esecuzione dell'elimina " + e.getMessage());
						MessageDialog.openError(getViewViewer().getControl().getShell(), Messages.ittrasmissioneliquidazioneiva,
								e.getMessage());
					}
				}
				ricarica();
			}
		});

		popupSel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The export works on the grid as currently shown and triggers no reload.
				new GridExportDialog(GridWrapper.get(getViewViewer()), false).open();
			}
		});
	}

	/** Shows the extraction the VAT deposit of that year used with method 2 (forecasting) or 3 (actual). */
	public void sendFiltersToProvider(boolean isVatDepositReadOnly, BigDecimal year, BigDecimal methodChoice) {
		// Stored before the reload so the publishSelection inside ricarica already forwards the
		// new read-only flag.
		vatDepositReadOnly = isVatDepositReadOnly;
		provider.setFiltersSended(year, methodChoice);
		ricarica();
	}

	@Override
	protected void ricarica() {
		// The order matters: reload the data, select the first row, then publish it, so the form
		// always shows the top extraction after any change.
		super.ricarica();
		getViewViewer().getGrid().setSelection(0);
		publishSelection();
	}

	/** Hands the selected extraction (or none) to the VP form and fires the change event its views listen to. */
	private void publishSelection() {
		IStructuredSelection ss = (IStructuredSelection) getViewViewer().getSelection();
		if (!ss.isEmpty() && ss.getFirstElement() instanceof SimpleRecord) {
			SimpleRecord r = (SimpleRecord) ss.getFirstElement();
			// Example: TRIMESTRE 2 gives the quarter label followed by " 2"; TRIMESTRE 0 with MESE
			// 5 gives "5".
			String periodo = ((BigDecimal) r.get(TRIMESTRE)).signum() != 0 ? Messages.gbtrimestre + " " + r.get(TRIMESTRE) : r.get(MESE).toString();
			ItVatDeclarationVpReferenceFormView.setValLoadData(r.get(ANNO).toString(), periodo, r.get(PROGID).toString(), r.get(STATO).toString(),
					(BigDecimal) r.get(PROGESTR), calledFromItVatDeclaration, vatDepositReadOnly);
		} else {
			// Without a row, the form gets null year and period, PROGID "0", a blank state and a
			// zero extraction number.
			ItVatDeclarationVpReferenceFormView.setValLoadData(null, null, "0", "", BigDecimal.ZERO, calledFromItVatDeclaration, vatDepositReadOnly);
		}
		// Fired in both branches, so listeners are also told when the selection becomes empty.
		event.fire(new Annotations.ItVatDeclarationTransmissionChangeRecordEvent());
	}

	@Override
	protected void defineMetadata() {
		new ColumnBuilder(ANNO).withTitle(Messages.gbanno).withDataType(DataType.DECIMAL).withDefaulObjcet(BigDecimal.ZERO).withColumnWidth(55).add();
		new ColumnBuilder(MESE).withTitle(Messages.gbdamese).withDataType(DataType.DECIMAL).withDefaulObjcet(BigDecimal.ZERO).withColumnWidth(80).add();
		new ColumnBuilder(TRIMESTRE).withTitle(Messages.gbtrimestre).withDataType(DataType.DECIMAL).withDefaulObjcet(BigDecimal.ZERO).withColumnWidth(80).add();
		new ColumnBuilder(STATO).withTitle(Messages.gbstato).withDataType(DataType.STRING).withDefaulObjcet("").withColumnWidth(80).add();
		new ColumnBuilder(PROGESTR).withTitle(Messages.gbprogressivoestrazione).withDataType(DataType.DECIMAL).withDefaulObjcet(BigDecimal.ZERO).withColumnWidth(100).add();
		new ColumnBuilder(NOMEFILE).withTitle(Messages.gbprogressivofile).withDataType(DataType.STRING).withDefaulObjcet("").withColumnWidth(250).add();
		// PROGID is the row identity that all three popup actions send to the database.
		new ColumnBuilder(PROGID).withTitle(Messages.gbprogressivo).withDataType(DataType.DECIMAL).withDefaulObjcet(BigDecimal.ZERO).withColumnWidth(50)
				.isWorkfield().isIdentity().add();
	}

	@Override
	public AbstractExtensionProvider getProvider() {
		return provider;
	}

	@Override
	protected EditingSupport getMapEditingSupport(GridTableViewer viewer, int idxCol, AbstractExtensionProvider cp) {
		// No editing support is supplied, and together with checkData returning false and
		// isReadOnly returning true, cells are never edited in place; data changes only through
		// the dialogs and the popup.
		return null;
	}

	@Override
	protected boolean checkData() {
		return false;
	}

	@Override
	protected boolean isReadOnly() {
		return true;
	}

	@Override
	protected WithDescription getMappingDescription(String key) {
		return null;
	}

	@Override
	public void dispose() {
		// The observer is removed before the base class disposes the view, matching the
		// registration in createPartControl.
		EventManager.removeObserver(this);
		super.dispose();
	}
}
