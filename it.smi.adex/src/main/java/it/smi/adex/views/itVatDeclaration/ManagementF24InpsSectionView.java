/*
 * Lists section rows in a grid whose provider is keyed on the header record's F24A000F.PROGID, and
 * keeps a separate detail form in step with the selection. Whenever the view is created or
 * reloaded, or its selection changes, the first selected SimpleRecord goes into the static record
 * slot on ManagementF24GenericSectionForm. That slot gets null when nothing is selected. A
 * detail-refresh event is then fired so the form's observer reads the new record. A
 * section-refresh event reloads the grid. Rows are deleted through ManagementF24RecordV2 using two
 * hidden key columns, and confirming the section records progress for the header.
 */
package it.smi.adex.views.itVatDeclaration;

import it.smi.adex.Messages;
import it.smi.adex.contentproviders.itVatDeclaration.ManagementF24InpsSectionProvider;
import it.smi.adex.data.DataType;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.entity.ManagementF24RecordV2;
import it.smi.adex.enums.ManagementF24CheckListElement;
import it.smi.adex.utils.Annotations.ManagementF24InpsSectionDetailRefresh;
import it.smi.adex.utils.Annotations.ManagementF24InpsSectionDetailRefreshEvent;
import it.smi.adex.utils.Annotations.ManagementF24InpsSectionRefresh;
import it.smi.adex.utils.Annotations.ManagementF24InpsSectionRefreshEvent;
import it.smi.adex.utils.itVatDeclaration.ManagementF24Utils;
import it.smi.adex.views.mapping.AbstractExtensionView.ColumnBuilder;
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

public class ManagementF24InpsSectionView extends ManagementF24GenericSection {

	public static final String ID = "it.smi.adex.v.ManagementF24InpsSection";
	private static final Logger log = Logger
			.getLogger(ManagementF24InpsSectionView.class);
	/**
	 * Fires detail-refresh events to observers qualified with
	 * ManagementF24InpsSectionDetailRefresh; the event carries no data, because receivers read the
	 * record from the shared slot set just before each fire.
	 */
	private final Event<ManagementF24InpsSectionDetailRefreshEvent> event = new Event<ManagementF24InpsSectionDetailRefreshEvent>(
			ManagementF24InpsSectionDetailRefresh.class);

	/**
	 * Column keys in TABLE.COLUMN form; the same strings name the grid columns in defineMetadata
	 * and read values from each SimpleRecord in deleteRow.
	 */
	public static final String PROG_TESTATA = "F24V200F.PROGTST";
	public static final String PROG_ID = "F24V200F.PROGID";
	public static final String CODICE_SEDE = "F24V200F.CODSEDE";
	public static final String CAUSALE_CONTRIBUTO = "F24V200F.CAUSCONT";
	public static final String MATRICOLA_INPS = "F24V200F.MATINPS";
	public static final String PERIODO_DA = "F24V200F.DADATA";
	public static final String PERIODO_A = "F24V200F.ADATA";
	public static final String IMPORTO_DEBITO = "F24V200F.IMPODEB";
	public static final String IMPORTO_CREDITO = "F24V200F.IMPOCRED";


	@Override
	protected void ricarica() {
		super.ricarica();
		IStructuredSelection ss = (IStructuredSelection) this.getViewViewer()
				.getSelection();
		if (!ss.isEmpty()) {
			Object obj = ss.toArray()[0];
			// A non-empty selection whose first element is not a SimpleRecord leaves the slot
			// unchanged and fires nothing.
			if (obj instanceof SimpleRecord) {
				
				// The record must be stored before the event is fired, since the detail form
				// fetches it from this slot when it handles the event.
				ManagementF24GenericSectionForm.setRecord((SimpleRecord) obj);

				// Lanciare evento (nullo) per ricaricare scheda dettaglio
				ManagementF24InpsSectionDetailRefreshEvent event = new ManagementF24InpsSectionDetailRefreshEvent();
				this.event.fire(event);
			}
		} else {

			// Passare un record nullo del quale si vogliono visualizzare
			// i dettagli
			ManagementF24GenericSectionForm.setRecord(null);

			// Lanciare evento (nullo) per ricaricare scheda dettaglio
			ManagementF24InpsSectionDetailRefreshEvent event = new ManagementF24InpsSectionDetailRefreshEvent();
			this.event.fire(event);

		}
	}

