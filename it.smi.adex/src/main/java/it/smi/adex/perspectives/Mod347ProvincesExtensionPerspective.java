/*
 * Seeds the CG347P0F province table from a bundled spreadsheet when the layout is built, then
 * leaves an empty fixed layout. createInitialLayout checks for records, resolves the file path,
 * reads every row through ExcelUtils and passes the rows to writeDBFromExcel. That method batches
 * one INSERT per row and throws if any row reports a negative count. I/O and SQL errors are logged
 * by message only, and the perspective still opens.
 */
package it.smi.adex.perspectives;

import it.smi.adex.ixconfiguration.ReadResources;
import it.smi.adex.jobs.ExcelUtils;
import it.smi.adex.utils.mod347.Mod347Utils;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.stream.IntStream;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;
import org.osgi.framework.FrameworkUtil;

public class Mod347ProvincesExtensionPerspective implements IPerspectiveFactory{

	public static final String ID = "it.smi.adex.p.Mod347ProvincesExtension";
	private final Logger log = Logger.getLogger(Mod347ProvincesExtensionPerspective.class);
	
	private final String CG347P0F = "CG347P0F";
	
	/** 
	 * Define the initial layout for a page.  
	 */  
	@Override
	public void createInitialLayout(IPageLayout layout) {  
		layout.setEditorAreaVisible(false);
		layout.setFixed(true);
		
		try {

			// The load runs only while checkIfRecordPresent reports no record for the table.
			if(!Mod347Utils.checkIfRecordPresent(CG347P0F,"")) {
				log.debug("Inizio lettura/scrittura da precaricato a DB");
				// With no OSGi bundle, as on a plain class path, the file comes from the
				// class-path resource. Otherwise FileLocator resolves the bundle URL from
				// ReadResources. Only the URL's path is passed on.
				String sourcePath = (FrameworkUtil.getBundle(getClass()) == null ? getClass().getResource("/resources/provinceMod347.xls") // plain class path (tests)
						: FileLocator.resolve(ReadResources.getProvincesPreload())).getPath();
				List<List<Object>> listRecordFromInsert;
				listRecordFromInsert = ExcelUtils.importFile(sourcePath, true).getAllRows();
				writeDBFromExcel(listRecordFromInsert);
				log.debug("Fine lettura/scrittura da precaricato a DB");
			}
			
		} catch (FileNotFoundException e) {
			log.error(e.getMessage());
		} catch (IOException e) {
			log.error(e.getMessage());
		} catch (SQLException e) {
			log.error(e.getMessage());
		}
	}
	
	private void writeDBFromExcel(List<List<Object>> listRecordFromInsert) throws SQLException{
		
		try (Statement stInsert = StatementFactory.newStatement()) {
			
			for(int count = 0; count < listRecordFromInsert.size(); count++ ){
				
				int number = 0;
				
				List<Object> row = listRecordFromInsert.get(count);
				// Cell 0 is the trimmed code and cell 1 the description with single quotes
				// doubled, so ["AB ", "D'X"] gives VALUES('AB', 'D''X'). A row with fewer than two
				// cells or a null cell throws a runtime exception that the catches above do not
				// handle.
				String provinceCode = row.get(number).toString().trim();
				number++;
				String provinceDescription = row.get(number).toString().replace("'", "''");
				
				final String insertSql =  "INSERT INTO " + SqlLibrary.getInstance().getFileLibraryName(CG347P0F) + 
										  "(CDPROV, DESCPROV)" +
										  " VALUES('" + provinceCode + "', '" + 
				 										provinceDescription + "')";
				
				try {
					stInsert.addBatch(insertSql);	
				} catch (SQLException e) {
					throw new SQLException("Errore in aggiunta comando sql " + 
											insertSql + " alla lista di comandi, causato da " + 
											e);
				}
			}
			
			int[] resultQueryDb;
			
			try {
				resultQueryDb = stInsert.executeBatch();
			} catch (SQLException e) {
				throw new SQLException("Errore nell'esecuzione batch di almeno un comando sql, causato da " + e);			
			}
			
			//Check if all records has been written
			boolean allMatch = IntStream.of(resultQueryDb)
											.allMatch(x -> x >= 0);
			
			if (!allMatch) {
				throw new SQLException("Errore in scrittura file a DB - " + CG347P0F + " da precaricato, in quanto almeno una riga non è stata scritta.");
			}
		}
		
	}
}
