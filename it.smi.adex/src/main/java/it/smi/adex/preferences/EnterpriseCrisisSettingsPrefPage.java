/*
 * Edits one stored settings record for the enterprise-crisis features: analytic or account
 * loading, the CE and SP analyses with their reclassifications and data types, sector thresholds,
 * net equity, supplier analysis, company type and the DSCR scheme. loadWidget binds the XWT
 * widgets and sets static flags about optional files and the Galileo version. addButtonListener
 * uses those flags to hide parts of the page, and every search button opens a selection dialog
 * through nomeAnalisi. loadData fills the widgets from the map built by getPreference, and
 * setPreference builds the map that saveData checks and writes. A change to a reclassification or
 * DSCR choice is refused while CRDIA00F has matching import rows; otherwise it first deletes the
 * reclassified data.
 */
package it.smi.adex.preferences;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.ObjectDescription;
import com.ibm.as400.access.ObjectLockListEntry;

import it.smi.adex.Images;
import it.smi.adex.Messages;
import it.smi.adex.enums.DataTypePrefPageType;
import it.smi.adex.enums.DscrSchemaEnum;
import it.smi.adex.enums.TypeOfCompanyEnum;
import it.smi.adex.enums.ValueLimitPrefPageType;
import it.smi.adex.installation.galileoversions.AbstractInstaller;
import it.smi.adex.utils.StringUtils;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.adex.utils.enterprisecrisis.DscrReclassifiedUtils;
import it.smi.adex.utils.enterprisecrisis.EnterpriseCrisisUtils;
import it.smi.adex.views.enterprisecrisis.EnterpriceCrisisSelectPrefPageDialog;
import it.smi.adex.views.enterprisecrisis.EnterpriseCrisisExcelDialogUtils;
import it.smi.palmax.connection.ConnectionFactory;
import it.smi.palmax.remoting.iseries.connection.IConnectionISeries;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.e4.xwt.XWT;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.nebula.widgets.formattedtext.BigDecimalFormatter;
import org.eclipse.nebula.widgets.formattedtext.FormattedText;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * @category Preference Page
 */
public class EnterpriseCrisisSettingsPrefPage extends AdexPreferencePage {

	/**
	 * Library names are resolved once, when the class loads. loadWidget passes each one, with its
	 * file name, to EnterpriseCrisisUtils.existsFile.
	 */
	private static final String CGD1P00F_LIB = SqlLibrary.getInstance().getLibrary("CGD1P00F");
	/**
	 * Static, so every instance of the page shares one value. Each loadWidget call overwrites it,
	 * and addButtonListener reads it to hide the supplier group.
	 */
	private static Boolean exsistCGD1P00F = false;
	private static final String RBIRP00F_LIB = SqlLibrary.getInstance().getLibrary("RBIRP00F");
	/**
	 * Set in loadWidget. When it is false, loadWidget hides the DSCR schema and analysis inputs
	 * and disables the calculation-scheme combo.
	 */
	private static Boolean exsistRBIRP00F = false;
	/**
	 * Null until loadWidget runs. addButtonListener calls equals on it, so loadWidget must run
	 * before the listeners are wired.
	 */
	private static AbstractInstaller.SmiVersion galileoVersion = null;

	/**
	 * One image, created when the class loads, shared by all search buttons of every page
	 * instance.
	 */
	private static final Image detailimage = Images.getDescriptor("icons/pencil.png").createImage();
	private static final String tooltipricerca = Messages.ricerca;
	/**
	 * Type and name of the program object that checkObjExistence looks up. If the object is not
	 * found, the composite holding the analytic/account radios is hidden.
	 */
	private static final String OBJECT_TYPE = "PGM";
	private static final String OBJECT_NAME = "ANI9PARUI";
	private static final String ANTPD00F = "ANTPD00F";
	private static final String ANI9E00W = "ANI9E00W";
	/**
	 * Passed as the library argument of checkObjExistence; checkObjLock turns an empty library
	 * into a lookup on the "*LIBL" library list.
	 */
	private static final String DATATYPE_DEF = "";
	/**
	 * Used as the description of the blank entry at index 0 of each data-type map, so the first
	 * analytic combo item is an empty code followed by this run of spaces.
	 */
	private static final String DATATYPEDESC_DEF = "                                                                                                              ";

	private Composite contents;
	/**
	 * Records whether the user has already been asked about saving the reclassification mapping.
	 * Once it is true, the radio and reclassification listeners skip the question until saveData,
	 * performCancel or performDefaults set it back to false.
	 */
	private Boolean msgmappatura = false;

	private Composite compositeRadio;
	private Button accountManagementButton;
	private Button analyticManagementButton;

	/**
	 * Filled by setMapsDataTypeValues in analytic mode. Keys are trimmed data-type codes in
	 * insertion order, and each entry's index equals its position in the matching combo. loadData
	 * selects an item through the key; setPreference reads the choice back through the index.
	 */
	private Map<String, DataTypes> dataTypesCeMap;
	private Map<String, DataTypes> dataTypesSpMap;

	private Label labelanalisice;
	private Text analisiCeTxt;
	private Label labelriclassificatoce;
	private Text tipoRiclassificatoCeTxt;
	private Label labeltipodatoce;
	private Combo tipoDatoCorrenteCeCombo;
	private Button analisiCeButton;
	private Button tipoRiclassificatoCeButton;
	private Label labelanalisisp;
	private Text analisiSpTxt;
	private Label labelriclassificatosp;
	private Text tipoRiclassificatoSpTxt;
	private Label labeltipodatosp;
	private Combo tipoDatoCorrenteSpCombo;
	private Button analisiSpButton;
	private Button tipoRiclassificatoSpButton;
	private Combo settore;
	private FormattedText sogliasostenibilitaTxt;
	private FormattedText sogliaadeguatezza;
	private FormattedText sogliaritorno;
	private FormattedText soglialiquidita;
	private FormattedText sogliaindebitamento;
	private FormattedText patrimonionettoText;
	private Group groupfornitori;
	private Text analisiFornitoriTxt;
	private Button analisiFornitoriButton;
	private Button subAndParasubPresenceCheck;
	private Combo typeOfCompanyCmb;
	private Button flagIndexAndCalc;

	private Label labelschemaricldscr;
	private Label labelanalisidscr;
	private Group groupdscr;
	private Label labelscdscr;
	private Combo scdscr;
	private Text nomeSchemaTxt;
	private Text analisiDscrTxt;
	private Button nomeSchemaButton;
	private Button analisiDscrButton;

	/**
	 * Holds the result of visualizzaMessPref(1) after a successful save and 0 after a failed one.
	 * saveData shows the confirmation itself when the value is 1; performApply shows it when the
	 * value is above 1.
	 */
	private int countMessagePref;

	private static final Logger log = Logger.getLogger(EnterpriseCrisisSettingsPrefPage.class);
	
	/**
	 * The widget fields are used right after super.createContents returns, so they must already be
	 * bound by then. Disabling the text and threshold fields means they change only through the
	 * search dialogs, the sector combo and loadData. The method returns parent itself, not the
	 * superclass result.
	 */
	@Override
	protected Control createContents(Composite parent){
		super.createContents(parent);
		analisiCeTxt.setEnabled(false);
		tipoRiclassificatoCeTxt.setEnabled(false);
		analisiSpTxt.setEnabled(false);
		tipoRiclassificatoSpTxt.setEnabled(false);
		sogliasostenibilitaTxt.getControl().setEnabled(false);
		sogliaadeguatezza.getControl().setEnabled(false);
		sogliaritorno.getControl().setEnabled(false);
		soglialiquidita.getControl().setEnabled(false);
		sogliaindebitamento.getControl().setEnabled(false);
		analisiFornitoriTxt.setEnabled(false);
		nomeSchemaTxt.setEnabled(false);
		analisiDscrTxt.setEnabled(false);
		return parent;
	}

	/**
	 * @see it.smi.adex.preferences.AdexPreferencePage#addListener()
	 */
	@Override
	protected void addListener() {
		// addButtonListener first hides the radio composite when the program object is not found,
		// then hides the CE/SP analysis widgets for Galileo V50 and the supplier group when
		// CGD1P00F is absent, and finally attaches the listeners.
		addButtonListener();
	}

