/*
 * Supplies a grid with the CGU15D0F rows that match one year, type and progressive number, set
 * through setFilter. By default, rows whose MANUDD is X or Y are left out, and
 * setFilterSuspended(true) shows them as well. Besides the raw columns, the query adds the derived
 * flags ANOMALY and SOSP_770 and a constant FLSEL. The caller-owned selection set is cleared on
 * each new input before reloading, and isDirty reports whether that set is non-empty.
 */
package it.smi.adex.contentproviders.singlecertification;

import static org.jooq.impl.Factory.decode;
import static org.jooq.impl.Factory.table;
import static org.jooq.impl.Factory.val;

import it.smi.adex.contentproviders.generics.GenericsContentProvider;
import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.palmax.sqlutility.SqlLibrary;

import java.math.BigDecimal;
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

public class SingleCertificationDContentProvider extends GenericsContentProvider implements IStructuredContentProvider {

  private final HashMap<String, Table<?>> tables = new HashMap<String, Table<?>>();
  private final ArrayList<GridColumn> alGridColumns = new ArrayList<GridColumn>();
  private final HashSet<SimpleRecord> elementSelect;
  private final Table<?> CGU15D0F;
  private final Map<String, Field<?>> calculated;
  private final String[] defaultOrder;
  /**
   * Filter key for getProviderQuery. setFilter must be called before the first load, because the
   * query calls intValue on year and prog.
   */
  private BigDecimal year;
  private String type;
  private BigDecimal prog;
  /**
   * When false, the query excludes the MANUDD values X and Y.
   */
  private boolean showSuspended;

  @Override
  public void dispose() {
  }

  public SingleCertificationDContentProvider(Metadata metadata, final HashSet<SimpleRecord> elementSelect) {
    super(metadata);
    this.elementSelect = elementSelect;
    final SqlLibrary lib = SqlLibrary.getInstance();
    CGU15D0F = table(lib.getFileLibraryName("CGU15D0F")).as("CGU15D0F");
    tables.put("CGU15D0F", (Table<?>) CGU15D0F);

    calculated = new HashMap<String, Field<?>>();
    calculated.put("FLSEL", val("0"));
    calculated.put("STATDD", F("CGU15D0F", "STATDD", String.class)); 
    calculated.put("MANUDD", F("CGU15D0F", "MANUDD", String.class)); 
    calculated.put("STATDD", F("CGU15D0F", "STATDD", String.class));
    calculated.put("CFPC2DD", F("CGU15D0F", "CFPC2DD", String.class));
    calculated.put("COGPDD", F("CGU15D0F", "COGPDD", String.class));
    calculated.put("NOMPDD", F("CGU15D0F", "NOMPDD", String.class));
    calculated.put("CDFRDD", F("CGU15D0F", "CDFRDD", String.class));
    calculated.put("CDFEDD", F("CGU15D0F", "CDFEDD", String.class));
    calculated.put("ANFODD", F("CGU15D0F", "ANFODD", Double.class)); 
    calculated.put("TPINDD", F("CGU15D0F", "TPINDD", String.class)); 
    calculated.put("NUFODD", F("CGU15D0F", "NUFODD", Double.class));
    calculated.put("CFPCDD", F("CGU15D0F", "CFPCDD", Double.class));
    calculated.put("PRCEDD", F("CGU15D0F", "PRCEDD", Double.class));
    
    // ANOMALY is "1" when STATDD is A and "0" for any other value, null included; for example,
    // STATDD = B gives "0".
    calculated.put("ANOMALY", decode().value(F("CGU15D0F", "STATDD", String.class))
                      .when("A", "1")
                      .otherwise("0"));
    
    // SOSP_770 is the number 1 when MOSODD is 7 and 0 for any other value, null included.
    calculated.put("SOSP_770", decode().value(F("CGU15D0F", "MOSODD", String.class))
        .when("7", 1)
        .otherwise(0));
    
    calculated.put("PROTDD", F("CGU15D0F", "PROTDD", String.class));
      	
    defaultOrder = new String[] {"CFPC2DD"};

    setDistinct(false);
  }

  public void inputChanged(final Viewer viewer, final Object oldInput, final Object newInput) {
    if (newInput == null) {
      return;
    }

    // Selections made against the previous input are cleared before the records reload.
    elementSelect.clear();
    reload();
  }

  public Object[] getElements(final Object inputElement) {
    return getRecords().toArray();
  }

  @Override
  protected String getAlias(String tableName) {
    // CGU15D0F is the only registered name, and the result is the aliased table's string form.
    return tables.get(tableName).toString();
  }

  @Override
  protected SelectOrderByStep getProviderQuery(final SelectSelectStep select) {
    // Se deve mostrare anche le sospese
  	if (this.showSuspended) {
    // Year and progressive number are compared as integers, and intValue drops any fraction, so a
    // year of 2015.7 matches 2015.
    return select.from(CGU15D0F)
        .where(F(CGU15D0F.getName(), "ANFODD", Integer.class).eq(year.intValue()))
        .and(F(CGU15D0F.getName(), "TPINDD", String.class).eq(type))
        .and(F(CGU15D0F.getName(), "NUFODD", Integer.class).eq(prog.intValue()));
	} //altrimenti esclude quelle con chiave X o Y
  	else {
  	    // In SQL a null MANUDD fails both ne comparisons, so this branch also leaves out rows that
  	    // have no MANUDD value.
  	    return select.from(CGU15D0F)
  	        .where(F(CGU15D0F.getName(), "ANFODD", Integer.class).eq(year.intValue()))
  	        .and(F(CGU15D0F.getName(), "TPINDD", String.class).eq(type))
  	        .and(F(CGU15D0F.getName(), "NUFODD", Integer.class).eq(prog.intValue()))
  	        .and(F(CGU15D0F.getName(), "MANUDD", String.class).ne("X"))
  	        .and(F(CGU15D0F.getName(), "MANUDD", String.class).ne("Y"));
  	}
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
  public boolean isDirty() {
    return !elementSelect.isEmpty();
  }

  protected void setGridColumns(int index, GridColumn element) {
    alGridColumns.add(index, element);
  }

  public void setFilter(BigDecimal year, String type, BigDecimal prog) {
    // Only stores the key; the grid changes on the next reload, such as the one that inputChanged
    // triggers.
    this.year = year;
    this.type = type;
    this.prog = prog;
  }

  public void setFilterSuspended(boolean showSuspended) {
   // Read by getProviderQuery, so the change takes effect only when the next query runs.
   this.showSuspended=showSuspended;
	}
  
}
