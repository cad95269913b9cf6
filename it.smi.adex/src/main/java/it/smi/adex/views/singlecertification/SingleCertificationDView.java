/*
 * Shows the detail rows of one certification supply in a Nebula grid and lets the user tick rows,
 * then delete, duplicate, suspend or restore them, copy them for cancellation, replacement or
 * resend, or print them to PDF. filterByKey stores the current supply key and reloads the grid.
 * Any change of grid selection pushes the first selected row's key to the detail form view and the
 * totals view. The ticked rows live in elementSelect, which the checkbox column, the popup menu,
 * the space key and every toolbar action read or change. After writes, ricarica and ricaricaGridA
 * reload this grid and the extraction view.
 */
package it.smi.adex.views.singlecertification;

import it.smi.adex.Images;
import it.smi.adex.contentproviders.generics.GenericsContentProvider;
import it.smi.adex.contentproviders.singlecertification.SingleCertificationDContentProvider;
import it.smi.adex.data.ColumnMetadata;
import it.smi.adex.data.DataType;
import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.enums.SuspensionReason;
import it.smi.adex.enums.TipoManutenzione;
import it.smi.adex.jobs.CopyCancelReplaceJob;
import it.smi.adex.jobs.CreateSingleCertificationPdfJob;
import it.smi.adex.utils.Annotations;
import it.smi.adex.utils.UIUtils;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.adex.utils.singleCertification.SingleCertDelete;
import it.smi.adex.utils.singleCertification.SingleCertPercCopy;
import it.smi.adex.utils.singleCertification.SingleCertificationUtils;
import it.smi.adex.views.itVatDeclaration.DockerFileOpener;
import it.smi.adex.widgets.GridCellLabelProvider;
import it.smi.adex.widgets.GridWrapper;
import it.smi.adex.widgets.QueryColumnTrackerManager;
import it.smi.palmax.event.EventManager;

import java.io.File;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Iterator;

import javax.event.Observes;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.e4.xwt.XWT;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.window.Window;
import org.eclipse.nebula.jface.gridviewer.CheckEditingSupport;
import org.eclipse.nebula.jface.gridviewer.GridTableViewer;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

public class SingleCertificationDView extends ViewPart
{
	/**
	 * Workbench id of this view, as declared for the view part.
	 */
	public static final String ID = "it.smi.adex.v.SingleCertificationPercipient";
	private static final Logger log = Logger.getLogger(SingleCertificationDView.class);

	/**
	 * Key of the checkbox column; its checked state is drawn from membership in elementSelect, not
	 * read from the record.
	 */
	private static final String FLSEL = "FLSEL";
	/**
	 * Row state: "C" blocks delete, suspend and duplicate, and "A" marks a row as anomalous for
	 * the checkbox, icon and tooltip logic.
	 */
	public static final String STATE_FIELD = "STATDD";
	public static final String CGU15D0F_ANFODD = "ANFODD";
	public static final String CGU15D0F_NUFODD = "NUFODD";
	public static final String CGU15D0F_TPINDD = "TPINDD";
	public static final String CGU15D0F_CFPC2DD = "CFPC2DD";
	public static final String CGU15D0F_COGPDD = "COGPDD";
	public static final String CGU15D0F_NOMPDD = "NOMPDD";
	public static final String CGU15D0F_CDFRDD = "CDFRDD";
	public static final String CGU15D0F_CDFEDD = "CDFEDD";
	public static final String CGU15D0F_CFPCDD = "CFPCDD";
	public static final String CGU15D0F_PRCEDD = "PRCEDD";
	private static final String CGU15D0F_MANUDD = "MANUDD";
	private static final String CGU15D0F_PROTDD = "PROTDD";
	private static final String ANOMALY = "ANOMALY"; // viene utilizzato nel dettaglio nel caso ci siano errori di validazione, non rappresenta un valore reale

	public static final String SUSPEND_770 = "SOSP_770"; // viene utilizzato nel dettaglio nel caso che la riga sia sospesa per il 770, non rappresenta un valore reale

	/**
	 * Rows the user has ticked. It is handed to the content provider, and the copy, resend and PDF
	 * actions consume it and then clear it.
	 */
	private final HashSet<SimpleRecord> elementSelect = new HashSet<SimpleRecord>();
	/**
	 * Scratch sets filled by CreatePdfAction from elementSelect: rows to print, and rows in state
	 * "A" that cannot be printed. Both are emptied at the end of every run, including on cancel.
	 */
	private final HashSet<SimpleRecord> elementExtract = new HashSet<SimpleRecord>();
	private final HashSet<SimpleRecord> elementError = new HashSet<SimpleRecord>();

	private SingleCertificationDContentProvider provider;
	private GridTableViewer viewer;

	private RefreshAction refAction;
	private ShowSuspendedAction showSuspendedAction;
	private CopyForCancellationAction ccAction;
	private CopyForReplacementAction crAction;
	private CreatePdfAction pdfAction;
	private ResendAction rsAction;

	/**
	 * Cover-page item of the PDF drop-down menu; it exists only while the current year's version
	 * is "CU2015", otherwise it is null.
	 */
	private MenuItem miWithCover = null;

	private static final String titleMessageDialog = "Errori";
	private static final String pdfMsg = "Sono state scelte delle righe che non si possono estrarre. Premendo 'OK' sarà possibile proseguire e le righe non idonee verranno automaticamente deselezionate.";
	private static final String noSelection = "Selezionare con il check almeno un record.";

	/**
	 * Key of the supply shown, set only by filterByKey. Until then these are null, and the code
	 * that calls actualType.equals would throw.
	 */
	private BigDecimal actualYear;
	private String actualType;
	private BigDecimal actualProg;

