/*
 * Shows records from the BOLLI columns in a read-only grid and lets the user fetch missing SdI
 * identifiers from a remote service. The first getProvider call opens a parameters dialog, builds
 * the provider once and filters it on the DATABOLLO date between the two chosen dates. The toolbar
 * action loads all data, picks rows that have an EXTID but no IDSDI, and hands them to a
 * background job. For each row the job looks up the invoice by PROGID, asks that invoice's
 * connector to check its status, then logs out and reloads the grid. Cell rendering flags rows
 * without a delivery date, and CustomTooltip explains the flag.
 */
package it.smi.adex.views;

import it.smi.adex.Colors;
import it.smi.adex.Images;
import it.smi.adex.Messages;
import it.smi.adex.contentproviders.generics.GenericsContentProvider;
import it.smi.adex.data.ColumnMetadata;
import it.smi.adex.data.DataType;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.enums.WithDescription;
import it.smi.adex.jobs.WSCSelector;
import it.smi.adex.utils.FEInvoiceData;
import it.smi.adex.utils.StringUtils;
import it.smi.adex.utils.UIUtils;
import it.smi.adex.utils.WebSuiteConnector;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.adex.utils.ixutils.DB;
import it.smi.adex.views.mapping.AbstractExtensionProvider;
import it.smi.adex.views.mapping.AbstractExtensionView;
import it.smi.adex.widgets.GridWrapper;
import it.smi.palmax.enums.FilterOperator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.window.ToolTip;
import org.eclipse.nebula.jface.gridviewer.GridTableViewer;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.PlatformUI;

@SuppressWarnings("restriction")
public class VirtualStampsView extends AbstractExtensionView {

	/**
	 * Full column names, used both to define the columns and to read values from each
	 * SimpleRecord.
	 */
	private final static String PROGID = "BOLLI.PROGID";
	private final static String IDSDI = "BOLLI.IDSDI";
	private final static String EXTID = "BOLLI.EXTID";
	private final static String DATASDI = "BOLLI.DATASDI";
	private final static String DATABOLLO = "BOLLI.DATABOLLO";
	private final static String DATA_CONSEGNA = "BOLLI.DATACONS";
	final static String IMPORTO_BOLLO = "BOLLI.bollo";

	
	/**
	 * Stays null until getProvider builds it. esegui reads this field directly, so it relies on
	 * getProvider having run first.
	 */
	private AbstractExtensionProvider provider;
	private Image warningImage = Images.getDescriptor("icons/error.png").createImage();
	private Image sumImage = Images.getDescriptor("icons/sum.png").createImage();
	@Override
	public void createPartControl(Composite parent) {
		super.createPartControl(parent);
	}

