package it.smi.adex.jobs;

import it.smi.adex.data.SimpleRecord;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;

import org.eclipse.nebula.jface.gridviewer.GridTableViewer;

public class CreateSingleCertificationTextJob2025 extends CreateSingleCertificationTextJob {

	/**
	 * These three overrides return the enums declared in this file. A nested type's simple name
	 * here shadows any inherited type with the same name.
	 */
	@Override
	protected Class<DType> getDType() { return DType.class; }

	@Override
	protected Class<BType> getBType() { return BType.class; }

	@Override
	protected Class<HType> getHType() { return HType.class; }

	/**
	 * All three arguments go to the superclass unchanged. This subclass holds no instance state of
	 * its own.
	 */
	public CreateSingleCertificationTextJob2025(String id, GridTableViewer viewer, HashSet<SimpleRecord> cp) { super(id,
			viewer,
			cp);	}

	/**
	 * Constants are fields of the record in declaration order, which is also their ordinal() and
	 * values() order. Moving or inserting a constant changes the position of every later field for
	 * any code that walks values().
	 */
	public enum HType implements TableField, VariableField, FieldType{	
		// FIELD NAME(FIELD SIZE, FIELD VARIABLE, FIELD TYPE, FIELD DATA TYPE)
		// Blocco testata Intestatario file
		TIREHH(1, null, "AN", String.class), // Tipo record  
		/**
		 * Together with TIREHH, the header fields through FI05HH carry a null variable name, so
		 * getVariableName returns null for them. Their widths add to 89
		 * (1+16+8+16+5+17+6+14+1+4+1).
		 */
		CDFIHH(16, null, "AN", String.class), // Codice fiscale mittente
		PRMOHH(8, null, "NU", BigDecimal.class), //Progressivo di Invio del modello CU ssss.yyyymmddhhmm
		CFPCHH(16, null, "AN", String.class), //Codice fiscale  soggetto che predispone il file
		PRCEHH(5, null, "NU", BigDecimal.class), //Progressivo codice ente (000.00)
		FI01HH(17, null, "NU", String.class), //Filler
		SPUTHH(6, null, "NU", String.class), //Spazi utilizzati Telematico
		FI02HH(14, null, "AN", String.class), //Filler
		FI03HH(1, null, "AN", String.class), //Filler
		FI04HH(4, null, "AN", String.class), //Filler
		FI05HH(1, null, "NU", String.class), //Filler
		// Quadro AU - Dati da utilizzare per successive elaborazioni 
		// R4 
		C770HH(16, "AU001001", "AN", String.class), //AU001 Codice fiscale del sostituto d'imposta / C770HH  
		/**
		 * From C770HH onward every field is 16 wide and named "AU001" plus three digits.
		 * getVariableName returns that string, not the AU code written in the trailing comment.
		 */
		ANNOHH(16, "AU001002", "DA", BigDecimal.class), //AU002 Anno competenza / ANNOHH  
		ANTIHH(16, "AU001003", "CB", BigDecimal.class), //AU003 Tipo invio (Agenzia Entrate) / ANTIHH  
		TOACHH(16, "AU001004", "VP", BigDecimal.class), //AU004 Totale importi a credito /A 01  
		SONCHH(16, "AU001005", "VP", BigDecimal.class), //AU005 Totale lavoratori /A 03  
		CODNHH(16, "AU001006", "NP", BigDecimal.class), //AU006 Codice sezione 1 /A 33  
		SONSHH(16, "AU001007", "VP", BigDecimal.class), //AU007 Lavoratori / 1  
		IMPOHH(16, "AU001008", "VP", BigDecimal.class), //AU008 Imponibile / 2  
		IMRUHH(16, "AU001009", "VP", BigDecimal.class), //AU009 Ritenute / 3  
		IMRIHH(16, "AU001010", "VP", BigDecimal.class), //AU010 Rimborsi / 4  
		IMRSHH(16, "AU001011", "VP", BigDecimal.class), //AU011 Ritenute sospese / 5  
		ADROHH(16, "AU001012", "VP", BigDecimal.class), //AU012 Addizionali regionali / 6  
		ADRIHH(16, "AU001013", "VP", BigDecimal.class), //AU013 Addizionali regionali rimborsate / 7  
		ADRSHH(16, "AU001014", "VP", BigDecimal.class), //AU014 Addizionali regionali sospese / 8  
		ADCOHH(16, "AU001015", "VP", BigDecimal.class), //AU015 Addizionali comunali / 9  
		ADCIHH(16, "AU001016", "VP", BigDecimal.class), //AU016 Addizionali comunali rimborsate / 10  
		ADCSHH(16, "AU001017", "VP", BigDecimal.class), //AU017 Addizionali comunali sospese / 11  
		IMPPHH(16, "AU001018", "VP", BigDecimal.class), //AU018 Importo da precedente / 12  
		IMRPHH(16, "AU001019", "VP", BigDecimal.class), //AU019 Importo rimborso da precedente / 13  
		SPRIHH(16, "AU001020", "VP", BigDecimal.class), //AU020 Somme per ritenuta / 14  
		RIRIHH(16, "AU001021", "VP", BigDecimal.class), //AU021 Rettifica somme per ritenuta / 15  
		SMRSHH(16, "AU001022", "VP", BigDecimal.class), //AU022 Somme rimborso addizionali sospese per incapienza / 16  
		// Quadro AU - Dati da utilizzare per successive elaborazioni 
		// R5 
		CFEPHH(16, "AU001029", "CN", String.class), //AU029 Codice fiscale dell'ente predisponente / 1  
		DNEPHH(16, "AU001030", "AN", String.class), //AU030 Denominazione dell'ente predisponente / 2  
		TPRPHH(16, "AU001031", "AN", String.class), //AU031 Tipo persona ente predisponente / 3  
		CAEPHH(16, "AU001032", "AN", String.class), //AU032 Comune di attività ente predisponente / 4  
		CTEPHH(16, "AU001033", "AN", String.class), //AU033 Comune di attività ente predisponente / 5  
		CPDAHH(16, "AU001034", "VN", BigDecimal.class), //AU034 Codice fiscale dell'applicazione / 6  
		CPLAHH(16, "AU001035", "VN", BigDecimal.class), //AU035 Codice fiscale dell'applicazione / 7  
		ACEPHH(16, "AU001036", "CB", BigDecimal.class), //AU036 Attività prevalente dell'ente predisponente / 8  
		IAEPHH(16, "AU001037", "VN", BigDecimal.class), //AU037 Indirizzo di posta elettronica dell'ente predisponente / 9  
		DVEPHH(16, "AU001038", "VN", BigDecimal.class), //AU038 Denominazione del software / 10  
		VREPHH(16, "AU001039", "VN", BigDecimal.class), //AU039 Versione del Software / 11  
		IFUTHH(16, "AU001040", "VN", BigDecimal.class), //AU040 Identificativo fiscale del produttore/importatore del Software / 12  
		SDFAHH(16, "AU001041", "VP", BigDecimal.class), //AU041 Ammontare del deduzioni fruite / 13  
		SCFAHH(16, "AU001042", "VP", BigDecimal.class), //AU042 Ammontare del crediti d'imposta fruiti / 14  
		// Quadro AU - Dati da utilizzare per successive elaborazioni 
		// R6 
		CFASHH(16, "AU001052", "CF", String.class), //AU052 Codice fiscale Amministrazione Statale / 1  
		IMASHH(16, "AU001053", "VP", BigDecimal.class), //AU053 Imponibile / 2  
		RAASHH(16, "AU001054", "VP", BigDecimal.class), //AU054 Ritenute operate / 3  
		RIASHH(16, "AU001055", "VP", BigDecimal.class), //AU055 Rimborsi / 4  
		RSASHH(16, "AU001056", "VP", BigDecimal.class), //AU056 Ritenute sospese / 5  
		ARASHH(16, "AU001057", "VP", BigDecimal.class), //AU057 Addizionale regionale / 6  
		IRASHH(16, "AU001058", "VP", BigDecimal.class), //AU058 Addizionali regionali rimborsate / 7  
		SRASHH(16, "AU001059", "VP", BigDecimal.class), //AU059 Addizionali regionali sospese / 8  
		ACASHH(16, "AU001060", "VP", BigDecimal.class), //AU060 Addizionali comunali / 9  
		ICASHH(16, "AU001061", "VP", BigDecimal.class), //AU061 Addizionali comunali rimborsate / 10  
		SCASHH(16, "AU001062", "VP", BigDecimal.class), //AU062 Addizionali comunali sospese / 11  
		// Quadro AU - Dati da utilizzare per successive elaborazioni 
		// R7 
		LAOSHH(16, "AU001071", "CF", String.class), //AU071 Codice Fiscale Enti/Operatori / 1  
		PGOSHH(16, "AU001072", "CF", String.class), //AU072 Partita Iva Enti/Operatori / 2  
		ESOSHH(16, "AU001073", "CF", String.class), //AU073 Esenzione 2.500euro / 3  
		// Quadro AU - Dati da utilizzare per successive elaborazioni 
		// R8 e R9 
		CFPGHH(16, "AU001101", "CF", String.class), //AU101 Codice fiscale / 1  
		SEPGHH(16, "AU001102", "VP", BigDecimal.class), //AU102 Addizionale regionale trattenuta / 2  
		ROPGHH(16, "AU001103", "VP", BigDecimal.class), //AU103 Addizionale regionale trattenuta rimborsata / 3  
		SNPGHH(16, "AU001104", "VP", BigDecimal.class), //AU104 Addizionale regionale dovuta nelle precedenti dichiarazioni / 4  
		CDPGHH(16, "AU001105", "CF", String.class), //AU105 Codice fiscale comune / 5  
		SOPGHH(16, "AU001106", "VP", BigDecimal.class), //AU106 Addizionale comunale trattenuta / 6  
		RIPGHH(16, "AU001107", "VP", BigDecimal.class), //AU107 Addizionale comunale trattenuta rimborsata / 7  
		SNPEHH(16, "AU001108", "VP", BigDecimal.class), //AU108 Addizionale regionale dovuta nelle precedenti dichiarazioni / 8  
		// Quadro AU - Dati da utilizzare per successive elaborazioni 
		// R10 
		S1ESHH(16, "AU001131", "VP", BigDecimal.class), //AU131 Anno / 1  
		R1ESHH(16, "AU001132", "VP", BigDecimal.class), //AU132 Eccedenze rimaste da rimborsare  / 2  
		S2ESHH(16, "AU001133", "VP", BigDecimal.class), //AU133 Anno / 3  
		R2ESHH(16, "AU001134", "VP", BigDecimal.class), //AU134 Eccedenze rimaste da rimborsare / 4  
		S3ESHH(16, "AU001135", "VP", BigDecimal.class), //AU135 Anno / 5  
		R3ESHH(16, "AU001136", "VP", BigDecimal.class), //AU136 Eccedenze rimaste da rimborsare / 6  
		S4ESHH(16, "AU001137", "VP", BigDecimal.class), //AU137 Anno / 7  
		R4ESHH(16, "AU001138", "VP", BigDecimal.class), //AU138 Eccedenze rimaste da rimborsare / 8  
		/**
		 * FI06HH is the last HType constant, with width 1 and no variable name. New AU fields
		 * placed above it keep it at the end.
		 */
		FI06HH(1, null, "AN", String.class), // Filler (da NR016 a ES004) 

