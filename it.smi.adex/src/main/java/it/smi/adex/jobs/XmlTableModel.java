/*
 * Presents one section of a parsed electronic invoice as a read-only Swing table, with the section
 * chosen by a fixed key string. In most sections the columns come in two halves: the first half
 * holds field values from the rows of the current invoice, and the second half, named with a "V_"
 * prefix, holds one visibility entry per field that is the same on every row. The header-and-body
 * section has only the value half and a single row. The index array is shared with the caller:
 * slot 0 selects the invoice, and slot 1 is written while reading line details and read by the
 * per-line management-data section. For that reason a line's details must be read before its
 * management data. An unknown key gives zero columns, zero rows, empty names and empty-string
 * values.
 */
package it.smi.adex.jobs;

import static it.smi.adex.utils.receivedElectronicInvoicesManagement.XmlInvoice.*;

import it.smi.adex.utils.receivedElectronicInvoicesManagement.XmlInvoice;

import java.util.List;
import java.util.Optional;

import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

/**
 * Classe modello per l'XML
 */
public class XmlTableModel implements TableModel {
	/**
	 * Section key that every switch below dispatches on; a null key makes each switch throw
	 * NullPointerException.
	 */
	private String fileName;
	/**
	 * Parsed invoice source; each list getter is indexed first by invoice and then by row, and
	 * each row is an array indexed by column.
	 */
	private XmlInvoice xml;
	/**
	 * Slot 0 is the current invoice index. Slot 1 is the current detail-line index, set as a side
	 * effect of getValueAt for DETTAGLIO_LINEA.
	 */
	private int[] counters; 
	
	/**
	 * Costruttore del modello
	 * @param fileRef Nome file
	 * @param fileXml Oggetto elettronico
	 * @param indexes Indici correnti
	 */
	public XmlTableModel(String fileRef, XmlInvoice fileXml, int[] indexes) {
		// Only the reference is stored, so later changes the caller makes to the array, and writes
		// made here to slot 1, are visible to every model built over the same array.
		counters = indexes;
		fileName = fileRef;
		xml = fileXml;
	}
	
	/**
	 * Serve per assegnare la classe String anzich? la classe del valore alla colonna
	 */
	@Override
	public Class<?> getColumnClass(int columnIndex) { return String.class; }
	
	/**
	 * Il numero di colonne in base al filetype per mostrare i dati con la corretta lunghezza
	 */
	@Override
	public int getColumnCount() {
		// Example: if CAMPI_DDT has 5 entries, DATI_DDT has 10 columns, with 0–4 holding values
		// and 5–9 holding visibility flags.
		switch(fileName) {
			case ("DATI_ORDINE_ACQUISTO"):
			{
				return CAMPI_ACQUISTO.length*2;
			}
			case ("DATI_FATTURE_COLLEGATE"):
			{
				return CAMPI_COLLEGATE.length*2;
			}
			case ("INTESTAZIONE_E_CORPO_FATTURA"):
			{
				// Not doubled, because this section has no visibility half.
				return CAMPI_FATTURA.length;
			}
			case ("DATI_DDT"):
			{
				return CAMPI_DDT.length*2;
			}
			case ("DATI_CONTRATTO"):
			{
				return CAMPI_CONTRATTO.length*2;
			}
			case ("DATI_RICEZIONE"):
			{
				return CAMPI_RICEZIONE.length*2;
			}
			case ("DATI_CONVENZIONE"):
			{
				return CAMPI_CONVENZIONE.length*2;
			}
			case ("DETTAGLIO_LINEA"):
			{
				return CAMPI_DETTAGLIO.length*2;
			}
			case ("ALTRI_DATI_GESTIONALI"):
			{
				return CAMPI_GESTIONALI.length*2;
			}
			case ("ALLEGATI"):
			{
				return CAMPI_ALLEGATI.length*2;
			}
			case ("RIEPILOGO_IVA"):
			{
				return CAMPI_RIEPILOGO.length*2;
			}
			case ("DETTAGLIO_PAGAMENTI"):
			{
				return CAMPI_PAGAMENTO.length*2;
			}
			case ("DATI_CASSA"):
			{
				return CAMPI_CASSA.length*2;
			}
			case ("DATI_RITENUTA"):
			{
				return CAMPI_RITENUTA.length*2;
			}
		}
		// Reached only for a key that matches no case.
		return 0;
	}
	
