/*
 * Lets SQL read one member of a multi-member IBM i file by making a temporary alias in QTEMP, and
 * lists a file's members through the Toolbox MemberList. Callers drop any stale alias, create it
 * for a member, then query it with the SELECT built here. SQL and member-loading errors are
 * logged, not thrown.
 */
package it.smi.adex.utils.multimember;

import com.ibm.as400.access.MemberDescription;
import com.ibm.as400.access.MemberList;

import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.sql.PreparedStatement;
import java.util.ArrayList;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;

public class MultiMemberUtility {
	private static Logger log = Logger.getLogger(MultiMemberUtility.class);
	private static final String QTEMP="QTEMP";
	private static final String DROP_ALIAS = "DROP ALIAS QTEMP.%1$s";
	/**
	 * The arguments are the alias, the library-qualified file name and the member name.
	 */
	private static final String CREATE_ALIAS = "CREATE ALIAS QTEMP.%1$s FOR %2$s (%3$s)";
	private static final String SELECT_FROM_ALIAS = "SELECT %1$s FROM QTEMP.%2$s";

	@SneakyThrows
	public static void dropAlias(String alias){
		String sqlstr = String.format(DROP_ALIAS, alias);
		try(PreparedStatement stm = StatementFactory.newPreparedStatement(sqlstr)){
			log.debug("Rimozione alias: "+sqlstr);
			stm.execute();
			log.debug("Alias rimosso: "+alias);
		} catch (Exception e) {
			// A missing alias also fails here and is only logged, so this can safely run before
			// createAlias.
			log.error("Drop preventivo non eseguito Alias: "+alias, e);
		}
	}
	
	@SneakyThrows
	public static void createAlias(String alias, String table, String memberName){
		SqlLibrary lib = SqlLibrary.getInstance();
		String sqlstr = String.format(CREATE_ALIAS, alias,lib.getFileLibraryName(table),memberName);
		try(PreparedStatement stm = StatementFactory.newPreparedStatement(sqlstr)){
			log.debug("Creazione alias: "+sqlstr);
			stm.execute();
			log.debug("Alias creato: "+alias);
		} catch (Exception e) {
			log.error("Creazione alias non eseguito: "+sqlstr, e);
		}
	}
	
	/**
	 * Only formats text, inserting fields and alias unchanged, so the alias must exist when the
	 * query runs.
	 */
	public static String getSqlSelectAlias(String fields, String alias){
		return String.format(SELECT_FROM_ALIAS, fields, alias);
	}
	
	public static ArrayList<String> getAllTableMember(String library,  String table){
		ArrayList<String> allMember = new ArrayList<>();
		MemberList ml = new MemberList(StatementFactory.getAS400(), library, table);
		try {
			ml.load();
			for(MemberDescription mem : ml.getMemberDescriptions()){
				// attribute 3 holds the member name
				allMember.add((String)mem.getValue(3));
			}
		}
		catch (Exception e) {
			log.error("Errore lettura tabella multimembro: "+library+"."+table, e);
		} 
		// If loading fails, the list is empty or holds only the members read before the error.
		return allMember;
	}
}
