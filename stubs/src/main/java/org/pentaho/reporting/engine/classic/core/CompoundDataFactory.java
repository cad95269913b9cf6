// Stand-in for Pentaho classic reporting: data factory answering each query from the first child that knows it.
package org.pentaho.reporting.engine.classic.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.table.TableModel;

public class CompoundDataFactory implements DataFactory {
	private final List<DataFactory> factories = new ArrayList<>();

	public void add(DataFactory factory) {
		factories.add(factory);
	}

	public DataFactory get(int index) {
		return factories.get(index);
	}

	public String[] getQueryNames() {
		Set<String> names = new LinkedHashSet<>();
		for (DataFactory f : factories)
			names.addAll(Arrays.asList(f.getQueryNames()));
		return names.toArray(new String[0]);
	}

	/**
	 * Picks the first child that lists the query among its names, where Pentaho asks each child
	 * whether it can execute the query.
	 */
	public TableModel queryData(String query, DataRow parameters) throws ReportProcessingException {
		for (DataFactory f : factories)
			if (Arrays.asList(f.getQueryNames()).contains(query))
				return f.queryData(query, parameters);
		throw new ReportProcessingException("No data factory serves the query " + query);
	}
}
