// Stand-in for IBM Toolbox for Java (jt400): a lock held on a host object (the host stand-in keeps no locks).
package com.ibm.as400.access;

public class ObjectLockListEntry {
	private final String jobName, jobUserName, jobNumber, lockState;

	public ObjectLockListEntry(String jobName, String jobUserName, String jobNumber, String lockState) {
		this.jobName = jobName;
		this.jobUserName = jobUserName;
		this.jobNumber = jobNumber;
		this.lockState = lockState;
	}

	public String getJobName() {
		return jobName;
	}

	public String getJobUserName() {
		return jobUserName;
	}

	public String getJobNumber() {
		return jobNumber;
	}

	public String getLockState() {
		return lockState;
	}
}
