// Stand-in for Pentaho classic reporting: the top report, with its parameters, page settings and resource manager.
package org.pentaho.reporting.engine.classic.core;

import java.util.Properties;

import org.pentaho.reporting.engine.classic.core.util.ReportParameterValues;
import org.pentaho.reporting.libraries.resourceloader.ResourceManager;

public class MasterReport extends AbstractReportDefinition {
	private final ReportParameterValues parameterValues = new ReportParameterValues();
	private final Properties configuration = new Properties();
	private ResourceManager resourceManager;

	public ReportParameterValues getParameterValues() {
		return parameterValues;
	}

	/**
	 * This stub returns plain Properties, where Pentaho's MasterReport returns a
	 * ModifiableConfiguration.
	 */
	public Properties getConfiguration() {
		return configuration;
	}

	public ResourceManager getResourceManager() {
		return resourceManager;
	}

	public void setResourceManager(ResourceManager resourceManager) {
		this.resourceManager = resourceManager;
	}
}