	/**
	 * Builds the widgets from XWT, wires the popup menu, the column metadata, the editors and
	 * label providers, the space key, the toolbar actions and the selection sync, then computes
	 * the initial action state.
	 */
	@Override
	/* =========================================
	 * Costruzione View
	 * ========================================= */
	public void createPartControl(Composite parent)
	{
		// Subscribes the observerEvents methods to the event bus; dispose removes the
		// subscription.
		EventManager.registerObserver(this);

		final Control context = UIUtils.createWidgetFromXWT(parent, this.getClass());

		// The XWT layout must contain a Grid named "table", or the cast and viewer creation fail.
		Grid table = (Grid) XWT.findElementByName(context, "table");
		viewer = new GridTableViewer(table);
		// Hash lookup lets viewer.update find grid items by the record's equals and hashCode,
		// which the observer and the editors rely on.
		viewer.setUseHashlookup(true);

		Menu menuPopup = new Menu(viewer.getControl());
		viewer.getControl().setMenu(menuPopup);
		ColumnViewerToolTipSupport.enableFor(viewer);

		// definisco le voci del menu contestuale popup
		MenuItem popupSel = new MenuItem(menuPopup, SWT.NONE);
		popupSel.setText("Seleziona");
		popupSel.setImage(Images.get("icons/visible.gif"));
		popupSel.addSelectionListener(new SelectionListener()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				// Adds every selected row to elementSelect with no check of its own; menuShown
				// disables this item when any row is suspended or anomalous.
				IStructuredSelection ss = (IStructuredSelection) viewer.getSelection();
				Object[] objs = ss.toArray();

				for (Object o : objs)
				{
					elementSelect.add((SimpleRecord) o);
				}
				// Redraws only the touched rows so their checkbox cells reflect the new
				// elementSelect content.
				viewer.update(objs, null);
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e)
			{
			}
		});

		MenuItem popupDes = new MenuItem(menuPopup, SWT.NONE);
		popupDes.setText("Deseleziona");
		popupDes.setImage(Images.get("icons/invisible.gif"));
		popupDes.addSelectionListener(new SelectionListener()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				IStructuredSelection ss = (IStructuredSelection) viewer.getSelection();
				Object[] objs = ss.toArray();

				for (Object o : objs)
				{
					elementSelect.remove(o);
				}
				viewer.update(objs, null);
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e)
			{
			}
		});

		MenuItem popupDelete = new MenuItem(menuPopup, SWT.NONE);
		popupDelete.setText("Elimina percipiente");
		popupDelete.setImage(Images.get("icons/cross.png"));
		popupDelete.addSelectionListener(new SelectionListener()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				// Deletes each selected row on its own; a failure on one row shows a message and
				// the loop goes on to the next.
				IStructuredSelection ss = (IStructuredSelection) viewer.getSelection();
				Object[] objs = ss.toArray();

				for (Object object : objs)
				{
					if (object instanceof SimpleRecord)
					{
						SimpleRecord record = (SimpleRecord) object;

						// Keys are rebuilt through String.valueOf, so a missing value turns into
						// "null" and the BigDecimal constructor throws NumberFormatException.
						BigDecimal year = new BigDecimal(String.valueOf(record.get(CGU15D0F_ANFODD)));
						String type = String.valueOf(record.get(CGU15D0F_TPINDD));
						BigDecimal prog = new BigDecimal(String.valueOf(record.get(CGU15D0F_NUFODD)));
						String cdFisc = String.valueOf(record.get(CGU15D0F_CFPCDD));
						BigDecimal prog2 = new BigDecimal(String.valueOf(record.get(CGU15D0F_PRCEDD)));

						if (record.get(STATE_FIELD).equals("C"))
						{
							MessageBox mb = new MessageBox(Display.getCurrent().getActiveShell(), SWT.OK);
							mb.setText(getTitle());
							mb.setMessage(String.format("Il percipiente %1$s non può essere cancellato perchè fa parte di una fornitura già cancellata già confermata", cdFisc + " - " + prog2));
							mb.open();
						}
						else
						{
							// Rows not in state "C" are deleted; the false first argument is
							// passed as is to SingleCertDelete.
							boolean isOk = SingleCertDelete.deleteData(false, year, type, prog, cdFisc, prog2);
							if (!isOk)
							{
								// Messaggio di errore
								MessageBox mb = new MessageBox(Display.getCurrent().getActiveShell(), SWT.OK);
								mb.setText(getTitle());
								mb.setMessage("Errore durante l'operazione di cancellazione");
								mb.open();
							}
						}
					}
				}
				// One reload for the whole batch, followed by the extraction view so its counters
				// follow the deletion.
				ricarica();
				ricaricaGridA();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e)
			{
			}
		});

		MenuItem popupDup = new MenuItem(menuPopup, SWT.NONE);
		popupDup.setText("Duplica");
		popupDup.setImage(Images.get("icons/copy_edit.gif"));
		popupDup.addSelectionListener(new SelectionListener()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				IStructuredSelection ss = (IStructuredSelection) viewer.getSelection();
				Object[] objs = ss.toArray();

				// Duplica is enabled only for a single row, but the copy works on the whole
				// selection array. The dialog supplies the causale; on Cancel nothing is written.
				if (objs.length > 0)
				{
					SingleCertCopyHDialog d = new SingleCertCopyHDialog(viewer.getControl().getShell());
					int ok = d.open();
					if (ok == Window.OK)
					{
						SingleCertPercCopy pcopy = new SingleCertPercCopy(objs, d.getCausale());
						try
						{
							pcopy.copy();
						}
						catch (SQLException e1)
						{
							MessageBox mb = new MessageBox(Display.getCurrent().getActiveShell(), SWT.OK);
							mb.setText(getTitle());
							mb.setMessage("Errore durante l'operazione di duplicazione");
							mb.open();
						}
						// Reload runs after an SQL failure too, so rows copied before the error
						// become visible.
						ricarica();
						ricaricaGridA();
					}
				}

			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e)
			{
			}
		});

		MenuItem popupSospendi = new MenuItem(menuPopup, SWT.NONE);
		popupSospendi.setText("Sospendi");
		popupSospendi.setImage(Images.get("icons/sospendi.gif"));
		popupSospendi.addSelectionListener(new SelectionListener()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				// The three suspension items share one method; the reason is null when restoring.
				sospendiRipristinaPercipiente(true, SuspensionReason.Generico);
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e)
			{
			}
		});

		MenuItem popupSospendiX770 = new MenuItem(menuPopup, SWT.NONE);
		popupSospendiX770.setText("Sospendi per 770");
		popupSospendiX770.setImage(Images.get("icons/sospendi.gif"));
		popupSospendiX770.addSelectionListener(new SelectionListener()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				sospendiRipristinaPercipiente(true, SuspensionReason.Modello770);
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e)
			{
			}
		});
		
		MenuItem popupRipristina = new MenuItem(menuPopup, SWT.NONE);
		popupRipristina.setText("Ripristina");
		popupRipristina.setImage(Images.get("icons/resume.gif"));
		popupRipristina.addSelectionListener(new SelectionListener()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				sospendiRipristinaPercipiente(false, null);
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e)
			{
			}
		});

		// applico alla voci del menu le abilitazioni in funzione della scelta corrente
		menuPopup.addMenuListener(new MenuListener()
		{
			@Override
			public void menuHidden(MenuEvent e)
			{

			}

			@Override
			public void menuShown(MenuEvent e)
			{
				IStructuredSelection ss = (IStructuredSelection) viewer.getSelection();
				Object[] objs = ss.toArray();

				// isAll770Suspended starts true and is cleared by any row without the 770 flag, so
				// an empty selection leaves it true.
				boolean hasConfirmed = false;
				boolean hasSuspended = false;
				boolean hasNotSuspended = false;
				boolean isAll770Suspended = true;
				boolean hasAnomaly = false;

				for (Object obj : objs)
				{
					SimpleRecord sr = (SimpleRecord) obj;

					if (sr.get(STATE_FIELD).equals("C"))
					{
						hasConfirmed = true;
					}

					// The cast unboxes SUSPEND_770, so every row must carry a Boolean there or a
					// NullPointerException is thrown.
					if (!(boolean) sr.get(SUSPEND_770))
					{
						isAll770Suspended = false;
					}

					// The maintenance code decides suspension; one selection can set both
					// hasSuspended and hasNotSuspended.
					if (TipoManutenzione.fromString((String) sr.get(CGU15D0F_MANUDD)).isSospeso())
					{
						hasSuspended = true;
					}
					else
					{
						hasNotSuspended = true;
					}

					if (((String) sr.get(STATE_FIELD)).equals("A"))
					{
						hasAnomaly = true;
					}
				}

				// With any row in state "C" only Seleziona and Deseleziona can be used, and only
				// when no row is in state "A".
				if (hasConfirmed)
				{
					popupSel.setEnabled(!hasAnomaly);
					popupDes.setEnabled(!hasAnomaly);
					popupDelete.setEnabled(false);
					popupDup.setEnabled(false);
					popupSospendi.setEnabled(false);
					popupRipristina.setEnabled(false);
					popupSospendiX770.setEnabled(false);
				}
				else
				{
					// Example: one active row plus one suspended row gives hasSuspended and
					// hasNotSuspended true, so Sospendi and Ripristina are enabled while
					// Seleziona, Deseleziona, Duplica and Elimina are disabled.
					popupSel.setEnabled(!hasSuspended && !hasAnomaly);
					popupDes.setEnabled(!hasSuspended && !hasAnomaly);
					popupDup.setEnabled(!hasSuspended && objs.length == 1);
					popupDelete.setEnabled(!hasSuspended);
					popupSospendi.setEnabled(hasNotSuspended);
					popupRipristina.setEnabled(hasSuspended);
					// 770 suspension is offered only for supplies of type "I" and only when at
					// least one selected row lacks the 770 flag.
					popupSospendiX770.setEnabled(!isAll770Suspended && actualType.equals("I"));
				}
			}
		});

		// Column order here fixes the metadata indices that setLabelProvider looks up with
		// getMetadataIndex; the Protezione column has width 0 and is given no label provider
		// below.
		Metadata M = new Metadata();
		GridWrapper gw = new GridWrapper(viewer, M);
		M.add(new ColumnMetadata("Selezione", FLSEL, DataType.BOOL, true, false, false, false, false, 80));
		M.add(new ColumnMetadata("Anomalia", ANOMALY, DataType.BOOL, false, true, false, false, false, 80));
		M.add(new ColumnMetadata("Stato", STATE_FIELD, DataType.STRING, true, true, null, false, true, 80));
		M.add(new ColumnMetadata("Mod", CGU15D0F_MANUDD, DataType.STRING, true, true, null, false, true, 80));
		M.add(new ColumnMetadata("Anno", CGU15D0F_ANFODD, DataType.DECIMAL, true, true, null, true, true, 100));
		M.add(new ColumnMetadata("TipoInvio", CGU15D0F_TPINDD, DataType.STRING, true, true, null, true, true, 100));
		M.add(new ColumnMetadata("Progressivo", CGU15D0F_NUFODD, DataType.DECIMAL, true, true, null, true, true, 100));
		M.add(new ColumnMetadata("Codfiscale percipiente", CGU15D0F_CFPCDD, DataType.STRING, true, true, null, true, true, 100));
		M.add(new ColumnMetadata("Progressivo certificazione", CGU15D0F_PRCEDD, DataType.DECIMAL, true, true, null, true, true, 100));
		M.add(new ColumnMetadata("Cod. fiscale percipiente", CGU15D0F_CFPC2DD, DataType.STRING, true, true, null, false, false, 150));
		M.add(new ColumnMetadata("Cognome percipiente", CGU15D0F_COGPDD, DataType.STRING, true, true, null, false, false, 150));
		M.add(new ColumnMetadata("Nome percipiente", CGU15D0F_NOMPDD, DataType.STRING, true, true, null, false, false, 150));
		M.add(new ColumnMetadata("Cod. fiscale rappresentante", CGU15D0F_CDFRDD, DataType.STRING, true, true, null, false, false, 150));
		M.add(new ColumnMetadata("Cod. fiscale percipiente estero", CGU15D0F_CDFEDD, DataType.STRING, true, true, null, false, false, 150));
		M.add(new ColumnMetadata("Per Mod.770", SUSPEND_770, DataType.BOOL, false, true, false, false, false, 80));
		M.add(new ColumnMetadata("Protezione", CGU15D0F_PROTDD, DataType.STRING, true, true, null, false, true, 0));

		// The provider receives elementSelect together with the metadata.
		provider = new SingleCertificationDContentProvider(M, elementSelect);

		// Checkbox edits on suspended rows or rows in state "A" are ignored: the method returns
		// before touching elementSelect.
		gw.setEditor(FLSEL, new CheckEditingSupport(viewer)
		{
			@Override
			public void setValue(Object element, Object value)
			{
				SimpleRecord elem = (SimpleRecord) element;

				// non si possono selezionare righe sospese o con anomalie
				if (TipoManutenzione.fromString((String) elem.get(CGU15D0F_MANUDD)).isSospeso() || ((String) elem.get(STATE_FIELD)).equals("A"))
				{
					return;
				}
				if ((boolean) value)
				{
					elementSelect.add(elem);
				}
				else
				{
					elementSelect.remove(elem);
				}
			}
		});

		// The ANOMALY checkbox is derived from STATE_FIELD, so a click only redraws the cell,
		// which restores the computed value.
		gw.setEditor(ANOMALY, new CheckEditingSupport(viewer)
		{
			@Override
			public void setValue(Object element, Object value)
			{
				// non voglio salvarmi il dato perchè non è vero
				viewer.update(element, null);
			}
		});

		gw.setEditor(SUSPEND_770, new CheckEditingSupport(viewer)
		{
			@Override
			public void setValue(Object element, Object value)
			{
				// non voglio salvarmi il dato perchè non è vero
				viewer.update(element, null);
			}
		});

		// The three boolean columns get the checkbox provider; the rest get the plain text
		// provider with the "D" tag.
		setLabelProvider(M, gw, FLSEL, true);
		setLabelProvider(M, gw, ANOMALY, true);
		setLabelProvider(M, gw, SUSPEND_770, true);
		setLabelProvider(M, gw, CGU15D0F_MANUDD, false);
		setLabelProvider(M, gw, STATE_FIELD, false);
		setLabelProvider(M, gw, CGU15D0F_CFPC2DD, false);
		setLabelProvider(M, gw, CGU15D0F_COGPDD, false);
		setLabelProvider(M, gw, CGU15D0F_NOMPDD, false);
		setLabelProvider(M, gw, CGU15D0F_CDFRDD, false);
		setLabelProvider(M, gw, CGU15D0F_CDFEDD, false);
		setLabelProvider(M, gw, CGU15D0F_ANFODD, false);
		setLabelProvider(M, gw, CGU15D0F_NUFODD, false);
		setLabelProvider(M, gw, CGU15D0F_TPINDD, false);
		setLabelProvider(M, gw, CGU15D0F_CFPCDD, false);
		setLabelProvider(M, gw, CGU15D0F_PRCEDD, false);

		viewer.setContentProvider(provider);

		// Space toggles the ticks of all selected rows in one direction, taken from the first
		// selected row. Example: first row unticked and second ticked makes both ticked. Only
		// suspended rows are skipped here.
		table.addKeyListener(new KeyAdapter()
		{
			@Override
			public void keyPressed(KeyEvent e)
			{
				if (e.keyCode == ' ')
				{
					IStructuredSelection ss = (IStructuredSelection) viewer.getSelection();
					boolean check = !elementSelect.contains(ss.getFirstElement());
					Object[] objs = ss.toArray();

					for (Object o : objs)
					{
						SimpleRecord elem = (SimpleRecord) o;
						if (TipoManutenzione.fromString((String) elem.get(CGU15D0F_MANUDD)).isSospeso())
						{
							continue;
						}
						if (check)
						{
							elementSelect.add(elem);
						}
						else
						{
							elementSelect.remove(o);
						}
					}
					viewer.update(objs, null);
				}
			}
		});

		// Actions are kept in fields so refreshActionState can recompute their enablement later.
		IToolBarManager tbm = getViewSite().getActionBars().getToolBarManager();

		refAction = new RefreshAction();
		tbm.add(refAction);

		showSuspendedAction = new ShowSuspendedAction();
		tbm.add(showSuspendedAction);

		tbm.add(new Separator());

		ccAction = new CopyForCancellationAction();
		tbm.add(ccAction);

		crAction = new CopyForReplacementAction();
		tbm.add(crAction);

		rsAction = new ResendAction();
		tbm.add(rsAction);

		tbm.add(new Separator());

		pdfAction = new CreatePdfAction();
		tbm.add(pdfAction);

		gw.apply("D");
		// Opens the column tracker of the wrapper just applied to this viewer.
		QueryColumnTrackerManager tm = GridWrapper.get(viewer).getTrackerManager();
		tm.setOpen(true);

		// A change of selection in the grid refreshes the detail form first, then the totals view.
		viewer.getGrid().addSelectionListener(new SelectionListener()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				loadDetailView();
				filterProvidedTotalView();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e)
			{

			}
		});

		// Runs after all toolbar actions exist, because refreshActionState reads each of them.
		refreshActionState();
	}

	/* =========================================
	 * SOSPENSIONE E RIPRISTINO PERCIPIENTI
	 * ========================================= */

	protected void sospendiRipristinaPercipiente(boolean sospendi, SuspensionReason motivo)
	{
		IStructuredSelection ss = (IStructuredSelection) viewer.getSelection();
		Object[] objs = ss.toArray();

		for (Object object : objs)
		{
			if (object instanceof SimpleRecord)
			{
				SimpleRecord record = (SimpleRecord) object;

				BigDecimal year = new BigDecimal(String.valueOf(record.get(CGU15D0F_ANFODD)));
				String type = String.valueOf(record.get(CGU15D0F_TPINDD));
				BigDecimal prog = new BigDecimal(String.valueOf(record.get(CGU15D0F_NUFODD)));
				String cdFisc = String.valueOf(record.get(CGU15D0F_CFPCDD));
				BigDecimal prog2 = new BigDecimal(String.valueOf(record.get(CGU15D0F_PRCEDD)));

				if (record.get(STATE_FIELD).equals("C"))
				{
					MessageBox mb = new MessageBox(Display.getCurrent().getActiveShell(), SWT.OK);
					mb.setText(getTitle());
					mb.setMessage(String.format("Il percipiente %1$s non può essere sospeso perchè fa parte di una fornitura già confermata", cdFisc + " - " + prog2));
					mb.open();
				}
				else
				{
					// isOk stays false when the call throws, so any exception ends in the error
					// box with its message, or an empty detail when the message is null.
					boolean isOk = false;
					String dettaglioErrore = "";

					try {
						isOk = SingleCertificationUtils.sospendiRipristinaPercipiente(sospendi, year, type, prog, cdFisc, prog2, motivo);

						// After the change, the causale read back for the row is passed to
						// updateManuFlagRecDAndH with two empty strings.
						String causale = SingleCertificationUtils.getCausRecordFromUpdate(year, type, prog, cdFisc, prog2);
						SingleCertificationUtils.updateManuFlagRecDAndH("", "", year, type, prog, cdFisc, causale);
					} catch (Exception e1) {
						e1.printStackTrace();
						isOk = false;
						dettaglioErrore = e1.getMessage();
						if (dettaglioErrore == null) {
							dettaglioErrore = "";
						}
					}

					if (!isOk)
					{
						// Messaggio di errore
						MessageBox mb = new MessageBox(Display.getCurrent().getActiveShell(), SWT.OK);
						mb.setText(getTitle());
						mb.setMessage("Errore durante l'operazione di sospensione/ripristina\n" + dettaglioErrore);
						mb.open();
					}
				}
			}
		}
		// Uses the key stored by filterByKey, so the view must have been filtered before
		// suspending.
		SingleCertificationUtils.AggiornaStatoRecordA(actualYear, actualType, actualProg);
		ricarica();
		ricaricaGridA();
	}

	/**
	 * Reloads the extraction view only if it is open in the active page; the cast assumes that id
	 * belongs to SingleCertificationAView.
	 */
	protected void ricaricaGridA()
	{
		IViewPart view = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView("it.smi.adex.v.SingleCertificationExtraction");
		if (view != null)
		{
			SingleCertificationAView provTotView = (SingleCertificationAView) view;
			provTotView.ricarica(provTotView.getViewer());
		}
	}

	/**
	 * Stores the key before reloading so the popup menu, the resend action and the PDF menu see
	 * the new supply.
	 */
	public void filterByKey(BigDecimal year, String type, BigDecimal prog)
	{
		provider.setFilter(year, type, prog);

		actualYear = year;
		actualType = type;
		actualProg = prog;

		ricarica();
	}

	/**
	 * Filters the totals view on the first selected row's five-part key, or clears its filter when
	 * nothing is selected.
	 */
	private void filterProvidedTotalView()
	{
		// Looked up on each call, so a view closed in the meantime is not kept.
		IViewPart totalView = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView("it.smi.adex.v.SingleCertificationProvidedTotal");

		if (totalView != null)
		{
			SingleCertificationHView totView = (SingleCertificationHView) totalView;
			IStructuredSelection ss = (IStructuredSelection) viewer.getSelection();
			Object[] objs = ss.toArray();
			if (objs.length == 0)
			{
				// Zeros and empty strings are the key sent when the grid has no selection.
				totView.filterByKey(BigDecimal.ZERO, "", BigDecimal.ZERO, "", BigDecimal.ZERO);
				return;
			}

			// With several rows selected only the first drives the totals view.
			SimpleRecord record = (SimpleRecord) objs[0];
			if (record != null)
			{
				totView.filterByKey(new BigDecimal(String.valueOf(record.get(CGU15D0F_ANFODD))), String.valueOf(record.get(CGU15D0F_TPINDD)), new BigDecimal(String.valueOf(record.get(CGU15D0F_NUFODD))),
						String.valueOf(record.get(CGU15D0F_CFPCDD)), new BigDecimal(String.valueOf(record.get(CGU15D0F_PRCEDD))));
			}
		}
	}

	/**
	 * Loads the first selected row into the detail form, passing its state, maintenance and
	 * protection codes as well, or calls the no-argument setValLoadData when nothing is selected.
	 */
	private void loadDetailView()
	{
		IViewPart detailView = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView(SingleCertificationDFormView.ID);

		if (detailView != null)
		{
			SingleCertificationDFormView detPer = (SingleCertificationDFormView) detailView;
			IStructuredSelection ss = (IStructuredSelection) viewer.getSelection();
			Object[] objs = ss.toArray();
			if (objs.length == 0)
			{
				detPer.setValLoadData();
				detPer.loadData();
				return;
			}

			SimpleRecord record = (SimpleRecord) objs[0];
			if (record != null)
			{

				detPer.setValLoadData(new BigDecimal(String.valueOf(record.get(CGU15D0F_ANFODD))), String.valueOf(record.get(CGU15D0F_TPINDD)), new BigDecimal(String.valueOf(record.get(CGU15D0F_NUFODD))),
						String.valueOf(record.get(CGU15D0F_CFPCDD)), new BigDecimal(String.valueOf(record.get(CGU15D0F_PRCEDD))), String.valueOf(record.get(STATE_FIELD)),
						String.valueOf(record.get(CGU15D0F_MANUDD)), String.valueOf(record.get(CGU15D0F_PROTDD)));
				detPer.loadData();
			}
		}
	}

	/**
	 * Each action overrides isEnabled with a live test, such as the grid item count; setEnabled
	 * stores that value in the action so the toolbar item is redrawn to match.
	 */
	public void refreshActionState()
	{
		refAction.setEnabled(refAction.isEnabled());
		ccAction.setEnabled(ccAction.isEnabled());
		crAction.setEnabled(crAction.isEnabled());
		pdfAction.setEnabled(pdfAction.isEnabled());
		rsAction.setEnabled(rsAction.isEnabled());
	}

	/**
	 * Builds the label provider for one column from its metadata index and column metadata; check
	 * chooses the checkbox renderer.
	 */
	private void setLabelProvider(Metadata M, GridWrapper gw, String fullfieldName, boolean check)
	{
		gw.setLabelProvider(fullfieldName, check ? new GridCellCheckProvider(M.getMetadataIndex(fullfieldName), provider, M.getMetadata(fullfieldName))
				: new GridCellLabelProvider(M.getMetadataIndex(fullfieldName), provider, M.getMetadata(fullfieldName), "D"));
	}

	@Override
	public void setFocus()
	{
		viewer.getGrid().setFocus();
	}

	/**
	 * If the provider holds unsaved edits the user must confirm before reload. On reload the first
	 * row is selected and the dependent views are synced by hand, because a programmatic SWT
	 * setSelection sends no selection event.
	 */
	public void ricarica()
	{
		if (!provider.isDirty() || UIUtils.showReloadMessageBox(viewer.getGrid().getShell()) == SWT.OK)
		{
			GridWrapper.get(viewer).reload();
			viewer.getGrid().setSelection(0);

			filterProvidedTotalView();
			loadDetailView();

			refreshActionState();
		}

		// The tracker is refreshed even when the user refuses the reload.
		GridWrapper.get(viewer).getTrackerManager().refreshTracker();
	}

	/* =========================================
	 * Observer
	 * ========================================= */
	public void observerEvents(@Observes @Annotations.SCStatusChanged Annotations.SCStatusChangedEvent event)
	{
		IStructuredSelection ss = (IStructuredSelection) viewer.getSelection();
		Object o = ss.getFirstElement();
		SimpleRecord sr = null;
		if (o != null)
		{
			sr = (SimpleRecord) o;
			GenericsContentProvider gcp = (GenericsContentProvider) viewer.getContentProvider();
			SimpleRecord elem = new SimpleRecord(sr.getMetadata());

			elem.set(CGU15D0F_ANFODD, event.getAnno());
			elem.set(CGU15D0F_TPINDD, event.getTipo());
			elem.set(CGU15D0F_NUFODD, event.getNumeroFornitura());
			elem.set(CGU15D0F_CFPCDD, event.getPercipiente());
			elem.set(CGU15D0F_PRCEDD, event.getProgressivo());

			SimpleRecord newElem = gcp.findEqualRecord(elem);
			if (newElem != null)
			{
				SingleCertificationUtils.SomeCertField datiCert = SingleCertificationUtils.getStatus(event, SingleCertificationUtils.CGU15D0F);

				newElem.set(STATE_FIELD, datiCert.getStatus());
				newElem.set(CGU15D0F_MANUDD, datiCert.getManut());

				viewer.update(newElem, null);
			}
		}
	}

	/**
	 * A refresh event reloads this grid and then the extraction view.
	 */
	public void observerEvents(@Observes @Annotations.SingleCertificationRefresh Annotations.SingleCertificationRefreshEvent event)
	{
		ricarica();

		ricaricaGridA();
	}

	/* =========================================
	 * Grid
	 * ========================================= */
	private class GridCellCheckProvider extends GridCellLabelProvider
	{
		public GridCellCheckProvider(int index, GenericsContentProvider provider, ColumnMetadata metadata)
		{
			super(index, provider, metadata, "D");
		}

		@Override
		public void update(ViewerCell cell)
		{
			if (cell.getElement() instanceof SimpleRecord)
			{
				// The provider's fake records get no rendering.
				if (provider.isFakeRecord((SimpleRecord) cell.getElement()))
				{
					return;
				}

				SimpleRecord elem = (SimpleRecord) cell.getElement();
				((GridItem) cell.getItem()).setGrayed(TipoManutenzione.fromString((String) elem.get(CGU15D0F_MANUDD)).isSospeso() || ((String) elem.get(STATE_FIELD)).equals("A"));

				// Index 1 is the Anomalia column, the second column added to the metadata.
				if (metadata.getFullFieldName().equals(ANOMALY))
				{
					String state = (String) ((SimpleRecord) cell.getElement()).get(STATE_FIELD);
					((GridItem) cell.getItem()).setChecked(1, state.equals("A"));
				}
				else if (metadata.getFullFieldName().equals(FLSEL))
				{
					// The selection checkbox reflects elementSelect only, with no field stored on
					// the record.
					Boolean b = elementSelect.contains(elem);
					((GridItem) cell.getItem()).setChecked(b);
				}
				else if (metadata.getFullFieldName().equals(SUSPEND_770))
				{
					boolean isM770 = (boolean) ((SimpleRecord) cell.getElement()).get(SUSPEND_770);
					((GridItem) cell.getItem()).setChecked(cell.getColumnIndex(), isM770);
				}

				// The status icon follows the maintenance code first: "S", "X" or "Y" return
				// before the anomaly check, so a suspended anomalous row shows the suspension
				// icon. A null code makes the switch throw.
				if (metadata.getFullFieldName().equals(FLSEL))
				{
					String stato = (String) elem.get(CGU15D0F_MANUDD);

					switch (stato)
					{
					case "S":
						cell.setImage(Images.get("icons/user.gif"));
						return;
					case "X":
						cell.setImage(Images.get("icons/sospendi.gif"));
						return;

					case "Y":
						cell.setImage(Images.get("icons/sospendi.gif"));
						return;
					}

					// For rows in state "A", protection "S" picks the anomaly icon and any other
					// value picks the document-error icon.
					if (((String) elem.get(STATE_FIELD)).equals("A"))
					{
						if (((String) elem.get(CGU15D0F_PROTDD)).equals("S"))
						{
							cell.setImage(Images.get("icons/anomaly.gif"));
						}
						else
						{
							cell.setImage(Images.get("icons/docerror.png"));
						}
					}
					else
					{
						cell.setImage(null);
					}
				}
			}
		}

		/**
		 * Mirrors the icon rules in update; returning null shows no tooltip.
		 */
		@Override
		public String getToolTipText(Object element)
		{
			SimpleRecord elem = (SimpleRecord) element;
			String stato = (String) elem.get(CGU15D0F_MANUDD);

			switch (stato)
			{
			case "S":
				return "Riga modificata dopo l'estrazione";
			case "X":
			case "Y":
				// "X" and "Y" share the text branch; the wording is chosen by the 770 flag, not by
				// the letter.
				if ((boolean) elem.get(SUSPEND_770))
				{
					return "Riga sospesa per 770 che non verrà inclusa nell'invio";
				}
				else
				{
					return "Riga sospesa che non verrà inclusa nell'invio";
				}
			}

			if (((String) elem.get(STATE_FIELD)).equals("A"))
			{
				if (((String) elem.get(CGU15D0F_PROTDD)).equals("S"))
				{
					return "Errore bloccante che richiede una riestrazione";
				}
				else
				{
					return "Anomalia che può essere corretta integrando le informazioni";
				}
			}
			else
			{
				return null;
			}
		}
	}

	/* ==============================================
	 * pulsanti della toolbar e relative azioni
	 * ============================================== */
	class RefreshAction extends Action
	{
		public RefreshAction()
		{
			setId("refresh");
			setImageDescriptor(Images.getDescriptor("icons/arrow_refresh.png"));
			setToolTipText("Ricarica");
		}

		@Override
		public void run()
		{
			ricarica();
		}

		/**
		 * Refresh is disabled on an empty grid, so an empty result cannot be reloaded from the
		 * toolbar.
		 */
		@Override
		public boolean isEnabled()
		{
			if (viewer.getGrid().getItemCount() > 0)
			{
				return true;
			}
			return false;
		}
	}

	class ShowSuspendedAction extends Action
	{
		public ShowSuspendedAction()
		{
			super("Visualizza sospesi", Action.AS_CHECK_BOX);
			setId("showSuspended");
			setImageDescriptor(Images.getDescriptor("icons/show_suspended.gif"));
			setToolTipText("Visualizza sospesi");
		}

		@Override
		public void run()
		{
			// Passes the toggle state to the provider as the suspended-row filter before
			// reloading.
			provider.setFilterSuspended(isChecked());
			ricarica();
		}

		@Override
		public boolean isEnabled()
		{
			return true;
		}
	}

	/**
	 * Schedules a copy job in mode "A" on the ticked rows, then clears the ticks and reloads. The
	 * extraction view is looked up on each run, and its viewer is handed to the job.
	 */
	class CopyForCancellationAction extends Action
	{
		public CopyForCancellationAction()
		{
			setId("copyForCancellation");
			setImageDescriptor(Images.getDescriptor("icons/gear_delete.png"));
			setToolTipText("Copia per annullamento");
		}

		@Override
		public void run()
		{
			if (!elementSelect.isEmpty())
			{
				SingleCertificationAView view = (SingleCertificationAView) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView("it.smi.adex.v.SingleCertificationExtraction");
				new CopyCancelReplaceJob("Copia per annullamento", "A", elementSelect, view.getViewer(), view).schedule();
				elementSelect.clear();
				ricarica();
			}
			else
			{
				UIUtils.getConfirmQuestionMessage(titleMessageDialog, noSelection);
			}
		}

		@Override
		public boolean isEnabled()
		{
			if (viewer.getGrid().getItemCount() > 0)
			{
				return true;
			}
			return false;
		}
	}

	/**
	 * Same flow as the cancellation copy, with mode "S".
	 */
	class CopyForReplacementAction extends Action
	{
		public CopyForReplacementAction()
		{
			setId("copyForReplacement");
			setImageDescriptor(Images.getDescriptor("icons/gear_replace.png"));
			setToolTipText("Copia per sostituzione");
		}

		@Override
		public void run()
		{
			if (!elementSelect.isEmpty())
			{
				SingleCertificationAView view = (SingleCertificationAView) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView("it.smi.adex.v.SingleCertificationExtraction");
				new CopyCancelReplaceJob("Copia per sostituzione", "S", elementSelect, view.getViewer(), view).schedule();
				elementSelect.clear();
				ricarica();
			}
			else
			{
				UIUtils.getConfirmQuestionMessage(titleMessageDialog, noSelection);
			}
		}

		@Override
		public boolean isEnabled()
		{
			if (viewer.getGrid().getItemCount() > 0)
			{
				return true;
			}
			return false;
		}
	}

	/**
	 * Same flow with mode "R"; enabled only when the grid has rows and the supply type is "I".
	 */
	class ResendAction extends Action
	{
		public ResendAction()
		{
			setId("ResendForScrap");
			setImageDescriptor(Images.getDescriptor("icons/gear_resend.png"));
			setToolTipText("Reinvio per Scarto");
		}

		@Override
		public void run()
		{
			if (!elementSelect.isEmpty())
			{
				SingleCertificationAView view = (SingleCertificationAView) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView("it.smi.adex.v.SingleCertificationExtraction");
				new CopyCancelReplaceJob("Reinvio per Scarto", "R", elementSelect, view.getViewer(), view).schedule();
				elementSelect.clear();
				ricarica();
			}
			else
			{
				UIUtils.getConfirmQuestionMessage(titleMessageDialog, noSelection);
			}
		}

		@Override
		public boolean isEnabled()
		{
			if (viewer.getGrid().getItemCount() > 0 && actualType.equals("I"))
			{
				return true;
			}
			return false;
		}
	}

	/**
	 * Drop-down print action: a click on the button body prints the ticked rows, and a click on
	 * the arrow opens a menu of print options. The two flags set in that menu are passed to every
	 * PDF job.
	 */
	class CreatePdfAction extends Action
	{
		boolean printTitle = false;
		boolean printSignature = false;
		Menu menu;

		public CreatePdfAction()
		{
			super("", Action.AS_DROP_DOWN_MENU);
			setId("print");
			setImageDescriptor(Images.getDescriptor("icons/13694.e_print_topic.gif"));
			setToolTipText("Stampa CU percipiente");
		}

		@Override
		public void runWithEvent(Event event)
		{
			if (event.detail != SWT.ARROW)
			{
				// Splits the ticked rows: state "A" goes to elementError, every other state to
				// elementExtract.
				Iterator<SimpleRecord> i = elementSelect.iterator();
				while (i.hasNext())
				{
					SimpleRecord elem = i.next();
					if (!elem.get(STATE_FIELD).equals("A"))
					{
						elementExtract.add(elem);
					}
					else
					{
						elementError.add(elem);
					}
				}
				// If any ticked row is anomalous the user must confirm; on cancel both scratch
				// sets are emptied and elementSelect is left as it was.
				if (elementError.size() != 0)
				{
					if (!UIUtils.getConfirmQuestionMessage(titleMessageDialog, pdfMsg))
					{
						elementError.clear();
						elementExtract.clear();
						return;
					}
				}
				// Example: three ticked rows, one in state "A", confirmed, gives two PDF jobs, and
				// all three ticks are cleared and redrawn.
				if (!elementSelect.isEmpty())
				{
					Object[] objs = elementSelect.toArray();
					elementSelect.clear();
					viewer.update(objs, null);
					// Works on a clone so the scratch set can be cleared before the jobs are
					// created.
					HashSet<SimpleRecord> cp = (HashSet<SimpleRecord>) elementExtract.clone();
					elementExtract.clear();
					elementError.clear();
					if (!cp.isEmpty())
					{
						for (SimpleRecord record : cp)
						{
							new CreateSingleCertificationPdfJob("Creazione report PDF...", String.valueOf(record.get(CGU15D0F_ANFODD)), String.valueOf(record.get(CGU15D0F_TPINDD)),
									String.valueOf(record.get(CGU15D0F_NUFODD)), String.valueOf(record.get(CGU15D0F_CFPCDD)), String.valueOf(record.get(CGU15D0F_PRCEDD)),
									String.valueOf(record.get(CGU15D0F_COGPDD)), false, printTitle, printSignature).schedule();
						}
					}
					// When the preference "afterPdfCreate" is 1 the output folder is opened: on
					// Linux after a 2500 ms sleep, creating the folder if missing; elsewhere
					// through a UI timer 5000 ms later with Program.launch.
					IPreferenceStore store = new ScopedPreferenceStore(InstanceScope.INSTANCE, "it.smi.adex");
					int open = store.getInt("afterPdfCreate");
					if(open==1) {
						String osName = System.getProperty("os.name").toLowerCase();
						boolean isLinux = osName.contains("linux");
						
						if (isLinux) {
							log.info("Linux detected, using xdg-open method");
			    			File dir = new File(SettingsUtils.getInstance().getSingleCertDirectoryPath());
			    			try {
								Thread.sleep(2500);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
				    		if (!dir.exists())
				    			dir.mkdirs();
				    		DockerFileOpener.open(dir.getPath());
				    		
						} else {
							PlatformUI.getWorkbench().getDisplay().timerExec(5000, new Runnable() {
								@Override
								public void run() {
										File dir = new File(SettingsUtils.getInstance().getSingleCertDirectoryPath());
										Program.launch(dir.getPath());
								}
							});
						}
					}
				}
				else
				{
					// Reached when nothing is ticked; the loop above then adds no row.
					UIUtils.getConfirmQuestionMessage(titleMessageDialog, noSelection);
				}
			}
			else
			{
				// The menu is built once and disposed together with the tool item through the
				// dispose listener.
				ToolItem ti = (ToolItem) event.widget;
				if (menu == null)
				{
					ti.addDisposeListener(new DisposeListener()
					{
						public void widgetDisposed(DisposeEvent e)
						{
							if (menu != null)
							{
								menu.dispose();
								menu = null;
								((ToolItem) e.widget).removeDisposeListener(this);
							}
						}
					});
					menu = new Menu(ti.getParent().getShell(), SWT.POP_UP);
					MenuItem miWithSignature = new MenuItem(menu, SWT.CHECK);
					miWithSignature.setText("Stampa firma del sostituto di imposta");
					miWithSignature.addSelectionListener(new SelectionAdapter()
					{
						@Override
						public void widgetSelected(SelectionEvent e)
						{
							printSignature = !printSignature;
						}
					});
					miWithSignature.setSelection(printSignature);
				}
				// The version is read for the current year on each opening, so the cover item is
				// added for "CU2015" and disposed for any other version. Being added after the
				// signature item, it appears below it.
				String version = SingleCertificationUtils.getVersion(actualYear);
				if (version.equals("CU2015"))
				{
					if (miWithCover == null)
					{
						miWithCover = new MenuItem(menu, SWT.CHECK);
						miWithCover.setText("Stampa frontespizio");
						miWithCover.addSelectionListener(new SelectionAdapter()
						{
							@Override
							public void widgetSelected(SelectionEvent e)
							{
								printTitle = !printTitle;
							}
						});
						miWithCover.setSelection(printTitle);
					}
				}
				else
				{
					// la voce del frontespizio viene rimossa per le versioni che non la prevedono
					if (miWithCover != null && !miWithCover.isDisposed())
					{
						miWithCover.dispose();
						miWithCover = null;
					}
				}
				// Places the popup just under the tool item, converted to display coordinates.
				Rectangle rect = ti.getBounds();
				Point pt = new Point(rect.x, rect.y + rect.height);
				pt = ti.getParent().toDisplay(pt);
				menu.setLocation(pt.x, pt.y);
				menu.setVisible(true);
			}
		}

		@Override
		public boolean isEnabled()
		{
			if (viewer.getGrid().getItemCount() > 0)
			{
				return true;
			}
			return false;
		}
	}

	/**
	 * Unregisters from the event bus before the workbench disposes the part, so no more events
	 * reach the disposed widgets.
	 */
	@Override
	public void dispose()
	{
		EventManager.removeObserver(this);
		super.dispose();
	}
}
