package it.smi.adex.sdiuploader;

import it.smi.adex.entity.CompanyFiscalData;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.adex.xcuploader.XCSuiteConnector;
import it.smi.palmax.connection.ConnectionFactory;
import it.smi.palmax.remoting.iseries.connection.IConnectionISeries;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Aggiorna l'avanzamento (TPINCC) e l'id file SDI (IDFICC) delle forniture della comunicazione
 * dati fatture inviate a Discovery XChange e non ancora concluse.
 */
public class CheckXmlFileXC {

	private static final Logger log = Logger.getLogger(CheckXmlFileXC.class);

	/**
	 * forniture: codici fornitura (CDFRCC) da verificare; vuoto = tutte quelle in corso.
	 */
	@SuppressWarnings("rawtypes")
	public static void checkXmlFileXC(Vector forniture) {
		String file = SqlLibrary.getInstance().getFileLibraryName("CGDTC00F");
		StringBuilder sql = new StringBuilder("SELECT DISTINCT CDFRCC, NMFLCC FROM ").append(file)
				.append(" WHERE TPINCC IN ('', 'E', 'P', 'A') AND NMFLCC <> ''");
		if (!forniture.isEmpty()) {
			sql.append(" AND CDFRCC IN (?");
			for (int i = 1; i < forniture.size(); i++)
				sql.append(", ?");
			sql.append(")");
		}
		Map<String, String> files = new LinkedHashMap<>();
		try (PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(sql.toString())) {
			for (int i = 0; i < forniture.size(); i++)
				ps.setString(i + 1, forniture.get(i).toString().trim());
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next())
					files.put(rs.getString(1).trim(), rs.getString(2).trim());
			}
			if (files.isEmpty())
				return;
			XCSuiteConnector xc = new XCSuiteConnector(SettingsUtils.getInstance().getUserXc(), SettingsUtils.getInstance().getPasswordXc(),
					((IConnectionISeries) ConnectionFactory.getInstance().getCurrentISeriesConnection()).getJDBCConnection(),
					ConnectionFactory.getInstance().getCurrentISeriesConnection().getCurrentUser(),
					CompanyFiscalData.getPartitaIvaFornitore(), CompanyFiscalData.getCodiceFiscaleFornitore());
			try (PreparedStatement up = StatementFactory.newPreparedStatement("UPDATE " + file + " SET TPINCC = ?, IDFICC = ? WHERE CDFRCC = ?")) {
				for (Map.Entry<String, String> f : files.entrySet()) {
					String[] stato = xc.getStatoFileDatiFattura(f.getValue());
					if (stato == null)
						continue;
					up.setString(1, stato[0]);
					up.setString(2, stato[1]);
					up.setString(3, f.getKey());
					up.executeUpdate();
				}
			}
		} catch (Exception e) {
			log.error("Errore in verifica stato forniture su Discovery XChange: " + e);
		}
	}
}