	@Override
	public void createPartControl(Composite parent) {
		BigDecimal pProgId = this.getRecHeader().getBigDecimal("F24A000F.PROGID");
		// The provider is set before super.createPartControl runs, so it is in place when the base
		// class builds the view.
		this.setprovider(new ManagementF24InpsSectionProvider(pProgId));

		super.createPartControl(parent);
		this.getViewViewer().getGrid().addSelectionListener(

		new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {

			}

			// Same selection handling as ricarica, run on every selection change of the grid.
			public void widgetSelected(SelectionEvent e) {

				IStructuredSelection ss = (IStructuredSelection) ManagementF24InpsSectionView.this
						.getViewViewer().getSelection();
				if (!ss.isEmpty()) {
					Object obj = ss.toArray()[0];
					if (obj instanceof SimpleRecord) {
						SimpleRecord record = (SimpleRecord) obj;
						ManagementF24GenericSectionForm.setRecord(record);

						ManagementF24InpsSectionDetailRefreshEvent event = new ManagementF24InpsSectionDetailRefreshEvent();
						ManagementF24InpsSectionView.this.event.fire(event);
					}
				} else {

					// Passare un record nullo del quale si vogliono
					// visualizzare i dettagli
					ManagementF24GenericSectionForm.setRecord(null);

					// Lanciare evento (nullo) per ricaricare scheda dettaglio
					ManagementF24InpsSectionDetailRefreshEvent event = new ManagementF24InpsSectionDetailRefreshEvent();
					ManagementF24InpsSectionView.this.event.fire(event);

				}

			}

		});

