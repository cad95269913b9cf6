/*
 * Helpers for a GB VAT declaration feature. They check that two configured paths exist, launch the
 * configured batch script through cmd, copy a stored file from the CGUKT00F table into the temp
 * directory, and read an extraction's state to decide whether it is treated as not modifiable. A
 * last helper blocks a send action with an information dialog when either of two
 * FiscalityEnvironment expiry checks returns true. The methods share only the table name resolved
 * at class load and the SettingsUtils singleton.
 */
package it.smi.adex.utils.vatDeclaration;

import it.smi.adex.Messages;
import it.smi.adex.enums.ExtractStateGbType;
import it.smi.adex.utils.FiscalityEnvironment;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

public class VatDeclarationGbUtils {

	/**
	 * Resolved once at class load through SqlLibrary and shared by both queries below.
	 */
	private static final String CGUKT = SqlLibrary.getInstance().getFileLibraryName("CGUKT00F");
	
	
	public static boolean checkExistPath() {
		File newPath;
		newPath = new File(SettingsUtils.getInstance().getDirectoryPathVatDeclarationGB());
		return newPath.exists();
	}
	
	public static boolean checkBatPath() {
		File newPath;
		newPath = new File(SettingsUtils.getInstance().getBatPath());
		return newPath.exists();
	}
	
	public static void batXmlExecute() throws Exception {
		String [] runCmd = new String[3];
		File pathBat = new File(SettingsUtils.getInstance().getBatPath());
		String nameBat;
		nameBat = pathBat.getName();
		runCmd[0] = "cmd";
		runCmd[1] = "/c";
		runCmd[2] = nameBat;
		ProcessBuilder pb = new ProcessBuilder(runCmd[0], runCmd[1], runCmd[2]);
		File wrkdirFile;		
		wrkdirFile = new File(pathBat.getParent().toString());
		pb.directory(wrkdirFile);
		try {
			pb.start();
	    } catch (Exception e) {
	        throw new Exception("Errore in esecuzione bat " + e);
	    }
	}

	/**
	 * Returns null when no row matches progid. Otherwise it writes the blob into java.io.tmpdir
	 * under the trimmed NOMEFILE, replacing any file of that name, and returns that File.
	 */
	public static File showFileXML(String progid) throws Exception {	
		File cf = null;

		String query = String.format("SELECT NOMEFILE, FILEBLOB FROM " + CGUKT + 
				" WHERE PROGID = ?");
		try(PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(query)){
			ps.setString(1, progid);
			try(ResultSet rs = ps.executeQuery()){
				if(rs.next()) {
			        String name = rs.getString("NOMEFILE").trim();
					Blob blob = rs.getBlob("FILEBLOB");
				       // Blob positions are 1-based, so this reads the whole blob; the length is
				       // cast to int.
				       byte[] fileBlob = blob.getBytes(1, (int) blob.length());
				       String fileTemp = System.getProperty("java.io.tmpdir") + System.getProperty("file.separator") +name;
						cf = new File(fileTemp);
				       OutputStream outputStream = new FileOutputStream(fileTemp);
				       try {
				       outputStream.write(fileBlob);
				       } finally {
				       outputStream.close();
				       }
			      }
			}
		}
		
		return cf;
	}

	
	
	public static boolean notModify(BigDecimal PROGID) throws Exception {		
		String query = "SELECT STATO FROM "+ CGUKT +" WHERE PROGID = ?";

		try {
			try(PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(query)){
				ps.setBigDecimal(1, PROGID);
				try(ResultSet rs = ps.executeQuery()){
					if(rs.next()) {				       
				        switch(ExtractStateGbType.fromValue(rs.getString("STATO").trim())) {
						case I: 
				        case C: 	
				        	return true;	
						default: 		
							return false;
				        }
				     }
				}
			 }
		} catch (Exception ex){
			throw new Exception("Errore in reperimento stato estrazione sql: " + ex + ", causato da "+ query);
		}

		// nessuna estrazione trovata
		return true;
	}
	public static boolean isSendFunctionDisabled(String windowTitle, Shell shell){
		boolean expiredLicense = false;	
		
		// The non-short-circuit | always evaluates both expiry checks.
		expiredLicense = FiscalityEnvironment.isBaseModuleExpired() | FiscalityEnvironment.isVatDeclarationGBModuleExpired(); 
		
		if(	expiredLicense	){
			MessageDialog.openInformation(shell, windowTitle,			
					Messages.licenzascadutafunzionenoneeseguibilecontrollarelepreferenze);						
			return true;
		}else{
			return false;
		}
	}
}
