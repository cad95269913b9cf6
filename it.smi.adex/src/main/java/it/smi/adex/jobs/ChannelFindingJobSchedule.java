/*
 * Runs ChannelFindingJob as an Eclipse background Job. The constructors match those of the wrapped
 * job, and run simply delegates to it.
 */
package it.smi.adex.jobs;

import it.smi.adex.contentproviders.AbstractSendReceiveContentProvider;
import it.smi.adex.data.SimpleRecord;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.nebula.jface.gridviewer.GridTableViewer;

public class ChannelFindingJobSchedule extends Job implements ISchedulingRule {
	private ChannelFindingJob job;
	
	public static ChannelFindingJobSchedule byStringAccountList(GridTableViewer viewer, String ditta, Set<String> list) {
		return new ChannelFindingJobSchedule(viewer, null, 0, 0, ditta, list, false);
	}

	public ChannelFindingJobSchedule(GridTableViewer viewer, final List<SimpleRecord> list, int idxConto, int idxChannel) {
		this(viewer, list, idxConto, idxChannel, "", null, true);
	}

	public ChannelFindingJobSchedule(GridTableViewer viewer, final List<SimpleRecord> list, int idxConto, int idxChannel,
			String ditta, Set<String> accList, boolean showResultAndReload) {
		super("Reperimento canale...");
		// This instance is its own scheduling rule. Since isConflicting matches every
		// ChannelFindingJobSchedule, jobs built this way run one at a time.
		setRule(this);
		job = new ChannelFindingJob(viewer, list, idxConto, idxChannel, ditta, accList, showResultAndReload);
	}
	
	public ChannelFindingJobSchedule(String name, GridTableViewer viewer, AbstractSendReceiveContentProvider provider, String ditta, boolean fireEvent) {
		super(name);
		// No scheduling rule is set here, so this instance is not serialized with the others
		// through isConflicting.
		job = new ChannelFindingJob(viewer, provider, ditta, fireEvent);
	}
	
	protected IStatus run(IProgressMonitor monitor) {
		return job.run(monitor);
	}
	

	@Override
	public boolean contains(ISchedulingRule rule) {
		if (rule == this) {
			return true;
		}
		return false;
	}

	@Override
	public boolean isConflicting(ISchedulingRule rule) {
		return rule instanceof ChannelFindingJobSchedule;
	}
	
	public static HashMap<SimpleRecord, String> getErrors() {
		// Returns the static map held by ChannelFindingJob, which is the same for every instance.
		return ChannelFindingJob.getErrors();
	}
}
