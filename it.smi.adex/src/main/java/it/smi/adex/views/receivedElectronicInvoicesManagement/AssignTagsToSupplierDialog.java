package it.smi.adex.views.receivedElectronicInvoicesManagement;

import it.smi.adex.utils.Annotations;
import it.smi.adex.utils.UIUtils;
import it.smi.adex.utils.receivedElectronicInvoicesManagement.ReceivedElectronicInvoicesUtils;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.event.Event;

import org.apache.log4j.Logger;
import org.eclipse.e4.xwt.XWT;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.nebula.jface.gridviewer.GridTableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Dialog that edits one supplier's tags, saves them in the supplier extension table and fires a
 * change-tags event after a successful save.
 */
public class AssignTagsToSupplierDialog extends TrayDialog {

	/** The viewer. */
	protected GridTableViewer viewer;
	protected Control context;
	/**
	 * Set once in the constructor. supplierTags fills the text field. A non-empty contoXPiva keeps
	 * the table row when the tags are cleared.
	 */
	private final String supplier, supplierDesc, supplierTags, contoXPiva;

	private Text supplierTagsTxt;
	private Group supplierGroupTxt;
	
	private final String extensionTableName = "FTFPE00F";
	/**
	 * The library-qualified table name, resolved once per instance and put into all four queries.
	 */
	private String extensionTable = SqlLibrary.getInstance().getFileLibraryName(extensionTableName);
	
	private final Event<Annotations.ReceivedElectronicInovicesManagementChangeTagsEvent> event = new Event<>(Annotations.ReceivedElectronicInovicesManagementChangeTags.class);

	private final Logger log = Logger.getLogger(AssignTagsToSupplierDialog.class);

	public AssignTagsToSupplierDialog(final Shell parentShell, String supplier, String supplierDesc, String supplierTags, String contoXPiva) {
		super(parentShell);
		this.supplier = supplier;
		this.supplierDesc = supplierDesc;
		this.supplierTags = supplierTags;
		this.contoXPiva = contoXPiva;
		this.setShellStyle(this.getShellStyle() | SWT.RESIZE);
	}

	@Override
	protected Control createDialogArea(final Composite parent) {
		parent.getShell().setText("Assegna tags a fornitore");
		context = UIUtils.createWidgetFromXWT(parent, this.getClass());
		context.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// These names must match the elements in the XWT layout loaded for this class.
		supplierTagsTxt = (Text) XWT.findElementByName(context, "supplierTags");
		supplierGroupTxt = (Group) XWT.findElementByName(context, "supplierGroup");
		supplierTagsTxt.setText(supplierTags);
		supplierGroupTxt.setText("Fornitore "+supplier+" - "+supplierDesc);
		
		return context;
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
	    createButton(parent, IDialogConstants.OK_ID, "Ok", true);
	    createButton(parent, IDialogConstants.CANCEL_ID, "Annulla", false);
	  }
	  
	 @Override
	  protected void buttonPressed(int buttonId) {
	    if (IDialogConstants.CANCEL_ID == buttonId) {
	    	close();
	    } else {
	    	okPressed();
	    }
	  }

	  @Override
	  public boolean close() {
	    return super.close();
	  }

