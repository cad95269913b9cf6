/*
 * Shows and edits the invoice rows of table CGETC00F that share one key of eight columns (ANNOCC,
 * MESECC, TPIVCC, PROGCC, TPGICC, AAPRCC, NONPCC and ANNUCC). filterByKey stores that key in the
 * static actual* fields and hands it to the content provider. createPartControl builds the grid,
 * the toolbar actions, the invoice-type combo and a DateChooserCombo that takes the place of the
 * XWT date control. Selecting a row loads it into the form in update mode, while NuovoAction
 * clears the form for insert mode. onSalvaSelection checks the form and then either inserts a row
 * with the next PRFTCC from progcc or updates the row whose PRFTCC is held in progff. Widgets,
 * actions, key and mode flags are static, so each step reads state left by the steps before it.
 */
package it.smi.adex.views.immediatesendingvatdata;

import it.smi.adex.Images;
import it.smi.adex.Messages;
import it.smi.adex.contentproviders.immediatesendingvatdata.ImmediateSendingVatDataInvoicesContentProvider;
import it.smi.adex.data.ColumnMetadata;
import it.smi.adex.data.DataType;
import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.enums.ImmediateSending;
import it.smi.adex.enums.WithDescription;
import it.smi.adex.utils.UIUtils;
import it.smi.adex.utils.immediateSendingVatData.CheckSendingVatData;
import it.smi.adex.widgets.GridWrapper;
import it.smi.adex.widgets.QueryColumnTracker;
import it.smi.palmax.connection.ConnectionFactory;
import it.smi.palmax.event.EventManager;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;
import it.smi.palmax.widgets.basic.DateChooserCombo;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.e4.xwt.XWT;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.nebula.jface.gridviewer.GridTableViewer;
import org.eclipse.nebula.widgets.formattedtext.DateFormatter;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

public class ImmediateSendingVatDataInvoicesView extends ViewPart {
	public final static String ID = "it.smi.adex.v.ImmediateSendingVatDataInvoices";

	/**
	 * Column names of CGETC00F, used both as grid column keys and as column names in the SQL built
	 * by aggiornamento, inserimento and progcc, so changing one affects the grid and the
	 * statements together.
	 */
	public final static String CGETC00F_ANNOCC = "ANNOCC";
	public final static String CGETC00F_MESECC = "MESECC";
	public final static String CGETC00F_TPIVCC = "TPIVCC";
	public final static String CGETC00F_PROGCC = "PROGCC";
	public final static String CGETC00F_TPGICC = "TPGICC";
	public final static String CGETC00F_AAPRCC = "AAPRCC";
	public final static String CGETC00F_NONPCC = "NONPCC";
	public final static String CGETC00F_PRFTCC = "PRFTCC";
	public final static String CGETC00F_TPFTCC = "TPFTCC";
	public final static String CGETC00F_NRFTCC = "NRFTCC";
	public final static String CGETC00F_DTFTCC = "DTFTCC";
	public final static String CGETC00F_ANNUCC = "ANNUCC";
	/**
	 * The actions are static so the inner action classes, the selection listener and filterByKey
	 * can enable or disable one another; they stay null until createPartControl has run.
	 */
	public static Action reload = null;
	public static Action delete = null;
	public static Action save = null;
	public static Action nuovo = null;
	/**
	 * tipo, data and numero hold the values last read from the form by onSalvaSelection or
	 * DeleteAction; tipofattura holds the code given to filterByKey, which tipofattura() maps to
	 * "R", "G" or "".
	 */
	public static String tipo = null;
	public static String data = null;
	public static String numero = null;
	public static String tipofattura = null;
	/**
	 * All ImmediateSending constants in declaration order; the combo lists them after its blank
	 * first item, so combo index i + 1 shows keys[i].
	 */
	final static Object[] keys = EnumSet.allOf(getMappingClass()).toArray();
	static Class<ImmediateSending> getMappingClass() {
		return ImmediateSending.class;
	}
	private static final Logger log = Logger.getLogger(ImmediateSendingVatDataInvoicesView.class);
	/**
	 * Given to the content provider when it is built; this class does not read it afterwards.
	 */
	private final HashSet<SimpleRecord> elementSelect = new HashSet<SimpleRecord>();
	private static IViewPart view = null;
	private static ImmediateSendingVatDataInvoicesContentProvider provider;
	/**
	 * The viewer, the provider and the form widgets are static, so they point to the controls of
	 * the view part whose createPartControl ran last.
	 */
	private static GridTableViewer viewer;
	private static Control context;
	private static Combo cex;
	private static Text numeroFattura;
	private static DateChooserCombo dateChooser;
	private static org.eclipse.swt.widgets.Button salva;
	/**
	 * Set to true by NuovoAction and to false when a row is selected; onSalvaSelection uses it to
	 * choose inserimento or aggiornamento.
	 */
	private static boolean insert;
	/**
	 * Raised only while the selection listener repaints the selected rows, so the label provider
	 * draws the edit icon on their type column.
	 */
	private boolean selection = false;
	/**
	 * Read-only mode set by filterByKey; when true the selection listener leaves the form
	 * untouched.
	 */
	private boolean solaVisualizzazione=false;

	/**
	 * Key of the rows on show, copied from filterByKey; SaveAction and onSalvaSelection call
	 * toString on several of these, so they need filterByKey to have run first.
	 */
	private static BigDecimal actualYear;
	private static BigDecimal actualMonth;
	private static String actualType;
	private static BigDecimal actualProg;
	private static String actualVATRegister;
	private static String actualYearPrefix;
	private static BigDecimal actualOperationNumber;
	private static BigDecimal actualCanceledDocument;

	/**
	 * PRFTCC of the row being edited: taken from the selected row for updates, or set by progcc
	 * and then increased by one for inserts.
	 */
	private static BigDecimal progff=new BigDecimal("0");

