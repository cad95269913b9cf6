/*
 * Holds the adex module's settings as a mutable bean. Most settings are private fields with a
 * getter and a setter, and nothing beyond a few conversions is checked. Two nested enums turn
 * stored single-digit codes or descriptions into fixed choices, and the setters for the
 * bollettario reference and for the VAT code of quantity-only rows resolve through them. Several
 * setters turn a stored string into a boolean, so they need a non-null argument. The mod770 and
 * createExcel getters read fields that start out null, so their setters must run first. Windows,
 * Linux and macOS paths are kept apart, and nothing here picks one for the running system.
 */
package it.smi.adex.utils.adexutils;

import java.math.BigDecimal;

/**
 * A new instance carries only Java's defaults: int fields 0, boolean fields false, and every
 * reference, including the wrapper Boolean createExcel and both mod770 fields, null. Every field
 * holds exactly what its setter was given, apart from the enum and string-flag conversions. There
 * is no synchronization, so an instance shared between threads needs outside coordination.
 */
public class AdexSettings {
	/**
	 * Placement of the bollettario reference relative to a number: none, before it, or after it.
	 * Each constant pairs an Italian display description with the code "1", "2" or "3" under which
	 * the choice is stored.
	 */
	public enum RIFERIM_BOL {
		NO("Nessun riferimento", "1"),
		PRIMA("Prima del numero", "2"),
		DOPO("Dopo il numero", "3");

		/**
		 * Display text matched by fromString; it must stay unique among the constants, or the
		 * first one declared wins the lookup.
		 */
		private final String description;
		/**
		 * Stored code matched by fromValue; the shown code never reassigns it after construction.
		 */
		private String value;

		private RIFERIM_BOL(String description, String value) {
			this.description = description;
			this.value = value;
		}

		public String getDescription() {
			return description;
		}

		public String getValue() {
			return value;
		}

		/**
		 * Scans the three constants in declaration order and compares descriptions ignoring case,
		 * so "prima del numero" returns PRIMA. Unlike the built-in valueOf, it returns null for
		 * unknown or null text instead of throwing, and it does no trimming, so a trailing space
		 * fails the match.
		 */
		public static RIFERIM_BOL fromString(String desc) {
			if (desc != null) {
				for (RIFERIM_BOL b : RIFERIM_BOL.values()) {
					if (desc.equalsIgnoreCase(b.description)) {
						return b;
					}
				}
				// Reached when a non-null description matches none of the constants.
				return null;
			}
			return null;
		}

		/**
		 * Matches the stored code, not the description: "3" returns DOPO, while "4", " 3" or null
		 * return null. setRiferimentoBollettario relies on this lookup, so an unknown code
		 * silently leaves that setting null.
		 */
		public static RIFERIM_BOL fromValue(String code) {
			if (code != null) {
				for (RIFERIM_BOL b : RIFERIM_BOL.values()) {
					if (code.equalsIgnoreCase(b.value)) {
						return b;
					}
				}
				return null;
			}
			return null;
		}
	}

	/**
	 * Order in which a VAT code is looked up for rows that carry only a quantity: the MB table
	 * alone, the MB table then the row, or the row then the MB table. These are stored as codes
	 * "1" to "3".
	 */
	public enum VALOR_IVA_A_QTA {
		MB("Da tabella MB", "1"),
		MB_E_RIGA("Da tabella MB e poi dalla riga", "2"),
		RIGA_E_MB("Dalla riga e poi da tabella MB", "3");

		/**
		 * Description text compared by fromString, ignoring case.
		 */
		private final String description;
		private String value;

		private VALOR_IVA_A_QTA(String description, String value) {
			this.description = description;
			this.value = value;
		}

		public String getDescription() {
			return description;
		}

		public String getValue() {
			return value;
		}

		/**
		 * Same lookup rule as in RIFERIM_BOL: a case-insensitive match on the description in
		 * declaration order, with null for no match or null input. For example, "da tabella mb"
		 * returns MB.
		 */
		public static VALOR_IVA_A_QTA fromString(String desc) {
			if (desc != null) {
				for (VALOR_IVA_A_QTA b : VALOR_IVA_A_QTA.values()) {
					if (desc.equalsIgnoreCase(b.description)) {
						return b;
					}
				}
				return null;
			}
			return null;
		}

		/**
		 * Resolves a stored code: "2" returns MB_E_RIGA, and anything other than "1" to "3"
		 * returns null. setValorizzazioneCodiceIvaPerRigheSolaQta stores whatever this returns.
		 */
		public static VALOR_IVA_A_QTA fromValue(String code) {
			if (code != null) {
				for (VALOR_IVA_A_QTA b : VALOR_IVA_A_QTA.values()) {
					if (code.equalsIgnoreCase(b.value)) {
						return b;
					}
				}
				return null;
			}
			return null;
		}
	}

	// Mesi di passato per sincronizzare il pregresso delle fatture attive
	private int mesiDiSincronizzazioneFattureAttive;
	/**
	 * Null when the code passed to its setter matched no constant or was null, so readers of the
	 * getter must handle null.
	 */
	private VALOR_IVA_A_QTA valorizzazioneCodiceIvaPerRigheSolaQta;
	/**
	 * True only when the string given to setAttivaControlliAggiuntiviSDI equals "1" exactly.
	 */
	private boolean attivaControlliAggiuntiviSDI;
	/**
	 * Set the same way as attivaControlliAggiuntiviSDI: "1" gives true, and any other non-null
	 * string gives false.
	 */
	private boolean confermaInvioFatture;
	/**
	 * Plain int with no range check, 0 until set.
	 */
	private int progressivoInvioPartenza;

	/**
	 * Resolved through RIFERIM_BOL.fromValue; null when the stored code is unknown.
	 */
	private RIFERIM_BOL riferimentoBollettario;
	private String userIX;
	/**
	 * Holds the very array the caller passed; no copy is made in either direction, so changes to
	 * that array show up here.
	 */
	private byte[] passwordIX;
	/**
	 * Reached through isGenerateOnlyXml and setGenerateOnlyXml, not through accessors named after
	 * the field.
	 */
	private boolean noIx;
	private String windowsPath;
	private String linuxPath;
	private String osxPath;
	/**
	 * Exposed through the accessors suffixed PA, to tell it apart from fatturaServiceProviderPR.
	 */
	private String fatturaServiceProvider;
	
	// Fatturazione Privati
	private String userIXPrivati;
	/**
	 * Same reference semantics as passwordIX: the array is shared with the caller, not copied.
	 */
	private byte[] passwordIXPrivati;
	/**
	 * Kept as a BigDecimal; no conversion to a date type happens in this class.
	 */
	private BigDecimal dataAvvioB2B;
	/**
	 * Read and written through isForeignInvoices and setForeignInvoices.
	 */
	private boolean showForeignInvoices;
	private BigDecimal startDateForeignInvoices;
	/**
	 * Reached through isGenerateOnlyXmlPrivati and setGenerateOnlyXmlPrivati.
	 */
	private boolean noIxPrivati;
	private String windowsPathPrivati;
	private String linuxPathPrivati;
	private String osxPathPrivati;
	private String fatturaServiceProviderPR;
	
	// scheda note da utilizzare per leggere il codice canale B2B
	// es: "FORNITORI" oppure "ANAGRAFE FORNITORI ALTRE INFORMAZIONI"
	private String schedaNotCanaleB2B;
	// la riga della scheda note su cui è presente il codice canale B2B
	// es: 1
	private int rigaSchedaNotCanaleB2B;
	
	// leggo l'indirizzo mail PEC da una scheda note sulla anagrafica fornitore
	private String schedaNotPECB2B;
	// la riga della scheda note su cui è presente il pec  
	private int rigaSchedaNotPECB2B;
	
	private String serviceProviderPEPPOL;
	private String userIXPEPPOL;
	/**
	 * Stored by reference, like the other password arrays.
	 */
	private byte[] passwordIXPEPPOL;
	private String bollettarioPEPPOL;
	/**
	 * Stored as a single string; this class neither splits nor checks it.
	 */
	private String listaBollettariDaEscludere;
	private String peppolFirmId;
	/**
	 * Reached through isGenerateOnlyXmlPEPPOL and setGenerateOnlyXmlPEPPOL.
	 */
	private boolean noIxPEPPOL;
	private String windowsPathPEPPOL;
	private String linuxPathPEPPOL;
	private String osxPathPEPPOL;
	
	// percorsi LI
	private String windowsPathLI;
	/**
	 * The three LI paths are reached through getLIWindowsPath, getLILinuxPath and getLIOsxPath,
	 * whose names put LI first.
	 */
	private String linuxPathLI;
	private String osxPathLI;
	
	private String proxyHost;
	/**
	 * Held as text; nothing here parses it or checks its range.
	 */
	private String proxyDoor;
	private boolean proxyLog;
	private String proxyUser;
	/**
	 * The proxy password array is shared with the caller, not copied.
	 */
	private byte[] proxyPwd;
	private boolean proxyNtlm;

