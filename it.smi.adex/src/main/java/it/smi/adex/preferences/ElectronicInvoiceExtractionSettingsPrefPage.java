/*
 * Edits one row of electronic-invoice extraction settings, stored in the FTPSET55F table, through
 * SWT widgets that are looked up by name in an XWT layout. loadWidget binds and configures the
 * widgets. loadData calls getPreference to fill a shared map from the first row of the settings
 * query, then copies that map into the widgets. setPreference turns the widgets back into stored
 * values, and saveData binds them to an UPDATE or INSERT. Selection listeners enable or disable
 * dependent fields. performOk validates row numbers and the nature combo before deferring to the
 * base page. A helper scans a text file of invoice file names to suggest the next free
 * progressive.
 */
package it.smi.adex.preferences;

import it.smi.adex.Messages;
import it.smi.adex.enums.ChannelFindingWay;
import it.smi.adex.enums.Nature;
import it.smi.adex.utils.Annotations;
import it.smi.adex.utils.Articolo55Version;
import it.smi.adex.utils.StringUtils;
import it.smi.adex.utils.adexutils.AdexSettings;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.io.BufferedReader;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Map;
import java.util.OptionalInt;
import java.util.stream.IntStream;

import javax.event.Event;

import org.apache.commons.lang.ArrayUtils;
import org.apache.log4j.Logger;
import org.eclipse.e4.xwt.XWT;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

public class ElectronicInvoiceExtractionSettingsPrefPage extends AdexPreferencePage {
	/**
	 * Upper bound on the computed progressive. Above it, progressComputationByTextFile asks the
	 * user to confirm instead of only informing them.
	 */
	private static final int SECURITY_THRESHOLD = 30000000;

	public static String ID = "electronicInvoiceExtractionSettingsPrefPageID";	
	
	private static final Logger log = Logger.getLogger(ElectronicInvoiceExtractionSettingsPrefPage.class);

	/**
	 * Most constants serve two roles: the XWT element name passed to findElementByName, and the
	 * FTPSET55F column name read in getPreference and written in saveData. Renaming one therefore
	 * changes both the widget lookup and the SQL column.
	 */
	private static final String CHECK_ADD_REG    			= "BARRADOC";
	private static final String CHECK_DESC_ART    			= "ARTDESC";
	private static final String COMBO_ALLEGA_PA      		= "ALLFATPA";
	private static final String COMBO_ALLEGA_B2B      		= "ALLFATB2B";
	private static final String TEXT_DESC_ALLEGATO			= "DESCALLFAT";
	private static final String CHECK_SCONTI_PA				= "SCONCOMPA";
	private static final String CHECK_SCONTI_B2B			= "SCONCOMB2B";
	private static final String CMB_MOD_REPCAN_B2B			= "MODREPCAN";
	private static final String TEXT_SCHEDA_CANALE			= "SCNOTCAN";
	private static final String TEXT_RIGA_CANALE			= "RSCNOTCAN";
	private static final String TEXT_SCHEDA_PEC				= "SCNOTPEC";
	private static final String TEXT_RIGA_PEC				= "RSCNOTPEC";
	
	/**
	 * ALLCLIINES is both a composite name and a column holding the include/exclude mode. The _I
	 * and _E names are only element names, and they are bound to Buttons inside that composite.
	 */
	private static final String COMP_ALLEGA_INC_ESC			= "ALLCLIINES";
	private static final String COMBO_ALLEGA_INC			= "ALLCLIINES_I";
	private static final String COMBO_ALLEGA_ESC			= "ALLCLIINES_E";
	
	private static final String TEXT_SCHEDA_REA				= "SCNOTREASB";
	private static final String TEXT_RIGA_REA_UFFICIO		= "RSCNOTREAU";
	private static final String TEXT_RIGA_REA_NUMERO		= "RSCNOTREAN";
	private static final String TEXT_RIGA_REA_CAPITALE		= "RSCNOTREAC";
	private static final String TEXT_RIGA_REA_SOCIO			= "RSCNOTREAS";
	private static final String TEXT_RIGA_REA_LIQUID		= "RSCNOTREAL";
	private static final String TEXT_SCHEDA_REG_FISC		= "SCNOTREGF";
	private static final String TEXT_RIGA_REG_FISC			= "RSCNOTREGF";

	/**
	 * These two are only group element names; no column uses them.
	 */
	private static final String GROUP_ATTACH         		= "gballeg";
	private static final String GROUP_REA_NAME        		= "gbreasb";
	private static final String CHECK_CTRL_AGG       		= "CTRLAGGXML";
	private static final String CHECK_RICH_CONF_INVIO       = "RICCONFI";
	private static final String TEXT_PROGR_INVIO_PART 		= "PROGIPART";
	private static final String CMB_MOD_REP_IVA        		= "CIVAQTA";
	private static final String CMB_RIF_BOLL           		= "RFCDBOLL";

	private static final String CHECK_RIF_LOTTO_FATTURA_ACC = "RIFLOFA";
	private static final String CHECK_RIF_LOTTO_FATTURA 	= "RIFLOFT";
	private static final String CHECK_RIF_LOTTO_FATTURA_ESTERO	= "RIFLOFE";
	private static final String CHECK_RIF_DATA_SCADENZA_LOTTO	= "DTSCLOT";
	private static final String CHECK_NR_FATT_ESTESO	    = "NRFATTEST";

	private static final String TEXT_DESC_RIGA_SCONTO		= "ADGSCONTI";
	private static final String TEXT_DESC_RIGA_OMA_CON_RIV	= "ADGOMACONR";
	private static final String TEXT_DESC_RIGA_OMA_SEN_RIV	= "ADGOMASENR";
	
	private static final String CMB_MOD_AGG_CAN  = "MODAGGCAN" ;
	private static final String CMB_AUTO_AGG_CAN  = "AUTOAGGCAN" ;
	private static final String CHECK_SEGNALA_CANALI_OBSOLETI = "OBSOLCAN";
	private static final String CHECK_RIF_MATR_FATTURA_ACC = "RIFMTFA";
	private static final String CHECK_RIF_MATR_FATTURA 	= "RIFMTFT";
	private static final String CHECK_RIF_MATR_FATTURA_ESTERO	= "RIFMTFE";
	private static final String ATTIVA_NEW_XML_FE	= "ATTIVANTFE";
	private static final String CHECK_CONV_EURO = "CONVEURO";

	private static final String CHECK_ESPONI_NUM_NOSTRA_REG_LETT_INTENTO = "STNUMREGLI";
	private static final String CHECK_ESPONI_RIFE_ORDINE_NO_RIGA = "RIFORDNORI";
	private static final String CHECK_ESTRAZIONE_PROVINCIA_PER_CLIENTI_ESTERI = "FLESTRPVCE";
	private static final String CHECK_ESCLUDI_PER_CLIENTI_ESTERI_SENZA_CODICE_CANALE = "ESCLCENOCC";
	
	/**
	 * Root composite found in loadWidget and handed back by getWidgetComposite; it stays null
	 * until loadWidget has run.
	 */
	private Composite contents = null;
	
	private Button CONVEURO = null;
	
	private Button STNUMREGLI = null;
	private Button RIFORDNORI = null;
	private Button FLESTRPVCE = null;
	private Button ESCLCENOCC = null;

	private Button BARRADOC    = null;
	private Button ARTDESC    = null;
	private Combo  ALLFATPA    = null;
	private Combo ALLFATB2B = null;
	private Text DESCALLFAT = null;
	private Button SCONCOMPA = null;
	private Button SCONCOMB2B = null;
	private Combo MODREPCAN  = null;
	private Text SCNOTCAN  = null;
	private Text RSCNOTCAN = null;
	private Text SCNOTPEC  = null;
	private Text RSCNOTPEC = null;
	
	/**
	 * Container for the two include/exclude buttons. It is enabled only when one of the attachment
	 * combos is set to VEDI_CLIENTE.
	 */
	private Composite ALLCLIINES_COMP = null;
	private Button ALLCLIINES_I = null;
	private Button ALLCLIINES_E = null;

	private Text SCNOTREASB  = null;
	private Text RSCNOTREAU  = null;
	private Text RSCNOTREAN  = null;
	private Text RSCNOTREAC  = null;
	private Text RSCNOTREAS  = null;
	private Text RSCNOTREAL  = null;
	
	private Text SCNOTREGFIS  = null;
	private Text RSCNOTREGFIS = null;
	
	private Combo MODAGGCAN = null;
	private Combo AUTOAGGCAN = null;
	private Button OBSOLCAN = null;
	
	private Combo NATURACOM = null;
	
	/**
	 * When false, setAttachmentAbilitation disables every PDF attachment widget whatever the
	 * combos hold.
	 */
	private boolean isGDActive = false;

	/**
	 * Fired from saveData only after the SQL statement has executed without an SQLException.
	 */
	private final Event<Annotations.InvoiceExtractionChangeEvent> evento = new Event<>(Annotations.InvoiceExtractionChange.class);
	private Group GROUP_PDF = null;
	private Group GROUP_REA = null;
	
	private Button CTRLAGGXML = null;
	private Button RICCONFI = null;
	private Spinner PROGIPART = null;
	private Combo CIVAQTA = null;
	private Combo RFCDBOLL = null;
	private Button RIFLOFA = null;
	private Button RIFLOFT = null;
	private Button RIFLOFE = null;
	private Button DTSCLOT = null;
	private Button NRFATTEST = null;
	private Text ADGSCONTI = null;
	private Text ADGOMACONR = null;
	private Text ADGOMASENR = null;
	private Button RIFMTFA = null;
	private Button RIFMTFT = null;
	private Button RIFMTFE = null;
	private Button READPROGBTN = null;
	private Button ATTIVANTFE = null;
	
	/**
	 * Natures shown in NATURACOM, shifted by one because combo index 0 is the empty-nature entry.
	 * setNatureItems rebuilds it from the ATTIVANTFE state, so a combo index must always be mapped
	 * through the current array, for example index 3 becomes validNature[2].
	 */
	private Nature[] validNature;
	
