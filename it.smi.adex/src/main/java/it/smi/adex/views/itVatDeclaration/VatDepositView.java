/*
 * Shows one row per year of VAT deposit extraction data and lets the user filter rows by status,
 * extract, confirm, unlock, delete and export. The row list comes from a VatDepositProvider held
 * in the provider field, and a status filter is pushed into it from three checkboxes. Every change
 * of the current row hands that record to VatDepositFormView with a read-only flag, then fires a
 * change-record event so listeners can reload. Each menu action ends by calling ricarica(), and an
 * observed refresh event does the same, which keeps the grid and the form in step after writes.
 */
package it.smi.adex.views.itVatDeclaration;

import it.smi.adex.Colors;
import it.smi.adex.Images;
import it.smi.adex.Messages;
import it.smi.adex.contentproviders.generics.GenericsContentProvider;
import it.smi.adex.contentproviders.itVatDeclaration.VatDepositProvider;
import it.smi.adex.data.DataType;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.enums.VatDepositErrorMsgEnum;
import it.smi.adex.enums.VatDepositStatusTypeEnum;
import it.smi.adex.enums.WithDescription;
import it.smi.adex.utils.Annotations;
import it.smi.adex.utils.UIUtils;
import it.smi.adex.utils.itVatDeclaration.VatDepositUtils;
import it.smi.adex.views.mapping.AbstractExtensionProvider;
import it.smi.adex.views.mapping.AbstractExtensionView;
import it.smi.adex.widgets.GridWrapper;
import it.smi.adex.widgets.grid.export.GridExportDialog;
import it.smi.palmax.enums.FilterOperator;
import it.smi.palmax.event.EventManager;
import it.smi.palmax.widgets.basic.CCheckBox;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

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
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

public class VatDepositView extends AbstractExtensionView {

	public static final String ID = "it.smi.adex.v.VatDepositView";

	private static final Logger log = Logger.getLogger(VatDepositView.class);

	/**
	 * Fired with a VatDepositChangeRecordEvent after each change of the current row, and also when
	 * a reload leaves the grid empty.
	 */
	private final Event<Annotations.VatDepositChangeRecordEvent> event = new Event<Annotations.VatDepositChangeRecordEvent>(new Class[] { Annotations.VatDepositChangeRecord.class });

	/**
	 * Fully qualified field names shared by the column metadata, the record lookups and the status
	 * filter.
	 */
	public static final String ANNO = "CGLQC00F.ANNO";

	public static final String STATO = "CGLQC00F.STATO";

	public static final String METODO = "CGLQC00F.MTDACC";

	public static final String ERRORI = "CGLQC00F.ERRORI";

	public static final String PROG_LIQ_METODO_PREVISIONALE = "CGLQC00F.PROGMTPREV";

	public static final String PROG_LIQ_METODO_EFFETTIVO = "CGLQC00F.PROGMTEFF";

	public static final String UTENTE_CONFERMA = "CGLQC00F.UTENCONF";

	public static final String DATA_ORA_CONFERMA = "CGLQC00F.DTORACONF";

	/**
	 * The three status checkboxes chxState1..chxState3, index-aligned with orderedValues.
	 */
	private CCheckBox[] checks;

	private Button applyFilterButton;

	/**
	 * Status value for each checkbox position: chxState1 filters on B, chxState2 on A, chxState3
	 * on C.
	 */
	private final String[] orderedValues = {
			VatDepositStatusTypeEnum.B.getValue(),
			VatDepositStatusTypeEnum.A.getValue(),
			VatDepositStatusTypeEnum.C.getValue() };

	private Action extractAction;

	private Image confirmImage = Images.get(Images.CONFIRM);

	private Image restoreImage = Images.get(Images.RIPRISTINA);

	private Image deleteImage = Images.get(Images.DELETE);

	private Image exportImage = Images.get(Images.EXPORT);

	private Image warningImage = Images.get(Images.WARNING);

