/*
 * IXException subtype. The two-argument constructor records msgLog at error level through its own
 * logger, and the one-argument one only sets the message.
 */
package it.smi.adex.exception;

import org.apache.log4j.Logger;

public class ParametriIXException extends IXException {
	private static final long serialVersionUID = 1L;
	private static final Logger log = Logger.getLogger(ParametriIXException.class);
	
	public ParametriIXException(String msg, String msgLog){
		super(msg);
		log.error(msgLog);
	}
	
	public ParametriIXException(String msg) {
		super(msg);
	}

}
