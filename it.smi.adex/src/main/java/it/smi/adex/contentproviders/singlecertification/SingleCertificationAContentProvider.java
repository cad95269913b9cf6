/*
 * Supplies a grid with every row of CGU15A0F, read under the alias T1 and ordered by ANFOAA,
 * TPINAA and NUFOAA. The selection lives in a set owned by the caller. A new viewer input clears
 * that set and reloads the records, and the provider reports itself dirty while the set holds any
 * element. Elements marked grey are only collected here so that callers can read them back.
 */
package it.smi.adex.contentproviders.singlecertification;

import static org.jooq.impl.Factory.table;
import static org.jooq.impl.Factory.val;

import it.smi.adex.contentproviders.generics.GenericsContentProvider;
import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.palmax.org.jooq.datasources.TMatrix;
import it.smi.palmax.sqlutility.SqlLibrary;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.jooq.Field;
import org.jooq.SelectOrderByStep;
import org.jooq.SelectSelectStep;
import org.jooq.Table;

public class SingleCertificationAContentProvider extends GenericsContentProvider implements IStructuredContentProvider {

  private final HashMap<String, Table<?>> tables = new HashMap<String, Table<?>>();
  private final ArrayList<GridColumn> alGridColumns = new ArrayList<GridColumn>();
  private final HashSet<Object> gray = new HashSet<Object>();
  /**
   * The caller passes this set in and keeps a reference to it; this provider only clears it and
   * tests whether it is empty.
   */
  private final HashSet<SimpleRecord> elementSelect;
  private final Table<?> CGU15A0F;
  private final TMatrix matrix;
  private final Map<String, Field<?>> calculated;
  private final String[] defaultOrder;

  @Override
  public void dispose() {
  }

  public SingleCertificationAContentProvider(Metadata metadata, final HashSet<SimpleRecord> elementSelect) {
    super(metadata);
    this.matrix = new TMatrix();
    this.elementSelect = elementSelect;
    final SqlLibrary lib = SqlLibrary.getInstance();
    CGU15A0F = table(lib.getFileLibraryName("CGU15A0F")).as("T1");
    tables.put("CGU15A0F", (Table<?>) CGU15A0F);

    calculated = new HashMap<String, Field<?>>();
    // FLSEL is the constant "0" on every row and is not read from the table.
    calculated.put("FLSEL", val("0"));
    // Fields are requested by the logical name CGU15A0F, which is the key that tables maps to the
    // aliased table.
    calculated.put("STATAA", F("CGU15A0F", "STATAA", String.class)); 
    calculated.put("ANFOAA", F("CGU15A0F", "ANFOAA", Double.class)); 
    calculated.put("TPINAA", F("CGU15A0F", "TPINAA", String.class)); 
    calculated.put("NUFOAA", F("CGU15A0F", "NUFOAA", Double.class)); 
    calculated.put("DTESAA", F("CGU15A0F", "DTESAA", Double.class));
    defaultOrder = new String[] {"ANFOAA", "TPINAA", "NUFOAA"};

    setDistinct(false);
  }

  public void inputChanged(final Viewer viewer, final Object oldInput, final Object newInput) {
    if (newInput == null) {
      return;
    }

    elementSelect.clear();
    // Clearing before the reload drops selections made against the previously loaded records.
    reload();
  }

  public Object[] getElements(final Object inputElement) {
    return getRecords().toArray();
  }

  @Override
  protected String getAlias(String tableName) {
    // Maps a logical table name to the aliased table's string form; CGU15A0F is the only
    // registered name.
    return tables.get(tableName).toString();
  }

  @Override
  protected SelectOrderByStep getProviderQuery(final SelectSelectStep select) {
    return select.from(CGU15A0F);
  }

  @Override
  protected Map<String, Field<?>> getCalculatedFields() {
    return calculated;
  }

  @Override
  protected String[] getDefaultOrder() {
    return defaultOrder;
  }

  @Override
  protected Object[] getDefaultOrder2() {
    // Lists column names, each followed by a boolean that the superclass consumes; ANFOAA is the
    // only column given false.
    return new Object[] {
        "ANFOAA", false,
        "TPINAA",  true,
        "NUFOAA",  true
      };
  }

  @Override
  public boolean isDirty() {
    return !elementSelect.isEmpty();
  }

  protected void setGridColumns(int index, GridColumn element) {
    alGridColumns.add(index, element);
  }

  public void addGreyElement(final Object element) {
    gray.add(element);
  }

  public HashSet<Object> getGreyMap() {
    return gray;
  }

}
