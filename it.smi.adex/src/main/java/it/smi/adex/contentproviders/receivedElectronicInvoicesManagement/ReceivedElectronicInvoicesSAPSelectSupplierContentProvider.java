/*
 * Feeds a JFace viewer with GOFFE00F rows for one company code, each completed where possible by
 * its GOFFE01F row. The constructor resolves both tables through SqlLibrary and keys them by name
 * for getAlias. It also prepares a derived OFCOD column and the default OFCOD, OFRAG order, which
 * the GenericsContentProvider base obtains through the overridden hooks. A non-null viewer input
 * triggers reload(), and getElements returns whatever getRecords() currently holds, ignoring the
 * input object.
 */
package it.smi.adex.contentproviders.receivedElectronicInvoicesManagement;

import it.smi.adex.contentproviders.generics.GenericsContentProvider;
import it.smi.adex.data.Metadata;
import it.smi.palmax.org.jooq.datasources.TMatrix;
import it.smi.palmax.sqlutility.SqlLibrary;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.jooq.Field;
import org.jooq.SelectConditionStep;
import org.jooq.SelectOrderByStep;
import org.jooq.SelectSelectStep;
import org.jooq.Table;
import org.jooq.impl.Factory;

public class ReceivedElectronicInvoicesSAPSelectSupplierContentProvider extends GenericsContentProvider implements
    IStructuredContentProvider {
  private final HashMap<String, Table<?>> tables = new HashMap<String, Table<?>>();
  private final ArrayList<GridColumn> alGridColumns = new ArrayList();
  private final Table<?> GOFFE00F;
  private final Table<?> GOFFE01F;

  private final TMatrix matrix = new TMatrix();
  private final Map<String, Field<?>> calculated;
  private final String[] defaultOrder;

  /**
   * Company code compared with GOFFE00F.OFAZI in the provider query; it is set once in the
   * constructor.
   */
  private String dittaCode;

  public ReceivedElectronicInvoicesSAPSelectSupplierContentProvider(Metadata metadata,
      String dittaCode) {
    super(metadata);
    SqlLibrary lib = SqlLibrary.getInstance();
    this.dittaCode = dittaCode;
    this.GOFFE00F = Factory.table(lib.getFileLibraryName("GOFFE00F")).as("GOFFE00F");
    this.GOFFE01F = Factory.table(lib.getFileLibraryName("GOFFE01F")).as("GOFFE01F");
    tables.put("GOFFE00F", GOFFE00F);
    tables.put("GOFFE01F", GOFFE01F);
    calculated = new HashMap<String, Field<?>>();
    // Keyed by the table-qualified column name; SQL substring positions start at 1, so position 3
    // drops the first two characters, e.g. OFCOD 'AB1234' yields '1234'.
    calculated.put("GOFFE00F.OFCOD",
        Factory.substring(F(GOFFE00F.getName(), "OFCOD", String.class), 3));

    defaultOrder = new String[] {"OFCOD", "OFRAG"};
    setDistinct(false);
  }

  public void dispose() {

  }



  @Override
  protected String getAlias(String tableName) {
    return tables.get(tableName).toString();
  }

  @Override
  protected SelectOrderByStep getProviderQuery(SelectSelectStep select) {
    // The left outer join matches on all three key columns, so a GOFFE00F row without a GOFFE01F
    // counterpart still appears, with null GOFFE01F columns. Only rows of the given company with
    // OFTIP 'F' are kept, and ordering is left to the caller, which receives the condition step as
    // a SelectOrderByStep.
    SelectConditionStep s =
        select
            .from(GOFFE00F).leftOuterJoin(GOFFE01F)
            .on(F(GOFFE00F.getName(), "OFAZI", String.class).eq(F(GOFFE01F.getName(), "OF1AZI",
                String.class)))
            .and(F(GOFFE00F.getName(), "OFCOD", String.class).eq(F(GOFFE01F.getName(), "OF1COD",
                String.class)))
            .and(F(GOFFE00F.getName(), "OFTIP", String.class).eq(F(GOFFE01F.getName(), "OF1TIP",
                String.class)))
            .where(F(GOFFE00F.getName(), "OFAZI", String.class).eq(dittaCode))
            .and(F(GOFFE00F.getName(), "OFTIP", String.class).eq(Factory.val("F")));
    return s;
  }

  @Override
  protected String[] getDefaultOrder() {
    return defaultOrder;
  }

  @Override
  protected Map<String, Field<?>> getCalculatedFields() {
    return calculated;
  }

  @Override
  public Object[] getElements(Object input) {
    return this.getRecords().toArray();
  }

  @Override
  public boolean isDirty() {
    return false;
  }

  @Override
  public boolean fetchPageRecords() {
    return super.fetchPageRecords();
  }

  protected void setGridColumns(int index, GridColumn element) {
    this.alGridColumns.add(index, element);
  }

  @Override
  public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
    if (newInput == null)
      return;

    reload();
  }
}
