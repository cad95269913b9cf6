/*
 * Shows and edits a grid of records that pair a code and its description with document-type,
 * correction-type and operation codes for received and issued invoices; the operation labels list
 * Spanish IVA regimes. createPartControl builds the grid from an XWT layout and fills two static
 * code tables. It then registers twenty-one columns through addMetadataCol, which gives each
 * column a label provider and, if editable, an editor, and adds reload, delete and save actions to
 * the toolbar. One content provider holds the rows and their touched, inserted, deleted and dirty
 * state; the editors write through it and saving calls its persist. Each code column stores either
 * an enum constant name or a two-digit code from comboa or combob, and the column to its right
 * shows the matching description.
 */
package it.smi.adex.views.immediatesendingvatdata;

import it.smi.adex.Images;
import it.smi.adex.Messages;
import it.smi.adex.contentproviders.immediatesendingvatdata.DocumentTypeSpainContentProvider;
import it.smi.adex.data.ColumnMetadata;
import it.smi.adex.data.DataType;
import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.enums.CorrectedInvoiceType;
import it.smi.adex.enums.IssuedInvoiceType;
import it.smi.adex.enums.ReceivedInvoiceType;
import it.smi.adex.enums.WithDescription;
import it.smi.adex.utils.UIUtils;
import it.smi.adex.widgets.GridWrapper;
import it.smi.adex.widgets.QueryColumnTracker;

import java.util.EnumSet;
import java.util.HashSet;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.e4.xwt.XWT;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.nebula.jface.gridviewer.GridTableViewer;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.ISaveablePart2;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

public class DocumentTypeSpainView extends ViewPart implements ISaveablePart2 {

	public static final String ID = "it.smi.adex.v.DocumentTypeSpain";

	/**
	 * Each code column has a qualified field name and a description column key. The same strings
	 * are repeated as literals in createPartControl, so a change here must also be made there.
	 */
	public final static String COD_GAL = "SMTAB00F.XCODTB";
	public final static  String DESC_GAL = "DESC_GAL";
	
	public final static String TIP_DOC_FATT_REC = "CGETO00F.TDFRCA";
	public final static  String DESC_TIP_DOC_FATT_REC = "DESC_TIP_DOC_FATT_REC";
	
	public final static String TIP_DOC_FATT_EME = "CGETO00F.TDFECA";
	public final static  String DESC_TIP_DOC_FATT_EME = "DESC_TIP_DOC_FATT_EME";
	
	public final static String TIP_RETT = "CGETO00F.TPRTCA";
	public final static  String DESC_TIP_RETT = "DESC_TIP_RETT";
	
	public final static String TIP_OP1_FATT_REC = "CGETO00F.OFR1CA";
	public final static  String DESC_TIP_OP1_FATT_REC = "DESC_TIP_OP1_FATT_REC";
	
	public final static String TIP_OP2_FATT_REC = "CGETO00F.OFR2CA";
	public final static  String DESC_TIP_OP2_FATT_REC = "DESC_TIP_OP2_FATT_REC";
	
	public final static String TIP_OP3_FATT_REC = "CGETO00F.OFR3CA";
	public final static  String DESC_TIP_OP3_FATT_REC = "DESC_TIP_OP3_FATT_REC";
	
	public final static String TIP_OP1_FATT_EME = "CGETO00F.OFE1CA";
	public final static  String DESC_TIP_OP1_FATT_EME = "DESC_TIP_OP1_FATT_EME";
	
	public final static String TIP_OP2_FATT_EME = "CGETO00F.OFE2CA";
	public final static  String DESC_TIP_OP2_FATT_EME = "DESC_TIP_OP2_FATT_EME";
	
	public final static String TIP_OP3_FATT_EME = "CGETO00F.OFE3CA";
	public final static  String DESC_TIP_OP3_FATT_EME = "DESC_TIP_OP3_FATT_EME";
	
	
	private static final Logger log = Logger.getLogger(DocumentTypeSpainView.class);
	public final static String FOUND = "FOUND"; 
	/**
	 * EnumSet.allOf iterates in ordinal order, so keys[i] is the constant with ordinal i.
	 * MapEditingSupport relies on this when it places keys[i] at combo entry i + 1 and maps a
	 * stored name back with ordinal() + 1. keys1 and keys2 do the same for the issued and
	 * corrected enums.
	 */
	final static Object[] keys = EnumSet.allOf(getMappingClass()).toArray();
	final static Object[] keys1 = EnumSet.allOf(getMappingClass1()).toArray();
	final static Object[] keys2 = EnumSet.allOf(getMappingClass2()).toArray();
	
	/**
	 * Code and label rows for the three received-invoice operation columns. The table is filled in
	 * createPartControl and read through getCombo3; combo3 is its row count and serves as the loop
	 * bound wherever the table is walked.
	 */
	private static String comboa[][];
	private static int combo3 = 13;
	
	/**
	 * Same layout as comboa, for the three issued-invoice operation columns, with combo4 as its
	 * row count.
	 */
	private static String combob[][];
	private static int combo4 = 17;

	

	/**
	 * These fields are set in createPartControl; refreshActionState dereferences all three, so it
	 * must not run before the part control exists.
	 */
	public Action reload = null;
	public Action delete = null;
	public Action save = null;

	private GridTableViewer viewer;

