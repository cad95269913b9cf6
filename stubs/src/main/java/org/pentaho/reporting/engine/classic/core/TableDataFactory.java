// Stand-in for Pentaho classic reporting: data factory serving ready-made tables by query name.
package org.pentaho.reporting.engine.classic.core;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.table.TableModel;

public class TableDataFactory implements DataFactory {
	private final Map<String, TableModel> tables = new LinkedHashMap<>();

	public TableDataFactory() {
	}

	public TableDataFactory(String name, TableModel table) {
		addTable(name, table);
	}

	public void addTable(String name, TableModel table) {
		tables.put(name, table);
	}

	public TableModel getTable(String name) {
		return tables.get(name);
	}

	public String[] getQueryNames() {
		return tables.keySet().toArray(new String[0]);
	}

	public TableModel queryData(String query, DataRow parameters) throws ReportProcessingException {
		TableModel table = getTable(query);
		if (table == null)
			throw new ReportProcessingException("No table named " + query);
		return table;
	}

	// The tables belong to the caller and hold nothing open, so there is nothing to release; queries
	// still answer after close, as the program closes the factory before the report renders.
	public void close() {
	}
}
