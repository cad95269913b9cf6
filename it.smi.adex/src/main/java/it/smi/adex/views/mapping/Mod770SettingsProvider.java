/*
 * Serves the rows of the C770I16F table to a JFace structured viewer and tracks edits until they
 * are written back with JDBC. The constructor resolves the library-qualified table name through
 * SqlLibrary and registers it under the alias C770I16F. It also adds the calculated columns A_DOG
 * and ANOMALY and prebuilds the insert, update and delete SQL text. Rows come from the inherited
 * getRecords after a reload, while setValue and the add methods fill three pending sets of
 * records. isDirty reports whether any set holds a record, persist turns the sets into statements
 * keyed by ANNOII and ORSEII, and a new non-null viewer input reloads the rows and discards every
 * pending change.
 */
package it.smi.adex.views.mapping;

import it.smi.adex.contentproviders.generics.GenericsContentProvider;
import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.widgets.QueryColumnTracker;
import it.smi.palmax.connection.ConnectionFactory;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.nebula.widgets.formattedtext.DateFormatter;
import org.jooq.Field;
import org.jooq.SelectOrderByStep;
import org.jooq.SelectSelectStep;
import org.jooq.Table;
import org.jooq.impl.Factory;

/**
 * The three pending sets use SimpleRecord equality, and a record can sit in more than one set at
 * once because the add methods never remove it from the others; persist then handles it in each
 * matching step, in delete, update, insert order.
 */
