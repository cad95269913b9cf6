package it.smi.adex.utils;

import it.smi.adex.Messages;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.jobs.ExtractJob;
import it.smi.adex.jobs.SendJob;
import it.smi.adex.jobs.StatusCheckJob;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.adex.views.SendReceiveView;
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
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;

/**
 * Tooltip of the send/receive grid: the job errors of the record, its obsolete channel and the
 * FTPAX55F error rows of its PROGID (the same content as CustomTooltipCantieri for the yard grid).
 */
public class CustomTooltip extends ColumnViewerToolTipSupport {

	private final Color background;
	private final Color error;
	private final Font normalFont;
	private final Font boldFont;

	protected CustomTooltip(ColumnViewer viewer, int style, boolean manualActivation) {
		super(viewer, style, manualActivation);
		Display display = viewer.getControl().getDisplay();
		background = new Color(display, 255, 255, 224);
		error = new Color(display, 255, 0, 0);
		normalFont = new Font(display, new FontData("Arial", 10, SWT.NORMAL));
		boldFont = new Font(display, new FontData("Arial", 10, SWT.BOLD));
		viewer.getControl().addDisposeListener(e -> {
			background.dispose();
			error.dispose();
			normalFont.dispose();
			boldFont.dispose();
		});
	}

	private Text addText(Composite parent, String text, int style) {
		Text t = new Text(parent, style);
		t.setText(text);
		t.setBackground(background);
		t.setFont(normalFont);
		return t;
	}

	@Override
	protected Composite createViewerToolTipContentArea(Event event, ViewerCell cell, Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(1, false));
		composite.setBackground(background);
		SimpleRecord element = (SimpleRecord) cell.getElement();
		if (ExtractJob.getErrors().containsKey(element))
			addText(composite, ExtractJob.getErrors().get(element), SWT.MULTI);
		if (SendJob.getErrors().containsKey(element))
			addText(composite, SendJob.getErrors().get(element), SWT.MULTI);
		if (StatusCheckJob.getErrors().containsKey(element))
			addText(composite, StatusCheckJob.getErrors().get(element), SWT.MULTI);
		String key = SendReceiveView.getKeyElement(element);
		Object state = element.get("STATO");
		if (("B".equals(state) || "R".equals(state)) && ExtractJob.getMessages().containsKey(key))
			addText(composite, ExtractJob.getMessages().get(key), SWT.MULTI);

		boolean found = false;
		if ("E".equals(state) && SendReceiveView.isObsolete(element) && SendReceiveView.getObsoleteMessage(element) != null) {
			addText(composite, SendReceiveView.getObsoleteMessage(element) + "\n E' necessario riestrarre la fattura.", SWT.MULTI | SWT.WRAP);
			found = true;
		}
		if (!found) {
			if ("E".equals(state) && SettingsUtils.getInstance().isReportObsoleteChannelsActive()
					&& SendReceiveView.isChannelObsolete(element) && SendReceiveView.getObsoleteMessage(element) != null) {
				addText(composite, SendReceiveView.getObsoleteMessage(element) + "\nRiestrarre la fattura per aggiornare il canale.", SWT.MULTI | SWT.WRAP);
				found = true;
			}
			addText(composite, "Dettaglio:", SWT.MULTI | SWT.WRAP);
			Object progid = element.get("PROGID");
			if (progid != null) {
				String sql = String.format("select TESTO from %1$s WHERE PROGID = ? ", SqlLibrary.getInstance().getFileLibraryName("FTPAX55F"));
				try (PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(sql)) {
					ps.setBigDecimal(1, new BigDecimal(progid.toString()));
					try (ResultSet rs = ps.executeQuery()) {
						while (rs.next()) {
							found = true;
							String testo = rs.getString("TESTO");
							String tooltip = testo.trim().contains("TD98") ? "TD98 - " + Messages.notadicreditodanoninviare
									: testo.trim().contains("TD99") ? "TD99 - " + Messages.documentodanoninviare : testo;
							tooltip = tooltip.replaceAll("\\s+$", "");
							Text t = addText(composite, tooltip, SWT.MULTI | SWT.WRAP);
							GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
							layoutData.widthHint = 800;
							t.setLayoutData(layoutData);
							if (tooltip.startsWith("-->")) {
								t.setFont(boldFont);
								t.setForeground(error);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					addText(composite, "Errore nel recupero del dettaglio: " + e, SWT.MULTI | SWT.WRAP);
					found = true;
				}
			}
			if ("A".equals(state) && "PENDING".equals(element.get("EXTID")))
				addText(composite, Messages.invioincorsoprocedereconunaverificastatofatturainpending, SWT.MULTI | SWT.WRAP);
		}
		if (!found)
			addText(composite, "Nessun dettaglio del problema", SWT.MULTI | SWT.WRAP);
		composite.pack();
		return composite;
	}

	public static final void enableFor(ColumnViewer viewer) {
		new CustomTooltip(viewer, ColumnViewerToolTipSupport.RECREATE, false);
	}

	/**
	 * Number of FTPAX55F rows for the PROGID of the record; 0 when it has none or on an error.
	 */
	public static int getExistRecordFtpax(Object element) {
		Object progid = ((SimpleRecord) element).get("PROGID");
		if (progid == null)
			return 0;
		String sql = String.format("select count(*) from %1$s WHERE PROGID = ? ", SqlLibrary.getInstance().getFileLibraryName("FTPAX55F"));
		try (PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(sql)) {
			ps.setBigDecimal(1, new BigDecimal(progid.toString()));
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getInt(1) : 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}
}
