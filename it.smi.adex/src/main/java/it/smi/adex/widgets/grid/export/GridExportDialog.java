/*
 * Shows a dialog that exports the visible columns of a grid to a file, using exporters contributed
 * through an Eclipse extension point. A static initializer reads and sorts the contributions once
 * per class load, and their order fixes the indexes shared by the type combo, the exporters and
 * optionPanels arrays, and SavedData.exportType. Each exporter and its option panel are created
 * the first time their type is selected. Column choices, type, locale, section states, window
 * bounds and the open-after-export flag live in a SavedData stored on the grid widget, and
 * okPressed writes them to instance preferences before running the export in a progress dialog.
 */
package it.smi.adex.widgets.grid.export;

import it.smi.adex.Images;
import it.smi.adex.Messages;
import it.smi.adex.data.ColumnMetadata;
import it.smi.adex.utils.TranslateProgressMonitorDialog;
import it.smi.adex.utils.UIUtils;
import it.smi.adex.widgets.GridWrapper;
import it.smi.adex.widgets.grid.export.Exporter.ColumnExportData;

import java.beans.Beans;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.TreeMap;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.ContributorFactoryOSGi;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IContributor;
import org.eclipse.core.runtime.InvalidRegistryObjectException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.CheckboxCellEditor;
import org.eclipse.jface.viewers.ColumnLayoutData;
import org.eclipse.jface.viewers.ColumnPixelData;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.OwnerDrawLabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.ui.forms.events.ExpansionAdapter;
import org.eclipse.ui.forms.events.ExpansionEvent;
import org.eclipse.ui.forms.events.IExpansionListener;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;
import org.osgi.framework.FrameworkUtil;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

public class GridExportDialog extends TrayDialog {

	private static final String CHECK_GRAY = "CHECK_GRAY";
	private static final String CHECK = "CHECK";
	private static final String UNCHECK = "UNCHECK";
	/**
	 * Name of the preference child node used by both SavedData and every exporter's readWriteData,
	 * so dialog settings and exporter options are kept in the same node.
	 */
	private static final String DATA_EXPORT = "dataExport";
	// Extension point contributing the available exporters
	private static final String EXTENSION_POINT = "it.smi.adex.dataexports";

	/**
	 * Describes one contributed exporter: its file extension, the description shown in the type
	 * combo, its class, and the contributor whose class loader showGroups uses again when it
	 * creates the instance. Entries sort by description, so the combo lists types alphabetically
	 * by description.
	 */
	private static class ExtensionEntry implements Comparable<ExtensionEntry> {
		public final String ext;
		public final String desc;
		public final Class<? extends Exporter> clazz;
		public final IContributor bandol;
		public ExtensionEntry(String ext, String desc, Class<? extends Exporter> clazz, IContributor bandol) {
			this.ext = ext;
			this.desc = desc;
			this.clazz = clazz;
			this.bandol = bandol;
		}
		@Override
		public int compareTo(ExtensionEntry o) {
			return desc.compareTo(o.desc);
		}
	}

	private static final Logger log = Logger.getLogger(GridExportDialog.class);
	
	/**
	 * Filled once by the static initializer; an index into this array is the export type
	 * everywhere in the dialog.
	 */
	private static final ExtensionEntry[] entries;
	/**
	 * Key under which the SavedData is stored on the grid widget, so every dialog opened on the
	 * same grid reuses the same settings and column choices.
	 */
	private static final String GED_KEY = "GRIDEXPORTDIALOG";
	/**
	 * Parallel to entries and filled lazily by showGroups; a slot stays null until that type has
	 * been selected once, or if creating its exporter failed.
	 */
	private final Exporter[] exporters = new Exporter[entries.length];
	private final Composite[] optionPanels = new Composite[entries.length];
	private Combo cboExportType;
	private TableViewer tbvFields;
	private SavedData savedData;
	private Text txtSearch;

	private TableViewerColumn tvcName;
	private TableViewerColumn tvcExport;
	private TableViewerColumn tvcPureData;
	private final GridWrapper grid;

	/**
	 * Rows for the grid's visible columns, rebuilt by the content provider's inputChanged;
	 * okPressed reads this full array, not the filtered view.
	 */
	Exporter.ColumnExportData[] objs = new Exporter.ColumnExportData[0];
	static {
		// Each configuration element must supply extension, description and class attributes. The
		// class is loaded through the contributor's bundle, and an element whose class is missing
		// or is not an Exporter is printed and skipped, so entries can be shorter than ces.
		ArrayList<ExtensionEntry> ee = new ArrayList<>();
        IConfigurationElement[] ces = Platform.getExtensionRegistry().getConfigurationElementsFor(EXTENSION_POINT);
        for (IConfigurationElement ce : ces) {
            try {
            	String x = ce.getAttribute("extension");
            	String d = ce.getAttribute("description");
            	String c = ce.getAttribute("class");
            	Class<? extends Exporter> clazz = (Class<? extends Exporter>)ContributorFactoryOSGi.resolve(ce.getContributor()).loadClass(c);
            	// This check backs the unchecked cast; throwing here sends a non-Exporter class to
            	// the same catch that skips the element.
            	if (!Exporter.class.isAssignableFrom(clazz)) {
            		throw new InvalidRegistryObjectException();
            	}
            	ee.add(new ExtensionEntry(x, d, clazz, ce.getContributor()));
            } catch (ClassNotFoundException | InvalidRegistryObjectException e) {
                e.printStackTrace();
            }
        }
        Collections.sort(ee);
        entries = ee.toArray(new ExtensionEntry[0]);
        // Runs after entries is complete; see translateClass for which static fields this
        // rewrites.
        translateClass(GridExportDialog.class);
	}

