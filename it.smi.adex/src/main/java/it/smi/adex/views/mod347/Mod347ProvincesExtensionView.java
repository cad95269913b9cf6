/*
 * Shows an editable grid that maps each 347 province code to a Galileo province code, with rows
 * supplied by the extension provider created in the constructor. When the part is created, it
 * first reads the Galileo province table (SMTAB00F rows of type 01VP) into an ordered map and
 * fills the inherited keys array by load position. That map then drives the warning icons on
 * cells, the mapping descriptions and the map indexes. checkData returns false with an error
 * dialog when a non-blank Galileo code appears on more than one row. The view registers with
 * EventManager on creation and removes itself in dispose.
 */
package it.smi.adex.views.mod347;

import it.smi.adex.Images;
import it.smi.adex.Messages;
import it.smi.adex.contentproviders.mod347.Mod347ProvincesExtensionProvider;
import it.smi.adex.data.DataType;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.enums.WithDescription;
import it.smi.adex.utils.StringUtils;
import it.smi.adex.views.mapping.AbstractExtensionDynamicMapView;
import it.smi.adex.views.mapping.AbstractExtensionProvider;
import it.smi.palmax.event.EventManager;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

public class Mod347ProvincesExtensionView extends AbstractExtensionDynamicMapView {
  
  public static final String ID = "it.smi.adex.v.Mod347ProvincesExtension";

  private static final Logger log = Logger.getLogger(Mod347ProvincesExtensionView.class);
  
  /**
   * Created once in the constructor; getProvider returns it and checkData reads all its rows
   * through getElements(null).
   */
  private final AbstractExtensionProvider provider;
  
  private final String SMTAB00F = "SMTAB00F";
  private final String TABLE_TYPE_SMTAB = "01VP";
  
  public final static String COD_PROVINCIA = "CG347P0F.CDPROV";
  public final static String DESC_PROVINCIA = "CG347P0F.DESCPROV";
  public final static String COD_PROVINCIA_GALILEO = "CG347P0F.TABGAVP";
  /**
   * Unlike the other column keys this one has no table prefix, and its column is declared not
   * loadable.
   */
  public final static String DESC_PROVINCIA_GALILEO = "DESC_PROVINCIA_GALILEO";
  
  /**
   * Static, so the icon is created once when the class loads and is shared by every instance of
   * the view.
   */
  private static final Image IMAGE_WARNING = Images.getDescriptor("icons/error.png").createImage();
  
  /**
   * Keyed by trimmed XCODTB, in query order (ORDER BY XCODTB); each value carries its 0-based load
   * position. Null until setMapGalileoProvinces first runs.
   */
  private Map<String, GalileoProvinces> mapGalileoProvinces;

  public Mod347ProvincesExtensionView() {
    provider = new Mod347ProvincesExtensionProvider();
  }
  
  @Override
  public void createPartControl(Composite parent) {
	  // Must run before super.createPartControl, because updateCellAttribute,
	  // getMappingDescription and getMapIndex all dereference the map.
	  setGalileoProvincesArray();
	  super.createPartControl(parent);
	  EventManager.registerObserver(this);
	  getViewViewer().getGrid().setSelection(0);
  }
  
  @Override
  protected void ricarica() {
	  super.ricarica();
	  getViewViewer().getGrid().setSelection(0);
  }
  
  @Override
  public boolean isSelectFirstRecordActive() {
	  return true;
  }

  @Override
  protected void defineMetadata() {
    new ColumnBuilder(COD_PROVINCIA)
      .withTitle(Messages.provincia347)
      .withDataType(DataType.STRING)
      .withDefaulObjcet("")
      .isIdentity()
      .withColumnWidth(150)
      .add();
    new ColumnBuilder(DESC_PROVINCIA)
      .withTitle(Messages.descrizioneprovincia347)
      .withDataType(DataType.STRING)
      .withDefaulObjcet("")
      .withColumnWidth(150)
      .add();
    new ColumnBuilder(COD_PROVINCIA_GALILEO)
      .withTitle(Messages.codicegalileo)
      .withDataType(DataType.STRING)
      .withDefaulObjcet("")
      .withColumnWidth(200)
      .isEditable()
      .isMap()
      .add();
    new ColumnBuilder(DESC_PROVINCIA_GALILEO)
      .withTitle(Messages.descrizionegalileo)
      .withDataType(DataType.STRING)
      .withDefaulObjcet("")
      .isNotLoadable()
      .withColumnWidth(200)
      .add();
  }

  @Override
  public void updateCellAttribute(SimpleRecord element, int position, ViewerCell cell) {
    super.updateCellAttribute(element, position, cell);
    if (element.getMetadata().getMetadata(COD_PROVINCIA_GALILEO).getFullFieldName().equals(COD_PROVINCIA_GALILEO)) {
      // The warning shows only for a code that is non-blank after trimming and is not a key of the
      // Galileo map; blank or known codes clear the image. Example: " XX " trims to "XX"; if that
      // key is absent, the icon is set.
      if (StringUtils.isNotEmpty(element.get(COD_PROVINCIA_GALILEO).toString().trim()) && !mapGalileoProvinces.containsKey(element.get(COD_PROVINCIA_GALILEO).toString().trim())) {
    	cell.getViewerRow().setImage(element.getMetadata().getMetadataIndex(COD_PROVINCIA_GALILEO), IMAGE_WARNING);
      }
      else {
    	  cell.getViewerRow().setImage(element.getMetadata().getMetadataIndex(COD_PROVINCIA_GALILEO), null);
      }
    }
  }

