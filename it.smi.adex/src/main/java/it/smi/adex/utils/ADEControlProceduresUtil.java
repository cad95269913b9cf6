package it.smi.adex.utils;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import it.smi.adex.views.itVatDeclaration.DockerFileOpener;
import it.smi.connection.http.HttpSettings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.log4j.Logger;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Platform;

/*
 * Questa classe riceve in input un codice fornitura per identificare la tipologia di fornitura
 * con il metodo getJson scarica il file json di configurazione , ricerca tutti i link per scaricare i jar
 * e li prepara per l'uso del metodo build()
 * 
 * 
 * */
public class ADEControlProceduresUtil extends HttpSettings {

	// Estensioni file generati
	private final String DGN = ".dgn";
	private final String DCM = ".dcm";

	// processo avviatao
	private BufferedReader stdError;
	private BufferedReader stdInput;
	private int exitVal;

	/** System property with the address of the association table; without it, the Agency's. */
	public static final String TABLE_PROPERTY = "adex.ade.url";

	// Indirizzo tabella di associazione
	private final String ASSOCIATION_TABLE = System.getProperty(TABLE_PROPERTY, "https://jws.agenziaentrate.it/telematicoControlliAssoSoftware/Documentazione/TabellaAssociazioniControlli.json");
	private static String wrkSpace = Platform.isRunning() ? ResourcesPlugin.getWorkspace().getRoot().getLocation().toString() : System.getProperty("java.io.tmpdir");
	private final String SUPPTELEM = "SUPPTELEM";

	private static final Logger log = Logger.getLogger(ADEControlProceduresUtil.class);

	/**
	 * @throws Exception
	 * 
	 */
	public ADEControlProceduresUtil() throws Exception {
		setAddress(ASSOCIATION_TABLE);
		setUser("");
		setPassword("");

	}

