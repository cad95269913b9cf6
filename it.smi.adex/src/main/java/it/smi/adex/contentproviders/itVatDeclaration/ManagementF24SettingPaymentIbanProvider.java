/*
 * Supplies bank accounts that have an IBAN, read from one of two sources chosen once in the
 * constructor. When isTableEB is true, it reads SMTAB00F rows of type "01EB", grouped by the first
 * 10 characters of their code. Otherwise it reads RBANB00F rows filtered on status columns. The
 * constructor registers both tables and fills calculated with the column expressions for the
 * chosen source. getProviderQuery then builds the matching FROM and WHERE clauses on the select
 * handed in, adding GROUP BY and HAVING for the table source.
 */
package it.smi.adex.contentproviders.itVatDeclaration;

import static org.jooq.Comparator.EQUALS;
import static org.jooq.Comparator.NOT_EQUALS;
import static org.jooq.impl.Factory.decode;
import static org.jooq.impl.Factory.max;
import static org.jooq.impl.Factory.substring;
import static org.jooq.impl.Factory.table;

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

public class ManagementF24SettingPaymentIbanProvider extends AbstractExtensionProvider {
	private final String RBANBTableName = "RBANB00F";
	private final String SMTABTableName = "SMTAB00F";

	private final Table<Record> RBANB;
	private final Table<Record> SMTAB;

	/**
	 * Set only in the constructor; the calculated columns, defaultOrder and getProviderQuery all
	 * branch on it, so they always describe the same source.
	 */
	private boolean isTableEB;

	/**
	 * 
	 * @param isTableEB = Table or DB
	 */
	public ManagementF24SettingPaymentIbanProvider(Metadata metadata, boolean isTableEB) {
		super(metadata);
		SqlLibrary lib = SqlLibrary.getInstance();
		this.isTableEB = isTableEB;
		// Each table is aliased with its bare file name, so columns read as RBANB00F.X or
		// SMTAB00F.X whatever name getFileLibraryName returns.
		RBANB = table(lib.getFileLibraryName(RBANBTableName)).as(RBANBTableName);
		SMTAB = table(lib.getFileLibraryName(SMTABTableName)).as(SMTABTableName);
		// Both tables are registered whichever mode is chosen.
		tables.put(RBANBTableName, RBANB);
		tables.put(SMTABTableName, SMTAB);

		// nome campo SQL per formula
		calculated = new HashMap<String, Field<?>>();
		// Each code owns several SMTAB rows. The row whose 11th key character is non-empty holds
		// the IBAN at positions 69–103, and the row with an empty 11th character holds the bank
		// description at 9–38. Wrapping each decode in max collapses the group to one value,
		// because rows of the other kind yield the empty string.
		if (isTableEB) {
			calculated.put("COD_TABELLA", substring(F(SMTAB, "XCODTB", String.class), 1, 10));
			calculated.put("IBAN", max(decode().when(substring(F(SMTAB,"XCODTB", String.class), 11, 1).ne(""), substring(F(SMTAB,"XDATTB", String.class), 69, 35)).otherwise("")));
			calculated.put("DESC_BANCA", max(decode().when(substring(F(SMTAB,"XCODTB", String.class), 11, 1).eq(""), substring(F(SMTAB,"XDATTB", String.class), 9, 30)).otherwise("")));
		} else {
			// Plain column mappings, one account per RBANB00F row, so no aggregation is needed.
			calculated.put("BANCA", F(RBANB, "TPBARA", String.class));
			calculated.put("AGENZIA", F(RBANB, "CDBARA", String.class));
			calculated.put("TIPO_RAPPORTO", F(RBANB, "TCONRA", String.class));
			calculated.put("RAPPORTO", F(RBANB, "CDCORA", BigDecimal.class));
			calculated.put("IBAN", F(RBANB, "IBANRA", String.class));
			calculated.put("DESC_BANCA", F(RBANB, "DSBCRA", String.class));
		}

		// chiave default
		// nota: per a tabella le colonne vanno mappate come in interrogazione SQL
		this.defaultOrder = new String[] {isTableEB ? "COD_TABELLA" : "BANCA", "AGENZIA", "TIPO_RAPPORTO", "RAPPORTO" };
	}

	@Override
	protected boolean alreadyExists(SimpleRecord me) {
		return false;
	}

	@Override
	protected SelectOrderByStep getProviderQuery(SelectSelectStep select) {
		if (isTableEB) {
			// The GROUP BY key repeats the COD_TABELLA expression, and HAVING repeats the IBAN and
			// DESC_BANCA aggregates. A code is listed only when both are non-empty and the
			// greatest value of characters 152–153 across its rows is empty.
			SelectOrderByStep selectOrderByStep = select
					.from(SMTAB)
					.where(F(SMTAB, "XTIPTB", String.class).eq("01EB"))
					.groupBy(substring(F(SMTAB, "XCODTB", String.class), 1, 10))
					.having(max(decode().when(substring(F(SMTAB,"XCODTB", String.class), 11, 1).ne(""), substring(F(SMTAB,"XDATTB", String.class), 69, 35)).otherwise("")).ne("")
							.and(max(decode().when(substring(F(SMTAB,"XCODTB", String.class), 11, 1).eq(""), substring(F(SMTAB,"XDATTB", String.class), 9, 30)).otherwise("")).ne(""))
							.and(max(substring(F(SMTAB,"XDATTB", String.class), 152, 2)).eq("")));
			return selectOrderByStep;
		} else {
			// An RBANB00F row qualifies only with TCONRA "1", a nonzero CDCORA, ANNURA other than
			// "S", a zero DTCHRA, an empty CDVARA and a non-empty IBANRA, so accounts without an
			// IBAN never appear.
			SelectOrderByStep selectOrderByStep = select
				.from(RBANB)
				.where(F(RBANB, "TCONRA", String.class).eq("1")
				.and(F(RBANB, "CDCORA", BigDecimal.class).compare(NOT_EQUALS, BigDecimal.ZERO)) 
				.and(F(RBANB, "ANNURA", String.class).ne("S"))
				.and(F(RBANB, "DTCHRA", BigDecimal.class).compare(EQUALS, BigDecimal.ZERO))
				.and(F(RBANB, "CDVARA", String.class).eq(""))
				.and(F(RBANB, "IBANRA", String.class).ne("")));
			return selectOrderByStep;
		}
	}

	/**
	 * Empty body, so persisting through this provider stores nothing.
	 */
	@Override
	public void persist() {
	}

}
