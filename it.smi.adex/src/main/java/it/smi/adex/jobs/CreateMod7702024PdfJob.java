/*
 * Reuses the CreateMod7702022PdfJob generation with the 2024 template and report files.
 */
package it.smi.adex.jobs;

public class CreateMod7702024PdfJob extends CreateMod7702022PdfJob {

	
	public CreateMod7702024PdfJob(String name, String year, String orse,
			String type, String prog, String cdFisc, String denom, boolean draft) {
		super (name, year, orse, type, prog, cdFisc, denom, draft);
		// Assigned after super returns, so these paths and the pages B 2, D 23, I 30 and J 21 are
		// the values in place afterwards.
		template_path = "report/770_2024_mod.pdf";
		reportb_path = "report/770-2024-B-pag2.prpt";
		reportd_path = "report/770-2024-D-pag23.prpt";
		reporti_path = "report/770-2024-I-pag30.prpt";
		reportj_path = "report/770-2024-J-pag21.prpt";
		pdfPageB = 2;
		pdfPageD = 23;
		pdfPageI = 30;
		pdfPageJ = 21;
	}	

}
