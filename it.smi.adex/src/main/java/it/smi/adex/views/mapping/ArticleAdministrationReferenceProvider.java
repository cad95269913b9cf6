/*
 * Edits, for one article, an administration reference per customer stored in the extension table
 * FTPA455F. The read query lists CGPCO00F accounts flagged as customers, inner-joined to CGANA00F,
 * and left-joins the extension row for that customer, the shared company value and the selected
 * article. Customers with no such row still appear, with FOUND 0 and an empty reference.
 * setArticle must run before loading or saving, because the query and persist both bind the stored
 * article. persist writes the inherited pending delete, update and insert sets with plain JDBC
 * statements.
 */
package it.smi.adex.views.mapping;

import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.sql.PreparedStatement;
import java.util.HashMap;

import org.apache.log4j.Logger;
import org.jooq.Field;
import org.jooq.Record;
import org.jooq.SelectOrderByStep;
import org.jooq.SelectSelectStep;
import org.jooq.Table;
import org.jooq.impl.Factory;

public class ArticleAdministrationReferenceProvider extends
		AbstractExtensionProvider {
	/**
	 * Value of CLFOCP that keeps only customer accounts in the where clause.
	 */
	private static final String CUSTOMER = "C";
	private static final Logger log = Logger
			.getLogger(ArticleAdministrationReferenceProvider.class);

	private static final String extensionTableName = "FTPA455F";
	private final Table<Record> CGPCO;
	private final Table<Record> FTPA4;

	private final Table<Record> CGANA;
	/**
	 * Library-qualified table name used only in the hand-written insert, update and delete texts;
	 * the read query uses the jOOQ alias FTPA4 instead.
	 */
	private String extensionTable = SqlLibrary.getInstance()
			.getFileLibraryName(extensionTableName);
	private String articolo;

	/**
	 * Company key bound as CDDITTA in both the join and each write; being static, it is shared by
	 * all instances.
	 */
	private static String ditta = "";

	public ArticleAdministrationReferenceProvider() {

		super(new Metadata());
		SqlLibrary lib = SqlLibrary.getInstance();
		// aliased tables for this query
		CGPCO = Factory.table(lib.getFileLibraryName("CGPCO00F")).as("CGPCO00F");
		CGANA = Factory.table(lib.getFileLibraryName("CGANA00F")).as(
				"CGANA00F");
		FTPA4 = Factory.table(lib.getFileLibraryName(extensionTableName)).as(
				extensionTableName);

		tables.put("CGPCO00F", CGPCO);
		tables.put(extensionTableName, FTPA4);
		tables.put("CGANA00F", CGANA);

		// CGANA00F is inner-joined, so an account with no matching CONTCA is dropped, while the
		// extension table is only outer-joined.
		matrix.addEqual(CGPCO, "CONTCP", CGANA, "CONTCA");
		matrix.addEqual(CGPCO, "CONTCP", FTPA4, "CODCLI");

		defaultOrder = new String[] { "CGPCO00F.CONTCP" };

		calculated = new HashMap<String, Field<?>>();
		// Coalescing to an empty string gives customers with no extension row a blank, editable
		// reference instead of null.
		calculated.put(extensionTableName + ".RIFAMMIN",
				Factory.coalesce(F(FTPA4, "RIFAMMIN", String.class), new Field[] { Factory.val("") }));
		// FOUND is 1 when the outer join matched an extension row and 0 otherwise; alreadyExists
		// reads it back, so the key must stay FOUND.
		calculated.put("FOUND", Factory.decode()
				.when(F(FTPA4, "CDARTIC", String.class).isNull(), Factory.val(0))
				.otherwise(Factory.val(1)));
	}

	@Override
	protected SelectOrderByStep getProviderQuery(SelectSelectStep select) {

		// Article and company tests sit in the ON clause, not WHERE, so customers with no
		// reference for this article survive the left join.
		return select
				.from(CGPCO).join(CGANA).on(matrix.get(CGPCO, CGANA))
				.leftOuterJoin(
						FTPA4)
				.on(matrix.get(CGPCO, FTPA4).and(
						F(FTPA4, "CDDITTA", String.class)
								.eq(ditta)).and(
						F(FTPA4, "CDARTIC", String.class).eq(articolo)))
				.where(Factory.field("CLFOCP", String.class).eq(
						Factory.val(CUSTOMER)));
	}

	/**
	 * Parameters are company, article, customer, reference, and persist binds them in that order.
	 */
	protected String getInsertQuery() {

		return String
				.format("insert into %1$s (CDDITTA, CDARTIC, CODCLI, RIFAMMIN) values (?, ?, ?, ?)",
						extensionTable);
	}

	protected String getDeleteQuery() {

		return String
				.format("delete from %1$s where CDDITTA = ? AND CDARTIC = ? AND CODCLI = ? ",
						extensionTable);
	}

	protected String getUpdateQuery() {
		return String
				.format("update %1$s set RIFAMMIN = ? where CDDITTA = ? AND CDARTIC = ? AND CODCLI = ?",
						extensionTable);
	}

	@Override
	protected boolean alreadyExists(SimpleRecord me) {
		return (Boolean) me.get("FOUND");
	}

	@Override
	public void persist() {
		// Runs deletes, then updates, then inserts. A set is cleared only after all its rows were
		// written. A failure leaves that set and the later ones pending and is logged and passed to the
		// caller.
		if (!isDirty())
			return;

		try {
			// DELETE
			if (!deleted.isEmpty()) {
				// Only the customer code comes from the row; company and article come from the
				// provider, so each delete targets the currently selected article.
				try (PreparedStatement ps = StatementFactory
						.newPreparedStatement(getDeleteQuery())) {
					for (SimpleRecord item : deleted) {
						ps.setString(1, ditta);
						ps.setString(2, articolo);
						ps.setString(3,
								(String) item.get("CGPCO00F.CONTCP"));
						ps.executeUpdate();
					}
					deleted.clear();
				} catch (Exception e) {
					throw new Exception(
							"problema in cancellazione record file "
									+ extensionTableName+ " - riferimenti amministrazione articolo "
									+ e);
				}
			}

			// UPDATE
			if (!modified.isEmpty()) {
				try (PreparedStatement ps = StatementFactory
						.newPreparedStatement(getUpdateQuery())) {
					for (SimpleRecord item : modified) {
						int i = 0;
						// UPDATE %1$s set RIFAMMIN = ? where CDDITTA = ? AND
						// CDARTIC = ? AND CODCLI = ?
						ps.setString(++i, item.getString(extensionTableName + ".RIFAMMIN"));
						ps.setString(++i, ditta);
						ps.setString(++i, articolo);
						ps.setString(++i,
								item.getString("CGPCO00F.CONTCP"));
						ps.executeUpdate();
					}
					modified.clear();
				} catch (Exception e) {
					throw new Exception(
							"problema in aggiornamento record file "
									+ extensionTableName + " - riferimenti amministrazione articolo "
									+ e);
				}
			}

			// INSERT
			if (!inserted.isEmpty()) {
				try (PreparedStatement ps = StatementFactory
						.newPreparedStatement(getInsertQuery())) {
					for (SimpleRecord item : inserted) {
						int i = 0;
						// INSERT INTO FTPA455F (CDDITTA, CDARTIC, CODCLI, RIFAMMIN) values (?, ?, ?, ?)
						ps.setString(++i, ditta);
						ps.setString(++i, articolo);
						ps.setString(++i, item.getString("CGPCO00F.CONTCP"));
						ps.setString(++i, item.getString(extensionTableName + ".RIFAMMIN"));
						ps.executeUpdate();
					}
					inserted.clear();
				} catch (Exception e) {
					throw new Exception(
							"problema in inserimento record file "
									+ extensionTableName + " - riferimenti amministrazione articolo "
									+ e);
				}
			}

		} catch (Exception x) {
			log.error("Errore nel salvataggio dei dati: " + x.getMessage());
			throw new RuntimeException(x.getMessage(), x);
		}

	}

	/**
	 * Also adds the article as the constant column ARTICOLO, so each loaded row carries the
	 * article it belongs to.
	 */
	public void setArticle(String articolo) {
		this.articolo = articolo;
		calculated.put("ARTICOLO", Factory.val(articolo));
	}
}