	/**
	 * Inner class because reading preferences uses the dialog's myLocale for the default locale;
	 * the constructor loads the stored values at once. Once stored on the grid under GED_KEY, the
	 * object outlives the dialog, and its ceds list is shared with the rows shown in the table.
	 */
	public class SavedData {
		private static final String LOCALE = "locale";
		private static final String EXPORT_TYPE = "exportType";
		private static final String OPTIONS_EXPANDED = "optionsExpanded";
		private static final String ADVANCED_EXPANDED = "advancedExpanded";
		private static final String COLUMNS_EXPANDED = "columnsExpanded";
		private static final String WINDOW_RECT = "windowRect";
		private static final String OPEN_RESULT = "openResult";
		public SavedData() {
			readWritePreferences(true);
		}
		
		/**
		 * Reads the dialog settings from, or writes them to, the "dataExport" node of this
		 * bundle's instance-scope preferences. The window rectangle is stored as
		 * "x,y,width,height", for example "10,20,800,600".
		 */
		public SavedData readWritePreferences(boolean read) {
			// The preference node is named after the symbolic name of the bundle holding this
			// class.
			IEclipsePreferences ep = InstanceScope.INSTANCE.getNode(FrameworkUtil.getBundle(getClass()).getSymbolicName());
			Preferences prefs = ep.node(DATA_EXPORT);
			if (read) {
				String type = prefs.get(EXPORT_TYPE, "");
				// The type is stored by extension rather than by index, so it still resolves when
				// contributions are added or reordered; when no entry matches, exportType keeps
				// its current value, which is 0 for a new object.
				for (int i = 0; i < entries.length; i++) {
					if (entries[i].ext.equals(type)) {
						exportType = i;
						break;
					}
				}
				locale = Locale.forLanguageTag(prefs.get(LOCALE, myLocale.toLanguageTag()));
				columnsExpanded = prefs.getBoolean(COLUMNS_EXPANDED, false);
				advancedExpanded = prefs.getBoolean(ADVANCED_EXPANDED, false);
				// When nothing is stored, the options section starts expanded and the columns and
				// advanced sections start collapsed.
				optionsExpanded = prefs.getBoolean(OPTIONS_EXPANDED, true);
				String rect = prefs.get(WINDOW_RECT, "");
				// With no stored rectangle windowRect stays null, and getInitialSize and
				// getInitialLocation then fall back to the dialog defaults.
				if (!rect.isEmpty()) {
					String[] ss = rect.split("\\,");
					windowRect = new Rectangle(Integer.parseInt(ss[0]), Integer.parseInt(ss[1]), Integer.parseInt(ss[2]), Integer.parseInt(ss[3]));
				}
				openResult = prefs.getBoolean(OPEN_RESULT, true);
			}
			else {
				// The write branch dereferences locale and windowRect, which okPressed fills just
				// before calling; it only puts values, and the caller flushes the node.
				prefs.put(EXPORT_TYPE, entries[exportType].ext);
				prefs.put(LOCALE, locale.toLanguageTag());
				prefs.putBoolean(COLUMNS_EXPANDED, columnsExpanded);
				prefs.putBoolean(ADVANCED_EXPANDED, advancedExpanded);
				prefs.putBoolean(OPTIONS_EXPANDED, optionsExpanded);
				prefs.put(WINDOW_RECT, new StringBuilder().append(windowRect.x).append(",").append(windowRect.y).append(",").append(windowRect.width).append(",").append(windowRect.height).toString());
				prefs.putBoolean(OPEN_RESULT, openResult);
			}
			return this;
		}
		/**
		 * Remembered settings for every column seen so far, including columns now hidden; the list
		 * is kept sorted because the content provider looks entries up with
		 * Collections.binarySearch.
		 */
		public ArrayList<ColumnExportData> ceds = new ArrayList<>();
		public int exportType;
		public Locale locale;
		public boolean columnsExpanded;
		public boolean advancedExpanded;
		public boolean optionsExpanded;
		public boolean openResult;
		public Rectangle windowRect;
	}
	
