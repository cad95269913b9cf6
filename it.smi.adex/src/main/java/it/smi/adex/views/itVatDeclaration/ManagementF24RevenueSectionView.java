/*
 * Shows the revenue-section rows of one F24 header in a read-only grid and keeps a shared detail
 * form in step with the grid's selection. createPartControl sets up a provider built from the
 * header's F24A000F.PROGID, builds the part, then syncs the selection once at open and again on
 * every grid selection. Each sync, including the one in ricarica, puts the first selected
 * SimpleRecord, or null when nothing is selected, into the static record of
 * ManagementF24GenericSectionForm and fires a detail-refresh event. Deleting a row, or an observed
 * revenue-section refresh event, triggers ricarica. Confirming the section records progress for
 * the SEZIONE_ERARIO checklist element.
 */
package it.smi.adex.views.itVatDeclaration;

import it.smi.adex.Messages;
import it.smi.adex.contentproviders.itVatDeclaration.ManagementF24RevenueSectionProvider;
import it.smi.adex.data.DataType;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.entity.ManagementF24RecordV1;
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

public class ManagementF24RevenueSectionView extends ManagementF24GenericSection {

	public static final String ID = "it.smi.adex.v.ManagementF24RevenueSection";

	private static final Logger log = Logger.getLogger(ManagementF24RevenueSectionView.class);

	/**
	 * Fired after each change of the form's record, with the
	 * ManagementF24RevenueSectionDetailRefresh qualifier, so that observers of that qualifier can
	 * reload from the new record.
	 */
	private final Event<Annotations.ManagementF24RevenueSectionDetailRefreshEvent> event = new Event<Annotations.ManagementF24RevenueSectionDetailRefreshEvent>(
			Annotations.ManagementF24RevenueSectionDetailRefresh.class);

	/**
	 * Column keys for the grid metadata. PROG_TESTATA and PROG_ID are also read back in deleteRow
	 * to find the row to remove.
	 */
	public static final String PROG_TESTATA = "F24V100F.PROGTST";
	public static final String PROG_ID = "F24V100F.PROGID";
	public static final String CODICE_UFFICIO = "F24V100F.CODUFFI";
	public static final String CODICE_ATTO = "F24V100F.CODATTO";
	public static final String CODICE_TRIBUTO = "F24V100F.CODTRIB";
	public static final String NUMERO_CERTIFICAZIONE = "F24V100F.NUMCER";
	public static final String RATEAZIONE_REGIONE_PROVINCIA = "F24V100F.RATREGPROV";
	public static final String ANNO_RIFERIMENTO = "F24V100F.ANNORIF";
	public static final String IMPORTO_DEBITO = "F24V100F.IMPODEB";
	public static final String IMPORTO_CREDITO = "F24V100F.IMPOCRED";

	@Override
	protected void ricarica() {
		// The superclass reload runs first, so the selection read below reflects the reloaded
		// grid. Only the first selected element is used. A selection that is not a SimpleRecord
		// leaves the form's record unchanged and fires nothing.
		super.ricarica();
		IStructuredSelection ss = (IStructuredSelection) getViewViewer().getSelection();
		if (!ss.isEmpty()) {
			Object obj = ss.toArray()[0];
			if (obj instanceof SimpleRecord) {
				ManagementF24GenericSectionForm.setRecord((SimpleRecord) obj);
				Annotations.ManagementF24RevenueSectionDetailRefreshEvent changeRecord = new Annotations.ManagementF24RevenueSectionDetailRefreshEvent();
				event.fire(changeRecord);
			}
		} else {
			ManagementF24GenericSectionForm.setRecord(null);
			Annotations.ManagementF24RevenueSectionDetailRefreshEvent changeRecord = new Annotations.ManagementF24RevenueSectionDetailRefreshEvent();
			event.fire(changeRecord);
		}
	}
	
	@Override
	public void createPartControl(Composite parent) {
		// The provider gets the header's PROGID before the part is built. getViewViewer is only
		// used after the super call.
		setprovider(new ManagementF24RevenueSectionProvider(getRecHeader()
				.getBigDecimal("F24A000F.PROGID")));
		super.createPartControl(parent);
		
		// Follows the same logic as ricarica, so clicking a row or clearing the selection updates
		// the form and fires the detail event.
		getViewViewer().getGrid().addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				IStructuredSelection ss = (IStructuredSelection) getViewViewer().getSelection();
				
				if(!ss.isEmpty()) {
					Object obj = ss.toArray()[0];
					if(obj instanceof SimpleRecord) {
						SimpleRecord record = (SimpleRecord) obj;
						ManagementF24GenericSectionForm.setRecord(record);
						Annotations.ManagementF24RevenueSectionDetailRefreshEvent changeRecord = new Annotations.ManagementF24RevenueSectionDetailRefreshEvent();
						event.fire(changeRecord);
					}
				}
				else {
					ManagementF24GenericSectionForm.setRecord(null);
					Annotations.ManagementF24RevenueSectionDetailRefreshEvent changeRecord = new Annotations.ManagementF24RevenueSectionDetailRefreshEvent();
					event.fire(changeRecord);
				}
				 
			}
			
