/*
 * Builds a read-only export query that starts from CGIGA rows and links them to FTPAI and FTPAF
 * through PROGFTE and PROGID. Each row is also linked to a matching CGMOV or CGMPI row, to CGPCO,
 * and to FTPAQ amounts summed per PROGID and PROGFATT. The constructor fills the inherited tables,
 * matrix and calculated maps, and getProviderQuery builds the FROM and WHERE clauses onto the
 * select it is given. The calculated columns combine CGMOV and CGMPI values with coalesce, so each
 * row takes whichever of the two matched. Records are never persisted.
 */
package it.smi.adex.contentproviders.reverseinvoicesintegration;

import static org.jooq.impl.Factory.coalesce;
import static org.jooq.impl.Factory.sum;

import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.installation.galileoversions.AbstractInstaller;
import it.smi.adex.utils.StringUtils;
import it.smi.adex.utils.reverseinvoicesintegration.ReverseInvoicesIntegrationUtils;
import it.smi.adex.views.mapping.AbstractExtensionProvider;
import it.smi.palmax.sqlutility.SqlLibrary;

import java.math.BigDecimal;

import org.apache.log4j.Logger;
import org.jooq.Condition;
import org.jooq.Record;
import org.jooq.SelectOrderByStep;
import org.jooq.SelectSelectStep;
import org.jooq.Table;
import org.jooq.impl.Factory;

public class ReverseInvoicesIntegrationExportContentProvider extends AbstractExtensionProvider {

	private static final Logger log = Logger.getLogger(ReverseInvoicesIntegrationExportContentProvider.class);

	private final Table<Record> CGIGA;
	private final Table<Record> FTPAI;
	private final Table<Record> FTPAF;
	private final Table<Record> FTPAQ;
	private final Table<Record> CGMOV;
	private final Table<Record> CGMPI;
	private final Table<Record> CGPCO;
	/**
	 * Alias-only handle that carries no library name. Its name matches the alias of the grouped
	 * FTPAQ subquery built in getProviderQuery, so fields read through it resolve to that
	 * subquery's TOTIMPO and TOTIMPOSTA columns.
	 */
	private final Table<Record> SUBQFQ;

	
	private final String CGIGA00F = "CGIGA00F";
	private final String FTPAI00F = "FTPAI55F";
	private final String FTPAF00F = "FTPAF55F";
	private final String FTPAQ00F = "FTPAQ55F";
	private final String CGMOV00F = "CGMOV00F";
	private final String CGMPI00F = "CGMPI00F";
	private final String CGPCO00F = "CGPCO00F";
	private final String SUBQFTPAQ = "SUBQFQ";
	
