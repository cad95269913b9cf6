/*
 * Defines the columns of an editable supplier grid and backs it with a single
 * SupplierExtensionProvider created with the view. CONTCP is the identity column, TAGS and
 * CONTOXPIVA are the editable columns, and FOUND is a boolean work field. After the controls are
 * built the view registers itself with EventManager, and it removes itself before disposal. While
 * registered, each change-tags event makes it reload its rows through ricarica. No mapping editor
 * or mapping description is supplied, and checkData accepts any data.
 */
package it.smi.adex.views.receivedElectronicInvoicesManagement;

import it.smi.adex.Messages;
import it.smi.adex.contentproviders.receivedElectronicInvoicesManagement.SupplierExtensionProvider;
import it.smi.adex.data.DataType;
import it.smi.adex.enums.WithDescription;
import it.smi.adex.utils.Annotations;
import it.smi.adex.views.mapping.AbstractExtensionProvider;
import it.smi.adex.views.mapping.AbstractExtensionView;
import it.smi.palmax.event.EventManager;

import javax.event.Observes;

import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.nebula.jface.gridviewer.GridTableViewer;
import org.eclipse.swt.widgets.Composite;

public class SupplierExtensionView extends AbstractExtensionView {
	public static final String CONTCP = "CGPCO00F.CONTCP"; //$NON-NLS-1$
	public static final String DSCOCP = "CGPCO00F.DSCOCP"; //$NON-NLS-1$
	public static final String CISOCA = "CGANA00F.CISOCA"; //$NON-NLS-1$
	public static final String PIVACA = "CGANA00F.PIVACA"; //$NON-NLS-1$
	public static final String CDFICA = "CGANA00F.CDFICA"; //$NON-NLS-1$
	public static final String TAGS = "FTFPE00F.TAGS"; //$NON-NLS-1$
	public static final String ATTIVO = "ATTIVO"; //$NON-NLS-1$
	public static final String CONTOXPIVA = "FTFPE00F.CONTOXPIVA"; //$NON-NLS-1$
	public static final String FOUND = "FOUND"; //$NON-NLS-1$
 
	/**
	 * Created once per view instance; getProvider returns this same object, so every caller works
	 * on one shared provider.
	 */
	private AbstractExtensionProvider provider = new SupplierExtensionProvider(); 
	
	@Override
	protected void defineMetadata() {
		final String lblFor = Messages.fornitore;

		// Only this column is marked isIdentity. The "\r" in each title separates the label text
		// into two parts inside a single header string.
		new ColumnBuilder(CONTCP).withTitle(lblFor + "\r" + "Galileo").withDataType(DataType.STRING) //$NON-NLS-1$ //$NON-NLS-2$
				.withDefaulObjcet(null).isIdentity().withColumnWidth(170).add();

		new ColumnBuilder(DSCOCP).withTitle("Descrizione\r" + lblFor).withDataType(DataType.STRING) //$NON-NLS-1$
				.withDefaulObjcet(null).withColumnWidth(320).add();

		new ColumnBuilder(ATTIVO).withTitle("Attivo").withDataType(DataType.BOOL) //$NON-NLS-1$
		.withDefaulObjcet(false).withColumnWidth(130).add();

		new ColumnBuilder(CISOCA).withTitle("Codice\rISO").withDataType(DataType.STRING) //$NON-NLS-1$
		.withDefaulObjcet(null).withColumnWidth(80).add();
		

		new ColumnBuilder(PIVACA).withTitle("Partita IVA\r" + lblFor).withDataType(DataType.STRING) //$NON-NLS-1$
				.withDefaulObjcet(null).withColumnWidth(200).add();

		new ColumnBuilder(CDFICA).withTitle("Codice fiscale\r" + lblFor).withDataType(DataType.STRING) //$NON-NLS-1$
				.withDefaulObjcet(null).withColumnWidth(170).add();

		// TAGS defaults to an empty string rather than null, and its input is capped at 1000
		// characters.
		new ColumnBuilder(TAGS).withTitle("Tags").withDataType(DataType.STRING).isEditable() //$NON-NLS-1$
		.withDefaulObjcet("").withColumnWidth(200)
		.withCharLimitOf(1000) 
		.add();
		// Like TAGS this flag is editable, and it starts as false for new rows.
		new ColumnBuilder(CONTOXPIVA).withTitle("Non memorizzare conto fornitore\rper partita IVA").withDataType(DataType.BOOL).withDefaulObjcet(false).isEditable().withColumnWidth(200).add();

		// No title width is given because the column is a work field, not one of the displayed
		// data columns.
		new ColumnBuilder(FOUND).withTitle("Trovato").withDataType(DataType.BOOL) //$NON-NLS-1$
		.withDefaulObjcet(false).isWorkfield().add();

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
	public void createPartControl(Composite parent) {
		// Registration comes after super.createPartControl, so no event can trigger a reload
		// before the grid exists.
		super.createPartControl(parent);
		EventManager.registerObserver(this);
	}
	
	@Override
	public void dispose() {
		// The view unregisters before super.dispose, so no change-tags event reaches a view whose
		// widgets are already disposed.
		EventManager.removeObserver(this);
		super.dispose();
	}

	/**
	 * EventManager invokes this observer for events carrying the change-tags qualifier; the event
	 * payload is ignored and the whole grid is reloaded.
	 */
	public void observerEvents(@Observes @Annotations.ReceivedElectronicInovicesManagementChangeTags Annotations.ReceivedElectronicInovicesManagementChangeTagsEvent event) {
		ricarica();		
	}

	@Override
	protected EditingSupport getMapEditingSupport(GridTableViewer viewer, int idxCol, AbstractExtensionProvider abstractExtensionProvider) {
		// Returning null gives the grid no mapping editor for any column.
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
