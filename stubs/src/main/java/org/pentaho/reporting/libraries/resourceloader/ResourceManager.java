// Stand-in for Pentaho libloader: turns raw data into a resource of the asked type (report templates, once defaults are registered).
package org.pentaho.reporting.libraries.resourceloader;

import org.pentaho.reporting.engine.classic.core.MasterReport;
import org.pentaho.reporting.engine.classic.core.ReportTemplateLoader;

public class ResourceManager {
	private boolean defaultsRegistered;

	public void registerDefaults() {
		defaultsRegistered = true;
	}

	public Resource createDirectly(Object data, Class<?> type) throws ResourceException {
		if (!defaultsRegistered || type != MasterReport.class)
			throw new ResourceException("No loader registered for " + type.getName());
		if (!(data instanceof byte[]))
			throw new ResourceException("A report template is read from bytes");
		return new Resource(ReportTemplateLoader.load((byte[]) data, this));
	}
}
