/*
 * Lets the user pick an .xlsx file in an SWT dialog, then either exports the reclassification
 * mapping to it or imports its rows into the CRDIR00F table. EnterpriseCrisisExcelDialog chooses
 * the dialog mode and checks the path. okPressed runs the chosen action behind a progress dialog
 * and reports failures. prepareQuery turns imported rows into batched JDBC updates and inserts,
 * which executeBatchChecked checks. Every dialog uses the shell of Display.getCurrent(), so the
 * entry point must run on the SWT UI thread.
 */
package it.smi.adex.views.enterprisecrisis;

import it.smi.adex.Messages;
import it.smi.adex.jobs.ExcelUtils;
import it.smi.adex.utils.enterprisecrisis.EnterpriseCrisisCreateExcel;
import it.smi.adex.utils.enterprisecrisis.EnterpriseCrisisUtils;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.stream.IntStream;

import org.apache.log4j.Logger;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;

public class EnterpriseCrisisExcelDialogUtils {

	
	private static final Logger log = Logger.getLogger(EnterpriseCrisisExcelDialogUtils.class);

	/**
	 * Only the xlsx pattern is offered, and both the save and the open dialog use it.
	 */
	private static String[] filterExt = { "*.xlsx" };

	
	public EnterpriseCrisisExcelDialogUtils() {
		
	}
	
	
	/**
	 * Returns false when the user cancels or names a missing file to import. Otherwise it calls
	 * okPressed and returns true; okPressed shows its own error dialogs and returns nothing, so
	 * true only means the action was attempted.
	 */
	public static boolean EnterpriseCrisisExcelDialog(Boolean isActionImport) {
		FileDialog filedlg = null;
		if ( !isActionImport ) {
			filedlg = new FileDialog(Display.getCurrent().getActiveShell(), SWT.SAVE);
			// Overwrite confirmation is turned on only for export, where an existing workbook may
			// be replaced.
			filedlg.setOverwrite(true);
		}
		else {
			filedlg = new FileDialog(Display.getCurrent().getActiveShell(), SWT.OPEN);
		}
		filedlg.setFilterExtensions(filterExt);
		filedlg.setFilterPath(System.getProperty("user.home"));
		filedlg.setText(Messages.selezionadirectory);
		String dir = filedlg.open();
		if (dir != null) {
			// A name with no dot gets .xlsx appended, e.g. "mappa" becomes "mappa.xlsx", while
			// "mappa.v2" is left unchanged.
			if ( new File(dir).getName().indexOf(".")==-1)
				dir = dir.concat(".xlsx");
			// The existence check applies only to import, since export may create a new file.
			if (!(new File(dir).exists()) && isActionImport ) {
				MessageDialog.openError(Display.getCurrent().getActiveShell(), Messages.mappaturariclassificato,
						"Impossibile trovare il file specificato");
				return false;
			} else {
				okPressed( isActionImport,dir);
				return true;
			}
		} else
			return false;
	}

	protected static void okPressed(Boolean isActionImport, String directoryTxt) {
			ProgressMonitorDialog monitor = new ProgressMonitorDialog(Display.getCurrent().getActiveShell());
			// The progress dialog is opened before the work and closed on every path, including
			// both error branches that return early.
			monitor.open();
			if ( isActionImport ) {
				log.debug("Inizio importazione file configurazione riclassificato");
				try {			
					// Every row is loaded into memory before any SQL runs.
					List<List<Object>> listEntriesFromInsert = ExcelUtils.importFile(directoryTxt, true).getAllRows();
					prepareQuery( listEntriesFromInsert);
				} catch (Exception e) {
					log.error("Errore in importazioone configurazione riclassificato " + e  + " per il file " + directoryTxt);
					 MessageDialog.openError(Display.getCurrent().getActiveShell(), Messages.mappaturariclassificato,
								"Errore in importazione mappatura riclassificato.");
					 monitor.close();
					 return;
				}
				log.debug("Fine importazione file configurazione riclassificato");
			}
			else {
				try {
					EnterpriseCrisisCreateExcel.createExcel(directoryTxt);
				} catch (Exception e1) {
					log.error("Errore in creazione file per salvaggio mappatura " + e1.getMessage());
					MessageDialog.openError(Display.getCurrent().getActiveShell(), Messages.mappaturariclassificato,
							"Errore in creazione file per salvataggio mappatura riclassificato.");
					monitor.close();
					 return;
				}
			}
	
		monitor.close();
	}
	
