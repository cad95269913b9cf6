/*
 * Drives the login dialog without blocking it, after seeding two yard firms. It types host, user
 * and a wrong password and presses Login, then retries with the right password and picks the
 * second firm from the combo that appears. The static login status and the yard environment show
 * the outcome of each step.
 */
package it.smi.adex.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.junit.BeforeClass;
import org.junit.Test;

import it.smi.adex.HostTestSupport;
import it.smi.adex.cantieri.utils.YardEnvironment;
import it.smi.adex.entity.Firm;
import it.smi.adex.utils.adexutils.SettingsUtils;

public class LoginShellTest {

	@BeforeClass
	public static void yardHost() throws Exception {
		HostTestSupport.signOn();
		// Only the character after 472 blanks of record 4 is set; the rest of DATIPA stays blank.
		HostTestSupport.exec("UPDATE {ABAZI00F} SET DATIPA = SPACE(472) || 'S' WHERE NRRGPA = 4");
		HostTestSupport.exec("INSERT INTO {BDITT00F} (DICOD, DIRGS, DIGSI) VALUES ('01', 'Alfa', 'S'), ('02', 'Beta', 'P')");
	}

	@Test
	public void wrongPasswordIsRefusedThenTheYardFirmIsChosen() throws Exception {
		LoginShell login = new LoginShell(null);
		// Without this, open would block in the dialog's event loop and the test could not go on.
		login.setBlockOnOpen(false);
		login.open();
		List<Control> all = new ArrayList<>();
		collect(login.getShell(), all);
		List<Text> texts = new ArrayList<>();
		Combo firm = null;
		Button ok = null;
		// Texts are kept in tree order, which the indexes below rely on as host, user and
		// password; if there are several combos, the last one found is taken as the firm choice.
		for (Control c : all)
			if (c instanceof Text)
				texts.add((Text) c);
			else if (c instanceof Combo)
				firm = (Combo) c;
			else if (c instanceof Button && "Login".equals(((Button) c).getText()))
				ok = (Button) c;
		texts.get(0).setText("localhost");
		texts.get(1).setText("ADEXDEMO");
		texts.get(2).setText("wrong");
		ok.notifyListeners(SWT.Selection, null);
		assertEquals(1, LoginShell.returnedLoginStatus);
		// A refused login clears the password field.
		assertEquals("", texts.get(2).getText());

		texts.get(2).setText("demo");
		ok.notifyListeners(SWT.Selection, null);
		assertEquals("two yard firms: the login asks which", 1, LoginShell.returnedLoginStatus);
		assertTrue(firm.isVisible());
		assertEquals(2, firm.getItemCount());
		// Index 1 must map to firm '02', as the assertions below require.
		firm.select(1);
		ok.notifyListeners(SWT.Selection, null);
		assertEquals(0, LoginShell.returnedLoginStatus);
		assertEquals("02", YardEnvironment.getAzienda().trim());
		assertEquals(Firm.FirmType.SAP, YardEnvironment.getTipoAzienda());
		assertEquals("02", SettingsUtils.getSelectedFirm().trim());
	}

	/**
	 * Collects the control and all its descendants depth first, each parent before its children.
	 */
	private static void collect(Control c, List<Control> out) {
		out.add(c);
		if (c instanceof Composite)
			for (Control child : ((Composite) c).getChildren())
				collect(child, out);
	}
}
