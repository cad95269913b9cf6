// Stand-in for Pentaho classic reporting: a source of named queries, each yielding a table of rows.
package org.pentaho.reporting.engine.classic.core;

import javax.swing.table.TableModel;

public interface DataFactory {
	String[] getQueryNames();

	TableModel queryData(String query, DataRow parameters) throws ReportProcessingException;
}
