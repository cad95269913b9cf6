/*
 * Builds the query and the computed columns for a table that links accounting documents to FTPAF
 * invoice rows whose VENDACQU is "I". The inGalileo flag, fixed in the constructor, picks one of
 * two query shapes. When it is false, the query starts from CGIGA and keeps only documents with no
 * matching CGMOV or CGMPI row. When it is true, it starts from fileRecord, an alias of CGMOV00F or
 * CGMPI00F, and left-joins CGIGA and the invoice tables. The constructor and setTypeMoviments both
 * rebuild fileRecord and the calculated expressions, so setTypeMoviments must run before
 * getProviderQuery for a switch of file to show up in the query.
 */
package it.smi.adex.contentproviders.reverseinvoicesintegration;

import static org.jooq.impl.Factory.coalesce;
import static org.jooq.impl.Factory.decode;
import static org.jooq.impl.Factory.substring;
import static org.jooq.impl.Factory.table;
import static org.jooq.impl.Factory.val;

import it.smi.adex.Messages;
import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.enums.ReverseInvoicesIntegrationColumnFilterEnum;
import it.smi.adex.enums.ReverseInvoicesIntegrationErrorMsgEnum;
import it.smi.adex.installation.galileoversions.AbstractInstaller;
import it.smi.adex.utils.StringUtils;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.adex.utils.reverseinvoicesintegration.ReverseInvoicesIntegrationUtils;
import it.smi.adex.views.mapping.AbstractExtensionProvider;
import it.smi.adex.views.reverseinvoicesintegration.ReverseInvoicesIntegrationView;
import it.smi.palmax.sqlutility.SqlLibrary;

import java.math.BigDecimal;
import java.util.HashMap;

import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PlatformUI;
import org.jooq.Comparator;
import org.jooq.Record;
import org.jooq.SQLDialect;
import org.jooq.SelectJoinStep;
import org.jooq.SelectOrderByStep;
import org.jooq.SelectSelectStep;
import org.jooq.Table;
import org.jooq.impl.Factory;

/**
 * A read-only extension provider: alreadyExists always answers false, persist does nothing, and
 * the only edit handled is the FLSEL selection column, which is passed on to the open view.
 */
public class ReverseInvoicesIntegrationProvider extends AbstractExtensionProvider {

	/**
	 * Each alias wraps the library-qualified name that SqlLibrary gives for a physical file and is
	 * aliased with that file name, so every F(alias, column) call resolves against that alias in
	 * the generated SQL.
	 */
	private final Table<Record> CGMOV;
	private final Table<Record> CGMPI;
	/**
	 * CGMOVSUB is a second alias of CGMOV00F under its own name, used only inside the EXISTS
	 * subqueries so that it stays separate from fileRecord, which can itself be CGMOV00F.
	 */
	private final Table<Record> CGMOVSUB;
	private final Table<Record> CGLEG;
	/**
	 * SMTABGI and SMTABCA both alias SMTAB00F; the two aliases let one table be joined twice, once
	 * filtered on XTIPTB "01GI" against TPGI and once on "01CA" against CAUS.
	 */
	private final Table<Record> SMTABGI;
	private final Table<Record> SMTABCA;
	private final Table<Record> CGPCO;
	private final Table<Record> CGANA;
	private final Table<Record> CGIGG;
	private final Table<Record> CGIGC;
	private final Table<Record> CGIGA;
	private final Table<Record> FTPAF;
	private final Table<Record> FTPAI;
	private final Table<Record> FTPAX;
	private final Table<Record> FTPAG;

	/**
	 * Physical file names, used both to look up library-qualified names and as aliases and keys in
	 * the inherited tables map.
	 */
	private final String fileCGMOV = "CGMOV00F";
	private final String fileCGMPI = "CGMPI00F";
	private final String fileCGMOVSUB = "CGMOVSUB";
	private final String fileSMTAB = "SMTAB00F";
	private final String fileSMTABGI = "SMTABGI";
	private final String fileSMTABCA = "SMTABCA";
	private final String fileCGLEG = "CGLEG00F";
	private final String fileCGPCO = "CGPCO00F";
	private final String fileCGANA = "CGANA00F";
	private final String fileCGIGG = "CGIGG00F";
	private final String fileCGIGC = "CGIGC00F";
	private final String fileCGIGA = "CGIGA00F";
	private final String fileFTPAF = "FTPAF55F";
	private final String fileFTPAI = "FTPAI55F";
	private final String fileFTPAX = "FTPAX55F";
	private final String fileFTPAG = "FTPAG55F";

	/**
	 * Library name that SqlLibrary returns for CGLEG00F. When it is null or empty,
	 * getProviderQuery takes the branches that skip the CGLEG join and match document numbers on
	 * NRDO only.
	 */
	private String existsCGLEG = null;

	/**
	 * Unboxed in every if, so it must not be null; it is set once in the constructor and never
	 * changed afterwards.
	 */
	private Boolean inGalileo;	
	/**
	 * The defaults are the accounting-movement state (CGMOV00F, suffix "CM"); setTypeMoviments
	 * keeps typeMoviments, accountMoviment, fileName and finalMetadata in step.
	 */
	private ReverseInvoicesIntegrationView.TypeMoviments typeMoviments = ReverseInvoicesIntegrationView.TypeMoviments.ACCOUNTINGMOVIMENTS;
	boolean accountMoviment = typeMoviments.equals(ReverseInvoicesIntegrationView.TypeMoviments.ACCOUNTINGMOVIMENTS);
	private String fileName = fileCGMOV;
	/**
	 * Suffix appended to column prefixes in fileRecord, so "DTDO" + "CM" gives DTDOCM in CGMOV00F,
	 * and "DTDO" + "PI" gives DTDOPI in CGMPI00F.
	 */
	private String finalMetadata = "CM";

	/**
	 * Aliased as fileName plus "O", for example CGMPI00FO, so it never clashes with the CGMPI00F
	 * alias used by the correlated EXISTS subquery over the same file.
	 */
	private Table<Record> fileRecord;

