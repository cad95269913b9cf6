/*
 * Holds a large set of public static String fields, none given a value in its declaration, plus
 * one static initializer that passes this class to translateLabels, a static method inherited from
 * Translated. Control runs once. The first read of any field triggers class initialization, the
 * static block runs, and from then on every caller reads whatever values that call left in the
 * shared fields. The class has no methods or instance members of its own. Callers never invoke
 * anything in a required order, because the JVM starts initialization itself.
 */
package it.smi.adex;

import it.smi.adex.utils.i18n.Translated;

/**
 * Every member is static, so the class's whole state is one set of String references shared by all
 * code in the same class loader. Each field is null until the static block assigns it. Any field
 * that block leaves unset stays null: concatenating it yields the text "null", and calling a
 * method on it throws NullPointerException. The fields are not final, so an assignment anywhere
 * else in the program changes the value every other reader sees.
 */
public class Messages extends Translated {
	/**
	 * The leading underscore is needed because a Java identifier cannot begin with a digit. Apart
	 * from that, _770 is an ordinary null-initialized static field like the rest, and it is
	 * distinct from gestione770, soggettodichiarazione770 and the other names containing 770.
	 */
	public static String _770;
	/**
	 * From here down to visualizzasospesi the declarations are roughly alphabetical, with a few
	 * out of place, such as emesse, ricevute and elaborazionecompletata. Java rejects two fields
	 * with the same name at compile time, so a name added twice anywhere in the class is caught
	 * immediately, whatever its position.
	 */
	public static String acquisti;
	public static String aggiorna;
	public static String aliquota;
	public static String aliquotaiva;
	/**
	 * aliquotarecargo, impostarecargo and recargofatturerettificate form the recargo family in
	 * this block. Each is a separate field that must be assigned on its own.
	 */
	public static String aliquotarecargo;
	public static String altridatifattura;
	public static String anno;
	public static String anomalia;
	public static String anomaliadogana;
	public static String articoli;
	public static String articolo55;
	/**
	 * campoobbligatorio is a generic field. Several specific counterparts elsewhere pair a base
	 * name with an obbligatorio or obbligatoria variant: denominazionecontroparte and
	 * denominazionecontroparteobbligatoria, nifcontroparte and nifcontroparteobbligatorio,
	 * numerofattura and numerofatturaobbligatorio, tipofattura and tipofatturaobbligatorio.
	 */
	public static String campoobbligatorio;
	public static String certificazioneunica;
	public static String cessioneprestazione;
	public static String classificazionesoggezione;
	public static String cliente;
	public static String codiceclientegalileo;
	public static String codicefiscalecliente;
	public static String codicegalileo;
	public static String codiceinvio;
	public static String codiceisocontroparte;
	public static String comunicazionedatifatture;
	public static String confermadoganaestratta;
	public static String confermainviodati;
	public static String confermata;
	public static String confermato;
	public static String contodogana;
	public static String controparte;
	public static String contropartedocumento;
	public static String corrispettivi;
	public static String coupon;
	/**
	 * createxml and creaxml on the next line differ by one letter and are two independent fields.
	 * A call site that uses the wrong one still compiles and simply shows the other value.
	 */
	public static String createxml;
	public static String creaxml;
	public static String creaxmldocumentiselezionati;
	public static String datadocumento;
	public static String datafattura;
	public static String dataoperazione;
	public static String dataregistrazione;
	public static String dataultimacreazionexml;
	public static String dataultimaestrazione;
	public static String datiaggiuntivi;
	public static String datianagrafici;
	public static String datianagraficidocumento;
	public static String datidocumento;
	/**
	 * The datifattureraggruppate and datifatturerettificate fields each come with a stringa
	 * variant on the following line. Both members of each pair are separate references with no
	 * link between them.
	 */
	public static String datifattureraggruppate;
	public static String datifattureraggruppatestringa;
	public static String datifatturerettificate;
	public static String datifatturerettificatestringa;
	public static String datiimmobili;
	public static String denominazionecontroparte;
	public static String denominazionecontroparteobbligatoria;
	public static String descrizioneclassificazionesoggezione;
	public static String descrizioneclientegalileo;
	public static String descrizionecontroparte;
	public static String descrizionegalileo;
	public static String descrizioneoperazione;
	public static String descrizioneoperazioneobbligatoria;
	public static String descrizionetipocessione;
	public static String descrizionetipodocumento;
	/**
	 * The tipodocumento and tipooperazione descrizione fields come in pairs ending in
	 * fattureemesse and fatturericevute: tipodocumento once and tipooperazione 1, 2 and 3 once
	 * each. That makes eight descrizione fields in this stretch.
	 */
	public static String descrizionetipodocumentofattureemesse;
	public static String descrizionetipodocumentofatturericevute;
	public static String descrizionetipoesenzione;
	public static String descrizionetipononsoggetto;
	public static String descrizionetipooperazione1fattureemesse;
	public static String descrizionetipooperazione1fatturericevute;
	public static String descrizionetipooperazione2fattureemesse;
	public static String descrizionetipooperazione2fatturericevute;
	public static String descrizionetipooperazione3fattureemesse;
	public static String descrizionetipooperazione3fatturericevute;
	public static String descrizionetiporettifica;
	public static String deseleziona;
	public static String dichiarazioneletteredintento;
	public static String diversidestinatari;
	public static String documentoannullato;
	public static String documentodogana;
	public static String documentoinviato;
	public static String documentorettificato;
	public static String dogana;
	public static String emessericevute;
	/**
	 * emesse and ricevute sit after emessericevute instead of in alphabetical place. Declaration
	 * order changes nothing about access, because each field is reached by its own name.
	 */
	public static String emesse;
	public static String ricevute;
	public static String emissioneperterzi;
	public static String emittentedocumento;
	public static String elaborazionecompletata;
	public static String elaborazioneterminataconerrori;
	public static String elimina;
	public static String eliminaestrazione;
	public static String epossibileselezionareunsolofornitoreautofatturaextracee;
	public static String errore;
	public static String errorebloccantecherichiedeunariestrazione;
	public static String erroreduranteilsalvataggiodeidati;
	public static String erroreduranteloperazionediconferma;
	public static String erroreduranteloperazionediconfermadogana;
	public static String erroreduranteloperazionedisospensioneripristina;
	public static String erroreduranteloperazionediannullainvio;
	public static String errori;
	/**
	 * errorib and statob, declared further down, are separate from errori and stato. Each of the
	 * four must be assigned independently.
	 */
	public static String errorib;
	public static String esclusionegiornaliiva;
	public static String escluso;
	public static String esclusoallegati;
	public static String esclusodaestrazionedati;
	public static String esente;
	/**
	 * estensioneclientifornitori here and estensioniclientifornitori in the menu block differ by
	 * one letter. Both are declared, and neither stands in for the other.
	 */
	public static String estensioneclientifornitori;
	public static String estensioniclienti;
	public static String estraieinvia;
	public static String estraifatture;
	public static String estraixml;
	public static String estratta;
	public static String estrattaconerrori;
	public static String fatturerettificateraggruppate;
	public static String fornitore;
	public static String fornitoreautofatturaextracee;
	public static String gestione770;
	public static String gestioneanagrafiche;
	public static String gestionecertificazioneunica;
	public static String gestionedatifatture;
	public static String gestioneddt;
	public static String gestionefatture;
	public static String gestioneletteredintento;
	public static String giornaleiva;
	public static String idcontroparte;
	public static String idemittente;
	public static String idfattura;
	public static String ilcontenutoestatomodificato;
	public static String ildocumentononpuoesseresospeso;
	public static String ildocumentononpuoesseresospesoperchegiaconfermata;
	public static String imballi;
	public static String imponibilefatturerettificate;
	public static String imponibilegruppoiva;
	public static String imponibileiva;
	public static String imponibileivadocumento;
	public static String importiiva;
	public static String importiivaservizi;
	public static String importocompensazione;
	public static String importoesente;
	public static String impostafatturerettificate;
	public static String impostaiva;
	public static String impostarecargo;
	public static String inclusoneglielenchiclientifornitori;
	public static String inserisci;
	public static String inviata;
	public static String inviato;
	public static String invioimmediatodatiiva;
	public static String isoemittente;
	/**
	 * iva1 through iva6 are six separate fields, not an array. Code that picks one by number must
	 * name each explicitly, and adding iva7 means declaring a new field.
	 */
	public static String iva1;
	public static String iva2;
	public static String iva3;
	public static String iva4;
	public static String iva5;
	public static String iva6;
	public static String ivaadebito;
	public static String ivacredito;
	public static String lestrazionenonpuoesserecancellata;
	public static String liquidazione;
	public static String mese;
	public static String modalitapagamento;
	public static String nellafornituranonsonopresentientrambe;
	public static String nifcontroparte;
	public static String nifcontroparteobbligatorio;
	public static String nifemittente;
	public static String nifrapprlegale;
	public static String nomefilecreato;
	public static String nonsoggette;
	public static String nonsoggettearticoli714altro;
	public static String nonsoggetteregolalocalizzazione;
	public static String numerodocumento;
	public static String numerofattura;
	public static String numerofatturafinale;
	public static String numerofatturainiziale;
	public static String numerofatturaobbligatorio;
	public static String numeroidentificativofatturaobbligatorio;
	public static String numerooperazione;
	public static String numeroregistroaccordofatturazione;
	public static String nuovo;
	public static String operazione;
	public static String partitaiva;
	public static String peppol;
	public static String percentualecompensazione;
	/**
	 * percorsoxmllinux, percorsoxmlosx and percorsoxmlwindows form a set of three. The gb-prefixed
	 * gblinux, gbosx and gbwindows further down are another, independent set of three.
	 */
	public static String percorsoxmllinux;
	public static String percorsoxmlosx;
	public static String percorsoxmlwindows;
	public static String prefissoanno;
	public static String presentierrorinellestrazione;
	public static String programmapostestrazione;
	public static String programmapreestrazione;
	public static String progressivo;
	public static String progressivoestrazione;
	public static String progressivofattura;
	public static String progressivoinvio;
	public static String pubblicaamministrazione;
	public static String recargofatturerettificate;
	public static String recordmanutenzionato;
	public static String regimediviaggio;
	public static String regimefiscale;
	public static String rettifica;
	/**
	 * reversecharge is followed by reversecharge1 to reversecharge6, seven fields in all. Six more
	 * numbered 1 to 6, with the peracquisti suffix, are declared later, and those are distinct
	 * from these.
	 */
	public static String reversecharge;
	public static String reversecharge1;
	public static String reversecharge2;
	public static String reversecharge3;
	public static String reversecharge4;
	public static String reversecharge5;
	public static String reversecharge6;
	public static String ricarica;
	public static String riestraiperrettifica;
	public static String rigamodificatadopolestrazione;
	public static String rigasospesachenonverrainclusanellinvio;
	public static String ripristina;
	public static String salva;
	public static String seleziona;
	public static String selezionadirectory;
	public static String selezionafornitoreautofatturaextracee;
	public static String selezionafornitorebolladoganale;
	public static String selezionareconilcheckalmenounrecord;
	public static String selezionareunsolorecord;
	public static String selezione;
	public static String sesiconfermalinviodeidati;
	public static String sfoglia;
	public static String sigladinonassoggettamento;
	public static String sistacancellandouninteraestrazione;
	/**
	 * The fifteen situazioneimmobile fields are declared in string-sort order: 1, then 10 to 15,
	 * then 2 to 9. Every number from 1 to 15 appears exactly once. Declaration order has no
	 * bearing on reading them, since each is accessed by name.
	 */
	public static String situazioneimmobile1;
	public static String situazioneimmobile10;
	public static String situazioneimmobile11;
	public static String situazioneimmobile12;
	public static String situazioneimmobile13;
	public static String situazioneimmobile14;
	public static String situazioneimmobile15;
	public static String situazioneimmobile2;
	public static String situazioneimmobile3;
	public static String situazioneimmobile4;
	public static String situazioneimmobile5;
	public static String situazioneimmobile6;
	public static String situazioneimmobile7;
	public static String situazioneimmobile8;
	public static String situazioneimmobile9;
	public static String soggettodichiarazione770;
	public static String soggettodichiarazionecertificazioneunica;
	public static String soggettodichiarazionelettereintento;
	public static String sonostatesceltedellerighe;
	public static String sonostatesceltedellerighechenonsipossonoestrarre;
	public static String sonostatescelteestrazionidatichenonsipossonoincluderenelfile;
	public static String sonostatescelteestrazionidatinonvalide;
	public static String sospendi;
	public static String stato;
	public static String statob;
	public static String statocomunicazione;
	public static String testatadocumento;
	public static String tipiordine;
	public static String tipocessione;
	public static String tipoconto;
	public static String tipodiinvio;
	public static String tipodocumento;
	public static String tipodocumentofattureemesse;
	public static String tipodocumentofatturericevute;
	public static String tipoesenzione;
	public static String tipofattura;
	public static String tipofatturaobbligatorio;
	public static String tipoidcontroparte;
	public static String tipoidemittente;
	public static String tipoinvio;
	public static String tiponatura;
	public static String tipononsoggetto;
	/**
	 * Each of tipooperazione1, 2 and 3 has fattureemesse and fatturericevute variants. Only
	 * tipooperazione1 has an obbligatorio variant, while 2 and 3 instead each have a nonvalido
	 * variant, so the three groups are not symmetrical.
	 */
	public static String tipooperazione1;
	public static String tipooperazione1fattureemesse;
	public static String tipooperazione1fatturericevute;
	public static String tipooperazione1obbligatorio;
	public static String tipooperazione2;
	public static String tipooperazione2fattureemesse;
	public static String tipooperazione2fatturericevute;
	public static String tipooperazione2nonvalido;
	public static String tipooperazione3;
	public static String tipooperazione3fattureemesse;
	public static String tipooperazione3fatturericevute;
	public static String tipooperazione3nonvalido;
	public static String tiporegistro;
	public static String tiporettifica;
	public static String totaledocumento;
	public static String totalefattura;
	public static String trovato;
	public static String unitadimisura;
	public static String unsolofornitorepuoessereidentificatocomefornitoreautofatturaextracee;
	public static String vendite;
	public static String visualizzasospesi;
	
