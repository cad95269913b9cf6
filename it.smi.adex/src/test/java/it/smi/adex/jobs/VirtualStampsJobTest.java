/*
 * Reuses the send test's host and seed data and marks every seeded invoice as carrying a 2-euro
 * virtual stamp. It sends those in state T, then lists them through a virtual-stamps view whose
 * provider is injected with a date filter. Running the view's retrieveSdI action must fill the SdI
 * id, date and state of every sent row without showing any dialog.
 */
package it.smi.adex.jobs;

import static it.smi.adex.HostTestSupport.exec;
import static it.smi.adex.HostTestSupport.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.nebula.jface.gridviewer.GridTableViewer;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

import it.smi.adex.Colors;
import it.smi.adex.UiTestSupport;
import it.smi.adex.contentproviders.generics.GenericsContentProvider;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.views.VirtualStampsProvider;
import it.smi.adex.views.VirtualStampsView;
import it.smi.palmax.enums.FilterOperator;

/** Virtual stamps: the stamp-duty invoices sent are listed with their total, and the view's action fetches their SdI id and date. */
public class VirtualStampsJobTest {

	@Test
	public void stampDutyInvoicesGetTheirSdIReferences() throws Exception {
		SendReceiveJobsTest.setUpHost();
		UiTestSupport.images();
		UiTestSupport.headerColours();
		Colors.init(Display.getDefault());
		SendReceiveJobsTest.seed();
		// Every seeded header gets stamp duty 'SI' for 2 EUR, so each sent invoice adds 2 to the
		// listed total.
		exec("UPDATE {FTPAF55F} SET BOLLOVI = 'SI', IMPBOLLO = 2, DIVISA = 'EUR'");
		Shell shell = new Shell(Display.getDefault());
		GridTableViewer send = new GridTableViewer(new Grid(shell, SWT.MULTI));
		List<SimpleRecord> toSend = UiTestSupport.inState(SendReceiveJobsTest.list(send), "T");
		new SendJob("Estrazione xml e invio fatture...", send, new HashSet<>(toSend), false).run(new NullProgressMonitor());
		// Both sent rows are in state 'A' with a blank SdI id, which is the starting point the
		// action has to fill.
		assertEquals(2, rows("SELECT * FROM {FTPAI55F} WHERE STATOTRAS = 'A' AND IDSDI = ' '").size());

		// The parameters dialog's choice: pending invoices included, stamp dates from 2024 to today.
		VirtualStampsView view = new VirtualStampsView();
		VirtualStampsProvider p = new VirtualStampsProvider(true);
		p.addFilter(new GenericsContentProvider.ColumnFilter("BOLLI.DATABOLLO", FilterOperator.Between,
				new Object[] { new BigDecimal(20240101), new BigDecimal(new SimpleDateFormat("yyyyMMdd").format(new Date())) }));
		// The provider is written into the view's private field before createPartControl, so the
		// view builds on this filtered provider.
		UiTestSupport.set(view, VirtualStampsView.class, "provider", p);
		ToolBarManager tbm = UiTestSupport.site(view);
		view.createPartControl(shell);
		Object[] listed = p.getElements(null);
		assertEquals(3, listed.length);
		// The list holds the two invoices plus a third element whose stamp sum is 4, that is 2 +
		// 2; compareTo ignores the scale that equals would check.
		assertEquals(0, new BigDecimal(4).compareTo(((SimpleRecord) listed[2]).getBigDecimal("BOLLI.bollo")));

		List<String> messages = new ArrayList<>();
		// Any dialog opened from here on is closed and its text recorded, so the empty check below
		// catches any error the action reports.
		UiTestSupport.closeDialogs(shell, messages);
		((ActionContributionItem) tbm.find("retrieveSdI")).getAction().run();
		UiTestSupport.waitForJobs();
		assertTrue(messages.toString(), messages.isEmpty());
		for (Object[] r : rows("SELECT IDSDI, DATASDI, STATOTRAS FROM {FTPAI55F}")) {
			assertTrue(r[0].toString().trim().matches("\\d+"));
			assertTrue(((BigDecimal) r[1]).intValue() > 20240101);
			assertEquals("V", r[2]);
		}
		// Drains pending display events, so any update the action queued for the UI thread runs
		// before the provider is read again.
		while (Display.getDefault().readAndDispatch())
			;
		assertTrue(((SimpleRecord) p.getElements(null)[0]).getString("BOLLI.IDSDI"), ((SimpleRecord) p.getElements(null)[0]).getString("BOLLI.IDSDI").trim().matches("\\d+"));
		shell.dispose();
	}
}
