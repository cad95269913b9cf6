/*
 * Deletes, confirms and exports one extraction of invoice data, identified by year, month, type
 * and progressive number, across four section tables (A, B, C and D). Deletion is refused when any
 * C row of the extraction has status 'I'. For types 'R', 'A' and 'G' it first clears the
 * correction or annulment flags the extraction left on origin rows, and only then deletes A, B, C
 * and D in that order. Export runs esportaFile, preparazioneSql and dbToXlsx, and dbToXlsx then
 * runs testata, intestazioniColonne and righe; these hand data to each other through static fields
 * (path, query, key, column list, workbook, styles, current row). Database methods log a failing
 * statement and report failure through their boolean result instead of throwing.
 */
package it.smi.adex.utils.communicationInvoiceData;

import it.smi.adex.Messages;
import it.smi.adex.utils.FiscalityEnvironment;
import it.smi.adex.utils.TranslateProgressMonitorDialog;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.adex.views.communicationinvoicedata.InvoicesDataTransmissionView;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.awt.Desktop;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFDataFormat;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.util.CellRangeAddress;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

/**
 * Every member is static, so the class is used without instances and every caller shares the same
 * export state and query list.
 */
public class InvoicesDataTransmissionDataUtils {

	/**
	 * Base table name for section A. SqlLibrary.getFileLibraryName turns it into the qualified
	 * name used in the SQL below.
	 */
	public static String CGDTA00F="CGDTA00F";
	/**
	 * Base table name for section B, used only by the confirmation update.
	 */
	private static String CGDTB00F="CGDTB00F";
	// file Quadro C dati Fatture estratte
	public static String CGDTC00F="CGDTC00F";
	/**
	 * Base table name for section D, used by the confirmation update and by the annulment restore
	 * statements.
	 */
	private static String CGDTD00F="CGDTD00F";

	
	/**
	 * The logger takes the view class's name, so messages from these utilities are logged under
	 * that category.
	 */
	private final static Logger log = Logger.getLogger(InvoicesDataTransmissionView.class);
	//Directory delle stampe
    static FileDialog dialog = new FileDialog(Display.getCurrent().getActiveShell(),  SWT.SAVE);
    /**
     * Set by esportaFile from the save dialog and read by dbToXlsx both to write the workbook and
     * to open it. A null value means the dialog was cancelled.
     */
    static String path = null; 
    //Visualizza barra di avanzamento
    public static TranslateProgressMonitorDialog progressMonitorDialog =
		new TranslateProgressMonitorDialog(Display.getCurrent().getActiveShell());
    
    /**
     * Export query built by preparazioneSql. righe executes it and binds the four saved key values
     * below, so preparazioneSql must run before righe.
     */
    public static String sqlX="";
    /**
     * Key of the extraction being exported, bound in righe in the order year, month, type,
     * progressive. The type is kept in sqlXTipo.
     */
    private static BigDecimal sqlXAnno, sqlXMese, sqlXProg;
    private static String sqlXTipo;
    
    /**
     * A new workbook is created on each export. Fonts and styles belong to it, so prepareFont and
     * prepareFormat must run again after it is replaced.
     */
    public static HSSFWorkbook workBook;
	public static HSSFSheet sheet;
	/**
	 * Three fonts shared by the styles: 8 pt plain for values, 9 pt bold for headings, 12 pt bold
	 * for the title.
	 */
	public static HSSFFont font80,font90,font112;
	public static HSSFCellStyle checkStyleValue,stringStyleValue,stringStyleTestata, stringStyleIntestazioniColonne, numericStyle;
	/**
	 * Index of the last sheet row written. It is reset to 0 per export and incremented before each
	 * createRow, so the title lands on row 1, the headings on row 2 and data from row 3.
	 */
	public static int rowNumber=0;
	/**
	 * Scratch references reused by every sheet-building method; they carry no state between
	 * methods.
	 */
	public static HSSFRow row;
	public static HSSFCell cell;
	/**
	 * Column aliases in sheet order: the array index is the column index, and righe reads each
	 * value from the result set by that alias.
	 */
	public static Object[] valori=null;
	
	/**
	 * Built lazily by initQryList on the first confirmExtraction call and reused afterwards.
	 */
	private static List<String> qryToExecute = null;
	/**
	 * Sets status 'C' on every A row of one extraction. This query and the next three all take
	 * year, month, type and progressive in that parameter order.
	 */
	private static String updAQry =  "UPDATE " + SqlLibrary.getInstance().getFileLibraryName(CGDTA00F)
   			+ " SET STATAA = 'C' "
				+ "WHERE ANNOAA = ? AND MESEAA = ? AND TPIVAA = ? AND PROGAA = ?";			
	private static String updBQry =  "UPDATE " + SqlLibrary.getInstance().getFileLibraryName(CGDTB00F)
			+ " SET STATBB = 'C' "
				+ "WHERE ANNOBB = ? AND MESEBB = ? AND TPIVBB = ? AND PROGBB = ?";
	/**
	 * Despite the D-like field name, this statement targets the C table and its CC columns.
	 */
	private static String updDQry =   "UPDATE " + SqlLibrary.getInstance().getFileLibraryName(CGDTC00F)
			+ " SET STATCC = 'C' "
			+ "WHERE ANNOCC = ? AND MESECC = ? AND TPIVCC = ? AND PROGCC = ?";
	/**
	 * Targets the D table and its DD columns.
	 */
	private static String updHQry =  "UPDATE " + SqlLibrary.getInstance().getFileLibraryName(CGDTD00F)
			+ " SET STATDD = 'C' "
			+ "WHERE ANNODD = ? AND MESEDD = ? AND TPIVDD = ? AND PROGDD = ?";		

	//Cancella dati tabelle
	public static boolean deleteData(BigDecimal prAnno, BigDecimal prMese, String prTipo, BigDecimal prProg) {
		// Holds each step's result. Once a step returns false, the remaining steps are skipped and
		// that false is returned.
		boolean isOk = false;
		// Number of C rows in this extraction that are already in status 'I'. Any value above zero
		// blocks the deletion.
		int contaRecInviati = 0;
		String sql="";
		//Controlla se esistono record inviati
		isOk=true;
		// Only the C table is checked for sent rows; A, B and D are not consulted.
		sql="select count(*) as CONTAINV from " + SqlLibrary.getInstance().getFileLibraryName("CGDTC00F") 
			+ " WHERE ANNOCC = ? AND MESECC = ?"
			+ " AND TPIVCC = ? AND PROGCC = ?"
			+ " AND STATCC = 'I'";
		try(PreparedStatement ps = StatementFactory.newPreparedStatement(sql)) {
			ps.setBigDecimal(1, prAnno);
			ps.setBigDecimal(2, prMese);
			ps.setString(3, prTipo);
			ps.setBigDecimal(4, prProg);
			try(ResultSet rs = ps.executeQuery()) {
			    // count(*) returns one row even when nothing matches, so the counter is simply 0
			    // in that case.
			    if (rs.next()){
			    	contaRecInviati=rs.getInt("CONTAINV");	    	
			    }	
			    //Se trova record inviati annulla la cancellazione dell'estrazione	
			    if (contaRecInviati>0) {
					// Display.getCurrent() returns null outside the SWT UI thread, so this dialog,
					// and the ones in the restore methods, need the caller to be on that thread.
					MessageBox mb = new MessageBox(Display.getCurrent().getActiveShell(), SWT.ICON_ERROR);
					mb.setMessage("Attenzione che almeno un documento è stato inviato. Non è possibile eliminare l'estrazione.");
					mb.open(); 
					return false;
			    }
			}
		} catch (SQLException e) {
			// The check fails before any change is made, so nothing is restored or deleted.
			log.error("Errore durante il controllo so presenti record inviati: " + e + "causato da " + sql);
			return false;
		} 
		
		//Se rettifica ripristina il flag rettificato sul documento di origine
		if(prTipo.equals("R")) {
			isOk = ripristinoRettifica(prAnno, prMese, prTipo, prProg);
			if(!isOk) {return isOk;}
		}
		//Se annullamento ripristina il flag annullato sui documenti di origine
		if(prTipo.equals("A")) {
			isOk = ripristinoAnnullamento(prAnno, prMese, prTipo, prProg);
			if(!isOk) {return isOk;}
		}
		//Se annullamento globale ripristina in altri record il flag annullamento 
		if(prTipo.equals("G")) {
			isOk = ripristinoGlobalAnnulment(prAnno, prMese, prTipo, prProg);
			if(!isOk) {return isOk;}
		}
		//Cancella da tabella Quadro A
		isOk=deleteRecordA(prAnno, prMese, prTipo, prProg);
		//Cancella da tabella Quadro B
		if(isOk)isOk=deleteRecordB(prAnno, prMese, prTipo, prProg);	
		//Cancella da tabella Quadro C dati fatture estratte
		if(isOk)isOk=deleteRecordC(prAnno, prMese, prTipo, prProg);
		//Cancella da tabella Quadro D riepilogo IVA fatture estratte
		if(isOk)isOk=deleteRecordD(prAnno, prMese, prTipo, prProg);
	
		return isOk;
	}
	
