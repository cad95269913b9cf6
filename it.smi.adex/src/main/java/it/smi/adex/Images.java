/*
 * Registers the plugin's icon paths in the plugin's shared JFace ImageRegistry and builds overlay
 * icons from them. init must run before get or getDescriptor, since the static registry is null
 * until then. init reads each public static String constant by reflection and registers a
 * descriptor for its path, using the path as the key. getBulletedIcon draws a bullet image onto a
 * corner of a base image and caches the composite descriptor under a key built from both paths and
 * the corner code. getBulletedImage then has the same registry turn that descriptor into an Image.
 */
package it.smi.adex;

import it.smi.adex.app.Activator;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.eclipse.jface.resource.CompositeImageDescriptor;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.ui.plugin.AbstractUIPlugin;

public final class Images {
	public static final String STOP            						= "icons/stop.png";
	public static final String EDIT            						= "icons/pencil.png";
	public static final String TEXT_EDIT            				= "icons/text_edit.png";
	public static final String SMALL_ARROW_UP	 					= "icons/small_arrow_up.gif";
	public static final String SMALL_ARROW_DOWN 	 				= "icons/small_arrow_down.gif";
	public static final String REFRESH            					= "icons/arrow_refresh.png";
	public static final String EXTRACT								= "icons/arrow_join.png";
	public static final String SEND								    = "icons/book_go.png";
	public static final String DELETE								= "icons/cross.png";
	public static final String ADD									= "icons/add.png";
 	public static final String WARNING            					= "icons/error.png";
 	public static final String TRANSACTION            			    = "icons/rainbow.png";
 	public static final String WARNING_DECO            			    = "icons/warning.png";
 	public static final String CTR_LOGIN							= "icons/start_gear.png";
 	public static final String VISIBLE								= "icons/visible.gif";
 	public static final String INVISIBLE							= "icons/invisible.gif";
 	public static final String MY_SEND		                        = "icons/file_change.gif";
 	public static final String MONEY								= "icons/money_euro.png";
 	public static final String WELCOME_GB							= "icons/welcome_GB.jpg";
 	public static final String WELCOME_ESP							= "icons/welcome_esp_new.jpg";
 	public final static String WELCOME            					= "icons/welcome.jpg";
 	public static final String CALENDAR							    = "icons/calendar.png";
 	public static final String ATTACHMENT							= "icons/11020.annotate.gif";
 	public static final String TRASH								= "icons/trash.gif";
 	public static final String SHOW									= "icons/showPreview.gif";
 	public static final String IMPORT								= "icons/14086.restart_task.gif";
 	public static final String USER								    = "icons/user.gif";
 	public static final String REPORT								= "icons/13694.e_print_topic.gif";
 	public static final String EXTRACT_TEXT							= "icons/table.png";
	public static final String COPY									= "icons/copy_edit.gif";
 	public static final String DETAIL_VIEW							= "icons/details_view.gif";
 	public static final String CONFIRM								= "icons/tick_green_big.gif";
	public static final String COPY_CANCEL							= "icons/gear_delete.png";
	public static final String COPY_REPLACE							= "icons/gear_replace.png";
	public static final String RESEND_SCRAP							= "icons/gear_resend.png";
	public static final String SOSPENDI								= "icons/sospendi.gif";
	public static final String RIPRISTINA							= "icons/resume.gif";
	public static final String SHOW_SUSPENDED						= "icons/show_suspended.gif";
	public static final String SUM									= "icons/sum.png";
	public static final String EXPORT								= "icons/export.gif";
	public static final String RUBBER								= "icons/clear.gif";
	public static final String SEARCH								= "icons/searchres.gif";
	public static final String TEMPERATURE							= "icons/temperature.png";
	public static final String NEW									= "icons/newfile_wiz.gif";
	public static final String LOGIN            					= "icons/header_login.png";
	public static final String Link            						= "icons/link.gif";
	public static final String ANOMALY            					= "icons/anomaly.gif";
	public static final String DOCUMENTERROR            			= "icons/docerror.png";
	public static final String INPROGRESS            			    = "icons/circle_wait_3.png";

	public static final String CONFIGURE 			                = "icons/configure.png";
	public static final String MEDAL                                = "icons/medal-bronze-red-premium.png";
	public static final String CLIP                                 = "icons/icon_attachment.gif";
	public static final String DISCOVERY_XC                         = "icons/discoveryXC.png";
	public static final String DISCOVERY_XC_T                       = "icons/discoveryXC.ico";
	public static final String INFO                                 = "icons/infoIconGrey.png";
	public static final String TESTATA_DIALOGO                      = "icons/testataDialogo.png";
	public static final String PDF_ICON                             = "icons/pdfIcon.png";
	public static final String IMPORT_ARROW                         = "icons/import_arrow.png";
	public static final String REPAIR                               = "icons/repair.gif";
	public static final String EMPTY_IMAGE                          = "icons/empty_image.gif";
	public static final String SMARTMODE                            = "icons/smartmode_co.gif";
	public static final String LOOP                                 = "icons/loop_obj.gif";
	public static final String DOWNLOAD                             = "icons/17022.package_mode.png";
	public static final String ALERT                                = "icons/ihigh_obj.gif";
	/**
	 * Same path as CONFIRM, so both names resolve to one registry entry; init's put for the second
	 * of them is rejected because the key is already in use.
	 */
	public static final String DONE                                 = "icons/tick_green_big.gif";
	public static final String ACCEPT								= "icons/accept_action.gif";
	public static final String HELP_INFO							= "icons/icon-info16.png";
	public static final String BULLET_RED							= "icons/bullet_red.png";
	public static final String CLOSE								= "icons/close.png";
	public static final String INFORMATION							= "icons/icon-info48.png";
	public static final String NOTIFY								= "icons/notify.png";
	public static final String LOCK_CLOSED                          =  "icons/lock_closed.png";
	public static final String CHARTSELECTOR                          =  "icons/chartselector.gif";	
	public static final String DELETE_SMART                         = "icons/delete_smart.gif";
	public static final String BAD                          		= "icons/NO.png";
	public static final String WELL                          		= "icons/OK.png";
	public static final String SHOW_REPORT                          = "icons/report.png";
	public static final String FILTER                          		= "icons/filter.png";