	/**
	 * One provider instance is shared by the viewer, every label provider and every editor, so
	 * edits, deletions and dirty state all land in one place.
	 */
	private final DocumentTypeSpainContentProvider provider = new DocumentTypeSpainContentProvider();

	/**
	 * Index of the most recently added mapped column. Starting at -2 keeps idxMap + 1 from
	 * equalling column 0, so no column is treated as a description before the first mapped column
	 * appears.
	 */
	private int idxMap = -2;

	public DocumentTypeSpainView() {
	}

	/**
	 * Order matters here. The combo tables are filled before any addMetadataCol call because the
	 * MapEditingSupport constructor reads them. The columns are added in a fixed order because the
	 * label provider and editors test hard-coded positions 0 to 20, and those positions assume the
	 * metadata starts with no columns.
	 */
	public void createPartControl(Composite parent) {

		Control ctrl = UIUtils.createWidgetFromXWT(parent, this.getClass(),
				Messages.class);
		// Finds the Grid element named table in the widget tree that XWT built for this class.
		Grid table = (Grid) XWT.findElementByName(ctrl, "table");

		this.viewer = new GridTableViewer(table);

		Metadata metadata = provider.getMetadata();
		
		GridWrapper gw = new GridWrapper(viewer, metadata);

		// Row 0 of each table is a blank entry, so combo index 0 means no code. comboa jumps from
		// code 09 straight to 12, which puts codes 12 to 14 at rows 10 to 12.
		comboa = new String[combo3][2];
		
		comboa[0][0]="00";
		comboa[1][0]="01";
		comboa[2][0]="02";
		comboa[3][0]="03";
		comboa[4][0]="04";
		comboa[5][0]="05";
		comboa[6][0]="06";
		comboa[7][0]="07";
		comboa[8][0]="08";
		comboa[9][0]="09";
		comboa[10][0]="12";
		comboa[11][0]="13";
		comboa[12][0]="14";
		
		
		
		// Every non-blank label starts with its two-digit code followed by a three-character
		// separator. MapEditingSupport.setValue takes the first two characters as the stored code,
		// and the label provider drops the first five characters to show only the description.
		comboa[0][1]=" ";
		comboa[1][1]="01 - Operación de régimen general";
		comboa[2][1]="02 - Operaciones por las que los empresarios satisfacen compensaciones en las adquisiciones a personas acogidas al Régimen especial de la agricultura, ganaderia y pesca";
		comboa[3][1]="03 - Operaciones a las que se aplique el régimen especial de bienes usados, objetos de arte, antigüedades y objetos de colección";
		comboa[4][1]="04 - Régimen especial del oro de inversión";
		comboa[5][1]="05 - Régimen especial de las agencias de viajes";
		comboa[6][1]="06 - Régimen especial grupo de entidades en IVA (Nivel Avanzado)";
		comboa[7][1]="07 - Régimen especial del criterio de caja";
		comboa[8][1]="08 - Operaciones sujetas al IPSI / IGIC (Impuesto sobre la Producción, los Servicios y la Importación / Impuesto General  Indirecto Canario)";
		comboa[9][1]="09 - Adquisiciones intracomunitarias de bienes y prestaciones de servicios";
		comboa[10][1]="12 - Operaciones de arrendamiento de local de negocio";
		comboa[11][1]="13 - Factura correspondiente a una importación (informada sin asociar a un DUA)";
		comboa[12][1]="14 - Primer semestre 2017";
		
		
		// combob has no gap in its codes, so for codes 01 to 16 the integer value of the code is
		// also its row.
		combob = new String[combo4][2];
		
		combob[0][0]="00";
		combob[1][0]="01";
		combob[2][0]="02";
		combob[3][0]="03";
		combob[4][0]="04";
		combob[5][0]="05";
		combob[6][0]="06";
		combob[7][0]="07";
		combob[8][0]="08";
		combob[9][0]="09";
		combob[10][0]="10";
		combob[11][0]="11";
		combob[12][0]="12";
		combob[13][0]="13";
		combob[14][0]="14";
		combob[15][0]="15";
		combob[16][0]="16";
		
		combob[0][1]=" ";
		combob[1][1]="01 - Operación de régimen general";
		combob[2][1]="02 - Exportación";
		combob[3][1]="03 - Operaciones a las que se aplique el régimen especial de bienes usados, objetos de arte, antigüedades y objetos de colección";
		combob[4][1]="04 - Régimen especial del oro de inversión";
		combob[5][1]="05 - Régimen especial de las agencias de viajes";
		combob[6][1]="06 - Régimen especial grupo de entidades en IVA (Nivel Avanzado)";
		combob[7][1]="07 - Régimen especial del criterio de caja";
		combob[8][1]="08 - Operaciones sujetas al IPSI / IGIC (Impuesto sobre la Producción, los Servicios y la Importación / Impuesto General Indirecto Canario)";
		combob[9][1]="09 - Facturación de las prestaciones de servicios de agencias de viaje que actúan como mediadoras en nombre y por cuenta ajena (D.A.4ª RD1619/2012)";
		combob[10][1]="10 - Cobros por cuenta de terceros de honorarios profesionales o de derechos derivados de la propiedad industrial, de autor u otros por cuenta de sus socios, asociados o colegiados efectuados por sociedades, asociaciones, colegios profesionales u otras entidades que realicen estas funciones de cobro";
		combob[11][1]="11 - Operaciones de arrendamiento de local de negocio sujetas a retención";
		combob[12][1]="12 - Operaciones de arrendamiento de local de negocio no sujetos a retención";
		combob[13][1]="13 - Operaciones de arrendamiento de local de negocio sujetas y no sujetas a retención";
		combob[14][1]="14 - Factura con IVA pendiente de devengo en certificaciones de obra cuyo destinatario sea una Administración Pública";
		combob[15][1]="15 - Factura con IVA pendiente de devengo en operaciones de tracto sucesivo";
		combob[16][1]="16 - Primer semestre 2017";
		
		
		
		// Column 0 holds the code and also carries the row state icon chosen in the label
		// provider; column 1 holds its description. Neither is mapped, so neither is taken as a
		// description column.
		addMetadataCol(metadata, new ColumnMetadata(
				Messages.codicegalileo,
				"SMTAB00F.XCODTB", DataType.STRING, false, true, null,
				true, false, 120),
				gw, 0, false);

		addMetadataCol(metadata, new ColumnMetadata(
				Messages.descrizionegalileo,
				"DESC_GAL", DataType.STRING, false, true, null,
				true, false, 210),
				gw, 0, false);
		
		
		
		// Column 2 is the first mapped column. isMap true gives it a MapEditingSupport filled from
		// keys, and it makes column 3, added next, its description column.
		addMetadataCol(metadata, new ColumnMetadata(
				Messages.tipodocumentofatturericevute,
				"CGETO00F.TDFRCA", DataType.STRING, true, true, "",
				true, false, 230),
				gw, 0, true);

		addMetadataCol(metadata, new ColumnMetadata(
				Messages.descrizionetipodocumentofatturericevute,
				"DESC_TIP_DOC_FATT_REC", DataType.STRING, false, false, null,
				true, false, 320),
				gw, 0, false);

		
		
		addMetadataCol(metadata, new ColumnMetadata(
				Messages.tipodocumentofattureemesse,
				"CGETO00F.TDFECA", DataType.STRING, true, true, "",
				true, false, 230),
				gw, 0, true);

		addMetadataCol(metadata, new ColumnMetadata(
				Messages.descrizionetipodocumentofattureemesse,
				"DESC_TIP_DOC_FATT_EME", DataType.STRING, false, false, null,
				true, false, 320),
				gw, 0, false);

		
		
		// Columns 6 and 7 use the corrected-invoice enum. The operation columns that follow sit at
		// even positions 8 to 18: 8, 10 and 12 use comboa, and 14, 16 and 18 use combob.
		addMetadataCol(metadata, new ColumnMetadata(
				Messages.tiporettifica,
				"CGETO00F.TPRTCA", DataType.STRING, true, true, "",
				true, false, 180),
				gw, 0, true);

		addMetadataCol(metadata, new ColumnMetadata(
				Messages.descrizionetiporettifica,
				"DESC_TIP_RETT", DataType.STRING, false, false, null,
				true, false, 210),
				gw, 0, false);

		
		
		addMetadataCol(metadata, new ColumnMetadata(
				Messages.tipooperazione1fatturericevute,
				"CGETO00F.OFR1CA", DataType.STRING, true, true, "",
				true, false, 250),
				gw, 0, true);

		addMetadataCol(metadata, new ColumnMetadata(
				Messages.descrizionetipooperazione1fatturericevute,
				"DESC_TIP_OP1_FATT_REC", DataType.STRING, false, false, null,
				true, false, 320),
				gw, 0, false);
		
		
		
		addMetadataCol(metadata, new ColumnMetadata(
				Messages.tipooperazione2fatturericevute,
				"CGETO00F.OFR2CA", DataType.STRING, true, true, "",
				true, false, 250),
				gw, 0, true);

		addMetadataCol(metadata, new ColumnMetadata(
				Messages.descrizionetipooperazione2fatturericevute,
				"DESC_TIP_OP2_FATT_REC", DataType.STRING, false, false, null,
				true, false, 320),
				gw, 0, false);
		
		
		addMetadataCol(metadata, new ColumnMetadata(
				Messages.tipooperazione3fatturericevute,
				"CGETO00F.OFR3CA", DataType.STRING, true, true, "",
				true, false, 250),
				gw, 0, true);

		addMetadataCol(metadata, new ColumnMetadata(
				Messages.descrizionetipooperazione3fatturericevute,
				"DESC_TIP_OP3_FATT_REC", DataType.STRING, false, false, null,
				true, false, 320),
				gw, 0, false);

		
		
		// From this column on, the issued-invoice operation codes use combob rows rather than
		// comboa rows.
		addMetadataCol(metadata, new ColumnMetadata(
				Messages.tipooperazione1fattureemesse,
				"CGETO00F.OFE1CA", DataType.STRING, true, true, "",
				true, false, 250),
				gw, 0, true);

		addMetadataCol(metadata, new ColumnMetadata(
				Messages.descrizionetipooperazione1fattureemesse,
				"DESC_TIP_OP1_FATT_EME", DataType.STRING, false, false, null,
				true, false, 320),
				gw, 0, false);
		
		
		
		addMetadataCol(metadata, new ColumnMetadata(
				Messages.tipooperazione2fattureemesse,
				"CGETO00F.OFE2CA", DataType.STRING, true, true, "",
				true, false, 250),
				gw, 0, true);

		addMetadataCol(metadata, new ColumnMetadata(
				Messages.descrizionetipooperazione2fattureemesse,
				"DESC_TIP_OP2_FATT_EME", DataType.STRING, false, false, null,
				true, false, 320),
				gw, 0, false);
		
		
		
		addMetadataCol(metadata, new ColumnMetadata(
				Messages.tipooperazione3fattureemesse,
				"CGETO00F.OFE3CA", DataType.STRING, true, true, "",
				true, false, 250),
				gw, 0, true);

		addMetadataCol(metadata, new ColumnMetadata(
				Messages.descrizionetipooperazione3fattureemesse,
				"DESC_TIP_OP3_FATT_EME", DataType.STRING, false, false, null,
				true, false, 320),
				gw, 0, false);
		

		
		// Column 20 is a boolean column outside the code and description pairs. idxMap is 18 by
		// this point, so column 19 is the last description column and this one is not.
		addMetadataCol(metadata, new ColumnMetadata(
				Messages.trovato,
				"FOUND", DataType.BOOL, false, true, false,
				false, true, 10),
				gw, 0, false);

		
		viewer.setContentProvider(provider);

		// Each action is kept in a field as well as on the toolbar so refreshActionState can reach
		// it.
		this.reload = new ReloadAction();
		getViewSite().getActionBars().getToolBarManager().add(this.reload);

		this.delete = new DeleteAction();
		getViewSite().getActionBars().getToolBarManager().add(this.delete);

		this.save = new SaveAction();
		getViewSite().getActionBars().getToolBarManager().add(this.save);

		// The first load goes through the wrapper only after the content provider, label providers
		// and editors are all in place.
		gw.apply("");
		gw.getTrackerManager().setOpen(true);
		gw.reload();

	}

