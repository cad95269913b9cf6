/*
 * Builds a two-column form of six labelled checkboxes, one per operation category. A listener on
 * the first box keeps it exclusive of the other five. The OK button goes through buttonPressed,
 * which lets the dialog close only when at least one box is checked; okPressed then copies every
 * checkbox state into the selection map before the dialog closes. The caller reads that map
 * through getSelection once open returns.
 */
package it.smi.adex.views;

import java.util.HashMap;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * Asks which operations to transmit; the result is read through getSelection after OK.
 */
public class CreateTxtDialog extends TrayDialog {
	
	/**
	 * Created in the constructor and disposed along with the dialog area, so it lives as long as
	 * the dialog's widgets.
	 */
	private FormToolkit formToolkit = null;
	/**
	 * All six stay null until createDialogArea runs; checkData and okPressed read them and assume
	 * the form has been built.
	 */
	private Button cadibbCheck = null;
	private Button espobbCheck = null;
	private Button ceinbbCheck = null;
	private Button cesmbbCheck = null;
	private Button opasbbCheck = null;
	private Button opstbbCheck = null;
	/**
	 * Keys match the BType column names; empty until OK is pressed.
	 */
	private HashMap<String,Boolean> selection = new HashMap<>();

	
	public CreateTxtDialog( Shell parentShell ) {
		super( parentShell );
		formToolkit = new FormToolkit( Display.getDefault() );
	}

	protected Control createDialogArea( Composite parent ) {
		

		Composite container = (Composite)super.createDialogArea( parent );
		// Ties the toolkit's lifetime to the container, so the resources it holds are released
		// when the dialog closes.
		container.addDisposeListener(e -> formToolkit.dispose());
		formToolkit.adapt( container );
		// With two columns, each label and the checkbox created after it share one row, so the
		// order of creation below sets the row order.
		container.setLayout( new GridLayout(2, false) );
		getShell().setText( "Trasmissione" );
		
		Label cadibb = formToolkit.createLabel( container, "Dichiarazione IVA annuale presentata:" );
		GridData gd =  new GridData( SWT.FILL, SWT.BEGINNING, true, false );
		cadibb.setLayoutData( gd );
		formToolkit.adapt( cadibb, true, true );
		
		cadibbCheck = formToolkit.createButton( container, "", SWT.CHECK );
		cadibbCheck.setLayoutData( new GridData( SWT.FILL, SWT.CENTER, true, false ) );
		
		formToolkit.adapt( cadibbCheck, true, true );
		
		
		Label espobb = formToolkit.createLabel( container, "Esportazioni:" );
		gd =  new GridData( SWT.FILL, SWT.BEGINNING, true, false );
		espobb.setLayoutData( gd );
		formToolkit.adapt( espobb, true, true );
		
		
		espobbCheck = formToolkit.createButton( container, "", SWT.CHECK );
		espobbCheck.setLayoutData( new GridData( SWT.FILL, SWT.CENTER, true, false ) );
		formToolkit.adapt( espobbCheck, true, true );
		
		Label ceinbb = formToolkit.createLabel( container, "Cessioni intracomunitarie:" );
		gd =  new GridData( SWT.FILL, SWT.BEGINNING, true, false );
		ceinbb.setLayoutData( gd );
		formToolkit.adapt( ceinbb, true, true );
		
		// From here on the checkboxes get no layout data of their own and fall back to the grid's
		// defaults, unlike the first two.
		ceinbbCheck = formToolkit.createButton( container, "", SWT.CHECK );
		formToolkit.adapt( ceinbbCheck, true, true );
		
		Label cesmbb = formToolkit.createLabel( container, "Cessioni verso San Marino:" );
		gd =  new GridData( SWT.FILL, SWT.BEGINNING, true, false );
		cesmbb.setLayoutData( gd );
		formToolkit.adapt( cesmbb, true, true );
		
		cesmbbCheck = formToolkit.createButton( container, "", SWT.CHECK );
		formToolkit.adapt( cesmbbCheck, true, true );
		
		
		Label opasbb = formToolkit.createLabel( container, "Operazioni assimilate:" );
		gd =  new GridData( SWT.FILL, SWT.BEGINNING, true, false );
		opasbb.setLayoutData( gd );
		formToolkit.adapt( opasbb, true, true );
		
		
		opasbbCheck = formToolkit.createButton( container, "", SWT.CHECK );
		formToolkit.adapt( opasbbCheck, true, true );
		
		
		Label opstbb = formToolkit.createLabel( container, "Operazioni straordinarie:" );
		gd =  new GridData( SWT.FILL, SWT.BEGINNING, true, false );
		opstbb.setLayoutData( gd );
		formToolkit.adapt( opstbb, true, true );
		
		
		opstbbCheck = formToolkit.createButton( container, "", SWT.CHECK );
		formToolkit.adapt( opstbbCheck, true, true );
		
		// Checking the first box disables and clears the other five; unchecking only re-enables
		// them, without restoring earlier choices.
		cadibbCheck.addSelectionListener( new SelectionListener() {
			@Override 
			public void widgetSelected( SelectionEvent event ) {
				if( cadibbCheck.getSelection() ) {
					espobbCheck.setEnabled( false );
					ceinbbCheck.setEnabled( false );
					cesmbbCheck.setEnabled( false );
					opasbbCheck.setEnabled( false );
					opstbbCheck.setEnabled( false );
					
					espobbCheck.setSelection( false );
					ceinbbCheck.setSelection( false );
					cesmbbCheck.setSelection( false );
					opasbbCheck.setSelection( false );
					opstbbCheck.setSelection( false );
				} else {
					espobbCheck.setEnabled( true );
					ceinbbCheck.setEnabled( true );
					cesmbbCheck.setEnabled( true );
					opasbbCheck.setEnabled( true );
					opstbbCheck.setEnabled( true );
				}
			}
			@Override 
			public void widgetDefaultSelected( SelectionEvent event ) {}
		});

		return container;
	}