	@Override
	protected Control createContents(Composite parent) {
		// Computed before super.createContents builds the page, so the flag is already set when
		// the attachment enables are first evaluated.
		isGDActive = SettingsUtils.isGDActive(SettingsUtils.getLibreriaCorrente());
		super.createContents(parent);
		return parent;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected <K> Class<K> getPreferencePageXtwName() {
		// The page class itself is returned as the XWT layout key; the unchecked cast only adapts
		// it to the generic return type.
		return (Class<K>) ElectronicInvoiceExtractionSettingsPrefPage.class;
	}

	@Override
	protected void loadWidget(Control prefPageControl) {  
		// Each lookup casts to the widget type that the layout must declare under that name. If
		// the layout changes a widget's type, the cast throws here.
		contents = (Composite) XWT.findElementByName(prefPageControl, "prefPageComp");	    
		CONVEURO = (Button)XWT.findElementByName(prefPageControl, CHECK_CONV_EURO);
		BARRADOC   = (Button)XWT.findElementByName(prefPageControl, CHECK_ADD_REG);
		ARTDESC    = (Button)XWT.findElementByName(prefPageControl, CHECK_DESC_ART);
		// The literal is the same string as COMBO_ALLEGA_PA.
		ALLFATPA    = (Combo)XWT.findElementByName(prefPageControl, "ALLFATPA");
		ALLFATB2B	= (Combo)XWT.findElementByName(prefPageControl, COMBO_ALLEGA_B2B);
		
		ALLCLIINES_COMP = (Composite)XWT.findElementByName(prefPageControl, COMP_ALLEGA_INC_ESC);
		ALLCLIINES_I = (Button)XWT.findElementByName(prefPageControl, COMBO_ALLEGA_INC);
		ALLCLIINES_E = (Button)XWT.findElementByName(prefPageControl, COMBO_ALLEGA_ESC);

		DESCALLFAT 	= (Text)XWT.findElementByName(prefPageControl, TEXT_DESC_ALLEGATO);
		// The attachment description is capped at 100 characters.
		DESCALLFAT.setTextLimit(100);
		SCONCOMPA	= (Button)XWT.findElementByName(prefPageControl, CHECK_SCONTI_PA);
		SCONCOMB2B	= (Button)XWT.findElementByName(prefPageControl, CHECK_SCONTI_B2B);
		MODREPCAN   = (Combo)XWT.findElementByName(prefPageControl, CMB_MOD_REPCAN_B2B);
		
		SCNOTCAN = (Text)XWT.findElementByName(prefPageControl, TEXT_SCHEDA_CANALE);
		RSCNOTCAN = (Text)XWT.findElementByName(prefPageControl, TEXT_RIGA_CANALE);
		
		SCNOTPEC = (Text)XWT.findElementByName(prefPageControl, TEXT_SCHEDA_PEC);
		RSCNOTPEC = (Text)XWT.findElementByName(prefPageControl, TEXT_RIGA_PEC);

		GROUP_PDF = (Group)XWT.findElementByName(prefPageControl, GROUP_ATTACH);
		GROUP_REA = (Group)XWT.findElementByName(prefPageControl, GROUP_REA_NAME);
		
		SCNOTREASB = (Text)XWT.findElementByName(prefPageControl, TEXT_SCHEDA_REA);
		RSCNOTREAU = (Text)XWT.findElementByName(prefPageControl, TEXT_RIGA_REA_UFFICIO);
		RSCNOTREAN = (Text)XWT.findElementByName(prefPageControl, TEXT_RIGA_REA_NUMERO);
		RSCNOTREAC = (Text)XWT.findElementByName(prefPageControl, TEXT_RIGA_REA_CAPITALE);
		RSCNOTREAS = (Text)XWT.findElementByName(prefPageControl, TEXT_RIGA_REA_SOCIO);
		RSCNOTREAL = (Text)XWT.findElementByName(prefPageControl, TEXT_RIGA_REA_LIQUID);
		
		SCNOTREGFIS = (Text)XWT.findElementByName(prefPageControl, TEXT_SCHEDA_REG_FISC);
		RSCNOTREGFIS = (Text)XWT.findElementByName(prefPageControl, TEXT_RIGA_REG_FISC);
		
		MODAGGCAN = (Combo)XWT.findElementByName(prefPageControl, CMB_MOD_AGG_CAN);
		AUTOAGGCAN = (Combo)XWT.findElementByName(prefPageControl, CMB_AUTO_AGG_CAN);
		OBSOLCAN = (Button)XWT.findElementByName(prefPageControl, CHECK_SEGNALA_CANALI_OBSOLETI);
		
		READPROGBTN = (Button)XWT.findElementByName(prefPageControl, "caclProgButton");
		
		NATURACOM = (Combo)XWT.findElementByName(prefPageControl, "NATURACOM");
		
		// The tooltip's example nature depends on the version check: the N2_2 value when
		// isVersionV121 is true, otherwise the N2 value.
		NATURACOM.setToolTipText(String.format(Messages.selezionareiltiponaturaperlerighedicommentocomeadesempio, 
				Articolo55Version.isVersionV121() ? Nature.N2_2.getValue() : Nature.N2.getValue()));

		
		// The button opens a file chooser and fills PROGIPART from the highest progressive found
		// in the chosen file.
		READPROGBTN.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				progressComputationByTextFile();
				super.widgetSelected(e);
			}
		});
		
		// Sheet-code fields take two characters. The verify listener upper-cases whatever is
		// inserted, so pasted text is converted as well as typed text.
		SCNOTCAN.setTextLimit(2);
		SCNOTCAN.addVerifyListener(e -> e.text = e.text.toUpperCase());
		SCNOTPEC.setTextLimit(2);
		SCNOTPEC.addVerifyListener(e -> e.text = e.text.toUpperCase());
		
		// Row fields take at most two characters, and LimitDigitsOnly rejects any insertion that
		// contains a non-digit. Typing "a" is dropped, while a deletion (empty inserted text)
		// always passes, so a field can still end up empty.
		RSCNOTCAN.setTextLimit(2);
		RSCNOTPEC.setTextLimit(2);
		RSCNOTCAN.addVerifyListener(new LimitDigitsOnly());
		RSCNOTPEC.addVerifyListener(new LimitDigitsOnly());
		
		SCNOTREASB.setTextLimit(2);
		SCNOTREASB.addVerifyListener(e -> e.text = e.text.toUpperCase());
		
		RSCNOTREAU.setTextLimit(2);
		RSCNOTREAU.addVerifyListener(new LimitDigitsOnly());
		RSCNOTREAN.setTextLimit(2);
		RSCNOTREAN.addVerifyListener(new LimitDigitsOnly());
		RSCNOTREAC.setTextLimit(2);
		RSCNOTREAC.addVerifyListener(new LimitDigitsOnly());
		RSCNOTREAS.setTextLimit(2);
		RSCNOTREAS.addVerifyListener(new LimitDigitsOnly());
		RSCNOTREAL.setTextLimit(2);
		RSCNOTREAL.addVerifyListener(new LimitDigitsOnly());
		
		SCNOTREGFIS.setTextLimit(2);
		SCNOTREGFIS.addVerifyListener(e -> e.text = e.text.toUpperCase());
		
		RSCNOTREGFIS.addVerifyListener(new LimitDigitsOnly());
		
		((GridData)GROUP_REA.getLayoutData()).exclude = !SettingsUtils.getInstance().isSelfBillingEnabled();
		
		// Combo items are the enum names in ordinal order, so a combo index equals the AllegaPDF
		// ordinal. loadData selects by ordinal and setAttachmentAbilitation and setPreference map
		// back by name, so both depend on this alignment.
		String[] allegaPDF = Arrays.stream(SettingsUtils.AllegaPDF.values()).map(SettingsUtils.AllegaPDF::getName).toArray(i -> new String[i]);
		
		ALLFATPA.setItems(allegaPDF);
		
		// NON_ALLEGARE is only the starting value; loadData overrides it when the stored row has
		// this column.
		ALLFATPA.select(SettingsUtils.AllegaPDF.NON_ALLEGARE.ordinal());
		
		// Changing either attachment combo recomputes which description and include/exclude
		// widgets are enabled.
		ALLFATPA.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				setAttachmentAbilitation();
				super.widgetSelected(e);
			}
		});
		
		ALLFATB2B.setItems(allegaPDF);
		
		ALLFATB2B.select(SettingsUtils.AllegaPDF.NON_ALLEGARE.ordinal());
		
		ALLFATB2B.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				setAttachmentAbilitation();
				super.widgetSelected(e);
			}
		});
		
		
		// The same ordinal alignment holds for ChannelFindingWay. ID_FISCAL_3 is the default until
		// a stored value is loaded.
		String[] items = Arrays.stream(ChannelFindingWay.values()).map(ChannelFindingWay::getName).toArray(i -> new String[i]);
		 
		MODREPCAN.setItems(items);
		
		MODREPCAN.select(ChannelFindingWay.ID_FISCAL_3.ordinal());
		
		// Choosing a channel-finding mode re-enables or disables the channel sheet and row fields.
		MODREPCAN.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				setChannelAbilitation();
				super.widgetSelected(e);
			}
		});
		
		CTRLAGGXML = (Button)XWT.findElementByName(prefPageControl, CHECK_CTRL_AGG);
		RICCONFI = (Button)XWT.findElementByName(prefPageControl, CHECK_RICH_CONF_INVIO);
		PROGIPART = (Spinner)XWT.findElementByName(prefPageControl, TEXT_PROGR_INVIO_PART);
		CIVAQTA = (Combo)XWT.findElementByName(prefPageControl, CMB_MOD_REP_IVA);
		// Items are the enum descriptions in ordinal order, and MB is preselected. setPreference
		// converts the displayed text back with fromString.
		String[] itemsIva = Arrays.stream(AdexSettings.VALOR_IVA_A_QTA.values()).map(AdexSettings.VALOR_IVA_A_QTA::getDescription).toArray(i -> new String[i]);
		
		CIVAQTA.setItems(itemsIva);
		
		CIVAQTA.select(AdexSettings.VALOR_IVA_A_QTA.MB.ordinal());
		
		RFCDBOLL = (Combo)XWT.findElementByName(prefPageControl, CMB_RIF_BOLL);
		// Reference combo built the same way, defaulting to NO until loadData selects the stored
		// value.
		String[] itemsRifBol = Arrays.stream(AdexSettings.RIFERIM_BOL.values()).map(AdexSettings.RIFERIM_BOL::getDescription).toArray(i -> new String[i]);
		RFCDBOLL.setItems(itemsRifBol);
		RFCDBOLL.select(AdexSettings.RIFERIM_BOL.NO.ordinal());
		
		RIFLOFA = (Button)XWT.findElementByName(prefPageControl, CHECK_RIF_LOTTO_FATTURA_ACC);
		RIFLOFT = (Button)XWT.findElementByName(prefPageControl, CHECK_RIF_LOTTO_FATTURA);
		RIFLOFE = (Button)XWT.findElementByName(prefPageControl, CHECK_RIF_LOTTO_FATTURA_ESTERO);
		DTSCLOT = (Button)XWT.findElementByName(prefPageControl, CHECK_RIF_DATA_SCADENZA_LOTTO);
		
		// Any of the three lot checkboxes toggles whether the lot expiry date checkbox can be
		// used; the same handler is attached to all three.
		RIFLOFA.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				checkLotExpDateAbilitation();
				super.widgetSelected(e);
			}
		});
		RIFLOFT.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				checkLotExpDateAbilitation();
				super.widgetSelected(e);
			}
		});
		RIFLOFE.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				checkLotExpDateAbilitation();
				super.widgetSelected(e);
			}
		});
		
		NRFATTEST = (Button)XWT.findElementByName(prefPageControl, CHECK_NR_FATT_ESTESO);
		ADGSCONTI = (Text)XWT.findElementByName(prefPageControl, TEXT_DESC_RIGA_SCONTO);
		// The three line-description texts are each limited to 60 characters.
		ADGSCONTI.setTextLimit(60);
		ADGOMACONR = (Text)XWT.findElementByName(prefPageControl, TEXT_DESC_RIGA_OMA_CON_RIV);
		ADGOMACONR.setTextLimit(60);
		ADGOMASENR = (Text)XWT.findElementByName(prefPageControl, TEXT_DESC_RIGA_OMA_SEN_RIV);
		ADGOMASENR.setTextLimit(60);
		
		// Items are localized labels in enum order. setPreference maps back through fromOrdinal of
		// the selection index, so the item order must stay the enum order.
		String[] modAggCanItem = Arrays.stream(SettingsUtils.ChannelUpdateMode.values()).map(k -> getLabel(k.getLabelKey())).toArray(i -> new String[i]);
		
		MODAGGCAN.setItems(modAggCanItem);
		
		MODAGGCAN.select(SettingsUtils.ChannelUpdateMode.ONLY_NEW.ordinal());
		
		// Same label and ordinal scheme as the update-mode combo, with ASK preselected.
		String[] autoAggCanItems = Arrays.stream(SettingsUtils.AutoChannelUpdate.values()).map(k -> getLabel(k.getLabelKey())).toArray( i -> new String[i]);
		AUTOAGGCAN.setItems(autoAggCanItems);
		AUTOAGGCAN.select(SettingsUtils.AutoChannelUpdate.ASK.ordinal());
		
		RIFMTFA = (Button)XWT.findElementByName(prefPageControl, CHECK_RIF_MATR_FATTURA_ACC);
		RIFMTFT = (Button)XWT.findElementByName(prefPageControl, CHECK_RIF_MATR_FATTURA);
		RIFMTFE = (Button)XWT.findElementByName(prefPageControl, CHECK_RIF_MATR_FATTURA_ESTERO);
		
		Label labelSTNUMREGLI = (Label) XWT.findElementByName(prefPageControl,"labelEsponiNumNsRegLettDiInt");
		// The checkbox and its label are excluded from layout just below, yet loadData and
		// setPreference still read and write its value.
		STNUMREGLI = (Button)XWT.findElementByName(prefPageControl, CHECK_ESPONI_NUM_NOSTRA_REG_LETT_INTENTO);
		((GridData)STNUMREGLI.getLayoutData()).exclude = true;
		((GridData)labelSTNUMREGLI.getLayoutData()).exclude = true;
		
		RIFORDNORI = (Button)XWT.findElementByName(prefPageControl, CHECK_ESPONI_RIFE_ORDINE_NO_RIGA);
		FLESTRPVCE = (Button)XWT.findElementByName(prefPageControl, CHECK_ESTRAZIONE_PROVINCIA_PER_CLIENTI_ESTERI);
		ESCLCENOCC = (Button)XWT.findElementByName(prefPageControl, CHECK_ESCLUDI_PER_CLIENTI_ESTERI_SENZA_CODICE_CANALE);
		
		ATTIVANTFE = (Button)XWT.findElementByName(prefPageControl, ATTIVA_NEW_XML_FE);
		Label labelATTIVANTFE = (Label) XWT.findElementByName(prefPageControl, "labelATTIVANTFE");
		
		// True is only the initial state; loadData later applies the stored value.
		ATTIVANTFE.setSelection(true);
		
		// In this mode the checkbox is forced on, disabled and hidden along with its label.
		// getPreference also reports true for this key in the same mode, so the saved value stays
		// S.
		if(Articolo55Version.isV121ExclusiveTime()) {
			ATTIVANTFE.setSelection(true);
			ATTIVANTFE.setEnabled(false);
			((GridData)ATTIVANTFE.getLayoutData()).exclude = true;
			((GridData)labelATTIVANTFE.getLayoutData()).exclude = true;
		}
		else {
			// The list of valid natures depends on this checkbox. The handler therefore reads the
			// current nature value through the old validNature array before setNatureItems
			// replaces both, then reselects that value if it is still present.
			ATTIVANTFE.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					String nature = null;
					// Index 0 is the empty-nature entry. Index -1 means nothing is selected, which
					// leaves nature null so no reselection is attempted.
					if(NATURACOM.getSelectionIndex() == 0) nature = "";
					else
						if(NATURACOM.getSelectionIndex() > 0) nature = validNature[NATURACOM.getSelectionIndex() -1].getValue();
					setNatureItems();
					if(nature != null) setNatureSelection(nature);
				}
			});
		}
		
		// Builds the initial nature list from the checkbox's current state, before any stored data
		// is loaded.
		setNatureItems();
		
		// One adapter instance, with a 250-pixel minimum width, is shared by all three scrolled
		// tabs; it reads the widget from each event, so sharing is harmless.
		ControlListener defFormCtrlAdap =  new DefaultFormControlAdapter(250);
		Composite cmp = (Composite) XWT.findElementByName(prefPageControl, "layoutComposite");
		ScrolledComposite scmp = (ScrolledComposite) XWT.findElementByName(prefPageControl, "scrLayoutComposite");
		// The scrolled composite needs its content and a minimum size for scrollbars to appear;
		// both are set per tab.
		scmp.setContent(cmp);
		scmp.setMinSize(cmp.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		scmp.addControlListener(defFormCtrlAdap);
		
		cmp = (Composite) XWT.findElementByName(prefPageControl, "layoutComposite_1");
		scmp = (ScrolledComposite) XWT.findElementByName(prefPageControl, "scrLayoutComposite_1");
		scmp.setContent(cmp);
		scmp.setMinSize(cmp.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		scmp.addControlListener(defFormCtrlAdap);
		
		cmp = (Composite) XWT.findElementByName(prefPageControl, "layoutComposite_2");
		scmp = (ScrolledComposite) XWT.findElementByName(prefPageControl, "scrLayoutComposite_2");
		scmp.setContent(cmp);
		scmp.setMinSize(cmp.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		scmp.addControlListener(defFormCtrlAdap);
		
		// Peculiare selezione della prima scheda
		CTabFolder table = (CTabFolder) XWT.findElementByName(prefPageControl,"headClient");		
		// Makes the first tab the visible one when the page opens.
		table.setSelection(0);
		
	}
	
	/**
	 * Each item is "value - description", and the empty-nature entry is inserted at index 0. With
	 * two valid natures the combo holds three items, and index 2 stands for validNature[1]. The
	 * parent is packed so it resizes to the new item widths.
	 */
	protected void setNatureItems() {
		
		validNature = Nature.getValidNatures(ATTIVANTFE.getSelection());
		String[] naturaItems = (String[]) ArrayUtils.add(Arrays.stream(validNature).map(k -> new StringBuilder().append(k.getValue()).append(" - ").append(k.getDescription()).toString()).toArray(i -> new String[i]), 0, Messages.nessunamappatura);
		
		NATURACOM.setItems(naturaItems);
		NATURACOM.getParent().pack();
	}

	@Override
	protected Composite getWidgetComposite() {
		// Returns null if called before loadWidget has assigned contents.
		return contents;
	}

	@Override
	protected void loadData(Map<String, Object> originalMap) {
		// The map is filled first. Keys left absent, because there is no row or reading failed,
		// leave each widget at the default set in loadWidget.
		getPreference(originalMap);    
		setOriginalValue(CHECK_CONV_EURO, CONVEURO, originalMap);
		setOriginalValue(CHECK_ADD_REG, BARRADOC, originalMap);
		setOriginalValue(CHECK_DESC_ART, ARTDESC, originalMap);
		// The boolean picks the enum used to decode the stored value: false for AllegaPDF, true
		// for ChannelFindingWay.
		setOriginalValue(COMBO_ALLEGA_PA, ALLFATPA, originalMap, false);
		setOriginalValue(COMBO_ALLEGA_B2B, ALLFATB2B, originalMap, false);
		setOriginalValue(TEXT_DESC_ALLEGATO, DESCALLFAT, originalMap);
		setOriginalValue(CHECK_SCONTI_PA, SCONCOMPA, originalMap);
		setOriginalValue(CHECK_SCONTI_B2B, SCONCOMB2B, originalMap);
		setOriginalValue(CMB_MOD_REPCAN_B2B, MODREPCAN, originalMap, true);

		setOriginalValue(TEXT_SCHEDA_CANALE, SCNOTCAN, originalMap);
		// Row numbers are stored as integers, so they are turned into text for the two-digit
		// fields.
		setIntOriginalValue(TEXT_RIGA_CANALE, RSCNOTCAN, originalMap);
		
		setOriginalValue(TEXT_SCHEDA_PEC, SCNOTPEC, originalMap);
		setIntOriginalValue(TEXT_RIGA_PEC, RSCNOTPEC, originalMap);
		
		setOriginalValue(TEXT_SCHEDA_REA, SCNOTREASB, originalMap);
		setIntOriginalValue(TEXT_RIGA_REA_UFFICIO, RSCNOTREAU, originalMap);
		setIntOriginalValue(TEXT_RIGA_REA_NUMERO, RSCNOTREAN, originalMap);
		setIntOriginalValue(TEXT_RIGA_REA_CAPITALE, RSCNOTREAC, originalMap);
		setIntOriginalValue(TEXT_RIGA_REA_SOCIO, RSCNOTREAS, originalMap);
		setIntOriginalValue(TEXT_RIGA_REA_LIQUID, RSCNOTREAL, originalMap);
				
		setOriginalValue(TEXT_SCHEDA_REG_FISC, SCNOTREGFIS, originalMap);
		setIntOriginalValue(TEXT_RIGA_REG_FISC, RSCNOTREGFIS, originalMap);
		
		// Both buttons are set from the decoded mode. A mode that is neither INCLUSIONE nor
		// ESCLUSIONE leaves both unselected, and setAttachmentAbilitation later selects inclusion
		// if the composite is enabled.
		if ( originalMap.containsKey(COMP_ALLEGA_INC_ESC)) {
			String orgValue = (String) originalMap.get(COMP_ALLEGA_INC_ESC);
			SettingsUtils.ModoSelezioneAllegato modo = SettingsUtils.ModoSelezioneAllegato.fromValue(orgValue);
			ALLCLIINES_I.setSelection(modo.equals(SettingsUtils.ModoSelezioneAllegato.INCLUSIONE));
			ALLCLIINES_E.setSelection(modo.equals(SettingsUtils.ModoSelezioneAllegato.ESCLUSIONE));
		}
		
		setOriginalValue(CHECK_CTRL_AGG, CTRLAGGXML, originalMap);
		setOriginalValue(CHECK_RICH_CONF_INVIO, RICCONFI, originalMap);

		// The map value is unboxed, so it must be the Integer that getPreference stored.
		if ( originalMap.containsKey(TEXT_PROGR_INVIO_PART)) 
			PROGIPART.setSelection((Integer)originalMap.get(TEXT_PROGR_INVIO_PART));
		
		// The stored code is decoded with fromValue and selected by the enum ordinal, matching the
		// item order set in loadWidget.
		if ( originalMap.containsKey(CMB_MOD_REP_IVA)) 
			CIVAQTA.select(AdexSettings.VALOR_IVA_A_QTA.fromValue((String)originalMap.get(CMB_MOD_REP_IVA)).ordinal());
		
		if ( originalMap.containsKey(CMB_RIF_BOLL)) 
			RFCDBOLL.select(AdexSettings.RIFERIM_BOL.fromValue((String)originalMap.get(CMB_RIF_BOLL)).ordinal());

		setOriginalValue(CHECK_RIF_LOTTO_FATTURA_ACC, RIFLOFA, originalMap);
		setOriginalValue(CHECK_RIF_LOTTO_FATTURA, RIFLOFT, originalMap);
		setOriginalValue(CHECK_RIF_LOTTO_FATTURA_ESTERO, RIFLOFE, originalMap);
		setOriginalValue(CHECK_RIF_DATA_SCADENZA_LOTTO, DTSCLOT, originalMap);
		setOriginalValue(CHECK_NR_FATT_ESTESO, NRFATTEST, originalMap);

		setOriginalValue(TEXT_DESC_RIGA_SCONTO, ADGSCONTI, originalMap);
		setOriginalValue(TEXT_DESC_RIGA_OMA_CON_RIV, ADGOMACONR, originalMap);
		setOriginalValue(TEXT_DESC_RIGA_OMA_SEN_RIV, ADGOMASENR, originalMap);

		setOriginalValue(CHECK_SEGNALA_CANALI_OBSOLETI, OBSOLCAN, originalMap);
		
		if ( originalMap.containsKey(CMB_MOD_AGG_CAN)) 
			MODAGGCAN.select( SettingsUtils.ChannelUpdateMode.fromValue((String)originalMap.get(CMB_MOD_AGG_CAN)).ordinal());
		if ( originalMap.containsKey(CMB_AUTO_AGG_CAN)) 
			AUTOAGGCAN.select( SettingsUtils.AutoChannelUpdate.fromValue((String)originalMap.get(CMB_AUTO_AGG_CAN)).ordinal());

		setOriginalValue(CHECK_RIF_MATR_FATTURA_ACC, RIFMTFA, originalMap);
		setOriginalValue(CHECK_RIF_MATR_FATTURA, RIFMTFT, originalMap);
		setOriginalValue(CHECK_RIF_MATR_FATTURA_ESTERO, RIFMTFE, originalMap);

		setOriginalValue(CHECK_ESPONI_NUM_NOSTRA_REG_LETT_INTENTO, STNUMREGLI, originalMap);
		setOriginalValue(CHECK_ESPONI_RIFE_ORDINE_NO_RIGA, RIFORDNORI, originalMap);
		setOriginalValue(CHECK_ESTRAZIONE_PROVINCIA_PER_CLIENTI_ESTERI, FLESTRPVCE, originalMap);
		setOriginalValue(CHECK_ESCLUDI_PER_CLIENTI_ESTERI_SENZA_CODICE_CANALE, ESCLCENOCC, originalMap);		
		
		// The loaded state is stashed in the widget's data so performOk can warn when the user has
		// changed it.
		setOriginalValue(ATTIVA_NEW_XML_FE, ATTIVANTFE, originalMap);
		ATTIVANTFE.setData(ATTIVANTFE.getSelection());
		
		// The list is rebuilt only after ATTIVANTFE holds its stored value, because the valid
		// natures depend on it. Selecting the stored nature before this step could pick from the
		// wrong list.
		setNatureItems();
		if (originalMap.containsKey("NATURACOM")) setNatureSelection(((String)originalMap.get("NATURACOM")).trim());
		
		// Runs last so every enable state reflects the values just loaded rather than the
		// loadWidget defaults.
		setAbilitation();

	} // loadData

	/**
	 * An empty value selects index 0. Otherwise the first nature whose value equals actNat is
	 * selected at its position plus one; for example a match at validNature[3] selects item 4. No
	 * match leaves the current selection as it is. Exceptions are printed and swallowed.
	 */
	protected void setNatureSelection(String actNat) {
		
		try {
			
			if(StringUtils.isEmpty(actNat)) NATURACOM.select(0);
			else {
				OptionalInt nat = IntStream.range(0, validNature.length).filter(i -> validNature[i].getValue().equals(actNat)).findFirst(); 
				
				nat.ifPresent(n -> NATURACOM.select(n + 1));
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Recomputes all dependent enables after loading. If no nature is selected, it colours the
	 * combo's parent red to flag it.
	 */
	private void setAbilitation() {
		setAttachmentAbilitation();
		setChannelAbilitation();
		setLotExpirationDateAbilitation();
		
		// Index -1 occurs when the stored nature is not among the valid natures for the current
		// ATTIVANTFE state.
		if(NATURACOM.getSelectionIndex() == -1) NATURACOM.getParent().setBackground(PlatformUI.getWorkbench().getDisplay().getSystemColor(SWT.COLOR_RED));
	}

	/**
	 * Example: PA set to VEDI_CLIENTE and B2B set to NON_ALLEGARE enables both the description and
	 * the include/exclude composite. Both set to NON_ALLEGARE disables both. When the composite is
	 * enabled and neither button is selected, inclusion is chosen, so a mode is always present to
	 * save.
	 */
	private void setAttachmentAbilitation() {
		
		if(!isGDActive) {
			GROUP_PDF.setEnabled(false);
			ALLFATPA.setEnabled(false);
			ALLFATB2B.setEnabled(false);
			DESCALLFAT.setEnabled(false);
			ALLCLIINES_COMP.setEnabled(false);
		} else {
			SettingsUtils.AllegaPDF allegaPA = SettingsUtils.AllegaPDF.fromName(ALLFATPA.getText());
			SettingsUtils.AllegaPDF allegaB2B = SettingsUtils.AllegaPDF.fromName(ALLFATB2B.getText());
			DESCALLFAT.setEnabled(!(allegaPA.equals(SettingsUtils.AllegaPDF.NON_ALLEGARE)) || !(allegaB2B.equals(SettingsUtils.AllegaPDF.NON_ALLEGARE)) );
			ALLCLIINES_COMP.setEnabled((allegaPA.equals(SettingsUtils.AllegaPDF.VEDI_CLIENTE)) || (allegaB2B.equals(SettingsUtils.AllegaPDF.VEDI_CLIENTE)));
			 if(!ALLCLIINES_I.getSelection() && !ALLCLIINES_E.getSelection() && ALLCLIINES_COMP.getEnabled()) {
				 ALLCLIINES_I.setSelection(true);
			 }
		}
		

	}
	

	/**
	 * Driven by the live checkboxes: the expiry-date checkbox is usable only while at least one of
	 * the three lot references is selected.
	 */
	private void checkLotExpDateAbilitation() {
		if (!RIFLOFA.getSelection() && !RIFLOFT.getSelection() && !RIFLOFE.getSelection()) {
			DTSCLOT.setEnabled(false);
		} else {
			DTSCLOT.setEnabled(true);
		}
	} 
	
	/**
	 * Applies the same rule as checkLotExpDateAbilitation but reads the three lot flags from the
	 * SettingsUtils instance rather than from the checkboxes. It is called once, from
	 * setAbilitation during loading.
	 */
	private void setLotExpirationDateAbilitation() {
		if(!SettingsUtils.getInstance().isRifLottoUdcFtAccCheckEnabled() 
				&& !SettingsUtils.getInstance().isRifLottoUdcFtCheckEnabled()
				&& !SettingsUtils.getInstance().isRifLottoUdcFtEstCheckEnabled() 
		) {
			DTSCLOT.setEnabled(false);
		}
		else {
			DTSCLOT.setEnabled(true);
		}
	}

	/**
	 * The channel sheet and row fields are editable only when the selected mode is SCHEDA_NOT. The
	 * row field is still parsed on save even while disabled.
	 */
	private void setChannelAbilitation() {
		boolean enabled  = ChannelFindingWay.fromName(MODREPCAN.getText()).equals(ChannelFindingWay.SCHEDA_NOT);
		
		SCNOTCAN.setEnabled(enabled);
		RSCNOTCAN.setEnabled(enabled);		
	}

	// Permette di avere il valore string del databasequale valore orginale visualizzato
	// nella textbox/combo/checkbox 
	private void setOriginalValue(String id, Text text, Map<String, Object> originalMap) {
		// An absent key leaves the widget unchanged. A present value must be a String, otherwise
		// the cast throws.
		if ( originalMap.containsKey(id)) 
			text.setText((String)originalMap.get(id));
	}

	/**
	 * String.valueOf accepts the Integer that getPreference stores for row columns.
	 */
	private void setIntOriginalValue(String id, Text text, Map<String, Object> originalMap) {
		if ( originalMap.containsKey(id)) 
			text.setText(String.valueOf(originalMap.get(id)));
	}
	
	/**
	 * The value must be a Boolean. The map entry is then rewritten from the button's resulting
	 * selection.
	 */
	private void setOriginalValue(String id, Button button, Map<String, Object> originalMap) {
		if ( originalMap.containsKey(id)) {
			button.setSelection((Boolean)originalMap.get(id));
			originalMap.put(id, button.getSelection());
		}		
	}
	
	/**
	 * The stored code is decoded by the enum that the flag selects, and its ordinal picks the
	 * combo item; an absent key leaves the default selection.
	 */
	private void setOriginalValue(String id, Combo cmb, Map<String, Object> originalMap, boolean channel) {
		if ( originalMap.containsKey(id)) 
			if(channel)
				cmb.select(ChannelFindingWay.fromValue((String)originalMap.get(id)).ordinal());
			else
				cmb.select(SettingsUtils.AllegaPDF.fromValue((String)originalMap.get(id)).ordinal());
	}

	/**
	 * Only the first row of the settings query is read. Flag columns become true when they equal
	 * S, text columns are trimmed, and row numbers are read with getInt. On SQLException the map
	 * keeps whatever was put before the failing column, the error is logged, and the statement and
	 * result set are closed in finally.
	 */
	@Override
	protected void getPreference(Map<String, Object> originalMap) {
		Statement readSt = null;
		ResultSet  rs    = null;
		try {
			readSt = StatementFactory.newReadOnlyStatement();
			rs     = readSt.executeQuery(SettingsUtils.getSettingsFile());
			if (rs.next()) {
				// Unlike the other flags, this one is true unless the column is exactly N. A blank
				// column reads as true here, while a blank ARTDESC reads as false.
				originalMap.put(CHECK_ADD_REG, !rs.getString(CHECK_ADD_REG).equals("N"));
				originalMap.put(CHECK_DESC_ART, rs.getString(CHECK_DESC_ART).equals("S"));
				originalMap.put(CHECK_CONV_EURO, rs.getString(CHECK_CONV_EURO).equals("S"));
				originalMap.put(COMBO_ALLEGA_PA, rs.getString(COMBO_ALLEGA_PA).trim()); 
				originalMap.put(COMBO_ALLEGA_B2B, rs.getString(COMBO_ALLEGA_B2B).trim()); 
				originalMap.put(COMP_ALLEGA_INC_ESC, rs.getString(COMP_ALLEGA_INC_ESC).trim());
				originalMap.put(TEXT_DESC_ALLEGATO, rs.getString(TEXT_DESC_ALLEGATO).trim());
				originalMap.put(CHECK_SCONTI_PA, rs.getString(CHECK_SCONTI_PA).equals("S")); 
				originalMap.put(CHECK_SCONTI_B2B, rs.getString(CHECK_SCONTI_B2B).equals("S")); 
				originalMap.put(CMB_MOD_REPCAN_B2B, rs.getString(CMB_MOD_REPCAN_B2B).trim()); 
				originalMap.put(TEXT_SCHEDA_CANALE, rs.getString(TEXT_SCHEDA_CANALE).trim()); 
				originalMap.put(TEXT_RIGA_CANALE, rs.getInt(TEXT_RIGA_CANALE)); 
				originalMap.put(TEXT_SCHEDA_PEC, rs.getString(TEXT_SCHEDA_PEC).trim()); 
				originalMap.put(TEXT_RIGA_PEC, rs.getInt(TEXT_RIGA_PEC)); 

				originalMap.put(TEXT_SCHEDA_REA, rs.getString(TEXT_SCHEDA_REA).trim());
				originalMap.put(TEXT_RIGA_REA_UFFICIO, rs.getInt(TEXT_RIGA_REA_UFFICIO));
				originalMap.put(TEXT_RIGA_REA_NUMERO, rs.getInt(TEXT_RIGA_REA_NUMERO));
				originalMap.put(TEXT_RIGA_REA_CAPITALE, rs.getInt(TEXT_RIGA_REA_CAPITALE));
				originalMap.put(TEXT_RIGA_REA_SOCIO, rs.getInt(TEXT_RIGA_REA_SOCIO));
				originalMap.put(TEXT_RIGA_REA_LIQUID, rs.getInt(TEXT_RIGA_REA_LIQUID));

				originalMap.put(TEXT_SCHEDA_REG_FISC, rs.getString(TEXT_SCHEDA_REG_FISC).trim()); 
				originalMap.put(TEXT_RIGA_REG_FISC, rs.getInt(TEXT_RIGA_REG_FISC));
				
				originalMap.put(CMB_MOD_REP_IVA, rs.getString(CMB_MOD_REP_IVA).trim()); 
				originalMap.put(CMB_RIF_BOLL, rs.getString(CMB_RIF_BOLL).trim()); 
				// These two flags use "1" rather than S, matching the "1" or blank that saveData
				// writes for them.
				originalMap.put(CHECK_CTRL_AGG, rs.getString(CHECK_CTRL_AGG).equals("1")); 
				originalMap.put(CHECK_RICH_CONF_INVIO, rs.getString(CHECK_RICH_CONF_INVIO).equals("1")); 
				originalMap.put(TEXT_PROGR_INVIO_PART, rs.getInt(TEXT_PROGR_INVIO_PART)); 

				originalMap.put(CHECK_RIF_LOTTO_FATTURA_ACC, rs.getString(CHECK_RIF_LOTTO_FATTURA_ACC).equals("S"));
				originalMap.put(CHECK_RIF_LOTTO_FATTURA, rs.getString(CHECK_RIF_LOTTO_FATTURA).equals("S"));
				originalMap.put(CHECK_RIF_LOTTO_FATTURA_ESTERO, rs.getString(CHECK_RIF_LOTTO_FATTURA_ESTERO).equals("S"));
				originalMap.put(CHECK_RIF_DATA_SCADENZA_LOTTO, rs.getString(CHECK_RIF_DATA_SCADENZA_LOTTO).equals("S"));
				originalMap.put(CHECK_NR_FATT_ESTESO, rs.getString(CHECK_NR_FATT_ESTESO).equals("S"));

				originalMap.put(TEXT_DESC_RIGA_SCONTO, rs.getString(TEXT_DESC_RIGA_SCONTO).trim());
				originalMap.put(TEXT_DESC_RIGA_OMA_CON_RIV, rs.getString(TEXT_DESC_RIGA_OMA_CON_RIV).trim());
				originalMap.put(TEXT_DESC_RIGA_OMA_SEN_RIV, rs.getString(TEXT_DESC_RIGA_OMA_SEN_RIV).trim());
				originalMap.put(CMB_MOD_AGG_CAN, rs.getString(CMB_MOD_AGG_CAN));
				originalMap.put(CMB_AUTO_AGG_CAN, rs.getString(CMB_AUTO_AGG_CAN));
				
				originalMap.put(CHECK_SEGNALA_CANALI_OBSOLETI, rs.getString(CHECK_SEGNALA_CANALI_OBSOLETI).equals("S"));
				originalMap.put(CHECK_RIF_MATR_FATTURA_ACC, rs.getString(CHECK_RIF_MATR_FATTURA_ACC).equals("S"));
				originalMap.put(CHECK_RIF_MATR_FATTURA, rs.getString(CHECK_RIF_MATR_FATTURA).equals("S"));
				originalMap.put(CHECK_RIF_MATR_FATTURA_ESTERO, rs.getString(CHECK_RIF_MATR_FATTURA_ESTERO).equals("S"));

				originalMap.put(CHECK_ESPONI_NUM_NOSTRA_REG_LETT_INTENTO, rs.getString(CHECK_ESPONI_NUM_NOSTRA_REG_LETT_INTENTO).equals("S"));
				originalMap.put(CHECK_ESPONI_RIFE_ORDINE_NO_RIGA, rs.getString(CHECK_ESPONI_RIFE_ORDINE_NO_RIGA).equals("S"));
				originalMap.put(CHECK_ESTRAZIONE_PROVINCIA_PER_CLIENTI_ESTERI, rs.getString(CHECK_ESTRAZIONE_PROVINCIA_PER_CLIENTI_ESTERI).equals("S"));
				originalMap.put(CHECK_ESCLUDI_PER_CLIENTI_ESTERI_SENZA_CODICE_CANALE, rs.getString(CHECK_ESCLUDI_PER_CLIENTI_ESTERI_SENZA_CODICE_CANALE).equals("S"));
				
				originalMap.put("NATURACOM", rs.getString("NATURACOM").trim());
				
				// Forced true during the exclusive-time window regardless of the column. Otherwise
				// only an exact S counts as true.
				originalMap.put(ATTIVA_NEW_XML_FE, Articolo55Version.isV121ExclusiveTime()  ||  "S".equals(rs.getString(ATTIVA_NEW_XML_FE)));
			}
		} catch (SQLException e) {
			log.error("Errore in lettura file FTPSET55F:"+e);
		} finally {
			StatementFactory.close(rs, readSt);
		}	
	}

	@Override
	protected void setPreference(Map<String, Object> updateMap) {
		updateMap.put(CHECK_CONV_EURO, CONVEURO.getSelection());
		updateMap.put(CHECK_ADD_REG, BARRADOC.getSelection());
		updateMap.put(CHECK_DESC_ART, ARTDESC.getSelection());
		updateMap.put(COMBO_ALLEGA_PA, SettingsUtils.AllegaPDF.fromName(ALLFATPA.getText()).getValue());
		updateMap.put(COMBO_ALLEGA_B2B, SettingsUtils.AllegaPDF.fromName(ALLFATB2B.getText()).getValue());
		// Empty when neither button is selected. If both are selected, exclusion wins because it
		// is checked second.
		String allegaIE = "";
		if (ALLCLIINES_I.getSelection()) allegaIE = SettingsUtils.ModoSelezioneAllegato.INCLUSIONE.getValue();
		if (ALLCLIINES_E.getSelection()) allegaIE = SettingsUtils.ModoSelezioneAllegato.ESCLUSIONE.getValue();
		updateMap.put(COMP_ALLEGA_INC_ESC, allegaIE);
		updateMap.put(TEXT_DESC_ALLEGATO, DESCALLFAT.getText());
		updateMap.put(CHECK_SCONTI_PA, SCONCOMPA.getSelection());
		updateMap.put(CHECK_SCONTI_B2B, SCONCOMB2B.getSelection());
		updateMap.put(CMB_MOD_REPCAN_B2B, ChannelFindingWay.fromName(MODREPCAN.getText()).getValue()); 
		updateMap.put(TEXT_SCHEDA_CANALE, SCNOTCAN.getText());
		updateMap.put(TEXT_RIGA_CANALE, Integer.parseInt(RSCNOTCAN.getText()));
		updateMap.put(TEXT_SCHEDA_PEC, SCNOTPEC.getText());
		updateMap.put(TEXT_RIGA_PEC, Integer.parseInt(RSCNOTPEC.getText()));
		
		updateMap.put(TEXT_SCHEDA_REA, SCNOTREASB.getText());
		updateMap.put(TEXT_RIGA_REA_UFFICIO, Integer.parseInt(RSCNOTREAU.getText()));
		updateMap.put(TEXT_RIGA_REA_NUMERO, Integer.parseInt(RSCNOTREAN.getText()));
		updateMap.put(TEXT_RIGA_REA_CAPITALE, Integer.parseInt(RSCNOTREAC.getText()));
		updateMap.put(TEXT_RIGA_REA_SOCIO, Integer.parseInt(RSCNOTREAS.getText()));
		updateMap.put(TEXT_RIGA_REA_LIQUID, Integer.parseInt(RSCNOTREAL.getText()));
		updateMap.put(TEXT_SCHEDA_REG_FISC, SCNOTREGFIS.getText());
		updateMap.put(TEXT_RIGA_REG_FISC, Integer.parseInt(RSCNOTREGFIS.getText()));
		
		updateMap.put(CHECK_CTRL_AGG, CTRLAGGXML.getSelection());
		updateMap.put(CHECK_RICH_CONF_INVIO, RICCONFI.getSelection());
		updateMap.put(TEXT_PROGR_INVIO_PART, PROGIPART.getSelection());
		updateMap.put(CMB_MOD_REP_IVA, AdexSettings.VALOR_IVA_A_QTA.fromString(CIVAQTA.getText()).getValue());
		
		updateMap.put(CMB_RIF_BOLL, AdexSettings.RIFERIM_BOL.fromString(RFCDBOLL.getText()).getValue());
		
		updateMap.put(CHECK_RIF_LOTTO_FATTURA_ACC, RIFLOFA.getSelection());
		updateMap.put(CHECK_RIF_LOTTO_FATTURA, RIFLOFT.getSelection());
		updateMap.put(CHECK_RIF_LOTTO_FATTURA_ESTERO, RIFLOFE.getSelection());
		updateMap.put(CHECK_RIF_DATA_SCADENZA_LOTTO, DTSCLOT.getSelection());
		updateMap.put(CHECK_NR_FATT_ESTESO, NRFATTEST.getSelection());

		updateMap.put(TEXT_DESC_RIGA_SCONTO, ADGSCONTI.getText()); 
		updateMap.put(TEXT_DESC_RIGA_OMA_CON_RIV, ADGOMACONR.getText()); 
		updateMap.put(TEXT_DESC_RIGA_OMA_SEN_RIV, ADGOMASENR.getText());
		updateMap.put(CMB_MOD_AGG_CAN, SettingsUtils.ChannelUpdateMode.fromOrdinal(MODAGGCAN.getSelectionIndex()).getValue());
		updateMap.put(CMB_AUTO_AGG_CAN, SettingsUtils.AutoChannelUpdate.fromOrdinal(AUTOAGGCAN.getSelectionIndex()).getValue());
		updateMap.put(CHECK_SEGNALA_CANALI_OBSOLETI, OBSOLCAN.getSelection());
		
		updateMap.put(CHECK_RIF_MATR_FATTURA_ACC, RIFMTFA.getSelection());
		updateMap.put(CHECK_RIF_MATR_FATTURA, RIFMTFT.getSelection());
		updateMap.put(CHECK_RIF_MATR_FATTURA_ESTERO, RIFMTFE.getSelection());

		updateMap.put(CHECK_ESPONI_NUM_NOSTRA_REG_LETT_INTENTO, STNUMREGLI.getSelection());
		updateMap.put(CHECK_ESPONI_RIFE_ORDINE_NO_RIGA, RIFORDNORI.getSelection());
		updateMap.put(CHECK_ESTRAZIONE_PROVINCIA_PER_CLIENTI_ESTERI, FLESTRPVCE.getSelection());
		updateMap.put(CHECK_ESCLUDI_PER_CLIENTI_ESTERI_SENZA_CODICE_CANALE, ESCLCENOCC.getSelection());
		// The key is put only when something is selected: index 0 stores an empty string, and any
		// other index maps through validNature at index minus one.
		if(NATURACOM.getSelectionIndex() > -1) updateMap.put("NATURACOM", ((NATURACOM.getSelectionIndex() == 0) ? "" : validNature[NATURACOM.getSelectionIndex() - 1].getValue()));
		updateMap.put(ATTIVA_NEW_XML_FE, ATTIVANTFE.getSelection());
	}

	@Override
	protected void saveData(Map<String, Object> updateMap) {
		PreparedStatement st = null;
		ResultSet         rs = null;

		StringBuilder insertQuery = new StringBuilder("INSERT INTO ")
				.append(SqlLibrary.getInstance().getFileLibraryName("FTPSET55F"))
				.append("(")
				.append(CHECK_ADD_REG)
				.append(",")
				.append(CHECK_DESC_ART)
				.append(",")
				.append(COMBO_ALLEGA_PA)
				.append(",")
				.append(COMBO_ALLEGA_B2B)
				.append(",")
				.append(TEXT_DESC_ALLEGATO)
				.append(",")
				.append(CHECK_SCONTI_PA)
				.append(",")
				.append(CHECK_SCONTI_B2B)
				.append(",")
				.append(CMB_MOD_REPCAN_B2B)
				.append(",")
				.append(TEXT_SCHEDA_CANALE)
				.append(",")
				.append(TEXT_RIGA_CANALE)
				.append(",")
				.append(TEXT_SCHEDA_PEC)
				.append(",")
				.append(TEXT_RIGA_PEC)
				.append(",")
				.append(TEXT_SCHEDA_REA)
				.append(",")
				.append(TEXT_RIGA_REA_UFFICIO)
				.append(",")
				.append(TEXT_RIGA_REA_NUMERO)
				.append(",")
				.append(TEXT_RIGA_REA_CAPITALE)
				.append(",")
				.append(TEXT_RIGA_REA_SOCIO)
				.append(",")
				.append(TEXT_RIGA_REA_LIQUID)
				.append(",")
				.append(TEXT_SCHEDA_REG_FISC)
				.append(",")
				.append(TEXT_RIGA_REG_FISC)
				.append(",")
				.append(COMP_ALLEGA_INC_ESC)
				.append(",")
				.append(CHECK_CTRL_AGG)
				.append(",")
				.append(CHECK_RICH_CONF_INVIO)
				.append(",")
				.append(TEXT_PROGR_INVIO_PART)
				.append(",")
				.append(CMB_MOD_REP_IVA)
				.append(",")
				.append(CMB_RIF_BOLL)

				.append(",")
				.append(CHECK_RIF_LOTTO_FATTURA_ACC)
				.append(",")
				.append(CHECK_RIF_LOTTO_FATTURA)
				.append(",")
				.append(CHECK_RIF_LOTTO_FATTURA_ESTERO)
				.append(",")
				.append(CHECK_RIF_DATA_SCADENZA_LOTTO)
				.append(",")
				.append(CHECK_NR_FATT_ESTESO)

				.append(",")
				.append(TEXT_DESC_RIGA_SCONTO)
				.append(",")
				.append(TEXT_DESC_RIGA_OMA_CON_RIV)
				.append(",")
				.append(TEXT_DESC_RIGA_OMA_SEN_RIV)
				.append(",")
				.append(CMB_MOD_AGG_CAN)
				.append(",")
				.append(CMB_AUTO_AGG_CAN)
				.append(",")
				.append(CHECK_SEGNALA_CANALI_OBSOLETI)
				.append(",")
				.append(CHECK_RIF_MATR_FATTURA_ACC)
				.append(",")
				.append(CHECK_RIF_MATR_FATTURA)
				.append(",")
				.append(CHECK_RIF_MATR_FATTURA_ESTERO)
				.append(",")
				.append("NATURACOM")
				.append(",")
				.append(ATTIVA_NEW_XML_FE)
				.append(",").append(CHECK_CONV_EURO)
				.append(",").append(CHECK_ESPONI_NUM_NOSTRA_REG_LETT_INTENTO)
				.append(",").append(CHECK_ESPONI_RIFE_ORDINE_NO_RIGA)
				.append(",").append(CHECK_ESTRAZIONE_PROVINCIA_PER_CLIENTI_ESTERI)
				.append(",").append(CHECK_ESCLUDI_PER_CLIENTI_ESTERI_SENZA_CODICE_CANALE)
				.append(",")
				.append("CDDITTA")
				.append(") VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?, '")
				.append(SettingsUtils.getSelectedFirm())
				.append("')");

		StringBuilder updateQuery = new StringBuilder("UPDATE ")
				.append(SqlLibrary.getInstance().getFileLibraryName("FTPSET55F"))
				.append(" SET ")
				.append(CHECK_ADD_REG)
				.append(" = ?").append(", ").append(CHECK_DESC_ART).
				append(" = ?").append(", ").append(COMBO_ALLEGA_PA).
				append(" = ?").append(", ").append(COMBO_ALLEGA_B2B).
				append(" = ?").append(", ").append(TEXT_DESC_ALLEGATO).
				append(" = ?").append(", ").append(CHECK_SCONTI_PA).
				append(" = ?").append(", ").append(CHECK_SCONTI_B2B).
				append(" = ?").append(",").append(CMB_MOD_REPCAN_B2B).
				append(" = ?").append(",").append(TEXT_SCHEDA_CANALE).
				append(" = ?").append(",").append(TEXT_RIGA_CANALE).
				append(" = ?").append(",").append(TEXT_SCHEDA_PEC).
				append(" = ?").append(",").append(TEXT_RIGA_PEC).
				append(" = ?").append(",").append(TEXT_SCHEDA_REA).
				append(" = ?").append(",").append(TEXT_RIGA_REA_UFFICIO).
				append(" = ?").append(",").append(TEXT_RIGA_REA_NUMERO).
				append(" = ?").append(",").append(TEXT_RIGA_REA_CAPITALE).
				append(" = ?").append(",").append(TEXT_RIGA_REA_SOCIO).
				append(" = ?").append(",").append(TEXT_RIGA_REA_LIQUID).
				append(" = ?").append(",").append(TEXT_SCHEDA_REG_FISC).
				append(" = ?").append(",").append(TEXT_RIGA_REG_FISC).
				append(" = ?").append(",").append(COMP_ALLEGA_INC_ESC).
				append(" = ?").append(",").append(CHECK_CTRL_AGG).
				append(" = ?").append(",").append(CHECK_RICH_CONF_INVIO).
				append(" = ?").append(",").append(TEXT_PROGR_INVIO_PART).
				append(" = ?").append(",").append(CMB_MOD_REP_IVA).
				append(" = ?").append(",").append(CMB_RIF_BOLL).

				append(" = ?").append(",").append(CHECK_RIF_LOTTO_FATTURA_ACC).
				append(" = ?").append(",").append(CHECK_RIF_LOTTO_FATTURA).
				append(" = ?").append(",").append(CHECK_RIF_LOTTO_FATTURA_ESTERO).
				append(" = ?").append(",").append(CHECK_RIF_DATA_SCADENZA_LOTTO).
				append(" = ?").append(",").append(CHECK_NR_FATT_ESTESO).

				append(" = ?").append(",").append(TEXT_DESC_RIGA_SCONTO).
				append(" = ?").append(",").append(TEXT_DESC_RIGA_OMA_CON_RIV).
				append(" = ?").append(",").append(TEXT_DESC_RIGA_OMA_SEN_RIV).
				append(" = ?").append(",").append(CMB_MOD_AGG_CAN).
				append(" = ?").append(",").append(CMB_AUTO_AGG_CAN).
				append(" = ?").append(",").append(CHECK_SEGNALA_CANALI_OBSOLETI).

				append(" = ?").append(",").append(CHECK_RIF_MATR_FATTURA_ACC).
				append(" = ?").append(",").append(CHECK_RIF_MATR_FATTURA).
				append(" = ?").append(",").append(CHECK_RIF_MATR_FATTURA_ESTERO). 
				append(" = ?").append(",").append("NATURACOM").
				append(" = ?").append(",").append(ATTIVA_NEW_XML_FE).append(" = ?").append(",").append(CHECK_CONV_EURO).
				append(" = ?").append(",").append(CHECK_ESPONI_NUM_NOSTRA_REG_LETT_INTENTO).
				append(" = ?").append(",").append(CHECK_ESPONI_RIFE_ORDINE_NO_RIGA).
				append(" = ?").append(",").append(CHECK_ESTRAZIONE_PROVINCIA_PER_CLIENTI_ESTERI).
				append(" = ?").append(",").append(CHECK_ESCLUDI_PER_CLIENTI_ESTERI_SENZA_CODICE_CANALE).
				append(" = ?").append(SettingsUtils.getFirmClause());
		// Nothing is written or fired unless the page reports itself dirty.
		if(isDirty()) { 
			try {   
				// An existing record gets an UPDATE; otherwise a new row is inserted. Both
				// statements share the binding sequence below.
				if (justHaveRecord()) {
					st = StatementFactory.newPreparedStatement(updateQuery.toString());
				} else {	
					st = StatementFactory.newPreparedStatement(insertQuery.toString()); 
				}
				int i=0;
				// False is written as N for this column but as a blank for the other S flags. Each
				// form reads back correctly, since getPreference tests this column against N and
				// the others against S.
				st.setString(++i, (boolean)updateMap.get(CHECK_ADD_REG) ? "S" : "N");
				st.setString(++i, (boolean)updateMap.get(CHECK_DESC_ART) ? "S" : " ");
				st.setString(++i, (String)updateMap.get(COMBO_ALLEGA_PA));
				st.setString(++i, (String)updateMap.get(COMBO_ALLEGA_B2B));
				st.setString(++i, (String)updateMap.get(TEXT_DESC_ALLEGATO));
				st.setString(++i, (boolean)updateMap.get(CHECK_SCONTI_PA) ? "S" : " ");
				st.setString(++i, (boolean)updateMap.get(CHECK_SCONTI_B2B) ? "S" : " ");
				st.setString(++i, (String)updateMap.get(CMB_MOD_REPCAN_B2B));
				st.setString(++i, (String)updateMap.get(TEXT_SCHEDA_CANALE)); 
				st.setInt(++i, (int)updateMap.get(TEXT_RIGA_CANALE));
				st.setString(++i, (String)updateMap.get(TEXT_SCHEDA_PEC));
				st.setInt(++i, (int)updateMap.get(TEXT_RIGA_PEC));

				st.setString(++i, (String)updateMap.get(TEXT_SCHEDA_REA));
				st.setInt(++i, (int)updateMap.get(TEXT_RIGA_REA_UFFICIO));
				st.setInt(++i, (int)updateMap.get(TEXT_RIGA_REA_NUMERO));
				st.setInt(++i, (int)updateMap.get(TEXT_RIGA_REA_CAPITALE));
				st.setInt(++i, (int)updateMap.get(TEXT_RIGA_REA_SOCIO));
				st.setInt(++i, (int)updateMap.get(TEXT_RIGA_REA_LIQUID));
				
				st.setString(++i, (String)updateMap.get(TEXT_SCHEDA_REG_FISC));
				st.setInt(++i, (int)updateMap.get(TEXT_RIGA_REG_FISC));
				
				String value;
				
				// The include/exclude mode is saved only when at least one attachment combo is
				// VEDI_CLIENTE. Otherwise NON_DEFINITO is written, whatever the buttons show.
				if ( updateMap.get(COMBO_ALLEGA_PA).equals(SettingsUtils.AllegaPDF.VEDI_CLIENTE.getValue()) ||
					 updateMap.get(COMBO_ALLEGA_B2B).equals(SettingsUtils.AllegaPDF.VEDI_CLIENTE.getValue())	) {
					value =  (String)updateMap.get(COMP_ALLEGA_INC_ESC);
				} else
					value = SettingsUtils.ModoSelezioneAllegato.NON_DEFINITO.getValue();
				st.setString(++i, value);
				st.setString(++i, (boolean)updateMap.get(CHECK_CTRL_AGG) ? "1" : " ");
				st.setString(++i, (boolean)updateMap.get(CHECK_RICH_CONF_INVIO) ? "1" : " ");
				st.setInt(++i, (int)updateMap.get(TEXT_PROGR_INVIO_PART));
				st.setString(++i, (String)updateMap.get(CMB_MOD_REP_IVA));
				st.setString(++i, (String)updateMap.get(CMB_RIF_BOLL));

				st.setString(++i, (boolean)updateMap.get(CHECK_RIF_LOTTO_FATTURA_ACC) ? "S" : " ");
				st.setString(++i, (boolean)updateMap.get(CHECK_RIF_LOTTO_FATTURA) ? "S" : " ");
				st.setString(++i, (boolean)updateMap.get(CHECK_RIF_LOTTO_FATTURA_ESTERO) ? "S" : " ");
				st.setString(++i, (boolean)updateMap.get(CHECK_RIF_DATA_SCADENZA_LOTTO) ? "S" : " ");
				st.setString(++i, (boolean)updateMap.get(CHECK_NR_FATT_ESTESO) ? "S" : " ");

				st.setString(++i, (String)updateMap.get(TEXT_DESC_RIGA_SCONTO)); 
				st.setString(++i, (String)updateMap.get(TEXT_DESC_RIGA_OMA_CON_RIV)); 
				st.setString(++i, (String)updateMap.get(TEXT_DESC_RIGA_OMA_SEN_RIV));

				st.setString(++i, (String)updateMap.get(CMB_MOD_AGG_CAN));
				st.setString(++i, (String)updateMap.get(CMB_AUTO_AGG_CAN));
				st.setString(++i, (boolean)updateMap.get(CHECK_SEGNALA_CANALI_OBSOLETI) ? "S" : " ");

				st.setString(++i, (boolean)updateMap.get(CHECK_RIF_MATR_FATTURA_ACC) ? "S" : " ");
				st.setString(++i, (boolean)updateMap.get(CHECK_RIF_MATR_FATTURA) ? "S" : " "); 
				st.setString(++i, (boolean)updateMap.get(CHECK_RIF_MATR_FATTURA_ESTERO) ? "S" : " "); 
				// setPreference puts this key only when the nature combo has a selection, and
				// performOk returns before saving when it has none.
				st.setString(++i, (String)updateMap.get("NATURACOM"));

				st.setString(++i, (boolean)updateMap.get(ATTIVA_NEW_XML_FE) ? "S" : " ");
				st.setString(++i, (boolean)updateMap.get(CHECK_CONV_EURO) ? "S" : " ");
				st.setString(++i, (boolean)updateMap.get(CHECK_ESPONI_NUM_NOSTRA_REG_LETT_INTENTO) ? "S" : " ");
				st.setString(++i, (boolean)updateMap.get(CHECK_ESPONI_RIFE_ORDINE_NO_RIGA) ? "S" : " ");
				st.setString(++i, (boolean)updateMap.get(CHECK_ESTRAZIONE_PROVINCIA_PER_CLIENTI_ESTERI) ?  "S" : " ");
				st.setString(++i, (boolean)updateMap.get(CHECK_ESCLUDI_PER_CLIENTI_ESTERI_SENZA_CODICE_CANALE) ?  "S" : " ");

				st.execute(); 
			} catch (SQLException e) {
				log.error("Errore in scrittura/aggiornamento file FTPSET55F:"+e);
				MessageDialog.openError(getShell(), Messages.impostazioniestrazione, "Errore in scrittura/aggiornamento file FTPSET55F:"+e.getMessage());
				return;
			} finally {
				StatementFactory.close(rs, st);
			}
			// The event is fired only after a successful write.
			Annotations.InvoiceExtractionChangeEvent change = new Annotations.InvoiceExtractionChangeEvent();
			evento.fire(change);
		}

	} // saveData

	@Override
	protected void performApply() {
		// Only delegates to the base page; the validation lives in performOk.
		super.performApply();
	}

	/**
	 * The eight row fields are checked in a fixed order. The first one that does not parse, for
	 * example an empty field, gets an error dialog and the focus, and the method returns false.
	 * Passing this check guarantees that the parseInt calls in setPreference succeed.
	 */
	private boolean checkRowNumbers() {
		for (Text t : new Text[] {RSCNOTCAN, RSCNOTPEC, RSCNOTREAU, RSCNOTREAN, RSCNOTREAC, RSCNOTREAS, RSCNOTREAL, RSCNOTREGFIS}) {
			try {
				Integer.parseInt(t.getText());
			} catch (NumberFormatException e) {
				MessageDialog.openError(getShell(), Messages.impostazioniestrazione, "Numero di riga non valido.");
				t.setFocus();
				return false;
			}
		}
		return true;
	}

	void progressComputationByTextFile() {
		// Only *.txt files are offered. Each non-blank line is expected to be one invoice file
		// name.
		FileDialog fd = new FileDialog(getShell(), SWT.OPEN);
		boolean askConfirmation = false;

		String  title = "Calcolo del progressivo utile";
		fd.setText("File fatture");
		fd.setFilterExtensions(new String[] { "*.txt"});
		String toFileName = fd.open();

		// A cancelled dialog gives a null or empty name, and the method returns without changing
		// anything.
		if (StringUtils.isEmpty(toFileName))
			return;

		try {
			try (BufferedReader br = Files.newBufferedReader(Paths.get(toFileName))) {
				String line = null;
				String fakeInvoince = null;
				int goodFileCount=0;
				int fakeFileCount=0;
				int fakePivaCount=0;
				int ignoredProgrCount=0;
				BigInteger maxProg = BigInteger.ZERO;
				// Trimmed so it compares equal to the 13-character prefix of each accepted line.
				String idTras = SettingsUtils.getInstance().getTransmID().trim();
				while ((line = br.readLine()) != null) {
					if (StringUtils.isEmpty(line)) continue;
					line = line.trim();
					// An accepted name has at least 23 characters after trimming, '_' at index 13
					// and '.' at index 19. That leaves the first 13 characters as the transmitter
					// prefix and indexes 14 to 18 as a five-character progressive. Only the first
					// malformed line is kept, for the final warning.
					if (line.length() < 23 || line.charAt(19) != '.' || line.charAt(13) != '_') {
						if (fakeInvoince == null) fakeInvoince = line;
						++fakeFileCount;
						System.out.println("Scarto perchè non valido :"+line);
						continue;
					}
					// A prefix mismatch is counted separately and does not count as a good file.
					if (!idTras.equals(line.substring(0, 13))) {
						System.out.println("Scarto per partita IVA errata :"+line);
						++fakePivaCount;

						continue;
					}
					// The good count is raised before the progressive is checked, so a file
					// counted as good can still have its progressive ignored.
					++goodFileCount;
					String strProgr = line.substring(14, 19);
					// BigInteger accepts lowercase digits in radix 36, so lowercase is rejected
					// here explicitly; "0000a" is skipped while "0000A" is accepted.
					if (!strProgr.equals(strProgr.toUpperCase())) {
						System.out.println("Scarto perchè ha lettere minuscole "+strProgr);
						++ignoredProgrCount;
						continue;
					}
					BigInteger prog10;
					try {
						// Base-36 decoding: "0000Z" gives 35, "00010" gives 36, and "ZZZZZ" gives
						// 36^5 - 1 = 60466175, which is above SECURITY_THRESHOLD and so triggers
						// the confirmation.
						prog10 = new BigInteger(strProgr, 36);
					} catch (Exception parseError) {
						parseError.printStackTrace();
						System.out.println("Scarto perchè ha caratteri non base 36"+strProgr);
						++ignoredProgrCount;
						continue;
					}

					// Only the largest decoded progressive is kept; duplicates and the order of
					// lines make no difference.
					if (maxProg.compareTo(prog10) < 0)
						maxProg = prog10;
					System.out.println(prog10+" : "+strProgr);
				}
				// The suggestion is one past the maximum. If no progressive was accepted, the
				// maximum stays at zero and the suggestion is 1.
				maxProg = maxProg.add(BigInteger.ONE);

				boolean confirm = true;
				StringBuilder message = new StringBuilder();
				if (goodFileCount == 0) {
					message.append(String.format("ATTENZIONE !!! Nessun file valido rilevato.%n"));
				} else {
					// Five base-36 digits are at most 60466175, so intValue holds the full value
					// here.
					if (maxProg.intValue() > SECURITY_THRESHOLD) {
						askConfirmation = true;
						message.append(String.format("Il primo progressivo utile supera la soglia di sicurezza di %,d .%nSi vuole confermare questo progressivo ?%n%n", SECURITY_THRESHOLD));
					}
					message.append(String.format("Rilevati %s file validi, il primo progressivo utile è %,d .%n", goodFileCount, maxProg));
				}
				if (fakePivaCount > 0)
					message.append(String.format("%nSono stati ignorati %S file per partita IVA incongruente.", fakePivaCount));
				if (ignoredProgrCount > 0)
					message.append(String.format("%nSono stati ignorati %S file per presenza di caratteri esclusi dalla base 36.", ignoredProgrCount));

				// Exactly one dialog is shown. With no good files it is an error. Above the
				// threshold it is a confirmation, whose answer decides whether the value is
				// applied. With no malformed names it is information. Otherwise it is a warning
				// that adds the malformed count and the first bad name.
				if (goodFileCount == 0) {
					MessageDialog.openError(getShell(), title, message.toString());
				} else if (askConfirmation) {
					confirm = MessageDialog.openConfirm(getShell(),  title, message.toString());
				} else if (fakeInvoince == null) {
					MessageDialog.openInformation(getShell(),  title, message.toString());
				} else {
					message.append(String.format("%n%nATTENZIONE !!! Rilevati %s nomi di file errati come '%s'", fakeFileCount, fakeInvoince));
					MessageDialog.openWarning(getShell(),  title, message.toString());
				}
				// confirm stays true on the information and warning paths, so the spinner is
				// updated whenever good files exist and the user did not decline. This includes
				// the case where every progressive was ignored and the suggestion is 1.
				if (confirm && goodFileCount > 0)
					PROGIPART.setSelection(maxProg.intValue());

			}
		} catch (Exception ex) {
			// Any failure, whether reading or decoding, is printed and reported in an error
			// dialog, and the spinner is left unchanged.
			System.err.format("IOException: %s%n", ex);
			MessageDialog.openError(getShell(), title, "Errore in valutazione del file:"+ex.getMessage());
		}
	}

/**
 * Cancels the whole insertion if any character falls outside '0' to '9'. Pasting "12" is accepted,
 * "1a" is rejected entirely, and an empty insertion from a deletion always passes.
 */
class LimitDigitsOnly implements VerifyListener {
	
	@Override
	public void verifyText(VerifyEvent e) {
	
		String input = e.text;
        char chars[] = new char[input.length()];
        input.getChars(0, input.length(), chars, 0);
        for (int i=0; i<input.length(); i++) {
            if (chars[i] < '0' || chars[i] > '9') {
                       e.doit = false;
                       return;
            }
        }
    }
  }

	/**
	 * Makes the content fill the scrolled composite's width. When the content is taller than the
	 * viewport, the vertical bar's width is subtracted as well as both borders. For example, a
	 * viewport 400 wide with border 1 and a 17-pixel bar lays the content out at 381. Widths below
	 * minWidth are raised to it, and the height is whatever the content needs at that width.
	 */
	static class DefaultFormControlAdapter extends ControlAdapter {
		private final int minWidth;

		DefaultFormControlAdapter(int minWidth) {
			this.minWidth = minWidth;
		}

		public void controlResized(ControlEvent e) {
			ScrolledComposite sc = (ScrolledComposite)e.widget;

			Composite content = (Composite) sc.getContent();
			Point scSize = sc.getSize();
			Point initial = content.computeSize(SWT.DEFAULT, SWT.DEFAULT);
			if (initial.y > scSize.y) {
				initial = content.computeSize(scSize.x - sc.getVerticalBar().getSize().x - sc.getBorderWidth()*2, SWT.DEFAULT);
			} else {
				initial = content.computeSize(scSize.x - sc.getBorderWidth()*2, SWT.DEFAULT);
			}
			if (initial.x < minWidth)
				initial.x = minWidth;
			content.setSize(initial);
			content.layout();

		}
	}
	
	@Override
	public boolean performOk() {
		
		if(!checkRowNumbers()) return false;
		if(NATURACOM.getSelectionIndex() == -1) {
			MessageDialog.openInformation(getShell(), Messages.impostazioniestrazione, Messages.selezionareuntiponaturaperlerighedicommento);
			NATURACOM.setFocus();
			return false;
		}
		if(!Articolo55Version.isV121ExclusiveTime()) {
			// Compares the current checkbox with the value stashed in its data by loadData.
			// Outside the exclusive-time window the user may have toggled it, and this warns them
			// of the change.
			if((boolean)ATTIVANTFE.getData() != ATTIVANTFE.getSelection()) {
				MessageDialog.openWarning(getShell(), Messages.impostazioniestrazione, Messages.attenzioneestatovariatalattivazionedeltracciato);
			}
		}
		return super.performOk();
	}
	
	
} // Preferenze
