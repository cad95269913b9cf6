/*
 * Builds a DB2 select from the column metadata, the subclass's FROM/join part, and the current
 * filters and sorters, then pages the rows through one open PreparedStatement/ResultSet into a
 * growing record list. reload() closes any open cursor, builds the query and loads the first page.
 * Each fetch() then pulls the next page, overwriting placeholder slots before appending. While
 * more rows remain, the list is padded with the metadata's single fake record, and at end of data
 * the trailing padding is removed. Select columns are aliased "F" plus the metadata column index,
 * and both the ordering and the result reading depend on that scheme. Filters and sorters can be
 * snapshotted and restored.
 */
package it.smi.adex.contentproviders.generics;

import it.smi.adex.data.ColumnMetadata;
import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.utils.UIUtils;
import it.smi.adex.widgets.QueryColumnTracker;
import it.smi.palmax.enums.FilterOperator;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;

import org.jooq.Condition;
import org.jooq.Field;
import org.jooq.Record;
import org.jooq.SQLDialect;
import org.jooq.Select;
import org.jooq.SelectLimitStep;
import org.jooq.SelectOrderByStep;
import org.jooq.SelectSelectStep;
import org.jooq.SelectWhereStep;
import org.jooq.SortField;
import org.jooq.Table;
import org.jooq.impl.Factory;

public abstract class GenericsContentProvider {

	private final Metadata metadata;
    private int recordCount;
    private boolean distinct=false;
    protected boolean isEof=false;
    private final boolean fetchAll=false;
    private int lastLoadedRecord=0;
    private final Integer normalPageSize=60;
    protected final Integer pageSize=normalPageSize;
    protected final ArrayList<SimpleRecord> data = new ArrayList<SimpleRecord>();
    private final boolean oldAs400=true;
    /**
     * Set by reload and read by fetchPageRecords when it opens the cursor, so reload must run
     * before paging starts.
     */
    private SelectLimitStep currentQuery=null;
    private HashMap<String,ColumnFilter> filters=new HashMap<String,ColumnFilter>();
    /**
     * The LinkedHashMap keeps insertion order, so getOrdering applies user sorters in the order
     * they were added.
     */
    private HashMap<String,ColumnSort> sorters=new LinkedHashMap<String,ColumnSort>();
    /**
     * Snapshot slots: index 0 holds the filters map and index 1 the sorters map, written by
     * pushFiltersSorters and consumed by rollbackFiltersSorters.
     */
    private final Object[] cloneFiltersSorters={new  HashMap<String,ColumnFilter>(),new LinkedHashMap<String,ColumnSort>()};
    private final ArrayList<SimpleRecord> records=new ArrayList<SimpleRecord>();
    protected final Factory factory=new Factory(SQLDialect.DB2);
    /**
     * The cursor stays open across pages so that each fetch continues where the last stopped;
     * reload and terminate close it.
     */
    private PreparedStatement ps;
    private ResultSet rs;
    private boolean largePageRecordCount;
    private static Object[] emptyDefaultOrder=new String[0];
    protected abstract String getAlias(String table);
    protected abstract SelectOrderByStep getProviderQuery(SelectSelectStep q);
    protected abstract String[] getDefaultOrder();
    protected abstract Map<String,Field<?>> getCalculatedFields();
    abstract public Object[] getElements(Object inputElement);
    abstract public boolean isDirty();

    public GenericsContentProvider(Metadata metadata) {
		this.metadata=metadata;
	}

	/**
	 * values holds the operand(s): element 0 for single-value operators, two elements for a
	 * Between range, and any number for InSet.
	 */
	public static class ColumnFilter{
    	private final String fullFieldName;
    	private final FilterOperator oper;
    	private final Object[] values;
		public ColumnFilter(String fullFieldName, FilterOperator oper, Object[] values) {
			super();
			this.fullFieldName = fullFieldName;
			this.oper = oper;
			this.values = values;
		}
		public String getFullFieldName() {
			return fullFieldName;
		}
		public FilterOperator getOper() {
			return oper;
		}
		public Object[] getValues() {
			return values;
		}
    }

