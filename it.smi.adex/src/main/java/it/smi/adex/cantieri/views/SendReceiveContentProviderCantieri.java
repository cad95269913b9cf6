/*
 * Builds the invoice list for a send/receive grid as one jOOQ derived table, then filters and
 * sorts it for the view. The static getBaseTable joins an invoice table to many lookup tables,
 * with different joins and filters for SAP-type firms and for other firms. For each invoice it
 * works out the current and the recomputed destination code, mail and private flag, and from these
 * a status letter. The instance wraps that table as VBFTEU and maps column names to expressions
 * over it for the inherited query code. getProviderQuery adds the view's row filter, and
 * getCustomerListForUpdateChannel reuses it to list customer accounts.
 */
package it.smi.adex.cantieri.views;

import static org.jooq.impl.Factory.*;

import it.smi.adex.cantieri.utils.YardEnvironment;
import it.smi.adex.contentproviders.AbstractSendReceiveContentProvider;
import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.entity.Firm;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.palmax.org.jooq.datasources.TMatrix;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.stream.Stream;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.nebula.widgets.grid.GridColumn;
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
 * Content provider over the derived table VBFTEU; the base class drives querying, and this class
 * supplies the table, the calculated columns, the default order and the row filter.
 */
public class SendReceiveContentProviderCantieri extends AbstractSendReceiveContentProvider {

	// --- VIEW ---
	private final Table<Record> VBFTEU;
	/**
	 * File name for alias T13; a matched T13 row with PROGRIGA 0 is what turns ERRORI to "1" and
	 * drives the "E" and "C" states.
	 */
	private static final String FTPAXFileName = "FTPAX55F";

	/**
	 * Column name to expression over VBFTEU; handed to the base class by getCalculatedFields and
	 * read back by name in getCustomerListForUpdateChannel, so keys must match the aliases built
	 * in getBaseTable.
	 */
	private final Map<String, Field<?>> calculated;
	/**
	 * Columns used for sorting when no other order is given: TFDTF, then TFNRF, then CLIENTE.
	 */
	private final String[] defaultOrder;

	/**
	 * Selection set shared with the caller; the provider only clears it on new input and tests it
	 * for emptiness in isDirty.
	 */
	private final HashSet<SimpleRecord> elementSelect;

	/**
	 * Builds the calculated-column map over a fresh base table; VBFTEU is built from the inherited
	 * factory, so this must run after super(metadata).
	 */
	public SendReceiveContentProviderCantieri(Metadata metadata, HashSet<SimpleRecord> elementSelect) {
		super(metadata);
		this.elementSelect = elementSelect;

		calculated = new HashMap<>();
		VBFTEU = getBaseTable(factory);

		calculated.put("DESC_GIVA", F(VBFTEU, "DESC_GIVA", String.class));
		// FLSEL is a constant "0" for every row, not read from the table.
		calculated.put("FLSEL", val("0"));

		// Stato "E" se il cliente della fattura differisce da quello attuale
		calculated.put("STATO",
				decode().when(F(VBFTEU, "STATO", String.class).eq("T")
						.and(F(VBFTEU, "CLIENTE", String.class).ne(F(VBFTEU, "CLIENTE_NEW", String.class))), "E")
						.otherwise(F(VBFTEU, "STATO", String.class)));

		// Most entries pass the VBFTEU column through unchanged; only STATO above and FLSEL add
		// logic at this level.
		calculated.put("CODEIPA", F(VBFTEU, "CODEIPA", String.class));
		calculated.put("TFDTF", F(VBFTEU, "TFDTF"));
		calculated.put("TFTPD", F(VBFTEU, "TFTPD"));
		calculated.put("TDREG", F(VBFTEU, "TDREG", String.class));
		calculated.put("TFNRF", F(VBFTEU, "TFNRF"));
		calculated.put("CLIENTE", F(VBFTEU, "CLIENTE", String.class));
		calculated.put("TFAZI", F(VBFTEU, "TFAZI", String.class));
		calculated.put("TFFL2", F(VBFTEU, "TFFL2", String.class));
		calculated.put("ALLEGATO", F(VBFTEU, "ALLEGATO", String.class));
		calculated.put("TFTPN", F(VBFTEU, "TFTPN"));
		calculated.put("DSCOCP", F(VBFTEU, "DSCOCP"));
		calculated.put("PROGID", F(VBFTEU, "PROGID"));
		calculated.put("PRIVATO", F(VBFTEU, "PRIVATO", String.class));
		calculated.put("NOMEXML", F(VBFTEU, "NOMEXML", String.class));
		calculated.put("ERRORI", F(VBFTEU, "ERRORI", String.class));
		calculated.put("IPA_PEC", F(VBFTEU, "IPA_PEC", String.class));
		calculated.put("EXTID", F(VBFTEU, "EXTID", String.class));
		calculated.put("SERVTRA", F(VBFTEU, "SERVTRA", String.class));
		calculated.put("NUMEFATT", F(VBFTEU, "NUMEFATT", String.class));
		calculated.put("IPA_NEW", F(VBFTEU, "IPA_NEW", String.class));
		calculated.put("CLIENTE_NEW", F(VBFTEU, "CLIENTE_NEW", String.class));
		calculated.put("PRIVATO_NEW", F(VBFTEU, "PRIVATO_NEW", String.class));
		calculated.put("MAILPEC", F(VBFTEU, "MAILPEC", String.class));
		calculated.put("MAILPEC_NEW", F(VBFTEU, "MAILPEC_NEW", String.class));

		calculated.put("IMPOFAT", F(VBFTEU, "IMPOFAT", BigDecimal.class));
		calculated.put("TIPODOC", F(VBFTEU, "TIPODOC", String.class));
		calculated.put("VENDACQU", F(VBFTEU, "VENDACQU", String.class));

		// Rows sort by TFDTF, then TFNRF, then CLIENTE.
		defaultOrder = new String[]{ "TFDTF", "TFNRF", "CLIENTE" };
		// Distinct rows are requested because the outer joins to FTPAE55F aliases can match more
		// than one row per invoice.
		setDistinct(true);
	}

