package it.smi.adex.workbenchtest;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.e4.ui.model.application.ui.advanced.MPlaceholder;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.preference.IPreferenceNode;
import org.eclipse.jface.preference.IPreferencePage;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.jface.window.Window;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.swt.SWT;
import org.eclipse.swt.internal.gtk.GTK;
import org.eclipse.swt.internal.gtk.OS;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.osgi.framework.FrameworkUtil;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import it.smi.adex.contentproviders.MenuContentProvider;
import it.smi.adex.installation.galileoversions.InstallerInterface;
import it.smi.adex.utils.CheckListProgressMonitorDialog;
import it.smi.adex.utils.ExitCompliantConfirmDialog;
import it.smi.adex.views.ArchivingInvoicesProfileUserLoginParameterDialog;
import it.smi.adex.views.ArchivingSendInvoicesLimitDateParameterDialog;
import it.smi.adex.views.ImportDataFromAnotherSystemEnvironmentParameterDialog;
import it.smi.adex.views.ProgrammerProfileUserLoginParameterDialog;
import it.smi.adex.widgets.GridWrapper;
import it.smi.adex.widgets.grid.export.GridExportDialog;
import it.smi.adex.utils.Annotations;

/**
 * Opens every perspective reachable from the menu and shows each view placed in it (perspectiveExtensions and the
 * layout's placeholders); a view fails when showing it throws, yields an ErrorViewPart, logs an error or opens a
 * modal dialog. Then every preference page and the windows of the settings and support jobs. One line per view or
 * window; failures listed in the expected-failures file (id, then the reason) are tolerated.
 */
class ViewsCheck {

	private final Map<String, String> expected = new LinkedHashMap<>(), areaOf = new LinkedHashMap<>();
	private final List<Err> errors = Collections.synchronizedList(new ArrayList<>());
	private final Set<String> failed = new LinkedHashSet<>();
	int opened, failures, unexpected; // PdfJobsCheck and SupportCommandsCheck count their failures here too, through unexpected()
	private volatile String current = "start";
	private Window screen; // the window a step opens to check it, which the dialog closer leaves alone
	private String area;

	ViewsCheck(String expectedFile) throws IOException {
		if (expectedFile != null)
			for (String line : Files.readAllLines(Paths.get(expectedFile))) {
				line = line.trim();
				String[] f = line.split("\\s+", 2);
				if (!line.isEmpty() && !line.startsWith("#"))
					expected.put(f[0], f.length > 1 ? f[1] : "");
			}
		Thread guard = new Thread(() -> {
			try {
				Thread.sleep(Long.getLong("adex.workbenchtest.timeout", 1200) * 1000);
			} catch (InterruptedException e) {
				return;
			}
			out("TIMEOUT at " + current);
			Runtime.getRuntime().halt(3);
		});
		guard.setDaemon(true);
		guard.start();
	}

	int exitCode() {
		return unexpected == 0 ? 0 : 1;
	}

	void run(IWorkbenchWindow window) {
		ILogListener logListener = (status, plugin) -> {
			if (status.getSeverity() == IStatus.ERROR)
				errors.add(new Err("log: " + describe(status.getMessage(), status.getException()), status.getException()));
		};
		Platform.addLogListener(logListener);
		AppenderSkeleton appender = new AppenderSkeleton() {
			protected void append(LoggingEvent event) {
				Throwable t = event.getThrowableInformation() == null ? null : event.getThrowableInformation().getThrowable();
				if (event.getLevel().isGreaterOrEqual(Level.ERROR))
					errors.add(new Err("log4j " + event.getLoggerName() + ": " + describe(String.valueOf(event.getMessage()), t), t));
			}

			public void close() {
			}

			public boolean requiresLayout() {
				return false;
			}
		};
		Logger.getRootLogger().addAppender(appender);
		Display display = window.getShell().getDisplay();
		display.timerExec(300, new Runnable() {
			public void run() {
				closeDialogs(window);
				if (!display.isDisposed())
					display.timerExec(300, this);
			}
		});
		try {
			check(window);
			for (String id : expected.keySet())
				if (!failed.contains(id))
					out("PASSES NOW " + id + " (remove it from the expected failures)");
		} catch (Throwable t) {
			fail(current, current, describe("the check stopped", t));
		} finally {
			Platform.removeLogListener(logListener);
			Logger.getRootLogger().removeAppender(appender);
		}
		out(String.format("SUMMARY %d views and windows opened, %d failures (%d expected, %d unexpected)", opened, failures,
				failures - unexpected, unexpected));
	}

