/*
 * Shows the IMU and other local tax rows of one F24 record in a read-only grid built on
 * ManagementF24GenericSection. The provider is keyed by the header's F24A000F.PROGID. On opening,
 * on every grid selection and on every reload, the first selected SimpleRecord, or null, is stored
 * in the static ManagementF24GenericSectionForm record, and a detail-refresh event is fired so the
 * detail part can redraw. An external refresh event triggers a reload, and dispose stops listening
 * through EventManager. Row deletion and section confirmation go to ManagementF24RecordV4 and
 * ManagementF24Utils.
 */
package it.smi.adex.views.itVatDeclaration;

import static java.math.BigDecimal.ZERO;

import it.smi.adex.Messages;
import it.smi.adex.contentproviders.itVatDeclaration.ManagementF24ImuSectionAndOtherLocalTaxesProvider;
import it.smi.adex.data.DataType;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.entity.ManagementF24RecordV4;
import it.smi.adex.enums.ManagementF24CheckListElement;
import it.smi.adex.utils.Annotations.ManagementF24ImuSectionAndOtherLocalTaxesDetailRefresh;
import it.smi.adex.utils.Annotations.ManagementF24ImuSectionAndOtherLocalTaxesDetailRefreshEvent;
import it.smi.adex.utils.Annotations.ManagementF24ImuSectionAndOtherLocalTaxesRefresh;
import it.smi.adex.utils.Annotations.ManagementF24ImuSectionAndOtherLocalTaxesRefreshEvent;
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

