/*
 * Tests CreateXmlVatDeclarationIT, which writes the periodic VAT settlement file for the confirmed
 * months (STATO 'C') of CGLQT00F, and the dialogs around it. Each test signs on, points LINPATHIT
 * at a temporary folder, reloads the settings and replaces the firm data in ABFIS00F and CGLQS00F.
 * The first test chains progCreaXml, createXml, the control through the server started by
 * ADEServer, and the list of sent files. It then checks the schema, the contents and the rows'
 * module numbers and status. The second passes ids out of month order, and the third drives the
 * creation dialog with a timer that confirms the frontispiece.
 */
package it.smi.adex.itvatdeclaration.xml;

import static it.smi.adex.HostTestSupport.exec;
import static it.smi.adex.HostTestSupport.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import it.smi.adex.HostTestSupport;
import it.smi.adex.Messages;
import it.smi.adex.UiTestSupport;
import it.smi.adex.utils.ADEControlProceduresUtil;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.adex.utils.itVatDeclaration.ITVatDeclarationUtils;
import it.smi.adex.views.itVatDeclaration.ITVatDeclarationCreateXmlDialog;
import it.smi.adex.views.itVatDeclaration.ItSelectXmlFileDialog;
import it.smi.adex.views.itVatDeclaration.ItVatDeclarationFrontespizioDialog;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.nebula.widgets.formattedtext.FormattedText;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

import stubs.ade.ADEServer;

public class CreateXmlVatDeclarationITTest {

	@Test
	public void writesOneModulePerConfirmedMonthAndStoresTheSupplyTheControlPasses() throws Exception {
		HostTestSupport.signOn();
		File dir = Files.createTempDirectory("lipe").toFile();
		// Output goes to a temporary folder; refreshSettings makes createXml see the new path.
		exec("UPDATE {FTPSET55F} SET LINPATHIT = ? WHERE CDDITTA = ?", dir.getPath(), SettingsUtils.getSelectedFirm());
		SettingsUtils.getInstance().refreshSettings();
		// Deleting first leaves exactly one firm row for the XML to read.
		exec("DELETE FROM {ABFIS00F}");
		exec("INSERT INTO {ABFIS00F} (PIVAFI, CDFIFI, CDFRFI, CDCRFI) VALUES ('1234567890', '01234567890', 'RSSMRA80A01H501U', 1)");
		exec("DELETE FROM {CGLQS00F}");
		// The intermediary's tax code, expected as CFIntermediario.
		exec("INSERT INTO {CGLQS00F} (CFINTE, DTIMP, IMPPRE, FORFIR, RICHDTIMP) VALUES ('VRDLGU70B02F205X', 0, 1, 1, 1)");
		// January is active and February passive. 1000.5 must come out as "1000,50": comma
		// decimal, two decimals.
		exec("INSERT INTO {CGLQT00F} (PROGID, ANNO, MESE, TRIMESTRE, STATO, VP2OATT, VP4IVESIG, VP6IVDOVP, VP14IVVERP) VALUES (901, 2024, 1, 0, 'C', 1000.5, 220.11, 220.11, 220.11)");
		exec("INSERT INTO {CGLQT00F} (PROGID, ANNO, MESE, TRIMESTRE, STATO, VP3OPASS, VP5IVDETR, VP6IVDOVN, VP14IVVERN) VALUES (902, 2024, 2, 0, 'C', 500, 110, 110, 110)");

		BigDecimal anno = new BigDecimal(2024), da = BigDecimal.ONE, a = new BigDecimal(2);
		// Finds the ids of the confirmed rows for year 2024, months 1 to 2.
		List<String> progid = ITVatDeclarationUtils.progCreaXml(da, a, BigDecimal.ZERO, anno);
		// The result is "progfile;path": parti[0] is expected in PROGFILE and parti[1] is the
		// written file. The date is passed as ddMMyyyy and appears unchanged as DataImpegno.
		String[] parti = CreateXmlVatDeclarationIT.createXml(progid, da, a, BigDecimal.ZERO, anno, "15032024").split(";");
		// the Agency's control (its stand-in) passes the file, which is then recorded as sent
		System.setProperty(ADEControlProceduresUtil.TABLE_PROPERTY, ADEServer.start().getURL());
		assertTrue(new ITVatDeclarationCreateXmlDialog(null).adeFileControl(parti[0], parti[1]));
		// The control leaves a .dcm file next to the XML, with the same base name.
		assertTrue(new File(parti[1].replace(".xml", ".dcm")).exists());
		// Images and header colours are prepared before a dialog opens, as in the third test.
		UiTestSupport.images();
		UiTestSupport.headerColours();
		ItSelectXmlFileDialog sent = new ItSelectXmlFileDialog(null) {
		};
		sent.setBlockOnOpen(false);
		sent.open();
		// The dialog lists one file: the one just recorded as sent.
		assertEquals(1, UiTestSupport.find(sent.getShell(), Grid.class, null).getItemCount());
		sent.close();

		File xml = new File(parti[1]);
		// Validation runs against the 2018 IVP schema on the classpath.
		SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(getClass().getResource("/resources/ItVatDeclaration/fornituraIvp_2018_v1.xsd"))
				.newValidator().validate(new StreamSource(xml));
		String text = new String(Files.readAllBytes(xml.toPath()));
		// Amounts use a comma and two decimals: 110 becomes "110,00".
		for (String s : new String[] { "<iv:PartitaIVA>01234567890</iv:PartitaIVA>", "<iv:CFIntermediario>VRDLGU70B02F205X</iv:CFIntermediario>",
				"<iv:DataImpegno>15032024</iv:DataImpegno>", "<iv:TotaleOperazioniAttive>1000,50</iv:TotaleOperazioniAttive>",
				"<iv:ImportoDaVersare>220,11</iv:ImportoDaVersare>", "<iv:Mese>2</iv:Mese>", "<iv:IvaCredito>110,00</iv:IvaCredito>" })
			assertTrue(s, text.contains(s));
		// Ordered by id: January's row gets module 1 and February's module 2, and both are marked
		// 'I' with the file recorded.
		List<Object[]> r = rows("SELECT NMODULO, STATO, PROGFILE, NOMEFILE FROM {CGLQT00F} WHERE PROGID IN (901, 902) ORDER BY PROGID");
		assertEquals("1", r.get(0)[0].toString().trim());
		assertEquals("2", r.get(1)[0].toString().trim());
		assertEquals("I", r.get(1)[1].toString().trim());
		assertEquals(parti[0], r.get(0)[2].toString());
		assertEquals(xml.getName(), r.get(1)[3].toString().trim());
	}

