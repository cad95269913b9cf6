/*
 * Three liquidation states, each with an Italian text returned by toString; fromString maps text
 * back ignoring case, with null or unmatched text giving null.
 */
package it.smi.adex.views.mapping;

enum LiquidationState{
	NONE(""), LS("In liquidazione"),LN("Non in liquidazione");
	
	private final String description;  
	
	LiquidationState(String description)
	{
	   this.description = description;
	}
	
	public String toString() {
		return description;
	}
	
	public static LiquidationState fromString(String code){
        if (code != null) {
            for (LiquidationState b : LiquidationState.values()) {
                if (code.equalsIgnoreCase(b.description)) {
                    return b;
                }
            } 
        }
        return null; 
     }
	
}
