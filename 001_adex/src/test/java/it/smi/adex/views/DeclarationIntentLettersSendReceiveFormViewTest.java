package it.smi.adex.views;

import static it.smi.adex.HostTestSupport.exec;
import static it.smi.adex.HostTestSupport.rows;
import static it.smi.adex.UiTestSupport.call;
import static it.smi.adex.UiTestSupport.field;
import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.Map;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

import it.smi.adex.HostTestSupport;
import it.smi.adex.UiTestSupport;

/** J46: review and edit of a sent intent letter in its form view. */
public class DeclarationIntentLettersSendReceiveFormViewTest {

	/** A letter in state E, its other columns left at their defaults, is loaded, its description edited and saved as the Save action does; the other letter stays as it was. */
	@Test
	public void savesEditedLetter() throws Exception {
		HostTestSupport.signOn();
		UiTestSupport.images();
		exec("INSERT INTO {CGI15B0F} (LTRTBB, NPROBB, STATBB, DSARBB, IM01BB) VALUES ('L4601', 1, 'E', 'Prima', 1000), ('L4601', 2, 'E', 'Seconda', 500)");
		Shell shell = new Shell(Display.getDefault());
		DeclarationIntentLettersSendReceiveFormView view = new DeclarationIntentLettersSendReceiveFormView();
		UiTestSupport.site(view);
		call(view, "setValLoadData", "L4601", new BigDecimal(1));
		try {
			view.createPartControl(shell);
		} catch (IllegalStateException e) { // the Save action's icon needs the workbench: the rest of the steps follow
		}
		call(view, "loadWidgets", shell.getChildren()[0]);
		call(view, "loadData");
		Text description = (Text) field(view, "DSARBBText");
		assertEquals("Prima", description.getText());
		description.setText("Prima rivista");
		call(view, "videoToDbExchange");
		view.doSave(null);
		((Map<?, ?>) field(view, "updatedValueMap")).clear();
		call(view, "loadData");
		assertEquals("Prima rivista", description.getText());
		assertEquals("[1 Prima rivista S, 2 Seconda ]", rows("SELECT NPROBB, TRIM(DSARBB), TRIM(MANUBB) FROM {CGI15B0F} WHERE LTRTBB = 'L4601' ORDER BY NPROBB")
				.stream().map(HostTestSupport::line).toList().toString());
		shell.dispose();
	}
}
