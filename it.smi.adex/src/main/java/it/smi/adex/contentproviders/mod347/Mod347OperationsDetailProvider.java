/*
 * Returns the CG347D0F operation rows that belong to one header and one customer/supplier line,
 * both handed in through the static setFilter before a query is built. The constructor adds
 * calculated columns: an anomaly flag, a description per operation type, and 0/1 forms of the "X"
 * flag columns. getProviderQuery chooses how strictly to match the line depending on its INVSEP
 * value. It then adds a MANUSOSP filter chosen by setFilterSuspended, splitting rows into
 * suspended and non-suspended views.
 */
package it.smi.adex.contentproviders.mod347;

import static it.smi.adex.utils.mod347.Mod347Utils.convertValueToString;
import static org.jooq.Comparator.EQUALS;
import static org.jooq.impl.Factory.decode;
import static org.jooq.impl.Factory.table;
import static org.jooq.impl.Factory.val;

import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.enums.Mod347VatRegistersOperationTypeEnum;
import it.smi.adex.enums.TipoManutenzione;
import it.smi.adex.views.mapping.AbstractExtensionProvider;
import it.smi.palmax.sqlutility.SqlLibrary;

import java.math.BigDecimal;
import java.util.HashMap;

import org.jooq.Field;
import org.jooq.Record;
import org.jooq.SelectConditionStep;
import org.jooq.SelectOrderByStep;
import org.jooq.SelectSelectStep;
import org.jooq.Table;

public class Mod347OperationsDetailProvider extends AbstractExtensionProvider {
	private final Table<Record> CG347D;
	private final String fileNameD = "CG347D0F";
	/**
	 * Marker stored in flag columns; a flag counts as set only when it equals this string.
	 */
	private final String X = "X";
	/**
	 * Defaults to false, so until setFilterSuspended(true) is called the query excludes rows whose
	 * MANUSOSP holds either suspension flag.
	 */
	private boolean showSuspended;
	/**
	 * Static, so one setFilter call sets the filter for every instance. getProviderQuery reads
	 * both records, and setFilter must have run first or it dereferences null.
	 */
	private static SimpleRecord recHeader;
	private static SimpleRecord recCustSupplDetail;
	
