/*
 * Keeps the 2022 text export unchanged and only sets the version string and output file prefix,
 * after the superclass constructor has run, so these two values are the ones the export reads.
 */
package it.smi.adex.jobs;

import it.smi.adex.data.SimpleRecord;

import java.util.HashSet;

import org.eclipse.nebula.jface.gridviewer.GridTableViewer;

public class CreateMod7702025TextJob extends CreateMod7702022TextJob {


    public CreateMod7702025TextJob(String name, GridTableViewer viewer, HashSet<SimpleRecord> cp, boolean simula) {
        super(name, viewer, cp, simula);
        
        this.version = "2024";
        this.filePrefix = "M770_2024_";
    }

    
}