	/**
	 * Separate from countryId and transmissionCode below; setting one pair does not touch the
	 * other.
	 */
	private String nationId;
	private String transmCode;

	private String countryId;
	private String transmissionCode;
	private String transmissionCodeSost;
	private String chargeCode;
	/**
	 * Reached through isEnableChargeCode and setEnableChargeCode.
	 */
	private boolean checkAbilCarica;

	// gestione del mod770
	private String mod770CustProgram;
	/**
	 * Null until setMod770BeforeCallActive runs. isMod770BeforeCallActive calls equals on it, so
	 * the setter must come first.
	 */
	private BigDecimal mod770BeforeCall;
	/**
	 * Written only by setMod770AfterCallActive with a BigDecimal and compared against
	 * BigDecimal.ONE, so it must also be set before it is read.
	 */
	private Object mod770AfterCall;
	
	// gestione del canale B2B
	private String modoReperimCanaleB2B;
	
	// modalita di selezione allega PDF del cliente
	private String allegaPDFClienteperInclusioneEsclusione;
	
	// Allega PDF per PA (N, V, C)
	private String allegaPDFperPA;
	/**
	 * Free text with no validation, read and written through the accessors suffixed _B2B.
	 */
	private String allegaPDFperB2B;
	
	// path sorgente dei PDF fatture passive elettroniche da spostare
	private String windowsSourcePathReceivedInvoices;
	/**
	 * Source folders on the three platforms; the destination folders are kept in a separate
	 * triple.
	 */
	private String linuxSourcePathReceivedInvoices;
	private String osxSourcePathReceivedInvoices;
	
	// path di destinazione dei PDF fatture passive elettroniche
	private String windowsDestPathReceivedInvoices;
	private String linuxDestPathReceivedInvoices;
	private String osxDestPathReceivedInvoices;
	
	// abilita pdf Xc
	private boolean checkPdfXc;
	
	// abilita pdf documentale
	private boolean checkPdfDocumentale;
	
	/**
	 * Stored as given, with no check against a list of values.
	 */
	private String naturaPerCommenti;
	
	/**
	 * Kept as text; no version parsing or comparison happens here.
	 */
	private String smbProtocolVersion;
	
	// Sovrascrittura documenti in pubblicazione: S-sovrascrittura, N-no
	private String overwriteDocuments;
	
	// abilita pdf Allegato S
	private boolean checkAllegatoPdfS;
	
	// abilita pdf Allegato M
	private boolean checkAllegatoPdfM;
	
	// abilita pdf Allegato D
	private boolean checkAllegatoPdfD;
	
	// abilita la scrittura della data di estrazione
	private boolean dateEstrazione;
	
	// abilita la richiesta di elenco fornitori selezionati
	private boolean richCodFor;
	
	// conversione in maiuscolo dei codici fornitore richiesti
	private boolean convMaiuscRichCodFor;

	private String receivedElectronicInvoicesColumnFilter;
	/**
	 * Paired with receivedElectronicInvoicesColumnFilter; both are stored verbatim and interpreted
	 * elsewhere.
	 */
	private String receivedElectronicInvoicesValuesFilter;
	
	// impostazioni custom per il documentale
	private String userCustomForDocumental;
	private String srvCustomForDocumental;
	private String dirCustomForDocumental;
	private BigDecimal archDateLimitReceivedInvoices;
	/**
	 * The arch date fields are BigDecimal values with no ordering rule enforced between the limit
	 * and wip values.
	 */
	private BigDecimal archDateWipReceivedInvoices;
	private BigDecimal archDateLimitSendInvoices;
	private BigDecimal archDateWipSendInvoices;
	private BigDecimal archDateLimitCommunicationInvoices;
	private BigDecimal archDateWipCommunicationInvoices;
	
	/**
	 * Exposed as isSimplifiedCommunication and setSimplifiedCommunication.
	 */
	private boolean checkComunicazioneSemplificata;
	// path per la gestione del file da inviare alla Spagna
	private String windowsPathSpain;
	private String linuxPathSpain;
	private String osxPathSpain;
	private String prog1Spain;
	private String prog2Spain;

	// path per la dichiarazione IVA GB
	private String windowsPathGB;
	private String linuxPathGB;
	private String osxPathGB;
	/**
	 * Stored next to the three platform paths as a fourth path with its own accessor.
	 */
	private String batPathGB;
	
	// path per MOD347
	private String windowsPathMod347;
	private String linuxPathMod347;
	private String osxPathMod347;
	
	// path per la dichiarazione IVA IT
	private String windowsPathIT;
	private String linuxPathIT;
	private String osxPathIT;
	private String batPathIT;
	/**
	 * Wrapper Boolean, so it is null until setCreateExcel runs and getCreateExcel unboxes it.
	 */
	private Boolean createExcel;

	/**
	 * Reached through the accessors suffixed ITVatDeclaration, like the other IT fields.
	 */
	private String personalizedProgramIT;
	
	private boolean includeRowOfAccountingOfReceipts;
	private boolean includeRowsReceipt;
	
	private String tableGetIbanF24;
	private boolean flagCheckSignatoryF24;
	private String windowsPathF24;
	private String linuxPathF24;
	private String osxPathF24;
	
	private String cliAutoIT;
	private String forAutoIT;
	
	/**
	 * Reached through getCodiceISOTrasmittenteITVatDeclaration, a name that differs from the
	 * field.
	 */
	private String codISOIT;
	private String identificativoIT;
	
	// Schema Autofatturazione: percorsi e schede note per il self billing
	private String windowsPathSelfBilling;
	private String linuxPathSelfBilling;
	private String osxPathSelfBilling;
	private String schedaNotRegimefiscSelfBilling;
	/**
	 * Row number on the note sheet, 0 until its setter runs.
	 */
	private int rigaSchedaNotRegimefiscSelfBilling;
	
	// se abilitato riporta nell'xml il numero lotto archiviato su ftacc
	private boolean riflottoudcftacc;
	
	// abilita il riporto per riga fattura del numero lotto assegnato
	private boolean riflottoudcft;
	
	// abilita il riporto per riga fattura del numero lotto e del codice articolo
	private boolean riflottoudcftest;
	
	// abilita il riporto della data di scadenza del lotto su xml
	private boolean rifdtscadlotto;
	
	// impostazioni per update automatico dei canali
	private SettingsUtils.ChannelUpdateMode channelUpdateMode;
	/**
	 * Typed with a nested type of SettingsUtils; this class only stores and returns it.
	 */
	private SettingsUtils.AutoChannelUpdate autoChannelUpdate;
	
	// impostazioni per l'analisi dei canali obsoleti
	private boolean reportObsoleteChannels;
	
	// flag per il riporto della matricola FT
	private boolean rifMatricolaftest;
	/**
	 * Like rifMatricolaftest, this and the next flag are true only when their setter gets exactly
	 * "S".
	 */
	private boolean rifMatricolaft;
	private boolean rifMatricolaftacc;
	
	private boolean esponiNumNsRegLettDiInt;
	private boolean esponiRifeOrdineNoRiga;
	
	// ricerca delle province dei clienti esteri
	private boolean extractProvinceForForeignCustomers;
	
	// esclude le fatture dei clienti esteri senza codice canale
	private boolean excludeForForeignCustomerWithoutChannelCode;
	
	/**
	 * Reached through getAnalyticActivation and setAnalyticActivation.
	 */
	private boolean checkAttivazioneAnalitica;
	
	// dati per l'analitica CE
	private String analisiCe;
	private String tipoRiclassificatoCe;
	private String tipoDatoCorrenteCe;
	// dati per l'analitica SP
	private String analisiSp;
	private String tipoRiclassificatoSp;
	private String tipoDatoCorrenteSp;
	// dati per l'analitica
	private String settore;
	/**
	 * BigDecimal with no scale or sign check.
	 */
	private BigDecimal patNetto;
	private String analisiFornitori;
	
	private boolean flagIndexAndCalc;
	
	private boolean subAndParasubPresence;
	
	// tipo di societa
	private String typeOfCompany;
	
	// schema di calcolo dscr
	private String schemaCalcoloDscr;
	
	/**
	 * Stored as given, next to schemaCalcoloDscr.
	 */
	private String nomeSchema;
	
	// analitica dscr
	private String analisiDscr;
	
	// attivazione del nuovo tracciato FE
	private String attivaNuovoTracciatoFE;
	// attivazione del nuovo tracciato CDF
	private String attivaNuovoTracciatoCDF;
	
	/**
	 * This and the next three fields have generic names, but they are reached only through
	 * accessors suffixed ReverseInvoices.
	 */
	private BigDecimal activationDate;
	private String officeChannelCode;
	private String pecMail;
	private String taxRegime;
	private String windowsPathReverseInvoicesIntegration;
	private String linuxPathReverseInvoicesIntegration;
	private String osxPathReverseInvoicesIntegration;
	/**
	 * Column name stored verbatim for filtering elsewhere.
	 */
	private String columnToFilterReverseInvoicesIntegration;
	
