package it.smi.adex.views.itVatDeclaration;

import it.smi.adex.Images;
import it.smi.adex.Messages;
import it.smi.adex.contentproviders.itVatDeclaration.ManagementF24SummaryProvider;
import it.smi.adex.data.DataType;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.entity.ManagementF24RecordM;
import it.smi.adex.entity.ManagementF24RecordVT;
import it.smi.adex.entity.ManagementF24RecordZ;
import it.smi.adex.enums.ManagementF24CheckListElement;
import it.smi.adex.enums.WithDescription;
import it.smi.adex.utils.Annotations;
import it.smi.adex.utils.itVatDeclaration.ManagementF24Utils;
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
import org.eclipse.e4.xwt.XWT;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.nebula.jface.gridviewer.GridTableViewer;
import org.eclipse.nebula.widgets.formattedtext.BigDecimalFormatter;
import org.eclipse.nebula.widgets.formattedtext.FormattedText;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Text;

/**
 * Class view extension of ManagementF24Summary
 * 
 */
public class ManagementF24SummaryView extends AbstractExtensionView {

	// LOGGER
	private final Logger log = Logger.getLogger(ManagementF24SummaryView.class);

	// VIEW IDENTIFICATION
	public static final String ID = "it.smi.adex.v.ManagementF24Summary";

	// SEND AN EVENT TO FORM CHECK LIST
	private final Event<Annotations.ManagementF24CheckListRefreshEvent> eventRefreshChecklist = new Event<Annotations.ManagementF24CheckListRefreshEvent>(
			new Class[] { Annotations.ManagementF24CheckListRefresh.class });

	// SEND AN EVENT TO SUMMARY DETAIL
	private final Event<Annotations.ManagementF24SummaryDetailRefreshEvent> eventRefreshDetailSummary = new Event<Annotations.ManagementF24SummaryDetailRefreshEvent>(
			new Class[] { Annotations.ManagementF24SummaryDetailRefresh.class });

	// COLUMNS CONSTANTS
	public static final String PROG_TESTATA = "F24V000F.PROGTST";
	public static final String PROG_RIGA = "F24VT00F.PROGRIGA";

	// SECTION REVENUES
	// DEBIT TOTAL
	public static final String TOT_DEB_SEZIONE_ERARIO = "F24VT00F.TOTDEBSE";
	// CREDIT TOTAL
	public static final String TOT_CRED_SEZIONE_ERARIO = "F24VT00F.TOTCREDSE";
	// BALANCE
	public static final String SALDO_SEZIONE_ERARIO = "F24VT00F.SALDOSE";

	// SECTION INPS
	// DEBIT TOTAL
	public static final String TOT_DEB_SEZIONE_INPS = "F24VT00F.TOTDEBSI";
	// CREDIT TOTAL
	public static final String TOT_CRED_SEZIONE_INPS = "F24VT00F.TOTCREDSI";
	// BALANCE
	public static final String SALDO_SEZIONE_INPS = "F24VT00F.SALDOSI";

	// SECTION REGIONS
	// DEBIT TOTAL
	public static final String TOT_DEB_SEZIONE_REGIONI = "F24VT00F.TOTDEBSR";
	// CREDIT TOTAL
	public static final String TOT_CRED_SEZIONE_REGIONI = "F24VT00F.TOTCREDSR";
	// BALANCE
	public static final String SALDO_SEZIONE_REGIONI = "F24VT00F.SALDOSR";

	// SECTION IMU AND OTHER LOCAL TAXES
	// DEBIT TOTAL
	public static final String TOT_DEB_SEZIONE_IMU = "F24VT00F.TOTDEBSM";
	// CREDIT TOTAL
	public static final String TOT_CRED_SEZIONE_IMU = "F24VT00F.TOTCREDSM";
	// BALANCE
	public static final String SALDO_SEZIONE_IMU = "F24VT00F.SALDOSM";

	// SECTION INAIL
	// DEBIT TOTAL
	public static final String TOT_DEB_SEZIONE_INAIL = "F24VT00F.TOTDEBSN";
	// CREDIT TOTAL
	public static final String TOT_CRED_SEZIONE_INAIL = "F24VT00F.TOTCREDSN";
	// BALANCE
	public static final String SALDO_SEZIONE_INAIL = "F24VT00F.SALDOSN";

