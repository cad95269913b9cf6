/*
 * Lists Mod 347 declaration headers from CG347T0F, each left-joined to CG347S0F rows whose PROGTST
 * equals the header's PROGID and whose TPOPER equals its STATO. The constructor records the key
 * equality in matrix, and getProviderQuery adds the STATO match. Results default to ANNO, TPINVIO,
 * STATO and then PROGESTR, each with its own flag.
 */
package it.smi.adex.contentproviders.mod347;

import static org.jooq.impl.Factory.table;

import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.views.mapping.AbstractExtensionProvider;
import it.smi.palmax.sqlutility.SqlLibrary;

import java.util.HashMap;

import org.jooq.Condition;
import org.jooq.Field;
import org.jooq.Record;
import org.jooq.SelectOrderByStep;
import org.jooq.SelectSelectStep;
import org.jooq.Table;

public class Mod347DeclarationsListProvider extends AbstractExtensionProvider {
	private final Table<Record> CG347T;
	private final String fileNameT = "CG347T0F";
	private final Table<Record> CG347S;
	private final String fileNameS = "CG347S0F";
		
	public Mod347DeclarationsListProvider() {
		super(new Metadata());
		SqlLibrary lib = SqlLibrary.getInstance();

		this.CG347T = table(lib.getFileLibraryName(fileNameT)).as(fileNameT);
		this.CG347S = table(lib.getFileLibraryName(fileNameS)).as(fileNameS);
		
		this.tables.put(fileNameT,CG347T);
		this.tables.put(fileNameS,CG347S);
		
		matrix.addEqual(CG347T, "PROGID", CG347S, "PROGTST");

		// nome campo SQL per formula
		calculated = new HashMap<String, Field<?>>();

	}

	@Override
	protected boolean alreadyExists(SimpleRecord me) {
		return false;
	}
	
	@Override
	protected Object[] getDefaultOrder2() {
		return new Object[] {
				"CG347T0F.ANNO", 
				false,
				"CG347T0F.TPINVIO",
				false,
				"CG347T0F.STATO",
				true,
				"CG347T0F.PROGESTR",
				false
				};
	}
	
	@Override
	protected SelectOrderByStep getProviderQuery(SelectSelectStep select) {
		// The STATO = TPOPER test sits in the ON clause rather than a WHERE. A header with no
		// matching CG347S0F row is therefore still returned, with null CG347S0F columns.
		return select.from(CG347T)
				.leftOuterJoin(CG347S)
				.on(new Condition[] { matrix.get(CG347T, CG347S).and(F(CG347T, "STATO", String.class).eq(F(CG347S, "TPOPER", String.class))), });
	}

	@Override
	public void persist() {
		;
	}

}
