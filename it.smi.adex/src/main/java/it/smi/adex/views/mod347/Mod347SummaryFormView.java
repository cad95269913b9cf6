/*
 * Shows a read-only summary of four totals from the CG347T0F row whose PROGID matches the header
 * record given through the static setValLoadData. setValLoadData must be called before the part is
 * created, because loadWidgets and dbToVideoExchange both read that record. Each load clears
 * originalValueMap, refills it through dbToVideoExchange, disables the fields and pushes the
 * values into the formatted fields. Loads happen on part creation, from the toolbar reload action
 * and on each summary refresh event received by observerEvents. A resize adapter keeps the
 * scrolled content as wide as the viewport, but never narrower than 790.
 */
package it.smi.adex.views.mod347;

import it.smi.adex.Images;
import it.smi.adex.Messages;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.enums.Mod347SendTypeEnum;
import it.smi.adex.utils.Annotations;
import it.smi.adex.utils.UIUtils;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.event.Observes;

import org.apache.log4j.Logger;
import org.eclipse.e4.xwt.XWT;
import org.eclipse.jface.action.Action;
import org.eclipse.nebula.widgets.formattedtext.BigDecimalFormatter;
import org.eclipse.nebula.widgets.formattedtext.FormattedText;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.part.ViewPart;

public class Mod347SummaryFormView extends ViewPart {
  
  public static final String ID = "it.smi.adex.v.Mod347Summary";
  
  private final Logger log = Logger.getLogger(Mod347SummaryFormView.class);

  private final String CG347T0F = "CG347T0F";
  /**
   * Formatter patterns: amounts get grouping and two decimals, counts are whole numbers with
   * grouping.
   */
  private final String AMOUNT_PATTERN = "-#,###,###,###,##0.00";
  private final String NUMERIC_PATTERN = "###,###,##0";
  
  /**
   * Keyed by the column names below; it holds only the values from the most recent load.
   */
  private Map<String, Object> originalValueMap = new HashMap<String, Object>();
  private final String NRECDET = "NRECDET";
  private final String TOTIMPO = "TOTIMPO";
  private final String NTOTIMM = "NTOTIMM";
  private final String IMPTOTALC = "IMPTOTALC";
  
  private Group groupHeader;
  private FormattedText totalNumberOfPeopleAndEntitiesText;
  private FormattedText operationsTotalAmountText;
  private FormattedText propertiesTotalNumberText;
  private FormattedText operationsTotalAmountCommPremisesRentalText;

  private Action reload;
  
  /**
   * Static, so every instance shares it and the last setValLoadData call wins.
   */
  private static SimpleRecord recHeader;
  
  /**
   * Assegna i dati di testata
   * 
   * @param rec dati testata
   */
  public static void setValLoadData(SimpleRecord rec) {
    recHeader = rec;
  }
  
  @Override
  public void createPartControl(Composite parent) {
    
    Control viewCtrl = UIUtils.createWidgetFromXWT(parent, Mod347SummaryFormView.class, Messages.class);
    reload = new ReloadAction();
    getViewSite().getActionBars().getToolBarManager().add(reload);
    
    // Must come before the setFormatter calls, since it creates the FormattedText fields they
    // configure.
    loadWidgets(viewCtrl);
    totalNumberOfPeopleAndEntitiesText.setFormatter(new BigDecimalFormatter(NUMERIC_PATTERN));
    propertiesTotalNumberText.setFormatter(new BigDecimalFormatter(NUMERIC_PATTERN));
    operationsTotalAmountText.setFormatter(new BigDecimalFormatter(AMOUNT_PATTERN));
    operationsTotalAmountCommPremisesRentalText.setFormatter(new BigDecimalFormatter(AMOUNT_PATTERN));
    
    // A failed first load is only logged; the view still opens with empty fields.
    try {
      loadData();
    }
    catch (SQLException e) {
      log.error(e.getMessage());
    }
  }
  
  /**
   * Creazione degli elementi grafici del form
   * 
   * @param viewControl oggetto con il quale è possibile accedere agli elementi grafici tramite XWT.findElementByName
   */
  private void loadWidgets(Control viewControl) {
    groupHeader = (Group)XWT.findElementByName(viewControl, "header");
    // The group title is the year label, a space and ANNO, followed by " - " and the send type
    // description only when TPINVIO is not blank.
    groupHeader.setText(new StringBuilder()
      .append(Messages.anno)
      .append(" ")
      .append(recHeader.getBigDecimal("CG347T0F.ANNO"))
      .append(!recHeader.getString("CG347T0F.TPINVIO").trim().equals("") ? 
        new StringBuilder()
        .append(" - ")
        .append(Mod347SendTypeEnum.fromValue(recHeader.getString("CG347T0F.TPINVIO").trim()).getDescription())
        .toString() : "")
      .toString());
    totalNumberOfPeopleAndEntitiesText = new FormattedText((Text)XWT.findElementByName(viewControl, "totalNumberOfPeopleAndEntities"));
    operationsTotalAmountText = new FormattedText((Text)XWT.findElementByName(viewControl, "operationsTotalAmount"));
    propertiesTotalNumberText = new FormattedText((Text)XWT.findElementByName(viewControl, "propertiesTotalNumber"));
    operationsTotalAmountCommPremisesRentalText = new FormattedText((Text)XWT.findElementByName(viewControl, "operationsTotalAmountCommPremisesRental"));
    // 790 is the minimum content width the resize adapter enforces.
    ControlListener defFormCtrlAdap = new DefaultFormControlAdapter(790);
    Composite cmp = (Composite)XWT.findElementByName(viewControl, "layoutComposite");
    ScrolledComposite scmp = (ScrolledComposite)XWT.findElementByName(viewControl, "scrLayoutComposite");
    scmp.setContent(cmp);
    // The starting minimum size is the content's preferred size.
    scmp.setMinSize(cmp.computeSize(SWT.DEFAULT, SWT.DEFAULT));
    scmp.addControlListener(defFormCtrlAdap);
  }