	@SuppressWarnings("unchecked")
	public void createPartControl(Composite parent) {
		EventManager.registerObserver(this);
		// Widgets are then found by name in this XWT tree; "table", "Combo", "Text", "DateTime"
		// and "salva" must match names in the loaded XWT content.
		context = UIUtils.createWidgetFromXWT(parent, this.getClass(), Messages.class);
		org.eclipse.nebula.widgets.grid.Grid table = (org.eclipse.nebula.widgets.grid.Grid) XWT.findElementByName(context, "table");
		viewer = new GridTableViewer(table);

		// Hash lookup makes element-to-item lookups fast but depends on SimpleRecord equals and
		// hashCode staying stable while a record is shown.
		viewer.setUseHashlookup(true);
		viewer.addSelectionChangedListener(new ISelectionChangedListener() {
			
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				// In read-only mode a selection changes nothing: no field is enabled and the form
				// is not filled.
				if(!solaVisualizzazione){
				delete.setEnabled(true);
				dateChooser.setEnabled(true);
				numeroFattura.setEditable(true);
				cex.setEnabled(true);
				viewer.getControl().forceFocus();
				// Only the first selected element fills the form; with several rows selected the
				// others are only repainted.
				IStructuredSelection ss = (IStructuredSelection) viewer.getSelection();
				Object[] objs = ss.toArray();
				if (objs.length != 0) {
					cex = (Combo) XWT.findElementByName(context, "Combo");
					numeroFattura = (Text) XWT.findElementByName(context, "Text");
					// This PRFTCC becomes the last key column in aggiornamento's WHERE clause, so
					// it decides which row an update writes to.
					progff = (BigDecimal) (((SimpleRecord) objs[0]).get("PRFTCC"));
					numeroFattura.setText(((SimpleRecord) objs[0]).get("NRFTCC").toString());
					// DTFTCC holds the date as digits in yyyyMMdd order, which is the same form
					// onSalvaSelection writes.
					String dateString = ((SimpleRecord) objs[0]).get("DTFTCC").toString();
					try {
						SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
						Date date;

						date = sdf.parse(dateString);
						dateChooser.setValue(date);
					} catch (ParseException e) {
						log.error(new StringBuilder("Error parsing date: ").append(e).toString());
						// A row without a date (0) leaves the chooser empty, not on an earlier date.
						dateChooser.setValue(null);
					}

					// Indexes count the blank first item: TPFTCC equal to Messages.rettificata
					// selects index 1 (keys[0]), equal to Messages.raggruppata selects index 2
					// (keys[1]), and any other value selects the blank index 0.
					if (((SimpleRecord) objs[0]).get("TPFTCC").equals(Messages.rettificata)) {
						cex.select(1);
					} else if (!((SimpleRecord) objs[0]).get("TPFTCC").equals(Messages.raggruppata)) {
						cex.select(0);
					} else {
						cex.select(2);
					}

					salva = (org.eclipse.swt.widgets.Button) XWT.findElementByName(context, "salva");
					salva.setEnabled(true);

					// Each selected row is repainted before the full refresh so cached labels are
					// dropped before the selection flag changes.
					for (Object object : objs) {
						viewer.update(object, null);
					}

					viewer.refresh();
					// selection is lowered right after this update, so later repaints fall back to
					// the provider's touched and deleted state.
					selection = true;
					viewer.update(objs, null);
					selection = false;

					// Button text and insert = false mark update mode; onSalvaSelection will then
					// call aggiornamento with the progff read above.
					salva.setText(Messages.aggiorna);
					insert = false;
				}
				}
			}
		});

		final Metadata metadata = new Metadata();

		final GridWrapper gw = new GridWrapper(viewer, metadata);

		// Column order here fixes the positions 0 to 11 that the label providers below read from
		// each SimpleRecord, so adding or moving a column means shifting every later position.
		metadata.add(new ColumnMetadata(Messages.anno, CGETC00F_ANNOCC, DataType.DECIMAL, true, true, null, true, true, 70));
		metadata.add(new ColumnMetadata(Messages.mese, CGETC00F_MESECC, DataType.DECIMAL, false, true, null, true, true, 70));
		metadata.add(new ColumnMetadata(Messages.tipoinvio, CGETC00F_TPIVCC, DataType.STRING, false, true, null, true, true, 90));
		metadata.add(new ColumnMetadata(Messages.progressivo, CGETC00F_PROGCC, DataType.DECIMAL, false, true, null, true, true, 120));
		metadata.add(new ColumnMetadata(Messages.giornaleiva, CGETC00F_TPGICC, DataType.STRING, false, true, null, true, true, 180));
		metadata.add(new ColumnMetadata(Messages.prefissoanno, CGETC00F_AAPRCC, DataType.STRING, false, true, null, true, true, 180));
		metadata.add(new ColumnMetadata(Messages.numerooperazione, CGETC00F_NONPCC, DataType.DECIMAL, false, true, null, true, true, 220));
		metadata.add(new ColumnMetadata(Messages.progressivofattura, CGETC00F_PRFTCC, DataType.DECIMAL, false, true, null, true, true, 220));
		metadata.add(new ColumnMetadata(Messages.tipofattura, CGETC00F_TPFTCC, DataType.STRING, false, true, null, true, false, 220));
		metadata.add(new ColumnMetadata(Messages.numerofattura, CGETC00F_NRFTCC, DataType.STRING, false, true, null, true, false, 220));
		metadata.add(new ColumnMetadata(Messages.datafattura, CGETC00F_DTFTCC, DataType.DECIMAL, false, true, null, true, false, 220));
		metadata.add(new ColumnMetadata(Messages.documentoannullato, CGETC00F_ANNUCC, DataType.DECIMAL, false, true, null, true, true, 220));

		provider = new ImmediateSendingVatDataInvoicesContentProvider(metadata, elementSelect);

		viewer.setContentProvider(provider);

