/*
 * Lists the filter choices, each with an index, a string value, a display name and a column name
 * of the form TABLE.COLUMN. fromValue and fromName find a constant by exact match on the value or
 * the name.
 */
package it.smi.adex.enums;

public enum ReceivedElectronicInvoicesFilter {
	
	/**
	 * BLANK has empty strings in every text field, so fromValue("") and fromName("") both return
	 * BLANK rather than null.
	 */
	BLANK		(0, "", 			"", 				""),
	ATTRIDOC	(1, "1", 			"Attributo documento",	"FTXCF00F.ATTRIDOC"),
	TIPODOCU	(2, "2", 			"Tipo documento", 		"FTXCF00F.TIPODOCU");
	
	private int index;
	private String value;
	private String name;
    private String columnName;
	
	private ReceivedElectronicInvoicesFilter( int index, String value, String name, String columnName ) {
		this.index = index;
		this.value = value;
		this.name = name;
		this.columnName = columnName;
	}

	public int getIndex() {
		return index;
	}

	public String getValue() {
		return value;
	}

	public String getName() {
		return name;
	}

	public String getColumnName() {
		return columnName;
	}
	
    /**
     * The match is exact and untrimmed, so "1" returns ATTRIDOC, while " 1" and null return null.
     */
    public static ReceivedElectronicInvoicesFilter fromValue(String value) {
        if (value == null) {
            return null;
        }
        for (ReceivedElectronicInvoicesFilter v : values()) {
            if (v.getValue().equals(value)) {
            	return v;
            }
        }
       
        return null;
    }
    
    /**
     * Compares against the display name exactly. So "Tipo documento" returns TIPODOCU, but a
     * different case returns null.
     */
    public static ReceivedElectronicInvoicesFilter fromName(String name) {
        if (name == null) {
            return null;
        }
        for (ReceivedElectronicInvoicesFilter v : values()) {
            if (v.getName().equals(name)) {
            	return v;
            }
        }
       
        return null;
    }	

}
