/*
 * Lists invoice-data extractions, keyed by year, month, send type and progressive, in a Nebula
 * grid, and runs XML creation or simulation, XC sending, confirmation, deletion and state
 * filtering on them. createPartControl wires the popup menu, check column, state checkboxes and
 * toolbar, and each row selection pushes its key to the extracted-invoices view. Checked rows live
 * in elementSelect, which the content provider and the actions share. The XML paths chain a
 * transmitter check, a pre-creation query, data and nature checks, CreateXml.createXml, state and
 * date updates and a message picked by the returned code, then reload the grid.
 */
package it.smi.adex.views.communicationinvoicedata;

import it.smi.adex.Images;
import it.smi.adex.Messages;
import it.smi.adex.communicationinvoicedata.xml.CreateXml;
import it.smi.adex.contentproviders.communicationinvoicedata.InvoicesDataTransmissionContentProvider;
import it.smi.adex.contentproviders.generics.GenericsContentProvider;
import it.smi.adex.contentproviders.singlecertification.SingleCertificationAContentProvider;
import it.smi.adex.data.ColumnMetadata;
import it.smi.adex.data.DataType;
import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.enums.CommunicationNatureType;
import it.smi.adex.sdiuploader.CheckConnectionXC;
import it.smi.adex.sdiuploader.CheckXmlFileXC;
import it.smi.adex.utils.Annotations;
import it.smi.adex.utils.TranslateProgressMonitorDialog;
import it.smi.adex.utils.UIUtils;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.adex.utils.communicationInvoiceData.CheckInvoicesData;
import it.smi.adex.utils.communicationInvoiceData.ExtractedInvoicesDataUtils;
import it.smi.adex.utils.communicationInvoiceData.InvoicesDataTransmissionDataUtils;
import it.smi.adex.widgets.GridCellLabelProvider;
import it.smi.adex.widgets.GridWrapper;
import it.smi.adex.widgets.QueryColumnTrackerManager;
import it.smi.palmax.connection.ConnectionFactory;
import it.smi.palmax.enums.FilterOperator;
import it.smi.palmax.event.EventManager;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;
import it.smi.palmax.widgets.basic.CCheckBox;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

import javax.event.Observes;

import org.apache.log4j.Logger;
import org.eclipse.e4.xwt.XWT;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.window.Window;
import org.eclipse.nebula.jface.gridviewer.CheckEditingSupport;
import org.eclipse.nebula.jface.gridviewer.GridTableViewer;
import org.eclipse.nebula.widgets.formattedtext.DateFormatter;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

/**
 * Registers itself with EventManager in createPartControl so the two observerEvents methods
 * receive events, and unregisters in dispose. The toolbar actions are inner classes that read this
 * instance's viewer and selection sets.
 */
public class InvoicesDataTransmissionView extends ViewPart {
	public static final String ID = "it.smi.adex.v.InvoicesDataTransmission";
	
	/**
	 * Key of the synthetic boolean check column. It has no database counterpart and sits at
	 * metadata index 0, which is why the row-copy loops in creaXml start filling records at index
	 * 1.
	 */
	private final static String FLSEL = "FLSEL";
	
	/**
	 * Column names of table CGDTA00F, used both as grid field keys and inside SQL text. ANNOAA,
	 * MESEAA, TPIVAA and PROGAA together identify one extraction and are the four values passed to
	 * the utility calls below.
	 */
	public static final String CGDTA00F_ANNOAA = "ANNOAA";
	public static final String CGDTA00F_MESEAA = "MESEAA";
	public static final String CGDTA00F_TPIVAA = "TPIVAA";
	public static final String CGDTA00F_PROGAA = "PROGAA";
	public static final String CGDTA00F_DTESAA = "DTESAA";
	public static final String CGDTA00F_DXMLAA = "DXMLAA";
	public static final String CGDTA00F_STATAA = "STATAA";
	
	/**
	 * Rows the user has checked. The same set is handed to the content provider and read by
	 * GridCellCheckProvider to draw the checkbox, so any change must be followed by viewer.update
	 * on the affected rows to repaint them. creaXml and ConfirmExtractionAction empty it after
	 * reading it. Membership depends on SimpleRecord equality and hashing.
	 */
	private final HashSet<SimpleRecord> elementSelect = new HashSet<SimpleRecord>();
	/**
	 * Scratch sets that an action fills by splitting elementSelect into usable and rejected rows.
	 * creaXml clears both right after splitting; ConfirmExtractionAction clears them between its
	 * two filtering stages or when the user declines.
	 */
	private final HashSet<SimpleRecord> elementExtract = new HashSet<SimpleRecord>();
	private final HashSet<SimpleRecord> elementError = new HashSet<SimpleRecord>();
	/**
	 * Reference to the extracted-invoices view, found lazily by filterPercipientView. While that
	 * view is not open it stays null and the lookup is repeated on each call.
	 */
	private IViewPart view = null;
	
	private InvoicesDataTransmissionContentProvider provider;
	private GridTableViewer viewer;
	/**
	 * State filter checkboxes. checks[i] filters on orderedValues[i], so the array order must
	 * match the chxState1 to chxState4 widgets in the XWT layout.
	 */
	CCheckBox[] checks;
	/**
	 * The toolbar actions are static so the static refreshActionState can reach them.
	 * createPartControl assigns them, so refreshActionState must not run before the view has been
	 * built, and a newly built instance takes them over.
	 */
	private static RefreshAction refAction;
	private static ConfirmExtractionAction confirmAction;
	private static SimulationXmlAction simulationXmlAction;
	private static ExtractXmlAction extractXmlAction;
	private static ExtractXmlAndSendAction extractXmlAndSendAction;
	private static SupplyManagementAction supplyManagementAction;
	private static GlobalAnnulmentAction globalAnnulmentAction;
	/**
	 * Dialog title used by the confirmation action and the error-event handler, followed by the
	 * Italian message texts shown to the user.
	 */
	private static final String titleMessageDialog = "Errori";
	private static final String txtMsg = "Sono state scelte estrazioni dati che non si possono includere nel file .txt, le estrazioni non idonee verranno automaticamente deselezionate.";
	private static final String noSelection = "Selezionare con il check almeno un record.";
	private static final String sendErrorMsg = "Sono state scelte estrazioni dati non valide per l'invio. Premendo 'OK' sar\u00e0 possibile proseguire e le estrazioni non idonee verranno automaticamente deselezionate.";
	private static final String confirmErrorMsg = "Sono state scelte estrazioni dati non valide per la conferma. Premendo 'OK' sar\u00e0 possibile proseguire e le estrazioni non idonee verranno automaticamente deselezionate.";
	private static final String confirmConfirmation = "Se si conferma l'invio dei dati, questi non saranno pi\u00f9 manutenzionabili. Premendo 'OK' per confermare.";
	private static final String noProtocolMsg = "Nella fornitura %1$s non sono presenti entrambe o una delle parti del protocollo assegnato, compilarle correttamente per generare il file di trasmissione";

	static final String[] orderedValues = new String[] {"", "A", "I", "C"};
	
	/**
	 * Formats the XML creation date as yyyyMMdd so updtateXmlDate can store it as an eight-digit
	 * number. It is built at class load from the locale of the current connection profile, so that
	 * connection must exist before the class is first used.
	 */
	private static DateFormatter dateFormatter = new DateFormatter("yyyyMMdd", ConnectionFactory.getInstance().getCurrentISeriesConnection().getProfile().getLocale());
	/**
	 * Refreshed by updtateXmlDate on each call, so every XML date written is the moment of the
	 * call.
	 */
	private static Date date = Calendar.getInstance().getTime();
	
	private static final Logger log = Logger.getLogger(InvoicesDataTransmissionView.class);
	
	/**
	 * Column layout shared by the grid wrapper, the content provider, the label providers and
	 * creaXml, which builds SimpleRecords against it. Its index order is FLSEL followed by the
	 * seven CGDTA00F columns as added in createPartControl.
	 */
	private Metadata metadata;