		// Each label provider gets its column position and the matching metadata entry; both
		// mapping flags are false for every column, so only the plain text path of
		// GridCellLabelProvider runs.
		gw.setLabelProvider(CGETC00F_ANNOCC, new GridCellLabelProvider(0, provider, provider.getMetadata().get(0), false, false));
		gw.setLabelProvider(CGETC00F_MESECC, new GridCellLabelProvider(1, provider, provider.getMetadata().get(1), false, false));
		gw.setLabelProvider(CGETC00F_TPIVCC, new GridCellLabelProvider(2, provider, provider.getMetadata().get(2), false, false));
		gw.setLabelProvider(CGETC00F_PROGCC, new GridCellLabelProvider(3, provider, provider.getMetadata().get(3), false, false));
		gw.setLabelProvider(CGETC00F_TPGICC, new GridCellLabelProvider(4, provider, provider.getMetadata().get(4), false, false));
		gw.setLabelProvider(CGETC00F_AAPRCC, new GridCellLabelProvider(5, provider, provider.getMetadata().get(5), false, false));
		gw.setLabelProvider(CGETC00F_NONPCC, new GridCellLabelProvider(6, provider, provider.getMetadata().get(6), false, false));
		gw.setLabelProvider(CGETC00F_PRFTCC, new GridCellLabelProvider(7, provider, provider.getMetadata().get(7), false, false));
		gw.setLabelProvider(CGETC00F_TPFTCC, new GridCellLabelProvider(8, provider, provider.getMetadata().get(8), false, false));
		gw.setLabelProvider(CGETC00F_NRFTCC, new GridCellLabelProvider(9, provider, provider.getMetadata().get(9), false, false));
		gw.setLabelProvider(CGETC00F_DTFTCC, new GridCellLabelProvider(10, provider, provider.getMetadata().get(10), false, false));
		gw.setLabelProvider(CGETC00F_ANNUCC, new GridCellLabelProvider(11, provider, provider.getMetadata().get(11), false, false));

		nuovo = new ImmediateSendingVatDataInvoicesView.NuovoAction();
		getViewSite().getActionBars().getToolBarManager().add(nuovo);

		reload = new ImmediateSendingVatDataInvoicesView.ReloadAction();
		getViewSite().getActionBars().getToolBarManager().add(reload);

		delete = new ImmediateSendingVatDataInvoicesView.DeleteAction();
		getViewSite().getActionBars().getToolBarManager().add(delete);

		save = new ImmediateSendingVatDataInvoicesView.SaveAction();
		getViewSite().getActionBars().getToolBarManager().add(save);

		gw.apply("");

		gw.getTrackerManager().setOpen(true);

		viewer.setContentProvider(provider);


		cex = (org.eclipse.swt.widgets.Combo) XWT.findElementByName(context, "Combo");
		// The blank first item lets the form show no type; obbligatori and the type checks in
		// onSalvaSelection treat empty combo text as "no type chosen".
		cex.add("");
		for (int i = 0; i < keys.length; i++) {
			if (keys[i] instanceof WithDescription) {
				// An item reads as the constant name, or as the name followed by " - " and its
				// description; either way its first character is what DeleteAction and
				// onSalvaSelection store as tipo.
				cex.add(keys[i].toString() + " - " + ((WithDescription) keys[i]).getDescription());
			} else {
				cex.add(keys[i].toString());
			}
			cex.select(0);
		}
		

		// The XWT date control is replaced in place: its parent, layout data and next sibling are
		// recorded before it is disposed, and the new chooser takes its slot.
		Control oldDateTime = (Control) XWT.findElementByName(context, "DateTime");
		if (oldDateTime != null) {
			Composite parentComposite = oldDateTime.getParent();
			Object layoutData = oldDateTime.getLayoutData();
			Control[] children = parentComposite.getChildren();
			Control nextSibling = null;
			// The loop stops one short of the end because the last child has no next sibling; if
			// the old control is last, nextSibling stays null and the new chooser is simply
			// appended at the end.
			for (int i = 0; i < children.length - 1; i++) {
				if (children[i] == oldDateTime) {
					nextSibling = children[i + 1];
					break;
				}
			}

			// Disposed only after the layout data and sibling have been read, because a disposed
			// control can no longer be queried.
			oldDateTime.dispose();

			// The chooser uses the Italian locale and the calendar.png icon for its button.
			dateChooser = new DateChooserCombo(parentComposite, 34816, Locale.ITALIAN) {

				@Override
				protected Image getImage() {
					return Images.get("icons/calendar.png");
				}

			};

			// Without layout data a new GridData with a fixed width of 120 is used; with GridData
			// the old object is reused and its width hints are set to 120.
			if (layoutData == null) {
				GridData gd = new GridData();
				gd.widthHint = 120;
				gd.minimumWidth = 120;
				dateChooser.setLayoutData(gd);
			} else {
				dateChooser.setLayoutData(layoutData);

				if (layoutData instanceof GridData) {
					GridData gd = (GridData) layoutData;
					gd.widthHint = 120;
					gd.minimumWidth = 120;
				}
			}

			// A new child is created last among its siblings, so moving it above the old next
			// sibling restores the old control's place in layout and tab order.
			if (nextSibling != null) {
				dateChooser.moveAbove(nextSibling);
			}

			// Date text is formatted with the date format and locale from the profile of the
			// current iSeries connection, and two-digit years are resolved from
			// UIUtils.getTwoDigitStartDate.
			DateFormatter dateFormatter = new DateFormatter(ConnectionFactory.getInstance().getCurrentISeriesConnection().getProfile().getDateFormat(), ConnectionFactory.getInstance().getCurrentISeriesConnection().getProfile().getLocale());
			dateFormatter.set2DigitYearStart(UIUtils.getTwoDigitStartDate());

			dateChooser.setFormatter(dateFormatter);
			
			// Lays out the parent and all its descendants again so the chooser takes the freed
			// space at once.
			parentComposite.layout(true, true);
		}
		numeroFattura = (Text) XWT.findElementByName(context, "Text");

