/*
 * Builds a DB2 report query over the CG347D0F detail file, left-joined on province code to
 * CG347P0F and restricted to one header id, giving one aggregated row per declared party and
 * operation type. It has two aggregated halves joined by UNION ALL. Rows with an empty INVSEP are
 * grouped on party columns only, with their flags folded by max. Rows with a non-empty INVSEP are
 * also grouped on the flag columns. The constructor prepares the expression maps for both table
 * aliases. Callers set the three boolean filters and the static header id, then getProviderQuery
 * picks the conditions and has setSelect build both halves.
 */
package it.smi.adex.contentproviders.mod347;

import static org.jooq.Comparator.EQUALS;
import static org.jooq.impl.Factory.*;

import it.smi.adex.data.ColumnMetadata;
import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.enums.Mod347VatRegistersOperationTypeEnum;
import it.smi.adex.enums.TipoManutenzione;
import it.smi.adex.views.mapping.AbstractExtensionProvider;
import it.smi.palmax.org.jooq.datasources.TMatrix;
import it.smi.palmax.sqlutility.SqlLibrary;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jooq.Condition;
import org.jooq.Field;
import org.jooq.Record;
import org.jooq.SQLDialect;
import org.jooq.SelectHavingConditionStep;
import org.jooq.SelectOrderByStep;
import org.jooq.SelectSelectStep;
import org.jooq.Table;
import org.jooq.impl.Factory;

/**
 * Read-only provider: alreadyExists always answers false and persist does nothing, so only the
 * query side is used.
 */
public class Mod347CustomersSuppliersDetailProvider extends AbstractExtensionProvider{

	/**
	 * Detail file aliased by its own file name, used by the half that holds rows not declared
	 * separately.
	 */
	private final Table<Record> CG347D;
	private final Table<Record> CG347P;
	/**
	 * The same physical files as the two fields above, aliased as CG347D and CG347P so the union
	 * half can reference its columns separately from the main half.
	 */
	private final Table<Record> CG347DUnion;
	private final Table<Record> CG347PUnion;
	private final String fileNameD = "CG347D0F";
	private final String fileNameP = "CG347P0F";
	private final String fileNameDUnion = "CG347D";
	private final String fileNamePUnion = "CG347P";
	private boolean showSuspended;
	private boolean showAnomaly;
	private boolean showAmountLessThanThreshold;
	/**
	 * Inclusive upper bound on the summed IMPOPANN, applied in HAVING only when
	 * showAmountLessThanThreshold is set.
	 */
	private static BigDecimal amountLimit = new BigDecimal("3005.06");
	/**
	 * Static, so setFilter changes it for every instance; both halves filter PROGTST against it,
	 * so it must be set before getProviderQuery runs.
	 */
	private static BigDecimal progIdHeader;
	/**
	 * Expressions for the union half; setSelect replaces this map with the position-aliased
	 * version.
	 */
	private Map<String, Field<?>> calculatedUnion = new HashMap<String, Field<?>>();
	/**
	 * Both selects are rebuilt by setSelect on each getProviderQuery call and read right after to
	 * form the UNION ALL.
	 */
	private SelectHavingConditionStep mainSelect = null;
	private SelectHavingConditionStep unionSelect = null;
 
	  
	public Mod347CustomersSuppliersDetailProvider() {
		super(new Metadata());
		SqlLibrary lib = SqlLibrary.getInstance();
		CG347D = table(lib.getFileLibraryName(fileNameD)).as(fileNameD);
		CG347P = table(lib.getFileLibraryName(fileNameP)).as(fileNameP);

		// Same file name as the line above, only the alias differs.
		CG347DUnion = table(lib.getFileLibraryName(fileNameD)).as(fileNameDUnion);
		CG347PUnion = table(lib.getFileLibraryName(fileNameP)).as(fileNamePUnion);
		 
		// Inherited map holding the main-half expressions; the constructor must create it before
		// setCalculatedField fills it.
		calculated = new HashMap<String, Field<?>>();
		// false puts the flag columns under aggregates, because the main half does not group on
		// them.
		setCalculatedField(calculated, CG347D, CG347P, false);
		// true selects the flags raw, because the union half groups on them.
		setCalculatedField(calculatedUnion, CG347DUnion, CG347PUnion, true);
	}

