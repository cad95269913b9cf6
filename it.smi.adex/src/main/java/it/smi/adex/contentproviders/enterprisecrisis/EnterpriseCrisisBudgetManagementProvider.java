package it.smi.adex.contentproviders.enterprisecrisis;

import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.utils.enterprisecrisis.BalanceInfo;
import it.smi.adex.utils.enterprisecrisis.EnterpriseCrisisUtils;
import it.smi.adex.views.enterprisecrisis.EnterpriseCrisisBudgetManagementView;
import it.smi.adex.views.mapping.AbstractExtensionProvider;
import it.smi.palmax.connection.ConnectionFactory;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.stream.IntStream;

import org.apache.log4j.Logger;
import org.jooq.Comparator;
import org.jooq.Condition;
import org.jooq.Field;
import org.jooq.Record;
import org.jooq.SelectOrderByStep;
import org.jooq.SelectSelectStep;
import org.jooq.Table;
import org.jooq.TableLike;
import org.jooq.impl.Factory;

/**
 * Provider per la gestione delle rettifiche di bilancio (file CRDIB00F).
 */
public class EnterpriseCrisisBudgetManagementProvider extends AbstractExtensionProvider {

  private static final Logger log = Logger.getLogger(EnterpriseCrisisBudgetManagementProvider.class);

  private final Table<Record> CRDIB;
  private final String CRDIB00F = "CRDIB00F";
  private String currentUser;
  private String date;

  private BigDecimal analisysProg;
  private boolean showRectified;
  /**
   * Static, so pending edits are shared by every instance of this provider.
   */
  public static final HashSet<SimpleRecord> dirtyRec = new HashSet<>();

  // Liste utilizzate per il salvataggio dei dati per il Paging
  private ArrayList<SimpleRecord> data1 = new ArrayList<>();
  public static ArrayList<SimpleRecord> data2 = new ArrayList<>();

  public EnterpriseCrisisBudgetManagementProvider(final BigDecimal analisysProg) {
    super(new Metadata());

    final SqlLibrary lib = SqlLibrary.getInstance();

    // This runs before the field is assigned, so this.analisysProg is always null here and data2
    // is always replaced with a new list.
    if (this.analisysProg == null || this.analisysProg.compareTo(analisysProg) != 0) {
      data2 = new ArrayList<>();
    }

    this.analisysProg = analisysProg;

    // inizializza la tabella CRDIB00F
    CRDIB = Factory.table(lib.getFileLibraryName(CRDIB00F)).as(CRDIB00F);
    tables.put(CRDIB00F, CRDIB);

    calculated = new HashMap<>();
    calculated.put("CRDIB00F.IMPOBLNG", Factory.sum(F(CRDIB, "IMPOBLNG", BigDecimal.class)));
    calculated.put("CRDIB00F.IMPOBLN", Factory.sum(F(CRDIB, "IMPOBLN", BigDecimal.class)));
    calculated.put("CRDIB00F.TPRIGA", Factory.max(F(CRDIB, "TPRIGA", String.class)));
    calculated.put("CRDIB00F.VOCETOT", Factory.max(F(CRDIB, "VOCETOT", String.class)));
    calculated.put("CRDIB00F.TITRIF", Factory.max(F(CRDIB, "TITRIF", String.class)));
    // IMPORETT is the number of rows sharing the entry code, not an amount, so a value above 1
    // marks an entry with rectifications.
    calculated.put("IMPORETT", Factory.count(F(CRDIB, "CODVOCE", BigDecimal.class)));

    defaultOrder = new String[] { "CRDIB00F.CODVOCE" };
  }

  // Viene sovrascritta la Query, raggruppando le righe con lo stesso codice voce
  @Override
  protected SelectOrderByStep getProviderQuery(final SelectSelectStep select) {

    // Filtro per visualizzazione progetti rettificati
    if (!showRectified) {
      return select.from(CRDIB)//
          .where(F(CRDIB, "PROGANL", BigDecimal.class).compare(Comparator.EQUALS, analisysProg))//
          .groupBy(F(CRDIB.getName(), "CODVOCE", BigDecimal.class),//
              F(CRDIB.getName(), "DESCVOCE", String.class),//
              F(CRDIB.getName(), "TPSCHEMA", String.class));
    }
    // Only entries grouped on more than one row are kept, which means the original row plus at
    // least one inserted rectification row.
    return select.from(CRDIB)//
        .where(F(CRDIB, "PROGANL", BigDecimal.class).compare(Comparator.EQUALS, analisysProg))//
        .groupBy(F(CRDIB.getName(), "CODVOCE", BigDecimal.class),//
            F(CRDIB.getName(), "DESCVOCE", String.class),//
            F(CRDIB.getName(), "TPSCHEMA", String.class))//
        .having(Factory.count(F(CRDIB.getName(), "CODVOCE", BigDecimal.class)).greaterThan(1));
  }

