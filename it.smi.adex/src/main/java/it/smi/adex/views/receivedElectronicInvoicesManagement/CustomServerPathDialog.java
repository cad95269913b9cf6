/*
 * Lets the user edit a custom user, server and directory (the USERCUSTOM, SRVCUSTOM and DIRCUSTOM
 * columns) and saves them to the database. createDialogArea builds the content from an XWT
 * definition and calls loadWidgets, which finds the three text fields, sets up the scrolled layout
 * and then fills the fields from SettingsUtils. Pressing OK runs a single SQL UPDATE, and the
 * dialog closes only if that update throws no SQLException. A nested resize listener lays the
 * scrolled content out to the visible width, but never narrower than 250 pixels.
 */
package it.smi.adex.views.receivedElectronicInvoicesManagement;

import it.smi.adex.Messages;
import it.smi.adex.utils.UIUtils;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;
import org.eclipse.e4.xwt.XWT;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class CustomServerPathDialog extends Dialog {

	private final Logger log = Logger.getLogger(CustomServerPathDialog.class);

	private Text textUserWidget;
	private Text textSrvWidget;
	private Text textDirWidget;

	
	public CustomServerPathDialog(Shell parentShell) {
		super(parentShell); 
		// Adding SWT.RESIZE to the inherited style makes the dialog resizable, so
		// DefaultFormControlAdapter has resize events to handle.
		setShellStyle( getShellStyle() | SWT.RESIZE);
	}
	
	
	private void loadWidgets(Control viewControl) {
		// 250 is the minimum content width that the listener enforces on every resize.
		ControlListener defFormCtrlAdap = new DefaultFormControlAdapter(250);		
		// The names must match elements in the XWT definition, and the casts assume those elements
		// are Text controls.
		textUserWidget = (Text) XWT.findElementByName(viewControl, "textUserWidget");	
		textSrvWidget = (Text) XWT.findElementByName(viewControl, "textSrvWidget");
		textDirWidget = (Text) XWT.findElementByName(viewControl, "textDirWidget");
				
		Composite cmp = (Composite)XWT.findElementByName(viewControl, "layoutComposite");
		ScrolledComposite scmp = (ScrolledComposite)XWT.findElementByName(viewControl, "scrLayoutComposite");
		scmp.setContent(cmp);
		// The minimum size is the content's preferred size, so the scrolled composite can show
		// scrollbars once the dialog is smaller than that.
		scmp.setMinSize(cmp.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		scmp.addControlListener(defFormCtrlAdap);

		// This must run after the three field assignments above, because loadData writes into
		// those fields.
		loadData();		
	}
	
	
	@Override
	protected Control createDialogArea(Composite parent) {		
		Control viewCtrl = UIUtils.createWidgetFromXWT(parent, CustomServerPathDialog.class, Messages.class);		
		// The content fills the available width but keeps its own height.
		viewCtrl.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));	
		loadWidgets(viewCtrl);
	    return viewCtrl;
	}
	
	
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
	    newShell.setText(Messages.percorsoserverpersonalizzato);
	}
	
	
	@Override
	protected void okPressed() {
		// When saveData returns false the dialog stays open with the user's input intact.
		if (saveData()) {
			super.okPressed();
		}
	}
	
	private boolean saveData() {
		// The statement's only row restriction is whatever SettingsUtils.getFirmClause appends;
		// the three placeholders take user, server and directory in that order.
		String updateQuery = 
				new StringBuilder(" UPDATE ")
    			.append(SqlLibrary.getInstance().getFileLibraryName("FTPSET55F"))
    			.append(" SET ")
    			.append("USERCUSTOM").append(" = ? ,")
    			.append("SRVCUSTOM").append(" = ? ,")
    			.append("DIRCUSTOM").append(" = ? ")
    			.append(SettingsUtils.getFirmClause())
				.toString();
		boolean saved = false;
		try (PreparedStatement ps = StatementFactory.newPreparedStatement(updateQuery)) {			
			// Pre-increment binds parameters 1, 2 and 3, in placeholder order.
			int i = 0;
			ps.setString(++i, textUserWidget.getText());	
			ps.setString(++i, textSrvWidget.getText());	
			ps.setString(++i, textDirWidget.getText());	
			ps.executeUpdate();
			// saved becomes true whenever the update completes, whatever the count of updated
			// rows.
			saved = true;
		} catch (SQLException e) {
			log.error("Errore in aggiornamento informazioni percorso server personalizzato  " + e.getMessage(), e);
			// saved stays false here, so okPressed leaves the dialog open after the error message.
			MessageDialog.openError(getShell(), Messages.percorsoserverpersonalizzato, e.getMessage());
		}
		return saved;
	}
	
	private void loadData() {
		textUserWidget.setText(SettingsUtils.getInstance().getUserCustomForDocumental());
		textSrvWidget.setText(SettingsUtils.getInstance().getSrvCustomForDocumental());
		textDirWidget.setText(SettingsUtils.getInstance().getDirCustomForDocumental());
	}
	
	
	@Override
	protected Point getInitialSize() {
		Point initialSize = super.getInitialSize();
		// The width computed by Dialog is widened by 70 pixels, and the height is left unchanged.
		return new Point(initialSize.x + 70, initialSize.y);
	}
	
	
	static class DefaultFormControlAdapter extends ControlAdapter {
		
		private final int minWidth;
		
		DefaultFormControlAdapter(int minWidth) {
			this.minWidth = minWidth;
		}

		public void controlResized(ControlEvent e) {
			ScrolledComposite sc = (ScrolledComposite) e.widget;
			Composite content = (Composite) sc.getContent();
			Point scSize = sc.getSize();
			Point initial = content.computeSize(SWT.DEFAULT, SWT.DEFAULT);
			// A vertical bar appears when the preferred height is larger than the visible height,
			// so its width is subtracted. Example: visible width 400, bar 17, border 1 gives a
			// wrap width of 400 - 17 - 2 = 381.
			if (initial.y > scSize.y) {
				initial = content.computeSize(scSize.x
					- sc.getVerticalBar().getSize().x
					- (sc.getBorderWidth() * 2), SWT.DEFAULT);
			} else {
				initial = content.computeSize(scSize.x - (sc.getBorderWidth() * 2), SWT.DEFAULT);
			}
			// Example: if the computed width is 180, it is raised to 250 before setSize.
			if (initial.x < minWidth)  initial.x = minWidth;
			content.setSize(initial);
			content.layout();
		}
		
	}
	
}