	/**
	 * This method adds listeners to buttons
	 *
	 */
	private void addButtonListener() {
		// Se non e' presente l'oggetto passato per la ricerca
		if (!checkObjExistence(OBJECT_NAME, DATATYPE_DEF, OBJECT_TYPE)) {
			// Nascondo l'opzione
			compositeRadio.setVisible(false);
		}

		// Se la versione Galileo e' 5.0
		if (galileoVersion.equals(AbstractInstaller.SmiVersion.V50)) {
			// For Galileo V50, only the CE and SP analysis-name and data-type widgets are hidden.
			// The reclassification fields and their search buttons stay visible.
			labelanalisice.setVisible(false);
			analisiCeButton.setVisible(false);
			analisiCeTxt.setVisible(false);
			labeltipodatoce.setVisible(false);
			tipoDatoCorrenteCeCombo.setVisible(false);
			labelanalisisp.setVisible(false);
			analisiSpButton.setVisible(false);
			analisiSpTxt.setVisible(false);
			labeltipodatosp.setVisible(false);
			tipoDatoCorrenteSpCombo.setVisible(false);
		}

		// Se il file CGD1P00F non esiste
		if (!exsistCGD1P00F) {
			// Nascondo il tab
			groupfornitori.setVisible(false);
		}

		// Se cambio il caricamento dei bilanci in analitica
		this.analyticManagementButton.addSelectionListener(new SelectionListener() {

			// A radio button fires this both when it gains and when it loses selection. The body
			// runs only when the analytic button loses it, that is when the user switches to
			// account loading.
			@Override
			public void widgetSelected(SelectionEvent event) {
				// Se la selezione e' sulla contabilita' clientfor
				if(!analyticManagementButton.getSelection()) {
					// If CRDIA00F has any row with BLNIMPORT 'S' and BLNCHIU not 'S', the switch
					// is refused and both radios are restored. If the query itself fails, the
					// method just returns: the new radio state stays, but the fields are not
					// cleared.
					try {
						// Ottengo i bilanci dalla tabella di importazione
						if(EnterpriseCrisisUtils.checkIfRecordPresent("CRDIA00F", " WHERE BLNIMPORT ='S' AND BLNCHIU <>'S'")) {
							MessageDialog.openError(Display.getCurrent().getActiveShell(), Messages.crisidimpresa, Messages.msgbilanciononchiuso);
							analyticManagementButton.setSelection(true);
							accountManagementButton.setSelection(false);
							return;
						}
					} catch (SQLException e) {
						log.error ("Errore in reperimento bilanci dal file CRDIA00F");
						return;
					}
					// Se non ho gia' messo il flag mappatura e c'e' gia' una riclassificata eseguita
					if(!msgmappatura && (EnterpriseCrisisUtils.getModifyRicla("").compareTo(BigDecimal.ZERO) != BigDecimal.ZERO.intValue())) {
						// Chiedo se si vuole salvare la configurazione della riclassificata
						if(MessageDialog.openQuestion(Display.getCurrent().getActiveShell(), Messages.crisidimpresa, Messages.msgsalvataggioconfigurazionericlassificata)) {
							// Invoco la dialog per inserimento mappatura
							EnterpriseCrisisExcelDialogUtils.EnterpriseCrisisExcelDialog(false);
						}
						// The question above is asked only when getModifyRicla returns a value
						// other than zero. The flag is set whether or not the user accepts, so the
						// question comes at most once until it is reset.
						msgmappatura = true;
					}
					// Azzero le informazioni
					analisiCeTxt.setText("");
					tipoRiclassificatoCeTxt.setText("");
					// This replaces only the combo's first item, with E0's description, and
					// selects it. The remaining items stay unchanged until an analysis search
					// reloads the list through setDataTypesCeComboValues.
					tipoDatoCorrenteCeCombo.setItem(0, DataTypePrefPageType.E0.getDescription());
					tipoDatoCorrenteCeCombo.select(0);
					analisiSpTxt.setText("");
					tipoRiclassificatoSpTxt.setText("");
					tipoDatoCorrenteSpCombo.setItem(0, DataTypePrefPageType.E0.getDescription());
					tipoDatoCorrenteSpCombo.select(0);
					// Impongo il flag enabled sui bottoni
					setFieldsEnabled();
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				// Nessuna implementazione
			}
		});

		// Se cambio il caricamento dei bilanci in contabilita' clientfor
		this.accountManagementButton.addSelectionListener(new SelectionListener() {

			// Mirror of the analytic listener. It runs when the account button loses selection,
			// that is on a switch to analytic loading.
			@Override
			public void widgetSelected(SelectionEvent event) {
				// Se la selezione e' sull'analitica
				if(!accountManagementButton.getSelection()) {
					try {
						// Ottengo i bilanci dalla tabella di importazione
						if(EnterpriseCrisisUtils.checkIfRecordPresent("CRDIA00F", " WHERE BLNIMPORT ='S' AND BLNCHIU <>'S'")) {
							MessageDialog.openError(Display.getCurrent().getActiveShell(), Messages.crisidimpresa, Messages.msgbilanciononchiuso);
							// On refusal, the account radio is selected again and the analytic one
							// cleared, which restores the previous mode.
							analyticManagementButton.setSelection(false);
							accountManagementButton.setSelection(true);
							return;
						}
					} catch (SQLException e) {
						log.error ("Errore in reperimento bilanci dal file CRDIA00F");
						return;
					}
					// Se non ho gia' scelto il flag mappatura e c'e' gia' una riclassificata eseguita
					if(!msgmappatura && (EnterpriseCrisisUtils.getModifyRicla("").compareTo(BigDecimal.ZERO)) != BigDecimal.ZERO.intValue()) {
						// Chiedo se si vuole salvare la configurazione della riclassificata
						if(MessageDialog.openQuestion(Display.getCurrent().getActiveShell(), Messages.crisidimpresa, Messages.msgsalvataggioconfigurazionericlassificata)) {
							// Invoco la dialog per inserimento mappatura
							EnterpriseCrisisExcelDialogUtils.EnterpriseCrisisExcelDialog(false);
						}
						msgmappatura = true;
					}
					// Azzero le informazioni
					analisiCeTxt.setText("");
					tipoRiclassificatoCeTxt.setText("");
					// Unlike the switch to account, this only selects each combo's first item,
					// whatever items the combo currently holds.
					tipoDatoCorrenteCeCombo.select(0);
					analisiSpTxt.setText("");
					tipoRiclassificatoSpTxt.setText("");
					tipoDatoCorrenteSpCombo.select(0);
					// Impongo il flag enabled sui bottoni
					setFieldsEnabled();
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				// Nessuna implementazione
			}
		});

		// Se premo il tasto di ricerca per l'analisi del CE
		this.analisiCeButton.addSelectionListener(new SelectionAdapter() {
			// The filter pattern follows the current mode: one pattern when the analytic radio is
			// selected, another otherwise. A cancelled dialog returns an empty string, which keeps
			// the current text. The data types are then reloaded for the analysis name now in the
			// field, and the combo becomes enabled once that name is not empty.
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Reperisco il nome dell'analisi
				String value = nomeAnalisi("ABPAR00F", "PGMCPA", (analyticManagementButton.getSelection()) ? "ANI9J%" : "BBI1%").trim();
				analisiCeTxt.setText(value.equals("") ? analisiCeTxt.getText() : value);
				// Reperisco i tipi dato per il file di analitica
				setDataTypesCeComboValues();
				// Impongo il flag enabled sui bottoni
				setFieldsEnabled();
			}
		});

		// Se premo il tasto di ricerca per la riclassificata del CE
		this.tipoRiclassificatoCeButton.addSelectionListener(new SelectionAdapter() {
			// Before the dialog opens, the CE reclassification search runs the same CRDIA00F check
			// and the same one-time mapping question as the mode switch.
			@Override
			public void widgetSelected(SelectionEvent e) {
				try {
					// Ottengo i bilanci dalla tabella di importazione
					if(EnterpriseCrisisUtils.checkIfRecordPresent("CRDIA00F", " WHERE BLNIMPORT ='S' AND BLNCHIU <>'S'")) {
						MessageDialog.openError(Display.getCurrent().getActiveShell(), Messages.crisidimpresa, Messages.msgbilanciononchiuso);
						return;
					}
				} catch (SQLException e1) { 
					log.error ("Errore in reperimento bilanci dal file CRDIA00F");
					return;
				}
				// Se non ho gia' attivato il flag della mappatura e c'e' gia' una riclassificata eseguita
				if(!msgmappatura && (EnterpriseCrisisUtils.getModifyRicla("").compareTo(BigDecimal.ZERO) != BigDecimal.ZERO.intValue())) {
					// Chiedo all'utente il da farsi
					if(MessageDialog.openQuestion(Display.getCurrent().getActiveShell(), Messages.crisidimpresa, Messages.msgsalvataggioconfigurazionericlassificata)) {
						// Invoco la dialog per inserimento mappatura
						EnterpriseCrisisExcelDialogUtils.EnterpriseCrisisExcelDialog(false);
					}
					msgmappatura = true;
				}
				// Reperisco il nome della riclassificata dall'analisi del CE
				String value = nomeAnalisi((analyticManagementButton.getSelection()) ? "ANANA00F" : "BBANA00F", "CNRCBA", "0").trim();
				tipoRiclassificatoCeTxt.setText(value.equals("") ? tipoRiclassificatoCeTxt.getText() : value);
			}
		});

		// Se premo il tasto di ricerca per l'analisi dello SP
		this.analisiSpButton.addSelectionListener(new SelectionAdapter() {
			// Same lookup as the CE analysis search. CE and SP use the same ABPAR00F filter and
			// differ only in the target field and data-type combo.
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Reperisco il nome dell'analisi
				String value = nomeAnalisi("ABPAR00F", "PGMCPA", (analyticManagementButton.getSelection()) ? "ANI9J%" : "BBI1%").trim();
				analisiSpTxt.setText(value.equals("") ? analisiSpTxt.getText() : value);
				// Reperisco i tipi dato per il file di analitica
				setDataTypesSpComboValues();
				// Impongo il flag enabled sui bottoni
				setFieldsEnabled();
			}
		});

		// Se premo il tasto di ricerca per la riclassificata del SP
		this.tipoRiclassificatoSpButton.addSelectionListener(new SelectionAdapter() {
			// Same checks as the CE reclassification search; the chosen name goes only to the SP
			// field.
			@Override
			public void widgetSelected(SelectionEvent e) {
				try {
					// Ottengo i bilanci dalla tabella di importazione
					if(EnterpriseCrisisUtils.checkIfRecordPresent("CRDIA00F", " WHERE BLNIMPORT ='S' AND BLNCHIU <>'S'")) {
						MessageDialog.openError(Display.getCurrent().getActiveShell(), Messages.crisidimpresa, Messages.msgbilanciononchiuso);
						return;
					}
				} catch (SQLException e1) { 
					log.error ("Errore in reperimento bilanci dal file CRDIA00F");
					return;
				}
				// Se non ho gia' attivato il flag della mappatura e c'e' gia' una riclassificata eseguita
				if(!msgmappatura && (EnterpriseCrisisUtils.getModifyRicla("")).compareTo(BigDecimal.ZERO) != BigDecimal.ZERO.intValue()) {
					// Chiedo all'utente il da farsi
					if(MessageDialog.openQuestion(Display.getCurrent().getActiveShell(), Messages.crisidimpresa, Messages.msgsalvataggioconfigurazionericlassificata)) {
						// Invoco la dialog per inserimento mappatura
						EnterpriseCrisisExcelDialogUtils.EnterpriseCrisisExcelDialog(false);
					}
					msgmappatura = true;
				}
				// Reperisco il nome della riclassificata dall'analisi dello SP
				String value = nomeAnalisi((analyticManagementButton.getSelection()) ? "ANANA00F" : "BBANA00F", "CNRCBA", "0").trim();
				tipoRiclassificatoSpTxt.setText(value.equals("") ? tipoRiclassificatoSpTxt.getText() : value);
			}
		});

		// Se premo il tasto di ricerca per l'analisi fornitori
		this.analisiFornitoriButton.addSelectionListener(new SelectionAdapter() {
			// The supplier analysis uses a fixed pattern that does not depend on the loading mode.
			// Its group is hidden when CGD1P00F is absent.
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Reperisco il nome dell'analisi
				String value = nomeAnalisi("ABPAR00F", "PGMCPA", "CGD1%").trim();
				analisiFornitoriTxt.setText(value.equals("") ? analisiFornitoriTxt.getText() : value);
			}
		});