	/**
	 * Undoes a correction ('R'). A missing origin returns false. SQL errors are logged and
	 * return false.
	 */
	private static boolean ripristinoRettifica(BigDecimal prAnno, BigDecimal prMese, String prTipo, BigDecimal prProg) {
		// Reads one C row of the extraction. Its year, journal and operation-number columns and
		// its origin reference (IDFOCC, POSOCC) identify the document being corrected. If the
		// extraction has no C rows, the method falls through and returns true without changing
		// anything.
		String sql = "SELECT AAPRCC, TPGICC, NONPCC, IDFOCC, POSOCC FROM " + SqlLibrary.getInstance().getFileLibraryName(CGDTC00F) + 
				" WHERE ANNOCC = ? AND MESECC= ? AND TPIVCC = ? AND PROGCC = ?" +
				" FETCH FIRST 1 ROWS ONLY";
		//Cerca prima fattura dell'estrazione
		try(PreparedStatement ps = StatementFactory.newPreparedStatement(sql);
			) {	
			ps.setBigDecimal(1, prAnno);
			ps.setBigDecimal(2, prMese);
			ps.setString(3, prTipo);
			ps.setBigDecimal(4, prProg);
			try(ResultSet rs = ps.executeQuery();	
					) {	
			    if (rs.next()) {
					// Matches either an earlier correction ('R', PROGCC below the current one)
					// with the same origin reference, or the original row (blank type, PROGCC 1)
					// whose own IDFICC/POSICC equal that reference. TPIVCC DESC puts 'R' before
					// blank and PROGCC DESC picks the latest. Example: corrections at progressives
					// 1 and 2 with current progressive 3 select the 'R' row with PROGCC 2.
					String sqlRett = "SELECT PROGCC, TPIVCC, ANNUCC FROM " + SqlLibrary.getInstance().getFileLibraryName(CGDTC00F) +
							" WHERE ANNOCC = ? AND MESECC= ?" +
							" AND AAPRCC = ? AND TPGICC = ? AND NONPCC = ? AND ((TPIVCC = 'R' AND IDFOCC = ? AND POSOCC = ? AND PROGCC < ?) OR " +
							"(TPIVCC = '' AND IDFICC = ? AND POSICC = ? AND PROGCC = 1))" +
							" ORDER BY TPIVCC DESC, PROGCC DESC, ANNUCC DESC" +
							" FETCH FIRST 1 ROWS ONLY";		
					try(PreparedStatement psRett = StatementFactory.newPreparedStatement(sqlRett)
							) {
						psRett.setBigDecimal(1, prAnno);
						psRett.setBigDecimal(2, prMese);
						psRett.setString(3, rs.getString("AAPRCC"));
						psRett.setString(4, rs.getString("TPGICC"));
						psRett.setBigDecimal(5, rs.getBigDecimal("NONPCC"));
						// The origin reference is bound twice: as IDFOCC/POSOCC for earlier
						// corrections (parameters 6 and 7) and as IDFICC/POSICC for the original
						// row (parameters 9 and 10).
						psRett.setString(6, rs.getString("IDFOCC"));
						psRett.setBigDecimal(7, rs.getBigDecimal("POSOCC"));
						psRett.setBigDecimal(8, prProg);
						psRett.setString(9, rs.getString("IDFOCC"));
						psRett.setBigDecimal(10, rs.getBigDecimal("POSOCC"));
						try(ResultSet rsRett = psRett.executeQuery();	
								) {
							if (rsRett.next()) {
								// Blanks RETTCC on rows of the extraction found above that share
								// year, journal, operation number and ANNUCC with a row of the
								// correction being deleted. This drops the corrected mark that
								// extraction put on them.
								String sqlVerif = "UPDATE " +  SqlLibrary.getInstance().getFileLibraryName(CGDTC00F) + " t0 SET t0.RETTCC = ''" +
										" WHERE T0.ANNOCC = ? AND T0.MESECC = ? AND T0.TPIVCC = ? AND t0.PROGCC = ? AND EXISTS(SELECT * FROM " + SqlLibrary.getInstance().getFileLibraryName(CGDTC00F) + " T1 WHERE T1.ANNOCC = ? AND T1.MESECC = ? AND T1.TPIVCC = ? AND T1.PROGCC = ? AND T0.AAPRCC = T1.AAPRCC AND " + 
										"T0.TPGICC = t1.TPGICC AND T0.NONPCC = T1.NONPCC AND T0.ANNUCC = t1.ANNUCC)";
								try(PreparedStatement psVerif = StatementFactory.newPreparedStatement(sqlVerif)){
									psVerif.setBigDecimal(1, prAnno);
									psVerif.setBigDecimal(2, prMese);
									psVerif.setString(3, rsRett.getString("TPIVCC"));
									psVerif.setBigDecimal(4, rsRett.getBigDecimal("PROGCC"));
									psVerif.setBigDecimal(5, prAnno);
									psVerif.setBigDecimal(6, prMese);
									// The subquery's type is bound as the literal 'R', which
									// equals prTipo because this method only runs for type 'R'.
									psVerif.setString(7, "R");
									psVerif.setBigDecimal(8, prProg);
									psVerif.executeUpdate();	
								} catch (SQLException e) {
									log.error("Errore durante il  Aggiornamento fatture (ripristino flag rettificato): " + e + "causato da " + sqlVerif);
									return false;
								}
							} else {
								MessageBox mb = new MessageBox(Display.getCurrent().getActiveShell(), SWT.ICON_ERROR);
								mb.setMessage("Attenzione documento di origine non trovato. Non è possibile eliminare l'estrazione.");
								mb.open(); 
								return false;
							}
						} catch (SQLException e) {
							// Errors raised while preparing or executing the lookup of the earlier
							// extraction are reported with its SQL, so the log shows which
							// statement failed.
							log.error("Errore durante il reperimento estrazione da ripristinare: " + e + "causato da " + sqlRett);
							return false;
						}
					} catch (SQLException e) {
						log.error("Errore durante il reperimento estrazione da ripristinare: " + e + "causato da " + sqlRett);
						return false;
					}
				}
			} catch (SQLException e) {
				log.error("Errore durante il reperimento estrazione da ripristinare: " + e + "causato da " + sql);
				return false;
			} 
		} catch (SQLException e) {
			// Reached when preparing the first-row query fails. No update has run at this point.
			log.error("Errore durante il reperimento prima fattura dell'estrazione: " + e + "causato da " + sql);
			return false;
		} 
		return true;
	}

