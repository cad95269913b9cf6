// Stand-in for Pentaho classic reporting: data factory description built from its name and its core.
package org.pentaho.reporting.engine.classic.core.metadata;

public class DefaultDataFactoryMetaData implements DataFactoryMetaData {
	private final String name;

	public DefaultDataFactoryMetaData(String name, String bundleLocation, String keyPrefix, boolean expert, boolean preferred,
			boolean hidden, boolean deprecated, boolean editable, boolean freeformQuery, boolean formattingMetadataSource,
			boolean editorAvailable, DataFactoryCore core, int compatibilityLevel) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
