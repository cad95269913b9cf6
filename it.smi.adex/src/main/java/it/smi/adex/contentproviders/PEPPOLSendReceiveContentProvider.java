/*
 * Supplies a JFace structured viewer with PEPPOL send/receive rows read through jOOQ from one of
 * two views chosen at construction, left-joined on PROGID to FTPEE55F rows with PROGRIGA 0. The
 * constructor registers both aliased tables, the join relation in the matrix, a map of named
 * column expressions and a default sort. It exposes them through the overridden hooks
 * getProviderQuery, getCalculatedFields, getAlias and getDefaultOrder. A caller's selection set is
 * cleared on each new input and drives isDirty, and a list of CDBOFM codes to exclude can be
 * replaced between loads.
 */
package it.smi.adex.contentproviders;

import static org.jooq.impl.Factory.decode;
import static org.jooq.impl.Factory.table;
import static org.jooq.impl.Factory.val;

import it.smi.adex.contentproviders.generics.GenericsContentProvider;
import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.palmax.org.jooq.datasources.TMatrix;
import it.smi.palmax.sqlutility.SqlLibrary;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.jooq.Field;
import org.jooq.SelectOnConditionStep;
import org.jooq.SelectOrderByStep;
import org.jooq.SelectSelectStep;
import org.jooq.Table;

/**
 * Content Provider per la lettura dei dati da destinare alla vista in strutture
 * consumabili da un viewer.
 */
