/*
 * Read-only list of CGPCO00F accounts whose CLFOCP equals the account type given to the
 * constructor. Each account carries the CGANA00F fields PIVACA and CISOCA when a row with matching
 * CONTCA exists. alreadyExists is always false and persist is empty, so nothing is written.
 */
package it.smi.adex.contentproviders.itVatDeclaration;

import static org.jooq.impl.Factory.table;

import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.views.mapping.AbstractExtensionProvider;
import it.smi.palmax.sqlutility.SqlLibrary;

import java.util.HashMap;

import org.jooq.Field;
import org.jooq.Record;
import org.jooq.SelectOrderByStep;
import org.jooq.SelectSelectStep;
import org.jooq.Table;

public class ItVatDeclarationSelfBillCustomerSupplierProvider extends AbstractExtensionProvider {
	
	/*
	 * TABELLE 
	 */
	
	//-- tabelle
	private final String CGPCOTableName = "CGPCO00F";
	private final String CGANATableName = "CGANA00F";

	//-- alias
	private final Table<Record> CGPCO;
	private final Table<Record> CGANA;
	
	//-- filtri
	private String accountType;
	
	/**
	 * accountType is stored as given and compared by equality with CLFOCP every time the query is
	 * built.
	 */
	public ItVatDeclarationSelfBillCustomerSupplierProvider(Metadata metadata, String accountType) {
		//-- richiamo passando eventualmente i metadati
		super(metadata);
		
		//-- istanza di SqlLibrary
		SqlLibrary lib = SqlLibrary.getInstance();

		//-- filtri
		this.accountType = accountType;

		//-- alias
		CGPCO = table(lib.getFileLibraryName(CGPCOTableName)).as(CGPCOTableName);
		CGANA = table(lib.getFileLibraryName(CGANATableName)).as(CGANATableName);
		
		//-- tabelle
		tables.put(CGPCOTableName, CGPCO);
		tables.put(CGANATableName, CGANA);

		//-- matrice relazioni
		matrix.addEqual(CGPCO, "CONTCP", CGANA, "CONTCA");
				
		//-- calculated fields
		calculated = new HashMap<String, Field<?>>();
		// The four columns are exposed under bare names, which the default order below uses
		// directly.
		calculated.put("CONTCP", F(CGPCO, "CONTCP", String.class));
		calculated.put("DSCOCP", F(CGPCO, "DSCOCP", String.class));
		calculated.put("PIVACA", F(CGANA, "PIVACA", String.class));
		calculated.put("CISOCA", F(CGANA, "CISOCA", String.class));
		
		//-- default order
		defaultOrder = new String[] {
				"CONTCP",
				"DSCOCP"
		};

		//--
		setDistinct(false);
	}
	
	@Override
	protected SelectOrderByStep getProviderQuery(SelectSelectStep select) {
		// The WHERE repeats CONTCP = CONTCA and keeps the rows the left join leaves without a
		// CGANA00F match.
		return select
				//-- tabelle
				.from(CGPCO)
				.leftOuterJoin(CGANA).on(matrix.get(CGPCO, CGANA))
				//-- clausola WHERE
				.where(F(CGPCO, "CLFOCP", String.class).eq(accountType))
						.and(F(CGPCO, "CONTCP", String.class).eq(F(CGANA, "CONTCA", String.class))
								.or(F(CGANA, "CONTCA", String.class).isNull()))
				;
	}
	

	/**
	 * No record counts as stored, which matches the empty persist.
	 */
	@Override
	protected boolean alreadyExists(SimpleRecord me) {
		return false;
	}

	@Override
	public void persist() {		
	}
	
}
