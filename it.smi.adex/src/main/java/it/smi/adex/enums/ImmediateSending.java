/*
 * Two constants, R and G, each holding only a localized description, with no code field or reverse
 * lookup.
 */
package it.smi.adex.enums;

import it.smi.adex.Messages;

public enum ImmediateSending implements WithDescription {

	R(Messages.rettificata), G(Messages.raggruppata);

	private final String description;

	private ImmediateSending(String description) {
		this.description = description;
	}

	@Override
	public String getDescription() {
		return description;
	}

}
