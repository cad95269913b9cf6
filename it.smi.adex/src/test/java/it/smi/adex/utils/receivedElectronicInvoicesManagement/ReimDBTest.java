/*
 * Checks the ReimDB updates on received documents: marking an A or a D document as not kept,
 * restoring an A one, and clearing the protocol references. Before each test, rows with PROGID 900
 * or above are removed from FTXCF00F and CXXCF00F. Three documents are then inserted, 901 (A,
 * NONPFF 12), 902 (D) and 903 (A), each with NPROFF 5, TPGIFF A and a matching CXXCF00F row.
 */
package it.smi.adex.utils.receivedElectronicInvoicesManagement;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import it.smi.adex.HostTestSupport;

public class ReimDBTest {

	@BeforeClass
	public static void signOn() throws Exception {
		HostTestSupport.signOn();
	}

	@Before
	public void seed() throws Exception {
		HostTestSupport.exec("DELETE FROM {FTXCF00F} WHERE PROGID >= 900");
		HostTestSupport.exec("DELETE FROM {CXXCF00F} WHERE PROGID >= 900");
		for (Object[] r : new Object[][] { { 901, "A", 12 }, { 902, "D", 0 }, { 903, "A", 0 } }) {
			HostTestSupport.exec("INSERT INTO {FTXCF00F} (PROGID, PROGFATT, ATTRIDOC, AAPRFF, TPGIFF, NONPFF, NPROFF, DTRGFF, STATOF) VALUES (?, 1, ?, '2024', 'A', ?, 5, 20240310, 'F')", r[0], r[1], r[2]);
			HostTestSupport.exec("INSERT INTO {CXXCF00F} (PROGID, PROGFATT) VALUES (?, 1)", r[0]);
		}
	}

	/**
	 * Joins the two tables on PROGID and PROGFATT and orders by PROGID, so indexes 0, 1 and 2 are
	 * documents 901, 902 and 903.
	 */
	private static List<Object[]> rows() throws Exception {
		return HostTestSupport.rows("SELECT F.PROGID, TRIM(F.ATTRIDOC), TRIM(F.UTENATTRI), F.NONPFF, C.NONPFF, F.NPROFF, TRIM(F.TPGIFF) FROM {FTXCF00F} F JOIN {CXXCF00F} C ON F.PROGID = C.PROGID AND F.PROGFATT = C.PROGFATT WHERE F.PROGID >= 900 ORDER BY F.PROGID");
	}

	/** "Do not keep" on a self-invoice (A) and a document (D) as the grid popup builds the condition, then restore of the A one. */
	@Test
	public void confirmDontKeepAndRestore() throws Exception {
		// After the not-kept calls, 903 must hold AN with UTENATTRI filled and the CXXCF00F NONPFF
		// at 9999999, 902 must hold DN, and 901, untouched, keeps A. The restore brings 903 back
		// to A with NONPFF zero.
		ReimDB.confirmDontKeepA("(PROGID = 903 AND PROGFATT = 1)");
		ReimDB.confirmDontKeepD("(PROGID = 902 AND PROGFATT = 1)");
		List<Object[]> r = rows();
		assertEquals("AN", r.get(2)[1]);
		assertEquals("ADEXDEMO", r.get(2)[2]);
		assertEquals(new BigDecimal(9999999), ((BigDecimal) r.get(2)[4]).setScale(0));
		assertEquals("DN", r.get(1)[1]);
		assertEquals("A", r.get(0)[1]);
		ReimDB.restConfirmDontKeepA("(PROGID = 903 AND PROGFATT = 1)");
		r = rows();
		assertEquals("A", r.get(2)[1]);
		assertEquals(BigDecimal.ZERO, ((BigDecimal) r.get(2)[4]).setScale(0));
	}

	/** Deleting the accounting references of two documents clears their protocol fields, the third keeps them. */
	@Test
	public void deleteProtocolClearsAccountingReferences() throws Exception {
		// Only 901 and 902 are in the condition: 901 must end with NONPFF and NPROFF zero and 902
		// with an empty TPGIFF, while 903 keeps NPROFF 5 and TPGIFF A.
		ReimDB.deleteProtocol("(PROGID = 901 AND PROGFATT = 1) OR (PROGID = 902 AND PROGFATT = 1)");
		List<Object[]> r = rows();
		assertEquals(0, ((BigDecimal) r.get(0)[3]).signum());
		assertEquals(0, ((BigDecimal) r.get(0)[5]).signum());
		assertEquals("", r.get(1)[6]);
		assertEquals(5, ((BigDecimal) r.get(2)[5]).intValue());
		assertEquals("A", r.get(2)[6]);
	}
}
