package it.smi.adex.utils.receivedElectronicInvoicesManagement;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lowagie.text.Document;
import com.lowagie.text.pdf.PRAcroForm;
import com.lowagie.text.pdf.PdfCopy;
import com.lowagie.text.pdf.PdfImportedPage;
import com.lowagie.text.pdf.PdfReader;

import it.smi.adex.entity.CompanyFiscalData;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.adex.xcuploader.XCSuiteConnector;
import it.smi.connection.http.HttpSettings;
import it.smi.palmax.connection.ConnectionFactory;
import it.smi.palmax.remoting.iseries.connection.IConnectionISeries;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.log4j.Logger;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * Classe di utilità, connettore della classe.
 *
 */
public class PdfUtils extends HttpSettings {

	private static final String CXXCP00F = SqlLibrary.getInstance().getFileLibraryName("CXXCP00F");

	/** indirizzo servlet per pdf fiscality */
	public static final String PDFFISC_SERVLET_ADDRESS = "https://pdf-downloads.example/fiscality-pdf";

	/** logger */
	private static final Logger log = Logger.getLogger(PdfUtils.class);

	/** user fiscality */
	private static final String users = "<PDF_SERVICE_USER>";

	/** password fiscality */
	private static final String passwords = "<PDF_SERVICE_PASSWORD>";

	/** pdf */
	private String percorso = null;

	/** nomi dei file scompattati */
	public static List<String> unzipFileName = new ArrayList<String>();

	/** workspace */
	private static String wrkspcPath = ReceivedElectronicInvoicesUtils.wrkSpace();

	/** node */
	private static String nodeName = "";

	/** js */
	private static String jsFileName = "";

	/** json */
	private static String jsonFileName = "";

	private static File old = null;

	/**
	 * 
	 * 
	 * Costruttore.
	 * 
	 */
	public PdfUtils() {
		unzipFileName.clear();
		if (System.getProperty("os.name").toLowerCase().contains("windows")) {
			percorso = PDFFISC_SERVLET_ADDRESS
					.concat(new StringBuilder("/windows_x").append(getProperty())
							.append("/node-server_win_x").append(getProperty()).toString());
		} else if (System.getProperty("os.name").toLowerCase().contains("mac")) {
			percorso = PDFFISC_SERVLET_ADDRESS
					.concat("/macos/node-server_macos_x64");
		} else {
			percorso = PDFFISC_SERVLET_ADDRESS
					.concat("/linux/node-server_linux_x64");
		}

		setAddress(percorso);
		setUser(users);
		setPassword(passwords);
	}

	/**
	 * 
	 * 
	 * Ricerca architettura di sistema per reperire nodejs.
	 * 
	 * @return arc -- versione (32 o 64)
	 * 
	 */
	public static String getProperty() {
		String arc = System.getProperty("sun.arch.data.model");

		if (!arc.isEmpty()) {
			try {
				ProcessBuilder builder = new ProcessBuilder("cmd.exe", "/c",
						"wmic OS get OSArchitecture");
				builder.redirectErrorStream(true);
				Process p = builder.start();
				String result = getStringFromInputStream(p.getInputStream());
				if (result.contains("64")) {
					log.debug("OS Architecture --> is 64 bit");
				} else {
					log.debug("OS Architecture --> is 32 bit");
				}
			} catch (Exception e) {
				arc = "";
				log.error(new StringBuilder("Errore reperimento builder windows").append(e));
			}
			return arc;
		} else {
			return "";
		}
	}

	/**
	 * 
	 * 
	 * Overrider metodo.
	 * 
	 * @return result - esito del controllo
	 * 
	 */
	@Override
	public CHECK_RESULT checkHttp() {
		return checkHttpInternal();
	}