	// SECTION OTHER SOCIAL SECURITY AND INSURANCE ENTITIES
	// DEBIT TOTAL
	public static final String TOT_DEB_SEZIONE_ALTRI_ENTI = "F24VT00F.TOTDEBSA";
	// CREDIT TOTAL
	public static final String TOT_CRED_SEZIONE_ALTRI_ENTI = "F24VT00F.TOTCREDSA";
	// BALANCE
	public static final String SALDO_SEZIONE_ALTRI_ENTI = "F24VT00F.SALDOSA";

	// BALANCE F24
	public static final String SALDO_FINALE = "F24VT00F.SALDOF24";

	// Confirm
	private Action confirmAction;

	private final Image exportImage = Images.get(Images.EXPORT);

	private final Image alertImage = Images.get(Images.ALERT);

	// RECORD RECEIVED
	private static SimpleRecord recHeader;

	private static boolean isRecOfConfirmPresent;

	// FLAG SET WHEN A ROW HAS A NEGATIVE FINAL BALANCE
	private boolean isNegativeFinalBalanceF24ForRow;

	// THIS CLASS GET DATA FOR ACTIVE GRID VIEW
	private AbstractExtensionProvider provider;

	// TOTAL BALANCE FOR SINGLE ROW VIEW
	private FormattedText totalBalanceForRowTxt;

	// ALERT ICON ROW BALANCE VIEW NEGATIVE
	private Label alertIconLbl;

	/** Sets the header record and the confirmation flag used to load data */
	public static void setValLoadData(SimpleRecord rec, boolean isRecPresent) {
		// Both fields are static, so every instance of this view shares the last header and flag
		// passed in. This must be called before createPartControl, which reads recHeader with no
		// null check.
		recHeader = rec;
		isRecOfConfirmPresent = isRecPresent;
	}

	// RELOAD VIEW GRID DATA
	@Override
	protected void ricarica() {
		// Reloading clears the selection, so the first row is selected again to keep the balance
		// field and alert icon in step with the grid.
		super.ricarica();
		this.getViewViewer().getGrid().setSelection(0);
		IStructuredSelection ss = (IStructuredSelection) this.getViewViewer()
				.getSelection();
		if (!ss.isEmpty()) {
			Object obj = ss.toArray()[0];
			if (obj instanceof SimpleRecord) {

				totalBalanceForRowTxt
						.setValue(((SimpleRecord) obj).getBigDecimal(SALDO_FINALE));
				
				alertIconLbl.setVisible(isNegativeSignum(((SimpleRecord) obj)
						.getBigDecimal(SALDO_FINALE)));

			}
		} else {
			// With no rows the field shows zero, and the alert stays hidden because zero is not
			// negative.
			totalBalanceForRowTxt.setValue(BigDecimal.ZERO);
			alertIconLbl.setVisible(isNegativeSignum(BigDecimal.ZERO));
		}

	}

