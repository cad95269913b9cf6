/*
 * In-memory table of rows filled with `addRow` and read by row index, cell position or column.
 * Rows may differ in length.
 */
package it.smi.adex.jobs;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class ExcelImporter {
	
	private final List<List<Object>> allRows;
	
	public ExcelImporter(){
		this.allRows = new ArrayList<List<Object>>();
	}
	
	public void addRow(final List<Object> row) {
		allRows.add(row);
	}
	
	public List<Object> getRow(final int index){
		return allRows.get(index);
	}
	
	public Object getCellValue(final int rowIndex, final int columnIndex) {		
		return allRows.get(rowIndex).get(columnIndex);
	}
	
	/**
	 * Returns the live list, not a copy.
	 */
	public List<List<Object>> getAllRows(){
		return allRows;
	}
	
	/**
	 * Throws if any row is shorter than `index`.
	 */
	public List<Object> getColumnValues(final int index){
		return allRows.stream()
		.map(row -> row.get(index))
		.collect(Collectors.toList());
	}


}