	/**
	 * Undoes a global annulment ('G'). It takes the origin reference from the extraction's first C
	 * row and finds original rows (blank type, PROGCC 1) with that IDFICC in the same year, in any
	 * month. It then clears the annulment flags and asks
	 * ExtractedInvoicesDataUtils.AggiornaStatoRecordA to update each origin extraction's A record.
	 * An extraction with no C rows returns true with no change.
	 */
	private static boolean ripristinoGlobalAnnulment(BigDecimal prAnno, BigDecimal prMese, String prTipo, BigDecimal prProg) {
		String sqlSelectSdi = "SELECT IDFOCC FROM " + SqlLibrary.getInstance().getFileLibraryName(CGDTC00F) + 
				" WHERE ANNOCC = ? AND MESECC= ? AND TPIVCC = ? AND PROGCC = ?" +
				" FETCH FIRST 1 ROWS ONLY";
		try(PreparedStatement psSelectSdi = StatementFactory.newPreparedStatement(sqlSelectSdi)
		) {
			psSelectSdi.setBigDecimal(1, prAnno);
			psSelectSdi.setBigDecimal(2, prMese);
			psSelectSdi.setString(3, prTipo);
			psSelectSdi.setBigDecimal(4, prProg);
			try(ResultSet rsSdi = psSelectSdi.executeQuery()
			) {
				if(rsSdi.next()) {
					String idSdi = rsSdi.getString("IDFOCC");		
					// No month filter is applied. Since every match has blank type and PROGCC 1,
					// the ordering is effectively ANNUCC descending, then month, so the first row
					// carries the highest ANNUCC.
					String sqlSelect = "SELECT PROGCC, TPIVCC, ANNUCC, ANNOCC, MESECC FROM " + SqlLibrary.getInstance().getFileLibraryName(CGDTC00F) +
							" WHERE ANNOCC = ? AND TPIVCC = '' AND IDFICC = ? AND PROGCC = 1" +
							" ORDER BY TPIVCC DESC, PROGCC DESC, ANNUCC DESC, MESECC";
					try(PreparedStatement psSelect = StatementFactory.newPreparedStatement(sqlSelect)
					){
						psSelect.setBigDecimal(1, prAnno);
						psSelect.setString(2, idSdi);
						String monthAggi = "";
						BigDecimal annuUpdate = BigDecimal.ZERO;
						
							try(ResultSet rsSelect = psSelect.executeQuery();	
							) {
								if(rsSelect.next()) {
									// The first row's month and ANNUCC are kept. annuUpdate is the
									// annulment number whose flags globalAnnulmentUpdateFlag
									// resets to 0.
									monthAggi = rsSelect.getBigDecimal("MESECC").toString();
									annuUpdate = rsSelect.getBigDecimal("ANNUCC");
									//Cancella le registrazioni di annullamento globale non inviate e ripristina i riferimenti
									if (!globalAnnulmentUpdateFlag(prAnno, prMese, prTipo, prProg, idSdi, annuUpdate)) {return false;}
											
									//Aggiorna lo stato del record A dell'estrazione di origine
									ExtractedInvoicesDataUtils.AggiornaStatoRecordA(rsSelect.getBigDecimal("ANNOCC"), 
											rsSelect.getBigDecimal("MESECC"), String.valueOf(rsSelect.getString("TPIVCC")), rsSelect.getBigDecimal("PROGCC"));
									// The remaining matched rows are walked so that origin
									// extractions in other months also have their A record
									// updated.
									while (rsSelect.next()) {
										if (!monthAggi.equals(rsSelect.getBigDecimal("MESECC")) )
										{
											monthAggi = rsSelect.getBigDecimal("MESECC").toString();
											//Aggiorna lo stato del record A dell'estrazione di origine
											ExtractedInvoicesDataUtils.AggiornaStatoRecordA(rsSelect.getBigDecimal("ANNOCC"), 
													rsSelect.getBigDecimal("MESECC"), String.valueOf(rsSelect.getString("TPIVCC")), rsSelect.getBigDecimal("PROGCC"));
										}
									}
								} else {
									// No original row carries the origin reference, so nothing is
									// changed and deletion is refused.
									MessageBox mb = new MessageBox(Display.getCurrent().getActiveShell(), SWT.ICON_ERROR);
									mb.setMessage("Attenzione documento di origine non trovato. Non è possibile eliminare l'estrazione.");
									mb.open(); 
									return false;
								}
							} catch (SQLException e) {
								log.error("Errore in annullamento globale durante reperimento estrazione da ripristinare: " + e + "causato da " + sqlSelect);
								return false;
							} 
					} catch (SQLException e) {
						log.error("Errore in annullamento globale durante reperimento estrazione da ripristinare: " + e + "causato da " + sqlSelect);
						return false;
					} 
				}
			} catch (SQLException e) {
				// Covers errors while reading the first row. No flag has been changed yet.
				log.error("Errore in annullamento globale durante reperimento prima fattura dell'estrazione: " + e + "causato da " + sqlSelectSdi);
				return false;
			} 
		} catch (SQLException e) {
			log.error("Errore in annullamento globale durante reperimento prima fattura dell'estrazione: " + e + "causato da " + sqlSelectSdi);
			return false;
		} 
		return true;
	}

	/**
	 * Runs four statements in a fixed order. The deletes come first: once ANNUCC is reset to 0,
	 * restored original rows would have blank type and ANNUCC 0, and the later deletes would match
	 * and remove them too. The first false result stops the sequence.
	 */
	private static boolean globalAnnulmentUpdateFlag(BigDecimal prAnno, BigDecimal prMese, String prTipo, BigDecimal prProg,
			String idSdi, BigDecimal annuUpdate) {
		//Cancella record globale
		String sql3 = "DELETE FROM " +  SqlLibrary.getInstance().getFileLibraryName(CGDTC00F) + " t0 WHERE t0.ANNUCC = 0 AND TPIVCC='' AND EXISTS(SELECT * FROM " + SqlLibrary.getInstance().getFileLibraryName(CGDTC00F) + " T1 WHERE T1.ANNOCC = ? AND T1.MESECC = ? AND T1.TPIVCC = ? AND T1.PROGCC = ? AND T0.AAPRCC = T1.AAPRCC AND " + 
				"T0.TPGICC = t1.TPGICC AND T0.NONPCC = T1.NONPCC AND T1.ANNUCC = 0) AND T0.STATCC <> 'I' AND T0.CDFRCC = ''";
		try(PreparedStatement ps3 = StatementFactory.newPreparedStatement(sql3)){
			ps3.setBigDecimal(1, prAnno);
			ps3.setBigDecimal(2, prMese);
			ps3.setString(3, prTipo);
			ps3.setBigDecimal(4, prProg);
			ps3.executeUpdate();	
		} catch (SQLException e) {
			log.error("Errore in annullamento globale durante cancellazione record con ANNUCC = 0 : " + e + "causato da " + sql3);
			return false;
		}
		//Cancella riferimenti a record globale in D
		String sql5 = "DELETE FROM " +  SqlLibrary.getInstance().getFileLibraryName(CGDTD00F) + " t0 WHERE t0.ANNUDD = 0 AND TPIVDD='' AND EXISTS(SELECT * FROM " + SqlLibrary.getInstance().getFileLibraryName(CGDTD00F) + " T1 WHERE T1.ANNODD = ? AND T1.MESEDD = ? AND T1.TPIVDD = ? AND T1.PROGDD = ? AND T0.AAPRDD = T1.AAPRDD AND " + 
				"T0.TPGIDD = t1.TPGIDD AND T0.NONPDD = T1.NONPDD AND T1.ANNUDD = 0) AND T0.STATDD <> 'I'";
		try(PreparedStatement ps5 = StatementFactory.newPreparedStatement(sql5)){
			ps5.setBigDecimal(1, prAnno);
			ps5.setBigDecimal(2, prMese);
			ps5.setString(3, prTipo);
			ps5.setBigDecimal(4, prProg);
			ps5.executeUpdate();	
		} catch (SQLException e) {
			log.error("Errore in annullamento globale durante cancellazione record con ANNUDD = 0 : " + e + "causato da " + sql5);
			return false;
		}
		// Sets ANNUCC back to 0 on C rows that carry annuUpdate, share a document with this
		// extraction and have IDFICC equal to the origin reference.
		String sql2 = "UPDATE " +  SqlLibrary.getInstance().getFileLibraryName(CGDTC00F) + " t0 SET t0.ANNUCC = 0" + 
				" WHERE t0.ANNUCC = ? AND EXISTS(SELECT * FROM " + SqlLibrary.getInstance().getFileLibraryName(CGDTC00F) + " T1 WHERE T1.ANNOCC = ? AND T1.MESECC = ? AND T1.TPIVCC = ? AND T1.PROGCC = ? AND T0.AAPRCC = T1.AAPRCC AND " + 
				"T0.TPGICC = t1.TPGICC AND T0.NONPCC = T1.NONPCC) AND T0.IDFICC = ?";
		try(PreparedStatement ps2 = StatementFactory.newPreparedStatement(sql2)){
			ps2.setBigDecimal(1, annuUpdate);
			ps2.setBigDecimal(2, prAnno);
			ps2.setBigDecimal(3, prMese);
			ps2.setString(4, prTipo);
			ps2.setBigDecimal(5, prProg);
			ps2.setString(6, idSdi);
			ps2.executeUpdate();
		} catch (SQLException e) {
			log.error("Errore in annullamento globale durante aggiornamento fatture (ripristino flag annullato): " + e + "causato da " + sql2);
			return false;
		}
		//Aggiorna sezione D
		String sql4 = "UPDATE " +  SqlLibrary.getInstance().getFileLibraryName(CGDTD00F) + " t0 SET t0.ANNUDD = 0" + 
				" WHERE t0.ANNUDD = ? AND EXISTS(SELECT * FROM " + SqlLibrary.getInstance().getFileLibraryName(CGDTD00F) + " T1 WHERE T1.ANNODD = ? AND T1.MESEDD = ? AND T1.TPIVDD = ? AND T1.PROGDD = ? AND T0.AAPRDD = T1.AAPRDD AND " + 
				"T0.TPGIDD = t1.TPGIDD AND T0.NONPDD = T1.NONPDD AND T1.ANNUDD = 0)";
		try(PreparedStatement ps4 = StatementFactory.newPreparedStatement(sql4)){
			ps4.setBigDecimal(1, annuUpdate);
			ps4.setBigDecimal(2, prAnno);
			ps4.setBigDecimal(3, prMese);
			ps4.setString(4, prTipo);
			ps4.setBigDecimal(5, prProg);
			ps4.executeUpdate();	
		} catch (SQLException e) {
			log.error("Errore in annullamento globale durante aggiornamento fatture (ripristino flag annullato): " + e + "causato da " + sql4);
			return false;
		}
		return true;
	}