	/**
	 * These three getters feed both the static keys arrays and the Enum.valueOf lookups. Changing
	 * a class here changes the combo entries and the decoding of stored names together.
	 */
	static Class<ReceivedInvoiceType> getMappingClass() {
		return ReceivedInvoiceType.class;
	}

	static Class<IssuedInvoiceType> getMappingClass1() {
		return IssuedInvoiceType.class;
	}

	static Class<CorrectedInvoiceType> getMappingClass2() {
		return CorrectedInvoiceType.class;
	}

	

	/**
	 * Appends the column and takes its index as the new last index, then attaches a label provider
	 * and, for an editable column, an editor. idxMap is updated before the description test, so a
	 * mapped column never flags itself. Example: the third call appends column 2 with isMap true,
	 * so idxMap becomes 2. The next call appends column 3, idxMap + 1 equals 3, and that column's
	 * label provider is built as a description column.
	 */
	private void addMetadataCol(final Metadata metadata,
			final ColumnMetadata columnMetadata, final GridWrapper gw,
			final int nChars, final boolean isMap) {
		metadata.add(columnMetadata);
		final int idxCol = metadata.getColumnsCount() - 1;
		if (isMap)
			idxMap = idxCol;

		// the column right after a mapped column shows its description
		gw.setLabelProvider(columnMetadata.getFullFieldName(),
				new GridCellLabelProvider(idxCol, provider, columnMetadata,
						isMap, (idxMap + 1 == idxCol) ? true : false));

		// Editors are attached only to editable columns. A mapped column gets a read-only combo;
		// any other column gets a text editor limited to nChars characters.
		if (columnMetadata.isEditable()) {
			if (isMap) {
				gw.setEditor(columnMetadata.getFullFieldName(),
						new MapEditingSupport(viewer, idxCol, provider));
			} else {
				gw.setEditor(columnMetadata.getFullFieldName(),
						new ExtEditingSupport(viewer, idxCol, provider, nChars));
			}
		}
	}

