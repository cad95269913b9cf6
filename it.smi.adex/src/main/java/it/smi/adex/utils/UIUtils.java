/*
 * Loads XWT view files into SWT controls, with optional translation of "#key" labels. It also
 * shows OK/Cancel confirmation dialogs, converts between Date, SWT DateTime and yyyyMMdd
 * BigDecimal values, centres images in table cells, and exports the log or an invoice XML as a
 * zip. The date helpers share static SimpleDateFormat instances. The methods that use
 * isoDateFormat, itaDateFormat, uiDateTimeFormat or itaDateTimeFormat are static synchronized, so
 * they all take the lock on the UIUtils class.
 */
package it.smi.adex.utils;

import it.smi.adex.impacchettatore.ZipFolder;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.adex.utils.i18n.Translated;
import it.smi.palmax.logging.LoggingUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.e4.xwt.DefaultLoadingContext;
import org.eclipse.e4.xwt.IXWTLoader;
import org.eclipse.e4.xwt.XWT;
import org.eclipse.e4.xwt.callback.ICreatedCallback;
import org.eclipse.e4.xwt.forms.ToolKitUtil;
import org.eclipse.e4.xwt.internal.utils.UserData;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.FrameworkUtil;

public class UIUtils {
	static final SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyyMMdd");
	static final SimpleDateFormat itaDateFormat = new SimpleDateFormat("dd/MM/yyyy");
	static final SimpleDateFormat itaDateTimeFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
	static final SimpleDateFormat uiDateTimeFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

	static final SimpleDateFormat isoDateTimeFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
	/**
	 * Set once by the static block to midnight at the start of 1940 as parsed by isoDateFormat; if
	 * that parse fails, it falls back to the formatter's own two-digit-year start.
	 */
	static Date twoDigitStartDate;
	static {
		try {
			twoDigitStartDate = isoDateFormat.parse("19400101");
		} catch (ParseException e) {
			twoDigitStartDate = isoDateFormat.get2DigitYearStart();
			e.printStackTrace();
		}
	}

	public static Date getTwoDigitStartDate() {
		return twoDigitStartDate;
	}

	public static <K> Control createWidgetFromXWT(Composite parent, Class<K> xwtToCreate) {
		return createWidgetFromXWT(parent, xwtToCreate, null);
	}

	/**
	 * Sentinel for classes without public getText()/setText(String); it is compared by reference,
	 * so its null contents are never read.
	 */
	private final static Method[] EMPTY_PAIR = new Method[2];

	/**
	 * Caches the getter/setter pair per widget class, keyed by identity, for every load in the
	 * process.
	 */
	private final static Map<Class<?>, Method[]> methodMap = new IdentityHashMap<>();

	/**
	 * Resolves "<SimpleName>.xwt" under /resources/, from the OSGi bundle of xwtToCreate or, when
	 * no bundle exists, from the class path. A creation callback collects text-bearing widgets and
	 * adapts each control to the forms toolkit. After loading, when messages is given, each
	 * collected text of the form "#key" is replaced by the static String field key of messages. A
	 * missing field leaves the bare key, so "#title" becomes "title". Per-widget errors are
	 * printed and skipped; any other failure is rethrown as an Error naming the file.
	 */
	public static <K> Control createWidgetFromXWT(Composite parent, Class<K> xwtToCreate,
			Class<? extends Translated> messages) {
		Control viewCtrl = null;
		String name = xwtToCreate.getSimpleName() + ".xwt";
		try {
			URL url = FrameworkUtil.getBundle(xwtToCreate) == null ? xwtToCreate.getResource("/resources/" + name) // plain class path (tests)
					: FileLocator.resolve(FrameworkUtil.getBundle(xwtToCreate).getEntry("/resources/" + name));
			Map<String, Object> options = new HashMap<>();
			options.put("XWT.Class", parent);
			options.put("XWT.Container", parent);
			Map<Widget, Object> widgets = new IdentityHashMap<>();
			ICreatedCallback callback = sender -> {
				if (sender instanceof Widget) {
					// computeIfAbsent runs the reflection lookup once per class; only widgets
					// whose class gets a real pair are recorded for relabelling.
					if (methodMap.computeIfAbsent(sender.getClass(), k -> {
						try {
							Method[] ms = { k.getMethod("getText"), k.getMethod("setText", String.class) };
							ms[0].setAccessible(true);
							ms[1].setAccessible(true);
							return ms;
						} catch (NoSuchMethodException e) {
							return EMPTY_PAIR;
						} catch (Exception e) {
							throw new RuntimeException(e);
						}
					}) != EMPTY_PAIR)
						widgets.put((Widget) sender, null);
				}
				Widget widget = UserData.getWidget(sender);
				if (widget instanceof Control) {
					ToolKitUtil.adapt((Control) widget);
				}
			};
			options.put(IXWTLoader.CREATED_CALLBACK, callback);
			// Set on XWT before every load so the file is read with the class loader of
			// xwtToCreate.
			XWT.setLoadingContext(new DefaultLoadingContext(xwtToCreate.getClassLoader()));
			viewCtrl = (Control) XWT.loadWithOptions(url, options);
			if (messages != null) {
				// Caches the resolved text per key within this call, so a key used by several
				// widgets is looked up once.
				HashMap<String, String> labels = new HashMap<>();
				widgets.keySet().forEach(w -> {
					Method[] ms = methodMap.get(w.getClass());
					Method get = ms[0];
					Method set = ms[1];
					try {
						String text = (String) get.invoke(w);
						if (text.startsWith("#")) {
							set.invoke(w, labels.computeIfAbsent(text.substring(1), key -> {
								try {
									return (String) messages.getDeclaredField(key).get(null);
								} catch (NoSuchFieldException e) {
									return key;
								} catch (Exception e) {
									e.printStackTrace();
									return key;
								}
							}));
						}
					} catch (Exception x) {
						x.printStackTrace();
					}
				});
			}
			return viewCtrl;
		} catch (Throwable e) {
			throw new Error("Unable to load " + name, e);
		}
	}

