/*
 * Supplies a viewer with electronic-invoice send/receive rows read through jOOQ from a single view
 * aliased T1. That view is picked at construction from the self-billing flag, the analysis time,
 * and whether the FTLMOV00F file exists and FTESynchronization reports moda active. The
 * constructor registers the table, a map of named column expressions (some recomputed, such as
 * STATO, IPA_PEC and the _NEW columns) and a default sort. getProviderQuery adds row filters that
 * read current SettingsUtils values on each call, and getCustomerListForUpdateChannel reuses that
 * filtered query to fetch distinct customer pairs.
 */
package it.smi.adex.contentproviders;

import static org.jooq.impl.Factory.decode;
import static org.jooq.impl.Factory.field;
import static org.jooq.impl.Factory.table;
import static org.jooq.impl.Factory.val;
import static org.jooq.impl.Factory.value;

import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.preferences.CustomFiltersPrefPage;
import it.smi.adex.utils.FTESynchronization;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.connection.iseries.utils.CheckObjectUtils;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.stream.Stream;

import org.eclipse.jface.viewers.Viewer;
import org.jooq.Comparator;
import org.jooq.Condition;
import org.jooq.Field;
import org.jooq.Record;
import org.jooq.Select;
import org.jooq.SelectJoinStep;
import org.jooq.SelectOrderByStep;
import org.jooq.SelectSelectStep;
import org.jooq.SelectWhereStep;
import org.jooq.Table;
import org.jooq.impl.Factory;

/**
 * Content Provider per la lettura dei dati da destinare alla vista in strutture
 * consumabili da un viewer.
 */
public class SendReceiveContentProvider extends AbstractSendReceiveContentProvider {

	/**
	 * View name chosen by the constructor, also used as the logical key for T1 in tables.
	 */
	String FTMOV = null;
	private final Table<Record> FTMOVU;
	
	private boolean isSelfbilling;

