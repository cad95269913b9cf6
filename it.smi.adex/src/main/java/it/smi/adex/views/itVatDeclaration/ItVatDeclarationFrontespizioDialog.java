/*
 * A resizable, read-only dialog that shows the values read by ReadingArchivesVatDeclarationIT for
 * one tax year and commitment date in disabled text fields. createDialogArea builds the form from
 * an XWT layout and attaches a resize adapter to its scrolled area. It then calls loadWidgets,
 * which looks up every named widget, disables the text fields and sets localized captions. Finally
 * it calls loadData, which runs initialize with the constructor's year and date, fixed period
 * values and a null id list, and copies the static getters into the fields. loadWidgets must run
 * first, because loadData writes into the widget fields it fills.
 */
package it.smi.adex.views.itVatDeclaration;

import it.smi.adex.Messages;
import it.smi.adex.itvatdeclaration.xml.ReadingArchivesVatDeclarationIT;
import it.smi.adex.utils.UIUtils;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;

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
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class ItVatDeclarationFrontespizioDialog extends TrayDialog {
	
	// ------------------------
    // -- ATTRIBUTES
    // ------------------------
	
    private static final Logger log = Logger.getLogger(ITVatDeclarationCreateXmlDialog.class);
    
    /**
     * These widget fields stay null until loadWidgets finds them in the XWT tree during
     * createDialogArea.
     */
    private Group annogroup;
    private Label annolabel;
	private Text annotext;
	private Group contribuentegroup;
	private Label partitaIVAcontribuentelabel;
	private Text partitaIVAcontribuentetext;
	private Label codicefiscalecontribuentelabel;
	private Text codicefiscalecontribuentetext;
	private Group dichiarantegroup;
	private Label codicefiscaledichiarantelabel;
	private Text codicefiscaledichiarantetext;
	private Label codicecaricalabel;
	private Text codicecaricatext;
	private Label codicefiscalesocietalabel;
	private Text codicefiscalesocietatext;
	private Group intermediariogroup;
	private Label codicefiscaleintermediariolabel;
	private Text codicefiscaleintermediariotext;
	private Label impegnolabel;
	private Text impegnotext;
	private Label datalabel;
	private Text datatext;
    /**
     * Root control built from the XWT layout; loadWidgets searches it for the named widgets.
     */
    protected Control context;
    
    /**
     * progId and the three period values are fixed in the constructor and go unchanged to
     * initialize, together with pAnno and dataImpegno.
     */
    private List<String> progId;
    private BigDecimal pDaMese;
    private BigDecimal pAMese;
    private BigDecimal pTrimestre;
    private BigDecimal pAnno;
    private String dataImpegno;
    
    // ------------------------
    // -- UTILITIES
    // ------------------------
    private static final SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MM/yyyy");
    /**
     * The stored commitment date is an eight-digit day-month-year string; dbFormatter parses it
     * and dateFormatter redisplays it with slashes.
     */
    private static final SimpleDateFormat dbFormatter = new SimpleDateFormat("ddMMyyyy");
	    
    // ------------------------
    // -- INNER CLASSES
    // ------------------------
    /**
     * ControlAdapter used for dialogs window resizing
     * 
     */
    static class DefaultFormControlAdapter extends ControlAdapter {
        
        /**
         * Floor for the content width, so narrowing the dialog below it leaves the content at this
         * width instead of squeezing it.
         */
        private final int minWidth;
        
        DefaultFormControlAdapter(final int minWidth) {
            this.minWidth = minWidth;
        }
        
        public void controlResized(ControlEvent e) {
            // The cast assumes the adapter is only registered on a ScrolledComposite whose content
            // is a Composite.
            ScrolledComposite sc = (ScrolledComposite) e.widget;
            Composite content = (Composite) sc.getContent();
            Point scSize = sc.getSize();
            Point initial = content.computeSize(SWT.DEFAULT, SWT.DEFAULT);
            
            // If the natural height is taller than the viewport, a vertical bar is needed, so its
            // width and both borders are taken off the available width. Example: viewport 500
            // wide, border 1 and bar 17 gives 500 - 17 - 2 = 480.
            if (initial.y > scSize.y) {
                initial = content.computeSize(scSize.x - sc.getVerticalBar().getSize().x - (sc.getBorderWidth() * 2), SWT.DEFAULT);
            } else {
                initial = content.computeSize(scSize.x - (sc.getBorderWidth() * 2), SWT.DEFAULT);
            }
            
            // Example: a 350-wide viewport with no bar or border computes 350, which is raised to
            // the 400 minimum this dialog passes.
            if (initial.x < minWidth) {
                initial.x = minWidth;
            }
            
            content.setSize(initial);
            content.layout();
        }
        
    }

    // ------------------------
    // -- CONSTRUCTOR(S)
    // ------------------------

	public ItVatDeclarationFrontespizioDialog(Shell parentShell,BigDecimal pAnno,String dataImpegno) {
		super(parentShell);
        // RESIZE lets the user resize the shell, and each resize triggers
        // DefaultFormControlAdapter.
        setShellStyle(getShellStyle() | SWT.RESIZE);
		
		this.progId = null;
	    this.pDaMese = BigDecimal.ZERO;
	    this.pAMese = BigDecimal.ZERO;
	    this.pTrimestre = BigDecimal.ZERO;
		
	    this.pAnno = pAnno;
		this.dataImpegno = dataImpegno;
		
	}
	
    // ------------------------
    // -- DIALOG AREA CREATION
    // ------------------------
	@Override
	protected Control createDialogArea(Composite parent) {
		getShell().setText(Messages.datifrontespizio);
        // The layout is loaded from the XWT resource tied to this class, and the element names
        // used below must match it.
        context = UIUtils.createWidgetFromXWT(parent, ItVatDeclarationFrontespizioDialog.class);
        context.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        ControlListener defFormCtrlAdap = new DefaultFormControlAdapter(400);
        
        ScrolledComposite scmp = (ScrolledComposite) XWT.findElementByName(context, "scrLayoutComposite");
        Composite cmp = (Composite) XWT.findElementByName(context, "layoutComposite");
        // Once the composite is set as content, the adapter sizes it on every resize of the
        // scrolled area.
        scmp.setContent(cmp);
        scmp.addControlListener(defFormCtrlAdap);
        
        // Widgets must be looked up before loadData writes into them.
        loadWidgets(context);
        loadData();
        return parent;
    }

	// ------------------------
    // -- UTILITY METHODS
    // ------------------------

	private void loadWidgets(final Control viewControl) {
		// Each cast assumes the XWT element with that name is of the matching widget type.
		annogroup = (Group) XWT.findElementByName(viewControl, "annogroup");
		annolabel = (Label) XWT.findElementByName(viewControl, "annolabel");
		annotext = (Text) XWT.findElementByName(viewControl, "annotext");
		contribuentegroup = (Group) XWT.findElementByName(viewControl, "contribuentegroup");
		partitaIVAcontribuentelabel  = (Label) XWT.findElementByName(viewControl, "partitaIVAcontribuentelabel");
		partitaIVAcontribuentetext = (Text) XWT.findElementByName(viewControl, "partitaIVAcontribuentetext");
		codicefiscalecontribuentelabel = (Label) XWT.findElementByName(viewControl, "codicefiscalecontribuentelabel");
		codicefiscalecontribuentetext = (Text) XWT.findElementByName(viewControl, "codicefiscalecontribuentetext");
		dichiarantegroup = (Group) XWT.findElementByName(viewControl, "dichiarantegroup");
		codicefiscaledichiarantelabel  = (Label) XWT.findElementByName(viewControl, "codicefiscaledichiarantelabel");
		codicefiscaledichiarantetext = (Text) XWT.findElementByName(viewControl, "codicefiscaledichiarantetext");
		codicecaricalabel = (Label) XWT.findElementByName(viewControl, "codicecaricalabel");
		codicecaricatext = (Text) XWT.findElementByName(viewControl, "codicecaricatext");
		codicefiscalesocietalabel  = (Label) XWT.findElementByName(viewControl, "codicefiscalesocietalabel");
		codicefiscalesocietatext = (Text) XWT.findElementByName(viewControl, "codicefiscalesocietatext");
		intermediariogroup = (Group) XWT.findElementByName(viewControl, "intermediariogroup");
		codicefiscaleintermediariolabel  = (Label) XWT.findElementByName(viewControl, "codicefiscaleintermediariolabel");
		codicefiscaleintermediariotext = (Text) XWT.findElementByName(viewControl, "codicefiscaleintermediariotext");
		impegnolabel  = (Label) XWT.findElementByName(viewControl, "impegnolabel");
		impegnotext = (Text) XWT.findElementByName(viewControl, "impegnotext");
		datalabel  = (Label) XWT.findElementByName(viewControl, "datalabel");
		datatext  = (Text) XWT.findElementByName(viewControl, "datatext");
		
		//Disabilita Text
		annotext.setEnabled(false);
		partitaIVAcontribuentetext.setEnabled(false);
		codicefiscalecontribuentetext.setEnabled(false);
		codicefiscaledichiarantetext.setEnabled(false);
		codicecaricatext.setEnabled(false);
		codicefiscalesocietatext.setEnabled(false);
		codicefiscaleintermediariotext.setEnabled(false);
		impegnotext.setEnabled(false);
		datatext.setEnabled(false);
		
        //Set dei testi statici in base al locale
		annolabel.setText(Messages.annoimposta);
		contribuentegroup.setText(Messages.contribuente);
		partitaIVAcontribuentelabel.setText(Messages.partitaiva);
		codicefiscalecontribuentelabel.setText(Messages.codicefiscale);
		dichiarantegroup.setText(Messages.dichiarante);
		codicefiscaledichiarantelabel.setText(Messages.codicefiscale);
		codicecaricalabel.setText(Messages.codicecarica);
		codicefiscalesocietalabel.setText(Messages.codicefiscalesocietadichiarante);
		intermediariogroup.setText(Messages.intermediario);
		codicefiscaleintermediariolabel.setText(Messages.codicefiscale);
		impegnolabel.setText(Messages.impegnoallapresentazione);
		datalabel.setText(Messages.dataimpegno);
	}
	
	/**
	 * Only a failing initialize makes this return false, after the error has been logged and
	 * shown.
	 */
	protected boolean loadData() {
		
	    // If initialize fails, the error is logged and shown, and the fields are left empty.
	    try {
	    	// The getters read below are static calls on the same class, made after this call.
	    	ReadingArchivesVatDeclarationIT.initialize(progId, pDaMese, pAMese, pTrimestre, pAnno,dataImpegno);
	    } catch (Exception e) {
	    	log.error("Errore in reprimento informazioni per apertura frontespizio: " + e);
	    	MessageDialog.openError(getShell(), Messages.datifrontespizio, "Errore in reprimento informazioni per apertura frontespizio: " + e.getMessage());
	    	return false;
	    }
	    try {
			// The year is set without a null check; SWT's Text.setText rejects null, and that
			// exception goes to the outer catch, so the fields after it are not filled.
			annotext.setText(ReadingArchivesVatDeclarationIT.getAnnoImposta());
			// Despite the indentation, each if guards only the statement that follows it, so every
			// later check runs whatever the earlier results. A null value leaves that field as it
			// was.
			if (ReadingArchivesVatDeclarationIT.getPartitaIVA() != null)
				partitaIVAcontribuentetext.setText(ReadingArchivesVatDeclarationIT.getPartitaIVA());
				if (ReadingArchivesVatDeclarationIT.getCodiceFiscale() != null)
					codicefiscalecontribuentetext.setText(ReadingArchivesVatDeclarationIT.getCodiceFiscale());
					if (ReadingArchivesVatDeclarationIT.getCodiceFiscaleDichiarante() != null)
						codicefiscaledichiarantetext.setText(ReadingArchivesVatDeclarationIT.getCodiceFiscaleDichiarante());
						// This else belongs only to the role-code check. A null role code clears
						// its field.
						if (ReadingArchivesVatDeclarationIT.getCodiceCaricaDichiarante() != null)
							codicecaricatext.setText(ReadingArchivesVatDeclarationIT.getCodiceCaricaDichiarante());
						else
							codicecaricatext.setText("");
							if (ReadingArchivesVatDeclarationIT.getCodiceFiscaleSocieta() != null)
								codicefiscalesocietatext.setText(ReadingArchivesVatDeclarationIT.getCodiceFiscaleSocieta());
								if (ReadingArchivesVatDeclarationIT.getCfintermediario() != null)
									codicefiscaleintermediariotext.setText(ReadingArchivesVatDeclarationIT.getCfintermediario());
									// Only this branch has braces. The date is shown only when a
									// commitment value exists.
									if (ReadingArchivesVatDeclarationIT.getImpegnoPrestazione() != null){
										impegnotext.setText(ReadingArchivesVatDeclarationIT.getImpegnoPrestazione());
										try {
											// A date string is parsed with the stored pattern,
											// then formatted for display; a null date clears the
											// field.
											if (ReadingArchivesVatDeclarationIT.getDataImpegno() != null)
												datatext.setText(dateFormatter.format(dbFormatter.parse(ReadingArchivesVatDeclarationIT.getDataImpegno())));
											else
												datatext.setText("");
										} catch (ParseException e) {
											// If the stored date cannot be parsed, the raw string
											// is shown as it is.
											log.error("Errore in formatazzione data per dialogo frotnespizio: " + e);
											datatext.setText(ReadingArchivesVatDeclarationIT.getDataImpegno());
										}
									}
									else{
										// With no commitment value, both the commitment and date
										// fields are cleared, even if a date was read.
										impegnotext.setText("");
										datatext.setText("");
									}
		} catch (Exception e) {
			// Failures here are only logged: no error dialog is shown, and fields filled before
			// the failure keep their values.
			log.error("Errore in reprimento informazioni per visualizzazione frontespizio: " + e);
		}
	    // Returns true even when filling the fields failed.
	    return true;
	}
	
	@Override
    protected void createButtonsForButtonBar(final Composite parent) {
        // Neither button is handled here, so both close the dialog with the standard return codes;
        // OK is the default button.
        createButton(parent, IDialogConstants.OK_ID, Messages.frontespizioOK, true);
        createButton(parent, IDialogConstants.CANCEL_ID, Messages.frontespizioCancel, false);
    }
	
	@Override
    protected Point getInitialSize() {
        // Starting size only; the user can resize the dialog afterwards.
        return new Point(500, 600);
    }
	

}
