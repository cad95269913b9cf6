package it.smi.adex.jobs;

/**
 * Each pdfPage value is the first of a pair of template pages. Odd report pages are laid over that
 * page and even ones over the next, so D uses template pages 23 and 24.
 */
public class CreateMod7702025PdfJob extends CreateMod7702022PdfJob {
    

    public CreateMod7702025PdfJob(String name, String year, String orse, String type, String prog, String cdFisc, String denom, boolean draft) {
        super(name, year, orse, type, prog, cdFisc, denom, draft);
        
        template_path = "report/770_2025_mod.pdf";
        reportb_path = "report/770-2025-B-pag2.prpt";
        reportd_path = "report/770-2025-D-pag23.prpt";
        reporti_path = "report/770-2025-I-pag30.prpt";
        reportj_path = "report/770-2025-J-pag21.prpt";
        
        pdfPageB = 2;
        pdfPageD = 23;
        pdfPageI = 30;
        pdfPageJ = 21;
    }
    
}