	public enum BulletPosition {
		/**
		 * Each code sits between the base and bullet paths in a composite's registry key, so the
		 * four corners of one pair never share a key.
		 */
		TopLeft("_TL_"), TopRight("_TR_"), BottomLeft("_BL_"), BottomRight("_BR_");

		private final String code;

		private BulletPosition(String code) {
			this.code = code;
		}

		@Override
		public String toString() {
			// Returns the short code rather than the constant name, which gives composite keys
			// such as "icons/add.png_TR_icons/bullet_red.png".
			return code;
		}
	}

	private static boolean _init = false;
	private static ImageRegistry registry;

	public static ImageDescriptor getDescriptor(final String name) {
		// Returns null for a key that has not been registered.
		return registry.getDescriptor(name);
	}

	public static Image get(String name) {
		// The registry creates the Image from its descriptor on first request and keeps it, so the
		// Image belongs to the registry and callers must not dispose it.
		return registry.get(name);
	}

	public static void init() {
		if (_init)
			return;
		// Uses the Activator's own registry, so other code that uses that registry sees the same
		// keys and images.
		registry = Activator.getDefault().getImageRegistry();

		// register every public static String constant of this class as an image keyed by its path
		loop: for (Field f : Images.class.getFields()) {
			if (f.getType() != String.class || !Modifier.isStatic(f.getModifiers()))
				continue loop;
			try {
				String c = (String) f.get(null);
				
				// Each path is resolved relative to the it.smi.adex bundle.
				registry.put(c, AbstractUIPlugin.imageDescriptorFromPlugin("it.smi.adex", c));
			} catch (IllegalArgumentException | IllegalAccessException e) {
				// Also reached when ImageRegistry.put rejects a key already in use, as with
				// CONFIRM and DONE; the duplicate is printed and the loop goes on.
				e.printStackTrace();
			}
		}

		_init = true;
	}

	public static Image getBulletedImage(String base, String bullet, BulletPosition pos) {
		String name = base + pos.toString() + bullet;
		// Looking up the finished Image first avoids building a new descriptor on every call.
		Image im = get(name);

		if (im == null) {
			// Registers the composite descriptor under name, so the next get can build the Image
			// from it.
			getBulletedIcon(base, bullet, pos);
			im = get(name);
		}

		return im;
	}

	/**
	 * Both base and bullet must already be registry keys, normally through init; they are looked
	 * up only when the composite is sized or drawn, not here.
	 */
	public static ImageDescriptor getBulletedIcon(final String base, final String bullet, final BulletPosition pos) {
		String name = base + pos.toString() + bullet;
		ImageDescriptor id = getDescriptor(name);

		// A new descriptor is built only when the key is missing, so the put below never meets a
		// key already in use.
		if (id == null) {
			id = new CompositeImageDescriptor() {
				// The composite takes the base image's size, so a bullet larger than the base is
				// cut off. An unregistered base makes getDescriptor return null, and the exception
				// escapes because nothing here catches it.
				protected Point getSize() {
					ImageData data = getDescriptor(base).getImageData();
					return new Point(data.width, data.height);
				}

				protected void drawCompositeImage(int width, int height) {
					try {
						ImageData baseData = getDescriptor(base).getImageData();
						ImageData bulletData = getDescriptor(bullet).getImageData();

						// The base is drawn first so the bullet lies on top of it.
						drawImage(baseData, 0, 0);

						int x = 0, y = 0;

						switch (pos) {
						case TopLeft:
							x = 0;
							y = 0;
							break;
						case TopRight:
							// Aligns the bullet's right edge with the base's right edge: a 16x16
							// base with an 8x8 bullet gives x = 8, and BottomRight then gives (8,
							// 8).
							x = baseData.width - bulletData.width;
							y = 0;
							break;
						case BottomLeft:
							x = 0;
							y = baseData.height - bulletData.height;
							break;
						case BottomRight:
							x = baseData.width - bulletData.width;
							y = baseData.height - bulletData.height;
							break;
						}

						drawImage(bulletData, x, y);
					} catch (Exception x) {
						// Any failure, such as an unregistered bullet, is printed, and the
						// composite keeps whatever was drawn before it.
						x.printStackTrace();
					}
				}
			};
			registry.put(name, id);
		}

		return id;
	}
}
