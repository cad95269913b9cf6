/*
 * Builds release packages for a desktop product and the host-side libraries that ship with it.
 * zippaDistro copies JRE folders and shared files into four per-platform trees under the Distro
 * folder, fixes up the macOS tree, and zips each tree; in launcher mode it instead bundles the two
 * Windows zips with launcher files. pubblicaDistro copies finished zips into a launcher resources
 * folder. aggiornaSAVF queues a chain of ImpAction subclasses that run CL commands on two AS400
 * hosts, save libraries to save files and download them by FTP. Every step reports to the
 * registered ActionProgressListner objects through initActions, startAction, endAction and endJob,
 * which share the actualActionIndex counter.
 */
package it.smi.adex.impacchettatore;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.AS400Message;
import com.ibm.as400.access.CommandCall;
import com.ibm.as400.access.IFSFile;
import com.ibm.as400.access.IFSFileInputStream;
import com.ibm.as400.access.IFSFileOutputStream;

import it.smi.adex.utils.StringUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermission;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.osgi.framework.Version;

/**
 * Holds the packaging and host-transfer steps together with the listener list and action counter
 * they all update, so one instance should drive one job at a time.
 */
public class ImpacchettaJob {
    private static final String ADEX_INSTALLER = "it.smi.adex.installer";
    public static final String DISTRO_FOLDER = "Distro";
    public static final String ProductName = "Fiscality";
    private static final String PlugInBaseName = "it.smi.adex";

    /**
     * File visitor that mirrors the tree under fromPath into toPath, keeping each entry's path
     * relative to the source root.
     */
    public class DirUtil extends SimpleFileVisitor<Path>{
        private Path fromPath;
        private Path toPath;

        public DirUtil(Path from, Path to){
            this.fromPath = from;
            this.toPath = to;
        }

