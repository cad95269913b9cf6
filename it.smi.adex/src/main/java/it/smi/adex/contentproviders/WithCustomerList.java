/*
 * Contract for providers that return a stream of jOOQ records for channel updates, possibly
 * throwing SQLException.
 */
package it.smi.adex.contentproviders;

import java.sql.SQLException;
import java.util.stream.Stream;

import org.jooq.Record;

public interface WithCustomerList {
	
	public Stream<Record> getCustomerListForUpdateChannel() throws SQLException;

}
