/*
 * Deletes or confirms one extraction of invoice data stored across the A, B and C files, each row
 * keyed by year, month, type and progressive number. deleteData first counts B rows with status
 * 'I' for the key. If any exist, it shows an SWT error box and deletes nothing; otherwise it
 * deletes from A, then B, then C. confirmExtraction instead sets the status to 'C' on the same key
 * in A, B and C, in that order, using a query list built once and kept in static state. Table
 * names are resolved through SqlLibrary when the class loads.
 */
package it.smi.adex.utils.immediateSendingVatData;

import it.smi.adex.Messages;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;

public class ImmediateInvoicesDataTransmissionDataUtils {
	public static String CGETA00F ="CGETA00F";
	private static String CGETB00F = "CGETB00F";
	public static String CGETC00F = "CGETC00F";
	private static String CGETD00F = "CGETD00F";
	/**
	 * Built lazily by initQryList on the first confirmExtraction call and reused on later calls;
	 * null means it has not been built yet.
	 */
	private static List<String> qryToExecute = null;
	/**
	 * Each update binds year, month, type and prog as parameters 1 to 4, the order in which
	 * confirmExtraction sets them.
	 */
	private static String updAQry = new StringBuilder("UPDATE ").
	  append(SqlLibrary.getInstance().getFileLibraryName(CGETA00F)).
	  append(" SET STATAA = 'C' WHERE ANNOAA = ? AND MESEAA = ? AND TPIVAA = ? AND PROGAA = ?").toString();
	private static String updBQry = new StringBuilder("UPDATE ").
	  append(SqlLibrary.getInstance().getFileLibraryName(CGETB00F)).
	  append(" SET STATBB = 'C' WHERE ANNOBB = ? AND MESEBB = ? AND TPIVBB = ? AND PROGBB = ?").toString();
	// updates the C file, despite the name
	private static String updDQry = new StringBuilder("UPDATE ").
	  append(SqlLibrary.getInstance().getFileLibraryName(CGETC00F)).
	  append(" SET STATCC = 'C' WHERE ANNOCC = ? AND MESECC = ? AND TPIVCC = ? AND PROGCC = ?").toString();

	
	/**
	 * Returns false if a delete fails or anything is thrown. The error box uses
	 * Display.getCurrent(), which is null outside the SWT UI thread.
	 */
	public static boolean deleteData(BigDecimal year, BigDecimal mounth, String type, BigDecimal prog) {
		boolean isOk = false;
		ResultSet rs = null;
		Statement st = null;
		int contaRecInviati = 0;
		String sql;
		try{
			isOk = true;
			

		// cancellazione record B verificare prima se siano stati inviati se si avvisa impossibile cancellare se no --> 
		// cancellare record A
			sql = new StringBuilder("select count(*) as CONTAINV from ").
				  append(SqlLibrary.getInstance().getFileLibraryName("CGETB00F")).
				  append(" WHERE ANNOBB = ").append(year).append(
						" AND MESEBB = ").append(mounth).append(
						" AND TPIVBB = '").append(String.valueOf(type).replace("'", "''")).append("'").append(
						" AND PROGBB = ").append(prog).append(
						" AND STATBB = 'I'").toString();
			// The count query puts the key values straight into the SQL text; doubling single
			// quotes keeps type as one SQL literal, so a type of A'B is sent as 'A''B'.
			st = StatementFactory.newReadOnlyStatement();
			rs = st.executeQuery(sql);
			if (rs.next()) {
				contaRecInviati = rs.getInt("CONTAINV");
				// When even one B row is already marked 'I', the user is only warned and isOk
				// stays true from its earlier assignment, so the method still returns true.
				if (contaRecInviati > 0) {
					MessageBox mb = new MessageBox(Display.getCurrent().getActiveShell(), SWT.ICON_ERROR);
					mb.setMessage(Messages.nonpossibileeliminareestrazione);
					mb.open();
				} else {
					// Each delete runs only if the previous one returned true, so a failed B
					// delete skips C while the A rows are already gone.
					isOk = deleteRecordA(year, mounth, type, prog);
					// se eliminato A, procedi con B
					if (isOk) {
						isOk = deleteRecordB(year, mounth, type, prog);
						// se eliminato B, procedi con C
					}
					if (isOk) {
						isOk = deleteRecordC(year, mounth, type, prog);
					}
	
				}			}

		} catch (Throwable e) {
			// Catching Throwable turns any failure, including in the query or the message box,
			// into a false result.
			isOk = false;
		}finally {
			StatementFactory.close(st);
		}



		return isOk;
	}
	
	
	/**
	 * Removes every A row matching the four key values. Returns false only on SQLException, and
	 * true even when no row matched.
	 */
	private static boolean deleteRecordA (BigDecimal year, BigDecimal mounth, String type, BigDecimal prog){
		PreparedStatement ps =  null;
		try{
			ps = StatementFactory.newPreparedStatement(
					new StringBuilder("delete from ").append(SqlLibrary.getInstance().getFileLibraryName("CGETA00f")).append(
					" where annoaa = ? and meseaa = ? and tpivaa = ? and progaa = ?").toString()
					);
			ps.setBigDecimal(1, year);
			ps.setBigDecimal(2, mounth);
			ps.setString(3, type);
			ps.setBigDecimal(4, prog);
			ps.execute();		
		}catch(SQLException e){
			return false;
		}finally{
			StatementFactory.close(ps);
		}
		return true;
	}

