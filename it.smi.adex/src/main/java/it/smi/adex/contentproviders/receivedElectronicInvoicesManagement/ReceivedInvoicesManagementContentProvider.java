/*
 * Builds the query behind the received-invoice list: every FTXCI00F row, left-joined to FTXCF00F,
 * CGPCO00F and through it CGANA00F, to FTFPE00F, and to a distinct set of FTXCU00F keys. The
 * constructor registers the six tables in the inherited tables map and records the join equalities
 * in the inherited matrix. It also fills the inherited calculated map with derived columns that
 * turn nulls from missing joins into '' or into 0/1 flags. getProviderQuery reads the equalities
 * back with matrix.get, so every pair it asks for must be registered in the constructor first.
 */
package it.smi.adex.contentproviders.receivedElectronicInvoicesManagement;

import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.views.mapping.AbstractExtensionProvider;
import it.smi.palmax.sqlutility.SqlLibrary;

import org.jooq.Record;
import org.jooq.SelectOrderByStep;
import org.jooq.SelectSelectStep;
import org.jooq.Table;
import org.jooq.impl.Factory;

public class ReceivedInvoicesManagementContentProvider extends AbstractExtensionProvider {
  private final Table<Record> FTXCF00F;
  private final Table<Record> FTXCI00F;
  private final Table<Record> CGPCO00F;
  private final Table<Record> CGANA00F;
  private final Table<Record> FTXCU00F;
  private final Table<Record> FTFPE00F;
  
  /**
   * Each name plays three roles: the file looked up through SqlLibrary, the SQL alias, and the
   * table name passed to F(...) and used as a key in tables. Keep all three in step when changing
   * one.
   */
  private final String fileFTXCF00F = "FTXCF00F";
  private final String fileFTXCI00F = "FTXCI00F";
  private final String fileCGPCO00F = "CGPCO00F";
  private final String fileCGANA00F = "CGANA00F";
  private final String fileFTXCU00F = "FTXCU00F";
  private final String fileFTFPE00F = "FTFPE00F";
  
