/*
 * Builds a read-only list over a table chosen by name, with a filter on one field. The constructor
 * picks the exposed columns by table name, and for ABPAR00F derives a DESC column from a slice of
 * DATIPA chosen by the filter pattern. getProviderQuery then filters by the given field and value.
 * Edits are never persisted.
 */
package it.smi.adex.contentproviders.enterprisecrisis;

import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.views.mapping.AbstractExtensionProvider;
import it.smi.palmax.sqlutility.SqlLibrary;

import java.math.BigDecimal;
import java.util.HashMap;

import org.jooq.Record;
import org.jooq.SelectOrderByStep;
import org.jooq.SelectSelectStep;
import org.jooq.SelectWhereStep;
import org.jooq.Table;
import org.jooq.impl.Factory;

public class EnterpriseCrisisSelectPrefPageDialogProvider extends AbstractExtensionProvider {

	private final String tableName;
	private String campoFilter;
	private String valuesFilter;
	private final Table<Record> tableRecord;


	public EnterpriseCrisisSelectPrefPageDialogProvider(Metadata metadata ,String fileName, String campoFiltro, String valuesFilter) {
		super(metadata);

		final SqlLibrary lib = SqlLibrary.getInstance();
		campoFilter = campoFiltro;
		this.valuesFilter = valuesFilter;
		tableName = fileName ;
		tableRecord = Factory.table(lib.getFileLibraryName(tableName)).as(tableName);	

		tables.put(tableName, tableRecord);

		calculated = new HashMap<>();
		
		// Table names other than the four listed leave calculated empty.
		switch (fileName) {
		case "RBANR00F":
			calculated.put("CDRCRA", F(this.tableRecord, "CDRCRA", String.class)); 
			calculated.put("DSRCRA", F(this.tableRecord, "DSRCRA", String.class)); 
			break;

		case "BBANA00F":
			calculated.put("TPRCBA", F(this.tableRecord, "TPRCBA", String.class));
			calculated.put("DSRCBA", F(this.tableRecord, "DSRCBA", String.class));
			break;

		case "ANANA00F":
			calculated.put("TPRCBA", F(this.tableRecord, "TPRCBA", String.class));
			calculated.put("DSRCBA", F(this.tableRecord, "DSRCBA", String.class));
			break;


		case "ABPAR00F":
			/*
			BBI1%   (14,40)
            CGD1%   (154,60)
            RBIR%   (78,50)
            ANI9J%  (1,60)
			 */
			calculated.put("MBRCPA", F(this.tableRecord, "MBRCPA", String.class));
			// valuesFilter must not be null here, since switching on a null String throws
			// NullPointerException; any other pattern adds no DESC column.
			switch ( valuesFilter ) {
			case "BBI1%":
				// substring takes a 1-based start and a length, so DESC is the 40 characters of
				// DATIPA starting at position 14.
				calculated.put("DESC", F(this.tableRecord, "DATIPA", String.class).substring(14, 40)); 
				break;

			case "CGD1%":
				calculated.put("DESC", F(this.tableRecord, "DATIPA", String.class).substring(154, 60)); 
				break;

			case "RBIR%":
				calculated.put("DESC", F(this.tableRecord, "DATIPA", String.class).substring(78, 50)); 
				break;
			case "ANI9J%":
				calculated.put("DESC", F(this.tableRecord, "DATIPA", String.class).substring(1, 60)); 
				break;

			default:
				break;
			}
			break;		
		}

		defaultOrder = new String[] {  };

		this.setDistinct(false);
	}


	@Override
	protected SelectOrderByStep getProviderQuery(SelectSelectStep selectSelectStep) {
		SelectOrderByStep query = selectSelectStep
				.from(tableRecord);


		// A pattern containing "%" becomes a LIKE test, limited to rows whose UTENPA is empty.
		// Otherwise valuesFilter is read as a number, so "12" matches 12 and non-numeric text
		// throws NumberFormatException. A null campoFilter leaves the query without a where
		// clause.
		if (campoFilter != null && valuesFilter.contains("%")) {
			query = ((SelectWhereStep) query).where(F(this.tableRecord, campoFilter, String.class).like(valuesFilter).and(F(this.tableRecord, "UTENPA", String.class).eq("")));

		}else if(campoFilter != null) {
			query = ((SelectWhereStep) query).where(F(this.tableRecord, campoFilter, BigDecimal.class).equal(new BigDecimal(valuesFilter)));
		}

		return query;
	}


	/**
	 * Always false, and persist does nothing, so edits in this provider are never written.
	 */
	@Override
	protected boolean alreadyExists(SimpleRecord me) {
		return false;
	}


	@Override
	public void persist() {
	}



}