	/**
	 * Returns the derived table "VBFTE"; each call re-reads the firm type, current firm and
	 * settings, so the result reflects the environment at call time. The pairs registered in
	 * matrix for two aliases supply that join's ON condition through matrix.get.
	 */
	public static Table<Record> getBaseTable(Factory factory) {
		SqlLibrary lib = SqlLibrary.getInstance();
		Collection<Field<?>> fieldList = new ArrayList<>();

		// --- Creazione tabelle ---
		TMatrix matrix = new TMatrix();

		// T1 is the driving table; every output row starts from one T1 row, and the inner joins
		// below drop invoices without a match.
		Table<Record> T1 = table(lib.getFileLibraryName("VBFTE00F")).as("T1");
		Table<Record> T9 = table(lib.getFileLibraryName("LFTPD00F")).as("T9");

		// FTPAE55F is joined three times: T2 matched per customer and cantiere, T7 with blank
		// customer by commessa and cantiere, and T8 per customer with blank commessa and cantiere.
		Table<Record> T2 = table(lib.getFileLibraryName("FTPAE55F")).as("T2");
		Table<Record> T7 = table(lib.getFileLibraryName("FTPAE55F")).as("T7");

		Table<Record> T3 = table(lib.getFileLibraryName("CGPCO00F")).as("T3");
		Table<Record> T4 = table(lib.getFileLibraryName("SMTAB00F")).as("T4");

		Table<Record> T5 = table(lib.getFileLibraryName("FTPAF55F")).as("T5");
		Table<Record> T6 = table(lib.getFileLibraryName("FTPAI55F")).as("T6");

		Table<Record> T8 = table(lib.getFileLibraryName("FTPAE55F")).as("T8");

		Table<Record> T10 = table(lib.getFileLibraryName("BCANT00F")).as("T10");

		Table<Record> T11 = table(lib.getFileLibraryName("VCANC00F")).as("T11");

		Table<Record> T12 = table(lib.getFileLibraryName("FTPAU55F")).as("T12");
		Table<Record> T13 = table(lib.getFileLibraryName(FTPAXFileName)).as("T13");

		Table<Record> T14 = table(lib.getFileLibraryName("BTABE00F")).as("T14");
		Table<Record> T15 = table(lib.getFileLibraryName("BTABE00F")).as("T15");
		Table<Record> T16 = table(lib.getFileLibraryName("GOFFE00F")).as("T16");
		Table<Record> T17 = table(lib.getFileLibraryName("FTPSET55F")).as("T17");

		Table<Record> T18 = table(lib.getFileLibraryName("CGANA00F")).as("T18");


		// --- Campi calcolati ---
		Field<String> ipaPEC, mailPEC, ragSoc, ipaNew, mailPECNew;
		Field<String> cliente;

		Field<String> ipaExpr;
		Field<String> privatoExpr;

		final Field<String> defaultIPA;

		Field<String> statoField;
		Condition errore_blu;

		// The fallback code depends on the customer's ISO code: "IT" gives "0000000", an empty
		// code gives "", any other value gives "XXXXXXX"; SAP firms read it from T16, others from
		// T18.
		if (YardEnvironment.getTipoAzienda().equals(Firm.FirmType.SAP)) {
			defaultIPA = decode().when(F(T16, "OFISO", String.class).eq("IT"), val("0000000"))
					.when(F(T16, "OFISO", String.class).eq(""), val("")).otherwise(val("XXXXXXX"));
		} else {
			defaultIPA = decode().when(F(T18, "CISOCA", String.class).eq("IT"), val("0000000"))
					.when(F(T18, "CISOCA", String.class).eq(""), val("")).otherwise(val("XXXXXXX"));
		}

		// Recomputed destination code: T8 missing or without PAOPRIV gives the default above,
		// PAOPRIV "R" takes T8's code, otherwise the first non-null of T2, T7 and T8 CODIPA, so
		// the most specific match wins.
		ipaNew = decode().when(F(T8, "PAOPRIV", String.class).isNull(), defaultIPA)
				.when(F(T8, "PAOPRIV", String.class).equal("R"), F(T8, "CODIPA", String.class))
				.otherwise(coalesce(coalesce(F(T2, "CODIPA", String.class), F(T7, "CODIPA", String.class)),
						F(T8, "CODIPA", String.class)));

		// Current destination code: same chain as ipaNew but a non-null T6.CODIDEST takes
		// precedence, so the two differ only when T6 holds a code.
		ipaExpr = decode().when(F(T6, "CODIDEST", String.class).isNotNull(), F(T6, "CODIDEST", String.class))
				.when(F(T8, "PAOPRIV", String.class).isNull(), defaultIPA)
				.when(F(T8, "PAOPRIV", String.class).equal("R"), F(T8, "CODIPA", String.class))
				.otherwise(coalesce(coalesce(F(T2, "CODIPA", String.class), F(T7, "CODIPA", String.class)),
						F(T8, "CODIPA", String.class)));

		// Mail address shown: a non-empty T6 mail first; a non-null but empty T6 mail falls back
		// to T6.CODIDEST; then a non-empty T8 mail; otherwise the recomputed code.
		ipaPEC = decode()
				.when(F(T6, "MAILPEC", String.class).isNotNull()
						.and(F(T6, "MAILPEC", String.class).ne("")), F(T6, "MAILPEC", String.class))
				.when(F(T6, "MAILPEC", String.class).isNotNull(), F(T6, "CODIDEST", String.class))
				.when(F(T8, "MAILPEC", String.class).isNotNull()
						.and(F(T8, "MAILPEC", String.class).ne("")), F(T8, "MAILPEC", String.class))
				.otherwise(ipaNew);

		Field<String> iPrivF = F(T6, "PAOPRIV", String.class);
		// Current private flag: T6.PAOPRIV "R" gives "1", any other non-null T6 value gives "0";
		// without a T6 value it follows T8, where null or "R" gives "1". With no T6 row this
		// equals privatoNew.
		privatoExpr = decode().when(iPrivF.isNotNull().and(iPrivF.eq("R")), "1")
				.when(iPrivF.isNotNull(), "0").when(
						F(T8, "PAOPRIV", String.class).isNull().or(F(T8, "PAOPRIV", String.class).equal("R")),
						"1")
				.otherwise("0");

		Field<String> privatoNew;
		// Recomputed private flag from T8 only: null or "R" gives "1", anything else "0".
		privatoNew = decode()
				.when(F(T8, "PAOPRIV", String.class).isNull().or(F(T8, "PAOPRIV", String.class).equal("R")), "1")
				.otherwise("0");

		// Party name: when DENOMCES is empty, first name (right-trimmed), a space and surname;
		// otherwise DENOMCES.
		ragSoc = decode().when(F(T6, "DENOMCES", String.class).eq(""),
				F(T6, "NOMECES", String.class).rtrim().concat(" ").concat(F(T6, "COGNOCES", String.class)))
				.otherwise(F(T6, "DENOMCES", String.class));

		Field<String> statoTrasField = F(T6, "STATOTRAS", String.class);

		// Customer code is TFCLS from its third character on; it feeds CLIENTE_NEW, the CLIENTE
		// fallback and, for non-SAP firms, the T3 join.
		cliente = F(T1, "TFCLS", String.class).substring(3);

		// Base error condition: a matching T13 row exists.
		errore_blu = F(T13, "PROGID", Integer.class).isNotNull();

		// Colonne
		fieldList.add(decode().when(F(T12, "NUMFAT").isNull(), "0").otherwise("1").as("ALLEGATO"));
		// "0" when TFFL2 is empty, "1" for any other value.
		fieldList.add(decode().when(F(T1, "TFFL2", String.class).equal(""), "0").otherwise("1").as("TFFL2"));
		// CLIENTE prefers the customer stored in T5; the STATO entry in the constructor compares
		// it with CLIENTE_NEW.
		fieldList.add(coalesce(F(T5, "CDCFFM", String.class), cliente).as("CLIENTE"));
		fieldList.add(cliente.as("CLIENTE_NEW"));
		fieldList.add(ipaExpr.as("CODEIPA"));
		fieldList.add(ipaNew.as("IPA_NEW"));
		// ERRORI is "1" exactly when errore_blu's base condition holds.
		fieldList.add(decode().when(F(T13, "PROGID", Integer.class).isNull(), "0").otherwise("1").as("ERRORI"));
		fieldList.add(privatoExpr.as("PRIVATO"));
		fieldList.add(privatoNew.as("PRIVATO_NEW"));
		fieldList.add(ipaPEC.as("IPA_PEC"));
		fieldList.add(F(T6, "NOMEXML", String.class).as("NOMEXML"));
		fieldList.add(F(T6, "EXTID", String.class).as("EXTID"));
		fieldList.add(F(T6, "SERVTRA", String.class).as("SERVTRA"));
		fieldList.add(F(T5, "NUMEFATT", String.class).as("NUMEFATT"));
		fieldList.add(val("0").as("FLSEL"));
		fieldList.add(F(T1, "TFDTF").as("TFDTF"));
		fieldList.add(F(T1, "TFTPD").as("TFTPD"));
		fieldList.add(F(T1, "TFNRF").as("TFNRF"));
		fieldList.add(F(T1, "TFAZI").as("TFAZI"));
		fieldList.add(F(T1, "TFTPN").as("TFTPN"));
		fieldList.add(F(T5, "VENDACQU").as("VENDACQU"));
		fieldList.add(F(T6, "PROGID").as("PROGID"));
		// Current mail takes the first non-null of T6 and T8; MAILPEC_NEW below skips T6, so the
		// two differ when T6 holds its own address.
		mailPEC = coalesce(F(T6, "MAILPEC", String.class), F(T8, "MAILPEC", String.class),
				repeat(" ", length(F(T6, "MAILPEC", String.class))));
		fieldList.add(mailPEC.as("MAILPEC"));
		mailPECNew = coalesce(F(T8, "MAILPEC", String.class), repeat(" ", length(F(T6, "MAILPEC", String.class))));
		fieldList.add(mailPECNew.as("MAILPEC_NEW"));
		// A missing T5 total becomes zero rather than null.
		fieldList.add(coalesce(F(T5, "IMPOTOT", BigDecimal.class), val(BigDecimal.ZERO)).as("IMPOFAT"));
		fieldList.add(F(T5, "TIPODOCU", String.class).as("TIPODOC"));


		// Colorazione errori bloccanti
		if (SettingsUtils.getInstance().isReportObsoleteChannelsActive()) {
			errore_blu = errore_blu.or(ipaExpr.ne(ipaNew))
					.or(mailPEC.ne(mailPECNew)).or(privatoExpr.ne(privatoNew));
		}

		// Status: transmitted "T" with an error becomes "E", "V" with a T13 row becomes "C", no T6
		// status becomes "B", anything else passes through. Example: STATOTRAS "T", no T13 row,
		// setting on and CODEIPA differing from IPA_NEW gives "E".
		statoField = decode()
				.when(statoTrasField.equal("T").and(errore_blu), "E")
				.when(statoTrasField.equal("V").and(F(T13, "PROGID", Integer.class).isNotNull()), "C")
				.when(statoTrasField.isNull(), val("B")).otherwise(statoTrasField);

		fieldList.add(statoField.as("STATO"));

		fieldList.add(F(T8, "DTIPA", BigDecimal.class).as("DTAVVIOSERV"));
		fieldList.add(F(T17, "FLGESTFTE", String.class).as("FLGFATTEST"));
		fieldList.add(F(T17, "DTESTFTE", BigDecimal.class).as("DTFATTEST"));

		// DEFAULTIPA exposes the fallback code so callers can compare it with CODEIPA.
		fieldList.add(defaultIPA.as("DEFAULTIPA"));

		Table<Record> FAT;
		// Both branches must produce the same column aliases, since the constructor and
		// getProviderQuery name them; only DSCOCP, TDREG, DESC_GIVA and CODICEISO are added per
		// branch.
		if (YardEnvironment.getTipoAzienda().equals(Firm.FirmType.SAP)) {
			matrix.addEqual(T1, "TFAZI", T9, "TDAZI");
			matrix.addEqual(T1, "TFTPD", T9, "TDCDO");
			matrix.addEqual(T9, "TDCAC", T14, "TBELE");
			matrix.addEqual(T1, "TFAZI", T16, "OFAZI");
			matrix.addEqual(T1, "TFCLS", T16, "OFCOD");
			matrix.addEqual(T9, "TDAZI", T15, "TBCDA");

			matrix.addEqual(T1, "TFAZI", T2, "CDDITTA");

			matrix.addEqual(T1, "TFAZI", T7, "CDDITTA");
			matrix.addEqual(T1, "TFCOM", T7, "CDCOMME");
			matrix.addEqual(T1, "TFCAN", T7, "CDCANT");

			matrix.addEqual(T1, "TFAZI", T8, "CDDITTA");

			matrix.addEqual(T1, "TFAZI", T5, "CDDTFM");
			matrix.addEqual(T1, "TFDTF", T5, "DTFTFM");
			matrix.addEqual(T1, "TFNRF", T5, "NRFTFM");
			matrix.addEqual(T1, "TFTPN", T5, "NFATFM");

			matrix.addEqual(T5, "PROGID", T6, "PROGID");

			matrix.addEqual(T1, "TFAZI", T12, "CDDTFAT");
			matrix.addEqual(T1, "TFDTF", T12, "DATAFAT");
			matrix.addEqual(T1, "TFNRF", T12, "NUMFAT");
			matrix.addEqual(T1, "TFTPN", T12, "NFATFAT");
			matrix.addEqual(T6, "PROGID", T13, "PROGID");

			// Customer code from T16 is cut from the third character, matching how cliente is cut
			// from TFCLS.
			Field<String> gofCli = substring(F(T16, "OFCOD", String.class), 3);
			// Character 63 of T14.TBDAT is the key matched against T15.TBELE, T5.GIVAFM and
			// T12.GIVAFAT, and is also output as TDREG.
			Field<String> btabeCA_Reg = substring(F(T14, "TBDAT", String.class), 63, 1);

			fieldList.add(decode().when(F(T6, "DENOMCES", String.class).isNotNull(), ragSoc)
					.otherwise(F(T16, "OFRAG", String.class)).as("DSCOCP"));
			// DESC_GIVA is 20 characters from position 9 of the same TBDAT, with an empty string
			// when missing.
			fieldList.add(substring(F(T14, "TBDAT", String.class), 63, 1).as("TDREG"));
			fieldList.add(coalesce(substring(F(T14, "TBDAT", String.class), 9, 20), val("")).as("DESC_GIVA"));

			fieldList.add(F(T16, "OFISO", String.class).as("CODICEISO"));

			// Filter: invoice number above zero and not 9999999, TFDTF at or after a fixed bound,
			// TFFL1 not a single space, current firm, and T5 not flagged STORFM. A row with no T5
			// invoice survives only if T8 is not excluded and either T8.DTIPA is null and TFDTF
			// reaches T17.DATAINB2B, DTIPA is positive and TFDTF reaches it, or DTIPA is 0 with
			// PAOPRIV " " or TFDTF reaching DATAINB2B.
			FAT = factory.select(fieldList)//
					.from(T1).join(T9).on(matrix.get(T1, T9))//

					.join(T16).on(matrix.get(T1, T16))//
					.and(val("C", String.class).eq(F(T16, "OFTIP", String.class)))//

					.join(T14).on(F(T14, "TBCDA", String.class).eq(val("000")))//
					.and(F(T14, "TBTIP", String.class).eq(val("TGCA")))//
					.and(matrix.get(T9, T14))//

					.join(T15).on(matrix.get(T9, T15))//
					.and(F(T15, "TBTIP", String.class).eq(val("TGGI")))//
					.and(F(T15, "TBELE", String.class).eq(btabeCA_Reg))//

					.leftOuterJoin(T2).on(matrix.get(T1, T2))//
					.and(F(T2, "CDCANT", String.class).eq(F(T1, "TFCAN", String.class)))//
					.and(F(T2, "CODCLI", String.class).eq(gofCli))//
					.and(F(T2, "CDCOMME", String.class).eq(val("")))//
					.and(F(T2, "CODIPA", String.class).ne(val("")))//
					.and(F(T1, "TFDTF", String.class).greaterOrEqual(F(T2, "DTIPA", String.class)))


					.leftOuterJoin(T7).on(matrix.get(T1, T7))//
					.and(F(T7, "CODCLI", String.class).eq(val("")))//
					.and(F(T1, "TFDTF", String.class).greaterOrEqual(F(T7, "DTIPA", String.class)))//
					.and(F(T7, "CODIPA", String.class).ne(val("")))//

					.leftOuterJoin(T8).on(matrix.get(T1, T8))//
					.and(F(T8, "CODCLI", String.class).eq(gofCli))//
					.and(F(T8, "CDCOMME", String.class).eq(val("")))//
					.and(F(T8, "CDCANT", String.class).eq(val("")))//
					.and(F(T8, "CODIPA", String.class).ne(val(""))//
							.or(F(T8, "ESCLUSOFE", String.class).eq(val("S"))))


					.leftOuterJoin(T5).on(matrix.get(T1, T5))//
					.and(F(T5, "GIVAFM", String.class).eq(btabeCA_Reg))

					.leftOuterJoin(T6).on(matrix.get(T5, T6))//

					.leftOuterJoin(T12).on(matrix.get(T1, T12))//
					.and(F(T12, "GIVAFAT", String.class).eq(btabeCA_Reg))//

					.leftOuterJoin(T13).on(matrix.get(T6, T13).and(F(T13, "PROGRIGA", Integer.class).eq(0)))//

					.join(T17).on(F(T17, "CDDITTA", String.class).eq(F(T1, "TFAZI", String.class)))//

					.where(F(T1, "TFNRF", BigDecimal.class).greaterThan(new BigDecimal(0))//
							.and(F(T1, "TFNRF", BigDecimal.class).notEqual(new BigDecimal(9999999)))//
							.and(F(T1, "TFDTF", BigDecimal.class).greaterOrEqual(new BigDecimal(20140601))//
							.and(F(T1, "TFFL1", String.class).notEqual(" ")))

							.and(F(T1, "TFAZI", String.class).equal(val(YardEnvironment.getAzienda())))


							.and(F(T5, "STORFM", String.class).isNull()//
									.or(F(T5, "STORFM", String.class).eq(val(""))))

							.and(F(T5, "NRFTFM", BigDecimal.class).isNotNull()//
									.or(coalesce(F(T8, "ESCLUSOFE", String.class), val("", String.class)).eq(val("", String.class))//
											.and(F(T8, "DTIPA", BigDecimal.class).isNull()//
													.and(F(T1, "TFDTF", BigDecimal.class).greaterOrEqual(F(T17, "DATAINB2B", BigDecimal.class)))//
													.or(F(T8, "DTIPA", BigDecimal.class).isNotNull().and(
															F(T8, "DTIPA", BigDecimal.class).greaterThan(BigDecimal.ZERO)
																	.and(F(T1, "TFDTF", BigDecimal.class)
																			.greaterOrEqual(F(T8, "DTIPA", BigDecimal.class)))
																	.or((F(T8, "DTIPA", BigDecimal.class)).eq(BigDecimal.ZERO)
																			.and(F(T8, "PAOPRIV", String.class).eq(val(" "))
																					.or(F(T1, "TFDTF", BigDecimal.class)
																							.greaterOrEqual(
																									F(T17, "DATAINB2B",
																											BigDecimal.class))))))))))//
				).asTable("VBFTE");
		} else {
			// Non-SAP firms resolve the customer through T3 and the register description through
			// T4 instead of T16, T14 and T15.
			matrix.addEqual(T1, "TFAZI", T9, "TDAZI");
			matrix.addEqual(T1, "TFTPD", T9, "TDCDO");
			matrix.addEqual(T1, cliente.toString(), T3, "CONTCP");
			matrix.addEqual(T9, "TDREG", T4, "XCODTB");

			matrix.addEqual(T1, "TFAZI", T2, "CDDITTA");
			matrix.addEqual(T3, "CONTCP", T2, "CODCLI");

			matrix.addEqual(T1, "TFAZI", T7, "CDDITTA");
			matrix.addEqual(T1, "TFCOM", T7, "CDCOMME");
			matrix.addEqual(T1, "TFCAN", T7, "CDCANT");

			matrix.addEqual(T1, "TFAZI", T8, "CDDITTA");
			matrix.addEqual(T3, "CONTCP", T8, "CODCLI");

			matrix.addEqual(T1, "TFAZI", T5, "CDDTFM");
			matrix.addEqual(T1, "TFDTF", T5, "DTFTFM");
			matrix.addEqual(T1, "TFNRF", T5, "NRFTFM");
			matrix.addEqual(T1, "TFTPN", T5, "NFATFM");

			matrix.addEqual(T5, "PROGID", T6, "PROGID");

			matrix.addEqual(T1, "TFAZI", T10, "CNAZI");
			matrix.addEqual(T1, "TFCOM", T10, "CNCOM");
			matrix.addEqual(T1, "TFCAN", T10, "CNCOD");

			matrix.addEqual(T1, "TFAZI", T11, "CCAZI");
			matrix.addEqual(T1, "TFCLS", T11, "CCCLI");
			matrix.addEqual(T1, "TFCAN", T11, "CCCAN");

			matrix.addEqual(T1, "TFAZI", T12, "CDDTFAT");
			matrix.addEqual(T1, "TFDTF", T12, "DATAFAT");
			matrix.addEqual(T1, "TFNRF", T12, "NUMFAT");
			matrix.addEqual(T1, "TFTPN", T12, "NFATFAT");

			matrix.addEqual(T6, "PROGID", T13, "PROGID");

			// DESC_GIVA here comes from positions 9 to 28 of T4.XDATTB.
			fieldList.add(coalesce(substring(F(T4, "XDATTB", String.class), 9, 20), val("")).as("DESC_GIVA"));
			fieldList.add(F(T9, "TDREG", String.class).as("TDREG"));
			fieldList.add(decode().when(F(T6, "DENOMCES", String.class).isNotNull(), ragSoc)
					.otherwise(F(T3, "DSCOCP", String.class)).as("DSCOCP"));

			// CODICEISO comes from T18, which is an inner join, so invoices without a T18 row for
			// the account are dropped.
			fieldList.add(F(T18, "CISOCA", String.class).as("CODICEISO"));


			// This applies the same row filter as the SAP branch. T17 is matched on the settings
			// row the program reads for the firm (the blank one unless a SAP firm is chosen).
			FAT = factory.select(fieldList)//
					.from(T1).join(T9).on(matrix.get(T1, T9))//
					.join(T3).on(cliente.eq(F(T3, "CONTCP", String.class)))//
					.join(T4).on(matrix.get(T9, T4))//

					.leftOuterJoin(T2).on(matrix.get(T1, T2))//
					.and(F(T2, "CDCANT", String.class).eq(F(T1, "TFCAN", String.class)))//
					.and(matrix.get(T3, T2))//
					.and(F(T2, "CDCOMME", String.class).eq(val("")))//
					.and(F(T1, "TFDTF", BigDecimal.class).greaterOrEqual(F(T2, "DTIPA", BigDecimal.class)))//
					.and(F(T2, "CODIPA", String.class).ne(val("")))//

					.leftOuterJoin(T7).on(matrix.get(T1, T7))//
					.and(F(T7, "CODCLI", String.class).eq(val("")))//
					.and(F(T1, "TFDTF", BigDecimal.class).greaterOrEqual(F(T7, "DTIPA", BigDecimal.class)))//
					.and(F(T7, "CODIPA", String.class).ne(val("")))//


					.leftOuterJoin(T8).on(F(T8, "CDDITTA", String.class).eq(F(T1, "TFAZI", String.class)))//
					.and(matrix.get(T3, T8))//
					.and(F(T8, "CDCOMME", String.class).eq(val("")))//
					.and(F(T8, "CDCANT", String.class).eq(val("")))//
					.and(F(T8, "CODIPA", String.class).ne(val(""))//
							.or(F(T8, "ESCLUSOFE", String.class).eq(val("S"))))//

					.leftOuterJoin(T5).on(matrix.get(T1, T5))//

					.leftOuterJoin(T6).on(matrix.get(T5, T6))//

					.leftOuterJoin(T12).on(matrix.get(T1, T12))

					.leftOuterJoin(T13).on(matrix.get(T6, T13).and(F(T13, "PROGRIGA", Integer.class).eq(0)))

					.join(T18).on(F(T18, "CONTCA", String.class).eq(F(T3, "CONTCP", String.class)))

					.join(T17).on(F(T17, "CDDITTA", String.class).eq(val(SettingsUtils.getSelectedFirm())))
					.where(field("XTIPTB", String.class).eq(val("01GI"))
							.and(F(T1, "TFNRF", BigDecimal.class).greaterThan(new BigDecimal(0))
									.and(F(T1, "TFNRF", BigDecimal.class).notEqual(new BigDecimal(9999999)))
									.and(F(T1, "TFDTF", BigDecimal.class).greaterOrEqual(new BigDecimal(20140601))
									.and(F(T1, "TFFL1", String.class).notEqual(" ")))
									.and(F(T1, "TFAZI", String.class).equal(val(YardEnvironment.getAzienda()))))



							.and(F(T5, "STORFM", String.class).isNull()//
									.or(F(T5, "STORFM", String.class).eq(val(""))))//

							.and(F(T5, "NRFTFM", BigDecimal.class).isNotNull()//
									.or(coalesce(F(T8, "ESCLUSOFE", String.class), val("", String.class)).eq(val("", String.class))//
											.and(F(T8, "DTIPA", BigDecimal.class).isNull()//
													.and(F(T1, "TFDTF", BigDecimal.class).greaterOrEqual(F(T17, "DATAINB2B", BigDecimal.class)))//
													.or(F(T8, "DTIPA", BigDecimal.class).isNotNull()

															.and(F(T8, "DTIPA", BigDecimal.class).greaterThan(BigDecimal.ZERO)
																	.and(F(T1, "TFDTF", BigDecimal.class).greaterOrEqual(F(T8, "DTIPA", BigDecimal.class)))
																	.or((F(T8, "DTIPA", BigDecimal.class).eq(BigDecimal.ZERO)
																			.and(F(T8, "PAOPRIV", String.class).eq(val(" "))
																					.or(F(T1, "TFDTF", BigDecimal.class)
																							.greaterOrEqual(F(T17, "DATAINB2B", BigDecimal.class)))))))))))
					).asTable("VBFTE");
		}

		// The returned table is named "VBFTE"; callers alias its columns through VBFTEU.
		return FAT;
	}