	/**
	 * Undoes a single annulment ('A'). It uses the first C row's document and origin reference to
	 * find the original row (blank type, PROGCC 1) in the same year and month. It then removes the
	 * leftover unsent rows, resets the ANNUCC/ANNUDD flags of that original extraction and updates
	 * its A record. An extraction with no C rows returns true with nothing done.
	 */
	private static boolean ripristinoAnnullamento(BigDecimal prAnno, BigDecimal prMese, String prTipo, BigDecimal prProg) {
		String sql = "SELECT AAPRCC, TPGICC, NONPCC, IDFOCC, POSOCC FROM " + SqlLibrary.getInstance().getFileLibraryName(CGDTC00F) + 
				" WHERE ANNOCC = ? AND MESECC= ? AND TPIVCC = ? AND PROGCC = ?" +
				" FETCH FIRST 1 ROWS ONLY";
		//Cerca prima fattura dell'estrazione
		try(PreparedStatement ps = StatementFactory.newPreparedStatement(sql);
			) {	
			ps.setBigDecimal(1, prAnno);
			ps.setBigDecimal(2, prMese);
			ps.setString(3, prTipo);
			ps.setBigDecimal(4, prProg);
			try(ResultSet rs = ps.executeQuery();) {	
			    if (rs.next()) {
					// Unlike the global case, the original row must fall in the same month and
					// match position and document columns as well as the origin reference.
					String sqlSdi = "SELECT PROGCC, TPIVCC, ANNUCC FROM " + SqlLibrary.getInstance().getFileLibraryName(CGDTC00F) +
							" WHERE ANNOCC = ? AND MESECC= ? AND TPIVCC = '' AND IDFICC = ? AND POSICC = ? AND PROGCC = 1" +
							" AND AAPRCC = ? AND TPGICC = ? AND NONPCC = ?" +
							" ORDER BY TPIVCC DESC, PROGCC DESC, ANNUCC DESC FETCH FIRST 1 ROWS ONLY";		
					try(PreparedStatement psSdi = StatementFactory.newPreparedStatement(sqlSdi)
							) {
						psSdi.setBigDecimal(1, prAnno);
						psSdi.setBigDecimal(2, prMese);
						psSdi.setString(3, rs.getString("IDFOCC"));
						psSdi.setBigDecimal(4, rs.getBigDecimal("POSOCC"));
						psSdi.setString(5, rs.getString("AAPRCC"));
						psSdi.setString(6, rs.getString("TPGICC"));
						psSdi.setBigDecimal(7, rs.getBigDecimal("NONPCC"));
						try(ResultSet rsSdi = psSdi.executeQuery();	
								) {
							if (rsSdi.next()) {
								//Cancella record globale
								if (rsSdi.getString("TPIVCC").trim().isEmpty()) {
									// Limited to the original extraction's key. It deletes its
									// ANNUCC-0 rows that share a document with an ANNUCC-0 row of
									// this extraction, provided they are unsent and have CDFRCC
									// blank. It runs before the reset for the same reason as in
									// globalAnnulmentUpdateFlag.
									String sql3 = "DELETE FROM " +  SqlLibrary.getInstance().getFileLibraryName(CGDTC00F) + " t0 WHERE T0.ANNOCC = ? AND T0.MESECC = ? AND T0.TPIVCC = ? AND t0.PROGCC = ? AND t0.ANNUCC = 0 AND EXISTS(SELECT * FROM " + SqlLibrary.getInstance().getFileLibraryName(CGDTC00F) + " T1 WHERE T1.ANNOCC = ? AND T1.MESECC = ? AND T1.TPIVCC = ? AND T1.PROGCC = ? AND T0.AAPRCC = T1.AAPRCC AND " + 
											"T0.TPGICC = t1.TPGICC AND T0.NONPCC = T1.NONPCC AND T1.ANNUCC = 0) AND T0.STATCC <> 'I' AND T0.CDFRCC = ''";
									try(PreparedStatement ps3 = StatementFactory.newPreparedStatement(sql3)){
										ps3.setBigDecimal(1, prAnno);
										ps3.setBigDecimal(2, prMese);
										ps3.setString(3, rsSdi.getString("TPIVCC"));
										ps3.setBigDecimal(4, rsSdi.getBigDecimal("PROGCC"));
										ps3.setBigDecimal(5, prAnno);
										ps3.setBigDecimal(6, prMese);
										// Literal 'A' equals prTipo, because deleteData calls this
										// method only for that type.
										ps3.setString(7, "A");
										ps3.setBigDecimal(8, prProg);
										ps3.executeUpdate();	
									} catch (SQLException e) {
										log.error("Errore durante cancellazione record con ANNUCC = 0 : " + e + "causato da " + sql3);
										return false;
									}
									//Cancella riferimenti a record globali in D
									String sql5 = "DELETE FROM " +  SqlLibrary.getInstance().getFileLibraryName(CGDTD00F) + " t0 WHERE T0.ANNODD = ? AND T0.MESEDD = ? AND T0.TPIVDD = ? AND t0.PROGDD = ? AND t0.ANNUDD = 0 AND EXISTS(SELECT * FROM " + SqlLibrary.getInstance().getFileLibraryName(CGDTD00F) + " T1 WHERE T1.ANNODD = ? AND T1.MESEDD = ? AND T1.TPIVDD = ? AND T1.PROGDD = ? AND T0.AAPRDD = T1.AAPRDD AND " + 
											"T0.TPGIDD = t1.TPGIDD AND T0.NONPDD = T1.NONPDD AND T1.ANNUDD = 0) AND T0.STATDD <> 'I'";
									try(PreparedStatement ps5 = StatementFactory.newPreparedStatement(sql5)){
										ps5.setBigDecimal(1, prAnno);
										ps5.setBigDecimal(2, prMese);
										ps5.setString(3, rsSdi.getString("TPIVCC"));
										ps5.setBigDecimal(4, rsSdi.getBigDecimal("PROGCC"));
										ps5.setBigDecimal(5, prAnno);
										ps5.setBigDecimal(6, prMese);
										ps5.setString(7, "A");
										ps5.setBigDecimal(8, prProg);
										ps5.executeUpdate();	
									} catch (SQLException e) {
										log.error("Errore durante cancellazione record con ANNUDD = 0 : " + e + "causato da " + sql5);
										return false;
									}
								}
								// Resets to 0 only those original-extraction rows whose ANNUCC
								// equals the found row's value, whose document appears in this
								// extraction and whose IDFICC is the origin reference.
								String sql2 = "UPDATE " +  SqlLibrary.getInstance().getFileLibraryName(CGDTC00F) + " t0 SET t0.ANNUCC = 0" + 
										" WHERE T0.ANNOCC = ? AND T0.MESECC = ? AND T0.TPIVCC = ? AND t0.PROGCC = ? AND t0.ANNUCC = ? AND EXISTS(SELECT * FROM " + SqlLibrary.getInstance().getFileLibraryName(CGDTC00F) + " T1 WHERE T1.ANNOCC = ? AND T1.MESECC = ? AND T1.TPIVCC = ? AND T1.PROGCC = ? AND T0.AAPRCC = T1.AAPRCC AND " + 
										"T0.TPGICC = t1.TPGICC AND T0.NONPCC = T1.NONPCC) AND T0.IDFICC = ?";
								try(PreparedStatement ps2 = StatementFactory.newPreparedStatement(sql2)){
									ps2.setBigDecimal(1, prAnno);
									ps2.setBigDecimal(2, prMese);
									ps2.setString(3, rsSdi.getString("TPIVCC"));
									ps2.setBigDecimal(4, rsSdi.getBigDecimal("PROGCC"));
									ps2.setBigDecimal(5, rsSdi.getBigDecimal("ANNUCC"));
									ps2.setBigDecimal(6, prAnno);
									ps2.setBigDecimal(7, prMese);
									ps2.setString(8, "A");
									ps2.setBigDecimal(9, prProg);
									ps2.setString(10, rs.getString("IDFOCC"));
									ps2.executeUpdate();	
								} catch (SQLException e) {
									log.error("Errore durante aggiornamento fatture (ripristino flag annullato): " + e + "causato da " + sql2);
									return false;
								}
								// Matching D reset. It is keyed on the original extraction and the
								// found row's ANNUCC, without the origin-reference filter.
								String sql4 = "UPDATE " +  SqlLibrary.getInstance().getFileLibraryName(CGDTD00F) + " t0 SET t0.ANNUDD = 0" + 
										" WHERE T0.ANNODD = ? AND T0.MESEDD = ? AND T0.TPIVDD = ? AND t0.PROGDD = ? AND t0.ANNUDD = ? AND EXISTS(SELECT * FROM " + SqlLibrary.getInstance().getFileLibraryName(CGDTD00F) + " T1 WHERE T1.ANNODD = ? AND T1.MESEDD = ? AND T1.TPIVDD = ? AND T1.PROGDD = ? AND T0.AAPRDD = T1.AAPRDD AND " + 
										"T0.TPGIDD = t1.TPGIDD AND T0.NONPDD = T1.NONPDD AND T1.ANNUDD = 0)";
								try(PreparedStatement ps4 = StatementFactory.newPreparedStatement(sql4)){
									ps4.setBigDecimal(1, prAnno);
									ps4.setBigDecimal(2, prMese);
									ps4.setString(3, rsSdi.getString("TPIVCC"));
									ps4.setBigDecimal(4, rsSdi.getBigDecimal("PROGCC"));
									ps4.setBigDecimal(5, rsSdi.getBigDecimal("ANNUCC"));
									ps4.setBigDecimal(6, prAnno);
									ps4.setBigDecimal(7, prMese);
									ps4.setString(8, "A");
									ps4.setBigDecimal(9, prProg);
									ps4.executeUpdate();	
								} catch (SQLException e) {
									log.error("Errore durante aggiornamento fatture (ripristino flag annullato): " + e + "causato da " + sql4);
									return false;
								}
								//Aggiorna lo stato del record A dell'estrazione di origine
								if (rsSdi != null)
									ExtractedInvoicesDataUtils.AggiornaStatoRecordA(new BigDecimal(String.valueOf(prAnno)), 
										new BigDecimal(String.valueOf(prMese)), String.valueOf(rsSdi.getString("TPIVCC")), rsSdi.getBigDecimal("PROGCC"));
							} else {
								// No original row found, so nothing is changed and deletion is
								// refused.
								MessageBox mb = new MessageBox(Display.getCurrent().getActiveShell(), SWT.ICON_ERROR);
								mb.setMessage("Attenzione documento di origine non trovato. Non è possibile eliminare l'estrazione.");
								mb.open(); 
								return false;
							}
						} catch (SQLException e) {
							log.error("Errore durante reperimento estrazione da ripristinare: " + e + "causato da " + sqlSdi);
							return false;
						}
					} catch (SQLException e) {
						log.error("Errore durante reperimento estrazione da ripristinare: " + e + "causato da " + sqlSdi);
						return false;
					} 
				}
			} catch (SQLException e) {
				log.error("Errore durante reperimento prima fattura dell'estrazione: " + e + "causato da " + sql);
				return false;
			} 
		} catch (SQLException e) {
			log.error("Errore durante reperimento prima fattura dell'estrazione: " + e + "causato da " + sql);
			return false;
		}
		return true;
	}

