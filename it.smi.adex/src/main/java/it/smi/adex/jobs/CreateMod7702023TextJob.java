/*
 * Text job identical to CreateMod7702022TextJob, except that version and filePrefix are given the
 * 2022 values after the parent constructor.
 */
package it.smi.adex.jobs;

import it.smi.adex.data.SimpleRecord;

import java.util.HashSet;

import org.eclipse.nebula.jface.gridviewer.GridTableViewer;

public class CreateMod7702023TextJob extends CreateMod7702022TextJob {
	
	public CreateMod7702023TextJob(String name, GridTableViewer viewer, HashSet<SimpleRecord> cp, boolean simula) {
		super(name, viewer, cp, simula);
		version = "2022";
		filePrefix="M770_2022_";
	}

}