	public static int showReloadMessageBox(Shell parentShell) {
		MessageBox dialog = new MessageBox(Display.getCurrent().getActiveShell(), SWT.OK | SWT.CANCEL | SWT.ICON_QUESTION);
		dialog.setText("Dati modificati");
		dialog.setMessage("Vi sono dati modificati. Premere 'OK' per perdere le modifiche e ricaricare i dati.");
		return dialog.open();
	}

	public static boolean getConfirmQuestionMessage(String title, String message) {
		MessageBox dialog = new MessageBox(Display.getCurrent().getActiveShell(), SWT.OK | SWT.CANCEL | SWT.ICON_QUESTION);
		dialog.setText(title);
		dialog.setMessage(message);
		if (dialog.open() == SWT.OK)
			return true;
		return false;
	}

	/**
	 * Finds a parent shell through a chain of fallbacks: the current or default display, its
	 * active shell, its first shell, then the active workbench window. If none is found but a
	 * display exists, it creates a temporary Shell and disposes of it in the finally block, even
	 * when open() throws. Returns true only for OK.
	 */
	public static boolean getConfirmQuestionMessageLinuxSafe(String title, String message) {
		Display display = Display.getCurrent();
		if (display == null)
			display = Display.getDefault();
		Shell shell = null;
		if (display != null) {			
			shell = display.getActiveShell();
			if (shell == null) {
				Shell[] shells = display.getShells();
				if (shells != null && shells.length > 0)
					shell = shells[0];														
			}
		}

		if (shell == null && PlatformUI.isWorkbenchRunning()) {
			if (PlatformUI.getWorkbench().getActiveWorkbenchWindow() != null)
				shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
		}
		
		Shell createdShell = null;
		if(shell == null && display != null)
			shell = createdShell = new Shell(display);

		MessageBox dialog = new MessageBox(shell, SWT.OK | SWT.CANCEL | SWT.ICON_QUESTION);
		dialog.setText(title);
		dialog.setMessage(message);
		int result;
		try {
			result = dialog.open();
		} finally {
			if (createdShell != null)
				createdShell.dispose();
		}
		if (result == SWT.OK)
			return true;
		return false;
	}

	public static boolean isLinux() {
		String os = System.getProperty("os.name");
		if (os != null && os.toLowerCase().contains("linux"))
			return true;
		return false;
	}

	/**
	 * Chooses the fallback path when the os.name property contains "linux", in any letter case.
	 */
	public static boolean confirmMessage(String title, String message) {
		if (isLinux())
			return getConfirmQuestionMessageLinuxSafe(title, message);
		else
			return getConfirmQuestionMessage(title, message);
	}

	/**
	 * Builds a yyyyMMdd number from the DateTime, or from today's date when it is null. SWT months
	 * are 0-based, so month index 2 becomes "03". Day and month are padded to two digits, so day 5
	 * gives "05". The year is not padded.
	 */
	public static BigDecimal fromDateToBigDecimal(DateTime date) {
		String day;
		String month;
		String year;

		if (date != null) {
			day = String.valueOf(date.getDay());
			month = String.valueOf(date.getMonth() + 1);
			year = String.valueOf(date.getYear());
		} else {
			year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
			month = String.valueOf(Calendar.getInstance().get(Calendar.MONTH) + 1);
			day = String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
		}

		if (day.length() == 1)
			day = "0" + day;

		if (month.length() == 1)
			month = "0" + month;

		String dateS = year + month + day;
		return new BigDecimal(dateS);
	}

	/**
	 * Splits an 8-character yyyyMMdd value into {year, 0-based month, day}, matching SWT DateTime,
	 * so "07" in positions 4–5 gives 6. The value "0" yields {0, 0, 0}. Shorter non-zero strings
	 * throw StringIndexOutOfBoundsException.
	 */
	public static Integer[] fromObjectDateToBigDecimalDate(Object date) {
		String dateS = String.valueOf(date);
		int year = 0, month = 0, day = 0;
		if (!dateS.equals("0")) {
			year = Integer.valueOf(dateS.substring(0, 4));
			month = Integer.valueOf(dateS.substring(4, 6)) - 1;
			day = Integer.valueOf(dateS.substring(6, 8));
		}
		Integer[] dateAll = new Integer[3];
		dateAll[0] = year;
		dateAll[1] = month;
		dateAll[2] = day;
		return dateAll;
	}