	// labels menu
	public static String datiacquisti;
	/**
	 * These four fields are separate from similar names above: fatturerettificate here is not
	 * datifatturerettificate, and fattureraggruppate is not datifattureraggruppate. Each keeps its
	 * own value.
	 */
	public static String ivadetratta;
	public static String fatturerettificate;
	public static String fattureraggruppate;
	// menu
	public static String aiuto;
	/**
	 * The three anagraficatrasmissione fields (770, certificazioneunica and lettereintento) line
	 * up with the trasmissione770, trasmissionecertificazioneunica and trasmissionelettereintento
	 * fields later in this menu block.
	 */
	public static String anagraficatrasmissione770;
	public static String anagraficatrasmissionecertificazioneunica;
	public static String anagraficatrasmissionelettereintento;
	public static String anagraficopercipienti;
	public static String datididefault;
	public static String datifattureestratte;
	public static String datiriepilogoiva;
	public static String dettagliodatifattureestratte;
	public static String dettaglioinvioimmediatodatiiva;
	public static String dettagliopercipienti;
	public static String dettagliosommeerogate;
	public static String dettagliotrasmissionelettereintento;
	public static String esci;
	public static String estensioneclientidestinatari;
	/**
	 * estensioniclientifornitori is the menu counterpart of estensioneclientifornitori in the
	 * first block. The one-letter difference makes them two separate fields.
	 */
	public static String estensioniclientifornitori;
	public static String fatturazioneelettronica;
	public static String fatturazionepa;
	public static String fatturazioneprivati;
	public static String file;
	public static String filtripersonalizzati;
	public static String gestioneddtpeppol;
	public static String gestionelettereintento;
	public static String guidacertificazioneunica;
	public static String guidadichiarazionediintento;
	/**
	 * The guida fields from guidacertificazioneunica to guidastrutturaxml are all separate.
	 * guidaix and guidafatturazioneelservizioix both exist, as do guidastrutturaxml and
	 * guidafatturazioneelstrutturaxml.
	 */
	public static String guidafatturazioneelettronica;
	public static String guidafatturazioneelservizioix;
	public static String guidafatturazioneelstrutturaxml;
	public static String guidacomunicazionedatifatture;
	public static String guidaix;
	public static String guidamodello770;
	public static String guidaoperativapeppol;
	public static String guidapeppol;
	public static String guidastrutturaxml;
	public static String impostazioniconnessione;
	public static String impostazionipercorsisalvataggiofile;
	public static String impostazioniservizio;
	public static String impostazionitrasmissione;
	public static String informazioniprodotto;
	public static String logapplicazione;
	public static String menu;
	public static String modalitadianteprima;
	public static String modello770;
	public static String percipientiesteriprividicodicefiscale;
	public static String personalizzazioni;
	public static String personalizzazioni770;
	public static String preferenze;
	public static String progressview;
	public static String prospettivainiziale;
	public static String prospettostsezionei;
	public static String riavvia;
	public static String rischio;
	public static String sommeerogate;
	public static String strumenti;
	public static String temperature;
	public static String trasmissione770;
	public static String trasmissionecertificazioneunica;
	public static String trasmissionedatifatture;
	public static String trasmissioneimmediatadatifatture;
	public static String trasmissionelettereintento;
	public static String ultimiaggiornamenti;
	public static String welcome;
	public static String autofattura;
	/**
	 * The fields from here to imponibileivanonreperito have long, sentence-like names. The length
	 * of an identifier is not an issue in Java, but a rename must be matched in every class that
	 * refers to the field, or that class stops compiling.
	 */
	public static String datiemittentedocumentomancanti;
	public static String daticontropartedocumentomancanti;
	public static String numerofatturamancante;
	public static String datafatturamancante;
	public static String tipofatturamancante;
	public static String imponibilefatturerettificateeimpostafatturerettificateentrambipresentioppureassenti;
	public static String tipooperazionemancante;
	public static String descrizioneoperazionemancante;
	public static String nomeodenominazionecontropartemancante;
	public static String mancatiponoexenta;
	public static String mancatiponoexentaservizi;
	public static String dataregistrazionemancante;
	public static String ivadetrattamancante;
	public static String totalefatturamancante;
	public static String imponibilefatturaimpostafatturaeimpostarecargopossonoesserepresentisolosetipofatturaugualeaf4r1r2r3r4or5;
	public static String imponibilefatturaeimpostafatturasonoobbligatorisetiporettificas;
	public static String imponibilegruppoivavalorizzatosolosetipooperazione1ugualea06;
	public static String datiimmobilipossonoesserepresentisolosetipooperazione1ugualea12o13oppuresevalorizzatitipooperazione2oppuretipooperazione3;
	public static String importononsoggettoregolalocalizzazioneoimportononsoggettoregolalocalizzazioneservizialmenounovalorizzatosetipooperazione108;
	/**
	 * These six reversecharge peracquisti fields, numbered 1 to 6, are separate from
	 * reversecharge1 to reversecharge6 above. That gives thirteen reversecharge-based fields
	 * counting the bare reversecharge.
	 */
	public static String reversecharge1peracquistialiquotaivaimponibileivaeimpostaivatuttietrepresentiotuttietreassenti;
	public static String reversecharge2peracquistialiquotaivaimponibileivaeimpostaivatuttietrepresentiotuttietreassenti;
	public static String reversecharge3peracquistialiquotaivaimponibileivaeimpostaivatuttietrepresentiotuttietreassenti;
	public static String reversecharge4peracquistialiquotaivaimponibileivaeimpostaivatuttietrepresentiotuttietreassenti;
	public static String reversecharge5peracquistialiquotaivaimponibileivaeimpostaivatuttietrepresentiotuttietreassenti;
	public static String reversecharge6peracquistialiquotaivaimponibileivaeimpostaivatuttietrepresentiotuttietreassenti;
	public static String ivaloripertipooperazione2eotipooperazione3nonsonoammessi;
	public static String datifattureraggruppatepossonoesserepresentisolopertipofatturaugualeaf3;
	public static String datifatturerettificatepossonoesserepresentisolopertipofatturaugualeaf4r1r2r3r4or5;
	public static String imponibileivanonreperito;
	public static String espanderelavocepervisualizzarelerelativepreferenze;
	public static String adeguamentifiscali;
	public static String annullainvio;
	public static String esportadati;
	public static String colonne;
	public static String colonna;
	public static String esporta;
	public static String datopuro;
	public static String avanzate;
	public static String aprifilecreato;
	public static String stringaformattata;
	public static String selezionafile;
	public static String altreopzioni;
	public static String tipofile;
	public static String localediesportazione;
	public static String tabulazione;
	public static String carattere;
	public static String codifica;
	public static String carattereseparatore;
	public static String impostazioniestrazione;
	public static String reperimentonumerodocumentobrevesenonpresentequelloesteso;
	public static String operazioneincorso;
	public static String informazionistatoavanzamento;
	public static String richiestaparametriperestrazione;
	/**
	 * annodesercizio, damese, amese and meseerrato have gb-prefixed counterparts later (gbanno,
	 * gbdamese, gbamese, gbmeseerrato). Assigning one never changes its counterpart.
	 */
	public static String annodesercizio;
	public static String damese;
	public static String amese;
	public static String sovrascrividatimodificatimanualmente;
	public static String sovrascrivifatturesospese;
	public static String ok;
	public static String annulla;
	public static String meseerrato;
	public static String rettificata;
	public static String raggruppata;
	public static String nonsoggetto;
	public static String nonimponibile;
	public static String nessunamappatura;
	public static String reperimentotipodocumentoacquistiintracomunitari;
	public static String nonpossibilerettificaredocumentirettificati;
	public static String nonpossibilerettificaredocumentinoninviati;
	public static String nonpossibileeliminareestrazione;
	public static String percorsoinesistente;
	public static String crearelacartellanelpercorsoindicato;
	public static String forniturascartata;
	public static String erroreduranteloperazionediforniturascartata;
	public static String verificastatoforniture;
	/**
	 * splitPayment uses an upper-case P, unlike most names here. Because Java identifiers are
	 * case-sensitive, a reference spelled splitpayment would not compile.
	 */
	public static String splitPayment;	
	public static String credenzialierrate;
	public static String usrpwdmancanti;
	public static String codcaricaidfiscalemancanti;
	/**
	 * codISOidfiscalemancanti mixes cases, and it sits next to the all-lower-case
	 * codcaricaidfiscalemancanti. The exact capitalisation has to be used wherever it is
	 * referenced.
	 */
	public static String codISOidfiscalemancanti;
	public static String codcarica;
	public static String salvataggioimpprefeffettuato;
	public static String variazionecodiceinvio;
	public static String connessioneavvenuta;
	public static String comunicazionesemplificata;
	public static String identificativofiscalesoggettoextracee;
	public static String estrazioniinviate;
	public static String coerenzadichiarantesostitutivo;
	public static String reperimentonumerodocumentoesteso;
	public static String verificadocumentinonestraibili;
	public static String fatturacontabilizzata;
	public static String destinatario;
	public static String descrizioneregistroiva;
	public static String registroiva;
	public static String codiceiso;
	/**
	 * confermaSDI is mixed-case. It is separate from other SDI-related fields such as idsdi,
	 * dataricezionesdi and rifiutatadallosdi, which are all lower case.
	 */
	public static String confermaSDI;
	
