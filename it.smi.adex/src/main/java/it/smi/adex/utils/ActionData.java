/*
 * Holds a text shown by toString, a public message, an outcome flag starting false and a state
 * starting at daIniziare.
 */
package it.smi.adex.utils;

public class ActionData {
	enum ActionState  { daIniziare, iniziato, terminato };
	protected boolean esito=false;
	protected ActionState  stato = ActionState.daIniziare;
	protected String text;
	public String message;
	public ActionData(String text) {
		this.text=text;
	}
	public String toString() {
		return this.text;
	}
}
