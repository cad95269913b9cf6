// Stand-in for Pentaho classic reporting: a report or sub-report: title, data factory, query and bands.
package org.pentaho.reporting.engine.classic.core;

import java.util.ArrayList;
import java.util.List;

import org.pentaho.reporting.engine.classic.core.filter.types.bands.BandType;

public abstract class AbstractReportDefinition extends Section {
	private DataFactory dataFactory;
	private String query;

	public DataFactory getDataFactory() {
		return dataFactory;
	}

	public void setDataFactory(DataFactory dataFactory) {
		this.dataFactory = dataFactory;
	}

	/** The query whose rows this report lists; null means the first query of its data factory. */
	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		this.query = query;
	}

	public ReportElement[] getChildElementsByType(BandType type) {
		List<ReportElement> bands = new ArrayList<>();
		for (Element e : getElementArray())
			if (e instanceof Band)
				bands.add(e);
		return bands.toArray(new ReportElement[0]);
	}
}
