/*
 * Shows an editable grid of VAT registers, each with its description, register type, liquidation
 * and an inclusion flag. defineMetadata declares the columns, and the provider field supplies the
 * rows. updateCellAttribute replaces the stored type and liquidation codes with their enum
 * descriptions. The view registers with EventManager in createPartControl and unregisters in
 * dispose. It declares no map columns, so the map hooks return null.
 */
package it.smi.adex.views.reverseinvoicesintegration;

import it.smi.adex.Messages;
import it.smi.adex.contentproviders.reverseinvoicesintegration.ReverseInvoicesIntegrationVatRegistersExtensionProvider;
import it.smi.adex.data.DataType;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.enums.VatRegistersDeclarationEnum;
import it.smi.adex.enums.VatRegistersTypeEnum;
import it.smi.adex.enums.WithDescription;
import it.smi.adex.views.mapping.AbstractExtensionProvider;
import it.smi.adex.views.mapping.AbstractExtensionView;
import it.smi.palmax.event.EventManager;

import org.apache.log4j.Logger;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.nebula.jface.gridviewer.GridTableViewer;
import org.eclipse.swt.widgets.Composite;

public class ReverseInvoicesIntegrationVatRegistersExtensionView 
	extends AbstractExtensionView{
	
	public static final String ID = "it.smi.adex.v.ReverseInvoicesIntegrationVatRegistersExtension"; //$NON-NLS-1$
	@SuppressWarnings("unused") private static final Logger log = Logger.getLogger(ReverseInvoicesIntegrationVatRegistersExtensionView.class);

	/**
	 * One provider instance per view, returned by getProvider.
	 */
	private final AbstractExtensionProvider provider = new ReverseInvoicesIntegrationVatRegistersExtensionProvider();
	
	//INPUT
	public static final String REGISTRO_IVA = "SMTAB00F.XCODTB"; /*$NON-NLS-1$*/	
	public static final String DESC_REG_IVA = "DESC_GAL"; /*$NON-NLS-1$*/
	public static final String TIPO_REGISTRO = "TIPO_REGISTRO"; /*$NON-NLS-1$*/	
	public static final String LIQUIDAZIONE = "LIQUIDAZIONE"; /*$NON-NLS-1$*/ 
	
	//PARAMETERS
	public static final String INCLUSIONE = "CGIGG00F.FLINCL"; /*$NON-NLS-1$*/
	
	//WORK FIELDS
	/**utilizzato per distinguere il registro iva trovato in galileo */
	public static final String FOUND = "FOUND";
	

	@Override
	public void createPartControl(Composite parent) {
		super.createPartControl(parent);
		EventManager.registerObserver(this);
		// Selects the first row once the grid exists. ricarica repeats this after each reload.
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
		new ColumnBuilder(REGISTRO_IVA)
				.withTitle(Messages.codicegalileo)
				.withDataType(DataType.STRING)
				.withDefaulObjcet("")
				.isIdentity()
				.withColumnWidth(125).add();
		new ColumnBuilder(DESC_REG_IVA)
				.withTitle(Messages.descrizionegalileo)
				.withDataType(DataType.STRING)
				.withDefaulObjcet("")
				.withColumnWidth(150).add();
		// Stores a code, and the grid displays it as the description from VatRegistersTypeEnum.
		new ColumnBuilder(TIPO_REGISTRO)
				.withTitle(Messages.tiporegistro)
				.withDataType(DataType.STRING)
				.withDefaulObjcet("")
				.withColumnWidth(100).add();
		new ColumnBuilder(LIQUIDAZIONE)
				.withTitle(Messages.liquidazione)
				.withDataType(DataType.STRING)
				.withDefaulObjcet("")
				.withColumnWidth(100)
				.add();
		// INCLUSIONE is the only column the user edits here.
		new ColumnBuilder(INCLUSIONE)
				.withTitle(Messages.inclusoinestrazionedati)
				.withDataType(DataType.BOOL)
				.withDefaulObjcet(false)
				.withColumnWidth(150)
				.isEditable()
				.add();
		/**
		 * Work fields
		 */
		new ColumnBuilder(FOUND)
				.withTitle(Messages.trovato)
				.withDataType(DataType.BOOL)
				.withDefaulObjcet(false)
				.withColumnWidth(100)
				.isWorkfield()
				.add();
	}

	@Override
	public void updateCellAttribute(SimpleRecord element, int position, ViewerCell cell) {
		super.updateCellAttribute(element, position, cell);
		// For every updated cell, this rewrites both the register type and the liquidation columns
		// of the row. Each trimmed code is passed to fromValue, and its description is shown in
		// place of the code. Unlike the nature column in the VAT codes view, neither value is
		// checked for blank first.
		if(element.getMetadata().getMetadata(TIPO_REGISTRO).getFullFieldName().equals(TIPO_REGISTRO)) {
				String typeReg = element.get(TIPO_REGISTRO).toString().trim();
				cell.getViewerRow().setText(element.getMetadata().getMetadataIndex(TIPO_REGISTRO), 
						VatRegistersTypeEnum.fromValue(typeReg).getDescription());
		}
		if(element.getMetadata().getMetadata(LIQUIDAZIONE).getFullFieldName().equals(LIQUIDAZIONE)) {
			String liquidation = element.get(LIQUIDAZIONE).toString().trim();
			cell.getViewerRow().setText(element.getMetadata().getMetadataIndex(LIQUIDAZIONE), 
					VatRegistersDeclarationEnum.fromValue(liquidation).getDescription());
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
		// Unregisters before the superclass dispose. This balances the registration in
		// createPartControl.
		EventManager.removeObserver(this);
		super.dispose();
	}
	
	@Override
	protected boolean checkData() {
		// Always reports the data as valid.
		return true;
	}


	@Override
	protected EditingSupport getMapEditingSupport(GridTableViewer viewer, int idxCol,
			AbstractExtensionProvider abstractExtensionProvider) {
		// No column in this view is a map column, so no map editing support is supplied.
		return null;
	}


	@Override
	protected WithDescription getMappingDescription(String val) {
		return null;
	}
}
