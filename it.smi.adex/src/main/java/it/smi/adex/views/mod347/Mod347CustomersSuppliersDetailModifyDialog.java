/*
 * A resizable dialog lets the user pick one VAT number from the detail rows of the given header
 * record and then set the legal representative VAT number on every matching row. That VAT number
 * is either a declared one (NIFDICH) or an EU operator one (NIFOPCOM). createDialogArea loads the
 * form from XWT, fills both combos from grouped queries on CG347D0F filtered by the header's
 * PROGID, selects their blank entries and wires listeners that keep the two choices mutually
 * exclusive. okPressed checks that exactly one combo has a non-blank choice, runs persist, and
 * closes only if the UPDATE succeeds. mapPIVA and mapNIF are shared by filling, listeners and
 * persist, which all rely on a combo index equalling its map key.
 */
package it.smi.adex.views.mod347;

import it.smi.adex.Messages;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.enums.TipoManutenzione;
import it.smi.adex.utils.UIUtils;
import it.smi.adex.utils.mod347.Mod347Utils;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.e4.xwt.XWT;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class Mod347CustomersSuppliersDetailModifyDialog extends TrayDialog {
	
	private static final Logger log = Logger.getLogger(Mod347CustomersSuppliersDetailModifyDialog.class);
	
	/**
	 * Logical table name; each query and update resolves it to the qualified name through
	 * SqlLibrary.
	 */
	private final String CG347D0F = "CG347D0F";

	/**
	 * Keyed by combo selection index: key 0 is the blank entry, keys 1..n are the distinct NIFDICH
	 * values in sort order.
	 */
	private Map<Integer, PartitaIVA> mapPIVA;
	private Map<Integer, PartitaIVA> mapNIF;

	/**
	 * Only its "CG347T0F.PROGID" value is read, as the PROGTST filter for every query and the
	 * update.
	 */
	private SimpleRecord recTestata;
	
	private Label vatNumberRepresentantLegalLabel;
	private Label vatNumberLabel;
	private Label nifNumberLabel;
	private Combo vatNumberCombo;
	private Combo nifNumberCombo;
	private Text vatNumberRepresentantLegalText;
	
	public Mod347CustomersSuppliersDetailModifyDialog(Shell parentShell, SimpleRecord recTestata) {
		super(parentShell);
		// Adds RESIZE to the inherited style; DefaultFormControlAdapter keeps the scrolled form
		// usable as the shell changes size.
		setShellStyle(getShellStyle() | SWT.RESIZE);
		this.recTestata = recTestata;
	}
	
	@Override
	protected Point getInitialSize() {
		return new Point(700, 500);
	}
	
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(Messages.modificadati347);
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		// Each element name looked up below is cast and used at once, so it must exist in this XWT
		// layout.
		Control context = UIUtils.createWidgetFromXWT(parent, Mod347CustomersSuppliersDetailModifyDialog.class, Messages.class);
		context.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
		
		 // This will handle the adjusting the minimum size of the scroll pane
		ControlListener defFormCtrlAdap = new DefaultFormControlAdapter(400);
		
		final Composite cmp = (Composite) XWT.findElementByName(context, "layoutComposite");
		final ScrolledComposite scmp = (ScrolledComposite) XWT.findElementByName(context, "scrLayoutComposite");
		scmp.setContent(cmp);
		// Sets the initial scroll minimum from the content's preferred size; later resizes are
		// handled by the adapter.
		scmp.setMinSize(cmp.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		scmp.addControlListener(defFormCtrlAdap);
		
		vatNumberLabel = (Label) XWT.findElementByName(context, "vatNumberLabel");
		vatNumberLabel.setText(Messages.partitaiva + " " + Messages.dichiarato347);
		vatNumberCombo = (Combo) XWT.findElementByName(context, "vatNumberCombo");
		
		nifNumberLabel = (Label) XWT.findElementByName(context, "nifNumberLabel");
		nifNumberLabel.setText(Messages.partitaiva + " " + Messages.operatorecomunitario347);
		nifNumberCombo = (Combo) XWT.findElementByName(context, "nifNumberCombo");
		
		vatNumberRepresentantLegalLabel = (Label) XWT.findElementByName(context, "vatNumberRepresentantLegalLabel");
		vatNumberRepresentantLegalLabel.setText(Messages.partitaiva + " " + Messages.rappresentantelegale347);
		vatNumberRepresentantLegalText = (Text) XWT.findElementByName(context, "vatNumberRepresentantLegal");
		
		// The combos are filled before loadData so that select(0) has an item to select; SWT's
		// select does not raise a selection event, so the listeners added afterwards are not
		// triggered by it.
		setComboPartitaIVa();
		setComboNifOperatoreComunitario();
		loadData();
		setEnableCombo();
		
		return context;
	}
	
	/**
	 * Choosing a non-blank entry in one combo disables the other and copies that entry's stored
	 * legal representative into the text. Choosing the blank entry re-enables the other and clears
	 * the text. For example, index 2 in vatNumberCombo disables nifNumberCombo and shows
	 * mapPIVA.get(2).getrappLegale() trimmed.
	 */
	private void setEnableCombo() {
		vatNumberCombo.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				if (vatNumberCombo.getSelectionIndex() == 0) {
					nifNumberCombo.setEnabled(true);
					vatNumberRepresentantLegalText.setText("");
				} else {
					nifNumberCombo.setEnabled(false);
					// The lookup is valid because combo index and map key match; NIFRAPLEG is
					// stored untrimmed, so it is trimmed here.
					vatNumberRepresentantLegalText.setText((mapPIVA.get(vatNumberCombo.getSelectionIndex())).getrappLegale().trim());
				}
			}
			@Override
			public void widgetDefaultSelected(SelectionEvent event) {
			}
		});

		nifNumberCombo.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				if (nifNumberCombo.getSelectionIndex() == 0) {
					vatNumberCombo.setEnabled(true);
					vatNumberRepresentantLegalText.setText("");
				} else {
					vatNumberCombo.setEnabled(false);
					vatNumberRepresentantLegalText.setText((mapNIF.get(nifNumberCombo.getSelectionIndex())).getrappLegale().trim());
				}
			}
			@Override
			public void widgetDefaultSelected(SelectionEvent event) {
			}
		});
	
	}
	
	private void setComboPartitaIVa() {
		setMapPartitaIVA();
		for (PartitaIVA value : mapPIVA.values()) {
			// The LinkedHashMap yields entries in key order, so item i is the entry with key i.
			// Key 0 shows as an empty item, others as "value - description".
			vatNumberCombo.add(((value.getIndex() == 0) ? "" : value.getValue() + " - " + value.getDescription() ));
		}
	}
	
	private void setComboNifOperatoreComunitario() {
		setMapNifOperatoreComunitario();
		for (PartitaIVA value : mapNIF.values()) {
			nifNumberCombo.add(((value.getIndex() == 0) ? "" : value.getValue() + " - " + value.getDescription() ));
		}
	}

	/**
	 * Reused if present and always cleared first, so refilling never leaves stale keys.
	 */
	private void setMapPartitaIVA() {
		if (mapPIVA == null) {
			mapPIVA  = new LinkedHashMap<Integer, PartitaIVA>();
		}
		mapPIVA.clear();
		// Key 0 is a blank entry shown as an empty combo item. It is put before the query, so it is
		// there even when the query fails and the error is shown. Later keys follow row order 1,
		// 2, 3…, so a combo selection index is also the key of its entry in mapPIVA.
		mapPIVA.put(0, new PartitaIVA(0, "", "",""));
		// Grouping gives one row per distinct non-blank NIFDICH, and MAX picks a single DENOM and
		// NIFRAPLEG per group. Blank values are excluded because key 0 already stands for "none".
		// PROGID is concatenated into the SQL text.
		String selectPartitaIVA = ("SELECT NIFDICH, MAX (DENOM) AS DENOM, MAX(NIFRAPLEG) AS NIFRAPLEG FROM ") 
									+ SqlLibrary.getInstance().getFileLibraryName(CG347D0F)
									+  " WHERE PROGTST = " + recTestata.getBigDecimal("CG347T0F.PROGID") + " AND NIFDICH <>''" 
                                    + " GROUP BY NIFDICH ORDER BY NIFDICH";
		try (PreparedStatement st = StatementFactory.newReadOnlyPreparedStatement(selectPartitaIVA); ResultSet rs = st.executeQuery()){
			// Pre-incremented before use, so the first row gets key 1, right after the blank
			// entry.
			int count = 0;
             while (rs.next()) {
            	count++;
				mapPIVA.put(count, new PartitaIVA(count, rs.getString("NIFDICH").trim(), rs.getString("DENOM").trim(), rs.getString("NIFRAPLEG")));
             }
		} catch (SQLException e) {
			log.error("Problema in reperimento partita IVA dal file "+ CG347D0F 
																	+", " + e 
																	+ ", causato da " + selectPartitaIVA);
			// On failure the map keeps the blank entry plus any rows read so far, and the dialog
			// still opens with those items.
			MessageDialog.openError(getShell(), getShell().getText(), e.getMessage());
		}
	}

	private void setMapNifOperatoreComunitario() {
		if (mapNIF == null) {
			mapNIF  = new LinkedHashMap<Integer, PartitaIVA>();
		}
		mapNIF.clear();
		// Same layout as mapPIVA: a blank entry at key 0, put before the query, then one entry per
		// NIFOPCOM in sort order.
		mapNIF.put(0, new PartitaIVA(0, "", "",""));
		// Same shape as the NIFDICH query, grouped on NIFOPCOM.
		String selectPartitaIVA = ("SELECT NIFOPCOM, MAX (DENOM) AS DENOM, MAX(NIFRAPLEG) AS NIFRAPLEG FROM ") 
									+ SqlLibrary.getInstance().getFileLibraryName(CG347D0F) 
									+ " WHERE PROGTST = " + recTestata.getBigDecimal("CG347T0F.PROGID") + " AND NIFOPCOM <>''" 
                                    + " GROUP BY NIFOPCOM ORDER BY NIFOPCOM";
		try (PreparedStatement st = StatementFactory.newReadOnlyPreparedStatement(selectPartitaIVA); ResultSet rs = st.executeQuery()){
			int count = 0;
            while (rs.next()) {
            	count++;
            	mapNIF.put(count, new PartitaIVA(count, rs.getString("NIFOPCOM").trim(), rs.getString("DENOM").trim(), rs.getString("NIFRAPLEG")));
            }
		} catch (SQLException e) {
			log.error("Problema in reperimento partita IVA operatore comunitario dal file "+ CG347D0F 
					   + ", " + e 
					   + ", causato da " + selectPartitaIVA);
			MessageDialog.openError(getShell(), getShell().getText(), e.getMessage());
		}
	}

	private void loadData() {
		// Starts with no VAT number chosen in either combo and an empty representative field.
		vatNumberRepresentantLegalText.setText("");
		vatNumberCombo.select(0);
		nifNumberCombo.select(0);
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent)  {
		createButton(parent, IDialogConstants.OK_ID, Messages.ok, true);
		createButton(parent, IDialogConstants.CANCEL_ID, Messages.annulla, false);
	}

	private boolean checkPreSave() {
		// Exactly one combo must hold a non-blank choice. Both at 0 means nothing was chosen, both
		// non-zero means two were chosen, and either case shows an error and blocks the save.
		if (nifNumberCombo.getSelectionIndex() == 0 && vatNumberCombo.getSelectionIndex() == 0) {
			MessageDialog.openError(getShell(), getShell().getText(), Messages.msg347selezionarepartitaiva);
			return false;
		}
		if (nifNumberCombo.getSelectionIndex() != 0 && vatNumberCombo.getSelectionIndex() != 0) {
			MessageDialog.openError(getShell(), getShell().getText(), Messages.msg347selezionaresolounapartitaiva);
			return false;
		}
		return true;
	}

	@Override
	protected void okPressed() {
		if (!checkPreSave()) {
			return;
		}
		
		// A failed save is logged and shown, and the dialog stays open.
		try {
			persist();
		} catch (SQLException e) {
			log.error(e.getMessage());
			MessageDialog.openError(getShell(), getShell().getText(), e.getMessage());
			return;
		}
		super.okPressed();
	} 

	private void persist() throws SQLException {

		// Restricts rows to the chosen VAT number; the same clause is reused for the UPDATE and
		// both status refreshes.
		String andAdd = "" ;
		
		// Quotes in the values are doubled so they stay inside the SQL literal
		//NIFDICH
		if (nifNumberCombo.getSelectionIndex() == 0) {
			andAdd = " AND NIFDICH = '" +  (mapPIVA.get(vatNumberCombo.getSelectionIndex())).getValue().replace("'", "''") + "'";		
		} else {
		//NIFOPCOM
		 andAdd = " AND NIFOPCOM = '" +(mapNIF.get(nifNumberCombo.getSelectionIndex())).getValue().replace("'", "''") + "'";
		}
		
		 // Updates every row of this header carrying the chosen VAT number, not a single row.
		 // NIFRAPLEG and PROGTST are bound as parameters, while the VAT value is inlined through
		 // andAdd.
		 String sqlQuery    = "UPDATE " + SqlLibrary.getInstance().getFileLibraryName(CG347D0F)
                            + " SET NIFRAPLEG = ? "
                            + " WHERE PROGTST = ? "	+ andAdd;

			try (PreparedStatement st = StatementFactory.newPreparedStatement(sqlQuery)){
				// ++i yields 1 then 2, matching the order of the two placeholders.
				int i = 0;
				st.setString(++i, vatNumberRepresentantLegalText.getText().trim());
				st.setBigDecimal(++i, recTestata.getBigDecimal("CG347T0F.PROGID"));
				st.executeUpdate();
				//Aggiornamento stato record
				try {
					String whereAdd = "";
					// Refreshes the maintenance status of the chosen VAT number's rows flagged
					// NonManutenzionato, then of those flagged Sospeso. A failure in either step
					// is only logged, so the committed UPDATE stands and the dialog still closes.
					whereAdd =  " WHERE MANUSOSP = '" + TipoManutenzione.NonManutenzionato.getFlag() + "'" + andAdd;
					Mod347Utils.modifyStatusRecord(TipoManutenzione.NonManutenzionato.getFlag(), whereAdd, false,true,false);
					whereAdd =  " WHERE  MANUSOSP = '" + TipoManutenzione.Sospeso.getFlag() + "'" + andAdd;
					Mod347Utils.modifyStatusRecord(TipoManutenzione.Sospeso.getFlag(), whereAdd, false,true,false);
				} catch (SQLException e) {
					log.error("Errore in salvataggio funzione di modifica dettaglio clienti fornitori nel settare icona " + e.getMessage());
				}

			} catch (SQLException e) {
			// Rethrown with the table name and SQL text added; okPressed shows the message and
			// keeps the dialog open.
			throw new SQLException("Errore in persistenza dettaglio clienti/fornitori sul file "+ CG347D0F 
					   + ", " + e 
					   + ", causato da " + sqlQuery);
			}
	}

	/**
	 * Sizes the scrolled content to the viewport's width and its own preferred height at that
	 * width, so the form wraps instead of scrolling sideways.
	 */
	class DefaultFormControlAdapter extends ControlAdapter {
		private final int minWidth;
		DefaultFormControlAdapter(int minWidth) {
			this.minWidth = minWidth;
		}
		@Override
		public void controlResized(ControlEvent e) {
			ScrolledComposite sc = (ScrolledComposite) e.widget;
			Composite content = (Composite) sc.getContent();
			Point scSize = sc.getSize();
			Point initial = content.computeSize(SWT.DEFAULT, SWT.DEFAULT);
			// For example, with a preferred height of 600 in a 450-high viewport, a vertical bar
			// will show, so its width is subtracted before computing the content size.
			if (initial.y > scSize.y) { // content height is larger than client area. Recalculate the width taking into account a vertical bar.
				initial = content.computeSize( scSize.x - sc.getVerticalBar().getSize().x - sc.getBorderWidth()*2, SWT.DEFAULT);
			} else {
				initial = content.computeSize( scSize.x - sc.getBorderWidth()*2, SWT.DEFAULT);
			}
			// The content is never laid out narrower than minWidth, 400 as created in
			// createDialogArea.
			if (initial.x < minWidth) {
				initial.x = minWidth;
			}
			content.setSize(initial);
			content.layout();
		}
	}
	
}
