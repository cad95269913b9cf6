package it.smi.adex.contentproviders.communicationinvoicedata;

import it.smi.adex.contentproviders.generics.GenericsContentProvider;
import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.views.communicationinvoicedata.SummaryVATView;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.jooq.Field;
import org.jooq.SelectConditionStep;
import org.jooq.SelectOrderByStep;
import org.jooq.SelectSelectStep;
import org.jooq.Table;
import org.jooq.impl.Factory;

/**
 * Edits NATUDD on the CGDTD00F rows that match the key given to setFilter. persist then writes
 * those edits, plus the MANU value, back with plain JDBC updates.
 */
public class SummaryVATProvider extends GenericsContentProvider implements IStructuredContentProvider
{
	private final HashSet<SimpleRecord>	modified	= new HashSet<SimpleRecord>();
	private final String				ditta		= "";
	private final String				cliente		= "";
	private final Table<?>				CGDTD;
	private final Table<?>				CGDTC;
	private final String[]				defaultOrder;
	private final Map<String, Field<?>>	calculated;
	private final HashMap<String, Table<?>> tables	= new HashMap<String, Table<?>>();;
	private String updateQuery = null; /* query di modifica Tabella CGDTD00F */
	private String updateQuery1 = null; /* query di modifica Tabella CGDTC00F */
	private String updateQuery2 = null; /* query di modifica Tabella CGDTD00F */
	//
	// Chiave per ricercare il record
	//
	private BigDecimal year;
	private BigDecimal month;
	private String type;
	private BigDecimal prog;
	private String VATRegister;
	private String yearPrefix;
	private BigDecimal operationNumber;
	private BigDecimal canceledDocument;
	
	/**
	 * setFilter must be called before the first reload, because getProviderQuery reads the key
	 * fields.
	 */
	public SummaryVATProvider()
	{
		super(new Metadata());
		SqlLibrary lib = SqlLibrary.getInstance();
		CGDTD = Factory.table(lib.getFileLibraryName("CGDTD00F")).as("CGDTD00F");
		CGDTC = Factory.table(lib.getFileLibraryName("CGDTC00F")).as("CGDTC00F");
		tables.put("CGDTD00F", CGDTD);
		tables.put("CGDTC00F", CGDTC);
		defaultOrder = new String[] { "CGDTD00F.ALIQDD" };
		calculated = new HashMap<String, Field<?>>();
		// STATDD = A seleziona (1), altrimenti nessuna operazione (0)
		calculated.put("CGDTD00F.STATDD", Factory.decode().when(F("CGDTD00F", "STATDD", String.class).equal("A"),Factory.val("1")).otherwise(Factory.val("0")));
		calculated.put("ERRODD", F("CGDTD00F", "ERRODD", String.class));
		
		buildPersistenceQuery();
	}

	/**
	 * Seleziona le righe di CGDTD00F che corrispondono alla chiave impostata con setFilter.
	 */
	@Override
	protected SelectOrderByStep getProviderQuery(SelectSelectStep select)
	{	
		// Any key field left null throws a NullPointerException here. BigDecimal keys are cut down
		// with intValue, so 2023.9 becomes 2023.
		SelectConditionStep s = select.from(CGDTD)
				.where(F(CGDTD.getName(), "ANNODD", Integer.class).eq(Integer.valueOf(year.intValue())))
				.and(F(CGDTD.getName(), "MESEDD", Integer.class).eq(Integer.valueOf(month.intValue())))
				.and(F(CGDTD.getName(), "TPIVDD", String.class).eq(type))
				.and(F(CGDTD.getName(), "PROGDD", Integer.class).eq(Integer.valueOf(prog.intValue())))
				.and(F(CGDTD.getName(), "TPGIDD", String.class).eq(VATRegister))
				.and(F(CGDTD.getName(), "AAPRDD", String.class).eq(yearPrefix))
				.and(F(CGDTD.getName(), "NONPDD", Integer.class).eq(Integer.valueOf(operationNumber.intValue())))
				.and(F(CGDTD.getName(), "ANNUDD", Integer.class).eq(Integer.valueOf(canceledDocument.intValue())));
		return s;
	}

	
	/**
	 * Table names are resolved only once, in the constructor. persist binds the ? placeholders by
	 * position, so the parameter order there must follow each string exactly.
	 */
	private void buildPersistenceQuery()
	{
		//update %1$s set NATUDD = ? WHERE ANNODD = ?  AND MESEDD = ? AND TPIVDD = ? AND PROGDD = ? AND TPGIDD = ? AND AAPRDD = ? AND NONPDD = ? AND ALIQDD = ? AND ANNUDD = ? AND IDRGDD = ?
		updateQuery = String.format("update %1$s set natudd = ? where annodd = ? AND mesedd = ? AND tpivdd = ? AND progdd = ? AND tpgidd = ? AND aaprdd = ? AND nonpdd = ? AND aliqdd = ? AND annudd = ? AND idrgdd = ?",
									SqlLibrary.getInstance().getFileLibraryName("CGDTD00F"));

		//update %1$s set manucc = ? where annocc = ? AND mesecc = ? AND tpivcc = ? AND progcc = ? AND tpgicc = ? AND aaprcc = ? AND nonpcc = ? AND annucc = ?
		updateQuery1 = String.format("update %1$s set manucc = ? where annocc = ? AND mesecc = ? AND tpivcc = ? AND progcc = ? AND tpgicc = ? AND aaprcc = ? AND nonpcc = ? AND annucc = ?",
									SqlLibrary.getInstance().getFileLibraryName("CGDTC00F"));

		//update %1$s set MANUDD = ? WHERE ANNODD = ? AND MESEDD = ? AND TPIVDD = ? AND PROGDD = ? AND TPGIDD = ? AND AAPRDD = ? AND NONPDD = ? AND ALIQDD = ? AND NATUDD = ? AND ANNUDD = ?
		updateQuery2 = String.format("update %1$s set manudd = ? where annodd = ? AND mesedd = ? AND tpivdd = ? AND progdd = ? AND tpgidd = ? AND aaprdd = ? AND nonpdd = ? AND aliqdd = ? AND natudd = ? AND annudd = ?",
									SqlLibrary.getInstance().getFileLibraryName("CGDTD00F"));

	}