	// scheda note e righe per il codice di esenzione
	private String noticeCodeToExemptionCode;
	/**
	 * Reached through getNoticeRowToExemptionCode and setNoticeRowToExemptionCode, whose names
	 * differ from the field's.
	 */
	private int    truncNoticeForExemptionCode; 
	/**
	 * Reached through getNoticeRowParticularCases and setNoticeRowParticularCases.
	 */
	private int	   truncNoticeForParticularCases;

	public String getUserIX() {
		return userIX;
	}

	public void setUserIX(String userIX) {
		this.userIX = userIX;
	}

	/**
	 * Returns the stored array itself, so a caller that clears it after use also clears the
	 * setting.
	 */
	public byte[] getPasswordIX() {
		return passwordIX;
	}

	/**
	 * Keeps the caller's array reference; a later change to that array changes the stored password
	 * too.
	 */
	public void setPasswordIX(byte[] passwordIX) {
		this.passwordIX = passwordIX;
	}

	/**
	 * Returns noIx, the field behind the generate-only-XML option.
	 */
	public boolean isGenerateOnlyXml() {
		return noIx;
	}

	public void setGenerateOnlyXml(boolean noIx) {
		this.noIx = noIx;
	}

	public String getWindowsPath() {
		return windowsPath;
	}

	public void setWindowsPath(String windowsPath) {
		this.windowsPath = windowsPath;
	}

	public String getLinuxPath() {
		return linuxPath;
	}

	public void setLinuxPath(String linuxPath) {
		this.linuxPath = linuxPath;
	}

	public String getOsxPath() {
		return osxPath;
	}

	public void setOsxPath(String osxPath) {
		this.osxPath = osxPath;
	}

	// impostazioni della comunicazione dati fatture
	private String userIXComDatiFat;
	/**
	 * The ComDatiFat fields are declared below the first accessors; Java lets members appear
	 * anywhere in the class body.
	 */
	private byte[] passwordIXComDatiFat;
	/**
	 * Reached through isGenerateOnlyXmlComDatiFat and setGenerateOnlyXmlComDatiFat.
	 */
	private boolean noIxComDatiFat;
	private String windowsPathComDatiFat;
	private String linuxPathComDatiFat;
	private String osxPathComDatiFat;
	private String prog1ComDatiFat;
	private String prog2ComDatiFat;

	public String getUserIXPrivati() {
		return userIXPrivati;
	}

	public void setUserIXPrivati(String userIXPrivati) {
		this.userIXPrivati = userIXPrivati;
	}

	public byte[] getPasswordIXPrivati() {
		return passwordIXPrivati;
	}

	/**
	 * Shares the caller's array, with no defensive copy.
	 */
	public void setPasswordIXPrivati(byte[] passwordIXPrivati) {
		this.passwordIXPrivati = passwordIXPrivati;
	}

	/**
	 * Returns noIxPrivati.
	 */
	public boolean isGenerateOnlyXmlPrivati() {
		return noIxPrivati;
	}

	public void setGenerateOnlyXmlPrivati(boolean noIx) {
		this.noIxPrivati = noIx;
	}

	public String getWindowsPathPrivati() {
		return windowsPathPrivati;
	}

	public void setWindowsPathPrivati(String windowsPath) {
		this.windowsPathPrivati = windowsPath;
	}

	public String getLinuxPathPrivati() {
		return linuxPathPrivati;
	}

	public void setLinuxPathPrivati(String linuxPath) {
		this.linuxPathPrivati = linuxPath;
	}

	public String getOsxPathPrivati() {
		return osxPathPrivati;
	}

	public void setOsxPathPrivati(String osxPath) {
		this.osxPathPrivati = osxPath;
	}
	
	public String getUserIXPEPPOL() {
		return userIXPEPPOL;
	}
 
	public void setUserIXPEPPOL(String userIXPEPPOL) {
		this.userIXPEPPOL = userIXPEPPOL;
	}

	public byte[] getPasswordIXPEPPOL() {
		return passwordIXPEPPOL;
	}

	/**
	 * Stores the array reference as is.
	 */
	public void setPasswordIXPEPPOL(byte[] passwordIXPEPPOL) {
		this.passwordIXPEPPOL = passwordIXPEPPOL;
	}

	/**
	 * Returns noIxPEPPOL.
	 */
	public boolean isGenerateOnlyXmlPEPPOL() {
		return noIxPEPPOL;
	}

	public void setGenerateOnlyXmlPEPPOL(boolean noIxPEPPOL) {
		this.noIxPEPPOL = noIxPEPPOL;
	}

	public String getWindowsPathPEPPOL() {
		return windowsPathPEPPOL;
	}

	public void setWindowsPathPEPPOL(String windowsPath) {
		this.windowsPathPEPPOL = windowsPath;
	}

	public String getLinuxPathPEPPOL() {
		return linuxPathPEPPOL;
	}

	public void setLinuxPathPEPPOL(String linuxPath) {
		this.linuxPathPEPPOL = linuxPath;
	}

	public String getOsxPathPEPPOL() {
		return osxPathPEPPOL;
	}

	public void setOsxPathPEPPOL(String osxPath) {
		this.osxPathPEPPOL = osxPath;
	}
	
	/**
	 * Returns windowsPathLI; the LI prefix sits in the method name, not at the end as in the other
	 * path accessors.
	 */
	public String getLIWindowsPath() {
		return windowsPathLI;
	}

	public void setLIWindowsPath(String windowsPath) {
		this.windowsPathLI = windowsPath;
	}

	public String getLILinuxPath() {
		return linuxPathLI;
	}

	public void setLILinuxPath(String linuxPath) {
		this.linuxPathLI = linuxPath;
	}

	public String getLIOsxPath() {
		return osxPathLI;
	}

	public void setLIOsxPath(String osxPath) {
		this.osxPathLI = osxPath;
	}	

	public String getProxyHost() {
		return proxyHost;
	}

	public void setProxyHost(String proxyHost) {
		this.proxyHost = proxyHost;
	}

	/**
	 * Returns the port text exactly as stored.
	 */
	public String getProxyDoor() {
		return proxyDoor;
	}

	public void setProxyDoor(String proxyDoor) {
		this.proxyDoor = proxyDoor;
	}

	public boolean isProxyLog() {
		return proxyLog;
	}

	public void setProxyLog(boolean proxyLog) {
		this.proxyLog = proxyLog;
	}

	public String getProxyUser() {
		return proxyUser;
	}

	public void setProxyUser(String proxyUser) {
		this.proxyUser = proxyUser;
	}

	public byte[] getProxyPwd() {
		return proxyPwd;
	}

	/**
	 * Stores the proxy password array by reference.
	 */
	public void setProxyPwd(byte[] proxyPwd) {
		this.proxyPwd = proxyPwd;
	}

	public boolean isProxyNtlm() {
		return proxyNtlm;
	}

	public void setProxyNtlm(boolean proxyNtlm) {
		this.proxyNtlm = proxyNtlm;
	}

	public String getNationId() {
		return nationId;
	}

	public void setNationId(String nationId) {
		this.nationId = nationId;
	}

	public String getTransmCode() {
		return transmCode;
	}

	public void setTransmCode(String transmCode) {
		this.transmCode = transmCode;
	}

	public String getCountryId() {
		return countryId;
	}

	public void setCountryId(String countryId) {
		this.countryId = countryId;
	}

	public String getTransmissionCode() {
		return transmissionCode;
	}

	public void setTransmissionCode(String transmissionCode) {
		this.transmissionCode = transmissionCode;
	}

	public String getTransmissionCodeSost() {
		return transmissionCodeSost;
	}

	public void setTransmissionCodeSost(String transmissionCodeSost) {
		this.transmissionCodeSost = transmissionCodeSost;
	}

	public String getChargeCode() {
		return chargeCode;
	}

	public void setChargeCode(String chargeCode) {
		this.chargeCode = chargeCode;
	}

	/**
	 * Returns checkAbilCarica.
	 */
	public boolean isEnableChargeCode() {
		return checkAbilCarica;
	}

	public void setEnableChargeCode(boolean checkAbilCarica) {
		this.checkAbilCarica = checkAbilCarica;
	}
	
	public String getBollettarioPEPPOL() {
		return bollettarioPEPPOL;
	}

	public void setBollettarioPEPPOL(String bollettario) {
		this.bollettarioPEPPOL = bollettario;
	}
	
	/**
	 * Returns the raw string; any list separator is handled by the caller.
	 */
	public String getListaBollettariDaEscludere() {
		return listaBollettariDaEscludere;
	}

	public void setListaBollettariDaEscludere(String bollettari) {
		this.listaBollettariDaEscludere = bollettari;
	}

	public String getUserIXComDatiFat() {
		return userIXComDatiFat;
	}

