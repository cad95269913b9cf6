package it.smi.adex.utils.enterprisecrisis;

import it.smi.adex.Messages;
import it.smi.adex.enums.EnterpriseCrisisQueryTypeEnum;
import it.smi.adex.ixconfiguration.ReadResources;
import it.smi.adex.jobs.ExcelUtils;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

/**
 * Classe Utilizzata per la verifica della disponibilità di nuove versioni di classificatori
 * e conseguente aggiornamento.
 * In tal caso: viene aggiornato il contenuto del database (dai dati Excel) e modificata la versione nella tabella di configurazione/parametrizzazione.
 */
public class ReclassifiedUpdate {
	
	private final String CRDIR00F = "CRDIR00F";
	private final String SCHEMA_TYPE_FILTER = " WHERE TPSCHEMA IN ('CE', 'SP')";
	private final String FTPSET55F = "FTPSET55F";

	private URL precaricateUrl;
	
	/**
	 * The holder class creates the instance on first getInstance. That single instance also holds
	 * precaricateUrl between existNewVersion and its use.
	 */
	private static class SingletonHolder {
		private static final ReclassifiedUpdate INSTANCE = new ReclassifiedUpdate();
	}
	
	public static ReclassifiedUpdate getInstance() {
		return SingletonHolder.INSTANCE;
	}
	
	public void execReclUpdate(String messageTitle, BigDecimal actualVersion) throws FileNotFoundException, SQLException, IOException {
		boolean isMessageShown = false;
		
		// Each pass applies the resource for actualVersion and then raises the version by one. The
		// loop stops at the first version with no resource, so several pending versions are
		// applied in sequence within one call.
		while (existNewVersion(actualVersion)) {
			
			// The notice is shown once per call, even when several versions are applied.
			if (!isMessageShown) {
				MessageDialog.openInformation(Display.getCurrent().getActiveShell(), messageTitle,
						Messages.messnotificaaggiornamentoriclassificatoriferimento);
				
				isMessageShown = true;
			}
			
			// 1. Aggiornamento dati a DB dal file Excel
			String versionNewPrecaricate = FileLocator.resolve(precaricateUrl).getPath();
			List<List<Object>> precaricateInfoList = ExcelUtils.importFile(versionNewPrecaricate, true).getAllRows();
			List<List<Object>> refReclInfoList = getListInfoRefRecl();
			
			List<List<Object>> listEntriesFromDelete = getListEntriesFromDelete(precaricateInfoList, refReclInfoList);
			List<List<Object>> listEntriesFromUpdate = getListEntriesFromUpdate(precaricateInfoList, refReclInfoList);
			List<List<Object>> listEntriesFromInsert = getListEntriesFromInsert(precaricateInfoList, refReclInfoList);
			
			writeDB(listEntriesFromInsert, listEntriesFromUpdate, listEntriesFromDelete, false);
			
			// 2. Aggiornamento Versione a DB
			actualVersion = actualVersion.add(BigDecimal.ONE);
			updateVersionRefRecl(actualVersion);
		}
	}