	public ReverseInvoicesIntegrationProvider(Boolean inGalileo) {
		super(new Metadata());
		this.inGalileo = inGalileo;
		this.accountMoviment = typeMoviments.equals(ReverseInvoicesIntegrationView.TypeMoviments.ACCOUNTINGMOVIMENTS);
		SqlLibrary lib = SqlLibrary.getInstance();
		// Looked up only once here, so the choice between the CGLEG and non-CGLEG query branches
		// is fixed for the life of the provider.
		this.existsCGLEG = SqlLibrary.getInstance().getLibrary(fileCGLEG);
		this.CGMOV = table(lib.getFileLibraryName(fileCGMOV)).as(fileCGMOV);
		this.CGMPI = table(lib.getFileLibraryName(fileCGMPI)).as(fileCGMPI);
		this.CGMOVSUB = table(lib.getFileLibraryName(fileCGMOV)).as(fileCGMOVSUB);
		this.CGLEG = table(lib.getFileLibraryName(fileCGLEG)).as(fileCGLEG);
		this.SMTABGI = table(lib.getFileLibraryName(fileSMTAB)).as(fileSMTABGI);
		this.SMTABCA = table(lib.getFileLibraryName(fileSMTAB)).as(fileSMTABCA);
		this.CGPCO = table(lib.getFileLibraryName(fileCGPCO)).as(fileCGPCO);
		this.CGANA = table(lib.getFileLibraryName(fileCGANA)).as(fileCGANA);
		this.CGIGG = table(lib.getFileLibraryName(fileCGIGG)).as(fileCGIGG);
		this.CGIGC = table(lib.getFileLibraryName(fileCGIGC)).as(fileCGIGC);
		this.CGIGA = table(lib.getFileLibraryName(fileCGIGA)).as(fileCGIGA);
		this.FTPAF = table(lib.getFileLibraryName(fileFTPAF)).as(fileFTPAF);
		this.FTPAI = table(lib.getFileLibraryName(fileFTPAI)).as(fileFTPAI);
		this.FTPAX = table(lib.getFileLibraryName(fileFTPAX)).as(fileFTPAX);
		this.FTPAG = table(lib.getFileLibraryName(fileFTPAG)).as(fileFTPAG);
		tables.put(fileCGMOV, CGMOV);
		tables.put(fileCGMPI, CGMPI);
		tables.put(fileCGMOV, CGMOVSUB);
		tables.put(fileCGLEG, CGLEG);
		tables.put(fileSMTABGI, SMTABGI);
		tables.put(fileSMTABCA, SMTABCA);
		tables.put(fileCGPCO, CGPCO);
		tables.put(fileCGANA, CGANA);
		tables.put(fileCGIGG, CGIGG);
		tables.put(fileCGIGC, CGIGC);
		tables.put(fileCGIGA, CGIGA);
		tables.put(fileFTPAF, FTPAF);
		tables.put(fileFTPAI, FTPAI);
		tables.put(fileFTPAX, FTPAX);
		tables.put(fileFTPAG, FTPAG);
		// The calculated map is created empty before calculated() fills it, so it already exists
		// when the first put runs.
		this.calculated = new HashMap<>();
		this.calculated(lib);
	}

