/*
 * Read-only: alreadyExists always reports false and persist does nothing, so edits made through
 * this provider are never written back. The five values passed to the constructor are kept in
 * fields. Each becomes an equality test in the WHERE clause, joined with AND, every time the query
 * is built.
 */
package it.smi.adex.contentproviders.itVatDeclaration;

import static org.jooq.impl.Factory.decode;
import static org.jooq.impl.Factory.table;
import static org.jooq.impl.Factory.val;

import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.views.mapping.AbstractExtensionProvider;
import it.smi.palmax.sqlutility.SqlLibrary;

import java.math.BigDecimal;
import java.util.HashMap;

import org.jooq.Field;
import org.jooq.Record;
import org.jooq.SelectOrderByStep;
import org.jooq.SelectSelectStep;
import org.jooq.Table;

/**
 * Dettaglio di liquidazione letto da CGLQD00F, filtrato per progressivo, riferimento, registro IVA,
 * codice IVA e attività aziendale.
 */
public class ItVatDeclarationDetailHistoryProvider extends AbstractExtensionProvider {
	
	private final String CGLQDTableName = "CGLQD00F";

	private final Table<Record> CGLQD;
	
	// parametri di filtro della query di provider
	private BigDecimal progId;
	private String refVp;
	private String vatRegister;
	private String vatCode;
	private String companyActivity;

	public ItVatDeclarationDetailHistoryProvider(Metadata metadata, BigDecimal progId, String refVp, String vatRegister, String vatCode, String companyActivity) {

		super(metadata);
		
		//-- istanza
		SqlLibrary lib = SqlLibrary.getInstance();
		
		//-- parametri di definizione della query di provider
		this.progId = progId;
		this.refVp = refVp;
		this.vatRegister = vatRegister;
		this.vatCode = vatCode;
		this.companyActivity = companyActivity;

		//-- alias
		CGLQD = table(lib.getFileLibraryName(CGLQDTableName)).as(CGLQDTableName);

		//-- tabelle
		tables.put(CGLQDTableName, CGLQD);

		//-- calculated fields
		calculated = new HashMap<String, Field<?>>();
		// CASE that yields 1 when MANUDETT equals 1 and 0 for any other value, including null,
		// since a comparison with null is never true.
		calculated.put(CGLQDTableName + ".MANUDETT", decode()
				.when(F(CGLQD, "MANUDETT", BigDecimal.class).compare(org.jooq.Comparator.EQUALS, BigDecimal.ONE), val(1))
				.otherwise(val(0))
			);
		// UTENTE and DATAORA are also exposed under plain names without the table prefix.
		calculated.put("UTENTE", F(CGLQD, "UTENTE", String.class));
		calculated.put("DATAORA", F(CGLQD, "DATAORA", BigDecimal.class));

		//-- default order
		defaultOrder = new String[] {
				CGLQDTableName + ".REGIVA",
				CGLQDTableName + ".CODIVA",
				CGLQDTableName + ".PROGID",
		};
		
		setDistinct(false);
	}
	
	@Override
	protected SelectOrderByStep getProviderQuery(SelectSelectStep select) {
		// No join: every column comes from CGLQD00F alone, and the default order sorts by
		// register, code, then PROGID.
		return select
				//-- tabelle
				.from(CGLQD)
				//-- clausola WHERE
				.where(
						F(CGLQD, "PROGTST", BigDecimal.class).eq(progId)
						.and(F(CGLQD, "RIFVP", String.class).eq(refVp))
						.and(F(CGLQD, "REGIVA", String.class).eq(vatRegister))
						.and(F(CGLQD, "CODIVA", String.class).eq(vatCode))
						.and(F(CGLQD, "ATTAZN", String.class).eq(companyActivity))
				)
				;
	}

	@Override
	protected boolean alreadyExists(SimpleRecord me) {
		return false;
	}

	@Override
	public void persist() {
	}
	
}
