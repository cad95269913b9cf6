/*
 * Supplies a JFace viewer with CGPCO00F accounts whose CLFOCP is 'F' and whose GESTCP is empty,
 * together with their CGANA00F rows. The constructor resolves both tables through SqlLibrary, keys
 * them for getAlias, registers the CONTCP = CONTCA equality in the matrix for the join, and leaves
 * the calculated-field map empty. The GenericsContentProvider base reads these through the
 * overridden hooks, with CONTCP then DSCOCP as the default order. A non-null input triggers
 * reload(), and getElements returns the current getRecords() contents.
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

public class SelectSupplierContentProvider extends GenericsContentProvider implements IStructuredContentProvider {
  private final HashMap<String, Table<?>> tables = new HashMap<String, Table<?>>();
  private final ArrayList<GridColumn> alGridColumns = new ArrayList();
  private final Table<?> CGPCO00F;
  private final Table<?> CGANA00F;

  private final TMatrix matrix = new TMatrix();
  private final Map<String, Field<?>> calculated;
  private final String[] defaultOrder;

  public SelectSupplierContentProvider(Metadata metadata) {
    super(metadata);
    SqlLibrary lib = SqlLibrary.getInstance();
    this.CGPCO00F = Factory.table(lib.getFileLibraryName("CGPCO00F")).as("CGPCO00F");
    this.CGANA00F = Factory.table(lib.getFileLibraryName("CGANA00F")).as("CGANA00F");
    tables.put("CGPCO00F", CGPCO00F);
    tables.put("CGANA00F", CGANA00F);
    matrix.addEqual(CGPCO00F, "CONTCP", CGANA00F, "CONTCA");
    // This provider defines no derived columns, so getCalculatedFields hands back an empty map.
    calculated = new HashMap<String, Field<?>>();

    defaultOrder = new String[] {
        "CONTCP", "DSCOCP"};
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
    // The WHERE also requires CONTCP = CONTCA. A CGPCO00F row with no CGANA00F match has a null
    // CONTCA and fails that test, so only accounts present in both tables are listed.
    SelectConditionStep s =
        select.from(CGPCO00F)
            .leftOuterJoin(CGANA00F)
            .on(matrix.get(CGPCO00F, CGANA00F))
            .where(F(CGPCO00F.getName(), "CLFOCP", String.class).eq("F"))
            .and(
                F(CGPCO00F.getName(), "CONTCP", String.class)
                    .eq(F(CGANA00F.getName(), "CONTCA", String.class))
                    .and(F(CGPCO00F.getName(), "GESTCP", String.class).eq("")));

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
    // A null input, as when the viewer is cleared, returns without calling reload().
    if (newInput == null)
      return;

    reload();
  }
}
