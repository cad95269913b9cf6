/*
 * Launches an external desktop program to show a file or directory, and runs each launch on a new
 * background thread so the caller returns at once. The program is chosen from whether the path is
 * a directory and from its extension. Both entry points check that the path exists and build a
 * command array. They give the child a small environment of DISPLAY, HOME and USER, plus a fixed
 * PATH in openFileWithXdgOpen, in place of the inherited one. They then wait briefly and log
 * whether the process is still running or ended with a non-zero code. Failures inside the thread
 * are logged rather than thrown.
 */
package it.smi.adex.views.itVatDeclaration;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.apache.log4j.Logger;

public class DockerFileOpener {
    private static final Logger log = Logger.getLogger(DockerFileOpener.class);
    
    /**
     * Apre cartelle/file in un thread separato con l'applicazione adatta al tipo
     */
    public static void open(final String path) {
        // This thread is not marked daemon, unlike the one in openFileWithXdgOpen, so a launch
        // still in its short wait can keep the JVM alive until it finishes.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    File fileToOpen = new File(path);
                    
                    if (!fileToOpen.exists()) {
                        log.error("Path does not exist: " + path);
                        return;
                    }
                    
                    String[] command;
                    
                    if (fileToOpen.isDirectory()) {
                        // Per le cartelle, usa un file manager
                        log.info("Opening directory: " + path);
                        
                        // Prova pcmanfm se disponibile, altrimenti firefox
                        if (commandExists("pcmanfm")) {
                            command = new String[] { "pcmanfm", path };
                        } else {
                            command = new String[] { "firefox", "--new-window", "file://" + path };
                        }
                    } else {
                        // Per i file, usa l'applicazione appropriata
                        String lowerPath = path.toLowerCase();
                        log.info("Opening file: " + path);
                        
                        // Suffixes are matched on the lower-cased path, so "REPORT.PDF" also goes
                        // to firefox. The checks run in order and the first match wins; any other
                        // suffix goes to xdg-open.
                        if (lowerPath.endsWith(".pdf")) {
                            command = new String[] { "firefox", "--new-window", path };
                        } else if (lowerPath.endsWith(".wri") || lowerPath.endsWith(".tom")) {
                            command = new String[] { "mousepad", path };
                        } else if (lowerPath.endsWith(".xml") || lowerPath.endsWith(".txt")) {
                            command = new String[] { "firefox", "--new-window", path };
                        } else if (lowerPath.endsWith(".xls") || lowerPath.endsWith(".xlsx") || lowerPath.endsWith(".ods")) {
                            command = new String[] { "gnumeric", path };
                        } else {
                            command = new String[] { "xdg-open", path };
                        }
                    }
                    
                    log.info("Executing: " + String.join(" ", command));
                    
                    // Configura l'environment per il display dell'host
                    String[] env = new String[] {
                        "DISPLAY=" + display(),
                        "HOME=" + System.getProperty("user.home"),
                        "USER=" + System.getProperty("user.name")
                    };
                    
                    // With an explicit env array the child receives only these variables instead
                    // of the JVM's environment; DISPLAY comes from display().
                    Process process = Runtime.getRuntime().exec(command, env);
                    
                    // Breve controllo che il processo sia partito
                    Thread.sleep(300);
                    // After the 300 ms sleep a live process counts as started. One that already
                    // exited with code 0 logs nothing here, e.g. a launcher that hands the file to
                    // an existing window and returns 0.
                    if (process.isAlive()) {
                        log.info("Application started successfully");
                    } else {
                        int exitCode = process.exitValue();
                        if (exitCode != 0) {
                            log.error("Application failed with exit code: " + exitCode);
                        }
                    }
                    
                } catch (Exception e) {
                    log.error("Error opening: " + path, e);
                }
            }
        }).start();
    }
    
    /**
     * Verifica se un comando esiste nel sistema
     */
    private static boolean commandExists(String command) {
        // The result depends on the exit status of "which": 0 means found. Any exception,
        // including "which" itself being absent, yields false, so open falls back to firefox for
        // directories.
        try {
            Process p = Runtime.getRuntime().exec(new String[] { "which", command });
            p.waitFor();
            return p.exitValue() == 0;
        } catch (Exception e) {
            return false;
        }
    }
    
    /**
     * The DISPLAY passed to the launched programs: the inherited one, or ":1" when unset.
     */
    private static String display() {
        return System.getenv("DISPLAY") != null ? System.getenv("DISPLAY") : ":1";
    }
    
    /**
     * Metodo alternativo per aprire un singolo file
     */
    public static void openFileWithXdgOpen(final String filePath) {
        // Logged on the caller's thread, before the opener thread starts.
        log.info("Opening file directly: " + filePath);
        
        Thread opener = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    File file = new File(filePath);
                    if (!file.exists()) {
                        log.error("File does not exist: " + filePath);
                        return;
                    }
                    
                    String[] cmd;
                    // lastIndexOf scans the whole path. "/tmp/a.XML" gives ".xml", a path with no
                    // dot gives "", and "/tmp/dir.v2/file" gives ".v2/file"; the last two both
                    // fall to xdg-open.
                    int dotIndex = filePath.lastIndexOf(".");
                    String extension = dotIndex >= 0 ? filePath.substring(dotIndex).toLowerCase() : "";
                    
                    // Per i file di testo (XML e WRI), usa firefox
                    if (extension.equals(".xml") || extension.equals(".wri")) {
                        cmd = new String[] {"firefox", "--new-window", filePath};
                        log.info("Opening with firefox: " + filePath);
                    } else {
                        cmd = new String[] {"xdg-open", filePath};
                        log.info("Using xdg-open fallback: " + filePath);
                    }
                    
                    // Prepara l'environment per il display dell'host
                    String[] env = new String[] {
                        "DISPLAY=" + display(),
                        "HOME=" + System.getProperty("user.home"),
                        "USER=" + System.getProperty("user.name"),
                        "PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin"
                    };
                    
                    // As in open(), DISPLAY falls back to ":1" when unset, and PATH is replaced by this
                    // fixed list.
                    log.info("Executing: " + String.join(" ", cmd));
                    // The whole child environment, including HOME and USER, is written to the log.
                    log.info("Environment: " + String.join(", ", env));
                    
                    // Usa Runtime.exec() con environment personalizzato
                    Process process = Runtime.getRuntime().exec(cmd, env);
                    
                    log.info("Process started successfully");
                    
                    // Aspetta un po' per vedere se il processo parte
                    Thread.sleep(200);
                    // This wait is 200 ms, shorter than the 300 ms in open().
                    if (process.isAlive()) {
                        log.info("Application is running");
                    } else {
                        int exitCode = process.exitValue();
                        if (exitCode != 0) {
                            // Prova a leggere l'errore se c'è stato un problema
                            BufferedReader errorReader = new BufferedReader(
                                new InputStreamReader(process.getErrorStream()));
                            // Stderr is collected only when the process has already exited with a
                            // non-zero code. Its lines are joined with newlines into one error log
                            // entry.
                            StringBuilder errorOutput = new StringBuilder();
                            String line;
                            while ((line = errorReader.readLine()) != null) {
                                errorOutput.append(line).append("\n");
                            }
                            log.error("Application failed with exit code " + exitCode + ": " + errorOutput.toString());
                            errorReader.close();
                        }
                    }
                    
                } catch (Exception e) {
                    log.error("Exception opening file: " + filePath, e);
                }
            }
        });
        
        // As a daemon thread, a pending opener does not stop the JVM from exiting.
        opener.setDaemon(true);
        // The thread name carries the last path segment, e.g. "file-opener-report.xml", which
        // identifies the launch in thread dumps.
        opener.setName("file-opener-" + new File(filePath).getName());
        opener.start();
    }
    
 
}
