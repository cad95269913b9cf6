/*
 * Shows an editable grid that maps each VAT code to a nature type and a reverse-charge document
 * type, with two boolean flags per code. defineMetadata declares the columns, and the provider
 * field supplies the rows. getMapEditingSupport gives the nature column a read-only combo built
 * from the static keys array. Other columns fall back to the inherited editing support, for which
 * this view supplies DocumentTypeReverseChargeEnum as the mapping class, key list and index.
 * updateCellAttribute writes the nature description from the stored code. The view registers with
 * EventManager in createPartControl and unregisters in dispose, so both overrides must keep their
 * super calls.
 */
package it.smi.adex.views.reverseinvoicesintegration;

import it.smi.adex.Messages;
import it.smi.adex.contentproviders.reverseinvoicesintegration.ReverseInvoicesIntegrationVatCodesExtensionProvider;
import it.smi.adex.data.DataType;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.enums.DocumentTypeReverseChargeEnum;
import it.smi.adex.enums.Nature;
import it.smi.adex.enums.WithDescription;
import it.smi.adex.utils.ColumnSelectionEnabler;
import it.smi.adex.utils.StringUtils;
import it.smi.adex.views.mapping.AbstractExtensionMapView;
import it.smi.adex.views.mapping.AbstractExtensionProvider;
import it.smi.palmax.event.EventManager;

