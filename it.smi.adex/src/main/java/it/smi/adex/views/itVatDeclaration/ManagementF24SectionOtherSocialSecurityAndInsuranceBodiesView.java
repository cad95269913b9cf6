/*
 * Shows a read-only grid of F24 rows for other social security and insurance bodies, loaded by a
 * provider keyed on the header record's F24A000F.PROGID. After the grid is built, after each
 * reload and on every selection change, the first selected row is passed to the static
 * ManagementF24GenericSectionForm.setRecord (null when nothing is selected) and a detail-refresh
 * event is fired. A refresh event observed by observerEvents triggers a reload, and dispose
 * removes the view from EventManager. deleteRow removes a row through ManagementF24RecordV6 using
 * its two progressive columns, and confirmSection reports the section to ManagementF24Utils under
 * SEZIONE_ALTRI.
 */
package it.smi.adex.views.itVatDeclaration;

import it.smi.adex.Messages;
import it.smi.adex.contentproviders.itVatDeclaration.ManagementF24SectionOtherSocialSecurityAndInsuranceBodiesProvider;
import it.smi.adex.data.DataType;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.entity.ManagementF24RecordV6;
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

public class ManagementF24SectionOtherSocialSecurityAndInsuranceBodiesView extends ManagementF24GenericSection {
	public final static String ID = "it.smi.adex.v.ManagementF24SectionOtherSocialSecurityAndInsuranceBodies";

	private final static Logger log = Logger
			.getLogger(ManagementF24SectionOtherSocialSecurityAndInsuranceBodiesView.class);
	/**
	 * Built with the DetailRefresh qualifier class, and every fire in this view goes through this
	 * one instance.
	 */
	private final Event<Annotations.ManagementF24SectionOtherSocialSecurityAndInsuranceBodiesDetailRefreshEvent> event = new Event<Annotations.ManagementF24SectionOtherSocialSecurityAndInsuranceBodiesDetailRefreshEvent>(
			new Class[] { Annotations.ManagementF24SectionOtherSocialSecurityAndInsuranceBodiesDetailRefresh.class });

	/**
	 * Column keys in "table.field" form; defineMetadata uses them to declare columns and deleteRow
	 * reads PROG_TESTATA and PROG_ID from the row.
	 */
	public static final String PROG_TESTATA = "F24V600F.PROGTST";
	public static final String PROG_ID = "F24V600F.PROGID";
	public static final String CODICE_ENTE = "F24V600F.CODENTE";
	public static final String CODICE_SEDE = "F24V600F.CODSEDE";
	public static final String CAUSALE_CONTRIBUTO = "F24V600F.CAUSCONT";
	public static final String CODCIE_POSIZIONE = "F24V600F.CODPOS";
	public static final String PERIODO_DA = "F24V600F.DADATA";
	public static final String PERIODO_A = "F24V600F.ADATA";
	public static final String IMPORTO_DEBITO = "F24V600F.IMPODEB";
	public static final String IMPORTO_CREDITO = "F24V600F.IMPOCRED";

