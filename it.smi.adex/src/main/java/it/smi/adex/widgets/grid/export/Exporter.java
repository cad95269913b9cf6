/*
 * Defines the contract for grid exporters: option widgets and preference storage, then init, a
 * header row, one writeRecord call per record and end to finish the file. ColumnExportData
 * describes each exported column.
 */
package it.smi.adex.widgets.grid.export;

import it.smi.adex.data.SimpleRecord;
import it.smi.adex.widgets.GridWrapper;

import java.util.Locale;

import org.eclipse.nebula.widgets.grid.GridColumnGroup;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.osgi.service.prefs.Preferences;

public interface Exporter {
	void init(String fileName, ColumnExportData[] ceds, int[] columnIndices, Locale locale, GridWrapper grid) throws Exception;

	void writeFirstRow() throws Exception;

	void writeRecord(SimpleRecord record, int globalCount) throws Exception;

	void end() throws Exception;

	org.eclipse.swt.widgets.Composite createOptions(Composite parent, FormToolkit toolkit);

	void readWriteData(Preferences parentNode, boolean reading);

	/**
	 * Holds the field key, header text, optional column group and the export and pure-data flags
	 * for one column. Pure data makes the exporters write raw values instead of displayed grid
	 * text.
	 */
	public static class ColumnExportData implements Comparable<ColumnExportData> {
		public final String column;
		public final String text;
		public boolean export;
		public boolean pureData;
		public final boolean forcedPure;
		public final GridColumnGroup gridColumnGroup;
		
		public ColumnExportData(String column) {
			this(column,"",false,false,false,null);
		}
		
		public ColumnExportData(String column, String text,
				boolean export, boolean pureData, boolean forcedPure, GridColumnGroup gridColumnGroup) {
			this.column = column;
			this.text = text;
			this.export = export;
			this.pureData = pureData;
			this.forcedPure = forcedPure;
			this.gridColumnGroup = gridColumnGroup;
		}

		@Override
		public int compareTo(ColumnExportData o) {
			return this.column.compareTo(o.column);
		}
	}
}
