package it.smi.adex.utils.i18n;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.core.runtime.ContributorFactoryOSGi;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * Base of the label classes (NLS-like): the public static non-final String fields of a subclass
 * are filled from its label file, resources/<simple name in lower case>[_<language>].properties
 * (Messages reads resources/messages.properties). A field with no label gets its own name. The
 * bundle's plugin.xml takes its "%key" texts from the same file (Bundle-Localization).
 */
public abstract class Translated {

	private static final Logger log = Logger.getLogger(Translated.class);
	private static final String LABELS_FOLDER = "resources.";
	private static final String[] TRANSLATED_ATTRIBUTES = { "name", "label", "tooltip", "description" };
	private static final Map<Class<?>, Map<String, String>> labels = new ConcurrentHashMap<>();

	protected static void translateLabels(Class<? extends Translated> clazz) {
		Map<String, String> map = getLabels(clazz);
		for (Field f : clazz.getDeclaredFields()) {
			int m = f.getModifiers();
			if (f.getType() != String.class || !Modifier.isPublic(m) || !Modifier.isStatic(m) || Modifier.isFinal(m))
				continue;
			try {
				f.set(null, map.getOrDefault(f.getName(), f.getName()));
			} catch (IllegalAccessException e) {
				log.error(e);
			}
		}
	}

	/**
	 * The labels of a label class, key to text, read once.
	 */
	public static Map<String, String> getLabels(Class<? extends Translated> clazz) {
		return labels.computeIfAbsent(clazz, Translated::readLabels);
	}

	private static Map<String, String> readLabels(Class<?> clazz) {
		Map<String, String> map = new HashMap<>();
		try {
			ResourceBundle rb = ResourceBundle.getBundle(LABELS_FOLDER + clazz.getSimpleName().toLowerCase(Locale.ROOT),
					Locale.getDefault(), clazz.getClassLoader());
			for (String key : rb.keySet())
				map.put(key, rb.getString(key));
		} catch (MissingResourceException e) {
			log.error("File delle etichette mancante per " + clazz.getName(), e);
		}
		return Collections.unmodifiableMap(map);
	}

	/**
	 * Checks the texts of the program's own extensions (views, perspectives, commands, pages...)
	 * before the workbench reads them: the registry has translated every "%key" it found in the
	 * label file, so a text still starting with "%" or "#" has no label and is reported.
	 */
	public static void translateExtensionPoints() {
		Bundle bundle = FrameworkUtil.getBundle(Translated.class);
		if (bundle == null || RegistryFactory.getRegistry() == null)
			return;
		for (IExtension ext : Platform.getExtensionRegistry().getExtensions(ContributorFactoryOSGi.createContributor(bundle)))
			for (IConfigurationElement ce : ext.getConfigurationElements())
				checkElement(ext, ce);
	}

	private static void checkElement(IExtension ext, IConfigurationElement ce) {
		for (String a : TRANSLATED_ATTRIBUTES) {
			String v = ce.getAttribute(a);
			if (v != null && (v.startsWith("%") || v.startsWith("#")))
				log.warn("Etichetta mancante: " + v + " in " + ext.getExtensionPointUniqueIdentifier());
		}
		for (IConfigurationElement child : ce.getChildren())
			checkElement(ext, child);
	}
}
