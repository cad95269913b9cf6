/*
 * Shows extracted invoice-data records in a Nebula grid and runs the actions that change them:
 * suspend and restore, customs confirmation, supplier choice, re-extraction for correction and
 * resend for annulment. Records come from a content provider built from the column metadata and
 * from elementSelect, the set of rows the user has checked. That same set feeds the toolbar
 * actions and the check column. Each change goes through a utility class, then
 * CheckInvoicesData.check, then ricarica and ricaricaGridA, so this grid and the transmission view
 * both reload. Selecting a grid row pushes its key fields to the detail form and the VAT summary
 * view when they are open. The static autoInvoiceSupplier is read from a data area or a table, and
 * popup enabling, greyed rows and the errori tooltip all compare against it. createPartControl
 * must run before filterByKey or refreshActionState, because it assigns the provider and the
 * actions.
 */
package it.smi.adex.views.communicationinvoicedata;

import com.ibm.as400.access.CharacterDataArea;
import com.ibm.as400.access.QSYSObjectPathName;

import it.smi.adex.Images;
import it.smi.adex.contentproviders.communicationinvoicedata.ExtractedInvoicesDataContentProvider;
import it.smi.adex.contentproviders.generics.GenericsContentProvider;
import it.smi.adex.data.ColumnMetadata;
import it.smi.adex.data.DataType;
import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.enums.TipoManutenzione;
import it.smi.adex.installation.galileoversions.AbstractInstaller;
import it.smi.adex.utils.UIUtils;
import it.smi.adex.utils.communicationInvoiceData.CheckInvoicesData;
import it.smi.adex.utils.communicationInvoiceData.ExtractedInvoicesDataUtils;
import it.smi.adex.utils.communicationInvoiceData.InvoicesDataExtractor;
import it.smi.adex.utils.communicationInvoiceData.Message;
import it.smi.adex.widgets.GridCellLabelProvider;
import it.smi.adex.widgets.GridWrapper;
import it.smi.adex.widgets.QueryColumnTrackerManager;
import it.smi.palmax.connection.ConnectionFactory;
import it.smi.palmax.event.EventManager;
import it.smi.palmax.remoting.iseries.connection.IConnectionISeries;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.eclipse.e4.xwt.XWT;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.nebula.jface.gridviewer.CheckEditingSupport;
import org.eclipse.nebula.jface.gridviewer.GridTableViewer;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

/**
 * Workbench view part. The grid, the checked-row set and the toolbar actions all live in one
 * instance; the self-invoice supplier, version and images are static and shared.
 */
public class ExtractedInvoicesDataView extends ViewPart {
	public static final String ID = "it.smi.adex.v.ExtractedInvoicesData";
	
	private static final Logger log = Logger.getLogger(ExtractedInvoicesDataView.class);
	
	// Campi costanti
	private static final String FLSEL = "FLSEL";
	/**
	 * These constants serve both as column field names in Metadata and as the keys used to read
	 * values from each SimpleRecord, so the two must stay identical.
	 */
	public static final String CGDTC00F_DOGACC = "DOGACC";
	private static final String ANOMALY = "ANOMALY";
	public static final String STATE_FIELD_C = "STATCC";
	public static final String DOC_INV = "DOC_INV";
	public static final String CGDTC00F_MANUCC = "MANUCC";
	public static final String CGDTC00F_CONTCC = "CONTCC";
	public static final String CGDTC00F_FRFOCC = "FRFOCC";
	public static final String CGDTC00F_RETTCC = "RETTCC";
	public static final String CGDTC00F_ANNUCC = "ANNUCC";
	public static final String ANNUCC_NUM = "ANNUCC_NUM";
	public static final String CGDTC00F_DTDCCC = "DTDCCC";
	public static final String CGDTC00F_NDOCCC = "NDOCCC";
	public static final String CGDTC00F_DTRGCC = "DTRGCC";
	public static final String CGDTC00F_ESIGCC = "ESIGCC";
	public static final String CGDTC00F_TPGICC = "TPGICC";
	public static final String CGDTC00F_AAPRCC = "AAPRCC";
	public static final String CGDTC00F_NONPCC = "NONPCC";
	public static final String CGDTC00F_NPROCC = "NPROCC";
	public static final String CGDTC00F_IDFICC = "IDFICC";
	public static final String CGDTC00F_POSICC = "POSICC";
	public static final String CGDTC00F_ANNOCC = "ANNOCC";
	public static final String CGDTC00F_MESECC = "MESECC";
	public static final String CGDTC00F_TPIVCC = "TPIVCC";
	public static final String CGDTC00F_PROGCC = "PROGCC";
	public static final String A_DOG = "A_DOG";
	public static final String CGDTC00F_CDFRCC = "CDFRCC";
	public static final String CGDTC00F_CAUSCC = "CAUSCC";
	public static final String CGDTC00F_TPINCC = "TPINCC";
	public static final String DESC_CLIFOR = "DESC_CLIFOR";
	public static final String COD_ISO = "COD_ISO";
	public static final String PARTITA_IVA = "PARTITA_IVA";
	public static final String COD_FISC = "COD_FISC";
	public static final String TIPO_DOC = "TIPO_DOC";
	public static final String CGDTB00F_CLFOBB = "CLFOBB";
	public static final String ERROBB = "ERROBB";
	public static final String ERROCC = "ERROCC";
	public static final String STATE_FIELD_B = "STATBB";
	public static final String ANOMALY_DD = "ANOMALY_DD";
	public static final String ANOMALY_DD_WORK = "ANOMALY_DD_WORK";
	public static final String ANOMALY_DD_WORK2 = "ANOMALY_DD_WORK2";
	public static final String CGDTC00F_IDFOCC = "IDFOCC";
	public static final String CGDTC00F_POSOCC = "POSOCC";
	public static final String CGDTC00F_TOTACC = "TOTACC";
	public static final String CGDTC00F_NMFLCC = "NMFLCC";

	/**
	 * Rows the user has checked. It is distinct from the grid's highlighted selection. The content
	 * provider and the extractor calls receive the same set. Membership depends on SimpleRecord
	 * equals and hashCode, and the copy and resend actions clear the set once they have run.
	 */
	private final HashSet<SimpleRecord> elementSelect = new HashSet<>();

	/**
	 * Assigned in createPartControl; it stays null if its constructor throws SQLException.
	 */
	private ExtractedInvoicesDataContentProvider provider;
	private GridTableViewer viewer;

	/**
	 * Cached reference to the VAT summary view. filterProvidedTotalView looks it up again when the
	 * cache no longer matches the open view.
	 */
	private IViewPart totalView = null;

	/**
	 * Kept as fields so refreshActionState and filterByKey can change their enabled state after
	 * creation.
	 */
	private RefreshAction refAction;
	private ShowSuspendedAction showSuspendedAction;
	private ShowAnomalyAction showAnomalyAction;

	/**
	 * Enabled or disabled by filterByKey according to send type and state.
	 */
	private CopyForReplacementAction crAction;
	private ResendAction rsAction;

	/**
	 * Title and text of the message shown when a toolbar action runs with no checked rows.
	 */
	private static final String titleMessageDialog = "Errori";
	private static final String noSelection = "Selezionare con il check almeno un record.";

	/**
	 * Holds the last SQL text used by autoInvoice, so its error logs can include it.
	 */
	private static String selectAutoInvoiceSupplier = "";
	/**
	 * Account code of the extra-EU self-invoice supplier. The empty string means none was found.
	 * It is static so the static errori method can read it, and it is refreshed on each ricarica.
	 */
	private static String autoInvoiceSupplier = "";

	private static String type = "";

	/**
	 * Set by retrievingGalileoVersion; it stays null when that lookup fails.
	 */
	private static AbstractInstaller.SmiVersion galileoVersion = null;
	
	// Immagini
	private static Image anomalyImage = Images.getDescriptor("icons/anomaly.gif").createImage();
	/**
	 * Each image is created once, when the class is loaded, and every instance of the view shares
	 * it.
	 */
	private static Image suspendImage = Images.getDescriptor("icons/sospendi.gif").createImage();
	private static Image modifyImage = Images.getDescriptor("icons/pencil.png").createImage();
	private static Image manImage = Images.getDescriptor("icons/user.gif").createImage();
	private static Image rubberImage = Images.getDescriptor("icons/clear.gif").createImage();
	private static Image restoreImage = Images.getDescriptor("icons/resume.gif").createImage();
	private static Image selectImage = Images.getDescriptor("icons/visible.gif").createImage();
	private static Image deSelectImage = Images.getDescriptor("icons/invisible.gif").createImage();
	private static Image confirmImage = Images.getDescriptor("icons/tick_green_big.gif").createImage();
	private static Image renameImage = Images.getDescriptor("icons/configure.png").createImage();
	private static Image  medalImage = Images.getDescriptor("icons/medal-bronze-red-premium.png").createImage();
	private static Image informationImage = Images.getDescriptor("icons/infoIconGrey.png").createImage();
	
	
	/**
	 * Builds the grid, the popup menu, the columns, the provider and the toolbar, in this order.
	 * The provider must exist before setLabelProvider, because every label provider receives it.
	 * The actions must exist before refreshActionState and before any filterByKey call.
	 */
	@Override
	public void createPartControl(Composite parent) {

		// Removed again in dispose.
		EventManager.registerObserver(this);

		Control context = UIUtils.createWidgetFromXWT(parent, getClass());
		// The grid widget is found by the name "table" in the XWT layout created for this class.
		final Grid table = (Grid) XWT.findElementByName(context, "table");
		viewer = new GridTableViewer(table);
		// With hash lookup the viewer finds items through element equals and hashCode, which the
		// update(objs, null) calls below rely on.
		viewer.setUseHashlookup(true);
		// Fills autoInvoiceSupplier before the popup listener and the label providers compare rows
		// against it.
		retrievingAutoInvoiceSupplier();
		
		// creazione del menu POPUP
		Menu menuPopup = new Menu(viewer.getControl());
		viewer.getControl().setMenu(menuPopup);

		// Turns on JFace tooltip support for the viewer's cells.
		ColumnViewerToolTipSupport.enableFor(viewer);

		MenuItem popupSel = new MenuItem(menuPopup, SWT.NONE);
		popupSel.setText("Seleziona");
		popupSel.setImage(selectImage);
		popupSel.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {

				// Adds the highlighted rows to the checked set. update then redraws them, because
				// the check column is drawn from membership in elementSelect.
				IStructuredSelection ss = (IStructuredSelection) viewer.getSelection();
				Object[] objs = ss.toArray();
				for (Object o : objs) {
					elementSelect.add((SimpleRecord) o);
				}
				viewer.update(objs, null);
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {

			}
		});

