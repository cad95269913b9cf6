/*
 * Defines the editable view that maps internal payment codes to PaymentMethod values, backed by a
 * PaymentMethodProviderCantieri. defineMetadata declares its columns through ColumnBuilder, using
 * names that match the provider's computed fields. The keys from PaymentMethod.getValidPayments
 * drive getMapIndex and checkValidMapValue.
 */
package it.smi.adex.cantieri.views.mapping;

import it.smi.adex.data.DataType;
import it.smi.adex.enums.PaymentMethod;
import it.smi.adex.views.mapping.AbstractExtensionMapView;
import it.smi.adex.views.mapping.AbstractExtensionProvider;
import it.smi.adex.views.mapping.AbstractExtensionView;

import java.util.OptionalInt;
import java.util.stream.IntStream;

import org.pentaho.reporting.libraries.base.util.StringUtils;

public class PaymentMappingViewCantieri extends AbstractExtensionMapView<PaymentMethod> {

	public static final String ID = "it.smi.adex.cantieri.v.PaymentMapping";

	public static final String OMETTI = "OMETTI";
	public static final String FOUND = "FOUND";
	public static final String COD_SDI = "TABPACP";
	public static final String COD_GAL = "XCODTB";
	public static final String ATTIVO = "ATTIVO";
	/**
	 * Created with the view, so the provider's constructor reads YardEnvironment when the view is
	 * built.
	 */
	private final AbstractExtensionProvider pmp = new PaymentMethodProviderCantieri();

	@Override
	protected Class<PaymentMethod> getMappingClass() {
		return PaymentMethod.class;
	}

	@Override
	protected void defineMetadata() {

		new AbstractExtensionView.ColumnBuilder(COD_GAL).withTitle("Codice Galileo").withDataType(DataType.STRING).withColumnWidth(200).add();

		new AbstractExtensionView.ColumnBuilder("DESC_GAL").withTitle("Descrizione Galileo").withDataType(DataType.STRING).withColumnWidth(200).add();

		// TABPACP is the editable column marked isMap. It holds the payment code that the provider
		// reads from FTPAP55F.
		new AbstractExtensionView.ColumnBuilder(COD_SDI).isEditable().withTitle("Codice XML").withDataType(DataType.STRING).isMap().withColumnWidth(250)
				.add();

		// Marked not loadable. PaymentMethodProviderCantieri computes no DESC_PA field.
		new AbstractExtensionView.ColumnBuilder("DESC_PA").withTitle("Descrizione codice XML").withDataType(DataType.STRING).withColumnWidth(250)
				.isNotLoadable().add();

		new AbstractExtensionView.ColumnBuilder(OMETTI).withTitle("Ometti dati").isEditable().withDataType(DataType.BOOL).withDefaulObjcet(false)
				.withColumnWidth(80).add();

		// The provider delivers this column as the string "1" or "0", while it is edited as a
		// checkbox. withTrueValue makes a checked box "1".
		new AbstractExtensionView.ColumnBuilder(ATTIVO).withTitle("Attivo").withDataType(DataType.STRING).withCellEditorType(DataType.BOOL).withTrueValue("1")
				.withColumnWidth(60).add();

		// A work field holding the provider's FOUND flag, which decides between update and insert.
		new AbstractExtensionView.ColumnBuilder(FOUND).withTitle("trovato").withDataType(DataType.BOOL).withDefaulObjcet(false).isWorkfield().add();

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
	protected int getMapIndex(String value) {
		// 0 means no match, otherwise the key position shifted by one
		OptionalInt nat = IntStream.range(0, keys.length)
				.filter(i -> ((PaymentMethod) keys[i]).getValue().equals(value)).findFirst();
		// For example, a value equal to keys[0].getValue() returns 1.
		if (nat.isPresent()) {
			return nat.getAsInt() + 1;
		}
		return 0;
	}

	@Override
	public void checkValidMapValue(String val) throws IllegalArgumentException {

		// An empty value is accepted. Any other value must equal some PaymentMethod value exactly,
		// case included.
		if (StringUtils.isEmpty(val))
			return;

		for (Object key : keys) {
			if (val.equals(((PaymentMethod) key).getValue()))
				return;
		}

		throw new IllegalArgumentException("valore non valido");
	}

}
