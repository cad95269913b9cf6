/*
 * Holds the constants shared by the update code: the repository base and fallback URIs, the agent
 * folder name appended to the install location, the encrypted repository credentials that P2Util
 * decrypts into secure preferences, and the path of the user's Equinox secure-storage file.
 */
package it.smi.adex.p2;

import java.io.File;

/**
 * Most p2 related constants
 * 
 */
public class P2Consts {
    public static final String BASE_REPO_STR="https://updates.example/update/Adex_";
    public static final String REPO_STR="https://updates.example/update/Adex_".concat("19/");
	public static final String AGENT_FOLDER_STR="p2";
	public static final String REPO_USER_CRYPTED= "daMjQEeF1bZGvPS6XRK+kYVxaYmv4dxzLGcaBeZj/y0=";
    public static final String REPO_PWD_CRYPTED= "YKTz7xlQnPc1deuY2GpbgKrXEPdvFm1vjhaF7+BW3CLjvYXKMkl6bQ==";
    
	/**
	 * When false, setRepoCredentials returns without writing anything to secure storage.
	 */
	public static final boolean REPO_CREDENTIALS_USED= true;
	
	public static final String SECURE_STORAGE_CHANGED = "secureStorageChanged";
	public static final File ECLIPSE_SECURE_STORAGE= 
	   		 new File(
	   				new StringBuilder(String.valueOf(System.getProperty("user.home")))
	   				.append(File.separator).append(".eclipse").append(File.separator)
					.append("org.eclipse.equinox.security").append(File.separator)
					.append("secure_storage").toString());
}
