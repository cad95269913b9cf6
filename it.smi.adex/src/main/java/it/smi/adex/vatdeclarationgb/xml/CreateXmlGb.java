/*
 * Builds a VAT declaration XML file from one header row and the company VAT number, checks it
 * against an XSD schema, puts it in the configured directory and saves it back into the header
 * row. createXml runs the steps in order: getVatNumber reads the VAT number, prepareXml fills a
 * VATDECL from the row matching progid, writeXmlFile marshals it to a temp file, validates it and
 * moves it, and updateCGUKT stores the file name, bytes and a status. The final path goes through
 * the static field xmlPath, so writeXmlFile must finish before createXml reads it.
 */
package it.smi.adex.vatdeclarationgb.xml;

import it.smi.adex.ixconfiguration.ReadResources;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.eclipse.core.runtime.FileLocator;
import org.osgi.framework.FrameworkUtil;

public class CreateXmlGb  {

	/**
	 * Both table names are resolved once, at class load, through SqlLibrary and are then
	 * concatenated into the SQL text.
	 */
	private static final String ABFIS = SqlLibrary.getInstance().getFileLibraryName("ABFIS00F");
	private static final String CGUKT = SqlLibrary.getInstance().getFileLibraryName("CGUKT00F");
	
	/**
	 * Set by writeXmlFile only after validation and the move succeed; createXml reads it right
	 * after to find the file to store.
	 */
	private static String xmlPath;
	
	/**
	 * celanno and certrim must be at least 8 characters in yyyyMMdd layout, because
	 * getDateFormatted cuts them by position; progid selects the header row to read and later
	 * update.
	 */
	public static void createXml(final String celanno, final String certrim, final BigDecimal progid) throws Exception {

		ObjectFactory objectFactory = new ObjectFactory();
		VATDECL vatDecl = objectFactory.createVATDECL();

		BigInteger vatno = getVatNumber();

		prepareXml(vatDecl, progid, vatno, celanno, certrim);
		writeXmlFile(objectFactory, vatDecl, vatno);
		
		// Runs only if the file was written and validated, since any earlier failure throws first;
		// the row gets status "I".
		updateCGUKT(new File(xmlPath), "I", progid); 
	}

	/**
	 * Reshapes an 8-character yyyyMMdd string by position, for example "abcdefgh" becomes
	 * "abcd-ef-gh"; shorter input throws StringIndexOutOfBoundsException.
	 */
	private static String getDateFormatted(String data) {
		return data.substring(0, 4) + "-" + data.substring(4, 6)+ "-" + data.substring(6, 8);
	}
	
	/**
	 * Only the first row of the table is read.
	 */
	private static BigInteger getVatNumber() throws SQLException {

		String stmt = "SELECT PIVAFI FROM " + ABFIS;
		String vatNumber = "";
		
		try (PreparedStatement pstmt = StatementFactory.newReadOnlyPreparedStatement(stmt);
				ResultSet rs = pstmt.executeQuery()) {

			/*
			 * legge la partita iva da ABFIS00F e la porta a 9 caratteri:
			 * se più corta aggiunge zeri iniziali, se più lunga rimuove gli zeri
			 * iniziali e tiene i primi 9 caratteri
			 */

			if (rs.next()) {
				vatNumber = rs.getString("PIVAFI").trim();

				// Short values are left-padded with zeros, for example "12345" becomes
				// "000012345".
				if (vatNumber.length() < 9) {
					vatNumber = 
						"000000000".substring(0, 9 - vatNumber.length()) + 
						vatNumber;
				} else if (vatNumber.length() > 9) {
					// Parsing through BigInteger drops leading zeros before the cut, for example
					// "0001234567890" becomes "1234567890" and then "123456789"; a value with
					// non-digits throws NumberFormatException.
					vatNumber = new BigInteger(vatNumber).toString();
					vatNumber = vatNumber.substring(0, Math.min(9, vatNumber.length()));
				}
			}
		} catch (SQLException e) {
			// The message includes the SQL text, but the original exception is only added as text,
			// not as the cause.
			throw new SQLException("problema in reperimento della partita IVA da ABFIS00F " + e + ", causato da " + stmt);
		}
		// The zero padding is not kept in the number, so "000012345" returns 12345; if no row was
		// found, parsing the empty string throws NumberFormatException.
		return new BigInteger(vatNumber);
	}

