/*
 * Supplies a JFace viewer with per-rate totals from CGDTD00F for the period set by setFilter: the
 * query groups the filtered rows by TPGIDD, ALIQDD and NATUDD and sums IMIPDD and IMPODD. After
 * each reload, fetchPageRecords loads the remaining rows and walks them once. During that walk it
 * inserts a subtotal row after each TPGIDD group and adds a grand-total row at the end, taking
 * both from separate JDBC queries. setFilter has to run before the first reload, because the query
 * reads its fields.
 */
package it.smi.adex.contentproviders.communicationinvoicedata;

import static org.jooq.impl.Factory.sum;
import static org.jooq.impl.Factory.table;

import it.smi.adex.contentproviders.generics.GenericsContentProvider;
import it.smi.adex.data.ColumnMetadata;
import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.jooq.Field;
import org.jooq.SelectHavingStep;
import org.jooq.SelectOrderByStep;
import org.jooq.SelectSelectStep;
import org.jooq.Table;

public class CommunicationInvoiceDataTotalsContentProvider extends GenericsContentProvider implements IStructuredContentProvider {


	private final HashMap<String, Table<?>> tables = new HashMap<String, Table<?>>();
	private final ArrayList<GridColumn>  alGridColumns = new ArrayList<GridColumn>();

	// TABELLE DI LAVORO
	private final Table<?> CGDTD00F;

	/**
	 * Select list: the three grouping columns as they are, plus the IMIPDD and IMPODD sums,
	 * matching the GROUP BY in getProviderQuery.
	 */
	private final Map<String, Field<?>> calculated;

	private final String[] defaultOrder;
	
	private BigDecimal year;
	private BigDecimal month;
	private BigDecimal prog;
	private String type;
	
	private static int counter = 0;
	
	/**
	 * Static, so every instance of this class shares it; it only holds the row being examined in
	 * the totals pass of fetchPageRecords.
	 */
	private static SimpleRecord currentRecord;
	
	private ArrayList<SimpleRecord> allRows = new ArrayList<SimpleRecord>();
	
	/**
	 * Serves both as the cursor over allRows and as the flag that lets the totals pass run; after
	 * a pass it ends at allRows.size(), which is nonzero whenever any row was walked.
	 */
	private int index = 0;

	public CommunicationInvoiceDataTotalsContentProvider(Metadata metadata) {
		super(metadata);

		final SqlLibrary lib = SqlLibrary.getInstance();


		CGDTD00F = table(lib.getFileLibraryName("CGDTD00F")).as("CGDTD00F");

		// -----------------------------------------

		tables.put("CGDTD00F", CGDTD00F);

		// -----------------------------------------
		calculated = new HashMap<String, Field<?>>();
		calculated.put("TPGIDD", F("CGDTD00F", "TPGIDD", String.class));

		calculated.put("ALIQDD", F("CGDTD00F", "ALIQDD", Double.class));

		calculated.put("NATUDD", F("CGDTD00F", "NATUDD", String.class));

		calculated.put("IMIPDD", sum(F("CGDTD00F", "IMIPDD", Double.class)));

		calculated.put("IMPODD", sum(F("CGDTD00F", "IMPODD", Double.class)));
		// ------------------------------------------
		defaultOrder = new String[] {"TPGIDD", "ALIQDD", "NATUDD"};
		
		setDistinct(false);
	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		// A null input leaves the current rows and index untouched.
		if (newInput == null) {
			return;
		}
		index = 0;
		reload();
	}

	@Override
	public Object[] getElements(Object inputElement) {
		return this.getRecords().toArray();
	}

	@Override
	protected String getAlias(String tableName) {
		return tables.get(tableName).toString();
	}

	@Override
	protected SelectOrderByStep getProviderQuery(SelectSelectStep select) {
		// intValue on the filter fields throws NullPointerException until setFilter has supplied
		// them; the MANUDD, ANNUDD and RETTDD conditions are repeated in both JDBC total queries
		// below, so the totals cover the same rows as the grid.
		SelectHavingStep s = 
					select.
					from(	CGDTD00F ).
					where(F(CGDTD00F.getName(), "ANNODD", Integer.class).eq(year.intValue())).
					and(F(CGDTD00F.getName(), "MESEDD", Integer.class).eq(month.intValue())).
					and(F(CGDTD00F.getName(), "PROGDD", Integer.class).eq(prog.intValue())).
					and(F(CGDTD00F.getName(), "TPIVDD", String.class).eq(type)).
					and(F(CGDTD00F.getName(), "MANUDD", String.class).notIn("X", "Y")).
					and(F(CGDTD00F.getName(), "ANNUDD", Integer.class).eq(0)).
					and(F(CGDTD00F.getName(), "RETTDD", String.class).eq("")).
					groupBy(F(CGDTD00F.getName(), "TPGIDD", String.class), F(CGDTD00F.getName(), "ALIQDD", String.class), F(CGDTD00F.getName(), "NATUDD", String.class));
		return s;
	}
	
