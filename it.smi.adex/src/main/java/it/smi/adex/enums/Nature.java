/*
 * Lists VAT nature codes with fixed Italian descriptions and two flags, isValid and isNew, and
 * derives each code string from the constant name. getValidNatures and getInvalidNatures choose
 * subsets based on the Articolo55Version checks. toString returns the code, so a constant prints
 * as its dotted code rather than its identifier.
 */
package it.smi.adex.enums;

import it.smi.adex.utils.Articolo55Version;

import java.util.Arrays;

public enum Nature  implements WithDescription {
	
	/**
	 * The second argument is isValid and the third is isNew. N2, N3 and N6 are the only constants
	 * with isValid false, and every constant with isNew true has an underscore in its name.
	 */
	N1 ("escluse ex art. 15", true, false),
	N2 ("non soggette", false, false),
	N3 ("non imponibili", false, false),
	N2_1("Non soggette ad IVA ai sensi degli artt. da 7 a 7-septies del DPR 633/72", true, true),
	N2_2("Non soggette - altri casi" , true, true),
	N3_1("Non Imponibili \u2013 esportazioni" , true, true),
	N3_2("Non Imponibili - cessioni intracomunitarie", true, true),
	N3_3("Non Imponibili - cessioni verso San Marino", true, true),
	N3_4("Non Imponibili - operazioni assimilate alle cessioni all'esportazione", true, true),
	N3_5("Non Imponibili - a seguito di dichiarazioni d'intento", true, true),
	N3_6("Non Imponibili - altre operazioni che non concorrono alla formazione del plafond", true, true),
	N4("esenti", true, false),
	N5("regime del margine / IVA non esposta in fattura", true, false),
	N6("inversione contabile (reverse charge)", false, false),
	N6_1 ("Inversione contabile - cessione di rottami e altri materiali di recupero", true, true),
	N6_2("Inversione contabile - cessione di oro e argento puro" , true, true),
	N6_3("Inversione contabile - subappalto nel settore edile", true, true),
	N6_4("Inversione contabile - cessione di fabbricati" , true, true),
	N6_5("Inversione contabile - cessione di telefoni cellulari", true, true),
	N6_6("Inversione contabile - cessione di prodotti elettronici", true, true),
	N6_7("Inversione contabile - prestazioni comparto edile e settori connessi", true, true),
	N6_8("Inversione contabile - operazioni settore energetico", true, true),
	N6_9("Inversione contabile - altri casi", true, true),
	N7("IVA assolta in altro stato UE" , true, false);
	
	
	private final String description;
	private String value;
	private  boolean isValid;
	private boolean isNew;
	
	Nature(String description, boolean isValid, boolean isNew){
		this.description = description;
		this.isValid = isValid;
		this.isNew = isNew;
		// Only the first underscore becomes a dot: N3_2 gives "N3.2", and N1 stays "N1".
		this.value = this.name().replaceFirst("_", ".");
	}

	
	
	@Override
	public String getDescription() {
		return description;
	}
	
	public String getValue() {
		return value;
	}
	
	public boolean isValid() {
		return isValid;
	}
	
	public boolean isNew() {
		return isNew;
	}
	
	public boolean isOld() {
		return !isNew;
	}
	
	  /**
	   * Only the argument is trimmed and the match is exact, so "N3.2 " resolves to N3_2, while
	   * "N3_2" returns null.
	   */
	  public static Nature fromValue(String val) {
		    if (val == null)
		      return null;

		    for (Nature n : Nature.values())
		      if (n.getValue().equals(val.trim()))
		        return n;

		    return null;
		  }
	  

	  /**
	   * Uses the current isVersionV121 flag as the newVersion argument.
	   */
	  public static Nature[] getValidNatures() {
			return getValidNatures(Articolo55Version.isVersionV121());
	  }
	  
	  /**
	   * If the exclusive-time check or newVersion is true, returns the 21 constants with isValid
	   * set, dropping N2, N3 and N6. Otherwise returns the 7 non-new codes, N1 through N7.
	   */
	  public static Nature[] getValidNatures(boolean newVersion) {
		 if (Articolo55Version.isV121ExclusiveTime() || newVersion) {
			 return Arrays.stream(Nature.values()).filter(Nature::isValid).toArray(Nature[]::new);
		 }
		 return Arrays.stream(Nature.values()).filter(Nature::isOld).toArray(Nature[]::new);
	  }
	  
	  /**
	   * Returns N2, N3 and N6 only when isVersionV121 is true; otherwise it returns null, not an
	   * empty array, so callers must handle null.
	   */
	  public static Nature [] getInvalidNatures(){
		 if (Articolo55Version.isVersionV121()) {
			 return Arrays.stream(Nature.values()).filter(t -> !t.isValid()).toArray(Nature[]::new);
		 }
		return null;
	}
	
	  /**
	   * Because this returns "N2.1" rather than "N2_1", valueOf(toString()) fails for sub-codes;
	   * fromValue performs the reverse mapping.
	   */
	  public String toString() {
		  return this.getValue();
	  }
}