	/**
	 * Il nome delle colonne in base al filetype seguendo la logica adottata per il numero
	 * dei campi visibili/nascosti
	 */
	@Override
	public String getColumnName(int columnIndex) {
		// Stays empty for an unmatched key.
		String name = "";
		switch(fileName) {
			case ("DATI_ORDINE_ACQUISTO"):
			{
				// Example: with 5 purchase-order fields, column 7 maps to index 2 and is named
				// "V_" plus field 2. A column at or beyond twice the length throws
				// ArrayIndexOutOfBoundsException.
				if(columnIndex < CAMPI_ACQUISTO.length) {
					name = CAMPI_ACQUISTO[columnIndex];
				}
				else { // seconda parte di colonne
					int index = columnIndex - CAMPI_ACQUISTO.length;
					name = "V_" + CAMPI_ACQUISTO[index];
				}
					
				break;
			}
			case ("DATI_FATTURE_COLLEGATE"):
			{
				if(columnIndex < CAMPI_COLLEGATE.length) {
					name = CAMPI_COLLEGATE[columnIndex];
				}
				else { // seconda parte di colonne
					int index = columnIndex - CAMPI_COLLEGATE.length;
					name = "V_" + CAMPI_COLLEGATE[index];
				}
					
				break;
			}
			case ("INTESTAZIONE_E_CORPO_FATTURA"):
			{
				// No split here, so the column index must be below CAMPI_FATTURA.length.
				name = CAMPI_FATTURA[columnIndex];
				break;
			}
			case ("DATI_DDT"):
			{
				if(columnIndex < CAMPI_DDT.length) {
					name = CAMPI_DDT[columnIndex];
				}
				else { // seconda parte di colonne
					int index = columnIndex - CAMPI_DDT.length;
					name = "V_" + CAMPI_DDT[index];
				}
				break;
			}
			case ("DATI_CONTRATTO"):
			{
				if(columnIndex < CAMPI_CONTRATTO.length) {
					name = CAMPI_CONTRATTO[columnIndex];
				}
				else { // seconda parte di colonne
					int index = columnIndex - CAMPI_CONTRATTO.length;
					name = "V_" + CAMPI_CONTRATTO[index];
				}
					
				break;
			}
			case ("DATI_RICEZIONE"):
			{
				if(columnIndex < CAMPI_RICEZIONE.length) {
					name = CAMPI_RICEZIONE[columnIndex];
				}
				else { // seconda parte di colonne
					int index = columnIndex - CAMPI_RICEZIONE.length;
					name = "V_" + CAMPI_RICEZIONE[index];
				}
					
				break;
			}
			case ("DATI_CONVENZIONE"):
			{
				if(columnIndex < CAMPI_CONVENZIONE.length) {
					name = CAMPI_CONVENZIONE[columnIndex];
				}
				else { // seconda parte di colonne
					int index = columnIndex - CAMPI_CONVENZIONE.length;
					name = "V_" + CAMPI_CONVENZIONE[index];
				}
					
				break;
			}
			case ("DETTAGLIO_LINEA"):
			{
				if(columnIndex < CAMPI_DETTAGLIO.length) {
					name = CAMPI_DETTAGLIO[columnIndex];
				}
				else { // seconda parte di colonne
					int index = columnIndex - CAMPI_DETTAGLIO.length;
					name = "V_" + CAMPI_DETTAGLIO[index];
				}
					
				break;
			}
			case ("ALTRI_DATI_GESTIONALI"):
			{
				if(columnIndex < CAMPI_GESTIONALI.length) {
					name = CAMPI_GESTIONALI[columnIndex];
				}
				else { // seconda parte di colonne
					int index = columnIndex - CAMPI_GESTIONALI.length;
					name = "V_" + CAMPI_GESTIONALI[index];
				}
					
				break;
			}
			case ("ALLEGATI"):
			{
				if(columnIndex < CAMPI_ALLEGATI.length) {
					name = CAMPI_ALLEGATI[columnIndex];
				}
				else { // seconda parte di colonne
					int index = columnIndex - CAMPI_ALLEGATI.length;
					name = "V_" + CAMPI_ALLEGATI[index];
				}
					
				break;
			}
			case ("RIEPILOGO_IVA"):
			{
				if(columnIndex < CAMPI_RIEPILOGO.length) {
					name = CAMPI_RIEPILOGO[columnIndex];
				}
				else { // seconda parte di colonne
					int index = columnIndex - CAMPI_RIEPILOGO.length;
					name = "V_" + CAMPI_RIEPILOGO[index];
				}
					
				break;
			}
			case ("DETTAGLIO_PAGAMENTI"):
			{
				if(columnIndex < CAMPI_PAGAMENTO.length) {
					name = CAMPI_PAGAMENTO[columnIndex];
				}
				else { // seconda parte di colonne
					int index = columnIndex - CAMPI_PAGAMENTO.length;
					name = "V_" + CAMPI_PAGAMENTO[index];
				}
					
				break;
			}
			case ("DATI_CASSA"):
			{
				if(columnIndex < CAMPI_CASSA.length) {
					name = CAMPI_CASSA[columnIndex];
				}
				else { // seconda parte di colonne
					int index = columnIndex - CAMPI_CASSA.length;
					name = "V_" + CAMPI_CASSA[index];
				}
					
				break;
			}
			case ("DATI_RITENUTA"):
			{
				if(columnIndex < CAMPI_RITENUTA.length) {
					name = CAMPI_RITENUTA[columnIndex];
				}
				else { // seconda parte di colonne
					int index = columnIndex - CAMPI_RITENUTA.length;
					name = "V_" + CAMPI_RITENUTA[index];
				}
					
				break;
			}
		}
		return name;
	}
	
