/*
 * Reads the rows of F24V400F whose PROGTST equals the value given to the constructor, sorted by
 * PROGTST and then PROGID. The provider only reads: alreadyExists reports every record as new and
 * persist writes nothing.
 */
package it.smi.adex.contentproviders.itVatDeclaration;

import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.views.mapping.AbstractExtensionProvider;
import it.smi.palmax.sqlutility.SqlLibrary;

import java.math.BigDecimal;

import org.jooq.Comparator;
import org.jooq.Record;
import org.jooq.SelectOrderByStep;
import org.jooq.SelectSelectStep;
import org.jooq.Table;
import org.jooq.impl.Factory;

public class ManagementF24ImuSectionAndOtherLocalTaxesProvider extends AbstractExtensionProvider {

	private final Table<Record> F24V4;
	private static String F24V400F = "F24V400F";
	/**
	 * Set from the constructor argument, replacing the zero default, and used as the filter value
	 * of every query.
	 */
	private BigDecimal progTst = BigDecimal.ZERO;

	public ManagementF24ImuSectionAndOtherLocalTaxesProvider(BigDecimal progTst) {
		super(new Metadata());

		SqlLibrary lib = SqlLibrary.getInstance();
		this.progTst = progTst;

		F24V4 = Factory.table(lib.getFileLibraryName(F24V400F)).as(F24V400F);
		tables.put(F24V400F, F24V4);
	}

	@Override
	protected Object[] getDefaultOrder2() {
		// Name and flag pairs, one per sort key; both keys carry the flag false.
		return new Object[] { F24V400F + ".PROGTST", false, F24V400F + ".PROGID", false };
	}

	@Override
	protected SelectOrderByStep getProviderQuery(SelectSelectStep select) {
		return select.from(F24V4).where(F(F24V4, "PROGTST", BigDecimal.class).compare(Comparator.EQUALS, progTst));

	}

	@Override
	protected boolean alreadyExists(SimpleRecord me) {
		return false;
	}

	/**
	 * Empty: calling it writes nothing to F24V400F.
	 */
	@Override
	public void persist() {
	}

}
