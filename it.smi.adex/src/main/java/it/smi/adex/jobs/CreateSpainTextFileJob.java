/*
 * Eclipse background job that produces one zipped fixed-width text file. run calls the subclass's
 * prepare, creates the output directory, and has doInsertion write the text into a temporary .txt
 * file. It then copies that file as the single entry filePrefix.txt of filePrefix.zip in
 * getDirectoryPath() and deletes the temporary file. insertType is the shared row writer: it runs
 * a query and turns each row into one line whose columns, widths and formatting come from a
 * TableField enum. A false from doInsertion, or any exception in run, cancels the monitor and
 * returns CANCEL_STATUS.
 */
package it.smi.adex.jobs;

import it.smi.adex.Messages;
import it.smi.adex.data.SimpleRecord;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public abstract class CreateSpainTextFileJob extends Job {
	protected final Logger log = Logger.getLogger(CreateSpainTextFileJob.class);


	protected  final String application;
	protected  final SimpleRecord record;
	protected String filePrefix;
	protected String zipFilePath;
	/**
	 * Charset name used by insertType to encode each line; getBytes replaces characters it cannot
	 * represent.
	 */
	static final String ISO="ISO-8859-1";
	protected final SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyyMMdd");
	protected final SimpleDateFormat itaDateFormat = new SimpleDateFormat("ddMMyyyy");
	protected final String TXT=".txt";
	protected final String ZIP=".zip";

	public CreateSpainTextFileJob(String application,String name, SimpleRecord record) {
		super(name);
		this.application = application;
		this.record = record;
	}

	protected IStatus run(IProgressMonitor monitor) {
		monitor.beginTask(Messages.creazionefiletxt347, 1);
		if (prepare(monitor) == Status.CANCEL_STATUS) {
			return Status.CANCEL_STATUS;
		}

		// prepare runs first, so filePrefix and getDirectoryPath() can depend on what it set up.
		// mkdirs also creates any missing parent directories.
		File dir = new File(getDirectoryPath());
		if (!dir.exists()) {
			dir.mkdirs();
		}

		File tempOut = null;
		try {
			boolean returncode =true;
			tempOut = File.createTempFile(filePrefix+"_", TXT);
			try (FileOutputStream fileWriter = new FileOutputStream(tempOut)){
				try (ZipOutputStream zos = new ZipOutputStream(fileWriter);){
					returncode= doInsertion(returncode, fileWriter); 
					if (!returncode) {
						log.error("Problema in scrittura file " + tempOut.getName() 
						+ " nella cartella temporanea dell'utente " + tempOut.getParentFile());
						monitor.setCanceled(true);
						return Status.CANCEL_STATUS;
					}
					// With directory D and prefix P, the archive is D/P.zip and its only entry is
					// P.txt.
					zipFilePath= new StringBuilder(String.valueOf(getDirectoryPath())).append(File.separator).append(filePrefix).append(ZIP).toString();
					zipFile(tempOut,zipFilePath,filePrefix);
				}
			}
		} catch (Exception e) {
			log.error("Problema in generazione file " +filePrefix + ZIP+
					" nel percorso " + getDirectoryPath() +", causata da: " +e);
			monitor.setCanceled(true);
			return Status.CANCEL_STATUS;
		} finally {
			if (tempOut != null) {
				tempOut.delete();
			}
		}
		return Status.OK_STATUS;
	}

	/**
	 * Copies the input in 1024-byte chunks until read returns -1. Closing the stream in
	 * try-with-resources finishes the archive.
	 */
	private void zipFile(File inputFile, String zipFilePath, String filePrefix) throws Exception {
		try (FileOutputStream fos = new FileOutputStream(zipFilePath);
				FileInputStream fileInputStream = new FileInputStream(inputFile);
				ZipOutputStream zos = new ZipOutputStream(fos)){

			zos.putNextEntry(new ZipEntry(filePrefix+TXT));

			byte[] bufferArray = new byte[1024];
			int bytesRead;    
			while ((bytesRead = fileInputStream.read(bufferArray)) > 0) zos.write(bufferArray, 0, bytesRead); 
			zos.closeEntry();
		}
	}	

	/**
	 * Returns null here. run passes the result to new File, which throws NullPointerException on
	 * null, so a subclass has to override this method.
	 */
	protected String getDirectoryPath(){
		return null;
	}

	/**
	 * Receives true and the temporary file's stream. Returning false makes run log the temporary
	 * file's location and cancel.
	 */
	protected abstract boolean doInsertion(boolean returncode, OutputStream fileWriter);

	protected abstract IStatus prepare(IProgressMonitor monitor);

	/**
	 * 
	 * @param <E> tale da esporre il nome della colonna
	 * @param sql operazione da eseguire
	 * @param clazzType classe enum che definisce le colonne
	 * @param os stream di esecuzione
	 */
	protected final <E extends Enum<E> & TableField>  boolean insertType(final String sql, Class<E> clazzType,OutputStream os) {
		try (PreparedStatement ps =  StatementFactory.newReadOnlyStreamStatement(sql)){
			ResultSet rs = ps.executeQuery();
			E[] allValues = clazzType.getEnumConstants();
			final int[] positions = new int[allValues.length];
			int n=0;
			// trasforma i nomi delle colonne in indici
			for (E field : allValues) {
				// Every constant is looked up, StringFiller ones included. findColumn throws if no
				// column has the constant's name, and the catch below turns that into false.
				positions[n++]=rs.findColumn(field.toString());
			}
			Charset encoding = Charset.forName(ISO);

			while(rs.next()){
				StringBuilder sb = new StringBuilder();
				for (E field : allValues) {
					// getEnumConstants returns constants in ordinal order, the same order in which
					// positions was filled, so the ordinal picks the matching column index.
					Object obj = rs.getObject(positions[field.ordinal()]);
					if(field.getType()==String.class){
						// The value is trimmed, upper-cased and padded with spaces up to the
						// width. A longer value is written whole, because the pad loop then runs
						// zero times. A null value throws here and the method returns false.
						String str= obj.toString().trim().toUpperCase();
						str=str.replace("\r\n", " ");
						sb.append(str);
						for (int k=0;k < field.getLength() -str.length();k++){
							sb.append(' ');
						}
					} else if(field.getType()==StringFiller.class){
						for (int k=0;k < field.getLength();k++){ 
							sb.append(' ');
						}
					}else if(field.getType()==BigDecimal.class){
						String str;
						if (obj instanceof Number){
							str= (obj instanceof BigDecimal ? (BigDecimal) obj : new BigDecimal(obj.toString())).abs().toString();
						}else if (obj instanceof String){
							if (((String) obj).trim().isEmpty()){
								str="";
							}else {
								str= (new BigDecimal(((String) obj).trim())).abs().toString();
							}
						}else{
							throw new IllegalArgumentException();
						}
						// Example: -12.50 with length 8 becomes 12.50 after abs, then "1250" once
						// the point is dropped, then "00001250" after padding. A blank string
						// yields an all-zero field.
						str= str.replace(".", "");
						for (int k=0;k < field.getLength() - str.length();k++){
							sb.append('0');
						}
						sb.append(str);
					}else if(field.getType()==Date.class){
						String str;
						if (obj instanceof Number||obj instanceof String){
							str= obj.toString();
							// A value of 0 means no date, so the field becomes zeros only, for
							// example eight zeros for length 8. Values other than Number or String
							// are rejected.
							if ("0".equals(str)){
								str="";
							}else{
								str=itaDateFormat.format(isoDateFormat.parse(str));
							}
						}else{
							throw new IllegalArgumentException();
						}
						sb.append(str);
						for (int k=0;k < field.getLength() -str.length();k++){
							sb.append('0');
						}
					}else{
						throw new IllegalArgumentException();
					}
				}
				// Each record ends with CR LF and is written as soon as it is built, so rows
				// written before a failure stay in the stream.
				sb.append("\r\n");
				
				System.out.println(sb.toString());
				
				byte[] bytes = sb.toString().getBytes(encoding);
				os.write(bytes);
			}
		        
		} catch (Throwable t) {
			log.error(t.getMessage());
			return false;
		}
		return true;
	}



	/**
	 * classe da usare per creare dei campi vuoti
	 */
	public class StringFiller{
		
	};
	
	/**
	 * interfaccia per recuperare informazioni sulle colonne
	 */
	interface TableField{
		/**
		 * 
		 * @return lunghezza da scrivere nell'estrazione
		 */
		int getLength(); 
		/**
		 * 
		 * @return tipo standard della colonna 
		 */
		Class<?> getType();
	}
}
