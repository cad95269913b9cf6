/*
 * A resizable dialog lists supply records in a Nebula grid, filtered at open to the current year,
 * and offers a popup menu action that creates a global annulment for the one selected row.
 * createDialogArea builds the grid, the popup menu, the column metadata, the content provider and
 * one label provider per column, then reloads. The menu action computes the next progressive
 * number from MAX(PROGAA), hands it to InvoicesDataExtractor.copyForGlobalAnnulment and then calls
 * ricarica(). The provider field is read by the label providers and both ricarica methods, so it
 * must be created before setLabelProvider is called.
 */
package it.smi.adex.views.communicationinvoicedata;

import it.smi.adex.Images;
import it.smi.adex.Messages;
import it.smi.adex.contentproviders.communicationinvoicedata.GlobalAnnulmentContentProvider;
import it.smi.adex.contentproviders.generics.GenericsContentProvider;
import it.smi.adex.data.ColumnMetadata;
import it.smi.adex.data.DataType;
import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.utils.UIUtils;
import it.smi.adex.utils.communicationInvoiceData.InvoicesDataExtractor;
import it.smi.adex.widgets.GridWrapper;
import it.smi.adex.widgets.QueryColumnTrackerManager;
import it.smi.palmax.enums.FilterOperator;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;
import it.smi.palmax.widgets.basic.CCheckBox;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.nebula.jface.gridviewer.GridTableViewer;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;

public class GlobalAnnulmentDialog extends Dialog
{
	/**
	 * Null until createDialogArea runs; the label providers and both ricarica methods read it.
	 */
	GlobalAnnulmentContentProvider provider;

	private static final Logger log = Logger.getLogger(GlobalAnnulmentDialog.class);

	/**
	 * Field names used both as column keys in the metadata and as keys for reading values from a
	 * SimpleRecord.
	 */
	public static final String
	 CGDTC00F_ANNOCC = "ANNOCC",
	 MESE_INIZIO = "MESEINI",
	 MESE_FINE = "MESEFINE",
	 DA_MESECC = "DAMESE",
	 A_MESECC = "AMESE",
	 CGDTC00F_EMRCCC = "EMRCCC",
	 CGDTC00F_TPIVCC = "TPIVCC",
	 CGDTC00F_CDFRCC = "CDFRCC",
	 CGDTC00F_NMFLCC = "NMFLCC",
	 CGDTC00F_IDFICC = "IDFICC";

	/**
	* UI Objects
	*
	*/
	private GridTableViewer viewer;
	CCheckBox[] checks;

	public GlobalAnnulmentDialog(Shell parentShell)
	{
		super(parentShell);
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}

	/*
	 * (non-Javadoc)
	 * org.eclipse.jface.window.Window#getInitialSize()
	 */
	@Override
	protected Point getInitialSize()
	{
		// Only the starting size; SWT.RESIZE, added in the constructor, lets the user resize the
		// dialog.
		return new Point(1500, 500);
	}

	static final String[] orderedValues = new String[] { "", "R", "A", "G"};
	
