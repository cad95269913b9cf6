/*
 * Extension view listing VAT registers with their code, description, register type, settlement and
 * a split-payment flag, plus a work-only FOUND flag. defineMetadata declares the columns, and rows
 * come from ItVatRegistersExtensionProvider. The view registers itself as an event observer once
 * its controls exist and removes itself on dispose. When a row is painted, updateCellAttribute
 * replaces the stored LIQUI and TIPO_REG codes with their enum descriptions.
 */
package it.smi.adex.views.itVatDeclaration;

import it.smi.adex.Messages;
import it.smi.adex.contentproviders.itVatDeclaration.ItVatRegistersExtensionProvider;
import it.smi.adex.data.ColumnMetadata;
import it.smi.adex.data.DataType;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.enums.VatRegistersDeclarationEnum;
import it.smi.adex.enums.VatRegistersTypeEnum;
import it.smi.adex.enums.WithDescription;
import it.smi.adex.views.mapping.AbstractExtensionProvider;
import it.smi.adex.views.mapping.AbstractExtensionView;
import it.smi.palmax.event.EventManager;

import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.nebula.jface.gridviewer.GridTableViewer;
import org.eclipse.swt.widgets.Composite;

public class ItVatRegistersExtensionView extends AbstractExtensionView {

	public final String ID = "it.smi.adex.v.ITVatDeclarationVatRegistersExtensionView";
	public static final String REG_IVA = "SMTAB00F.XCODTB";
	public static final String DESC_REG_IVA = "DESC_GAL";
	public static final String TIPO_REG = "TIPO_REG";
	public static final String LIQUI = "LIQUI";
	public static final String SPLIT = "CGLQG00F.FLAGSP";
	public static final String FOUND = "FOUND";
	/**
	 * A single provider instance per view, returned by getProvider.
	 */
	private AbstractExtensionProvider provider = new ItVatRegistersExtensionProvider();

	@Override
	public void createPartControl(Composite parent) {
		super.createPartControl(parent);
		// registro l'observer
		EventManager.registerObserver(this);
	}

	@Override
	protected void defineMetadata() {
		// REG_IVA is the identity column.
		new ColumnBuilder(REG_IVA).withTitle(Messages.codicegalileo).withDataType(DataType.STRING).withDefaulObjcet(null).isIdentity().withColumnWidth(125).add();
		new ColumnBuilder(DESC_REG_IVA).withTitle(Messages.descrizionegalileo).withDataType(DataType.STRING).withDefaulObjcet(null).withColumnWidth(150).add();
		new ColumnBuilder(TIPO_REG).withTitle(Messages.tiporegistro).withDataType(DataType.STRING).withDefaulObjcet(null).withColumnWidth(100).add();
		new ColumnBuilder(LIQUI).withTitle(Messages.liquidazione).withDataType(DataType.STRING).withDefaulObjcet(null).withColumnWidth(150).add();
		// SPLIT is the only column marked editable and the only one marked as a map column.
		new ColumnBuilder(SPLIT).withTitle(Messages.splitPayment).withDataType(DataType.BOOL).isEditable().withColumnWidth(200).isMap().add();
		// FOUND is a work field that defaults to false.
		new ColumnBuilder(FOUND).withTitle(Messages.trovato).withDataType(DataType.BOOL).withDefaulObjcet(false).isWorkfield().add();

	}

	@Override
	protected boolean checkData() {
		// No validation is done here, so this check never blocks anything.
		return true;
	}

	@Override
	public AbstractExtensionProvider getProvider() {
		return provider;
	}

	@Override
	protected boolean isReadOnly() {
		// The view is editable, so the SPLIT column can be changed.
		return false;
	}

	@Override
	public void dispose() {
		// The observer is removed before super.dispose so that no event reaches a view being torn
		// down.
		EventManager.removeObserver(this);
		super.dispose();
	}

	@Override
	protected EditingSupport getMapEditingSupport(GridTableViewer viewer, int idxCol,
			AbstractExtensionProvider abstractExtensionProvider) {
		return null;
	}

	@Override
	protected WithDescription getMappingDescription(String val) {
		return null;
	}

	@Override
	public void updateCellAttribute(SimpleRecord element, int position, ViewerCell cell) {
		// The base attributes are applied first, and the code-to-description text set below
		// replaces whatever text they wrote for these two columns.
		super.updateCellAttribute(element, position, cell);
		// LIQUI and TIPO_REG store codes in the record, but the row shows the enum descriptions
		// instead. Only the displayed text changes; the stored code stays as it is. A null or
		// unknown code shows blank.
		for (ColumnMetadata colum : element.getMetadata().getColumns()) {
			if(colum.getFullFieldName().equals(LIQUI)){
				VatRegistersDeclarationEnum liq = VatRegistersDeclarationEnum.fromValue((String) element.get(LIQUI));
				cell.getViewerRow().setText(element.getMetadata().getMetadataIndex(LIQUI), liq != null ? liq.getDescription() : "");
			}
			if(colum.getFullFieldName().equals(TIPO_REG)){
				VatRegistersTypeEnum typeReg = VatRegistersTypeEnum.fromValue((String) element.get(TIPO_REG));
				cell.getViewerRow().setText(element.getMetadata().getMetadataIndex(TIPO_REG), typeReg != null ? typeReg.getDescription() : "");
			}
		}
	}

}