	public Mod347OperationsDetailProvider() {
		super(new Metadata());
		SqlLibrary lib = SqlLibrary.getInstance();

		this.CG347D = table(lib.getFileLibraryName(fileNameD)).as(fileNameD);
		this.tables.put(fileNameD,CG347D);

		// nome campo SQL per formula
		calculated = new HashMap<String, Field<?>>();
		
		// 1 when ERRORI is non-empty, 0 otherwise; for example, ERRORI "" gives 0.
		calculated.put("ANOMALIA" , decode().when(F(CG347D,"ERRORI", String.class).notEqual(""), val(1)).otherwise(val(0)));
		
		// Ricerca operazione
		calculated.put("DESC_TIPO_OPERAZIONE",decode().
				when(F(CG347D, "TPOPE", String.class).equal(Mod347VatRegistersOperationTypeEnum.A.getValue()), Mod347VatRegistersOperationTypeEnum.A.getDescription())
				.when(F(CG347D, "TPOPE", String.class).equal(Mod347VatRegistersOperationTypeEnum.B.getValue()), Mod347VatRegistersOperationTypeEnum.B.getDescription())
				.when(F(CG347D, "TPOPE", String.class).equal(Mod347VatRegistersOperationTypeEnum.C.getValue()), Mod347VatRegistersOperationTypeEnum.C.getDescription())
				.when(F(CG347D, "TPOPE", String.class).equal(Mod347VatRegistersOperationTypeEnum.D.getValue()), Mod347VatRegistersOperationTypeEnum.D.getDescription())
				.when(F(CG347D, "TPOPE", String.class).equal(Mod347VatRegistersOperationTypeEnum.E.getValue()), Mod347VatRegistersOperationTypeEnum.E.getDescription())
				.when(F(CG347D, "TPOPE", String.class).equal(Mod347VatRegistersOperationTypeEnum.F.getValue()), Mod347VatRegistersOperationTypeEnum.F.getDescription())
				.when(F(CG347D, "TPOPE", String.class).equal(Mod347VatRegistersOperationTypeEnum.G.getValue()), Mod347VatRegistersOperationTypeEnum.G.getDescription())
				.otherwise(""));
		
		// Booleano
		calculated.put("CG347D0F.INVSEP" , decode().when(F(CG347D, "INVSEP", String.class).eq(X), val(1)).otherwise(val(0)));
		// Each flag column becomes 1 only when it holds exactly "X" and 0 for any other value,
		// including empty. These keys carry the table alias, unlike ANOMALIA and
		// DESC_TIPO_OPERAZIONE.
		calculated.put("CG347D0F.OPESIC" , decode().when(F(CG347D, "OPESIC", String.class).eq(X), val(1)).otherwise(val(0)));
		calculated.put("CG347D0F.AFFLOCCOM" , decode().when(F(CG347D, "AFFLOCCOM", String.class).eq(X), val(1)).otherwise(val(0)));
		calculated.put("CG347D0F.VENDIMM" , decode().when(F(CG347D, "VENDIMM", String.class).eq(X), val(1)).otherwise(val(0)));
		calculated.put("CG347D0F.CONTANTI" , decode().when(F(CG347D, "CONTANTI", String.class).eq(X), val(1)).otherwise(val(0)));
		calculated.put("CG347D0F.IVACASSA" , decode().when(F(CG347D, "IVACASSA", String.class).eq(X), val(1)).otherwise(val(0)));
		calculated.put("CG347D0F.INVSOGPAS" , decode().when(F(CG347D, "INVSOGPAS", String.class).eq(X), val(1)).otherwise(val(0)));
		calculated.put("CG347D0F.OPDOG" , decode().when(F(CG347D, "OPDOG", String.class).eq(X), val(1)).otherwise(val(0)));
		
		// chiave default
		this.defaultOrder = new String[] { 
				"CG347D0F.PROGID",
				"CG347D0F.TPOPE"
			};
	}

	@Override
	protected boolean alreadyExists(SimpleRecord me) {
		return false;
	}
	
