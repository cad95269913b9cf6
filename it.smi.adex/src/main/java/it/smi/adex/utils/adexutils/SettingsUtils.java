/*
 * Loads the selected firm's and the current user's configuration and exposes it through one lazily
 * created shared instance. Construction and refreshSettings fire an ExistArt55Event. Depending on
 * its answer they take proxy values from a properties file, or the firm's whole FTPSET55F row,
 * into an AdexSettings object. They then copy the user's switches from FTPAAB55F into an
 * AdexAuthirization object, gated by the modules of the connection profile. Most instance getters
 * forward to those two objects, picking a per-OS path or decrypting a stored password. Static
 * members keep process-wide state: the selected firm used by every firm filter, cached
 * command-line switches, and lazily read flags and dates.
 */
package it.smi.adex.utils.adexutils;

import it.smi.adex.utils.Annotations;
import it.smi.adex.utils.LoginDocumentManagement;
import it.smi.adex.utils.PerspectiveNameEnum;
import it.smi.adex.utils.StringUtils;
import it.smi.adex.utils.UIUtils;
import it.smi.palmax.connection.ConnectionFactory;
import it.smi.palmax.connection.interfaces.IConnection;
import it.smi.palmax.crypt.symmetric.aes.Aes;
import it.smi.palmax.event.EventManager;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.math.BigDecimal;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Paths;
import java.sql.Blob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Properties;

import javax.event.Event;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.PlatformUI;

public class SettingsUtils {
	/**
	 * File name resolved against the application's install location by readProxyProperties. It is
	 * read only when the ExistArt55Event fired by refreshSettings reports false.
	 */
	private static final String PROXY_PROPERTIES = "proxy.properties";
	private static final Logger log = Logger.getLogger(SettingsUtils.class);

	private static final String PROSPETTO_CONTABILE = "ProspettoContabile";
	private static final String REPORT_CRISI_D_IMPRESA = "ReportCrisiDImpresa";

	/**
	 * Column names of FTPAAB55F, where refreshSettings treats a value equal to BigDecimal.ONE as
	 * enabled. Several of these names are also written out as literals in that method, so changing
	 * a constant here does not move every read.
	 */
	public static final String ART55 = "ABART55";
	public static final String PRIVATI = "ABPRIV";
	public static final String LETTINTENT = "ABLETTINT";
	public static final String CERTUNI = "ABCERTUNI";
	public static final String PEPPOL = "ABPEPPOL";
	public static final String MOD770 = "AB770";
	public static final String COMDATFAT = "ABCOMDTFT";
	public static final String INVIOIVA = "ABINVIVA";
	public static final String ART55_CANTIERI = "ABART55C";
	public static final String PRIVATI_CANTIERI = "ABPRIVC";
	public static final String FATTURAZIONE_PASSIVA = "FATELEPASS";
	public static final String SELFBILLING = "ABSELFBILL";
	public static final String LIQIVAGB = "ABLIQIVAUK";
	public static final String CRISI_IMPRESA = "ABCRDI";
	public static final String LIQIVAIT = "ABLIQIVAIT";
	public static final String MOD347 = "ABMOD347";
	public static final String INFAT = "ABINFAT";
	public static final String FATTURAZIONE_PASSIVA_NOT_XC = "ABFPASSNXC";
	public static final String FATTURAZIONE_PASSIVA_SAP = "FPESAP";

	/**
	 * Column names of FTPSET55F read by refreshSettings and written by saveSetting and
	 * writeFTPSET. Each name must match an existing column. A missing column makes the ResultSet
	 * getter throw SQLException, which stops the load at that point.
	 */
	public static final String FIRM = "CDDITTA";
	public static final String SERVICE_PROVIDER_PA = "SERVTRAPA";
	public static final String SERVICE_USER = "SETUSER";
	public static final String SERVICE_PASSWORD = "SETPWDB";
	public static final String NOIX_CHECK = "NOIXCHK";
	public static final String NOIX_WINPATH = "WINPATH";
	public static final String NOIX_LINUXPATH = "LINPATH";
	public static final String NOIX_OSXPATH = "OSXPATH";
	public static final String SERVICE_USERR = "SETUSER";
	public static final String SERVICE_PASSWORDR = "SETPWDB";
	public static final String NOIX_CHECKR = "NOIXCHKR";
	public static final String NOIX_WINPATHR = "WINPATHR";
	public static final String NOIX_LINUXPATHR = "LINPATHR";
	public static final String NOIX_OSXPATHR = "OSXPATHR";
	public static final String CHECK_ALLEGA_PA = "ALLFATPA";
	public static final String CHECK_ALLEGA_B2B = "ALLFATB2B";
	public static final String ALLEGA_PER_INC_ESCL = "ALLCLIINES";

	public static final String SERVICE_PROVIDER_PR = "SERVTRAPR";

	public static final String SERVICE_PROVIDER_PEPPOL = "SERVTRAPEP";
	public static final String SERVICE_USERP = "SETUSERP";
	public static final String SERVICE_PEPPOL_ID = "PEPPOLID";
	public static final String SERVICE_PASSWORDP = "SETPWDBP";
	public static final String NOIX_CHECKP = "NOIXCHKP";
	public static final String NOIX_WINPATHP = "WINPATHP";
	public static final String NOIX_LINUXPATHP = "LINPATHP";
	public static final String NOIX_OSXPATHP = "OSXPATHP";
	public static final String LI_WINPATH = "LIWPATH";
	public static final String LI_LINUXPATH = "LILPATH";
	public static final String LI_OSXPATH = "LIOPATH";

	public static final String SERVICE_USERF = "SETUSERF";
	public static final String SERVICE_PASSWORDF = "SETPWDBF";
	public static final String NOIX_CHECKF = "NOIXCHKF";
	public static final String NOIX_WINPATHF = "WINPATHF";
	public static final String NOIX_LINUXPATHF = "LINPATHF";
	public static final String NOIX_OSXPATHF = "OSXPATHF";

	/**
	 * These six names are both keys in the proxy properties file and FTPSET55F columns, so
	 * refreshSettings and writeFTPSET can move proxy values between the two stores with the same
	 * identifiers.
	 */
	public static final String PROXY_HOST = "PRXHOST";
	public static final String PROXY_PORT = "PRXPORT";
	public static final String PROXY_LOGIN = "PRXLOGIN";
	public static final String PROXY_USER = "PRXUSER";
	public static final String PROXY_PASSWORD = "PRXPWD";
	public static final String PROXY_NTLM = "PRXNTLM";

	public static final String IDPAETRA = "IDPAETRA";
	public static final String IDCODTRA = "IDCODTRA";
	public static final String IDPACDF = "IDPACDF";
	public static final String IDTRCDF = "IDTRCDF";
	public static final String IDFISSOS = "IDFISSOS";
	public static final String CDCACDF = "CDCACDF";
	public static final String CHECKABILCARICA = "CHECKABILCARICA";
	public static final String BOLLETTARIO_PEPPOL = "DFTBOLP";
	public static final String LISTA_ESCLUSIONE_BOLLETTARI_PEPPOL = "EXCBOLP";

	public static final String PROG_PERSF1 = "PRGPERSF1";
	public static final String PROG_PERSF2 = "PRGPERSF2";

	public static final String NOIX_WINPATHS = "WINPATHS";
	public static final String NOIX_LINUXPATHS = "LINPATHS";
	public static final String NOIX_OSXPATHS = "OSXPATHS";
	public static final String PROG_PERSS1 = "PRGPERSS1";
	public static final String PROG_PERSS2 = "PRGPERSS2";
	private static final String PartitaIVASanMarcoInformatica = "IT01712150240";

	public static final String CHECK_NUM_DOC = "CHKNUMDOC"; 
	public static final String CHECK_TIP_DOC = "CHKTIPDOC"; 

	public static final String CHECK_NUM_DOC_EST = "CHKNUMDOCEST";
	public static final String CHECK_COM_SEM = "CHKCOMSEM";
	public static final String ATTIVA_NEW_XML_CDF = "ATTIVACDF";

	public static final String MOD_REP_CANALE_B2B = "MODREPCAN";
	public static final String SCHEDA_NOT_REP_CANALE_B2B = "SCNOTCAN";
	public static final String RIGA_SCHEDA_NOT_REP_CANALE_B2B = "RSCNOTCAN";
	public static final String SCHEDA_NOT_REP_PEC_B2B = "SCNOTPEC";
	public static final String RIGA_SCHEDA_NOT_REP_PEC_B2B = "RSCNOTPEC";
	public static final String MOD_AGGIORN_CANALE_B2B = "MODAGGCAN";
	public static final String AUTO_AGGIORN_CANALE_B2B = "AUTOAGGCAN";
	public static final String SEGNALA_CANALI_OBSOLETI = "OBSOLCAN";
	public static final String SCHEDA_NOT_REP_REGIME_FISC_SB = "SCNOTREGF";
	public static final String RIGA_SCHEDA_NOT_REP_REGIME_FISC_SB = "RSCNOTREGF";

	public static final String DATA_AVVIO_B2B = "DATAINB2B";
	private static final String DATA_AVVIO_FE = "20140606";
	public static final String  DATA_AVVIO_B2B_UFFICIALE = "20190101";

	public static final String CHECK_FATTURE_ESTERE = "FLGESTFTE";
	public static final String DATA_AVVIO_FATTURE_ESTERE = "DTESTFTE";
	public static final String DATA_AVVIO_FATTURE_ESTERE_UFFICIALE = "20220101";
	public static final String MESI_SYNC_FTE = "NRMESIL";

	public static final String CONTROLLI_SDI_AGGIUNTIVI = "CTRLAGGXML";
	public static final String CONFERMA_INVIO_FATTURE = "RICCONFI";	
	public static final String PROGRESSIVO_INVIO_PARTENZA = "PROGIPART";
	public static final String MODALITA_VAL_CD_IVA_RIGHE_A_QTA = "CIVAQTA";

	public static final String RIFERIMENTO_BOLLETTARIO = "RFCDBOLL";

	public static final String NATURA_PER_COMMENTI = "NATURACOM";

	public static final String ATTIVA_NEW_XML_FE = "ATTIVANTFE";

	public static final String MOD770_PROG_PERS = "M770CUSPGM";
	public static final String MOD770_CALL_AFT = "M770CALLB";
	public static final String MOD770_CALL_BEF = "M770CALLA";

	public static final String LICENSE_VERSION = "1.0.0";

	public static final String WINPATHFEP = "WINPATHFEP";
	public static final String LINPATHFEP = "LINPATHFEP";
	public static final String OSXPATHFEP = "OSXPATHFEP";

	public static final String WINPATHDFEP = "WPATHDFEP";
	public static final String LINPATHDFEP = "LPATHDFEP";
	public static final String OSXPATHDFEP = "OPATHDFEP";

	public static final String DATA_ATTIVA = "DTFTPE";

	public static final String XCPDF = "XCPDFFPE";
	public static final String DOCPDF = "DOCPDFFPE";
	public static final String SMB_VR = "SMBVRFPE";
	public static final String DATA_PDF_ATTIVA = "DOCDTFPE";
	public static final String DOC_SS = "DOCSSFPE";
	public static final String DOC_UTENTE = "UTENDOC";
	public static final String DOC_DATAORA = "DATORADOC";

	public static final String ALLPDFS = "ALLPDFS";
	public static final String ALLPDFM = "ALLPDFM";
	public static final String ALLPDFD = "ALLPDFD";
	public static final String DTCONTV8 = "DTCONTV8";
	public static final String RICCODF = "RICCODF";

	public static final String CNVUPPRCCD = "CNVUPPRCCD";

	public static final String CLMFLTFPE = "CLMFLTFPE";

	public static final String VLFLTFPE = "VLFLTFPE";

	public static final String USERCUSTOM = "USERCUSTOM";
	public static final String SRVCUSTOM = "SRVCUSTOM";
	public static final String DIRCUSTOM = "DIRCUSTOM";

	public static final String DTULARFPE = "DTULARFPE";
	public static final String DTARICFPE = "DTARICFPE";
	public static final String DTULARFTE = "DTULARFTE";
	public static final String DTARICFTE = "DTARICFTE";
	public static final String DTULARCDF = "DTULARCDF";
	public static final String DTARICCDF = "DTARICCDF";

	public static final String GB_WINPATH = "WINPATHUK";
	public static final String GB_LINUXPATH = "LINPATHUK";
	public static final String GB_OSXPATH = "OSXPATHUK";
	public static final String GB_BATPATH = "BATPATHUK";

	public static final String WINPATH_347 = "WIN347";
	public static final String LINUXPATH_347 = "LIN347";
	public static final String OSXPATH_347 = "OSX347";
	
	private static final String DATA_FISSA_AVVIO_INFAT = "20210101";
	public static final String DATA_ATTIVAZIONE_INFAT = "DTATINFAT";
	public static final String REGIME_FISCALE_INFAT = "RFINFAT";
	public static final String PEC_INFAT = "CDPECINFAT";
	public static final String CODICE_UFFICIO_CANALE_INFAT = "CDCANINFAT";
	public static final String WINPATHINF = "WINPATHINF";
	public static final String LINPATHINF = "LINPATHINF";
	public static final String OSXPATHINF = "OSXPATHINF";
	public static final String COLONNA_DA_FILTRARE_INFAT = "CLMFLTINF";
	
	public static final String IT_WINPATH = "WINPATHIT";
	public static final String IT_LINUXPATH = "LINPATHIT";
	public static final String IT_OSXPATH = "OSXPATHIT";
	public static final String IT_BATPATH = "BATPATHIT";
	public static final String IT_PROG_PER = "PRGPERLQI";
	public static final String IT_CLIAUTO = "CLIAUTOIT";
	public static final String IT_FORAUTO = "FORAUTOIT";
	public static final String IT_CODTRA = "CODTRAIT";
	public static final String IT_IDTRA = "IDTRAIT";
	public static final String IT_EXCEL = "CREAXLSX";