    /**
     * getOrdering reads only the name and the direction; breakField is just stored here.
     */
    public static class ColumnSort{
    	private String fullFieldName;
    	private boolean isAscendent;
		private boolean breakField;
		public ColumnSort(String fullFieldName, boolean isAscendent,boolean breakField) {
			super();
			this.fullFieldName = fullFieldName;
			this.isAscendent = isAscendent;
			this.breakField=breakField;
		}
		public String getFullFieldName() {
			return fullFieldName;
		}
		public void setFullFieldName(String fullFieldName) {
			this.fullFieldName = fullFieldName;
		}
		public boolean isAscendent() {
			return isAscendent;
		}
		public void setAscendent(boolean isAscendent) {
			this.isAscendent = isAscendent;
		}
		public boolean isBreakField() {
			return breakField;
		}
		public void setBreakField(boolean breakField) {
			this.breakField = breakField;
		}
    }

	public void fetch(){
		data.clear();
		int tempLastLoadRecord = lastLoadedRecord;
		int tempSize = records.size();
		fetchPageRecords();
    	int count=0;
    	// Example: the first page after reload gives tempSize 0, so all 60 rows are appended. On
    	// the next call tempLast=60 and tempSize=72, so rows overwrite slots 60..71 (12
    	// placeholders) and the other 48 are appended.
    	for(int i=tempLastLoadRecord;i<tempSize && count<data.size();i++,count++){
    		records.set(i,data.get(count));
    	}
    	for(;count<data.size();count++)
    		records.add(data.get(count));
    	if(isEof == false) {
    		// pad with placeholder records while more data is available
    		int newCount=lastLoadedRecord*6/5;
        	// Integer arithmetic: 60 loaded rows give 72 slots, 120 give 144, keeping the list
        	// about a fifth ahead of real data.
        	while(records.size()<newCount)
        		records.add(metadata.getFakeRecord());
    	} else {
    		ListIterator<SimpleRecord> it = records.listIterator(records.size());
    		// Placeholders are matched by identity with the metadata's single fake record, and
    		// removal stops at the first real record from the end.
    		while(it.hasPrevious() && it.previous() == metadata.getFakeRecord()) {
    			it.remove();
    		}
    	}
	}