	/**
	 * Created at the top of createPartControl and returned by getProvider(); also the target of
	 * the status filter.
	 */
	private AbstractExtensionProvider provider;

	/**
	 * After the base reload, selects row 0 and syncs the form with it. When nothing can be
	 * selected, it still fires the change event so listeners hear of the empty grid.
	 */
	@Override
	protected void ricarica() {
		super.ricarica();
		getViewViewer().getGrid().setSelection(0);
		IStructuredSelection ss = (IStructuredSelection) getViewViewer()
				.getSelection();
		if (!ss.isEmpty()) {
			Object obj = ss.toArray()[0];
			if (obj instanceof SimpleRecord) {
				SimpleRecord record = (SimpleRecord) obj;
				// A row whose status is C is loaded read-only in the form.
				boolean isReadOnlyCondition = record.getString(STATO).trim()
						.equals(VatDepositStatusTypeEnum.C.getValue());

				VatDepositFormView.setValLoadData(record, isReadOnlyCondition);
				Annotations.VatDepositChangeRecordEvent changeRecord = new Annotations.VatDepositChangeRecordEvent();
				event.fire(changeRecord);
			}
		}
		else {
			Annotations.VatDepositChangeRecordEvent changeRecord = new Annotations.VatDepositChangeRecordEvent();
			event.fire(changeRecord);
		}
	}

