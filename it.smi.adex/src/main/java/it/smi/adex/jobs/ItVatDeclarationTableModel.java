/*
 * Read-only Swing table model that shows one of two data shapes, chosen by dataRef. "INTESTAZIONE"
 * shows headerMap as a single row whose columns are the map's keys. "QUADRO_VP" shows one row per
 * map in refVPList, with column names and count taken from the first map. Any other value gives an
 * empty table. Names and values are matched by iteration position in keySet and values, so columns
 * only line up if every row map keeps the same key order. Listeners are ignored and setValueAt
 * does nothing.
 */
package it.smi.adex.jobs;

import java.util.List;
import java.util.Map;

import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

/**
 * A model implementation
 *
 */
public class ItVatDeclarationTableModel implements TableModel {

	private String dataRef;
	private Map<String, String> headerMap;
	private List<Map<String, Object>> refVPList;
	
	/**
	 * Constructor
	 * @param dataRef the reference to the Map or List of data
	 * @param headerMap the Map to use as model (HashMap<nameField, value>)
	 */
	public ItVatDeclarationTableModel(String dataRef, Map<String, String> headerMap, List<Map<String, Object>> refVPList){
		this.dataRef = dataRef;
		this.headerMap = headerMap;
		this.refVPList = refVPList;
	}
	
	@Override
	public Class<?> getColumnClass(int columnIndex) {
		// Every column is reported as String even though getValueAt returns the stored Objects
		// unchanged.
		return String.class;
	}

	@Override
	public int getColumnCount() {
		// A null dataRef makes this String switch throw NullPointerException.
		switch(this.dataRef){
			case "INTESTAZIONE":
				return headerMap.size();
			case "QUADRO_VP":
				// An empty refVPList makes get(0) throw, so QUADRO_VP needs at least one row.
				return refVPList.get(0).size();
			default:
				return 0;	
		}
	}

	@Override
	public String getColumnName(int columnIndex) {
		String nomeColonna = "";
		switch(this.dataRef){
			case "INTESTAZIONE":
				// Converting keySet to an array on each call means the name order follows the
				// map's own order; for a HashMap that is not insertion order.
				return (String) headerMap.keySet().toArray()[columnIndex];
			case "QUADRO_VP":
				return (String) refVPList.get(0).keySet().toArray()[columnIndex];
			default:
				return nomeColonna;	
		}
	}

	@Override
	public int getRowCount() {
		switch(this.dataRef){
			// In this case, the number of row is always one:
			case "INTESTAZIONE":
				return 1;
			case "QUADRO_VP":
				return refVPList.size();
			default:
				return 0;	
		}
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		
		String value = "";
		
		switch(this.dataRef){
			// the header has a single row
			case "INTESTAZIONE":
				return this.headerMap.values().toArray()[columnIndex];
			case "QUADRO_VP":
				// The column index reads the row map's values by position, so a row with fewer
				// entries than the first map throws ArrayIndexOutOfBoundsException.
				return this.refVPList.get(rowIndex).values().toArray()[columnIndex];
			default:
				return value;	
		}
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return false;
	}

	@Override
	public void addTableModelListener(TableModelListener l) {
		
	}

	@Override
	public void removeTableModelListener(TableModelListener l) {
		
	}

	@Override
	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
		
		
	}

}
