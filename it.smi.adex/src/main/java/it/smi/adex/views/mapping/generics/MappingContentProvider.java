/*
 * Tracks the user's edits to mapping records in three sets (inserted, modified, deleted) and
 * writes them to the database with SQL that subclasses supply. setValue compares a new value with
 * column 2 of a record and files the record into a set. isDirty and isTouched read the sets, and
 * inputChanged reloads the records and empties the sets. persist runs the deletes, then the
 * updates, then the inserts, using column 0 as the key and column 2 as the mapped value.
 */
package it.smi.adex.views.mapping.generics;

import it.smi.adex.contentproviders.generics.GenericsContentProvider;
import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.palmax.org.jooq.datasources.TMatrix;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.jooq.Field;
import org.jooq.Table;

public abstract class MappingContentProvider<K extends Enum<K>> 
	extends GenericsContentProvider implements IStructuredContentProvider {
		
	protected Class<K> mapType;

	
	/**
	 * Pending edits, filled by setValue and emptied only by inputChanged.
	 */
	private final HashSet<SimpleRecord> inserted=new HashSet<SimpleRecord>(),deleted=new HashSet<SimpleRecord>(),
			modified=new HashSet<SimpleRecord>();

	private final ArrayList<GridColumn> alGridColumns=new ArrayList<GridColumn>(); 
	protected final HashMap<String, Table<?>> tables = new HashMap<String, Table<?>>();

	protected TMatrix matrix=new TMatrix();

	protected String[] defaultOrder;
	
	protected Map<String,Field<?>> calculated=new HashMap<String,Field<?>>();

	protected abstract String getInsertQuery();
	
	protected abstract String getUpdateQuery();
	
	protected abstract String getDeleteQuery();


	@Override
	protected String getAlias(String tableName) {
		// The name must be a key of tables; otherwise get returns null and toString throws
		// NullPointerException.
		return tables.get(tableName).toString();
	}

	@Override
	protected String[] getDefaultOrder() {
		return defaultOrder;
	}

	@Override
	protected Map<String, Field<?>> getCalculatedFields() {
		return calculated;
	}


	public MappingContentProvider() {
		super(new Metadata());
	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {

		if (newInput == null)
			return;

		// The records are reloaded before the sets are cleared, so edits made against the previous
		// input are dropped rather than persisted.
		reload();
		inserted.clear();
		modified.clear();
		deleted.clear();
	}

	@Override
	public void dispose() {
	}

	@Override
	public Object[] getElements(Object parent) {
		return getRecords().toArray();
	}


	/**
	 * Inserisce una colonna nell'elenco delle colonne alla posizione indicata
	 * @param index
	 * @param element
	 */
	protected void setGridColumns(int index,GridColumn element){
		alGridColumns.add(index, element);
	}


	/**
	 *
	 * @param me
	 * @return true se l'utente ha toccato questo elemento
	 */
	public boolean isTouched(SimpleRecord me)
	{
		if (inserted.contains(me) || deleted.contains(me) || modified.contains(me))
			return true;
		else
			return false;
	}

	/**
	 *
	 * @return true se l'utente ha toccato il contenuto
	 */

	@Override
	public boolean isDirty()
	{

		return !inserted.isEmpty() || !deleted.isEmpty() || !modified.isEmpty();
	}

	/**
	 *
	 * @param me
	 * @param newValue
	 *
	 * Imposta il valore mappato (colonna 2) e aggiorna lo stato di modifica:
	 * il record viene segnato come inserito, modificato o cancellato
	 */
	public void setValue(SimpleRecord me,String newValue)
	{
		// Column 2 holds the mapped value, and an unchanged value leaves every set as it is.
		// newValue must not be null, and the empty string means "no mapping".
		if(newValue.equals(me.get(2))) // uguali
			return;

		// Clearing a mapping added in this session just cancels the insert; clearing any other
		// record queues it for delete.
		if (newValue.toString().isEmpty())
		{
			// New value is empty
			// --------------------
			if (inserted.contains(me))
			{
				inserted.remove(me);
			}
			else
			{
				deleted.add(me);
			}
		}else
		{
			// Example: "" to "A" goes to inserted; "A" to "B" goes to modified unless the record
			// is already in inserted, whose insert will carry "B" anyway. Column 2 is assumed to
			// be a String.
			if ( ((String)me.get(2)).equals(""))
			{
				inserted.add(me);
			}
			else if (!inserted.contains(me))
			{
				modified.add(me);
			}
		}
		// The value is written only after the checks above, because they must read the old value.
		me.set(2,newValue);
	}


	public void persist() {
		if (!isDirty())
			return;
		// ps is reused by all three blocks, and the finally block closes whichever statement was
		// assigned last, including one left open by an exception.
		PreparedStatement ps = null;
		try {
			if (!deleted.isEmpty()) {
				ps = StatementFactory.newPreparedStatement(getDeleteQuery());
				for (SimpleRecord me : deleted) {
					// The delete query takes a single parameter: the key from column 0.
					ps.setString(1, (String)me.get(0));
					ps.executeUpdate();
				}
				StatementFactory.close(new Statement[]{ps});
			}
			
			if (!modified.isEmpty()) {
				ps = StatementFactory.newPreparedStatement(getUpdateQuery());
				for (SimpleRecord me : modified) {
					// The update binds the new value first and the key second, so the subclass
					// query must order its parameters the same way.
					ps.setString(1, (String)me.get(2));
					ps.setString(2, (String)me.get(0));
					ps.executeUpdate();
				}
				StatementFactory.close(new Statement[]{ps});
			}
			
			if (!inserted.isEmpty()) {
				ps = StatementFactory.newPreparedStatement(getInsertQuery());
				for (SimpleRecord me : inserted) {
					// The insert binds the key first and the value second.
					ps.setString(1, (String)me.get(0));
					ps.setString(2, (String)me.get(2));
					ps.executeUpdate();
				}
				StatementFactory.close(new Statement[]{ps});
				return;
			}

		}catch (Exception x){
			x.printStackTrace();
			// Any failure is rethrown unchecked, and the three sets are left as they were.
			throw new RuntimeException(x);
		} finally {
			StatementFactory.close(new Statement[]{ps});
		}
	}
}