	/** The ids come in another order than the XML's (by month): each row keeps the module number it has in the XML. */
	@Test
	public void moduleNumbersFollowTheXmlWhenTheIdsComeInAnotherOrder() throws Exception {
		HostTestSupport.signOn();
		exec("UPDATE {FTPSET55F} SET LINPATHIT = ? WHERE CDDITTA = ?", Files.createTempDirectory("lipe").toFile().getPath(), SettingsUtils.getSelectedFirm());
		SettingsUtils.getInstance().refreshSettings();
		exec("DELETE FROM {ABFIS00F}");
		exec("INSERT INTO {ABFIS00F} (PIVAFI, CDFIFI, CDFRFI, CDCRFI) VALUES ('1234567890', '01234567890', 'RSSMRA80A01H501U', 1)");
		exec("DELETE FROM {CGLQS00F}");
		exec("INSERT INTO {CGLQS00F} (CFINTE, DTIMP, IMPPRE, FORFIR, RICHDTIMP) VALUES ('VRDLGU70B02F205X', 0, 1, 1, 1)");
		exec("INSERT INTO {CGLQT00F} (PROGID, ANNO, MESE, TRIMESTRE, STATO, VP2OATT, VP4IVESIG, VP6IVDOVP, VP14IVVERP) VALUES (911, 2024, 1, 0, 'C', 1000, 220, 220, 220)");
		exec("INSERT INTO {CGLQT00F} (PROGID, ANNO, MESE, TRIMESTRE, STATO, VP3OPASS, VP5IVDETR, VP6IVDOVN, VP14IVVERN) VALUES (912, 2024, 2, 0, 'C', 500, 110, 110, 110)");
		// The ids come in reverse order: 912 (February) before 911 (January).
		String file = CreateXmlVatDeclarationIT.createXml(Arrays.asList("912", "911"), BigDecimal.ONE, new BigDecimal(2), BigDecimal.ZERO, new BigDecimal(2024), "15032024").split(";")[1];
		// All whitespace is stripped, which is harmless because the checked values contain none.
		String text = new String(Files.readAllBytes(new File(file).toPath())).replaceAll("\\s", "");
		assertTrue(text, text.contains("<iv:NumeroModulo>1</iv:NumeroModulo><iv:Mese>1</iv:Mese>"));
		List<Object[]> r = rows("SELECT NMODULO FROM {CGLQT00F} WHERE PROGID IN (911, 912) ORDER BY PROGID");
		// The rows are deleted before the assertion, so a failing check still leaves CGLQT00F
		// without them.
		exec("DELETE FROM {CGLQT00F} WHERE PROGID IN (911, 912)");
		assertEquals("1|2", r.get(0)[0].toString().trim() + "|" + r.get(1)[0].toString().trim());
	}