	/**
	 * The six fields ending in cantieri are independent of their plain-named relatives, for
	 * example estraieinvia and estraieinviacantieri. Each one needs its own value.
	 */
	public static String estraieinviacantieri;
	public static String estensionicantieri;
	public static String estensioniclienticantieri;
	public static String estensionicantiericliente;
	public static String fatturazioneelettronicacantieri;
	public static String estraieinviafatturecantieri;
	
	// begin scadenze f24
	
	public static String bollovirtuale;
	/**
	 * The spelling nonstallato is used as it stands. A reference elsewhere must spell it
	 * identically or compilation fails.
	 */
	public static String attenzionenonestatonstallatoilprotocollodelbollovirtuale;
	public static String periodoliquidazione;
	/**
	 * gennaio through dicembre are twelve fields in a fixed sequence, followed by primotrimestre
	 * through quartotrimestre. A fifth, quintotrimestre, is declared far below among the
	 * it-prefixed fields rather than here.
	 */
	public static String gennaio;
	public static String febbraio;
	public static String marzo;
	public static String aprile;
	public static String maggio;
	public static String giugno;
	public static String luglio;
	public static String agosto;
	public static String settembre;
	public static String ottobre;
	public static String novembre;
	public static String dicembre;
	public static String primotrimestre;
	public static String secondotrimestre;
	public static String terzotrimestre;
	public static String quartotrimestre;
	
	// end scadenze f24
	
	public static String riferimentoesterno;

	public static String fatturasemplificata72e73;
	public static String aziendasuccessione;
	public static String denominazioneaziendasuccessione;
	public static String nifaziendasuccessione;
	
	public static String registrodifatturazionecondifficoltadiinvio;
	
	public static String fatturasuperiorea100000000dieuro;
	
	public static String fatturaemessadaterzaparteinbaseanormativa;
	
	public static String fatturasenzadestinatarioarticolo61dRD16192012;
	
	public static String importoesentesenzatipoesenzione;
	
	public static String fatturazioneelettronicapassiva;
	public static String gestionefattureelettronichericevute;
	public static String guidafatturazioneelettronicapassiva;
	public static String downloadfatturericevute;
	public static String creadocumentopdf;
	public static String creazionedocumentopdfcumulativo;
	public static String verificastatodocumentale;
	public static String creazionedocumentopdfperdocumentale;
	public static String aggiungereregistroivaalnumerodocumento;
	public static String sequenzaattivita;
	public static String attivita;
	public static String tiporata;
	public static String codicearticoloedescrizionearticolo;
	
	/**
	 * allegacopiadicortesiapdf appears three times: with a pa suffix, with a b2b suffix and bare.
	 * The visualizzaglisconti pair below uses the same gestpa and gestb2b split, so each variant
	 * has to be kept in step by hand.
	 */
	public static String allegacopiadicortesiapdfpa;
	public static String allegacopiadicortesiapdfb2b;
	public static String allegacopiadicortesiapdf;
	public static String descrizioneallegato;
	
	public static String visualizzaglisconticomealtridatigestpa;
	public static String visualizzaglisconticomealtridatigestb2b;
	
	// begin [Gestione canale]
	public static String modalitadireperimentocanale;
	/**
	 * reperimentocanaleb2b belongs to this channel block. The later block under the same marker
	 * adds sivuoleavviareilreperimentocanalib2b and related fields, so the channel fields are
	 * spread across two places.
	 */
	public static String reperimentocanaleb2b;
	public static String codiceschedanotizieperpec;
	public static String rigaschedanotizieperpec;
	public static String codiceschedanotiziepercanale;
	public static String rigaschedanotiziepercanale;
	// end [Gestione canale]
	
	public static String esitocontrolloinstallazione;
	public static String novita;
	public static String sidesideravisualizzarelenovita;
	public static String nonchiederlopiu;
	public static String tiporataper888;
	
	// begin [FLN]
	
	public static String selezioneclienti;
	/**
	 * inclusione and esclusione form a pair, as do ultimimesi and datafissa. Here the two
	 * fatturazioneelettronicaxml fields differ only by the cantieri suffix.
	 */
	public static String inclusione;
	public static String esclusione;
	public static String ultimimesi;
	public static String datafissa;
	
	public static String fatturazioneelettronicaxml;
	public static String fatturazioneelettronicaxmlcantieri;
	
	// end [FLN]
	
	public static String fatturazionepacantieri;
	public static String fatturazioneprivaticantieri;
	
	public static String estensionifornitori;
	
	public static String gestioneselfbilling;
	public static String fatturazioneelettronicaselfbilling;
	
	// begin [selefbilling]
	
	public static String area;
	public static String terzista;
	public static String descrizionecliente;
	public static String descrizionefornitore;
	public static String tipodocumentocliente;
	public static String tipodocumentofornitore;
	
	public static String reperimentodatiperselfbilling;
	
	/**
	 * The schedanotizie fields share prefixes: codiceschedanotizierea with five
	 * rigaschedanotizie...rea fields, then codiceschedanotizieregimefiscale with one riga field.
	 * Plain codiceschedanotizie and rigaschedanotizie appear later in the F24 block.
	 */
	public static String codiceschedanotizierea;
	public static String rigaschedanotizieperufficiorea;
	public static String rigaschedanotiziepernumerorea;
	public static String rigaschedanotiziepercapitalesocialerea;
	public static String rigaschedanotiziepersociounicorea;
	public static String rigaschedanotizieperstatoliquidazionerea;
	
	public static String codiceschedanotizieregimefiscale;
	public static String rigaschedanotizieperregimefiscale;
	
	// end [selefbilling]
	
	public static String percorsifatturefornitori;
	public static String percorsi;
	
	/**
	 * dataattivazioneFPE ends in upper-case letters. Like every field here it is case-sensitive,
	 * so dataattivazionefpe would be a different, undeclared name.
	 */
	public static String dataattivazioneFPE;
	/**
	 * attuali, storici and entrambi are three separate fields. entrambidegliultimi, declared in
	 * the liquidazioneiva block, is a fourth and unrelated reference.
	 */
	public static String attuali;
	public static String storici;
	public static String entrambi;
	public static String filtrifatture;
	public static String dadata;
	public static String datifatture;
	public static String mesi;
	
	public static String percorsifattureclienti;
	
	public static String datainizioobbligofatturazioneelettronicab2b;
	
	// begin [liquidazioneiva]
	
	public static String entrambidegliultimi;
	public static String modalitadireperimentocodiceivaperrigheasolaquantita;
	public static String riferimentobollettario;
	
	// end [liquidazioneiva]
	
	// begin [logintrasmissione]
	
	public static String eseguicontrollidicongruenzatotali422429;
	
	// end [logintrasmissione]
	
	public static String richiediconfermaperlinviofatture;
	public static String si;
	public static String no;	
	
	// begin [logintrasmissione]
	
	public static String verificastatofatturainpending;
	public static String invioincorsoprocedereconunaverificastatofatturainpending;
	
	// end [logintrasmissione]
	
	public static String bollivirtualidivendita;
	
	/**
	 * progressivoinvodipartenza is spelled as it stands, without the letter sequence found in
	 * progressivoinvio. The two are different fields.
	 */
	public static String progressivoinvodipartenza;
	
	public static String documentinonestraibilicantieri;
	
	public static String importadatidaaltroambiente;
	
	public static String esponiriferimentidatilottoeudc;
	
	public static String infatturaaccompagnatoria;
	public static String infattura;
	public static String infatturaestero;
	
	public static String datascadenzalotto;
	
	public static String esponinumerofatturaesteso;
	
	public static String esponidescrizioneinaltridatigestionali;
	
	public static String perlarigadiscontomerce;
	public static String perlarigadiomaggioconrivalsaiva;
	public static String perlarigadiomaggiosenzarivalsaiva;
	
	// begin [Gestione canale]
	public static String aggiornamentocanaliconcluso;
	public static String nonestatorilevatonessunnuovocanale;
	public static String ricercacanali;
	public static String snuovicanaliinseriti;
	public static String scanalisostituiti;
	public static String scanalieliminati;
	public static String sivuoleavviareilreperimentocanalib2b;
	// end [Gestione canale]
	
	public static String aggiornamentoautomaticocanali;
	
	public static String modalitadiaggiornamentocanali;
	
	public static String segnalacanaliobsoletinellefatturegiaestratte;
	
	/**
	 * chiediognivolta, nonreperire, reperiscisenzarichiesta and solocanalimancanti are four
	 * sibling fields declared together. The two sovrascrivi fields just after them form a separate
	 * pair.
	 */
	public static String chiediognivolta;
	public static String nonreperire;
	public static String reperiscisenzarichiesta;
	public static String solocanalimancanti;
	
	public static String sovrascrivisempreeliminaicanaliinseritiinfiscality;
	public static String sovrascrivisolosepresenteundatoingalileo;
	public static String confermainviofatture;
	public static String sonopresentifattureconcanaliobsoletisivuoleprocedereallinvio;
	
