/*
 * Sets up an editable table whose rows pair a local code with a DocumentTypeFE value. Loading and
 * saving go to a DocumentTypeMappingProvider built from the same type string. Subclasses decide
 * through isValidMapValue which DocumentTypeFE values are offered, and getKeysMap filters
 * DocumentTypeFE.getValidType by that test. checkValidMapValue and getMapIndex both search the
 * inherited keys array by each value's getValue. When the type string is a single space, the
 * include, office-code and mail columns are built as workfields.
 */
package it.smi.adex.views.mapping;

import it.smi.adex.data.DataType;
import it.smi.adex.enums.DocumentTypeFE;

import java.util.Arrays;
import java.util.stream.IntStream;

import org.eclipse.swt.widgets.Composite;
import org.pentaho.reporting.libraries.base.util.StringUtils;

public abstract class GenericDocumentTypeMappingView extends AbstractExtensionMapView<DocumentTypeFE> {

	final static String INCLUDI_VALUE = "S";
	public final static String ID = "it.smi.adex.v.GenericDocumentTypeMapping";
	final static String COD_PA = "FTPA255F.TIPODOCU";
	final static String INCLUDI = "FTPA255F.FSELFBIL";
	final static String COD_UFFICIO = "FTPA255F.CODIDEST";
	final static String MAIL = "FTPA255F.MAILPEC";
	final static String K_COD = "CSTAB.COD";
	public final static String FOUND = "FOUND";
	final static String AREA = "AREA";

	/**
	 * Created in the constructor, so each view keeps its own provider for its type.
	 */
	private AbstractExtensionProvider provider;
	private String type;

	public GenericDocumentTypeMappingView(String type) {
		this.type = type;
		provider = new DocumentTypeMappingProvider(type);
	}

	@Override
	public void createPartControl(Composite parent) {
		super.createPartControl(parent);
	}

	@Override
	protected void defineMetadata() {

		new ColumnBuilder(K_COD).withTitle("Codice Galileo").withDataType(DataType.STRING).withColumnWidth(200).add();
		new ColumnBuilder("CSTAB.DESC_GAL").withTitle("Descrizione Galileo").withDataType(DataType.STRING)
				.withColumnWidth(250).add();

		// Stored as a string but edited with a boolean editor: checked writes INCLUDI_VALUE ("S"),
		// and new rows start empty.
		ColumnBuilder incCol = new ColumnBuilder(INCLUDI).isEditable().withTitle("Includi\rfatture")
				.withDataType(DataType.STRING).withCellEditorType(DataType.BOOL).withDefaulObjcet("")
				.withTrueValue(INCLUDI_VALUE).withColumnWidth(60);

		// Exact match on one space; any other type string leaves this column, and the office and
		// mail columns below, as normal columns.
		if (type.equals(" "))
			incCol.isWorkfield();

		incCol.add();

		new ColumnBuilder(COD_PA).isEditable().withTitle("Codice XML").withDataType(DataType.STRING).isMap()
				.withColumnWidth(200).add();
		new ColumnBuilder("DESC_PA").withTitle("Descrizione codice XML").withDataType(DataType.STRING)
				.withColumnWidth(250).isNotLoadable().add();

		// Office code is limited to 7 characters and mail to 256.
		ColumnBuilder uffCol = new ColumnBuilder(COD_UFFICIO).isEditable().withTitle("Codice Ufficio")
				.withDataType(DataType.STRING).withCharLimitOf(7).withColumnWidth(200);

		if (type.equals(" "))
			uffCol.isWorkfield();
		uffCol.add();

		ColumnBuilder mailCol = new ColumnBuilder(MAIL).isEditable().withTitle("Mail/PEC").withDataType(DataType.STRING)
				.withCharLimitOf(256).withColumnWidth(200);

		if (type.equals(" "))
			mailCol.isWorkfield();
		mailCol.add();

		new ColumnBuilder(AREA).withTitle("Area").withDataType(DataType.STRING).isWorkfield().add();
		new ColumnBuilder(FOUND).withTitle("trovato").withDataType(DataType.BOOL).withDefaulObjcet(false).isWorkfield()
				.add();

	}

	@Override
	protected boolean checkData() {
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
	protected Class<DocumentTypeFE> getMappingClass() {
		return DocumentTypeFE.class;
	}

	@Override
	protected Object[] getKeysMap() {
		return Arrays.stream(DocumentTypeFE.getValidType()).filter(k -> isValidMapValue(k)).toArray();
	}

	/**
	 * Returning true for every value would offer the whole getValidType list.
	 */
	abstract boolean isValidMapValue(DocumentTypeFE k);

	@Override
	public void checkValidMapValue(String val) throws IllegalArgumentException {
		// Empty text is accepted without a lookup, so a mapping can be cleared.
		if (StringUtils.isEmpty(val))
			return;
		// Throws an IllegalArgumentException with no message when no key's getValue equals the
		// text.
		Arrays.stream(keys).filter(k -> val.equals(((DocumentTypeFE) k).getValue())).findFirst()
				.orElseThrow(IllegalArgumentException::new);
	}

	@Override
	protected int getMapIndex(String value) {
		// Returns the key's position plus one, so a value matching keys[0] gives 1 and keys[2]
		// gives 3; a value matching no key makes getAsInt throw NoSuchElementException.
		return IntStream.range(0, keys.length).filter(i -> value.equals(((DocumentTypeFE) keys[i]).getValue()))
				.findFirst().getAsInt() + 1;
	}

}
