package it.smi.adex.data;

import java.util.Objects;

import org.eclipse.nebula.widgets.grid.GridColumn;

/**
 * Classe che contiene i metadati della colonna della grid.
 *
 */
public class ColumnMetadata {
	
	private final boolean editable;
	private final boolean loadable;
	private final boolean identity;
	private final boolean workfield;
	
	private final DataType datatype;	
	private final String fullfieldName;
	private final Object ifNull;
	
	private final String title;
	private final int columnWidth;
	private Object trueValue;
	private DataType cellEditorType;
	
	private boolean amount;
	
	
	/**
	 * Classe builder per generare colonne tramite interfaccia fluent
	 * 
	 *
	 * @param <T> : sotto tipo che contiene le colonne delle logiche specifiche
	 */
	public static class Builder <T extends Builder<T>> {
		/**
		 * Defaults: every column is loadable unless isNotLoadable() is called. All other flags
		 * start false.
		 */
		private boolean editable = false;
		private boolean loadable = true;
		private boolean identity = false;	
		private boolean workfield = false;
		private DataType datatype;	
		private String fullfieldName;		
		private Object ifNull = null;
		private String title;
		private int columnWidth;
		public Object trueValue;
		private DataType cellEditorType;
		private boolean amount = false;
		
		public Builder(String name){
			Objects.requireNonNull(name);		
			this.fullfieldName =name;
		}
				
		/**
		 * La colonna puo essere editabile
		 * @return Colonna
		 */
		public T isEditable(){
			editable = true;
			return self();
		}
		/**
		 * La colonna non puo essere caricata nel modello per successivamente caricarla nelle grid.
		 * @return Colonna
		 */
		public T isNotLoadable(){
			loadable = false;
			return self();
		}
		/**
		 * La colonna identifica univocamente la riga
		 * @return Colonna
		 */
		public T isIdentity(){
			identity = true;
			return self();
		}
		/**
		 * La colonna contiene un flag che indica una riga in editing
		 * @return Colonna
		 */
		public T isWorkfield(){
			workfield = true;
			return self();
		}
		
		public T withDataType(DataType d){
			datatype = d;
			return self();
		}
		public T withCellEditorType(DataType d){
			cellEditorType = d;
			return self();
		}
		/**
		 * This value stands in for a field whose content is null.
		 */
		public T withDefaulObjcet(Object in){
			ifNull = in;
			return self();
		}
		public T withTitle(String t){
			title =t;
			return self();
		}
		public T withTrueValue(Object i){
			trueValue = i;
			return self();
		}
		public T withColumnWidth(int w){
			columnWidth = w;
			return self();
		}
		public T setAmount(){
			amount = true;
			return self();
		}
		
		/**
		 * Unchecked cast. It is correct only when a subclass passes itself as T, for example class
		 * X extends Builder<X>.
		 */
		protected T self() { return (T)this; }
		
		/**
		 * Only the data type and title are checked here; the name was checked in the constructor.
		 * Width defaults to 0, and the cell editor type may stay null.
		 */
		public ColumnMetadata build(){	
			if(datatype == null) throw new RuntimeException("Data Type mancante");
			if(title == null ) throw new RuntimeException("Titolo mancante");
			return new ColumnMetadata(this);
		}
	}
	
	/**
	 * Copies every builder field, including trueValue and amount. The public constructors leave
	 * these two as null and false.
	 */
	private ColumnMetadata(Builder<?> b){
		this.editable = b.editable;
		this.datatype = b.datatype;		
		this.fullfieldName = b.fullfieldName;		
		this.loadable = b.loadable;
		this.ifNull = b.ifNull;
		this.identity = b.identity;
		this.workfield = b.workfield;
		this.title = b.title;
		this.columnWidth = b.columnWidth;
		this.trueValue =b.trueValue;		
		this.cellEditorType = b.cellEditorType;		
		this.amount = b.amount;
	}

	/**
	 * Shortcut for a loadable column with no null default that is neither identity nor workfield.
	 * The cell editor type equals the data type.
	 */
	public ColumnMetadata(String title, String fullfieldName, DataType  datatype, 
				boolean editable, int columnWidth) {
			this(title, fullfieldName, datatype, editable, true, null, false, false, columnWidth);
	}
		

