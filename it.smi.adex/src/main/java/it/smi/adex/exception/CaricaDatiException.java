/*
 * XMLException subtype. The two-argument form writes msgLog to its own log4j logger at error
 * level, and the one-argument form logs nothing.
 */
package it.smi.adex.exception;

import org.apache.log4j.Logger;

public class CaricaDatiException extends XMLException {
	private static final long serialVersionUID = 1L;
	private static final Logger log = Logger.getLogger(CaricaDatiException.class);
	
	public CaricaDatiException(String msg, String msgLog){
		super(msg);
		log.error(msgLog);
	}
	
	public CaricaDatiException(String msg) {
		super(msg);
	}
}