	/**
	 * Fills the map, keyed by column name, with one select expression per output column built on
	 * the given aliases. The keys are later matched against metadata full field names by
	 * createFieldAliases.
	 */
	private void setCalculatedField(Map<String, Field<?>> calculated,
			Table<Record> tableRecordD, Table<Record> tableRecordP, boolean union) {
		// A left-join miss leaves DESCPROV null; coalesce turns it into an empty string, and max
		// picks a single value per group.
		calculated.put("DESCPROV", Factory.max(Factory.coalesce(F(tableRecordP, "DESCPROV", String.class), val(""))).as("DESCPROV"));
		// A single row whose ERRORI is not empty makes the group's max non-empty, so ANOMALIA
		// becomes true.
		calculated.put("ANOMALIA", Factory.decode().when(max(F(tableRecordD, "ERRORI", String.class)).notEqual(""), val(true)).otherwise(val(false)).as("ANOMALIA"));
		// Maps TPOPE to the description of enum constants A to G, or to an empty string for any
		// other value. TPOPE is a grouping column in both halves, so it can be used without an
		// aggregate.
		calculated.put("DESC_TPOPE", Factory.decode()
				.when(F(tableRecordD, "TPOPE", String.class).equal(Mod347VatRegistersOperationTypeEnum.A.getValue()), Mod347VatRegistersOperationTypeEnum.A.getDescription())
				.when(F(tableRecordD, "TPOPE", String.class).equal(Mod347VatRegistersOperationTypeEnum.B.getValue()), Mod347VatRegistersOperationTypeEnum.B.getDescription())
				.when(F(tableRecordD, "TPOPE", String.class).equal(Mod347VatRegistersOperationTypeEnum.C.getValue()), Mod347VatRegistersOperationTypeEnum.C.getDescription())
				.when(F(tableRecordD, "TPOPE", String.class).equal(Mod347VatRegistersOperationTypeEnum.D.getValue()), Mod347VatRegistersOperationTypeEnum.D.getDescription())
				.when(F(tableRecordD, "TPOPE", String.class).equal(Mod347VatRegistersOperationTypeEnum.E.getValue()), Mod347VatRegistersOperationTypeEnum.E.getDescription())
				.when(F(tableRecordD, "TPOPE", String.class).equal(Mod347VatRegistersOperationTypeEnum.F.getValue()), Mod347VatRegistersOperationTypeEnum.F.getDescription())
				.when(F(tableRecordD, "TPOPE", String.class).equal(Mod347VatRegistersOperationTypeEnum.G.getValue()), Mod347VatRegistersOperationTypeEnum.G.getDescription())
				.otherwise("").as("DESC_TPOPE"));
		// The smallest MANUSOSP in the group; the HAVING conditions test this same min.
		calculated.put("MANUSOSP", min(F(tableRecordD, "MANUSOSP", String.class)).as("MANUSOSP"));
		// Counts the group's rows flagged as Manutenzionato by summing 1 for a match and 0
		// otherwise. For example, three rows with one match give 1.
		calculated.put("MANUTENZIONATI", Factory.sum(Factory.decode().when(F(tableRecordD, "MANUSOSP", String.class).eq(TipoManutenzione.Manutenzionato.getFlag()), BigDecimal.ONE).otherwise(BigDecimal.ZERO)).as("MANUTENZIONATI"));
		// In the main half the WHERE keeps only empty INVSEP, so this is false there. In the union
		// half it is true only when the group's max INVSEP equals "X".
		calculated.put("INVSEP", Factory.decode().when(max(F(tableRecordD, "INVSEP", String.class)).equal("X"), val(true)).otherwise(val(false)).as("INVSEP"));
		
		// Twelve amount columns summed per group; IMPOPANN is also the value tested against
		// amountLimit.
		setCalculatedSum(calculated, tableRecordD, "IMPOPANN");
		setCalculatedSum(calculated, tableRecordD, "IMPCONT");
		setCalculatedSum(calculated, tableRecordD, "IMPTSMIMM");
		setCalculatedSum(calculated, tableRecordD, "IMPOP1TRM");
		setCalculatedSum(calculated, tableRecordD, "IMPIM1TRM");
		setCalculatedSum(calculated, tableRecordD, "IMPOP2TRM");
		setCalculatedSum(calculated, tableRecordD, "IMPIM2TRM");
		setCalculatedSum(calculated, tableRecordD, "IMPOP3TRM");
		setCalculatedSum(calculated, tableRecordD, "IMPIM3TRM");
		setCalculatedSum(calculated, tableRecordD, "IMPOP4TRM");
		setCalculatedSum(calculated, tableRecordD, "IMPIM4TRM");
		setCalculatedSum(calculated, tableRecordD, "IMPIVCASS");

		// Plain columns that are in the GROUP BY of both halves, so they are selected without
		// aggregation.
		calculated.put("NIFDICH", F(tableRecordD, "NIFDICH", String.class).as("NIFDICH"));
		calculated.put("DENOM", F(tableRecordD, "DENOM", String.class).as("DENOM"));
		calculated.put("TPOPE", F(tableRecordD, "TPOPE", String.class).as("TPOPE"));
		calculated.put("NIFRAPLEG", F(tableRecordD, "NIFRAPLEG", String.class).as("NIFRAPLEG"));
		calculated.put("CODPROV", F(tableRecordD, "CODPROV", String.class).as("CODPROV"));
		calculated.put("CODISO", F(tableRecordD, "CODISO", String.class).as("CODISO"));
		calculated.put("CODOPCOM", F(tableRecordD, "CODOPCOM", String.class).as("CODOPCOM"));
		calculated.put("NIFOPCOM", F(tableRecordD, "NIFOPCOM", String.class).as("NIFOPCOM"));
		
		// in the union select the flags are grouping columns, otherwise they are aggregated
		if(union){
			// Flag columns appear in the union GROUP BY, so each row's own value is tested for
			// "X".
			calculated.put("ESCONT", F(tableRecordD, "ESCONT", String.class).as("ESCONT"));
			calculated.put("AFFLOCCOM", decode().when(F(tableRecordD, "AFFLOCCOM", String.class).equal("X"), val(true)).otherwise(val(false)).as("AFFLOCCOM"));
			calculated.put("OPDOG", decode().when(F(tableRecordD, "OPDOG", String.class).equal("X"), val(true)).otherwise(val(false)).as("OPDOG"));
			calculated.put("INVSOGPAS", decode().when(F(tableRecordD, "INVSOGPAS", String.class).equal("X"), val(true)).otherwise(val(false)).as("INVSOGPAS"));
			calculated.put("IVACASSA", decode().when(F(tableRecordD, "IVACASSA", String.class).equal("X"), val(true)).otherwise(val(false)).as("IVACASSA"));
			calculated.put("CONTANTI", decode().when(F(tableRecordD, "CONTANTI", String.class).equal("X"), val(true)).otherwise(val(false)).as("CONTANTI"));
			calculated.put("VENDIMM", decode().when(F(tableRecordD, "VENDIMM", String.class).equal("X"), val(true)).otherwise(val(false)).as("VENDIMM"));
			calculated.put("OPESIC", decode().when(F(tableRecordD, "OPESIC", String.class).equal("X"), val(true)).otherwise(val(false)).as("OPESIC"));
		}else{
			// Flags are not grouped here, so max across the group is used, and one row with "X"
			// makes the flag true.
			calculated.put("ESCONT", max(F(tableRecordD, "ESCONT", String.class)).as("ESCONT"));
			calculated.put("AFFLOCCOM", decode().when(max(F(tableRecordD, "AFFLOCCOM", String.class)).equal("X"), val(true)).otherwise(val(false)).as("AFFLOCCOM"));
			calculated.put("OPDOG", decode().when(max(F(tableRecordD, "OPDOG", String.class)).equal("X"), val(true)).otherwise(val(false)).as("OPDOG"));
			calculated.put("INVSOGPAS", decode().when(max(F(tableRecordD, "INVSOGPAS", String.class)).equal("X"), val(true)).otherwise(val(false)).as("INVSOGPAS"));
			calculated.put("IVACASSA", decode().when(max(F(tableRecordD, "IVACASSA", String.class)).equal("X"), val(true)).otherwise(val(false)).as("IVACASSA"));
			calculated.put("CONTANTI", decode().when(max(F(tableRecordD, "CONTANTI", String.class)).equal("X"), val(true)).otherwise(val(false)).as("CONTANTI"));
			calculated.put("VENDIMM", decode().when(max(F(tableRecordD, "VENDIMM", String.class)).equal("X"), val(true)).otherwise(val(false)).as("VENDIMM"));
			calculated.put("OPESIC", decode().when(max(F(tableRecordD, "OPESIC", String.class)).equal("X"), val(true)).otherwise(val(false)).as("OPESIC"));
		}
		
		// This runs once per call, so after the constructor it holds the value built from the
		// union alias, the second call.
		defaultOrder = new String[] { tableRecordD +"."+"DENOM" };
	}

