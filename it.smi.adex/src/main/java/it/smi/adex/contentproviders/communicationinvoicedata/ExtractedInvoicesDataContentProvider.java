/*
 * Supplies a JFace structured viewer with rows of extracted invoice data, read through jOOQ from
 * three tables. Each table is resolved to its library-qualified name and aliased by its short
 * name. The constructor fixes the left outer join between CGDTC00F and CGDTB00F, a map of named
 * column and derived SQL expressions, and the default sort, which the superclass reaches through
 * the overridden getters. Callers set the period filter and the two flags before a query is built.
 * A new viewer input then clears the shared selection set and reloads. CGDTD00F appears only in
 * correlated subqueries, never in the main join.
 */
package it.smi.adex.contentproviders.communicationinvoicedata;

import it.smi.adex.contentproviders.generics.GenericsContentProvider;
import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.palmax.org.jooq.datasources.TMatrix;
import it.smi.palmax.sqlutility.SqlLibrary;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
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

public class ExtractedInvoicesDataContentProvider extends GenericsContentProvider implements IStructuredContentProvider {

	/**
	 * Maps each short table name to its alias. getAlias looks names up here, so only the three
	 * names registered in the constructor resolve.
	 */
	private final HashMap<String, Table<?>> tables = new HashMap<String, Table<?>>();
	private final ArrayList<GridColumn> alGridColumns = new ArrayList<GridColumn>();

	private final Table<?> CGDTC00F;
	private final Table<?> CGDTB00F;
	private final Table<?> CGDTD00F;
	private final TMatrix matrix = new TMatrix();
	/**
	 * Named SQL expressions for the result columns, filled once in the constructor: some are plain
	 * columns, others are decode expressions or correlated counts.
	 */
	private final Map<String, Field<?>> calculated;
	private final String[] defaultOrder;
	/**
	 * The same set instance the caller passes in, not a copy, so both sides see the same
	 * selections. Its emptiness drives isDirty, and a non-null new input clears it.
	 */
	private final HashSet<SimpleRecord> elementSelect;
	
	/**
	 * Period filter written by setFilter. Year, month and prog must be non-null before
	 * getProviderQuery runs, because it calls intValue on them; intValue drops any fraction, so a
	 * month of 3.9 filters on 3.
	 */
	private BigDecimal year;
	private BigDecimal month;
	private String type; 
	private BigDecimal prog;
	/**
	 * Both flags start false, which selects rows whose MANUCC is neither X nor Y, with no anomaly
	 * condition.
	 */
	private boolean showSuspended;

	private boolean showAnomaly;
	