	/**
	 * The table name is passed in lower case, unlike the constants. execute's result and the
	 * number of deleted rows are ignored, so deleting nothing still returns true.
	 */
	private static boolean deleteRecordA(BigDecimal prAnno, BigDecimal prMese, String prTipo, BigDecimal prProg) {
		String sql="delete from " + SqlLibrary.getInstance().getFileLibraryName("cgdta00f") + " where annoaa = ? and meseaa = ? and tpivaa = ? and progaa = ?";
		try(PreparedStatement ps = StatementFactory.newPreparedStatement(sql)) {
			ps.setBigDecimal(1, prAnno);
			ps.setBigDecimal(2, prMese);
			ps.setString(3, prTipo);
			ps.setBigDecimal(4, prProg);
			ps.execute();
		} catch (SQLException e) {
			log.error("Errore durante cancellazione record A: " + e + "causato da " + sql);
			return false;
		}
		return true;
	}

	/**
	 * Same pattern for section B. Zero matching rows is still success.
	 */
	private static boolean deleteRecordB(BigDecimal prAnno, BigDecimal prMese, String prTipo, BigDecimal prProg) {
		String sql="delete from " + SqlLibrary.getInstance().getFileLibraryName("cgdtb00f") + " where annobb = ? and mesebb = ? and tpivbb = ? and progbb = ?";
		try(PreparedStatement ps = StatementFactory.newPreparedStatement(sql)) {
			ps.setBigDecimal(1, prAnno);
			ps.setBigDecimal(2, prMese);
			ps.setString(3, prTipo);
			ps.setBigDecimal(4, prProg);
			ps.execute();
		} catch (SQLException e) {
			log.error("Errore durante cancellazione record B: " + e + "causato da " + sql);
			return false;
		}
		return true;
	}


	/**
	 * Deletes the C rows of the extraction. This runs after the restore step, which needed those
	 * rows to find the origin.
	 */
	private static boolean deleteRecordC(BigDecimal prAnno, BigDecimal prMese, String prTipo, BigDecimal prProg) {
		String sql = "delete from " + SqlLibrary.getInstance().getFileLibraryName("cgdtc00f") + " where annocc = ? and mesecc = ? and tpivcc = ? and progcc = ?";			
		try(PreparedStatement ps = StatementFactory.newPreparedStatement(sql)) {
			ps.setBigDecimal(1, prAnno);
			ps.setBigDecimal(2, prMese);
			ps.setString(3, prTipo);
			ps.setBigDecimal(4, prProg);
			ps.execute();
		} catch (SQLException e) {
			log.error("Errore durante cancellazione record C: " + e + "causato da " + sql);
			return false;
		}
		return true;
	}

	/**
	 * Last step of deleteData. It runs only when A, B and C were deleted successfully.
	 */
	private static boolean deleteRecordD(BigDecimal prAnno, BigDecimal prMese, String prTipo, BigDecimal prProg) {
		String sql="delete from " + SqlLibrary.getInstance().getFileLibraryName("cgdtd00f") + " where annodd = ? and mesedd = ? and tpivdd = ? and progdd = ?";
		try(PreparedStatement ps = StatementFactory.newPreparedStatement(sql)) {
			ps.setBigDecimal(1, prAnno);
			ps.setBigDecimal(2, prMese);
			ps.setString(3, prTipo);
			ps.setBigDecimal(4, prProg);
			ps.execute();
		} catch (SQLException e) {
			log.error("Errore durante cancellazione record D: " + e + "causato da " + sql);
			return false;
		}
		return true;
	}	

	//Identifica estrazione come confermata
	public static boolean confirmExtraction(BigDecimal prAnno, BigDecimal prMese, String prTipo, BigDecimal prProg) {
		// The list is built on the first call and reused afterwards.
		if (qryToExecute == null) 
			initQryList();
		//Imposta lo stato confermato su tutte le tabelle dell'estrazione
		for (String qry : InvoicesDataTransmissionDataUtils.qryToExecute) {
			// Statements run in the order A, B, C, D. If one throws (any Exception is caught), the
			// method returns false and the earlier tables have already been updated.
			try(PreparedStatement ps = StatementFactory.newPreparedStatement(qry)) {
				ps.setBigDecimal(1, prAnno);
				ps.setBigDecimal(2, prMese);
				ps.setString(3, prTipo);
				ps.setBigDecimal(4, prProg);
				ps.execute();
			} catch (Exception e) {
				log.error("Errore durante conferma l'invio della certificazione unica: " + e + "causato da " + qry);
				return false;
			}
		}
		return true;
	}


	/**
	 * Asks for a target file, confirms and clears any existing file, opens the progress dialog,
	 * then builds and writes the export. Cancelling the dialog or declining to overwrite returns
	 * before any query runs.
	 */
	public static void esportaFile(BigDecimal anno, BigDecimal mese, String tipo,BigDecimal prog) {
        dialog.setFilterNames(new String[] { "*.xls", "All Files (*.*)" });
        dialog.setFilterExtensions(new String[] { "*.xls", "*.*" });
        // The dialog is static, so after the first export it reopens on the last chosen folder.
        // Only an empty filter path falls back to the user home.
        if (dialog.getFilterPath().trim().isEmpty() == true) dialog.setFilterPath(System.getProperty("user.home"));
        // Clears the previous file name so each export starts from an empty name field.
        dialog.setFileName("");
        path = dialog.open();
        if (path == null) return;
        File file = new File(path);
        if (file.exists() == true) {
            boolean result = MessageDialog.openConfirm(Display.getCurrent().getActiveShell(),
                                                       "File",
                                                       "File già presente sovrascrivere?");
            if (result == false) return;
            // test int file per vedere se il file è utilizzato o meno
            if (file.delete() == false) {
                MessageDialog.openError(Display.getCurrent().getActiveShell(),
                                        "File",
                                        "File in uso. Impossibile sovrascrivere.");
                return;
            }
        }
        // visualizza monitor
        progressMonitorDialog.open();
        // preparazione stringa sql 
        InvoicesDataTransmissionDataUtils.preparazioneSql(anno,mese, tipo, prog);
        // salva query su file excel
        InvoicesDataTransmissionDataUtils.dbToXlsx();
	}
	/**
	 * Builds the export query. Each C row is left-joined to its B row (same key and CONTCC) and to
	 * its D rows (same key, document columns and ANNUCC), so a C row yields one output row per D
	 * row, or one row with null D columns when none match. STATO is 'A' when STATCC, STATBB or
	 * DOGACC is 'A'. DENBB, CISBB, PIVBB and CDFBB take the "1" columns when CLFOBB is 'F' and the
	 * "2" columns otherwise.
	 */
	public static void preparazioneSql(BigDecimal anno, BigDecimal mese, String tipo, BigDecimal prog) {
		sqlX="SELECT MANUCC,(CASE WHEN STATCC='A' OR STATBB='A'OR DOGACC='A' THEN 'A' ELSE '' END)AS STATO, "
				+ "DOGACC,CLFOBB,CONTCC,(CASE WHEN CLFOBB = 'F' THEN (CASE WHEN TRIM(DEN1BB) <>'' THEN TRIM(DEN1BB) ELSE "
				+ "(TRIM(NOM1BB) CONCAT ' ' CONCAT TRIM(COG1BB)) END) ELSE (CASE WHEN TRIM(DEN2BB) <>'' THEN TRIM(DEN2BB) "
				+ "ELSE (TRIM(NOM2BB) CONCAT' ' CONCAT TRIM(COG2BB)) END) END) AS DENBB,(CASE WHEN CLFOBB = 'F' THEN TRIM(CIS1BB) "
				+ "ELSE TRIM(CIS2BB) END) AS CISBB,(CASE WHEN CLFOBB = 'F' THEN TRIM(PIV1BB)"
				+ " ELSE TRIM(PIV2BB) END) AS PIVBB,"
				+ "(CASE WHEN CLFOBB = 'F' THEN TRIM(CDF1BB) ELSE TRIM(CDF2BB) END) AS CDFBB,"
				+ "FRFOCC,STATCC,RETTCC,ANNUCC,TPDCCC,DTDCCC,NDOCCC,DTRGCC, DTCICC, TPGICC, NONPCC,"
				+ "ESIGCC,NMFLCC,IDFICC,STATDD,IMIPDD,ALIQDD,IMPODD,NATUDD FROM "
				+ SqlLibrary.getInstance().getFileLibraryName("CGDTC00F")
				+" LEFT JOIN " + SqlLibrary.getInstance().getFileLibraryName("CGDTB00F") 
				+ " ON ANNOBB=ANNOCC AND MESEBB=MESECC "
				+ "AND TPIVBB=TPIVCC AND PROGBB=PROGCC AND CONTBB=CONTCC"
				+ " LEFT JOIN "+ SqlLibrary.getInstance().getFileLibraryName("CGDTD00F")
				+ " ON ANNOCC=ANNODD AND MESECC=MESEDD AND TPIVCC=TPIVDD AND "
				+ "PROGCC=PROGDD AND TPGICC=TPGIDD AND AAPRCC=AAPRDD AND NONPCC=NONPDD AND ANNUCC=ANNUDD" 
				+ " WHERE ANNOCC = ? AND MESECC = ? AND TPIVCC = ? AND PROGCC = ?"
				+ " ORDER BY TPGICC, ALIQDD, NATUDD";
		// The key is stored instead of bound here, because the statement is only prepared later in
		// righe.
		sqlXAnno = anno;
		sqlXMese = mese;
		sqlXTipo = tipo;
		sqlXProg = prog;
		// Must list the SELECT's aliases in the same order as the 28 headings written by
		// intestazioniColonne. Adding a column means changing all three together.
		valori=("MANUCC,STATO,DOGACC,CLFOBB,CONTCC,DENBB,CISBB,PIVBB,CDFBB,FRFOCC,STATCC,RETTCC,ANNUCC,TPDCCC,DTDCCC,NDOCCC,"
				+ "DTRGCC,DTCICC,TPGICC,NONPCC,ESIGCC,NMFLCC,IDFICC,STATDD,IMIPDD,ALIQDD,IMPODD,NATUDD").split(",");
	}