  @Override
  protected boolean alreadyExists(final SimpleRecord me) {
    // Always false, so records are never treated as existing.
    return false;
  }

  protected String getInsertQuery() {

    return String.format(
        "INSERT INTO %1$s (" + //
            "PROGANL, PROGRICL, TPSCHEMA, CODVOCE, DESCVOCE,TITRIF, TPRIGA, IMPORETT, NOTARETT, UTENRETT, DTORARETT, VOCETOT" + //
            ") VALUES (" + //
            "?, ?, ?, ?,?,?,?,?,?,?,?,?" + //
            ")", SqlLibrary.getInstance().getFileLibraryName(CRDIB00F));
  }

  /**
   * viene sovrascritto il metodo persist della classe AbstractExtensionProvider
   */
  @Override
  public void persist() {

    // nessun record modificato da salvare
    if (!setDirty()) {
      return;
    }
    try {
      if (!dirtyRec.isEmpty()) {
        setUtenDtora();
        try (PreparedStatement psInsert = StatementFactory.newPreparedStatement(getInsertQuery())) {
          for (final SimpleRecord item : dirtyRec) {
            // inserimento della cella tra quelle rettificabili
            final BigDecimal progRiga = EnterpriseCrisisUtils.retrieveMaxReclProg(analisysProg);
            // Parameters are bound by position, so this order must match the column list in
            // getInsertQuery.
            int i = 0;
            psInsert.setBigDecimal(++i, analisysProg); // analisysProg
            psInsert.setBigDecimal(++i, progRiga); // PROGRICL
            psInsert.setString(++i, item.get("CRDIB00F.TPSCHEMA").toString());
            psInsert.setBigDecimal(++i, new BigDecimal(item.get("CRDIB00F.CODVOCE").toString()));
            psInsert.setString(++i, item.get("CRDIB00F.DESCVOCE").toString());
            psInsert.setString(++i, item.get("CRDIB00F.TITRIF").toString());
            psInsert.setString(++i, item.get("CRDIB00F.TPRIGA").toString());
            final BigDecimal Impor = new BigDecimal(item.get("CRDIB00F.IMPORETT").toString());
            // A zero amount skips the insert; the parameters already set are overwritten on the
            // next record.
            if (Impor.compareTo(BigDecimal.ZERO) != 0) {
              psInsert.setBigDecimal(++i, Impor);
              final String nota = item.get("CRDIB00F.NOTARETT").toString();
              psInsert.setString(++i, nota); // NOTARETT
              psInsert.setString(++i, currentUser); // UTENRETT
              psInsert.setBigDecimal(++i, new BigDecimal(date)); // DTORARETT
              psInsert.setBigDecimal(++i, new BigDecimal(item.get("CRDIB00F.VOCETOT").toString()));

              psInsert.execute();

            }
          }
          // Cleared only after every record has been processed without an exception.
          dirtyRec.clear();

          // Aggiorno l'importo di eventuali progetti rettificati per calcolare il totale sull'ultima riga a visualizzazione
          try (Statement psUpdate = StatementFactory.newStatement()) {
            // Aggiornamento DB
            for (final BalanceInfo balance : EnterpriseCrisisBudgetManagementView.listTotal) { // Utilizza la listTotal della View
              // Only the rows with IMPORETT = 0, the original rows, get the total from the view's
              // listTotal written into IMPOBLN.
              final String upDate = "UPDATE " + SqlLibrary.getInstance().getFileLibraryName("CRDIB00F") + //
                  " SET " + //
                  "IMPOBLN" + //
                  " =  " + //
                  balance.getRectifiesAmount() + //
                  " WHERE " + //
                  "CODVOCE" + //
                  " = " + //
                  balance.getEntryCode() + //
                  " AND " + //
                  "IMPORETT = 0" + //
                  " AND " + //
                  "PROGANL =  " + //
                  analisysProg;
              psUpdate.addBatch(upDate);
            }

            try {
              // A negative code is only logged and not thrown, so the insert still stands and
              // data2 is still reset.
              final int[] resultQueryDb = psUpdate.executeBatch();
              final boolean allMatch = IntStream.of(resultQueryDb)//
                  .allMatch(code -> code >= 0);
              if (!allMatch) {
                log.error("Errore in aggiornamento file a DB - CRDIB00F per inserimento rettifica");
              }
            } catch (final SQLException e) {
              // A batch failure is logged here and passed on to the outer handlers.
              log.error("Errore nell'esecuzione batch di almeno un comando sql, causato da " + e);
              throw e;
            }
          } catch (final Exception e) {
            throw new Exception("problema in aggiornamento campo importo con rettifica del record file CRDIB00F " + e);
          }

        } catch (final Exception e) {
          throw new Exception("problema in inserimento del record file CRDIB00F " + e);
        }

        // Svuotiamo la data2
        data2 = new ArrayList<>();
      }
    } catch (final Exception ex) {
      // Every failure ends here and is passed to the caller; dirtyRec is left intact if the
      // insert loop fails.
      log.error("Errore nel salvataggio dei dati: " + ex.getMessage());
      throw new RuntimeException(ex.getMessage(), ex);
    }
  }