		// Initial sync once the grid exists, so the detail form starts with the current selection
		// or, when it is empty, with a null record.
		IStructuredSelection ss = (IStructuredSelection) this.getViewViewer()
				.getSelection();
		if (!ss.isEmpty()) {
			Object obj = ss.toArray()[0];
			if (obj instanceof SimpleRecord) {
				SimpleRecord record = (SimpleRecord) obj;
				ManagementF24GenericSectionForm.setRecord(record);

				// Lanciare evento (nullo) per ricaricare scheda dettaglio
				ManagementF24InpsSectionDetailRefreshEvent event = new ManagementF24InpsSectionDetailRefreshEvent();
				this.event.fire(event);
			}
		} else {

			// Passare un record nullo del quale si vogliono visualizzare
			// i dettagli
			ManagementF24GenericSectionForm.setRecord(null);

			// Lanciare evento (nullo) per ricaricare scheda dettaglio
			ManagementF24InpsSectionDetailRefreshEvent event = new ManagementF24InpsSectionDetailRefreshEvent();
			this.event.fire(event);

		}

	}

	@Override
	public void dispose() {
		// Removes this view from EventManager before the base dispose, so section-refresh events
		// stop reaching it once it is gone.
		EventManager.removeObserver(this);
		super.dispose();
	}

	@Override
	protected void defineMetadata() {
		// Each ColumnBuilder below registers one column on add(); numeric columns default to
		// BigDecimal.ZERO and text columns to an empty string.
		super.defineMetadata();

		new ColumnBuilder(CODICE_SEDE)
				.withTitle(Messages.codice + " " + Messages.sede)
				.withDataType(DataType.DECIMAL)
				.withDefaulObjcet(BigDecimal.ZERO)
				.withColumnWidth(100).add();
		new ColumnBuilder(CAUSALE_CONTRIBUTO)
				.withTitle(Messages.causale + " " + Messages.contributo)
				.withDataType(DataType.STRING)
				.withDefaulObjcet("")
				.withColumnWidth(150).add();
		new ColumnBuilder(MATRICOLA_INPS)
				.withTitle(Messages.matricola + " " + Messages.INPS)
				.withDataType(DataType.STRING)
				.withDefaulObjcet("")
				.withColumnWidth(150).add();
		new ColumnBuilder(PERIODO_DA)
				.withTitle(
						Messages.itperiodo + " " + Messages.diriferimento
								+ " " + Messages.da)
				.withDataType(DataType.DECIMAL)
				.withDefaulObjcet(BigDecimal.ZERO)
				.withColumnWidth(200).add();
		new ColumnBuilder(PERIODO_A)
				.withTitle(
						Messages.itperiodo + " " + Messages.diriferimento
								+ " " + Messages.aminuscola)
				.withDataType(DataType.DECIMAL)
				.withDefaulObjcet(BigDecimal.ZERO)
				.withColumnWidth(200).add();
		new ColumnBuilder(IMPORTO_DEBITO)
				.withTitle(Messages.importoadebito)
				.withDataType(DataType.DECIMAL).setAmount()
						.withDefaulObjcet(BigDecimal.ZERO)
						.withColumnWidth(150).add();
		new ColumnBuilder(IMPORTO_CREDITO)
				.withTitle(Messages.importoacredito)
				.withDataType(DataType.DECIMAL).setAmount()
						.withDefaulObjcet(BigDecimal.ZERO)
						.withColumnWidth(150).add();
		// The two progressive columns are added as workfields; they travel with each record so
		// deleteRow can rebuild the row's key from them.
		new ColumnBuilder(PROG_TESTATA)
				.withTitle(Messages.progressivo)
				.withDataType(DataType.DECIMAL)
				.withDefaulObjcet(BigDecimal.ZERO)
				.withColumnWidth(100).isWorkfield().add();
		new ColumnBuilder(PROG_ID)
				.withTitle(Messages.progressivo).withDataType(DataType.DECIMAL)
				.withDefaulObjcet(BigDecimal.ZERO)
				.withColumnWidth(100).isWorkfield().add();

		setPeriodFullFieldName(PERIODO_DA, PERIODO_A);
	}

	@Override
	protected boolean isReadOnly() {
		return true;
	}

	@Override
	protected boolean deleteRow(SimpleRecord pRecord) {
		// The key comes from the workfield columns: the header progressive builds the
		// ManagementF24RecordV2 and the row progressive is set on it before the delete.
		BigDecimal progressiveHeader = pRecord.getBigDecimal(PROG_TESTATA);
		BigDecimal progressiveID = pRecord.getBigDecimal(PROG_ID);

		ManagementF24RecordV2 recordV2 = new ManagementF24RecordV2(
				progressiveHeader);
		recordV2.setProgressiveID(progressiveID);
		try {
			recordV2.deleteRecord();
			// Success is signalled by the return value; an SQLException is logged and turned into
			// false, while any other exception propagates to the caller.
			return true;
		} catch (SQLException e) {
			log.error(e.getMessage(), e);
			return false;
		}
	}

	public void observerEvents(
			@Observes @ManagementF24InpsSectionRefresh ManagementF24InpsSectionRefreshEvent event) {
		// A section-refresh event reloads the grid, which in turn re-syncs the detail form through
		// ricarica.
		this.ricarica();
	}

	@Override
	protected void confirmSection() throws SQLException {
		 // Progress is recorded against the header's F24A000F.PROGID with the SEZIONE_INPS
		 // check-list element; an SQLException from it reaches the caller.
		 BigDecimal progressiveID = this.getRecHeader().getBigDecimal("F24A000F.PROGID");
		 ManagementF24Utils.progressActivityFile(progressiveID, ManagementF24CheckListElement.SEZIONE_INPS);
	}

}