	/**
	 * Verifica se esiste la risorsa precaricata per la versione indicata.
	 * 
	 * @return true se esiste una versione più recente, false altrimenti
	 */
	public boolean existNewVersion(BigDecimal actualVersion) {
		// This has a side effect: it stores the resolved resource in precaricateUrl, which
		// execReclUpdate reads right after. It must be called just before that read, or a
		// different version's file would be imported.
		precaricateUrl = ReadResources.getPrecaricatedEnterpriseCrisis(actualVersion);
		
		if (precaricateUrl != null) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Effettua una Query per recuperare la versione dei classificatori.
	 * @return la version
	 * 
	 * @throws SQLException eccezione con messaggio parlante
	 */
	public BigDecimal selectVersionRefRecl() throws SQLException { 
		// Only the first row is read. An empty table raises "Record non trovato", wrapped below.
		final String versionSelect = "SELECT * FROM " + SqlLibrary.getInstance().getFileLibraryName(FTPSET55F) +
				" FETCH FIRST 1 ROWS ONLY";
		
		try (PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(versionSelect); 
				ResultSet rs = ps.executeQuery()) {
			
			if (!rs.next()) {
				throw new SQLException("Record non trovato");
			}
			
			return rs.getBigDecimal("VRSRICLCI");
		} catch (SQLException e) {
			throw new SQLException("Problema in reperimento versione riclassificato di riferimento, " + e + ", causato da " + versionSelect);
		}
	}
	
	/**
	 * Effettua una Query per recuperare le informaioni di tutti i record CRDIR00F relativi agli schemi "SP" e "CE", caricati dall'utente.
	 * 
	 * @return La lista dei record CRDIR00F degli schemi "SP" e "CE" da riga caricata a sistema
	 * @throws SQLException eccezione con messaggio parlante
	 */
	private List<List<Object>> getListInfoRefRecl() throws SQLException {

		// Only rows with an empty FLAGMAPP are loaded, the same filter the UPDATE and DELETE
		// statements use, so rows with FLAGMAPP set are never compared or changed.
		final String refReclSelect = "SELECT * FROM " + SqlLibrary.getInstance().getFileLibraryName(CRDIR00F)
				+ SCHEMA_TYPE_FILTER + " AND FLAGMAPP = ''" + " ORDER BY CODVOCE";
		
		List<List<Object>> refReclRowsList = new ArrayList<>();
		
		try (PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(refReclSelect); 
				 ResultSet rs = ps.executeQuery()) {
			
			List<Object> refReclColumnsList;
				
			while (rs.next()) {
					
				refReclColumnsList = new ArrayList<>();
				
				// The column order here (0 TPSCHEMA … 7 INVSEGNO) is read by position in the diff
				// methods and prepareAllQuery, and the Excel rows must follow the same order.
				refReclColumnsList.add(rs.getObject("TPSCHEMA"));
				refReclColumnsList.add(rs.getObject("CODVOCE"));
				refReclColumnsList.add(rs.getObject("DESCVOCE"));
				refReclColumnsList.add(rs.getObject("TITRIF"));
				refReclColumnsList.add(rs.getObject("TPRIGA"));
				refReclColumnsList.add(rs.getObject("VOCETOT"));
				refReclColumnsList.add(rs.getObject("CASHFLOW"));
				refReclColumnsList.add(rs.getObject("INVSEGNO"));
				
				refReclRowsList.add(refReclColumnsList);
			}
		} catch (SQLException e) {
			throw new SQLException("Problema in reperimento record riclassificato di riferimento, " + e + ", causato da " + refReclSelect);
		}
		
		return refReclRowsList;
	}
	
	/**
	 * Confronta la lista delle ultime informazioni utilizzate dalla procedura con quella appena ricevuta dalla versione più recente a filesystem e
	 * estrae i valori che dovranno essere inseriti al loro interno tramite una query.
	 * 
	 * @param precaricateInfoList i dati del file Excel appwna ricevuto
	 * @param refReclInfoList i dati presi da CRDIR00F che sono stati usati per l'ultima versione a DB
	 * @return L'insieme di dati da inserire a DB
	 */
	private static List<List<Object>> getListEntriesFromInsert(List<List<Object>> precaricateInfoList, List<List<Object>> refReclInfoList) {
		
		List<List<Object>> listEntriesFromInsert = new ArrayList<>();

		for (List<Object> rowPrecaricate : precaricateInfoList) {
			
		    // Codes are compared as numbers, so "10" and "10.0" match. Insert gets Excel rows
		    // whose code is absent from the DB.
		    BigDecimal entryCodePrec = new BigDecimal(String.valueOf(rowPrecaricate.get(1)));
		    boolean isPresent = false;

		    for (List<Object> rowRefRecl : refReclInfoList) {
		        
		    	if (entryCodePrec.compareTo(new BigDecimal(String.valueOf(rowRefRecl.get(1)))) == 0) {
		            
		    		isPresent = true;
		            break;
		        }
		    }
		    
		    if (!isPresent) {
		    	
		        listEntriesFromInsert.add(rowPrecaricate);
		    }
		}
		
		return listEntriesFromInsert;
	}

	/**
	 * Confronta la lista delle ultime informazioni utilizzate dalla procedura con quella appena ricevuta dalla versione più recente a filesystem e
	 * estrae i valori che dovranno essere eliminati al loro interno tramite una query.
	 * 
	 * @param precaricateInfoList i dati del file Excel appwna ricevuto
	 * @param refReclInfoList i dati presi da CRDIR00F che sono stati usati per l'ultima versione a DB
	 * @return L'insieme di dati da eliminare a DB
	 */
	private static List<List<Object>> getListEntriesFromDelete(List<List<Object>> precaricateInfoList, List<List<Object>> refReclInfoList) {
		List<List<Object>> listEntriesFromDelete = new ArrayList<>();
		
		for (List<Object> rowRefRecl : refReclInfoList) {
			
		    // Delete gets DB rows whose code is absent from the Excel file.
		    BigDecimal entryRefRecl = new BigDecimal(String.valueOf(rowRefRecl.get(1)));
		    boolean isPresent = false;

		    for (List<Object> rowPrecaricate : precaricateInfoList) {
		        if (entryRefRecl.compareTo(new BigDecimal(String.valueOf(rowPrecaricate.get(1)))) == 0) {
		            isPresent = true;
		            break;
		        }
		    }
		    
		    if (!isPresent) {
		        listEntriesFromDelete.add(rowRefRecl);
		    }
		}
		
		return listEntriesFromDelete;
	}
	
	/**
	 * Confronta la lista delle ultime informazioni utilizzate dalla procedura con quella appena ricevuta dalla versione più recente a filesystem e
	 * estrae i valori che dovranno essere modificati al loro interno tramite una query.
	 * 
	 * @param precaricateInfoList i dati del file Excel appwna ricevuto
	 * @param refReclInfoList i dati presi da CRDIR00F che sono stati usati per l'ultima versione a DB
	 * @return L'insieme di dati da modificare a DB
	 */
	private static List<List<Object>> getListEntriesFromUpdate(List<List<Object>> precaricateInfoList, List<List<Object>> refReclInfoList) {
		
		List<List<Object>> listEntriesFromUpdate = new ArrayList<>();
		
		for (List<Object> rowPrecaricate : precaricateInfoList) {
			
			String precSchemaType = String.valueOf(rowPrecaricate.get(0)).trim();
			// The Excel code is rounded to an integer before matching, e.g. "12.0" becomes 12.
			BigDecimal precEntryCode = new BigDecimal(String.valueOf(rowPrecaricate.get(1)).trim()).setScale(0, RoundingMode.HALF_UP);
			String precEntryDesc = String.valueOf(rowPrecaricate.get(2)).trim();
			// Empty Excel cells become "" or 0 so they compare equal to blank DB values. A row is
			// listed only if its code exists in both lists and at least one field differs.
			String precRefTitleWithDesc = (rowPrecaricate.size() <= 3 || rowPrecaricate.get(3) == null) ? "" : String.valueOf(rowPrecaricate.get(3)).trim();
			String precRowType = String.valueOf(rowPrecaricate.get(4)).trim();
			BigDecimal precTotalEntry = (rowPrecaricate.size() <= 5 || rowPrecaricate.get(5) == null) ? BigDecimal.ZERO : new BigDecimal(String.valueOf(rowPrecaricate.get(5)).trim()).setScale(0, RoundingMode.HALF_UP);
			String precCashflow = (rowPrecaricate.size() <= 6 || rowPrecaricate.get(6) == null) ? "" : String.valueOf(rowPrecaricate.get(6)).trim();
			String precSignInversion = (rowPrecaricate.size() <= 7 || rowPrecaricate.get(7) == null) ? "" :  String.valueOf(rowPrecaricate.get(7)).trim();
			boolean isUpdatable = false;
			
			for (List<Object> rowRefRecl : refReclInfoList) {
				
				if (precEntryCode.compareTo(new BigDecimal(String.valueOf(rowRefRecl.get(1)))) == 0) {
					
					if (!precSchemaType.equals(String.valueOf(rowRefRecl.get(0))) || !precEntryDesc.equals(String.valueOf(rowRefRecl.get(2)).trim()) ||
						!precRefTitleWithDesc.equals(String.valueOf(rowRefRecl.get(3)).trim()) || !precRowType.equals(String.valueOf(rowRefRecl.get(4))) || 
						precTotalEntry.compareTo(new BigDecimal(String.valueOf(rowRefRecl.get(5)))) != 0 || !precCashflow.equals(String.valueOf(rowRefRecl.get(6)).trim()) ||
						!precSignInversion.equals(String.valueOf(rowRefRecl.get(7)).trim()) ) {
						
						isUpdatable = true;
					}
					
					break;
				}
			}

			if (isUpdatable) {
				
				listEntriesFromUpdate.add(rowPrecaricate);
			}
		}
		
		return listEntriesFromUpdate;
	}
	
	/**
	 * Scrive a DB i dati da modificare, eliminare e inserire.
	 * 
	 * @param listEntriesFromUpdate i dati da modificare
	 * @param listEntriesFromDelete i dati da eliminare
	 * @param listEntriesFromInsert i dati da inserire
	 * @throws SQLException
	 */
	public void writeDB(List<List<Object>> listEntriesFromInsert, List<List<Object>> listEntriesFromUpdate, List<List<Object>> listEntriesFromDelete, boolean firstVersion) throws SQLException {
		// Inserted rows get PROGRIGA = current max + 1, + 2, … in list order.
		BigDecimal rowProg = EnterpriseCrisisUtils.retrieveMaxRowProg();
		
		try (Statement st = StatementFactory.newStatement()) {
			
			// For the first version only the insert list is used and the other two are ignored.
			if (firstVersion) {
				prepareAllQuery(EnterpriseCrisisQueryTypeEnum.INSERT, st, listEntriesFromInsert, rowProg);
			} else {
				// The three lists are disjoint by code, so the batch holds at most one statement
				// per CODVOCE.
				prepareAllQuery(EnterpriseCrisisQueryTypeEnum.DELETE, st, listEntriesFromDelete, rowProg);
				prepareAllQuery(EnterpriseCrisisQueryTypeEnum.UPDATE, st, listEntriesFromUpdate, rowProg);
				prepareAllQuery(EnterpriseCrisisQueryTypeEnum.INSERT, st, listEntriesFromInsert, rowProg);
			}
			
			// Applicazione delle modifiche sulla base dati
			int[] resultQueryDb = st.executeBatch();
			// Any negative count fails the whole write, including SUCCESS_NO_INFO (-2) as well as
			// EXECUTE_FAILED (-3).
			boolean allMatch = IntStream.of(resultQueryDb).allMatch(x -> x >= 0);
			
			if (!allMatch) {
				throw new SQLException("Errore in almeno un comando sql su file a DB - " + CRDIR00F);
			}
		} catch (SQLException e) {
			// This also wraps the exception thrown just above, so callers see a single message.
			throw new SQLException("Errore in aggiunta di almeno un comando sql alla lista di comandi, o nell'esecuzione batch di almeno un comando sql, causata da " + e);
		}
	}
	
	private void prepareAllQuery(EnterpriseCrisisQueryTypeEnum queryType, Statement st, List<List<Object>> entriesList, BigDecimal rowProg) throws SQLException {
		for (List<Object> row : entriesList) {
			int count = 0;
			// Quotes are doubled because values are concatenated into SQL literals, e.g. l'attivo
			// becomes 'l''attivo'.
			String schemaType = row.get(count).toString().trim().replace("'", "''");
			BigDecimal entryCode = new BigDecimal(row.get(++count).toString().trim()).setScale(0, RoundingMode.HALF_UP);
			
			// The description is stored untrimmed, unlike the other text fields.
			String entryDesc = row.get(++count).toString().replace("'", "''");
			String refTitleWithDesc;
			
			// Rows may be shorter than eight cells when trailing Excel cells are empty. count is
			// still advanced when a cell is skipped, so at each check it equals the fixed index
			// being tested.
			if (row.size() > 3 && row.get(3) != null) {
				refTitleWithDesc = row.get(++count).toString().trim().replace("'", "''");
			} else {
				refTitleWithDesc = "";
				++count;
			}
			
			String rowType = row.get(++count).toString().trim().replace("'", "''");
			BigDecimal totalEntry;
			
			if (row.size() > 5 && row.get(5) != null) {
				totalEntry = new BigDecimal(row.get(++count).toString().trim()).setScale(0, RoundingMode.HALF_UP);
			} else {
				totalEntry = BigDecimal.ZERO;
				++count;
			}
		
			String cashFlow;
		
			if (row.size() > 6 && row.get(6) != null) {
				cashFlow = row.get(++count).toString().trim().replace("'", "''");
			} else {
				cashFlow = "";
				++count;
			}
		
			String signInversion;
		
			if (row.size() > 7 && row.get(7) != null) {
				signInversion = row.get(++count).toString().trim().replace("'", "''");
			} else {
				signInversion = "";
				++count;
			}
			
			switch (queryType) {

			case UPDATE:
				// The row is matched by CODVOCE among rows with an empty FLAGMAPP. VOCECOLL is
				// cleared and PROGRIGA is kept.
				final String querySql2 = "UPDATE " + SqlLibrary.getInstance().getFileLibraryName(CRDIR00F)
					+ " SET TPSCHEMA = '" + schemaType + "', DESCVOCE = '" + entryDesc + "', TITRIF = '"
					+ refTitleWithDesc + "', TPRIGA = '" + rowType + "', VOCETOT = " + totalEntry
					+ ", CASHFLOW = '" + cashFlow + "', INVSEGNO = '" + signInversion
					+ "', VOCECOLL = ''" + " WHERE FLAGMAPP = ''" + " AND CODVOCE = " + entryCode;
				
				st.addBatch(querySql2);
				
				break;

			case DELETE:
				final String querySql3 = "DELETE FROM " + SqlLibrary.getInstance().getFileLibraryName(CRDIR00F)
					+ " WHERE FLAGMAPP = ''" + " AND CODVOCE = " + entryCode;
				
				st.addBatch(querySql3);
				
				break;

			case INSERT:
				// rowProg is local, so the numbering restarts from the max read in writeDB on
				// every call.
				rowProg = rowProg.add(BigDecimal.ONE);
				
				final String querySql1 = "INSERT INTO " + SqlLibrary.getInstance().getFileLibraryName(CRDIR00F)
						+ "(PROGRIGA, TPSCHEMA, CODVOCE, DESCVOCE, TITRIF, TPRIGA, VOCETOT, CASHFLOW, INVSEGNO)"
						+ " VALUES(" + rowProg + ", '" + schemaType + "', " + entryCode + ", '" + entryDesc
						+ "', '" + refTitleWithDesc + "', '" + rowType + "', " + totalEntry + ", '" + cashFlow
						+ "', '" + signInversion + "')";
				
				st.addBatch(querySql1);
				
				break;

			// Other query types add nothing to the batch.
			default:
				break;
			}
		}
	}

	/**
	 * Modifica la versione dei classificatori nella tabella di parametrizzazione del sistema.
	 * 
	 * @param version
	 * @throws SQLException eccezione con messaggio parlante
	 */
	public void updateVersionRefRecl(BigDecimal version) throws SQLException {

		// There is no WHERE clause, so every row of FTPSET55F gets the version, while
		// selectVersionRefRecl reads only the first row.
		final String versionUpdate = "UPDATE " + SqlLibrary.getInstance().getFileLibraryName(FTPSET55F) + " SET VRSRICLCI = ?";

		int parameterIndex = 0;
		try (PreparedStatement ps = StatementFactory.newPreparedStatement(versionUpdate)) {
			ps.setBigDecimal(++parameterIndex, version);
			ps.executeUpdate();
		} catch (SQLException e) {
			throw new SQLException("Problema in aggiornamento versione riclassificato di riferimento, " + e + ", causato da " + versionUpdate);
		}
	}

}
