// Stand-in for the maker's PEPPOL despatch-advice send manager (it.smi.ix): writes the DDT rows as XML into the local store or the no-service folder and records the sending state.
package it.smi.ix;

import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.adex.utils.ixutils.DB;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class GestoreIXPeppol {

	private static final String[] TABLES = { DB.PEPPOL_DDT_TESTATA, DB.PEPPOL_DDT_SPED_DEST, DB.PEPPOL_DDT_ORDINI, DB.PEPPOL_DDT_RIGHE, DB.PEPPOL_DDT_NOTE };

	public Map<Integer, Exception> elabora(List<Integer> progIDs, boolean anteprima, String previewMode) {
		Map<Integer, Exception> res = new HashMap<>();
		for (Integer id : progIDs) {
			try {
				byte[] xml = crea(id);
				String nome = "DDTPeppol_" + SettingsUtils.getInstance().getPEPPOLFirmId() + "_" + id + ".xml";
				if (anteprima) {
					File f = File.createTempFile("anteprima_", "_" + nome);
					Files.write(f.toPath(), xml);
					org.eclipse.swt.program.Program.launch(f.getAbsolutePath());
				} else if (!SettingsUtils.getInstance().useIXServicePEPPOL()) {
					String dir = SettingsUtils.getInstance().getNoIxServiceDirectoryPathPEPPOL();
					if (dir == null || !new File(dir.trim()).isDirectory())
						throw new Exception("Percorso di salvataggio XML inesistente");
					Files.write(new File(dir.trim(), nome).toPath(), xml);
					DB.updateDDTStatus("V", id, nome);
				} else {
					Files.write(new File(IXSuiteConnector.store("peppol/out"), nome).toPath(), xml);
					DB.updateDDTStatus("A", id, nome);
					DB.updateDDTID(nome, id);
				}
				res.put(id, null);
			} catch (Exception e) {
				res.put(id, e);
			}
		}
		return res;
	}

	/** The DDT's rows of every table, one element per row and column. */
	private static byte[] crea(int id) throws Exception {
		Document d = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root = d.createElement("DespatchAdvice");
		root.setAttribute("id", String.valueOf(id));
		d.appendChild(root);
		int n = 0;
		for (String t : TABLES)
			try (PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement("SELECT * FROM " + SqlLibrary.getInstance().getFileLibraryName(t) + " WHERE PROGID = ?")) {
				ps.setInt(1, id);
				try (ResultSet rs = ps.executeQuery()) {
					while (rs.next()) {
						Element row = d.createElement(t);
						root.appendChild(row);
						for (int c = 1; c <= rs.getMetaData().getColumnCount(); c++) {
							Element col = d.createElement(rs.getMetaData().getColumnName(c).toUpperCase());
							col.setTextContent(rs.getString(c) == null ? "" : rs.getString(c).trim());
							row.appendChild(col);
						}
						n++;
					}
				}
			}
		if (n == 0)
			throw new Exception("Dati del DDT " + id + " non trovati");
		Transformer tr = TransformerFactory.newInstance().newTransformer();
		tr.setOutputProperty(OutputKeys.INDENT, "yes");
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		tr.transform(new DOMSource(d), new StreamResult(bos));
		return bos.toByteArray();
	}
}