	private void check(IWorkbenchWindow window) throws Exception {
		// the menu as MenuView shows it after the ApplicationStarted event, for a profile with every module on
		List<Err> menuErrs = step(() -> new javax.event.Event<Annotations.ApplicationStartedEvent>(Annotations.ApplicationStarted.class)
				.fire(new Annotations.ApplicationStartedEvent()));
		if (!menuErrs.isEmpty())
			fail("menu", "menu", join(menuErrs));
		MenuContentProvider menu = new MenuContentProvider();
		menu.inputChanged(null, null, "x");
		Set<String> leaves = new LinkedHashSet<>(), shown = new LinkedHashSet<>();
		leaves.add("it.smi.adex.p.Initial");
		walk(menu, menu.getElements("x"), null, leaves, shown);
		NodeList items = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(FileLocator.resolve(FrameworkUtil.getBundle(MenuContentProvider.class).getEntry("/resources/menu.xml")).openStream())
				.getElementsByTagName("item");
		for (int i = 0; i < items.getLength(); i++) {
			String id = ((Element) items.item(i)).getAttribute("id");
			if (!id.isEmpty() && !shown.contains(id))
				fail("menu:" + id, "menu", "hidden from the menu with every module active");
		}
		Set<String> tested = new LinkedHashSet<>();
		for (String pid : leaves) {
			current = pid;
			if (!String.valueOf(areaOf.get(pid)).equals(String.valueOf(area))) {
				WorkbenchTestApplication.area(area, false);
				WorkbenchTestApplication.area(area = areaOf.get(pid), true);
			}
			if (PlatformUI.getWorkbench().getPerspectiveRegistry().findPerspectiveWithId(pid) == null) {
				fail(pid, pid, "menu leaf names no registered perspective");
				continue;
			}
			// the layout's visible views are created here: their errors wait for the view that shows an ErrorViewPart
			List<Err> pending = step(() -> PlatformUI.getWorkbench().showPerspective(pid, window));
			IWorkbenchPage page = window.getActivePage();
			if (page.getPerspective() == null || !pid.equals(page.getPerspective().getId())) {
				fail(pid, pid, "not opened: " + join(pending));
				continue;
			}
			Set<String> views = new LinkedHashSet<>();
			for (IConfigurationElement ext : Platform.getExtensionRegistry().getConfigurationElementsFor("org.eclipse.ui.perspectiveExtensions"))
				if (pid.equals(ext.getAttribute("targetID")))
					for (IConfigurationElement v : ext.getChildren("view"))
						views.add(v.getAttribute("id"));
			EModelService models = window.getService(EModelService.class);
			for (MPlaceholder ph : models.findElements(models.getActivePerspective(window.getService(MWindow.class)), null, MPlaceholder.class, null))
				if (!"org.eclipse.ui.editorss".equals(ph.getElementId()))
					views.add(ph.getElementId());
			for (String vid : views) {
				if (!tested.add(vid))
					continue;
				current = vid + " (" + pid + ")";
				if (PlatformUI.getWorkbench().getViewRegistry().find(vid) == null) {
					fail(vid, pid, "placed in the layout but not registered");
					continue;
				}
				IViewPart[] part = new IViewPart[1];
				List<Err> errs = step(() -> {
					// a detail view opens as the user opens it: from the check-list entry of it or of the list it details
					if (page.findView(vid) == null && !openFromCheckList(window.getShell(), vid, false))
						openFromCheckList(window.getShell(), vid, true);
					part[0] = page.showView(vid);
					// and its lists hand on the row they have selected, as a click on it does (to the views that detail it)
					MPart model = part[0].getSite().getService(MPart.class);
					if (model != null && model.getWidget() instanceof Control)
						selectRows((Control) model.getWidget());
				});
				if (part[0] == null)
					errs.add(0, new Err("no part", null));
				else if (part[0].getClass().getSimpleName().equals("ErrorViewPart")) {
					// its error, as logged when the perspective created it, or as the part shows it
					Err why = errorOf(part[0]);
					List<Err> logged = new ArrayList<>();
					for (Err e : pending)
						if (e.root != null && e.root == why.root)
							logged.add(e);
					pending.removeAll(logged);
					if (errs.stream().noneMatch(e -> e.root != null && e.root == why.root))
						errs.addAll(0, logged.isEmpty() ? List.of(why) : logged);
				}
				if (!errs.isEmpty())
					fail(vid, pid, join(errs));
				else {
					opened++;
					out("OK   " + vid + " (" + pid + ")");
				}
			}
			if (!pending.isEmpty())
				fail(pid, pid, "while opening: " + join(pending));
		}
		checkScreens(window);
	}

