/*
 * Static helpers that convert between integer yyyyMMdd dates (often held in BigDecimal), Date and
 * timezone-free XMLGregorianCalendar values. They also shift dates by months or days, encode a
 * Blob as Base64 and blank characters outside chosen Unicode blocks. The two shared static
 * formatters are used only under synchronized in TimeStampUtil, while the parsing methods create
 * their own formatter on each call.
 */
package it.smi.adex.utils.ixutils;

import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.xml.bind.DatatypeConverter;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

public class Utils {
	
	/**
	 * Splits one Date into a yyyyMMdd integer and a HHmmssSSS integer. For example, 09:30:00.250
	 * gives 93000250, because parsing drops the leading zero.
	 */
	public static class TimeStampUtil {
		private Date timestamp;
		public TimeStampUtil(Date timeStamp) {
			this.timestamp = timeStamp;
		}
		public Integer getDate(){
			// Locks the shared static formatter, because SimpleDateFormat keeps mutable state and
			// is not thread-safe.
			synchronized (isoDateFormat) {
				return Integer.parseInt(isoDateFormat.format(timestamp));			
			}
		}
		public Integer getTime(){
			synchronized (isoTimeFormat) {
				return Integer.parseInt(isoTimeFormat.format(timestamp));
			}
		}
	}
	
	final static SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyyMMdd"); 
	final static SimpleDateFormat isoTimeFormat = new SimpleDateFormat("HHmmssSSS");
	
	public static XMLGregorianCalendar dateToXMLGregorianCalendar(java.util.Date data) throws DatatypeConfigurationException {
		
		GregorianCalendar c = new GregorianCalendar();
		c.setTime(data);
		// Date a XMLGregorian Calendar
		XMLGregorianCalendar date2 = DatatypeFactory.newInstance().newXMLGregorianCalendar(c);
		// Clearing the timezone makes the XML value print without any offset.
		date2.setTimezone(DatatypeConstants.FIELD_UNDEFINED);
		return date2;
	}
	
	public static Date IntegerToDate(Integer intDate) throws ParseException {
		
		DateFormat df = new SimpleDateFormat("yyyyMMdd");
		
		return df.parse(String.valueOf(intDate));
		
	}
	
	public static Date IntegerToDate(Integer intDate, Integer ora) throws ParseException {
		
		DateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
		
		// l'ora come intero perde gli zeri iniziali (es. 93000 = 09:30:00)
		return df.parse(String.valueOf(intDate).concat(String.format("%06d", ora)));
		
	}

	public static Integer DateToInteger(Date data) throws ParseException {
		
		DateFormat df = new SimpleDateFormat("yyyyMMdd");
		
		return Integer.valueOf(df.format(data));
	}
	
	public static TimeStampUtil getTimeStampUtil(Date data) throws ParseException {
		
		return new TimeStampUtil(data);
		
	}
	
	public static XMLGregorianCalendar BigDecimalToXMLGregorianCalendar(BigDecimal date) throws DatatypeConfigurationException, ParseException {
		
		// Null or a zero date returns null. Any fraction is dropped by intValue before the value
		// is parsed as yyyyMMdd.
		if (date == null) return null;
		if (date.intValue() == 0) return null; 
		
		return dateToXMLGregorianCalendar(Utils.IntegerToDate(Integer.valueOf(date.intValue())));
		
	}
	
	public static String BlobTOBase64(Blob b) throws SQLException {

		// JDBC Blob positions start at 1, so this reads the whole Blob from its first byte.
		byte[] allBytesInBlob = b.getBytes(1, (int) b.length() );

		return DatatypeConverter.printBase64Binary(allBytesInBlob);
			
	}	
	
	public static XMLGregorianCalendar BigDecDataOraToXMLGregorianCalendar(BigDecimal date, BigDecimal ora) throws DatatypeConfigurationException, ParseException {
			
		Date data = Utils.IntegerToDate(Integer.valueOf(date.intValue()), Integer.valueOf(ora.intValue()));
		
		return Utils.dateToXMLGregorianCalendar(data);
			
	}
	
	public static Calendar now() { 
		return Calendar.getInstance (); 
	}
	
	public static XMLGregorianCalendar addMonthX ( java.util.Date data, int i) { 
		// With a null date the shift starts from the current time. On a
		// DatatypeConfigurationException the trace is printed and null is returned.
		Calendar c = Utils.now () ; 
		if (data != null)
			c.setTime(data);	
		// Calendar clamps the day when the target month is shorter: day 31 plus one month into a
		// 30-day month gives day 30.
		c.add (Calendar.MONTH, i) ; 
		try {
			return Utils.dateToXMLGregorianCalendar(c.getTime());
		} catch (DatatypeConfigurationException e) {
			e.printStackTrace();
		}
		return null ; 
	}
	
	public static XMLGregorianCalendar addMonthX ( int i) { 
		return Utils.addMonthX( new java.util.Date(), i) ; 
	}
	
	public static XMLGregorianCalendar addDaysX (int i) { 
		return Utils.addDaysX( new java.util.Date (), i) ; 
	}
	
	public static XMLGregorianCalendar addDaysX ( java.util.Date data, int i) { 
		Calendar c = Utils.now () ; 
		if (data != null)
			c.setTime(data);
		c.add (Calendar.DAY_OF_MONTH, i) ; 
		try {
			return Utils.dateToXMLGregorianCalendar(c.getTime());
		} catch (DatatypeConfigurationException e) {
			e.printStackTrace();
		}
		return null ; 
	}
	
	public static XMLGregorianCalendar addDaysX (BigDecimal data, int i) {
		try {
			// A value that cannot be parsed as yyyyMMdd prints the trace and yields null.
			return Utils.addDaysX( Utils.IntegerToDate( data.intValue() ), i);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return null;	
	}
	
	public static XMLGregorianCalendar addMonthX ( XMLGregorianCalendar data, int i) {
		return Utils.addMonthX( data.toGregorianCalendar().getTime(), i); 
	}


	/**
	 * Matches control characters except tab, line feed and carriage return, which are kept.
	 */
	private  static final String CONTROL_CHARACTER =  "[\\x00-\\x08\\x0b-\\x0c\\x0e-\\x1F]";

	public static String clearNonLatin(Object str) {
		if (str == null) return null;
		if (str instanceof String) {
			// Control characters become spaces first. Then every character outside Basic Latin
			// (U+0000 to U+007F) also becomes a space, so "città" turns into "citt ".
			return ((String)str).replaceAll(Utils.CONTROL_CHARACTER, " ").replaceAll("[^\\p{InBasic_Latin}]", " ");
		}
		return (String)str;
	}

	public static String clearNonLatin1(Object str) {
		if (str == null) return null;
		if (str instanceof String) {
			// Also keeps Latin-1 Supplement, up to U+00FF, so "città" survives while a euro sign
			// becomes a space.
			return ((String)str).replaceAll(Utils.CONTROL_CHARACTER, " ").replaceAll("[^\\p{InBasic_Latin}\\p{InLatin-1Supplement}]", " ");
		}
		return (String)str;
	}
	
}
