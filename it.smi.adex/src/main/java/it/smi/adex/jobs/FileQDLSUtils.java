/*
 * Reads a semicolon-separated text file from the QDLS area of the IBM i integrated file system
 * into an ExcelImporter, adding one row for each line whose first field is made only of digits.
 */
package it.smi.adex.jobs;

import com.ibm.as400.access.IFSFile;
import com.ibm.as400.access.IFSFileReader;

import it.smi.adex.Messages;
import it.smi.adex.utils.StringUtils;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

public class FileQDLSUtils {
	private static Logger log = Logger.getLogger(FileQDLSUtils.class);
	/**
	 * Filled with the library and then the file name, so library A and file b.csv give
	 * /QDLS/A/b.csv.
	 */
	private static final String PATH_FILE = "/QDLS/%1$s/%2$s";
	private static final String SEMICOLON_SEPARATOR = ";";
	
	/**
	 * Returns null when the file is missing, after showing an error dialog synchronously on the UI
	 * thread, and also when any exception occurs while reading; otherwise it returns the importer
	 * holding the accepted rows.
	 */
	public static ExcelImporter read(String library,String fileName) {
		 
		ExcelImporter importer = new ExcelImporter();
		
		String path = String.format(PATH_FILE,library,fileName);		      
        IFSFile ifsFile = new IFSFile(StatementFactory.getAS400(), path);
        
        try {
        	 if (!ifsFile.exists()) {
        		log.error(String.format("File %1$s non trovato", path));
        		PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() {				
					@Override
					public void run() {
						MessageDialog.openError( Display.getCurrent().getActiveShell(),
									Messages.importazionebilancio, Messages.bilancionontrovato);
					}
        		});
        		return null;
        	 } else {
                BufferedReader br = new BufferedReader(new IFSFileReader(ifsFile));
                try {
                
                List<Object> row;
                String line;
                while ((line = br.readLine()) != null) {
                     // String.split drops trailing empty strings, and the loop below skips the
                     // empty ones in between, so later values shift left: "12;;x" becomes the row
                     // [12, x].
                     String[] allFieldsLine = line.split(SEMICOLON_SEPARATOR);
                     if(!checkisFirstElemNumeric(allFieldsLine))
                    	continue;
                     row = new ArrayList<Object>();
                     for (String field : allFieldsLine) {
                    	if (!StringUtils.isEmpty(field))
                    		row.add(field);
                     }
                     importer.addRow(row);
                }
                } finally {
                	br.close();
                }
        	 }
        } catch (Exception e) {
        	log.error("Errore in fase di lettura file da QDLS", e);           	
        	return null;
        }
        
       
		return importer;
	   }

	/**
	 * Accepts only a non-empty first field made solely of the characters 0 to 9, so "-5", "1.5"
	 * and " 7" are rejected; an empty line splits into a single empty string and is rejected too.
	 */
	private static boolean checkisFirstElemNumeric(String[] allFieldsLine) {
		
		String firstElement = allFieldsLine[0];
		if(firstElement.equals(""))
			return false;
		for (int i = 0; i < firstElement.length(); i++) {
		    if (firstElement.charAt(i) < '0' || firstElement.charAt(i) > '9') 
		    	return false;
		}
		return true;
	}

}
