/*
 * Produces the 2017 layout of the letters-of-intent text file, reusing the parent's preparation,
 * queries and A/Z layouts. This class changes only the file prefix and the B record layout, which
 * it supplies by overriding `getBType`. The parent's `insertTypeB` picks up this layout through
 * that override. In this layout DTINBB and DTFIBB are declared as StringFiller instead of Date,
 * with their widths unchanged.
 */
package it.smi.adex.jobs;

import it.smi.adex.data.SimpleRecord;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

import org.eclipse.nebula.jface.gridviewer.GridTableViewer;

public class CreateIntentLettersTextJob2017 extends CreateIntentLettersTextJob {
	
	/**
	 * Shares its name with the parent's BType and hides it inside this class; the widths still add
	 * up to 1898.
	 */
	enum BType implements CreateTextFileJob.TableField {
		TIREBB(1, String.class),
		CDFIBB(16, String.class),
		PRMOBB(8, BigDecimal.class),
		SPUTBB(3, String.class),
		FI01BB(25, String.class),
		SPU2BB(20, String.class),
		PRSWBB(16, String.class),
		DIINBB(1, String.class),
		PRT1BB(17, BigDecimal.class),
		PRT2BB(6, BigDecimal.class),
		COGNBB(24, String.class),
		NOMEBB(20, String.class),
		DENOBB(60, String.class),
		PIVABB(11, String.class),
		COMNBB(40, String.class),
		PRONBB(2, String.class),
		DTNABB(8, Date.class),
		SESSBB(1, String.class),
		CDFRBB(16, String.class),
		CDFDBB(11, String.class),
		CDCRBB(2, BigDecimal.class),
		COGRBB(24, String.class),
		NOMRBB(20, String.class),
		SESRBB(1, String.class),
		DTNRBB(8, Date.class),
		CONRBB(40, String.class),
		PRNRBB(2, String.class),
		TELRBB(12, String.class),
		EMAIBB(100, String.class),
		CACQBB(1, String.class),
		CIMPBB(1, String.class),
		ANNRBB(4, BigDecimal.class),
		IM01BB(16, BigDecimal.class),
		IMFIBB(16, BigDecimal.class),
		/**
		 * DTINBB and DTFIBB keep their width of 8 but are typed StringFiller here instead of Date.
		 */
		DTINBB(8, StringFiller.class),
		DTFIBB(8, StringFiller.class),
		DSARBB(100, String.class),
		NONPBB(16, String.class),
		AAESBB(4, BigDecimal.class),
		FLDOBB(1, String.class),
		CDCFBB(16, String.class),
		PIVFBB(11, String.class),
		CODFBB(24, String.class),
		NOMFBB(20, String.class),
		DENFBB(60, String.class),
		SESFBB(1, String.class),
		FIRMBB(1, String.class),
		PLAFBB(1, BigDecimal.class),
		CADIBB(1, String.class),
		ESPOBB(1, String.class),
		CEINBB(1, String.class),
		CESMBB(1, String.class),
		OPASBB(1, String.class),
		OPSTBB(1, String.class),
		FI02BB(30, String.class),
		FI03BB(30, String.class),
		INTEBB(16, String.class),
		DTIMBB(8, Date.class),
		FIRIBB(1, String.class),
		FI04BB(3, String.class),
		FI05BB(925, String.class),
		SRSTBB(20, String.class),
		FI06BB(7, String.class),
		FI07BB(3, String.class),
		FI08BB(5, String.class),
		FI09BB(1, String.class),
		FI10BB(1, String.class),
		FI11BB(1, String.class),
		FI12BB(1, String.class),
		FI13BB(1, String.class),
		FI14BB(1, String.class),
		FI15BB(13, String.class),
		FI16BB(1, String.class);
		
		private final int length;
		private final Class<?> type;
		
		private BType(int length, Class<?> type) {
			this.length = length;
			this.type = type;
		}

		@Override
		public int getLength() {
			return length;
		}

		@Override
		public Class<?> getType() {
			return type;
		}
	}
	
	public CreateIntentLettersTextJob2017(String name, GridTableViewer viewer,
			HashSet<SimpleRecord> cp, HashMap<String, Boolean> map) {
		super(name, viewer, cp, map);
		// Assigned after the parent constructor has set "LI_2015_", so this value wins.
		filePrefix = "LI_2017_";
	}
	
	@Override
	protected Class getBType() {
		return BType.class;
	}

}
