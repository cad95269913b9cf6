/*
 * Reads CGLQT00F in one of two modes, chosen once in the constructor. With
 * calledFromItVatDeclaration true, it lists each row with MESE up to 12 and TRIMESTRE up to 5.
 * Otherwise it keeps one year's rows whose PROGID matches the CGLQC00F progressive chosen by
 * methodChoice. Year and method can be changed later through setFiltersSended and apply on the
 * next query build; the mode cannot. Nothing is written back.
 */
package it.smi.adex.contentproviders.itVatDeclaration;

import static org.jooq.impl.Factory.decode;
import static org.jooq.impl.Factory.table;
import static org.jooq.impl.Factory.val;

import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.views.mapping.AbstractExtensionProvider;
import it.smi.palmax.sqlutility.SqlLibrary;

import java.math.BigDecimal;

import org.jooq.Record;
import org.jooq.SelectOrderByStep;
import org.jooq.SelectSelectStep;
import org.jooq.Table;

public class ItVatDeclarationTransmissionProvider extends AbstractExtensionProvider {
	
	/*
	 * TABELLE 
	 */
	
	//-- alias
	private final Table<Record> CGLQT;
	private final Table<Record> CGLQC;
	
	// filtri della query di provider
	private boolean calledFromItVatDeclaration;
	private BigDecimal vatDepositYear;
	private BigDecimal methodChoice;

	public ItVatDeclarationTransmissionProvider(boolean calledFromItVatDeclaration, BigDecimal vatDepositYear, BigDecimal methodChoice) {

		//-- richiamo passando eventualmente i metadati
		super(new Metadata());

		this.calledFromItVatDeclaration = calledFromItVatDeclaration;
		this.vatDepositYear = vatDepositYear;
		this.methodChoice = methodChoice;

		//-- istanza di SqlLibrary
		SqlLibrary lib = SqlLibrary.getInstance();

		//-- alias
		CGLQT = table(lib.getFileLibraryName("CGLQT00F")).as("CGLQT00F");
		CGLQC = table(lib.getFileLibraryName("CGLQC00F")).as("CGLQC00F");

		//-- tabelle
		tables.put("CGLQT00F", CGLQT);
		// Both aliases are registered here; the ANNO pair added next becomes the ON condition in
		// the second query mode.
		tables.put("CGLQC00F", CGLQC);

		//-- matrice relazioni
		matrix.addEqual(CGLQT, "ANNO", CGLQC, "ANNO");

	}

	/*
	 * (non-Javadoc)
	 * @see it.smi.adex.views.mapping.AbstractExtensionProvider#getDefaultOrder2()
	 */
	@Override
	protected Object[] getDefaultOrder2() {

		// Alternates a column name with a boolean flag; only STATO carries true.
		return new Object[] {
				"CGLQT00F.ANNO", false,
				"CGLQT00F.MESE", false,
				"CGLQT00F.TRIMESTRE", false,
				"CGLQT00F.STATO", true,
				"CGLQT00F.PROGESTR", false,
		};
	}

	/*
	 * (non-Javadoc)
	 * @see it.smi.adex.views.mapping.AbstractExtensionProvider#getProviderQuery(org.jooq.SelectSelectStep)
	 */
	@Override
	protected SelectOrderByStep getProviderQuery(SelectSelectStep select) {
		// This branch never reads vatDepositYear or methodChoice.
		if (calledFromItVatDeclaration) {
			return select
					//-- from
					.from(CGLQT)
					//-- clausola WHERE
					.where(
							F(CGLQT, "MESE", BigDecimal.class).compare(org.jooq.Comparator.LESS_OR_EQUAL, new BigDecimal(12))
							.and(F(CGLQT, "TRIMESTRE", BigDecimal.class).compare(org.jooq.Comparator.LESS_OR_EQUAL, new BigDecimal(5)))
					);
		}
		else {
			// The .and after .on extends the ON condition, not WHERE, so on its own it drops no
			// CGLQT00F rows. PROGID must equal PROGMTPREV when methodChoice is 2, PROGMTEFF when
			// it is 3, and 0 for any other value, null included. For example, methodChoice 3 keeps
			// rows whose PROGID equals that year's PROGMTEFF. Under 2 or 3, a row with no CGLQC00F
			// match gets a null CASE value and drops out.
			return select
					 //-- from + left join
					.from(CGLQT).leftOuterJoin(CGLQC).on(matrix.get(CGLQT, CGLQC))
					.and(F(CGLQC, "ANNO", BigDecimal.class).isNotNull())
					//-- clausola WHERE
					.where(F(CGLQT, "ANNO", BigDecimal.class).compare(org.jooq.Comparator.EQUALS, vatDepositYear)
							.and(F(CGLQT, "PROGID", BigDecimal.class).compare(
								org.jooq.Comparator.EQUALS,
								decode()
								.when(val(methodChoice).compare(org.jooq.Comparator.EQUALS, new BigDecimal(2)), F(CGLQC, "PROGMTPREV", BigDecimal.class))
								.when(val(methodChoice).compare(org.jooq.Comparator.EQUALS, new BigDecimal(3)), F(CGLQC, "PROGMTEFF", BigDecimal.class))
								.otherwise(BigDecimal.ZERO)
							))
					);

		}
	}

	/*
	 * (non-Javadoc)
	 * @see it.smi.adex.views.mapping.AbstractExtensionProvider#alreadyExists(it.smi.adex.data.SimpleRecord)
	 */
	@Override
	protected boolean alreadyExists(SimpleRecord me) {
		return false;
    }

	/*
	 * (non-Javadoc)
	 * @see it.smi.adex.views.mapping.AbstractExtensionProvider#persist()
	 */
	@Override
	public void persist() {
	}

	public void setFiltersSended(BigDecimal vatDepositYear, BigDecimal methodChoice) {
		// Only the second query mode reads these fields, so the call changes nothing when
		// calledFromItVatDeclaration is true.
		this.vatDepositYear = vatDepositYear;
		this.methodChoice = methodChoice;
	}

}