			// Default selection, such as a double click or Enter, has no extra effect here.
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}

		});
		

		// One sync at open, so the detail form starts from the current selection, or from null
		// when the grid has nothing selected.
		IStructuredSelection ss = (IStructuredSelection) getViewViewer().getSelection();
		if (!ss.isEmpty()) {
			Object obj = ss.toArray()[0];
			if (obj instanceof SimpleRecord) {
				SimpleRecord record = (SimpleRecord) obj;
				ManagementF24GenericSectionForm.setRecord(record);
				Annotations.ManagementF24RevenueSectionDetailRefreshEvent changeRecord = new Annotations.ManagementF24RevenueSectionDetailRefreshEvent();
				event.fire(changeRecord);
			}
		} else {
			ManagementF24GenericSectionForm.setRecord(null);
			Annotations.ManagementF24RevenueSectionDetailRefreshEvent changeRecord = new Annotations.ManagementF24RevenueSectionDetailRefreshEvent();
			event.fire(changeRecord);
		}

	}

	@Override
	public void dispose(){
		// Unregisters this view from EventManager before the widgets are disposed, so later
		// refresh events do not call ricarica on a disposed view.
		EventManager.removeObserver(this);
		super.dispose();
	}
	
	@Override
	protected void defineMetadata() {
		// String columns default to "" and numeric ones to BigDecimal.ZERO. The two amount columns
		// are marked with setAmount. The progressive columns are workfields that carry the keys
		// deleteRow needs.
		super.defineMetadata();

		// F24V100F.CODUFFI
		new AbstractExtensionView.ColumnBuilder(CODICE_UFFICIO).withTitle(Messages.codiceufficio)
		.withDataType(DataType.STRING).withDefaulObjcet("")
		.withColumnWidth(110).add();

		// F24V100F.CODATTO
		new AbstractExtensionView.ColumnBuilder(CODICE_ATTO).withTitle(Messages.codiceatto).withDataType(DataType.DECIMAL)
		.withDefaulObjcet(BigDecimal.ZERO).withColumnWidth(100).add();
			
		// F24V100F.CODTRIB
		new AbstractExtensionView.ColumnBuilder(CODICE_TRIBUTO).withTitle(Messages.codicetributo)
		.withDataType(DataType.STRING).withDefaulObjcet("")
		.withColumnWidth(120).add();
		
		// F24V100F.NUMCER
		new AbstractExtensionView.ColumnBuilder(NUMERO_CERTIFICAZIONE).withTitle(Messages.numerocertifizazione)
		.withDataType(DataType.STRING).withDefaulObjcet("")
		.withColumnWidth(160).add();
		
		// F24V100F.RATREGPROV
		new AbstractExtensionView.ColumnBuilder(RATEAZIONE_REGIONE_PROVINCIA).withTitle(Messages.rateazioneregioneprovmeserif)
		.withDataType(DataType.STRING).withDefaulObjcet("")
		.withColumnWidth(260).add();	
		
		// F24V100F.ANNORIF
		new AbstractExtensionView.ColumnBuilder(ANNO_RIFERIMENTO).withTitle(Messages.annoriferimento).withDataType(DataType.DECIMAL)
		.withDefaulObjcet(BigDecimal.ZERO).withColumnWidth(150).add();
		
		// F24V100F.IMPODEB
		new AbstractExtensionView.ColumnBuilder(IMPORTO_DEBITO).withTitle(Messages.importoadebito).withDataType(DataType.DECIMAL)
		.setAmount().withDefaulObjcet(BigDecimal.ZERO).withColumnWidth(150)
		.add();
		
		// F24V100F.IMPOCRED
		new AbstractExtensionView.ColumnBuilder(IMPORTO_CREDITO).withTitle(Messages.importoacredito).withDataType(DataType.DECIMAL)
		.setAmount().withDefaulObjcet(BigDecimal.ZERO).withColumnWidth(150)
		.add();
		
		// F24V100F.PROGTST
		new AbstractExtensionView.ColumnBuilder(PROG_TESTATA).withTitle(Messages.progressivo).withDataType(DataType.DECIMAL)
		.withDefaulObjcet(BigDecimal.ZERO).withColumnWidth(100).isWorkfield()
		.add();	
		
		// F24V100F.PROGID
		new AbstractExtensionView.ColumnBuilder(PROG_ID).withTitle(Messages.progressivo).withDataType(DataType.DECIMAL)
		.withDefaulObjcet(BigDecimal.ZERO).withColumnWidth(100).isWorkfield()
		.add();

	}

	@Override
	protected boolean isReadOnly() {
		// The grid is read-only, but deleteRow is still overridden to remove rows.
		return true;
	}
	
	@Override
	protected boolean deleteRow(SimpleRecord record) {
		// A row is identified by its header progressive plus its own PROGID. For example, PROGTST
		// 5 and PROGID 2 delete entry 2 of header 5. On success the grid is reloaded and true is
		// returned. On SQLException the error is logged, no reload happens and false is returned.
		BigDecimal progressiveHeader = record
				.getBigDecimal(PROG_TESTATA);
		BigDecimal progressiveID = record
				.getBigDecimal(PROG_ID);
		ManagementF24RecordV1  recordV1 = new ManagementF24RecordV1(progressiveHeader);
		recordV1.setProgressiveID(progressiveID);
		try {
			recordV1.deleteRecord();
			ricarica();
			return true;
		} catch (SQLException e) {
			log.error(e.getMessage(), e);
			return false;
		}
	}

	/**
	 * Reloads the grid whenever a ManagementF24RevenueSectionRefresh event is delivered.
	 */
	public void observerEvents(
			@Observes @Annotations.ManagementF24RevenueSectionRefresh Annotations.ManagementF24RevenueSectionRefreshEvent event) {
		ricarica();
	}
	
	@Override
	protected void confirmSection() throws SQLException {
		// Marks the SEZIONE_ERARIO step as progressed for the current header's PROGID. Any
		// SQLException goes back to the caller.
		ManagementF24Utils.progressActivityFile(
 				getRecHeader().getBigDecimal("F24A000F.PROGID"),
 				ManagementF24CheckListElement.SEZIONE_ERARIO);
	}
		
}
