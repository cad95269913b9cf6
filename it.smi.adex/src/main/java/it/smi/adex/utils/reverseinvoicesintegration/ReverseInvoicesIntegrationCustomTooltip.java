/*
 * Builds the hover tooltip for a reverse-invoice grid row. It gathers any error strings the
 * integration jobs hold for that row, then reads the row's detail texts from FTPAX55F by PROGID.
 * Each one is shown as a wrapped text block on a light yellow background, with a fixed fallback
 * message when nothing is found. enableFor installs it on a viewer.
 */
package it.smi.adex.utils.reverseinvoicesintegration;

import it.smi.adex.data.SimpleRecord;
import it.smi.adex.jobs.ReverseInvoicesIntegrationConfirmJob;
import it.smi.adex.jobs.ReverseInvoicesIntegrationCreateZipJob;
import it.smi.adex.jobs.ReverseInvoicesIntegrationExtractJob;
import it.smi.adex.jobs.ReverseInvoicesIntegrationSendJob;
import it.smi.adex.jobs.ReverseInvoicesIntegrationStatusCheckJob;
import it.smi.adex.views.reverseinvoicesintegration.ReverseInvoicesIntegrationView;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;

/**
 * Tooltip of the reverse-invoice integration grid: the errors the jobs hold for the record (the
 * extraction messages only inside Galileo, where extraction exists), then its FTPAX55F rows.
 */
public class ReverseInvoicesIntegrationCustomTooltip extends ColumnViewerToolTipSupport {

	private final boolean inGalileo;
	private final Color background;

	protected ReverseInvoicesIntegrationCustomTooltip(ColumnViewer viewer, int style, boolean manualActivation, boolean inGalileo) {
		super(viewer, style, manualActivation);
		this.inGalileo = inGalileo;
		// The colour is owned here and freed when the viewer's control is disposed, since SWT
		// colours hold native resources.
		background = new Color(viewer.getControl().getDisplay(), 255, 255, 224);
		viewer.getControl().addDisposeListener(e -> background.dispose());
	}

	private void addText(Composite parent, String text) {
		Text t = new Text(parent, SWT.MULTI | SWT.WRAP);
		GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
		// The width hint fixes the preferred width, so long messages wrap at 800 pixels instead of
		// stretching the tooltip.
		layoutData.widthHint = 800;
		t.setLayoutData(layoutData);
		// Only trailing whitespace is cut, so text like "abc  \n" shows as "abc" without blank
		// space below it.
		t.setText(text.replaceAll("\\s+$", ""));
		t.setBackground(background);
	}

	@Override
	protected Composite createViewerToolTipContentArea(Event event, ViewerCell cell, Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(1, false));
		composite.setBackground(background);
		SimpleRecord element = (SimpleRecord) cell.getElement();
		String key = ReverseInvoicesIntegrationView.getKeyElement(element);
		boolean found = false;
		// The extraction and status-check maps are looked up by the string key, the others by the
		// record itself. Null entries are skipped, and the array order is the display order.
		for (String err : new String[] { inGalileo ? ReverseInvoicesIntegrationExtractJob.getMessages().get(key) : null,
				ReverseInvoicesIntegrationCreateZipJob.getErrors().get(element), ReverseInvoicesIntegrationSendJob.getErrors().get(element),
				ReverseInvoicesIntegrationConfirmJob.getErrors().get(element), ReverseInvoicesIntegrationStatusCheckJob.getErrors().get(key) }) {
			if (err != null) {
				addText(composite, err);
				found = true;
			}
		}
		Object progid = element.get("PROGID");
		if (progid != null) {
			String sql = String.format("select TESTO from %1$s WHERE PROGID = ? ", SqlLibrary.getInstance().getFileLibraryName("FTPAX55F"));
			try (PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(sql)) {
				// PROGID goes through its string form; a non-numeric value throws and is reported
				// by the catch below.
				ps.setBigDecimal(1, new BigDecimal(progid.toString()));
				try (ResultSet rs = ps.executeQuery()) {
					while (rs.next()) {
						addText(composite, rs.getString("TESTO"));
						found = true;
					}
				}
			} catch (Exception e) {
				// Any failure is shown inside the tooltip instead of propagating, so the tooltip
				// still opens and counts as having content.
				e.printStackTrace();
				addText(composite, "Errore nel recupero del dettaglio: " + e);
				found = true;
			}
		}
		if (!found)
			addText(composite, "Nessun dettaglio del problema");
		composite.pack();
		return composite;
	}

	public static final void enableFor(ColumnViewer viewer, boolean inGalileo) {
		// With RECREATE the content area is rebuilt on every show, so errors and rows are read
		// fresh at each hover. Passing false for manual activation lets it appear on hover.
		new ReverseInvoicesIntegrationCustomTooltip(viewer, ColumnViewerToolTipSupport.RECREATE, false, inGalileo);
	}
}
