/*
 * Reads every row of CGLQC00F with no filter and writes nothing back. The base class's select
 * supplies the column list, and the default order is on ANNO with the flag false.
 */
package it.smi.adex.contentproviders.itVatDeclaration;

import static org.jooq.impl.Factory.table;

import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.views.mapping.AbstractExtensionProvider;
import it.smi.palmax.sqlutility.SqlLibrary;

import org.jooq.Record;
import org.jooq.SelectOrderByStep;
import org.jooq.SelectSelectStep;
import org.jooq.Table;

public class VatDepositProvider extends AbstractExtensionProvider {
	private final Table<Record> CGLQC;

	public VatDepositProvider() {
		super(new Metadata());
		SqlLibrary lib = SqlLibrary.getInstance();

		this.CGLQC = table(lib.getFileLibraryName("CGLQC00F")).as("CGLQC00F");
		tables.put("CGLQC00F", CGLQC);
	}
	
	/**
	 * Alternating qualified column name and flag, here a single pair.
	 */
	@Override
	protected Object[] getDefaultOrder2() {
		return new Object[] {
				"CGLQC00F.ANNO", 
				false
				};
	}
	

	@Override
	protected SelectOrderByStep getProviderQuery(SelectSelectStep select) {
		return select.from(CGLQC);
	}

	@Override
	protected boolean alreadyExists(SimpleRecord me) {
		return false;
	}

	@Override
	public void persist() {
	}

}