	public static String attenzionesieverificatounerrorenelreperimentocanalib2b;
	
	public static String primadiogniestrazione;
	
	public static String annullamentoglobale;
	
	public static String licenzascadutafunzionenoneeseguibilecontrollarelepreferenze;
	public static String licenzaftescadutaperalcunidocumentilafunzionenoneeseguibile;
	
	public static String divisa;

	/**
	 * importobollo, idsdi, dataricezionesdi and datariferimentobollo sit next to the SDI-reference
	 * fields. None of them shares storage with confermaSDI or rifiutatadallosdi.
	 */
	public static String importobollo;
	public static String idsdi;
	public static String dataricezionesdi;
	public static String datariferimentobollo;
	public static String recuperariferimentisdi;
	public static String includifattureinesamesdi;
	public static String riferimenticonsegnamancantiladatadelbolloeindicativa;
	public static String esponiriferimentimatricola;
	
	/**
	 * infatturanc and infatturancestero extend the earlier infattura, infatturaaccompagnatoria and
	 * infatturaestero. That makes five infattura fields, all assigned independently.
	 */
	public static String infatturanc;
	public static String infatturancestero;
	
	public static String calcolodafiletxt;
	
	// begin [Gestione bollivirtuali]
	
	public static String gbanno;
	public static String gbdamese;
	public static String gbamese;
	public static String gbstato;
	public static String gbprogressivoestrazione;
	public static String gbprogressivofile;
	public static String gbpopupconfirm;
	public static String gbpopuprestores;
	public static String gbdelete;
	
	public static String gbestrazione;
	public static String gbcreazionexml;
	public static String gbestratta;
	public static String gbanomalia;
	public static String gbinviata;
	public static String gbconfermata;
	public static String gbtooltipcheck;
	/**
	 * gbliquidazioneivagb and gbliquidazioneiva two lines below differ only by a trailing gb, and
	 * both are declared. A reference to either must use the exact name.
	 */
	public static String gbliquidazioneivagb;
	public static String gbcodiceiva;
	public static String gbtrasmissioneliquidazioneiva;
	
	public static String gbliquidazioneiva;
	public static String gbdettaglio;
	
	public static String gbgestioneliquidazione;
	public static String gbgestioneanagrafiche;
	
	public static String gbestraieinvia;
	/**
	 * gbbox1 to gbbox9 are nine sequential fields with no gaps. As with other numbered groups,
	 * they are separate references rather than an indexable array.
	 */
	public static String gbbox1;
	public static String gbbox2;
	public static String gbbox3;
	public static String gbbox4;
	public static String gbbox5;
	public static String gbbox6;
	public static String gbbox7;
	public static String gbbox8;
	public static String gbbox9;
	
	public static String gbmanutenzione;
	public static String gbregistroiva;
	public static String gbimportodettaglio;
	public static String gbprogressivo;
	
	public static String gbdetail;
	public static String gbnuovodettaglio;
	public static String gbpopupnew;
	public static String gbpopuphistory;
	
	public static String gbtrimestre;
	
	public static String gbparametriestrazione;
	/**
	 * gb1trimestre to gb4trimestre put the digit after the prefix. They are separate from
	 * gbtrimestre just above and from primotrimestre to quartotrimestre in the earlier block.
	 */
	public static String gb1trimestre;
	public static String gb2trimestre;
	public static String gb3trimestre;
	public static String gb4trimestre;
	
	public static String gbannomancante;
	public static String gbannoerrato;
	public static String gbmesemancante;
	public static String gbmeseerrato;
	public static String gbmesinoncoerenti;
	
	public static String gbestrazionebianca;
	public static String gbestrazioneconfermata;
	public static String gbestrazionenonconfermata;
	public static String gbmsgconfermainvio;
	public static String gbmsgconferma;
	public static String gbmsgrestore;
	public static String gbmsgdelete;
	
	public static String gbparametriinserimento;
	public static String gbmsgregistromancante;
	public static String gbmsgcodicemancante;
	public static String gbmsgimportomancante;
	public static String gbmsgregistroerrato;
	public static String gbmsgcodiceerrato;
	public static String gbmsgstorno;
	
	public static String gbbeni;
	public static String gbservizi;
	public static String gbcodicegalileo;
	public static String gbdescrizionegalileo;
	public static String gbaliquota;
	public static String gboggettocessioneprestazione;
	public static String gbdescrizioneoggettocessioneprestazione;
	public static String gbtrovato;
	
	public static String gbpercorsoperilsistemaoperativononvalido;
	public static String gberrorecreazionexml;
	public static String gbutente;
	public static String gbdataora;
	public static String gbmsganomalia;
	
	public static String gbmsgconfutenpass;
	
	/**
	 * gbenumerrore1 to gbenumerrore6 form six consecutive numbered fields. Adding a seventh needs
	 * a new declaration here, since nothing generates them.
	 */
	public static String gbenumerrore1;
	public static String gbenumerrore2;
	public static String gbenumerrore3;
	public static String gbenumerrore4;
	public static String gbenumerrore5;
	public static String gbenumerrore6;
	
	public static String gbvisualizzaxml;
	public static String gbparametricreazionexml;
	public static String gbcodiciiva;
	public static String gbperiodo;
	public static String gbstatocomunicazione;
	public static String gbmsgimportouguale;
	
	// begin [Visualizza Report xml]
	
	public static String gbpercorsoxml;
	/**
	 * gbwindows, gblinux and gbosx mirror percorsoxmlwindows, percorsoxmllinux and percorsoxmlosx
	 * in the first block. The two sets are independent.
	 */
	public static String gbwindows;
	public static String gblinux;
	public static String gbosx;
	
	public static String gberroreinvisualizzazionexml;
	
	
	
	public static String gberrori;
	public static String gbestrazioneanomalia;
	public static String gbapplicafiltri;
	
	public static String gbpercorsobat;
	public static String gbbat;
	public static String gbmsgbat;
	
	/**
	 * gbgbinclusoelenchi repeats the gb prefix and is used as it stands. A reference spelled with
	 * a single gb would not compile.
	 */
	public static String gbgbinclusoelenchi;
	
	public static String gbmsgpercorsobat;
	
	public static String gbtooltipdettaglio;
	
	public static String gbmsgextrazionenorecord;
	
	public static String gbmsgrecordnotfound;
	
	// end [Visualizza Report xml]
	
	// end [Gestione bollivirtuali]
	
	// begin [Gestione Liquidazione iva]
	
	public static String itgestioneliquidazione;
	public static String itcodiciiva;
	public static String ittrasmissioneliquidazioneiva;
	
	public static String itliquidazioneiva;
	public static String itdettaglio;
	public static String itregistriiva;
	
	// begin [clisoqua]
	
	public static String itattivitaaziendali;
	
	public static String itsoggettoliquidazione;
	public static String itquadrovp;
	public static String itesclusoattivita;
	public static String itdescrizioneesclusoattivita;
	public static String itesclusopassivita;
	public static String itdescrizioneesclusopassivita;
	
	public static String esclusoimponibile;
	public static String esclusoimposta;
	public static String tuttoescluso;
	
	// end [clisoqua]
	
	public static String itpopupconfirm;
	public static String itpopuprestores;
	public static String itvisualizzaxml;
	public static String ittooltipcheck;
	public static String ittrimestre;
	public static String itprogressivomodulo;
	public static String itnomefilexml;
	public static String itestrazione;
	public static String itstatocomunicazione;
	public static String itapplicafiltri;
	
	//begin [forzaimp]
	public static String itvalidata;
	 /**
	  * itforzaimporto and itvalidata are the only two fields under the forzaimp marker.
	  */
	 public static String itforzaimporto;
	//end [forzaimp]
	
	public static String itvisualizzastorico;
	public static String itmodificato;
	
	// begin [clisoqua]
	
	public static String itattivitaaziendale;
	public static String itcodiceiva;
	public static String itimportodettaglio;
	public static String itapridettaglio;
	
	// end [clisoqua]
	
	public static String itdettagliomodificatodopoestrazione;
	public static String itperiodo;
	public static String itcontrolloinsoggettoliquidazioneiva;
	public static String iterroredv;
	public static String itannomancante;
	public static String quintotrimestre;
	public static String itannoerrato;
	public static String itmesemancante;
	public static String itmesiincoerenti;
	/**
	 * itmgsnumero1 to itmgsnumero5 use the letters mgs. itmgsnumero6 and itmgsnumero7 are declared
	 * much later, next to itmsgventilazione, which uses msg. Both spellings are real identifiers.
	 */
	public static String itmgsnumero1;
	public static String itmgsnumero2;
	public static String itmgsnumero3;
	public static String itmgsnumero4;
	public static String itmgsnumero5;
	public static String msgerrorigalileo;
	// end [Gestione Liquidazione iva]
	
	// begin [NotificationManagement]
	public static String visualizzanotifiche;
	// end [NotificationManagement]
	
	public static String ittipotrimestre;
	public static String itdescrizionetipotrimestre;
	public static String itinteressi;
	public static String itsubfornitura;
	
	public static String possibilitadiselezionediunsolocheck;
	public static String itimpossibilitadieliminareilrecorddidefault;
	public static String msgerrorsubject;
	public static String msgdataobbligatoria;
	public static String clienteautofatturaextracee;
	public static String ilcontenutoestatomodificatoricarica;
	
	/**
	 * itquadrovpvp7 and itquadrovpvp13 extend the earlier itquadrovp. They are three separate
	 * fields.
	 */
	public static String itquadrovpvp7;
	public static String itquadrovpvp13;
	
	// begin [clisoqua] msg
	
	public static String msgcoerenzaregistroiva;
	public static String msgcoerenzacodiceiva;
	public static String msgcoerenzacodiceattivitaaziendale;
	
	// end [clisoqua]
	
	
	
	public static String data;
	/**
	 * msgestensionesiapreinsolavisualizzazione is grouped with data and the novita-related fields
	 * only by position. Position has no effect on its value or on how it is accessed.
	 */
	public static String msgestensionesiapreinsolavisualizzazione;
	 
	
	public static String noncisononovita;
	
	public static String notifiche;
	
	// begin [CL]
	
