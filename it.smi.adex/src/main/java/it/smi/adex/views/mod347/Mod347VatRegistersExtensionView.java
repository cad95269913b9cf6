/*
 * Shows a grid that maps each VAT register to a Model 347 operation type, with a flag to exclude
 * it from data extraction. Unlike the VAT code view, the provider is built with the view object,
 * and the column set is fixed. updateCellAttribute replaces the register type code shown in the
 * grid with that type's description. checkData accepts every change. The view registers with
 * EventManager in createPartControl and unregisters in dispose.
 */
package it.smi.adex.views.mod347;

import it.smi.adex.Messages;
import it.smi.adex.contentproviders.mod347.Mod347VatRegistersExtensionProvider;
import it.smi.adex.data.ColumnMetadata;
import it.smi.adex.data.DataType;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.enums.Mod347VatRegistersOperationTypeEnum;
import it.smi.adex.enums.VatRegistersTypeEnum;
import it.smi.adex.views.mapping.AbstractExtensionMapView;
import it.smi.adex.views.mapping.AbstractExtensionProvider;
import it.smi.palmax.event.EventManager;

import org.apache.log4j.Logger;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.widgets.Composite;

public class Mod347VatRegistersExtensionView extends
		AbstractExtensionMapView<Mod347VatRegistersOperationTypeEnum> {

	public static final String ID = "it.smi.adex.v.Mod347VatRegistersExtension";
	private static final Logger log = Logger.getLogger(Mod347VatRegistersExtensionView.class);
	/**
	 * Built when the view object is constructed, with no recargo flag, and never replaced.
	 */
	private final AbstractExtensionProvider provider = new Mod347VatRegistersExtensionProvider();

	public static final String REGISTRI_IVA = "SMTAB00F.XCODTB";
	public static final String DESC_REG_IVA = "DESC_GAL";
	public static final String TIPO_REGISTRO = "TIPO_REG";
	public static final String TIPO_OPERAZIONE = "CG347G0F.TPOPE";
	public static final String DESC_TIPO_OPERAZIONE = "DESC_TIPO_OPERAZIONE";
	public static final String ESCLUSO_DA_ESTRAZIONE = "CG347G0F.ESCLESTR";
	public static final String FOUND = "FOUND";

	@Override
	public void createPartControl(Composite parent) {
		// The base class builds the grid first. After that the observer is registered and row 0 is
		// selected.
		super.createPartControl(parent);
		EventManager.registerObserver(this);

		getViewViewer().getGrid().setSelection(0);
	}

	@Override
	protected void ricarica() {
		super.ricarica();
		getViewViewer().getGrid().setSelection(0);
	}

	@Override
	public boolean isSelectFirstRecordActive() {
		return true;
	}

	@Override
	protected void defineMetadata() {
		new ColumnBuilder(REGISTRI_IVA).withTitle(Messages.codicegalileo)
				.withDataType(DataType.STRING).withDefaulObjcet("")
				.isIdentity().withColumnWidth(125).add();
		new ColumnBuilder(DESC_REG_IVA).withTitle(Messages.descrizionegalileo)
				.withDataType(DataType.STRING).withDefaulObjcet("")
				.withColumnWidth(150).add();
		// Holds a register type code. The text shown for it is overwritten in updateCellAttribute.
		new ColumnBuilder(TIPO_REGISTRO).withTitle(Messages.tiporegistro)
				.withDataType(DataType.STRING).withDefaulObjcet("").withColumnWidth(100)
				.add();
		new ColumnBuilder(TIPO_OPERAZIONE).withTitle(Messages.tipooperazione347)
				.withDataType(DataType.STRING).withDefaulObjcet("").withColumnWidth(150).isEditable().isMap().add();
		new ColumnBuilder(DESC_TIPO_OPERAZIONE)
				.withTitle(Messages.descrizionetipooperazione347)
				.withDataType(DataType.STRING).withDefaulObjcet("")
				.isNotLoadable().withColumnWidth(150).add();
		new ColumnBuilder(ESCLUSO_DA_ESTRAZIONE)
				.withTitle(Messages.esclusodaestrazionedati)
				.withDataType(DataType.BOOL).withDefaulObjcet(false)
				.withColumnWidth(150).isEditable().add();
		new ColumnBuilder(FOUND).withTitle(Messages.trovato)
				.withDataType(DataType.BOOL).withDefaulObjcet(false)
				.withColumnWidth(100).isWorkfield().add();
	}

	@Override
	public void updateCellAttribute(SimpleRecord element, int position,
			ViewerCell cell) {
		// The base class formats the cell first. The text set below then overwrites whatever it
		// wrote for the register type column.
		super.updateCellAttribute(element, position, cell);
		// show the register type description instead of its code
		for (ColumnMetadata colum : element.getMetadata().getColumns()) {
			// The loop only tests whether TIPO_REGISTRO is among the record's columns. When it is,
			// the text goes to that column's metadata index, not to the position being updated, so
			// every cell update rewrites the same text.
			if (colum.getFullFieldName().equals(TIPO_REGISTRO)) {
				// The stored value is turned into a string and looked up with
				// VatRegistersTypeEnum.fromValue. The description of the matching constant is what
				// the row shows.
				String typeReg = element.get(TIPO_REGISTRO).toString();
				cell.getViewerRow().setText(
						element.getMetadata().getMetadataIndex(TIPO_REGISTRO),
						VatRegistersTypeEnum.fromValue(typeReg)
								.getDescription());
			}
		}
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
		EventManager.removeObserver(this);
		super.dispose();
	}

	@Override
	protected Class<Mod347VatRegistersOperationTypeEnum> getMappingClass() {
		return Mod347VatRegistersOperationTypeEnum.class;
	}

	@Override
	protected boolean checkData() {
		// No rule applies to registers, so every check passes.
		return true;
	}
}
