/*
 * Base for fiscal records that persist themselves: the final save() runs the subclass's saveIt()
 * and turns any failure into a logged Exception. That message says insert or update according to
 * isNew() and names getTable(). Helpers replace nulls with defaults and give today's date as a
 * number.
 */
package it.smi.adex.entity;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.jfree.util.Log;

public abstract class FiscalityEntity {
	
	
	public final void save() throws Exception {
		try {
			saveIt();
		} catch (Exception e) {
			StringBuilder msg = new StringBuilder(String.format("Errore in %s %s ", isNew() ? "Inserimento" : "Aggiornamento", getTable()));
			if (e instanceof SQLException && (((SQLException)e).getLocalizedMessage() != null)) {
				msg.append(((SQLException)e).getLocalizedMessage());
			} else {
				msg.append(e.getMessage());
			}			
			Log.error(msg, e);
			e.printStackTrace();
			throw new Exception(msg.toString());			
		}
	}

	abstract String getTable();
	
	static final SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyyMMdd");

	
	
	String ifNull(String valore) {
		return valore == null ? "" : valore;
	}
	
	BigDecimal ifNull(BigDecimal valore) {
		return valore == null ? BigDecimal.ZERO : valore;
	}
	
	/**
	 * Returns today as a yyyyMMdd number, so stored dates compare numerically.
	 */
	public static BigDecimal getToday() {
		return new BigDecimal(isoDateFormat.format(new Date())); 
	}

	
	abstract void saveIt() throws Exception;

	public abstract boolean isNew();

}
