/*
 * Builds, while it is constructed, the SMB connection details used to save documents. It reads the
 * save directory from ABBAD00F and takes the server host out of it. It then finds the matching
 * "smb" row in ABPRSV2F for the user, the stored PASSS2 value and the protocol version, and runs
 * the IBM i program ABDECSTR to get the password from PASSS2. Finally it builds a directory URL
 * with the credentials inside it. All the work happens in the constructor, and the getters only
 * expose the results.
 */
package it.smi.adex.utils;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.AS400Text;
import com.ibm.as400.access.ProgramCall;
import com.ibm.as400.access.ProgramParameter;
import com.ibm.as400.access.QSYSObjectPathName;

import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.palmax.connection.ConnectionFactory;
import it.smi.palmax.remoting.iseries.connection.IConnectionISeries;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class LoginDocumentManagement {
	
	/**
	 * Stays null unless an ABPRSV2F row matches; after that it is true when the SMB version is
	 * treated as higher than 1.
	 */
	private Boolean smbVersionGreaterThanOne;
	/**
	 * The library that SqlLibrary resolves for ABPRSV2F, passed as TABLE_SCHEM to the catalog
	 * lookup.
	 */
	private final String ABPRSV2F_LIB = SqlLibrary.getInstance().getLibrary("ABPRSV2F");
	private final String ABPRSV2F = "ABPRSV2F";
	private final String VERPS2 = "VERPS2";
	private String system;
	private String user;
	
	/**
	 * Any failure ends in a bare Exception. The exceptionThrown flag makes only the first handler
	 * that catches an error log it, while every outer catch just rethrows. If ABBAD00F has no row
	 * with ATTID0 = 'S', the constructor returns normally with every field left null.
	 */
	public LoginDocumentManagement() throws Exception {
		AS400 sys = ((IConnectionISeries) ConnectionFactory.getInstance().getCurrentISeriesConnection()).getConnection();
		pgmCall = new ProgramCall(sys);
		pgmCall.setProgram(QSYSObjectPathName.toPath("%LIBL%", "ABDECSTR", "PGM"));
		String sqlOnAbbad = null;
		String sqlOnAbprsv2 = null;
		boolean exceptionThrown = false;
		// Custom mode is used only when both flags are off and the custom user, directory and
		// server are all non-empty. It adds extra filters to both queries.
		boolean isEnableCustomServerPath = !SettingsUtils.getInstance().isFatElePassSAPEnabled() && !SettingsUtils.getInstance().isReceivedInovicesWithoutXCEnabled() 
		        && StringUtils.isNotEmpty(SettingsUtils.getInstance().getUserCustomForDocumental()) && StringUtils.isNotEmpty(SettingsUtils.getInstance().getDirCustomForDocumental()) 
		                && StringUtils.isNotEmpty(SettingsUtils.getInstance().getSrvCustomForDocumental());		
		if(isEnableCustomServerPath) {
		    sqlOnAbbad = new StringBuilder("SELECT DIRMD0, CONFD0 FROM ").append(SqlLibrary.getInstance().getFileLibraryName("ABBAD00F"))
		            .append(" WHERE ATTID0 = ? AND DIRMD0 = ?").toString();		    
		} else {
		    sqlOnAbbad = new StringBuilder("SELECT DIRMD0, CONFD0 FROM ").append(SqlLibrary.getInstance().getFileLibraryName("ABBAD00F"))
		            .append(" WHERE ATTID0 = ?").toString();
		}
		try (PreparedStatement pstmtForSelAbbad0fF = StatementFactory.newReadOnlyPreparedStatement(sqlOnAbbad)) {
		    int index = 0;
			// The counter keeps the bind positions in line with the SQL chosen above: 'S' is
			// always first, and the custom directory is second only in custom mode.
			pstmtForSelAbbad0fF.setString(++index, "S");
			if(isEnableCustomServerPath)
			    pstmtForSelAbbad0fF.setString(++index, SettingsUtils.getInstance().getDirCustomForDocumental());
			try (ResultSet rs = pstmtForSelAbbad0fF.executeQuery() ) {
				if (rs.next()) {
					directorySetted = rs.getString("DIRMD0").trim();
					String subDir = directorySetted.substring(6, directorySetted.length());
					int p = subDir.indexOf("/");
					system = subDir.substring(0, p);
					if(isEnableCustomServerPath) {
					    sqlOnAbprsv2 = new StringBuilder("SELECT * FROM ").append(SqlLibrary.getInstance().getFileLibraryName("ABPRSV2F"))
					            .append(" WHERE SRVDS2 = ? AND UTENS2 = ? AND PROTS2 = ?").toString();
					} else {
					    sqlOnAbprsv2 = new StringBuilder("SELECT * FROM ").append(SqlLibrary.getInstance().getFileLibraryName("ABPRSV2F"))
					            .append(" WHERE SRVDS2 = ?  AND PROTS2 = ?").toString();
					}
					try (PreparedStatement pstmtForSelAbprsv2F = StatementFactory.newReadOnlyPreparedStatement(sqlOnAbprsv2)) {
					    index = 0;
					    if(isEnableCustomServerPath) {
					        pstmtForSelAbprsv2F.setString(++index, SettingsUtils.getInstance().getSrvCustomForDocumental());
					        pstmtForSelAbprsv2F.setString(++index, SettingsUtils.getInstance().getUserCustomForDocumental());
					    } else {
					        // Without custom mode the server is matched by the host parsed above.
					        // Custom mode uses the configured server and user, but system is still
					        // filled in from the directory.
					        pstmtForSelAbprsv2F.setString(++index, system);
					    }
						pstmtForSelAbprsv2F.setString(++index, "smb");
						try (ResultSet rs2 = pstmtForSelAbprsv2F.executeQuery()) {					
						    if (rs2.next()) {
						        // With no configured version, VERPS2 = "1" (when the column exists) means SMB v1
						        switch (SettingsUtils.getInstance().getSmbProtocolVersion()) {
						            case "1": {
                                        smbVersionGreaterThanOne = false;
                                        break;
                                     } 
						            case "": {
						                boolean hideV1 = false;
						                try {
						                     hideV1 = checkColumnExistence(ABPRSV2F_LIB, ABPRSV2F, VERPS2);
						                     
						                } catch (SQLException ex) {
						                    log.error("Errore nel verificare l'esistenza della colonna " + VERPS2 + " nel file " + ABPRSV2F + ", " + ex);
						                    exceptionThrown = true;
						                    // The catch below sees exceptionThrown already set, so
						                    // it rethrows without logging a second time.
						                    throw new Exception();
						                }
						                
						                // If the VERPS2 column is absent, the result is false
						                // (v1). If it is present, the result is true unless the
						                // row holds "1"; for example, VERPS2 "2" gives true.
						                smbVersionGreaterThanOne = !hideV1 ? false : !rs2.getString("VERPS2").equals("1");
						                break;
						            }
						                
						            default: {
						                smbVersionGreaterThanOne = true;
						                break;
						            }
						        }
						        		     
								user = rs2.getString("UTENS2").trim();
								ProgramParameter parmList[] = new ProgramParameter[2];
								// Fixed-length text converters that use the CCSID of the program
								// call's system. PASSS2 is padded to 32 characters as input.
								AS400Text text32 = new AS400Text(32, pgmCall.getSystem());
								AS400Text text16 = new AS400Text(16, pgmCall.getSystem());
								parmList[0] = new ProgramParameter(text32.toBytes(rs2.getString("PASSS2").trim()));
								// An output-only parameter of 16 bytes, read back after run and
								// trimmed to give the password.
								parmList[1] = new ProgramParameter(16);
								pgmCall.setParameterList( parmList );
								pgmCall.run();
								password = ((String)text16.toObject(parmList[1].getOutputData())).trim();
					        }
					    } catch (Exception ex) {
					        if(!exceptionThrown) {
					            log.error("Errore in reperimento utente, password e versione del protocollo smb se presente la colonna - " + ABPRSV2F + " " + ex + ", causata da " + sqlOnAbprsv2);
					            exceptionThrown = true;
					        }
					        throw new Exception();
					    }
					} catch (Exception ex) {
					    if(!exceptionThrown)
					        log.error("Errore in reperimento utente, password e versione del protocollo smb se presente la colonna - " + ABPRSV2F + " " + ex + ", causata da " + sqlOnAbprsv2);
                        exceptionThrown = true;
					    throw new Exception();
					}
					
					int k = directorySetted.indexOf("//");
					directory = directorySetted.substring(0,k+2) + user + ":" + password + "@" + directorySetted.substring(k+2);
					user = user.replace(";", "\\");
				}
			} catch (Exception ex) {
			    if(!exceptionThrown) {
			        log.error("Errore in reperimento percorso salvataggio pdf e server - ABBAD00F " + ex + ", causata da " + sqlOnAbbad);
			        exceptionThrown = true;
			    }
			    throw new Exception();
			}
		} catch (Exception ex) {
		    if(!exceptionThrown) {
		        log.error("Errore in reperimento percorso salvataggio pdf e server - ABBAD00F " + ex + ", causata da " + sqlOnAbbad);
		    }
            
        throw new Exception();
		}
	}
	
    /**
     * Counts the rows in the SYSIBM.SQLCOLUMNS catalog that match the schema, table and column
     * names exactly as passed. It returns true only when the count is exactly 1.
     */
    private boolean checkColumnExistence(String library, String file, String column) throws SQLException {
        boolean result = false;
        int index = 0;
        String versionColumnExistSelect = new StringBuilder("SELECT COUNT(1) AS PRES_COL FROM ")
                .append(SqlLibrary.getInstance().getFullFileName("\"SYSIBM\"", "SQLCOLUMNS")).append(" WHERE TABLE_SCHEM = ? AND TABLE_NAME = ? AND COLUMN_NAME = ?")
                .toString();
        try (PreparedStatement versionColumnExistCheck = StatementFactory.newReadOnlyPreparedStatement(versionColumnExistSelect)) {
            versionColumnExistCheck.setString(++index, library);
            versionColumnExistCheck.setString(++index, file);
            versionColumnExistCheck.setString(++index, column);
            try (ResultSet rs = versionColumnExistCheck.executeQuery()) {
                rs.next();
                result = rs.getInt("PRES_COL") == 1;
            }
        }
        
        return result;
    }

	public String getSystem() {
		return system;
	}
	public void setSystem(String system) {
		this.system = system;
	}
	public String getUser() {
		return user;
	}
	public void setUser(String user) {
		this.user = user;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public String getDirectory() {
		return directory;
	}
	public void setDirectory(String directory) {
		this.directory = directory;
	}
	public String getDirectorySetted() {
		return directorySetted;
	}

	public void setDirectorySetted(String directorySetted) {
		this.directorySetted = directorySetted;
	}
	
    /**
     * Returns null when the constructor found no matching smb row, so callers must unbox it with
     * care.
     */
    public Boolean isSmbVersionGreaterThanOne() {
        return smbVersionGreaterThanOne;
    }
	
	private String password;
	private String directorySetted;
	private String directory;
	/**
	 * Set up in the constructor with the ABDECSTR path from %LIBL%, then given its parameter list
	 * just before run.
	 */
	private ProgramCall pgmCall;
	
	private static final Logger log = Logger.getLogger(SettingsUtils.class);

	
}