		// Se premo il tasto di ricerca per la riclassificato della dscr
		this.nomeSchemaButton.addSelectionListener(new SelectionAdapter() {
			// The DSCR reclassification schema comes from RBANR00F, filtered on CNRCRA "0". No
			// CRDIA00F check runs here; saveData performs it when a DSCR field has changed.
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Reperisco il nome della riclassificata
				String value = nomeAnalisi("RBANR00F","CNRCRA","0").trim();
				nomeSchemaTxt.setText(value.equals("") ? nomeSchemaTxt.getText() : value );
			}
		});

		// Se premo il tasto di ricerca per l'analisi della dscr
		this.analisiDscrButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Reperisco il nome dell'analisi
				String value = nomeAnalisi("ABPAR00F", "PGMCPA", "RBIR%").trim();
				analisiDscrTxt.setText(value.equals("") ? analisiDscrTxt.getText() : value);
			}
		});

		// Se cambio la selezione del settore
		this.settore.addSelectionListener(new SelectionListener() {

			// All five thresholds come from the ValueLimitPrefPageType entry that fromName
			// resolves from the combo's display text. They fill fields that createContents
			// disabled.
			@Override
			public void widgetSelected(SelectionEvent event) {
				// Rimpiazzo i valori soglia
				sogliasostenibilitaTxt.setValue(ValueLimitPrefPageType.fromName(settore.getText()).getSogliaSostenibilita());
				sogliaadeguatezza.setValue(ValueLimitPrefPageType.fromName(settore.getText()).getSogliaAdeguatezza());
				sogliaritorno.setValue(ValueLimitPrefPageType.fromName(settore.getText()).getSogliaRitorno());
				soglialiquidita.setValue(ValueLimitPrefPageType.fromName(settore.getText()).getSogliaLiquidita());
				sogliaindebitamento.setValue(ValueLimitPrefPageType.fromName(settore.getText()).getSogliaIndebitamento());
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				// Nessuna implementazione
			}
		});

		// Se cambio la selezione dello schema di calcolo della dscr
		this.scdscr.addSelectionListener(new SelectionListener() {

			// A schema or analysis chosen under the previous scheme is discarded. saveData then
			// enforces which of the two the new scheme requires.
			@Override
			public void widgetSelected(SelectionEvent event) {
				// Azzero schema e analisi della dscr
				nomeSchemaTxt.setText("");
				analisiDscrTxt.setText("");
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				// Nessuna implementazione
			}
		});

	}

	/**
	 * Tramite i parametri di filtro estrae il nome della riclassificata / analisi
	 *
	 * @param fileName
	 * @param campoFilter
	 * @param valueFilter
	 * @return
	 */
	public static String nomeAnalisi(String fileName, String campoFilter, String valueFilter) {
		// The dialog is modal on the active shell of Display.getCurrent(), which is non-null only
		// on the UI thread, so callers must run there. The selection is read back through a static
		// getter on the dialog class, not through this instance.
		EnterpriceCrisisSelectPrefPageDialog openPrefDialog = new EnterpriceCrisisSelectPrefPageDialog( Display.getCurrent().getActiveShell(), fileName, campoFilter, valueFilter);
		int ok = openPrefDialog.open();
		// Any result other than OK, such as cancel or close, gives an empty
		// string, which callers treat as "keep the current value".
		if (ok == Window.OK) {
			return EnterpriceCrisisSelectPrefPageDialog.getTxt();
		}
		return "";
	}

	@Override
	@SuppressWarnings("unchecked")
	protected <K> Class<K> getPreferencePageXtwName() {
		// The unchecked cast adapts the class literal to whatever type K the caller infers.
		return (Class<K>) EnterpriseCrisisSettingsPrefPage.class;
	}

	/**
	 * The file and version checks run before the widgets are looked up, so the static flags are
	 * ready for the hiding at the end of this method and in addButtonListener. Each widget is
	 * found by name in the XWT tree; a name that is not found gives null, which fails at the first
	 * call on it.
	 */
	@Override
	protected void loadWidget(Control prefPageControl) {

		// Setto i flag sull'esistenza del file CGD1P00F
		exsistCGD1P00F = EnterpriseCrisisUtils.existsFile(CGD1P00F_LIB, "CGD1P00F");

		// Setto i flag sull'esistenza del file RBIRP00F
		exsistRBIRP00F = EnterpriseCrisisUtils.existsFile(RBIRP00F_LIB, "RBIRP00F");

		// Setto i flag sull'esistenza della versione di Galileo
		galileoVersion = EnterpriseCrisisUtils.retrievingGalileoVersion();

		contents = (Composite) XWT.findElementByName(prefPageControl, "prefPageComp");

		CTabFolder table = (CTabFolder) XWT.findElementByName(prefPageControl, "headClient");
		// The first tab is selected each time the widgets are loaded.
		table.setSelection(0);

		compositeRadio = (Composite) XWT.findElementByName(prefPageControl, "layoutCompositeRadio");
		accountManagementButton = (Button) XWT.findElementByName(prefPageControl, "accountManagementButton");
		analyticManagementButton = (Button) XWT.findElementByName(prefPageControl, "analyticManagementButton");

		Composite cmpCe = (Composite) XWT.findElementByName(prefPageControl, "layoutCompositeCE");
		ScrolledComposite scmpCe = (ScrolledComposite) XWT.findElementByName(prefPageControl, "scrLayoutCompositeCE");
		// The CE layout scrolls only after it is set as the scrolled composite's content; the
		// thresholds layout below is set up the same way.
		scmpCe.setContent(cmpCe);

		labelanalisice = (Label) XWT.findElementByName(prefPageControl, "labelanalisice");
		labeltipodatoce = (Label) XWT.findElementByName(prefPageControl, "labeltipodatoce");
		labelriclassificatoce = (Label) XWT.findElementByName(prefPageControl, "labelriclassificatoce");

		analisiCeTxt = (Text) XWT.findElementByName(prefPageControl, "nomeanalisice");
		tipoRiclassificatoCeTxt = (Text) XWT.findElementByName(prefPageControl, "tiporiclassificatoce");
		tipoDatoCorrenteCeCombo = (Combo) XWT.findElementByName(prefPageControl, "tipodatovaloreprogressivoeserciziocorrentece");

		analisiCeButton = (Button) XWT.findElementByName(prefPageControl, "cercaanalisice");
		analisiCeButton.setImage(detailimage);
		analisiCeButton.setToolTipText(tooltipricerca);

		tipoRiclassificatoCeButton = (Button) XWT.findElementByName(prefPageControl, "cercariclassificatoce");
		tipoRiclassificatoCeButton.setImage(detailimage);
		tipoRiclassificatoCeButton.setToolTipText(tooltipricerca);

		labelanalisisp = (Label) XWT.findElementByName(prefPageControl, "labelanalisisp");
		labelriclassificatosp = (Label) XWT.findElementByName(prefPageControl, "labelriclassificatosp");
		labeltipodatosp = (Label) XWT.findElementByName(prefPageControl, "labeltipodatosp");

		analisiSpTxt = (Text) XWT.findElementByName(prefPageControl, "nomeanalisisp");
		tipoRiclassificatoSpTxt = (Text) XWT.findElementByName(prefPageControl, "tiporiclassificatosp");
		tipoDatoCorrenteSpCombo = (Combo) XWT.findElementByName(prefPageControl, "tipodatovaloreprogressivoeserciziocorrentesp");
		analisiSpButton = (Button) XWT.findElementByName(prefPageControl, "cercaanalisisp");
		analisiSpButton.setImage(detailimage);
		analisiSpButton.setToolTipText(tooltipricerca);

		tipoRiclassificatoSpButton = (Button) XWT.findElementByName(prefPageControl, "cercariclassificatosp");
		tipoRiclassificatoSpButton.setImage(detailimage);
		tipoRiclassificatoSpButton.setToolTipText(tooltipricerca);

		Composite cmpSoglie = (Composite) XWT.findElementByName(prefPageControl, "layoutCompositeSoglie");
		ScrolledComposite scmpSoglie = (ScrolledComposite) XWT.findElementByName(prefPageControl, "scrLayoutCompositeSoglie");
		scmpSoglie.setContent(cmpSoglie);

		settore = (Combo) XWT.findElementByName(prefPageControl, "settoreCombo");
		// Combo items are the ValueLimitPrefPageType descriptions in declaration order. loadData
		// selects an item with getIndex, so that index must match each entry's position here.
		String[] itemsSettore = Arrays.stream(ValueLimitPrefPageType.values()).map(ValueLimitPrefPageType::getDescription).toArray(String[]::new);
		settore.setItems(itemsSettore);

		// Net equity is shown with grouping and two decimals. loadData rounds stored values to
		// scale 2 before showing them.
		patrimonionettoText = new FormattedText((Text) XWT.findElementByName(prefPageControl, "patrimonioNetto"));
		patrimonionettoText.setFormatter(new BigDecimalFormatter("###,###,###,##0.00"));

		sogliasostenibilitaTxt = new FormattedText((Text) XWT.findElementByName(prefPageControl, "sogliasostenibilita"));
		// All five threshold fields use this wider grouping pattern with two decimals.
		sogliasostenibilitaTxt.setFormatter(new BigDecimalFormatter("##,###,###,###,###,###,##0.00"));

		sogliaadeguatezza = new FormattedText((Text) XWT.findElementByName(prefPageControl, "sogliaadeguatezza"));
		sogliaadeguatezza.setFormatter(new BigDecimalFormatter("##,###,###,###,###,###,##0.00"));

		sogliaritorno = new FormattedText((Text) XWT.findElementByName(prefPageControl, "sogliaritorno"));
		sogliaritorno.setFormatter(new BigDecimalFormatter("##,###,###,###,###,###,##0.00"));

		soglialiquidita = new FormattedText((Text) XWT.findElementByName(prefPageControl, "soglialiquidita"));
		soglialiquidita.setFormatter(new BigDecimalFormatter("##,###,###,###,###,###,##0.00"));

		sogliaindebitamento = new FormattedText((Text) XWT.findElementByName(prefPageControl, "sogliaindebitamento"));
		sogliaindebitamento.setFormatter(new BigDecimalFormatter("##,###,###,###,###,###,##0.00"));

		groupfornitori = (Group) XWT.findElementByName(prefPageControl, "groupfornitori");

		analisiFornitoriTxt = (Text) XWT.findElementByName(prefPageControl, "nomeanalisifornitori");
		subAndParasubPresenceCheck = (Button) XWT.findElementByName(prefPageControl, "subAndParasubPresenceCheck");
		typeOfCompanyCmb = (Combo) XWT.findElementByName(prefPageControl, "typeOfCompanyCmb");
		flagIndexAndCalc = (Button) XWT.findElementByName(prefPageControl,"flagIndexAndCalc");

		// Company types are listed in declaration order, and loadData selects one with
		// TypeOfCompanyEnum.getIndex.
		String[] itemsTypeOfCompany = Arrays.stream(TypeOfCompanyEnum.values()).map(TypeOfCompanyEnum::getDescription).toArray(String[]::new);
		typeOfCompanyCmb.setItems(itemsTypeOfCompany);

		analisiFornitoriButton = (Button) XWT.findElementByName(prefPageControl, "cercaanalisifornitori");
		analisiFornitoriButton.setImage(detailimage);
		analisiFornitoriButton.setToolTipText(tooltipricerca);

		labelschemaricldscr = (Label) XWT.findElementByName(prefPageControl, "labelschemaricldscr");
		labelanalisidscr = (Label) XWT.findElementByName(prefPageControl, "labelanalisidscr");
		labelscdscr = (Label) XWT.findElementByName(prefPageControl, "labelscdscr");
		scdscr = (Combo) XWT.findElementByName(prefPageControl, "scdscr");
		// Schemes are listed in declaration order, and loadData selects one with
		// DscrSchemaEnum.getIndex.
		String[] itemsSchemaDiCalcolo = Arrays.stream(DscrSchemaEnum.values()).map(DscrSchemaEnum::getDescription).toArray(String[]::new);
		scdscr.setItems(itemsSchemaDiCalcolo);

		groupdscr = (Group) XWT.findElementByName(prefPageControl, "groupdscr");

		nomeSchemaTxt = (Text) XWT.findElementByName(prefPageControl, "nomeschema");
		analisiDscrTxt = (Text) XWT.findElementByName(prefPageControl, "nomeanalisidscr");

		nomeSchemaButton = (Button) XWT.findElementByName(prefPageControl, "cercaschema");
		nomeSchemaButton.setImage(detailimage);
		nomeSchemaButton.setToolTipText(tooltipricerca);

		analisiDscrButton = (Button) XWT.findElementByName(prefPageControl, "cercaanalisidscr");
		analisiDscrButton.setImage(detailimage);
		analisiDscrButton.setToolTipText(tooltipricerca);
	
		// Without RBIRP00F, the DSCR schema and analysis inputs are hidden and the scheme combo is
		// disabled. loadData still writes stored values into them.
		if (!exsistRBIRP00F){
			labelschemaricldscr.setVisible(false);
			labelanalisidscr.setVisible(false);
			nomeSchemaTxt.setVisible(false);
			analisiDscrTxt.setVisible(false);
			nomeSchemaButton.setVisible(false);
			analisiDscrButton.setVisible(false);
			scdscr.setEnabled(false);
		}
	}

	@Override
	protected Composite getWidgetComposite() {
		// This is the composite found as "prefPageComp"; it is null until loadWidget has run.
		return contents;
	}

	@Override
	protected void loadData(Map<String, Object> originalMap) {
		// Order matters here. The radios are set first because the setDataTypes*ComboValues
		// methods choose analytic or account items from them. The analysis names are set before
		// those calls because the analytic query uses their text. The combos are filled before
		// TPDTCE and TPDTSP are selected.
		getPreference(originalMap);
		if(originalMap.containsKey("ATTANAL")) {
			if((boolean) originalMap.get("ATTANAL")) {
				analyticManagementButton.setSelection(true);
				accountManagementButton.setSelection(false);
			}
			else {
				analyticManagementButton.setSelection(false);
				accountManagementButton.setSelection(true);
			}
		}
		if(originalMap.containsKey("ANLCE"))
			analisiCeTxt.setText(originalMap.get("ANLCE").toString());
		if(originalMap.containsKey("ANLSP"))
			analisiSpTxt.setText(originalMap.get("ANLSP").toString());
		setDataTypesCeComboValues();
		setDataTypesSpComboValues();
		if(originalMap.containsKey("TPRCCE"))
			tipoRiclassificatoCeTxt.setText(originalMap.get("TPRCCE").toString());
		if(originalMap.containsKey("TPDTCE")) {
			// In analytic mode, the stored code is looked up in the map just reloaded; a code the
			// analysis no longer offers falls back to index 0, the blank entry. In account mode,
			// the code is resolved through DataTypePrefPageType.fromCode.
			if((boolean) originalMap.get("ATTANAL")) {
				DataTypes dataTypeCE = dataTypesCeMap.get(((String) originalMap.get("TPDTCE")).trim());
				tipoDatoCorrenteCeCombo.select((dataTypeCE != null ? dataTypeCE.getIndex() : 0));
			}
			else
				tipoDatoCorrenteCeCombo.select(DataTypePrefPageType.fromCode((originalMap.get("TPDTCE")).toString()).getIndex());
		}
		if(originalMap.containsKey("TPRCSP"))
			tipoRiclassificatoSpTxt.setText(originalMap.get("TPRCSP").toString());
		if(originalMap.containsKey("TPDTSP")) {
			if((boolean) originalMap.get("ATTANAL")) {
				DataTypes dataTypeSP = dataTypesSpMap.get(((String) originalMap.get("TPDTSP")).trim());
				tipoDatoCorrenteSpCombo.select((dataTypeSP != null ? dataTypeSP.getIndex() : 0));
			}
			else
				tipoDatoCorrenteSpCombo.select(DataTypePrefPageType.fromCode((originalMap.get("TPDTSP")).toString()).getIndex());
		}
		// A blank sector leaves the combo and thresholds untouched. Otherwise the thresholds are
		// refreshed from the sector, as the combo listener does.
		if(originalMap.containsKey("SETTAZN") && !originalMap.get("SETTAZN").toString().trim().equals("")) {
			settore.select(ValueLimitPrefPageType.fromCode(originalMap.get("SETTAZN").toString()).getIndex());
			sogliasostenibilitaTxt.setValue(ValueLimitPrefPageType.fromName(settore.getText()).getSogliaSostenibilita());
			sogliaadeguatezza.setValue(ValueLimitPrefPageType.fromName(settore.getText()).getSogliaAdeguatezza());
			sogliaritorno.setValue(ValueLimitPrefPageType.fromName(settore.getText()).getSogliaRitorno());
			soglialiquidita.setValue(ValueLimitPrefPageType.fromName(settore.getText()).getSogliaLiquidita());
			sogliaindebitamento.setValue(ValueLimitPrefPageType.fromName(settore.getText()).getSogliaIndebitamento());
		}
		// For example, a stored "1234.565" becomes 1234.57 under HALF_UP, and "12" becomes 12.00.
		if(originalMap.containsKey("PATNETTO") && !originalMap.get("PATNETTO").toString().trim().equals(""))
			patrimonionettoText.setValue( new BigDecimal( originalMap.get("PATNETTO").toString() ).setScale(2, RoundingMode.HALF_UP ) );
		if(originalMap.containsKey("ANLCLIFOR"))
			analisiFornitoriTxt.setText(originalMap.get("ANLCLIFOR").toString());
		// Both check flags are stored as "S" or blank, and any value other than "S" leaves the box
		// unchecked.
		if(originalMap.containsKey("SUBPARASUB"))
			subAndParasubPresenceCheck.setSelection(originalMap.get("SUBPARASUB").toString().equals("S"));
		if(originalMap.containsKey("TPSOCIETA"))
			typeOfCompanyCmb.select(TypeOfCompanyEnum.fromCode(originalMap.get("TPSOCIETA").toString()).getIndex());
		if(originalMap.containsKey("FLAINDCAL"))
			flagIndexAndCalc.setSelection(originalMap.get("FLAINDCAL").toString().equals("S"));
		// A blank SCDSCR leaves no scheme selected, and saveData then refuses to save.
		if(originalMap.containsKey("SCDSCR") && !originalMap.get("SCDSCR").toString().trim().equals(""))
			scdscr.select(DscrSchemaEnum.fromCode(originalMap.get("SCDSCR").toString()).getIndex());
		if(originalMap.containsKey("CDRCDSCR"))
			nomeSchemaTxt.setText(originalMap.get("CDRCDSCR").toString());
		if(originalMap.containsKey("ANLDSCR"))
			analisiDscrTxt.setText(originalMap.get("ANLDSCR").toString());
		// Runs after the analysis names are set, so the data-type combos are enabled to match
		// them.
		setFieldsEnabled();
	}

	/**
	 * Metodo mi permette di abilitare o disabilitare i bottoni sul cmapo del tipo dato
	 */
	private void setFieldsEnabled() {
		// Each data-type combo is enabled exactly when its analysis field passes
		// StringUtils.isNotEmpty, so a data type can be picked only after an analysis is chosen.
		if(StringUtils.isNotEmpty(analisiCeTxt.getText()))
			tipoDatoCorrenteCeCombo.setEnabled(true);
		else
			tipoDatoCorrenteCeCombo.setEnabled(false);
		if(StringUtils.isNotEmpty(analisiSpTxt.getText()))
			tipoDatoCorrenteSpCombo.setEnabled(true);
		else
			tipoDatoCorrenteSpCombo.setEnabled(false);
	}

	@Override
	protected void getPreference(Map<String, Object> originalMap) {
		// Reads only the first row returned for the statement from
		// SettingsUtils.getSettingsFile(). Both branches put the same sixteen keys. If the
		// statement or query fails before the first put, the map stays empty, and saveData relies
		// on that.
		try (PreparedStatement readPs = StatementFactory.newReadOnlyPreparedStatement(SettingsUtils.getSettingsFile()); 
				 ResultSet rs = readPs.executeQuery()) {
			if (rs.next()){
				// ATTANAL is true for any non-blank value. saveData writes "S" or blank, so the
				// value survives a write and a read.
				originalMap.put("ATTANAL", !rs.getString("ATTANAL").trim().equals(""));
				originalMap.put("ANLCE", rs.getString("ANLCE").trim());
				originalMap.put("TPRCCE", rs.getString("TPRCCE").trim());
				originalMap.put("TPDTCE", rs.getString("TPDTCE").trim());
				originalMap.put("ANLSP", rs.getString("ANLSP").trim());
				originalMap.put("TPRCSP", rs.getString("TPRCSP").trim());
				originalMap.put("TPDTSP", rs.getString("TPDTSP").trim());
				originalMap.put("SETTAZN", rs.getString("SETTAZN").trim());
				originalMap.put("PATNETTO", rs.getString("PATNETTO").trim());
				originalMap.put("ANLCLIFOR", rs.getString("ANLCLIFOR").trim());
				originalMap.put("SUBPARASUB", rs.getString("SUBPARASUB").trim());
				originalMap.put("TPSOCIETA", rs.getString("TPSOCIETA").trim());
				originalMap.put("FLAINDCAL", rs.getString("FLAINDCAL").trim());
				originalMap.put("SCDSCR", rs.getString("SCDSCR").trim());
				originalMap.put("CDRCDSCR", rs.getString("CDRCDSCR").trim());
				originalMap.put("ANLDSCR", rs.getString("ANLDSCR").trim());
			}
			else{
				// With no row, every value is blank or false. loadData turns this into empty
				// fields with account mode selected.
				originalMap.put("ATTANAL", false);
				originalMap.put("ANLCE", "");
				originalMap.put("TPRCCE", "");
				originalMap.put("TPDTCE", "");
				originalMap.put("ANLSP", "");
				originalMap.put("TPRCSP", "");
				originalMap.put("TPDTSP", "");
				originalMap.put("SETTAZN", "");
				originalMap.put("PATNETTO", "");
				originalMap.put("ANLCLIFOR", "");
				originalMap.put("SUBPARASUB", "");
				originalMap.put("TPSOCIETA", "");
				originalMap.put("FLAINDCAL", "");
				originalMap.put("SCDSCR", "");
				originalMap.put("CDRCDSCR", "");
				originalMap.put("ANLDSCR", "");
			}


		} catch (SQLException e) {
			log.error("Errore nel reperimento delle informazioni dal file: " + e);
		} 
	}

	@Override
	protected void setPreference(Map<String, Object> updateMap) {
		// ATTANAL is put first because the next steps read it back to decide how the data-type
		// codes are derived.
		updateMap.put("ATTANAL", analyticManagementButton.getSelection());
		updateMap.put("ANLCE", analisiCeTxt.getText().trim());
		updateMap.put("TPRCCE", tipoRiclassificatoCeTxt.getText().trim());
		// In analytic mode, the stored code is the value of the map entry whose index equals the
		// combo's selection. For example, with entries blank(0), A(1), B(2) and the third item
		// selected, "B" is stored; with no map or an empty one, "" is stored. In account mode, the
		// combo text goes through DataTypePrefPageType.fromName, and saveData writes its
		// toString().
		if((boolean) updateMap.get("ATTANAL"))
			updateMap.put("TPDTCE", ((dataTypesCeMap != null && !dataTypesCeMap.isEmpty()) ? dataTypesCeMap.values().stream().filter(e -> e.getIndex() == tipoDatoCorrenteCeCombo.getSelectionIndex()).findFirst().get().getValue() : ""));
		else
			updateMap.put("TPDTCE", DataTypePrefPageType.fromName(tipoDatoCorrenteCeCombo.getText()));
		updateMap.put("ANLSP", analisiSpTxt.getText().trim());
		updateMap.put("TPRCSP", tipoRiclassificatoSpTxt.getText().trim());
		if((boolean) updateMap.get("ATTANAL"))
			updateMap.put("TPDTSP", ((dataTypesSpMap != null && !dataTypesSpMap.isEmpty()) ? dataTypesSpMap.values().stream().filter(e -> e.getIndex() == tipoDatoCorrenteSpCombo.getSelectionIndex()).findFirst().get().getValue() : ""));
		else
			updateMap.put("TPDTSP", DataTypePrefPageType.fromName(tipoDatoCorrenteSpCombo.getText()));
		// SETTAZN, TPSOCIETA and SCDSCR hold whatever the enum lookups return for the combo text.
		// saveData compares SCDSCR with DscrSchemaEnum constants and writes all three through
		// toString().
		updateMap.put("SETTAZN", ValueLimitPrefPageType.fromName(settore.getText()));
		// A cleared net-equity field is stored as "0", so the BigDecimal conversion in saveData
		// never receives null.
		updateMap.put("PATNETTO", patrimonionettoText.getValue() != null ? patrimonionettoText.getValue().toString() : BigDecimal.ZERO.toString());
		updateMap.put("ANLCLIFOR", analisiFornitoriTxt.getText().trim());
		updateMap.put("SUBPARASUB", subAndParasubPresenceCheck.getSelection() ? "S" : "");
		updateMap.put("TPSOCIETA", TypeOfCompanyEnum.fromDescription(typeOfCompanyCmb.getText()));
		updateMap.put("FLAINDCAL", flagIndexAndCalc.getSelection() ? "S" : "");
		updateMap.put("SCDSCR", DscrSchemaEnum.fromDescription(scdscr.getText()));
		updateMap.put("CDRCDSCR", nomeSchemaTxt.getText().trim());
		updateMap.put("ANLDSCR", analisiDscrTxt.getText().trim());
	}

	@Override
	public boolean performCancel() {
		// Resetting the flag means the mapping question is asked again the next time the radios or
		// reclassification searches are used.
		msgmappatura = false;
		return super.performCancel();
	}

	@Override
	protected void performDefaults() {
		// Restoring defaults likewise re-enables the mapping question.
		msgmappatura = false;
		super.performDefaults();
	}
	@Override
	protected void saveData(Map<String, Object> updateMap) {
		// The flag is reset on entry, so even a save that is then refused re-enables the mapping
		// question.
		msgmappatura = false;
		// The firm code is concatenated into the INSERT as a literal, while the UPDATE limits rows
		// through SettingsUtils.getFirmClause(). Both queries list the sixteen bound columns in
		// the same order, and the setString calls below follow it.
		String insertQuery = "INSERT INTO " + SqlLibrary.getInstance().getFileLibraryName("FTPSET55F") +"("+
				"ATTANAL"+","+
				"ANLCE"+","+
				"TPRCCE"+","+
				"TPDTCE"+","+
				"ANLSP"+","+
				"TPRCSP"+","+
				"TPDTSP"+","+
				"SETTAZN"+","+
				"PATNETTO"+", "+
				"ANLCLIFOR"+","+
				"SUBPARASUB"+","+
				"TPSOCIETA"+","+
				"FLAINDCAL"+","+
				"SCDSCR"+","+
				"CDRCDSCR"+","+
				"ANLDSCR"+","+
				"CDDITTA) VALUES"+
				"(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?, '"
				+SettingsUtils.getSelectedFirm()+"')";
		// Preparo l'update delle preferenze
		String updateQuery = "UPDATE " + SqlLibrary.getInstance().getFileLibraryName("FTPSET55F") +
				" SET "+"ATTANAL"+" = ?, "+"ANLCE"+" = ?, "+"TPRCCE"+" = ?, "+
				"TPDTCE"+" = ?, "+"ANLSP"+" = ?, "+"TPRCSP"+" = ?, "+"TPDTSP"+" = ?, "+
				"SETTAZN"+" = ?, "+"PATNETTO"+" = ?, "+"ANLCLIFOR"+" = ?, "+"SUBPARASUB"+" = ?, "+"TPSOCIETA"+" = ?, "+
				"FLAINDCAL"+" = ?, "+"SCDSCR"+" = ?, "+"CDRCDSCR"+" = ?, "+"ANLDSCR"+" = ? "+SettingsUtils.getFirmClause();
		// When the page is not dirty, saveData only resets the flag and writes nothing.
		if (isDirty()) {
			// The UPDATE is used when justHaveRecord() returns true, the INSERT otherwise. The
			// statement is closed on every exit from the block, including the validation returns.
			try (PreparedStatement ps = StatementFactory.newPreparedStatement(justHaveRecord() ? updateQuery : insertQuery)) {
				int i=0;
				Map<String, Object> originalMap = new HashMap<>();
				// Stored values are re-read to find which fields changed. getPreference catches
				// SQL errors itself, so an empty map is turned into an SQLException to reach the
				// shared error handling.
				getPreference(originalMap);
				if (originalMap.isEmpty())
					throw new SQLException("Errore nel reperimento delle informazioni dal file");
				//Controllo schema di di calcolo
				if(updateMap.get("SCDSCR") == null || updateMap.get("SCDSCR").equals("")){
					// A calculation scheme is required; without one, the message is shown and
					// nothing is written.
					MessageDialog.open(MessageDialog.ERROR, Display.getCurrent().getActiveShell(), Messages.crisidimpresa, Messages.schemacalcoloobbligatorio, SWT.NONE);
					return;
				}
				// Scheme T1 requires both the DSCR schema and the DSCR analysis.
				if(updateMap.get("SCDSCR").equals(DscrSchemaEnum.T1)){
					if(updateMap.get("CDRCDSCR") == null || updateMap.get("CDRCDSCR").equals("") || updateMap.get("ANLDSCR") == null || updateMap.get("ANLDSCR").equals("")){
						MessageDialog.open(MessageDialog.ERROR, Display.getCurrent().getActiveShell(), Messages.crisidimpresa, Messages.schemaliberocampiobbligatori, SWT.NONE);
						return;
					}
				}
				// Scheme T2 accepts both or neither. An analysis without a schema gives the first
				// message; a schema without an analysis gives the second.
				if(updateMap.get("SCDSCR").equals(DscrSchemaEnum.T2)){
					if(updateMap.get("ANLDSCR") != null && !updateMap.get("ANLDSCR").equals("") && (updateMap.get("CDRCDSCR") == null || updateMap.get("CDRCDSCR").equals(""))){
						MessageDialog.open(MessageDialog.ERROR, Display.getCurrent().getActiveShell(), Messages.crisidimpresa, Messages.schemacndceccampiobbligatori1, SWT.NONE);
						return;
					}
					if(updateMap.get("CDRCDSCR") != null && !updateMap.get("CDRCDSCR").equals("") && (updateMap.get("ANLDSCR") == null || updateMap.get("ANLDSCR").equals(""))){
						MessageDialog.open(MessageDialog.ERROR, Display.getCurrent().getActiveShell(), Messages.crisidimpresa, Messages.schemacndceccampiobbligatori2, SWT.NONE);
						return;
					}
				}
				// Each DSCR field is compared with the stored string through toString(). Any
				// change is refused while CRDIA00F has a row with DSCRIMPORT 'S' and DSCRCHIU not
				// 'S'. Otherwise the financial reclassification is deleted before the write, so
				// the delete stands even if the write later fails.
				if((updateMap.get("SCDSCR") != null && !updateMap.get("SCDSCR").toString().equals(originalMap.get("SCDSCR").toString())) ||
						(updateMap.get("CDRCDSCR") != null && !updateMap.get("CDRCDSCR").toString().equals(originalMap.get("CDRCDSCR").toString())) ||
						(updateMap.get("ANLDSCR") != null && !updateMap.get("ANLDSCR").toString().equals(originalMap.get("ANLDSCR").toString()))){
					if(EnterpriseCrisisUtils.checkIfRecordPresent("CRDIA00F", " WHERE DSCRIMPORT = 'S' AND DSCRCHIU <> 'S'" )) {
						MessageDialog.openError(Display.getCurrent().getActiveShell(), Messages.crisidimpresa, Messages.msgdscrnonchiuso);
						return;
					}
					else {
						DscrReclassifiedUtils.deleteFinancialRicla();
					}
				}
				// Both maps hold ATTANAL as a Boolean, so toString() compares "true" and "false".
				// A changed mode or reclassification name is checked against CRDIA00F; unlike the
				// DSCR case, a refusal returns without any message.
				if((updateMap.get("ATTANAL") != null && !updateMap.get("ATTANAL").toString().equals(originalMap.get("ATTANAL").toString())) ||
						(updateMap.get("TPRCCE") != null && !updateMap.get("TPRCCE").toString().equals(originalMap.get("TPRCCE").toString())) ||
						(updateMap.get("TPRCSP") != null && !updateMap.get("TPRCSP").toString().equals(originalMap.get("TPRCSP").toString()))) {
					if(EnterpriseCrisisUtils.checkIfRecordPresent("CRDIA00F", " WHERE BLNIMPORT ='S' AND BLNCHIU <>'S'" )) {
						return;
					}
					else {
						// The CE and SP reclassified rows are both deleted when the mode changed,
						// or when both names changed together, but only if getModifyRicla returns
						// a non-zero value. A change to just one name deletes that schema's rows
						// with no such check.
						if((updateMap.get("ATTANAL") != null && !updateMap.get("ATTANAL").toString().equals(originalMap.get("ATTANAL").toString())) ||
								(updateMap.get("TPRCCE") != null && !updateMap.get("TPRCCE").toString().equals(originalMap.get("TPRCCE").toString())) && (updateMap.get("TPRCSP") != null && !updateMap.get("TPRCSP").toString().equals(originalMap.get("TPRCSP").toString()))) {
							if(EnterpriseCrisisUtils.getModifyRicla("").compareTo(BigDecimal.ZERO) != BigDecimal.ZERO.intValue()) {
								EnterpriseCrisisUtils.deleteRicla(" WHERE (TPSCHEMA = 'CE' OR TPSCHEMA = 'SP')");
							}
						}
						else if(updateMap.get("TPRCCE") != null && !updateMap.get("TPRCCE").toString().equals(originalMap.get("TPRCCE").toString())) {
							EnterpriseCrisisUtils.deleteRicla(" WHERE TPSCHEMA = 'CE'");
						}
						else if(updateMap.get("TPRCSP") != null && !updateMap.get("TPRCSP").toString().equals(originalMap.get("TPRCSP").toString())) {
							EnterpriseCrisisUtils.deleteRicla(" WHERE TPSCHEMA = 'SP'");
						}
					}
				}
				// Binding follows the column order of both queries. ATTANAL becomes "S" or blank,
				// PATNETTO is bound as a decimal, and every other value as a string.
				ps.setString(++i, ((boolean) updateMap.get("ATTANAL")) ? "S" : "");
				ps.setString(++i, updateMap.get("ANLCE").toString());
				ps.setString(++i, updateMap.get("TPRCCE").toString());
				ps.setString(++i, updateMap.get("TPDTCE").toString());
				ps.setString(++i, updateMap.get("ANLSP").toString());
				ps.setString(++i, updateMap.get("TPRCSP").toString());
				ps.setString(++i, updateMap.get("TPDTSP").toString());
				ps.setString(++i, (updateMap.get("SETTAZN") != null ? updateMap.get("SETTAZN").toString() : ""));
				ps.setBigDecimal(++i, new BigDecimal(updateMap.get("PATNETTO").toString()));
				ps.setString(++i, updateMap.get("ANLCLIFOR").toString());
				ps.setString(++i, updateMap.get("SUBPARASUB").toString());
				ps.setString(++i, updateMap.get("TPSOCIETA").toString());
				ps.setString(++i, updateMap.get("FLAINDCAL").toString());
				ps.setString(++i, updateMap.get("SCDSCR").toString());
				ps.setString(++i, updateMap.get("CDRCDSCR").toString());
				ps.setString(++i, updateMap.get("ANLDSCR").toString());
				ps.execute();
				// Settings are refreshed only after a successful execute. The confirmation is
				// shown here only when visualizzaMessPref(1) returns 1.
				SettingsUtils.getInstance().refreshSettings();
				countMessagePref = visualizzaMessPref(1);
				if (countMessagePref == 1) {
					MessageDialog.open(MessageDialog.INFORMATION, Display.getCurrent().getActiveShell(), getTitle(), Messages.salvataggioimpprefeffettuato, SWT.NONE);
				}
			} catch (SQLException e) {
				// On failure the counter is zeroed, so performApply shows no success message, and
				// the SQL error text is shown to the user.
				log.error("Errore durante il salvataggio dei dati: " + e);
				countMessagePref = 0;
				MessageDialog.openError(Display.getCurrent().getActiveShell(), getTitle(), "Errore durante il salvataggio dei dati: " + e.getMessage());
			}
		}
	}

	@Override
	protected void performApply() {
		// After super.performApply() returns, the confirmation appears only if saveData left the
		// counter above 1, a case saveData does not display itself.
		super.performApply();
		if(countMessagePref>1)
			MessageDialog.open(MessageDialog.INFORMATION, Display.getCurrent().getActiveShell(), getTitle(), Messages.salvataggioimpprefeffettuato, SWT.NONE);
	}

	/**
	 * Mi ricavo i tipi dato dall'analisi presente nel file ANTPD00F
	 * @param analysisName
	 * @param calledFromCe
	 */
	private void setMapsDataTypeValues(String analysisName, boolean calledFromCe) {
		// Imposto la voce vuota iniziale
		if(calledFromCe) {
			// The map is created on first use, and the blank entry is put under key "" at index 0.
			// Callers clear the map first and LinkedHashMap keeps insertion order, so the blank
			// entry comes first in values().
			if(dataTypesCeMap == null)
				dataTypesCeMap = new LinkedHashMap <>();
			dataTypesCeMap.put("", new DataTypes(0, "", DATATYPEDESC_DEF));
		}
		else {
			if(dataTypesSpMap == null)
				dataTypesSpMap = new LinkedHashMap<>();
			dataTypesSpMap.put("", new DataTypes(0,"", DATATYPEDESC_DEF));
		}
		// For the given analysis name, this lists each distinct code appearing in any of the ten
		// TPnnAN columns of the ANI9E00W rows with LIVEAN 1 and NRRPAN 0, taking the smallest
		// description per code. ORDER BY fixes the order of the combo items.
		String dataTypesSelect = "SELECT TPDTTD, MIN(DESCTD) AS DESCTD FROM " + 
				SqlLibrary.getInstance().getFileLibraryName(ANTPD00F) + " INNER JOIN " + 
				SqlLibrary.getInstance().getFileLibraryName(ANI9E00W) + 
				" ON TPDTTD IN (TP01AN, TP02AN, TP03AN, TP04AN, TP05AN, " +
				"TP06AN, TP07AN, TP08AN, TP09AN, TP10AN) WHERE " +
				"NOMEAN = ? AND LIVEAN = 1 AND NRRPAN = 0" + 
				" GROUP BY TPDTTD ORDER BY TPDTTD";
		// count numbers the rows 1, 2, 3 after the blank entry; for example, codes "A" and "B"
		// become (1, "A") and (2, "B"). A query failure is only logged and leaves just the blank
		// entry.
		int i=0, count=0;
		try (PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(dataTypesSelect)) {
			ps.setString(++i, analysisName);
			try (ResultSet rs = ps.executeQuery();) {
				while(rs.next()) {
					if(calledFromCe)
						dataTypesCeMap.put(rs.getString("TPDTTD").trim(), new DataTypes(++count, rs.getString("TPDTTD").trim(), rs.getString("DESCTD").trim()));
					else
						dataTypesSpMap.put(rs.getString("TPDTTD").trim(), new DataTypes(++count, rs.getString("TPDTTD").trim(), rs.getString("DESCTD").trim()));

				}
			}

		} catch (SQLException e){
			log.error ( "Problema in reperimento tipi dato di analitica per analisi " + analysisName + ", " + e + ", causato da " + dataTypesSelect);
		}
	}

	/**
	 * Mi compongo la combo dei tipi dato del file di analitica
	 */
	private void setDataTypesCeComboValues() {
		// Items are rebuilt on every call. In analytic mode the map is cleared and reloaded for
		// the current analysis name, and each entry is shown as "(code) description", except the
		// blank one, which is its empty code, a space and its padding; the first item is then
		// selected. In account mode the fixed DataTypePrefPageType descriptions are used and
		// nothing is selected.
		tipoDatoCorrenteCeCombo.removeAll();
		if(analyticManagementButton.getSelection()) { // Se di analitica
			if(dataTypesCeMap != null && !dataTypesCeMap.isEmpty())
				dataTypesCeMap.clear();
			setMapsDataTypeValues (analisiCeTxt.getText(), true);
            for (DataTypes value : dataTypesCeMap.values())
                tipoDatoCorrenteCeCombo.add(value.getIndex() == 0 ? value.getValue() + " " + value.getDescription() : "(" + value.getValue() + ") " + value.getDescription());
			tipoDatoCorrenteCeCombo.select(0);
		}
		else { // Se di contabilita' clientfor
			String[] items = Arrays.stream(DataTypePrefPageType.values()).map(DataTypePrefPageType::getDescription).toArray(String[]::new);
			tipoDatoCorrenteCeCombo.setItems(items);
		}
	}

	/**
	 * Mi compongo la combo dei tipi dato del file di analitica
	 */
	private void setDataTypesSpComboValues() {
		// Same as the CE version, using the SP map, the SP analysis name and the SP combo.
		tipoDatoCorrenteSpCombo.removeAll();
		if(analyticManagementButton.getSelection()) { // Se di analitica
			if(dataTypesSpMap != null && !dataTypesSpMap.isEmpty())
				dataTypesSpMap.clear();
			setMapsDataTypeValues (analisiSpTxt.getText(), false);
            for (DataTypes value : dataTypesSpMap.values())
                tipoDatoCorrenteSpCombo.add(value.getIndex() == 0 ? value.getValue() + " " + value.getDescription() : "(" + value.getValue() + ") " + value.getDescription());
			tipoDatoCorrenteSpCombo.select(0);
		}
		else { // Se di contabilita' clientfor
			String[] items = Arrays.stream(DataTypePrefPageType.values()).map(DataTypePrefPageType::getDescription).toArray(String[]::new);
			tipoDatoCorrenteSpCombo.setItems(items);
		}
	}

	/**
	 * Controlla l'esistenza di un oggetto
	 *
	 * @param objectName
	 * @param libName
	 * @param objectType
	 * @return boolean
	 */
	private boolean checkObjExistence (String objectName, String libName, String objectType){
		// Uses the current iSeries connection from ConnectionFactory.
		return checkObjExistence(objectName, libName, objectType, ((IConnectionISeries) ConnectionFactory.getInstance().getCurrentISeriesConnection()).getConnection());
	}

	/**
	 * Controlla l'esistenza di un oggetto
	 *
	 * @param objectName
	 * @param libName
	 * @param objectType
	 * @param connection
	 * @return boolean
	 */
	private boolean checkObjExistence (String objectName, String libName, String objectType, AS400 connection){
		// Calls checkObjLock in exists-only mode, where any non-null result means the object was
		// found.
		if(checkObjLock(objectName, libName, objectType, connection, true) != null)
			return true;
		else
			return false;
	}

	/**
	 * Controlla l'esistenza dei lock di un oggetto
	 *
	 * @param objectName
	 * @param libName
	 * @param objectType
	 * @param connection
	 * @param justExists
	 * @return
	 */
	private ObjectLockListEntry[] checkObjLock(String objectName, String libName, String objectType, AS400 connection, boolean justExists) {
		// Returns null for an empty object name, for an object not found in exists-only mode, or
		// after any exception, which is logged. In exists-only mode a found object gives an empty
		// array, so callers must test for null rather than for length. Otherwise the object's lock
		// list is returned.
		ObjectDescription objD;
		boolean objExst = false;
		try {
			AS400 conn;
			// A null connection falls back to the current iSeries connection.
			if (connection == null)
				conn = ((IConnectionISeries) ConnectionFactory.getInstance().getCurrentISeriesConnection()).getConnection();
			else
				conn = connection;

			if(objectName.isEmpty())
				return null;
			// An empty library name searches the library list through the "*LIBL" special value.
			if (libName.isEmpty())
				objD = new ObjectDescription(conn, "*LIBL", objectName, objectType);
			else
				objD = new ObjectDescription(conn, libName, objectName, objectType);
			objExst = objD.exists();
			if (justExists) {
				if (objExst)
					return new ObjectLockListEntry[0];
				return null;
			} 
			return objD.getObjectLockList();
		} catch (Exception e) {
			log.error ( "Problema nel verificare l'esistenza di un oggetto: " + e );
		}
		return null;
	}
}