	public ColumnMetadata(String title, String fullfieldName, DataType datatype, 
						boolean editable, boolean loadable, Object ifNull, boolean identity, boolean workfield, int columnWidth){
		this(title, fullfieldName, datatype, datatype, editable, loadable, ifNull,  identity, workfield, columnWidth);
	}
	/**
	 * Unlike the builder, these constructors do not check datatype or title for null.
	 */
	public ColumnMetadata(String title, String fullfieldName, DataType datatype, DataType cellEditorType, 
			boolean editable, boolean loadable, Object ifNull, boolean identity, boolean workfield, int columnWidth) {
		this.editable = editable;
		this.datatype = datatype;
		this.cellEditorType = cellEditorType;
		this.fullfieldName = fullfieldName;
		this.loadable = loadable;
		this.ifNull = ifNull;
		this.identity = identity;
		this.workfield = workfield;
		this.title = title;
		this.columnWidth = columnWidth;
	}
	
	/**
	 * Indica se la colonna e editabile
	 * @return true se la colonna e editabile
	 */
	public boolean isEditable() {
		return editable;
	}
	
	/**
	 * Ritorna Il Data Type della colonna
	 * @return DataType
	 */
	public DataType getDataType() {
		return datatype;
	}
	
	/**
	 * Ritorna la classe associata al dataType della colonna 
	 * @return Class<?>
	 */
	public Class<?> getDataClass(){
		// Throws NullPointerException if the column was built through a public constructor with a
		// null data type.
		return datatype.getJavaClass();
	}
	
	/**
	 * Il campo Logico completo che identifica la colonna.
	 * @return Il nome del logico completo
	 */
	public String getFullFieldName() {
		return fullfieldName;
	}

	/**
	 * Ritorna ColumnMetadata associato alla colonna della grid
	 * @param column GridColumn
	 * @return ColumnMetadata
	 */
	public static ColumnMetadata get(GridColumn column){
		// Returns null if set() was never called on this column. The key must match the one used
		// in set().
		return (ColumnMetadata) column.getData("__METADATA");
	}
	/**
	 * Associa il ColumnMetadata alla colonna della grid
	 * @param metadata ColumnMetadata
	 * @param column GridColumn
	 */
	public static void set(ColumnMetadata metadata,GridColumn column){
		column.setData("__METADATA",metadata);
	}

	/**
	 * Indica che la colonna puo essere caricata nel modello per successivamente caricarla nelle grid.
	 * @return true se puo essere caricata
	 */
	public boolean isLoadable() {
		return this.loadable;
	}

	/**
	 * Oggetto da usare se il contenuto del campo corrispondente a null
	 * @return Object
	 */
	public Object getIfNull() {
		return ifNull;
	}

	/**
	 * Indica che la colonna identifica univocamente la riga
	 * @return true se la colonna identifica univocamente la riga
	 */
	public boolean isIdentity() {
		return this.identity;
	}

	/**
	 * Indica che la colonna contiene un flag che indica una riga in editing
	 * @return true se la colonna contiene il flag
	 */
	public boolean isWorkfield() {
		return this.workfield;
	}

	/**
	 * Ritorna il titolo della colonna
	 * @return titolo della colonna
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * Ritorna la larghezza della colonna
	 * @return larghezza
	 */
	public int getColumnWidth() {
		return columnWidth;
	}

	/**
	 * Always 2, whatever the data type or amount flag.
	 */
	public int getDecimalLength() {
		return 2;
	}

	/**
	 * Accepts only a String, while the builder's withTrueValue accepts any Object.
	 */
	public void setTrueValue(String trueValue) {
		this.trueValue = trueValue;	
	}
	
	public Object getTrueValue() {
		return trueValue;
	}

	public DataType getCellEditorType() {
		// Falls back to the data type, so a column without an explicit editor type edits as its
		// own data type.
		return cellEditorType==null ? datatype : cellEditorType;
	}

	public boolean isAmount() {		
		return amount;
	}

}
