/*
 * Reads CGIGN rows, ordered by ANNO and TIPODOCU, and exposes five calculated columns, one of
 * which turns POSPRE into a boolean. persist only carries out deletions: each record in the
 * inherited deleted list becomes one DELETE, bound by ANNO and the trimmed TIPODOCU on a single
 * prepared statement. Any error is wrapped, logged and rethrown.
 */
package it.smi.adex.contentproviders.reverseinvoicesintegration;

import static org.jooq.impl.Factory.decode;
import static org.jooq.impl.Factory.val;

import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.views.mapping.AbstractExtensionProvider;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.math.BigDecimal;
import java.sql.PreparedStatement;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;
import org.jooq.Record;
import org.jooq.SelectOrderByStep;
import org.jooq.SelectSelectStep;
import org.jooq.Table;
import org.jooq.impl.Factory;

public class ReverseInvoicesIntegrationNumeratorsExtensionProvider extends AbstractExtensionProvider {

	private static final Logger log = Logger.getLogger(ReverseInvoicesIntegrationNumeratorsExtensionProvider.class);

	private final Table<Record> CGIGN;

	private final String CGIGN00F = "CGIGN00F";

	public ReverseInvoicesIntegrationNumeratorsExtensionProvider() {
		super(new Metadata());
		SqlLibrary lib = SqlLibrary.getInstance();
		this.CGIGN = Factory.table(lib.getFileLibraryName(CGIGN00F)).as(CGIGN00F);

		this.tables.put(CGIGN00F, this.CGIGN);

		this.calculated.put("ANNO", F(CGIGN, "ANNO", BigDecimal.class)); 
		this.calculated.put("TIPODOCU", F(CGIGN, "TIPODOCU", String.class)); 
		this.calculated.put("PREF", F(CGIGN, "PREF", String.class)); 
		this.calculated.put("NRPAR", F(CGIGN, "NRPAR", String.class)); 
		// The CASE maps "S" to true and any other value, null included, to false.
		this.calculated.put("POSPRE", decode().when(F(CGIGN, "POSPRE", String.class).eq("S"), val(true)).otherwise(val(false))); 

		this.defaultOrder = new String[]{ "ANNO", "TIPODOCU" };
	}

	@Override
	protected SelectOrderByStep getProviderQuery(SelectSelectStep select) {
		return select.from(CGIGN);
	}

	protected String getDeleteQuery() {
		StringBuilder sb = new StringBuilder();
		sb.append("DELETE FROM %1$s ");
		sb.append("WHERE ANNO = ? AND TIPODOCU = ?");
		// %1$s becomes the library-qualified CGIGN name; persist binds the two placeholders as
		// ANNO and then TIPODOCU.
		return String.format(sb.toString(), SqlLibrary.getInstance().getFileLibraryName(CGIGN00F));
	}

	@SneakyThrows
	@Override
	public void persist() {
		// Nothing runs unless the provider reports pending changes.
		if (!isDirty()) {
			return;
		}

		try {
			if (!this.deleted.isEmpty()) {
				// One statement is reused for every deleted record and is closed by
				// try-with-resources, even when a delete fails.
				try (PreparedStatement ps = StatementFactory.newPreparedStatement(getDeleteQuery())) {
					for (SimpleRecord item : this.deleted) {
						int i = 0;
						ps.setBigDecimal(++i, (BigDecimal) item.get("ANNO")); 
						// A null TIPODOCU makes trim throw. That error, like any failed delete, is
						// logged and passed on to the caller.
						ps.setString(++i, ((String) item.get("TIPODOCU")).trim()); 

						ps.executeUpdate();
					}
					// Cleared only after every delete succeeds. After a failure the list is kept,
					// rows already deleted stay deleted, and persist throws to the caller.
					this.deleted.clear();
				} catch (Exception e) {
					// Wraps any failure, keeping only the original exception's text in the new
					// message.
					throw new Exception("problema in cancellazione record file "+CGIGN00F+" - anagrafica numeratori: " + e);
				}
			}
		} catch (Exception x) {
			// @SneakyThrows lets this checked Exception leave persist without a throws clause.
			log.error("Errore nel salvataggio dei dati: " + x.getMessage());
			throw x;
		}
	}

	@Override
	protected boolean alreadyExists(SimpleRecord me) {
		return true;
	}
}