	public static final String INCLUDE_ROWS_RECEIPT = "INCRGSCON";
	public static final String INCLUDE_ROW_OF_ACCOUNTING_OF_RECEIPTS = "INCRGCSCON";

	public static final String TABLE_GET_IBAN_F24 = "TBIBANF24";
	public static final String FLAG_CHECK_SIGNATORY_F24 = "VERSFIRF24";
	public static final String WIN_PATH_F24 = "WINPATHF24";
	public static final String LIN_PATH_F24 = "LINPATHF24";
	public static final String OSX_PATH_F24 = "OSXPATHF24";

	public static final String ATTIVAZIONE_ANALITICA = "ATTANAL";	

	public static final String CR_ANALISICE = "ANLCE";
	public static final String CR_TIPORICLCE = "TPRCCE";	
	public static final String CR_TPDATOCCE = "TPDTCE";
	public static final String CR_ANALISISP = "ANLSP";
	public static final String CR_TIPORICLSP = "TPRCSP";
	public static final String CR_TPDATOCSP = "TPDTSP"; 	
	public static final String CR_SETTORE = "SETTAZN";
	public static final String CR_PATNETTO = "PATNETTO";
	public static final String CR_ANALISIFOR = "ANLCLIFOR";
	public static final String CR_FLAINDCAL = "FLAINDCAL";
	public static final String CR_SUB_E_PARASUB = "SUBPARASUB";
	public static final String CR_TIPO_SOCIETA = "TPSOCIETA";
	
	public static final String CR_SCDSCR = "SCDSCR";	
	public static final String CR_SCHEMAFIN = "CDRCDSCR";
	public static final String CR_ANALISIDSCR = "ANLDSCR";

	public static final String SB_WINPATH = "SBWPATH";
	public static final String SB_LINUXPATH = "SBLPATH";
	public static final String SB_OSXPATH = "SBOPATH";

	public static final String RIF_LOTTO_FATTURA_ACC = "RIFLOFA";
	public static final String RIF_LOTTO_FATTURA = "RIFLOFT";
	public static final String RIF_LOTTO_FATTURA_ESTERO = "RIFLOFE";
	public static final String RIF_DATA_SCADENZA_LOTTO = "DTSCLOT";
	public static final String RIF_MATR_FATTURA_ACC = "RIFMTFA";
	public static final String RIF_MATR_FATTURA = "RIFMTFT";
	public static final String RIF_MATR_FATTURA_ESTERO = "RIFMTFE";
	
	public static final String ESPONI_NUM_NOSTRA_REG_LETT_INTENTO = "STNUMREGLI"; 
	public static final String  ESPONI_RIFE_ORDINE_NO_RIGA = "RIFORDNORI";
	public static final String ESTRAZIONE_PROVINCIA_PER_CLIENTI_ESTERI = "FLESTRPVCE";
	public static final String ESCLUDI_PER_CLIENTI_ESTERI_SENZA_CODICE_CANALE = "ESCLCENOCC";
	public static final String NOTICE_CODE_TO_EXEMPTION_CODE = "SCNOTCDESE";
	public static final String NOTICE_ROW_TO_EXEMPTION_CODE = "RGNOTCDESE";
	public static final String NOTICE_ROW_PARTICULAR_CASES = "RGNOTCSPRT";
	
	/**
	 * refreshSettings fires this with a fresh ExistArt55Event and then reads getExistArt55 from
	 * that same object. The answer decides between the proxy file and the FTPSET55F row.
	 */
	private final Event<Annotations.ExistArt55Event> evento = new Event<>(new Class[]{Annotations.ExistArt55.class});
	/**
	 * Per-firm values filled by refreshSettings. The instance getters read from here, while
	 * saveAutoChannelUpdate and the archive-date setters write into it directly without touching
	 * the database.
	 */
	private final AdexSettings settings;
	/**
	 * Per-user feature switches, rewritten only when the FTPAAB55F query finds a row. With no row,
	 * the values from the previous refresh stay.
	 */
	private final AdexAuthirization authorization;
	/**
	 * Null means not yet computed. isCantieriActive(true) recomputes the first; clearToDocumental
	 * drops the other two so the next call rebuilds them.
	 */
	private static Boolean isCantieriActive;
	private static Boolean isDocumentale82Active;
	private static LoginDocumentManagement loginDocumentManagement;
	/**
	 * Derived from the application arguments on first use and never recomputed afterwards.
	 * libreriaCorrente is not derived; it changes only through setLibreriaCorrente.
	 */
	private static Boolean soloLaLibreriaCorrente  = null;
	private static String  libreriaCorrente =  null;
	private static Boolean isForcedToday = null;
	private static BigDecimal forcedToday = null;

	/**
	 * Null until first asked; a value given to setCheckSQL takes the place of whatever the
	 * -DBRepair switch would give.
	 */
	private static Boolean isCheckSQLActive = null;
	private static boolean forcedClose;
	/**
	 * Firm code used by every firm filter in this class. It starts empty, so queries run before
	 * setSelectedFirm match rows whose CDDITTA is empty.
	 */
	private static String firm = "";
	/**
	 * Cached application arguments for checkArgs only; onlyCurrentLibrary and getForcedToday build
	 * their own local list instead of using this field.
	 */
	private static java.util.List<String> argList; 
	private static AdexProxyData installProxyData;
	private static boolean openProxySettings = false;
	private static IPreferenceStore prefStore;
	/**
	 * Cached by the two static activation-date getters. A query that finds no row leaves the field
	 * null, so the next call queries again.
	 */
	private static BigDecimal activationDate;
	private static BigDecimal activationPdfDate;
	private static String partitaIva;

	/**
	 * The first call triggers creation of the holder's instance. That runs refreshSettings, so the
	 * database is queried before this returns.
	 */
	public static SettingsUtils getInstance() {
		return SingletonHolder.INSTANCE;
	}

	/**
	 * Builds both holders and loads them, and only then registers with EventManager. This object
	 * is therefore not yet registered while its own first refreshSettings fires the event.
	 */
	public SettingsUtils() {
		this.settings = new AdexSettings();
		this.authorization = new AdexAuthirization();
		refreshSettings();
		EventManager.registerObserver(this);
	}

	@Override
	protected void finalize() throws Throwable {
		EventManager.removeObserver(this);
		super.finalize();
	}

	/**
	 * Like the other is...Enabled methods below, returns the value stored by the last
	 * refreshSettings. Switches that refreshSettings combines with moduleExists are already false
	 * when the module is not present in the profile.
	 */
	public boolean isArt55Enabled() {
		return this.authorization.isArt55Enabled();
	}

	public boolean isPrivatiEnabled() {
		return this.authorization.isPrivatiEnabled();
	}

	public boolean isArt55CantieriEnabled() {
		return this.authorization.isArt55CantieriEnabled();
	}

	public boolean isPrivatiCantieriEnabled() {
		return this.authorization.isPrivatiCantieriEnabled();
	}

	public boolean isLettIntentEnabled() {
		return this.authorization.isLettIntentEnabled();
	}

	public boolean isCertUniEnabled() {
		return this.authorization.isCertUniEnabled();
	}
	
	public boolean isPEPPOLEnabled() {
		return this.authorization.isPEPPOLEnabled();
	}

	public boolean isMod770Enabled() {
		return this.authorization.isMod770Enabled();
	}

	public boolean isComDatiFatEnabled() {
		return this.authorization.isComDatiFatEnabled();
	}
	
	public boolean isImmediateVatEnabled() {
		return this.authorization.isImmediateVatEnabled();
	}

	public boolean isVatDeclarationGbEnabled() {
		return authorization.isVatDeclarationGbEnabled();
	}

	public boolean isEnterpriseCrisisEnabled() {
		return authorization.isEnterpriseCrisisEnabled();
	}
	
	public boolean isVatDeclarationItEnabled() {
		return authorization.isVatDeclarationItEnabled();
	}

	public boolean isMod347Enabled() {
		return this.authorization.isMod347Enabled();
	}	
	
	public boolean isSelfBillingEnabled() {
		return this.authorization.isSelfBillingEnabled();
	}
	
	public boolean isReverseInvoicesIntegrationEnabled() {
		return this.authorization.isReverseInvoicesIntegrationEnabled();
	}

	public boolean isReceivedInovicesWithoutXCEnabled() {
		return this.authorization.isReceivedInovicesWithoutXCEnabled();
	}
	
	public boolean isFatElePassSAPEnabled() {
		return this.authorization.isFatElePassSAPEnabled();
	}

	/**
	 * Returns the value loaded from the IDTRCDF column, not from IDCODTRA, which feeds
	 * getTransmCode instead.
	 */
	public String getIdFiscale() {
		return this.settings.getTransmissionCode();
	}
	
	public String getTransmissionCodeSost() {
		return this.settings.getTransmissionCodeSost();
	}
	
	public String getChargeCode() {
		return this.settings.getChargeCode();
	}

	public String getUserIX() {
		return this.settings.getUserIX();
	}

	/**
	 * Settings keep the bytes of the SETPWDB blob as read; this decrypts them on every call and
	 * trims surrounding whitespace. Null when the blob was null or no row has been loaded.
	 */
	public String getPasswordIX() {
		if(this.settings.getPasswordIX() != null)
			return new String(Aes.decrypt(this.settings.getPasswordIX())).trim();
		return null;
	}

	/**
	 * True when NOIXCHK held exactly "0" on the last load. Any other value switched the
	 * generate-only-XML setting on and makes this false.
	 */
	private boolean useFatturaServicePA() {
		return !this.settings.isGenerateOnlyXml();
	}

	/**
	 * Chooses by OS first, then by perspective: FTEPA gives the PA path, FTE the private-customer
	 * path and INFAT the reverse-invoice path. Any other perspective breaks out to the final null,
	 * as does an Other OS. Example: on Linux with FTE it returns the value loaded from LINPATHR.
	 */
	public String getNoIxServiceDirectoryPath(PerspectiveNameEnum perspectiveName) {
		switch (OsCheck.getOperatingSystemType()) {
		case Windows: {
			switch (perspectiveName) {
			case FTEPA: {
				return this.settings.getWindowsPath();
			}
			case FTE: {
				return this.settings.getWindowsPathPrivati();
			}
			case INFAT:{
				return this.settings.getWindowsPathReverseInvoicesIntegration(); 
			}
			}

			break;
		}
		case MacOS: {
			switch (perspectiveName) {
			case FTEPA: {
				return this.settings.getOsxPath();
			}
			case FTE: {
				return this.settings.getOsxPathPrivati();
			}
			case INFAT: {
				return this.settings.getOsxPathReverseInvoicesIntegration(); 
			}
			}

			break;
		}
		case Linux: {
			switch (perspectiveName) {
			case FTEPA: {
				return this.settings.getLinuxPath();
			}
			case FTE: {
				return this.settings.getLinuxPathPrivati();
			}
			case INFAT: {
				return this.settings.getLinuxPathReverseInvoicesIntegration(); 
			}
			}break;
		}
		case Other: {
			return null;
		}
		}

		return null;
	}

	/**
	 * True when NOIXCHKR held exactly "0". Also used by useFatturaService(true) and by the two
	 * generic web-service checks.
	 */
	public boolean useFatturaServicePrivati() {
		return !this.settings.isGenerateOnlyXmlPrivati();
	}

	/**
	 * Same paths as getNoIxServiceDirectoryPath with FTE, without the perspective step; null for
	 * an Other OS.
	 */
	public String getNoIxServiceDirectoryPathPrivati() {
		switch (OsCheck.getOperatingSystemType()) {
		case Windows: {
			return this.settings.getWindowsPathPrivati();
		}
		case MacOS: {
			return this.settings.getOsxPathPrivati();
		}
		case Linux: {
			return this.settings.getLinuxPathPrivati();
		}
		case Other: {
			return null;
		}
		}
		return null;
	}

	public String getUserIXPEPPOL() {
		return this.settings.getUserIXPEPPOL();
	}

	/**
	 * Uses the PEPPOLID column when it is not empty. Otherwise it falls back to the static
	 * partitaIva from setPartitaIva, and to an empty string while that is still null.
	 */
	public String getPEPPOLFirmId() {
		if(StringUtils.isEmpty(this.settings.getPeppolFirmId()))
			return Objects.toString(partitaIva, "");
		else 
			return this.settings.getPeppolFirmId();
	}

	public String getPasswordIXPEPPOL() {
		if(this.settings.getPasswordIXPEPPOL() != null)
			return new String(Aes.decrypt(this.settings.getPasswordIXPEPPOL())).trim();
		return null;
	}

	public boolean useIXServicePEPPOL() {
		return !this.settings.isGenerateOnlyXmlPEPPOL();
	}

	public String getNoIxServiceDirectoryPathPEPPOL() {
		switch (OsCheck.getOperatingSystemType()) {
		case Windows: {
			return this.settings.getWindowsPathPEPPOL();
		}
		case MacOS: {
			return this.settings.getOsxPathPEPPOL();
		}
		case Linux: {
			return this.settings.getLinuxPathPEPPOL();
		}
		case Other: {
			return null;
		}
		}
		return null;
	}

	public String getBollettarioPEPPOL() {
		return this.settings.getBollettarioPEPPOL();
	}

	/**
	 * Appends a fixed subfolder to the OS-specific base loaded from LIWPATH, LILPATH or LIOPATH.
	 * Example: a Linux base of /data gives /data/LettereIntento. getSingleCertDirectoryPath and
	 * getMod770DirectoryPath use the same base with their own subfolder.
	 */
	public String getLettIntDirectoryPath() {
		switch (OsCheck.getOperatingSystemType()) {
		case Windows: {
			return this.settings.getLIWindowsPath() + File.separator + "LettereIntento";
		}
		case MacOS: {
			return this.settings.getLIOsxPath() + File.separator + "LettereIntento";
		}
		case Linux: {
			return this.settings.getLILinuxPath() + File.separator + "LettereIntento";
		}
		case Other: {
			return null;
		}
		}
		return null;
	}

