package it.smi.adex.contentproviders;

import static it.smi.adex.HostTestSupport.exec;
import static it.smi.adex.HostTestSupport.rows;
import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.nebula.jface.gridviewer.GridTableViewer;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

import it.smi.adex.HostTestSupport;
import it.smi.adex.UiTestSupport;
import it.smi.adex.contentproviders.generics.GenericsContentProvider;
import it.smi.adex.data.ColumnMetadata;
import it.smi.adex.data.DataType;
import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.jobs.ChannelFindingJob;
import it.smi.adex.utils.FTESynchronization;
import it.smi.adex.views.NonExtractableDocumentsView;
import it.smi.adex.widgets.GridWrapper;
import it.smi.palmax.enums.FilterOperator;

/** Non-extractable documents (J12): ERP invoices synchronized, those of foreign customers without an extension listed, then fixed by the view's channel action. */
public class NonExtractableDocumentsTest {

	@Test
	public void foreignCustomersDocumentsAreListedThenFixed() throws Exception {
		HostTestSupport.signOn();
		BigDecimal today = new BigDecimal(new SimpleDateFormat("yyyyMMdd").format(new Date()));
		for (String t : new String[] { "FTMOV00F", "FTMOVA0F", "FTPAFE55F", "FTPAE55F", "CGPCO00F", "CGANA00F" })
			exec("DELETE FROM {" + t + "}");
		exec("DELETE FROM {SMTAB00F} WHERE XTIPTB = '01GI'");
		exec("INSERT INTO {SMTAB00F} (XTIPTB, XCODTB, XDATTB) VALUES ('01GI', 'V1', 'Vendite')");
		exec("INSERT INTO {CGPCO00F} (CONTCP, DSCOCP, CLFOCP) VALUES ('F1', 'Client SA', 'C'), ('D1', 'Kunde GmbH', 'C'), ('I1', 'Cliente Srl', 'C')");
		exec("INSERT INTO {CGANA00F} (CONTCA, CISOCA) VALUES ('F1', 'FR'), ('D1', 'DE'), ('I1', 'IT')");
		String[] customers = { "F1", "D1", "I1" };
		for (int i = 1; i <= 3; i++)
			exec("INSERT INTO {FTMOV00F} (CDDTFM, TDOCFM, NRDFFM, CDCFFM, DTFTFM, NRFTFM, GIVAFM, FLSFFM) VALUES ('01', 'FT', ?, ?, ?, ?, 'V1', '*')", i, customers[i - 1], today, i);
		exec("INSERT INTO {FTMOVA0F} (CDDTFMA, TDOCFMA, NRDFFMA, CIFAFMA) VALUES ('01', 'FT', 2, 'D1')");
		FTESynchronization.go();
		assertEquals(3, rows("SELECT * FROM {FTPAFE55F}").size());

		Shell shell = new Shell(Display.getDefault());
		GridTableViewer viewer = new GridTableViewer(new Grid(shell, SWT.MULTI));
		NonExtractableDocumentsProvider p = new NonExtractableDocumentsProvider();
		Metadata m = p.getMetadata();
		for (String c : new String[] { NonExtractableDocumentsView.DTFTFM, NonExtractableDocumentsView.NRFTFM, NonExtractableDocumentsView.CDCFFM,
				NonExtractableDocumentsView.DESC_CLI, NonExtractableDocumentsView.ISO, NonExtractableDocumentsView.GIVAFM, NonExtractableDocumentsView.DESC_GIVA })
			m.add(new ColumnMetadata.Builder(c).withTitle(c).withDataType(c.equals(NonExtractableDocumentsView.DTFTFM) ? DataType.DATE : DataType.STRING).build());
		m.add(new ColumnMetadata.Builder(NonExtractableDocumentsView.FLCGFM).withTitle("FLCG").withDataType(DataType.BOOL).build());
		p.addSorter(new GenericsContentProvider.ColumnSort(NonExtractableDocumentsView.NRFTFM, false, false));
		p.addFilter(new GenericsContentProvider.ColumnFilter(NonExtractableDocumentsView.DTFTFM, FilterOperator.GreaterOrEqualTo,
				new Object[] { new BigDecimal(new SimpleDateFormat("yyyyMMdd").format(FTESynchronization.getStartDate())) }));
		UiTestSupport.show(viewer, m, p);
		Object[] listed = p.getElements(null);
		assertEquals(2, listed.length);
		assertEquals("D1", ((SimpleRecord) listed[0]).get(NonExtractableDocumentsView.CDCFFM).toString().trim());
		assertEquals("Kunde GmbH", ((SimpleRecord) listed[0]).get(NonExtractableDocumentsView.DESC_CLI).toString().trim());
		assertEquals("FR", ((SimpleRecord) listed[1]).get(NonExtractableDocumentsView.ISO).toString().trim());

		new ChannelFindingJob(viewer, p, "", true).run(new NullProgressMonitor());
		assertEquals(2, rows("SELECT * FROM {FTPAE55F} WHERE CODCLI IN ('D1', 'F1') AND CODIPA = 'XXXXXXX' AND PAOPRIV = 'R'").size());
		GridWrapper.get(viewer).reload();
		assertEquals(0, p.getElements(null).length);
		shell.dispose();
	}
}
