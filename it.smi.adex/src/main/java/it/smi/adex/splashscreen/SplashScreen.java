/*
 * Shows a splash window that uses a bundled image as its background, with a status label and a
 * progress bar at the bottom. Callers share one instance through getInstance. They set the
 * progress count before open, then push messages and progress values. close drops the widget
 * references, so the next open builds a fresh shell.
 */
package it.smi.adex.splashscreen;

import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

public class SplashScreen {
	
	// Fields
	
		private Shell shell;
		private Label output;
		private ProgressBar progressBar;
		private Composite separator;
		/**
		 * A value of -1 means indeterminate; a value of 0 or more becomes the bar maximum when the
		 * shell is next created.
		 */
		private int progressCount = -1;
		
	// Constructors
		
		protected SplashScreen() {}
		
		/**
		 * The holder class is initialized only on the first getInstance call, so the instance is
		 * created lazily and exactly once by JVM class initialization.
		 */
		private static class SplashScreenHolder {
			private static final SplashScreen INSTANCE = new SplashScreen();
		}
		
		public static SplashScreen getInstance() {
			return SplashScreenHolder.INSTANCE;
		}
		
		public Shell getShell() {
			return shell;
		}
		
		public Label getOutput() {
			return output;
		}

		public ProgressBar getProgressBar() {
			return progressBar;
		}

	// Class methods

		protected void createShell() {
			Image PLugin_image = getImage("splash.bmp");
			shell = new Shell(SWT.APPLICATION_MODAL | SWT.BORDER);
			shell.setText("Warming up...");
			shell.setBackground(null); // use the shell background
			shell.setBackgroundMode(SWT.INHERIT_DEFAULT); 
			shell.setLayout(GridLayoutFactory.swtDefaults().create());

			// inventa la size da immagine
			Rectangle displayBounds = shell.getDisplay().getBounds();
			Rectangle splashImageBounds = PLugin_image.getBounds();
			// Clamps the window to the display, e.g. an 800x600 image on a 640x480 display gives a
			// 640x480 shell.
			shell.setSize(Math.min(displayBounds.width, splashImageBounds.width), Math.min(displayBounds.height, splashImageBounds.height));
			
			// immagine di sfondo
			shell.setBackgroundImage(PLugin_image);
			// The shell owns the image, so the image is freed when the shell is disposed.
			shell.addDisposeListener(e -> PLugin_image.dispose());

			separator = new Composite(shell, SWT.NONE);
			separator.setBackground(null); // use the shell background
			separator.setBackgroundMode(SWT.INHERIT_DEFAULT);
			// The spacer grabs all spare vertical space, which pushes the label and the bar to the
			// bottom edge.
			GridDataFactory.fillDefaults().hint(1, 1).grab(true, true).applyTo(separator);

			// outputLabel
			output = new Label(shell, SWT.LEFT | SWT.HORIZONTAL);
			output.setBackground(null); // use the shell background
			GridDataFactory.fillDefaults().grab(true, false).indent(10, 0).applyTo(output);

			// progressBar
			int progressBarStyle = SWT.HORIZONTAL | SWT.SMOOTH;
			// The style is fixed at creation, so setProgressCount only takes effect if it is
			// called before the shell is built.
			if (progressCount == -1)
				progressBarStyle |= SWT.INDETERMINATE;
			progressBar = new ProgressBar(shell, progressBarStyle);
			progressBar.setBackground(null); // use the shell background
			GridDataFactory.fillDefaults().grab(true, false).applyTo(progressBar);
			progressBar.setState(SWT.NORMAL);
			if (progressCount > -1) {
				progressBar.setMinimum(0);
				progressBar.setMaximum(progressCount);
			}

			centerControl(shell);

			shell.layout(true);
		}
		
		private Image getImage(String file) {
			Bundle bundle = FrameworkUtil.getBundle(SplashScreen.class);
			URL url = FileLocator.find(bundle,	new Path("image/" + file), null);
			ImageDescriptor image = ImageDescriptor.createFromURL(url);
			return image.createImage();
		}
	
		public void setProgressCount(int count) {
			// Any count below -1 is normalized to the indeterminate marker.
			if (count < -1)
				count = -1;
			this.progressCount = count;
		}

		public void open() {
			// An existing live shell is reused, so a count set after it was built is ignored.
			if (shell == null || shell.isDisposed())
				createShell();	
			shell.open();
			separator.redraw();
			shell.redraw();
			// update paints pending damage now instead of waiting for the event loop.
			shell.update();
		}

		public void setMessage(String message) {
			if (output == null || output.isDisposed() || message == null)
				return;
			
			output.setText(message);
			shell.redraw();
			shell.update();
		}

		public void setProgress(int progress) {
			if (progressBar == null || progressBar.isDisposed())
				return;
			
			int min = progressBar.getMinimum();
			// Clamps into the bar range, e.g. with max 10 a value of 15 becomes 10.
			if (progress < min)
				progress = min;
			int max = progressBar.getMaximum();
			if (progress > max)
				progress = max;
			progressBar.setSelection(progress);
			shell.redraw();
			shell.update();
		}

		public void endProgress() {
			// When the count is -1, the value is clamped up to the bar minimum.
			setProgress(progressCount);
		}

		public void close() {
			if (shell == null)
				return;
			
			if (!shell.isDisposed()) {
				shell.setText("Adeguamenti Fiscali");
				shell.close();
			}
			// Clearing these fields makes open rebuild the shell, and resetting the count makes
			// the next run indeterminate unless a new count is set.
			shell = null;
			output = null;
			progressBar = null;
			progressCount = -1;
		}

		private void centerControl(Shell shell) {
			Rectangle monitorArea = shell.getMonitor().getClientArea(); //Display dimension 
			Point sizeControl = shell.getSize();
			// Centers on the monitor client area, e.g. area 1920x1040 and shell 800x600 gives
			// (560, 220).
			Point newLocation = new Point(monitorArea.width / 2 - sizeControl.x / 2, monitorArea.height / 2 - sizeControl.y / 2);
			shell.setLocation(newLocation);
		}

}