	public ReverseInvoicesIntegrationExportContentProvider(Metadata metadata) {
		super(metadata);
		SqlLibrary lib = SqlLibrary.getInstance();
		this.CGIGA = Factory.table(lib.getFileLibraryName(CGIGA00F)).as(CGIGA00F);
		this.FTPAI = Factory.table(lib.getFileLibraryName(FTPAI00F)).as(FTPAI00F);
		this.FTPAF = Factory.table(lib.getFileLibraryName(FTPAF00F)).as(FTPAF00F);
		this.FTPAQ = Factory.table(lib.getFileLibraryName(FTPAQ00F)).as(FTPAQ00F);
		this.CGMOV = Factory.table(lib.getFileLibraryName(CGMOV00F)).as(CGMOV00F);
		this.CGMPI = Factory.table(lib.getFileLibraryName(CGMPI00F)).as(CGMPI00F);
		this.CGPCO = Factory.table(lib.getFileLibraryName(CGPCO00F)).as(CGPCO00F);
		this.SUBQFQ = Factory.table(SUBQFTPAQ).as(SUBQFTPAQ);

		this.tables.put(CGIGA00F, this.CGIGA);
		this.tables.put(FTPAI00F, this.FTPAI);
		this.tables.put(FTPAF00F, this.FTPAF);
		this.tables.put(FTPAQ00F, this.FTPAQ);
		this.tables.put(CGMOV00F, this.CGMOV);
		this.tables.put(CGMPI00F, this.CGMPI);
		this.tables.put(CGPCO00F, this.CGPCO);
		this.tables.put(SUBQFTPAQ, this.SUBQFQ);
		
		this.matrix.addEqual(CGIGA, "PROGFTE", FTPAI, "PROGID");
		this.matrix.addEqual(FTPAI, "PROGID", FTPAF, "PROGID");
		this.matrix.addEqual(FTPAF, "PROGID", FTPAQ, "PROGID");

		this.matrix.addEqual(FTPAF, "CDCFFM", CGPCO, "CONTCP");
		// Links the grouped subquery to FTPAI by PROGID; getProviderQuery adds the PROGFATT match
		// itself.
		this.matrix.addEqual(FTPAI, "PROGID", SUBQFQ, "PROGID");
		

		// Coalesce takes the CGMOV value when that left join matched and otherwise falls back to
		// CGMPI; for example, DTRGCM null and DTRGPI 20 give DTRG 20.
		this.calculated.put("DTRG", coalesce(F(CGMOV, "DTRGCM", BigDecimal.class), F(CGMPI, "DTRGPI", BigDecimal.class)));
		
		// newer Galileo versions keep protocol and document number in different columns
		if (ReverseInvoicesIntegrationUtils.retrievingGalileoVersion().toString().compareTo(AbstractInstaller.SmiVersion.V901504.toString()) >= 0) {
			this.calculated.put("PROTO", coalesce(F(CGMOV, "NPROCM", BigDecimal.class), F(CGMPI, "NPROPI", BigDecimal.class)));
			this.calculated.put("NUMERO", coalesce(F(CGMOV, "NDOCCM", BigDecimal.class), F(CGMPI, "NDOCPI", BigDecimal.class)));
		} else {
			this.calculated.put("PROTO", coalesce(F(CGMOV, "NONPCM", BigDecimal.class), F(CGMPI, "NONPPI", BigDecimal.class)));
			this.calculated.put("NUMERO", coalesce(F(CGMOV, "NRDOCM", BigDecimal.class), F(CGMPI, "NRDOPI", BigDecimal.class)));
		}
		this.calculated.put("TOTIMPOIMPO", F(SUBQFQ, "TOTIMPO", BigDecimal.class));
		this.calculated.put("TOTIMPOSTA", F(SUBQFQ, "TOTIMPOSTA", BigDecimal.class));

		// The sort uses one qualified CGIGA column and the calculated names PROTO and DTRG.
		this.defaultOrder = new String[]{ "CGIGA00F.TPGI", "PROTO", "DTRG" };
	}

	@SuppressWarnings("deprecation")
	@Override
	protected SelectOrderByStep getProviderQuery(SelectSelectStep select){
		
		// Sums IMPOIMPO and IMPOSTA for each PROGID and PROGFATT pair; for example, two FTPAQ rows
		// for the same pair with IMPOIMPO 100 and 50 give TOTIMPO 150. Its alias equals SUBQFTPAQ,
		// so the SUBQFQ fields used in calculated and in the join refer to these columns.
		Table<Record> subTableForFTPAQ = factory.select(
				F(FTPAQ, "PROGID", BigDecimal.class),
				F(FTPAQ, "PROGFATT", BigDecimal.class),
				sum(F(FTPAQ, "IMPOIMPO", BigDecimal.class)).as("TOTIMPO"),
				sum(F(FTPAQ, "IMPOSTA", BigDecimal.class)).as("TOTIMPOSTA")
			)
			.from(FTPAQ)
			.groupBy(
				F(FTPAQ, "PROGID", BigDecimal.class),
				F(FTPAQ, "PROGFATT", BigDecimal.class)
			)
			.asTable(SUBQFTPAQ);
		
		Condition cgmovJoin = prepareJoinCgmov();
		Condition cgmovJoinCGMPI = prepareJoinCgmpi();
		
		// FTPAF is an inner join, so a CGIGA row without an FTPAI match is dropped even though
		// FTPAI itself is left-joined. The final OR keeps only rows where CGMOV or CGMPI matched.
		// The subquery join on PROGID and PROGFATT gives each FTPAF row only its own sums, or
		// nulls when it has no FTPAQ rows.
		return select
			.from(CGIGA)
			.leftOuterJoin(FTPAI).on(matrix.get(CGIGA, FTPAI))
			.join(FTPAF).on(matrix.get(FTPAI, FTPAF))
			.leftOuterJoin(CGMOV)
			.on(cgmovJoin)
			.leftOuterJoin(CGMPI)
			.on(cgmovJoinCGMPI)
			.leftOuterJoin(CGPCO)
			.on(matrix.get(FTPAF, CGPCO))
			.leftOuterJoin(subTableForFTPAQ)
			.on(matrix.get(SUBQFQ, FTPAI)
				.and(F(SUBQFQ, "PROGFATT", BigDecimal.class).eq(F(FTPAF, "PROGFATT", BigDecimal.class))))
			.where(F(FTPAF, "VENDACQU", String.class).eq("I"))
			.and(F(CGIGA, "STOR", String.class).eq(""))
			.and(F(CGMOV, "CONTCM", String.class).isNotNull().or(F(CGMPI, "CONTPI", String.class).isNotNull()));
	}
	