	/**
	 * Fonts are created before styles because the styles reference them. The title, headings and
	 * data then follow in sheet order. HSSFWorkbook writes the binary .xls format, matching the
	 * dialog filter.
	 */
	private static void dbToXlsx() {
		rowNumber=0;
		//Creazione nuovo wookbook e foglio
		workBook = new HSSFWorkbook();
		prepareFont();
		prepareFormat();
		sheet = workBook.createSheet("Foglio1");
		testata();
		intestazioniColonne();
		righe();
		
		// Writing and then opening the file with the desktop's default application are in one try.
		// Any failure there is only logged and not shown to the user.
		try(FileOutputStream fileOut = new FileOutputStream(path);
			)
		{
			workBook.write(fileOut);
			File file = new File(path);
			Desktop.getDesktop().open(file);
			
	      } catch(Exception ex) {
	    	  log.error("Errore in scrittura e chiusura file " + ex);
	      }
	}

	
	/**
	 * Writes the title row at row 1; the merged ranges are hard-coded to row 1 and match rowNumber
	 * after incrementing from 0. Heights are in twentieths of a point, so 500 gives 25 pt.
	 */
	private static void testata() {
		// Testata foglio di lavoro
		rowNumber++;
		row = sheet.createRow(rowNumber);
		row.setHeight((short)500);
		cell = row.createCell(0);
		cell.setCellType(Cell.CELL_TYPE_STRING);
		cell.setCellValue("Dati fatture estratte");
		cell.setCellStyle(stringStyleTestata);
		// Columns 0 to 22 cover the 23 invoice columns (MANUCC through IDFICC in valori).
		sheet.addMergedRegion(new CellRangeAddress(1, 1, 0, 22));
		cell = row.createCell(23);
		cell.setCellType(Cell.CELL_TYPE_STRING);
		cell.setCellValue("Dati riepilogo IVA");
		cell.setCellStyle(stringStyleTestata);
		// Columns 23 to 27 cover the five VAT summary columns, STATDD through NATUDD.
		sheet.addMergedRegion(new CellRangeAddress(1, 1, 23 ,27));
	}
	
