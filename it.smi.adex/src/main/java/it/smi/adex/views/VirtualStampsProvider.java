/*
 * Supplies read-only rows of sales invoice lines marked for a virtual stamp, taken from a derived
 * SQL table that joins invoice bodies to their headers. Two computed columns are added: a stamp
 * date picked from several dates, and a stamp amount that can fall back to a value read from a
 * settings-table text field. `fetchPageRecords` gathers the rows and inserts a total row after
 * each run of the same currency. The default order sorts by currency first, which is what keeps
 * each currency's rows together for those totals.
 */
package it.smi.adex.views;

import it.smi.adex.Messages;
import it.smi.adex.data.ColumnMetadata;
import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.views.mapping.AbstractExtensionProvider;
import it.smi.palmax.sqlutility.SqlLibrary;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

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

public class VirtualStampsProvider extends AbstractExtensionProvider {

  private static final Logger log = Logger.getLogger(VirtualStampsProvider.class);
  private final Table<Record> BOLLI;
  private final String SMTAB00F = "SMTAB00F";
  private String CORPO_FT = SqlLibrary.getInstance().getFileLibraryName("FTPAF55F");
  private String INTEST_FT = SqlLibrary.getInstance().getFileLibraryName("FTPAI55F");
  private String SMTAB_BR = SqlLibrary.getInstance().getFileLibraryName(SMTAB00F);

  private List<SimpleRecord> listAllRecordsWithTotals = new ArrayList<SimpleRecord>();
  private List<SimpleRecord> listAllRecords = new ArrayList<SimpleRecord>();

  public VirtualStampsProvider ( boolean includeOrange ) {
    super(new Metadata());

    // 'A' is added to the accepted transmission states only when `includeOrange` is true.
    String listaStati = (includeOrange ? "'A'," : "") + "'V','M','G','Z'";
    // The settings table is joined with LEFT JOIN, so invoices are kept when no '01BR'/'BR' row
    // exists; XDATTB is then null. The stamp amount is taken as an absolute value.
    String bolliSQL =
        "(SELECT abs(F.IMPBOLLO) BOLLO, BR.XDATTB, F.CDDTFM,F.CDCFFM CLIENTE,F.DTFTFM,F.NFATFM,F.NRFTFM,F.GIVAFM,"
            + "F.DIVISA,I.STATOTRAS, 'FATTURA ELETTRONICA' tipo_fattura, trim(i.DENOMCES) concat ' ' concat trim(i.NOMECES) concat ' ' concat trim(i.COGNOCES) DENOM, "
            + "F.TIPODOCU, I.IDSDI, I.DATASDI, I.DATAINVIO, I.EXTID, I.PROGID, I.DATACONS FROM " + CORPO_FT + " F JOIN "
            + INTEST_FT + " AS I ON I.PROGID=F.PROGID " + " LEFT JOIN " + SMTAB_BR + " AS BR ON XTIPTB = '01BR' AND XCODTB = 'BR' "
            + "WHERE " + "F.BOLLOVI='SI' AND " + "I.STATOTRAS IN (" +
            listaStati + ") AND F.VENDACQU='V'" + ")";

    BOLLI = Factory.table(bolliSQL).as("BOLLI");

    tables.put("BOLLI", BOLLI);

    defaultOrder = new String[] {"BOLLI.DIVISA", "BOLLI.DATABOLLO", "BOLLI.DTFTFM", "BOLLI.NRFTFM", "BOLLI.DIVISA"};

    calculated = new HashMap<String, Field<?>>();
    Field<Integer> dataSdi = F(BOLLI, "DATASDI", Integer.class);
    Field<Integer> dataInvio = F(BOLLI, "DATAINVIO", Integer.class);
    Field<Integer> dataDoc = F(BOLLI, "DTFTFM", Integer.class);
    Field<Integer> dataConsegna = F(BOLLI, "DATACONS", Integer.class);

    // The first non-zero of delivery, SDI and send dates wins, and the document date is used
    // otherwise. For example, DATACONS 0 and DATASDI non-zero yields DATASDI.
    Field<Integer> dataBollo = Factory.decode().when(dataConsegna.ne(0), dataConsegna).when(dataSdi.ne(0), dataSdi)
        .when(dataInvio.ne(0), dataInvio).otherwise(dataDoc);
    calculated.put("BOLLI.DATABOLLO", dataBollo);

    Condition tabBrExist = F(BOLLI, "XDATTB", String.class).isNotNull();
    // Position 116 is the last character of the nine-character slice starting at 108 that is
    // parsed below.
    Field<String> lastCharacterStampAmountTabBr = Factory.substring(F(BOLLI, "XDATTB", String.class), 116, 1);
    // The settings value is used only when the invoice amount is zero, the settings row exists and
    // that last character is a digit. Otherwise the invoice amount is kept. The nine characters
    // are read as a whole number divided by 100, so "000000200" gives 2.00.
    calculated.put("BOLLI.bollo", Factory.decode()
        .when(F(BOLLI, "BOLLO", BigDecimal.class).compare(Comparator.EQUALS, BigDecimal.ZERO).and(tabBrExist)
        .and(lastCharacterStampAmountTabBr
        .in("0", "1", "2", "3", "4", "5", "6", "7", "8", "9")), Factory.abs(Factory
        .field("DECIMAL(DECIMAL(SUBSTR(XDATTB, 108, 9), 9)/ 100, 9, 2)", BigDecimal.class)))
        .otherwise(F(BOLLI, "BOLLO", BigDecimal.class)));
  }