	/**
	 * Recreates fileRecord from the current fileName, registers it under fileName, and puts one
	 * expression per output column key. Because inGalileo never changes after construction, every
	 * call puts the same set of keys and overwrites the previous expressions. In Galileo mode most
	 * columns read from fileRecord with the finalMetadata suffix. Otherwise they read from CGIGA,
	 * whose column names carry no suffix.
	 */
	private void calculated(SqlLibrary lib) {
		fileRecord = table(lib.getFileLibraryName(fileName)).as(fileName + "O");
		tables.put(fileName, fileRecord);
		// FLSEL is the selection checkbox column; the query always yields false, and user edits go
		// through setValue.
		calculated.put("FLSEL", val(false));
		if (inGalileo) {
			// For example, in Galileo accounting mode DTDOC reads DTDOCM from the CGMOV00FO alias,
			// while outside Galileo it reads CGIGA.DTDO.
			calculated.put("DTDOC", F(fileRecord, "DTDO" + finalMetadata, BigDecimal.class));
		} else {
			calculated.put("DTDOC", F(CGIGA, "DTDO", BigDecimal.class));
		}
		// Compares the string forms of the two versions lexicographically. At or after V901504 in
		// that order, NRDOC is the string column NDOC; before it, NRDOC is the numeric column
		// NRDO.
		if (ReverseInvoicesIntegrationUtils.retrievingGalileoVersion().toString()
				.compareTo(AbstractInstaller.SmiVersion.V901504.toString()) >= 0) {
			if (inGalileo) {
				calculated.put(ReverseInvoicesIntegrationView.NRDOC, F(fileRecord, "NDOC" + finalMetadata, String.class));
			} else {
				calculated.put(ReverseInvoicesIntegrationView.NRDOC, F(CGIGA, "NDOC", String.class));
			}
		} else {
			if (inGalileo) {
				calculated.put(ReverseInvoicesIntegrationView.NRDOC, F(fileRecord, "NRDO" + finalMetadata, BigDecimal.class));
			} else {
				calculated.put(ReverseInvoicesIntegrationView.NRDOC, F(CGIGA, "NRDO", BigDecimal.class));
			}
		}
		// CGPCO is left-joined in every branch, so CONTIVA and its description are null when no
		// account row matches.
		calculated.put("CONTIVA", F(CGPCO, "CONTCP", String.class));
		calculated.put("DSCOCP_CONTIVA", F(CGPCO, "DSCOCP", String.class));
		// FTPAF is left-joined in the Galileo branches, so this coalesce and the ones below turn a
		// missing invoice into "" or zero rather than null.
		calculated.put("TIPODOC", coalesce(F(FTPAF, "TIPODOCU", String.class), val("")));
		calculated.put("DATAFATT", coalesce(F(FTPAF, "DATAFATT", BigDecimal.class), val(BigDecimal.ZERO)));
		if (inGalileo) {
			calculated.put("TPGI", F(fileRecord, "TPGI" + finalMetadata, String.class));
		} else {
			calculated.put("TPGI", F(CGIGA, "TPGI", String.class));
		}
		if (inGalileo) {
			// DTRG exists only in Galileo mode, where the settings can choose it as the date
			// filter column in getProviderQuery.
			calculated.put("DTRG", F(fileRecord, "DTRG" + finalMetadata, BigDecimal.class));
		}
		// jOOQ substring is 1-based with a length, so (9, 20) takes characters 9 through 28 of
		// XDATTB.
		calculated.put("DESC_TPGI", substring(F(SMTABGI, "XDATTB", String.class), 9, 20));
		if (inGalileo) {
			calculated.put("AAPR", F(fileRecord, "AAPR" + finalMetadata, String.class));
		}
		// PROGID and PROGFPE below come from CGIGA, which is a left join in Galileo mode, so they
		// fall back to zero when no CGIGA row matches.
		calculated.put("PROGID", coalesce(F(CGIGA, "PROGFTE", BigDecimal.class), val(BigDecimal.ZERO)));
		calculated.put("NOMEXML", coalesce(F(FTPAI, "NOMEXML", String.class), val("")));
		// stato errore (E) per le righe con stato trasmissione uguale a T che hanno errori in FTPAX
		calculated.put("STATO",
				coalesce(decode()
						.when(coalesce(F(FTPAI, "EXTID", String.class), val("")).eq(""),
								decode()
										.when(F(FTPAI, "STATOTRAS", String.class).eq("T")
												.and(F(FTPAX, "PROGID", BigDecimal.class).isNotNull()), "E")
										.otherwise(coalesce(F(FTPAI, "STATOTRAS", String.class), val("B"))))
						.when(F(FTPAI, "STATOTRAS", String.class).eq("V")
								.and(F(FTPAX, "PROGID", BigDecimal.class).isNotNull()), "C")
						.otherwise(F(FTPAI, "STATOTRAS", String.class)), "B"));
		// Worked through the STATO expression above: with an empty or null EXTID, STATOTRAS "T"
		// plus an FTPAX row gives "E", and any other case gives STATOTRAS, or "B" when that is
		// null. With a non-empty EXTID, STATOTRAS "V" plus an FTPAX row gives "C", and otherwise
		// STATOTRAS is used, with the outer coalesce turning null into "B". PAOPRIV itself has no
		// coalesce and can be null.
		calculated.put("PAOPRIV", F(FTPAI, "PAOPRIV", String.class));
		if (inGalileo) {
			calculated.put("CONT", F(fileRecord, "CONT" + finalMetadata, String.class));
		} else {
			calculated.put("CONT", F(CGIGA, "CONT", String.class));
		}
		if (inGalileo) {
			if (accountMoviment) {
				// In Galileo mode CONS reads CONSCM only for accounting movements; in CGMPI mode
				// it is a constant empty string.
				calculated.put("CONS", F(fileRecord, "CONSCM", String.class));
			} else {
				calculated.put("CONS", val(""));
			}
		} else {
			calculated.put("CONS", F(CGIGA, "CONS", String.class));
		}
		if (inGalileo) {
			calculated.put("CAUS", F(fileRecord, "CAUS" + finalMetadata, String.class));
		} else {
			calculated.put("CAUS", F(CGIGA, "CAUS", String.class));
		}
		// Uses the same XDATTB slice, characters 9 to 28, as DESC_TPGI, but from the alias joined
		// on CAUS.
		calculated.put("DESC_CAUS", substring(F(SMTABCA, "XDATTB", String.class), 9, 20));
		if (inGalileo) {
			// Outside Galileo, NONP is a constant 0 because CGIGA supplies no such column here.
			calculated.put("NONP", F(fileRecord, "NONP" + finalMetadata, BigDecimal.class));
		} else {
			calculated.put("NONP", val(0));
		}
		calculated.put("EXTID", coalesce(F(FTPAI, "EXTID", String.class), val("")));
		calculated.put("PROGFPE", coalesce(F(CGIGA, "PROGFPE", BigDecimal.class), val(BigDecimal.ZERO)));
		calculated.put("PROFATFPE", coalesce(F(CGIGA, "PROFATFPE", BigDecimal.class), val(BigDecimal.ZERO)));
		calculated.put("SERVTRA", coalesce(F(FTPAI, "SERVTRA", String.class), val("")));
		// When no FTPAF row matches, the invoice number shows the Messages.nonattribuito text
		// instead of null.
		calculated.put("NUMEFATT", coalesce(F(FTPAF, "NUMEFATT", String.class), val(Messages.nonattribuito)));
		// ERRORI is true exactly when the left-joined FTPAX row with PROGRIGA 0 exists, which is
		// detected by a non-null PROGID.
		calculated.put("ERRORI", decode().when(F(FTPAX, "PROGID", BigDecimal.class).isNotNull(), true).otherwise(false));
		// When TESTO is null, the equality is unknown in SQL, so the decode falls to otherwise and
		// yields false.
		calculated.put("GENERIC_ERROR_EXTRACTOR",
				decode().when(F(FTPAX, "TESTO", String.class).eq(ReverseInvoicesIntegrationErrorMsgEnum.MSG_EXTRACTION.getDescription()), true).otherwise(false));
		calculated.put("TESTO", coalesce(F(FTPAX, "TESTO", String.class), val("")));
		// FTPAG is always a left join, so these three columns default to zero or "" when no row
		// matches.
		calculated.put("DATACOLL", coalesce(F(FTPAG, "DATACOLL", BigDecimal.class), val(BigDecimal.ZERO)));
		calculated.put("IDDOCOLL", coalesce(F(FTPAG, "IDDOCOLL", String.class), val("")));
		calculated.put("ITEMCOLL", coalesce(F(FTPAG, "ITEMCOLL", String.class), val("")));
	}

	@Override
	protected Object[] getDefaultOrder2() {
		// Key and flag pairs for the default sort: DTDOC with false, then TPGI with true.
		return new Object[] { "DTDOC", false, "TPGI", true };
	}

	@Override
	protected boolean alreadyExists(SimpleRecord me) {
		// Always false, so no record is ever reported as already present.
		return false;
	}

	@Override
	public void persist() {		
	}

