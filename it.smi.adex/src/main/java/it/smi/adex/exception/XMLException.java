/*
 * Abstract checked base for CaricaDatiException and ValidationException that carries only a
 * message and cannot be thrown itself.
 */
package it.smi.adex.exception;

public abstract class XMLException extends Exception{
	private static final long serialVersionUID = 4751681927563265555L;
	
	public XMLException(String msg){
		super(msg);
	}
}
