/*
 * Shows a resizable dialog that lists stored VAT declaration XML files in a grid and lets the user
 * build the ministerial PDF for one selected row. The constructor first reads whether settlement
 * is quarterly into the static flag trimestrale, and createDialogArea then uses it to choose
 * between one quarter column and a from/to month pair. The popup menu turns on only for a single
 * selection; it gathers header and VP data, schedules CreateItVatDeclarationPdfJob, and may reload
 * the grid and open the output folder. ricarica reloads the rows, asking first when the provider
 * holds unsaved changes.
 */
package it.smi.adex.views.itVatDeclaration;

import it.smi.adex.Images;
import it.smi.adex.Messages;
import it.smi.adex.contentproviders.itVatDeclaration.ItSelectXmlFileContentProvider;
import it.smi.adex.data.ColumnMetadata;
import it.smi.adex.data.DataType;
import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.jobs.CreateItVatDeclarationPdfJob;
import it.smi.adex.utils.UIUtils;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.adex.utils.itVatDeclaration.ITVatDeclarationUtils;
import it.smi.adex.widgets.GridWrapper;
import it.smi.adex.widgets.QueryColumnTrackerManager;

import java.io.File;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.nebula.jface.gridviewer.GridTableViewer;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

public class ItSelectXmlFileDialog extends Dialog {

	/**
	 * Assigned in createDialogArea; ricarica reads isDirty from it, so ricarica must not run
	 * before the dialog area exists.
	 */
	ItSelectXmlFileContentProvider	provider;

	public static final String		ANNO					= "CGLQT00F.ANNO";
	public static final String		MINMESE					= "MINMESE";
	public static final String		MAXMESE					= "MAXMESE";
	public static final String		TRIMESTREDB				= "CGLQT00F.TRIMESTRE";
	public static final String		TRIMESTRE				= "TRIMESTRE";
	public static final String		DAMESE					= "DAMESE";
	public static final String		AMESE					= "AMESE";
	public static final String		NOMEFILE				= "CGLQT00F.NOMEFILE";
	public static final String		PROGFILE				= "CGLQT00F.PROGFILE";
	public static final String		STATO					= "CGLQT00F.STATO";
	public static final String		NRECORD					= "NRECORD";
	private static Image			reportImage				= Images.getDescriptor("icons/13694.e_print_topic.gif").createImage();
	private GridTableViewer			viewer;
	public String					selectedSupplier		= "";
	public String					selectedVatNumber		= "";
	/**
	 * Static, so every instance of this dialog and its label providers share the last value set by
	 * getQuarter; null until the first dialog is constructed.
	 */
	public static Boolean			trimestrale				= null;
	private final Logger			log						= Logger.getLogger(ItSelectXmlFileDialog.class);

	protected ItSelectXmlFileDialog(Shell parentShell) {
		super(parentShell);
		setShellStyle(getShellStyle() | SWT.RESIZE);
		// Must run before open() builds the dialog area, because createDialogArea and
		// GridCellLabelProvider read trimestrale to pick columns and cell text.
		getQuarter();
	}

	@Override
	protected Point getInitialSize() {
		return new Point(800, 500);
	}

