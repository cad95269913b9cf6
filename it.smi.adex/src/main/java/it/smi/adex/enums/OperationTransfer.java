/*
 * Defines four transfer-operation kinds, each with a fixed Italian description returned by
 * getDescription.
 */
package it.smi.adex.enums;

public enum OperationTransfer implements WithDescription {

	SC("sconto"),
	PR("premio"),
	AB("abbuono"),
	AC("spesa accessoria");
	
	private final String description;
	
	OperationTransfer(String description){
		this.description = description;
	}

	@Override
	public String getDescription() {
		return description;
	}
}
