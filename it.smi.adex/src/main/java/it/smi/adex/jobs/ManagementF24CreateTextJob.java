/*
 * Writes an F24 text file for one header record in four sections, A, M, V and Z, in that order.
 * Each section is built from SQL queries on its own table and laid out by an enum class that
 * implements TableField. The constructor takes the header number and the supplier code from the
 * first selected row, and prepare turns that number into WHERE and ORDER BY fragments. doInsertion
 * then runs the queries and writes the sections through the inherited insertType and insertV. The
 * enum classes come from overridable getters, so a subclass can change a layout without touching
 * the queries.
 */
package it.smi.adex.jobs;

import it.smi.adex.data.SimpleRecord;
import it.smi.adex.entity.ManagementF24RecordA;
import it.smi.adex.entity.ManagementF24RecordM;
import it.smi.adex.entity.ManagementF24RecordV;
import it.smi.adex.entity.ManagementF24RecordV1;
import it.smi.adex.entity.ManagementF24RecordV2;
import it.smi.adex.entity.ManagementF24RecordV3;
import it.smi.adex.entity.ManagementF24RecordV4;
import it.smi.adex.entity.ManagementF24RecordV5;
import it.smi.adex.entity.ManagementF24RecordV6;
import it.smi.adex.entity.ManagementF24RecordVT;
import it.smi.adex.entity.ManagementF24RecordZ;
import it.smi.adex.utils.itVatDeclaration.ManagementF24Utils;
import it.smi.palmax.sqlutility.SqlLibrary;

import java.io.OutputStream;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.nebula.jface.gridviewer.GridTableViewer;
import org.jfree.util.Log;

public class ManagementF24CreateTextJob  extends ManagementF24CreateTextFileJob {
	
	/**
	 * Table names are passed to SqlLibrary.getFileLibraryName and the result is substituted for
	 * %1$s in each query; the V section uses one table per block plus the shared totals table
	 * F24VT00F.
	 */
	private static final String F24Z000F = "F24Z000F";
	private static final String F24V000F = "F24V000F";
	private static final String F24M000F = "F24M000F";
	private static final String F24A000F = "F24A000F";
	
	private static final String F24V100F = "F24V100F";
	private static final String F24V200F = "F24V200F";
	private static final String F24V300F = "F24V300F";
	private static final String F24V400F = "F24V400F";
	private static final String F24V500F = "F24V500F";
	private static final String F24V600F = "F24V600F";
	private static final String F24VT00F = "F24VT00F";

	
	/**
	 * These SQL fragments stay empty until prepare fills them, so a query built before that would
	 * read every row of its table. whereId filters on PROGID and is used only by section A;
	 * whereTst filters on PROGTST and is used by all other sections.
	 */
	private String whereTst = "";
	private String whereId = "";
	private String orderBy = "";
	private String orderByTotals = "";

	

	/**
	 * Implemented by the layout enums: each constant gives the Java type and the length of one
	 * field of a record.
	 */
	public interface TableField{
		
		public Class<?> getType();

		public int getLength();
	}
	
	/**
	 * Needs at least one selected row, and the first one supplies both the header number and the
	 * supplier code. A null PROGID becomes the string "null", which BigDecimal rejects with a
	 * NumberFormatException. Example: code ABC and PROGID 7 give the prefix F24_ABC_7.
	 */
	public ManagementF24CreateTextJob(String name,final GridTableViewer originalViewer,final HashSet<SimpleRecord> cp)
	{
		super("I", name, originalViewer, cp);
		progHeader = new BigDecimal(String.valueOf(selection[0].get("F24A000F.PROGID")));
		codicefonitore = String.valueOf(selection[0].get("F24M000F.CDFISFOR"));
		filePrefix = "F24".concat("_").concat(codicefonitore.concat("_").concat(progHeader.toString()));
	}

		
	private boolean insertTypeA(OutputStream os){
		// Unlike the other sections, A is selected by PROGID through whereId rather than PROGTST,
		// and it has no ORDER BY. The empty filler columns and the literal 'A' follow the table's
		// own columns in every row.
		String sql = String.format(new StringBuilder("select A.*, '' AS FILLER01 , '' AS FILLER02, '' AS FILLER03, '' AS FILLER04, 'A' AS FILLER05 from %1$s AS A ").append(whereId).toString(), SqlLibrary.getInstance().getFileLibraryName(F24A000F));
		return insertType(sql, getAType(), os);
	}

