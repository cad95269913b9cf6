/*
 * Sets up a fixed perspective with the editor area hidden, first bringing the invoice
 * communication tables up to date. Each time the layout is created, verifyPatch reads the
 * PRGPERSF5 marker from the first row of FTPSET55F and runs applyPatch1 and then applyPatch2 in
 * order. Each patch rewrites CGDTC00F rows and, only when its update succeeded, moves the marker
 * to '1' or '2'. After the layout is set, attivazioneXC reads NOIXCHKF from the same table to
 * decide whether CheckConnectionXC runs. SQL errors are logged, not thrown.
 */
package it.smi.adex.perspectives;

import it.smi.adex.sdiuploader.CheckConnectionXC;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

public class CommunicationInvoiceDataPerspective implements IPerspectiveFactory 
{

	public static final String ID = "it.smi.adex.p.CommunicationInvoiceData"; //$NON-NLS-1$
	private static final Logger log = Logger.getLogger(CommunicationInvoiceDataPerspective.class);
	
	// all'ingresso applica le patch pendenti e, se abilitato, verifica la connessione XC
	@Override
	public void createInitialLayout(final IPageLayout layout) 
	{
		// Patching happens before the layout is built, and its SQL errors are only logged, so
		// layout setup goes on either way.
		verifyPatch();
		
		layout.setEditorAreaVisible(false);
		layout.setFixed(true);
		
		// Any outcome other than a stored '1', including a failed query, leads to the connection
		// check.
		if (attivazioneXC() == true)
			CheckConnectionXC.checkConnectionXC(false);
	}
	
	/**
	 * The marker works as a patch level: blank means no patch applied, '1' means patch 1, and '2'
	 * means both; only the first row is read.
	 */
	public void verifyPatch()
	{
		PreparedStatement ps = null;
		ResultSet rs = null;
		String sql = new StringBuilder("SELECT PRGPERSF5 FROM ") //$NON-NLS-1$
								             .append(SqlLibrary.getInstance().getFileLibraryName("FTPSET55F")) //$NON-NLS-1$
		                                     .append(" FETCH FIRST 1 ROWS ONLY").toString(); //$NON-NLS-1$
		
		try {		
			ps = StatementFactory.newPreparedStatement(sql);
			rs = ps.executeQuery(); 	
			if (rs.next()) {
				String fieldName = rs.getString("PRGPERSF5"); //$NON-NLS-1$
				if (fieldName.trim().isEmpty())
					applyPatch1();
			}
			
			rs.close();
			ps.close();
			
			// The query is run a second time so that a marker just set to '1' by applyPatch1 is
			// seen here. For example, a blank marker goes blank, then '1', then '2' in a single
			// call, while a stored '2' triggers neither patch.
			ps = StatementFactory.newPreparedStatement(sql);
			rs = ps.executeQuery(); 	
			if (rs.next()) {
				String fieldName = rs.getString("PRGPERSF5"); //$NON-NLS-1$
				if (fieldName.trim().equals("1"))
					applyPatch2();
			}
		} catch (SQLException e) {
			log.error(new StringBuilder("Errore in reperimento campo PRGPERSF5 - patch 1 - (FTPSET55F): ").append(e).toString()); //$NON-NLS-1$
		}
		finally {
			try {
				if (rs != null)
					rs.close();
				if (ps != null)
					ps.close();
				rs = null;
				ps = null;
			} catch (SQLException e) {
				log.error(new StringBuilder("Errore in chiusura cursori - reperimento campo PRGPERSF5 - patch 1 - (FTPSET55F): ").append(e).toString()); //$NON-NLS-1$
			}
		}
	}
	
	/**
	 * Returns false only when the first row's NOIXCHKF is exactly '1'; any other value returns
	 * true, and so does an SQL error, which is logged and then falls through.
	 */
	public boolean attivazioneXC()
	{
		PreparedStatement ps = null;
		ResultSet rs = null;
		String sql = ""; //$NON-NLS-1$
		String attivazioneXC = ""; //$NON-NLS-1$
		
		sql = new StringBuilder("SELECT NOIXCHKF FROM ") //$NON-NLS-1$
				   .append(SqlLibrary.getInstance().getFileLibraryName("FTPSET55F")) //$NON-NLS-1$
				   .append(" FETCH FIRST 1 ROWS ONLY").toString(); //$NON-NLS-1$
		try {		
			ps = StatementFactory.newPreparedStatement(sql);
			rs = ps.executeQuery(); 	
			rs.next();
			
			attivazioneXC = rs.getString("NOIXCHKF"); //$NON-NLS-1$
			
			// il flag a "1" disattiva il controllo
			if (attivazioneXC.equals("1")) //$NON-NLS-1$
				return false;
			 
		} catch (SQLException e) {
			e.printStackTrace();
			log.error(new StringBuilder("Errore in reperimento campo NOIXCHKF - (FTPSET55F): ").append(e).toString()); //$NON-NLS-1$
		}
		finally {
			try {
				if (rs != null)
					rs.close();
				if (ps != null)
					ps.close();
				rs = null;
				ps = null;
			} catch (SQLException e) {
				e.printStackTrace();
				log.error(new StringBuilder("Errore in chiusura cursori - reperimento campo NOIXCHKF - (FTPSET55F): ").append(e).toString()); //$NON-NLS-1$
			}
		}
		
		return true;
	}
	
