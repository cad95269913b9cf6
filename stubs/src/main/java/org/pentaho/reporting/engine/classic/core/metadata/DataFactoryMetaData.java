// Stand-in for Pentaho classic reporting: description of a kind of data factory.
package org.pentaho.reporting.engine.classic.core.metadata;

public interface DataFactoryMetaData {
	String getName();
}
