/*
 * Builds the jOOQ query behind a grid of received electronic invoices. The constructor gives each
 * table an alias, registers join column pairs in a TMatrix and prepares derived SQL expressions
 * keyed by column name. getProviderQuery starts from FTXCI00F and left-joins the other tables on
 * those registered pairs. It also joins an N6 aggregate subquery and five copies of BABCN00F, then
 * filters rows by the current user's rules. The superclass calls back for aliases, calculated
 * fields and default order, and inputChanged clears the caller's selection set before reloading.
 */
package it.smi.adex.contentproviders.receivedElectronicInvoicesManagement;

import static java.math.BigDecimal.ZERO;
import static org.jooq.Comparator.EQUALS;
import static org.jooq.Comparator.GREATER_OR_EQUAL;
import static org.jooq.Comparator.NOT_EQUALS;
import static org.jooq.impl.Factory.coalesce;
import static org.jooq.impl.Factory.concat;
import static org.jooq.impl.Factory.decode;
import static org.jooq.impl.Factory.table;
import static org.jooq.impl.Factory.val;

import it.smi.adex.contentproviders.generics.GenericsContentProvider;
import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.enums.ReceivedElectronicInvoicesStatusInvoicesIntegratedEnum;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.palmax.connection.ConnectionFactory;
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
import org.jooq.Condition;
import org.jooq.Field;
import org.jooq.Record;
import org.jooq.SelectOnConditionStep;
import org.jooq.SelectOrderByStep;
import org.jooq.SelectSelectStep;
import org.jooq.Table;
import org.jooq.impl.Factory;

