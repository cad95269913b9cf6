/*
 * Loads the company's fiscal identity from two tables and serves it through static getters. The
 * static initialiser calls refresh() when the class loads. refresh() reads one ABFIS00F row column
 * by column, pads the VAT number and, on V50, reorders three dates through giraData. It then reads
 * the DATIF1 text of ABFIS01F and cuts it at fixed offsets, turning numeric slices into BigDecimal
 * through getBigDecimal. Every value lives in a static field shared by all callers, so each
 * refresh() call replaces what every later getter returns.
 */
package it.smi.adex.entity;

import it.smi.adex.installation.galileoversions.AbstractInstaller;
import it.smi.adex.utils.FiscalityEnvironment;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

/**
 * Holds the company fiscal data as static state, filled by refresh() from the first row of
 * ABFIS00F and from record '01', row 1 of ABFIS01F. Every getter reads whatever the last
 * successful refresh left.
 */
public class CompanyFiscalData {
	// Dati aziendali fiscali
		//ABFIS00F
		private static final Logger log = Logger.getLogger(CompanyFiscalData.class);	
		/**
		 * The bare table name is passed through SqlLibrary.getFileLibraryName before use, so the
		 * query runs against whatever qualified name that call returns.
		 */
		private static final String TABLE = "ABFIS00F"; 
		/**
		 * Column labels that refresh() reads with rs.getString or rs.getBigDecimal. A label absent
		 * from the SELECT * result makes that JDBC getter throw SQLException, which ends the load
		 * through the catch in refresh().
		 */
		private static final String PR01FI = "PR01FI"; 
		private static final String DT01FI = "DT01FI"; 
		private static final String PROMFI = "PROMFI"; 
		private static final String DTMNFI = "DTMNFI"; 
		private static final String CDDTFI = "CDDTFI"; 
		private static final String PEFIFI = "PEFIFI"; 
		private static final String TPFOFI = "TPFOFI"; 
		private static final String CDFIFI = "CDFIFI"; 
		private static final String PIVAFI = "PIVAFI"; 
		private static final String ATTIFI = "ATTIFI"; 
		private static final String NTELFI = "NTELFI"; 
		private static final String NFAXFI = "NFAXFI"; 
		private static final String EMAIFI = "EMAIFI"; 
		private static final String COGNFI = "COGNFI"; 
		private static final String NOMEFI = "NOMEFI"; 
		private static final String COMNFI = "COMNFI"; 
		private static final String PRONFI = "PRONFI"; 
		private static final String DTNAFI = "DTNAFI"; 
		private static final String SESSFI = "SESSFI"; 
		private static final String COMRFI = "COMRFI"; 
		private static final String PRORFI = "PRORFI"; 
		private static final String INDRFI = "INDRFI"; 
		private static final String CAPRFI = "CAPRFI"; 
		private static final String CCORFI = "CCORFI"; 
		private static final String DTVRFI = "DTVRFI"; 
		private static final String CFESFI = "CFESFI"; 
		private static final String STESFI = "STESFI"; 
		private static final String PAESFI = "PAESFI"; 
		private static final String DENOFI = "DENOFI"; 
		private static final String DTVLFI = "DTVLFI"; 
		private static final String COMLFI = "COMLFI"; 
		private static final String PROLFI = "PROLFI"; 
		private static final String INDLFI = "INDLFI"; 
		private static final String CAPLFI = "CAPLFI"; 
		private static final String CCOLFI = "CCOLFI"; 
		private static final String DTVFFI = "DTVFFI"; 
		private static final String COMFFI = "COMFFI"; 
		private static final String PROFFI = "PROFFI"; 
		private static final String INDFFI = "INDFFI"; 
		private static final String CAPFFI = "CAPFFI"; 
		private static final String CCOFFI = "CCOFFI"; 
		private static final String STATFI = "STATFI"; 
		private static final String NATUFI = "NATUFI"; 
		private static final String SITUFI = "SITUFI"; 
		private static final String CFEAFI = "CFEAFI"; 
		private static final String STEAFI = "STEAFI"; 
		private static final String PAEAFI = "PAEAFI"; 
		private static final String CFDIFI = "CFDIFI"; 
		private static final String PEFRFI = "PEFRFI"; 
		private static final String CDFRFI = "CDFRFI"; 
		private static final String CDCRFI = "CDCRFI"; 
		private static final String DTCRFI = "DTCRFI"; 
		private static final String DENRFI = "DENRFI"; 
		private static final String COGRFI = "COGRFI"; 
		private static final String NOMRFI = "NOMRFI"; 
		private static final String SESRFI = "SESRFI"; 
		private static final String DTNRFI = "DTNRFI"; 
		private static final String CONRFI = "CONRFI"; 
		private static final String PRNRFI = "PRNRFI"; 
		private static final String CORRFI = "CORRFI"; 
		private static final String PRRRFI = "PRRRFI"; 
		private static final String CARRFI = "CARRFI"; 
		private static final String INRRFI = "INRRFI"; 
		private static final String TELRFI = "TELRFI"; 
		private static final String DTAFFI = "DTAFFI"; 	
		private static final String FL01FI = "FL01FI"; 
		private static final String FL02FI = "FL02FI";
		private static final String FL03FI = "FL03FI"; 
		private static final String FL04FI = "FL04FI"; 
		private static final String FL05FI = "FL05FI"; 
		private static final String FL06FI = "FL06FI"; 
		private static final String FL07FI = "FL07FI"; 
		private static final String FL08FI = "FL08FI"; 
		private static final String FL09FI = "FL09FI"; 
		private static final String FL10FI = "FL10FI"; 
		private static final String PERSFI = "PERSFI"; 
		private static final String M770FI = "M770FI"; 
		
