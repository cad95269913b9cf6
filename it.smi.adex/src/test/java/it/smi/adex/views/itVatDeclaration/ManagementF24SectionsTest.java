package it.smi.adex.views.itVatDeclaration;

import static it.smi.adex.HostTestSupport.exec;
import static it.smi.adex.HostTestSupport.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.nebula.widgets.formattedtext.FormattedText;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.part.ViewPart;
import org.junit.Test;

import it.smi.adex.HostTestSupport;
import it.smi.adex.Messages;
import it.smi.adex.UiTestSupport;
import it.smi.adex.contentproviders.itVatDeclaration.ManagementF24ListOfProxiesProvider;
import it.smi.adex.data.ColumnMetadata;
import it.smi.adex.data.DataType;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.utils.UIUtils;

/** F24: a section is confirmed from its view, then the summary view totals and confirms the form. */
public class ManagementF24SectionsTest {

	private final Display display = Display.getDefault();
	private final List<String> messages = new ArrayList<>();

	/** Opens a view in a shell with a site that only gives it a tool bar; returns the tool bar's actions. */
	private List<IAction> open(ViewPart view, Shell shell) throws Exception {
		ToolBarManager tbm = UiTestSupport.site(view);
		view.createPartControl(shell);
		List<IAction> actions = new ArrayList<>();
		for (IContributionItem i : tbm.getItems())
			if (i instanceof ActionContributionItem)
				actions.add(((ActionContributionItem) i).getAction());
		return actions;
	}

	private static IAction action(List<IAction> actions, String text) {
		for (IAction a : actions)
			if (text.equals(a.getId()) || text.equals(a.getToolTipText()))
				return a;
		throw new AssertionError(text);
	}

	/** The first F24 form of the list, as its list view shows it. */
	public static SimpleRecord form() {
		ManagementF24ListOfProxiesProvider p = new ManagementF24ListOfProxiesProvider();
		p.getMetadata().add(new ColumnMetadata("Id", ManagementF24ListOfProxiesView.PROGID, DataType.DECIMAL, false, 50));
		p.getMetadata().add(new ColumnMetadata("Fornitore", ManagementF24ListOfProxiesView.CODICE_FORNITORE, DataType.STRING, false, 50));
		p.inputChanged(null, null, new Object());
		return (SimpleRecord) p.getElements(null)[0];
	}

	/** Signs on and stores only form progid, with its M record and these revenue rows; returns it as its list shows it. */
	private static SimpleRecord revenueForm(int progid, String revenueRows) throws Exception {
		HostTestSupport.signOn();
		UiTestSupport.images();
		UiTestSupport.headerColours();
		for (String t : new String[] { "F24A000F", "F24M000F", "F24V100F", "F24VT00F", "F24S000F", "F24Z000F" })
			exec("DELETE FROM {" + t + "}");
		exec("INSERT INTO {F24A000F} (PROGID, STATO, DENOM) VALUES (?, ' ', 'ROSSI SPA')", progid);
		exec("INSERT INTO {F24M000F} (PROGTST, TPRIGA, CDFISFOR) VALUES (?, 'M', '01234567890')", progid);
		exec("INSERT INTO {F24V100F} (PROGTST, PROGID, CODTRIB, ANNORIF, IMPODEB, IMPOCRED) VALUES " + revenueRows);
		return form();
	}

	@Test
	public void confirmedRevenueSectionLetsTheSummaryBeConfirmed() throws Exception {
		// an extracted form: header, M record and two revenue rows
		SimpleRecord header = revenueForm(5, "(5, 1, '6001', 2024, 1500.25, 0), (5, 2, '6013', 2024, 830.40, 100)");

		Shell shell = new Shell(display);
		shell.open();
		UiTestSupport.closeDialogs(shell, messages);
		ManagementF24GenericSection.setRecHeader(header);
		ManagementF24GenericSection.setRecOfConfirmPresent(false);
		ManagementF24RevenueSectionView revenue = new ManagementF24RevenueSectionView();
		List<IAction> actions = open(revenue, new Shell(shell));
		assertEquals(2, revenue.getViewViewer().getGrid().getItemCount());
		action(actions, Messages.conferma).run();
		assertEquals("SE", rows("SELECT TIPOATT FROM {F24S000F} WHERE PROGTST = 5").get(0)[0].toString().trim());

		ManagementF24SummaryView.setValLoadData(header, false);
		ManagementF24SummaryView summary = new ManagementF24SummaryView();
		actions = open(summary, new Shell(shell));
		assertEquals("2230.65", rows("SELECT TOTDEB FROM {F24M000F} WHERE PROGTST = 5").get(0)[0].toString().trim());
		assertEquals("2330.65 100.00 2230.65", rows("SELECT TOTDEBSE || ' ' || TOTCREDSE || ' ' || SALDOF24 FROM {F24VT00F} WHERE PROGTST = 5").get(0)[0].toString());
		messages.clear();
		// the personal data (frontispiece) are not confirmed yet: the summary refuses
		action(actions, "confirm").run();
		assertTrue(messages.toString(), messages.size() == 1 && messages.get(0).contains(Messages.erroreconfermariepilogopermancataconfermasezionicontenentidati));
		assertEquals(0, rows("SELECT * FROM {F24Z000F}").size());
		exec("INSERT INTO {F24S000F} (PROGTST, TIPOATT) VALUES (5, 'DA')");
		action(actions, "confirm").run();
		assertEquals("1 1", rows("SELECT NRECM || ' ' || NRECV FROM {F24Z000F} WHERE PROGTST = 5").get(0)[0].toString());
		assertEquals(1, rows("SELECT * FROM {F24S000F} WHERE PROGTST = 5 AND TIPOATT = 'RP'").size());
		shell.dispose();
	}

	@Test
	public void emptiedAmountOfARevenueRowIsSavedAsZero() throws Exception {
		SimpleRecord header = revenueForm(6, "(6, 1, '6001', 2024, 1500.25, 0)");
		Shell shell = new Shell(display);
		shell.open();
		UiTestSupport.closeDialogs(shell, messages);
		ManagementF24GenericSection.setRecHeader(header);
		ManagementF24GenericSection.setRecOfConfirmPresent(false);
		ManagementF24GenericSectionForm.setRecHeader(header);
		ManagementF24GenericSectionForm.setRecOfConfirmPresent(false);
		// the section view hands its first row to the row form, built here as its createPartControl does
		// but without the tool bar, whose save icon comes from the workbench
		open(new ManagementF24RevenueSectionView(), new Shell(shell));
		ManagementF24RevenueSectionDetailFormView detail = new ManagementF24RevenueSectionDetailFormView();
		for (String a : new String[] { "reload", "insert", "save" })
			UiTestSupport.set(detail, ManagementF24GenericSectionForm.class, a, new Action() {
			});
		UiTestSupport.call(detail, "loadWidgets", UIUtils.createWidgetFromXWT(new Shell(shell), ManagementF24RevenueSectionDetailFormView.class, Messages.class));
		detail.loadData();
		((FormattedText) UiTestSupport.field(detail, "debitAmountText")).setValue(null);
		assertTrue(detail.isDirty());
		detail.doSave(null);
		assertEquals(messages.toString(), 0, messages.size());
		assertEquals("0.00 6001", HostTestSupport.line(rows("SELECT IMPODEB, CODTRIB FROM {F24V100F} WHERE PROGTST = 6").get(0)));
		shell.dispose();
	}
}