	private boolean insertTypeM(OutputStream os){
		String sql = String.format(new StringBuilder("select M.*, '' AS FILLER01 , '' AS FILLER02, '' AS FILLER03, '' AS FILLER04, '' AS FILLER05, '' AS FILLER06, 'A' AS FILLER07 from %1$s AS M ").append(whereTst).toString(), SqlLibrary.getInstance().getFileLibraryName(F24M000F));
		return insertType(sql, getMType(), os);
	}

	private <E extends Enum<E>&TableField> boolean insertTypeV(OutputStream os) {
		// A LinkedHashMap keeps insertion order, which is the order the blocks are written: the
		// start record, then each detail table V1 to V6 followed by its totals, then the closing
		// record. Each SQL string is a key, so the distinct aliases V1T, V2T and so on keep the
		// six queries on F24VT00F from overwriting one another.
		Map<String,Class> mapRecordV = new LinkedHashMap<String, Class>();
		
		String sql = String.format(new StringBuilder("select V.*, '' AS FILLER01 , '' AS FILLER02 from %1$s AS V ").append(whereTst).toString(), SqlLibrary.getInstance().getFileLibraryName(F24V000F));
		mapRecordV.put(sql, getVStartType());
		
		// Detail rows are ordered by PROGID and totals rows by PROGRIGA; the start and closing
		// queries on F24V000F have no ORDER BY.
		sql = String.format(new StringBuilder("select V1.* from %1$s AS V1 ").append(whereTst).append(orderBy).toString(), SqlLibrary.getInstance().getFileLibraryName(F24V100F));
		mapRecordV.put(sql, getV1Type());
		
		// Every totals query reads the same table with the same filter and order; only the alias
		// and the layout enum change from block to block.
		sql = String.format(new StringBuilder("select V1T.* from %1$s AS V1T ").append(whereTst).append(orderByTotals).toString(), SqlLibrary.getInstance().getFileLibraryName(F24VT00F));
		mapRecordV.put(sql, getV1TType());
		
		sql = String.format(new StringBuilder("select V2.* from %1$s AS V2 ").append(whereTst).append(orderBy).toString(), SqlLibrary.getInstance().getFileLibraryName(F24V200F));
		mapRecordV.put(sql, getV2Type());
		
		sql = String.format(new StringBuilder("select V2T.* from %1$s AS V2T ").append(whereTst).append(orderByTotals).toString(), SqlLibrary.getInstance().getFileLibraryName(F24VT00F));
		mapRecordV.put(sql, getV2TType());

		sql = String.format(new StringBuilder("select V3.* from %1$s AS V3 ").append(whereTst).append(orderBy).toString(), SqlLibrary.getInstance().getFileLibraryName(F24V300F));
		mapRecordV.put(sql, getV3Type());
		
		sql = String.format(new StringBuilder("select V3T.* from %1$s AS V3T ").append(whereTst).append(orderByTotals).toString(), SqlLibrary.getInstance().getFileLibraryName(F24VT00F));
		mapRecordV.put(sql, getV3TType());

		sql = String.format(new StringBuilder("select V4.* from %1$s AS V4 ").append(whereTst).append(orderBy).toString(), SqlLibrary.getInstance().getFileLibraryName(F24V400F));
		mapRecordV.put(sql, getV4Type());
		
		sql = String.format(new StringBuilder("select V4T.* from %1$s AS V4T ").append(whereTst).append(orderByTotals).toString(), SqlLibrary.getInstance().getFileLibraryName(F24VT00F));
		mapRecordV.put(sql, getV4TType());

		sql = String.format(new StringBuilder("select V5.* from %1$s AS V5 ").append(whereTst).append(orderBy).toString(), SqlLibrary.getInstance().getFileLibraryName(F24V500F));
		mapRecordV.put(sql, getV5Type());
		
		sql = String.format(new StringBuilder("select V5T.* from %1$s AS V5T ").append(whereTst).append(orderByTotals).toString(), SqlLibrary.getInstance().getFileLibraryName(F24VT00F));
		mapRecordV.put(sql, getV5TType());

		sql = String.format(new StringBuilder("select V6.* from %1$s AS V6 ").append(whereTst).append(orderBy).toString(), SqlLibrary.getInstance().getFileLibraryName(F24V600F));
		mapRecordV.put(sql, getV6Type());
		
		sql = String.format(new StringBuilder("select V6T.*, '' AS FILLER03 from %1$s AS V6T ").append(whereTst).append(orderByTotals).toString(), SqlLibrary.getInstance().getFileLibraryName(F24VT00F));
		mapRecordV.put(sql, getV6TType());


		// The closing record reads the same F24V000F rows as the start record, but with different
		// fillers and the enum from getVFinishType.
		sql = String.format(new StringBuilder("select V7.*, '' AS FILLER04, 'A' AS FILLER05 from %1$s AS V7 ").append(whereTst).toString(), SqlLibrary.getInstance().getFileLibraryName(F24V000F));
		mapRecordV.put(sql, getVFinishType());

		
		// If counting fails, the error is logged and the V section is not written.
		int nRecordFileVT = 0;
		try {
			// The number of totals rows for this header is passed to insertV along with the
			// queries.
			nRecordFileVT = ManagementF24Utils.getNumberRecords("F24VT00F", whereTst);
		} catch (SQLException e) {
			Log.error("Errore in reperimento numero di record dal file VT per scrittura file",e);
			return false;
		}
		return insertV(mapRecordV, os, nRecordFileVT);
		

	}