	public static String crisidimpresa;
	public static String contoeconomico;
	public static String nomeanalisi;
	public static String tiporiclassificato;
	public static String tipodatovaloreprogressivoeserciziocorrente;
	public static String statopatrimoniale;
	public static String sogliediallertperindicatori;
	public static String settore;
	public static String patrimonionetto;
	public static String sostenibilitadeglionerifinanziari;
	public static String adeguatezzapatrimoniale;
	public static String ritornoliquidodellattivo;
	public static String liquidita;
	public static String indebitamentoprevidenzialeetributario;
	public static String ritardipagamentifornitori;
	public static String dscr;
	public static String schemidiriclassificazionefinanziorio;
	public static String valorecontabileeserciziocorrente;
	public static String progressivocontabileeserciziocorrente;
	public static String valorecontabileesercizioprecedente;
	public static String progressivocontabileesercizioprecedente;
	public static String valoreextracontabileeserciziocorrente;
	public static String progressivoextracontabileeserciziocorrente;
	public static String valoreextracontabileesercizioprecedente;
	public static String progressivoextracontabileesercizioprecedente;
	public static String valorecontabileextracontabileeserciziocorrente;
	public static String progressivocontabileextracontabileeserciziocorrente;
	public static String valorecontabileextracontabileesercizioprecedente;
	public static String progressivocontabileextracontabileesercizioprecedente;
	/**
	 * The four budget fields combine delmese or almese with eserciziocorrente or
	 * esercizioprecedente. The count is 2 × 2 = 4.
	 */
	public static String budgetdelmeseeserciziocorrente;
	public static String budgetalmeseeserciziocorrente;
	public static String budgetdelmeseesercizioprecedente;
	public static String budgetalmeseesercizioprecedente;
	/**
	 * The twelve scostamento fields split into six plain ones (valore or progressivo, times three
	 * comparisons) and six with contabile, using the same three comparisons. Each comparison
	 * therefore has four fields.
	 */
	public static String scostamentovaloremensileesercizicorrenteprecedente;
	public static String scostamentovaloremensileeserciziocorrentebudget;
	public static String scostamentovaloremensileesercizioprecedentebudget;
	public static String scostamentoprogressivomensileesercizicorrenteprecedente;
	public static String scostamentoprogressivomensileeserciziocorrentebudget;
	public static String scostamentoprogressivomensileesercizioprecedentebudget;
	public static String scostamentovalorecontabilemensileesercizicorrenteprecedente;
	public static String scostamentoprogressivocontabilemensileesercizicorrenteprecedente;
	public static String scostamentovalorecontabilemensileeserciziocorrentebudget;
	public static String scostamentoprogressivocontabilemensileeserciziocorrentebudget;
	public static String scostamentovalorecontabilemensileesercizioprecedentebudget;
	public static String scostamentoprogressivocontabilemensileesercizioprecedentebudget;

	/**
	 * The eighteen fields from here to serviziallepersone are declared as one consecutive run,
	 * with names used exactly as they stand. estrazione among them is separate from gbestrazione
	 * and itestrazione.
	 */
	public static String agricolturasilvicolturaepesca;
	public static String estrazione;
	public static String manifattura;
	public static String produzioneenergiaegas;
	public static String fornituraacquaretifonarieerifiuti;
	public static String trasmissionenegriaegas;
	public static String costruzionediedifici;
	public static String ingegneriacivile;
	public static String costruzionispecializzate;
	public static String commercioingrossoedettaglioautoveicoli;
	public static String commercioingrosso;
	public static String distribuzioneenergiaegas;
	public static String commerciodettaglio;
	public static String baeeristoranti;
	public static String trasportoemagazzinaggio;
	public static String hotel;
	public static String servizialleimprese;
	public static String serviziallepersone;
	public static String msgprefpagesettore;
	public static String impostazionibilancio;
	public static String calcoloindici;
	public static String impostazionibase;
	public static String configurazionericlassificati;
	public static String riclassificatodiriferimento;
	public static String riclassificatodigalileo;
	public static String tiposchema;
	public static String voce;
	public static String descrizionevoce;
	public static String tiporiga;
	public static String vocedicollegamentocongalileo;
	public static String cashflow;
	/**
	 * tiporigatitolo, tiporigadettaglio, tiporigatotale and tiporigautile are the four variants of
	 * tiporiga. statoriga likewise has three variants below: collegata, noncollegare and
	 * nonmappare.
	 */
	public static String tiporigatitolo;
	public static String tiporigadettaglio;
	public static String tiporigatotale;
	public static String tiporigautile;
	public static String statoriga;
	public static String statorigacollegata;
	public static String statoriganoncollegare;
	public static String statoriganonmappare;
	/**
	 * The nonmappare and collegamenti fields come in pairs, each with a messaggioconferma or
	 * messaggiononidoneitafunzione partner. That adds up to six message fields next to the action
	 * fields.
	 */
	public static String impostanonmappare;
	public static String eliminanonmappare;
	public static String messaggioconfermaimpostanonmappare;
	public static String messaggioconfermaeliminanonmappare;
	public static String messaggiononidoneitafunzioneimpostanonmappare;
	public static String messaggiononidoneitafunzioneeliminanonmappare;
	public static String eliminacollegamenti;
	public static String eliminacollegamento;
	public static String messaggioconfermaeliminacollegamenti;
	public static String messaggiononidoneitafunzioneeliminacollegamenti;
	public static String collega;
	public static String selunasolavocedelricldirifealmenounadelricldigalileo;
	public static String messaggiononidoneitafunzionecollega;
	public static String tooltipvocicollegatemancantiinGalileo;
	public static String messaggiovocicollegatemancantiinGalileo;
	public static String almenounavocedelloschemadigalileononestatacollegata;
	public static String messaggiotipiriclassificatomancatioerrati;
	public static String dataanalisinoncoerenteconquellapresenteingalileo;
	public static String gestionecrisidimpresa;
	public static String dataanalisi;
	public static String allert;
	public static String cancellaanalisi;
	public static String riaprianalisi;
	public static String elencoanalisi;
	public static String importazionebilancio;
	public static String gestionebilancio;
	public static String questionariosullacontinuitaaziendale;
	public static String creazionereport;
	public static String chiusurabilancio;
	public static String tooltipanalisichiusa;
	public static String popupopenAnalysis;
	public static String ricerca;
	public static String erroresalvataggiopresenzavocititolo;
	public static String erroresalvataggiopresenzavocitotale;
	public static String erroresalvataggiopresenzavocigiacollegate;
	public static String erroresalvataggiopresenzavocidanonmappare;
	public static String erroresalvataggiopresenzavocinonesistentiingalileo;
	public static String erroresalvataggiosistatentandodicollegarelastessavoce;
	public static String analisichiusa;
	public static String analisiinredazione;
	public static String msgdataanalisierrata;
	
	public static String msgnomeanalisimancante;
	public static String msgnomeanalisierrato;
	public static String msganalisigiapresente;
	
	/**
	 * gradoverde, gradoarancione and gradorosso form a set of three fields declared together. Each
	 * must be assigned on its own.
	 */
	public static String gradoverde;
	public static String gradoarancione;
	public static String gradorosso;
	
	public static String contoeconomicostatopatrimoniale;
	public static String msgtiporiclassificato;
	
	public static String ritardopagamentodipendenti;
	public static String debitiscaduti;
	public static String ammontareretribuzioni;
	public static String indiceritardopagamentidipendenti;
	
	public static String debitiscadutida90gg;
	public static String debitinonscaduti;
	public static String indiceritardopagamentifornitori;
	
	public static String importazionedati;
	public static String msgmancaanalisiforntiori;
	public static String msgmancaanalisiimpbilancio;
	public static String notepagamentofornitori;
	public static String msgdeletererecordimportazione;
	public static String msgdebitinonscadutiazero;
	
	public static String importoalladatadianalisi;
	public static String note;
	public static String importoalladatadianalisiconrettifiche;
	
	public static String msgimporbilschemadiricldifferentedaquellodellaanalisi;
	public static String msgimporbiltiporicldiversi;
	public static String creazionereportprospettocontabile;
	public static String msgdateanalisidiverse;
	
	/**
	 * The six fields ending in form are separate from the similarly named patrimonionetto,
	 * liquidita and related fields declared earlier in this block.
	 */
	public static String patrimonionettoform;
	public static String sostenibilitaform;
	public static String adeguatezzaform;
	public static String equilibrioform;
	public static String liquiditaform;
	public static String indebitamentoform;	
	
	public static String notaindici;
	
	public static String msganalisidatediverse;
	public static String msganalisisenzadati;
	public static String msganalisiinesistente;
	public static String msgnoteobbligatorie;
	
	public static String calcoloindicisimulazione;
	
	public static String msgmancabilancio;
	public static String msgbilanciononquadra;
	/**
	 * There are three tooltipindici fields: alcunirispettanosoglia, nonrispettanosoglia and
	 * rispettanolasoglia. The tooltipimportazionebilancio and tooltipgestionebilancio fields below
	 * come in their own groups of two and three.
	 */
	public static String tooltipindicialcunirispettanosoglia;
	public static String tooltipindicinonrispettanosoglia;
	public static String tooltipindicirispettanolasoglia;
	public static String tooltipimportazionebilanciomancafileconfigurazione;
	public static String tooltipimportazionebilancioconsuccesso;
	public static String tooltipgestionebilanciononchiuso;
	public static String tooltipgestionebilanciochiuso;
	public static String tooltipgestionebilanciomancaimportazione;
	
	public static String tooltiprispettalasoglia;
	/**
	 * tooltinonrispettalasoglia begins with tooltin rather than tooltip. A text search for the
	 * tooltip prefix does not match it, though it pairs with tooltiprispettalasoglia above.
	 */
	public static String tooltinonrispettalasoglia;
	public static String msgimpbilanciocancellazionerettificheinmodomassivo;
	public static String tooltippresenzasquadratura;
	
	public static String proceduraimportazionebilancio;
	/**
	 * proceduraimportazionebilancio has two suffixed variants, contoeconomico and
	 * statopatrimoniale. This mirrors the contoeconomico and statopatrimoniale fields near the top
	 * of this block.
	 */
	public static String proceduraimportazionebilanciocontoeconomico;
	public static String proceduraimportazionebilanciostatopatrimoniale;
	public static String a;
	public static String b;
	public static String c;
	public static String voceditotalizzazione;
	public static String configurazionequestionario;
	public static String domanda;
	public static String risposta;
	public static String rigadititolo;
	public static String domandafinale;
	/**
	 * The msgconfigurazione fields and the msgdomanda and msgrigatitolo fields that follow are
	 * separate families. For example, msgrigatitolo and msgconfigurazionerigatitolo are distinct
	 * references.
	 */
	public static String msgconfigurazionerigatitolo;
	public static String msgconfigurazionemancarisposta;
	public static String msgconfigurazionedomandafinale;
	public static String raggruppamento;
	public static String msgdomandamancante;
	public static String msgdomandatitolo;
	public static String msgrisposta;
	public static String msgrigatitolo;
	public static String msgaggiornarequestionarinonchiusi;
	public static String inseriscirigatitolo;
	public static String inseriscidomanda;
	public static String configurazione;
	public static String msgcancellazionerighe;
	public static String tiponaturaperrighedicommento;
	public static String patrimonionettoedscr;
	
	public static String ritardoneipagamenti;
	public static String indicifinanziari;
	public static String indicipatrimoniali;
	
	public static String nessundatodavisualizzare;
	