	/**
	 * Builds the grid, creates and saves the summary records if none exist for this header, adds
	 * the export menu and the confirm button, then loads the grid and tells the detail view to
	 * refresh. It needs setValLoadData to have been called first.
	 */
	@Override
	public void createPartControl(final Composite parent,
			Map<Integer, String> groupMap) {

		// ASSIGN SetValLoadData RECORD
		this.provider = new ManagementF24SummaryProvider(recHeader
				.getBigDecimal("F24A000F.PROGID"));

		// MAP DATA TAKING FROM GRID VIEW ITEM
		groupMap = new HashMap<Integer, String>();

		// The provider is assigned before this call because the section metadata methods read
		// provider.getMetadata() to build the column groups.
		super.createPartControl(parent, groupMap);

		// REGISTER AS EVENT OBSERVER
		EventManager.registerObserver(this);

		// SET COLUMN TOTAL BALANCE
		this.totalBalanceForRowTxt = new FormattedText((Text) XWT
				.findElementByName(getContext(), "totalBalanceForRowText"));

		// The balance is shown with two decimal places and grouped thousands.
		totalBalanceForRowTxt
				.setFormatter(new BigDecimalFormatter("-#,###,###,###,##0.00"));

		// The field is display-only; its value changes only through row selection and ricarica.
		totalBalanceForRowTxt.getControl().setEditable(false);

		// INIT ALERT COLUMN
		alertIconLbl = (Label) XWT.findElementByName(getContext(), "alertIcon");
		alertIconLbl.setImage(alertImage);
		alertIconLbl.setToolTipText(Messages.ilvaloreenegativo);

		// DISABLE BALANCE FIELD IF F24 IS ALREADY CONFIRMED
		totalBalanceForRowTxt.getControl().setEnabled(!isRecOfConfirmPresent);

		// IF QUERY RESULTS DOES NOT HAVE RECORD, RETRIEVE INFO FROM F24
		// ACTIVITIES FILE AND ITS ELEMENT M AND VT RECORDS

		boolean errorCalculatedTotals = false;

		// Any failure while recalculating is logged and turned into a single error dialog below,
		// and the view still finishes building.
		try {

			// This condition selects the summary activity row for this header. Its count decides
			// whether the M and VT records are created and saved now or left as they are.
			final String sql = " WHERE PROGTST = "
					+ recHeader.getBigDecimal("F24A000F.PROGID")
					+ " AND TIPOATT = '"
					+ ManagementF24CheckListElement.RIEPILOGO.getActivityName().trim() + "'";

			// no summary record was generated in a previous run
			if (ManagementF24Utils.getNumberRecords("F24S000F", sql) == 0) {

				// The M record's total debt starts at zero and is the sum of every VT final
				// balance. For example, balances of 100.00 and -30.00 give a total debt of 70.00
				// and set the negative flag.
				final ManagementF24RecordM recM = new ManagementF24RecordM(
						recHeader.getBigDecimal("F24A000F.PROGID"));

				// UPDATE VT RECORDS
				final ManagementF24RecordVT rVT = new ManagementF24RecordVT();

				recM.setTotalDebt(BigDecimal.ZERO);

				rVT.setAmounts(recHeader
						.getBigDecimal("F24A000F.PROGID"));

				// RECALCULATE THE AMOUNT BALANCES
				setNegativeFinalBalanceF24ForRow(false);
				// The negative flag is cleared before this loop and only ever set to true inside
				// it. The balance field shows whichever value was iterated last until ricarica
				// overwrites it with the selected row.
				for (ManagementF24RecordVT recordVT : rVT.getTotalMap()
						.values()) {
					// Only a strictly negative balance counts; zero does not set the flag.
					if (recordVT.getFinalBalance().signum() == -1) {
						setNegativeFinalBalanceF24ForRow(true);
					}

					// UPDATE FINAL BALANCE
					recordVT.setFinalBalance(recordVT.getFinalBalance());

					// set total debt calculation

					totalBalanceForRowTxt.setValue(recordVT.getFinalBalance());

					recM.setTotalDebt(recM.getTotalDebt().add(
							recordVT.getFinalBalance()));

					// Each VT record is saved before the M record. If an exception stops the loop
					// partway, earlier VT records stay saved and recM is not saved.
					recordVT.save();
				}

				// recM is saved only after every VT balance has been added in.
				recM.save();
			}

		} catch (Exception e1) {

			log.error(e1.getMessage(), e1);

			errorCalculatedTotals = true;
		}

		// The dialog is opened after the catch, so the user sees at most one error even if several
		// steps failed.
		if (errorCalculatedTotals) {
			MessageDialog
					.openError(this.getViewViewer().getGrid().getShell(),
							this.getTitle(),
							Messages.errorecalcolototaliriepilogo);
		}

		// SELECT FIRST ROW
		this.getViewViewer().getGrid().setSelection(0);


		// popup menu for grid(export)
		final Menu menuPopup = new Menu(this.getViewViewer().getControl());

		// set on grid
		this.getViewViewer().getControl().setMenu(menuPopup);

		// SET POPUP MENU
		final MenuItem popupExport = new MenuItem(menuPopup, SWT.NONE);
		popupExport.setText(Messages.esportadati);
		popupExport.setImage(exportImage);

		// ADD CONFIRM COMMAND ACTION
		final IToolBarManager tbm = getViewSite().getActionBars()
				.getToolBarManager();
		tbm.add(new Separator());
		this.confirmAction = new ConfirmAction();
		tbm.add(this.confirmAction);

		// ADD SEPARATOR
		tbm.add(new Separator());

		// SELECTION LINKED TO POPUP MENU EXPORT ITEM
		popupExport.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {

				final GridExportDialog ed = new GridExportDialog(GridWrapper
						.get(ManagementF24SummaryView.this.getViewViewer()),
						false);
				ed.open();

			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

		// ADD SELECTION LISTENERS ON GRID
		this.getViewViewer().getGrid().addSelectionListener(
				new SelectionListener() {

					@Override
					public void widgetSelected(SelectionEvent e) {
						// This mirrors the selection handling in ricarica; both places must show
						// the same balance and alert state for a row.
						IStructuredSelection ss = (IStructuredSelection) ManagementF24SummaryView.this
								.getViewViewer().getSelection();
						if (!ss.isEmpty()) {
							Object obj = ss.toArray()[0];
							if (obj instanceof SimpleRecord) {

								totalBalanceForRowTxt
										.setValue(((SimpleRecord) obj).getBigDecimal(SALDO_FINALE));
								
								alertIconLbl.setVisible(isNegativeSignum(((SimpleRecord) obj)
										.getBigDecimal(SALDO_FINALE)));

							}
						} else {
							totalBalanceForRowTxt.setValue(BigDecimal.ZERO);
							alertIconLbl.setVisible(isNegativeSignum(BigDecimal.ZERO));
						}

					}

					@Override
					public void widgetDefaultSelected(SelectionEvent e) {
					}
				});

		// The reload runs after the summary records may have been saved above, so the grid shows
		// the values just written.
		ricarica();
		// The detail view gets the header and confirm flag before the refresh event fires, so it
		// reloads with the current header.
		ManagementF24SummaryDetailFormView.setValLoadData(recHeader,
				isRecOfConfirmPresent);
		Annotations.ManagementF24SummaryDetailRefreshEvent changeRecord = new Annotations.ManagementF24SummaryDetailRefreshEvent();
		this.eventRefreshDetailSummary.fire(changeRecord);

	}

	/** Close event listener */
	@Override
	public void dispose() {
		// This pairs with registerObserver in createPartControl, so a closed view stops receiving
		// events.
		EventManager.removeObserver(this);

		// The summary detail view is hidden along with this view when a page is active.
		ManagementF24GenericSectionForm.hideView("it.smi.adex.v.ManagementF24SummaryDetail");
		super.dispose();
	}

	/**
	 * Method to define columns metadata
	 */
	@Override
	protected void defineMetadata(Map<Integer, String> groupMap) {

		// REVENUE SEZIONE METADATA
		setMetadataRevenueSection(groupMap);

		// INPS SEZIONE METADATA
		setMetadataInpsSection(groupMap);

		// REGIONI SEZIONE METADATA
		setMetadataRegionsSection(groupMap);

		// IMU E ALTRI TRIBUTI LOCALI METADATA
		setMetadataImuSectionAndOtherLocalTaxes(groupMap);

		// INAIL SEZIONE METADATA
		setMetadataInailSection(groupMap);

		// ALTRI ENTI PREVIDENZIALI E ASSICURATIVI SEZIONE METADATA
		setMetadataSectionOtherSocialSecurityAndInsuranceBodies(groupMap);

		// SET COLUMNS
		new ColumnBuilder(PROG_TESTATA)
				.withTitle(Messages.progressivo)
				.withDataType(DataType.DECIMAL).withDefaulObjcet(BigDecimal.ZERO)
				.withColumnWidth(100).isWorkfield().add();

		// set PROG RIGA
		new ColumnBuilder(PROG_RIGA)
				.withTitle(Messages.progressivo)
				.withDataType(DataType.DECIMAL).withDefaulObjcet(BigDecimal.ZERO)
				.withColumnWidth(100).isWorkfield().add();

		new ColumnBuilder(SALDO_FINALE)
				.withTitle(Messages.saldo)
				.withDataType(DataType.DECIMAL).withDefaulObjcet(BigDecimal.ZERO)
				.withColumnWidth(100).isWorkfield().add();

	}

	/** Set metadata for revenues section */
	private void setMetadataRevenueSection(Map<Integer, String> groupMap) {

		/** col TOTAL DEBIT */
		new ColumnBuilder(TOT_DEB_SEZIONE_ERARIO)
				.withTitle(Messages.totaleadebito)
				.withDataType(DataType.DECIMAL).withDefaulObjcet(BigDecimal.ZERO).setAmount()
				.withColumnWidth(150).add();

		/** col TOTAL CREDIT */
		new ColumnBuilder(TOT_CRED_SEZIONE_ERARIO)
				.withTitle(Messages.totaleacredito)
				.withDataType(DataType.DECIMAL).withDefaulObjcet(BigDecimal.ZERO).setAmount()
				.withColumnWidth(150).add();

		/** col BALANCE */
		new ColumnBuilder(SALDO_SEZIONE_ERARIO)
				.withTitle(Messages.saldodebitomenocredito)
				.withDataType(DataType.DECIMAL).withDefaulObjcet(BigDecimal.ZERO).setAmount()
				.withColumnWidth(180).add();

		/** GROUP TOTAL DEBIT */
		groupMap.put(
				provider.getMetadata().getMetadataIndex(TOT_DEB_SEZIONE_ERARIO),
				Messages.sezioneerario);

		/** GROUP TOTAL CREDIT */
		groupMap.put(provider.getMetadata().getMetadataIndex(
				TOT_CRED_SEZIONE_ERARIO), Messages.sezioneerario);

		/** GROUP TOTAL BALANCE */
		groupMap.put(
				provider.getMetadata().getMetadataIndex(SALDO_SEZIONE_ERARIO),
				Messages.sezioneerario);

	}

	/** Set metadata for INPS section */
	private void setMetadataInpsSection(Map<Integer, String> groupMap) {

		/** col TOTAL DEBIT */
		new ColumnBuilder(TOT_DEB_SEZIONE_INPS)
				.withTitle(Messages.totaleadebito)
				.withDataType(DataType.DECIMAL).withDefaulObjcet(BigDecimal.ZERO).setAmount()
				.withColumnWidth(150).add();

		/** col TOTAL CREDIT */
		new ColumnBuilder(TOT_CRED_SEZIONE_INPS)
				.withTitle(Messages.totaleacredito)
				.withDataType(DataType.DECIMAL).withDefaulObjcet(BigDecimal.ZERO).setAmount()
				.withColumnWidth(150).add();

		/** col BALANCE */
		new ColumnBuilder(SALDO_SEZIONE_INPS)
				.withTitle(Messages.saldodebitomenocredito)
				.withDataType(DataType.DECIMAL).withDefaulObjcet(BigDecimal.ZERO).setAmount()
				.withColumnWidth(180).add();

		/** GROUP TOTAL DEBIT */
		groupMap.put(
				provider.getMetadata().getMetadataIndex(TOT_DEB_SEZIONE_INPS),
				Messages.sezioneinps);

		/** GROUP TOTAL CREDIT */
		groupMap.put(provider.getMetadata().getMetadataIndex(
				TOT_CRED_SEZIONE_INPS), Messages.sezioneinps);

		/** GROUP TOTAL BALANCE */
		groupMap.put(
				provider.getMetadata().getMetadataIndex(SALDO_SEZIONE_INPS),
				Messages.sezioneinps);

	}

	/** Set metadata for Regions section */
	private void setMetadataRegionsSection(Map<Integer, String> groupMap) {

		/** col TOTAL DEBIT */
		new ColumnBuilder(TOT_DEB_SEZIONE_REGIONI)
				.withTitle(Messages.totaleadebito)
				.withDataType(DataType.DECIMAL).withDefaulObjcet(BigDecimal.ZERO).setAmount()
				.withColumnWidth(150).add();

		/** col TOTAL CREDIT */
		new ColumnBuilder(TOT_CRED_SEZIONE_REGIONI)
				.withTitle(Messages.totaleacredito)
				.withDataType(DataType.DECIMAL).withDefaulObjcet(BigDecimal.ZERO).setAmount()
				.withColumnWidth(150).add();

		/** col BALANCE */
		new ColumnBuilder(SALDO_SEZIONE_REGIONI)
				.withTitle(Messages.saldodebitomenocredito)
				.withDataType(DataType.DECIMAL).withDefaulObjcet(BigDecimal.ZERO).setAmount()
				.withColumnWidth(180).add();

		/** GROUP TOTAL DEBIT */
		groupMap.put(provider.getMetadata().getMetadataIndex(
				TOT_DEB_SEZIONE_REGIONI), Messages.sezioneregioni);

		/** GROUP TOTAL CREDIT */
		groupMap.put(provider.getMetadata().getMetadataIndex(
				TOT_CRED_SEZIONE_REGIONI), Messages.sezioneregioni);

		/** GROUP TOTAL BALANCE */
		groupMap.put(provider.getMetadata().getMetadataIndex(
				SALDO_SEZIONE_REGIONI), Messages.sezioneregioni);
	}

	/** Set metadata for IMU In other section and local taxes */
	private void setMetadataImuSectionAndOtherLocalTaxes(
			Map<Integer, String> groupMap) {

		/** col TOTAL DEBIT */
		new ColumnBuilder(TOT_DEB_SEZIONE_IMU)
				.withTitle(Messages.totaleadebito)
				.withDataType(DataType.DECIMAL).withDefaulObjcet(BigDecimal.ZERO).setAmount()
				.withColumnWidth(150).add();

		/** col TOTAL CREDIT */
		new ColumnBuilder(TOT_CRED_SEZIONE_IMU)
				.withTitle(Messages.totaleacredito)
				.withDataType(DataType.DECIMAL).withDefaulObjcet(BigDecimal.ZERO).setAmount()
				.withColumnWidth(150).add();

		/** col BALANCE */
		new ColumnBuilder(SALDO_SEZIONE_IMU)
				.withTitle(Messages.saldodebitomenocredito)
				.withDataType(DataType.DECIMAL).withDefaulObjcet(BigDecimal.ZERO).setAmount()
				.withColumnWidth(180).add();

		/** GROUP TOTAL DEBIT */
		groupMap.put(
				provider.getMetadata().getMetadataIndex(TOT_DEB_SEZIONE_IMU),
				Messages.sezioneimuedaltritributilocali);

		/** GROUP TOTAL CREDIT */
		groupMap.put(provider.getMetadata().getMetadataIndex(
				TOT_CRED_SEZIONE_IMU),
				Messages.sezioneimuedaltritributilocali);

		/** GROUP TOTAL BALANCE */
		groupMap.put(
				provider.getMetadata().getMetadataIndex(SALDO_SEZIONE_IMU),
				Messages.sezioneimuedaltritributilocali);

	}

	/** Set metadata for Inail section */
	private void setMetadataInailSection(Map<Integer, String> groupMap) {

		/** col TOTAL DEBIT */
		new ColumnBuilder(TOT_DEB_SEZIONE_INAIL)
				.withTitle(Messages.totaleadebito)
				.withDataType(DataType.DECIMAL).withDefaulObjcet(BigDecimal.ZERO).setAmount()
				.withColumnWidth(150).add();

		/** col TOTAL CREDIT */
		new ColumnBuilder(TOT_CRED_SEZIONE_INAIL)
				.withTitle(Messages.totaleacredito)
				.withDataType(DataType.DECIMAL).withDefaulObjcet(BigDecimal.ZERO).setAmount()
				.withColumnWidth(150).add();

		/** col BALANCE */
		new ColumnBuilder(SALDO_SEZIONE_INAIL)
				.withTitle(Messages.saldodebitomenocredito)
				.withDataType(DataType.DECIMAL).withDefaulObjcet(BigDecimal.ZERO).setAmount()
				.withColumnWidth(180).add();

		/** GROUP TOTAL DEBIT */
		groupMap.put(
				provider.getMetadata().getMetadataIndex(TOT_DEB_SEZIONE_INAIL),
				Messages.sezioneinail);

		/** GROUP TOTAL CREDIT */
		groupMap.put(provider.getMetadata().getMetadataIndex(
				TOT_CRED_SEZIONE_INAIL), Messages.sezioneinail);

		/** GROUP TOTAL BALANCE */
		groupMap.put(
				provider.getMetadata().getMetadataIndex(SALDO_SEZIONE_INAIL),
				Messages.sezioneinail);
	}

	/** Set metadata for Other social security and insurance bodies section */
	private void setMetadataSectionOtherSocialSecurityAndInsuranceBodies(
			Map<Integer, String> groupMap) {

		/** col TOTAL DEBIT */
		new ColumnBuilder(TOT_DEB_SEZIONE_ALTRI_ENTI)
				.withTitle(Messages.totaleadebito)
				.withDataType(DataType.DECIMAL).withDefaulObjcet(BigDecimal.ZERO).setAmount()
				.withColumnWidth(150).add();

		/** col TOTAL CREDIT */
		new ColumnBuilder(TOT_CRED_SEZIONE_ALTRI_ENTI)
				.withTitle(Messages.totaleacredito)
				.withDataType(DataType.DECIMAL).withDefaulObjcet(BigDecimal.ZERO).setAmount()
				.withColumnWidth(150).add();

		/** col BALANCE */
		new ColumnBuilder(SALDO_SEZIONE_ALTRI_ENTI)
				.withTitle(Messages.saldodebitomenocredito)
				.withDataType(DataType.DECIMAL).withDefaulObjcet(BigDecimal.ZERO).setAmount()
				.withColumnWidth(180).add();

		/** GROUP TOTAL DEBIT */
		groupMap.put(provider.getMetadata().getMetadataIndex(
				TOT_DEB_SEZIONE_ALTRI_ENTI),
				Messages.sezionealtrientiprevidenzialiedassicurativi);

		/** GROUP TOTAL CREDIT */
		groupMap.put(provider.getMetadata().getMetadataIndex(
				TOT_CRED_SEZIONE_ALTRI_ENTI),
				Messages.sezionealtrientiprevidenzialiedassicurativi);

		/** GROUP TOTAL BALANCE */
		groupMap.put(provider.getMetadata().getMetadataIndex(
				SALDO_SEZIONE_ALTRI_ENTI),
				Messages.sezionealtrientiprevidenzialiedassicurativi);

	}

	/**
	 * Columns are defined in the overload that takes the group map; this one adds nothing.
	 */
	@Override
	protected void defineMetadata() {
	}

	/**
	 * Method checkData
	 * 
	 * @return boolean
	 */
	@Override
	protected boolean checkData() {
		return false;
	}

	@Override
	public AbstractExtensionProvider getProvider() {
		return provider;
	}

	@Override
	protected EditingSupport getMapEditingSupport(GridTableViewer viewer,
			int idxCol, AbstractExtensionProvider abstractExtensionProvider) {
		return null;
	}

	@Override
	protected boolean isReadOnly() {
		// The grid is read-only, which is why getMapEditingSupport supplies no editing support.
		return true;
	}

	@Override
	protected WithDescription getMappingDescription(String val) {
		return null;
	}

	/**
	 * method get is f24 negative
	 * 
	 * @return the isNegativeFinalBalanceF24ForRow
	 */
	public boolean isNegativeFinalBalanceF24ForRow() {
		return isNegativeFinalBalanceF24ForRow;
	}

	/**
	 * method set is f24 negative
	 * 
	 * @param isNegativeFinalBalanceF24ForRow
	 *            the isNegativeFinalBalanceF24ForRow to set
	 */
	public void setNegativeFinalBalanceF24ForRow(
			boolean isNegativeFinalBalanceF24ForRow) {
		this.isNegativeFinalBalanceF24ForRow = isNegativeFinalBalanceF24ForRow;
	}

	// Class confirm
	class ConfirmAction extends Action {

		public ConfirmAction() {

			setId("confirm");
			setImageDescriptor(Images.getDescriptor("icons/tick_green_big.gif"));
			setToolTipText(Messages.conferma);

		}

		@Override
		public void run() {

			/** CONFIRM ACTION ON BUTTON PRESSED */

			/**
			 * WE CAN GENERATE F24S RECORD IF ALL BALANCES ARE POSITIVE OR NULL
			 * ALSO IS ALL REQUIRED SECTION LOADED AND CONFIRMED
			 * */

			try {
				// SE ALMENO una sezione contenente dati NON E' STATA
				// CONFERMATA non può lanciare l'operazione di conferma prima di
				// generare il riepilogo

				try {

					// The checks run in a fixed order: every section holding data must be
					// confirmed, then the user must agree, then no row may have a negative
					// balance. Each failed check returns before any Z record is written.
					if (!ManagementF24Utils
							.areAllSectionsConfirmed(recHeader)) {

						MessageDialog
								.openError(
										Display.getCurrent().getActiveShell(),
										ManagementF24SummaryView.this.getTitle(),
										Messages.erroreconfermariepilogopermancataconfermasezionicontenentidati);
						return;
					}

				} catch (SQLException e) {
					// Only the message of the original exception is carried into the new one; the
					// outer catch logs it.
					throw new SQLException(
							"Problema nel determinare se almeno una sezione contenente dati non è stata confermata: "
									+ e.getMessage());
				}

				// Conferma dati
				if (!MessageDialog
						.openQuestion(Display.getCurrent().getActiveShell(),
								ManagementF24SummaryView.this.getTitle(),
								Messages.messinfasediconfermadati347)) {
					// When the user declines, nothing is written and the checklist is not
					// refreshed, because this return also skips the refresh at the end of run.
					return;
				}

				// SE E' STATO RILEVATO SALDO NEGATIVO
				if (isNegativeFinalBalanceF24ForRow()) {

					// The negative flag is set only in createPartControl when the summary was
					// computed during that call; otherwise it keeps its default of false. On a
					// negative balance, the summary records for this header are deleted and the
					// checklist is refreshed before returning.
					MessageDialog.openError(Display.getCurrent()
							.getActiveShell(), ManagementF24SummaryView.this
							.getTitle(),
							Messages.erroreconfermariepilogoperrigheasaldonegativo);

					/** CANCELLO TUTTI I RECORD F24S */
					ManagementF24Utils.deleteFile("F24S000F", recHeader
							.getBigDecimal("F24A000F.PROGID"));

					// AGGIORNO LA CHECK LIST
					ManagementF24CheckListView.setFilter(recHeader, true);

					Annotations.ManagementF24CheckListRefreshEvent refreshCheckList = new Annotations.ManagementF24CheckListRefreshEvent();
					eventRefreshChecklist.fire(refreshCheckList);

					return;
				}

				// OK > Generate Z RECORD
				ManagementF24RecordZ recZ = new ManagementF24RecordZ(recHeader
						.getBigDecimal("F24A000F.PROGID"));

				// M and VT records are counted with the same header filter, and those counts are
				// stored on the Z record.
				final String where = " WHERE PROGTST = "
						+ recHeader.getBigDecimal("F24A000F.PROGID");

				// SET NUMBER OF ALL RECORD NUMBER M
				recZ.setRecordNumberM(new BigDecimal(ManagementF24Utils
						.getNumberRecords("F24M000F", where)));

				// SET NUMBER OF ALL RECORD V T
				recZ.setRecordNumberV(new BigDecimal(ManagementF24Utils
						.getNumberRecords("F24VT00F", where)));

				// If saving the Z record throws, the activity is not advanced, but the checklist
				// is still refreshed below.
				recZ.save();

				// track F24 confirmed
				ManagementF24Utils.progressActivityFile(recHeader
						.getBigDecimal("F24A000F.PROGID"),
						ManagementF24CheckListElement.RIEPILOGO);

			} catch (Exception e) {
				log.error("Funzione conferma: " + e.getMessage(), e);
				MessageDialog.openError(Display.getCurrent().getActiveShell(),
						ManagementF24SummaryView.this.getTitle(), e.getMessage());
			}

			// This runs after a successful confirm and after any exception caught above, but not
			// after the early returns at the section check, the user question or the
			// negative-balance branch.
			ManagementF24CheckListView.setFilter(recHeader, true);

			Annotations.ManagementF24CheckListRefreshEvent refreshCheckList = new Annotations.ManagementF24CheckListRefreshEvent();
			eventRefreshChecklist.fire(refreshCheckList);
		}

		@Override
		public boolean isEnabled() {
			// Enablement depends on the shared static confirm flag, not on anything held by this
			// instance.
			return ManagementF24Utils.isViewEnabled(isRecOfConfirmPresent);
		}

	}

	/**
	 * Method isNegativeSignum
	 * 
	 * @param value
	 *            : BigDecimal
	 * @return boolean
	 */
	private boolean isNegativeSignum(BigDecimal value) {

		// Returns true only for values below zero; zero and positive values return false.
		if (value.signum() == -1) {
			return true;
		}

		return false;

	}
}
