package it.smi.adex.utils.communicationInvoiceData;

import it.smi.adex.installation.galileoversions.AbstractInstaller;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.palmax.connection.ConnectionFactory;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;

import org.apache.log4j.Logger;
import org.eclipse.nebula.widgets.formattedtext.DateFormatter;

public class InvoicesDataExtractor {

	private static AbstractInstaller.SmiVersion galileoVersion = null;	
	private static Object[] datiAzienda = null;
	
	/**
	 * Built during static initialisation, so a current iSeries connection with a profile must
	 * exist when the class is first used.
	 */
	private static DateFormatter dateFormatter = new DateFormatter("yyyyMMdd", ConnectionFactory.getInstance().getCurrentISeriesConnection().getProfile().getLocale());
	private static Date date = Calendar.getInstance().getTime();
	
	private static String tpgiPosition = "";
	
	private static ResultSet rsCgmovC = null;
	private static PreparedStatement psCgmov1NRDOC = null;
	private static ResultSet rsCgmov1NRDOC = null;

	private static PreparedStatement psCgmov1DTDOC = null;
	private static ResultSet rsCgmov1DTDOC = null;
	
	private static PreparedStatement psCgmov1CDFOR = null;
	private static ResultSet rsCgmov1CDFOR = null;
	
	private static PreparedStatement psInsUpdC = null;
	
	private static PreparedStatement psCgleg = null;
	private static ResultSet rsCgleg = null;
	
	private static PreparedStatement psCglegData = null;
	private static ResultSet rsCglegData = null;
	private static PreparedStatement psCglegConto = null;
	private static ResultSet rsCglegConto = null;
	
	private static PreparedStatement psBolla = null;
	private static PreparedStatement psBollaConto = null;
	private static ResultSet rsBollaConto = null;
	
	private static BigDecimal newProgressive = null;
	
	private static String autoInvoiceSupplier = "";
	
	private static boolean dtaaraExtraCee = false;
	
	private static boolean reperimentoNumeroDocumentoBreve = false;
	
	private static boolean hasCgdtcWrite = false;
	private static boolean isTotalZero = false;
	
	private static final Logger log = Logger.getLogger(InvoicesDataExtractor.class);
	
