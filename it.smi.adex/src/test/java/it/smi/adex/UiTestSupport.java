package it.smi.adex;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.jface.resource.ColorRegistry;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.nebula.jface.gridviewer.GridTableViewer;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.internal.Converter;
import org.eclipse.swt.internal.gtk.GTK;
import org.eclipse.swt.internal.gtk.OS;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.part.ViewPart;

import it.smi.adex.app.Activator;
import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.utils.adexutils.AdexAuthirization;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.adex.views.mapping.AbstractExtensionProvider;
import it.smi.adex.views.mapping.AbstractExtensionView;
import it.smi.adex.widgets.ColumnHeaderRenderer;
import it.smi.adex.widgets.GridWrapper;
import it.smi.adex.xcuploader.XCSuiteConnector;
import stubs.xc.XCServer;

/** What the running workbench gives screens and jobs, put in place for tests, and the ways tests drive the screens. */
public final class UiTestSupport {

	private UiTestSupport() {
	}

	public static void set(Object o, Class<?> owner, String field, Object value) throws Exception {
		Field f = owner.getDeclaredField(field);
		f.setAccessible(true);
		f.set(o, value);
	}

	/** The value of a field declared by the object's class or a superclass. */
	public static Object field(Object o, String name) throws Exception {
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass())
			for (Field f : c.getDeclaredFields())
				if (f.getName().equals(name)) {
					f.setAccessible(true);
					return f.get(o);
				}
		throw new NoSuchFieldException(name);
	}

	/** Calls a method, private ones too, of the object's class or a superclass by name and argument count. */
	public static Object call(Object o, String name, Object... args) throws Exception {
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass())
			for (Method m : c.getDeclaredMethods())
				if (m.getName().equals(name) && m.getParameterCount() == args.length) {
					m.setAccessible(true);
					return m.invoke(o, args);
				}
		throw new NoSuchMethodException(name);
	}

	/** The icon registry the workbench window fills at start, filled from the class path. */
	public static void images() throws Exception {
		ImageRegistry registry = new ImageRegistry(Display.getDefault());
		for (Field f : Images.class.getFields())
			if (f.getType() == String.class && Modifier.isStatic(f.getModifiers()))
				registry.put((String) f.get(null), ImageDescriptor.createFromURL(Images.class.getResource("/" + f.get(null))));
		set(null, Images.class, "registry", registry);
	}

	/** The grid header colours, which come from the workbench's display. */
	public static void headerColours() throws Exception {
		Display d = Display.getDefault();
		for (Field f : ColumnHeaderRenderer.class.getDeclaredFields())
			if (f.getType() == Color.class || f.getType() == ColorRegistry.class)
				set(null, ColumnHeaderRenderer.class, f.getName(), f.getType() == Color.class ? d.getSystemColor(SWT.COLOR_WIDGET_BACKGROUND) : new ColorRegistry(d));
	}

	/** The plug-in with an in-memory preference store, when the workbench has not started one. */
	public static void activator() throws Exception {
		if (Activator.getDefault() == null)
			set(null, Activator.class, "plugin", new Activator() {
				private final IPreferenceStore store = new PreferenceStore();

				@Override
				public IPreferenceStore getPreferenceStore() {
					return store;
				}
			});
	}

	/** The modules the licence enables, held by SettingsUtils (the licence stand-in enables none). */
	public static AdexAuthirization modules() throws Exception {
		return (AdexAuthirization) field(SettingsUtils.getInstance(), "authorization");
	}

	/** Starts the exchange-service stand-in over a new folder (with the users file, if given) and points the program at it. */
	public static File xcServer(String users) throws Exception {
		File dir = Files.createTempDirectory("xc").toFile();
		if (users != null)
			Files.writeString(new File(dir, "users.properties").toPath(), users);
		System.setProperty("xc.stub.dir", dir.getPath());
		System.setProperty("xc.stub.port", "0");
		System.setProperty(XCSuiteConnector.URL_PROPERTY, XCServer.start().getURL());
		return dir;
	}

	/**
	 * Reads and closes each message dialog while owner is open (a question closed this way answers yes), and GTK's own
	 * message boxes (SWT's MessageBox, title as text, message as secondary text), which SWT does not list; their texts
	 * (a box's message) go to messages.
	 */
	public static void closeDialogs(Shell owner, List<String> messages) {
		Display display = owner.getDisplay();
		display.timerExec(50, new Runnable() {
			@Override
			public void run() {
				if (owner.isDisposed())
					return;
				for (Shell s : display.getShells())
					if (s.getData() instanceof MessageDialog) {
						messages.add(texts(s));
						((MessageDialog) s.getData()).close();
					}
				long list = GTK.gtk_window_list_toplevels();
				for (long l = list; l != 0; l = OS.g_list_next(l)) {
					long w = OS.g_list_data(l), text[] = { 0 };
					if (display.findWidget(w) == null && GTK.gtk_window_get_modal(w) && GTK.gtk_widget_get_visible(w)) {
						OS.g_object_get(w, "secondary-text\0".getBytes(), text, 0);
						messages.add(Converter.cCharPtrToJavaString(text[0], true));
						OS.g_signal_emit_by_name(w, "close\0".getBytes());
					}
				}
				OS.g_list_free(list);
				display.timerExec(50, this);
			}
		});
	}

	public static String texts(Control c) {
		String t = c instanceof Label ? ((Label) c).getText() : "";
		if (c instanceof Composite)
			for (Control child : ((Composite) c).getChildren())
				t += texts(child);
		return t;
	}

	/** Presses the dialog button with this id. */
	public static void press(Control c, int id) {
		if (c instanceof Button && Integer.valueOf(id).equals(c.getData()))
			c.notifyListeners(SWT.Selection, new Event());
		if (c instanceof Composite)
			for (Control child : ((Composite) c).getChildren())
				press(child, id);
	}

	/** Opens the grid's popup on the rows, as a right click does, and chooses the entry, which must be enabled. */
	public static void popup(GridTableViewer v, String text, int... rows) {
		v.getGrid().setSelection(rows);
		Menu menu = v.getControl().getMenu();
		menu.notifyListeners(SWT.Show, new Event());
		for (MenuItem i : menu.getItems())
			if (i.getText().equals(text)) {
				assertTrue(text, i.isEnabled());
				i.notifyListeners(SWT.Selection, new Event());
			}
	}

	/** The first control of the type (a button also with the text, if given). */
	public static <T extends Control> T find(Control c, Class<T> type, String text) {
		if (type.isInstance(c) && (text == null || text.equals(c instanceof Button ? ((Button) c).getText() : null)))
			return type.cast(c);
		if (c instanceof Composite)
			for (Control k : ((Composite) c).getChildren()) {
				T t = find(k, type, text);
				if (t != null)
					return t;
			}
		return null;
	}

	/** Gives the view a site with only a tool bar; returns the tool bar. */
	public static ToolBarManager site(ViewPart view) throws Exception {
		ToolBarManager tbm = new ToolBarManager();
		view.init(proxy(IViewSite.class, "getActionBars", proxy(IActionBars.class, "getToolBarManager", tbm)));
		return tbm;
	}

	/**
	 * Creates a form view's controls on shell as its createPartControl does, past the Save action whose icon needs the
	 * workbench, with its reload and save actions in place; returns the form's control.
	 */
	public static Control form(ViewPart view, Shell shell) throws Exception {
		site(view);
		try {
			view.createPartControl(shell);
		} catch (IllegalStateException e) { // the Save action's icon needs the workbench: the rest of the steps follow
		}
		for (String a : new String[] { "reload", "save" })
			set(view, view.getClass(), a, new Action() {
			});
		return shell.getChildren()[shell.getChildren().length - 1];
	}

	private static <T> T proxy(Class<T> type, String method, Object answer) {
		return type.cast(Proxy.newProxyInstance(UiTestSupport.class.getClassLoader(), new Class<?>[] { type }, (p, m, a) -> m.getName().equals(method) ? answer
				: m.getName().equals("equals") ? p == a[0] : m.getName().equals("hashCode") ? System.identityHashCode(p) : m.getReturnType() == boolean.class ? false : null));
	}

	/** Loads a list view as its createPartControl does, tool bar left out: the view's own columns over its provider, on a grid in parent. */
	public static AbstractExtensionProvider load(AbstractExtensionView view, Composite parent) throws Exception {
		GridTableViewer v = new GridTableViewer(new Grid(parent, SWT.MULTI));
		set(view, AbstractExtensionView.class, "viewer", v);
		set(view, AbstractExtensionView.class, "gw", new GridWrapper(v, view.getProvider().getMetadata()));
		call(view, "defineMetadata");
		view.getProvider().inputChanged(null, null, new Object());
		return view.getProvider();
	}

	/** The viewer showing the provider's rows with the columns of m, as a list view joins them. */
	public static GridTableViewer show(GridTableViewer v, Metadata m, IStructuredContentProvider provider) {
		new GridWrapper(v, m);
		v.setContentProvider(provider);
		v.setInput(new Object());
		return v;
	}

	public static List<SimpleRecord> records(IStructuredContentProvider p) {
		List<SimpleRecord> l = new ArrayList<>();
		for (Object o : p.getElements(null))
			l.add((SimpleRecord) o);
		return l;
	}

	/** The rows in this state (column STATO) once the pending display events have run. */
	public static List<SimpleRecord> inState(IStructuredContentProvider p, String state) {
		while (Display.getDefault().readAndDispatch())
			;
		List<SimpleRecord> l = records(p);
		l.removeIf(r -> !state.equals(r.get("STATO")));
		return l;
	}

	/** Runs the display's events until every job has ended, at most a minute. */
	public static void waitForJobs() throws InterruptedException {
		Display display = Display.getDefault();
		long end = System.currentTimeMillis() + 60000;
		do {
			try {
				while (display.readAndDispatch())
					;
			} catch (SWTException e) { // the final refresh of the open views needs the workbench
			}
			Thread.sleep(50);
		} while (!Job.getJobManager().isIdle() && System.currentTimeMillis() < end);
	}
}
