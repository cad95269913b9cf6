/*
 * Creates a new 770 transmission settings entry from a year, a model and, depending on the year,
 * either a substitute type or a submission type. A modify listener on the year field enables,
 * disables or preselects the three combos: 2016 uses the substitute type, 2017 and later use the
 * submission type. On OK the year is checked, then CG77016Wrapper is invoked with "F", the year
 * and the model code. If that succeeds, the column that fits the year is updated in C770I16F for
 * that year and model. Any failure shows an error and keeps the dialog open.
 */
package it.smi.adex.views.mapping;

import it.smi.adex.utils.UIUtils;
import it.smi.adex.wrapper.CG77016Wrapper;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.eclipse.e4.xwt.XWT;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.nebula.widgets.formattedtext.BigDecimalFormatter;
import org.eclipse.nebula.widgets.formattedtext.FormattedText;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class Mod770SettingsNewDialog extends Dialog {

	/* Controlli video */
	private FormattedText annoWidget;
	/**
	 * The widget fields are bound by loadWidgets from XWT element names and must be set before any
	 * listener or okPressed runs.
	 */
	private Combo modelloWidget;
	private Combo tipologiaSostitutoWidget;
	private Combo tipologiaInvioWidget;

	public Mod770SettingsNewDialog(Shell parentShell) {
		super(parentShell);
		// SWT.RESIZE is added to the default shell style so the user can resize the dialog.
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}

	@Override
	protected Point getInitialSize() {
		Point initialSize = super.getInitialSize();
		// Widens the computed default size by 70 pixels and heightens it by 10.
		return new Point(initialSize.x + 70, initialSize.y + 10);
	}

	/**
	 * Resizes the scrolled content to fit the visible width. For example, with a 400-pixel view, a
	 * 1-pixel border and a 17-pixel vertical bar, the width is 400-17-2=381, and any width below
	 * minWidth is raised to minWidth.
	 */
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

			// If the content's natural height is greater than the view's height, the vertical bar
			// is showing, so its width is taken off the width available.
			if (initial.y > scSize.y) {
				// ho la scroll bar verticale
				initial = content.computeSize(scSize.x - sc.getVerticalBar().getSize().x - (sc.getBorderWidth() * 2), SWT.DEFAULT);
			} else {
				// non ho la scroll bar verticale
				initial = content.computeSize(scSize.x - (sc.getBorderWidth() * 2), SWT.DEFAULT);
			}

			if (initial.x < minWidth)
				initial.x = minWidth;
			content.setSize(initial);
			// layout() is called after setSize so the children are laid out again at the new size.
			content.layout();
		}
	}

	private void loadWidgets(Control viewControl) {
		annoWidget = new FormattedText((Text) XWT.findElementByName(viewControl, "anno"));
		modelloWidget = (Combo) XWT.findElementByName(viewControl, "modello");
		tipologiaSostitutoWidget = (Combo) XWT.findElementByName(viewControl, "tipologiaSostituto");
		tipologiaInvioWidget = (Combo) XWT.findElementByName(viewControl, "tipologiaInvio");
	}
	
	
	@Override
	protected Control createDialogArea(Composite parent) {
		Control viewCtrl = UIUtils.createWidgetFromXWT(parent, Mod770SettingsNewDialog.class);

		GridData gridDataLayout = new GridData(SWT.FILL, SWT.FILL, true, true);

		viewCtrl.setLayoutData(gridDataLayout);

		// carico i widget
		loadWidgets(viewCtrl);

		// Scrolledcomposite ---------------------------------
		ControlListener defFormCtrlAdap = new DefaultFormControlAdapter(250);
		Composite cmp = (Composite) XWT.findElementByName(viewCtrl, "layoutComposite");
		ScrolledComposite scmp = (ScrolledComposite) XWT.findElementByName(viewCtrl, "scrLayoutComposite");
		scmp.setContent(cmp);
		// The minimum scroll size is the content's natural size at creation.
		scmp.setMinSize(cmp.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		scmp.addControlListener(defFormCtrlAdap);
		// ---------------------------------------------------
		
		/* Formatter */
		annoWidget.setFormatter(new BigDecimalFormatter("####"));
		
		// Initial state: the first model is selected and both type combos are cleared and disabled
		// until a year is typed.
		modelloWidget.select(0);
		tipologiaSostitutoWidget.deselectAll();
		tipologiaSostitutoWidget.setEnabled(false);
		tipologiaInvioWidget.deselectAll();
		tipologiaInvioWidget.setEnabled(false);		
		
		annoWidget.getControl().addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent event) {
				BigDecimal anno = (BigDecimal) annoWidget.getValue();
				
				// An empty year counts as zero and falls into the last branch, which enables the
				// model combo.
				if (anno == null) {
					anno = BigDecimal.ZERO;
				}
				
				// From 2017 the model is cleared and the submission type defaults to its first
				// entry. For 2016 the model is forced to its first entry and the substitute type
				// is enabled. Any other year, such as 2015, enables only the model.
				if (anno.compareTo(BigDecimal.valueOf(2017)) >= 0) {
					modelloWidget.deselectAll();
					modelloWidget.setEnabled(false);
					tipologiaSostitutoWidget.deselectAll();
					tipologiaSostitutoWidget.setEnabled(false);
					tipologiaInvioWidget.select(0);
					tipologiaInvioWidget.setEnabled(true);
				} else if (anno.compareTo(BigDecimal.valueOf(2016)) == 0) {
					modelloWidget.select(0);
					modelloWidget.setEnabled(false);
					tipologiaSostitutoWidget.setEnabled(true);
					tipologiaSostitutoWidget.select(0);
					tipologiaInvioWidget.deselectAll();
					tipologiaInvioWidget.setEnabled(false);
				} else {
					modelloWidget.setEnabled(true);
					tipologiaSostitutoWidget.deselectAll();
					tipologiaSostitutoWidget.setEnabled(false);
					tipologiaInvioWidget.deselectAll();
					tipologiaInvioWidget.setEnabled(false);
				}				
			}
		});
		
		/* Focus */
		annoWidget.getControl().setFocus();

		return viewCtrl;
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Anagrafica trasmissione 770 - nuovo");
	}

	@Override
	protected void okPressed() {
		/* anno obbligatorio */
		BigDecimal anno = (BigDecimal) annoWidget.getValue();
		// A missing or zero year puts focus back on the field and returns without closing.
		if (anno == null || anno.compareTo(BigDecimal.ZERO) == 0) {
			annoWidget.getControl().setFocus();
			MessageBox errorBox = new MessageBox(Display.getCurrent().getActiveShell(), SWT.ICON_ERROR | SWT.OK);
			errorBox.setText("Errore");
			errorBox.setMessage("Campo obbligatorio");
			errorBox.open();
			return;
		}
		
		/* modello */
		String modello;
		// Index 0 gives "O", 1 gives "S", and no selection gives "". The "" case always arises for
		// years from 2017 on, because the listener clears the model, and that "" is also the
		// ORSEII value in the update.
		int selezioneModello = modelloWidget.getSelectionIndex();
		if (selezioneModello == 0) {
			modello = "O";
		} else if (selezioneModello == 1) {
			modello = "S";
		} else {
			modello = "";
		}
		
		/* chiamata al programma server */
		CG77016Wrapper caller = new CG77016Wrapper();
		
		// The SQL updates run only after the server call succeeds. A blank error message from the
		// wrapper is replaced with a generic one, and the return keeps the dialog open.
		if (!caller.invoke("F", anno, modello, "", BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, "", "", BigDecimal.ZERO, true)) {
			MessageBox errorBox = new MessageBox(Display.getCurrent().getActiveShell(), SWT.ICON_ERROR | SWT.OK);
			errorBox.setText("Errore");
			
			String messaggio = caller.getErrorMessage();
			if (messaggio.trim().isEmpty()) {
				messaggio = "Errore durante la chiamata al programma server.";
			}
			
			errorBox.setMessage(messaggio);
			
			errorBox.open();
			return;
		}
		
		/* Update dall'anno 2017 in poi */
		if (anno.compareTo(BigDecimal.valueOf(2017)) >= 0) {
			String tipologiaInvio = "";
			
			// Index 0 gives "1" and index 1 gives "2"; no selection leaves the empty string.
			int selezioneTipologiaInvio = tipologiaInvioWidget.getSelectionIndex();
			
			if (selezioneTipologiaInvio == 0) {
				tipologiaInvio = "1";
			}
			
			if (selezioneTipologiaInvio == 1) {
				tipologiaInvio = "2";
			}
			
			// The table name is resolved through SqlLibrary and put in place of %1$s; the three
			// placeholders are bound in order to type, year and model.
			String updateQuery = String.format("update %1$s set TIPIII = ? where ANNOII = ? and ORSEII = ?", 
					SqlLibrary.getInstance().getFileLibraryName("C770I16F"));
			
			// try-with-resources closes the statement. An SQLException is shown and returns before
			// super.okPressed, so the dialog stays open.
			try (PreparedStatement ps = StatementFactory.newPreparedStatement(updateQuery)) {
				int i = 1;
				
				ps.setString(i++, tipologiaInvio);
				ps.setBigDecimal(i++, anno);
				ps.setString(i++, modello);
				
				ps.executeUpdate();
			} catch (SQLException e) {
				e.printStackTrace();
				MessageDialog.openError(getShell(), "Errore", "Errore durante l'aggiornamento della tipologia di invio: " + e.getMessage());
				return;
			}
		}
		
		/* Update per l'anno 2016 */
		if (anno.compareTo(BigDecimal.valueOf(2016)) == 0) {
			String tipologiaSostituto;

			int selezioneTipologiaSostituto = tipologiaSostitutoWidget.getSelectionIndex();
			
			// Unlike the submission type, every index other than 0 and 1, including no selection,
			// gives "3".
			if (selezioneTipologiaSostituto == 0) {
				tipologiaSostituto = "1";
			} else if (selezioneTipologiaSostituto == 1) {
				tipologiaSostituto = "2";
			} else {
				tipologiaSostituto = "3";
			}
			
			String updateQuery = String.format("update %1$s set TPSOII = ? where ANNOII = ? and ORSEII = ?", 
					SqlLibrary.getInstance().getFileLibraryName("C770I16F"));
			
			try (PreparedStatement ps = StatementFactory.newPreparedStatement(updateQuery)) {
				int i = 1;
				
				ps.setString(i++, tipologiaSostituto);
				ps.setBigDecimal(i++, anno);
				ps.setString(i++, modello);
				
				ps.executeUpdate();
			} catch (SQLException e) {
				e.printStackTrace();
				MessageDialog.openError(getShell(), "Errore", "Errore durante l'aggiornamento della tipologia sostituto: " + e.getMessage());
				return;
			}
		}
		
		/* Info all'operatore */
		if(this.tipologiaInvioWidget.getSelectionIndex() == 1) {
			MessageDialog.openInformation(getShell(), "", "Attenzione! Caricare i dati aggiuntivi per l'anno " + this.annoWidget.getValue().toString().trim());
		}

		// The dialog closes only when the updates complete; an SQL error is shown and keeps it open.
		super.okPressed();
	}

}