  private class ReloadAction extends Action {

    public ReloadAction() {
      setText(Messages.ricarica);
      setToolTipText(Messages.ricarica);
      setImageDescriptor(Images.getDescriptor("icons/arrow_refresh.png"));
    }

    @Override
    public void run() {
      try {
        // Same error handling as the first load: the failure is logged and the reload does nothing
        // else.
        loadData();
      }
      catch (SQLException e) {
        log.error(e.getMessage());
      }
    }

    @Override
    public boolean isEnabled() {
      // Always enabled, whatever state the view is in.
      return true;
    }
  }

  /**
   * Caricamento dei dati nella schermata
   * 
   * @throws SQLException in caso di errore nella lettura da db
   */
  private void loadData() throws SQLException {
    originalValueMap.clear();
    dbToVideoExchange();
    // Disables all four fields on every load, so the form is display-only.
    setFieldsEnabled();
    // originalValueMap is cleared before each load. If no row matches PROGID, the fields are
    // emptied.
    totalNumberOfPeopleAndEntitiesText.setValue(originalValueMap.get(NRECDET));
    operationsTotalAmountText.setValue(originalValueMap.get(TOTIMPO));
    propertiesTotalNumberText.setValue(originalValueMap.get(NTOTIMM));
    operationsTotalAmountCommPremisesRentalText.setValue(originalValueMap.get(IMPTOTALC));
  }
  
  private void setFieldsEnabled() {
    totalNumberOfPeopleAndEntitiesText.getControl().setEnabled(false);
    operationsTotalAmountText.getControl().setEnabled(false);
    propertiesTotalNumberText.getControl().setEnabled(false);
    operationsTotalAmountCommPremisesRentalText.getControl().setEnabled(false);
  }
  
  @Override
  public void setFocus() {
  }
  
  /**
   * Reperimento dei dati da db
   * 
   * @throws SQLException in caso di errore nella lettura da db
   */
  private void dbToVideoExchange() throws SQLException {
    String selectSql = new StringBuilder()
      .append("SELECT * FROM ")
      .append(SqlLibrary.getInstance().getFileLibraryName(CG347T0F))
      .append(" WHERE PROGID = ?")
      .toString();
    int paramIndex = 0;
    try(PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(selectSql)) {
      // The only parameter is the header record's PROGID, so the form always shows the totals of
      // the header last set.
      ps.setBigDecimal(++paramIndex, recHeader.getBigDecimal("CG347T0F.PROGID"));
      try (ResultSet rs = ps.executeQuery()) {
        // Only the first matching row is read.
        if (rs.next()) {
          originalValueMap.put(NRECDET, rs.getBigDecimal(NRECDET));
          originalValueMap.put(TOTIMPO, rs.getBigDecimal(TOTIMPO));
          originalValueMap.put(NTOTIMM, rs.getBigDecimal(NTOTIMM));
          originalValueMap.put(IMPTOTALC, rs.getBigDecimal(IMPTOTALC));
        }
      }
    } catch (SQLException e) {
      // Rethrown with the table name, the cause's text and the SQL, which the callers log through
      // getMessage().
      throw new SQLException(new StringBuilder()
        .append("Problema in reperimento record dal file ")
        .append(CG347T0F)
        .append(" - Dati testata ")
        .append(e)
        .append(", causato da ")
        .append(selectSql)
        .toString());
    }
  }
  
  class DefaultFormControlAdapter extends ControlAdapter {

    private final int minWidth;
    
    DefaultFormControlAdapter(int minWidth) {
      this.minWidth = minWidth;
    }
    
    @Override
    public void controlResized(final ControlEvent e) {
      // The cast assumes the listener is added only to a ScrolledComposite, as loadWidgets does.
      final ScrolledComposite sc = (ScrolledComposite)e.widget;
      final Composite content = (Composite)sc.getContent();
      final Point scSize = sc.getSize();
      Point initial = content.computeSize(SWT.DEFAULT, SWT.DEFAULT);
      // If the content is taller than the viewport, the vertical scrollbar takes width, so it is
      // subtracted along with both borders. Example: width 1000, scrollbar 17, border 1 gives 1000
      // - 17 - 2 = 981.
      if (initial.y > scSize.y)  initial = content.computeSize(scSize.x - sc.getVerticalBar().getSize().x - sc.getBorderWidth()*2, SWT.DEFAULT);
      else initial = content.computeSize(scSize.x - sc.getBorderWidth()*2, SWT.DEFAULT);
      // Clamps the width to minWidth, so the content is never laid out narrower than 790.
      if (initial.x < minWidth) initial.x = minWidth;
      content.setSize(initial);
      // After setSize, layout re-arranges the children to the new bounds.
      content.layout();                 
    }

  }

  /**
   * Metodo per restare in ascolto degli eventi di refresh del riepilogo e
   * ricaricare i dati.
   * 
   * @param event evento di refresh
   */
  public void observerEvents(@Observes @Annotations.Mod347SummaryRefresh Annotations.Mod347SummaryRefreshEvent event) {
    try {
      loadData();
    }
    catch (SQLException e) {
      log.error(e.getMessage());
    }
  }
}
