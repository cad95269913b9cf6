/*
 * Shows the INAIL section rows of an F24 record in a read-only grid and keeps the detail form, set
 * through static calls on ManagementF24GenericSectionForm, in step with the grid selection. When
 * the part is created, on each grid selection and on every reload, the first selected
 * SimpleRecord, or null when nothing is selected, goes to setRecord, and then a detail-refresh
 * event is fired. Rows are deleted through ManagementF24RecordV5, keyed by the two progressive
 * work fields. An INAIL-section refresh event triggers a reload, and confirming records the INAIL
 * checklist step for the header.
 */
package it.smi.adex.views.itVatDeclaration;

import it.smi.adex.Messages;
import it.smi.adex.contentproviders.itVatDeclaration.ManagementF24InailSectionProvider;
import it.smi.adex.data.DataType;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.entity.ManagementF24RecordV5;
import it.smi.adex.enums.ManagementF24CheckListElement;
import it.smi.adex.utils.Annotations.ManagementF24InailSectionDetailRefresh;
import it.smi.adex.utils.Annotations.ManagementF24InailSectionDetailRefreshEvent;
import it.smi.adex.utils.Annotations.ManagementF24InailSectionRefresh;
import it.smi.adex.utils.Annotations.ManagementF24InailSectionRefreshEvent;
import it.smi.adex.utils.itVatDeclaration.ManagementF24Utils;
import it.smi.adex.views.mapping.AbstractExtensionView;
import it.smi.palmax.event.EventManager;

import java.math.BigDecimal;
import java.sql.SQLException;

import javax.event.Event;
import javax.event.Observes;

import org.apache.log4j.Logger;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Composite;

public class ManagementF24InailSectionView extends ManagementF24GenericSection {
	public static final String ID = "it.smi.adex.v.ManagementF24InailSection";
	private static final Logger log = Logger
			.getLogger(ManagementF24InailSectionView.class);
	/**
	 * Each fire comes after the matching setRecord call, so the form already holds the current
	 * row, or null, when the event goes out.
	 */
	private final Event<ManagementF24InailSectionDetailRefreshEvent> event = new Event<ManagementF24InailSectionDetailRefreshEvent>(
			ManagementF24InailSectionDetailRefresh.class);
	/**
	 * Column keys of F24V500F fields; PROG_TESTATA and PROG_ID together identify the row that
	 * deleteRow removes.
	 */
	public static final String PROG_TESTATA = "F24V500F.PROGTST";
	public static final String PROG_ID = "F24V500F.PROGID";
	public static final String CODICE_SEDE = "F24V500F.CODSEDE";
	public static final String CODICE_DITTA = "F24V500F.CODDITTA";
	public static final String CODICE_CONTROLLO_CODICE_DITTA = "F24V500F.CODCONT";
	public static final String NUMERO_RIFERIMENTO = "F24V500F.NUMRIF";
	public static final String CAUSALE = "F24V500F.CAUS";
	public static final String IMPORTO_DEBITO = "F24V500F.IMPODEB";
	public static final String IMPORTO_CREDITO = "F24V500F.IMPOCRED";

	@Override
	protected void ricarica() {
		// The base reload runs before the selection is read, so the form is synced to the
		// selection left after that call.
		super.ricarica();
		final IStructuredSelection ss = (IStructuredSelection) getViewViewer().getSelection();
		if(!ss.isEmpty()) {
			// Only the first selected element counts; if it is not a SimpleRecord, the form is
			// left unchanged and no event is fired.
			Object obj = ss.toArray()[0];
			if (obj instanceof SimpleRecord) {
				final SimpleRecord record = (SimpleRecord) obj;
				ManagementF24GenericSectionForm.setRecord(record);
				final ManagementF24InailSectionDetailRefreshEvent changeRecord = new ManagementF24InailSectionDetailRefreshEvent();
				event.fire(changeRecord);
			}
		} else {
			// An empty selection clears the form's record but still fires the event, so the detail
			// side is notified of the clearing too.
			ManagementF24GenericSectionForm.setRecord(null);
			final ManagementF24InailSectionDetailRefreshEvent changeRecord = new ManagementF24InailSectionDetailRefreshEvent();
			event.fire(changeRecord);
		}

	}

	@Override
	public void createPartControl(Composite parent) {
		// The provider is scoped to the header's F24A000F.PROGID and is set before the base part
		// is built.
		setprovider(new ManagementF24InailSectionProvider(
				getRecHeader().getBigDecimal("F24A000F.PROGID")));
		super.createPartControl(parent);
		// Repeats the ricarica selection handling on every grid selection change.
		getViewViewer().getGrid().addSelectionListener(new SelectionListener() {

					@Override
					public void widgetSelected(SelectionEvent e) {
						final IStructuredSelection ss = (IStructuredSelection) getViewViewer()
								.getSelection();
						if(!ss.isEmpty()) {
							Object obj = ss.toArray()[0];
							if (obj instanceof SimpleRecord) {
								final SimpleRecord record = (SimpleRecord) obj;
								ManagementF24GenericSectionForm.setRecord(record);
								final ManagementF24InailSectionDetailRefreshEvent changeRecord = new ManagementF24InailSectionDetailRefreshEvent();
								event.fire(changeRecord);
							}
						} else {
							ManagementF24GenericSectionForm.setRecord(null);
							final ManagementF24InailSectionDetailRefreshEvent changeRecord = new ManagementF24InailSectionDetailRefreshEvent();
							event.fire(changeRecord);
						}

					}

					// Default selection, such as a double-click or Enter, does nothing beyond the
					// normal selection handling.
					@Override
					public void widgetDefaultSelected(SelectionEvent e) {
					}
				});
		// Initial sync right after creation: the form gets the current first selected record, or
		// null if the grid has no selection.
		IStructuredSelection ss = (IStructuredSelection) getViewViewer().getSelection();
		if(!ss.isEmpty()) {
			Object obj = ss.toArray()[0];
			if (obj instanceof SimpleRecord) {
				final SimpleRecord record = (SimpleRecord) obj;
				ManagementF24GenericSectionForm.setRecord(record);
				final ManagementF24InailSectionDetailRefreshEvent changeRecord = new ManagementF24InailSectionDetailRefreshEvent();
				event.fire(changeRecord);
			}
		} else {
			ManagementF24GenericSectionForm.setRecord(null);
			final ManagementF24InailSectionDetailRefreshEvent changeRecord = new ManagementF24InailSectionDetailRefreshEvent();
			event.fire(changeRecord);
		}
	}
	