  public ReceivedInvoicesManagementContentProvider() {
    super(new Metadata());
    
    SqlLibrary lib = SqlLibrary.getInstance();
    this.FTXCF00F = Factory.table(lib.getFileLibraryName(fileFTXCF00F)).as(fileFTXCF00F);
    this.FTXCI00F = Factory.table(lib.getFileLibraryName(fileFTXCI00F)).as(fileFTXCI00F);
    this.CGPCO00F = Factory.table(lib.getFileLibraryName(fileCGPCO00F)).as(fileCGPCO00F);
    this.CGANA00F = Factory.table(lib.getFileLibraryName(fileCGANA00F)).as(fileCGANA00F);
    this.FTXCU00F = Factory.table(lib.getFileLibraryName(fileFTXCU00F)).as(fileFTXCU00F);
    this.FTFPE00F = Factory.table(lib.getFileLibraryName(fileFTFPE00F)).as(fileFTFPE00F);
    
    this.tables.put(fileFTXCF00F, FTXCF00F);
    this.tables.put(fileFTXCI00F, FTXCI00F);
    this.tables.put(fileCGPCO00F, CGPCO00F);
    this.tables.put(fileCGANA00F, CGANA00F);
    this.tables.put(fileFTXCU00F, FTXCU00F);
    this.tables.put(fileFTFPE00F, FTFPE00F);
    
    // Each pair is stored for matrix.get in getProviderQuery. The FTXCU00F–FTXCF00F pair receives
    // two equalities, PROGID and PROGFATT.
    this.matrix.addEqual(FTXCI00F, "PROGID", FTXCF00F, "PROGID");
    this.matrix.addEqual(FTXCI00F, "CONTO", CGPCO00F, "CONTCP");
    this.matrix.addEqual(FTXCI00F, "CONTO", FTFPE00F, "CODCLI");
    this.matrix.addEqual(FTXCU00F, "PROGID", FTXCF00F, "PROGID");
    this.matrix.addEqual(FTXCU00F, "PROGFATT", FTXCF00F, "PROGFATT");
    this.matrix.addEqual(CGPCO00F, "CONTCP", CGANA00F, "CONTCA");

	 /*
     * DECODE(FTXCI00F.DENOMCED, '', TRIM(FTXCI00F.NOMECED) || ' ' ||
     * TRIM(FTXCI00F.COGNOCED), FTXCI00F.DENOMCED) AS "INT_CONTO"
     */
    calculated.put("INT_CONTO", Factory.decode()
        .when(F(fileFTXCI00F, "DENOMCED", String.class).notEqual(""),
            Factory.val(F(fileFTXCI00F, "DENOMCED", String.class)))
        .otherwise(F(fileFTXCI00F, "NOMECED", String.class).trim().concat(" ")
            .concat(F(fileFTXCI00F, "COGNOCED", String.class).trim())));
    
    // Yields 'A' when the status is already 'A', when it is null (which is also the case when no
    // FTXCF00F row joined), or when DOWNLOAD is empty; any other status passes through unchanged.
    calculated.put("FTXCF00F.STATOF", Factory.decode()
        .when(F(fileFTXCF00F, "STATOF", String.class).equal("A")
            .or(F(fileFTXCF00F, "STATOF", String.class).isNull())
            .or(F(fileFTXCI00F, "DOWNLOAD", String.class).equal("")), ("A"))
        .otherwise(F(fileFTXCF00F, "STATOF", String.class)));
    
    // DSCOCP here, and TAGS and CONTOXPIVA below, come from left-joined tables, so a missing match
    // would give null; each is mapped to '' instead.
    calculated.put("CGPCO00F.DSCOCP", Factory.decode()
        .when(F(fileCGPCO00F, "DSCOCP", String.class).isNull(), "")
        .otherwise(F(fileCGPCO00F, "DSCOCP", String.class)));
    
    calculated.put("FTFPE00F.TAGS", Factory.decode()
        .when(F(fileFTFPE00F, "TAGS", String.class).isNull(), "")
        .otherwise(F(fileFTFPE00F, "TAGS", String.class)));
    
    calculated.put("FTFPE00F.CONTOXPIVA", Factory.decode()
        .when(F(fileFTFPE00F, "CONTOXPIVA", String.class).isNull(), "")
        .otherwise(F(fileFTFPE00F, "CONTOXPIVA", String.class)));
    
    // 1 when the distinct FTXCU00F subquery joined a row for this invoice, 0 when its PROGID is
    // null because nothing matched.
    calculated
        .put("PRESENZA_ALLEGATI", Factory.decode().when(F(fileFTXCU00F, "PROGID", String.class).isNull(), Factory.val(0)).otherwise(Factory.val(1)));
    
    // A null ALLPRT and an empty ALLPRT both count as absent and give 0; any other value gives 1.
    calculated.put("FTXCF00F.ALLPRT", Factory.decode()
        .when(F(fileFTXCF00F, "ALLPRT", String.class).isNull()
            .or(F(fileFTXCF00F, "ALLPRT", String.class).eq("")), Factory.val(0))
        .otherwise(Factory.val(1)));

    /*
     * DECODE(FTXCI00F.FLFORGAL, 'R', 1, 0) AS "FTXCI00F.FLFORGAL"
     */
    calculated.put("FTXCI00F.FLFORGAL",
        Factory.decode().when(F(fileFTXCI00F, "FLFORGAL", String.class).eq("R"), Factory.val(1)).otherwise(Factory.val(0)));

    /*
     * NVL(CGANA00F.CLA1CA, '') AS "CGANA00F.CLA1CA", NVL(CGANA00F.CLA2CA, '') AS
     * "CGANA00F.CLA2CA", NVL(CGANA00F.CLA3CA, '') AS "CGANA00F.CLA3CA", NVL(CGANA00F.CLA4CA,
     * '') AS "CGANA00F.CLA4CA" NVL(CGANA00F.CLA5CA, '') AS "CGANA00F.CLA5CA"
     */
    calculated.put("CGANA00F.CLA1CA", Factory.coalesce(F(fileCGANA00F, "CLA1CA", String.class), Factory.val("")));
    calculated.put("CGANA00F.CLA2CA", Factory.coalesce(F(fileCGANA00F, "CLA2CA", String.class), Factory.val("")));
    calculated.put("CGANA00F.CLA3CA", Factory.coalesce(F(fileCGANA00F, "CLA3CA", String.class), Factory.val("")));
    calculated.put("CGANA00F.CLA4CA", Factory.coalesce(F(fileCGANA00F, "CLA4CA", String.class), Factory.val("")));
    calculated.put("CGANA00F.CLA5CA", Factory.coalesce(F(fileCGANA00F, "CLA5CA", String.class), Factory.val("")));

    /*
     * CASE WHEN FTXCI00F.IDPAECED = FTXCI00F.IDPAECES AND FTXCI00F.IDCODCED =
     * FTXCI00F.IDCODCES THEN 1 ELSE 0 END AS SELF_INVOICE
     */
    calculated.put("SELF_INVOICE",
        Factory.decode().when(F(fileFTXCI00F, "IDPAECED", String.class)
            .equal(F(fileFTXCI00F, "IDPAECES", String.class))
            .and(F(fileFTXCI00F, "IDCODCED", String.class)
                .equal(F(fileFTXCI00F, "IDCODCES", String.class))), Factory.val(1))
            .otherwise(Factory.val(0)));

    /*
     * CASE WHEN FTXCI00F.IDPAETER = FTXCI00F.IDPAECES AND FTXCI00F.IDCODTER =
     * FTXCI00F.IDCODCES AND FTXCI00F.SOGGEMIT = 'CC' THEN 1 ELSE 0 END AS
     * ISSUED_FOR_THIRD_PARTIES
     */
    calculated.put("ISSUED_FOR_THIRD_PARTIES",
        Factory.decode().when(F(fileFTXCI00F, "IDPAETER", String.class)
            .equal(F(fileFTXCI00F, "IDPAECES", String.class))
            .and(F(fileFTXCI00F, "IDCODTER", String.class)
                .equal(F(fileFTXCI00F, "IDCODCES", String.class)))
            .and(F(fileFTXCI00F, "SOGGEMIT", String.class).equal("CC")), Factory.val(1)).otherwise(Factory.val(0)));
    // The default ordering is by invoice PROGID; getDefaultOrder2 returns the same column paired
    // with false.
    defaultOrder = new String[] {
        fileFTXCI00F + ".PROGID"};
    setDistinct(false);
  }

