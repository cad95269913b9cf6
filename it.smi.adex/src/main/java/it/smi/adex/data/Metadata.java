package it.smi.adex.data;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

/**
 * Classe che contiene i Metadati. <br>
 * Come buona norma e memoria sara da istanziare tante quanti sono i modelli di dato con cui si 
 * popola la Grid
 * 
 *
 */
public class Metadata {
	
	/**
	 * Compares identity columns in ascending position order, and the first difference decides.
	 * Null sorts before non-null. Values must be mutually Comparable, or the compare throws
	 * ClassCastException.
	 */
	private static class RecordComparator implements Comparator<SimpleRecord> {
		
		private final BitSet identityColumns;
		
		public RecordComparator(BitSet ic) {
			this.identityColumns = ic;
		}
		
		@Override
		public int compare(SimpleRecord sr1, SimpleRecord sr2) {
			for( int i = identityColumns.nextSetBit(0); i >= 0; i = identityColumns.nextSetBit(i+1) ) {
				Object o1 = sr1.get(i);
				Object o2 = sr2.get(i);
				if(o1 == null) {
					if(o2 != null) {
						return -1;
					}
				} else {
					if(o2 == null) {
						return 1;
					} else {
						
						@SuppressWarnings("unchecked")
						int x = ((Comparable<Object>)o1).compareTo(o2);
						if(x != 0) {
							return x;
						}
					}
				}
			}
			return 0;
		}
	}
	
	/**
	 * Maps a full field name to its position in metadata. Positions follow insertion order and
	 * index SimpleRecord content.
	 */
	private final HashMap<String, Integer> indexByFieldName = new HashMap<String, Integer>();
	private final ArrayList<ColumnMetadata> metadata = new ArrayList<ColumnMetadata>();
	private final BitSet identityColumns = new BitSet();
	/**
	 * Created while metadata is still empty, so this record's content array has length 0.
	 */
	private final SimpleRecord fake = new SimpleRecord(this);
	
	/**
	 * Aggiunge la colonna ai metadati
	 * @param cm ColumnMetadata
	 */
	public void add(ColumnMetadata cm) {
		// Duplicate names are rejected before any state changes.
		if(indexByFieldName.containsKey(cm.getFullFieldName())) {
			throw new IllegalArgumentException(cm.getFullFieldName() + " (" + cm.getTitle() + ") già presente nei metadati");
		}
		indexByFieldName.put(cm.getFullFieldName(), metadata.size());
		metadata.add(cm);
		if(cm.isIdentity()) {
			// The bit index is the position the column was just given.
			identityColumns.set(metadata.size()-1);
		}
	}
	
	/**
	 * Ritorna la colonna tramite nome logico/campo completo 
	 * @param fullfieldName
	 * @return ColumnMetadata
	 */
	public ColumnMetadata getMetadata(String fullfieldName) {
		Integer index = indexByFieldName.get(fullfieldName);
		return index != null ? metadata.get(index) : null;
	}
	
	/**
	 * Ritorna l'indice della colonna passando il nome logico/campo completo 
	 * @param fullfieldName
	 * @return indice della colonna, -1 se non presente
	 */
	public int getMetadataIndex(String fullfieldName) {
		Integer index = indexByFieldName.get(fullfieldName);
		return index != null ? index : -1;
	}

	/**
	 * Ritorna le lista delle colonne del model
	 * @return lista non modificabile delle colonne
	 */
	public List<ColumnMetadata> getColumns() {
		return Collections.unmodifiableList(metadata);
	}
	
	/**
	 * Ritorna il numero delle colonne del modello
	 * @return numero delle colonne
	 */
	public int getColumnsCount() {
		return metadata.size();
	}
	
	/**
	 * Ritorna la singola colonna del modello
	 * @param index int
	 * @return ColumnMetadata
	 */
	public ColumnMetadata get(int index) {
		return metadata.get(index);
	}
	
	/**
	 * Requires at least one identity column. The comparator shares this BitSet, so identity
	 * columns added later also change existing comparators.
	 */
	public Comparator<SimpleRecord> createIdentityComparator() {
		if(identityColumns.isEmpty()) {
			throw new IllegalArgumentException();
		}
		return new RecordComparator(identityColumns);
	}
	
	public final boolean areRecordsEqual(SimpleRecord rec1, SimpleRecord rec2) {
		// With no identity columns, no two records count as equal, not even a record compared with
		// itself.
		if(identityColumns.isEmpty()) {
			return false;
		}
		for( int i = identityColumns.nextSetBit(0); i >= 0; i = identityColumns.nextSetBit(i+1) ) {
			if(!Objects.equals(rec1.get(i), rec2.get(i))) {
				return false;
			}
		}
		return true;
	}
	
	public SimpleRecord getFakeRecord() {
		return fake;
	}
	
	/**
	 * Ritorna le colonne identificative delle righe del modello, Singole o multiple.
	 * @return lista non modificabile delle colonne identificative
	 */
	public List<ColumnMetadata> getIdentityColumns() {
		ArrayList<ColumnMetadata> ic = new ArrayList<>();
		for( int i = identityColumns.nextSetBit(0); i >= 0; i = identityColumns.nextSetBit(i+1) ) {
			ic.add(metadata.get(i));
		}
		return Collections.unmodifiableList(ic);
	}

}
