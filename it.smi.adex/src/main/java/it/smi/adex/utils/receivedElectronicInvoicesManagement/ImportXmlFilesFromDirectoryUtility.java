package it.smi.adex.utils.receivedElectronicInvoicesManagement;

import it.smi.adex.utils.adexutils.SettingsUtils;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * Splits a directory's entries into two name sets: metadata files and everything else.
 */
public class ImportXmlFilesFromDirectoryUtility {

	private final String METADATA_EXTENSION = "_metadato.xml";

	/**
	 * Both sets hold bare names from File.getName, not full paths; a name already present is kept
	 * once, and repeated calls add to the same sets.
	 */
	private Set<Object> invoicesXmlCollection;
	private Set<Object> metadataXmlCollection;

	public ImportXmlFilesFromDirectoryUtility() {

		invoicesXmlCollection = new HashSet<Object>();
		metadataXmlCollection = new HashSet<Object>();

	}

	public Set<Object> getInvoicesXmlCollection() {
		return invoicesXmlCollection;
	}

	public Set<Object> getMetadataXmlCollection() {
		return metadataXmlCollection;
	}

	/**
	 * Controlla l'esistenza della directory sorgente configurata per le fatture ricevute.
	 * 
	 * @return la directory, oppure null se non esiste
	 */
	public File getSourcePath() {
		
		final String sourcePath = SettingsUtils.getInstance().getDirectorySourcePathReceivedInvoices();

		if ( ( ReceivedElectronicInvoicesUtils.checkPathExistence(sourcePath) ) ) {
			return new File(sourcePath);
		} else {
			return null;
		}
			
	}

	/**
	 * Controlla l'esistenza della directory di destinazione configurata per le fatture ricevute.
	 * 
	 * @return la directory, oppure null se non esiste
	 */
	public File gettDestPath() {
		
		String sourcePath = SettingsUtils.getInstance().getDirectoryDestPathReceivedInvoices();

		if ( (ReceivedElectronicInvoicesUtils.checkPathExistence(sourcePath)) ) {
			return new File(sourcePath);
		} else {
			return null;
		}
		
	}

	/**
	 * Decide in quale collection salvare il nome del file in base al suffisso _metadato.xml.
	 * @param pathSourceFiles directory da leggere
	 */
	public void saveFileNameInCollections(File pathSourceFiles) {
		
		// listFiles returns null when the path is not a readable directory, so the caller must
		// pass an existing directory, for example a non-null getSourcePath result.
		File[] fileList = pathSourceFiles.listFiles();

		for (File file : fileList) {

			String filePath = file.getName();

			// The suffix test is case-sensitive. Every other entry goes into the invoice set,
			// including subdirectories and non-XML files.
			if (!filePath.endsWith(METADATA_EXTENSION)) {
				invoicesXmlCollection.add(filePath);
			} else {
				metadataXmlCollection.add(filePath);
			}

		}

	}

}
