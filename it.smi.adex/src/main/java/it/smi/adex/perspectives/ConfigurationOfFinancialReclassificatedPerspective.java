/*
 * Builds a fixed perspective without an editor area for configuring the reclassified financial
 * schemas, and fills table CRDIRT0F when it is still empty. The views depend on the installed
 * Galileo version and on the DSCR schema preference. On versions other than V50, T1 shows one view
 * and fills the table from the configured schema in RBANR00F. T2 shows two views side by side, or
 * shows an error and closes the perspective when the schema name or DSCR analysis is missing, and
 * then fills the table from a bundled Excel file. Closing is always queued with asyncExec, so it
 * runs after createInitialLayout returns.
 */
package it.smi.adex.perspectives;

import it.smi.adex.Messages;
import it.smi.adex.enums.DscrSchemaEnum;
import it.smi.adex.installation.galileoversions.AbstractInstaller;
import it.smi.adex.ixconfiguration.ReadResources;
import it.smi.adex.jobs.ExcelImporter;
import it.smi.adex.jobs.ExcelUtils;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.adex.utils.enterprisecrisis.DscrReclassifiedUtils;
import it.smi.adex.utils.enterprisecrisis.EnterpriseCrisisUtils;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IPerspectiveFactory;
import org.eclipse.ui.PlatformUI;

public class ConfigurationOfFinancialReclassificatedPerspective implements IPerspectiveFactory {

	public static final String ID = "it.smi.adex.p.ConfigurationOfFinancialReclassificated";
	// Logger Log4j
	private static final Logger log = Logger.getLogger(ConfigurationOfFinancialReclassificatedPerspective.class);

	/**
	 * Creates the initial layout for a page.
	 * 
	 * @param layout
	 *            - IPageLayout
	 */
	public void createInitialLayout(IPageLayout layout) {
		layout.setEditorAreaVisible(false);
		layout.setFixed(true);

		// catturare versione di Galileo
		AbstractInstaller.SmiVersion galileoVersion = EnterpriseCrisisUtils.retrievingGalileoVersion();

		// versioni diverse dalla V50: la configurazione dipende dalle preferenze
		if (galileoVersion != null
				&& !galileoVersion.equals(AbstractInstaller.SmiVersion.V50)) {

			// catturare il target dalla preferenze
			DscrSchemaEnum schemaCalcoloDscr = DscrSchemaEnum.fromCode(SettingsUtils.getInstance().getSchemaCalcoloDscr());

			// catturare il nome schema dalle preferenze
			String nomeSchema = SettingsUtils.getInstance().getNomeSchema();

			// catturare l'analisi dalle preferenze
			String analisiDscr = SettingsUtils.getInstance().getAnalisiDscr();

			// A preference that maps to neither T1 nor T2 creates no folder, so the page stays
			// empty and only checkPref below can close it.
			if (schemaCalcoloDscr == DscrSchemaEnum.T1) {
				// The folder is anchored to the hidden editor area at ratio 0.5.
				IFolderLayout sxFolder = layout.createFolder("sxFolder", IPageLayout.RIGHT, 0.5f, layout.getEditorArea());
				sxFolder.addView("it.smi.adex.v.FinancialReclassifiedOfReference");
			} else if (schemaCalcoloDscr == DscrSchemaEnum.T2) {
				// caso in cui il nome dello schema e' valido e analisi DSCR e' presente
				if (nomeSchema != null && !nomeSchema.isEmpty() && analisiDscr != null && !analisiDscr.trim().isEmpty()) {
					IFolderLayout sxFolder = layout.createFolder("sxFolder", IPageLayout.RIGHT, 0.5f,
							layout.getEditorArea());
					sxFolder.addView("it.smi.adex.v.FinancialReclassifiedOfReference");

					// This folder is anchored to "sxFolder" by its id, so it must be created after
					// that folder; it puts the Galileo view beside the reference view.
					IFolderLayout dxFolder = layout.createFolder("dxFolder", IPageLayout.RIGHT, 0.5f, "sxFolder");
					dxFolder.addView("it.smi.adex.v.FinancialReclassifiedOfGalileo");
				} else {
					// The dialog is modal. The perspective cannot be closed while it is still
					// being built, so closePerspective(pd, true, false) is posted to run later; it
					// saves parts and keeps the page open.
					MessageDialog.openError(Display.getCurrent().getActiveShell(),
							Messages.riclassificatiditesoreria, Messages.messaggioriclassificatiditesorerianonconfigurabili);
					PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
						public void run() {
							IPerspectiveDescriptor pd = PlatformUI.getWorkbench().getActiveWorkbenchWindow()
									.getActivePage().getPerspective();
							PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
									.closePerspective(pd, true, false);
						}
					});
				}
			}

