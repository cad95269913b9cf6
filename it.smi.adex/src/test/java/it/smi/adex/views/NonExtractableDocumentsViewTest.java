/*
 * Drives the non-extractable documents view through its tool bar and its channel action, using
 * seeded ERP invoice data. open builds the view in a plain shell, swallows the error from the
 * workbench-dependent Save action and sets the grid's tracker open; click runs tool bar actions as
 * a click would. Three invoices dated today are seeded for customers in France, Germany and Italy.
 * Reload must copy all three and list the two foreign ones. The channel action must then write a
 * channel row for each, show one message and leave the list empty.
 */
package it.smi.adex.views;

import static it.smi.adex.HostTestSupport.exec;
import static it.smi.adex.HostTestSupport.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.nebula.jface.gridviewer.GridTableViewer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

import it.smi.adex.HostTestSupport;
import it.smi.adex.UiTestSupport;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.views.mapping.AbstractExtensionView;
import it.smi.adex.views.mapping.MappingViewsTest;
import it.smi.adex.widgets.GridWrapper;

/** Non-extractable documents: the reload synchronizes the ERP invoices and lists those of foreign customers without an extension; the channel action fixes them. */
public class NonExtractableDocumentsViewTest {

	/** Runs the tool bar action of this class, as a click on it does. */
	static void click(ToolBarManager tbm, Class<?> action) {
		// Runs every action item that is an instance of the given class, so subclasses and several
		// matching items all run.
		for (IContributionItem i : tbm.getItems())
			if (i instanceof ActionContributionItem && action.isInstance(((ActionContributionItem) i).getAction()))
				((ActionContributionItem) i).getAction().run();
	}

	/** Opens the view on a site with a tool bar, up to the Save action that needs the workbench; returns the tool bar. */
	static ToolBarManager open(AbstractExtensionView view, Shell shell) throws Exception {
		// site returns the tool bar manager the view contributes its actions to.
		ToolBarManager tbm = UiTestSupport.site(view);
		try {
			view.createPartControl(shell);
		} catch (IllegalStateException e) {
		}
		GridWrapper.get(view.getViewViewer()).getTrackerManager().setOpen(true);
		return tbm;
	}

	@Test
	public void foreignCustomersDocumentsAreListedThenFixed() throws Exception {
		HostTestSupport.signOn();
		UiTestSupport.images();
		// Today's date as a yyyyMMdd number, for example 20240315, so the seeded invoices carry
		// the current date.
		BigDecimal today = new BigDecimal(new SimpleDateFormat("yyyyMMdd").format(new Date()));
		for (String t : new String[] { "FTMOV00F", "FTMOVA0F", "FTPAFE55F", "FTPAE55F", "CGPCO00F", "CGANA00F" })
			exec("DELETE FROM {" + t + "}");
		// Only the 01GI entries are replaced, giving code V1, which every invoice uses as GIVAFM.
		exec("DELETE FROM {SMTAB00F} WHERE XTIPTB = '01GI'");
		exec("INSERT INTO {SMTAB00F} (XTIPTB, XCODTB, XDATTB) VALUES ('01GI', 'V1', 'Vendite')");
		exec("INSERT INTO {CGPCO00F} (CONTCP, DSCOCP, CLFOCP) VALUES ('F1', 'Client SA', 'C'), ('D1', 'Kunde GmbH', 'C'), ('I1', 'Cliente Srl', 'C')");
		// CISOCA gives each customer's country: F1 FR, D1 DE and I1 IT.
		exec("INSERT INTO {CGANA00F} (CONTCA, CISOCA) VALUES ('F1', 'FR'), ('D1', 'DE'), ('I1', 'IT')");
		String[] customers = { "F1", "D1", "I1" };
		// Invoice i has document and invoice number i and customer customers[i - 1], so 1 is F1, 2
		// is D1 and 3 is I1.
		for (int i = 1; i <= 3; i++)
			exec("INSERT INTO {FTMOV00F} (CDDTFM, TDOCFM, NRDFFM, CDCFFM, DTFTFM, NRFTFM, GIVAFM, FLSFFM) VALUES ('01', 'FT', ?, ?, ?, ?, 'V1', '*')", i, customers[i - 1], today, i);
		// Adds an extra row for invoice 2 with CIFAFMA D1.
		exec("INSERT INTO {FTMOVA0F} (CDDTFMA, TDOCFMA, NRDFFMA, CIFAFMA) VALUES ('01', 'FT', 2, 'D1')");

		Shell shell = new Shell(Display.getDefault());
		NonExtractableDocumentsView view = new NonExtractableDocumentsView();
		ToolBarManager tbm = open(view, shell);
		GridTableViewer v = view.getViewViewer();
		click(tbm, AbstractExtensionView.ReloadAction.class);
		// Reload synchronizes all three invoices, including the Italian one.
		assertEquals(3, rows("SELECT * FROM {FTPAFE55F}").size());
		List<SimpleRecord> listed = MappingViewsTest.records(v);
		// Only the two foreign customers are listed, D1 first and the French one second, while I1
		// with IT is left out.
		assertEquals(2, listed.size());
		assertEquals("D1", listed.get(0).get(NonExtractableDocumentsView.CDCFFM).toString().trim());
		assertEquals("Kunde GmbH", listed.get(0).get(NonExtractableDocumentsView.DESC_CLI).toString().trim());
		assertEquals("FR", listed.get(1).get(NonExtractableDocumentsView.ISO).toString().trim());

		List<String> messages = new ArrayList<>();
		// closeDialogs records the messages of the dialogs it closes, so the action's message is
		// captured instead of blocking.
		UiTestSupport.closeDialogs(shell, messages);
		view.new RetrieveChannelAction().run();
		// The action's work runs in jobs, which must finish before the rows and the list are
		// checked.
		UiTestSupport.waitForJobs();
		// Each foreign customer gets a row with CODIPA XXXXXXX and PAOPRIV R.
		assertEquals(2, rows("SELECT * FROM {FTPAE55F} WHERE CODCLI IN ('D1', 'F1') AND CODIPA = 'XXXXXXX' AND PAOPRIV = 'R'").size());
		assertTrue(messages.toString(), messages.size() == 1);
		// After the fix, no document is left in the list.
		assertEquals(0, MappingViewsTest.records(v).size());
		view.dispose();
		shell.dispose();
	}
}