	/** Every preference page, as Window > Preferences shows it, and the windows of the settings and support jobs. */
	private void checkScreens(IWorkbenchWindow window) throws Exception {
		Shell shell = window.getShell();
		WorkbenchTestApplication.area(area, false);
		WorkbenchTestApplication.area(area = "FATELEPASS", true); // the received-invoice pages refuse the SAP variant beside it
		for (IPreferenceNode node : PlatformUI.getWorkbench().getPreferenceManager().getElements(PreferenceManager.PRE_ORDER)) {
			PreferenceDialog d = PreferencesUtil.createPreferenceDialogOn(shell, node.getId(), null, null);
			screen("preferences:" + node.getId(), d, () -> {
				if (!(d.getSelectedPage() instanceof IPreferencePage) || ((IPreferencePage) d.getSelectedPage()).getControl() == null)
					throw new IllegalStateException("page not shown");
			});
		}
		Grid grid = find(shell, Grid.class); // the grid of a view the check left open
		Constructor<ExitCompliantConfirmDialog> exit = ExitCompliantConfirmDialog.class.getDeclaredConstructor(Shell.class, List.class, String.class);
		exit.setAccessible(true);
		Window[] windows = { new ArchivingSendInvoicesLimitDateParameterDialog(shell), new ArchivingInvoicesProfileUserLoginParameterDialog(shell),
				new ProgrammerProfileUserLoginParameterDialog(shell),
				new ImportDataFromAnotherSystemEnvironmentParameterDialog(shell, new InstallerInterface.SystemCredential("localhost", "ADEXDEMO", "demo")),
				new CheckListProgressMonitorDialog(shell), exit.newInstance(shell, List.of("FTPAEXITIN"), "00000000"),
				grid == null ? null : new GridExportDialog(GridWrapper.get(grid), false) };
		for (Window w : windows)
			if (w == null)
				fail("GridExportDialog", "screens", "no grid open");
			else
				screen(w.getClass().getSimpleName(), w, () -> {
					if (!w.getShell().isVisible())
						throw new IllegalStateException("not shown");
				});
	}