	/**
	 * Sets NMFLCC to the trimmed CDFRCC plus '.xml' wherever NMFLCC contains a slash or backslash;
	 * for example, CDFRCC 'ABC  ' gives 'ABC.xml'.
	 */
	public void applyPatch1()
	{
		boolean isPatchApplied = false;
		PreparedStatement psPatch1 = null;
		// In the Java literal the doubled backslash becomes a single one, so the SQL pattern is
		// '%\%'.
		String updatePatch1 = new StringBuilder("UPDATE ") //$NON-NLS-1$
				                   .append(SqlLibrary.getInstance().getFileLibraryName("CGDTC00F")) //$NON-NLS-1$
									.append(" SET NMFLCC = TRIM(CDFRCC) CONCAT '.xml' WHERE NMFLCC LIKE '%/%' OR NMFLCC LIKE '%\\%'").toString(); //$NON-NLS-1$
		try {
			psPatch1 = StatementFactory.newPreparedStatement(updatePatch1);
			psPatch1.executeUpdate(); 
			isPatchApplied = true;
		} catch (SQLException e) {
			log.error(new StringBuilder("Errore applicazione patch 1 - (CGDTC00F): ").append(e).toString()); //$NON-NLS-1$
			isPatchApplied = false;
		}
		finally {
			try {
				if (psPatch1 != null)
					psPatch1.close();
				psPatch1 = null;
			} catch (SQLException e) {
				log.error(new StringBuilder("Errore in chiusura cursore - applicazione patch 1 - (CGDTC00F): ").append(e).toString()); //$NON-NLS-1$
			}
		}
		// The marker moves to '1' only after the update succeeded; if writing the marker fails, it
		// stays blank and patch 1 runs again on the next layout creation.
		if (isPatchApplied) {
			PreparedStatement psPatch1Applied = null;
			String updatePatch1Applied = new StringBuilder("UPDATE ") //$NON-NLS-1$
					                           .append(SqlLibrary.getInstance().getFileLibraryName("FTPSET55F")) //$NON-NLS-1$
											   .append(" SET PRGPERSF5 = '1'").toString(); //$NON-NLS-1$
			try {
				psPatch1Applied = StatementFactory.newPreparedStatement(updatePatch1Applied);
				psPatch1Applied.executeUpdate(); 
			} catch (SQLException e) {
				log.error(new StringBuilder("Errore aggiornamento campo PRGPERSF5 - patch 1 - (FTPSET55F): ").append(e).toString()); //$NON-NLS-1$
			}
			finally {
				try {
					if (psPatch1Applied != null)
						psPatch1Applied.close();
					psPatch1Applied = null;
				} catch (SQLException e) {
					log.error(new StringBuilder("Errore in chiusura cursore - aggiornamento campo PRGPERSF5 - patch 1 - (FTPSET55F): ").append(e).toString()); //$NON-NLS-1$
				}
			}
		}
	}
	
	/**
	 * Sets TPINCC to 'M' on every CGDTC00F row whose CDFRCC and IDFICC are both non-empty.
	 */
	public void applyPatch2()
	{
		String sql = ""; //$NON-NLS-1$
		PreparedStatement ps = null;
		boolean isPatchApplied = false;
		sql = new StringBuilder("UPDATE ") //$NON-NLS-1$
						 .append(SqlLibrary.getInstance().getFileLibraryName("CGDTC00F")) //$NON-NLS-1$
						 .append(" SET TPINCC='M' WHERE CDFRCC<>'' AND IDFICC <>''").toString(); //$NON-NLS-1$
		try {
			ps = StatementFactory.newPreparedStatement(sql);
			ps.execute();
			isPatchApplied = true;
		} catch (SQLException e) {
			log.error(new StringBuilder("Errore applicazione patch 2 - (CGDTC00F): ").append(e).toString()); //$NON-NLS-1$
			isPatchApplied = false;
		}
		finally {
			try {
				if (ps != null)
					ps.close();
				ps = null;
			} catch (SQLException e) {
				log.error(new StringBuilder("Errore in chiusura cursore - applicazione patch 2 - (CGDTC00F): ").append(e).toString()); //$NON-NLS-1$
				// A failure while closing also clears the flag, so the marker stays '1' and patch
				// 2 is retried next time.
				isPatchApplied = false;
			}
		}
		
		// Marker '2' makes verifyPatch skip both patches from then on.
		if (isPatchApplied) {
			PreparedStatement psPatch1Applied = null;
			String updatePatch1Applied = new StringBuilder("UPDATE ") //$NON-NLS-1$
					                           .append(SqlLibrary.getInstance().getFileLibraryName("FTPSET55F")) //$NON-NLS-1$
											   .append(" SET PRGPERSF5 = '2'").toString(); //$NON-NLS-1$
			try {
				psPatch1Applied = StatementFactory.newPreparedStatement(updatePatch1Applied);
				psPatch1Applied.executeUpdate(); 
			} catch (SQLException e) {
				log.error(new StringBuilder("Errore aggiornamento campo PRGPERSF5 - patch 2 - (FTPSET55F): ").append(e).toString()); //$NON-NLS-1$
			}
			finally {
				try {
					if (psPatch1Applied != null)
						psPatch1Applied.close();
					psPatch1Applied = null;
				} catch (SQLException e) {
					log.error(new StringBuilder("Errore in chiusura cursore - aggiornamento campo PRGPERSF5 - patch 2 - (FTPSET55F): ").append(e).toString()); //$NON-NLS-1$
				}
			}
		}
		
		
	}
	
}