	/** Months 1 to 2 of 2023 with only February confirmed: January gives no XML, and the dialog reports that though February's XML passes the control. */
	@Test
	public void aMonthWithoutXmlIsReportedWhenALaterMonthSucceeds() throws Exception {
		HostTestSupport.signOn();
		UiTestSupport.images();
		UiTestSupport.headerColours();
		exec("UPDATE {FTPSET55F} SET LINPATHIT = ? WHERE CDDITTA = ?", Files.createTempDirectory("lipe").toFile().getPath(), SettingsUtils.getSelectedFirm());
		SettingsUtils.getInstance().refreshSettings();
		exec("DELETE FROM {ABFIS00F}");
		exec("INSERT INTO {ABFIS00F} (PIVAFI, CDFIFI, CDFRFI, CDCRFI) VALUES ('1234567890', '01234567890', 'RSSMRA80A01H501U', 1)");
		// No intermediary row is left, and only February 2023 is confirmed.
		exec("DELETE FROM {CGLQS00F}");
		exec("INSERT INTO {CGLQT00F} (PROGID, ANNO, MESE, TRIMESTRE, STATO, VP3OPASS, VP5IVDETR, VP6IVDOVN, VP14IVVERN) VALUES (921, 2023, 2, 0, 'C', 500, 110, 110, 110)");
		System.setProperty(ADEControlProceduresUtil.TABLE_PROPERTY, ADEServer.start().getURL());
		Display display = Display.getDefault();
		Shell shell = new Shell(display);
		List<String> messages = new ArrayList<>();
		// The last message recorded here is asserted at the end.
		UiTestSupport.closeDialogs(shell, messages);
		// The timer presses OK on any frontispiece dialog, found by its shell data, and re-arms
		// every 100 ms.
		display.timerExec(100, new Runnable() { // confirms the frontispiece
			@Override
			public void run() {
				// Once the shell is disposed the timer does not re-arm, which ends the loop.
				if (shell.isDisposed())
					return;
				for (Shell s : display.getShells())
					if (s.getData() instanceof ItVatDeclarationFrontespizioDialog)
						UiTestSupport.press(s, IDialogConstants.OK_ID);
				display.timerExec(100, this);
			}
		});
		try {
			ITVatDeclarationCreateXmlDialog d = new ITVatDeclarationCreateXmlDialog(shell);
			d.setBlockOnOpen(false);
			d.open();
			((FormattedText) UiTestSupport.field(d, "year")).setValue(2023);
			((FormattedText) UiTestSupport.field(d, "monthFrom")).setValue(1);
			((FormattedText) UiTestSupport.field(d, "monthTo")).setValue(2);
			// Pressing OK runs the creation for months 1 to 2 while the timer confirms the
			// frontispiece.
			UiTestSupport.press(d.getShell(), IDialogConstants.OK_ID);
		} finally {
			// Disposing the shell also stops the timer at its next run.
			shell.dispose();
		}
		// February's XML passed the control, so its row is marked 'I'.
		assertEquals("I", rows("SELECT STATO FROM {CGLQT00F} WHERE PROGID = 921").get(0)[0].toString().trim());
		// The last message must contain the XML creation error, raised because January produced no
		// file.
		assertTrue(messages.toString(), messages.get(messages.size() - 1).contains(Messages.gberrorecreazionexml));
	}
}
