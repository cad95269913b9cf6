/*
 * Shows the CG347I rows that belong to one header progressive (PROGTST), left-joined to CG347P on
 * the province code. It adds two calculated columns: a province description that is never null and
 * a text description of the SITIMM situation code. The query and the calculated columns are
 * registered with the base class, in its shared `tables`, `matrix`, `calculated` and
 * `defaultOrder` fields, during construction. Records are never written back, since persist does
 * nothing.
 */
package it.smi.adex.contentproviders.mod347;

import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.enums.Mod347PropertySituacionEnum;
import it.smi.adex.views.mapping.AbstractExtensionProvider;
import it.smi.palmax.sqlutility.SqlLibrary;

import java.math.BigDecimal;
import java.util.HashMap;

import org.jooq.Comparator;
import org.jooq.Field;
import org.jooq.Record;
import org.jooq.SelectOrderByStep;
import org.jooq.SelectSelectStep;
import org.jooq.Table;
import org.jooq.impl.Factory;

public class Mod347PropertiesDataProvider extends  AbstractExtensionProvider{
	
	private final Table<Record> CG347I;
	private final Table<Record> CG347P;
	
    private final String fileNameI = "CG347I0F";
    private final String fileNameP = "CG347P0F";
    
    /**
     * Header progressive that the where clause compares PROGTST against, so the view only holds
     * rows of this one header.
     */
    private BigDecimal progIdHeader;
    
    public Mod347PropertiesDataProvider(final BigDecimal progIdHeader){
    	super(new Metadata());
    	this.progIdHeader = progIdHeader;
		SqlLibrary lib = SqlLibrary.getInstance();
		CG347I = Factory.table(lib.getFileLibraryName(fileNameI)).as(fileNameI);
		CG347P = Factory.table(lib.getFileLibraryName(fileNameP)).as(fileNameP);
	
		tables.put(fileNameI, CG347I);
		tables.put(fileNameP, CG347P);
		
		// Registers CODPROV = CDPROV in the shared join matrix; getProviderQuery reads it back
		// with matrix.get to build the ON clause.
		matrix.addEqual(CG347I, "CODPROV", CG347P, "CDPROV");
	
		calculated = new HashMap<String, Field<?>>();
		// Provinces with no match in the left join come back as an empty string instead of null.
		calculated.put(fileNameP+".DESCPROV", Factory.
				coalesce(F(CG347P, "DESCPROV", String.class), 
				new Field[] { Factory.val("")}));
		// Maps the four enum SITIMM values to their descriptions. Any other value, including a
		// null SITIMM, falls through to the BLANK description.
		calculated.put("DESC_SITUAZIONE_IMMOBILE", Factory.
				decode().
					when(F(CG347I, "SITIMM", BigDecimal.class).compare(Comparator.EQUALS, new BigDecimal(Mod347PropertySituacionEnum.FIRST.getValue())), Mod347PropertySituacionEnum.FIRST.getDescription()).
					when(F(CG347I, "SITIMM", BigDecimal.class).compare(Comparator.EQUALS, new BigDecimal(Mod347PropertySituacionEnum.SECOND.getValue())), Mod347PropertySituacionEnum.SECOND.getDescription()).
					when(F(CG347I, "SITIMM", BigDecimal.class).compare(Comparator.EQUALS, new BigDecimal(Mod347PropertySituacionEnum.THIRD.getValue())), Mod347PropertySituacionEnum.THIRD.getDescription()).
					when(F(CG347I, "SITIMM", BigDecimal.class).compare(Comparator.EQUALS, new BigDecimal(Mod347PropertySituacionEnum.QUARTER.getValue())), Mod347PropertySituacionEnum.QUARTER.getDescription()).
					otherwise(Mod347PropertySituacionEnum.BLANK.getDescription()));
		
		defaultOrder = new String[] { fileNameI+".PROGID"};
	}

	@Override
	protected SelectOrderByStep getProviderQuery(SelectSelectStep select) {
		// The left outer join keeps CG347I rows whose province code has no CG347P row; their
		// CG347P columns are null.
		return select.from(CG347I).leftOuterJoin(CG347P)
					 .on(matrix.get(CG347I, CG347P))
					 // filtro sul progressivo di testata
					 .where(
							 F(CG347I, "PROGTST", BigDecimal.class).compare(Comparator.EQUALS, progIdHeader)
					 ); 
	}
	
	@Override
	protected boolean alreadyExists(SimpleRecord me) {
		return false;
	}

	/**
	 * Writes nothing; edits made through this provider are not stored.
	 */
	@Override
	public void persist()  {
		
	}
}
