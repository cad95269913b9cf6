/*
 * Presents Modello 770 settings records in a Nebula grid as an Eclipse workbench view, with
 * toolbar actions to reload, create, delete and save them. createPartControl describes each column
 * by adding a ColumnMetadata to the provider's metadata, then registers through GridWrapper a
 * label provider and usually an editor that reads and writes the record at that column's index.
 * Editors write through provider.setValue and then refresh the row, and many columns accept edits
 * only for some tax years read from ANNO or only for the simplified model code "S". Saving
 * validates the modified records with checkData, persists through the provider and reloads the
 * grid, while dirty state and the close prompt come from the same provider. Selecting a row pushes
 * its year and a read-only flag to the additional-data view when that view is open.
 */
package it.smi.adex.views.mapping;

import it.smi.adex.Images;
import it.smi.adex.Messages;
import it.smi.adex.contentproviders.generics.GenericsContentProvider;
import it.smi.adex.data.ColumnMetadata;
import it.smi.adex.data.DataType;
import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.enums.TypeTrasmissionAbfis;
import it.smi.adex.utils.UIUtils;
import it.smi.adex.widgets.GridWrapper;
import it.smi.adex.widgets.QueryColumnTracker;
import it.smi.palmax.connection.ConnectionFactory;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.e4.xwt.XWT;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.nebula.jface.gridviewer.CheckEditingSupport;
import org.eclipse.nebula.jface.gridviewer.GridTableViewer;
import org.eclipse.nebula.widgets.formattedtext.DateFormatter;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.ISaveablePart2;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

/**
 * Save support comes from ISaveablePart2: isDirty, doSave and promptToSaveOnClose all delegate to
 * the single Mod770SettingsProvider that backs the grid.
 */
public class Mod770SettingsView extends ViewPart implements ISaveablePart2 {

	public static final String ID = "it.smi.adex.v.Mod770SettingsView";
	/**
	 * These constants are full field names; the code uses them both as metadata keys
	 * (getMetadataIndex, getFullFieldName) and as keys for SimpleRecord.get, so each must match
	 * the field name the provider loads.
	 */
	public static final String ANNO = "C770I16F.ANNOII";
	public static final String MODELLO = "C770I16F.ORSEII";
	public static final String COD_FISC = "C770I16F.INTEII";
	public static final String SOSTITUTO = "C770I16F.SGS3II";
	public static final String DATA = "C770I16F.DTIMII";
	public static final String INVIO_TELE = "C770I16F.ITTCII";
	public static final String FIRMA = "C770I16F.FIINII";
	public static final String EVEN_ECC = "C770I16F.EVECII";
	public static final String CF_PART_REST = "C770I16F.CFPRII";
	public static final String ATTESTAZIONE = "C770I16F.CATTII";
	public static final String CERT_LAV_AUT_PROV = "C770I16F.NCLAII";
	public static final String PAESE_ESTERO = "C770I16F.CFPEII";
	public static final String ID_ESTERO = "C770I16F.NIFEII";
	public static final String ID_INVIO = "C770I16F.PRDIII";
	public static final String PROGRESSIVO_ATTRIBUITO = "C770I16F.PRTEII";
	public static final String COD_FISC1 = "C770I16F.CFC1II";
	public static final String SOGGETTO1 = "C770I16F.SOG1II";
	public static final String FIRMA1 = "C770I16F.FIR1II";
	public static final String COD_FISC2 = "C770I16F.CFC2II";
	public static final String SOGGETTO2 = "C770I16F.SOG2II";
	public static final String FIRMA2 = "C770I16F.FIR2II";
	public static final String COD_FISC3 = "C770I16F.CFC3II";
	public static final String SOGGETTO3 = "C770I16F.SOG3II";
	public static final String FIRMA3 = "C770I16F.FIR3II";
	public static final String COD_FISC4 = "C770I16F.CFC4II";
	public static final String SOGGETTO4 = "C770I16F.SOG4II";
	public static final String FIRMA4 = "C770I16F.FIR4II";
	public static final String COD_FISC5 = "C770I16F.CFC5II";
	public static final String SOGGETTO5 = "C770I16F.SOG5II";
	public static final String FIRMA5 = "C770I16F.FIR5II";
	public static final String TRASF_SEMP = "C770I16F.TPMSII";
	public static final String FIRMA_DIC = "C770I16F.FIDIII";
	public static final String NUMI_CAF = "C770I16F.NRIAII";
	public static final String INV_TEL_INT = "C770I16F.INAVII";
	public static final String RIC_AV_TEL = "C770I16F.RIAVII";
	public static final String TIP_SOST = "C770I16F.TPSOII";
	public static final String TIP_INVIO = "C770I16F.TIPIII";
	/**
	 * Unlike the other names this one has no table prefix; the column gets metadata but no label
	 * provider or editor, and its value is read only to choose the anomaly icon on the TIP_INVIO
	 * column.
	 */
	public static final String ANOMALY = "ANOMALY";
	public static final String DIPENDENTE = "C770I16F.CQDPII";
	public static final String AUTONOMO = "C770I16F.CQAUII";
	public static final String CAPITALI = "C770I16F.CQCAII";
	public static final String LOCAZIONI_BREVI = "C770I16F.CQLBII";
	public static final String ALTRE_RITENUTE = "C770I16F.CQARII";
	public static final String CASI = "C770I16F.NNTRII";
	public static final String RAPPR_INTER_ESTERO = "C770I16F.ERPIII";

	/**
	 * Assigned in createPartControl; every action, check and save method dereferences it, so none
	 * of them may run before the part control exists.
	 */
	private GridTableViewer viewer;
	/**
	 * Holds the rows, the metadata, the modified and deleted sets and the sorters; it is also set
	 * as the viewer's content provider, so every cast of viewer.getContentProvider() in this class
	 * returns this same object.
	 */
	private final Mod770SettingsProvider provider = new Mod770SettingsProvider();
	/**
	 * Created once when the class loads and shared by the label providers of every instance of
	 * this view.
	 */
	private static Image anomalyImage = Images.getDescriptor("icons/anomaly.gif").createImage();

