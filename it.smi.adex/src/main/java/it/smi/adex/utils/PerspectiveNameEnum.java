/*
 * Lists three perspectives, each with a numeric index and a display description, and maps a
 * description or an index back to its constant.
 */
package it.smi.adex.utils;

public enum PerspectiveNameEnum {

    FTEPA(0, "Fatturazione elettronica attiva PA"),
    FTE(1, "Fatturazione elettronica attiva privati"),
    INFAT(2, "Integrazione fatture in reverse charge");
    
    private final String description;
    private final int index;
    
    private PerspectiveNameEnum(int index, String description) {
        this.index = index;
        this.description = description;
    }
    
    public String getDescription() {
        return description;
    }
    
    public int getIndex() {
        return index;
    }
    
    /**
     * Matches the description text exactly, not the constant name. It returns null for a null name
     * or when nothing matches.
     */
    public static PerspectiveNameEnum fromName(String name) {

        if(name == null)
            return null;
        
        for (PerspectiveNameEnum perspa : PerspectiveNameEnum.values() ) {
            if(perspa.getDescription().equals(name))
                return perspa;
        }

        return null;
    }
    
    /**
     * Scans the constants in order and returns null for an index with no constant, such as 3.
     */
    public static PerspectiveNameEnum fromIndex(int index) {

        for (PerspectiveNameEnum perspa : PerspectiveNameEnum.values() ) {
            if(perspa.getIndex() == index)
                return perspa;
        }

        return null;
    }    
}