        @Override
        public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
            Path dirToCreate = toPath.resolve(fromPath.relativize(dir));
            if(!Files.exists(dirToCreate)){
                Files.createDirectories(dirToCreate);
            }
            return FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
            Files.copy(file, toPath.resolve(fromPath.relativize(file)),
                    StandardCopyOption.REPLACE_EXISTING,
                    LinkOption.NOFOLLOW_LINKS);
            return FileVisitResult.CONTINUE;
        }
    }
    
    /**
     * Platform suffixes of the per-platform trees; zippaDistro addresses them by index (0 Windows
     * 32-bit, 1 Windows 64-bit, 2 macOS), so reordering this array changes which tree gets which
     * JRE.
     */
    private static final String[] distro = { "win32.win32.x86", "win32.win32.x86_64", "macosx.cocoa.x86_64","linux.gtk.x86_64" };
    /**
     * Exit sources that are copied from the first host in aggiornaSAVF and filtered out of the
     * standard exit list copied on the second host.
     */
    private static final List<String> exitCantieri=Arrays.asList(new String[] {"FTPACANX"});

    /**
     * Host and login for the second connection in aggiornaSAVF; the one-argument GetFtpAction
     * constructor also reads these fields.
     */
    String system = "203.0.113.10";
    String userName = "exampleuser";
    String password = "PASSWORD_PLACEHOLDER";
    
    /**
     * Host and login for the first connection in aggiornaSAVF, also passed explicitly to its
     * GetFtpAction.
     */
    String systemC = "203.0.113.11";
    String userNameC = "exampleuserc";
    String passwordC = "PASSWORD_C_PLACEHOLDER";


    AS400 conn =null;

    Connection JDBCConnection;
    CommandCall cmd;
    
    /**
     * Listeners told about every action; addListner appends, and nothing here removes them.
     */
    private List<ActionProgressListner> apl = new ArrayList<>();
    
    /**
     * Index of the current action as reported to listeners; initActions sets it to -1 so the first
     * startAction reports 0.
     */
    int actualActionIndex=0;
    
    /**
     * Buffer filled by RtvSrcAction from the first host and written to the second host by
     * WrtSrcAction, so the retrieval must run before the write.
     */
    private ByteArrayOutputStream ftpacan = new ByteArrayOutputStream();
    
    /**
     * Normal mode runs nine listener actions (three JRE copies, the shared-file copy, the macOS
     * check and four zips); launcher mode runs one. Console progress in normal mode uses totJob =
     * 4 * 2 + 1 = 9.
     */
    void zippaDistro(String cartellaBase, String productVersion, String jrePAth, boolean zipLauncher, boolean forCSV) {
        int selezione = 0;
        PrintStream out = System.out;
        String projectPath = System.getProperty("user.dir");
        Path base = Paths.get(cartellaBase);
        int totJob = 1;
        if(!zipLauncher) {
            // Names must match, one to one and in order, the startAction calls below, since
            // listeners receive them by index.
            initActions(new String[] {"copia jre32","copia jre64","copia jreMac","copia news,proxy e rpg list nelle distro", "check Mac folder","zip win32","zip win64","zip mac","zip linux" });
            
            totJob = distro.length * 2 + 1;
            startAction();
            System.out.println("Copio : jre32");
            Path source = Paths.get(jrePAth).resolve("jre32");
            Path target = base.resolve(ImpacchettaJob.DISTRO_FOLDER).resolve(distro[0]).resolve(ImpacchettaJob.ProductName).resolve("jre");
            CopiaDirectory(source, target);
            // Only the two Windows JREs get the replacement cacerts; the macOS JRE below skips
            // this call.
            replaceCaCerts(forCSV, source, target);
            selezione+=1;
            out.println(getJobStatus(selezione,totJob));
            endAction(true);
    
            startAction();
            System.out.println("Copio : jre64");
            source = Paths.get(jrePAth).resolve("jre64");
            target = base.resolve(ImpacchettaJob.DISTRO_FOLDER).resolve(distro[1]).resolve(ImpacchettaJob.ProductName).resolve("jre");
            CopiaDirectory(source, target);
            replaceCaCerts(forCSV, source, target);
            selezione+=1;
            out.println(getJobStatus(selezione,totJob));
            endAction(true);
    
            startAction();
            System.out.println("Copio : jreMac");
            source = Paths.get(jrePAth).resolve("jreMac");
            target = base.resolve(ImpacchettaJob.DISTRO_FOLDER).resolve(distro[2]).resolve(ImpacchettaJob.ProductName).resolve("jre");
            CopiaDirectory(source, target);
            selezione+=1;
            out.println(getJobStatus(selezione,totJob));
            // The copied macOS JRE needs this path to be a symbolic link; it is both created here
            // and later checked before the macOS tree is archived.
            Path linkJreMac = target.resolve("Contents").resolve("MacOS").resolve("libjli.dylib");
            try {
                Path libjli = target.resolve("Contents").resolve("Home")
                        .resolve("jre").resolve("lib").resolve("jli").resolve("libjli.dylib");
                // On failure only this action is marked failed; the job continues, and the macOS
                // check and zip steps then test the link again.
                createLinkFile(libjli, linkJreMac);
                endAction(true);
            } catch (Exception e) {
                e.printStackTrace();
                endAction(false);
            }
            
            startAction();
            // proxy.properties and the changeLog.properties file are read from sibling project
            // folders of the working directory, so the tool must be started from its own project
            // folder.
            Path sourcePP = Paths.get(projectPath).getParent().resolve(PlugInBaseName).resolve("proxy.properties");
            Path sourceOL = Paths.get(projectPath).getParent().
                    resolve(ImpacchettaJob.ADEX_INSTALLER).resolve("resources_installer").resolve("rpg").resolve("changeLog.properties");
            // The installer plugin folder in each tree is named with the installer's
            // Bundle-Version, so targetOL depends on this value; if it comes back empty the path
            // no longer matches.
            String instVer=getInstallerVersion(projectPath);
            boolean esitoCopia=true;
            for (int i = 0; i < distro.length; i++) {
                System.out.println("Sto processando : " + distro[i]);
                // The Aggiornamenti.pdf inside the versioned plugin is copied up to the product
                // root of each tree, so productVersion must match the plugin folder name.
                source = base.resolve(ImpacchettaJob.DISTRO_FOLDER).resolve(distro[i])
                        .resolve(ImpacchettaJob.ProductName).resolve("plugins")
                        .resolve(PlugInBaseName + "_" + productVersion).resolve("doc").resolve("Aggiornamenti.pdf");
                target = base.resolve(ImpacchettaJob.DISTRO_FOLDER).resolve(distro[i])
                        .resolve(ImpacchettaJob.ProductName).resolve(source.getFileName());
                Path targetPP = base.resolve(ImpacchettaJob.DISTRO_FOLDER).resolve(distro[i]).resolve(ImpacchettaJob.ProductName).resolve(sourcePP.getFileName());
                
                Path targetOL = base.resolve(ImpacchettaJob.DISTRO_FOLDER).resolve(distro[i]).
                        resolve(ImpacchettaJob.ProductName).resolve("plugins").resolve(ImpacchettaJob.ADEX_INSTALLER+"_"+instVer).
                        resolve("resources_installer").resolve("rpg").resolve(sourceOL.getFileName());

                // Any failed copy marks the whole shared-file action failed, but the loop still
                // processes the remaining trees.
                try {
                    Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
                    Files.copy(sourcePP, targetPP, StandardCopyOption.REPLACE_EXISTING);
                    Files.copy(sourceOL, targetOL, StandardCopyOption.REPLACE_EXISTING);
                } catch (Exception e) {
                    e.printStackTrace();
                    esitoCopia=false;
                }
            }
    
            // The change log also goes into the repository folder beside the per-platform trees.
            Path targetOL = base.resolve(ImpacchettaJob.DISTRO_FOLDER).resolve("repository").resolve(sourceOL.getFileName());
            try {
                Files.copy(sourceOL, targetOL, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                e.printStackTrace();
                esitoCopia=false;
            }
            endAction(esitoCopia);
            
            // controllo cartella Mac
            startAction();
            boolean esitoCheckMac=true;
            selezione+=1;
            out.println(getJobStatus(selezione,totJob));
            try {
                Path macPath = base.resolve(ImpacchettaJob.DISTRO_FOLDER).resolve(distro[2]).resolve(ImpacchettaJob.ProductName);
                Path macLauncher = macPath.resolve("Launcher");
                // Writes a zsh launcher script into the macOS product folder; the script changes
                // to its own folder before starting the app bundle, so it can be run from
                // anywhere.
                crtMacScript(
                        "#!/bin/zsh\n#export PATH=/Library/Java/JavaVirtualMachines/jdk1.8.0_191.jdk/Contents/Home/bin:$PATH\ncd \"`dirname \\\"$0\\\"`\"\nFiscality.app/Contents/MacOS/Fiscality\n",
                        macLauncher.toFile());
                // Fails this action when the libjli link is missing or is a regular file, e.g.
                // when the elevated link creation did not complete.
                if (!Files.exists(linkJreMac) || !Files.isSymbolicLink(linkJreMac))
                    throw new Exception("link "+linkJreMac.toString()+" non valido");
            } catch (Exception e1) {
                e1.printStackTrace();
                esitoCheckMac=false;
            }
            endAction(esitoCheckMac);

            for (int i = 0; i < distro.length; i++) {
                System.out.println("Sto zippando : " + distro[i]);
                startAction();
                try {
                    // The macOS tree goes through a tar archive first: the archiver is run with
                    // -snl so symbolic links such as libjli.dylib are stored as links, and the tar
                    // is then wrapped in a zip and deleted.
                    if(distro[i].startsWith("macos")) {
                        if (!Files.exists(linkJreMac))
                            throw new Exception("Link jreMac non trovato +" + linkJreMac);
                        Path tarFile = base.resolve(ImpacchettaJob.DISTRO_FOLDER).resolve(getDistroName(productVersion, distro[i]).concat(".tar"));
                        String command=Paths.get(jrePAth).resolve("unzip").resolve("7za.exe").toString()+" a -snl -ttar "+tarFile.toString()+" "+ImpacchettaJob.ProductName;
                        // Runs with an empty environment and with the macOS tree as working
                        // directory, so the relative ProductName argument archives just the
                        // product folder.
                        Process process = Runtime.getRuntime().exec(command, new String[]{},base.resolve(ImpacchettaJob.DISTRO_FOLDER).resolve(distro[i]).toFile());
                        
                        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                        String s;
                        // Reading output to end of stream keeps the child from blocking on a full
                        // pipe and lets the step go on only after the archiver has closed its
                        // output.
                        while ((s=reader.readLine())!=null) {
                            System.out.println("> "+s);
                        }
                       
                        ZipFolder.zipFile(tarFile.toString(), tarFile.toString().replace(".tar", ".zip"));
                        Files.delete(tarFile);
                    }
                    else {
                        // Other platforms are zipped straight from the product folder, e.g. the
                        // lower-cased product name, the version digits and "_win32.win32.x86.zip"
                        // for index 0.
                        ZipFolder.zipFolder(base.resolve(ImpacchettaJob.DISTRO_FOLDER).resolve(distro[i]).resolve(ImpacchettaJob.ProductName).toString(), base.resolve(ImpacchettaJob.DISTRO_FOLDER).resolve(getDistroName(productVersion, distro[i])).toString().concat(".zip"));
                    }
                    endAction(true);
                } catch (Exception e) {
                    e.printStackTrace();
                    endAction(false);
                }
                selezione += 1;
                out.println(getJobStatus(selezione, totJob));
            }
        } else {
            initActions(new String[] {"zip launcher"});
            try {
                // zippa launcher
                System.out.println("Creazione Launcher ");
                startAction();
                // Launcher mode needs the two Windows zips from an earlier normal run; if either
                // is missing, Files.move throws and the outer catch marks the action failed.
                if (zipLauncher) {
                    Path unzipPath = Paths.get(jrePAth).resolve("unzip");
                    Path laucherPath = base.resolve(ImpacchettaJob.DISTRO_FOLDER).resolve("launcher_" + ImpacchettaJob.ProductName.toLowerCase());
                    try {
                        // The launcher folder is rebuilt from scratch each time, so files left
                        // from a previous launcher never reach the new zip.
                        if (Files.exists(laucherPath)) {
                            deleteDirectory(laucherPath.toFile());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        Files.createDirectory(laucherPath);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    CopiaDirectory(unzipPath, laucherPath.resolve("unzip"));
                    Path resLauncher = laucherPath.resolve("resources");
                    // Unlike the two calls above, a failure here is not caught locally and fails
                    // the whole launcher action.
                    Files.createDirectory(resLauncher);
                    String zipName = ImpacchettaJob.getDistroName(productVersion, distro[0]).concat(".zip");
                    Path win32Zip = base.resolve(ImpacchettaJob.DISTRO_FOLDER).resolve(zipName);
                    // Moving rather than copying takes the Windows zips out of the Distro folder,
                    // so a second launcher run without a fresh normal run fails here.
                    Files.move(win32Zip, resLauncher.resolve(zipName), StandardCopyOption.REPLACE_EXISTING);

                    zipName = ImpacchettaJob.getDistroName(productVersion, distro[1]).concat(".zip");
                    Path win64Zip = base.resolve(ImpacchettaJob.DISTRO_FOLDER).resolve(zipName);
                    Files.move(win64Zip, resLauncher.resolve(zipName), StandardCopyOption.REPLACE_EXISTING);

                    Path launcherScriptPath = Paths.get(projectPath).getParent().resolve("it.smi.adex.launcher//src//launcher_fiscality.vbs");
                    Files.copy(launcherScriptPath, laucherPath.resolve("launcher_fiscality.vbs"), StandardCopyOption.REPLACE_EXISTING);

                    Path launcherEXEPath = Paths.get(projectPath).getParent().resolve("it.smi.adex.launcher").resolve("src").
                            resolve("LauncherFiscality").resolve("LauncherFiscality").resolve("bin").resolve("Debug").resolve("launcher_fiscality.exe");
                    Files.copy(launcherEXEPath, laucherPath.resolve("launcher_fiscality.exe"), StandardCopyOption.REPLACE_EXISTING);
                    try {
                        // A zip failure is only printed; the action is still reported as
                        // successful below.
                        ZipFolder.zipFolder(laucherPath.toString(), base.resolve(ImpacchettaJob.DISTRO_FOLDER).resolve(ImpacchettaJob.ProductName.toLowerCase() + ImpacchettaJob.getDistroVersion(productVersion) + "_win_32_64_launcher.zip").toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Here totJob is 1 and selezione 0, so the status printed is 100.0 %.
                System.out.println(getJobStatus(++selezione, totJob));
                endAction(true);
            } catch (IOException e) {
                e.printStackTrace();
                endAction(false);
            }
            
        }
        endJob();
    }

    /**
     * Makes link a symbolic link to source. An existing link is kept as is, while a regular file
     * at that path, such as the copied dylib, is deleted first. Creation runs New-Item through an
     * elevated PowerShell started with Start-Process, since symbolic links on Windows normally
     * need elevated rights.
     */
    void createLinkFile(Path source, Path link) throws Exception{
        if (Files.exists(link)){
            if (Files.isSymbolicLink(link)){
                return;
            }
            Files.delete(link);
        }
        
        List<String> cmdAndArgs = new ArrayList<>();
        cmdAndArgs.add("powershell");
        cmdAndArgs.add("Start-Process");
        cmdAndArgs.add("powershell");
        cmdAndArgs.add("-Verb");
        cmdAndArgs.add("runAs");
        cmdAndArgs.add("-ArgumentList");
        cmdAndArgs.add("'New-Item "+link+" -ItemType SymbolicLink -Value "+source+"'");
        
        Process p = new ProcessBuilder(cmdAndArgs).start();
        // The exit value and error text printed belong to the outer powershell process that
        // launches the elevated one.
        int ev = p.waitFor();
        System.out.println("esito creazione link "+link+":"+ev+" :"+IOUtils.toString(p.getErrorStream(),StandardCharsets.UTF_8.name()));
    }
    
    /**
     * Adds owner, group and other execute bits to the existing permissions. Without a POSIX view
     * it starts from an empty set, and setPosixFilePermissions then fails; the exception is only
     * printed.
     */
    void setExecutionAttribute(Path fiscalityApp) {
        PosixFileAttributeView posixView = Files.getFileAttributeView(fiscalityApp, PosixFileAttributeView.class);
        try {
            Set<PosixFilePermission> perms;
            if (posixView == null)
                perms = new HashSet<>();
            else
                perms = posixView.readAttributes().permissions();
            perms.add(PosixFilePermission.GROUP_EXECUTE);
            perms.add(PosixFilePermission.OTHERS_EXECUTE);
            perms.add(PosixFilePermission.OWNER_EXECUTE);
            Files.setPosixFilePermissions(fiscalityApp, perms);
        }catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Copies the cacerts file that sits beside the JRE source folder (jrePAth/cacerts) over the
     * copied JRE's lib/security/cacerts; it does nothing unless forCSV is set, and copy errors are
     * only printed.
     */
    private void replaceCaCerts(boolean forCSV, Path source, Path target) {
        if (!forCSV)
            return;
        try {
            Files.copy(source.getParent().resolve("cacerts"), target.resolve("lib").resolve("security").resolve("cacerts"), 
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads Bundle-Version from the installer project's MANIFEST.MF. Returns an empty string when
     * the manifest cannot be read and null when the attribute is absent.
     */
    private String getInstallerVersion(String projectPath) {
        Path pathProd = Paths.get(projectPath).getParent();
        Path manPath= pathProd.resolve(ImpacchettaJob.ADEX_INSTALLER).resolve("META-INF").resolve("MANIFEST.MF");
        Manifest man;
        try (FileInputStream is = new FileInputStream(manPath.toFile())) {
            man = new Manifest(is);
        } catch (Exception e1) {
            e1.printStackTrace();
            return "";
        }
        return man.getMainAttributes().getValue("Bundle-Version");
    }

    /**
     * Builds a package base name, e.g. version 3.7.0 and "linux.gtk.x86_64" give the lower-cased
     * product name + "0307_linux.gtk.x86_64".
     */
    public static String getDistroName(String productVersion, String distro) {
        return ImpacchettaJob.ProductName.toLowerCase() + ImpacchettaJob.getDistroVersion(productVersion) + "_" + distro;
    }

    /**
     * Parses productVersion as an OSGi Version, so text like "3.7" or "3.7.0.qualifier" is
     * accepted and a malformed string throws IllegalArgumentException. Major and minor are each
     * left-padded to two digits with "0", e.g. 3.12.1 gives "0312"; the micro part and qualifier
     * are dropped.
     */
    public static String getDistroVersion(String productVersion) {
        Version ver = new Version(productVersion);
        return StringUtils.leftPad(Integer.valueOf(ver.getMajor()).toString(), 2, "0")
                .concat(StringUtils.leftPad(Integer.valueOf(ver.getMinor()).toString(), 2, "0"));
    }

    /**
     * Percentage of steps done as a float, e.g. act 3 of totJob 9 prints about 33.3 %.
     */
    private String getJobStatus(int act, int totJob) {
        return "..." + ((float)act/(float)totJob)*100.0f+" %";
    }

    /**
     * Copies a directory tree with DirUtil. createDirectory fails when the target already exists
     * or its parent is missing; that error is only printed, because the visitor then creates
     * missing folders itself.
     */
    private void CopiaDirectory(Path source, Path target) {
        try {
            Files.createDirectory(target);
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        DirUtil visitor = new DirUtil(source, target);
        try {
            Files.walkFileTree(source, visitor);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }



    /**
     * Queues, then runs, the host steps in two phases. The first connection builds and saves the
     * ART55CAN library, downloads its save file and reads the FTPACAN source into ftpacan. The
     * second connection builds ART55, FISC_SUP and the versioned SRCFE library, writes ftpacan
     * into that library and zips the downloaded result. The actions are created with new and not
     * kept here; the ordered list comes back from ImpAction.getActionList() and runs in creation
     * order.
     */
    void aggiornaSAVF(String prodVersion) {
        ImpAction.initActionList();
        
        // setCmd is called before each group of actions is built, so the actions created after it
        // use that connection.
        AS400 connC = new AS400(systemC,userNameC,passwordC);
        cmd = new CommandCall(connC);
        ImpAction.setCmd(cmd);
        new CrtLibAction("ART55CAN");
        // The 112 is passed on as the record length of the source physical file.
        new CrtSrcPfAction("QRPGLESRC", "ART55CAN", 112); 
        // Copies program and source into ART55CAN from library GSGVPTF with owner change.
        new CpyPgmAction("FTPACAN", "ART55CAN","GSGVPTF",true,"GSGVPTF"); 
        new CpyPgmAction("FTPACANP", "ART55CAN","GSGVPTF", true, "GSGVPTF");
        
        exitCantieri.forEach(X -> new CpySrcAction(X,"RPG", "ART55CAN","GSGVPTF"));
        
        // The third argument is the TGTRLS value that the save file is built for.
        new SavLibAction("ART55CAN","ART55_CAN","V5R4M0");
        new GetFtpAction("ART55_CAN",systemC,userNameC,passwordC);
        
        // The member is read through its IFS path on the first host; the buffer is written later
        // into SRCFE on the second host.
        new RtvSrcAction("/qsys.lib/gsgvptf.lib/qrpglesrc.file/ftpacan.mbr",ftpacan); 

        conn = new AS400(system,userName,password);
        cmd = new CommandCall(conn);
        ImpAction.setCmd(cmd);
        String myLib="ART55";
        new CrtLibAction(myLib);
        new CrtSrcPfAction("QRPGLESRC",myLib,112);
        new CpyPgmAction("FTPA",myLib,"SMI60PTFSR");
        new CpyPgmAction("CGIVI15",myLib,"SMI60PTFSR");
        new CpyPgmAction("CGCEU15",myLib,"SMI60PTFSR");
        new CpyPgmAction("FTLPA",myLib,"SMI60PTFSR");
        new CpyPgmAction("FTPE",myLib,"SMI60PTFSR");
        new CpyPgmAction("FTAU",myLib,"SMI60PTFSR");
        
        
        new CpySrcAction("FTS2_46954","RPG", myLib,"SMI60PTFSR");
        new CpySrcAction("FTS3_46954","RPG", myLib,"SMI60PTFSR");
        new CpySrcAction("FTS3_MODA","RPG", myLib,"SMI60PTFSR");

        // Effectively-final copy of myLib so the lambda below can use it, since myLib is
        // reassigned afterwards.
        String tmplib=myLib;

        // sorgenti delle exit, escluse quelle dei cantieri
        Stream.of("FTPAEXITIN,FTPAEXITI,FTPAEXITTO,FTPAEXITRI,FTPAEXITL,FTPAEXITCC,FTPAEXITIC,FTPAEXITCP,FTPAEXITCD,FTPAEXIT1,FTAUEXIT,FTAUEXITIN,FTAUEXITI,FTAUEXITTO,FTAUEXITRI,FTAUEXITL,FTAUEXITCC,FTAUEXITIC,FTAUEXITCP,FTAUEXITCD,FTLPAEXTP,FTPAEXITLF,FTPACANX,FTPAEXITTD,FTAUEXITTD,INFAEXITPE,INFAEXITDE,INFAEXITPC,INFAEXITDC".split(",")).
        filter(X -> !exitCantieri.contains(X)).
        forEach(X -> new CpySrcAction(X,"RPG", tmplib,"SMI60PTFSR"));

        // Save file names must match the GetFtpAction that follows, since it downloads
        // QGPL/<savf>.
        new SavLibAction(myLib,"ART55_STD","V5R1M0");
        new GetFtpAction("ART55_STD");
        myLib="FISC_SUP";
        new CrtLibAction(myLib);
        // Saves object ABCRTFSUCL from library SMI60PTFGE into save file QGPL/FISC_SUP.
        new SavObjAction("ABCRTFSUCL","SMI60PTFGE",myLib,"V5R1M0");
        new GetFtpAction(myLib);

        // Versioned source library, e.g. productVersion 3.7.0 gives SRCFE0307.
        myLib="SRCFE"+ImpacchettaJob.getDistroVersion(prodVersion);
        // The first argument is only the action's description; the third becomes the library TEXT.
        new CrtLibAction("CRTLIB "+myLib,myLib,"Sorgenti FE Fiscality " + prodVersion);
        new CrtSrcPfAction("QRPGLESRC",myLib,112);
        new CpySrcAction("FTLPA","RPG", myLib,"SMI60PTFSR");
        new CpySrcAction("FTPA","RPG", myLib,"SMI60PTFSR");
        new CpySrcAction("FTPE","RPG", myLib,"SMI60PTFSR");
        new CpySrcAction("FTAU","RPG", myLib,"SMI60PTFSR");
        
        new WrtSrcAction(ftpacan,myLib,"qrpglesrc","FTPACAN","SQLRPGLE","Estr.Dati Art.55 Pubblica Amministr. Cantieri");
        
        new SavLibAction(myLib,myLib,"V5R1M0");
        new GetFtpAction(myLib);
        // Zips the save file that the preceding GetFtpAction stored at this same installer path,
        // writing the zip to the user's home folder with the version digits in its name.
        new ZipAction(Paths.get(System.getProperty("user.dir")).getParent().resolve(ImpacchettaJob.ADEX_INSTALLER + "//" + "resources_installer//rpg//"+myLib).toString(),
                Paths.get(System.getProperty("user.home")).resolve("SRC_FiscalityFE_" + ImpacchettaJob.getDistroVersion(prodVersion).concat(".zip")).toString());
        // Listeners are initialised only after every action exists, so their names and indexes
        // line up with what runAllAction executes.
        initActions(ImpAction.getActionList());
        ImpAction.runAllAction();
        endJob();
    }

    /**
     * Appends the IFS file's bytes to the given buffer in 1024-byte chunks, throwing when the path
     * does not exist on the host.
     */
    private void getSource(AS400 system, String src, ByteArrayOutputStream source) throws Exception {
        IFSFile file = new IFSFile(system,src);
        if(!file.exists())
            throw new Exception("File non trovatp"+src);
        try (IFSFileInputStream ifis = new IFSFileInputStream(file);){
            byte[] buffer = new byte[1024];
            int length;
            while((length = ifis.read(buffer))>0) {
                source.write(buffer,0,length);
            }
        }
    }
    /**
     * Overwrites the IFS file or member at src with the buffer's full contents in 1024-byte
     * chunks.
     */
    public void wrtSource(AS400 system, ByteArrayOutputStream source, String src) throws Exception, Exception {
        IFSFile file = new IFSFile(system,src);
        try (IFSFileOutputStream ifos = new IFSFileOutputStream(file);){
            ByteArrayInputStream in = new ByteArrayInputStream(source.toByteArray());;
            byte[] buffer = new byte[1024];
            int length;
            while((length = in.read(buffer))>0) {
                ifos.write(buffer,0,length);
            }
            ifos.flush();
            ifos.close();
        }
    }
    
    /**
     * Writes the text to scriptFile with the platform default charset, replacing any existing
     * file.
     */
    public void crtMacScript(String source, File scriptFile) throws Exception, Exception {
        try (FileOutputStream ifos = new FileOutputStream(scriptFile);){
            ByteArrayInputStream in = new ByteArrayInputStream(source.getBytes());;
            byte[] buffer = new byte[1024];
            int length;
            while((length = in.read(buffer))>0) {
                ifos.write(buffer,0,length);
            }
            ifos.flush();
            ifos.close();
        }
    }
    
    /**
     * Tells every listener the job is over; each public job method calls this exactly once at its
     * end.
     */
    private void endJob() {
        Iterator<ActionProgressListner> iterator = apl.iterator();
        while (iterator.hasNext()) {
            ActionProgressListner actionProgressListner = iterator.next();
            actionProgressListner.endJob();
        }
    }

    public void addListner(ActionProgressListner actProgList) {
        apl.add(actProgList);
    }

    /**
     * Resets the action index and passes the new action names to all listeners.
     */
    private void initActions(String[] actions) {
        actualActionIndex=-1;
        if(apl==null)
            return;
        Iterator<ActionProgressListner> iterator = apl.iterator();
        while (iterator.hasNext()) {
            ActionProgressListner actionProgressListner = iterator.next();
            actionProgressListner.initActions(actions);
        }
    }

    /**
     * Moves to the next action index before notifying, so the index stays on the running action
     * until the next start. The second argument passed is always 1.
     */
    private void startAction() {
        actualActionIndex+=1;
        if(apl==null)
            return;
        Iterator<ActionProgressListner> iterator = apl.iterator();
        while (iterator.hasNext()) {
            ActionProgressListner actionProgressListner = iterator.next();
            actionProgressListner.startAction(actualActionIndex,1);
        }
    }

    
    /**
     * Reports the result for the current index without advancing it.
     */
    private void endAction(boolean esito) {
        if(apl==null)
            return;
        Iterator<ActionProgressListner> iterator = apl.iterator();
        while (iterator.hasNext()) {
            ActionProgressListner actionProgressListner = iterator.next();
            actionProgressListner.endAction(actualActionIndex,esito);
        }
    }
    
    /**
     * Optionally copies the source member, then replaces the object in toLib with a duplicate from
     * fromLib and optionally sets its owner. Because of the && chains, a failed source copy skips
     * CRTDUPOBJ and the owner change. E.g. pgm FTPA into ART55 from SMI60PTFSR runs RMVM and
     * CPYSRCF on QRPGLESRC, DLTPGM PGM(ART55/FTPA), CRTDUPOBJ with OBJTYPE(*PGM) and CHGOWN on
     * FTPA.PGM.
     */
    private boolean copiaPGM(
            CommandCall cmd,
            String pgm,
            String toLib,
            String fromLib,
            String srcType,String pgmType,String toObj,
            boolean chgOwner, boolean cpySrc, String fromSrcLib) {
        
        boolean esito = true ;
        if (cpySrc)
            esito = copiaSrc(cmd, pgm, srcType, toLib, fromSrcLib);
        if (toObj == null)
            toObj = pgm;
        // The delete result is ignored so a first run, with no existing object, still proceeds to
        // the duplicate.
        esegui("DLTPGM PGM(" + toLib + "/" + toObj + ")", cmd);
        esito = esito && esegui("CRTDUPOBJ OBJ(" + pgm + ") FROMLIB(" + fromLib + 
                ") OBJTYPE(*"+pgmType+") TOLIB(" + toLib + ") NEWOBJ(" + toObj + ")", cmd);
        if(chgOwner)
            esito = esito && setOwner(toLib, toObj+"."+pgmType, cmd);
        return esito;
    }

    /**
     * Removes the target member, ignoring failure when it does not exist, then copies it from the
     * same source file in fromLib; the result is that of CPYSRCF.
     */
    private boolean copiaSrc(CommandCall cmd, String pgm, String srcType, String toLib, String fromLib) {
        esegui("RMVM FILE(" + toLib + "/" + getSrcFile(srcType) + ") MBR(" + pgm +")",cmd);
        return esegui("CPYSRCF FROMFILE(" + fromLib + "/" + getSrcFile(srcType) + ") FROMMBR(" + pgm +  
                ") TOFILE(" + toLib + "/" + getSrcFile(srcType) + ")", cmd);
    }

    /**
     * Maps a source type to its source physical file name; any unlisted type falls back to
     * QDDSSRC.
     */
    private String getSrcFile(String type) {
        switch (type) {
        case "RPG":
            return "QRPGLESRC";
        case "DS":
            return "QDDSDS";
        case "CLLE":
            return "QCLLESRC";
        default:
            return "QDDSSRC";
        }
    }

    /**
     * Runs one CL command and returns its success. On failure it prints the host messages, and any
     * exception is printed and counted as failure, so callers that ignore the result tolerate
     * missing objects.
     */
    private boolean esegui(String strCmd, CommandCall cmd) {
        boolean esito=false;
        try {
            // run the command

            esito = cmd.run(strCmd);
            System.out.println("Eseguito " + strCmd + " esito :" + esito);

            //Get the messages
            if(!esito && cmd.getMessageList().length>0) {
                AS400Message[] messageList = cmd.getMessageList();
                for (AS400Message msg : messageList)
                    System.out.println(msg);
            }

        }
        catch (Exception e)
        {

            e.printStackTrace();

        }
        return esito;

    }

    /**
     * Downloads one file by FTP in binary passive mode. It throws when the greeting reply is not a
     * positive completion or when login is refused. completePendingCommand is called after the
     * stream is drained so the server's transfer reply is read before disconnecting.
     */
    public static void ftpTransfer (String system, String userName,
                                    String password, String source, String destination) throws Exception {
        FTPClient ftpClient = new FTPClient();

        ftpClient.connect(system);

        int reply = ftpClient.getReplyCode();

        if (FTPReply.isPositiveCompletion(reply)) {
            if (ftpClient.login(userName, password)) {
                ftpClient.enterLocalPassiveMode();
                ftpClient.setFileType(org.apache.commons.net.ftp.FTP.BINARY_FILE_TYPE);
                InputStream input = ftpClient.retrieveFileStream(source);
                OutputStream output =
                        new FileOutputStream(destination);
                byte[] buffer = new byte[1024];
                int byteTransferred;
                while ((byteTransferred = input.read(buffer)) != -1)
                    output.write(buffer, 0, byteTransferred);
                input.close();
                output.close();

                ftpClient.completePendingCommand();
                ftpClient.disconnect();
            } else {
                throw new Exception("Invalid credential");
            }

        } else {
            throw new Exception("ftp connection failed: " +
                    reply);
        }
    }

    /**
     * Changes owner to QPGMR through the object's path in QSYS.LIB, e.g. library ART55 and
     * "FTPA.PGM" give 'QSYS.LIB/ART55.LIB/FTPA.PGM'; exceptions are printed and give false.
     */
    private boolean setOwner(String dataLibrary, String object, CommandCall cmd) {
        String strCmd;
        boolean esito=false;
        try {
            strCmd = "CHGOWN OBJ('QSYS.LIB/" + dataLibrary + ".LIB/" + object + "') NEWOWN(QPGMR)";
            esito = cmd.run(strCmd);
            System.out.println("Eseguito " + strCmd + " esito :" + esito);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return esito;
    }
    
    /**
     * Deletes depth-first, children before their folder, and stops at the first child that cannot
     * be deleted, leaving the rest in place.
     */
    public static boolean deleteDirectory(File dir) {
        if (dir.isDirectory()) {
            File[] children = dir.listFiles();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDirectory(children[i]);
                if (!success) {
                    return false;
                }
            }
        }
        System.out.println("removing file or directory : " + dir.getName());
        return dir.delete();
    }

    /**
     * Copies the four platform zips into <launcherPath>/resources, each as its own listener
     * action, so one missing zip fails only its action.
     */
    public void pubblicaDistro(String cartellaBase, String productVersion, String launcherPath) {
        int selezione = 0;
        PrintStream out = System.out;

        initActions(new String[] {"copia zip win32","copia zip win64","copia zip mac","copia zip linux"});
        
        int totJob = distro.length;
        for (int i = 0; i < distro.length; i++) {
            System.out.println("Sto processando : " + distro[i]);
            startAction();
            Path source = Paths.get(cartellaBase).resolve(ImpacchettaJob.DISTRO_FOLDER)
                    .resolve(getDistroName(productVersion, distro[i]).concat(".zip"));
            Path target = Paths.get(launcherPath).resolve("resources").resolve(getDistroName(productVersion, distro[i]).concat(".zip"));
            try {
                Files.copy(source,target, StandardCopyOption.REPLACE_EXISTING);
                endAction(true);
            } catch (Exception e) {
                e.printStackTrace();
                endAction(false);
            }
            selezione += 1;
            out.println(getJobStatus(selezione, totJob));
        }
        endJob();
    }

    /**
     * Returns the class's own array, not a copy, so a caller's change alters the order every
     * method here relies on.
     */
    public static String[] getDistroList() {
        return distro;
    }

    /**
     * Queued action that zips a single file, reporting to this job's listeners through the shared
     * action index.
     */
    class ZipAction extends ImpAction{
        private String source;
        private String target;

        public ZipAction(String source, String target) {
            super("Zip "+source);
            this.source=source;
            this.target=target;
        }

        public ZipAction(String description, String source, String target) {
            super(description);
            this.source=source;
            this.target=target;
        }

        @Override
        public void start() {
            startAction();
        }

        @Override
        public void end(boolean esito) {
            endAction(esito);
        }

        @Override
        public boolean runInternalAction()  {
            boolean esito=false;
            try {
                ZipFolder.zipFile(source,target);
                esito=true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return esito;
        }
        
    }
    
    /**
     * Base for queued host actions that feeds ImpAction's start and end events into this job's
     * listener notifications.
     */
    abstract class ProgrImpAction extends ImpAction{
      
        public ProgrImpAction(String description) {
            super(description);
        }
      
        @Override
        public void start() {
            startAction();
            
        }
        @Override
        public void end(boolean esito) {
            endAction(esito);
        }

    }
    
    /**
     * Makes sure the library exists and is empty: when CRTLIB fails, for example because the
     * library already exists, CLRLIB clears it instead.
     */
    class CrtLibAction extends ProgrImpAction{
        private final String lib;
        private final String libDescription;

        public CrtLibAction(String lib) {
            this("Creazione Libreria "+lib,lib);
        }
        
        public CrtLibAction(String description, String lib) {
            this(description,lib,null);
        }
        public CrtLibAction(String description, String lib, String libDescription) {
            super(description);
            this.lib=lib;
            this.libDescription=libDescription;
        }
        @Override
        public boolean runInternalAction() {
            boolean esitoLib;
            esitoLib=esegui("CRTLIB LIB("+lib+")"+(libDescription==null?"":" TEXT('"+libDescription+"')"),this.getCmd());
            if(!esitoLib) 
                esitoLib=esegui("CLRLIB "+lib,getCmd());
            return esitoLib;
        }
        
    }
    
    /**
     * Reads an IFS path on the action's host into the shared buffer; any exception makes it report
     * failure.
     */
    class RtvSrcAction extends ProgrImpAction{
        private final String src;
        private ByteArrayOutputStream os;

        public RtvSrcAction(String src, ByteArrayOutputStream os) {
            this("Reperimento sorgente "+src,src,os);
        }

        public RtvSrcAction(String description, String src, ByteArrayOutputStream os) {
            super(description);
            this.src=src;
            this.os=os;
        }
        @Override
        public boolean runInternalAction() {
            boolean esito=false;
            try {
                getSource(getCmd().getSystem(), src,os);
                esito=true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return esito;
        }
    }

    /**
     * Writes the buffer into a source member through its IFS path, then sets the member's source
     * type and text. Only a write failure makes it report failure, since the CHGPFM result is
     * ignored.
     */
    class WrtSrcAction extends ProgrImpAction{
        private final String src;
        private ByteArrayOutputStream source;
        private String type;
        private String text;
        private String lib;
        private String file;

        public WrtSrcAction(ByteArrayOutputStream ftpacan, String lib, String file, String src, String type, String text) {
            this("Scrittura sorgente "+src,ftpacan,lib,file,src,type,text);
        }

        public WrtSrcAction(String description, ByteArrayOutputStream ftpacan, String lib, String file, String src, String type, String text) {
            super(description);
            this.src=src;
            this.source=ftpacan;
            this.type=type;
            this.lib=lib;
            this.file=file;
            this.text=text;
        }
        @Override
        public boolean runInternalAction() {
            boolean esito=false;
            try {
                wrtSource(getCmd().getSystem(), source,"/qsys.lib/"+lib+".lib/"+file+".file/"+src+".mbr");
                esegui("CHGPFM FILE("+lib+"/"+file+") MBR("+src+") SRCTYPE("+type+") TEXT('"+text+"')",getCmd());
                esito=true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return esito;
        }
    }
    
    /**
     * Creates a source physical file (record length 92 unless given) and sets its owner. The
     * result reflects only CRTSRCPF, not the owner change.
     */
    class CrtSrcPfAction extends ProgrImpAction{

        private final String file;
        private final String lib;
        private final int len;

        public CrtSrcPfAction(String file, String lib) {
            this(file,lib,92);
        }
        
        public CrtSrcPfAction(String file, String lib, int len) {
            this("CRTPFSRC "+file,file,lib,len);
        }

        public CrtSrcPfAction(String description, String file, String lib) {
            this(description,file,lib,92);
        }
        public CrtSrcPfAction(String description, String file, String lib, int len) {
            super(description);
            this.file=file;
            this.len=len;
            this.lib=lib;
        }
        @Override
        public boolean runInternalAction() {
            boolean esito = esegui("CRTSRCPF "+lib+"/"+file+" "+String.valueOf(len),getCmd());
            setOwner(lib,file+".FILE",getCmd());
            return esito;
        }
    }

    /**
     * Carries the arguments for copiaPGM. Constructors that omit them default to source type RPG,
     * object type PGM, owner change and source copy on, with sources read from fromLib.
     */
    class CpyPgmAction extends ProgrImpAction{

        private final String pgm;
        private final String srcType;
        private final String objType;
        private final String toObj;
        private String toLib;
        private String fromLib;
        private boolean chgOwner;
        private boolean cpySrc;
        private String fromSrcLib;

        public CpyPgmAction(String pgm, String srcType, String objType, String toObj, String toLib, String fromLib){
            this("Copia PGM "+pgm,pgm,srcType,objType, toObj,toLib,fromLib,true,true,fromLib);
        }

        public CpyPgmAction(String pgm, String srcType, String objType, String toLib, String fromLib){
            this("Copia PGM "+pgm,pgm,srcType,objType,null,toLib, fromLib,true,true, fromLib);
        }

        public CpyPgmAction(String pgm, String toLib, String fromLib){
            this("Copia PGM "+pgm,pgm,"RPG","PGM",null,toLib,fromLib,true,true,fromLib);
        }

        public CpyPgmAction(String pgm, String toLib, String fromLib, boolean cpySrc, String fromSrcLib){
            this("Copia PGM "+pgm,pgm,"RPG","PGM",null,toLib, fromLib,true,cpySrc,fromSrcLib);
        }

        public CpyPgmAction(String pgm, String toLib, String fromLib, boolean chgOwner){
            this("Copia PGM "+pgm,pgm,"RPG","PGM",null,toLib,fromLib,chgOwner,true, fromLib);
        }

        public CpyPgmAction(String pgm, String toLib, String fromLib, boolean chgOwner, boolean cpySrc){
            this("Copia PGM "+pgm,pgm,"RPG","PGM",null,toLib,fromLib,chgOwner,cpySrc,fromLib);
        }

        public CpyPgmAction(String pgm, String srcType, String toLib, String fromLib){
            this("Copia PGM "+pgm,pgm,srcType,"PGM",null,toLib, fromLib,true,true, fromLib);
        }

        public CpyPgmAction(String description, String pgm, String srcType, String objType, String toObj, String toLib, String fromLib, boolean chgOwner, boolean cpySrc, String fromSrcLib) {
            super(description);
            this.pgm=pgm;
            this.srcType=srcType;
            this.objType=objType;
            this.toObj=toObj;
            this.toLib=toLib;
            this.fromLib=fromLib;
            this.chgOwner=chgOwner;
            this.cpySrc=cpySrc;
            this.fromSrcLib=fromSrcLib;
        }

        @Override
        public boolean runInternalAction() {
            return copiaPGM(getCmd(), pgm, toLib, fromLib, this.srcType, this.objType, this.toObj, this.chgOwner, this.cpySrc, this.fromSrcLib);
        }

    }

    /**
     * Copies one source member between libraries through copiaSrc.
     */
    class CpySrcAction extends ProgrImpAction{
        private final String src;
        private final String srcType;
        private String toLib;
        private String fromSrcLib;

        public CpySrcAction(String src, String srcType, String toLib, String fromSrcLib) {
            super("Copia SRC "+src);
            this.src=src;
            this.srcType=srcType;
            this.toLib=toLib;
            this.fromSrcLib=fromSrcLib;
        }

        @Override
        public boolean runInternalAction() {
            return copiaSrc(getCmd(), src, srcType, toLib, fromSrcLib);
        }
    }
    
    /**
     * Recreates save file QGPL/<savf> and saves the whole library into it with compression. Delete
     * and create results are ignored, so an old save file is replaced; the result is that of
     * SAVLIB. The default target release is used when none is given.
     */
    class SavLibAction extends ProgrImpAction{

        private final String savf;
        private final String libName;
        private final String targetRelease;

        public SavLibAction(String libName, String savfName) {
            this("SAVLIB "+libName,libName,savfName,"V5R1M0");
        }
        public SavLibAction(String libName, String savfName, String targetRelease) {
            this("SAVLIB "+libName,libName,savfName, targetRelease);
        }
        public SavLibAction(String description, String libName, String savfName, String targetRelease) {
            super(description);
            this.savf=savfName;
            this.libName=libName;
            this.targetRelease=targetRelease;
        }
        @Override
        public boolean runInternalAction() {
            esegui("DLTF QGPL/"+savf,getCmd());
            esegui("CRTSAVF QGPL/"+savf,getCmd());
            return esegui("SAVLIB LIB("+libName+") DEV(*SAVF) SAVF(QGPL/"+savf+") TGTRLS("+targetRelease+") DTACPR(*YES)",getCmd());
        }
    }
    /**
     * Same sequence as SavLibAction but saves a single object from libName into the save file.
     */
    class SavObjAction extends ProgrImpAction{

        private final String savf;
        private final String libName;
        private final String targetRelease;
        private String obj;

        public SavObjAction(String obj, String libName, String savfName) {
            this("SAVOBJ "+obj+"/"+libName,obj,libName,savfName,"V5R1M0");
        }
        public SavObjAction(String obj, String libName, String savfName, String targetRelease) {
            this("SAVOBJ "+obj+"/"+libName,obj,libName,savfName, targetRelease);
        }
        public SavObjAction(String description, String obj, String libName, String savfName, String targetRelease) {
            super(description);
            this.savf=savfName;
            this.libName=libName;
            this.targetRelease=targetRelease;
            this.obj=obj;
        }
        @Override
        public boolean runInternalAction() {
            esegui("DLTF QGPL/"+savf,getCmd());
            esegui("CRTSAVF QGPL/"+savf,getCmd());
            return esegui("SAVOBJ OBJ("+obj+") LIB("+libName+") DEV(*SAVF) SAVF(QGPL/"+savf+") TGTRLS("+targetRelease+") DTACPR(*YES)",getCmd());
        }
    }
    /**
     * Downloads QGPL/<savf> from a host into the installer's resources_installer/rpg folder. The
     * one-argument form uses the second host's fields from the enclosing job.
     */
    class GetFtpAction extends ProgrImpAction{

        private final String savf;
        private String _system;
        private String _userName;
        private String _password;

        public GetFtpAction(String savfName) {
            this("FTP GET "+savfName,savfName,system,userName,password);
        }
        
        public GetFtpAction(String savfName, String system, String userName, String password) {
            this("FTP GET "+savfName,savfName,system,userName,password);
        }

        public GetFtpAction(String description, String savfName, String system, String userName, String password) {
            super(description);
            this.savf=savfName;
            this._system=system;
            this._userName=userName;
            this._password=password;
        }
        @Override
        public boolean runInternalAction() throws Exception {
            String projectPath = System.getProperty("user.dir");
            String myPath = Paths.get(projectPath).getParent().resolve(ImpacchettaJob.ADEX_INSTALLER + "//" + "resources_installer//rpg//"+savf).toString();
            // The old local copy is removed first, so a failed transfer leaves no stale file
            // behind.
            Files.deleteIfExists(Paths.get(myPath));
            ftpTransfer(_system,_userName,_password,"QGPL/"+savf,myPath);
            // Success is reported whenever no exception escapes ftpTransfer.
            return true;
        }
    }
    
}
