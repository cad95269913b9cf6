// Stand-in for IBM Toolbox for Java (jt400): a program call parameter (input bytes and/or an output buffer).
package com.ibm.as400.access;

public class ProgramParameter {
	private byte[] inputData;
	private byte[] outputData;
	private int outputDataLength;

	public ProgramParameter() {
	}

	public ProgramParameter(byte[] inputData) {
		this.inputData = inputData;
	}

	public ProgramParameter(int outputDataLength) {
		this.outputDataLength = outputDataLength;
	}

	public ProgramParameter(byte[] inputData, int outputDataLength) {
		this.inputData = inputData;
		this.outputDataLength = outputDataLength;
	}

	public byte[] getInputData() {
		return inputData;
	}

	public void setInputData(byte[] inputData) {
		this.inputData = inputData;
	}

	public int getOutputDataLength() {
		return outputDataLength;
	}

	public void setOutputDataLength(int outputDataLength) {
		this.outputDataLength = outputDataLength;
	}

	/** The output as the program left it: the host runs no program here, so the input (or an unchanged buffer) comes back. */
	public byte[] getOutputData() {
		return outputData;
	}

	void returned() {
		if (outputDataLength <= 0) {
			outputData = inputData;
			return;
		}
		outputData = new byte[outputDataLength];
		if (inputData != null)
			System.arraycopy(inputData, 0, outputData, 0, Math.min(inputData.length, outputDataLength));
	}
}
