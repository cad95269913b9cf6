/*
 * Exposes one table of a parsed simplified invoice, chosen by fileName, as a read-only Swing
 * TableModel for the invoice at counters[0]. The header table is a single row with one column per
 * CAMPI_FATTURA field. RIEPILOGO_IVA and ALLEGATI give one row per entry of that invoice, followed
 * by a V_ visibility column for each field. Any other name gives no columns and no rows. The
 * counters array is held by reference, so the caller switches invoice by changing counters[0].
 * Listeners are not kept, so no change event is fired.
 */
package it.smi.adex.jobs;

import static it.smi.adex.utils.receivedElectronicInvoicesManagement.XmlInvoiceSemplified.*;

import it.smi.adex.utils.receivedElectronicInvoicesManagement.XmlInvoiceSemplified;

import java.util.List;
import java.util.Optional;

import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

/**
 * Modello per l'XML della fattura semplificata (gemello di XmlTableModel). Tabelle: INTESTAZIONE_E_CORPO_FATTURA,
 * RIEPILOGO_IVA e ALLEGATI, con una colonna di visibilita' per campo; ogni altra tabella e' vuota.
 */
public class XmlTableModelSemplified implements TableModel {
	private String fileName;
	private XmlInvoiceSemplified xml;
	/** counters[0] seleziona la fattura corrente del lotto. */
	private int[] counters;

	public XmlTableModelSemplified(String fileRef, XmlInvoiceSemplified fileXml, int[] indexes) {
		counters = indexes;
		fileName = fileRef;
		xml = fileXml;
	}

	private String[] fields() {
		switch(fileName) {
			case ("INTESTAZIONE_E_CORPO_FATTURA"): return CAMPI_FATTURA;
			case ("RIEPILOGO_IVA"): return CAMPI_RIEPILOGO;
			case ("ALLEGATI"): return CAMPI_ALLEGATI;
		}
		return new String[0];
	}

	private List<Object[]> rows() {
		switch(fileName) {
			// Rows come from that invoice's entry in the list; the header table has no row list
			// and falls through to the empty list.
			case ("RIEPILOGO_IVA"): return xml.getListaRiepilogoIVA().get(counters[0]);
			case ("ALLEGATI"): return xml.getListaAllegati().get(counters[0]);
		}
		return List.of();
	}

	private String[] visibility() {
		// Only reached for the two list tables; any name other than RIEPILOGO_IVA takes the
		// attachment visibility.
		return fileName.equals("RIEPILOGO_IVA") ? xml.getVisibilitaRiepilogoIVA() : xml.getVisibilitaAllegati();
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) { return String.class; }

	@Override
	public int getColumnCount() {
		// List tables double the column count: e.g. 4 fields give 8 columns, 0 to 3 for data and 4
		// to 7 for visibility.
		return fileName.equals("INTESTAZIONE_E_CORPO_FATTURA") ? fields().length : fields().length * 2;
	}

	@Override
	public String getColumnName(int columnIndex) {
		String[] fields = fields();
		if (fields.length == 0)
			return "";
		// E.g. column 5 of a 4-field table is "V_" plus the name of field 1.
		return columnIndex < fields.length ? fields[columnIndex] : "V_" + fields[columnIndex - fields.length];
	}

	@Override
	public int getRowCount() {
		return fileName.equals("INTESTAZIONE_E_CORPO_FATTURA") ? 1 : rows().size();
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		String[] fields = fields();
		if (fields.length == 0)
			return "";
		// Come in XmlTableModel la testata e' una sola riga: la fattura counters[0].
		if (fileName.equals("INTESTAZIONE_E_CORPO_FATTURA"))
			return xml.getListaFatture().get(counters[0])[columnIndex];
		if (columnIndex < fields.length)
			return Optional.ofNullable(rows().get(rowIndex)[columnIndex]).orElse("");
		// The visibility value depends only on the column, so every row shows the same one.
		return visibility()[columnIndex - fields.length];
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) { return false; }

	@Override
	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {}

	@Override
	public void addTableModelListener(TableModelListener l) {}

	@Override
	public void removeTableModelListener(TableModelListener l) {}
}
