/*
 * Holds one row of values in an array sized to its Metadata's column count at construction;
 * name-based access resolves the position through getMetadataIndex, and typed getters cast the
 * stored value.
 */
package it.smi.adex.data;

import java.math.BigDecimal;

public class SimpleRecord {
	
	private final Metadata metadata;
	private final Object [] content;
	
	public SimpleRecord(Metadata md) {
		this.metadata = md;
		// Columns added to the Metadata after this point have no slot in this array.
		this.content = new Object[md.getColumnsCount()];
	}
	
	/**
	 * An unknown name yields index -1, so the array access throws.
	 */
	public void set(String fullfieldName, Object value) {
		content[metadata.getMetadataIndex(fullfieldName)] = value;
	}
	
	public void set(int position, Object value) {
		content[position] = value;
	}

	public Object get(String fullfieldName) {
		return content[metadata.getMetadataIndex(fullfieldName)];
	}
	
	public Object get(int position) {
		return content[position]; 
	}
	
	public String getString(int position) {
		return (String) content[position]; 
	}
	
	public String getString(String fullfieldName) {
		return (String) content[metadata.getMetadataIndex(fullfieldName)]; 
	}
	
	public BigDecimal getBigDecimal(int position) {
		return (BigDecimal) content[position]; 
	}
	
	public BigDecimal getBigDecimal(String fullfieldName) {
		return (BigDecimal) content[metadata.getMetadataIndex(fullfieldName)]; 
	}
	
	public Metadata getMetadata() {
		return metadata;
	}
	
}