	public static String modificatipodocumento;
	public static String nuovotipodocumento;
	public static String fatturanumerodel;
	public static String tipodocumentononmodificato;
	public static String rispostadomanda;
	public static String flagnonapplicabile;
	public static String descrizionerispostadomanda;
	public static String messpresenzaflagnonapplicabilitaerispostaalladomanda;
	public static String messmodificabilitadomandafinale;
	public static String messaggioconfermacontinuitaaziendaleesiste;
	public static String messaggioconfermacontinuitaaziendalenongarantita;
	public static String messconfcontaziendalenongarantitaconrispcongruenti;
	public static String tooltipquestionariononchiuso;
	public static String tooltipquestionarioevidenziazionecontinuita;
	public static String tooltipquestionariononevidenziazionedicontinuita;
	public static String chiudiquestionario;
	
	public static String messquestionariononpuoesserechiuso;
	public static String messquestionarioestatochiuso;
	
	public static String dettaglio;
	
	public static String importo;
	public static String indice;
	public static String numeratore;
	public static String denominatore;
	public static String dividendi;
	public static String msgcancellazionerigatitolo;
	
	public static String grafici;
	
	public static String riclassificatidibilancio;
	public static String siconsigliadisistemarelamappaturailprimapossibile;
	public static String enecessariocorreggerelemappatureperpotercontinuare;
	public static String sonopresentideitipinaturachedalnonsarannopiuutilizzabili;
	public static String sivuoleaccedereallanagraficatiponaturaperverificarelamappaturadeicodici;
	public static String sivuoleaccedereallepreferenzeperverificarelamappaturadeltiponatura;
	public static String selezionareuntiponatura;
	public static String selezionareiltiponaturaperlerighedicommentocomeadesempio;
	
	public static String msgbilanciononchiuso;
	public static String bilancionontrovato;
	public static String msgdomandabianca;
	public static String capitalesocialeminimo;
	
	public static String esportabilancioinpdf;
	public static String lblintestazionebilancioesportato;
	public static String lblpaginabilancioesportato;
	public static String msgconfermacancellazioneanalisi;
	
	public static String riferimentoamministrazione;
	public static String codicearticolo;
	
	public static String chiusuraanalisi;
	public static String messconfermachiusuraanalisi;
	public static String messfunzionechiusuraanalisinoneseguibile;
	public static String tooltipchecklistanalisichiusa;	
	
	public static String guidacrisiimpresa;
	public static String licenzascadutaalcunefunzionalitanonsarannodisponibili;
	public static String msginserimentonotaconimportovuoto;
	public static String msglerettifichedevonoessereinquadratura;
	public static String msgchiusurabilancio;
	
	public static String utenterettifica;
	public static String datarettifica;
	public static String totalerettifiche;
	public static String dettagliorettifiche;
	
	public static String crisidimpresasolalettura;
	
	public static String squadratura;
	public static String utile;
	
	public static String vocericlassificatodiriferimento;
	public static String titolovocericlassificatodiriferimento;
	
	public static String visualizzavocirettificate;
	
	/**
	 * The fields from here to indicemaggioredellasoglia describe comparison cases. There are two
	 * pairs, indice maggiore or minore with and without uguale, plus two capitalesociale
	 * comparisons, so six of the nine fields are symmetric.
	 */
	public static String numeratoreedenominatoreazero;	
	public static String numeratoremaggioredizeroedenominatoreazero;
	public static String numeratoreminoredizero;
	public static String indicemaggioreugualedellasoglia;
	public static String indiceminoreugualedellasoglia;
	public static String capitalesocialemaggiorepatrimonionetto;
	public static String capitalesocialeminorepatrimonionetto;
	public static String indiceminoredellasoglia;
	public static String indicemaggioredellasoglia;
	public static String soglia;
	public static String andamentostorico;
	public static String vocedititolo;
	public static String schemalibero;
	public static String schemacndcec;
	public static String schemadicalcolo;
	
	public static String schemacalcoloobbligatorio;
	public static String schemaliberocampiobbligatori;
	/**
	 * schemacndceccampiobbligatori1 and 2 are numbered siblings of schemaliberocampiobbligatori.
	 * There are two variants for one scheme and a single field for the other.
	 */
	public static String schemacndceccampiobbligatori1;
	public static String schemacndceccampiobbligatori2;
	
	public static String riclassificatiditesoreria;
	public static String messaggioriclassificatiditesoreriaerrati;
	public static String messaggioriclassificatiditesorerianonconfigurabili;

	/**
	 * The riclassificatofinanziario pair parallels riclassificatodiriferimento and
	 * riclassificatodigalileo earlier in the block. The finanziario versions are distinct fields.
	 */
	public static String riclassificatofinanziariodiriferimento;
	public static String riclassificatofinanziariodigalileo;
	public static String numeratoredenominatore;
	public static String saldoiniziale;
	public static String saldofinale;
	public static String proceduraimportazionedscr;
	/**
	 * msgdscrnonchiuso, tooltipdscrnonchiuso, msgchiusuradscr and chiusuradscr are four separate
	 * dscr fields. sigladscr and the DSCR-suffixed numeratore and denominatore fields are others,
	 * and their case must match exactly.
	 */
	public static String msgdscrnonchiuso;
	public static String msgriclassificatotesorerianonmappato;
	public static String msgdscrperiodononvalido;
	public static String msgdscrperiodonoannuale;
	public static String tooltipdscrnonchiuso;
	public static String msgchiusuradscr;
	public static String chiusuradscr;
	public static String importdatidscr;
	public static String scaduto;
	public static String importoorigine;
	public static String variazioneplusmin;
	public static String variazioneimportiperperiodo;
	public static String msgimpostarenote;
	public static String totalenumeratore;
	public static String totaledenominatore;
	public static String sigladscr;
	
	public static String itmsgventilazione;
	/**
	 * itmgsnumero6 and itmgsnumero7 continue the itmgsnumero1 to itmgsnumero5 sequence declared
	 * much earlier. itmsgventilazione and itmsgesigibilitadifferita around them use the msg
	 * spelling.
	 */
	public static String itmgsnumero6;
	public static String itmgsnumero7;
	public static String itmsgesigibilitadifferita;
	public static String messnotificaaggiornamentoriclassificatoriferimento;
	public static String messerrinimportazioneaggiornamentoriclassificatodiriferimento;
	public static String messimportazionebilanciosenuovaversionericlassificato;
	public static String itmsgmancaautofattura;
	
	// end [CL]
	
	public static String denominatoreazero;
	public static String messcreazionereport;
	public static String creabozzapdf;
	public static String creapdfministeriale;
	
	// begin [Comunicazione liquidazioni iva]
	public static String progressivofilecomunicazione;
	public static String rigadetrazione;
	public static String msgvplunghezza;
	// end [Comunicazione liquidazioni iva]
	
	// begin [Frontespizio]
	public static String impostazioniautofattura;
	public static String annoimposta;
	public static String contribuente;
	public static String dichiarante;
	public static String intermediario;
	public static String codicefiscale;
	public static String codicecarica;
	public static String codicefiscalesocietadichiarante;
	public static String impegnoallapresentazione;
	public static String dataimpegno;
	public static String conferma;
	public static String datifrontespizio;
	public static String frontespizioOK;
	public static String frontespizioCancel;
	public static String msgmancadatitrasmittente;
	public static String decretoleggecrisiimpresa;
	public static String normapagamentodipendenti;
	public static String normapagamentofornitori;
	/**
	 * normapagamento1, 2 and 3 are three numbered fields. The dt-suffixed norma fields in the
	 * later check-list block are different references that are not kept in step with these.
	 */
	public static String normapagamento1;
	public static String normapagamento2;
	public static String normapagamento3;
	public static String msgquestionariodomandamodificata;
	
	// end [Frontespizio]
	
	// begin [LiquidazioneIVA]
	public static String visualizzadettagliomovimentiestratti;
	public static String annooperazione;
	public static String numeroprotocolloiva;
	public static String numerodocumentoesteso;
	public static String totalemovimentiestratti;
	public static String totalemovimentiestrattiperregistroecodiceiva;
	// end [LiquidazioneIVA]
	
	// begin [Compensazioni parziali F24]
	public static String chiuso;
	public static String simulazione;
	public static String attivitadaeseguire;
	// end [Compensazioni parziali F24]
	
	// begin [Indici DSCR]
	public static String numeratoreindiceDSCR;
	public static String denominatoreindiceDSCR;
	// end [Indici DSCR]
	
	public static String messfunzionechiusuraanalisinoneseguibileperritardo;
	public static String msgimpbilanciocancellazionerettifiche;
	public static String tooltipnumeratore;
	public static String tooltipdenominatore;
	public static String erroreinvisualizzazionexlsx;	
	public static String ereditarettificheanalisiprecedente;
	public static String msgreperimentorettificheanalisiprecedente;
	public static String msganalisinontrovatadacuiereditarelerettifiche;
	public static String descrizioneattivitaaziendale;
	public static String descrizionecodiceiva;
	public static String msgnonesistefilexlsxperestrazioneselezionata;
	
	// begin [LiquidazioneIVA]
	public static String guidaliquidazioneperiodicaiva;
	public static String totaliperregistroiva;
	public static String dataavvionuovotracciato;
	/**
	 * attivanuovotracciatoV121 ends in an upper-case V followed by digits. It must be referenced
	 * with that exact capitalisation.
	 */
	public static String attivanuovotracciatoV121;
	public static String attenzioneestatovariatalattivazionedeltracciato;
	public static String selezionareuntiponaturaperlerighedicommento;
	public static String nuovotracciatononattivo;
	// end [LiquidazioneIVA]
	
