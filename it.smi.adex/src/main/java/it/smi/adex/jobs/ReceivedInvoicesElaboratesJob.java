package it.smi.adex.jobs;

import it.smi.adex.utils.UIUtils;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.adex.utils.receivedElectronicInvoicesManagement.ImportXmlFilesFromDirectoryUtility;
import it.smi.adex.utils.receivedElectronicInvoicesManagement.ReceivedElectronicInvoicesUtils;
import it.smi.adex.utils.receivedElectronicInvoicesManagement.ReimDB;
import it.smi.palmax.crypt.utility.Utils;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;
import it.smi.xml.FatturaPA;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.nebula.jface.gridviewer.GridTableViewer;
import org.eclipse.ui.PlatformUI;

import received.invoices.without.xc.metadata.xsd.MetadatiFatturaType;
import received.invoices.without.xc.metadata.xsd.MetadatoType;

public class ReceivedInvoicesElaboratesJob extends Job implements ISchedulingRule{

	private static final Logger log = Logger.getLogger(ReceivedInvoicesElaboratesJob.class);
	
	private DateFormat dfTimestamp = new SimpleDateFormat("yyyy-MM-dd-HH.mm.ss.SSS'000'");
	private DateFormat dfDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	private GridTableViewer viewer;
	private Map<String, String> invoicesMap;
	private Set<Object> metadataXmlCollectionReduce;
	private List<MetadataAdditional> additionalMetadataList;
	private boolean isSimpleDownload;
	// chiavi
	private final String IDFILE = "idfile";
	private final String NOMEFILE = "nomefile";
	private final String DATAACCOGLIENZA = "dataaccoglienza";
	// costanti
	private final String P7M = ".p7m";
	private final String FTXCI00F = "FTXCI00F";
	private final String FTXCF00F = "FTXCF00F";
	private final String FTXCK00F = "FTXCK00F";
	private final String CXXCK00F = "CXXCK00F";
	private final String BARCODE = "barcode";
	
/**
 * Job per gestire lo scodamento in coda delle operazioni da svolgere per l'importazione della fattura nel database.
 * @param name
 * 				descrizione del processo
 * @param viewer
 * 				viewer tabella fatture ricevute
 * @param isSimpleDownload
 * 				flag download semplice: true, download completo: false
 * @param invoicesMap
 * 				mappa con chiave identificativo della fattura e come valori il nome con cui è stata salvata sul Db
 */
	public ReceivedInvoicesElaboratesJob(String name, GridTableViewer viewer, boolean isSimpleDownload, Map<String, String> invoicesMap){
		super(name);
		// The job is its own scheduling rule. With isConflicting below, any two instances of this
		// class run one after the other, never together.
		setRule(this);
		this.viewer = viewer;
		this.isSimpleDownload = isSimpleDownload;
		this.invoicesMap = invoicesMap;
	}
	
	@Override
	public boolean contains(ISchedulingRule rule) {
		if(rule==this){
		    return true;
		}else {
		    return false;
		}
	}

	@Override
	public boolean isConflicting(ISchedulingRule rule) {
		// Every instance of this job conflicts with every other, whatever its selection.
		return rule instanceof ReceivedInvoicesElaboratesJob;
	}
	
	@Override
	protected IStatus run(IProgressMonitor monitor) {
		return runJob(monitor);
	}

	/**
	 * Funzione di lancio al job
	 * @param monitor
	 * @return IStatus.OK al termine dell'elaborazione, IStatus.CANCEL se il monitor risulta annullato
	 */
	private IStatus runJob(IProgressMonitor monitor) {
		// A non-empty map means rewriting selected invoices. A null or empty map means scanning
		// the source directory.
		if(invoicesMap!=null && !invoicesMap.isEmpty()){
			elaboratesSelectedInvoices(monitor);
		}else{
			elaboratesAllInvoices(monitor);
		}
		
		// Errors and refusals in both branches also set the monitor canceled, so they end with
		// CANCEL as well.
		if(monitor.isCanceled()){
			return Status.CANCEL_STATUS;
		}
		
		return Status.OK_STATUS ;
	}
	
