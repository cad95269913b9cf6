/*
 * Keeps a shared JFace ColorRegistry of RGB colors keyed by hex strings. init must run once with a
 * Display before either get method, because both read the static registry, which is null until
 * then. init registers the hex value of each public static String constant, and get(int, int, int)
 * adds any other color the first time it is asked for.
 */
package it.smi.adex;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.resource.ColorRegistry;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

public final class Colors {
	public static final String ORANGE			= "FF7F00";
	public static final String RED				= "FF0000";
	
	public static final String CORNFLOWER_BLUE	= "ADD8E6";
	public static final String LIME_GREEN		= "32CD32";
	public static final String MANUAL_GREEN		= LIME_GREEN;
	public static final String WHITE			= "FFFFFF";

	public static final String YELLOW			= "FFD700";
	public static final String ZIP 				= YELLOW;
	public static final String WEAK_GREEN		= "DCFFE1";
	public static final String CELERY_GREEN 	= "C2FF91";
	public static final String LIGHT_YELLOW 	= "FFFF00";
	public static final String WEAK_BLUE 		= "BFCFFF";
	public static final String BLUE    			= "0066FF";
	public static final String GREY 			= "D3D3D3"; /*LIGHTGREY*/

	private static boolean _init = false;
	private static ColorRegistry registry;

	public static Color get (int r, int g, int b) {
		Assert.isTrue(r < 256 && r > -1);
		Assert.isTrue(g < 256 && g > -1);
		Assert.isTrue(b < 256 && b > -1);
		
		// The key is lowercase hex without leading zeros, so (0, 102, 255) gives "66ff", not the
		// constant "0066FF", and is cached as a separate entry.
		String s = Integer.toHexString((r << 16) | (g << 8) | b);
		Color c = registry.get(s);
		if (c == null)
			registry.put(s, new RGB(r, g, b));
		return registry.get(s);
	}

	public static Color get (String name) {
		return registry.get(name);
	}

	public static void init (Display display) {
		// Any later call returns here, so the registry stays bound to the first Display passed in.
		if (_init)
			return;
		registry = new ColorRegistry(display);

		// register every public static String constant of this class as a color keyed by its hex value
		loop: for (Field f : Colors.class.getFields()) {
			if (f.getType() != String.class || !Modifier.isStatic(f.getModifiers()))
				continue loop;
			try {
				String c = (String) f.get(null);
				int n = Integer.parseInt(c, 16);
				
				// Splits the packed value into its bytes: "FF7F00" parses to 0xFF7F00, giving red
				// 255, green 127, blue 0.
				registry.put(c, new RGB((n >>> 16) & 0xFF, (n >>> 8) & 0xFF, n & 0xFF));
			} catch (IllegalArgumentException | IllegalAccessException e) {
				// A value that isn't valid hex throws NumberFormatException, which is an
				// IllegalArgumentException, so it is printed and skipped.
				e.printStackTrace();
			}
		}

		_init = true;
	}
}