public class ManagementF24ImuSectionAndOtherLocalTaxesView extends
		ManagementF24GenericSection {
	
	public static final String ID = "it.smi.adex.v.ManagementF24ImuSectionAndOtherLocalTaxes";

	private static final Logger log = Logger.getLogger(ManagementF24ImuSectionAndOtherLocalTaxesView.class) ;

	/**
	 * Qualified with ManagementF24ImuSectionAndOtherLocalTaxesDetailRefresh. Each fire sends a
	 * fresh, empty event object, so listeners must read the current row from
	 * ManagementF24GenericSectionForm rather than from the event.
	 */
	private final Event<ManagementF24ImuSectionAndOtherLocalTaxesDetailRefreshEvent>    event = new Event<ManagementF24ImuSectionAndOtherLocalTaxesDetailRefreshEvent>(ManagementF24ImuSectionAndOtherLocalTaxesDetailRefresh.class);

	/**
	 * Re-syncs the shared form record with the selection after the base reload. Only the first
	 * selected element is used. If that element is not a SimpleRecord, the form record keeps its
	 * old value and no event is fired.
	 */
	protected void ricarica() {
		super.ricarica();
		IStructuredSelection ss = (IStructuredSelection) getViewViewer()
				.getSelection();
		if (!ss.isEmpty()) {
			Object obj = ss.toArray()[0];
			if (obj instanceof SimpleRecord) {
				ManagementF24GenericSectionForm.setRecord((SimpleRecord)  obj);
				ManagementF24ImuSectionAndOtherLocalTaxesDetailRefreshEvent changeRecord = new ManagementF24ImuSectionAndOtherLocalTaxesDetailRefreshEvent() ;
			    event.fire(changeRecord);
			}
		}else{
			// An empty selection clears the shared record to null and still fires, so listeners
			// also see the cleared state.
			ManagementF24GenericSectionForm.setRecord(null);
			ManagementF24ImuSectionAndOtherLocalTaxesDetailRefreshEvent changeRecord = new ManagementF24ImuSectionAndOtherLocalTaxesDetailRefreshEvent() ;
		    event.fire(changeRecord);
		}
	}

	@Override
	public void createPartControl(Composite parent) {
		// The provider is set before super.createPartControl runs, built from the header's
		// F24A000F.PROGID value.
		setprovider(new ManagementF24ImuSectionAndOtherLocalTaxesProvider(getRecHeader().getBigDecimal("F24A000F.PROGID")));
		super.createPartControl(parent);
		// User clicks on the grid go through the same selection-to-form logic as ricarica.
		// widgetDefaultSelected is left empty, so a default selection does nothing beyond the
		// normal selection event.
		getViewViewer().getGrid().addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				IStructuredSelection ss = (IStructuredSelection) getViewViewer()
						.getSelection();
				if (!ss.isEmpty()) {
					Object obj = ss.toArray()[0];
				    if (obj instanceof SimpleRecord) {
					    SimpleRecord record = (SimpleRecord)  obj ;
					    ManagementF24GenericSectionForm.setRecord(record);
					    ManagementF24ImuSectionAndOtherLocalTaxesDetailRefreshEvent changeRecord = new ManagementF24ImuSectionAndOtherLocalTaxesDetailRefreshEvent() ;
				        event.fire(changeRecord);
				    }
				}else{
					ManagementF24GenericSectionForm.setRecord(null);
					ManagementF24ImuSectionAndOtherLocalTaxesDetailRefreshEvent changeRecord = new ManagementF24ImuSectionAndOtherLocalTaxesDetailRefreshEvent() ;
				    event.fire(changeRecord);
				}
			}
				
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		}
		);
		
		// One sync runs once the controls exist, so the detail part starts with the preselected
		// row, or cleared if nothing is selected, without waiting for a click.
		IStructuredSelection ss = (IStructuredSelection) getViewViewer()
				.getSelection();
		if (!ss.isEmpty()) {
			Object obj = ss.toArray()[0];
		    if (obj instanceof SimpleRecord) {
			    SimpleRecord record = (SimpleRecord)  obj ;
			    ManagementF24GenericSectionForm.setRecord(record);
				ManagementF24ImuSectionAndOtherLocalTaxesDetailRefreshEvent changeRecord = new ManagementF24ImuSectionAndOtherLocalTaxesDetailRefreshEvent() ;
			    event.fire(changeRecord);
		    }
		}else{
			ManagementF24GenericSectionForm.setRecord(null);
			ManagementF24ImuSectionAndOtherLocalTaxesDetailRefreshEvent changeRecord = new ManagementF24ImuSectionAndOtherLocalTaxesDetailRefreshEvent() ;
		    event.fire(changeRecord);
		}
	}
	
	@Override
	public void dispose() {
		// fermo l'ascolto
		EventManager.removeObserver(this);
		super.dispose();
	}

	/**
	 * Record keys of the F24V400F fields shown in the grid. PROG_TESTATA and PROG_ID are also read
	 * back by deleteRow to find the stored row.
	 */
	public final static String PROG_TESTATA="F24V400F.PROGTST";
	public final static String PROG_ID="F24V400F.PROGID";
	public final static String IDENTIFICATIVO_OPERAZIONE="F24V400F.IDEOPE";
	public final static String COD_ENTE_PROV_COM="F24V400F.CODENTE";
	public final static String FLAG_RAVVEDIMENTO_OPEROSO="F24V400F.FLRAVOPE";
	public final static String FLAG_IMMOBILI_VARIATI="F24V400F.FLIMMVAR";
	public final static String FLAG_ACCONTO="F24V400F.FLACC";
	public final static String FLAG_SALDO="F24V400F.FLSALDO";
	public final static String FLAG_NUMERO="F24V400F.NUMIMM";
	public final static String DETRAZIONE_ABITAZONE="F24V400F.DETRABIT";
	public final static String CODICE_TRIBUTO="F24V400F.CODTRIB";
	public final static String RATEAZIONE="F24V400F.RATEA";
	public final static String ANNO_RIFERIMENTO="F24V400F.ANNORIF";
	public final static String IMPORTO_DEBITO="F24V400F.IMPODEB";
	public final static String IMPORTO_CREDITO="F24V400F.IMPOCRED";


	/**
	 * After the base columns, one column is added per key. STRING columns default to an empty
	 * string. BOOL and DECIMAL columns default to BigDecimal ZERO, so flags start at zero.
	 * setAmount is applied only to the deduction, debit and credit columns.
	 */
	@Override
	protected void defineMetadata() {
		super.defineMetadata();
		// identificativo operazione
		new ColumnBuilder(IDENTIFICATIVO_OPERAZIONE)
				.withTitle(Messages.identificativo + " "
						+ Messages.operazioneminuscolo)
				.withDataType(DataType.STRING).withDefaulObjcet("")
				.withColumnWidth(200).add();
		// codice ente
		new ColumnBuilder(COD_ENTE_PROV_COM)
				.withTitle(Messages.codice + " " + Messages.ente
						+ "/" + Messages.prov + "/" + Messages.comune347)
				.withDataType(DataType.STRING).withDefaulObjcet("")
				.withColumnWidth(200).add();
		// ravvedimento operoso
		new ColumnBuilder(FLAG_RAVVEDIMENTO_OPEROSO)
				.withTitle(Messages.ravvedimentooperoso)
				.withDataType(DataType.BOOL).withDefaulObjcet(ZERO)
				.withColumnWidth(200).add();
		// immobili variati
		new ColumnBuilder(FLAG_IMMOBILI_VARIATI)
				.withTitle(Messages.immobili + " " + Messages.variati)
				.withDataType(DataType.BOOL).withDefaulObjcet(ZERO)
				.withColumnWidth(200).add();
		// acconto
		new ColumnBuilder(FLAG_ACCONTO)
				.withTitle(Messages.acconto).withDataType(DataType.BOOL)
				.withDefaulObjcet(ZERO).withColumnWidth(200).add();
		// saldo
		new ColumnBuilder(FLAG_SALDO)
				.withTitle(Messages.saldo).withDataType(DataType.BOOL)
				.withDefaulObjcet(ZERO).withColumnWidth(100).add();
		// numero immobili
		new ColumnBuilder(FLAG_NUMERO)
				.withTitle(Messages.numeroimmobili).withDataType(DataType.DECIMAL)
				.withDefaulObjcet(ZERO).withColumnWidth(200).add();
		// detrazione abitazione principale
		new ColumnBuilder(DETRAZIONE_ABITAZONE)
				.withTitle(Messages.detrazione + " " + Messages.abitazione
						+ "\r" + Messages.principale)
				.withDataType(DataType.DECIMAL).withDefaulObjcet(ZERO)
				.withColumnWidth(200).setAmount().add();
		// codice tributo
		new ColumnBuilder(CODICE_TRIBUTO)
				.withTitle(Messages.codicetributo).withDataType(DataType.STRING)
				.withDefaulObjcet("").withColumnWidth(200).add();
		// rateazione
		new ColumnBuilder(RATEAZIONE)
				.withTitle(Messages.rateazione).withDataType(DataType.STRING)
				.withDefaulObjcet("").withColumnWidth(100).add();
		// anno riferimento
		new ColumnBuilder(ANNO_RIFERIMENTO)
				.withTitle(Messages.annoriferimento).withDataType(DataType.DECIMAL)
				.withDefaulObjcet(ZERO).withColumnWidth(200).add();
		// importo addebito
		new ColumnBuilder(IMPORTO_DEBITO)
				.withTitle(Messages.importoadebito).withDataType(DataType.DECIMAL).setAmount()
				.withDefaulObjcet(ZERO).withColumnWidth(200).add();
		// importo credito
		new ColumnBuilder(IMPORTO_CREDITO)
		.withTitle(Messages.importoacredito).withDataType(DataType.DECIMAL).setAmount()
		.withDefaulObjcet(ZERO).withColumnWidth(200).add();
		// progressivo testata
		new ColumnBuilder(PROG_TESTATA)
		.withTitle(Messages.progressivo).withDataType(DataType.DECIMAL)
		.withDefaulObjcet(ZERO).withColumnWidth(100).isWorkfield().add();

		// Shares the progressivo title with PROG_TESTATA. Both are work fields, kept in each
		// record so deleteRow can read the row's keys.
		new ColumnBuilder(PROG_ID)
		.withTitle(Messages.progressivo).withDataType(DataType.DECIMAL)
		.withDefaulObjcet(ZERO).withColumnWidth(100).isWorkfield().add();


	}
	
	/**
	 * Always reports the section as read-only to the base class.
	 */
	@Override
	protected boolean isReadOnly() 
	{
		return true;
	}

	/**
	 * Rebuilds the stored row from the grid record: the header progressive goes to the constructor
	 * and the row ID is set afterwards, before deleteRecord. It returns true only when
	 * deleteRecord completes. An SQLException is logged and turned into false, not rethrown, so
	 * the caller sees only the boolean.
	 */
	@Override
	protected boolean deleteRow(SimpleRecord record) {
		BigDecimal progressiveHeader = record.getBigDecimal(PROG_TESTATA);
		BigDecimal progressiveID = record.getBigDecimal(PROG_ID);
		
		ManagementF24RecordV4 recordV4 = new ManagementF24RecordV4(progressiveHeader);
		recordV4.setProgressiveID(progressiveID);
		try {
			recordV4.deleteRecord();
			return true;
		} catch (SQLException e) {
			log.error(e.getMessage(), e);
		}
		return false;
	}

	
	/**
	 * Reloads on any ManagementF24ImuSectionAndOtherLocalTaxesRefresh event. The event's contents
	 * are not read.
	 */
	public void observerEvents(@Observes @ManagementF24ImuSectionAndOtherLocalTaxesRefresh ManagementF24ImuSectionAndOtherLocalTaxesRefreshEvent event)
	{
		ricarica();
	}

	/**
	 * Marks the SEZIONE_IMU checklist element for the header's F24A000F.PROGID. Any SQLException
	 * propagates to the caller.
	 */
	@Override
	protected void confirmSection() throws SQLException {
		ManagementF24Utils.progressActivityFile(getRecHeader().getBigDecimal(
				"F24A000F.PROGID"),
				ManagementF24CheckListElement.SEZIONE_IMU);

	}

}