	public ExtractedInvoicesDataContentProvider(Metadata metadata, HashSet<SimpleRecord> elementSelect) throws SQLException {
		super(metadata);
		
		this.elementSelect = elementSelect;
		SqlLibrary lib = SqlLibrary.getInstance();
		// Each table is looked up by its library-qualified name but aliased by its short name, the
		// same key it gets in tables.
		CGDTC00F = Factory.table(lib.getFileLibraryName("CGDTC00F")).as("CGDTC00F");
		CGDTB00F = Factory.table(lib.getFileLibraryName("CGDTB00F")).as("CGDTB00F");
		CGDTD00F = Factory.table(lib.getFileLibraryName("CGDTD00F")).as("CGDTD00F");
		
		tables.put("CGDTC00F", CGDTC00F);
		tables.put("CGDTB00F", CGDTB00F);
		tables.put("CGDTD00F", CGDTD00F);
		
		// These five equalities form the ON condition for the left outer join in getProviderQuery.
		// A CGDTC00F row with no matching CGDTB00F row is still returned, with null CGDTB00F
		// columns.
		matrix.addEqual(CGDTC00F, "CONTCC", CGDTB00F, "CONTBB");
		matrix.addEqual(CGDTC00F, "ANNOCC", CGDTB00F, "ANNOBB");
		matrix.addEqual(CGDTC00F, "MESECC", CGDTB00F, "MESEBB");
		matrix.addEqual(CGDTC00F, "PROGCC", CGDTB00F, "PROGBB");
		matrix.addEqual(CGDTC00F, "TPIVCC", CGDTB00F, "TPIVBB");

		calculated = new HashMap<String, Field<?>>();
		// Constant column, always '0' in every row.
		calculated.put("FLSEL", Factory.val("0"));
		
		calculated.put("A_DOG", Factory.val("0"));
		
		calculated.put("ANNOCC", F("CGDTC00F", "ANNOCC", Double.class));
		calculated.put("MESECC", F("CGDTC00F", "MESECC", Double.class));
		calculated.put("TPIVCC", F("CGDTC00F", "TPIVCC", String.class));
		calculated.put("PROGCC", F("CGDTC00F", "PROGCC", Double.class));
		calculated.put("MANUCC", F("CGDTC00F", "MANUCC", String.class));
		
		calculated.put("STATCC", F("CGDTC00F", "STATCC", String.class));
		calculated.put("RETTCC", F("CGDTC00F", "RETTCC", String.class));
		calculated.put("CONTCC", F("CGDTC00F", "CONTCC", String.class));
		
		calculated.put("FRFOCC", F("CGDTC00F", "FRFOCC", String.class));
		calculated.put("CLFOBB", F("CGDTB00F", "CLFOBB", String.class));
		calculated.put("ANNUCC", F("CGDTC00F", "ANNUCC", Double.class));
		calculated.put("DTDCCC", F("CGDTC00F", "DTDCCC", Double.class));
		calculated.put("NDOCCC", F("CGDTC00F", "NDOCCC", String.class));
		calculated.put("DTRGCC", F("CGDTC00F", "DTRGCC", Double.class));
		calculated.put("TPGICC", F("CGDTC00F", "TPGICC", String.class));
		calculated.put("AAPRCC", F("CGDTC00F", "AAPRCC", String.class));
		calculated.put("NONPCC", F("CGDTC00F", "NONPCC", Double.class));
		calculated.put("NPROCC", F("CGDTC00F", "NPROCC", Double.class));
		calculated.put("IDFICC", F("CGDTC00F", "IDFICC", String.class));
		calculated.put("POSICC", F("CGDTC00F", "POSICC", Double.class));
		calculated.put("DOGACC", F("CGDTC00F", "DOGACC", String.class));
		
		calculated.put("ERROBB", F("CGDTB00F", "ERROBB", String.class));
		calculated.put("ERROCC", F("CGDTC00F", "ERROCC", String.class));
		calculated.put("STATBB", F("CGDTB00F", "STATBB", String.class));

		// Replaces the '0' put above: the result is 'A' when DOGACC is 'A', otherwise a single
		// space.
		calculated.put("A_DOG", Factory.decode().value(F("CGDTC00F", "DOGACC", String.class))
				.when("A", "A").otherwise(" "));
		
		// Replaces the plain DOGACC column with a flag. A single space gives '0' and any other
		// value gives '1', so 'A' gives '1'.
		calculated.put("DOGACC", Factory.decode().when(F("CGDTC00F", "DOGACC", String.class).notEqual(" "), Factory.val("1")).otherwise(Factory.val("0"))
		);		
		
		// Result is '1' when either status is 'A', checking STATCC first. For example, STATCC 'B'
		// with STATBB 'A' gives '1', and 'B' with 'C' gives '0'.
		calculated.put("ANOMALY", Factory.decode().value(F("CGDTC00F", "STATCC",String.class)).when("A","1").otherwise(
									Factory.decode().value(F("CGDTB00F", "STATBB",String.class)).when("A","1").otherwise("0")));
		
		// Result is '1' only when STATCC is 'I'.
		calculated.put("DOC_INV", Factory.decode().value(F("CGDTC00F", "STATCC",String.class)).when("I","1").otherwise("0"));

		// When CLFOBB is 'F', uses the first name set (DEN1BB, or NOM1BB and COG1BB), otherwise
		// the second set. An empty denomination falls back to the trimmed first and last parts
		// joined by one space. For example, CLFOBB 'C', DEN2BB '', NOM2BB 'AB ' and COG2BB ' CD'
		// give 'AB CD'.
		Field<String> descClifor = Factory.decode().value(F("CGDTB00F", "CLFOBB", String.class)).when("F",
				(Factory.decode().value(F("CGDTB00F", "DEN1BB", String.class)).when(
					"",
						F("CGDTB00F", "NOM1BB", String.class).trim().concat(" ").concat(
								F("CGDTB00F", "COG1BB", String.class).trim())).otherwise(
									F("CGDTB00F", "DEN1BB", String.class)))).otherwise(
										Factory.decode().value(F("CGDTB00F", "DEN2BB", String.class)).when(
												"",
												F("CGDTB00F", "NOM2BB", String.class).trim().concat(" ").concat(
														F("CGDTB00F", "COG2BB", String.class).trim())).otherwise(
															F("CGDTB00F", "DEN2BB", String.class)));
		
		calculated.put("DESC_CLIFOR", descClifor);
		
		// Picks CIS1BB when CLFOBB is 'F', otherwise CIS2BB. The empty-string branch returns the
		// same empty value, so the result equals the chosen column. PARTITA_IVA and COD_FISC below
		// follow the same pattern.
		Field<String> codIso = Factory.decode().value(F("CGDTB00F", "CLFOBB", String.class)).when("F",
				(Factory.decode().value(F("CGDTB00F", "CIS1BB", String.class)).when("","").otherwise(
					F("CGDTB00F", "CIS1BB", String.class)))).otherwise(
						Factory.decode().value(F("CGDTB00F", "CIS2BB", String.class)).when("","").otherwise(
								F("CGDTB00F", "CIS2BB", String.class)));
		
		calculated.put("COD_ISO", codIso);
		
		Field<String> partitaIva = Factory.decode().value(F("CGDTB00F", "CLFOBB", String.class)).when("F",
			(Factory.decode().value(F("CGDTB00F", "PIV1BB", String.class)).when("","").otherwise(
				F("CGDTB00F", "PIV1BB", String.class)))).otherwise(
						Factory.decode().value(F("CGDTB00F", "PIV2BB", String.class)).when("","").otherwise(
							F("CGDTB00F", "PIV2BB", String.class)));
		
		calculated.put("PARTITA_IVA", partitaIva);
		
		Field<String> codFisc = Factory.decode().value(F("CGDTB00F", "CLFOBB", String.class)).when("F",
				(Factory.decode().value(F("CGDTB00F", "CDF1BB", String.class)).when("","").otherwise(
					F("CGDTB00F", "CDF1BB", String.class)))).otherwise(
						Factory.decode().value(F("CGDTB00F", "CDF2BB", String.class)).when("","").otherwise(
								F("CGDTB00F", "CDF2BB", String.class)));
		
		calculated.put("COD_FISC", codFisc);
		
		// Exposes TPDCCC under the name TIPO_DOC.
		calculated.put("TIPO_DOC", F("CGDTC00F", "TPDCCC", String.class));
		
		// Replaces the raw RETTCC with '1' only when it equals 'S', else '0'.
		calculated.put("RETTCC", Factory.decode().when(F("CGDTC00F", "RETTCC", String.class).equal("S"), Factory.val("1")).otherwise(Factory.val("0"))
		);
		
		// Replaces the raw ANNUCC with '0' when it is zero and '1' otherwise, while ANNUCC_NUM
		// keeps the number. For example, ANNUCC 5 gives ANNUCC '1' and ANNUCC_NUM 5.
		calculated.put("ANNUCC", Factory.decode().when(F("CGDTC00F", "ANNUCC", Integer.class).equal(0), Factory.val("0")).otherwise(Factory.val("1"))
		);
		calculated.put("ANNUCC_NUM", F("CGDTC00F", "ANNUCC", Double.class));
		
		calculated.put("TOTACC", F("CGDTC00F", "TOTACC", Double.class));
		calculated.put("CDFRCC", F("CGDTC00F", "CDFRCC", String.class));
		calculated.put("CAUSCC", F("CGDTC00F", "CAUSCC", String.class));

		// Correlated scalar subquery: for each CGDTC00F row, it counts CGDTD00F rows with status
		// 'A' that match that row on year, month, TPIV, PROG, TPGI, AAPR, NONP and ANNU. Every
		// condition is ANDed, so a mismatch on any key excludes the detail row.
		Field<?> anomalyDdWork =  factory.selectCount().from(CGDTD00F).where(
				F(CGDTD00F.getName(), "ANNODD", Integer.class).eq(F(CGDTC00F.getName(), "ANNOCC",Integer.class))
				.and(F(CGDTD00F.getName(), "MESEDD", Integer.class).eq(F(CGDTC00F.getName(), "MESECC",Integer.class))
				.and(F(CGDTD00F.getName(), "TPIVDD", String.class).eq(F(CGDTC00F.getName(), "TPIVCC", String.class))
				.and(F(CGDTD00F.getName(), "PROGDD", Integer.class).eq(F(CGDTC00F.getName(), "PROGCC",Integer.class))
				.and(F(CGDTD00F.getName(), "TPGIDD", String.class).eq(F(CGDTC00F.getName(), "TPGICC",String.class)))
				.and(F(CGDTD00F.getName(), "AAPRDD", String.class).eq((F(CGDTC00F.getName(), "AAPRCC",String.class))))
				.and(F(CGDTD00F.getName(), "NONPDD", Integer.class).eq(F(CGDTC00F.getName(), "NONPCC",Integer.class)))
				.and(F(CGDTD00F.getName(), "ANNUDD", Integer.class).eq(F(CGDTC00F.getName(), "ANNUCC",Integer.class)))
				.and(F(CGDTD00F.getName(), "STATDD", String.class).eq(Factory.value("A",String.class))))))
		).asField();
		// ANOMALY_DD is a constant '0'; the real count is carried under ANOMALY_DD_WORK.
		calculated.put("ANOMALY_DD", Factory.val("0"));
		calculated.put("ANOMALY_DD_WORK", anomalyDdWork);
		// Same key match as the count above, but it counts detail rows whose NATUDD is 'N6'. The
		// header's own ESIGCC must also be 'S', so any header with another ESIGCC always gets 0.
		Field<?> anomalyDdWork2 =  factory.selectCount().from(CGDTD00F).where(
				F(CGDTD00F.getName(), "ANNODD", Integer.class).eq(F(CGDTC00F.getName(), "ANNOCC",Integer.class))
				.and(F(CGDTD00F.getName(), "MESEDD", Integer.class).eq(F(CGDTC00F.getName(), "MESECC",Integer.class))
				.and(F(CGDTD00F.getName(), "TPIVDD", String.class).eq(F(CGDTC00F.getName(), "TPIVCC", String.class))
				.and(F(CGDTD00F.getName(), "PROGDD", Integer.class).eq(F(CGDTC00F.getName(), "PROGCC",Integer.class))
				.and(F(CGDTD00F.getName(), "TPGIDD", String.class).eq(F(CGDTC00F.getName(), "TPGICC",String.class)))
				.and(F(CGDTD00F.getName(), "AAPRDD", String.class).eq((F(CGDTC00F.getName(), "AAPRCC",String.class))))
				.and(F(CGDTD00F.getName(), "NONPDD", Integer.class).eq(F(CGDTC00F.getName(), "NONPCC",Integer.class)))
				.and(F(CGDTD00F.getName(), "ANNUDD", Integer.class).eq(F(CGDTC00F.getName(), "ANNUCC",Integer.class)))
				.and(F(CGDTD00F.getName(), "NATUDD", String.class).eq(Factory.value("N6",String.class))
					.and(F(CGDTC00F.getName(), "ESIGCC",String.class).eq(Factory.value("S",String.class)))))))
		).asField();
		
		calculated.put("ANOMALY_DD_WORK2", anomalyDdWork2);
		
		calculated.put("TPINCC", F("CGDTC00F", "TPINCC", String.class));
		calculated.put("IDFOCC", F("CGDTC00F", "IDFOCC", String.class));
		calculated.put("POSOCC", F("CGDTC00F", "POSOCC", Double.class));
		calculated.put("NMFLCC", F("CGDTC00F", "NMFLCC", String.class));
		
		// Maps the ESIGCC code to a label: 'D' gives Differita, 'S' gives Split payment, and 'I'
		// or '' gives Immediata. Any other code, such as 'X', gives an empty string.
		calculated.put("ESIGCC", Factory.decode().when(F("CGDTC00F", "ESIGCC", String.class).equal("D"), Factory.val("Differita"))
									.when(F("CGDTC00F", "ESIGCC", String.class).equal("S"), Factory.val("Split payment"))
									.when(F("CGDTC00F", "ESIGCC", String.class).equal("I")
											.or(F("CGDTC00F", "ESIGCC", String.class).equal("")), Factory.val("Immediata"))
									.otherwise(Factory.val("")));		
		
		// Rows sort by CONTCC, then by DTDCCC within equal CONTCC.
		defaultOrder = new String[] { "CONTCC", "DTDCCC" };

		setDistinct(false);
		
	}

	
	@Override
	public void dispose() {
	}
	