	/**
	 * 
	 * 
	 * Metodo per controllo connessione servlet e download di node-server.zip nel workspace.
	 * 
	 * @return OK oppure HTTP_ERROR
	 * 
	 */
	private CHECK_RESULT checkHttpInternal() {
		GetMethod method = null;
		try {
			HttpClient client = new HttpClient();
			method = new GetMethod(getAddress());

			setHttpSettings(client);

			int statusCode = client.executeMethod(method);

			if (statusCode != HttpStatus.SC_OK) {
				return CHECK_RESULT.HTTP_ERROR;
			}

			StringBuffer downloadedFile = new StringBuffer();

			try (InputStream inputstream = method.getResponseBodyAsStream();
					OutputStream output = new FileOutputStream(new StringBuilder(String.valueOf(ReceivedElectronicInvoicesUtils.wrkSpace())).append(
							"node-server.zip").toString())) {
				byte[] buffer = new byte[1024];
				int byteTransferred;
				while ((byteTransferred = inputstream.read(buffer)) != -1) {
					output.write(buffer, 0, byteTransferred);
				}
			}
			return CHECK_RESULT.OK;
		} catch (Exception e) {
			log.debug("Errore in download file dal sito centro ricerche: ", e);
			return CHECK_RESULT.HTTP_ERROR;
		} finally {
			if (method != null) method.releaseConnection();
		}
	}

	/**
	 * 
	 * 
	 * Metodo di scompattazione config.zip.
	 * 
	 * @param zipFilePath -   path
	 * @param destDir     -   destinazione
	 * 
	 * @throws eccezione
	 * 
	 */
	public static void unzip(String zipFilePath, String destDir, Boolean exe) throws Exception {
		File dir = new File(destDir);
		if (!dir.exists()) dir.mkdirs();
		byte[] buffer = new byte[1024];
		String basePath = new File(new StringBuilder(destDir).append(File.separator).toString()).getCanonicalPath();
		if (!basePath.endsWith(File.separator)) basePath = basePath.concat(File.separator);
		try (FileInputStream fis = new FileInputStream(zipFilePath);
				ZipInputStream zis = new ZipInputStream(fis)) {
			ZipEntry ze = zis.getNextEntry();
			while (ze != null) {
				String fileName = ze.getName();
				File newFile = new File(new StringBuilder(destDir).append(File.separator).append(fileName).toString());
				if (!newFile.getCanonicalPath().startsWith(basePath)) {
					throw new IOException(new StringBuilder("Voce dell'archivio fuori dalla cartella di destinazione: ").append(fileName).toString());
				}
				new File(newFile.getParent()).mkdirs();
				if (ze.isDirectory()) {
					newFile.mkdirs();
					zis.closeEntry();
					ze = zis.getNextEntry();
					continue;
				}
				FileOutputStream fos = new FileOutputStream(newFile);
				try {
					int len;
					while ((len = zis.read(buffer)) > 0) {
						fos.write(buffer, 0, len);
					}
				} finally {
					fos.close();
				}
				zis.closeEntry();
				ze = zis.getNextEntry();
				unzipFileName.add(newFile.toString());
				if (exe.equals(true)) newFile.setExecutable(true);
			}
			zis.closeEntry();
		}
		writeFile(destDir);
	}

	/**
	 * 
	 * 
	 * Metodo di scrittura file di configurazione in workspace.
	 *           
	 * @param destDir
	 * 
	 * @throws eccezione
	 * 
	 */
	public static void writeFile(String destDir) throws Exception {
		String path = new StringBuilder(String.valueOf(destDir)).append("percorsi.txt").toString();
		File file = new File(path);
		FileWriter fw = new FileWriter(file);
		fw.write(unzipFileName.stream().collect(Collectors.joining("\r\n")));
		fw.close();
	}

	/**
	 * 
	 * 
	 * Metodo utility per reperire stringa da inputStream.
	 * 
	 * @param  is -- inputStream
	 *           
	 * @return qualcosa -- string
	 */
	private static String getStringFromInputStream(InputStream is) {

		StringBuilder sb = new StringBuilder();

		String line;
		try (BufferedReader br = new BufferedReader(new InputStreamReader(is))) {

			while ((line = br.readLine()) != null) {
				sb.append(line);
			}

		} catch (IOException e) {
			log.error(new StringBuilder("Errore reperimento informazioni sistema operativo se windows ").append(e));
		}
		return sb.toString();
	}

