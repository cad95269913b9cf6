/*
 * Lists the extraction and sending states of letters of intent as single-letter constants with
 * Italian descriptions.
 */
package it.smi.adex.enums;

public enum StateLettersIntent implements WithDescription {
	
	E("Lettera estratta correttamente"),
	A("Lettera estratta con anomalie"),
    I("Lettera inviata"),
    C("Lettera confermata");
	
	
    private final String description;
	
	private StateLettersIntent(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}


	/**
	 * Matches the description case-insensitively, not the letter. So fromString("lettera inviata")
	 * returns I, while fromString("I") returns null.
	 */
	public static StateLettersIntent fromString(String id) {

	    if(id != null) {
	      for(StateLettersIntent st : StateLettersIntent.values()) {
	        if(id.equalsIgnoreCase(st.description)) {
	        	return st;
	        }
	      }
	    }
	    return null;
	    			
	  }
	
}
