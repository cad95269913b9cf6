package it.smi.adex.utils;

import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * Seeds the single-certification settings file CGU15I0F, while it is empty, with one row whose
 * intermediary tax code and commitment date come from ABFIS15V (as CGI15I0FUtils does for
 * CGI15I0F); the other settings start at zero or blank.
 */
public class CGU15I0FUtils {

	public static void checkCGU15I0F() {
		if (existsCGU15I0F())
			return;
		String cfitf1 = "";
		BigDecimal dtprf1 = BigDecimal.ZERO;
		try (PreparedStatement st = StatementFactory.newPreparedStatement(
				"SELECT CFITF1, DTPRF1 FROM " + SqlLibrary.getInstance().getFileLibraryName("ABFIS15V"));
				ResultSet rs = st.executeQuery()) {
			if (rs.next()) {
				cfitf1 = rs.getString("CFITF1");
				dtprf1 = rs.getBigDecimal("DTPRF1");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try (PreparedStatement st = StatementFactory.newPreparedStatement("INSERT INTO "
				+ SqlLibrary.getInstance().getFileLibraryName("CGU15I0F")
				+ "(INTEII, DTIMII, ITTCII, DTFSII, EECCII, CSCPII, CFSSII) VALUES(?, ?, ?, ?, ?, ?, ?)")) {
			st.setString(1, cfitf1 == null ? "" : cfitf1.trim());
			st.setBigDecimal(2, dtprf1 == null ? BigDecimal.ZERO : dtprf1);
			st.setBigDecimal(3, BigDecimal.ZERO);
			st.setBigDecimal(4, BigDecimal.ZERO);
			st.setBigDecimal(5, BigDecimal.ZERO);
			st.setBigDecimal(6, BigDecimal.ZERO);
			st.setString(7, "");
			st.execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** True when CGU15I0F holds at least one row; false also when it cannot be read. */
	public static boolean existsCGU15I0F() {
		try (PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(
				"SELECT COUNT(*) FROM " + SqlLibrary.getInstance().getFileLibraryName("CGU15I0F"));
				ResultSet rs = ps.executeQuery()) {
			return rs.next() && rs.getInt(1) > 0;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