	/**
	 * Writes the 28 headings in valori order at row 2. The embedded \n line breaks show because
	 * the heading style wraps text. Height 700 is 35 pt.
	 */
	private static void intestazioniColonne() {
		// intestazioni colonne
		rowNumber++;
		row = sheet.createRow(rowNumber);
		row.setHeight((short)700);
		int ncolonna=0;
		cell = row.createCell(ncolonna);
		cell.setCellType(Cell.CELL_TYPE_STRING);
		cell.setCellValue("Sospeso");
		cell.setCellStyle(stringStyleIntestazioniColonne);
		cell = row.createCell(++ncolonna);
		cell.setCellType(Cell.CELL_TYPE_STRING);
		cell.setCellValue("Anomalia");
		cell.setCellStyle(stringStyleIntestazioniColonne);
		cell = row.createCell(++ncolonna);
		cell.setCellType(Cell.CELL_TYPE_STRING);
		cell.setCellValue("Documento\ndogana");
		cell.setCellStyle(stringStyleIntestazioniColonne);
		cell = row.createCell(++ncolonna);
		cell.setCellType(Cell.CELL_TYPE_STRING);
		cell.setCellValue("Tipo\nconto");
		cell.setCellStyle(stringStyleIntestazioniColonne);
		cell = row.createCell(++ncolonna);
		cell.setCellType(Cell.CELL_TYPE_STRING);
		cell.setCellValue("Conto");
		cell.setCellStyle(stringStyleIntestazioniColonne);
		cell = row.createCell(++ncolonna);
		cell.setCellType(Cell.CELL_TYPE_STRING);
		cell.setCellValue("Denominazione conto");
		cell.setCellStyle(stringStyleIntestazioniColonne);
		cell = row.createCell(++ncolonna);
		cell.setCellType(Cell.CELL_TYPE_STRING);
		cell.setCellValue("Codice\nISO");
		cell.setCellStyle(stringStyleIntestazioniColonne);
		cell = row.createCell(++ncolonna);
		cell.setCellType(Cell.CELL_TYPE_STRING);
		cell.setCellValue("Partita IVA");
		cell.setCellStyle(stringStyleIntestazioniColonne);
		cell = row.createCell(++ncolonna);
		cell.setCellType(Cell.CELL_TYPE_STRING);
		cell.setCellValue("Codice fiscale");
		cell.setCellStyle(stringStyleIntestazioniColonne);
		cell = row.createCell(++ncolonna);
		cell.setCellType(Cell.CELL_TYPE_STRING);
		cell.setCellValue("Conto dogana");
		cell.setCellStyle(stringStyleIntestazioniColonne);
		cell = row.createCell(++ncolonna);
		cell.setCellType(Cell.CELL_TYPE_STRING);
		cell.setCellValue("Documento\ninviato");
		cell.setCellStyle(stringStyleIntestazioniColonne);
		cell = row.createCell(++ncolonna);
		cell.setCellType(Cell.CELL_TYPE_STRING);
		cell.setCellValue("Documento\nrettificato");
		cell.setCellStyle(stringStyleIntestazioniColonne);
		cell = row.createCell(++ncolonna);
		cell.setCellType(Cell.CELL_TYPE_STRING);
		cell.setCellValue("Documento\nannullato");
		cell.setCellStyle(stringStyleIntestazioniColonne);
		cell = row.createCell(++ncolonna);
		cell.setCellType(Cell.CELL_TYPE_STRING);
		cell.setCellValue("Tipo\ndocumento");
		cell.setCellStyle(stringStyleIntestazioniColonne);
		cell = row.createCell(++ncolonna);
		cell.setCellType(Cell.CELL_TYPE_STRING);
		cell.setCellValue("Data\ndocumento");
		cell.setCellStyle(stringStyleIntestazioniColonne);
		cell = row.createCell(++ncolonna);
		cell.setCellType(Cell.CELL_TYPE_STRING);
		cell.setCellValue("Numero\ndocumento");
		cell.setCellStyle(stringStyleIntestazioniColonne);
		cell = row.createCell(++ncolonna);
		cell.setCellType(Cell.CELL_TYPE_STRING);
		cell.setCellValue("Data\nregistrazione");
		cell.setCellStyle(stringStyleIntestazioniColonne);
		cell = row.createCell(++ncolonna);
		cell.setCellType(Cell.CELL_TYPE_STRING);
		cell.setCellValue("Data\ncompetenza IVA");
		cell.setCellStyle(stringStyleIntestazioniColonne);
		cell = row.createCell(++ncolonna);
		cell.setCellType(Cell.CELL_TYPE_STRING);
		cell.setCellValue("Giornale\nIVA");
		cell.setCellStyle(stringStyleIntestazioniColonne);
		cell = row.createCell(++ncolonna);
		cell.setCellType(Cell.CELL_TYPE_STRING);
		cell.setCellValue("Numero\noperazione");
		cell.setCellStyle(stringStyleIntestazioniColonne);
		cell = row.createCell(++ncolonna);
		cell.setCellType(Cell.CELL_TYPE_STRING);
		cell.setCellValue("Esigibilità\nIVA");
		cell.setCellStyle(stringStyleIntestazioniColonne);
		cell = row.createCell(++ncolonna);
		cell.setCellType(Cell.CELL_TYPE_STRING);
		cell.setCellValue("Nome file\ninviato");
		cell.setCellStyle(stringStyleIntestazioniColonne);
		cell = row.createCell(++ncolonna);
		cell.setCellType(Cell.CELL_TYPE_STRING);
		cell.setCellValue("Codice invio\nSDI");
		cell.setCellStyle(stringStyleIntestazioniColonne);
		cell = row.createCell(++ncolonna);
		cell.setCellType(Cell.CELL_TYPE_STRING);
		// This second "Anomalia" heading sits above STATDD, the D-side status, while the first one
		// sits above the computed STATO.
		cell.setCellValue("Anomalia");
		cell.setCellStyle(stringStyleIntestazioniColonne);
		cell = row.createCell(++ncolonna);
		cell.setCellType(Cell.CELL_TYPE_STRING);
		cell.setCellValue("Imponibile");
		cell.setCellStyle(stringStyleIntestazioniColonne);
		cell = row.createCell(++ncolonna);
		cell.setCellType(Cell.CELL_TYPE_STRING);
		cell.setCellValue("Aliquota");
		cell.setCellStyle(stringStyleIntestazioniColonne);
		cell = row.createCell(++ncolonna);
		cell.setCellType(Cell.CELL_TYPE_STRING);
		cell.setCellValue("Imposta");
		cell.setCellStyle(stringStyleIntestazioniColonne);
		cell = row.createCell(++ncolonna);
		cell.setCellType(Cell.CELL_TYPE_STRING);
		cell.setCellValue("Tipo\nnatura");
		cell.setCellStyle(stringStyleIntestazioniColonne);
		
		
	}
	private static void righe() {
		// righe
  		try (PreparedStatement ps = StatementFactory.newPreparedStatement(sqlX);
  				){
  			ps.setBigDecimal(1, sqlXAnno);
  			ps.setBigDecimal(2, sqlXMese);
  			ps.setString(3, sqlXTipo);
  			ps.setBigDecimal(4, sqlXProg);
  			try (ResultSet rs = ps.executeQuery();
  	  				){
  				while (rs.next()){
  					rowNumber++;
  					row = sheet.createRow(rowNumber);
  					for(int columnNumber = 0; columnNumber < valori.length; columnNumber++){
  						cell = row.createCell(columnNumber);
  						try {
  							// Checked when MANUCC is 'X' or 'Y', empty for any other value.
  							if (valori[columnNumber].equals("MANUCC")) {
  							  // colonna booleano sospeso
  							  cell.setCellType(Cell.CELL_TYPE_NUMERIC);
  							  if (!rs.getString(valori[columnNumber].toString()).trim().equals("X") &&
  							      !rs.getString(valori[columnNumber].toString()).trim().equals("Y")) {
  								cell.setCellValue("");
  							  }
  							  else {
  								cell.setCellValue("\\\u2713".toString().substring(1, 2));
  							  }
  							  cell.setCellStyle(checkStyleValue);
  							    
  							}
  							else if (valori[columnNumber].equals("STATO")) {
  							  // colonna booleano anomalia
  							  cell.setCellType(Cell.CELL_TYPE_NUMERIC);
  							  cell.setCellValue(rs.getString(valori[columnNumber].toString()).trim().equals("A") ? "\\\u2713".toString().substring(1, 2) : "");
  							  cell.setCellStyle(checkStyleValue);
  								    
  							}
  							else if (valori[columnNumber].equals("DOGACC")) {
  							  cell.setCellType(Cell.CELL_TYPE_NUMERIC);
  							  if (rs.getString(valori[columnNumber].toString()).trim().equals(""))
  								 cell.setCellValue("");
  							  else
  								cell.setCellValue("\\\u2713".toString().substring(1, 2));
  							  cell.setCellStyle(checkStyleValue);
  					    	
  							}
  							else if (valori[columnNumber].equals("STATCC")) {
  							  // colonna booleano documento inviato
  							  cell.setCellType(Cell.CELL_TYPE_STRING);
  							  cell.setCellValue(rs.getString(valori[columnNumber].toString()).trim().equals("I") ? "\\\u2713".toString().substring(1, 2) : "");
  							  cell.setCellStyle(checkStyleValue);
  								    
  							}
  							else if (valori[columnNumber].equals("RETTCC")) {
  							  // colonna booleano documento rettificato
  							  cell.setCellType(Cell.CELL_TYPE_STRING);
  							  cell.setCellValue(rs.getString(valori[columnNumber].toString()).trim().equals("") ? "" : "\\\u2713".toString().substring(1, 2));
  							  cell.setCellStyle(checkStyleValue);
  								    
  							}
  							else if (valori[columnNumber].equals("ANNUCC")) {
  							  // colonna booleano documento annullato
  							  cell.setCellType(Cell.CELL_TYPE_STRING);
  							  // ANNUCC is compared as text, so only a value whose string form is
  							  // exactly "0" leaves the cell empty.
  							  cell.setCellValue(rs.getString(valori[columnNumber].toString()).trim().equals("0") ? "" : "\\\u2713".toString().substring(1, 2));
  							  cell.setCellStyle(checkStyleValue);
  								    
  							}
  							else if (valori[columnNumber].equals("DTDCCC") || 
  									   valori[columnNumber].equals("DTCICC") ||
  									   valori[columnNumber].equals("DTRGCC")) {
  									  // colonne date
  									  cell.setCellType(Cell.CELL_TYPE_STRING);
  									  // Expects YYYYMMDD text and rearranges it to DD/MM/YYYY. A
  									  // blank value gives an empty cell, and text shorter than
  									  // eight characters throws, which the per-cell catch logs.
  									  cell.setCellValue( !rs.getString(valori[columnNumber].toString()).trim().isEmpty() ? rs.getString(valori[columnNumber].toString()).trim().substring(6, 8) +"/" +
  											  rs.getString(valori[columnNumber].toString()).trim().substring(4, 6) + "/" + rs.getString(valori[columnNumber].toString()).trim().substring(0, 4) : "");
  									  cell.setCellStyle(stringStyleValue);
  									    
  									}
  							else if (valori[columnNumber].equals("ESIGCC")) {
  									  // colonna esigibilità IVA
  									  cell.setCellType(Cell.CELL_TYPE_NUMERIC);
  									  	  // Blank or 'I' shows Immediata, 'D' shows Differita, and
  									  	  // any other code shows Split payment.
  									  	  if (rs.getString(valori[columnNumber].toString()).trim().equals("") ||
  									  	      rs.getString(valori[columnNumber].toString()).trim().equals("I"))
  											 cell.setCellValue("Immediata"); //valore "I"
  										  else
  											if (rs.getString(valori[columnNumber].toString()).trim().equals("D"))
  												cell.setCellValue("Differita"); //valore "D"
  											else
  												cell.setCellValue("Split payment");
  									  cell.setCellStyle(stringStyleValue);
  											    
  									} 
  							else if (valori[columnNumber].equals("STATDD")) {
  									  // elementi di colonna RIEPILOGHI IVA
  									  // colonna booleano anomalia
  									  cell.setCellType(Cell.CELL_TYPE_NUMERIC);
  									  cell.setCellValue(rs.getString(valori[columnNumber].toString()).trim().equals("A") ? "\\\u2713".toString().substring(1, 2) : "");
  									  cell.setCellStyle(checkStyleValue);
  										    
  									}	
  							else if (valori[columnNumber].equals("IMIPDD") || 
  									   valori[columnNumber].equals("ALIQDD") ||
  									   valori[columnNumber].equals("IMPODD")) {
  									  // campi numerici
  										cell.setCellType(Cell.CELL_TYPE_NUMERIC);
  										// Read as text and parsed through BigDecimal before
  										// conversion to double, so blank text throws and is logged
  										// by the per-cell catch.
  										cell.setCellValue((new BigDecimal(rs.getString(valori[columnNumber].toString()).trim())).doubleValue());
  									  cell.setCellStyle(numericStyle);
  									}	
  							else{
  								  // colonne stringa generiche 
  								  cell.setCellType(Cell.CELL_TYPE_STRING);
  								  // Every other alias is copied as trimmed text with the value
  								  // style.
  								  cell.setCellValue(rs.getString(valori[columnNumber].toString()).trim());
  								  cell.setCellStyle(stringStyleValue);  
  					    	}
  						}
  						catch (Exception ex) {
  							  log.error("Errore in scrittura file esportazione righe " + valori[columnNumber] + ex);
  						}
  				  	}
  				}
  				// autosize delle colonne
  				for(int columnNumber = 0; columnNumber < valori.length; columnNumber++){
  					// Column widths are sized after all rows exist, so they fit the longest value
  					// written.
  					sheet.autoSizeColumn(columnNumber);
  				}
  			}
  			catch (SQLException e) {
  		     // Catches failures while executing or reading the query. The outer catch handles
  		     // failures while preparing it or binding the key.
  		     log.error("Errore in lettura file CGDTC00F, CGDTB00F, CGDTD00F per scrittura file esportazione: " + e+ sqlX);
  			}   			
  		}
  		catch (SQLException e) {
  		  log.error("Errore in lettura file CGDTC00F, CGDTB00F, CGDTD00F per scrittura file esportazione: " + e+ sqlX);
  		}
  		finally
  		{
  		  // The progress dialog closes here even on errors, before dbToXlsx writes the file.
  		  progressMonitorDialog.close();
  		}		
	}
	
