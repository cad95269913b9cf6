/*
 * Shows the progress of a list of named actions in a window with a table of names and status icons
 * and two progress bars, acting as an ActionProgressListner. initActions opens the window and sets
 * the table input, so the content provider builds one ColumnJobData row per name. startAction,
 * updateAction and endAction then change a row by index and call updateCont to redraw it and move
 * the bars. startAction, endAction and initActions post their work with Display.asyncExec, which
 * runs it on the UI thread in the order posted.
 */
package it.smi.adex.impacchettatore;

import it.smi.adex.utils.UIUtils;

import java.net.URISyntaxException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;

import org.eclipse.core.runtime.Assert;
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
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.window.ApplicationWindow;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.ui.forms.events.ExpansionAdapter;
import org.eclipse.ui.forms.events.ExpansionEvent;
import org.eclipse.ui.forms.events.IExpansionListener;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

/**
 * Una progressiva con due barre, la barra superiore indica l'avanzamento del
 * progress globale la barra inferiore mantiene lo stesso intervallo dell'action
 * anche se l'avanzento reale è minore. Si capisce se un'action è fallita
 * dall'immagine rossa della X o spunta verde
 */
public class ProgressBarShell extends ApplicationWindow implements ActionProgressListner {
	private static final String lk_stato = "stato";
	private static final String lk_colonna = "azione";
	private static final String lk_colonne = "azioni";

	private TableViewer tbvFields;
	private TableViewerColumn tvcName;
	private TableViewerColumn tvcActionState;

	private ScrolledComposite scr;
	private Composite cmp;
	private FormToolkit formToolkit;
	private Section sctnColonne;
	private ColumnJobData[] objs = new ColumnJobData[] {};
	public static int returnedLoginStatus = 1;

	private Composite progressBarComposite;
	private ProgressBar progressBar = null;
	private ProgressBar subProgressBar = null;
	private String[] actionList = null;
	/**
	 * Lets the anonymous Runnable in initActions call open on this window.
	 */
	private ProgressBarShell justMe = this;
	private int processBarStyle = SWT.HORIZONTAL;

	/**
	 * Count of ended actions. endAction raises it and updateCont shows it on the main bar, whose
	 * maximum is the number of rows.
	 */
	private int azioniEseguite = 0;
	private String progressTitle;

	/**
	 * Create the application window.
	 */
	public ProgressBarShell(Shell parentShell, String progressTitle) {
		super(parentShell);
		this.progressTitle = progressTitle;
	}

	@Override
	public void create() {
		super.create();

		// Window.open calls create when the shell does not exist yet. With blocking off, open
		// returns at once instead of running its own event loop until the window closes, so
		// initActions' runnable does not stall there.
		setBlockOnOpen(false);
	}

	@Override
	public boolean close() {
		return super.close();
	}