	/**
	 * Adds FROM, JOIN and WHERE clauses to the given select. The shape depends on inGalileo, on
	 * whether CGLEG00F was found and, in Galileo mode, on accountMoviment. jOOQ select steps of
	 * this kind mutate one query object, so joins and conditions added through selectCgmov without
	 * keeping their return values still end up in the returned step.
	 */
	@Override
	protected SelectOrderByStep getProviderQuery(SelectSelectStep select) {
		// This Factory only builds the selectOne subqueries used inside EXISTS; the outer query
		// comes from the select argument.
		Factory factory = new Factory(SQLDialect.DB2);
		// In Galileo mode the settings pick DTRG or DTDO, and the suffix is added later, so DTRG
		// becomes DTRGCM or DTRGPI. Outside Galileo the value is always DTDO, but that branch
		// filters on CGIGA.DTDO directly and never reads it.
		String columnToFilter = inGalileo
				? SettingsUtils.getInstance().getColumnToFilterReverseInvoicesIntegration()
						.equals(ReverseInvoicesIntegrationColumnFilterEnum.DATA_REGISTRAZIONE.getValue()) ? "DTRG" : "DTDO"
				: "DTDO";

		SelectJoinStep selectCgmov;
		// The inner joins to FTPAF, FTPAI, SMTABGI and SMTABCA drop any CGIGA row that lacks one
		// of them. FTPAF must be joined before FTPAI, FTPAG and FTPAX because their ON clauses
		// refer to FTPAF.
		if (!inGalileo) {
			// query sui documenti di CGIGA00F non ancora registrati in CGMOV00F / CGMPI00F
			// Joins

			selectCgmov = select.from(CGIGA);
			// Join for ftpaf
			selectCgmov.join(FTPAF).on(F(FTPAF, "PROGID", BigDecimal.class).eq(F(CGIGA, "PROGFTE", BigDecimal.class)).and(
					F(FTPAF, "PROGFATT", BigDecimal.class).eq(F(CGIGA, "PROFATFTE", BigDecimal.class))
					.and(F(FTPAF, "VENDACQU", String.class).eq("I")).and(F(FTPAF, "STORFM", String.class).eq(""))));
			// Join for ftpai
			selectCgmov.join(FTPAI).on(F(FTPAI, "PROGID", BigDecimal.class).eq(F(FTPAF, "PROGID", BigDecimal.class)));
			// Left Join for ftpag
			selectCgmov.leftOuterJoin(FTPAG)
			.on(F(FTPAG, "PROGID", BigDecimal.class).eq(F(FTPAF, "PROGID", BigDecimal.class))
					.and(F(FTPAG, "PROGFATT", BigDecimal.class).eq(F(FTPAF, "PROGFATT", BigDecimal.class))));
			// Join for SMTABGI
			selectCgmov.join(SMTABGI).on(F(SMTABGI, "XCODTB", String.class).eq(F(CGIGA, "TPGI", String.class))
					.and(F(SMTABGI, "XTIPTB", String.class).eq("01GI")).and(substring(F(SMTABGI, "XDATTB", String.class), 57, 1).eq("A")));
			// Join for SMTABCA
			selectCgmov.join(SMTABCA).on(F(SMTABCA, "XCODTB", String.class).eq(F(CGIGA, "CAUS", String.class))
					.and(F(SMTABCA, "XTIPTB", String.class).eq("01CA")));
			// Left Join for cgpco
			selectCgmov.leftOuterJoin(CGPCO)
			.on(F(CGPCO, "CONTCP", String.class)
					.eq(decode().when(F(CGIGA, "CONS", String.class).ne(""), F(CGIGA, "CONS", String.class))
							.otherwise(F(CGIGA, "CONT", String.class))));
			// Left Join for ftpax
			selectCgmov.leftOuterJoin(FTPAX).on(
					F(FTPAX, "PROGID", BigDecimal.class).eq(F(FTPAF, "PROGID", BigDecimal.class)).and(F(FTPAX, "PROGRIGA", BigDecimal.class).eq(BigDecimal.ZERO)));
			// With CGLEG present, document numbers are matched on NDOC when CGIGA.NDOC trims to a
			// non-empty value, and otherwise on NRDO. For example, NDOC "  " trims to "", so NRDO
			// 123 must equal NRDOCM 123. The (eq and non-blank) or (blank and NRDO) pair is passed
			// as one argument, so it stays grouped inside the surrounding ANDs.
			if (StringUtils.isNotEmpty(existsCGLEG)) {
				// A left join: CGIGA rows with no CGMOV match get null in every CGMOV column,
				// which the WHERE below uses to keep only unregistered documents.
				selectCgmov.leftOuterJoin(CGMOV)
				.on(F(CGIGA, "TPGI", String.class).eq(F(CGMOV, "TPGICM", String.class))
						.and(F(CGIGA, "CONT", String.class).eq(F(CGMOV, "CONTCM", String.class)))
						.and(F(CGIGA, "CONS", String.class).eq(F(CGMOV, "CONSCM", String.class)))
						.and(F(CGIGA, "DTDO", BigDecimal.class).eq(F(CGMOV, "DTDOCM", BigDecimal.class)))
						.and(F(CGIGA, "NDOC", String.class).eq(F(CGMOV, "NDOCCM", String.class)).and(F(CGIGA, "NDOC", String.class).trim().notEqual(""))
								.or(F(CGIGA, "NDOC", String.class).trim().eq("")
										.and(F(CGIGA, "NRDO", BigDecimal.class).eq(F(CGMOV, "NRDOCM", BigDecimal.class)))))
						.and(F(CGIGA, "CAUS", String.class).eq(F(CGMOV, "CAUSCM", String.class))));
				selectCgmov.leftOuterJoin(CGMPI)
				.on(F(CGIGA, "TPGI", String.class).eq(F(CGMPI, "TPGIPI", String.class))
						.and(F(CGIGA, "CONT", String.class).eq(F(CGMPI, "CONTPI", String.class)))
						.and(F(CGIGA, "DTDO", BigDecimal.class).eq(F(CGMPI, "DTDOPI", BigDecimal.class)))
						.and(F(CGIGA, "NDOC", String.class).eq(F(CGMPI, "NDOCPI", String.class)).and(F(CGIGA, "NDOC", String.class).trim().notEqual(""))
								.or(F(CGIGA, "NDOC", String.class).trim().eq("")
										.and(F(CGIGA, "NRDO", BigDecimal.class).eq(F(CGMPI, "NRDOPI", BigDecimal.class)))))
						.and(F(CGIGA, "CAUS", String.class).eq(F(CGMPI, "CAUSPI", String.class))));
				// Acts as an anti-join. A row is kept when some CGMOV key column is null and some
				// CGMPI key column is null, when STATOTRAS is not "" or "X", and when DTDO is on
				// or after the activation date. A null STATOTRAS makes NOT IN unknown, so that row
				// is also dropped.
				selectCgmov.where(
						F(CGMOV, "TPGICM", String.class).isNull().or(F(CGMOV, "CONTCM", String.class).isNull())
						.or(F(CGMOV, "CONSCM", String.class).isNull()).or(F(CGMOV, "DTDOCM", BigDecimal.class).isNull())
						.or(F(CGMOV, "NDOCCM", String.class).isNull()).or(F(CGMOV, "NRDOCM", BigDecimal.class).isNull())
						.or(F(CGMOV, "CAUSCM", String.class).isNull())).and(F(CGMPI, "TPGIPI", String.class).isNull()
								.or(F(CGMPI, "CONTPI", String.class).isNull()).or(F(CGMPI, "DTDOPI", BigDecimal.class).isNull())
								.or(F(CGMPI, "NDOCPI", String.class).isNull()).or(F(CGMPI, "NRDOPI", BigDecimal.class).isNull())
								.or(F(CGMPI, "CAUSPI", String.class).isNull()))
								.and(F(FTPAI, "STATOTRAS", String.class).notIn("", "X"))
								.and(F(CGIGA, "DTDO", BigDecimal.class).compare(Comparator.GREATER_OR_EQUAL,
										SettingsUtils.getInstance().getActivationDateReverseInvoices()));
			} else {
				// Without CGLEG, the match uses NRDO alone and ignores NDOC.
				selectCgmov.leftOuterJoin(CGMOV)
				.on(F(CGIGA, "TPGI", String.class).eq(F(CGMOV, "TPGICM", String.class))
						.and(F(CGIGA, "CONT", String.class).eq(F(CGMOV, "CONTCM", String.class)))
						.and(F(CGIGA, "CONS", String.class).eq(F(CGMOV, "CONSCM", String.class)))
						.and(F(CGIGA, "DTDO", BigDecimal.class).eq(F(CGMOV, "DTDOCM", BigDecimal.class)))
						.and(F(CGIGA, "NRDO", BigDecimal.class).eq(F(CGMOV, "NRDOCM", BigDecimal.class)))
						.and(F(CGIGA, "CAUS", String.class).eq(F(CGMOV, "CAUSCM", String.class))));
				selectCgmov.leftOuterJoin(CGMPI)
				.on(F(CGIGA, "TPGI", String.class).eq(F(CGMPI, "TPGIPI", String.class))
						.and(F(CGIGA, "CONT", String.class).eq(F(CGMPI, "CONTPI", String.class)))
						.and(F(CGIGA, "DTDO", BigDecimal.class).eq(F(CGMPI, "DTDOPI", BigDecimal.class)))
						.and(F(CGIGA, "NRDO", BigDecimal.class).eq(F(CGMPI, "NRDOPI", BigDecimal.class)))
						.and(F(CGIGA, "CAUS", String.class).eq(F(CGMPI, "CAUSPI", String.class))));
				// Same anti-join as above, minus the NDOCCM column.
				selectCgmov.where(
						F(CGMOV, "TPGICM", String.class).isNull().or(F(CGMOV, "CONTCM", String.class).isNull())
						.or(F(CGMOV, "CONSCM", String.class).isNull()).or(F(CGMOV, "DTDOCM", BigDecimal.class).isNull())
						.or(F(CGMOV, "NRDOCM", BigDecimal.class).isNull()).or(F(CGMOV, "CAUSCM", String.class).isNull()))
						.and(F(CGMPI, "TPGIPI", String.class).isNull().or(F(CGMPI, "CONTPI", String.class).isNull())
								.or(F(CGMPI, "DTDOPI", BigDecimal.class).isNull()).or(F(CGMPI, "NRDOPI", BigDecimal.class).isNull())
								.or(F(CGMPI, "CAUSPI", String.class).isNull()))
								.and(F(FTPAI, "STATOTRAS", String.class).notIn("", "X"))
								.and(F(CGIGA, "DTDO", BigDecimal.class).compare(Comparator.GREATER_OR_EQUAL,
										SettingsUtils.getInstance().getActivationDateReverseInvoices()));
			}
		} else {
			// Galileo branch: every row of fileRecord that passes the inner joins to SMTABGI and
			// SMTABCA is kept, and the remaining tables are left-joined, so their columns can be
			// null.
			if (StringUtils.isNotEmpty(existsCGLEG)) {
				// query con la tabella CGLEG00F presente
				selectCgmov = select.from(fileRecord);
				// Join
				selectCgmov.join(SMTABGI).on(F(SMTABGI, "XCODTB", String.class).eq(F(fileRecord, "TPGI" + finalMetadata, String.class))
						.and(F(SMTABGI, "XTIPTB", String.class).eq("01GI")).and(substring(F(SMTABGI, "XDATTB", String.class), 57, 1).eq("A")));
				selectCgmov.join(SMTABCA).on(F(SMTABCA, "XCODTB", String.class).eq(F(fileRecord, "CAUS" + finalMetadata, String.class))
						.and(F(SMTABCA, "XTIPTB", String.class).eq("01CA")));
				// Matches CGLEG on AAP200, TPG200 and NON200, and requires the first five
				// characters of DTO100 to compare greater than the first five characters of DTRG
				// minus ten.
				selectCgmov.leftOuterJoin(CGLEG).on(F(CGLEG, "AAP200", String.class).eq(F(fileRecord, "AAPR" + finalMetadata, String.class))
						.and(F(CGLEG, "TPG200", String.class).eq(F(fileRecord, "TPGI" + finalMetadata, String.class)))
						.and(F(CGLEG, "NON200", BigDecimal.class).compare(Comparator.EQUALS, F(fileRecord, "NONP" + finalMetadata, BigDecimal.class)))
						.and(substring(F(CGLEG, "DTO100", String.class), 1, 5).compare(Comparator.GREATER,
								substring(F(fileRecord, "DTRG" + finalMetadata, String.class), 1, 5).sub(val(BigDecimal.TEN)))));
				// In accounting mode the account is CONSCM when it is non-empty and CONTCM
				// otherwise; for example, CONSCM "" joins CGPCO on CONTCM. In CGMPI mode it is
				// always CONTPI.
				selectCgmov.leftOuterJoin(CGPCO).on(F(CGPCO, "CONTCP", String.class).eq(
						accountMoviment ? decode().when(F(fileRecord, "CONSCM", String.class).ne(""), F(fileRecord, "CONSCM", String.class))
								.otherwise(F(fileRecord, "CONT" + finalMetadata, String.class)) : F(fileRecord, "CONT" + finalMetadata, String.class)));
				// CGANA hangs off CGPCO, so it is null whenever CGPCO did not match.
				selectCgmov.leftOuterJoin(CGANA).on(F(CGANA, "CONTCA", String.class).eq(F(CGPCO, "CONTCP", String.class)));
				selectCgmov.leftOuterJoin(CGIGG).on(F(CGIGG, "CDGAGI", String.class).eq(F(fileRecord, "TPGI" + finalMetadata, String.class)));
				// Uses the same NDOC or NRDO rule as the non-Galileo branch, and also requires
				// STOR to be "". CONS is compared with CONSCM in accounting mode and with ""
				// otherwise.
				selectCgmov.leftOuterJoin(CGIGA).on(F(CGIGA, "TPGI", String.class).eq(F(fileRecord, "TPGI" + finalMetadata, String.class))
						.and(F(CGIGA, "CONT", String.class).eq(F(fileRecord, "CONT" + finalMetadata, String.class)))
						.and(F(CGIGA, "CONS", String.class).eq(accountMoviment ? F(fileRecord, "CONSCM", String.class) : val("")))
						.and(F(CGIGA, "DTDO", BigDecimal.class).eq(F(fileRecord, "DTDO" + finalMetadata, BigDecimal.class)))
						.and(F(CGIGA, "NDOC", String.class).eq(F(fileRecord, "NDOC" + finalMetadata, String.class)).and(F(CGIGA, "NDOC", String.class).trim().notEqual(""))
								.or(F(CGIGA, "NDOC", String.class).trim().eq("")
										.and(F(CGIGA, "NRDO", BigDecimal.class).eq(F(fileRecord, "NRDO" + finalMetadata, BigDecimal.class)))))
						.and(F(CGIGA, "CAUS", String.class).eq(F(fileRecord, "CAUS" + finalMetadata, String.class))).and(F(CGIGA, "STOR", String.class).eq("")));
				// FTPAI, FTPAX, FTPAF and FTPAG are chained from CGIGA.PROGFTE, so a fileRecord
				// row with no CGIGA match gets nulls in all of them; the coalesce defaults in
				// calculated() cover this.
				selectCgmov.leftOuterJoin(FTPAI).on(F(FTPAI, "PROGID", BigDecimal.class).eq(F(CGIGA, "PROGFTE", BigDecimal.class)));
				selectCgmov.leftOuterJoin(FTPAX).on(
						F(FTPAX, "PROGID", BigDecimal.class).eq(F(FTPAI, "PROGID", BigDecimal.class)).and(F(FTPAX, "PROGRIGA", BigDecimal.class).eq(BigDecimal.ZERO)));
				selectCgmov.leftOuterJoin(FTPAF).on(F(FTPAF, "PROGID", BigDecimal.class).eq(F(CGIGA, "PROGFTE", BigDecimal.class)).and(
						F(FTPAF, "PROGFATT", BigDecimal.class).eq(F(CGIGA, "PROFATFTE", BigDecimal.class))
						.and(F(FTPAF, "VENDACQU", String.class).eq("I")).and(F(FTPAF, "STORFM", String.class).eq(""))));
				selectCgmov.leftOuterJoin(FTPAG)
				.on(F(FTPAG, "PROGID", BigDecimal.class).eq(F(FTPAF, "PROGID", BigDecimal.class))
						.and(F(FTPAG, "PROGFATT", BigDecimal.class).eq(F(FTPAF, "PROGFATT", BigDecimal.class))));
				// jOOQ chains conditions left to right, each and/or wrapping everything built so
				// far. The result is ((((NON200 not null or CONSCM non-empty) and FLALCA not "2")
				// or FLINCL "S" or EXISTS) or PROGFPE not null) and NRRG = 1 and STATOTRAS not "X"
				// and date at or after activation. So a row with NRRGCM 2 is always excluded,
				// whatever the earlier terms give.
				if (accountMoviment) {
					// Where

					selectCgmov.where(F(CGLEG, "NON200", BigDecimal.class).isNotNull()
							.or(F(fileRecord, "CONSCM", String.class).ne("")).and(F(CGANA, "FLALCA", String.class).ne("2"))
							.or(F(CGIGG, "FLINCL", String.class).eq("S"))
							.orExists(factory.selectOne().from(CGMOVSUB)
									.join(CGIGC).on(F(CGIGC, "CDGACI", String.class).eq(F(CGMOVSUB, "CDIVCM", String.class))
											.and(F(CGIGC, "FLINCL", String.class).eq("S")))
									.where(F(fileRecord, "AAPR" + finalMetadata, String.class).eq(F(CGMOVSUB, "AAPRCM", String.class))
											.and(F(fileRecord, "TPGI" + finalMetadata, String.class).eq(F(CGMOVSUB, "TPGICM", String.class)))
											.and(F(fileRecord, "DTOP" + finalMetadata, BigDecimal.class).compare(Comparator.EQUALS, F(CGMOVSUB, "DTOPCM", BigDecimal.class)))
											.and(F(fileRecord, "NONP" + finalMetadata, BigDecimal.class).compare(Comparator.EQUALS, F(CGMOVSUB, "NONPCM", BigDecimal.class)))))
							.or(F(CGIGA, "PROGFPE", BigDecimal.class).isNotNull()).and(F(fileRecord, "NRRG" + finalMetadata, BigDecimal.class).compare(Comparator.EQUALS, BigDecimal.ONE))
							.and(F(FTPAI, "STATOTRAS", String.class).isNull().or(F(FTPAI, "STATOTRAS", String.class).ne(val("X"))))
							.and(F(fileRecord, columnToFilter + finalMetadata, BigDecimal.class).compare(Comparator.GREATER_OR_EQUAL,
									SettingsUtils.getInstance().getActivationDateReverseInvoices())));
				} else {
					// Non-accounting variant: ((NON200 not null and FLALCA not "2") or FLINCL "S"
					// or EXISTS over CGMPI correlated on AAPR, TPGI and NONP) or PROGFPE not null,
					// then the same NRRG, STATOTRAS and date conditions ANDed onto the whole.
					selectCgmov.where(F(CGLEG, "NON200", BigDecimal.class).isNotNull().and(F(CGANA, "FLALCA", String.class).ne("2"))
							.or(F(CGIGG, "FLINCL", String.class).eq("S"))
							.orExists(factory.selectOne().from(CGMPI)
									.join(CGIGC).on(F(CGIGC, "CDGACI", String.class).eq(F(CGMPI, "CDIVPI", String.class))
											.and(F(CGIGC, "FLINCL", String.class).eq("S")))
									.where(F(fileRecord, "AAPR" + finalMetadata, String.class).eq(F(CGMPI, "AAPRPI", String.class))
											.and(F(fileRecord, "TPGI" + finalMetadata, String.class).eq(F(CGMPI, "TPGIPI", String.class)))
											.and(F(fileRecord, "NONP" + finalMetadata, BigDecimal.class).compare(Comparator.EQUALS, F(CGMPI, "NONPPI", BigDecimal.class)))))
							.or(F(CGIGA, "PROGFPE", BigDecimal.class).isNotNull()).and(F(fileRecord, "NRRG" + finalMetadata, BigDecimal.class).compare(Comparator.EQUALS, BigDecimal.ONE))
							.and(F(FTPAI, "STATOTRAS", String.class).isNull().or(F(FTPAI, "STATOTRAS", String.class).ne(val("X"))))
							.and(F(fileRecord, columnToFilter + finalMetadata, BigDecimal.class).compare(Comparator.GREATER_OR_EQUAL,
									SettingsUtils.getInstance().getActivationDateReverseInvoices())));
				}
			} else {
				// query senza la tabella CGLEG00F
				selectCgmov = select.from(fileRecord);
				// Join
				selectCgmov.join(SMTABGI).on(F(SMTABGI, "XCODTB", String.class).eq(F(fileRecord, "TPGI" + finalMetadata, String.class))
						.and(F(SMTABGI, "XTIPTB", String.class).eq("01GI")).and(substring(F(SMTABGI, "XDATTB", String.class), 57, 1).eq("A")));
				// Same joins as the CGLEG branch, except that CGLEG is not joined.
				selectCgmov.join(SMTABCA).on(F(SMTABCA, "XCODTB", String.class).eq(F(fileRecord, "CAUS" + finalMetadata, String.class))
						.and(F(SMTABCA, "XTIPTB", String.class).eq("01CA")));
				selectCgmov.leftOuterJoin(CGPCO).on(F(CGPCO, "CONTCP", String.class).eq(
						accountMoviment ? decode().when(F(fileRecord, "CONSCM", String.class).ne(""), F(fileRecord, "CONSCM", String.class))
								.otherwise(F(fileRecord, "CONT" + finalMetadata, String.class)) : F(fileRecord, "CONT" + finalMetadata, String.class)));
				selectCgmov.leftOuterJoin(CGANA).on(F(CGANA, "CONTCA", String.class).eq(F(CGPCO, "CONTCP", String.class)));
				selectCgmov.leftOuterJoin(CGIGG).on(F(CGIGG, "CDGAGI", String.class).eq(F(fileRecord, "TPGI" + finalMetadata, String.class)));
				// Without CGLEG, CGIGA is matched on NRDO only, never on NDOC.
				selectCgmov.leftOuterJoin(CGIGA).on(F(CGIGA, "TPGI", String.class).eq(F(fileRecord, "TPGI" + finalMetadata, String.class))
						.and(F(CGIGA, "CONT", String.class).eq(F(fileRecord, "CONT" + finalMetadata, String.class)))
						.and(F(CGIGA, "CONS", String.class).eq(accountMoviment ? F(fileRecord, "CONSCM", String.class) : val("")))
						.and(F(CGIGA, "DTDO", BigDecimal.class).eq(F(fileRecord, "DTDO" + finalMetadata, BigDecimal.class)))
						.and(F(CGIGA, "NRDO", BigDecimal.class).eq(F(fileRecord, "NRDO" + finalMetadata, BigDecimal.class)))
						.and(F(CGIGA, "CAUS", String.class).eq(F(fileRecord, "CAUS" + finalMetadata, String.class))).and(F(CGIGA, "STOR", String.class).eq("")));
				// As in the branch above, the invoice tables are chained from CGIGA, so each can
				// be null.
				selectCgmov.leftOuterJoin(FTPAI).on(F(FTPAI, "PROGID", BigDecimal.class).eq(F(CGIGA, "PROGFTE", BigDecimal.class)));
				selectCgmov.leftOuterJoin(FTPAX).on(
						F(FTPAX, "PROGID", BigDecimal.class).eq(F(FTPAI, "PROGID", BigDecimal.class)).and(F(FTPAX, "PROGRIGA", BigDecimal.class).eq(BigDecimal.ZERO)));
				selectCgmov.leftOuterJoin(FTPAF).on(F(FTPAF, "PROGID", BigDecimal.class).eq(F(CGIGA, "PROGFTE", BigDecimal.class)).and(
						F(FTPAF, "PROGFATT", BigDecimal.class).eq(F(CGIGA, "PROFATFTE", BigDecimal.class))
						.and(F(FTPAF, "VENDACQU", String.class).eq("I")).and(F(FTPAF, "STORFM", String.class).eq(""))));
				selectCgmov.leftOuterJoin(FTPAG)
				.on(F(FTPAG, "PROGID", BigDecimal.class).eq(F(FTPAF, "PROGID", BigDecimal.class))
						.and(F(FTPAG, "PROGFATT", BigDecimal.class).eq(F(FTPAF, "PROGFATT", BigDecimal.class))));
				// Same as the CGLEG accounting condition, with the NON200 term removed, so CONSCM
				// non-empty and FLALCA not "2" form the first group.
				if (accountMoviment) {
					// Where

					selectCgmov.where(F(fileRecord, "CONSCM", String.class).ne("").and(F(CGANA, "FLALCA", String.class).ne("2"))
							.or(F(CGIGG, "FLINCL", String.class).eq("S"))
							.orExists(factory.selectOne().from(CGMOVSUB)
									.join(CGIGC).on(F(CGIGC, "CDGACI", String.class).eq(F(CGMOVSUB, "CDIVCM", String.class))
											.and(F(CGIGC, "FLINCL", String.class).eq("S")))
									.where(F(fileRecord, "AAPR" + finalMetadata, String.class).eq(F(CGMOVSUB, "AAPRCM", String.class))
											.and(F(fileRecord, "TPGI" + finalMetadata, String.class).eq(F(CGMOVSUB, "TPGICM", String.class)))
											.and(F(fileRecord, "DTOP" + finalMetadata, BigDecimal.class).compare(Comparator.EQUALS, F(CGMOVSUB, "DTOPCM", BigDecimal.class)))
											.and(F(fileRecord, "NONP" + finalMetadata, BigDecimal.class).compare(Comparator.EQUALS, F(CGMOVSUB, "NONPCM", BigDecimal.class)))))
							.or(F(CGIGA, "PROGFPE", BigDecimal.class).isNotNull()).and(F(fileRecord, "NRRG" + finalMetadata, BigDecimal.class).compare(Comparator.EQUALS, BigDecimal.ONE))
							.and(F(FTPAI, "STATOTRAS", String.class).isNull().or(F(FTPAI, "STATOTRAS", String.class).ne(val("X"))))
							.and(F(fileRecord, columnToFilter + finalMetadata, BigDecimal.class).compare(Comparator.GREATER_OR_EQUAL,
									SettingsUtils.getInstance().getActivationDateReverseInvoices())));
				} else {
					// The or/and calls on the where step extend the existing condition left to
					// right, giving (FLINCL "S" or EXISTS or PROGFPE not null) and NRRG = 1 and
					// STATOTRAS not "X" and date at or after activation.
					selectCgmov.where(F(CGIGG, "FLINCL", String.class).eq("S"))
					.orExists(factory.selectOne().from(CGMPI)
							.join(CGIGC).on(F(CGIGC, "CDGACI", String.class).eq(F(CGMPI, "CDIVPI", String.class))
									.and(F(CGIGC, "FLINCL", String.class).eq("S")))
							.where(F(fileRecord, "AAPR" + finalMetadata, String.class).eq(F(CGMPI, "AAPRPI", String.class))
									.and(F(fileRecord, "TPGI" + finalMetadata, String.class).eq(F(CGMPI, "TPGIPI", String.class)))
									.and(F(fileRecord, "NONP" + finalMetadata, BigDecimal.class).compare(Comparator.EQUALS, F(CGMPI, "NONPPI", BigDecimal.class)))))
							.or(F(CGIGA, "PROGFPE", BigDecimal.class).isNotNull()).and(F(fileRecord, "NRRG" + finalMetadata, BigDecimal.class).compare(Comparator.EQUALS, BigDecimal.ONE))
							.and(F(FTPAI, "STATOTRAS", String.class).isNull().or(F(FTPAI, "STATOTRAS", String.class).ne(val("X"))))
							.and(F(fileRecord, columnToFilter + finalMetadata, BigDecimal.class).compare(Comparator.GREATER_OR_EQUAL,
									SettingsUtils.getInstance().getActivationDateReverseInvoices()));
				}
			}
		}
		// Returned as a join step; the WHERE and joins added above are part of the same query
		// object.
		return selectCgmov;

	}