	public SendReceiveContentProvider(Metadata metadata, HashSet<SimpleRecord> elementSelect, CustomFiltersPrefPage.AnalysisTime time, boolean isSelfbilling) {
		super(metadata);
		this.elementSelect = elementSelect;
		
		this.isSelfbilling = isSelfbilling;
		
		SqlLibrary lib = SqlLibrary.getInstance();
		
		if (this.isSelfbilling) {
			FTMOV = "MGMOF55V";
		} else {
			// The FTL views are used only when FTLMOV00F exists as a FILE in its library and moda
			// is active, otherwise the FT views; in each group ATTUALI and STORICHE have their own
			// view and any other time takes the default one.
			if(CheckObjectUtils.checkObjExistence("FTLMOV00F", lib.getLibrary("FTLMOV00F"), "FILE") && FTESynchronization.isModaActive()) {
				switch (time) {   
					case   ATTUALI: 
						FTMOV  ="FTLMOV55V";
						break;
					case STORICHE: 
						FTMOV = "FTLBKM55V";
						break;
					default:
						FTMOV ="FTLFTE55V";
				}
			}else{
				switch (time) {   
					case ATTUALI: 
						FTMOV  ="FTMOV55V";
						break;
					case STORICHE: 
							FTMOV = "FTBKM55V";
						break;
					default:
						FTMOV ="FTFTE55V";
				}
			}
		}

		FTMOVU = table(lib.getFileLibraryName(FTMOV)).as("T1");
		
		tables.put(FTMOV, FTMOVU);
		
		
		/*
		 * Mappa per associare ad ogni campo opzionale la sua definizione SQL
		 */
		calculated = new HashMap<String, Field<?>>();
		// This DESC_GIVA entry is replaced by the untyped one put further down, since a HashMap
		// keeps one value per key.
		calculated.put("DESC_GIVA", F(FTMOV, "DESC_GIVA", String.class));
		calculated.put("FLSEL", val("0"));
		
		if (this.isSelfbilling) {
			calculated.put("STATO", F(FTMOV, "STATO", String.class));
		} else {
	
			// True when the current customer code differs from CDCFFM_NEW; with obsolete-channel
			// reporting on, it also holds when IPA, MAILPEC or PRIVATO differ from their _NEW
			// values.
			Condition errorBlueCondition = F(FTMOV, "CDCFFM", String.class).ne(
					F(FTMOV, "CDCFFM_NEW", String.class));
			if(SettingsUtils.getInstance().isReportObsoleteChannelsActive()) {
				errorBlueCondition = 	errorBlueCondition.or(
							F(FTMOV, "IPA", String.class)
						.ne(F(FTMOV, "IPA_NEW", String.class)))
						.or(F(FTMOV, "MAILPEC", String.class)
						.ne(F(FTMOV, "MAILPEC_NEW", String.class)))
						.or(
								F(FTMOV, "PRIVATO", String.class).
									ne(F(FTMOV, "PRIVATO_NEW", String.class))
						);
			}
			
			// STATO shows E in place of T when errorBlueCondition holds; e.g. STATO T with CDCFFM
			// A and CDCFFM_NEW B gives E, while STATO R passes through unchanged.
			calculated.put("STATO", decode().
					when(
						F(FTMOV, "STATO", String.class).eq("T"). 
						and(errorBlueCondition),
						"E").
					        otherwise(F(FTMOV, "STATO", String.class))
					);

		}
		
		calculated.put("IPA", F(FTMOV, "IPA", String.class));
		calculated.put("DESC_GIVA", F(FTMOV, "DESC_GIVA"));
		calculated.put("DTFTFM", F(FTMOV, "DTFTFM"));
		calculated.put("GIVAFM", F(FTMOV, "GIVAFM", String.class));
		calculated.put("NRFTFM", F(FTMOV, "NRFTFM"));
		calculated.put("CDCFFM", F(FTMOV, "CDCFFM", String.class));
		calculated.put("CSPEFM", F(FTMOV, "CSPEFM", String.class));
		calculated.put("CDDTFM", F(FTMOV, "CDDTFM", String.class));
		calculated.put("FLCG", F(FTMOV, "FLCG", String.class));
		calculated.put("PROGID", F(FTMOV, "PROGID"));
		calculated.put("ALLEGATO", F(FTMOV, "ALLEGATO", String.class));
		calculated.put("DSCOCP", F(FTMOV, "DSCOCP", String.class));
		calculated.put("ERRORI", F(FTMOV, "ERRORI", String.class));
		calculated.put("EXTID", F(FTMOV, "EXTID", String.class));
		calculated.put("PRIVATO", F(FTMOV, "PRIVATO", String.class));
		calculated.put("NOMEXML", F(FTMOV, "NOMEXML", String.class));
		// IPA_PEC falls back to IPA only when MAILPEC is the empty string; a null MAILPEC fails
		// the SQL equality test, so the otherwise branch returns null.
		calculated.put("IPA_PEC", decode().
				when(F(FTMOV, "MAILPEC", String.class).equal(""), 
						F(FTMOV, "IPA", String.class)).
				otherwise(F(FTMOV, "MAILPEC", String.class)));
		calculated.put("SERVTRA", F(FTMOV, "SERVTRA", String.class));
		calculated.put("NUMEFATT", F(FTMOV, "NUMEFATT", String.class));
		calculated.put("VENDACQU", F(FTMOV, "VENDACQU", String.class));
		calculated.put("MAILPEC", F(FTMOV, "MAILPEC", String.class));
		// IMPOFATT is read from the IMPOTOT column as a BigDecimal.
		calculated.put("IMPOFATT", F(FTMOV, "IMPOTOT", BigDecimal.class));
		calculated.put("TIPODOC", F(FTMOV, "TIPODOC", String.class));
		
		// For self-billing the _NEW columns mirror the current ones and PRFORDEST is the constant
		// "0", so old and new values always compare equal.
		if (this.isSelfbilling) {
			calculated.put("PRFORDEST", value("0"));
			calculated.put("IPA_NEW", F(FTMOV, "IPA", String.class));
			calculated.put("PRIVATO_NEW", F(FTMOV, "PRIVATO", String.class));
			calculated.put("CLIENTE_NEW", F(FTMOV, "CDCFFM", String.class));
			calculated.put("MAILPEC_NEW", F(FTMOV, "MAILPEC", String.class));
		} else {
			calculated.put("PRFORDEST", F(FTMOV, "PRFORDEST", String.class));
			calculated.put("IPA_NEW", F(FTMOV, "IPA_NEW", String.class));
			calculated.put("PRIVATO_NEW", F(FTMOV, "PRIVATO_NEW", String.class));
			calculated.put("CLIENTE_NEW", F(FTMOV, "CDCFFM_NEW", String.class));
			calculated.put("MAILPEC_NEW", F(FTMOV, "MAILPEC_NEW", String.class));
		
		}

		defaultOrder = new String[] {
			"GIVAFM", "NRFTFM","CDCFFM"
				};
		setDistinct(true);
	}