	/**
	 * Matches CGMOV on CONT, CONS, DTDO, TPGI and CAUS, plus a document number. The number test is
	 * a single OR term, so the five equalities apply to both branches. For example, an NDOC made
	 * of spaces trims to blank, so NRDO is compared with NRDOCM instead.
	 */
	private Condition prepareJoinCgmov(){
		Condition join = F(CGIGA, "CONT", String.class).eq(F(CGMOV, "CONTCM", String.class))
		.and(F(CGIGA, "CONS", String.class).eq(F(CGMOV, "CONSCM", String.class)))
		.and(F(CGIGA, "DTDO", BigDecimal.class).eq(F(CGMOV, "DTDOCM", BigDecimal.class)))
		.and(F(CGIGA, "TPGI", String.class).eq(F(CGMOV, "TPGICM", String.class)))
		.and(F(CGIGA, "CAUS", String.class).eq(F(CGMOV, "CAUSCM", String.class)));
		
		// with CGLEG00F available match on NDOC, falling back to NRDO when NDOC is blank
		if (StringUtils.isNotEmpty(SqlLibrary.getInstance().getLibrary("CGLEG00F"))) {
			join = join.and(F(CGIGA, "NDOC", String.class).eq(F(CGMOV, "NDOCCM", String.class)).and(F(CGIGA, "NDOC", String.class).trim().notEqual(""))
					.or(F(CGIGA, "NDOC", String.class).trim().eq("").and(F(CGIGA, "NRDO", BigDecimal.class).eq(F(CGMOV, "NRDOCM", BigDecimal.class)))));
		}
		else {
			join = join.and(F(CGIGA, "NRDO", BigDecimal.class).eq(F(CGMOV, "NRDOCM", BigDecimal.class)));
		}
		return join;
		
	}
	
	/**
	 * Same matching for CGMPI, without a CONS column, including the CGLEG00F choice between NDOC
	 * and NRDO.
	 */
	private Condition prepareJoinCgmpi(){
		Condition join = F(CGIGA, "CONT", String.class).eq(F(CGMPI, "CONTPI", String.class))
		.and(F(CGIGA, "DTDO", BigDecimal.class).eq(F(CGMPI, "DTDOPI", BigDecimal.class)))
		.and(F(CGIGA, "TPGI", String.class).eq(F(CGMPI, "TPGIPI", String.class)))
		.and(F(CGIGA, "CAUS", String.class).eq(F(CGMPI, "CAUSPI", String.class)));
		
		if (StringUtils.isNotEmpty(SqlLibrary.getInstance().getLibrary("CGLEG00F"))) {
			join = join.and(F(CGIGA, "NDOC", String.class).eq(F(CGMPI, "NDOCPI", String.class)).and(F(CGIGA, "NDOC", String.class).trim().notEqual(""))
					.or(F(CGIGA, "NDOC", String.class).trim().eq("").and(F(CGIGA, "NRDO", BigDecimal.class).eq(F(CGMPI, "NRDOPI", BigDecimal.class)))));
		}
		else {
			join = join.and(F(CGIGA, "NRDO", BigDecimal.class).eq(F(CGMPI, "NRDOPI", BigDecimal.class)));
		}
		return join;
		
	}

	/**
	 * Every record counts as existing and persist does nothing, so this export never writes back.
	 */
	@Override
	protected boolean alreadyExists(SimpleRecord me) {
		return true;
	}

	@Override
	public void persist() {
	}
}
