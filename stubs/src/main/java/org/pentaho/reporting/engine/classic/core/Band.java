// Stand-in for Pentaho classic reporting: a band of a report; its sub-report children run after the report's rows.
package org.pentaho.reporting.engine.classic.core;

import java.util.ArrayList;
import java.util.List;

public class Band extends Section implements RootLevelBand {
	public SubReport[] getSubReports() {
		List<SubReport> subReports = new ArrayList<>();
		for (Element e : getElementArray())
			if (e instanceof SubReport)
				subReports.add((SubReport) e);
		return subReports.toArray(new SubReport[0]);
	}
}