	private class SaveAction extends Action {
		public SaveAction() {
			setText(Messages.salva);
			setToolTipText(Messages.salva);
			setImageDescriptor(PlatformUI.getWorkbench().getSharedImages()
					.getImageDescriptor(ISharedImages.IMG_ETOOL_SAVE_EDIT));

		}

		/**
		 * Forcing focus onto the grid takes focus away from any open cell editor, so JFace's
		 * default focus-lost handling applies the edited value before the data is checked. After
		 * persisting, the grid is reloaded from the wrapper.
		 */
		public void run() {

			viewer.getControl().forceFocus();
			if (checkData()) {
				doSave(null);
				GridWrapper.get(viewer).reload();
			}
		}
	}

	private class ReloadAction extends Action {
		public ReloadAction() {
			setText(Messages.ricarica);
			setToolTipText(Messages.ricarica);
			setImageDescriptor(Images
					.getDescriptor("icons/arrow_refresh.png"));
		}

		public void run() {
			ricarica();
		}
	}

	/**
	 * Reloads only when nothing is pending or the user confirms in the reload dialog; after a
	 * reload the first row is selected. The tracker is refreshed even when the user declines the
	 * reload.
	 */
	public void ricarica() {
		if (!provider.isDirty()
				|| UIUtils.showReloadMessageBox(viewer.getGrid().getShell()) == SWT.OK) {
			GridWrapper.get(viewer).reload();
			this.viewer.getGrid().setSelection(0);
			refreshActionState();
		}
		GridWrapper.get(viewer).getTrackerManager().refreshTracker();
	}

	public void refreshActionState() {
		this.reload.setEnabled(this.reload.isEnabled());
		this.save.setEnabled(this.save.isEnabled());
		this.delete.setEnabled(this.delete.isEnabled());
	}