	/**
	 * Builds the view in a fixed order: observer registration, XWT widgets, popup menu, columns
	 * and provider, cell editor and label providers, state filter, key handling, toolbar, first
	 * load, selection sync with the extracted-invoices view and finally the archiving check. The
	 * provider must exist before setLabelProvider passes it to the label providers, and the
	 * toolbar actions before refreshActionState reads them.
	 */
	public void createPartControl(Composite parent) {
		// Subscribes the view so the observerEvents methods are called; dispose removes the
		// subscription.
		EventManager.registerObserver(this);
		// Loads the layout declared for this class; XWT.findElementByName then looks widgets up by
		// the names given in that layout, such as table, chxStateN and lblStateN.
		Control context = UIUtils.createWidgetFromXWT(parent, this.getClass());
		Grid table = (Grid)XWT.findElementByName(context, "table");
		viewer = new GridTableViewer(table);
		// Hash lookup lets viewer.update(element, null) find the grid row for a SimpleRecord,
		// which the select, deselect and space-key handlers rely on to repaint checkboxes.
		viewer.setUseHashlookup(true);
		
		// Context menu on the grid. The menuShown listener at the end of this block sets each
		// item's enablement from how many rows are highlighted and from their type and state.
		final Menu menuPopup = new Menu(this.viewer.getControl());
		viewer.getControl().setMenu(menuPopup);
		final MenuItem popupSel = new MenuItem(menuPopup, SWT.NONE);
		popupSel.setText("Seleziona");
		popupSel.setImage(Images.get("icons/visible.gif"));
		// Adds every highlighted row to the checked set and repaints only those rows, so the check
		// column reflects the change without a reload. Rows already checked stay checked, since
		// the set ignores duplicates.
		popupSel.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				IStructuredSelection ss = (IStructuredSelection)viewer.getSelection();
				Object[] objs = ss.toArray();
				for(Object o : objs) {
					elementSelect.add((SimpleRecord)o);
				}
				viewer.update(objs, null);
			}
			public void widgetDefaultSelected(SelectionEvent e) { }
		});
		
		final MenuItem popupDes = new MenuItem(menuPopup, SWT.NONE);
		popupDes.setText("Deseleziona");
		popupDes.setImage(Images.get("icons/invisible.gif"));
		// Removes every highlighted row from the checked set; rows that were not checked are left
		// as they are.
		popupDes.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				IStructuredSelection ss = (IStructuredSelection)viewer.getSelection();
				Object[] objs = ss.toArray();
				for(Object o : objs) {
					elementSelect.remove(o);
				}
				viewer.update(objs, null);
			}
			public void widgetDefaultSelected(SelectionEvent e) { }
		});
		
		final MenuItem popupCreateSimulation = new MenuItem(menuPopup, SWT.NONE);
		popupCreateSimulation.setText("Simulazione XML");
		popupCreateSimulation.setImage(Images.get("icons/showPreview.gif"));
		// Simulation runs the whole XML generation with updateDB false. Steps: function-disabled
		// check, output folder check, user confirmation, substitute-declarant check on the
		// highlighted row, then the XC or non-XC generator under a progress dialog. Declining
		// either question ends the handler with nothing generated.
		popupCreateSimulation.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				if (InvoicesDataTransmissionDataUtils.isSendFunctionDisabled("Simulazione XML", viewer.getGrid().getShell()))
					return;
				
				// A missing output folder aborts the run. The grid is then reloaded without the
				// unsaved-changes prompt that ricarica shows, the first row is selected and the
				// linked view and toolbar are refreshed.
				if (!checkDirectory()) {
					MessageBox mb = new MessageBox(viewer.getGrid().getShell(), SWT.OK);
					mb.setText(getTitle());
					mb.setMessage("Percorso inesistente: " + SettingsUtils.getInstance().getNoIxServiceDirectoryPathComDatiFat() + ".\rCreare la cartella nel percorso indicato.");
					mb.open();
					GridWrapper.get(viewer).reload();
					viewer.getGrid().setSelection(0);
					filterPercipientView(viewer);
					refreshActionState();
					return;
				}
				
				final boolean check = MessageDialog.openQuestion(Display.getCurrent().getActiveShell(),"ATTENZIONE","ATTENZIONE: Si sta procedendo con la simulazione di creazione dei file xml.");
				if(!check){return;}
				
				// The progress dialog is only opened after the questions, so returning on a
				// declined question leaves no dialog to close.
				TranslateProgressMonitorDialog translateProgressMonitorDialog = new TranslateProgressMonitorDialog(Display.getCurrent().getActiveShell()); //progress monitor
				IStructuredSelection ss = (IStructuredSelection)viewer.getSelection();
				// menuShown enables this item only when exactly one row is highlighted, so index 0
				// exists and no other row needs looking at.
				Object obj = ss.toArray()[0];
				if (obj instanceof SimpleRecord) {
					final SimpleRecord record = (SimpleRecord)obj;
					// controllo del dichiarante sostitutivo sull'estrazione, eventualmente lo aggiorno
					if (InvoicesDataTransmissionDataUtils.dichiarantesostitutivo(new BigDecimal(String.valueOf(record.get(CGDTA00F_ANNOAA))), new BigDecimal(String.valueOf(record.get(CGDTA00F_MESEAA))), new BigDecimal(String.valueOf(record.get(CGDTA00F_MESEAA))), String.valueOf(record.get(CGDTA00F_TPIVAA)), new BigDecimal(String.valueOf(record.get(CGDTA00F_PROGAA)))))
						{
							// The declarant check for this record uses its month as both the start
							// and the end of the period. A true result asks the user; refusing
							// stops the run, accepting updates the declarant before generation
							// starts.
							final boolean check1 = MessageDialog.openQuestion(Display.getCurrent().getActiveShell(), "", Messages.coerenzadichiarantesostitutivo);
							if(!check1)
							{
								return;
							}
							else
							{
								InvoicesDataTransmissionDataUtils.aggiornamentoDichiarantesostitutivo(new BigDecimal(String.valueOf(record.get(CGDTA00F_ANNOAA))), new BigDecimal(String.valueOf(record.get(CGDTA00F_MESEAA))), new BigDecimal(String.valueOf(record.get(CGDTA00F_MESEAA))), String.valueOf(record.get(CGDTA00F_TPIVAA)), new BigDecimal(String.valueOf(record.get(CGDTA00F_PROGAA))));
							}
						}
				}
				translateProgressMonitorDialog.open();	//progress monitor
				
				// attivazioneXC is queried at click time; the XC generator can also report code X
				// for a failed send.
				if(attivazioneXC())
					creaXmlPopupXC(false);
				else
					creaXmlPopup(false);
				
				translateProgressMonitorDialog.close();	//progress monitor
			}
			public void widgetDefaultSelected(SelectionEvent e) { }
		});
		
		final MenuItem popupCreate = new MenuItem(menuPopup, SWT.NONE);
		popupCreate.setText("Crea XML");
		popupCreate.setImage(Images.get("icons/file_change.gif"));
		// Real creation with updateDB true through the non-XC generator. menuShown only enables
		// this item when the XC service is off, and unlike the simulation there is no confirmation
		// question.
		popupCreate.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				if (InvoicesDataTransmissionDataUtils.isSendFunctionDisabled("Crea XML", viewer.getGrid().getShell()))
					return;
				
				// controllo esistenza percorso
				if (!checkDirectory()) {
					MessageBox mb = new MessageBox(viewer.getGrid().getShell(), SWT.OK);
					mb.setText(getTitle());
					mb.setMessage("Percorso inesistente: " + SettingsUtils.getInstance().getNoIxServiceDirectoryPathComDatiFat() + ".\rCreare la cartella nel percorso indicato.");
					mb.open();
					GridWrapper.get(viewer).reload();
					viewer.getGrid().setSelection(0);
					filterPercipientView(viewer);
					refreshActionState();
					return;
				}
				
				TranslateProgressMonitorDialog translateProgressMonitorDialog = new TranslateProgressMonitorDialog(Display.getCurrent().getActiveShell()); //progress monitor
				IStructuredSelection ss = (IStructuredSelection)viewer.getSelection();
				Object obj = ss.toArray()[0];
				if (obj instanceof SimpleRecord) {
					final SimpleRecord record = (SimpleRecord)obj;
					if (InvoicesDataTransmissionDataUtils.dichiarantesostitutivo(new BigDecimal(String.valueOf(record.get(CGDTA00F_ANNOAA))), new BigDecimal(String.valueOf(record.get(CGDTA00F_MESEAA))), new BigDecimal(String.valueOf(record.get(CGDTA00F_MESEAA))), String.valueOf(record.get(CGDTA00F_TPIVAA)), new BigDecimal(String.valueOf(record.get(CGDTA00F_PROGAA)))))
					{
						final boolean check = MessageDialog.openQuestion(Display.getCurrent().getActiveShell(), "", Messages.coerenzadichiarantesostitutivo);
						if(!check)
						{
							return;
						}
						else
						{
							InvoicesDataTransmissionDataUtils.aggiornamentoDichiarantesostitutivo(new BigDecimal(String.valueOf(record.get(CGDTA00F_ANNOAA))), new BigDecimal(String.valueOf(record.get(CGDTA00F_MESEAA))), new BigDecimal(String.valueOf(record.get(CGDTA00F_MESEAA))), String.valueOf(record.get(CGDTA00F_TPIVAA)), new BigDecimal(String.valueOf(record.get(CGDTA00F_PROGAA))));
						}
					}
				}
				translateProgressMonitorDialog.open();	//progress monitor
		
				creaXmlPopup(true);
				
				translateProgressMonitorDialog.close();	//progress monitor
			}
			public void widgetDefaultSelected(SelectionEvent e) { }
		});
		
		final MenuItem popupCreateSend = new MenuItem(menuPopup, SWT.NONE);
		popupCreateSend.setText("Crea e invia XML");
		popupCreateSend.setImage(Images.get("icons/file_change.gif"));
		popupCreateSend.addSelectionListener(new SelectionListener() {
			// Creates and sends through the XC generator with updateDB true; menuShown only
			// enables it when the XC service is on. When the settings say the XC service is used,
			// an unreachable connection ends the handler before the folder check.
			public void widgetSelected(SelectionEvent e) {
				if (InvoicesDataTransmissionDataUtils.isSendFunctionDisabled("Crea e invia XML", viewer.getGrid().getShell()))
					return;
				
				if(SettingsUtils.getInstance().useIXServiceComDatiFat())
					if(!CheckConnectionXC.checkConnectionXC(false))
						return;
				
				// controllo esistenza percorso
				if (!checkDirectory()) {
					MessageBox mb = new MessageBox(viewer.getGrid().getShell(), SWT.OK);
					mb.setText(getTitle());
					mb.setMessage("Percorso inesistente: " + SettingsUtils.getInstance().getNoIxServiceDirectoryPathComDatiFat() + ".\rCreare la cartella nel percorso indicato.");
					mb.open();
					GridWrapper.get(viewer).reload();
					viewer.getGrid().setSelection(0);
					filterPercipientView(viewer);
					refreshActionState();
					return;
				}
				
				TranslateProgressMonitorDialog translateProgressMonitorDialog = new TranslateProgressMonitorDialog(Display.getCurrent().getActiveShell()); //progress monitor
				IStructuredSelection ss = (IStructuredSelection)viewer.getSelection();
				Object obj = ss.toArray()[0];
				
				if (obj instanceof SimpleRecord) {
					final SimpleRecord record = (SimpleRecord)obj;
					if (InvoicesDataTransmissionDataUtils.dichiarantesostitutivo(new BigDecimal(String.valueOf(record.get(CGDTA00F_ANNOAA))), new BigDecimal(String.valueOf(record.get(CGDTA00F_MESEAA))), new BigDecimal(String.valueOf(record.get(CGDTA00F_MESEAA))), String.valueOf(record.get(CGDTA00F_TPIVAA)), new BigDecimal(String.valueOf(record.get(CGDTA00F_PROGAA)))))
					{
						final boolean check = MessageDialog.openQuestion(Display.getCurrent().getActiveShell(), "", Messages.coerenzadichiarantesostitutivo);
						if(!check)
						{
							return;
						}
						else
						{
							InvoicesDataTransmissionDataUtils.aggiornamentoDichiarantesostitutivo(new BigDecimal(String.valueOf(record.get(CGDTA00F_ANNOAA))), new BigDecimal(String.valueOf(record.get(CGDTA00F_MESEAA))), new BigDecimal(String.valueOf(record.get(CGDTA00F_MESEAA))), String.valueOf(record.get(CGDTA00F_TPIVAA)), new BigDecimal(String.valueOf(record.get(CGDTA00F_PROGAA))));
						}
					}
				}
				translateProgressMonitorDialog.open();	//progress monitor
		
				creaXmlPopupXC(true);
				
				translateProgressMonitorDialog.close();	//progress monitor
			}
			public void widgetDefaultSelected(SelectionEvent e) { }
		});
		
		final MenuItem popupDelete = new MenuItem(menuPopup, SWT.NONE);
		popupDelete.setText("Elimina estrazione");
		popupDelete.setImage(Images.get("icons/cross.png"));
		// Deletes each highlighted extraction after one confirmation. Confirmed rows (state C) are
		// refused, type A rows are refused when ExtractedInvoicesDataUtils.notDelete returns true,
		// and the rest go to deleteData; a false result shows an error but the loop goes on with
		// the next row.
		popupDelete.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				final boolean check = MessageDialog.openQuestion(viewer.getGrid().getShell(), getTitle(), "Si sta cancellando un\'intera estrazione. Procedere?");
				if(!check){return;}
				
				IStructuredSelection ss = (IStructuredSelection)viewer.getSelection();
				for(Object object : ss.toArray())
				if(object instanceof SimpleRecord) {
					SimpleRecord record = (SimpleRecord)object;
					
					BigDecimal year = new BigDecimal(String.valueOf(record.get(CGDTA00F_ANNOAA)));
					BigDecimal mounth = new BigDecimal(String.valueOf(record.get(CGDTA00F_MESEAA)));
					String type = String.valueOf(record.get(CGDTA00F_TPIVAA));
					BigDecimal prog = new BigDecimal(String.valueOf(record.get(CGDTA00F_PROGAA)));
					if((record.get(CGDTA00F_STATAA)).equals("C")){
						MessageBox mb = new MessageBox(viewer.getGrid().getShell(), SWT.OK);
						mb.setText(getTitle());
						mb.setMessage(String.format("L'estrazione %1$s non pu\u00f2 essere cancellata perch\u00e9 gi\u00e0 confermata", year + " - " + type + " - " + prog));
						mb.open();
					} else if(type.equals("A") && ExtractedInvoicesDataUtils.notDelete(year,mounth,type,prog)) {
						MessageBox mb = new MessageBox(viewer.getGrid().getShell(), SWT.OK);
						mb.setText(getTitle());
						mb.setMessage(String.format("L'estrazione selezionata non pu\u00f2 essere cancellata. E' gi\u00e0 presente un'estrazione di annullamento globale per almeno una fornitura", year + " - " + type + " - " + prog));
						mb.open();
					} else {	
					boolean isOk = InvoicesDataTransmissionDataUtils.deleteData(year, mounth, type, prog);
					if(!isOk) {
						MessageBox mb = new MessageBox(viewer.getGrid().getShell(), SWT.OK);
						mb.setText(getTitle());
						mb.setMessage("Errore durante l'operazione di cancellazione");
						mb.open();
					}
					}
				}
				// One reload after the loop, so the unsaved-changes prompt, if any, appears once
				// however many rows were handled.
				ricarica(viewer);
			}
			public void widgetDefaultSelected(SelectionEvent e) { }
		});
		
		final MenuItem popupTotals = new MenuItem(menuPopup, SWT.NONE);
		popupTotals.setText("Riepilogo totali IVA");
		popupTotals.setImage(Images.get("icons/sum.png"));
		popupTotals.addSelectionListener(new SelectionListener() {
			// Opens the VAT totals dialog for the highlighted extraction; menuShown enables it for
			// one row only, so index 0 exists.
			public void widgetSelected(SelectionEvent e) {
				IStructuredSelection ss = (IStructuredSelection)viewer.getSelection();
				Object obj = ss.toArray()[0];
				if (obj instanceof SimpleRecord) {
					SimpleRecord record = (SimpleRecord)obj;
					
					CommunicationInvoiceDataTotalsDialog totalsDialog = new CommunicationInvoiceDataTotalsDialog(viewer.getGrid().getShell(), new BigDecimal(String.valueOf(record.get(CGDTA00F_ANNOAA))), new BigDecimal(String.valueOf(record.get(CGDTA00F_MESEAA))), new BigDecimal(String.valueOf(record.get(CGDTA00F_PROGAA))), String.valueOf(record.get(CGDTA00F_TPIVAA)));
					totalsDialog.create();
					totalsDialog.open();
				}
			}
			public void widgetDefaultSelected(SelectionEvent e) { }
		});
		
		final MenuItem popupEsportaDati = new MenuItem(menuPopup, SWT.NONE);
		popupEsportaDati.setText("Esporta dati fatture estratte");
		popupEsportaDati.setImage(Images.get("icons/icon_attachment.gif"));
		popupEsportaDati.addSelectionListener(new SelectionListener() {
			// Exports the invoice data of the highlighted extraction; the function-disabled check
			// runs first and can end the handler before anything is exported.
			public void widgetSelected(SelectionEvent e) {
				if (InvoicesDataTransmissionDataUtils.isSendFunctionDisabled("Esporta dati fatture estratte", viewer.getGrid().getShell()))
					return;
				
				IStructuredSelection ss = (IStructuredSelection)viewer.getSelection();
				Object obj = ss.toArray()[0];
				if (obj instanceof SimpleRecord) {
					SimpleRecord record = (SimpleRecord)obj;
					InvoicesDataTransmissionDataUtils.esportaFile(new BigDecimal(String.valueOf(record.get(CGDTA00F_ANNOAA))), new BigDecimal(String.valueOf(record.get(CGDTA00F_MESEAA))),String.valueOf(record.get(CGDTA00F_TPIVAA)), new BigDecimal(String.valueOf(record.get(CGDTA00F_PROGAA))));
				}
			}
			public void widgetDefaultSelected(SelectionEvent e) { }
		});
		
		menuPopup.addMenuListener(new MenuListener() {
			public void menuHidden(MenuEvent e) {}

			// Recomputes every item's enablement each time the menu opens. With no rows all items
			// are off; with several rows only Seleziona and Deseleziona are on. With one row,
			// Elimina is off for states C and I, and the three XML items need type A, R or G with
			// empty state: for example type R, empty state and XC active enables Crea e invia and
			// Simulazione but not Crea XML.
			public void menuShown(MenuEvent e) {
				IStructuredSelection ss = (IStructuredSelection)viewer.getSelection();
				Object[] objs = ss.toArray();
				if (objs.length == 0) {
					popupSel.setEnabled(false);
					popupDes.setEnabled(false);
					popupCreateSend.setEnabled(false);
					popupTotals.setEnabled(false);
					popupDelete.setEnabled(false);
					popupCreate.setEnabled(false);
					popupCreateSimulation.setEnabled(false);
					popupEsportaDati.setEnabled(false);
				} else {
					SimpleRecord sr = (SimpleRecord)objs[0];
					if (objs.length > 1) {
						popupSel.setEnabled(true);
						popupDes.setEnabled(true);
						popupDelete.setEnabled(false);
						popupCreate.setEnabled(false);
						popupTotals.setEnabled(false);
						popupCreateSend.setEnabled(false);
						popupCreateSimulation.setEnabled(false);
						popupEsportaDati.setEnabled(false);
			    	} else {
			    		popupSel.setEnabled(true);
			    		popupDes.setEnabled(true);
			    		popupTotals.setEnabled(true);
			    		popupEsportaDati.setEnabled(true);
			    		if (sr.get(CGDTA00F_STATAA).equals("C") || sr.get(CGDTA00F_STATAA).equals("I"))
			    			popupDelete.setEnabled(false);
			    		else
			    			popupDelete.setEnabled(true);
			    		
			    		// creazione xml abilitata solo per estrazioni di tipo A, R o G con stato vuoto
			    		if ((sr.get(CGDTA00F_TPIVAA).equals("A") || sr.get(CGDTA00F_TPIVAA).equals("R") || sr.get(CGDTA00F_TPIVAA).equals("G"))
			    				&& sr.get(CGDTA00F_STATAA).equals("")) {
			    			// attivazioneXC runs its query each time the menu opens, so a change
			    			// of the XC setting is picked up without reopening the view.
			    			if (attivazioneXC()) {
			    				popupCreateSend.setEnabled(true);
				    			popupCreate.setEnabled(false);
			    			} else {
				    			popupCreateSend.setEnabled(false);
				    			popupCreate.setEnabled(true);
			    			}
			    			popupCreateSimulation.setEnabled(true);
			    		} else {
			    			popupCreateSend.setEnabled(false);
			    			popupCreate.setEnabled(false);
			    			popupCreateSimulation.setEnabled(false);
			    		}
			    	}
				}
			}
		});
		
		// Columns are added in the index order creaXml relies on: FLSEL at 0, then ANNOAA, MESEAA,
		// STATAA, TPIVAA, PROGAA, DTESAA and DXMLAA at 1 to 7, the same order as the SELECT lists
		// there.
		metadata = new Metadata();
		GridWrapper gw = new GridWrapper(viewer, metadata);
		
		metadata.add(new ColumnMetadata("Selezione", FLSEL, DataType.BOOL,  true, false, Boolean.FALSE, false, false, 80));
		// Inserisco i campi della lista
		metadata.add(new ColumnMetadata("Anno", CGDTA00F_ANNOAA, DataType.DECIMAL, true, true, null, true, false, 70));		
		metadata.add(new ColumnMetadata("Mese", CGDTA00F_MESEAA, DataType.DECIMAL, true, true, null, true, false, 70));
		metadata.add(new ColumnMetadata("Stato", CGDTA00F_STATAA, DataType.STRING, true, true, null, false, false, 90));
		metadata.add(new ColumnMetadata("Tipo di invio", CGDTA00F_TPIVAA, DataType.STRING, true, true, null, true, false, 120));
		metadata.add(new ColumnMetadata("Progressivo estrazione", CGDTA00F_PROGAA, DataType.DECIMAL, true, true,null, true, false, 180));
		metadata.add(new ColumnMetadata("Data ultima estrazione", CGDTA00F_DTESAA, DataType.DATE, true, true, null, false, false, 180));
		metadata.add(new ColumnMetadata("Data ultima creazione XML", CGDTA00F_DXMLAA, DataType.DATE, true, true, null, false, false, 220));
		
		// The provider is given elementSelect, the same set the handlers in this view change.
		provider = new InvoicesDataTransmissionContentProvider(metadata, elementSelect);
		// Check edits on grey rows are ignored: the row is repainted so its checkbox returns to
		// the set's state. Otherwise the new boolean adds or removes the row. Rows enter the grey
		// map from GridCellCheckProvider.update.
		gw.setEditor(FLSEL, new CheckEditingSupport(viewer) {
			@Override
			public void setValue(Object element, Object value) {
				SimpleRecord elem = (SimpleRecord)element;
				if (provider.getGreyMap().contains(element))
					viewer.update(element, null);
				else
					if ((Boolean)value)
						elementSelect.add(elem);
					else
						elementSelect.remove(elem);				
			}
		});
		
		// The check column gets GridCellCheckProvider, which draws from elementSelect; the other
		// columns get ACellLabelProvider, which turns codes into words.
		setLabelProvider(metadata, gw, FLSEL, true);
		setLabelProvider(metadata, gw, CGDTA00F_STATAA, false);
		setLabelProvider(metadata, gw, CGDTA00F_ANNOAA, false);
		setLabelProvider(metadata, gw, CGDTA00F_MESEAA, false);
		setLabelProvider(metadata, gw, CGDTA00F_TPIVAA, false);
		setLabelProvider(metadata, gw, CGDTA00F_PROGAA, false);
		setLabelProvider(metadata, gw, CGDTA00F_DTESAA, false);
		setLabelProvider(metadata, gw, CGDTA00F_DXMLAA, false);
		
		// Shared by the four checkboxes; the widget that fired is passed on so recalcStateFilter
		// can undo its toggle.
		SelectionAdapter stateSelectionAdapter = new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				CCheckBox chx = (CCheckBox)e.widget;
				recalcStateFilter(chx);
			}
		};
		// Pairs each checkbox chxStateN with label lblStateN, N from 1 to 4. A click on the label
		// flips the box and then recalculates the filter just as a direct click on the box does.
		checks = new CCheckBox[4];
		for (int i = 0; i < checks.length; i++) {
			final CCheckBox chx = (CCheckBox)XWT.findElementByName(context, "chxState" + (i + 1));
			chx.addSelectionListener(stateSelectionAdapter);
			checks[i] = chx;
			Label lbl = (Label)XWT.findElementByName(context, "lblState" + (i + 1));
			lbl.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseDown(MouseEvent e) {
					chx.setSelection(!chx.getSelection());
					recalcStateFilter(chx);
				}
			});
		}
		// Needs checks filled, since it lays out the composite three levels above the first
		// checkbox.
		refreshLegenda();
			
		viewer.setContentProvider(provider);
		// Space sets all highlighted rows to the opposite of the first one's state: with r1
		// checked and r2 unchecked, r1 first, both end unchecked.
		table.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.keyCode == SWT.SPACE) {
					IStructuredSelection ss = (IStructuredSelection)viewer.getSelection();
					boolean check = ! elementSelect.contains(ss.getFirstElement());
					Object[] objs = ss.toArray();
					for(Object o : objs) {
						if (check)
							elementSelect.add((SimpleRecord)o);
						else
							elementSelect.remove((SimpleRecord)o);
					}
					viewer.update(objs, null);
				}
			}
		});	
		

		// Toolbar order: extract, refresh, simulation, create, create-and-send, supply management,
		// global annulment, confirm. The static action fields are set here and read by
		// refreshActionState below.
		IToolBarManager tbm = getViewSite().getActionBars().getToolBarManager();
		
		tbm.add(new ExtractInvoiceDataByParameterAction());
		tbm.add(new Separator());
		refAction = new RefreshAction();
		tbm.add(refAction);
		tbm.add(new Separator());
		simulationXmlAction = new SimulationXmlAction();
		tbm.add(simulationXmlAction);
		tbm.add(new Separator());
		extractXmlAction = new ExtractXmlAction();
		tbm.add(extractXmlAction);
		tbm.add(new Separator());
		extractXmlAndSendAction = new ExtractXmlAndSendAction();
		tbm.add(extractXmlAndSendAction);
		tbm.add(new Separator());
		supplyManagementAction = new SupplyManagementAction();
		tbm.add(supplyManagementAction);
		tbm.add(new Separator());
		globalAnnulmentAction = new GlobalAnnulmentAction();
		tbm.add(globalAnnulmentAction);
		tbm.add(new Separator());
		confirmAction = new ConfirmExtractionAction();
		tbm.add(confirmAction);		
		
		gw.apply("F");
		QueryColumnTrackerManager tm = GridWrapper.get(viewer).getTrackerManager();
		tm.setOpen(true);
		
		// The reload comes before selecting row 0 and before refreshActionState, since the
		// actions' isEnabled reads the grid's item count.
		gw.reload();
		viewer.getGrid().setSelection(0);
		refreshActionState();
		
		// Syncs the linked view with the row just selected; the listener added next repeats this
		// on every selection change.
		filterPercipientView(viewer);
		//	refresh the associated extracted invoices data view when perform selection
		viewer.getGrid().addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				filterPercipientView(viewer);
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {}
		});
		
		//	this checks if the procedure for archiving the communications is running
		try {
			// Runs last, when the view is already built, so the information message does not stop
			// the view from showing; a query failure is only logged.
			if(ArchivingCommunicationInvoicesUtils.checkArchivingWip(SqlLibrary.getInstance().getLibrary("FTPSET55F"), "DTARICCDF")) {
				MessageDialog.openInformation(Display.getCurrent().getActiveShell(), getTitle(), Messages.msgarchiviazioneincorso);
				return;
			}
		} catch (SQLException e) {
			log.error("Errore in verifica archivizione in corso "+e.getMessage());
		}

	}
	
	/**
	 * Generates XML without the XC send, for the first highlighted row only; updateDB false makes
	 * it a simulation, which opens the output folder on success. Only type R extractions get the
	 * data and nature checks before CreateXml.createXml. Every path ends in a reload except the
	 * missing-transmitter and invalid-nature exits.
	 */
	public void creaXmlPopup(boolean updateDB) {
		// controllo che siano presenti i dati del trasmittente
		if (datiTrasmittente()) {
			MessageBox mb = new MessageBox(Display.getCurrent().getActiveShell(), SWT.ICON_ERROR);
			mb.setMessage(Messages.codISOidfiscalemancanti);
			mb.open();
			return;
		}
			
		IStructuredSelection ss = (IStructuredSelection)viewer.getSelection();
		Object[] objs = ss.toArray();
		// cp holds exactly one record, so each prepareWhere fragment has one group and createXml
		// is told a count of 1.
		HashSet<SimpleRecord> cp = new HashSet<SimpleRecord>();
		cp.add((SimpleRecord)objs[0]);
		ProgressMonitorDialog monitor = new ProgressMonitorDialog(viewer.getGrid().getShell()); 
		
		String xmlError = "";
		
		// A false result has already shown its own message; the method then only reloads.
		if (checkPreCreation(cp)) {	// false se presenti fatture non ancora inviate o prive di codice SDI: nessun xml
			final SimpleRecord record = (SimpleRecord)objs[0];
			boolean check = false;
			// For type R, CheckInvoicesData.check returning true means the extraction has errors:
			// generation is skipped and a message is shown. Other types leave check false and skip
			// the nature test.
			if (String.valueOf(record.get(CGDTA00F_TPIVAA)).equals("R")) {// controllo segnalazioni non corrette precedenti (solo per xml di rettifica)
					check = CheckInvoicesData.check(String.valueOf(record.get(CGDTA00F_ANNOAA)), String.valueOf(record.get(CGDTA00F_MESEAA)), String.valueOf(record.get(CGDTA00F_MESEAA)), String.valueOf(record.get(CGDTA00F_TPIVAA)), String.valueOf(record.get(CGDTA00F_PROGAA)), "", false);
					if (isNatureInvalid(String.valueOf(record.get(CGDTA00F_ANNOAA)), String.valueOf(record.get(CGDTA00F_MESEAA)), String.valueOf(record.get(CGDTA00F_MESEAA)), String.valueOf(record.get(CGDTA00F_TPIVAA)), String.valueOf(record.get(CGDTA00F_PROGAA)))){
					// se un record contiene un tipo natura non più valido non si crea l'xml
						MessageDialog.openError(viewer.getGrid().getShell(), getTitle(), "Almeno un tipo natura usato non \u00e8 pi\u00f9 valido, per procedere \u00e8 necessario modificarlo");
						monitor.close();
						return;
					}
			}
			if (!check) {
				// Returns a result code that drives the messages below: empty for success, E for
				// errors, S when a file exceeds the size limit.
				xmlError = CreateXml.createXml(prepareWhere(cp), prepareWhereExtract(cp), prepareWhereB(cp), prepareWhereIDFICC(cp), cp.size(), ((SimpleRecord) cp.toArray()[0]).get("TPIVAA").toString(), updateDB);				
			} else {
				MessageBox mb = new MessageBox(viewer.getGrid().getShell(), SWT.OK);
				mb.setText(getTitle());
				mb.setMessage(Messages.presentierrorinellestrazione);
				mb.open();
			}
			
			// aggiornamento stato delle estrazioni
			ExtractedInvoicesDataUtils.AggiornaStatoRecordA(new BigDecimal(String.valueOf(record.get(CGDTA00F_ANNOAA))), new BigDecimal(String.valueOf(record.get(CGDTA00F_MESEAA))), record.get("TPIVAA").toString(), new BigDecimal(String.valueOf(record.get(CGDTA00F_PROGAA))));
	        
			// The extraction state was updated just above even when errors stopped generation; in
			// that case the reload skips the XML date update and the result messages.
			if (check) {
				ricarica();
				return;
			}
			
			// aggiornamento data generazione xml
			updtateXmlDate(new BigDecimal(String.valueOf(record.get(CGDTA00F_ANNOAA))), new BigDecimal(String.valueOf(record.get(CGDTA00F_MESEAA))), record.get("TPIVAA").toString(), new BigDecimal(String.valueOf(record.get(CGDTA00F_PROGAA)))); 
			
			monitor.close();
			
			// E offers to open the output folder; an empty code reports success and, for a
			// simulation, opens the folder; S reports the size limit.
			if (xmlError.equals("E")) {
				if (MessageDialog.openConfirm(viewer.getGrid().getShell(), getTitle(), Messages.elaborazioneterminataconerrori)) {
					try {
						Desktop.getDesktop().open(new File(SettingsUtils.getInstance().getNoIxServiceDirectoryPathComDatiFat()));
					} catch (IOException e) {
						e.printStackTrace();
					} 
				}
 			} else {
 				if (xmlError.equals("")) {
 					MessageBox mb = new MessageBox(viewer.getGrid().getShell(), SWT.OK);
 					mb.setText(getTitle());
 					mb.setMessage(Messages.elaborazionecompletata);
 					mb.open();
 					
		 			if (!updateDB)
		 				try {
							Desktop.getDesktop().open(new File(SettingsUtils.getInstance().getNoIxServiceDirectoryPathComDatiFat()));
						} catch (IOException e) {
							e.printStackTrace();
						}
		 			
 				}
 				else
 					if (xmlError.equals("S")) {
 						MessageBox mb = new MessageBox(viewer.getGrid().getShell(), SWT.OK);
 						mb.setText(getTitle());
 						mb.setMessage("La dimensione di alcuni file xml supera il limite consentito di 5Mb.\rCreare il file per un periodo pi\u00f9 breve.");
 						mb.open();
 						ricarica(viewer);
 					}	
 			}
		}
		// Also reached when checkPreCreation refused, so the grid is reloaded after its message.
		ricarica(viewer);
	}
	
	/**
	 * Same flow as creaXmlPopup, but the generator's result can also be X, a failed send to the XC
	 * service, which offers to open the folder holding the log. Used by the simulation when XC is
	 * active and by Crea e invia.
	 */
	public void creaXmlPopupXC(boolean updateDB) {
		// controllo che siano presenti i dati del trasmittente
		if (datiTrasmittente()) {
			MessageBox mb = new MessageBox(Display.getCurrent().getActiveShell(), SWT.ICON_ERROR);
			mb.setMessage(Messages.codISOidfiscalemancanti);
			mb.open();
			return;
		}
			
		IStructuredSelection ss = (IStructuredSelection)viewer.getSelection();
		Object[] objs = ss.toArray();
		HashSet<SimpleRecord> cp = new HashSet<SimpleRecord>();
		cp.add((SimpleRecord)objs[0]);
		ProgressMonitorDialog monitor = new ProgressMonitorDialog(viewer.getGrid().getShell()); 
		
		String xmlError = "";
		
		if (checkPreCreation(cp)) {	// false se presenti fatture non ancora inviate o prive di codice SDI: nessun xml
			final SimpleRecord record = (SimpleRecord)objs[0];
			boolean check = false;
			if (String.valueOf(record.get(CGDTA00F_TPIVAA)).equals("R")) {// controllo segnalazioni non corrette precedenti (solo per xml di rettifica)
					check = CheckInvoicesData.check(String.valueOf(record.get(CGDTA00F_ANNOAA)), String.valueOf(record.get(CGDTA00F_MESEAA)), String.valueOf(record.get(CGDTA00F_MESEAA)), String.valueOf(record.get(CGDTA00F_TPIVAA)), String.valueOf(record.get(CGDTA00F_PROGAA)), "", false);
					if (isNatureInvalid(String.valueOf(record.get(CGDTA00F_ANNOAA)), String.valueOf(record.get(CGDTA00F_MESEAA)), String.valueOf(record.get(CGDTA00F_MESEAA)), String.valueOf(record.get(CGDTA00F_TPIVAA)), String.valueOf(record.get(CGDTA00F_PROGAA)))){
					// se un record contiene un tipo natura non più valido non si crea l'xml
						MessageDialog.openError(viewer.getGrid().getShell(), getTitle(), "Almeno un tipo natura usato non \u00e8 pi\u00f9 valido, per procedere \u00e8 necessario modificarlo");
						monitor.close();
						return;
					}
			}
			
			if (!check) {
				xmlError = CreateXml.createXml(prepareWhere(cp), prepareWhereExtract(cp), prepareWhereB(cp), prepareWhereIDFICC(cp), cp.size(), ((SimpleRecord) cp.toArray()[0]).get("TPIVAA").toString(), updateDB);				
			} else {
				MessageBox mb = new MessageBox(viewer.getGrid().getShell(), SWT.OK);
				mb.setText(getTitle());
				mb.setMessage(Messages.presentierrorinellestrazione);
				mb.open();
			}
			
			// aggiornamento stato delle estrazioni
			ExtractedInvoicesDataUtils.AggiornaStatoRecordA(new BigDecimal(String.valueOf(record.get(CGDTA00F_ANNOAA))), new BigDecimal(String.valueOf(record.get(CGDTA00F_MESEAA))), record.get("TPIVAA").toString(), new BigDecimal(String.valueOf(record.get(CGDTA00F_PROGAA))));
	        
			if (check) {
				ricarica();
				return;
			}
			
			// aggiornamento data generazione xml
			updtateXmlDate(new BigDecimal(String.valueOf(record.get(CGDTA00F_ANNOAA))), new BigDecimal(String.valueOf(record.get(CGDTA00F_MESEAA))), record.get("TPIVAA").toString(), new BigDecimal(String.valueOf(record.get(CGDTA00F_PROGAA)))); 
			
			monitor.close();
			
			if (xmlError.equals("E")) {
				if (MessageDialog.openConfirm(viewer.getGrid().getShell(), getTitle(), Messages.elaborazioneterminataconerrori)) {
					try {
						Desktop.getDesktop().open(new File(SettingsUtils.getInstance().getNoIxServiceDirectoryPathComDatiFat()));
					} catch (IOException e) {
						e.printStackTrace();
					} 
				}
 			} else {
 				if (xmlError.equals("")) {
 					MessageBox mb = new MessageBox(viewer.getGrid().getShell(), SWT.OK);
 					mb.setText(getTitle());
 					mb.setMessage(Messages.elaborazionecompletata);
 					mb.open();
 					
		 			if (!updateDB)
		 				try {
							Desktop.getDesktop().open(new File(SettingsUtils.getInstance().getNoIxServiceDirectoryPathComDatiFat()));
						} catch (IOException e) {
							e.printStackTrace();
						}
		 			
 				}
 				else if (xmlError.equals("S")) {
					MessageBox mb = new MessageBox(viewer.getGrid().getShell(), SWT.OK);
					mb.setText(getTitle());
					mb.setMessage("La dimensione di alcuni file xml supera il limite consentito di 5Mb.\rCreare il file per un periodo pi\u00f9 breve.");
					mb.open();
				} else if (xmlError.equals("X")) {
					// A null parent shell lets the dialog open without an owner window.
					if (MessageDialog.openConfirm(null, "", "Invio a Discovery XChange terminato con errori. Verr\u00e0 aperta la cartella contenente il file di log.")) {
						try {
							Desktop.getDesktop().open(new File(SettingsUtils.getInstance().getNoIxServiceDirectoryPathComDatiFat()));
						} catch (IOException e) {
							log.error("Errore in apertura cartella utente: "+e);
						} 
					}
				}
 			}
		}
		ricarica(viewer);
	}

	/**
	 * Pushes the key and state of the first highlighted row to the extracted-invoices view so it
	 * shows that extraction's invoices. With no row highlighted a zero key with empty type and
	 * state is sent instead. Nothing happens while that view is not open in the active page.
	 */
	public void filterPercipientView(GridTableViewer viewer) {
		if (view == null)
			view = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView("it.smi.adex.v.ExtractedInvoicesData");
		if (view != null) {
			ExtractedInvoicesDataView extractedInvoicesDataView = (ExtractedInvoicesDataView)view;
			IStructuredSelection ss = (IStructuredSelection)viewer.getSelection();
			Object[] objs = ss.toArray();
			
			if(objs.length == 0) {
				extractedInvoicesDataView.filterByKey(BigDecimal.ZERO, BigDecimal.ZERO, "", BigDecimal.ZERO, "");
				return;
			}
			
			SimpleRecord record = (SimpleRecord)objs[0];
			if(record!=null)	
				extractedInvoicesDataView.filterByKey(new BigDecimal(String.valueOf(record.get(CGDTA00F_ANNOAA))), new BigDecimal(String.valueOf(record.get(CGDTA00F_MESEAA))), String.valueOf(record.get(CGDTA00F_TPIVAA)), new BigDecimal(String.valueOf(record.get(CGDTA00F_PROGAA))), String.valueOf(record.get(CGDTA00F_STATAA)));
		}
	}
	
	/**
	 * Builds the list of state codes whose boxes are checked and turns it into a provider filter:
	 * all four removes the filter, one uses EqualTo, two or three use InSet. With boxes 1 and 3
	 * checked the filter is STATAA in {"", "I"}. Unchecking the last box, or declining the reload
	 * prompt on unsaved changes, undoes the toggle of chx.
	 */
	void recalcStateFilter(final CCheckBox chx) {
		ArrayList<String> strs = new ArrayList<>();
		for (int i = 0; i < checks.length; i++) {
			if (checks[i].getSelection())
				strs.add(orderedValues[i]);
		}
		if (strs.isEmpty()) {
			chx.setSelection(true);
			return;
		}
		if (provider.isDirty() && UIUtils.showReloadMessageBox(viewer.getGrid().getShell()) != SWT.OK)
			chx.setSelection(!chx.getSelection());
		else {
			if (strs.size() == checks.length)
				provider.removeFilter(CGDTA00F_STATAA);
			else
				if (strs.size() == 1)
					provider.addFilter(new GenericsContentProvider.ColumnFilter(CGDTA00F_STATAA, FilterOperator.EqualTo, strs.toArray()));
				else
					provider.addFilter(new GenericsContentProvider.ColumnFilter(CGDTA00F_STATAA, FilterOperator.InSet, strs.toArray()));
			// The reload that applies the new filter runs while the busy cursor shows.
			BusyIndicator.showWhile(viewer.getGrid().getDisplay(), new Runnable() {
				@Override
				public void run() {
					ricarica(viewer);
				}
			});
		}
	}
	
	/**
	 * Updates the toolbar and re-lays out the composite three parents above the first checkbox, so
	 * it depends on the nesting of the XWT layout.
	 */
	private void refreshLegenda() {
		getViewSite().getActionBars().getToolBarManager().update(true);
		checks[0].getParent().getParent().getParent().layout(true, true);
	}
	
	/**
	 * Looks the column up in metadata by field name for its index and definition. check selects
	 * the checkbox provider; otherwise ACellLabelProvider is used with the same F argument the
	 * check provider passes to its super constructor.
	 */
	private void setLabelProvider(Metadata metadata, GridWrapper gw, String fullfieldName, boolean check) {
		gw.setLabelProvider(fullfieldName, check ? new GridCellCheckProvider(metadata.getMetadataIndex(fullfieldName), provider, metadata.getMetadata(fullfieldName)) :  new ACellLabelProvider(metadata.getMetadataIndex(fullfieldName), provider, metadata.getMetadata(fullfieldName), "F"));
	}
	
	/**
	 * Draws the check column from elementSelect, not from the record's FLSEL value, and marks rows
	 * grey when setColorSingleCertification says so. Grey rows are added to the provider's grey
	 * map, which the check editor consults to refuse edits.
	 */
	private class GridCellCheckProvider extends GridCellLabelProvider {
		public GridCellCheckProvider(int position, GenericsContentProvider provider,ColumnMetadata metadata) {
			super(position, provider, metadata, "F");
		}

		@Override
		public void update(final ViewerCell cell) {
			// super.update is not called, so this column shows no text; fake records from the
			// provider get no checkbox state at all.
			if (cell.getElement() instanceof SimpleRecord) {
				if (provider.isFakeRecord((SimpleRecord)cell.getElement()))
					return;

				SimpleRecord elem = (SimpleRecord)cell.getElement();
				Boolean b = elementSelect.contains(elem);
				GridItem item = (GridItem)cell.getItem();
				item.setChecked(b);
				if (setColorSingleCertification(cell)) {	// riga in grigio, non selezionabile
					item.setGrayed(true);
					// The cast requires the view's provider to be a
					// SingleCertificationAContentProvider; the contains test keeps the grey map
					// from receiving the same row twice.
					if (! ((SingleCertificationAContentProvider)provider).getGreyMap().contains(cell.getElement()))
						((SingleCertificationAContentProvider)provider).addGreyElement(cell.getElement());
				}
			}
		}

		@Override
		public String getToolTipText(Object element) {			
			return "";
		}
	}

	public void setFocus() {
		viewer.getGrid().setFocus();
	}
	
	/**
	 * Reloads only when there are no unsaved changes or the user accepts the reload prompt; the
	 * tracker refresh and the action states are updated either way. The parameter hides the field
	 * of the same name, and callers pass that field.
	 */
	public void ricarica(GridTableViewer viewer) {
		if (!provider.isDirty() || UIUtils.showReloadMessageBox(viewer.getGrid().getShell()) == SWT.OK) {
			GridWrapper.get(viewer).reload();
			viewer.getGrid().setSelection(0);
			filterPercipientView(viewer);
		}
		
		GridWrapper.get(viewer).getTrackerManager().refreshTracker();
		refreshActionState();		
	}
	
	/**
	 * Action.setEnabled stores the value and notifies the toolbar when it changes, so passing each
	 * action's computed isEnabled updates its button.
	 */
	public static void refreshActionState() {
		refAction.setEnabled(refAction.isEnabled());
		confirmAction.setEnabled(confirmAction.isEnabled());
		extractXmlAction.setEnabled(extractXmlAction.isEnabled());
		extractXmlAndSendAction.setEnabled(extractXmlAndSendAction.isEnabled());
		supplyManagementAction.setEnabled(supplyManagementAction.isEnabled());
	}
	
	/**
	 * Opens the extraction parameter dialog unless transmitter data is missing, and reloads the
	 * grid when the dialog closes with OK.
	 */
	class ExtractInvoiceDataByParameterAction extends Action {
		public ExtractInvoiceDataByParameterAction() {
			setId("year");
			setImageDescriptor(Images.getDescriptor("icons/arrow_join.png"));
			setToolTipText("Estrai fatture");
		}
		@Override
		public void run() {
			// controllo che siano presenti i dati del trasmittente
			if (datiTrasmittente()) {
				MessageBox mb = new MessageBox(Display.getCurrent().getActiveShell(), SWT.ICON_ERROR);
				mb.setMessage(Messages.codISOidfiscalemancanti);
				mb.open();
				return;
			}
			else
			{
				CommunicationInvoiceDataParameterDialog dialog = new CommunicationInvoiceDataParameterDialog(viewer.getControl().getShell());
				int ok = dialog.open();
				if (ok == Window.OK) 
					ricarica(viewer);
			}
		}
	}
	
	class RefreshAction extends Action {
		public RefreshAction() {
			setId("refresh");
			setImageDescriptor(Images.getDescriptor("icons/arrow_refresh.png"));
			setToolTipText("Ricarica");
		}
		@Override
		public void run() {
			ricarica(viewer);
		}
		
		/**
		 * Enabled only while the grid has rows; refreshActionState pushes this value into the
		 * button.
		 */
		@Override
		public boolean isEnabled() {
			if (viewer.getGrid().getItemCount() > 0)
				return true;
			else
				return false;
		}
	}
	
	/**
	 * Before the supply management dialog opens, CheckXmlFileXC.checkXmlFileXC runs under a
	 * progress dialog with an empty vector. When the XC service is used, an unreachable connection
	 * cancels the whole action. The grid is reloaded after the dialog closes.
	 */
	class SupplyManagementAction extends Action {
		public SupplyManagementAction() {
			setId("supplymanagement");
			setImageDescriptor(Images.getDescriptor("icons/book_go.png"));
			setToolTipText("Gestione forniture");
		}
		@Override
		public void run() {
			if(SettingsUtils.getInstance().useIXServiceComDatiFat()) {
				if(!CheckConnectionXC.checkConnectionXC(false))
					return;
			}
				
			SupplyManagementDialog dialog = new SupplyManagementDialog(viewer.getControl().getShell());
			// verifica dei file xml inviati a XChange prima di aprire la gestione forniture
			TranslateProgressMonitorDialog translateProgressMonitorDialog = new TranslateProgressMonitorDialog(Display.getCurrent().getActiveShell()); //progress monitor
			translateProgressMonitorDialog.open();	//progress monitor
								
			Vector fornitureSelezionate = new Vector();
			
			CheckXmlFileXC.checkXmlFileXC(fornitureSelezionate);
			
			translateProgressMonitorDialog.close();	//progress monitor
			
			dialog.open();
			ricarica(viewer);
		}
		
		@Override
		public boolean isEnabled() {
			if (viewer.getGrid().getItemCount() > 0)
				return true;
			else
				return false;
		}
	}
	
	
	/**
	 * Simulation over a period chosen in CreateXmlParameterDialog, through creaXml(false).
	 * Action.getDescription falls back to the tooltip text when no description is set, so the
	 * disabled check receives the tooltip label. Its isEnabled is fixed at true.
	 */
	class SimulationXmlAction extends Action {
		public SimulationXmlAction() {
			setId("simulationXmlAction");
			setImageDescriptor(Images.getDescriptor("icons/showPreview.gif"));
			setToolTipText("Simulazione XML");
		}
		@Override
		public void run() {
			if (InvoicesDataTransmissionDataUtils.isSendFunctionDisabled(this.getDescription(), viewer.getGrid().getShell()))
				return;
			
			// controllo che siano presenti i dati del trasmittente
			if (datiTrasmittente()) {
				MessageBox mb = new MessageBox(Display.getCurrent().getActiveShell(), SWT.ICON_ERROR);
				mb.setMessage(Messages.codISOidfiscalemancanti);
				mb.open();
			} else {
				creaXml(false);
			} 
		}
		@Override
		public boolean isEnabled() {
			return true;
		}
	}
	
	/**
	 * Creates the XML for a period with updateDB true and no XC send; creaXml decides the
	 * extractions from the period chosen in its dialog.
	 */
	class ExtractXmlAction extends Action {
		public ExtractXmlAction() {
			setId("extractXml");
			setImageDescriptor(Images.getDescriptor("icons/file_change.gif"));
			setToolTipText("Crea xml");
		}
		@Override
		public void run() {
			if (InvoicesDataTransmissionDataUtils.isSendFunctionDisabled(this.getDescription(), viewer.getGrid().getShell()))
				return;
			
			// controllo che siano presenti i dati del trasmittente
			if (datiTrasmittente()) {
				MessageBox mb = new MessageBox(Display.getCurrent().getActiveShell(), SWT.ICON_ERROR);
				mb.setMessage(Messages.codISOidfiscalemancanti);
				mb.open();
			} else {
				creaXml(true);
			}
		}
		/**
		 * Enabled only when the XC service is off and the grid has rows; ExtractXmlAndSendAction
		 * has the opposite XC condition, so with rows present one of the two is offered.
		 */
		@Override
		public boolean isEnabled() {
			// abilitata solo senza servizio XC
			if (!attivazioneXC() && viewer.getGrid().getItemCount() > 0)
				return true;
			else
				return false;
		}
	}
	
	/**
	 * Same creaXml(true) call as ExtractXmlAction, preceded by the XC connection check; it shares
	 * the id extractXml with that action.
	 */
	class ExtractXmlAndSendAction extends Action {
		public ExtractXmlAndSendAction() {
			setId("extractXml");
			setImageDescriptor(Images.getDescriptor("icons/file_change.gif"));
			setToolTipText("Crea e invia XML");
		}
		@Override
		public void run() {
			if (InvoicesDataTransmissionDataUtils.isSendFunctionDisabled(this.getDescription(), viewer.getGrid().getShell()))
				return;

			if(SettingsUtils.getInstance().useIXServiceComDatiFat())
				if(!CheckConnectionXC.checkConnectionXC(false))
					return;
			
			// controllo che siano presenti i dati del trasmittente
			if (datiTrasmittente()) {
				MessageBox mb = new MessageBox(Display.getCurrent().getActiveShell(), SWT.ICON_ERROR);
				mb.setMessage(Messages.codISOidfiscalemancanti);
				mb.open();
			} else {
				creaXml(true);
			}		
		}
		@Override
		public boolean isEnabled() {
			// abilitata solo con servizio XC attivo
			if (attivazioneXC() && viewer.getGrid().getItemCount() > 0)
				return true;
			else
				return false;
		}
	}
	
	
	/**
	 * Joins one group per record with OR on the CC-suffixed columns, quoting only the type. A
	 * record with year y, month 3, type R and progressive 2 gives " (ANNOCC = y AND MESECC = 3 AND
	 * TPIVCC = 'R' AND PROGCC = 2)". Values are concatenated into the text, not bound; an empty
	 * set yields an empty string.
	 */
	private String prepareWhere(HashSet<SimpleRecord> cp) {
		String where = "";
		for(SimpleRecord record : cp) {
			if (where.equals(""))
				where = " (ANNOCC = " + record.get(CGDTA00F_ANNOAA) + " AND MESECC = " + record.get(CGDTA00F_MESEAA) + " AND TPIVCC = '" + record.get(CGDTA00F_TPIVAA) + "' AND PROGCC = " + record.get(CGDTA00F_PROGAA) + ")";
			else
				where += " OR (ANNOCC = " + record.get(CGDTA00F_ANNOAA) + " AND MESECC = " + record.get(CGDTA00F_MESEAA) + " AND TPIVCC = '" + record.get(CGDTA00F_TPIVAA) + "' AND PROGCC = " + record.get(CGDTA00F_PROGAA) + ")";
		}
		
		return where;
	}
	
	/**
	 * Like prepareWhere on the BB-suffixed columns, but each group ends with CLFOBB = ?, so a
	 * fragment built from n records carries n placeholders for the caller to bind.
	 */
	private String prepareWhereB(HashSet<SimpleRecord> cp) {
		String where = "";
		for(SimpleRecord record : cp) {
			if (where.equals(""))
				where = " (ANNOBB = " + record.get(CGDTA00F_ANNOAA) + " AND MESEBB = " + record.get(CGDTA00F_MESEAA) + " AND TPIVBB = '" + record.get(CGDTA00F_TPIVAA) + "' AND PROGBB = " + record.get(CGDTA00F_PROGAA) + " AND CLFOBB = ?)";
			else
				where += " OR (ANNOBB = " + record.get(CGDTA00F_ANNOAA) + " AND MESEBB = " + record.get(CGDTA00F_MESEAA) + " AND TPIVBB = '" + record.get(CGDTA00F_TPIVAA) + "' AND PROGBB = " + record.get(CGDTA00F_PROGAA) + " AND CLFOBB = ?)";
		}
		
		return where;
	}
	
	private String prepareWhereExtract(HashSet<SimpleRecord> cp) {
		String where = "";
		for(SimpleRecord record : cp) {
			if (where.equals(""))
				where = " (ANNOBB = " + record.get(CGDTA00F_ANNOAA) + " AND MESEBB = " + record.get(CGDTA00F_MESEAA) + " AND TPIVBB = '" + record.get(CGDTA00F_TPIVAA) + "' AND PROGBB = " + record.get(CGDTA00F_PROGAA) + " AND CLFOBB = ? AND STATCC <> 'I' AND (STATCC <> 'A' AND (MANUCC = ' ' OR MANUCC = 'S')))";
			else
				where += " OR (ANNOBB = " + record.get(CGDTA00F_ANNOAA) + " AND MESEBB = " + record.get(CGDTA00F_MESEAA) + " AND TPIVBB = '" + record.get(CGDTA00F_TPIVAA) + "' AND PROGBB = " + record.get(CGDTA00F_PROGAA) + " AND CLFOBB = ? AND STATCC <> 'I' AND (STATCC <> 'A' AND (MANUCC = ' ' OR MANUCC = 'S')))";
		}
		
		return where;
	}
	
	/**
	 * CC-keyed groups like prepareWhere, each ending with an IDFICC = ? placeholder.
	 */
	private String prepareWhereIDFICC(HashSet<SimpleRecord> cp) {
		String where = "";
		for(SimpleRecord record : cp) {
			if (where.equals(""))
				where = " (ANNOCC = " + record.get(CGDTA00F_ANNOAA) + " AND MESECC = " + record.get(CGDTA00F_MESEAA) + " AND TPIVCC = '" + record.get(CGDTA00F_TPIVAA) + "' AND PROGCC = " + record.get(CGDTA00F_PROGAA) + " AND IDFICC = ?)";
			else
				where += " OR (ANNOCC = " + record.get(CGDTA00F_ANNOAA) + " AND MESECC = " + record.get(CGDTA00F_MESEAA) + " AND TPIVCC = '" + record.get(CGDTA00F_TPIVAA) + "' AND PROGCC = " + record.get(CGDTA00F_PROGAA) + " AND IDFICC = ?)";
		}
		
		return where;
	}
	
	/**
	 * Stores the current date in DXMLAA for one extraction, but the WHERE clause only matches a
	 * row whose state is I; callers run AggiornaStatoRecordA just before it. The static date field
	 * is refreshed on each call, and an SQL error is only logged.
	 */
	private void updtateXmlDate(BigDecimal year, BigDecimal month, String type, BigDecimal prog) {
		String updateCgdta00f = ("UPDATE " + SqlLibrary.getInstance().getFileLibraryName("CGDTA00F") +
				" SET " + CGDTA00F_DXMLAA + " = ? WHERE " + CGDTA00F_ANNOAA + " = ? AND " + CGDTA00F_MESEAA + " = ? AND " + 
					CGDTA00F_TPIVAA + " = ? AND " + CGDTA00F_PROGAA + " = ? AND " + CGDTA00F_STATAA + " = 'I'");
		try (PreparedStatement psUpdA = StatementFactory.newPreparedStatement(updateCgdta00f)) {
			date = Calendar.getInstance().getTime();
			dateFormatter.setValue(date);
			// The formatter's edit string is eight digits, year then month then day, stored as a
			// number.
			psUpdA.setBigDecimal(1, new BigDecimal(dateFormatter.getEditString()));
			psUpdA.setBigDecimal(2, year);
			psUpdA.setBigDecimal(3, month);
			psUpdA.setString(4, type);
			psUpdA.setBigDecimal(5, prog);
			psUpdA.executeUpdate();
		} catch (SQLException e) {
			log.error("Errore in scrittura/aggiornamento file CGDTA00F: "+e+" causata da "+updateCgdta00f);
		} 
	}
	
	/**
	 * @return false se sono presenti fatture non ancora inviate o prive di codice SDI, non si puo' proseguire con l'xml
	 */
	private boolean checkPreCreation(HashSet<SimpleRecord> cp) {
		boolean firstFilter = true;
		// The opening parenthesis is closed by whichever type clause below is appended; trim drops
		// the trailing space before each group is added.
		String sql = "SELECT * FROM " + SqlLibrary.getInstance().getFileLibraryName("CGDTC00F") + " t0 WHERE (";
		for (SimpleRecord record : cp) {
			if (firstFilter)
				sql = (sql.trim() + "(t0.ANNOCC = " + record.get(CGDTA00F_ANNOAA) +
						" AND t0.MESECC = " + record.get(CGDTA00F_MESEAA) +
						" AND t0.TPIVCC = '" + record.get(CGDTA00F_TPIVAA) + "'" +
						" AND t0.PROGCC = " + record.get(CGDTA00F_PROGAA) + ")");
			else
				sql = (sql.trim() + " OR (t0.ANNOCC = " + record.get(CGDTA00F_ANNOAA) +
						" AND t0.MESECC = " + record.get(CGDTA00F_MESEAA) + 
						" AND t0.TPIVCC = '" + record.get(CGDTA00F_TPIVAA) + "'" +
						" AND t0.PROGCC = " + record.get(CGDTA00F_PROGAA) + ")");
			firstFilter = false;
		}
		// One record's type picks the clause for the whole set, so cp must be non-empty; callers
		// pass either a single record or rows read with blank type.
		SimpleRecord record = cp.iterator().next();
		// For blank type the matching rows may also be month 13 rows, which the grid shows with an
		// empty month. For R, A and G the same year and month are required, and rows with this
		// type and progressive, the extraction itself, are excluded.
		if (record.get(CGDTA00F_TPIVAA).toString().trim().equals("")) {
			sql = (sql.trim() + ") AND t0.STATCC <> 'I' AND (t0.STATCC <> 'A' AND (t0.MANUCC = ' ' OR t0.MANUCC = 'S')) " +
									"AND EXISTS(SELECT * FROM " + SqlLibrary.getInstance().getFileLibraryName("CGDTC00F") + " t1 " +
												"WHERE ((t1.ANNOCC = t0.ANNOCC AND t1.MESECC = t0.MESECC) OR t1.MESECC=13) AND" +
												" t1.TPIVCC <> '' AND" +
												" (t1.CDFRCC = '' OR t1.IDFICC = '') AND t1.AAPRCC = t0.AAPRCC AND t1.TPGICC = t0.TPGICC AND" +
												" t1.NONPCC = t0.NONPCC AND t1.ANNUCC = t0.ANNUCC)");
		} if (record.get(CGDTA00F_TPIVAA).toString().trim().equals("R")) {
			sql = (sql.trim() + ") AND t0.STATCC <> 'I' AND (t0.STATCC <> 'A' AND (t0.MANUCC = ' ' OR t0.MANUCC = 'S')) " +
									"AND EXISTS(SELECT * FROM " + SqlLibrary.getInstance().getFileLibraryName("CGDTC00F") + " t1 " +
												"WHERE t1.ANNOCC = t0.ANNOCC AND t1.MESECC = t0.MESECC AND" +
												" t1.TPIVCC <> '' AND (t1.TPIVCC <> 'R' OR t1.PROGCC <> " + record.get(CGDTA00F_PROGAA) + ") AND" +
												" (t1.CDFRCC = '' OR t1.IDFICC = '') AND t1.AAPRCC = t0.AAPRCC AND t1.TPGICC = t0.TPGICC AND" +
												" t1.NONPCC = t0.NONPCC AND t1.ANNUCC = t0.ANNUCC)");
		} 
		if (record.get(CGDTA00F_TPIVAA).toString().trim().equals("A")) {
			sql = (sql.trim() + ") AND t0.STATCC <> 'I' AND (t0.STATCC <> 'A' AND (t0.MANUCC = ' ' OR t0.MANUCC = 'S')) " +
						"AND EXISTS(SELECT * FROM " + SqlLibrary.getInstance().getFileLibraryName("CGDTC00F") + " t1 " +
									"WHERE t1.ANNOCC = t0.ANNOCC AND t1.MESECC = t0.MESECC AND" +
									" t1.TPIVCC <> '' AND (t1.TPIVCC <> 'A' OR t1.PROGCC <> " + record.get(CGDTA00F_PROGAA) + ") AND" +
									" (t1.CDFRCC = '' OR t1.IDFICC = '') AND t1.AAPRCC = t0.AAPRCC AND t1.TPGICC = t0.TPGICC AND" +
									" t1.NONPCC = t0.NONPCC AND t1.ANNUCC = t0.ANNUCC)");
		} 
		if (record.get(CGDTA00F_TPIVAA).toString().trim().equals("G")) {
			sql = (sql.trim() + ") AND t0.STATCC <> 'I' AND (t0.STATCC <> 'A' AND (t0.MANUCC = ' ' OR t0.MANUCC = 'S')) " +
						"AND EXISTS(SELECT * FROM " + SqlLibrary.getInstance().getFileLibraryName("CGDTC00F") + " t1 " +
									"WHERE t1.ANNOCC = t0.ANNOCC AND t1.MESECC = t0.MESECC AND" +
									" t1.TPIVCC <> '' AND (t1.TPIVCC <> 'G' OR t1.PROGCC <> " + record.get(CGDTA00F_PROGAA) + ") AND" +
									" (t1.CDFRCC = '' OR t1.IDFICC = '') AND t1.AAPRCC = t0.AAPRCC AND t1.TPGICC = t0.TPGICC AND" +
									" t1.NONPCC = t0.NONPCC AND t1.ANNUCC = t0.ANNUCC)");
		} 
		
		// The inner catch covers executing the query and the outer one preparing it; both only
		// log.
		try (PreparedStatement psCheck = StatementFactory.newPreparedStatement(sql)) {
			try (ResultSet rsCheck = psCheck.executeQuery()) {
				// A single matching row is enough to refuse.
				if (rsCheck.next()) {
					MessageBox mb = new MessageBox(Display.getCurrent().getActiveShell(), SWT.ICON_ERROR);
					mb.setMessage("File xml non creati.\rPresenti fatture, in un\'estrazione di reinvio per annullamento o di riestrazione per rettifica, non ancora inviate o prive di codice SDI.");
					mb.open();
					return false;
				}
			} catch (SQLException e) {
				log.error("errore nei controlli : "+e+" causata da "+sql);
			}
		} catch (SQLException e) {
			log.error("errore nei controlli: "+e+" causata da "+sql);
		} 
		return true;
	}
	
	class ConfirmExtractionAction extends Action {
		public ConfirmExtractionAction() {
			setId("confirm");
			setImageDescriptor(Images.getDescriptor("icons/tick_green_big.gif"));
			setToolTipText("Conferma invio dati");
		}
		@Override
		public void run() {
			// With nothing checked the user only gets a notice, shown through the confirm-question
			// helper whose answer is ignored.
			if(!elementSelect.isEmpty()) {
				if (UIUtils.getConfirmQuestionMessage("Conferma", confirmConfirmation)) {
					Iterator<SimpleRecord> i = elementSelect.iterator();
					while (i.hasNext())
					{	
						SimpleRecord elem = i.next();
						if (elem.get(CGDTA00F_STATAA).equals("I"))
							elementExtract.add(elem);
						else
							elementError.add(elem);
					}
					// Declining keeps the checked rows and only clears the scratch sets in the
					// else branch.
					if(elementError.size() == 0 || UIUtils.getConfirmQuestionMessage(titleMessageDialog, confirmErrorMsg))
					{
						// The checked set is emptied and the affected rows repainted before the
						// database work, so the checkboxes clear even if later steps fail.
						Object[] objs = elementSelect.toArray();
						elementSelect.clear();
						viewer.update(objs, null);
						// HashSet.clone gives a new set over the same records, so clearing
						// elementExtract right after leaves cp intact.
						HashSet<SimpleRecord> cp = (HashSet<SimpleRecord>) elementExtract.clone();
						elementExtract.clear();
						elementError.clear();
						SimpleRecord record;
						String CodiceInvio = "";
						
						if (!cp.isEmpty())
						{
							for(Iterator<SimpleRecord> iterator = cp.iterator(); iterator.hasNext();)
							{
								record	= iterator.next();
								// Counts sent rows of this extraction whose IDFICC is blank; COUNT
								// without grouping returns one row, so rs.next finds it. A count
								// of 0 keeps the record; any other value, such as 2, rejects it.
								String sql = "SELECT COUNT(*) as CODICE FROM " + SqlLibrary.getInstance().getFileLibraryName("CGDTC00F") + " WHERE IDFICC=' '" +
										" AND STATCC = 'I' AND ANNOCC = ? AND MESECC = ? AND TPIVCC = ? AND PROGCC= ? ";	
								try (PreparedStatement ps = StatementFactory.newPreparedStatement(sql)) {
									ps.setBigDecimal(1, new BigDecimal(String.valueOf(record.get(CGDTA00F_ANNOAA))));
									ps.setBigDecimal(2, new BigDecimal(String.valueOf(record.get(CGDTA00F_MESEAA))));
									ps.setString(3, String.valueOf(record.get(CGDTA00F_TPIVAA)));
									ps.setBigDecimal(4, new BigDecimal(String.valueOf(record.get(CGDTA00F_PROGAA))));
									
									try (ResultSet rs = ps.executeQuery()) {
										rs.next();
										CodiceInvio = rs.getString("CODICE");
										if(CodiceInvio.equals("0")){
											 elementExtract.add(record);
											 }
										else
										{
											elementError.add(record);
										}
									}
								} catch (SQLException e) {
									// A failed check only logs, leaving the record in neither set,
									// so it is not confirmed.
									log.error("errore Action di conferma invio certificazione: "+e+" causata da "+ sql);
								} 
							}
							
							// The second question reuses the same error text; declining skips
							// confirmation, but the grid is still reloaded.
							if(elementError.size() == 0 || UIUtils.getConfirmQuestionMessage(titleMessageDialog, confirmErrorMsg))
							{
								cp.clear();
								cp = (HashSet<SimpleRecord>) elementExtract.clone();
								for(Iterator<SimpleRecord> iterator = cp.iterator(); iterator.hasNext();)
								{
									final SimpleRecord record1 = iterator.next();
									// Each failing confirmation shows its own error box; the loop
									// goes on with the remaining records.
									if (!InvoicesDataTransmissionDataUtils.confirmExtraction(new BigDecimal(String.valueOf(record1.get(CGDTA00F_ANNOAA))), new BigDecimal(String.valueOf(record1.get(CGDTA00F_MESEAA))), String.valueOf(record1.get(CGDTA00F_TPIVAA)), new BigDecimal(String.valueOf(record1.get(CGDTA00F_PROGAA)))))
									{
										MessageBox mb = new MessageBox(viewer.getGrid().getShell(), SWT.OK);
										mb.setText(getTitle());
										mb.setMessage("Errore durante l'operazione di conferma");
										mb.open();
									} 
								}
							}
							ricarica(viewer);
						}
					}
					else
					{
						elementError.clear();
						elementExtract.clear();
					}
				}
			}
			else
			{
				UIUtils.getConfirmQuestionMessage(titleMessageDialog, noSelection);
			}
		}
		@Override
		public boolean isEnabled() {
			if (viewer.getGrid().getItemCount() > 0)
				return true;
			else
				return false;
		}		
	}
	
	/**
	 * Opens the global annulment dialog and reloads the grid after it closes, whatever the
	 * outcome.
	 */
	class GlobalAnnulmentAction extends Action {
		public GlobalAnnulmentAction() {
			setId("ResendForAnnulmentGlobal");
			setImageDescriptor(Images.getDescriptor("icons/gear_delete.png"));
			setToolTipText("Gestione annullamento globale");
		}
		@Override
		public void run() {
			GlobalAnnulmentDialog GlobalAnnulmentDialog1 = new GlobalAnnulmentDialog(Display.getCurrent().getActiveShell());
			GlobalAnnulmentDialog1.create();
			GlobalAnnulmentDialog1.open();
			ricarica(viewer);
		}
		
		@Override
		public boolean isEnabled() {
			if (viewer.getGrid().getItemCount() > 0)
				return true;
			else
				return false;
		}
	}
	
	/**
	 * Removes the observer registration made in createPartControl; the static action fields keep
	 * their values.
	 */
	@Override
	public void dispose() {
		EventManager.removeObserver(this);
		super.dispose();
	}
	
	public GridTableViewer getViewer() {
		return viewer;
	}
	
	public class ACellLabelProvider extends GridCellLabelProvider {
		public ACellLabelProvider(int position, GenericsContentProvider provider, ColumnMetadata metadata, String appl) {
			super(position, provider, metadata, appl);
		}

		@Override
		public void update(ViewerCell cell) {
			super.update(cell);
			if (cell.getElement() instanceof SimpleRecord) {
				if (provider.isFakeRecord((SimpleRecord)cell.getElement()))
					return;
				
				if (this.metadata.getFullFieldName().equals(CGDTA00F_STATAA)) {
					String state = (String)((SimpleRecord)cell.getElement()).get(CGDTA00F_STATAA);
					if (state.equals("A"))
						cell.setText("Anomalia");
					else if (state.equals("C"))
						cell.setText("Confermato");
					else if (state.equals("I"))
						cell.setText("Inviato");
					try{
						// Runs one COUNT query per state cell on every repaint. The image is
						// cleared when not pending so a reused cell does not keep the icon; a
						// query error is logged and the cell keeps its state text.
						if(checkIfPending((SimpleRecord)cell.getElement())) {
							cell.setText("Pending");
							cell.setImage(Images.get("icons/ihigh_obj.gif"));
						} else
							cell.setImage(null);
					}catch(SQLException e){
						log.error("Errore nel verificare se almeno un xml una volta inviato non ha ricevuto risposta da Discovery XChange - (Pending), "+e.getMessage());
					}
				}
				if (this.metadata.getFullFieldName().equals(CGDTA00F_MESEAA)) {
					BigDecimal mese = (BigDecimal)((SimpleRecord)cell.getElement()).get(CGDTA00F_MESEAA);
					// BigDecimal.equals also compares scale, so a month read as 13.0 would not
					// match and would still be shown.
					if (mese.equals(new BigDecimal("13")))
						cell.setText("");
				}

				if (this.metadata.getFullFieldName().equals(CGDTA00F_TPIVAA)) {
					String state = (String)((SimpleRecord)cell.getElement()).get(CGDTA00F_TPIVAA);
					if (state.equals("R"))
						cell.setText("Rettifica");
					else if (state.equals("A"))
						cell.setText("Annullamento");
					else if (state.equals("G"))
						cell.setText(Messages.annullamentoglobale);
				}
				
				// Colorazione riga
				setColorSingleCertification(cell);
			}
		}
	}
	
	/**
	 * Variant of ricarica without the tracker refresh; action states are recomputed only when the
	 * reload actually happens.
	 */
	public void ricarica() {
		if (!provider.isDirty() || UIUtils.showReloadMessageBox(viewer.getGrid().getShell()) == SWT.OK) {
			GridWrapper.get(viewer).reload();
			viewer.getGrid().setSelection(0);
			filterPercipientView(viewer);
			refreshActionState();
		}		
	}
	
	/**
	 * Shows the message carried by an extraction-error event, then reloads with the prompt for
	 * unsaved changes.
	 */
	public void observerEvents(@Observes @Annotations.SCExtractionError Annotations.SCExtractionErrorEvent event) {
		final MessageBox mb = new MessageBox(viewer.getGrid().getShell(), SWT.ICON_ERROR | SWT.OK);
		mb.setText(titleMessageDialog);
		mb.setMessage(event.getErrorMessage());
		mb.open();
		ricarica();
	}		

	public void creaXml(boolean updateDB) {
		// xmlCanNotGenerated marks that no XML is to be made; stato marks that the user has
		// already been told why, so the generic error box at the end is skipped. Data errors from
		// CheckInvoicesData set only the first, and so get that box.
		boolean xmlCanNotGenerated = false;
		String xmlError = "";
		
		// controllo esistenza percorso
		if (!checkDirectory()) {
			MessageBox mb = new MessageBox(viewer.getGrid().getShell(), SWT.OK);
			mb.setText(getTitle());
			mb.setMessage("Percorso inesistente: " + SettingsUtils.getInstance().getNoIxServiceDirectoryPathComDatiFat() + ".\rCreare la cartella nel percorso indicato.");
			mb.open();
			GridWrapper.get(viewer).reload();
			viewer.getGrid().setSelection(0);
			filterPercipientView(viewer);
			refreshActionState();
			return;
		}
		
		ProgressMonitorDialog monitor = new ProgressMonitorDialog(viewer.getGrid().getShell()); 
	
		Iterator<SimpleRecord> i = elementSelect.iterator();
		while (i.hasNext())	{	
			SimpleRecord elem = i.next();
			if (elem.get(CGDTA00F_STATAA).equals("C") || elem.get(CGDTA00F_STATAA).equals("I"))
				elementError.add(elem);
			else
				elementExtract.add(elem);
		}
		Object[] objs = elementSelect.toArray();
		elementSelect.clear();
		viewer.update(objs, null);
		HashSet<SimpleRecord> cp = (HashSet<SimpleRecord>) elementExtract.clone();
		elementExtract.clear();
		elementError.clear();
		
		// Apro la dialog per la selezione
		CreateXmlParameterDialog dialog = new CreateXmlParameterDialog(viewer.getControl().getShell(), updateDB);
		// The dialog's choices are read afterwards from its static fields anno, mese, primoMese,
		// secondoMese and terzoMese and from its static flag getters.
		int ok = dialog.open();
	 
		if (ok == Window.OK) {
			Boolean stato = false;
			// Quarter: primoMese, secondoMese and terzoMese are the months queried; the declarant,
			// data and nature checks use primoMese to terzoMese as the period.
			if (CreateXmlParameterDialog.getTrimestre()) {
				// controllo del dichiarante sostitutivo sul periodo, eventualmente lo aggiorno
				if (InvoicesDataTransmissionDataUtils.dichiarantesostitutivo(new BigDecimal(CreateXmlParameterDialog.anno), new BigDecimal(CreateXmlParameterDialog.primoMese), new BigDecimal(CreateXmlParameterDialog.terzoMese), "", new BigDecimal(1)))
				{
					// Declining the declarant question reloads and returns before any query, so no
					// state is updated.
					final boolean check1 = MessageDialog.openQuestion(Display.getCurrent().getActiveShell(), "", Messages.coerenzadichiarantesostitutivo);
					if(!check1)
					{
						stato = true;
						xmlCanNotGenerated = true;
						ricarica();
						return;
					}
					else
					{
						InvoicesDataTransmissionDataUtils.aggiornamentoDichiarantesostitutivo(new BigDecimal(CreateXmlParameterDialog.anno), new BigDecimal(CreateXmlParameterDialog.primoMese), new BigDecimal(CreateXmlParameterDialog.terzoMese), "", new BigDecimal(1));
					}
				}
				
				SimpleRecord os = null;
				
				// Selects the seven columns in metadata order 1 to 7; the copy loop below relies
				// on that order.
				String sql = "SELECT " + CGDTA00F_ANNOAA + ", " + CGDTA00F_MESEAA + ", " + CGDTA00F_STATAA + ", " + CGDTA00F_TPIVAA + 
						", " + CGDTA00F_PROGAA + ", " + CGDTA00F_DTESAA + ", " + CGDTA00F_DXMLAA + " FROM " + SqlLibrary.getInstance().getFileLibraryName("CGDTA00F") + 
									" WHERE " + CGDTA00F_ANNOAA + "= ? AND ((" + CGDTA00F_MESEAA + 
									"= ?) OR (" + CGDTA00F_MESEAA + " = ?) OR (" + CGDTA00F_MESEAA + " = ?))" + 
									" AND " + CGDTA00F_TPIVAA + " = '' AND " + CGDTA00F_PROGAA + " = 1 AND (" + CGDTA00F_STATAA + "<>'I' AND " + CGDTA00F_STATAA + "<>'C')";
				try (PreparedStatement ps = StatementFactory.newPreparedStatement(sql)) {
					ps.setBigDecimal(1, new BigDecimal(CreateXmlParameterDialog.anno));
					ps.setBigDecimal(2, new BigDecimal(CreateXmlParameterDialog.primoMese));
					ps.setBigDecimal(3, new BigDecimal(CreateXmlParameterDialog.secondoMese));
					ps.setBigDecimal(4, new BigDecimal(CreateXmlParameterDialog.terzoMese));
					try (ResultSet rs = ps.executeQuery()) {
						cp.clear();							
						while (rs.next()) {
							os = new SimpleRecord(metadata);
							int count = 0;
							// metadata.getColumnsCount() counts FLSEL too, so j runs from 1 to 7
							// and result column count, always equal to j, fills record index j.
							for(int j=1; j<metadata.getColumnsCount();j++) {
								count++;
								Object obj = rs.getObject(count);
								// Single-space values become empty strings so the codes match the
								// empty-state and empty-type tests used elsewhere in the view.
								if(obj.equals(" ")) 
									obj="";
								os.set(j, obj);
							}
							cp.add(os);
						}
						
						// No row means the period has no extraction left to send; the user is told
						// and the grid reloaded.
						if (cp.size() == 0 && xmlCanNotGenerated != true) {
							stato = true;
							xmlCanNotGenerated = true;
							MessageBox mb = new MessageBox(viewer.getGrid().getShell(), SWT.OK);
							mb.setText(getTitle());
							mb.setMessage(Messages.estrazioniinviate);
							mb.open();
							ricarica();
						}
					}
				} catch (SQLException e) {
					log.error("errore nella creazione dell XML: "+e+" causata da "+sql);
				} 
				
				// os is the last row read, so its type and progressive, blank and 1 by the query,
				// name the extraction checked for the whole period.
				if (xmlCanNotGenerated != true) {
					monitor.open();	
					
					// os is the last row read; it stays null when the query failed, and then no
					// XML is made. A true result from the check means the data has errors and no
					// XML is made.
					if (os == null || CheckInvoicesData.check(String.valueOf(CreateXmlParameterDialog.anno), String.valueOf(CreateXmlParameterDialog.primoMese), String.valueOf(CreateXmlParameterDialog.terzoMese), String.valueOf(os.get(CGDTA00F_TPIVAA)), String.valueOf(os.get(CGDTA00F_PROGAA)), "", false))
						xmlCanNotGenerated = true;					
				}	
				
				// The nature check returns before the state updates at the end, closing the
				// progress dialog; it runs even when xmlCanNotGenerated is already set, as long as
				// a row was read.
				if (os != null && isNatureInvalid(String.valueOf(CreateXmlParameterDialog.anno), String.valueOf(CreateXmlParameterDialog.primoMese), String.valueOf(CreateXmlParameterDialog.terzoMese), String.valueOf(os.get(CGDTA00F_TPIVAA)), String.valueOf(os.get(CGDTA00F_PROGAA)))){
					// se un record contiene un tipo natura non più valido non si crea l'xml
					MessageDialog.openError(viewer.getGrid().getShell(), getTitle(), "Almeno un tipo natura usato non \u00e8 pi\u00f9 valido, per procedere \u00e8 necessario modificarlo");
					monitor.close();
					return;
				}
			}
			// Half-year: the three quarter months plus the same fields with 3 added, and terzoMese
			// with 3 added as the period end for the declarant, data and nature checks. Otherwise
			// it follows the quarter branch step by step.
			if (CreateXmlParameterDialog.getSemestre()) {
				// controllo del dichiarante sostitutivo sul periodo, eventualmente lo aggiorno
				if (InvoicesDataTransmissionDataUtils.dichiarantesostitutivo(new BigDecimal(CreateXmlParameterDialog.anno), new BigDecimal(CreateXmlParameterDialog.primoMese), new BigDecimal(CreateXmlParameterDialog.terzoMese+3), "", new BigDecimal(1)))
				{
					final boolean check1 = MessageDialog.openQuestion(Display.getCurrent().getActiveShell(), "", Messages.coerenzadichiarantesostitutivo);
					if(!check1)
					{
						stato = true;
						xmlCanNotGenerated = true;
						ricarica();
						return;
					}
					else
					{
						InvoicesDataTransmissionDataUtils.aggiornamentoDichiarantesostitutivo(new BigDecimal(CreateXmlParameterDialog.anno), new BigDecimal(CreateXmlParameterDialog.primoMese), new BigDecimal(CreateXmlParameterDialog.terzoMese+3), "", new BigDecimal(1));
					}
				}
				
				SimpleRecord os = null;
				
				String sql = "SELECT " + CGDTA00F_ANNOAA + ", " + CGDTA00F_MESEAA + ", " + CGDTA00F_STATAA + ", " + CGDTA00F_TPIVAA + 
							", " + CGDTA00F_PROGAA + ", " + CGDTA00F_DTESAA + ", " + CGDTA00F_DXMLAA + " FROM " + SqlLibrary.getInstance().getFileLibraryName("CGDTA00F") + 
							" WHERE " + CGDTA00F_ANNOAA + "= ? AND ((" + CGDTA00F_MESEAA + 
							"= ?) OR (" + CGDTA00F_MESEAA + " = ?) OR (" + CGDTA00F_MESEAA + " = ?)" + 
							" OR (" + CGDTA00F_MESEAA + " = ?) OR (" + CGDTA00F_MESEAA + " = ?) OR (" + CGDTA00F_MESEAA + " = ?))" +
							" AND " + CGDTA00F_TPIVAA + " = '' AND " + CGDTA00F_PROGAA + " = 1 AND (" + CGDTA00F_STATAA + "<>'I' AND " + CGDTA00F_STATAA + "<>'C')";						
				
				try (PreparedStatement ps = StatementFactory.newPreparedStatement(sql)) {
					ps.setBigDecimal(1, new BigDecimal(CreateXmlParameterDialog.anno));
					ps.setBigDecimal(2, new BigDecimal(CreateXmlParameterDialog.primoMese));
					ps.setBigDecimal(3, new BigDecimal(CreateXmlParameterDialog.secondoMese));
					ps.setBigDecimal(4, new BigDecimal(CreateXmlParameterDialog.terzoMese));
					ps.setBigDecimal(5, new BigDecimal(CreateXmlParameterDialog.primoMese+3));
					ps.setBigDecimal(6, new BigDecimal(CreateXmlParameterDialog.secondoMese+3));
					ps.setBigDecimal(7, new BigDecimal(CreateXmlParameterDialog.terzoMese+3));
					
					try (ResultSet rs = ps.executeQuery()) {
						cp.clear();
						while (rs.next()) {
							os = new SimpleRecord(metadata);
							int count = 0;
							for(int j=1; j<metadata.getColumnsCount();j++) {
								count++;
								Object obj = rs.getObject(count);
								if(obj.equals(" ")) 
									obj="";
								os.set(j, obj);
							}
							cp.add(os);
						}
						
						if (cp.size() == 0 && xmlCanNotGenerated != true) {
							stato = true;
							xmlCanNotGenerated = true;
							MessageBox mb = new MessageBox(viewer.getGrid().getShell(), SWT.OK);
							mb.setText(getTitle());
							mb.setMessage(Messages.estrazioniinviate);
							mb.open();
							ricarica();
						}
					}
				} catch (Exception e) {
					log.error("errore nella creazione dell XML: "+e+" causata da "+sql);
				} 
				
				if (xmlCanNotGenerated != true) {
					monitor.open();	
					
					if (os == null || CheckInvoicesData.check(String.valueOf(CreateXmlParameterDialog.anno), String.valueOf(CreateXmlParameterDialog.primoMese), String.valueOf(CreateXmlParameterDialog.terzoMese+3), String.valueOf(os.get(CGDTA00F_TPIVAA)), String.valueOf(os.get(CGDTA00F_PROGAA)), "", false))
						xmlCanNotGenerated = true;					
				}

				if (os != null && isNatureInvalid(String.valueOf(CreateXmlParameterDialog.anno),String.valueOf(CreateXmlParameterDialog.primoMese), String.valueOf(CreateXmlParameterDialog.terzoMese+3), String.valueOf(os.get(CGDTA00F_TPIVAA)), String.valueOf(os.get(CGDTA00F_PROGAA)))){
					// se un record contiene un tipo natura non più valido non si crea l'xml
					MessageDialog.openError(viewer.getGrid().getShell(), getTitle(), "Almeno un tipo natura usato non \u00e8 pi\u00f9 valido, per procedere \u00e8 necessario modificarlo");
					monitor.close();
					return;
				}
			}
			// Single month: mese is both ends of the period and the only month queried.
			if (CreateXmlParameterDialog.getMese()) {
				// controllo del dichiarante sostitutivo sul periodo, eventualmente lo aggiorno
				if (InvoicesDataTransmissionDataUtils.dichiarantesostitutivo(new BigDecimal(CreateXmlParameterDialog.anno), new BigDecimal(CreateXmlParameterDialog.mese), new BigDecimal(CreateXmlParameterDialog.mese), "", new BigDecimal(1)))
				{
					final boolean check1 = MessageDialog.openQuestion(Display.getCurrent().getActiveShell(), "", Messages.coerenzadichiarantesostitutivo);
					if(!check1)
					{
						stato = true;
						xmlCanNotGenerated = true;
						ricarica();
						return;
					}
					else
					{
						InvoicesDataTransmissionDataUtils.aggiornamentoDichiarantesostitutivo(new BigDecimal(CreateXmlParameterDialog.anno), new BigDecimal(CreateXmlParameterDialog.mese), new BigDecimal(CreateXmlParameterDialog.mese), "", new BigDecimal(1));
					}
				}
				
				SimpleRecord os = null;
				String sql = "SELECT " + CGDTA00F_ANNOAA + ", " + CGDTA00F_MESEAA + ", " + CGDTA00F_STATAA + 
							", " + CGDTA00F_TPIVAA + ", " + CGDTA00F_PROGAA + ", " + CGDTA00F_DTESAA + 
							", " + CGDTA00F_DXMLAA + " FROM " + SqlLibrary.getInstance().getFileLibraryName("CGDTA00F") + 
							" WHERE " + CGDTA00F_ANNOAA + "= ? AND " + CGDTA00F_MESEAA + " = ?" +
							" AND (" + CGDTA00F_STATAA + "<>'I' AND " + CGDTA00F_STATAA + "<>'C') AND " + CGDTA00F_TPIVAA + "='' AND " + CGDTA00F_PROGAA + "=1";
						
				try (PreparedStatement ps = StatementFactory.newPreparedStatement(sql)) {
					ps.setBigDecimal(1, new BigDecimal(CreateXmlParameterDialog.anno));
					ps.setBigDecimal(2, new BigDecimal(CreateXmlParameterDialog.mese));
					try (ResultSet rs = ps.executeQuery()) {
						cp.clear();
						while (rs.next()) {
							os = new SimpleRecord(metadata);
							int count = 0;
							for(int j=1; j<metadata.getColumnsCount();j++) {
								count++;
								Object obj = rs.getObject(count);
								if(obj.equals(" ")) 
									obj="";
								os.set(j, obj);
							}
							cp.add(os);
						}
						
						if (cp.size() == 0 && xmlCanNotGenerated != true) {
							stato = true;
							xmlCanNotGenerated = true;
							MessageBox mb = new MessageBox(viewer.getGrid().getShell(), SWT.OK);
							mb.setText(getTitle());
							mb.setMessage(Messages.estrazioniinviate);
							mb.open();
							ricarica();
						}
					}
				} catch (SQLException e) {
					log.error("errore nella creazione dell XML: "+e+" causata da "+sql);
				} 
				
				if (xmlCanNotGenerated != true) {
					monitor.open();	
					
					if (os == null || CheckInvoicesData.check(String.valueOf(CreateXmlParameterDialog.anno), String.valueOf(CreateXmlParameterDialog.mese), String.valueOf(CreateXmlParameterDialog.mese), String.valueOf(os.get(CGDTA00F_TPIVAA)), String.valueOf(os.get(CGDTA00F_PROGAA)), "", false))
						xmlCanNotGenerated = true;					
				}
				if (os != null && isNatureInvalid(String.valueOf(CreateXmlParameterDialog.anno), String.valueOf(CreateXmlParameterDialog.mese), String.valueOf(CreateXmlParameterDialog.mese),String.valueOf(os.get(CGDTA00F_TPIVAA)), String.valueOf(os.get(CGDTA00F_PROGAA)))){
					// se un record contiene un tipo natura non più valido non si crea l'xml
					MessageDialog.openError(viewer.getGrid().getShell(), getTitle(), "Almeno un tipo natura usato non \u00e8 pi\u00f9 valido, per procedere \u00e8 necessario modificarlo");
					monitor.close();
					return;
				}
			}
		
			// aggiorno lo stato delle estrazioni per cui non si crea l'xml
			if(xmlCanNotGenerated == true) {
				for(SimpleRecord record : cp) {
					ExtractedInvoicesDataUtils.AggiornaStatoRecordA(new BigDecimal(String.valueOf(record.get(CGDTA00F_ANNOAA))), new BigDecimal(String.valueOf(record.get(CGDTA00F_MESEAA))), String.valueOf(record.get(CGDTA00F_TPIVAA)), new BigDecimal(String.valueOf(record.get(CGDTA00F_PROGAA))));
				}
			}
			
			if (xmlCanNotGenerated != true) {
				// cp may hold several blank-type rows here, joined by OR in each fragment; their
				// count goes to createXml and the first row's type, blank by the query, is passed
				// along with it.
				if (checkPreCreation(cp)){ // false se presenti fatture non ancora inviate o prive di codice SDI: nessun xml
					monitor.open();	
					xmlError = CreateXml.createXml(prepareWhere(cp), prepareWhereExtract(cp), prepareWhereB(cp), prepareWhereIDFICC(cp), cp.size(), ((SimpleRecord) cp.toArray()[0]).get("TPIVAA").toString(), updateDB);
				 // aggiornamento stato delle estrazioni
				 if (!cp.isEmpty())
				 	{
						for(SimpleRecord record : cp) 
						{
							// State first, then date, since updtateXmlDate only changes rows whose
							// state is I.
							ExtractedInvoicesDataUtils.AggiornaStatoRecordA(new BigDecimal(String.valueOf(record.get(CGDTA00F_ANNOAA))), new BigDecimal(String.valueOf(record.get(CGDTA00F_MESEAA))), record.get("TPIVAA").toString(), new BigDecimal(String.valueOf(record.get(CGDTA00F_PROGAA))));
							// aggiornamento data generazione xml
							updtateXmlDate(new BigDecimal(String.valueOf(record.get(CGDTA00F_ANNOAA))), new BigDecimal(String.valueOf(record.get(CGDTA00F_MESEAA))), record.get("TPIVAA").toString(), new BigDecimal(String.valueOf(record.get(CGDTA00F_PROGAA)))); 
						}
					 }
				}
				else
					{
						xmlCanNotGenerated = true;
						stato = true;
					}
			}
			
			// With generation stopped, the progress dialog closes and the generic error box
			// appears only when stato is false, that is after CheckInvoicesData reported errors or
			// the period query failed.
			if (xmlCanNotGenerated != false)
			{
				monitor.close();	
				if (stato == false)
				{
					MessageBox mb = new MessageBox(viewer.getGrid().getShell(), SWT.OK);
					mb.setText(getTitle());
					mb.setMessage(Messages.presentierrorinellestrazione);
					mb.open();
					ricarica();
				}
			}			
			else
			{
				monitor.close();
				// Result codes: E errors, empty success (a simulation also opens the output
				// folder), S size limit, X failed XC send.
				if (xmlError.equals("E")) {
					if (MessageDialog.openConfirm(viewer.getGrid().getShell(), getTitle(), Messages.elaborazioneterminataconerrori)) {
						try {
							Desktop.getDesktop().open(new File(SettingsUtils.getInstance().getNoIxServiceDirectoryPathComDatiFat()));
						} catch (IOException e) {
							e.printStackTrace();
						} 
					}
	 			} else if (xmlError.equals("")) {
						MessageBox mb = new MessageBox(viewer.getGrid().getShell(), SWT.OK);
						mb.setText(getTitle());
						mb.setMessage(Messages.elaborazionecompletata);
						mb.open();
			 			if (!updateDB)
			 				try {
								Desktop.getDesktop().open(new File(SettingsUtils.getInstance().getNoIxServiceDirectoryPathComDatiFat()));
							} catch (IOException e) {
								e.printStackTrace();
							}
	 				} else if (xmlError.equals("S")) {
							MessageBox mb = new MessageBox(viewer.getGrid().getShell(), SWT.OK);
							mb.setText(getTitle());
							mb.setMessage("La dimensione di alcuni file xml supera il limite consentito di 5Mb.\rCreare il file per un periodo pi? breve.");
							mb.open();
					} else if (xmlError.equals("X")) {
						if (MessageDialog.openConfirm(null, "", "Invio a Discovery XChange terminato con errori. Verr\u00e0 aperta la cartella contenente il file di log.")) {
							try {
								Desktop.getDesktop().open(new File(SettingsUtils.getInstance().getNoIxServiceDirectoryPathComDatiFat()));
							} catch (IOException e) {
								log.error("Errore in apertura cartella utente: "+e);
							} 
						}
					}
				ricarica(viewer);
			}
		}
	}
	
	private Metadata getMetadata() {
		return metadata;
	}
	
	/**
	 * Only tests that the configured path exists; a plain file at that path also passes.
	 */
	private boolean checkDirectory() {
		File f = new File(SettingsUtils.getInstance().getNoIxServiceDirectoryPathComDatiFat());
		return f.exists();
	}
	
	/**
	 * Accepts status-change events and does nothing with them.
	 */
	public void observerEvents(@Observes @Annotations.SCStatusChanged Annotations.SCStatusChangedEvent event) {
	}
	
	/**
	 * Reads NOIXCHKF from the first row of FTPSET55F; only the value "0" means the XC service is
	 * active. An empty table makes getString fail on the missing row, which, like any SQL error,
	 * is logged and yields false.
	 */
	public boolean attivazioneXC() {
		String sql = "SELECT NOIXCHKF FROM " + SqlLibrary.getInstance().getFileLibraryName("FTPSET55F") + 
					" FETCH FIRST 1 ROWS ONLY";
		
		try (PreparedStatement ps = StatementFactory.newPreparedStatement(sql)) {
			try (ResultSet rs = ps.executeQuery()) {
				rs.next();
				if(rs.getString("NOIXCHKF").equals("0"))
					return true;
			}
		} catch (SQLException e) {
			log.error("Errore in reperimento flag attivazione servizio XC: "+e+" causato da "+sql);
		}
		
		return false;
	}
	
	/*
	 * ritorna true se mancano i dati del trasmittente
	 */
	public static boolean datiTrasmittente() {
		// Reads the first FTPSET55F row; true when IDPACDF or IDTRCDF is blank after trimming. An
		// empty table or SQL error is logged and yields false, which callers treat as data
		// present.
		String sql = "SELECT IDPACDF, IDTRCDF FROM " + SqlLibrary.getInstance().getFileLibraryName("FTPSET55F") + 
					" FETCH FIRST 1 ROWS ONLY";
		
		try (PreparedStatement ps = StatementFactory.newPreparedStatement(sql)) {
			try (ResultSet rs = ps.executeQuery()) {
				rs.next();
				if (rs.getString("IDPACDF").trim().equals("") || rs.getString("IDTRCDF").trim().equals(""))
					return true;
			}
		} catch (SQLException e) {
			log.error("Errore in reperimento dati trasmittente, file FTPSET55F: "+e+" causato da "+sql);
		}
		
		return false;
	}
	
	/*
	* ritorna true se c'è almeno un xml, già inviato, al quale non è stata data risposta da discovery
	 */
	private boolean checkIfPending(SimpleRecord elem) throws SQLException {
		// COUNT(DISTINCT TPINCC) under TPINCC = 'P' can only be 0 or 1, so 1 means at least one
		// row of this extraction has TPINCC P.
		String pendingInvoicesSelect = "SELECT COUNT(DISTINCT TPINCC) AS CONT FROM " + SqlLibrary.getInstance().getFileLibraryName("CGDTC00F") +
										" WHERE ANNOCC = ?" +
										" AND MESECC = ?" +
										" AND TPIVCC = ?" +
										" AND PROGCC = ?" +
										" AND TPINCC = 'P'";
		
		boolean isPending = false;
		String year = String.valueOf(elem.get(CGDTA00F_ANNOAA));
		String month = String.valueOf(elem.get(CGDTA00F_MESEAA));
 		String sendType = String.valueOf(elem.get(CGDTA00F_TPIVAA));
 		String progID = String.valueOf(elem.get(CGDTA00F_PROGAA));
 		
 		int i = 0;
 		// All four keys are bound as strings, year, month and progressive included.
 		try (PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(pendingInvoicesSelect)) {
  			i++;
  			ps.setString(i, year);
  			i++;
  			ps.setString(i, month);
  			i++;
  			ps.setString(i, sendType);
  			i++;
  			ps.setString(i, progID);
  			try (ResultSet rs = ps.executeQuery()) {
  				if (rs.next()) {
  					if (rs.getInt("CONT") == 1)
  						isPending = true;
  				}
  			}
  		}
  		catch (SQLException e) {
  			// The rethrown exception names the extraction; ACellLabelProvider logs it and leaves
  			// the cell with its state text.
  			throw new SQLException("riferito alla fattura con anno " + year + ", mese " + month + ", tipo invio " + sendType + " e progressivo " + progID + ", causata da " + e);
  		}
  		return isPending;
	}
	
	/*
	 * controlla se nelle fatture da inserire nell'xml e' usato un tipo natura non piu' valido
	 **/
	private boolean isNatureInvalid(String anno, String damese, String amese, String tipoinvio, String prog) {
		//invalid  from 16 febbraio 2021
		Calendar newVersionExclusiveDate = Calendar.getInstance();
		// clear resets every field, milliseconds included, so the cutoff is exactly midnight of
		// the day set next.
		newVersionExclusiveDate.clear();
		newVersionExclusiveDate.set(2021, Calendar.FEBRUARY, 16, 0, 0, 0);
		
		// Before the cutoff no nature is treated as invalid. After it, the codes from
		// CommunicationNatureType.getInvalidNatures are looked for among the invoices of the
		// extraction and period through natureCodeExtension; a null array means nothing is
		// invalid.
		if (Calendar.getInstance().compareTo(newVersionExclusiveDate) < 0) {
			log.debug("data del giorno" + Calendar.getInstance().getTime() + " data da controllare" + newVersionExclusiveDate.getTime());
			return false;
		}
		
		CommunicationNatureType[] natureValid = CommunicationNatureType.getInvalidNatures();
		
		
		if (natureValid != null) {
			// Each enum constant is reduced to its getValue code, which is what gets compared with
			// NATUDD.
			Object[] invNature = Arrays.stream(natureValid).map(CommunicationNatureType::getValue).toArray(Object[]::new);
			return natureCodeExtension(invNature, anno, damese, amese, tipoinvio, prog);
		}
		
		return false;

	}
	/*
	 * ritorna true se le fatture da inviare nell'xml usano uno dei tipi natura non validi (o in caso di errore)
	 */
	private boolean natureCodeExtension(Object[] invNature, String anno, String damese, String amese, String tipoinvio, String prog) {
		// Reads the distinct NATUDD codes of the extraction for months damese to amese, rows with
		// MANUDD blank or S and STATDD not I, and returns true on the first code equal, after
		// trimming both sides, to an invalid one. Any exception, conversion of the string
		// arguments included, is logged and counted as invalid, so a failed check blocks XML
		// creation.
		String select = "SELECT NATUDD FROM " + SqlLibrary.getInstance().getFileLibraryName("CGDTD00F") +
					" WHERE ANNODD = ? AND MESEDD BETWEEN  ? AND ?  AND TPIVDD = ? AND PROGDD = ? AND (MANUDD = '' OR MANUDD = 'S') AND STATDD<>'I' GROUP BY NATUDD ";

		int i = 0;
		try(PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(select))
		{
			i++;
			ps.setBigDecimal(i, new BigDecimal (anno));
			i++;
			ps.setBigDecimal(i, new BigDecimal (damese));
			i++;
			ps.setBigDecimal(i, new BigDecimal (amese));
			i++;
			ps.setString(i, tipoinvio);
			i++;
			ps.setBigDecimal(i, new BigDecimal (prog));

			try(ResultSet rs = ps.executeQuery();)
			{
				while(rs.next()) {
					for (Object nature : invNature)
						if (rs.getObject("NATUDD").toString().trim().equals(nature.toString().trim()))
							return true;
				}
			}
		}
		catch(Exception e) {
			log.error("errore in controllo tipo natura: " + e + ", causato da sql: " + select);
			return true;
		}

		return false;
	}
}