	/**
	 * The dialog is parented to the grid's shell, and selectionOnly is passed on unchanged to the
	 * export runnable.
	 */
	public GridExportDialog(GridWrapper grid, boolean selectionOnly) {
		super(grid.getViewer().getGrid().getShell());
		this.grid = grid;
		this.selectionOnly = selectionOnly;
		// Locales are keyed by their display name in myLocale, ignoring case, so localeNames comes
		// out sorted in the same order that addListeners uses for its binary search, and
		// locales[i] matches localeNames[i]. Locales that share a display name keep only the last
		// one put.
		TreeMap<String, Locale> locMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		for(Locale l : Locale.getAvailableLocales()) {
			locMap.put(l.getDisplayName(myLocale), l);
		}
		
		locales = locMap.values().toArray(new Locale[0]);
		localeNames = locMap.keySet().toArray(new String[0]);

		// The first dialog on a grid creates the SavedData, which reads the preferences; later
		// dialogs reuse the stored object.
		savedData = (SavedData)grid.getViewer().getGrid().getData(GED_KEY);
		if (savedData == null) {
			grid.getViewer().getGrid().setData(GED_KEY, savedData = new SavedData());
		}
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		getShell().setText(Messages.esportadati);
		
		formToolkit = new FormToolkit(parent.getDisplay());
		// The form toolkit is released together with the shell.
		parent.getShell().addDisposeListener(new DisposeListener() {
			
			@Override
			public void widgetDisposed(DisposeEvent e) {
				formToolkit.dispose();
				
			}
		});
		
		// The content is scrollable so that it stays reachable once fitDialog caps the shell
		// height.
		scr = new ScrolledComposite(parent, SWT.H_SCROLL | SWT.V_SCROLL);
		scr.setExpandVertical(true);
		scr.setExpandHorizontal(true);

		cmp = formToolkit.createComposite(scr);
		scr.setContent(cmp);
		scr.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		cmp.setLayout(new GridLayout(2, false));

		sctnColonne = formToolkit.createSection(cmp, Section.TWISTIE | Section.TITLE_BAR);
		sctnColonne.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		sctnColonne.setText(Messages.colonne);
		
		Composite composite_1 = formToolkit.createComposite(sctnColonne, SWT.NONE);
		sctnColonne.setClient(composite_1);
		GridLayout gl_composite_1 = new GridLayout(1, false);
		gl_composite_1.marginWidth = 0;
		gl_composite_1.marginHeight = 0;
		composite_1.setLayout(gl_composite_1);
		
		// createSearchBox returns the text first and the control to lay out second; off win32 both
		// are the same Text.
		Control[] searchBox = createSearchBox(composite_1, formToolkit);
		searchBox[1].setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		this.txtSearch = (Text)searchBox[0];
		this.txtSearch.setMessage("Ricerca");
		
		Table table = formToolkit.createTable(composite_1, SWT.FULL_SELECTION | SWT.BORDER | SWT.MULTI);
		tbvFields = new TableViewer(table);
		GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		// The column table's preferred height is a quarter of the display's client-area height.
		layoutData.heightHint = table.getDisplay().getClientArea().height / 4;
		table.setLayoutData(layoutData);
		table.setHeaderVisible(true);
		
		tvcName = new TableViewerColumn(tbvFields, SWT.NONE);
		TableColumn tblclmnColonna = tvcName.getColumn();
		tblclmnColonna.setWidth(100);
		tblclmnColonna.setText(Messages.colonna);
		
		tvcExport = new TableViewerColumn(tbvFields, SWT.NONE);
		TableColumn tblclmnEsporta = tvcExport.getColumn();
		tblclmnEsporta.setWidth(100);
		tblclmnEsporta.setText(Messages.esporta);
		
		tvcPureData = new TableViewerColumn(tbvFields, SWT.NONE);
		TableColumn tblclmnDatoPuro = tvcPureData.getColumn();
		tblclmnDatoPuro.setWidth(100);
		tblclmnDatoPuro.setText(Messages.datopuro);
		
		Label lblEsportaIn = formToolkit.createLabel(cmp, Messages.tipofile);
		lblEsportaIn.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		
		cboExportType = new Combo(cmp, 0x00000008);
		cboExportType.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		// This section has no client here; showGroups sets it to the option panel of the selected
		// exporter.
		sctOptions = formToolkit.createSection(cmp, Section.TWISTIE | Section.TITLE_BAR);
		sctOptions.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		sctOptions.setText(Messages.altreopzioni);

		sctnAvanzate = formToolkit.createSection(cmp, Section.TWISTIE | Section.TITLE_BAR);
		sctnAvanzate.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		sctnAvanzate.setText(Messages.avanzate);
		
		Composite composite = formToolkit.createComposite(sctnAvanzate, 0);
		sctnAvanzate.setClient(composite);
		GridLayout gl_composite = new GridLayout(2, false);
		gl_composite.marginHeight = 0;
		gl_composite.marginWidth = 0;
		composite.setLayout(gl_composite);
		
		Label lblLocaleDiEsportazione = formToolkit.createLabel(composite, Messages.localediesportazione, SWT.NONE);
		lblLocaleDiEsportazione.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		
		cboLocale = new Combo(composite, SWT.READ_ONLY);
		cboLocale.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		formToolkit.adapt(cboLocale);
		
		btnOpenFile = new Button(cmp, SWT.CHECK);
		btnOpenFile.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
		formToolkit.adapt(btnOpenFile, true, true);
		btnOpenFile.setText(Messages.aprifilecreato);
		
		
		if (!Beans.isDesignTime()) {
			addListeners();
		}
		// Tells the scrolled composite how large its content is, so scrollbars appear when the
		// area is smaller.
		scr.setMinSize(cmp.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		
		return cmp;
	}
	
	/**
	 * Set to true while the dialog sizes its own shell in fitDialog and initializeBounds.
	 */
	boolean resizing;
	private final boolean selectionOnly;
	private FormToolkit formToolkit;
	private Section sctnColonne;
	private Section sctOptions;
	private Section sctnAvanzate;
	private Combo cboLocale;
	/**
	 * Locale used to display locale names and as the default export locale when none is stored.
	 */
	private final Locale myLocale = Locale.ITALY;
	private final String[] localeNames;
	private final Locale[] locales;
	private Button btnOpenFile;
	private Composite cmp;
	private ScrolledComposite scr;
	
	/**
	 * Keeps the current width and sets the height to the shell's preferred height, capped at 80%
	 * of the display height. Example: a 1000-pixel-high display gives a cap of 800, so a preferred
	 * height of 950 becomes 800 with scrolling, while 600 stays 600.
	 */
	void fitDialog() {
		resizing = true;
		scr.setMinSize(cmp.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		Shell shell = getShell();
		int width = shell.getSize().x;
		int y = shell.computeSize(SWT.DEFAULT, SWT.DEFAULT).y;
		int dy = shell.getDisplay().getClientArea().height;
		int h = dy * 8 / 10;		
		shell.setSize(width, y > h ? h : y);
		resizing = false;
	}

	/**
	 * Order matters here: the content, label and editing providers must be set before setInput at
	 * the end, which fills the table, and showGroups must set the options client before the saved
	 * expansion states are applied.
	 */
	private void addListeners() {
		IExpansionListener te = new ExpansionAdapter() {
			public void expansionStateChanged(ExpansionEvent e) {
				fitDialog();
			}
		};
		sctnColonne.addExpansionListener(te);
		sctOptions.addExpansionListener(te);
		sctnAvanzate.addExpansionListener(te);
		
		cboLocale.setItems(localeNames);
		// A binary search is valid because the constructor sorted localeNames with this same
		// comparator.
		cboLocale.select(Arrays.binarySearch(localeNames, savedData.locale.getDisplayName(myLocale), String.CASE_INSENSITIVE_ORDER));
		
		// The filter matches the typed words against each row's column text.
		txtSearch.addModifyListener(new SearchModifyListener(txtSearch, tbvFields) {
			
			@Override
			protected String getElementText(Object element) {
				Exporter.ColumnExportData ced = (Exporter.ColumnExportData)element;
				return ced.text;
			}
		});
		
		tbvFields.setContentProvider(new IStructuredContentProvider() {
			
			@Override
			public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
				// Builds one row per visible grid column, in the order getColumns returns them,
				// reusing saved entries so earlier choices persist; edits made in the table change
				// those shared objects directly.
				if (newInput == null) return;
				ArrayList<Exporter.ColumnExportData> a = new ArrayList<>();
				ArrayList<Exporter.ColumnExportData> added = new ArrayList<>();
				grid.getProvider().getMetadata();
				for (int idxc = 0; idxc < grid.getViewer().getGrid().getColumns().length; idxc++) {
					GridColumn gc = grid.getViewer().getGrid().getColumns()[idxc];
					if (!gc.isVisible()) continue;
					Exporter.ColumnExportData ced;
					// Each grid column must carry its ColumnMetadata under "__METADATA", and its
					// full field name is the lookup key into savedData.ceds.
					ColumnMetadata cmd = (ColumnMetadata) gc.getData("__METADATA");
					int i = Collections.binarySearch(savedData.ceds, new ColumnExportData(cmd.getFullFieldName()));
					// A column not seen before gets a new entry whose header text has each run of
					// whitespace collapsed to one space, e.g. "Data\n  nascita" becomes "Data
					// nascita"; since pureData is fixed true, the fourth argument is always true.
					if (i < 0) {
						GridColumn gridColumn = gc;
						boolean pureData = true;
						ced = new ColumnExportData(cmd.getFullFieldName(),
								gridColumn.getText().replaceAll("\\s+", " "), true, gridColumn.isCheck() || pureData,
								gridColumn.isCheck(), gridColumn.getColumnGroup());
						added.add(ced);
					}
					else {
						ced = savedData.ceds.get(i);
					}
					a.add(ced);
				}
				
				// New entries are added only after the loop and the list is sorted again, so the
				// binary searches inside the loop run on a sorted list and the next opening can
				// find these entries.
				if (added.size() > 0) {
					savedData.ceds.addAll(added);
					Collections.sort(savedData.ceds);
				}
				objs  = a.toArray(new Exporter.ColumnExportData[0]);
			}
			
			@Override
			public void dispose() {
			}
			
			@Override
			public ColumnExportData[] getElements(Object inputElement) {
				return objs;
			}
		});
		
		// Weights 70/15/15 split the table width between the name, export and pure-data columns;
		// AutoColumnsLayout applies them on every layout.
		AutoColumnsLayout acl = new AutoColumnsLayout();
		Table table = tbvFields.getTable();
		acl.setColumnData(table.getColumn(0), new ColumnWeightData(70, true));
		acl.setColumnData(table.getColumn(1), new ColumnWeightData(15, true));
		acl.setColumnData(table.getColumn(2), new ColumnWeightData(15, true));
		table.setLayout(acl);
		
		tvcName.setLabelProvider(new CellLabelProvider() {
			public void update(ViewerCell cell) {
				ColumnExportData row = (ColumnExportData)cell.getElement();
				cell.setText(row.text);
			}
		});
		
		// Owner-drawn, so the export state is shown as an image instead of text.
		tvcExport.setLabelProvider(new OwnerDrawLabelProvider() {
			private final Image checked = Images.get(Images.VISIBLE);
			private final Image unchecked = Images.get(Images.INVISIBLE);
			@Override
			protected void paint(Event event, Object element) {
				if (element == null) return;
				ColumnExportData ced = (ColumnExportData)element;
				Image image = ced.export ? checked : unchecked;
				UIUtils.drawImageInTableItem(image, event);
			}
			@Override
			protected void measure(Event event, Object element) {
			}
		});
		
		tvcExport.setEditingSupport(new CheckboxEditingSupport(tbvFields) {
			
			@Override
			protected void setValue(Object element, Object value) {
				ColumnExportData ced = (ColumnExportData)element;
				ced.export = (Boolean) value;
				tbvFields.update(element, null);
			}
			@Override
			protected Object getValue(Object element) {
				ColumnExportData ced = (ColumnExportData)element;
				return ced.export;
			}
			
			@Override
			protected boolean canEdit(Object element) {
				return true;
			}
		});
		
		tvcPureData.setLabelProvider(new OwnerDrawLabelProvider() {
			private final Image checked = Images.get(Images.VISIBLE);
			private final Image unchecked = Images.get(Images.INVISIBLE);
			private final Image greyCheck = Images.get(Images.DELETE);
			@Override
			protected void paint(Event event, Object element) {
				if (element == null) return;
				ColumnExportData ced = (ColumnExportData)element;
				// Columns that are not exported show the grey image whatever their pure-data flag.
				Image image = ced.export ? (ced.pureData ? checked : unchecked) : greyCheck;
				UIUtils.drawImageInTableItem(image, event);
			}
			@Override
			protected void measure(Event event, Object element) {
			}
		});

		tvcPureData.setEditingSupport(new CheckboxEditingSupport(tbvFields) {

			@Override
			public void setValue(Object element, Object value) {
				ColumnExportData ced = (ColumnExportData)element;
				ced.pureData = (Boolean) value;
				tbvFields.update(element, null);
			}
			
			@Override
			protected boolean canEdit(Object element) {
				ColumnExportData ced = (ColumnExportData)element;
				// The pure-data flag can be edited only for exported columns that are not forced
				// pure.
				if (ced != null && ced.export && !ced.forcedPure) return true;
				return false;
			}
			@Override
			protected Object getValue(Object element) {
				ColumnExportData ced = (ColumnExportData)element;
				return ced.pureData;
			}
			
		});

		// Each menu action applies to every selected row; the formatted-string action leaves rows
		// that are forced pure unchanged.
		Menu menu = new Menu(table);
		addMenuItem(menu, Images.get(Images.VISIBLE), Messages.seleziona, new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				Object[] ss = ((StructuredSelection)tbvFields.getSelection()).toArray();
				for(Object o : ss) {
					ColumnExportData ced = (ColumnExportData)o;
					ced.export = true;
				}
				tbvFields.update(ss, null);
			}
		});

