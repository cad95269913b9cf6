// Stand-in for IBM Toolbox for Java (jt400): calls a host program; the host's programs carry its own logic, so nothing runs:
// a program kept by the host reports success and leaves the output parameters as given; a missing one throws.
package com.ibm.as400.access;

import ibmi.Host;

import java.beans.PropertyVetoException;

public class ProgramCall {
	private AS400 system;
	private String program = "";
	private ProgramParameter[] parameterList = new ProgramParameter[0];
	private AS400Message[] messageList = new AS400Message[0];

	public ProgramCall() {
	}

	public ProgramCall(AS400 system) {
		this.system = system;
	}

	public ProgramCall(AS400 system, String program, ProgramParameter[] parameterList) {
		this(system);
		this.program = program;
		setParameterList(parameterList);
	}

	public AS400 getSystem() {
		return system;
	}

	public void setSystem(AS400 system) {
		this.system = system;
	}

	public String getProgram() {
		return program;
	}

	public void setProgram(String program) throws PropertyVetoException {
		new QSYSObjectPathName(program);
		this.program = program;
	}

	public void setProgram(String program, ProgramParameter[] parameterList) throws PropertyVetoException {
		setProgram(program);
		setParameterList(parameterList);
	}

	public ProgramParameter[] getParameterList() {
		return parameterList;
	}

	public void setParameterList(ProgramParameter[] parameterList) {
		this.parameterList = parameterList == null ? new ProgramParameter[0] : parameterList;
	}

	public AS400Message[] getMessageList() {
		return messageList;
	}

	public boolean run(String program, ProgramParameter[] parameterList) throws AS400SecurityException, ObjectDoesNotExistException, PropertyVetoException {
		setProgram(program, parameterList);
		return run();
	}

	public boolean run() throws AS400SecurityException, ObjectDoesNotExistException {
		// The system is never checked or signed on, so a call without one still runs. jt400 throws
		// when no system is set.
		QSYSObjectPathName p = new QSYSObjectPathName(program);
		String lib = p.getLibraryName().equals("*LIBL") ? Host.findLibrary(p.getObjectName(), "PGM") : p.getLibraryName();
		if (lib.isEmpty() || !Host.exists(lib, p.getObjectName(), "PGM"))
			throw new ObjectDoesNotExistException(program + ": object does not exist.");
		for (ProgramParameter pp : parameterList)
			if (pp != null)
				pp.returned();
		messageList = new AS400Message[0];
		return true;
	}
}