	/**
	 * Verifica se esistono record con dati del dichiarante sostitutivo da aggiornare.
	 */
	public static boolean dichiarantesostitutivo(BigDecimal annoInvio, BigDecimal meseInizio,
			BigDecimal meseFine, String tipoInvio, BigDecimal progInvio) {
				
		// Finds the first C row in the month range that still needs substitute-declarant codes:
		// IDTRCC or CDCACC differ from the settings values, CDFRCC is blank, status is not 'I' or
		// 'C', and MANUCC is not 'Y' or 'X'. An SQL error also returns false, the same result as
		// finding no such row.
		String sqlS = "SELECT ANNOCC FROM " + SqlLibrary.getInstance().getFileLibraryName(CGDTC00F) +
					  " WHERE ANNOCC = ? AND MESECC >= ? AND MESECC <= ?" + 
					  " AND TPIVCC = ? AND PROGCC = ?" +
					  " AND (IDTRCC <> ? OR CDCACC <> ?" +
					  ") AND CDFRCC = '' AND STATCC NOT IN('I','C') AND MANUCC NOT IN('Y','X')" +
					  " FETCH FIRST 1 ROWS only";
		try(PreparedStatement psS = StatementFactory.newPreparedStatement(sqlS)) {
			psS.setBigDecimal(1, annoInvio);
			psS.setBigDecimal(2, meseInizio);
			psS.setBigDecimal(3, meseFine);
			psS.setString(4, tipoInvio);
			psS.setBigDecimal(5, progInvio);
			psS.setString(6, SettingsUtils.getInstance().getTransmissionCodeSost());
			psS.setString(7, SettingsUtils.getInstance().getChargeCode());
			try(ResultSet rsS = psS.executeQuery()) {
				if (rsS.next()) {
					return true;
				}
			}
		} catch (SQLException e) {
			log.error("Errore verifica correttezza dichiarante sostitutivo, file CGDTB00F: " + e + "causato da " + sqlS);
			return false;
		}
		return false;
	}
	/**
	 * Aggiorna dichiarante sostitutivo
	 */
	public static boolean aggiornamentoDichiarantesostitutivo(BigDecimal annoInvio, BigDecimal meseInizio,
			BigDecimal meseFine, String tipoInvio, BigDecimal progInvio) {
		// Uses the same filters as the check above except the difference test, so rows that
		// already hold the settings values are rewritten with them. Any failure is only logged,
		// and the method returns true either way.
		String sqlUpdate = "UPDATE " + SqlLibrary.getInstance().getFileLibraryName(CGDTC00F) + 
				" t0 SET t0.IDTRCC = ?, t0.CDCACC = ?" +
				" WHERE T0.ANNOCC = ? AND T0.MESECC >= ? AND T0.MESECC <= ? AND T0.TPIVCC = ? AND t0.PROGCC = ?" +
				" AND CDFRCC = '' AND STATCC NOT IN('I','C') AND MANUCC NOT IN('Y','X')";
		try(PreparedStatement psUpdate = StatementFactory.newPreparedStatement(sqlUpdate)){
			psUpdate.setString(1, SettingsUtils.getInstance().getTransmissionCodeSost());
			psUpdate.setString(2, SettingsUtils.getInstance().getChargeCode());
			psUpdate.setBigDecimal(3, annoInvio);
			psUpdate.setBigDecimal(4, meseInizio);
			psUpdate.setBigDecimal(5, meseFine);
			psUpdate.setString(6, tipoInvio);
			psUpdate.setBigDecimal(7, progInvio);
			psUpdate.executeUpdate();
		}catch(Exception ex) {
			log.error("Errore in aggiornamento dei dati del dichiarante sostitutivo" + ex + "causato da " + sqlUpdate);
		}
		return true;
	}
	
	/**
	 * Controlla se la funzione di invio è disabilitata per licenza scaduta.
	 */
	public static boolean isSendFunctionDisabled(String text, Shell shell) {
		// When the base module has expired, it shows the licence message titled with text on the
		// given shell and returns true. Otherwise it returns false with no dialog.
		final boolean baseModuleExpired = FiscalityEnvironment.isBaseModuleExpired();
		if (baseModuleExpired) {
			MessageDialog.openInformation(shell, text,
					Messages.licenzascadutafunzionenoneeseguibilecontrollarelepreferenze);
			return true;
		}
		return false;
	}
	/**
	 * Needs workBook to exist and must run before prepareFormat, whose styles reference these
	 * fonts.
	 */
	private static void prepareFont(){
		font80=workBook.createFont();
		font80.setFontName("Arial");
		font80.setFontHeightInPoints((short) 8);
		//FONT 9
		font90=workBook.createFont();
		font90.setFontName("Arial");
		font90.setFontHeightInPoints((short) 9);
		font90.setBoldweight(Font.BOLDWEIGHT_BOLD);
		//FONT 12
		font112=workBook.createFont();
		font112.setFontName("Arial");
		font112.setFontHeightInPoints((short) 12);
		font112.setBoldweight(Font.BOLDWEIGHT_BOLD);
	}
	/**
	 * Each style uses one of the fonts prepared above. String, heading and check styles use the
	 * "text" format. Check cells are centred and numbers right-aligned with "#,##0.00", so 1234.5
	 * shows as 1,234.50 where comma grouping applies.
	 */
	private static void prepareFormat() {
		//Formattazioni comuni
		HSSFDataFormat format = workBook.createDataFormat();

		//TESTATA
		stringStyleTestata = workBook.createCellStyle();
		stringStyleTestata.setFont(font112);
		stringStyleTestata.setWrapText(false);
		stringStyleTestata.setAlignment(HSSFCellStyle.ALIGN_LEFT);
		stringStyleTestata.setDataFormat(format.getFormat("text"));
		//STRINGHE
		//intestazioni
	    stringStyleIntestazioniColonne = workBook.createCellStyle();
	    stringStyleIntestazioniColonne.setFont(font90);
		stringStyleIntestazioniColonne.setWrapText(true);
		stringStyleIntestazioniColonne.setAlignment(HSSFCellStyle.ALIGN_LEFT);
		stringStyleIntestazioniColonne.setVerticalAlignment(HSSFCellStyle.VERTICAL_CENTER);
		stringStyleIntestazioniColonne.setDataFormat(format.getFormat("text"));
		//valori
	    stringStyleValue = workBook.createCellStyle();
		stringStyleValue.setFont(font80);
		stringStyleValue.setWrapText(true);
		stringStyleValue.setAlignment(HSSFCellStyle.ALIGN_LEFT);
		stringStyleValue.setVerticalAlignment(HSSFCellStyle.VERTICAL_CENTER);
		stringStyleValue.setDataFormat(format.getFormat("text"));
		//booleani
	    checkStyleValue = workBook.createCellStyle();
		checkStyleValue.setFont(font80);
		checkStyleValue.setWrapText(true);
		checkStyleValue.setAlignment(HSSFCellStyle.ALIGN_CENTER);
		checkStyleValue.setVerticalAlignment(HSSFCellStyle.VERTICAL_CENTER);
		checkStyleValue.setDataFormat(format.getFormat("text"));
		//NUMERICHE
	    numericStyle = workBook.createCellStyle();
		numericStyle.setFont(font80);
		numericStyle.setWrapText(true);
		numericStyle.setAlignment(HSSFCellStyle.ALIGN_RIGHT);
		numericStyle.setDataFormat(format.getFormat("#,##0.00"));			
	}
	
	/**
	 * Adds the A, B, C and D updates in that order, which is the order confirmExtraction runs
	 * them.
	 */
	private static void initQryList(){
		qryToExecute = new ArrayList<>();
		qryToExecute.add(updAQry);
		qryToExecute.add(updBQry);
		qryToExecute.add(updDQry);
		qryToExecute.add(updHQry);
	}
}
