// Stand-in for the maker's jOOQ helpers: the join conditions between pairs of tables, registered once and read in either order.
package it.smi.palmax.org.jooq.datasources;

import java.util.HashMap;
import java.util.Map;

import org.jooq.Condition;
import org.jooq.Field;
import org.jooq.Table;
import org.jooq.impl.Factory;

public class TMatrix {
	private final Map<String, Condition> conditions = new HashMap<>();

	/** Registers t1.col1 = t2.col2; a column that is already an expression is used as it is. Repeated pairs are AND-combined. */
	public void addEqual(Table<?> t1, String col1, Table<?> t2, String col2) {
		Condition c = field(t1, col1).equal(field(t2, col2));
		conditions.merge(key(t1, t2), c, Condition::and);
	}

	/** The condition between the two tables, whichever order they were registered in. */
	public Condition get(Table<?> a, Table<?> b) {
		Condition c = conditions.get(key(a, b));
		Condition r = conditions.get(key(b, a));
		if (c == null)
			return r == null ? Factory.trueCondition() : r;
		return r == null || a.toString().equals(b.toString()) ? c : c.and(r);
	}

	private static String key(Table<?> a, Table<?> b) {
		return a + "\u0000" + b;
	}

	private static Field<Object> field(Table<?> t, String col) {
		return col.matches("[A-Za-z0-9_#$@]+") ? Factory.field(t.toString() + "." + col) : Factory.field(col);
	}
}