		static { try {
			// A failed first load is logged and swallowed so the class still initialises. The
			// ABFIS00F fields then stay null until a later refresh() succeeds.
			refresh();			
		} catch (Exception e) {
			// refresh() has already logged and printed the same exception before rethrowing it, so
			// one failed first load produces two log entries and two stack traces.
			e.printStackTrace();
			log.error("Errore in reperimento dati fiscali da ABFIS "+e.getLocalizedMessage()+e.getMessage(),e);
		}}
		
		/**
		 * Any failure is logged and rethrown. Fields assigned before the failure keep their new
		 * values, so a failed refresh can leave a mix of old and new data. If ABFIS00F has no
		 * rows, its fields keep their previous values, which are null on the first load.
		 */
		public static void refresh() throws Exception {
			// The inner block rethrows unchanged, so every failure reaches the outer catch, which
			// builds the log text and throws again.
			try {
				// The try-with-resources closes the statement on every exit. Under JDBC, closing a
				// Statement also closes its open ResultSet, so the ABFIS01F result set needs no
				// explicit close.
				try (Statement readSt = StatementFactory.newReadOnlyStatement();) {
					ResultSet rs = null;
					// Only the first row returned is read; any further rows are ignored.
					rs = readSt.executeQuery("SELECT * FROM "+SqlLibrary.getInstance().getFileLibraryName(TABLE));
					// With no ABFIS00F row the method still goes on to the ABFIS01F query, so the
					// second group of fields is refreshed either way.
					if (rs.next()){
						personaFisica=rs.getString(PEFIFI);
						// getBigDecimal returns null for an SQL NULL column, so the numeric fields
						// here can be null even after a successful load.
						tipoforn=rs.getBigDecimal(TPFOFI);
						codfiscfornitore=rs.getString(CDFIFI);
						// The VAT number is trimmed and then left-padded with zeros to 11
						// characters, so "1234567" becomes "00001234567".
						partitaivafornitore=rs.getString(PIVAFI).trim();
						// A value of 11 characters or more is kept as it is and is never cut.
						if (partitaivafornitore.length()<11)
							partitaivafornitore=("00000000000").substring(0,11-partitaivafornitore.length())+partitaivafornitore;
						telefonodichiarante=rs.getString(NTELFI);
						faxdichiarante=rs.getString(NFAXFI);
						indpostaelettr=rs.getString(EMAIFI);
						cognome=rs.getString(COGNFI);
						nome=rs.getString(NOMEFI);
						comunestatoesterodinascita=rs.getString(COMNFI);
						siglaprovincianascita=rs.getString(PRONFI);
						datanascita=rs.getBigDecimal(DTNAFI);
						sesso=rs.getString(SESSFI);
						comunediresiddomic=rs.getString(COMRFI);
						siglaprovresiddomic=rs.getString(PRORFI);
						indirizzoresiddomic=rs.getString(INDRFI);
						capresiddomic=rs.getBigDecimal(CAPRFI);
						denominazione=rs.getString(DENOFI);
						comunesedelegale=rs.getString(COMLFI);
						siglaprovsedelegale=rs.getString(PROLFI);
						indirizzosedelegale=rs.getString(INDLFI);
						capsedelegale=rs.getBigDecimal(CAPLFI);
						stato=rs.getBigDecimal(STATFI);
						naturagiuridica=rs.getBigDecimal(NATUFI);
						situazione=rs.getBigDecimal(SITUFI);
						codfiscdicastero=rs.getBigDecimal(CFDIFI);
						codfiscrappresentante=rs.getString(CDFRFI);
						codcaricarappresentante=rs.getBigDecimal(CDCRFI);
						dataCaricaRappresentante=rs.getBigDecimal(DTCRFI);
						cognomerappresentante=rs.getString(COGRFI);
						nomerappresentante=rs.getString(NOMRFI);
						sessorappresentante=rs.getString(SESRFI);
						dataNascitaRappresentante=rs.getBigDecimal(DTNRFI);
						comnascrappresentante=rs.getString(CONRFI);
						provnascrappresentante=rs.getString(PRNRFI);
						telrappresentante=rs.getString(TELRFI);
						dataAperturaFallimento=rs.getBigDecimal(DTAFFI);
						semplificatoordinario=rs.getString(M770FI);
						// On V50 these three dates are turned from GGMMAAAA into AAAAMMGG. Zero
						// means no date and is left at zero, because reversing it would still give
						// zero.
						if (FiscalityEnvironment.getSmiVersion().equals(AbstractInstaller.SmiVersion.V50)) {
							// BigDecimal.equals also compares scale, so a zero read as 0.00 does
							// not match BigDecimal.ZERO. It is still passed to giraData, which
							// returns 0 for it. A null date throws NullPointerException here.
							if (!dataAperturaFallimento.equals(BigDecimal.ZERO))
							dataAperturaFallimento=giraData(dataAperturaFallimento);
							if (!dataNascitaRappresentante.equals(BigDecimal.ZERO))
							dataNascitaRappresentante=giraData(dataNascitaRappresentante);
							if (!dataCaricaRappresentante.equals(BigDecimal.ZERO))
							dataCaricaRappresentante=giraData(dataCaricaRappresentante);
						}
						
					}
					// The first result set is closed before the same statement runs the second
					// query.
					rs.close();
					// DATIF1 is a fixed-width record. The substring offsets below define its
					// layout, so it must be at least 232 characters long. A shorter value throws
					// StringIndexOutOfBoundsException, which ends up logged and rethrown.
					rs = readSt.executeQuery("SELECT DATIF1 FROM "+SqlLibrary.getInstance().getFileLibraryName("ABFIS01F")
							+" WHERE CDDTF1 = '01' AND NRRGF1 = 1");
					// Only the row with CDDTF1 = '01' and NRRGF1 = 1 is looked up. When it is
					// missing, the else branch resets every DATIF1 field.
					if (rs.next()){
						// A NULL DATIF1 makes the first substring throw NullPointerException,
						// which is logged and rethrown like any other failure.
						String datiFI01=rs.getString("DATIF1");
						// Text slices are stored without trimming, so any padding spaces inside
						// the fixed width stay in the value.
						codiceAttivita=datiFI01.substring(0, 6);
						// Numeric slices go through getBigDecimal, so a blank or non-numeric slice
						// is read as zero rather than failing the load.
						cfNonRegisInAnagr=getBigDecimal(	datiFI01.substring(6, 7));
						firmaDichiarante=getBigDecimal(	datiFI01.substring(7, 8));
						// The 20-character slice keeps its padding: a 16-character code stored
						// here comes back with four trailing spaces.
						cfSoggettoObbligato=	datiFI01.substring(8, 28);
						cfIntermediario=	datiFI01.substring(28, 48);
						// The five-character slice "00123" gives 123, because leading zeros are
						// dropped by the BigDecimal parse.
						nrIscrizioneAlboCAF=getBigDecimal(	datiFI01.substring(48, 53));
						// This date is stored as it appears in the record. It is not passed
						// through giraData, even on V50.
						dataImpegno=getBigDecimal(	datiFI01.substring(53, 61));
						impegnoTrasmTelematica=getBigDecimal(	datiFI01.substring(61, 62));
						firmaIntermediario=getBigDecimal(	datiFI01.substring(62, 63));
						invioAvvisoTelemInterm=getBigDecimal(	datiFI01.substring(63, 64));
						ricezAvvisoTelemInterm=getBigDecimal(	datiFI01.substring(64, 65));
						cfResponsabileCAF=	datiFI01.substring(65, 85);
						cfCAF=	datiFI01.substring(85, 105);
						cfProfessionista=	datiFI01.substring(105, 125);
						firmaRiquadro=	getBigDecimal(datiFI01.substring(125, 126));
						cfSocoEnteDichiarante=datiFI01.substring(126, 146);
						// A three-character numeric slice: "  5" gives 0, not 5, because the parse
						// does not trim spaces.
						codiceStatoEstero=getBigDecimal(datiFI01.substring(146, 149));
						statoFederatoContea=datiFI01.substring(149, 173);
						localitaEstera=datiFI01.substring(173, 197);
						// The last slice ends at offset 232, so any characters beyond it are
						// ignored.
						indirizzoEstero=datiFI01.substring(197, 232);
					} else {
						// Unlike the ABFIS00F fields, which keep their old values when no row is
						// found, these fields are reset to empty strings and zeros, never null.
						codiceAttivita="";
						cfNonRegisInAnagr=BigDecimal.ZERO;
						firmaDichiarante	=BigDecimal.ZERO;
						cfSoggettoObbligato	="";
						cfIntermediario="";
						nrIscrizioneAlboCAF=BigDecimal.ZERO;
						dataImpegno=BigDecimal.ZERO;
						impegnoTrasmTelematica=BigDecimal.ZERO;
						firmaIntermediario=BigDecimal.ZERO;
						invioAvvisoTelemInterm	=BigDecimal.ZERO;
						ricezAvvisoTelemInterm	=BigDecimal.ZERO;
						cfResponsabileCAF		="";		
						cfCAF	="";
						cfProfessionista	="";
						firmaRiquadro	=BigDecimal.ZERO;
						cfSocoEnteDichiarante="";
						codiceStatoEstero	=BigDecimal.ZERO;
						statoFederatoContea	="";
						localitaEstera	="";
						indirizzoEstero="";
					}
				} catch (Exception e) { throw e; }
			} catch (Exception e) {
				String error = e.getMessage();
				// The logged text is "Nessun dettaglio :" plus the localized message, which is
				// added only for an SQLException that has one.
				error ="Nessun dettaglio :";
				// Other exception types, such as the NullPointerException or
				// StringIndexOutOfBoundsException raised above, are logged with the bare prefix
				// plus the stack trace.
				if((e instanceof SQLException) && (((SQLException) e)
						.getLocalizedMessage() != null)) {
					error += ((SQLException) e).getLocalizedMessage();
				}
				log.error("Errore in reperimento dati fiscali ABFIS00F "+error,e);
				e.printStackTrace();
				// Rethrown so callers of refresh() see the failure. Only the static initialiser
				// swallows it.
				throw e;
			}
		}
		
