/*
 * Checked exception whose two-argument constructor logs the detail text at warn level rather than
 * error, unlike the other logging exceptions here.
 */
package it.smi.adex.exception;

import org.apache.log4j.Logger;

public class NoRecordException extends Exception {
	private static final long serialVersionUID = 1L;
	private static final Logger log = Logger.getLogger(NoRecordException.class);
	
	public NoRecordException(String msg, String msgLog){
		super(msg);
		log.warn(msgLog);
	}
	
	public NoRecordException(String msg) {
		super(msg);
	}
}