	private class DeleteAction extends Action {
		public DeleteAction() {
			setText(Messages.elimina);
			setToolTipText(Messages.elimina);
			setImageDescriptor(Images.getDescriptor("icons/trash.gif"));
		}

		/**
		 * Each selected record is only marked as deleted in the provider. viewer.update then
		 * repaints those rows, so column 0 shows the cross icon, unless the record is also
		 * touched, in which case the pencil is shown.
		 */
		public void run() {
			viewer.getControl().forceFocus();

			IStructuredSelection ss = (IStructuredSelection) viewer
					.getSelection();
			Object[] objs = ss.toArray();
			for (Object o : objs) {
				SimpleRecord r = (SimpleRecord) o;
				delete(r);
			}
			viewer.update(objs, null);
		}
	}

	/**
	 * Saving is delegated to the content provider's persist. The monitor argument is not used,
	 * which is why SaveAction can pass null.
	 */
	public void doSave(IProgressMonitor monitor) {
		DocumentTypeSpainContentProvider cp = (DocumentTypeSpainContentProvider) viewer
				.getContentProvider();
		cp.persist();

	}

	public boolean checkData() {

		MessageBox mb = new MessageBox(Display.getCurrent().getActiveShell(),
				SWT.OK | SWT.ICON_ERROR);

		boolean check = true;

		DocumentTypeSpainContentProvider provider = (DocumentTypeSpainContentProvider) viewer
				.getContentProvider();

		HashSet<SimpleRecord> modified = provider.getModified();
		if (!modified.isEmpty()) {
			for (SimpleRecord record : modified) {

			}
		}

		HashSet<SimpleRecord> inserted = provider.getInserted();
		if (!inserted.isEmpty()) {
			for (SimpleRecord record : inserted) {

			}
			return check;

		}

		return check;

	}

	/**
	 * Hands the record to the provider's addDeleted. The row stays in the grid, and the provider's
	 * isDeleted later picks its icon.
	 */
	private void delete(SimpleRecord record) {
		DocumentTypeSpainContentProvider cp = (DocumentTypeSpainContentProvider) viewer
				.getContentProvider();
		cp.addDeleted(record);
	}

	public void doSaveAs() {
	}

	/**
	 * The workbench reads this, together with isSaveOnCloseNeeded returning true, to decide
	 * whether closing the view needs a save.
	 */
	public boolean isDirty() {
		DocumentTypeSpainContentProvider cp = (DocumentTypeSpainContentProvider) viewer
				.getContentProvider();
		return cp.isDirty();
	}

	public boolean isSaveAsAllowed() {
		return false;
	}

	public boolean isSaveOnCloseNeeded() {
		return true;
	}

	public void setFocus() {
	}

	/**
	 * Offers yes, no and cancel only when the provider reports pending changes. Otherwise, or when
	 * the dialog returns any other code, DEFAULT leaves the choice to the workbench's standard
	 * prompt.
	 */
	public int promptToSaveOnClose() {
		DocumentTypeSpainContentProvider cp = (DocumentTypeSpainContentProvider) viewer
				.getContentProvider();
		if (cp.isDirty()) {
			MessageBox mb = new MessageBox(viewer.getControl().getShell(),
					SWT.CANCEL | SWT.YES | SWT.NO);
			mb.setText(getTitle());
			mb.setMessage(Messages.ilcontenutoestatomodificato);

			switch (mb.open()) {
			case SWT.YES:
				return ISaveablePart2.YES;
			case SWT.NO:
				return ISaveablePart2.NO;
			case SWT.CANCEL:
				return ISaveablePart2.CANCEL;
			}
		}
		return ISaveablePart2.DEFAULT;
	}

	/**
	 * Draws one column of the grid. position is the column index and isMapDescription marks a
	 * column that shows the text for the code to its left. Tooltips and the row icon are chosen by
	 * position, so the hard-coded numbers below must follow the column order set in
	 * createPartControl.
	 */
	private class GridCellLabelProvider extends CellLabelProvider {
		protected final int position;
		protected final DocumentTypeSpainContentProvider provider;
		protected final ColumnMetadata metadata;
		private boolean isMapCol, isMapDescription;

		public GridCellLabelProvider(int position,
				DocumentTypeSpainContentProvider contentProvider,
				ColumnMetadata metadata, boolean mapping, boolean isMapDesc) {
			this.position = position;
			this.provider = contentProvider;
			this.metadata = metadata;
			isMapCol = mapping;
			isMapDescription = isMapDesc;
		}

