/*
 * Lists tax regime codes as constant names with Italian descriptions. It converts between a
 * constant and text of the form "CODE - description" or the bare description. Constants are
 * declared out of numeric order, with RF18 last and no RF03, which sets the order values() scans.
 */
package it.smi.adex.enums;

public enum TaxRegime implements WithDescription {
	
	RF01("Ordinario"),
	RF02("Contribuenti minimi (art.1, c.96-117, L. 244/07)"),
	RF04("Agricoltura e attivita\u0300 connesse e pesca (artt.34 e 34-bis, DPR 633/72)"),
	RF05("Vendita sali e tabacchi (art.74, c.1, DPR. 633/72)"),
	RF06("Commercio fiammiferi (art.74, c.1, DPR 633/72)"),
	RF07("Editoria (art.74, c.1, DPR 633/72)"),
	RF08("Gestione servizi telefonia pubblica (art.74, c.1, DPR 633/72)"),
	RF09("Rivendita documenti di trasporto pubblico e di sosta (art.74, c.1, DPR 633/72)"),
	RF10("Intrattenimenti, giochi e altre attivita\u0300 di cui alla tariffa allegata al DPR 640/72 (art.74, c.6, DPR 633/72)"),
	RF11("Agenzie viaggi e turismo (art.74-ter, DPR 633/72)"),
	RF12("Agriturismo (art.5, c.2, L. 413/91)"),
	RF13("Vendite a domicilio (art.25-bis, c.6, DPR 600/73)"),
	RF14("Rivendita beni usati, oggetti d'arte, d'antiquariato o da collezione (art.36, DL 41/95)"),
	RF15("Agenzie di vendite all'asta di oggetti d'arte, antiquariato o da collezione (final art.40-bis, DL 41/95)"),
	RF16("IVA per cassa P.A. (art.6, c.5, DPR 633/72)"),
	RF17("IVA per cassa soggetti con vol. d'affari inferiore ad euro 200.000 (art.7, DL 185/2008)"),
	RF19("Regime forfettario (art.1, c.54-89, L. 190/2014)"),
	RF20("Regime transfrontaliero di franchigia IVA (Direttiva UE 2020/285)"),
	RF18("Altro");

	/**
	 * This separator joins code and description in getValueAndDescription. fromValueAndDescription
	 * rebuilds the same form, so both depend on it.
	 */
	private final String DASH = " - ";

	private final String description;

	private TaxRegime(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * Uses the code passed in rather than this constant's name. For example,
	 * RF01.getValueAndDescription("RF01") gives "RF01 - Ordinario".
	 */
	public String getValueAndDescription(final String codice) {
		return new StringBuilder().append(codice).append(DASH).append(description).toString();
	}

	/**
	 * Rebuilds "name - description" for each constant and compares case-insensitively. So "rf19 -
	 * regime forfettario (art.1, c.54-89, L. 190/2014)" returns RF19. Missing or extra spaces
	 * around the dash return null.
	 */
	public static TaxRegime fromValueAndDescription(final String codice) {

		if(codice != null) {
			for(TaxRegime et : TaxRegime.values()) {
				if(codice.equalsIgnoreCase(et.getValueAndDescription(et.name()))) {
					return et;
				}
			}
		}
		return null;

	}
	
	/**
	 * Matches the description alone, case-insensitively. So "altro" returns RF18, and "RF18"
	 * returns null.
	 */
	public static it.smi.adex.enums.TaxRegime fromString(String id) {

	    if(id != null) {
	      for(it.smi.adex.enums.TaxRegime st : it.smi.adex.enums.TaxRegime.values()) {
	        if(id.equalsIgnoreCase(st.description)) {
	        	return st;
	        }
	      }
	    }
	    return null;
	    			
	  }
	
}
