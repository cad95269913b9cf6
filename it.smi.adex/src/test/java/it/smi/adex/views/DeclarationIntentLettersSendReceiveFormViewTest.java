package it.smi.adex.views;

import static it.smi.adex.HostTestSupport.exec;
import static it.smi.adex.HostTestSupport.rows;
import static it.smi.adex.UiTestSupport.call;
import static it.smi.adex.UiTestSupport.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Map;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.nebula.jface.gridviewer.GridTableViewer;
import org.eclipse.nebula.widgets.formattedtext.FormattedText;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.Before;
import org.junit.Test;

import it.smi.adex.Colors;
import it.smi.adex.HostTestSupport;
import it.smi.adex.UiTestSupport;

/** Review and edit of a sent intent letter in its form view, and the confirmation number from the list's popup. */
public class DeclarationIntentLettersSendReceiveFormViewTest {

	@Before
	public void signOn() throws Exception {
		HostTestSupport.signOn();
		UiTestSupport.images();
		UiTestSupport.headerColours();
		Colors.init(Display.getDefault());
	}

	/** Opens the form view on progressive 1 of the given letter and loads it. */
	private static DeclarationIntentLettersSendReceiveFormView openForm(Shell shell, String letter) throws Exception {
		DeclarationIntentLettersSendReceiveFormView view = new DeclarationIntentLettersSendReceiveFormView();
		UiTestSupport.site(view);
		call(view, "setValLoadData", letter, new BigDecimal(1));
		try {
			view.createPartControl(shell);
		} catch (IllegalStateException e) { // the Save action's icon needs the workbench: the rest of the steps follow
		}
		call(view, "loadWidgets", shell.getChildren()[0]);
		call(view, "setComboValue");
		call(view, "loadData");
		return view;
	}

	/**
	 * A letter in state E, its other columns left at their defaults, is loaded, its description edited, the
	 * supplementary declaration ticked with its 17-digit protocol and its amount given cents, and saved as the Save
	 * action does; the other letter stays as it was. Once sent (state I), the list's popup stores a 17-digit
	 * confirmation number for its supply.
	 */
	@Test
	public void savesEditedLetter() throws Exception {
		exec("INSERT INTO {CGI15B0F} (LTRTBB, NPROBB, STATBB, DSARBB, IM01BB) VALUES ('L4601', 1, 'E', 'Prima', 1000), ('L4601', 2, 'E', 'Seconda', 500)");
		Shell shell = new Shell(Display.getDefault());
		DeclarationIntentLettersSendReceiveFormView view = openForm(shell, "L4601");
		Text description = (Text) field(view, "DSARBBText");
		assertEquals("Prima", description.getText());
		description.setText("Prima rivista");
		((Button) field(view, "DIINBBText")).setSelection(true);
		FormattedText protocol = (FormattedText) field(view, "PRT1BBText");
		protocol.setValue(new BigDecimal("25031012345678901"));
		((FormattedText) field(view, "IM01BBText")).setValue(new BigDecimal("1234.56"));
		call(view, "videoToDbExchange");
		view.doSave(null);
		((Map<?, ?>) field(view, "updatedValueMap")).clear();
		call(view, "loadData");
		assertEquals("Prima rivista", description.getText());
		assertEquals(new BigDecimal("25031012345678901"), protocol.getValue());
		assertEquals("[1 Prima rivista S 1 25031012345678901 1234.56, 2 Seconda  0 0 500.00]",
				rows("SELECT NPROBB, TRIM(DSARBB), TRIM(MANUBB), DIINBB, PRT1BB, IM01BB FROM {CGI15B0F} WHERE LTRTBB = 'L4601' ORDER BY NPROBB")
						.stream().map(HostTestSupport::line).toList().toString());

		exec("UPDATE {CGI15B0F} SET STATBB = 'I', NUFOBB = 7 WHERE NPROBB = 1"); // sent: the text file gives it state I and its supply
		DeclarationIntentLettersSendReceiveView list = new DeclarationIntentLettersSendReceiveView();
		UiTestSupport.site(list);
		list.createPartControl(shell);
		Display.getDefault().timerExec(100, () -> {
			for (Shell s : Display.getDefault().getShells())
				if (s.getData() instanceof UpdateNrConf1Dialog) {
					UiTestSupport.find(s, Text.class, null).setText("25031012345678902");
					UiTestSupport.press(s, IDialogConstants.OK_ID);
				}
		});
		try {
			UiTestSupport.popup((GridTableViewer) field(list, "viewer"), "Aggiornamento Nr. conferma parte 1", 0);
		} catch (IllegalStateException e) { // the form's reload looks for it in the workbench
		}
		assertEquals("25031012345678902 C", HostTestSupport.line(rows("SELECT NUP1BB, STATBB FROM {CGI15B0F} WHERE NPROBB = 1").get(0)));
		shell.dispose();
	}

	/** A letter in state A whose operation amount the user clears is saved with amount 0 and back in state E. */
	@Test
	public void savesLetterWithClearedAmount() throws Exception {
		exec("INSERT INTO {CGI15B0F} (LTRTBB, NPROBB, STATBB, IM01BB) VALUES ('L4602', 1, 'A', 1000)");
		Shell shell = new Shell(Display.getDefault());
		DeclarationIntentLettersSendReceiveFormView view = openForm(shell, "L4602");
		((FormattedText) field(view, "IM01BBText")).getControl().setText("");
		call(view, "videoToDbExchange");
		view.doSave(null);
		assertEquals("0.00 E", HostTestSupport.line(rows("SELECT IM01BB, STATBB FROM {CGI15B0F} WHERE LTRTBB = 'L4602'").get(0)));
		shell.dispose();
	}

	/** A letter edited in its form and not saved makes the view dirty, so closing it asks to save, and the workbench's save writes it. */
	@Test
	public void letterEditedButNotSavedIsDirty() throws Exception {
		exec("INSERT INTO {CGI15B0F} (LTRTBB, NPROBB, STATBB, DSARBB, IM01BB, DIINBB, DTIMBB) VALUES ('L4603', 1, 'E', 'Prima', 1000, 1, 20240315)");
		Shell shell = new Shell(Display.getDefault());
		DeclarationIntentLettersSendReceiveFormView view = openForm(shell, "L4603");
		assertFalse(view.isDirty());
		((Text) field(view, "DSARBBText")).setText("Seconda");
		assertTrue(view.isDirty());
		view.doSave(null);
		assertEquals("Seconda", rows("SELECT TRIM(DSARBB) FROM {CGI15B0F} WHERE LTRTBB = 'L4603'").get(0)[0]);
		shell.dispose();
	}
}