@SuppressWarnings("unused")
public class Mod770SettingsProvider extends GenericsContentProvider implements
		IStructuredContentProvider {
	// Elenco dei record inseriti
	private final HashSet<SimpleRecord> inserted = new HashSet<SimpleRecord>();

	// Elenco dei record cancellati
	private final HashSet<SimpleRecord> deleted = new HashSet<SimpleRecord>();

	// Elenco dei record modificati
	private final HashSet<SimpleRecord> modified = new HashSet<SimpleRecord>();

	// Tabelle (TABLE)
	private final Table<?> C770I16F;

	// Colonne di default per l'ordinamento
	private final String[] defaultOrder;

	// Mappatura tabella / alias utilizzato
	private final HashMap<String, Table<?>> tables = new HashMap<String, Table<?>>();

	// Query di inserimento
	private String insertQuery = null;

	// Query di cancellazione
	private String deleteQuery = null;

	// Query di aggiornamento
	private String updateQuery = null;

	// Colonne calcolate
	private final Map<String, Field<?>> calculated;

	/**
	 * Everything the overridden getters return is filled in here, so the provider is ready once
	 * the constructor ends; buildPersistenceQuery runs last and needs only the resolved library
	 * name.
	 */
	public Mod770SettingsProvider() {
		super(new Metadata());

		SqlLibrary lib = SqlLibrary.getInstance();

		// Creo la mappatura tra gli alias e i nomi delle tabelle
		//
		// Tabella (TABLE)
		C770I16F = Factory.table(lib.getFileLibraryName("C770I16F")).as("C770I16F");
		tables.put("C770I16F", C770I16F);

		// Imposto l'ordinamento di default
		defaultOrder = new String[] { };

		// Aggiungo le colonne calcolate
		calculated = new HashMap<String, Field<?>>();

		// Yields "S" when CFAIII is the empty string and a single space for any other value, for
		// example an empty code gives "S" and a filled code gives " "; under SQL CASE rules a null
		// CFAIII matches no WHEN and also gives the space.
		calculated.put("A_DOG", Factory.decode().value(F("C770I16F", "CFAIII", String.class)).when("","S")
				.otherwise(" "));

		// Conteggio dei record senza dati dei soggetti (anomalia)
		Field f_anomaly = factory.selectCount().from(C770I16F.asTable("t0")).where(
				F(C770I16F.getName(), "ANNOII",
						Integer.class).equal(
								F(C770I16F.getName(), "ANNOII",
										Integer.class)).and(
												F(C770I16F.getName(), "ORSEII",
														Integer.class).equal(
																F(C770I16F.getName(), "ORSEII",
																		Integer.class)).and(
																				F(C770I16F.getName(), "SGS1II", BigDecimal.class).equal(Factory.value(0,BigDecimal.class))
																		.and(
																				F(C770I16F.getName(), "CFAIII", String.class).equal(Factory.value("",String.class))
																				)
																				.and(
																						F(C770I16F.getName(), "GSDIII", BigDecimal.class).equal(Factory.value(0,BigDecimal.class))
																						)
																						.and(
																								F(C770I16F.getName(), "GSAUII", BigDecimal.class).equal(Factory.value(0,BigDecimal.class))
																								)
																								.and(
																										F(C770I16F.getName(), "GSCAII", BigDecimal.class).equal(Factory.value(0,BigDecimal.class))
																										)
																										.and(
																												F(C770I16F.getName(), "GSLBII", BigDecimal.class).equal(Factory.value(0,BigDecimal.class))
																												)
																												.and(
																														F(C770I16F.getName(), "GSARII", BigDecimal.class).equal(Factory.value(0,BigDecimal.class))
																														)
																														.and(
																																F(C770I16F.getName(), "SGS2II", BigDecimal.class).equal(Factory.value(0,BigDecimal.class))
																																)
																																.and(
																																		F(C770I16F.getName(), "CFA2II", String.class).equal(Factory.value("",String.class))
																																		)
																																		.and(
																																				F(C770I16F.getName(), "GSD2II", BigDecimal.class).equal(Factory.value(0,BigDecimal.class))
																																				)
																																				.and(
																																						F(C770I16F.getName(), "GSA2II", BigDecimal.class).equal(Factory.value(0,BigDecimal.class))
																																						)
																																						.and(
																																								F(C770I16F.getName(), "GSC2II", BigDecimal.class).equal(Factory.value(0,BigDecimal.class))
																																								)
																																								.and(
																																										F(C770I16F.getName(), "GSL2II", BigDecimal.class).equal(Factory.value(0,BigDecimal.class))
																																										)
																																										.and(
																																												F(C770I16F.getName(), "GSR2II", BigDecimal.class).equal(Factory.value(0,BigDecimal.class))
																																												)
																																												))
																																												).asField();

		// The counting subquery reads the table under the alias t0 and requires SGS1II, SGS2II and
		// every GS amount column of both subjects to equal zero, and CFAIII and CFA2II to equal
		// the empty string, together with conditions on ANNOII and ORSEII; the count is exposed to
		// the viewer as the column ANOMALY.
		calculated.put("ANOMALY", f_anomaly);

		// Preparo le query per l'inserimento la cancellazione e l'aggiornamento dei dati
		buildPersistenceQuery();
	}

	/**
	 * Adds only the FROM clause with the aliased table to the select it receives, with no join or
	 * WHERE condition here.
	 */
	@Override
	protected SelectOrderByStep getProviderQuery(
			SelectSelectStep select) {
		return select.from(C770I16F);
	}
	/**
	 * Costruisce le query per la persistenza dei dati
	 */
	private void buildPersistenceQuery() {
		/* GESTIONE INSERIMENTO RECORD */
		// Costruzione query di inserimento
		insertQuery = String
				.format("insert into %1$s (ANNOII, INTEII, DTIMII, ITTCII, FIINII, ORSEII, CFC1II, SOG1II, FIR1II, CFC2II, SOG2II, FIR2II, CFC3II, SOG3II, FIR3II, CFC4II, SOG4II, FIR4II, CFC5II, SOG5II, FIR5II, EVECII, CFPRII, CATTII, NCLAII, CFPEII, NIFEII, TPMSII,"
						+ "FIDIII ,NRIAII ,INAVII ,RIAVII, TPSOII, CQDPII, CQAUII, CQCAII, CQLBII, CQARII, NNTRII, SGS3II, ERPIII) values ("
						+ "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
						SqlLibrary.getInstance().getFileLibraryName(
								"C770I16F"));

		// Costruzione query di cancellazione
		deleteQuery = String.format(
				"delete from %1$s where ANNOII = ? and ORSEII = ?", SqlLibrary
						.getInstance().getFileLibraryName(
								"C770I16F"));

		// Costruzione query di aggiornamento
		updateQuery = String
				.format("update %1$s set INTEII = ?, DTIMII = ?, ITTCII = ?, FIINII = ?, CFC1II = ?, SOG1II = ?, FIR1II = ?, CFC2II = ?, SOG2II = ?, FIR2II = ?, CFC3II = ?, SOG3II = ?, FIR3II = ?, CFC4II = ?, SOG4II = ?, FIR4II = ?,"
						+ " CFC5II = ?, SOG5II = ?, FIR5II = ?, EVECII = ?, CFPRII = ?, CATTII = ?, NCLAII = ?, CFPEII = ?, NIFEII = ?, TPMSII = ?, FIDIII = ?, NRIAII = ?, INAVII = ?, RIAVII = ?, TPSOII = ?, CQDPII = ?, CQAUII = ?, CQCAII = ?, CQLBII = ?, CQARII = ?, NNTRII = ?, PRDIII = ?, PRTEII = ?, TIPIII = ?, SGS3II = ?, ERPIII = ?"
						+ " where ANNOII = ? and ORSEII = ?", SqlLibrary
						.getInstance().getFileLibraryName(
								"C770I16F"));
	}

	@Override
	public void dispose() {
		// Nothing to do here
	}

	/**
	 * A null input leaves the loaded rows and the pending sets untouched. Any other input first
	 * reloads from the database and then empties the three sets, so edits that persist has not yet
	 * written are lost and isDirty turns false.
	 */
	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		if (newInput == null)
			return;		//	Nessuna operazione

		reload();

		// Svuotamento liste modifiche
		inserted.clear();
		modified.clear();
		deleted.clear();
	}

	@Override
	protected String getAlias(String tableName) {
		// The map holds only the key C770I16F, so any other table name makes get return null and
		// toString throw a NullPointerException.
		return tables.get(tableName).toString();
	}

	@Override
	protected String[] getDefaultOrder() {
		// The array is empty, so this provider names no default sort columns.
		return defaultOrder;
	}

	@Override
	protected Map<String, Field<?>> getCalculatedFields() {
		// Returns the live map with the keys A_DOG and ANOMALY; a caller that changes it changes
		// what this provider reports.
		return calculated;
	}

	@Override
	public Object[] getElements(Object input) {
		// The input argument is ignored; the elements are whatever the last reload left in
		// getRecords.
		return getRecords().toArray();
	}

	@Override
	public boolean isDirty() {
		// Turns true through setValue, the add methods, or direct changes made through the set
		// getters, and drives the early return in persist.
		return !inserted.isEmpty() || !deleted.isEmpty() || !modified.isEmpty();
	}

	/**
	 * Writes pending changes in a fixed order: deletes, then updates, then inserts, so a row whose
	 * ANNOII/ORSEII key was removed in this session is gone before an insert reuses it. Every
	 * failure is printed and rethrown unchecked to the caller. A set is cleared only after
	 * all its statements ran; on an exception that set and every later one stay pending, and
	 * isDirty stays true.
	 */
	public void persist() {
		// With no pending record no statement is prepared and nothing is sent to the database.
		if (!isDirty())
			return;	//	Nessuna modifica da salvare

		PreparedStatement ps = null;
		try {
			// Cancellazione
			if (!deleted.isEmpty()) {
				ps = StatementFactory.newPreparedStatement(deleteQuery);
				// ANNOII is bound as a BigDecimal and ORSEII as a String, the same key types the
				// update and insert use; a key of another type fails the cast and ends the save.
				for (SimpleRecord item : deleted) {
					// Assegnazione dei valori per i parametri (where clause)
					ps.setBigDecimal(1, (BigDecimal) item
							.get("C770I16F.ANNOII"));
					ps.setString(2, (String) item
							.get("C770I16F.ORSEII"));

					ps.executeUpdate();
				}

				// Chiusura oggetti jdbc
				StatementFactory.close(ps);

				// Svuotamento della lista cancellati 
				deleted.clear();
			}

			// Modifica
			if (!modified.isEmpty()) {
				// Parameters follow updateQuery exactly: the 42 SET columns from INTEII to ERPIII,
				// then ANNOII as parameter 43 and ORSEII as 44. Adding or moving a column means
				// changing the SQL text and these bindings together.
				ps = StatementFactory.newPreparedStatement(updateQuery);
				for (SimpleRecord item : modified) {

					// The index restarts at 1 for each record because ps is reused across the loop
					// and every binding of the previous record is overwritten.
					int i = 1;

					ps.setString(i++, (String) item.get("C770I16F.INTEII"));

					// DTIMII may hold text or a Date, and dateToBigDecimal turns either into a
					// yyyyMMdd number and anything else into zero.
					ps.setBigDecimal(i++, dateToBigDecimal(item.get("C770I16F.DTIMII")));

					ps.setBigDecimal(i++, (BigDecimal) item.get("C770I16F.ITTCII"));

					// Flag columns are written as 1 or 0 from a Boolean value; a null or
					// non-Boolean flag throws and aborts the save.
					ps.setBigDecimal(i++, booleanToBigDecimal(item.get("C770I16F.FIINII")));

					ps.setString(i++, (String) item.get("C770I16F.CFC1II"));

					ps.setBigDecimal(i++, (BigDecimal) item.get("C770I16F.SOG1II"));

					ps.setBigDecimal(i++, booleanToBigDecimal(item.get("C770I16F.FIR1II")));

					ps.setString(i++, (String) item.get("C770I16F.CFC2II"));

					ps.setBigDecimal(i++, (BigDecimal) item.get("C770I16F.SOG2II"));

					ps.setBigDecimal(i++, booleanToBigDecimal(item.get("C770I16F.FIR2II")));

					ps.setString(i++, (String) item.get("C770I16F.CFC3II"));

					ps.setBigDecimal(i++, (BigDecimal) item.get("C770I16F.SOG3II"));

					ps.setBigDecimal(i++, booleanToBigDecimal(item.get("C770I16F.FIR3II")));
					
					ps.setString(i++, (String) item.get("C770I16F.CFC4II"));

					ps.setBigDecimal(i++, (BigDecimal) item.get("C770I16F.SOG4II"));

					ps.setBigDecimal(i++, booleanToBigDecimal(item.get("C770I16F.FIR4II")));
					
					ps.setString(i++, (String) item.get("C770I16F.CFC5II"));

					ps.setBigDecimal(i++, (BigDecimal) item.get("C770I16F.SOG5II"));

					ps.setBigDecimal(i++, booleanToBigDecimal(item.get("C770I16F.FIR5II")));
										
					ps.setBigDecimal(i++, (BigDecimal) item.get("C770I16F.EVECII"));

					ps.setString(i++, (String) item.get("C770I16F.CFPRII"));
				
					ps.setBigDecimal(i++, booleanToBigDecimal(item.get("C770I16F.CATTII")));
					
					ps.setBigDecimal(i++, booleanToBigDecimal(item.get("C770I16F.NCLAII")));
					
					ps.setString(i++, (String) item.get("C770I16F.CFPEII"));
					
					ps.setString(i++, (String) item.get("C770I16F.NIFEII"));
										
					 ps.setBigDecimal(i++, booleanToBigDecimal(item.get("C770I16F.TPMSII")));
	                    
						 ps.setBigDecimal(i++, booleanToBigDecimal(item.get("C770I16F.FIDIII")));
						 
						 ps.setBigDecimal(i++, (BigDecimal)item.get("C770I16F.NRIAII"));
						 
						 ps.setBigDecimal(i++, booleanToBigDecimal(item.get("C770I16F.INAVII")));
						 
						 ps.setBigDecimal(i++, booleanToBigDecimal(item.get("C770I16F.RIAVII")));
						
	                    ps.setString(i++, (String)item.get("C770I16F.TPSOII"));   
	                    
	                    ps.setBigDecimal(i++, booleanToBigDecimal(item.get("C770I16F.CQDPII")));
	                    
	                    ps.setBigDecimal(i++, booleanToBigDecimal(item.get("C770I16F.CQAUII")));
	                    
	                    ps.setBigDecimal(i++, booleanToBigDecimal(item.get("C770I16F.CQCAII")));
	                    
	                    ps.setBigDecimal(i++, booleanToBigDecimal(item.get("C770I16F.CQLBII")));
	                    
	                    ps.setBigDecimal(i++, booleanToBigDecimal(item.get("C770I16F.CQARII")));
	                    
	                    ps.setBigDecimal(i++, (BigDecimal)item.get("C770I16F.NNTRII"));
	                    
	                    ps.setBigDecimal(i++, (BigDecimal)item.get("C770I16F.PRDIII")); 
	                    
	                    ps.setBigDecimal(i++, (BigDecimal)item.get("C770I16F.PRTEII"));
	                    
	                    ps.setString(i++, (String)item.get("C770I16F.TIPIII"));
	                    
	                    ps.setBigDecimal(i++, booleanToBigDecimal(item.get("C770I16F.SGS3II")));
	                    
	                    ps.setBigDecimal(i++, booleanToBigDecimal(item.get("C770I16F.ERPIII")));
	                    	
						// The key is bound last to match the WHERE clause, so an update never
						// changes ANNOII or ORSEII themselves.
						ps.setBigDecimal(i++, (BigDecimal) item
								.get("C770I16F.ANNOII"));
						ps.setString(i++, (String) item.get("C770I16F.ORSEII"));
						ps.executeUpdate();

								// A TIPIII that trims to "1", for example " 1", triggers the extra
								// clearing update for this row; a null TIPIII throws a
								// NullPointerException here, after the main update has already
								// run.
								if (item.get("C770I16F.TIPIII").toString().trim()
							.equals("1")) {

						// Azzeramento dei dati dei soggetti
						PreparedStatement stI = null;
						try {	
							// Clears the subject columns that the ANOMALY count checks, except
							// SGS1II and SGS2II. It runs after the main update of the same row. A
							// failure here ends the save like any other, with that row's main
							// update already applied and the record still pending.
							String sqlUpdateI = String.format(
									"update %1$s set CFAIII = '', GSDIII = 0, GSAUII = 0, GSCAII = 0, GSLBII = 0, GSARII = 0, CFA2II = '', GSD2II = 0, GSA2II = 0, GSC2II = 0, GSL2II = 0, GSR2II = 0"
									+ " where ANNOII = ? and ORSEII = ?", SqlLibrary
									.getInstance().getFileLibraryName(
											"C770I16F"));
							// A fresh statement is prepared for each such record and closed in the
							// finally block, apart from ps, which stays open for the remaining
							// modified records.
							stI = StatementFactory.newPreparedStatement(sqlUpdateI);
							int k=1;
							stI.setBigDecimal(k++, (BigDecimal) item.get("C770I16F.ANNOII"));
							stI.setString(k++, (String) item.get("C770I16F.ORSEII"));
							stI.executeUpdate();
						
						} catch (SQLException e) {
							e.printStackTrace();
							// The rethrown SQLException reaches the outer handler, which prints it
							// a second time and wraps it in a RuntimeException.
							throw e;
						}finally{
							StatementFactory.close(stI);
						}

					}
				}
				StatementFactory.close(ps);

				// Because the set is cleared only after the loop, a failure on any record leaves
				// every modified record pending, including the ones already written.
				modified.clear();
			}

			// Inserimento
			if (!inserted.isEmpty()) {
				// Bindings follow the insertQuery column list, where ANNOII comes first and ORSEII
				// sixth; unlike the update, the insert writes no PRDIII, PRTEII or TIPIII and
				// never clears subject columns.
				ps = StatementFactory.newPreparedStatement(insertQuery);
				for (SimpleRecord item : inserted) {

					int i = 1;

					ps.setBigDecimal(i++, (BigDecimal) item.get("C770I16F.ANNOII"));

					ps.setString(i++, (String) item.get("C770I16F.INTEII"));

					ps.setBigDecimal(i++, dateToBigDecimal(item.get("C770I16F.DTIMII")));

					ps.setBigDecimal(i++, (BigDecimal) item.get("C770I16F.ITTCII"));

					ps.setBigDecimal(i++, booleanToBigDecimal(item.get("C770I16F.FIINII")));

					ps.setString(i++, (String) item.get("C770I16F.ORSEII"));

					ps.setString(i++, (String) item.get("C770I16F.CFC1II"));

					ps.setBigDecimal(i++, (BigDecimal) item.get("C770I16F.SOG1II"));

					ps.setBigDecimal(i++, booleanToBigDecimal(item.get("C770I16F.FIR1II")));
										
					ps.setString(i++, (String) item.get("C770I16F.CFC2II"));
					
					ps.setBigDecimal(i++, (BigDecimal) item.get("C770I16F.SOG2II"));

					ps.setBigDecimal(i++, booleanToBigDecimal(item.get("C770I16F.FIR2II")));
					
					ps.setString(i++, (String) item.get("C770I16F.CFC3II"));
					
					ps.setBigDecimal(i++, (BigDecimal) item.get("C770I16F.SOG3II"));
					
					ps.setBigDecimal(i++, booleanToBigDecimal(item.get("C770I16F.FIR3II")));
				
					ps.setString(i++, (String) item.get("C770I16F.CFC4II"));
					
					ps.setBigDecimal(i++, (BigDecimal) item.get("C770I16F.SOG4II"));
					
					ps.setBigDecimal(i++, booleanToBigDecimal(item.get("C770I16F.FIR4II")));
					
					ps.setString(i++, (String) item.get("C770I16F.CFC5II"));
					
					ps.setBigDecimal(i++, (BigDecimal) item.get("C770I16F.SOG5II"));
					
					ps.setBigDecimal(i++, booleanToBigDecimal(item.get("C770I16F.FIR5II")));
					
					ps.setBigDecimal(i++, (BigDecimal) item.get("C770I16F.EVECII"));
				
					ps.setString(i++, (String) item.get("C770I16F.CFPRII"));

					ps.setBigDecimal(i++, booleanToBigDecimal(item.get("C770I16F.CATTII")));
					
					ps.setBigDecimal(i++, booleanToBigDecimal(item.get("C770I16F.NCLAII")));
					
					ps.setString(i++, (String) item.get("C770I16F.CFPEII"));

					ps.setString(i++, (String) item.get("C770I16F.NIFEII"));
					
					 ps.setBigDecimal(i++, booleanToBigDecimal(item.get("C770I16F.TPMSII")));
                        	
						 ps.setBigDecimal(i++, booleanToBigDecimal(item.get("C770I16F.FIDIII")));
	                    
						 ps.setBigDecimal(i++, (BigDecimal)item.get("C770I16F.NRIAII"));
						 
						 ps.setBigDecimal(i++, booleanToBigDecimal(item.get("C770I16F.INAVII")));
						 
						 ps.setBigDecimal(i++, booleanToBigDecimal(item.get("C770I16F.RIAVII")));
						
	                    ps.setString(i++, (String)item.get("C770I16F.TPSOII"));   
	                    
	                    ps.setBigDecimal(i++, booleanToBigDecimal(item.get("C770I16F.CQDPII")));
	                    
	                    ps.setBigDecimal(i++, booleanToBigDecimal(item.get("C770I16F.CQAUII")));
	                    
	                    ps.setBigDecimal(i++, booleanToBigDecimal(item.get("C770I16F.CQCAII")));
	                    
	                    ps.setBigDecimal(i++, booleanToBigDecimal(item.get("C770I16F.CQLBII")));
	                    
	                    ps.setBigDecimal(i++, booleanToBigDecimal(item.get("C770I16F.CQARII")));
	                    
	                    ps.setBigDecimal(i++, (BigDecimal)item.get("C770I16F.NNTRII"));
                 
	                    ps.setBigDecimal(i++, booleanToBigDecimal(item.get("C770I16F.SGS3II")));
	                    
	                    ps.setBigDecimal(i++, booleanToBigDecimal(item.get("C770I16F.ERPIII")));
	                    
							ps.executeUpdate();
				}
				StatementFactory.close(ps);

				// Svuotamento della lista aggiunti
				inserted.clear();
			}

		} catch (Exception x) {
			x.printStackTrace();
			// Checked JDBC errors and runtime errors such as failed casts all leave as a
			// RuntimeException that carries the original as its cause.
			throw new RuntimeException(x);
		} finally {
			StatementFactory.close(ps);
		}

	}

	////////// /	GESTIONE MODIFICHE AL DATASET \\\\\\\\\\\\

	public HashSet<SimpleRecord> getInserted() {
		// Returns the live set itself; adding or removing through it changes isDirty and what
		// persist writes.
		return inserted;
	}

	public HashSet<SimpleRecord> getModified() {
		return modified;
	}

	public HashSet<SimpleRecord> getDeleted() {
		return deleted;
	}

	public boolean isTouched(SimpleRecord me) {
		// A record found only in deleted gives false, while one in deleted and also in inserted or
		// modified gives true.
		return inserted.contains(me) || modified.contains(me);
	}

	public boolean isDeleted(SimpleRecord me) {
		return deleted.contains(me);
	}

	public void addDeleted(SimpleRecord record) {
		// The record stays in inserted or modified if it is already there, so after deleting its
		// key persist may still update or insert it again.
		deleted.add(record);
	}

	public void addInsert(SimpleRecord record) {
		// A record already in deleted stays there too, and persist deletes its key before
		// inserting it again.
		inserted.add(record);
	}

	public void addModify(SimpleRecord record) {
		modified.add(record);
	}

    /**
     * Records an edit of one column of one record and keeps the pending sets consistent. A Date
     * old value is first turned into text with QueryColumnTracker.localeDateFormat8, so a new
     * value given as text equal to that formatted date changes nothing; a null new value always
     * counts as a change.
     */
    public void setValue(int index, SimpleRecord me, Object newValue) { 

            Object oldValue = me.get(index); 

            if (oldValue instanceof Date)  
                    oldValue = QueryColumnTracker.localeDateFormat8.format(oldValue); 

            if (newValue != null && newValue.equals(oldValue)) 
                    return; 

            // Any real edit removes the record from deleted and marks it modified, so editing
            // undoes an earlier delete.
            if (deleted.contains(me)) 
                    deleted.remove(me); 

            if (!modified.contains(me)) 
                    modified.add(me); 

         // cancellazione se eliminata uno di chiavi  
            Metadata metadata = getMetadata(); 

            // Clearing a column that the metadata marks as identity, to null or blank text,
            // withdraws the record: it leaves inserted, and since it was just put in modified
            // above it moves from modified to deleted. The new value must be a String here, or the
            // cast throws ClassCastException.
            if (metadata.get(index).isIdentity() 
                    && (newValue == null || ((String) newValue).trim().isEmpty())) { 
                    if (inserted.contains(me)) 
                            inserted.remove(me); 
                    if (modified.contains(me)) { 
                            deleted.add(me); 
                            modified.remove(me); 
                    } 
            } 

            // The value is stored on every path that gets this far, including the withdrawn case
            // above.
            me.set(index, newValue); 
    } 

	/**
	 * A String of at least ten characters is read as day at positions 0-1, month at 3-4 and year
	 * at 6-9 and rebuilt as year, month, day, so text shaped dd/MM/yyyy becomes the eight-digit
	 * number yyyyMMdd. Shorter text, null and other types give zero, and non-digits in those
	 * positions make new BigDecimal throw NumberFormatException.
	 */
	private static BigDecimal dateToBigDecimal(Object date) {
		if (date instanceof String) {
		String data = (String) date;

		if (data.length() >= 10) {
			String giorno = data.substring(0, 2);
			String mese = data.substring(3, 5);
			String anno = data.substring(6, 10);
				
			String dataNum = (anno +  mese +  giorno);
			return new BigDecimal(dataNum);
			}
		}

		if (date instanceof Date) {
			// A Date is formatted with the pattern yyyyMMdd in the locale of the current
			// connection profile from ConnectionFactory, and the resulting digits are parsed as a
			// number.
			DateFormatter dateFormatter = new DateFormatter("yyyyMMdd", ConnectionFactory.getInstance().getCurrentISeriesConnection().getProfile().getLocale());
			dateFormatter.setValue(date);
			return new BigDecimal(dateFormatter.getEditString());
		}
		return BigDecimal.ZERO;
		}

	private static BigDecimal booleanToBigDecimal(Object bool) {
		// true gives 1 and false gives 0; a null value throws NullPointerException on unboxing,
		// and a non-Boolean throws ClassCastException.
		return (Boolean) bool ? BigDecimal.ONE : BigDecimal.ZERO;
		}

	private static String booleanToString(Object bool) {
		// true gives "1" and false gives the empty string, with the same null and type rules as
		// booleanToBigDecimal.
		return (Boolean) bool ? "1" : "";
		}

}
