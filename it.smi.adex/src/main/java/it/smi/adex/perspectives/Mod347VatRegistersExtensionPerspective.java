/*
 * While CG347G0F holds no record, fills it from the SMTAB00F rows of type '01GI' when the layout
 * is built, then leaves an empty fixed layout.
 */
package it.smi.adex.perspectives;

import it.smi.adex.utils.mod347.Mod347Utils;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.sql.PreparedStatement;

import org.apache.log4j.Logger;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

public class Mod347VatRegistersExtensionPerspective implements IPerspectiveFactory {

	public static final String ID = "it.smi.adex.p.Mod347VatRegistersExtension";
	private static final Logger log = Logger.getLogger(Mod347VatRegistersExtensionPerspective.class);
	private static String CG347G = "CG347G0F";
	
	/** 
	 * Define the initial layout for a page.  
	 */  
	@Override
	public void createInitialLayout(IPageLayout layout) {

		layout.setEditorAreaVisible(false);
		layout.setFixed(true);
		
		try {
			if(!Mod347Utils.checkIfRecordPresent(CG347G,"")) {

				// TPOPE is 'A' when the single character at position 57 of XDATTB (SUBSTR is
				// 1-based) is 'A', and 'B' otherwise, including for a blank. Any failure is only
				// logged and the perspective still opens.
				String inserVatRegisters = "INSERT INTO " + SqlLibrary.getInstance().getFileLibraryName(CG347G) + "(TABGAGI, TPOPE)"
						+ " SELECT XCODTB, CASE WHEN(SUBSTR(XDATTB, 57, 1) ='A') THEN 'A' ELSE 'B' END FROM " + SqlLibrary.getInstance().getFileLibraryName("SMTAB00F") + " WHERE XTIPTB = '01GI'";
				try (PreparedStatement ps = StatementFactory.newPreparedStatement(inserVatRegisters)) {
					ps.executeUpdate();
				}

			}
		} catch (Exception e) {
			log.error("Errore in caricamento record prima apertura prospettiva registri IVA: " + e);
		}

	}

}