	public void setUserIXComDatiFat(String userIXComDatiFat) {
		this.userIXComDatiFat = userIXComDatiFat;
	}

	public byte[] getPasswordIXComDatiFat() {
		return passwordIXComDatiFat;
	}

	/**
	 * Shares the caller's array.
	 */
	public void setPasswordIXComDatiFat(byte[] passwordIXComDatiFat) {
		this.passwordIXComDatiFat = passwordIXComDatiFat;
	}

	/**
	 * Returns noIxComDatiFat.
	 */
	public boolean isGenerateOnlyXmlComDatiFat() {
		return noIxComDatiFat;
	}

	public void setGenerateOnlyXmlComDatiFat(boolean noIx) {
		this.noIxComDatiFat = noIx;
	}

	public String getWindowsPathComDatiFat() {
		return windowsPathComDatiFat;
	}

	public void setWindowsPathComDatiFat(String windowsPath) {
		this.windowsPathComDatiFat = windowsPath;
	}

	public String getLinuxPathComDatiFat() {
		return linuxPathComDatiFat;
	}

	public void setLinuxPathComDatiFat(String linuxPath) {
		this.linuxPathComDatiFat = linuxPath;
	}

	public String getOsxPathComDatiFat() {
		return osxPathComDatiFat;
	}

	public void setOsxPathComDatiFat(String osxPath) {
		this.osxPathComDatiFat = osxPath;
	}

	public String getProg1ComDatiFat() {
		return prog1ComDatiFat;
	}

	public void setProg1ComDatiFat(String prog1ComDatiFat) {
		this.prog1ComDatiFat = prog1ComDatiFat;
	}
	
	/**
	 * This setter and the PDF and attachment setters after it are declared apart from their
	 * getters, which come later in the class.
	 */
	public void setSimplifiedCommunication(boolean checkComunicazioneSemplificata) {
		this.checkComunicazioneSemplificata = checkComunicazioneSemplificata;
	}
	
	public void setPdfXc(boolean checkPdfXc) {
		this.checkPdfXc = checkPdfXc;
	}
	
	public void setAllegatoPdfS (boolean checkAllegatoPdfS) {
		this.checkAllegatoPdfS = checkAllegatoPdfS;
	}
	
	public void setAllegatoPdfM (boolean checkAllegatoPdfM) {
		this.checkAllegatoPdfM = checkAllegatoPdfM;
	}
	
	public void setAllegatoPdfD (boolean checkAllegatoPdfD) {
		this.checkAllegatoPdfD = checkAllegatoPdfD;
	}
	
	public void setPdfDocumentale(boolean checkPdfDocumentale) {
		this.checkPdfDocumentale = checkPdfDocumentale;
	}
	
	/**
	 * Writes checkRetrieveExtendedDocumentNumber, a field declared further down, and read back by
	 * isRetrievingExtendedDocumentNumber.
	 */
	public void setCheckRetrieveExtendedDocumentNumber(boolean checkRetrieveExtendedDocumentNumber) {
		this.checkRetrieveExtendedDocumentNumber = checkRetrieveExtendedDocumentNumber;
	}

	public String getProg2ComDatiFat() {
		return prog2ComDatiFat;
	}

	public void setProg2ComDatiFat(String prog2ComDatiFat) {
		this.prog2ComDatiFat = prog2ComDatiFat;
	}

	public String getWindowsPathSpain() {
		return windowsPathSpain;
	}

	public void setWindowsPathSpain(String windowsPathSpain) {
		this.windowsPathSpain = windowsPathSpain;
	}

	public String getLinuxPathSpain() {
		return linuxPathSpain;
	}

	public void setLinuxPathSpain(String linuxPathSpain) {
		this.linuxPathSpain = linuxPathSpain;
	}

	public String getOsxPathSpain() {
		return osxPathSpain;
	}

	public void setOsxPathSpain(String osxPathSpain) {
		this.osxPathSpain = osxPathSpain;
	}

	public String getProg1Spain() {
		return prog1Spain;
	}

	public void setProg1Spain(String prog1Spain) {
		this.prog1Spain = prog1Spain;
	}

	public String getProg2Spain() {
		return prog2Spain;
	}

	public void setProg2Spain(String prog2Spain) {
		this.prog2Spain = prog2Spain;
	}
	
	/**
	 * The GB accessors add VatDeclaration to the name, while the fields are called windowsPathGB
	 * and so on.
	 */
	public String getWindowsPathVatDeclarationGB() {
		return windowsPathGB;
	}

	public void setWindowsPathVatDeclarationGB(String windowsPathGB) {
		this.windowsPathGB = windowsPathGB;
	}

	public String getLinuxPathVatDeclarationGB() {
		return linuxPathGB;
	}

	public void setLinuxPathVatDeclarationGB(String linuxPathGB) {
		this.linuxPathGB = linuxPathGB;
	}

	public String getOsxPathVatDeclarationGB() {
		return osxPathGB;
	}

	public void setOsxPathVatDeclarationGB(String osxPathGB) {
		this.osxPathGB = osxPathGB;
	}
	
	public String getBatPathVatDeclarationGB() {
		return batPathGB;
	}

	public void setBatPathVatDeclarationGB(String batPathGB) {
		this.batPathGB = batPathGB;
	}
	
	public String getWindowsPathMod347() {
		return windowsPathMod347;
	}

	public void setWindowsPathMod347(String windowsPathMod347) {
		this.windowsPathMod347 = windowsPathMod347;
	}

	public String getLinuxPathMod347() {
		return linuxPathMod347;
	}

	public void setLinuxPathMod347(String linuxPathMod347) {
		this.linuxPathMod347 = linuxPathMod347;
	}

	public String getOsxPathMod347() {
		return osxPathMod347;
	}

	public void setOsxPathMod347(String osxPathMod347) {
		this.osxPathMod347 = osxPathMod347;
	}
	
	public String getWindowsPathITVatDeclaration() {
		return windowsPathIT;
	}

	public void setWindowsPathITVatDeclaration(String windowsPathIT) {
		this.windowsPathIT = windowsPathIT;
	}

	public String getLinuxPathITVatDeclaration() {
		return linuxPathIT;
	}

	public void setLinuxPathITVatDeclaration(String linuxPathIT) {
		this.linuxPathIT = linuxPathIT;
	}

	public String getOsxPathITVatDeclaration() {
		return osxPathIT;
	}

	public void setOsxPathITVatDeclaration(String osxPathIT) {
		this.osxPathIT = osxPathIT;
	}

	public String getBatPathITVatDeclaration() {
		return batPathIT;
	}

	public void setBatPathITVatDeclaration(String batPathIT) {
		this.batPathIT = batPathIT;
	}
	
	/**
	 * Returns cliAutoIT through a name suffixed ITVatDeclaration.
	 */
	public String getCliAutoITVatDeclaration() {
		return cliAutoIT;
	}

	public void setCliAutoITVatDeclaration(String cliAutoIT) {
		this.cliAutoIT = cliAutoIT;
	}

	public String getForAutoITVatDeclaration() {
		return forAutoIT;
	}

	public void setForAutoITVatDeclaration(String forAutoIT) {
		this.forAutoIT = forAutoIT;
	}
	
	public String getPersonalizedProgramITVatDeclaration() {
		return personalizedProgramIT;
	}

	public void setPersonalizedProgramITVatDeclaration(String personalizedProgramIT) {
		this.personalizedProgramIT = personalizedProgramIT;
	}
	
	public String getCodiceISOTrasmittenteITVatDeclaration() {
		return codISOIT;
	}

	public void setCodiceISOTrasmittenteITVatDeclaration(String codISOIT) {
		this.codISOIT = codISOIT;
	}

	public String getIdentificativoTrasmittenteITVatDeclaration() {
		return identificativoIT;
	}

	public void setIdentificativoTrasmittenteITVatDeclaration(String identificativoIT) {
		this.identificativoIT = identificativoIT;
	}
	
	public void setMod770CustProgram(String mod770CustProgram) {
		this.mod770CustProgram = mod770CustProgram;
	}

	public String getMod770CustProgram() {
		return mod770CustProgram;
	}
	
	/**
	 * BigDecimal.equals compares both value and scale, so only a 1 with scale 0 counts as active:
	 * new BigDecimal("1") gives true, while new BigDecimal("1.00") gives false even though
	 * compareTo finds them equal. A null field throws NullPointerException, so
	 * setMod770BeforeCallActive must be called first.
	 */
	public boolean isMod770BeforeCallActive() {
		return mod770BeforeCall.equals(BigDecimal.ONE);
	}

	/**
	 * Stores the value as given, scale included, which matters for the equals test in
	 * isMod770BeforeCallActive.
	 */
	public void setMod770BeforeCallActive(BigDecimal active) {
		this.mod770BeforeCall = active;
	}
	