	@Override
	protected void defineMetadata() {


		new ColumnBuilder(IMPORTO_BOLLO).withTitle(Messages.importobollo).withDataType(DataType.DECIMAL).withDefaulObjcet(BigDecimal.ZERO).withColumnWidth(90).add();
		new ColumnBuilder("BOLLI.DIVISA").withTitle(Messages.divisa).withDataType(DataType.STRING).withColumnWidth(60).add();
		new ColumnBuilder(DATABOLLO).withTitle(Messages.datariferimentobollo).withDataType(DataType.DATE).withColumnWidth(140).add();
		new ColumnBuilder(IDSDI).withTitle(Messages.idsdi).withDataType(DataType.STRING).withColumnWidth(100).add();
		new ColumnBuilder("BOLLI.cliente").withTitle(Messages.cliente).withDataType(DataType.STRING).withColumnWidth(100).add();
		new ColumnBuilder("BOLLI.DENOM").withTitle(Messages.descrizionecliente).withDataType(DataType.STRING).withColumnWidth(250).add();
		new ColumnBuilder("BOLLI.TIPODOCU").withTitle(Messages.tipodocumento).withDataType(DataType.STRING).withColumnWidth(50).add();
		new ColumnBuilder("BOLLI.DTFTFM").withTitle(Messages.datadocumento).withDataType(DataType.DATE).withColumnWidth(120).add();
		// The optional numerator column shifts the position of every later column, so code that
		// needs a column looks it up by name and not by index.
		if (SettingsUtils.isCantieriActive(false)) {
			new ColumnBuilder("BOLLI.NFATFM").withTitle("Numeratore").withDataType(DataType.STRING).withColumnWidth(80).add();
		}
		new ColumnBuilder("BOLLI.NRFTFM").withTitle(Messages.numerodocumento).withDataType(DataType.DECIMAL).withColumnWidth(100).add();
		new ColumnBuilder("BOLLI.GIVAFM").withTitle(Messages.registroiva).withDataType(DataType.STRING).withColumnWidth(70).add();
		new ColumnBuilder("BOLLI.tipo_fattura").withTitle(Messages.tipofattura).withDataType(DataType.STRING).withColumnWidth(170).add();		
		new ColumnBuilder(DATASDI).withTitle(Messages.dataricezionesdi).withDataType(DataType.DATE).withColumnWidth(120).add();
		new ColumnBuilder(DATA_CONSEGNA).withTitle(Messages.datadiconsegna).withDataType(DataType.DATE).withColumnWidth(120).add();
		// EXTID and PROGID are work fields with empty titles. EXTID decides which rows the
		// retrieval action picks, and PROGID is the invoice id passed to DB.getInvoiceData.
		new ColumnBuilder(EXTID).isWorkfield().withTitle("").withDataType(DataType.STRING).add();
		new ColumnBuilder(PROGID).isWorkfield().withTitle("").withDataType(DataType.DECIMAL).add();
	}
	
	
	

	@Override
	protected void addToolBarActions(IToolBarManager toolBarManager) {
		toolBarManager.add(new RetrieveSdIInfoAction());
		
		// Replaces the viewer's default tooltip text with CustomTooltip.getText.
		CustomTooltip.enableFor(getViewViewer());
	}

	@Override
	protected EditingSupport getMapEditingSupport(GridTableViewer viewer,
			int idxCol,
			AbstractExtensionProvider abstractExtensionProvider) {
		// No editing support is returned, in line with isReadOnly returning true.
		return null;
	}
	/**
	 * Mandatoria. ritorno null.
	 */
	@Override
	protected WithDescription getMappingDescription(String val) {
		return null;
	}

	
	/**
	 * Mandatoria. ritorno sempre true.
	 */
	
	@Override
	protected boolean checkData() {
		return true;
	}
	
	
	/* (non-Javadoc)
	 * @see it.smi.adex.views.mapping.AbstractExtensionView#getProvider()
	 */
	@Override
	public AbstractExtensionProvider getProvider() {

		// The dialog and the filter are built only on the first call. Later calls reuse the same
		// provider, so the date range stays fixed for the life of the view.
		if ( provider == null ){
			VirtualStampsParametersDialog vsp = new VirtualStampsParametersDialog(
					PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell());
			vsp.open();
			
			// The dialog is opened before the provider is built, so its inclusion flag and dates
			// can be read here.
			provider = new VirtualStampsProvider(vsp.isIncludeInExamination());		
			
	// Filtro sulla data del bollo con l'intervallo scelto nel dialogo
			Object[] dateFilter = new Object[]{
					UIUtils.fromNotNullDateToBigDecimal(vsp.getSelectedFromDate()),
					UIUtils.fromNotNullDateToBigDecimal(vsp.getSelectedToDate())};
			// Between takes the two-element array in [from, to] order, both as BigDecimal values
			// converted by UIUtils.
			provider.addFilter(new GenericsContentProvider.ColumnFilter(DATABOLLO,FilterOperator.Between,dateFilter));		
		}
		
		return provider;
	}
	/**
	 * ritorno sempre true
	 */
	@Override
	protected boolean isReadOnly() {
		return true;
	}
	