	// begin [Modello 347]
	public static String dichiarazionemodello347;
	public static String gestionemodello347;
	public static String codiciiva347;
	public static String province347;
	public static String elencodichiarazioni347;
	public static String datideldichiarante347;
	public static String dettagliooperazioni347;
	public static String creazionefile347;
	public static String statodichiarazione347;
	public static String sostitutiva347;
	public static String tipooperazione347;
	public static String descrizionetipooperazione347;
	public static String affittolocalicommerciali347;
	public static String venditaimmobili347;
	public static String provincia347;
	public static String descrizioneprovincia347;
	public static String erroresalvataggioprovince347;
	public static String statoestrazione;
	public static String dichiaranteconfermato;	
	public static String operazioniconfermate;
	public static String immobiliconfermati;
	public static String statoinviato;
	public static String statoconfermato;
	public static String estrai;
	public static String estrazionepresente;
	public static String visualizzatxt;
	public static String confermadichiarazione;
	public static String riestraipersostituzione;
	public static String identificativofile;
	public static String recordgiaesistente;
	public static String msgliqudiazioneconfermata;
	public static String msgliqudiazioneinviata;
	public static String msgpresenzaanomaliedettaglio;
	public static String denominazione347;
	public static String tipoditrasmissione347;
	public static String personadiriferimento347;
	public static String telefono347;
	public static String cognomeenome347;
	public static String importototaleoperazioni347;
	public static String numerototaleimmobili347;
	public static String importototaleoperazioniaffittolocalicommerciali347;
	public static String rappresentantelegale347;
	public static String supporto347;
	public static String telematico347;
	public static String importooperazione347;
	public static String situazioneimmobile347;
	public static String riferimentocatastale347;
	public static String tipodivia347;
	public static String nomevia347;	
	public static String tiponumerazione347;
	public static String numerodicasa347;
	public static String qualificatoredelnumero347;	
	public static String stabile347;
	public static String condominio347;
	public static String scala347;
	public static String piano347;
	public static String porta347;
	public static String indirizzocomplementare347;
	public static String cittaopaese347;
	public static String comune347;
	public static String codicecomune347;
	public static String codicepostale347;
	public static String modificadati347;
	public static String partitaivadichiarante347;
	public static String incassicontoterzi;
	public static String acquistifuoriattivitacommerciale;
	public static String sovvenzionipubbliche;
	public static String venditeagenziadiviaggio;
	public static String acquistiagenziadiviaggio;
	public static String datianagraficidelproprietario347;
	/**
	 * The four situazioneimmobile...valore347 fields (primo, secondo, terzo and quarto) are
	 * separate from the fifteen numbered situazioneimmobile fields near the top and from
	 * situazioneimmobile347.
	 */
	public static String situazioneimmobileprimovalore347;
	public static String situazioneimmobilesecondovalore347;
	public static String situazioneimmobileterzovalore347;
	public static String situazioneimmobilequartovalore347;
	public static String indirizzo347;
	public static String descrizionesituazioneimmobile347;
	public static String messcodiciivatiporecargonondevonoesseremappati347;
	public static String dettaglioclientifornitori347;
	public static String operazionesicura347;
	public static String importopercepitoincontanti347;
	public static String importopercepitopertrasmissionidiimmobili347;
	public static String eserciziocontanti347;
	public static String importooperazioni347;
	public static String operatorecomunitario347;
	public static String operazioniivapercassa347;
	public static String operazioniconinversionedelsoggettopassivo347;
	public static String operazionidoganali347;
	public static String importoperazioniivapercassa347;
	public static String contanti347;
	public static String visualizzaanomalie;
	public static String dichiarato347;
	public static String attivitaeseguita347;
	public static String msgcreazionefilesequenzaattivita347;
	public static String identificativoazienda;
	public static String messattenzioneilnumeroditelefonodeveesseredinovecifrenumeriche347;
	public static String messinfasediconfermadati347;
	public static String messconfermacancellazioneimmobili347;
	/**
	 * msg347selezionarepartitaiva and msg347selezionaresolounapartitaiva put 347 in the middle, as
	 * do mess347confermaannullainvio and mess347errorevisualizzazionefile. Code looking for the
	 * suffix form will not find these.
	 */
	public static String msg347selezionarepartitaiva;
	public static String msg347selezionaresolounapartitaiva;
	public static String datadiconsegna;
	public static String mess347confermaannullainvio;
	public static String mess347errorevisualizzazionefile;
	public static String invioseparato347;
	public static String importononverrainclusanellinvio347;
	public static String itprocederecomunqueconlavalidazione;
	public static String tooltipdettaglioclientefornitore347;
	public static String partitaivamancante347;
	public static String riepilogo347;
	public static String riepilogosimulazione347;
	public static String riepilogodefinitivo347;
	public static String numerototaledipersoneeentita347;
	public static String creazionefiletxt347;
	public static String msgtutteleattivitadevonoessereconfermate347;
	public static String msgilpercorsodellepreferenzeeerrato347;
	public static String operazioni347;
	public static String immobili347;
	public static String messconfermadichiarazione347;
	// end [Modello 347]
	
	public static String bilanciodicontabilitaanalitica;
	public static String bilanciodicontabilitagenerale;
	
	public static String benedainvestimento;
	public static String detrazioneinunperiodosuccessivo;
	public static String eserciziodetrazione;
	public static String periododetrazione;
	public static String msgmancataimportazionebilancio;
	public static String ivalorideltipofatturaeodeltipoidemittentenonsonoammessipertipooperazione09;
	
	public static String mappaturariclassificato;
	public static String percorsoconestensioneerrata;
	public static String msgsalvataggioconfigurazionericlassificata;
	
	public static String integrazionefattureinreversecharge;
	public static String gestioneintegrazione;
	public static String allegati;
	public static String statotrasmissione;
	public static String ufficiocanale;
	public static String pec;
	public static String privato;
	public static String codiceditta;
	public static String idtransazione;
	public static String idesterno;
	public static String nomefile;
	public static String servizioditrasmissione;
	public static String guidaintegrazionefattureinreversecharge;
	
	public static String conto;
	public static String descrizioneconto;
	public static String descrizionenatura;
	public static String inclusoinestrazionedati;
	public static String causale;
	
	public static String msgstatomodificato;
	public static String msgerroreestrazione;
	public static String msgerroretipodocumento;
	public static String msgerroretiponatura;
	public static String nessundettaglio;
	public static String documentodoppio;
	public static String convertiineurofattureinvalutaestera;
	public static String rea;
	public static String datadiattivazione;
	public static String datadiattivazionemancante;
	public static String datifatturacollegata;
	public static String msgerroretipodocumentoincongruente;
	public static String msgcontougualeaextracee;
	public static String msgidsdibiancoeisoit;
	/**
	 * numeratori, prefisso, numerodipartenza and posizioneprefissodopoilnumero are grouped with
	 * four msg fields covering their error cases. Each is a separate reference.
	 */
	public static String numeratori;
	public static String prefisso;
	public static String numerodipartenza;
	public static String posizioneprefissodopoilnumero;
	public static String msgerrorenumeratoreusato;
	public static String msgprefissoobbligatorio;
	public static String msgnumerodipartenzaobbligatorio;
	public static String msgnumeratorepresente;	
	public static String portalediscoveryxchange;
	public static String sonostatesceltedellefatturechenonsipossonoeliminare;
	public static String errorenellaproceduradicancellazione;
	public static String esportareillogpermaggioridettagli;
	public static String fatturazionepassiva;
	public static String msgcampoobbligatoriosenazioneit;
	public static String msgdenominazioneonomecognomeobbligatori;
	public static String msgvalorizzaredenominazioneonomecognome;
	public static String procedurediservizio;
	public static String msginviofatture;
	public static String msganteprimafatture;
	public static String msgconfermainviofatture;
	public static String galileo;
	public static String descrizione;
	public static String identificativofiscale;
	public static String esponinumeronostraregistrazionedelleletteredintentoinfattura;
	public static String seivaesteraimpostareancheiltiponaturaimpostaestera;
	public static String esportadettaglioerrorixml;
	public static String testpercorsoestrazionexml;
	public static String percorsoxmlmancante;
	public static String testconnettivita;
	public static String impossibilecontattareilservizioditrasmissione;
	public static String impossibiletrovareilpercorsocondiviso;
	public static String percorso;
	public static String filtri;
	public static String daestrarre;
	public static String errorixml;
	
	/**
	 * The six fields here, from rifiutatadalcessionariosdi to accettatadalcessionario, are
	 * declared together. rifiutatadallosdi and rifiutata further down are separate from them.
	 */
	public static String rifiutatadalcessionariosdi;
	public static String inesamesdi;
	public static String inesamecessionario;
	public static String daverificareconcessionario;
	public static String accettatamanualmente;
	public static String accettatadalcessionario;
	public static String creazionezip;
	public static String applicaeseleziona;
	
	public static String confermafatturaperinviomanuale;
	public static String messaggioperconfermafatturaperinviomanuale;
	public static String confermamanualefatture;
	public static String regimefiscalecodicefatturaelettronica;
	public static String regimefiscaleperintegrazionefatture;
	
	public static String nonattribuito;
	public static String msgfatturechenonsipossonoverificare;
	public static String gestionedocumento;
	public static String numero;
	public static String msgfunzionenoneseguibile;
	public static String rifiutomanualefattura;
	public static String confermarifiutofattura;
	
	public static String ftfis00fmancante;
	
	public static String visualizzaoperazioniconimportoinferioreatremilacinquevirgolazerosei;
	
	public static String xmlcreato;
	public static String creaxmleinvia;
	public static String rifiutatadallosdi;
	
	public static String laproceduradiriallineamentoimpiegadiversiminuti;
	public static String riallineamentoconcluso;
	
	public static String identificativo;
	public static String tooltipidentificativo;
	
	public static String impostazionidocumentalepassivoerrate;
	public static String elencodocumentiestrattinonpresentiingalileo;
	public static String archiviazionefattureelettronichericevute;
	public static String msgarchiviazioneincorso;
	public static String msgbloccoarchiviazioneincorso;
	public static String msgfilebackuparchiviazionepresenti;
	public static String controllofatturedaintegrare;
	public static String controllofattureseintegratecorrettamente;
	public static String msglaprocedurapotraimpiegarediversiminutiprocedere;
	public static String msgsidesideraprocedereconlintegrazionedellefatture;
	public static String labelprearchiviazione;
	public static String dataricezionelimite;
	public static String daintegrare;
	public static String rifiutata;
	public static String fattureestere;
	public static String proponida;
	public static String messaggiosalvataggiofiltripersonalizzatifatturazioneelettronica;
	
	public static String itmsgliquidazionenonvalidata;
	
	public static String accontoiva;
	public static String dettaglioaccontoiva;
	
	// begin [Tooltip]
	public static String tooltipaccontoconfermato;
	
	public static String statoacconto;
	
	public static String estratto;
	
	/**
	 * metodostorico, metodoprevisionale and metodoanaliticoeffettivo are three sibling fields.
	 * metodoacconto, declared further down, is a fourth and unrelated one.
	 */
	public static String metodostorico;	
	public static String metodoprevisionale;	
	public static String metodoanaliticoeffettivo;
	
	public static String basedicalcolo;
	public static String percentualeacconto;
	
	// end [Tooltip]
	
