/*
 * Shows a bordered tree that fills the view and, when an element is opened, switches the workbench
 * window to the perspective whose id is the second entry of that String[] element; the first entry
 * is the label. The tree stays empty until the application-started event arrives through
 * EventManager, which sets the input and starts the news check. The view registers as an observer
 * when its control is built and unregisters on dispose.
 */
package it.smi.adex.views;

import it.smi.adex.contentproviders.MenuContentProvider;
import it.smi.adex.utils.Annotations;
import it.smi.adex.utils.NotifierManager;
import it.smi.palmax.event.EventManager;

import javax.event.Observes;

import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.WorkbenchException;
import org.eclipse.ui.part.ViewPart;

public class MenuView extends ViewPart {

	private TreeViewer treeViewer;

	public void createPartControl(Composite parent) {
		EventManager.registerObserver(this);

		GridLayout gl = new GridLayout();
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		parent.setLayout(gl);

		treeViewer = new TreeViewer(parent, SWT.BORDER);
		treeViewer.getTree().setLayoutData(
				new GridData(SWT.FILL, SWT.FILL, true, true));

		treeViewer.setContentProvider(new MenuContentProvider());
		treeViewer.setLabelProvider(new LabelProvider() {
			@Override
			public String getText(Object element) {
				// Elements that are not String[] get an empty label, so only array rows show text.
				if (element instanceof String[]) {
					return ((String[]) element)[0];
				}
				return "";
			}
		});

		treeViewer.addOpenListener(new IOpenListener() {
			public void open(OpenEvent event) {
				IStructuredSelection ss = (IStructuredSelection) event
						.getSelection();
				if (ss.isEmpty())
					return;
				if (!(ss.getFirstElement() instanceof String[]))
					return;
				String[] element = (String[]) ss.getFirstElement();
				// A one-entry array has a label but no perspective id, so opening it does nothing.
				if (element.length < 2)
					return;
				IWorkbenchWindow workbenchWindow = getViewSite()
						.getWorkbenchWindow();
				try {
					workbenchWindow.getWorkbench().showPerspective(element[1],
							workbenchWindow);
				} catch (WorkbenchException e) {
					// A failed perspective switch is only printed, and the current perspective
					// stays.
					e.printStackTrace();
				}
			}
		});
	}

	public void setFocus() {
		treeViewer.getTree().setFocus();
	}
	
	public void dispose(){
		super.dispose();
		EventManager.removeObserver(this);
	}
	
	

	public void observerEvents(@Observes @Annotations.ApplicationStarted Annotations.ApplicationStartedEvent event){
		// Setting the input here rather than in createPartControl keeps the tree unfilled until
		// the application-started event.
		treeViewer.setInput("x");
		NotifierManager.newsChecker();
	}
}
