/*
 * Checked IXException subtype. Its two-string constructor writes the second string to the error
 * log, and only the first becomes the message.
 */
package it.smi.adex.exception;

import org.apache.log4j.Logger;

public class AggiornaDBException extends IXException {
	private static final long serialVersionUID = 8059131465947921067L;
	private static final Logger log = Logger.getLogger(AggiornaDBException.class);

	public AggiornaDBException(String msg) {
		super(msg);
	}
	
	public AggiornaDBException(String msg, String msgLog){
		super(msg);
		log.error(msgLog);
	}
}
