/*
 * Builds the hover panel for cells of a table whose rows are SimpleRecord objects, stacking
 * pale-yellow text blocks from several sources. It first adds errors held by the extract, send and
 * status-check jobs for the record, and extract messages for records in state B or R. For state E
 * it may explain an obsolete invoice or channel; unless the obsolete-invoice text was shown, it
 * also reads TESTO rows from file FTPAX55F for the record's PROGID and adds a pending notice for
 * state A. A found flag decides whether a closing "no detail" line is added. Colors and fonts are
 * created once per viewer and freed when the viewer's control is disposed.
 */
package it.smi.adex.cantieri.utils;

import it.smi.adex.Messages;
import it.smi.adex.cantieri.jobs.StatusCheckJobCantieri;
import it.smi.adex.cantieri.views.SendReceiveViewCantieri;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.jobs.ExtractJob;
import it.smi.adex.jobs.SendJob;
import it.smi.adex.utils.adexutils.SettingsUtils;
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

/**
 * Classe utilizzata per gestire il tooltip nella cella della tabella di main
 *
 */
public class CustomTooltipCantieri extends ColumnViewerToolTipSupport {


  /**
   * Panel fill; error is the text color used for lines starting with "-->", and the bold font is
   * used for those same lines.
   */
  private final Color background;
  private final Color error;
  private final Font normalFont;
  private final Font boldFont;

  private final String TD98 = "TD98";
  private final String TD99 = "TD99";