	/**
	 * Elabora tutti i file, tranne se il file Semaforo è presente
	 * @param monitor
	 */
	private void elaboratesAllInvoices(IProgressMonitor monitor) {
		boolean errorUser = false;
		// Replaced with a fresh map that writeKeys fills and the write job then reads.
		invoicesMap = new HashMap<>();
		metadataXmlCollectionReduce = new HashSet<>();
		ImportXmlFilesFromDirectoryUtility impXmlFilesObj = new ImportXmlFilesFromDirectoryUtility();
		File sourcePath = impXmlFilesObj.getSourcePath();
		log.debug("Percorso file da elaborare: " + sourcePath);
		if(sourcePath!=null && impXmlFilesObj.gettDestPath()!=null){
			boolean isPresentSemaphore = Arrays
					.stream(sourcePath.listFiles())
					.anyMatch(file -> file.getName().matches("Semaforo.txt"));
			// If Semaforo.txt is present in the source directory, nothing is processed.
			if(!isPresentSemaphore){	
				impXmlFilesObj.saveFileNameInCollections(sourcePath);
				// One unit per metadata file. writeKeys ticks once per file, failed or not.
				monitor.beginTask("Download fatture...", impXmlFilesObj.getMetadataXmlCollection().size());
				log.debug("Numero elementi nella lista metadati: " + impXmlFilesObj.getMetadataXmlCollection().size() + ", numero elementi nella lista xml: " +
						impXmlFilesObj.getInvoicesXmlCollection().size());
				
				if(impXmlFilesObj.getMetadataXmlCollection().isEmpty() && impXmlFilesObj.getInvoicesXmlCollection().isEmpty()){
					monitor.setCanceled(true);
					viewer.getControl().getDisplay().asyncExec(new Runnable(){
						@Override
						public void run(){
							MessageDialog.openInformation( viewer.getGrid().getShell() , "Download fatture ricevute" , "Non sono presenti dati nella Cartella file da elaborare" ) ;
						}
					});
				}else{
					// Exactly one of the two collections is empty, so metadata and invoice files
					// cannot be paired.
					if(impXmlFilesObj.getMetadataXmlCollection().isEmpty() || impXmlFilesObj.getInvoicesXmlCollection().isEmpty()){
						monitor.setCanceled(true);
						viewer.getControl().getDisplay().asyncExec(new Runnable(){
							@Override
							public void run(){
								MessageDialog.openInformation( viewer.getGrid().getShell() , "Download fatture ricevute" , "Presenti dati errati o incompleti nella Cartella file da elaborare" ) ;
							}
						});
					}else{
						if(monitor.isCanceled()==false ){
							log.debug("Scrittura chiavi e file sul campo blob del file di testata.");
							// salvare la coppia nomeFile e idFile contenuti nel singolo file dei metadati insieme al nomeFile dell'xml testata in una mappa/list
							errorUser = writeKeys(monitor, impXmlFilesObj, errorUser);
							if(monitor.isCanceled()==false ){
								//avviare il job per scrittura testata a db
								Job writeInvoicesJob = new WriteInvoicesJob("Scrittura fatture ricevute...", viewer, isSimpleDownload, 
										invoicesMap, null, 0, invoicesMap.size());
								writeInvoicesJob.schedule();
								try {
									// Additional metadata are written only after the write job has
									// ended. The CXXCK00F copy joins FTXCF00F and finds rows only
									// if they exist by then.
									writeInvoicesJob.join();
									
									if(additionalMetadataList.isEmpty()==false ){
										log.debug("Scrittura dei metadati aggiuntivi a DB.");
										writeMetadataAdditionalToDB();
									}									
								} catch (SQLException e) {
									log.error(e.getMessage(), e);
									errorUser = true;
								} catch (InterruptedException e) {
									log.error("Errore in attesa completamento job di scrittura: " + e.getMessage(), e);
								}
								log.debug("Spostamento dei file dei metadati e dei relativi xml delle fatture nella cartella di destinazione.");
								// Only metadata files whose header row was inserted are moved.
								// Failed ones stay in the source directory, which the error dialog
								// then points the user to.
								movesFilesInDestinationDirectory(impXmlFilesObj);
								if(errorUser){
									// syncExec keeps the job waiting until the error dialog has
									// run.
									PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable(){
										@Override
										public void run(){
											MessageDialog.openError( viewer.getGrid().getShell() , "Download fatture ricevute" , "Attenzione! Alcuni xml non sono stati elaborati.\n" +
													"Controllare la directory sorgente: " +
													SettingsUtils.getInstance().getDirectorySourcePathReceivedInvoices() ) ;
										}
									});
								}
							}
						}
					}
				}
			}else{
				log.debug("La procedura non può essere eseguita per la presenza del file Semaforo.");
				monitor.setCanceled(true);
				return;
			}
		}else{
			monitor.setCanceled(true);
			viewer.getControl().getDisplay().asyncExec(new Runnable(){
				@Override
				public void run(){
					MessageDialog.openError( viewer.getGrid().getShell() , "Download fatture ricevute" , "Il percorso impostato per la Cartella file da elaborare o " +
							"per la Cartella file elaborati è errato o mancante." ) ;
				}
			});
		}
	}

	/**
	 * Elabora le fatture selezionate dalla tabella, cancellando se esistono record con le stesse chiavi, prima della scrittura a DB
	 * @param monitor
	 */
	private void elaboratesSelectedInvoices(IProgressMonitor monitor) {
		//cancellare i record corrispondenti nei file FT****00F
		try {
			// (cancellazioni gestite in un unico batch)
			deleteFiles();
		// The write job starts only if every delete succeeded. A SQLException skips it and cancels
		// the run.
		if(monitor.isCanceled()==false ){
			int invoicesNumber = invoicesMap.size();
			// Selected invoices count as a single unit of progress.
			monitor.beginTask("Download fatture...", 1);
			monitor.worked(1);
			// avviare il job per scrittura testata a db
			WriteInvoicesJob writeInvoicesJob = new WriteInvoicesJob("Scrittura fatture ricevute...", viewer, isSimpleDownload, 
					invoicesMap, null, 0, invoicesNumber);
			writeInvoicesJob.schedule();
			try {
				writeInvoicesJob.join();
			} catch (InterruptedException e) {
				log.error("Errore in attesa completamento job di scrittura: " + e.getMessage(), e);
				monitor.setCanceled(true);
			}
		}
		} catch (SQLException e) {
			log.error("Errore in esecuzione batch cancellazione file: " + e.getMessage(), e);
			monitor.setCanceled(true);
		}
	}

	/**
	 * Esegue un batch per la cancellazione delle righe dai file DB, discriminando per progressivo
	 * @throws SQLException
	 */
	private void deleteFiles() throws SQLException {
		try (Statement deleteStatement = StatementFactory.newStatement()) {
			String additionalWhere = "";
			for (Map.Entry<String, String> entry : invoicesMap.entrySet()) {
				if(additionalWhere.isEmpty()){
					// Uses the PROGID after ';' in each map value. For example, values "A.xml;3"
					// and "B.xml;7" give "PROGID = 3 OR PROGID = 7". runJob only reaches here with
					// a non-empty map, so the condition is never empty.
					additionalWhere = "PROGID = " + entry.getValue().split(";")[1];
				}else{
					additionalWhere = additionalWhere.trim() + " OR PROGID = " + entry.getValue().split(";")[1];
				}
			}
			// The header table FTXCI00F is not among the tables cleared here.
			ReimDB.deleteFile(FTXCF00F, additionalWhere, deleteStatement);
			ReimDB.deleteFile("FTXCV00F", additionalWhere, deleteStatement);
			ReimDB.deleteFile("FTXCS00F", additionalWhere, deleteStatement);
			ReimDB.deleteFile(FTXCK00F, additionalWhere, deleteStatement);
			ReimDB.deleteFile("FTXCO00F", additionalWhere, deleteStatement);
			ReimDB.deleteFile("FTXCT00F", additionalWhere, deleteStatement);
			ReimDB.deleteFile("FTXCZ00F", additionalWhere, deleteStatement);
			ReimDB.deleteFile("FTXCD00F", additionalWhere, deleteStatement);
			ReimDB.deleteFile("FTXCG00F", additionalWhere, deleteStatement);
			ReimDB.deleteFile("FTXCA00F", additionalWhere, deleteStatement);
			ReimDB.deleteFile("FTXCB00F", additionalWhere, deleteStatement);
			ReimDB.deleteFile("FTXCL00F", additionalWhere, deleteStatement);
			ReimDB.deleteFile("FTXCR00F", additionalWhere, deleteStatement);
			ReimDB.deleteFile("FTXCJ00F", additionalWhere, deleteStatement);
			ReimDB.deleteFile("FTXCQ00F", additionalWhere, deleteStatement);
			ReimDB.deleteFile("FTXCM00F", additionalWhere, deleteStatement);
			ReimDB.deleteFile("FTXCU00F", additionalWhere, deleteStatement);
			ReimDB.deleteFile("FTXCY00F", additionalWhere, deleteStatement);	
			// Any failure propagates as SQLException to elaboratesSelectedInvoices, which cancels
			// the run.
			deleteStatement.executeBatch();
		} 
	}

	/**
	 * Sposto il file di metadato e l'xml della fattura dalla cartella file da elaborare alla cartella file elaborati
	 * al termine della scrittura a DB
	 * @param impXmlFilesObj
	 * 					oggetto che contiene i path della directory sorgente e directory destinazione e le liste di file correnti
	 */
	private void movesFilesInDestinationDirectory(ImportXmlFilesFromDirectoryUtility impXmlFilesObj) {
		String sourcePath = SettingsUtils.getInstance().getDirectorySourcePathReceivedInvoices();
		String destinationPath = SettingsUtils.getInstance().getDirectoryDestPathReceivedInvoices();
		metadataXmlCollectionReduce.forEach(metadataXmlName -> {
			try {
				// The xml name is resolved before any copy, so if it cannot be found neither file
				// is moved.
				String xmlFileName = getCurrentXmlFileName(impXmlFilesObj, String.valueOf(metadataXmlName));
				// metadati
				copyFile(Paths.get(sourcePath + File.separator + String.valueOf(metadataXmlName)), 
						Paths.get(destinationPath + File.separator + String.valueOf(metadataXmlName)));
				// xml fattura
				copyFile(Paths.get(sourcePath + File.separator + xmlFileName), 
						Paths.get(destinationPath + File.separator + xmlFileName));
			} catch (Exception e) {
				// A failure for one pair is logged and the other pairs are still moved.
				log.error(e.getMessage());
			}
		});
	}

	/**
	 * Copia il File file nella cartella di destinazione, sostituendo eventuali file cancellandolo se già esiste, successivamente
	 * cancella dalla cartella sorgente il File.
	 * @param source
	 * @param destination
	 * @throws Exception
	 */
	private void copyFile(Path source, Path destination) throws Exception {
		try{
			// Copy and then delete instead of a move. A file of the same name in the destination
			// is overwritten, and if the copy fails the source is kept.
			Files.copy(source, destination, StandardCopyOption.REPLACE_EXISTING);
		}catch(Exception e){
			throw new Exception("Errore nello spostamento da " + source + " a " + destination 
					+ ", causato da " + e.getMessage(), e);
		}
		try{
			Files.deleteIfExists(source);
		}catch(Exception e){
			throw new Exception("Errore cancellazione file se esistente da " + source
					+ ", causato da " + e.getMessage(), e);
		}
	}

	/**
	 * Recupera il nome dell'xml corretto in base al nome del file dei metadati
	 * @param impXmlFilesObj
	 * @param metadataFileName
	 * @return
	 * @throws Exception 
	 */
	private String getCurrentXmlFileName(ImportXmlFilesFromDirectoryUtility impXmlFilesObj, String metadataFileName) throws Exception {
		String metadataXml = metadataFileName.substring(0, metadataFileName.indexOf("@"));
		String xmlFileName = "";
		try{
			xmlFileName = (String) impXmlFilesObj.getInvoicesXmlCollection().stream()
				.filter(invoicesXml -> ((String) invoicesXml).substring(0, invoicesXml.toString().indexOf("@")).equals(metadataXml))
				.findFirst().get();
		}catch(Exception e){
			throw new Exception("Non trovato xml delle fatture corrispondente al file dei metadati: " + metadataFileName
					+ ", causato da " + e.getMessage(), e);
		}
		return xmlFileName;
	}

	/**
	 * Ciclo sulla lista di file metadati per scrivere le chiavi in relativi file di testata
	 * @param monitor
	 * @param impXmlFilesObj
	 * @param errorUser
	 */
	private boolean writeKeys(IProgressMonitor monitor, ImportXmlFilesFromDirectoryUtility impXmlFilesObj,
			boolean errorUser) {
		additionalMetadataList = new ArrayList<>();
		for (Object metadataFileName : impXmlFilesObj.getMetadataXmlCollection()) {
			Map<Object, Object> metadataMap = new HashMap<>();
			log.debug("Recupero informazioni per metadato: " + metadataFileName);
			try{
				metadataMap = readMetadataXml(metadataMap, String.valueOf(metadataFileName));
				if(!metadataMap.isEmpty()){
					// A missing idfile gives an empty extID, which is still inserted and used as
					// map key.
					String extID = metadataMap.containsKey(IDFILE)? ((String) metadataMap.get(IDFILE)).trim() : "";
					String fileName;
					try {
						if(metadataMap.containsKey(NOMEFILE)){
							fileName = ((String) metadataMap.get(NOMEFILE)).trim();
							// Ripristino il nomefile senza la parte che segue la @, mantenendo l'estensione
							fileName = fileName.substring(0, fileName.indexOf("@"))+ fileName.substring(fileName.lastIndexOf(".")); 
						}else{
							fileName = "";
						}
					} catch (Exception e) {
						throw new Exception("Errore in reperimento nome file dal file dei metadati " + e.getMessage());
					}
					// A missing or unparseable reception date becomes 0.
					BigDecimal receiptDate = fromDateToBigDecimalFormat(metadataMap);
					String barcode = metadataMap.containsKey(BARCODE)? ((String) metadataMap.get(BARCODE)).trim() : "";
					String xmlFileName = getCurrentXmlFileName(impXmlFilesObj, String.valueOf(metadataFileName));
				
					// The blob is read before a PROGID is taken, so an unreadable file leaves no
					// header row.
					ByteArrayOutputStream baosBlob = getFileToBlob(xmlFileName);
					// il nuovo PROGID è il massimo attuale più 1
					BigDecimal progressiveID = retrieveFieldsFromDbFile(FTXCI00F, "PROGID", "").add(BigDecimal.ONE);
					insertKeysOnHeaderFile(progressiveID, extID, fileName, receiptDate, baosBlob);
					
					// mappa con chiave identificativo della fattura e come valori il nome con cui è stata salvata sul Db
					invoicesMap.put(extID, fileName + ";" + String.valueOf(progressiveID));
					if(!barcode.isEmpty()){
						// PROGFATT is always 1 for barcodes found in metadata.
						additionalMetadataList.add(new MetadataAdditional(progressiveID, BigDecimal.ONE, barcode, extID));
					}
					
					// Added only after the header insert succeeded. This set decides which files
					// get moved.
					metadataXmlCollectionReduce.add(metadataFileName);
				}else{
					errorUser = true;
				}
			}catch(Exception e){
				// One failing file flags the run for the user, and the loop goes on with the rest.
				errorUser = true;
				log.error(e.getMessage());
			}finally{
				monitor.worked(1);
			}
		}
		
		return errorUser;
	}

	/**
	 * The map passed in is filled and returned. On any read or parse error it is cleared, so
	 * writeKeys skips the file and sets errorUser, and the file stays in the source
	 * directory.
	 */
	private Map<Object, Object> readMetadataXml(Map<Object, Object> metadataMap, String filePath) {
		String metadataPathFile = SettingsUtils.getInstance().getDirectorySourcePathReceivedInvoices() + File.separator + filePath;
		// Aprire il flusso per lettura file
		try (InputStream dataStream = new FileInputStream(metadataPathFile)){
			MetadatiFatturaType freudMetadata = FatturaPA.getReceivedInvoicesWithoutXCMetadata(dataStream);
			for (MetadatoType metadata : freudMetadata.getMetadato()) {
				// A repeated metadata name overwrites the earlier value.
				metadataMap.put( metadata.getNome(), metadata.getValore());
			}
		}catch(Exception e){
			//Abort reading the file
			metadataMap.clear();
			log.error("Errore in lettura file dei metadati per salvataggio informazioni: " + e.getMessage(), e);
		}
		return metadataMap;
	}

	/**
	 * Leggo il file di testata ereditato dalla cartella File da elaborare, lo trasformo da file a ByteArrayOutputStream
	 * @param invoicesXmlName
	 * @return
	 * @throws Exception 
	 */
	private ByteArrayOutputStream getFileToBlob(String invoicesXmlName) throws Exception {
		byte[] buffer = new byte[1024];
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ByteArrayOutputStream baosTemp = new ByteArrayOutputStream();
		String invoicesPathFile = SettingsUtils.getInstance().getDirectorySourcePathReceivedInvoices() + File.separator + invoicesXmlName;
		try (FileInputStream fileInputStream = new FileInputStream(invoicesPathFile)){
			int len;
			while ((len = fileInputStream.read(buffer)) != -1) {
				baos.write(buffer, 0, len);
			}
			// In base all'estensione del file eseguo i controlli di possibile trasformazione 
			int index = invoicesXmlName.lastIndexOf(".");
		    // The extension check ignores case. For .p7m the stored blob is the extracted xml, not
		    // the signed envelope. A name with no '.' throws and is wrapped below.
		    if(invoicesXmlName.substring(index).toLowerCase().equals(P7M)){
		    	// estraggo l'xml dal file firmato p7m
		    	baosTemp.write(Utils.getXmlFromP7m(baos.toByteArray()));
		    	baos = baosTemp;
		    }
		    }catch(Exception e){
		    	throw new Exception("Errore in conversione file xml/p7m in un oggetto di tipo byteArray: "
		    			+ e.getMessage(), e);
		    }
		return baos;
	}

	/**
	 * Data la tabella interessata recupero il valore del campo di riferimento
	 * @param fileName
	 * @param field
	 * @param addWhere
	 * @return
	 * @throws SQLException
	 */
	private BigDecimal retrieveFieldsFromDbFile(String fileName, String field, String addWhere) throws SQLException{
		BigDecimal maxValue = BigDecimal.ZERO;
		// addWhere is appended as is, so it must be empty or start with " WHERE".
		String selectMaxValue = "SELECT MAX(" + field + ") AS " + field + " FROM "
						+ SqlLibrary.getInstance().getFileLibraryName(fileName) + addWhere;
		try (PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(selectMaxValue)){
			try (ResultSet rs = ps.executeQuery()){
				if(rs.next()){
					// A NULL maximum, as on an empty table, is returned as 0.
					maxValue = Optional.ofNullable(rs.getBigDecimal(field)).orElse(BigDecimal.ZERO);
				}
			}
		} catch (SQLException e) {
			throw new SQLException("Errore in reperimento valore massimo del campo " + field + " dal file " + fileName +
					": " + e.getMessage(), e);
		}
    	return maxValue;
	}

	private void insertKeysOnHeaderFile(BigDecimal progressiveID, String extID, String fileName, BigDecimal receiptDate, 
			ByteArrayOutputStream baosBlob) throws SQLException {
		String insertOnHeaderFile = "INSERT INTO " + SqlLibrary.getInstance().getFileLibraryName(FTXCI00F) + " (PROGID, EXTID, NOMEXML, DATARICE, BLOBXML)" + 
				" VALUES (?, ?, ?, ?, ?)";
	    // The parameter order must follow the column list: PROGID, EXTID, NOMEXML, DATARICE,
	    // BLOBXML.
	    int i = 0;
		try(PreparedStatement ps = StatementFactory.newPreparedStatement(insertOnHeaderFile)){
			i++;
			ps.setBigDecimal(i, progressiveID);
			i++;
			ps.setString(i, extID);
			i++;
			ps.setString(i, fileName);
			i++;
			ps.setBigDecimal(i, receiptDate);
			i++;
			ps.setBinaryStream(i, new ByteArrayInputStream(baosBlob.toByteArray()), baosBlob.toByteArray().length);
			ps.executeUpdate();
		} catch (SQLException e) {
			throw new SQLException("Errore in scrittura chiavi e blob nel file di testata - " + FTXCI00F + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Converto la data in entrata in BigDecimal
	 * @param metadataMap
	 * @return
	 */
	private BigDecimal fromDateToBigDecimalFormat(Map<Object, Object> metadataMap) {
		BigDecimal dateParsed = BigDecimal.ZERO;
		try {
			if(metadataMap.containsKey(DATAACCOGLIENZA)){
				dateParsed = UIUtils.fromNotNullDateToBigDecimal(dfDate.parse(String.valueOf(metadataMap.get(DATAACCOGLIENZA))));
		    }
		} catch (ParseException e) {
			log.error("Errore in conversione data ricezione per scrittura a DB: " + e.getMessage(), e);
			dateParsed = BigDecimal.ZERO;
		}
		return dateParsed;
	}


	/**
	 * Qualora la lista metadati aggiuntivi non è vuota, effettuo la scrittura a DB per record presenti nel file approprati
	 * Se la contabilizzazione automatica è attiva:
	 * Cerco il record e lo scrivo in FTXCK00F.
	 * Lo trasferisco in CXXCK00F
	 * @throws SQLException
	 */
	private void writeMetadataAdditionalToDB() throws SQLException {
		SQLException firstError = null;
		for (MetadataAdditional object : additionalMetadataList) {
				// Controllo che la contabilizzazione automatica sia attiva
				if(ReceivedElectronicInvoicesUtils.isAutomaticAccountingActive()){
					var where = " WHERE PROGID = " + object.getProgressiveID() + " AND PROGFATT = " + object.getInvoiceID();
					// PROGCOMME è il massimo attuale per progressivo e fattura più 1
					BigDecimal progressiveComm;
					try {
						progressiveComm = retrieveFieldsFromDbFile(FTXCK00F, "PROGCOMME", where).add(BigDecimal.ONE);
					} catch (SQLException e) {
						log.error(e.getMessage(), e);
						if(firstError == null){
							firstError = e;
						}
						continue;
					}
					var insertCausalFT = "INSERT INTO " + SqlLibrary.getInstance().getFileLibraryName(FTXCK00F) + 
							" (PROGID, PROGFATT, PROGCOMME, CAUSALE, EXTID)" + 
							" VALUES (?, ?, ?, ?, ?)";
					
					// Copies the FTXCK00F row just written, but only if it joins header and
					// FTXCF00F rows passing the filters. When no row qualifies, nothing is
					// inserted and no error is raised.
					var insertCausalCX = "INSERT INTO " + SqlLibrary.getInstance().getFileLibraryName(CXXCK00F) + 
							" (PROGID, PROGFATT, PROGCOMME, CAUSALE" + ") " + "SELECT" + 
							" FK.PROGID, FK.PROGFATT, FK.PROGCOMME, FK.CAUSALE" + " FROM " + 
							SqlLibrary.getInstance().getFileLibraryName(FTXCK00F) + " FK" +
							" INNER JOIN " + SqlLibrary.getInstance().getFileLibraryName(FTXCF00F) + " CF ON FK.PROGID = CF.PROGID AND FK.PROGFATT = CF.PROGFATT " + 
							" INNER JOIN " + SqlLibrary.getInstance().getFileLibraryName("FTXCI00F") + " FTI ON CF.PROGID = FTI.PROGID" +
							" WHERE CF.NPROFF = 0 AND CF.ATTRIDOC NOT IN ('AN', 'DN', 'PM')" + 
							" AND CF.TIPODOCU NOT IN ('TD16', 'TD17', 'TD18', 'TD19', 'TD28')" +
							" AND FK.PROGID = ? AND FK.PROGFATT = ? AND FK.PROGCOMME = ?" ;
					
					
				    var i = 0;
					try(PreparedStatement ps = StatementFactory.newPreparedStatement(insertCausalFT)){
						i++;
						ps.setBigDecimal(i, object.getProgressiveID());
						i++;
						ps.setBigDecimal(i, object.getInvoiceID());
						i++;
						ps.setBigDecimal(i, progressiveComm);
						i++;
						ps.setString(i, BARCODE + ": " + object.getBarcode());
						i++;
						ps.setString(i, object.getExtID());
						ps.executeUpdate();
					} catch (SQLException e) {
						// A failure here is only logged. The next insert still runs, and since it
						// selects from FTXCK00F it then finds no row to copy.
						log.error("Errore in scrittura barcode su file - " + FTXCK00F + ": " + e.getMessage(), e);
					}
					i = 0;
					try(PreparedStatement ps = StatementFactory.newPreparedStatement(insertCausalCX)){
						i++;
						ps.setBigDecimal(i, object.getProgressiveID());
						i++;
						ps.setBigDecimal(i, object.getInvoiceID());
						i++;
						ps.setBigDecimal(i, progressiveComm);
						ps.executeUpdate();
					} catch (SQLException e) {
						log.error("Errore in trasferimento record con barcode - " + CXXCK00F + ": " + e.getMessage(), e);
						// Only a failure of the CXXCK00F transfer records an error row in
						// CXTRA00F.
						writeCXTRA();
					}
				}
		}
		if(firstError != null){
			throw firstError;
		}
	}

	/**
	 * Scrive in CXTRA00F un record di errore con il nome della tabella che ha causato l'errore
	 */
	private void writeCXTRA() {
		String timestamp = dfTimestamp.format(new Date());
		String insertErrorCXTRA = "INSERT INTO " + SqlLibrary.getInstance().getFileLibraryName("CXTRA00F") + 
				" (TIESTR, STATTR, LABETR)" + " VALUES(?, ?, ?)";
		var i = 0;
		try(PreparedStatement ps = StatementFactory.newPreparedStatement(insertErrorCXTRA)){
			i++;
			ps.setString(i, timestamp);
			i++;
			ps.setString(i, "ER");
			i++;
			ps.setString(i, "Errore durante la scrittura del file: " + CXXCK00F);
			ps.executeUpdate();
		} catch (SQLException e) {
			log.error("Errore in scrittura errore nel file CXTRA00F: " + e.getMessage(), e);
		}
	}
	
	/**
	 * Oggetto per la creazione di una lista per i metadati aggiuntivi:
	 * Contiene progressivo, id fattura, barcode e id esterno
	 *
	 */
	private class MetadataAdditional {

	    private BigDecimal progressiveID;
	    private BigDecimal invoiceID;
	    private String barcode;
	    private String extID;

	    public MetadataAdditional(BigDecimal progressiveID, BigDecimal invoiceID, String barcode, String extID) {
	    	setProgressiveID(progressiveID);
	    	setInvoiceID(invoiceID);
	    	setBarcode(barcode);
	    	setExtID(extID);
	    }

		public BigDecimal getProgressiveID() {
			return progressiveID;
		}

		public void setProgressiveID(BigDecimal progressiveID) {
			this.progressiveID = progressiveID;
		}

		public BigDecimal getInvoiceID() {
			return invoiceID;
		}

		public void setInvoiceID(BigDecimal invoiceID) {
			this.invoiceID = invoiceID;
		}

		public String getBarcode() {
			return barcode;
		}

		public void setBarcode(String barcode) {
			this.barcode = barcode;
		}

		public String getExtID() {
			return extID;
		}

		public void setExtID(String extID) {
			this.extID = extID;
		}
	}
}
