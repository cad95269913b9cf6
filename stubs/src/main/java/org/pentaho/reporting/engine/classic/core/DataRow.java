// Stand-in for Pentaho classic reporting: named values handed to a query (the report parameters).
package org.pentaho.reporting.engine.classic.core;

public interface DataRow {
	Object get(String name);
}