  private void setUtenDtora() {
    // utente che ha effetuato la modifica
    currentUser = ConnectionFactory.getInstance().getDefaultConnection().getCurrentUser().toUpperCase();

    // data di modifica del record
    final DateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
    // Reads back the text of LocalDateTime.now() so it can be formatted as 14 digits,
    // yyyyMMddHHmmss.
    final DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
    // If parsing fails, date stays "0" and DTORARETT is stored as 0.
    date = "0";
    try {
      date = formatter.format(df.parse(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS"))));
    } catch (final ParseException e) {
      date = "0";
    }
  }

  /**
   * Ogni record modificato viene inserito in dirtyRec, uno per codice voce, per distinguerli nel momento in cui si esegue il salvataggio
   */
  @Override
  public void setValue(final int val, final SimpleRecord me, final Object newValue) {

    // Valore invariato
    if (newValue != null && newValue.equals(me.get(val))) {
      // A null new value never counts as unchanged.
      return;
    }

    // Se esiste lo cancelliamo da dirtyRec e poi andiamo ad aggiungerlo.
    if (dirtyRec.stream()//
        .filter(x -> x.getBigDecimal("CRDIB00F.CODVOCE").equals(me.getBigDecimal("CRDIB00F.CODVOCE")))//
        .findFirst().isPresent()) {
      final SimpleRecord record = dirtyRec.stream()//
          .filter(x -> x.getBigDecimal("CRDIB00F.CODVOCE").equals(me.getBigDecimal("CRDIB00F.CODVOCE")))//
          .findFirst().get();
      // Keeps at most one pending record per entry code, and the latest edit replaces the earlier
      // one.
      dirtyRec.remove(record);
      modified.removeAll(dirtyRec);
    }
    dirtyRec.add(me);
    // modified then contains every record in dirtyRec.
    modified.addAll(dirtyRec);
    me.set(val, newValue);
  }

  /**
   * Sovrascriviamo il metodo fetchPageRecords fino a quando data non contiene tutti i record che rispettano la query
   */
  @Override
  public boolean fetchPageRecords() {
    final boolean result = super.fetchPageRecords();

    // TODO Rivedere
    // Carica in data1 tutti i record della query
    if (data.size() > 1 && data.size() < pageSize.intValue() && result) {
      data1.addAll(data);
    } else {
      data1.addAll(data);
      while (!isEof()) {
        fetch();
      }
    }

    // data2 keeps the first full load until persist or a new provider clears it.
    if (data2.size() == 0) {
      data2.addAll(data1);
    }

    // TODO Rivedere
    data.clear();
    data.addAll(data1);
    // Empties data1 so that the next call starts again from the rows just fetched.
    data1.removeAll(data);
    return result;
  }

  /**
   * Metodo per verificare se ci sono stati cambiamenti sui record
   */

  public static boolean setDirty() {
    if (dirtyRec.isEmpty()) {
      return false;
    } else {
      return true;
    }
  }

  // Filtro per visualizzare solo le righe rettificate
  public void setFilterRectified(final boolean showRectified) {
    // Takes effect the next time getProviderQuery builds the query.
    this.showRectified = showRectified;
  }
}