	/**
	 * Il numero di righe in base al tipo di campo
	 */
	@Override
	public int getRowCount() {
		// For each section the row count is the size of the row list for the invoice at
		// counters[0]; an out-of-range counter throws from the list lookup.
		switch(fileName) {
			case ("DATI_ORDINE_ACQUISTO"):
			{
				return xml.getListaOrdiniAcquisto().get(counters[0]).size();
			}
			case ("DATI_FATTURE_COLLEGATE"):
			{
				return xml.getListaFattureCollegate().get(counters[0]).size();
			}
			case ("INTESTAZIONE_E_CORPO_FATTURA"):
			{
				// One row: the invoice at counters[0], which every table of the report shows.
				return 1;
			}
			case ("DATI_DDT"):
			{
				return xml.getListaDatiDDT().get(counters[0]).size();
			}
			case ("DATI_CONTRATTO"):
			{
				return xml.getListaDatiContratto().get(counters[0]).size();
			}
			case ("DATI_RICEZIONE"):
			{
				return xml.getListaDatiRicezione().get(counters[0]).size();
			}
			case ("DATI_CONVENZIONE"):
			{
				return xml.getListaDatiConvenzione().get(counters[0]).size();
			}
			case ("DETTAGLIO_LINEA"):
			{
				return xml.getListaDettaglio().get(counters[0]).size();
			}
			case ("ALTRI_DATI_GESTIONALI"):
			{
				// Three levels deep: the invoice at counters[0], then the detail line at
				// counters[1], then that line's rows. The result therefore depends on which line
				// was last read from DETTAGLIO_LINEA.
				return xml.getListaLinee().get(counters[0]).get(counters[1]).size();
			}
			case ("ALLEGATI"):
			{
				return xml.getListaAllegati().get(counters[0]).size();
			}
			case ("RIEPILOGO_IVA"):
			{
				return xml.getListaRiepilogoIVA().get(counters[0]).size();
			}
			case ("DETTAGLIO_PAGAMENTI"):
			{
				return xml.getListaDettaglioPagamento().get(counters[0]).size();
			}
			case ("DATI_CASSA"):
			{
				return xml.getListaDatiCassa().get(counters[0]).size();
			}
			case ("DATI_RITENUTA"):
			{
				return xml.getListaDatiRitenuta().get(counters[0]).size();
			}
		}
		// An unmatched key yields an empty table.
		return 0;
	}
	
