package it.smi.adex.widgets;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;
import java.math.BigDecimal;

import org.junit.Test;

import it.smi.adex.data.DataType;

/** The text typed in a column tracker of a date column, turned into the yyyyMMdd number of the filter. */
public class QueryColumnTrackerTest {

	private static Object filterValue(String typed) throws Exception {
		Method m = QueryColumnTracker.class.getDeclaredMethod("parseFilterString", String.class, DataType.class);
		m.setAccessible(true);
		return m.invoke(null, typed, DataType.DATE);
	}

	@Test
	public void aDateWithATwoOrFourDigitYearFallsInTheRecentCentury() throws Exception {
		assertEquals(new BigDecimal(20240315), filterValue("15/03/24"));
		assertEquals(new BigDecimal(19850701), filterValue("01/07/85"));
		assertEquals(new BigDecimal(20240315), filterValue("15/03/2024"));
		assertEquals(new BigDecimal(20240315), filterValue("150324"));
		assertEquals(new BigDecimal(20240315), filterValue("15032024"));
	}
}
