/*
 * Exposes a JDBC ResultSet as a read-only Swing TableModel that fetches rows on demand. It keeps
 * one row read ahead, so the row count can offer one more row until the result set runs out.
 * Subclasses can override isSameRecord to skip consecutive rows and onNewRecord to see each row
 * that is kept.
 */
package it.smi.adex.jobs;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

class MyTableModel implements TableModel {

	final ResultSet rs;
	int rowCount = 0;
	Object[] curRec, nextRec;
	final List<Object[]> records = new ArrayList<Object[]>();
	final int size;
	boolean eof;

	MyTableModel(ResultSet rs) throws SQLException {
		this.rs = rs;
		size = rs.getMetaData().getColumnCount();
		curRec = readRecord();
		// An empty result set leaves zero rows and eof set; otherwise the first row and one
		// look-ahead row are stored.
		if (curRec != null) {
			rowCount++;
			records.add(curRec);
			onNewRecord(curRec);
			do {
				nextRec = readRecord();
			} while (nextRec != null && isSameRecord(nextRec, curRec));
			if (nextRec != null) {
				rowCount++;
				records.add(nextRec);
				onNewRecord(nextRec);
			} else eof = true;
		} else eof = true;
	}

	protected boolean isSameRecord(Object[] rec1, Object[] rec2) {
		return false;
	}

	protected void onNewRecord(Object[] rec) {
	}

	/**
	 * Copies every column of the current row into a new array; JDBC columns are 1-based, while the
	 * array is 0-based.
	 */
	Object[] readRecord() throws SQLException {
		if (!rs.next()) return null;
		else {
			Object[] rec = new Object[size];
			for (int i = 0; i < size; i++)
				rec[i] = rs.getObject(i + 1);
			return rec;
		}
	}

	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
	}

	public void removeTableModelListener(
			javax.swing.event.TableModelListener l) {
	}

	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return false;
	}

	public Object getValueAt(int rowIndex, int columnIndex) {
		try {
			// rows are read lazily: reaching the last known row fetches the next one
			if (!eof && rowCount - 1 == rowIndex) {
				curRec = nextRec;
				do {
					nextRec = readRecord();
				} while (nextRec != null && isSameRecord(curRec, nextRec));

				if (nextRec == null) eof = true;
				else {
					rowCount++;
					records.add(nextRec);
					onNewRecord(nextRec);
				}
			}
			// The placeholder row beyond the stored rows reads as null.
			if (rowIndex >= records.size()) return null;
			return records.get(rowIndex)[columnIndex];
		} catch (SQLException x) {
			x.printStackTrace();
		}
		return null;
	}

	public int getRowCount() {
		// While eof is false, one extra row is reported, so the table asks for it and that request
		// triggers the next read.
		return rowCount + (eof ? 0 : 1);
	}

	public String getColumnName(int columnIndex) {
		try {
			return rs.getMetaData().getColumnName(columnIndex + 1);
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
	}

	public int getColumnCount() {
		return size;
	}

	public Class<?> getColumnClass(int columnIndex) {
		try {
			// Only character and numeric SQL types are mapped. Any other type gives Object.
			switch (rs.getMetaData().getColumnType(columnIndex + 1)) {
			case Types.NCHAR:
			case Types.NVARCHAR:
			case Types.CHAR:
			case Types.VARCHAR:
				return String.class;
			case Types.NUMERIC:
			case Types.DECIMAL:
				return BigDecimal.class;
			}
		} catch (SQLException x) {
			x.printStackTrace();
		}
		return Object.class;
	}

	public void addTableModelListener(javax.swing.event.TableModelListener l) {
	}
}