  protected SelectOrderByStep getProviderQuery (    SelectSelectStep select  ) {
    return select.from(BOLLI);
  }

  protected boolean alreadyExists (  SimpleRecord me  ) {
    return false;
  }

  public void persist (    ) {}

  public boolean fetchPageRecords (    ) {
    boolean result = super.fetchPageRecords();
    // The else branch covers a single page holding more than one but fewer than `pageSize` rows
    // that fetched successfully. That page is already complete, so it is copied without further
    // fetching.
    if (!(data.size() > 1 && data.size() < pageSize.intValue() && result)) {
      // load every remaining page so totals cover all records
      listAllRecords.addAll(data);
      while (!isEof()) {
        fetch();
      }

    } else {
      listAllRecords.addAll(data);
    }
    
    if (Objects.nonNull(listAllRecords) && !listAllRecords.isEmpty()) {

      // Currency is trimmed, so values differing only by padding fall into the same group.
      String currency = listAllRecords.get(0).getString("BOLLI.DIVISA").trim();
      BigDecimal stampsAmount = listAllRecords.get(0).getBigDecimal("BOLLI.bollo");
      // The first record opens the first group and is removed, so the loop below starts from the
      // second record.
      listAllRecordsWithTotals.add(listAllRecords.get(0));
      listAllRecords.remove(0);
  
      // insert a total row each time the currency changes
      for (SimpleRecord elem : listAllRecords) {
        // On a currency change, the finished group's total is emitted before the new record, and
        // the running sum restarts from that record. Rows EUR 2, EUR 2, USD 2 become EUR, EUR,
        // total 4, USD, total 2.
        if (!currency.equals(elem.getString("BOLLI.DIVISA").trim())) {
          listAllRecordsWithTotals
              .add(
                  newRows(stampsAmount, Messages.tiporigatotale + " " + (currency.isEmpty() ? "" : currency)));
          stampsAmount = elem.getBigDecimal("BOLLI.bollo");
          currency = elem.getString("BOLLI.DIVISA").trim();
        } else {
          stampsAmount = stampsAmount.add(elem.getBigDecimal("BOLLI.bollo"));
        }
      
        listAllRecordsWithTotals.add(elem);
      }
    
      // Closes the last group, which the loop never sees change.
      listAllRecordsWithTotals
          .add(newRows(stampsAmount, Messages.tiporigatotale + " " + (currency.isEmpty() ? "" : currency)));
    }
    
    listAllRecords.clear();
    data.clear();
    data.addAll(listAllRecordsWithTotals);
    // Every element of the totals list is now in `data`, so this empties it for the next call.
    listAllRecordsWithTotals.removeAll(data);

    return result;
  }

  /**
   * Builds a synthetic total row. Only the stamp column (the sum) and the denomination column (the
   * label) carry values, and every other column gets its metadata null default.
   */
  private SimpleRecord newRows (    BigDecimal stampsAmount, String title  ) {
    Metadata metadata = getMetadata();
    SimpleRecord os = new SimpleRecord(metadata);
    for (int j = 0; j < metadata.getColumnsCount(); j++) {
      ColumnMetadata cm = metadata.get(j);
      String s;
      switch (s = cm.getFullFieldName().toString()) {
        case "BOLLI.bollo":
          os.set(j, stampsAmount);
          break;
        case "BOLLI.DENOM":
          os.set(j, title);
          break;
        default:
          os.set(j, cm.getIfNull());
      }
    }
    return os;
  }
}