	/**
	 * The static initializer builds the menu icon once, when the class loads, and every dialog
	 * instance shares it.
	 */
	private static Image resendImage;static{ ImageDescriptor id =  Images.getDescriptor("icons/gear_delete.png") ; resendImage = id.createImage(); }

	
	@Override
	protected Control createDialogArea(Composite parent)
	{

		// Uses the XWT file to create the visual objects
		Control context = UIUtils.createWidgetFromXWT(parent, getClass());

		// The grid goes into the composite from the superclass, while the XWT control built above
		// is what this method returns.
		Composite composite = (Composite) super.createDialogArea(parent);

		/**
		*
		* GRID
		*
		*/
		Grid grid = new Grid(composite, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		grid.setHeaderVisible(true);
		grid.setSplitterVisible(false);
		// FILL_BOTH together with both grab flags makes the grid take any spare space when the
		// dialog is resized.
		GridData gridData = new GridData(GridData.FILL_BOTH);
		gridData.grabExcessHorizontalSpace = true;
		gridData.grabExcessVerticalSpace = true;
		grid.setLayoutData(gridData);

		loadWidget(context);
		viewer = new GridTableViewer(grid);
		// Hash lookup lets the viewer find an item from its element quickly, so the elements need
		// consistent equals and hashCode.
		viewer.setUseHashlookup(true);
		
	
		//MenuItems
				Menu menuPopup = new Menu(viewer.getControl());;
				viewer.getControl().setMenu(menuPopup);
				final MenuItem popupFornituraScartata = new MenuItem(menuPopup, SWT.PUSH);
				popupFornituraScartata.setText(Messages.annullamentoglobale);
				popupFornituraScartata.setImage(resendImage);
				popupFornituraScartata.addSelectionListener(new SelectionListener()
				{
					@Override
					public void widgetSelected(SelectionEvent e)
					{
						// The selection is read at click time; menuShown enables the item only for
						// exactly one row, so objs normally holds one record.
						IStructuredSelection ss = (IStructuredSelection) viewer.getSelection();
						Object[] objs = ss.toArray();

						// Answering no skips all of the work below, including the reload.
						if (MessageDialog.openQuestion(viewer.getGrid().getShell(), "", "ATTENZIONE\r E' stato richiesto un annullamento globale, premere si per confermare la richiesta."))
						{
							// The progress dialog stays open while the loop and the reload run on
							// the UI thread, and closes after the reload.
							ProgressMonitorDialog monitor = new ProgressMonitorDialog(Display.getCurrent().getActiveShell());
							monitor.open();
						
							// Creo fornitura globale
				
							for (Object object : objs)
							{
								if (object instanceof SimpleRecord)
								{
									SimpleRecord record = (SimpleRecord) object;
									
									String year = String.valueOf(record.get(CGDTC00F_ANNOCC));
									// A global annulment always uses month 13 and send type G; the
									// label provider shows month 13 as blank and G as the global
									// annulment label.
									String month = "13";
									String sendType = "G";
									String IdSdi = String.valueOf(record.get(CGDTC00F_IDFICC));
									BigDecimal newProgressive = null;
									//Si setta il nuovo progressivo
									String sql = "SELECT MAX(PROGAA) AS PROGAA FROM "+SqlLibrary.getInstance().getFileLibraryName("CGDTA00F")+" WHERE ANNOAA = "+year+" AND MESEAA = "+month+" AND TPIVAA = '"+sendType+"'";
									// The new progressive is MAX(PROGAA)+1 for the same year,
									// month and type. For example, a max of 4 gives 5, and no row
									// or a NULL max gives 1. The intValue truncates any decimals.
									// If the query fails, the error is logged, the user is told and
									// no annulment is created for that record.
									try (PreparedStatement ps = StatementFactory.newPreparedStatement(sql))
									{
										try (ResultSet rs = ps.executeQuery())
										{
											if (rs.next() && rs.getBigDecimal("PROGAA") != null)
												newProgressive = new BigDecimal(String.valueOf(rs.getBigDecimal("PROGAA").intValue()+1));
											else
												newProgressive = new BigDecimal(String.valueOf(1));
										}
										catch (Exception ex){ log.error("Errore in preparedstatement per : "+sql+" causato da : "+ex); }
									}
									catch (Exception ex){ log.error("Errore in resultset per : "+sql+" casuato da : "+ex); }
									if (newProgressive == null)
									{
										MessageDialog.openError(viewer.getGrid().getShell(), "", "Impossibile calcolare il progressivo: annullamento globale non creato.");
										continue;
									}
									// Passes the record's year, month 13, type G, the computed
									// progressive and the SDI code from IDFICC; for example, a
									// record of year Y with a highest PROGAA of 4 is copied with
									// progressive 5.
									InvoicesDataExtractor.copyForGlobalAnnulment(year, 
																				 month,
																				 sendType,
																				 newProgressive,
																				 IdSdi);
								}
							}
							// refresh del grid
							ricarica();
							monitor.close();
						}
					}

					@Override
					public void widgetDefaultSelected(SelectionEvent e) { }
				});

				//Setto l'abilitazione del menuItem in base alla selezione
				menuPopup.addMenuListener(new MenuListener(){
					@Override
					public void menuHidden(MenuEvent e) { }
					@Override
					public void menuShown(MenuEvent e) {
						IStructuredSelection ss = (IStructuredSelection) viewer.getSelection();
						Object[] objs = ss.toArray();
						// Zero rows or several rows disable the item, so one click creates at most
						// one annulment.
						if(objs.length == 1) popupFornituraScartata.setEnabled(true);
						else popupFornituraScartata.setEnabled(false);
					}
					
				});

				
		/**
		* GRID - BINDING
		*/
		Metadata M = new Metadata();

		// create the green bar
		GridWrapper gw = new GridWrapper(viewer, M);
		// create column
		M.add(new ColumnMetadata("Anno", CGDTC00F_ANNOCC, DataType.DECIMAL, false, true, 0, false, false, 100));
		M.add(new ColumnMetadata("Mese inizio", MESE_INIZIO, DataType.DECIMAL, false, true, 0, false, true, 80));
		M.add(new ColumnMetadata("Mese fine", MESE_FINE, DataType.DECIMAL, false, true, 0, false, true, 80));
		// DAMESE and AMESE are display columns: the label provider fills them from MESEINI and
		// MESEFINE and blanks the value 13.
		M.add(new ColumnMetadata("Da mese", DA_MESECC, DataType.DECIMAL, false, false, 0, false, false, 80));
		M.add(new ColumnMetadata("A mese", A_MESECC, DataType.DECIMAL, false, false, 0, false, false, 80));
		M.add(new ColumnMetadata("Tipo fornitura", CGDTC00F_EMRCCC, DataType.STRING, true, true, null, false, false, 120));
		M.add(new ColumnMetadata("Tipo invio", CGDTC00F_TPIVCC, DataType.STRING, true, true, null, false, true, 150));
		M.add(new ColumnMetadata("Codice fornitura", CGDTC00F_CDFRCC, DataType.STRING, true, true, null, false, true, 300));
		M.add(new ColumnMetadata("Nome file inviato", CGDTC00F_NMFLCC, DataType.STRING, true, true, null, false, false, 400));
		M.add(new ColumnMetadata("Codice SDI\rdi accettazione", CGDTC00F_IDFICC, DataType.STRING, true, true, null, false, false, 200));

		// create a new provider
		provider = new GlobalAnnulmentContentProvider(M);

		// Set the label providers, using the personal GridCellLabelProvider
		GlobalAnnulmentDialog.this.setLabelProvider(M, gw, CGDTC00F_ANNOCC, false);
		GlobalAnnulmentDialog.this.setLabelProvider(M, gw, MESE_INIZIO, false);
		GlobalAnnulmentDialog.this.setLabelProvider(M, gw, MESE_FINE, false);
		GlobalAnnulmentDialog.this.setLabelProvider(M, gw, DA_MESECC, false);
		GlobalAnnulmentDialog.this.setLabelProvider(M, gw, A_MESECC, false);
		GlobalAnnulmentDialog.this.setLabelProvider(M, gw, CGDTC00F_EMRCCC, false);
		GlobalAnnulmentDialog.this.setLabelProvider(M, gw, CGDTC00F_TPIVCC, false);
		GlobalAnnulmentDialog.this.setLabelProvider(M, gw, CGDTC00F_CDFRCC, false);
		GlobalAnnulmentDialog.this.setLabelProvider(M, gw, CGDTC00F_NMFLCC, false);
		GlobalAnnulmentDialog.this.setLabelProvider(M, gw, CGDTC00F_IDFICC, false);

		// The content provider is attached after the label providers are in place and before the
		// first reload.
		viewer.setContentProvider(provider);
		gw.apply("X");

		/**
		 * start
		 */
		QueryColumnTrackerManager tm = GridWrapper.get(viewer).getTrackerManager();
		// The column tracker is opened before the first load.
		tm.setOpen(true);

		// filtro iniziale sull'anno corrente
		ArrayList<Object> values = new ArrayList<Object>();
		values.add( LocalDate.now().getYear());
		// The filter is added before the reload, so the first load already holds only rows whose
		// ANNOCC equals the current year.
		provider.addFilter(new GenericsContentProvider.ColumnFilter(CGDTC00F_ANNOCC, FilterOperator.EqualTo, values.toArray()));

		gw.reload();

		return context;

	}

	@SuppressWarnings("unused")
	private void loadWidget(Control context)
	{
	}

	@Override
	protected Button createButton(Composite parent, int id, String label, boolean defaultButton)
	{
        // OK and Cancel return null, so the button bar shows neither; any other button id falls
        // through to the superclass.
        if (id == IDialogConstants.OK_ID)
            return null;
        if (id == IDialogConstants.CANCEL_ID)
            return null;
		return super.createButton(parent, id, label, defaultButton);
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Gestione annullamento globale");
	}

	/**
	 * utility to set the provider on the grid column.
	 * 
	 * @param M metadata object
	 * @param gw green bar
	 * @param fullfieldName name of the field
	 * @param check true if it's a CheckBox. A different implementation is used because the standard check control needs the check and uncheck every time, so it is used like a Label.
	 */
	private void setLabelProvider(Metadata M, GridWrapper gw, String fullfieldName, boolean check) {
		// Every call in this class passes false, so each column gets a GridCellLabelProvider; the
		// check variant sets no text.
		gw.setLabelProvider(fullfieldName,
			check ? new GridCellCheckProvider(M.getMetadataIndex(fullfieldName), provider, M.getMetadata(fullfieldName))				
					: new GridCellLabelProvider(M.getMetadataIndex(fullfieldName), provider, M.getMetadata(fullfieldName), "X"));

	}

	/**
	 * Qui definiamo il riempimento delle celle
	 *
	 *
	 */
	public class GridCellLabelProvider extends CellLabelProvider
	{

		/**
		 * Index of the column in the metadata, used to read the value for columns that have no
		 * special mapping.
		 */
		protected int position;
		protected GenericsContentProvider provider;
		protected ColumnMetadata metadata;
		protected String appl;

		public GridCellLabelProvider(int position, GenericsContentProvider provider, ColumnMetadata metadata, String appl)
		{
			this.position = position;
			this.provider = provider;
			this.metadata = metadata;
			this.appl = appl;
		}

		@Override
		public void update(ViewerCell cell)
		{
			// Only SimpleRecord rows are drawn, and fake records from the provider are left blank.
			if (cell.getElement() instanceof SimpleRecord)
			{
				if (this.provider.isFakeRecord((SimpleRecord) cell.getElement()))
				{
					return;
				}
				
				// Send type codes become words, for example R shows "Rettifica" and A shows
				// "Annullamento"; any other code leaves the cell text unchanged.
				if(metadata.getFullFieldName().equals("TPIVCC")) {
					String tpiv = (String) ((SimpleRecord) cell.getElement()).get("TPIVCC");
					if(tpiv.equals("R")) cell.setText("Rettifica");
					else if(tpiv.equals("A")) cell.setText("Annullamento");
					else if(tpiv.equals("G")) cell.setText(Messages.annullamentoglobale);
					else if(tpiv.equals("")) cell.setText("");
				}
				else if(metadata.getFullFieldName().equals("EMRCCC")) {
					// Supply type DTE shows "Emesse" and DTR shows "Ricevute"; other codes leave
					// the text unchanged.
					String emrc = (String) ((SimpleRecord) cell.getElement()).get("EMRCCC");
					if(emrc.equals("DTE")) cell.setText("Emesse");
					else if(emrc.equals("DTR")) cell.setText("Ricevute");
					else if(emrc.equals("")) cell.setText("");
				}
				else if(metadata.getFullFieldName().equals("DAMESE")) {
					// A record with MESEINI 13 shows an empty cell, while a value of 3 shows "3".
					String meseIni = String.valueOf(((SimpleRecord) cell.getElement()).get("MESEINI"));
					if(meseIni.equals("13")) cell.setText("");
					else cell.setText(meseIni);
				}
				else if(metadata.getFullFieldName().equals("AMESE")) {
					String meseFine = String.valueOf(((SimpleRecord) cell.getElement()).get("MESEFINE"));
					if(meseFine.equals("13")) cell.setText("");
					else cell.setText(meseFine);
				}
					
				else
				{
					// Any other column shows the value at its metadata position, with null shown
					// as empty text.
					Object elem = ((SimpleRecord) cell.getElement()).get(position);
					cell.setText(elem != null ? elem.toString() : "");
				}
			}
			
		}
	}

	/**
	* verifico se posso ricaricare il grid.
	 * dico al viewer se ricaricare o meno. Ricarico solo se non è dirty oppure l'utente ha risposto si all'ok.
	 * @param viewer
	 */
	public void ricarica(GridTableViewer viewer)
	{
		// Reloads and selects the first row only if nothing is dirty or the user confirms the
		// reload; the tracker is refreshed in both cases.
		if ((!provider.isDirty()|| (UIUtils.showReloadMessageBox(viewer.getGrid().getShell()) == SWT.OK)))
        {
            GridWrapper.get(viewer).reload();
            
            viewer.getGrid().setSelection(0);
        }
        
        GridWrapper.get(viewer).getTrackerManager().refreshTracker();
    }

	/**
	* How to use check with virtual grid
	*
	*
	* cell.getElement e l'elemento visualizzato nella riga [null se l'item e fuori dal range visualizzato]
	* cell.getColumnIndex posizione nel grid della colonna
	* cell.getText() testo da visualizzare
	* cell.getImage() immagine da visualizzare
	*
	*/
	private class GridCellCheckProvider extends GridCellLabelProvider {

		public GridCellCheckProvider(int position, GenericsContentProvider provider, ColumnMetadata metadata) {
			super(position, provider, metadata, "X");
		}

		@Override
		public void update(ViewerCell cell) {
			
			// Skips fake records and otherwise sets no text or image, so check columns show
			// nothing.
			if (cell.getElement() instanceof SimpleRecord ) {
				if(provider.isFakeRecord((SimpleRecord)cell.getElement())) return;
			}
		}

		@Override
		public String getToolTipText(Object element) {
			// An empty tooltip is returned for every element.
			return "";
		}
	}
	
	/**
	 * Same flow as ricarica(GridTableViewer), applied to this dialog's own viewer, and it also
	 * redraws the grid so the new rows and labels are painted.
	 */
	public void ricarica() {
		if ((!provider.isDirty()|| (UIUtils.showReloadMessageBox(viewer.getGrid().getShell()) == SWT.OK)))
        {
            GridWrapper.get(viewer).reload();
            
            viewer.getGrid().setSelection(0);
        }
        
        GridWrapper.get(viewer).getTrackerManager().refreshTracker();
        viewer.getGrid().redraw();
	}
}
