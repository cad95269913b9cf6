/*
 * XMLException subtype. Giving a second string logs it at error level, while callers see only the
 * first string as the message.
 */
package it.smi.adex.exception;

import org.apache.log4j.Logger;

public class ValidationException extends XMLException {
	private static final long serialVersionUID = 1L;
	private static final Logger log = Logger.getLogger(ValidationException.class);
	
	public ValidationException(String msg, String msgLog){
		super(msg);
		log.error(msgLog);
	}
	
	public ValidationException(String msg){
		super(msg);
	}
}
