// Stand-in for e4 XWT: loads an .xwt XML layout into SWT widgets and finds them by name.
// Format (guide for layout writers: one element per object, read top-down):
// - xmlns="http://www.eclipse.org/xwt/presentation" (or none): element names are classes in org.eclipse.swt.widgets,
//   .custom, .layout, .browser or org.eclipse.jface.viewers; xmlns:p="clr-namespace:a.java.package" for any other.
// - xmlns:x="http://www.eclipse.org/xwt": x:name="id" names the element (XWT.findElementByName), x:Style="BORDER | READ_ONLY"
//   gives style bits (SWT constants, Class.CONSTANT or numbers, joined by |).
// - The root element is built under option "XWT.Container" and returned. A widget is built with (parent, style) or
//   (parent); under a viewer its parent is the viewer's control, under an Item the Item's parent, and then the parent
//   element's setControl/setContent/setMenu takes it (CTabItem/TabItem page, ScrolledComposite content, popup menu).
// - Other objects (layouts, layout data) are built with (style) when x:Style is given, else with no arguments.
// - attribute="text" calls the setter or public field of that name (any case), converted to its type: String, int
//   (as x:Style), boolean, long/float/double, String[]/int[] ("a, b"), enum, Color ("#RRGGBB", "r, g, b", COLOR_RED),
//   Font ("Name, 10[, BOLD]"), Image (path relative to the .xwt file), Point ("x, y"), Rectangle ("x, y, w, h").
// - <Type.prop><Child .../></Type.prop> builds Child (with the owner as parent if it takes one) and calls setProp,
//   e.g. <Composite.layout><GridLayout numColumns="2"/></Composite.layout>, <Text.layoutData><GridData .../></Text.layoutData>.
package org.eclipse.e4.xwt;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.e4.xwt.callback.ICreatedCallback;
import org.eclipse.e4.xwt.internal.utils.UserData;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.Resource;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Widget;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class XWT {
	private static final String NS_X = "http://www.eclipse.org/xwt";
	private static final String NAMES = "org.eclipse.e4.xwt.names";
	private static final String[] PACKAGES = { "org.eclipse.swt.widgets", "org.eclipse.swt.custom",
			"org.eclipse.swt.layout", "org.eclipse.swt.browser", "org.eclipse.jface.viewers" };
	private static DefaultLoadingContext loadingContext = new DefaultLoadingContext(XWT.class.getClassLoader());

	public static void setLoadingContext(DefaultLoadingContext context) {
		loadingContext = context;
	}

	public static Object loadWithOptions(URL url, Map<String, Object> options) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Element root;
		try (InputStream in = url.openStream()) {
			root = factory.newDocumentBuilder().parse(in).getDocumentElement();
		}
		Object parent = options.get("XWT.Container");
		Widget container = UserData.getWidget(parent);
		Loader loader = new Loader(url, (ICreatedCallback) options.get(IXWTLoader.CREATED_CALLBACK),
				container != null ? container.getDisplay() : Display.getDefault());
		Object result;
		try {
			result = loader.create(root, parent);
		} catch (InvocationTargetException e) {
			throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
		}
		Widget widget = UserData.getWidget(result);
		if (widget != null) {
			widget.setData(NAMES, loader.names);
			widget.addDisposeListener(e -> loader.resources.forEach(Resource::dispose));
		}
		return result;
	}

	/** The element named so in the layout that holds context (its ancestors' layouts first, then those inside it). */
	public static Object findElementByName(Object context, String name) {
		Widget start = UserData.getWidget(context);
		for (Widget w = start; w != null; w = parentOf(w)) {
			Object found = named(w, name);
			if (found != null)
				return found;
		}
		return findInside(start, name);
	}

	private static Object named(Widget w, String name) {
		Object names = w.isDisposed() ? null : w.getData(NAMES);
		return names instanceof Map ? ((Map<?, ?>) names).get(name) : null;
	}

	private static Object findInside(Widget w, String name) {
		Object found = w == null ? null : named(w, name);
		if (found == null && w instanceof Composite && !w.isDisposed())
			for (Control child : ((Composite) w).getChildren())
				if ((found = findInside(child, name)) != null)
					break;
		return found;
	}

	/** The parent widget (Control, Item, Menu ...) or, for a viewer, its control. */
	private static Widget parentOf(Object o) {
		if (o instanceof Viewer)
			return ((Viewer) o).getControl();
		try {
			Object p = o.getClass().getMethod("getParent").invoke(o);
			return p instanceof Widget ? (Widget) p : null;
		} catch (Exception e) {
			return null;
		}
	}

	private static class Loader {
		final URL base;
		final ICreatedCallback callback;
		final Display display;
		final Map<String, Object> names = new HashMap<>();
		final List<Resource> resources = new ArrayList<>();

		Loader(URL base, ICreatedCallback callback, Display display) {
			this.base = base;
			this.callback = callback;
			this.display = display;
		}

		Object create(Element e, Object parent) throws Exception {
			Class<?> type = type(e.getNamespaceURI(), e.getLocalName());
			String style = null;
			NamedNodeMap attrs = e.getAttributes();
			for (int i = 0; i < attrs.getLength(); i++) {
				Attr a = (Attr) attrs.item(i);
				if (NS_X.equals(a.getNamespaceURI()) && a.getLocalName().equalsIgnoreCase("style"))
					style = a.getValue();
			}
			Object o = construct(type, parent, style == null ? SWT.NONE : toInt(style), style != null);
			for (int i = 0; i < attrs.getLength(); i++) {
				Attr a = (Attr) attrs.item(i);
				String local = a.getLocalName() != null ? a.getLocalName() : a.getName();
				if ("http://www.w3.org/2000/xmlns/".equals(a.getNamespaceURI()) || local.startsWith("xmlns"))
					continue;
				if (NS_X.equals(a.getNamespaceURI())) {
					if (local.equalsIgnoreCase("name"))
						names.put(a.getValue(), o);
				} else
					assign(o, local, a.getValue());
			}
			if (callback != null)
				callback.onCreated(o);
			for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (!(n instanceof Element))
					continue;
				String local = n.getLocalName();
				if (local.indexOf('.') > 0) {
					for (Node v = n.getFirstChild(); v != null; v = v.getNextSibling())
						if (v instanceof Element)
							assign(o, local.substring(local.lastIndexOf('.') + 1), create((Element) v, o));
				} else
					attach(o, create((Element) n, o));
			}
			return o;
		}

		Class<?> type(String ns, String name) throws ClassNotFoundException {
			if (ns != null && ns.startsWith("clr-namespace:"))
				return loadingContext.loadClass(ns.substring(14).split(";")[0].trim() + "." + name);
			for (String p : PACKAGES)
				try {
					return loadingContext.loadClass(p + "." + name);
				} catch (ClassNotFoundException e) {
					// next package
				}
			throw new ClassNotFoundException(name + " (not in " + String.join(", ", PACKAGES) + ")");
		}

		/** (parent, style) or (parent), trying the parent, then a viewer's control or an item's parent; else (style) or (). */
		Object construct(Class<?> type, Object parent, int style, boolean styled) throws Exception {
			for (Object p = parent; p != null; p = p instanceof Viewer || p instanceof Item ? parentOf(p) : null) {
				Constructor<?> one = null;
				for (Constructor<?> c : type.getConstructors()) {
					Class<?>[] ps = c.getParameterTypes();
					if (ps.length == 2 && ps[1] == int.class && ps[0].isInstance(p))
						return c.newInstance(p, style);
					if (ps.length == 1 && ps[0].isInstance(p))
						one = c;
				}
				if (one != null)
					return one.newInstance(p);
			}
			if (styled)
				try {
					return type.getConstructor(int.class).newInstance(style);
				} catch (NoSuchMethodException e) {
					// no style constructor
				}
			return type.getConstructor().newInstance();
		}

		void attach(Object parent, Object element) throws Exception {
			Widget child = UserData.getWidget(element);
			if (child == null)
				return;
			for (Method m : parent.getClass().getMethods())
				if (m.getParameterCount() == 1 && m.getParameterTypes()[0].isInstance(child)
						&& (m.getName().equals("setControl") || m.getName().equals("setContent") || m.getName().equals("setMenu"))) {
					m.invoke(parent, child);
					return;
				}
		}

		/** Calls setter setProp or sets public field prop; text values are converted to the target's type. */
		void assign(Object o, String prop, Object value) throws Exception {
			RuntimeException failure = null;
			for (Method m : o.getClass().getMethods())
				if (m.getParameterCount() == 1 && m.getName().equalsIgnoreCase("set" + prop)) {
					try {
						m.invoke(o, value instanceof String ? convert((String) value, m.getParameterTypes()[0]) : value);
						return;
					} catch (IllegalArgumentException x) {
						failure = x;
					}
				}
			for (Field f : o.getClass().getFields())
				if (f.getName().equalsIgnoreCase(prop) && (f.getModifiers() & (Modifier.STATIC | Modifier.FINAL)) == 0) {
					f.set(o, value instanceof String ? convert((String) value, f.getType()) : value);
					return;
				}
			throw new IllegalArgumentException(o.getClass().getSimpleName() + "." + prop + " = " + value
					+ (failure != null ? ": " + failure.getMessage() : ": no such property"), failure);
		}

		Object convert(String s, Class<?> t) throws Exception {
			String v = s.trim();
			if (t == String.class || t == Object.class)
				return s;
			if (t == int.class || t == Integer.class)
				return toInt(v);
			if (t == boolean.class || t == Boolean.class) {
				if (!v.equalsIgnoreCase("true") && !v.equalsIgnoreCase("false"))
					throw new IllegalArgumentException("not a boolean: " + v);
				return Boolean.valueOf(v);
			}
			if (t == long.class || t == Long.class)
				return Long.valueOf(v);
			if (t == float.class || t == Float.class)
				return Float.valueOf(v);
			if (t == double.class || t == Double.class)
				return Double.valueOf(v);
			if (t == char.class || t == Character.class)
				return s.charAt(0);
			if (t == String[].class)
				return v.isEmpty() ? new String[0] : v.split("\\s*,\\s*");
			if (t == int[].class)
				return ints(v);
			if (t.isEnum())
				return Enum.valueOf(t.asSubclass(Enum.class), v);
			if (t == Point.class) {
				int[] n = ints(v);
				return new Point(n[0], n[1]);
			}
			if (t == Rectangle.class) {
				int[] n = ints(v);
				return new Rectangle(n[0], n[1], n[2], n[3]);
			}
			if (t == Color.class) {
				if (v.startsWith("#"))
					return keep(new Color(display, Integer.parseInt(v.substring(1, 3), 16),
							Integer.parseInt(v.substring(3, 5), 16), Integer.parseInt(v.substring(5, 7), 16)));
				if (v.contains(",")) {
					int[] n = ints(v);
					return keep(new Color(display, n[0], n[1], n[2]));
				}
				return display.getSystemColor(toInt(v));
			}
			if (t == Font.class) {
				String[] p = v.split("\\s*,\\s*");
				return keep(new Font(display, p[0], Integer.parseInt(p[1]), p.length > 2 ? toInt(p[2]) : SWT.NORMAL));
			}
			if (t == Image.class)
				try (InputStream in = new URL(base, v).openStream()) {
					return keep(new Image(display, in));
				}
			throw new IllegalArgumentException("cannot convert \"" + s + "\" to " + t.getName());
		}

		<R extends Resource> R keep(R r) {
			resources.add(r);
			return r;
		}

		static int[] ints(String v) {
			String[] p = v.split("\\s*,\\s*");
			int[] n = new int[p.length];
			for (int i = 0; i < p.length; i++)
				n[i] = Integer.parseInt(p[i]);
			return n;
		}

		/** "12", "BORDER | READ_ONLY", "SWT.FILL", "GridData.FILL_BOTH": numbers and constants or-ed together. */
		int toInt(String v) throws Exception {
			int bits = 0;
			for (String token : v.split("\\|")) {
				String k = token.trim();
				if (k.matches("-?\\d+"))
					bits |= Integer.parseInt(k);
				else {
					int dot = k.lastIndexOf('.');
					Class<?> owner = dot < 0 || k.startsWith("SWT.") ? SWT.class : type(null, k.substring(0, dot));
					try {
						bits |= owner.getField(k.substring(dot + 1).toUpperCase()).getInt(null);
					} catch (NoSuchFieldException e) {
						throw new IllegalArgumentException("no constant " + k);
					}
				}
			}
			return bits;
		}
	}
}