	/**
	 * Adds a BigDecimal SUM of the named column, aliased with the same name used as the map key.
	 */
	private void setCalculatedSum(Map<String, Field<?>> calculated, Table<Record> tableRecord, String metadata) {
		calculated.put(metadata, sum(F(tableRecord, metadata, BigDecimal.class)).as(metadata));
	}

	@Override
	protected SelectOrderByStep getProviderQuery(SelectSelectStep select) {

		// A fresh DB2 factory starts an empty outer select that wraps the union.
		Factory factory = new Factory(SQLDialect.DB2);

		SelectSelectStep selectQuery = factory.select();

		Condition having;
		Condition andWhere;

		Condition havingUnion;
		Condition andWhereUnion;

		// The eight branches cover every combination of the three flags. showSuspended switches
		// the MANUSOSP test from NOT IN to IN for the two suspended flags, at both row and group
		// level. showAnomaly adds the non-empty ERRORI max. showAmountLessThanThreshold adds
		// sum(IMPOPANN) <= 3005.06. For example, with only showAnomaly set, rows must have
		// MANUSOSP outside the two suspended flags and the group needs a non-empty ERRORI.
		if (showSuspended && showAnomaly && showAmountLessThanThreshold) {
			having = min(F(CG347D,"MANUSOSP", String.class)).in(TipoManutenzione.ManutenzionatoSospeso.getFlag(),
					TipoManutenzione.Sospeso.getFlag()).and(max(F(CG347D, "ERRORI", String.class)).notEqual(""))
					.and(sum(F(CG347D, "IMPOPANN", BigDecimal.class)).lessOrEqual(amountLimit));
			// The row-level filter keeps suspended and non-suspended rows out of the same group
			// before HAVING tests the group's min.
			andWhere = F(CG347D, "MANUSOSP", String.class).in(TipoManutenzione.ManutenzionatoSospeso.getFlag(), TipoManutenzione.Sospeso.getFlag());

			// Same conditions rebuilt on the union aliases, because the union half reads the table
			// through different names.
			havingUnion = min(F(CG347DUnion, "MANUSOSP", String.class)).in(TipoManutenzione.ManutenzionatoSospeso.getFlag(),
					TipoManutenzione.Sospeso.getFlag()).and(max(F(CG347DUnion, "ERRORI", String.class)).notEqual(""))
							.and(sum(F(CG347DUnion, "IMPOPANN", BigDecimal.class)).lessOrEqual(amountLimit));
			andWhereUnion = F(CG347DUnion, "MANUSOSP", String.class).in(TipoManutenzione.ManutenzionatoSospeso.getFlag(), TipoManutenzione.Sospeso.getFlag());
		} else if (showSuspended && showAmountLessThanThreshold) {
			having = min(F(CG347D, "MANUSOSP", String.class))
					.in(TipoManutenzione.ManutenzionatoSospeso.getFlag(), TipoManutenzione.Sospeso.getFlag())
						.and(sum(F(CG347D, "IMPOPANN", BigDecimal.class)).lessOrEqual(amountLimit));
			andWhere = F(CG347D, "MANUSOSP", String.class).in(TipoManutenzione.ManutenzionatoSospeso.getFlag(),
					TipoManutenzione.Sospeso.getFlag());
			havingUnion = min(F(CG347DUnion, "MANUSOSP", String.class)).in(TipoManutenzione.ManutenzionatoSospeso.getFlag(),
					TipoManutenzione.Sospeso.getFlag()).and(sum(F(CG347DUnion, "IMPOPANN", BigDecimal.class)).lessOrEqual(amountLimit));
			andWhereUnion = F(CG347DUnion, "MANUSOSP", String.class).in(TipoManutenzione.ManutenzionatoSospeso.getFlag(),
					TipoManutenzione.Sospeso.getFlag());
		} else if (showAnomaly && showAmountLessThanThreshold) {
			having = min(F(CG347D, "MANUSOSP", String.class)).notIn(TipoManutenzione.ManutenzionatoSospeso.getFlag(), TipoManutenzione.Sospeso.getFlag())
					.and(max(F(CG347D, "ERRORI", String.class)).notEqual(""))
							.and(sum(F(CG347D, "IMPOPANN", BigDecimal.class)).lessOrEqual(amountLimit));
			andWhere = F(CG347D, "MANUSOSP", String.class).notIn(TipoManutenzione.ManutenzionatoSospeso.getFlag(), TipoManutenzione
					.Sospeso.getFlag());

			havingUnion = min(F(CG347DUnion, "MANUSOSP", String.class)).notIn(TipoManutenzione.ManutenzionatoSospeso.getFlag(),
					TipoManutenzione.Sospeso.getFlag()).and(max(F(CG347DUnion, "ERRORI", String.class)).notEqual(""))
							.and(sum(F(CG347DUnion, "IMPOPANN", BigDecimal.class)).lessOrEqual(amountLimit));
			andWhereUnion = F(CG347DUnion, "MANUSOSP", String.class).notIn(TipoManutenzione.ManutenzionatoSospeso.getFlag(),
					TipoManutenzione.Sospeso.getFlag());
		} else if (showSuspended && showAnomaly) {
			having = min(F(CG347D, "MANUSOSP", String.class)).in(TipoManutenzione.ManutenzionatoSospeso.getFlag(), TipoManutenzione
					.Sospeso.getFlag())
					.and(max(F(CG347D, "ERRORI", String.class)).notEqual(""));
			andWhere = F(CG347D, "MANUSOSP", String.class).in(TipoManutenzione.ManutenzionatoSospeso.getFlag(), TipoManutenzione.Sospeso.getFlag());

			havingUnion = min(F(CG347DUnion, "MANUSOSP", String.class)).in(TipoManutenzione.ManutenzionatoSospeso.getFlag(),
					TipoManutenzione.Sospeso.getFlag()).and(max(F(CG347DUnion, "ERRORI", String.class)).notEqual(""));
			andWhereUnion = F(CG347DUnion, "MANUSOSP", String.class).in(TipoManutenzione.ManutenzionatoSospeso.getFlag(), TipoManutenzione
					.Sospeso.getFlag());

		} else if (showSuspended) {
			having = min(F(CG347D, "MANUSOSP", String.class)).in(TipoManutenzione.ManutenzionatoSospeso.getFlag(), TipoManutenzione
					.Sospeso.getFlag());

			andWhere = F(CG347D, "MANUSOSP", String.class).in(TipoManutenzione.ManutenzionatoSospeso.getFlag(), TipoManutenzione
					.Sospeso.getFlag());

			havingUnion = min(F(CG347DUnion, "MANUSOSP", String.class)).in(
					TipoManutenzione.ManutenzionatoSospeso.getFlag(), TipoManutenzione.Sospeso.getFlag());
			andWhereUnion = F(CG347DUnion, "MANUSOSP", String.class).in(
					TipoManutenzione.ManutenzionatoSospeso.getFlag(), TipoManutenzione.Sospeso.getFlag());

		} else if (showAnomaly) {
			having = min(F(CG347D, "MANUSOSP", String.class)).notIn(TipoManutenzione.ManutenzionatoSospeso.getFlag(), TipoManutenzione
					.Sospeso.getFlag())
					.and(max(F(CG347D, "ERRORI", String.class)).notEqual(""));

			andWhere = F(CG347D, "MANUSOSP", String.class).notIn(TipoManutenzione.ManutenzionatoSospeso.getFlag(), TipoManutenzione.Sospeso.getFlag());

			havingUnion = min(F(CG347DUnion, "MANUSOSP", String.class)).notIn(TipoManutenzione.ManutenzionatoSospeso.getFlag(),
					TipoManutenzione.Sospeso.getFlag()).and(max(F(CG347DUnion, "ERRORI", String.class)).notEqual(""));
			andWhereUnion = F(CG347DUnion, "MANUSOSP", String.class).notIn(
					TipoManutenzione.ManutenzionatoSospeso.getFlag(), TipoManutenzione.Sospeso.getFlag());

		} else if (showAmountLessThanThreshold) {
			having = min(F(CG347D, "MANUSOSP", String.class)).notIn(TipoManutenzione.ManutenzionatoSospeso.getFlag(),
					TipoManutenzione.Sospeso.getFlag()).and(sum(F(CG347D, "IMPOPANN", BigDecimal.class)).lessOrEqual(amountLimit)) ;

			andWhere = F(CG347D, "MANUSOSP", String.class).notIn(TipoManutenzione.ManutenzionatoSospeso.getFlag(),
					TipoManutenzione.Sospeso.getFlag());

			havingUnion = min(F(CG347DUnion, "MANUSOSP", String.class)).notIn(TipoManutenzione.ManutenzionatoSospeso.getFlag(),
					TipoManutenzione.Sospeso.getFlag()).and(sum(F(CG347DUnion, "IMPOPANN", BigDecimal.class)).lessOrEqual(amountLimit));

			andWhereUnion = F(CG347DUnion, "MANUSOSP", String.class).notIn(TipoManutenzione.ManutenzionatoSospeso.getFlag(),
					TipoManutenzione.Sospeso.getFlag());

		} else {
			having = min(F(CG347D, "MANUSOSP", String.class)).notIn(TipoManutenzione.ManutenzionatoSospeso.getFlag(),
					TipoManutenzione.Sospeso.getFlag());
			andWhere = F(CG347D, "MANUSOSP", String.class).notIn(TipoManutenzione.ManutenzionatoSospeso.getFlag(),
					TipoManutenzione.Sospeso.getFlag());
			havingUnion = min(F(CG347DUnion, "MANUSOSP", String.class)).notIn(TipoManutenzione.ManutenzionatoSospeso.getFlag(),
					TipoManutenzione.Sospeso.getFlag());
			andWhereUnion = F(CG347DUnion, "MANUSOSP", String.class).notIn(TipoManutenzione.ManutenzionatoSospeso.getFlag(),
					TipoManutenzione.Sospeso.getFlag());
		}

		// Builds mainSelect and unionSelect from the chosen conditions; the next line depends on
		// both being set.
		setSelect(having, andWhere, havingUnion, andWhereUnion);
		
		// UNION ALL keeps duplicate rows from the two halves. The result is wrapped as a derived
		// table so the returned step works on the combined rows.
		return selectQuery.from(mainSelect.unionAll(unionSelect).asTable("unionSelectQuery"));
	}
	