public class PEPPOLSendReceiveContentProvider extends GenericsContentProvider
		implements IStructuredContentProvider {
	/**
	 * Maps each logical file name to its aliased table (T1 or T2) so getAlias can turn a logical
	 * name into an alias.
	 */
	private final HashMap<String, Table<?>> tables = new HashMap<String, 
			Table<?>>();
	private final ArrayList<GridColumn> alGridColumns = new 
			ArrayList<GridColumn>();
	
	private final HashSet<Object> gray = new HashSet<Object>();
	
	private final Table<?> FTMOVU;
	private final Table<?> FTPEE;

	/**
	 * Name of the movement view, fixed by the constructor's current flag; it is also the logical
	 * key for T1 in tables.
	 */
	private String FTMOV = null;
	private final String FTPEEFileName = "FTPEE55F";

	private final TMatrix matrix = new TMatrix();

	private final Map<String, Field<?>> calculated;

	private final String[] defaultOrder;
	
	/**
	 * The caller's selection set, held by reference, so clearing it here clears it for the caller
	 * too.
	 */
	private final HashSet<SimpleRecord> elementSelect;
	
	private Collection<String> elencoBolDaEscludere;

	public PEPPOLSendReceiveContentProvider(Metadata metadata, 
			HashSet<SimpleRecord> elementSelect, boolean current,
			Collection<String> elencoBolDaEscludere) {
		super(metadata);
		this.elementSelect = elementSelect;
		this.elencoBolDaEscludere = elencoBolDaEscludere;
		SqlLibrary lib = SqlLibrary.getInstance();
		
	    // current picks the live view and otherwise the backup view; either way it becomes T1.
	    if (current) {
	    	FTMOV  ="FTPEP55V";
	    } else {
	    	FTMOV = "FTBKPEP55V";
	    }
		
		FTMOVU = table(lib.getFileLibraryName(FTMOV)).as("T1");
		FTPEE = table(lib.getFileLibraryName(FTPEEFileName)).as("T2");
		
		tables.put(FTMOV, FTMOVU);
		tables.put(FTPEEFileName, FTPEE);
		
//		Aggiungi le relazioni base per poter creare le query
		matrix.addEqual(FTMOVU, "PROGID", FTPEE, "PROGID");
		
		/*
		 * Mappa per associare ad ogni campo opzionale la sua definizione SQL
		 */
		calculated = new HashMap<String, Field<?>>();
		calculated.put("FLSEL", val("0"));
		calculated.put("STATO", F(FTMOV, "STATO", String.class));
		calculated.put("IPA", F(FTMOV, "IPA", String.class));
		calculated.put("DESC_CDBO", F(FTMOV, "DESC_CDBO", String.class));
		calculated.put("DTBOFM", F(FTMOV, "DTBOFM"));
		calculated.put("CDBOFM", F(FTMOV, "CDBOFM", String.class));
		calculated.put("NRBOFM", F(FTMOV, "NRBOFM"));
		calculated.put("CDCFFM", F(FTMOV, "CDCFFM", String.class));
		calculated.put("CSPEFM", F(FTMOV, "CSPEFM", String.class));
		calculated.put("CDDTFM", F(FTMOV, "CDDTFM", String.class));
		calculated.put("FLCG", F(FTMOV, "FLCG", String.class));
		calculated.put("PROGID", F(FTMOV, "PROGID"));
		calculated.put("DSCOCP", F(FTMOV, "DSCOCP", String.class));
		// ERRORI is "1" when the outer join matched an FTPEE55F row and "0" otherwise, because an
		// unmatched left join leaves T2.PROGID null; e.g. a movement with no PROGRIGA 0 row in
		// FTPEE55F shows "0".
		calculated.put("ERRORI", decode().
				when(F(FTPEEFileName, "PROGID", Integer.class).isNull(), "0").
				otherwise("1"));


			calculated.put("TDOCFM", F(FTMOV, "TDOCFM", String.class));
			calculated.put("NRDFFM", F(FTMOV, "NRDFFM"));


		defaultOrder = new String[] {
			"CDBOFM" ,"NRBOFM" ,"CDCFFM"
			};
		setDistinct(true);
	}

	public void dispose() {
		super.terminate();
	}
	/**
	 * Metodo chiamato quando su vie viene associato un set di dati (cioè quando
	 * si fa un readTable in una tab-page, con riga nuova selezionata).
	 */
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		if (newInput == null)
			return;
	    // The old selection is dropped before reloading, so isDirty turns false for the new data.
	    elementSelect.clear();
		reload();
	}

	/**
	 * Metodo che restituisce i contenuti per la vista
	 */
	@Override
	public Object[] getElements(Object inputElement) {
		return getRecords().toArray();
	}

	@Override
	protected String getAlias(String logicalTable) {
		// Only the two names registered in the constructor resolve; any other makes get return
		// null and this call throw NullPointerException.
		return tables.get(logicalTable).toString();
	}

	@Override
	protected SelectOrderByStep getProviderQuery(SelectSelectStep select) {
		// PROGRIGA = 0 sits in the ON clause, not in WHERE, so movements without such a row are
		// still returned with null T2 columns.
		SelectOnConditionStep sl =
				select.from(FTMOVU).
				leftOuterJoin(FTPEE).on(matrix.get(FTMOVU,
						FTPEE).and(F(FTPEEFileName, "PROGRIGA",
								Integer.class).eq(0)));

		//PEPPOL
		sl.where(F(FTMOV, "IPA", String.class).notEqual(""));
		// The CDBOFM exclusion is added only for a non-empty list; the field is read on every
		// build, so a list set later applies from the next query.
		if (this.elencoBolDaEscludere != null && !this.elencoBolDaEscludere.isEmpty()) {
			return sl.where(F(FTMOV, "CDBOFM", String.class).notIn(this.elencoBolDaEscludere));
		}
		return sl;
	}

	@Override
	protected Map<String, Field<?>> getCalculatedFields() {
		return calculated;
	}
	
	/**
	 * Ordine di default per i dati della view
	 */
	@Override
	protected String[] getDefaultOrder() {
		return defaultOrder;
	}
		
	@Override
	public boolean isDirty() {
		return !this.elementSelect.isEmpty();
	}
	
	protected void setGridColumns(int offset, GridColumn column) {
		// offset must lie between 0 and the current size, else ArrayList throws
		// IndexOutOfBoundsException; columns from offset on shift right.
		this.alGridColumns.add(offset, column);
	}
	
	public void addGreyElement(Object element) {
		this.gray.add(element);
	}
	 /**
	  * Returns the live set, so callers see and change the same elements.
	  */
	 public HashSet<Object> getGreyMap() {
		return this.gray;
	 }
	
	@Override
	public boolean isEof() {
		return this.isEof;
	}

	/**
	 * Replaces the exclusion list; null or empty turns the CDBOFM filter off when the query is
	 * next built.
	 */
	public void setElencoBollettariDaEscludere(
			Collection<String> elencoBollettari) {
		this.elencoBolDaEscludere = elencoBollettari;
	}
	
 	
}
