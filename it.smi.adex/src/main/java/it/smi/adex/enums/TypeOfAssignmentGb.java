/*
 * Lists the two assignment kinds B and S, with descriptions from Messages. The constant name is
 * the code.
 */
package it.smi.adex.enums;

import it.smi.adex.Messages;

public enum TypeOfAssignmentGb implements WithDescription {
 
	B(Messages.gbbeni),
	S(Messages.gbservizi);
 
	private final String description;
 
	private TypeOfAssignmentGb(String description) {
		this.description = description;
	}
 
	public String getDescription() {
		return description;
	}
 
}
