/*
 * Fills in blank supplier names in the FTXCTE0F table when the perspective opens; the layout gets
 * no views and a hidden editor area. createInitialLayout runs
 * ReceivedElectronicInvoicesUtils.checkRealign and calls updateMemoryFile only on a true result.
 * That method reads the FTXCTE0F rows with no names, looks up each supplier's newest FTXCI00F
 * record and writes its names back. Database errors are logged, not thrown, so opening the
 * perspective does not fail on them.
 */
package it.smi.adex.perspectives;

import it.smi.adex.utils.receivedElectronicInvoicesManagement.ReceivedElectronicInvoicesUtils;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.apache.log4j.Logger;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

public class ReceivedInvoicesManagementPerspective implements IPerspectiveFactory {

	public static final String ID = "it.smi.adex.p.ReceivedInvoicesManagement";
	private static final Logger log = Logger.getLogger(ReceivedInvoicesManagementPerspective.class);
	/**
	 * Resolved through SqlLibrary once, at class load, and used to build the lookup and update
	 * statements.
	 */
	private static final String FTXCTE0F = SqlLibrary.getInstance().getFileLibraryName("FTXCTE0F");
	private static final String FTXCI00F = SqlLibrary.getInstance().getFileLibraryName("FTXCI00F");

	@Override
	public void createInitialLayout(IPageLayout layout) {
		layout.setEditorAreaVisible(false);
		layout.setFixed(true);
		// run the realignment check once
		boolean oKRealign = Boolean.FALSE;
		if (!oKRealign) {
			oKRealign = ReceivedElectronicInvoicesUtils.checkRealign();
		}
		// Runs only when checkRealign has returned true, so the name fill never runs before
		// the realignment check passes.
		if (oKRealign) {
			updateMemoryFile();
		}
	}

	private void updateMemoryFile() {
		String partitaiva = "";
		String conto = "";
		String denom = "";
		String nome = "";
		String cognome = "";
		
		String selectFTXCTE0F = new StringBuilder("SELECT PARTITAIVA, FORNITORE FROM ").append(SqlLibrary.getInstance().getFileLibraryName("FTXCTE0F"))
				.append(" WHERE DENOM = '' AND NOME = '' AND COGNOME = '' ").toString();
		
		// Keeps only the newest FTXCI00F record for the supplier: rows are sorted by DATARICE
		// descending and limited to one.
		String selectFT = new StringBuilder("SELECT DENOMCED, NOMECED, COGNOCED, DATARICE FROM ").append(FTXCI00F).append(" WHERE IDCODCED = ? AND CONTO = ? ORDER BY DATARICE DESC FETCH FIRST ROW ONLY").toString(); //$NON-NLS-1$ 
		
		String updateFTXCTE0F = new StringBuilder(" UPDATE ").append(FTXCTE0F).append(" SET DENOM = ?, NOME = ? , COGNOME = ? ").append(" WHERE PARTITAIVA = ?").append(" AND FORNITORE = ?")
				.toString(); 
		
		// Each row's lookup and update have their own try blocks, so a failure on one supplier is
		// logged and the loop moves on to the next.
		try (Statement stmt = StatementFactory.newStatement(); ResultSet rs = stmt.executeQuery(selectFTXCTE0F);) {
			while (rs.next()) {
				partitaiva = rs.getString("PARTITAIVA");
				conto = rs.getString("FORNITORE");
				// Reset for every row so names found for the previous supplier are never written
				// to this one.
				denom = "";
				nome = "";
				cognome = "";
				try (PreparedStatement prepareNomeCognome = StatementFactory.newPreparedStatement(selectFT)) {
					// The keys are trimmed for the FTXCI00F lookup, but the update below passes
					// them exactly as read, so its WHERE matches this FTXCTE0F row.
					prepareNomeCognome.setString(1, partitaiva.trim());
					prepareNomeCognome.setString(2, conto.trim());
					try (ResultSet rsNomeCognome = prepareNomeCognome.executeQuery()) {
						if (rsNomeCognome.next()) {
							denom = rsNomeCognome.getString("DENOMCED");
							nome = rsNomeCognome.getString("NOMECED");
							cognome = rsNomeCognome.getString("COGNOCED");
						}
					} catch (Exception ex) {
						log.error("Errore reperimento denominazione o nome e cognome dal file FTXCI00F" + ex);
					}
				} catch (Exception ex) {
					log.error("Errore reperimento denominazione o nome e cognome dal file FTXCI00F" + ex);
				}
				// Runs even when no FTXCI00F record was found or the lookup failed. The names are
				// then written as empty strings, so the same row is selected again on the next
				// run.
				try (PreparedStatement prepareStatement = StatementFactory.newPreparedStatement(updateFTXCTE0F);) {
					prepareStatement.setString(1, denom);
					prepareStatement.setString(2, nome);
					prepareStatement.setString(3, cognome);
					prepareStatement.setString(4, partitaiva);
					prepareStatement.setString(5, conto);
					prepareStatement.executeUpdate();
				} catch (Exception ex) {
					log.error("Errore aggiornamento denominazione o nome e cognome " + ex);
				}
			}
		} catch (Exception ex) {
			log.error("Errore in selezione della denominazione/nome/cognome file FTXCTE0F: " + ex);
		}
	}
}