	/**
	 * 
	 *      Esegue file xml e File isa
	 * @param fornitureCode:  è il codiceFornitura
	 * @param filePath:       path del file da controllare
	 * @throws Exception
	 */
	public void build(String fornitureCode, String filePath) throws Exception {
		filePath = Paths.get(filePath).toString(); // Normalize path for current OS
		List<String> jar = new ArrayList<String>();
		String mainControllo = "";
		String mainDiagnostico = "";
		String command = "";
		String paths = "";
		String jars = "";
		
		// Detect if we're running on Linux/Docker
		String osName = System.getProperty("os.name").toLowerCase();
		boolean isLinux = osName.contains("linux");
		
		log.info("=== BUILD START - OS: " + System.getProperty("os.name") + " ===");
		
		List<JsonNodeElements> json;
		json = getJson();

		for (JsonNodeElements jsonElem : json) {
			// Deve essere scaricato i file jar comuni per la fornitiura SUPPTELEM
			if (jsonElem.getCodiceFornitura().equals(SUPPTELEM)) {
				for (String link : jsonElem.getLink()) {
					jar.add(checkHttpInternal(link));
				}
			}

			// Carica i file jar per la fornitura corretta.
			// in jar sono memorizzati le path dei file scaricati
			if (jsonElem.getCodiceFornitura().equals(fornitureCode)) {
				for (String link : jsonElem.getLink()) {
					jar.add(checkHttpInternal(link));
				}
				mainControllo = jsonElem.getMainControllo();
				mainDiagnostico = jsonElem.getMainDiagnostico();

			}

		}
		
		// Execute differently based on OS
		if (isLinux) {
			// Use Java directly on Linux
			log.info("Using Linux-specific execution path");
			
			// Simplified Java path - just use what's bundled
			paths = Paths.get(System.getProperty("user.dir"), "jre", "bin", "java").toString();
			
			java.io.File javaExe = new java.io.File(paths);
			if (!javaExe.exists()) {
				log.warn("Bundled Java not found at: " + paths + ", using system Java");
				// Fallback to system Java
				String javaHome = System.getProperty("java.home");
				paths = Paths.get(javaHome, "bin", "java").toString();
				log.info("Using system Java at: " + paths);
			} else {
				log.info("Using bundled Java at: " + paths);
			}
			
			// Use the platform classpath separator
			jars = jar.stream().map(s -> s.toString()).collect(Collectors.joining(java.io.File.pathSeparator));
			log.info("Java executable: " + paths);
			log.info("Classpath separator: '" + java.io.File.pathSeparator + "'");
			log.info("Full classpath: " + jars);
			
			try {
				// Elaborazione controlli - java -cp classpath mainClass filePath output1 output2
				List<String> commandList = new ArrayList<>();
				commandList.add(paths);        // java executable
				commandList.add("-cp");        // no quotes needed - each array element is a single argument
				commandList.add(jars);         // classpath as single argument
				commandList.add(mainControllo);
				commandList.add(filePath);
				commandList.add(filePath.substring(0, filePath.lastIndexOf(".")) + DGN);
				commandList.add(filePath.substring(0, filePath.lastIndexOf(".")) + DCM);
				
				String[] commandArray = commandList.toArray(new String[0]);
				log.info("Executing command: " + String.join(" ", commandArray));
				
				executeLinux(commandArray);
				
				// Diagnostico - java -cp classpath diagnosticMainClass input1
				List<String> diagnosticCommandList = new ArrayList<>();
				diagnosticCommandList.add(paths);
				diagnosticCommandList.add("-cp");
				diagnosticCommandList.add(jars);
				diagnosticCommandList.add(mainDiagnostico);
				diagnosticCommandList.add(filePath.substring(0, filePath.lastIndexOf(".")) + DGN);
				
				String[] diagnosticArray = diagnosticCommandList.toArray(new String[0]);
				log.info("Executing diagnostic command: " + String.join(" ", diagnosticArray));
				
				executeLinux(diagnosticArray);
				
				log.info("=== BUILD COMPLETE ===");
				String base = filePath.substring(0, filePath.lastIndexOf("."));
				DockerFileOpener.open(base + DGN);
				DockerFileOpener.open(base + DCM);

				File wri = new File(base + ".wri");
				if (wri.exists()) {
				    DockerFileOpener.open(wri.getAbsolutePath());
				}

				File txt = new File(base + ".txt");
				if (txt.exists()) {
				    log.info("Opening TXT file: " + txt.getAbsolutePath());
				    DockerFileOpener.open(txt.getAbsolutePath());
				} else {
				    log.warn("TXT file not found: " + txt.getAbsolutePath());
				}
			} catch (Exception e) {
				log.error("=== BUILD FAILED ===", e);
				throw new Exception(
						"Errore in esecuzione cmd per il file:" + filePath + " causato da: " + e.getMessage());
			}
		} else {
			// Windows/Mac - use a single quoted command string
			log.info("Using Windows/Mac execution path");
			
			if (osName.contains("mac")) {
				// MacOS - use original path structure
				paths = Paths.get(Paths.get(System.getProperty("user.dir")).getParent().getParent().getParent().toString(), 
						"jre", "Contents", "Home", "jre", "bin", "java").toString();
				jars = jar.stream().map(s -> s.toString()).collect(Collectors.joining(":"));
			} else {
				// Windows
				paths = Paths.get(System.getProperty("user.dir"), "jre", "bin", "java.exe").toString();
				
				// Simplified Java path for Windows - with fallback
				java.io.File javaExe = new java.io.File(paths);
				if (!javaExe.exists()) {
					log.warn("Bundled Java not found at: " + paths + ", using system Java");
					// Fallback to system Java
					String javaHome = System.getProperty("java.home");
					paths = Paths.get(javaHome, "bin", "java.exe").toString();
					log.info("Using system Java at: " + paths);
				} else {
					log.info("Using bundled Java at: " + paths);
				}
				
				jars = jar.stream().map(s -> s.toString()).collect(Collectors.joining(";"));
			}
			
			// Esegue il controllo del file
			try {
				command = "\"" + paths + "\"" + " -cp " + "\"" + jars + "\" " + "\"" + mainControllo + "\" " + "\""
						+ filePath + "\"" + " " + "\"" + filePath.substring(0, filePath.lastIndexOf(".")) + DGN + "\""
						+ " " + "\"" + filePath.substring(0, filePath.lastIndexOf(".")) + DCM + "\"";
				log.info("Executing command: " + command);
				execute(command);

				// Esegue File dgn con Diagnostico
				command = "\"" + paths + "\"" + " -cp " + "\"" + jars + "\" " + "\"" + mainDiagnostico + "\" " + "\"" 
						+ filePath.substring(0, filePath.lastIndexOf(".")) + DGN + "\"";
				log.info("Executing diagnostic command: " + command);
				execute(command);
				
				log.info("=== BUILD COMPLETE ===");
			} catch (Exception e) {
				log.error("=== BUILD FAILED ===", e);
				throw new Exception("Errore in esecuzione cmd per il file:" + filePath + " causato da: "
						+ e.getMessage() + "\n Comando eseguito:" + command);
			}
		}

	}