	/**
	 * Walks the metadata columns in order and takes each loadable column's expression from the map
	 * by its full field name. Each expression is renamed F plus the column's metadata index. Both
	 * halves use the same metadata, so their select lists line up by position and alias, as UNION
	 * ALL needs. Non-loadable columns are skipped, which leaves gaps: for example, loadable
	 * columns at indexes 0 and 2 give F0 and F2.
	 */
	private LinkedHashMap<String, Field<?>> createFieldAliases (
			Map<String, Field<?>> calculated){
		
		LinkedHashMap<String, Field<?>> aliasedFields = new LinkedHashMap<String, Field<?>>();
		Map<String, Field<?>> fieldsToAlias = calculated;
		int j=0;
		int n = getMetadata().getColumns().size();
		for (j = 0; j < n; j++) {
			ColumnMetadata cm = getMetadata().getColumns().get(j);
			if (cm.isLoadable()) {
				String name = cm.getFullFieldName();
				Field<?> f = fieldsToAlias.get(name);
				// When a name such as A.COL is not in the map, it is split on the dot and rebuilt
				// as a plain field from getAlias(A) and COL.
				if (f == null && name.contains(".")) {
					String[] parts = name.split("\\.");
					f = field(getAlias(parts[0]) + "." + parts[1]);
				}
				// The F-index comes from the metadata position, not from the map, so it is
				// identical in both halves.
				f = f.as("F" + j);
				aliasedFields.put(name, f);
			}
		}
		
		return aliasedFields;
	}
	
