/*
 * Lists the F24 header identified by the PROGTST value passed to the constructor, left-joined to
 * its title rows in F24VT00F on equal PROGTST. The constructor records that join key in matrix,
 * and getProviderQuery reuses it in the ON clause and filters on the header key. The default order
 * is F24VT00F.PROGRIGA.
 */
package it.smi.adex.contentproviders.itVatDeclaration;

import static org.jooq.Comparator.EQUALS;
import static org.jooq.impl.Factory.table;

import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.views.mapping.AbstractExtensionProvider;
import it.smi.palmax.sqlutility.SqlLibrary;

import java.math.BigDecimal;
import java.util.HashMap;

import org.jooq.Condition;
import org.jooq.Field;
import org.jooq.Record;
import org.jooq.SelectOrderByStep;
import org.jooq.SelectSelectStep;
import org.jooq.Table;

public class ManagementF24SummaryProvider extends AbstractExtensionProvider {
	private final Table<Record> F24V;
	private final String F24V000F = "F24V000F";
	private final Table<Record> F24VT;
	private final String F24VT00F = "F24VT00F";
	
	/**
	 * Header key that every query built by this instance filters on.
	 */
	private BigDecimal progHeader;

	public ManagementF24SummaryProvider(BigDecimal progHeader) {
		super(new Metadata());
		SqlLibrary lib = SqlLibrary.getInstance();

		this.progHeader= progHeader;
		
		F24V = table(lib.getFileLibraryName(F24V000F)).as(F24V000F);
		F24VT = table(lib.getFileLibraryName(F24VT00F)).as(F24VT00F);
		
		
		tables.put(F24V000F, F24V);
		tables.put(F24VT00F, F24VT);
		
		/*
		 * Join beetween header table F24 and title table F24
		 */
		matrix.addEqual(F24V, "PROGTST", F24VT, "PROGTST");

		// nome campo SQL per formula
		calculated = new HashMap<String, Field<?>>();
	}

	@Override
	protected Object[] getDefaultOrder2() {
		return new Object[] {
				"F24VT00F.PROGRIGA", 
				true
				};
	}
	

	@Override
	protected boolean alreadyExists(SimpleRecord me) {
		return false;
	}

	@Override
	protected SelectOrderByStep getProviderQuery(SelectSelectStep select) {
		
		// The left outer join keeps a header that has no title rows, returning it once with null
		// title columns.
		return select
				.from(F24V)
				.leftOuterJoin(F24VT)
				.on(new Condition[] { 
						matrix.get(F24V, F24VT), 
						})
						.where(F(F24V, "PROGTST", BigDecimal.class).compare(EQUALS, progHeader));
	}
	
	

	@Override
	public void persist() {
	}
}
