/*
 * Builds the 770 PDF for one return, keyed by year, orse, type and prog and optionally narrowed to
 * one cdFisc. Two Pentaho reports are rendered into memory: section B from one table and section D
 * from another, with D's detail rows flattened into one row per module. Each rendered page is
 * stamped over the matching page of the PDF form template, with a draft watermark on top when
 * asked. Template page 1 is then prepended as a cover, and the B pages, plus the D pages for years
 * before 2017, are concatenated into a temp file. Subclasses replace the constructor's paths and
 * page numbers and can append pages through beforeCloseDocument. The finished file is then either
 * opened or only copied to the 770 directory, depending on a preference.
 */
package it.smi.adex.jobs;

import com.lowagie.text.Document;
import com.lowagie.text.pdf.PdfCopy;
import com.lowagie.text.pdf.PdfImportedPage;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;

import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.adex.utils.mod770.Mod770Utils;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.Normalizer;
import java.util.ArrayList;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.ui.preferences.ScopedPreferenceStore;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;
import org.pentaho.reporting.engine.classic.core.ClassicEngineBoot;
import org.pentaho.reporting.engine.classic.core.MasterReport;
import org.pentaho.reporting.engine.classic.core.TableDataFactory;

public class CreateMod770PdfJob extends CreatePdfJob {
    /**
     * Logical file names, turned into library-qualified table names by SqlLibrary when the queries
     * are built.
     */
    private static final String FILE_770_RECORD_B ="C770B16F";
    private static final String FILE_770_RECORD_D ="C770D16F";
    /**
     * Page 1 of this PDF is stamped over every output page when draft is true.
     */
    protected static final String DRAFT_PATH = "report/bozza.pdf";

    /**
     * The constructor sets these paths inside this plugin bundle; subclasses overwrite them after
     * calling super().
     */
    protected String template_path = null;
    protected String reportb_path = null;
    protected String reportd_path = null;
    protected final String year;
    protected final String type;
    protected final String prog;
    protected final String cdFisc;
    private final String denom;
    private final String version;
    private final boolean draft;
    /**
     * 1-based template pages: odd output pages of a section sit on this page and even ones on the
     * page after it.
     */
    protected int pdfPageB;
    protected int pdfPageD;
    protected String orse;
    private static final String Ordinario="O";

    /**
     * orse must not be null, since equals is called on it. "O" selects the ordinary 2016 layout (D
     * on template page 20); any other value selects the other layout (D on page 3).
     */
    public CreateMod770PdfJob(String name, String year, String orse, String type, String prog, String cdFisc, String denom, boolean draft) {
        super(name);
        this.year = year;
        this.type = type;
        this.prog = prog;
        this.orse = orse;
        this.cdFisc = cdFisc; 
        this.denom = denom;
        this.draft = draft;
        this.version = Mod770Utils.getVersion(this.year);
        if (this.orse.equals(Ordinario)) {
            this.template_path = "report/770ord_mod_2016.pdf";
            this.reportb_path = "report/770b-2016-pag2O.prpt";
            reportd_path = "report/770d-2016-pag20O.prpt";
            pdfPageB = 2;
            pdfPageD = 20;
        } else {
            this.template_path = "report/770s_mod_2016.pdf";
            this.reportb_path = "report/770b-2016-pag2S.prpt";
            reportd_path = "report/770d-2016-pag3S.prpt";
            pdfPageB = 2;
            pdfPageD = 3;
        }

    }
    
