// Stand-in for the Revenue Agency's diagnostic program, run by utils.ADEControlProceduresUtil as "java -cp <jars> <mainDiagnostico> file.dgn" (served by ADEServer in SUPPTELEM.jar).
package stubs.ade;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/** Turns the findings of ControlProgram (the .dgn) into the readable report beside it (the .wri). */
public class DiagnosticProgram {

	public static void main(String[] args) throws IOException {
		Path dgn = Paths.get(args[0]);
		List<String> lines = Files.readAllLines(dgn, StandardCharsets.UTF_8);
		String[] head = lines.get(0).split(";", 2);
		List<String> report = new ArrayList<>();
		report.add("Procedura di controllo " + head[0]);
		report.add("File: " + head[1]);
		report.add(lines.size() == 1 ? "Esito: file conforme, nessun errore rilevato" : "Esito: file scartato, errori rilevati: " + (lines.size() - 1));
		for (String l : lines.subList(1, lines.size()))
			report.add("  " + l.substring(2));
		String name = dgn.toString();
		Files.write(Paths.get(name.substring(0, name.lastIndexOf('.')) + ".wri"), report, StandardCharsets.UTF_8);
	}
}