		addMenuItem(menu, Images.get(Images.INVISIBLE), Messages.deseleziona, new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				Object[] ss = ((StructuredSelection)tbvFields.getSelection()).toArray();
				for(Object o : ss) {
					ColumnExportData ced = (ColumnExportData)o;
					ced.export = false;
				}
				tbvFields.update(ss, null);
			}
		});

		addMenuItem(menu, null, Messages.datopuro, new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				Object[] ss = ((StructuredSelection)tbvFields.getSelection()).toArray();
				for(Object o : ss) {
					ColumnExportData ced = (ColumnExportData)o;
					ced.pureData = true;
				}
				tbvFields.update(ss, null);
			}
		});

		addMenuItem(menu, null, Messages.stringaformattata, new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				Object[] ss = ((StructuredSelection)tbvFields.getSelection()).toArray();
				for(Object o : ss) {
					ColumnExportData ced = (ColumnExportData)o;
					if (!ced.forcedPure) {
						ced.pureData = false;
					}
				}
				tbvFields.update(ss, null);
			}
		});
		table.setMenu(menu);
		
		// Each combo item reads "description (*.ext)", e.g. a "Comma separated" entry with
		// extension "csv" shows "Comma separated (*.csv)", at the same index as its entry.
		String[] items = new String[entries.length];
		for (int i = 0; i < items.length; i++) {
			items[i] = new StringBuilder().append(entries[i].desc + " (*.").append(entries[i].ext).append(")").toString();
		}
		cboExportType.setItems(items);
		cboExportType.select(savedData.exportType);
		cboExportType.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				showGroups(cboExportType.getSelectionIndex());
				fitDialog();
			}
		});		
		// Shows the option panel for the saved type before the section states are restored.
		showGroups(savedData.exportType);
		
		sctOptions.setExpanded(savedData.optionsExpanded);
		sctnAvanzate.setExpanded(savedData.advancedExpanded);
		sctnColonne.setExpanded(savedData.columnsExpanded);
		btnOpenFile.setSelection(savedData.openResult);

		// The input value is only a trigger: inputChanged ignores it apart from the null check and
		// rebuilds objs from the grid.
		tbvFields.setInput("x");
	}

	@Override
	protected void initializeBounds() {
		resizing = true;
		super.initializeBounds();
		resizing = false;
	}
	
	@Override
	protected Point getInitialSize() {
		return savedData.windowRect != null ? new Point(savedData.windowRect.width, savedData.windowRect.height) : super.getInitialSize();
	}

	@Override
	protected Point getInitialLocation(Point initialSize) {
		return savedData.windowRect != null ? new Point(savedData.windowRect.x, savedData.windowRect.y) : super.getInitialLocation(initialSize);
	}

	/**
	 * On the first selection of a type, loads its class again through the contributor, creates the
	 * exporter, reads its options from the shared node and builds its option composite under
	 * sctOptions. Any failure is logged and leaves both slots null, so the options section is
	 * hidden for that type and creation is tried again on the next selection. Only the selected
	 * type's panel is then made visible.
	 */
	void showGroups(int index) {
		if (exporters[index] == null) {
			IEclipsePreferences ep = InstanceScope.INSTANCE.getNode(FrameworkUtil.getBundle(getClass()).getSymbolicName());
			Preferences prefs = ep.node(DATA_EXPORT);
			try {
				exporters[index] = (Exporter) ContributorFactoryOSGi.resolve(entries[index].bandol).loadClass(entries[index].clazz.getCanonicalName()).newInstance();
				exporters[index].readWriteData(prefs, true);
				optionPanels[index] = exporters[index].createOptions(sctOptions, formToolkit);
			} catch (Exception e1) {
				log.error(e1);
			}
		}
		
		for(int i = 0; i < optionPanels.length; i++) {
			Composite composite = optionPanels[i];
			if (composite != null) {
				composite.setVisible(i == index);	
			}
		}
		if (optionPanels[index] != null) {
			sctOptions.setClient(optionPanels[index]);
		}
		
		sctOptions.setVisible(optionPanels[index] != null);
		((GridData)sctOptions.getLayoutData()).exclude = optionPanels[index] == null;
		sctOptions.getParent().layout(true, true);
	}

	private static void addMenuItem(Menu menu, Image image, String text, SelectionListener listener) {
		MenuItem mi = new MenuItem(menu, SWT.NONE);
		mi.setText(text);
		mi.setImage(image);
		mi.addSelectionListener(listener);
	}
	
	/**
	 * Writes the options of every exporter created in this dialog, then the dialog settings, and
	 * flushes the node once; a flush failure is logged and the export carries on.
	 */
	private void readWritePreferences() {
		IEclipsePreferences ep = InstanceScope.INSTANCE.getNode(FrameworkUtil.getBundle(getClass()).getSymbolicName());
		Preferences prefs = ep.node(DATA_EXPORT);
		for(Exporter exp : exporters) {
			if (exp != null) {
				exp.readWriteData(prefs, false);
			}
		}
		savedData.readWritePreferences(false);
		try {
			ep.flush();
		} catch (BackingStoreException e) {
			log.error(e);
		}
	}
	
	@Override
	protected void okPressed() {
		int selectionIndex = cboExportType.getSelectionIndex();
		String fileExtension = entries[selectionIndex].ext;
		String extDescription = entries[selectionIndex].desc;
		if (fileExtension.isEmpty()) return;

		savedData.exportType = selectionIndex;
		// This index matches localeNames because both arrays were built from the same sorted map
		// in the constructor.
		savedData.locale = locales[cboLocale.getSelectionIndex()];
		savedData.columnsExpanded = sctnColonne.isExpanded();
		savedData.advancedExpanded = sctnAvanzate.isExpanded();
		savedData.optionsExpanded = sctOptions.isExpanded();
		savedData.windowRect = getShell().getBounds();
		savedData.openResult = btnOpenFile.getSelection();
		readWritePreferences();
		FileDialog dialog = new FileDialog(getShell(), SWT.SAVE);
		dialog.setText(Messages.selezionafile);
		dialog.setFilterPath(System.getProperty("user.home"));
		dialog.setOverwrite(true);
		// The save dialog filters on the chosen type, e.g. "*.csv".
		String[] filter = { "*."+fileExtension};
		dialog.setFilterNames(new String[]{extDescription});
		dialog.setFilterExtensions(filter);
		String selected = dialog.open();
		if (selected == null) return;
		// Rows are taken from objs, so a column hidden by the search text is still exported when
		// its export flag is set.
		ArrayList<ColumnExportData> a = new ArrayList<>();
		for(ColumnExportData ced : objs) {
			if (ced.export) a.add(ced);
		}
		TranslateProgressMonitorDialog tpmg = new TranslateProgressMonitorDialog(getShell());
		try {
			// Runs in the UI thread (fork false) and can be cancelled; the exporter passed in is
			// the one created by showGroups for this type.
			tpmg.run(false, true, new GridExportRunnable(
					grid,
					fileExtension,
					selected, 
					a.toArray(new ColumnExportData[0]), 
					exporters[selectionIndex], 
					selectionOnly,
					savedData.locale));
			super.okPressed();
			if (savedData.openResult) {
				Program.launch(selected);
 			}
		} catch (InvocationTargetException e) {
			e.printStackTrace();
			MessageDialog.openError(getShell(), getShell().getText(), String.valueOf(e.getTargetException()));
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
    /**
     * Finds the public static, non-final String fields of the class, including inherited ones,
     * whose names start with "lk_", and sets each to its name without that prefix, e.g. a field
     * lk_title gets "title". A field that cannot be set is logged and the rest are still
     * processed.
     */
    public static void translateClass(Class<?> clazz) {
        Field[] fs = clazz.getFields();
        if (fs.length <= 0) return;
        
        // Holds field and key alternately, so the assignment loop reads two items per step.
        ArrayList<Object> objs = new ArrayList<>(fs.length * 2);
        HashMap<String, String> m = new HashMap<>(fs.length);
        // select string fields beginning with lk_
        for(Field f : fs) {
            int modifiers = f.getModifiers();
            if (!Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers) || f.getType() != String.class) continue;
            String s = f.getName();
            if (s.startsWith("lk_")) {
                s = s.substring(3);
                objs.add(f);
                objs.add(s);
                m.put(s, s);
            }
        }

        // assign each selected field the value mapped to its key
        for(int i = 0; i < objs.size();) {
            Field f = (Field)objs.get(i++);
            String s = (String)objs.get(i++);
            try {
                f.set(null, m.get(s));
            } catch (IllegalArgumentException | IllegalAccessException e) {
                log.error(e);
            }
        }
    }
    
	/**
	 * Debounces calls on the SWT display timer: run records the call time and, if no check is
	 * pending, schedules one; the check runs the wrapped task once the interval has passed since
	 * the last call and otherwise schedules itself again. Example: interval 300 and calls at 0 and
	 * 200 ms; the check at 300 sees 100 ms and waits until 600, then runs the task once. Must be
	 * called on the UI thread, where Display.getCurrent is not null.
	 */
	public class Sloth {
		private final Runnable runnable;
		private final int interval;
		private Runnable lazy;
		long lastCall;
		
		public Sloth(int msec, Runnable runnable) {
			this.runnable = runnable;
			this.interval = msec;
		}
		
		public void run() {
			lastCall = System.currentTimeMillis();
			if (lazy == null) {
				lazy = new Runnable() {
					@Override
					public void run() {
						long millis = System.currentTimeMillis();
						if ((millis - lastCall) >= interval) {
							runnable.run();
							// Clearing lazy lets the next call schedule a fresh check.
							lazy = null;
						}
						else {
							Display.getCurrent().timerExec(interval, lazy);
						}
					}
				};
				Display.getCurrent().timerExec(interval, lazy);
			}
		}
	}

	/**
	 * Adds its filter to the viewer on construction; 300 ms after typing stops, the text is split
	 * into upper-case words on whitespace, the viewer is refreshed and the first visible row is
	 * selected and revealed. A row is kept only when its upper-cased text contains every word, in
	 * any order, e.g. "ab cd" matches "CD XAB".
	 */
	public abstract class SearchModifyListener implements ModifyListener {
		String[] ss = new String[0];
		final Text text;
		final TableViewer viewer;
		final ViewerFilter filter = new ViewerFilter() {
			public boolean select(Viewer viewer, Object parentElement, Object element) {
				int n = 0;
				for (int i = 0; i < ss.length; i++) {
					String elementText = getElementText(element).toUpperCase();
					for (int j = 0; j < 3; j++) {
						if (elementText.contains(ss[i])) {
							n++;
							break;
						}
					}
					// Rejects the row at the first word it does not contain; empty words, such as
					// from empty text, are contained in any text, so all rows stay visible.
					if (n < i + 1) return false;
				}
				if (n == ss.length) return true;
				return false;
			}
		};

		private final Sloth sloth;
		
		public SearchModifyListener(Text text, TableViewer viewer) {
			sloth = new Sloth(300, new Runnable() {
				@Override
				public void run() {
					ss = text.getText().toUpperCase().split("\\s+");
					viewer.refresh();
					Object elementAt = viewer.getElementAt(0);
					if (elementAt != null) {
						viewer.setSelection(new StructuredSelection(elementAt), true);
					}
				}
			});
			this.text = text;
			this.viewer = viewer;
			viewer.addFilter(filter);
		}

		@Override
		public final void modifyText(ModifyEvent e) {
			sloth.run();
		}
		
		protected abstract String getElementText(Object element);

	}

	/**
	 * Shares one checkbox cell editor, created on the viewer's control, across all rows of a
	 * column; subclasses supply getValue, setValue and canEdit.
	 */
	public static abstract class CheckboxEditingSupport extends EditingSupport {
		private final CheckboxCellEditor cce;
		public CheckboxEditingSupport(ColumnViewer viewer) {
			super(viewer);
			cce = new CheckboxCellEditor((Composite)viewer.getControl());
		}

		@Override
		protected final CellEditor getCellEditor(Object element) {
			return cce;
		}
	}
	
	/**
	 * Layout set on a Table or Tree that sizes its columns from the ColumnLayoutData stored under
	 * LAYOUT_KEY; every column needs such data, or autoSizeColumns throws IllegalStateException.
	 */
	public class AutoColumnsLayout extends Layout {

		    public static final String LAYOUT_KEY = "TREETABLELAYOUT";

		    private boolean autosizing = false;

			public void setColumnData(Item column, ColumnLayoutData data) {
		        column.setData(LAYOUT_KEY, data);
		    }

		    /**
		     * Pixel columns get their fixed width, and the remaining width is split by weight,
		     * with leftover pixels dealt out one at a time. Example: client width 401 with weights
		     * 70/15/15 gives 280, 60 and 60, totalling 400, and the one leftover pixel makes the
		     * first column 281.
		     */
		    private void autoSizeColumns(Composite table) {
		        int width = table.getClientArea().width;

		        if (!((width > 1))) {
		            return;
		        }

		        Object[] os = (table instanceof Table) ? ((Table)table).getColumns() : ((Tree)table).getColumns();
		        int size = os.length;
		        int[] widths = new int[size];
		        int fixedWidth = 0;
		        int numberOfWeightColumns = 0;
		        int totalWeight = 0;

		        // First calc space occupied by fixed columns.
		        for (int i = 0; i < size; i++) {
		            ColumnLayoutData col = (ColumnLayoutData) ((Item)os[i]).getData(LAYOUT_KEY);
		            if (col instanceof ColumnPixelData) {
		                int pixels = ((ColumnPixelData) col).width;
		                widths[i] = pixels;
		                fixedWidth += pixels;
		            } else if (col instanceof ColumnWeightData) {
		                ColumnWeightData cw = (ColumnWeightData) col;
		                numberOfWeightColumns++;
		                int weight = cw.weight;
		                totalWeight += weight;
		            } else {
		                throw new IllegalStateException("Unknown column layout data");
		            }
		        }

		        if (numberOfWeightColumns > 0) {
		            // Do we have columns that have a weight
		            if (width < fixedWidth + totalWeight) {
		                width = fixedWidth + totalWeight;
		            }
		            int rest = width - fixedWidth;
		            int totalDistributed = 0;
		            for (int i = 0; i < size; i++) {
		                ColumnLayoutData col = (ColumnLayoutData) ((Item)os[i]).getData(LAYOUT_KEY);
		                if (col instanceof ColumnWeightData) {
		                    ColumnWeightData cw = (ColumnWeightData) col;
		                    int weight = cw.weight;
		                    int pixels = totalWeight == 0 ? 0 : weight * rest / totalWeight;
		                    if (pixels < cw.minimumWidth) {
		                        pixels = cw.minimumWidth;
		                    }
		                    totalDistributed += pixels;
		                    widths[i] = pixels;
		                }
		            }

		            // Distribute any remaining pixels to columns
		            // with weight
		            int diff = rest - totalDistributed;
		            // Leftover pixels go round-robin to weight columns; when minimum widths push
		            // the total past the space available, diff is negative and this loop does
		            // nothing.
		            for (int i = 0; diff > 0;) {
		                if (i == size) {
		                    i = 0;
		                }

		                ColumnLayoutData col = (ColumnLayoutData) ((Item)os[i]).getData(LAYOUT_KEY);
		                if (col instanceof ColumnWeightData) {
		                    widths[i]++;
		                    diff--;
		                }
		                i++;
		            }
		        }

		        // Only widths that changed are set.
		        if (table instanceof Table) {
		            TableColumn[] tcs = (TableColumn[]) os;
		            for (int i = 0; i < size; i++) {
		                if (tcs[i].getWidth() != widths[i]) {
		                    tcs[i].setWidth(widths[i]);
		                }
		            }
		            return;
		        }
		        TreeColumn[] tcs = (TreeColumn[]) os;
		        for (int i = 0; i < size; i++) {
		            if (tcs[i].getWidth() != widths[i]) {
		                tcs[i].setWidth(widths[i]);
		            }
		        }
		    }

		    protected Point computeSize(Composite composite, int wHint, int hHint, boolean flushCache) {
		        Assert.isTrue(composite instanceof Tree || composite instanceof Table);
		        return composite.computeSize(wHint, hHint);
		    }

		    protected void layout(Composite composite, boolean flushCache) {
		        // The flag stops a nested layout from starting while the columns are being
		        // resized.
		        if (autosizing) {
		            return;
		        }
		        autosizing = true;
		        try {
		            Assert.isTrue(composite instanceof Tree || composite instanceof Table);
		            autoSizeColumns(composite);
		        } finally {
		            autosizing = false;
		        }
		    }
	}
	
    /**
     * Returns the search text at index 0 and the control to lay out at index 1. On win32 these
     * differ: a three-column composite holds a spacer label, the text and a tool item that clears
     * the text; elsewhere both entries are a single Text. The toolkit may be null, and then no
     * widget is adapted.
     */
    public static Control[] createSearchBox(Composite container, FormToolkit toolkit) {
        boolean win32 = SWT.getPlatform().equals("win32");

        Control[] retVals = new Control[2];
        if (win32) {
            // compound widget: spacer label, search text and a toolbar item that clears the text
        	Composite parent = new Composite(container, SWT.NONE);
        	if (toolkit != null) {toolkit.adapt(parent);}
            GridLayout gl = new GridLayout(3, false);
			gl.horizontalSpacing = 0;
			gl.marginWidth = 0;
			gl.marginBottom = 0;
			gl.marginTop = 5;
			
			gl.marginHeight = 0;
			parent.setLayout(gl);

			Label l = new Label(parent, SWT.CENTER);
        	if (toolkit != null) {toolkit.adapt(l, false, false);}
            GridData gd1 = new GridData(SWT.CENTER, SWT.CENTER, false, false);
            l.setLayoutData(gd1);
            
            Text searchText = new Text(parent, SWT.BORDER | SWT.SEARCH | SWT.ICON_SEARCH | SWT.ICON_CANCEL);
            searchText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
            retVals[0] = searchText;


            ToolBar tb = new ToolBar(parent, SWT.FLAT | SWT.NO_FOCUS | SWT.HORIZONTAL);
            GridData gd2 = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
            tb.setLayoutData(gd2);
            ToolItem ti = new ToolItem(tb, SWT.NONE);
            ti.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    searchText.setText("");
                }
            });

        	if (toolkit != null) {toolkit.adapt(tb);}
            ((GridData)l.getLayoutData()).widthHint = tb.computeSize(SWT.DEFAULT, SWT.DEFAULT).x;
            retVals[1] = parent;
        } else {
        	Text searchText = new Text(container, SWT.BORDER | SWT.SEARCH | SWT.ICON_SEARCH | SWT.ICON_CANCEL);
            retVals[1] = searchText;
            retVals[0] = searchText;
        }
        return retVals;
    }
}