		MenuItem popupDes = new MenuItem(menuPopup, SWT.NONE);
		popupDes.setText("Deseleziona");
		popupDes.setImage(deSelectImage);
		popupDes.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {

				IStructuredSelection ss = (IStructuredSelection) viewer.getSelection();
				Object[] objs = ss.toArray();
				for (Object o : objs) {
					// Removes the highlighted rows from the checked set; rows not in it are
					// ignored by remove.
					elementSelect.remove(o);
				}
				viewer.update(objs, null);
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {

			}
		});

		MenuItem popupSospendi = new MenuItem(menuPopup, SWT.NONE);
		popupSospendi.setText("Sospendi");
		popupSospendi.setImage(suspendImage);
		popupSospendi.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {

				// The dialog is only opened before the blocking call and closed after it. No
				// runnable is passed, so the work runs on the UI thread.
				ProgressMonitorDialog monitor = new ProgressMonitorDialog(Display.getCurrent().getActiveShell());
				monitor.open();

				// true selects suspension; the Ripristina item passes false for restore.
				sospendiRipristinaDocumento(true);

				monitor.close();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {

			}
		});

		MenuItem popupRipristina = new MenuItem(menuPopup, SWT.NONE);
		popupRipristina.setText("Ripristina");
		popupRipristina.setImage(restoreImage);
		popupRipristina.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {

				ProgressMonitorDialog monitor = new ProgressMonitorDialog(Display.getCurrent().getActiveShell());
				monitor.open();

				sospendiRipristinaDocumento(false);

				monitor.close();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {

			}
		});

		final MenuItem popupConfermaDoganaEstratta = new MenuItem(menuPopup, SWT.NONE);
		popupConfermaDoganaEstratta.setText("Conferma dogana estratta");
		popupConfermaDoganaEstratta.setImage(confirmImage);
		popupConfermaDoganaEstratta.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {

				confermaDoganaEstratta(true);

			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {

			}
		});

		final MenuItem popupSelezionaFornitoreBollaDoganale = new MenuItem(menuPopup, SWT.NONE);
		popupSelezionaFornitoreBollaDoganale.setText("Seleziona fornitore bolla doganale");
		popupSelezionaFornitoreBollaDoganale.setImage(modifyImage);
		popupSelezionaFornitoreBollaDoganale.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {

				IStructuredSelection ss = (IStructuredSelection) viewer.getSelection();
				// Only the first highlighted row is used. menuShown disables this item on an empty
				// selection, so index 0 exists when it can be clicked.
				Object obj = ss.toArray()[0];

				if (obj instanceof SimpleRecord) {
					SimpleRecord record = (SimpleRecord) obj;
					// Passes the record's keys: year, month, send type, progressive, journal, year
					// prefix, operation number and annulment number. Then come the two booleans,
					// then the error and maintenance codes. The booleans are true,false here and
					// false,true in the self-invoice item, and that pair is the only difference
					// between the two calls.
					SelectSupplierBillOfEntryDialog SelezionaFornitoreBollaDoganaleDialog = new SelectSupplierBillOfEntryDialog(Display.getCurrent().getActiveShell(), new BigDecimal(String.valueOf(record.get(CGDTC00F_ANNOCC))), new BigDecimal(String.valueOf(record.get(CGDTC00F_MESECC))), String.valueOf(record.get(CGDTC00F_TPIVCC)), new BigDecimal(String.valueOf(record.get(CGDTC00F_PROGCC))), String.valueOf(record.get(CGDTC00F_TPGICC)), String.valueOf(record.get(CGDTC00F_AAPRCC)), new BigDecimal(String.valueOf(record.get(CGDTC00F_NONPCC))), new BigDecimal(String.valueOf(record.get(ANNUCC_NUM))), true, false, String.valueOf(record.get(ERROCC)), String.valueOf(record.get(CGDTC00F_MANUCC)));
					SelezionaFornitoreBollaDoganaleDialog.create();
					// The dialog's return value is ignored, so the check and both reloads below
					// run however the dialog was closed.
					SelezionaFornitoreBollaDoganaleDialog.open();

					// Restricts the check to this one document using the DD-suffixed key columns.
					// String keys are quoted and numeric ones are not. Example: journal V, prefix
					// 24, operation 15 and annulment 0 give " AND TPGIDD = 'V' AND AAPRDD = '24'
					// AND NONPDD = 15 AND ANNUDD = 0".
					String whereAgg = "" + " AND TPGIDD = '" + String.valueOf(record.get(CGDTC00F_TPGICC)) + "'" + " AND AAPRDD = " + "'" + String.valueOf(record.get(CGDTC00F_AAPRCC)) + "'" + " AND NONPDD = " + String.valueOf(record.get(CGDTC00F_NONPCC)) + " AND ANNUDD = " + String.valueOf(record.get(ANNUCC_NUM));
					// The month value is passed in both the third and the fourth position.
					CheckInvoicesData.check(String.valueOf(record.get(CGDTC00F_ANNOCC)), String.valueOf(record.get(CGDTC00F_MESECC)), String.valueOf(record.get(CGDTC00F_MESECC)), String.valueOf(record.get(CGDTC00F_TPIVCC)), String.valueOf(record.get(CGDTC00F_PROGCC)), whereAgg, false);

					// Reloads this grid first, then the transmission view.
					ricarica();
					ricaricaGridA();
				}

			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {

			}
		});
		
		final MenuItem popupSelezionaFornitoreAutofattura = new MenuItem(menuPopup, SWT.NONE);
		popupSelezionaFornitoreAutofattura.setText("Seleziona fornitore autofattura extra-cee");
		popupSelezionaFornitoreAutofattura.setImage(modifyImage);
		popupSelezionaFornitoreAutofattura.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {

				IStructuredSelection ss = (IStructuredSelection) viewer.getSelection();
				Object obj = ss.toArray()[0];

				if (obj instanceof SimpleRecord) {
					SimpleRecord record = (SimpleRecord) obj;
					SelectSupplierBillOfEntryDialog SelezionaFornitoreAutofatturaDialog = new SelectSupplierBillOfEntryDialog(Display.getCurrent().getActiveShell(), new BigDecimal(String.valueOf(record.get(CGDTC00F_ANNOCC))), new BigDecimal(String.valueOf(record.get(CGDTC00F_MESECC))), String.valueOf(record.get(CGDTC00F_TPIVCC)), new BigDecimal(String.valueOf(record.get(CGDTC00F_PROGCC))), String.valueOf(record.get(CGDTC00F_TPGICC)), String.valueOf(record.get(CGDTC00F_AAPRCC)), new BigDecimal(String.valueOf(record.get(CGDTC00F_NONPCC))), new BigDecimal(String.valueOf(record.get(ANNUCC_NUM))), false, true, String.valueOf(record.get(ERROCC)), String.valueOf(record.get(CGDTC00F_MANUCC)));
					SelezionaFornitoreAutofatturaDialog.create();
					SelezionaFornitoreAutofatturaDialog.open();

					String whereAgg = "" + " AND TPGIDD = '" + String.valueOf(record.get(CGDTC00F_TPGICC)) + "'" + " AND AAPRDD = " + "'" + String.valueOf(record.get(CGDTC00F_AAPRCC)) + "'" + " AND NONPDD = " + String.valueOf(record.get(CGDTC00F_NONPCC)) + " AND ANNUDD = " + String.valueOf(record.get(ANNUCC_NUM));
					CheckInvoicesData.check(String.valueOf(record.get(CGDTC00F_ANNOCC)), String.valueOf(record.get(CGDTC00F_MESECC)), String.valueOf(record.get(CGDTC00F_MESECC)), String.valueOf(record.get(CGDTC00F_TPIVCC)), String.valueOf(record.get(CGDTC00F_PROGCC)), whereAgg, false);

					ricarica();
					ricaricaGridA();
				}

			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {

			}
		});
	
		// Enablement is recomputed each time the popup opens, from every highlighted row.
		menuPopup.addMenuListener(new MenuListener() {

			@Override
			public void menuHidden(MenuEvent e) {

			}

			@Override
			public void menuShown(MenuEvent e) {

				IStructuredSelection ss = (IStructuredSelection) viewer.getSelection();
				Object[] objs = ss.toArray();

				// Becomes true when any highlighted row has send type "G". The block after the
				// loop then overrides every other decision.
				boolean dispopup = false;
				
				if (objs.length != 0) {
					// Verifico se presenti record confermati
					boolean hasConfirmed = false;
					// Verifico se presenti record inviati
					boolean hasSent = false;
					// Verifico se presenti record sospesi
					boolean hasSuspended = false;
					boolean hasNotSuspended = false;
					// Verifico se presenti fatture doganali
					boolean hasIsBillOfEntry = false;
					boolean hasNotIsBillOfEntry = false;
					// Verifico se presenti fornitore autofatture
					boolean hasAutoInvoice = false;
					boolean hasNotAutoInvoice = false;
					// Verifico se presenti record non selezionabili
					boolean hasNotSelectable = false;

					// The flags accumulate across rows, so a mixed selection can disable items
					// that each row alone would allow.
					for (Object obj : objs) {

						SimpleRecord sr = (SimpleRecord) obj;

						if(sr.get(CGDTC00F_TPIVCC).equals("G")) {
							dispopup = true;
						} else {
							// Any exception while reading a row is caught below and ignored. That
							// row then leaves the flags and menu states as earlier rows set them.
							try{
								if (sr.get(STATE_FIELD_C).equals("C"))
									hasConfirmed = true;
								if (sr.get(STATE_FIELD_C).equals("I"))
									hasSent = true;
								if (TipoManutenzione.fromString((String) sr.get(CGDTC00F_MANUCC)).isSospeso())
									hasSuspended = true;
								else
									hasNotSuspended = true;
								// DOGACC holds a Boolean; equals(true) autoboxes the literal, so
								// only Boolean.TRUE matches.
								if (sr.get(CGDTC00F_DOGACC).equals(true))
									hasIsBillOfEntry = true;
								else
									hasNotIsBillOfEntry = true;
								// A row counts as a self-invoice when its account equals the
								// supplier code loaded into autoInvoiceSupplier.
								if (sr.get(CGDTC00F_CONTCC).equals(autoInvoiceSupplier))
									hasAutoInvoice = true;
								else
									hasNotAutoInvoice = true;

								PreparedStatement ps = null;
								ResultSet rs = null;
								String sql = "";

								try {
									sql = "SELECT NOIXCHKF FROM " + SqlLibrary.getInstance().getFileLibraryName("FTPSET55F");

									ps = StatementFactory.newReadOnlyPreparedStatement(sql);
									rs = ps.executeQuery();

									String sendType = "";

									if (rs.next()) {
										sendType = rs.getString(1);
									}

									if (sr.get(STATE_FIELD_C).toString().trim().equals("I".trim())) {
										if (sendType.equals("1")) {
										}
									}

								} catch (SQLException e1) {
									e1.printStackTrace();
								} finally {
									StatementFactory.close(rs, ps);
								}

								// A row is selectable only if it has no anomaly, A_DOG is not "A",
								// ANOMALY_DD_WORK is not "1" and its state is not "C". Once one
								// row fails, hasNotSelectable stays true. With rows [ok, anomaly,
								// ok], the third row therefore still leaves Seleziona and
								// Deseleziona disabled.
								if((boolean)sr.get(ANOMALY) == false && !sr.get(A_DOG).equals("A") && !sr.get(ANOMALY_DD_WORK).equals("1") && !((String) sr.get(STATE_FIELD_C)).equals("C")) {
									popupSel.setEnabled(!hasNotSelectable);
									popupDes.setEnabled(!hasNotSelectable);
								} else {
									hasNotSelectable = true;
									popupSel.setEnabled(false);
									popupDes.setEnabled(false);
								}
								
								// Customs items need every row seen so far to be a customs
								// document. A single non-customs row disables them.
								popupSelezionaFornitoreBollaDoganale.setEnabled(hasIsBillOfEntry && !hasNotIsBillOfEntry);
								
								popupConfermaDoganaEstratta.setEnabled(hasIsBillOfEntry && !hasNotIsBillOfEntry);
								
								// The same rule applies to self-invoice rows and the self-invoice
								// supplier item.
								popupSelezionaFornitoreAutofattura.setEnabled(hasAutoInvoice && !hasNotAutoInvoice);
								
								// Confirmed ("C") or sent ("I") rows block all three supplier and
								// customs items.
								if (hasConfirmed || hasSent) {
									popupSelezionaFornitoreBollaDoganale.setEnabled(false);
									popupConfermaDoganaEstratta.setEnabled(false);
									popupSelezionaFornitoreAutofattura.setEnabled(false);
								}
								
							} catch (Exception ex) {
								
							}
						}

					}
					// Sospendi is allowed when no row is suspended, and Ripristina only when all
					// rows are. With one suspended row and one not, both stay disabled.
					if (!hasConfirmed && !hasSent) {
						popupSospendi.setEnabled(!hasSuspended);
						popupRipristina.setEnabled(hasSuspended && !hasNotSuspended);
					} else {
						popupSospendi.setEnabled(false);
						popupRipristina.setEnabled(false);
					}
				} else {
					popupSel.setEnabled(false);
					popupDes.setEnabled(false);
					popupSospendi.setEnabled(false);
					popupRipristina.setEnabled(false);
					popupSelezionaFornitoreBollaDoganale.setEnabled(false);
					popupSelezionaFornitoreAutofattura.setEnabled(false);
					popupConfermaDoganaEstratta.setEnabled(false);
				}
				
				// Rows of send type "G" allow only selecting and deselecting.
				if(dispopup) {
					popupSel.setEnabled(true);
					popupDes.setEnabled(true);
					popupSospendi.setEnabled(false);
					popupRipristina.setEnabled(false);
					popupSelezionaFornitoreBollaDoganale.setEnabled(false);
					popupSelezionaFornitoreAutofattura.setEnabled(false);
					popupConfermaDoganaEstratta.setEnabled(false);
				}
			}
		});

		// Every field key added here is the same key the rest of the view reads from SimpleRecord.
		// The provider receives this same Metadata instance.
		final Metadata M = new Metadata();

		GridWrapper gw = new GridWrapper(viewer, M);

		M.add(new ColumnMetadata("Selezione", FLSEL, DataType.BOOL, true, false, Boolean.FALSE, false, false, 80));
		M.add(new ColumnMetadata("Anomalia", ANOMALY, DataType.BOOL, false, true, Boolean.FALSE, false, false, 80));
		M.add(new ColumnMetadata("Anomalia riepilogo IVA", ANOMALY_DD, DataType.BOOL, false, false, Boolean.FALSE, false, false, 170));
		M.add(new ColumnMetadata("Documento dogana", CGDTC00F_DOGACC, DataType.BOOL, false, true, Boolean.FALSE, false, false, 150));
		M.add(new ColumnMetadata("Tipo conto", CGDTB00F_CLFOBB, DataType.STRING, false, true, null, false, false, 100));
		M.add(new ColumnMetadata("Conto", CGDTC00F_CONTCC, DataType.STRING, true, true, null, false, false, 120));
		M.add(new ColumnMetadata("Descrizione conto", DESC_CLIFOR, DataType.STRING, false, true, null, false, false, 180));
		M.add(new ColumnMetadata("Codice Iso", COD_ISO, DataType.STRING, false, true, null, false, false, 100));
		M.add(new ColumnMetadata("Partita Iva", PARTITA_IVA, DataType.STRING, false, true, null, false, false, 120));
		M.add(new ColumnMetadata("Codice fiscale", COD_FISC, DataType.STRING, false, true, null, false, false, 150));
		M.add(new ColumnMetadata("Conto dogana", CGDTC00F_FRFOCC, DataType.STRING, true, true, null, false, false, 180));
		M.add(new ColumnMetadata("Documento inviato", DOC_INV, DataType.BOOL, false, true, Boolean.FALSE, false, false, 150));
		M.add(new ColumnMetadata("Documento rettificato", CGDTC00F_RETTCC, DataType.BOOL, false, true, Boolean.FALSE, false, false, 170));
		M.add(new ColumnMetadata("Documento annullato", CGDTC00F_ANNUCC, DataType.BOOL, false, true, Boolean.FALSE, false, false, 170));
		M.add(new ColumnMetadata("Tipo documento", TIPO_DOC, DataType.STRING, false, true, null, false, false, 150));
		M.add(new ColumnMetadata("Data documento", CGDTC00F_DTDCCC, DataType.DATE,  false, true, null, false, false,140));
		M.add(new ColumnMetadata("Numero documento", CGDTC00F_NDOCCC, DataType.STRING,  false, true, null, false, false, 150));
		M.add(new ColumnMetadata("Data registrazione", CGDTC00F_DTRGCC, DataType.DATE,  false, true, null, false, false, 150));
		M.add(new ColumnMetadata("Esigibilità IVA", CGDTC00F_ESIGCC, DataType.STRING,  false, true, null, false, false, 150));
		M.add(new ColumnMetadata("Giornale IVA", CGDTC00F_TPGICC, DataType.STRING,  false, true, null, false, false, 100));
		M.add(new ColumnMetadata("Prefisso anno", CGDTC00F_AAPRCC, DataType.STRING,  false, true, null, false, false, 100));
		M.add(new ColumnMetadata("Numero operazione", CGDTC00F_NONPCC, DataType.DECIMAL,  false, true, null, false, false, 150));
		M.add(new ColumnMetadata("Numero protocollo", CGDTC00F_NPROCC, DataType.DECIMAL,  false, true, null, false, false, 150));
		M.add(new ColumnMetadata("Nome file inviato", CGDTC00F_NMFLCC, DataType.STRING,  false, true, null, false, false, 265));
		M.add(new ColumnMetadata("Codice fornitura", CGDTC00F_CDFRCC, DataType.STRING,  false, true, null, false, false, 235));
		M.add(new ColumnMetadata("Codice invio SDI", CGDTC00F_IDFICC, DataType.STRING, false, true, null, false, false, 150));
		M.add(new ColumnMetadata("Posizione fattura", CGDTC00F_POSICC, DataType.STRING, false, true, null, false, false, 140));
		M.add(new ColumnMetadata("Anno", CGDTC00F_ANNOCC, DataType.DECIMAL, false, true, null, false, true, 120));
		M.add(new ColumnMetadata("Mese", CGDTC00F_MESECC, DataType.DECIMAL, false, true, null, false, true, 120));
		M.add(new ColumnMetadata("Tipo invio", CGDTC00F_TPIVCC, DataType.STRING, false, true, null, false, true, 80));
		M.add(new ColumnMetadata("Progressivo invio", CGDTC00F_PROGCC, DataType.DECIMAL, false, true, null, false, true, 80));
		M.add(new ColumnMetadata("Stato C", STATE_FIELD_C, DataType.STRING, false, true, null, false, true, 80));
		M.add(new ColumnMetadata("Record manutenzionato", CGDTC00F_MANUCC, DataType.STRING, false, true, null, false, true, 80));
		M.add(new ColumnMetadata("Anomalia dogana", A_DOG, DataType.STRING, false, true, null, false, true, 80));
		M.add(new ColumnMetadata("Errorib", ERROBB, DataType.STRING, false, true, null, false, true, 120));
		M.add(new ColumnMetadata("Erroric", ERROCC, DataType.STRING, false, true, null, false, true, 120));
		M.add(new ColumnMetadata("Stato B", STATE_FIELD_B, DataType.STRING, false, true, null, false, true, 80));
		// ANNUCC_NUM is the numeric annulment value passed as a key to dialogs, checks and
		// filters. CGDTC00F_ANNUCC is the boolean shown as a check.
		M.add(new ColumnMetadata("Documento annullato", ANNUCC_NUM, DataType.DECIMAL, false, true, null, false, true, 80));
		M.add(new ColumnMetadata("Causale", CGDTC00F_CAUSCC, DataType.STRING, false, true, null, false, true, 80));
		M.add(new ColumnMetadata("Anomalia DD", ANOMALY_DD_WORK, DataType.STRING, false, true, null, false, true, 200));
		M.add(new ColumnMetadata("Tipo di invio", CGDTC00F_TPINCC, DataType.STRING, false, true, null, false, true, 80));
		M.add(new ColumnMetadata("Codice invio SDI OLD", CGDTC00F_IDFOCC, DataType.STRING, false, true, null, false, true, 150));
		M.add(new ColumnMetadata("Posizione fattura OLD", CGDTC00F_POSOCC, DataType.STRING, false, true, null, false, true, 140));
		M.add(new ColumnMetadata("Totale documento", CGDTC00F_TOTACC, DataType.DECIMAL, false, true, null, false, true, 140));
		M.add(new ColumnMetadata("Anomalia DD 2", ANOMALY_DD_WORK2, DataType.STRING, false, true, null, false, true, 200));
		
		// The provider shares elementSelect with this view. On SQLException the trace is printed
		// and provider stays null.
		try {
			this.provider = new ExtractedInvoicesDataContentProvider(M, elementSelect);
		} catch (SQLException e1) {
			e1.printStackTrace();
		}

		// Toggling the selection check edits elementSelect directly rather than the record.
		gw.setEditor(FLSEL, new CheckEditingSupport(viewer) {

			@Override
			public void setValue(Object element, Object value) {

				// Suspended rows, and rows whose state C is "A", ignore the toggle and stay out of
				// the set.
				SimpleRecord elem = (SimpleRecord) element;
				/** 
				 * controllo se il record è sospeso 
				 * oppure se è stato estratto in annullamento.
				 * in questi casi non è possibile impostare la selezione 
				 */
				if (TipoManutenzione.fromString((String) elem.get(CGDTC00F_MANUCC)).isSospeso() || ((String) elem.get(STATE_FIELD_C)).equals("A")){
					return;
				} else {
					if ((Boolean) value){
						elementSelect.add(elem);
					} else
						elementSelect.remove(elem);
				}
			}

		});
		// These check editors never store the new value; they only redraw the row. A click
		// therefore shows the record's unchanged value again.
		gw.setEditor(ANOMALY, new CheckEditingSupport(viewer) {

			@Override
			public void setValue(Object element, Object value) {

				viewer.update(element, null);
			}

		});
		gw.setEditor(DOC_INV, new CheckEditingSupport(viewer) {

			@Override
			public void setValue(Object element, Object value) {

				viewer.update(element, null);
			}

		});
		gw.setEditor(CGDTC00F_RETTCC, new CheckEditingSupport(viewer) {

			@Override
			public void setValue(Object element, Object value) {

				viewer.update(element, null);
			}

		});
		gw.setEditor(CGDTC00F_ANNUCC, new CheckEditingSupport(viewer) {

			@Override
			public void setValue(Object element, Object value) {

				viewer.update(element, null);
			}

		});
		gw.setEditor(CGDTC00F_DOGACC, new CheckEditingSupport(viewer) {

			@Override
			public void setValue(Object element, Object value) {

				viewer.update(element, null);
			}

		});
		gw.setEditor(ANOMALY_DD, new CheckEditingSupport(viewer) {

			@Override
			public void setValue(Object element, Object value) {

				viewer.update(element, null);
			}

		});


		// true installs GridCellCheckProvider for check-style columns; false installs a plain
		// GridCellLabelProvider.
		setLabelProvider(M, gw, FLSEL, true);
		setLabelProvider(M, gw, ANOMALY, true);
		setLabelProvider(M, gw, CGDTB00F_CLFOBB, false);
		setLabelProvider(M, gw, CGDTC00F_CONTCC, false);
		setLabelProvider(M, gw, CGDTC00F_FRFOCC, false);
		setLabelProvider(M, gw, DESC_CLIFOR, false);
		setLabelProvider(M, gw, COD_ISO, false);
		setLabelProvider(M, gw, PARTITA_IVA, false);
		setLabelProvider(M, gw, COD_FISC, false);
		setLabelProvider(M, gw, TIPO_DOC, false);
		setLabelProvider(M, gw, DOC_INV, true);
		setLabelProvider(M, gw, CGDTC00F_DOGACC, true);
		setLabelProvider(M, gw, CGDTC00F_RETTCC, true);
		setLabelProvider(M, gw, CGDTC00F_ANNUCC, true);
		setLabelProvider(M, gw, ANNUCC_NUM, false);
		setLabelProvider(M, gw, CGDTC00F_DTDCCC, false);
		setLabelProvider(M, gw, CGDTC00F_NDOCCC, false);
		setLabelProvider(M, gw, CGDTC00F_DTRGCC, false);
		setLabelProvider(M, gw, CGDTC00F_ESIGCC, false);
		setLabelProvider(M, gw, CGDTC00F_TPGICC, false);
		setLabelProvider(M, gw, CGDTC00F_AAPRCC, false);
		setLabelProvider(M, gw, CGDTC00F_NONPCC, false);
		setLabelProvider(M, gw, CGDTC00F_NPROCC, false);
		setLabelProvider(M, gw, CGDTC00F_IDFICC, false);
		setLabelProvider(M, gw, CGDTC00F_POSICC, false);
		setLabelProvider(M, gw, A_DOG, false);
		setLabelProvider(M, gw, ERROBB, false);
		setLabelProvider(M, gw, ERROCC, false);
		setLabelProvider(M, gw, CGDTC00F_CAUSCC, false);
		setLabelProvider(M, gw, CGDTC00F_TPINCC, false);
		setLabelProvider(M, gw, ANOMALY_DD, true);
		setLabelProvider(M, gw, ANOMALY_DD_WORK, false);
		setLabelProvider(M, gw, CGDTC00F_TOTACC, false);

		// Set after the editors and label providers are registered on the wrapper.
		viewer.setContentProvider(provider);		

		// adding command to the menubar

		IToolBarManager tbm = getViewSite().getActionBars().getToolBarManager();

		// RefreshAction overrides isEnabled to depend on the grid's item count.
		refAction = new RefreshAction();
		tbm.add(refAction);
		
		showSuspendedAction = new ShowSuspendedAction();
		tbm.add(showSuspendedAction);
		
		showAnomalyAction = new ShowAnomalyAction();
		tbm.add(showAnomalyAction);
		
		tbm.add(new Separator());

		// Enablement of these two actions is driven by filterByKey.
		crAction = new CopyForReplacementAction();
		tbm.add(crAction);

		rsAction = new ResendAction();
		tbm.add(rsAction);
		
		tbm.add(new Separator());

		gw.apply("D");

		QueryColumnTrackerManager tm = GridWrapper.get(viewer).getTrackerManager();
		// Opens the query column tracker; ricarica refreshes it on each reload.
		tm.setOpen(true);

		// Highlights the first row and then syncs the toolbar state with the grid contents.
		viewer.getGrid().setSelection(0);
		refreshActionState();

		// Each highlight change sends the first highlighted row's keys to the detail form and then
		// to the VAT summary view.
		viewer.getGrid().addSelectionListener(new SelectionListener(){

			@Override
			public void widgetSelected(SelectionEvent e) {

				loadDetailView();
				filterProvidedTotalView();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {


			}
		});
		refreshActionState();
	}
	
	/**
	 * Reads the DSIEXCEE data area from the library list over the current IBM i connection. The 10
	 * characters at offsets 12 to 21, trimmed, become the supplier account. It falls back to the
	 * table query in autoInvoice in two cases: the version is V80J412 and that field is blank, or
	 * anything throws, such as a data-area value shorter than 22 characters. If the version lookup
	 * failed, galileoVersion is null and the name() call throws, which also reaches the fallback.
	 */
	private static void retrievingAutoInvoiceSupplier() {

		try {
			retrievingGalileoVersion();
			//INIZIO : recupero il valore specifico impostato sulla dtaara per le autofatture dei fornitori extracee
			IConnectionISeries connection = (IConnectionISeries) ConnectionFactory.getInstance().getCurrentISeriesConnection();
			QSYSObjectPathName path = new QSYSObjectPathName("*LIBL", "DSIEXCEE", "DTAARA");
			CharacterDataArea dataArea = new CharacterDataArea(connection.getConnection(), path.getPath());
			String mainSupplier = dataArea.read();
			autoInvoiceSupplier = mainSupplier.substring(12, 22).trim();

			if(galileoVersion.name().equals("V80J412") && autoInvoiceSupplier.equals("")) {
				autoInvoice();
			} 
			//FINE : recupero il valore specifico impostato sulla dtaara per le autofatture dei fornitori extracee
		} catch(Exception ex) {
			autoInvoice();
		}
	}
	
	/**
	 * Takes CODCLI from the first FTPAE55F row flagged FORNAUTEC = 'S'. autoInvoiceSupplier is
	 * reset to "" only after the query runs, so no matching row gives "". A failure while
	 * preparing the statement leaves the previous value in place. Errors are logged with the SQL
	 * text.
	 */
	private static String autoInvoice() {
		
		selectAutoInvoiceSupplier = "SELECT CODCLI FROM " + SqlLibrary.getInstance().getFileLibraryName("FTPAE55F") + " WHERE FORNAUTEC = 'S'";
		
		//select conto autofattura extra-cee
		
		try (PreparedStatement psAutoInvoiceSupplier = StatementFactory.newPreparedStatement(selectAutoInvoiceSupplier);
				){
			
			try (ResultSet rsAutoInvoiceSupplier = psAutoInvoiceSupplier.executeQuery();){

				autoInvoiceSupplier = "";

				if (rsAutoInvoiceSupplier.next()) {
					autoInvoiceSupplier = rsAutoInvoiceSupplier.getString("CODCLI");
				}

			} catch(SQLException e) {
				log.error("Errore in reperimento fornitore autofattura extra-cee: "+ e + " causato da "+selectAutoInvoiceSupplier);
			}

		}catch(SQLException e) {
			log.error("Errore in reperimento fornitore autofattura extra-cee: "+ e + " causato da "+selectAutoInvoiceSupplier);
		}

		return autoInvoiceSupplier;
	}
	
	/**
	 * With more than one highlighted row only a message is shown. Otherwise the first row's
	 * trimmed SDI send code and supply code go to the dialog. The grid reloads in both cases.
	 */
	protected void sendCheckCodeDialog() {

		IStructuredSelection ss = (IStructuredSelection) viewer.getSelection();
		Object[] objs = ss.toArray();

		if(objs.length > 1) { // Controllo se è stato selezionato più di un record in grid
			MessageBox mb = new MessageBox(Display.getCurrent().getActiveShell(), SWT.OK);
            mb.setText(this.getTitle());
            mb.setMessage(String.format("Selezionare un solo record     "));
            mb.open();
		} else {
			if(objs[0] instanceof SimpleRecord) {
				SimpleRecord record = (SimpleRecord) objs[0];
				SendCheckCodeDialog AssegnaCodiceInvio = new SendCheckCodeDialog(Display.getCurrent().getActiveShell(), String.valueOf(record.get(CGDTC00F_IDFICC)).trim(), String.valueOf(record.get(CGDTC00F_CDFRCC)).trim());
				AssegnaCodiceInvio.create();
				AssegnaCodiceInvio.open();
			}
		}

		ricarica();
	}

	/**
	 * Same selection rule as sendCheckCodeDialog, but the dialog receives the sent file name and
	 * the supply code.
	 */
	protected void renameFileSendDialog() {
		
		IStructuredSelection ss = (IStructuredSelection) viewer.getSelection();
		Object[] objs = ss.toArray();
		
		if(objs.length > 1) { // Controllo se è stato selezionato più di un record in grid
			MessageBox mb = new MessageBox(Display.getCurrent().getActiveShell(), SWT.OK);
            mb.setText(this.getTitle());
            mb.setMessage(String.format("Selezionare un solo record     "));
            mb.open();
		} else {
			if(objs[0] instanceof SimpleRecord) {
				SimpleRecord record = (SimpleRecord) objs[0];
				RenameFileSendDialog renameFileSendDialog = new RenameFileSendDialog(Display.getCurrent().getActiveShell(), String.valueOf(record.get(CGDTC00F_NMFLCC)).trim(), String.valueOf(record.get(CGDTC00F_CDFRCC)).trim());
				renameFileSendDialog.create();
				renameFileSendDialog.open();
			}
		}

		ricarica();
	}
	
	/**
	 * Applies suspend (true) or restore (false) to each highlighted record through
	 * ExtractedInvoicesDataUtils. A confirmed record ("C") only gets a message. A false result, or
	 * an exception, shows an error that includes the exception message. After the loop a single
	 * check runs on the first row's period keys with an empty extra condition. That differs from
	 * the per-document filter used in confermaDoganaEstratta.
	 */
	protected void sospendiRipristinaDocumento(boolean sospendi) {
		IStructuredSelection ss = (IStructuredSelection) viewer.getSelection();
		Object[] objs = ss.toArray();
		for (Object object : objs) {
			if (object instanceof SimpleRecord) {

				SimpleRecord record = (SimpleRecord) object;

				BigDecimal year = new BigDecimal(String.valueOf(record.get(CGDTC00F_ANNOCC)));
				BigDecimal month = new BigDecimal(String.valueOf(record.get(CGDTC00F_MESECC)));
				String type = String.valueOf(record.get(CGDTC00F_TPIVCC));
				BigDecimal prog = new BigDecimal(String.valueOf(record.get(CGDTC00F_PROGCC)));
				String tpGi = String.valueOf(record.get(CGDTC00F_TPGICC));
				String aaPr = String.valueOf(record.get(CGDTC00F_AAPRCC));
				BigDecimal nonp = new BigDecimal(String.valueOf(record.get(CGDTC00F_NONPCC)));
				BigDecimal annulment = new BigDecimal(
						String.valueOf(record.get(ANNUCC_NUM)));

				if (record.get(STATE_FIELD_C).equals("C")) {
					MessageBox mb = new MessageBox(Display.getCurrent().getActiveShell(), SWT.OK);
					mb.setText(getTitle());
					mb.setMessage(String.format("Il documento %1$s non può essere sospeso perché già confermata"));
					mb.open();
				} else {

					boolean isOk = false;

					String dettaglioErrore = "";

					try {
						isOk = ExtractedInvoicesDataUtils.sospendiRipristinaDocumento(
								sospendi, year, month, type, prog, tpGi, aaPr, nonp, annulment);
					} catch (Exception e) {
						e.printStackTrace();
						dettaglioErrore = e.getMessage();
						// A null exception message becomes "", so the dialog does not show the
						// text "null".
						if(dettaglioErrore == null) {
							dettaglioErrore = "";
						}
					}

					if (!isOk) {
						MessageBox mb = new MessageBox(Display.getCurrent().getActiveShell(), SWT.OK);
						mb.setText(this.getTitle());
						mb.setMessage("Errore durante l'operazione di sospensione/ripristina\n" + dettaglioErrore);
						mb.open();
					}

				}
			}
		}

		// Only the first row's year, month, send type and progressive are used, so the check is
		// scoped by that row's period and send.
		CheckInvoicesData.check(String.valueOf(((SimpleRecord) objs[0]).get(CGDTC00F_ANNOCC)), String.valueOf(((SimpleRecord) objs[0]).get(CGDTC00F_MESECC)), String.valueOf(((SimpleRecord) objs[0]).get(CGDTC00F_MESECC)), String.valueOf(((SimpleRecord) objs[0]).get(CGDTC00F_TPIVCC)), String.valueOf(((SimpleRecord) objs[0]).get(CGDTC00F_PROGCC)), "", false);

		ricarica();
		ricaricaGridA();
	}
	
	/**
	 * Reloads the transmission view's grid when that view is open; otherwise does nothing.
	 */
	protected void ricaricaGridA() {
		IViewPart view = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView("it.smi.adex.v.InvoicesDataTransmission");
		if(view != null) {
			InvoicesDataTransmissionView provTotView = (InvoicesDataTransmissionView) view;
			provTotView.ricarica(provTotView.getViewer());
		}
	}


	/**
	 * For each highlighted record, passes its keys, account, error and maintenance codes and
	 * customs account to ExtractedInvoicesDataUtils and shows a message on a false result. It then
	 * re-runs the check restricted to that document. Both views reload once, after the whole loop.
	 */
	protected void confermaDoganaEstratta(boolean conferma) {

		IStructuredSelection ss = (IStructuredSelection) viewer.getSelection();
		Object[] objs = ss.toArray();

		for (Object object : objs) {
			if (object instanceof SimpleRecord) {

				SimpleRecord record = (SimpleRecord) object;

				BigDecimal year = new BigDecimal(String.valueOf(record.get(CGDTC00F_ANNOCC)));
				BigDecimal month = new BigDecimal(String.valueOf(record.get(CGDTC00F_MESECC)));
				String type = String.valueOf(record.get(CGDTC00F_TPIVCC));
				BigDecimal prog = new BigDecimal(String.valueOf(record.get(CGDTC00F_PROGCC)));
				String tpGi = String.valueOf(record.get(CGDTC00F_TPGICC));
				String aaPr = String.valueOf(record.get(CGDTC00F_AAPRCC));
				BigDecimal nonp = new BigDecimal(String.valueOf(record.get(CGDTC00F_NONPCC)));
				String conto = String.valueOf(record.get(CGDTC00F_CONTCC));
				BigDecimal annulment = new BigDecimal(String.valueOf(record.get(ANNUCC_NUM)));
				String error = String.valueOf(record.get(ERROCC));
				String manu = String.valueOf(record.get(CGDTC00F_MANUCC));
				String dogana = String.valueOf(record.get(CGDTC00F_FRFOCC));

				boolean isOk = false;
				isOk = ExtractedInvoicesDataUtils.confermaDoganaEstratta(conferma, year, month, type, prog, tpGi, aaPr, nonp, conto, annulment, error, manu, dogana);

				if (!isOk) {
					MessageBox mb = new MessageBox(Display.getCurrent().getActiveShell(), SWT.OK);
					mb.setText(this.getTitle());
					mb.setMessage("Errore durante l'operazione di conferma dogana.\n");
					mb.open();
				}

				// Same per-document condition as in the supplier menu items, built from this
				// record's journal, prefix, operation and annulment values.
				String whereAgg = "" + " AND TPGIDD = '" + String.valueOf(record.get(CGDTC00F_TPGICC)) + "'" + " AND AAPRDD = " + "'" + String.valueOf(record.get(CGDTC00F_AAPRCC)) + "'" + " AND NONPDD = " + String.valueOf(record.get(CGDTC00F_NONPCC)) + " AND ANNUDD = " + String.valueOf(record.get(ANNUCC_NUM));
				CheckInvoicesData.check(String.valueOf(record.get(CGDTC00F_ANNOCC)), String.valueOf(record.get(CGDTC00F_MESECC)), String.valueOf(record.get(CGDTC00F_MESECC)), String.valueOf(record.get(CGDTC00F_TPIVCC)), String.valueOf(record.get(CGDTC00F_PROGCC)), whereAgg, false);
			}
		}

		ricarica();
		ricaricaGridA();
	}

	/**
	 * Sets the provider's period filter, then enables the two actions by send type. "" enables
	 * both, "A" and "G" disable both, and "R" allows only re-extraction; any other type leaves
	 * them as they were. State "C" then disables both. Example: type "R" with state "C" ends with
	 * both disabled. rsAction and crAction are assigned in createPartControl, so this must be
	 * called after it.
	 */
	public void filterByKey(BigDecimal year, BigDecimal month,String type, BigDecimal prog, String state) {
		provider.setFilter(year, month, type, prog);
		ExtractedInvoicesDataView.type = type;
		if(type.equals("")) {
			rsAction.setEnabled(true);
			crAction.setEnabled(true);
		} else if(type.equals("A")) {
			rsAction.setEnabled(false);
			crAction.setEnabled(false);
		} else if(type.equals("R")) {
			rsAction.setEnabled(false);
			crAction.setEnabled(true);
		} else if(type.equals("G")) {
			rsAction.setEnabled(false);
			crAction.setEnabled(false);
		}
		
		if(state.equals("C")) {
			rsAction.setEnabled(false);
			crAction.setEnabled(false);
		}
		ricarica();
	}

	/**
	 * The summary view reference is looked up again whenever the cached one is missing or no
	 * longer the open view. While that view is closed, nothing is filtered.
	 */
	private void filterProvidedTotalView(){
		// Rows in state "C" or "I" are sent to the summary view with this flag set to true.
		Boolean solaVisualizzazione = false;
		if (totalView == null || PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView("it.smi.adex.v.SummaryVAT") != totalView)
			// takes the reference of the dataTotalPart because the first time the view will open 
			totalView = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView("it.smi.adex.v.SummaryVAT");

		if(totalView != null){
			SummaryVATView totView = (SummaryVATView) totalView;

			// prendo la riga selezionata
			IStructuredSelection ss = (IStructuredSelection) viewer.getSelection();
			Object[] objs = ss.toArray();

			// An empty selection clears the summary with zero numbers, empty strings, total "0"
			// and both flags false.
			if (objs.length == 0){
				// azzerro i riferimenti del record
				totView.filterByKey(BigDecimal.ZERO, BigDecimal.ZERO, "",  BigDecimal.ZERO, "", "", BigDecimal.ZERO, BigDecimal.ZERO, "0", false, false);
			}
			else {
				SimpleRecord record = (SimpleRecord) objs[0];
				if(record != null) {
					// The last argument is true only when ESIGCC is exactly "Split payment".
					if (record.get(STATE_FIELD_C).equals("C") || record.get(STATE_FIELD_C).equals("I"))
						solaVisualizzazione = true;
					// chiamo il filtro principale
					totView.filterByKey(new BigDecimal(String.valueOf(record.get(CGDTC00F_ANNOCC))), new BigDecimal(String.valueOf(record.get(CGDTC00F_MESECC))), String.valueOf(record.get(CGDTC00F_TPIVCC)),  new BigDecimal(String.valueOf(record.get(CGDTC00F_PROGCC))), String.valueOf(record.get(CGDTC00F_TPGICC)), String.valueOf(record.get(CGDTC00F_AAPRCC)),  new BigDecimal(String.valueOf(record.get(CGDTC00F_NONPCC))),  new BigDecimal(String.valueOf(record.get(ANNUCC_NUM))), String.valueOf(record.get(CGDTC00F_TOTACC)), new Boolean(solaVisualizzazione.booleanValue()), record.get(CGDTC00F_ESIGCC).equals("Split payment"));
				}
			}
		}
	}

	/**
	 * The detail form is looked up on each call, so a form closed in the meantime is not kept. An
	 * empty selection resets the form with the no-argument setValLoadData.
	 */
	private void loadDetailView() {

		IViewPart detailView = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView(ExtractedInvoicesDataFormView.ID);

		if (detailView != null) {
			ExtractedInvoicesDataFormView detPer = (ExtractedInvoicesDataFormView) detailView;

			// take the selected row
			IStructuredSelection ss = (IStructuredSelection) viewer.getSelection();
			Object[] objs = ss.toArray();

			if (objs.length == 0) {
				detPer.setValLoadData();
				detPer.loadData();
			} else {
				SimpleRecord record = (SimpleRecord) objs[0];
				if(record!=null){
					// Sends the first row's key, customs, maintenance and state values, then
					// loadData reloads the form with them.
					detPer.setValLoadData(
							new BigDecimal(String.valueOf(record.get(CGDTC00F_ANNOCC))), 
							new BigDecimal(String.valueOf(record.get(CGDTC00F_MESECC))),
							String.valueOf(record.get(CGDTC00F_TPIVCC)), 
							new BigDecimal(String.valueOf(record.get(CGDTC00F_PROGCC))), 
							String.valueOf(record.get(CGDTC00F_TPGICC)), 
							String.valueOf(record.get(CGDTC00F_AAPRCC)), 
							new BigDecimal(String.valueOf(record.get(CGDTC00F_NONPCC))), 
							String.valueOf(record.get(CGDTC00F_FRFOCC)),
							String.valueOf(record.get(CGDTC00F_MANUCC)),
							String.valueOf(record.get(STATE_FIELD_C)),
							new BigDecimal(String.valueOf(record.get(ANNUCC_NUM))));
					detPer.loadData();
				}
			}
		}
	}
	
	/**
	 * Writes each action's isEnabled result back through setEnabled, which notifies the toolbar
	 * only when the value changes. For RefreshAction that result depends on the row count. For the
	 * two show actions it is always true. For the other two it is their stored value, so they keep
	 * whatever filterByKey set.
	 */
	public void refreshActionState(){
		// sets the buttons
		refAction.setEnabled(refAction.isEnabled());
		crAction.setEnabled(crAction.isEnabled());
		rsAction.setEnabled(rsAction.isEnabled());
		showSuspendedAction.setEnabled(showSuspendedAction.isEnabled());
		showAnomalyAction.setEnabled(showAnomalyAction.isEnabled());

	}

	/**
	 * The column index and metadata are looked up in M by field name, so the field must already
	 * have been added to M.
	 */
	private void setLabelProvider(Metadata M, GridWrapper gw, String fullfieldName,
			boolean check) {
		gw.setLabelProvider(fullfieldName, (check) ? 
				new GridCellCheckProvider(M.getMetadataIndex(fullfieldName), provider,M.getMetadata(fullfieldName)):
					new GridCellLabelProvider(M.getMetadataIndex(fullfieldName), provider,M.getMetadata(fullfieldName),"D"));
	}

	@Override
	public void setFocus() {
		// Focus goes to the grid widget itself.
		viewer.getGrid().setFocus();
	}

	/**
	 * When the provider has unsaved changes, the user must confirm before reloading. On a refusal
	 * the grid keeps its rows, but the tracker refresh, the redraw and the supplier lookup below
	 * still run. After a reload the first row is highlighted and both linked views follow it. The
	 * supplier code is re-read on each call, so a change to the data area shows up at the next
	 * reload.
	 */
	public void ricarica() {
		if (!provider.isDirty() || UIUtils.showReloadMessageBox(viewer.getGrid().getShell()) == SWT.OK) {
			GridWrapper.get(viewer).reload();
			viewer.getGrid().setSelection(0);
			filterProvidedTotalView();
			loadDetailView();
			refreshActionState();
		}
		// rigenero i tracker
		GridWrapper.get(viewer).getTrackerManager().refreshTracker();	
		viewer.getGrid().redraw();
		
		retrievingAutoInvoiceSupplier();
	}

	@Override
	public void dispose(){
		// Unregisters the observer registered in createPartControl, before the part is disposed.
		EventManager.removeObserver(this);

		super.dispose();
	}

	/**
	 * Draws check states, greyed rows, icons and tooltips for check columns. It reads
	 * elementSelect and autoInvoiceSupplier from the enclosing view.
	 */
	private class GridCellCheckProvider extends GridCellLabelProvider {

		public GridCellCheckProvider(int i, GenericsContentProvider provider,
				ColumnMetadata metadata) {
			super(i, provider, metadata, "D");
		}

		@Override
		public void update(ViewerCell cell) {

			if (cell.getElement() instanceof SimpleRecord) {
				// Fake records from the provider are left undrawn.
				if (provider.isFakeRecord((SimpleRecord)cell.getElement())) return;
				// The next statement greys the row in these cases: it is suspended; A_DOG, state C
				// or state B is "A"; the account is the self-invoice supplier; ANOMALY_DD_WORK is
				// "1"; or state C is "C".
				SimpleRecord elem = (SimpleRecord) cell.getElement();
			
				((GridItem)cell.getItem()).setGrayed(TipoManutenzione.fromString((String) elem.get(CGDTC00F_MANUCC)).isSospeso() || ((String) elem.get(A_DOG)).equals("A") || ((String) elem.get(STATE_FIELD_C)).equals("A") || ((String) elem.get(STATE_FIELD_B)).equals("A") || elem.get(CGDTC00F_CONTCC).equals(autoInvoiceSupplier) || ((String) elem.get(ANOMALY_DD_WORK)).equals("1") || ((String) elem.get(STATE_FIELD_C)).equals("C"));
	
				// Anomaly column: the icon and the column-1 tooltip appear when state C or B is
				// "A" or the account is the self-invoice supplier. The tooltip text comes from
				// errori.
				if(metadata.getFullFieldName().equals(ANOMALY)){
					String stato = (String) elem.get(STATE_FIELD_C);
					((GridItem)cell.getItem()).setChecked(position, stato.equals("A"));		
					
					if(((String) elem.get(STATE_FIELD_C)).equals("A") || ((String) elem.get(STATE_FIELD_B)).equals("A") || elem.get(CGDTC00F_CONTCC).equals(autoInvoiceSupplier)){
						cell.setImage(anomalyImage);
						((GridItem)cell.getItem()).setToolTipText(1, errori(elem.get(ERROBB), elem.get(ERROCC), elem.get(CGDTC00F_DOGACC), elem.get(CGDTC00F_FRFOCC), elem));
						} else {
							cell.setImage(null);
							((GridItem)cell.getItem()).setToolTipText(position, "");
						}
				} else if(metadata.getFullFieldName().equals(FLSEL)) {
					// The selection check shows membership in elementSelect, not a record field.
					Boolean b = elementSelect.contains(elem);
					((GridItem)cell.getItem()).setChecked(b);
				} 
	
	
				// The selection column's icon and column-0 tooltip follow the maintenance code.
				// "S" marks a row modified after extraction, "X" and "Y" a suspended row, and any
				// other value shows nothing.
				if(metadata.getFullFieldName().equals(FLSEL)) { // Gestisco solo il valore di quella colonna
					
					String manuten = (String) elem.get(CGDTC00F_MANUCC);
					
					switch (manuten) {
					case "S":
						cell.setImage(manImage);
						((GridItem)cell.getItem()).setToolTipText(0, "Riga modificata dopo l'estrazione");
						break;
					case "X":
						cell.setImage(suspendImage);
						((GridItem)cell.getItem()).setToolTipText(0, "Riga sospesa che non verrà inclusa nell'invio");
						break;
					case "Y":
						cell.setImage(suspendImage);
						((GridItem)cell.getItem()).setToolTipText(0, "Riga sospesa che non verrà inclusa nell'invio");
						break;
					default:
						cell.setImage(null);
						((GridItem)cell.getItem()).setToolTipText(0,"");
						break;
					} 
				} else {
					// Other check columns take their checked state from the Boolean stored at this
					// column's metadata position.
					Object value = elem.get(position);
					((GridItem)cell.getItem()).setChecked(cell.getColumnIndex(), (Boolean) value);	
				}
				
				// Customs column: the anomaly icon and the column-3 tooltip appear only when A_DOG
				// is "A".
				if(metadata.getFullFieldName().equals(CGDTC00F_DOGACC)){
					String dogana = (String) elem.get(A_DOG);
					if(dogana.equals("A")) {
						cell.setImage(anomalyImage);
						((GridItem)cell.getItem()).setToolTipText(3, "Non trovato legame con fattura di acquisto merci extracee oppure trovate fatture di fornitori diverse.\rImpostare fornitore corretto o confermare la dogana.");
					 } else {
						cell.setImage(null);
						((GridItem)cell.getItem()).setToolTipText(3, "");
					}
				}
				
				// The sent flag is set again from the supply code: "" unchecks it and any other
				// value checks it.
				if (metadata.getFullFieldName().equals(DOC_INV)) {
					String fornitura = (String) elem.get(CGDTC00F_CDFRCC);
					((GridItem) cell.getItem()).setChecked(position, !fornitura.equals(""));
				}
				
				// Example: WORK "0" and WORK2 "2" give an unchecked cell with the information
				// icon. WORK "1" gives a checked cell with the anomaly icon, whatever WORK2 holds.
				if (metadata.getFullFieldName().equals(ANOMALY_DD)) {
					String contAnomDD = (String) elem.get(ANOMALY_DD_WORK); // Se a 0 vuol dire ho ok altrimenti ho qualche problema
					String contAnomDD2 = (String) elem.get(ANOMALY_DD_WORK2); // Se a 0 vuol dire ho ok altrimenti ho qualche problema di invio
					if (contAnomDD.equals("0")) {
						((GridItem) cell.getItem()).setChecked(cell.getColumnIndex(), false);
						if(contAnomDD2.equals("0")) {
							cell.setImage(null);
						} else {
							cell.setImage(informationImage);
						}
					} else {
						((GridItem) cell.getItem()).setChecked(cell.getColumnIndex(), true);
						cell.setImage(anomalyImage);
					}
				}
			}
		}
	}

	/**
	 * Reloads through ricarica; it is enabled only while the grid has at least one row.
	 */
	class RefreshAction extends Action {
		public RefreshAction() {
			setId("refresh");

			setImageDescriptor(Images.getDescriptor("icons/arrow_refresh.png"));
			setToolTipText("Ricarica");
		}

		public void run() {
			ricarica();
		}

		@Override
		public boolean isEnabled() {
			if(viewer.getGrid().getItemCount() > 0)
				return true;
			return false;
		}
	}
	
	/**
	 * Check-box action: its checked state becomes the provider's suspended-rows filter, then the
	 * grid reloads.
	 */
	class ShowSuspendedAction extends Action {

		public ShowSuspendedAction() {
			super("Visualizza sospesi", IAction.AS_CHECK_BOX);
			setId("showSuspended");
			setImageDescriptor(Images.getDescriptor("icons/show_suspended.gif"));
			setToolTipText("Visualizza sospesi");
		}

		public void run() {
			provider.setFilterSuspended(isChecked());
			ricarica();
		}

		@Override
		public boolean isEnabled() {
			return true;
		}
	}

	/**
	 * Check-box action: its checked state becomes the provider's anomaly filter, then the grid
	 * reloads.
	 */
	class ShowAnomalyAction extends Action {

		public ShowAnomalyAction() {
			super("Visualizza anomalie", IAction.AS_CHECK_BOX);
			setId("showAnomaly");
			setImageDescriptor(Images.getDescriptor("icons/docerror.png"));
			setToolTipText("Visualizza anomalie");
		}

		public void run() {
			provider.setFilterAnomaly(isChecked());
			ricarica();
		}

		@Override
		public boolean isEnabled() {
			return true;
		}
	}

	/**
	 * Re-extracts the checked records for correction.
	 */
	class CopyForReplacementAction extends Action {
		public CopyForReplacementAction() {
			setId("copyForReplacement");

			setImageDescriptor(Images.getDescriptor("icons/gear_replace.png"));
			setToolTipText("Riestrai per rettifica");
		}

		public void run() {
			
			// Every checked record is validated before anything runs. The first one with no SDI
			// code, or one that is annulled, already corrected or not sent, stops the action with
			// an error and nothing is extracted.
			Iterator<SimpleRecord> iterator = elementSelect.iterator();

			while (iterator.hasNext()){
				SimpleRecord record = iterator.next();

				if(record.get(CGDTC00F_IDFICC).equals("")) {
					MessageDialog.openError(Display.getCurrent().getActiveShell(), 
							getTitle(), "Non è possibile rettificare documenti senza codice invio SDI.");
					return;
				}
				
				if((boolean) record.get(CGDTC00F_ANNUCC)){
					MessageDialog.openError(Display.getCurrent().getActiveShell(), 
							getTitle(), "Non è possibile rettificare documenti annullati.");
					return;
				}
				
				if((boolean) record.get(CGDTC00F_RETTCC)){
					MessageDialog.openError(Display.getCurrent().getActiveShell(), 
							getTitle(), "Non è possibile rettificare documenti rettificati.");
					return;
				}

				if(!(boolean) record.get(DOC_INV)) {
					MessageDialog.openError(Display.getCurrent().getActiveShell(), 
							getTitle(), "Non è possibile rettificare documenti non inviati.");
					return;
				}
			}
			
			// The progress dialog is created here but opened only when there is something to
			// extract.
			ProgressMonitorDialog monitor = new ProgressMonitorDialog(Display.getCurrent().getActiveShell());

			if (!elementSelect.isEmpty()){
				if(elementSelect.toArray()[0] instanceof SimpleRecord) {
					monitor.open();

					// Period and send keys come from whichever record the HashSet returns first;
					// its order is unspecified.
					SimpleRecord record = (SimpleRecord) elementSelect.toArray()[0];
					
					// Pads the month to two digits: 3 becomes "03", while 11 stays "11".
					String monthStr = "";
					if(new BigDecimal(String.valueOf(record.get(CGDTC00F_MESECC))).intValue() < 10){
						monthStr = "0" + String.valueOf(String.valueOf(record.get(CGDTC00F_MESECC)));
					} else {
						monthStr = String.valueOf(String.valueOf(record.get(CGDTC00F_MESECC)));
					}
					
					// Receives the whole checked set together with the first record's keys; the
					// set is emptied right after.
					InvoicesDataExtractor.extract(String.valueOf(record.get(CGDTC00F_ANNOCC)), monthStr, String.valueOf(record.get(CGDTC00F_TPIVCC)), new BigDecimal(record.get(CGDTC00F_PROGCC).toString()), false, false, true, elementSelect);
					// azzero il riferimento per far ripartire il conteggio delle selezioni
					elementSelect.clear();
					// Reloads this grid and the transmission view, then closes the progress
					// dialog.
					ricarica();
					ricaricaGridA();
					monitor.close();
				}
			}else{
				// Shown when no rows are checked.
				UIUtils.getConfirmQuestionMessage(titleMessageDialog, noSelection);
			}
		}
	}
	
	/**
	 * Sends the checked records for annulment. The checks match the correction action except that
	 * corrected documents are allowed, and the month is passed without padding.
	 */
	class ResendAction extends Action {
		public ResendAction() {
			setId("ResendForAnnulment");

			setImageDescriptor(Images.getDescriptor("icons/gear_resend.png"));
			setToolTipText("Reinvio per annullamento");
		}

		public void run() {
						
			Iterator<SimpleRecord> iterator = elementSelect.iterator();

			while (iterator.hasNext()){
				SimpleRecord record = iterator.next();
				
				if(record.get(CGDTC00F_IDFICC).equals("")) {
					MessageDialog.openError(Display.getCurrent().getActiveShell(), 
							getTitle(), "Non è possibile annullare documenti senza codice invio SDI.");
					return;
				}
				
				if((boolean) record.get(CGDTC00F_ANNUCC)){
					MessageDialog.openError(Display.getCurrent().getActiveShell(), 
							getTitle(), "Non è possibile annullare documenti annullati.");
					return;
				}

				if(!(boolean) record.get(DOC_INV)) {
					MessageDialog.openError(Display.getCurrent().getActiveShell(), 
							getTitle(), "Non è possibile annullare documenti non inviati.");
					return;
				}
			}
			
			ProgressMonitorDialog monitor = new ProgressMonitorDialog(Display.getCurrent().getActiveShell());

			if (!elementSelect.isEmpty()){
				if(elementSelect.toArray()[0] instanceof SimpleRecord) {
					monitor.open();

					SimpleRecord record = (SimpleRecord) elementSelect.toArray()[0];
					// The whole checked set goes to copyForAnnulment with the first record's
					// period keys; the set is cleared afterwards.
					InvoicesDataExtractor.copyForAnnulment(String.valueOf(record.get(CGDTC00F_ANNOCC)), String.valueOf(record.get(CGDTC00F_MESECC)), String.valueOf(record.get(CGDTC00F_TPIVCC)),  new BigDecimal(record.get(CGDTC00F_PROGCC).toString()),   elementSelect);
					// azzero il riferimento per far ripartire il conteggio delle selezioni
					elementSelect.clear();
					ricarica();
					ricaricaGridA();
					monitor.close();
				}
			}else{
				// Shown when no rows are checked.
				UIUtils.getConfirmQuestionMessage(titleMessageDialog, noSelection);
			}
		}
	}
	
	/**
	 * Builds the anomaly tooltip. It starts with a fixed header line and adds one line for each
	 * ";"-separated code in errobb (personal data) and errocc (document data), translated by
	 * Message.getMessage. M009 is appended for a customs document with no customs account, and
	 * M010 for the self-invoice supplier account.
	 */
	public static String errori(Object errobb, Object errocc, Object dogana, Object fornitoreDogana, SimpleRecord record) {
		
		String errori = "";
		
		// An empty string splits to [""], so an empty field skips its section. A trailing ";" adds
		// no empty code, because split drops trailing empty parts.
		String[] messaggi = ((String) errobb).split(";");
		String[] messaggio = ((String) errocc).split(";");
		
		int first = 0;
		
		// Each append trims the text built so far, which removes the trailing "\r" left here and
		// keeps single "\r" separators between lines.
		errori = errori.trim() + "Errore bloccante che richiede una riestrazione" + "\r";
		
		if(!messaggi[first].equals("")) {
			errori = errori.trim() + "\r" + "Dati anagrafici:";
			for (int i = 0; i < messaggi.length; i++) {
				errori = errori.trim() + "\r" + Message.getMessage(messaggi[i]);
			}
		}
		
		// Example: errobb "" and errocc "M001;M008" give the header, "Dati documento:", the text
		// for M001 and then the text for M008 followed by the record's causale.
		if(!messaggio[first].equals("")) {
			errori = errori.trim() + "\r" + "Dati documento:";
			for (int i = 0; i < messaggio.length; i++) {
				errori = errori.trim() + "\r" + Message.getMessage(messaggio[i]);
				if(messaggio[i].equals("M008")) {
					errori = errori.trim() + " " + record.get(CGDTC00F_CAUSCC);
				}
			}
		}
		
		// dogana is the Boolean DOGACC; equals(true) matches only Boolean.TRUE.
		if(dogana.equals(true)) {
			if(fornitoreDogana.equals("")) {
				// The "Dati documento:" header is added here only if the document codes did not
				// already add it.
				if(messaggio[first].equals("")) {
					errori = errori.trim() + "\r" + "Dati documento:";
				}
				errori = errori.trim() + "\r" + "Dogana:" + "\r" + Message.getMessage("M009");
			}
		}

		// Compared with the static supplier code, so the result depends on the last lookup.
		if(autoInvoiceSupplier.equals(record.get(CGDTC00F_CONTCC))) {
			if(messaggio[first].equals("")) {
				errori = errori.trim() + "\r" + "Dati documento:";
			}
			errori = errori.trim() + "\r" + Message.getMessage("M010");
		}
		
		return errori;
	}
	
	/**
	 * On failure the error is logged and galileoVersion keeps its previous value, which is null if
	 * no lookup has succeeded.
	 */
	private static void retrievingGalileoVersion() {
		try {
			galileoVersion = AbstractInstaller.getSmiVersion();
		} catch(Exception ex) {
			log.error("Errore in reperimento versione di Galileo: "+ ex);
		}
	}
}
