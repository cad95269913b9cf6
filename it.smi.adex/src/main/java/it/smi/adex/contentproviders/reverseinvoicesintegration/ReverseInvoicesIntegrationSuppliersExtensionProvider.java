/*
 * Lists CGPCO rows whose CLFOCP is "F". Each is joined on CONTCP to its CGANA row and, when they
 * exist, to FTPAE and CGDTB rows. A single calculated flag, DATI_AGG, is derived from FTPAE.
 * Records are never persisted and never count as existing.
 */
package it.smi.adex.contentproviders.reverseinvoicesintegration;

import static org.jooq.impl.Factory.decode;
import static org.jooq.impl.Factory.field;
import static org.jooq.impl.Factory.val;
import static org.jooq.impl.Factory.value;

import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.views.mapping.AbstractExtensionProvider;
import it.smi.palmax.sqlutility.SqlLibrary;

import java.util.HashMap;

import org.jooq.SelectConditionStep;
import org.jooq.SelectOrderByStep;
import org.jooq.SelectSelectStep;
import org.jooq.Table;
import org.jooq.impl.Factory;

public class ReverseInvoicesIntegrationSuppliersExtensionProvider extends AbstractExtensionProvider {
	
	private final String ditta = "";
	
	
	private final Table<?> CGPCO;
	private final Table<?> FTPAE;
	private final Table<?> CGANA;
	private final Table<?> CGDTB;
	
	public ReverseInvoicesIntegrationSuppliersExtensionProvider() {

		super(new Metadata());
		
		SqlLibrary lib = SqlLibrary.getInstance();

		this.CGPCO = Factory.table(lib.getFileLibraryName("CGPCO00F")).as("CGPCO00F");
		this.FTPAE = Factory.table(lib.getFileLibraryName("FTPAE55F")).as("FTPAE55F");
		this.CGANA = Factory.table(lib.getFileLibraryName("CGANA00F")).as("CGANA00F");
		this.CGDTB = Factory.table(lib.getFileLibraryName("CGDTB00F")).as("CGDTB00F");
		
		this.tables.put("CGPCO00F", this.CGPCO);
		this.tables.put("FTPAE55F", this.FTPAE);
		this.tables.put("CGANA00F", this.CGANA);
		this.tables.put("CGDTB00F", this.CGDTB);

		this.matrix.addEqual(CGPCO, "CONTCP", FTPAE, "CODCLI");
		this.matrix.addEqual(CGPCO, "CONTCP", CGANA, "CONTCA");
		this.matrix.addEqual(CGPCO, "CONTCP", CGDTB, "CONTBB");
		
		this.defaultOrder = new String[]{ "CGPCO00F.CONTCP" };
		
		// Replaces the inherited map, so DATI_AGG is the only calculated column here.
		this.calculated = new HashMap<>();
		// Yields "1" when INDISTAO or IDFISRAF differs from the literal; with no FTPAE match both
		// fields are null, the test is not true, and the result is "0".
		this.calculated.put("DATI_AGG", decode().when(F("FTPAE55F", "INDISTAO", String.class).notEqual("").or(F("FTPAE55F", "IDFISRAF", String.class).notEqual("")), val("1")).otherwise(val("0")));
		
	}
	
	@Override
	protected SelectOrderByStep getProviderQuery(SelectSelectStep select) {
		
		// CGANA is an inner join, so CGPCO rows without a CGANA row are dropped. The conditions
		// after each on extend that left join's ON clause, so an unmatched FTPAE or CGDTB row
		// yields nulls instead of removing the CGPCO row.
		SelectConditionStep s = select.from(CGPCO)
				.join(CGANA).on(matrix.get(CGPCO, CGANA))
				.leftOuterJoin(FTPAE).on(matrix.get(CGPCO, FTPAE)).and(field("CDDITTA", String.class).eq(value(ditta, String.class)))
				.leftOuterJoin(CGDTB).on(matrix.get(CGPCO, CGDTB)).and(field("ANNOBB", Integer.class).eq(0))
																  .and(field("MESEBB", Integer.class).eq(0))
																  .and(field("TPIVBB", String.class).eq(""))
																  .and(field("PROGBB", Integer.class).eq(0))
				.where(field("CLFOCP", String.class).eq(val("F")));
		
		return s;
	}

	@Override
	protected boolean alreadyExists(SimpleRecord me) {
		return false;
	}

	@Override
	public void persist() {
	}
	
	
}