	// rows not declared separately (empty INVSEP) are unioned with the separately declared ones
	private void setSelect(Condition having, Condition andWhere, Condition havingUnion, Condition andWhereUnion) {
		// A separate join matrix for the union aliases; the main half uses the inherited matrix.
		TMatrix matrix1 = new TMatrix();
		// While the main-half fields are aliased, the inherited tables map holds the main aliases
		// under the physical file names. It is cleared and refilled with the union aliases further
		// down.
		tables.put("CG347D0F", CG347D);
		tables.put("CG347P0F", CG347P);
		// The detail CODPROV joins to the province file's CDPROV column.
		matrix.addEqual(CG347D, "CODPROV", CG347P, "CDPROV");
				
		Factory factory = new Factory(SQLDialect.DB2);
		
		// The map is replaced by its position-aliased version, and its values in metadata order
		// become the select list.
		calculated = createFieldAliases(calculated);
		
		SelectSelectStep selectQuery = factory.select(calculated.values());
				
		// Main half: rows of the chosen header with an empty INVSEP, filtered by andWhere and
		// grouped on eight party columns, with having applied to each group.
		mainSelect = selectQuery.from(CG347D).leftOuterJoin(CG347P).on(matrix.get(CG347D, CG347P)).where(
				F(CG347D, "PROGTST", BigDecimal.class).compare(EQUALS, progIdHeader)).and(F(CG347D, "INVSEP", String.class).equal("")).and(andWhere).groupBy(
						F(CG347D, "NIFDICH", String.class), F(CG347D, "DENOM", String.class), F(CG347D, "TPOPE", String.class), 
						F(CG347D, "NIFRAPLEG", String.class), F(CG347D, "CODPROV", String.class),  F(CG347D, "CODISO", String.class), 
						F(CG347D, "CODOPCOM", String.class),  F(CG347D, "NIFOPCOM", String.class)).having(having);

		
		// Switching the tables map to the union aliases before aliasing the union fields keeps the
		// name fallback resolving to the union tables.
		tables.clear();
		tables.put("CG347D", CG347DUnion);
		tables.put("CG347P", CG347PUnion);
		matrix1.addEqual(CG347DUnion, "CODPROV", CG347PUnion, "CDPROV");
		
		// Aliased from the same metadata order, so the union columns match the main half's
		// F-names.
		calculatedUnion = createFieldAliases(calculatedUnion);
		selectQuery = factory.select(this.calculatedUnion.values());
		
		// Union half: rows with a non-empty INVSEP, grouped also on the flag columns, so different
		// flag values give separate rows. For example, two rows for one party, only one with
		// CONTANTI "X", give two rows here, while the main half would fold them into one row with
		// CONTANTI true.
		unionSelect = selectQuery.from(CG347DUnion).leftOuterJoin(CG347PUnion)
				.on(matrix1.get(CG347DUnion, CG347PUnion))
					.where(F(CG347DUnion, "PROGTST", BigDecimal.class).compare(EQUALS, progIdHeader))
						.and(F(CG347DUnion, "INVSEP", String.class).notEqual(""))
							.and(andWhereUnion)
								.groupBy(F(CG347DUnion, "NIFDICH", String.class), F(CG347DUnion, "DENOM", String.class), 
								F(CG347DUnion, "TPOPE", String.class), 
								F(CG347DUnion, "OPESIC", String.class),  F(CG347DUnion, "AFFLOCCOM", String.class), 
								F(CG347DUnion, "VENDIMM", String.class),
								F(CG347DUnion, "CONTANTI", String.class),  F(CG347DUnion, "IVACASSA", String.class), 
								F(CG347DUnion, "INVSOGPAS", String.class),  F(CG347DUnion, "OPDOG", String.class),
								F(CG347DUnion, "NIFRAPLEG", String.class), 
								F(CG347DUnion, "CODPROV", String.class),  F(CG347DUnion, "CODISO", String.class), 
								F(CG347DUnion, "ESCONT", BigDecimal.class),  F(CG347DUnion, "CODOPCOM", String.class), 
								F(CG347DUnion, "NIFOPCOM", String.class))
									.having(havingUnion);
	}


	@Override
	protected boolean alreadyExists(SimpleRecord me) {
		return false;
	}

	@Override
	public void persist() {
	}
	
	/**
	 * Read at the next getProviderQuery call; true selects only the suspended MANUSOSP flags.
	 */
	public void setFilterSuspended(boolean showSuspended){
		this.showSuspended = showSuspended;
	}
	
	/**
	 * When true, groups must have at least one non-empty ERRORI.
	 */
	public void setFilterAnomaly(boolean showAnomaly){
		this.showAnomaly = showAnomaly;
	}
	
/**
 * Static setter for the header id shared by all instances and compared with PROGTST in both
 * halves.
 */
static	public void setFilter(BigDecimal progId){
		progIdHeader = progId;
	}

/**
 * When true, groups must have a summed IMPOPANN no greater than amountLimit.
 */
public void setFilterShowAmountLessThanThreshold(boolean showAmountLessThanThreshold){
	this.showAmountLessThanThreshold = showAmountLessThanThreshold;
}
	

}