	/** Opens a window without blocking, lets what it starts settle, checks it is shown and closes it; the dialog closer leaves it alone. */
	private void screen(String id, Window w, Step shown) {
		current = id;
		screen = w;
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		List<Err> errs = step(() -> {
			w.create(); // before open: some set blocking there
			w.setBlockOnOpen(false);
			w.open();
			// some load off the UI thread, in threads of their own, and fill the window when done
			for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end && Thread.getAllStackTraces().keySet().stream()
					.anyMatch(t -> !before.contains(t) && t.getName().startsWith("Thread-") && t.isAlive());)
				if (!Display.getCurrent().readAndDispatch())
					sleep();
		});
		if (errs.isEmpty())
			errs = step(shown);
		errs.addAll(step(() -> w.close()));
		if (!errs.isEmpty())
			fail(id, "screens", join(errs));
		else {
			opened++;
			out("OK   " + id);
		}
	}

	private static <T> T find(Control c, Class<T> type) {
		if (type.isInstance(c) && c.isVisible())
			return type.cast(c);
		if (c instanceof Composite)
			for (Control child : ((Composite) c).getChildren()) {
				T t = find(child, type);
				if (t != null)
					return t;
			}
		return null;
	}

	/** Double-clicks the entry of a check list (a table of elements with getViewId()) that opens vid (or, by prefix, its list). */
	private static boolean openFromCheckList(Control c, String vid, boolean prefix) {
		if (c instanceof Table)
			for (TableItem item : ((Table) c).getItems())
				try {
					Object id = item.getData() == null ? null : item.getData().getClass().getMethod("getViewId").invoke(item.getData());
					if (id != null && (prefix ? vid.startsWith(id.toString()) : vid.equals(id))) {
						((Table) c).setSelection(item);
						Event e = new Event();
						e.item = item;
						c.notifyListeners(SWT.DefaultSelection, e);
						return true;
					}
				} catch (ReflectiveOperationException e) {
				}
		if (c instanceof Composite)
			for (Control child : ((Composite) c).getChildren())
				if (openFromCheckList(child, vid, prefix))
					return true;
		return false;
	}

	/** Hands on the row each list has selected, as a click on it does. */
	private static void selectRows(Control c) {
		if (c instanceof Grid && ((Grid) c).getSelectionCount() > 0) {
			Event e = new Event();
			e.item = ((Grid) c).getSelection()[0];
			c.notifyListeners(SWT.Selection, e);
		} else if (c instanceof Composite)
			for (Control child : ((Composite) c).getChildren())
				selectRows(child);
	}

	/** The error an ErrorViewPart shows. */
	private static Err errorOf(IViewPart part) {
		for (Field f : part.getClass().getDeclaredFields())
			if (IStatus.class.isAssignableFrom(f.getType()))
				try {
					f.setAccessible(true);
					IStatus st = (IStatus) f.get(part);
					return new Err(describe(st.getMessage(), st.getException()), st.getException());
				} catch (ReflectiveOperationException e) {
					break;
				}
		return new Err("ErrorViewPart", null);
	}

	/** An error met in a step, with the root cause of its exception. */
	private static final class Err {
		final String text;
		final Throwable root;

		Err(String text, Throwable t) {
			this.text = text;
			while (t != null && t.getCause() != null && t.getCause() != t)
				t = t.getCause();
			root = t;
		}
	}

	private static String join(List<Err> errs) {
		StringBuilder b = new StringBuilder();
		for (Err e : errs)
			b.append(b.length() == 0 ? "" : " | ").append(e.text);
		return b.toString();
	}

	private void walk(MenuContentProvider menu, Object[] items, String top, Set<String> leaves, Set<String> shown) {
		for (Object o : items) {
			String[] item = (String[]) o;
			String id = item.length > 1 ? item[1] : null, a = top == null ? id : top;
			if (id != null)
				shown.add(id);
			if (menu.hasChildren(o))
				walk(menu, menu.getChildren(o), a, leaves, shown);
			else if (id != null && leaves.add(id))
				areaOf.put(id, a);
		}
	}

	interface Step {
		void run() throws Exception;
	}

	/** Runs a step and lets the display and the jobs it started settle; returns the errors met on the way. */
	private List<Err> step(Step step) {
		errors.clear();
		try {
			step.run();
		} catch (Throwable t) {
			errors.add(new Err(describe("thrown", t), t));
		}
		Display display = Display.getCurrent();
		long end = System.currentTimeMillis() + 3000;
		do {
			while (display.readAndDispatch())
				;
		} while (!Job.getJobManager().isIdle() && System.currentTimeMillis() < end && sleep());
		synchronized (errors) {
			return new ArrayList<>(errors);
		}
	}

	/** A failure of another check (PDF jobs, commands): never expected. */
	void unexpected(String text) {
		failures++;
		unexpected++;
		out("FAIL " + text);
	}

	/** A failure of id (a view, perspective or menu entry) met in perspective pid; tolerated when either or its menu area is expected. */
	private void fail(String id, String pid, String reason) {
		failures++;
		String key = null;
		for (String k : new String[] { areaOf.get(pid), pid, id })
			if (k != null) {
				failed.add(k);
				if (expected.containsKey(k))
					key = k;
			}
		if (key != null)
			out("XFAIL " + id + " (" + pid + "): " + reason + " [expected: " + expected.get(key) + "]");
		else {
			unexpected++;
			out("FAIL " + id + " (" + pid + "): " + reason);
		}
	}

	/**
	 * Closes a modal dialog that a step opened (SWT shells, and GTK's own message boxes, which SWT does not list): an
	 * error or warning box, or any other dialog, is an error of the step; an information or question box only a note.
	 */
	private void closeDialogs(IWorkbenchWindow window) {
		Display display = Display.getCurrent();
		for (Shell s : display.getShells())
			if (s != window.getShell() && s.isVisible() && (screen == null || s != screen.getShell()) && !(s.getData() instanceof ProgressMonitorDialog)
					&& (s.getStyle() & (SWT.APPLICATION_MODAL | SWT.PRIMARY_MODAL | SWT.SYSTEM_MODAL)) != 0) {
				MessageDialog box = s.getData() instanceof MessageDialog ? (MessageDialog) s.getData() : null;
				// a parameter dialog a view asks before loading (not a message or error box) runs with its defaults
				Button ok = box == null && !(s.getData() instanceof ErrorDialog) ? s.getDefaultButton() : null;
				report(ok == null && (box == null || box.getImage() == box.getErrorImage() || box.getImage() == box.getWarningImage()),
						(ok != null ? "parameter dialog, default button pressed '" : "dialog '") + s.getText() + "': " + texts(s).trim());
				if (ok != null)
					ok.notifyListeners(SWT.Selection, new Event());
				if (!s.isDisposed())
					s.close();
			}
		long list = GTK.gtk_window_list_toplevels();
		for (long l = list; l != 0; l = OS.g_list_next(l)) {
			long w = OS.g_list_data(l);
			if (display.findWidget(w) == null && GTK.gtk_window_get_modal(w) && GTK.gtk_widget_get_visible(w)) {
				StackTraceElement[] stack = Thread.currentThread().getStackTrace();
				String from = null;
				for (int i = 1; i < stack.length && from == null; i++)
					if (stack[i - 1].getClassName().equals("org.eclipse.swt.widgets.MessageBox"))
						from = stack[i].toString();
				int[] type = { 3 };
				if (from != null) // GtkMessageDialog: 0 information, 1 warning, 2 question, 3 error
					OS.g_object_get(w, "message-type\0".getBytes(), type, 0);
				report(type[0] == 1 || type[0] == 3, "message box from " + from);
				OS.g_signal_emit_by_name(w, "close\0".getBytes());
			}
		}
		OS.g_list_free(list);
	}

	private void report(boolean error, String text) {
		if (error)
			errors.add(new Err(text, null));
		else
			out("NOTE " + current + ": " + text);
	}

	private static String texts(Control c) {
		String t = c instanceof Label ? ((Label) c).getText() + " " : c instanceof Text ? ((Text) c).getText() + " " : "";
		if (c instanceof Composite)
			for (Control child : ((Composite) c).getChildren())
				t += texts(child);
		return t;
	}

	/** The message with the root cause and its first frame in the program. */
	private static String describe(String message, Throwable t) {
		if (t == null)
			return message;
		Throwable root = new Err(null, t).root;
		String at = "";
		for (StackTraceElement e : root.getStackTrace())
			if ((e.getClassName().startsWith("it.smi") || e.getClassName().startsWith("org.eclipse.e4.xwt"))
					&& !e.getClassName().startsWith(ViewsCheck.class.getPackage().getName())) {
				at = " at " + e;
				break;
			}
		return message + ": " + root + at;
	}

	private static boolean sleep() {
		try {
			Thread.sleep(50);
		} catch (InterruptedException e) {
		}
		return true;
	}

	private static void out(String line) {
		System.out.println("[wbt] " + line);
	}
}
