/*
 * IXException subtype that always logs msgLog at error level on construction and can carry a
 * public codice string.
 */
package it.smi.adex.exception;

import org.apache.log4j.Logger;

public class TrasmissioneException extends IXException {
	private static final long serialVersionUID = 1L;
	private static final Logger log = Logger.getLogger(TrasmissioneException.class);
	/**
	 * Left null by the two-argument constructor; only the three-argument one sets it.
	 */
	public String codice;
	
	public TrasmissioneException(String msg, String msgLog, String codice) {
		super(msg);
		log.error(msgLog);
		this.codice = codice;
	}
	
	public TrasmissioneException(String msg, String msgLog){
		super(msg);
		log.error(msgLog);
	}
}
