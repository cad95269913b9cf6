/*
 * Lists every row of F24A000F, with no filter, each left-joined to the F24M000F rows whose PROGTST
 * equals its PROGID. Rows are sorted by F24M000F.DATAVERS and then F24A000F.PROGESTR. The provider
 * only reads: alreadyExists reports every record as new and persist writes nothing.
 */
package it.smi.adex.contentproviders.itVatDeclaration;

import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.views.mapping.AbstractExtensionProvider;
import it.smi.palmax.sqlutility.SqlLibrary;

import java.math.BigDecimal;

import org.jooq.Record;
import org.jooq.SelectOrderByStep;
import org.jooq.SelectSelectStep;
import org.jooq.Table;
import org.jooq.impl.Factory;

public class ManagementF24ListOfProxiesProvider extends AbstractExtensionProvider {
	
	private final Table<Record> F24A;
	private final Table<Record> F24M;
	private static String F24A000F = "F24A000F";
	private static String F24M000F = "F24M000F";

	public ManagementF24ListOfProxiesProvider() {
		super(new Metadata());

		SqlLibrary lib = SqlLibrary.getInstance();
		
		F24A = Factory.table(lib.getFileLibraryName(F24A000F)).as(F24A000F);
		F24M = Factory.table(lib.getFileLibraryName(F24M000F)).as(F24M000F);
		
		tables.put(F24A000F, F24A);
		tables.put(F24M000F, F24M);

	}
	
	@Override
	protected Object[] getDefaultOrder2() {
		// Name and flag pairs; the first key comes from the joined table, so rows without a match
		// sort on a null DATAVERS.
		return new Object[] { F24M000F+".DATAVERS", false,F24A000F + ".PROGESTR", false };
	}
	
	@Override
	protected SelectOrderByStep getProviderQuery(SelectSelectStep select) {
		// An F24A000F row with no matching F24M000F row still appears, with the F24M000F columns
		// null.
		return select.from(F24A).leftOuterJoin(F24M)
				.on(F(F24A,"PROGID", BigDecimal.class).eq(F(F24M,"PROGTST", BigDecimal.class)));

	}
	
	

	@Override
	protected boolean alreadyExists(SimpleRecord me) {
		return false;
	}

	/**
	 * Empty: calling it writes nothing to either table.
	 */
	@Override
	public void persist() {
	}

}
