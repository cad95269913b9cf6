/*
 * Defines one step of a sequence of actions. Each new instance adds itself and its description to
 * shared static lists and keeps the CommandCall most recently given to setCmd. initActionList, the
 * constructors and getActionList, which supplies names such as for
 * ActionProgressListner.initActions, prepare a run. runAllAction then executes the steps in
 * creation order.
 */
package it.smi.adex.impacchettatore;

import com.ibm.as400.access.CommandCall;

import java.util.ArrayList;

abstract class ImpAction {
	final static ArrayList<String> sal = new ArrayList<>();
	final static ArrayList<ImpAction> al = new ArrayList<>();
	static CommandCall curCmd;
	private CommandCall cmd;
	private String description;

	public static void setCmd(CommandCall nwCmd) {
		curCmd = nwCmd;
	}

	public ImpAction(String description) {
		this.description = description;
		sal.add(description);
		al.add(this);
		// Reads curCmd at construction, so setCmd must be called before creating the actions that
		// should use that command.
		this.cmd = curCmd;
	}

	public abstract void start();

	public abstract void end(boolean esito);

	/**
	 * Lancia l'action, la run di una action è divisa tra start, end
	 */
	public boolean runAction() {
		start();
		boolean esito = false;
		try {
			// An exception counts as failure: esito stays false, and end still runs.
			esito = runInternalAction();
		} catch (Exception e) {
			e.printStackTrace();
		}
		end(esito);
		return esito;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * Deve riportare esito positivo in modo che si possa continuare
	 * 
	 * @throws Exception
	 *             qualunque errore
	 */
	public abstract boolean runInternalAction() throws Exception;

	CommandCall getCmd() {
		return cmd;
	}

	static String[] getActionList() {
		return sal.toArray(new String[] {});
	}

	static boolean runAllAction() {
		boolean esito = true;
		for (ImpAction action : al) {
			// The && short-circuits: after the first false, no later action runs. With three
			// actions where the second fails, the third is skipped and the result is false.
			esito = esito && action.runAction();
		}
		return esito;
	}

	static void initActionList() {
		sal.clear();
		al.clear();
	}
}