	/**
	 * The field is declared as Object, but equals still dispatches to BigDecimal.equals for values
	 * stored by the setter, so the same scale rule holds: 1 is active and 1.0 is not. A null field
	 * throws, so the setter must run first.
	 */
	public boolean isMod770AfterCallActive() {
		return mod770AfterCall.equals(BigDecimal.ONE);
	}

	/**
	 * Widens the BigDecimal into the Object field.
	 */
	public void setMod770AfterCallActive(BigDecimal active) {
		this.mod770AfterCall = active;
	}
	
	public boolean isSimplifiedCommunication() {
		return checkComunicazioneSemplificata;
	}
	
	public boolean isPdfXc() {
		return checkPdfXc;
	}

	public boolean isAllegatoPdfS() {
		return checkAllegatoPdfS;
	}
	
	public boolean isAllegatoPdfM() {
		return checkAllegatoPdfM;
	}
	
	public boolean isAllegatoPdfD() {
		return checkAllegatoPdfD;
	}
	
	public boolean isPdfDocumentale() {
		return checkPdfDocumentale;
	}
	
	public String getNaturaPerCommenti() {
		return naturaPerCommenti;
	}

	public void setNaturaPerCommenti(String natura) {
		this.naturaPerCommenti = natura;
	}
	
	public void setSmbProtocolVersion(String smbProtocolVersion) {
		this.smbProtocolVersion = smbProtocolVersion;
	}
	
	public String getSmbProtocolVersion() {
		return smbProtocolVersion;
	}
	
	/**
	 * Takes a wrapper Boolean and unboxes it into a primitive field, so a null argument throws
	 * NullPointerException.
	 */
	public void setDateEstrazione(Boolean dateEstrazione) {
		this.dateEstrazione = dateEstrazione;
	}
	
	/**
	 * Returns false until setDateEstrazione has stored true.
	 */
	public boolean getDateEstrazione() {
		return this.dateEstrazione;
	}
	
	/**
	 * Stored verbatim with no check that it is one of the two letters named at the field.
	 */
	public void setOverwriteDocuments(String overwriteDocuments) {
		this.overwriteDocuments = overwriteDocuments;
	}
	
	public String getOverwriteDocuments() {
		return this.overwriteDocuments;
	}
	
	/**
	 * Returns the field written by setCheckRetrieveExtendedDocumentNumber; the getter and setter
	 * names differ.
	 */
	public boolean isRetrievingExtendedDocumentNumber() {
		return checkRetrieveExtendedDocumentNumber;
	}

	/**
	 * Writes checkRetrieveIntracommunityDocumentType, declared just below this group.
	 */
	public void setRetrieveIntracommunityDocumentType(boolean checkRetrieveIntracommunityDocumentType) {
		this.checkRetrieveIntracommunityDocumentType = checkRetrieveIntracommunityDocumentType;
	}
	
	public boolean isRetrievingIntracommunityDocumentType() {
		return checkRetrieveIntracommunityDocumentType;
	}
	
	/**
	 * Declared after its accessors, which Java allows; it is false until a setter runs.
	 */
	private boolean checkRetrieveExtendedDocumentNumber;
	
	private boolean checkRetrieveIntracommunityDocumentType;
	
	/**
	 * Returns fatturaServiceProvider; the PA suffix appears only in the method name.
	 */
	public String getFatturaServiceProviderPA() {
		return fatturaServiceProvider;
	}

	public void setFatturaServiceProviderPA(String provider) {
		this.fatturaServiceProvider = provider;
	}
	
	public String getFatturaServiceProviderPR() {
		return fatturaServiceProviderPR;
	}

	public void setFatturaServiceProviderPR(String provider) {
		this.fatturaServiceProviderPR = provider;
	}
	
	/**
	 * Stores the BigDecimal as given, with no date check.
	 */
	public void setDataAvvioB2B(BigDecimal data) {
		this.dataAvvioB2B = data;
	}
	
	public BigDecimal getDataAvvioB2B() {
		return dataAvvioB2B;
	}
	
	public int getMesiDiSincronizzazioneFattureAttive() {
		return mesiDiSincronizzazioneFattureAttive;
	}

	/**
	 * No range check, so negative or zero months are stored unchanged.
	 */
	public void setMesiDiSincronizzazioneFattureAttive(int mesi) {
		this.mesiDiSincronizzazioneFattureAttive = mesi;
	}
	
	// Schema Autofatturazione
		public String getWindowsPathSelfBilling() {
			// Returns the Windows self-billing path; the three platform paths are independent, and
			// one can be null while the others are set.
			return windowsPathSelfBilling;
		}

		public void setWindowsPathSelfBilling(String path) {
			this.windowsPathSelfBilling = path;
		}

		public String getLinuxPathSelfBilling() {
			return linuxPathSelfBilling;
		}

		public void setLinuxPathSelfBilling(String path) {
			this.linuxPathSelfBilling = path;
		}

		public String getOsxPathSelfBilling() {
			return osxPathSelfBilling;
		}

		public void setOsxPathSelfBilling(String path) {
			this.osxPathSelfBilling = path;
		}

		public String getSchedaNotRegimefiscSelfBilling() {
			return schedaNotRegimefiscSelfBilling;
		}

		public void setSchedaNotRegimefiscSelfBilling(String schedaNotRegimefiscSelfBilling) {
			this.schedaNotRegimefiscSelfBilling = schedaNotRegimefiscSelfBilling;
		}
		
		/**
		 * Returns 0 until set, since the field is a plain int.
		 */
		public int getRigaSchedaNotRegimefiscSelfBilling() {
			return rigaSchedaNotRegimefiscSelfBilling;
		}

		public void setRigaSchedaNotRegimefiscSelfBilling(int rigaSchedaNotRegimefiscSelfBilling) {
			this.rigaSchedaNotRegimefiscSelfBilling = rigaSchedaNotRegimefiscSelfBilling;
		}
		
		/**
		 * This and the following analytic setters store CE and SP values separately; setting one
		 * side leaves the other untouched.
		 */
		public void setAnalisiCe(String analisiCe) {
			this.analisiCe = analisiCe;
		}
		public String getAnalisiCe() {
			return analisiCe;
		}

		public void setTipoRiclassificatoCe(String tipoRiclassificatoCe) {
			this.tipoRiclassificatoCe = tipoRiclassificatoCe;
		}
		
		public String getTipoRiclassificatoCe() {
			return tipoRiclassificatoCe;
		}
		public void setTipoDatoCorrenteCe(String tipoDatoCorrenteCe) {
			this.tipoDatoCorrenteCe = tipoDatoCorrenteCe;
		}
		
		public String getTipoDatoCorrenteCe() {
			return tipoDatoCorrenteCe;
		}
		
		public void setAnalisiSp(String analisiSp) {
			this.analisiSp = analisiSp;
		}
		
		public String getAnalisiSp() {
			return analisiSp;
		}
		
		public void setTipoRiclassificatoSp(String tipoRiclassificatoSp) {
			this.tipoRiclassificatoSp = tipoRiclassificatoSp;
		}
		
		public String getTipoRiclassificatoSp() {
			return tipoRiclassificatoSp;
		}
		
		public void setTipoDatoCorrenteSp(String tipoDatoCorrenteSp) {
			this.tipoDatoCorrenteSp= tipoDatoCorrenteSp;
		}
		
		public String getTipoDatoCorrenteSp() {
			return tipoDatoCorrenteSp;
		}
		
		public void setSettore(String settore) {
			this.settore = settore;
		}
		
		public String getSettore() {
			return settore;
		}
		
		/**
		 * Stores the reference without copying it; BigDecimal is immutable, so sharing is
		 * harmless.
		 */
		public void setPatNetto(BigDecimal patNetto) {
			this.patNetto = patNetto;
		}
		
		public BigDecimal getPatNetto() {
			return patNetto;
		}
		
		public void setAnalisiFornitori(String analisiFornitori) {
			this.analisiFornitori = analisiFornitori;
		}
		
		public String getAnalisiFornitori() {
			return analisiFornitori;
		}
		
	    /**
	     * Boolean getter with a get prefix instead of is.
	     */
	    public boolean getSubAndParasubPresence() {
	    	return subAndParasubPresence;
	    }
	    
	    public void setSubAndParasubPresence(boolean subAndParasubPresence) {
	    	this.subAndParasubPresence = subAndParasubPresence;
	    }
	    
	    public String getTypeOfCompany() {
	    	return typeOfCompany;
	    }
	    
	    public void setTypeOfCompany(String typeOfCompany) {
	    	this.typeOfCompany= typeOfCompany;
	    }
	    
	    /**
	     * Returns false unless setFlagIndexAndCalc stored true.
	     */
	    public boolean getFlagIndexAndCalc() {
	    	return flagIndexAndCalc;
	    }
	    
	    public void setFlagIndexAndCalc(boolean flagIndexAndCalc) {
	    	this.flagIndexAndCalc = flagIndexAndCalc;
	    }
	    
