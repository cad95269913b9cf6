/*
 * Sets up a table view of VAT codes on top of a generic extension map view typed by
 * TypeOfAssignmentGb. defineMetadata declares the columns, and a VatCodesExtensionProvider
 * supplies the data. The view registers itself with EventManager when its controls are created and
 * removes itself on dispose, so these two calls must stay paired.
 */
package it.smi.adex.views.vatDeclarationGb;

import it.smi.adex.Messages;
import it.smi.adex.contentproviders.vatDeclarationGb.VatCodesExtensionProvider;
import it.smi.adex.data.DataType;
import it.smi.adex.enums.TypeOfAssignmentGb;
import it.smi.adex.views.mapping.AbstractExtensionMapView;
import it.smi.adex.views.mapping.AbstractExtensionProvider;
import it.smi.palmax.event.EventManager;

import org.eclipse.swt.widgets.Composite;

public class VatCodesExtensionView extends AbstractExtensionMapView<TypeOfAssignmentGb>{
	
	/**
	 * ID is an instance field, not static, built by joining three string literals into one
	 * identifier.
	 */
	public final String ID="it.smi.adex.v."+"VatDeclarationGb"+"VatCodesExtensionView";
	
	// costanti identificative per le colonne
	public static final String COD_IVA = "SMTAB00F.XCODTB";
	public static final String DESC_COD_IVA = "DESC_GAL";
	public static final String ALIQU = "ALIQU";
	public static final String TIPO_CESS = "CGUKI00F.TIPOCESS";
	public static final String DESC_TIPO_CESS = "DESC_TIPO_CESS";
	public static final String FOUND = "FOUND";
	public static final String INCLUSO = "INCLUSO";
	
	// provider		
	private AbstractExtensionProvider provider = new VatCodesExtensionProvider();
	
	public void createPartControl(Composite parent) {
		// Registration comes after the parent has built its controls.
		super.createPartControl(parent);
		EventManager.registerObserver(this);
	}
	
	protected void defineMetadata() {
		// Columns are declared in this order, and each builder chain only takes effect through its
		// final add().
		new ColumnBuilder(COD_IVA)
				.withTitle(Messages.gbcodicegalileo)
				.withDataType(DataType.STRING)
				.withDefaulObjcet(null)
				.isIdentity()
				.withColumnWidth(125)
				.add();

		new ColumnBuilder(DESC_COD_IVA)
				.withTitle(Messages.gbdescrizionegalileo)
				.withDataType(DataType.STRING)
				.withDefaulObjcet(null).withColumnWidth(150)
				.add();
		
		new ColumnBuilder(ALIQU)
		.withTitle(Messages.gbaliquota)
		.withDataType(DataType.DECIMAL)
		.withDefaulObjcet(null).withColumnWidth(100)
		.add();
		
		// TIPO_CESS is the only column marked editable and map, and it is given no default object.
		new ColumnBuilder(TIPO_CESS)
		.withTitle(Messages.gboggettocessioneprestazione)
		.withDataType(DataType.STRING)
		.isEditable()
		.withColumnWidth(200)
		.isMap()
		.add();
		
		
		new ColumnBuilder(DESC_TIPO_CESS)
		.withTitle(Messages.gbdescrizioneoggettocessioneprestazione)
		.withDataType(DataType.STRING)
		.withDefaulObjcet(null).isNotLoadable()
		.withColumnWidth(250).add();
	
		// INCLUSO is a BOOL column but its default object is the integer 0, while FOUND below uses
		// false.
		new ColumnBuilder(INCLUSO)
		.withTitle(Messages.gbgbinclusoelenchi)
		.withDataType(DataType.BOOL)
		.withDefaulObjcet(0).withColumnWidth(150).add();
	
		new ColumnBuilder(FOUND)
		.withTitle(Messages.gbtrovato)
		.withDataType(DataType.BOOL)
		.withDefaulObjcet(false)
		.isWorkfield().add();
	
		
	}
	
	@Override
	protected boolean checkData() {
		// Returns true whatever the data holds.
		return true;
	}

	@Override
	public AbstractExtensionProvider getProvider() {
		return this.provider;
	}
	
	
	@Override
	protected boolean isReadOnly() {
		return false;
	}
	
	public void dispose() {
		// The observer is removed before super.dispose runs, undoing the registration in
		// createPartControl.
		EventManager.removeObserver(this);
		super.dispose();
	}
	
	
	@Override
	protected Class<TypeOfAssignmentGb> getMappingClass() {
		// Returns the class object matching the view's generic parameter.
		return TypeOfAssignmentGb.class;
	}


}
