// Stand-in for Pentaho classic reporting: the report's parameter values, by name, in insertion order.
package org.pentaho.reporting.engine.classic.core.util;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.pentaho.reporting.engine.classic.core.DataRow;

public class ReportParameterValues implements DataRow {
	private final Map<String, Object> values = new LinkedHashMap<>();

	public Object put(String name, Object value) {
		return values.put(name, value);
	}

	public Object get(String name) {
		return values.get(name);
	}

	public Set<String> getNames() {
		return values.keySet();
	}
}