	    /**
	     * The schema text and nomeSchema are independent fields; setting one does not fill the
	     * other.
	     */
	    public void setSchemaCalcoloDscr(String schemaCalcolo) {
			this.schemaCalcoloDscr = schemaCalcolo;
		}
	    
	    public String getSchemaCalcoloDscr() {
			return schemaCalcoloDscr;
		}
	    
	    public void setNomeSchema(String nomeschema) {
			this.nomeSchema = nomeschema;
		}
	    
	    public String getNomeSchema() {
			return nomeSchema;
		}
	    
		 public void setAnalisiDscr(String analisiDscr) {
			 this.analisiDscr= analisiDscr;
		 }
		 
		 public String getAnalisiDscr() {
			 return analisiDscr;
		 }
	    
		 /**
		  * Returns the stored string as is; null until set.
		  */
		 public String getModoReperimCanaleB2B() {
			 return modoReperimCanaleB2B;
		 }
		 
		 /**
		  * Names the note sheet that getRigaSchedaNotCanaleB2B indexes into; both must be set for
		  * a lookup to make sense.
		  */
		 public String getSchedaNotCanaleB2B() {
			 return schedaNotCanaleB2B;
		 }
		 
		 /**
		  * Row number on that sheet, 0 until set, since the field is an int.
		  */
		 public int getRigaSchedaNotCanaleB2B() {
			 return rigaSchedaNotCanaleB2B;
		 }
		 
		 public String getSchedaNotPECB2B() {
			 return schedaNotPECB2B;
		 }
		 
		 /**
		  * Row on the PEC note sheet; it defaults to 0 like the channel row.
		  */
		 public int getRigaSchedaNotPECB2B() {
			 return rigaSchedaNotPECB2B;
		 }
		 
		 public void setModoReperimCanaleB2B(String modoReperimCanaleB2B) {
			 this.modoReperimCanaleB2B= modoReperimCanaleB2B;
		 }
		 
		 public void setSchedaNotCanaleB2B(String schedaNotCanaleB2B) {
			 this.schedaNotCanaleB2B= schedaNotCanaleB2B;
		 }
		 
		 public void setRigaSchedaNotCanaleB2B(int rigaSchedaNotCanaleB2B) {
			 this.rigaSchedaNotCanaleB2B= rigaSchedaNotCanaleB2B;
		 }
		 
		 public void setSchedaNotPECB2B(String schedaNotPECB2B) {
			 this.schedaNotPECB2B= schedaNotPECB2B;
		 }
		 
		 public void setRigaSchedaNotPECB2B(int rigaSchedaNotPECB2B) {
			 this.rigaSchedaNotPECB2B= rigaSchedaNotPECB2B;
		 }
		 
		 
		// modalita di selezione allega PDF del cliente
		 public void setModoSelezioneAllegaPDFCliente (String allega) {
			 // Stores the selection mode string with no validation.
			 this.allegaPDFClienteperInclusioneEsclusione = allega;
		 }
		 
		 public String getModoSelezioneAllegaPDFCliente () {
			 return allegaPDFClienteperInclusioneEsclusione;
		 }
		 
		// allega PDF per PA (N, V, C)
		 public void setAllegaPDF_PA (String allega) {
			 // Any string is accepted here, not only the three letters listed in the comment
			 // above.
			 this.allegaPDFperPA = allega;
		 } 
		 
		 public String getAllegaPDF_PA () {
			 return allegaPDFperPA;
		 }
		 
		 public void setAllegaPDF_B2B (String allega) {
			this.allegaPDFperB2B = allega;
		 }
		 
		public String getAllegaPDF_B2B () {
			return allegaPDFperB2B;
		}
		
		// path sorgente e destinazione fatture elettroniche ricevute
		public String getWindowsSourcePathReceivedInvoices() {
			// The source and destination triples are separate fields, so each of the six paths
			// must be set on its own.
			return windowsSourcePathReceivedInvoices;
		}

		public void setWindowsSourcePathReceivedInvoices(String windowsSourcePathReceivedInvoices) {
			this.windowsSourcePathReceivedInvoices = windowsSourcePathReceivedInvoices;
		}

		public String getLinuxSourcePathReceivedInvoices() {
			return linuxSourcePathReceivedInvoices;
		}

		public void setLinuxSourcePathReceivedInvoices(String linuxSourcePathReceivedInvoices) {
			this.linuxSourcePathReceivedInvoices = linuxSourcePathReceivedInvoices;
		}

		public String getOsxSourcePathReceivedInvoices() {
			return osxSourcePathReceivedInvoices;
		}

		public void setOsxSourcePathReceivedInvoices(String osxSourcePathReceivedInvoices) {
			this.osxSourcePathReceivedInvoices = osxSourcePathReceivedInvoices;
		}

		public String getWindowsDestPathReceivedInvoices() {
			return windowsDestPathReceivedInvoices;
		}

		public void setWindowsDestPathReceivedInvoices(String windowsDestPathReceivedInvoices) {
			this.windowsDestPathReceivedInvoices = windowsDestPathReceivedInvoices;
		}

		public String getLinuxDestPathReceivedInvoices() {
			return linuxDestPathReceivedInvoices;
		}

		public void setLinuxDestPathReceivedInvoices(String linuxDestPathReceivedInvoices) {
			this.linuxDestPathReceivedInvoices = linuxDestPathReceivedInvoices;
		}

		public String getOsxDestPathReceivedInvoices() {
			return osxDestPathReceivedInvoices;
		}

		public void setOsxDestPathReceivedInvoices(String osxDestPathReceivedInvoices) {
			this.osxDestPathReceivedInvoices = osxDestPathReceivedInvoices;
		}

		/**
		 * Can return null when the stored code was unknown, since the setter keeps whatever
		 * fromValue returns.
		 */
		public VALOR_IVA_A_QTA getValorizzazioneCodiceIvaPerRigheSolaQta() {
			return valorizzazioneCodiceIvaPerRigheSolaQta;
		}

		/**
		 * Converts a stored code through fromValue: "1" gives MB and "3" gives RIGA_E_MB, while
		 * "9" or null leave the field null without any exception.
		 */
		public void setValorizzazioneCodiceIvaPerRigheSolaQta(String val) {
			this.valorizzazioneCodiceIvaPerRigheSolaQta = VALOR_IVA_A_QTA.fromValue(val);
		}
		
		/**
		 * Stored as given; no link to channelUpdateMode is enforced.
		 */
		public void setAutoChannelUpdate(SettingsUtils.AutoChannelUpdate autoChannelUpdate) {
			this.autoChannelUpdate = autoChannelUpdate;
		}
		
		public SettingsUtils.AutoChannelUpdate getAutoChannelUpdate() {
			return this.autoChannelUpdate;
		}
		
		public SettingsUtils.ChannelUpdateMode getChannelUpdateMode() {
			return this.channelUpdateMode;
		}

		
		public void setChannelUpdateMode(SettingsUtils.ChannelUpdateMode channelUpdateMode) {
			this.channelUpdateMode = channelUpdateMode;
		}
	
		public boolean getAttivaControlliAggiuntiviSDI() {
			return attivaControlliAggiuntiviSDI;
		}

		/**
		 * Only the exact string "1" turns the checks on; "0", "" and " 1" all give false. Because
		 * equals is called on the argument, null throws NullPointerException.
		 */
		public void setAttivaControlliAggiuntiviSDI(String val) {
			this.attivaControlliAggiuntiviSDI = val.equals("1");
		}

		public boolean getConfermaInvioFatture() {
			return confermaInvioFatture;
		}

		/**
		 * Same conversion as setAttivaControlliAggiuntiviSDI: "1" means true, and null throws.
		 */
		public void setConfermaInvioFatture(String val) {
			this.confermaInvioFatture = val.equals("1");
		}

		public int getProgressivoInvioPartenza() {
			return progressivoInvioPartenza;
		}

		/**
		 * Stored without a range check, so 0 or a negative start number is kept unchanged.
		 */
		public void setProgressivoInvioPartenza(int progrInvio) {
			this.progressivoInvioPartenza = progrInvio;
		}

		public RIFERIM_BOL getRiferimentoBollettario() {
			return riferimentoBollettario;
		}

		/**
		 * Resolves the code through RIFERIM_BOL.fromValue, so "2" stores PRIMA and an unknown code
		 * stores null.
		 */
		public void setRiferimentoBollettario(String val) {
			this.riferimentoBollettario = RIFERIM_BOL.fromValue(val);
		}

		public boolean getRifLottoUdcFtAcc() {
			return this.riflottoudcftacc;
		}

		/**
		 * The comparison is case-sensitive, so "S" gives true and "s" or "N" give false; a null
		 * argument throws NullPointerException.
		 */
		public void setRifLottoUdcFtAcc(String val) {
			this.riflottoudcftacc = val.equals("S");
		}
		
		/**
		 * Returns the flag stored by setRifLottoUdcFt.
		 */
		public boolean geRifLottoUdcFt() {
			return this.riflottoudcft;
		}