	/**
	 * 
	 * 
	 * Metodo richiama il downloadPdf della classe XCSuiteConnector.
	 * 
	 * @param wrkspaceString
	 * 
	 * @throws errore
	 * 
	 */
	public static void downloadPdfXc(String wrkspaceString) throws Exception {

		XCSuiteConnector xcSuiteConnector = null;
		Connection connection = null;
		String user = "";
		String downloadZipXC = null;
		String errorCode = "";

		connection = ((IConnectionISeries) ConnectionFactory.getInstance().getCurrentISeriesConnection()).getJDBCConnection();
		user = ConnectionFactory.getInstance().getCurrentISeriesConnection().getCurrentUser();
		xcSuiteConnector = new XCSuiteConnector(SettingsUtils.getInstance().getUserXc(), 
				SettingsUtils.getInstance().getPasswordXc(), connection, user, CompanyFiscalData.getPartitaIvaFornitore());

		errorCode = xcSuiteConnector.testConnectionWithError(SettingsUtils.getInstance().getUserXc(), SettingsUtils.getInstance().getPasswordXc());
		if (!errorCode.isEmpty() && !errorCode.equals("E_000")) {
			Display display = PlatformUI.createDisplay();
			Shell shell = new Shell(display.getActiveShell());
			MessageDialog.openError(shell.getShell(), "Connessione Discovery XChange", new StringBuilder("Impossibile stabilire una connessione con il servizio Discovery XChange.\r")
					.append(ReceivedElectronicInvoicesUtils.getErrorMessage(errorCode)).toString());
			shell.dispose();
			return;
		}

		downloadZipXC = xcSuiteConnector.downloadPdf(wrkspaceString);
		if (!downloadZipXC.trim().isEmpty()) {
			log.error(new StringBuilder("Errore in download da XC per pdf: ").append(downloadZipXC).toString());
			Display display = PlatformUI.createDisplay();
			Shell shell = new Shell(display.getActiveShell());
			MessageDialog.open(MessageDialog.ERROR, shell.getShell(), "Errore PDF",
					new StringBuilder("Errore in reperimento informazioni da XC ").append(downloadZipXC.trim()).toString(), SWT.NONE);
			shell.dispose();
			return;
		}
	}

	/**
	 * 
	 * 
	 * Metodo che ripristina i file dalla cartella old e mostra il messaggio di errore.
	 * 
	 * @param errorXC
	 * @param pathPercorsi
	 * @param monitor
	 * 
	 */
	public static void error(String errorXC, File pathPercorsi, ProgressMonitorDialog monitor) {
		if (old != null) {
			try {
				//lettura file e reupero path di config.zip node.js e json
				moveOld(pathPercorsi, old);
				old.delete();
			} catch (Exception e) {
				if (monitor != null) monitor.close();
				log.debug(new StringBuilder("Errore in creazione PDF -  move dei file dalla cartella old a quella in uso: ").append(pathPercorsi));
			}
		}
		if (monitor != null) monitor.close();
		Display display = PlatformUI.createDisplay();
		Shell shell = new Shell(display.getActiveShell());
		MessageDialog.open(MessageDialog.ERROR, shell.getShell(), "Aggiornamento PDF", new StringBuilder("Non è possibile adeguare il PDF alle ultime modifiche.\r")
				.append(errorXC).toString(), SWT.NONE);
	}

	/**
	 * 
	 * 
	 * Metodo che elimina i file della cartella old e poi la cancella.
	 * 
	 * @throws eccezione
	 * 
	 */
	public static void deleteFileOld() throws Exception {
		if (old != null && old.exists()) {
			File[] files = old.listFiles();
			for (int i = 0; i < files.length; i++) {
				files[i].delete();
			}
			old.delete();
		} else return;
	}

