// Stand-in for the maker's enums library: the column filter operators.
package it.smi.palmax.enums;

public enum FilterOperator {
	EqualTo, GreaterThan, LessThan, DifferentFrom, LessOrEqualTo, GreaterOrEqualTo, Like, Between, InSet
}
