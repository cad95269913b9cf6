/*
 * IXException subtype with a single constructor, so every instance logs its msgLog text at error
 * level when created.
 */
package it.smi.adex.exception;

import org.apache.log4j.Logger;

public class NotificheException extends IXException {
	private static final long serialVersionUID = -5572685342214111877L;
	private static final Logger log = Logger.getLogger(NotificheException.class);
	
	public NotificheException(String msg, String msgLog) {
		super(msg);
		log.error(msgLog);
	}
}