		/**
		 * Converts a text slice to a number. Blank, non-numeric or null input is printed and
		 * returns zero, so " " and "A" both give 0.
		 */
		private static BigDecimal getBigDecimal(String bigD){
			try{
				// The constructor does not trim, so " 5" is rejected and gives 0, while "05" gives
				// 5 and "-3" gives -3.
				return new BigDecimal(bigD);
			}catch(Exception e){
				// Every rejected slice prints its own stack trace, so a mostly blank DATIF1 record
				// can print several traces in one refresh.
				e.printStackTrace();
				return BigDecimal.ZERO;
			}
		}
		
		// Converte una data da GGMMAAAA ad AAAAMMGG
		private static BigDecimal giraData(BigDecimal data){
			// Padding to 8 digits keeps a single-digit day in place. For 5032010 this gives
			// "05032010", which is rearranged to "20100305". Any fractional part is dropped first
			// by toBigInteger.
			String dataS=String.format("%08d", data.toBigInteger());
			// A value longer than eight digits is not padded, and the slices then take only its
			// first eight characters: 123456789 becomes "56783412".
			dataS=dataS.substring(4, 8).concat(dataS.substring(2, 4)).concat(dataS.substring(0, 2));
			// Leading zeros vanish in the parse: 3020000 pads to "03020000", is reordered to
			// "00000203", and is returned as 203.
			return getBigDecimal(dataS);
		}
		
		
		
		
		//CAMPI DI ABFIS00F
		private static String personaFisica;
		/**
		 * Each ABFIS00F field stays null until a refresh() finds a row, and a column that is SQL
		 * NULL also leaves null.
		 */
		private static BigDecimal tipoforn;
		private static String codfiscfornitore;
		private static String partitaivafornitore;
		private static String telefonodichiarante;
		private static String faxdichiarante;
		private static String indpostaelettr;
		private static String cognome;
		private static String nome;
		private static String comunestatoesterodinascita;
		private static String siglaprovincianascita;
		private static BigDecimal datanascita;
		private static String sesso;
		private static String comunediresiddomic;
		private static String siglaprovresiddomic;
		private static String indirizzoresiddomic;
		private static BigDecimal capresiddomic;
		private static String denominazione;
		private static String comunesedelegale;
		private static String siglaprovsedelegale;
		private static String indirizzosedelegale;
		private static BigDecimal capsedelegale;
		private static BigDecimal stato;
		private static BigDecimal naturagiuridica;
		private static BigDecimal situazione;
		private static BigDecimal codfiscdicastero;
		private static String codfiscrappresentante;
		private static BigDecimal codcaricarappresentante;
		/**
		 * On V50 this holds the reordered AAAAMMGG form, unless the stored value was zero. On
		 * other versions it holds the value as read.
		 */
		private static BigDecimal dataCaricaRappresentante;
		private static String cognomerappresentante;
		private static String nomerappresentante;
		private static String sessorappresentante;
		/**
		 * Reordered on V50 in the same way as dataCaricaRappresentante.
		 */
		private static BigDecimal dataNascitaRappresentante;
		private static String comnascrappresentante;
		private static String provnascrappresentante;
		private static String telrappresentante;
		/**
		 * Reordered on V50 in the same way as the two representative dates.
		 */
		private static BigDecimal dataAperturaFallimento;
		private static String semplificatoordinario;
		/**
		 * @return the personaFisica
		 */
		public static String getPersonaFisica() {
			// String and BigDecimal are immutable, so handing out the stored reference lets no
			// caller change the cached data.
			return personaFisica;
		}
		public static BigDecimal getTipoFornitore() {
			return tipoforn;
		}
		public static String getCodiceFiscaleFornitore() {
			return codfiscfornitore;
		}
		public static String getPartitaIvaFornitore() {
			// Returns the trimmed value, left-padded with zeros to at least 11 characters.
			return partitaivafornitore;
		}
		//ABFIS01F
		public static String getCodiceAttivita() {
			// Comes from the first six characters of DATIF1, untrimmed, or "" when the ABFIS01F
			// row is missing.
			return codiceAttivita;
		}
		public static String getTelefonoDichiarante() {
			return telefonodichiarante;
		}
		public static String getFaxDichiarante() {
			return faxdichiarante;
		}
		public static String getIndirizzoDiPostaElettronica() {
			return indpostaelettr;
		}
		public static String getCognome() {
			return cognome;
		}
		public static String getNome() {
			return nome;
		}
		public static String getComuneStatoEsteroDiNascita() {
			return comunestatoesterodinascita;
		}
		public static String getSiglaProvinciaNascita() {
			return siglaprovincianascita;
		}
		public static BigDecimal getDataDiNascita() {
			return datanascita;
		}
		public static String getSesso() {
			return sesso;
		}
		public static String getComuneDiResidenzaDomiciliare() {
			return comunediresiddomic;
		}
		public static String getSiglaProvinciaResidenzaDomiciliare() {
			return siglaprovresiddomic;
		}
		public static String getIndirizzoResidenzaDomiciliare() {
			return indirizzoresiddomic;
		}
		public static BigDecimal getCAPResidenzaDomiciliare() {
			return capresiddomic;
		}
		public static String getDenominazione() {
			return denominazione;
		}
		public static String getComuneSedeLegale() {
			return comunesedelegale;
		}
		public static String getSiglaProvinicaSedeLegale() {
			return siglaprovsedelegale;
		}
		public static String getIndirizzoSedeLegale() {
			return indirizzosedelegale;
		}
		public static BigDecimal getCAPSedeLegale() {
			return capsedelegale;
		}
		public static BigDecimal getStato() {
			return stato;
		}
		public static BigDecimal getNaturaGiuridica() {
			return naturagiuridica;
		}
		public static BigDecimal getSituazione() {
			return situazione;
		}
		public static BigDecimal getCodiceFiscaleDicastero() {
			return codfiscdicastero;
		}
		public static String getCodiceFiscaleRappresentante() {
			return codfiscrappresentante;
		}
		public static BigDecimal getCaricaRappresentante() {
			return codcaricarappresentante;
		}
		public static BigDecimal getDataCaricaRappresentante() {
			// On V50 a non-zero value is returned in AAAAMMGG order.
			return dataCaricaRappresentante;
		}
		public static String getCognomeRappresentante() {
			return cognomerappresentante;
		}
		public static String getNomeRappresentante() {
			return nomerappresentante;
		}
		public static String getSessoRappresentante() {
			return sessorappresentante;
		}
		public static BigDecimal getDataDiNascitaDelRappresentante() {
			// On V50 a non-zero value is returned in AAAAMMGG order.
			return dataNascitaRappresentante;
		}
		public static String getComuneDiNascitaDelRappresentante() {
			return comnascrappresentante;
		}
		public static String getProvinciaDiNascitaDelRappresentante() {
			return provnascrappresentante;
		}
		public static String getTelefonoDelRappresentante() {
			return telrappresentante;
		}
		public static BigDecimal getDataAperturaFallimento() {
			// On V50 a non-zero value is returned in AAAAMMGG order.
			return dataAperturaFallimento;
		}
		public static String getSemplificatoOrdinario() {
			return semplificatoordinario;
		}
		//DATIFI01	Riquadro FRONTESPIZIO
		private static String codiceAttivita;
		/**
		 * After any refresh() that reaches the ABFIS01F query without failing, none of these
		 * fields is null: slices, "" or BigDecimal.ZERO fill them.
		 */
		private static BigDecimal cfNonRegisInAnagr;
		private static BigDecimal firmaDichiarante;
		private static String cfSoggettoObbligato;
		private static String cfIntermediario;
		private static BigDecimal nrIscrizioneAlboCAF;
		private static BigDecimal dataImpegno;
		private static BigDecimal impegnoTrasmTelematica;
		private static BigDecimal firmaIntermediario;
		private static BigDecimal invioAvvisoTelemInterm;
		private static BigDecimal ricezAvvisoTelemInterm;
		private static String cfResponsabileCAF	;
		private static String cfCAF	;
		private static String cfProfessionista;
		private static BigDecimal firmaRiquadro;
		private static String cfSocoEnteDichiarante	;
		private static BigDecimal codiceStatoEstero	;
		private static String statoFederatoContea;
		private static String localitaEstera;
		private static String indirizzoEstero;
		public static BigDecimal getCFNonRegisInAnagr() {
			return cfNonRegisInAnagr;
		}
		public static BigDecimal getFirmaDichiarante() {
			return firmaDichiarante;
		}
		public static String getCFSoggettoObbligato() {
			return cfSoggettoObbligato;
		}
		public static String getCFIntermediario() {
			return cfIntermediario;
		}
		public static BigDecimal getNrIscrizioneAlboCAF() {
			return nrIscrizioneAlboCAF;
		}
		public static BigDecimal getDataImpegno() {
			// Returned exactly as stored in the record, without the V50 date reordering.
			return dataImpegno;
		}
		public static BigDecimal getImpegnoTrasmissioneTelematica() {
			return impegnoTrasmTelematica;
		}
		public static BigDecimal getFirmaIntermediario() {
			return firmaIntermediario;
		}
		public static BigDecimal getInvioAvvisoTelematicoIntermediario() {
			return invioAvvisoTelemInterm;
		}
		public static BigDecimal getRicezioneAvvisoTelematicoIntermediario() {
			return ricezAvvisoTelemInterm;
		}
		public static String getCFResponsabileCAF() {
			return cfResponsabileCAF;
		}
		public static String getCFCAF() {
			return cfCAF;
		}
		public static String getCFProfessionista() {
			return cfProfessionista;
		}
		public static BigDecimal getFirmaRiquadro() {
			return firmaRiquadro;
		}
		public static String getCFSocietaoEnteDichiarante() {
			return cfSocoEnteDichiarante;
		}
		public static BigDecimal getCodiceStatoEstero() {
			return codiceStatoEstero;
		}
		public static String getStatoFederatoContea() {
			return statoFederatoContea;
		}
		public static String getLocalitaEstera() {
			return localitaEstera;
		}
		public static String getIndirizzoEstero() {
			// The last 35 characters of the record layout, offsets 197 to 232, including any
			// padding spaces.
			return indirizzoEstero;
		}
			
}
