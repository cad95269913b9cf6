/*
 * Shows the rows of the CGI15B0F table in a checkable grid and runs the declaration-of-intent
 * workflow from it: yearly extraction, deletion, confirmation-number updates, supplementary
 * declarations, PDF printing and text-file creation. Checked rows are held in elementSelect, a set
 * shared with the content provider. The check-cell label provider, the space-key handler, the
 * popup items and both output actions all read or change that set. Four state checkboxes rebuild a
 * STATBB column filter and reload the grid. The popup actions and the extraction finish in
 * ricarica, which reloads the grid and resyncs the companion form view. createPartControl must run
 * first, because it builds the viewer, provider and checks array that every other method uses.
 */
package it.smi.adex.views;

import it.smi.adex.Images;
import it.smi.adex.contentproviders.DeclarationIntentLettersSendReceiveContentProvider;
import it.smi.adex.contentproviders.generics.GenericsContentProvider;
import it.smi.adex.data.ColumnMetadata;
import it.smi.adex.data.DataType;
import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.jobs.CreateIntentLettersPdfJob;
import it.smi.adex.utils.Annotations;
import it.smi.adex.utils.CGI15I0FUtils;
import it.smi.adex.utils.CustomTooltipDeclarationIntent;
import it.smi.adex.utils.UIUtils;
import it.smi.adex.utils.declarationIntent.DeclarationIntentUtils;
import it.smi.adex.widgets.GridCellLabelProvider;
import it.smi.adex.widgets.GridWrapper;
import it.smi.adex.widgets.QueryColumnTrackerManager;
import it.smi.adex.wrapper.CGIVI15Wrapper;
import it.smi.palmax.connection.ConnectionFactory;
import it.smi.palmax.enums.FilterOperator;
import it.smi.palmax.event.EventManager;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;
import it.smi.palmax.widgets.basic.CCheckBox;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import javax.event.Observes;

import org.apache.log4j.Logger;
import org.eclipse.e4.xwt.XWT;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.window.Window;
import org.eclipse.nebula.jface.gridviewer.CheckEditingSupport;
import org.eclipse.nebula.jface.gridviewer.GridTableViewer;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

public class DeclarationIntentLettersSendReceiveView extends ViewPart {
	public static String ID = "it.smi.adex.v.DeclarationIntentLettersSendReceive";
	private static final Logger   log        = Logger.getLogger(DeclarationIntentLettersSendReceiveView.class);
	/**
	 * Key of the synthetic boolean "Selezione" column. It has no backing field in the data, and
	 * its checked state comes from elementSelect.
	 */
	private static final String   FLSEL      = "FLSEL";
	public static final String    STATE_FIELD= "STATBB";
	public final static String   CGI15B0F_AAESBB = "AAESBB";
	public final static String   CGI15B0F_NONPBB = "NONPBB";
	public final static String   CGI15B0F_CDCFBB = "CDCFBB";
	public final static String   CGI15B0F_PIVFBB = "PIVFBB";
	private final static String   CGI15B0F_CODFBB = "CODFBB";
	private final static String   CGI15B0F_NOMFBB = "NOMFBB";
	private final static String   CGI15B0F_DENFBB = "DENFBB";
	private final static String   CGI15B0F_SESFBB = "SESFBB";
	private final static String   CGI15B0F_ANNRBB = "ANNRBB";
	private final static String   CGI15B0F_IM01BB = "IM01BB";
	private final static String   CGI15B0F_IMFIBB = "IMFIBB";
	private final static String   CGI15B0F_DTINBB = "DTINBB";
	private final static String   CGI15B0F_DTFIBB = "DTFIBB";
	private final static String   CGI15B0F_CADIBB = "CADIBB";
	private final static String   CGI15B0F_ESPOBB = "ESPOBB";
	private final static String   CGI15B0F_CEINBB = "CEINBB";
	private final static String   CGI15B0F_CESMBB = "CESMBB";
	private final static String   CGI15B0F_OPASBB = "OPASBB";
	private final static String   CGI15B0F_OPSTBB = "OPSTBB";
	public final static String   CGI15B0F_NUFOBB = "NUFOBB";
	public final static String   CGI15B0F_DTESBB = "DTESBB";
	public final static String   CGI15B0F_LTRTBB = "LTRTBB";
	public final static String   CGI15B0F_NPROBB = "NPROBB";
	private final static String   CGI15B0F_CONTBB = "CONTBB";
	private final static String   CGI15B0F_NUP1BB = "NUP1BB";
	private final static String   CGI15B0F_NUP2BB = "NUP2BB";
	public final static String   CGI15B0F_FLDOBB = "FLDOBB";
	public final static String   CGI15B0F_DSARBB = "DSARBB";
	/**
	 * Rows the user has checked. The same instance is handed to the content provider, so add and
	 * remove here are visible to it without any copy. Membership depends on SimpleRecord equality
	 * and hashing.
	 */
	private final HashSet<SimpleRecord> elementSelect    = new HashSet<SimpleRecord>();
	/**
	 * Scratch set used by the txt and pdf actions for the checked rows whose state is accepted. It
	 * is filled at the start of an action and cleared before the action returns.
	 */
	private final HashSet<SimpleRecord> elementExtract   = new HashSet<SimpleRecord>();
	/**
	 * Scratch set for checked rows whose state the current action rejects. A non-empty set
	 * triggers the confirmation prompt, and it is cleared on every path that gets past the
	 * selection checks.
	 */
	private final HashSet<SimpleRecord> elementError     = new HashSet<SimpleRecord>();
	private static final String 		  titleMessageDialog = "Errori";
	private static final String 		  txtMsg 	    	 = "Sono state scelte delle lettere d'intento che non si possono includere nel file .txt. Premendo 'OK' sarà possibile proseguire e le lettere non idonee verranno automaticamente deselezionate.";
	private static final String 		  pdfMsg 	    	 = "Sono state scelte delle lettere d'intento per le quali non si possono stampare le dichiarazioni definitive. Premendo 'OK' sarà possibile proseguire e le lettere non idonee verranno automaticamente deselezionate.";
	private static final String 		  noSelection    	 = "Selezionare con il check almeno un record.";
	/**
	 * States in the same order as the checkboxes chxState1 to chxState4. Index i of checks filters
	 * on orderedValues[i], so reordering one without the other swaps the filters.
	 */
	static final String[] orderedValues = new String[] {"E", 
		"A", "I", "C"};