	@Override
	protected Button createButton(Composite parent, int id, String label, boolean defaultButton) {
		// Nasconde il bottone "OK"
		if (id == IDialogConstants.OK_ID) {
			return null;
			// Nasconde il bottone "Annulla"
		} else if (id == IDialogConstants.CANCEL_ID) {
			return null;
		}
		return super.createButton(parent, id, label, defaultButton);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		final Composite composite = (Composite)super.createDialogArea(parent);
		final Button refreshButton = new Button(composite, SWT.PUSH);
		refreshButton.setLayoutData(new GridData(SWT.END, SWT.TOP, false, false));
		refreshButton.setImage(Images.get(Images.REFRESH));
		refreshButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				ricarica();
			}
		});
		Grid grid = new Grid(composite, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		grid.setHeaderVisible(true);
		grid.setSplitterVisible(false);
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		grid.setLayoutData(gridData);
		viewer = new GridTableViewer(grid);
		viewer.setUseHashlookup(true);

		final Menu menuPopup = new Menu(viewer.getControl());
		viewer.getControl().setMenu(menuPopup);
		final MenuItem popupReport = new MenuItem(menuPopup, SWT.NONE);
		popupReport.setText(Messages.creapdfministeriale);
		popupReport.setImage(reportImage);
		// Recomputed each time the menu opens, so the PDF item is enabled only when exactly one
		// row is selected. Zero rows or several rows disable it.
		menuPopup.addMenuListener(new MenuListener() {
			@Override
			public void menuShown(MenuEvent event) {
				Object[] objs = ((IStructuredSelection)viewer.getSelection()).toArray();
				if ((objs.length == 0) || (objs.length > 1)) {
					popupReport.setEnabled(false);
				} else {
					popupReport.setEnabled(true);
				}
			}

			@Override
			public void menuHidden(MenuEvent event) {
			}
		});
		popupReport.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetDefaultSelected(SelectionEvent event) {

			}

			@Override
			public void widgetSelected(SelectionEvent event) {
				try {
					// The header map is passed to getMapHeaderInfo along with the year. The PDF is
					// created only when both this map and the returned VP list are non-empty.
					Map<String, String> headerMap = new HashMap<String, String>();
					Object obj = ((IStructuredSelection)viewer.getSelection()).toArray()[0];
					if (obj instanceof SimpleRecord) {
						SimpleRecord record = (SimpleRecord)obj;
						headerMap.put("ANNO", String.valueOf(record.get(ANNO)));
						List<Map<String, Object>> refVpList = ITVatDeclarationUtils.getMapHeaderInfo(record.getString(STATO), BigDecimal.ZERO,
								record.getBigDecimal(PROGFILE), headerMap);
						if (!headerMap.isEmpty() && !refVpList.isEmpty()) {
							Job job = new CreateItVatDeclarationPdfJob("Creazione report PDF...", false, headerMap, refVpList, record.getString(NOMEFILE),
									true);
							// The job runs in the background. Code after schedule() does not wait
							// for the PDF to be written.
							job.schedule();
							ScopedPreferenceStore instanceStorePDF = new ScopedPreferenceStore(InstanceScope.INSTANCE, "it.smi.adex");
							int open = instanceStorePDF.getInt("afterPdfCreate");
							// When the afterPdfCreate preference equals 1, the grid is reloaded
							// and the output directory is opened 5000 ms later, on the display
							// thread. Any other value, including a missing key read as 0, skips
							// both steps.
							if (open == 1) {
								ricarica();
								PlatformUI.getWorkbench().getDisplay().timerExec(5000, new Runnable() {
									@Override
									public void run() {
										File dir = new File(SettingsUtils.getInstance().getDirectoryPathITVatDeclaration());
										String os = System.getProperty("os.name");
										os = os.toLowerCase();
										boolean isLinux = os.contains("linux");
										// The OS name is lower-cased before the test. Linux opens
										// the folder through DockerFileOpener, and other systems
										// pass the folder path to Program.launch.
										if (isLinux) {
											DockerFileOpener.open(dir.getPath());
										} else {
											Program.launch(dir.getPath());
										}
									}

								});
							}
						} else {
							log.debug("Attenzione, il PDF non pu\u00f2 essere generato, in quanto mancano le informazioni di testata o/e quelle dei quadri VP.");
						}
					}
				} catch (Exception e) {
					// Any failure is logged with its stack trace and shown to the user.
					log.error(e.getMessage(), e);
					MessageDialog.openError(getShell(), Messages.creapdfministeriale, String.valueOf(e));
				}
			}
		});
		Metadata M = new Metadata();
		GridWrapper gw = new GridWrapper(viewer, M);
		// Year and record count are always shown. The next branch adds either TRIMESTRE, or DAMESE
		// plus AMESE, and binds each to a GridCellLabelProvider that computes its text from the DB
		// fields added below.
		M.add(new ColumnMetadata("numero", NRECORD, DataType.DECIMAL, false, true, null, false, true, 50));
		M.add(new ColumnMetadata(Messages.anno, ANNO, DataType.DECIMAL, false, true, null, false, false, 80));
		if (trimestrale) {
			M.add(new ColumnMetadata(Messages.ittrimestre, TRIMESTRE, DataType.STRING, false, false, null, false, false, 100));
			gw.setLabelProvider(TRIMESTRE, new GridCellLabelProvider(M.getMetadata(TRIMESTRE)));
		} else {
			M.add(new ColumnMetadata(Messages.damese, DAMESE, DataType.STRING, false, false, null, false, false, 100));
			M.add(new ColumnMetadata(Messages.amese, AMESE, DataType.STRING, false, false, null, false, false, 100));
			gw.setLabelProvider(DAMESE, new GridCellLabelProvider(M.getMetadata(DAMESE)));
			gw.setLabelProvider(AMESE, new GridCellLabelProvider(M.getMetadata(AMESE)));
		}
		M.add(new ColumnMetadata(Messages.itnomefilexml, NOMEFILE, DataType.STRING, false, true, null, false, false, 300));
		M.add(new ColumnMetadata(Messages.stato, STATO, DataType.STRING, false, true, null, false, true, 50));
		M.add(new ColumnMetadata(Messages.ittrimestre, TRIMESTREDB, DataType.DECIMAL, false, true, null, false, true, 100));
		M.add(new ColumnMetadata(Messages.progressivofilecomunicazione, PROGFILE, DataType.DECIMAL, false, true, null, false, true, 300));
		M.add(new ColumnMetadata(Messages.mese, MINMESE, DataType.STRING, false, true, null, false, true, 100));
		M.add(new ColumnMetadata(Messages.mese, MAXMESE, DataType.STRING, false, true, null, false, true, 100));

		provider = new ItSelectXmlFileContentProvider(M);
		viewer.setContentProvider(provider);
		// The first row is selected before reload. A failure, for example when the grid has no
		// rows, is only logged, so the dialog still opens.
		gw.apply("");
		QueryColumnTrackerManager tm = GridWrapper.get(viewer).getTrackerManager();
		tm.setOpen(true);
		try {
			viewer.getGrid().setSelection(0);
		} catch (Exception e) {
			log.error("Errore in selezione primo record nel dialogo di selezione fornitori: " + e);
		}
		gw.reload();

		return composite;
	}

	/**
	 * Fills the derived columns from other fields of the SimpleRecord. In quarterly mode only
	 * TRIMESTRE gets text, and in monthly mode DAMESE shows MINMESE and AMESE shows MAXMESE.
	 */
	public class GridCellLabelProvider extends CellLabelProvider {
		protected ColumnMetadata	metadata;

		public GridCellLabelProvider(ColumnMetadata m) {
			super();
			metadata = m;
		}

		@Override
		public void update(ViewerCell cell) {
			if (trimestrale) {
				if (metadata.getFullFieldName().equals(TRIMESTRE)) {
					// A zero TRIMESTREDB leaves the cell unset. For example, TRIMESTREDB 2 with
					// NRECORD "1" shows "2", while TRIMESTREDB 2 with NRECORD "3" shows "4 / 2".
					if (new BigDecimal(String.valueOf(((SimpleRecord)cell.getElement()).get(TRIMESTREDB))).compareTo(BigDecimal.ZERO) != 0) {
						if (((SimpleRecord)cell.getElement()).get(NRECORD).toString().equals("1")) {
							cell.setText(((SimpleRecord)cell.getElement()).get(TRIMESTREDB).toString());
						} else {
							cell.setText("4 / " + ((SimpleRecord)cell.getElement()).get(TRIMESTREDB).toString());
						}
					}
				}
			} else {
				if (metadata.getFullFieldName().equals(DAMESE)) {
					cell.setText(((SimpleRecord)cell.getElement()).get(MINMESE).toString());
				}
				if (metadata.getFullFieldName().equals(AMESE)) {
					cell.setText(((SimpleRecord)cell.getElement()).get(MAXMESE).toString());
				}
			}
		}
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(Messages.creapdfministeriale);
	}

	public void ricarica() {
		// With unsaved changes the reload and first-row selection happen only if the user
		// confirms. The column tracker is refreshed in either case.
		if (!provider.isDirty() || UIUtils.showReloadMessageBox(viewer.getGrid().getShell()) == SWT.OK) {
			GridWrapper.get(viewer).reload();
			viewer.getGrid().setSelection(0);
		}
		GridWrapper.get(viewer).getTrackerManager().refreshTracker();
	}

	private void getQuarter() {
		try {
			trimestrale = ITVatDeclarationUtils.isQuarterDV();
		} catch (Exception e) {
			log.error("Errore in reperimento tipo liquidazione dalla tabella DV: " + e.getMessage());
			MessageDialog.openError(getShell(), Messages.itliquidazioneiva, Messages.iterroredv);
			// On any lookup error the user sees an error box and the dialog falls back to monthly
			// columns.
			trimestrale = false;
		}
	}
}
