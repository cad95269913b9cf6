/*
 * Sets up the table that maps local payment codes to PaymentMethod values, with a per-row omit
 * flag, and hands loading and saving to an InstallmentTypeProvider. The offered values are exactly
 * PaymentMethod.getValidPayments, and typed codes are checked against the inherited keys array.
 */
package it.smi.adex.views.mapping;

import it.smi.adex.data.DataType;
import it.smi.adex.enums.PaymentMethod;

import org.pentaho.reporting.libraries.base.util.StringUtils;

public class InstallmentTypeMappingView extends AbstractExtensionMapView<PaymentMethod> {

	public final static String ID = "it.smi.adex.v.InstallmentTypeMapping";

	final static String COD_SDI = "FTPAW55F.TABPAET";
	final static String COD_GAL = "SMTAB00F.XCODTB";
	final static String OMETTI = "FTPAW55F.FLOMETTIR";
	final static String FOUND = "FOUND";

	/**
	 * One provider per view instance, returned by getProvider.
	 */
	private final AbstractExtensionProvider pmp = new InstallmentTypeProvider();

	@Override
	protected Class<PaymentMethod> getMappingClass() {
		return PaymentMethod.class;
	}

	@Override
	protected void defineMetadata() {
		new ColumnBuilder(COD_GAL).withTitle("Codice Galileo").withDataType(DataType.STRING).withColumnWidth(200)
				.add();
		new ColumnBuilder("DESC_GAL").withTitle("Descrizione Galileo").withDataType(DataType.STRING)
				.withColumnWidth(200).add();

		// The edited XML code; the provider writes it to FTPAW55F.TABPAET.
		new ColumnBuilder(COD_SDI).isEditable().withTitle("Codice XML").withDataType(DataType.STRING).isMap()
				.withColumnWidth(250).add();
		new ColumnBuilder("DESC_PA").withTitle("Descrizione codice XML").withDataType(DataType.STRING)
				.withColumnWidth(250).isNotLoadable().add();

		// Checked writes "S" and new rows start empty; the provider drops a stored row once both
		// this flag and the XML code are empty.
		new ColumnBuilder(OMETTI).withTitle("Ometti dati")
				.isEditable().withDataType(DataType.STRING).withCellEditorType(DataType.BOOL).withTrueValue("S")
				.withDefaulObjcet("").withColumnWidth(80).add();

		// FOUND is computed by the provider from whether a stored mapping row exists.
		new ColumnBuilder(FOUND).withTitle("trovato").withDataType(DataType.BOOL).withDefaulObjcet(false).isWorkfield()
				.add();
	}

	@Override
	public AbstractExtensionProvider getProvider() {
		return pmp;
	}

	@Override
	protected boolean isReadOnly() {
		return false;
	}

	@Override
	protected boolean checkData() {
		return true;
	}

	@Override
	protected Object[] getKeysMap() {
		return PaymentMethod.getValidPayments();
	}

	@Override
	public void checkValidMapValue(String val) throws IllegalArgumentException {
		// Empty text passes so a mapping can be cleared; any other text must equal some key's
		// getValue or an IllegalArgumentException is thrown.
		if (StringUtils.isEmpty(val))
			return;

		for (Object key : keys)
			if (val.equals(((PaymentMethod) key).getValue()))
				return;

		throw new IllegalArgumentException("valore non valido");
	}

}