	/**
	 * Metodo utilizzato per il recupero di eccezioni sulla generazione dei pdf delle fatture cumulative. 
	 * I file vengono spostati nella cartella old del workspace Azzurro, per il ripristino, qualora l'utente abbia aggiornato i path o altre modifiche, il recupero
	 * dei file originali avviene tramite il metodo moveOld(...).
	 * 
	 * @param file da spostare in old.
	 * 
	 * @throws eccezione
	 * 
	 */
	@SuppressWarnings("unused")
	public static void readOld(File file) throws Exception {

		if (file.exists()) {
			readFile(file);
			//scrivo i file in old
			if (!Files.exists(Paths.get(wrkspcPath.concat("oldPdf")))) {
				Boolean create = new File(new StringBuilder(wrkspcPath).append("oldPdf").toString()).mkdirs();
				if (create) old = new File(new StringBuilder(wrkspcPath).append("oldPdf").toString());
			} else {
				old = new File(new StringBuilder(wrkspcPath).append("oldPdf").toString());
			}
			try {
				Files.move(file.toPath(), new File(old + File.separator + file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
			} catch (Exception e) {
				log.error(new StringBuilder("Errore in move in old del file ").append(file));
			}
			try {
				Files.move(new File(new StringBuilder(wrkspcPath).append(File.separator).append("config.zip").toString()).toPath(), 
						new File(old + File.separator + "config.zip").toPath(), StandardCopyOption.REPLACE_EXISTING);
			} catch (Exception e) {
				log.error("Errore in move in old del file config.zip");
			}
			try {
				Files.move(new File(new StringBuilder(wrkspcPath).append(File.separator).append("node-server.zip").toString()).toPath(), 
						new File(old + File.separator + "node-server.zip").toPath(), StandardCopyOption.REPLACE_EXISTING);
			} catch (Exception e) {
				log.error("Errore in move in old del file node-server.zip");
			}
			if (nodeName != null) {
				try {
					File node = new File(nodeName);
					Path wrkspacePath = new File(old + File.separator +  node.getName()).toPath();
					Files.move(node.toPath(), wrkspacePath, StandardCopyOption.REPLACE_EXISTING);
				} catch (Exception e) {
					log.error(new StringBuilder("Errore in move in old del file ").append(nodeName));
				}
			}
			if (jsFileName != null) {
				try {
					File node = new File(jsFileName);
					Path wrkspacePath = new File(old + File.separator +  node.getName()).toPath();
					Files.move(node.toPath(), wrkspacePath, StandardCopyOption.REPLACE_EXISTING);
				} catch (Exception e) {
					log.error(new StringBuilder("Errore in move in old del file ").append(jsFileName));
				}
			}
			if (jsonFileName != null) {
				try {
					File node = new File(jsonFileName);
					Path wrkspacePath = new File(old + File.separator +  node.getName()).toPath();
					Files.move(node.toPath(), wrkspacePath, StandardCopyOption.REPLACE_EXISTING);
				} catch (Exception e) {
					log.error(new StringBuilder("Errore in move in old del file ").append(jsonFileName));
				}
			}
		} 
	}

	/**
	 * Metodo utilizzato per poter recuperare gli eventuali file da old.
	 * I file vengono recuperati dalla cartella old, per poi essere spostati nella cartella del workspace Azzurro e utilizzati al suo interno.
	 * 
	 * @param file da spostare old.
	 *        old
	 * 
	 * @throws eccezione
	 * 
	 */
	public static void moveOld(File file, File old) throws Exception {
		readFile(new File(old + File.separator + file.getName()));
		try {
			Files.move(new File(old + File.separator + file.getName()).toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (Exception e) {
			log.error(new StringBuilder("Errore in move da old del file ").append(file));
		}
		try {
			Files.move(new File(old + File.separator + "config.zip").toPath(), 
					new File(new StringBuilder(String.valueOf(ReceivedElectronicInvoicesUtils.wrkSpace())).append(File.separator).append("config.zip").toString()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (Exception e) {
			log.error("Errore in move da old  del file config.zip");
		}
		try {
			Files.move(new File(old + File.separator + "node-server.zip").toPath(), 
					new File(new StringBuilder(String.valueOf(ReceivedElectronicInvoicesUtils.wrkSpace())).append(File.separator).append("node-server.zip").toString()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (Exception e) {
			log.error("Errore in move da old del file node-server.zip");
		}
		if (nodeName != null) {
			try {
				File node = new File(nodeName);
				Path wrkspacePath = new File(old + File.separator +  node.getName()).toPath();
				Files.move(wrkspacePath, node.toPath(), StandardCopyOption.REPLACE_EXISTING);
			} catch (Exception e) {
				log.error(new StringBuilder("Errore in move da old  del file ").append(nodeName));
			}
		}
		if (jsFileName != null) {
			try {
				File node = new File(jsFileName);
				Path wrkspacePath = new File(old + File.separator +  node.getName()).toPath();
				Files.move(wrkspacePath, node.toPath(), StandardCopyOption.REPLACE_EXISTING);
			} catch (Exception e) {
				log.error(new StringBuilder("Errore in move da old  del file ").append(jsFileName));
			}
		}
		if (jsonFileName != null) {
			try {
				File node = new File(jsonFileName);
				Path wrkspacePath = new File(old + File.separator +  node.getName()).toPath();
				Files.move(wrkspacePath, node.toPath(), StandardCopyOption.REPLACE_EXISTING);
			} catch (Exception e) {
				log.error(new StringBuilder("Errore in move da old del file ").append(jsonFileName));
			}
		}
	}

	/**
	 * Metodo utilizzato per il recupero delle informazioni per il recupero dei file, qualora siano stati modificati da parte dell'utente.
	 * 
	 * @throws eccezione
	 * 
	 */
	@SuppressWarnings("unused")
	public static boolean readFile(File file) throws Exception {
		FileReader fr = new FileReader(file);
		BufferedReader br = new BufferedReader(fr);
		nodeName = br.readLine();
		jsFileName = br.readLine();
		jsonFileName = br.readLine();
		br.close();
		fr.close();
		if (nodeName != null && jsFileName != null && jsonFileName != null) {
			return true;
		} else return false; 
	}
	/**
	 * 
	 * 
	 * Metodo per lettura versione da file Json.
	 * 
	 * @param percorsoTxt
	 *           
	 * @return qualcosa -- string
	 * 
	 */
	@SuppressWarnings("unused")
	public static String populateChildrenFromJson(File percorsoTxt) {

		String versione = "";

		//leggo file dei path
		try {
			//qui ho i path di json e node
			readFile(percorsoTxt);

			//leggo json
			try (FileReader fr = new FileReader(jsonFileName); 
					BufferedReader br = new BufferedReader(fr)) {
				String json = "";
				String line;
				while ((line = br.readLine()) != null) {
					json = json.concat(line);
				}

				//reprimo tag version
				ObjectMapper mapper = new ObjectMapper();
				JsonNode jsonNode = null;
				jsonNode = mapper.readTree(json.trim()).get("version");
				versione = jsonNode.textValue();
				return versione;

			} catch (Exception e) {
				log.error(new StringBuilder("Errore in lettura json").append(e));
				return null;
			}
		} catch (Exception e) {
			log.error(new StringBuilder("Errore in reperimento versione dal Json").append(e));
			return null;
		} 
	}

	/**
	 * Cat PDF Files 
	 * 
	 */
	public static String catPDF(List<InvoiceReferences> collection, String tofile, boolean printerBackFront) {

		String outFile = "";

		//creo file tmp + directory salva locale
		outFile = System.getProperty("java.io.tmpdir");
		if (!outFile.endsWith(File.separator)) {
			outFile = outFile.concat(new StringBuilder(File.separator).append(tofile).toString());
		} else {
			outFile = outFile.concat(tofile);
		}

		Document document = null;
		PdfCopy writer = null;
		int c = 0, f = 0;
		PdfReader reader = null;
		String str = null;
		boolean failed = false;

		try {

			String progID = collection.get(c).getProgId();;
			String progFatt = collection.get(c).getProgFatt();

			while ((str = collection.get(c).getFilePath()) != null) {
				if (!str.trim().equals("")) {
					//controllo pdf
					try {
						reader = new PdfReader(str);
					} catch (Exception e) {
						if (c == collection.size() - 1) break;
						c++;
						f++;
						log.debug("Error : Il file non è in formato PDF e quindi viene saltato");
						continue;
					}
					//numero pagine
					int n = reader.getNumberOfPages();
					// n^pagina
					if (writer == null) {
						document = new Document(reader.getPageSizeWithRotation(1));
						writer = new PdfCopy(document, new FileOutputStream(outFile));
						document.open();
					}
					PdfImportedPage page = null;
					if (printerBackFront) {
						if ((writer.getCurrentPageNumber() - 1) % 2 != 0) if ((collection.size() == 1) || ((progID.equals(collection
								.get(c).getProgId())) && (progFatt.equals(collection.get(c).getProgFatt())))) {
									//do nothing
								} else {
									writer.addPage(reader.getPageSize(1), reader.getPageRotation(1));
								}
						progID = collection.get(c).getProgId();
						progFatt = collection.get(c).getProgFatt();
					}
					for (int i = 0; i < n; i++) {
						page = writer.getImportedPage(reader, i + 1);
						writer.addPage(page);
					}
					PRAcroForm form = reader.getAcroForm();
					if (form != null) writer.copyAcroForm(reader);
					if (c == collection.size() - 1) break;
					c++;
					f++;
				} else {
					// percorso vuoto: si passa al file successivo
					if (c == collection.size() - 1) break;
					c++;
				}
			}
		} catch (Exception e) {
			log.error(new StringBuilder("Errore in creazione PDF cumulativo: ").append(e));
			failed = true;
		} finally {
			if (writer != null) writer.close();
			if (document != null) document.close();
		}
		// A failed concatenation leaves no file, so the callers' exists() check reports the error.
		if (failed) new File(outFile).delete();
		return outFile;
	}

	/**
	 * 
	 * 
	 * Metodo per il controllo di sistema operativo e abilitazione al
	 * PDF di Discovery XChange.
	 * 
	 */
	public static Boolean pdfEqualsXc() {

		//		controllo sistema se non windows xp e 2003
		String sistema = System.getProperty("os.name", "generic").toLowerCase();
		unzipFileName.clear();
		//		controllo se abilitazione discovery xchange sia abilitata
		if (!(sistema.equals("windows xp"))
				&& !(sistema.equals("windows 2003")) && SettingsUtils.getInstance().isPdfXc()) {
			return true;
		} else {
			//scaricare da centro ricerche
			return false;
		}

	}

	/**
	 * 
	 * 
	 * Metodo chiamato da updatePdf per reperiemnto versione pdf su Discovery XC.
	 * 
	 * @throws eccezione
	 *           
	 * @return qualcosa
	 * 
	 */
	public static String pdfXcVersion() throws Exception {

		XCSuiteConnector xcSuiteConnector = null;
		Connection connection = null;
		String user = "";
		String[] versionPdf = new String[2];
		String errorCode = "";

		connection = ((IConnectionISeries) ConnectionFactory.getInstance().getCurrentISeriesConnection()).getJDBCConnection();
		user = ConnectionFactory.getInstance().getCurrentISeriesConnection().getCurrentUser();
		xcSuiteConnector = new XCSuiteConnector(SettingsUtils.getInstance().getUserXc(), 
				SettingsUtils.getInstance().getPasswordXc(), connection, user, CompanyFiscalData.getPartitaIvaFornitore());

		errorCode = xcSuiteConnector.testConnectionWithError(SettingsUtils.getInstance().getUserXc(), SettingsUtils.getInstance().getPasswordXc());

		if (!errorCode.isEmpty() && !errorCode.equals("E_000")) {
			log.error(new StringBuilder("Errore in connesione a XC per reperimento versione pdf: ")
					.append(errorCode).toString());
			return null;		
		} else {
			versionPdf = xcSuiteConnector.versionPdf();
			if (!(versionPdf[0].trim().equals("E_000")) && !(versionPdf[0].trim().equals(""))) {
				log.error(new StringBuilder("Errore in download da XC per pdf: ").append(versionPdf[0]).toString());
				return null;
			}
		}
		return versionPdf[1].trim();
	}

	/**
	 * 
	 * 
	 * Metodo per il controllo della necessità di aggiornamento del PDF.
	 *           
	 * @return qualcosa
	 * 
	 */
	public static boolean updatePdf(File pathPercorsi) {
		String versionFiscality = "";
		String versionXc = "";

		//		se nodo fiscality null return true (andrà a scaricare zip da XC)
		//		controllo presenza percorsi.text
		if (pathPercorsi == null || !pathPercorsi.exists()) {
			return true;
		} else {
			//		reperimento nodo di fiscality altrimenti generare errore + 
			versionFiscality = populateChildrenFromJson(pathPercorsi);
			if (versionFiscality == null) return true;
			versionFiscality = versionFiscality.trim();
			try {
				versionXc = pdfXcVersion().trim();
				if (versionFiscality != null && versionXc != null) {
					if (!versionFiscality.equals(versionXc)) return true;
				} 
			} catch (Exception e) {
				log.error(new StringBuilder("Errore in reperimento informazioni per aggiornamento PDF di XC ").append(e.getMessage()));
			}
		}
		return false;
	}

	/**
	 * Metodo che cancella e carica i file per generazione PDF.
	 * 
	 * @param List<String> fileBlob -- i dati raccolti sono i path dei file salvati in container per XC.
	 * 
	 */
	public static void sendPdfToCx(List<String> fileBlob) throws Exception {
		//delete record da cx file per cache json e zip
		String deleteBlobToXc = new StringBuilder("DELETE FROM ").append(CXXCP00F).toString();
		try (PreparedStatement statement = StatementFactory.newPreparedStatement(deleteBlobToXc)) {
			statement.executeUpdate();
		} catch (SQLException e) {
			throw new SQLException(new StringBuilder("Errore in cancellazione file CXXCP00F: ").append(e)
					.append(", causata da " ).append(deleteBlobToXc).toString());
		}
		//insert dei blob per caching di node + json + zip
		SimpleDateFormat isoDateTimeFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		String insertBlob = new StringBuilder("INSERT INTO ").append(CXXCP00F).append(" (PROGBLOB, FILEBLOB, DESCBLOB, DTINSERT) VALUES (?, ?, ?, ?)").toString();
		int i;
		BigDecimal progId = BigDecimal.ZERO;
		for (String fileName : fileBlob) {
			i = 0;
			progId = progId.add(BigDecimal.ONE);
			// prendo il file falsato con i dati per il blob
			ByteArrayOutputStream baosBlob = getFileToBlob(fileName);
			try (PreparedStatement pInsert = StatementFactory.newPreparedStatement(insertBlob)) {

				//setto i dati richiesti
				pInsert.setBigDecimal(++i, progId);
				pInsert.setBinaryStream(++i, new ByteArrayInputStream(baosBlob.toByteArray()), baosBlob.toByteArray().length);
				pInsert.setString(++i, new File(fileName).getName());
				pInsert.setBigDecimal(++i, new BigDecimal(isoDateTimeFormat.format(Calendar.getInstance().getTime())));
				pInsert.execute();
			} catch (SQLException e) {
				throw new SQLException(new StringBuilder("Errore in scrittura file CXXCP00F: ").append(e)
						.append("causata da " ).append(insertBlob).toString());
			} 
		};

	}

	/**
	 * 
	 * 
	 * Metodo che raccogli i file dalla working directory da scrivere in CX per generazione PDF.
	 * 
	 * @param File pathPercorsi -- file che contiene le informazioni sui percorsi di node e json.
	 * 
	 * @return List<String> listFilePath
	 * 
	 */
	public static List<String> fileNameToCx(File pathPercorsi) {
		List<String> listFilePath = new ArrayList<String>();
		//		controllo che contengano le informazioni del file precedentemente salvato
		if (pathPercorsi.exists()) {
			String [] names = new File(pathPercorsi.getParent()).list();
			for (String s : names) {
				switch (s) {
				case "node-server.zip":
				case "config.zip":
					listFilePath.add(new File(pathPercorsi.getParent()) + File.separator + s );
					break;
				default:
					break;
				}
			}
		} else return listFilePath;
		return listFilePath;
	}

	/**
	 * Metodo che converte i file del path passato come parametro in un oggetto che rappresenta un blob per XC.
	 * 
	 * @param String file -- i dati raccolti sono i path dei file salvati in container per XC.
	 * 
	 * @throws eccezione
	 * 
	 * @return ByteArrayOutputStream baos -- rappresenta l'oggetto fittizzio passato per blob a XC.
	 * 
	 */
	public static ByteArrayOutputStream getFileToBlob(String fileName) throws  Exception {
		byte[] buffer = new byte[1024];
		//ho un oggetto di tipo ByteArray
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		try (FileInputStream fileInputStream = new FileInputStream(fileName)) {
			int len;
			while((len = fileInputStream.read(buffer)) != -1) {
				baos.write(buffer, 0, len);
			}
		} catch (Exception e) {
			throw new Exception("Errore in conversione file in un oggetto di tipo byteArray: " + e.getMessage(), e);
		};

		return baos;
	}

	/**
	 * Metodo che controlla la presenza di record in in un file.
	 * 
	 * @param String fileName -- nome del file da controllare
	 * 
	 * @throws eccezione
	 * 
	 * @return boolean -- true se il file passato come parametro contiene record
	 * 
	 */
	public static boolean exsitsRecordFile(String fileName) throws Exception {
		String countRecord = new StringBuilder("SELECT COUNT(*) AS CONT FROM ").append(SqlLibrary.getInstance().getFileLibraryName(fileName)).toString();
		try (PreparedStatement psSelect = StatementFactory.newReadOnlyPreparedStatement(countRecord);
				ResultSet rsSelect = psSelect.executeQuery()) {
			if(rsSelect.next()) if (rsSelect.getInt("CONT") == 0) {
				return false;
			} else return true;
			return false;
		} catch (Exception e) {
			throw new Exception(new StringBuilder("Errore in controllo presenza record nel file ").append(fileName)
					.append(e).append(" causata da ")
					.append(countRecord).toString());
		}
	}
}
