/*
 * Checked exception extending Exception directly. Passing a second string logs it at error level
 * on construction, so the log text can differ from getMessage().
 */
package it.smi.adex.exception;

import org.apache.log4j.Logger;

public class CreazioneXMLException extends Exception {
	private static final long serialVersionUID = 6766465563344016400L;
	private static final Logger log = Logger.getLogger(CreazioneXMLException.class);
	
	public CreazioneXMLException(String msg, String msgLog){
		super(msg);
		log.error(msgLog);
	}
	
	public CreazioneXMLException(String msg) {
		super(msg);
	}
}