		/**
		 * Sets the text, tooltip and icon for one cell; only SimpleRecord elements are drawn.
		 */
		@Override
		public void update(ViewerCell cell) {
			if (cell.getElement() instanceof SimpleRecord) {
				// Records the provider reports as fake are skipped, so their cells are left as
				// they are.
				if (provider.isFakeRecord((SimpleRecord) cell.getElement()))
					return;
				Object elem = ((SimpleRecord) cell.getElement())
						.get(position);
				// A description column takes the code from the column to its left. An empty code
				// gives an empty description. A lookup that throws IllegalArgumentException, such
				// as an unknown enum name, or IndexOutOfBoundsException, such as cutting the blank
				// row 0, leaves elem as this column's own stored value.
				if (isMapDescription) {
					String val = ((SimpleRecord) cell.getElement())
							.get(position - 1).toString();
					if (val.isEmpty()) {
						elem = "";
					} else {
						try {
							// Positions 3, 5 and 7 hold enum constant names, which are decoded
							// with Enum.valueOf against the class for that column.
							if (position == 3)
								elem = Enum
										.valueOf(getMappingClass(),
												val).getDescription();
							if (position == 5)
								elem = Enum
										.valueOf(getMappingClass1(),
												val).getDescription();
							if (position == 7)
								elem = Enum
										.valueOf(getMappingClass2(),
												val).getDescription();
							// codes 12, 13 and 14 sit two rows earlier in comboa
							if (position == 9)
								if (val.equals("12") || val.equals("13") || val.equals("14")) {
									// Example: a stored 13 reads comboa row 11, and substring(5)
									// strips the leading 13 and its separator, leaving only the
									// description.
									elem = getCombo3(getInt(val) - 2, 1)
											.substring(5);
								} else {
									elem = getCombo3(getInt(val), 1)
											.substring(5);
								} 
							if (position == 11)
								if (val.equals("12") || val.equals("13") || val.equals("14")) {
									elem = getCombo3(getInt(val) - 2, 1)
											.substring(5);
								} else {
									elem = getCombo3(getInt(val), 1)
											.substring(5);
								} 
							if (position == 13)
								if (val.equals("12") || val.equals("13") || val.equals("14")) {
									elem = getCombo3(getInt(val) - 2, 1)
											.substring(5);
								} else {
									elem = getCombo3(getInt(val), 1)
											.substring(5);
								} 
							// combob rows match their codes
							if (position == 15)
								elem = getCombo4(getInt(val), 1)
										.substring(5);
							// Positions 17 and 19 decode the same way as position 15; for
							// instance, a stored 10 reads combob row 10 and shows the text after
							// its prefix.
							if (position == 17)
								elem = getCombo4(getInt(val), 1)
										.substring(5);
							if (position == 19)
								elem = getCombo4(getInt(val), 1)
										.substring(5);
						} catch (IllegalArgumentException | IndexOutOfBoundsException e) {

						}
					}
				}

				// None of the columns set up here is DATE, so this branch only matters for a DATE
				// column. A non-null string is shown as it is, any other value goes through the
				// shared date format, and null shows blank.
				if (metadata.getDataType() == DataType.DATE) {
					if (elem != null && elem instanceof String
							&& elem != "")
						cell.setText(elem.toString());
					else
						cell
								.setText(elem != null ? QueryColumnTracker.localeDateFormat8
										.format(elem)
										: "");
				} else
					cell.setText(elem != null ? elem.toString() : "");
				// Code columns get a tooltip listing every allowed code with its full description,
				// because the combo entries are cut short. For enum columns the text comes from
				// concatena.
				if (position == 2)
					((GridItem) cell.getItem()).setToolTipText(
							position, concatena(position,
									keys));
				if (position == 4)
					((GridItem) cell.getItem()).setToolTipText(
							position, concatena(position,
									keys1));
				if (position == 6)
					((GridItem) cell.getItem()).setToolTipText(
							position, concatena(position,
									keys2));
				// The table tooltips start at row 1 to leave out the blank entry. Any label longer
				// than 151 characters is broken after character 151, with a hyphen and a second
				// line indented by three spaces.
				if (position == 8 || position == 10 || position == 12) {
					String tooltip = "";
					for (int i = 1; i < combo3; i++) {
						if (getCombo3(i, 1).length() > 151) {
							tooltip = tooltip + getCombo3(i, 1).substring(0, 151) + "-\r" + "   " + getCombo3(i, 1).substring(151) + "\r";
						} else {
							tooltip = tooltip + getCombo3(i, 1) + "\r";
						}
					}
					((GridItem) cell.getItem()).setToolTipText(
							position, tooltip);
				}
				if (position == 14 || position == 16 || position == 18) {
					String tooltip = "";
					for (int i = 1; i < combo4; i++) {
						if (getCombo4(i, 1).length() > 151) {
							tooltip = tooltip + getCombo4(i, 1).substring(0, 151) + "-\r" + "   " + getCombo4(i, 1).substring(151) + "\r";
						} else {
							tooltip = tooltip + getCombo4(i, 1) + "\r";
						}
					}
					((GridItem) cell.getItem()).setToolTipText(
							position, tooltip);
				}
				// Column 0 shows the row state: the pencil when the record is touched, which takes
				// precedence, the cross when it is deleted and not touched, and no image
				// otherwise.
				if (position == 0) {
					if (provider.isTouched((SimpleRecord) cell
							.getElement()))
						cell.setImage(Images.get("icons/pencil.png"));
					else {
						if (provider.isDeleted((SimpleRecord) cell
								.getElement()))
							cell.setImage(Images.get("icons/cross.png"));
						else
							cell.setImage(null);
					}
				}
			}
		}

	}

	/**
	 * Builds a tooltip with one line per constant, giving its name, a colon and its description,
	 * for positions 2, 4 and 6 only. Any other position, and any constant that does not implement
	 * WithDescription, adds nothing, so the result can be empty. A description over 151 characters
	 * is split, and the rest goes on a second line after a hyphen, indented by nine spaces.
	 */
	public static String concatena(int pos, Object[] chiavi) {
		Object chiave[];
		chiave = chiavi;
		int posizione = pos;
		// loop sugli elementi della colonna
		String concatenazione = "";
		for (int i = 0; i < chiave.length; i++) {
			if ((chiave[i] instanceof WithDescription)
					&& (posizione == 2 || posizione == 4 || posizione == 6)) {
				if (((WithDescription) chiave[i]).getDescription().length() > 151) {
					concatenazione += chiave[i].toString()
							+ ": "
							+ ((WithDescription) chiave[i])
									.getDescription().substring(0, 151) + "-\r"
							+ "         " + ((WithDescription) chiave[i])
									.getDescription().substring(151)
							+ "\r";
				} else {
					concatenazione += chiave[i].toString()
							+ ": "
							+ ((WithDescription) chiave[i])
									.getDescription() + "\r";
				}
			}
		}
		return concatenazione;
	}

