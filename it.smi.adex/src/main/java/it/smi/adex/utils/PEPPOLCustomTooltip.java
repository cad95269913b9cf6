/*
 * Installs a custom tooltip on a column viewer and builds its content each time it is shown.
 * createViewerToolTipContentArea first adds the errors the three PEPPOL jobs report for the row.
 * It then queries the error archive rows for the row's PROGID, and falls back to a fixed message
 * when neither gives anything. All text widgets share one background colour owned by the instance.
 */
package it.smi.adex.utils;

import it.smi.adex.contentproviders.generics.GenericsContentProvider;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.jobs.PEPPOLExtractJob;
import it.smi.adex.jobs.PEPPOLSendJob;
import it.smi.adex.jobs.PEPPOLStatusCheckJob;
import it.smi.adex.utils.ixutils.DB;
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
 * Tooltip of the PEPPOL send/receive grid: the errors the PEPPOL jobs hold for the record, then
 * the rows of the PEPPOL error archive (FTPEE55F) for its PROGID.
 */
public class PEPPOLCustomTooltip extends ColumnViewerToolTipSupport {

	private final ColumnViewer viewer;
	private final Color background;

	protected PEPPOLCustomTooltip(ColumnViewer viewer, int style, boolean manualActivation) {
		super(viewer, style, manualActivation);
		this.viewer = viewer;
		// The colour is pale yellow. An SWT colour holds a system resource, so it is disposed when
		// the viewer control is disposed, not by this class.
		background = new Color(viewer.getControl().getDisplay(), 255, 255, 224);
		viewer.getControl().addDisposeListener(e -> background.dispose());
	}

	private void addText(Composite parent, String text) {
		Text t = new Text(parent, SWT.MULTI | SWT.WRAP);
		GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
		// With SWT.WRAP, the 800-pixel width hint makes long texts wrap instead of widening the
		// tooltip.
		layoutData.widthHint = 800;
		t.setLayoutData(layoutData);
		// Strips only trailing whitespace, so a text ending in newlines and spaces shows without
		// them while leading indentation stays.
		t.setText(text.replaceAll("\\s+$", ""));
		t.setBackground(background);
	}

	@Override
	protected Composite createViewerToolTipContentArea(Event event, ViewerCell cell, Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(1, false));
		composite.setBackground(background);
		SimpleRecord element = (SimpleRecord) cell.getElement();
		GenericsContentProvider gcp = (GenericsContentProvider) viewer.getContentProvider();
		boolean found = false;
		for (String err : new String[] { PEPPOLExtractJob.getError(element, gcp), PEPPOLSendJob.getError(element, gcp),
				PEPPOLStatusCheckJob.getError(element, gcp) }) {
			if (err != null) {
				addText(composite, err);
				found = true;
			}
		}
		Object progid = element.get("PROGID");
		if (progid != null) {
			String sql = String.format("select TESTO from %1$s WHERE TIPO = ? AND PROGID = ? ORDER BY PROGRIGA",
					SqlLibrary.getInstance().getFileLibraryName(DB.PEPPOL_ARCHIVIO_ERRORI));
			try (PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(sql)) {
				ps.setString(1, DB.PEPPOL_DDT_TYPE);
				// PROGID is parsed from its string form. A non-numeric value throws
				// NumberFormatException, which the catch below turns into an error line in the
				// tooltip.
				ps.setBigDecimal(2, new BigDecimal(progid.toString()));
				try (ResultSet rs = ps.executeQuery()) {
					while (rs.next()) {
						addText(composite, rs.getString("TESTO"));
						found = true;
					}
				}
			} catch (Exception e) {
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

	public static final void enableFor(ColumnViewer viewer) {
		// RECREATE makes the toolkit rebuild the content on every show. The constructor is
		// protected, so this is the way to install the tooltip.
		new PEPPOLCustomTooltip(viewer, ColumnViewerToolTipSupport.RECREATE, false);
	}

	/**
	 * True when the PEPPOL error archive holds rows for the PROGID of the record.
	 */
	public static boolean getExistError(Object element) {
		Object progid = ((SimpleRecord) element).get("PROGID");
		// A missing PROGID gives false without a query. The cast requires the element to be a
		// SimpleRecord.
		return progid != null && DB.existsDDTError(new BigDecimal(progid.toString()));
	}
}