  @Override
  public AbstractExtensionProvider getProvider() {
    return provider;
  }

  @Override
  protected boolean isReadOnly() {
    return false;
  }
  
  @Override
  public void dispose() {
    EventManager.removeObserver(this);
    super.dispose();
  }
  
  @Override
  protected boolean checkData() {
    List<String> galileoCodesDuplicatedList = new ArrayList<String>();
    Set<String> galileoCodesSet = new HashSet<String>();
    List<String> galileoCodesList = null;
    StringBuilder msgError = null;

    Object[] recordsArray = provider.getElements(null);

    // Blank codes are dropped here, so several unmapped rows never count as duplicates of each
    // other.
    galileoCodesList = Arrays.stream(recordsArray)
      .filter(rec -> !((SimpleRecord) rec).getString(COD_PROVINCIA_GALILEO).trim().equals(""))
      .map(rec -> ((SimpleRecord) rec).getString(COD_PROVINCIA_GALILEO).trim())
      .collect(Collectors.toList());
	
    for (String galileoCode : galileoCodesList) {
      // HashSet.add returns false from the second occurrence on, so a code found three times is
      // added to the duplicate list twice; distinct() below lists it once.
      if (!galileoCodesSet.add(galileoCode)) {
        galileoCodesDuplicatedList.add(galileoCode);
      }
    }
    if (!galileoCodesDuplicatedList.isEmpty()) {
      // The duplicates are joined with ", " into the localized message pattern.
      msgError = new StringBuilder(String.format(Messages.erroresalvataggioprovince347, 
        galileoCodesDuplicatedList.stream().distinct().map(e -> e.toString()).collect(Collectors.joining(", ")))).append("\n");
      MessageDialog.openError(getViewViewer().getGrid().getShell(), getTitle(), msgError.toString());
      return false;
    }
    return true;
  }
  
  @Override
  protected WithDescription getMappingDescription(String val) {
    // An unknown value gets a new entry with index size()+1 and an empty description; it is not
    // stored in the map. Example: with 100 loaded provinces, "ZZ" gets index 101.
    return mapGalileoProvinces.get(val) == null
        ? new GalileoProvinces(mapGalileoProvinces.size() + 1, val, "")
        : mapGalileoProvinces.get(val);
  }
  
  @Override
  protected int getMapIndex(String value) {
    // Returns 0 for a value not in the map, otherwise the stored index plus one, so the first
    // loaded province (index 0) maps to 1.
    return mapGalileoProvinces.get(value) == null ? 0 : mapGalileoProvinces.get(value).getIndex() + 1;
  }

  private void setGalileoProvincesArray() {
    // keys is filled only once; later calls leave it unchanged.
    if (keys == null) {
      setMapGalileoProvinces();
      keys = new Object[mapGalileoProvinces.size()];
      for (GalileoProvinces value: mapGalileoProvinces.values()) {
        // The slot is the load position that setMapGalileoProvinces assigned from its row counter.
        keys[value.getIndex()] = value;
      }
    }
  }

  private void setMapGalileoProvinces() {
    if (mapGalileoProvinces == null) {
    	mapGalileoProvinces = new LinkedHashMap<String, GalileoProvinces>();
    }
    // The query runs only while the map is empty, so an empty result is queried again on the next
    // call.
    if (mapGalileoProvinces.isEmpty()) {
      String selectProvinces = new StringBuilder()
        .append("SELECT * FROM ")
        .append(SqlLibrary.getInstance().getFileLibraryName(SMTAB00F))
        .append(" WHERE XTIPTB = ? ORDER BY XCODTB")
        .toString();
      int paramIndex = 0;
      try(PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(selectProvinces)) {
        ps.setString(++paramIndex, TABLE_TYPE_SMTAB);
        try (ResultSet rs = ps.executeQuery()) {
          String galileoCode = "";
          String galileoDesc = "";
          int count = 0;
          while (rs.next()) {
            //chiave = codice provincia
            galileoCode = rs.getString("XCODTB").trim();
            //la descrizione si trova tra i caratteri 9 e 28
            galileoDesc = rs.getString("XDATTB").substring(8, 28).trim();
            // count++ numbers the rows 0, 1, 2… in query order; these numbers become the keys
            // array slots.
            mapGalileoProvinces.put(galileoCode, new GalileoProvinces(count++, galileoCode, galileoDesc));
          }
        }
      } catch (SQLException e) {
        // The failure is only logged; the map keeps whatever rows were read before it, possibly
        // none.
        log.error(new StringBuilder()
            .append("Problema in reperimento province di Galileo da ")
            .append(SMTAB00F)
            .append(", ").append(e)
            .append(", causato da ")
            .append(selectProvinces)
            .toString());
      }
    }
  }
}