	 @Override
	protected void okPressed() {
		// Trimming makes whitespace-only input count as empty, so no row is inserted and the
		// existing row may be deleted.
		String newTags = supplierTagsTxt.getText().trim();
		try {
			suppliersExtensionUpdate(supplier, newTags, contoXPiva);
			// Tags are passed to the automatic-accounting side only when they are non-empty, so
			// clearing tags never reaches it.
			if (ReceivedElectronicInvoicesUtils.isAutomaticAccountingActive() && !newTags.isEmpty()) {
				ReceivedElectronicInvoicesUtils.setTagsToSupplierCX(supplier, newTags);
			}
		} catch (Exception e) {
			// Errors are logged and shown, and the dialog stays open.
			log.error("File "+extensionTableName+" - Anagrafica estensione fornitori: "+e.getMessage());
			MessageDialog.openError(getShell(), "Errore", "Salvataggio tags non riuscito: " + e.getMessage());
			return;
		}
		super.okPressed();
	}

	
	/**
	 * Verifica l'esistenza del supplier all'interno del file di estensione anagrafica fornitori.
	 * @param supplier     la chiave primaria del dato (cod. fornitore).
	 * Se l'esistenza del dato a file viene accertata, allora se ne aggiorna il valore del tags, eventualmente sostituito
	 * se è stata impostata una nuova tag, o invece il dato viene cancellato se il tag con cui 
	 * è stato attribuito al fornitore non è più presente.
	 * Qualora il dato non sia stato trovato a file e che invece nell'applicazione è stato attribuito il nuovo tag, si 
	 * procede invece al relativo inserimento nella tabella di appoggio.
	 * @param newTags             le nuove tags da attribuire al fornitore.
	 * @param contoXPiva          se valorizzato, il record non viene cancellato anche se le tags sono vuote.
	 * @throws Exception          in caso di errore nell'accesso al file di estensione.
	 */
	private void suppliersExtensionUpdate(String supplier, String newTags, String contoXPiva) throws Exception {
		// Outcomes: no row and non-empty tags inserts a row. No row and empty tags does nothing. A
		// row with empty tags and empty contoXPiva is deleted. Any other row is updated.
		try (PreparedStatement findPs = StatementFactory.newPreparedStatement(getFindRecordQuery());) {
			findPs.setString(1, supplier);
			try (ResultSet rs = findPs.executeQuery();) {
				if (rs.next()) {
					// COUNT(*) always returns one row, so rs.next() succeeds whenever the query
					// runs.
					if (rs.getInt("CONTA") == 0) {
						if (!newTags.isEmpty()) { 
						/** Solo se sta effettivamente scrivendo una tag diversa da stringa vuota */
							try (PreparedStatement ps = StatementFactory.newPreparedStatement(getInsertQuery());) 
							{	
								int i = 0;
								ps.setString(++i, supplier);
								ps.setString(++i, newTags);
								ps.execute();
							} catch (Exception e) {
								throw new Exception("errore in inserimento record: " + e + " causata da " + getInsertQuery());
							}
						}
					} else {
						// contoXPiva must not be null here.
						if(newTags.isEmpty() && contoXPiva.isEmpty()){ 
						//Se il record deve essere cancellato in quanto la tags originale non è più presente ed è stato cancellato il relativo valore
						//Se il numero di conto è valorizzato il record viene invece mantenuto
							try (PreparedStatement ps = StatementFactory.newPreparedStatement(getDeleteQuery());) {
								int i = 0;
								ps.setString(++i, supplier);
								ps.execute();
							} catch (Exception e) {
								throw new Exception("errore in cancellazione record: " + e + " causata da " + getDeleteQuery());
							}
						}else{ //Se il record deve essere aggiornato con una nuova tags (anche se uguale alla precedente)
							try (PreparedStatement ps = StatementFactory.newPreparedStatement(getUpdateQuery());) 
							{	
								int i = 0;
								ps.setString(++i, newTags);
								ps.setString(++i, supplier);
								ps.executeUpdate();
							} catch (Exception e) {
								throw new Exception("errore in aggiornamento record: " + e + " causata da " + getUpdateQuery());
							}
						}
					}
				}
			}
		} catch (Exception e) {
			// This also wraps the insert, update and delete exceptions, so their messages appear
			// inside this one.
			throw new Exception("errore in controllo esistenza record: " + e + " causata da " + getFindRecordQuery());
		}

		// Reached only if no exception was thrown, including when nothing was written.
		final Annotations.ReceivedElectronicInovicesManagementChangeTagsEvent changeTags = new Annotations.ReceivedElectronicInovicesManagementChangeTagsEvent();
		event.fire(changeTags);
	}

	private String getFindRecordQuery() {
		return String.format("SELECT COUNT(*) AS CONTA FROM %1$s WHERE" + " CODCLI = ?", extensionTable);
	}

	private String getInsertQuery() {
		return String.format("INSERT INTO %1$s (CODCLI, TAGS)" + " VALUES (?, ?)", extensionTable);
	}
	
	private String getUpdateQuery() {
		return String.format("UPDATE %1$s" + " SET TAGS = ?" + " WHERE CODCLI = ?", extensionTable);
	}
	
	private String getDeleteQuery() {
		return String.format("DELETE FROM %1$s WHERE CODCLI = ?", extensionTable);
	}
	
	protected Point getInitialSize() {
		return new Point(450, 180);
	}

}