	/**
	 * Esegue comando
	 * 
	 * 
	 * @param command
	 * @throws Exception
	 */
	private void execute(String command) throws Exception {

		try {
			Runtime re = Runtime.getRuntime();
			Process proc = re.exec(command);
			stdInput = new BufferedReader(new InputStreamReader(proc.getInputStream()));
			stdError = new BufferedReader(new InputStreamReader(proc.getErrorStream()));
			StringBuffer response = new StringBuffer();
			StringBuffer errorStr = new StringBuffer();
			String temp;
			String errTemp;
			boolean alreadyWaited = false;

			while (proc.isAlive()) {
				if (alreadyWaited) {
					while ((temp = stdInput.readLine()) != null) {
						response.append(temp);
					}
					while ((errTemp = stdError.readLine()) != null) {
						errorStr.append(errTemp);
					}
				}

				Thread.sleep(1000);
				alreadyWaited = true;
			}
			exitVal = proc.exitValue();
			if (exitVal != 0) {
				throw new IOException("Fallita esecuzione jar, " + getExecutionLog());
			}
		} catch (IOException | InterruptedException e) {
			throw new RuntimeException(e + "\n Comando eseguito:" + command);
		}
	}

	/**
	 * Execute command using array format (Linux)
	 * Captures and logs stdout/stderr asynchronously to avoid blocked output,
	 * enforces a timeout on the external process, and throws on non-zero exit.
	 */
	private void executeLinux(String[] commandArray) throws Exception {
	    Runtime runtime = Runtime.getRuntime();
	    Process proc = runtime.exec(commandArray);

	    StringBuilder stdoutBuf = new StringBuilder();
	    StringBuilder stderrBuf = new StringBuilder();

	    // Thread per leggere in modo asincrono stdout/stderr
	    class StreamGobbler extends Thread {
	        private final InputStream is;
	        private final StringBuilder accumulator;
	        private final boolean stderr;

	        StreamGobbler(InputStream is, StringBuilder accumulator, boolean stderr) {
	            this.is = is;
	            this.accumulator = accumulator;
	            this.stderr = stderr;
	            setDaemon(true);
	        }

	        public void run() {
	            try (BufferedReader br = new BufferedReader(new InputStreamReader(is))) {
	                String line;
	                while ((line = br.readLine()) != null) {
	                    accumulator.append(line).append("\n");
	                    if (stderr) {
	                        log.debug("stderr: " + line);
	                    } else {
	                        log.debug("stdout: " + line);
	                    }
	                }
	            } catch (IOException e) {
	                log.warn("Exception while reading process stream", e);
	            }
	        }
	    }

	    StreamGobbler outG = new StreamGobbler(proc.getInputStream(), stdoutBuf, false);
	    StreamGobbler errG = new StreamGobbler(proc.getErrorStream(), stderrBuf, true);
	    outG.start();
	    errG.start();

	    // attesa con timeout (300s -> 5 min)
	    final int TIMEOUT_SECONDS = 300;
	    int waited = 0;
	    while (proc.isAlive()) {
	        try {
	            Thread.sleep(1000);
	        } catch (InterruptedException ie) {
	            Thread.currentThread().interrupt();
	            break;
	        }
	        waited++;
	        if (waited >= TIMEOUT_SECONDS) {
	            log.warn("Process timeout after " + TIMEOUT_SECONDS + " seconds, destroying process");
	            proc.destroyForcibly();
	            break;
	        }
	    }

	    // Aspetta un attimo i gobbler
	    try { outG.join(2000); } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
	    try { errG.join(2000); } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }

	    // leggi exit value se disponibile
	    try {
	        this.exitVal = proc.exitValue();
	    } catch (IllegalThreadStateException e) {
	        this.exitVal = -1;
	    }

	    log.info("Process exit value: " + this.exitVal);
	    if (this.exitVal != 0) {
	        String err = stderrBuf.length() > 0 ? stderrBuf.toString() : "";
	        String out = stdoutBuf.length() > 0 ? stdoutBuf.toString() : "";
	        throw new IOException("Fallita esecuzione jar, exitVal: " + this.exitVal + ", errori: " + err + ", output: " + out);
	    }
	}


	/**
	 * Prende i messaggi d'errore prodotti durante l'esecuzione.
	 * 
	 * 
	 * @return
	 */
	public String getExecutionLog() {
		String error = "";
		String line = "";
		try {
			while ((line = stdError.readLine()) != null) {
				error += "\n" + line;
			}
		} catch (IOException e) {
		}
		String output = "";
		line = "";
		try {
			while ((line = stdInput.readLine()) != null) {
				output += "\n" + line;
			}
		} catch (IOException e) {
		}

		try {
			stdError.close();
			stdInput.close();
		} catch (IOException e) {
		}

		return "exitVal: " + exitVal + ", errori: " + error + ", output: " + output;
	}

	/**
	 *    
	 *     "codiceFornitura": "SUPPTELEM",
	 *     "descrizione": "Supporto telematico",
	 *     "link": ["jar1",jar2"],
	 *     "mainControllo": "classControllo",
	 *     "mainDiagnostico": "classDiagnostico"
	 * 
	 * @return
	 */
	public List<JsonNodeElements> getJson() throws Exception {
		List<JsonNodeElements> listNode = new ArrayList<JsonNodeElements>();
		// Leggere il file json di ausilio
		String jarName = checkHttpInternal(ASSOCIATION_TABLE);
		try {
			try (FileReader fr = new FileReader(jarName); BufferedReader br = new BufferedReader(fr);) {
				String line;
				ObjectMapper mapper = new ObjectMapper();
				JsonNode jsonNode = null;

				List<String> linkList = new ArrayList<String>();
				while ((line = br.readLine()) != null) {
					linkList = new ArrayList<String>();
					jsonNode = mapper.readTree(line.trim());
					// Carica i link nella lista
					Iterator<JsonNode> linksElements = jsonNode.get("link").elements();
					while (linksElements.hasNext()) {
						linkList.add(linksElements.next().textValue());
					}
					listNode.add(new JsonNodeElements( // Carica gli elementi in classe JsonNodeElements
							jsonNode.get("codiceFornitura").textValue(), jsonNode.get("descrizione").textValue(),
							linkList, jsonNode.get("mainControllo").textValue(),
							jsonNode.get("mainDiagnostico").textValue()));
				}
			}
		} catch (Exception e) {
			throw new Exception("Errore in lettura json" + e);
		}

		return listNode;
	}

	/**
	 * Questo metodo verifica se esiste la connessione e loscarica nell'area di
	 * lavoro di Eclipse
	 * 
	 * @param nameFile:
	 *            nome dell'url da scaricare
	 * @return
	 * @throws Exception
	 */

	private String checkHttpInternal(String nameFile) throws Exception {
		try {
			HttpClient client = new HttpClient();
			GetMethod method = new GetMethod(nameFile);
			setHttpSettings(client);

			int statusCode = client.executeMethod(method);

			if (statusCode != HttpStatus.SC_OK) {
				return "";
			}

			InputStream inputstream = method.getResponseBodyAsStream();

			String jarName = wrkSpace + nameFile.substring(nameFile.lastIndexOf("/"));

			OutputStream output = new FileOutputStream(jarName);

			byte[] buffer = new byte[1024];

			int byteTransferred;

			while ((byteTransferred = inputstream.read(buffer)) != -1) {

				output.write(buffer, 0, byteTransferred);

			}

			 // Close the output stream
            output.close();
            // Close the input stream
            inputstream.close();

			return Paths.get(jarName).toString(); // Normalize path for current OS
		} catch (Exception e) {
			throw new Exception("Errore in download del file " + nameFile + ", causata da " + e);
		}
	}

}