	/**
	 * Exceptions are printed and swallowed, which leaves records cleared and whatever state was
	 * reached.
	 */
	protected final void reload() {
		try {
			records.clear();
			data.ensureCapacity(pageSize);
			lastLoadedRecord=0;
			if(ps!=null) {
				StatementFactory.close(rs,ps);
				ps=null;
				rs=null;
			}
			currentQuery=(SelectLimitStep) buildQuery();
			System.out.println(currentQuery.getSQL(true));
			// isEof must be reset before fetch, since fetchPageRecords returns immediately while
			// it is true.
			isEof = false;
			fetch();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The subclass supplies FROM/joins via getProviderQuery. Filters become conditions that jOOQ's
	 * where(Collection) joins with AND. The cast to SelectWhereStep requires the provider's step
	 * to accept a WHERE clause.
	 */
	protected final Select<Record> buildQuery(){
		LinkedHashMap<String, Field<?>> lhmf=createFieldAliases();
		SelectSelectStep select = distinct ? factory.selectDistinct(lhmf.values()) : factory.select(lhmf.values());
		SelectOrderByStep s = getProviderQuery(select);
		s.orderBy(getOrdering(lhmf));
		ArrayList<Condition> criteria=new ArrayList<Condition>();
		for(Map.Entry<String, ColumnFilter> entry:filters.entrySet()) {
			ColumnFilter f=entry.getValue();
			String left=f.fullFieldName;
			Object[] rightValue=f.values;
			Condition predicate=null;
			Field cb=getCalculatedFields().get(left);
			if(cb==null){
				// Filter names are "table.column"; the table part is mapped through getAlias, and
				// calculated fields take precedence.
				String []ss=left.split("\\.");
				cb=f.oper!=FilterOperator.Like ? Factory.field(getAlias(ss[0])+"."+ss[1]) : Factory.field(getAlias(ss[0])+"."+ss[1],String.class);
			}
			switch(f.oper) {
			case EqualTo:predicate=cb.equal(rightValue[0]);break;
			case GreaterThan:predicate=cb.greaterThan(rightValue[0]);break;
			case LessThan:predicate=cb.lessThan(rightValue[0]);break;
			case DifferentFrom:predicate=cb.notEqual(rightValue[0]);break;
			case LessOrEqualTo:predicate=cb.lessOrEqual(rightValue[0]);break;
			case GreaterOrEqualTo:predicate=cb.greaterOrEqual(rightValue[0]);break;
			// Both sides are upper-cased, so Like matches without regard to case; the field was
			// typed as String above for this.
			case Like:predicate=cb.upper().like(Factory.val(rightValue[0].toString().toUpperCase(),String.class));break;
			// A two-element array becomes BETWEEN; any other length falls back to IN over all
			// values.
			case Between: if (rightValue.length == 2) {
							predicate=cb.between(rightValue[0],rightValue[1]);
						} else {
							predicate=cb.in(rightValue);
						}
						break;
			case InSet: predicate=cb.in(rightValue);
			}
			criteria.add(predicate);
		}
		if(!criteria.isEmpty())
			s=((SelectWhereStep)s).where(criteria);
		return s;
	}

	/**
	 * Re-reads one record in place by matching every identity column. The record is left untouched
	 * when there are none, and only the first returned row is used. A separate statement is used,
	 * closed by try-with-resources, so the paging cursor is not disturbed.
	 */
	public final void refreshRecordData(SimpleRecord sr){
		LinkedHashMap<String, Field<?>> lhmf=createFieldAliases();
		SelectSelectStep select = factory.select(lhmf.values());
		SelectOrderByStep s = getProviderQuery(select);
		List<ColumnMetadata> ic = sr.getMetadata().getIdentityColumns();
		if(ic.isEmpty()) {
			return;
		}
		ArrayList<Condition> criteria=new ArrayList<Condition>();
		for(ColumnMetadata cm:ic){
			String left = cm.getFullFieldName();
			Condition predicate=null;
			Field cb=getCalculatedFields().get(left);
			if(cb==null){
				String []ss=left.split("\\.");
				cb = Factory.field(getAlias(ss[0])+"."+ss[1]);
			}
			Object obj = sr.get(cm.getFullFieldName());
			// Converts values back to their database form, the reverse of setColumnData: strings
			// are right-trimmed, dates become a BigDecimal, and booleans become "1"/"0".
			if(obj!=null)
				switch(cm.getDataType()){
				case STRING:{obj=obj.toString().replaceAll("\\s+$", "");break;}
				case DATE:{obj=UIUtils.fromNotNullDateToBigDecimal((Date)obj);break;}
				case BOOL:{obj=((Boolean)obj)?"1":"0";break;}
				}
			predicate=cb.equal(obj);
			criteria.add(predicate);
		}
		if(!criteria.isEmpty())
			s=((SelectWhereStep)s).where(criteria);
		try (PreparedStatement ps=StatementFactory.newReadOnlyPreparedStatement(s.getSQL(true));
				ResultSet rs = ps.executeQuery();) {
			if(rs.next()){
				int count = 0;
				for(int j=0;j<sr.getMetadata().getColumnsCount();j++)
					count = setColumnData(sr,rs,j,count);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Keys are full field names in metadata order, which is also the select-column order that
	 * setColumnData relies on. Non-loadable columns are skipped, so aliases can have gaps, e.g.
	 * F0, F2.
	 */
	private LinkedHashMap<String,Field<?>> createFieldAliases(){
		LinkedHashMap<String,Field<?>> lhmf=new LinkedHashMap<String,Field<?>>();
		Map<String,Field<?>> calculated=getCalculatedFields();
		for(int j=0,n=metadata.getColumns().size();j<n;j++){
			ColumnMetadata cm=metadata.getColumns().get(j);
			if(cm.isLoadable()){
				String name=cm.getFullFieldName();
				Field<?> f=calculated.get(name);
				if(f==null && name.contains(".")){
					String[] ss=name.split("\\.");
					f=Factory.field(getAlias(ss[0])+"."+ss[1]);
				}
				f=f.as("F"+j);
				lhmf.put(name,f);
			}
		}
		return lhmf;
	}

	/**
	 * User sorters come first. Each used field is then dropped from fieldPosition so that the
	 * default order cannot repeat it. Only fields present among the loaded columns can be sorted.
	 */
	private List<SortField<?>> getOrdering(LinkedHashMap<String, Field<?>> fields){
		ArrayList<SortField<?>> sortFields=new ArrayList<SortField<?>>();
	    HashMap<String, Integer> fieldPosition = new HashMap<String, Integer>(fields.size());
		for (Iterator<String> it = fields.keySet().iterator();it.hasNext();){
			String key = it.next();
			// Recovers the metadata index from the alias by stripping the leading "F", e.g. F12
			// gives 12.
			fieldPosition.put(key,Integer.valueOf(fields.get(key).getName().substring(1)));
		}

		for(Map.Entry<String, ColumnSort> entry:sorters.entrySet()){
			ColumnSort f=entry.getValue();
			String name=f.fullFieldName;
			Integer index=fieldPosition.get(name);
			if(index!=null) {
				Field<?> F=Factory.field("F"+index.toString());
				sortFields.add(f.isAscendent() ? F.asc() : F.desc());
			    fieldPosition.remove(name);
			}
		}

		// pairs of (field name, ascending flag)
		Object [] orderPairs=getDefaultOrder2();
		// A non-empty pair list replaces getDefaultOrder entirely. Entries must alternate a String
		// and a Boolean, or the casts fail.
		if(orderPairs.length>0){
			for(int i=0;i<orderPairs.length;){
				String sdo=(String)orderPairs[i++];
				boolean asc=(Boolean)orderPairs[i++];
				Integer index=fieldPosition.get(sdo);
				if(index!=null) {
					Field<Object>F=Factory.field("F"+index.toString());
					sortFields.add(asc ? F.asc() : F.desc());
					fieldPosition.remove(sdo);
				}
			}
			return sortFields;
		}

		// Fallback default fields are always ascending.
		for(String sdo:getDefaultOrder()){
			Integer index=fieldPosition.get(sdo);
			if(index!=null) {
				sortFields.add(Factory.field("F"+index.toString()).asc());
			    fieldPosition.remove(sdo);
			}
		}

		return sortFields;
	}

	/**
	 * Subclasses return (name, Boolean ascending) pairs to choose directions; the empty array
	 * selects getDefaultOrder.
	 */
	protected Object [] getDefaultOrder2() {
		return emptyDefaultOrder;
	}

	/**
	 * Returns false only when already at end of data. Errors mark end of data instead of
	 * propagating.
	 */
	public boolean fetchPageRecords() {
		if(isEof)
			return false;
		int page = pageSize;

		Select<Record> query=null;
		query=(Select<Record>) currentQuery;
		try {
			int colsNumber=metadata.getColumns().size();
			if(ps==null){
				// The cursor is opened only on the first page after reload, from the query's SQL
				// text.
				ps=StatementFactory.newReadOnlyPreparedStatement(query.toString());
				rs=ps.executeQuery();
			}
			data.clear();
			for(int recordsLetti=0;rs.next();) {
				SimpleRecord record=new SimpleRecord(metadata);
				for(int j=0,count=0;j<metadata.getColumnsCount();j++)
					count = setColumnData(record, rs, j, count);
				data.add(record);
				if(++recordsLetti>=page)
					break;
			}
			lastLoadedRecord += data.size();
			// A short page means end of data. If exactly 60 rows remain, the page is full, and the
			// next call reads 0 rows and only then sets isEof.
			if(data.size()<page) {
				isEof=true;
				recordCount=lastLoadedRecord;
			}
			return true;
		} catch (Exception x) {
			x.printStackTrace();
			isEof=true;
			recordCount=lastLoadedRecord;
		}
		return true;
	}

	/**
	 * count is the 1-based JDBC column last read. Non-loadable columns take their ifNull value
	 * without consuming a result column, keeping positions aligned. Example: with column 1
	 * non-loadable, j=0 reads result column 1, j=1 uses ifNull and j=2 reads result column 2.
	 */
	private int setColumnData(SimpleRecord record, ResultSet rs, int columnIndex, int count) throws SQLException {
		ColumnMetadata cm = metadata.get(columnIndex);

		if(!cm.isLoadable()){
			record.set(columnIndex,cm.getIfNull());
			return count;
		}

		count++;
		Object obj= rs.getObject(count);
		if(obj!=null){
			switch(cm.getDataType()){
			case STRING:{obj=obj.toString().replaceAll("\\s+$","");break;}
			case DATE:{obj=getDate(obj);break;}
			// Only the text "1" becomes true; every other non-null value is false.
			case BOOL:{obj="1".equals(obj.toString());break;}
			}
		}else{
			obj=cm.getIfNull();
		}
		record.set(columnIndex,obj);
		return count;
	}

	/**
	 * Helpers for subclasses building their queries: the qualifier comes from getAlias, or from
	 * the Table's string form in the static variants.
	 */
	protected final Field<?> F(String table,String name) {
		return Factory.field(getAlias(table)+"."+name);
	}

	protected final <T> Field<T> F(String table,String name, Class<T> clazz) {
		return Factory.field(getAlias(table)+"."+name, clazz);
	}

	protected final static <T> Field<T> F(Table<Record> table,String name, Class<T> clazz) {
		return Factory.field(table.toString()+"."+name, clazz);
	}

	protected final static Field<Object> F(Table<Record> table,String name) {
		return Factory.field(table.toString()+"."+name);
	}

	public boolean isFakeRecord(SimpleRecord object) {
		if(metadata.getFakeRecord()==object)
			return true;
		return false;
	}

	/**
	 * An index past the end is not treated as a placeholder.
	 */
	public boolean isFakeRecord(int n) {
		if(n>=records.size())
			return false;
		if(metadata.getFakeRecord()==records.get(n))
			return true;
		return false;
	}

	/**
	 * Numeric zero stands for no date and gives null. Other values are parsed from their string
	 * form, and parse failures are printed and also give null.
	 */
	private static Date getDate(Object value) {
		Date date = null;
		try {
			if(BigDecimal.ZERO.equals(value))
				return null;
			date=QueryColumnTracker.iso8DateFormat.parse(value.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return date;
	}

	/**
	 * One filter per field: a new one replaces the old and the previous one is returned. Changes
	 * only affect the next buildQuery.
	 */
	public ColumnFilter addFilter(ColumnFilter cf){
		return filters.put(cf.fullFieldName, cf);
	}

	public ColumnFilter getFilter(String fullfieldname){
		return filters.get(fullfieldname);
	}

	public boolean removeFilter(String fullFieldName){
		if(filters.remove(fullFieldName)!=null)
			return true;
		return false;
	}

	public void removeAllFilters(){
		filters.clear();
	}

	protected final ArrayList<SimpleRecord> getRecords(){
		return records;
	}

	/**
	 * Counts list slots, placeholders included, not the recordCount field.
	 */
	public int getRecordCount(){
		return records.size();
	}

	public ColumnSort addSorter(ColumnSort cs){
		return sorters.put(cs.fullFieldName, cs);
	}

	public ColumnSort getSorter(String fullfieldname){
		return sorters.get(fullfieldname);
	}

	public boolean removeSorter(String fullFieldName){
		if(sorters.remove(fullFieldName)!=null)
			return true;
		return false;
	}

	public void pushFiltersSorters(){
		// The snapshots are copies of the maps that share the same filter and sorter objects.
		cloneFiltersSorters[0] = filters.clone();
		cloneFiltersSorters[1] = sorters.clone();
	}

	/**
	 * Discards the snapshots, so a later rollback installs empty maps.
	 */
	public void popFiltersSorters(){
		((HashMap)cloneFiltersSorters[0]).clear();
		((HashMap)cloneFiltersSorters[1]).clear();
	}

	/**
	 * The snapshot maps become the live ones, and fresh empty slots replace them.
	 */
	public void rollbackFiltersSorters(){
		filters=(HashMap<String, ColumnFilter>) cloneFiltersSorters[0];
		cloneFiltersSorters[0]=new HashMap<String,ColumnFilter>();
		sorters=(HashMap<String, ColumnSort>) cloneFiltersSorters[1];
		cloneFiltersSorters[1]=new LinkedHashMap<String,ColumnSort>();
	}

	public final SimpleRecord findEqualRecord(SimpleRecord test){
		return findEqualRecord(test, false, 0);
	}

	/**
	 * Scans from start up to the first placeholder. When fetch is allowed and data remains, it
	 * loads a page and resumes at that placeholder's position, which now holds real rows.
	 */
	public final SimpleRecord findEqualRecord(SimpleRecord test,boolean fetch,int start){
		int nextStartPos = records.size() - 1;
		for(int i=start;i<records.size();i++){
			SimpleRecord rec = records.get(i);
			if(isFakeRecord(rec)) {
				nextStartPos = i;
				break;
			}
			if(metadata.areRecordsEqual(rec, test))
				return rec;
		}
		if(fetch && !isEof) {
			fetch();
			if(records.size()>nextStartPos)
				return findEqualRecord(test,true,nextStartPos);
		}
		return null;
	}

	public final int countEqualRecord(SimpleRecord test){
		return countEqualRecord(test, false, 0);
	}

	/**
	 * Uses the same page-and-resume scheme as findEqualRecord, adding the counts of each pass.
	 */
	public final int countEqualRecord(SimpleRecord test,boolean fetch,int start){
		int count=0;
		int nextStartPos = records.size() - 1;
		for(int i=start;i<records.size();i++){
			SimpleRecord rec = records.get(i);
			if(isFakeRecord(rec)) {
				nextStartPos = i;
				break;
			}
			if(metadata.areRecordsEqual(rec, test))
				count++;
		}
		if(fetch && !isEof) {
			fetch();
			if(records.size()>nextStartPos)
				return count + countEqualRecord(test,true,nextStartPos);
		}
		return count;
	}

	/**
	 * Compares a single column by Objects.equals, so a null searchValue matches null cells.
	 */
	public final SimpleRecord findEqualRecord(int colIndex, Object searchValue,boolean fetch,int start){
		int nextStartPos = records.size() - 1;
		for(int i=start;i<records.size();i++){
			SimpleRecord rec = records.get(i);
			if(isFakeRecord(rec)) {
				nextStartPos = i;
				break;
			}
			if(Objects.equals(rec.get(colIndex),searchValue))
				return rec;
		}
		if(fetch && !isEof) {
			fetch();
			if(records.size()>nextStartPos)
				return findEqualRecord(colIndex,searchValue,true,nextStartPos);
		}
		return null;
	}

	public Metadata getMetadata() {
		return metadata;
	}

	protected void setDistinct(boolean distinct){
		this.distinct=distinct;
	}

	public boolean isDistinct() {
		return distinct;
	}

	/**
	 * Releases the open cursor. Errors are printed, not thrown.
	 */
	protected void terminate(){
		try{
			if(ps!=null) {
				StatementFactory.close(rs,ps);
				ps=null;
				rs=null;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public boolean isEof() {
		return isEof;
	}

	public void setLargePageRecordCount(boolean largePageRecord) {
		this.largePageRecordCount=largePageRecord;
	}

	public boolean isLargePageRecordCount() {
		return largePageRecordCount;
	}

	/**
	 * Keeps fetching pages until the slot holds a real record or data ends. Placeholders and
	 * positions past the end give null.
	 */
	public SimpleRecord getRecord(int recNo) {
		if(records==null)
			return null;
		SimpleRecord record=null;
		if(recNo>-1 && (!isEof() || recNo<records.size())){
			while(!isEof() && (recNo>=records.size() || isFakeRecord(recNo)))
				fetch();
		}
		if(recNo<records.size())
			record=records.get(recNo);
		if(record==null || isFakeRecord(record))
			record=null;
		return record;
	}

	/**
	 * Each call returns a new DB2 factory, separate from the instance field.
	 */
	public static Factory getFactory() {
		return new Factory(SQLDialect.DB2);
	}

}
