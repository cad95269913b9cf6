/*
 * Dialog for choosing a new document type for an invoice. The header shows the invoice number and
 * date, the customer or supplier, and the current type. A read-only combo lists the allowed
 * replacement types taken from DocumentTypeFE. OK stays disabled until a type is picked. The
 * picked code is stored in the static newDocumentType, so callers use the static open(...) and
 * read getNewDocumentType() after it returns true.
 */
package it.smi.adex.views;

import it.smi.adex.Messages;
import it.smi.adex.enums.DocumentTypeFE;

import java.util.Arrays;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.layout.LayoutConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class InvoiceDocumentTypeChangerDialog extends TitleAreaDialog {

  
  /**
   * Holds one offered document type's code and description; items holds these in the same order as
   * the combo entries.
   */
  public static  class DocType {
    String value;
    String description;
    public DocType(String value, String description) {
      super();
      this.value = value;
      this.description = description;
    }
    static public DocType of(String value, String description) {
      return new DocType(value, description);
    }
  };

  private String title = Messages.modificatipodocumento;
  private String currentDocumentType;
  private String invoiceNumber;
  private String invoiceDate;
  private String customerCode;
  private String customerDescription;
  private boolean isSelBilling;
  private DocType[] items;
  /**
   * The value is static, so it is shared by all instances and survives after the dialog is
   * disposed; it is not cleared when a new dialog opens, so read it only after open returns true.
   */
  protected static String newDocumentType = null;
  
  public static String getNewDocumentType() {
    return newDocumentType;
  }

  /**
   * Sets only the sheet style; the static open(...) uses the seven-argument constructor instead,
   * which also fills the header fields.
   */
  public InvoiceDocumentTypeChangerDialog(Shell parentShell) {
    super(parentShell);
    setShellStyle(getShellStyle() | SWT.SHEET);
  }

  @Override
  public void create() {
    super.create();
    Button okBtn = getButton(IDialogConstants.OK_ID);
    // Buttons exist only after super.create(), so OK is disabled here; the combo listener enables
    // it once a type is chosen.
    okBtn.setEnabled(false);
  }

  @Override
  protected void configureShell(Shell shell) {
    super.configureShell(shell);
    shell.setText(title);
  }

  public InvoiceDocumentTypeChangerDialog(Shell parentShell, String currentDocumentType, String invoiceNumber,
      String invoiceDate, String customerCode, String customerDescription, boolean isSelfBilling) {
    super(parentShell);
    this.currentDocumentType = currentDocumentType;
    this.invoiceNumber = invoiceNumber;
    this.invoiceDate = invoiceDate;
    this.customerCode = customerCode;
    this.customerDescription = customerDescription;
    this.isSelBilling = isSelfBilling;
    setShellStyle(getShellStyle() | SWT.SHEET);

  }

  protected Control createDialogArea(Composite parent) {
    Composite parentComposite = (Composite) super.createDialogArea(parent);
    Composite contents = new Composite(parentComposite, SWT.NONE);
    contents.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    /*******setta desc d'apertura *******/
    setTitle(Messages.modificatipodocumento);
    // The "\r" breaks the header message onto a second line showing the current type code and its
    // description; the party label depends on isSelBilling.
    setMessage(String.format(Messages.fatturanumerodel, invoiceNumber, invoiceDate) + " " 
        + (isSelBilling ? Messages.fornitore : Messages.cliente) //$NON-NLS-1$
        + " : " + customerCode + " - "+ customerDescription+ "\r" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ 
        + Messages.tipodocumento + " : " + currentDocumentType + " - "+ getDocumentDesc(currentDocumentType)); //$NON-NLS-1$ //$NON-NLS-2$
    
    /******decl note label ******************************/
    Label noteLabel = new Label(contents, SWT.LEFT);
    noteLabel.setText(Messages.nuovotipodocumento);
    
    /******decl combo box ******************************/
    final Combo newDocumentTypeCombo = new Combo(contents, SWT.READ_ONLY);

    // getItems() also fills items, which must happen before the listener below indexes into it.
    newDocumentTypeCombo.setItems(getItems());

    newDocumentTypeCombo.addModifyListener(new ModifyListener() {
      public void modifyText(ModifyEvent event) {
        if (event.widget == newDocumentTypeCombo) {

          // The combo index maps straight into items, because getItems() built the combo strings
          // from items in the same order.
          InvoiceDocumentTypeChangerDialog.newDocumentType = items[newDocumentTypeCombo.getSelectionIndex()].value;
          Button okBtn = getButton(IDialogConstants.OK_ID);
          okBtn.setEnabled(true);

        }
      }
    });
    
    newDocumentTypeCombo.setFocus();

    Dialog.applyDialogFont(parentComposite);
    Point defaultMargins = LayoutConstants.getMargins();
    // Two columns put the label and the combo side by side.
    GridLayoutFactory.fillDefaults().numColumns(2).margins(defaultMargins.x, defaultMargins.y).generateLayout(contents);
    return contents;
  }

  private String getDocumentDesc(String tipoDoc) {
    // The code is looked up as an enum constant name; Enum.valueOf throws IllegalArgumentException
    // if no DocumentTypeFE constant has that name.
    return DocumentTypeFE.valueOf(tipoDoc).getDescription();
  }
  private String[] getItems() {
    DocumentTypeFE[] vals = DocumentTypeFE.getValidType();
    // A current type of TD04 or TD98 restricts the choice to credit-note types; any other type
    // excludes them.
    boolean isDocTypeForCreditNote = currentDocumentType.equals(DocumentTypeFE.TD04.getValue()) || currentDocumentType.equals(DocumentTypeFE.TD98.getValue());
    if (isDocTypeForCreditNote) {
      items = Arrays.stream(vals)
      .filter(v -> !v.getValue().equals(currentDocumentType) && v.isDocTypeForCreditNote() )
      .map(v -> DocType.of(v.getValue(), v.getDescription()))
      .toArray(i -> new DocType[i])
      ;
    } else {
      items = Arrays.stream(vals)
      .filter(v -> !v.getValue().equals(currentDocumentType) && !v.isDocTypeForCreditNote() &&            
      (isSelBilling && v.isPassivo() && !v.isDocTypeForIntegration() || !isSelBilling && v.isAttivo()             
                )
      )
      .map(v -> DocType.of(v.getValue(), v.getDescription()))
      .toArray(i -> new DocType[i]);      
    }
    // Each entry reads as the code, " - ", then the description, for example "TD04 - " followed by
    // TD04's description.
    return Arrays.stream(items).map(v -> v.value + " - " + v.description).toArray(i -> new String[i]);
  }
  
  public static boolean open(Shell parentShell, String currentDocumentType, String invoiceNumber,
      String invoiceDate, String customerCode, String customerDescription, boolean selBilling) {
    InvoiceDocumentTypeChangerDialog icdd = new InvoiceDocumentTypeChangerDialog(parentShell, 
        currentDocumentType, invoiceNumber, invoiceDate,customerCode, customerDescription, selBilling);
    // True only when the user confirmed with OK, which requires a selection to have been made.
    if (icdd.open() == Dialog.OK)return true;
    
    return false;
  }

}
