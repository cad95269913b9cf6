/*
 * Lists received electronic invoice rows for a JFace viewer by building a jOOQ query whose
 * execution and paging are left to the inherited GenericsContentProvider. The constructor resolves
 * each physical file to a library-qualified table aliased by its bare name, records the join
 * equalities between them in a TMatrix, and defines the calculated columns. getProviderQuery later
 * reads those equalities back to build a chain of left outer joins rooted at FTXCI00F, plus a
 * grouped subquery on FTXCQ00F. The selection set is owned by the caller and shared: it is cleared
 * whenever new input arrives, and isDirty reports whether it holds anything.
 */
package it.smi.adex.contentproviders.receivedElectronicInvoicesManagement;

import it.smi.adex.contentproviders.generics.GenericsContentProvider;
import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.enums.ReceivedElectronicInvoicesStatusInvoicesIntegratedEnum;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.palmax.org.jooq.datasources.TMatrix;
import it.smi.palmax.sqlutility.SqlLibrary;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.jooq.Comparator;
import org.jooq.Condition;
import org.jooq.Field;
import org.jooq.Record;
import org.jooq.SelectOrderByStep;
import org.jooq.SelectSelectStep;
import org.jooq.Table;
import org.jooq.TableLike;
import org.jooq.impl.Factory;