	/**
	 * Same pattern as deleteRecordA, applied to the B file.
	 */
	private static boolean deleteRecordB (BigDecimal year, BigDecimal mounth, String type, BigDecimal prog){
		PreparedStatement ps =  null;
		try{
			ps = StatementFactory.newPreparedStatement(
					new StringBuilder("delete from ").append(SqlLibrary.getInstance().getFileLibraryName("CGETB00f")).append(
					" where annobb = ? and mesebb = ? and tpivbb = ? and progbb = ?").toString()
					);
			ps.setBigDecimal(1, year);
			ps.setBigDecimal(2, mounth);
			ps.setString(3, type);
			ps.setBigDecimal(4, prog);
			ps.execute();		
		}catch(SQLException e){
			return false;
		}finally{
			StatementFactory.close(ps);
		}
		return true;
	}

	/**
	 * Same pattern as deleteRecordA, applied to the C file.
	 */
	private static boolean deleteRecordC (BigDecimal year, BigDecimal mounth, String type, BigDecimal prog){
		PreparedStatement ps =  null;
		try{
			ps = StatementFactory.newPreparedStatement(
					new StringBuilder("delete from ").append(SqlLibrary.getInstance().getFileLibraryName("CGETC00f")).append(
					" where annocc" + " = ? and mesecc" + " = ? and tpivcc" + " = ? and progcc" + " = ?").toString()
					);
			ps.setBigDecimal(1, year);
			ps.setBigDecimal(2, mounth);
			ps.setString(3, type);
			ps.setBigDecimal(4, prog);
			ps.execute();		
		}catch(SQLException e){
			return false;
		}finally{
			StatementFactory.close(ps);
		}
		return true;
	}	
	
	
	
	/**
	 * Stops at the first update that throws and returns false, so later tables keep their old
	 * status while earlier updates stay applied.
	 */
	public static boolean confirmExtraction(BigDecimal year, BigDecimal mounth, String type, BigDecimal prog) throws SQLException {
		if (qryToExecute == null){
			initQryList();
		}
		PreparedStatement ps = null;
		for (String qry : qryToExecute){
			try{
			ps = StatementFactory.newPreparedStatement(qry);
			ps.setBigDecimal(1, year);
			ps.setBigDecimal(2, mounth);
			ps.setString(3, type);
			ps.setBigDecimal(4, prog);
			ps.execute();
			}catch(Exception e){
				return false;
			}finally{
				StatementFactory.close(ps);
			}
		}
		return true;
	}
	
	/**
	 * The order in which queries are added here is the order in which confirmExtraction updates
	 * the tables.
	 */
	private static void initQryList() {
		qryToExecute = new ArrayList<String>();
		qryToExecute.add(updAQry);
		qryToExecute.add(updBQry);
		qryToExecute.add(updDQry);
		
		
	}

	
	

}
