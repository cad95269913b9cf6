/*
 * Mutable holder for three strings, progId, progFatt and filePath. The constructor sets all three,
 * and each can be changed later through its setter.
 */
package it.smi.adex.utils.receivedElectronicInvoicesManagement;

public class InvoiceReferences {
	
	private String progId;
	private String progFatt;
	private String filePath;
	
	
	/**
	 * Assigns through the setters, so any logic later added to them also applies at construction.
	 */
	public InvoiceReferences(String progId, String progFatt, String filePath) {
		
		setProgId(progId);
		setProgFatt(progFatt);
		setFilePath(filePath);
		
	}

	public String getProgId() {
		return progId;
	}

	public void setProgId(String progId) {
		this.progId = progId;
	}

	public String getProgFatt() {
		return progFatt;
	}
	
	public void setProgFatt(String progFatt) {
		this.progFatt = progFatt;
	}
	
	public String getFilePath() {
		return filePath;
	}
	
	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
	

}
