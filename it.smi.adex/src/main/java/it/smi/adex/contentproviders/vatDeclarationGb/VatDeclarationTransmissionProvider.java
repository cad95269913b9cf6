/*
 * Lists every CGUKT00F row without a filter, sorted by ANNO, DAMESE, AMESE and STATO. It is
 * read-only: alreadyExists always returns false, and persist writes nothing.
 */
package it.smi.adex.contentproviders.vatDeclarationGb;

import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.views.mapping.AbstractExtensionProvider;
import it.smi.palmax.sqlutility.SqlLibrary;

import org.jooq.Record;
import org.jooq.SelectOrderByStep;
import org.jooq.SelectSelectStep;
import org.jooq.Table;
import org.jooq.impl.Factory;

public class VatDeclarationTransmissionProvider extends AbstractExtensionProvider {
	
	final private Table<Record> CGUKT;

	public VatDeclarationTransmissionProvider() {
		super(new Metadata());	
		
		SqlLibrary lib = SqlLibrary.getInstance();
		CGUKT = Factory.table(lib.getFileLibraryName("CGUKT00F")).as("CGUKT00F");
		tables.put("CGUKT00F", CGUKT);
		
	}

	@Override
	protected Object[] getDefaultOrder2() {
		// Pairs of a column name and a flag for the base class. The flag is false for ANNO, DAMESE
		// and AMESE, and true for STATO.
		return new Object[] {"CGUKT00F.ANNO",false,"CGUKT00F.DAMESE",false,"CGUKT00F.AMESE",false,"CGUKT00F.STATO",true};
	}
	
	@Override
	protected SelectOrderByStep getProviderQuery(SelectSelectStep select) {		
		// No WHERE clause, so every transmission row is returned.
		return select
				.from(CGUKT);				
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