		/**
		 * This semicolon ends the constant list. The comma after FI06HH is legal Java, so new
		 * constants can be added before it.
		 */
		;
		/**
		 * Each value is set once per constant in the constructor and is final, so it never changes
		 * after the enum loads.
		 */
		private final int length;
		private final Class<?> type;
		private final String fn;
		private final String convType;
		/**
		 * The argument order is width, variable name, field-type code, then Java type, matching
		 * the header comment of the constant list. All four are stored exactly as passed.
		 */
		private HType(int l, final String f, final String c, final Class<?> t) {
			length = l;
			type   = t; 
			fn = f;
			convType = c;
		}
		public int getLength() { return length; }
		public Class<?> getType() { return type; }
		public String getVariableName() { return fn; }
		public String getFieldType() { return convType; }
	};

	public enum DType implements TableField,VariableField, FieldType{	
		// FIELD NAME(FIELD SIZE, FIELD VARIABLE, FIELD TYPE, FIELD DATA TYPE)
		// Blocco testata Intestatario file
		TIREDD(1, null, "AN", String.class), // Tipo record  
		/**
		 * Together with TIREDD, the header fields through FCCODD carry a null variable name. Their
		 * widths add to 89 (1+16+8+16+5+17+6+14+5+1), the same total as the HType header.
		 */
		CDFIDD(16, null, "AN", String.class), // Codice fiscale mittente
		PRMODD(8, null, "NU", BigDecimal.class), //Progressivo di Invio del modello CU ssss.yyyymmddhhmm
		CFPCDD(16, null, "AN", String.class), //Codice fiscale  soggetto che predispone il file
		PRCEDD(5, null, "NU", BigDecimal.class), //Progressivo codice ente (000.00)
		PRT1DD(17, null, "NU", BigDecimal.class), //Progressivo telematico (totale certificazioni inserite)
		PRT2DD(6, null, "NU", BigDecimal.class), //Progressivo telematico-documenti(da SOLO se certificazioni sono state modificate)
		SPUTDD(14, null, "AN", String.class), //Spazi utilizzati Telematico
		ANSODD(5, null, "AN", String.class), //Anno solare cui si riferiscono le certificazioni contenute nel ﬁle
		FCCODD(1, null, "CB", String.class), //Identificativo del tipo di invio (valori: 1 – primo invio in assoluto 2 – sostituzione di tutti i dati, 3 – Annullamento di tutta la trasmissione)
		// Quadro DA - Dati previdenziali e assistenziali 
		// R5 
		CDFI2DD(16, "DA001001", "CF", String.class), //DA001 Codice fiscale / 1  
		/**
		 * From CDFI2DD onward every field is 16 wide and named "DA" plus six digits.
		 * getVariableName returns that string, which does not follow the DA code in the trailing
		 * comment.
		 */
		COGSDD(16, "DA001002", "AN", String.class), //DA002 Cognome / 2  
		NOMEDD(16, "DA001003", "AN", String.class), //DA003 Nome / 3  
		COMRDD(16, "DA001004", "AN", String.class), //DA004 Codice Comune di residenza / 4  
		PRORDD(16, "DA001005", "PR", String.class), //DA005 Provincia di residenza / 5  
		CAPRDD(16, "DA001006", "AN", String.class), //DA006 CAP di residenza / 6  
		INDRDD(16, "DA001007", "AN", String.class), //DA007 Indirizzo di residenza / 7  
		TELRDD(16, "DA001008", "AN", String.class), //DA008 Telefono fisso di residenza / 8  
		EMAIDD(16, "DA001009", "AN", String.class), //DA009 Posta elettronica / 9  
		ATTIDD(16, "DA001010", "AN", String.class), //DA010 Attività lavorativa / 10  
		DIVIDD(16, "DA001011", "AN", String.class), //DA011 Data di nascita / 11  
		CFSSDD(16, "DA001012", "CN", String.class), //DA012 Codice fiscale / 12 
		// Quadro DA - Dati previdenziali e assistenziali 
		// R7 
		CFPC2DD(16, "DA002001", "CF", String.class), //DA020 Codice fiscale / 1  
		COGPDD(16, "DA002002", "AN", String.class), //DA021 Cognome / 2  
		NOMPDD(16, "DA002003", "AN", String.class), //DA022 Nome / 3  
		SESPDD(16, "DA002004", "AN", String.class), //DA023 Numero di settimane da operaio a carico / 4  
		DTNPDD(16, "DA002005", "DT", Date.class), //DA024 Data di nascita / 5  
		COMPDD(16, "DA002006", "AN", String.class), //DA025 Codice comune di residenza / 6  
		PROPDD(16, "DA002007", "PN", String.class), //DA026 Provincia di residenza / 7  
		CTPRDD(16, "DA002008", "AN", String.class), //DA027 CAP di residenza / 8  
		EECCDD(16, "DA002009", "NP", BigDecimal.class), //DA028 Eccedenze riferite al familiare anno precedente / 9  
		ESPCDD(16, "DA002010", "N1", BigDecimal.class), //DA029 Eccedenze riferite al familiare / 10  
		NZREDD(16, "DA002011", "N3", BigDecimal.class), //DA030 Numero mesi relativo alla/e liquidazione/i cui si riferiscono le eccedenze / 11  
		COR1DD(16, "DA002020", "AN", String.class), //DA039 Codice ente rischio qualifica 1 / 1  
		PRO1DD(16, "DA002021", "PR", String.class), //DA040 Divisione / 2  
		CDC1DD(16, "DA002022", "AN", String.class), //DA041 Qualifica / 3  
		FI01DD(16, "DA002023", "AN", String.class), //DA042 Filler / 4  
		COR2DD(16, "DA002024", "AN", String.class), //DA043 Codice ente rischio qualifica 2 / 5  
		PRO2DD(16, "DA002025", "PR", String.class), //DA044 Divisione / 6  
		CDC2DD(16, "DA002026", "AN", String.class), //DA045 Qualifica / 7  
		CDCFDD(16, "DA002027", "AN", String.class), //DA046 Filler / 8  
		CDFRDD(16, "DA002030", "CF", String.class), //DA049 Codice fiscale / 9  
		CDFEDD(16, "DA002040", "AN", String.class), //DA059 Codice fiscale / 10  
		LOCEDD(16, "DA002041", "AN", String.class), //DA060 Indennità ordinaria Indennità di malattia a prestazioni previdenziali / 11  
		LUATDD(16, "DA002042", "CB", BigDecimal.class), //DA061 Indennità ordinaria Indennità di malattia a prestazioni previdenziali / 12  
		INDEDD(16, "DA002043", "AN", String.class), //DA062 Indennità ordinaria Indennità di malattia a prestazioni previdenziali / 13  
		NRSHDD(16, "DA002044", "CB", BigDecimal.class), //DA063 Indennità ordinaria Indennità di malattia a prestazioni previdenziali / 14  
		CDSEDD(16, "DA002045", "N3", BigDecimal.class), //DA064 Indennità di disoccupazione Trattamenti per assegni familiari / 15  
		FRONDD(16, "DA002046", "CB", BigDecimal.class), //DA065 Codice pratica SSN / 16  
		DTESDD(16, "DA003001", "DT", Date.class), //DA080 Codice pratica SSN / 17  
		FIRMDD(16, "DA003002", "CB", BigDecimal.class), //DA081 Codice pratica SSN / 18  
		/**
		 * FI02DD is the last DType constant, with width 1 and no variable name. New DA fields
		 * placed above it keep it at the end.
		 */
		FI02DD(1, null, "AN", String.class), // Filler (da NR001 a NR014)  