	public void dispose() {
		super.terminate();
	}
	/**
	 * Metodo chiamato quando su vie viene associato un set di dati (cioè quando
	 * si fa un readTable in una tab-page, con riga nuova selezionata).
	 */
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		if (newInput == null)
			return;
	    // Clearing before reload leaves the caller's set empty for the new data, so a stale
	    // selection cannot refer to rows that are gone.
	    elementSelect.clear();
		reload();
	}

	/**
	 * Metodo che restituisce i contenuti per la vista
	 */
	@Override
	public Object[] getElements(Object inputElement) {
		return getRecords().toArray();
	}

	@Override
	protected String getAlias(String logicalTable) {
		return tables.get(logicalTable).toString();
	}

	@Override
	protected SelectOrderByStep getProviderQuery(SelectSelectStep select) {
		
		SelectJoinStep sel = select.from(FTMOVU);
		
		// Rows with STATO X are excluded in every mode.
		Condition cond = F(FTMOVU, "STATO", String.class).ne(val("X"));
		if (!this.isSelfbilling) {
			
			Condition notForeignInvoicesCond = F(FTMOVU, "CODICEISO", String.class).eq("IT");
			Condition foreignInvoicesCond = F(FTMOVU, "CODICEISO", String.class).notEqual("")
					.and(F(FTMOVU, "CODICEISO", String.class).notEqual("IT"))
					.and(F(FTMOVU, "FLGFATTEST", String.class).eq("S"))
					.and(F(FTMOVU, "DTFTFM", BigDecimal.class).compare(Comparator.GREATER_OR_EQUAL, F(FTMOVU, "DTFATTEST", BigDecimal.class)));
					
			// Outside self-billing, a STATO B row is kept if DTAVVIOSERV is set, or if it is null
			// and CODICEISO is IT or the row is a foreign invoice flagged S with DTFTFM not before
			// DTFATTEST; other STATO values pass. E.g. B with null DTAVVIOSERV and empty CODICEISO
			// is dropped.
			cond = cond.and(F(FTMOVU, "STATO", String.class).ne("B")
	
					.or( F(FTMOVU, "DTAVVIOSERV", BigDecimal.class).isNull()
							.and(notForeignInvoicesCond.or(foreignInvoicesCond))
							
					).or( F(FTMOVU, "DTAVVIOSERV", BigDecimal.class).isNotNull())
			);
		}
		
		// Rows with PRIVATO 1 are filtered out unless SettingsUtils enables private recipients.
		if (!SettingsUtils.getInstance().isPrivatiEnabled())
			cond = cond.and(F(FTMOVU, "PRIVATO", String.class).ne(val("1")));
		
		// A zero archive date limit disables this filter; any other value keeps only invoices with
		// DTFTFM strictly greater than it.
		if (SettingsUtils.getInstance().getArchDateLimitSendInvoices().compareTo(BigDecimal.ZERO) != 0) {
			cond = cond.and(F(FTMOVU, "DTFTFM", BigDecimal.class)
					.compare(Comparator.GREATER, SettingsUtils.getInstance().getArchDateLimitSendInvoices()));
		}

		return sel.where(cond);
	}
	
	@Override
	public Stream<Record> getCustomerListForUpdateChannel() throws SQLException {
		// Unqualified CDCFFM and CSPEFM, deduplicated, over the same FROM clause and filters as
		// the viewer query.
		SelectSelectStep select = factory.selectDistinct(field("CDCFFM", String.class), field("CSPEFM", String.class));
		
		Field<String> statoField = F(FTMOV, "STATO", String.class);
		
		// The cast depends on the object returned by getProviderQuery also accepting where; the
		// added test limits STATO to T, B, R or E.
		Select<Record> records = ((SelectWhereStep) getProviderQuery(select)).
				where(statoField.eq("T").or(statoField.eq("B")).
						or(statoField.eq("R")).or(statoField.eq("E")));
		
		// The factory needs a connection before fetch; a connection is taken from StatementFactory
		// on each call.
		factory.setConnection(StatementFactory.getConnection());
		
		// Wrapping the select as a derived table and fetching it loads every row into a Result
		// list first; the stream then runs over memory.
		return factory.fetch(Factory.table(records))
			.stream();
	}
}
