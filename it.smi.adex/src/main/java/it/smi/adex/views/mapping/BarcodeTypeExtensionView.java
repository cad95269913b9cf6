/*
 * Defines the columns of the barcode type mapping grid and pairs them with a
 * BarcodeTypeExtensionProvider, whose calculated field keys and FTPA555F column names must match
 * the constants here. The view registers with EventManager when its control is built, removes
 * itself on dispose, and selects the first grid row after creation and after each reload.
 */
package it.smi.adex.views.mapping;

import it.smi.adex.Messages;
import it.smi.adex.data.DataType;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.enums.BarcodeTypeEnum;
import it.smi.adex.enums.WithDescription;
import it.smi.palmax.event.EventManager;

import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.nebula.jface.gridviewer.GridTableViewer;
import org.eclipse.swt.widgets.Composite;

public class BarcodeTypeExtensionView extends AbstractExtensionView {

	public final static String ID = "it.smi.adex.v.BarcodeTypeExtension";

	private final AbstractExtensionProvider provider = new BarcodeTypeExtensionProvider();

	/**
	 * The three unqualified names and FOUND are keys of calculated fields in the provider. The two
	 * qualified names are FTPA555F columns, which the provider's setValue compares against
	 * getFullFieldName.
	 */
	public final static String CODICE_GALILEO = "CODICE_GALILEO";
	public final static String DESC_GALILEO = "DESC_GALILEO";
	public static final String TIPO_BARCODE = "TIPO_BARCODE";
	public static final String DESC_TIPO_BARCODE = "FTPA555F.DESCCIBC";
	public static final String ESPONI_IN_FATTURA = "FTPA555F.FLESFATT";
	public static final String FOUND = "FOUND";

	@Override
	public void createPartControl(Composite parent) {
		super.createPartControl(parent);

		EventManager.registerObserver(this);

		// posiziambo il focus sulla prima cella
		getViewViewer().getGrid().setSelection(0);
	}

	@Override
	protected void ricarica() {
		super.ricarica();

		// posiziambo il focus sulla prima cella
		getViewViewer().getGrid().setSelection(0);
	}

	@Override
	public boolean isSelectFirstRecordActive() {
		return true;
	}

	@Override
	protected void defineMetadata() {
		new ColumnBuilder(CODICE_GALILEO)
				.withTitle(Messages.codicegalileo)
				.withDataType(DataType.STRING)
				.withDefaulObjcet("")
				.isIdentity()
				.withColumnWidth(125)
				.add();

		new ColumnBuilder(DESC_GALILEO)
				.withTitle(Messages.descrizionegalileo)
				.withDataType(DataType.STRING)
				.withDefaulObjcet("")
				.withColumnWidth(250)
				.add();

		new ColumnBuilder(TIPO_BARCODE)
				.withTitle(Messages.tipobarcode)
				.withDataType(DataType.STRING)
				.withDefaulObjcet("")
				.withColumnWidth(150)
				.add();

		// Only the description and the invoice flag are editable, and the description takes at
		// most 35 characters.
		new ColumnBuilder(DESC_TIPO_BARCODE)
				.withTitle(Messages.descrizionetipobarcodeperfatturaelettronica)
				.withDataType(DataType.STRING)
				.withDefaulObjcet("")
				.withCharLimitOf(35)
				.withColumnWidth(250)
				.isEditable()
				.add();

		new ColumnBuilder(ESPONI_IN_FATTURA)
				.withTitle(Messages.esponiinfattura)
				.withDataType(DataType.BOOL)
				.withDefaulObjcet(false)
				.withColumnWidth(150)
				.isEditable()
				.add();

		// FOUND is a zero-width work field, kept so the provider can tell whether an extension row
		// already exists.
		new ColumnBuilder(FOUND)
				.withTitle(Messages.trovato)
				.withDataType(DataType.BOOL)
				.withDefaulObjcet(false)
				.withColumnWidth(0)
				.isWorkfield()
				.add();
	}

	@Override
	public void updateCellAttribute(final SimpleRecord element, final int position, final ViewerCell cell) {
		super.updateCellAttribute(element, position, cell);

		// The raw code from CSTAB is trimmed and looked up in BarcodeTypeEnum; the cell shows the
		// enum's text, or nothing when no constant matches.
		if (element.getMetadata().getMetadata(TIPO_BARCODE).getFullFieldName().equals(TIPO_BARCODE)) {
			final String barcodeType = ((String) element.get(TIPO_BARCODE)).trim();
			final BarcodeTypeEnum barcodeTypeEnum = BarcodeTypeEnum.fromValue(barcodeType);
			cell.getViewerRow().setText(element.getMetadata().getMetadataIndex(TIPO_BARCODE),
					(null != barcodeTypeEnum ? barcodeTypeEnum.toString() : ""));
		}
	}

	@Override
	public AbstractExtensionProvider getProvider() {
		return this.provider;
	}

	@Override
	protected boolean isReadOnly() {
		return false;
	}

	@Override
	public void dispose() {

		EventManager.removeObserver(this);

		super.dispose();
	}

	/**
	 * No mapping editor or mapping description is supplied, and checkData accepts any data.
	 */
	@Override
	protected EditingSupport getMapEditingSupport(final GridTableViewer viewer, final int idxCol,
			AbstractExtensionProvider abstractExtensionProvider) {
		return null;
	}

	@Override
	protected WithDescription getMappingDescription(String val) {
		return null;
	}
	
	@Override
	protected boolean checkData() {
		return true;
	}
}
