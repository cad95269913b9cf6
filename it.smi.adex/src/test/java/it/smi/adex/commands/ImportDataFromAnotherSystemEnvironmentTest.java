/*
 * Tests the import dialog that copies settings and mappings from another data library into the
 * current one. A class-level fake Workbench supplies the display and a window shell. The test
 * builds a second library, OLDDAT, holding the data to copy, opens the dialog without blocking,
 * presses its buttons and pumps the event loop until the dialog lists OLDDAT and later reports
 * completion, then checks the copied rows.
 */
package it.smi.adex.commands;

import static it.smi.adex.HostTestSupport.*;
import static it.smi.adex.UiTestSupport.*;
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.internal.Workbench;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import ibmi.Host;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.adex.installation.galileoversions.InstallerInterface.SystemCredential;
import it.smi.adex.views.ImportDataFromAnotherSystemEnvironmentParameterDialog;

/** Copy of settings and mappings from another data library into the current one, through the import dialog. */
public class ImportDataFromAnotherSystemEnvironmentTest {

	/**
	 * The Shell that the fake workbench window returns from getShell; the dialog opens on it.
	 */
	private static Shell window;

	/** The workbench the dialog takes its display and window from (it reads them when its class loads and when it copies). */
	@BeforeClass
	public static void workbench() throws Exception {
		signOn();
		SettingsUtils.setLibreriaCorrente(Host.dataLibrary()); // as the login sets it
		images();
		window = new Shell(Display.getDefault());
		Field u = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
		u.setAccessible(true);
		// allocateInstance creates the Workbench without running its constructor; the fields set
		// next give it the display, a done initialisation flag, a context whose get returns a
		// plain Object, and a window whose getShell returns window.
		Object wb = u.getType().getMethod("allocateInstance", Class.class).invoke(u.get(null), Workbench.class);
		set(wb, Workbench.class, "display", Display.getDefault());
		set(wb, Workbench.class, "initializationDone", true);
		set(wb, Workbench.class, "e4Context", Proxy.newProxyInstance(Workbench.class.getClassLoader(), new Class<?>[] { IEclipseContext.class }, (p, m, a) -> m.getName().equals("get") ? new Object() : null));
		set(wb, Workbench.class, "windowWhileInit", Proxy.newProxyInstance(Workbench.class.getClassLoader(), new Class<?>[] { IWorkbenchWindow.class }, (p, m, a) -> m.getName().equals("getShell") ? window : null));
		set(null, Workbench.class, "instance", wb);
	}

	/**
	 * Clears the static instance so later test classes do not get the fake workbench.
	 */
	@AfterClass
	public static void noWorkbench() throws Exception {
		set(null, Workbench.class, "instance", null);
	}

	@Test
	public void copiesSettingsAndMappingsFromOtherDataLibrary() throws Exception {
		String cur = Host.dataLibrary();
		// OLDDAT gets an empty copy of every base table of the current library, so the import
		// finds the same layout.
		exec("CREATE SCHEMA OLDDAT AUTHORIZATION DBA");
		for (Object[] t : rows("SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = ? AND TABLE_TYPE = 'BASE TABLE'", cur))
			exec("CREATE TABLE OLDDAT." + t[0] + " AS (SELECT * FROM " + cur + "." + t[0] + ") WITH NO DATA");
		exec("INSERT INTO OLDDAT.ABFIS00F SELECT * FROM " + cur + ".ABFIS00F");
		exec("INSERT INTO OLDDAT.FTPSET55F SELECT * FROM " + cur + ".FTPSET55F");
		// A path that differs from the current one, so finding it after the import proves
		// FTPSET55F was copied.
		exec("UPDATE OLDDAT.FTPSET55F SET WINPATH = ?", "C:\\old");
		// The two nature mappings are written, copied to OLDDAT and then deleted here, so only the
		// import can bring them back.
		exec("INSERT INTO {FTPAN55F} (TABGACI, TABPACI) VALUES ('N1', 'N2.1'), ('N4', 'N4')");
		exec("INSERT INTO OLDDAT.FTPAN55F SELECT * FROM {FTPAN55F}");
		exec("DELETE FROM {FTPAN55F}");
		String v = Host.dataArea(cur, "DSART55DAT");
		// OLDDAT's data area takes the current value, trimmed, or 1.0.0 when the current library
		// has none.
		Host.writeDataArea("OLDDAT", "DSART55DAT", v == null ? "1.0.0" : v.trim());

		ImportDataFromAnotherSystemEnvironmentParameterDialog dialog = new ImportDataFromAnotherSystemEnvironmentParameterDialog(window, new SystemCredential("localhost", "ADEXDEMO", "demo"));
		dialog.setBlockOnOpen(false);
		dialog.open();
		Table list = (Table) field(dialog, "listaDAT");
		List<String> messages = new ArrayList<>();
		closeDialogs(window, messages);
		Display d = Display.getDefault();
		// Pumps events for up to 20 seconds until the dialog's list has a row, sleeping 20 ms
		// whenever no event is waiting.
		for (long end = System.currentTimeMillis() + 20000; list.getItemCount() == 0 && System.currentTimeMillis() < end;)
			if (!d.readAndDispatch())
				Thread.sleep(20);
		assertEquals("OLDDAT", list.getItem(0).getText(0).trim());
		// Pressing OK with no row selected must give exactly one message asking for a selection.
		press(dialog.getShell(), IDialogConstants.OK_ID);
		assertEquals("[Selezionare almeno un elemento.]", messages.toString());
		list.setSelection(0);
		press(dialog.getShell(), IDialogConstants.OK_ID);
		// Waits up to 30 seconds for the completion message; if it is not the last one, the
		// assertion below prints every collected message.
		for (long end = System.currentTimeMillis() + 30000; !messages.toString().contains("Importazione conclusa") && System.currentTimeMillis() < end;)
			if (!d.readAndDispatch())
				Thread.sleep(20);
		assertTrue(messages.toString(), messages.get(messages.size() - 1).contains("Importazione conclusa correttamente"));
		assertEquals("C:\\old", rows("SELECT WINPATH FROM {FTPSET55F}").get(0)[0].toString().trim());
		List<Object[]> maps = rows("SELECT TABGACI, TABPACI FROM {FTPAN55F} ORDER BY TABGACI");
		assertEquals(2, maps.size());
		assertEquals("N1 N2.1", line(maps.get(0)));
		assertEquals("N4 N4", line(maps.get(1)));
	}
}