  @Override
  protected Object[] getDefaultOrder2() {
    return new Object[] {
        fileFTXCI00F + ".PROGID", false};
  }

  @Override
  protected SelectOrderByStep getProviderQuery(SelectSelectStep select) {
    // Every FTXCI00F row survives each left join, so invoices appear even when status, account or
    // attachment data are missing. CGANA00F is reached through CGPCO00F, so it is null whenever
    // the account row is. FTXCU00F is joined as a distinct PROGID, PROGFATT subquery aliased with
    // the table's own name. As a result, several attachments of one invoice add a single joined
    // row, and the names used by PRESENZA_ALLEGATI and the matrix still resolve. The WHERE keeps
    // rows with no FTXCF00F match or whose PROGID equals the joined one.
    return select.from(FTXCI00F)
        .leftOuterJoin(FTXCF00F).on(matrix.get(FTXCI00F, FTXCF00F))
        .leftOuterJoin(CGPCO00F).on(matrix.get(FTXCI00F, CGPCO00F))
        .leftOuterJoin(CGANA00F).on(matrix.get(CGPCO00F, CGANA00F))

        .leftOuterJoin(FTFPE00F).on(matrix.get(FTXCI00F, FTFPE00F))
        .leftOuterJoin(
            factory.selectDistinct(F(fileFTXCU00F, "PROGID", String.class), F(fileFTXCU00F, "PROGFATT", String.class))
                .from(FTXCU00F)
                .asTable(fileFTXCU00F))
        .on(matrix.get(FTXCU00F, FTXCF00F))
        
        .where(
            F(FTXCF00F.getName(), "PROGID", String.class).isNull().or(F(FTXCI00F.getName(), "PROGID", String.class).eq(F(FTXCF00F.getName(), "PROGID", String.class))));
  }

  @Override
  protected boolean alreadyExists(SimpleRecord me) {
    return false;
  }

  @Override
  public void persist() {

  }

}