	protected void createButtonsForButtonBar( Composite parent ) {
		// These IDs are the only ones buttonPressed handles; a button added with another ID would
		// do nothing.
		createButton( parent, IDialogConstants.OK_ID, "Ok", true );
		createButton( parent, IDialogConstants.CANCEL_ID, "Annulla", false );
	}
	
	/**
	 * OK goes through checkData, so the dialog stays open until at least one box is checked.
	 */
	protected void buttonPressed( int buttonId ) {
		if( buttonId == IDialogConstants.OK_ID ) {
			if( checkData() ) okPressed();
		} else if( buttonId == IDialogConstants.CANCEL_ID ) {
			// Leaves selection empty, but open then returns CANCEL, so the caller never reads the
			// map.
			super.cancelPressed();
		}
	}
	
	/**
	 * Reads the checkboxes before super.okPressed, because the widgets are disposed once the
	 * dialog closes.
	 */
	protected void okPressed() {
		// Keys must equal the BType constant names, because the text export looks them up by name
		// and writes 1 or 0 in those columns. For example, checking only Cessioni verso San Marino
		// writes 1 in CESMBB and 0 in the other five.
		selection.put( "CADIBB", cadibbCheck.getSelection() );
		selection.put( "ESPOBB", espobbCheck.getSelection() );
		selection.put( "CEINBB", ceinbbCheck.getSelection() );
		selection.put( "CESMBB", cesmbbCheck.getSelection() );
		selection.put( "OPASBB", opasbbCheck.getSelection() );
		selection.put( "OPSTBB", opstbbCheck.getSelection() );
		
		super.okPressed();
	}
	
	/**
	 * Shows a warning and returns false when no box is checked.
	 */
	private boolean checkData() {
		// The box is built on every call but is shown only when no checkbox is checked.
		MessageBox mb = new MessageBox( Display.getCurrent().getActiveShell(), SWT.ICON_WARNING | SWT.OK );
		
		// Because the first checkbox clears the rest, the states that pass are CADIBB alone or any
		// non-empty mix of the other five.
		if(    !cadibbCheck.getSelection()
			&& !espobbCheck.getSelection()
			&& !ceinbbCheck.getSelection()
			&& !cesmbbCheck.getSelection()
			&& !opasbbCheck.getSelection()
			&& !opstbbCheck.getSelection()) {
			mb.setText( "Attenzione" );
			mb.setMessage( "Impostare almeno un check" );
			mb.open();
			return false;
		}
		return true;
	}
	
	protected Point getInitialSize() {
		// A fixed starting size in pixels, 400 wide and 250 high.
		return new Point( 400, 250 );
	}

	/**
	 * Returns the dialog's own map rather than a copy, so the caller and the dialog share one
	 * instance.
	 */
	public HashMap<String,Boolean> getSelection() {
		return selection;
	}

	
}
