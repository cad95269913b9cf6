/*
 * Three exclusion codes, E1 to E3, each holding only a localized description. The constant name
 * serves as the code, and there is no reverse lookup.
 */
package it.smi.adex.enums;

import it.smi.adex.Messages;

public enum ItVatCodeExcludingDeclarationEnum implements WithDescription {

	E1(Messages.esclusoimponibile), 
	E2(Messages.esclusoimposta), 
	E3(Messages.tuttoescluso);

	private final String description;

	private ItVatCodeExcludingDeclarationEnum(String description) {
		this.description = description;
	}

	@Override
	public String getDescription() {
		return description;
	}

}
