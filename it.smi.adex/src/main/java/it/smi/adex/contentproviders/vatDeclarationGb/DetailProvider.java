/*
 * Shows a read-only summary of CGUKD00F rows for one transmission, one row per REGIVA and CODIVA
 * pair, with IMPODETT summed and MANUDETT reduced to its maximum. The filter values are copied
 * from DetailView's static fields by setFilter each time getProviderQuery builds the query. They
 * are held in static fields, so every instance of this provider shares them. Nothing is written
 * back: alreadyExists always answers false and persist does nothing.
 */
package it.smi.adex.contentproviders.vatDeclarationGb;

import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.views.mapping.AbstractExtensionProvider;
import it.smi.adex.views.vatDeclarationGb.DetailView;
import it.smi.palmax.sqlutility.SqlLibrary;

import java.util.HashMap;

import org.jooq.Field;
import org.jooq.Record;
import org.jooq.SelectOrderByStep;
import org.jooq.SelectSelectStep;
import org.jooq.Table;
import org.jooq.impl.Factory;

public class DetailProvider extends AbstractExtensionProvider {
	
	final private Table<Record> CGUKD;
	
	/**
	 * Static, so the values copied by the last query built by any instance are the ones all
	 * instances hold.
	 */
	private static String progId;
	private static String rifImpo;
	
	public DetailProvider() {
		
		super(new Metadata());
		
		SqlLibrary lib = SqlLibrary.getInstance();
		CGUKD = Factory.table(lib.getFileLibraryName("CGUKD00F")).as("CGUKD00F");
		tables.put("CGUKD00F", CGUKD);
		
		// Default sort keys: register and VAT code first, then UTENTE and DATAORA.
		defaultOrder = new String[] {"CGUKD00F.REGIVA", "CGUKD00F.CODIVA", "CGUKD00F.UTENTE", "CGUKD00F.DATAORA"};
		
		calculated = new HashMap<String, Field<?>>();
		// Totals the IMPODETT amounts of the rows that share a REGIVA and CODIVA pair.
		calculated.put("CGUKD00F.IMPODETT", Factory.val(Factory.sum(F(CGUKD, "IMPODETT", Double.class))));
		calculated.put("CGUKD00F.MANUDETT", Factory.val(Factory.max(F(CGUKD, "MANUDETT", Double.class))));//è considerato un boolean, sempre 1 o 0, qui per semplicità funziona
		
}
	
	@Override
	protected SelectOrderByStep getProviderQuery(SelectSelectStep select) {
		
		// Runs before the WHERE clause is built, so the query uses the values DetailView holds at
		// this moment rather than those from an earlier call.
		setFilter();
		
		// Grouping by REGIVA and CODIVA folds each pair into one row, which is why the calculated
		// IMPODETT and MANUDETT columns are aggregates.
		return select
				.from(CGUKD)
				.where(F(CGUKD.getName(), "PROGTST", String.class).eq(progId).
						and(F(CGUKD.getName(), "RIFIMPO", String.class).eq(rifImpo)))
				.groupBy(F(CGUKD.getName(), "REGIVA", String.class), F(CGUKD.getName(), "CODIVA", String.class));
	}
	
	public void setFilter() {
		progId = DetailView.progIdT;
		rifImpo = DetailView.rifImpoT;
	}
	
	@Override
	protected boolean alreadyExists(SimpleRecord me) {
		// Every row is treated as new; this provider has no existence check.
		return false;
	}
	
	@Override//senza ciò viene chiamato AbstractExtensionProvider.persist()
	public void persist(){
		
	}
	
}