    protected IStatus run(IProgressMonitor monitor) {
        try {
            monitor.beginTask("Creazione pdf...", IProgressMonitor.UNKNOWN);

            if (monitor.isCanceled())
              return Status.CANCEL_STATUS;
            
            // The Pentaho engine has to be booted before readReport parses the .prpt files below.
            ClassicEngineBoot.getInstance().start();
            // Created on first use; the result of mkdirs is not checked.
            File dir= new File(SettingsUtils.getInstance().getMod770DirectoryPath());
            if (!dir.exists()) {
                dir.mkdirs();
            }
            MasterReport report_b = null;
            MasterReport report_d = null;
            ByteArrayOutputStream breportos = null;
            ByteArrayOutputStream dreportos = null;
            byte[] breportBytes = null;
            byte[] dreportBytes = null;

            Bundle bundle = FrameworkUtil.getBundle(CreateMod770PdfJob.class);
            // Any failure from here on is printed by the outer catch, and run returns an error
            // status.
            URL fileURL = FileLocator.resolve(bundle.getEntry(reportd_path));
            java.io.File reportFile = SettingsUtils.getFile(fileURL);
            try (FileInputStream stream = new FileInputStream(reportFile)) {
                report_d = readReport(stream);
            }

            fileURL = FileLocator.resolve(bundle.getEntry(reportb_path));
            reportFile = SettingsUtils.getFile(fileURL);
            try (FileInputStream stream = new FileInputStream(reportFile)) {
                report_b = readReport(stream);
            }


            {
                // The table name goes in through String.format because identifiers cannot be
                // bound; the four key values are bound as parameters.
                try (PreparedStatement ps = StatementFactory.newReadOnlyStreamStatement(String.format(
                           "select b.* from %1$s b where b.anfobb = ? and b.orsebb = ? and b.nufobb = ? and b.tpinbb = ?",
                           SqlLibrary.getInstance().getFileLibraryName(FILE_770_RECORD_B)))){
                    ps.setString(1, year);
                    ps.setString(2, orse);
                    ps.setString(3, prog);
                    ps.setString(4, type);
                       
                    ResultSet rs = ps.executeQuery();
                
                    MyTableModel dd = new MyTableModel(rs);
                    
                    TableDataFactory tdf = new TableDataFactory("default", dd);
                    
                    report_b.setDataFactory(tdf);

                    breportos = new ByteArrayOutputStream();
                    monitor.subTask("Report B");
                    // doTheWork closes breportos, but closing a ByteArrayOutputStream has no
                    // effect, so toByteArray still returns the rendered PDF.
                    doTheWork (report_b, null, monitor, breportos);
                    
                    breportBytes = breportos.toByteArray();
                 }
            }

        // progressivi modulo (PRMODD) dei record D
        ArrayList<Integer> prcedds = new ArrayList<Integer>();
        
        String dfs = SqlLibrary.getInstance().getFileLibraryName(FILE_770_RECORD_D);
        // The optional cfpcdd placeholder must stay fifth, because bindRecordDParameters binds
        // cdFisc at index 5 only when it is non-null. Rows marked X or Y in manudd are left out.
        String dsql = String.format("select distinct d.anfodd, d.orsedd, d.nufodd, d.tpindd, d.CDFIDD, d.PRMODD, d.CFSODD, d.EVECDD from %1$s d where anfodd = ? and orsedd = ? and nufodd = ? and tpindd = ? "
                + (cdFisc == null ? "" :  "and cfpcdd = ?")
                 + " and manudd <> 'X' and manudd <> 'Y'"
                , dfs);
        
        StringBuilder fieldD = new StringBuilder();
        StringBuilder joinD = new StringBuilder();
        // Adds one left join per value 2..13 of prstdd, matched on the module keys, so the 12
        // detail rows of a module become columns suffixed with the number. For i = 2 this yields
        // "coalesce(d2.PERIDD, 0) as PERIDD2, …" and a join on "d2.prstdd=2". Missing rows give 0
        // or blanks, and a comma separates groups only from i = 3 on.
        for (int i = 2; i <= 13; i++) {
            if (i > 2)
                fieldD.append(",");
            String prefix = "d" + i;
            fieldD.append("coalesce("+prefix+".PERIDD, 0) as PERIDD"+i+", ")
            .append("coalesce("+prefix+".RIOPDD, 0) as RIOPDD"+i+", ")
            .append("coalesce("+prefix+".CRECDD, 0) as CRECDD"+i+", ")
            .append("coalesce("+prefix+".RNV1DD, 0) as RNV1DD"+i+", ")
            .append("coalesce("+prefix+".VECCDD, 0) as VECCDD"+i+", ")
            .append("coalesce("+prefix+".RNV3DD, 0) as RNV3DD"+i+", ")
            .append("coalesce("+prefix+".IVERDD, 0) as IVERDD"+i+", ")
            .append("coalesce("+prefix+".INTEDD, 0) as INTEDD"+i+", ")
            .append("coalesce("+prefix+".RAVVDD, 0) as RAVVDD"+i+", ")
            .append("coalesce("+prefix+".NOTEDD, SPACE(15)) as NOTEDD"+i+", ")
            .append("coalesce("+prefix+".CTRIDD, SPACE(6)) as CTRIDD"+i+", ")
            .append("coalesce("+prefix+".TESODD, 0) as TESODD"+i+", ")
            .append("coalesce("+prefix+".DTVEDD, 0) as DTVEDD"+i);
            
            joinD.append(" Left join ")
            .append(dfs)
            .append(" as ")
            .append(prefix)
            .append(" on ")
            .append(" d0.ANFODD = " ).append(prefix).append(".ANFODD ")	
            .append(" and " ).append("d0.ORSEDD=").append(prefix).append(".ORSEDD")	
            .append(" and " ).append("d0.PRMODD=").append(prefix).append(".PRMODD ")	
            .append(" and " ).append("d0.TPINDD=").append(prefix).append(".TPINDD ")	
            .append(" and " ).append("d0.NUFODD=").append(prefix).append(".NUFODD ")
            .append(" and ").append(prefix).append(".MANUDD <> 'X' and ").append(prefix).append(".MANUDD <> 'Y'")
            .append(" and ").append(prefix).append(".prstdd=" + i);
        }
        
        // The distinct key query becomes the derived table d0, and the result is ordered by module
        // number, which is the order prcedds is filled in.
        dsql = new StringBuilder("select d0.*,")
                .append(fieldD.toString())
                .append(" from (")
                .append(dsql)
                .append(") as d0")
                .append(joinD.toString())
                .append(" order by prmodd").toString();
        
        // The same query runs twice: this pass only reads PRMODD of each row, in order, into
        // prcedds, and the next run gives the report model a fresh result set.
        try (    PreparedStatement ps = StatementFactory.newReadOnlyStreamStatement(dsql);){
            bindRecordDParameters(ps);
            ResultSet rs = ps.executeQuery();
            int prmodd = rs.findColumn("PRMODD");
            while(rs.next()) {
                prcedds.add(rs.getBigDecimal(prmodd).intValue());    
             }    
        }

        try (PreparedStatement ps = StatementFactory.newReadOnlyStreamStatement(dsql)) {
            bindRecordDParameters(ps);
            ResultSet rs = ps.executeQuery();

            MyTableModel dd = new MyTableModel(rs);

            TableDataFactory tdf = new TableDataFactory("default", dd);

            report_d.setDataFactory(tdf);

            dreportos = new ByteArrayOutputStream();
            monitor.subTask("Report D");
            doTheWork (report_d, null, monitor, dreportos);

            dreportBytes = dreportos.toByteArray();
        }

        // Without cdFisc the file is named after the year. Otherwise the name comes from denom:
        // each run of non-word characters becomes one underscore, and the result is cut to 32
        // characters, e.g. "Alfa & Beta S.p.A." gives "Alfa_Beta_S_p_A_".
        String fileId;
        if (cdFisc == null) {
            fileId = year;
        } else {
            // The normalize call stops composite characters from being dropped completely 
            fileId = Normalizer.normalize(denom, Normalizer.Form.NFD).replaceAll("[\\W\\s]+", "_");
            if (fileId.length() > 32)
                fileId = fileId.substring(0, 32);
        }
        
        // createTempFile adds a unique part to the name; that same name is reused when the file is
        // copied into the 770 directory.
        File tempOut = File.createTempFile("M770_" + fileId + "_", ".pdf");
        try (FileOutputStream fos = new FileOutputStream(tempOut)) {

        PdfReader dreader = new PdfReader(dreportBytes);
        PdfReader breader = new PdfReader(breportBytes);
        
        URL templateUrl = FileLocator.resolve(FrameworkUtil.getBundle(CreateMod770PdfJob.class).getEntry(template_path));
        java.io.File templateFile = SettingsUtils.getFile(templateUrl);
        try (FileInputStream fis = new FileInputStream(templateFile)) {
        PdfReader template = new PdfReader(fis);

        // The draft stream is opened only when draft is true. Try-with-resources below accepts a
        // null resource and skips closing it.
        FileInputStream draftTemplateIs = null;
        PdfReader draftTemplate = null;
        if (draft) {
            URL draftUrl = FileLocator.resolve(FrameworkUtil.getBundle(CreateMod770PdfJob.class).getEntry(DRAFT_PATH));
            java.io.File draftFile = SettingsUtils.getFile(draftUrl);
            draftTemplateIs = new FileInputStream(draftFile);
            draftTemplate = new PdfReader(draftTemplateIs);
        }
        try (FileInputStream draftIs = draftTemplateIs) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Example with pdfPageB = 2: report pages 1, 2 and 3 are laid on template pages 2, 3 and
        // 2. The template goes under the content and the watermark over it.
        PdfStamper stamper = new PdfStamper(breader, out);
        for (int i = 1; i <= breader.getNumberOfPages(); i++) {
            // se la pagina è pari devo stampare la pagina 3 invece della 2
            stamper.getUnderContent(i).addTemplate(stamper.getImportedPage(template, ((i % 2 == 0) ? pdfPageB + 1 : pdfPageB)), 0, 0);
            if (draft)
                stamper.getOverContent(i).addTemplate(stamper.getImportedPage(draftTemplate, 1), 0, 0);
        }
        // The cover is inserted only after the loop, so that i above numbers report pages only.
        // The new page 1 takes the size of template page 1 and shows that page.
        PdfImportedPage page = stamper.getImportedPage(template, 1);
        stamper.insertPage(1, page.getBoundingBox());
        stamper.getUnderContent(1).addTemplate(page, 0, 0);
        
        stamper.close();
        breader.close();
        
        // The stamped B bytes are read back, because PdfCopy below needs a reader over the
        // finished pages.
        breader = new PdfReader(out.toByteArray());
        out = new ByteArrayOutputStream();
        // Section D is stamped the same way, alternating between pdfPageD and pdfPageD + 1.
        stamper = new PdfStamper(dreader, out);
        for (int i = 1; i <= dreader.getNumberOfPages(); i++) {
            // se la pagina è pari devo stampare la pagina successiva del modello
            stamper.getUnderContent(i).addTemplate(stamper.getImportedPage(template, ((i % 2 == 0) ? pdfPageD + 1 : pdfPageD)), 0, 0);
            if (draft)
                stamper.getOverContent(i).addTemplate(stamper.getImportedPage(draftTemplate, 1), 0, 0);
        }
        stamper.close();
        
        dreader.close();
        dreader = new PdfReader(out.toByteArray());
        out = new ByteArrayOutputStream();
        
        // Both streams are closed again when their try blocks end, which the Closeable contract
        // allows.
        if (draft) 
            draftTemplateIs.close();
        fis.close();
        
        // The output page size comes from the first stamped D page, and PdfCopy writes straight
        // into the temp file.
        Document document = new Document(dreader.getPageSize(1));
        PdfCopy copy = new PdfCopy(document, fos);
        document.open();
        
        for (int b = 1; b <= breader.getNumberOfPages(); b++) {
            copy.addPage(copy.getImportedPage(breader, b));
        }
        copy.freeReader(breader);
        // year must be numeric, or BigDecimal throws and run returns an error status. From 2017
        // on, the D pages are not copied here; they are left to beforeCloseDocument.
        BigDecimal anno = new BigDecimal(year);
        if (anno.compareTo(new BigDecimal(2017)) < 0) {
            // The loop condition also checks prcedds, so when no D module was found no D page is
            // added, even though the report produced pages.
            for (int d = 1; !prcedds.isEmpty() && d <= dreader.getNumberOfPages(); d++) {
                copy.addPage(copy.getImportedPage(dreader, d));
            }
            copy.freeReader(dreader);
        }
        
        // Runs after the B pages and, for years before 2017, the D pages are added, and before the
        // document is closed. It gets the D reader and the module numbers in order.
        beforeCloseDocument(copy, draft, dreader, prcedds);
        
        document.close();
        fos.close();
        }
        }
        }
        
        // With afterPdfCreate at 0, which is also the store's default for an unset int, the file
        // is copied to the 770 directory and opened. Any other value only copies it, replacing a
        // file of the same name.
        ScopedPreferenceStore store = new ScopedPreferenceStore(InstanceScope.INSTANCE, "it.smi.adex");
        int i = store.getInt("afterPdfCreate");
        
        if (i == 0)
            launchFileProgram(SettingsUtils.getInstance().getMod770DirectoryPath(), tempOut);
        else {
            Path sorgente = Paths.get(tempOut.getPath());
            String s = SettingsUtils.getInstance().getMod770DirectoryPath() + File.separator + sorgente.getFileName();
            Path destinazione = Paths.get(s);
            Files.copy(sorgente, destinazione, StandardCopyOption.REPLACE_EXISTING);
        }

    } catch(Throwable t) {
        t.printStackTrace();
        return new Status(IStatus.ERROR, FrameworkUtil.getBundle(CreateMod770PdfJob.class).getSymbolicName(), "Errore nella creazione del pdf", t);
    }
        return Status.OK_STATUS;
    }

    /**
     * Default hook that adds nothing. Subclasses override it to append pages to copy before the
     * document is closed.
     */
    protected void beforeCloseDocument(PdfCopy copy, boolean draft, PdfReader dreader, ArrayList<Integer> prcedds) throws Exception {
        
    }

    /**
     * Used by both runs of the D query. Parameter order matches the placeholders: year, orse,
     * prog, type, then cdFisc only when the query text includes the cfpcdd clause.
     */
    private void bindRecordDParameters(PreparedStatement ps) throws SQLException {
        ps.setString(1, year);
        ps.setString(2, orse);
        ps.setString(3, prog);
        ps.setString(4, type);
        if (cdFisc != null)
            ps.setString(5, cdFisc);
    }
    
    

}