	@Override
	protected void ricarica() {
		// The superclass runs first, so the selection read below is the one left after its work.
		super.ricarica();

		IStructuredSelection ss = (IStructuredSelection) getViewViewer().getSelection();
		// An empty selection clears the form record to null and still fires, so the detail side is
		// told there is no row; a first element that is not a SimpleRecord changes nothing and
		// fires nothing.
		if (!ss.isEmpty()) {
			// Only the first selected element counts, so in a multi-row selection the other rows
			// are ignored.
			Object obj = ss.toArray()[0];
			if (obj instanceof SimpleRecord) {
				ManagementF24GenericSectionForm.setRecord((SimpleRecord) obj);
				Annotations.ManagementF24SectionOtherSocialSecurityAndInsuranceBodiesDetailRefreshEvent changeRecord = new Annotations.ManagementF24SectionOtherSocialSecurityAndInsuranceBodiesDetailRefreshEvent();
				event.fire(changeRecord);
			} 
		} else {
			ManagementF24GenericSectionForm.setRecord(null);
			Annotations.ManagementF24SectionOtherSocialSecurityAndInsuranceBodiesDetailRefreshEvent changeRecord = new Annotations.ManagementF24SectionOtherSocialSecurityAndInsuranceBodiesDetailRefreshEvent();
			event.fire(changeRecord);
		}
	}
	@Override
	public void createPartControl(Composite parent) {
		// The provider is installed before the superclass builds the part, and getRecHeader() must
		// already return the header record here, since its PROGID keys the provider.
		setprovider(new ManagementF24SectionOtherSocialSecurityAndInsuranceBodiesProvider(getRecHeader().getBigDecimal("F24A000F.PROGID")));

		super.createPartControl(parent);

		// Added after super.createPartControl, because the grid exists only once the superclass
		// has built it.
		getViewViewer().getGrid().addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				IStructuredSelection ss = (IStructuredSelection) getViewViewer().getSelection();
				if (!ss.isEmpty()) {
					Object obj = ss.toArray()[0];
					if (obj instanceof SimpleRecord) {
						SimpleRecord record = (SimpleRecord) obj;
						ManagementF24GenericSectionForm.setRecord(record);
						Annotations.ManagementF24SectionOtherSocialSecurityAndInsuranceBodiesDetailRefreshEvent changeRecord = new Annotations.ManagementF24SectionOtherSocialSecurityAndInsuranceBodiesDetailRefreshEvent();
						event.fire(changeRecord);
					} 
				} else {
					ManagementF24GenericSectionForm.setRecord(null);
					Annotations.ManagementF24SectionOtherSocialSecurityAndInsuranceBodiesDetailRefreshEvent changeRecord = new Annotations.ManagementF24SectionOtherSocialSecurityAndInsuranceBodiesDetailRefreshEvent();
					event.fire(changeRecord);
				}
			}
			// Default selection, such as a double-click, does nothing extra here.
			public void widgetDefaultSelected(SelectionEvent e) {}
		});

		// Initial sync, so the form matches whatever row is selected when the part opens, or null
		// if none is.
		IStructuredSelection ss = (IStructuredSelection) getViewViewer().getSelection();
		if (!ss.isEmpty()) {
			Object obj = ss.toArray()[0];
			if (obj instanceof SimpleRecord) {
				SimpleRecord record = (SimpleRecord) obj;
				ManagementF24GenericSectionForm.setRecord(record);
				Annotations.ManagementF24SectionOtherSocialSecurityAndInsuranceBodiesDetailRefreshEvent changeRecord = new Annotations.ManagementF24SectionOtherSocialSecurityAndInsuranceBodiesDetailRefreshEvent();
				event.fire(changeRecord);
			} 
		} else {
			ManagementF24GenericSectionForm.setRecord(null);
			Annotations.ManagementF24SectionOtherSocialSecurityAndInsuranceBodiesDetailRefreshEvent changeRecord = new Annotations.ManagementF24SectionOtherSocialSecurityAndInsuranceBodiesDetailRefreshEvent();
			event.fire(changeRecord);
		}
	}

	@Override
	public void dispose() {
		// Unregistering first means refresh events stop calling ricarica on this view once it is
		// disposed.
		EventManager.removeObserver(this);
		super.dispose();
	}

	@Override
	protected void defineMetadata() {
		super.defineMetadata();

		// Decimal columns default to BigDecimal.ZERO and string columns to "", so new rows never
		// start with null cells.
		new AbstractExtensionView.ColumnBuilder(CODICE_ENTE)
		.withTitle(Messages.codiceente)
		.withDataType(DataType.DECIMAL)
		.withDefaulObjcet(BigDecimal.ZERO)
		.withColumnWidth(100)
		.add();

		new AbstractExtensionView.ColumnBuilder(CODICE_SEDE)
		.withTitle(Messages.codice+" "+Messages.sede)
		.withDataType(DataType.STRING)
		.withDefaulObjcet("")
		.withColumnWidth(150)
		.add();
		
		new AbstractExtensionView.ColumnBuilder(CAUSALE_CONTRIBUTO)
		.withTitle(Messages.causale+" "+Messages.contributo)
		.withDataType(DataType.STRING)
		.withDefaulObjcet("")
		.withColumnWidth(150)
		.add();
		
		new AbstractExtensionView.ColumnBuilder(CODCIE_POSIZIONE)
		.withTitle(Messages.codice+" "+Messages.posizione)
		.withDataType(DataType.STRING)
		.withDefaulObjcet("")
		.withColumnWidth(150)
		.add();
		
		new AbstractExtensionView.ColumnBuilder(PERIODO_DA)
		.withTitle(Messages.itperiodo+" "+Messages.diriferimento+" "+Messages.da)
		.withDataType(DataType.DECIMAL)
		.withDefaulObjcet(BigDecimal.ZERO)
		.withColumnWidth(200)
		.add();
		
		new AbstractExtensionView.ColumnBuilder(PERIODO_A)
		.withTitle(Messages.itperiodo+" "+Messages.diriferimento+" "+Messages.aminuscola)
		.withDataType(DataType.DECIMAL)
		.withDefaulObjcet(BigDecimal.ZERO)
		.withColumnWidth(200)
		.add();
		
		// Debit and credit are the two columns flagged with setAmount.
		new AbstractExtensionView.ColumnBuilder(IMPORTO_DEBITO)
		.withTitle(Messages.importoadebito)
		.withDataType(DataType.DECIMAL)
		.setAmount()
		.withDefaulObjcet(BigDecimal.ZERO)
		.withColumnWidth(150)
		.add();

		new AbstractExtensionView.ColumnBuilder(IMPORTO_CREDITO)
		.withTitle(Messages.importoacredito)
		.withDataType(DataType.DECIMAL)
		.setAmount()
		.withDefaulObjcet(BigDecimal.ZERO)
		.withColumnWidth(150)
		.add();
		
		// Both progressive columns are work fields; they carry the key that deleteRow needs to
		// find the stored record.
		new AbstractExtensionView.ColumnBuilder(PROG_TESTATA)
		.withTitle(Messages.progressivo)
		.withDataType(DataType.DECIMAL)
		.withDefaulObjcet(BigDecimal.ZERO)
		.withColumnWidth(100)
		.isWorkfield()
		.add();

		new AbstractExtensionView.ColumnBuilder(PROG_ID)
		.withTitle(Messages.progressivo)
		.withDataType(DataType.DECIMAL)
		.withDefaulObjcet(BigDecimal.ZERO)
		.withColumnWidth(100)
		.isWorkfield()
		.add();

		// Registers the from and to columns as the reference period pair.
		setPeriodFullFieldName(PERIODO_DA, PERIODO_A);
	}

	@Override
	protected boolean isReadOnly() {
		// Always read-only, whatever the state of the section.
		return true;
	}

	@Override
	protected boolean deleteRow(SimpleRecord record) {
		// Builds the record from the header progressive, sets the row's own ID on it, then
		// deletes; returns true on success, or logs the SQLException and returns false.
		BigDecimal progressiveHeader = record.getBigDecimal(PROG_TESTATA);
		BigDecimal progressiveID = record.getBigDecimal(PROG_ID);
		ManagementF24RecordV6 recordV6 = new ManagementF24RecordV6(progressiveHeader);
		recordV6.setProgressiveID(progressiveID);
		try {
			recordV6.deleteRecord();
			return true;
		} catch (SQLException e) {
			log.error(e.getMessage(), e);
		}
		return false;
	}

	/**
	 * Listens for the Refresh qualifier, not the DetailRefresh one this view fires, so its own
	 * detail events do not loop back into a reload.
	 */
	public void observerEvents(@Observes @Annotations.ManagementF24SectionOtherSocialSecurityAndInsuranceBodiesRefresh Annotations.ManagementF24SectionOtherSocialSecurityAndInsuranceBodiesRefreshEvent event) {
		ricarica();
	}

	@Override
	protected void confirmSection() throws SQLException {
		// Uses the same header PROGID that keys the provider in createPartControl.
		ManagementF24Utils.progressActivityFile(getRecHeader().getBigDecimal("F24A000F.PROGID"), ManagementF24CheckListElement.SEZIONE_ALTRI);
	}
}