	public static String messaggioconfermasbloccoaccontoiva;
	public static String errorenellaproceduradisbloccoaccontoiva;
	public static String messaggioconfermacancellazioneaccontoiva;
	public static String messaggioestrazionegiapresenteperilperiodorichiesto;
	public static String confermaacconto;
	public static String eliminaacconto;
	public static String ilcontenutoestatomodificatolemodificheperseericaricatiidati;
	public static String tooltipaccontoinanomaliaconfermato;
	public static String metodoacconto;
	public static String messaggioliquidazioneivagiapresentepercalcoloaccontometodoprevisionaleedanaliticoeffettivo;
	public static String gestioneaccontoivanonpresenteconquestaversionedigalileo;
	public static String liquidazioneperiodicadaaccontoiva;
	public static String esponiriferimentiordineancheinassenzadelnumeroriga;
	public static String codiceivaesclusivoperreversechargemisto;	
	public static String archiviazionefattureelettronica;
	public static String datafatturalimite;
	public static String tipobarcode;
	public static String descrizionetipobarcodeperfatturaelettronica;
	public static String esponiinfattura;
	public static String proponimovimenticoncodiceivaselezionato;
	public static String laproceduradiestrazioneaccontoeandatainerrore;
	public static String perilmetodoanaliticoeffettivosonopresenti;
	public static String fattureemessemanoncontabilizzate;
	public static String ddtstampatiefatturabilimanonancorafatturati;
	public static String rivevimenticonfatturanoncontabilizzati;
	public static String scontrinistampati;
	public static String gestioneaccontoivanonpresentepermoda;
	public static String gestioneaccontoivanonpresentepercantieri;
	public static String controllicalcolometodoanaliticoeffettivo;
	public static String presenzarighescontrino;
	
	public static String presenzarigadicontabilizzazionescontrini;
	public static String estrarrelaprovinciapericlientiesteri;
	public static String forzaesclusioneperclientiesterisenzacodicecanale;
	public static String clienteesteroallegatoescluso;
	
	public static String percorsifattureinreversecharge;
	public static String percorsoxmlintegrazionemancante;
	
	public static String valoridifferentidallaccontoivacalcolato;
	
	public static String erroreinreperimentotipoliquidazionedatabelladvdigalileo;
	public static String archiviazionecomunicazionedatifatture;
	
	public static String periodolimite;
	public static String valorinonriportatiperaccontoivainferioreaeuro;
	
	public static String riferitaa;
	
	// begin [F24]
	
	public static String F24;
	
	public static String elencodeleghe;
	
	public static String eliminadelega;
	public static String messaggioconfermacancellazionedelega;
	
	public static String dataversamento;
	public static String dataestrazione;
	
	public static String elencoattivita;
	public static String cognome;
	public static String nome;
	
	public static String sesso;
	public static String dinascita;
	public static String comuneostatoestero;
	
	public static String sigladellaprovincia;
	public static String dellaresidenzaanagrafica;
	public static String cap;
	
	public static String denominazione;
	public static String dellasedelegale;
	public static String deldomiciliofiscale;
	
	public static String campoutente;
	public static String spazioadisposizionedellutente;
	
	public static String peridentificazioneF24;
	public static String valutadelega;
	
	public static String esercizioacavallo;
	public static String versantefirmatario;
	public static String flag;
	public static String tipo;
	public static String codiceidentificativo;
	public static String delcoobbligato;
	public static String coordinateiban;
	public static String indirizzodipostaelettronica;
	public static String valuta;
	public static String personafisica;
	public static String ulterioriinformazioni;
	
	public static String coobbligato;
	public static String mancante;
	
	public static String laproceduradiestrazionedelladelegaeandatainerrore;
	
	/**
	 * sezioneerario starts the sezione fields. The other five (inps, regioni,
	 * imuedaltritributilocali, inail, altrientiprevidenzialiedassicurativi) follow further down,
	 * making six sezione fields in total.
	 */
	public static String sezioneerario;
	public static String codiceufficio;
	public static String codiceatto;
	public static String codicetributo;
	public static String numerocertifizazione;
	
	public static String rateazioneregioneprovmeserif;
	public static String annoriferimento;
	public static String importoadebito;
	public static String importoacredito;
	
	public static String recordditipoV;
	
	public static String datiriga;
	
	public static String reperimentocodicediesenzione;
	
	public static String codiceschedanotizie;
	public static String rigaschedanotizie;
	
	public static String liquidazioneperiodicaivaperannoemesetrimestresceltinonvalidataononpresente;
	public static String accontoivaperannosceltononconfermatoononpresente;
	public static String titologrupporitenute;
	
	public static String selezionarealmenouncheck;
	public static String nonsonopresentiritenuteperannoemese;
	
	public static String reperimentoibandiaddebito;
	
	public static String rapportibancari;
	public static String tabellaebbancheazienda;
	public static String descrizionebanca;
	
	public static String totaleadebito;
	public static String totaleacredito;
	public static String segnosaldo;
	public static String saldodebitomenocredito;
	
	public static String sezioneinps;
	public static String sezioneregioni;
	public static String sezioneimuedaltritributilocali;
	public static String sezioneinail;
	public static String sezionealtrientiprevidenzialiedassicurativi;
	
	public static String saldoperriga;
	public static String codice;
	public static String ente;
	
	public static String ravvedimentooperoso;
	
	public static String immobili;
	public static String variati;
	public static String acconto;
	public static String saldo;
	
	public static String detrazione;
	public static String abitazione;
	public static String principale;
	
	public static String rateazione;
	
	
	public static String sede;
	public static String contributo;
	public static String matricola;
	/**
	 * INPS in capitals is a different field from inps in the check-list block. Both exist, and
	 * Java's case sensitivity means each keeps its own value.
	 */
	public static String INPS;
	public static String diriferimento;
	public static String da;
	public static String aminuscola;
	
	public static String regione;
	public static String controllodelcodiceditta;
	public static String posizione;
	
	public static String errorecalcolototaliriepilogo;
	public static String erroreconfermariepilogopermancataconfermasezionicontenentidati;
	public static String mancataconfermapercreazionetxt;
	public static String gestionef24nonpresenteconquestaversionedigalileo;
	public static String erroreconfermariepilogoperrigheasaldonegativo;
	
	public static String estraiTD28;
	public static String erroresoloSMpuoavereTD28;
	public static String documentodanoninviare;
	/**
	 * contribuenteminuscolo and operazioneminuscolo are separate from contribuente and operazione,
	 * which are declared earlier. Each pair holds two independent references.
	 */
	public static String contribuenteminuscolo;
	public static String diversodalcontribuenteodatirappresentantelegale;
	
	public static String imponibile;
	public static String imposta;
	public static String dateobbligatorie;
	public static String dateincoerenti;
	public static String adata;
	public static String parametri;
	/**
	 * dettaglioerario is declared here, apart from the other dettaglio fields (inps, regioni,
	 * imuedaltritributilocali and inail) further down. Together they make five dettaglio fields.
	 */
	public static String dettaglioerario;
	public static String daticontabili;
	public static String testata;
	
	/**
	 * maschio, femmina and personanonfisica form a set of three. personafisica, declared earlier
	 * in this block, is a separate field.
	 */
	public static String maschio;
	public static String femmina;
	public static String personanonfisica;
	public static String altridatidelladelega;
	public static String trasmittente;
	public static String coordinatebancarie;
	public static String reperimentoversantefirmatario;
	
	public static String dettaglioinps;
	public static String dettaglioregioni;
	public static String prov;
	public static String numeroimmobili;
	public static String operazioneminuscolo;
	public static String dettaglioimuedaltritributilocali;
	public static String dettaglioinail;
	public static String codiceente;
	
	
	public static String riepilogorighe;
	public static String ilvaloreenegativo;
	public static String saldototaleadebito;
	
	/**
	 * dadataregistrazione and adataregistrazione pair up, as do dadata and adata declared
	 * elsewhere. They are four independent fields.
	 */
	public static String dadataregistrazione;
	public static String adataregistrazione;
	
	public static String parametriesportazionedati;
	public static String descrizionecausale;
	public static String msgprefissogiaesistenteperlannorichiesto;
	public static String notadicreditodanoninviare;
	
	// end [F24]
	
	public static String anteprimadocumentopdfcumulativo;
	public static String ifilegeneratinonsarannoautomaticamenteinviati;
	public static String percorsoserverpersonalizzato;	
	public static String utente;
	public static String serverdidestinazione; 
	public static String ilserverepersonalizzato;
	public static String directorydamonitorare;
	
	// begin [CeckListAnagraficaSocieta]
	
	public static String esposizioni;
	public static String totaleesposizioni;
	public static String esposizioniconfrontibanche;	
	public static String percentualeesposizioniscadute;
	public static String debititributari;
	public static String presenzasubordinatieparasubordinati;
	
	public static String tipodisocieta;
	
	public static String impresaindividuale;
	public static String societadipersone;
	public static String altresocieta;	
	
	/**
	 * inps, inail, agenziaentrate and riscossione are lower-case fields. inps is not the same as
	 * INPS in the F24 block, because Java compares identifiers with case intact.
	 */
	public static String inps;
	public static String inail;
	public static String agenziaentrate;
	public static String riscossione;
	
	public static String ammontareritardipagamenti;
	public static String totalecontributi;
	public static String debitipremiassicurativi;	
	public static String debitoivascaduto;
	public static String volumeaffari;	
	public static String ammontaredebititributari;
	public static String letterac;
	
	/**
	 * The eight fields from normapagamentodt to decretoleggecrisiimpresadt share the dt suffix.
	 * Each is independent of the unsuffixed normapagamento and decretoleggecrisiimpresa fields in
	 * the Frontespizio block.
	 */
	public static String normapagamentodt;
	public static String normapagamentoadt;
	public static String normapagamentobdt;
	public static String normapagamento1adt;
	public static String normapagamento2adt;
	public static String normapagamentocdt;
	public static String normapagamentoddt;
	public static String decretoleggecrisiimpresadt;
	
	// end [CeckListAnagraficaSocieta]
	
	public static String controllareimpostazionipersezionedebititributarinellepreferenze;
	/**
	 * percentualeritardipagamenti and percentualedebitoivascaduto sit after the check-list block.
	 * They pair with ammontareritardipagamenti and debitoivascaduto inside it.
	 */
	public static String percentualeritardipagamenti;
	public static String percentualedebitoivascaduto;

	// begin [CL]
	
	public static String reportpdfecalcologradorischio;
	public static String includiindiciallertacalcologradorischio;
	public static String msgnonpossibileereditarerettifiche;
	public static String msgdenominatoremaggiorenumeratore;
	public static String msgnumerodocumentoduplicato;
	
	// end [CL]	
	
	public static String annoimmessononvalido;
	/**
	 * reperimentocasiparticolari and the fields around it close the declarations. Any new field
	 * can go anywhere in the class body, because the static block runs after every static field
	 * declaration whatever their order.
	 */
	public static String reperimentocasiparticolari;
	public static String cgfis00fmancante;
	public static String msgprocedurariallineamentoerrata;

	// Fills the fields above with the localized labels
	static {
		// An unqualified call inside a static block must be to a static method. A static method
		// has no receiver telling it which subclass invoked it, so the class literal is passed
		// explicitly. The JVM runs this block once, under its class-initialization lock, so the
		// values it sets are visible to every thread that reads the class afterwards. If the call
		// throws, initialization fails with ExceptionInInitializerError, and later uses of
		// Messages get NoClassDefFoundError.
		translateLabels(Messages.class);
	}
}
