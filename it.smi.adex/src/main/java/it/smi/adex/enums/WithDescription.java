/*
 * Contract for any type that exposes a text description through getDescription.
 */
package it.smi.adex.enums;

public interface WithDescription {

	public String getDescription();
}
