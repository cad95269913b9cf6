/*
 * Supplies a Pentaho reporting engine data factory with a single table, registered under the query
 * name "aaa", whose model has no rows or columns. The same factory also carries fixed metadata
 * whose core answers every lookup with null. The constructor's string argument does not affect the
 * registered table. Queries go through the inherited name-to-model lookup.
 */
package it.smi.adex.jobs;

import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

import org.pentaho.reporting.engine.classic.core.DataFactory;
import org.pentaho.reporting.engine.classic.core.DataRow;
import org.pentaho.reporting.engine.classic.core.TableDataFactory;
import org.pentaho.reporting.engine.classic.core.metadata.DataFactoryCore;
import org.pentaho.reporting.engine.classic.core.metadata.DataFactoryMetaData;
import org.pentaho.reporting.engine.classic.core.metadata.DefaultDataFactoryMetaData;
import org.pentaho.reporting.engine.classic.core.metadata.ResourceReference;
import org.pentaho.reporting.libraries.resourceloader.ResourceManager;

public class XmlDataFactory extends TableDataFactory {
	public XmlDataFactory(String xmlFile) {
		// The anonymous model reports zero rows and zero columns, returns null for names, classes
		// and values, ignores writes and keeps no listeners, so the query "aaa" always yields an
		// empty table.
		this.addTable("aaa",new TableModel() {
			@Override
			public void setValueAt(Object aValue, int rowIndex, int columnIndex) {}
			@Override
			public void removeTableModelListener(TableModelListener l) {}
			@Override
			public boolean isCellEditable(int rowIndex, int columnIndex) { return false; }
			@Override
			public Object getValueAt(int rowIndex, int columnIndex) { return null; }
			@Override
			public int getRowCount() { return 0; }
			@Override
			public String getColumnName(int columnIndex) { return null; }
			@Override
			public int getColumnCount() { return 0; }
			@Override
			public Class<?> getColumnClass(int columnIndex) { return null; }
			@Override
			public void addTableModelListener(TableModelListener l) {}
		});
	}
	
	/**
	 * Built once per factory instance from empty strings, eight true flags, a zero and a core
	 * whose four lookups (referenced resources, referenced fields, query hash, connection display
	 * name) all return null.
	 */
	DefaultDataFactoryMetaData	defaultDataFactoryMetaData	= new DefaultDataFactoryMetaData("", "", "", 
				true, true, true, true, true, 
				true, true, true, new DataFactoryCore() {
					@Override
					public ResourceReference[] getReferencedResources(DataFactoryMetaData metaData,
							DataFactory factory, ResourceManager resourceManager, String queryName,
							DataRow parameters) {
						return null;
					}
					@Override
					public String[] getReferencedFields(DataFactoryMetaData metaData, DataFactory factory,
							String query, DataRow parameters) {
						return null;
					}
					@Override
					public Object getQueryHash(DataFactoryMetaData dataFactoryMetaData, DataFactory dataFactory,
							String queryName, DataRow parameters) {
						return null;
					}
					@Override
					public String getDisplayConnectionName(DataFactoryMetaData metaData,
							DataFactory dataFactory) {
						return null;
					}
				}, 0);
	
	/**
	 * Returns the metadata held in the field above rather than any metadata the superclass would
	 * supply, so every caller sees the same instance for this factory.
	 */
	public DataFactoryMetaData  getMetaData()
	{
		return this.defaultDataFactoryMetaData;
	}
	
	/**
	 * Delegates to the inherited lookup, which returns the model registered under the query name;
	 * "aaa" gives the empty model added in the constructor.
	 */
	@Override
	public TableModel  getTable(String query)
	{
		return super.getTable(query);
	}
	
};