	private static void prepareXml(final VATDECL vatDecl, final BigDecimal progid, final BigInteger vaatno,
			final String celanno, final String certrim) throws SQLException {

		String stmt = "SELECT * FROM " + CGUKT + " WHERE PROGID = " + progid;

		try (PreparedStatement pstmt = StatementFactory.newReadOnlyPreparedStatement(stmt);
				ResultSet rs = pstmt.executeQuery()) {

			// If no row matches progid, vatDecl is left unchanged.
			if (rs.next()) {
				vatDecl.setVATNO(vaatno);
				vatDecl.setPERIODFROM(getDateFormatted(celanno));
				vatDecl.setPERIODTO(getDateFormatted(certrim));
				vatDecl.setBOX1(rs.getBigDecimal("IMPO1"));
				vatDecl.setBOX2(rs.getBigDecimal("IMPO2"));
				// BOX3 and BOX5 are set only when not zero; left null, they are written as no
				// element at all.
				if (rs.getBigDecimal("IMPO3").compareTo(BigDecimal.ZERO) != 0) {
					vatDecl.setBOX3(rs.getBigDecimal("IMPO3"));
				}

				vatDecl.setBOX4(rs.getBigDecimal("IMPO4"));
				if (rs.getBigDecimal("IMPO5").compareTo(BigDecimal.ZERO) != 0) {
					vatDecl.setBOX5(rs.getBigDecimal("IMPO5"));
				}
				// BOX6 to BOX9 are rounded half-up to whole numbers, for example 12.50 becomes 13,
				// 12.49 becomes 12 and -12.5 becomes -13; the scale-0 toString gives the plain
				// digits BigInteger needs.
				vatDecl.setBOX6(new BigInteger(rs.getBigDecimal("IMPO6").setScale(0, RoundingMode.HALF_UP).toString()));
				vatDecl.setBOX7(new BigInteger(rs.getBigDecimal("IMPO7").setScale(0, RoundingMode.HALF_UP).toString()));
				vatDecl.setBOX8(new BigInteger(rs.getBigDecimal("IMPO8").setScale(0, RoundingMode.HALF_UP).toString()));
				vatDecl.setBOX9(new BigInteger(rs.getBigDecimal("IMPO9").setScale(0, RoundingMode.HALF_UP).toString()));

			}
		} catch (SQLException e) {
			throw new SQLException("problema in reperimento delle informazioni dal file di testata - CGUKT00F " + e + ", causato da " + stmt);
		}
	}

	private static void writeXmlFile(final ObjectFactory objectFactory, final VATDECL vatDecl,final BigInteger vatNumber) throws Exception {
		
		File tempPathXml = null;
		try {
			JAXBContext jaxbContext = JAXBContext.newInstance(VATDECL.class);
			Marshaller marshaller = jaxbContext.createMarshaller();

			// The name is the VAT number, an underscore, a random part and ".xml"; that name is
			// kept when the file moves.
			tempPathXml = File.createTempFile(vatNumber.toString() + "_", ".xml");
			marshaller.marshal(vatDecl, tempPathXml);
			// Validation comes before the move, so a file that fails the schema never reaches the
			// target directory.
			validateXML(tempPathXml);
			
			xmlPath = SettingsUtils.getInstance().getDirectoryPathVatDeclarationGB() + File.separator + tempPathXml.getName();
		    // A file with the same name in the target directory is overwritten.
		    Files.move(tempPathXml.toPath(), Paths.get(xmlPath), StandardCopyOption.REPLACE_EXISTING);
		} catch (Exception e) {
			// On any failure the temp file is removed and the cause is passed on only as message
			// text.
			if (tempPathXml != null) {
				tempPathXml.delete();
			}
			throw new Exception("Errore in scrittura xml nel percorso impostato nelle preferenze, " + e.getMessage());
		}
	}
	
	private static void validateXML(final File tempPathXml) throws Exception {
		
		try {
			
			 // With no OSGi bundle, as when run outside the platform, the schema is loaded from
			 // the classpath; inside a bundle it is resolved through FileLocator.
			 URL schemaFile = FrameworkUtil.getBundle(CreateXmlGb.class) == null ? CreateXmlGb.class.getResource("/resources/Liquidazione_UK.xsd")
	        		 : FileLocator.resolve(ReadResources.getVatDeclarationGbXMLXSD());
	         Source xmlFile = new StreamSource(tempPathXml);
	         SchemaFactory schemaFactory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
	         Schema schema = schemaFactory.newSchema(schemaFile);
	         Validator validator = schema.newValidator();
	         
	         // The handler throws on each recoverable error, so validation stops at the first
	         // schema violation.
	         ValidationErrorHandler er = new ValidationErrorHandler();
	         validator.setErrorHandler(er);
	         validator.validate(xmlFile);
		} catch (Exception e) {
			throw new Exception ("problema nella validazione dell'xml " + e);
		}
	}

	/**
	 * Reads the whole file into memory in 1024-byte chunks, then writes the file name, its bytes
	 * and the given status into the row matching progid.
	 */
	public static void updateCGUKT(final File xmlFile, final String stato, final BigDecimal progid) throws Exception {
		byte[] buf = new byte[1024];
		
		String stmt = "UPDATE " + CGUKT + " SET "
				+ " NOMEFILE = ?, FILEBLOB = ?, STATO =?"
				+ " WHERE PROGID = ?";
		
		try (InputStream in = new FileInputStream(xmlFile)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			int n = 0;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			try (PreparedStatement pstmt = StatementFactory.newPreparedStatement(stmt)) {
				// k is pre-incremented so that parameters 1 to 4 match the placeholders in
				// statement order.
				int k = 0;
				pstmt.setString(++k, xmlFile.getName());
				pstmt.setBinaryStream(++k, new ByteArrayInputStream(out.toByteArray()), out.toByteArray().length);
				pstmt.setString(++k, stato);
				pstmt.setBigDecimal(++k, progid);
				pstmt.executeUpdate();
			} 		
		} catch (Exception e) {
			throw new Exception("Errore in aggiornamento file testata dopo la creazione dell'xml " + e + ", causato da " + stmt);
		}
	}
}