public class ReceivedElectronicInvoicesManagementSAPContentProvider extends GenericsContentProvider implements
		IStructuredContentProvider {

	/**
	 * Maps each table name to its aliased Table for getAlias; a name never put here makes getAlias
	 * throw a NullPointerException.
	 */
	private final HashMap<String, Table<?>> tables = new HashMap<String, Table<?>>();
	private final ArrayList<GridColumn> alGridColumns = new ArrayList<GridColumn>();
	/**
	 * Objects added through addGreyElement; getGreyMap returns this same set, not a copy.
	 */
	private final HashSet<Object> gray = new HashSet<Object>();

	private final Table<?> FTXCF00F;
	private final Table<?> FTXCI00F;
	private final Table<?> FTXCU00F;
	private final Table<?> FTFPE00F;
	private final Table<?> CGIGA00F;
	private final Table<?> FTPAI55F;
	private final Table<?> FTXCQ00F; // usato per calcolare se almeno una riga
										// nel quadro ivat č indetraibile
	private final Table<?> SUBQN6; // sotto inseme di FTXCQ00F
	private final Table<?> BDITT00F;
	private final Table<?> GOFFE00F;
	
	/**
	 * BABCN00F and its four numbered aliases all point at one library file, so that it can be
	 * left-joined five times with different conditions.
	 */
	private final Table<?> BABCN00F;
	private final Table<?> BABCN00F1;
	private final Table<?> BABCN00F2;
	private final Table<?> BABCN00F3;
	private final Table<?> BABCN00F4;
	
	

	/**
	 * Holds the column equality pairs registered in the constructor; getProviderQuery asks it for
	 * the ON condition between two tables, so every pair used there must be registered first.
	 */
	private final TMatrix matrix = new TMatrix();

	/**
	 * Derived SQL expressions keyed by the column name they stand for, handed to the superclass
	 * through getCalculatedFields.
	 */
	private final Map<String, Field<?>> calculated;

	private final String[] defaultOrder;

	/**
	 * Selection set passed in by the caller and kept by reference: inputChanged clears it and
	 * isDirty reads it.
	 */
	private final HashSet<SimpleRecord> elementSelect;

	public ReceivedElectronicInvoicesManagementSAPContentProvider(Metadata metadata, HashSet<SimpleRecord> elementSelect) {

		super(metadata);
		this.elementSelect = elementSelect;

		SqlLibrary lib = SqlLibrary.getInstance();

		// Each table is aliased to its bare file name, so the names used in column references and
		// in the tables map match the alias in the SQL.
		FTXCF00F = table(lib.getFileLibraryName("FTXCF00F")).as("FTXCF00F");
		FTXCI00F = table(lib.getFileLibraryName("FTXCI00F")).as("FTXCI00F");
		FTXCU00F = table(lib.getFileLibraryName("FTXCU00F")).as("FTXCU00F");
		FTFPE00F = table(lib.getFileLibraryName("FTFPE00F")).as("FTFPE00F");
		CGIGA00F = table(lib.getFileLibraryName("CGIGA00F")).as("CGIGA00F");
		FTPAI55F = table(lib.getFileLibraryName("FTPAI55F")).as("FTPAI55F");
		FTXCQ00F = table(lib.getFileLibraryName("FTXCQ00F")).as("FTXCQ00F");
		// SUBQN6 is not looked up in the library because it names the derived table built in
		// getProviderQuery with asTable(SUBQN6.getName()).
		SUBQN6 = table("SUBQN6").as("SUBQN6");
		BDITT00F = table(lib.getFileLibraryName("BDITT00F")).as("BDITT00F");
		GOFFE00F = table(lib.getFileLibraryName("GOFFE00F")).as("GOFFE00F");
		BABCN00F = table(lib.getFileLibraryName("BABCN00F")).as("BABCN00F");
		BABCN00F1 = table(lib.getFileLibraryName("BABCN00F")).as("BABCN00F1");
		BABCN00F2 = table(lib.getFileLibraryName("BABCN00F")).as("BABCN00F2");
		BABCN00F3 = table(lib.getFileLibraryName("BABCN00F")).as("BABCN00F3");
		BABCN00F4 = table(lib.getFileLibraryName("BABCN00F")).as("BABCN00F4");
		
		tables.put("FTXCF00F", FTXCF00F);
		tables.put("FTXCI00F", FTXCI00F);
		tables.put("FTXCU00F", FTXCU00F);
		tables.put("FTFPE00F", FTFPE00F);
		tables.put("CGIGA00F", CGIGA00F);
		tables.put("FTPAI55F", FTPAI55F);
		tables.put("FTXCQ00F", FTXCQ00F);
		tables.put("SUBQN6", SUBQN6);
		tables.put("BDITT00F", BDITT00F);
		tables.put("GOFFE00F", GOFFE00F);
		tables.put("BABCN00F", BABCN00F);
		tables.put("BABCN00F1", BABCN00F1);
		tables.put("BABCN00F2", BABCN00F2);
		tables.put("BABCN00F3", BABCN00F3);
		tables.put("BABCN00F4", BABCN00F4);
		
		// Join pairs: invoice header to file row, account to FTFPE00F.CODCLI, attachments and
		// CGIGA00F to the file row by PROGID/PROGFATT, CGIGA00F to FTPAI55F, N6 counts to the file
		// row, and company code to BDITT00F.
		matrix.addEqual(FTXCI00F, "PROGID", FTXCF00F, "PROGID");
		matrix.addEqual(FTXCI00F, "CONTO", FTFPE00F, "CODCLI");
		matrix.addEqual(FTXCU00F, "PROGID", FTXCF00F, "PROGID");
		matrix.addEqual(FTXCU00F, "PROGFATT", FTXCF00F, "PROGFATT");
		matrix.addEqual(CGIGA00F, "PROGFPE", FTXCF00F, "PROGID");
		matrix.addEqual(CGIGA00F, "PROFATFPE", FTXCF00F, "PROGFATT");
		matrix.addEqual(CGIGA00F, "PROGFTE", FTPAI55F, "PROGID");
		matrix.addEqual(SUBQN6, "PROGID", FTXCF00F, "PROGID");
		matrix.addEqual(SUBQN6, "PROGFATT", FTXCF00F, "PROGFATT");
		matrix.addEqual(BDITT00F, "DICOD", FTXCI00F, "CDDITTA");
		
		//gestione alberatura
		matrix.addEqual(BABCN00F, "ACAZI", FTXCI00F, "CDDITTA");
		// Every BABCN00F alias matches ACAZI against the invoice company; getProviderQuery adds
		// the per-alias rule conditions on top.
		matrix.addEqual(BABCN00F1, "ACAZI", FTXCI00F, "CDDITTA");
		matrix.addEqual(BABCN00F2, "ACAZI", FTXCI00F, "CDDITTA");
		matrix.addEqual(BABCN00F3, "ACAZI", FTXCI00F, "CDDITTA");
		matrix.addEqual(BABCN00F4, "ACAZI", FTXCI00F, "CDDITTA");
		
		calculated = new HashMap<String, Field<?>>();
		// Uses DENOMCED when it is not empty, otherwise trimmed NOMECED, a space and trimmed
		// COGNOCED; for example an empty DENOMCED with "X " and " Y" gives "X Y".
		calculated.put("INT_CONTO", decode()
				.when(F("FTXCI00F", "DENOMCED", String.class).notEqual(""), val(F("FTXCI00F", "DENOMCED", String.class)))
				.otherwise(
						F("FTXCI00F", "NOMECED", String.class).trim().concat(" ")
								.concat(F("FTXCI00F", "COGNOCED", String.class).trim())));

		// Reports "A" when STATOF is "A" or NULL (no FTXCF00F match) or when FTXCI00F.DOWNLOAD is
		// empty; otherwise the stored STATOF.
		calculated.put("FTXCF00F.STATOF", decode()
				.when(F("FTXCF00F", "STATOF", String.class).equal("A").or(F("FTXCF00F", "STATOF", String.class).isNull())
						.or(F("FTXCI00F", "DOWNLOAD", String.class).equal("")), "A")
				.otherwise(F("FTXCF00F", "STATOF", String.class)));

		// Turns the NULL from an unmatched FTFPE00F join into an empty string.
		calculated.put("FTFPE00F.CONTOXPIVA",
				decode().when(F("FTFPE00F", "CONTOXPIVA", String.class).isNull(), "").otherwise(F("FTFPE00F", "CONTOXPIVA", String.class)));

		// 1 when the distinct FTXCU00F subquery matched the invoice, else 0; because that subquery
		// is distinct on PROGID/PROGFATT, many attachment rows still count as one match.
		calculated.put("PRESENZA_ALLEGATI", decode().when(F("FTXCU00F", "PROGID", String.class).isNull(), val(0))
				.otherwise(val(1)));

		// 0 for a NULL or empty ALLPRT, 1 for any other value.
		calculated.put("FTXCF00F.ALLPRT",
				decode().when(F("FTXCF00F", "ALLPRT", String.class).isNull().or(F("FTXCF00F", "ALLPRT", String.class).eq("")), val(0))
						.otherwise(val(1)));
		
		// 1 only when FLFORGAL is exactly "R".
		calculated.put("FTXCI00F.FLFORGAL", decode().when(F("FTXCI00F", "FLFORGAL", String.class).eq("R"), val(1)).otherwise(val(0)));
		
		// 1 when both the country and code pairs of the two parties are equal; a NULL on either
		// side makes the comparison not true, so the result is 0.
		calculated.put("SELF_INVOICE", decode().when(F("FTXCI00F", "IDPAECED", String.class).equal(F("FTXCI00F", "IDPAECES", String.class))
				.and(F("FTXCI00F", "IDCODCED", String.class).equal(F("FTXCI00F", "IDCODCES", String.class))), val(1)).otherwise(val(0)));
		
		// Like SELF_INVOICE but compares the third-party pair with the IDPAECES/IDCODCES pair and
		// also needs SOGGEMIT "CC".
		calculated.put("ISSUED_FOR_THIRD_PARTIES", decode().when(F("FTXCI00F", "IDPAETER", String.class).equal(F("FTXCI00F", "IDPAECES", String.class))
				.and(F("FTXCI00F", "IDCODTER", String.class).equal(F("FTXCI00F", "IDCODCES", String.class)))
				.and(F("FTXCI00F", "SOGGEMIT", String.class).equal("CC")), val(1)).otherwise(val(0)));
		
		
		// N6 is the per-invoice count from the SUBQN6 derived table; coalesce turns a missing
		// match into 0, so the condition holds when at least one qualifying FTXCQ00F line exists.
		Condition isReverseCharge = coalesce(F(SUBQN6.getName(), "N6", BigDecimal.class), val(0)).greaterThan(ZERO);
		calculated.put("REVERSE_CHARGE", decode().when(isReverseCharge, val(1)).otherwise(val(0)));
		
		// The activation date is read once, here. Only reverse-charge invoices received on or
		// after it are mapped by FTPAI55F.STATOTRAS: NULL or "X" to DaIntegrare, "T" to Estratta,
		// "A"/"V"/"G"/"Z"/"M" to Inviata, "R" to Rifiutata, anything else to Default. Every other
		// invoice also gets Default.
		calculated.put("INTEGRATION_REVERSE", decode().when(isReverseCharge.and(F(FTXCI00F.getName(), "DATARICE", BigDecimal.class).compare(GREATER_OR_EQUAL, SettingsUtils.getInstance().getActivationDateReverseInvoices())), 
			decode()
			.when(F(FTPAI55F.getName(), "STATOTRAS", String.class).isNull().or(F(FTPAI55F.getName(), "STATOTRAS", String.class).eq("X")), ReceivedElectronicInvoicesStatusInvoicesIntegratedEnum.DaIntegrare.getValue())
			.when(F(FTPAI55F.getName(), "STATOTRAS", String.class).eq("T"), ReceivedElectronicInvoicesStatusInvoicesIntegratedEnum.Estratta.getValue())
			.when(F(FTPAI55F.getName(), "STATOTRAS", String.class).in("A", "V", "G", "Z", "M"), ReceivedElectronicInvoicesStatusInvoicesIntegratedEnum.Inviata.getValue())
			.when(F(FTPAI55F.getName(), "STATOTRAS", String.class).eq("R"), ReceivedElectronicInvoicesStatusInvoicesIntegratedEnum.Rifiutata.getValue())
			.otherwise(ReceivedElectronicInvoicesStatusInvoicesIntegratedEnum.Default.getValue()))
			.otherwise(ReceivedElectronicInvoicesStatusInvoicesIntegratedEnum.Default.getValue()));
		
		// gestione dell'ordinamento di default nel caso in cui non siano state
		// individuate altre colonne per l'ordinamento
		defaultOrder = new String[] { "FTXCI00F.PROGID" };
		
		// The BABCN00F joins can return one invoice more than once, for example when BABCN00F4
		// matches both a row for the current user and an "*ALL" row; distinct is requested for
		// that reason.
		setDistinct(true);
	}

	@Override
	public void dispose() {
	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		// A null input leaves both the selection and the loaded records untouched.
		if (newInput == null) return;
		elementSelect.clear();
		reload();
	}

	@Override
	public Object[] getElements(Object inputElement) {
		return getRecords().toArray();
	}

	@Override
	protected String getAlias(String tableName) {
		return tables.get(tableName).toString();
	}

	@Override
	protected SelectOrderByStep getProviderQuery(SelectSelectStep select) {
		
		// Upper-cased before the rule joins compare it with BABCN00F.ACUTE.
		String currentUser = ConnectionFactory.getInstance().getDefaultConnection().getCurrentUser().toUpperCase();
		
		// trova quali elettroniche hanno linee indetraibili (natura N6)
		@SuppressWarnings({ "unchecked", "rawtypes" })
		Table<Record> subTableForN6 = factory.select(F("FTXCQ00F", "PROGID", BigDecimal.class), F("FTXCQ00F", "PROGFATT", BigDecimal.class), Factory.count().as("N6"))
			.from(FTXCQ00F)
			.where(F("FTXCQ00F", "NATURATOT", String.class).eq("N6")
			.and(F("FTXCQ00F", "IMPOIMPO", BigDecimal.class).compare(NOT_EQUALS, BigDecimal.ZERO))
			.and(F("FTXCQ00F", "IVATOT", BigDecimal.class).compare(EQUALS, BigDecimal.ZERO))).groupBy(F("FTXCQ00F", "PROGID", BigDecimal.class), F("FTXCQ00F", "PROGFATT", BigDecimal.class))
			.asTable(SUBQN6.getName());
		
		// SUBQN6 counts FTXCQ00F lines per PROGID/PROGFATT that have NATURATOT "N6", a non-zero
		// IMPOIMPO and a zero IVATOT. FTXCF00F is joined before SUBQN6 and CGIGA00F because their
		// ON conditions reference it, and CGIGA00F comes before FTPAI55F for the same reason.
		SelectOnConditionStep queryOfExtractionData = select.from(FTXCI00F).leftOuterJoin(FTXCF00F).on(matrix.get(FTXCI00F, FTXCF00F)).
			leftOuterJoin(subTableForN6).on(matrix.get(SUBQN6, FTXCF00F)).
			leftOuterJoin(CGIGA00F).on(matrix.get(CGIGA00F, FTXCF00F)).
			leftOuterJoin(FTPAI55F).on(matrix.get(CGIGA00F, FTPAI55F));
		
			// The returned step is discarded here and below, so each later join relies on the step
			// object adding it to the same query. GOFFE00F is matched on OFCOD equal to two spaces
			// followed by CONTO, the same company and OFTIP "F", without using the matrix.
			queryOfExtractionData.leftOuterJoin(GOFFE00F).on(
				F(GOFFE00F.getName(), "OFCOD", String.class).equal(Factory.concat("  ").concat(F(FTXCI00F.getName(), "CONTO", String.class)))
				.and(F(GOFFE00F.getName(), "OFAZI", String.class).equal(F(FTXCI00F.getName(), "CDDITTA", String.class)))
				.and(F(GOFFE00F.getName(), "OFTIP", String.class).eq(val("F"))));
	
			// FTFPE00F is joined through CONTO/CODCLI and BDITT00F through the company code.
			queryOfExtractionData.leftOuterJoin(FTFPE00F).on(matrix.get(FTXCI00F, FTFPE00F)).
			leftOuterJoin(BDITT00F).on(matrix.get(BDITT00F, FTXCI00F));
			
			// Aliased FTXCU00F so that the matrix pair and PRESENZA_ALLEGATI resolve against this
			// distinct subquery instead of the raw table.
			queryOfExtractionData.leftOuterJoin(factory.selectDistinct(F("FTXCU00F", "PROGID", String.class), F("FTXCU00F", "PROGFATT", String.class))
					.from(FTXCU00F)
					.asTable("FTXCU00F"))
					.on(matrix.get(FTXCU00F, FTXCF00F));
			
			//join per gestione alberatura: regole dell'utente corrente o di tutti gli utenti
			queryOfExtractionData.leftOuterJoin(BABCN00F4)
			.on(matrix.get(BABCN00F4, FTXCI00F)
			.and(F(BABCN00F4.getName(), "ACUTE", String.class).eq(currentUser).or(F(BABCN00F4.getName(), "ACUTE", String.class).eq("*ALL"))));
			
			// "ACCOM" č presente in FTXCF.TAGSDOC ed č applicato all'utente corrente
			queryOfExtractionData.leftOuterJoin(BABCN00F)
			.on(matrix.get(BABCN00F, FTXCI00F)
			.and(F(BABCN00F.getName(), "ACCOM", String.class).notEqual(""))
			.and(F(FTXCF00F.getName(), "TAGSDOC", String.class).like(concat("%").concat(F(BABCN00F.getName(), "ACCOM", String.class).trim().concat(";%"))))
			.and(F(BABCN00F.getName(), "ACUTE", String.class).eq(currentUser))
			.and(F(BABCN00F.getName(), "ACTPA", String.class).equal("M")));
	
			// "ACCOM" č presente in FTXCF.TAGSDOC ed č applicato a tutti gli utenti
			queryOfExtractionData.leftOuterJoin(BABCN00F1)
			.on(matrix.get(BABCN00F1, FTXCI00F)
			.and(F(BABCN00F1.getName(), "ACCOM", String.class).notEqual(""))
			.and(F(FTXCF00F.getName(), "TAGSDOC", String.class).like(concat("%").concat(F(BABCN00F1.getName(), "ACCOM", String.class).trim().concat(";%"))))
			.and(F(BABCN00F1.getName(), "ACUTE", String.class).eq("*ALL"))
			.and(F(BABCN00F1.getName(), "ACTPA", String.class).equal("M")));
	
			// "ACCOM" č vuoto e l'utente č interessato a tutte le attivitā
			queryOfExtractionData.leftOuterJoin(BABCN00F2)
			.on(matrix.get(BABCN00F2, FTXCI00F)
			.and(F(BABCN00F2.getName(), "ACCOM", String.class).eq(""))
			.and(F(BABCN00F2.getName(), "ACCAN", String.class).eq("*ALL"))
			.and(F(BABCN00F2.getName(), "ACUTE", String.class).eq(currentUser))
			.and(F(FTXCF00F.getName(), "TAGSDOC", String.class).notEqual(""))
			.and(F(BABCN00F2.getName(), "ACTPA", String.class).equal("M")));
	
			// "ACCOM" č vuoto e gli utenti sono interessati a tutte le attivitā
			queryOfExtractionData.leftOuterJoin(BABCN00F3)
			.on(matrix.get(BABCN00F3, FTXCI00F)
			.and(F(BABCN00F3.getName(), "ACCOM", String.class).eq(""))
			.and(F(BABCN00F3.getName(), "ACCAN", String.class).eq("*ALL"))
			.and(F(BABCN00F3.getName(), "ACUTE", String.class).eq("*ALL"))
			.and(F(FTXCF00F.getName(), "TAGSDOC", String.class).notEqual(""))
			.and(F(BABCN00F3.getName(), "ACTPA", String.class).equal("M")));
			
			// Keeps rows with no FTXCF00F match or with matching PROGIDs; the rule joins that
			// follow all need ACTPA "M", and the LIKE pattern is "%" + trimmed ACCOM + ";%".
			queryOfExtractionData.where(F(FTXCF00F.getName(), "PROGID", String.class).isNull().or(F(FTXCI00F.getName(), "PROGID", String.class).eq(F(FTXCF00F.getName(), "PROGID", String.class))));
			// Drops invoices whose CGIGA00F row links to FTPAI55F (non-null PROGFTE) unless STOR
			// is empty.
			queryOfExtractionData.and(F(CGIGA00F.getName(), "PROGFTE", BigDecimal.class).isNull().or(F(CGIGA00F.getName(), "STOR", String.class).eq("")));
			// An invoice is shown when it has no tags, when no rule exists for the user or "*ALL",
			// or when any of the four tag rules matched. Example: TAGSDOC "X;ABC;" matches a rule
			// with ACCOM "ABC" because the pattern is "%ABC;%"; if the user has rules but none
			// matches, the row is hidden.
			queryOfExtractionData.and(F(FTXCF00F.getName(), "TAGSDOC", String.class).isNull().or(F(FTXCF00F.getName(), "TAGSDOC", String.class).eq("")) // non ha un assegnamento
					.or(F(BABCN00F4.getName(), "ACAZI", String.class).isNull()) // nessuna regola per l'utente nell'alberatura
					.or(F(BABCN00F.getName(), "ACAZI", String.class).isNotNull()) // presenza filtro applicato ad un utente nell'alberatura
					.or(F(BABCN00F1.getName(), "ACAZI", String.class).isNotNull()) // presenza filtro applicato ad un utente nell'alberatura
					.or(F(BABCN00F2.getName(), "ACAZI", String.class).isNotNull()) // presenza filtro applicato ad un utente nell'alberatura
					.or(F(BABCN00F3.getName(), "ACAZI", String.class).isNotNull()) // presenza filtro applicato ad un utente nell'alberatura
					);
			// No ORDER BY is added here; ordering is left to the caller, which can read
			// getDefaultOrder and getDefaultOrder2.
			return queryOfExtractionData;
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
		// Returns a new array on each call with the flag false; the checklist provider passes true
		// with its own column.
		return new Object[] {"FTXCI00F.PROGID",false};
	}

	@Override
	public boolean isDirty() {
		// Dirty whenever the shared selection holds anything, until inputChanged clears it.
		return !elementSelect.isEmpty();
	}

	/**
	 * Inserts at the given position; List.add throws IndexOutOfBoundsException when index is
	 * negative or larger than the current size.
	 */
	protected void setGridColumns(int index, GridColumn element) {
		alGridColumns.add(index, element);
	}

	/**
	 * Being a set, adding the same element twice keeps one entry.
	 */
	public void addGreyElement(Object element) {
		gray.add(element);
	}

	public HashSet<Object> getGreyMap() {
		return gray;
	}
}
