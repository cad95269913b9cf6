/*
 * Maps the stored maintenance flag to a constant that also records whether the state counts as
 * suspended. fromString reads the flag, and isSospeso reports the suspension part.
 */
package it.smi.adex.enums;

public enum TipoManutenzione {

	Manutenzionato("S", false),
	NonManutenzionato("", false),
	Sospeso("X", true),
	ManutenzionatoSospeso("Y", true);

	private String flagManutenzione;
	private boolean sospeso;

	private TipoManutenzione( String flag, boolean sospeso ) {
		setFlagManutenzione(flag);
		this.sospeso = sospeso;
	}
	
	private void setFlagManutenzione( String flag ) {
		this.flagManutenzione = flag;
	}
	
	public String getFlag() {
		return this.flagManutenzione;
	}
	
	/**
	 * Trims input and compares case-insensitively. So "s" returns Manutenzionato, "" or blanks
	 * return NonManutenzionato, and "y" returns ManutenzionatoSospeso, whose isSospeso is true.
	 */
	public static TipoManutenzione fromString(final String flag) {
		
		if( null == flag ) {
			return null;
		}
		
		for( TipoManutenzione tipoManutenzione : TipoManutenzione.values() ) {
			
			if( flag.trim().equalsIgnoreCase(tipoManutenzione.getFlag()) ) {
				return tipoManutenzione;
			}
		}
		
		return null;
	}
	
	public boolean isSospeso() {
		return this.sospeso;
	}

}