	public String getSingleCertDirectoryPath() {
		switch (OsCheck.getOperatingSystemType()) {
		case Windows: {
			return this.settings.getLIWindowsPath() + File.separator + "CertificazioneUnica";
		}
		case MacOS: {
			return this.settings.getLIOsxPath() + File.separator + "CertificazioneUnica";
		}
		case Linux: {
			return this.settings.getLILinuxPath() + File.separator + "CertificazioneUnica";
		}
		case Other: {
			return null;
		}
		}
		return null;
	}

	public String getMod770DirectoryPath() {
		switch (OsCheck.getOperatingSystemType()) {
		case Windows: {
			return this.settings.getLIWindowsPath() + File.separator + "770";
		}
		case MacOS: {
			return this.settings.getLIOsxPath() + File.separator + "770";
		}
		case Linux: {
			return this.settings.getLILinuxPath() + File.separator + "770";
		}
		case Other: {
			return null;
		}
		}
		return null;
	}

	public String getProxyHost() {
		return this.settings.getProxyHost();
	}

	public String getProxyDoor() {
		return this.settings.getProxyDoor();
	}

	public boolean neededProxyLogin() {
		return this.settings.isProxyLog();
	}

	public String getProxyUser() {
		return this.settings.getProxyUser();
	}

	/**
	 * Both load paths leave encrypted bytes in settings: the properties path encrypts the plain
	 * text, while the database path copies the blob unchanged. This decrypts and trims them.
	 */
	public String getProxyPwd() {
		if(this.settings.getProxyPwd() != null) 
			return new String(Aes.decrypt(this.settings.getProxyPwd())).trim();
		return null;
	}

	public boolean isProxyNtlm() {
		return this.settings.isProxyNtlm();
	}

	public String getNationId() {
		return this.settings.getNationId();
	}

	public String getTransmCode() {
		return this.settings.getTransmCode();
	}

	/**
	 * Returns the user loaded from SETUSERF; isDoubleProvider checks it alongside getUserIX.
	 */
	public String getUserXc() {
		return this.settings.getUserIXComDatiFat();
	}

	public String getPasswordXc() {
		if(this.settings.getPasswordIXComDatiFat() != null)
			return new String(Aes.decrypt(this.settings.getPasswordIXComDatiFat())).trim();
		return null;
	}

	public boolean useIXServiceComDatiFat() {
		return !this.settings.isGenerateOnlyXmlComDatiFat();
	}

	/**
	 * Like the other per-OS getters, picks one of three stored paths through OsCheck and returns
	 * null for Other; the values were already trimmed when loaded.
	 */
	public String getNoIxServiceDirectoryPathComDatiFat() {
		switch (OsCheck.getOperatingSystemType()) {
		case Windows: {
			return this.settings.getWindowsPathComDatiFat();
		}
		case MacOS: {
			return this.settings.getOsxPathComDatiFat();
		}
		case Linux: {
			return this.settings.getLinuxPathComDatiFat();
		}
		case Other: {
			return null;
		}
		}
		return null;
	}

	public String getProg1ComDatiFat() {
		return this.settings.getProg1ComDatiFat();
	}

	public String getProg2ComDatiFat() {
		return this.settings.getProg2ComDatiFat();
	}	

	public String getBatPath() {
		return this.settings.getBatPathVatDeclarationGB();
	}

	public String getDirectoryPathVatDeclarationGB() {
		switch (OsCheck.getOperatingSystemType()) {
		case Windows: {
			return this.settings.getWindowsPathVatDeclarationGB();
		}
		case MacOS: {
			return this.settings.getOsxPathVatDeclarationGB();
		}
		case Linux: {
			return this.settings.getLinuxPathVatDeclarationGB();
		}
		case Other: {
			return null;
		}
		}
		return null;
	}
	
	public String getDirectoryPathMod347() {
		switch (OsCheck.getOperatingSystemType()) {
		case Windows: {
			return this.settings.getWindowsPathMod347();
		}
		case MacOS: {
			return this.settings.getOsxPathMod347();
		}
		case Linux: {
			return this.settings.getLinuxPathMod347();
		}
		case Other: {
			return null;
		}
		}
		return null;
	}

	public String getBatPathITVatDeclaration() {
		return this.settings.getBatPathITVatDeclaration();
	}

	public String getDirectoryPathITVatDeclaration() {
		switch (OsCheck.getOperatingSystemType()) {
		case Windows: {
			return this.settings.getWindowsPathITVatDeclaration();
		}
		case MacOS: {
			return this.settings.getOsxPathITVatDeclaration();
		}
		case Linux: {
			return this.settings.getLinuxPathITVatDeclaration();
		}
		case Other: {
			return null;
		}
		}
		return null;
	}

	public String getPersonalizedProgramITVatDeclaration() {
		return this.settings.getPersonalizedProgramITVatDeclaration();
	}
	
	public String getCliAutoITVatDeclaration() {
		return this.settings.getCliAutoITVatDeclaration();
	}

	public String getForAutoITVatDeclaration() {
		return this.settings.getForAutoITVatDeclaration();
	}

	public String getCodiceISOTrasmittenteITVatDeclaration() {
		return this.settings.getCodiceISOTrasmittenteITVatDeclaration();
	}

	public String getIdentificativoTrasmittenteITVatDeclaration() {
		return this.settings.getIdentificativoTrasmittenteITVatDeclaration();
	}
	
	public String getNoIxServiceDirectoryPathSpain() {
		switch (OsCheck.getOperatingSystemType()) {
		case Windows: {
			return this.settings.getWindowsPathSpain();
		}
		case MacOS: {
			return this.settings.getOsxPathSpain();
		}
		case Linux: {
			return this.settings.getLinuxPathSpain();
		}
		case Other: {
			return null;
		}
		}
		return null;
	}
	
	public boolean isFatElePassEnabled() {
		return this.authorization.isFatElePassEnabled();
	}

	public String getDirectorySourcePathReceivedInvoices() {
		switch (OsCheck.getOperatingSystemType()) {
		case Windows: {
			return this.settings.getWindowsSourcePathReceivedInvoices();
		}
		case MacOS: {
			return this.settings.getOsxSourcePathReceivedInvoices();
		}
		case Linux: {
			return this.settings.getLinuxSourcePathReceivedInvoices();
		}
		case Other: {
			return null;
		}
		}
		return null;
	}
	
	public String getDirectoryDestPathReceivedInvoices() {
		switch (OsCheck.getOperatingSystemType()) {
		case Windows: {
			return this.settings.getWindowsDestPathReceivedInvoices();
		}
		case MacOS: {
			return this.settings.getOsxDestPathReceivedInvoices();
		}
		case Linux: {
			return this.settings.getLinuxDestPathReceivedInvoices();
		}
		case Other: {
			return null;
		}
		}
		return null;
	}
	
	/**
	 * Queries DTFTPE once and caches it statically. retrieveActivationDate already logs SQL errors
	 * and returns null, and a null result is not cached, so the query repeats. Nothing in this
	 * class clears the cache, so a later setSelectedFirm does not change a value already cached.
	 */
	public static BigDecimal getActivationDateFatElePass() {
		if(activationDate == null)
			try {
				activationDate = retrieveActivationDate();
			} catch (Exception e) {
				e.printStackTrace();
			}
		
		return activationDate;
	}
	
	/**
	 * Same caching for DOCDTFPE. Only an exception that escapes retrieveActivationPdfDate reaches
	 * this catch, which logs at debug level.
	 */
	public static BigDecimal getActivationPdfDateFatElePass() {
		if(activationPdfDate == null) {
			try {
				activationPdfDate = retrieveActivationPdfDate();
			} catch (Exception e) {
				log.debug("Errore nel reperimento data attivazione documentale dalle preferenze :" + e);
			}
		}
		return activationPdfDate;
	}

	public boolean isPdfXc() {
		return settings.isPdfXc();
	}

	public boolean isAllegatoPdfS() {
		return settings.isAllegatoPdfS();
	}

	public boolean isAllegatoPdfM() {
		return settings.isAllegatoPdfM();
	}

	public boolean isAllegatoPdfD() {
		return settings.isAllegatoPdfD();
	}

	public boolean isPdfDocumentale() {
		return settings.isPdfDocumentale();
	}

	public String getSmbProtocolVersion() {
		return settings.getSmbProtocolVersion();
	}

	public boolean getDateEstrazione() {
		return settings.getDateEstrazione();
	}
	
	public String getOverwriteDocument() {
		return settings.getOverwriteDocuments();
	}
	
	public String getAnalisiCe() {
		return settings.getAnalisiCe();
	}

	public String getTipoRiclassificatoCe() {
		return settings.getTipoRiclassificatoCe();
	}

	public String getTipoDatoCorrenteCe() {
		return settings.getTipoDatoCorrenteCe();
	}

	public String getAnalisiSp() {
		return settings.getAnalisiSp();
	}

	public String getTipoRiclassificatoSp() {
		return settings.getTipoRiclassificatoSp();
	}

	public String getTipoDatoCorrenteSp() {
		return settings.getTipoDatoCorrenteSp();
	}

	public String getSettore() {
		return settings.getSettore();
	}	

	public BigDecimal getPatNetto() {
		return settings.getPatNetto();
	}

	public String getAnalisiFornitori() {
		return settings.getAnalisiFornitori();
	}
	
	public boolean getSubAndParasubPresence() {
		return settings.getSubAndParasubPresence();
	}
	
	public String getTypeOfCompany() {
		return settings.getTypeOfCompany();
	}
	
	public boolean getFlagIndexAndCalc() {
		return settings.getFlagIndexAndCalc();
	}
	
	public String getSchemaCalcoloDscr() {
		return settings.getSchemaCalcoloDscr();
	}

	public String getNomeSchema() {
		return settings.getNomeSchema();
	}
	
	public String getAnalisiDscr() {
		return settings.getAnalisiDscr();
	}

	/**
	 * The firm filter comes from getFirmClause, which embeds the firm code as a quoted literal.
	 * The outer catch covers creating and closing the statement; the inner one covers the query
	 * and reading the row.
	 */
	private static BigDecimal retrieveActivationDate() {
		BigDecimal activationDate = null;
		// The date comes from the selected firm's FTPSET55F row. SQL errors are logged and give null.
		final String sql = "SELECT DTFTPE FROM " + SqlLibrary.getInstance().getFileLibraryName("FTPSET55F") + getFirmClause();
		try (Statement st = StatementFactory.newReadOnlyStatement()) {
			try (ResultSet rs = st.executeQuery(sql)) {
				if (rs.next())
					activationDate = rs.getBigDecimal("DTFTPE");	
			} catch (SQLException e) {
				log.error("Errore nel reperimento della data di attivazione: " + e + " causata da " + sql);
			}
		} catch (SQLException e) {
			log.error("Errore nel reperimento della data di attivazione: " + e + " causata da " + sql);
		}
		return activationDate;
	}

	/**
	 * Mirror of retrieveActivationDate for the DOCDTFPE column. Only the first row returned is
	 * used, so any further row for the same firm is ignored.
	 */
	private static BigDecimal retrieveActivationPdfDate() {
		BigDecimal activationDate = null;
		final String sql = "SELECT DOCDTFPE FROM " + SqlLibrary.getInstance().getFileLibraryName("FTPSET55F") + getFirmClause();
		try (Statement st = StatementFactory.newReadOnlyStatement()) {
			try (ResultSet rs = st.executeQuery(sql)) {
				if (rs.next())
					activationDate = rs.getBigDecimal("DOCDTFPE");	
			} catch (SQLException e) {
				log.error("Errore nel reperimento della data di attivazione: " + e + " causata da " + sql);
			}
		} catch (SQLException e) {
			log.error("Errore nel reperimento della data di attivazione: " + e + " causata da " + sql);
		}
		return activationDate;
	}

	public String getWindowsSourcePathReceivedInvoices() {
		return this.settings.getWindowsSourcePathReceivedInvoices();
	}
	
	public String getLinuxSourcePathReceivedInvoices() {
		return this.settings.getLinuxSourcePathReceivedInvoices();
	}
	
	public String getOsxSourcePathReceivedInvoices() {
		return this.settings.getOsxSourcePathReceivedInvoices();
	}
	
	public String getWindowsDestPathReceivedInvoices() {
		return this.settings.getWindowsDestPathReceivedInvoices();
	}
	
	public String getLinuxDestPathReceivedInvoices() {
		return this.settings.getLinuxDestPathReceivedInvoices();
	}
	
	public String getOsxDestPathReceivedInvoices() {
		return this.settings.getOsxDestPathReceivedInvoices();
	}
	
	public String getProg1Spain() {
		return this.settings.getProg1Spain();
	}

	public String getProg2Spain() {
		return this.settings.getProg2Spain();
	}

	public String getMod770CustProgram() {
		return this.settings.getMod770CustProgram();
	}

	/**
	 * True only when the before-call flag is set and a non-blank custom program name was loaded. A
	 * flag without a program never triggers a call; for example, the flag set with a program of
	 * three spaces gives false.
	 */
	public boolean isMod770BeforeCallActive() {
		if(this.settings.isMod770BeforeCallActive()
				&& this.settings.getMod770CustProgram() != null
				&& !this.settings.getMod770CustProgram().trim().isEmpty()){
			return true;
		}else {
			return false;
		}
	}

	/**
	 * Same rule as the before-call check, using the after-call flag.
	 */
	public boolean isMod770AfterCallActive() {
		if(this.settings.isMod770AfterCallActive()
				&& this.settings.getMod770CustProgram() != null
				&& !this.settings.getMod770CustProgram().trim().isEmpty()){
			return true;
		}else {
			return false;
		}
	}
	