		/**
		 * True only for the exact string "S"; null throws.
		 */
		public void setRifLottoUdcFt(String val) {
			this.riflottoudcft = val.equals("S");
		}
		
		public boolean getRifLottoUdcFtEst() {
			return this.riflottoudcftest;
		}

		/**
		 * True only for "S"; any other non-null string clears the flag.
		 */
		public void setRifLottoUdcFtEst(String val) {
			this.riflottoudcftest = val.equals("S");
		}

		
		public boolean getRifDtScadLotto() {
			return rifdtscadlotto;
		}

		/**
		 * Same "S" test as the lot flags; the result is false for anything else, and null throws.
		 */
		public void setRifDtScadLotto(String val) {
			this.rifdtscadlotto = val.equals("S");
		}
		
		/**
		 * Turns the stored letter into a boolean: "S" gives true, and any other non-null value
		 * gives false.
		 */
		public void setReportObsoleteChannels(String value) {
			this.reportObsoleteChannels = value.equals("S");
		}
		
		/**
		 * Accessor name differs from the field; it reports the result of the "S" test.
		 */
		public boolean isReportObsoleteChannelsActive() {
			return this.reportObsoleteChannels;
		}
		/**
		 * @return the archDateLimitReceivedInvoices
		 */
		public BigDecimal getArchDateLimitReceivedInvoices() {
			// Returns the stored BigDecimal, which stays null until its setter runs.
			return archDateLimitReceivedInvoices;
		}

		/**
		 * @param archDateLimitReceivedInvoices the archDateLimitReceivedInvoices to set
		 */
		public void setArchDateLimitReceivedInvoices(BigDecimal archDateLimitReceivedInvoices) {
			this.archDateLimitReceivedInvoices = archDateLimitReceivedInvoices;
		}
		
		/**
		 * @return the archDateWipReceivedInvoices
		 */
		public BigDecimal getArchDateWipReceivedInvoices() {
			return archDateWipReceivedInvoices;
		}
		/**
		 * @param archDateWipReceivedInvoices the archDateWipReceivedInvoices to set
		 */
		public void setArchDateWipReceivedInvoices(BigDecimal archDateWipReceivedInvoices) {
			this.archDateWipReceivedInvoices = archDateWipReceivedInvoices;
		}
		
		
		/**
		 * @return the archDateLimitSendInvoices
		 */
		public BigDecimal getArchDateLimitSendInvoices() {
			return archDateLimitSendInvoices;
		}
		/**
		 * @param archDateLimitSendInvoices the archDateLimitSendInvoices to set
		 */
		public void setArchDateLimitSendInvoices(BigDecimal archDateLimitSendInvoices) {
			this.archDateLimitSendInvoices = archDateLimitSendInvoices;
		}
		/**
		 * @return the archDateWipSendInvoices
		 */
		public BigDecimal getArchDateWipSendInvoices() {
			return archDateWipSendInvoices;
		}
		/**
		 * @param archDateWipSendInvoices the archDateWipSendInvoices to set
		 */
		public void setArchDateWipSendInvoices(BigDecimal archDateWipSendInvoices) {
			this.archDateWipSendInvoices = archDateWipSendInvoices;
		}
		/**
		 * Returns the flag stored by setRifMatricolaFtAcc.
		 */
		public boolean getRifMatricolaFtAcc() {
			 return rifMatricolaftacc;
		}

		/**
		 * Converts the stored letter: "S" gives true, and a null argument throws
		 * NullPointerException.
		 */
		public void setRifMatricolaFtAcc(String val) {
			this.rifMatricolaftacc = val.equals("S");
		}
		
		public boolean geRifMatricolaFt() {
			return rifMatricolaft;
		}

		/**
		 * Same "S" test for rifMatricolaft.
		 */
		public void setRifMatricolaFt(String val) {
			this.rifMatricolaft = val.equals("S");
		}
		
		public boolean getRifMatricolaFtEst() {
			return rifMatricolaftest;
		}

		/**
		 * Same "S" test for rifMatricolaftest.
		 */
		public void setRifMatricolaFtEst(String val) {
			this.rifMatricolaftest = val.equals("S");
		}

		public boolean getRichCodFor() {
			return richCodFor;
		}
		
		/**
		 * Takes a primitive, so unlike the string-flag setters it cannot fail on null.
		 */
		public void setRichCodFor(boolean b) {
			richCodFor = b;
		}
		
		public boolean isConvMaiuscRichCodFor() {
			return convMaiuscRichCodFor;
		}

		public void setConvMaiuscRichCodFor(boolean convMaiuscRichCodFor) {
			this.convMaiuscRichCodFor = convMaiuscRichCodFor;
		}

		/**
		 * Stores the activation value as a string with no conversion, unlike the "1" and "S" flag
		 * setters.
		 */
		public void setNewFEXmlActivation(String attiva) {
			this.attivaNuovoTracciatoFE = attiva;
		}
		
		public String getNewFEXmlActivation() {
			return this.attivaNuovoTracciatoFE ;
		}
		
		/**
		 * Kept apart from the FE activation value; each must be set on its own.
		 */
		public void setNewCDFXmlActivation(String attiva) {
			this.attivaNuovoTracciatoCDF = attiva;
		}
		
		public String getNewCDFXmlActivation() {
			return this.attivaNuovoTracciatoCDF ;
		}
		/**
		 * @return the createExcel
		 */
		public boolean getCreateExcel() {
			// Unboxes the wrapper field, so calling this before setCreateExcel throws
			// NullPointerException.
			return this.createExcel; 
		}
		/**
		 * @param b the createExcel to set
		 */
		public void setCreateExcel(boolean b) {
			// Autoboxes the primitive into the Boolean field, after which getCreateExcel no longer
			// finds null.
			this.createExcel = b;
		}

		public void setPeppolFirmId(String id) {
			peppolFirmId = id;
		}

		public String getPeppolFirmId() {
			return peppolFirmId;
		}
		
		/**
		 * Writes checkAttivazioneAnalitica.
		 */
		public void setAnalyticActivation(boolean activation) {
			checkAttivazioneAnalitica = activation;
		}
		
		public boolean getAnalyticActivation() {
			return checkAttivazioneAnalitica;
		}
		
		/**
		 * Writes the field activationDate; the ReverseInvoices suffix exists only in the method
		 * names.
		 */
		public void setActivationDateReverseInvoices(BigDecimal activationDate) {
			this.activationDate = activationDate;
		}
		
		public BigDecimal getActivationDateReverseInvoices() {
			return activationDate;
		}
		
		/**
		 * Writes officeChannelCode.
		 */
		public void setOfficeChannelCodeReverseInvoices(String officeChannelCode) {
			this.officeChannelCode = officeChannelCode;
		}
		
		public String getOfficeChannelCodeReverseInvoices() {
			return officeChannelCode;
		}
		
		/**
		 * Writes pecMail with no format check.
		 */
		public void setPecMailReverseInvoices(String pecMail) {
			this.pecMail = pecMail;
		}
		
		public String getPecMailReverseInvoices() {
			return pecMail;
		}
		
		/**
		 * Writes taxRegime.
		 */
		public void setTaxRegimeReverseInvoices(String taxRegime) {
			this.taxRegime = taxRegime;
		}
		
		public String getTaxRegimeReverseInvoices() {
			return taxRegime;
		}
		
		
		/**
		 * @return the esponiNumNsRegLettDiInt
		 */
		public boolean isEsponiNumNsRegLettDiInt() {
			return esponiNumNsRegLettDiInt;
		}

		/**
		 * @param esponiNumNsRegLettDiInt the esponiNumNsRegLettDiInt to set
		 */
		public void setEsponiNumNsRegLettDiInt(boolean esponiNumNsRegLettDiInt) {
			this.esponiNumNsRegLettDiInt = esponiNumNsRegLettDiInt;
		}

		/**
		 * @return the esponiRifeOrdineNoRiga
		 */
		public boolean isEsponiRifeOrdineNoRiga() {
			return esponiRifeOrdineNoRiga;
		}

		/**
		 * @param esponiRifeOrdineNoRiga the esponiRifeOrdineNoRiga to set
		 */
		public void setEsponiRifeOrdineNoRiga(boolean esponiRifeOrdineNoRiga) {
			this.esponiRifeOrdineNoRiga = esponiRifeOrdineNoRiga;
		}
		
		/**
		 * @return the serviceProviderPEPPOL
		 */
		public String getServiceProviderPEPPOL() {
			return serviceProviderPEPPOL;
		}

		/**
		 * @param provider the serviceProviderPEPPOL to set
		 */
		public void setServiceProviderPEPPOL(String provider) {
			this.serviceProviderPEPPOL = provider;
		}
		
		/**
		 * @param showForeignInvoices the showForeignInvoices to set
		 */
		public void setForeignInvoices(boolean showForeignInvoices) {
			// Writes showForeignInvoices; its getter is isForeignInvoices.
			this.showForeignInvoices = showForeignInvoices;
		}
		