	/**
	 * Create contents of the application window.
	 * 
	 * @param parent
	 */
	@Override
	protected Control createContents(Composite parent) {
		getShell().setText(progressTitle);

		formToolkit = new FormToolkit(parent.getDisplay());
		// Frees the toolkit's resources together with the shell.
		parent.getShell().addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				formToolkit.dispose();
			}
		});
		scr = new ScrolledComposite(parent, SWT.H_SCROLL | SWT.V_SCROLL);
		scr.setExpandVertical(true);
		scr.setExpandHorizontal(true);
		cmp = formToolkit.createComposite(scr);
		scr.setContent(cmp);
		scr.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// Two grid columns: the section and the bar composite each span both.
		cmp.setLayout(new GridLayout(2, false));

		sctnColonne = formToolkit.createSection(cmp, Section.TWISTIE | Section.TITLE_BAR);
		sctnColonne.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		sctnColonne.setText(lk_colonne);
		sctnColonne.setExpanded(true);

		Composite composite_1 = formToolkit.createComposite(sctnColonne, SWT.NONE);
		sctnColonne.setClient(composite_1);
		GridLayout gl_composite_1 = new GridLayout(1, false);
		gl_composite_1.marginWidth = 0;
		gl_composite_1.marginHeight = 0;
		composite_1.setLayout(gl_composite_1);

		Table table = formToolkit.createTable(composite_1,
				SWT.BORDER | SWT.MULTI | SWT.FULL_SELECTION);
		tbvFields = new TableViewer(table);

		GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		// The table asks for a quarter of the display height, e.g. 270 pixels on a 1080-pixel
		// screen.
		layoutData.heightHint = table.getDisplay().getClientArea().height / 4;
		table.setLayoutData(layoutData);

		table.setHeaderVisible(true);

		tvcName = new TableViewerColumn(tbvFields, SWT.NONE);
		TableColumn tblclmnColonna = tvcName.getColumn();
		tblclmnColonna.setWidth(100);
		tblclmnColonna.setText(lk_colonna);

		tvcActionState = new TableViewerColumn(tbvFields, SWT.NONE);
		TableColumn tblclmnDatoPuro = tvcActionState.getColumn();
		tblclmnDatoPuro.setWidth(100);
		tblclmnDatoPuro.setText(lk_stato);

		progressBarComposite = new Composite(cmp, SWT.NONE);
		progressBarComposite.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, false, false, 2, 1));
		// FillLayout with its default orientation gives the two bars equal shares of the
		// composite's width.
		progressBarComposite.setLayout(new FillLayout());
		progressBar = new ProgressBar(progressBarComposite, this.processBarStyle);
		subProgressBar = new ProgressBar(progressBarComposite, this.processBarStyle);

		addListeners();

		return cmp;
	}

	private void addListeners() {
		IExpansionListener te = new ExpansionAdapter() {
			@Override
			public void expansionStateChanged(ExpansionEvent e) {
			}
		};
		sctnColonne.addExpansionListener(te);

		tbvFields.setContentProvider(new IStructuredContentProvider() {
			@Override
			public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
				// Any non-null input rebuilds the rows from actionList and ignores the input value
				// itself, so actionList must be set before setInput. A null input keeps the
				// current rows.
				if (newInput == null)
					return;
				ArrayList<ColumnJobData> a = new ArrayList<>();
				for (int j = 0; j < actionList.length; j++) {
					ColumnJobData ced = new ColumnJobData(actionList[j]);
					a.add(ced);
				}
				objs = a.toArray(new ColumnJobData[] {});
				// The main bar's maximum is the row count: with 4 actions and 2 ended it shows 2
				// of 4.
				progressBar.setMaximum(objs.length);
			}

			@Override
			public void dispose() {
			}

			@Override
			public ColumnJobData[] getElements(Object inputElement) {
				// Returns the same array each time, so the row objects keep their identity for
				// update and reveal.
				return objs;
			}
		});

		AutoColumnsLayout acl = new AutoColumnsLayout();
		Table table2 = tbvFields.getTable();
		// The 70 to 15 weights give the name column most of the width, as worked out in
		// AutoColumnsLayout.
		acl.setColumnData(table2.getColumn(0), new ColumnWeightData(70, true));
		acl.setColumnData(table2.getColumn(1), new ColumnWeightData(15, true));
		table2.setLayout(acl);

		tvcName.setLabelProvider(new CellLabelProvider() {
			@Override
			public void update(ViewerCell cell) {
				ColumnJobData row = (ColumnJobData) cell.getElement();
				cell.setText(row.text);
			}
		});

		tvcActionState.setLabelProvider(new OwnerDrawLabelProvider() {
			// Field initializers run in order, so display and iconPath are set before the images
			// use them. getShell() needs the shell to exist, which holds because addListeners is
			// called from createContents.
			private final Display display = getShell().getDisplay();

			// Icons are resolved four directories above the location of this provider's class: the class folder's root.
			private final Path iconPath = getIconPath();
			private final Image checked = new Image(display, iconPath.resolve("icons/tick_green_big.gif").toString());
			private final Image unchecked = new Image(display, iconPath.resolve("icons/cross.png").toString());
			private final Image greyCheck = new Image(display, iconPath.resolve("icons/invisible.gif").toString());
			private final Image started = new Image(display, iconPath.resolve("icons/circle_wait_3.png").toString());

			@Override
			protected void paint(Event event, Object element) {
				if (element == null)
					return;
				ColumnJobData ced = ((ColumnJobData) element);
				// Not started draws the grey icon and started draws the wait icon. Ended draws the
				// tick when esito is true and the cross otherwise.
				Image image = ced.stato.equals(ActionState.daIniziare) ? greyCheck
						: (ced.stato.equals(ActionState.iniziato) ? started : ((ced.esito) ? checked : unchecked));
				UIUtils.drawImageInTableItem(image, event);
			}

			@Override
			protected void measure(Event event, Object element) {
			}

			@Override
			public void dispose() {
				// The four images hold OS resources, so they are freed when the provider is
				// disposed.
				checked.dispose();
				unchecked.dispose();
				greyCheck.dispose();
				started.dispose();
				super.dispose();
			}

			private Path getIconPath() {
				try {
					// getResource(".") resolves to this class's package directory.
					return Paths.get(this.getClass().getResource(".").toURI()).getParent().getParent().getParent()
							.getParent();
				} catch (URISyntaxException e) {
					e.printStackTrace();
				}
				return null;
			}

			@Override
			public void update(ViewerCell cell) {
				super.update(cell);
			}
		});

		// canEdit is always false, so the cell is never edited and setValue does nothing; getValue
		// reports the row's outcome.
		tvcActionState.setEditingSupport(new CheckboxEditingSupport(tbvFields) {

			@Override
			public void setValue(Object element, Object value) {
			}

			@Override
			protected boolean canEdit(Object element) {
				return false;
			}

			@Override
			protected Object getValue(Object element) {
				ColumnJobData ced = ((ColumnJobData) element);
				return ced.esito;
			}

		});
	}

	/**
	 * Creates one CheckboxCellEditor on the viewer's control and returns it for every element.
	 * Subclasses supply canEdit, getValue and setValue.
	 */
	public abstract static class CheckboxEditingSupport extends EditingSupport {
		private final CheckboxCellEditor cce;

		public CheckboxEditingSupport(ColumnViewer viewer) {
			super(viewer);
			cce = new CheckboxCellEditor((Composite) viewer.getControl());
		}

		@Override
		protected final CellEditor getCellEditor(Object element) {
			return cce;
		}
	}

	/**
	 * Sizes Table or Tree columns from layout data stored on each column under LAYOUT_KEY by
	 * setColumnData. ColumnPixelData columns keep their width and ColumnWeightData columns share
	 * the rest.
	 */
	@SuppressWarnings("restriction")
	public class AutoColumnsLayout extends Layout {
		public static final String LAYOUT_KEY = "TREETABLELAYOUT";

		private boolean autosizing = false;

		public void setColumnData(Item column, ColumnLayoutData data) {
			column.setData(LAYOUT_KEY, data);
		}

		/**
		 * Example: client width 171, weights 70 and 15, no pixel columns. Then rest is 171, column
		 * 0 gets 70*171/85=140 and column 1 gets 15*171/85=30. The 1 pixel left over goes to
		 * column 0, so the widths are 141 and 30.
		 */
		private void autoSizeColumns(Composite table) {
			int width = table.getClientArea().width;
			// A width of 0 or 1, as before the table is shown, leaves the columns unchanged.
			if (width <= 1) {
				return;
			}
			// Calculate widths and the total available space
			Object[] os = (table instanceof Table) ? ((Table) table).getColumns() : ((Tree) table).getColumns();

			int size = os.length;
			int[] widths = new int[size];
			int fixedWidth = 0;
			int numberOfWeightColumns = 0;

			int totalWeight = 0;
			for (int i = 0; i < size; i++) {
				ColumnLayoutData col = (ColumnLayoutData) ((Item) os[i]).getData(LAYOUT_KEY);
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
					// Every column needs data from setColumnData, otherwise layout fails here.
					throw new IllegalStateException("Unknown column layout data");
				}
			}

			// Do we have columns that have a weight?
			if (numberOfWeightColumns > 0) {
				// Too little room is widened so each weight column gets about its weight in
				// pixels. For example, width 50 with weights 70 and 15 becomes 85.
				if (width < fixedWidth + totalWeight) {
					width = fixedWidth + totalWeight;
					// which means all other columns will become their minimum
					// widths.
				}
				// Now distribute the rest to the weight columns... Only the
				// size info is updated, not the GUI
				int rest = width - fixedWidth;
				int totalDistributed = 0;
				for (int i = 0; i < size; i++) {
					ColumnLayoutData col = (ColumnLayoutData) ((Item) os[i]).getData(LAYOUT_KEY);
					if (col instanceof ColumnWeightData) {
						// Distribute loosely to avoid rounding errors.
						// For zero total weight, all get zero space.
						// This won't happen though, since total weight is
						// != 0 when there are at least one weight column
						// and weights cannot be below zero.
						ColumnWeightData cw = (ColumnWeightData) col;
						int weight = cw.weight;
						// Integer division truncates. The pixels lost this way are handed out by
						// the loop below.
						int pixels = totalWeight == 0 ? 0 : weight * rest / totalWeight;

						// Raising a column to its minimumWidth can make totalDistributed exceed
						// rest. Then diff is negative and no extra is given.
						if (pixels < cw.minimumWidth) {
							pixels = cw.minimumWidth;
						}
						totalDistributed += pixels;
						widths[i] = pixels;
					}
				}
				// Distribute the extra
				int diff = rest - totalDistributed;
				// Gives one pixel at a time to weight columns only, wrapping to the first column
				// at size. The loop ends because this branch has at least one weight column.
				for (int i = 0; diff > 0; i++) {
					if (i == size) {
						i = 0; // start again from beginning
					}
					ColumnLayoutData col = (ColumnLayoutData) ((Item) os[i]).getData(LAYOUT_KEY);
					if (col instanceof ColumnWeightData) {
						widths[i]++;
						diff--;
					}
				}
			}

			// Finally, change the GUI
			if (table instanceof Table) {
				TableColumn[] tcs = (TableColumn[]) os;
				for (int i = 0; i < size; i++) {
					// Only widths that differ are set, which avoids needless column resizes.
					if (tcs[i].getWidth() != widths[i]) {
						tcs[i].setWidth(widths[i]);
					}
				}
			} else {
				TreeColumn[] tcs = (TreeColumn[]) os;
				for (int i = 0; i < size; i++) {
					if (tcs[i].getWidth() != widths[i]) {
						tcs[i].setWidth(widths[i]);
					}
				}
			}
		}

		@Override
		protected Point computeSize(Composite composite, int wHint, int hHint, boolean flushCache) {
			// This layout only handles Table or Tree.
			Assert.isTrue(composite instanceof Tree || composite instanceof Table);

			return composite.computeSize(wHint, hHint);
		}

		@Override
		protected void layout(Composite composite, boolean flushCache) {
			// The flag stops a nested layout call, for instance one caused by setWidth, from
			// resizing again while autoSizeColumns is running.
			if (autosizing) {
				return;
			}

			autosizing = true;
			try {
				Assert.isTrue(composite instanceof Tree || composite instanceof Table);
				// Set the sizes of the columns
				autoSizeColumns(composite);
			} finally {
				autosizing = false;
			}
		}
	}

	public ColumnJobData[] getCont() {
		return objs;
	}

	/**
	 * Touches widgets, so it must run on the UI thread.
	 */
	public void updateCont(ColumnJobData element) {
		tbvFields.update(element, null);

		progressBar.setSelection(azioniEseguite);

		// The sub bar shows the row's subActionIndex against the maximum set in startAction.
		subProgressBar.setSelection(element.subActionIndex);
		// Forces pending paints of the table's container now, rather than when control returns to
		// the event loop.
		tbvFields.getTable().getParent().update();
		tbvFields.reveal(element);
	}

	/**
	 * One table row: stato starts as daIniziare and esito starts true until endAction sets the
	 * real outcome.
	 */
	static class ColumnJobData {
		protected ActionState stato = ActionState.daIniziare;
		protected String text;
		protected boolean esito;
		public int subActionNumber;
		public int subActionIndex;

		public ColumnJobData(String text) {
			this.text = text;
			this.esito = true;
		}

		@Override
		public String toString() {
			// Gives the row's name, state and sub-action index, as printed by the trace lines in
			// the listener methods.
			return text.concat(" ").concat(stato.toString()).concat(" ").concat(String.valueOf(subActionIndex));
		}
	}

	@Override
	public void updateAction(int action, int actualSubAction) {
		// Runs directly on the calling thread, without asyncExec. action must index a row that
		// initActions' runnable has already built.
		objs[action].subActionIndex = actualSubAction;
		updateCont(objs[action]);
	}

	@Override
	public void endAction(final int actionIndex, final boolean esito) {
		// getCurrent is null off the UI thread, so the default display is used to post the work.
		Display display = Display.getCurrent();
		if (display == null)
			display = Display.getDefault();
		if (display == null)
			return;
		display.asyncExec(new Runnable() {
			public void run() {
				// The counter is raised before the redraw, so the main bar already counts this
				// action.
				azioniEseguite++;
				System.out.println(Thread.currentThread().getName() + " endAction run " + azioniEseguite + " "
						+ actionIndex + objs[actionIndex]);
				objs[actionIndex].stato = ActionState.terminato;
				objs[actionIndex].esito = esito;
				updateCont(objs[actionIndex]);
			}
		});
	}

	@Override
	public void initActions(final String[] actions) {
		Display display = Display.getCurrent();
		if (display == null)
			display = Display.getDefault();
		if (display == null)
			return;
		display.asyncExec(new Runnable() {
			public void run() {
				System.out.println(Thread.currentThread().getName() + " initActions display " + actions.length);
				// open comes first because the bars and the table are only created in
				// createContents. Resetting the counter and both bars lets the window be reused
				// for a new list.
				justMe.open();
				actionList = actions;
				progressBar.setSelection(0);
				subProgressBar.setSelection(0);
				azioniEseguite = 0;
				tbvFields.setInput("x");
			}
		});
	}

	@Override
	public void startAction(final int actionIndex, final int subActionNumber) {
		Display display = Display.getCurrent();
		if (display == null)
			display = Display.getDefault();
		if (display == null)
			return;
		display.asyncExec(new Runnable() {
			public void run() {
				System.out.println(Thread.currentThread().getName() + " startActions display " + actionIndex
						+ objs[actionIndex]);
				objs[actionIndex].subActionNumber = subActionNumber;
				objs[actionIndex].stato = ActionState.iniziato;
				// updateAction's sub-action indices are measured against this maximum.
				subProgressBar.setMaximum(subActionNumber);
				subProgressBar.setSelection(0);
				updateCont(objs[actionIndex]);
				// Scrolls the started row into view.
				tbvFields.reveal(tbvFields.getElementAt(actionIndex));
			}
		});
	}

	/**
	 * Does nothing here; the window stays open after the job ends.
	 */
	@Override
	public void endJob() {
	}
}
