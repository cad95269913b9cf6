// Stand-in for Pentaho classic reporting: per-factory answers behind a data factory's metadata.
package org.pentaho.reporting.engine.classic.core.metadata;

import org.pentaho.reporting.engine.classic.core.DataFactory;
import org.pentaho.reporting.engine.classic.core.DataRow;
import org.pentaho.reporting.libraries.resourceloader.ResourceManager;

/**
 * Each method gets the metadata and the factory it answers for; three of the four also get a
 * query.
 */
public interface DataFactoryCore {
	ResourceReference[] getReferencedResources(DataFactoryMetaData metaData, DataFactory factory, ResourceManager resourceManager, String queryName, DataRow parameters);

	String[] getReferencedFields(DataFactoryMetaData metaData, DataFactory factory, String query, DataRow parameters);

	Object getQueryHash(DataFactoryMetaData metaData, DataFactory factory, String queryName, DataRow parameters);

	String getDisplayConnectionName(DataFactoryMetaData metaData, DataFactory factory);
}