	@Override
	public void dispose()
	{

	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
	{
		if (newInput == null)
			return;
		reload();
		// modified is cleared after the reload, so old edits are dropped together with the old
		// rows.
		modified.clear();
	}

	@Override
	protected String getAlias(String tableName)
	{
		return tables.get(tableName).toString();
	}

	@Override
	protected String[] getDefaultOrder()
	{
		return defaultOrder;
	}

	@Override
	protected Map<String, Field<?>> getCalculatedFields()
	{
		return calculated;
	}

	@Override
	public Object[] getElements(Object input)
	{
		return getRecords().toArray();
	}

	@Override
	public boolean isDirty()
	{
		return !modified.isEmpty() ? true : false;
	}

	public void persist()
	{
		if (!isDirty()) return;
		PreparedStatement ps = null;
		
		try {
			//
			// Aggiornamento della natura (NATUDD) per ogni singolo record.
			//
			if (!modified.isEmpty()){
				// update %1$s set natudd = ? where annodd = ? AND mesedd = ? AND tpivdd = ? AND progdd = ? AND tpgidd = ? AND aaprdd = ? AND nonpdd = ? AND aliqdd = ? AND annudd = ? AND idrgdd = ?
				ps = StatementFactory.newPreparedStatement(updateQuery);
				// Each record is written by its own executeUpdate. A failure partway through
				// leaves the records written before it already updated.
				for (SimpleRecord item : modified){
					ps.setString(1, (String) item.get("CGDTD00F.NATUDD"));
					ps.setBigDecimal(2, (BigDecimal) item.get("CGDTD00F.ANNODD"));
					ps.setBigDecimal(3, (BigDecimal) item.get("CGDTD00F.MESEDD"));
					ps.setString(4, (String) item.get("CGDTD00F.TPIVDD"));
					ps.setBigDecimal(5, (BigDecimal) item.get("CGDTD00F.PROGDD"));
					ps.setString(6, (String) item.get("CGDTD00F.TPGIDD"));
					ps.setString(7, (String) item.get("CGDTD00F.AAPRDD"));
					ps.setBigDecimal(8, (BigDecimal) item.get("CGDTD00F.NONPDD"));
					ps.setBigDecimal(9, (BigDecimal) item.get("CGDTD00F.ALIQDD"));
					ps.setBigDecimal(10, (BigDecimal) item.get("CGDTD00F.ANNUDD"));
					ps.setBigDecimal(11, (BigDecimal) item.get("CGDTD00F.IDRGDD"));
					ps.executeUpdate();
				}
				StatementFactory.close(ps);
			}
			//
			// Aggiornamento Tabella CGDTC
			//
			if (!modified.isEmpty())
			{
				//update %1$s set manucc = ? where annocc = ? AND mesecc = ? AND tpivcc = ? AND progcc = ? AND tpgicc = ? AND aaprcc = ? AND nonpcc = ? AND annucc = ?
				ps = StatementFactory.newPreparedStatement(updateQuery1);
				// The CGDTC00F key has no ALIQDD column. Records that share a communication
				// therefore update the same row again, each time with the same value.
				for (SimpleRecord item : modified)
				{
					// Every modified record gets the same SummaryVATView.newManu value, and that
					// value must be set before persist runs.
					ps.setString(1, SummaryVATView.newManu);
					ps.setBigDecimal(2, (BigDecimal) item.get("CGDTD00F.ANNODD"));
					ps.setBigDecimal(3, (BigDecimal) item.get("CGDTD00F.MESEDD"));
					ps.setString(4, (String) item.get("CGDTD00F.TPIVDD"));
					ps.setBigDecimal(5, (BigDecimal) item.get("CGDTD00F.PROGDD"));
					ps.setString(6, (String) item.get("CGDTD00F.TPGIDD"));
					ps.setString(7, (String) item.get("CGDTD00F.AAPRDD"));
					ps.setBigDecimal(8, (BigDecimal) item.get("CGDTD00F.NONPDD"));
					ps.setBigDecimal(9, (BigDecimal) item.get("CGDTD00F.ANNUDD"));
					ps.executeUpdate();
				}
				StatementFactory.close(ps);
			}
			//
			// Aggiornamento Tabella CGDTD
			//
			if (!modified.isEmpty())
			{
				//update %1$s set MANUDD = ? WHERE ANNODD = ? AND MESEDD = ? AND TPIVDD = ? AND PROGDD = ? AND TPGIDD = ? AND AAPRDD = ? AND NONPDD = ? AND ALIQDD = ? AND NATUDD = ? AND ANNUDD = ?
				ps = StatementFactory.newPreparedStatement(updateQuery2);
				// This step filters on NATUDD, which the first step has just rewritten. It must
				// keep running after that step, or rows whose nature changed would not match.
				for (SimpleRecord item : modified)
				{
					ps.setString(1, SummaryVATView.newManu);
					ps.setBigDecimal(2, (BigDecimal) item.get("CGDTD00F.ANNODD"));
					ps.setBigDecimal(3, (BigDecimal) item.get("CGDTD00F.MESEDD"));
					ps.setString(4, (String) item.get("CGDTD00F.TPIVDD"));
					ps.setBigDecimal(5, (BigDecimal) item.get("CGDTD00F.PROGDD"));
					ps.setString(6, (String) item.get("CGDTD00F.TPGIDD"));
					ps.setString(7, (String) item.get("CGDTD00F.AAPRDD"));
					ps.setBigDecimal(8, (BigDecimal) item.get("CGDTD00F.NONPDD"));
					ps.setBigDecimal(9, (BigDecimal) item.get("CGDTD00F.ALIQDD"));
					ps.setString(10, (String) item.get("CGDTD00F.NATUDD"));
					ps.setBigDecimal(11, (BigDecimal) item.get("CGDTD00F.ANNUDD"));
					ps.executeUpdate();
				}
				StatementFactory.close(ps);
				// modified is cleared only here. After an exception isDirty stays true, so the
				// same edits can be sent again.
				modified.clear();
			}
		}
		catch (Exception x)
		{
			// Errors are printed but not rethrown, so the caller can only spot a failure through
			// isDirty.
			x.printStackTrace();
		}
		finally
		{
			StatementFactory.close(ps);
		}
	}

	public HashSet<SimpleRecord> getModified()
	{
		// Returns the live set, so adding or removing entries changes isDirty.
		return modified;
	}

	public boolean isTouched(SimpleRecord record)
	{
		return modified.contains(record) ? true : false;
	}

	public void addModify(SimpleRecord record)
	{
		modified.add(record);
	}

	public void setValue(int index, SimpleRecord item, Object newValue)
	{
		// Niente cambia ?
		if (newValue == null || !newValue.equals(item.get(index)))
		{
			if (!modified.contains(item))
				modified.add(item);
			item.set(index, newValue);
		}
	}
	
	public void setFilter(BigDecimal year, BigDecimal month, String type, BigDecimal prog, String VATRegister, String yearPrefix, BigDecimal operationNumber, BigDecimal canceledDocument)
	{
		this.year = year;
		this.month = month;
		this.type = type;
		this.prog = prog;
		this.VATRegister = VATRegister;
		this.yearPrefix = yearPrefix;
		this.operationNumber = operationNumber;
		this.canceledDocument = canceledDocument;
	}

}
