/*
 * Seeds three '01CP' rows into SMTAB00F and empties FTPAP55F. It then builds the view's grid by
 * hand in a shell and checks the row order before and after the column tracker's sort. It ticks
 * the check cell of the top two rows with synthetic mouse clicks on the grid's inner Table, saves,
 * and reads FTPAP55F back. The host database is shared state reached through HostTestSupport, so
 * each step assumes the earlier one has run: metadata is defined before the content provider is
 * set, and the shell and tracker manager are opened before the reload.
 */
package it.smi.adex.views.mapping;

import static it.smi.adex.HostTestSupport.exec;
import static it.smi.adex.HostTestSupport.rows;
import static it.smi.adex.UiTestSupport.set;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.nebula.jface.gridviewer.GridTableViewer;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.junit.BeforeClass;
import org.junit.Test;

import it.smi.adex.HostTestSupport;
import it.smi.adex.UiTestSupport;
import it.smi.adex.widgets.GridWrapper;
import it.smi.adex.widgets.QueryColumnTracker;

/** The payment mapping grid in a shell: its provider's rows shown, sorted by the column tracker's sort button, ticked in the view's check column and saved. */
public class PaymentMappingGridTest {

	/**
	 * Signs on once for the class, so every exec and rows call in the test has a host session.
	 */
	@BeforeClass
	public static void setUpHost() throws Exception {
		HostTestSupport.signOn();
	}

	/**
	 * Collects the column-0 text of each item in display order, so row order can be compared as
	 * one list string.
	 */
	private static List<String> codes(Grid grid) {
		List<String> l = new ArrayList<>();
		for (GridItem i : grid.getItems())
			l.add(i.getText(0));
		return l;
	}

	@Test
	public void gridShowsSortsAndChecksTheSeededRows() throws Exception {
		// Deletes only the '01CP' rows, so rows of other types in SMTAB00F survive; FTPAP55F is
		// emptied so the final query sees only what this save writes.
		exec("DELETE FROM {SMTAB00F} WHERE XTIPTB = '01CP'");
		exec("DELETE FROM {FTPAP55F}");
		// Inserted as BB, RD, CA, yet the first assertion expects BB, CA, RD, so the initial load
		// must order rows by code and not by insertion.
		exec("INSERT INTO {SMTAB00F} (XTIPTB, XCODTB, XDATTB) VALUES ('01CP', 'BB', 'BB      Bonifico'), ('01CP', 'RD', 'RD      Rimessa diretta'), ('01CP', 'CA', 'CA      Contanti')");
		UiTestSupport.images(); // what the workbench window gives the grid at start
		UiTestSupport.headerColours();
		Shell shell = new Shell(Display.getDefault());
		shell.setLayout(new FillLayout());
		shell.setSize(1200, 400);
		PaymentMappingView view = new PaymentMappingView();
		GridTableViewer viewer = new GridTableViewer(new Grid(shell, SWT.MULTI));
		// The wrapper is built on the provider's metadata object; the two reflective set calls
		// below put viewer and wrapper into the private fields of AbstractExtensionView.
		GridWrapper gw = new GridWrapper(viewer, view.getProvider().getMetadata());
		set(view, AbstractExtensionView.class, "viewer", viewer);
		set(view, AbstractExtensionView.class, "gw", gw);
		// createPartControl's steps, its toolbar (workbench actions) left out
		view.defineMetadata();
		viewer.setContentProvider(view.getProvider());
		gw.apply("");
		shell.open();
		// The trackers are read below through the column data key "__TRACKER", so the tracker
		// manager is opened before that lookup, and reload then fills the grid.
		gw.getTrackerManager().setOpen(true);
		gw.reload();
		Grid grid = viewer.getGrid();
		assertEquals("[BB, CA, RD]", codes(grid).toString());
		QueryColumnTracker t = (QueryColumnTracker) gw.getColumnByFieldName(PaymentMappingView.COD_GAL).getData("__TRACKER");
		// the column tracker's sort button, pressed twice (ascending, then descending), and Return in its field
		for (Control c : t.getChildren())
			if (c instanceof Button)
				for (int i = 0; i < 2; i++)
					c.notifyListeners(SWT.Selection, new Event());
		// Return in the tracker's control applies the sort; after two presses the expected order
		// is descending: RD, CA, BB.
		Event enter = new Event();
		enter.detail = SWT.TRAVERSE_RETURN;
		t.getControl().notifyListeners(SWT.Traverse, enter);
		assertEquals("[RD, CA, BB]", codes(grid).toString());
		// The same column index is used for the inner Table's image bounds and for
		// GridItem.getChecked.
		int col = grid.indexOf(gw.getColumnByFieldName(PaymentMappingView.OMETTI));
		// The clicks go to a Table child of the Grid; if there is more than one, the loop keeps
		// the last.
		Table table = null;
		for (Control c : grid.getChildren())
			if (c instanceof Table)
				table = (Table) c;
		// Pending events are drained so the Table is laid out before item bounds are read.
		while (shell.getDisplay().readAndDispatch())
			;
		// a click on the check box of the first two rows' "Ometti dati" cell
		for (int r = 0; r < 2; r++) {
			Rectangle box = table.getItem(r).getImageBounds(col);
			Event click = new Event();
			click.button = 1;
			// The click aims at the centre of the check image, e.g. a box at x=40 with width 16
			// gives x=48.
			click.x = box.x + box.width / 2;
			click.y = box.y + box.height / 2;
			table.notifyListeners(SWT.MouseDown, click);
			// The check is read from the Grid item, so the click on the Table has to reach the
			// grid's model.
			assertTrue(grid.getItem(r).getChecked(col));
		}
		view.doSave(null);
		List<String> saved = new ArrayList<>();
		// After the descending sort the top two rows are RD and CA, so only they are saved with
		// 'S'; BB was not ticked and has no row.
		for (Object[] r : rows("SELECT TABGACP, FLOMETTI FROM {FTPAP55F} ORDER BY TABGACP"))
			saved.add(r[0].toString().trim() + "=" + r[1].toString().trim());
		assertEquals("[CA=S, RD=S]", saved.toString());
		shell.dispose();
	}
}