			// check preferenze
			checkPref(schemaCalcoloDscr, nomeSchema, analisiDscr);

			// caricamento dei precaricati in base allo schema
			if (schemaCalcoloDscr == DscrSchemaEnum.T2) {
				// T2 data is loaded even when the branch above has queued the closing of the
				// perspective, because loading does not read the schema name or the analysis.
				writeConfigurationT2();
			} else if (schemaCalcoloDscr == DscrSchemaEnum.T1) {
				try {
					// The T1 rows are copied from the schema only when CRDIRT0F has no records, so
					// opening the perspective again does not add duplicates.
					if (!EnterpriseCrisisUtils.checkIfRecordPresent("CRDIRT0F", "")) {
						writeDBFromSchema();
					}
				} catch (SQLException e) {
					// SQL failures from the check or from writeDBFromSchema are only logged, and
					// the layout built above is kept.
					log.error(e.getMessage());
				}
			}
		} else if (galileoVersion != null && galileoVersion.equals(AbstractInstaller.SmiVersion.V50)) {
			// On V50 the error is always shown and closing is queued, yet the T2 Excel data is
			// still loaded.
			MessageDialog.openError(Display.getCurrent().getActiveShell(),
					Messages.riclassificatiditesoreria, 
					Messages.messaggioriclassificatiditesorerianonconfigurabili);
			PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
				public void run() {
					IPerspectiveDescriptor pd = PlatformUI.getWorkbench().getActiveWorkbenchWindow()
							.getActivePage().getPerspective();
					PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
							.closePerspective(pd, true, false);
				}
			});
			writeConfigurationT2();
		} else {
			// When no version is found, the perspective is closed without a message and nothing is
			// loaded.
			PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
				public void run() {
					IPerspectiveDescriptor pd = PlatformUI.getWorkbench().getActiveWorkbenchWindow()
							.getActivePage().getPerspective();
					PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
							.closePerspective(pd, true, false);
				}
			});
		}
	}

	/**
	 * Loads the bundled T2 workbook into CRDIRT0F, but only when the table is empty. Every failure
	 * (record check, URL resolution, file reading, writing) is logged and none is rethrown, so
	 * callers cannot tell whether rows were written.
	 */
	public static void writeConfigurationT2() {

		// se la tabella CRDIRT0F non contiene dati, li carica dal file excel precaricato
		try {
			if(!EnterpriseCrisisUtils.checkIfRecordPresent("CRDIRT0F","")){
				try {
					// FileLocator.resolve turns the bundle URL into a local URL whose path is
					// passed to the Excel import; a failure here reaches the outer IOException
					// handler.
					String sorgPath = FileLocator.resolve(ReadResources.getPreloadSchemaCNDCECEnterpriseCrisis())
							.getPath();
					try {
						// getting data from source
						ExcelImporter importer = ExcelUtils.importFile(sorgPath, true);
						// write data  into DB 
						writeDBFromExcel(importer);
					} catch (FileNotFoundException e) {
						// FileNotFoundException is a subclass of IOException, so it has to be
						// caught first; both handlers log the same text.
						log.error("Percorso excel:" + e.getMessage());
					} catch (IOException e) {
						log.error("Percorso excel:" + e.getMessage());
					}
				} catch (IOException e) {
					log.error("Errore nel risolvere l'URL: " + e);
				}
			}
		} catch (SQLException e) {
			log.error(e.getMessage());
		}
	}

	/**
	 * Mostra un errore e chiude la prospettiva se le preferenze non sono valide.
	 */
	public static void checkPref(DscrSchemaEnum schemaCalcoloDscr, String nomeSchema, String analisiDscr) {
		// The error appears only when all three settings are missing at once, that is a null
		// schema and both strings blank. If any one of them is set, the perspective stays open.
		if (schemaCalcoloDscr == null && nomeSchema.trim().isEmpty() && analisiDscr.trim().isEmpty()) {
			MessageDialog.openError(Display.getCurrent().getActiveShell(),
					Messages.riclassificatiditesoreria,
					Messages.messaggioriclassificatiditesoreriaerrati);

			PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
				public void run() {
					IPerspectiveDescriptor pd = PlatformUI.getWorkbench().getActiveWorkbenchWindow()
							.getActivePage().getPerspective();
					PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
							.closePerspective(pd, true, false);
				}
			});
		}
	}

	/**
	 * Metodo utilizzato per scrivere nella tabella CRDIRT0F le righe dell'excel
	 * precaricato.
	 * 
	 * @param importer
	 *            - excel importato
	 */
	private static void writeDBFromExcel(ExcelImporter importer) throws SQLException {
		// Writes each workbook row as one parameterized insert into the library-qualified
		// CRDIRT0F, sends them in a single batch, and logs, without rethrowing, any failure to add
		// or run them.
		String insertSql = new StringBuilder("INSERT INTO ")
			.append(SqlLibrary.getInstance().getFileLibraryName("CRDIRT0F"))
			.append("(PROGRIGA, TPSCHEMA, CODVOCE, DESCVOCE, TPRIGA, TNUMDEN, TOTVOCE)")
			.append(" VALUES(?, ?, ?, ?, ?, ?, ?)")
			.toString();
		// The plain Statement is opened only to reach its connection for preparing the insert;
		// try-with-resources closes both.
		try (Statement st = StatementFactory.newStatement();
				PreparedStatement stInsert = st.getConnection().prepareStatement(insertSql)) {
	        // passage through all rows from excel
			for (int count = 0; count < importer.getAllRows().size(); count++) {
				// number is the column cursor: each ++number reads the next cell, in order
				// PROGRIGA, TPSCHEMA, CODVOCE, DESCVOCE, TPRIGA, TNUMDEN, TOTVOCE.
				int number = 0;
				List<Object> row = importer.getRow(count);
				// lettura dei valori della riga
				BigDecimal rowProg = new BigDecimal(
						row.get(number).toString().trim()
							).setScale(0, RoundingMode.HALF_UP);
				
				String schemaType = row.get(++number).toString().trim();
				// Numeric cells are parsed from their text and rounded half-up to whole numbers,
				// so "12.5" gives 13 and "7.0" gives 7. A non-numeric cell throws
				// NumberFormatException, which no handler here catches, so the batch is never run.
				BigDecimal entryCode = new BigDecimal(row.get(++number).toString().trim())
							.setScale(0, RoundingMode.HALF_UP);
				String entryDesc = row.get(++number).toString();
				String rowType = row.get(++number).toString().trim();
				String numDem;
				// Column 5 is optional: on a short row or a null cell, number++ still moves the
				// cursor to 5, so the next ++number reads column 6.
				if ( row.size() > 5 && row.get(5) != null ) {
					numDem = row.get(++number).toString().trim();
				} else {
					number++;
					numDem = "";
				}
				// TOTVOCE defaults to 0 when column 6 is missing or null; it is not rounded,
				// unlike the two codes.
				BigDecimal totVoce = ( row.size() > 6 && row.get(6) != null )?
						new BigDecimal(row.get(++number).toString().trim()): new BigDecimal(0);
						
				// A row whose parameters fail to bind or to be added is logged and left out of the
				// batch; the other rows still go through.
				try {
					//aggiunta comando sql
					stInsert.setBigDecimal(1, rowProg);
					stInsert.setString(2, schemaType);
					stInsert.setBigDecimal(3, entryCode);
					stInsert.setString(4, entryDesc);
					stInsert.setString(5, rowType);
					stInsert.setString(6, numDem);
					stInsert.setBigDecimal(7, totVoce);
					stInsert.addBatch();
				} catch(SQLException e) {
						log.error(new StringBuilder("Errore in aggiunta comando sql ")
									.append(insertSql)
									.append(" alla lista di comandi, causato da ")
									.append(e)
									.toString());
					}
			}
			// scrittura query combinate a DB
			try {
				// Under JDBC, an entry below zero (SUCCESS_NO_INFO or EXECUTE_FAILED) fails the
				// check, so a driver that reports no counts also produces this log.
				int[] resultQueryDb = stInsert.executeBatch();
				// verifica esiti della query
				boolean allMatch = IntStream.of(resultQueryDb).allMatch((int x) -> {return x >= 0;});
				if(!allMatch) {
					log.error("Errore in scrittura file a DB - CRDIRT0F da precaricato, in quanto almeno una riga non \u00e8 stata scritta.");
				}
			} catch (SQLException e) {
				log.error(new StringBuilder("Errore nell'esecuzione batch di almeno un comando sql, causato da ").append(e).toString());
			}
		} 
	}
	
	/**
	 * Builds the T1 rows of CRDIRT0F from the financial schema named in the preferences.
	 * getInfoTotalRowsGalileoReclFinancial runs first for that name, and the loop then checks each
	 * code against getTotalRowsFinancialList. All rows are read before any insert is queued.
	 */
	private void writeDBFromSchema() throws SQLException {
		DscrReclassifiedUtils.getInfoTotalRowsGalileoReclFinancial(
				SettingsUtils.getInstance().getNomeSchema()
				);
		try (Statement stInsert = StatementFactory.newStatement()){

			// Reads the rows of the configured schema from RBANR00F and skips those whose CNRCRA
			// is 0.
			String selectSql = new StringBuilder("SELECT CNRCRA, DSRCRA, FLTTRA FROM ")
								.append(SqlLibrary.getInstance().getFileLibraryName("RBANR00F"))
								.append(" WHERE CDRCRA = ?")
								.append(" AND CNRCRA <> 0")
								.toString();
			ArrayList<ObjFreeSchema> al = new ArrayList<>();
			// Any exception while reading, including a null FLTTRA, logs an error and returns
			// before anything is inserted, so a partial read is never written.
			try (PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(selectSql)) {
				ps.setString(1, SettingsUtils.getInstance().getNomeSchema());
				try (ResultSet rs = ps.executeQuery()) {
					// i numbers the kept rows from 1 with no gaps: if the second of three rows is
					// a total, the others get 1 and 2.
					int i = 1;
					while (rs.next()) {
						BigDecimal progVoce = rs.getBigDecimal("CNRCRA");
						// Single quotes are doubled because the description is pasted as a literal
						// into the insert text below.
						String descVoce = rs.getString("DSRCRA").replace("'", "''");
						// devo decidere per il tipo riga
						String tipoRiga = rs.getString("FLTTRA");
						// FLTTRA "C" becomes row type "TI". Any other row is dropped when its code
						// is in the totals list, and otherwise becomes "DT".
						if(tipoRiga.equals("C")) {
						    tipoRiga = "TI";
						} else {
							// le righe di totale non vengono inserite
							if(DscrReclassifiedUtils.getTotalRowsFinancialList().contains(progVoce)) {
								tipoRiga = "TO";
								continue;
							}
						    tipoRiga = "DT";
						}
						ObjFreeSchema ofs = new ObjFreeSchema(i, progVoce, descVoce, tipoRiga);
						al.add(ofs);
						i++;
					}
				}
			} catch (Exception e) {
				log.error(new StringBuilder("Errore in lettura schema di riclassificazione finanziario ")
						.append(selectSql)
						.append(" ").append(e)
						.toString());
				return;
			}
			// Each kept row becomes a literal insert with TPSCHEMA fixed to 'T1', added to the
			// batch of the same statement.
			for (ObjFreeSchema ofs : al) {
				String insertSql = new StringBuilder("INSERT INTO ")
						.append(SqlLibrary.getInstance().getFileLibraryName("CRDIRT0F"))
						.append("(PROGRIGA, TPSCHEMA, CODVOCE, DESCVOCE, TPRIGA)")
						.append(" VALUES(").append(ofs.prog)
						.append(", '").append("T1")
						.append("', ").append(ofs.progVoce)
						.append(", '").append(ofs.descVoce)
						.append("', '").append(ofs.tipoRiga) 
						.append("')")
						.toString();
	
					try {
						stInsert.addBatch(insertSql);
					} catch(SQLException e) {
						log.error(new StringBuilder("Errore in aggiunta comando sql ").append(insertSql).append(" alla lista di comandi, causato da ").append(e).toString());
					}
				}
				// scrittura query combinate a DB
				try {
					// Uses the same result check as writeDBFromExcel: any negative entry is logged
					// as an unwritten row.
					int[] resultQueryDb = stInsert.executeBatch();
					// verifica esiti della query
					boolean allMatch = IntStream.of(resultQueryDb).allMatch((int x) -> {return x >= 0;});
					if(!allMatch) {
						log.error("Errore in scrittura file a DB - CRDIRT0F da precaricato, in quanto almeno una riga non \u00e8 stata scritta.");
					}
				} catch (SQLException e) {
					log.error(new StringBuilder("Errore nell'esecuzione batch di almeno un comando sql, causato da ").append(e).toString());
				}
		} catch (SQLException e) {
			// Only a failure to create the statement arrives here; read, add and batch errors are
			// handled by the inner handlers.
			log.error(new StringBuilder("Errore in creazione statement ").append(e).toString());
		}
	}
	
	/**
	 * Holds one kept row between reading and writing: its new row number, its source code, its
	 * escaped description and its row type.
	 */
	private class ObjFreeSchema{
		int prog;
		BigDecimal progVoce;
		String descVoce;
		String tipoRiga;
		public ObjFreeSchema(int prog, BigDecimal progVoce, String descVoce, String tipoRiga) {
			this.prog = prog;
			this.progVoce = progVoce;
			this.descVoce = descVoce;
			this.tipoRiga = tipoRiga;
		}
	}
}