	// riempie dati testata documenti
	private static void writeCgdtc00f(String year, String month, int i, String sendType) {
		// Reset first so a caller never sees true left over from the previous row when the
		// parameter setup below fails.
		hasCgdtcWrite = false;
		try {
			
			psInsUpdC.setBigDecimal(1,new BigDecimal(year));
			psInsUpdC.setBigDecimal(2,new BigDecimal(month));
			
			psInsUpdC.setString(3,sendType);
			psInsUpdC.setBigDecimal(4,newProgressive);		
			
			if (rsCgmovC.getString("TGIOCL").equals("A")) {
				psInsUpdC.setString(5,"DTR");			
			}
			else {
				psInsUpdC.setString(5,"DTE");
			}
			
			psInsUpdC.setString(6,rsCgmovC.getString("TPDOCL"));
			psInsUpdC.setBigDecimal(8,rsCgmovC.getBigDecimal("NRDOCL"));	

			// This is a lexicographic String comparison of the version name against "V900000", not
			// a numeric one.
			if (galileoVersion.toString().compareTo("V900000") > 0) {
				if (rsCgmovC.getString("TGIOCL").equals("A")) {
					psInsUpdC.setString(9,rsCgmovC.getString("NDOCCL"));
				}
				else {
					if (SettingsUtils.getInstance().isRetrievingExtendedDocumentNumber()) {
						// Extended number: NDOCCL without surrounding blanks, then "/", then
						// TPGICL.
						psInsUpdC.setString(9,rsCgmovC.getString("NDOCCL").trim() + "/" + rsCgmovC.getString("TPGICL"));
					}
					else {
						psInsUpdC.setString(9,rsCgmovC.getString("NDOCCL"));
					}
				}				
			}
			else {
				// cogli il numero della fattura a partire dal promemoria
				if (rsCgmovC.getString("TGIOCL").equals("A")) {

					psCgmov1NRDOC.setString(1,rsCgmovC.getString("AAPRCL"));
					psCgmov1NRDOC.setString(2,rsCgmovC.getString("TPGICL"));
					psCgmov1NRDOC.setBigDecimal(3,rsCgmovC.getBigDecimal("NONPCL"));

					rsCgmov1NRDOC = psCgmov1NRDOC.executeQuery();

					if (rsCgmov1NRDOC.next()) {
						try {
							// A missing or unreadable DSAGCC is handled like a null one by the
							// catch below.
							if (rsCgmov1NRDOC.getString("DSAGCC") != null) {
								psInsUpdC.setString(9,rsCgmov1NRDOC.getString("DSAGCC"));
							}
							else if(reperimentoNumeroDocumentoBreve) {
								psInsUpdC.setString(9, rsCgmovC.getBigDecimal("NRDOCL").toString());
							}
							else {
								psInsUpdC.setString(9, "0");
							}
						}
						catch(Exception e) {
							
							if(reperimentoNumeroDocumentoBreve) {
								psInsUpdC.setString(9, rsCgmovC.getBigDecimal("NRDOCL").toString());
							}
							else {
								psInsUpdC.setString(9, "0");
							}
						}
					}
					else {
						if(reperimentoNumeroDocumentoBreve) {
							psInsUpdC.setString(9, rsCgmovC.getBigDecimal("NRDOCL").toString());
						}
						else {
							psInsUpdC.setString(9, "0");
						}
					}					
				}
				else {
					if (SettingsUtils.getInstance().isRetrievingExtendedDocumentNumber()) {
						// Here the number comes from NRDOCL rather than NDOCCL, with the same "/"
						// + TPGICL suffix.
						psInsUpdC.setString(9,rsCgmovC.getBigDecimal("NRDOCL").toString() + "/" + rsCgmovC.getString("TPGICL"));
					}
					else {
						psInsUpdC.setString(9,rsCgmovC.getBigDecimal("NRDOCL").toString());
					}					
				}				
			}

			
			psInsUpdC.setBigDecimal(7,rsCgmovC.getBigDecimal("DTDOCL"));
			psInsUpdC.setBigDecimal(10,rsCgmovC.getBigDecimal("DTRGCL"));
			
			psInsUpdC.setString(11,rsCgmovC.getString("TPGICL"));
			psInsUpdC.setString(12,rsCgmovC.getString("AAPRCL"));
			psInsUpdC.setBigDecimal(13,rsCgmovC.getBigDecimal("NONPCL"));
			
			// la colonna 14 (nprotocollo) viene letta solo per versioni di Galileo successive a V900000
			if (galileoVersion.toString().compareTo("V900000") > 0) {
				psInsUpdC.setBigDecimal(14,rsCgmovC.getBigDecimal("NPROCL"));
			}
			else {
				psInsUpdC.setBigDecimal(14, new BigDecimal(0));
			}
			
			
			// On V50, parameter 15 takes the registration date instead of DTIVCL.
			if(!galileoVersion.toString().equals("V50")) {
				psInsUpdC.setBigDecimal(15,rsCgmovC.getBigDecimal("DTIVCL"));
			}
			else {
				psInsUpdC.setBigDecimal(15,rsCgmovC.getBigDecimal("DTRGCL"));			
			}
						
			// intValue() truncates, so an amount with magnitude below 1, such as 0.50, also counts
			// as a zero total.
			if(rsCgmovC.getBigDecimal("IMPOCL").intValue()==0) {
				isTotalZero = true;
			}
			else {
				isTotalZero = false;				
			}
			
			// per TGIOCL = "A" l'importo viene scritto con segno negativo
			if(rsCgmovC.getString("TGIOCL").equals("A")) {
					// For TGIOCL = "A" the amount is stored negated. For example, 100.00 becomes
					// -100.00.
					psInsUpdC.setBigDecimal(16,rsCgmovC.getBigDecimal("IMPOCL").multiply(new BigDecimal(-1)));
			}
			else {
				psInsUpdC.setBigDecimal(16,rsCgmovC.getBigDecimal("IMPOCL"));
			}
			
			psInsUpdC.setString(17,"");
			psInsUpdC.setString(18,"");
			psInsUpdC.setString(19,"");
	
			psInsUpdC.setBigDecimal(20,new BigDecimal(0));
			psInsUpdC.setString(21,"");
			psInsUpdC.setBigDecimal(22,new BigDecimal(0));

			psInsUpdC.setString(23,"");
			psInsUpdC.setBigDecimal(24,new BigDecimal(0));
			
			// FLALCL = "2" drives both the "S" flag here and the account lookup that follows.
			if(rsCgmovC.getString("FLALCL").equals("2")) {
				psInsUpdC.setString(25,"S");
			}
			else {
				psInsUpdC.setString(25,"");				
			}

			if(rsCgmovC.getString("FLALCL").equals("2")) {
				if (galileoVersion.toString().compareTo("V900000") > 0) {
					psCgleg.setString(1,rsCgmovC.getString("AAPRCL"));
					psCgleg.setString(2,rsCgmovC.getString("TPGICL"));
					psCgleg.setBigDecimal(3,rsCgmovC.getBigDecimal("NONPCL"));
							
					rsCgleg = psCgleg.executeQuery();
					// With no row, reading NUM throws SQLException. The outer catch then logs it
					// and this row is not written.
					rsCgleg.next();
					// utenze multiple stabilite nella registrazione di acquisto
					if (rsCgleg.getBigDecimal("NUM") != null) {
						if (rsCgleg.getBigDecimal("NUM").intValue() != 1) {
							psInsUpdC.setString(26,rsCgmovC.getString("CONTCL"));
							psInsUpdC.setString(27,rsCgmovC.getString("CONTCL"));
						}
						else {
							// utenza singola di riferimento
							psCglegConto.setString(1,rsCgmovC.getString("AAPRCL"));
							psCglegConto.setString(2,rsCgmovC.getString("TPGICL"));
							psCglegConto.setBigDecimal(3,rsCgmovC.getBigDecimal("NONPCL"));
							
							rsCglegConto = psCglegConto.executeQuery();
							// The result of next() is not checked. If CONTCM is null, parameters
							// 26 and 27 are not set here and keep whatever the statement still
							// holds.
							rsCglegConto.next();
							
							if (rsCglegConto.getString("CONTCM") != null) {
								psInsUpdC.setString(26,rsCglegConto.getString("CONTCM"));
								psInsUpdC.setString(27,rsCgmovC.getString("CONTCL"));
							}
						}		
					}			
					else {
						psInsUpdC.setString(26,rsCgmovC.getString("CONTCL"));
						psInsUpdC.setString(27,rsCgmovC.getString("CONTCL"));			
					}	
				} 
				else if (!tpgiPosition.equals("")) {
					// ricerca della bolla corrispondente alla fattura
					psBolla.setString(1,rsCgmovC.getString("TPGICL"));
					psBolla.setString(2,rsCgmovC.getString("AAPRCL"));
					
					String nonpStr = "";
				    // conversione dato numerico a stringa, con aggiunta degli zeri iniziali fino a 7 cifre
				    for (int j = 0; j < 7 - rsCgmovC.getBigDecimal("NONPCL").toString().trim().length(); j++) {
				    	nonpStr += "0";
				    }
					nonpStr += rsCgmovC.getBigDecimal("NONPCL").toString().trim();
				    psBolla.setString(3,nonpStr);
				    
				    String dateBolla = rsCgmovC.getBigDecimal("DTRGCL").toString();
				    // The delivery-note search window runs from 1 January of the year before the
				    // registration to 31 December of its own year. For a registration year Y the
				    // bounds are (Y-1)0101 and Y1231.
				    String date = new BigDecimal(dateBolla.substring(0,4)).subtract(BigDecimal.ONE).toString();
				    psBolla.setBigDecimal(4,new BigDecimal(date + "0101"));
				    date = dateBolla.substring(0,4);
				    psBolla.setBigDecimal(5,new BigDecimal(date + "1231"));
				    
					try {
						rsBollaConto = psBolla.executeQuery();
						// Any failure in the lookup, including an empty result, lands in the catch
						// below, which uses CONTCL for both accounts.
						rsBollaConto.next();
						
						// utenze multiple stabilite nella registrazione di acquisto
						if (rsBollaConto.getBigDecimal("NUM") != null) {
							if (rsBollaConto.getBigDecimal("NUM").intValue() != 1) {
								psInsUpdC.setString(26,rsCgmovC.getString("CONTCL"));
								psInsUpdC.setString(27,rsCgmovC.getString("CONTCL"));
							}
							else {
								// utenza singola di riferimento
								psBollaConto.setString(1,rsCgmovC.getString("TPGICL"));
								psBollaConto.setString(2,rsCgmovC.getString("AAPRCL"));
								psBollaConto.setString(3,nonpStr);
																	
								date = new BigDecimal(dateBolla.substring(0,4)).subtract(BigDecimal.ONE).toString();
							    psBollaConto.setBigDecimal(4,new BigDecimal(date + "0101"));
							    date = dateBolla.substring(0,4);
							    psBollaConto.setBigDecimal(5,new BigDecimal(date + "1231"));
								
								rsBollaConto = psBollaConto.executeQuery();
								rsBollaConto.next();
								
								if (rsBollaConto.getString("CONTCM") != null) {
									psInsUpdC.setString(26,rsBollaConto.getString("CONTCM"));
									psInsUpdC.setString(27,rsCgmovC.getString("CONTCL"));
								}
							}							
						}			
						else {
							psInsUpdC.setString(26,rsCgmovC.getString("CONTCL"));
							psInsUpdC.setString(27,rsCgmovC.getString("CONTCL"));			
						}
					}
					catch (Exception e) {
						psInsUpdC.setString(26,rsCgmovC.getString("CONTCL"));
						psInsUpdC.setString(27,rsCgmovC.getString("CONTCL"));			
					}
				}
				else {
					psInsUpdC.setString(26,rsCgmovC.getString("CONTCL"));
					psInsUpdC.setString(27,rsCgmovC.getString("CONTCL"));			
				}				
			}			
			else {
				// When FLALCL is not "2", parameter 27 is written blank and only 26 carries the
				// account.
				psInsUpdC.setString(26,rsCgmovC.getString("CONTCL"));	
				psInsUpdC.setString(27,"");					
			}					

			// This runs after the FLALCL block on purpose. For non-"2" rows it overwrites
			// parameters 7, 9 and 26, so the values set last are the ones written.
			if (!rsCgmovC.getString("FLALCL").equals("2")) {
				// se il conto non è quello del fornitore autofattura valgono data e conto della registrazione
				if (!autoInvoiceSupplier.equals(rsCgmovC.getString("CONTCL"))) {
					psInsUpdC.setBigDecimal(7,rsCgmovC.getBigDecimal("DTDOCL"));
					psInsUpdC.setString(26,rsCgmovC.getString("CONTCL"));					
				}
				// riempie l'autofattura con informazioni di legame
				else {
					if (dtaaraExtraCee) {
						psCglegData.setString(1,rsCgmovC.getString("AAPRCL"));
						psCglegData.setString(2,rsCgmovC.getString("TPGICL"));
						psCglegData.setBigDecimal(3,rsCgmovC.getBigDecimal("NONPCL"));
						
						rsCglegData = psCglegData.executeQuery();
						
						if (rsCglegData.next()) {
							// se esiste una registrazione di legame e tale registrazione ha data documento o numero
							// valorizzati i vecchi valori verranno sostituiti con questi ultimi
							if (rsCglegData.getBigDecimal("DTDOCM") != null) {
								psInsUpdC.setBigDecimal(7,rsCglegData.getBigDecimal("DTDOCM"));
							}
							else {
								psInsUpdC.setBigDecimal(7,rsCgmovC.getBigDecimal("DTDOCL"));
							}
							
							// This check uses name(), while the other version checks use
							// toString().
							if (!galileoVersion.name().equals("V80J412")) {
								if (rsCglegData.getString("NDOCCM") != null) {
									psInsUpdC.setString(9,rsCglegData.getString("NDOCCM"));
								}
								else {
									psInsUpdC.setString(9, "0");
								}
								
							}
							else {
								if(reperimentoNumeroDocumentoBreve) {
									psInsUpdC.setString(9, rsCglegData.getBigDecimal("NRDOCM").toString());
								}
								else {
									psInsUpdC.setString(9, "0");
								}
							}
						}
						else {
							// With no linking row, only V80J412 takes the document date from the
							// reminder. Other versions keep parameter 7 as already set.
							if(galileoVersion.name().equals("V80J412")) {
								retrCommDTDOC();
							}
							
						}
						// conto fornitore estero viene considerato il contropartita
						// della reg contabile di acq relativa alla fatt
						psCglegConto.setString(1,rsCgmovC.getString("AAPRCL"));
						psCglegConto.setString(2,rsCgmovC.getString("TPGICL"));
						psCglegConto.setBigDecimal(3,rsCgmovC.getBigDecimal("NONPCL"));
						
						rsCglegConto = psCglegConto.executeQuery();
						
						if (rsCglegConto.next()) {
							if (rsCglegConto.getString("CONTCM") != null) {
								psInsUpdC.setString(26,rsCglegConto.getString("CONTCM"));
							}
							else {
								psInsUpdC.setString(26,rsCgmovC.getString("CONTCL"));											
							}
						}
						else {
							// With no linking registration, only V80J412 looks up the supplier
							// account in the reminder. Otherwise parameter 26 keeps CONTCL.
							if(galileoVersion.name().equals("V80J412")) {
								retrCommCDFOR();
							}
						}
					} 
					else {
						
						// Without the extra-EU setting, both document date and supplier account
						// come from the reminder lookups.
						retrCommDTDOC();
						retrCommCDFOR();
									
					}				
				}			
			}

			psInsUpdC.setString(28,"");
			psInsUpdC.setString(29,"");
			psInsUpdC.setString(30,"");
			psInsUpdC.setString(31,"");
			
			// This is the static date taken when the class was first loaded, not the per-row local
			// declared in the delivery-note branch. Every row written in the same run gets the
			// same yyyyMMdd stamp.
			dateFormatter.setValue(date);
			psInsUpdC.setBigDecimal(32,new BigDecimal(dateFormatter.getEditString()));
			
			psInsUpdC.setBigDecimal(33, new BigDecimal(0));
			psInsUpdC.setString(34,ConnectionFactory.getInstance().getCurrentISeriesConnection().getUserLogin());
			psInsUpdC.setString(35,rsCgmovC.getString("CAUSCL"));
			// datiAzienda must already be loaded with entries at index 12 and 13. A null there
			// throws outside the SQLException catch.
			psInsUpdC.setString(36,datiAzienda[12].toString());
			psInsUpdC.setBigDecimal(37,new BigDecimal(datiAzienda[13].toString()));
			psInsUpdC.setString(38,rsCgmovC.getString("FLVZCL"));

			
			// An update failure is not logged. The caller learns of it only through hasCgdtcWrite
			// staying false.
			try {
				psInsUpdC.executeUpdate();					
				hasCgdtcWrite = true;				
			}
			catch (Exception e) { 
				hasCgdtcWrite = false;
			}
			
		}
		catch (SQLException e) {
			log.error("Errore in assegnazione valori a statement per scrittura conti in CGDTC00F: " + e);
		}			
	}
	