	/**
	 * Builds the whole grid in a fixed order: each column's metadata is added before its index is
	 * looked up for the label provider and editor, and gw.apply and reload run only after every
	 * column, sorter, action and listener is registered.
	 */
	@Override
	public void createPartControl(Composite parent) {
		// The XWT layout tied to this class must contain a Grid named "table", otherwise the
		// lookup below yields null and the viewer cannot be built.
		Control context = UIUtils.createWidgetFromXWT(parent, getClass());

		Grid table = (Grid) XWT.findElementByName(context, "table");
		viewer = new GridTableViewer(table);

		Metadata metadata = provider.getMetadata();
		// The wrapper is created before any column is added, so it works on the live metadata
		// object that the following add calls fill in.
		GridWrapper gw = new GridWrapper(viewer, metadata);

		// ANNO fiscale
		metadata.add(new ColumnMetadata("Anno", ANNO, DataType.DECIMAL, false, true, null, true, false, 60));
		// The year gets a label provider but no editor, so ANNO cannot be changed from the grid;
		// most edit rules below depend on it.
		gw.setLabelProvider(ANNO, new GridCellLabelProvider(metadata.getMetadataIndex(ANNO), provider, metadata.getMetadata(ANNO)));

		// Modello
		metadata.add(new ColumnMetadata("Modello", MODELLO, DataType.STRING, false, true, "", true, false, 80));
		// Display only: stored codes "O" and "S" become readable names, any other code shows empty
		// text, and no editor is registered for MODELLO.
		Map<Object, String> tipoValues = new HashMap<Object, String>();
		tipoValues.put("O", "Ordinario");
		tipoValues.put("S", "Semplificato");
		gw.setLabelProvider(MODELLO, new GridCellLabelProvider(metadata
				.getMetadataIndex(MODELLO), provider, metadata.getMetadata(MODELLO), true, tipoValues));

		// tipologia sostituto (modificabile solo per il 2016)
		String[] tipSostValues = { "", "1 - Solo ritenute lavoro autonomo/dipendenti",
				"2 - Sia ritenute lavoro autonomo/dipendenti che redditi di capitale", "3 - Solo ritenute redditi di capitale" };
		// Keys run parallel to the values: picking combo index i stores tipSostKeys[i], so "2 -
		// Sia ritenute..." stores "2"; the blank key means unset and checkData rejects it on 2016
		// rows.
		String[] tipSostKeys = { "", "1", "2", "3" };
		Map<Object, String> tipSostMap = new HashMap<Object, String>();
		for (int i = 0; i < tipSostKeys.length; i++) {
			tipSostMap.put(tipSostKeys[i], tipSostValues[i]);
		}
		// The header text uses '\r' to split the title over two lines, as every multi-word header
		// below does.
		metadata.add(new ColumnMetadata("Tipologia\rsostituto", TIP_SOST, DataType.STRING, true, true, "", false, false, 160));
		gw.setLabelProvider(TIP_SOST, new GridCellLabelProvider(metadata
				.getMetadataIndex(TIP_SOST), provider, metadata.getMetadata(TIP_SOST), true, tipSostMap));
		// The combo opens only when canEdit passes, so on other years the cell stays read-only
		// rather than rejecting the value after the edit.
		gw.setEditor(TIP_SOST, new MapEditingSupport(viewer, metadata.getMetadataIndex(TIP_SOST), provider, tipSostValues, tipSostKeys) {
			@Override
			protected boolean canEdit(Object element) {
				Assert.isTrue(element instanceof SimpleRecord);
				SimpleRecord record = (SimpleRecord) element;
				// Compares the year as text: a BigDecimal 2016 prints "2016" and passes, while the
				// same year stored with a scale, such as 2016.0, prints "2016.0" and does not.
				return record.get(ANNO).toString().equals("2016");
			}
		});

		// ANOMALIE
		metadata.add(new ColumnMetadata("Anomalia", ANOMALY, DataType.STRING, true, true, "", false, true, 150));

		// Tipologie invio A PARTIRE DAL 2017
		// 1 - Flusso unico
		// 2 - Flusso frazionato
		String[] tipInvValues = { "", "1 - Flusso unico", "2 - Flusso frazionato" };
		// Keys are Strings "0", "1" and "2"; "0" shows as the blank choice, and checkData treats
		// "0" as a missing value for years from 2017 on.
		String[] tipInvKeys = { "0", "1", "2" };
		Map<Object, String> tipInvMap = new HashMap<Object, String>();
		for (int i = 0; i < tipInvKeys.length; i++) {
			tipInvMap.put(tipInvKeys[i], tipInvValues[i]);
		}
		metadata.add(new ColumnMetadata("Tipologia\rinvio", TIP_INVIO, DataType.STRING, true, true, "", false, false, 160));
		gw.setLabelProvider(TIP_INVIO, new GridCellLabelProvider(metadata
				.getMetadataIndex(TIP_INVIO), provider, metadata.getMetadata(TIP_INVIO), true, tipInvMap));
		gw.setEditor(TIP_INVIO, new MapEditingSupport(viewer, metadata.getMetadataIndex(TIP_INVIO), provider, tipInvValues, tipInvKeys) {
			@Override
			protected boolean canEdit(Object element) {
				Assert.isTrue(element instanceof SimpleRecord);
				SimpleRecord record = (SimpleRecord) element;
				// Text comparison matches numeric order for four-digit years:
				// "2018".compareTo("2017") is positive so the cell is editable, while "2016" gives
				// a negative result and stays locked.
				if (record.get(ANNO).toString().compareTo("2017") >= 0) {
					return true;
				} else {
					return false;
				}
			}
		});

		// Codice fiscale
		metadata.add(new ColumnMetadata("Codice\rfiscale intermediario", COD_FISC, DataType.STRING, true, true, "", false, false, 150));
		gw.setLabelProvider(COD_FISC, new GridCellLabelProvider(metadata
				.getMetadataIndex(COD_FISC), provider, metadata.getMetadata(COD_FISC)));
		// The codice fiscale editor caps input at 16 characters; the text is stored as typed,
		// without trimming or case change.
		gw.setEditor(COD_FISC, new TextEditingSupport(viewer, metadata.getMetadataIndex(COD_FISC), 16, provider));

		// Incaricato gestione separata
		metadata.add(new ColumnMetadata("Incaricato in\rgestione separata", SOSTITUTO, DataType.BOOL,
										true,
										true,
										null,
										false,
										false,
										100));
		gw.setLabelProvider(SOSTITUTO, new GridCellCheckProvider(metadata.getMetadataIndex(SOSTITUTO), provider, metadata.getMetadata(SOSTITUTO)));
		// Passing "1" as the true value means a loaded String "1" shows as checked; after the user
		// toggles it the record holds the Boolean from the checkbox instead.
		gw.setEditor(SOSTITUTO, new CheckBoxEditingSupport(viewer, metadata.getMetadataIndex(SOSTITUTO), "1", provider));

		// Numero iscrizione CAF
		metadata.add(new ColumnMetadata("Numero iscrizione\ralbo CAF", NUMI_CAF, DataType.DECIMAL, true, true, 0, false, false, 110));
		gw.setLabelProvider(NUMI_CAF,
				new GridCellLabelProvider(metadata.getMetadataIndex(NUMI_CAF), provider, metadata.getMetadata(NUMI_CAF)));
		// Up to 5 characters; NumberEditingSupport stores an empty entry as zero and ignores text
		// that is not a number.
		gw.setEditor(NUMI_CAF, new NumberEditingSupport(viewer, metadata.getMetadataIndex(NUMI_CAF), 5, provider));

		// Invio telematico
		metadata.add(new ColumnMetadata("Invio avviso\rtelematico", INV_TEL_INT, DataType.BOOL, true, true, null, false, false, 100));
		gw.setLabelProvider(INV_TEL_INT, new GridCellCheckProvider(metadata.getMetadataIndex(INV_TEL_INT), provider, metadata
				.getMetadata(INV_TEL_INT)));
		gw.setEditor(INV_TEL_INT, new CheckBoxEditingSupport(viewer, metadata.getMetadataIndex(INV_TEL_INT), "1", provider));

		// Ricezione avviso telematico
		metadata.add(new ColumnMetadata("Ricezione avviso\rtelematico", RIC_AV_TEL, DataType.BOOL, true, true, null, false, false, 120));
		gw.setLabelProvider(RIC_AV_TEL, new GridCellCheckProvider(metadata.getMetadataIndex(RIC_AV_TEL), provider, metadata
				.getMetadata(RIC_AV_TEL)));
		gw.setEditor(RIC_AV_TEL, new CheckBoxEditingSupport(viewer, metadata.getMetadataIndex(RIC_AV_TEL), "1", provider));

		// ID_INVIO - modificabile a partire dal 2017
		metadata.add(new ColumnMetadata("Identificativo invio\rgestione separata", ID_INVIO, DataType.DECIMAL, true, true, "", false, true, 150));
		// The label provider receives the same limit of 17 as the editor; it is used to build the
		// integer display pattern when the column's ifNull value is integral.
		gw.setLabelProvider(ID_INVIO, new GridCellLabelProvider(metadata
				.getMetadataIndex(ID_INVIO), provider, metadata.getMetadata(ID_INVIO), 17));
		// The editor opens only on rows whose year is 2017 or later, checked numerically on the
		// BigDecimal year.
		gw.setEditor(ID_INVIO, new NumberEditingSupport(viewer, metadata.getMetadataIndex(ID_INVIO), 17, provider) {
			@Override
			protected boolean canEdit(Object element) {
				SimpleRecord record = (SimpleRecord) element;
				return isYearGreaterEqualThan2017(record);
			}

		});

		// PROGRESSIVO ATTRIBUITO - modificabile a partire dal 2017
		metadata.add(new ColumnMetadata("Progressivo attribuito dal\rservizio telematico", PROGRESSIVO_ATTRIBUITO,
										DataType.DECIMAL,
										true,
										true,
										"",
										false,
										true,
										150));
		// Limit 6 both for display and for the editor; on a 2017 row typing "123" stores
		// BigDecimal 123.
		gw.setLabelProvider(PROGRESSIVO_ATTRIBUITO,
				new GridCellLabelProvider(metadata.getMetadataIndex(PROGRESSIVO_ATTRIBUITO), provider, metadata.getMetadata(PROGRESSIVO_ATTRIBUITO), 6));
		gw.setEditor(PROGRESSIVO_ATTRIBUITO, new NumberEditingSupport(viewer, metadata.getMetadataIndex(PROGRESSIVO_ATTRIBUITO), 6, provider) {
			@Override
			protected boolean canEdit(Object element) {
				SimpleRecord record = (SimpleRecord) element;
				return isYearGreaterEqualThan2017(record);
			}
		});

		// Data impegno
		metadata.add(new ColumnMetadata("Data\rimpegno", DATA, DataType.DATE, true, true, null, false, false, 80));
		// Date values are shown as stored text when they are Strings and formatted with
		// localeDateFormat8 when they are Date objects.
		gw.setLabelProvider(DATA,
				new GridCellLabelProvider(metadata.getMetadataIndex(DATA), provider, metadata.getMetadata(DATA)));
		// Inline editor for the date: a plain text cell, editable on every row, with no date
		// parsing on input.
		gw.setEditor(DATA, new EditingSupport(viewer) {

			// One text cell editor is created for the column and reused for every row.
			TextCellEditor tce = new TextCellEditor(viewer.getGrid(), SWT.NONE);

			@Override
			protected void setValue(Object element, Object value) {

				Assert.isTrue(element instanceof SimpleRecord && value instanceof String);

				// A Date is rewritten as yyyyMMdd text using the locale of the current connection
				// profile; an empty string is stored as null so a cleared date becomes null; any
				// other text is stored exactly as typed.
				String val = null;
				if (value instanceof Date) {
					DateFormatter dateFormatter = new DateFormatter("yyyyMMdd", ConnectionFactory.getInstance()
							.getCurrentISeriesConnection().getProfile().getLocale());
					dateFormatter.setValue(value);
					val = dateFormatter.getEditString();
				} else {
					if (((String) value).equals("")) {
						val = null;
					} else
						val = (String) value;
				}
				// Writes through the provider rather than into the record directly, and the update
				// that follows repaints the row with the new value.
				provider.setValue(metadata.getMetadataIndex(DATA), (SimpleRecord) element, val);
				getViewer().update(element, null);
			}

			@Override
			protected Object getValue(Object element) {
				// Returns text for the editor: null becomes "", a String is returned as is, a Date
				// is formatted with localeDateFormat8, and any other type returns null.
				Assert.isTrue(element instanceof SimpleRecord);
				SimpleRecord record = (SimpleRecord) element;
				if (record.get(metadata.getMetadataIndex(DATA)) == null) {
					return "";
				}
				if (record.get(metadata.getMetadataIndex(DATA)) instanceof String) {
					return record.get(metadata.getMetadataIndex(DATA));
				} else if (record.get(metadata.getMetadataIndex(DATA)) instanceof Date) {
					Object obj = record.get(metadata.getMetadataIndex(DATA));
					return QueryColumnTracker.localeDateFormat8.format(obj);
				} else {
					return null;
				}
			}

			@Override
			protected CellEditor getCellEditor(Object element) {
				return tce;
			}

			@Override
			protected boolean canEdit(Object element) {
				return true;
			}

		});

		// Invio telematico
		metadata.add(new ColumnMetadata("Invio\rtelematico", INVIO_TELE, DataType.DECIMAL, true, true, null, false, false, 210));
		// Display texts come from the TypeTrasmissionAbfis enum, in the same order as the
		// BigDecimal keys 0, 1 and 2.
		String[] invioValues = { TypeTrasmissionAbfis.ZERO.getDescription(),
				TypeTrasmissionAbfis.ONE.getDescription(),
				TypeTrasmissionAbfis.TWO.getDescription() };
		// Keys are scale-0 BigDecimals, so the label map and the editor find only values that are
		// equal including scale; a stored 1 shows its description, a stored 1.0 shows blank.
		BigDecimal[] invioKeys = { new BigDecimal(0), new BigDecimal(1), new BigDecimal(2) };
		Map<Object, String> invioMap = new HashMap<Object, String>();
		for (int i = 0; i < invioKeys.length; i++) {
			invioMap.put(invioKeys[i], invioValues[i]);
		}
		gw.setLabelProvider(INVIO_TELE, new GridCellLabelProvider(metadata
				.getMetadataIndex(INVIO_TELE), provider, metadata.getMetadata(INVIO_TELE), true, invioMap));
		// No canEdit override, so the transmission type can be chosen on rows of any year.
		gw.setEditor(INVIO_TELE, new MapEditingSupport(viewer, metadata.getMetadataIndex(INVIO_TELE), provider, invioValues, invioKeys));

		// Firma
		metadata.add(new ColumnMetadata("Firma\rintermediario", FIRMA, DataType.BOOL, true, true, null, false, false, 110));
		gw.setLabelProvider(FIRMA, new GridCellCheckProvider(metadata.getMetadataIndex(FIRMA), provider, metadata.getMetadata(FIRMA)));
		gw.setEditor(FIRMA, new CheckBoxEditingSupport(viewer, metadata.getMetadataIndex(FIRMA), "1", provider));

		// Eventi eccezionali
		metadata.add(new ColumnMetadata("Eventi\reccezionali", EVEN_ECC, DataType.DECIMAL, true, true, null, false, false, 80));

		// Anni precedenti al 2016
		String[] evEccValues = { "", "1", "2", "3", "4", "30" };
		// One code list per year group: before 2016, 2016, then 2017 through 2021; within each
		// group the values and keys arrays run parallel, so index i of the combo stores keys[i].
		BigDecimal[] evEccKeys = { new BigDecimal(0), new BigDecimal(1), new BigDecimal(2), new BigDecimal(3), new BigDecimal(4), new BigDecimal(30) };
		// 2016
		String[] evEccValues2016 = { "", "1", "3", "6" };
		BigDecimal[] evEccKeys2016 = { new BigDecimal(0), new BigDecimal(1), new BigDecimal(3), new BigDecimal(6) };
		// 2017
		String[] evEccValues2017 = { "", "1", "3", "8" };
		BigDecimal[] evEccKeys2017 = { new BigDecimal(0), new BigDecimal(1), new BigDecimal(3), new BigDecimal(8) };
		// 2018
		String[] evEccValues2018 = { "", "1", "5" };
		BigDecimal[] evEccKeys2018 = { new BigDecimal(0), new BigDecimal(1), new BigDecimal(5) };
		// 2019
		String[] evEccValues2019 = { "", "1", "3" };
		BigDecimal[] evEccKeys2019 = { new BigDecimal(0), new BigDecimal(1), new BigDecimal(3) };
		// 2020
		String[] evEccValues2020 = { "", "1", "15" };
		BigDecimal[] evEccKeys2020 = { new BigDecimal(0), new BigDecimal(1), new BigDecimal(15) };
		// 2021
		String[] evEccValues2021 = { "", "1", "99" };
		BigDecimal[] evEccKeys2021 = { new BigDecimal(0), new BigDecimal(1), new BigDecimal(99) };

		// Every group is merged into one display map; each value is the digit text of its key (0
		// maps to ""), so repeated keys such as 1 and 3 are overwritten with the same text, and a
		// row of any year shows its stored code, for example 30 shows "30".
		Map<Object, String> evEccMap = new HashMap<Object, String>();
		for (int i = 0; i < evEccKeys.length; i++) {
			evEccMap.put(evEccKeys[i], evEccValues[i]);
		}
		for (int i = 0; i < evEccKeys2016.length; i++) {
			evEccMap.put(evEccKeys2016[i], evEccValues2016[i]);
		}
		for (int i = 0; i < evEccKeys2017.length; i++) {
			evEccMap.put(evEccKeys2017[i], evEccValues2017[i]);
		}
		for (int i = 0; i < evEccKeys2018.length; i++) {
			evEccMap.put(evEccKeys2018[i], evEccValues2018[i]);
		}
		for (int i = 0; i < evEccKeys2019.length; i++) {
			evEccMap.put(evEccKeys2019[i], evEccValues2019[i]);
		}
		for (int i = 0; i < evEccKeys2020.length; i++) {
			evEccMap.put(evEccKeys2020[i], evEccValues2020[i]);
		}
		for (int i = 0; i < evEccKeys2021.length; i++) {
			evEccMap.put(evEccKeys2021[i], evEccValues2021[i]);
		}
		gw.setLabelProvider(EVEN_ECC,
				new GridCellLabelProvider(metadata.getMetadataIndex(EVEN_ECC), provider, metadata.getMetadata(EVEN_ECC), true, evEccMap));
		// The groups are passed in fixed order: pre-2016, 2016, 2017, 2018, 2019, 2020 and 2021;
		// MapEditingSupport2 maps them to values/keys through values7/keys7 in that order.
		gw.setEditor(EVEN_ECC, new MapEditingSupport2(viewer,
				metadata.getMetadataIndex(EVEN_ECC),
				provider,
				evEccValues,
				evEccKeys,
				evEccValues2016,
				evEccKeys2016,
				evEccValues2017,
				evEccKeys2017,
				evEccValues2018,
				evEccKeys2018,
				evEccValues2019,
				evEccKeys2019,
				evEccValues2020,
				evEccKeys2020,
				evEccValues2021,
				evEccKeys2021));

		// Attestazione
		metadata.add(new ColumnMetadata("Attestazione", ATTESTAZIONE, DataType.BOOL, true, true, null, false, false, 90));
		// Check columns use GridCellCheckProvider for display and CheckBoxEditingSupport for
		// edits, both on the same metadata index.
		gw.setLabelProvider(ATTESTAZIONE, new GridCellCheckProvider(metadata.getMetadataIndex(ATTESTAZIONE), provider, metadata
				.getMetadata(ATTESTAZIONE)));
		gw.setEditor(ATTESTAZIONE, new CheckBoxEditingSupport(viewer, metadata.getMetadataIndex(ATTESTAZIONE), "1", provider));

		// Firma dichiarante
		metadata.add(new ColumnMetadata("Firma\rDichiarante", FIRMA_DIC, DataType.BOOL, true, true, null, false, false, 90));
		gw.setLabelProvider(FIRMA_DIC, new GridCellCheckProvider(metadata.getMetadataIndex(FIRMA_DIC), provider, metadata
				.getMetadata(FIRMA_DIC)));
		gw.setEditor(FIRMA_DIC, new CheckBoxEditingSupport(viewer, metadata.getMetadataIndex(FIRMA_DIC), "1", provider));

		// Paese estero
		metadata.add(new ColumnMetadata("Paese estero", PAESE_ESTERO, DataType.STRING, true, true, "", false, false, 80));
		// Country field with a 3-character editor limit.
		gw.setLabelProvider(PAESE_ESTERO,
				new GridCellLabelProvider(metadata.getMetadataIndex(PAESE_ESTERO), provider, metadata.getMetadata(PAESE_ESTERO)));
		// Editable unless MODELLO is "S"; MODELLO is cast to String, so the record must hold it as
		// text.
		gw.setEditor(PAESE_ESTERO, new TextEditingSupport(viewer, metadata.getMetadataIndex(PAESE_ESTERO), 3, provider) {
			@Override
			protected boolean canEdit(Object element) {
				Assert.isTrue(element instanceof SimpleRecord);
				SimpleRecord record = (SimpleRecord) element;
				return !((String) record.get(MODELLO)).equals("S");
			}
		});

		// Numero identificativo fiscale estero
		metadata.add(new ColumnMetadata("Numero ID fiscale\restero", ID_ESTERO, DataType.STRING, true, true, "", false, false, 150));
		gw.setLabelProvider(ID_ESTERO,
				new GridCellLabelProvider(metadata.getMetadataIndex(ID_ESTERO), provider, metadata.getMetadata(ID_ESTERO)));
		// Same rule as the country field, with a 24-character limit.
		gw.setEditor(ID_ESTERO, new TextEditingSupport(viewer, metadata.getMetadataIndex(ID_ESTERO), 24, provider) {
			@Override
			protected boolean canEdit(Object element) {
				Assert.isTrue(element instanceof SimpleRecord);
				SimpleRecord record = (SimpleRecord) element;
				return !((String) record.get(MODELLO)).equals("S");
			}
		});

		// DIPENDENTE - modificabile a partire dal 2016
		metadata.add(new ColumnMetadata("Dipendente", DIPENDENTE, DataType.BOOL, true, true, null, false, false, 80));
		gw.setLabelProvider(DIPENDENTE, new GridCellCheckProvider(metadata.getMetadataIndex(DIPENDENTE), provider, metadata
				.getMetadata(DIPENDENTE)));
		// Checkbox columns lock by overriding setValue instead of canEdit: the click reaches
		// setValue, and a rejected edit only refreshes the row.
		gw.setEditor(DIPENDENTE, new CheckBoxEditingSupport(viewer, metadata.getMetadataIndex(DIPENDENTE), "1", provider) {
			@Override
			public void setValue(Object element, Object value) {
				SimpleRecord record = (SimpleRecord) element;
				// Example: on a 2015 row isYearLessThan2016 is true, so the value is not written
				// and update redraws the stored state, undoing the visible toggle.
				if (!isYearLessThan2016(record)) {
					super.setValue(element, value);
				} else {
					// Repainting the element makes the checkbox show the unchanged stored value
					// again.
					getViewer().update(element, null);
				}
			}
		});

		// AUTONOMO - modificabile a partire dal 2016
		metadata.add(new ColumnMetadata("Autonomo", AUTONOMO, DataType.BOOL, true, true, null, false, false, 80));
		gw.setLabelProvider(AUTONOMO, new GridCellCheckProvider(metadata.getMetadataIndex(AUTONOMO), provider, metadata.getMetadata(AUTONOMO)));
		gw.setEditor(AUTONOMO, new CheckBoxEditingSupport(viewer, metadata.getMetadataIndex(AUTONOMO), "1", provider) {
			@Override
			public void setValue(Object element, Object value) {
				SimpleRecord record = (SimpleRecord) element;
				if (!isYearLessThan2016(record)) {
					super.setValue(element, value);
				} else {
					getViewer().update(element, null);
				}
			}
		});

		// CAPITALI - modificabile a partire dal 2017
		metadata.add(new ColumnMetadata("Capitali", CAPITALI, DataType.BOOL, true, true, null, false, false, 80));
		gw.setLabelProvider(CAPITALI, new GridCellCheckProvider(metadata.getMetadataIndex(CAPITALI), provider, metadata.getMetadata(CAPITALI)));
		gw.setEditor(CAPITALI, new CheckBoxEditingSupport(viewer, metadata.getMetadataIndex(CAPITALI), "1", provider) {
			@Override
			public void setValue(Object element, Object value) {
				SimpleRecord record = (SimpleRecord) element;
				// Capital income can be set only on rows from 2017 on; a 2016 row refreshes
				// without storing the value.
				if (isYearGreaterEqualThan2017(record)) {
					super.setValue(element, value);
				} else {
					getViewer().update(element, null);
				}
			}
		});

		// LOCAZIONI BREVI
		// Modificabile a partire dal 2017
		metadata.add(new ColumnMetadata("Locazioni brevi", LOCAZIONI_BREVI, DataType.BOOL, true, true, null, false, false, 100));
		gw.setLabelProvider(LOCAZIONI_BREVI, new GridCellCheckProvider(metadata.getMetadataIndex(LOCAZIONI_BREVI), provider, metadata
				.getMetadata(LOCAZIONI_BREVI)));
		gw.setEditor(LOCAZIONI_BREVI, new CheckBoxEditingSupport(viewer, metadata.getMetadataIndex(LOCAZIONI_BREVI), "1", provider) {
			@Override
			public void setValue(Object element, Object value) {
				SimpleRecord record = (SimpleRecord) element;
				// Same 2017 threshold as the capital income column.
				if (isYearGreaterEqualThan2017(record)) {
					super.setValue(element, value);
				} else {
					getViewer().update(element, null);
				}
			}
		});

		// ALTRE RITENUTE - modificabile a partire dal 2016
		metadata.add(new ColumnMetadata("Altre ritenute", ALTRE_RITENUTE, DataType.BOOL, true, true, null, false, false, 85));
		gw.setLabelProvider(ALTRE_RITENUTE, new GridCellCheckProvider(metadata.getMetadataIndex(ALTRE_RITENUTE), provider, metadata
				.getMetadata(ALTRE_RITENUTE)));
		gw.setEditor(ALTRE_RITENUTE, new CheckBoxEditingSupport(viewer, metadata.getMetadataIndex(ALTRE_RITENUTE), "1", provider) {
			@Override
			public void setValue(Object element, Object value) {
				SimpleRecord record = (SimpleRecord) element;
				// Allowed from 2016 on, the same test as the employee and self-employed columns.
				if (!isYearLessThan2016(record)) {
					super.setValue(element, value);
				} else {
					getViewer().update(element, null);
				}
			}
		});

		// CASI DI NON TRASMISSIONE
		// 1 - amministrazioni dello stato
		// 2 - non operate
		String[] casiValues = { "", "1 - Amministrazioni dello stato non obbligate", "2 - Ritenute non operate" };
		// Keys are scale-0 BigDecimals 0, 1 and 2; 0 is the blank choice.
		BigDecimal[] casiKeys = { new BigDecimal(0), new BigDecimal(1), new BigDecimal(2) };
		Map<Object, String> casiMap = new HashMap<Object, String>();
		for (int i = 0; i < casiKeys.length; i++) {
			casiMap.put(casiKeys[i], casiValues[i]);
		}
		metadata.add(new ColumnMetadata("Casi di non trasmissione\rdei quadri ST, SV e SX", CASI, DataType.DECIMAL, true, true, null, false, false, 160));
		gw.setLabelProvider(CASI, new GridCellLabelProvider(metadata.getMetadataIndex(CASI), provider, metadata.getMetadata(CASI), true, casiMap));
		// The combo opens from 2016 on; earlier rows cannot open it.
		gw.setEditor(CASI, new MapEditingSupport(viewer, metadata.getMetadataIndex(CASI), provider, casiValues, casiKeys) {
			@Override
			protected boolean canEdit(Object element) {
				Assert.isTrue(element instanceof SimpleRecord);
				SimpleRecord record = (SimpleRecord) element;
				return !isYearLessThan2016(record);
			}
		});

		// Rappresentante fiscale di intermediario estero con stabile org. in Italia
		metadata.add(new ColumnMetadata("Rapp. fisc. di intermediario estero\rcon stabile org. in Italia", RAPPR_INTER_ESTERO,
				DataType.BOOL,
				true,
				true,
				null,
				false,
				false,
				250));
		gw.setLabelProvider(RAPPR_INTER_ESTERO, new GridCellCheckProvider(metadata.getMetadataIndex(RAPPR_INTER_ESTERO), provider, metadata
				.getMetadata(RAPPR_INTER_ESTERO)));
		// No year or model rule, so this flag is editable on every row.
		gw.setEditor(RAPPR_INTER_ESTERO, new CheckBoxEditingSupport(viewer, metadata.getMetadataIndex(RAPPR_INTER_ESTERO), "1", provider));

		// SOGGETTO 1
		String[] soggValues = { "", "Revisore contabile", "Responsabile della revisione", "Società di revisione", "Collegio sindacale" };
		// The same code list, keys and display map serve all five subject columns below.
		BigDecimal[] soggKeys = { new BigDecimal(0), new BigDecimal(1), new BigDecimal(2), new BigDecimal(3), new BigDecimal(4) };
		Map<Object, String> soggMap = new HashMap<Object, String>();
		for (int i = 0; i < soggKeys.length; i++) {
			soggMap.put(soggKeys[i], soggValues[i]);
		}
		metadata.add(new ColumnMetadata("Soggetto\r1", SOGGETTO1, DataType.DECIMAL, true, true, null, false, false, 160));
		gw.setLabelProvider(SOGGETTO1, new GridCellLabelProvider(metadata.getMetadataIndex(SOGGETTO1), provider, metadata.getMetadata(SOGGETTO1),
				true, soggMap));
		// Subject type combo; each of the five subjects has a type, a 16-character codice fiscale
		// and a signature flag.
		gw.setEditor(SOGGETTO1, new MapEditingSupport(viewer, metadata.getMetadataIndex(SOGGETTO1), provider, soggValues, soggKeys));

		// CODICE FISCALE 1
		metadata.add(new ColumnMetadata("Codice fiscale\r1", COD_FISC1, DataType.STRING, true, true, "", false, false, 150));
		gw.setLabelProvider(COD_FISC1,
				new GridCellLabelProvider(metadata.getMetadataIndex(COD_FISC1), provider, metadata.getMetadata(COD_FISC1)));
		gw.setEditor(COD_FISC1, new TextEditingSupport(viewer, metadata.getMetadataIndex(COD_FISC1), 16, provider));

		// FIRMA SOGGETTO 1
		metadata.add(new ColumnMetadata("Firma\r1", FIRMA1, DataType.BOOL, true, true, null, false, false, 50));
		gw.setLabelProvider(FIRMA1, new GridCellCheckProvider(metadata.getMetadataIndex(FIRMA1), provider, metadata.getMetadata(FIRMA1)));
		gw.setEditor(FIRMA1, new CheckBoxEditingSupport(viewer, metadata.getMetadataIndex(FIRMA1), "1", provider));

		// SOGGETTO 2
		metadata.add(new ColumnMetadata("Soggetto\r2", SOGGETTO2, DataType.DECIMAL, true, true, null, false, false, 160));
		gw.setLabelProvider(SOGGETTO2, new GridCellLabelProvider(metadata.getMetadataIndex(SOGGETTO2), provider, metadata.getMetadata(SOGGETTO2),
				true, soggMap));
		gw.setEditor(SOGGETTO2, new MapEditingSupport(viewer, metadata.getMetadataIndex(SOGGETTO2), provider, soggValues, soggKeys));

		// CODICE FISCALE 2
		metadata.add(new ColumnMetadata("Codice fiscale\r2", COD_FISC2, DataType.STRING, true, true, "", false, false, 150));
		gw.setLabelProvider(COD_FISC2,
				new GridCellLabelProvider(metadata.getMetadataIndex(COD_FISC2), provider, metadata.getMetadata(COD_FISC2)));
		gw.setEditor(COD_FISC2, new TextEditingSupport(viewer, metadata.getMetadataIndex(COD_FISC2), 16, provider));

		// FIRMA SOGGETTO 2
		metadata.add(new ColumnMetadata("Firma\r2", FIRMA2, DataType.BOOL, true, true, null, false, false, 50));
		gw.setLabelProvider(FIRMA2, new GridCellCheckProvider(metadata.getMetadataIndex(FIRMA2), provider, metadata.getMetadata(FIRMA2)));
		gw.setEditor(FIRMA2, new CheckBoxEditingSupport(viewer, metadata.getMetadataIndex(FIRMA2), "1", provider));

		// SOGGETTO 3
		metadata.add(new ColumnMetadata("Soggetto\r3", SOGGETTO3, DataType.DECIMAL, true, true, null, false, false, 160));
		gw.setLabelProvider(SOGGETTO3, new GridCellLabelProvider(metadata.getMetadataIndex(SOGGETTO3), provider, metadata.getMetadata(SOGGETTO3),
				true, soggMap));
		gw.setEditor(SOGGETTO3, new MapEditingSupport(viewer, metadata.getMetadataIndex(SOGGETTO3), provider, soggValues, soggKeys));

		// CODICE FISCALE 3
		metadata.add(new ColumnMetadata("Codice fiscale\r3", COD_FISC3, DataType.STRING, true, true, "", false, false, 150));
		gw.setLabelProvider(COD_FISC3,
				new GridCellLabelProvider(metadata.getMetadataIndex(COD_FISC3), provider, metadata.getMetadata(COD_FISC3)));
		gw.setEditor(COD_FISC3, new TextEditingSupport(viewer, metadata.getMetadataIndex(COD_FISC3), 16, provider));

		// FIRMA SOGGETTO 3
		metadata.add(new ColumnMetadata("Firma\r3", FIRMA3, DataType.BOOL, true, true, null, false, false, 50));
		gw.setLabelProvider(FIRMA3, new GridCellCheckProvider(metadata.getMetadataIndex(FIRMA3), provider, metadata.getMetadata(FIRMA3)));
		gw.setEditor(FIRMA3, new CheckBoxEditingSupport(viewer, metadata.getMetadataIndex(FIRMA3), "1", provider));

		// SOGGETTO 4
		metadata.add(new ColumnMetadata("Soggetto\r4", SOGGETTO4, DataType.DECIMAL, true, true, null, false, false, 160));
		gw.setLabelProvider(SOGGETTO4, new GridCellLabelProvider(metadata.getMetadataIndex(SOGGETTO4), provider, metadata.getMetadata(SOGGETTO4),
				true, soggMap));
		gw.setEditor(SOGGETTO4, new MapEditingSupport(viewer, metadata.getMetadataIndex(SOGGETTO4), provider, soggValues, soggKeys));

		// CODICE FISCALE 4
		metadata.add(new ColumnMetadata("Codice fiscale\r4", COD_FISC4, DataType.STRING, true, true, "", false, false, 150));
		gw.setLabelProvider(COD_FISC4,
				new GridCellLabelProvider(metadata.getMetadataIndex(COD_FISC4), provider, metadata.getMetadata(COD_FISC4)));
		gw.setEditor(COD_FISC4, new TextEditingSupport(viewer, metadata.getMetadataIndex(COD_FISC4), 16, provider));

		// FIRMA SOGGETTO 4
		metadata.add(new ColumnMetadata("Firma\r4", FIRMA4, DataType.BOOL, true, true, null, false, false, 50));
		gw.setLabelProvider(FIRMA4, new GridCellCheckProvider(metadata.getMetadataIndex(FIRMA4), provider, metadata.getMetadata(FIRMA4)));
		gw.setEditor(FIRMA4, new CheckBoxEditingSupport(viewer, metadata.getMetadataIndex(FIRMA4), "1", provider));

		// SOGGETTO 5
		metadata.add(new ColumnMetadata("Soggetto\r5", SOGGETTO5, DataType.DECIMAL, true, true, null, false, false, 160));
		gw.setLabelProvider(SOGGETTO5, new GridCellLabelProvider(metadata.getMetadataIndex(SOGGETTO5), provider, metadata.getMetadata(SOGGETTO5),
				true, soggMap));
		gw.setEditor(SOGGETTO5, new MapEditingSupport(viewer, metadata.getMetadataIndex(SOGGETTO5), provider, soggValues, soggKeys));

		// CODICE FISCALE 5
		metadata.add(new ColumnMetadata("Codice fiscale\r5", COD_FISC5, DataType.STRING, true, true, "", false, false, 150));
		gw.setLabelProvider(COD_FISC5,
				new GridCellLabelProvider(metadata.getMetadataIndex(COD_FISC5), provider, metadata.getMetadata(COD_FISC5)));
		gw.setEditor(COD_FISC5, new TextEditingSupport(viewer, metadata.getMetadataIndex(COD_FISC5), 16, provider));

		// FIRMA SOGGETTO 5
		metadata.add(new ColumnMetadata("Firma\r5", FIRMA5, DataType.BOOL, true, true, null, false, false, 50));
		gw.setLabelProvider(FIRMA5, new GridCellCheckProvider(metadata.getMetadataIndex(FIRMA5), provider, metadata.getMetadata(FIRMA5)));
		gw.setEditor(FIRMA5, new CheckBoxEditingSupport(viewer, metadata.getMetadataIndex(FIRMA5), "1", provider));

		// TRASMISSIONE PROSPETTI SEMPLIFICAZIONE
		// modificabile solo se l'anno e' minore di 2016
		metadata.add(new ColumnMetadata("Trasm. prosp.\rsemplif. (ordinario)", TRASF_SEMP, DataType.BOOL, true, true, null, false, false, 130));
		gw.setLabelProvider(TRASF_SEMP, new GridCellCheckProvider(metadata.getMetadataIndex(TRASF_SEMP), provider, metadata.getMetadata(TRASF_SEMP)));
		// Here the rule is reversed: the value is stored only when the year is below 2016, and
		// later rows are refreshed unchanged.
		gw.setEditor(TRASF_SEMP, new CheckBoxEditingSupport(viewer, metadata.getMetadataIndex(TRASF_SEMP), "1", provider) {
			@Override
			public void setValue(Object element, Object value) {
				SimpleRecord record = (SimpleRecord) element;
				if (isYearLessThan2016(record)) {
					super.setValue(element, value);
				} else {
					getViewer().update(element, null);
				}
			}
		});

		// CERTIFICAZIONI LAVORO AUTONOMO E PROVVIGIONI
		// modificabile solo con modello semplificato
		metadata.add(new ColumnMetadata("Certificazioni lavoro autonomo\re provvigioni (semplificato)",
						CERT_LAV_AUT_PROV,
						DataType.BOOL,
						true,
						true,
						null,
						false,
						false,
						180));
		gw.setLabelProvider(CERT_LAV_AUT_PROV, new GridCellCheckProvider(metadata.getMetadataIndex(CERT_LAV_AUT_PROV), provider, metadata
				.getMetadata(CERT_LAV_AUT_PROV)));
		gw.setEditor(CERT_LAV_AUT_PROV, new CheckBoxEditingSupport(viewer, metadata.getMetadataIndex(CERT_LAV_AUT_PROV), "1", provider) {
			@Override
			public void setValue(Object element, Object value) {
				SimpleRecord record = (SimpleRecord) element;
				// Stored only when MODELLO is exactly "S"; any other model refreshes the row
				// without writing.
				if (((String) record.get(MODELLO)).equals("S")) {
					super.setValue(element, value);
				} else {
					getViewer().update(element, null);
				}
			}
		});

		// CODICE FISCALE PARTE RESTANTE
		// modificabile solo se l'anno e' minore di 2016
		metadata.add(new ColumnMetadata("Codice fiscale\rparte restante (semplificato)", CF_PART_REST, DataType.STRING, true, true, "", false, false,
				150));
		gw.setLabelProvider(CF_PART_REST,
				new GridCellLabelProvider(metadata.getMetadataIndex(CF_PART_REST), provider, metadata.getMetadata(CF_PART_REST)));
		// A text column locked through canEdit, so on 2016 or later the editor never opens.
		gw.setEditor(CF_PART_REST, new TextEditingSupport(viewer, metadata.getMetadataIndex(CF_PART_REST), 16, provider) {
			@Override
			protected boolean canEdit(Object element) {
				Assert.isTrue(element instanceof SimpleRecord);
				SimpleRecord record = (SimpleRecord) element;
				return isYearLessThan2016(record);
			}

		});

		// Both sorters are added to the provider before it becomes the content provider and before
		// the first reload, so the first load already uses them; ANNO is added first.
		GenericsContentProvider.ColumnSort cs = new GenericsContentProvider.ColumnSort(ANNO, false, false);
		provider.addSorter(cs);

		GenericsContentProvider.ColumnSort cs1 = new GenericsContentProvider.ColumnSort(MODELLO, true, false);
		provider.addSorter(cs1);

		// From here on viewer.getContentProvider() returns the provider field, which doSave,
		// checkData, delete and isDirty rely on.
		viewer.setContentProvider(provider);

		// Toolbar buttons appear in the order they are added: reload, new, delete, save.
		Action reload = new ReloadAction();
		getViewSite().getActionBars().getToolBarManager().add(reload);

		Action newRecord = new NewAction();
		getViewSite().getActionBars().getToolBarManager().add(newRecord);

		// DELETE
		Action delete = new DeleteAction();
		getViewSite().getActionBars().getToolBarManager().add(delete);

		Action save = new SaveAction();
		getViewSite().getActionBars().getToolBarManager().add(save);

		// Keeps the additional-data view in step with the selected row.
		viewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				// findView returns null when the view is not open, so a selection change refreshes
				// that view only if it is already on the page and never opens it.
				IViewPart mod770SettingsAdditionalData = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
						.findView("it.smi.adex.v.Mod770SettingsAdditionalData");
				if (mod770SettingsAdditionalData != null) {
					openAdditionalData(true);
				}
			}
		});

		// menu visualizzazione dati aggiuntivi
		Menu menuPopup = new Menu(viewer.getControl());
		// Context menu with a single item that opens the additional-data view for the selected
		// row.
		viewer.getControl().setMenu(menuPopup);
		final MenuItem popupDatiAggiuntivi = new MenuItem(menuPopup, SWT.NONE);
		popupDatiAggiuntivi.setText(Messages.datiaggiuntivi);
		popupDatiAggiuntivi.setImage(Images.get(Images.MY_SEND));
		popupDatiAggiuntivi.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Uses the same path as a selection change, which creates the view if needed
				// without activating it.
				openAdditionalData(true);
			}
		});
		menuPopup.addMenuListener(new MenuListener() {

			// Nothing to do when the menu closes.
			public void menuHidden(MenuEvent e) {

			}

			public void menuShown(MenuEvent e) {
				// Enablement is recomputed each time the menu opens from the first selected row;
				// with nothing selected the item keeps the state set the last time.
				IStructuredSelection ss = (IStructuredSelection) viewer.getSelection();
				Object[] objs = ss.toArray();
				if (objs.length != 0) {
					SimpleRecord recordSelezionato = (SimpleRecord) objs[0];
					// Enabled only for rows from 2017 with transmission type "2"; for example a
					// 2018 row with "1" leaves the item disabled.
					popupDatiAggiuntivi.setEnabled(isYearGreaterEqualThan2017(recordSelezionato)
							&& recordSelezionato.get(TIP_INVIO).toString().trim().equals("2"));
				}
			}
		});

		// Runs last so the wrapper sees the full metadata and every label provider and editor
		// before the grid is loaded.
		gw.apply("");
		gw.getTrackerManager().setOpen(true);
		gw.reload();
	}

	/**
	 * Toolbar action that discards nothing itself and simply reloads the grid through GridWrapper.
	 */
	private class ReloadAction extends Action {

		public ReloadAction() {
			super();

			setText("Ricarica");
			setToolTipText("Ricarica");
			setImageDescriptor(Images.getDescriptor("icons/arrow_refresh.png"));
		}

		@Override
		public void run() {
			// Forcing focus onto the grid ends any open cell editor, which in JFace commits its
			// pending text before the reload runs.
			viewer.getControl().forceFocus();
			ricarica();
		}
	}

	/**
	 * Marks the selected records as deleted in the provider; they stay in the grid until a save or
	 * reload.
	 */
	private class DeleteAction extends Action {

		public DeleteAction() {
			super();

			setText("Elimina");
			setToolTipText("Elimina");
			setImageDescriptor(Images.getDescriptor("icons/trash.gif"));
		}

		@Override
		public void run() {
			// Ends an open cell editor first so its pending value is applied before rows are
			// marked.
			viewer.getControl().forceFocus();

			IStructuredSelection ss = (IStructuredSelection) viewer.getSelection();
			Object[] objs = ss.toArray();

			// Each selected element is cast to SimpleRecord, so the grid must contain only
			// records.
			for (Object o : objs) {
				delete((SimpleRecord) o);
			}

			// Repaints the marked rows so the label provider can show the cross icon on them.
			viewer.update(objs, null);
		}
	}

	/**
	 * Opens the creation dialog; the grid is reloaded only when the dialog ends with OK, and
	 * cancel leaves the grid as it was.
	 */
	private class NewAction extends Action {

		public NewAction() {
			super();

			setText("Nuovo");
			setToolTipText("Nuovo");
			setImageDescriptor(Images.getDescriptor("icons/newfile_wiz.gif"));
		}

		@Override
		public void run() {
			// Uses the active shell of the current display, so this must run on the UI thread.
			Mod770SettingsNewDialog newDialog = new Mod770SettingsNewDialog(Display.getCurrent().getActiveShell());
			newDialog.create();

			int returnCode = newDialog.open();

			if (returnCode == Dialog.OK) {
				ricarica();
			}
		}
	}

	/**
	 * Toolbar save: validates, persists, then reloads so the grid shows the stored state.
	 */
	private class SaveAction extends Action {

		public SaveAction() {
			super();

			setText("Salva");
			setToolTipText("Salva");
			setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_ETOOL_SAVE_EDIT));
		}

		@Override
		public void run() {
			viewer.getControl().forceFocus();

			// When checkData fails it has already shown its error, and nothing is persisted or
			// reloaded.
			if (checkData()) {
				doSave(null);
				GridWrapper.get(viewer).reload();
			}
		}
	}

	/**
	 * The monitor is not used; the save action passes null. Persisting is done by the provider,
	 * which owns the pending changes.
	 */
	public void doSave(IProgressMonitor monitor) {
		Mod770SettingsProvider cp = (Mod770SettingsProvider) viewer.getContentProvider();
		cp.persist();
	}

	/**
	 * Checks only the records the provider reports as modified and stops at the first failure,
	 * showing an error box and returning false.
	 */
	public boolean checkData() {
		MessageBox mb = new MessageBox(Display.getCurrent().getActiveShell(), SWT.ICON_ERROR | SWT.OK);
		Mod770SettingsProvider provider = (Mod770SettingsProvider) viewer.getContentProvider();

		// With no modified records there is nothing to check and the method returns true.
		HashSet<SimpleRecord> modified = provider.getModified();
		if (!modified.isEmpty()) {
			for (SimpleRecord item : modified) {
				// Rule for 2016: tipologia sostituto must not be blank; a record holding "" or
				// only spaces fails.
				if (item.get(ANNO).toString().equals("2016")) {
					String tipSost = (String) item.get(TIP_SOST);
					if (tipSost.trim().isEmpty()) {
						mb.setText(getTitle());
						mb.setMessage("Tipologia sostituto è obbligatorio");
						mb.open();
						return false;
					}
				}
				// Rule from 2017: tipologia invio "0", the blank choice in the combo, counts as
				// missing; for example a 2018 record with "0" fails while "1" passes.
				if (isYearGreaterEqualThan2017(item)) {
					if ((item.get(TIP_INVIO).toString().trim().equals("0"))) {
						mb.setText(getTitle());
						mb.setMessage("Tipologia invio è obbligatorio");
						mb.open();
						return false;
					}
				}
			}
			return true;
		}
		return true;
	}

	/**
	 * Only records the change in the provider; the row is not removed from the viewer here.
	 */
	private void delete(SimpleRecord record) {
		Mod770SettingsProvider cp = (Mod770SettingsProvider) viewer.getContentProvider();
		cp.addDeleted(record);
	}

	/**
	 * Empty because isSaveAsAllowed returns false, so the workbench does not offer Save As for
	 * this view.
	 */
	@Override
	public void doSaveAs() {
	}

	/**
	 * Dirty state comes straight from the provider, so any change made through provider.setValue
	 * or addDeleted is reflected here.
	 */
	@Override
	public boolean isDirty() {
		return ((Mod770SettingsProvider) viewer.getContentProvider()).isDirty();
	}

	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}

	/**
	 * Returning true lets the workbench consider saving when the view closes; promptToSaveOnClose
	 * then decides whether to ask.
	 */
	@Override
	public boolean isSaveOnCloseNeeded() {
		return true;
	}

	/**
	 * Focus is not moved when the view is activated.
	 */
	@Override
	public void setFocus() {
	}

	/**
	 * Asks only when the provider is dirty; otherwise DEFAULT leaves the decision to the
	 * workbench.
	 */
	@Override
	public int promptToSaveOnClose() {
		Mod770SettingsProvider cp = (Mod770SettingsProvider) viewer.getContentProvider();

		if (cp.isDirty()) {
			MessageBox mb = new MessageBox(viewer.getControl().getShell(), SWT.ICON_WARNING | SWT.YES | SWT.NO | SWT.CANCEL);
			mb.setText(getTitle());
			mb.setMessage("Il contenuto è stato modificato. Salvare?");

			// Maps each SWT button id to the matching ISaveablePart2 answer; YES leads the
			// workbench to call doSave.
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
	 * Draws the text of a plain or coded column from the record value at a fixed index, and also
	 * draws the row status icon at position 0 and the anomaly icon on the TIP_INVIO column.
	 */
	private static class GridCellLabelProvider extends CellLabelProvider {

		/**
		 * Index into the SimpleRecord, taken from the metadata when the column is registered.
		 */
		protected final int position;
		protected final Mod770SettingsProvider provider;
		protected final ColumnMetadata metadata;
		/**
		 * When true, the stored value is shown through mapValues instead of being formatted.
		 */
		protected final boolean isMap;
		protected final Map<Object, String> mapValues;
		/**
		 * Number of optional digits in the integer display pattern; 0 when the column does not
		 * pass a limit.
		 */
		private int textLimit;

		/**
		 * Plain column with no code map and a text limit of 0.
		 */
		public GridCellLabelProvider(int position, Mod770SettingsProvider provider, ColumnMetadata metadata) {
			this(position, provider, metadata, false, null, 0);
		}

		public GridCellLabelProvider(int position, Mod770SettingsProvider provider, ColumnMetadata metadata, boolean isMap, Map<Object, String> mapValues) {
			this(position, provider, metadata, isMap, mapValues, 0);
		}

		/**
		 * Main constructor; the other constructors delegate here with defaults.
		 */
		public GridCellLabelProvider(	int position,
										Mod770SettingsProvider provider,
										ColumnMetadata metadata,
										boolean isMap,
										Map<Object, String> mapValues, int textLimit) {
			this.position = position;
			this.provider = provider;
			this.metadata = metadata;
			this.isMap = isMap;
			this.mapValues = mapValues;
			this.textLimit = textLimit;
		}

		/**
		 * Used by numeric columns that need a display width matching their editor limit.
		 */
		public GridCellLabelProvider(int position, Mod770SettingsProvider provider, ColumnMetadata metadata, int textLimit) {
			this(position, provider, metadata, false, null, textLimit);
		}

		@Override
		public void update(ViewerCell cell) {
			if (cell.getElement() instanceof SimpleRecord) {
				// Rows the provider marks as fake are left untouched, with no text or image set.
				if (provider.isFakeRecord((SimpleRecord) cell.getElement()))
					return;

				Object elem = ((SimpleRecord) cell.getElement()).get(position);

				// A code missing from the map, or a null value, shows empty text since HashMap.get
				// returns null for both.
				if (isMap) {
					String value = mapValues.get(elem);
					if (value != null) {
						cell.setText(value);
					} else {
						cell.setText("");
					}
				} else {

					// Date columns: stored text is shown as is, a non-null object is formatted
					// with localeDateFormat8, and null shows empty.
					if (metadata.getDataType() == DataType.DATE) {
						if ((elem != null && (elem instanceof String) && (elem != ""))) {
							cell.setText(elem.toString());
						} else
							cell.setText(elem != null ? QueryColumnTracker.localeDateFormat8.format(elem) : "");
					}

					else {
						if (metadata.getDataType() == DataType.DECIMAL) {
							// Digits use ',' as the decimal separator; '.' is set as grouping
							// separator but the patterns below contain no grouping character, so
							// no thousands separator appears.
							DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.getDefault());
							otherSymbols.setGroupingSeparator('.');
							otherSymbols.setDecimalSeparator(',');

							// verifico se è un intero, in questo caso oltre a
							// definire i separatori delle migliaia definisco anche
							// quanto possono essere al massimo i decimali (no,
							// decimali)
							DecimalFormat df = null;
							// An integer pattern is used only when the column's ifNull is an
							// Integer or a BigDecimal with scale 0; otherwise the decimal pattern
							// applies.
							if ((metadata.getIfNull() != null)
									&& ((((metadata.getIfNull() instanceof BigDecimal) && (((BigDecimal) metadata.getIfNull()).scale() == 0)) || (metadata
											.getIfNull() instanceof Integer)))) {
								// Builds textLimit optional digits plus one required digit: with
								// textLimit 6 the pattern is "######0;-######0", so 0 shows "0"
								// and 123456 shows "123456". textLimit must not exceed the length
								// of the '#' literal or substring throws.
								String sfb = "###################".substring(0, textLimit);
								sfb = sfb + "0";
								df = new DecimalFormat(sfb + ";-" + sfb, otherSymbols);
							}
							// Fallback pattern with up to four decimals and at least one integer
							// digit: 1234.5 shows "1234,5" and 0.25 shows "0,25".
							if (df == null) {
								df = new DecimalFormat("########0.####;-########0.####", otherSymbols);
							}
							cell.setText(elem != null ? df.format(elem) : "");
						} else {
							// Any other data type shows its toString, or empty text for null.
							cell.setText(elem != null ? elem.toString() : "");
						}
					}
				}
				// Clears any image left from an earlier paint of this reused cell before deciding
				// which icon to show.
				cell.setImage(null);
				// The status icon is drawn only in the cell at position 0; a touched row shows the
				// pencil, which takes precedence over the deleted cross.
				if (position == 0) {
					if (provider.isTouched((SimpleRecord) cell.getElement())) {
						cell.setImage(Images.get("icons/pencil.png"));
					} else {
						if (provider.isDeleted((SimpleRecord) cell.getElement())) {
							cell.setImage(Images.get("icons/cross.png"));
						} else {
							cell.setImage(null);
						}
					}
				}
				// anomalie
				SimpleRecord record = (SimpleRecord) cell.getElement();
				// Runs after the text and status icon, so for the TIP_INVIO column the anomaly
				// image replaces whatever image was set above.
				if (metadata.getFullFieldName().equals(TIP_INVIO)) {
					if (isYearGreaterEqualThan2017(record)) {
						// Needs a year from 2017, a TIP_INVIO equal to the String "2", and ANOMALY
						// text other than "0"; for example a 2018 row with "2" and anomaly "3"
						// shows the icon.
						if ((record.get(TIP_INVIO).equals("2")) && (!record.get(ANOMALY).toString().equals("0"))) {
							cell.setImage(anomalyImage);
						}

					}
				}

			}
		}

	}

	/**
	 * Checkbox editor that stores the Boolean from the checkbox into the record through the
	 * provider; subclasses above override setValue to reject edits by year or model.
	 */
	private static class CheckBoxEditingSupport extends CheckEditingSupport {

		private int idxCol;
		private Mod770SettingsProvider provider;
		/**
		 * Text that counts as checked when the stored value is a String; every column here passes
		 * "1".
		 */
		private String trueValue;

		public CheckBoxEditingSupport(GridTableViewer viewer, int idxCol, String trueValue, Mod770SettingsProvider provider) {
			super(viewer);
			this.idxCol = idxCol;
			this.provider = provider;
			this.trueValue = trueValue;
		}

		@Override
		public void setValue(Object element, Object value) {
			// The checkbox always hands over a Boolean, so the stored value becomes Boolean after
			// any accepted edit.
			Assert.isTrue(element instanceof SimpleRecord && value instanceof Boolean);

			SimpleRecord record = (SimpleRecord) element;
			provider.setValue(idxCol, record, value);
			getViewer().update(element, null);
		}

		@Override
		protected Object getValue(Object element) {
			Assert.isTrue(element instanceof SimpleRecord);

			SimpleRecord record = (SimpleRecord) element;

			// Null reads as unchecked, a String is checked only when equal to trueValue, a Boolean
			// is returned as is, and any other type returns null.
			if (record.get(idxCol) == null) {
				return false;
			}
			if (record.get(idxCol) instanceof String) {
				return ((String) record.get(idxCol)).equals(trueValue);
			} else {
				if (record.get(idxCol) instanceof Boolean) {
					return record.get(idxCol);
				} else
					return null;
			}
		}

		@Override
		protected boolean canEdit(Object element) {
			// Always editable here; year rules live in the setValue overrides.
			return true;
		}
	}

	/**
	 * Free-text editor for string columns, limited to textLimit characters and storing the text as
	 * typed.
	 */
	private static class TextEditingSupport extends EditingSupport {

		private int idxCol;
		private int textLimit;
		private Mod770SettingsProvider provider;

		/**
		 * One editor per column instance, shared by every row of that column.
		 */
		TextCellEditor tce;

		public TextEditingSupport(GridTableViewer viewer, int idxCol, int textLimit, Mod770SettingsProvider provider) {
			super(viewer);
			this.idxCol = idxCol;
			this.textLimit = textLimit;
			this.provider = provider;

			tce = new TextCellEditor(viewer.getGrid(), SWT.NONE);
		}

		@Override
		protected void setValue(Object element, Object value) {
			// TextCellEditor always returns a String, so the assertion holds for values coming
			// from it.
			Assert.isTrue(element instanceof SimpleRecord && value instanceof String);

			String val = (String) value;
			provider.setValue(idxCol, (SimpleRecord) element, val);
			// Repaints the row so the label provider and the status icon reflect the change.
			getViewer().update(element, null);
		}

		@Override
		protected Object getValue(Object element) {
			Assert.isTrue(element instanceof SimpleRecord);

			SimpleRecord record = (SimpleRecord) element;
			// Returns the raw stored value; the text editor expects a String, so the column must
			// hold text.
			return record.get(idxCol);
		}

		/**
		 * The text limit is applied to the shared editor control each time it is requested, before
		 * it is shown.
		 */
		@Override
		protected CellEditor getCellEditor(Object element) {
			((Text) tce.getControl()).setTextLimit(textLimit);
			return tce;
		}

		@Override
		protected boolean canEdit(Object element) {
			return true;
		}
	}

	/**
	 * Numeric editor: the text typed is parsed as a BigDecimal and stored through the provider.
	 */
	private static class NumberEditingSupport extends EditingSupport {

		private int idxCol;
		private int textLimit;
		private Mod770SettingsProvider provider;

		TextCellEditor tce;

		public NumberEditingSupport(GridTableViewer viewer, int idxCol, int textLimit, Mod770SettingsProvider provider) {
			super(viewer);
			this.idxCol = idxCol;
			this.textLimit = textLimit;
			this.provider = provider;

			tce = new TextCellEditor(viewer.getGrid(), SWT.NONE);
		}

		@Override
		protected void setValue(Object element, Object value) {

			Assert.isTrue(element instanceof SimpleRecord && value instanceof String);
			// An empty entry stores BigDecimal.ZERO rather than null, so clearing the cell shows
			// "0".
			if (((String) value).isEmpty()) {
				provider.setValue(idxCol, (SimpleRecord) element, BigDecimal.ZERO);
			} else {

				try {
					// The BigDecimal constructor accepts forms such as "123" or "1.50" (kept with
					// scale 2) but rejects "12,5"; a rejected entry throws and the stored value is
					// left as it was.
					BigDecimal val = new BigDecimal((String) value);
					provider.setValue(idxCol, (SimpleRecord) element, val);
				} catch (Exception e) {
					// valore non numerico: il valore precedente resta invariato
				}
			}

			// Runs in both cases, so a rejected entry is redrawn with the old value.
			getViewer().update(element, null);
		}

		@Override
		protected Object getValue(Object element) {
			Assert.isTrue(element instanceof SimpleRecord);

			SimpleRecord record = (SimpleRecord) element;
			// The editor starts from the value's text, for example BigDecimal 0 opens as "0".
			return record.get(idxCol).toString();
		}

		@Override
		protected CellEditor getCellEditor(Object element) {
			((Text) tce.getControl()).setTextLimit(textLimit);
			// The limit counts characters, including any sign or decimal point typed.
			return tce;
		}

		@Override
		protected boolean canEdit(Object element) {
			return true;
		}
	}

	/**
	 * Read-only combo editor whose index maps to a key in a parallel array; values and keys must
	 * have the same length and order.
	 */
	private static class MapEditingSupport extends EditingSupport {

		private int idxCol;
		private Mod770SettingsProvider provider;
		private String[] values;
		private Object[] keys;

		private final ComboBoxCellEditor cbce;

		public MapEditingSupport(GridTableViewer viewer, int idxCol, Mod770SettingsProvider provider, String[] values, Object[] keys) {
			super(viewer);
			this.idxCol = idxCol;
			this.provider = provider;
			this.values = values;
			this.keys = keys;

			// READ_ONLY means the user can only pick a listed entry, never type a new one.
			cbce = new ComboBoxCellEditor(viewer.getGrid(), this.values, SWT.READ_ONLY);
		}

		@Override
		protected void setValue(Object element, Object value) {
			Assert.isTrue(element instanceof SimpleRecord);

			// The combo returns the selected index as an Integer, -1 when nothing is selected;
			// then the row is only repainted and nothing is stored.
			int val = (Integer) value;
			if (val < 0) {
				getViewer().update(element, null);
				return;
			}

			// Example with the transmission column: index 2 stores new BigDecimal(2).
			provider.setValue(idxCol, (SimpleRecord) element, keys[val]);
			getViewer().update(element, null);
		}

		/**
		 * Returns the index of the stored key, or -1 when the key is not in the list. Keys are
		 * matched with equals, so a BigDecimal must also match in scale: 1.0 does not find key 1.
		 */
		@Override
		protected Object getValue(Object element) {
			Assert.isTrue(element instanceof SimpleRecord);

			Object key = ((SimpleRecord) element).get(idxCol);

			for (int i = 0; i < keys.length; i++) {
				if (key.equals(keys[i])) {
					return i;
				}
			}

			return -1;
		}

		@Override
		protected CellEditor getCellEditor(Object element) {
			return cbce;
		}

		@Override
		protected boolean canEdit(Object element) {
			// Always editable unless a subclass overrides canEdit, as several columns above do.
			return true;
		}
	}

	/**
	 * Combo editor for the exceptional-events code whose list depends on the row's year; setValue,
	 * getValue and getCellEditor must pick the same year group so an index always refers to the
	 * same list.
	 */
	private static class MapEditingSupport2 extends EditingSupport {

		private int idxCol;
		private Mod770SettingsProvider provider;
		private String[] values;
		private Object[] keys;
		private String[] values2;
		private Object[] keys2;
		private String[] values3;
		private Object[] keys3;
		private String[] values4;
		private Object[] keys4;
		private String[] values5;
		private Object[] keys5;
		private String[] values6;
		private Object[] keys6;
		private String[] values7;
		private Object[] keys7;

		/**
		 * One combo per year group, each built over its own value list in the constructor.
		 */
		private final ComboBoxCellEditor cbce;
		private final ComboBoxCellEditor cbce2;
		private final ComboBoxCellEditor cbce3;
		private final ComboBoxCellEditor cbce4;
		private final ComboBoxCellEditor cbce5;
		private final ComboBoxCellEditor cbce6;
		private final ComboBoxCellEditor cbce7;

		/**
		 * Argument order sets the groups: values/keys are for years before 2016, values2/keys2 for
		 * 2016, then values3 to values7 for 2017 through 2021.
		 */
		public MapEditingSupport2(GridTableViewer viewer, int idxCol,
				Mod770SettingsProvider provider, String[] values, Object[] keys, String[] values2,
				Object[] keys2,
				String[] values3, Object[] keys3,
				String[] values4,
				Object[] keys4,
				String[] values5,
				Object[] keys5,
				String[] values6,
				BigDecimal[] keys6,
				String[] values7,
				Object[] keys7) {
			// Every combo is created on the same grid at construction time, so all seven exist
			// before the first edit.
			super(viewer);
			this.idxCol = idxCol;
			this.provider = provider;
			this.values = values;
			this.keys = keys;

			cbce = new ComboBoxCellEditor(viewer.getGrid(), this.values, SWT.READ_ONLY);

			this.values2 = values2;
			this.keys2 = keys2;

			cbce2 = new ComboBoxCellEditor(viewer.getGrid(), this.values2, SWT.READ_ONLY);

			this.values3 = values3;
			this.keys3 = keys3;

			cbce3 = new ComboBoxCellEditor(viewer.getGrid(), this.values3, SWT.READ_ONLY);

			this.values4 = values4;
			this.keys4 = keys4;

			cbce4 = new ComboBoxCellEditor(viewer.getGrid(), this.values4, SWT.READ_ONLY);

			this.values5 = values5;
			this.keys5 = keys5;

			cbce5 = new ComboBoxCellEditor(viewer.getGrid(), this.values5, SWT.READ_ONLY);

			this.values6 = values6;
			this.keys6 = keys6;

			cbce6 = new ComboBoxCellEditor(viewer.getGrid(), this.values6, SWT.READ_ONLY);

			this.values7 = values7;
			this.keys7 = keys7;

			cbce7 = new ComboBoxCellEditor(viewer.getGrid(), this.values7, SWT.READ_ONLY);
		}

		@Override
		protected void setValue(Object element, Object value) {
			Assert.isTrue(element instanceof SimpleRecord);

			// A negative index means nothing was chosen; only the row is repainted.
			int val = (Integer) value;
			if (val < 0) {
				getViewer().update(element, null);
				return;
			}

			SimpleRecord record = (SimpleRecord) element;
			// Tests run from the newest year down, so the first match wins; any year from 2021 on
			// uses the 2021 list.
			if (isYearGreaterEqualThan2021(record)) {
				provider.setValue(idxCol, (SimpleRecord) element, keys7[val]);
			} else
				if (isYearGreaterEqualThan2020(record)) {
					// Example: a 2020 row picking index 2 stores keys6[2], which is 15.
					provider.setValue(idxCol, (SimpleRecord) element, keys6[val]);
				} else
					if (isYearGreaterEqualThan2019(record)) {
						// Example: a 2019 row with index 2 stores 3.
						provider.setValue(idxCol, (SimpleRecord) element, keys5[val]);
					} else
						if (isYearGreaterEqualThan2018(record)) {
							provider.setValue(idxCol, (SimpleRecord) element, keys4[val]);
						} else
							if (isYearGreaterEqualThan2017(record)) {
								provider.setValue(idxCol, (SimpleRecord) element, keys3[val]);
							} else
								if (record.get(ANNO).toString().equals("2016")) {
									// 2016 is matched by text, so only a year that prints exactly
									// "2016" uses this list; index 3 stores 6.
									provider.setValue(idxCol, (SimpleRecord) element, keys2[val]);
								} else {
									// Years before 2016, and any year that falls through the
									// earlier tests, use the base list: index 5 stores 30.
									provider.setValue(idxCol, (SimpleRecord) element, keys[val]);
								}
			getViewer().update(element, null);

		}

		/**
		 * Must choose the same year group as setValue and getCellEditor, or the index would point
		 * into a different list. A stored code missing from the group, such as 30 on a 2019
		 * record, returns -1 and the combo shows no selection. The stored key must be non-null.
		 */
		@Override
		protected Object getValue(Object element) {
			Assert.isTrue(element instanceof SimpleRecord);

			Object key = ((SimpleRecord) element).get(idxCol);
			SimpleRecord record = (SimpleRecord) element;
			// The year tests repeat those in setValue in the same order, so the returned index
			// points into the list that getCellEditor shows.
			if (isYearGreaterEqualThan2021(record)) {
				for (int i = 0; i < keys7.length; i++) {
					if (key.equals(keys7[i])) {
						return i;
					}
				}
				return -1;
			} else
				if (isYearGreaterEqualThan2020(record)) {
					for (int i = 0; i < keys6.length; i++) {
						if (key.equals(keys6[i])) {
							return i;
						}
					}
					return -1;
				} else
					if (isYearGreaterEqualThan2019(record)) {
						for (int i = 0; i < keys5.length; i++) {
							if (key.equals(keys5[i])) {
								return i;
							}
						}
						return -1;
					} else
						if (isYearGreaterEqualThan2018(record)) {
							for (int i = 0; i < keys4.length; i++) {
								if (key.equals(keys4[i])) {
									return i;
								}
							}
							return -1;
						} else
							if (isYearGreaterEqualThan2017(record)) {
								for (int i = 0; i < keys3.length; i++) {
									if (key.equals(keys3[i])) {
										return i;
									}
								}
								return -1;
							} else
								if (record.get(ANNO).toString().equals("2016")) {
									for (int i = 0; i < keys2.length; i++) {
										if (key.equals(keys2[i])) {
											return i;
										}
									}
									return -1;
								} else {
									// The base list covers years before 2016; its loop falls
									// through to the final -1 when no key matches.
									for (int i = 0; i < keys.length; i++) {
										if (key.equals(keys[i])) {
											return i;
										}
									}
								}

			return -1;
		}

		@Override
		protected CellEditor getCellEditor(Object element) {

			SimpleRecord record = (SimpleRecord) element;

			// Same order of year tests as setValue, so the combo shown holds the list whose keys
			// setValue will use.
			if (isYearGreaterEqualThan2021(record)) {
				return cbce7;
			} else
				if (isYearGreaterEqualThan2020(record)) {
					return cbce6;
				} else
					if (isYearGreaterEqualThan2019(record)) {
						return cbce5;
					} else
						if (isYearGreaterEqualThan2018(record)) {
							return cbce4;
						} else
							if (isYearGreaterEqualThan2017(record)) {
								return cbce3;
							} else
								if (record.get(ANNO).toString().equals("2016")) {
									return cbce2;
								}
			// Reached for years before 2016 and for any year not matched above.
			return cbce;
		}

		@Override
		protected boolean canEdit(Object element) {
			return true;
		}
	}

	/**
	 * Draws check columns by setting the grid item's checked state in this cell's column from the
	 * record value at position.
	 */
	private static class GridCellCheckProvider extends CellLabelProvider {

		protected final int position;
		/**
		 * Typed as the generic provider, so any GenericsContentProvider can back it; this view
		 * passes its Mod770SettingsProvider.
		 */
		protected final GenericsContentProvider provider;
		protected final ColumnMetadata metadata;

		public GridCellCheckProvider(int position, GenericsContentProvider provider, ColumnMetadata metadata) {
			this.position = position;
			this.provider = provider;
			this.metadata = metadata;
		}

		@Override
		public void update(ViewerCell cell) {
			if (cell.getElement() instanceof SimpleRecord) {
				if (provider.isFakeRecord((SimpleRecord) cell.getElement()))
					return;

				// The value is unboxed as a Boolean to set the checkbox, so the column is expected
				// to hold Boolean values at draw time.
				Object elem = ((SimpleRecord) cell.getElement()).get(position);
				((GridItem) cell.getItem()).setChecked(cell.getColumnIndex(), (Boolean) elem);
			}
		}
	}

	/**
	 * Gives other classes access to the provider that backs this grid.
	 */
	public Mod770SettingsProvider getProvider() {
		return provider;
	}

	/**
	 * Shared reload path of the reload and new actions: the grid wrapper reloads the provider's
	 * data.
	 */
	private void ricarica() {
		GridWrapper.get(viewer).reload();
	}

	// ritorna true se l'anno < 2016
	public static boolean isYearLessThan2016(SimpleRecord record) {
		// Reads ANNO as a BigDecimal; compareTo ignores scale, so 2016 and 2016.0 both count as
		// not below 2016. ANNO must be a non-null BigDecimal or this throws.
		BigDecimal anno = (BigDecimal) record.get(ANNO);
		if (anno.compareTo(new BigDecimal(2016)) < 0) {
			return true;
		}
		return false;
	}

	// ritorna true se l'anno < 2017
	public static boolean isYearLessThan2017(SimpleRecord record) {
		// True for 2016 and earlier; used with the 2017 test to decide read-only mode of the
		// additional data.
		BigDecimal anno = (BigDecimal) record.get(ANNO);
		if (anno.compareTo(new BigDecimal(2017)) < 0) {
			return true;
		}
		return false;
	}

	/**
	 * Numeric threshold used for most 2017 rules: 2017 and 2025 return true, 2016 returns false.
	 */
	public static boolean isYearGreaterEqualThan2017(SimpleRecord record) {
		BigDecimal anno = (BigDecimal) record.get(ANNO);
		if (anno.compareTo(new BigDecimal(2017)) >= 0) {
			return true;
		}
		return false;
	}

	/**
	 * Used only to pick the 2018 exceptional-events list.
	 */
	public static boolean isYearGreaterEqualThan2018(SimpleRecord record) {
		BigDecimal anno = (BigDecimal) record.get(ANNO);
		if (anno.compareTo(new BigDecimal(2018)) >= 0) {
			return true;
		}
		return false;
	}

	/**
	 * Used only to pick the 2019 exceptional-events list.
	 */
	public static boolean isYearGreaterEqualThan2019(SimpleRecord record) {
		BigDecimal anno = (BigDecimal) record.get(ANNO);
		if (anno.compareTo(new BigDecimal(2019)) >= 0) {
			return true;
		}
		return false;
	}

	/**
	 * Used only to pick the 2020 exceptional-events list.
	 */
	public static boolean isYearGreaterEqualThan2020(SimpleRecord record) {
		BigDecimal anno = (BigDecimal) record.get(ANNO);
		if (anno.compareTo(new BigDecimal(2020)) >= 0) {
			return true;
		}
		return false;
	}

	/**
	 * Any year from 2021 on uses the 2021 list, since this is the first test made.
	 */
	public static boolean isYearGreaterEqualThan2021(SimpleRecord record) {
		BigDecimal anno = (BigDecimal) record.get(ANNO);
		if (anno.compareTo(new BigDecimal(2021)) >= 0) {
			return true;
		}
		return false;
	}

	// apre la vista dei dati aggiuntivi; in sola visualizzazione salvo anno >= 2017 con tipologia invio = 2
	private void openAdditionalData(boolean reload) {
		// Reads the first selected row, derives the year and read-only flag, shows the
		// additional-data view and passes both to it.
		try {
			IStructuredSelection ss = (IStructuredSelection) viewer.getSelection();
			Object[] objs = ss.toArray();

			BigDecimal anno;
			boolean solaVisualizzazione;

			// With no selection the view gets year 0 in read-only mode.
			if (objs.length == 0) {
				anno = new BigDecimal(0);
				solaVisualizzazione = true;
			} else {
				SimpleRecord recordSelezionato = (SimpleRecord) objs[0];
				anno = (BigDecimal) recordSelezionato.get(ANNO);
				// The && binds before ||, so the view is read-only for rows before 2017 and for
				// later rows whose type is not "2"; a 2018 row with "2" gives false, a 2018 row
				// with "1" gives true and a 2015 row gives true.
				solaVisualizzazione = (isYearGreaterEqualThan2017(recordSelezionato) && (!recordSelezionato.get(TIP_INVIO)
						.toString().trim().equals("2")) || isYearLessThan2017(recordSelezionato));
			}

			Mod770SettingsAdditionalData datiAggiuntiviView = null;
			// Every caller in this class passes true, which uses VIEW_CREATE to create the view if
			// needed without activating it; false would show and activate it.
			if (!reload) {
				datiAggiuntiviView = (Mod770SettingsAdditionalData) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView(
						"it.smi.adex.v.Mod770SettingsAdditionalData");
			} else {
				datiAggiuntiviView = (Mod770SettingsAdditionalData) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView(
						"it.smi.adex.v.Mod770SettingsAdditionalData",
						null,
						IWorkbenchPage.VIEW_CREATE);
			}
			// The view registered under that id must be a Mod770SettingsAdditionalData or the cast
			// above fails; setInput hands over the year and the read-only flag.
			datiAggiuntiviView.setInput(anno, solaVisualizzazione);

		} catch (PartInitException e1) {
			// A view that cannot be created only prints the stack trace; the grid keeps working.
			e1.printStackTrace();
		}

	}

}
