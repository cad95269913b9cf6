/*
 * Base checked exception holding only a message; four exception types here extend it.
 */
package it.smi.adex.exception;

public class IXException extends Exception{
	private static final long serialVersionUID = -786242388077365805L;

	public IXException(String msg) {
		super(msg);
	}
}