	// data documento dal promemoria (dd/MM/yyyy convertita in yyyyMMdd), altrimenti quella della registrazione
	private static void retrCommDTDOC() {
		
		try {
			
			psCgmov1DTDOC.setString(1,rsCgmovC.getString("AAPRCL"));
			psCgmov1DTDOC.setString(2,rsCgmovC.getString("TPGICL"));
			psCgmov1DTDOC.setBigDecimal(3,rsCgmovC.getBigDecimal("NONPCL"));

			rsCgmov1DTDOC = psCgmov1DTDOC.executeQuery();

			// The result of next() is not checked. If there is no row, reading DSAGCC throws and
			// the inner catch keeps DTDOCL.
			rsCgmov1DTDOC.next();
			
			try {
				if (rsCgmov1DTDOC.getString("DSAGCC") != null) {
							
					String originalDate = rsCgmov1DTDOC.getString("DSAGCC");
						
					// Rebuilds DSAGCC, read as DD/MM/YYYY, into the numeric form YYYYMMDD. A
					// shorter or non-numeric value throws, and the catch below falls back to
					// DTDOCL.
					psInsUpdC.setBigDecimal(7,new BigDecimal(originalDate.substring(6,10) + originalDate.substring(3,5) + originalDate.substring(0,2)));
					
				}
				else {
					psInsUpdC.setBigDecimal(7,rsCgmovC.getBigDecimal("DTDOCL"));
				}
			}
			catch(Exception e) {						
				psInsUpdC.setBigDecimal(7,rsCgmovC.getBigDecimal("DTDOCL"));
			}				
		}
		catch (SQLException e) {
			log.error("Errore in assegnazione valori a statement per scrittura conti in CGDTC00F: " + e);
		}	
	}
	
