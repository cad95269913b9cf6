/*
 * Builds the hover tooltip for a column viewer whose rows are SimpleRecord objects keyed by the
 * LTRTBB and NPROBB fields. enableFor installs the support on a viewer. For each hovered cell,
 * createViewerToolTipContentArea queries the CGI15B0F file and lists one line per manual change,
 * or shows a fallback message. The colours and fonts are created once per installed support and
 * shared by every tooltip it builds, until the viewer's control is disposed. getExistModifyRecord
 * is a separate static check on the same key that can be used without a tooltip.
 */
package it.smi.adex.utils;

import it.smi.adex.data.SimpleRecord;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;

public class CustomTooltipDeclarationIntent extends ColumnViewerToolTipSupport {


	private final Color background;
	private final Color error;
	private final Font normalFont;
	private final Font boldFont;

	/**
	 * SWT colours and fonts hold native resources, so they are created once against the viewer's
	 * display and released by the dispose listener below rather than being allocated for each
	 * tooltip.
	 */
	protected CustomTooltipDeclarationIntent(ColumnViewer viewer, int style, boolean manualActivation) {
		super(viewer, style, manualActivation);
		Display display = viewer.getControl().getDisplay();
		background = new Color(display, 255, 255, 224);
		error = new Color(display, 255, 0, 0);
		normalFont = new Font(display, new FontData("Arial", 10, SWT.NORMAL));
		boldFont = new Font(display, new FontData("Arial", 10, SWT.BOLD));
		viewer.getControl().addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				background.dispose();
				error.dispose();
				normalFont.dispose();
				boldFont.dispose();
			}

		});
	}

	@Override
	protected boolean shouldCreateToolTip(Event event) {
		return super.shouldCreateToolTip(event);
	}

	@Override
	protected Composite createViewerToolTipContentArea(Event event, ViewerCell cell, Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(1, false));
		composite.setBackground(background);

		PreparedStatement ps = null;
		ResultSet rs = null;

		try {
			boolean hasContent = false;
			Text det = new Text(composite, SWT.MULTI | SWT.WRAP);
			det.setText("Dettaglio:");
			det.setBackground(background);
			det.setFont(normalFont);
			
			// Records without NPROBB skip the query entirely and fall through to the fallback
			// message.
			if(((SimpleRecord) cell.getElement()).get("NPROBB") != null) {
				
				String sql = String.format("select UTENBB, DATABB, MANUBB from %1$s WHERE %2$s = ? and %3$s = ? and MANUBB = 'S'", 
						SqlLibrary.getInstance().getFileLibraryName("CGI15B0F"), "LTRTBB", "NPROBB");
				ps = StatementFactory.newReadOnlyPreparedStatement(sql);
				ps.setString(1, ((SimpleRecord) cell.getElement()).get("LTRTBB").toString());
				// NPROBB goes through toString into a BigDecimal, so a value such as "123" binds
				// as 123. A non-numeric value throws, the catch below prints it, and the tooltip
				// shows only the header, because the fallback block is skipped too.
				ps.setBigDecimal(2, new BigDecimal(((SimpleRecord) cell.getElement()).get("NPROBB").toString()));
				rs = ps.executeQuery();
				while (rs.next()) {
					
				hasContent = true;
				// Trailing whitespace of the UTENBB and DATABB values is stripped with the regex,
				// so the line reads user - date without padding.
				String tooltip = "Lettera d'intento modificata manualmente -> "+rs.getString("UTENBB").replaceAll("\\s+$", "")+" - "+rs.getString("DATABB").replaceAll("\\s+$", "");
				Text text = new Text(composite, SWT.MULTI | SWT.WRAP);
				GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
				// The width hint of 800 combined with the WRAP style makes long lines wrap at that
				// width instead of widening the tooltip.
				layoutData.widthHint = 800;
				text.setLayoutData(layoutData);
				text.setText(tooltip);
				text.setBackground(background);
				text.setFont(normalFont);
				if (tooltip.startsWith("-->")) {
					text.setFont(boldFont);
					text.setForeground(error);
				}
			}
			}
			// hasContent is set only inside the result loop, so zero matching rows or a missing
			// NPROBB lead here, and STATBB "A" selects the error wording. If STATBB is missing,
			// equals throws and the catch leaves just the header.
			if(!hasContent) {
				Text t = new Text(composite, SWT.MULTI | SWT.WRAP);
				if (((SimpleRecord) cell.getElement()).get("STATBB").equals("A")) {
					t.setText("Record errato. Verificare dati.");
				} else {
					t.setText("Nessun dettaglio.");
				}
				t.setBackground(background);
				t.setFont(normalFont);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs in finally, so the result set and statement are handed back for closing whether
			// the query succeeded, returned nothing or failed.
			StatementFactory.close(rs, ps);
		}

		// pack sizes the composite to its texts before the superclass shows it.
		composite.pack();
		return composite;
	}

	public static final void enableFor(ColumnViewer viewer) {
		// With RECREATE, new content is built for each cell hovered. No reference is kept here
		// because the superclass constructor hooks the instance to the viewer's control.
		new CustomTooltipDeclarationIntent(viewer, ColumnViewerToolTipSupport.RECREATE, false);
	}
	
	/**
	 * Reads the MANUBB flag for the record's LTRTBB/NPROBB key without filtering on it, and the
	 * loop keeps the value of the last row read. So rows read as N then S give true, and S then N
	 * give false. A missing NPROBB, no rows or any exception leave man null and return false.
	 */
	public static boolean getExistModifyRecord(Object element){
		PreparedStatement ps = null;
		ResultSet rs = null;
		String man = null;
		
		try {
		
		if(((SimpleRecord) element).get("NPROBB") != null) {
		
			String sql = String.format("select %1$s from %2$s WHERE %3$s = ? and %4$s = ? ", "MANUBB", 
					SqlLibrary.getInstance().getFileLibraryName("CGI15B0F"), "LTRTBB", "NPROBB");
			ps = StatementFactory.newReadOnlyPreparedStatement(sql);
			ps.setString(1, ((SimpleRecord) element).get("LTRTBB").toString());
			ps.setBigDecimal(2, new BigDecimal(((SimpleRecord) element).get("NPROBB").toString()));
			rs = ps.executeQuery();
			while (rs.next()) {
				man = rs.getString(1);
			}
		}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			StatementFactory.close(rs, ps);
		}
		return "S".equals(man);
	}
}
