/*
 * Shows the regions section of an F24 header as a read-only grid, filled by a
 * ManagementF24RegionsSectionProvider built from the header's F24A000F.PROGID. Each time the
 * selection is read (on creation, after a reload, on a grid click), the first selected
 * SimpleRecord, or null when nothing is selected, goes into the shared
 * ManagementF24GenericSectionForm record, and a detail-refresh event is then fired so listeners
 * pick it up. A regions-refresh event triggers a reload. Deleting a row removes the database
 * record found by its two progressive keys, and confirming reports the regions check-list element
 * for the header.
 */
package it.smi.adex.views.itVatDeclaration;

import it.smi.adex.Messages;
import it.smi.adex.contentproviders.itVatDeclaration.ManagementF24RegionsSectionProvider;
import it.smi.adex.data.DataType;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.entity.ManagementF24RecordV3;
import it.smi.adex.enums.ManagementF24CheckListElement;
import it.smi.adex.utils.Annotations;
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

public class ManagementF24RegionsSectionView extends ManagementF24GenericSection {

	public static final String ID = "it.smi.adex.v.ManagementF24RegionsSection";
	
	private static final Logger log = Logger.getLogger(ManagementF24RegionsSectionView.class);

	/**
	 * Qualified by ManagementF24RegionsSectionDetailRefresh, so only observers of that qualifier
	 * receive it; it is always fired after the shared form record has been set.
	 */
	private final Event<Annotations.ManagementF24RegionsSectionDetailRefreshEvent> event = new Event<Annotations.ManagementF24RegionsSectionDetailRefreshEvent>(
			Annotations.ManagementF24RegionsSectionDetailRefresh.class);

	/**
	 * Column keys in table.column form, used both to define the grid columns and to read values
	 * from row records.
	 */
	public static final String PROG_TESTATA = "F24V300F.PROGTST";
	public static final String PROG_ID = "F24V300F.PROGID";
	public static final String CODICE_REGIONE = "F24V300F.CODREG";
	public static final String CODICE_TRIBUTO = "F24V300F.CODTRIB";
	public static final String RATEAZIONE = "F24V300F.RATEA";
	public static final String ANNO_RIFERIMENTO = "F24V300F.ANNORIF";
	public static final String IMPORTO_DEBITO = "F24V300F.IMPODEB";
	public static final String IMPORTO_CREDITO = "F24V300F.IMPOCRED";

	@Override
	protected void ricarica() {
		super.ricarica();
		final IStructuredSelection ss = (IStructuredSelection) getViewViewer().getSelection();
		if (!ss.isEmpty()) {
			// With several rows selected, only the first is published.
			final Object obj = ss.toArray()[0];
			if (obj instanceof SimpleRecord) {
				final SimpleRecord record = (SimpleRecord) obj;
				ManagementF24GenericSectionForm.setRecord(record);
				final Annotations.ManagementF24RegionsSectionDetailRefreshEvent changeRecord = new Annotations.ManagementF24RegionsSectionDetailRefreshEvent();
				event.fire(changeRecord);
			}
		} else {
			// An empty selection clears the shared record, and the event still fires so listeners
			// see the cleared state.
			ManagementF24GenericSectionForm.setRecord(null);
			final Annotations.ManagementF24RegionsSectionDetailRefreshEvent changeRecord = new Annotations.ManagementF24RegionsSectionDetailRefreshEvent();
			event.fire(changeRecord);
		}
	}

	@Override
	public void createPartControl(final Composite parent) {
		// The provider is set before super.createPartControl and carries the header's progressive
		// value.
		setprovider(new ManagementF24RegionsSectionProvider(getRecHeader().getBigDecimal("F24A000F.PROGID")));
		super.createPartControl(parent);

		// Every selection change on the grid republishes the selected record in the same way as
		// ricarica.
		getViewViewer().getGrid().addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				final IStructuredSelection ss = (IStructuredSelection) getViewViewer().getSelection();
				if (!ss.isEmpty()) {
					final Object obj = ss.toArray()[0];
					if (obj instanceof SimpleRecord) {
						final SimpleRecord record = (SimpleRecord) obj;
						ManagementF24GenericSectionForm.setRecord(record);
						final Annotations.ManagementF24RegionsSectionDetailRefreshEvent changeRecord = new Annotations.ManagementF24RegionsSectionDetailRefreshEvent();
						event.fire(changeRecord);
					}
				} else {
					ManagementF24GenericSectionForm.setRecord(null);
					final Annotations.ManagementF24RegionsSectionDetailRefreshEvent changeRecord = new Annotations.ManagementF24RegionsSectionDetailRefreshEvent();
					event.fire(changeRecord);
				}

			}