	// conto fornitore dal promemoria se lungo 10 caratteri, altrimenti quello della registrazione
	private static void retrCommCDFOR() {
		
		try {
			
			psCgmov1CDFOR.setString(1,rsCgmovC.getString("AAPRCL"));
			psCgmov1CDFOR.setString(2,rsCgmovC.getString("TPGICL"));
			psCgmov1CDFOR.setBigDecimal(3,rsCgmovC.getBigDecimal("NONPCL"));

			rsCgmov1CDFOR = psCgmov1CDFOR.executeQuery();

			rsCgmov1CDFOR.next();
			
			try {
				// Only a DSAGCC of exactly 10 characters is taken as the supplier account.
				if (rsCgmov1CDFOR.getString("DSAGCC") != null && rsCgmov1CDFOR.getString("DSAGCC").length() == 10) {
						
					psInsUpdC.setString(26,rsCgmov1CDFOR.getString("DSAGCC"));
					
				}
				else {
					psInsUpdC.setString(26,rsCgmovC.getString("CONTCL"));
				}
			}
			catch(Exception e) {						
				psInsUpdC.setString(26,rsCgmovC.getString("CONTCL"));
			}					
		}
		catch (SQLException e) {
			log.error("Errore in assegnazione valori a statement per scrittura conti in CGDTC00F: " + e);
		}	
	}


}