	@Override
	public String getCellToolTipText(Object element) {

		final SimpleRecord record = (SimpleRecord) element;
		
		// Rows without a delivery date give an empty string and all other rows give null, so only
		// the former are set apart for tooltips. The text actually shown comes from
		// CustomTooltip.getText.
		return record.get(DATA_CONSEGNA) == null ? "" : null;
	}
	
	
	@Override
	public void updateCellAttribute(SimpleRecord element, int position, ViewerCell cell) {
		ColumnMetadata metadata = element.getMetadata().get(position);
		// Only the DATABOLLO cell gets the warning icon. For example, a row with EXTID set and
		// DATACONS null shows the icon, while a row with an empty EXTID never does, whatever its
		// delivery date.
		if ( metadata.getFullFieldName().equals(DATABOLLO)) {
			if(!StringUtils.isEmpty((String) element.get(EXTID))){
				Date dataConsegna=((Date) element.get(DATA_CONSEGNA));
				if(dataConsegna==null){
						cell.setImage(warningImage);
				}else{
					// The image is cleared explicitly so that a refreshed row does not keep an
					// icon from an earlier update.
					cell.setImage(null);
				}
			}else {
				cell.setImage(null);
			}
		
		}
		// The whole row is recoloured, but the image goes only on the BOLLI.DENOM column, whose
		// index is found by name. The else branch resets both the colour and the image for rows
		// that have a DATABOLLO.
		if ( metadata.getFullFieldName().equals("BOLLI.DENOM"))
		{
				// Righe senza data bollo: evidenziate con sfondo e icona di somma
				if(Objects.isNull(element.get(DATABOLLO))){
					((GridItem)cell.getViewerRow().getItem()).setBackground(Colors.get("DCFFE1"));
					cell.getViewerRow().setImage(element.getMetadata().getMetadataIndex("BOLLI.DENOM"), sumImage);
				}else{
					((GridItem)cell.getViewerRow().getItem()).setBackground(null);
					cell.getViewerRow().setImage(element.getMetadata().getMetadataIndex("BOLLI.DENOM"), null);
				}
			
		}
	}
	
	
	/**
	 * Azione di recupero identificativi sdi
	 *
	 */
	class RetrieveSdIInfoAction extends Action {

		Menu menu;
		
		public RetrieveSdIInfoAction() {
			super();
			setId("retrieveSdI");
			setImageDescriptor(Images.getDescriptor("icons/accept_action.gif"));
			setToolTipText(Messages.recuperariferimentisdi);
		}
		
		
    	
		public void run() {	
			// loadWholeData runs before esegui so that getElements(null) there sees the data it
			// loads.
			loadWholeData();
			esegui();		 
		}
		
		public void esegui() {
			
			Object[] recs = provider.getElements(null);
			ArrayList<SimpleRecord> list = new ArrayList<SimpleRecord>();
			for ( Object o: recs) {
				SimpleRecord sr = (SimpleRecord) o ;
				
				// A row is queued only when EXTID is non-empty and IDSDI is empty. A row whose
				// IDSDI is already filled is skipped, as is a row with no EXTID.
				if (! StringUtils.isEmpty((String) sr.get(EXTID)) &&
						StringUtils.isEmpty((String) sr.get(IDSDI))){
					list.add(sr);
				}
			}

			// With nothing to retrieve, no job is created and the user gets no message.
			if ( list.isEmpty()) {
				return;
			}
		
			// The job runs off the UI thread and receives its own array of the chosen rows.
			RetrieveSdIJob job = new RetrieveSdIJob(getDescription(), getViewViewer(), list);
			job.schedule();
		}
		
	}	
		
		/**
		 * Background job that processes the chosen rows one by one. It also implements
		 * ISchedulingRule: it contains only itself and conflicts with any other RetrieveSdIJob.
		 */
		public class RetrieveSdIJob extends Job implements ISchedulingRule {
			final GridWrapper wrapper;		
			private final SimpleRecord[] selection;
			private String message;
			
