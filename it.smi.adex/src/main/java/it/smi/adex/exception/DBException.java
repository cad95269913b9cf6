/*
 * Checked exception that, when built with two strings, logs the second at error level and carries
 * only the first as its message.
 */
package it.smi.adex.exception;

import org.apache.log4j.Logger;

public class DBException extends Exception {
	private static final long serialVersionUID = 1L;
	private static final Logger log = Logger.getLogger(DBException.class);
	
	public DBException(String msg, String msgLog){
		super(msg);
		log.error(msgLog);
	}
	
	public DBException(String msg) {
		super(msg);
	}

	
}
