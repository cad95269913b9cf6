package it.smi.adex.data;

import it.smi.palmax.enums.FilterOperator;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EnumSet;

/**
 * Classa che contiene i DataType possibili nella Grid. 
 * 
 * Quando viene aggiunta una colonna, oltre al Tipo java viene specificato il <code>DateType</code> 
 * associato al alla colonna
 * 
 *
 */
public enum DataType {
	/**
	 * STRING allows every operator, DATE and DECIMAL allow all but Like, and BOOL allows only
	 * EqualTo.
	 */
	STRING(String.class, 
			EnumSet.allOf(FilterOperator.class)), 
	DATE(Date.class, 
			EnumSet.complementOf(EnumSet.of(FilterOperator.Like))),
	DECIMAL(BigDecimal.class, 
			EnumSet.complementOf(EnumSet.of(FilterOperator.Like))),
	BOOL(Boolean.class,
			EnumSet.of(FilterOperator.EqualTo)); 

	private final Class<?> javaClass;
	private final EnumSet<FilterOperator> filters;
	
	private DataType(Class<?> javaClass, EnumSet<FilterOperator> operators) {
		this.javaClass = javaClass;
		filters = operators;
	}
	
	public Class<?> getJavaClass() {
		return javaClass;
	}
	/**
	 * Returns the set held by the constant itself, so a caller's change affects every column of
	 * this type.
	 */
	public EnumSet<FilterOperator> getFilters() {
		return filters;
	}
}