			@Override
			public void widgetDefaultSelected(final SelectionEvent e) {
			}
		});

		// Publishes the selection once right after creation, which gives a null record and an
		// event when nothing is selected yet.
		final IStructuredSelection ss = (IStructuredSelection) getViewViewer().getSelection();
		if (!ss.isEmpty()) {
			final Object obj = ss.toArray()[0];
			if (obj instanceof SimpleRecord) {
				final SimpleRecord record = (SimpleRecord) obj;
				ManagementF24GenericSectionForm.setRecord(record);
				final Annotations.ManagementF24RegionsSectionDetailRefreshEvent changeRecord = new Annotations.ManagementF24RegionsSectionDetailRefreshEvent();
				event.fire(changeRecord);
			}
		} else {
			ManagementF24GenericSectionForm.setRecord(null);
			final Annotations.ManagementF24RegionsSectionDetailRefreshEvent changeRecord = new Annotations.ManagementF24RegionsSectionDetailRefreshEvent();
			event.fire(changeRecord);
		}
	}

	@Override
	public void dispose() {
		// Unregisters this view so observerEvents is not called on a disposed view.
		EventManager.removeObserver(this);
		super.dispose();
	}

	@Override
	protected void defineMetadata() {
		super.defineMetadata();

		new AbstractExtensionView.ColumnBuilder(CODICE_REGIONE).withTitle(Messages.codice + " " + Messages.regione)
				.withDataType(DataType.DECIMAL).withDefaulObjcet(BigDecimal.ZERO).withColumnWidth(150).add();
		new AbstractExtensionView.ColumnBuilder(CODICE_TRIBUTO).withTitle(Messages.codicetributo).withDataType(DataType.STRING)
				.withDefaulObjcet("").withColumnWidth(150).add();
		new AbstractExtensionView.ColumnBuilder(RATEAZIONE).withTitle(Messages.rateazione).withDataType(DataType.STRING).withDefaulObjcet("")
				.withColumnWidth(100).add();
		new AbstractExtensionView.ColumnBuilder(ANNO_RIFERIMENTO).withTitle(Messages.annoriferimento).withDataType(DataType.DECIMAL)
				.withDefaulObjcet(BigDecimal.ZERO).withColumnWidth(150).add();
		// The two amount columns are marked with setAmount and default to zero.
		new AbstractExtensionView.ColumnBuilder(IMPORTO_DEBITO).withTitle(Messages.importoadebito).withDataType(DataType.DECIMAL)
				.setAmount().withDefaulObjcet(BigDecimal.ZERO).withColumnWidth(150).add();
		new AbstractExtensionView.ColumnBuilder(IMPORTO_CREDITO).withTitle(Messages.importoacredito).withDataType(DataType.DECIMAL)
				.setAmount().withDefaulObjcet(BigDecimal.ZERO).withColumnWidth(150).add();

		// PROG_TESTATA and PROG_ID are work fields; they hold the two keys deleteRow reads to find
		// the database record.
		new AbstractExtensionView.ColumnBuilder(PROG_TESTATA).withTitle(Messages.progressivo).withDataType(DataType.DECIMAL)
				.withDefaulObjcet(BigDecimal.ZERO).withColumnWidth(100).isWorkfield().add();
		new AbstractExtensionView.ColumnBuilder(PROG_ID).withTitle(Messages.progressivo).withDataType(DataType.DECIMAL)
				.withDefaulObjcet(BigDecimal.ZERO).withColumnWidth(100).isWorkfield().add();
	}

	@Override
	protected boolean isReadOnly() {
		return true;
	}

	@Override
	protected boolean deleteRow(final SimpleRecord record) {
		final BigDecimal progressiveHeader = record.getBigDecimal(PROG_TESTATA);
		final BigDecimal progressiveID = record.getBigDecimal(PROG_ID);
		final ManagementF24RecordV3 recordV3 = new ManagementF24RecordV3(progressiveHeader);
		// The record is built from the header progressive and then given the row's own progressive
		// ID, so the delete targets one row.
		recordV3.setProgressiveID(progressiveID);

		try {
			recordV3.deleteRecord();
			return true;
		} catch (SQLException e) {
			log.error(e.getMessage(), e);
		}

		return false;
	}

	/**
	 * Called for events carrying the ManagementF24RegionsSectionRefresh qualifier; it reloads the
	 * grid and so also republishes the selection.
	 */
	public void observerEvents(
			@Observes @Annotations.ManagementF24RegionsSectionRefresh Annotations.ManagementF24RegionsSectionRefreshEvent event) {
		// refresh dati

		ricarica();
	}

	@Override
	protected void confirmSection() throws SQLException {
		final BigDecimal progID = getRecHeader().getBigDecimal("F24A000F.PROGID");
		ManagementF24Utils.progressActivityFile(progID, ManagementF24CheckListElement.SEZIONE_REGIONI);
	}
}
