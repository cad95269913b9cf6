/*
 * Defines a job whose run returns null, and whose rule neither contains nor conflicts with any
 * rule, itself included. The constructor sets no rule.
 */
package it.smi.adex.jobs;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.Job;

public class SingleCertTxtJob extends Job implements ISchedulingRule {

	public SingleCertTxtJob(String name) {
		super(name);
	}
	@Override
	public boolean contains(ISchedulingRule rule) {
		return false;
	}
	@Override
	public boolean isConflicting(ISchedulingRule rule) {
		return false;
	}
	@Override
	protected IStatus run(IProgressMonitor monitor) {
		return null;
	}
	
	
}
