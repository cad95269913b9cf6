// Stand-in for e4 XWT: the class loader through which a layout's element classes are found.
package org.eclipse.e4.xwt;

public class DefaultLoadingContext {
	private final ClassLoader classLoader;

	public DefaultLoadingContext(ClassLoader classLoader) {
		this.classLoader = classLoader != null ? classLoader : DefaultLoadingContext.class.getClassLoader();
	}

	public Class<?> loadClass(String name) throws ClassNotFoundException {
		try {
			return Class.forName(name, false, classLoader);
		} catch (ClassNotFoundException e) {
			return Class.forName(name, false, DefaultLoadingContext.class.getClassLoader());
		}
	}
}
