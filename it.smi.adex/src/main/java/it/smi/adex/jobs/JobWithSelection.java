/*
 * Contract for jobs that expose their selected records as a sorted set.
 */
package it.smi.adex.jobs;

import it.smi.adex.data.SimpleRecord;

import java.util.TreeSet;

public interface JobWithSelection {
	public TreeSet<SimpleRecord> getSelection();
}