import java.math.BigDecimal;
import java.util.OptionalInt;
import java.util.stream.IntStream;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.nebula.jface.gridviewer.GridTableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class ReverseInvoicesIntegrationVatCodesExtensionView 
	extends AbstractExtensionMapView<DocumentTypeReverseChargeEnum>{
	public static final String ID = "it.smi.adex.v.ReverseInvoicesIntegrationVatCodesExtension"; //$NON-NLS-1$
	@SuppressWarnings("unused") private static final Logger log = Logger.getLogger(ReverseInvoicesIntegrationVatCodesExtensionView.class);


	/**
	 * One provider instance per view, returned by getProvider and passed into
	 * getMapEditingSupport.
	 */
	private final AbstractExtensionProvider provider = new ReverseInvoicesIntegrationVatCodesExtensionProvider();
	
	//INPUT
	public static final String CODICE_IVA = "SMTAB00F.XCODTB"; /*$NON-NLS-1$*/
	public static final String DESC_CODICE_IVA = "DESC_GAL"; /*$NON-NLS-1$*/
	public static final String ALIQUOTA = "ALIQUOTA"; /*$NON-NLS-1$*/	
	public static final String TIPO_NATURA = "FTPAN55F.TABPACI"; /*$NON-NLS-1$*/	
	public static final String DESC_TIPO_NATURA = "DESC_TIPO_NATURA"; /*$NON-NLS-1$*/	
	public static final String TIPO_DOCUMENTO = "CGIGC00F.TIPODOCU"; /*$NON-NLS-1$*/	
	public static final String DESC_TIPO_DOCUMENTO = "DESC_TIPO_DOCUMENTO"; /*$NON-NLS-1$*/
	
	//PARAMETERS
	public static final String INCLUSIONE = "CGIGC00F.FLINCL"; /*$NON-NLS-1$*/	
	public static final String REV_CHARGE_MISTO = "CGIGC00F.FLINCRCM"; /*$NON-NLS-1$*/	
	
	//WORK FIELDS
	/**utilizzato per distinguere l'iva trovata in galileo */
	public static final String FOUND = "FOUND";
	/**utilizzato per distinguere la natura trovata in galileo */
	public static final String FOUND_TIPONATURA = "FOUNDFTPAN"; /*$NON-NLS-1$*/
	
	/**
	 * Edits the nature column through a combo whose position 0 means no mapping and whose position
	 * i+1 stands for keys[i]. setValue and getValue convert between that position and the code
	 * stored in the record.
	 */
	private class MapEditingSupport extends EditingSupport {
		
		private int idxCol;
		private AbstractExtensionProvider provider;
		private final ComboBoxCellEditor cbce;

		public MapEditingSupport(GridTableViewer viewer, int idxCol, AbstractExtensionProvider provider) {
			super(viewer);
			this.idxCol = idxCol;
			this.provider = provider;
			// The array has one extra slot because position 0 is the "nessuna mappatura" entry.
			// Each nature is therefore shifted up by one.
			String items[] = new String[keys.length+1];
			items[0] = "nessuna mappatura";
			for (int i = 0; i < keys.length; i++) {
				if (keys[i] instanceof Nature) {
					items[i+1] = new StringBuilder(String.valueOf(keys[i].getValue())).append(" - ").append(keys[i].getDescription()).toString();
				} else {
					items[i+1] = keys[i].toString();
				}
			}
			cbce = new ComboBoxCellEditor(viewer.getGrid(), items, SWT.READ_ONLY);
		}
		
		@Override
		protected void setValue(Object element, Object value) {
			Assert.isTrue(element instanceof SimpleRecord && value instanceof Integer);
			int val = (int) value;
			// Turns the combo position back into a stored code. For example, position 2 writes
			// keys[1].getValue(), and position 0 writes an empty string, which clears the mapping.
			provider.setValue(idxCol, (SimpleRecord)element, val>0 ? keys[val-1].getValue() : "");
			// Refreshes the row so that updateCellAttribute can redraw the nature description for
			// the new code.
			getViewer().update(element, null);
		}

		@Override
		protected Object getValue(Object element) {
			Assert.isTrue(element instanceof SimpleRecord);
			String value = (String) ((SimpleRecord)element).get(idxCol);
			// An empty stored code selects the "nessuna mappatura" entry.
			if(value.isEmpty()){
				return 0;
			}
			// Finds the first key whose value equals the stored code and adds 1 for the leading
			// entry. If keys[1] matches, the result is 2. A code that matches no valid nature also
			// shows as position 0.
			OptionalInt nat = IntStream.range(0, keys.length)
					.filter(i -> keys[i].getValue().equals(value))
					.findFirst();
			if(nat.isPresent()){
				return nat.getAsInt() + 1;
			}
			return 0;
		}

		@Override
		protected CellEditor getCellEditor(Object element) {
			return cbce;
		}

		@Override
		protected boolean canEdit(Object element) {
			return true;
		}
	}
	
	/**
	 * These valid natures fix both the combo items and the position-to-code mapping, so both
	 * depend on the order of this array.
	 */
	static Nature[] keys = Nature.getValidNatures();

	@Override
	public void createPartControl(Composite parent) {
		super.createPartControl(parent);
		EventManager.registerObserver(this);
		// Selects the first row once the grid exists. ricarica repeats this after every reload.
		getViewViewer().getGrid().setSelection(0);
		ColumnSelectionEnabler.enableFor(getViewViewer());
	}
	

	
	@Override
	protected EditingSupport getMapEditingSupport(GridTableViewer viewer, int idxCol,
			AbstractExtensionProvider provider) {
		// Only the column registered under TIPO_NATURA gets the combo. The document-type map
		// column goes to the inherited handling.
		if(provider.getMetadata().getMetadataIndex(TIPO_NATURA) == idxCol)
			return new MapEditingSupport(viewer, idxCol, provider);
		return super.getMapEditingSupport(viewer, idxCol, provider);
	}

	static Class<Nature> getMappingClassNature() {
		return Nature.class;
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
		new ColumnBuilder(CODICE_IVA)
				.withTitle(Messages.codicegalileo)
				.withDataType(DataType.STRING)
				.withDefaulObjcet("")
				.isIdentity()
				.withColumnWidth(125).add();
		new ColumnBuilder(DESC_CODICE_IVA)
				.withTitle(Messages.descrizionegalileo)
				.withDataType(DataType.STRING)
				.withDefaulObjcet("")
				.withColumnWidth(150).add();
		new ColumnBuilder(ALIQUOTA)
				.withTitle(Messages.aliquota)
				.withDataType(DataType.DECIMAL)
				.withDefaulObjcet(BigDecimal.ZERO)
				.withColumnWidth(100)
				.add();
		// This is a map column. Its description lives in DESC_TIPO_NATURA, which is marked not
		// loadable and is filled in updateCellAttribute.
		new ColumnBuilder(TIPO_NATURA)
				.withTitle(Messages.tiponatura)
				.withDataType(DataType.STRING)
				.withDefaulObjcet("")
				.withColumnWidth(150)
				.isEditable()
				.isMap().add();
		new ColumnBuilder(DESC_TIPO_NATURA)
				.withTitle(Messages.descrizionenatura)
				.withDataType(DataType.STRING)
				.withDefaulObjcet("")
				.withColumnWidth(240)
				.isNotLoadable()
				.add();
		new ColumnBuilder(TIPO_DOCUMENTO)
				.withTitle(Messages.tipodocumento)
				.withDataType(DataType.STRING)
				.withDefaulObjcet("")
				.withColumnWidth(150)
				.isEditable()
				.isMap().add();
		new ColumnBuilder(DESC_TIPO_DOCUMENTO)
				.withTitle(Messages.descrizionetipodocumento)
				.withDataType(DataType.STRING)
				.withDefaulObjcet("")
				.isNotLoadable()
				.withColumnWidth(180)
				.add();	
		new ColumnBuilder(INCLUSIONE)
				.withTitle(Messages.proponimovimenticoncodiceivaselezionato)
				.withDataType(DataType.BOOL)
				.withDefaulObjcet(false)
				.withColumnWidth(180)
				.isEditable()
				.add();	
		new ColumnBuilder(REV_CHARGE_MISTO)
				.withTitle(Messages.codiceivaesclusivoperreversechargemisto)
				.withDataType(DataType.BOOL)
				.withDefaulObjcet(false)
				.withColumnWidth(180)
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
		new ColumnBuilder(FOUND_TIPONATURA)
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
		// When the nature code is not blank, this replaces the text in the description column of
		// the same row with Nature.fromValue(code).getDescription(). It does so whichever cell
		// position is being updated. A blank code leaves the text as the superclass set it.
		if(element.getMetadata().getMetadata(DESC_TIPO_NATURA).getFullFieldName().equals(DESC_TIPO_NATURA)) {
				String natureType = element.get(TIPO_NATURA).toString().trim();
				if(StringUtils.isNotEmpty(natureType)){
					cell.getViewerRow().setText(element.getMetadata().getMetadataIndex(DESC_TIPO_NATURA), Nature.fromValue(natureType).getDescription());		
				}
		}
	}
	
	/**
	 * Looks up the constant by name with Enum.valueOf on Nature. An unknown name throws
	 * IllegalArgumentException.
	 */
	protected WithDescription getMappingDescriptionNature(String val) {
			return Enum.valueOf(getMappingClassNature(), val);
	}

	
	/**La natura può avere un ulteriore descrizione oltre a quella mappata in galileo*/
	@Override
	public void checkValidMapValue(String val) throws IllegalArgumentException {
		// Dots are swapped for underscores before the name lookup, so "A.B" is looked up as
		// constant A_B. If no nature matches, the exception is caught and the inherited check
		// decides, so only that check can reject the value.
		try{
			getMappingDescriptionNature(val.replace(".", "_")).getDescription();
		}catch (IllegalArgumentException e) {
			super.checkValidMapValue(val);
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
		// Always reports the data as valid, so no check here blocks the save path.
		return true;
	}
	
	@Override
	protected Class<DocumentTypeReverseChargeEnum> getMappingClass() {
		return DocumentTypeReverseChargeEnum.class;
	}

	@Override
	protected Object[] getKeysMap() {
		return DocumentTypeReverseChargeEnum.getValidValues();
	}

	@Override
	protected int getMapIndex(String value) {
		// Shifts the enum's getIndex down by one, so an entry whose index is 1 maps to position 0.
		return DocumentTypeReverseChargeEnum.fromValue(value).getIndex()-1;
	}
}