			public RetrieveSdIJob(String name, GridTableViewer viewer, List<SimpleRecord> list) {
				super(name);
				wrapper = GridWrapper.get(viewer);
				selection = list.toArray(new SimpleRecord[0]);
				
			}
	
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				try {
					// Total work equals the row count, but worked(1) is called only for rows whose
					// invoice data was found. monitor.done below closes the task either way.
					monitor.beginTask(getName(),selection.length);
					
					for ( final SimpleRecord record : selection) {

						// Cancellation is checked before each row. Returning here skips the logout
						// and the grid reload.
						if ( monitor.isCanceled() ) {
							return Status.CANCEL_STATUS;
						}		
						// PROGID is stored as BigDecimal. intValue drops any fraction, and a value
						// beyond the int range wraps.
						int id = ((BigDecimal) record.get(PROGID)).intValue();
						Optional<FEInvoiceData> datiFatt = DB.getInvoiceData( id );

						// An empty Optional skips the row silently, with no progress step.
						if ( datiFatt.isPresent() ) {
							FEInvoiceData invoice = datiFatt.get();

							// A failed login ends in the catch below, like any other failure.
							WebSuiteConnector wsc = WSCSelector.getWSC(invoice.getProvider().trim());
							// The connector is chosen by the trimmed provider name and logs in
							// only if it is not already logged in, so rows sharing a provider
							// reuse one session.
							if ( ! wsc.isLoggedIn() )
								wsc.login();
							wsc.verificaStatoFattura(id,invoice.getNomeXML(),invoice.getExternalID(),invoice.getNumeroDocumento(),false);
							monitor.worked(1);
						}
					}
					// Logout happens once, after all rows, and the reload shows the identifiers
					// the connectors retrieved.
					WSCSelector.logout();
					
					gridReload();
				} catch (Throwable t) {
					t.printStackTrace();
					// The message is kept in a field so the Runnable can read it. The dialog must run
					// on the UI thread, hence asyncExec. The remaining rows, the logout and the reload
					// are all skipped, and the job does not report success.
					message = t.getMessage();
					Display.getDefault().asyncExec(new Runnable() {
						public void run() {
							MessageDialog.openError(wrapper.getViewer().getGrid().getShell(),
									getName(), message);
						}
					});
					return Status.CANCEL_STATUS;
				}
				
				monitor.done();
				
				return Status.OK_STATUS;
			}
			
			@Override
			public boolean contains(ISchedulingRule rule) {
				// True only for this very instance.
				if (rule == this) {
					return true;
				} else {
					return false;
				}
			}
			
			@Override
			public boolean isConflicting(ISchedulingRule rule) {
				return rule instanceof RetrieveSdIJob;
			}
					
		} // end RetrieveSdIJob

		
		
		
	static public class CustomTooltip  extends ColumnViewerToolTipSupport {
		private ColumnViewer viewer;
		
		protected CustomTooltip(ColumnViewer viewer, int style,	boolean manualActivation) {
			super(viewer, style, manualActivation);
			this.viewer = viewer;
		}
		
		@Override
		protected boolean shouldCreateToolTip(Event event) {
			return super.shouldCreateToolTip(event);
		}
		
		/**
		 * Picks the message by looking at the cell under the mouse. Any cell showing an image gets
		 * the fixed explanatory message, and every other cell gets its own text.
		 */
		@Override
		protected String getText(Event event) {
			try {
				Point p = new Point(event.x, event.y);

				// A point outside any cell makes c null. The resulting exception lands in the
				// catch, and the default tooltip text is used instead.
				ViewerCell c = this.viewer.getCell(p);

				if ( c.getImage() != null)
					return Messages.riferimenticonsegnamancantiladatadelbolloeindicativa;
				else
					return c.getText();

			} catch (Exception e) {
				e.printStackTrace();
				return super.getText(event);
			}
		}
		
	    /**
	     * Enables a tooltip for the specified viewer
	     *
	     * @param viewer
	     *            The Viewer for which to provide tooltips
	     */
	    public static final void enableFor(ColumnViewer viewer) {
	         // Creating the instance is enough to install it on the viewer. NO_RECREATE and
	         // manualActivation=false come from the JFace ToolTip support.
	         new CustomTooltip(viewer, ToolTip.NO_RECREATE, false);
	    }
	}	
}