	@Override
	public void createPartControl(Composite parent) {
		// Assigned before super.createPartControl so getProvider() already returns it if the base
		// setup asks for it.
		provider = new VatDepositProvider();
		super.createPartControl(parent);

		// Lets observerEvents receive refresh events; dispose() removes this registration.
		EventManager.registerObserver(this);

		// Only informs the user here; the extract action itself refuses to run while the module is
		// expired.
		if (VatDepositUtils.isModuleExpired()) {
			MessageDialog
			.openInformation(
					getViewViewer().getGrid().getShell(),
					getTitle(),
					Messages.licenzascadutaalcunefunzionalitanonsarannodisponibili);
		}

		getViewViewer().getGrid().setSelection(0);

		// Popup menu
		Menu menuPopup = new Menu(getViewViewer().getControl());
		getViewViewer().getControl().setMenu(menuPopup);

		// Confirm, unlock and delete are enabled per selection in menuShown. Export is never
		// disabled.
		MenuItem popupConfirm = new MenuItem(menuPopup, SWT.NONE);
		popupConfirm.setText(Messages.confermaacconto);
		popupConfirm.setImage(confirmImage);

		MenuItem popupEnableModify = new MenuItem(menuPopup, SWT.NONE);
		popupEnableModify.setText(Messages.itpopuprestores);
		popupEnableModify.setImage(restoreImage);

		MenuItem popupDelete = new MenuItem(menuPopup, SWT.NONE);
		popupDelete.setText(Messages.eliminaacconto);
		popupDelete.setImage(deleteImage);

		MenuItem popupExport = new MenuItem(menuPopup, SWT.NONE);
		popupExport.setText(Messages.esportadati);
		popupExport.setImage(exportImage);


		final IToolBarManager tbm = getViewSite().getActionBars()
				.getToolBarManager();

		tbm.add(new Separator());

		extractAction = new ExtractAction();
		tbm.add(extractAction);

		tbm.add(new Separator());

		// Popup menu listener
		menuPopup.addMenuListener(new MenuListener() {
			// Scans every selected record. Confirm turns off if any row is A or C, unlock stays on
			// only if every row is C, and delete turns off if any row is C. Example: rows in B and
			// C give confirm off, unlock off (B is not C) and delete off.
			public void menuShown(MenuEvent e) {
				boolean enableDelete = true;
				boolean enableModify = true;
				boolean enableConfirm = true;
				IStructuredSelection ss = (IStructuredSelection) getViewViewer()
						.getSelection();
				Object[] objs = ss.toArray();
				if (objs.length != 0) {
					for (Object obj : objs) {
						if (obj instanceof SimpleRecord) {
							SimpleRecord record = (SimpleRecord) obj;
							if (((String) record.get(VatDepositView.STATO))
									.trim().equals(
											VatDepositStatusTypeEnum.A
											.getValue())
											|| ((String) record.get(VatDepositView.STATO))
											.trim()
											.equals(
													VatDepositStatusTypeEnum.C
													.getValue())) {
												enableConfirm = false;
											}
							if (!((String) record.get(VatDepositView.STATO))
									.trim().equals(
											VatDepositStatusTypeEnum.C
											.getValue())) {
								enableModify = false;
							}
							if (((String) record.get(VatDepositView.STATO))
									.trim().equals(
											VatDepositStatusTypeEnum.C
											.getValue())) {
								enableDelete = false;
							}
						}
					}

					popupConfirm.setEnabled(enableConfirm);
					popupEnableModify.setEnabled(enableModify);
					popupDelete.setEnabled(enableDelete);
				}
				else {
					// An empty selection leaves none of the three record actions usable.
					popupConfirm.setEnabled(false);
					popupEnableModify.setEnabled(false);
					popupDelete.setEnabled(false);
				}
			}

			public void menuHidden(MenuEvent e) {
			}
		});

		// Confirm popup menu listener
		popupConfirm.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				// Nothing is written unless the user answers yes to the confirmation question.
				if (!MessageDialog
						.openQuestion(getViewViewer().getGrid().getShell(),
								VatDepositView.this.getTitle(),
								Messages.messinfasediconfermadati347)) {
					return;
				}

				IStructuredSelection ss = (IStructuredSelection) getViewViewer()
						.getSelection();
				Object[] objs = ss.toArray();

				boolean showMessage = false;
				// Both maps are rebuilt for each record, so one record's values never reach
				// another's confirmExtraction call.
				Map<String, BigDecimal> mapInfoVatDep = new HashMap<String, BigDecimal>();
				Map<String, BigDecimal> mapInfoFromSaveToDb = new HashMap<String, BigDecimal>();

				for (Object obj : objs) {
					if (obj instanceof SimpleRecord) {
						SimpleRecord record = (SimpleRecord) obj;
						mapInfoVatDep.clear();
						mapInfoFromSaveToDb.clear();

						// The forecasting progressive is read with 98 and turned into save values.
						// The actual progressive is then read with 99 and merged into the same
						// map, so one confirmExtraction call gets both sets.
						mapInfoVatDep = VatDepositUtils
								.getInfoForecastingAndActualMethod(
										record.getBigDecimal(PROG_LIQ_METODO_PREVISIONALE),
										new BigDecimal(98));

						mapInfoFromSaveToDb = VatDepositUtils
								.setValuesMethodForecastingAndActual(
										true,
										null,
										null,
										null,
										null,
										mapInfoVatDep,
										new BigDecimal(98));
						mapInfoVatDep.clear();

						mapInfoVatDep = VatDepositUtils
								.getInfoForecastingAndActualMethod(
										record.getBigDecimal(PROG_LIQ_METODO_EFFETTIVO),
										new BigDecimal(99));

						mapInfoFromSaveToDb
						.putAll(VatDepositUtils
								.setValuesMethodForecastingAndActual(
										true,
										null,
										null,
										null,
										null,
										mapInfoVatDep,
										new BigDecimal(99)));

						// Save the extraction account data
						boolean isOk = VatDepositUtils.confirmExtraction(
								record.getBigDecimal(ANNO), mapInfoFromSaveToDb);
						// Failures are only collected here, so the remaining records are still
						// processed and at most one error dialog appears.
						if (!isOk) {
							showMessage = true;
						}
					}
				}

				if (showMessage) {
					MessageDialog
					.openError(
							getViewViewer().getGrid().getShell(),
							VatDepositView.this.getTitle(),
							Messages.erroreduranteloperazionediconferma);
				}

				// Refresh view
				VatDepositView.this.ricarica();
			}

			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