	@Override
	protected SelectOrderByStep getProviderQuery(SelectSelectStep select) {
		
		// Each branch below assigns it, so the suspension filter always has a condition to extend.
		SelectConditionStep selectQuery = null;
		
		// When the line's INVSEP is "X", every flag column and ESCONT must also be equal, so rows
		// that differ in, say, CONTANTI are kept apart. Otherwise only INVSEP, the identity
		// columns and the operation type are compared.
		if (convertValueToString(recCustSupplDetail.get("INVSEP")).equals(X))
		{
			// PROGTST ties each row to the header's CG347T0F.PROGID. Flag values pass through
			// convertValueToString before comparison, while text columns are read with getString.
			selectQuery = select.from(CG347D).where(
					F(CG347D, "PROGTST", BigDecimal.class).compare(EQUALS, recHeader.getBigDecimal("CG347T0F.PROGID"))
					.and(F(CG347D, "INVSEP", String.class).eq(convertValueToString(recCustSupplDetail.get("INVSEP"))))
					.and(F(CG347D, "NIFDICH", String.class).eq(recCustSupplDetail.getString("NIFDICH")))
					.and(F(CG347D, "DENOM", String.class).eq(recCustSupplDetail.getString("DENOM")))
					.and(F(CG347D, "TPOPE", String.class).eq(recCustSupplDetail.getString("TPOPE")))
					.and(F(CG347D, "OPESIC", String.class).eq(convertValueToString(recCustSupplDetail.get("OPESIC"))))
					.and(F(CG347D, "AFFLOCCOM", String.class).eq(convertValueToString(recCustSupplDetail.get("AFFLOCCOM"))))
					.and(F(CG347D, "VENDIMM", String.class).eq(convertValueToString(recCustSupplDetail.get("VENDIMM"))))
					.and(F(CG347D, "CONTANTI", String.class).eq(convertValueToString(recCustSupplDetail.get("CONTANTI"))))
					.and(F(CG347D, "IVACASSA", String.class).eq(convertValueToString(recCustSupplDetail.get("IVACASSA"))))
					.and(F(CG347D, "INVSOGPAS", String.class).eq(convertValueToString(recCustSupplDetail.get("INVSOGPAS"))))
					.and(F(CG347D, "OPDOG", String.class).eq(convertValueToString(recCustSupplDetail.get("OPDOG"))))
					.and(F(CG347D, "NIFRAPLEG", String.class).eq(recCustSupplDetail.getString("NIFRAPLEG")))
					.and(F(CG347D, "CODPROV", String.class).eq(recCustSupplDetail.getString("CODPROV")))
					.and(F(CG347D, "CODISO", String.class).eq(recCustSupplDetail.getString("CODISO")))
					.and(F(CG347D, "ESCONT", BigDecimal.class).compare(EQUALS, recCustSupplDetail.getBigDecimal("ESCONT")))
					.and(F(CG347D, "CODOPCOM", String.class).eq(recCustSupplDetail.getString("CODOPCOM")))
					.and(F(CG347D, "NIFOPCOM", String.class).eq(recCustSupplDetail.getString("NIFOPCOM"))));
		}else{
			// Example: a line with INVSEP empty matches detail rows whatever their CONTANTI or
			// OPESIC, as long as INVSEP, NIFDICH, DENOM, TPOPE and the other identity columns
			// agree.
			selectQuery = select.from(CG347D).where(
				F(CG347D, "PROGTST", BigDecimal.class).compare(EQUALS, recHeader.getBigDecimal("CG347T0F.PROGID"))
				.and(F(CG347D, "INVSEP", String.class).eq(convertValueToString(recCustSupplDetail.get("INVSEP"))))
				.and(F(CG347D, "NIFDICH", String.class).eq(recCustSupplDetail.getString("NIFDICH")))
				.and(F(CG347D, "DENOM", String.class).eq(recCustSupplDetail.getString("DENOM")))
				.and(F(CG347D, "TPOPE", String.class).eq(recCustSupplDetail.getString("TPOPE")))
				.and(F(CG347D, "NIFRAPLEG", String.class).eq(recCustSupplDetail.getString("NIFRAPLEG")))
				.and(F(CG347D, "CODPROV", String.class).eq(recCustSupplDetail.getString("CODPROV")))
				.and(F(CG347D, "CODISO", String.class).eq(recCustSupplDetail.getString("CODISO")))
				.and(F(CG347D, "CODOPCOM", String.class).eq(recCustSupplDetail.getString("CODOPCOM")))
				.and(F(CG347D, "NIFOPCOM", String.class).eq(recCustSupplDetail.getString("NIFOPCOM"))));
		}
		// Both branches test the same two TipoManutenzione flags. Rows holding either flag appear
		// only when showSuspended is true, and rows with any other MANUSOSP value only when it is
		// false.
		if ( showSuspended )
		{
			selectQuery = selectQuery.and(F(CG347D, "MANUSOSP", String.class).in(new String[] { TipoManutenzione.ManutenzionatoSospeso.getFlag(), TipoManutenzione.Sospeso.getFlag() }));
		}else
		{
			selectQuery = selectQuery.and(F(CG347D, "MANUSOSP", String.class).notIn(new String[] { TipoManutenzione.ManutenzionatoSospeso.getFlag(), TipoManutenzione.Sospeso.getFlag() }));
		}
		
		return selectQuery;
	}
	
	/**
	 * Stores the header record, read for CG347T0F.PROGID, and the customer/supplier line whose
	 * values getProviderQuery compares column by column.
	 */
	public static void setFilter(SimpleRecord recH, SimpleRecord rec) {
		recHeader = recH;
		recCustSupplDetail = rec;
	}
	
	/**
	 * Per instance, unlike the static records set by setFilter; read each time getProviderQuery
	 * runs.
	 */
	public void setFilterSuspended(boolean showSuspended) {
		this.showSuspended = showSuspended;
	}

	/**
	 * Empty body, so persisting through this provider stores nothing.
	 */
	@Override
	public void persist() {
		;
	}

}
