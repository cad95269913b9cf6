/*
 * Drives packaging of the product's distributions from a JFace window: on opening it reads the
 * product version from product.product, the installer bundle version from its manifest, and two
 * property files (changeLog.properties in the installer project and export.properties in the
 * working directory), then fills the form. It also scans sibling it.smi plugin folders whose
 * bundle version is below the product version and lists files changed after that version's
 * recorded export date, and a popup lets the user reset their timestamps. The Aggiorna SAVF,
 * Impacchetta and Pubblica buttons validate inputs, copy widget values into fields, open a
 * progress shell and start an ImpacchettaJob on a new thread. The job reports back through the
 * ActionProgressListner callbacks, which collect an outcome shown in a message box on the UI
 * thread. All paths are resolved against user.dir and its parent, so the tool must run from a
 * project folder that sits beside the plugin folders.
 */
package it.smi.adex.impacchettatore;

import it.smi.adex.installation.galileoversions.AbstractInstaller;
import it.smi.adex.utils.ExitCompliantConfirmDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Vector;
import java.util.jar.Manifest;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.window.ApplicationWindow;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.osgi.framework.Constants;
import org.osgi.framework.Version;
import org.w3c.dom.Document;

/**
 * Finestra Impacchettatore
 */
public class ImpacchettaShell extends ApplicationWindow implements ActionProgressListner {
	// fase 0: check versione
	private static final String VERSION ="VERSION";
	/**
	 * Type prefixes of changeLog.properties keys; getPropertyKey builds keys as prefix + "_" +
	 * installer version, e.g. PGM with installer 7.1.0 gives PGM_7.1.0, and SortedProperties
	 * parses the version back out after the prefix.
	 */
	private static final String TABLE ="TABLE";
	private static final String PGM ="PGM";
	private static final String EXIT ="EXIT";
	private static final String ADEX_INSTALLER = "it.smi.adex.installer";
	/**
	 * Pattern is day/month/year; it both writes and parses the dates in export.properties, so
	 * changing it makes stored dates unparseable and the scan falls back to firstDeliverDate.
	 */
	private static final String MM_DD_YYYY_HH_MM_SS = "dd/MM/yyyy HH:mm:ss";
	private static final String PlugInBaseName = "it.smi.adex";
	public static final String ID = "it.smi.adex.impacchettatore";
	/**
	 * File-tree visitor walked from the parent of user.dir; only that root's direct children are
	 * examined, and each one that qualifies is scanned by its own DirLastModified, which writes
	 * its findings into listaFilePlugInfo.
	 */
	public class DirCheckPlugInVersion extends SimpleFileVisitor<Path> {
		private Version prodVersion;
		private Version plugVersion=null;
		private String plugName=null;
		private boolean foundPlug=false;
		private String dirBase;
		private String plugRecentFileName;
		private FileTime manifestTime;
		private FileTime  plugFileNameTime;
		/**
		 * Display string to changed-file list; the same map is handed to every DirLastModified
		 * created here, so all plugins' findings accumulate in it.
		 */
		private Map<String, List<FilePlugInfo>> listaFilePlugInfo = new HashMap<>();
		/**
		 * GregorianCalendar months are zero-based; this is the fallback cutoff used when
		 * export.properties has no date, or no parseable date, for a plugin's version.
		 */
		private final Date  firstDeliverDate = new GregorianCalendar(2018,6,1).getTime();
		public DirCheckPlugInVersion(String dirBase, String prodBase, Version ProdVersion) {
			this.prodVersion = ProdVersion;
			this.dirBase = dirBase;
		}  
		/**
		 * Natural string order matches what the SWT List shows, and the popup handler depends on
		 * that order for its Arrays.binarySearch.
		 */
		public String[] getListaPlug() {
			List<String> names = listaFilePlugInfo.keySet().stream()
					.sorted()
					.collect(Collectors.toList());
			return names.toArray(new String[names.size()]); 
		};
		public Map<String, List<FilePlugInfo>> getListaFilePlugInfo() {
			return listaFilePlugInfo;
		}
		@Override
		public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
			// cerco manifest
			if (dir.getFileName().toString().equals(dirBase)) {
				// skip della directory base
				return FileVisitResult.CONTINUE;
			}
			if (dir.getFileName().toString().equals("it.smi.adex.launcher")) {
				//salto directory launcher
				return FileVisitResult.SKIP_SUBTREE;
			}
			if (!dir.getFileName().toString().startsWith("it.smi")) {
				// skip componenti non smi e.g. jfreechart
				return FileVisitResult.SKIP_SUBTREE;
			}
			Path manPath = dir.resolve("META-INF/MANIFEST.MF");
			// Child folders without a manifest cannot give a bundle version, so they are skipped
			// rather than failing the parse below.
			if (!Files.exists(manPath)) {
				// skip directory senza manifest e.g. \swtlib\win64 (dll)
				return FileVisitResult.SKIP_SUBTREE;
			}
			Manifest man;
			try (FileInputStream is = new FileInputStream(manPath.toFile())) {
				man = new Manifest(is);
			}
			// With no Bundle-Version attribute, getValue gives null and OSGi parseVersion returns
			// the empty version 0.0.0, which is below any product version, so such a plugin is
			// scanned.
			Version  bv = Version.parseVersion(man.getMainAttributes().getValue(Constants.BUNDLE_VERSION));
			// Only plugins still below the product version are checked, because a change in such a
			// plugin after its export is what the warning in createContents reports as not
			// delivered by auto-update.
			if (bv.compareTo( prodVersion) < 0) {
				// ne cerco i files ultima modifica
				String strExportDate = exportProp.getProperty(bv.toString());
				Date dataExp=null;
				// A parse error is swallowed, so a malformed date is handled like a missing one
				// and ends on firstDeliverDate.
				try {
					if (strExportDate !=null) {
						dataExp= sdf.parse(strExportDate);
					}
				} catch (Exception me) {
				}
				if (dataExp == null) {
					dataExp=firstDeliverDate;
				} 
				DirLastModified dirVisitor = new DirLastModified(dataExp,bv,dir.getFileName().toString(),listaFilePlugInfo);
				// A failure inside one plugin is printed and ignored, and the outer walk moves on
				// to the next folder.
				try {
					Files.walkFileTree(dir, dirVisitor);
				} catch (Exception e2) {
					e2.printStackTrace();
					System.out.println(e2);
				}
			}
			return FileVisitResult.SKIP_SUBTREE;
		}
		public Version getPlugVersion() {
			return plugVersion;
		}
		public String getPlugName() {
			return plugName;
		}
		public boolean isFoundPlug() {
			return foundPlug;
		}
		public String getPlugRecentFileName() {
			return plugRecentFileName;
		}
		public FileTime getManifestTime() {
			return manifestTime;
		}
		public FileTime getPlugFileNameTime() {
			return plugFileNameTime;
		}
	}

	/**
	 * Collects files under one plugin folder whose modification time is after the cutoff date; the
	 * cutoff, version and plugin name only feed the comparison and the display key.
	 */
	public class DirLastModified extends SimpleFileVisitor<Path> {
		private FileTime  lastModified;
		private String fileName;
		private List<FilePlugInfo> pfiList;
		private Date manifestTime;
		private Version plugVersion;
		private Map<String, List<FilePlugInfo>> listaPlug;
		private String plugName;
		public DirLastModified(Date dataExp, Version plugVer,  String plugName, Map<String, List<FilePlugInfo>> listaPlug) {
			// One list per plugin: each qualifying file is appended and the same list object is
			// put under that file's key, so after the walk every key of one plugin maps to all of
			// that plugin's changed files.
			pfiList = new ArrayList<>();
			lastModified=null;
			manifestTime=dataExp;
			this.plugVersion = plugVer;
			this.listaPlug = listaPlug;
			this.plugName = plugName;
		}

		@Override
		public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
			// Compiled classes, the export file and the packager's own files are never reported,
			// whatever their time.
			if(file.toString().endsWith(".class")) {
				// skip dei files compilati
				return FileVisitResult.CONTINUE;
			}
			if (file.getFileName().toString().equals(EXPORT_PROPERTIES)) {
				// skip del file export
				return FileVisitResult.CONTINUE;
			} 
			if(file.getFileName().toString().startsWith("Impacchetta")) {
				// skip delle classi dell'impacchettatore
				return FileVisitResult.CONTINUE;
			} 
			
			// Strictly after the cutoff: the popup resets files to exactly this time, so a reset
			// file no longer qualifies on the next scan.
			if (new Date(attrs.lastModifiedTime().toMillis()).compareTo(manifestTime)>0) {
				String plugString =plugName +"("+plugVersion + "-" +sdf.format(manifestTime) + "):" + file.getFileName().toString() + "(" + sdf.format(new Date(attrs.lastModifiedTime().toMillis()))+")";
				pfiList.add(new FilePlugInfo(file,manifestTime,plugString));
				listaPlug.put(plugString, pfiList);
			}
			return FileVisitResult.CONTINUE;
		}

		public FileTime getLastModified() {
			return lastModified;
		}

		public String getLastModifiedFileName() {
			return fileName;
		}
	}
	/**
	 * Pairs a changed file with the cutoff time to restore and with the list item text that shows
	 * it, so the popup can reset the file and remove its row.
	 */
	public class FilePlugInfo {
		private Path file;
		private Date manifestTime;
		private String plugString;
		public FilePlugInfo(Path file, Date manifestTime, String plugString) {
			super();
			this.file = file;
			this.manifestTime = manifestTime;
			this.setPlugString(plugString);
		}
		public Path getFile() {
			return file;
		}
		public void setFile(Path file) {
			this.file = file;
		}
		public Date getManifestTime() {
			return manifestTime;
		}
		public void setManifestTime(Date manifestTime) {
			this.manifestTime = manifestTime;
		}
		public String getPlugString() {
			return plugString;
		}
		public void setPlugString(String plugString) {
			this.plugString = plugString;
		}
	} 

	/**
	 * Properties whose keys() yields keys in OSGi version order, so 7.0.10 comes after 7.0.9
	 * rather than before it as in string order; every key must parse as a version or parseVersion
	 * throws IllegalArgumentException.
	 */
	class VersionSortedProperties extends Properties{
		private static final long serialVersionUID = 1L;

		@Override 
		public synchronized Enumeration keys() {

			Enumeration keysEnum = super.keys();
			Vector keyList = new Vector();
			while(keysEnum.hasMoreElements()){
				keyList.add(keysEnum.nextElement());
			}
			Comparator c = new Comparator<String>(){
				/* (non-Javadoc)
				 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
				 */
				@Override
				public int compare(String o1, String o2) {
					Version ver1 = Version.parseVersion(o1);
					Version ver2 = Version.parseVersion(o2);
					return ver1.compareTo(ver2);
				}};
				Collections.sort(keyList,c);
				return keyList.elements();
		}
	}

	/**
	 * Properties whose keys() groups typed keys by version: when both keys start with TABLE, PGM
	 * or EXIT their versions are compared first, and string order breaks ties and orders all other
	 * keys.
	 */
	class SortedProperties extends Properties{
		private static final long serialVersionUID = 1L;

		@Override 
		public synchronized Enumeration keys() {

			Enumeration keysEnum = super.keys();
			Vector keyList = new Vector();
			while(keysEnum.hasMoreElements()){
				keyList.add(keysEnum.nextElement());
			}
			Comparator c = new Comparator<String>(){
				/* (non-Javadoc)
				 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
				 */
				@Override
				public int compare(String o1, String o2) {
					// Example: TABLE_7.0.9 sorts before PGM_7.0.10 because 7.0.9 < 7.0.10;
					// PGM_7.0.9 and TABLE_7.0.9 tie on version and fall back to string order,
					// putting PGM first.
					if ((o1.startsWith(TABLE) || o1.startsWith(PGM) || o1.startsWith(EXIT) ) &&
							(o2.startsWith(TABLE) || o2.startsWith(PGM) || o2.startsWith(EXIT) )) {
						Version ver1 = getVersion(o1);
						Version ver2 = getVersion(o2);
						int comp = ver1.compareTo(ver2);
						if (comp!=0) {
							return comp;
						}
					}
					return o1.compareTo(o2);
				}
				// la chiave ha la forma TIPO_versione
				public Version getVersion(String key) {
					if (key.startsWith(TABLE)) {
						// The +1 skips the underscore, so TABLE_7.0.9 yields 7.0.9; text after the
						// underscore must be a valid version or parsing throws.
						return Version.parseVersion(key.substring(TABLE.length() + 1));
					}
					if (key.startsWith(EXIT)) {
						return Version.parseVersion(key.substring(EXIT.length() + 1));
					}
					if (key.startsWith(PGM)) {
						return Version.parseVersion(key.substring(PGM.length() + 1));
					}
					return null;
				}
			};
			Collections.sort(keyList,c);
			return keyList.elements();
		}
	}

	/**
	 * Allowed names for checkList: tables and RPG programs come from AbstractInstaller, and the
	 * exit names come from the static block below.
	 */
	static List<String> fileList = Arrays.asList(AbstractInstaller.fileList);
	static ArrayList<String> pgmList = new ArrayList<String>(Arrays.asList(AbstractInstaller.elencoRPG));
	static List<String> exitList;
	/**
	 * Set only in main and used as the parent of every ProgressBarShell, so the buttons expect the
	 * window to be launched through main.
	 */
	private static Shell newShell;

	public static void main(String[] args) {
		newShell = new Shell();
		ImpacchettaShell is = new ImpacchettaShell(newShell);
		// open() blocks in the event loop until the window closes because create() turns blocking
		// on.
		is.open();
	}


	// fine fase 0 
	static {
		// fase 1 aggiungo elenco rpg cantieri
		List<String> rpgCantieri = Arrays.asList(AbstractInstaller.elencoRPGCantieri);
		// Static fields are initialized in textual order before this block runs, so pgmList
		// already exists when the site-specific programs are appended.
		pgmList.addAll(rpgCantieri);
		// The same names are proposed by the FTPA listener in createContents, so the proposed exit
		// list always passes checkList.
		exitList =  Arrays.asList("FTPAEXITIN,FTPAEXITI,FTPAEXITTO,FTPAEXITRI,FTPAEXITL,FTPAEXITCC,FTPAEXITIC,FTPAEXITCP,FTPAEXITCD,FTPAEXIT1,FTAUEXIT,FTAUEXITIN,FTAUEXITI,FTAUEXITTO,FTAUEXITRI,FTAUEXITL,FTAUEXITCC,FTAUEXITIC,FTAUEXITCP,FTAUEXITCD,FTLPAEXTP,FTPAEXITLF,FTPACANX,FTPAEXITTD,FTAUEXITTD,INFAEXITPE,INFAEXITDE,INFAEXITPC,INFAEXITDC".split(","));
	}

	public ImpacchettaShell(Shell parentShell) {
		super(parentShell);
	}

	@Override
	public void create() {
		super.create();
		// Window.open calls create() before it checks the blocking flag, so setting the flag here
		// still takes effect.
		setBlockOnOpen(true);
	}





	/**
	 * @wbp.parser.entryPoint
	 */
	@Override
	protected Control createContents(Composite parent) {
		// fase 0: controllo versione
		sdf = new SimpleDateFormat(MM_DD_YYYY_HH_MM_SS);
		// Properties and installerVersion must be ready before loadWidget, which puts
		// installerVersion in a group title, and before getListFromProp, whose keys include it.
		openProperties();
		installerVersion = getInstallerVersion(); 
		// fine fase 0
		loadWidget(parent);
		impPathTxt.setEnabled(true);
		impDirectoryPath.setEnabled(true);
		// Last used paths come from the user preference node and fall back to empty or default
		// values.
		impPathTxt.setText(prefStore.get(PATH_DI_IMPACCHETTAMENTO,""));
		prodVersionTxt.setText(getProductVersion());

		rpgListTxt.setText(getListFromProp(changedObjectListProp,PGM));
		// The loaded text is kept as widget data to serve as the baseline that saveListProperties
		// compares against to detect edits.
		rpgListTxt.setData(rpgListTxt.getText());
		rpgListTxt.addModifyListener(new ModifyListener() {
			
			@Override
			public void modifyText(ModifyEvent e) {
				// con FTPA modificato propongo l'elenco completo delle exit
				if (exitListTxt.getText().trim().isEmpty()
					&& Arrays.asList(rpgListTxt.getText().split(",")).contains("FTPA")
					) {
					exitListTxt.setText("FTPAEXITIN,FTPAEXITI,FTPAEXITTO,FTPAEXITRI,FTPAEXITL,FTPAEXITCC,FTPAEXITIC,FTPAEXITCP,FTPAEXITCD,FTPAEXIT1,FTAUEXIT,FTAUEXITIN,FTAUEXITI,FTAUEXITTO,FTAUEXITRI,FTAUEXITL,FTAUEXITCC,FTAUEXITIC,FTAUEXITCP,FTAUEXITCD,FTLPAEXTP,FTPAEXITLF,FTPACANX,FTPAEXITTD,FTAUEXITTD,INFAEXITPE,INFAEXITDE,INFAEXITPC,INFAEXITDC");
				}
			}
		});
		fileListTxt.setText(getListFromProp(changedObjectListProp,TABLE));
		fileListTxt.setData(fileListTxt.getText());
		exitListTxt.setText(getListFromProp(changedObjectListProp,EXIT));
		exitListTxt.setData(exitListTxt.getText());
		// Read-only code derived from the installer version; its baseline is stored like the lists
		// but is not saved anywhere here.
		unlockCodeTxt.setText(ExitCompliantConfirmDialog.getUnlockCode(installerVersion));
		unlockCodeTxt.setData(unlockCodeTxt.getText());
		// fase 1
		jrePathTxt.setEnabled(true);
		// The JRE folder also holds the doveSono property files that replaceWhereAmI copies.
		jrePathTxt.setText(prefStore.get(JRE_PATH,DEFAULT_JRE_PATH));
		jreDirectoryPath.setEnabled(true);
		launcherPathTxt.setText(prefStore.get(LAUNCHER_PATH,DEFAULT_LAUNCHER_PATH));
		// fase 2 
		DirCheckPlugInVersion  adviceItems = getAdviceItems();
		// Items arrive sorted, which the binary search in the popup handler depends on.
		listaPlug.setItems(adviceItems.getListaPlug());
		listaPlugInfo = adviceItems.getListaFilePlugInfo();
		Menu menuPopup = new Menu(listaPlug);
		listaPlug.setMenu(menuPopup);
		MenuItem popupSel = new MenuItem(menuPopup, SWT.NONE);
		popupSel.setText("Conferma esclusione da autoaggiornamento");
		popupSel.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// riporta la data dei file a quella dell'export
				if (listaPlug.getSelectionIndex()>=0){
					// The selected key gives the whole list for its plugin, so one selection
					// resets every changed file of that plugin and removes each file's row.
					List<FilePlugInfo> fpiList = listaPlugInfo.get(listaPlug.getSelection()[0]);
					for (FilePlugInfo fpi: fpiList ) {
						// Setting the modification time back to the export cutoff makes the file
						// fail the strict after-cutoff test on the next scan.
						fpi.getFile().toFile().setLastModified(fpi.getManifestTime().getTime());
						// binarySearch needs the items sorted; they start sorted and removing
						// items keeps that order, and a row already removed gives a negative index
						// and is skipped.
						int index = Arrays.binarySearch(listaPlug.getItems(), fpi.getPlugString()); 
						if (index>=0) {
							listaPlug.remove(index);
						}
					}
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
		// Warns when any file was found that, per the message, will not be released through
		// auto-update.
		if (listaPlug.getItems().length>0) {
			messages.setText("...presenti modifiche che non verranno rilasciate con autoaggiornamento");
		}
		// fine fase 2 
		addListener();
		return contents;
	}


	/**
	 * Reads the Bundle-Version of the sibling installer project and drops micro and qualifier,
	 * e.g. 7.1.4.qualifier becomes 7.1.0; any read or parse error returns "".
	 */
	private String getInstallerVersion() {
		String projectPath = System.getProperty("user.dir");
		Path pathProd = Paths.get(projectPath).getParent();
		Path manPath = pathProd.resolve(ADEX_INSTALLER.concat(File.separator).concat("META-INF").concat(File.separator).concat("MANIFEST.MF"));

		Version  bv =null;
		try (FileInputStream is = new FileInputStream(manPath.toFile()))
		{
			Manifest man = new Manifest(is);
			bv = Version.parseVersion(man.getMainAttributes().getValue(Constants.BUNDLE_VERSION));
		}
		catch (Exception e1) {
			e1.printStackTrace();
			return "";
		}

		// Only major and minor are kept, so all micro releases of one installer share the same
		// changeLog keys.
		Version microDaLetto = new Version(bv.getMajor(),bv.getMinor(),0);
		return microDaLetto.toString();
	}
	
	/**
	 * A missing key gives an empty field instead of null.
	 */
	private String getListFromProp(Properties prop, String pgm) {
		String rpgList = prop.getProperty(getPropertyKey(pgm));
		if (rpgList == null ) {
			return "";
		} else {
			return rpgList;
		}
	}
	
	public String getPropertyKey(String type) {
		return type.concat("_").concat(installerVersion);
		
	}

	/**
	 * Loads changeLog.properties from the installer project and export.properties from the working
	 * directory; a missing or unreadable file leaves the matching Properties empty and only prints
	 * a message.
	 */
	private void openProperties() {
		exportProp = new VersionSortedProperties();
		changedObjectListProp = new SortedProperties();
		// devo leggere il changeLog.properties da it.smi.adex.installer
		String projectPath = System.getProperty("user.dir");
		Path pathProd = Paths.get(projectPath).getParent();
		Path olPropPath = pathProd.resolve(ADEX_INSTALLER.concat(File.separator).concat("resources_installer").concat(File.separator).concat("rpg").concat(File.separator).concat( "changeLog.properties"));
		changedObjectListFile = olPropPath.toFile();
		try (FileInputStream in = new FileInputStream(changedObjectListFile)) {
			changedObjectListProp.load(in);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		String exporttPath = System.getProperty("user.dir");
		Path path = Paths.get(exporttPath);
		// export.properties sits in the working directory, which is also where
		// saveExportProperties writes it back.
		exportFile = new File(path.toFile(), EXPORT_PROPERTIES);
		String filename = exportFile.getAbsolutePath();
		FileInputStream input = null;
		if (exportFile.exists() && !exportFile.isDirectory()) {
			try {
				input = new FileInputStream(exportFile);
				// carica le properties dal file
				exportProp.load(input);
			}
			catch (Exception e)
			{
				System.out.println("Errore nel metodo readProxyProperties(): "
						+ e.getMessage() + e.getCause());
			} finally
			{
				try
				{
					input.close();
				}
				catch (Exception e) {
				}
			}
		}
		else
		{
			System.out.println("file \"" + filename + "\" non trovato");
		}
	}
	
	
	/**
	 * Rewrites the whole file from exportProp, including the entry setExportDate has just added.
	 */
	private void saveExportProperties() {
		try (FileOutputStream out = new FileOutputStream(exportFile)) {
			exportProp.store(out, null);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Stops at the first list with an unknown entry, since checkList has already shown its error
	 * dialog.
	 */
	public boolean checkLists() {
		if (!checkList(pgmList,rpgListTxt.getText().trim())) {
			return false;
		}
		if (!checkList(fileList,fileListTxt.getText().trim())) {
			return false;
		}
		if (!checkList(exitList,exitListTxt.getText().trim())) {
			return false;
		}
		return true;
	}
	/**
	 * Entries are trimmed and must match a list element exactly; a trailing comma adds no entry
	 * because split drops trailing empty strings, e.g. "FTPA,FTPE," checks FTPA and FTPE only.
	 */
	public boolean checkList(List<String> list, String elenco) {

		if (! elenco.isEmpty()) {
			for (String voce: elenco.split(",")) {
				if (! list.contains(voce.trim())) {
					MessageDialog.openError(getShell(), "Controlo elenco", voce + " non trovato !");
					return false;
				}
			}
			return true;
		} else {
			return true; //elenco vuoto
		}
	}

	/**
	 * Writes only when the stored VERSION differs from the installer version or a field differs
	 * from its loaded baseline; the values are trimmed and upper-cased before storing.
	 */
	private void saveListProperties() {
		if (!checkLists()) {
			return;
		}
		// Objects.toString turns a missing VERSION into "null", so a file without it always counts
		// as changed.
		String actualVersion = Objects.toString(changedObjectListProp.getProperty(VERSION));
		if (!actualVersion.equals(installerVersion) ||
				!rpgListTxt.getText().equals(rpgListTxt.getData()) ||
				!fileListTxt.getText().equals(fileListTxt.getData()) ||
				!exitListTxt.getText().equals(exitListTxt.getData())) {
			changedObjectListProp.setProperty(getPropertyKey(PGM), rpgListTxt.getText().trim().toUpperCase());
			changedObjectListProp.setProperty(getPropertyKey(TABLE), fileListTxt.getText().trim().toUpperCase());
			changedObjectListProp.setProperty(getPropertyKey(EXIT), exitListTxt.getText().trim().toUpperCase());
			changedObjectListProp.setProperty(VERSION, installerVersion);
			try (FileOutputStream out = new FileOutputStream(changedObjectListFile)) {
				changedObjectListProp.store(out, null);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	public void impacchetta(){
	}
	protected void addListener() {
		// Both Sfoglia buttons open a directory dialog at the current text and change the field
		// only when a folder is chosen; cancel returns null.
		impDirectoryPath.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				DirectoryDialog dlg = new DirectoryDialog(Display.getCurrent().getActiveShell());
				dlg.setFilterPath(impPathTxt.getText());
				dlg.setText("Seleziona directory...");
				String dir = dlg.open();
				if (dir!=null) {
					impPathTxt.setText(dir);
				}
			}
		});
		jreDirectoryPath.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				DirectoryDialog dlg = new DirectoryDialog(Display.getCurrent().getActiveShell());
				dlg.setFilterPath(jrePathTxt.getText());
				dlg.setText("Seleziona directory...");
				String dir = dlg.open();
				if (dir!=null) {
					jrePathTxt.setText(dir);
				}
			}
		});
		// fase 2: aggiornamento launcher 
		launcherButton.addSelectionListener(new SelectionAdapter() {
			// Publishing needs a resources folder under the launcher path and one zip per
			// distribution under Distro, named from the product version in the field.
			public void widgetSelected(SelectionEvent e) {
				// controlli
				if (!checkFolder(launcherPathTxt.getText(),"resources")) {
					return; // db eccezione ?
				};
				for (String distro :ImpacchettaJob.getDistroList()) {
					String distroZipName =impPathTxt.getText().concat(File.separator).concat("Distro").concat(File.separator) +
							ImpacchettaJob.getDistroName(prodVersionTxt.getText(), distro) +
							".zip";
					if (!Files.exists(Paths.get(distroZipName))) {
						// db eccezione ?
						messages.setText("File ".concat(distroZipName).concat(" non trovato"));
						return;
					}
				}
				// The job thread reads these fields through getters, not the widgets, since SWT
				// widgets may only be touched on the UI thread.
				impPath = impPathTxt.getText();
				launcherPath = launcherPathTxt.getText();
				prefStore.put(LAUNCHER_PATH,launcherPath);
				// Zero is neither action constant, so endJob titles the final message as
				// publication.
				action_selected = 0;
				ProgressBarShell pb = new ProgressBarShell(newShell,"Pubblicazione it.smi.adex");
				pb.open();
				new Thread( new Runnable() {
					public void run() {
						ImpacchettaJob i = new ImpacchettaJob();
						i.addListner(pb);
						i.addListner(justMe);
						System.out.println(Thread.currentThread().getName()+" pubblica run");
						i.pubblicaDistro(getPackPath(),getProductVersion(),getPubblicatioPath());
					}
				}).start();
			}
		});
		//************************ Impacchetta
		impButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Cleared first because the abort test after replaceWhereAmI treats any text in
				// messages as an error.
				messages.setText("");

				if (!Files.exists(Paths.get(impPathTxt.getText()))) {
					messages.setText("Il percorso non esite");
					return;
				};
				// A logs.zip in Distro blocks packaging, per the message, because it signals
				// earlier errors.
				if (Files.exists(Paths.get(impPathTxt.getText()).resolve("Distro").resolve("logs.zip"))) {
					messages.setText("...rilevato logs.zip per presenza errori");
					return;
				}
				// controlli
				for (String distro :ImpacchettaJob.getDistroList()) {
					if (!checkFolder(impPathTxt.getText(),"Distro".concat(File.separator).concat(distro))) {
						return; // db eccezione ?
					};
				}
				if (!checkFolder(jrePathTxt.getText(),"jre32")) {
					return; // db eccezione ?
				};
				if (!checkFolder(jrePathTxt.getText(),"jre64")) {
					return; // db eccezione ?
				};
				if (!checkFolder(jrePathTxt.getText(),"unzip")) {
					return; // db eccezione ?
				};
				
				if (prodVersionTxt.getText().trim().isEmpty()) {
					messages.setText("impostare la versione del prodotto (es: 7.0.0)");
					return; // db eccezione ?
				}
				// The text must parse as an OSGi version or parseVersion throws; a micro of 0,
				// e.g. 7.1.0, asks for confirmation of the checklist first.
				if (Version.parseVersion(prodVersionTxt.getText()).getMicro()==0) {
					MessageBox mb = new MessageBox(getShell(),SWT.CANCEL | SWT.OK  |SWT.ICON_QUESTION );
					mb.setText("Impacchettatore");
					mb.setMessage("Confermi impacchettamento Versione ? \n" + 
							" (E' stata aggiornata la lista dei files e rpg nell'installazione ?)  \n" +
							" (E' stato aggiornato l'url di auto-update in p2const ?) \n" +
							" (E' stato aggiornato il savf ?)");
					if (mb.open() == SWT.CANCEL) return;
				}
				if (!checkLists()) {
					return;
				}

				MessageBox mb = new MessageBox(getShell(),SWT.NO |SWT.YES  |SWT.ICON_QUESTION );
				mb.setText("Impacchettatore");
				mb.setMessage("Si sta effettuando l'impacchettamento per il CSV?");
				// The answer picks which doveSono file is copied, whether the export date is
				// recorded, and is passed to the job.
				boolean forCSV  = (mb.open()==SWT.YES);
				if (forCSV) {
					replaceWhereAmI("True");
				} else {
					replaceWhereAmI("False");					
				}
				// replaceWhereAmI reports failure only through messages, so any text here means a
				// copy failed and packaging stops.
				if (!messages.getText().isEmpty()) {
					return;
				}
				// All inputs are copied into fields and preferences before the thread starts, so
				// the job sees fixed values.
				action_selected =ACTION_IMPACCHETTAMENTO;
				prefStore.put(PATH_DI_IMPACCHETTAMENTO,impPathTxt.getText());
				prefStore.put(PRODUCT_VERSION,prodVersionTxt.getText());
				prefStore.put(JRE_PATH,jrePathTxt.getText());
				prefStore.put(LAUNCHER_PATH,launcherPathTxt.getText());
				impPath = impPathTxt.getText();
				jrePath = jrePathTxt.getText();
				launcherPath = launcherPathTxt.getText();
				prodVersion = prodVersionTxt.getText();
				impLauncher = impLauncherButton.getSelection();
				// aggiorno export.properties
				if (!forCSV) {
					/// saltato per impacchettamento CSV
					setExportDate();
					saveExportProperties();
				}
				saveListProperties();
				ProgressBarShell pb = new ProgressBarShell(newShell,"Impacchettamento it.smi.adex");
				pb.open();
				new Thread( new Runnable() {
					public void run() {
						ImpacchettaJob i = new ImpacchettaJob();
						i.addListner(pb);
						i.addListner(justMe);
						System.out.println(Thread.currentThread().getName()+" impacchetta run");
						i.zippaDistro(getPackPath(),getProductVersion(),getJREPath(),getZipLauncher(),forCSV);
					}
				}).start();
			}

			/**
			 * Copia doveSono{namePart}.properties come doveSono.properties nel plugin whereami di ogni distribuzione.
			 * @param namePart
			 */
			private void replaceWhereAmI(String namePart) {
				// Source is doveSono{True|False}.properties in the JRE folder; the whereami plugin
				// folder name in each distribution carries the bundle version read from the
				// sibling project's manifest.
				Path pathFrom= null ;
				Path pathTo= null ;
				pathFrom = Paths.get(jrePathTxt.getText().concat(File.separator).concat("doveSono"+namePart+".properties"));
				try {
					String projectPath = System.getProperty("user.dir");
					Path pathProd = Paths.get(projectPath).getParent();
					Path manPath = pathProd.resolve("it.smi.adex.whereami".concat(File.separator).concat("META-INF").concat(File.separator).concat("MANIFEST.MF"));
					Manifest man;
					try (FileInputStream is = new FileInputStream(manPath.toFile())) {
						man = new Manifest(is);
					}
					Version bv = Version.parseVersion(man.getMainAttributes().getValue(Constants.BUNDLE_VERSION));
					pathTo = Paths.get(
							impPathTxt.getText().concat(File.separator).
							concat("Distro").concat(File.separator).
							concat("win32.win32.x86_64").concat(File.separator).
							concat("Fiscality").concat(File.separator).
							concat("plugins").concat(File.separator).
							concat("it.smi.adex.whereami_").concat(bv.toString()).
							concat(File.separator).
							concat("resources").concat(File.separator).
							concat("doveSono.properties")
							);
						// The four distributions are copied in order and the first failure skips
						// the rest, so a partial copy is possible and is reported through
						// messages.
						Files.copy(pathFrom, pathTo, StandardCopyOption.REPLACE_EXISTING);
						pathTo = Paths.get(
								impPathTxt.getText().concat(File.separator).
								concat("Distro").concat(File.separator).
								concat("win32.win32.x86").concat(File.separator).
								concat("Fiscality").concat(File.separator).
								concat("plugins").concat(File.separator).
								concat("it.smi.adex.whereami_").concat(bv.toString()).
								concat(File.separator).
								concat("resources").concat(File.separator).
								concat("doveSono.properties")
								);
							Files.copy(pathFrom, pathTo, StandardCopyOption.REPLACE_EXISTING);
						pathTo = Paths.get(
								impPathTxt.getText().concat(File.separator).
								concat("Distro").concat(File.separator).
								concat("linux.gtk.x86_64").concat(File.separator).
								concat("Fiscality").concat(File.separator).
								concat("plugins").concat(File.separator).
								concat("it.smi.adex.whereami_").concat(bv.toString()).
								concat(File.separator).
								concat("resources").concat(File.separator).
								concat("doveSono.properties")
								);
							Files.copy(pathFrom, pathTo, StandardCopyOption.REPLACE_EXISTING);
						pathTo = Paths.get(
								impPathTxt.getText().concat(File.separator).
								concat("Distro").concat(File.separator).
								concat("macosx.cocoa.x86_64").concat(File.separator).
								concat("Fiscality").concat(File.separator).
								concat("plugins").concat(File.separator).
								concat("it.smi.adex.whereami_").concat(bv.toString()).
								concat(File.separator).
								concat("resources").concat(File.separator).
								concat("doveSono.properties")
								);
							Files.copy(pathFrom, pathTo, StandardCopyOption.REPLACE_EXISTING);
				} catch (Exception e1) {
					e1.printStackTrace();
					messages.setText("Errore nella copia di doveSono.properties: " + e1);
				}
				}
		});
		// modifica per aggiorna SAVF
		savfButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Sets the action so endJob uses the SAVF title; the job gets installerVersion
				// directly.
				action_selected =ACTION_AGGIORNA_SAVF;
				ProgressBarShell pb = new ProgressBarShell(newShell,"Aggiornamento SAVF");
				pb.open();
				new Thread( new Runnable() {
					public void run() {
						ImpacchettaJob i = new ImpacchettaJob();
						i.addListner(pb);
						i.addListner(justMe);
						System.out.println(Thread.currentThread().getName()+" savf run");
						i.aggiornaSAVF(installerVersion);
					}
				}).start();
			}
		});

		savePropertiesButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				saveListProperties();
			}
		});


	}


	protected void setExportDate() {
		// Key is the packaged product version and value is the current time in the dd/MM/yyyy
		// pattern, e.g. product 7.1.0 stores 7.1.0 mapped to the current time; a later run for the
		// same version overwrites it.
		exportProp.setProperty(prodVersion, sdf.format(Calendar.getInstance().getTime()));
	}

	public int getActionSelected() {
		return action_selected;
	}
	public String getPackPath() {
		return impPath;
	}
	public String getJREPath() {
		return jrePath;
	}
	public boolean getZipLauncher() {
		return impLauncher ;
	}

	public static final int ACTION_IMPACCHETTAMENTO = 1; 
	public static final int ACTION_AGGIORNA_SAVF = 2; 
	private static final String PATH_DI_IMPACCHETTAMENTO = "PATH_DI_IMPACCHETTAMENTO";
	private static final String PRODUCT_VERSION = "PRODUCT_VERSION";
	private static final String JRE_PATH = "JRE_FISCALITY_PATH";
	private static final String DEFAULT_JRE_PATH = "\\\\fileserver.example\\docsviluppo\\TEST_FISCALITY\\JRE FISCALITY";
	private static final String LAUNCHER_PATH = "LAUNCHER_FISCALITY_PATH";
	private static final String DEFAULT_LAUNCHER_PATH = "\\\\fileserver.example\\docsviluppo\\TEST_FISCALITY\\launcher_fiscality";
	private static final String EXPORT_PROPERTIES = "export.properties"; 
	/**
	 * Chooses the title of the final message in endJob; set by each button before its job starts.
	 */
	private int action_selected = 0;

	/**
	 * Per-user preference node that keeps paths and product version across runs.
	 */
	private Preferences prefStore = Preferences.userRoot().node("IMPACCHETTATORE_STORE");

	private Composite contents;
	private Text impPathTxt;
	private Button impDirectoryPath;
	private Text prodVersionTxt;
	private Text jrePathTxt;
	private Button jreDirectoryPath;
	private Text launcherPathTxt;
	private Button launcherButton;
	private Button impButton;
	private Button savfButton;
	private Button impLauncherButton;
	private org.eclipse.swt.widgets.List listaPlug;
	protected Label messages;
	private String prodVersion;
	private String impPath;
	private String jrePath;
	private String launcherPath;
	private VersionSortedProperties exportProp;
	private File exportFile;
	private SimpleDateFormat sdf;
	/**
	 * Lets the anonymous Runnables register this window as a job listener.
	 */
	private ImpacchettaShell justMe = this;
	/**
	 * Overall outcome: initActions sets it true and every endAction ANDs its result in, so one
	 * failed action makes it false.
	 */
	private boolean buonEsito;
	private boolean impLauncher;
	private Text rpgListTxt;
	private Text exitListTxt;
	private Text fileListTxt;
	private SortedProperties changedObjectListProp;
	private File changedObjectListFile;
	private String installerVersion;
	private Text unlockCodeTxt;
	private Button savePropertiesButton;
	private Map<String, List<FilePlugInfo>> listaPlugInfo;



	@Override
	public void updateAction(int actionIndex, int actualSubAction) {
	}

	@Override
	public void endAction(int actionIndex, boolean esito) {
		// Once false, the outcome stays false until the next initActions.
		buonEsito = buonEsito && esito;
	}

	@Override
	public void initActions(String[] actions) {
		buonEsito = true;

	}

	@Override
	public void startAction(int actionIndex, int subActionNumber) {
	}


	/**
	 * Called from the job thread, so the message box is posted to the UI thread with asyncExec
	 * instead of being opened directly.
	 */
	@Override
	public void endJob() {
		// pick up the current display
		Display display = Display.getCurrent();

		// failing that, pick up the default
		if (display == null) {
			display = Display.getDefault();
		}
		// hopefully nothing will ever go wrong at this point!
		if (display == null) {
			return;
		}
		// use asyncExec to avoid deadlocking
		display.asyncExec(new Runnable() {
			@Override
			public void run() {
				MessageBox mb;
				if (buonEsito) {
					mb = new MessageBox(getShell(),SWT.OK  |SWT.ICON_INFORMATION );
					mb.setMessage( "Lavoro concluso con esito Positivo \n (OK)");
				} else {
					mb = new MessageBox(getShell(),SWT.OK  |SWT.ICON_WARNING );
					mb.setMessage( "Lavoro concluso con Errori \n :#)");
				}
				if (action_selected ==ACTION_IMPACCHETTAMENTO) {
					mb.setText("Impacchettatore");
				} 
				else if (action_selected ==ACTION_AGGIORNA_SAVF) {
					mb.setText("Crea SAVF");
				}
				else {
					mb.setText("Pubblicazione it.smi.adex");
				}
				mb.open();  
			}
		});


	}

	/**
	 * Reports the missing folder in messages and returns false, so callers only need to return.
	 */
	private boolean checkFolder(String percorso, String cartella){
		if (!Files.exists(Paths.get(percorso).resolve(cartella))) {
			messages.setText("Cartella ".concat(cartella).concat(" non trovata nel percorso " + percorso));
			return false;
		} 
		return true;
	}

	/**
	 * Cached: reads the version attribute of the root element of the sibling
	 * it.smi.adex/product.product once; a failure leaves it null and the next call retries. The
	 * Impacchetta button also overwrites the value with the field text.
	 */
	public String getProductVersion()  {
		if (prodVersion==null) {
			try {
				DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
				DocumentBuilder docBuilder;
				docBuilder = docFactory.newDocumentBuilder();
				String projectPath = System.getProperty("user.dir");
				Path path = Paths.get(projectPath).getParent().resolve("it.smi.adex//product.product");
				Document doc = docBuilder.parse(path.toFile());
				prodVersion = doc.getDocumentElement().getAttribute("version");
			} catch (Exception  e) {
				e.printStackTrace();
			}
		}
		return prodVersion;
	}

	/**
	 * Cerca nei plugin con versione precedente a quella del prodotto i file modificati dopo l'ultimo export.
	 */
	private DirCheckPlugInVersion getAdviceItems() {
		// The walk root is the parent of user.dir and dirBase is that folder's name, which is how
		// the visitor recognises the root; on an I/O error the findings collected so far are still
		// returned.
		String projectPath = System.getProperty("user.dir");
		Path pathProd = Paths.get(projectPath).getParent();
		DirCheckPlugInVersion checkPlug = new DirCheckPlugInVersion(pathProd.getFileName().toString(), PlugInBaseName,
				Version.parseVersion(getProductVersion()));
		try {
			Files.walkFileTree(pathProd, checkPlug);
			return checkPlug;
		} catch (IOException e) {
			e.printStackTrace();
			return checkPlug;
		}
	}

	public String getPlugInVersion(Path path) {
		return null;
	}

	public String getPubblicatioPath() {
		return launcherPath;
	}

	protected void loadWidget(Control impPageControl) {
		// Layout is a single column of groups: the SAVF group, the three-column packaging group
		// with a nested installer group for the lists, then the message label and the list of
		// changed plugin files.
		contents = new Composite((Composite) impPageControl, SWT.None);
		getShell().setText("Impacchettamento Prodotto");
		GridDataFactory.fillDefaults().grab(true, true).applyTo(contents);
		contents.setLayout(new GridLayout(1, false));

		Group groupS = new Group(contents, SWT.NONE);
		groupS.setLayout(new GridLayout(1, false));
		groupS.setText("Aggiorna SAVF");
		GridData gdgs= new GridData();
		gdgs.grabExcessHorizontalSpace = true;
		gdgs.horizontalAlignment = GridData.FILL;
		groupS.setLayoutData(gdgs);
		
		savfButton = new Button(groupS, SWT.PUSH);
		savfButton.setText("Aggiorna SAVF");
		GridData lobs = new GridData();
		lobs.horizontalSpan = 1;
		lobs.grabExcessHorizontalSpace = true;
		lobs.horizontalAlignment = GridData.FILL;
		savfButton.setLayoutData(lobs);


		Group group = new Group(contents, SWT.NONE);
		group.setLayout(new GridLayout(3, false));
		group.setText("Zippa distribuzioni");
		GridData gdg= new GridData();
		gdg.grabExcessHorizontalSpace = true;
		gdg.horizontalAlignment = GridData.FILL;
		group.setLayoutData(gdg);

		Label lPV = new Label(group, SWT.NONE);
		lPV.setText("Versione del Prodotto");
		GridData lPVGD = new GridData();
		lPVGD.horizontalAlignment = SWT.LEFT;
		lPV.setLayoutData(lPVGD);

		prodVersionTxt = new Text(group, SWT.BORDER);
		GridData gdtPV= new GridData();
		gdtPV.grabExcessHorizontalSpace = true;
		gdtPV.horizontalAlignment = GridData.FILL;
		gdtPV.horizontalSpan=2;
		prodVersionTxt.setLayoutData(gdtPV);

		Group groupInst = new Group(group, SWT.NONE);
		groupInst.setLayout(new GridLayout(3, false));
		// installerVersion must already be set here, which is why createContents reads it before
		// calling loadWidget.
		groupInst.setText("Installer " + installerVersion);
		GridData gdgi= new GridData();
		gdgi.grabExcessHorizontalSpace = true;
		gdgi.horizontalAlignment = GridData.FILL;
		gdgi.horizontalSpan=3;
		groupInst.setLayoutData(gdgi);


		Label lOl = new Label(groupInst, SWT.NONE);
		lOl.setText("Lista RPG modificati");
		lOl.setToolTipText("...separati da ','. es: FTPA,FTPE,FTLPA");
		GridData lOlGD = new GridData();
		lOlGD.horizontalAlignment = SWT.LEFT;
		lOl.setLayoutData(lOlGD);
		
		rpgListTxt = new Text(groupInst, SWT.BORDER);
		rpgListTxt.setToolTipText("...separati da ','. es: FTPA,FTPE,FTLPA");
		GridData gdtOl= new GridData();
		gdtOl.grabExcessHorizontalSpace = true;
		gdtOl.horizontalAlignment = GridData.FILL;
		gdtOl.horizontalSpan=2;
		rpgListTxt.setLayoutData(gdtOl);
		
		Label lFl = new Label(groupInst, SWT.NONE);
		lFl.setText("Lista File modificati");
		lFl.setToolTipText("...separati da ','. es: FTPAE55F,C700B16F");
		GridData lFlGD = new GridData();
		lFlGD.horizontalAlignment = SWT.LEFT;
		lFl.setLayoutData(lFlGD);
		
		fileListTxt = new Text(groupInst, SWT.BORDER);
		fileListTxt.setToolTipText("...separati da ','. es: FTPAE55F,C700B16F");
		GridData gdtFl= new GridData();
		gdtFl.grabExcessHorizontalSpace = true;
		gdtFl.horizontalAlignment = GridData.FILL;
		gdtFl.horizontalSpan=2;
		fileListTxt.setLayoutData(gdtFl);
		
		Label lEl = new Label(groupInst, SWT.NONE);
		lEl.setText("Lista Exit da verificare");
		lEl.setToolTipText("...separati da ','. es: FTPAEXITIN,FTPAEXITI");
		GridData lElGD = new GridData();
		lElGD.horizontalAlignment = SWT.LEFT;
		lEl.setLayoutData(lElGD);
		
		exitListTxt = new Text(groupInst, SWT.BORDER);
		exitListTxt.setToolTipText("...separati da ','. es: FTPAEXITIN,FTPAEXITI");
		GridData gdtEl= new GridData();
		gdtEl.grabExcessHorizontalSpace = true;
		gdtEl.horizontalAlignment = GridData.FILL;
		gdtEl.horizontalSpan=2;
		exitListTxt.setLayoutData(gdtEl);
		
		Label lCode = new Label(groupInst, SWT.NONE);
		lCode.setText("Codice di sblocco");
		GridData lcgd = new GridData();
		lcgd.horizontalAlignment = SWT.LEFT;
		lCode.setLayoutData(lcgd);
		
		unlockCodeTxt = new Text(groupInst, SWT.BORDER);
		GridData gduc= new GridData();
		gduc.grabExcessHorizontalSpace = true;
		gduc.horizontalAlignment = GridData.FILL;
		gduc.horizontalSpan=2;
		unlockCodeTxt.setLayoutData(gduc);
		// Read-only; the unlock code is computed from the installer version in createContents.
		unlockCodeTxt.setEditable(false);
		unlockCodeTxt.setToolTipText("Codice di sblocco installazione con Exit (sola visualizzazione)");

		
		savePropertiesButton = new Button(groupInst, SWT.PUSH);
		GridData spbGD = new GridData();
		spbGD.horizontalSpan = 3;
		spbGD.horizontalAlignment = GridData.FILL;
		savePropertiesButton.setLayoutData(spbGD);
		savePropertiesButton.setText("Salva");
		savePropertiesButton.setToolTipText("Salva changeLog.properties");
		
		
		Label lPath = new Label(group, SWT.NONE);
		lPath.setText("Percorso cartella distro");
		GridData llp = new GridData();
		llp.horizontalAlignment = SWT.LEFT;
		lPath.setLayoutData(llp);


		impPathTxt = new Text(group, SWT.BORDER);
		GridData gdt= new GridData();
		gdt.grabExcessHorizontalSpace = true;
		gdt.horizontalAlignment = GridData.FILL;
		gdt.widthHint = 200;
		impPathTxt.setLayoutData(gdt);

		impDirectoryPath = new Button(group, SWT.PUSH);
		impDirectoryPath.setText("Sfoglia...");

		Label lJrePath = new Label(group, SWT.NONE);
		lJrePath.setText("Percorso cartella JRE");
		GridData ljlp = new GridData();
		ljlp.horizontalAlignment = SWT.LEFT;
		lJrePath.setLayoutData(ljlp);

		jrePathTxt = new Text(group, SWT.BORDER);
		GridData gdtJ= new GridData();
		gdtJ.grabExcessHorizontalSpace = true;
		gdtJ.horizontalAlignment = GridData.FILL;
		gdtJ.widthHint = 200;
		jrePathTxt.setLayoutData(gdtJ);

		jreDirectoryPath = new Button(group, SWT.PUSH);
		jreDirectoryPath.setText("Sfoglia...");

		Label limpLauncher = new Label(group, SWT.NONE);
		limpLauncher.setText("Impachetta Launcher");
		GridData lcil = new GridData();
		lcil.horizontalAlignment = SWT.LEFT;
		limpLauncher.setLayoutData(lcil);

		// Checkbox state is copied into impLauncher when packaging starts and passed to the job as
		// getZipLauncher.
		impLauncherButton = new Button(group, SWT.CHECK);
		GridData grdil = new GridData();
		grdil.grabExcessHorizontalSpace = true;
		grdil.horizontalAlignment = GridData.FILL;
		impLauncherButton.setLayoutData(grdil);

		impButton = new Button(group, SWT.PUSH);
		impButton.setText("Impacchetta");
		GridData lob = new GridData();
		lob.horizontalSpan = 3;
		lob.horizontalAlignment = GridData.FILL;
		impButton.setLayoutData(lob);

		// Launcher
		Label lLauncherPath = new Label(group, SWT.NONE);
		lLauncherPath.setText("Percorso launcher");
		GridData lLlp = new GridData();
		lLlp.horizontalAlignment = SWT.RIGHT;
		lLauncherPath.setLayoutData(lLlp);

		launcherPathTxt = new Text(group, SWT.BORDER);
		GridData gdtL= new GridData();
		gdtL.grabExcessHorizontalSpace = true;
		gdtL.horizontalAlignment = GridData.FILL;
		gdtL.widthHint = 200;
		launcherPathTxt.setLayoutData(gdtL);

		launcherButton = new Button(group, SWT.PUSH);
		launcherButton.setText("Pubblica");
		//----  Avvisi 
		messages = new Label(contents, SWT.NONE);
		messages.setForeground(getShell().getDisplay().getSystemColor(SWT.COLOR_RED));
		GridDataFactory.fillDefaults().grab(true, false).span(2, 1).applyTo(messages);
		// comunicazioni aggiuntive: plug intermedi modificati 
		listaPlug =new org.eclipse.swt.widgets.List(contents, SWT.BORDER | SWT.V_SCROLL);
		listaPlug.setLayoutData(new GridData(SWT.FILL,SWT.FILL, true, true));
	}
}