	/**
	 * Set from CHKTIPDOC holding "P" or "E" on the last load.
	 */
	public boolean isSimplifiedCommunication() {
		return settings.isSimplifiedCommunication();
	}

	public boolean isRetrievingIntracommunityDocumentType() {
		return settings.isRetrievingIntracommunityDocumentType();
	}

	public boolean isRetrievingExtendedDocumentNumber() {
		return settings.isRetrievingExtendedDocumentNumber();
	}

	public String getDirectoryPathSelfBilling() {
		switch (OsCheck.getOperatingSystemType()) {
		case Windows: {
			return this.settings.getWindowsPathSelfBilling();
		}
		case MacOS: {
			return this.settings.getOsxPathSelfBilling();
		}
		case Linux: {
			return this.settings.getLinuxPathSelfBilling();
		}
		case Other: {
			return null;
		}
		}
		return null;
	}

	public String getSchedaNotRegimefiscSelfBilling() {
		return this.settings.getSchedaNotRegimefiscSelfBilling();
	}

	public int getRigaSchedaNotRegimefiscSelfBilling() {
		return this.settings.getRigaSchedaNotRegimefiscSelfBilling();
	}

	/**
	 * Synchronized so two refreshes do not interleave writes to the shared settings. There are
	 * three steps: fire the event, load either the proxy file or FTPSET55F, then load the user's
	 * authorization. Each step is read separately, so a failure in one leaves values from the
	 * others in place.
	 */
	public synchronized void refreshSettings() {
		Annotations.ExistArt55Event art55 = new Annotations.ExistArt55Event();
		this.evento.fire(art55);
		// When getExistArt55 is false, only the proxy values are refreshed; every other setting
		// keeps what it held before.
		if(!art55.getExistArt55()) {
			final Properties properties = this.readProxyProperties();
			// Once the file has any entry, an absent proxy key is read as an empty value. An empty
			// value leaves host, port, user and password as they were, but resets login and NTLM to
			// false.
			if (properties.size() != 0) {
				if(!properties.getProperty(PROXY_HOST, "").isEmpty()) 
					this.settings.setProxyHost(properties.getProperty(PROXY_HOST).trim());
				if(!properties.getProperty(PROXY_PORT, "").isEmpty()) 
					this.settings.setProxyDoor(properties.getProperty(PROXY_PORT).trim());
				// Boolean.valueOf gives true only for "true" in any letter case. Any other text,
				// such as "1" or "yes", sets the flag to false.
				if(properties.getProperty(PROXY_LOGIN, "").isEmpty()) 
					this.settings.setProxyLog(false);
				else
					this.settings.setProxyLog(Boolean.valueOf(properties.getProperty(PROXY_LOGIN)));
				if(!properties.getProperty(PROXY_USER, "").isEmpty()) 
					this.settings.setProxyUser(properties.getProperty(PROXY_USER));
				// Encrypted here so this path stores the same form as the database blob, which
				// getProxyPwd decrypts.
				if(!properties.getProperty(PROXY_PASSWORD, "").isEmpty()) 
					this.settings.setProxyPwd(Aes.encrypt(properties.getProperty(PROXY_PASSWORD).trim())); 
				if(properties.getProperty(PROXY_NTLM, "").isEmpty()) 
					this.settings.setProxyNtlm(false);
				else
					this.settings.setProxyNtlm(Boolean.valueOf(properties.getProperty(PROXY_NTLM)));
			}
			else {
				log.warn("Non sono presenti proprietà nel file proxy.property");
			}
		}
		else {
			// Declared outside the try so the finally can hand both to StatementFactory.close; rs
			// is still null there when the statement or the query fails.
			PreparedStatement readSt = null;
			ResultSet rs = null;
			try {
				// The selected firm is bound as the single CDDITTA parameter, and only the first
				// matching row is copied.
				readSt = StatementFactory.newReadOnlyStreamStatement("SELECT * FROM " + SqlLibrary.getInstance().getFileLibraryName("FTPSET55F") + getFirmParameterClause());
				readSt.setString(1, getSelectedFirm());
				rs = readSt.executeQuery();
				if(rs.next()) {
					// Each trimmed column must hold a non-null value. A null would raise
					// NullPointerException, which the SQLException handler below does not catch.
					this.settings.setFatturaServiceProviderPA(rs.getString(SERVICE_PROVIDER_PA).trim());
					this.settings.setUserIX(rs.getString(SERVICE_USER).trim());
					// Blob bytes are read from position 1, the first byte in JDBC, for the full
					// length and stored still encrypted. A null blob keeps the previous password.
					Blob pwdBlb = rs.getBlob(SERVICE_PASSWORD);
					if(pwdBlb != null)
						this.settings.setPasswordIX(pwdBlb.getBytes(1,(int)pwdBlb.length()));
					// Only the exact text "0" after trimming enables the web service; blank or any
					// other value means generate XML only. The same rule applies to NOIXCHKR,
					// NOIXCHKP and NOIXCHKF.
					this.settings.setGenerateOnlyXml(!rs.getString(NOIX_CHECK).trim().equals("0"));
					this.settings.setWindowsPath(rs.getString(NOIX_WINPATH).trim());
					this.settings.setLinuxPath(rs.getString(NOIX_LINUXPATH).trim());
					this.settings.setOsxPath(rs.getString(NOIX_OSXPATH).trim());
					this.settings.setFatturaServiceProviderPR(rs.getString(SERVICE_PROVIDER_PR).trim());
					this.settings.setGenerateOnlyXmlPrivati(!rs.getString(NOIX_CHECKR).trim().equals("0"));
					this.settings.setWindowsPathPrivati(rs.getString(NOIX_WINPATHR).trim());
					this.settings.setLinuxPathPrivati(rs.getString(NOIX_LINUXPATHR).trim());
					this.settings.setOsxPathPrivati(rs.getString(NOIX_OSXPATHR).trim());

					this.settings.setAllegaPDF_PA(rs.getString(CHECK_ALLEGA_PA).trim());
					this.settings.setAllegaPDF_B2B(rs.getString(CHECK_ALLEGA_B2B).trim());
					this.settings.setModoSelezioneAllegaPDFCliente(rs.getString(ALLEGA_PER_INC_ESCL).trim());

					this.settings.setUserIXPEPPOL(rs.getString(SERVICE_USERP).trim());
					Blob pwdBlb1 = rs.getBlob(SERVICE_PASSWORDP);
					if(pwdBlb1 != null)
						this.settings.setPasswordIXPEPPOL(pwdBlb1.getBytes(1,(int)pwdBlb1.length()));
					this.settings.setGenerateOnlyXmlPEPPOL(!rs.getString(NOIX_CHECKP).trim().equals("0"));
					this.settings.setWindowsPathPEPPOL(rs.getString(NOIX_WINPATHP).trim());
					this.settings.setLinuxPathPEPPOL(rs.getString(NOIX_LINUXPATHP).trim());
					this.settings.setOsxPathPEPPOL(rs.getString(NOIX_OSXPATHP).trim());
					this.settings.setBollettarioPEPPOL(rs.getString(BOLLETTARIO_PEPPOL).trim());
					this.settings.setListaBollettariDaEscludere(rs.getString(LISTA_ESCLUSIONE_BOLLETTARI_PEPPOL).trim());

					this.settings.setLIWindowsPath(rs.getString(LI_WINPATH).trim());
					this.settings.setLILinuxPath(rs.getString(LI_LINUXPATH).trim());
					this.settings.setLIOsxPath(rs.getString(LI_OSXPATH).trim());

					this.settings.setUserIXComDatiFat(rs.getString(SERVICE_USERF).trim());
					Blob pwdBlb2 = rs.getBlob(SERVICE_PASSWORDF);
					if(pwdBlb2 != null)
						this.settings.setPasswordIXComDatiFat(pwdBlb2.getBytes(1,(int)pwdBlb2.length()));
					this.settings.setGenerateOnlyXmlComDatiFat(!rs.getString(NOIX_CHECKF).trim().equals("0"));
					this.settings.setWindowsPathComDatiFat(rs.getString(NOIX_WINPATHF).trim());
					this.settings.setLinuxPathComDatiFat(rs.getString(NOIX_LINUXPATHF).trim());
					this.settings.setOsxPathComDatiFat(rs.getString(NOIX_OSXPATHF).trim());
					this.settings.setProg1ComDatiFat(rs.getString(PROG_PERSF1).trim());
					this.settings.setProg2ComDatiFat(rs.getString(PROG_PERSF2).trim());

					this.settings.setWindowsPathSpain(rs.getString(NOIX_WINPATHS).trim());
					this.settings.setLinuxPathSpain(rs.getString(NOIX_LINUXPATHS).trim());
					this.settings.setOsxPathSpain(rs.getString(NOIX_OSXPATHS).trim());
					this.settings.setProg1Spain(rs.getString(PROG_PERSS1).trim());
					this.settings.setProg2Spain(rs.getString(PROG_PERSS2).trim());

					this.settings.setProxyHost(rs.getString(PROXY_HOST).trim());
					this.settings.setProxyDoor(rs.getString(PROXY_PORT).trim());
					// Proxy login and NTLM use the rule that "0" means false, matching the "1" or
					// "0" that writeFTPSET stores.
					this.settings.setProxyLog(!rs.getString(PROXY_LOGIN).trim().equals("0"));
					this.settings.setProxyUser(rs.getString(PROXY_USER).trim());
					Blob pwdBlb3 = rs.getBlob(PROXY_PASSWORD);
					if(pwdBlb3 != null)
						this.settings.setProxyPwd(pwdBlb3.getBytes(1,(int)pwdBlb3.length()));
					this.settings.setProxyNtlm(!rs.getString(PROXY_NTLM).trim().equals("0"));

					this.settings.setNationId(rs.getString(IDPAETRA).trim());
					this.settings.setTransmCode(rs.getString(IDCODTRA).trim());
					this.settings.setCountryId(rs.getString(IDPACDF).trim());
					this.settings.setTransmissionCode(rs.getString(IDTRCDF).trim());
					this.settings.setTransmissionCodeSost(rs.getString(IDFISSOS).trim());
					this.settings.setChargeCode(rs.getString(CDCACDF).trim());
					// CDCACDF is read both as text for the code and as a number for the switch: a
					// stored zero disables the charge code.
					this.settings.setEnableChargeCode(!rs.getBigDecimal(CDCACDF).equals(BigDecimal.ZERO));
					//XML CDF parametri 
					this.settings.setSimplifiedCommunication(rs.getString(CHECK_TIP_DOC).equals("P") || rs.getString(CHECK_TIP_DOC).equals("E"));
					// CHKTIPDOC is compared without trimming. "P" turns on only the simplified
					// communication, "S" only the intracommunity document type, "E" both, anything
					// else neither. CHKNUMDOC uses "X" or "E" the same way for the extended
					// number.
					this.settings.setRetrieveIntracommunityDocumentType(rs.getString(CHECK_TIP_DOC).equals("S") || rs.getString(CHECK_TIP_DOC).equals("E"));
					this.settings.setCheckRetrieveExtendedDocumentNumber(rs.getString(CHECK_NUM_DOC).equals("X") || rs.getString(CHECK_NUM_DOC).equals("E"));
					//770
					this.settings.setMod770CustProgram(rs.getString(MOD770_PROG_PERS).trim());
					// The before-call and after-call flags are passed as raw numbers; the public
					// checks also require a custom program name.
					this.settings.setMod770BeforeCallActive(rs.getBigDecimal(MOD770_CALL_BEF));
					this.settings.setMod770AfterCallActive(rs.getBigDecimal(MOD770_CALL_AFT));
					//B2B
					this.settings.setDataAvvioB2B(rs.getBigDecimal(DATA_AVVIO_B2B));

					this.settings.setModoReperimCanaleB2B(rs.getString(MOD_REP_CANALE_B2B).trim());
					this.settings.setSchedaNotCanaleB2B(rs.getString(SCHEDA_NOT_REP_CANALE_B2B).trim());
					this.settings.setRigaSchedaNotCanaleB2B(rs.getInt(RIGA_SCHEDA_NOT_REP_CANALE_B2B));
					this.settings.setSchedaNotPECB2B(rs.getString(SCHEDA_NOT_REP_PEC_B2B).trim());
					this.settings.setRigaSchedaNotPECB2B(rs.getInt(RIGA_SCHEDA_NOT_REP_PEC_B2B));
					//Fatture elettroniche passive
					this.settings.setWindowsSourcePathReceivedInvoices(rs.getString(WINPATHFEP).trim());
					this.settings.setLinuxSourcePathReceivedInvoices(rs.getString(LINPATHFEP).trim());
					this.settings.setOsxSourcePathReceivedInvoices(rs.getString(OSXPATHFEP).trim());

					//Documentale
					this.settings.setPdfXc( !rs.getString(XCPDF).trim().equals(""));
					// These document and attachment switches are on whenever their column is
					// non-blank, whatever character it holds.
					this.settings.setPdfDocumentale(!rs.getString(DOCPDF).trim().equals(""));
					this.settings.setSmbProtocolVersion(rs.getString(SMB_VR).trim());
					this.settings.setOverwriteDocuments(rs.getString(DOC_SS).trim());

					//allegato PDF
					this.settings.setAllegatoPdfS(!rs.getString(ALLPDFS).trim().equals(""));
					this.settings.setAllegatoPdfM(!rs.getString(ALLPDFM).trim().equals(""));
					this.settings.setAllegatoPdfD(!rs.getString(ALLPDFD).trim().equals(""));
					// DTCONTV8 works the other way round: zero turns the flag on, and any other
					// number turns it off. compareTo ignores scale, so 0 and 0.00 both count as
					// zero.
					this.settings.setDateEstrazione(rs.getBigDecimal(DTCONTV8).compareTo(BigDecimal.ZERO) == 0 );
					// Columns compared with "S" here and below are true only for that exact letter
					// after trimming; blank or any other letter gives false.
					this.settings.setRichCodFor(rs.getString(RICCODF).trim().equals("S"));

					//Liquidazione IVA UK
					this.settings.setWindowsPathVatDeclarationGB(rs.getString(GB_WINPATH).trim());
					this.settings.setLinuxPathVatDeclarationGB(rs.getString(GB_LINUXPATH).trim());
					this.settings.setOsxPathVatDeclarationGB(rs.getString(GB_OSXPATH).trim());
					this.settings.setBatPathVatDeclarationGB(rs.getString(GB_BATPATH).trim());

					//Liquidazione IVA IT
					this.settings.setWindowsPathITVatDeclaration(rs.getString(IT_WINPATH).trim());
					this.settings.setLinuxPathITVatDeclaration(rs.getString(IT_LINUXPATH).trim());
					this.settings.setOsxPathITVatDeclaration(rs.getString(IT_OSXPATH).trim());
					this.settings.setBatPathITVatDeclaration(rs.getString(IT_BATPATH).trim());
					this.settings.setCliAutoITVatDeclaration(rs.getString(IT_CLIAUTO).trim());
					this.settings.setForAutoITVatDeclaration(rs.getString(IT_FORAUTO).trim());
					this.settings.setPersonalizedProgramITVatDeclaration(rs.getString(IT_PROG_PER).trim());
					this.settings.setCodiceISOTrasmittenteITVatDeclaration(rs.getString(IT_CODTRA).trim());
					this.settings.setIdentificativoTrasmittenteITVatDeclaration(rs.getString(IT_IDTRA).trim());
					this.settings.setCreateExcel(!rs.getString(IT_EXCEL).trim().equals(""));

					//Self Billing
					this.settings.setWindowsPathSelfBilling(rs.getString(SB_WINPATH).trim());
					this.settings.setLinuxPathSelfBilling(rs.getString(SB_LINUXPATH).trim());
					this.settings.setOsxPathSelfBilling(rs.getString(SB_OSXPATH).trim());
					this.settings.setSchedaNotRegimefiscSelfBilling(rs.getString(SCHEDA_NOT_REP_REGIME_FISC_SB).trim());
					this.settings.setRigaSchedaNotRegimefiscSelfBilling(rs.getInt(RIGA_SCHEDA_NOT_REP_REGIME_FISC_SB));
					//Fatture Attive
					this.settings.setMesiDiSincronizzazioneFattureAttive(rs.getInt(MESI_SYNC_FTE));
					//SDI
					this.settings.setValorizzazioneCodiceIvaPerRigheSolaQta(rs.getString(MODALITA_VAL_CD_IVA_RIGHE_A_QTA));
					// These SDI values are passed untrimmed; AdexSettings turns them into the
					// boolean, int and enum results of isSDICheckEnabled,
					// getRiferimentoBollettario and the related getters.
					this.settings.setAttivaControlliAggiuntiviSDI(rs.getString(CONTROLLI_SDI_AGGIUNTIVI));
					this.settings.setConfermaInvioFatture(rs.getString(CONFERMA_INVIO_FATTURE));
					this.settings.setProgressivoInvioPartenza(rs.getInt(PROGRESSIVO_INVIO_PARTENZA));
					this.settings.setRiferimentoBollettario(rs.getString(RIFERIMENTO_BOLLETTARIO));
					//Documenti del ciclo passivo
					this.settings.setRifLottoUdcFtAcc(rs.getString(RIF_LOTTO_FATTURA_ACC));
					this.settings.setRifLottoUdcFt(rs.getString(RIF_LOTTO_FATTURA));
					this.settings.setRifLottoUdcFtEst(rs.getString(RIF_LOTTO_FATTURA_ESTERO));
					this.settings.setRifDtScadLotto(rs.getString(RIF_DATA_SCADENZA_LOTTO));
					// Channel codes are matched untrimmed. A single-space column maps to ONLY_NEW
					// or NO; an unknown code falls back to ONLY_NEW or ASK, and a null code gives
					// ONLY_NEW or null.
					this.settings.setChannelUpdateMode(ChannelUpdateMode.fromValue(rs.getString(MOD_AGGIORN_CANALE_B2B)));
					this.settings.setAutoChannelUpdate(AutoChannelUpdate.fromValue(rs.getString(AUTO_AGGIORN_CANALE_B2B)));
					this.settings.setReportObsoleteChannels(rs.getString(SEGNALA_CANALI_OBSOLETI));
					this.settings.setRifMatricolaFtAcc(rs.getString(RIF_MATR_FATTURA_ACC));
					this.settings.setRifMatricolaFt(rs.getString(RIF_MATR_FATTURA));
					this.settings.setRifMatricolaFtEst(rs.getString(RIF_MATR_FATTURA_ESTERO));

					//Criteri di riclassificazione
					this.settings.setAnalisiCe(rs.getString(CR_ANALISICE));
					this.settings.setTipoRiclassificatoCe(rs.getString(CR_TIPORICLCE));
					this.settings.setTipoDatoCorrenteCe(rs.getString(CR_TPDATOCCE).trim());
					this.settings.setAnalisiSp(rs.getString(CR_ANALISISP));
					this.settings.setTipoRiclassificatoSp(rs.getString(CR_TIPORICLSP));
					this.settings.setTipoDatoCorrenteSp(rs.getString(CR_TPDATOCSP).trim());
					this.settings.setSettore(rs.getString(CR_SETTORE));					
					this.settings.setPatNetto(rs.getBigDecimal(CR_PATNETTO));
					this.settings.setAnalisiFornitori(rs.getString(CR_ANALISIFOR));
					
					//DSCR
					this.settings.setSchemaCalcoloDscr(rs.getString(CR_SCDSCR));
					this.settings.setNomeSchema(rs.getString(CR_SCHEMAFIN));
					this.settings.setAnalisiDscr(rs.getString(CR_ANALISIDSCR));
					//FE Italia
					this.settings.setNaturaPerCommenti(rs.getString(NATURA_PER_COMMENTI));
					this.settings.setNewFEXmlActivation(rs.getString(ATTIVA_NEW_XML_FE));
					this.settings.setNewCDFXmlActivation(rs.getString(ATTIVA_NEW_XML_CDF));

					this.settings.setWindowsPathMod347(rs.getString(WINPATH_347).trim());
					this.settings.setLinuxPathMod347(rs.getString(LINUXPATH_347).trim());
					this.settings.setOsxPathMod347(rs.getString(OSXPATH_347).trim());
					this.settings.setPeppolFirmId(rs.getString(SERVICE_PEPPOL_ID).trim());

					// Like the PDF switches, analytic activation is on for any non-blank value.
					this.settings.setAnalyticActivation(!rs.getString(ATTIVAZIONE_ANALITICA).trim().equals(""));
					
					this.settings.setActivationDateReverseInvoices(rs.getBigDecimal(DATA_ATTIVAZIONE_INFAT));
					this.settings.setOfficeChannelCodeReverseInvoices(rs.getString(CODICE_UFFICIO_CANALE_INFAT).trim());
					this.settings.setPecMailReverseInvoices(rs.getString(PEC_INFAT).trim());
					this.settings.setTaxRegimeReverseInvoices(rs.getString(REGIME_FISCALE_INFAT).trim());
						

					this.settings.setWindowsDestPathReceivedInvoices(rs.getString(WINPATHDFEP).trim());
					this.settings.setLinuxDestPathReceivedInvoices(rs.getString(LINPATHDFEP).trim());
					this.settings.setOsxDestPathReceivedInvoices(rs.getString(OSXPATHDFEP).trim());
					this.settings.setConvMaiuscRichCodFor(rs.getString(CNVUPPRCCD).trim().equals("S"));
					this.settings.setEsponiNumNsRegLettDiInt(rs.getString(ESPONI_NUM_NOSTRA_REG_LETT_INTENTO).trim().equals("S"));
					this.settings.setServiceProviderPEPPOL(rs.getString(SERVICE_PROVIDER_PEPPOL).trim());

					//Fatture Estere
					this.settings.setForeignInvoices(rs.getString(CHECK_FATTURE_ESTERE).trim().equals("S"));
					this.settings.setStartDateForeignInvoices(rs.getBigDecimal(DATA_AVVIO_FATTURE_ESTERE));
					//FPE Passive
					this.settings.setArchDateLimitReceivedInvoices(rs.getBigDecimal(DTULARFPE));
					this.settings.setArchDateWipReceivedInvoices(rs.getBigDecimal(DTARICFPE));
					//FTE Attive
					this.settings.setArchDateLimitSendInvoices(rs.getBigDecimal(DTULARFTE));
					this.settings.setArchDateWipSendInvoices(rs.getBigDecimal(DTARICFTE));
					//Colonna entrambe
					this.settings.setReceivedElectronicInvoicesColumnFilter(rs.getString(CLMFLTFPE).trim());
					// The values filter is kept untrimmed, unlike the column filter above it.
					this.settings.setReceivedElectronicInvoicesValuesFilter(rs.getString(VLFLTFPE));
					//Reverse Invoices Integration
					this.settings.setWindowsPathReverseInvoicesIntegration(rs.getString(WINPATHINF).trim());
					this.settings.setLinuxPathReverseInvoicesIntegration(rs.getString(LINPATHINF).trim());
					this.settings.setOsxPathReverseInvoicesIntegration(rs.getString(OSXPATHINF).trim());
					//CDF
					this.settings.setArchDateLimitCommunicationInvoices(rs.getBigDecimal(DTULARCDF));
					this.settings.setArchDateWipCommunicationInvoices(rs.getBigDecimal(DTARICCDF));
					//RIFE
					this.settings.setEsponiRifeOrdineNoRiga( rs.getString(ESPONI_RIFE_ORDINE_NO_RIGA).trim().equals("S"));
					//Riconciliazione Scontrini
					this.settings.setInclusionRowOfAccountingOfReceipts(rs.getString(INCLUDE_ROW_OF_ACCOUNTING_OF_RECEIPTS).trim().equals("S"));
					this.settings.setInclusionRowsReceipt(rs.getString(INCLUDE_ROWS_RECEIPT).trim().equals("S"));

					this.settings.setExtractProvinceForForeignCustomers(rs.getString(ESTRAZIONE_PROVINCIA_PER_CLIENTI_ESTERI).trim().equals("S"));
					this.settings.setExcludeForForeignCustomerWithoutChannelCode(rs.getString(ESCLUDI_PER_CLIENTI_ESTERI_SENZA_CODICE_CANALE).trim().equals("S"));
					
					this.settings.setColumnToFilterReverseInvoicesIntegration(rs.getString(COLONNA_DA_FILTRARE_INFAT).trim());
					
					this.settings.setNoticeCodeToExemptionCode(rs.getString(NOTICE_CODE_TO_EXEMPTION_CODE).trim());
					this.settings.setNoticeRowToExemptionCode(rs.getInt(NOTICE_ROW_TO_EXEMPTION_CODE));
					this.settings.setNoticeRowParticularCases(rs.getInt(NOTICE_ROW_PARTICULAR_CASES));
					
					//recupero parametri IBF
					this.settings.setTableGetIbanF24(rs.getString(TABLE_GET_IBAN_F24).trim());
					this.settings.setFlagCheckSignatoryF24(rs.getString(FLAG_CHECK_SIGNATORY_F24).trim().equals("S"));
					this.settings.setWindowsPathF24(rs.getString(WIN_PATH_F24).trim());
					this.settings.setLinuxPathF24(rs.getString(LIN_PATH_F24).trim());
					this.settings.setOsxPathF24(rs.getString(OSX_PATH_F24).trim());
					
					this.settings.setUserCustomForDocumental(rs.getString(USERCUSTOM).trim());
					this.settings.setSrvCustomForDocumental(rs.getString(SRVCUSTOM).trim());
					this.settings.setDirCustomForDocumental(rs.getString(DIRCUSTOM).trim());
					this.settings.setSubAndParasubPresence(rs.getString(CR_SUB_E_PARASUB).trim().equals("S"));
					this.settings.setTypeOfCompany(rs.getString(CR_TIPO_SOCIETA).trim());
					this.settings.setFlagIndexAndCalc(rs.getString(CR_FLAINDCAL).trim().equals("S"));					
				}
			}
			catch (SQLException e) {
				// An SQL error partway through the row stops the copy at that column. Fields set
				// before it hold new values; later ones keep those from the previous load.
				e.printStackTrace();
			}
			finally {
				StatementFactory.close(rs, readSt);
			}
		}
		// abilitazioni
		String currentUser = ConnectionFactory.getInstance().getDefaultConnection().getCurrentUser().toUpperCase();
		// Looks for the blank default row and the row for this user. Sorting UTENTE descending
		// puts a non-empty name before the empty one, so FETCH FIRST 1 returns the user's own row
		// when it exists. Example: with rows '' and 'USR1', user USR1 gets 'USR1' and every other
		// user gets ''.
		try (PreparedStatement readAu = StatementFactory.newReadOnlyStreamStatement("SELECT * FROM " + SqlLibrary.getInstance().getFileLibraryName("FTPAAB55F") + " WHERE UTENTE IN ('' , ?)" + " ORDER BY UTENTE DESC" + " FETCH FIRST 1 ROWS ONLY");) {
			readAu.setString(1, currentUser);
			try (ResultSet rsAu = readAu.executeQuery(); ) {
				if(rsAu.next()) {
					// Each switch needs its column equal to BigDecimal.ONE. Most also require
					// moduleExists, so a set column without its module stays false. ABART55,
					// ABLETTINT, ABCERTUNI, ABPEPPOL, AB770, ABCOMDTFT, ABART55C and ABINFAT are
					// not gated by a module.
					this.authorization.setArt55Enabled(rsAu.getBigDecimal(ART55).equals(BigDecimal.ONE));
					this.authorization.setPrivatiEnabled(moduleExists(Modulo.B2B) && rsAu.getBigDecimal("ABPRIV").equals(BigDecimal.ONE) );
					this.authorization.setLettIntentEnabled(rsAu.getBigDecimal("ABLETTINT").equals(BigDecimal.ONE));
					this.authorization.setCertUniEnabled(rsAu.getBigDecimal("ABCERTUNI").equals(BigDecimal.ONE));
					this.authorization.setPEPPOLEnabled(rsAu.getBigDecimal("ABPEPPOL").equals(BigDecimal.ONE));
					this.authorization.setMod770Enabled(rsAu.getBigDecimal("AB770").equals(BigDecimal.ONE));
					this.authorization.setComDatiFatEnabled(rsAu.getBigDecimal("ABCOMDTFT").equals(BigDecimal.ONE));
					this.authorization.setImmediateVatEnabled(moduleExists(Modulo.SPAGNA) && (rsAu.getBigDecimal("ABINVIVA").equals(BigDecimal.ONE)));
					this.authorization.setArt55CantieriEnabled((rsAu.getBigDecimal("ABART55C").equals(BigDecimal.ONE)));
					this.authorization.setPrivatiCantieriEnabled(moduleExists(Modulo.B2B) && rsAu.getBigDecimal("ABPRIVC").equals(BigDecimal.ONE));
					this.authorization.setFatElePassEnabled(moduleExists(Modulo.RICEVUTE) && rsAu.getBigDecimal("FATELEPASS").equals(BigDecimal.ONE));
					this.authorization.setSelfBillingEnabled(moduleExists(Modulo.B2B) && rsAu.getBigDecimal("ABSELFBILL").equals(BigDecimal.ONE));
					this.authorization.setVatDeclarationGbEnabled(moduleExists(Modulo.LIQGB) && rsAu.getBigDecimal(LIQIVAGB).equals(BigDecimal.ONE));
					this.authorization.setEnterpriseCrisisEnabled(moduleExists(Modulo.CRIMPR) && rsAu.getBigDecimal(CRISI_IMPRESA).equals(BigDecimal.ONE));
					this.authorization.setVatDeclarationItEnabled(moduleExists(Modulo.LIQIT) && rsAu.getBigDecimal(LIQIVAIT).equals(BigDecimal.ONE));
					this.authorization.setMod347Enabled(moduleExists(Modulo.SPAGNA) && rsAu.getBigDecimal(MOD347).equals(BigDecimal.ONE));
					this.authorization.setReverseInvoicesIntegrationEnabled( rsAu.getBigDecimal(INFAT).equals(BigDecimal.ONE));
					this.authorization.setReceivedInovicesWithoutXCEnabled(moduleExists(Modulo.RICEVUTENOTXC) && rsAu.getBigDecimal(FATTURAZIONE_PASSIVA_NOT_XC).equals(BigDecimal.ONE));
					this.authorization.setFatElePassSAPEnabled(moduleExists(Modulo.RICEVUTE) && rsAu.getBigDecimal(FATTURAZIONE_PASSIVA_SAP).equals(BigDecimal.ONE));
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}		
	}

	/**
	 * Returns query text for the selected firm's full FTPSET55F row, with the firm embedded
	 * through getFirmClause rather than bound.
	 */
	public static String getSettingsFile() {
		return "SELECT * FROM " + SqlLibrary.getInstance().getFileLibraryName("FTPSET55F") + getFirmClause();
	}

	/**
	 * Doubles each single quote so the firm code stays one SQL literal: a firm O'K gives WHERE
	 * CDDITTA = 'O''K'. A null firm becomes the text null inside the quotes; the default empty
	 * firm gives CDDITTA = ''.
	 */
	public static String getFirmClause() {
		String selectedFirm = getSelectedFirm();
		return " WHERE " + FIRM + " = '" + (selectedFirm == null ? null : selectedFirm.replace("'", "''")) + "'";
	}

	/**
	 * Parameterized form used with PreparedStatement; the caller binds getSelectedFirm to the last
	 * placeholder.
	 */
	private static String getFirmParameterClause() {
		return " WHERE " + FIRM + " = ?";
	}

	/**
	 * Loads proxy.properties from the Eclipse install location. A missing file or any load error
	 * gives an empty Properties, which refreshSettings reports with a warning. The stream is
	 * closed in finally, and any error while closing is ignored.
	 */
	private Properties readProxyProperties() {
		FileInputStream input = null;
		final Properties properties = new Properties();
		final File file = new File(Platform.getInstallLocation().getURL().getFile(),  PROXY_PROPERTIES);
		final String filename = file.getAbsolutePath();
		System.out.println(filename);
		if (file.exists() && !file.isDirectory()) {
			try {
				input = new FileInputStream(file);
				properties.load(input);
			} 
			catch (Exception exception) {
				log.error("Errore nel metodo readProxyProperties(): " + exception.getMessage(), exception.getCause());
			} 
			finally {
				try {
					input.close();
				} 
				catch (Exception ex) {
				}
			}
		} 
		else
			log.warn("file \"" + filename + "\" non trovato");
		return properties;
	}

	/**
	 * Copies the in-memory proxy values into FTPSET55F of the given library, and does nothing when
	 * no host is set. The UPDATE has no firm filter, so it sets the proxy columns on every row of
	 * that table. Empty or null port and user are written as empty strings, flags as "1" or "0",
	 * and a null password as SQL NULL.
	 */
	public void writeFTPSET(String lib) {
		try {
			PreparedStatement ps = null;
			System.out.println("Scrivo le proprietà del proxy in " + lib + ".FTPSET55F");
			try {
				if (this.settings.getProxyHost() != null && !this.settings.getProxyHost().isEmpty()) {
					final String updateQuery = "UPDATE " + SqlLibrary.getInstance().getFullFileName(lib.trim(), "FTPSET55F") +" SET " +
							SettingsUtils.PROXY_HOST + " = ? ," +
							SettingsUtils.PROXY_PORT + " = ? ," +
							SettingsUtils.PROXY_LOGIN+ " = ?," +
							SettingsUtils.PROXY_USER+ " = ?," +
							SettingsUtils.PROXY_PASSWORD+ "= ? ," +
							SettingsUtils.PROXY_NTLM+ "= ? ";						
					ps = StatementFactory.newReadOnlyStreamStatement(updateQuery);
					ps.setString(1, this.settings.getProxyHost().trim());
					if(this.settings.getProxyDoor() != null && !this.settings.getProxyDoor().isEmpty()) 
						ps.setString(2, this.settings.getProxyDoor().trim());
					else
						ps.setString(2, "");
					ps.setString(3, this.settings.isProxyLog() ? "1" : "0");
					if(this.settings.getProxyUser() != null && !this.settings.getProxyUser().isEmpty()) 
						ps.setString(4, this.settings.getProxyUser().trim());
					else 											
						ps.setString(4, "");		
					if(this.settings.getProxyPwd() == null) 
						ps.setNull(5, Types.BLOB);
					else
						// the stored password is already encrypted
						ps.setBlob(5, new ByteArrayInputStream(this.settings.getProxyPwd()));
					ps.setString(6, this.settings.isProxyNtlm()? "1" : "0");

					ps.executeUpdate();
					System.out.println("Proprietà proxy scritte");
				}
			} 
			catch (Exception e) {
				e.printStackTrace();
			} 
			finally {
				StatementFactory.close(ps);
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Joins the two codes with no separator: IT and 123 give IT123.
	 */
	public String getTransmID() {
		return this.settings.getNationId().concat(this.settings.getTransmCode());
	}	

	/**
	 * Uses ABAZI00F in the default library through the one-argument form.
	 */
	public static boolean isModaActive() {
		return isModaActive(null);
	}
	
	/**
	 * Reads DATIPA of the row with NRRGPA 3 and checks the single character at index 133; only "S"
	 * means active. A non-null library is prefixed as lib.ABAZI00F. A missing row, a shorter value
	 * or any error gives false, and errors are printed.
	 */
	public static boolean isModaActive(String libreriaDati) {
		Statement st = null;
		ResultSet rs = null;
		boolean attivo = false;
		String sqlAbfis;
		String abazi;
			
		if (libreriaDati == null ) {
			abazi = SqlLibrary.getInstance().getFileLibraryName("ABAZI00F");
		} else {
			abazi = libreriaDati + ".ABAZI00F";
			
		}
		try {
			sqlAbfis = "select DATIPA from " + abazi + " where NRRGPA=3";
			st = StatementFactory.newReadOnlyStatement(); 
			rs = st.executeQuery(sqlAbfis);
			if (rs.next()) {
				attivo = (rs.getString("DATIPA").substring(133,134)).equals("S");
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			StatementFactory.close(rs,st);
		}
		return attivo;
	}
	
	/**
	 * Same pattern on the NRRGPA 5 row, checking index 242. SQL errors are logged together with
	 * the query text. retrieveDocumentale82Active runs this same check as its first step.
	 */
	public static boolean isGDActive(String libreriaDati) {
		boolean attivo = false;
		String sqlAbfis;
		String abazi;
			
		if (libreriaDati == null ) {
			abazi = SqlLibrary.getInstance().getFileLibraryName("ABAZI00F");
		} else {
			abazi = libreriaDati + ".ABAZI00F";
			
		}
		sqlAbfis ="select DATIPA from " + abazi + " where NRRGPA=5";
		try (Statement st = StatementFactory.newReadOnlyStatement()) {
			try (ResultSet rs = st.executeQuery(sqlAbfis)) {
				if (rs.next()) {
					attivo = (rs.getString("DATIPA").substring(242,243)).equals("S");
				}
			} catch (SQLException e) {
				log.error("Errore durante la verifica dell'attivazione di GDA "+ e +" causata da "+ sqlAbfis);
			}
		}catch (SQLException e) {
			log.error("Errore durante la verifica dell'attivazione di GDA "+ e +" causata da "+ sqlAbfis);
		}
		return attivo;
	}
	
	public String getListaBollettariDaEscludere() {
		return this.settings.getListaBollettariDaEscludere();
	}

	/**
	 * Routes to the private-customer or the PA flag; each is the inverse of its generate-only-XML
	 * setting.
	 */
	public boolean useFatturaService(boolean privato) {
		if(privato)
			return useFatturaServicePrivati();
		else
			return useFatturaServicePA();
	}

	public BigDecimal getDataAvvioB2B() {
		return this.settings.getDataAvvioB2B();
	}

	/**
	 * True when FLGESTFTE held "S"; the start date is loaded separately from DTESTFTE.
	 */
	public boolean isForeignInvoices() {
		return this.settings.isForeignInvoices();
	}

	public BigDecimal getStartDateForeignInvoices() {
		return this.settings.getStartDateForeignInvoices();
	}

	public boolean isInclusionRowOfAccountingOfReceipts() {
		return this.settings.isInclusionRowOfAccountingOfReceipts();
	}
	
	public boolean isInclusionRowsReceipt() {
		return this.settings.isInclusionRowsReceipt();
	}
	
	public String getModoReperimCanaleB2B() {
		return this.settings.getModoReperimCanaleB2B();
	}

	public String getSchedaNotCanaleB2B() {
		return this.settings.getSchedaNotCanaleB2B();
	}

	public int getRigaSchedaNotCanaleB2B() {
		return this.settings.getRigaSchedaNotCanaleB2B();
	}

	public String getSchedaNotPECB2B() {
		return this.settings.getSchedaNotPECB2B();
	}

	public int getRigaSchedaNotPECB2B() {
		return this.settings.getRigaSchedaNotPECB2B();
	}

	public int getMesiDiSincronizzazioneFattureAttive() {
		return this.settings.getMesiDiSincronizzazioneFattureAttive();
	}

	public AdexSettings.RIFERIM_BOL getRiferimentoBollettario() {
		return this.settings.getRiferimentoBollettario();
	}

	public String getNaturaPerCommenti() {
		return this.settings.getNaturaPerCommenti();
	}

	public AdexSettings.VALOR_IVA_A_QTA getValorizzazioneCodiceIvaPerRigheSolaQta() {
		return this.settings.getValorizzazioneCodiceIvaPerRigheSolaQta();
	}

	public boolean isSDICheckEnabled() {
		return this.settings.getAttivaControlliAggiuntiviSDI();
	}	

	public boolean isSendConfirmCheckEnabled() {
		return this.settings.getConfermaInvioFatture();
	}

	public int getProgressivoInvioPartenza() {
		return this.settings.getProgressivoInvioPartenza();
	}
	
	/**
	 * && binds tighter than ||, so this is true when isArt55Enabled holds with the PA service in
	 * use, or when private invoicing is enabled with its service in use. Example: private enabled
	 * with NOIXCHKR "0" is enough even when isArt55Enabled is false.
	 */
	public boolean isGenericWSEnabled(){
		if(isArt55Enabled() && useFatturaServicePA() || isPrivatiEnabled() && useFatturaServicePrivati())
			return true;
		else
			return false;
	}

	/**
	 * Same rule for the two Cantieri switches, sharing the PA and private service flags with
	 * isGenericWSEnabled.
	 */
	public boolean isGenericWSCantieriEnabled(){
		if(isArt55CantieriEnabled() && useFatturaServicePA() || isPrivatiCantieriEnabled() && useFatturaServicePrivati())
			return true;
		else
			return false;
	}

	/**
	 * Goes through AllegaPDF.fromValue, so a null or unknown stored code reads as NON_ALLEGARE.
	 */
	public AllegaPDF getAllegaPDF_PA() {
		return AllegaPDF.fromValue(this.settings.getAllegaPDF_PA());
	}

	public AllegaPDF getAllegaPDF_B2B() {
		return AllegaPDF.fromValue(this.settings.getAllegaPDF_B2B());
	}

	/**
	 * ModoSelezioneAllegato.fromValue returns null for a null code and NON_DEFINITO for an unknown
	 * one.
	 */
	public ModoSelezioneAllegato getModoSelezioneAllegaPDFperCliente(){
		return ModoSelezioneAllegato.fromValue(this.settings.getModoSelezioneAllegaPDFCliente());
	}

	/**
	 * Caches whether -justCurrentLibrary is among the application arguments, checked once for the
	 * whole run.
	 */
	public static boolean onlyCurrentLibrary() {
		if (soloLaLibreriaCorrente == null ) {
			List<String> argList = Arrays.asList(Platform.getApplicationArgs());
			soloLaLibreriaCorrente = argList.contains("-justCurrentLibrary");
		}
		return soloLaLibreriaCorrente;
	}

	public static void setLibreriaCorrente(String libreria) {
		libreriaCorrente = libreria;
	}
	
	public static String getLibreriaCorrente() {
		return libreriaCorrente;
		
	}
	/**
	 * False when either side is null, so no library counts as current before setLibreriaCorrente
	 * runs.
	 */
	public static boolean isCurrentLibrary(String libreria) {
		if (libreriaCorrente == null) return false; 
		if (libreria == null) return false;
		return libreriaCorrente.equals(libreria);		
	}
	/**
	 * Parses the argument after -forceToday as a BigDecimal, on the first call only. isForcedToday
	 * is set before parsing, so a missing or non-numeric value is printed once and the result
	 * stays null for the rest of the run. Example: the arguments -forceToday 5 give 5.
	 */
	public static BigDecimal getForcedToday() {
		if (isForcedToday == null) {
			List<String> argList = Arrays.asList(Platform.getApplicationArgs());
			int pos = argList.indexOf("-forceToday");
			isForcedToday = false;
			if (pos >= 0) {
				try {
					forcedToday = new BigDecimal(argList.get(pos+1));
					isForcedToday = true;
				} catch (Exception e) {			
					System.out.println(e.getMessage());
				}
			}
		}
		return forcedToday; 
	}
	/**
	 * Returns the forced value when one was parsed; otherwise it delegates to
	 * UIUtils.fromDateToBigDecimal with a null date.
	 */
	public static BigDecimal getBDToday() {
		if (SettingsUtils.getForcedToday() == null) return UIUtils.fromDateToBigDecimal(null);
		return SettingsUtils.getForcedToday();
	}
	public static void setCheckSQL(boolean active) {
		isCheckSQLActive = active;
	}
	/**
	 * The first call reads -DBRepair from the arguments, unless setCheckSQL has already stored a
	 * value, which then wins.
	 */
	public static boolean isCheckSQLActive() {
		if (isCheckSQLActive == null) {
			isCheckSQLActive = checkArgs("-DBRepair");
		}
		return isCheckSQLActive;
	}
	/**
	 * List.contains uses equals, so only whole arguments match: -NoCheckX does not count as
	 * -NoCheck. The argument list is cached on first use.
	 */
	private static Boolean checkArgs(String arg) {
		if (argList == null) {
			argList = Arrays.asList(Platform.getApplicationArgs());
		}
		return argList.contains(arg);
	}
	public static boolean noCheckInstall() {
		return checkArgs("-NoCheck");
	}
	
	public static String getPartitaIVASMI() {
		return PartitaIVASanMarcoInformatica;
	}
	
	/**
	 * Builds a URI from the URL's protocol and path and takes its scheme-specific part as the file
	 * path. If that throws, the stack trace is printed and Paths.get on the URL's URI is tried
	 * instead; failures there reach the caller.
	 */
	public static File getFile( URL fileURL ) throws URISyntaxException {   
        java.io.File file = null;   
        try {
            file = new File(new URI(fileURL.getProtocol(), fileURL.getPath(), null).getSchemeSpecificPart());
		} catch ( Exception e) {
			e.printStackTrace();
			file =  Paths.get(fileURL.toURI()).toFile();
		}
	   return file;   
	} 
	/**
	 * Tries four ways in turn, each only when the previous one threw: a child of getFile(urlPath);
	 * the raw URL path plus separator and name; a Path resolved from a URI of protocol and path;
	 * and finally getFile on the URL resolved against the name. Only the last failure propagates.
	 */
	public static File getFile(URL urlPath, String fileName) throws Exception {
		File toReturn;
		try {
			toReturn = new File(getFile(urlPath), fileName);
		}
		catch (Exception e2) {
			try {
				toReturn = new File(urlPath.getPath().concat(File.separator).concat(fileName));
			}
			catch (Exception e3) {
				try {
					toReturn = Paths.get(new File(new URI(urlPath.getProtocol(), urlPath.getPath(), null)).toURI()).resolve(fileName).toFile();
				}
				catch (Exception e4) {
					toReturn = getFile(urlPath.toURI().resolve(fileName).toURL());
				}
			}
		}
		return toReturn;
	}

	/**
	 * FatturaServiceProviderType.fromValue gives FORNITORE_ESTERNO for an empty stored code and
	 * null for null or an unknown code, so callers must handle null here and in the two methods
	 * below.
	 */
	public FatturaServiceProviderType getFatturaServiceProvider() {
		return FatturaServiceProviderType.fromValue(this.settings.getFatturaServiceProviderPA());
	}
	public FatturaServiceProviderType getFatturaServiceProviderPR() {
		return FatturaServiceProviderType.fromValue(this.settings.getFatturaServiceProviderPR());
	}
	public FatturaServiceProviderType getServiceProviderPEPPOL() {
		return FatturaServiceProviderType.fromValue(this.settings.getServiceProviderPEPPOL());
	}
	/**
	 * False when neither generic web-service check passes, or when both the PA user and the
	 * SETUSERF user are blank; true otherwise. Example: the PA service in use with its user set
	 * gives true.
	 */
	public static boolean isDoubleProvider() {
		if(!(getInstance().isGenericWSEnabled()) 
				&& !(getInstance().isGenericWSCantieriEnabled())
				|| ( (getInstance().getUserIX() == null ||  getInstance().getUserIX().trim().isEmpty())
						&&  (getInstance().getUserXc() == null || getInstance().getUserXc().trim().isEmpty()) ))  	 
			return false;
		else
			return true;
	}

	public static boolean isForcedClose() {
		return forcedClose ;
	}

	/**
	 * One-way switch: after this runs, isForcedClose returns true for the rest of the process.
	 */
	public static void setForcedClose() {
		SettingsUtils.forcedClose = true;
	}

	/**
	 * Empty until setSelectedFirm is called; read by getFirmClause, saveSetting and
	 * refreshSettings to pick the firm's row.
	 */
	public static String getSelectedFirm() {
		return firm;
	}

	public static void setSelectedFirm(String sAzienda) {
		firm = sAzienda;
	}

	/**
	 * Creates the manager on first use and reuses it until clearToDocumental drops it. A
	 * constructor exception leaves the cache null, so the next call tries again.
	 */
	public static LoginDocumentManagement getLoginDocumentManagement() throws Exception {
		if (loginDocumentManagement == null) {
			loginDocumentManagement = new LoginDocumentManagement();
		}
		return loginDocumentManagement;
	}

	/**
	 * Caches the two-table check. Any exception is logged and cached as false, and
	 * clearToDocumental forces a new check.
	 */
	public static boolean isDocumentale82Active()   {
		if (isDocumentale82Active == null) {
			try {
				isDocumentale82Active = retrieveDocumentale82Active();
			} catch (Exception e) {
				log.error("Errore in reperimento documentale attivo classe 82 "+ e);
				isDocumentale82Active = false;
			}
		}
		return isDocumentale82Active;
	}

	/**
	 * Requires the isGDActive flag (index 242 of the NRRGPA 5 row) and a CGSDO00F row with empty
	 * CONTDO and TPDODO 82 whose FLGDDO is "S". The second query runs only when the first test
	 * passes. Errors at either step are logged and give false.
	 */
	private static boolean retrieveDocumentale82Active() throws Exception {
		boolean attivo = false;
		String sql = "SELECT DATIPA FROM " + SqlLibrary.getInstance().getFileLibraryName("ABAZI00F") + " WHERE NRRGPA = 5";
		try (Statement st = StatementFactory.newReadOnlyStatement();){
			try (ResultSet rs = st.executeQuery(sql)){
				if(rs.next() && rs.getString("DATIPA").substring(242,243).equals("S")) {
					sql ="SELECT FLGDDO FROM " + SqlLibrary.getInstance().getFileLibraryName("CGSDO00F")
							+ " WHERE CONTDO = ''"+
							" AND TPDODO = '82'";
					try (Statement st1 = StatementFactory.newReadOnlyStatement();){
						try (ResultSet rs1 = st.executeQuery(sql)){
							if(rs1.next()) {
								attivo = rs1.getString("FLGDDO").equals("S");
							}
						}
						catch ( Exception e) {
							log.error("Errore in verifica se documentale attivo classe 82 - CGSDO00F "+ e +" causata da " + sql);
						}
					}
					catch ( Exception e) {
						log.error("Errore in verifica se documentale attivo classe 82 - CGSDO00F "+ e +" causata da " + sql);
					}
				}
			}
			catch ( SQLException e) {
				log.error("Errore in verifica se documentale attivo - ABAZI00F "+ e +" causata da " + sql);
			}
		}
		catch ( SQLException e) {
			log.error("Errore in verifica se documentale attivo - ABAZI00F "+ e +" causata da " + sql);
		}
		return attivo;
	}

	/**
	 * Passing true forces a fresh query even when a value is cached. The null argument can only
	 * match the String overload, which uses the default library.
	 */
	public static boolean isCantieriActive(boolean reset) {
		if (reset || isCantieriActive == null) {
			isCantieriActive = isCantieriActive(null);
		}
		return isCantieriActive;
	}

	/**
	 * Checks the character at index 472 of DATIPA in the NRRGPA 4 row for "S". Any exception,
	 * including a value too short for that index, is printed and gives false.
	 */
	public static boolean isCantieriActive(String libreriaDati) {
		Statement st = null;
		ResultSet rs = null;
		boolean attivo = false;
		String abazi;
		try {
			if (libreriaDati == null ) {
				abazi = SqlLibrary.getInstance().getFileLibraryName("ABAZI00F");
			} else {
				abazi = libreriaDati + ".ABAZI00F";
				
			}
			String sqlAbfis= "select DATIPA from " + abazi + " where NRRGPA=4";
			st = StatementFactory.newReadOnlyStatement(); 
			rs = st.executeQuery(sqlAbfis);
			if (rs.next()) {
				attivo = (rs.getString("DATIPA").substring(472,473)).equals("S");
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			StatementFactory.close(rs,st);
		}
		return attivo;
	}

	/**
	 * Needs an authenticated default connection. A module counts when the profile marks it active
	 * or expired, so an expired module still lets the gated switches turn on.
	 */
	private static boolean moduleExists(Modulo module) {
		IConnection connection = ConnectionFactory.getInstance().getDefaultConnection();
		if(connection != null && connection.isAuthenticate()) {
			if(connection.getProfile().isModuleActive(module.getValue()) || connection.getProfile().isExpired(module.getValue())) 
				return true;
		}
		return false;
	}

	public static String getDataAvvioFE() {
		return DATA_AVVIO_FE;
	}

	public static String getDataAvvioB2BUfficiale() {
		return DATA_AVVIO_B2B_UFFICIALE;
	}

	public static String getOfficialStartDateForeignInvoices() {
		return DATA_AVVIO_FATTURE_ESTERE_UFFICIALE;
	}

	public static String getStartFixedDateReverseInvoicesIntegration() {
		return DATA_FISSA_AVVIO_INFAT;
	}

	/**
	 * Each constant carries the code passed to the profile's isModuleActive and isExpired checks
	 * in moduleExists.
	 */
	public enum Modulo {
		BASE("FY"),
		B2B("FTE"),
		SPAGNA("FYS"),
		RICEVUTE("FPE"),
		RICEVUTENOTXC ("FPX"),
		LIQGB("FYG"),
		CRIMPR("FCI"),
		LIQIT("FYL");

		private String value;

		Modulo(String value) {
			this.value = value;
		}

		public String getValue() {
			return this.value;
		}
	}

	public enum ModoSelezioneAllegato {

		INCLUSIONE("I"),
		ESCLUSIONE("E"),
		NON_DEFINITO ("");

		private String value;

		ModoSelezioneAllegato(String value) {
			this.value = value;
		}

		public String getValue() {
			return this.value;
		}

		/**
		 * Returns null for null, the exact match otherwise, and NON_DEFINITO for any unknown code;
		 * an empty code matches NON_DEFINITO directly.
		 */
		public static ModoSelezioneAllegato fromValue(String value) {
			if(value == null) 
				return null;
			for(ModoSelezioneAllegato s : ModoSelezioneAllegato.values()) 
				if(s.getValue().equals(value))
					return s;

			return NON_DEFINITO;
		}
	}

	/**
	 * The value is the stored code and the name the display text. Both lookups fall back to
	 * NON_ALLEGARE for null or unmatched input; for example "C" gives VEDI_CLIENTE.
	 */
	public enum AllegaPDF {

		NON_ALLEGARE("", "No"),
		ALLEGA("S", "Si"), 
		VEDI_CLIENTE("C", "Per cliente");

		private String value;
		private String name;

		AllegaPDF(String value, String name) {
			this.value = value;
			this.name = name;
		}

		public String getValue() {
			return this.value;
		}

		public String getName() {
			return this.name;
		}

		public static AllegaPDF fromValue(String value) {
			if(value == null) 
				return NON_ALLEGARE;
			for(AllegaPDF s : AllegaPDF.values()) 
				if(s.getValue().equals(value))
					return s;

			return NON_ALLEGARE;
		}

		public static AllegaPDF fromName(String name) {
			if(name == null) 
				return NON_ALLEGARE;
			for(AllegaPDF s : AllegaPDF.values()) 
				if(s.getName().equals(name))
					return s;

			return NON_ALLEGARE;
		}
	}

	/**
	 * The value is the stored provider code, and wsdlLocation a resource path for that provider's
	 * service description. An empty code selects FORNITORE_ESTERNO.
	 */
	public enum FatturaServiceProviderType {

		FORNITORE_ESTERNO("","resources/wsdl/trasmissione.wsdl"),
		DISCOVERY_XChange("DISCOVERY-XChange","resources/wsdl/fattura_xc.wsdl");

		private String value;
		private String wsdlLocation;

		FatturaServiceProviderType(String value, String wsdlLoc) {
			this.value = value;
			this.wsdlLocation = wsdlLoc;
		}

		public String getValue() {
			return this.value;
		}
		public static FatturaServiceProviderType fromValue(String value) {
			if(value == null) 
				return null;
			for(FatturaServiceProviderType s : FatturaServiceProviderType.values()) 
				if(s.getValue().equals(value))
					return s;

			return null;
		}
		public String getWSDLLocation() {
			return this.wsdlLocation;
		}
	}

	/**
	 * The value is the stored one-character code; labelKey is returned unchanged by getLabelKey.
	 */
	public enum AutoChannelUpdate  {

		ASK("C", "#chiediognivolta"),
		NO(" ", "#nonreperire"),
		YES("S", "#reperiscisenzarichiesta"),
		BEFORE_EXTRACTION ("E", "#primadiogniestrazione");

		/**
		 * Cached copy of values() for fromOrdinal, so an index follows declaration order: 0 is ASK
		 * and 3 is BEFORE_EXTRACTION.
		 */
		private static  final AutoChannelUpdate[] VALUES = values();
		private String value;
		private String labelKey;

		AutoChannelUpdate(String value, String labelKey) {
			this.value = value;
			this.labelKey = labelKey;
		}

		public String getValue() {
			return this.value;
		}

		public String getLabelKey() {
			return this.labelKey;
		}

		/**
		 * Returns null for null but ASK for any unmatched code, including an empty string. Only a
		 * single space gives NO.
		 */
		public static AutoChannelUpdate fromValue(String value) {
			if(value == null) 
				return null;
			for(AutoChannelUpdate s : AutoChannelUpdate.values()) 
				if(s.getValue().equals(value))
					return s;

			return ASK;
		}

		/**
		 * An index outside 0 to 3 throws ArrayIndexOutOfBoundsException. Reordering the constants
		 * changes which option an index selects.
		 */
		public static AutoChannelUpdate fromOrdinal(int selectionIndex) {
			return VALUES[selectionIndex];
		}
	}

	/**
	 * Implements WithValue so the stored code can be read through that interface.
	 */
	public enum ChannelUpdateMode implements WithValue {

		ONLY_NEW(" ", "#solocanalimancanti"),
		GALILEO("G", "#sovrascrivisempreeliminaicanaliinseritiinfiscality"),
		GALILEO_IF_EXISTS ("E", "#sovrascrivisolosepresenteundatoingalileo")
		;

		private String value;
		private String labelKey;
		private static final ChannelUpdateMode[] VALUES = values();

		ChannelUpdateMode(String value, String labelKey) {
			this.value = value;
			this.labelKey = labelKey;
		}

		@Override
		public java.lang.String getValue() {
			return value;
		}
		public java.lang.String getLabelKey() {
			return this.labelKey;
		}
		/**
		 * Unlike AutoChannelUpdate, null and unmatched codes both give ONLY_NEW, whose stored code
		 * is a single space.
		 */
		public static ChannelUpdateMode fromValue(java.lang.String value) {
			if (value == null) {
				return ONLY_NEW;  	
			}    for (ChannelUpdateMode s : ChannelUpdateMode.values()) {
				if (s.getValue().equals(value)) {
					return s;
				}
			}
			return ONLY_NEW;
		}	

		/**
		 * Index 0 is ONLY_NEW, 1 is GALILEO and 2 is GALILEO_IF_EXISTS; any other index throws
		 * ArrayIndexOutOfBoundsException.
		 */
		public static ChannelUpdateMode fromOrdinal(int selectionIndex) {
			return VALUES[selectionIndex];
		}
	}

	/**
	 * Common getter for enums that carry the code stored in the settings table.
	 */
	public interface WithValue<T extends Enum<?>> {
		String getValue();
	}

	/**
	 * AdexSettings turns the untrimmed RIFLOFA, RIFLOFT and RIFLOFE texts, loaded by
	 * refreshSettings, into these booleans.
	 */
	public boolean isRifLottoUdcFtAccCheckEnabled(){
		return this.settings.getRifLottoUdcFtAcc();
	}

	public boolean isRifLottoUdcFtCheckEnabled(){
		return this.settings.geRifLottoUdcFt();
	}

	public boolean isRifLottoUdcFtEstCheckEnabled(){
		return this.settings.getRifLottoUdcFtEst();
	}

	public ChannelUpdateMode getChannelUpdateMode() {
		return this.settings.getChannelUpdateMode();
	}

	public AutoChannelUpdate getAutoChannelUpdate() {
		return this.settings.getAutoChannelUpdate();
	}
	public boolean isReportObsoleteChannelsActive() {
		return this.settings.isReportObsoleteChannelsActive();
	}

	public static void setInstallProxyData(AdexProxyData pd) {
		installProxyData = pd;
	}

	public static AdexProxyData getInstallProxyData() {
		return installProxyData;
	}

	/**
	 * One-way switch: nothing in this class turns it off again once forceOpenNetworkPreferense
	 * runs.
	 */
	public static void forceOpenNetworkPreferense() {
		openProxySettings = true;
	}

	public static boolean openNetworkPreferense() {
		return openProxySettings;
	}

	/**
	 * Stores true under UNLOCK_ followed by the version. getUnlockInstallation reads the same key
	 * and gets false when it was never set.
	 */
	public static void setUnlockInstallation(String version) {
		getPrefStore().setValue("UNLOCK_" + version, true);

	}

	/**
	 * Taken from PlatformUI on first use and cached in the static field.
	 */
	private static IPreferenceStore getPrefStore() {
		if (prefStore == null) {
			prefStore = PlatformUI.getPreferenceStore();
		}
		return prefStore;
	}

	public static boolean getUnlockInstallation(String version) {
		return getPrefStore().getBoolean("UNLOCK_" + version);
	}

	public static Object defaultIfNull(Object object, Object defaultValue) {
	    return object != null ? object : defaultValue;
	}

	/**
	 * Writes the code to the selected firm's row, then updates the singleton's in-memory setting
	 * without a refresh. saveSetting only prints its errors, so the in-memory value changes even
	 * when the database update fails.
	 */
	public static void saveAutoChannelUpdate(AutoChannelUpdate autoChannelUpdate) {
		saveSetting(SettingsUtils.AUTO_AGGIORN_CANALE_B2B, autoChannelUpdate.getValue());
		SettingsUtils.getInstance().settings.setAutoChannelUpdate(autoChannelUpdate);
	}

	/**
	 * The column name is concatenated into the statement while the value and the firm are bound,
	 * so field must be one of this class's column constants. Only the selected firm's row is
	 * updated, and errors are printed, not thrown.
	 */
	public static void saveSetting(String field, Object value) {
		final String updateQuery = "UPDATE " + SqlLibrary.getInstance().getFileLibraryName("FTPSET55F") +" SET " +
				field + " = ? " + getFirmParameterClause();
		try (PreparedStatement ps = StatementFactory.newReadOnlyStreamStatement(updateQuery)) {
			System.out.println("Scrivo le proprietà del proxy in FTPSET55F");		
			ps.setObject(1, value);
			ps.setString(2, getSelectedFirm());
			ps.executeUpdate();
			System.out.println("valore del campo " + field + " aggiornao a " + value);
		} 
		catch (Exception e) {
			e.printStackTrace();
		} 
	}
	/**
	 * True when RICCODF held exactly "S" after trimming.
	 */
	public boolean getRichCodFor() {
		return this.settings.getRichCodFor();
	}

	public boolean isConvMaiuscRichCodFor() {
		return this.settings.isConvMaiuscRichCodFor();
	}

	public boolean isEsponiNumNsRegLettDiInt() {
		return this.settings.isEsponiNumNsRegLettDiInt();
	}
	
	public boolean isEsponiRifeOrdineNoRiga() {
		return this.settings.isEsponiRifeOrdineNoRiga();
	}
	
	public boolean isExtractProvinceForForeignCustomers() {
		return this.settings.isExtractProvinceForForeignCustomers();
	}

	public boolean isExcludeForForeignCustomerWithoutChannelCode() {
		return this.settings.isExcludeForForeignCustomerWithoutChannelCode();
	}

	public boolean getCreateExcel() {
		return this.settings.getCreateExcel();
	}

	public String getUserCustomForDocumental() {
		return this.settings.getUserCustomForDocumental();
	}

	public String getSrvCustomForDocumental() {
		return this.settings.getSrvCustomForDocumental();
	}

	public String getDirCustomForDocumental() {
		return this.settings.getDirCustomForDocumental();
	}

	/**
	 * Drops both documental caches, so the next getLoginDocumentManagement and
	 * isDocumentale82Active calls rebuild them.
	 */
	public static void clearToDocumental() {
		loginDocumentManagement = null;
		isDocumentale82Active = null;
	}
	
	/**
	 * True only for exactly "S"; calling equals on the literal makes a null stored value give
	 * false. The CDF check below follows the same rule.
	 */
	public static boolean isNewFEXMLActive() {
		return "S".equals(getInstance().settings.getNewFEXmlActivation());
		
	}
	public static boolean isNewCDFXMLActive() {
		return "S".equals(getInstance().settings.getNewCDFXmlActivation());
	}
	
	public static java.lang.String getPeppolID() {
		return getInstance().getPEPPOLFirmId();
		
	}
	
	public static void setPartitaIva(String value) {
		partitaIva = value;
	}
	
	public static String getPartitaIva() {
		return partitaIva;
	}

	public boolean isAnalyticActived() {
		return settings.getAnalyticActivation();
	}
	
	public BigDecimal getActivationDateReverseInvoices() {
		return this.settings.getActivationDateReverseInvoices();
	}
	
	public String getOfficeChannelCodeReverseInvoices() {
		return this.settings.getOfficeChannelCodeReverseInvoices();
	}
	
	public String getPecMailReverseInvoices() {
		return this.settings.getPecMailReverseInvoices();
	}

	public java.lang.String getTaxRegimeReverseInvoices() {
		return this.settings.getTaxRegimeReverseInvoices();
	}

	public BigDecimal getArchDateLimitReceivedInvoices() {
		return settings.getArchDateLimitReceivedInvoices();
	}

	public BigDecimal getArchDateWipReceivedInvoices() {
		return settings.getArchDateWipReceivedInvoices();
	}

	public BigDecimal getArchDateLimitSendInvoices() {
		return settings.getArchDateLimitSendInvoices();
	}

	public BigDecimal getArchDateWipSendInvoices() {
		return settings.getArchDateWipSendInvoices();
	}

	/**
	 * Writes through the singleton rather than this, so even a call on another instance changes
	 * the shared settings. setArchDateLimitCommunicationInvoices does the same.
	 */
	public void setArchDateLimitSendInvoices(BigDecimal activationDate) {
		SettingsUtils.getInstance().settings.setArchDateLimitSendInvoices(activationDate);		
	}
	
	public String getReceivedElectronicInvoicesColumnFilter() {
		return settings.getReceivedElectronicInvoicesColumnFilter();
	}

	public String getReceivedElectronicInvoicesValuesFilter() {
		return settings.getReceivedElectronicInvoicesValuesFilter();
	}

	/**
	 * Left-pads the stored number's text with zeros to six characters; longer text is returned
	 * unchanged. Example: 345 gives 000345, and 0 gives 000000. The stored value must be non-null.
	 */
	public String getArchDateLimitCommunicationInvoices() {
		String dateString = settings.getArchDateLimitCommunicationInvoices().toString();
		if (dateString.toString().length() < 6 ) {
			dateString ="000000".substring(0, 6-dateString.toString().length())+dateString.toString();						
		}
		return dateString;
	}

	/**
	 * Same six-character zero padding, applied to the DTARICCDF value.
	 */
	public String getArchDateWipCommunicationInvoices() {
		String dateString = settings.getArchDateWipCommunicationInvoices().toString();
		if (dateString.toString().length() < 6 ) {
			dateString ="000000".substring(0, 6-dateString.toString().length())+dateString.toString();						
		}
		return dateString;
	}

	public void setArchDateLimitCommunicationInvoices(BigDecimal activationDate) {
		SettingsUtils.getInstance().settings.setArchDateLimitCommunicationInvoices(activationDate);
	}

	public String getColumnToFilterReverseInvoicesIntegration() {
		return settings.getColumnToFilterReverseInvoicesIntegration();
	}

	public String getNoticeCodeToExemptionCode() {
		return settings.getNoticeCodeToExemptionCode();
	}

	public int getNoticeRowToExemptionCode() {
		return settings.getNoticeRowToExemptionCode();
	}
	
	public int getNoticeRowParticularCases() {
		return settings.getNoticeRowParticularCases();
	}

	public String getTableGetIbanF24() {
		return settings.getTableGetIbanF24();
	}

	public boolean isFlagCheckSignatoryF24() {
		return settings.isFlagCheckSignatoryF24();
	}

	public String getDirectoryPathF24() {
		switch (OsCheck.getOperatingSystemType()) {
		case Windows: {
			return this.settings.getWindowsPathF24();
		}
		case MacOS: {
			return this.settings.getOsxPathF24();
		}
		case Linux: {
			return this.settings.getLinuxPathF24();
		}
		case Other: {
			return null;
		}
		}
		return null;
	}

	/**
	 * Holder-class idiom: the JVM initializes this class, and so builds INSTANCE, once on the
	 * first getInstance call, under its class-initialization locking.
	 */
	private static class SingletonHolder {
		private static final SettingsUtils INSTANCE = new SettingsUtils();
	}
}