		/**
		 * @return the showForeignInvoices
		 */
		public boolean isForeignInvoices() {
			return showForeignInvoices;
		}
		
		/**
		 * Stored independently of showForeignInvoices; setting a date does not turn the option on.
		 */
		public void setStartDateForeignInvoices(BigDecimal date) {
			this.startDateForeignInvoices = date;
		}
		
		/**
		 * @return the startDateForeignInvoices
		 */
		public BigDecimal getStartDateForeignInvoices() {
			return startDateForeignInvoices;
		}
		
		/**
		 * Writes includeRowOfAccountingOfReceipts.
		 */
		public void setInclusionRowOfAccountingOfReceipts(boolean includeRowOfAccountingOfReceipts) {
			this.includeRowOfAccountingOfReceipts = includeRowOfAccountingOfReceipts;
		}
		
		public boolean isInclusionRowOfAccountingOfReceipts() {
			return includeRowOfAccountingOfReceipts;
		}

		/**
		 * @param includeRowsReceipt the includeRowsReceipt to set
		 */
		public void setInclusionRowsReceipt(boolean includeRowsReceipt) {
			// Writes includeRowsReceipt, a flag separate from includeRowOfAccountingOfReceipts.
			this.includeRowsReceipt = includeRowsReceipt;
		}

		/**
		 * @return the includeRowsReceipt
		 */
		public boolean isInclusionRowsReceipt() {
			return includeRowsReceipt;
		}
		
		public boolean isExtractProvinceForForeignCustomers() {
			return extractProvinceForForeignCustomers;
		}

		public void setExtractProvinceForForeignCustomers(boolean extractProvinceForForeignCustomers) {
			this.extractProvinceForForeignCustomers = extractProvinceForForeignCustomers;
		}

		/**
		 * Column name and values filter are stored as two independent strings, and this class does
		 * not check that they match.
		 */
		public String getReceivedElectronicInvoicesColumnFilter() {
			return receivedElectronicInvoicesColumnFilter;
		}

		public void setReceivedElectronicInvoicesColumnFilter(String receivedElectronicInvoicesColumnFilter) {
			this.receivedElectronicInvoicesColumnFilter = receivedElectronicInvoicesColumnFilter;
		}

		public String getReceivedElectronicInvoicesValuesFilter() {
			return receivedElectronicInvoicesValuesFilter;
		}

		public void setReceivedElectronicInvoicesValuesFilter(String receivedElectronicInvoicesValuesFilter) {
			this.receivedElectronicInvoicesValuesFilter = receivedElectronicInvoicesValuesFilter;
		}

		/**
		 * @return the excludeForForeignCustomerWithoutChannelCode
		 */
		public boolean isExcludeForForeignCustomerWithoutChannelCode() {
			return excludeForForeignCustomerWithoutChannelCode;
		}

		/**
		 * @param excludeForForeignCustomerWithoutChannelCode the excludeForForeignCustomerWithoutChannelCode to set
		 */
		public void setExcludeForForeignCustomerWithoutChannelCode(boolean excludeForForeignCustomerWithoutChannelCode) {
			this.excludeForForeignCustomerWithoutChannelCode = excludeForForeignCustomerWithoutChannelCode;
		}
		
		/**
		 * The reverse-invoice integration paths follow the same three-platform layout as the other
		 * path triples.
		 */
		public String getWindowsPathReverseInvoicesIntegration() {
			return windowsPathReverseInvoicesIntegration;
		}

		public void setWindowsPathReverseInvoicesIntegration(String windowsPathReverseInvoicesIntegration) {
			this.windowsPathReverseInvoicesIntegration = windowsPathReverseInvoicesIntegration;
		}

		public String getLinuxPathReverseInvoicesIntegration() {
			return linuxPathReverseInvoicesIntegration;
		}

		public void setLinuxPathReverseInvoicesIntegration(String linuxPathReverseInvoicesIntegration) {
			this.linuxPathReverseInvoicesIntegration = linuxPathReverseInvoicesIntegration;
		}

		public String getOsxPathReverseInvoicesIntegration() {
			return osxPathReverseInvoicesIntegration;
		}

		public void setOsxPathReverseInvoicesIntegration(String osxPathReverseInvoicesIntegration) {
			this.osxPathReverseInvoicesIntegration = osxPathReverseInvoicesIntegration;
		}

		/**
		 * Returns null until set, like the other arch date fields.
		 */
		public BigDecimal getArchDateLimitCommunicationInvoices() {
			return archDateLimitCommunicationInvoices;
		}

		public void setArchDateLimitCommunicationInvoices(BigDecimal archDateLimitCommunicationInvoices) {
			this.archDateLimitCommunicationInvoices = archDateLimitCommunicationInvoices;
		}
		
		public BigDecimal getArchDateWipCommunicationInvoices() {
			return archDateWipCommunicationInvoices;
		}

		public void setArchDateWipCommunicationInvoices(BigDecimal archDateWipCommunicationInvoices) {
			this.archDateWipCommunicationInvoices = archDateWipCommunicationInvoices;
		}

		/**
		 * Returns the column name verbatim.
		 */
		public String getColumnToFilterReverseInvoicesIntegration() {
			return columnToFilterReverseInvoicesIntegration;
		}

		public void setColumnToFilterReverseInvoicesIntegration(String columnToFilterReverseInvoicesIntegration) {
			this.columnToFilterReverseInvoicesIntegration = columnToFilterReverseInvoicesIntegration;
		}
		
		/**
		 * Note sheet code that pairs with the row from getNoticeRowToExemptionCode.
		 */
		public String getNoticeCodeToExemptionCode() {
			return noticeCodeToExemptionCode;
		}

		public void setNoticeCodeToExemptionCode(String noticeCodeToExemptionCode) {
			this.noticeCodeToExemptionCode = noticeCodeToExemptionCode;
		}

		/**
		 * Returns truncNoticeForExemptionCode; it is 0 until set.
		 */
		public int getNoticeRowToExemptionCode() {
			return truncNoticeForExemptionCode;
		}

		public void setNoticeRowToExemptionCode(int truncNoticeForExemptionCode) {
			this.truncNoticeForExemptionCode = truncNoticeForExemptionCode;
		}

		/**
		 * @return the truncNoticeForParticularCases
		 */
		public int getNoticeRowParticularCases() {
			// Returns truncNoticeForParticularCases; it is 0 until set.
			return truncNoticeForParticularCases;
		}

		/**
		 * @param truncNoticeForParticularCases the truncNoticeForParticularCases to set
		 */
		public void setNoticeRowParticularCases(int truncNoticeForParticularCases) {
			this.truncNoticeForParticularCases = truncNoticeForParticularCases;
		}
		
		/**
		 * Table name stored verbatim for an IBAN lookup elsewhere.
		 */
		public String getTableGetIbanF24() {
			return tableGetIbanF24;
		}

		public void setTableGetIbanF24(String tableGetIbanF24) {
			this.tableGetIbanF24 = tableGetIbanF24;
		}
		
		/**
		 * False until setFlagCheckSignatoryF24 stores true.
		 */
		public boolean isFlagCheckSignatoryF24() {
			return flagCheckSignatoryF24;
		}

		public void setFlagCheckSignatoryF24(boolean flagCheckSignatoryF24) {
			this.flagCheckSignatoryF24 = flagCheckSignatoryF24;
		}
		
		/**
		 * The F24 path triple has no fallback between platforms; an unset path stays null.
		 */
		public String getWindowsPathF24() {
			return windowsPathF24;
		}

		public void setWindowsPathF24(String windowsPathF24) {
			this.windowsPathF24 = windowsPathF24;
		}

		public String getLinuxPathF24() {
			return linuxPathF24;
		}

		public void setLinuxPathF24(String linuxPathF24) {
			this.linuxPathF24 = linuxPathF24;
		}

		public String getOsxPathF24() {
			return osxPathF24;
		}

		public void setOsxPathF24(String osxPathF24) {
			this.osxPathF24 = osxPathF24;
		}
		
		/**
		 * The three custom documentale strings for user, server and directory are independent, and
		 * each is null until set.
		 */
		public String getUserCustomForDocumental() {
			return userCustomForDocumental;
		}

		public void setUserCustomForDocumental(String userCustomForDocumental) {
			this.userCustomForDocumental = userCustomForDocumental;
		}

		public String getSrvCustomForDocumental() {
			return srvCustomForDocumental;
		}

		public void setSrvCustomForDocumental(String srvCustomForDocumental) {
			this.srvCustomForDocumental = srvCustomForDocumental;
		}

		public String getDirCustomForDocumental() {
			return dirCustomForDocumental;
		}

		public void setDirCustomForDocumental(String dirCustomForDocumental) {
			this.dirCustomForDocumental = dirCustomForDocumental;
		}
}