	/**
	 * Plain text editor for editable columns that are not mapped. It reads and writes the raw
	 * value at idxCol through the shared provider, and one TextCellEditor instance serves every
	 * row of the column.
	 */
	private class ExtEditingSupport extends EditingSupport {

		private TextCellEditor tce;
		private int idxCol;
		private DocumentTypeSpainContentProvider provider;

		private int nChars;

		public ExtEditingSupport(GridTableViewer viewer, int idxCol,
				DocumentTypeSpainContentProvider provider, int nChars) {
			super(viewer);
			tce = new TextCellEditor(viewer.getGrid(), SWT.NONE);
			this.idxCol = idxCol;
			this.provider = provider;
			this.nChars = nChars;
		}

		@Override
		protected void setValue(Object element, Object value) {
			// Only string values are accepted. The provider call records the change, and the
			// update repaints the row with the new value.
			Assert.isTrue(element instanceof SimpleRecord
					&& value instanceof String);
			String val = (String) value;
			provider.setValue(idxCol, (SimpleRecord) element, val);
			getViewer().update(element, null);
		}

		@Override
		protected Object getValue(Object element) {
			Assert.isTrue(element instanceof SimpleRecord);
			SimpleRecord record = (SimpleRecord) element;
			return record.get(idxCol);
		}

		@Override
		protected CellEditor getCellEditor(Object element) {
			((Text) tce.getControl()).setTextLimit(nChars);
			return tce;
		}

		@Override
		protected boolean canEdit(Object element) {
			return true;
		}

	}

	/**
	 * Read-only combo editor for the nine code columns. The constructor builds the entry list once
	 * for its column. Enum columns get a blank entry followed by one entry per constant in ordinal
	 * order; table columns get every table label, including blank row 0. The combo index is what
	 * passes between the editor and setValue or getValue, while the record stores the constant
	 * name or the two-digit code.
	 */
	private static class MapEditingSupport extends EditingSupport {

		private int idxCol;
		private DocumentTypeSpainContentProvider provider;
		private final ComboBoxCellEditor cbce;

		public MapEditingSupport(GridTableViewer viewer, int idxCol,
				DocumentTypeSpainContentProvider provider) {
			super(viewer);
			this.idxCol = idxCol;
			this.provider = provider;

			String[] items = null;
			if (idxCol == 2) {
				items = new String[keys.length + 1];
				items[0] = "";
				for (int i = 0; i < keys.length; i++) {
					if (keys[i] instanceof WithDescription) {
						// Example: a constant whose description is 50 characters long appears as
						// its name, a hyphen and a space, the first 35 characters, and an
						// ellipsis.
						if (((WithDescription) keys[i]).getDescription()
								.length() <= 35) {
							items[i + 1] = keys[i].toString()
									+ "- "
									+ ((WithDescription) keys[i])
											.getDescription();
						} else {
							items[i + 1] = keys[i].toString()
									+ "- "
									+ ((WithDescription) keys[i])
											.getDescription().substring(0, 35)
									+ "...";
						}
					} else
						items[i + 1] = keys[i].toString();
				}
			}
			if (idxCol == 4) {
				items = new String[keys1.length + 1];
				items[0] = "";
				for (int i = 0; i < keys1.length; i++) {
					if (keys1[i] instanceof WithDescription) {
						if (((WithDescription) keys1[i]).getDescription()
								.length() <= 35) {
							items[i + 1] = keys1[i].toString()
									+ "- "
									+ ((WithDescription) keys1[i])
											.getDescription();
						} else {
							items[i + 1] = keys1[i].toString()
									+ "- "
									+ ((WithDescription) keys1[i])
											.getDescription().substring(0, 35)
									+ "...";
						}
					} else
						items[i + 1] = keys1[i].toString();
				}
			}
			if (idxCol == 6) {
				items = new String[keys2.length + 1];
				items[0] = "";
				for (int i = 0; i < keys2.length; i++) {
					if (keys2[i] instanceof WithDescription) {
						if (((WithDescription) keys2[i]).getDescription()
								.length() <= 35) {
							items[i + 1] = keys2[i].toString()
									+ "- "
									+ ((WithDescription) keys2[i])
											.getDescription();
						} else {
							items[i + 1] = keys2[i].toString()
									+ "- "
									+ ((WithDescription) keys2[i])
											.getDescription().substring(0, 35)
									+ "...";
						}
					} else
						items[i + 1] = keys2[i].toString();
				}
			}
			// Table labels longer than 40 characters are cut to 39 and given an ellipsis, while a
			// label of exactly 40 stays whole. Because row 0 is included, each combo index equals
			// its table row.
			if (idxCol == 8 || idxCol == 10 || idxCol == 12) {
				items = new String[combo3];
				for (int i = 0; i < combo3; i++) {
					if (getCombo3(i, 1).length() > 40) {
						items[i] = getCombo3(i, 1).substring(0, 39) + "...";
					} else {
						items[i] = getCombo3(i, 1);
					}

				}

			}
			if (idxCol == 14 || idxCol == 16 || idxCol == 18) {
				items = new String[combo4];
				for (int i = 0; i < combo4; i++) {
					if (getCombo4(i, 1).length() > 40) {
						items[i] = getCombo4(i, 1).substring(0, 39) + "...";
					} else {

						items[i] = getCombo4(i, 1);
					}

				}

			}
			// READ_ONLY limits the chosen value to one of the built entries.
			cbce = new ComboBoxCellEditor(viewer.getGrid(), items, SWT.READ_ONLY);
		}

