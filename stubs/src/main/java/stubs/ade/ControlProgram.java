// Stand-in for the Revenue Agency's control program of a telematic supply, run by utils.ADEControlProceduresUtil as "java -cp <jars> <mainControllo> file file.dgn file.dcm" (served by ADEServer in SUPPTELEM.jar).
package stubs.ade;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Checks the supply by the rules of its jar (fornitura.properties): an XML supply against its schema, a fixed-record
 * text supply record by record (every record as long as the first, the first of type A, the last of type Z, every
 * type among tipiRecord). Writes the findings to the .dgn (first line "code;file", then "E;finding" each) and the
 * .dcm, a copy of the checked file, only when nothing is wrong.
 */
public class ControlProgram implements ErrorHandler {

	private final List<String> errors = new ArrayList<>();

	public static void main(String[] args) throws IOException {
		Path file = Paths.get(args[0]), dcm = Paths.get(args[2]);
		Files.deleteIfExists(dcm);
		Properties rules = new Properties();
		try (InputStream in = ControlProgram.class.getClassLoader().getResourceAsStream("fornitura.properties")) {
			rules.load(in);
		}
		ControlProgram c = new ControlProgram();
		if (rules.getProperty("schema") != null)
			c.xml(file, rules.getProperty("schema"));
		else
			c.records(file, rules.getProperty("tipiRecord"));
		List<String> dgn = new ArrayList<>();
		dgn.add(rules.getProperty("codice") + ";" + file);
		for (String e : c.errors)
			dgn.add("E;" + e);
		Files.write(Paths.get(args[1]), dgn, StandardCharsets.UTF_8);
		if (c.errors.isEmpty())
			Files.copy(file, dcm);
	}

	private void xml(Path file, String schema) {
		try {
			Validator v = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(ControlProgram.class.getClassLoader().getResource(schema)).newValidator();
			v.setErrorHandler(this);
			v.validate(new StreamSource(file.toFile()));
		} catch (SAXException | IOException e) {
			if (errors.isEmpty())
				errors.add(String.valueOf(e.getMessage()));
		}
	}

	private void records(Path file, String types) throws IOException {
		List<String> records = Files.readAllLines(file, StandardCharsets.ISO_8859_1);
		if (records.isEmpty()) {
			errors.add("file vuoto");
			return;
		}
		int length = records.get(0).length();
		for (int i = 0; i < records.size(); i++) {
			String r = records.get(i);
			if (r.length() != length)
				errors.add(String.format("record %d: lunghezza %d, il primo record e' lungo %d", i + 1, r.length(), length));
			if (types.indexOf(type(r)) < 0)
				errors.add(String.format("record %d: tipo record '%s' sconosciuto", i + 1, type(r)));
		}
		if (type(records.get(0)) != 'A')
			errors.add("il primo record deve essere di tipo A");
		if (type(records.get(records.size() - 1)) != 'Z')
			errors.add("l'ultimo record deve essere di tipo Z");
	}

	private static char type(String record) {
		return record.isEmpty() ? ' ' : record.charAt(0);
	}

	@Override
	public void warning(SAXParseException e) {
	}

	@Override
	public void error(SAXParseException e) {
		errors.add("riga " + e.getLineNumber() + ": " + e.getMessage());
	}

	@Override
	public void fatalError(SAXParseException e) throws SAXException {
		error(e);
		throw e;
	}
}
