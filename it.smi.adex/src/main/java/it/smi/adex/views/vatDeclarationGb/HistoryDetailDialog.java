/*
 * Shows, in a resizable dialog, the detail rows held for one declaration progressive, box
 * reference, VAT register and VAT code, with the manual flag shown as a check and an icon. The
 * constructor stores these keys in static fields; createDialogArea then builds a five-column grid,
 * binds a HistoryDetailDialogContentProvider, applies the filter from those fields and loads the
 * rows. configureShell uses the stored box description as the window title. The OK button is
 * suppressed, and editing the manual check only redraws the row without writing the value.
 */
package it.smi.adex.views.vatDeclarationGb;

import it.smi.adex.Images;
import it.smi.adex.Messages;
import it.smi.adex.contentproviders.generics.GenericsContentProvider;
import it.smi.adex.contentproviders.vatDeclarationGb.HistoryDetailDialogContentProvider;
import it.smi.adex.data.ColumnMetadata;
import it.smi.adex.data.DataType;
import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.widgets.GridCellLabelProvider;
import it.smi.adex.widgets.GridWrapper;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.nebula.jface.gridviewer.CheckEditingSupport;
import org.eclipse.nebula.jface.gridviewer.GridTableViewer;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class HistoryDetailDialog  extends Dialog {
  /**
   * Assigned in createDialogArea; setLabelProvider passes this field to each label provider, so it
   * must run after the field is set.
   */
  HistoryDetailDialogContentProvider provider;
  
  // testatina
  public static Text testatina; 

  /**
   * Static, so each new dialog overwrites the keys of any earlier one; they are read when the
   * dialog area and shell are built.
   */
  public static String boxDescr;
  public static String progIdT;
  public static String rifImpoT;
  public static String regIvaD;
  public static String codIvaD;
  
  // lista campi da visualizzare in tabella e nel dettaglio
  public final static String IMPODETT = "CGUKD00F.IMPODETT"; 
  public final static String REGIVA = "CGUKD00F.REGIVA";
  public final static String CODIVA = "CGUKD00F.CODIVA";
  public final static String MANU = "CGUKD00F.MANUDETT";
  /**
   * Only this dialog shows the detail progressive column.
   */
  public final static String PROGID = "CGUKD00F.PROGID";
  
  private static Image userImage = Images.getDescriptor("icons/user.gif").createImage();
  
  /**
   * Adds SWT.RESIZE to the default shell style and stores the filter keys before the dialog is
   * opened.
   */
  public HistoryDetailDialog(Shell parentShell, String progId, String rifImpo, String desc, String regIva, String codIva) {
    super(parentShell);
    setShellStyle(getShellStyle() | SWT.RESIZE);
    progIdT = progId;
    rifImpoT = rifImpo;
    boxDescr = desc;
    regIvaD = regIva;
    codIvaD = codIva;
  }

  @Override
  protected Point getInitialSize() {
    return new Point(600, 500);
  }

  @Override
  protected Control createDialogArea(Composite parent) {
    Composite composite = (Composite)super.createDialogArea(parent);

    // creazione griglia
    Grid grid = new Grid(composite, SWT.BORDER|SWT.V_SCROLL|SWT.H_SCROLL);
    grid.setHeaderVisible(true);
    grid.setSplitterVisible(false);
    GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
    grid.setLayoutData(gridData);
    GridTableViewer viewer = new GridTableViewer(grid);
    viewer.setUseHashlookup(true);

    Metadata metadata = new Metadata();
    // The wrapper ties the viewer to the metadata; the columns added next take effect when
    // gw.apply runs.
    GridWrapper gw = new GridWrapper(viewer, metadata);
    // definizione metadati colonne da visualizzare in tabella        
    metadata.add(new ColumnMetadata(Messages.gbmanutenzione, MANU, DataType.BOOL, true, true, Boolean.FALSE, false, false, 100));
    metadata.add(new ColumnMetadata(Messages.gbregistroiva, REGIVA, DataType.STRING, true, true, null, false, false, 100));
    metadata.add(new ColumnMetadata(Messages.gbcodiceiva, CODIVA, DataType.STRING, true, true, null, false, false, 100));
    metadata.add(new ColumnMetadata(Messages.gbimportodettaglio, IMPODETT, DataType.DECIMAL, true, true, null, false, false, 150));
    metadata.add(new ColumnMetadata(Messages.gbprogressivo, PROGID, DataType.DECIMAL, true, true, null, false, true, 150));
    
    // creo local content provider e gli assegno i metadati
    provider = new HistoryDetailDialogContentProvider(metadata);

    // assegno gli eventuali listener sulle colonne
    setLabelProvider(metadata, gw, MANU, true);
    setLabelProvider(metadata, gw, REGIVA, false);
    setLabelProvider(metadata, gw, CODIVA, false);
    setLabelProvider(metadata, gw, IMPODETT, false);
    
    // editor sulla colonna di manutenzione
    gw.setEditor(MANU, new CheckEditingSupport(viewer) {
      // Only refreshes the row; the new value is not written to the record.
      public void setValue(Object element, Object value) {
        viewer.update(element, null);
      }
      
    });

    // costruisco la griglia e recupero i dati
    viewer.setContentProvider(provider);
    // Order matters: content provider first, then columns applied under "G", then the filter from
    // the static keys, then the reload that fetches the rows.
    gw.apply("G");
    provider.setFilter(progIdT,  rifImpoT, regIvaD, codIvaD);
    gw.reload();

    return composite;
  }

  protected Button createButton(Composite parent, int id, String label, boolean defaultButton) {
    // Returning null for OK_ID removes that button; every other id is created normally.
    if (id == IDialogConstants.OK_ID) return null;
    return super.createButton(parent, id, label, defaultButton);
  }

  @Override
  protected void configureShell(Shell newShell) {
    super.configureShell(newShell);
    // boxDescr was set by the constructor, which runs before the shell is configured.
    newShell.setText(boxDescr);
  }

  private void setLabelProvider(Metadata metadata, GridWrapper gw, String fullfieldName, boolean check) {
    // The check flag selects the provider type; both use the column's index and metadata from the
    // shared Metadata.
    gw.setLabelProvider(fullfieldName, check?new GridCellCheckProvider(metadata.getMetadataIndex(fullfieldName), provider, metadata.getMetadata(fullfieldName)) : new ACellLabelProvider(metadata.getMetadataIndex(fullfieldName), provider, metadata.getMetadata(fullfieldName), "G"));
  }

  private class GridCellCheckProvider extends GridCellLabelProvider {

    public GridCellCheckProvider(int position, GenericsContentProvider provider, ColumnMetadata metadata) {
      super(position, provider, metadata, "G");
    }

    /**
     * Fake records are left untouched; for MANU the item's check state and row image follow the
     * flag, which is unboxed and so must be non-null.
     */
    public void update(ViewerCell cell) {
      if (cell.getElement() instanceof SimpleRecord) {
        if (this.provider.isFakeRecord((SimpleRecord)cell.getElement())) {
          return;
        }

        SimpleRecord elem = (SimpleRecord)cell.getElement();
        if (metadata.getFullFieldName().equals(MANU)) {
          Boolean manu = (Boolean)elem.get(MANU);
          ((GridItem)cell.getItem()).setChecked(cell.getColumnIndex(), manu);
          ((GridItem)cell.getItem()).setImage(manu ? userImage : null);
        }
      }
    }
  }

  public class ACellLabelProvider extends GridCellLabelProvider {

    public ACellLabelProvider(int position, GenericsContentProvider provider, ColumnMetadata metadata, String appl) {
      super(position, provider, metadata, appl);
      this.position = position;
      this.provider = provider;
      this.metadata = metadata;
      this.appl = appl;
    }

    public void update(ViewerCell cell) {
      // Cell text and formatting come from GridCellLabelProvider.update.
      super.update(cell);

      if (cell.getElement() instanceof SimpleRecord) {
        if (this.provider.isFakeRecord((SimpleRecord)cell.getElement())) return;
        SimpleRecord element = (SimpleRecord)cell.getElement();

      }
    }
  }

}