	@Override
	public void dispose() {
		// Unregisters this view from EventManager before the base disposes the part.
		EventManager.removeObserver(this);
		super.dispose();
	}

	@Override
	protected void defineMetadata() {
		super.defineMetadata();

		// Every numeric column defaults to BigDecimal.ZERO; CAUSALE is the only string column.
		new AbstractExtensionView.ColumnBuilder(CODICE_SEDE)
				.withTitle(Messages.codice + " " + Messages.sede)
				.withDataType(DataType.DECIMAL).withDefaulObjcet(BigDecimal.ZERO)
				.withColumnWidth(100).add();
		new AbstractExtensionView.ColumnBuilder(CODICE_DITTA).withTitle(Messages.codiceditta)
				.withDataType(DataType.DECIMAL).withDefaulObjcet(BigDecimal.ZERO)
				.withColumnWidth(100).add();
		// This title joins its two words with a carriage return instead of a space, and the column
		// is 200 wide.
		new AbstractExtensionView.ColumnBuilder(CODICE_CONTROLLO_CODICE_DITTA).withTitle(
				Messages.codice + "\r" + Messages.controllodelcodiceditta)
				.withDataType(DataType.DECIMAL).withDefaulObjcet(BigDecimal.ZERO)
				.withColumnWidth(200).add();
		new AbstractExtensionView.ColumnBuilder(NUMERO_RIFERIMENTO)
				.withTitle(Messages.numero + " " + Messages.diriferimento)
				.withDataType(DataType.DECIMAL).withDefaulObjcet(BigDecimal.ZERO)
				.withColumnWidth(200).add();
		new AbstractExtensionView.ColumnBuilder(CAUSALE).withTitle(Messages.causale)
				.withDataType(DataType.STRING).withDefaulObjcet("")
				.withColumnWidth(100).add();
		// Debit and credit are the only columns marked with setAmount.
		new AbstractExtensionView.ColumnBuilder(IMPORTO_DEBITO).withTitle(Messages.importoadebito)
				.withDataType(DataType.DECIMAL).setAmount()
				.withDefaulObjcet(BigDecimal.ZERO).withColumnWidth(150)
				.add();
		new AbstractExtensionView.ColumnBuilder(IMPORTO_CREDITO).withTitle(Messages.importoacredito)
				.withDataType(DataType.DECIMAL).setAmount()
				.withDefaulObjcet(BigDecimal.ZERO).withColumnWidth(150)
				.add();
		// Both progressive columns are work fields; they carry the keys that deleteRow reads.
		new AbstractExtensionView.ColumnBuilder(PROG_TESTATA).withTitle(Messages.progressivo)
				.withDataType(DataType.DECIMAL).withDefaulObjcet(BigDecimal.ZERO)
				.withColumnWidth(100).isWorkfield().add();
		new AbstractExtensionView.ColumnBuilder(PROG_ID).withTitle(Messages.progressivo)
				.withDataType(DataType.DECIMAL).withDefaulObjcet(BigDecimal.ZERO)
				.withColumnWidth(100).isWorkfield().add();
	}

	@Override
	protected boolean isReadOnly() {
		// Always true, so the grid cannot be edited.
		return true;
	}

	@Override
	protected boolean deleteRow(SimpleRecord record) {
		// Header progressive and row id together select the single V5 row to delete.
		BigDecimal progressiveHeader = record.getBigDecimal(PROG_TESTATA);
		BigDecimal progressiveID = record.getBigDecimal(PROG_ID);
		ManagementF24RecordV5 recordV5 = new ManagementF24RecordV5(progressiveHeader);
		recordV5.setProgressiveID(progressiveID);
		try {
			recordV5.deleteRecord();
			return true;
		} catch (SQLException e) {
			log.error(e.getMessage(), e);
		}
		return false;
	}
	
	/**
	 * Reacts to the INAIL section refresh event by reloading, which also resyncs the form and
	 * fires the detail event.
	 */
	public void observerEvents(
			@Observes @ManagementF24InailSectionRefresh ManagementF24InailSectionRefreshEvent event) {
		ricarica();
	}
	
	@Override
	protected void confirmSection() throws SQLException {
		// Marks SEZIONE_INAIL as progressed for the header's PROGID; any SQLException goes on to
		// the caller.
		ManagementF24Utils.progressActivityFile(getRecHeader().getBigDecimal(
				"F24A000F.PROGID"), ManagementF24CheckListElement.SEZIONE_INAIL);
	}
	
}