public class ReceivedElectronicInvoicesManagementContentProvider extends
		GenericsContentProvider implements IStructuredContentProvider {

	/**
	 * Keyed by the bare file name; getAlias resolves names only through this map, so only the ten
	 * names registered in the constructor can be looked up.
	 */
	private final HashMap<String, Table<?>> tables = new HashMap<String, Table<?>>();
	private final ArrayList<GridColumn> alGridColumns = new ArrayList<GridColumn>();
	/**
	 * Filled through addGreyElement and handed out as the same live set by getGreyMap, so callers
	 * see and change this provider's contents.
	 */
	private final HashSet<Object> gray = new HashSet<Object>();

	// tabelle da interrogare
	private final Table<?> FTXCF00F;
	private final Table<?> FTXCI00F;
	private final Table<?> CGPCO00F;
	private final Table<?> CGANA00F;
	private final Table<?> FTXCU00F;
	private final Table<?> FTFPE00F;
	private final Table<?> CGIGA00F;
	private final Table<?> FTPAI55F;
	private final Table<?> FTXCQ00F;
	/**
	 * Not resolved through the library because it names no physical file: it is the alias given to
	 * the derived table built in getProviderQuery, so its join equalities and the N6 field
	 * reference that subquery.
	 */
	private final Table<?> SUBQN6;

	/**
	 * Join conditions are registered here with addEqual and read back with get for each pair of
	 * tables joined in getProviderQuery.
	 */
	private final TMatrix matrix = new TMatrix();

	/**
	 * Keys are either a new column name such as INT_CONTO or a "TABLE.COLUMN" name whose raw value
	 * the expression stands in for.
	 */
	private final Map<String, Field<?>> calculated;

	// order by di default, impostato nella costruzione
	private final String[] defaultOrder;

	/**
	 * Owned by the caller and cleared here, so the caller's own reference must stay the same
	 * object for isDirty to reflect its selection.
	 */
	private final HashSet<SimpleRecord> elementSelect;

	/**
	 * Costruttore: definisce tabelle, relazioni e campi calcolati.
	 * 
	 * @param metadata
	 * @param elementSelect
	 */
	public ReceivedElectronicInvoicesManagementContentProvider(Metadata metadata,
			HashSet<SimpleRecord> elementSelect) {
		super(metadata);
		
		this.elementSelect = elementSelect;
		// Each alias equals the bare file name so that every F("FTXCF00F", ...) style reference
		// resolves against the aliased table whatever library the name maps to.
		SqlLibrary lib = SqlLibrary.getInstance();

		/**
		 * Alias di File Necessari
		 */
		FTXCF00F = Factory.table(lib.getFileLibraryName("FTXCF00F")).as(
				"FTXCF00F");
		FTXCI00F = Factory.table(lib.getFileLibraryName("FTXCI00F")).as(
				"FTXCI00F");
		CGPCO00F = Factory.table(lib.getFileLibraryName("CGPCO00F")).as(
				"CGPCO00F");
		CGANA00F = Factory.table(lib.getFileLibraryName("CGANA00F")).as(
				"CGANA00F");
		FTXCU00F = Factory.table(lib.getFileLibraryName("FTXCU00F")).as(
				"FTXCU00F");
		FTFPE00F = Factory.table(lib.getFileLibraryName("FTFPE00F")).as(
				"FTFPE00F");
		CGIGA00F = Factory.table(lib.getFileLibraryName("CGIGA00F")).as(
				"CGIGA00F");
		FTPAI55F = Factory.table(lib.getFileLibraryName("FTPAI55F")).as(
				"FTPAI55F");
		FTXCQ00F = Factory.table(lib.getFileLibraryName("FTXCQ00F")).as(
				"FTXCQ00F");

		SUBQN6 = Factory.table("SUBQN6").as("SUBQN6");

		/**
		 * Mapping delle tabelle nell'alias necessario
		 */
		tables.put("FTXCF00F", FTXCF00F);
		tables.put("FTXCI00F", FTXCI00F);
		tables.put("CGPCO00F", CGPCO00F);
		tables.put("CGANA00F", CGANA00F);
		tables.put("FTXCU00F", FTXCU00F);
		tables.put("FTFPE00F", FTFPE00F);
		tables.put("CGIGA00F", CGIGA00F);
		tables.put("FTPAI55F", FTPAI55F);
		tables.put("FTXCQ00F", FTXCQ00F);
		tables.put("SUBQN6", SUBQN6);

		/**
		 * Definizione delle relazioni tra le tabelle
		 */
		
		matrix.addEqual(FTXCI00F, "PROGID", FTXCF00F, "PROGID");
		matrix.addEqual(FTXCI00F, "CONTO", CGPCO00F, "CONTCP");
		matrix.addEqual(FTXCI00F, "CONTO", FTFPE00F, "CODCLI");
		matrix.addEqual(FTXCU00F, "PROGID", FTXCF00F, "PROGID");
		matrix.addEqual(FTXCU00F, "PROGFATT", FTXCF00F, "PROGFATT");
		matrix.addEqual(CGPCO00F, "CONTCP", CGANA00F, "CONTCA");
		matrix.addEqual(CGIGA00F, "PROGFPE", FTXCF00F, "PROGID");
		matrix.addEqual(CGIGA00F, "PROFATFPE", FTXCF00F, "PROGFATT");
		matrix.addEqual(CGIGA00F, "PROGFTE", FTPAI55F, "PROGID");
		matrix.addEqual(SUBQN6, "PROGID", FTXCF00F, "PROGID");
		matrix.addEqual(SUBQN6, "PROGFATT", FTXCF00F, "PROGFATT");

		/**
		 * Definizione campi calcolati di CALCULATED
		 */
		calculated = new HashMap<String, Field<?>>();
		// An empty DENOMCED falls back to the trimmed first and last name, e.g. DENOMCED '',
		// NOMECED 'A ', COGNOCED ' B' gives 'A B'; a NULL DENOMCED makes the test not true, so it
		// falls back as well.
		calculated
				.put("INT_CONTO",
						/*
						 * Expr: DECODE("FTXCI00F"."DENOMCED" <> '', "FTXCI00F"."DENOMCED", trim("FTXCI00F"."NOMECED") || ' ' || trim("FTXCI00F"."COGNOCED"))
						 */
						Factory.decode()
								.when(F("FTXCI00F", "DENOMCED", String.class)
										.notEqual(""),
										Factory.val(F("FTXCI00F", "DENOMCED", String.class)))
								.otherwise(
										F("FTXCI00F", "NOMECED", String.class)
												.trim()
												.concat(" ")
												.concat(F("FTXCI00F",
														"COGNOCED", String.class)
														.trim()))

				);

		// Forces 'A' when STATOF is 'A' or NULL (including when no FTXCF00F row joined) or when
		// DOWNLOAD is empty; e.g. STATOF 'X' with DOWNLOAD '' still yields 'A'.
		calculated
				.put("FTXCF00F.STATOF",
						/*
						 * Expr: DECODE("FTXCF00F"."STATOF" = 'A' OR
						 * "FTXCF00F"."STATOF" IS NULL OR
						 * "FTXCI00F"."DOWNLOAD" = '','A',"FTXCF00F"."STATOF"
						 */
						Factory.decode()
								.when(F("FTXCF00F", "STATOF", String.class)
										.equal("A")
										.or(F("FTXCF00F", "STATOF", String.class)
												.isNull())
										.or(F("FTXCI00F", "DOWNLOAD",
												String.class).equal("")), "A")
								.otherwise(
										F("FTXCF00F", "STATOF", String.class))

				);

		// This and the next two expressions turn NULL, including a missing left-joined row, into
		// an empty string so the column never shows NULL.
		calculated
				.put("CGPCO00F.DSCOCP",
						/*
						 * Expr: DECODE("CGPCO00F"."DSCOCP"IS NULL,'',
						 * "CGPCO00F"."DSCOCP")
						 */
						Factory.decode()
								.when(F("CGPCO00F", "DSCOCP", String.class)
										.isNull(), "")
								.otherwise(
										F("CGPCO00F", "DSCOCP", String.class))

				);

		calculated
				.put("FTFPE00F.TAGS",
						/*
						 * Expr: DECODE("FTFPE00F"."TAGS"IS NULL,'',
						 * "FTFPE00F"."TAGS")
						 */
						Factory.decode()
								.when(F("FTFPE00F", "TAGS", String.class)
										.isNull(), "")
								.otherwise(
										F("FTFPE00F", "TAGS", String.class))

				);

		calculated
				.put("FTFPE00F.CONTOXPIVA",
						/*
						 * Expr: DECODE("FTFPE00F"."CONTOXPIVA"IS NULL,'',
						 * "FTFPE00F"."CONTOXPIVA")
						 */
						Factory.decode()
								.when(F("FTFPE00F", "CONTOXPIVA", String.class)
										.isNull(), "")
								.otherwise(
										F("FTFPE00F", "CONTOXPIVA",
												String.class))

				);

		
		// The joined FTXCU00F is a distinct PROGID/PROGFATT projection, so a NULL PROGID here
		// means no matching row and gives 0; several rows for one pair still give one joined row.
		calculated.put(
				"PRESENZA_ALLEGATI",
				Factory.decode()
						.when(F("FTXCU00F", "PROGID", String.class).isNull(),
								Factory.val(0))
						.otherwise(Factory.val(1))
						

		);

		// NULL and empty ALLPRT both count as absent and give 0; any other value gives 1.
		calculated
		.put("FTXCF00F.ALLPRT",
				/*
				 * FTXCF00F.ALLPRT
				 */
				Factory.decode()
						.when(F("FTXCF00F", "ALLPRT", String.class)
								.isNull().or(F("FTXCF00F", "ALLPRT", String.class).eq("")), Factory.val(0))
						.otherwise(Factory.val(1))
						

		);

		// Only the exact value 'R' gives 1; NULL and every other value give 0.
		calculated.put("FTXCI00F.FLFORGAL",
				Factory.decode().when(F("FTXCI00F", "FLFORGAL", String.class).eq("R"), Factory.val(1)).
				otherwise(Factory.val(0)));

		// These five turn a NULL classification, including a missing CGANA00F row, into an empty
		// string.
		calculated.put("CGANA00F.CLA1CA",
				Factory.coalesce(F("CGANA00F", "CLA1CA", String.class), Factory.val("")));
		calculated.put("CGANA00F.CLA2CA",
				Factory.coalesce(F("CGANA00F", "CLA2CA", String.class), Factory.val("")));
		calculated.put("CGANA00F.CLA3CA",
				Factory.coalesce(F("CGANA00F", "CLA3CA", String.class), Factory.val("")));
		calculated.put("CGANA00F.CLA4CA",
				Factory.coalesce(F("CGANA00F", "CLA4CA", String.class), Factory.val("")));
		calculated.put("CGANA00F.CLA5CA",
				Factory.coalesce(F("CGANA00F", "CLA5CA", String.class), Factory.val("")));

		// 1 only when both the country and the code identifiers of the CED and CES parties are
		// equal; a NULL in any of the four makes the test not true, giving 0.
		calculated.put("SELF_INVOICE", 
				Factory
					.decode()
						.when(F("FTXCI00F", "IDPAECED", String.class).equal(F("FTXCI00F", "IDPAECES", String.class)).
								and(F("FTXCI00F", "IDCODCED", String.class).equal(F("FTXCI00F", "IDCODCES", String.class))), 
								Factory.val(1))
							.otherwise(Factory.val(0)));

		// Needs the TER identifiers to match the CES ones on both parts and SOGGEMIT to be 'CC';
		// any failing or NULL comparison gives 0.
		calculated.put("ISSUED_FOR_THIRD_PARTIES", 
				Factory
					.decode()
						.when(F("FTXCI00F", "IDPAETER", String.class).equal(F("FTXCI00F", "IDPAECES", String.class)).
								and(F("FTXCI00F", "IDCODTER", String.class).equal(F("FTXCI00F", "IDCODCES", String.class))).
								and(F("FTXCI00F", "SOGGEMIT", String.class).equal("CC")), 
								Factory.val(1))
							.otherwise(Factory.val(0)));
		
		// N6 is NULL when the invoice has no row in the grouped subquery, so coalescing to 0 makes
		// the test false rather than unknown; the condition is shared by the two fields below.
		final Condition isReverseCharge = Factory.coalesce(F(SUBQN6.getName(), "N6", BigDecimal.class), Factory.val(0)).greaterThan(BigDecimal.ZERO);
		
		calculated.put("REVERSE_CHARGE", 
				Factory
					.decode()
					.when(isReverseCharge,
							Factory.val(1))
					.otherwise(Factory.val(0))
				
				);
		
		
		// The activation date is read from settings once, here, so a change takes effect only in a
		// newly built provider. Inside the date window, a NULL STATOTRAS (also when no FTPAI55F
		// row joined) or 'X' means DaIntegrare, 'T' Estratta, A/V/G/Z/M Inviata, 'R' Rifiutata,
		// and anything else Default, as is every row outside the window.
		calculated.put("INTEGRATION_REVERSE"
				,
				Factory.decode()
				.when(isReverseCharge.and(F(FTXCI00F.getName(), "DATARICE", BigDecimal.class).compare(Comparator.GREATER_OR_EQUAL, SettingsUtils.getInstance().getActivationDateReverseInvoices())), 
						Factory.decode()
							.when(
								F(FTPAI55F.getName(), "STATOTRAS", String.class).isNull().or(F(FTPAI55F.getName(), "STATOTRAS", String.class).eq("X")), 
								ReceivedElectronicInvoicesStatusInvoicesIntegratedEnum.DaIntegrare.getValue())
							.when(
								F(FTPAI55F.getName(), "STATOTRAS", String.class).eq("T"), 
								ReceivedElectronicInvoicesStatusInvoicesIntegratedEnum.Estratta.getValue())
							.when(
								F(FTPAI55F.getName(), "STATOTRAS", String.class).in("A","V","G","Z","M"), 
								ReceivedElectronicInvoicesStatusInvoicesIntegratedEnum.Inviata.getValue())
							.when(
								F(FTPAI55F.getName(), "STATOTRAS", String.class).eq("R"), 
								ReceivedElectronicInvoicesStatusInvoicesIntegratedEnum.Rifiutata.getValue())
							.otherwise(ReceivedElectronicInvoicesStatusInvoicesIntegratedEnum.Default.getValue())
								)
						.otherwise(ReceivedElectronicInvoicesStatusInvoicesIntegratedEnum.Default.getValue())
				);
		
		/**
		 * Definizione order by di default
		 */
		defaultOrder = new String[] { "FTXCI00F.PROGID" };

		setDistinct(false);
	}

	@Override
	public void dispose() {
	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		// A null input leaves both the selection and the loaded records as they were.
		if (newInput == null)
			return;

		// Clearing before reload drops selections of records from the previous input, so isDirty
		// becomes false.
		this.elementSelect.clear();
		reload();

	}

	@Override
	public Object[] getElements(Object inputElement) {
		return getRecords().toArray();
	}

	@Override
	protected String getAlias(String table) {
		return tables.get(table).toString();
	}

	@Override
	protected SelectOrderByStep getProviderQuery(SelectSelectStep select) {

		// righe con natura N6, imponibile diverso da zero e IVA a zero, per fattura
		final Table<Record> subTableForN6 =  
				factory.select(
						F("FTXCQ00F", "PROGID", BigDecimal.class),
						F("FTXCQ00F", "PROGFATT", BigDecimal.class),
						Factory.count().as("N6"))
						.from(FTXCQ00F)
						.where(F("FTXCQ00F", "NATURATOT", String.class).eq("N6")
								.and(F("FTXCQ00F", "IMPOIMPO", BigDecimal.class).compare(Comparator.NOT_EQUALS, BigDecimal.ZERO))
								.and(F("FTXCQ00F", "IVATOT", BigDecimal.class).compare(Comparator.EQUALS, BigDecimal.ZERO)))
						.groupBy(F("FTXCQ00F", "PROGID", BigDecimal.class),F("FTXCQ00F", "PROGFATT", BigDecimal.class))
						.asTable(SUBQN6.getName())
			;
		
		
		
		// All joins are outer so every FTXCI00F row survives unmatched lookups, and each join
		// comes after the table its condition uses (FTPAI55F after CGIGA00F, CGANA00F after
		// CGPCO00F). The filter keeps a row only when the FTXCF00F match is absent or has the same
		// PROGID, and when CGIGA00F has no PROGFTE or an empty STOR.
		return select
				// from
				.from(FTXCI00F)
				.leftOuterJoin(FTXCF00F)
				.on(matrix.get(FTXCI00F, FTXCF00F))
				.leftOuterJoin(subTableForN6)
				.on(matrix.get(SUBQN6, FTXCF00F))
				.leftOuterJoin(CGIGA00F)
				.on(matrix.get(CGIGA00F, FTXCF00F))
				// matrice join status invoice integration
				.leftOuterJoin(FTPAI55F)
				.on(matrix.get(CGIGA00F, FTPAI55F))
				// matrici join per conto
				.leftOuterJoin(CGPCO00F)
				.on(matrix.get(FTXCI00F, CGPCO00F))
				.leftOuterJoin(CGANA00F)
				.on(matrix.get(CGPCO00F, CGANA00F))
				.leftOuterJoin(FTFPE00F)
				.on(matrix.get(FTXCI00F, FTFPE00F))
				// matrice per allegati
				.leftOuterJoin(factory
						.selectDistinct(
								F("FTXCU00F", "PROGID", String.class),
								F("FTXCU00F", "PROGFATT", String.class))
						.from(FTXCU00F).asTable("FTXCU00F"))
				.on(matrix.get(FTXCU00F, FTXCF00F))
				.where(F(FTXCF00F.getName(), "PROGID", String.class)
						.isNull()
						.or(F(FTXCI00F.getName(), "PROGID", String.class)
								.eq(F(FTXCF00F.getName(), "PROGID", String.class)))
						.and(F(CGIGA00F.getName(), "PROGFTE", BigDecimal.class)
								.isNull().or(F(CGIGA00F.getName(), "STOR", String.class).eq(""))));
		
		
	}

	// Indica a GenericsContentProvider le extra colonne che devono essere
	// considerate,
	// perchè provenienti da campi calcolati
	@Override
	protected Map<String, Field<?>> getCalculatedFields() {
		// Returns the same map built in the constructor, so its keys decide which columns the
		// superclass replaces or adds.
		return calculated;
	}

	@Override
	protected String[] getDefaultOrder() {
		return defaultOrder;
	}

	@Override
	protected Object[] getDefaultOrder2() {
		return new Object[] { "FTXCI00F.PROGID", false };
	}

	@Override
	public boolean isDirty() {
		// True while the caller's shared selection set holds at least one record.
		return !elementSelect.isEmpty();
	}

	protected void setGridColumns(int index, GridColumn element) {
		// Inserts at the given position, shifting later columns, so an index larger than the
		// current count throws IndexOutOfBoundsException.
		alGridColumns.add(index, element);
	}

	public void addGreyElement(Object element) {
		this.gray.add(element);
	}

	public HashSet<Object> getGreyMap() {
		return gray;
	}

}