		// Unlock extraction popup menu listener
		popupEnableModify.addSelectionListener(new SelectionListener() {

			// Unlocks the extraction of each selected record's year, showing one error dialog if
			// any unlock fails, then reloads.
			public void widgetSelected(SelectionEvent e) {
				if (!MessageDialog.openQuestion(getViewViewer().getGrid()
						.getShell(), VatDepositView.this.getTitle(),
						Messages.messaggioconfermasbloccoaccontoiva)) {
					return;
				}

				IStructuredSelection ss = (IStructuredSelection) getViewViewer()
						.getSelection();
				Object[] objs = ss.toArray();

				boolean showMessage = false;
				for (Object obj : objs) {
					if (obj instanceof SimpleRecord) {
						SimpleRecord record = (SimpleRecord) obj;
						BigDecimal year = record.getBigDecimal(ANNO);
						// Unlock the extraction for the selected year
						boolean isOk = VatDepositUtils.unlockExtraction(year);
						if (!isOk) {
							showMessage = true;
						}
					}
				}

				if (showMessage) {
					MessageDialog.openError(getViewViewer().getGrid()
							.getShell(), VatDepositView.this.getTitle(),
							Messages.errorenellaproceduradisbloccoaccontoiva);
				}

				// Refresh view
				VatDepositView.this.ricarica();
			}

			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

		// Delete extraction account popup menu listener
		popupDelete.addSelectionListener(new SelectionListener() {

			// Deletes each selected record through VatDepositUtils.deleteExtraction, shows one
			// error dialog if any delete fails, then reloads.
			public void widgetSelected(SelectionEvent e) {
				if (!MessageDialog.openQuestion(getViewViewer().getGrid()
						.getShell(), VatDepositView.this.getTitle(),
						Messages.messaggioconfermacancellazioneaccontoiva)) {
					return;
				}

				IStructuredSelection ss = (IStructuredSelection) getViewViewer()
						.getSelection();
				Object[] objs = ss.toArray();

				boolean showMessage = false;
				for (Object obj : objs) {
					if (obj instanceof SimpleRecord) {
						SimpleRecord record = (SimpleRecord) obj;
						// Delete the extraction account
						boolean isOk = VatDepositUtils
								.deleteExtraction(record);
						if (!isOk) {
							showMessage = true;
						}
					}
				}

				if (showMessage) {
					MessageDialog.openError(getViewViewer().getGrid()
							.getShell(), VatDepositView.this.getTitle(),
							Messages.errorenellaproceduradicancellazione);
				}

				// Refresh view
				VatDepositView.this.ricarica();
			}

			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

		// Export data popup menu listener
		popupExport.addSelectionListener(new SelectionListener() {

			// Exports whatever the grid currently holds, whatever the selection.
			public void widgetSelected(SelectionEvent e) {
				GridExportDialog ed = new GridExportDialog(
						GridWrapper.get(getViewViewer()), false);
				ed.open();
			}

			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

		// check listener
		SelectionAdapter stateSelectionAdapter = new SelectionAdapter() {
			// Runs after the checkbox has already toggled itself. CTRL checks every visible box,
			// and SHIFT leaves only the clicked box checked. Any click re-enables the apply
			// button, because the filter no longer matches the boxes.
			@Override
			public void widgetSelected(SelectionEvent e) {
				CCheckBox chx = (CCheckBox) e.widget;
				if ((e.stateMask & SWT.CTRL) != 0) {
					selectAllCheck();
				}
				else if ((e.stateMask & SWT.SHIFT) != 0) {
					deselectAllCheck();
					chx.setSelection(true);
				}
				setFilterApplied(false);
			}
		};

		// The loop assumes the layout defines exactly chxState1..3 and lblState1..3, so a missing
		// name makes findElementByName return null and the next call fails.
		checks = new CCheckBox[3];

		for (int i = 0; i < 3; i++) {
			CCheckBox chx = (CCheckBox) XWT.findElementByName(getContext(),
					"chxState" + (i + 1));
			chx.addSelectionListener(stateSelectionAdapter);
			chx.setToolTipText(Messages.ittooltipcheck);

			checks[i] = chx;

			Label lbl = (Label) XWT.findElementByName(getContext(), "lblState"
					+ (i + 1));
			lbl.setToolTipText(Messages.ittooltipcheck);
			lbl.addMouseListener(new MouseAdapter() {
				// Clicking a label mirrors clicking its checkbox. Labels do not toggle by
				// themselves, so a plain click flips the box in code.
				public void mouseDown(MouseEvent e) {
					if ((e.stateMask & SWT.CTRL) != 0) {
						selectAllCheck();
					}
					else if ((e.stateMask & SWT.SHIFT) != 0) {
						deselectAllCheck();
						chx.setSelection(true);
					}
					else {
						chx.setSelection(!chx.getSelection());
					}
					setFilterApplied(false);
				}
			});
		}

		// The filter only changes when this button is pressed; checkbox clicks just enable it.
		applyFilterButton = (Button) XWT.findElementByName(getContext(),
				"applyFilterButton");
		applyFilterButton.addSelectionListener(new SelectionListener() {

			// filterApply already reloads through recalcStateFilter; this call reloads once more
			// afterwards.
			public void widgetSelected(SelectionEvent e) {
				filterApply();
				ricarica();
			}

			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

		// Listener for grid selection
		getViewViewer().getGrid().addSelectionListener(
				new SelectionListener() {
					// Same sync as in ricarica, but only the first selected row drives the form,
					// and an empty selection fires nothing.
					public void widgetSelected(SelectionEvent e) {
						IStructuredSelection ss = (IStructuredSelection) getViewViewer()
								.getSelection();
						if (!ss.isEmpty()) {
							Object obj = ss.toArray()[0];
							if (obj instanceof SimpleRecord) {
								SimpleRecord record = (SimpleRecord) obj;
								boolean isReadOnlyCondition = record.getString(
										STATO).trim().equals(
												VatDepositStatusTypeEnum.C
												.getValue());
								VatDepositFormView.setValLoadData(record,
										isReadOnlyCondition);
								Annotations.VatDepositChangeRecordEvent changeRecord = new Annotations.VatDepositChangeRecordEvent();
								event.fire(changeRecord);
							}
						}
					}

					public void widgetDefaultSelected(SelectionEvent e) {
					}
				});

		// Pushes the initial row to the form once the view is built, since the earlier
		// setSelection(0) raises no selection event.
		IStructuredSelection ss = (IStructuredSelection) getViewViewer().getSelection();

		if (!ss.isEmpty()) {
			Object obj = ss.toArray()[0];
			if (obj instanceof SimpleRecord) {
				SimpleRecord record = (SimpleRecord) obj;
				boolean isReadOnlyCondition = record.getString(STATO).trim()
						.equals(VatDepositStatusTypeEnum.C.getValue());

				VatDepositFormView.setValLoadData(record,
						isReadOnlyCondition);
				Annotations.VatDepositChangeRecordEvent changeRecord = new Annotations.VatDepositChangeRecordEvent();
				event.fire(changeRecord);
			}
		}

	}

	/**
	 * Only the year and status columns have a width. The other six have width zero and are work
	 * fields, so their values stay on each record for the menu actions and the status cell's
	 * tooltip.
	 */
	@Override
	protected void defineMetadata() {
		// year
		new ColumnBuilder(ANNO)
		.withTitle(Messages.anno)
		.withDataType(DataType.DECIMAL)
		.withDefaulObjcet(BigDecimal.ZERO)
		.withColumnWidth(100)
		.add();

		// status
		new ColumnBuilder(STATO)
		.withTitle(Messages.stato)
		.withDataType(DataType.STRING)
		.withDefaulObjcet("")
		.withColumnWidth(150)
		.add();

		// VAT deposit method
		new ColumnBuilder(METODO)
		.withTitle(Messages.metodoacconto)
		.withDataType(DataType.DECIMAL)
		.withDefaulObjcet(BigDecimal.ZERO)
		.withColumnWidth(0)
		.isWorkfield()
		.add();

		// Error message extraction account
		new ColumnBuilder(ERRORI)
		.withTitle(Messages.errori)
		.withDataType(DataType.STRING)
		.withDefaulObjcet("")
		.withColumnWidth(0)
		.isWorkfield()
		.add();

		// Progressive forecasting method liquidation operation
		new ColumnBuilder(PROG_LIQ_METODO_PREVISIONALE)
		.withTitle(Messages.progressivo)
		.withDataType(DataType.DECIMAL)
		.withDefaulObjcet(BigDecimal.ZERO)
		.withColumnWidth(0)
		.isWorkfield()
		.add();

		// Progressive actual method liquidation operation
		new ColumnBuilder(PROG_LIQ_METODO_EFFETTIVO)
		.withTitle(Messages.progressivo)
		.withDataType(DataType.DECIMAL)
		.withDefaulObjcet(BigDecimal.ZERO)
		.withColumnWidth(0)
		.isWorkfield()
		.add();

		// User confirmed the liquidation operation
		new ColumnBuilder(UTENTE_CONFERMA)
		.withTitle(Messages.gbutente)
		.withDataType(DataType.STRING)
		.withDefaulObjcet("")
		.withColumnWidth(0)
		.isWorkfield()
		.add();

		// Date/time confirmation of the liquidation operation
		new ColumnBuilder(DATA_ORA_CONFERMA)
		.withTitle(Messages.gbdataora)
		.withDataType(DataType.DECIMAL)
		.withDefaulObjcet(BigDecimal.ZERO)
		.withColumnWidth(0)
		.isWorkfield()
		.add();
	}

	@Override
	public boolean isSelectFirstRecordActive() {
		return true;
	}

	/**
	 * Runs for each cell but only rewrites the status column, located by getMetadataIndex(STATO).
	 * It swaps the raw code for its enum description, then sets background, image and tooltip by
	 * status.
	 */
	@Override
	public void updateCellAttribute(SimpleRecord element, int position,
			ViewerCell cell) {
		super.updateCellAttribute(element, position, cell);
		// Guards on the metadata reporting STATO under its full name before any status rendering.
		if (element.getMetadata().getMetadata(STATO).getFullFieldName()
				.equals(STATO)) {
			// Trimmed because status values can carry padding, the same way every other status
			// comparison here trims.
			String status = ((String) element.get(STATO)).trim();
			cell.getViewerRow().setText(
					element.getMetadata().getMetadataIndex(STATO),
					VatDepositStatusTypeEnum.fromValue(status).getDescription());

			switch (VatDepositStatusTypeEnum.fromValue(status)) {
			// State A gets the error background and a fixed procedure-error tooltip, with any
			// image cleared.
			case A:
				// Error status, extraction account are in error
				cell.getViewerRow().setBackground(
						element.getMetadata().getMetadataIndex(STATO),
						Colors.get("FF0000"));
				cell.getViewerRow().setImage(
						element.getMetadata().getMetadataIndex(STATO), null);
				((GridItem) cell.getItem()).setToolTipText(
						element.getMetadata().getMetadataIndex(STATO),
						VatDepositErrorMsgEnum.PROCEDURE_ERROR.getDescription());
				break;
			case C:
				// Extraction account confirmed
				cell.getViewerRow().setBackground(
						element.getMetadata().getMetadataIndex(STATO),
						Colors.get("32CD32"));
				cell.getViewerRow().setImage(
						element.getMetadata().getMetadataIndex(STATO), null);

				// DATA_ORA_CONFERMA must print as at least eight digits with year, month and day
				// first, or substring throws. Example: digits 12345678 render as 78/56/1234.
				final String tooltipConfirmed = String
						.format(Messages.tooltipaccontoconfermato, element
								.get(UTENTE_CONFERMA)
								.toString(),
								String
								.format(
										"%1$s/%2$s/%3$s",
										element
										.get(DATA_ORA_CONFERMA)
										.toString()
										.substring(
												6,
												8),
												element
												.get(DATA_ORA_CONFERMA)
												.toString()
												.substring(
														4,
														6),
														element
														.get(DATA_ORA_CONFERMA)
														.toString()
														.substring(
																0,
																4)));
				
				// A confirmed row with stored errors uses the anomaly tooltip, which appends the
				// decoded error text on a new line after the user and date.
				final String errors = element.getString(ERRORI).trim();
				final String tooltipErrorsConfirmed =
						errors.isEmpty() ? tooltipConfirmed :
							String.format(
									Messages.tooltipaccontoinanomaliaconfermato
									, element.get(UTENTE_CONFERMA)
									.toString(),
									String.format(
											"%1$s/%2$s/%3$s",
											element.get(DATA_ORA_CONFERMA)
											.toString().substring(6, 8),
											element.get(DATA_ORA_CONFERMA)
											.toString().substring(4, 6),
											element.get(DATA_ORA_CONFERMA)
											.toString().substring(0, 4)),
											"\n" + VatDepositUtils.getMessageError(errors)
									
									);

				
				((GridItem) cell.getItem()).setToolTipText(
						element.getMetadata().getMetadataIndex(STATO),
						tooltipErrorsConfirmed);
				break;
			// Other states keep the default background. The warning image and error tooltip appear
			// only when ERRORI is non-blank after trimming.
			default:
				// The others condition
				// Remove background color
				cell.getViewerRow()
				.setBackground(
						element.getMetadata().getMetadataIndex(STATO),
						null);
				if (element.getString(ERRORI).trim().isEmpty()) {
					cell.getViewerRow().setImage(
							element.getMetadata()
							.getMetadataIndex(STATO), null);
					((GridItem) cell.getItem())
					.setToolTipText(
							element.getMetadata()
							.getMetadataIndex(
									STATO), ""); //$NON-NLS-1$
				}
				else {
					cell.getViewerRow().setImage(
							element.getMetadata()
							.getMetadataIndex(STATO),
							warningImage);
					((GridItem) cell.getItem())
					.setToolTipText(
							element.getMetadata()
							.getMetadataIndex(
									STATO),
									Messages.perilmetodoanaliticoeffettivosonopresenti
									+ ":\n"
									+ VatDepositUtils
									.getMessageError(element
											.getString(
													ERRORI)
											.trim()));
				}
			}
		}
	}

	/**
	 * Returns null because the grid is never edited; isReadOnly() is true.
	 */
	@Override
	protected EditingSupport getMapEditingSupport(GridTableViewer viewer,
			int idxCol, AbstractExtensionProvider abstractExtensionProvider) {
		return null;
	}

	/**
	 * Returns null because this view defines no value-to-description mapping.
	 */
	@Override
	protected WithDescription getMappingDescription(String val) {
		return null;
	}

	@Override
	public AbstractExtensionProvider getProvider() {
		return provider;
	}

	/**
	 * Makes the grid read-only; all data changes go through the popup actions and the extract
	 * dialog.
	 */
	@Override
	protected boolean isReadOnly() {
		return true;
	}

	/**
	 * Unregisters before base disposal, so a refresh event cannot reach a disposed view.
	 */
	@Override
	public void dispose() {
		EventManager.removeObserver(this);
		super.dispose();
	}

	/**
	 * Always returns false; this view has no edited data to validate.
	 */
	@Override
	protected boolean checkData() {
		return false;
	}

	/**
	 * The button is enabled only while the checkboxes differ from the applied filter.
	 */
	private void setFilterApplied(boolean applied) {
		applyFilterButton.setEnabled(!applied);
	}

	/**
	 * The content provider is re-set after the filter changes so the viewer pulls rows through it
	 * again. Then the trackers are applied, the button is disabled and the grid scrolls to the
	 * top.
	 */
	private void filterApply() {
		recalcStateFilter();
		getViewViewer().setContentProvider(provider);
		GridWrapper.get(getViewViewer()).getTrackerManager().applyTrackers();
		setFilterApplied(true);
		getViewViewer().getGrid().setTopIndex(0);
	}

	/**
	 * Turns the checked boxes into a filter on STATO, then reloads under a busy cursor.
	 */
	private void recalcStateFilter() {
		ArrayList<String> strs = new ArrayList<String>();
		for (int i = 0; i < checks.length; i++) {
			if (checks[i].getSelection()) {
				strs.add(orderedValues[i]);
			}
		}

		// If the provider has unsaved changes and the user does not confirm with OK in the reload
		// box, it returns before the filter or the data is touched.
		if (provider.isDirty()) {
			if (UIUtils.showReloadMessageBox(getViewViewer().getGrid()
					.getShell()) != SWT.OK)
				return;
		}

		// Checking none or all three boxes removes the STATO filter, since both show every row.
		// One box uses EqualTo and two use InSet; for example, boxes 1 and 3 give InSet on the B
		// and C values.
		if ((strs.size() != checks.length) && (strs.size() != 0)) {
			if (strs.size() == 1) {
				provider.addFilter(new GenericsContentProvider.ColumnFilter(STATO,
						FilterOperator.EqualTo, strs.toArray()));
			} else {
				provider.addFilter(new GenericsContentProvider.ColumnFilter(STATO,
						FilterOperator.InSet, strs.toArray()));
			}
		}
		else {
			provider.removeFilter(STATO);
		}
		BusyIndicator.showWhile(getViewViewer().getGrid().getDisplay(),
				new Runnable() {
			public void run() {
				ricarica();
			}
		});
	}

	/**
	 * Checks every visible box. A box carrying CHK_POS data also copies its state to checks[pos],
	 * and a box without that data is only set itself.
	 */
	private void selectAllCheck() {
		for (CCheckBox check : checks) {
			if (check.getVisible()) {
				check.setSelection(true);
				// The copy still runs when pos points back at the same box.
				Integer pos = (Integer) check.getData("CHK_POS");
				if (pos != null) {
					this.checks[pos].setSelection(check.getSelection());
				}
			}
		}
	}

	/**
	 * Mirror of selectAllCheck: clears visible boxes and copies the cleared state through CHK_POS.
	 */
	private void deselectAllCheck() {
		for (CCheckBox check : checks) {
			if (check.getVisible()) {
				check.setSelection(false);
				Integer pos = (Integer) check.getData("CHK_POS");
				if (pos != null) {
					this.checks[pos].setSelection(check.getSelection());
				}
			}
		}
	}

	/**
	 * Reloads the grid whenever a VatDepositRefresh event reaches this registered observer.
	 */
	public void observerEvents(
			@Observes @Annotations.VatDepositRefresh Annotations.VatDepositRefreshEvent event) {
		ricarica();
	}

	/**
	 * Toolbar action that opens the extraction dialog; the grid reloads only when the dialog
	 * closes with OK.
	 */
	class ExtractAction extends Action {

		public ExtractAction() {
			setId("extract");
			setImageDescriptor(Images.getDescriptor("icons/arrow_join.png"));
			setToolTipText(Messages.estrai);
		}

		public void run() {
			// Refuses to run while the module is expired, even though the action stays enabled.
			if (VatDepositUtils.isModuleExpired()) {
				MessageDialog
				.openError(
						getViewViewer().getGrid().getShell(),
						VatDepositView.this.getTitle(),
						Messages.licenzascadutafunzionenoneeseguibilecontrollarelepreferenze);
				return;
			}

			// Open the extraction dialog
			VatDepositExtractDialog extractDialog = new VatDepositExtractDialog(
					getViewViewer().getGrid().getShell());
			int ok = extractDialog.open();
			if (ok == Dialog.OK) {
				VatDepositView.this.ricarica();
			}
		}

		/**
		 * Always enabled; the expiry check happens inside run().
		 */
		@Override
		public boolean isEnabled() {
			return true;
		}
	}
}