		salva = (org.eclipse.swt.widgets.Button) XWT.findElementByName(context, "salva");

	}

	/**
	 * Prepares the form for a new invoice: clears the grid selection, sets today's date, an empty
	 * number and the blank type, and switches to insert mode.
	 */
	private class NuovoAction extends Action {
		public NuovoAction() {
			setText(Messages.nuovo);
			setToolTipText(Messages.nuovo);

			setImageDescriptor(Images.getDescriptor("icons/newfile_wiz.gif"));
		}

		public void run() {
			viewer.getControl().forceFocus();
			IStructuredSelection ss = (IStructuredSelection) viewer.getSelection();
			Object[] objs = ss.toArray();


			for (Object object : objs) {
				viewer.update(object, null);
			}

			viewer.getGrid().deselect(viewer.getGrid().getSelectionIndex());

			viewer.refresh();

			// The form is only opened when checkData passes.
			if (checkData()) {

				dateChooser.setEnabled(true);
				numeroFattura.setEditable(true);
				cex.setEnabled(true);
				salva.setEnabled(true);

				Calendar cal = Calendar.getInstance();
				dateChooser.setValue(cal.getTime());
				numeroFattura = (Text) XWT.findElementByName(context, "Text");
				numeroFattura.setText("");

				cex.select(0);
				// insert = true makes onSalvaSelection take the progcc and inserimento path.
				insert = true;

				salva = (org.eclipse.swt.widgets.Button) XWT.findElementByName(context, "salva");
				salva.setText(Messages.inserisci);

			}
		}
	}

	/**
	 * Saves the provider's pending changes, such as rows marked by DeleteAction, then rechecks the
	 * current key, reloads the other view and the grid, and closes the form.
	 */
	private class SaveAction extends Action {
		public SaveAction() {
			setText(Messages.salva);
			setToolTipText(Messages.salva);
			setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(org.eclipse.ui.ISharedImages.IMG_ETOOL_SAVE_EDIT));
		}

		public void run() {
			viewer.getControl().forceFocus();

			if (checkData()) {
				doSave(null);

				// Builds extra AND conditions on the TPGIBB, AAPRBB, NONPBB and ANNUBB columns
				// from the current key, written into the SQL text as literals; the same string is
				// built in onSalvaSelection.
				String whereAgg = " AND TPGIBB = '" + actualVATRegister + "'" + " AND AAPRBB = " + "'" + actualYearPrefix + "'" + " AND NONPBB = "
						+ actualOperationNumber.toString() + " AND ANNUBB = " + actualCanceledDocument;

				CheckSendingVatData.check(actualYear.toString(), actualMonth.toString(), actualMonth.toString(), actualType, actualProg.toString(), whereAgg, false);

				// The extracted-invoices view is reloaded only if it is open on the active page;
				// otherwise this step is skipped.
				IViewPart view = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView("it.smi.adex.v.ImmediateSendingExtractedInvoicesData");
				if (view != null) {
					ImmediateSendingExtractedInvoicesDataView w = (ImmediateSendingExtractedInvoicesDataView) view;
					w.ricarica();
				}

				GridWrapper.get(viewer).reload();

				// After saving, the form is cleared and every input and the save and delete
				// actions are disabled until a new selection or NuovoAction.
				cex.setText("");
				salva.setText("");
				numeroFattura.setText("");
				Calendar cal = Calendar.getInstance();
				dateChooser.setValue(cal.getTime());

				dateChooser.setEnabled(false);
				numeroFattura.setEditable(false);
				cex.setEnabled(false);
				salva.setEnabled(false);
				delete.setEnabled(false);
				save.setEnabled(false);
			}
		}

	}

	/**
	 * Clears the form, leaves the save button disabled and reloads the grid through ricarica,
	 * which may ask for confirmation when there are pending changes.
	 */
	private class ReloadAction extends Action {
		public ReloadAction() {
			setText(Messages.ricarica);
			setToolTipText(Messages.ricarica);
			setImageDescriptor(Images.getDescriptor("icons/arrow_refresh.png"));
		}

		public void run() {
			salva.setEnabled(false);
			Calendar cal = Calendar.getInstance();
			dateChooser.setValue(cal.getTime());
			numeroFattura = (Text) XWT.findElementByName(context, "Text");
			numeroFattura.setText("");

			cex.select(0);
			salva = (org.eclipse.swt.widgets.Button) XWT.findElementByName(context, "salva");
			salva.setText("");
			ricarica();
		}
	}

	/**
	 * Only marks the selected rows as deleted in the provider; nothing leaves the table until
	 * SaveAction persists the changes.
	 */
	private class DeleteAction extends Action {
		public DeleteAction() {
			setText(Messages.elimina);
			setToolTipText(Messages.elimina);
			setImageDescriptor(Images.getDescriptor("icons/trash.gif"));
		}

		public void run() {

			salva.setEnabled(false);
			cex.setEnabled(false);
			numeroFattura.setEditable(false);
			dateChooser.setEnabled(false);
			viewer.getControl().forceFocus();
			IStructuredSelection ss = (IStructuredSelection) viewer.getSelection();
			Object[] objs = ss.toArray();

			for (Object o : objs) {
				delete((SimpleRecord) o);
			}

			if (!cex.getText().toString().equals("")) {
				// Combo.toString() is "Combo {text}": index 7 is the first character of the text
				tipo = cex.toString().substring(7, 8);
			} else {
				tipo = "";
			}
			salva.setText("");
			// Repainting lets the label provider show the cross icon on each row now marked as
			// deleted.
			viewer.update(objs, null);

			// Save is enabled so the marked deletions can be persisted.
			save.setEnabled(true);
		}
	}

	public void ricarica() {
		// Reloads only when the provider has no pending changes or the dialog returns SWT.OK. The
		// tracker is refreshed even when the reload is declined.
		if (!provider.isDirty() || UIUtils.showReloadMessageBox(viewer.getGrid().getShell()) == SWT.OK) {
			GridWrapper.get(viewer).reload();
			refreshActionState();
		}

		GridWrapper.get(viewer).getTrackerManager().refreshTracker();
	}

	/**
	 * nuovo and reload keep whatever state they had; save and delete are disabled until a delete
	 * or a row selection turns them on again.
	 */
	public void refreshActionState() {
		nuovo.setEnabled(nuovo.isEnabled());
		reload.setEnabled(reload.isEnabled());
		save.setEnabled(false);
		delete.setEnabled(false);

	}

	/**
	 * The progress monitor is ignored; the provider's persist does the whole save.
	 */
	public void doSave(IProgressMonitor monitor) {
		provider.persist();
	}

	public boolean checkData() {

		MessageBox mb = new MessageBox(Display.getCurrent().getActiveShell(), SWT.ICON_ERROR | SWT.OK);

		provider = (ImmediateSendingVatDataInvoicesContentProvider) viewer.getContentProvider();
		HashSet<SimpleRecord> modified = provider.getModified();

		if (!modified.isEmpty()) {
			for (SimpleRecord record : modified) {

			}
		}

		HashSet<SimpleRecord> inserted = provider.getInserted();

		if (!inserted.isEmpty()) {
			for (SimpleRecord record : inserted) {

			}
			return true;

		}

		return true;
	}

	/**
	 * Adds the record to the provider's deleted set; the record stays in the grid until the next
	 * reload.
	 */
	private void delete(SimpleRecord record) {
		provider.addDeleted(record);
	}

	public void doSaveAs() {

	}

	/**
	 * Dirty state comes from the provider alone, so pending inserts, edits and deletions there
	 * decide whether ricarica asks before reloading.
	 */
	public boolean isDirty() {
		return provider.isDirty();
	}

	public boolean isSaveAsAllowed() {
		return false;
	}

	public boolean isSaveOnCloseNeeded() {
		return true;
	}

	@Override
	public void setFocus() {
	}


	/**
	 * Sets the key whose rows the grid shows, resets and locks the form, and enables the actions
	 * unless solaVisualizzazione is true; ricarica then loads the rows for that key.
	 */
	public void filterByKey(BigDecimal year, BigDecimal month, String type, BigDecimal prog, String VATRegister, String yearPrefix, BigDecimal operationNumber, BigDecimal canceledDocument, String tipofatt, Boolean solaVisualizzazione) {
		cex.setText("");
		salva.setText("");
		numeroFattura.setText("");
		Calendar cal = Calendar.getInstance();
		dateChooser.setValue(cal.getTime());
		salva.setEnabled(false);
		dateChooser.setEnabled(false);
		numeroFattura.setEditable(false);
		cex.setEnabled(false);
		tipofattura=tipofatt;

		// The provider gets the key first so the ricarica at the end loads the rows of this key;
		// the same values are kept in the actual* fields for later saves.
		provider.setFilter(year, month, type, prog, VATRegister, yearPrefix, operationNumber, canceledDocument);

		actualYear = year;
		actualMonth = month;
		actualType = type;
		actualProg = prog;
		actualVATRegister = VATRegister;
		actualYearPrefix = yearPrefix;
		actualOperationNumber = operationNumber;
		actualCanceledDocument = canceledDocument;

		// In read-only mode every action and input is disabled; otherwise they are all enabled,
		// and save and delete stay enabled unless ricarica reloads and refreshActionState turns
		// them off.
		save.setEnabled(!solaVisualizzazione);
		delete.setEnabled(!solaVisualizzazione);
		reload.setEnabled(!solaVisualizzazione);
		nuovo.setEnabled(!solaVisualizzazione);
		numeroFattura.setEnabled(!solaVisualizzazione);
		dateChooser.setEnabled(!solaVisualizzazione);
		cex.setEnabled(!solaVisualizzazione);
		// The parameter hides the field of the same name, so this assignment is what the selection
		// listener later reads.
		this.solaVisualizzazione=solaVisualizzazione;

		ricarica();
	}

	/**
	 * Paints one grid column from the value at its position in the record; column 8 also gets a
	 * status icon.
	 */
	private class GridCellLabelProvider extends CellLabelProvider {
		protected final int position;
		protected final ImmediateSendingVatDataInvoicesContentProvider provider;
		protected final ColumnMetadata metadata;
		private boolean isMapCol;
		private boolean isMapDescription;

		public GridCellLabelProvider(int position, ImmediateSendingVatDataInvoicesContentProvider provider2, ColumnMetadata metadata, boolean mapping, boolean isMapDesc) {
			this.position = position;
			this.provider = provider2;
			this.metadata = metadata;
			this.isMapCol = mapping;
			this.isMapDescription = isMapDesc;

		}

		@Override
		public void update(ViewerCell cell) {

			if (cell.getElement() instanceof SimpleRecord) {
				// Records the provider reports as fake are left blank.
				if (provider.isFakeRecord((SimpleRecord) cell.getElement())) {
					return;
				}

				Object elem = ((SimpleRecord) cell.getElement()).get(position);

				// In description mode the cell shows the description of the ImmediateSending
				// constant named by the previous column's value; an unknown name is logged and the
				// raw value stays.
				if (isMapDescription) {
					String val = ((SimpleRecord) cell.getElement()).get(position - 1).toString();

					if (!val.isEmpty()) {
						try {
							elem = ((WithDescription) Enum.valueOf(getMappingClass(), val)).getDescription();
						} catch (IllegalArgumentException e) {
							log.error(new StringBuilder("Errore in caricamento dei dati : ").append(e).toString());
						}
					} else {
						elem = "";
					}
				}

				else {

					// In mapping mode the cell keeps its own text, but an error icon is added when
					// the value names no ImmediateSending constant.
					if (isMapCol) {
						String val = ((SimpleRecord) cell.getElement()).get(position).toString();

						if (!val.isEmpty()) {
							try {
								((WithDescription) Enum.valueOf(getMappingClass(), val)).getDescription();
							} catch (IllegalArgumentException e) {
								cell.setImage(Images.get("icons/error.png"));
							}
						}
					}

				}

				// Only DATE columns use the date format; a String value is shown as it is, and any
				// other non-null value goes through QueryColumnTracker.localeDateFormat8.
				if (metadata.getDataType() == DataType.DATE) {
					if (elem != null && elem instanceof String && elem != "") {
						cell.setText(elem.toString());
					} else {
						cell.setText(elem != null ? QueryColumnTracker.localeDateFormat8.format(elem) : "");
					}
				} else {
					cell.setText(elem != null ? elem.toString() : "");
				}

				// Column 8 is TPFTCC; its icon shows the row state, with the edit icon taking
				// priority over the cross when a row is both touched and deleted.
				if (position == 8) {
					if (position == 8) {
						if (provider.isTouched((SimpleRecord) cell.getElement()) || selection) {
							cell.setImage(Images.get("icons/pencil.png"));
						} else if (provider.isDeleted((SimpleRecord) cell.getElement())) {
							cell.setImage(Images.get("icons/cross.png"));
						} else {
							cell.setImage(null);
						}
					}
				}

			}
		}
	}

	public ImmediateSendingVatDataInvoicesContentProvider getProvider() {
		return provider;
	}

	@SuppressWarnings("unused")
	private static class GridCellCheckProvider extends CellLabelProvider {
		protected final int position;
		protected final ImmediateSendingVatDataInvoicesContentProvider provider;
		protected final ColumnMetadata metadata;

		public GridCellCheckProvider(int position, ImmediateSendingVatDataInvoicesContentProvider provider, ColumnMetadata metadata) {
			this.position = position;
			this.provider = provider;
			this.metadata = metadata;

		}

		@Override
		public void update(ViewerCell cell) {
			if (cell.getElement() instanceof SimpleRecord) {
				if (provider.isFakeRecord((SimpleRecord) cell.getElement())) {
					return;
				}

				Object elem = ((SimpleRecord) cell.getElement()).get(position);

				((GridItem) cell.getItem()).setChecked(cell.getColumnIndex(), (Boolean) elem);
			}
		}
	}


	/**
	 * Writes the form to CGETC00F: it reads the number, type and date, checks the mandatory fields
	 * and the type against the filter code, then inserts or updates, and on success reloads the
	 * grid and locks the form.
	 */
	public void onSalvaSelection(Event event) {
		int saved=0;
		// The number is stored as typed, without trimming; obbligatori only uses trim to reject a
		// number that is all blanks.
		numero = numeroFattura.getText().toString();
		final Date dateValue = dateChooser.getValue();
		if (!cex.getText().toString().equals("")) {
			// Combo.toString() is "Combo {text}": index 7 is the first character of the text
			tipo = cex.toString().substring(7, 8);
		} else {
			tipo = "";
		}
		// With no date chosen, the date is stored as 0.
		data = "0";
		if (dateValue != null) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(dateValue);
			BigDecimal anno = new BigDecimal(cal.get(Calendar.YEAR));
			BigDecimal mese = new BigDecimal(cal.get(Calendar.MONTH)+1);
			BigDecimal giorno = new BigDecimal(cal.get(Calendar.DAY_OF_MONTH));

			// Month and day are padded to two digits so data is always yyyyMMdd: month 3 and day 5
			// give the year followed by "0305", and month 11 with day 7 give the year followed by
			// "1107".
			if (mese.intValue() < 10) {
				data = anno.toString() + "0" + mese.toString() + giorno.toString();
				if (giorno.intValue() < 10)
					data = anno.toString() + "0" + mese.toString() + "0" + giorno.toString();
			} else {
				data = anno.toString() + mese.toString() + giorno.toString();
				if (giorno.intValue() < 10)
					data = anno.toString() + mese.toString() + "0" + giorno.toString();
			}
		}

		// Nothing below runs unless both the number and the type are filled in.
		if (obbligatori()) {
			
			// The chosen type must agree with the code given to filterByKey: codes R1 to R5 and F4
			// need a type starting with "R", F3 needs one starting with "G", and any other code is
			// refused outright.
			if (tipofattura().equals("R") && (!tipo.equals("R") || tipo.equals(""))) {
				final MessageBox mb = new MessageBox(Display.getCurrent().getActiveShell(), SWT.ICON_ERROR | SWT.OK);
				mb.setText(getTitle());
				mb.setMessage(Messages.fattureraggruppate);
				mb.open();
				cex.setFocus();
			} else if (tipofattura().equals("G") && (!tipo.equals("G") || tipo.equals(""))) {
				final MessageBox mb = new MessageBox(Display.getCurrent().getActiveShell(), SWT.ICON_ERROR | SWT.OK);
				mb.setText(getTitle());
				mb.setMessage(Messages.fatturerettificate);
				mb.open();
				cex.setFocus();
			} else if (tipofattura().equals("")) {
				final MessageBox mb = new MessageBox(Display.getCurrent().getActiveShell(), SWT.ICON_ERROR | SWT.OK);
				mb.setText(getTitle());
				mb.setMessage(Messages.fatturerettificate+"\r"+Messages.fattureraggruppate);
				mb.open();
				cex.setFocus();
			} else if (insert) {
				// progcc puts the highest PRFTCC for the current key into progff, or 0 when the
				// key has no rows; a failed query stops the save with the error message and keeps
				// the form.
				if (!progcc(actualYear, actualMonth, actualType,
						actualProg, actualVATRegister, actualYearPrefix,
						actualOperationNumber, actualCanceledDocument)) {
					erroreSalvataggio();
					return;
				}
				
				// The new row takes the next progressive: existing PRFTCC values 1, 2 and 4 give a
				// maximum of 4, so the new row gets 5, and a key with no rows gets 1.
				progff= new BigDecimal(progff.intValue()+1);

				if (!inserimento(
						actualYear, actualMonth, actualType,
						actualProg, actualVATRegister, actualYearPrefix,
						actualOperationNumber, actualCanceledDocument,
						tipo, numero, data, 
						progff)) {
					erroreSalvataggio();
					return;
				}
				
				saved=1;
				

			} else {
				// Updates the row that matches the current key and the progff taken from the
				// selected row; aggiornamento takes numero before tipo, the opposite order to
				// inserimento.
				if (!aggiornamento(
						actualYear, actualMonth, actualType,
						actualProg, actualVATRegister, actualYearPrefix,
						actualOperationNumber, actualCanceledDocument,numero,tipo, 
						data, progff)) {
					erroreSalvataggio();
					return;
				}

				// Only this update path runs CheckSendingVatData.check and reloads the
				// extracted-invoices view; the insert path goes straight to the reset below.
				String whereAgg = " AND TPGIBB = '" + actualVATRegister + "'" + " AND AAPRBB = " + "'" + actualYearPrefix + "'" + " AND NONPBB = "
						+ actualOperationNumber.toString() + " AND ANNUBB = " + actualCanceledDocument;

				CheckSendingVatData.check(actualYear.toString(), actualMonth.toString(), actualMonth.toString(), actualType, actualProg.toString(), whereAgg, false);

				IViewPart view = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView("it.smi.adex.v.ImmediateSendingExtractedInvoicesData");
				if (view != null) {
					ImmediateSendingExtractedInvoicesDataView w = (ImmediateSendingExtractedInvoicesDataView) view;
					w.ricarica();
				}
				saved=1;

			}
			
			// On success the grid is reloaded and the form is cleared and locked, with today's
			// date in the disabled chooser.
			if(saved==1){
				ricarica();
				cex.select(0);

				salva.setText("");
				cex.setEnabled(false);
				numeroFattura.setText("");
				numeroFattura.setEditable(false);

				Calendar cal = Calendar.getInstance();
				dateChooser.setValue(cal.getTime());
				dateChooser.setEnabled(false);
				salva.setEnabled(false);

				delete.setEnabled(false);
			}
		}
	}

	/**
	 * Tells the user that the invoice was not stored; the form keeps the input.
	 */
	private void erroreSalvataggio() {
		final MessageBox mb = new MessageBox(Display.getCurrent().getActiveShell(), SWT.ICON_ERROR | SWT.OK);
		mb.setText(getTitle());
		mb.setMessage(Messages.erroreduranteilsalvataggiodeidati);
		mb.open();
	}

	/**
	 * Both fields are mandatory: if either one has text, the other must not be blank after
	 * trimming, and the check stops at the first missing field and focuses it.
	 */
	private boolean obbligatori() {
		final MessageBox mb = new MessageBox(Display.getCurrent().getActiveShell(), SWT.ICON_ERROR | SWT.OK);
		if ((!numeroFattura.getText().isEmpty()) || (!cex.getText().isEmpty())) {
			if (numeroFattura.getText().trim().isEmpty()) {
				mb.setText(getTitle());
				mb.setMessage(Messages.numerofatturaobbligatorio);
				mb.open();
				numeroFattura.setFocus();
				return false;
			}

			if (cex.getText().trim().isEmpty()) {
				mb.setText(getTitle());
				mb.setMessage(Messages.tipofatturaobbligatorio);
				mb.open();
				cex.setFocus();
				return false;
			}
		}
		
		// When both fields are empty, one message lists both requirements and the focus goes to
		// the combo.
		if (numeroFattura.getText().equals("") && (cex.getText().equals("") )) {
			mb.setText(getTitle());
			mb.setMessage(Messages.tipofatturaobbligatorio + "\r" + Messages.numerofatturaobbligatorio);
			mb.open();
			cex.setFocus();
			return false;
		}

		return true;
	}

	/**
	 * Sets TPFTCC, DTFTCC and NRFTCC on the CGETC00F row matched by the eight key columns plus
	 * PRFTCC; it returns false when the statement fails, after logging the SQLException.
	 */
	public static boolean aggiornamento(BigDecimal year, BigDecimal month, String type, BigDecimal prog, String VATRegister, String yearPrefix, BigDecimal operationNumber, BigDecimal canceledDocument, String numero, String tipo, String data, BigDecimal progff) {
		PreparedStatement ps = null;
		try {
			final String sql = "update "
					+ SqlLibrary.getInstance().getFileLibraryName("CGETC00F") + " set " + CGETC00F_TPFTCC + " = ?, " + CGETC00F_DTFTCC + " = ?, "
					+ CGETC00F_NRFTCC + "=? where " + CGETC00F_ANNOCC + " = ? and " + CGETC00F_MESECC+ " =? and " + CGETC00F_TPIVCC + "=? and " + CGETC00F_PROGCC
					+ "=? and " + CGETC00F_TPGICC + "=? and " + CGETC00F_AAPRCC + "=? and " + CGETC00F_NONPCC + "=? and " + CGETC00F_ANNUCC + " =? and " + CGETC00F_PRFTCC + " =?";
			ps = StatementFactory.newPreparedStatement(sql);

			ps.setString(1, tipo);
			ps.setString(2, data);
			ps.setString(3, numero);
	

			ps.setBigDecimal(4, year);
			ps.setBigDecimal(5, month);
			ps.setString(6, type);
			ps.setBigDecimal(7, prog);
			ps.setString(8, VATRegister);
			ps.setString(9, yearPrefix);
			ps.setBigDecimal(10, operationNumber);
			ps.setBigDecimal(11, canceledDocument);
			ps.setBigDecimal(12, progff);


			// A true result only means the statement ran; the number of updated rows is not
			// checked, so a key that matches no row still returns true.
			ps.execute();
			return true;
		} catch (SQLException e) {
			log.error(new StringBuilder("Errore in aggiornamento dati fattura: ").append(e).toString());
			return false;
		} finally {
			// The statement is closed in the finally block so a failed execute does not leave it
			// open; an error while closing is only logged.
			try {
				if( ps != null && ps.isClosed()==false)
					ps.close();
			} catch (SQLException e) {
				log.error(new StringBuilder("Errore in chiusura- aggiornamento dati fattura: ").append(e).toString());
			}

		}
	}

	/**
	 * Inserts one CGETC00F row with the key, the PRFTCC progressive and the form's type, number
	 * and date; on SQLException it logs the error and returns false.
	 */
	public static boolean inserimento(BigDecimal year, BigDecimal month, String type, BigDecimal prog, String VATRegister, String yearPrefix, BigDecimal operationNumber, BigDecimal canceledDocument, String tipo, String numero, String data, BigDecimal progff) {
		PreparedStatement ps = null;
		try {
			final String sql = "insert into "
					+ SqlLibrary.getInstance().getFileLibraryName("CGETC00F")
					+ " (" + CGETC00F_ANNOCC + ", " + CGETC00F_MESECC + ", "
					+CGETC00F_TPIVCC +", " + CGETC00F_PROGCC + ", "
					+CGETC00F_TPGICC + ", " + CGETC00F_AAPRCC + ", "
					+ CGETC00F_NONPCC + ", " + CGETC00F_PRFTCC + " ,"
					+CGETC00F_TPFTCC + ", " + CGETC00F_NRFTCC + ", "
					+CGETC00F_DTFTCC + ", " + CGETC00F_ANNUCC + ")"
					+" values (?, ?, ?,?,?,?,?,?,?,?,?,?)";

			ps = StatementFactory.newPreparedStatement(sql);
			ps.setBigDecimal(1, year);
			ps.setBigDecimal(2, month);
			ps.setString(3, type);
			ps.setBigDecimal(4, prog);
			ps.setString(5, VATRegister);
			ps.setString(6, yearPrefix);
			ps.setBigDecimal(7, operationNumber);
			// The PRFTCC value is taken as given; its uniqueness depends on the caller having run
			// progcc and added one just before.
			ps.setBigDecimal(8, progff);
			ps.setString(9, tipo);
			ps.setString(10, numero);
			ps.setString(11, data);
			ps.setBigDecimal(12, canceledDocument);

			ps.execute();
			return true;
		} catch (SQLException e) {
			log.error(new StringBuilder("Errore in inserimento dati fattura: ").append(e).toString());
			return false;
		} finally {
			try {
				if( ps != null && ps.isClosed()==false)
					ps.close();
			} catch (SQLException e) {
				log.error(new StringBuilder("Errore in chiusura- inserimento dati fattura: ").append(e).toString());
			}

		}
	}

	/**
	 * Counts the rows of CGETC00F matching the eight key fields. If any exist, it reads
	 * MAX(PRFTCC) into the static progff; otherwise it sets progff to 0. The result is passed on
	 * through progff; the return value is false when a query fails.
	 */
	public boolean progcc( BigDecimal year, BigDecimal month,String type, BigDecimal prog,
			String VATRegister, String yearPrefix, BigDecimal operationNumber,
			BigDecimal canceledDocument) {

		PreparedStatement ps = null;
		ResultSet rs = null;
		String record = "";
		try {
			String sql1 = "select count(*) from "
					+ SqlLibrary.getInstance().getFileLibraryName("CGETC00F") + " WHERE "
					+ CGETC00F_ANNOCC + " =? " + "AND " + CGETC00F_MESECC + " =?"
					+ " AND " + CGETC00F_TPIVCC + "=? and " + CGETC00F_PROGCC
					+ "=? and " + CGETC00F_TPGICC + "=? " + "and "
					+ CGETC00F_AAPRCC + "=? and " + CGETC00F_NONPCC + "=? and "
					+ CGETC00F_ANNUCC + " =?"
					;

			ps = StatementFactory.newPreparedStatement(sql1);
			ps.setBigDecimal(1, year);
			ps.setBigDecimal(2, month);
			ps.setString(3, type);
			ps.setBigDecimal(4, prog);
			ps.setString(5, VATRegister);
			ps.setString(6, yearPrefix);
			ps.setBigDecimal(7, operationNumber);
			ps.setBigDecimal(8, canceledDocument);
			rs = ps.executeQuery();
			// count(*) yields a single row; record stays "" only when no row comes back, and that
			// case also goes to the MAX query because "" is not "0".
			if (rs.next()) {
				record = rs.getBigDecimal(1).toString();
			}

			if (!record.equals("0")) {

				final String sql = "select MAX(" + CGETC00F_PRFTCC
						+ ")from " + SqlLibrary.getInstance().getFileLibraryName("CGETC00F") + " WHERE "
						+ CGETC00F_ANNOCC + " =? " + "AND " + CGETC00F_MESECC + " =?"
						+ " AND " + CGETC00F_TPIVCC + "=? and " + CGETC00F_PROGCC
						+ "=? and " + CGETC00F_TPGICC + "=? " + "and "
						+ CGETC00F_AAPRCC + "=? and " + CGETC00F_NONPCC + "=? and "
						+ CGETC00F_ANNUCC + " =?";

				// The count cursor and statement are closed before the same variables are reused
				// for the MAX query.
				rs.close();
				ps.close();
				ps = StatementFactory.newPreparedStatement(sql);
				ps.setBigDecimal(1, year);
				ps.setBigDecimal(2, month);
				ps.setString(3, type);
				ps.setBigDecimal(4, prog);
				ps.setString(5, VATRegister);
				ps.setString(6, yearPrefix);
				ps.setBigDecimal(7, operationNumber);
				ps.setBigDecimal(8, canceledDocument);
				rs = ps.executeQuery();

				if (rs.next()) {
					progff = rs.getBigDecimal(1);
				}
			} else {
				// A key with no rows starts the progressive from 0, so the caller's increment
				// gives 1.
				progff = new BigDecimal("0".toString());
			}
		

		} catch (SQLException e) {
			log.error(new StringBuilder("Errore in reperimento progressivo fattura: ").append(e).toString());
			return false;
		}  finally {
			try {
				if( ps != null && ps.isClosed()==false)
					ps.close();
				if( rs != null && rs.isClosed()==false)
					rs.close();
			} catch (SQLException e) {
				log.error(new StringBuilder("Errore in chiusura - reperimento progressivo fattura : ").append(e).toString());
			}

		}
		return true;
	}
	
	/**
	 * Maps the filter's invoice code to the first character a chosen type must have: R1 to R5 and
	 * F4 give "R", F3 gives "G", and any other code gives "", which onSalvaSelection refuses.
	 */
	private static String tipofattura(){
		switch (tipofattura) {
		case "R1":
		case "R2":
		case "R3":
		case "R4":
		case "R5":
		case "F4":
			return "R";
		case "F3":
			return "G";
		
		}
		return "";
	}
}
