/*
 * Builds a fixed perspective for the business-continuity questionnaire, without an editor area. On
 * opening, it fills table CRDIC00F from a bundled preload Excel file if the table has no records.
 * Loading resolves the bundle URL, imports the workbook and writes every row in one JDBC batch;
 * failures are only logged. Afterwards an information message is shown when
 * EnterpriseCrisisUtils.isFunctionDisabled() returns true.
 */
package it.smi.adex.perspectives;

import it.smi.adex.Messages;
import it.smi.adex.ixconfiguration.ReadResources;
import it.smi.adex.jobs.ExcelImporter;
import it.smi.adex.jobs.ExcelUtils;
import it.smi.adex.utils.enterprisecrisis.EnterpriseCrisisUtils;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.stream.IntStream;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

public class ConfigurationOfQuestionnairePerspective implements IPerspectiveFactory {

	public static final String ID = "it.smi.adex.p.ConfigurationOfQuestionnaire";
	// Logger Log4j
	private static final Logger log = Logger.getLogger(ConfigurationOfQuestionnairePerspective.class);
	// costanti per comandi sql
	private final String CRDIC00F = "CRDIC00F";

	/**
	 * Creates the initial layout for a page.
	 * 
	 * @param layout
	 *            - IPageLayout
	 */
	public void createInitialLayout(IPageLayout layout) {
		layout.setEditorAreaVisible(false);
		layout.setFixed(true);

		// check if there is data on db
		try {
			// check if there is data
			if(!EnterpriseCrisisUtils.checkIfRecordPresent(CRDIC00F,"")){
				try {
					String sorgPath = FileLocator.resolve(ReadResources.getPrecaricatedQuestionnaireEnterpriseCrisis())
							.getPath();
					try {
						// getting data from source
						ExcelImporter importer = ExcelUtils.importFile(sorgPath, true);
						// write data  into DB 
						writeDBFromExcel(importer);
					} catch (FileNotFoundException e) {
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

		// avviso se alcune funzionalita' sono disabilitate
		if (EnterpriseCrisisUtils.isFunctionDisabled()) {
			MessageDialog.openInformation(Display.getCurrent().getActiveShell(),
					Messages.questionariosullacontinuitaaziendale, Messages.licenzascadutaalcunefunzionalitanonsarannodisponibili);
		}
	}

	/**
	 * Metodo utilizzato per scrivere nella tabella CRDIC00F le righe dell'excel
	 * precaricato del questionario.
	 * 
	 * @param importer
	 *            - excel importato
	 */
	private void writeDBFromExcel(ExcelImporter importer) {
		// Maps columns 0 to 5 of each row to PROGGRP, PROGRIGA, DOMANDA, RSPCNT, FLAGDMNF and
		// FLAGRGTI. Both numbers are parsed without rounding, so "3.5" is kept as 3.5. The
		// question is not trimmed, and the three flag columns default to "".
		try (Statement st = StatementFactory.newStatement();
				PreparedStatement stInsert = st.getConnection().prepareStatement(insertSql())) {
			// passage through all rows from excel
			for (int count = 0; count < importer.getAllRows().size(); count++) {
				int number = 0;
				List<Object> row = importer.getRow(count);
				// lettura dei valori della riga
				BigDecimal groupProg = new BigDecimal(
						row.get(number).toString().trim()
							);
				BigDecimal rowProg = new BigDecimal(
						row.get(++number).toString().trim()
						);
				String question = row.get(++number).toString();
				String responseCorrect;
				// When a flag cell is missing or null, number++ still moves the cursor, keeping
				// the next ++number on the right column.
				if (row.size() > 3 && row.get(3) != null ) {
					responseCorrect = row.get(++number).toString().trim();
				} else {
					number++;
					responseCorrect = "";
				}
				String responseFinal;
				if (row.size() > 4 && row.get(4) != null ) {
					responseFinal = row.get(++number).toString().trim();
				} else {
					number++;
					responseFinal = "";
				}
				String responseTitol = (row.size() > 5 && row.get(5) != null ) ? row.get(++number).toString().trim() : "";
				
				// If a parameter fails to bind, continue skips addBatch, so that row is never
				// queued.
				try {
					stInsert.setBigDecimal(1, groupProg);
					stInsert.setBigDecimal(2, rowProg);
					stInsert.setString(3, question);
					stInsert.setString(4, responseCorrect);
					stInsert.setString(5, responseFinal);
					stInsert.setString(6, responseTitol);
				} catch(SQLException e) {
					log.error(new StringBuilder("Errore in importazione file del questionario in aggiunta comando sql ")
								.append(insertSql())
								.append(" alla lista di comandi, causato da ")
								.append(e)
								.toString());
					continue;
				}
				 
				try {
					//aggiunta comando sql
					stInsert.addBatch();
				} catch(SQLException e) {
					log.error(new StringBuilder("Errore in importazione file del questionario in aggiunta comando sql ")
								.append(insertSql())
								.append(" alla lista di comandi, causato da ")
								.append(e)
								.toString());
				}
			}
			// scrittura query combinate a DB
			try {
				// A negative entry in the result, whether no-info or failed under JDBC, is logged
				// as a row that was not written.
				int[] resultQueryDb = stInsert.executeBatch();
				// verifica esiti della query
				boolean allMatch = IntStream.of(resultQueryDb).allMatch((int x) -> {return x >= 0;});
				if(!allMatch) {
					log.error("Errore in scrittura file a DB - "+CRDIC00F+" da precaricato, in quanto almeno una riga non \u00e8 stata scritta.");
				}
			} catch (SQLException e) {
				log.error(new StringBuilder("Errore nell'esecuzione batch di almeno un comando sql, causato da ").append(e).toString());
			}
		} catch (SQLException e) {
			log.error(new StringBuilder("Errore in creazione statement ").append(e).toString());
		}
	}

	/**
	 * The SQL is rebuilt on every call, both for preparing the statement and for the error
	 * messages. An SQLException from building the name inside a catch block reaches the outer
	 * handler.
	 */
	private String insertSql() throws SQLException {
		return new StringBuilder("INSERT INTO ")
				.append(SqlLibrary.getInstance().getFileLibraryName(CRDIC00F))
				.append("(PROGGRP, PROGRIGA, DOMANDA, RSPCNT, FLAGDMNF, FLAGRGTI)")
				.append(" VALUES(?, ?, ?, ?, ?, ?)")
				.toString();
	}

}