		/**
		 * This semicolon ends the constant list. The comma after FI02DD is legal Java.
		 */
		;
		/**
		 * Each value is set once per constant in the constructor and is final.
		 */
		private final int length;
		private final Class<?> type;
		private final String fn;
		private final String convType;
		/**
		 * The argument order is the same as in HType: width, variable name, field-type code, Java
		 * type.
		 */
		private DType(int l, final String f, final String c, final Class<?> t) {
			length = l;
			type   = t; 
			fn = f;
			convType = c;
		}
		public int getLength() { return length; }
		public Class<?> getType() { return type; }
		public String getVariableName() { return fn; }
		public String getFieldType() { return convType; }
	};
	/**
	 * BType implements only TableField, so its constants carry just a fixed width and a Java type,
	 * with no variable name and no field-type code.
	 */
	public enum BType implements TableField{	
		// FIELD NAME(FIELD SIZE, FIELD TYPE)
		// Blocco testata Intestatario file
		TIREBB(1, String.class), // Tipo record  
		CDFIBB(16, String.class), // Codice fiscale mittente
		PRMOBB(8, BigDecimal.class), //Progressivo di Invio del modello CU ssss.yyyymmddhhmm
		FI01BB(1, String.class), //Filler
		FI02BB(8, String.class), //Filler
		FI03BB(25, String.class), //Filler
		SPUTBB(14, String.class), //Spazi utilizzati Telematico
		PRSWBB(16, String.class), //Progressivo di scarto con doppia definizione: Telematico / nuova procedura web senza successivi invii integrativi
		FI04BB(1, String.class), //Filler
		FANNBB(1, String.class), //Forma di trasmissione
		FSOSBB(1, String.class), //Forma giuridica del soggetto che predispone il file
		COGNBB(24, String.class), //Cognome / Denominazione
		NOMEBB(20, String.class), //Nome
		DENOBB(60, String.class), //Denominazione
		EMAIBB(100, String.class), //Email
		TELRBB(12, String.class), //Numero di telefono
		EECCBB(2, BigDecimal.class), //Codice ente comunicazione utilizzato
		CDFRBB(16, String.class), //Codice fiscale del rappresentante legale (*)
		CDCRBB(2, BigDecimal.class), //Codice carica / qualifica rappresentante legale
		COGRBB(24, String.class), //Cognome del rappresentante legale persona fisica
		NOMRBB(20, String.class), // Nome del rappresentante legale persona fisica
		CDFDBB(11, String.class), // Codice fiscale del firmatario della trasmissione (*)
		/**
		 * NRDPBB is the only BType constant whose type is StringFiller rather than String,
		 * BigDecimal or Date.
		 */
		NRDPBB(18, StringFiller.class), // N° iscr. Doppio canale fed. / ord. prof + sigla prov.
		NRLABB(8, BigDecimal.class), // Numero progressivo dell'impegno a presentare in via telematica la Mod. 770
		QUCTBB(1, String.class), // Qualità del soggetto che predispone il file
		FIRMBB(1, String.class), // Dichiarazione di autorizzazione per la firma
		INTEBB(16, String.class), // CODICE INTERMEDIARIO
		ITTCBB(1, String.class), // Elemento deling.
		/**
		 * DTIMBB is 8 wide and typed Date, so any conversion by type turns a date into exactly 8
		 * positions here.
		 */
		DTIMBB(8, Date.class), // Data dell'impegno
		FIINBB(1, String.class), // Firma intermediario
		FI05BB(1, String.class), //Filler
		FI20BB(88, String.class), //Filler
		CSCPBB(1, String.class), // Chiave per lo scarto differenziato  
		/**
		 * This 1316-wide filler brings the declared widths of BType to 1898 in total. If the
		 * record is written by laying fields end to end, changing any width shifts every later
		 * field by the same amount.
		 */
		FI06BB(1316, String.class), //Filler
		SRSTBB(20, String.class), // Standard di riferimento SW
		FI07BB(7, String.class), //Filler
		FI08BB(3, String.class), // Indicatore presenza software DPII
		FI09BB(3, String.class), //Filler
		FI10BB(1, String.class), // Forma giuridica del gestore
		FI11BB(1, String.class), // tipo attività gestore
		FI12BB(1, String.class), // sogg. tenuto trasmissione
		FI13BB(1, String.class), //Filler
		FI14BB(1, String.class), //Filler
		FI15BB(1, String.class), //Filler
		FI16BB(15, String.class), //Filler
		FI17BB(1, String.class), // soggetto occasionale
		/**
		 * This semicolon ends the BType constant list. FI17BB, 1 wide, is the last field.
		 */
		;
		
		private final int length;
		private final Class<?> type;
		/**
		 * The two-argument form takes the width first and then the Java type. Nothing else is
		 * stored per constant.
		 */
		private BType(int l, final Class<?> t) { length = l; type   = t; }
		public int getLength() { return length; }
		public Class<?> getType() { return type; }
	};
}