	/**
	 * Centres the image in the cell. For a 100-pixel cell and a 20-pixel image, the offset is
	 * 100/2 − 20/2 = 40. When the image is at least as large as the cell, the offset is ≤ 0 and it
	 * is drawn at the cell's left or top edge.
	 */
	public static void drawImageInTableItem(Image image, Event event) {
		if (image == null)
			return;

		Rectangle bounds = ((TableItem) event.item).getBounds(event.index);
		Rectangle imgBounds = image.getBounds();
		bounds.width /= 2;
		bounds.width -= imgBounds.width / 2;
		bounds.height /= 2;
		bounds.height -= imgBounds.height / 2;
		final int x = bounds.width > 0 ? bounds.x + bounds.width : bounds.x;
		final int y = bounds.height > 0 ? bounds.y + bounds.height : bounds.y;
		event.gc.drawImage(image, x, y);
	}

	public static synchronized BigDecimal fromNotNullDateToBigDecimal(Date date) {
		// Non-lenient mode makes the parse in fromBigDecimalToDate reject out-of-range fields,
		// such as month 13, with a ParseException instead of rolling them over.
		isoDateFormat.setLenient(Boolean.FALSE);
		return new BigDecimal(isoDateFormat.format(date));
	}

	public static synchronized Date fromBigDecimalToDate(BigDecimal date) throws ParseException {
		isoDateFormat.setLenient(Boolean.FALSE);
		return isoDateFormat.parse(date.toString());
	}

	public static synchronized String toUiDateTime(Date data) {
		return uiDateTimeFormat.format(data);
	}

	public static synchronized String toItaDateTime(Date data) {
		return itaDateTimeFormat.format(data);
	}

	/** An empty field counts as zero. */
	public static BigDecimal toBigDecimal(Object value) {
		// A non-null value whose toString is not a decimal number throws NumberFormatException.
		return value == null ? BigDecimal.ZERO : new BigDecimal(value.toString());
	}

	/**
	 * Reformats a yyyyMMdd number as dd/MM/yyyy; it returns null, after printing the trace, when
	 * the value does not parse.
	 */
	public static synchronized String fromBDToString(BigDecimal data) {
		try {
			return itaDateFormat.format(isoDateFormat.parse(String.valueOf(data)));
		} catch (ParseException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static void ExportLog(Shell shell) {
		try {
			URL path = LoggingUtils.getLogPath();
			File file = SettingsUtils.getFile(path, LoggingUtils.getLogFileName());

			// A millisecond timestamp makes the suggested file name unique per export.
			String timestamp = isoDateTimeFormat.format(new Date());
			String toFileName = "log_fiscality_" + timestamp;
			FileDialog fd = new FileDialog(shell, SWT.SAVE);
			fd.setText("Salva log con nome");
			fd.setFileName(toFileName);
			fd.setFilterExtensions(new String[] { ".zip" });
			toFileName = fd.open();
			// A cancelled dialog returns null, and the method ends without writing.
			if (toFileName == null || toFileName.trim().isEmpty()) {
				return;
			}
			File toFile = Paths.get(toFileName).toFile();
			try {
				ZipFolder.zipFile(file.getPath(), toFileName);
			} catch (Exception e) {
				// Removes a partly written archive; the rethrow is caught by the outer handler,
				// which only prints it.
				toFile.delete();
				throw e;
			}

			String folder = toFile.getParentFile().getAbsolutePath();
			// Opens the folder holding the saved zip in the system file browser.
			Program.launch(folder);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Zips the XML file and the text as FATTURA_ID_<id>.XML and FATTURA_ID_<id>.txt.
	 */
	public static void ExportXml(Shell shell, Path xmlFile, String text, int id) {
		try {
			String entry = "FATTURA_ID_" + String.valueOf(id).trim();
			String toFileName = entry + ".zip";
			FileDialog fd = new FileDialog(shell, SWT.SAVE);
			fd.setText("Salva zip con nome");
			fd.setFileName(toFileName);
			fd.setFilterExtensions(new String[] { ".zip" });
			toFileName = fd.open();
			if (toFileName == null || toFileName.trim().isEmpty()) {
				return;
			}
			File toFile = Paths.get(toFileName).toFile();
			// try-with-resources closes the stream, which finishes the zip, before the folder is
			// opened.
			try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(toFile))) {
				zip.putNextEntry(new ZipEntry(entry + ".XML"));
				Files.copy(xmlFile, zip);
				zip.putNextEntry(new ZipEntry(entry + ".txt"));
				// The text is encoded with the platform default charset.
				zip.write(text.getBytes());
			}

			String folder = toFile.getParentFile().getAbsolutePath();
			Program.launch(folder);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