		@Override
		protected void setValue(Object element, Object value) {
			Assert.isTrue(element instanceof SimpleRecord
					&& value instanceof Integer);
			// The combo index arrives as an Integer. An index of zero, the blank entry, or
			// anything lower stores an empty code.
			int val = (Integer) value;

			if (idxCol == 2) {
				// For enum columns, index i maps back to keys[i - 1] because entry 0 is the blank
				// one.
				provider.setValue(idxCol, (SimpleRecord) element, val > 0 ? keys[val - 1]
						.toString() : "");
			}
			if (idxCol == 4) {
				provider.setValue(idxCol, (SimpleRecord) element, val > 0 ? keys1[val - 1]
						.toString() : "");
			}
			if (idxCol == 6) {
				provider.setValue(idxCol, (SimpleRecord) element, val > 0 ? keys2[val - 1]
						.toString() : "");
			}
			if (idxCol == 8 || idxCol == 10 || idxCol == 12) {
				
					// The stored code is the first two characters of the label. Example: index 10
					// of comboa is the label starting with 12, so 12 is stored, and getValue turns
					// 12 back into index 10.
					provider.setValue(idxCol, (SimpleRecord) element, val > 0 ? getCombo3(val ,1)
							.substring(0, 2) : "");
				
				
			}
			if (idxCol == 14 || idxCol == 16 || idxCol == 18) {
								
					provider.setValue(idxCol, (SimpleRecord) element, val > 0 ? getCombo4(val ,1)
							.substring(0, 2) : "");
				
				
			}
			// The whole row is repainted so the description column beside this one picks up the
			// new code.
			getViewer().update(element, null);
		}

		/**
		 * Turns the stored code into the combo index that setValue expects, so the two methods
		 * must stay inverse. Example: an enum name with ordinal 0 gives 1, and combob code 16
		 * gives 16.
		 */
		@Override
		protected Object getValue(Object element) {
			Assert.isTrue(element instanceof SimpleRecord);
			String value = (String) ((SimpleRecord) element).get(idxCol);

			// An empty stored code, or one that is not a constant of the column's enum, selects the
			// blank first entry.
			try {
			if (value.isEmpty())
				return 0;
			else if (idxCol == 2)
				return Enum.valueOf(getMappingClass(), value)
						.ordinal() + 1;
			else if (idxCol == 4)
				return Enum.valueOf(getMappingClass1(), value)
					.ordinal() + 1;
			else if (idxCol == 6)
			return Enum.valueOf(getMappingClass2(), value)
				.ordinal() + 1;
			else if (idxCol == 8)
				if (value.equals("12") || value.equals("13") || value.equals("14")) {
					return getInt(value) - 2;
				} else {
					return getInt(value);
				}
			else if (idxCol == 10)
				if (value.equals("12") || value.equals("13") || value.equals("14")) {
					return getInt(value) - 2;
				} else {
					return getInt(value);
				}
			else if (idxCol == 12)
				if (value.equals("12") || value.equals("13") || value.equals("14")) {
					return getInt(value) - 2;
				} else {
					return getInt(value);
				}
			else if (idxCol == 14)
				return  getInt(value);
			else if (idxCol == 16)
				return  getInt(value);
			else if (idxCol == 18)
				return  getInt(value);
			else
				return 1;
			} catch (IllegalArgumentException ex) {
				return 0;
			}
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

	public DocumentTypeSpainContentProvider getProvider() {
		return provider;
	}
	
	
	
	/**
	 * Returns row i, field x of comboa, where x 0 is the code and x 1 the label. An i outside 0 to
	 * 12 throws ArrayIndexOutOfBoundsException, and a call made before createPartControl fills the
	 * table throws NullPointerException.
	 */
	public static String getCombo3(int i , int x ) {
		return comboa[i][x];
	}
	/**
	 * Same as getCombo3 for combob, whose valid rows are 0 to 16.
	 */
	public static String getCombo4(int i , int x ) {
		return combob[i][x];
	}
	/**
	 * Turns a two-digit code from 01 to 17 into its number. Anything else, including 00 or a code
	 * without the leading zero, yields 0, which in the editors selects the blank entry.
	 */
	public static int getInt(String val) {
		switch (val) {
		case "01":
			return 1;
		case "02":
			return 2;
		case "03":
			return 3;
		case "04":
			return 4;
		case "05":
			return 5;
		case "06":
			return 6;
		case "07":
			return 7;
		case "08":
			return 8;
		case "09":
			return 9;
		case "10":
			return 10;
		case "11":
			return 11;
		case "12":
			return 12;
		case "13":
			return 13;
		case "14":
			return 14;
		case "15":
			return 15;
		case "16":
			return 16;
		case "17":
			return 17;
		default:
			return 0;
		}
	}
	
}
