/*
 * Shows a grid that maps each VAT code to a Model 347 operation type, with a flag to exclude the
 * code from data extraction. createPartControl first reads whether recargo management is active.
 * That flag is passed to the provider and also decides whether defineMetadata adds the recargo
 * column. checkData rejects any inserted row whose recargo flag is set and shows an error dialog.
 * The view registers with EventManager when its controls are built and unregisters in dispose.
 */
package it.smi.adex.views.mod347;

import it.smi.adex.Messages;
import it.smi.adex.contentproviders.mod347.Mod347VatCodesExtensionProvider;
import it.smi.adex.data.DataType;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.enums.Mod347VatCodesOperationTypeEnum;
import it.smi.adex.utils.mod347.Mod347Utils;
import it.smi.adex.views.mapping.AbstractExtensionMapView;
import it.smi.adex.views.mapping.AbstractExtensionProvider;
import it.smi.palmax.event.EventManager;

import java.math.BigDecimal;
import java.util.HashSet;

import org.apache.log4j.Logger;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.widgets.Composite;

public class Mod347VatCodesExtensionView extends
		AbstractExtensionMapView<Mod347VatCodesOperationTypeEnum> {

	public static final String ID = "it.smi.adex.v.Mod347VatCodesExtension";
	private static final Logger log = Logger
			.getLogger(Mod347VatCodesExtensionView.class);
	private AbstractExtensionProvider provider;
	/**
	 * Set once in createPartControl, before the provider exists. It stays false when the lookup
	 * throws.
	 */
	private boolean isRecargoFlagActive;

	public static final String COD_IVA = "SMTAB00F.XCODTB";
	public static final String DESC_COD_IVA = "DESC_GAL";
	public static final String ALIQUOTA = "ALIQU";
	public static final String ALIQUOTA_RECARGO = "ALIQUOTA_RECARGO";
	public static final String TIPO_OPERAZIONE = "CG347C0F.TPOPE";
	public static final String DESC_TIPO_OPERAZIONE = "DESC_TIPO_OPERAZIONE";
	public static final String ESCLUSO_DA_ESTRAZIONE = "CG347C0F.ESCLESTR";
	public static final String FOUND = "FOUND";

	@Override
	public void createPartControl(Composite parent) {
		// This must come first because the provider constructor on the next line takes the flag,
		// and defineMetadata and checkData read it.
		isRecargoManagementActiveDV();
		provider = new Mod347VatCodesExtensionProvider(isRecargoFlagActive);
		super.createPartControl(parent);
		EventManager.registerObserver(this);
		// Selects row 0 once the grid exists, so the view opens with the first record selected.
		getViewViewer().getGrid().setSelection(0);
	}

	@Override
	protected void ricarica() {
		super.ricarica();
		// Selects row 0 again after each reload, as happens on opening.
		getViewViewer().getGrid().setSelection(0);
	}

	@Override
	public boolean isSelectFirstRecordActive() {
		return true;
	}

	@Override
	protected void defineMetadata() {
		new ColumnBuilder(COD_IVA).withTitle(Messages.codicegalileo)
				.withDataType(DataType.STRING).withDefaulObjcet("")
				.isIdentity().withColumnWidth(125).add();
		new ColumnBuilder(DESC_COD_IVA).withTitle(Messages.descrizionegalileo)
				.withDataType(DataType.STRING).withDefaulObjcet("")
				.withColumnWidth(150).add();
		new ColumnBuilder(ALIQUOTA).withTitle(Messages.aliquota)
				.withDataType(DataType.DECIMAL).withDefaulObjcet(BigDecimal.ZERO)
				.withColumnWidth(100).add();

		// The recargo column exists only under this flag. checkData tests the same flag before
		// reading the column, so rows without the column are never asked for it.
		if (isRecargoFlagActive) {
			new ColumnBuilder(ALIQUOTA_RECARGO)
					.withTitle(Messages.aliquotarecargo)
					.withDataType(DataType.BOOL).withDefaulObjcet(false)
					.withColumnWidth(130).add();
		}
		// This is the editable column marked as the map target. The description column after it is
		// marked not loadable.
		new ColumnBuilder(TIPO_OPERAZIONE).withTitle(Messages.tipooperazione347)
				.withDataType(DataType.STRING).withDefaulObjcet("").withColumnWidth(150).isEditable().isMap().add();
		new ColumnBuilder(DESC_TIPO_OPERAZIONE)
				.withTitle(Messages.descrizionetipooperazione347)
				.withDataType(DataType.STRING).withDefaulObjcet("")
				.isNotLoadable().withColumnWidth(150).add();
		new ColumnBuilder(ESCLUSO_DA_ESTRAZIONE)
				.withTitle(Messages.esclusodaestrazionedati)
				.withDataType(DataType.BOOL).withDefaulObjcet(false)
				.withColumnWidth(180).isEditable().add();
		// A work field that is not marked editable.
		new ColumnBuilder(FOUND).withTitle(Messages.trovato)
				.withDataType(DataType.BOOL).withDefaulObjcet(false)
				.withColumnWidth(100).isWorkfield().add();
	}

	@Override
	public void updateCellAttribute(SimpleRecord element, int position,
			ViewerCell cell) {
		super.updateCellAttribute(element, position, cell);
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
	protected Class<Mod347VatCodesOperationTypeEnum> getMappingClass() {
		return Mod347VatCodesOperationTypeEnum.class;
	}

	@Override
	protected boolean checkData() {
		// Only rows in the provider's inserted set are checked, so an empty set passes at once.
		HashSet<SimpleRecord> inserted = provider.getInserted();
		if (!inserted.isEmpty()) {
			// recargo VAT codes must not be mapped
			for (SimpleRecord record : inserted) {
				// The && short-circuits. With the flag off, the value is never read or cast to
				// Boolean.
				if (isRecargoFlagActive
						&& (Boolean) record.get(ALIQUOTA_RECARGO)) {
					MessageDialog.openError(
							getViewViewer().getGrid().getShell(), getTitle(),
							Messages.messcodiciivatiporecargonondevonoesseremappati347);
					// The first offending row stops the check, so at most one dialog appears per
					// call.
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * A failed lookup is logged and treated as inactive. The view then opens without the recargo
	 * column and skips the recargo check.
	 */
	private void isRecargoManagementActiveDV() {
		try {
			isRecargoFlagActive = Mod347Utils.isRecargoManagementActiveDV();
		} catch (Exception e) {
			isRecargoFlagActive = false;
			log.error(e.getMessage());
		}
	}
}