	private boolean insertTypeZ(OutputStream os) {
		String sql = String.format(new StringBuilder("select Z.*, '' AS FILLER01 , '' AS FILLER02, 'A' AS FILLER03  from %1$s AS Z ").append(whereTst).toString(), SqlLibrary.getInstance().getFileLibraryName(F24Z000F));
		return insertType(sql, getZType(), os);
	}
	
	
	
	
	/**
	 * The layout getters are protected so a subclass can return other enum classes. The six totals
	 * getters all return nested enums of ManagementF24RecordVT, one per detail block (SE, SI, SR,
	 * SM, SN, SA).
	 */
	protected Class getAType()
	{
		return ManagementF24RecordA.ManagementF24RecordAEnum.class;
	}
	
	protected Class getMType()
	{
		return ManagementF24RecordM.ManagementF24RecordMEnum.class;
	}
	
	protected Class getVStartType()
	{
		return ManagementF24RecordV.ManagementF24RecordVEnumStart.class;
	}
	
	protected Class getV1Type()
	{
		return ManagementF24RecordV1.ManagementF24RecordV1Enum.class;
	}
	
	protected Class getV1TType()
	{
		return ManagementF24RecordVT.ManagementF24RecordVTEnumSE.class;
	}
	
	protected Class getV2Type()
	{
		return ManagementF24RecordV2.ManagementF24RecordV2Enum.class;
	}
	
	protected Class getV2TType()
	{
		return ManagementF24RecordVT.ManagementF24RecordVTEnumSI.class;
	}
	
	protected Class getV3Type()
	{
		return ManagementF24RecordV3.ManagementF24RecordV3Enum.class;
	}
	
	protected Class getV3TType()
	{
		return ManagementF24RecordVT.ManagementF24RecordVTEnumSR.class;
	}
	
	
	protected Class getV4Type()
	{
		return ManagementF24RecordV4.ManagementF24RecordV4Enum.class;
	}
	
	protected Class getV4TType()
	{
		return ManagementF24RecordVT.ManagementF24RecordVTEnumSM.class;
	}
	
	protected Class getV5Type()
	{
		return ManagementF24RecordV5.ManagementF24RecordV5Enum.class;
	}
	
	protected Class getV5TType()
	{
		return ManagementF24RecordVT.ManagementF24RecordVTEnumSN.class;
	}
	
	protected Class getV6Type()
	{
		return ManagementF24RecordV6.ManagementF24RecordV6Enum.class;
	}
	
	protected Class getV6TType()
	{
		return ManagementF24RecordVT.ManagementF24RecordVTEnumSA.class;
	}

	
	protected Class getVFinishType()
	{
		return ManagementF24RecordV.ManagementF24RecordVEnumFinish.class;
	}
	
	protected Class getZType()
	{
		return ManagementF24RecordZ.ManagementF24RecordZEnum.class;
	}
	
	@Override
	protected boolean doInsertion(boolean insertedSomething, OutputStream os) {
		insertedSomething = insertedSomething && insertTypeA(os);
		insertedSomething = insertedSomething && insertTypeM(os);
		insertedSomething = insertedSomething && insertTypeV(os);
		insertedSomething = insertedSomething && insertTypeZ(os);
		return insertedSomething;
	}
	
	@Override
	protected IStatus prepare(IProgressMonitor monitor) {
		// Cancellation is checked once, before the fragments are built. Example: a header number
		// of 42 gives " WHERE PROGID = 42" and " WHERE PROGTST = 42".
		if (monitor.isCanceled()) return Status.CANCEL_STATUS;
		
		whereId = new StringBuilder(" WHERE PROGID = ").append(progHeader).toString();
		whereTst = new StringBuilder(" WHERE PROGTST = ").append(progHeader).toString();
		orderBy = " ORDER BY PROGID";
		orderByTotals = " ORDER BY PROGRIGA";
		return Status.OK_STATUS;
	}
	
}