	DeclarationIntentLettersSendReceiveContentProvider provider;
	private GridTableViewer viewer;
	CCheckBox[] checks   ;

	@Override
	public void createPartControl(Composite parent) {
		// The view registers here so that observerEvents receives extraction-error events. dispose
		// removes it again.
		EventManager.registerObserver(this);
		Control context = UIUtils.createWidgetFromXWT(parent, getClass());
		Grid table = (Grid) XWT.findElementByName(context, "table");
		viewer = new GridTableViewer(table);
		// Hash lookup lets viewer.update(objs, null) find the items for the records directly, and
		// the popup and key handlers rely on that to repaint only the rows they touched.
		viewer.setUseHashlookup(true);
		Menu menuPopup = new Menu(viewer.getControl());
		viewer.getControl().setMenu(menuPopup);
		MenuItem popupSel = new MenuItem(menuPopup, SWT.NONE);
		popupSel.setText("Seleziona");
		popupSel.setImage(Images.get("icons/visible.gif"));

		popupSel.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Adds every highlighted row to the checked set, then repaints just those rows so
				// that GridCellCheckProvider shows the new check marks.
				IStructuredSelection ss = (IStructuredSelection) viewer.getSelection();
				Object[] objs = ss.toArray();
				for (Object o : objs) {
					elementSelect.add((SimpleRecord)o);
				}
				viewer.update(objs, null);
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

		MenuItem popupDes = new MenuItem(menuPopup, SWT.NONE);
		popupDes.setText("Deseleziona");
		popupDes.setImage(Images.get("icons/invisible.gif"));

		popupDes.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				IStructuredSelection ss = (IStructuredSelection) viewer.getSelection();
				Object[] objs = ss.toArray();
				for (Object o : objs) {
					// Removing a row that is not in the set has no effect, so deselecting rows
					// that were never checked is harmless.
					elementSelect.remove(o);
				}
				viewer.update(objs, null);
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

		MenuItem popupDel = new MenuItem(menuPopup, SWT.NONE);
		popupDel.setText("Elimina");
		popupDel.setImage(Images.get("icons/cross.png"));

		popupDel.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				IStructuredSelection ss = (IStructuredSelection) viewer.getSelection();
				Object[] objs = ss.toArray();
				// Each highlighted row is deleted on its own through the wrapper's "D" call. It is
				// keyed by year (ANNRBB), progressive number (NPROBB) and letter/correction flag
				// (LTRTBB), and the grid is reloaded after every row.
				for (Object o : objs) {
					SimpleRecord sr = (SimpleRecord) o;
					CGIVI15Wrapper cgi15 = new CGIVI15Wrapper();
					if (!cgi15.invoke("D",
							new BigDecimal(String.valueOf(sr.get(CGI15B0F_ANNRBB))), 
							new BigDecimal(String.valueOf(sr.get(CGI15B0F_NPROBB))),
							String.valueOf(sr.get(CGI15B0F_LTRTBB)), new BigDecimal(0), new BigDecimal(0)))
						MessageDialog.openError(viewer.getControl().getShell(), "Errore", "Errore durante l'eliminazione della lettera\n" + cgi15.getErrorMessage());
					ricarica();
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

		final MenuItem popupAggNr = new MenuItem(menuPopup, SWT.NONE);
		popupAggNr.setText("Aggiornamento Nr. conferma parte 1");
		popupAggNr.setImage(Images.get("icons/pencil.png"));

		popupAggNr.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				IStructuredSelection ss = (IStructuredSelection) viewer.getSelection();
				Object[] objs = ss.toArray();
				SimpleRecord sr = (SimpleRecord) objs[0];
				final UpdateNrConf1Dialog dialog = new UpdateNrConf1Dialog(viewer.getControl().getShell());
				int ok = dialog.open();
				if (ok == Window.OK) {
					String nr = dialog.getSelection();
					// The update is keyed on NUFOBB, the supply number, so every row of that
					// supply gets the entered confirmation number, the current user, MANUBB 'S'
					// and state C, not only the clicked row.
					String sql = "UPDATE "+SqlLibrary.getInstance().getFileLibraryName("CGI15B0F")+" set " + 
							CGI15B0F_NUP1BB + " = ?, UTENBB = ?, DATABB = ?, MANUBB = ?, STATBB = '" +
							"C" + "' WHERE NUFOBB = ?";
					PreparedStatement  st = null;
					try {
						st = StatementFactory.newPreparedStatement(sql);
						// The dialog text is parsed straight into a BigDecimal. A non-numeric
						// entry throws here and ends in the error box below.
						st.setBigDecimal(1, new BigDecimal(nr));
						st.setString(2, ConnectionFactory.getInstance().getCurrentISeriesConnection().getCurrentUser());
						st.setBigDecimal(3, UIUtils.fromDateToBigDecimal(null));
						st.setString(4, "S");
						st.setBigDecimal(5, new BigDecimal(String.valueOf(sr.get(CGI15B0F_NUFOBB))));
						st.execute();
					} catch (Exception e1) {
						MessageBox mb = new MessageBox(Display.getCurrent().getActiveShell(), SWT.OK);
						mb.setText(getTitle());
						mb.setMessage("Errore durante il salvataggio dei dati");
						mb.open();
						e1.printStackTrace();
					} finally {
						StatementFactory.close(st);
						IViewPart view = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView(DeclarationIntentLettersSendReceiveFormView.ID);
						if (view != null){
							DeclarationIntentLettersSendReceiveFormView detLetInt = (DeclarationIntentLettersSendReceiveFormView) view;
							detLetInt.loadData();
						}
					}
					ricarica();
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

		MenuItem popupDicInt = new MenuItem(menuPopup, SWT.NONE);
		popupDicInt.setText("Dichiarazione integrativa");
		popupDicInt.setImage(Images.get("icons/copy_edit.gif"));

		popupDicInt.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				IStructuredSelection ss = (IStructuredSelection) viewer.getSelection();
				// menuShown enables this item only for a single row in state C, so element 0 is
				// the one row in play.
				SimpleRecord record = (SimpleRecord ) ss.toArray()[0];
				// A supplementary declaration is created with the wrapper's "C" call only when no
				// row with LTRTBB 'I' already shares this NPROBB. Otherwise the user gets an error
				// and nothing is written.
				boolean exist = getExisDicInt(record);
				if(!exist){
					CGIVI15Wrapper cgi15 = new CGIVI15Wrapper();
					cgi15.invoke("C",
							new BigDecimal(0), 
							new BigDecimal(String.valueOf(record.get(CGI15B0F_NPROBB))),
							String.valueOf(record.get(CGI15B0F_LTRTBB)), new BigDecimal(0), new BigDecimal(0));
				}else{
					MessageBox dialog = new MessageBox(Display.getCurrent().getActiveShell(), SWT.ICON_ERROR | SWT.OK);
					dialog.setText("Errore");
					dialog.setMessage("Dichiarazione integrativa già presente.");
					dialog.open();
				}
				ricarica();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

		// Item states are recomputed each time the menu opens. With no row or more than one row
		// selected, the confirmation-number and supplementary items are disabled, and delete is
		// enabled only when every selected row allows it.
		menuPopup.addMenuListener(new MenuListener() {
			@Override
			public void menuShown(MenuEvent e) {
				IStructuredSelection ss = (IStructuredSelection) viewer.getSelection();
				Object[] objs = ss.toArray();
				// The zero-selection case also takes this branch. delOk starts false when nothing
				// is selected, so delete ends up disabled.
				if (objs.length != 1) {
					popupAggNr.setEnabled(false);
					popupDicInt.setEnabled(false);
					boolean delOk = objs.length > 0;
					for (Object o : objs) {
						Object st = ((SimpleRecord) o).get(STATE_FIELD);
						delOk &= "E".equals(st) || "A".equals(st) || "I".equals(st) && !getExisDicConf((SimpleRecord) o);
					}
					popupDel.setText("Elimina");
					popupDel.setEnabled(delOk);
				} else {
					SimpleRecord sr = (SimpleRecord) objs[0];
					// States other than E, A and I (such as C) can never be deleted from a
					// single-row selection.
					if(!sr.get(STATE_FIELD).equals("E") && !sr.get(STATE_FIELD).equals("A") && !sr.get(STATE_FIELD).equals("I")){
						popupDel.setText("Elimina");
						popupDel.setEnabled(false);
					}else if(sr.get(STATE_FIELD).equals("E") || sr.get(STATE_FIELD).equals("A")){
						popupDel.setText("Elimina");
						popupDel.setEnabled(true);
					}else{
						boolean flagExist = getExisDicConf(sr);
						if(flagExist) popupDel.setEnabled(false);
						else popupDel.setEnabled(true);
						popupDel.setText("Elimina intera fornitura");
					}
					// The confirmation-number update applies only to state I, and the
					// supplementary declaration only to state C, so the two items are never
					// enabled together.
					if (sr.get(STATE_FIELD).equals("I")) {
						popupAggNr.setEnabled(true);
					} else {
						popupAggNr.setEnabled(false);
					}
					if (sr.get(STATE_FIELD).equals("C")) {
						popupDicInt.setEnabled(true);
					} else {
						popupDicInt.setEnabled(false);
					}
				}
			}
			@Override
			public void menuHidden(MenuEvent e) {
			}
		});
		
		Metadata M = new Metadata();
		// The wrapper ties the viewer to the column metadata. Columns are added to M afterwards
		// and editors and label providers are attached by field name.
		GridWrapper gw = new GridWrapper(viewer, M);

		M.add(new ColumnMetadata("Selezione", FLSEL, DataType.BOOL, true, false, false, false, false, 80));
		M.add(new ColumnMetadata("Anno delle dichiarazione", CGI15B0F_AAESBB, DataType.DECIMAL, true, true, null, false, false, 100));
		M.add(new ColumnMetadata("Numero attribuito dal dichiarante", CGI15B0F_NONPBB, DataType.STRING, true, true, null, false, false, 100));
		M.add(new ColumnMetadata("Dogana", CGI15B0F_FLDOBB, DataType.BOOL, false, true, null, false, false, 100));
		M.add(new ColumnMetadata("Codice fiscale dest. dich.", CGI15B0F_CDCFBB, DataType.STRING, true, true, null, false, false, 100));
		M.add(new ColumnMetadata("Partita IVA dest. dich.", CGI15B0F_PIVFBB, DataType.STRING, true, true, null, false, false, 100));
		M.add(new ColumnMetadata("Cognome dest. dich.", CGI15B0F_CODFBB, DataType.STRING, true, true, null, false, false, 100));
		M.add(new ColumnMetadata("Nome dest. dich.", CGI15B0F_NOMFBB, DataType.STRING, true, true, null, false, false, 100));
		M.add(new ColumnMetadata("Denominazione dest. dich.", CGI15B0F_DENFBB, DataType.STRING, true, true, null, false, false, 100));
		M.add(new ColumnMetadata("Sesso dest. dich.", CGI15B0F_SESFBB, DataType.STRING, true, true, null, false, false, 100));
		M.add(new ColumnMetadata("Anno dich.", CGI15B0F_ANNRBB, DataType.DECIMAL, true, true, null, false, false, 100));
		M.add(new ColumnMetadata("Importo operazione", CGI15B0F_IM01BB, DataType.DECIMAL, true, true, null, false, false, 100));
		M.add(new ColumnMetadata("Importo fino a concorrenza", CGI15B0F_IMFIBB, DataType.DECIMAL, true, true, null, false, false, 100));
		M.add(new ColumnMetadata("Periodo da", CGI15B0F_DTINBB, DataType.DATE, true, true, null, false, false, 100));
		M.add(new ColumnMetadata("Periodo a", CGI15B0F_DTFIBB, DataType.DATE, true, true, null, false, false, 100));
		M.add(new ColumnMetadata("Dich. Iva annuale presentata", CGI15B0F_CADIBB, DataType.DECIMAL, true, true, null, false, false, 100));
		M.add(new ColumnMetadata("Esportazioni", CGI15B0F_ESPOBB, DataType.DECIMAL, true, true, null, false, false, 100));
		M.add(new ColumnMetadata("Cessioni intracomunitarie", CGI15B0F_CEINBB, DataType.DECIMAL, true, true, null, false, false, 100));
		M.add(new ColumnMetadata("Cessioni verso S. Marino", CGI15B0F_CESMBB, DataType.DECIMAL, true, true, null, false, false, 100));
		M.add(new ColumnMetadata("Operazioni assimilate", CGI15B0F_OPASBB, DataType.DECIMAL, true, true, null, false, false, 100));
		M.add(new ColumnMetadata("Operazioni straordinarie", CGI15B0F_OPSTBB, DataType.DECIMAL, true, true, null, false, false, 100));
		M.add(new ColumnMetadata("Numero fornitura", CGI15B0F_NUFOBB, DataType.DECIMAL, true, true, null, false, false, 100));
		M.add(new ColumnMetadata("Data estrazione", CGI15B0F_DTESBB, DataType.DATE, true, true, null, false, false, 100));
		M.add(new ColumnMetadata("Lettera/rettifica", CGI15B0F_LTRTBB, DataType.STRING, true, true, null, false, false, 100));
		M.add(new ColumnMetadata("Progressivo unico lettere intento", CGI15B0F_NPROBB, DataType.DECIMAL, true, true, null, false, false, 100));
		M.add(new ColumnMetadata("Gr. conto Sottoconto fornitore", CGI15B0F_CONTBB, DataType.STRING, true, true, null, false, false, 100));
		M.add(new ColumnMetadata("Nr. conferma 1 parte", CGI15B0F_NUP1BB, DataType.DECIMAL, true, true, null, false, false, 100));
		M.add(new ColumnMetadata("Nr. conferma 2 parte", CGI15B0F_NUP2BB, DataType.DECIMAL, true, true, null, false, false, 100));
		M.add(new ColumnMetadata("Stato riga", STATE_FIELD, DataType.STRING, true, true, null, false, true, 100));
		M.add(new ColumnMetadata("Descrizione merce", CGI15B0F_DSARBB, DataType.STRING, true, true, null, false, false, 300));
		
		// Built before the editors and label providers below, which capture the provider field.
		// The checked set is passed in so that the provider works on the same set the view
		// mutates.
		provider = new DeclarationIntentLettersSendReceiveContentProvider(M, elementSelect);
		gw.setEditor(FLSEL, new CheckEditingSupport(viewer) {
			@Override
			public void setValue(Object element, Object value) {
				// Check clicks are dropped for state A rows. Rows in the provider's grey set are
				// only repainted, which puts the box back to its previous look. Any other row is
				// added to or removed from elementSelect according to the new value.
				SimpleRecord elem = (SimpleRecord) element;
				String status = (String) elem.get(STATE_FIELD);
				if ("A".equals(status)) return;
				if(provider.getGreyMap().contains(element)){
					viewer.update(element, null);
				}else{
					if ((Boolean)value){
						elementSelect.add(elem);
					} else {
						elementSelect.remove(elem);
					}
				}
			}
		});
		
		gw.setEditor(CGI15B0F_FLDOBB, new CheckEditingSupport(viewer) {
			@Override
			public void setValue(Object element, Object value) {
				// The customs flag is read-only: the new value is discarded and the cell is
				// repainted from the record.
				viewer.update(element, null);
			}
		});
		
		// Only the selection column gets GridCellCheckProvider. Every other column uses the plain
		// label provider, except FLDOBB, which uses FlagCheckProvider.
		setLabelProvider(M, gw, FLSEL, true);
		setLabelProvider(M, gw, STATE_FIELD, false);
		setLabelProvider(M, gw, CGI15B0F_AAESBB, false);
		setLabelProvider(M, gw, CGI15B0F_NONPBB, false);
		setLabelProvider(M, gw, CGI15B0F_CDCFBB, false);
		setLabelProvider(M, gw, CGI15B0F_PIVFBB, false);
		setLabelProvider(M, gw, CGI15B0F_CODFBB, false);
		setLabelProvider(M, gw, CGI15B0F_NOMFBB, false);
		setLabelProvider(M, gw, CGI15B0F_DENFBB, false);
		setLabelProvider(M, gw, CGI15B0F_SESFBB, false);
		setLabelProvider(M, gw, CGI15B0F_ANNRBB, false);
		setLabelProvider(M, gw, CGI15B0F_IM01BB, false);
		setLabelProvider(M, gw, CGI15B0F_IMFIBB, false);
		setLabelProvider(M, gw, CGI15B0F_DTINBB, false);
		setLabelProvider(M, gw, CGI15B0F_DTFIBB, false);
		setLabelProvider(M, gw, CGI15B0F_CADIBB, false);
		setLabelProvider(M, gw, CGI15B0F_ESPOBB, false);
		setLabelProvider(M, gw, CGI15B0F_CEINBB, false);
		setLabelProvider(M, gw, CGI15B0F_CESMBB, false);
		setLabelProvider(M, gw, CGI15B0F_OPASBB, false);
		setLabelProvider(M, gw, CGI15B0F_OPSTBB, false);
		setLabelProvider(M, gw, CGI15B0F_NUFOBB, false);
		setLabelProvider(M, gw, CGI15B0F_DTESBB, false);
		setLabelProvider(M, gw, CGI15B0F_LTRTBB, false);
		setLabelProvider(M, gw, CGI15B0F_NPROBB, false);
		setLabelProvider(M, gw, CGI15B0F_CONTBB, false);
		setLabelProvider(M, gw, CGI15B0F_NUP1BB, false);
		setLabelProvider(M, gw, CGI15B0F_NUP2BB, false);
		gw.setLabelProvider(CGI15B0F_FLDOBB, new FlagCheckProvider(M.getMetadataIndex(CGI15B0F_FLDOBB), provider,
				M.getMetadata(CGI15B0F_FLDOBB)));
		setLabelProvider(M, gw, CGI15B0F_DSARBB, false);
		
		SelectionAdapter stateSelectionAdapter = new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				CCheckBox chx = (CCheckBox) e.widget;
				recalcStateFilter(chx);
			}
		};
		// Each checkbox is looked up by the name chxState1 to chxState4, matching the index order
		// of orderedValues.
		checks = new CCheckBox[orderedValues.length];
		for(int i = 0; i < orderedValues.length; i++) {
			final CCheckBox chx = (CCheckBox) XWT.findElementByName(context, "chxState" + (i + 1));
			chx.addSelectionListener(stateSelectionAdapter);
			checks[i] = chx;
			// associo mouselistener al label ...
			Label lbl = (Label) XWT.findElementByName(context, "lblState" + (i + 1));
			// Clicking the label next to a checkbox toggles the box by hand and runs the same
			// filter logic, because a programmatic setSelection raises no selection event.
			lbl.addMouseListener(new MouseAdapter() {
				 public void mouseDown(MouseEvent e) {
				     chx.setSelection(!chx.getSelection());
                     recalcStateFilter(chx);
				 }
			});
		}

		refreshLegenda();
		// Set only after editors, label providers and filters are in place, so the first content
		// the grid gets is already configured.
		viewer.setContentProvider(provider);
		
		table.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				if (e.keyCode == ' ') {
					IStructuredSelection ss = (IStructuredSelection) viewer
							.getSelection();
					// The toggle direction comes from the first highlighted row. If it is
					// unchecked, every highlighted row becomes checked; otherwise every one is
					// unchecked. State A rows are skipped either way. Example: first row
					// unchecked, second checked, third in state A gives the first two checked and
					// the third unchanged.
					boolean check = !elementSelect.contains(ss.getFirstElement());
					Object[] objs = ss.toArray();
					for (Object o : objs) {
						SimpleRecord elem = (SimpleRecord) o;
						String status = (String) elem.get(STATE_FIELD);
						if (!"A".equals(status)) {
							if (check) elementSelect.add(elem); else elementSelect.remove(o);
						}
					}
					viewer.update(objs, null);
				}
			}
		});
		
		IToolBarManager tbm = getViewSite().getActionBars().getToolBarManager();
		tbm.add(new ExtractIntentLettersByYearAction());
		tbm.add(new Separator());
		tbm.add(new RefreshAction());
		tbm.add(new Separator());
		tbm.add(new CreatePdfAction());
		tbm.add(new CreateTxtAction());
		
		CustomTooltipDeclarationIntent.enableFor(viewer);
		
		// Applies the "L" configuration, opens the query-column tracker and does the first load
		// before any user action.
		gw.apply("L");
		QueryColumnTrackerManager tm = GridWrapper.get(viewer).getTrackerManager();
		tm.setOpen(true);
		gw.reload();
		viewer.getGrid().addSelectionListener(
				new SelectionListener() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						// Each change of highlighted row pushes the first selected record into the
						// form view through reloadForm.
						reloadForm();
					}
					@Override
					public void widgetDefaultSelected(SelectionEvent e) {
					}
				});
	}

	@Override
	public void dispose() {
		// Undoes the registration done in createPartControl, so events stop reaching a disposed
		// view.
		EventManager.removeObserver(this);
		super.dispose();
	}

	private void refreshLegenda() {
		getViewSite().getActionBars().getToolBarManager().update(true);
		// Forces a full relayout of the ancestor three levels above the first state checkbox after
		// the toolbar update.
		checks[0].getParent().getParent().getParent().layout(true, true);	
	}

	private void setLabelProvider(Metadata M, GridWrapper gw, String fullfieldName, boolean check) {
		gw.setLabelProvider(fullfieldName, check 
				? new GridCellCheckProvider(M.getMetadataIndex(fullfieldName), provider, M.getMetadata(fullfieldName))
				: new GridCellLabelProvider(M.getMetadataIndex(fullfieldName), provider, M.getMetadata(fullfieldName), "L"));
	}

	void recalcStateFilter(CCheckBox chx) {
		ArrayList<String> strs = new ArrayList<String>();
		// Collects the state code for every ticked checkbox, in orderedValues order.
		for(int i = 0; i < checks.length; i++) if (checks[i].getSelection()) strs.add(orderedValues[i]);
		// At least one state must stay visible. Unticking the last box re-ticks it, and no reload
		// runs.
		if (strs.isEmpty()) {
			// it's not possible to deselect all. always reselect last
			chx.setSelection(true);
		} else {
			// With unsaved edits the user is asked before reloading. If they refuse, the checkbox
			// is flipped back, so the boxes still match the active filter.
			if (provider.isDirty() && UIUtils.showReloadMessageBox(viewer.getGrid().getShell()) != SWT.OK){
				chx.setSelection(!chx.getSelection());
			}else{
				// All four ticked means no state filter at all. One ticked uses EqualTo, and two
				// or three use InSet. Example: E and C ticked gives InSet [E, C].
				if (strs.size() == checks.length){
					provider.removeFilter(STATE_FIELD);
				}else if (strs.size() == 1){
					provider.addFilter(new GenericsContentProvider.ColumnFilter(STATE_FIELD, FilterOperator.EqualTo, strs.toArray()));
				}else{
					provider.addFilter(new GenericsContentProvider.ColumnFilter(STATE_FIELD, FilterOperator.InSet, strs.toArray()));
				}
				// The reload runs under a busy cursor because it queries the database on the UI
				// thread.
				BusyIndicator.showWhile(viewer.getGrid().getDisplay(), new Runnable() {
					@Override public void run()   {
						GridWrapper.get(viewer).reload();
					}
				});
			}
		}
	}

	@Override
	public void setFocus() {
		viewer.getGrid().setFocus();
	}

	class ExtractIntentLettersByYearAction extends Action {
		public ExtractIntentLettersByYearAction() {
			setId("exParameter");
			setImageDescriptor(Images.getDescriptor("icons/arrow_join.png"));
			setToolTipText("Estrai dati per dichiarazioni intento");
		}
		@Override
		public void run() {
			final YearDialog dialog = new YearDialog(viewer.getControl().getShell());
			final int ok = dialog.open();
			if (ok == Window.OK) {
				// Calls the CGI15I0F check before the wrapper's "I" extraction for the chosen
				// year. The grid is reloaded whether or not the extraction succeeds.
				CGI15I0FUtils.checkCGI15I0F();
				final String p_anno = dialog.getSelection();
				CGIVI15Wrapper cgi15 = new CGIVI15Wrapper();
				boolean esito = cgi15.invoke("I",
						new BigDecimal(p_anno), new BigDecimal(0), "", new BigDecimal(0), new BigDecimal(0));
				if (!esito){
					MessageBox mb = new MessageBox(Display.getCurrent().getActiveShell(), SWT.ICON_ERROR | SWT.OK);
					mb.setText("Errore");
					mb.setMessage(cgi15.getErrorMessage());
					mb.open();
				}
				ricarica();
			}
		}
	}
	
	class RefreshAction extends Action {
		public RefreshAction() {
			setId("refresh");
			setImageDescriptor(Images.getDescriptor("icons/arrow_refresh.png"));
			setToolTipText("Ricarica");
		}
		@Override
		public void run() {
            ricarica();
		}
	}
	
	class DetailAction extends Action {
		public DetailAction() {
			setId("detail");
			setImageDescriptor(Images.getDescriptor("icons/11020.annotate.gif"));
			setToolTipText("Dettaglio");
		}
		@Override
		public void run() {
			// Builds a fresh form view's controls inside the grid's parent composite instead of
			// opening the registered form view.
			DeclarationIntentLettersSendReceiveFormView detail = new DeclarationIntentLettersSendReceiveFormView();
			detail.createPartControl(viewer.getControl().getParent());
		}
	}
	
	class CreateTxtAction extends Action {
		public CreateTxtAction() {
			setId("createTextFile");
			setImageDescriptor(Images.getDescriptor("icons/table.png"));
			setToolTipText("Crea file di testo");
		}

		@Override
		public void run() {
			// The action stops here when DeclarationIntentUtils reports sending as disabled.
			if(DeclarationIntentUtils.isSendFunctionDisabled(getDescription(),  viewer.getGrid().getShell())) return;
			Iterator<SimpleRecord> i = elementSelect.iterator();
			while (i.hasNext()) {
				SimpleRecord elem =  i.next();
				// Only state E rows can go into the text file. Every other checked row is put in
				// elementError and triggers the prompt below.
				if(elem.get(STATE_FIELD).equals("E")){
					elementExtract.add(elem);
				}else{
					elementError.add(elem);
				}
			}
			
			// If the user refuses to continue, the scratch sets are emptied and the checks are
			// left untouched.
			if(elementError.size() != 0){
				if(!UIUtils.getConfirmQuestionMessage(titleMessageDialog, txtMsg)){
					elementError.clear();
					elementExtract.clear();
					return;
				}
			}
			
			// Reached with an empty selection only after the error check, which found nothing
			// because both scratch sets are filled from elementSelect.
			if(elementSelect.isEmpty()){
				UIUtils.getConfirmQuestionMessage(titleMessageDialog, noSelection);
				return;
			}
			
			Object[] objs = elementSelect.toArray();
			// The whole selection is cleared, rejected rows included, which is the automatic
			// deselection the warning mentions. The rows are repainted so their boxes go blank.
			elementSelect.clear();
			viewer.update(objs, null);
			@SuppressWarnings("unchecked")
			HashSet<SimpleRecord> cp = (HashSet<SimpleRecord>) elementExtract.clone();
			elementExtract.clear();
			elementError.clear();
			if (!cp.isEmpty()) {
				try {
					// Asks for the CreateTxtDialog options and schedules the job only when the
					// duplicate check passes or the user accepts its warning. A SQLException from
					// the check is logged and shown, and no file is produced.
					if (checkmoreLetters(cp)){
						final CreateTxtDialog dialog = new CreateTxtDialog(viewer.getControl().getShell());
						int ok = dialog.open();
						if (ok == Window.OK) {
							HashMap<String, Boolean> map = dialog.getSelection();
							DeclarationIntentUtils.getTextJob("Creazione file .txt...", viewer, cp,map).schedule();
						}
					}
				} catch (SQLException e) {
					log.error(e.getMessage());
					MessageDialog.openError(viewer.getControl().getShell(), titleMessageDialog, e.getMessage());
				}
			}
		}

		private boolean checkmoreLetters(HashSet<SimpleRecord> cp) throws SQLException {
			// Collects the account of every record that shares account, year and amount with at
			// least one other row. Records whose two amounts are both zero are not checked.
			List<String> conto=new ArrayList<>();
			String andAdd = "";
			for (SimpleRecord cpSimpleRecord : cp) {
				if (cpSimpleRecord.getBigDecimal("IMFIBB").compareTo(BigDecimal.ZERO) != 0
						|| cpSimpleRecord.getBigDecimal("IM01BB").compareTo(BigDecimal.ZERO) != 0) {
					// The amount column compared is IM01BB unless only IMFIBB is non-zero. The
					// value bound at parameter 3 comes from the same column.
					if(cpSimpleRecord.getBigDecimal("IMFIBB").compareTo(BigDecimal.ZERO) == 0) {
						andAdd=" AND IM01BB = ? ";
					}else if(cpSimpleRecord.getBigDecimal("IM01BB").compareTo(BigDecimal.ZERO) == 0){
						andAdd=" AND IMFIBB = ? ";
					}else {
						andAdd=" AND IM01BB = ? ";
					}
					// Built per record because the amount column in the WHERE clause depends on
					// that record's values.
					String countEquals = "SELECT COUNT(*) AS COUNT FROM " + SqlLibrary.getInstance().getFileLibraryName("CGI15B0F") + " WHERE " + CGI15B0F_CONTBB + "= ? AND " + CGI15B0F_AAESBB
							+ " = ? " + andAdd;
					try (PreparedStatement readStatement = StatementFactory.newReadOnlyPreparedStatement(countEquals);) {
						readStatement.setString(1, cpSimpleRecord.getString(CGI15B0F_CONTBB));
						readStatement.setBigDecimal(2, cpSimpleRecord.getBigDecimal(CGI15B0F_AAESBB));
						if (cpSimpleRecord.getBigDecimal(CGI15B0F_IM01BB).compareTo(BigDecimal.ZERO) != 0) {
							readStatement.setBigDecimal(3, cpSimpleRecord.getBigDecimal(CGI15B0F_IM01BB));
						} else {
							readStatement.setBigDecimal(3,
									cpSimpleRecord.getBigDecimal(CGI15B0F_IMFIBB));
						}
						try (ResultSet rsRead = readStatement.executeQuery();) {
							if (rsRead.next()) {
								// The count includes the record itself, so only more than one
								// matching row marks the account as duplicated.
								if (rsRead.getInt("COUNT") > 1)
									conto.add(cpSimpleRecord.getString(CGI15B0F_CONTBB));
							}
						} catch (Throwable ex) {
							throw ex;
						}
					} catch (SQLException e) {
						// The SQL text is added to the message. The caller logs and shows it, and
						// on failure the text file does not start.
						throw new SQLException(
								"problema in controllo presenza record ocn uguale conto e importo : " + e + ", causato da sql: " + countEquals);
					}
				}
			}
			// Accounts are de-duplicated before being listed. The method returns true when no
			// duplicates were found or when the user confirms the warning.
			if(!conto.isEmpty()) {
				if(MessageDialog.openConfirm(
					    viewer.getControl().getShell(), "Lettere intento",
						"Attenzione!\r"
						+ "La dichiarazione potrebbe essere scartata dall'Agenzia delle Entrate perchè sono presenti più lettere intestate allo stesso fornitore e con lo stesso importo.\r"
						+ "I conti presenti più volte sono: "+conto.stream().distinct().map(x -> x.toString()).collect(Collectors.joining(", ")))){
					return true;
				}else
					return false;
			}else
				 return true;
		}
	}
	
	class CreatePdfAction extends Action {
		/**
		 * Set from the dropdown's "Inserisci copertina" item and passed to each PDF job. It starts
		 * true.
		 */
		boolean withCover = true;
		private MenuItem miWithCover;
		private Menu menu;
		public CreatePdfAction() {
			super("", AS_DROP_DOWN_MENU);
			setId("print");
			setImageDescriptor(Images.getDescriptor("icons/13694.e_print_topic.gif"));
			setToolTipText("Stampa dichiarazione definitiva");
		}
		@Override
		public void runWithEvent(Event event) {
			// A click on the button body prints, while a click on the dropdown arrow (SWT.ARROW)
			// shows the cover-page menu instead.
			if( event.detail != SWT.ARROW){
				
			Iterator<SimpleRecord> i = elementSelect.iterator();
			while (i.hasNext()) {
				SimpleRecord elem =  i.next();
				if(elem.get(STATE_FIELD).equals("C") || elem.get(STATE_FIELD).equals("I")){
					elementExtract.add(elem);
				}else{
					elementError.add(elem);
				}
			}

			if(elementError.size() != 0){
				if(!UIUtils.getConfirmQuestionMessage(titleMessageDialog, pdfMsg)){
					elementError.clear();
					elementExtract.clear();
					return;
				}
			}

			if(elementSelect.isEmpty()){
				UIUtils.getConfirmQuestionMessage(titleMessageDialog, noSelection);
				return;
			}

			Object[] objs = elementSelect.toArray();
			elementSelect.clear();
			viewer.update(objs, null);
			// Copied to an array before elementExtract is cleared, so the job keeps its own list
			// of records.
			SimpleRecord[] cp = elementExtract.toArray(new SimpleRecord[0]);
			elementExtract.clear();
			elementError.clear();
			if (cp.length > 0) {
				new CreateIntentLettersPdfJob("Stampa dichiarazione definitiva...", cp, withCover).schedule();
			}
			} else {
				ToolItem ti = (ToolItem) event.widget;
				// The menu is created lazily on the first arrow click and reused afterwards. The
				// dispose listener frees it together with the tool item.
				if (menu == null) {
					ti.addDisposeListener(new DisposeListener() {
						@Override
						public void widgetDisposed(DisposeEvent e) {
							if (menu != null) {
								menu.dispose();
								menu = null;
								((ToolItem)e.widget).removeDisposeListener(this);
							}
						}
					});
					menu = new Menu(ti.getParent().getShell(), SWT.POP_UP);
					miWithCover = new MenuItem(menu, SWT.CHECK);
					miWithCover.setText("Inserisci copertina");
					miWithCover.addSelectionListener(new SelectionAdapter() {
						@Override
						public void widgetSelected(SelectionEvent e) {
							withCover = !withCover;
						}
					});
					miWithCover.setSelection(withCover);
				}
				Rectangle rect = ti.getBounds();
				// The popup is placed just below the tool item, converted from toolbar coordinates
				// to display coordinates.
				Point pt = new Point(rect.x, rect.y + rect.height);
				pt = ti.getParent().toDisplay(pt);
				menu.setLocation(pt.x, pt.y);
				menu.setVisible(true);
			}
		}
	}

	private class GridCellCheckProvider extends GridCellLabelProvider {
		public GridCellCheckProvider(int i, GenericsContentProvider provider, ColumnMetadata metadata) {
			super(i, provider, metadata, "L");
		}
		@Override
		public void update(ViewerCell cell) {
			if (cell.getElement() instanceof SimpleRecord) {
				// Fake records get no check rendering.
				if (provider.isFakeRecord((SimpleRecord)cell.getElement())) return;
				SimpleRecord elem = (SimpleRecord) cell.getElement();
				Boolean b = elementSelect.contains(elem);

				String status = (String) elem.get(STATE_FIELD);
				// State A rows are drawn grayed, and the selection editor and space key refuse to
				// check them.
				boolean g = "A".equals(status);
				((GridItem) cell.getItem()).setGrayed(g);
				((GridItem) cell.getItem()).setChecked(b);
				// When setColorLettereIntento reports true for the cell, the row is also grayed
				// and recorded in the provider's grey set. The selection editor consults that set
				// to refuse check changes. The contains test keeps each element from being added
				// twice.
				if(setColorLettereIntento(cell)) {
					((GridItem) cell.getItem()).setGrayed(true);
					if(!((DeclarationIntentLettersSendReceiveContentProvider)provider).getGreyMap().contains(cell.getElement()))((DeclarationIntentLettersSendReceiveContentProvider)provider).addGreyElement(cell.getElement());
				}
				if (elem.get(STATE_FIELD) != null){
					// The user icon marks state A or E rows for which
					// CustomTooltipDeclarationIntent finds a modify record. All other rows have
					// their image cleared, so icons from reused items do not linger.
					if(CustomTooltipDeclarationIntent.getExistModifyRecord(elem) &&( elem.get(STATE_FIELD).equals("A") || elem.get(STATE_FIELD).equals("E")))cell.setImage(Images.get("icons/user.gif"));
					else cell.setImage(null);
				}
			}
		}
		@Override
		public String getToolTipText(Object element) {
			// The empty string gives the selection column no per-cell tooltip text.
			return "";
		}
	}
	
	/**
	 * Being static, it uses the provider inherited from GridCellLabelProvider, not the view's
	 * field.
	 */
	private static class FlagCheckProvider extends GridCellLabelProvider {
		public FlagCheckProvider(int i, GenericsContentProvider provider, ColumnMetadata metadata) {
			super(i, provider, metadata, "L");
		}

		@Override
		public void update(ViewerCell cell) {
			if (cell.getElement() instanceof SimpleRecord) {
				if (provider.isFakeRecord((SimpleRecord) cell.getElement()))
					return;
				SimpleRecord elem = (SimpleRecord) cell.getElement();

				// The column index is looked up in the provider's metadata, and the same index is
				// used both to read the record value and to set the check on that column.
				int i = provider.getMetadata().getMetadataIndex(CGI15B0F_FLDOBB);

				((GridItem) cell.getItem()).setChecked(i, ((Boolean) elem.get(i)).booleanValue());
			}
		}
	}
	
	public void ricarica() {
		// Reloads only when there are no unsaved edits or the user accepts losing them. The first
		// row is then selected and pushed into the form view. The tracker refresh below runs even
		// when the reload was declined.
		if (!provider.isDirty() || UIUtils.showReloadMessageBox(viewer.getGrid().getShell()) == SWT.OK){
			GridWrapper.get(viewer).reload();
			viewer.getGrid().setSelection(0);
			reloadForm();
		}
		GridWrapper.get(viewer).getTrackerManager().refreshTracker();				
	}
	
	/**
	 * Tells whether any row with LTRTBB 'I' shares this record's NPROBB. It returns false when
	 * NPROBB is null or when the query throws, so a failed check lets the supplementary
	 * declaration go ahead.
	 */
	private static boolean getExisDicInt(SimpleRecord element) {
		PreparedStatement ps = null;
		ResultSet rs = null;
		boolean exist = false;
		try {
			if(element.get(CGI15B0F_NPROBB) != null) {
				String sql = String.format("select COUNT(*) from %1$s WHERE %2$s = 'I' and %3$s = ? ",SqlLibrary.getInstance().getFileLibraryName("CGI15B0F"),CGI15B0F_LTRTBB,CGI15B0F_NPROBB);
				ps = StatementFactory.newReadOnlyPreparedStatement(sql);
				ps.setBigDecimal(1, new BigDecimal(element.get(CGI15B0F_NPROBB).toString()));
				rs =  ps.executeQuery();
				while(rs.next()){
					exist =  rs.getInt(1) != 0;  
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			StatementFactory.close(rs,ps);
		}
		return exist;
	}
	
	/**
	 * Tells whether the record's supply (NUFOBB) already has a row in state C. A null NUFOBB or a
	 * query failure yields false, which leaves delete enabled in menuShown.
	 */
	private static boolean getExisDicConf(SimpleRecord element) {
		PreparedStatement ps = null;
		ResultSet rs = null;
		boolean exist = false;
		try {
			if(element.get(CGI15B0F_NUFOBB) != null) {
				String sql = String.format("select COUNT(*) from %1$s WHERE %2$s = 'C' and %3$s = ? ",SqlLibrary.getInstance().getFileLibraryName("CGI15B0F"),STATE_FIELD,CGI15B0F_NUFOBB);
				ps = StatementFactory.newReadOnlyPreparedStatement(sql);
				ps.setBigDecimal(1, new BigDecimal(element.get(CGI15B0F_NUFOBB).toString()));
				rs =  ps.executeQuery();
				while(rs.next()){
					exist =  rs.getInt(1) != 0;  
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			StatementFactory.close(rs,ps);
		}
		return exist;
	}
	
	private void reloadForm() {
		// Does nothing unless the form view is open in the active page. Unsaved form edits are
		// protected by the same reload prompt used for the grid.
		IViewPart view = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView(DeclarationIntentLettersSendReceiveFormView.ID);
		if ( view != null){
			DeclarationIntentLettersSendReceiveFormView decIntLet = (DeclarationIntentLettersSendReceiveFormView) view;
			if (!decIntLet.isDirty() || UIUtils.showReloadMessageBox(viewer.getGrid().getShell()) == SWT.OK){
				IStructuredSelection ss = (IStructuredSelection) viewer.getSelection();
				Object[] objs = ss.toArray();
				if (objs.length > 0) {
					SimpleRecord record = (SimpleRecord) objs[0];
					// The form is keyed by the letter/correction flag and the progressive number
					// of the first highlighted row. abilField runs after loadData.
					decIntLet.setValLoadData(String.valueOf(record.get(CGI15B0F_LTRTBB)), new BigDecimal(String.valueOf(record.get(CGI15B0F_NPROBB))));
					decIntLet.loadData();
					decIntLet.abilField();
				}
			}
		}
	}	
	
	/**
	 * Delivered through the EventManager registration made in createPartControl. It shows the
	 * event's error text and then reloads the grid, subject to the usual unsaved-edits prompt.
	 */
	public void observerEvents(@Observes @Annotations.DILExtractionError Annotations.DILExtractionErrorEvent event) {
      	MessageBox mb = new MessageBox(viewer.getGrid().getShell(), SWT.ICON_ERROR | SWT.OK);
		mb.setText("Errori");
		mb.setMessage(event.getErrorMessage());
		mb.open();
		ricarica();
	}

}