	/**
	 * Holds no resources of its own, so there is nothing to release.
	 */
	public void dispose() {

	}

	/**
	 * A null input keeps the current rows and selection; any other input clears the selection
	 * before reloading, so isDirty turns false.
	 */
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		if (newInput == null) {
			return;
		}
		elementSelect.clear();
		reload();
	}

	/**
	 * Returns the rows already loaded by the base class; this runs no query itself.
	 */
	@Override
	public Object[] getElements(Object inputElement) {
		return getRecords().toArray();
	}

	@Override
	protected String getAlias(String tableName) {
		// Looks up the inherited tables map and returns the entry's string form.
		return tables.get(tableName).toString();
	}

	@SuppressWarnings("unchecked")
	@Override
	protected SelectOrderByStep getProviderQuery(SelectSelectStep select) {

		// Starts from an always-true condition so every filter below can be appended with and.
		Condition whereCond = val("1").eq(val("1"));

		SelectJoinStep sel = select.from(VBFTEU);

		// Domestic: ISO code "IT". Foreign: non-empty code other than "IT", T17 flag "S" and TFDTF
		// at or after DTFATTEST.
		Condition notForeignInvoicesCond = F(VBFTEU, "CODICEISO", String.class).eq("IT");
		Condition foreignInvoicesCond = F(VBFTEU, "CODICEISO", String.class).notEqual("")
				.and(F(VBFTEU, "CODICEISO", String.class).notEqual("IT"))
				.and(F(VBFTEU, "FLGFATTEST", String.class).eq("S"))
				.and(F(VBFTEU, "TFDTF", BigDecimal.class)
						.compare(Comparator.GREATER_OR_EQUAL, F(VBFTEU, "DTFATTEST", BigDecimal.class)));

		// A "B" row is kept only if DTAVVIOSERV is set, or it is null and the invoice is domestic
		// or an enabled foreign one. Example: STATO "B", DTAVVIOSERV null, CODICEISO "" is
		// dropped.
		whereCond = whereCond.and(
				F(VBFTEU, "STATO", String.class).ne("B")
						.or(F(VBFTEU, "DTAVVIOSERV", BigDecimal.class).isNull()
								.and(notForeignInvoicesCond.or(foreignInvoicesCond))
								.or(F(VBFTEU, "DTAVVIOSERV", BigDecimal.class).isNotNull())));

		// Rows with PRIVATO "1" are hidden unless the private-cantieri setting is on.
		if (!SettingsUtils.getInstance().isPrivatiCantieriEnabled()) {
			whereCond = whereCond.and(F(VBFTEU, "PRIVATO", String.class).ne(val("1")));
		}

		// "X" rows are always hidden; a null STATO is read as " " so it is not dropped by the
		// comparison.
		whereCond = whereCond.and(coalesce(F(VBFTEU, "STATO", String.class), val(" ", String.class))
				.ne("X"));

		return sel.where(whereCond);
	}

	@SuppressWarnings("unchecked")
	@Override
	public Stream<Record> getCustomerListForUpdateChannel() throws SQLException {

		// Reuses the calculated STATO, which adds the "E" rule for a changed customer on top of
		// the base status.
		Field<String> statoField = (Field<String>) calculated.get("STATO");

		// The customer account is selected under alias "conto", followed by a constant empty
		// string column.
		Field<String> conto = ((Field<String>) calculated.get("CLIENTE")).as("conto");

		// Distinct, so each account appears once.
		SelectSelectStep select = factory.selectDistinct(conto, val("", String.class));

		// Adds to the view filter a restriction to statuses T, B, R and E.
		Select<Record> records = ((SelectWhereStep) getProviderQuery(select))
				.where(statoField.eq("T").or(statoField.eq("B")).or(statoField.eq("R")).or(statoField.eq("E")));


		// The connection is set on the shared factory just before fetching; the SQL is rendered
		// with values inlined and run as text.
		factory.setConnection(StatementFactory.getConnection());
		// The caller owns the returned stream of account records.
		return factory.fetch(records.getSQL(true)).stream();
	}

	@Override
	protected Map<String, Field<?>> getCalculatedFields() {
		// Returns the live map, not a copy.
		return calculated;
	}

	@Override
	protected String[] getDefaultOrder() {
		// Returns the shared array; changing its contents changes the order for later queries.
		return defaultOrder;
	}

	@Override
	public boolean isDirty() {
		// Dirty means at least one element is selected.
		return (!elementSelect.isEmpty());
	}

	@Override
	protected void setGridColumns(int index, GridColumn element) {
		// Inserts at the given position, shifting later columns right.
		alGridColumns.add(index, element);
	}

	@Override
	public void addGreyElement(Object element) {
		// Adds to the same set returned by getGreyMap.
		gray.add(element);
	}

	@Override
	public HashSet<Object> getGreyMap() {
		// Returns the live set; changes by the caller affect this provider.
		return gray;
	}

	@Override
	public boolean isEof() {
		// Returns the inherited end-of-data flag unchanged.
		return isEof;
	}

}