	@Override
	public boolean fetchPageRecords() {
		// super fills data with the current page; those rows are copied into allRows, which the
		// totals pass edits before data is replaced.
		boolean result = super.fetchPageRecords();
		// Se la pagina è vuota, piena o non caricata si caricano anche tutte le righe restanti
		if(!(data.size() > 1) || !(data.size() < pageSize) || !result) {
			// Calls fetch until isEof, so the totals pass below works on the whole result rather
			// than on one page.
			allRows.addAll(data);
			while(!isEof()) {
				fetch();
			}
		} else {
			allRows.addAll(data);
		}

		BigDecimal IMIPDD = null;
		BigDecimal IMPODD = null;
		String TPGIDD = "";
		
		PreparedStatement ps = null;
		ResultSet rs = null;
		String sql = "";
		String previousGroup = "";
		
		int j;

		// index is reset to zero by each reload, so the subtotal and grand-total rows are built
		// only on the first call after it that walks any rows. Later calls just copy the fetched rows.
		if(index == 0 ) { 
			index = 0; 
			// Example with TPGIDD values A, A, B: row 0 sets previousGroup to A and row 1 keeps
			// it. Row 2 sees B and inserts A's subtotal at 2, giving A, A, SA, B. B is now last
			// and in its own group, so index steps back and B is visited again, putting SB after
			// it at 4. The loop then stops at 5.
			while(index < allRows.size()){
				currentRecord = allRows.get(index);
				
				TPGIDD = currentRecord.get(0).toString();

				// A subtotal is due when the row is not the first one and either its TPGIDD
				// differs from previousGroup or it is the last row; the subtotal always belongs to
				// previousGroup.
				if(!currentRecord.equals(allRows.get(0)) && (!previousGroup.equals(TPGIDD) || index == allRows.size() - 1 || (index == allRows.size() - 1 && previousGroup.equals(TPGIDD)))) {
					try {
						// Same filters as getProviderQuery plus TPGIDD, bound from previousGroup,
						// so the sums cover only the group just closed; ABS makes both totals
						// non-negative.
						sql = new StringBuilder()
								.append("SELECT ABS(SUM(IMIPDD)), ABS(SUM(IMPODD)) FROM ")
								.append(SqlLibrary.getInstance().getFileLibraryName("CGDTD00F"))
								.append(" WHERE ANNODD = ? AND MESEDD = ? AND PROGDD = ? AND TPIVDD = ? AND TPGIDD = ? AND MANUDD NOT IN ('X', 'Y')")
								.append(" AND ANNUDD =0 AND RETTDD=''").toString();
						ps = StatementFactory.newReadOnlyPreparedStatement(sql);
						ps.setBigDecimal(1, year);
						ps.setBigDecimal(2, month);
						ps.setBigDecimal(3, prog);					
						ps.setString(4, type);
						ps.setString(5, previousGroup);
						rs = ps.executeQuery();

						// With no result row the method returns before data is replaced, leaving
						// the page fetched by super.
						if (!rs.next()){
							return true;
						} else {
							IMIPDD = rs.getBigDecimal(1);
							IMPODD = rs.getBigDecimal(2);
						}

					} catch (Exception e) {
						// On any SQL failure allRows is emptied and data keeps the page fetched by
						// super.
						e.printStackTrace();
						allRows.clear();
						return true;
					}

					finally {
						StatementFactory.close(rs, ps);
					}
					// Aggiunta la riga con il totale
					final ArrayList<Object> totalValues;
					totalValues = new ArrayList<>();
					// Three blanks fill the grouping columns, then the two sums; the loadable
					// columns below consume these values in order.
					totalValues.add(" ");
					totalValues.add(" ");
					totalValues.add(" ");
					totalValues.add(IMIPDD);
					totalValues.add(IMPODD);

					final Metadata metadata = getMetadata();
					SimpleRecord outRecord = new SimpleRecord(metadata);
					int count = 0;
					// Non-loadable columns get their getIfNull default; each loadable column takes
					// the next value, with strings right-trimmed, BOOL true only for "1", and null
					// replaced by getIfNull.
					for (j = 0; j < metadata.getColumnsCount(); j++) {
						final ColumnMetadata cm = metadata.get(j);
						if (!cm.isLoadable()) {
							outRecord.set(j, cm.getIfNull());
						} else {
							// imposto i valori nel record copiandoli dalla lista in
							// ordine registrato
							Object obj = totalValues.get(count++);
							if (obj != null) {
								switch (cm.getDataType()) {
								case STRING:
									obj = obj.toString().replaceAll("\\s+$", "");
									break;
								case BOOL:
									obj = "1".equals(obj.toString());
									break;
								default:
									break;
								}
							} else {
								obj = cm.getIfNull();
							}
							outRecord.set(j, obj);
						}
					}
					/* se sto analizzando l'ultima riga e il code corrisponde al code precedente, 
					 * aggiungere il totale in coda alla lista.
					 * altrimenti aggiungere il totale in mezzo alla lista nella posizione precedente a quella 
					 * che contiene un code diverso */
					if(currentRecord.equals(allRows.get(allRows.size()-1)) && previousGroup.equals(TPGIDD)) {
						// The last row, when it still belongs to previousGroup, gets its subtotal
						// after it; otherwise the subtotal goes at index, in front of the new
						// group's first row.
						allRows.add(index+1, outRecord);
					} else {
						allRows.add(index, outRecord);
					}
					index++;
					// After the increment, index points at the row that triggered the subtotal,
					// and its TPGIDD becomes previousGroup; if that row is last and shares the
					// group, index steps back so the loop revisits it and closes its group.
					if(!previousGroup.equals(TPGIDD) || index != allRows.size()-1) {
						previousGroup = allRows.get(index).get(0).toString();
						// Se sto controllando l'ultimo elemento e i code sono uguali, annullare il ++ di index
						if(previousGroup.equals(TPGIDD) && index == allRows.size()-1) {
							index--;
						}
					}	
				} else {
					previousGroup = allRows.get(index).get(0).toString();
				}
				
				index++;
			}
			
			
			try {
				sql = new StringBuilder()
						.append("SELECT ABS(SUM(IMIPDD)), ABS(SUM(IMPODD)) FROM ")
						.append(SqlLibrary.getInstance().getFileLibraryName("CGDTD00F"))
						.append(" WHERE ANNODD = ? AND MESEDD = ? AND PROGDD = ? AND TPIVDD = ? AND MANUDD NOT IN ('X', 'Y')")
						.append("  AND ANNUDD =0 AND RETTDD=''").toString();
				ps = StatementFactory.newReadOnlyPreparedStatement(sql);
				ps.setBigDecimal(1, year);
				ps.setBigDecimal(2, month);
				ps.setBigDecimal(3, prog);					
				ps.setString(4, type);
				rs = ps.executeQuery();

				if (!rs.next()){
					return true;
				} else {
					IMIPDD = rs.getBigDecimal(1);
					IMPODD = rs.getBigDecimal(2);
				}

			} catch (Exception e) {
				e.printStackTrace();
				allRows.clear();
				return true;
			}

			finally {
				StatementFactory.close(rs, ps);
			}
			
			// Aggiunta la riga con il totale
			final ArrayList<Object> totalValues;
		totalValues = new ArrayList<>();
		totalValues.add(" ");
		totalValues.add(" ");
		totalValues.add(" ");
		totalValues.add(IMIPDD);
		totalValues.add(IMPODD);
		// The extra "S" goes to the sixth column receiving a value; the TOTALE_GENERALE check lets
		// that column receive one even when it is not loadable, marking the grand-total row.
		totalValues.add("S");
		

		final Metadata metadata = getMetadata();
		SimpleRecord outRecord = new SimpleRecord(metadata);
		int count = 0;
		for (j = 0; j < metadata.getColumnsCount(); j++) {
			final ColumnMetadata cm = metadata.get(j);
			if (!cm.isLoadable() && !(cm.getFullFieldName().equals("TOTALE_GENERALE"))) {
				outRecord.set(j, cm.getIfNull());
			} else {
				// imposto i valori nel record copiandoli dalla lista in
				// ordine registrato
				Object obj = totalValues.get(count++);
				if (obj != null) {
					switch (cm.getDataType()) {
					case STRING:
						obj = obj.toString().replaceAll("\\s+$", "");
						break;
					case BOOL:
						obj = "1".equals(obj.toString());
						break;
					default:
						break;
					}
				} else {
					obj = cm.getIfNull();
				}
				outRecord.set(j, obj);
			}
		}
		allRows.add(outRecord);
		}
		// removeAll then empties allRows, since data now holds every element of it, so the next
		// call starts from the newly fetched page only.
		data.clear();
		data.addAll(allRows);
		allRows.removeAll(data);
		
		return true;
	}

	@Override
	protected Map<String, Field<?>> getCalculatedFields() {
		return calculated;
	}

	@Override
	protected String[] getDefaultOrder() {
		return defaultOrder;
	}


	/**
	 * ArrayList.add throws IndexOutOfBoundsException when index is greater than the current size.
	 */
	protected void setGridColumns(int index, GridColumn element) {
		alGridColumns.add(index, element);
	}

	@Override
	public void dispose() {

	}

	/**
	 * Needs to be called before reload; the values are bound as they are in the JDBC totals
	 * queries and read with intValue in the jOOQ query.
	 */
	public void setFilter(BigDecimal year, BigDecimal month, BigDecimal prog, String type) {
		this.year = year;
		this.month = month;
		this.prog = prog;
		this.type = type;
	}

	@Override
	public boolean isDirty() {
		return false;
	}

}