	@Override
	public void inputChanged(final Viewer viewer, final Object oldInput, final Object newInput) {
		// A null input leaves the selections and the loaded records as they are.
		if (newInput == null)
			return;
		
		// Selections made against the old data are dropped before the records are reloaded.
		elementSelect.clear();
		reload();
	}

	@Override
	public Object[] getElements(final Object inputElement) {
		// The argument is ignored; the elements are the records the provider already holds.
		return getRecords().toArray();
	}
	
	@Override
	protected String getAlias(String tableName) {
		// An unknown name makes get return null, and the toString call then throws
		// NullPointerException.
		return tables.get(tableName).toString();
	}

	@Override
	protected SelectOrderByStep getProviderQuery(SelectSelectStep select) {
	
		SelectConditionStep s ;
		
		// Four branches come from the two flags. Every branch keeps the same join and the same
		// year, month, type and prog filter. showSuspended chooses MANUCC IN (X, Y) over NOT IN,
		// and showAnomaly adds the anomaly condition.
		if (showSuspended)
		{///CON sospese
			if (showAnomaly) 
			{///CON anomalie
				// A row counts as an anomaly when DOGACC, STATCC or the joined STATBB is 'A', or
				// when a CGDTD00F row with status 'A' exists for the filter period and this row's
				// TPGI, AAPR, NONP and ANNU. With no joined CGDTB00F row, STATBB is null, so that
				// test alone never matches.
				s =  select.from(CGDTC00F)
						.leftOuterJoin(CGDTB00F).on(matrix.get(CGDTC00F, CGDTB00F))
						.where(F(CGDTC00F.getName(),"ANNOCC",Integer.class).eq(year.intValue()))
						.and(F(CGDTC00F.getName(),"MESECC",Integer.class).eq(month.intValue()))
						.and(F(CGDTC00F.getName(),"TPIVCC",String.class).eq(type))
						.and(F(CGDTC00F.getName(),"PROGCC",Integer.class).eq(prog.intValue()))
						.and(F(CGDTC00F.getName(),"DOGACC",String.class).eq("A").
									or(F(CGDTC00F.getName(),"STATCC",String.class).eq("A")).
									or(F(CGDTB00F.getName(),"STATBB",String.class).eq("A")).
								orExists(
									factory.selectOne().from(CGDTD00F).where(
										F(CGDTD00F.getName(), "ANNODD", Integer.class).eq(year.intValue())
										.and(F(CGDTD00F.getName(), "MESEDD", Integer.class).eq(month.intValue())
										.and(F(CGDTD00F.getName(), "TPIVDD", String.class).eq(type))
										.and(F(CGDTD00F.getName(), "PROGDD", Integer.class).eq(prog.intValue()))
										.and(F(CGDTD00F.getName(), "TPGIDD", String.class).eq(F(CGDTC00F.getName(), "TPGICC",String.class)))
										.and(F(CGDTD00F.getName(), "AAPRDD", String.class).eq((F(CGDTC00F.getName(), "AAPRCC",String.class))))
										.and(F(CGDTD00F.getName(), "NONPDD", Integer.class).eq(F(CGDTC00F.getName(), "NONPCC",Integer.class)))
										.and(F(CGDTD00F.getName(), "ANNUDD", Integer.class).eq(F(CGDTC00F.getName(), "ANNUCC",Integer.class)))
										.and(F(CGDTD00F.getName(), "STATDD", String.class).eq("A"))))
											))
							.and(F(CGDTC00F.getName(),"MANUCC",String.class).in(new String[]{"X","Y"}));
					
			} else {
				// Suspended rows only, with no anomaly condition.
				s = 
							  select.from(CGDTC00F)
									.leftOuterJoin(CGDTB00F).on(matrix.get(CGDTC00F, CGDTB00F))
									.where(F(CGDTC00F.getName(),"ANNOCC",Integer.class).eq(year.intValue()))
									.and(F(CGDTC00F.getName(),"MESECC",Integer.class).eq(month.intValue()))
									.and(F(CGDTC00F.getName(),"TPIVCC",String.class).eq(type))
									.and(F(CGDTC00F.getName(),"PROGCC",Integer.class).eq(prog.intValue()))
									.and(F(CGDTC00F.getName(),"MANUCC",String.class).in(new String[]{"X","Y"})); 
			}
		} else {
			///SENZA  sospese
			if (showAnomaly)
			{///CON anomalie
				// Same anomaly condition as the suspended branch, restricted to MANUCC not in (X,
				// Y). Under SQL rules, a null MANUCC satisfies neither IN nor NOT IN, so such rows
				// appear in no branch.
				s =   select.from(CGDTC00F)
						.leftOuterJoin(CGDTB00F).on(matrix.get(CGDTC00F, CGDTB00F))
						.where(F(CGDTC00F.getName(),"ANNOCC",Integer.class).eq(year.intValue()))
						.and(F(CGDTC00F.getName(),"MESECC",Integer.class).eq(month.intValue()))
						.and(F(CGDTC00F.getName(),"TPIVCC",String.class).eq(type))
						.and(F(CGDTC00F.getName(),"PROGCC",Integer.class).eq(prog.intValue()))
						.and(F(CGDTC00F.getName(),"DOGACC",String.class).eq("A").
									or(F(CGDTC00F.getName(),"STATCC",String.class).eq("A")).
									or(F(CGDTB00F.getName(),"STATBB",String.class).eq("A")).
								orExists(
									factory.selectOne().from(CGDTD00F).where(
										F(CGDTD00F.getName(), "ANNODD", Integer.class).eq(year.intValue())
										.and(F(CGDTD00F.getName(), "MESEDD", Integer.class).eq(month.intValue())
										.and(F(CGDTD00F.getName(), "TPIVDD", String.class).eq(type))
										.and(F(CGDTD00F.getName(), "PROGDD", Integer.class).eq(prog.intValue()))
										.and(F(CGDTD00F.getName(), "TPGIDD", String.class).eq(F(CGDTC00F.getName(), "TPGICC",String.class)))
										.and(F(CGDTD00F.getName(), "AAPRDD", String.class).eq((F(CGDTC00F.getName(), "AAPRCC",String.class))))
										.and(F(CGDTD00F.getName(), "NONPDD", Integer.class).eq(F(CGDTC00F.getName(), "NONPCC",Integer.class)))
										.and(F(CGDTD00F.getName(), "ANNUDD", Integer.class).eq(F(CGDTC00F.getName(), "ANNUCC",Integer.class)))
										.and(F(CGDTD00F.getName(), "STATDD", String.class).eq("A"))))
											))
							.and(F(CGDTC00F.getName(),"MANUCC",String.class).notIn(new String[]{"X","Y"}));
			} 
			else 
			{///SENZA anomalie
				 // The default case: non-suspended rows for the period, without the anomaly
				 // condition.
				 s =   select.from(CGDTC00F)
							.leftOuterJoin(CGDTB00F).on(matrix.get(CGDTC00F, CGDTB00F))
							.where(F(CGDTC00F.getName(),"ANNOCC",Integer.class).eq(year.intValue()))
							.and(F(CGDTC00F.getName(),"MESECC",Integer.class).eq(month.intValue()))
							.and(F(CGDTC00F.getName(),"TPIVCC",String.class).eq(type))
							.and(F(CGDTC00F.getName(),"PROGCC",Integer.class).eq(prog.intValue()))
							.and(F(CGDTC00F.getName(),"MANUCC",String.class).notIn(new String[]{"X","Y"}));
					
				
			}
			
		}
		return s;		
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
		// The provider reports itself dirty as long as at least one record is selected.
		return !elementSelect.isEmpty();
	}

	protected void setGridColumns(int id, GridColumn element){
		// ArrayList.add at an index shifts later columns right and throws
		// IndexOutOfBoundsException when id exceeds the current size. Columns must therefore be
		// added with ids from 0 upward without gaps.
		alGridColumns.add(id, element);
	}
	
	public void setFilter(BigDecimal year, BigDecimal month, String type,
			BigDecimal prog) {
		// Only stores the values; nothing is reloaded here, so the new filter applies when the
		// query is next built.
		this.year=year;
		this.month  = month;
		this.type = type;
		this.prog = prog;
	}

	public void setFilterSuspended(boolean selection) {
		// Takes effect the next time getProviderQuery builds the query.
		this.showSuspended = selection;
	}


	public void setFilterAnomaly(boolean showAnomaly) {
		// Like the suspended flag, it is read only when the query is next built.
		this.showAnomaly=showAnomaly;
	}
	
}
