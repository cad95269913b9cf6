/*
 * Provides the editable view that maps each VAT code to its exclusion values for the receivable
 * (ESCLATT) and payable (ESCLPASS) sides of the declaration. The editable values are taken from
 * ItVatCodeExcludingDeclarationEnum. On creation it seeds table CGLQI00F from the SMTAB00F code
 * table when the table holds no rows, then builds the view through AbstractExtensionMapView.
 * Column layout comes from defineMetadata, and data access goes through
 * ItVatCodesExtensionProvider. The view registers with EventManager when created and unregisters
 * in dispose.
 */
package it.smi.adex.views.itVatDeclaration;

import it.smi.adex.Messages;
import it.smi.adex.contentproviders.itVatDeclaration.ItVatCodesExtensionProvider;
import it.smi.adex.data.DataType;
import it.smi.adex.enums.ItVatCodeExcludingDeclarationEnum;
import it.smi.adex.views.mapping.AbstractExtensionMapView;
import it.smi.adex.views.mapping.AbstractExtensionProvider;
import it.smi.palmax.event.EventManager;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;
import org.eclipse.swt.widgets.Composite;

public class ItVatCodesExtensionView extends AbstractExtensionMapView<ItVatCodeExcludingDeclarationEnum> {
	public final String							ID							= "it.smi.adex.v.ITVatDeclarationVatCodesExtensionView";
	private final static Logger					log							= Logger.getLogger(ItVatCodesExtensionView.class);

	// campi file dati
	public static final String					COD_IVA						= "SMTAB00F.XCODTB";
	public static final String					DESC_COD_IVA				= "DESC_GAL";
	public static final String					ALIQU						= "ALIQU";
	public static final String					ESC_ATT						= "CGLQI00F.ESCLATT";
	public static final String					DESC_ESC_ATT				= "DESC_ESC_ATT";
	public static final String					ESC_PASS					= "CGLQI00F.ESCLPASS";
	public static final String					DESC_ESC_PASS				= "DESC_ESC_PASS";
	public static final String					FOUND						= "FOUND";

	private AbstractExtensionProvider			provider					= new ItVatCodesExtensionProvider();

	public ItVatCodesExtensionView() {
		super();
	}

	@Override
	public void createPartControl(Composite parent) {// NOTA: createPartControl
														// viene chiamata quando
														// si crea la vista
		try {
			// Seeding runs before super.createPartControl, so the view is built after any inserted
			// rows exist. A database error is only logged and the view is still created.
			updateDb();
		} catch (SQLException e) {
			log.error("Errore in reperimente e aggiornamente record tabella CI: " + e.getMessage());
		}
		super.createPartControl(parent);
		EventManager.registerObserver(this);
	}

	// Se la tabella CGLQI00F e' vuota la popola con i codici iva esclusi di default
	private void updateDb() throws SQLException {
		// Seeding happens only when this count is exactly zero. A table that already has rows is
		// never changed here.
		String selectRecord = "SELECT COUNT(*) AS NRECORD FROM " + SqlLibrary.getInstance().getFileLibraryName("CGLQI00F");
		try (PreparedStatement readStatement = StatementFactory.newReadOnlyPreparedStatement(selectRecord);) {
			try (ResultSet rsRead = readStatement.executeQuery();) {
				if (rsRead.next()) {
					BigDecimal numRecord = rsRead.getBigDecimal("NRECORD");
					if (numRecord.compareTo(BigDecimal.ZERO) == 0) {
						// Inserts one row for each SMTAB00F entry of type '01CI' that passes the
						// XDATTB character filter. Both exclusion fields are set to 'E3'.
						String updateVatRegisters = "INSERT INTO " + SqlLibrary.getInstance().getFileLibraryName("CGLQI00F") + " (TABGACI, ESCLATT, ESCLPASS) "
								+ " (SELECT XCODTB , 'E3', 'E3'" + " FROM " + SqlLibrary.getInstance().getFileLibraryName("SMTAB00F") + " WHERE XTIPTB ='01CI'"
								+ " AND SUBSTR(XDATTB, 109, 1) = ''" + " )";
						try (PreparedStatement statement = StatementFactory.newPreparedStatement(updateVatRegisters);) {
							statement.executeUpdate();
						} catch (SQLException ex) {
							// This rethrow sits inside the outer try, so its message is wrapped
							// again by the outer catch together with the SELECT text.
							throw new SQLException(
									"Errore in aggiornamento file CGLQIT00F per codici iva esclusi: " + ex + ", causata da " + updateVatRegisters);
						}
					}
				}
			}
		} catch (SQLException e) {
			throw new SQLException("problema in reperimento record da tabella DV: " + e + ", causato da sql: " + selectRecord);
		}
	}

	@Override
	protected void defineMetadata() {
		// COD_IVA is the identity column. ESC_ATT and ESC_PASS are the only editable columns and
		// are built as map columns. The two description columns are marked not loadable, and FOUND
		// is a work field defaulting to false.
		new ColumnBuilder(COD_IVA).withTitle(Messages.codicegalileo).withDataType(DataType.STRING).withDefaulObjcet(null).isIdentity().withColumnWidth(125).add();
		new ColumnBuilder(DESC_COD_IVA).withTitle(Messages.descrizionegalileo).withDataType(DataType.STRING).withDefaulObjcet(null).withColumnWidth(150).add();
		new ColumnBuilder(ALIQU).withTitle(Messages.aliquota).withDataType(DataType.DECIMAL).withDefaulObjcet(null).withColumnWidth(100).add();
		new ColumnBuilder(ESC_ATT).withTitle(Messages.itesclusoattivita).withDataType(DataType.STRING).isEditable().withColumnWidth(200).isMap().add();
		new ColumnBuilder(DESC_ESC_ATT).withTitle(Messages.itdescrizioneesclusoattivita).withDataType(DataType.STRING).withDefaulObjcet(null).isNotLoadable()
				.withColumnWidth(250).add();
		new ColumnBuilder(ESC_PASS).withTitle(Messages.itesclusopassivita).withDataType(DataType.STRING).isEditable().withColumnWidth(200).isMap().add();
		new ColumnBuilder(DESC_ESC_PASS).withTitle(Messages.itdescrizioneesclusopassivita).withDataType(DataType.STRING).withDefaulObjcet(null).isNotLoadable()
				.withColumnWidth(250).add();

		new ColumnBuilder(FOUND).withTitle(Messages.trovato).withDataType(DataType.BOOL).withDefaulObjcet(false).isWorkfield().add();

	}

	@Override
	protected boolean checkData() {
		// No validation: every edit is accepted as valid.
		return true;
	}

	@Override
	public AbstractExtensionProvider getProvider() {
		return provider;
	}

	@Override
	protected boolean isReadOnly() {
		return false;
	}

	@Override
	public void dispose() {
		// Removes the observer registered in createPartControl before the superclass disposes the
		// view.
		EventManager.removeObserver(this);
		super.dispose();
	}

	@Override
	protected Class<ItVatCodeExcludingDeclarationEnum> getMappingClass() {
		return ItVatCodeExcludingDeclarationEnum.class;
	}

}