	private static void prepareQuery( List<List<Object>> rowList ) throws Exception {
		// New rows are numbered upward from the current maximum, e.g. a maximum of 40 gives 41 and
		// 42 for two inserts.
		BigDecimal rowProg = EnterpriseCrisisUtils.retrieveMaxRowProg();
		String tableName = SqlLibrary.getInstance().getFileLibraryName("CRDIR00F");
		// The update never touches TI rows, and it writes VOCECOLL only on DT rows while blanking
		// it on all others.
		String updateSql = "UPDATE "+tableName
				  + " SET FLAGMAPP = ?, \t VOCECOLL = CASE WHEN TPRIGA='DT' THEN ? ELSE '' END "
				  + ",  CASHFLOW = ? WHERE CODVOCE = ? AND TPSCHEMA = ?"
				  + " AND TPRIGA <> 'TI' "	;
		String insertSql = "INSERT INTO "+tableName
		 		   + "(PROGRIGA, TPSCHEMA, CODVOCE, DESCVOCE, TPRIGA, FLAGMAPP, VOCECOLL, CASHFLOW)"
				   + " VALUES(?, ?, ?, ?, ?, ?, ?, ?)";
		try(Statement st = StatementFactory.newStatement();
			PreparedStatement psUpdate = st.getConnection().prepareStatement(updateSql);
			PreparedStatement psInsert = st.getConnection().prepareStatement(insertSql) ) {
			 // These flags record which batch holds rows not yet sent.
			 boolean updatePending = false;
			 boolean insertPending = false;
			 for ( List<Object> row : rowList ) {
			 	 int count=0;
			 	 // Columns are read by position: 0 schema type, 1 item code, 2 description, 3 row
			 	 // type, 4 mapping flag, 5 linked item, 6 cash flow. The first four must be
			 	 // non-null, or toString throws and the whole import aborts.
			 	 String tpSchema = row.get(count).toString().trim();
			 	 // The code is rounded to a whole number, e.g. a cell read as "105.5" becomes 106.
			 	 BigDecimal codVoce = new BigDecimal(row.get(++count).toString().trim()).setScale(0, RoundingMode.HALF_UP);
				 String descVoce = row.get(++count).toString();
				 String tpRiga = row.get(++count).toString().trim();
				 String flagMapp;
				 // A null optional cell becomes an empty string but still advances count, so later
				 // columns keep their positions.
				 if ( row.get(4) != null ) {
					 flagMapp = row.get(++count).toString().trim();
				 } else {
					 ++count;
					 flagMapp = "";
				 }
				 String voceColl;
				 if ( row.get(5) != null ) {
					 voceColl = row.get(++count).toString().trim();
				 } else {
					 ++count;
					 voceColl = "";
				 }
				 String cashFlow;
				 if ( row.get(6) != null ) {
					 cashFlow = row.get(++count).toString().trim();
				 } else {
					 ++count;
					 cashFlow = "";
				 }
				 // istruzioni in caso di aggiornamento
				 if ( flagMapp.isEmpty() ) {
					 // An empty mapping flag means update and anything else means insert.
					 // Switching kinds first flushes the other pending batch, so writes reach the
					 // database in sheet order.
					 if ( insertPending ) {
						 executeBatchChecked(psInsert);
						 insertPending = false;
					 }
					 // This is always the empty string, since only empty-flag rows reach this
					 // branch.
					 psUpdate.setString(1, flagMapp);
					 psUpdate.setString(2, voceColl);
					 psUpdate.setString(3, cashFlow);
					 psUpdate.setBigDecimal(4, codVoce);
					 psUpdate.setString(5, tpSchema);
					 psUpdate.addBatch();
					 updatePending = true;
				 }
				 //istruzioni in caso di inserimento 
				 else {
					 if ( updatePending ) {
						 executeBatchChecked(psUpdate);
						 updatePending = false;
					 }
					 // The row number advances only for inserts.
					 rowProg = rowProg.add( BigDecimal.ONE );
					 psInsert.setBigDecimal(1, rowProg);
					 psInsert.setString(2, tpSchema);
					 psInsert.setBigDecimal(3, codVoce);
					 psInsert.setString(4, descVoce);
					 psInsert.setString(5, tpRiga);
					 psInsert.setString(6, flagMapp);
					 psInsert.setString(7, voceColl);
					 psInsert.setString(8, cashFlow);
					 psInsert.addBatch();
					 insertPending = true;
				 }
			 }	
			// si effettuano tutte le aggiunte
			if ( updatePending )
				executeBatchChecked(psUpdate);
			// At most one batch can still be pending here, because adding to either batch flushes
			// the other.
			if ( insertPending )
				executeBatchChecked(psInsert);
		}catch ( Exception e) {
			// Any failure, whether in SQL or in parsing, is rewrapped with the original
			// exception's text. The statements have already been closed by try-with-resources.
			throw new Exception( "Errore in importazione riclassificato " + e);
		}
	}

	private static void executeBatchChecked(PreparedStatement ps) throws SQLException {
		// Every update count must be zero or more, so a zero-row update still passes. A negative
		// count, which JDBC uses for EXECUTE_FAILED or SUCCESS_NO_INFO, raises an error.
		int[] resultQueryDb = ps.executeBatch();
		boolean allMatch = IntStream.of(resultQueryDb).allMatch(x -> x >= 0); 
		if (!allMatch ) 
			throw new SQLException( "Errore in almeno un comando sql su file a DB - CRDIR00F " );
	}
}