	/**
	 * Ritorno il valore relativo alla riga e colonna specificata
	 */
	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		// Left as the empty string when the key matches no case.
		Object value = "";
		switch(fileName) {
			case ("DATI_ORDINE_ACQUISTO"):
			{
				// In the value half a null cell becomes "" through Optional. In the visibility
				// half the return skips the null check and ignores rowIndex.
				if(columnIndex < CAMPI_ACQUISTO.length) // CASO 1
					value = Optional.ofNullable(xml.getListaOrdiniAcquisto().get(counters[0]).get(rowIndex)[columnIndex]).orElse("");
				else { // CASO 2
					int index = columnIndex - CAMPI_ACQUISTO.length;
					return xml.getVisibilitaOrdiniAcquisto()[index];
				}
					
				break;
			}
			case ("DATI_FATTURE_COLLEGATE"):
			{
				if(columnIndex < CAMPI_COLLEGATE.length) // CASO 1
					value = Optional.ofNullable(xml.getListaFattureCollegate().get(counters[0]).get(rowIndex)[columnIndex]).orElse("");
				else { // CASO 2
					int index = columnIndex - CAMPI_COLLEGATE.length;
					return xml.getVisibilitaCollegate()[index];
				}
					
				break;
			}
			case ("INTESTAZIONE_E_CORPO_FATTURA"):
			{
				// The single row is the invoice at counters[0].
				value = xml.getListaFatture().get(counters[0])[columnIndex];
				// Unlike the other sections, a null here is returned as is instead of being turned
				// into "".
				break;
			}
			case ("DATI_DDT"):
			{
				if(columnIndex < CAMPI_DDT.length) // CASO 1
					value = Optional.ofNullable(xml.getListaDatiDDT().get(counters[0]).get(rowIndex)[columnIndex]).orElse("");
				else { // CASO 2
					int index = columnIndex - CAMPI_DDT.length;
					return xml.getVisibilitaDDT()[index];
				}
				break;
			}
			case ("DATI_CONTRATTO"):
			{
				if(columnIndex < CAMPI_CONTRATTO.length) // CASO 1
					value = Optional.ofNullable(xml.getListaDatiContratto().get(counters[0]).get(rowIndex)[columnIndex]).orElse("");
				else { // CASO 2
					int index = columnIndex - CAMPI_CONTRATTO.length;
					return xml.getVisibilitaContratto()[index];
				}
					
				break;
			}
			case ("DATI_RICEZIONE"):
			{
				if(columnIndex < CAMPI_RICEZIONE.length) // CASO 1
					value = Optional.ofNullable(xml.getListaDatiRicezione().get(counters[0]).get(rowIndex)[columnIndex]).orElse("");
				else { // CASO 2
					int index = columnIndex - CAMPI_RICEZIONE.length;
					return xml.getVisibilitaRicezione()[index];
				}
					
				break;
			}
			case ("DATI_CONVENZIONE"):
			{
				if(columnIndex < CAMPI_CONVENZIONE.length) // CASO 1
					value = Optional.ofNullable(xml.getListaDatiConvenzione().get(counters[0]).get(rowIndex)[columnIndex]).orElse("");
				else { // CASO 2
					int index = columnIndex - CAMPI_CONVENZIONE.length;
					return xml.getVisibilitaConvenzione()[index];
				}
					
				break;
			}
			case ("DETTAGLIO_LINEA"):
			{
				// Records the line being read so that an ALTRI_DATI_GESTIONALI model over the same
				// array picks that line's sub-rows. The write happens before the column split, so
				// reading a visibility column also moves the line index.
				counters[1] = rowIndex;
				if(columnIndex < CAMPI_DETTAGLIO.length) // CASO 1
					value = Optional.ofNullable(xml.getListaDettaglio().get(counters[0]).get(rowIndex)[columnIndex]).orElse("");
				else { // CASO 2
					int index = columnIndex - CAMPI_DETTAGLIO.length;
					return xml.getVisibilitaLinee()[index];
				}
					
				break;
			}
			case ("ALTRI_DATI_GESTIONALI"):
			{
				// Relies on counters[1] having been set by an earlier DETTAGLIO_LINEA read.
				// Reading this section first uses whatever index slot 1 already holds.
				if(columnIndex < CAMPI_GESTIONALI.length) // CASO 1
					value = Optional.ofNullable(xml.getListaLinee().get(counters[0]).get(counters[1]).get(rowIndex)[columnIndex]).orElse("");
				else { // CASO 2
					int index = columnIndex - CAMPI_GESTIONALI.length;
					return xml.getVisibilitaGestionali()[index];
				}
					
				break;
			}
			case ("ALLEGATI"):
			{
				if(columnIndex < CAMPI_ALLEGATI.length) // CASO 1
					value = Optional.ofNullable(xml.getListaAllegati().get(counters[0]).get(rowIndex)[columnIndex]).orElse("");
				else { // CASO 2
					int index = columnIndex - CAMPI_ALLEGATI.length;
					return xml.getVisibilitaAllegati()[index];
				}
					
				break;
			}
			case ("RIEPILOGO_IVA"):
			{
				if(columnIndex < CAMPI_RIEPILOGO.length) // CASO 1
					value = Optional.ofNullable(xml.getListaRiepilogoIVA().get(counters[0]).get(rowIndex)[columnIndex]).orElse("");
				else { // CASO 2
					int index = columnIndex - CAMPI_RIEPILOGO.length;
					return xml.getVisibilitaRiepilogoIVA()[index];
				}
					
				break;
			}
			case ("DETTAGLIO_PAGAMENTI"):
			{
				if(columnIndex < CAMPI_PAGAMENTO.length) // CASO 1
					value = Optional.ofNullable(xml.getListaDettaglioPagamento().get(counters[0]).get(rowIndex)[columnIndex]).orElse("");
				else { // CASO 2
					int index = columnIndex - CAMPI_PAGAMENTO.length;
					return xml.getVisibilitaPagamento()[index];
				}
					
				break;
			}
			case ("DATI_CASSA"):
			{
				if(columnIndex < CAMPI_CASSA.length) // CASO 1
					value = Optional.ofNullable(xml.getListaDatiCassa().get(counters[0]).get(rowIndex)[columnIndex]).orElse("");
				else { // CASO 2
					int index = columnIndex - CAMPI_CASSA.length;
					return xml.getVisibilitaCassa()[index];
				}
					
				break;
			}
			case ("DATI_RITENUTA"):
			{
				if(columnIndex < CAMPI_RITENUTA.length) // CASO 1
					value = Optional.ofNullable(xml.getListaDatiRitenuta().get(counters[0]).get(rowIndex)[columnIndex]).orElse("");
				else { // CASO 2
					int index = columnIndex - CAMPI_RITENUTA.length;
					return xml.getVisibilitaRitenuta()[index];
				}
					
				break;
			}
		}
		
		// Only value-half results and unmatched keys reach here; visibility lookups return early
		// above.
		return value;
	}
	
	/**
	 * la funzione di editabilit? ? disabilitata
	 */
	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) { return false;}

	/**
	 * le funzioni per inserire i listener non ? necessario farle per non permettere nessuna modifica all'XML
	 */
	@Override
	public void removeTableModelListener(TableModelListener l) {}
	
	/**
	 * Writes are discarded, so the invoice data cannot change through this model.
	 */
	@Override
	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {}

	/**
	 * Listeners are not kept and no change events are fired. Values are read live from the invoice
	 * and the index array on each call, so consumers see new data only by querying again.
	 */
	@Override
	public void addTableModelListener(TableModelListener l) {}

}
