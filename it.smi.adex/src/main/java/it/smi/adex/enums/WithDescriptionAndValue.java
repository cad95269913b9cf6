/*
 * Extends WithDescription with a string value that the fromValue lookups match against.
 */
package it.smi.adex.enums;

public interface WithDescriptionAndValue extends WithDescription {
	
	public String getValue();
}
