/*
 * Configures the payment-mapping grid, which pairs each Galileo payment code with an XML payment
 * code, an omit flag and an active flag, on top of AbstractExtensionMapView. It uses
 * PaymentMethodProvider for data. The column keys COD_SDI, "DESC_GAL", "ATTIVO" and FOUND match
 * the calculated fields that provider defines. Values typed into the XML code column are checked
 * against the PaymentMethod values returned by getKeysMap.
 */
package it.smi.adex.views.mapping;

import it.smi.adex.data.DataType;
import it.smi.adex.enums.PaymentMethod;

import org.pentaho.reporting.libraries.base.util.StringUtils;

public class PaymentMappingView extends AbstractExtensionMapView<PaymentMethod> {

	/**
	 * Also read by PaymentMethodProvider to decide between insert and update, so this key must
	 * stay equal to the provider's calculated "FOUND" field.
	 */
	static final String FOUND = "FOUND";
	static final String COD_SDI = "FTPAP55F.TABPACP";
	static final String COD_GAL = "SMTAB00F.XCODTB";
	static final String OMETTI = "FTPAP55F.FLOMETTI";

	public static final String ID = "it.smi.adex.v.PaymentMapping";

	private final AbstractExtensionProvider provider = new PaymentMethodProvider();

	@Override
	protected Class<PaymentMethod> getMappingClass() {
		return PaymentMethod.class;
	}

	@Override
	protected void defineMetadata() {
		new ColumnBuilder(COD_GAL).withTitle("Codice Galileo").withDataType(DataType.STRING).withColumnWidth(200).add();
		new ColumnBuilder("DESC_GAL").withTitle("Descrizione Galileo").withDataType(DataType.STRING).withColumnWidth(200).add();

		new ColumnBuilder(COD_SDI).isEditable().withTitle("Codice XML").withDataType(DataType.STRING).isMap().withColumnWidth(250).add();
		new ColumnBuilder("DESC_PA").withTitle("Descrizione codice XML").withDataType(DataType.STRING).withColumnWidth(250)
				.isNotLoadable().add();

		// Stored as a string but edited as a checkbox: "S" means checked, and an unset value
		// defaults to "".
		new ColumnBuilder(OMETTI).withTitle("Ometti dati").isEditable().withDataType(DataType.STRING).withCellEditorType(DataType.BOOL)
				.withTrueValue("S").withDefaulObjcet("").withColumnWidth(80).add();

		// The provider computes "1" when the active character in the Galileo table row is blank,
		// which this checkbox shows as checked.
		new ColumnBuilder("ATTIVO").withTitle("Attivo").withDataType(DataType.STRING).withCellEditorType(DataType.BOOL).withTrueValue("1")
				.withColumnWidth(60).add();

		new ColumnBuilder(FOUND).withTitle("trovato").withDataType(DataType.BOOL).withDefaulObjcet(false).isWorkfield().add();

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
	protected boolean checkData() {
		return true;
	}

	@Override
	protected Object[] getKeysMap() {
		return PaymentMethod.getValidPayments();
	}

	@Override
	public void checkValidMapValue(String val) throws IllegalArgumentException {
		// An empty value is accepted, which lets the user clear the mapping.
		if (StringUtils.isEmpty(val))
			return;

		// The match is exact and case-sensitive: "mp05" fails if the payment value is "MP05", and
		// any non-matching text throws.
		for (Object key : keys) {
			if (val.equals(((PaymentMethod) key).getValue()))
				return;
		}
		throw new IllegalArgumentException("valore non valido");
	}
}