  /**
   * Resources built here belong to this instance and are released only by the dispose listener
   * below, so they must not be disposed elsewhere.
   */
  protected CustomTooltipCantieri(ColumnViewer viewer, int style, boolean manualActivation) {
    super(viewer, style, manualActivation);
    Display display = viewer.getControl().getDisplay();
    this.background = new Color(display, 255, 255, 224);
    this.error = new Color(display, 255, 0, 0);

    this.normalFont = new Font(display, new FontData("Arial", 10, SWT.NORMAL));
    this.boldFont = new Font(display, new FontData("Arial", 10, SWT.BOLD));

    viewer.getControl().addDisposeListener(new DisposeListener() {
      @Override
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
    composite.setBackground(this.background);

    Text error = null;


    // Job error maps are looked up by the record itself, while extract messages further down use
    // the string key from SendReceiveViewCantieri.
    SimpleRecord element = (SimpleRecord) cell.getElement();

    if (ExtractJob.getErrors().containsKey(element)) {
      error = new Text(composite, SWT.MULTI);
      error.setText(ExtractJob.getErrors().get(element));
      error.setBackground(this.background);
      error.setFont(this.normalFont);
    }



    if (SendJob.getErrors().containsKey(element)) {
      error = new Text(composite, SWT.MULTI);
      error.setText(SendJob.getErrors().get(element));
      error.setBackground(this.background);
      error.setFont(this.normalFont);
    }


    if (StatusCheckJobCantieri.getErrors().containsKey(element)) {
      error = new Text(composite, SWT.MULTI);
      error.setText(StatusCheckJobCantieri.getErrors().get(element));
      error.setBackground(this.background);
      error.setFont(this.normalFont);
    }

    String key = SendReceiveViewCantieri.getKeyElement(element);

    if (element.get("STATO").equals("B") || element.get("STATO").equals("R")) {
      if (ExtractJob.getMessages().containsKey(key)) {
        error = new Text(composite, SWT.MULTI);
        error.setText(ExtractJob.getMessages().get(key));
        error.setBackground(this.background);
        error.setFont(this.normalFont);
      }
    }

    // Set only by the obsolete texts, by FTPAX55F rows or by a lookup failure; job errors and the
    // pending notice leave it false, so the closing fallback line can appear below them.
    boolean trovato = false;
    if (element.get("STATO").equals("E")) {
      if (SendReceiveViewCantieri.isObsolete(element)) {
        String text = SendReceiveViewCantieri.getObsoleteMessage(element);
        if (text != null) {
          Text det = new Text(composite, SWT.MULTI | SWT.WRAP);
          det.setText(text + "\n E' necessario riestrarre la fattura.");
          det.setBackground(this.background);
          det.setFont(this.normalFont);
          trovato = true;
        }
      }
    }
    
    // Runs only when the obsolete-invoice text was not shown; the obsolete-channel branch inside
    // sets the flag but does not skip the database lookup that follows.
    if (!trovato) {
      // Se errata e riportata su canali obsoleti
      if (element.get("STATO").equals("E") && SettingsUtils.getInstance().isReportObsoleteChannelsActive())
        if (SendReceiveViewCantieri.isChannelObsolete(element)) {
          String text = SendReceiveViewCantieri.getObsoleteMessage(element);
          if (text != null) {
            Text det = new Text(composite, SWT.MULTI | SWT.WRAP);
            det.setText(text + "\nRiestrarre la fattura per aggiornare il canale.");
            det.setBackground(this.background);
            det.setFont(this.normalFont);
            trovato = true;
          }
        }

      // Errore generale
      PreparedStatement ps = null;
      ResultSet rs = null;

      try {
        // The "Dettaglio:" heading is added before the query, so it shows even when PROGID is null
        // or no rows come back.
        Text det = new Text(composite, SWT.MULTI | SWT.WRAP);
        det.setText("Dettaglio:");
        det.setBackground(this.background);
        det.setFont(this.normalFont);

        //La gener codice errore recupera l'errore per il record selezionato
        SimpleRecord sr = (SimpleRecord) cell.getElement();
        Object PROGID = sr.get("PROGID");
        if (PROGID != null) {
          String aSql =
              String.format("select TESTO from %1$s WHERE %2$s = ? ", SqlLibrary.getInstance().getFileLibraryName("FTPAX55F"), "PROGID");

          ps = StatementFactory.newReadOnlyPreparedStatement(aSql);
          // PROGID is parsed from its string form; a value such as "1234" binds as 1234, while
          // non-numeric text throws and ends in the catch block.
          ps.setBigDecimal(1, new BigDecimal(PROGID.toString()));


          rs = ps.executeQuery();
          // Every returned row becomes its own text block, so three rows for one PROGID give three
          // lines under the heading.
          while (rs.next()) {
            trovato = true;
            String tooltip = "";
            // Text containing TD98 or TD99 is not shown as is but replaced by the code plus a
            // fixed localized message; TD98 is tested first.
            if (rs.getString("TESTO").trim().contains(TD98)) {
              tooltip = TD98 + " - " + Messages.notadicreditodanoninviare;
            } else if (rs.getString("TESTO").trim().contains(TD99)) {
              tooltip = TD99 + " - " + Messages.documentodanoninviare;
            } else {
              tooltip = rs.getString("TESTO");
            }

            // Strips only trailing whitespace, so leading markers such as "-->" survive for the
            // check below.
            tooltip = tooltip.replaceAll("\\s+$", "");
            Text errorText = new Text(composite, SWT.MULTI | SWT.WRAP);
            GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
            // With SWT.WRAP, the 800-pixel width hint makes long texts wrap instead of widening
            // the tooltip.
            layoutData.widthHint = 800;
            errorText.setLayoutData(layoutData);

            errorText.setText(tooltip);
            errorText.setBackground(this.background);
            errorText.setFont(this.normalFont);

            if (tooltip.startsWith("-->")) {
              errorText.setFont(this.boldFont);
              errorText.setForeground(this.error);
            }


          }
        }

        //Se sta ancora in pending evidenzio
        String extid = (String) sr.get("EXTID");
        if (element.get("STATO").equals("A") && (extid != null) && (extid.equals("PENDING"))) {
          Text t = new Text(composite, SWT.MULTI | SWT.WRAP);
          t.setText(Messages.invioincorsoprocedereconunaverificastatofatturainpending);
          t.setBackground(this.background);
          t.setFont(this.normalFont);
        }



      } catch (Exception e) {
        e.printStackTrace();
        Text t = new Text(composite, SWT.MULTI | SWT.WRAP);
        t.setText("Errore nel recupero del dettaglio: " + e);
        t.setBackground(this.background);
        t.setFont(this.normalFont);
        trovato = true;
      } finally {
        // Called on both paths; either argument may still be null if the failure came before the
        // statement or result set existed.
        StatementFactory.close(rs, ps);
      }

    }




    if (!trovato){
      Text t = new Text(composite, SWT.MULTI | SWT.WRAP);
      t.setText("Nessun dettaglio del problema");
      t.setBackground(this.background);
      t.setFont(this.normalFont);
    }

    // Packing sizes the panel to its stacked texts before the tooltip shows it.
    composite.pack();
    return composite;
  }


  /**
   * RECREATE rebuilds the content each time a new cell is hovered, and false leaves activation to
   * the mouse hover rather than to manual calls.
   */
  public static final void enableFor(ColumnViewer viewer) {
    new CustomTooltipCantieri(viewer, ColumnViewerToolTipSupport.RECREATE, false);
  }

  /**
   * Restituisce il numero di record della tabella FTPAX55F per il PROGID dell'elemento
   * 
   * @param element elemento della tabella
   * @return numero di record presenti nella tabella FTPAX55F, 0 se nessuno
   */
  public static int getExistRecordFtpax(Object element) {
    // Returns 0 when PROGID is null, when the query fails, or when no row is read; otherwise the
    // count from the last row read.
    PreparedStatement ps = null;
    ResultSet rs = null;

    int existRecord = 0;
    try {
      SimpleRecord sr = (SimpleRecord) element;
      Object PROGID = sr.get("PROGID");

      if (PROGID != null) {
        String aSql =
            String.format("select count(*) from %1$s WHERE %2$s = ? ", SqlLibrary.getInstance().getFileLibraryName("FTPAX55F"), "PROGID");

        ps = StatementFactory.newReadOnlyPreparedStatement(aSql);
        ps.setBigDecimal(1, new BigDecimal(sr.get("PROGID").toString()));


        rs = ps.executeQuery();
        while (rs.next()) {
          existRecord = rs.getInt(1);
        }
      }

    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      StatementFactory.close(rs, ps);
    }
    return existRecord;
  }


}