	@Override
	public void setValue(int col, SimpleRecord record, Object value) {
		// Acts only on the FLSEL column, and only when the metadata marks it editable; the value
		// is not stored in the record here.
		if (col == record.getMetadata().getMetadataIndex("FLSEL") && getMetadata().get(col).isEditable()) {
			// The view id depends on inGalileo. When that view is not open, findView returns null
			// and the change is ignored. The value is cast to Boolean, so it must be a Boolean.
			IViewPart viewReference = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
					.findView(inGalileo ? "it.smi.adex.v.ReverseInvoicesIntegration"
							: "it.smi.adex.v.ReverseInvoicesIntegrationExtrDocNotInGalileo");
			if (viewReference != null) {
				((ReverseInvoicesIntegrationView) viewReference).selectRow(record, (Boolean) value);
			}

		}
	}
	
	/**
	 * Switches between accounting movements (CGMOV00F, "CM") and the other type (CGMPI00F, "PI"),
	 * then rebuilds fileRecord and every calculated expression. For example, after the switch
	 * DTDOC reads DTDOPI from the CGMPI00FO alias. getProviderQuery reads fileRecord and
	 * finalMetadata when it runs, so only queries built afterwards use the new file.
	 */
	public void setTypeMoviments(ReverseInvoicesIntegrationView.TypeMoviments type) {
		this.typeMoviments = type;
		this.accountMoviment = typeMoviments.equals(ReverseInvoicesIntegrationView.TypeMoviments.ACCOUNTINGMOVIMENTS) ? true : false;		
		if(accountMoviment) {
			this.fileName = fileCGMOV;
			this.finalMetadata = "CM";

		} else {
			this.fileName = fileCGMPI;
			this.finalMetadata = "PI";
		}
		// calculated() needs the SqlLibrary to resolve the library-qualified name of the newly
		// chosen file.
		SqlLibrary lib = SqlLibrary.getInstance();
		calculated(lib);
	}
}
